/*
 * Defines the Uchiwa effect entity type and a server-side helper that spawns it for a caster, with
 * kind, yaw, reach, pose and beat clamped. The spawn packet carries these values and the current
 * age to the client, which rejects malformed data. On the server, each tick publishes the age
 * through SERVER_AGE and hands behaviour to TemariSickleWeasel.tickFx. It removes the entity once
 * the caster is gone, the kind's lifetime has passed, or a few ticks after end(). The client keeps
 * its age at most MAX_LEAD_TICKS ahead of the server's and passes itself to TemariFanFxClient. The
 * entity is never saved.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.missions.fight.NpcEncounterPrivacy;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.DamageSource;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

/** Uchiwa effect entity: pose stage, gusts, waves and tornado. */
public final class TemariFanFx {
	public static final int KIND_POSE = 0;
	public static final int KIND_GUST = 1;
	public static final int KIND_CONE = 2;
	public static final int KIND_FULL = 3;
	public static final int KIND_TORNADO = 4;
	public static final int KIND_SNAP = 5;
	public static final int KIND_COUNT = 6;
	/**
	 * How far the client's age may run ahead of the last age received from the server.
	 */
	static final int MAX_LEAD_TICKS = 2;

	@SuppressWarnings("unchecked")
	public static final EntityType<FxEntity> FX = (EntityType<FxEntity>) EntityType.Builder
			.<FxEntity>func_220322_a(FxEntity::new, EntityClassification.MISC)
			.setShouldReceiveVelocityUpdates(true).setTrackingRange(96).setUpdateInterval(2)
			.setCustomClientFactory(FxEntity::new).func_220321_a(0.3F, 0.3F).func_206830_a("npc_temari_fan_fx")
			.setRegistryName("npc_temari_fan_fx");

	private TemariFanFx() {
	}

	/**
	 * Unknown kinds fall back to 20 ticks; pose and wave lifetimes come from
	 * TemariSickleWeaselMath.
	 */
	public static int lifetime(int kind, int pose, int beat, float reach) {
		switch (kind) {
			case KIND_POSE:
				return TemariSickleWeaselMath.poseLifetime(pose, beat);
			case KIND_GUST:
				return 12;
			case KIND_CONE:
				return TemariSickleWeaselMath.waveLifetime(reach, 1);
			case KIND_FULL:
				return TemariSickleWeaselMath.waveLifetime(reach, 3);
			case KIND_TORNADO:
				return 70;
			case KIND_SNAP:
				return 16;
			default:
				return 20;
		}
	}

	@Nullable
	static FxEntity spawn(LivingEntity owner, int kind, Vector3d at, float yaw, float reach, int pose, int beat) {
		// Returns null on the client or without an owner world, so instances are only created
		// server-side.
		if (owner == null || owner.field_70170_p == null || owner.field_70170_p.field_72995_K)
			return null;
		FxEntity fx = new FxEntity(FX, owner.field_70170_p);
		// Keeps values inside the ranges readSpawnData accepts: kind 0 to 5, pose 0 to 5, beat 0
		// to 200, reach 0.5 to 32, and yaw wrapped into -180 to 180.
		fx.kind = MathHelper.func_76125_a(kind, KIND_POSE, KIND_SNAP);
		fx.ownerId = owner.func_145782_y();
		fx.owner = owner;
		fx.yaw = MathHelper.func_76142_g(yaw);
		fx.heading = fx.yaw;
		fx.reach = MathHelper.func_76131_a(reach, 0.5F, 32.0F);
		fx.pose = MathHelper.func_76125_a(pose, 0, 5);
		fx.beat = MathHelper.func_76125_a(beat, 0, 200);
		fx.seed = owner.func_70681_au().nextInt();
		fx.func_70107_b(at.field_72450_a, at.field_72448_b, at.field_72449_c);
		// Previous and last-tick positions start at the spawn point, so the first frame does not
		// interpolate from the origin.
		fx.field_70169_q = fx.field_70142_S = at.field_72450_a;
		fx.field_70167_r = fx.field_70137_T = at.field_72448_b;
		fx.field_70166_s = fx.field_70136_U = at.field_72449_c;
		// Returns null if the world refuses to add the entity.
		return owner.field_70170_p.func_217376_c(fx) ? fx : null;
	}

	public static final class FxEntity extends Entity implements IEntityAdditionalSpawnData,
			JutsuCollisionTransparent, NpcEncounterPrivacy.FollowsCasterPrivacy,
			StoryNpcPoseDriver {
		static final DataParameter<Integer> SERVER_AGE =
				EntityDataManager.func_187226_a(FxEntity.class, DataSerializers.field_187192_b);
		static final DataParameter<Integer> END_TICK =
				EntityDataManager.func_187226_a(FxEntity.class, DataSerializers.field_187192_b);

		/**
		 * ownerId -1 means no owner; on the client, where owner stays null, the id is the only
		 * owner link.
		 */
		int kind, ownerId = -1;
		float yaw, reach = 6.0F;
		int pose, beat, seed;
		float heading;
		@Nullable
		LivingEntity owner;
		@Nullable
		LivingEntity quarry;
		final Map<Integer, Integer> cut = new HashMap<>();

		public FxEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(FX, world);
		}

		public FxEntity(EntityType<? extends FxEntity> type, World world) {
			super(type, world);
			// No block collision and no gravity.
			field_70145_X = true;
			func_189654_d(true);
			field_70158_ak = true;
		}

		public int kind() {
			return kind;
		}

		public float yaw() {
			return yaw;
		}

		public float reach() {
			return reach;
		}

		public int pose() {
			return pose;
		}

		public int beat() {
			return beat;
		}

		public int seed() {
			return seed;
		}

		public int endTick() {
			return field_70180_af.func_187225_a(END_TICK);
		}

		@Nullable
		public Entity ownerEntity() {
			// The cached reference is only filled on the server side; the client resolves ownerId
			// in its own world.
			if (owner != null)
				return owner;
			return ownerId < 0 ? null : field_70170_p.func_73045_a(ownerId);
		}

		/**
		 * Records the current age as the end tick only the first time. The server then removes the
		 * entity once its age exceeds end plus 6, so end at age 30 means removal at age 37.
		 */
		void end() {
			if (field_70180_af.func_187225_a(END_TICK) < 0)
				field_70180_af.func_187227_b(END_TICK, field_70173_aa);
		}

		@Override
		@Nullable
		public float[] storyPoseRig(float age) {
			// Only pose effects drive a rig; other kinds return null.
			if (kind != KIND_POSE)
				return null;
			return TemariSickleWeaselMath.poseRig(pose, beat, age, endTick());
		}

		@Override
		protected void func_70088_a() {
			field_70180_af.func_187214_a(SERVER_AGE, 0);
			// END_TICK -1 means end() has not been called.
			field_70180_af.func_187214_a(END_TICK, -1);
		}

		@Override
		public void func_70071_h_() {
			// Saves the pre-tick position as the last-tick position used for render interpolation.
			field_70142_S = func_226277_ct_();
			field_70137_T = func_226278_cu_();
			field_70136_U = func_226281_cx_();
			super.func_70071_h_();
			Entity at = ownerEntity();
			// Pose effects follow the owner's mid-height each tick while the owner is alive in the
			// same world.
			if (kind == KIND_POSE && at != null && at.func_70089_S() && at.field_70170_p == field_70170_p)
				func_70107_b(at.func_226277_ct_(), at.func_226278_cu_() + at.func_213302_cg() * 0.5, at.func_226281_cx_());
			if (field_70170_p.field_72995_K) {
				int server = field_70180_af.func_187225_a(SERVER_AGE);
				// Keeps the client age between the server's age and two ticks past it: with server
				// age 40, a client age of 45 becomes 42 and 38 becomes 40.
				field_70173_aa = MathHelper.func_76125_a(field_70173_aa, server, server + MAX_LEAD_TICKS);
				// On the client, tornadoes advance by their synced motion each tick.
				if (kind == KIND_TORNADO) {
					Vector3d motion = func_213322_ci();
					func_70107_b(func_226277_ct_() + motion.field_72450_a, func_226278_cu_() + motion.field_72448_b,
							func_226281_cx_() + motion.field_72449_c);
				}
				DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> TemariFanFxClient.tick(this));
				// Removal is decided only on the server.
				return;
			}
			field_70180_af.func_187227_b(SERVER_AGE, field_70173_aa);
			LivingEntity caster = owner;
			int end = field_70180_af.func_187225_a(END_TICK);
			// Pose effects also end when the caster dies; every kind ends after its lifetime or
			// six ticks past its end tick.
			if (caster == null || caster.field_70128_L || caster.field_70170_p != field_70170_p
					|| (kind == KIND_POSE && !caster.func_70089_S())
					|| field_70173_aa > lifetime(kind, pose, beat, reach)
					|| (end >= 0 && field_70173_aa > end + 5 + 1)) {
				func_70106_y();
				return;
			}
			TemariSickleWeasel.tickFx(this, caster);
		}

		@Override
		@Nullable
		public Entity privacyCaster() {
			return owner;
		}

		@Override
		public boolean func_70097_a(DamageSource source, float amount) {
			return false;
		}

		@Override
		public boolean func_70067_L() {
			return false;
		}

		@Override
		public boolean func_70104_M() {
			return false;
		}

		@Override
		public boolean func_70112_a(double distance) {
			// The argument is a squared distance, so this renders out to 128 blocks.
			return distance < 16384.0;
		}

		@Override
		protected void func_70037_a(CompoundNBT compound) {
			// Any copy loaded from saved data removes itself at once.
			func_70106_y();
		}

		@Override
		protected void func_213281_b(CompoundNBT compound) {
		}

		@Override
		public boolean func_184198_c(CompoundNBT compound) {
			return false;
		}

		@Override
		public IPacket<?> func_213297_N() {
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			// Field order must match readSpawnData exactly.
			buffer.func_150787_b(kind);
			buffer.func_150787_b(ownerId);
			buffer.writeFloat(yaw);
			buffer.writeFloat(reach);
			buffer.func_150787_b(pose);
			buffer.func_150787_b(beat);
			buffer.writeInt(seed);
			// The age is sent non-negative because readSpawnData rejects negative values.
			buffer.func_150787_b(Math.max(0, field_70173_aa));
		}

		@Override
		public void readSpawnData(PacketBuffer buffer) {
			// A payload is required before reading and trailing bytes are rejected after, so a
			// size mismatch fails instead of being half-read.
			StrictPacketValidator.requirePayload(buffer, "Temari fan fx spawn data");
			int kind = buffer.func_150792_a();
			int ownerId = buffer.func_150792_a();
			float yaw = buffer.readFloat(), reach = buffer.readFloat();
			int pose = buffer.func_150792_a(), beat = buffer.func_150792_a();
			int seed = buffer.readInt();
			int age = buffer.func_150792_a();
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Temari fan fx spawn data");
			// Malformed values throw instead of being clamped: kind or pose out of range,
			// non-finite yaw or reach, or negative beat or age.
			if (kind < KIND_POSE || kind >= KIND_COUNT || pose < 0
					|| pose >= 6 || !Float.isFinite(yaw)
					|| !Float.isFinite(reach) || beat < 0 || age < 0)
				throw new IllegalArgumentException("Invalid Temari fan fx spawn data");
			this.kind = kind;
			this.ownerId = ownerId;
			this.yaw = MathHelper.func_76142_g(yaw);
			this.heading = this.yaw;
			this.reach = MathHelper.func_76131_a(reach, 0.5F, 32.0F);
			this.pose = pose;
			this.beat = MathHelper.func_76125_a(beat, 0, 200);
			this.seed = seed;
			// Caps the starting age at the kind's lifetime and seeds SERVER_AGE, so the client
			// clamp in the tick starts from the server's age.
			field_70173_aa = Math.min(age, lifetime(kind, pose, beat, reach));
			field_70180_af.func_187227_b(SERVER_AGE, field_70173_aa);
		}
	}
}
