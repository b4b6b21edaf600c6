package net.mcreator.iceeramen.systems.jutsu;
import java.util.UUID;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcFriendlyFireSystem;
import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;

@IceeramenModElements.ModElement.Tag
public class KekkeiJutsuEntities extends IceeramenModElements.ModElement {

	public static class DustBeamEntity extends BaseKekkeiEntity {
		private static final DataParameter<Float> BLOCK_HIT_LENGTH = EntityDataManager
				.func_187226_a(DustBeamEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> CLASH_LENGTH = EntityDataManager
				.func_187226_a(DustBeamEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Boolean> CLASH_CONTROLLED = EntityDataManager
				.func_187226_a(DustBeamEntity.class, DataSerializers.field_187198_h);
		private static final DataParameter<Integer> GOLDEN_APERTURE_FADE = EntityDataManager
				.func_187226_a(DustBeamEntity.class, DataSerializers.field_187192_b);

		private BeamProfile beamProfile = BeamProfile.DUST_CYLINDER;
		private TenseiganTruthSeekingOrbSystem.Reservation goldenWheelOrbReservation;
		private int goldenWheelOrbMask;
		private boolean goldenWheelReservationResolved;
		private boolean stopRequested;
		private float interruptionDamageTaken;
		private int heldTicks;
		private int upgradeTier;
		private int npcChannelTicks = 200;
		private int npcTargetId = -1;
		private UUID npcTargetUuid;
		private int clashSessionId;

		@Override
		protected void func_70037_a(CompoundNBT compound) {
			super.func_70037_a(compound);
			boolean legacyDrillVariant = readRequiredSavedBoolean(compound, "DrillVariant",
					"Dust Beam saved data");
			// Older saves carry only the drill flag; newer ones store the profile id as well.
			this.beamProfile = compound.func_150297_b("BeamProfile", 99)
					? BeamProfile.fromNetworkId(compound.func_74762_e("BeamProfile"),
							"Dust Beam saved data")
					: legacyDrillVariant ? BeamProfile.DUST_DRILL : BeamProfile.DUST_CYLINDER;
			// The profile id and the legacy drill flag must agree. A cylinder or wheel profile
			// saved with DrillVariant true is rejected rather than silently trusted.
			if (legacyDrillVariant != isDrillVariant()) {
				throw new IllegalStateException(
						"Dust Beam saved data has conflicting profile and legacy drill metadata.");
			}
			// A missing UpgradeTier reads as 0. Only DUST_CYLINDER may carry a non-zero tier.
			this.upgradeTier = requireDustBeamUpgradeTier(compound.func_150297_b("UpgradeTier", 99)
					? compound.func_74762_e("UpgradeTier")
					: 0, this.beamProfile, "Dust Beam saved data");
			// A missing mask reads as 0, which is valid only for non-wheel profiles.
			this.goldenWheelOrbMask = requireGoldenWheelOrbMask(
					compound.func_150297_b("GoldenWheelOrbMask", 99)
							? compound.func_74762_e("GoldenWheelOrbMask")
							: 0,
					isGoldenWheel(), "Dust Beam saved data");
			if (isGoldenWheel()) {
				if (!compound.func_150297_b("GoldenWheelOrbReservation", 10)) {
					throw new IllegalStateException(
							"Golden Wheel saved data is missing its orb reservation.");
				}
				this.goldenWheelOrbReservation = TenseiganTruthSeekingOrbSystem.Reservation
						.fromNbt(compound.func_74775_l("GoldenWheelOrbReservation"));
				// The reservation must belong to this jutsu's owner and carry the same mask that
				// was just read. The mask therefore has to be loaded before this comparison.
				if (!this.goldenWheelOrbReservation.getOwnerId().equals(getJutsuOwnerUuid())
						|| this.goldenWheelOrbReservation.getOrbMask() != this.goldenWheelOrbMask) {
					throw new IllegalStateException(
							"Golden Wheel saved data has mismatched orb reservation metadata.");
				}
				this.goldenWheelReservationResolved = readRequiredSavedBoolean(compound,
						"GoldenWheelReservationResolved", "Golden Wheel saved data");
			}
			this.stopRequested = readRequiredSavedBoolean(compound, "StopRequested",
					"Dust Beam saved data");
			this.interruptionDamageTaken = compound.func_150297_b("InterruptionDamageTaken", 99)
					? requireDustBeamInterruptionDamage(
							compound.func_74760_g("InterruptionDamageTaken"),
							"Dust Beam saved data")
					: 0.0F;
			this.heldTicks = requireDustBeamHeldTicks(
					readRequiredSavedInt(compound, "HeldTicks", "Dust Beam saved data"),
					"Dust Beam saved data");
			this.npcChannelTicks = requireDustBeamNpcChannelTicks(
					readRequiredSavedInt(compound, "NpcChannelTicks",
							"Dust Beam saved data"),
					"Dust Beam saved data");
			this.npcTargetId = requireDustBeamNpcTargetId(
					readRequiredSavedInt(compound, "NpcTargetId",
							"Dust Beam saved data"),
					"Dust Beam saved data");
			this.npcTargetUuid = readSavedNpcTargetUuid(compound, this.npcTargetId, "Dust Beam saved data");
			// Clash control is read first because both the session id and the clash length are
			// validated against it.
			boolean clashControlled = readRequiredSavedBoolean(compound, "ClashControlled",
					"Dust Beam saved data");
			this.clashSessionId = requireDustBeamClashSessionId(
					readRequiredSavedInt(compound, "ClashSessionId", "Dust Beam saved data"),
					clashControlled, "Dust Beam saved data");
			double clashLength = requireDustBeamClashLength(
					readRequiredSavedDouble(compound, "ClashLength", "Dust Beam saved data"),
					clashControlled, "Dust Beam saved data");
			this.field_70180_af.func_187227_b(CLASH_CONTROLLED, clashControlled);
			this.field_70180_af.func_187227_b(CLASH_LENGTH, (float) clashLength);
			// An absent value reads as -1. Stored values must lie in -1..8.
			int apertureFadeTicks = compound.func_150297_b("GoldenWheelApertureFadeTicks", 99)
					? compound.func_74762_e("GoldenWheelApertureFadeTicks")
					: -1;
			if (apertureFadeTicks < -1 || apertureFadeTicks > 8) {
				throw new IllegalStateException(
						"Dust Beam saved data has invalid Golden Wheel aperture fade ticks "
								+ apertureFadeTicks + ".");
			}
			this.field_70180_af.func_187227_b(GOLDEN_APERTURE_FADE, apertureFadeTicks);
			setBlockHitLength(
					readRequiredSavedDouble(compound, "BlockHitLength", "Dust Beam saved data"));
		}

		@Override
		protected void func_213281_b(CompoundNBT compound) {
			super.func_213281_b(compound);
			compound.func_74768_a("BeamProfile", this.beamProfile.getNetworkId());
			// Both the profile id and the drill flag are written so that the load-side consistency
			// check always passes.
			compound.func_74757_a("DrillVariant", isDrillVariant());
			compound.func_74768_a("UpgradeTier", requireDustBeamUpgradeTier(this.upgradeTier,
					this.beamProfile, "Dust Beam saved data"));
			compound.func_74768_a("GoldenWheelOrbMask", requireGoldenWheelOrbMask(
					this.goldenWheelOrbMask, isGoldenWheel(), "Dust Beam saved data"));
			if (isGoldenWheel()) {
				// A wheel cannot be saved without its reservation, matching the load-side
				// requirement.
				if (this.goldenWheelOrbReservation == null) {
					throw new IllegalStateException(
							"Golden Wheel saved data requires an orb reservation.");
				}
				compound.func_218657_a("GoldenWheelOrbReservation",
						this.goldenWheelOrbReservation.toNbt());
				compound.func_74757_a("GoldenWheelReservationResolved",
						this.goldenWheelReservationResolved);
			}
			compound.func_74757_a("StopRequested", this.stopRequested);
			compound.func_74776_a("InterruptionDamageTaken", requireDustBeamInterruptionDamage(
					this.interruptionDamageTaken, "Dust Beam saved data"));
			compound.func_74768_a("HeldTicks",
					requireDustBeamHeldTicks(this.heldTicks, "Dust Beam saved data"));
			compound.func_74768_a("NpcChannelTicks", requireDustBeamNpcChannelTicks(
					this.npcChannelTicks, "Dust Beam saved data"));
			// A target id of -1 means no target. A non-negative id and the NpcTarget UUID must
			// always be present together.
			int savedNpcTargetId = requireDustBeamNpcTargetId(this.npcTargetId,
					"Dust Beam saved data");
			compound.func_74768_a("NpcTargetId", savedNpcTargetId);
			if (savedNpcTargetId >= 0) {
				if (this.npcTargetUuid == null) {
					throw new IllegalStateException(
							"Dust Beam saved data has an NPC target id without target UUID metadata.");
				}
				compound.func_186854_a("NpcTarget", this.npcTargetUuid);
			} else if (this.npcTargetUuid != null) {
				throw new IllegalStateException(
						"Dust Beam saved data has NPC target UUID metadata without a target id.");
			}
			boolean clashControlled = isClashControlled();
			compound.func_74768_a("ClashSessionId", requireDustBeamClashSessionId(this.clashSessionId,
					clashControlled, "Dust Beam saved data"));
			compound.func_74757_a("ClashControlled", clashControlled);
			// The clash length lives in synced data as a float, so it is read back from there
			// rather than from a field.
			compound.func_74776_a("ClashLength",
					(float) requireDustBeamClashLength(
							((Float) this.field_70180_af.func_187225_a(CLASH_LENGTH)).floatValue(),
							clashControlled, "Dust Beam saved data"));
			// The fade value is written as held in synced data, without the range check applied on
			// load.
			compound.func_74768_a("GoldenWheelApertureFadeTicks",
					((Integer) this.field_70180_af.func_187225_a(GOLDEN_APERTURE_FADE)).intValue());
			compound.func_74780_a("BlockHitLength", requireDustBeamLength(
					((Float) this.field_70180_af.func_187225_a(BLOCK_HIT_LENGTH)).floatValue(),
					"Dust Beam saved data"));
		}

		/**
		 * Held ticks are limited to 0..200.
		 */
		private static int requireDustBeamHeldTicks(int heldTicks, String source) {
			if (heldTicks < 0 || heldTicks > 200) {
				throw new IllegalStateException(
						source + " has invalid held ticks " + heldTicks + ".");
			}
			return heldTicks;
		}

		/**
		 * Accumulated damage must be finite and between 0 and 50.
		 */
		private static float requireDustBeamInterruptionDamage(float damage, String source) {
			if (!Float.isFinite(damage) || damage < 0.0F
					|| damage > 50.0F) {
				throw new IllegalStateException(
						source + " has invalid accumulated interruption damage " + damage + ".");
			}
			return damage;
		}

		/**
		 * NPC channel time is limited to 50..200. The field starts at 200.
		 */
		private static int requireDustBeamNpcChannelTicks(int ticks, String source) {
			if (ticks < 50 || ticks > 200) {
				throw new IllegalStateException(source + " has invalid NPC channel ticks " + ticks + ".");
			}
			return ticks;
		}

		private static int requireDustBeamNpcTargetId(int targetId, String source) {
			if (targetId < -1) {
				throw new IllegalStateException(source + " has invalid NPC target id " + targetId + ".");
			}
			return targetId;
		}

		/**
		 * Mirrors the save-side pairing: the UUID exists exactly when the target id is
		 * non-negative.
		 */
		private static UUID readSavedNpcTargetUuid(CompoundNBT compound, int targetId, String source) {
			boolean hasTargetUuid = compound.func_186855_b("NpcTarget");
			if (targetId >= 0 && !hasTargetUuid) {
				throw new IllegalStateException(source + " has an NPC target id without target UUID metadata.");
			}
			if (targetId < 0 && hasTargetUuid) {
				throw new IllegalStateException(source + " has NPC target UUID metadata without a target id.");
			}
			return hasTargetUuid ? compound.func_186857_a("NpcTarget") : null;
		}

		/**
		 * A positive session id is required while clash-controlled, and exactly 0 otherwise.
		 */
		private static int requireDustBeamClashSessionId(int sessionId, boolean clashControlled, String source) {
			if (clashControlled && sessionId <= 0) {
				throw new IllegalStateException(source + " has clash control without a valid clash session id.");
			}
			if (!clashControlled && sessionId != 0) {
				throw new IllegalStateException(source + " has a clash session id without clash control.");
			}
			return sessionId;
		}

		/**
		 * Without clash control, only a finite length within 0.000001 of zero is accepted, and it
		 * is normalised to exactly 0. This is instance-level because the clash-controlled case
		 * checks against getBeamRange().
		 */
		private double requireDustBeamClashLength(double length, boolean clashControlled, String source) {
			if (!clashControlled) {
				if (Double.isFinite(length) && Math.abs(length) <= 0.000001D) {
					return 0.0D;
				}
				throw new IllegalStateException(source + " has clash length without clash control.");
			}
			return requireDustBeamLength(length, source + " clash length");
		}

		/**
		 * Accepted lengths run from 0.4 up to this beam's getBeamRange(). Non-finite values are
		 * rejected.
		 */
		private double requireDustBeamLength(double length, String source) {
			if (!Double.isFinite(length) || length < 0.4D || length > getBeamRange()) {
				throw new IllegalStateException(source + " has invalid beam length " + length + ".");
			}
			return length;
		}

		private static BeamProfile requireBeamProfile(BeamProfile beamProfile, String source) {
			if (beamProfile == null) {
				throw new IllegalArgumentException(source + " requires a beam profile.");
			}
			return beamProfile;
		}

		private static int requireDustBeamUpgradeTier(int tier, BeamProfile profile, String source) {
			int requiredTier = requireKekkeiUpgradeTier(tier, source);
			if (profile != BeamProfile.DUST_CYLINDER && requiredTier != 0) {
				throw new IllegalStateException(source + " may only upgrade the Dust Cylinder profile, received "
						+ profile + " Tier " + requiredTier + ".");
			}
			return requiredTier;
		}

		/**
		 * Returns false if the reservation is already resolved or missing, if any orb or
		 * chakra-mode check fails, or if the owner or its world is absent.
		 */
		private boolean isGoldenWheelStateValid(LivingEntity owner) {
			if (owner == null || owner.field_70170_p == null || owner.field_70170_p.field_72995_K
					|| this.goldenWheelReservationResolved || this.goldenWheelOrbReservation == null
					|| !TenseiganTruthSeekingOrbSystem.isActive(owner)
					|| !TenseiganTruthSeekingOrbSystem.isReservationActive(owner, this.goldenWheelOrbReservation)) {
				return false;
			}
			return TenseiganChakraModeSystem.isActive(owner);
		}

		private void finishGoldenWheelReservation(LivingEntity owner) {
			if (!isGoldenWheel() || this.goldenWheelReservationResolved) {
				return;
			}
			// The flag is set before releasing the reservation, so a second call returns early. It
			// stays set even when the owner is null and nothing is released.
			this.goldenWheelReservationResolved = true;
			if (owner != null && this.goldenWheelOrbReservation != null) {
				TenseiganTruthSeekingOrbSystem.finishReservation(owner, this.goldenWheelOrbReservation);
			}
		}

		private void requireGoldenWheelProfile(String source) {
			if (!isGoldenWheel()) {
				throw new IllegalStateException(source + " is only available to Golden Wheel beams.");
			}
		}

		// A Golden Wheel holds exactly five orbs; any other profile holds none.
		private static int requireGoldenWheelOrbMask(int orbMask, boolean goldenWheel, String source) {
			// Only the low eight bits may be set. For example, 31 (bits 0-4) is a valid wheel
			// mask, while 256 or a four-bit mask is not.
			int validMask = 255;
			if ((orbMask & ~validMask) != 0
					|| goldenWheel && Integer.bitCount(orbMask) != 5
					|| !goldenWheel && orbMask != 0) {
				throw new IllegalArgumentException(source + " has invalid Golden Wheel orb mask "
						+ orbMask + ".");
			}
			return orbMask;
		}

		public enum BeamProfile {
			/**
			 * 11.428572 equals 80/7, the first falloff step. For dust profiles that value is
			 * superseded by the falloff in getDamagePerHit.
			 */
			DUST_CYLINDER(0, Element.DUST, false, 11.428572F, 3, 1.1363636363636362D),
			DUST_DRILL(1, Element.DUST, false, 11.428572F, 3, 1.1363636363636362D),
			GOLDEN_WHEEL(2, Element.NONE, false, 6.0F, 3, 1.3636363636363635D);

			private final int networkId;
			private final Element element;
			private final boolean dispelsJutsu;
			private final float damagePerHit;
			private final int damageIntervalTicks;
			private final double chakraPerTick;

			BeamProfile(int networkId, Element element, boolean dispelsJutsu, float damagePerHit,
					int damageIntervalTicks, double chakraPerTick) {
				this.networkId = networkId;
				this.element = element;
				this.dispelsJutsu = dispelsJutsu;
				this.damagePerHit = damagePerHit;
				this.damageIntervalTicks = damageIntervalTicks;
				this.chakraPerTick = chakraPerTick;
			}

			public int getNetworkId() {
				return this.networkId;
			}

			public Element getElement() {
				return this.element;
			}

			public boolean dispelsJutsu() {
				return this.dispelsJutsu;
			}

			/**
			 * The enum's damagePerHit is returned only for GOLDEN_WHEEL. A tiered DUST_CYLINDER
			 * uses the upgrade table, while DUST_DRILL and the untiered cylinder ignore the tier
			 * and follow the tick falloff.
			 */
			public float getDamagePerHit(int activeDamageTicks, int upgradeTier) {
				if (this == GOLDEN_WHEEL) {
					return this.damagePerHit;
				}
				if (this == DUST_CYLINDER && upgradeTier > 0) {
					return getUpgradedDustCylinderDamagePerHit(upgradeTier);
				}
				return getDustBeamDamagePerHit(activeDamageTicks);
			}

			public float getDamagePerHit(int activeDamageTicks) {
				return getDamagePerHit(activeDamageTicks, 0);
			}

			public int getDamageIntervalTicks() {
				return this.damageIntervalTicks;
			}

			public double getChakraPerTick() {
				return this.chakraPerTick;
			}

			/**
			 * Unknown ids throw instead of defaulting, so corrupt saves fail loudly.
			 */
			public static BeamProfile fromNetworkId(int networkId, String source) {
				for (BeamProfile profile : values()) {
					if (profile.networkId == networkId) {
						return profile;
					}
				}
				throw new IllegalArgumentException(source + " has unknown beam profile id " + networkId + ".");
			}
		}
	}

	/**
	 * Damage steps down every 40 active ticks: 0-39 gives 80/7 ≈ 11.43, 40-79 gives ≈ 9.85, 80-119
	 * gives ≈ 7.38, and 120-159 gives ≈ 6.15. Ticks outside 0-159 throw.
	 */
	public static float getDustBeamDamagePerHit(int activeDamageTicks) {
		if (activeDamageTicks < 0 || activeDamageTicks >= 160) {
			throw new IllegalArgumentException(
					"Dust Beam active damage tick must be between 0 and 159: " + activeDamageTicks + ".");
		}
		if (activeDamageTicks < 40) {
			return 80.0F / 7.0F;
		}
		if (activeDamageTicks < 80) {
			return 64.0F / 6.5F;
		}
		if (activeDamageTicks < 120) {
			return 48.0F / 6.5F;
		}
		return 40.0F / 6.5F;
	}

	public static float getUpgradedDustCylinderDamagePerHit(int tier) {
		return KekkeiJutsuCombatProfiles.dustCylinderDamagePerHit(tier);
	}

	public static int getDustCylinderComponentCount(int tier) {
		return KekkeiJutsuCombatProfiles.dustCylinderComponentCount(tier);
	}

	public static double getDustCylinderComponentRadius(int tier) {
		return KekkeiJutsuCombatProfiles.dustCylinderComponentRadius(tier);
	}

	/**
	 * With no caster, this returns the fallback origin, or the zero vector if that is null too.
	 * Otherwise it traces from eye height against block colliders, ignoring fluids, and falls back
	 * to the point at full range.
	 */
	private static Vector3d rayTraceTarget(LivingEntity caster, double range, Vector3d fallbackOrigin,
			Vector3d fallbackDirection) {
		if (caster == null) {
			return fallbackOrigin == null ? Vector3d.field_186680_a : fallbackOrigin;
		}
		Vector3d eye = caster.func_213303_ch().func_72441_c(0.0D, caster.func_70047_e(), 0.0D);
		Vector3d direction = safeNormalize(caster.func_70040_Z(), fallbackDirection);
		Vector3d end = eye.func_178787_e(direction.func_186678_a(range));
		BlockRayTraceResult blockHit = caster.field_70170_p
				.func_217299_a(new RayTraceContext(eye, end, RayTraceContext.BlockMode.COLLIDER,
						RayTraceContext.FluidMode.NONE, caster));
		if (blockHit != null && blockHit.func_216346_c() != RayTraceResult.Type.MISS) {
			return blockHit.func_216347_e();
		}
		return end;
	}

	/**
	 * Cheap local rejections run first. The owner-based checks are skipped when the owner is null,
	 * and players for whom func_175149_v holds are never targets.
	 */
	static boolean isValidTarget(LivingEntity owner, LivingEntity target) {
		if (target == null || !target.func_70089_S() || target == owner) {
			return false;
		}
		if (JutsuCollisionRules.shouldSkipDirectTarget(owner, target)) {
			return false;
		}
		if (owner != null && ShinobiNpcFriendlyFireSystem.shouldBlockNpcInteraction(owner, target)) {
			return false;
		}
		if (owner != null && ShinobiPartyRelations.shouldBlockVillagePvpProtectionAndNotify(owner, target)) {
			return false;
		}
		if (owner != null && !ClanMissionSystem.canAffect(owner, target)) {
			return false;
		}
		if (owner != null && owner.func_184191_r(target)) {
			return false;
		}
		return !(target instanceof PlayerEntity) || !((PlayerEntity) target).func_175149_v();
	}

	private static String getSkilledMistNextDamageKey(LivingEntity owner, String source) {
		LivingEntity requiredOwner = requireEntityOwner(owner, source);
		int ownerId = requiredOwner.func_145782_y();
		// The key embeds the owner's entity id, so zero or negative ids are refused instead of
		// producing a shared key.
		if (ownerId <= 0) {
			throw new IllegalStateException(
					source + " requires a positive owner entity id, received " + ownerId + ".");
		}
		return "iceeramen_skilled_mist_next_" + ownerId;
	}

	private static boolean isSkilledMistTargetOnCooldown(CompoundNBT data, String key, long now, String source) {
		// Only keys built by getSkilledMistNextDamageKey are accepted.
		if (key == null || !key.startsWith("iceeramen_skilled_mist_next_")) {
			throw new IllegalArgumentException(source + " received invalid target cooldown key: " + key);
		}
		if (!data.func_74764_b(key)) {
			return false;
		}
		if (!data.func_150297_b(key, 99)) {
			throw new IllegalStateException(source + " must store a numeric expiry tick.");
		}
		double value = data.func_74769_h(key);
		// The value is checked as a double first, so fractional, negative or oversized values are
		// rejected before the long read below can truncate them.
		if (!Double.isFinite(value) || Math.floor(value) != value || value < 0.0D
				|| value > Long.MAX_VALUE) {
			throw new IllegalStateException(
					source + " must be a non-negative whole tick in long range: " + value + ".");
		}
		long expiresAt = data.func_74763_f(key);
		// Expiry ticks further out than the cooldown window are clamped back to it.
		if (expiresAt > now && expiresAt - now > 2L) {
			data.func_74772_a(key, now + 2L);
			return true;
		}
		// Expired keys are removed, so the entity data does not keep stale per-owner entries.
		if (expiresAt <= now) {
			data.func_82580_o(key);
			return false;
		}
		return true;
	}

}
