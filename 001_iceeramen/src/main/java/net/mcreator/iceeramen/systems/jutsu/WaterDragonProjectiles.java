/*
 * Defines and registers an arrow-based projectile entity for a water-dragon technique. Each entity
 * has two phases: a charging phase, where it hovers in formation beside its caster, and a released
 * flight phase. While charging, prepareWaterDragonCharge sets it up, and each tick first counts a
 * per-dragon formation delay, then counts charge ticks up to 12, after which the server launches
 * it toward a target or along the caster's look. Its state lives in local fields mirrored into
 * synced data parameters, is saved to NBT with lenient defaults, and is sent in a strictly
 * validated spawn packet.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.UUID;

import net.mcreator.iceeramen.particle.WaterDragonFoamParticle;
import net.mcreator.iceeramen.particle.WaterDragonSprayParticle;
import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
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

public final class WaterDragonProjectiles {
	/**
	 * Built when the class initialises; the packet constructor passes this field to the
	 * superclass, so entities created from spawn packets rely on it being ready.
	 */
	public static final EntityType<WaterDragonProjectile> WATER_DRAGON = registerWaterDragon();

	private WaterDragonProjectiles() {
	}

	/**
	 * Configures tracking range 96, update interval 3 and velocity updates, uses the packet
	 * constructor as the client factory and gives a 0.5 by 0.5 size; the cast through Object
	 * forces the builder's result to the typed EntityType.
	 */
	private static EntityType<WaterDragonProjectile> registerWaterDragon() {
		return (EntityType<WaterDragonProjectile>) (Object) EntityType
				.Builder.<WaterDragonProjectile>func_220322_a(WaterDragonProjectile::new, EntityClassification.MISC)
				.setShouldReceiveVelocityUpdates(true).setTrackingRange(96).setUpdateInterval(3)
				.setCustomClientFactory(WaterDragonProjectile::new).func_220321_a(0.5F, 0.5F)
				.func_206830_a("projectile_water_dragon").setRegistryName("projectile_water_dragon");
	}

	/**
	 * Most values are kept twice, in a plain field and in a synced parameter. Setters write both,
	 * and getters either prefer a non-zero local value (the seeds) or take the larger of the two
	 * (index, delay, charge ticks). This lets the client get ahead of the last synced value.
	 */
	public static class WaterDragonProjectile extends AbstractArrowEntity implements IEntityAdditionalSpawnData {
		/**
		 * Six synced parameters mirror the local fields of the same meaning; their defaults are
		 * registered in func_70088_a.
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
		private static final int CLIENT_SPAWN_VOLLEY_COUNT = 3;
		/**
		 * Sentinel meaning no cached caster id; every real id stored here is first checked to be
		 * non-negative.
		 */
		private static final int NO_CHARGE_CASTER_ID = -1;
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
		 * Read as a fallback caster UUID when the custom caster key is absent from saved data.
		 */
		private static final String VANILLA_OWNER_UUID = "Owner";
		private int waterDragonSeed = 0;
		private int chargeTicks = 0;
		private boolean released = false;
		private int dragonIndex = 0;
		private int formationDelayTicks = 0;
		private int volleySeed = 0;
		/**
		 * Local only and never synced: it counts up to the formation delay before charging starts,
		 * and clients rebuild it from the spawn packet.
		 */
		private int formationWaitTicks = 0;
		/**
		 * Defaults restored on load when saved launch values are missing or invalid.
		 */
		private float launchSpeed = 3.0F;
		private float launchInaccuracy = 0.0F;
		private int flightTicks = 0;
		/**
		 * Cached caster reference; the id and UUID below let resolveChargeCaster find the caster
		 * again after a reload or on the client.
		 */
		private Entity chargeCaster = null;
		private int chargeCasterId = NO_CHARGE_CASTER_ID;
		private UUID chargeCasterUuid = null;
		private UUID chargeTargetUuid = null;

		/**
		 * Every constructor forces the pickup status to DISALLOWED so the projectile can never be
		 * collected.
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

		public WaterDragonProjectile(EntityType<? extends WaterDragonProjectile> type, LivingEntity entity,
				World world) {
			super((EntityType) type, entity, world);
			this.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
		}

		/**
		 * Registers defaults for all six synced parameters next to the base class entries; the
		 * setters below write to these, so they must be registered first.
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

		public void setWaterDragonVisual(int visualSeed) {
			this.waterDragonSeed = visualSeed;
			this.field_70180_af.func_187227_b(VISUAL_SEED, visualSeed);
		}

		/**
		 * A zero local seed falls through to the synced value, so a seed of 0 cannot override a
		 * synced non-zero one.
		 */
		public int getWaterDragonSeed() {
			return this.waterDragonSeed != 0 ? this.waterDragonSeed
					: ((Integer) this.field_70180_af.func_187225_a(VISUAL_SEED)).intValue();
		}

		public void setDragonIndex(int dragonIndex) {
			this.dragonIndex = requireDragonIndex(dragonIndex, "assignment");
			this.field_70180_af.func_187227_b(DRAGON_INDEX, this.dragonIndex);
		}

		/**
		 * Both copies are validated to 0..2 and the larger one wins, so a synced update to 2 shows
		 * through even while the local copy still holds 0; either copy being out of range throws
		 * IllegalStateException.
		 */
		public int getDragonIndex() {
			return Math.max(requireDragonIndex(this.dragonIndex, "local state"), requireDragonIndex(
					((Integer) this.field_70180_af.func_187225_a(DRAGON_INDEX)).intValue(), "synced state"));
		}

		/**
		 * Three dragon slots, indices 0 to 2; strict callers throw, while NBT loading uses the
		 * lenient readValidDragonIndex instead.
		 */
		private static int requireDragonIndex(int dragonIndex, String source) {
			if (dragonIndex < 0 || dragonIndex >= 3) {
				throw new IllegalStateException(
						"Invalid Water Dragon projectile index from " + source + ": " + dragonIndex);
			}
			return dragonIndex;
		}

		public void setFormationDelayTicks(int formationDelayTicks) {
			this.formationDelayTicks = requireFormationDelayTicks(formationDelayTicks, "assignment");
			this.field_70180_af.func_187227_b(FORMATION_DELAY_TICKS, this.formationDelayTicks);
		}

		public int getFormationDelayTicks() {
			return Math.max(requireFormationDelayTicks(this.formationDelayTicks, "local state"),
					requireFormationDelayTicks(
							((Integer) this.field_70180_af.func_187225_a(FORMATION_DELAY_TICKS)).intValue(),
							"synced state"));
		}

		/**
		 * Formation delay is limited to 0..14 ticks in every strict check and in the lenient NBT
		 * reader.
		 */
		private static int requireFormationDelayTicks(int formationDelayTicks, String source) {
			int maxDelay = 14;
			if (formationDelayTicks < 0 || formationDelayTicks > maxDelay) {
				throw new IllegalStateException(
						"Invalid Water Dragon formation delay from " + source + ": " + formationDelayTicks);
			}
			return formationDelayTicks;
		}

		public void setVolleySeed(int volleySeed) {
			this.volleySeed = volleySeed;
			this.field_70180_af.func_187227_b(VOLLEY_SEED, volleySeed);
		}

		/**
		 * Same zero-falls-through rule as the visual seed.
		 */
		public int getVolleySeed() {
			return this.volleySeed != 0 ? this.volleySeed
					: ((Integer) this.field_70180_af.func_187225_a(VOLLEY_SEED)).intValue();
		}

		/**
		 * Single-dragon shortcut: index 0, no formation delay, and the current visual seed reused
		 * as the volley seed.
		 */
		public void prepareWaterDragonCharge(LivingEntity caster, LivingEntity target, float speed,
				float inaccuracy) {
			prepareWaterDragonCharge(caster, target, speed, inaccuracy, 0, 0, getWaterDragonSeed());
		}

		/**
		 * The caster must be non-null and in this projectile's world, and speed and inaccuracy are
		 * checked before they are stored. Index and delay are checked later by their setters, so
		 * an invalid index throws after caster and launch fields have already changed. The method
		 * then resets all counters, zeroes motion and places the projectile at the 1.05 forward
		 * offset.
		 */
		public void prepareWaterDragonCharge(LivingEntity caster, LivingEntity target, float speed, float inaccuracy,
				int dragonIndex, int formationDelayTicks, int volleySeed) {
			if (caster == null || caster.field_70170_p != this.field_70170_p) {
				throw new IllegalArgumentException("Water Dragon charge requires a caster in the projectile world.");
			}
			this.launchSpeed = requireLaunchSpeed(speed, "configuration");
			this.launchInaccuracy = requireLaunchInaccuracy(inaccuracy, "configuration");
			this.chargeCaster = caster;
			this.chargeCasterId = requireChargeCasterId(caster.func_145782_y(), "configuration");
			this.chargeCasterUuid = caster.func_110124_au();
			this.chargeTargetUuid = target == null ? null : target.func_110124_au();
			setDragonIndex(dragonIndex);
			setFormationDelayTicks(formationDelayTicks);
			setVolleySeed(volleySeed);
			this.formationWaitTicks = 0;
			this.flightTicks = 0;
			this.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
			setChargeTicks(0);
			setReleased(false);
			this.func_203045_n(true);
			this.func_189654_d(true);
			this.func_213293_j(0.0D, 0.0D, 0.0D);
			updateChargePosition(caster, 1.05D);
		}

		/**
		 * There is no separate charging flag: anything not released counts as charging.
		 */
		public boolean isCharging() {
			return !isReleased();
		}

		public boolean isReleased() {
			// OR of the local and synced flags, so once either side records the release, the other
			// copy being false cannot undo it.
			return this.released || ((Boolean) this.field_70180_af.func_187225_a(RELEASED)).booleanValue();
		}

		/**
		 * Falls back to the base class owner's UUID when no caster UUID has been stored.
		 */
		public UUID getChargeCasterUuid() {
			if (this.chargeCasterUuid != null) {
				return this.chargeCasterUuid;
			}
			Entity owner = this.func_234616_v_();
			return owner == null ? null : owner.func_110124_au();
		}

		public void setReleased(boolean released) {
			this.released = released;
			this.field_70180_af.func_187227_b(RELEASED, released);
			// The flag passed to func_203045_n is kept as the opposite of released, matching the
			// explicit calls in the charge and release paths.
			this.func_203045_n(!released);
		}

		public int getChargeTicks() {
			// The client raises its local chargeTicks directly in tickCharge, and taking the
			// larger value lets that prediction lead the synced value without falling back.
			return Math.max(requireChargeTicks(this.chargeTicks, "local state"),
					requireChargeTicks(((Integer) this.field_70180_af.func_187225_a(CHARGE_TICKS)).intValue(),
							"synced state"));
		}

		public void setChargeTicks(int chargeTicks) {
			this.chargeTicks = requireChargeTicks(chargeTicks, "assignment");
			this.field_70180_af.func_187227_b(CHARGE_TICKS, this.chargeTicks);
		}

		/**
		 * 12 is full charge throughout: release sets it, loading a released entity sets it, and
		 * progress divides by it.
		 */
		private static int requireChargeTicks(int chargeTicks, String source) {
			if (chargeTicks < 0 || chargeTicks > 12) {
				throw new IllegalStateException(
						"Invalid Water Dragon charge ticks from " + source + ": " + chargeTicks);
			}
			return chargeTicks;
		}

		private static int requireChargeCasterId(int casterId, String source) {
			if (casterId < 0) {
				throw new IllegalStateException(
						"Invalid Water Dragon charge caster id from " + source + ": " + casterId);
			}
			return casterId;
		}

		private static float requireLaunchSpeed(float speed, String source) {
			if (!Float.isFinite(speed) || speed <= 0.0F) {
				throw new IllegalStateException("Invalid Water Dragon launch speed from " + source + ": " + speed);
			}
			return speed;
		}

		private static float requireLaunchInaccuracy(float inaccuracy, String source) {
			if (!Float.isFinite(inaccuracy) || inaccuracy < 0.0F) {
				throw new IllegalStateException(
						"Invalid Water Dragon launch inaccuracy from " + source + ": " + inaccuracy);
			}
			return inaccuracy;
		}

		public float getChargeProgress(float partialTicks) {
			return getFormationProgress(partialTicks);
		}

		/**
		 * Released entities report full progress. Otherwise charge ticks divided by 12 are clamped
		 * to 0..1, and partialTicks is added only once the formation wait is over. For example, 6
		 * charge ticks with partial 0.5 after the wait give 6.5 / 12, about 0.54; during the wait
		 * the value stays at 0.
		 */
		public float getFormationProgress(float partialTicks) {
			if (isReleased()) {
				return 1.0F;
			}
			float localTicks = getChargeTicks();
			if (this.formationWaitTicks >= getFormationDelayTicks()) {
				localTicks += partialTicks;
			}
			return MathHelper.func_76131_a(localTicks / 12.0F, 0.0F, 1.0F);
		}

		/**
		 * A zero delay counts as finished. For example, delay 4, wait 2 and partial 0.5 give 2.5 /
		 * 4 = 0.625.
		 */
		public float getFormationWaitProgress(float partialTicks) {
			int delay = getFormationDelayTicks();
			if (delay <= 0) {
				return 1.0F;
			}
			return MathHelper.func_76131_a((this.formationWaitTicks + partialTicks) / delay, 0.0F, 1.0F);
		}

		/**
		 * Stays 0 while charging; after release it is the count of flight ticks plus partialTicks.
		 */
		public float getFlightAge(float partialTicks) {
			return isReleased() ? Math.max(0.0F, this.flightTicks + partialTicks) : 0.0F;
		}

		public IPacket<?> func_213297_N() {
			// Using the Forge spawn packet is what causes writeSpawnData and readSpawnData to run.
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		/**
		 * Values are written through the merged getters. The wait is clamped to 0..delay, and
		 * invalid launch values are replaced with the defaults. The caster identity is refreshed
		 * first so the stored id and UUID belong to the live caster if one can be found. UUIDs are
		 * written only when isUsableUuid accepts them.
		 */
		@Override
		public void func_213281_b(CompoundNBT compound) {
			super.func_213281_b(compound);
			compound.func_74768_a(NBT_VISUAL_SEED, getWaterDragonSeed());
			compound.func_74768_a(NBT_CHARGE_TICKS, getChargeTicks());
			compound.func_74757_a(NBT_RELEASED, isReleased());
			compound.func_74768_a(NBT_DRAGON_INDEX, getDragonIndex());
			compound.func_74768_a(NBT_FORMATION_DELAY_TICKS, getFormationDelayTicks());
			compound.func_74768_a(NBT_FORMATION_WAIT_TICKS,
					Math.max(0, Math.min(this.formationWaitTicks, getFormationDelayTicks())));
			compound.func_74768_a(NBT_VOLLEY_SEED, getVolleySeed());
			compound.func_74776_a(NBT_LAUNCH_SPEED, isValidLaunchSpeed(this.launchSpeed) ? this.launchSpeed : 3.0F);
			compound.func_74776_a(NBT_LAUNCH_INACCURACY,
					isValidLaunchInaccuracy(this.launchInaccuracy) ? this.launchInaccuracy : 0.0F);
			compound.func_74768_a(NBT_FLIGHT_TICKS, Math.max(0, this.flightTicks));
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

		@Override
		public void func_70037_a(CompoundNBT compound) {
			super.func_70037_a(compound);
			int savedVisualSeed = compound.func_150297_b(NBT_VISUAL_SEED, 99)
					? compound.func_74762_e(NBT_VISUAL_SEED)
					: 0;
			int savedDragonIndex = readValidDragonIndex(compound, NBT_DRAGON_INDEX);
			int savedFormationDelay = readValidFormationDelay(compound, NBT_FORMATION_DELAY_TICKS);
			int savedChargeTicks = readValidChargeTicks(compound, NBT_CHARGE_TICKS);
			boolean savedReleased = compound.func_74764_b(NBT_RELEASED) && compound.func_74767_n(NBT_RELEASED);
			// A released entity is always restored fully charged, whatever charge count was saved.
			if (savedReleased) {
				savedChargeTicks = 12;
			}
			setWaterDragonVisual(savedVisualSeed);
			setDragonIndex(savedDragonIndex);
			setFormationDelayTicks(savedFormationDelay);
			setVolleySeed(compound.func_150297_b(NBT_VOLLEY_SEED, 99) ? compound.func_74762_e(NBT_VOLLEY_SEED) : 0);
			setChargeTicks(savedChargeTicks);
			setReleased(savedReleased);
			// Default wait: 0 for an unreleased dragon with no charge, otherwise the full delay,
			// so a part-charged dragon resumes charging without waiting again. For example, delay
			// 6 with charge 5 gives a wait of 6.
			int derivedFormationWait = !savedReleased && savedChargeTicks <= 0 ? 0 : savedFormationDelay;
			// Only a dragon still waiting, with zero charge, restores its saved wait, and only
			// when it lies in 0..delay. For example, delay 6 with a saved wait of 3 resumes at 3.
			if (savedChargeTicks == 0 && compound.func_150297_b(NBT_FORMATION_WAIT_TICKS, 99)) {
				int savedFormationWait = compound.func_74762_e(NBT_FORMATION_WAIT_TICKS);
				if (savedFormationWait >= 0 && savedFormationWait <= savedFormationDelay) {
					derivedFormationWait = savedFormationWait;
				}
			}
			this.formationWaitTicks = derivedFormationWait;
			this.launchSpeed = 3.0F;
			if (compound.func_150297_b(NBT_LAUNCH_SPEED, 99)) {
				float savedLaunchSpeed = compound.func_74760_g(NBT_LAUNCH_SPEED);
				if (isValidLaunchSpeed(savedLaunchSpeed)) {
					this.launchSpeed = savedLaunchSpeed;
				}
			}
			this.launchInaccuracy = 0.0F;
			if (compound.func_150297_b(NBT_LAUNCH_INACCURACY, 99)) {
				float savedLaunchInaccuracy = compound.func_74760_g(NBT_LAUNCH_INACCURACY);
				if (isValidLaunchInaccuracy(savedLaunchInaccuracy)) {
					this.launchInaccuracy = savedLaunchInaccuracy;
				}
			}
			this.flightTicks = compound.func_150297_b(NBT_FLIGHT_TICKS, 99)
					? Math.max(0, compound.func_74762_e(NBT_FLIGHT_TICKS))
					: 0;
			int savedCasterId = compound.func_150297_b(NBT_CHARGE_CASTER_ID, 99)
					? compound.func_74762_e(NBT_CHARGE_CASTER_ID)
					: NO_CHARGE_CASTER_ID;
			this.chargeCasterId = savedCasterId >= 0 ? savedCasterId : NO_CHARGE_CASTER_ID;
			// Falls back to the vanilla "Owner" UUID when the custom caster key is missing or
			// unusable.
			this.chargeCasterUuid = readOptionalUuid(compound, NBT_CHARGE_CASTER_UUID);
			if (this.chargeCasterUuid == null) {
				this.chargeCasterUuid = readOptionalUuid(compound, VANILLA_OWNER_UUID);
			}
			this.chargeTargetUuid = readOptionalUuid(compound, NBT_CHARGE_TARGET_UUID);
			// The cached reference cannot survive a reload; refreshChargeCasterIdentity then tries
			// to find the caster again by id, UUID or owner.
			this.chargeCaster = null;
			refreshChargeCasterIdentity();
		}

		/**
		 * The field order here must match readSpawnData exactly: seed, charge, released, index,
		 * delay, volley seed, caster id, caster flag with optional UUID, then target flag with
		 * optional UUID. Caster details are sent only for a caster that resolves and has a usable
		 * UUID.
		 */
		public void writeSpawnData(PacketBuffer buffer) {
			Entity resolvedCaster = resolveChargeCaster();
			boolean hasResolvedCaster = resolvedCaster != null && isUsableUuid(resolvedCaster.func_110124_au());
			int spawnCasterId = hasResolvedCaster ? resolvedCaster.func_145782_y() : NO_CHARGE_CASTER_ID;
			UUID spawnCasterUuid = hasResolvedCaster ? resolvedCaster.func_110124_au() : null;
			buffer.writeInt(getWaterDragonSeed());
			buffer.writeInt(getChargeTicks());
			buffer.writeBoolean(isReleased());
			buffer.func_150787_b(getDragonIndex());
			buffer.func_150787_b(getFormationDelayTicks());
			buffer.writeInt(getVolleySeed());
			// Without a caster, 0 is sent as the id so the reader's non-negative check passes; the
			// false flag that follows makes the reader ignore it.
			buffer.func_150787_b(hasResolvedCaster ? requireChargeCasterId(spawnCasterId, "spawn write") : 0);
			buffer.writeBoolean(hasResolvedCaster);
			if (hasResolvedCaster) {
				buffer.func_179252_a(spawnCasterUuid);
			}
			buffer.writeBoolean(this.chargeTargetUuid != null);
			if (this.chargeTargetUuid != null) {
				buffer.func_179252_a(this.chargeTargetUuid);
			}
		}

		/**
		 * Every field is read and validated before any setter runs, and trailing bytes are
		 * rejected, so a malformed packet throws without leaving the entity half-updated. A
		 * negative caster id is rejected even when the caster flag is false.
		 */
		public void readSpawnData(PacketBuffer buffer) {
			int visualSeed = buffer.readInt();
			int chargeTicks = requireChargeTicks(buffer.readInt(), "spawn packet");
			boolean released = buffer.readBoolean();
			int dragonIndex = requireDragonIndex(buffer.func_150792_a(), "spawn packet");
			int formationDelayTicks = requireFormationDelayTicks(buffer.func_150792_a(), "spawn packet");
			int volleySeed = buffer.readInt();
			int encodedChargeCasterId = buffer.func_150792_a();
			if (encodedChargeCasterId < 0) {
				throw new IllegalStateException(
						"Invalid Water Dragon charge caster id from spawn packet: " + encodedChargeCasterId);
			}
			boolean hasChargeCaster = buffer.readBoolean();
			int chargeCasterId = hasChargeCaster ? requireChargeCasterId(encodedChargeCasterId, "spawn packet")
					: NO_CHARGE_CASTER_ID;
			UUID chargeCasterUuid = hasChargeCaster ? requireUuid(buffer.func_179253_g(), "spawn packet caster UUID")
					: null;
			UUID chargeTargetUuid = buffer.readBoolean()
					? requireUuid(buffer.func_179253_g(), "spawn packet target UUID")
					: null;
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Water Dragon spawn data");
			setWaterDragonVisual(visualSeed);
			setChargeTicks(chargeTicks);
			setReleased(released);
			setDragonIndex(dragonIndex);
			setFormationDelayTicks(formationDelayTicks);
			setVolleySeed(volleySeed);
			// Same wait rule as loading, without a saved wait: a dragon that is unreleased with
			// zero charge starts waiting from 0 on the client.
			this.formationWaitTicks = !released && chargeTicks <= 0 ? 0 : formationDelayTicks;
			this.chargeCasterId = chargeCasterId;
			this.chargeCasterUuid = chargeCasterUuid;
			this.chargeTargetUuid = chargeTargetUuid;
		}

		/**
		 * Lenient reader: a missing or out-of-range value gives 0 instead of throwing, unlike
		 * requireChargeTicks.
		 */
		private static int readValidChargeTicks(CompoundNBT compound, String key) {
			if (!compound.func_150297_b(key, 99)) {
				return 0;
			}
			int value = compound.func_74762_e(key);
			return value >= 0 && value <= 12 ? value : 0;
		}

		private static int readValidDragonIndex(CompoundNBT compound, String key) {
			if (!compound.func_150297_b(key, 99)) {
				return 0;
			}
			int value = compound.func_74762_e(key);
			return value >= 0 && value < 3 ? value : 0;
		}

		private static int readValidFormationDelay(CompoundNBT compound, String key) {
			if (!compound.func_150297_b(key, 99)) {
				return 0;
			}
			int value = compound.func_74762_e(key);
			int maxDelay = 14;
			return value >= 0 && value <= maxDelay ? value : 0;
		}

		/**
		 * Absent, malformed (the caught IllegalArgumentException) or unusable UUIDs all come back
		 * as null.
		 */
		private static UUID readOptionalUuid(CompoundNBT compound, String key) {
			if (!compound.func_186855_b(key)) {
				return null;
			}
			try {
				UUID value = compound.func_186857_a(key);
				return isUsableUuid(value) ? value : null;
			} catch (IllegalArgumentException ignored) {
				return null;
			}
		}

		private static boolean isUsableUuid(UUID uuid) {
			// Rejects null and the UUID whose two halves are both zero.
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

		@OnlyIn(Dist.CLIENT)
		public ItemStack getItem() {
			return ItemStack.field_190927_a;
		}

		protected ItemStack func_184550_j() {
			return ItemStack.field_190927_a;
		}

		/**
		 * Empty override, so the inherited behaviour for this call does nothing.
		 */
		public void func_70100_b_(PlayerEntity entity) {
		}

		@Override
		protected void func_184548_a(LivingEntity entity) {
			// After the base hit handling, the value read with func_85035_bI on the struck entity
			// is written back one lower with func_85034_r.
			super.func_184548_a(entity);
			entity.func_85034_r(entity.func_85035_bI() - 1);
		}

		/**
		 * Does nothing once released. It prefers the passed caster when that caster is a living
		 * entity and alive, otherwise it resolves one; if no living caster is found, the
		 * projectile removes itself. It moves to the 1.55 forward offset before computing the
		 * launch direction, so the aim starts from the final spot. It then clears the stuck and
		 * shake fields, zeroes motion, fires with the stored speed and inaccuracy, and sets
		 * rotation directly from the direction.
		 */
		public void releaseFromCaster(Entity caster) {
			if (isReleased()) {
				return;
			}
			Entity releaseCaster = caster instanceof LivingEntity && caster.func_70089_S() ? caster
					: resolveChargeCaster();
			if (!(releaseCaster instanceof LivingEntity)) {
				this.func_70106_y();
				return;
			}
			Vector3d look = WaterDragonCastHelper.safeNormalize(((LivingEntity) releaseCaster).func_70040_Z(),
					new Vector3d(0.0D, 0.0D, 1.0D));
			updateChargePosition(releaseCaster, 1.55D);
			Vector3d launchDirection = getTargetLaunchDirection((LivingEntity) releaseCaster, look);
			this.flightTicks = 0;
			this.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
			setChargeTicks(12);
			setReleased(true);
			this.field_70254_i = false;
			this.field_70249_b = 0;
			this.func_189654_d(true);
			this.func_203045_n(false);
			this.func_213293_j(0.0D, 0.0D, 0.0D);
			this.func_70186_c(launchDirection.field_72450_a, launchDirection.field_72448_b,
					launchDirection.field_72449_c, this.launchSpeed, this.launchInaccuracy);
			setRotationFromDirection(launchDirection);
			this.field_70160_al = true;
			this.field_70133_I = true;
			// The sound plays only on the server, with pitch 0.72 to 0.86.
			if (!this.field_70170_p.field_72995_K) {
				WaterDragonCastHelper.playProjectileReleaseSound(this.field_70170_p, this, this.func_226277_ct_(),
						this.func_226278_cu_(), this.func_226281_cx_(), 0.72F,
						0.72F + this.field_70146_Z.nextFloat() * 0.14F);
			}
		}

		/**
		 * Hits are ignored while charging, and on the server when the owner is no longer live. For
		 * severing entities, hits are also ignored unless the target is a LivingEntity that
		 * ClanMissionSystem allows this projectile to affect.
		 */
		@Override
		public void func_213868_a(EntityRayTraceResult entityRayTraceResult) {
			if (isCharging()) {
				return;
			}
			if (!this.field_70170_p.field_72995_K && JutsuOwnerLifecycle.getLiveProjectileOwner(this) == null) {
				return;
			}
			if (!this.field_70170_p.field_72995_K && ClanMissionSystem.isSeveringSaiJutsuEntity(this)
					&& (!(entityRayTraceResult.func_216348_a() instanceof LivingEntity)
							|| !ClanMissionSystem.canAffect(this,
									(LivingEntity) entityRayTraceResult.func_216348_a()))) {
				return;
			}
			// Captured before the base handling runs, so it is the reversed, normalised incoming
			// velocity; near-zero motion falls back to straight up.
			Vector3d impactDirection = this.func_213322_ci().func_189985_c() > 1.0E-5D
					? this.func_213322_ci().func_72432_b().func_186678_a(-1.0D)
					: new Vector3d(0.0D, 1.0D, 0.0D);
			super.func_213868_a(entityRayTraceResult);
			// On the server every accepted hit ends the projectile: impact effects, then
			// unregistering, then removal.
			if (!this.field_70170_p.field_72995_K) {
				WaterDragonCastHelper.applyEntityImpact(this.field_70170_p, this.func_226277_ct_(),
						this.func_226278_cu_(), this.func_226281_cx_(), this.func_234616_v_(),
						entityRayTraceResult.func_216348_a(), impactDirection, this);
				ClanMissionSystem.unregisterSeveringSaiJutsuEntity(this);
				this.func_70106_y();
			}
		}

		@Override
		public void func_230299_a_(BlockRayTraceResult blockRayTraceResult) {
			if (isCharging()) {
				return;
			}
			super.func_230299_a_(blockRayTraceResult);
			if (!this.field_70170_p.field_72995_K) {
				Vector3d hit = blockRayTraceResult.func_216347_e();
				Direction face = blockRayTraceResult.func_216354_b();
				Vector3d impactDirection = new Vector3d(face.func_82601_c(), face.func_96559_d(), face.func_82599_e());
				WaterDragonCastHelper.applyBlockImpact(this.field_70170_p, hit.field_72450_a, hit.field_72448_b,
						hit.field_72449_c, this.func_234616_v_(), impactDirection, this);
				ClanMissionSystem.unregisterSeveringSaiJutsuEntity(this);
				this.func_70106_y();
			}
		}

		@Override
		public void func_70071_h_() {
			if (!this.field_70170_p.field_72995_K && ClanMissionSystem.isSeveringSaiJutsuEntity(this)
					&& !ClanMissionSystem.isCurrentSeveringSaiJutsuEntity(this)) {
				ClanMissionSystem.unregisterSeveringSaiJutsuEntity(this);
				this.func_70106_y();
				return;
			}
			if (isCharging()) {
				tickCharge();
				return;
			}
			if (!this.field_70170_p.field_72995_K && JutsuOwnerLifecycle.getLiveProjectileOwner(this) == null) {
				ClanMissionSystem.unregisterSeveringSaiJutsuEntity(this);
				this.func_70106_y();
				return;
			}
			this.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
			this.func_203045_n(false);
			if (JutsuProjectileLifecycle.removeIfInvalid(this)) {
				return;
			}
			super.func_70071_h_();
			// Re-applied after the base tick so this setting holds for every flight tick.
			this.func_189654_d(true);
			this.flightTicks++;
			if (this.field_70170_p.field_72995_K) {
				spawnClientTrail();
			} else if (this.field_70254_i || this.flightTicks > 74) {
				ClanMissionSystem.unregisterSeveringSaiJutsuEntity(this);
				this.func_70106_y();
			}
		}

		private void tickCharge() {
			// Each charge tick pins the dragon in place and follows a live caster. During the
			// formation wait it only counts the wait and holds charge at 0. After that, the client
			// raises its local charge to predict ahead, while the server raises the synced value
			// and releases at 12. For example, with delay 4, ticks 1 to 4 wait, charge runs 1 to
			// 12 on ticks 5 to 16, and release happens on tick 16.
			if (!this.field_70170_p.field_72995_K && ClanMissionSystem.isSeveringSaiJutsuEntity(this)
					&& !ClanMissionSystem.isCurrentSeveringSaiJutsuCharge(this)) {
				ClanMissionSystem.unregisterSeveringSaiJutsuEntity(this);
				this.func_70106_y();
				return;
			}
			this.func_203045_n(true);
			this.func_189654_d(true);
			this.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
			this.func_213293_j(0.0D, 0.0D, 0.0D);
			Entity caster = resolveChargeCaster();
			if (caster instanceof LivingEntity && caster.func_70089_S()) {
				updateChargePosition(caster, 1.05D);
			}
			this.field_70254_i = false;
			this.field_70249_b = 0;
			this.field_70143_R = 0.0F;
			// Staggered volleys wait out their formation delay before charging
			if (this.formationWaitTicks < getFormationDelayTicks()) {
				this.formationWaitTicks++;
				setChargeTicks(0);
				// Client-side foam appears only on even wait counts, so every other tick.
				if (this.field_70170_p.field_72995_K && (this.formationWaitTicks & 1) == 0) {
					spawnClientPreFormationTrail();
				}
				return;
			}
			if (this.field_70170_p.field_72995_K) {
				// Writes the field directly rather than through setChargeTicks, so the client's
				// prediction never reaches the synced parameter.
				this.chargeTicks = Math.min(12, getChargeTicks() + 1);
				spawnClientChargeTrail();
			} else {
				// Only the server decides release and removal: a missing or dead caster ends the
				// charge by removing the dragon.
				if (caster instanceof LivingEntity && caster.func_70089_S()) {
					int nextCharge = Math.min(12, getChargeTicks() + 1);
					setChargeTicks(nextCharge);
					updateChargePosition(caster, nextCharge >= 12 ? 1.55D : 1.05D);
					if (nextCharge >= 12) {
						this.releaseFromCaster(caster);
					}
				} else {
					ClanMissionSystem.unregisterSeveringSaiJutsuEntity(this);
					this.func_70106_y();
				}
			}
		}

		/**
		 * Builds a frame from the motion direction, falling back to the look and then to +Z. Side
		 * is the horizontal perpendicular, and up is side crossed with direction. Two spray
		 * particles orbit behind the dragon at 0.8 and 1.5 blocks back, phased by the flight ticks
		 * and the low five bits of the seed. A foam particle 1.35 back appears every other tick,
		 * offset by the low two bits of the seed.
		 */
		private void spawnClientTrail() {
			Vector3d motion = this.func_213322_ci();
			Vector3d direction = WaterDragonCastHelper.safeNormalize(motion,
					WaterDragonCastHelper.safeNormalize(this.func_70040_Z(), new Vector3d(0.0D, 0.0D, 1.0D)));
			Vector3d side = WaterDragonCastHelper.safeNormalize(new Vector3d(-direction.field_72449_c, 0.0D,
					direction.field_72450_a), new Vector3d(1.0D, 0.0D, 0.0D));
			Vector3d up = WaterDragonCastHelper.safeNormalize(side.func_72431_c(direction),
					new Vector3d(0.0D, 1.0D, 0.0D));
			double age = flightTicks + (getWaterDragonSeed() & 31) * 0.17D;
			for (int i = 0; i < 2; i++) {
				double back = 0.8D + i * 0.7D;
				double angle = age * 0.55D + i * 2.4D;
				Vector3d offset = side.func_186678_a(Math.cos(angle) * 0.42D)
						.func_178787_e(up.func_186678_a(Math.sin(angle) * 0.32D));
				this.field_70170_p.func_195594_a(WaterDragonSprayParticle.particle,
						this.func_226277_ct_() - direction.field_72450_a * back + offset.field_72450_a,
						this.func_226278_cu_() - direction.field_72448_b * back + offset.field_72448_b,
						this.func_226281_cx_() - direction.field_72449_c * back + offset.field_72449_c,
						-direction.field_72450_a * 0.035D + offset.field_72450_a * 0.018D,
						-direction.field_72448_b * 0.025D + offset.field_72448_b * 0.012D,
						-direction.field_72449_c * 0.035D + offset.field_72449_c * 0.018D);
			}
			if (((flightTicks + (getWaterDragonSeed() & 3)) % 2) == 0) {
				this.field_70170_p.func_195594_a(WaterDragonFoamParticle.particle,
						this.func_226277_ct_() - direction.field_72450_a * 1.35D,
						this.func_226278_cu_() - direction.field_72448_b * 1.35D,
						this.func_226281_cx_() - direction.field_72449_c * 1.35D,
						-direction.field_72450_a * 0.018D, 0.014D, -direction.field_72449_c * 0.018D);
			}
		}

		/**
		 * One foam particle sits 0.72 below the dragon on a ring in the plane of side and look.
		 * The ring grows from radius 0.25 to 0.59 as the wait progresses, and dragon index and
		 * volley seed shift its angle so dragons of one volley differ.
		 */
		private void spawnClientPreFormationTrail() {
			Entity caster = resolveChargeCaster();
			Vector3d look = caster instanceof LivingEntity ? WaterDragonCastHelper.getPlanarLook((LivingEntity) caster)
					: WaterDragonCastHelper.safeNormalize(this.func_70040_Z(), new Vector3d(0.0D, 0.0D, 1.0D));
			Vector3d side = WaterDragonCastHelper.right(look);
			double pulse = getFormationWaitProgress(0.0F);
			double radius = 0.25D + pulse * 0.34D;
			double angle = this.formationWaitTicks * 0.58D + getDragonIndex() * 1.75D
					+ (getVolleySeed() & 31) * 0.07D;
			Vector3d offset = side.func_186678_a(Math.cos(angle) * radius)
					.func_178787_e(look.func_186678_a(Math.sin(angle) * radius));
			this.field_70170_p.func_195594_a(WaterDragonFoamParticle.particle,
					this.func_226277_ct_() + offset.field_72450_a, this.func_226278_cu_() - 0.72D,
					this.func_226281_cx_() + offset.field_72449_c, offset.field_72450_a * 0.018D,
					0.035D + pulse * 0.018D, offset.field_72449_c * 0.018D);
		}

		/**
		 * Three foam particles, 120 degrees apart, swirl around the caster's look axis. The radius
		 * grows from 0.22 at no charge to 0.74 at full charge, and the vertical spread is scaled
		 * by 0.72.
		 */
		private void spawnClientChargeTrail() {
			Entity caster = resolveChargeCaster();
			Vector3d look = caster instanceof LivingEntity
					? WaterDragonCastHelper.safeNormalize(((LivingEntity) caster).func_70040_Z(),
							new Vector3d(0.0D, 0.0D, 1.0D))
					: WaterDragonCastHelper.safeNormalize(this.func_70040_Z(), new Vector3d(0.0D, 0.0D, 1.0D));
			Vector3d side = WaterDragonCastHelper.safeNormalize(new Vector3d(-look.field_72449_c, 0.0D,
					look.field_72450_a), new Vector3d(1.0D, 0.0D, 0.0D));
			Vector3d up = WaterDragonCastHelper.safeNormalize(side.func_72431_c(look),
					new Vector3d(0.0D, 1.0D, 0.0D));
			float charge = getChargeProgress(0.0F);
			double swirlRadius = 0.22D + charge * 0.52D;
			double phase = getChargeTicks() * 0.62D + (getWaterDragonSeed() & 31) * 0.19D;
			for (int i = 0; i < 3; i++) {
				double angle = phase + i * (Math.PI * 2.0D / 3.0D);
				Vector3d offset = side.func_186678_a(Math.cos(angle) * swirlRadius)
						.func_178787_e(up.func_186678_a(Math.sin(angle) * swirlRadius * 0.72D));
				this.field_70170_p.func_195594_a(WaterDragonFoamParticle.particle,
						this.func_226277_ct_() + offset.field_72450_a, this.func_226278_cu_() + offset.field_72448_b,
						this.func_226281_cx_() + offset.field_72449_c,
						offset.field_72450_a * 0.026D + look.field_72450_a * 0.012D, offset.field_72448_b * 0.020D
								+ 0.008D,
						offset.field_72449_c * 0.026D + look.field_72449_c * 0.012D);
			}
		}

		/**
		 * A null caster leaves the dragon where it is. The position comes from the helper for this
		 * dragon's index and formation progress. The facing blends from nearly vertical, tilted
		 * 0.18 toward the look, to the look itself. For example, at formation 0.5 it is half the
		 * upward vector plus half the look, normalised.
		 */
		private void updateChargePosition(Entity caster, double forwardOffset) {
			if (caster == null) {
				return;
			}
			Vector3d look = caster instanceof LivingEntity
					? WaterDragonCastHelper.safeNormalize(((LivingEntity) caster).func_70040_Z(),
							new Vector3d(0.0D, 0.0D, 1.0D))
					: WaterDragonCastHelper.safeNormalize(this.func_70040_Z(), new Vector3d(0.0D, 0.0D, 1.0D));
			Vector3d position = WaterDragonCastHelper.getDragonFormationPosition(caster, getDragonIndex(),
					getFormationProgress(0.0F));
			this.func_70107_b(position.field_72450_a, position.field_72448_b, position.field_72449_c);
			float formation = getFormationProgress(0.0F);
			Vector3d upward = new Vector3d(look.field_72450_a * 0.18D, 1.0D, look.field_72449_c * 0.18D);
			Vector3d visualDirection = WaterDragonCastHelper.safeNormalize(upward.func_186678_a(1.0D - formation)
					.func_178787_e(look.func_186678_a(formation)), look);
			setRotationFromDirection(visualDirection);
		}

		/**
		 * A live target is aimed at by its x and z, at 62% of the value from func_70047_e above
		 * its y. Without one, the aim point is 12 blocks along the look from the caster, 0.28
		 * above the func_226280_cw_ height, so dragons in different formation spots all head for
		 * the same point. With no caster, the fallback is used directly.
		 */
		private Vector3d getTargetLaunchDirection(LivingEntity caster, Vector3d fallback) {
			LivingEntity target = resolveChargeTarget();
			if (target != null) {
				Vector3d aim = new Vector3d(target.func_226277_ct_() - this.func_226277_ct_(),
						target.func_226278_cu_() + target.func_70047_e() * 0.62D - this.func_226278_cu_(),
						target.func_226281_cx_() - this.func_226281_cx_());
				return WaterDragonCastHelper.safeNormalize(aim, fallback);
			}
			if (caster != null) {
				Vector3d look = WaterDragonCastHelper.safeNormalize(fallback, new Vector3d(0.0D, 0.0D, 1.0D));
				Vector3d aimPoint = new Vector3d(caster.func_226277_ct_(), caster.func_226280_cw_() + 0.28D,
						caster.func_226281_cx_()).func_178787_e(look.func_186678_a(12.0D));
				return WaterDragonCastHelper.safeNormalize(aimPoint.func_178788_d(this.func_213303_ch()), look);
			}
			return WaterDragonCastHelper.safeNormalize(fallback, new Vector3d(0.0D, 0.0D, 1.0D));
		}

		private LivingEntity resolveChargeTarget() {
			// The target can be found only on a ServerWorld, so the client always gets null; the
			// target must also be a living entity that is alive.
			if (this.chargeTargetUuid == null || !(this.field_70170_p instanceof ServerWorld)) {
				return null;
			}
			Entity entity = ((ServerWorld) this.field_70170_p).func_217461_a(this.chargeTargetUuid);
			return entity instanceof LivingEntity && entity.func_70089_S() ? (LivingEntity) entity : null;
		}

		private Entity resolveChargeCaster() {
			// Lookup order: the cached reference if JutsuOwnerLifecycle still sees it as live and
			// its UUID matches; then the numeric id, used only when a UUID exists to confirm it;
			// then a UUID search on the server; then the base class owner. Each later success
			// rewrites the cached fields, so later calls take the first path.
			if (JutsuOwnerLifecycle.getLiveLivingOwner(this.field_70170_p, this.chargeCaster) != null
					&& (this.chargeCasterUuid == null
							|| this.chargeCasterUuid.equals(this.chargeCaster.func_110124_au()))) {
				return this.chargeCaster;
			}
			Entity byId = this.chargeCasterId >= 0 && this.field_70170_p != null
					? this.field_70170_p.func_73045_a(this.chargeCasterId)
					: null;
			if (this.chargeCasterUuid != null
					&& JutsuOwnerLifecycle.getLiveLivingOwner(this.field_70170_p, byId) != null
					&& this.chargeCasterUuid.equals(byId.func_110124_au())) {
				this.chargeCaster = byId;
				return byId;
			}
			if (this.chargeCasterUuid != null && this.field_70170_p instanceof ServerWorld) {
				Entity byUuid = JutsuOwnerLifecycle.findLiveLivingOwner((ServerWorld) this.field_70170_p,
						this.chargeCasterUuid);
				if (byUuid != null) {
					this.chargeCaster = byUuid;
					this.chargeCasterId = byUuid.func_145782_y();
					return byUuid;
				}
			}
			Entity owner = this.func_234616_v_();
			if (JutsuOwnerLifecycle.getLiveLivingOwner(this.field_70170_p, owner) != null) {
				this.chargeCaster = owner;
				this.chargeCasterId = owner.func_145782_y();
				this.chargeCasterUuid = owner.func_110124_au();
				return owner;
			}
			return null;
		}

		/**
		 * When nothing resolves, the stored id and UUID are kept unchanged rather than cleared.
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
		 * Yaw comes from x against z and pitch from y against the horizontal length of the
		 * normalised direction. The same angles are also copied into field_70126_B and
		 * field_70127_C so both stored pairs agree.
		 */
		private void setRotationFromDirection(Vector3d direction) {
			Vector3d look = WaterDragonCastHelper.safeNormalize(direction, new Vector3d(0.0D, 0.0D, 1.0D));
			float horizontal = MathHelper.func_76133_a(look.field_72450_a * look.field_72450_a
					+ look.field_72449_c * look.field_72449_c);
			// Radians to degrees
			this.field_70177_z = (float) (MathHelper.func_181159_b(look.field_72450_a, look.field_72449_c)
					* 57.2957763671875D);
			this.field_70125_A = (float) (MathHelper.func_181159_b(look.field_72448_b, horizontal)
					* 57.2957763671875D);
			this.field_70126_B = this.field_70177_z;
			this.field_70127_C = this.field_70125_A;
		}
	}
}
