/*
 * Defines and registers one arrow-based entity type whose instances first rise in place at a fixed
 * world anchor, then fly along a launch heading and apply water impacts when they hit. A cast
 * calls prepareWaterDragonCharge. After that, each tick waits out a per-dragon formation delay,
 * then counts charge ticks up to 32 while the entity is placed along the rig's rise path, and at
 * 32 releaseFromCaster aims and launches it. Six values are kept both in plain fields and in
 * synced data parameters, and their getters merge the two copies. The full state is written to NBT
 * and read back leniently, and is sent in the spawn packet and read back strictly, with the write
 * and read orders kept identical. Where field_72995_K is true, flight ticks record a short head
 * trail and emit spray and foam particles from joint positions handed in through clientJoints.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.UUID;

import net.mcreator.iceeramen.particle.WaterDragonFoamParticle;
import net.mcreator.iceeramen.particle.WaterDragonSprayParticle;
import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
import net.mcreator.iceeramen.systems.jutsuforge.NatureJutsuArrowDamageData;
import net.mcreator.iceeramen.systems.jutsuforge.NatureJutsuCastUpgradeData;
import net.mcreator.iceeramen.systems.jutsuforge.NatureJutsuUpgradeEffects;
import net.mcreator.iceeramen.systems.jutsuforge.NatureJutsuUpgradeTier;
import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.projectile.AbstractArrowEntity;
import net.minecraft.entity.projectile.ProjectileHelper;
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
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

/**
 * Holder for the single entity type and its projectile class. The private constructor keeps it
 * from being instantiated.
 */
public final class WaterDragonProjectiles {

	/**
	 * Built once when the class initialises. Every constructor of the inner class passes this type
	 * to its superclass, so this field must exist before any projectile is created.
	 */
	public static final EntityType<WaterDragonProjectile> WATER_DRAGON = registerWaterDragon();

	private WaterDragonProjectiles() {
	}

	/**
	 * Chains the builder with the MISC classification, velocity updates on, tracking range 96 and
	 * update interval 3. The packet constructor is set as the custom client factory, and the same
	 * name is used for the builder id and the registry name.
	 */
	private static EntityType<WaterDragonProjectile> registerWaterDragon() {
		return (EntityType<WaterDragonProjectile>) (EntityType<?>) EntityType.Builder
				.<WaterDragonProjectile>func_220322_a(WaterDragonProjectile::new,
						EntityClassification.MISC)
				.setShouldReceiveVelocityUpdates(true)
				.setTrackingRange(96)
				.setUpdateInterval(3)
				.setCustomClientFactory(WaterDragonProjectile::new)
				.func_220321_a(0.5F, 0.5F)
				.func_206830_a("projectile_water_dragon")
				.setRegistryName("projectile_water_dragon");
	}

	/**
	 * The projectile's phases run in this order: waiting (formationWaitTicks below the delay),
	 * charging (chargeTicks 0..32, not released), then released flight (chargeTicks 32, released
	 * true). These three phases are the only combinations the save and spawn checks accept.
	 */
	public static class WaterDragonProjectile extends AbstractArrowEntity implements IEntityAdditionalSpawnData {
		/**
		 * Six synced parameters, each mirroring a plain field of the same meaning. The setters
		 * write both copies, and the getters combine them, so a value set on either side is
		 * visible.
		 */
		private static final DataParameter<Integer> VISUAL_SEED = EntityDataManager
				.func_187226_a(WaterDragonProjectile.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> CHARGE_TICKS = EntityDataManager
				.func_187226_a(WaterDragonProjectile.class, DataSerializers.field_187192_b);
		private static final DataParameter<Boolean> RELEASED = EntityDataManager
				.func_187226_a(WaterDragonProjectile.class, DataSerializers.field_187198_h);
		private static final DataParameter<Integer> DRAGON_INDEX = EntityDataManager
				.func_187226_a(WaterDragonProjectile.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> FORMATION_DELAY_TICKS = EntityDataManager
				.func_187226_a(WaterDragonProjectile.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> VOLLEY_SEED = EntityDataManager
				.func_187226_a(WaterDragonProjectile.class, DataSerializers.field_187192_b);

		/**
		 * Volley ordinals run from 0 to 5. Both the strict checks and the lenient NBT readers use
		 * this bound.
		 */
		private static final int MAX_SPAWN_VOLLEY_COUNT = 6;
		/**
		 * Marks "no caster id known". Real entity ids are checked to be non-negative, so -1 cannot
		 * collide with one.
		 */
		private static final int NO_CHARGE_CASTER_ID = -1;
		/**
		 * These numbers are passed as the expected tag type when testing NBT keys, so a key stored
		 * with a different type counts as missing.
		 */
		private static final int TAG_BYTE = 1;
		private static final int TAG_INT = 3;
		private static final int TAG_FLOAT = 5;
		private static final String NBT_VISUAL_SEED = "WaterDragonVisualSeed";
		private static final String NBT_CHARGE_TICKS = "WaterDragonChargeTicks";
		private static final String NBT_RELEASED = "WaterDragonReleased";
		private static final String NBT_DRAGON_INDEX = "WaterDragonIndex";
		private static final String NBT_FORMATION_DELAY_TICKS = "WaterDragonFormationDelayTicks";
		private static final String NBT_FORMATION_WAIT_TICKS = "WaterDragonFormationWaitTicks";
		private static final String NBT_VOLLEY_SEED = "WaterDragonVolleySeed";
		private static final String NBT_LAUNCH_SPEED = "WaterDragonLaunchSpeed";
		private static final String NBT_LAUNCH_INACCURACY = "WaterDragonLaunchInaccuracy";
		private static final String NBT_FLIGHT_TICKS = "WaterDragonFlightTicks";
		private static final String NBT_CHARGE_CASTER_ID = "WaterDragonChargeCasterId";
		private static final String NBT_CHARGE_CASTER_UUID = "WaterDragonChargeCaster";
		private static final String NBT_CHARGE_TARGET_UUID = "WaterDragonChargeTarget";
		/**
		 * Used only as a fallback when reading the caster UUID from NBT, after the class's own
		 * caster key is absent or unusable.
		 */
		private static final String VANILLA_OWNER_UUID = "Owner";
		private static final String NBT_AUTHORED_DIRECT_DAMAGE = "WaterDragonAuthoredDirectDamage";
		private static final String NBT_ANCHOR_X = "WaterDragonAnchorX";
		private static final String NBT_ANCHOR_Y = "WaterDragonAnchorY";
		private static final String NBT_ANCHOR_Z = "WaterDragonAnchorZ";
		private static final String NBT_ANCHOR_YAW = "WaterDragonAnchorYaw";
		private static final String NBT_VISUAL_SCALE = "WaterDragonVisualScale";
		private static final int TAG_DOUBLE = 6;
		private static final float MIN_VISUAL_SCALE = 0.1F;
		private static final float MAX_VISUAL_SCALE = 4.0F;
		/**
		 * The trail holds at most 40 head-pivot points. The newest point sits at index 0.
		 */
		private static final int TRAIL_CAPACITY = 40;
		/**
		 * A step longer than this between two recorded pivots, measured in world blocks after
		 * scaling, resets the trail and marks it detached.
		 */
		private static final double TRAIL_JUMP_BLOCKS = 8.0;
		/**
		 * Number of flight ticks over which the visual head turns from the authored release
		 * heading to the real flight heading.
		 */
		public static final float VISUAL_TURN_TICKS = 4.0F;

		/**
		 * The seed, index, delay and charge fields mirror the synced parameters.
		 * formationWaitTicks, the launch settings, flightTicks and the caster and target identity
		 * are plain fields only, carried over by NBT and the spawn packet.
		 */
		private int waterDragonSeed = 0;
		private int chargeTicks = 0;
		private boolean released = false;
		private int dragonIndex = 0;
		private int formationDelayTicks = 0;
		private int volleySeed = 0;
		/**
		 * Counts up to getFormationDelayTicks before charging may begin. It is not a synced
		 * parameter, so each side advances its own copy in tickCharge.
		 */
		private int formationWaitTicks = 0;
		private float launchSpeed = 3.0F;
		private float launchInaccuracy = 0.0F;
		private int flightTicks = 0;
		/**
		 * Cached caster reference. resolveChargeCaster re-validates it against chargeCasterUuid
		 * before each use and replaces it when a lookup by id, UUID or owner succeeds.
		 */
		private Entity chargeCaster = null;
		private int chargeCasterId = NO_CHARGE_CASTER_ID;
		private UUID chargeCasterUuid = null;
		private UUID chargeTargetUuid = null;
		private double authoredDirectDamage = 4.0D;
		private double anchorX, anchorY, anchorZ;
		private float anchorYaw;
		private float visualScale = 1.0F;
		/**
		 * Becomes true only through setAnchor. Once true, the rise position, bounds, trail and
		 * head-direction code use the anchor frame instead of plain entity state.
		 */
		private boolean anchored;
		/**
		 * The last non-negligible heading: set at release, then refreshed each flight tick from
		 * the motion. getFlightDirection falls back to it when the motion is almost zero.
		 */
		private Vector3d flightDirection = null;
		/**
		 * Flat xyz triples in rig-local space, so point i occupies entries 3i to 3i+2.
		 */
		private final double[] clientTrail = new double[TRAIL_CAPACITY * 3];
		private int clientTrailCount;
		/**
		 * Set by recordClientTrail after a jump. Nothing in this class clears it, and once set,
		 * getVisualFlightDirection skips the authored-heading blend.
		 */
		private boolean clientTrailDetached;
		/**
		 * Per-joint world positions, each at least xyz. This class only reads them; it never
		 * assigns them. The particle methods do nothing while this is null or shorter than 3.
		 */
		public double[][] clientJoints;

		/**
		 * Used as the custom client factory. The packet argument is ignored, because the extra
		 * state arrives afterwards through readSpawnData.
		 */
		public WaterDragonProjectile(FMLPlayMessages.SpawnEntity packet, World world) {
			super(WATER_DRAGON, world);
			this.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
		}

		public WaterDragonProjectile(EntityType<? extends WaterDragonProjectile> type, World world) {
			super((EntityType) type, world);
			this.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
		}

		public WaterDragonProjectile(EntityType<? extends WaterDragonProjectile> type, double x, double y, double z,
				World world) {
			super((EntityType) type, x, y, z, world);
			this.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
		}

		public WaterDragonProjectile(EntityType<? extends WaterDragonProjectile> type, LivingEntity entity, World world) {
			super((EntityType) type, entity, world);
			this.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
		}

		/**
		 * The value first passes through requireAuthoredBase with default 4.0 and a label, and the
		 * validated result is then pushed onto the entity with restoreAuthoredBase. That way the
		 * stored field and the applied base always match.
		 */
		public void setAuthoredDirectDamage(double damage) {
			this.authoredDirectDamage = NatureJutsuArrowDamageData.requireAuthoredBase(
					damage,
					4.0D,
					"Water Dragon authored direct damage");
			NatureJutsuArrowDamageData.restoreAuthoredBase(
					this,
					this.authoredDirectDamage,
					4.0D);
		}

		public float getAuthoredDirectDamage() {
			return (float) this.authoredDirectDamage;
		}

		public NatureJutsuUpgradeTier getCapturedWaterDragonTier() {
			return NatureJutsuCastUpgradeData.getCapturedTier(this, "water_release_water_dragon");
		}

		public double getWaterDragonSplashRadius() {
			return NatureJutsuUpgradeEffects.waterDragonSplashRadius(getCapturedWaterDragonTier());
		}

		/**
		 * A non-positive authored base yields 0 without consulting the captured tier. Otherwise
		 * the authored base and the tier captured for "water_release_water_dragon" are handed to
		 * the upgrade effects. The splash getter below follows the same pattern.
		 */
		public float getWaterDragonDirectDamage() {
			return this.authoredDirectDamage <= 0.0D ? 0.0F
					: NatureJutsuUpgradeEffects.waterDragonDirectDamage(
							(float) this.authoredDirectDamage,
							getCapturedWaterDragonTier());
		}

		public float getWaterDragonSplashDamage() {
			return this.authoredDirectDamage <= 0.0D ? 0.0F
					: NatureJutsuUpgradeEffects.waterDragonSplashDamage(
							(float) this.authoredDirectDamage,
							getCapturedWaterDragonTier());
		}

		/**
		 * Calls super first, then gives all six parameters declared above their starting values of
		 * 0 or false. Without these defaults the getters would have nothing to read on a fresh
		 * entity.
		 */
		@Override
		protected void func_70088_a() {
			super.func_70088_a();
			this.field_70180_af.func_187214_a(VISUAL_SEED, 0);
			this.field_70180_af.func_187214_a(CHARGE_TICKS, 0);
			this.field_70180_af.func_187214_a(RELEASED, false);
			this.field_70180_af.func_187214_a(DRAGON_INDEX, 0);
			this.field_70180_af.func_187214_a(FORMATION_DELAY_TICKS, 0);
			this.field_70180_af.func_187214_a(VOLLEY_SEED, 0);
		}

		/**
		 * Writes the field and the synced copy together, so the getter returns the same seed
		 * whichever copy it reads.
		 */
		public void setWaterDragonVisual(int visualSeed) {
			this.waterDragonSeed = visualSeed;
			this.field_70180_af.func_187227_b(VISUAL_SEED, visualSeed);
		}

		/**
		 * A non-zero local seed wins. A zero local seed falls back to the synced value, so a seed
		 * of 0 can never override a synced non-zero seed.
		 */
		public int getWaterDragonSeed() {
			return this.waterDragonSeed != 0 ? this.waterDragonSeed : this.field_70180_af.func_187225_a(VISUAL_SEED);
		}

		public void setDragonIndex(int dragonIndex) {
			this.dragonIndex = requireDragonIndex(dragonIndex, "assignment");
			this.field_70180_af.func_187227_b(DRAGON_INDEX, this.dragonIndex);
		}

		/**
		 * Both copies are range-checked, and the larger one is returned. Example: local 0 and
		 * synced 3 give 3. An out-of-range copy throws IllegalStateException instead of being
		 * clamped.
		 */
		public int getDragonIndex() {
			return Math.max(requireDragonIndex(this.dragonIndex, "local state"),
					requireDragonIndex(this.field_70180_af.func_187225_a(DRAGON_INDEX), "synced state"));
		}

		/**
		 * Accepts 0 to 5 only. The source string is put into the exception message so the failing
		 * path (assignment, local, synced, spawn packet) can be told apart.
		 */
		private static int requireDragonIndex(int dragonIndex, String source) {
			if (dragonIndex < 0 || dragonIndex >= MAX_SPAWN_VOLLEY_COUNT) {
				throw new IllegalStateException("Invalid Water Dragon projectile index from "
						+ source + ": " + dragonIndex);
			}
			return dragonIndex;
		}

		/**
		 * The delay must be within 0 to 35 and must also equal the volley delay for the current
		 * getDragonIndex. Callers therefore have to set the dragon index before the delay, as
		 * prepareWaterDragonCharge, the NBT load and readSpawnData all do.
		 */
		public void setFormationDelayTicks(int formationDelayTicks) {
			int validatedDelay = requireFormationDelayTicks(formationDelayTicks, "assignment");
			requireFormationDelayForDragon(validatedDelay, getDragonIndex(), "assignment");
			this.formationDelayTicks = validatedDelay;
			this.field_70180_af.func_187227_b(FORMATION_DELAY_TICKS, this.formationDelayTicks);
		}

		/**
		 * Takes the larger of the local and synced delays, then re-checks that the result equals
		 * the expected delay for the current dragon index. A mismatch between index and delay
		 * throws here on every read.
		 */
		public int getFormationDelayTicks() {
			int delay = Math.max(
					requireFormationDelayTicks(this.formationDelayTicks, "local state"),
					requireFormationDelayTicks(
							this.field_70180_af.func_187225_a(FORMATION_DELAY_TICKS),
							"synced state"));
			return requireFormationDelayForDragon(delay, getDragonIndex(), "combined state");
		}

		private static int requireFormationDelayTicks(int formationDelayTicks, String source) {
			int maxDelay = 35;
			if (formationDelayTicks < 0 || formationDelayTicks > maxDelay) {
				throw new IllegalStateException("Invalid Water Dragon formation delay from "
						+ source + ": " + formationDelayTicks);
			}
			return formationDelayTicks;
		}

		/**
		 * The expected value comes from WaterDragonCastHelper.getVolleyFormationDelay for the
		 * validated ordinal. Any other delay throws, and the exception message includes both
		 * numbers.
		 */
		private static int requireFormationDelayForDragon(
				int formationDelayTicks,
				int dragonIndex,
				String source) {
			int expected = WaterDragonCastHelper.getVolleyFormationDelay(
					requireDragonIndex(dragonIndex, source));
			if (formationDelayTicks != expected) {
				throw new IllegalStateException("Water Dragon formation delay from "
						+ source + " must be " + expected + " ticks for ordinal "
						+ dragonIndex + ": " + formationDelayTicks);
			}
			return formationDelayTicks;
		}

		private static int requireFormationWaitTicks(
				int formationWaitTicks,
				int formationDelayTicks,
				String source) {
			if (formationWaitTicks < 0 || formationWaitTicks > formationDelayTicks) {
				throw new IllegalStateException("Invalid Water Dragon formation wait from "
						+ source + ": " + formationWaitTicks + " for delay "
						+ formationDelayTicks);
			}
			return formationWaitTicks;
		}

		/**
		 * Adds the phase rule on top of the 0-to-delay range check. Once charging has started
		 * (chargeTicks above 0) or the dragon is released, the wait must equal the full delay.
		 * Example: with a delay of 10, a wait of 4 is accepted only while chargeTicks is 0 and
		 * released is false.
		 */
		private static int requireFormationWaitState(
				int formationWaitTicks,
				int formationDelayTicks,
				int chargeTicks,
				boolean released,
				String source) {
			int validated = requireFormationWaitTicks(
					formationWaitTicks,
					formationDelayTicks,
					source);
			if ((released || chargeTicks > 0) && validated != formationDelayTicks) {
				throw new IllegalStateException("Water Dragon active charge "
						+ source + " must finish its formation wait.");
			}
			return validated;
		}

		public void setVolleySeed(int volleySeed) {
			this.volleySeed = volleySeed;
			this.field_70180_af.func_187227_b(VOLLEY_SEED, volleySeed);
		}

		/**
		 * Same merge rule as the visual seed: a non-zero local value wins, otherwise the synced
		 * one is used.
		 */
		public int getVolleySeed() {
			return this.volleySeed != 0 ? this.volleySeed : this.field_70180_af.func_187225_a(VOLLEY_SEED);
		}

		/**
		 * Shortcut with index 0, delay 0 and the current visual seed as the volley seed. It passes
		 * validation only when the helper's expected delay for ordinal 0 is 0.
		 */
		public void prepareWaterDragonCharge(LivingEntity caster, LivingEntity target, float speed, float inaccuracy) {
			prepareWaterDragonCharge(caster, target, speed, inaccuracy, 0, 0, getWaterDragonSeed());
		}

		/**
		 * Puts the projectile back into its waiting phase. It captures the caster, the optional
		 * target and the launch settings, places the formation anchor, and zeroes the wait, flight
		 * and charge counters. Invalid speed, inaccuracy, index or delay throws before the anchor
		 * is placed.
		 */
		public void prepareWaterDragonCharge(
				LivingEntity caster,
				LivingEntity target,
				float speed,
				float inaccuracy,
				int dragonIndex,
				int formationDelayTicks,
				int volleySeed) {
			// The caster must be non-null and in this projectile's world, because the anchor and
			// the later caster lookups use this projectile's world.
			if (caster == null || caster.field_70170_p != this.field_70170_p) {
				throw new IllegalArgumentException(
						"Water Dragon charge requires a caster in the projectile world.");
			}
			this.launchSpeed = requireLaunchSpeed(speed, "configuration");
			this.launchInaccuracy = requireLaunchInaccuracy(inaccuracy, "configuration");
			this.chargeCaster = caster;
			this.chargeCasterId = requireChargeCasterId(caster.func_145782_y(), "configuration");
			this.chargeCasterUuid = caster.func_110124_au();
			this.chargeTargetUuid = target == null ? null : target.func_110124_au();
			// The index must be set before the delay, because setFormationDelayTicks validates
			// against getDragonIndex.
			setDragonIndex(dragonIndex);
			setFormationDelayTicks(formationDelayTicks);
			setVolleySeed(volleySeed);
			// The helper returns x, y, z and yaw in entries 0 to 3. The scale comes separately
			// from getFormationScale for the same index.
			double[] anchor = WaterDragonCastHelper.getFormationAnchor(
					this.field_70170_p,
					caster,
					dragonIndex);
			setAnchor(
					anchor[0],
					anchor[1],
					anchor[2],
					(float) anchor[3],
					WaterDragonCastHelper.getFormationScale(dragonIndex));
			// Charge ticks are zeroed before released is cleared. A released dragon is expected to
			// carry 32 charge ticks, so this order leaves no window in which released is true with
			// a charge below 32.
			this.formationWaitTicks = 0;
			this.flightTicks = 0;
			this.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
			setChargeTicks(0);
			setReleased(false);
			// Both flags are set to true and the motion is zeroed, so the charging projectile does
			// not drift before updateRisePosition places it.
			func_203045_n(true);
			func_189654_d(true);
			func_213293_j(0.0D, 0.0D, 0.0D);
			// Places the entity at the rig mouth for rise time 0, so it starts at the bottom of
			// the rise path instead of at the caster.
			updateRisePosition(0.0F);
		}

		/**
		 * Only restarts the flight counter. Direction, charge and anchor are left as they are, so
		 * the flight clip, visual turn and the 74-tick limit start counting again.
		 */
		void resetFlightForKamuiRift() {
			this.flightTicks = 0;
		}

		/** Pins the dragon to a fixed world anchor with a yaw and visual scale. */
		void setAnchor(double x, double y, double z, float yaw, float scale) {
			// Rejects non-finite coordinates or yaw and any scale outside 0.1 to 4.0. Because of
			// this check, toLocal's division by visualScale never divides by zero.
			if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
					|| !Float.isFinite(yaw) || scale < MIN_VISUAL_SCALE || scale > MAX_VISUAL_SCALE) {
				throw new IllegalArgumentException("Invalid Water Dragon anchor.");
			}
			this.anchorX = x;
			this.anchorY = y;
			this.anchorZ = z;
			this.anchorYaw = MathHelper.func_76142_g(yaw);
			this.visualScale = scale;
			this.anchored = true;
		}

		public boolean hasAnchor() {
			return this.anchored;
		}

		public double getAnchorX() {
			return this.anchorX;
		}

		public double getAnchorY() {
			return this.anchorY;
		}

		public double getAnchorZ() {
			return this.anchorZ;
		}

		public float getAnchorYaw() {
			return this.anchorYaw;
		}

		public float getVisualScale() {
			return this.visualScale;
		}

		/**
		 * A pitch-zero unit vector built from the anchor yaw. It is used as the heading while
		 * charging and as the last fallback in getFlightDirection.
		 */
		public Vector3d getAnchorForward() {
			return Vector3d.func_189986_a(0.0F, this.anchorYaw);
		}

		/** Maps an authored local point to world space using the anchor, yaw and scale. */
		public Vector3d toWorld(Vector3d local) {
			return WaterDragonCastHelper.dragonToWorld(
					local,
					this.anchorX,
					this.anchorY,
					this.anchorZ,
					this.anchorYaw,
					this.visualScale);
		}

		/**
		 * Rotates by the negative yaw and applies no translation or scale, because directions have
		 * no position and must stay unit length. toLocalDirection applies the opposite rotation.
		 */
		public Vector3d toWorldDirection(Vector3d local) {
			return local.func_178785_b((float) -Math.toRadians(this.anchorYaw));
		}

		/**
		 * Inverse of toWorld: subtract the anchor, rotate by the positive yaw, then divide by the
		 * scale. Example: with scale 2, a point 6 blocks from the anchor maps to a local distance
		 * of 3.
		 */
		public Vector3d toLocal(Vector3d world) {
			return world.func_178786_a(this.anchorX, this.anchorY, this.anchorZ)
					.func_178785_b((float) Math.toRadians(this.anchorYaw))
					.func_186678_a(1.0D / this.visualScale);
		}

		public Vector3d toLocalDirection(Vector3d world) {
			return world.func_178785_b((float) Math.toRadians(this.anchorYaw));
		}

		/**
		 * With no rig model, the anchor itself is used. Otherwise the rig's emergence x and z are
		 * mapped at local height 0.
		 */
		public Vector3d getEmergencePoint() {
			WaterDragonRig.Model rig = WaterDragonRig.model();
			if (rig == null) return new Vector3d(this.anchorX, this.anchorY, this.anchorZ);
			return toWorld(new Vector3d(rig.emergeX, 0.0, rig.emergeZ));
		}

		/** Rise animation time in seconds. */
		public double getRiseClipSeconds(float partialTicks) {
			// A released dragon holds the final rise pose at 2.28 seconds, the same value at which
			// getFlightClipSeconds starts. While the formation wait is still running, the pose
			// stays at 0.
			if (isReleased()) return 2.28;
			if (this.formationWaitTicks < getFormationDelayTicks()) return 0.0;
			return WaterDragonCastHelper.riseClipSeconds(getChargeTicks() + partialTicks);
		}

		/** Flight animation time in seconds, continuing after the rise. */
		public double getFlightClipSeconds(float partialTicks) {
			// Flight time begins at the end of the rise clip and advances 0.07125 seconds per
			// tick. Example: 20 flight ticks give 2.28 + 20 × 0.07125 = 3.705 seconds.
			double rate = 0.07125;
			return 2.28
					+ ((double) flightTicks + partialTicks) * rate;
		}

		/** Current motion heading, falling back to the launch heading or the anchor's forward. */
		public Vector3d getFlightDirection() {
			Vector3d motion = func_213322_ci();
			if (motion.func_189985_c() > 1.0E-6) return motion.func_72432_b();
			return this.flightDirection != null ? this.flightDirection : getAnchorForward();
		}

		/**
		 * Heading used only by the visual head: blends from the authored release
		 * heading into the flight heading over the first ticks of flight.
		 */
		public Vector3d getVisualFlightDirection(float partialTicks) {
			Vector3d flight = getFlightDirection();
			WaterDragonRig.Model rig = WaterDragonRig.model();
			if (rig == null || !this.anchored || this.clientTrailDetached) return flight;
			// Progress runs from 0 to 1 over VISUAL_TURN_TICKS flight ticks.
			float progress = MathHelper.func_76131_a(
					(this.flightTicks + partialTicks) / VISUAL_TURN_TICKS,
					0.0F,
					1.0F);
			// Smoothstep easing, p²(3 − 2p). Example: after 1 tick, p = 0.25 and w = 0.0625 × 2.5
			// = 0.15625, so the heading is still about 84 percent authored.
			float w = progress * progress * (3.0F - 2.0F * progress);
			if (w >= 1.0F) return flight;
			// The authored heading is rotated from rig space into the world and blended linearly
			// with the flight heading. safeNormalize falls back to the flight heading when the
			// blend comes out near zero length.
			Vector3d authored = toWorldDirection(rig.releaseHeadForward);
			return WaterDragonCastHelper.safeNormalize(
					authored.func_186678_a(1.0F - w).func_178787_e(flight.func_186678_a(w)),
					flight);
		}

		/** Head pivot in rig space for the given world mouth position and heading. */
		public Vector3d headPivotLocal(Vector3d mouthWorld, Vector3d directionWorld) {
			// Both the mouth and the heading are taken into rig-local space before the rig
			// computes the pivot. Without a rig, the local mouth is returned as the pivot.
			WaterDragonRig.Model rig = WaterDragonRig.model();
			Vector3d mouth = toLocal(mouthWorld);
			return rig == null ? mouth
					: rig.headPivotFor(mouth, toLocalDirection(directionWorld));
		}

		/** Copy the small client-owned trail into a caller-owned scratch array. */
		public int copyClientTrail(double[][] out) {
			// Copies at most out.length points, newest first. Each out row must have room for
			// three values, and the return value tells the caller how many rows were filled.
			int count = Math.min(this.clientTrailCount, out.length);
			for (int i = 0; i < count; i++) {
				out[i][0] = this.clientTrail[i * 3];
				out[i][1] = this.clientTrail[i * 3 + 1];
				out[i][2] = this.clientTrail[i * 3 + 2];
			}
			return count;
		}

		public boolean isClientTrailDetached() {
			return this.clientTrailDetached;
		}

		public static int clientTrailCapacity() {
			return TRAIL_CAPACITY;
		}

		/**
		 * Called each flight tick before the superclass moves the entity, so the recorded pivot
		 * belongs to the position at the start of that tick. It does nothing until an anchor and a
		 * rig model both exist.
		 */
		private void recordClientTrail() {
			if (!this.anchored || WaterDragonRig.model() == null) return;
			// The pivot is computed with partial tick 0, so it uses the heading exactly at this
			// tick.
			Vector3d pivot = headPivotLocal(func_213303_ch(), getVisualFlightDirection(0.0F));
			if (this.clientTrailCount > 0) {
				double dx = pivot.field_72450_a - this.clientTrail[0];
				double dy = pivot.field_72448_b - this.clientTrail[1];
				double dz = pivot.field_72449_c - this.clientTrail[2];
				// The local distance is multiplied by the scale to compare in world blocks.
				// Example: at scale 2, a local step of 5 counts as 10 blocks, which is over 8, so
				// the trail restarts with count 0.
				if (Math.sqrt(dx * dx + dy * dy + dz * dz) * this.visualScale
						> TRAIL_JUMP_BLOCKS) {
					this.clientTrailCount = 0;
					this.clientTrailDetached = true;
				}
			}
			// Shifts every stored triple one slot toward the end, dropping the oldest, and frees
			// slot 0 for the new point.
			System.arraycopy(this.clientTrail, 0, this.clientTrail, 3,
					(TRAIL_CAPACITY - 1) * 3);
			this.clientTrail[0] = pivot.field_72450_a;
			this.clientTrail[1] = pivot.field_72448_b;
			this.clientTrail[2] = pivot.field_72449_c;
			// The count grows by one per tick and stops at 40. After a reset only the new point is
			// counted, even though older values remain in the array.
			this.clientTrailCount = Math.min(TRAIL_CAPACITY, this.clientTrailCount + 1);
		}

		/** Conservative frustum bounds for the charge and travel poses. */
		@Override
		public AxisAlignedBB func_184177_bl() {
			WaterDragonRig.Model rig = WaterDragonRig.model();
			if (rig == null || !this.anchored) return super.func_184177_bl();
			// The box is centred on the anchor while charging and follows the entity once
			// released.
			Vector3d center = isReleased()
					? func_213303_ch()
					: new Vector3d(this.anchorX, this.anchorY, this.anchorZ);
			// The released reach is the rig's body length plus 6, and the charging reach is the
			// rig's rise reach, both multiplied by the scale. Example: body length 10 at scale 2
			// widens a zero-size box by 32.
			double reach =
					(isReleased()
							? rig.bodyLength + 6.0
							: rig.riseReach) * this.visualScale;
			return new AxisAlignedBB(center, center).func_186662_g(reach);
		}

		/**
		 * Defined purely as "not released", so the waiting phase also counts as charging, and hit
		 * handlers ignore both.
		 */
		public boolean isCharging() {
			return !isReleased();
		}

		public boolean isReleased() {
			// True if either copy says released. Once the synced flag reaches the other side it
			// cannot be overridden by a stale local false.
			return this.released || this.field_70180_af.func_187225_a(RELEASED);
		}

		/**
		 * Prefers the stored caster UUID. If none is stored, it falls back to the UUID of
		 * func_234616_v_'s entity, and returns null when that is absent too.
		 */
		public UUID getChargeCasterUuid() {
			if (this.chargeCasterUuid != null) return this.chargeCasterUuid;
			Entity owner = func_234616_v_();
			return owner == null ? null : owner.func_110124_au();
		}

		/**
		 * Also sets func_203045_n to the opposite of released, which is the same flag prepare and
		 * tickCharge set to true and the flight tick sets to false.
		 */
		public void setReleased(boolean released) {
			this.released = released;
			this.field_70180_af.func_187227_b(RELEASED, released);
			func_203045_n(!released);
		}

		/**
		 * Takes the larger of the two copies. In the charging branch where field_72995_K is true,
		 * tickCharge advances only the local field, so the max keeps that side from falling back
		 * to an older synced value.
		 */
		public int getChargeTicks() {
			return Math.max(
					requireChargeTicks(this.chargeTicks, "local state"),
					requireChargeTicks(this.field_70180_af.func_187225_a(CHARGE_TICKS), "synced state"));
		}

		public void setChargeTicks(int ticks) {
			this.chargeTicks = requireChargeTicks(ticks, "assignment");
			this.field_70180_af.func_187227_b(CHARGE_TICKS, this.chargeTicks);
		}

		private static int requireChargeTicks(int ticks, String source) {
			if (ticks < 0 || ticks > 32) {
				throw new IllegalStateException("Invalid Water Dragon charge ticks from "
						+ source + ": " + ticks);
			}
			return ticks;
		}

		/**
		 * Released must be true exactly when charge equals 32. Examples: released with 31 ticks
		 * throws, and not released with 32 ticks throws.
		 */
		private static void requireReleaseChargeState(
				int chargeTicks, boolean released, String source) {
			int validatedCharge = requireChargeTicks(chargeTicks, source);
			boolean fullyCharged = validatedCharge == 32;
			if (released != fullyCharged) {
				throw new IllegalStateException("Water Dragon " + source
						+ " has an impossible released/charge state: released="
						+ released + ", chargeTicks=" + validatedCharge);
			}
		}

		/**
		 * Only negative ids are rejected here. Whether an id still refers to a live entity is left
		 * to resolveChargeCaster.
		 */
		private static int requireChargeCasterId(int casterId, String source) {
			if (casterId < 0) {
				throw new IllegalStateException("Invalid Water Dragon charge caster id from "
						+ source + ": " + casterId);
			}
			return casterId;
		}

		private static float requireLaunchSpeed(float speed, String source) {
			if (!Float.isFinite(speed) || speed <= 0.0F) {
				throw new IllegalStateException("Invalid Water Dragon launch speed from "
						+ source + ": " + speed);
			}
			return speed;
		}

		private static float requireLaunchInaccuracy(float inaccuracy, String source) {
			if (!Float.isFinite(inaccuracy) || inaccuracy < 0.0F) {
				throw new IllegalStateException("Invalid Water Dragon launch inaccuracy from "
						+ source + ": " + inaccuracy);
			}
			return inaccuracy;
		}

		/**
		 * Charge progress is defined to be the same as formation progress.
		 */
		public float getChargeProgress(float partialTicks) {
			return getFormationProgress(partialTicks);
		}

		/**
		 * Returns the charge as a fraction of 32. The partial tick is added only once the wait is
		 * over, because charge does not advance during the wait. Example: 16 ticks plus a partial
		 * tick of 0.5 gives 16.5 / 32 ≈ 0.516.
		 */
		public float getFormationProgress(float partialTicks) {
			if (isReleased()) {
				return 1F;
			}
			float localTicks = getChargeTicks();
			if (this.formationWaitTicks >= getFormationDelayTicks()) {
				localTicks += partialTicks;
			}
			return MathHelper.func_76131_a(localTicks / 32.0F, 0.0F, 1.0F);
		}

		/**
		 * A delay of 0 counts as already finished. Otherwise the result is (wait + partial) /
		 * delay, clamped to 0..1. Example: a wait of 3 with partial 0.5 and a delay of 7 gives
		 * 0.5.
		 */
		public float getFormationWaitProgress(float partialTicks) {
			int delay = getFormationDelayTicks();
			if (delay <= 0) return 1F;
			return MathHelper.func_76131_a(
					(this.formationWaitTicks + partialTicks) / delay,
					0.0F,
					1.0F);
		}

		/** Ticks since release, including partial ticks; zero while charging. */
		public float getFlightAge(float partialTicks) {
			return isReleased() ? Math.max(0.0F, this.flightTicks + partialTicks) : 0.0F;
		}

		/**
		 * Forge's NetworkHooks spawn packet is used so that writeSpawnData and readSpawnData take
		 * part in spawning.
		 */
		public IPacket<?> func_213297_N() {
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		/**
		 * Checks the phase invariant first, so an impossible released and charge combination
		 * throws instead of being saved.
		 */
		@Override
		public void func_213281_b(CompoundNBT compound) {
			requireReleaseChargeState(getChargeTicks(), isReleased(), "save write");
			// Re-applies the authored base before super writes its own data, so super writes while
			// the entity carries the authored base, not a value changed during a hit.
			NatureJutsuArrowDamageData.restoreAuthoredBase(
					this,
					this.authoredDirectDamage,
					4.0D);
			super.func_213281_b(compound);
			NatureJutsuArrowDamageData.writeAuthoredBase(
					compound,
					NBT_AUTHORED_DIRECT_DAMAGE,
					this.authoredDirectDamage,
					4.0D);
			// Each value goes through its getter, so the merged local or synced copy is what gets
			// saved.
			compound.func_74768_a(NBT_VISUAL_SEED, getWaterDragonSeed());
			compound.func_74768_a(NBT_CHARGE_TICKS, getChargeTicks());
			compound.func_74757_a(NBT_RELEASED, isReleased());
			compound.func_74768_a(NBT_DRAGON_INDEX, getDragonIndex());
			compound.func_74768_a(NBT_FORMATION_DELAY_TICKS, getFormationDelayTicks());
			// The wait is checked against the phase rule before it is written, so a finished
			// charge can only be saved with a full wait.
			compound.func_74768_a(
					NBT_FORMATION_WAIT_TICKS,
					requireFormationWaitState(
							this.formationWaitTicks,
							getFormationDelayTicks(),
							getChargeTicks(),
							isReleased(),
							"save write"));
			compound.func_74768_a(NBT_VOLLEY_SEED, getVolleySeed());
			// An invalid speed or inaccuracy is replaced by the defaults 3.0 and 0.0 instead of
			// being written.
			compound.func_74776_a(NBT_LAUNCH_SPEED,
					isValidLaunchSpeed(this.launchSpeed) ? this.launchSpeed : 3.0F);
			compound.func_74776_a(NBT_LAUNCH_INACCURACY,
					isValidLaunchInaccuracy(this.launchInaccuracy) ? this.launchInaccuracy : 0.0F);
			compound.func_74768_a(NBT_FLIGHT_TICKS, Math.max(0, this.flightTicks));
			// Anchor keys are written only after an anchor exists. If any of them is missing on
			// load, readAnchor falls back to the current position.
			if (this.anchored) {
				compound.func_74780_a(NBT_ANCHOR_X, this.anchorX);
				compound.func_74780_a(NBT_ANCHOR_Y, this.anchorY);
				compound.func_74780_a(NBT_ANCHOR_Z, this.anchorZ);
				compound.func_74776_a(NBT_ANCHOR_YAW, this.anchorYaw);
				compound.func_74776_a(NBT_VISUAL_SCALE, this.visualScale);
			}
			// Re-resolves the caster first, so the saved id and UUID belong to the entity that is
			// currently live, when one is found.
			refreshChargeCasterIdentity();
			if (this.chargeCasterId != NO_CHARGE_CASTER_ID) {
				compound.func_74768_a(NBT_CHARGE_CASTER_ID, this.chargeCasterId);
			}
			UUID casterUuid = getChargeCasterUuid();
			if (isUsableUuid(casterUuid)) {
				compound.func_186854_a(NBT_CHARGE_CASTER_UUID, casterUuid);
			}
			if (isUsableUuid(this.chargeTargetUuid)) {
				compound.func_186854_a(NBT_CHARGE_TARGET_UUID, this.chargeTargetUuid);
			}
		}

		/**
		 * Unlike readSpawnData, this loader never throws on bad values. A missing, wrongly typed
		 * or out-of-range entry falls back to a default, and the phase rules are repaired instead
		 * of enforced.
		 */
		@Override
		public void func_70037_a(CompoundNBT compound) {
			super.func_70037_a(compound);
			this.authoredDirectDamage = NatureJutsuArrowDamageData.readAuthoredBase(
					compound,
					NBT_AUTHORED_DIRECT_DAMAGE,
					4.0D,
					4.0D);
			NatureJutsuArrowDamageData.restoreAuthoredBase(
					this,
					this.authoredDirectDamage,
					4.0D);
			// A missing visual seed loads as 0, which makes the getter fall back to the synced
			// value.
			int savedVisualSeed = compound.func_150297_b(NBT_VISUAL_SEED, TAG_INT) ? compound.func_74762_e(NBT_VISUAL_SEED) : 0;
			int savedDragonIndex = readValidDragonIndex(compound, NBT_DRAGON_INDEX);
			int savedFormationDelay = readValidFormationDelay(compound, NBT_FORMATION_DELAY_TICKS);
			// A delay that does not match the index's expected volley delay resets both to index 0
			// and delay 0, rather than keeping a pair that the setters would reject.
			if (savedFormationDelay != WaterDragonCastHelper.getVolleyFormationDelay(savedDragonIndex)) {
				savedDragonIndex = 0;
				savedFormationDelay = 0;
			}
			int savedChargeTicks = readValidChargeTicks(compound, NBT_CHARGE_TICKS);
			boolean savedReleased = compound.func_150297_b(NBT_RELEASED, TAG_BYTE) && compound.func_74767_n(NBT_RELEASED);
			// Forces the phase invariant. A released dragon gets 32 charge ticks, and an
			// unreleased one saved at 32 restarts from 0.
			if (savedReleased) {
				savedChargeTicks = 32;
			} else if (savedChargeTicks == 32) {
				savedChargeTicks = 0;
			}
			setWaterDragonVisual(savedVisualSeed);
			setDragonIndex(savedDragonIndex);
			setFormationDelayTicks(savedFormationDelay);
			setVolleySeed(
					compound.func_150297_b(NBT_VOLLEY_SEED, TAG_INT)
							? compound.func_74762_e(NBT_VOLLEY_SEED)
							: 0);
			setChargeTicks(savedChargeTicks);
			setReleased(savedReleased);
			// The wait defaults to 0 for an unreleased dragon with no charge, and to the full
			// delay otherwise. A saved wait is used only while charge is 0 and only within 0 to
			// delay. Example: delay 10, saved wait 4 and charge 0 load as 4; the same save with
			// charge 12 loads as 10.
			int derivedFormationWait = !savedReleased && savedChargeTicks <= 0 ? 0 : savedFormationDelay;
			if (savedChargeTicks == 0
					&& compound.func_150297_b(NBT_FORMATION_WAIT_TICKS, TAG_INT)) {
				int savedFormationWait = compound.func_74762_e(NBT_FORMATION_WAIT_TICKS);
				if (savedFormationWait >= 0 && savedFormationWait <= savedFormationDelay) {
					derivedFormationWait = savedFormationWait;
				}
			}
			this.formationWaitTicks = derivedFormationWait;
			// Starts from the defaults, then takes the saved float only when it has the float tag
			// type and passes the same validity test used when saving.
			this.launchSpeed = 3.0F;
			if (compound.func_150297_b(NBT_LAUNCH_SPEED, TAG_FLOAT)) {
				float savedLaunchSpeed = compound.func_74760_g(NBT_LAUNCH_SPEED);
				if (isValidLaunchSpeed(savedLaunchSpeed)) this.launchSpeed = savedLaunchSpeed;
			}
			this.launchInaccuracy = 0.0F;
			if (compound.func_150297_b(NBT_LAUNCH_INACCURACY, TAG_FLOAT)) {
				float savedLaunchInaccuracy = compound.func_74760_g(NBT_LAUNCH_INACCURACY);
				if (isValidLaunchInaccuracy(savedLaunchInaccuracy)) {
					this.launchInaccuracy = savedLaunchInaccuracy;
				}
			}
			this.flightTicks = compound.func_150297_b(NBT_FLIGHT_TICKS, TAG_INT)
					? Math.max(0, compound.func_74762_e(NBT_FLIGHT_TICKS))
					: 0;
			// Must run after the entity position has been read by super, because its fallback
			// anchors at the current coordinates and yaw.
			readAnchor(compound);
			int savedCasterId = compound.func_150297_b(NBT_CHARGE_CASTER_ID, TAG_INT) ? compound.func_74762_e(NBT_CHARGE_CASTER_ID) : NO_CHARGE_CASTER_ID;
			this.chargeCasterId = savedCasterId >= 0 ? savedCasterId : NO_CHARGE_CASTER_ID;
			// Tries the class's own caster key first, then the superclass owner key. A malformed
			// or unusable value counts as absent.
			this.chargeCasterUuid = readOptionalUuid(compound, NBT_CHARGE_CASTER_UUID);
			if (this.chargeCasterUuid == null) {
				this.chargeCasterUuid = readOptionalUuid(compound, VANILLA_OWNER_UUID);
			}
			this.chargeTargetUuid = readOptionalUuid(compound, NBT_CHARGE_TARGET_UUID);
			// Drops any cached reference, then re-resolves the caster from the loaded id and UUID.
			this.chargeCaster = null;
			refreshChargeCasterIdentity();
		}

		/**
		 * The write order here must match readSpawnData field for field, and the reader rejects
		 * trailing bytes. Order: seed, charge, released, index, delay, wait, volley seed, caster
		 * id, caster flag and UUID, target flag and UUID, anchor xyz, yaw, scale, flight ticks.
		 */
		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			int spawnChargeTicks = getChargeTicks();
			boolean spawnReleased = isReleased();
			requireReleaseChargeState(spawnChargeTicks, spawnReleased, "spawn write");
			// The caster is sent only when one resolves and has a usable UUID. Otherwise the id
			// slot carries 0 and the flag is false, and the reader maps that to
			// NO_CHARGE_CASTER_ID.
			Entity resolvedCaster = resolveChargeCaster();
			boolean hasResolvedCaster = resolvedCaster != null
					&& isUsableUuid(resolvedCaster.func_110124_au());
			int spawnCasterId = hasResolvedCaster ? resolvedCaster.func_145782_y() : NO_CHARGE_CASTER_ID;
			UUID spawnCasterUuid = hasResolvedCaster ? resolvedCaster.func_110124_au() : null;
			buffer.writeInt(getWaterDragonSeed());
			buffer.writeInt(spawnChargeTicks);
			buffer.writeBoolean(spawnReleased);
			buffer.func_150787_b(getDragonIndex());
			buffer.func_150787_b(getFormationDelayTicks());
			buffer.func_150787_b(
					requireFormationWaitState(
							this.formationWaitTicks,
							getFormationDelayTicks(),
							spawnChargeTicks,
							spawnReleased,
							"spawn write"));
			buffer.writeInt(getVolleySeed());
			buffer.func_150787_b(
					hasResolvedCaster ? requireChargeCasterId(spawnCasterId, "spawn write") : 0);
			buffer.writeBoolean(hasResolvedCaster);
			if (hasResolvedCaster) buffer.func_179252_a(spawnCasterUuid);
			buffer.writeBoolean(this.chargeTargetUuid != null);
			if (this.chargeTargetUuid != null) buffer.func_179252_a(this.chargeTargetUuid);
			// The reader's setAnchor rejects nothing that a valid anchor holds, so an unanchored
			// projectile is anchored here, at its own position and yaw with scale 1, before the
			// anchor is written. This also changes the sending entity's own state.
			if (!this.anchored) {
				setAnchor(func_226277_ct_(), func_226278_cu_(), func_226281_cx_(),
						this.field_70177_z, 1.0F);
			}
			buffer.writeDouble(this.anchorX);
			buffer.writeDouble(this.anchorY);
			buffer.writeDouble(this.anchorZ);
			buffer.writeFloat(this.anchorYaw);
			buffer.writeFloat(this.visualScale);
			buffer.func_150787_b(Math.max(0, this.flightTicks));
		}

		/**
		 * Every value is read and checked before anything is assigned, so a bad packet throws
		 * without leaving the entity half updated. The checks repeat the phase and ordinal rules
		 * used on the writing side.
		 */
		@Override
		public void readSpawnData(PacketBuffer buffer) {
			int visualSeed = buffer.readInt();
			int chargeTicks = requireChargeTicks(buffer.readInt(), "spawn packet");
			boolean released = buffer.readBoolean();
			requireReleaseChargeState(chargeTicks, released, "spawn packet");
			int dragonIndex = requireDragonIndex(buffer.func_150792_a(), "spawn packet");
			int formationDelayTicks = requireFormationDelayForDragon(
					requireFormationDelayTicks(buffer.func_150792_a(), "spawn packet"),
					dragonIndex,
					"spawn packet");
			int formationWaitTicks = requireFormationWaitState(
					buffer.func_150792_a(),
					formationDelayTicks,
					chargeTicks,
					released,
					"spawn packet");
			int volleySeed = buffer.readInt();
			// The raw id is checked for negativity even when the caster flag turns out false,
			// because the id is always written before the flag.
			int encodedChargeCasterId = buffer.func_150792_a();
			if (encodedChargeCasterId < 0) {
				throw new IllegalStateException("Invalid Water Dragon charge caster id from spawn packet: "
						+ encodedChargeCasterId);
			}
			boolean hasChargeCaster = buffer.readBoolean();
			int chargeCasterId = hasChargeCaster
					? requireChargeCasterId(encodedChargeCasterId, "spawn packet")
					: NO_CHARGE_CASTER_ID;
			UUID chargeCasterUuid = hasChargeCaster
					? requireUuid(buffer.func_179253_g(), "spawn packet caster UUID")
					: null;
			UUID chargeTargetUuid = buffer.readBoolean()
					? requireUuid(buffer.func_179253_g(), "spawn packet target UUID")
					: null;
			double anchorX = buffer.readDouble();
			double anchorY = buffer.readDouble();
			double anchorZ = buffer.readDouble();
			float anchorYaw = buffer.readFloat();
			float visualScale = buffer.readFloat();
			int flightTicks = buffer.func_150792_a();
			// The whole buffer has now been read. Any remaining bytes mean the write and read
			// orders disagree, and that is treated as an error.
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Water Dragon spawn data");
			if (flightTicks < 0) {
				throw new IllegalStateException("Invalid Water Dragon flight ticks from spawn packet: "
						+ flightTicks);
			}
			// setAnchor is the first assignment and still validates the scale and finiteness.
			// Later, the index is assigned before the delay so that the delay's ordinal check
			// passes.
			setAnchor(anchorX, anchorY, anchorZ, anchorYaw, visualScale);
			this.flightTicks = flightTicks;
			setWaterDragonVisual(visualSeed);
			setChargeTicks(chargeTicks);
			setReleased(released);
			setDragonIndex(dragonIndex);
			setFormationDelayTicks(formationDelayTicks);
			setVolleySeed(volleySeed);
			this.formationWaitTicks = formationWaitTicks;
			this.chargeCasterId = chargeCasterId;
			this.chargeCasterUuid = chargeCasterUuid;
			this.chargeTargetUuid = chargeTargetUuid;
		}

		/**
		 * The saved anchor is used only when all four keys have the expected tag types, every
		 * value is finite and the scale lies within 0.1 to 4.0. Any failure falls back to the
		 * current position with scale 1.
		 */
		private void readAnchor(CompoundNBT compound) {
			float scale = compound.func_150297_b(NBT_VISUAL_SCALE, TAG_FLOAT)
					? compound.func_74760_g(NBT_VISUAL_SCALE) : 1.0F;
			if (compound.func_150297_b(NBT_ANCHOR_X, TAG_DOUBLE)
					&& compound.func_150297_b(NBT_ANCHOR_Y, TAG_DOUBLE)
					&& compound.func_150297_b(NBT_ANCHOR_Z, TAG_DOUBLE)
					&& compound.func_150297_b(NBT_ANCHOR_YAW, TAG_FLOAT)
					&& Double.isFinite(compound.func_74769_h(NBT_ANCHOR_X))
					&& Double.isFinite(compound.func_74769_h(NBT_ANCHOR_Y))
					&& Double.isFinite(compound.func_74769_h(NBT_ANCHOR_Z))
					&& Float.isFinite(compound.func_74760_g(NBT_ANCHOR_YAW))
					&& scale >= MIN_VISUAL_SCALE && scale <= MAX_VISUAL_SCALE) {
				setAnchor(
						compound.func_74769_h(NBT_ANCHOR_X),
						compound.func_74769_h(NBT_ANCHOR_Y),
						compound.func_74769_h(NBT_ANCHOR_Z),
						compound.func_74760_g(NBT_ANCHOR_YAW),
						scale);
				return;
			}
			// No valid saved anchor: anchor at the current position and yaw.
			setAnchor(func_226277_ct_(), func_226278_cu_(), func_226281_cx_(), this.field_70177_z, 1.0F);
		}

		/**
		 * Lenient readers: a missing or wrongly typed key and any out-of-range value all yield 0,
		 * unlike the strict require methods, which throw.
		 */
		private static int readValidChargeTicks(CompoundNBT compound, String key) {
			if (!compound.func_150297_b(key, TAG_INT)) return 0;
			int value = compound.func_74762_e(key);
			return value < 0 || value > 32 ? 0 : value;
		}

		private static int readValidDragonIndex(CompoundNBT compound, String key) {
			if (!compound.func_150297_b(key, TAG_INT)) return 0;
			int value = compound.func_74762_e(key);
			return value < 0 || value >= MAX_SPAWN_VOLLEY_COUNT ? 0 : value;
		}

		private static int readValidFormationDelay(CompoundNBT compound, String key) {
			if (!compound.func_150297_b(key, TAG_INT)) return 0;
			int value = compound.func_74762_e(key);
			int maxDelay = 35;
			return value < 0 || value > maxDelay ? 0 : value;
		}

		/**
		 * Returns null instead of throwing when the key is absent, the stored value cannot be
		 * parsed, or isUsableUuid rejects it.
		 */
		private static UUID readOptionalUuid(CompoundNBT compound, String key) {
			if (!compound.func_186855_b(key)) return null;
			try {
				UUID value = compound.func_186857_a(key);
				return isUsableUuid(value) ? value : null;
			} catch (IllegalArgumentException ignored) {
				return null;
			}
		}

		/**
		 * Rejects null and the UUID whose two 64-bit halves are both zero.
		 */
		private static boolean isUsableUuid(UUID uuid) {
			return uuid != null && (uuid.getMostSignificantBits() != 0L || uuid.getLeastSignificantBits() != 0L);
		}

		private static boolean isValidLaunchSpeed(float speed) {
			return Float.isFinite(speed) && speed > 0.0F;
		}

		private static boolean isValidLaunchInaccuracy(float inaccuracy) {
			return Float.isFinite(inaccuracy) && inaccuracy >= 0.0F;
		}

		private static UUID requireUuid(UUID uuid, String source) {
			if (uuid == null) {
				throw new IllegalStateException("Water Dragon " + source + " is missing.");
			}
			return uuid;
		}

		/**
		 * The item is always the empty stack, both here and for func_184550_j below.
		 */
		@OnlyIn(Dist.CLIENT)
		public ItemStack getItem() {
			return ItemStack.field_190927_a;
		}

		@Override
		protected ItemStack func_184550_j() {
			return ItemStack.field_190927_a;
		}

		@Override
		public void func_70100_b_(PlayerEntity entity) {
			// Never allow an arrow pickup.
		}

		@Override
		protected void func_184548_a(LivingEntity entity) {
			// Undo the vanilla arrow count the hit adds to the target.
			super.func_184548_a(entity);
			entity.func_85034_r(entity.func_85035_bI() - 1);
		}

		/**
		 * Does nothing once released. Otherwise it moves to the release point, aims, marks the
		 * projectile released and launches it. Without a living caster, either passed in or
		 * resolved, it ends with func_70106_y instead.
		 */
		public void releaseFromCaster(Entity caster) {
			if (isReleased()) return;
			Entity releaseCaster = caster instanceof LivingEntity && caster.func_70089_S()
					? caster
					: resolveChargeCaster();
			if (!(releaseCaster instanceof LivingEntity)) {
				func_70106_y();
				return;
			}

			Vector3d look = WaterDragonCastHelper.safeNormalize(
					((LivingEntity) releaseCaster).func_70040_Z(), new Vector3d(0.0D, 0.0D, 1.0D));
			// The position is moved before the aim is computed, because getTargetLaunchDirection
			// measures from the projectile's current position.
			Vector3d start = getReleasePoint((LivingEntity) releaseCaster);
			func_70107_b(start.field_72450_a, start.field_72448_b, start.field_72449_c);
			Vector3d launchDirection = getTargetLaunchDirection((LivingEntity) releaseCaster, look);
			this.flightDirection = launchDirection;
			this.flightTicks = 0;
			this.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
			// Charge is set to 32 before released becomes true, keeping the invariant checked on
			// save and on the spawn write.
			setChargeTicks(32);
			setReleased(true);
			this.field_70254_i = false;
			this.field_70249_b = 0;
			func_189654_d(true);
			func_203045_n(false);
			func_213293_j(0.0D, 0.0D, 0.0D);
			// The launch uses the speed and inaccuracy captured at preparation. The motion is
			// zeroed first so the launch velocity replaces any leftover motion instead of adding
			// to it.
			func_70186_c(launchDirection.field_72450_a, launchDirection.field_72448_b, launchDirection.field_72449_c,
					this.launchSpeed, this.launchInaccuracy);
			setRotationFromDirection(launchDirection);
			this.field_70160_al = true;
			this.field_70133_I = true;
			// The release sound plays only when field_72995_K is false, at volume 0.72 and a pitch
			// drawn between 0.72 and 0.86.
			if (!this.field_70170_p.field_72995_K) {
				WaterDragonCastHelper.playProjectileReleaseSound(
						this.field_70170_p,
						this,
						func_226277_ct_(),
						func_226278_cu_(),
						func_226281_cx_(),
						0.72F,
						0.72F
								+ this.field_70146_Z.nextFloat()
										* 0.14F);
			}
		}

		/**
		 * Ignored during the wait and the charge. When field_72995_K is false, the hit is also
		 * skipped if the owner is no longer live, or if a severing jutsu entity hits something it
		 * may not affect.
		 */
		@Override
		public void func_213868_a(EntityRayTraceResult entityRayTraceResult) {
			if (isCharging()) return;
			if (!this.field_70170_p.field_72995_K
					&& JutsuOwnerLifecycle.getLiveProjectileOwner(this) == null) {
				return;
			}
			if (!this.field_70170_p.field_72995_K
					&& ClanMissionSystem.isSeveringSaiJutsuEntity(this)
					&& (!(entityRayTraceResult.func_216348_a() instanceof LivingEntity)
							|| !ClanMissionSystem.canAffect(
									this,
									(LivingEntity) entityRayTraceResult.func_216348_a()))) {
				return;
			}
			// The impact direction points back against the motion. With near-zero motion it is
			// straight up.
			Vector3d impactDirection = func_213322_ci().func_189985_c() > 1.0E-5
					? func_213322_ci().func_72432_b().func_186678_a(-1.0D)
					: new Vector3d(0.0D, 1.0D, 0.0D);
			// The tiered direct damage is applied only for the super hit call. The finally block
			// puts the authored base back even if super throws, so the next hit or save starts
			// from the authored value.
			if (!this.field_70170_p.field_72995_K) {
				func_70239_b(getWaterDragonDirectDamage());
			}
			try {
				super.func_213868_a(entityRayTraceResult);
			} finally {
				NatureJutsuArrowDamageData.restoreAuthoredBase(
						this,
						this.authoredDirectDamage,
						4.0D);
			}
			// After the superclass hit, the water impact is applied at the current position, the
			// severing registration is dropped, and the projectile ends with func_70106_y.
			if (!this.field_70170_p.field_72995_K) {
				WaterDragonCastHelper.applyEntityImpact(this.field_70170_p, func_226277_ct_(), func_226278_cu_(),
						func_226281_cx_(), func_234616_v_(), entityRayTraceResult.func_216348_a(), impactDirection,
						this);
				ClanMissionSystem.unregisterSeveringSaiJutsuEntity(this);
				func_70106_y();
			}
		}

		/**
		 * Block hits are ignored while charging. Otherwise, after super, the impact is applied at
		 * the hit point and the projectile ends.
		 */
		@Override
		public void func_230299_a_(BlockRayTraceResult blockRayTraceResult) {
			if (isCharging()) return;
			super.func_230299_a_(blockRayTraceResult);
			if (!this.field_70170_p.field_72995_K) {
				Vector3d hit = blockRayTraceResult.func_216347_e();
				Direction face = blockRayTraceResult.func_216354_b();
				// The impact direction is the unit normal of the face that was hit.
				Vector3d impactDirection = new Vector3d(face.func_82601_c(), face.func_96559_d(), face.func_82599_e());
				WaterDragonCastHelper.applyBlockImpact(this.field_70170_p, hit.field_72450_a, hit.field_72448_b,
						hit.field_72449_c, func_234616_v_(), impactDirection, this);
				ClanMissionSystem.unregisterSeveringSaiJutsuEntity(this);
				func_70106_y();
			}
		}

		/**
		 * The tick order matters. Severing checks come first, then charging is handled by
		 * tickCharge alone; released flight then checks the owner, records the trail before super
		 * moves the entity, and counts flight ticks after the move.
		 */
		@Override
		public void func_70071_h_() {
			// A severing entity that is no longer the current one is unregistered and ended before
			// any other work.
			if (!this.field_70170_p.field_72995_K
					&& ClanMissionSystem.isSeveringSaiJutsuEntity(this)
					&& !ClanMissionSystem.isCurrentSeveringSaiJutsuEntity(this)) {
				ClanMissionSystem.unregisterSeveringSaiJutsuEntity(this);
				func_70106_y();
				return;
			}
			if (isCharging()) {
				tickCharge();
				return;
			}
			if (!this.field_70170_p.field_72995_K
					&& JutsuOwnerLifecycle.getLiveProjectileOwner(this) == null) {
				ClanMissionSystem.unregisterSeveringSaiJutsuEntity(this);
				func_70106_y();
				return;
			}

			this.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
			func_203045_n(false);
			// If the lifecycle helper reports the projectile invalid, the tick stops here, before
			// any movement.
			if (JutsuProjectileLifecycle.removeIfInvalid(this)) return;
			if (this.field_70170_p.field_72995_K) recordClientTrail();
			super.func_70071_h_();
			// Re-applied after super so the flag stays set for the next tick whatever the
			// superclass did with it.
			func_189654_d(true);
			this.flightTicks++;
			// The stored heading is refreshed only when the squared motion is above 1e-6, so a
			// stalled projectile keeps its last real heading.
			if (func_213322_ci().func_189985_c() > 1.0E-6) {
				this.flightDirection = func_213322_ci().func_72432_b();
			}
			if (this.field_70170_p.field_72995_K) {
				spawnClientTrail();
			} else if (this.field_70254_i || this.flightTicks > 74) {
				ClanMissionSystem.unregisterSeveringSaiJutsuEntity(this);
				func_70106_y();
			}
		}

		/**
		 * Each tick first pins the projectile in place and clears the fields the flight tick uses.
		 * It then either advances the wait or advances the charge. Example: with a delay of 6,
		 * ticks 1 to 6 only count the wait, charge 1 comes on tick 7, and charge 32 (release)
		 * comes on tick 38.
		 */
		private void tickCharge() {
			if (!this.field_70170_p.field_72995_K
					&& ClanMissionSystem.isSeveringSaiJutsuEntity(this)
					&& !ClanMissionSystem.isCurrentSeveringSaiJutsuCharge(this)) {
				ClanMissionSystem.unregisterSeveringSaiJutsuEntity(this);
				func_70106_y();
				return;
			}
			func_203045_n(true);
			func_189654_d(true);
			this.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
			func_213293_j(0.0D, 0.0D, 0.0D);
			Entity caster = resolveChargeCaster();
			this.field_70254_i = false;
			this.field_70249_b = 0;
			this.field_70143_R = 0.0F;
			// During the wait the charge is held at 0 and the pose stays at the start of the rise.
			if (this.formationWaitTicks < getFormationDelayTicks()) {
				this.formationWaitTicks++;
				setChargeTicks(0);
				updateRisePosition(0.0F);
				return;
			}
			// Where field_72995_K is true, only the local charge field advances, capped at 32. It
			// is not synced and needs no caster, so the animation keeps moving between synced
			// updates.
			if (this.field_70170_p.field_72995_K) {
				this.chargeTicks = Math.min(32, getChargeTicks() + 1);
				updateRisePosition(this.chargeTicks);
				spawnClientRiseSpray();
			} else if (caster instanceof LivingEntity && caster.func_70089_S()) {
				int nextCharge = Math.min(32, getChargeTicks() + 1);
				setChargeTicks(nextCharge);
				updateRisePosition(nextCharge);
				if (nextCharge == WaterDragonCastHelper.emergeTick()) {
					WaterDragonCastHelper.shakeEmergence(this, getEmergencePoint());
				}
				if (nextCharge >= 32) releaseFromCaster(caster);
			} else {
				ClanMissionSystem.unregisterSeveringSaiJutsuEntity(this);
				func_70106_y();
			}
		}

		/**
		 * Up to three spray particles per tick at inner joints, and a foam particle on even ticks
		 * near the tail end. Each particle must first pass the ambient visual budget.
		 */
		private void spawnClientTrail() {
			double[][] joints = this.clientJoints;
			if (joints == null || joints.length < 3) return;
			Vector3d direction = getFlightDirection();
			int seed = getWaterDragonSeed();
			int age = this.flightTicks;
			for (int i = 0; i < 3; i++) {
				// Picks an inner joint by hashing seed, age and slot. Example: with 10 joints the
				// index is 1 plus a value mod 8, so joints 1 to 8, never the first or last.
				int joint = 1 + Math.floorMod(seed * 31 + age * 7 + i * 11, joints.length - 2);
				double[] p = joints[joint];
				if (!JutsuVisualBudget.tryConsumeAmbient(this.field_70170_p, new Vector3d(p[0], p[1], p[2]),
						seed + age * 13 + i)) {
					continue;
				}
				// The angle spreads the three sprays around the body. The outward speed scales
				// with the visual scale, and the drift runs opposite the flight direction.
				double angle = (age * 1.7 + i * 2.1 + (seed & 15)) % (Math.PI * 2.0);
				double out = 0.05 * this.visualScale;
				this.field_70170_p.func_195594_a(
						WaterDragonSprayParticle.particle,
						p[0], p[1], p[2],
						-direction.field_72450_a * 0.04 + Math.cos(angle) * out,
						0.03 + Math.sin(angle) * out * 0.6,
						-direction.field_72449_c * 0.04 + Math.sin(angle) * out);
			}
			if ((age & 1) == 0) {
				// Counts back 0 to 3 slots from the last joint, chosen by age plus seed.
				double[] tail = joints[joints.length - 1 - Math.floorMod(age + seed, 4)];
				if (JutsuVisualBudget.tryConsumeAmbient(this.field_70170_p, new Vector3d(tail[0], tail[1], tail[2]),
						seed + age)) {
					this.field_70170_p.func_195594_a(
							WaterDragonFoamParticle.particle,
							tail[0], tail[1], tail[2],
							-direction.field_72450_a * 0.02, 0.012, -direction.field_72449_c * 0.02);
				}
			}
		}

		/**
		 * Spray starts only once the charge reaches the emergence tick. Each tick it tries two
		 * joints; the first emits spray and the second foam.
		 */
		private void spawnClientRiseSpray() {
			double[][] joints = this.clientJoints;
			if (joints == null || joints.length < 3
					|| getChargeTicks() < WaterDragonCastHelper.emergeTick()) {
				return;
			}
			int seed = getWaterDragonSeed();
			int age = getChargeTicks();
			for (int i = 0; i < 2; i++) {
				// Any joint may be picked here, including the ends, unlike the flight trail.
				int joint = Math.floorMod(seed * 17 + age * 5 + i * 13, joints.length);
				double[] p = joints[joint];
				// Joints lower than 0.3 blocks above the anchor are skipped, so no particles come
				// from below the surface level.
				if (p[1] < this.anchorY + 0.3
						|| !JutsuVisualBudget.tryConsumeAmbient(this.field_70170_p,
								new Vector3d(p[0], p[1], p[2]), seed + age * 7 + i)) {
					continue;
				}
				double angle = (age * 2.3 + i * 3.1) % (Math.PI * 2.0);
				this.field_70170_p.func_195594_a(
						i == 0 ? WaterDragonSprayParticle.particle : WaterDragonFoamParticle.particle,
						p[0], p[1], p[2],
						Math.cos(angle) * 0.05, -0.02, Math.sin(angle) * 0.05);
			}
		}

		/**
		 * Places the entity at the rig mouth for the rise time derived from the given charge ticks
		 * and faces it along the anchor forward. Without a rig it uses a fixed height of 4.22
		 * above the anchor.
		 */
		private void updateRisePosition(float chargeTicks) {
			if (!this.anchored) return;
			WaterDragonRig.Model rig = WaterDragonRig.model();
			Vector3d mouth = rig == null
					? new Vector3d(0.0, 4.220000000000001, 0.0)
					: rig.mouth(WaterDragonCastHelper.riseClipSeconds(chargeTicks));
			Vector3d position = rig == null
					? new Vector3d(this.anchorX, this.anchorY + mouth.field_72448_b, this.anchorZ)
					: toWorld(mouth);
			func_70107_b(position.field_72450_a, position.field_72448_b, position.field_72449_c);
			setRotationFromDirection(getAnchorForward());
		}

		/**
		 * The preferred point is the rig's release mouth, or 2.6 above the caster's
		 * func_226280_cw_ when there is no rig or anchor. It is used directly if the world reports
		 * the shifted box as free. Otherwise the eye-to-point ray decides whether to pull the
		 * point back.
		 */
		private Vector3d getReleasePoint(LivingEntity caster) {
			WaterDragonRig.Model rig = WaterDragonRig.model();
			Vector3d desired = rig == null || !this.anchored
					? new Vector3d(caster.func_226277_ct_(),
							caster.func_226280_cw_() + 2.6,
							caster.func_226281_cx_())
					: toWorld(rig.releaseMouth);
			// The current bounding box is moved by the offset from the current position to the
			// desired point, so the test covers the projectile's real size at that spot.
			AxisAlignedBB core = func_174813_aQ().func_191194_a(desired.func_178788_d(func_213303_ch()));
			if (this.field_70170_p.func_226665_a__(this, core)) return desired;
			// Traces from the caster eye against block colliders, ignoring fluids. A miss keeps
			// the desired point.
			Vector3d eye = caster.func_174824_e(1.0F);
			RayTraceResult hit = this.field_70170_p.func_217299_a(
					new RayTraceContext(eye, desired,
							RayTraceContext.BlockMode.COLLIDER,
							RayTraceContext.FluidMode.NONE,
							caster));
			if (hit.func_216346_c() == RayTraceResult.Type.MISS) {
				return desired;
			}
			// On a hit, the start is set 0.6 blocks back from the hit point toward the eye. With a
			// degenerate direction, the fallback moves it downward.
			Vector3d back = WaterDragonCastHelper.safeNormalize(
					eye.func_178788_d(desired),
					new Vector3d(0.0D, -1.0D, 0.0D));
			return hit.func_216347_e().func_178787_e(back.func_186678_a(0.6D));
		}

		/**
		 * Aims at the captured target unless it is absent, dead, or blocked by the party PvP
		 * check. In those cases it aims at whatever the caster's crosshair points to, measured
		 * from the projectile's own position.
		 */
		private Vector3d getTargetLaunchDirection(LivingEntity caster, Vector3d fallback) {
			LivingEntity target = resolveChargeTarget();
			if (target == null
					|| ShinobiPartyRelations.shouldBlockVillagePvpProtectionAndNotify(caster, target)) {
				if (caster != null) {
					Vector3d look = WaterDragonCastHelper.safeNormalize(
							fallback,
							new Vector3d(0.0D, 0.0D, 1.0D));
					Vector3d aimPoint = getCrosshairAimPoint(caster, look);
					return WaterDragonCastHelper.safeNormalize(
							aimPoint.func_178788_d(func_213303_ch()),
							look);
				}
				return WaterDragonCastHelper.safeNormalize(fallback, new Vector3d(0.0D, 0.0D, 1.0D));
			}
			// Aims at 0.62 of func_70047_e above the target's base y, taken relative to the
			// projectile's current position, so it must run after the release move.
			Vector3d aim = new Vector3d(
					target.func_226277_ct_() - func_226277_ct_(),
					target.func_226278_cu_() + target.func_70047_e() * 0.62D - func_226278_cu_(),
					target.func_226281_cx_() - func_226281_cx_());
			return WaterDragonCastHelper.safeNormalize(aim, fallback);
		}

		/**
		 * Casts 48 blocks along the look, clipped at the first block collider, then sweeps for
		 * living entities along that segment. It returns the first entity's point 0.55 of its
		 * func_213302_cg up, or else the segment end.
		 */
		private Vector3d getCrosshairAimPoint(LivingEntity caster, Vector3d look) {
			Vector3d eye = caster.func_174824_e(1.0F);
			Vector3d end = eye.func_178787_e(
					look.func_186678_a(48.0D));

			RayTraceResult block = this.field_70170_p.func_217299_a(
					new RayTraceContext(eye, end,
							RayTraceContext.BlockMode.COLLIDER,
							RayTraceContext.FluidMode.NONE,
							caster));
			if (block.func_216346_c() != RayTraceResult.Type.MISS) {
				end = block.func_216347_e();
			}

			// The sweep box is the caster's box stretched along the whole segment and widened by
			// 1.
			AxisAlignedBB sweep = caster.func_174813_aQ()
					.func_216361_a(end.func_178788_d(eye))
					.func_186662_g(1.0D);
			// The filter skips the caster itself, every Water Dragon projectile (including the
			// other dragons of the volley), entities for which func_70089_S is false, and entities
			// for which func_175149_v is true.
			EntityRayTraceResult body = ProjectileHelper.func_221269_a(
					this.field_70170_p,
					caster,
					eye,
					end,
					sweep,
					candidate -> candidate instanceof LivingEntity
							&& candidate.func_70089_S()
							&& !candidate.func_175149_v()
							&& candidate != caster
							&& !(candidate instanceof WaterDragonProjectile));
			if (body != null) {
				Entity target = body.func_216348_a();
				return target.func_213303_ch().func_72441_c(
						0.0D,
						target.func_213302_cg() * 0.55D,
						0.0D);
			}
			return end;
		}

		/**
		 * Lookup by UUID runs only in a ServerWorld, so elsewhere this returns null, and the
		 * launch then falls back to crosshair aim.
		 */
		private LivingEntity resolveChargeTarget() {
			if (this.chargeTargetUuid == null || !(this.field_70170_p instanceof ServerWorld)) {
				return null;
			}
			Entity entity = ((ServerWorld) this.field_70170_p)
					.func_217461_a(this.chargeTargetUuid);
			return entity instanceof LivingEntity && entity.func_70089_S() ? (LivingEntity) entity : null;
		}

		/**
		 * Resolves the caster through up to four sources in order, and caches whichever one
		 * succeeds. The sources are the cached reference (if its UUID matches), the stored id
		 * (only when a UUID is stored and matches), a UUID search in a ServerWorld, and the
		 * superclass owner.
		 */
		private Entity resolveChargeCaster() {
			if (JutsuOwnerLifecycle.getLiveLivingOwner(this.field_70170_p, this.chargeCaster) != null
					&& (this.chargeCasterUuid == null
							|| this.chargeCasterUuid.equals(this.chargeCaster.func_110124_au()))) {
				return this.chargeCaster;
			}

			// An id found without a matching stored UUID is not accepted, because entity ids can
			// be reused by other entities.
			Entity byId = this.chargeCasterId >= 0 && this.field_70170_p != null
					? this.field_70170_p.func_73045_a(this.chargeCasterId)
					: null;
			if (this.chargeCasterUuid != null
					&& JutsuOwnerLifecycle.getLiveLivingOwner(this.field_70170_p, byId) != null
					&& this.chargeCasterUuid.equals(byId.func_110124_au())) {
				this.chargeCaster = byId;
				return byId;
			}

			// The id is refreshed too, so later lookups by id find the entity again.
			if (this.chargeCasterUuid != null
					&& this.field_70170_p instanceof ServerWorld) {
				Entity byUuid = JutsuOwnerLifecycle.findLiveLivingOwner(
						(ServerWorld) this.field_70170_p,
						this.chargeCasterUuid);
				if (byUuid != null) {
					this.chargeCaster = byUuid;
					this.chargeCasterId = byUuid.func_145782_y();
					return byUuid;
				}
			}

			// The last resort adopts the owner's id and UUID, replacing a stored UUID that no
			// longer matched anything.
			Entity owner = func_234616_v_();
			if (JutsuOwnerLifecycle.getLiveLivingOwner(this.field_70170_p, owner) != null) {
				this.chargeCaster = owner;
				this.chargeCasterId = owner.func_145782_y();
				this.chargeCasterUuid = owner.func_110124_au();
				return owner;
			}
			return null;
		}

		/**
		 * Copies the resolved caster's reference, id and UUID into the fields. When nothing
		 * resolves, the old values are kept.
		 */
		private void refreshChargeCasterIdentity() {
			Entity resolvedCaster = resolveChargeCaster();
			if (resolvedCaster != null) {
				this.chargeCaster = resolvedCaster;
				this.chargeCasterId = resolvedCaster.func_145782_y();
				this.chargeCasterUuid = resolvedCaster.func_110124_au();
			}
		}

		/**
		 * Yaw comes from func_181159_b of x against z, and pitch from y against the horizontal
		 * length, both converted to degrees. The same angles are written to field_70126_B and
		 * field_70127_C so both pairs agree.
		 */
		private void setRotationFromDirection(Vector3d direction) {
			Vector3d look = WaterDragonCastHelper.safeNormalize(direction, new Vector3d(0.0D, 0.0D, 1.0D));
			float horizontal = MathHelper.func_76133_a(look.field_72450_a * look.field_72450_a
					+ look.field_72449_c * look.field_72449_c);
			this.field_70177_z = (float) (MathHelper.func_181159_b(look.field_72450_a, look.field_72449_c)
					* (180F / (float) Math.PI));
			this.field_70125_A = (float) (MathHelper.func_181159_b(look.field_72448_b, horizontal)
					* (180F / (float) Math.PI));
			this.field_70126_B = this.field_70177_z;
			this.field_70127_C = this.field_70125_A;
		}
	}
}
