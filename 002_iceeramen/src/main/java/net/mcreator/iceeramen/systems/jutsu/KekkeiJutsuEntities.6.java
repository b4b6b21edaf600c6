package net.mcreator.iceeramen.systems.jutsu;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.DamageSource;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.fml.network.FMLPlayMessages;

@IceeramenModElements.ModElement.Tag
public class KekkeiJutsuEntities extends IceeramenModElements.ModElement {

	/**
	 * One entity class serves the dust cylinder, dust drill and Golden Wheel profiles. Only Golden
	 * Wheel ends with a synced eight-tick aperture fade; the other profiles call func_70106_y as
	 * soon as they finish.
	 */
	public static class DustBeamEntity extends BaseKekkeiEntity {
		private static final DataParameter<Float> BLOCK_HIT_LENGTH = EntityDataManager
				.func_187226_a(DustBeamEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> CLASH_LENGTH = EntityDataManager
				.func_187226_a(DustBeamEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Boolean> CLASH_CONTROLLED = EntityDataManager
				.func_187226_a(DustBeamEntity.class, DataSerializers.field_187198_h);
		/**
		 * A value of -1 means no fade is running. A value of 0 or more counts fade ticks, and the
		 * beam calls func_70106_y once the count reaches 8.
		 */
		private static final DataParameter<Integer> GOLDEN_APERTURE_FADE = EntityDataManager
				.func_187226_a(DustBeamEntity.class, DataSerializers.field_187192_b);
		private BeamProfile beamProfile = BeamProfile.DUST_CYLINDER;
		private TenseiganTruthSeekingOrbSystem.Reservation
				goldenWheelOrbReservation;
		private int goldenWheelOrbMask;
		private boolean goldenWheelReservationResolved;
		private boolean stopRequested;
		private float interruptionDamageTaken;
		private int heldTicks;
		private int upgradeTier;
		/**
		 * The default equals the fixed 200-tick cap in the tick method, so an NPC channel setting
		 * can only end the beam earlier.
		 */
		private int npcChannelTicks = 200;
		private int npcTargetId = -1;
		private UUID npcTargetUuid;

		public DustBeamEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(KekkeiJutsuEntities.DUST_BEAM, world);
		}

		public DustBeamEntity(EntityType<? extends DustBeamEntity> type, World world) {
			super(type, world);
		}

		public void configure(LivingEntity owner, int slot, String requirementId, boolean drillVariant) {
			configure(owner, slot, requirementId, drillVariant ? BeamProfile.DUST_DRILL : BeamProfile.DUST_CYLINDER);
		}

		/**
		 * Golden Wheel is rejected here because it must come through configureGoldenWheel with its
		 * orb reservation.
		 */
		public void configure(LivingEntity owner, int slot, String requirementId, BeamProfile beamProfile) {
			BeamProfile requiredProfile = requireBeamProfile(beamProfile,
					"Dust Beam configuration");
			if (requiredProfile == BeamProfile.GOLDEN_WHEEL) {
				throw new IllegalArgumentException("Golden Wheel must be configured with an orb reservation.");
			}
			configureProfile(owner, slot, requirementId, requiredProfile);
		}

		private void configureProfile(LivingEntity owner, int slot, String requirementId,
				BeamProfile beamProfile) {
			LivingEntity requiredOwner = KekkeiJutsuEntities.requireEntityOwner(owner,
					"Dust Beam configuration");
			Vector3d origin = requiredOwner.func_213303_ch().func_72441_c(0.0, requiredOwner.func_70047_e() * 0.74, 0.0);
			configureBase(requiredOwner, origin, requiredOwner.func_70040_Z(), slot, requirementId);
			this.beamProfile = requireBeamProfile(beamProfile,
					"Dust Beam configuration");
			// Only the dust cylinder snapshots an upgrade tier. Other profiles keep tier 0 and
			// always have a single component.
			this.upgradeTier = this.beamProfile == BeamProfile.DUST_CYLINDER
					? KekkeiJutsuEntities.snapshotUpgradeTier(requiredOwner, requirementId) : 0;
		}

		public void configureGoldenWheel(LivingEntity owner, int slot, String requirementId,
				TenseiganTruthSeekingOrbSystem.Reservation reservation) {
			LivingEntity requiredOwner = KekkeiJutsuEntities.requireEntityOwner(owner,
					"Golden Wheel configuration");
			// The reservation must belong to this owner, hold exactly five orbs and still be
			// active. Otherwise configuration throws before any profile state is set.
			if (reservation == null || !requiredOwner.func_110124_au().equals(reservation.getOwnerId())
					|| reservation.getOrbIndices().length != 5
					|| !TenseiganTruthSeekingOrbSystem.isReservationActive(requiredOwner, reservation)) {
				throw new IllegalArgumentException("Golden Wheel configuration requires its active five-orb reservation.");
			}
			configureProfile(requiredOwner, slot, requirementId, BeamProfile.GOLDEN_WHEEL);
			goldenWheelOrbReservation = reservation;
			goldenWheelOrbMask = requireGoldenWheelOrbMask(reservation.getOrbMask(), true,
					"Golden Wheel configuration");
			// This flag is cleared so that the reservation will be released when the beam
			// finishes.
			goldenWheelReservationResolved = false;
		}

		public void setNpcChannelTicks(int ticks) {
			npcChannelTicks = requireDustBeamNpcChannelTicks(ticks,
					"Dust Beam NPC channel configuration");
		}

		public void setNpcTarget(LivingEntity target) {
			// -1 and null together mean no NPC target.
			npcTargetId = target == null ? -1 : target.func_145782_y();
			npcTargetUuid = target == null ? null : target.func_110124_au();
		}

		@Override
		public ElementalJutsuEntity.Element getJutsuElement() {
			return beamProfile.getElement();
		}

		@Override
		public boolean canBeDispelledBy(ElementalJutsuEntity.Element element) {
			return false;
		}

		@Override
		public void onAddedToWorld() {
			super.onAddedToWorld();
			if (!field_70170_p.field_72995_K && !DustBeamRegistry.register(this)) {
				func_70106_y();
			}
		}

		@Override
		public void onRemovedFromWorld() {
			DustBeamRegistry.unregister(this);
			super.onRemovedFromWorld();
		}

		@Override
		protected void func_70088_a() {
			super.func_70088_a();
			field_70180_af.func_187214_a(BLOCK_HIT_LENGTH, 30.0f);
			field_70180_af.func_187214_a(CLASH_LENGTH, 0.0f);
			field_70180_af.func_187214_a(CLASH_CONTROLLED, false);
			field_70180_af.func_187214_a(GOLDEN_APERTURE_FADE, -1);
		}

		/**
		 * During the aperture fade a stop request is ignored. While the beam is in a clash, only
		 * the flag is set, because both finishBeam and the tick method return early for clash
		 * participants.
		 */
		public void requestStop() {
			if (isGoldenWheelApertureFading()) {
				return;
			}
			stopRequested = true;
			if (!field_70170_p.field_72995_K && func_70089_S() && !DustBeamClashService.isBeamParticipant(this)) {
				finishBeam();
			}
		}

		public void cancelImmediately() {
			requestStop();
		}

		/**
		 * Damage accumulates up to a cap of 50. Only the hit that reaches 50 returns true and ends
		 * the beam. For example, 30 then 25 gives min(50, 55) = 50. NaN, infinite, zero and
		 * negative values are ignored.
		 */
		public boolean recordInterruptionDamage(float damage) {
			if (field_70170_p.field_72995_K || field_70128_L || !func_70089_S()
					|| stopRequested || isGoldenWheelApertureFading() || !Float.isFinite(damage)
					|| damage <= 0.0f) {
				return false;
			}
			interruptionDamageTaken = Math.min(50.0f, interruptionDamageTaken + damage);
			if (interruptionDamageTaken < 50.0f) {
				return false;
			}
			LivingEntity owner = getOwnerLiving();
			// finishBeam does nothing for a clash participant, so an interrupted beam in a clash
			// has to be cancelled through the clash service.
			if (owner != null && DustBeamClashService.isBeamParticipant(this)) {
				DustBeamClashService.cancelForOwner(owner);
			} else {
				finishBeam();
			}
			return true;
		}

		@Override
		public void func_70071_h_() {
			super.func_70071_h_();
			if (isGoldenWheelApertureFading()) {
				if (!field_70170_p.field_72995_K) {
					// Fade values 0 to 7 are rendered, so the fade lasts eight ticks before
					// func_70106_y.
					int fadeTicks = field_70180_af.func_187225_a(GOLDEN_APERTURE_FADE) + 1;
					field_70180_af.func_187227_b(GOLDEN_APERTURE_FADE, fadeTicks);
					if (fadeTicks >= 8) {
						func_70106_y();
					}
				}
				return;
			}
			if (field_70170_p.field_72995_K) {
				updateClientBeamPose();
				return;
			}
			// The order of checks matters here. Clash control is dropped as soon as the beam
			// leaves a clash, and a dead owner or an invalid Golden Wheel ends the beam even
			// during a clash. Clash participants then skip upkeep, the tick counter and all
			// effects.
			boolean clashParticipant = DustBeamClashService.isBeamParticipant(this);
			if (isClashControlled() && !clashParticipant) {
				clearClashControl();
			}
			LivingEntity owner = getOwnerLiving();
			if (owner == null || !owner.func_70089_S()) {
				finishBeam();
				return;
			}
			if (isGoldenWheel() && !isGoldenWheelStateValid(owner)) {
				if (clashParticipant) {
					DustBeamClashService.cancelForOwner(owner);
				} else {
					finishBeam();
				}
				return;
			}
			if (clashParticipant) {
				return;
			}
			if (!(owner instanceof ServerPlayerEntity) && heldTicks >= npcChannelTicks) {
				finishBeam();
				return;
			}
			if (heldTicks >= 200) {
				finishBeam();
				return;
			}
			if (stopRequested) {
				finishBeam();
				return;
			}
			// A failed chakra payment ends the beam before heldTicks advances, so the last tick
			// that was paid for is the last one counted.
			if (owner instanceof ServerPlayerEntity && !JutsuCombatService.spendModernChakraThrottled(
					(ServerPlayerEntity) owner, beamProfile.getChakraPerTick(), "beam upkeep")) {
				finishBeam();
				return;
			}
			heldTicks++;
			Vector3d origin;
			if (owner instanceof ServerPlayerEntity) {
				origin = getOwnerAimOrigin(owner);
				setJutsuDirection(getOwnerAimDirection(owner));
			} else {
				setJutsuDirection(getNpcAimDirection(owner));
				// The NPC origin is pushed 0.72 forward along the aim, so it does not start inside
				// the owner.
				origin = owner.func_213303_ch().func_72441_c(0.0, owner.func_70047_e() * 0.74, 0.0)
						.func_178787_e(this.direction.func_186678_a(0.72));
			}
			Vector3d beamDirection = getJutsuDirection();
			double range = getBeamRange();
			double radius = getDamageRadius();
			// The beam charges for 42 ticks before it can dispel, clash, hit or glow at its endpoint.
			boolean activeReady = heldTicks >= 42;
			// Because 42 % 4 == 2, the first dispel and the first endpoint glow happen at tick 44.
			// Clash checks start at 42 and repeat every 2 ticks. Damage lands at 42 and then once
			// per profile interval.
			boolean dispelDue = activeReady && beamProfile.dispelsJutsu() && heldTicks % 4 == 0;
			boolean clashDue = activeReady && heldTicks % 2 == 0;
			int activeDamageTicks = heldTicks - 42;
			boolean damageDue = activeDamageTicks >= 0
					&& activeDamageTicks % beamProfile.getDamageIntervalTicks() == 0;
			boolean endpointDue = activeReady && heldTicks % 4 == 0;
			double blockHitLength = resolveBlockHitLength(origin, beamDirection, range,
					dispelDue || clashDue || damageDue || endpointDue);
			// A negative block-hit length signals that the beam cannot continue.
			if (blockHitLength < 0) {
				finishBeam();
				return;
			}
			setBlockHitLength(blockHitLength);
			// The beam grows over time but never reaches past the first block hit.
			double activeLength = Math.min(getCurrentServerBeamLength(), blockHitLength);
			Vector3d end = origin.func_178787_e(beamDirection.func_186678_a(activeLength));
			func_70107_b(origin.field_72450_a, origin.field_72448_b, origin.field_72449_c);
			try (JutsuEffectContext.Scope iceeramenAreaScope =
					JutsuEffectContext.enterNativeArea(this)) {
				// A cancelled area leaves heldTicks advanced and the position updated, but skips
				// every effect for this tick.
				if (JutsuEffectContext.cancelCurrentNativeArea(this)) {
					return;
				}
				AxisAlignedBB area = null;
				AxisAlignedBB plannedDamageArea = damageDue
						? getBeamComponentBounds(origin, beamDirection, activeLength, radius + 1.0)
						: null;
				List<LivingEntity> damageTargets = damageDue
						? MultipartCombatTargets.livingEntities(field_70170_p,
								plannedDamageArea, target -> KekkeiJutsuEntities.isValidTarget(owner, target)
										&& isInsideDamageVolume(target, origin, end))
						: Collections.emptyList();
				// Targets are gathered and preflighted before the dispel and clash steps. If the
				// preflight vetoes them, the whole beam stops.
				if (JutsuEffectContext.preflightTargets(damageTargets,
						target -> JutsuRadialCombat.hasAreaLineOfEffect(field_70170_p,
								origin, target))) {
					cancelImmediately();
					return;
				}
				if (activeReady) {
					if (dispelDue) {
						area = getBeamComponentBounds(origin, beamDirection,
								activeLength, radius + 1.0);
						KekkeiJutsuEntities.dispelMarkedJutsuInBeamComponents(field_70170_p, this,
								ElementalJutsuEntity.Element.DUST, origin, end,
								radius + 0.8, area);
					}
					if (clashDue) {
						DustBeamClashService.tryStartClash(this, owner, origin, beamDirection,
								activeLength, radius);
						// When a clash starts, damage for this tick is skipped and the clash
						// service takes over the beam.
						if (DustBeamClashService.isBeamParticipant(this)) {
							return;
						}
					}
				}
				if (damageDue) {
					// The dispel bounds are identical to the planned damage bounds, so either one
					// can be reused.
					if (area == null) {
						area = plannedDamageArea;
					}
					AxisAlignedBB damageArea = area;
					float authoredDamage = beamProfile.getDamagePerHit(activeDamageTicks,
							getUpgradeTier());
					DamageSource barrierDamageSource = ElementalJutsuDamage
							.forRequirement(getRequirementId(), owner);
					// The drill tapers from 2.4 down to 0.56 for barrier hits. The other profiles
					// use a constant radius.
					double beamStartRadius = isDrillVariant() ? 2.4 : radius;
					double beamEndRadius = isDrillVariant() ? 0.56 : radius;
					List<DurableJutsuBarrier> durableBarriers =
							KekkeiJutsuEntities.findPotentialDurableBarriers(field_70170_p, this, damageArea);
					DurableJutsuBarrierDamageContext.runPulse(this, heldTicks, () -> {
						for (LivingEntity target : damageTargets) {
							// Line of effect is checked again inside the pulse, because earlier
							// steps this tick can change the world.
							if (!JutsuRadialCombat.hasAreaLineOfEffect(field_70170_p,
									origin, target)) {
								continue;
							}
							KekkeiJutsuEntities.damage(owner, target, authoredDamage,
									ElementalJutsuDamage.forRequirement(getRequirementId(),
											owner));
						}
						damageDurableBarriersInBeam(durableBarriers, barrierDamageSource,
								authoredDamage, origin, end, beamStartRadius, beamEndRadius);
					});
				}
				if (endpointDue && field_70170_p instanceof ServerWorld && hasReachedBlockCollision(activeLength, blockHitLength, range)) {
					spawnEndpointGlow((ServerWorld) field_70170_p, origin, beamDirection, activeLength);
				}
			}
		}

		private void updateClientBeamPose() {
			LivingEntity owner = getOwnerLiving();
			if (owner == null || !owner.func_70089_S()) {
				return;
			}
			Vector3d origin;
			if (owner instanceof PlayerEntity) {
				origin = getOwnerAimOrigin(owner);
				setJutsuDirection(getOwnerAimDirection(owner));
			} else {
				setJutsuDirection(getNpcAimDirection(owner));
				origin = owner.func_213303_ch().func_72441_c(0.0, owner.func_70047_e() * 0.74, 0.0)
						.func_178787_e(direction.func_186678_a(0.72));
			}
			func_70107_b(origin.field_72450_a, origin.field_72448_b, origin.field_72449_c);
		}

		/**
		 * This does nothing for clash participants and during the fade, which makes repeated calls
		 * harmless. Players receive the 800 cooldown and the sibling beam cooldowns.
		 */
		private void finishBeam() {
			if (DustBeamClashService.isBeamParticipant(this)) {
				return;
			}
			if (isGoldenWheelApertureFading()) {
				return;
			}
			LivingEntity owner = getOwnerLiving();
			finishGoldenWheelReservation(owner);
			if (owner instanceof ServerPlayerEntity) {
				JutsuCombatService.finishModernChannel((ServerPlayerEntity) owner,
						getRequirementId(), getSlot(), 800);
				KekkeiJutsuCastHelper.applySiblingBeamCooldowns((ServerPlayerEntity) owner,
						getRequirementId());
			}
			KekkeiJutsuCastHelper.clearDustBeam(owner, this);
			finishOrRemoveVisual();
		}

		/**
		 * Unlike finishBeam, this skips the clash-participant check. The clash side decides
		 * whether a cooldown applies.
		 */
		public void finishFromClash(boolean applyCooldown) {
			if (isGoldenWheelApertureFading()) {
				return;
			}
			LivingEntity owner = getOwnerLiving();
			finishGoldenWheelReservation(owner);
			clearClashControl();
			if (applyCooldown && owner instanceof ServerPlayerEntity) {
				JutsuCombatService.finishModernChannel((ServerPlayerEntity) owner,
						getRequirementId(), getSlot(), 800);
				KekkeiJutsuCastHelper.applySiblingBeamCooldowns((ServerPlayerEntity) owner,
						getRequirementId());
			}
			KekkeiJutsuCastHelper.clearDustBeam(owner, this);
			finishOrRemoveVisual();
		}

		private void finishOrRemoveVisual() {
			if (!isGoldenWheel()) {
				func_70106_y();
				return;
			}
			// Setting stopRequested blocks further interruption damage and stop requests while the
			// aperture fades.
			stopRequested = true;
			func_213317_d(Vector3d.field_186680_a);
			field_70180_af.func_187227_b(GOLDEN_APERTURE_FADE, 0);
		}

		public boolean isDrillVariant() {
			return beamProfile == BeamProfile.DUST_DRILL;
		}

		public boolean isGoldenWheel() {
			return beamProfile == BeamProfile.GOLDEN_WHEEL;
		}

		public boolean isGoldenWheelApertureFading() {
			return isGoldenWheel() && field_70180_af.func_187225_a(GOLDEN_APERTURE_FADE) >= 0;
		}

		public float getGoldenWheelApertureFadeAlpha(float partialTicks) {
			if (!isGoldenWheelApertureFading()) {
				return 1.0f;
			}
			// For example, fade 4 at partial tick 0.5 gives 1 - 4.5 / 8 = 0.4375. The result is
			// clamped to the range 0 to 1.
			return MathHelper.func_76131_a(
					1.0f - (field_70180_af.func_187225_a(GOLDEN_APERTURE_FADE) + partialTicks) / 8.0f, 0.0f,
					1.0f);
		}

		public BeamProfile getBeamProfile() {
			return beamProfile;
		}

		public int getUpgradeTier() {
			return KekkeiJutsuEntities.requireKekkeiUpgradeTier(upgradeTier,
					"Dust Beam runtime upgrade tier");
		}

		public int getBeamComponentCount() {
			if (beamProfile != BeamProfile.DUST_CYLINDER) {
				return 1;
			}
			return KekkeiJutsuEntities.getDustCylinderComponentCount(getUpgradeTier());
		}

		public double getBeamComponentRadius() {
			if (beamProfile != BeamProfile.DUST_CYLINDER) {
				return getDamageRadius();
			}
			return KekkeiJutsuEntities.getDustCylinderComponentRadius(getUpgradeTier());
		}

		public Vector3d getBeamComponentOffset(int componentIndex) {
			return getBeamComponentOffset(componentIndex, getJutsuDirection());
		}

		public Vector3d getBeamComponentOrigin(int componentIndex) {
			return getBeamOrigin().func_178787_e(getBeamComponentOffset(componentIndex));
		}

		/**
		 * These values match the largest offsets used in getBeamComponentOffset: ±1.5 at tier 2
		 * and 2.0 at tier 3.
		 */
		public double getMaxBeamComponentOffset() {
			switch (getUpgradeTier()) {
				case 2:
					return 1.5;
				case 3:
					return Math.max(2.0, 2.0);
				default:
					return 0.0;
			}
		}

		Vector3d getBeamComponentOrigin(Vector3d centralOrigin, Vector3d beamDirection, int componentIndex) {
			return KekkeiJutsuEntities.requireFiniteVector(centralOrigin, "Dust Beam component origin")
					.func_178787_e(getBeamComponentOffset(componentIndex, beamDirection));
		}

		/**
		 * The layout depends on the component count. One component sits at the centre. Two sit at
		 * ±1.5 along the right vector. With more, indices 0 and 1 sit at ±2 right, and every
		 * higher index sits 2 along up.
		 */
		private Vector3d getBeamComponentOffset(int componentIndex, Vector3d beamDirection) {
			int count = getBeamComponentCount();
			if (componentIndex < 0 || componentIndex >= count) {
				throw new IndexOutOfBoundsException("Dust Beam component index must be between 0 and "
						+ (count - 1) + ": " + componentIndex + '.');
			}
			if (count == 1) {
				return Vector3d.field_186680_a;
			}
			// +Z is the fallback when the beam direction cannot be normalized.
			Vector3d direction = KekkeiJutsuEntities.safeNormalize(beamDirection, new Vector3d(0.0, 0.0, 1.0));
			Vector3d right = KekkeiJutsuEntities.safeRight(direction);
			if (count == 2) {
				double signedOffset = componentIndex == 0 ? -1.5 : 1.5;
				return right.func_186678_a(signedOffset);
			}
			if (componentIndex < 2) {
				double signedOffset = componentIndex == 0 ? -2.0 : 2.0;
				return right.func_186678_a(signedOffset);
			}
			Vector3d up = KekkeiJutsuEntities.safeNormalize(right.func_72431_c(direction), new Vector3d(0.0, 1.0, 0.0));
			return up.func_186678_a(2.0);
		}

		public int getBeamProfileId() {
			return beamProfile.getNetworkId();
		}

		public int getGoldenWheelOrbMask() {
			return goldenWheelOrbMask;
		}

		TenseiganTruthSeekingOrbSystem.Reservation getGoldenWheelOrbReservation() {
			return goldenWheelOrbReservation;
		}

		public Vector3d getGoldenWheelApertureCenter() {
			requireGoldenWheelProfile("Golden Wheel aperture center");
			// The aperture centre sits 0.08 behind the entity position along the beam.
			return func_213303_ch().func_178788_d(getGoldenWheelApertureDirection().func_186678_a(0.08));
		}

		public Vector3d getGoldenWheelApertureDirection() {
			requireGoldenWheelProfile("Golden Wheel aperture direction");
			return KekkeiJutsuEntities.safeNormalize(getJutsuDirection(), new Vector3d(0.0, 0.0, 1.0));
		}

		public Vector3d getGoldenWheelApertureRight() {
			Vector3d direction = getGoldenWheelApertureDirection();
			// The right vector is horizontal, (-z, 0, x). It falls back to +X when the beam points
			// straight up or down.
			return KekkeiJutsuEntities.safeNormalize(new Vector3d(-direction.field_72449_c, 0.0, direction.field_72450_a),
					new Vector3d(1.0, 0.0, 0.0));
		}

		public Vector3d getGoldenWheelApertureUp() {
			Vector3d direction = getGoldenWheelApertureDirection();
			return KekkeiJutsuEntities.safeNormalize(getGoldenWheelApertureRight().func_72431_c(direction),
					new Vector3d(0.0, 1.0, 0.0));
		}

	}

}
