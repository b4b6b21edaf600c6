/*
 * Registers one arrow-based entity type and its projectile, which carries a shot index from 0 to
 * 11, a cast seed and a launch origin. These are saved to NBT, sent in spawn data and pushed into
 * data parameters. Server ticks check ClanMissionSystem membership, a live owner, the origin and
 * JutsuProjectileLifecycle, then apply PhoenixFlowerCastHelper light tracking. Client ticks emit
 * particles sized by getVisualGrowth from their distance to the origin. Hits pass damage and
 * impact effects to PhoenixFlowerCastHelper, each removal path first unregisters from
 * ClanMissionSystem, and origin getters and distance methods throw until an origin is set.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.UUID;

import net.mcreator.iceeramen.particle.PhoenixFlowerEmberParticle;
import net.mcreator.iceeramen.particle.PhoenixFlowerFlameParticle;
import net.mcreator.iceeramen.particle.PhoenixFlowerSmokeParticle;
import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.projectile.AbstractArrowEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.Direction;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.EntityRayTraceResult;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

/**
 * Holds the entity type constant and the projectile class; the private constructor below keeps the
 * holder from being instantiated.
 */
public final class PhoenixFlowerProjectiles {
	
	private PhoenixFlowerProjectiles() {
	}

	/**
	 * Created once during class initialization; the spawn-packet constructor passes this constant
	 * to super instead of taking a type argument.
	 */
	public static final EntityType<PhoenixFlowerProjectile> PHOENIX_FLOWER = registerPhoenixFlower();

	/**
	 * Builds the type with MISC classification, velocity updates on, tracking range 64 and update
	 * interval 3; setCustomClientFactory routes client spawn packets to the
	 * (FMLPlayMessages.SpawnEntity, World) constructor. The same string serves as the builder id
	 * and the registry name, and the builder result is cast from the raw type.
	 */
	private static EntityType<PhoenixFlowerProjectile> registerPhoenixFlower() {
		return (EntityType) EntityType.Builder
				.<PhoenixFlowerProjectile>func_220322_a(PhoenixFlowerProjectile::new, EntityClassification.MISC)
				.setShouldReceiveVelocityUpdates(true).setTrackingRange(64).setUpdateInterval(3)
				.setCustomClientFactory(PhoenixFlowerProjectile::new).func_220321_a(0.5f, 0.5f)
				.func_206830_a("projectile_phoenix_flower").setRegistryName("projectile_phoenix_flower");
	}

	/**
	 * Arrow subclass whose extra state reaches the client through IEntityAdditionalSpawnData, so
	 * shot index, seed, origin and motion are in place when the client-side instance starts
	 * drawing its trail.
	 */
	public static class PhoenixFlowerProjectile extends AbstractArrowEntity implements IEntityAdditionalSpawnData {
		/**
		 * Growth curve used by getVisualGrowth: scale 0.10 at the origin, 1.0 at 4 units away,
		 * then rising to 1.5 by 10 units.
		 */
		public static final double VISUAL_START_SCALE = 0.10;
		public static final double VISUAL_FULL_SCALE_DISTANCE = 4.0;
		public static final double VISUAL_BLOOM_FULL_DISTANCE = 10.0;
		public static final double VISUAL_BLOOM_SCALE = 1.5;
		/**
		 * Trail smoke waits until its spawn point is at least this far from the origin, unless
		 * field_70173_aa is already above 3.
		 */
		private static final double SMOKE_START_DISTANCE = 2.0;

		/**
		 * Synced copies of the shot index and cast seed, written by setPhoenixVisual alongside the
		 * plain fields.
		 */
		private static final DataParameter<Integer> SHOT_INDEX = EntityDataManager
				.<Integer>func_187226_a(PhoenixFlowerProjectile.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> CAST_SEED = EntityDataManager
				.<Integer>func_187226_a(PhoenixFlowerProjectile.class, DataSerializers.field_187192_b);
		/**
		 * Synced origin coordinates are stored as floats, so they hold a rounded copy of the
		 * double origin fields.
		 */
		private static final DataParameter<Float> ORIGIN_X = EntityDataManager
				.<Float>func_187226_a(PhoenixFlowerProjectile.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> ORIGIN_Y = EntityDataManager
				.<Float>func_187226_a(PhoenixFlowerProjectile.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> ORIGIN_Z = EntityDataManager
				.<Float>func_187226_a(PhoenixFlowerProjectile.class, DataSerializers.field_187193_c);
		/**
		 * Coordinates beyond the float range are rejected so the float cast for the synced origin
		 * stays finite.
		 */
		private static final double MAX_SYNCED_ORIGIN_COORDINATE = Float.MAX_VALUE;
		/**
		 * Upper bound on motion length; the checks compare squared length against 8 * 8 = 64.
		 */
		private static final double MAX_SYNCED_MOTION = 8.0;

		/**
		 * Plain fields read by the getters; they start at zero, and the origin fields carry no
		 * meaning until hasPhoenixOrigin is true.
		 */
		private int phoenixShotIndex = 0;
		private int phoenixCastSeed = 0;
		private double phoenixOriginX = 0.0;
		private double phoenixOriginY = 0.0;
		private double phoenixOriginZ = 0.0;
		/**
		 * Set only by setPhoenixOrigin and cleared when NBT holds no valid origin; it gates the
		 * origin getters, the saved origin and the client trail, and its absence removes the
		 * entity on the next server tick.
		 */
		private boolean hasPhoenixOrigin = false;
		/**
		 * The UUID is saved to NBT; the cached reference is not, and getPhoenixTarget refills it.
		 */
		private UUID phoenixTargetId = null;
		private LivingEntity cachedPhoenixTarget = null;
		/**
		 * Per-shot tracking modifiers derived in setPhoenixVisual; until that runs they keep these
		 * defaults of 1, 1 and 0.
		 */
		private double trackingVariance = 1.0;
		private double trackingWeaveScale = 1.0;
		private double trackingPhaseOffset = 0.0;

		/**
		 * Client factory constructor; the packet argument is not read here, and the phoenix state
		 * arrives afterwards through readSpawnData.
		 */
		public PhoenixFlowerProjectile(FMLPlayMessages.SpawnEntity packet, World world) {
			super(PHOENIX_FLOWER, world);
			configureClientSafeDefaults();
		}

		public PhoenixFlowerProjectile(EntityType<? extends PhoenixFlowerProjectile> type, World world) {
			super(type, world);
			configureClientSafeDefaults();
		}

		public PhoenixFlowerProjectile(EntityType<? extends PhoenixFlowerProjectile> type, double x, double y, double z,
				World world) {
			super(type, x, y, z, world);
			configureClientSafeDefaults();
		}

		public PhoenixFlowerProjectile(EntityType<? extends PhoenixFlowerProjectile> type, LivingEntity entity,
				World world) {
			super(type, entity, world);
			configureClientSafeDefaults();
		}

		/**
		 * Run by every constructor: pickup becomes DISALLOWED and func_189654_d(true) is applied,
		 * which func_70037_a and readSpawnData apply again after restoring state.
		 */
		private void configureClientSafeDefaults() {
			this.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
			this.func_189654_d(true);
		}

		/**
		 * Registers the five parameters with zero defaults after the inherited ones;
		 * setPhoenixVisual and setPhoenixOrigin update these keys, so they must be registered here
		 * first.
		 */
		@Override
		protected void func_70088_a() {
			super.func_70088_a();
			this.field_70180_af.func_187214_a(SHOT_INDEX, Integer.valueOf(0));
			this.field_70180_af.func_187214_a(CAST_SEED, Integer.valueOf(0));
			this.field_70180_af.func_187214_a(ORIGIN_X, Float.valueOf(0.0f));
			this.field_70180_af.func_187214_a(ORIGIN_Y, Float.valueOf(0.0f));
			this.field_70180_af.func_187214_a(ORIGIN_Z, Float.valueOf(0.0f));
		}

		/**
		 * The index is validated first, so an index outside 0 to 11 throws IllegalStateException
		 * before any field changes. trackingHash lies in [0, 1), so variance falls in [0.76, 1.18)
		 * and weave scale in [0.72, 1.28). For shot 3 and seed 300 the phase offset is 3 * 7 +
		 * (300 & 255) * 0.013 = 21 + 44 * 0.013 = 21.572.
		 */
		public void setPhoenixVisual(int shotIndex, int castSeed) {
			phoenixShotIndex = requireShotIndex(shotIndex, "visual configuration");
			phoenixCastSeed = castSeed;
			this.field_70180_af.func_187227_b(SHOT_INDEX, Integer.valueOf(phoenixShotIndex));
			this.field_70180_af.func_187227_b(CAST_SEED, Integer.valueOf(castSeed));
			trackingVariance =
					0.76 + 0.42 * trackingHash(castSeed, phoenixShotIndex, 19.0);
			trackingWeaveScale =
					0.72 + 0.56 * trackingHash(castSeed, phoenixShotIndex, 23.0);
			trackingPhaseOffset =
					phoenixShotIndex * 7.0 + (castSeed & 255) * 0.013;
		}

		public double getTrackingVariance() {
			return trackingVariance;
		}

		public double getTrackingWeaveScale() {
			return trackingWeaveScale;
		}

		public double getTrackingPhaseOffset() {
			return trackingPhaseOffset;
		}

		/**
		 * Deterministic pseudo-random value: the same seed, index and salt give the same result,
		 * and subtracting the floor of the scaled sine keeps only the fractional part, so the
		 * result lies in [0, 1). The two callers feed different salts into the sine.
		 */
		private static double trackingHash(int castSeed, int shotIndex, double salt) {
			double value =
					Math.sin(castSeed * 0.013 + shotIndex * 12.9898 + salt) * 43758.5453;
			return value - Math.floor(value);
		}

		/**
		 * Re-checks the stored index and throws if it is outside 0 to 11; the NBT and spawn-data
		 * writers use getSafeShotIndex instead.
		 */
		public int getShotIndex() {
			return requireShotIndex(phoenixShotIndex, "runtime state");
		}

		public int getCastSeed() {
			return phoenixCastSeed;
		}

		/**
		 * Stores the target's UUID and keeps a cached reference to it.
		 */
		public void setPhoenixTarget(LivingEntity target) {
			if (target == null) {
				phoenixTargetId = null;
				cachedPhoenixTarget = null;
			} else {
				// The UUID lets getPhoenixTarget find the entity again after the cached reference
				// is dropped, as happens when loading from NBT.
				phoenixTargetId = target.func_110124_au();
				cachedPhoenixTarget = target;
			}
		}

		/**
		 * Get the target entity if it's still valid and loaded.
		 * Returns null if the entity is invalid, dead, removed, or not in the world.
		 */
		public LivingEntity getPhoenixTarget() {
			// Return cached entity if still valid
			if (cachedPhoenixTarget != null && cachedPhoenixTarget.func_70089_S()) {
				return cachedPhoenixTarget;
			}
			
			// Try to resolve from UUID
			if (phoenixTargetId != null && field_70170_p instanceof ServerWorld) {
				Entity entity = ((ServerWorld) field_70170_p).func_217461_a(phoenixTargetId);
				if (entity instanceof LivingEntity && entity.func_70089_S()) {
					// A found entity replaces the stale cache, so later calls skip the lookup
					// while it stays valid.
					cachedPhoenixTarget = (LivingEntity) entity;
					return cachedPhoenixTarget;
				}
			}
			
			// The UUID is kept, so later calls retry the lookup.
			return null;
		}

		/**
		 * Each coordinate must be finite and within the float range or IllegalStateException is
		 * thrown; only after all three pass does hasPhoenixOrigin become true and the float copies
		 * reach the data parameters.
		 */
		public void setPhoenixOrigin(double x, double y, double z) {
			phoenixOriginX = requireSyncedOriginCoordinate(x, "X", "origin configuration");
			phoenixOriginY = requireSyncedOriginCoordinate(y, "Y", "origin configuration");
			phoenixOriginZ = requireSyncedOriginCoordinate(z, "Z", "origin configuration");
			hasPhoenixOrigin = true;
			this.field_70180_af.func_187227_b(ORIGIN_X, Float.valueOf((float) phoenixOriginX));
			this.field_70180_af.func_187227_b(ORIGIN_Y, Float.valueOf((float) phoenixOriginY));
			this.field_70180_af.func_187227_b(ORIGIN_Z, Float.valueOf((float) phoenixOriginZ));
		}

		/**
		 * Each origin getter throws IllegalStateException while no origin is set.
		 */
		public double getPhoenixOriginX() {
			requirePhoenixOrigin("origin X");
			return phoenixOriginX;
		}

		public double getPhoenixOriginY() {
			requirePhoenixOrigin("origin Y");
			return phoenixOriginY;
		}

		public double getPhoenixOriginZ() {
			requirePhoenixOrigin("origin Z");
			return phoenixOriginZ;
		}

		/**
		 * Straight-line distance from the origin; with origin (0, 0, 0) the point (3, 4, 0) gives
		 * 5.
		 */
		public double getDistanceFromPhoenixOrigin(double x, double y, double z) {
			requirePhoenixOrigin("origin distance");
			double dx = x - phoenixOriginX;
			double dy = y - phoenixOriginY;
			double dz = z - phoenixOriginZ;
			return Math.sqrt(dx * dx + dy * dy + dz * dz);
		}

		/**
		 * Two-stage scale: up to 4 units the clamped progress is eased and mapped from 0.10 to
		 * 1.0, so distance 2 gives progress 0.5, eased 0.5 and growth 0.1 + 0.9 * 0.5 = 0.55. Past
		 * 4 units growth is replaced by a bloom from 1.0 toward 1.5: distance 7 gives (7 - 4) / 6
		 * = 0.5, square root 0.707, eased about 0.793 and growth about 1.396. At exactly 4 the
		 * first stage already gives 1.0, so the curve has no jump.
		 */
		public double getVisualGrowth(double x, double y, double z) {
			double distance = getDistanceFromPhoenixOrigin(x, y, z);
			double progress =
					MathHelper.func_151237_a(distance / VISUAL_FULL_SCALE_DISTANCE, 0.0, 1.0);
			double eased = smoothstep(progress);
			double growth = VISUAL_START_SCALE + (1.0 - VISUAL_START_SCALE) * eased;

			if (distance > VISUAL_FULL_SCALE_DISTANCE) {
				double bloomProgress =
						MathHelper.func_151237_a(
								(distance - VISUAL_FULL_SCALE_DISTANCE)
										/ (VISUAL_BLOOM_FULL_DISTANCE - VISUAL_FULL_SCALE_DISTANCE),
								0.0,
								1.0);
				// Taking the square root before easing makes the bloom rise faster just past 4
				// units; bloomProgress is clamped to [0, 1], so beyond 10 units growth stays at
				// 1.5.
				double bloomEase = smoothstep(Math.sqrt(bloomProgress));
				growth = 1.0 + (VISUAL_BLOOM_SCALE - 1.0) * bloomEase;
			}

			// The final clamp keeps the result in [0.10, 1.5] whatever the distance.
			return MathHelper.func_151237_a(growth, VISUAL_START_SCALE, VISUAL_BLOOM_SCALE);
		}

		/**
		 * Cubic ease 3p^2 - 2p^3; for p in [0, 1] it maps 0 to 0, 0.5 to 0.5 and 1 to 1, and
		 * callers clamp p into that range first.
		 */
		private static double smoothstep(double progress) {
			return progress * progress * (3.0 - 2.0 * progress);
		}

		/**
		 * Uses the Forge spawning packet, which carries the bytes from writeSpawnData to the
		 * client's readSpawnData.
		 */
		@Override
		public IPacket<?> func_213297_N() {
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		/**
		 * Saves the shot index through getSafeShotIndex, so an out-of-range index is stored as 0,
		 * plus the seed, the origin only when one is set, the motion and the target UUID when
		 * present; the cached target reference is not saved.
		 */
		@Override
		public void func_213281_b(CompoundNBT compound) {
			super.func_213281_b(compound);
			compound.func_74768_a("PhoenixFlowerShotIndex", getSafeShotIndex());
			compound.func_74768_a("PhoenixFlowerCastSeed", getCastSeed());
			if (hasPhoenixOrigin) {
				compound.func_74780_a("PhoenixFlowerOriginX", phoenixOriginX);
				compound.func_74780_a("PhoenixFlowerOriginY", phoenixOriginY);
				compound.func_74780_a("PhoenixFlowerOriginZ", phoenixOriginZ);
			}
			// Motion that fails isValidSyncedMotion, such as a zero vector, is saved as (0, 0.05,
			// 0), so a later load passes hasSavedMotion.
			Vector3d motion = getSafeSpawnMotion();
			compound.func_74780_a("PhoenixFlowerMotionX", motion.field_72450_a);
			compound.func_74780_a("PhoenixFlowerMotionY", motion.field_72448_b);
			compound.func_74780_a("PhoenixFlowerMotionZ", motion.field_72449_c);
			if (phoenixTargetId != null) {
				compound.func_186854_a("PhoenixFlowerTarget", phoenixTargetId);
			}
		}

		/**
		 * Restores visual data first, then origin, motion and target. A missing or out-of-range
		 * shot index loads as 0, and a missing seed keeps the current field value.
		 */
		@Override
		public void func_70037_a(CompoundNBT compound) {
			super.func_70037_a(compound);
			int shotIndex =
					compound.func_74764_b("PhoenixFlowerShotIndex")
							&& isValidShotIndex(compound.func_74762_e("PhoenixFlowerShotIndex"))
							? compound.func_74762_e("PhoenixFlowerShotIndex")
							: 0;
			int castSeed =
					compound.func_74764_b("PhoenixFlowerCastSeed")
							? compound.func_74762_e("PhoenixFlowerCastSeed")
							: phoenixCastSeed;
			// Going through setPhoenixVisual re-derives the tracking values and refreshes the
			// synced index and seed rather than setting the fields alone.
			setPhoenixVisual(shotIndex, castSeed);
			// An origin loads only when all three keys exist and each value passes the range
			// check; otherwise hasPhoenixOrigin is cleared and the next server tick removes the
			// entity.
			if (hasSavedOrigin(compound, "PhoenixFlowerOrigin")) {
				setPhoenixOrigin(
						compound.func_74769_h("PhoenixFlowerOriginX"),
						compound.func_74769_h("PhoenixFlowerOriginY"),
						compound.func_74769_h("PhoenixFlowerOriginZ"));
			} else {
				hasPhoenixOrigin = false;
			}
			// Saved motion is applied only when it passes the same length bounds as spawn data,
			// and field_70133_I is set only in that case; otherwise motion stays as the inherited
			// load left it.
			if (hasSavedMotion(compound, "PhoenixFlowerMotion")) {
				this.func_213317_d(new Vector3d(
						compound.func_74769_h("PhoenixFlowerMotionX"),
						compound.func_74769_h("PhoenixFlowerMotionY"),
						compound.func_74769_h("PhoenixFlowerMotionZ")));
				this.field_70133_I = true;
			}
			phoenixTargetId =
					compound.func_186855_b("PhoenixFlowerTarget")
							? compound.func_186857_a("PhoenixFlowerTarget")
							: null;
			cachedPhoenixTarget = null; // Will be resolved on next getPhoenixTarget() call
			func_189654_d(true);
		}

		/**
		 * Field order must match readSpawnData exactly: shot index through func_150787_b, seed as
		 * an int, three origin doubles, then three motion doubles. The fallbacks keep the client's
		 * strict checks from throwing: with no origin the current position is sent, each
		 * coordinate replaced by 0 if out of range, and invalid motion is sent as (0, 0.05, 0),
		 * whose squared length 0.0025 lies inside (1e-8, 64].
		 */
		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			Vector3d origin = getSafeSpawnOrigin();
			Vector3d motion = getSafeSpawnMotion();
			buffer.func_150787_b(getSafeShotIndex());
			buffer.writeInt(getCastSeed());
			buffer.writeDouble(origin.field_72450_a);
			buffer.writeDouble(origin.field_72448_b);
			buffer.writeDouble(origin.field_72449_c);
			buffer.writeDouble(motion.field_72450_a);
			buffer.writeDouble(motion.field_72448_b);
			buffer.writeDouble(motion.field_72449_c);
		}

		/**
		 * Every value is read and range-checked, and the buffer is checked for leftover bytes,
		 * before any setter runs; a value that fails a check throws IllegalStateException before
		 * the phoenix state changes.
		 */
		@Override
		public void readSpawnData(PacketBuffer additionalData) {
			int shotIndex =
					requireShotIndex(additionalData.func_150792_a(), "spawn data");
			int castSeed = additionalData.readInt();
			double originX =
					requireSyncedOriginCoordinate(additionalData.readDouble(), "X", "spawn data");
			double originY =
					requireSyncedOriginCoordinate(additionalData.readDouble(), "Y", "spawn data");
			double originZ =
					requireSyncedOriginCoordinate(additionalData.readDouble(), "Z", "spawn data");
			Vector3d motion = requireSyncedMotion(
					new Vector3d(
							additionalData.readDouble(),
							additionalData.readDouble(),
							additionalData.readDouble()),
					"spawn data");
			StrictPacketValidator.requireNoTrailingBytes(
					additionalData,
					"Phoenix Flower spawn data");
			// Applying the values through the setters also fills the data parameters and tracking
			// values on the client, and sets the hasPhoenixOrigin flag that spawnClientTrail
			// needs.
			setPhoenixVisual(shotIndex, castSeed);
			setPhoenixOrigin(originX, originY, originZ);
			this.func_213317_d(motion);
			this.field_70133_I = true;
			this.func_189654_d(true);
		}

		/**
		 * Throws IllegalStateException naming the source for any index outside 0 to 11; otherwise
		 * returns it unchanged.
		 */
		private static int requireShotIndex(int shotIndex, String source) {
			if (!isValidShotIndex(shotIndex)) {
				throw new IllegalStateException(
						"Invalid Phoenix Flower shot index from "
								+ source
								+ ": "
								+ shotIndex);
			}

			return shotIndex;
		}

		/**
		 * Non-throwing variant used when writing NBT and spawn data: an invalid index becomes 0.
		 */
		private int getSafeShotIndex() {
			return isValidShotIndex(phoenixShotIndex) ? phoenixShotIndex : 0;
		}

		/**
		 * Twelve valid indices, 0 to 11 inclusive; -1 and 12 both fail.
		 */
		private static boolean isValidShotIndex(int shotIndex) {
			return shotIndex >= 0 && shotIndex < 12;
		}

		/**
		 * Throws IllegalStateException naming the axis and source when the value is NaN, infinite
		 * or larger in magnitude than Float.MAX_VALUE.
		 */
		private static double requireSyncedOriginCoordinate(
				double value,
				String axis,
				String source) {
			if (!isValidSyncedOriginCoordinate(value)) {
				throw new IllegalStateException(
						"Invalid Phoenix Flower origin "
								+ axis
								+ " from "
								+ source
								+ ": "
								+ value);
			}

			return value;
		}

		/**
		 * Throws IllegalStateException when the motion fails isValidSyncedMotion; returns the same
		 * vector otherwise.
		 */
		private static Vector3d requireSyncedMotion(Vector3d motion, String source) {
			if (!isValidSyncedMotion(motion)) {
				throw new IllegalStateException(
						"Invalid Phoenix Flower motion from "
								+ source
								+ ": "
								+ motion);
			}

			return motion;
		}

		/**
		 * Rejects null, non-finite components, near-zero motion (squared length at most 1e-8, so
		 * length at most 1e-4) and anything longer than 8; (8, 0, 0) passes at exactly 64 while
		 * (8, 0.1, 0) fails at 64.01.
		 */
		private static boolean isValidSyncedMotion(Vector3d motion) {
			return motion != null
					&& Double.isFinite(motion.field_72450_a)
					&& Double.isFinite(motion.field_72448_b)
					&& Double.isFinite(motion.field_72449_c)
					&& motion.func_189985_c() > 1.0e-8
					&& motion.func_189985_c() <= MAX_SYNCED_MOTION * MAX_SYNCED_MOTION;
		}

		/**
		 * Prefers the stored origin; without one it falls back to the current coordinates, each
		 * replaced by 0 when out of range, so the value passes the client's origin check either
		 * way.
		 */
		private Vector3d getSafeSpawnOrigin() {
			if (hasPhoenixOrigin) {
				return new Vector3d(phoenixOriginX, phoenixOriginY, phoenixOriginZ);
			}

			return new Vector3d(
					safeSyncedOriginCoordinate(this.func_226277_ct_()),
					safeSyncedOriginCoordinate(this.func_226278_cu_()),
					safeSyncedOriginCoordinate(this.func_226281_cx_()));
		}

		/**
		 * Returns the current motion when it passes the sync bounds, otherwise a small upward
		 * vector of length 0.05 that does.
		 */
		private Vector3d getSafeSpawnMotion() {
			Vector3d motion = this.func_213322_ci();
			return isValidSyncedMotion(motion) ? motion : new Vector3d(0.0, 0.05, 0.0);
		}

		private static double safeSyncedOriginCoordinate(double value) {
			return isValidSyncedOriginCoordinate(value) ? value : 0.0;
		}

		/**
		 * Requires all three keys and valid values; a partial or out-of-range origin counts as
		 * absent.
		 */
		private static boolean hasSavedOrigin(CompoundNBT compound, String prefix) {
			return compound.func_74764_b(prefix + "X")
					&& compound.func_74764_b(prefix + "Y")
					&& compound.func_74764_b(prefix + "Z")
					&& isValidSyncedOriginCoordinate(compound.func_74769_h(prefix + "X"))
					&& isValidSyncedOriginCoordinate(compound.func_74769_h(prefix + "Y"))
					&& isValidSyncedOriginCoordinate(compound.func_74769_h(prefix + "Z"));
		}

		private static boolean isValidSyncedOriginCoordinate(double value) {
			return Double.isFinite(value) && Math.abs(value) <= MAX_SYNCED_ORIGIN_COORDINATE;
		}

		/**
		 * Same all-keys rule as hasSavedOrigin, using the motion bounds from isValidSyncedMotion.
		 */
		private static boolean hasSavedMotion(CompoundNBT compound, String prefix) {
			return compound.func_74764_b(prefix + "X")
					&& compound.func_74764_b(prefix + "Y")
					&& compound.func_74764_b(prefix + "Z")
					&& isValidSyncedMotion(new Vector3d(
							compound.func_74769_h(prefix + "X"),
							compound.func_74769_h(prefix + "Y"),
							compound.func_74769_h(prefix + "Z")));
		}

		/**
		 * Shared guard for the origin getters and distance math; throws IllegalStateException with
		 * the caller's label when no origin is set.
		 */
		private void requirePhoenixOrigin(String source) {
			if (!hasPhoenixOrigin) {
				throw new IllegalStateException(
						"Phoenix Flower projectile is missing origin metadata for " + source + ".");
			}
		}
		
		/**
		 * Client-only accessor returning the same stack constant as func_184550_j.
		 */
		@OnlyIn(Dist.CLIENT)
		public ItemStack getItem() {
			return ItemStack.field_190927_a;
		}

		/**
		 * Returns the same stack constant as getItem; pickup is already set to DISALLOWED in every
		 * constructor.
		 */
		@Override
		protected ItemStack func_184550_j() {
			return ItemStack.field_190927_a;
		}

		/**
		 * After the inherited handling, the struck entity's func_85035_bI value is lowered by one
		 * through func_85034_r.
		 */
		@Override
		protected void func_184548_a(LivingEntity entity) {
			super.func_184548_a(entity);
			entity.func_85034_r(entity.func_85035_bI() - 1);
		}

		/**
		 * Impact direction is the reversed unit motion, or straight up when squared speed is at
		 * most 1e-5. On the server a missing owner drops the projectile without damage. For
		 * Severing Sai or hunt mission entities, a hit on a non-living entity or on one that
		 * ClanMissionSystem.canAffect rejects returns before the inherited hit handling and
		 * without removal.
		 */
		@Override
		public void func_213868_a(EntityRayTraceResult entityRayTraceResult) {
			Vector3d impactDirection = this.func_213322_ci().func_189985_c() > 1.0e-5
					? this.func_213322_ci().func_72432_b().func_186678_a(-1.0)
					: new Vector3d(0.0, 1.0, 0.0);
			Entity owner = getLiveProjectileOwner();
			if (!field_70170_p.field_72995_K && owner == null) {
				unregisterPrivateMissionEntity();
				this.func_70106_y();
				return;
			}
			if (!field_70170_p.field_72995_K && (ClanMissionSystem.isSeveringSaiJutsuEntity(this)
					|| ClanMissionSystem.isHuntJutsuEntity(this))
					&& (!(entityRayTraceResult.func_216348_a() instanceof LivingEntity)
							|| !ClanMissionSystem.canAffect(this,
									(LivingEntity) entityRayTraceResult.func_216348_a()))) {
				return;
			}
			super.func_213868_a(entityRayTraceResult);
			// Position is read after the inherited hit handling, and the splash and impact are
			// placed there.
			Entity entity = entityRayTraceResult.func_216348_a();
			double x = this.func_226277_ct_();
			double y = this.func_226278_cu_();
			double z = this.func_226281_cx_();
			World world = this.field_70170_p;

			// The direct hit runs on both sides; splash, impact, unregistering and removal happen
			// on the server only.
			PhoenixFlowerCastHelper.applyDirectHit(entity, owner, this);

			if (!world.field_72995_K) {
				PhoenixFlowerCastHelper.applySplashDamage(world, x, y, z, owner, entity, this);
				PhoenixFlowerCastHelper.spawnImpact(world, x, y, z, impactDirection, this);
				unregisterPrivateMissionEntity();
				this.func_70106_y();
			}
		}

		/**
		 * Block hits do nothing extra on the client. On the server a missing owner drops the
		 * projectile; otherwise splash and impact are centered on the exact hit point with no
		 * direct target, and the impact direction is built from the struck face's offsets.
		 */
		@Override
		public void func_230299_a_(BlockRayTraceResult blockRayTraceResult) {
			super.func_230299_a_(blockRayTraceResult);
			if (!field_70170_p.field_72995_K) {
				Entity owner = getLiveProjectileOwner();
				if (owner == null) {
					unregisterPrivateMissionEntity();
					this.func_70106_y();
					return;
				}
				Vector3d hit = blockRayTraceResult.func_216347_e();
				Direction face = blockRayTraceResult.func_216354_b();
				Vector3d impactDirection =
						new Vector3d(face.func_82601_c(), face.func_96559_d(), face.func_82599_e());

				PhoenixFlowerCastHelper.applySplashDamage(
						field_70170_p,
						hit.field_72450_a,
						hit.field_72448_b,
						hit.field_72449_c,
						owner,
						null,
						this);
				PhoenixFlowerCastHelper.spawnImpact(
						field_70170_p,
						hit.field_72450_a,
						hit.field_72448_b,
						hit.field_72449_c,
						impactDirection,
						this);

				unregisterPrivateMissionEntity();
				this.func_70106_y();
			}
		}

		/**
		 * Server checks run in order, and each failure unregisters and returns before the
		 * inherited tick: a Severing Sai entity that is no longer current; a hunt entity that is
		 * no longer current or whose owner is not living, rooted or silenced; a missing origin or
		 * owner; then JutsuProjectileLifecycle.removeIfInvalid. The owner is looked up only on the
		 * server, so on the client it stays null and none of these checks run.
		 */
		@Override
		public void func_70071_h_() {
			Entity owner = field_70170_p.field_72995_K ? null : getLiveProjectileOwner();
			if (!field_70170_p.field_72995_K && ClanMissionSystem.isSeveringSaiJutsuEntity(this)
					&& !ClanMissionSystem.isCurrentSeveringSaiJutsuEntity(this)) {
				unregisterPrivateMissionEntity();
				this.func_70106_y();
				return;
			}
			if (!field_70170_p.field_72995_K && ClanMissionSystem.isHuntJutsuEntity(this)
					&& (!ClanMissionSystem.isCurrentHuntJutsuEntity(this)
							|| !(owner instanceof LivingEntity)
							|| CombatControlStatusSystem.isMovementRooted(owner)
							|| CombatControlStatusSystem.isJutsuSilenced(owner))) {
				unregisterPrivateMissionEntity();
				this.func_70106_y();
				return;
			}
			if (!field_70170_p.field_72995_K && (!hasPhoenixOrigin || owner == null)) {
				unregisterPrivateMissionEntity();
				this.func_70106_y();
				return;
			}
			if (!field_70170_p.field_72995_K
					&& JutsuProjectileLifecycle.removeIfInvalid(
				this,
				owner,
				this.func_213303_ch().func_178787_e(this.func_213322_ci()))) {
				unregisterPrivateMissionEntity();
				return;
			}
			super.func_70071_h_();
			// The client trail measures distances from the origin, which would throw without one,
			// hence the flag check.
			if (field_70170_p.field_72995_K) {
				if (hasPhoenixOrigin) {
					spawnClientTrail();
				}
			} else {
				PhoenixFlowerCastHelper.applyLightTracking(this);
				// After tracking, the projectile is dropped once field_70254_i is set or
				// field_70173_aa exceeds 18.
				if (this.field_70254_i || this.field_70173_aa > 18) {
					unregisterPrivateMissionEntity();
					this.func_70106_y();
				}
			}
		}

		/**
		 * Every removal path in this class calls this first, clearing the entity from both mission
		 * registries whichever one it was in.
		 */
		private void unregisterPrivateMissionEntity() {
			ClanMissionSystem.unregisterSeveringSaiJutsuEntity(this);
			ClanMissionSystem.unregisterHuntJutsuEntity(this);
		}

		/**
		 * Returns the owner only when it passes func_70089_S, has field_70128_L false and sits in
		 * this same world object; anything else gives null, which the server-side paths treat as a
		 * lost owner and remove the projectile.
		 */
		private Entity getLiveProjectileOwner() {
			Entity owner = this.func_234616_v_();
			return owner != null
					&& owner.func_70089_S()
					&& !owner.field_70128_L
					&& owner.field_70170_p == field_70170_p
					? owner
					: null;
		}

		/**
		 * Emits one flame per tick and, on ticks where field_70173_aa + shotIndex is even, a side
		 * flame and an ember, plus smoke on every fourth such tick once distance or age allows.
		 * The base point sits 0.34 of a tick's motion behind the entity. Seed 300, tick 10 and
		 * shot 3 give phase 44 + 130 + 93 = 267 and swirl 6.408. The lane (shot mod 4) widens the
		 * offset from 0.027 for lane 0 to 0.039 for lane 3, times baseScale.
		 */
		private void spawnClientTrail() {
			Vector3d motion = this.func_213322_ci();
			int shotIndex = getShotIndex();
			int laneIndex = shotIndex % 4;
			int seed = getCastSeed();
			double phase = (seed & 255) + field_70173_aa * 13 + shotIndex * 31;
			double baseX = this.func_226277_ct_() - motion.field_72450_a * 0.34;
			double baseY = this.func_226278_cu_() - motion.field_72448_b * 0.34;
			double baseZ = this.func_226281_cx_() - motion.field_72449_c * 0.34;
			double baseScale = getVisualGrowth(baseX, baseY, baseZ);
			double swirl = phase * 0.024;
			double offset = (0.027 + laneIndex * 0.004) * baseScale;
			double ox =
					Math.sin(swirl) * offset + (this.field_70146_Z.nextDouble() - 0.5) * 0.018 * baseScale;
			double oy =
					Math.cos(swirl * 0.73) * offset * 0.55
							+ (this.field_70146_Z.nextDouble() - 0.5) * 0.015 * baseScale;
			double oz =
					Math.cos(swirl) * offset + (this.field_70146_Z.nextDouble() - 0.5) * 0.018 * baseScale;
			double flameX = baseX + ox;
			double flameY = baseY + oy;
			double flameZ = baseZ + oz;
			// Scale is recomputed at the jittered point, so it can differ slightly from baseScale.
			float flameScale = (float) getVisualGrowth(flameX, flameY, flameZ);
			// The scale is set just before each spawn and reset to 1.0 right after, so a spawn
			// that does not set it gets 1.0.
			PhoenixFlowerFlameParticle.setNextScale(flameScale);
			field_70170_p.func_195594_a(
					PhoenixFlowerFlameParticle.particle,
					flameX,
					flameY,
					flameZ,
					(-motion.field_72450_a * 0.055 + ox * 0.25) * flameScale,
					(-motion.field_72448_b * 0.055 + 0.010) * flameScale,
					(-motion.field_72449_c * 0.055 + oz * 0.25) * flameScale);
			PhoenixFlowerFlameParticle.setNextScale(1.0F);

			if ((field_70173_aa + shotIndex) % 2 == 0) {
				// The side flame sits a quarter turn ahead on the swirl, at 55% to 90% of the main
				// offset and 0.76 of the flame scale.
				double sidePhase = swirl + Math.PI * 0.5;
				double sideOffset = offset * (0.55 + this.field_70146_Z.nextDouble() * 0.35);
				double sideX =
						baseX + Math.sin(sidePhase) * sideOffset + (this.field_70146_Z.nextDouble() - 0.5) * 0.014 * baseScale;
				double sideY =
						baseY + Math.cos(sidePhase * 0.61) * sideOffset * 0.36
								+ (this.field_70146_Z.nextDouble() - 0.5) * 0.012 * baseScale;
				double sideZ =
						baseZ + Math.cos(sidePhase) * sideOffset + (this.field_70146_Z.nextDouble() - 0.5) * 0.014 * baseScale;
				float sideFlameScale = flameScale * 0.76F;
				PhoenixFlowerFlameParticle.setNextScale(sideFlameScale);
				field_70170_p.func_195594_a(
						PhoenixFlowerFlameParticle.particle,
						sideX,
						sideY,
						sideZ,
						(-motion.field_72450_a * 0.040 + Math.sin(sidePhase) * 0.020) * sideFlameScale,
						(-motion.field_72448_b * 0.040 + 0.008) * sideFlameScale,
						(-motion.field_72449_c * 0.040 + Math.cos(sidePhase) * 0.020) * sideFlameScale);
				PhoenixFlowerFlameParticle.setNextScale(1.0F);
			}

			if ((field_70173_aa + shotIndex) % 2 == 0) {
				// Embers reuse the base point, so their scale equals baseScale.
				float emberScale = (float) getVisualGrowth(baseX, baseY, baseZ);
				PhoenixFlowerEmberParticle.setNextScale(emberScale);
				field_70170_p.func_195594_a(
						PhoenixFlowerEmberParticle.particle,
						baseX,
						baseY,
						baseZ,
						(-motion.field_72450_a * 0.035 + (this.field_70146_Z.nextDouble() - 0.5) * 0.040) * emberScale,
						(0.014 + this.field_70146_Z.nextDouble() * 0.024) * emberScale,
						(-motion.field_72449_c * 0.035 + (this.field_70146_Z.nextDouble() - 0.5) * 0.040) * emberScale);
				PhoenixFlowerEmberParticle.setNextScale(1.0F);
			}

			// Smoke sits a further 0.16 of the motion behind the base point, stretched by
			// baseScale.
			double smokeX = baseX - motion.field_72450_a * 0.16 * baseScale;
			double smokeY = baseY - motion.field_72448_b * 0.16 * baseScale;
			double smokeZ = baseZ - motion.field_72449_c * 0.16 * baseScale;
			double smokeDistance = getDistanceFromPhoenixOrigin(smokeX, smokeY, smokeZ);
			// Smoke needs its spawn point at least 2 units from the origin or field_70173_aa above
			// 3, and also field_70173_aa + shotIndex divisible by 4; shot 3, for example, emits on
			// ticks 1, 5 and 9.
			if ((smokeDistance >= SMOKE_START_DISTANCE || field_70173_aa > 3)
					&& (field_70173_aa + shotIndex) % 4 == 0) {
				float smokeScale = (float) getVisualGrowth(smokeX, smokeY, smokeZ);
				PhoenixFlowerSmokeParticle.setNextScale(smokeScale);
				field_70170_p.func_195594_a(
						PhoenixFlowerSmokeParticle.particle,
						smokeX,
						smokeY,
						smokeZ,
						-motion.field_72450_a * 0.015 * smokeScale,
						0.012 * smokeScale,
						-motion.field_72449_c * 0.015 * smokeScale);
				PhoenixFlowerSmokeParticle.setNextScale(1.0F);
			}
		}
	}
}
