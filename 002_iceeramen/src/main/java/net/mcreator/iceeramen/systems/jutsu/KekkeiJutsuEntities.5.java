package net.mcreator.iceeramen.systems.jutsu;

import java.util.UUID;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.fml.network.FMLPlayMessages;

@IceeramenModElements.ModElement.Tag
public class KekkeiJutsuEntities extends IceeramenModElements.ModElement {

	public static class DustCubeEntity extends BaseKekkeiEntity implements KamuiRiftRelocatable {
		private static final DataParameter<Boolean> DETONATED = EntityDataManager.func_187226_a(DustCubeEntity.class,
				DataSerializers.field_187198_h);
		private static final int KAMUI_RIFT_HOLD_TICKS = 3;
		private static final double CLIENT_TELEPORT_DISTANCE_SQ = 1024.0;
		private double traveledDistance;
		private int detonationTicks;
		private boolean kamuiRiftRelocated;
		private int kamuiRiftHoldTicks;
		private Vector3d clientLastPosition = Vector3d.field_186680_a;
		private boolean clientPositionTracked;

		public DustCubeEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(KekkeiJutsuEntities.DUST_CUBE, world);
		}

		public DustCubeEntity(EntityType<? extends DustCubeEntity> type, World world) {
			super(type, world);
		}

		public void configure(LivingEntity owner, Vector3d target, int slot, String requirementId) {
			LivingEntity requiredOwner = requireEntityOwner(owner, "Dust Cube projectile configuration");
			Vector3d fallbackDirection = requiredOwner.func_70040_Z();
			Vector3d origin = getLaunchPosition(requiredOwner, fallbackDirection);
			// With no target the cube flies along the owner's look direction. Otherwise it aims
			// from the launch point, not the eyes.
			Vector3d aimDirection = target == null ? fallbackDirection : target.func_178788_d(origin);
			configureBase(requiredOwner, origin, aimDirection, slot, requirementId);
			func_213317_d(getJutsuDirection().func_186678_a(1.35));
		}

		@Override
		public ElementalJutsuEntity.Element getJutsuElement() {
			return ElementalJutsuEntity.Element.DUST;
		}

		@Override
		protected void func_70088_a() {
			super.func_70088_a();
			field_70180_af.func_187214_a(DETONATED, false);
		}

		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			super.writeSpawnData(buffer);
			Vector3d syncedMotion = requireFiniteVector(func_213322_ci(), "Dust Cube spawn data motion");
			buffer.writeDouble(syncedMotion.field_72450_a);
			buffer.writeDouble(syncedMotion.field_72448_b);
			buffer.writeDouble(syncedMotion.field_72449_c);
			buffer.writeDouble(requireDustCubeTraveledDistance(traveledDistance, "Dust Cube spawn data"));
			buffer.writeBoolean(isDetonated());
			buffer.writeInt(requireDustCubeDetonationTicks(detonationTicks, "Dust Cube spawn data"));
		}

		@Override
		public void readSpawnData(PacketBuffer buffer) {
			BaseKekkeiEntity.BaseSpawnData baseData = readBaseSpawnData(buffer, "Dust Cube spawn data");
			Vector3d syncedMotion = requireFiniteVector(
					new Vector3d(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
					"Dust Cube spawn data motion");
			double syncedTraveledDistance = requireDustCubeTraveledDistance(buffer.readDouble(), "Dust Cube spawn data");
			boolean syncedDetonated = buffer.readBoolean();
			int syncedDetonationTicks = requireDustCubeDetonationTicks(buffer.readInt(), "Dust Cube spawn data");
			// The flag and the tick counter travel together: ticks may be non-zero only once the
			// cube has detonated, and saved data is held to the same rule.
			if (!syncedDetonated && syncedDetonationTicks != 0) {
				throw new IllegalStateException(
						"Dust Cube spawn data has detonation ticks without a detonation state.");
			}
			// Every field is read and checked before any is applied, so a malformed or overlong
			// packet throws and leaves the entity unchanged. The read order must match
			// writeSpawnData.
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Dust Cube spawn data");
			applyBaseSpawnData(baseData);
			func_213317_d(syncedMotion);
			traveledDistance = syncedTraveledDistance;
			detonationTicks = syncedDetonationTicks;
			field_70180_af.func_187227_b(DETONATED, syncedDetonated);
		}

		@Override
		public void func_70071_h_() {
			try (JutsuEffectContext.Scope iceeramenAreaScope = JutsuEffectContext.enterNativeArea(this)) {
				if (JutsuEffectContext.cancelCurrentNativeArea(this)) {
					return;
				}
				super.func_70071_h_();
				LivingEntity owner = null;
				if (!field_70170_p.field_72995_K) {
					owner = getOwnerLiving();
					if (JutsuProjectileLifecycle.removeIfInvalid(this, owner)) {
						return;
					}
				}
				// This runs before the client branch so both sides count detonation ticks. Only
				// the server removes the cube, at 10 ticks, which is when getExplosionProgress
				// reaches 1.
				if (isDetonated()) {
					func_213317_d(Vector3d.field_186680_a);
					detonationTicks++;
					if (!field_70170_p.field_72995_K && detonationTicks >= 10) {
						func_70106_y();
					}
					return;
				}
				if (field_70170_p.field_72995_K) {
					tickClientProjectileMotion();
					return;
				}
				// While rifted and not yet relocated, the cube pauses for up to
				// KAMUI_RIFT_HOLD_TICKS ticks. It is checked again after the destination check so
				// a rift that starts mid-tick still halts the move.
				if (holdForKamuiRift())
					return;
				Vector3d start = func_213303_ch();
				Vector3d direction = getTrackedDirection(owner, start, getJutsuDirection());
				setJutsuDirection(direction);
				// Range is 12 blocks or 30 ticks, whichever comes first. Steps of 1.35 give 8 full
				// steps (10.8), then a final 1.2 step to reach 12.
				double remaining = 12.0 - traveledDistance;
				if (remaining <= 0.0 || field_70173_aa >= 30) {
					detonate(start);
					return;
				}
				double stepLength = Math.min(1.35, remaining);
				Vector3d intended = start.func_178787_e(direction.func_186678_a(stepLength));
				if (JutsuProjectileLifecycle.removeIfDestinationInvalid(this, intended))
					return;
				if (holdForKamuiRift())
					return;
				Vector3d hitPoint = findProjectileHit(owner, start, intended);
				if (hitPoint != null) {
					detonate(hitPoint);
					return;
				}
				traveledDistance = Math.min(12.0, traveledDistance + stepLength);
				func_70107_b(intended.field_72450_a, intended.field_72448_b, intended.field_72449_c);
				func_213317_d(direction.func_186678_a(1.35));
				// Detonates on the tick the range runs out, not one tick later.
				if (traveledDistance >= 12.0)
					detonate(func_213303_ch());
			}
		}

		private Vector3d getTrackedDirection(LivingEntity owner, Vector3d start, Vector3d currentDirection) {
			Vector3d current = safeNormalize(currentDirection, new Vector3d(0, 0, 1));
			LivingEntity target = findTrackingTarget(owner, start, current);
			if (target == null)
				return current;
			// Aims half a tick of the target's motion ahead of it.
			Vector3d targetCenter = MultipartCombatTargets.aimPoint(target, start, 0.5)
					.func_178787_e(target.func_213322_ci().func_186678_a(0.5));
			Vector3d desired = safeNormalize(targetCenter.func_178788_d(start), current);
			// Steer gently: mostly keep the current heading, blend in a little of the desired one.
			return safeNormalize(current.func_186678_a(0.9).func_178787_e(desired.func_186678_a(0.1)), current);
		}

		private LivingEntity findTrackingTarget(LivingEntity owner, Vector3d start, Vector3d direction) {
			AxisAlignedBB trackingArea = func_174813_aQ().func_186662_g(12.0);
			LivingEntity bestTarget = null;
			double bestScore = Double.MAX_VALUE;
			for (LivingEntity candidate : MultipartCombatTargets.livingEntities(field_70170_p, trackingArea,
					entity -> isValidTarget(owner, entity))) {
				for (AxisAlignedBB surface : MultipartCombatTargets.bounds(candidate)) {
					Vector3d center = MultipartCombatTargets.surfacePoint(candidate, surface, 0.5);
					Vector3d toTarget = center.func_178788_d(start);
					double distanceSquared = toTarget.func_189985_c();
					// Skips points almost at the cube, which have no usable direction, and points
					// beyond 12 blocks (144 squared), the corners of the search box.
					if (distanceSquared < 1.0E-6 || distanceSquared > 144.0)
						continue;
					double distance = Math.sqrt(distanceSquared);
					double forward = direction
							.func_72430_b(toTarget.func_186678_a(1.0 / distance));
					// A forward value of 0.25 allows targets up to about 75 degrees off the
					// heading; anything behind or to the side is ignored.
					if (forward < 0.25)
						continue;
					double along = toTarget.func_72430_b(direction);
					double lateralSquared = Math.max(0.0, distanceSquared - along * along);
					// The score favours targets near the flight line, with a light pull toward
					// nearer ones. A target 10 blocks dead ahead scores 5; one 2 ahead and 1 to
					// the side scores 1 + 5 × 0.05 = 1.25 and wins.
					double score = lateralSquared + distanceSquared * 0.05;
					if (score < bestScore) {
						bestScore = score;
						bestTarget = candidate;
					}
				}
			}
			return bestTarget;
		}

		private void tickClientProjectileMotion() {
			Vector3d position = func_213303_ch();
			// A large jump between ticks means the cube was relocated; restart the client-side flight.
			if (clientPositionTracked && position.func_72436_e(clientLastPosition) > CLIENT_TELEPORT_DISTANCE_SQ) {
				traveledDistance = 0.0;
				field_70173_aa = 0;
			}
			advanceClientProjectileMotion();
			clientLastPosition = func_213303_ch();
			clientPositionTracked = true;
		}

		/**
		 * Mirrors the server's range and lifetime but runs no hit checks; the server's DETONATED
		 * flag ends the flight. Motion stays at full speed even when the last step is shorter.
		 */
		private void advanceClientProjectileMotion() {
			Vector3d direction = getJutsuDirection();
			double remaining = 12.0 - traveledDistance;
			if (remaining <= 0.0 || field_70173_aa >= 30) {
				func_213317_d(Vector3d.field_186680_a);
				return;
			}
			double stepLength = Math.min(1.35, remaining);
			Vector3d motion = direction.func_186678_a(1.35);
			Vector3d delta = direction.func_186678_a(stepLength);
			traveledDistance += stepLength;
			func_213317_d(motion);
			func_70107_b(func_226277_ct_() + delta.field_72450_a, func_226278_cu_() + delta.field_72448_b,
					func_226281_cx_() + delta.field_72449_c);
		}

		private Vector3d findProjectileHit(LivingEntity owner, Vector3d start, Vector3d end) {
			double segmentLength = start.func_72438_d(end);
			// Starting past the segment end means any block or entity hit inside the segment
			// replaces it. An entity replaces a block hit only when it is nearer along the path.
			double bestDistance = segmentLength + 1.0;
			Vector3d bestPoint = null;
			BlockRayTraceResult blockHit = field_70170_p.func_217299_a(new RayTraceContext(start, end,
					RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, this));
			if (blockHit != null && blockHit.func_216346_c() != RayTraceResult.Type.MISS) {
				bestPoint = blockHit.func_216347_e();
				bestDistance = MathHelper.func_151237_a(bestPoint.func_72438_d(start), 0.0, segmentLength);
			}
			AxisAlignedBB pathBox = new AxisAlignedBB(start, end).func_186662_g(0.9299999999999999);
			for (LivingEntity target : MultipartCombatTargets.livingEntities(field_70170_p, pathBox,
					entity -> isValidTarget(owner, entity))) {
				if (MultipartCombatTargets.isMovementRoot(target)) {
					Vector3d contact = MultipartCombatTargets.rayHit(target, start, end, 0.58);
					if (contact != null && start.func_72438_d(contact) < bestDistance) {
						bestDistance = start.func_72438_d(contact);
						bestPoint = contact;
					}
					continue;
				}
				Vector3d center = target.func_213303_ch().func_72441_c(0.0, target.func_213302_cg() * 0.5, 0.0);
				double along = projectDistanceToSegment(center, start, end);
				// Non-root targets are tested by projecting their centre onto the path. A hit
				// needs the centre within 0.58 plus half the target's width of the path.
				if (along < 0.0 || along > segmentLength || along >= bestDistance)
					continue;
				Vector3d closest = start.func_178787_e(end.func_178788_d(start).func_72432_b().func_186678_a(along));
				if (center.func_72438_d(closest) <= 0.58 + target.func_213311_cf() * 0.5) {
					bestDistance = along;
					bestPoint = closest;
				}
			}
			return bestPoint;
		}

		private void detonate(Vector3d point) {
			// Calls after the first do nothing, so damage is applied once.
			if (isDetonated())
				return;
			Vector3d center = point == null ? func_213303_ch() : point;
			LivingEntity owner = getOwnerLiving();
			// In a suppressed area the cube is removed without exploding or dealing damage.
			if (field_70170_p instanceof ServerWorld
					&& DeepForestAreaControlSystem.isAreaImpactSuppressed((ServerWorld) field_70170_p, center,
							"dust_primitive_world_cube", owner)) {
				func_70106_y();
				return;
			}
			func_70107_b(center.field_72450_a, center.field_72448_b, center.field_72449_c);
			func_213317_d(Vector3d.field_186680_a);
			detonationTicks = 0;
			// The flag is set before the client return so both sides switch to the explosion state
			// at the same point.
			field_70180_af.func_187227_b(DETONATED, true);
			if (field_70170_p.field_72995_K)
				return;
			// With no living owner the cube is removed without damage, since damage and the area
			// scope both need the owner.
			if (owner == null || !owner.func_70089_S()) {
				func_70106_y();
				return;
			}
			double radius = 2.5;
			// The box only gathers candidates; the sphere test in the scope and the per-target
			// check below keep the 2.5 radius round.
			AxisAlignedBB area = new AxisAlignedBB(center.field_72450_a - radius, center.field_72448_b - radius,
					center.field_72449_c - radius, center.field_72450_a + radius, center.field_72448_b + radius,
					center.field_72449_c + radius);
			try (JutsuEffectContext.Scope cubeScope = JutsuEffectContext.enterArea((ServerWorld) field_70170_p,
					getRequirementId(), func_110124_au(), owner, area, center,
					candidate -> JutsuEffectContext.sphereIntersects(center, radius, candidate))) {
				// If the area effect is absorbed, the cube disappears with no dispel and no
				// damage.
				if (JutsuEffectContext.current().tryAbsorb()) {
					func_70106_y();
					return;
				}
				dispelMarkedJutsu(field_70170_p, this, ElementalJutsuEntity.Element.DUST, area);
				for (LivingEntity target : MultipartCombatTargets.livingEntities(field_70170_p, area,
						entity -> isValidTarget(owner, entity))) {
					Vector3d targetCenter = target.func_213303_ch().func_72441_c(0.0, target.func_213302_cg() * 0.5,
							0.0);
					boolean inside = MultipartCombatTargets.isMovementRoot(target)
							? !(MultipartCombatTargets.distanceSquared(target, center) > radius * radius)
							: !(targetCenter.func_72438_d(center) > radius + target.func_213311_cf() * 0.5);
					if (inside && JutsuRadialCombat.hasAreaLineOfEffect(field_70170_p, center, target)) {
						damage(owner, target, 24.0f,
								ElementalJutsuDamage.forRequirement(getRequirementId(), owner));
					}
				}
			}
		}

		void resetTravelForKamuiRift() {
			traveledDistance = 0.0;
			field_70173_aa = 0;
		}

		@Override
		public boolean isKamuiRiftable() {
			return func_70089_S() && !isDetonated();
		}

		private boolean holdForKamuiRift() {
			if (kamuiRiftRelocated || kamuiRiftHoldTicks >= KAMUI_RIFT_HOLD_TICKS)
				return false;
			if (!KamuiRift.hasRifted(this))
				return false;
			kamuiRiftHoldTicks++;
			return true;
		}

		@Override
		public boolean relocateForKamuiRift(LivingEntity caster, Vector3d origin, Vector3d direction, double speed) {
			if (field_70170_p.field_72995_K || !func_70089_S() || isDetonated())
				return false;
			Vector3d flight = safeNormalize(direction, getJutsuDirection());
			// Once relocated, holdForKamuiRift no longer pauses this cube. The travel reset gives
			// it a full 12 blocks and 30 ticks from the new heading.
			kamuiRiftRelocated = true;
			resetTravelForKamuiRift();
			setJutsuDirection(flight);
			func_213317_d(flight.func_186678_a(1.35));
			return true;
		}

		public boolean isDetonated() {
			return field_70180_af.func_187225_a(DETONATED);
		}

		public float getDetonationAge(float partialTicks) {
			return detonationTicks + partialTicks;
		}

		public float getProjectileHalfSize(float partialTicks) {
			return 0.34f;
		}

		public Vector3d getTargetVec() {
			return func_213303_ch();
		}

		public boolean isTargetLocked() {
			return isDetonated();
		}

		public float getCurrentSize(float partialTicks) {
			// After detonation the size grows from 0.34 to 2.84 as progress goes from 0 to 1.
			return isDetonated() ? Math.max(0.2f, 0.34f + getExplosionProgress(partialTicks) * 2.5f)
					: getProjectileHalfSize(partialTicks);
		}

		public float getExplosionProgress(float partialTicks) {
			return MathHelper.func_76131_a(getDetonationAge(partialTicks) / 10.0f, 0.0f, 1.0f);
		}

		private static Vector3d getLaunchPosition(LivingEntity owner, Vector3d fallbackDirection) {
			LivingEntity requiredOwner = requireEntityOwner(owner, "Dust Cube launch position");
			Vector3d direction = safeNormalize(requiredOwner.func_70040_Z(), fallbackDirection);
			// The launch point is at 0.76 of eye height and 0.62 blocks ahead along the look
			// direction.
			return requiredOwner.func_213303_ch().func_72441_c(0.0, requiredOwner.func_70047_e() * 0.76, 0.0)
					.func_178787_e(direction.func_186678_a(0.62));
		}

		@Override
		protected void func_70037_a(CompoundNBT compound) {
			super.func_70037_a(compound);
			double savedTraveledDistance = requireDustCubeTraveledDistance(
					readRequiredSavedDouble(compound, "TraveledDistance", "Dust Cube saved data"),
					"Dust Cube saved data");
			int savedDetonationTicks = requireDustCubeDetonationTicks(
					readRequiredSavedInt(compound, "DetonationTicks", "Dust Cube saved data"),
					"Dust Cube saved data");
			boolean detonated = readRequiredSavedBoolean(compound, "Detonated", "Dust Cube saved data");
			if (!detonated && savedDetonationTicks != 0) {
				throw new IllegalStateException(
						"Dust Cube saved data has detonation ticks without a detonation state.");
			}
			traveledDistance = savedTraveledDistance;
			detonationTicks = savedDetonationTicks;
			field_70180_af.func_187227_b(DETONATED, detonated);
			// This key is written only when true; a missing key reads as false. The other three
			// keys are required and throw when absent.
			kamuiRiftRelocated = compound.func_74767_n("KamuiRiftRelocated");
		}

		@Override
		protected void func_213281_b(CompoundNBT compound) {
			super.func_213281_b(compound);
			compound.func_74780_a("TraveledDistance",
					requireDustCubeTraveledDistance(traveledDistance, "Dust Cube saved data"));
			compound.func_74768_a("DetonationTicks",
					requireDustCubeDetonationTicks(detonationTicks, "Dust Cube saved data"));
			compound.func_74757_a("Detonated", isDetonated());
			if (kamuiRiftRelocated)
				compound.func_74757_a("KamuiRiftRelocated", true);
		}

		private static double requireDustCubeTraveledDistance(double distance, String source) {
			// The 12.000001 limit lets a sum of steps that lands a hair past 12 through rounding
			// still pass; the value returned is then clamped to exactly 12.
			if (!Double.isFinite(distance) || distance < 0.0 || distance > 12.000001) {
				throw new IllegalStateException(source + " has invalid traveled distance " + distance + ".");
			}
			return Math.min(distance, 12.0);
		}

		private static int requireDustCubeDetonationTicks(int ticks, String source) {
			if (ticks < 0 || ticks > 10) {
				throw new IllegalStateException(source + " has invalid detonation ticks " + ticks + ".");
			}
			return ticks;
		}
	}

	public static class DustBeamEntity extends BaseKekkeiEntity {
		private static final DataParameter<Float> BLOCK_HIT_LENGTH = EntityDataManager
				.func_187226_a(DustBeamEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> CLASH_LENGTH = EntityDataManager.func_187226_a(DustBeamEntity.class,
				DataSerializers.field_187193_c);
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
		private Vector3d cachedBlockTraceOrigin;
		private Vector3d cachedBlockTraceDirection;
		private double cachedBlockTraceLength = 30.0;
		/**
		 * Integer.MIN_VALUE marks that no block trace has been cached yet.
		 */
		private int cachedBlockTraceTick = Integer.MIN_VALUE;
	}

}
