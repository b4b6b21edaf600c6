/*
 * Defines and registers an entity type for a fire projectile, and implements it as a gravity-free
 * arrow that carries a shot index, a cast seed, a launch origin and an optional target. The server
 * sets the visual and origin data. It reaches clients through synced data parameters and through a
 * spawn packet that writeSpawnData writes and readSpawnData checks strictly, and the same fields
 * are saved to NBT. On each tick the server removes the projectile when its owner is gone, when a
 * clan-mission check fails, when it sticks, or when its age passes 18. The client only resyncs its
 * origin and spawns scaled flame, ember and smoke particles. Projectiles in one
 * PhoenixCollisionGroup share a single broadphase entity list per server tick, and hits run
 * damage, splash and impact effects through PhoenixFlowerCastHelper before removal.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import net.mcreator.iceeramen.particle.PhoenixFlowerEmberParticle;
import net.mcreator.iceeramen.particle.PhoenixFlowerFlameParticle;
import net.mcreator.iceeramen.particle.PhoenixFlowerSmokeParticle;
import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
import net.mcreator.iceeramen.systems.jutsuforge.NatureJutsuArrowDamageData;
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
import net.minecraft.util.math.AxisAlignedBB;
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

public final class PhoenixFlowerProjectiles {

	/**
	 * Passed to setTrackingRange, so clients receive this entity only within this many chunks of
	 * it.
	 */
	private static final int PHOENIX_TRACKING_RANGE_CHUNKS = 4;

	/**
	 * Built while the class initializes, so this field holds the type before any projectile
	 * constructor that passes it runs.
	 */
	public static final EntityType<PhoenixFlowerProjectile> PHOENIX_FLOWER = registerPhoenixFlower();

	private PhoenixFlowerProjectiles() {
	}

	/**
	 * Sets a 2-tick update interval, a 0.5 by 0.5 size and the id "projectile_phoenix_flower".
	 * setCustomClientFactory lets the client build the entity through the spawn-message
	 * constructor; readSpawnData then fills in its state.
	 */
	@SuppressWarnings("unchecked")
	private static EntityType<PhoenixFlowerProjectile> registerPhoenixFlower() {
		return (EntityType<PhoenixFlowerProjectile>) EntityType.Builder.func_220322_a(PhoenixFlowerProjectile::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(true)
				.setTrackingRange(PHOENIX_TRACKING_RANGE_CHUNKS).setUpdateInterval(2).setCustomClientFactory(PhoenixFlowerProjectile::new)
				.func_220321_a(0.5F, 0.5F).func_206830_a("projectile_phoenix_flower").setRegistryName("projectile_phoenix_flower");
	}

	/**
	 * Projectile whose look and homing differ per shot through shotIndex and castSeed. Origin
	 * metadata is required: the getters throw without it, and the server removes the projectile on
	 * its next tick if it is missing.
	 */
	public static class PhoenixFlowerProjectile extends AbstractArrowEntity implements IEntityAdditionalSpawnData, KamuiRiftRelocatable {

		/**
		 * Used by getVisualGrowth: scale rises from 0.1 to 1.0 over the first 4 blocks from the
		 * origin, then blooms to 1.5 by 10 blocks.
		 */
		public static final double VISUAL_START_SCALE = 0.1D;
		public static final double VISUAL_FULL_SCALE_DISTANCE = 4.0D;
		public static final double VISUAL_BLOOM_FULL_DISTANCE = 10.0D;
		public static final double VISUAL_BLOOM_SCALE = 1.5D;

		/**
		 * Smoke waits until its spawn point is this far from the origin, or until the projectile
		 * is older than 3 ticks.
		 */
		private static final double SMOKE_START_DISTANCE = 2.0D;
		/**
		 * Sentinel for "no network id". requireTargetEntityId rejects any negative id, so -1
		 * cannot collide with a real one.
		 */
		private static final int NO_TARGET_ENTITY_ID = -1;
		private static final String NBT_AUTHORED_DIRECT_DAMAGE = "PhoenixFlowerAuthoredDirectDamage";

		/**
		 * Registered with zero defaults in func_70088_a. The origin is sent as floats, so clients
		 * see a rounded copy; syncClientPhoenixOrigin tolerates that.
		 */
		private static final DataParameter<Integer> SHOT_INDEX = EntityDataManager.func_187226_a(PhoenixFlowerProjectile.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> CAST_SEED = EntityDataManager.func_187226_a(PhoenixFlowerProjectile.class, DataSerializers.field_187192_b);
		private static final DataParameter<Float> ORIGIN_X = EntityDataManager.func_187226_a(PhoenixFlowerProjectile.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> ORIGIN_Y = EntityDataManager.func_187226_a(PhoenixFlowerProjectile.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> ORIGIN_Z = EntityDataManager.func_187226_a(PhoenixFlowerProjectile.class, DataSerializers.field_187193_c);

		/**
		 * Keeps every origin coordinate representable in the float data parameters.
		 */
		private static final double MAX_SYNCED_ORIGIN_COORDINATE = Float.MAX_VALUE;
		/**
		 * Upper clamp for relocation speed. isValidSyncedMotion compares squared length with 8 * 8
		 * = 64, which caps accepted speed at 8.
		 */
		private static final double MAX_SYNCED_MOTION = 8.0D;

		private static final String NBT_KAMUI_RIFT_RELOCATED = "PhoenixFlowerKamuiRiftRelocated";
		/**
		 * holdForKamuiRift removes the projectile on the sixth hold tick, because the
		 * pre-incremented counter must exceed 5.
		 */
		private static final int KAMUI_RIFT_HOLD_LIMIT = 5;
		/**
		 * Per-axis gap beyond which a client adopts the synced origin; smaller gaps are treated as
		 * float rounding.
		 */
		private static final double CLIENT_ORIGIN_RESYNC_DISTANCE = 4.0D;

		private int phoenixShotIndex = 0;
		private int phoenixCastSeed = 0;
		private double phoenixOriginX = 0D;
		private double phoenixOriginY = 0D;
		private double phoenixOriginZ = 0D;
		private boolean hasPhoenixOrigin = false;
		/**
		 * The UUID is the lasting identity of the target and is checked on every lookup. The
		 * network id and the cached reference are only shortcuts that are rebuilt when stale.
		 */
		private UUID phoenixTargetId = null;
		private int phoenixTargetEntityId = NO_TARGET_ENTITY_ID;
		private LivingEntity cachedPhoenixTarget = null;
		/**
		 * Owner cache read by func_234616_v_. It is cleared on NBT load so the owner is resolved
		 * again from the saved data.
		 */
		private UUID cachedPhoenixOwnerId = null;
		private Entity cachedPhoenixOwner = null;
		private PhoenixCollisionGroup phoenixCollisionGroup = null;
		/**
		 * Derived from the seed and shot index in setPhoenixVisual; the defaults hold until that
		 * runs.
		 */
		private double trackingVariance = 1D;
		private double trackingWeaveScale = 1D;
		private double trackingPhaseOffset = 0D;
		/**
		 * Base direct damage. It is written back onto the arrow after every hit and save, so
		 * damage changes made during a hit do not persist.
		 */
		private double authoredDirectDamage = 1D;
		/**
		 * Reset to false just before super's entity-hit handling runs, and set to true in
		 * func_184548_a if that handling reaches it.
		 */
		private transient boolean directDamageLanded;
		/**
		 * Saved to NBT. Once true, isAwaitingKamuiRift is false, so the projectile stops holding
		 * and flies again.
		 */
		private boolean kamuiRiftRelocated;
		private int kamuiRiftHoldTicks;

		/**
		 * Client-side factory. The packet is not read here; the projectile's state arrives
		 * afterwards through readSpawnData.
		 */
		public PhoenixFlowerProjectile(FMLPlayMessages.SpawnEntity packet, World world) {
			super(PHOENIX_FLOWER, world);
			this.configureClientSafeDefaults();
		}

		public PhoenixFlowerProjectile(EntityType<? extends PhoenixFlowerProjectile> type, World world) {
			super(type, world);
			this.configureClientSafeDefaults();
		}

		public PhoenixFlowerProjectile(EntityType<? extends PhoenixFlowerProjectile> type, double x, double y, double z, World world) {
			super(type, x, y, z, world);
			this.configureClientSafeDefaults();
		}

		public PhoenixFlowerProjectile(EntityType<? extends PhoenixFlowerProjectile> type, LivingEntity entity, World world) {
			super(type, entity, world);
			this.configureClientSafeDefaults();
		}

		/**
		 * Called by every constructor. Disallowing pickup and turning off gravity holds for client
		 * copies as well; NBT load and readSpawnData turn gravity off again.
		 */
		private void configureClientSafeDefaults() {
			this.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
			this.func_189654_d(true);
		}

		/**
		 * Checks the value with requireAuthoredBase, then pushes it onto the arrow through
		 * restoreAuthoredBase, so the stored field and the arrow's base damage match.
		 */
		public void setAuthoredDirectDamage(double damage) {
			this.authoredDirectDamage = NatureJutsuArrowDamageData.requireAuthoredBase(
					damage,
					1.0D,
					"Phoenix Flower authored direct damage");
			NatureJutsuArrowDamageData.restoreAuthoredBase(
					this,
					this.authoredDirectDamage,
					1.0D);
		}

		/**
		 * Registers the five synced parameters after super's own; setPhoenixVisual and
		 * setPhoenixOrigin write to them later.
		 */
		@Override
		protected void func_70088_a() {
			super.func_70088_a();
			this.field_70180_af.func_187214_a(SHOT_INDEX, 0);
			this.field_70180_af.func_187214_a(CAST_SEED, 0);
			this.field_70180_af.func_187214_a(ORIGIN_X, 0F);
			this.field_70180_af.func_187214_a(ORIGIN_Y, 0F);
			this.field_70180_af.func_187214_a(ORIGIN_Z, 0F);
		}

		/**
		 * Throws IllegalStateException unless the shot index is 0 to 11. trackingHash returns a
		 * value in [0, 1), so variance falls in [0.76, 1.18) and weave scale in [0.72, 1.28).
		 * Example phase: shot 3 with seed 1000 has low byte 232, giving 3 * 7 + 232 * 0.013 =
		 * 24.016.
		 */
		public void setPhoenixVisual(int shotIndex, int castSeed) {
			this.phoenixShotIndex = requireShotIndex(shotIndex, "visual configuration");
			this.phoenixCastSeed = castSeed;
			this.field_70180_af.func_187227_b(SHOT_INDEX, this.phoenixShotIndex);
			this.field_70180_af.func_187227_b(CAST_SEED, castSeed);
			this.trackingVariance = 0.76D + trackingHash(castSeed, this.phoenixShotIndex, 19D) * 0.42D;
			this.trackingWeaveScale = 0.72D + trackingHash(castSeed, this.phoenixShotIndex, 23D) * 0.56D;
			this.trackingPhaseOffset = this.phoenixShotIndex * 7D + (castSeed & 255) * 0.013D;
		}

		public double getTrackingVariance() {
			return this.trackingVariance;
		}

		public double getTrackingWeaveScale() {
			return this.trackingWeaveScale;
		}

		public double getTrackingPhaseOffset() {
			return this.trackingPhaseOffset;
		}

		/**
		 * Sine-based hash that keeps only the fractional part, so the result lies in [0, 1) even
		 * when the scaled sine is negative. Different salts give independent-looking values for
		 * the same seed and shot.
		 */
		private static double trackingHash(int castSeed, int shotIndex, double salt) {
			double value = Math.sin(castSeed * 0.013D + shotIndex * 12.9898D + salt) * 43758.5453D;
			return value - Math.floor(value);
		}

		/**
		 * Throws when the stored index is out of range. Save and spawn paths use getSafeShotIndex
		 * instead, which falls back to 0.
		 */
		public int getShotIndex() {
			return requireShotIndex(this.phoenixShotIndex, "runtime state");
		}

		public int getCastSeed() {
			return this.phoenixCastSeed;
		}

		/**
		 * A null target clears the UUID, the network id and the cached reference together, so
		 * getPhoenixTarget then returns null.
		 */
		public void setPhoenixTarget(LivingEntity target) {
			if (target == null) {
				this.phoenixTargetId = null;
				this.phoenixTargetEntityId = NO_TARGET_ENTITY_ID;
				this.cachedPhoenixTarget = null;
			} else {
				this.phoenixTargetId = target.func_110124_au();
				this.phoenixTargetEntityId = target.func_145782_y();
				this.cachedPhoenixTarget = target;
			}
		}

		/**
		 * Caches the shooter and its UUID so func_234616_v_ can skip super's lookup while the
		 * cached entity stays valid.
		 */
		@Override
		public void func_212361_a(Entity shooter) {
			super.func_212361_a(shooter);
			if (shooter != null) {
				this.cachedPhoenixOwnerId = shooter.func_110124_au();
				this.cachedPhoenixOwner = shooter;
			}
		}

		/**
		 * Returns the cached owner only while it is not removed, is in this world and still has
		 * the cached UUID. Otherwise it asks super, refreshes the cache when that owner is live
		 * and here, or clears the cache. Super's result is returned even when it is removed or in
		 * another world; getLiveProjectileOwner filters those cases.
		 */
		@Override
		public Entity func_234616_v_() {
			if (this.cachedPhoenixOwner != null && !this.cachedPhoenixOwner.field_70128_L
					&& this.cachedPhoenixOwner.field_70170_p == this.field_70170_p && this.cachedPhoenixOwnerId != null
					&& this.cachedPhoenixOwnerId.equals(this.cachedPhoenixOwner.func_110124_au())) {
				return this.cachedPhoenixOwner;
			}

			Entity owner = super.func_234616_v_();
			if (owner != null && owner.field_70170_p == this.field_70170_p && !owner.field_70128_L) {
				this.cachedPhoenixOwnerId = owner.func_110124_au();
				this.cachedPhoenixOwner = owner;
			} else {
				this.cachedPhoenixOwner = null;
			}

			return owner;
		}

		/**
		 * Leaves the shared collision group, so the group's broadphase no longer sweeps this
		 * projectile's old path.
		 */
		void detachCollisionGroupForKamuiRift() {
			if (this.phoenixCollisionGroup != null) {
				this.phoenixCollisionGroup.remove(this);
				this.phoenixCollisionGroup = null;
			}
		}

		/**
		 * Server-side only: the projectile must not be removed or stuck in the ground, and it must
		 * already have an origin.
		 */
		@Override
		public boolean isKamuiRiftable() {
			return !this.field_70170_p.field_72995_K && !this.field_70128_L && !this.field_70254_i && this.hasPhoenixOrigin;
		}

		/**
		 * Rejects the move unless a live owner exists and has the caster's UUID, every origin
		 * coordinate passes the synced bounds, and the direction is finite with a squared length
		 * of at least 1e-8. Speed is clamped to [0.3, 8], and a non-finite speed falls back to
		 * 1.6; for example, speed 12 becomes 8.
		 */
		@Override
		public boolean relocateForKamuiRift(LivingEntity caster, Vector3d origin, Vector3d direction, double speed) {
			Entity owner = this.field_70170_p.field_72995_K ? null : this.getLiveProjectileOwner();
			if (owner == null || this.field_70128_L || this.field_70254_i || caster == null
					|| !caster.func_110124_au().equals(owner.func_110124_au()) || origin == null
					|| !isValidSyncedOriginCoordinate(origin.field_72450_a)
					|| !isValidSyncedOriginCoordinate(origin.field_72448_b)
					|| !isValidSyncedOriginCoordinate(origin.field_72449_c)
					|| direction == null || !Double.isFinite(direction.func_189985_c())
					|| direction.func_189985_c() < 1.0E-8D) {
				return false;
			}
			double flightSpeed = Double.isFinite(speed)
					? MathHelper.func_151237_a(speed, 0.3D, MAX_SYNCED_MOTION)
					: 1.6D;
			// The target is dropped and the age reset to 0, so the 18-tick lifetime in
			// func_70071_h_ starts again from the new origin. field_70133_I is set so the new
			// motion is pushed to clients.
			this.detachCollisionGroupForKamuiRift();
			this.setPhoenixTarget(null);
			this.setPhoenixOrigin(origin.field_72450_a, origin.field_72448_b, origin.field_72449_c);
			this.field_70173_aa = 0;
			this.field_70254_i = false;
			this.func_213317_d(direction.func_72432_b().func_186678_a(flightSpeed));
			this.field_70133_I = true;
			this.kamuiRiftRelocated = true;
			this.kamuiRiftHoldTicks = 0;
			return true;
		}

		/**
		 * True once KamuiRift reports this projectile as rifted but no relocation has happened
		 * yet.
		 */
		private boolean isAwaitingKamuiRift() {
			return !this.kamuiRiftRelocated && KamuiRift.hasRifted(this);
		}

		/**
		 * Returns true while the projectile awaits relocation, and the caller then skips movement.
		 * Example: hold ticks 1 to 5 only wait; on tick 6 the projectile is unregistered and
		 * removed.
		 */
		private boolean holdForKamuiRift() {
			if (!this.isAwaitingKamuiRift()) {
				return false;
			}

			if (++this.kamuiRiftHoldTicks > KAMUI_RIFT_HOLD_LIMIT) {
				this.unregisterPrivateMissionEntity();
				this.func_70106_y();
			}
			return true;
		}

		/**
		 * Client-side only. If the synced float origin differs from the local one by more than 4
		 * blocks on any axis, the projectile is treated as moved. It adopts that origin and drops
		 * its target, matching relocateForKamuiRift, which clears the target on the server.
		 */
		private void syncClientPhoenixOrigin() {
			if (!this.hasPhoenixOrigin) {
				return;
			}

			double x = this.field_70180_af.func_187225_a(ORIGIN_X);
			double y = this.field_70180_af.func_187225_a(ORIGIN_Y);
			double z = this.field_70180_af.func_187225_a(ORIGIN_Z);
			if (Math.abs(x - this.phoenixOriginX) <= CLIENT_ORIGIN_RESYNC_DISTANCE
					&& Math.abs(y - this.phoenixOriginY) <= CLIENT_ORIGIN_RESYNC_DISTANCE
					&& Math.abs(z - this.phoenixOriginZ) <= CLIENT_ORIGIN_RESYNC_DISTANCE) {
				return;
			}

			this.phoenixOriginX = x;
			this.phoenixOriginY = y;
			this.phoenixOriginZ = z;
			this.phoenixTargetId = null;
			this.phoenixTargetEntityId = NO_TARGET_ENTITY_ID;
			this.cachedPhoenixTarget = null;
		}

		/**
		 * Ignored for null or on the client. The group's add skips duplicates, so calling this
		 * twice with the same group adds the projectile once.
		 */
		void setPhoenixCollisionGroup(PhoenixCollisionGroup collisionGroup) {
			if (collisionGroup == null || this.field_70170_p.field_72995_K) {
				return;
			}
			this.phoenixCollisionGroup = collisionGroup;
			collisionGroup.add(this);
		}

		/**
		 * Lookup order is the cached reference, then the network id in the current world, then, on
		 * a ServerWorld only, the UUID. Each step must pass isMatchingPhoenixTarget, so a reused
		 * network id for another entity is rejected. A UUID hit refreshes the network id for later
		 * calls.
		 */
		public LivingEntity getPhoenixTarget() {
			if (this.isMatchingPhoenixTarget(this.cachedPhoenixTarget)) {
				return this.cachedPhoenixTarget;
			}

			if (this.phoenixTargetEntityId >= 0) {
				Entity entity = this.field_70170_p.func_73045_a(this.phoenixTargetEntityId);
				if (this.isMatchingPhoenixTarget(entity)) {
					this.cachedPhoenixTarget = (LivingEntity) entity;
					return this.cachedPhoenixTarget;
				}
			}

			if (this.phoenixTargetId != null && this.field_70170_p instanceof ServerWorld) {
				Entity entity = ((ServerWorld) this.field_70170_p).func_217461_a(this.phoenixTargetId);
				if (this.isMatchingPhoenixTarget(entity)) {
					this.phoenixTargetEntityId = entity.func_145782_y();
					this.cachedPhoenixTarget = (LivingEntity) entity;
					return this.cachedPhoenixTarget;
				}
			}

			return null;
		}

		/**
		 * The candidate must be a living entity that is alive, not removed, in this world and
		 * equal to phoenixTargetId; a null stored UUID matches nothing.
		 */
		private boolean isMatchingPhoenixTarget(Entity entity) {
			return entity instanceof LivingEntity && entity.func_70089_S() && !entity.field_70128_L
					&& entity.field_70170_p == this.field_70170_p && this.phoenixTargetId != null
					&& this.phoenixTargetId.equals(entity.func_110124_au());
		}

		/**
		 * Throws for any non-finite coordinate or one beyond the float range. The float copies
		 * written here are what clients compare against in syncClientPhoenixOrigin.
		 */
		public void setPhoenixOrigin(double x, double y, double z) {
			this.phoenixOriginX = requireSyncedOriginCoordinate(x, "X", "origin configuration");
			this.phoenixOriginY = requireSyncedOriginCoordinate(y, "Y", "origin configuration");
			this.phoenixOriginZ = requireSyncedOriginCoordinate(z, "Z", "origin configuration");
			this.hasPhoenixOrigin = true;
			this.field_70180_af.func_187227_b(ORIGIN_X, (float) this.phoenixOriginX);
			this.field_70180_af.func_187227_b(ORIGIN_Y, (float) this.phoenixOriginY);
			this.field_70180_af.func_187227_b(ORIGIN_Z, (float) this.phoenixOriginZ);
		}

		public double getPhoenixOriginX() {
			this.requirePhoenixOrigin("origin X");
			return this.phoenixOriginX;
		}

		public double getPhoenixOriginY() {
			this.requirePhoenixOrigin("origin Y");
			return this.phoenixOriginY;
		}

		public double getPhoenixOriginZ() {
			this.requirePhoenixOrigin("origin Z");
			return this.phoenixOriginZ;
		}

		/**
		 * Straight-line distance; it throws if no origin has been set.
		 */
		public double getDistanceFromPhoenixOrigin(double x, double y, double z) {
			this.requirePhoenixOrigin("origin distance");
			double dx = x - this.phoenixOriginX;
			double dy = y - this.phoenixOriginY;
			double dz = z - this.phoenixOriginZ;
			return Math.sqrt(dx * dx + dy * dy + dz * dz);
		}

		/**
		 * Example: at 2 blocks, progress 0.5 eases to 0.5, giving 0.1 + 0.9 * 0.5 = 0.55. At 7
		 * blocks the bloom progress is 0.5, its root 0.7071 eases to about 0.793, giving about
		 * 1.396. At 10 blocks or more the result is 1.5. The final clamp keeps the result within
		 * [0.1, 1.5].
		 */
		public double getVisualGrowth(double x, double y, double z) {
			double distance = this.getDistanceFromPhoenixOrigin(x, y, z);
			double progress = MathHelper.func_151237_a(distance / VISUAL_FULL_SCALE_DISTANCE, 0D, 1D);
			double eased = smoothstep(progress);
			double growth = VISUAL_START_SCALE + (1D - VISUAL_START_SCALE) * eased;

			if (distance > VISUAL_FULL_SCALE_DISTANCE) {
				double bloomProgress = MathHelper.func_151237_a((distance - VISUAL_FULL_SCALE_DISTANCE)
						/ (VISUAL_BLOOM_FULL_DISTANCE - VISUAL_FULL_SCALE_DISTANCE), 0D, 1D);
				double bloomEase = smoothstep(Math.sqrt(bloomProgress));
				growth = 1D + (VISUAL_BLOOM_SCALE - 1D) * bloomEase;
			}

			return MathHelper.func_151237_a(growth, VISUAL_START_SCALE, VISUAL_BLOOM_SCALE);
		}

		/**
		 * Cubic ease: 0 maps to 0, 0.5 to 0.5 and 1 to 1, with zero slope at both ends.
		 */
		private static double smoothstep(double progress) {
			return progress * progress * (3D - 2D * progress);
		}

		/**
		 * Forge's spawning packet is what makes writeSpawnData and readSpawnData run for this
		 * entity.
		 */
		@Override
		public IPacket<?> func_213297_N() {
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		/**
		 * The authored base is restored before super saves, so the arrow's own damage field is
		 * saved as that base. An invalid shot index is saved as 0, the origin only when present,
		 * and the motion through getSafeSpawnMotion, so the values written here pass the load-side
		 * checks.
		 */
		@Override
		public void func_213281_b(CompoundNBT compound) {
			NatureJutsuArrowDamageData.restoreAuthoredBase(
					this,
					this.authoredDirectDamage,
					1.0D);
			super.func_213281_b(compound);
			NatureJutsuArrowDamageData.writeAuthoredBase(
					compound,
					NBT_AUTHORED_DIRECT_DAMAGE,
					this.authoredDirectDamage,
					1.0D);
			compound.func_74768_a("PhoenixFlowerShotIndex", this.getSafeShotIndex());
			compound.func_74768_a("PhoenixFlowerCastSeed", this.getCastSeed());
			if (this.hasPhoenixOrigin) {
				compound.func_74780_a("PhoenixFlowerOriginX", this.phoenixOriginX);
				compound.func_74780_a("PhoenixFlowerOriginY", this.phoenixOriginY);
				compound.func_74780_a("PhoenixFlowerOriginZ", this.phoenixOriginZ);
			}
			Vector3d motion = this.getSafeSpawnMotion();
			compound.func_74780_a("PhoenixFlowerMotionX", motion.field_72450_a);
			compound.func_74780_a("PhoenixFlowerMotionY", motion.field_72448_b);
			compound.func_74780_a("PhoenixFlowerMotionZ", motion.field_72449_c);
			if (this.phoenixTargetId != null) {
				compound.func_186854_a("PhoenixFlowerTarget", this.phoenixTargetId);
			}
			compound.func_74757_a(NBT_KAMUI_RIFT_RELOCATED, this.kamuiRiftRelocated);
		}

		/**
		 * The owner cache is cleared so func_234616_v_ resolves the owner from the freshly loaded
		 * data. A missing or invalid shot index becomes 0, and a missing seed keeps the current
		 * one.
		 */
		@Override
		public void func_70037_a(CompoundNBT compound) {
			super.func_70037_a(compound);
			this.cachedPhoenixOwnerId = null;
			this.cachedPhoenixOwner = null;
			this.authoredDirectDamage = NatureJutsuArrowDamageData.readAuthoredBase(
					compound,
					NBT_AUTHORED_DIRECT_DAMAGE,
					1.0D,
					1.0D);
			NatureJutsuArrowDamageData.restoreAuthoredBase(
					this,
					this.authoredDirectDamage,
					1.0D);
			int shotIndex = compound.func_74764_b("PhoenixFlowerShotIndex")
					&& isValidShotIndex(compound.func_74762_e("PhoenixFlowerShotIndex"))
							? compound.func_74762_e("PhoenixFlowerShotIndex") : 0;
			int castSeed = compound.func_74764_b("PhoenixFlowerCastSeed") ? compound.func_74762_e("PhoenixFlowerCastSeed") : this.phoenixCastSeed;
			this.setPhoenixVisual(shotIndex, castSeed);
			// An origin is loaded only when all three keys exist and pass the bounds; otherwise
			// hasPhoenixOrigin is false and the server removes the projectile on its next tick.
			if (hasSavedOrigin(compound, "PhoenixFlowerOrigin")) {
				this.setPhoenixOrigin(compound.func_74769_h("PhoenixFlowerOriginX"), compound.func_74769_h("PhoenixFlowerOriginY"), compound.func_74769_h("PhoenixFlowerOriginZ"));
			} else {
				this.hasPhoenixOrigin = false;
			}
			if (hasSavedMotion(compound, "PhoenixFlowerMotion")) {
				this.func_213317_d(new Vector3d(compound.func_74769_h("PhoenixFlowerMotionX"), compound.func_74769_h("PhoenixFlowerMotionY"), compound.func_74769_h("PhoenixFlowerMotionZ")));
				this.field_70133_I = true;
			}
			// Only the UUID survives a save. The network id is reset and is found again on the
			// server through the UUID branch of getPhoenixTarget.
			this.phoenixTargetId = compound.func_186855_b("PhoenixFlowerTarget") ? compound.func_186857_a("PhoenixFlowerTarget") : null;
			this.phoenixTargetEntityId = NO_TARGET_ENTITY_ID;
			this.cachedPhoenixTarget = null;
			this.kamuiRiftRelocated = compound.func_74767_n(NBT_KAMUI_RIFT_RELOCATED);
			this.func_189654_d(true);
		}

		/**
		 * Field order must match readSpawnData exactly: varint shot index, int seed, three origin
		 * doubles, three motion doubles, a flag, then varint entity id and UUID. Without an origin
		 * the current position is sent, with any out-of-range axis replaced by 0. The target is
		 * resolved live, so an unresolvable target is sent as absent.
		 */
		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			Vector3d origin = this.getSafeSpawnOrigin();
			Vector3d motion = this.getSafeSpawnMotion();
			buffer.func_150787_b(this.getSafeShotIndex());
			buffer.writeInt(this.getCastSeed());
			buffer.writeDouble(origin.field_72450_a);
			buffer.writeDouble(origin.field_72448_b);
			buffer.writeDouble(origin.field_72449_c);
			buffer.writeDouble(motion.field_72450_a);
			buffer.writeDouble(motion.field_72448_b);
			buffer.writeDouble(motion.field_72449_c);
			LivingEntity target = this.getPhoenixTarget();
			buffer.writeBoolean(target != null);
			if (target != null) {
				buffer.func_150787_b(requireTargetEntityId(target.func_145782_y(), "spawn data"));
				buffer.func_179252_a(requireTargetUuid(target.func_110124_au(), "spawn data"));
			}
		}

		/**
		 * Every field is read and checked before any state changes, and leftover bytes fail
		 * through StrictPacketValidator. A bad packet therefore throws without leaving a
		 * half-configured projectile. Motion must be non-zero with a squared length of at most 64;
		 * the writer's fallback (0, 0.05, 0) passes.
		 */
		@Override
		public void readSpawnData(PacketBuffer additionalData) {
			int shotIndex = requireShotIndex(additionalData.func_150792_a(), "spawn data");
			int castSeed = additionalData.readInt();
			double originX = requireSyncedOriginCoordinate(additionalData.readDouble(), "X", "spawn data");
			double originY = requireSyncedOriginCoordinate(additionalData.readDouble(), "Y", "spawn data");
			double originZ = requireSyncedOriginCoordinate(additionalData.readDouble(), "Z", "spawn data");
			Vector3d motion = requireSyncedMotion(new Vector3d(
					additionalData.readDouble(),
					additionalData.readDouble(),
					additionalData.readDouble()), "spawn data");
			boolean hasTarget = additionalData.readBoolean();
			int targetEntityId = hasTarget ? requireTargetEntityId(additionalData.func_150792_a(), "spawn data") : NO_TARGET_ENTITY_ID;
			UUID targetId = hasTarget ? requireTargetUuid(additionalData.func_179253_g(), "spawn data") : null;
			StrictPacketValidator.requireNoTrailingBytes(additionalData, "Phoenix Flower spawn data");
			this.setPhoenixVisual(shotIndex, castSeed);
			this.setPhoenixOrigin(originX, originY, originZ);
			this.func_213317_d(motion);
			this.field_70133_I = true;
			this.phoenixTargetEntityId = targetEntityId;
			this.phoenixTargetId = targetId;
			this.cachedPhoenixTarget = null;
			this.func_189654_d(true);
		}

		private static int requireShotIndex(int shotIndex, String source) {
			if (!isValidShotIndex(shotIndex)) {
				throw new IllegalStateException("Invalid Phoenix Flower shot index from " + source + ": " + shotIndex);
			}
			return shotIndex;
		}

		private int getSafeShotIndex() {
			return isValidShotIndex(this.phoenixShotIndex) ? this.phoenixShotIndex : 0;
		}

		/**
		 * Twelve valid indices, 0 to 11. spawnClientTrail maps them onto four lanes with shotIndex
		 * % 4.
		 */
		private static boolean isValidShotIndex(int shotIndex) {
			return shotIndex >= 0 && shotIndex < 12;
		}

		/**
		 * Only negative ids are rejected; 0 is accepted.
		 */
		private static int requireTargetEntityId(int entityId, String source) {
			if (entityId < 0) {
				throw new IllegalStateException("Invalid Phoenix Flower target entity id from " + source + ": " + entityId);
			}
			return entityId;
		}

		private static UUID requireTargetUuid(UUID targetId, String source) {
			if (targetId == null) {
				throw new IllegalStateException("Missing Phoenix Flower target UUID from " + source + ".");
			}
			return targetId;
		}

		/**
		 * The bound is the largest float, so a coordinate that passes survives the float data
		 * parameters without becoming infinite.
		 */
		private static double requireSyncedOriginCoordinate(double value, String axis, String source) {
			if (!Double.isFinite(value) || Math.abs(value) > MAX_SYNCED_ORIGIN_COORDINATE) {
				throw new IllegalStateException("Invalid Phoenix Flower origin " + axis + " from " + source + ": " + value);
			}
			return value;
		}

		private static Vector3d requireSyncedMotion(Vector3d motion, String source) {
			if (!isValidSyncedMotion(motion)) {
				throw new IllegalStateException("Invalid Phoenix Flower motion from " + source + ": " + motion);
			}
			return motion;
		}

		/**
		 * Example: (3, 4, 0) has a squared length of 25 and passes; (6, 6, 6) has 108 and fails; a
		 * zero vector fails the lower bound.
		 */
		private static boolean isValidSyncedMotion(Vector3d motion) {
			return motion != null && Double.isFinite(motion.field_72450_a) && Double.isFinite(motion.field_72448_b) && Double.isFinite(motion.field_72449_c)
					&& motion.func_189985_c() > 1.0E-8D && motion.func_189985_c() <= MAX_SYNCED_MOTION * 8D;
		}

		private Vector3d getSafeSpawnOrigin() {
			if (this.hasPhoenixOrigin) {
				return new Vector3d(this.phoenixOriginX, this.phoenixOriginY, this.phoenixOriginZ);
			}
			return new Vector3d(
					safeSyncedOriginCoordinate(this.func_226277_ct_()),
					safeSyncedOriginCoordinate(this.func_226278_cu_()),
					safeSyncedOriginCoordinate(this.func_226281_cx_()));
		}

		/**
		 * A gentle upward fallback replaces an invalid motion, so saves and spawn packets always
		 * carry a vector that the readers accept.
		 */
		private Vector3d getSafeSpawnMotion() {
			Vector3d motion = this.func_213322_ci();
			return isValidSyncedMotion(motion) ? motion : new Vector3d(0D, 0.05D, 0D);
		}

		private static double safeSyncedOriginCoordinate(double value) {
			return Double.isFinite(value) && Math.abs(value) <= MAX_SYNCED_ORIGIN_COORDINATE ? value : 0D;
		}

		/**
		 * All three keys must exist and each value must pass the bounds; one bad axis rejects the
		 * whole origin.
		 */
		private static boolean hasSavedOrigin(CompoundNBT compound, String prefix) {
			return compound.func_74764_b(prefix + "X") && compound.func_74764_b(prefix + "Y") && compound.func_74764_b(prefix + "Z")
					&& isValidSyncedOriginCoordinate(compound.func_74769_h(prefix + "X"))
					&& isValidSyncedOriginCoordinate(compound.func_74769_h(prefix + "Y"))
					&& isValidSyncedOriginCoordinate(compound.func_74769_h(prefix + "Z"));
		}

		private static boolean isValidSyncedOriginCoordinate(double value) {
			return Double.isFinite(value) && Math.abs(value) <= MAX_SYNCED_ORIGIN_COORDINATE;
		}

		/**
		 * The keys are checked first, so a missing axis never reaches isValidSyncedMotion.
		 */
		private static boolean hasSavedMotion(CompoundNBT compound, String prefix) {
			return compound.func_74764_b(prefix + "X") && compound.func_74764_b(prefix + "Y") && compound.func_74764_b(prefix + "Z")
					&& isValidSyncedMotion(new Vector3d(compound.func_74769_h(prefix + "X"), compound.func_74769_h(prefix + "Y"), compound.func_74769_h(prefix + "Z")));
		}

		private void requirePhoenixOrigin(String source) {
			if (!hasPhoenixOrigin) {
				throw new IllegalStateException("Phoenix Flower projectile is missing origin metadata for " + source + ".");
			}
		}

		/**
		 * Client-only item view: there is never an item to render.
		 */
		@OnlyIn(Dist.CLIENT)
		public ItemStack getItem() {
			return ItemStack.field_190927_a;
		}

		/**
		 * An empty stack, so nothing is given back even where pickup logic runs.
		 */
		@Override
		protected ItemStack func_184550_j() {
			return ItemStack.field_190927_a;
		}

		/**
		 * Marks that direct damage landed for func_213868_a to read after super returns. It then
		 * lowers the target's stuck-arrow count by one, so a hit does not leave an arrow lodged in
		 * the target.
		 */
		@Override
		protected void func_184548_a(LivingEntity entity) {
			directDamageLanded = true;
			super.func_184548_a(entity);
			entity.func_85034_r(entity.func_85035_bI() - 1);
		}

		/**
		 * Returns null on the client, so entity hits are resolved only on the server. Without a
		 * group, super's search is used. With a group, each shared candidate passes the skip rules
		 * and the damage-surface filter, gets a box grown by 0.3, and is clipped against the
		 * segment. The candidate with the nearest entry point by squared distance wins.
		 */
		@Override
		protected EntityRayTraceResult func_213866_a(Vector3d startVec, Vector3d endVec) {
			if (this.field_70170_p.field_72995_K) {
				return null;
			}
			if (this.phoenixCollisionGroup == null) {
				return super.func_213866_a(startVec, endVec);
			}
			List<Entity> candidates = this.phoenixCollisionGroup.candidatesFor(this);
			Predicate<Entity> damageSurfaces = MultipartCombatTargets.damageSurfaces(this::func_230298_a_);
			double closestDistance = Double.MAX_VALUE;
			Entity closest = null;
			for (Entity candidate : candidates) {
				if (candidate == this || JutsuCollisionRules.shouldSkipDirectTarget(candidate)
						|| !damageSurfaces.test(candidate)) {
					continue;
				}
				AxisAlignedBB hitbox = candidate.func_174813_aQ().func_186662_g(0.30000001192092896D);
				Optional<Vector3d> hit = hitbox.func_216365_b(startVec, endVec);
				if (!hit.isPresent()) {
					continue;
				}
				double distance = startVec.func_72436_e(hit.get());
				if (distance < closestDistance) {
					closestDistance = distance;
					closest = candidate;
				}
			}
			return closest == null ? null : new EntityRayTraceResult(closest);
		}

		/**
		 * Drops the cached candidate list, so the next request this tick searches again without
		 * this projectile's bounds.
		 */
		private void invalidateCollisionCandidates() {
			if (this.phoenixCollisionGroup != null) {
				this.phoenixCollisionGroup.invalidate();
			}
		}

		/**
		 * Server-side only. The impact direction is the reversed normalized motion, or straight up
		 * if the projectile has nearly stopped. Without a live owner the projectile is removed
		 * before any damage.
		 */
		@Override
		public void func_213868_a(EntityRayTraceResult entityRayTraceResult) {
			if (this.field_70170_p.field_72995_K) {
				return;
			}

			Vector3d impactDirection = this.func_213322_ci().func_189985_c() > 1.0E-5D
					? this.func_213322_ci().func_72432_b().func_186678_a(-1D)
					: new Vector3d(0D, 1D, 0D);
			Entity owner = this.getLiveProjectileOwner();

			if (!this.field_70170_p.field_72995_K && owner == null) {
				this.unregisterPrivateMissionEntity();
				this.func_70106_y();
				return;
			}

			// For a severing or hunt mission projectile, hitting something non-living or something
			// the mission cannot affect returns early without damage or removal.
			if (!this.field_70170_p.field_72995_K
					&& (ClanMissionSystem.isSeveringSaiJutsuEntity(this)
							|| ClanMissionSystem.isHuntJutsuEntity(this))
					&& (!(entityRayTraceResult.func_216348_a() instanceof LivingEntity)
							|| !ClanMissionSystem.canAffect(this, (LivingEntity) entityRayTraceResult.func_216348_a()))) {
				return;
			}

			if (!this.field_70170_p.field_72995_K) {
				NatureJutsuArrowDamageData.prepareHit(
						this,
						"fire_phoenix_flower",
						this.authoredDirectDamage,
						1.0D);
			}
			// The finally block restores the authored base even if super throws, so damage
			// prepared by prepareHit never outlives this hit.
			try {
				this.directDamageLanded = false;
				super.func_213868_a(entityRayTraceResult);
			} finally {
				NatureJutsuArrowDamageData.restoreAuthoredBase(
						this,
						this.authoredDirectDamage,
						1.0D);
			}
			// The position is read after super's hit handling, so splash and impact effects use
			// the position that handling leaves.
			Entity entity = entityRayTraceResult.func_216348_a();
			double x = this.func_226277_ct_();
			double y = this.func_226278_cu_();
			double z = this.func_226281_cx_();

			World world = this.field_70170_p;
			PhoenixFlowerCastHelper.applyDirectHit(entity, owner, this, this.directDamageLanded);
			if (!world.field_72995_K) {
				PhoenixFlowerCastHelper.applySplashDamage(world, x, y, z, owner, entity, this);
				PhoenixFlowerCastHelper.spawnImpact(world, x, y, z, impactDirection, this);
				this.invalidateCollisionCandidates();
				this.unregisterPrivateMissionEntity();
				this.func_70106_y();
			}
		}

		/**
		 * Server-side only. Super runs first, then a live owner is required. Splash is centred on
		 * the exact hit point with no directly hit entity excluded, and the impact faces along the
		 * struck block face's normal.
		 */
		@Override
		public void func_230299_a_(BlockRayTraceResult blockRayTraceResult) {
			if (this.field_70170_p.field_72995_K) {
				return;
			}
			super.func_230299_a_(blockRayTraceResult);
			if (!this.field_70170_p.field_72995_K) {
				Entity owner = this.getLiveProjectileOwner();
				if (owner == null) {
					this.unregisterPrivateMissionEntity();
					this.func_70106_y();
					return;
				}
				Vector3d hit = blockRayTraceResult.func_216347_e();
				Direction face = blockRayTraceResult.func_216354_b();
				Vector3d impactDirection = new Vector3d(face.func_82601_c(), face.func_96559_d(), face.func_82599_e());

				PhoenixFlowerCastHelper.applySplashDamage(this.field_70170_p, hit.field_72450_a, hit.field_72448_b, hit.field_72449_c, owner, null, this);
				PhoenixFlowerCastHelper.spawnImpact(this.field_70170_p, hit.field_72450_a, hit.field_72448_b, hit.field_72449_c, impactDirection, this);
				this.invalidateCollisionCandidates();
				this.unregisterPrivateMissionEntity();
				this.func_70106_y();
			}
		}

		/**
		 * Server-side checks run in order, each removing the projectile and returning: a severing
		 * projectile that is no longer current; a hunt projectile that is stale, has no living
		 * owner, or has a rooted or silenced owner; then a missing origin or owner. A rift hold
		 * freezes it before any movement.
		 */
		@Override
		public void func_70071_h_() {
			Entity owner = this.field_70170_p.field_72995_K ? null : this.getLiveProjectileOwner();

			if (!this.field_70170_p.field_72995_K && ClanMissionSystem.isSeveringSaiJutsuEntity(this)
					&& !ClanMissionSystem.isCurrentSeveringSaiJutsuEntity(this)) {
				this.unregisterPrivateMissionEntity();
				this.func_70106_y();
				return;
			}

			if (!this.field_70170_p.field_72995_K && ClanMissionSystem.isHuntJutsuEntity(this)
					&& (!ClanMissionSystem.isCurrentHuntJutsuEntity(this)
							|| !(owner instanceof LivingEntity)
							|| CombatControlStatusSystem.isMovementRooted(owner)
							|| CombatControlStatusSystem.isJutsuSilenced(owner))) {
				this.unregisterPrivateMissionEntity();
				this.func_70106_y();
				return;
			}

			if (!this.field_70170_p.field_72995_K && (!this.hasPhoenixOrigin || owner == null)) {
				this.unregisterPrivateMissionEntity();
				this.func_70106_y();
				return;
			}

			if (!this.field_70170_p.field_72995_K && this.holdForKamuiRift()) {
				return;
			}

			// removeIfInvalid receives the next position, current position plus motion. When it
			// returns true, only mission unregistration is left to do here.
			if (!this.field_70170_p.field_72995_K && JutsuProjectileLifecycle.removeIfInvalid(
					this,
					owner,
					this.func_213303_ch().func_178787_e(this.func_213322_ci()))) {
				this.unregisterPrivateMissionEntity();
				return;
			}

			// A second rift check after the lifecycle step keeps the projectile from moving this
			// tick if it is now awaiting relocation.
			if (!this.field_70170_p.field_72995_K && this.isAwaitingKamuiRift()) {
				return;
			}

			// The client resyncs its origin before super moves it, so the trail below measures
			// growth from the correct origin.
			if (this.field_70170_p.field_72995_K) {
				this.syncClientPhoenixOrigin();
			}

			super.func_70071_h_();
			PhoenixFlowerCastHelper.applyLightTracking(this);

			if (this.field_70170_p.field_72995_K) {
				if (this.hasPhoenixOrigin) {
					this.spawnClientTrail();
				}
			} else if (this.field_70254_i || this.field_70173_aa > 18) {
				this.unregisterPrivateMissionEntity();
				this.func_70106_y();
			}
		}

		/**
		 * Called before every server-side removal, so neither mission registry keeps a reference
		 * to a removed projectile.
		 */
		private void unregisterPrivateMissionEntity() {
			ClanMissionSystem.unregisterSeveringSaiJutsuEntity(this);
			ClanMissionSystem.unregisterHuntJutsuEntity(this);
		}

		/**
		 * Stricter than func_234616_v_: the owner must also be alive, not removed and in this
		 * world, or null is returned.
		 */
		private Entity getLiveProjectileOwner() {
			Entity owner = this.func_234616_v_();
			return owner != null && owner.func_70089_S() && !owner.field_70128_L && owner.field_70170_p == this.field_70170_p
					? owner : null;
		}

		/**
		 * Trail particles sit 0.34 of a tick's motion behind the projectile and orbit on a lane
		 * picked by shotIndex % 4. For example, shot 6 takes lane 2, with radius (0.027 + 0.008) *
		 * baseScale. Each particle's scale is set through the static setNextScale just before
		 * spawning and reset to 1 just after, so the scale applies to that particle alone.
		 */
		private void spawnClientTrail() {
			Vector3d motion = this.func_213322_ci();
			int shotIndex = this.getShotIndex();
			int laneIndex = shotIndex % 4;
			int seed = this.getCastSeed();
			// The seed's low byte, the age and the shot index set the swirl phase, so shots in one
			// cast orbit out of step with each other.
			double phase = (seed & 255) + this.field_70173_aa * 13 + shotIndex * 31;
			double baseX = this.func_226277_ct_() - motion.field_72450_a * 0.34D;
			double baseY = this.func_226278_cu_() - motion.field_72448_b * 0.34D;
			double baseZ = this.func_226281_cx_() - motion.field_72449_c * 0.34D;
			double baseScale = this.getVisualGrowth(baseX, baseY, baseZ);

			double swirl = phase * 0.024D;
			double offset = (0.027D + laneIndex * 0.004D) * baseScale;
			double ox = Math.sin(swirl) * offset + (this.field_70146_Z.nextDouble() - 0.5D) * 0.018D * baseScale;
			double oy = Math.cos(swirl * 0.73D) * offset * 0.55D + (this.field_70146_Z.nextDouble() - 0.5D) * 0.015D * baseScale;
			double oz = Math.cos(swirl) * offset + (this.field_70146_Z.nextDouble() - 0.5D) * 0.018D * baseScale;
			double flameX = baseX + ox;
			double flameY = baseY + oy;
			double flameZ = baseZ + oz;
			float flameScale = (float) this.getVisualGrowth(flameX, flameY, flameZ);

			PhoenixFlowerFlameParticle.setNextScale(flameScale);
			this.field_70170_p.func_195594_a(PhoenixFlowerFlameParticle.particle,
					flameX,
					flameY,
					flameZ,
					(-motion.field_72450_a * 0.055D + ox * 0.25D) * flameScale,
					(-motion.field_72448_b * 0.055D + 0.010D) * flameScale,
					(-motion.field_72449_c * 0.055D + oz * 0.25D) * flameScale);
			PhoenixFlowerFlameParticle.setNextScale(1F);

			// Side flames and embers spawn only on ticks where age plus shot index is even, which
			// staggers neighbouring shots.
			if ((this.field_70173_aa + shotIndex) % 2 == 0) {
				double sidePhase = swirl + Math.PI * 0.5D;
				double sideOffset = offset * (0.55D + this.field_70146_Z.nextDouble() * 0.35D);
				double sideX = baseX + Math.sin(sidePhase) * sideOffset + (this.field_70146_Z.nextDouble() - 0.5D) * 0.014D * baseScale;
				double sideY = baseY + Math.cos(sidePhase * 0.61D) * sideOffset * 0.36D + (this.field_70146_Z.nextDouble() - 0.5D) * 0.012D * baseScale;
				double sideZ = baseZ + Math.cos(sidePhase) * sideOffset + (this.field_70146_Z.nextDouble() - 0.5D) * 0.014D * baseScale;
				float sideFlameScale = flameScale * 0.76F;

				PhoenixFlowerFlameParticle.setNextScale(sideFlameScale);
				this.field_70170_p.func_195594_a(PhoenixFlowerFlameParticle.particle,
						sideX,
						sideY,
						sideZ,
						(-motion.field_72450_a * 0.040D + Math.sin(sidePhase) * 0.020D) * sideFlameScale,
						(-motion.field_72448_b * 0.040D + 0.008D) * sideFlameScale,
						(-motion.field_72449_c * 0.040D + Math.cos(sidePhase) * 0.020D) * sideFlameScale);
				PhoenixFlowerFlameParticle.setNextScale(1F);
			}

			if ((this.field_70173_aa + shotIndex) % 2 == 0) {
				float emberScale = (float) this.getVisualGrowth(baseX, baseY, baseZ);
				PhoenixFlowerEmberParticle.setNextScale(emberScale);
				this.field_70170_p.func_195594_a(PhoenixFlowerEmberParticle.particle,
						baseX,
						baseY,
						baseZ,
						(-motion.field_72450_a * 0.035D + (this.field_70146_Z.nextDouble() - 0.5D) * 0.040D) * emberScale,
						(0.014D + this.field_70146_Z.nextDouble() * 0.024D) * emberScale,
						(-motion.field_72449_c * 0.035D + (this.field_70146_Z.nextDouble() - 0.5D) * 0.040D) * emberScale);
				PhoenixFlowerEmberParticle.setNextScale(1F);
			}

			double smokeX = baseX - motion.field_72450_a * 0.16D * baseScale;
			double smokeY = baseY - motion.field_72448_b * 0.16D * baseScale;
			double smokeZ = baseZ - motion.field_72449_c * 0.16D * baseScale;
			double smokeDistance = this.getDistanceFromPhoenixOrigin(smokeX, smokeY, smokeZ);

			// Smoke appears every fourth tick, offset by shot index, and only after it is 2 blocks
			// from the origin or the projectile is older than 3 ticks.
			if ((smokeDistance >= SMOKE_START_DISTANCE || this.field_70173_aa > 3) && (this.field_70173_aa + shotIndex) % 4 == 0) {
				float smokeScale = (float) this.getVisualGrowth(smokeX, smokeY, smokeZ);
				PhoenixFlowerSmokeParticle.setNextScale(smokeScale);
				this.field_70170_p.func_195594_a(PhoenixFlowerSmokeParticle.particle,
						smokeX,
						smokeY,
						smokeZ,
						-motion.field_72450_a * 0.015D * smokeScale,
						0.012D * smokeScale,
						-motion.field_72449_c * 0.015D * smokeScale);
				PhoenixFlowerSmokeParticle.setNextScale(1F);
			}
		}
	}

	/**
	 * Server-side helper that lets a volley share one entity search per tick. Each member's box is
	 * swept along its motion and grown by 1 block. The union of these boxes is searched once, and
	 * the result is cached under the world's game time.
	 */
	static final class PhoenixCollisionGroup {
		private final List<PhoenixFlowerProjectile> projectiles = new ArrayList<>(12);
		/**
		 * Long.MIN_VALUE means nothing is cached; invalidate resets to it.
		 */
		private long candidateTick = Long.MIN_VALUE;
		private List<Entity> candidates = Collections.emptyList();

		private void add(PhoenixFlowerProjectile projectile) {
			if (projectile != null && !this.projectiles.contains(projectile)) {
				this.projectiles.add(projectile);
				this.invalidate();
			}
		}

		/**
		 * Returns the list cached for the current game time. Otherwise it rebuilds, dropping
		 * removed or other-world members as it goes. If no member remains, the result is an empty
		 * list.
		 */
		private List<Entity> candidatesFor(PhoenixFlowerProjectile requester) {
			if (requester == null || requester.field_70170_p.field_72995_K) {
				return Collections.emptyList();
			}
			if (!(requester.field_70170_p instanceof ServerWorld)) {
				return Collections.emptyList();
			}
			ServerWorld world = (ServerWorld) requester.field_70170_p;
			long tick = world.func_82737_E();
			if (this.candidateTick == tick) {
				return this.candidates;
			}
			AxisAlignedBB searchBounds = null;
			for (Iterator<PhoenixFlowerProjectile> iterator = this.projectiles.iterator();
					iterator.hasNext();) {
				PhoenixFlowerProjectile projectile = iterator.next();
				if (projectile == null || projectile.field_70128_L
						|| projectile.field_70170_p != world) {
					iterator.remove();
					continue;
				}
				AxisAlignedBB sweptBounds = projectile.func_174813_aQ()
						.func_216361_a(projectile.func_213322_ci())
						.func_186662_g(VANILLA_BROADPHASE_GROW);
				// The union grows to cover every surviving member's swept box, so one search
				// serves every requester in the group.
				searchBounds = searchBounds == null
						? sweptBounds
						: searchBounds.func_111270_a(sweptBounds);
			}
			this.candidates = searchBounds == null ? Collections.emptyList()
					: WideEntitySearch.excluding(world, null,
							searchBounds, PhoenixCollisionGroup::isBroadphaseCandidate);
			this.candidateTick = tick;
			return this.candidates;
		}

		/**
		 * Only entities that are alive and pass func_70067_L enter the shared list; func_213866_a
		 * filters them further per projectile.
		 */
		private static boolean isBroadphaseCandidate(Entity entity) {
			return entity != null && entity.func_70089_S() && entity.func_70067_L();
		}

		/**
		 * The cache is invalidated only when the projectile was actually a member.
		 */
		private void remove(PhoenixFlowerProjectile projectile) {
			if (this.projectiles.remove(projectile)) {
				this.invalidate();
			}
		}

		private void invalidate() {
			this.candidateTick = Long.MIN_VALUE;
			this.candidates = Collections.emptyList();
		}

		/**
		 * Margin, in blocks, added to each side of a member's swept box before the union.
		 */
		private static final double VANILLA_BROADPHASE_GROW = 1.0D;
	}
}
