/*
 * Spawns and drives three effect entities for Might Guy's taijutsu: a pose driver that rides on
 * its owner, a peacock fan shown at a fixed yaw, and a Daytime Tiger that flies in a straight line
 * and then bursts. The shared base Fx keeps the owner id and a server age in synced data, and
 * sends both in the spawn packet. Each server tick writes the age, and clients raise their own age
 * to match it. All lifetime decisions, such as ending, breaking, bursting and removal, are made on
 * the server. Clients read the synced values and rebuild positions and rigs from the age alone.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.entity.renderer.MightGuyFxRenderer;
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
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

/**
 * Synced FX entities for Might Guy taijutsu. The server drives each lifecycle;
 * clients follow the synced state.
 */
@IceeramenModElements.ModElement.Tag
public final class MightGuyFx extends IceeramenModElements.ModElement {

	/**
	 * Position updates are off for all three types, because each tick sets the position from the
	 * owner, from a fixed point or from the age-based flight path. The pose type resends every 3
	 * ticks and can be tracked from 64 blocks away.
	 */
	public static final EntityType<PoseEntity> POSE = (EntityType<PoseEntity>) (Object) EntityType.Builder
			.<PoseEntity>func_220322_a(PoseEntity::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(false)
			.setTrackingRange(64).setUpdateInterval(3).setCustomClientFactory(PoseEntity::new)
			.func_220321_a(0.2F, 0.2F).func_206830_a("npc_guy_pose").setRegistryName("npc_guy_pose");
	/**
	 * The fan never moves after it spawns, so it only resends every 10 ticks.
	 */
	public static final EntityType<PeacockFanEntity> PEACOCK_FAN = (EntityType<PeacockFanEntity>) (Object) EntityType.Builder
			.<PeacockFanEntity>func_220322_a(PeacockFanEntity::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(false)
			.setTrackingRange(96).setUpdateInterval(10).setCustomClientFactory(PeacockFanEntity::new)
			.func_220321_a(0.2F, 0.2F).func_206830_a("npc_guy_peacock_fan").setRegistryName("npc_guy_peacock_fan");
	public static final EntityType<TigerEntity> TIGER = (EntityType<TigerEntity>) (Object) EntityType.Builder
			.<TigerEntity>func_220322_a(TigerEntity::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(false)
			.setTrackingRange(96).setUpdateInterval(3).setCustomClientFactory(TigerEntity::new)
			.func_220321_a(0.5F, 0.5F).func_206830_a("npc_guy_daytime_tiger").setRegistryName("npc_guy_daytime_tiger");

	/**
	 * Hard cap on any effect's age in ticks. Each server tick removes an entity past this age, and
	 * every readSpawnData clamps the received age into 0..400.
	 */
	public static final int MAX_LIFETIME_TICKS = 400;

	public MightGuyFx(IceeramenModElements instance) {
		super(instance, 2668);
		// The model registration handler is attached to the mod event bus on the client only, so a
		// dedicated server never loads the renderer class.
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
				() -> () -> FMLJavaModLoadingContext.get().getModEventBus().register(new MightGuyFxRenderer.ModelRegisterHandler()));
	}

	@Override
	public void initElements() {
		// Suppliers are handed over rather than the types themselves, so the element system
		// decides when each type is fetched for registration.
		elements.entities.add((Supplier<EntityType<?>>) () -> POSE);
		elements.entities.add((Supplier<EntityType<?>>) () -> PEACOCK_FAN);
		elements.entities.add((Supplier<EntityType<?>>) () -> TIGER);
	}

	/** Shared netcode: owner + server-synced age + no-clip flags + spawn packet. */
	public static abstract class Fx extends Entity implements IEntityAdditionalSpawnData, JutsuCollisionTransparent,
			NpcEncounterPrivacy.FollowsCasterPrivacy {
		/**
		 * Defaults to -1, so an Fx whose owner was never set resolves to no owner entity.
		 */
		static final DataParameter<Integer> OWNER_ID = EntityDataManager.func_187226_a(Fx.class, DataSerializers.field_187192_b);
		static final DataParameter<Integer> SERVER_AGE = EntityDataManager.func_187226_a(Fx.class, DataSerializers.field_187192_b);

		Fx(EntityType<?> type, World world) {
			super(type, world);
			// The entity passes through blocks, ignores gravity and skips frustum culling, so it
			// can sit inside its owner's body and still be drawn.
			this.field_70145_X = true;
			this.func_189654_d(true);
			this.field_70158_ak = true;
		}

		protected void func_70088_a() {
			this.field_70180_af.func_187214_a(OWNER_ID, -1);
			this.field_70180_af.func_187214_a(SERVER_AGE, 0);
			// Subclasses add their own keys here, after the two shared keys.
			registerExtra();
		}

		abstract void registerExtra();

		void setOwner(LivingEntity owner) {
			this.field_70180_af.func_187227_b(OWNER_ID, owner.func_145782_y());
		}

		public int getOwnerId() {
			return this.field_70180_af.func_187225_a(OWNER_ID);
		}

		@Nullable
		public LivingEntity getOwnerEntity() {
			// The owner is looked up by entity id each time it is needed. It is null when that id
			// is not loaded in this world or belongs to a non-living entity.
			Entity entity = this.field_70170_p.func_73045_a(this.field_70180_af.func_187225_a(OWNER_ID));
			return entity instanceof LivingEntity ? (LivingEntity) entity : null;
		}

		/** The server publishes its tick count; clients never let their age
		 * fall behind it. */
		void syncAge() {
			// On the client, the age is raised to the server's value and never lowered, so a late
			// packet cannot roll an animation back. On the server, the current age is written out
			// every tick.
			if (this.field_70170_p.field_72995_K)
				this.field_70173_aa = Math.max(this.field_70173_aa, this.field_70180_af.func_187225_a(SERVER_AGE));
			else
				this.field_70180_af.func_187227_b(SERVER_AGE, this.field_70173_aa);
		}

		@Nullable
		@Override
		public Entity privacyCaster() {
			LivingEntity owner = getOwnerEntity();
			// Privacy follows the caster only when the owner is a custom shinobi NPC. Any other
			// owner gives null.
			return owner instanceof ShinobiNpcEntity.CustomEntity ? owner : null;
		}

		@Override
		public boolean func_70097_a(DamageSource source, float amount) {
			// These overrides refuse damage, refuse collision and refuse pushing, so the effect
			// never blocks hits or movement.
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
			// The argument is a squared distance, so the effect renders out to 96 blocks.
			return distance < 96 * 96;
		}

		@Override
		protected void func_70037_a(CompoundNBT compound) {
			// An effect loaded from save data is removed at once. Together with the false return
			// below, it means no effect ever survives a save and reload.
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
			// Uses the Forge spawn packet, so writeSpawnData and readSpawnData run on top of the
			// vanilla spawn data.
			return NetworkHooks.getEntitySpawningPacket(this);
		}
	}

	/** Pose driver that follows its owner: holds one pose, blends from the
	 * previous one, and recovers after {@link #end()}. */
	public static final class PoseEntity extends Fx implements StoryNpcPoseDriver {
		/**
		 * The current pose and the tick it began, the previous pose and the tick that one began,
		 * and the tick recovery began (-1 while still holding). Together these give storyPoseRig
		 * everything it needs to blend.
		 */
		static final DataParameter<Integer> POSE_ID = EntityDataManager.func_187226_a(PoseEntity.class, DataSerializers.field_187192_b);
		static final DataParameter<Integer> POSE_START = EntityDataManager.func_187226_a(PoseEntity.class, DataSerializers.field_187192_b);
		static final DataParameter<Integer> PREV_POSE = EntityDataManager.func_187226_a(PoseEntity.class, DataSerializers.field_187192_b);
		static final DataParameter<Integer> PREV_START = EntityDataManager.func_187226_a(PoseEntity.class, DataSerializers.field_187192_b);
		static final DataParameter<Integer> END_TICK = EntityDataManager.func_187226_a(PoseEntity.class, DataSerializers.field_187192_b);

		public PoseEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(MightGuyFx.POSE, world);
		}

		public PoseEntity(EntityType<? extends PoseEntity> type, World world) {
			super(type, world);
		}

		@Override
		void registerExtra() {
			this.field_70180_af.func_187214_a(POSE_ID, 0);
			this.field_70180_af.func_187214_a(POSE_START, 0);
			this.field_70180_af.func_187214_a(PREV_POSE, 0);
			this.field_70180_af.func_187214_a(PREV_START, 0);
			this.field_70180_af.func_187214_a(END_TICK, -1);
		}

		@Nullable
		static PoseEntity start(LivingEntity owner, int pose) {
			// Returns null on the client and for a missing owner or world. Only the server creates
			// the driver.
			if (owner == null || owner.field_70170_p == null || owner.field_70170_p.field_72995_K)
				return null;
			PoseEntity entity = new PoseEntity(POSE, owner.field_70170_p);
			entity.setOwner(owner);
			// The pose index is clamped to 0..15, so a pose of 20 is stored as 15.
			entity.field_70180_af.func_187227_b(POSE_ID, MathHelper.func_76125_a(pose, 0, 15));
			entity.func_70107_b(owner.func_226277_ct_(), owner.func_226278_cu_() + owner.func_213302_cg() * 0.5,
					owner.func_226281_cx_());
			// Null is returned when the world refuses the entity.
			return owner.field_70170_p.func_217376_c(entity) ? entity : null;
		}

		/** Hands the rig to a new pose; repeating the current pose is a
		 * no-op so the blend never restarts for a shape that holds. */
		void setPose(int pose) {
			int clamped = MathHelper.func_76125_a(pose, 0, 15);
			if (getGuyPose() == clamped)
				return;
			// Example: the driver holds pose 3, which began at tick 10, and setPose(5) is called
			// at tick 20. The result is PREV_POSE 3, PREV_START 10, POSE_ID 5 and POSE_START 20.
			this.field_70180_af.func_187227_b(PREV_POSE, getGuyPose());
			this.field_70180_af.func_187227_b(PREV_START, this.field_70180_af.func_187225_a(POSE_START));
			this.field_70180_af.func_187227_b(POSE_ID, clamped);
			this.field_70180_af.func_187227_b(POSE_START, this.field_70173_aa);
		}

		public int getGuyPose() {
			return this.field_70180_af.func_187225_a(POSE_ID);
		}

		public float poseAge(float age) {
			return (age - this.field_70180_af.func_187225_a(POSE_START));
		}

		/** Starts the recovery: clients blend back to rest over a few ticks,
		 * then the server removes the entity. */
		void end() {
			if (this.field_70170_p.field_72995_K)
				return;
			// Only the first call sets the tick, so calling end() again does not push recovery
			// further out.
			if (this.field_70180_af.func_187225_a(END_TICK) < 0)
				this.field_70180_af.func_187227_b(END_TICK, this.field_70173_aa);
		}

		public boolean isEnding() {
			return this.field_70180_af.func_187225_a(END_TICK) >= 0;
		}

		@Nullable
		@Override
		public float[] storyPoseRig(float age) {
			int end = this.field_70180_af.func_187225_a(END_TICK);
			// Once age passes END_TICK by more than 5 ticks, null is returned.
			if (end >= 0 && age > end + 5)
				return null; // recovery finished: the scene stops driving
			int start = this.field_70180_af.func_187225_a(POSE_START);
			// The span is how long the previous pose was held before this one. In the setPose
			// example it is 20 - 10 = 10, and at age 25 the rig gets 5 ticks into pose 5. END_TICK
			// is passed as -1.0 while no recovery has started.
			float span = start - this.field_70180_af.func_187225_a(PREV_START);
			return MightGuyTaijutsuMath.rig(getGuyPose(), age - start,
					this.field_70180_af.func_187225_a(PREV_POSE), span, age, end < 0 ? -1.0F : (float) end);
		}

		@Override
		public void func_70071_h_() {
			super.func_70071_h_();
			// Motion is zeroed every tick, since the position is set directly from the owner.
			this.func_213317_d(Vector3d.field_186680_a);
			syncAge();
			LivingEntity owner = getOwnerEntity();
			// The driver is kept at the owner's mid-height so it stays in range for tracking.
			if (owner != null) // follows the caster's body
				this.func_70107_b(owner.func_226277_ct_(), owner.func_226278_cu_() + owner.func_213302_cg() * 0.5,
						owner.func_226281_cx_());
			if (this.field_70170_p.field_72995_K) {
				// The client pose update runs only while the owner is loaded.
				if (owner != null)
					DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> MightGuyFxRenderer.tickPose(this));
				return;
			}
			int end = this.field_70180_af.func_187225_a(END_TICK);
			// The server removes the driver when the owner is gone, dead or in another world, or
			// when the driver is past 400 ticks. It also removes it one tick after the rig stops
			// at end+5. For example, with END_TICK 50 the rig returns null from age 56 and the
			// entity is removed at age 57.
			if (owner == null || !owner.func_70089_S() || owner.field_70128_L
					|| owner.field_70170_p != this.field_70170_p || this.field_70173_aa > MAX_LIFETIME_TICKS
					|| (end >= 0 && this.field_70173_aa > end + 5 + 1))
				this.func_70106_y();
		}

		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			// Both writeSpawnData and readSpawnData use the same order, owner id then age.
			// readSpawnData must read the fields in exactly the order they were written.
			buffer.func_150787_b(getOwnerId());
			buffer.func_150787_b(this.field_70173_aa);
		}

		@Override
		public void readSpawnData(PacketBuffer buffer) {
			// The payload must be present and must leave no trailing bytes. The received age is
			// clamped to 0..400.
			StrictPacketValidator.requirePayload(buffer, "Guy pose spawn data");
			this.field_70180_af.func_187227_b(OWNER_ID, buffer.func_150792_a());
			this.field_70173_aa = MathHelper.func_76125_a(buffer.func_150792_a(), 0, MAX_LIFETIME_TICKS);
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Guy pose spawn data");
		}
	}

	/** Peacock fan effect at a fixed yaw; removed shortly after it breaks or
	 * once its display time is over. */
	public static final class PeacockFanEntity extends Fx {
		static final DataParameter<Float> YAW = EntityDataManager.func_187226_a(PeacockFanEntity.class, DataSerializers.field_187193_c);
		static final DataParameter<Integer> BROKEN_AGE = EntityDataManager.func_187226_a(PeacockFanEntity.class, DataSerializers.field_187192_b);

		public PeacockFanEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(MightGuyFx.PEACOCK_FAN, world);
		}

		public PeacockFanEntity(EntityType<? extends PeacockFanEntity> type, World world) {
			super(type, world);
		}

		@Override
		void registerExtra() {
			this.field_70180_af.func_187214_a(YAW, 0.0F);
			this.field_70180_af.func_187214_a(BROKEN_AGE, -1);
		}

		@Nullable
		static PeacockFanEntity spawn(LivingEntity owner, Vector3d at, float yaw) {
			// Unlike PoseEntity.start, there is no client-side or null-owner check here. The
			// caller must pass a live owner.
			PeacockFanEntity fan = new PeacockFanEntity(MightGuyFx.PEACOCK_FAN, owner.field_70170_p);
			fan.setOwner(owner);
			fan.field_70180_af.func_187227_b(YAW, yaw);
			fan.func_70107_b(at.field_72450_a, at.field_72448_b, at.field_72449_c);
			return owner.field_70170_p.func_217376_c(fan) ? fan : null;
		}

		public float getFanYaw() {
			return this.field_70180_af.func_187225_a(YAW);
		}

		public int getBrokenAge() {
			return this.field_70180_af.func_187225_a(BROKEN_AGE);
		}

		/** Records the tick the fan broke; only the first call counts. */
		void breakFan() {
			// Later calls after the fan breaks leave the first break tick in place.
			if (getBrokenAge() < 0)
				this.field_70180_af.func_187227_b(BROKEN_AGE, this.field_70173_aa);
		}

		@Override
		public void func_70071_h_() {
			super.func_70071_h_();
			this.func_213317_d(Vector3d.field_186680_a);
			syncAge();
			if (this.field_70170_p.field_72995_K)
				return;
			int broken = getBrokenAge();
			// An unbroken fan is removed once its age exceeds fanFinalAge() + 20. A broken fan is
			// removed once its age exceeds the break tick + 13. For example, a fan broken at age
			// 30 is removed at age 44.
			int end = broken >= 0 ? broken + 11 + 2
					: (int) MightGuyTaijutsuMath.fanFinalAge() + 18 + 2;
			if (this.field_70173_aa > end || this.field_70173_aa > MAX_LIFETIME_TICKS)
				this.func_70106_y();
		}

		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			buffer.func_150787_b(getOwnerId());
			// Field order is owner id, yaw, age, and readSpawnData reads them in the same order.
			buffer.writeFloat(getFanYaw());
			buffer.func_150787_b(this.field_70173_aa);
		}

		@Override
		public void readSpawnData(PacketBuffer buffer) {
			StrictPacketValidator.requirePayload(buffer, "Peacock fan spawn data");
			this.field_70180_af.func_187227_b(OWNER_ID, buffer.func_150792_a());
			this.field_70180_af.func_187227_b(YAW, buffer.readFloat());
			this.field_70173_aa = MathHelper.func_76125_a(buffer.func_150792_a(), 0, MAX_LIFETIME_TICKS);
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Peacock fan spawn data");
		}
	}

	/** The Daytime Tiger: flies straight from its start and bursts on a body,
	 * a wall or at the end of its range. */
	public static final class TigerEntity extends Fx {
		static final DataParameter<Integer> BURST_AGE = EntityDataManager.func_187226_a(TigerEntity.class, DataSerializers.field_187192_b);
		static final DataParameter<Float> BURST_X = EntityDataManager.func_187226_a(TigerEntity.class, DataSerializers.field_187193_c);
		static final DataParameter<Float> BURST_Y = EntityDataManager.func_187226_a(TigerEntity.class, DataSerializers.field_187193_c);
		static final DataParameter<Float> BURST_Z = EntityDataManager.func_187226_a(TigerEntity.class, DataSerializers.field_187193_c);

		/**
		 * Start point and heading are plain fields rather than synced data. Clients receive them
		 * once in the spawn packet and rebuild the flight from them.
		 */
		private double startX, startY, startZ;
		private float yaw, pitch;

		public TigerEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(MightGuyFx.TIGER, world);
		}

		public TigerEntity(EntityType<? extends TigerEntity> type, World world) {
			super(type, world);
		}

		@Override
		void registerExtra() {
			this.field_70180_af.func_187214_a(BURST_AGE, -1);
			this.field_70180_af.func_187214_a(BURST_X, 0.0F);
			this.field_70180_af.func_187214_a(BURST_Y, 0.0F);
			this.field_70180_af.func_187214_a(BURST_Z, 0.0F);
		}

		@Nullable
		static TigerEntity launch(LivingEntity owner, Vector3d start, Vector3d direction) {
			TigerEntity tiger = new TigerEntity(MightGuyFx.TIGER, owner.field_70170_p);
			tiger.setOwner(owner);
			tiger.startX = start.field_72450_a;
			tiger.startY = start.field_72448_b;
			tiger.startZ = start.field_72449_c;
			Vector3d d = direction.func_72432_b();
			// The direction is converted to yaw and pitch in degrees, using 180/π. For example,
			// direction (0,0,1) gives atan2(1,0) = 90°, so yaw 0 and pitch 0. Direction (1,0,0)
			// gives yaw -90.
			tiger.yaw = (float) (MathHelper.func_181159_b(d.field_72449_c, d.field_72450_a) * 57.29577951308232) - 90.0F;
			tiger.pitch = (float) -(MathHelper.func_181159_b(d.field_72448_b,
					Math.sqrt(d.field_72450_a * d.field_72450_a + d.field_72449_c * d.field_72449_c)) * 57.29577951308232);
			tiger.func_70107_b(start.field_72450_a, start.field_72448_b, start.field_72449_c);
			return owner.field_70170_p.func_217376_c(tiger) ? tiger : null;
		}

		public Vector3d direction() {
			// The vector is rebuilt from the stored pitch and yaw, so it always has unit length.
			return Vector3d.func_189986_a(this.pitch, this.yaw);
		}

		public Vector3d start() {
			return new Vector3d(this.startX, this.startY, this.startZ);
		}

		/** The flight path as a pure function of age, so clients can follow
		 * it locally. */
		public Vector3d flightAt(float ageTicks) {
			// The tiger moves 1.5 blocks per tick along the direction, and negative ages are held
			// at the start point. Age 10 gives start + direction × 15.
			return start().func_178787_e(direction().func_186678_a(1.5 * Math.max(0.0F, ageTicks)));
		}

		public int getBurstAge() {
			return this.field_70180_af.func_187225_a(BURST_AGE);
		}

		public Vector3d burstPoint() {
			return new Vector3d(this.field_70180_af.func_187225_a(BURST_X),
					this.field_70180_af.func_187225_a(BURST_Y), this.field_70180_af.func_187225_a(BURST_Z));
		}

		private void burst(Vector3d at) {
			// The burst point is stored as floats for syncing, so clients see it with float
			// precision.
			this.field_70180_af.func_187227_b(BURST_X, (float) at.field_72450_a);
			this.field_70180_af.func_187227_b(BURST_Y, (float) at.field_72448_b);
			this.field_70180_af.func_187227_b(BURST_Z, (float) at.field_72449_c);
			this.field_70180_af.func_187227_b(BURST_AGE, this.field_70173_aa);
			this.func_70107_b(at.field_72450_a, at.field_72448_b, at.field_72449_c);
			LivingEntity owner = getOwnerEntity();
			// Burst damage and effects are applied only while the owner is alive. The visual burst
			// happens either way.
			if (owner != null && owner.func_70089_S())
				MightGuyTaijutsu.tigerBurst(owner, this, at);
		}

		@Override
		public void func_70071_h_() {
			super.func_70071_h_();
			this.func_213317_d(Vector3d.field_186680_a);
			syncAge();
			int burstAge = getBurstAge();
			// After a burst, the tiger holds at the burst point on both sides. The server removes
			// it once its age exceeds burstAge + 32.
			if (burstAge >= 0) {
				Vector3d at = burstPoint();
				this.func_70107_b(at.field_72450_a, at.field_72448_b, at.field_72449_c);
				if (!this.field_70170_p.field_72995_K && this.field_70173_aa > burstAge + 30 + 2)
					this.func_70106_y();
				return;
			}
			Vector3d next = flightAt(this.field_70173_aa);
			// Clients only place the tiger on the flight path. All hit testing happens on the
			// server.
			if (this.field_70170_p.field_72995_K) {
				this.func_70107_b(next.field_72450_a, next.field_72448_b, next.field_72449_c);
				return;
			}
			// Each server tick sweeps the segment from last tick's point to this tick's point, so
			// fast flight cannot skip past a thin wall.
			Vector3d previous = flightAt(this.field_70173_aa - 1);
			BlockRayTraceResult block = this.field_70170_p.func_217299_a(new RayTraceContext(previous, next,
					RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, this));
			Vector3d end = next;
			boolean wall = block != null && block.func_216346_c() == RayTraceResult.Type.BLOCK;
			if (wall)
				end = block.func_216347_e().func_178788_d(direction().func_186678_a(0.35));
			LivingEntity owner = getOwnerEntity();
			Vector3d body = owner == null ? null : firstBody(owner, previous, end);
			// A body hit wins over a wall hit. Failing that, the tiger bursts at a wall or when
			// its range reaches 24 blocks, which is at age 16 (16 × 1.5 = 24).
			if (body != null)
				burst(body);
			else if (wall || this.field_70173_aa * 1.5 >= 24.0)
				burst(end);
			else {
				this.func_70107_b(next.field_72450_a, next.field_72448_b, next.field_72449_c);
				if (this.field_70173_aa > MAX_LIFETIME_TICKS)
					this.func_70106_y();
			}
		}

		/** Point on the segment closest to the earliest hittable living body
		 * within reach of it, or null if none is. */
		@Nullable
		private Vector3d firstBody(LivingEntity owner, Vector3d from, Vector3d to) {
			double reach = 1.1;
			// The search box is the segment's bounds grown by 2.1 blocks. The owner, dead entities
			// and spectators are filtered out before the exact test.
			AxisAlignedBB box = new AxisAlignedBB(from, to).func_186662_g(reach + 1.0);
			List<LivingEntity> bodies = this.field_70170_p.func_175647_a(LivingEntity.class, box,
					living -> living != owner && living.func_70089_S() && !living.func_175149_v());
			Vector3d segment = to.func_178788_d(from);
			// The name is length, but the value is the squared length, which turns the dot product
			// into the fraction t along the segment. A zero-length segment gives t = 0.
			double length = segment.func_189985_c();
			Vector3d best = null;
			double bestT = Double.MAX_VALUE;
			for (LivingEntity living : bodies) {
				if (!MightGuyTaijutsu.canHit(owner, living))
					continue;
				Vector3d centre = living.func_213303_ch().func_72441_c(0.0, living.func_213302_cg() * 0.5, 0.0);
				double t = length < 1.0E-8 ? 0.0
						: MathHelper.func_151237_a(centre.func_178788_d(from).func_72430_b(segment) / length, 0.0, 1.0);
				Vector3d closest = from.func_178787_e(segment.func_186678_a(t));
				// Each axis measures how far the closest segment point lies outside the body's
				// box, counting half the width or height, with 0 when inside. A hit needs that
				// distance to be within 1.1 blocks. For example, on a segment from (0,0,0) to
				// (3,0,0), a body centred at (1.5,0.9,0) with height 1.8 gives t = 0.5 and all
				// distances 0, so it is a hit.
				double dx = Math.max(Math.abs(centre.field_72450_a - closest.field_72450_a) - living.func_213311_cf() * 0.5, 0.0);
				double dy = Math.max(Math.abs(centre.field_72448_b - closest.field_72448_b) - living.func_213302_cg() * 0.5, 0.0);
				double dz = Math.max(Math.abs(centre.field_72449_c - closest.field_72449_c) - living.func_213311_cf() * 0.5, 0.0);
				if (dx * dx + dy * dy + dz * dz > reach * reach)
					continue;
				// The smallest t is kept, so the body nearest the start of the segment is the one
				// that stops the tiger.
				if (t < bestT) {
					bestT = t;
					best = closest;
				}
			}
			return best;
		}

		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			buffer.func_150787_b(getOwnerId());
			// Field order is owner id, start x/y/z, yaw, pitch, age, and readSpawnData reads them
			// in the same order.
			buffer.writeDouble(this.startX);
			buffer.writeDouble(this.startY);
			buffer.writeDouble(this.startZ);
			buffer.writeFloat(this.yaw);
			buffer.writeFloat(this.pitch);
			buffer.func_150787_b(this.field_70173_aa);
		}

		@Override
		public void readSpawnData(PacketBuffer buffer) {
			StrictPacketValidator.requirePayload(buffer, "Daytime Tiger spawn data");
			this.field_70180_af.func_187227_b(OWNER_ID, buffer.func_150792_a());
			this.startX = buffer.readDouble();
			this.startY = buffer.readDouble();
			this.startZ = buffer.readDouble();
			this.yaw = buffer.readFloat();
			this.pitch = buffer.readFloat();
			this.field_70173_aa = MathHelper.func_76125_a(buffer.func_150792_a(), 0, MAX_LIFETIME_TICKS);
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Daytime Tiger spawn data");
			// The new client entity is placed on the flight path at the server's age, so it
			// appears where the server has it.
			Vector3d at = flightAt(this.field_70173_aa);
			this.func_70107_b(at.field_72450_a, at.field_72448_b, at.field_72449_c);
		}
	}

	/** True for Might Guy's FX entities. */
	public static boolean isGuyFx(@Nullable Entity entity) {
		return entity instanceof Fx;
	}

	static ServerWorld serverWorld(Entity entity) {
		// The cast needs a server-side entity. An entity in a client world makes it throw.
		return (ServerWorld) entity.field_70170_p;
	}
}
