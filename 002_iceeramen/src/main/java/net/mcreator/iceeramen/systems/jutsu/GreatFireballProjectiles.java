/*
 * Registers a projectile entity type and implements a two-phase fireball: a charge phase in which
 * the entity hovers in front of its caster, then a flight phase as an arrow-type projectile.
 * prepareGreatFireballCharge must run first to bind the caster, optional target, speed and
 * inaccuracy; after that, tickCharge raises the synced charge count until it reaches
 * CHARGE_TICKS_REQUIRED, and releaseFromCaster aims at the target or along the caster's look and
 * launches. The visual seed, charge ticks, release flag and upgrade tier live in synced data
 * parameters, while the caster id and UUID travel in the spawn data so clients can find the
 * caster. Entity and block hits hand off to GreatFireballCastHelper and then remove the entity,
 * unregistering it from ClanMissionSystem when it is a hunt jutsu entity. The upgrade tier scales
 * the size, render bounds, hit padding, particles and launch speed.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.Optional;
import java.util.UUID;

import net.mcreator.iceeramen.particle.GreatFireballEmberParticle;
import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
import net.mcreator.iceeramen.systems.jutsuforge.NatureJutsuArrowDamageData;
import net.mcreator.iceeramen.systems.jutsuforge.NatureJutsuCastUpgradeData;
import net.mcreator.iceeramen.systems.jutsuforge.NatureJutsuUpgradeEffects;
import net.mcreator.iceeramen.systems.jutsuforge.NatureJutsuUpgradeTier;
import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntitySize;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.Pose;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.entity.projectile.AbstractArrowEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.network.play.server.SPlaySoundEffectPacket;
import net.minecraft.util.Direction;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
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

public final class GreatFireballProjectiles {
	/**
	 * Built once when the class initialises, so the projectile constructors that pass
	 * GREAT_FIREBALL depend on this field already holding the type.
	 */
	public static final EntityType<GreatFireballProjectile> GREAT_FIREBALL = registerGreatFireball();

	private GreatFireballProjectiles() {
	}

	/**
	 * Builds the type as a MISC entity that receives velocity updates, is tracked within 96
	 * blocks, updates every 3 ticks and has a 2.35 by 2.35 base size. It also registers the packet
	 * constructor as the client factory, so clients build the entity from the Forge spawn message.
	 */
	private static EntityType<GreatFireballProjectile> registerGreatFireball() {
		return (EntityType<GreatFireballProjectile>) EntityType.Builder
				.<GreatFireballProjectile>func_220322_a(GreatFireballProjectile::new, EntityClassification.MISC)
				.setShouldReceiveVelocityUpdates(true).setTrackingRange(96).setUpdateInterval(3)
				.setCustomClientFactory(GreatFireballProjectile::new).func_220321_a(2.35F, 2.35F)
				.func_206830_a("projectile_great_fireball").setRegistryName("projectile_great_fireball");
	}

	/**
	 * The caster-bound fireball. Its public state is read from the synced data manager, while the
	 * plain fields mirror it or hold server-only values such as the target UUID, the authored
	 * speed and the authored damage.
	 */
	public static class GreatFireballProjectile extends AbstractArrowEntity implements IEntityAdditionalSpawnData {
		private static final DataParameter<Integer> VISUAL_SEED = EntityDataManager
				.func_187226_a(GreatFireballProjectile.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> CHARGE_TICKS = EntityDataManager
				.func_187226_a(GreatFireballProjectile.class, DataSerializers.field_187192_b);
		private static final DataParameter<Boolean> RELEASED = EntityDataManager
				.func_187226_a(GreatFireballProjectile.class, DataSerializers.field_187198_h);
		private static final DataParameter<Integer> UPGRADE_TIER = EntityDataManager
				.func_187226_a(GreatFireballProjectile.class, DataSerializers.field_187192_b);

		/**
		 * The number of server charge ticks before an automatic release; charge ticks are only
		 * ever valid from 0 to this value inclusive.
		 */
		private static final int CHARGE_TICKS_REQUIRED = 12;
		/**
		 * A sentinel for "no caster id". Every id check treats it as missing and anything below it
		 * as invalid, so a stored id is valid only at 0 or above.
		 */
		private static final int NO_CHARGE_CASTER_ID = -1;
		private static final String NBT_VISUAL_SEED = "GreatFireballVisualSeed";
		private static final String NBT_CHARGE_TICKS = "GreatFireballChargeTicks";
		private static final String NBT_RELEASED = "GreatFireballReleased";
		private static final String NBT_AUTHORED_LAUNCH_SPEED = "GreatFireballAuthoredLaunchSpeed";
		private static final String NBT_LAUNCH_SPEED = "GreatFireballLaunchSpeed";
		private static final String NBT_LAUNCH_INACCURACY = "GreatFireballLaunchInaccuracy";
		private static final String NBT_FLIGHT_TICKS = "GreatFireballFlightTicks";
		private static final String NBT_CHARGE_CASTER_ID = "GreatFireballChargeCasterId";
		/**
		 * Set by the living-entity hit callback and reset just before the superclass entity-hit
		 * logic runs, so afterwards it tells applyEntityImpact whether that path reached a living
		 * entity.
		 */
		private transient boolean directDamageLanded;
		private static final String NBT_CHARGE_CASTER_UUID = "GreatFireballChargeCaster";
		private static final String NBT_CHARGE_TARGET_UUID = "GreatFireballChargeTarget";
		private static final String NBT_AUTHORED_DIRECT_DAMAGE = "GreatFireballAuthoredDirectDamage";
		private static final String NBT_UPGRADE_TIER = "GreatFireballUpgradeTier";
		/**
		 * The NBT type ids for an int tag (3) and for any numeric tag (99), used to check a saved
		 * tag's type before reading it.
		 */
		private static final int TAG_INT = 3;
		private static final int TAG_ANY_NUMERIC = 99;
		/**
		 * The base padding added to each candidate's box in the tiered entity ray trace;
		 * entityCollisionPaddingAtTier multiplies it by the tier scale.
		 */
		private static final double VANILLA_ENTITY_COLLISION_PADDING = 0.30000001192092896D;

		private int greatFireballSeed = 0;
		private int chargeTicks = 0;
		private boolean released = false;
		/**
		 * The unscaled launch speed. The tier scale is applied only at release, through
		 * projectileSpeedAtTier, so saves and resets keep this base value.
		 */
		private float authoredLaunchSpeed = 1.35F;
		private float launchInaccuracy = 0.0F;
		private int flightTicks = 0;
		private Entity chargeCaster = null;
		private int chargeCasterId = NO_CHARGE_CASTER_ID;
		private UUID chargeCasterUuid = null;
		private UUID chargeTargetUuid = null;
		/**
		 * The authored base damage, kept apart from the arrow's own damage value so it can be
		 * restored after each hit preparation and before saving.
		 */
		private double authoredDirectDamage = 10.0D;
		private int upgradeTierLevel = 0;

		/**
		 * The client-factory constructor. The spawn message itself is ignored here; the extra
		 * state arrives later through readSpawnData.
		 */
		public GreatFireballProjectile(FMLPlayMessages.SpawnEntity packet, World world) {
			super(GREAT_FIREBALL, world);
			this.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
		}

		public GreatFireballProjectile(EntityType<? extends GreatFireballProjectile> type, World world) {
			super(type, world);
			this.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
		}

		public GreatFireballProjectile(EntityType<? extends GreatFireballProjectile> type, double x, double y, double z,
				World world) {
			super(type, x, y, z, world);
			this.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
		}

		public GreatFireballProjectile(EntityType<? extends GreatFireballProjectile> type,
				LivingEntity entity, World world) {
			super(type, entity, world);
			this.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
		}

		/**
		 * Validates the value through requireAuthoredBase, with 10 as the default base, and then
		 * pushes it into the arrow's damage at once so the next hit or save sees it.
		 */
		public void setAuthoredDirectDamage(double damage) {
			this.authoredDirectDamage = NatureJutsuArrowDamageData.requireAuthoredBase(damage,
					10.0D, "Great Fireball authored direct damage");
			NatureJutsuArrowDamageData.restoreAuthoredBase(this, this.authoredDirectDamage,
					10.0D);
		}

		/**
		 * Registers the four synced parameters with neutral defaults (seed 0, charge 0, not
		 * released, tier 0) before any setter writes to them.
		 */
		@Override
		protected void func_70088_a() {
			super.func_70088_a();
			this.field_70180_af.func_187214_a(VISUAL_SEED, 0);
			this.field_70180_af.func_187214_a(CHARGE_TICKS, 0);
			this.field_70180_af.func_187214_a(RELEASED, false);
			this.field_70180_af.func_187214_a(UPGRADE_TIER, 0);
		}

		/**
		 * Writes the seed both to the field and to the synced parameter; the getter reads only the
		 * synced parameter, so clients see the value the server set.
		 */
		public void setGreatFireballVisual(int visualSeed) {
			this.greatFireballSeed = visualSeed;
			this.field_70180_af.func_187227_b(VISUAL_SEED, visualSeed);
		}

		public int getGreatFireballSeed() {
			return this.field_70180_af.func_187225_a(VISUAL_SEED);
		}

		/**
		 * A null tier is rejected rather than defaulted. After the level is stored and synced,
		 * func_213323_x_ is called, and func_184206_a repeats the same step on clients when the
		 * synced tier changes.
		 */
		public void setGreatFireballUpgradeTier(NatureJutsuUpgradeTier tier) {
			if (tier == null) {
				throw new IllegalArgumentException("Great Fireball requires a bounded upgrade tier.");
			}
			this.upgradeTierLevel = tier.getLevel();
			this.field_70180_af.func_187227_b(UPGRADE_TIER, this.upgradeTierLevel);
			this.func_213323_x_();
		}

		/**
		 * Maps the stored level back to a tier, falling back to TIER_0 when tryForLevel knows no
		 * tier for that level.
		 */
		public NatureJutsuUpgradeTier getGreatFireballUpgradeTier() {
			NatureJutsuUpgradeTier tier = NatureJutsuUpgradeTier.tryForLevel(this.upgradeTierLevel);
			return tier == null ? NatureJutsuUpgradeTier.TIER_0 : tier;
		}

		public float getGreatFireballUpgradeScale() {
			return (float) NatureJutsuUpgradeEffects.additiveFifteenPercentScale(getGreatFireballUpgradeTier());
		}

		/**
		 * Checks that the caster is non-null, on the server, alive and in this projectile's world,
		 * and that the target is null or alive in the same world, before any field changes; the
		 * speed, inaccuracy, id and UUID checks that follow can still throw partway through. It
		 * then clears the flight and charge counters, marks the projectile unreleased, zeroes its
		 * motion and places it 1.05 blocks ahead of the caster.
		 */
		public void prepareGreatFireballCharge(LivingEntity caster, LivingEntity target, float speed,
				float inaccuracy) {
			LivingEntity requiredCaster = requireChargeCaster(caster, "charge setup");
			if (requiredCaster.field_70170_p != this.field_70170_p) {
				throw new IllegalStateException(
						"Great Fireball charge setup requires the caster and projectile world to match.");
			}
			LivingEntity requiredTarget = requireOptionalChargeTarget(target, requiredCaster.field_70170_p, "charge setup");
			this.authoredLaunchSpeed = requireLaunchSpeed(speed, "charge setup");
			this.launchInaccuracy = requireLaunchInaccuracy(inaccuracy, "charge setup");
			this.chargeCaster = requiredCaster;
			this.chargeCasterId = requireChargeCasterId(requiredCaster.func_145782_y(), "charge setup");
			this.chargeCasterUuid = requireChargeCasterUuid(requiredCaster.func_110124_au(), "charge setup");
			this.chargeTargetUuid = requiredTarget == null ? null : requiredTarget.func_110124_au();
			this.flightTicks = 0;
			this.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
			this.setChargeTicks(0);
			this.setReleased(false);
			this.func_203045_n(true);
			this.func_189654_d(true);
			this.func_213293_j(0.0D, 0.0D, 0.0D);
			updateChargePosition(requiredCaster, 1.05D);
		}

		/**
		 * Restarting the counter gives the projectile a fresh 44-tick flight limit from this
		 * point.
		 */
		void resetFlightForKamuiRift() {
			this.flightTicks = 0;
		}

		public boolean isCharging() {
			return !isReleased();
		}

		/**
		 * Returns null once released, so a renderer only links the fireball to a caster during the
		 * charge phase.
		 */
		public Entity getChargeCasterForRender() {
			return isCharging() ? resolveChargeCaster() : null;
		}

		public boolean isReleased() {
			return this.field_70180_af.func_187225_a(RELEASED);
		}

		/**
		 * Prefers the UUID bound at charge setup; if none was bound, it falls back to the owner's
		 * UUID, and returns null when there is no owner either.
		 */
		public UUID getChargeCasterUuid() {
			if (this.chargeCasterUuid != null) {
				return this.chargeCasterUuid;
			}
			Entity owner = this.func_234616_v_();
			return owner == null ? null : owner.func_110124_au();
		}

		/**
		 * Also passes !released to func_203045_n, so that flag is true while charging and false in
		 * flight.
		 */
		public void setReleased(boolean released) {
			this.released = released;
			this.field_70180_af.func_187227_b(RELEASED, released);
			this.func_203045_n(!released);
		}

		/**
		 * Reads the synced value and throws if it lies outside 0 to 12, so a corrupt value fails
		 * loudly instead of producing progress above 1.
		 */
		public int getChargeTicks() {
			return requireChargeTicks(this.field_70180_af.func_187225_a(CHARGE_TICKS), "runtime state");
		}

		public void setChargeTicks(int ticks) {
			this.chargeTicks = requireChargeTicks(ticks, "charge update");
			this.field_70180_af.func_187227_b(CHARGE_TICKS, this.chargeTicks);
		}

		/**
		 * Uses the larger of the synced charge ticks and field_70173_aa, so a client that joins
		 * late still shows progress. For example, with a charge of 6 and a partial tick of 0.5 the
		 * result is 6.5 / 12 ≈ 0.54; values past 12 clamp to 1.
		 */
		public float getChargeProgress(float partialTicks) {
			if (isReleased()) {
				return 1.0F;
			}
			float localTicks = Math.max((float) getChargeTicks(), (float) this.field_70173_aa);
			return MathHelper.func_76131_a((localTicks + partialTicks) / (float) CHARGE_TICKS_REQUIRED, 0.0F, 1.0F);
		}

		/**
		 * Returns 0 during the charge phase. After release it is flightTicks plus the partial
		 * tick, never negative.
		 */
		public float getFlightAge(float partialTicks) {
			if (!isReleased()) {
				return 0.0F;
			}
			return Math.max(0.0F, (float) this.flightTicks + partialTicks);
		}

		/**
		 * Does nothing if the projectile is already released. The caster passed in is used only if
		 * it is a living entity that passes func_70089_S; otherwise the stored caster is resolved,
		 * and if no living caster is found the projectile is removed instead of launched.
		 */
		public void releaseFromCaster(Entity caster) {
			if (isReleased()) {
				return;
			}
			Entity releaseCaster = caster instanceof LivingEntity && caster.func_70089_S() ? caster
					: resolveChargeCaster();
			if (!(releaseCaster instanceof LivingEntity)) {
				removeHuntAware();
				return;
			}
			// The caster's look direction, or +Z when that is degenerate, becomes the aim if there
			// is no usable target.
			Vector3d fallback = safeNormalize(((LivingEntity) releaseCaster).func_70040_Z(), new Vector3d(0.0D, 0.0D, 1.0D));
			// Moves to the farther 1.75-block release point before the aim is computed, so the
			// vector to the target starts from the launch position.
			updateChargePosition(releaseCaster, 1.75D);
			Vector3d launchDirection = getTargetLaunchDirection(fallback);
			this.flightTicks = 0;
			this.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
			// Forces the charge count to the full 12, so a release called early still reads as
			// fully charged.
			this.setChargeTicks(CHARGE_TICKS_REQUIRED);
			this.setReleased(true);
			this.field_70254_i = false;
			this.field_70249_b = 0;
			this.func_189654_d(true);
			this.func_203045_n(false);
			this.func_213293_j(0.0D, 0.0D, 0.0D);
			// The tier-scaled speed is computed here from the unscaled authored speed, so repeated
			// saves never compound the scale.
			float launchSpeed = GreatFireballCastHelper.projectileSpeedAtTier(this.authoredLaunchSpeed,
					getGreatFireballUpgradeTier());
			this.func_70186_c(launchDirection.field_72450_a, launchDirection.field_72448_b,
					launchDirection.field_72449_c, launchSpeed, this.launchInaccuracy);
			setRotationFromDirection(launchDirection);
			this.field_70160_al = true;
			this.field_70133_I = true;
			// Sound is played only on the server. If a night or hunt private viewer exists, only
			// that player gets a sound packet. Otherwise the world plays the sound to everyone,
			// unless the entity is a night-private source, in which case no sound plays at all.
			if (!this.field_70170_p.field_72995_K) {
				ServerPlayerEntity nightViewer = ClanMissionSystem.getItachiNightPrivateViewerForSource(this);
				ServerPlayerEntity privateViewer = nightViewer != null ? nightViewer
						: ClanMissionSystem.getHuntPrivateViewer(this);
				// A random pitch in the range 0.92 up to 1.08 (exclusive).
				float pitch = 0.92F + this.field_70146_Z.nextFloat() * 0.16F;
				if (privateViewer != null) {
					privateViewer.field_71135_a.func_147359_a(
							new SPlaySoundEffectPacket(
									SoundEvents.field_187606_E, SoundCategory.PLAYERS,
									this.func_226277_ct_(), this.func_226278_cu_(), this.func_226281_cx_(), 0.72F,
									pitch));
				} else if (!ClanMissionSystem.isItachiNightPrivateSource(this)) {
					this.field_70170_p.func_184148_a((PlayerEntity) null, this.func_226277_ct_(), this.func_226278_cu_(),
							this.func_226281_cx_(), SoundEvents.field_187606_E, SoundCategory.PLAYERS, 0.72F,
							pitch);
				}
			}
		}

		@Override
		public IPacket<?> func_213297_N() {
			// Forge's spawn packet carries the extra data from writeSpawnData, which clients need
			// to get the caster id and UUID.
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		@Override
		public void func_213281_b(CompoundNBT compound) {
			// Restores the authored base damage before the superclass writes its fields, so a
			// value prepared for a hit is never what gets saved.
			NatureJutsuArrowDamageData.restoreAuthoredBase(this, this.authoredDirectDamage,
					10.0D);
			super.func_213281_b(compound);
			NatureJutsuArrowDamageData.writeAuthoredBase(compound, NBT_AUTHORED_DIRECT_DAMAGE,
					this.authoredDirectDamage, 10.0D);
			compound.func_74768_a(NBT_VISUAL_SEED, getGreatFireballSeed());
			compound.func_74768_a(NBT_CHARGE_TICKS, getChargeTicks());
			compound.func_74757_a(NBT_RELEASED, isReleased());
			compound.func_74776_a(NBT_AUTHORED_LAUNCH_SPEED, this.authoredLaunchSpeed);
			compound.func_74776_a(NBT_LAUNCH_INACCURACY, this.launchInaccuracy);
			// Flight ticks are clamped to zero or more before writing; the optional caster and
			// target ids are written only when they are set.
			compound.func_74768_a(NBT_FLIGHT_TICKS, Math.max(0, this.flightTicks));
			compound.func_74768_a(NBT_UPGRADE_TIER, getGreatFireballUpgradeTier().getLevel());
			if (this.chargeCasterId != NO_CHARGE_CASTER_ID) {
				compound.func_74768_a(NBT_CHARGE_CASTER_ID, this.chargeCasterId);
			}
			if (this.chargeCasterUuid != null) {
				compound.func_186854_a(NBT_CHARGE_CASTER_UUID, this.chargeCasterUuid);
			}
			if (this.chargeTargetUuid != null) {
				compound.func_186854_a(NBT_CHARGE_TARGET_UUID, this.chargeTargetUuid);
			}
		}

		@Override
		public void func_70037_a(CompoundNBT compound) {
			// Loading is lenient: a charge count outside 0 to 12, an inaccuracy that is non-finite
			// or negative, and a missing released flag all fall back to the defaults rather than
			// throwing, and flight ticks are clamped to zero or more.
			super.func_70037_a(compound);
			this.authoredDirectDamage = NatureJutsuArrowDamageData.readAuthoredBase(compound,
					NBT_AUTHORED_DIRECT_DAMAGE, 10.0D,
					10.0D);
			NatureJutsuArrowDamageData.restoreAuthoredBase(this, this.authoredDirectDamage,
					10.0D);
			if (compound.func_74764_b(NBT_VISUAL_SEED)) {
				setGreatFireballVisual(compound.func_74762_e(NBT_VISUAL_SEED));
			}
			if (compound.func_74764_b(NBT_CHARGE_TICKS)) {
				int savedChargeTicks = compound.func_74762_e(NBT_CHARGE_TICKS);
				if (savedChargeTicks >= 0 && savedChargeTicks <= CHARGE_TICKS_REQUIRED) {
					setChargeTicks(savedChargeTicks);
				}
			}
			setReleased(compound.func_74764_b(NBT_RELEASED) && compound.func_74767_n(NBT_RELEASED));
			if (compound.func_74764_b(NBT_LAUNCH_INACCURACY)) {
				float savedInaccuracy = compound.func_74760_g(NBT_LAUNCH_INACCURACY);
				if (Float.isFinite(savedInaccuracy) && savedInaccuracy >= 0.0F) {
					this.launchInaccuracy = savedInaccuracy;
				}
			}
			if (compound.func_74764_b(NBT_FLIGHT_TICKS)) {
				this.flightTicks = Math.max(0, compound.func_74762_e(NBT_FLIGHT_TICKS));
			}
			this.chargeCasterId = compound.func_74764_b(NBT_CHARGE_CASTER_ID)
					? compound.func_74762_e(NBT_CHARGE_CASTER_ID) : NO_CHARGE_CASTER_ID;
			this.chargeCasterUuid = compound.func_186855_b(NBT_CHARGE_CASTER_UUID)
					? compound.func_186857_a(NBT_CHARGE_CASTER_UUID) : null;
			this.chargeTargetUuid = compound.func_186855_b(NBT_CHARGE_TARGET_UUID)
					? compound.func_186857_a(NBT_CHARGE_TARGET_UUID) : null;
			// The explicit tier counts as present if the key exists, but its level is used only
			// when the tag has the int type; a present tag of another type gives null and so never
			// matches.
			final boolean explicitTierPresent = compound.func_74764_b(NBT_UPGRADE_TIER);
			final Integer explicitTierLevel = explicitTierPresent
					&& compound.func_150297_b(NBT_UPGRADE_TIER, TAG_INT) ? Integer.valueOf(compound.func_74762_e(NBT_UPGRADE_TIER)) : null;
			// The tier saved in the tag is checked against the tier NatureJutsuCastUpgradeData
			// recorded for this cast. A mismatch drops the entity to TIER_0 and also blocks the
			// legacy speed conversion.
			final NatureJutsuUpgradeTier capturedTier = NatureJutsuCastUpgradeData
					.getCapturedTier(this, "fire_great_fireball");
			final NatureJutsuUpgradeTier savedTier = reconcileSavedUpgradeTier(explicitTierPresent,
					explicitTierLevel, capturedTier);
			setGreatFireballUpgradeTier(savedTier);
			final boolean consistentTierMetadata = isConsistentSavedUpgradeTier(explicitTierPresent,
					explicitTierLevel, capturedTier);
			this.authoredLaunchSpeed = readAuthoredLaunchSpeed(compound, savedTier, consistentTierMetadata);
			// For a released fireball whose saved tier data did not agree, the speed it had on
			// save may include a scale that no longer applies, so its motion is capped at the
			// unscaled authored speed.
			if (!consistentTierMetadata && savedTier == NatureJutsuUpgradeTier.TIER_0 && isReleased()) {
				clampReleasedMotionToAuthoredSpeed();
			}
		}

		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			// Throws unless both the caster UUID and a valid caster id are set, so only
			// projectiles that have been through prepareGreatFireballCharge, or loaded with both
			// values, can be sent to clients.
			UUID casterUuid = requireChargeCasterUuid(this.chargeCasterUuid, "spawn write");
			buffer.writeInt(getGreatFireballSeed());
			buffer.writeInt(getChargeTicks());
			buffer.writeBoolean(isReleased());
			buffer.func_150787_b(requireChargeCasterId(this.chargeCasterId, "spawn write"));
			// This constant true flag marks that a UUID follows; readSpawnData rejects a packet
			// that has it false.
			buffer.writeBoolean(true);
			buffer.func_179252_a(casterUuid);
			buffer.func_150787_b(getGreatFireballUpgradeTier().getLevel());
		}

		@Override
		public void readSpawnData(PacketBuffer additionalData) {
			// Reads and validates every field, including the check for trailing bytes, before
			// applying any of them, so a bad packet throws without leaving the entity
			// half-updated. The target UUID is never sent, so clients cannot resolve the target.
			int visualSeed = additionalData.readInt();
			int chargeTicks = requireChargeTicks(additionalData.readInt(), "spawn packet");
			boolean released = additionalData.readBoolean();
			int casterId = requireChargeCasterId(additionalData.func_150792_a(), "spawn packet");
			if (!additionalData.readBoolean()) {
				throw new IllegalStateException("Great Fireball spawn packet is missing charge caster UUID.");
			}
			UUID casterUuid = requireChargeCasterUuid(additionalData.func_179253_g(), "spawn packet");
			NatureJutsuUpgradeTier upgradeTier = tierForLevelOrZero(additionalData.func_150792_a());
			StrictPacketValidator.requireNoTrailingBytes(additionalData, "Great Fireball spawn data");
			setGreatFireballVisual(visualSeed);
			setChargeTicks(chargeTicks);
			setReleased(released);
			this.chargeCasterId = casterId;
			this.chargeCasterUuid = casterUuid;
			setGreatFireballUpgradeTier(upgradeTier);
		}

		/**
		 * When the synced tier changes, the level is re-derived through tierForLevelOrZero, so an
		 * unknown level becomes 0, and func_213323_x_ is called as in the server setter.
		 */
		@Override
		public void func_184206_a(DataParameter<?> key) {
			super.func_184206_a(key);
			if (key == UPGRADE_TIER) {
				NatureJutsuUpgradeTier syncedTier = tierForLevelOrZero(this.field_70180_af.func_187225_a(UPGRADE_TIER));
				this.upgradeTierLevel = syncedTier.getLevel();
				this.func_213323_x_();
			}
		}

		@Override
		public EntitySize func_213305_a(Pose poseIn) {
			// The base size times the tier scale. For example, a scale of 1.15 gives a 2.7025 by
			// 2.7025 box.
			float size = 2.35F * getGreatFireballUpgradeScale();
			return EntitySize.func_220314_b(size, size);
		}

		/**
		 * TIER_0 keeps the superclass search. Higher tiers search the box swept by this tick's
		 * motion, grown by 1 block, and test each candidate's box grown by the tier padding
		 * against the start-to-end segment, choosing the nearest hit by squared distance. For
		 * example, a scale of 1.3 gives a padding of 0.39.
		 */
		@Override
		protected EntityRayTraceResult func_213866_a(Vector3d startVec, Vector3d endVec) {
			NatureJutsuUpgradeTier tier = getGreatFireballUpgradeTier();
			if (tier == NatureJutsuUpgradeTier.TIER_0) {
				return super.func_213866_a(startVec, endVec);
			}
			double collisionPadding = entityCollisionPaddingAtTier(tier);
			AxisAlignedBB searchBox = this.func_174813_aQ().func_216361_a(this.func_213322_ci()).func_186662_g(1.0D);
			double closestDistance = Double.MAX_VALUE;
			Entity closest = null;
			// Candidates exclude direct targets that JutsuCollisionRules marks to skip and any
			// that func_230298_a_ rejects, and MultipartCombatTargets.damageSurfaces wraps the
			// filter.
			for (Entity candidate : this.field_70170_p.func_175674_a(this, searchBox,
					MultipartCombatTargets.damageSurfaces(
					entity -> !JutsuCollisionRules.shouldSkipDirectTarget(entity) && this.func_230298_a_(entity)))) {
				Optional<Vector3d> hit = candidate.func_174813_aQ().func_186662_g(collisionPadding)
						.func_216365_b(startVec, endVec);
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

		@Override
		public AxisAlignedBB func_184177_bl() {
			// Widens the box by 6.67 times the tier scale plus 0.5, covering the fireball's
			// visuals: 7.17 blocks on each side at a scale of 1.
			double visualExtent = 6.670000219345092D * getGreatFireballUpgradeScale() + 0.5D;
			return this.func_174813_aQ().func_186662_g(visualExtent);
		}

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
		}

		/**
		 * Marks that the direct hit reached a living entity before the superclass applies it, then
		 * lowers by one the value that func_85035_bI returns for that entity.
		 */
		@Override
		protected void func_184548_a(LivingEntity entity) {
			this.directDamageLanded = true;
			super.func_184548_a(entity);
			entity.func_85034_r(entity.func_85035_bI() - 1);
		}

		/**
		 * Hits are ignored while charging. On the server a hit also needs a live owner, and a hunt
		 * entity may only strike a living entity that ClanMissionSystem.canAffect allows; any
		 * other hit returns before damage or impact effects.
		 */
		@Override
		public void func_213868_a(EntityRayTraceResult entityRayTraceResult) {
			if (this.isCharging()) {
				return;
			}
			if (!this.field_70170_p.field_72995_K
					&& JutsuOwnerLifecycle.getLiveProjectileOwner(this) == null) {
				return;
			}
			if (!this.field_70170_p.field_72995_K
					&& ClanMissionSystem.isHuntJutsuEntity(this)
					&& (!(entityRayTraceResult.func_216348_a() instanceof LivingEntity)
							|| !ClanMissionSystem.canAffect(this,
									(LivingEntity) entityRayTraceResult.func_216348_a()))) {
				return;
			}
			// The impact direction points against the motion. When the squared speed is at or
			// below 1e-5 it uses straight up instead, to avoid normalising a near-zero vector.
			Vector3d impactDirection = this.func_213322_ci()
					.func_189985_c() > 1.0E-5D
							? this.func_213322_ci().func_72432_b().func_186678_a(-1.0D)
							: new Vector3d(0.0D, 1.0D, 0.0D);
			if (!this.field_70170_p.field_72995_K) {
				NatureJutsuArrowDamageData.prepareHit(this, "fire_great_fireball", this.authoredDirectDamage,
						10.0D);
			}
			// The finally block restores the authored base even if the superclass hit throws, so
			// the damage prepared for this hit never carries over to the next one.
			try {
				this.directDamageLanded = false;
				super.func_213868_a(entityRayTraceResult);
			} finally {
				NatureJutsuArrowDamageData.restoreAuthoredBase(this, this.authoredDirectDamage,
						10.0D);
			}
			Entity hitEntity = entityRayTraceResult.func_216348_a();
			if (!this.field_70170_p.field_72995_K) {
				GreatFireballCastHelper.applyEntityImpact(this.field_70170_p, this.func_226277_ct_(),
						this.func_226278_cu_(), this.func_226281_cx_(), this.func_234616_v_(), hitEntity,
						impactDirection, this, this.directDamageLanded);
				removeHuntAware();
			}
		}

		/**
		 * Ignored while charging. Otherwise the superclass handles the block hit first, and then
		 * the server applies the block impact at the exact hit point, using the struck face's
		 * normal as the direction, and removes the projectile.
		 */
		@Override
		public void func_230299_a_(BlockRayTraceResult blockRayTraceResult) {
			if (this.isCharging()) {
				return;
			}
			super.func_230299_a_(blockRayTraceResult);
			if (!this.field_70170_p.field_72995_K) {
				Vector3d hit = blockRayTraceResult.func_216347_e();
				Direction face = blockRayTraceResult.func_216354_b();
				Vector3d impactDirection = new Vector3d(face.func_82601_c(), face.func_96559_d(), face.func_82599_e());
				GreatFireballCastHelper.applyBlockImpact(this.field_70170_p, hit.field_72450_a, hit.field_72448_b,
						hit.field_72449_c, this.func_234616_v_(), impactDirection, this);
				removeHuntAware();
			}
		}

		/**
		 * The tick order matters. Cancelled hunt casts stop first; the charge phase then handles
		 * the whole tick by itself; and the flight logic runs only on a client, or on a server
		 * while a live owner exists.
		 */
		@Override
		public void func_70071_h_() {
			if (cancelInvalidHuntCast()) {
				return;
			}
			if (isCharging()) {
				tickCharge();
				return;
			}
			if (!this.field_70170_p.field_72995_K && JutsuOwnerLifecycle.getLiveProjectileOwner(this) == null) {
				return;
			}
			this.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
			this.func_203045_n(false);
			// If JutsuProjectileLifecycle removes the projectile, it still has to leave the hunt
			// registry here, because removeHuntAware is not used on this path.
			if (JutsuProjectileLifecycle.removeIfInvalid(this)) {
				unregisterHuntEntity();
				return;
			}
			// Gravity is turned off again after the superclass tick, and the flight counter is
			// increased only after it moves the projectile.
			super.func_70071_h_();
			this.func_189654_d(true);
			this.flightTicks++;
			if (this.field_70170_p.field_72995_K) {
				spawnClientTrail();
			} else if (this.field_70254_i || this.flightTicks > 44) {
				removeHuntAware();
			}
		}

		/**
		 * Pins the projectile in front of the caster with zero motion every tick. Clients only
		 * follow the caster and emit particles, while the server advances the charge, removes the
		 * projectile if the caster is gone, and releases it on the 12th server tick.
		 */
		private void tickCharge() {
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
			this.func_213293_j(0.0D, 0.0D, 0.0D);
			this.field_70143_R = 0.0F;
			if (this.field_70170_p.field_72995_K) {
				if (caster instanceof LivingEntity) {
					updateChargePosition(caster, 1.05D);
				}
				spawnClientChargeTrail();
				return;
			}
			if (!(caster instanceof LivingEntity) || !caster.func_70089_S()) {
				removeHuntAware();
				return;
			}
			// Capped at 12. The server keeps the 1.05-block hold offset until the final tick, when
			// it moves to the 1.75-block launch point just before releasing.
			int nextCharge = Math.min(CHARGE_TICKS_REQUIRED, getChargeTicks() + 1);
			setChargeTicks(nextCharge);
			updateChargePosition(caster, nextCharge >= CHARGE_TICKS_REQUIRED ? 1.75D : 1.05D);
			if (nextCharge >= CHARGE_TICKS_REQUIRED) {
				releaseFromCaster(caster);
			}
		}

		/**
		 * Applies only to server-side hunt jutsu entities. The cast survives only while it is the
		 * current hunt entity and its caster (the charge caster while charging, otherwise the live
		 * owner) is a living entity that passes func_70089_S and is neither rooted nor silenced.
		 * Otherwise the projectile is removed and true tells the tick to stop.
		 */
		private boolean cancelInvalidHuntCast() {
			if (this.field_70170_p == null || this.field_70170_p.field_72995_K
					|| !ClanMissionSystem.isHuntJutsuEntity(this)) {
				return false;
			}
			Entity caster = isCharging() ? resolveChargeCaster()
					: JutsuOwnerLifecycle.getLiveProjectileOwner(this);
			if (ClanMissionSystem.isCurrentHuntJutsuEntity(this) && caster instanceof LivingEntity
					&& caster.func_70089_S()
					&& !CombatControlStatusSystem.isMovementRooted(caster)
					&& !CombatControlStatusSystem.isJutsuSilenced(caster)) {
				return false;
			}
			removeHuntAware();
			return true;
		}

		/**
		 * Unregisters from the hunt registry before calling func_70106_y, so no registry entry is
		 * left pointing at a removed entity.
		 */
		private void removeHuntAware() {
			unregisterHuntEntity();
			this.func_70106_y();
		}

		private void unregisterHuntEntity() {
			if (!this.field_70170_p.field_72995_K && ClanMissionSystem.isHuntJutsuEntity(this)) {
				ClanMissionSystem.unregisterHuntJutsuEntity(this);
			}
		}

		/**
		 * Emits one ember every other tick, with the phase shifted by the low two bits of the
		 * seed, 1.6 times the scale behind the fireball. The early factor ramps the particle size
		 * over the first ticks: 0.35 at tick 0, 0.6 at tick 3 and 1.0 from tick 5.
		 */
		private void spawnClientTrail() {
			Vector3d motion = this.func_213322_ci();
			// A floor of 0.05 on the length prevents dividing by a near-zero speed.
			double motionLength = Math.max(0.05D, motion.func_72433_c());
			Vector3d direction = motion.func_186678_a(1.0D / motionLength);
			int seed = getGreatFireballSeed();
			int flightTicks = Math.max(0, this.flightTicks);
			float early = MathHelper.func_76131_a((float) flightTicks / 5.0F, 0.35F, 1.0F);
			float upgradeScale = getGreatFireballUpgradeScale();
			if ((flightTicks + (seed & 3)) % 2 == 0) {
				double back = 1.6D * upgradeScale;
				GreatFireballEmberParticle.setNextScale(1.45F * early * upgradeScale);
				this.field_70170_p.func_195594_a(GreatFireballEmberParticle.particle,
						this.func_226277_ct_() - direction.field_72450_a * back
								+ (this.field_70146_Z.nextDouble() - 0.5D) * 0.90D * upgradeScale,
						this.func_226278_cu_() - direction.field_72448_b * back
								+ (this.field_70146_Z.nextDouble() - 0.5D) * 0.90D * upgradeScale,
						this.func_226281_cx_() - direction.field_72449_c * back
								+ (this.field_70146_Z.nextDouble() - 0.5D) * 0.90D * upgradeScale,
						-direction.field_72450_a * 0.058D * upgradeScale
								+ (this.field_70146_Z.nextDouble() - 0.5D) * 0.070D * upgradeScale,
						0.016D * upgradeScale + this.field_70146_Z.nextDouble() * 0.040D * upgradeScale,
						-direction.field_72449_c * 0.058D * upgradeScale
								+ (this.field_70146_Z.nextDouble() - 0.5D) * 0.070D * upgradeScale);
				// Resets the shared next-scale value to 1 so later ember spawns are not left at
				// this particle's scale.
				GreatFireballEmberParticle.setNextScale(1.0F);
			}
		}

		/**
		 * Emits an ember every third tick, phase-shifted by the seed, at the fireball's centre.
		 * Its scale grows from 0.68 to 1.12 times the tier scale as the charge fills.
		 */
		private void spawnClientChargeTrail() {
			float charge = getChargeProgress(0.0F);
			float upgradeScale = getGreatFireballUpgradeScale();
			if ((this.field_70173_aa + (getGreatFireballSeed() & 3)) % 3 == 0) {
				GreatFireballEmberParticle.setNextScale((0.68F + charge * 0.44F) * upgradeScale);
				this.field_70170_p.func_195594_a(GreatFireballEmberParticle.particle, this.func_226277_ct_(),
						this.func_226278_cu_(), this.func_226281_cx_(),
						(this.field_70146_Z.nextDouble() - 0.5D) * 0.035D,
						0.016D + this.field_70146_Z.nextDouble() * 0.018D,
						(this.field_70146_Z.nextDouble() - 0.5D) * 0.035D);
				GreatFireballEmberParticle.setNextScale(1.0F);
			}
		}

		/**
		 * Places the fireball ahead of the caster on the horizontal plane only, using the look
		 * direction's x and z times the offset; a living caster's height comes from
		 * func_226280_cw_ adjusted by 0.12. For example, a look of (0, 0, 1) with an offset of
		 * 1.05 moves it 1.05 blocks along +Z.
		 */
		private void updateChargePosition(Entity caster, double forwardOffset) {
			SusanooPilotLifecycle.refreshExecutionAnchor(caster);
			Vector3d look = caster instanceof LivingEntity
					? safeNormalize(((LivingEntity) caster).func_70040_Z(), new Vector3d(0.0D, 0.0D, 1.0D))
					: safeNormalize(this.func_70040_Z(), new Vector3d(0.0D, 0.0D, 1.0D));
			double y = caster instanceof LivingEntity
					? ((LivingEntity) caster).func_226280_cw_() - 0.12D + look.field_72448_b * 0.12D
					: caster.func_226278_cu_() + caster.func_213302_cg() * 0.72D;
			this.func_70107_b(caster.func_226277_ct_() + look.field_72450_a * forwardOffset, y,
					caster.func_226281_cx_() + look.field_72449_c * forwardOffset);
			setRotationFromDirection(look);
		}

		/**
		 * Aims from the current position at a point 0.85 below the target's func_70047_e height
		 * above its y. It falls back to the caster's look when there is no live target or
		 * ShinobiPartyRelations blocks the village PvP case, which also notifies.
		 */
		private Vector3d getTargetLaunchDirection(Vector3d fallback) {
			LivingEntity target = resolveChargeTarget();
			Entity caster = resolveChargeCaster();
			if (target == null
					|| ShinobiPartyRelations.shouldBlockVillagePvpProtectionAndNotify(caster, target)) {
				return safeNormalize(fallback, new Vector3d(0.0D, 0.0D, 1.0D));
			}
			Vector3d aim = new Vector3d(target.func_226277_ct_() - this.func_226277_ct_(),
					target.func_226278_cu_() + target.func_70047_e() - 0.85D - this.func_226278_cu_(),
					target.func_226281_cx_() - this.func_226281_cx_());
			return safeNormalize(aim, fallback);
		}

		/**
		 * A target can only be found on a ServerWorld, so on clients this always returns null.
		 */
		private LivingEntity resolveChargeTarget() {
			if (this.chargeTargetUuid == null || !(this.field_70170_p instanceof ServerWorld)) {
				return null;
			}
			Entity entity = ((ServerWorld) this.field_70170_p).func_217461_a(this.chargeTargetUuid);
			return entity instanceof LivingEntity && entity.func_70089_S() ? (LivingEntity) entity : null;
		}

		/**
		 * Tries in turn the cached caster, then the cached id (which must match the stored UUID
		 * when one is set), then a UUID lookup on the server, then the owner. Each fallback
		 * refreshes the cached fields, so the next call succeeds at the first step.
		 */
		private Entity resolveChargeCaster() {
			if (JutsuOwnerLifecycle.getLiveLivingOwner(this.field_70170_p, this.chargeCaster) != null) {
				return this.chargeCaster;
			}
			Entity byId = this.chargeCasterId != NO_CHARGE_CASTER_ID && this.field_70170_p != null
					? this.field_70170_p.func_73045_a(this.chargeCasterId) : null;
			if (JutsuOwnerLifecycle.getLiveLivingOwner(this.field_70170_p, byId) != null
					&& (this.chargeCasterUuid == null || this.chargeCasterUuid.equals(byId.func_110124_au()))) {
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
		 * Yaw is atan2(x, z) and pitch is atan2(y, horizontal length), converted to degrees by
		 * 57.2958. For example, (1, 0, 0) gives a yaw of 90 and a pitch of 0. Both values are also
		 * copied into field_70126_B and field_70127_C.
		 */
		private void setRotationFromDirection(Vector3d direction) {
			Vector3d look = safeNormalize(direction, new Vector3d(0.0D, 0.0D, 1.0D));
			float horizontal = MathHelper.func_76133_a(look.field_72450_a * look.field_72450_a
					+ look.field_72449_c * look.field_72449_c);
			this.field_70177_z = (float) (MathHelper.func_181159_b(look.field_72450_a, look.field_72449_c)
					* 57.2957763671875D);
			this.field_70125_A = (float) (MathHelper.func_181159_b(look.field_72448_b, horizontal)
					* 57.2957763671875D);
			this.field_70126_B = this.field_70177_z;
			this.field_70127_C = this.field_70125_A;
		}

		/**
		 * A vector whose squared length is below 1e-6 is replaced by the normalised fallback, or
		 * by +Z when the fallback is also null or degenerate, so the result is always a unit
		 * vector.
		 */
		private static Vector3d safeNormalize(Vector3d value, Vector3d fallback) {
			if (value == null || value.func_189985_c() < 1.0E-6D) {
				return fallback == null || fallback.func_189985_c() < 1.0E-6D ? new Vector3d(0.0D, 0.0D, 1.0D)
						: fallback.func_72432_b();
			}
			return value.func_72432_b();
		}

		private static LivingEntity requireChargeCaster(LivingEntity caster, String source) {
			if (caster == null) {
				throw new IllegalArgumentException("Great Fireball " + source + " requires a caster.");
			}
			if (caster.field_70170_p == null || caster.field_70170_p.field_72995_K) {
				throw new IllegalStateException("Great Fireball " + source + " requires a server-side caster.");
			}
			if (!caster.func_70089_S()) {
				throw new IllegalStateException("Great Fireball " + source + " requires a live caster.");
			}
			return caster;
		}

		private static LivingEntity requireOptionalChargeTarget(LivingEntity target, World casterWorld,
				String source) {
			if (target == null) {
				return null;
			}
			if (target.field_70170_p != casterWorld) {
				throw new IllegalStateException(
						"Great Fireball " + source + " requires target and caster worlds to match.");
			}
			if (!target.func_70089_S()) {
				throw new IllegalStateException("Great Fireball " + source + " requires a live target.");
			}
			return target;
		}

		private static float requireLaunchSpeed(float speed, String source) {
			if (!Float.isFinite(speed) || speed <= 0.0F) {
				throw new IllegalStateException("Invalid Great Fireball launch speed from " + source + ": " + speed);
			}
			return speed;
		}

		private static float requireLaunchInaccuracy(float inaccuracy, String source) {
			if (!Float.isFinite(inaccuracy) || inaccuracy < 0.0F) {
				throw new IllegalStateException(
						"Invalid Great Fireball launch inaccuracy from " + source + ": " + inaccuracy);
			}
			return inaccuracy;
		}

		private static int requireChargeTicks(int ticks, String source) {
			if (ticks < 0 || ticks > CHARGE_TICKS_REQUIRED) {
				throw new IllegalStateException("Invalid Great Fireball charge ticks from " + source + ": " + ticks);
			}
			return ticks;
		}

		private static NatureJutsuUpgradeTier tierForLevelOrZero(int level) {
			NatureJutsuUpgradeTier tier = NatureJutsuUpgradeTier.tryForLevel(level);
			return tier == null ? NatureJutsuUpgradeTier.TIER_0 : tier;
		}

		/**
		 * The base 0.3 padding times the tier scale; TIER_0 never reaches this in the ray trace
		 * because it returns earlier.
		 */
		static double entityCollisionPaddingAtTier(NatureJutsuUpgradeTier tier) {
			return VANILLA_ENTITY_COLLISION_PADDING
					* NatureJutsuUpgradeEffects.additiveFifteenPercentScale(tier);
		}

		/**
		 * With no explicit tag, it uses the captured tier, or TIER_0 when there is none. With an
		 * explicit tag, it uses the captured tier only when both agree, and otherwise drops to
		 * TIER_0.
		 */
		static NatureJutsuUpgradeTier reconcileSavedUpgradeTier(boolean explicitTierPresent,
				Integer explicitTierLevel, NatureJutsuUpgradeTier capturedTier) {
			final NatureJutsuUpgradeTier safeCapturedTier = capturedTier == null
					? NatureJutsuUpgradeTier.TIER_0 : capturedTier;
			if (!explicitTierPresent) {
				return safeCapturedTier;
			}
			return isConsistentSavedUpgradeTier(explicitTierPresent, explicitTierLevel, capturedTier)
					? safeCapturedTier : NatureJutsuUpgradeTier.TIER_0;
		}

		/**
		 * False unless the tag exists, read as an int, maps to a known tier, and that tier is
		 * identical to the captured one.
		 */
		static boolean isConsistentSavedUpgradeTier(boolean explicitTierPresent, Integer explicitTierLevel,
				NatureJutsuUpgradeTier capturedTier) {
			if (!explicitTierPresent || explicitTierLevel == null || capturedTier == null) {
				return false;
			}
			NatureJutsuUpgradeTier explicitTier = NatureJutsuUpgradeTier.tryForLevel(explicitTierLevel);
			return explicitTier != null && explicitTier == capturedTier;
		}

		/**
		 * A present authored-speed tag wins. If that tag is not numeric, not finite or not
		 * positive, the result is the default 1.35 and the legacy value is never consulted.
		 */
		private static float readAuthoredLaunchSpeed(CompoundNBT compound, NatureJutsuUpgradeTier savedTier,
				boolean consistentTierMetadata) {
			if (compound.func_74764_b(NBT_AUTHORED_LAUNCH_SPEED)) {
				if (compound.func_150297_b(NBT_AUTHORED_LAUNCH_SPEED, TAG_ANY_NUMERIC)) {
					float authoredSpeed = compound.func_74760_g(NBT_AUTHORED_LAUNCH_SPEED);
					if (Float.isFinite(authoredSpeed) && authoredSpeed > 0.0F) {
						return authoredSpeed;
					}
				}
				return 1.35F;
			}
			// Older saves stored the tier-scaled speed; divide the scale back out.
			if (consistentTierMetadata && compound.func_150297_b(NBT_LAUNCH_SPEED, TAG_ANY_NUMERIC)) {
				float legacyEffectiveSpeed = compound.func_74760_g(NBT_LAUNCH_SPEED);
				if (Float.isFinite(legacyEffectiveSpeed) && legacyEffectiveSpeed > 0.0F) {
					double scale = NatureJutsuUpgradeEffects.additiveFifteenPercentScale(savedTier);
					return (float) (legacyEffectiveSpeed / scale);
				}
			}
			return 1.35F;
		}

		/**
		 * Keeps the direction but caps the length at the authored speed, and sets field_70133_I
		 * when it changes the motion.
		 */
		private void clampReleasedMotionToAuthoredSpeed() {
			Vector3d motion = this.func_213322_ci();
			double speedSquared = motion.func_189985_c();
			double maximumSpeed = this.authoredLaunchSpeed;
			if (speedSquared > maximumSpeed * maximumSpeed) {
				this.func_213317_d(motion.func_72432_b().func_186678_a(maximumSpeed));
				this.field_70133_I = true;
			}
		}

		/**
		 * A -1 id means missing and anything lower is invalid, so only ids of 0 or more pass.
		 */
		private static int requireChargeCasterId(int casterId, String source) {
			if (casterId == NO_CHARGE_CASTER_ID) {
				throw new IllegalStateException("Great Fireball " + source + " is missing charge caster id.");
			}
			if (casterId < NO_CHARGE_CASTER_ID) {
				throw new IllegalStateException(
						"Invalid Great Fireball charge caster id from " + source + ": " + casterId);
			}
			return casterId;
		}

		private static UUID requireChargeCasterUuid(UUID casterUuid, String source) {
			if (casterUuid == null) {
				throw new IllegalStateException("Great Fireball " + source + " is missing charge caster UUID.");
			}
			return casterUuid;
		}
	}
}
