/*
 * Spawns and runs one lightweight entity type that carries three cosmetic effects for a caster: a
 * water wave, a sight effect and a set of marks. The static spawn helpers run only on the server;
 * they stamp kind, owner, yaw and a random seed onto a new FxEntity and add it to the world, and
 * the spawn data carries those fields to the client copy. Each tick the server publishes its age
 * and mark list through synced data. The client pins its own age to the server's and hands wave
 * and marks drawing to the renderer, while removal is decided on the server alone.
 */
package net.mcreator.iceeramen.systems.jutsu;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.entity.renderer.AoKitFxRenderer;
import net.mcreator.iceeramen.systems.missions.fight.NpcEncounterPrivacy;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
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

/**
 * One cosmetic entity hosts every Ao kit effect. It is transparent to jutsu
 * collision, spawned on the server and synced to the client renderer.
 */
public final class AoKitFx {

	/**
	 * Kind codes travel in the spawn data; KIND_COUNT is the exclusive bound readSpawnData checks,
	 * so a new kind must sit below it and needs a lifetime case.
	 */
	public static final int KIND_WAVE = 0;
	public static final int KIND_SIGHT = 1;
	public static final int KIND_MARKS = 2;
	public static final int KIND_COUNT = 3;

	/** The marks entity dies this many ticks after its last update. */
	static final int MARKS_STALE_TICKS = 40;

	/**
	 * Tracked within 96 blocks with position updates every 3 ticks and no velocity syncing, since
	 * motion is zeroed each tick; the client factory lets the Forge spawn packet build the entity
	 * through the packet constructor.
	 */
	public static final EntityType<FxEntity> FX = (EntityType<FxEntity>) EntityType.Builder
			.<FxEntity>func_220322_a(FxEntity::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(false)
			.setTrackingRange(96).setUpdateInterval(3).setCustomClientFactory(FxEntity::new).func_220321_a(0.2f, 0.2f)
			.func_206830_a("npc_ao_kit_fx").setRegistryName("npc_ao_kit_fx");

	private AoKitFx() {
	}

	@Nullable
	public static FxEntity spawnWave(LivingEntity npc, float yaw) {
		return spawn(npc, KIND_WAVE, yaw, npc.func_213303_ch());
	}

	@Nullable
	public static FxEntity spawnSight(LivingEntity npc) {
		return spawn(npc, KIND_SIGHT, npc.field_70761_aq, npc.func_213303_ch());
	}

	@Nullable
	public static FxEntity spawnMarks(LivingEntity npc) {
		return spawn(npc, KIND_MARKS, npc.field_70761_aq, npc.func_213303_ch());
	}

	@Nullable
	private static FxEntity spawn(LivingEntity npc, int kind, float yaw, Vector3d at) {
		// On the client, or with no caster or world, nothing spawns and null is returned. The
		// owner reference is assigned only here, so client copies find their caster through
		// ownerId.
		if (npc == null || npc.field_70170_p == null || npc.field_70170_p.field_72995_K)
			return null;
		FxEntity fx = new FxEntity(FX, npc.field_70170_p);
		fx.kind = kind;
		fx.owner = npc;
		fx.ownerId = npc.func_145782_y();
		fx.yaw = yaw;
		fx.seed = npc.func_70681_au().nextInt();
		fx.func_70107_b(at.field_72450_a, at.field_72448_b, at.field_72449_c);
		// Null also when the world refuses to add the entity.
		return npc.field_70170_p.func_217376_c(fx) ? fx : null;
	}

	/**
	 * Ticks after which the server removes the effect: 180 for a wave and 30 for sight; marks have
	 * no age limit and end only through staleness or a missing caster.
	 */
	public static int lifetime(int kind) {
		switch (kind) {
		case KIND_WAVE:
			return 180;
		case KIND_SIGHT:
			return 30;
		default:
			return Integer.MAX_VALUE;
		}
	}

	public static final class FxEntity extends Entity implements IEntityAdditionalSpawnData,
			JutsuCollisionTransparent, NpcEncounterPrivacy.FollowsCasterPrivacy, StoryNpcPoseDriver {

		static final DataParameter<Integer> SERVER_AGE = EntityDataManager.func_187226_a(FxEntity.class,
				DataSerializers.field_187192_b);
		static final DataParameter<String> MARKS = EntityDataManager.func_187226_a(FxEntity.class,
				DataSerializers.field_187194_d);

		int kind = KIND_WAVE;
		int ownerId = -1;
		float yaw;
		int seed;
		@Nullable
		Entity owner;
		long refreshedAt;
		private int[] markCache = new int[0];
		private String markSource = "";

		public FxEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(FX, world);
		}

		public FxEntity(EntityType<? extends FxEntity> type, World world) {
			super(type, world);
			this.field_70145_X = true;
			this.func_189654_d(true);
			this.field_70158_ak = true;
		}

		public int kind() {
			return this.kind;
		}

		public float yaw() {
			return this.yaw;
		}

		public int seed() {
			return this.seed;
		}

		public int ownerId() {
			return this.ownerId;
		}

		@Nullable
		public Entity ownerEntity() {
			if (this.owner != null)
				return this.owner;
			// Falls back to a lookup by id, which is how the client, where owner stays null,
			// resolves the caster; -1 means none.
			return this.ownerId < 0 ? null : this.field_70170_p.func_73045_a(this.ownerId);
		}

		public int[] marks() {
			// Re-parses only when the synced string changed; the returned array is the cache
			// itself, so callers must not modify it.
			String raw = this.field_70180_af.func_187225_a(MARKS);
			if (!raw.equals(this.markSource)) {
				this.markSource = raw;
				this.markCache = parseIds(raw);
			}
			return this.markCache;
		}

		public void setMarks(int[] ids) {
			// Encodes at most AoKitMath.MAX_MARKS ids, so {5, 12, 9} becomes "5,12,9" and any id
			// past the cap is dropped. The synced value is written only when it differs, but
			// refreshedAt advances on every call, which is what keeps a marks effect from going
			// stale.
			StringBuilder out = new StringBuilder();
			int count = 0;
			for (int id : ids) {
				if (count >= AoKitMath.MAX_MARKS)
					break;
				if (out.length() > 0)
					out.append(',');
				out.append(id);
				count++;
			}
			String value = out.toString();
			if (!value.equals(this.field_70180_af.func_187225_a(MARKS)))
				this.field_70180_af.func_187227_b(MARKS, value);
			this.refreshedAt = this.field_70170_p.func_82737_E();
		}

		/**
		 * Parts that fail to parse are skipped and the array trimmed, so "5, x,9" yields {5, 9};
		 * null or empty gives an empty array.
		 */
		static int[] parseIds(String raw) {
			if (raw == null || raw.isEmpty())
				return new int[0];
			String[] parts = raw.split(",");
			int[] ids = new int[Math.min(parts.length, AoKitMath.MAX_MARKS)];
			int n = 0;
			for (String part : parts) {
				if (n >= ids.length)
					break;
				try {
					int id = Integer.parseInt(part.trim());
					ids[n++] = id;
				} catch (NumberFormatException ignored) {
				}
			}
			if (n == ids.length)
				return ids;
			int[] trimmed = new int[n];
			System.arraycopy(ids, 0, trimmed, 0, n);
			return trimmed;
		}

		@Override
		protected void func_70088_a() {
			this.field_70180_af.func_187214_a(SERVER_AGE, 0);
			this.field_70180_af.func_187214_a(MARKS, "");
		}

		@Override
		@Nullable
		public float[] storyPoseRig(float age) {
			if (this.kind == KIND_WAVE && this.ownerEntity() instanceof PlayerEntity)
				return null;
			if (this.kind == KIND_WAVE)
				return AoKitMath.rig(AoKitMath.WAVE_KEYS, age, false);
			return null;
		}

		@Override
		public void func_70071_h_() {
			super.func_70071_h_();
			// Sight and marks snap to a living caster in the same world each tick, while a wave
			// stays where it was spawned.
			this.func_213317_d(Vector3d.field_186680_a);
			Entity at = this.ownerEntity();
			if (this.kind != KIND_WAVE && at != null && at.func_70089_S() && at.field_70170_p == this.field_70170_p)
				this.func_70107_b(at.func_226277_ct_(), at.func_226278_cu_(), at.func_226281_cx_());
			if (this.field_70170_p.field_72995_K) {
				// Keep the client age within two ticks of the server's.
				int server = this.field_70180_af.func_187225_a(SERVER_AGE);
				// With server age 50, a client age of 47 becomes 50 and 55 becomes 52.
				this.field_70173_aa = MathHelper.func_76125_a(this.field_70173_aa, server, server + 2);
				if (this.kind == KIND_WAVE || this.kind == KIND_MARKS)
					DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> AoKitFxRenderer.tickClient(this));
				// Client copies stop here, so every removal check below runs only on the server.
				return;
			}
			this.field_70180_af.func_187227_b(SERVER_AGE, this.field_70173_aa);
			Entity caster = this.owner;
			boolean casterGone = caster == null || !caster.func_70089_S() || caster.field_70128_L
					|| caster.field_70170_p != this.field_70170_p;
			// Removed past its lifetime, when marks go over MARKS_STALE_TICKS since the last
			// setMarks, or when the caster is gone; a wave outlives a vanished non-player caster
			// and ends by age, but a player's wave ends with the player.
			if (this.field_70173_aa > lifetime(this.kind) || (casterGone && (this.kind != KIND_WAVE || caster instanceof PlayerEntity)) || (this.kind == KIND_MARKS
					&& this.field_70170_p.func_82737_E() - this.refreshedAt > MARKS_STALE_TICKS))
				this.func_70106_y();
		}

		@Override
		@Nullable
		public Entity privacyCaster() {
			// Only a ShinobiNpcEntity.CustomEntity owner is reported for encounter privacy; any
			// other owner gives null.
			return this.owner instanceof ShinobiNpcEntity.CustomEntity ? this.owner : null;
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
			// The argument is a squared distance, so the effect renders within 128 blocks.
			return distance < 16384.0;
		}

		// Never persisted; a loaded copy removes itself.
		@Override
		protected void func_70037_a(CompoundNBT compound) {
			this.func_70106_y();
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
			// Field order must match readSpawnData exactly; age is floored at zero because
			// readSpawnData rejects negatives.
			buffer.func_150787_b(this.kind);
			buffer.func_150787_b(this.ownerId);
			buffer.writeFloat(this.yaw);
			buffer.writeInt(this.seed);
			buffer.func_150787_b(Math.max(0, this.field_70173_aa));
		}

		@Override
		public void readSpawnData(PacketBuffer buffer) {
			StrictPacketValidator.requirePayload(buffer, "Ao kit visual spawn data");
			int kind = buffer.func_150792_a();
			int ownerId = buffer.func_150792_a();
			float yaw = buffer.readFloat();
			int seed = buffer.readInt();
			int age = buffer.func_150792_a();
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Ao kit visual spawn data");
			// The age is then capped at the kind's lifetime and at 100000, so a wave sent at age
			// 250 starts at 180.
			if (kind < 0 || kind >= KIND_COUNT || !Float.isFinite(yaw) || age < 0)
				throw new IllegalArgumentException("Invalid Ao kit visual spawn data");
			this.kind = kind;
			this.ownerId = ownerId;
			this.yaw = yaw;
			this.seed = seed;
			this.field_70173_aa = Math.min(age, Math.min(lifetime(kind), 100000));
			// Seeding SERVER_AGE too stops the client clamp from pulling the age back toward 0
			// before the first data sync arrives.
			this.field_70180_af.func_187227_b(SERVER_AGE, this.field_70173_aa);
		}
	}
}
