package net.mcreator.iceeramen.systems.jutsu;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcCombatBrain;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.MobEntity;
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
import net.minecraft.world.server.ServerWorld;

@IceeramenModElements.ModElement.Tag
public class KekkeiJutsuEntities extends IceeramenModElements.ModElement {

	public static class DustBeamEntity extends BaseKekkeiEntity {
		private static final DataParameter<Float> BLOCK_HIT_LENGTH = EntityDataManager.func_187226_a(DustBeamEntity.class,
				DataSerializers.field_187193_c);
		private static final DataParameter<Float> CLASH_LENGTH = EntityDataManager.func_187226_a(DustBeamEntity.class,
				DataSerializers.field_187193_c);
		private static final DataParameter<Boolean> CLASH_CONTROLLED = EntityDataManager.func_187226_a(DustBeamEntity.class,
				DataSerializers.field_187198_h);
		private BeamProfile beamProfile = BeamProfile.DUST_CYLINDER;
		private int goldenWheelOrbMask;
		private boolean stopRequested;
		private int heldTicks;
		private int upgradeTier;
		/**
		 * -1 means there is no target id. The UUID below guards against a stale or reused id.
		 */
		private int npcTargetId = -1;
		private UUID npcTargetUuid;
		private int clashSessionId;
		private Vector3d cachedBlockTraceOrigin;
		private Vector3d cachedBlockTraceDirection;
		private double cachedBlockTraceLength = 30.0D;
		/**
		 * MIN_VALUE marks that no block trace has been cached yet.
		 */
		private int cachedBlockTraceTick = Integer.MIN_VALUE;

		public Vector3d getGoldenWheelApertureWorldTarget(int apertureIndex) {
			return getGoldenWheelApertureWorldTarget(apertureIndex, 0.0F);
		}

		public Vector3d getGoldenWheelApertureWorldTarget(int apertureIndex, float partialTicks) {
			if (apertureIndex < 0 || apertureIndex >= 5)
				throw new IndexOutOfBoundsException(
						"Golden Wheel aperture index must be between 0 and 4: " + apertureIndex + ".");
			// The five apertures are spaced 72 degrees apart, with index 0 at -90 degrees, turned
			// by the orbit phase and placed on a 0.54 radius.
			double angle = Math.PI * 2.0D * apertureIndex / 5.0D - Math.PI / 2.0D + getGoldenWheelApertureOrbitPhase(partialTicks);
			return getGoldenWheelApertureCenter()
					.func_178787_e(getGoldenWheelApertureRight().func_186678_a(Math.cos(angle) * 0.54D))
					.func_178787_e(getGoldenWheelApertureUp().func_186678_a(Math.sin(angle) * 0.54D));
		}

		public double getGoldenWheelApertureOrbitPhase(float partialTicks) {
			requireGoldenWheelProfile("Golden Wheel aperture orbit phase");
			// partialTicks is clamped to 0..1 and the total is kept non-negative, so the phase
			// never runs backwards.
			float lifecycleTicks = Math.max(0.0F, this.field_70173_aa + MathHelper.func_76131_a(partialTicks, 0.0F, 1.0F));
			// 0.5654866776461628 rad is about 32.4 degrees per tick, so one full orbit takes about
			// 11 ticks.
			return lifecycleTicks * 0.5654866776461628D;
		}

		public LivingEntity getBeamOwner() {
			return getOwnerLiving();
		}

		public Vector3d getBeamOrigin() {
			return func_213303_ch();
		}

		public boolean hasInkFlushArea() {
			return !this.field_70128_L && !isGoldenWheelApertureFading() && isClashReady();
		}

		public AxisAlignedBB getInkFlushAreaBounds() {
			return getBeamComponentBounds(getBeamOrigin(), getJutsuDirection(), getCurrentBeamLengthForClash(), getDamageRadius());
		}

		public Predicate<AxisAlignedBB> getInkFlushIntersection() {
			Vector3d axis = safeNormalize(getJutsuDirection(), new Vector3d(0.0D, 0.0D, 1.0D));
			double length = getCurrentBeamLengthForClash();
			double startRadius = getDamageRadius();
			// The drill end radius of 0.56 matches the end of the drill taper in getDrillRadiusAt.
			double endRadius = isDrillVariant() ? 0.56D : startRadius;
			// Component starts, length and axis are captured once, so the predicate tests this
			// snapshot and not later beam movement.
			Vector3d[] starts = new Vector3d[getBeamComponentCount()];
			for (int i = 0; i < starts.length; i++)
				starts[i] = getBeamComponentOrigin(getBeamOrigin(), axis, i);
			return candidate -> {
				// A box intersects if it meets any component's cone or either end-cap sphere.
				for (Vector3d start : starts)
					if (JutsuAreaIntersection.cone(start, axis, length, startRadius, endRadius, candidate)
							|| JutsuEffectContext.sphereIntersects(start, startRadius, candidate)
							|| JutsuEffectContext.sphereIntersects(start.func_178787_e(axis.func_186678_a(length)), endRadius, candidate))
						return true;
				return false;
			};
		}

		public boolean isClashReady() {
			// Ready only after 42 held ticks, which is past the 40-tick charge. It is not ready
			// while a stop is pending or while a clash already controls the beam.
			return this.heldTicks >= 42 && !this.stopRequested && !isClashControlled();
		}

		public double getCurrentBeamLengthForClash() {
			// The clash length never exceeds what the server has grown to, nor the synced
			// block-hit length.
			return Math.min(getCurrentServerBeamLength(), getBlockHitLength());
		}

		public double getClashRadius() {
			return getDamageRadius();
		}

		public boolean isClashControlled() {
			return this.field_70180_af.func_187225_a(CLASH_CONTROLLED);
		}

		public void applyClashControl(int sessionId, Vector3d origin, Vector3d direction, double length) {
			// Every argument is validated before any field is written, so a rejected call leaves
			// the beam unchanged.
			int requiredSessionId = requireDustBeamClashSessionId(sessionId, true, "Dust Beam clash control");
			Vector3d requiredOrigin = requireFiniteVector(origin, "Dust Beam clash control origin");
			Vector3d requiredDirection = requireDirection(direction, "Dust Beam clash control direction");
			double requiredLength = requireDustBeamLength(length, "Dust Beam clash control length");
			this.clashSessionId = requiredSessionId;
			func_70107_b(requiredOrigin.field_72450_a, requiredOrigin.field_72448_b, requiredOrigin.field_72449_c);
			setJutsuDirection(requiredDirection);
			this.field_70180_af.func_187227_b(CLASH_LENGTH, (float) requiredLength);
			this.field_70180_af.func_187227_b(CLASH_CONTROLLED, true);
		}

		private void clearClashControl() {
			this.clashSessionId = 0;
			this.field_70180_af.func_187227_b(CLASH_LENGTH, 0.0F);
			this.field_70180_af.func_187227_b(CLASH_CONTROLLED, false);
		}

		public float getBeamLength(float partialTicks) {
			if (isClashControlled()) {
				// Under clash control the synced clash length replaces the growth curve, clamped
				// to 0.4..range.
				return MathHelper.func_76131_a((Float) this.field_70180_af.func_187225_a(CLASH_LENGTH), 0.4F, (float) getBeamRange());
			}
			float age = this.field_70173_aa + partialTicks;
			// The beam stays at length 1 for the 40-tick charge and then reaches full range over
			// 10 ticks. At age 45 it is (5 / 10) * 30 = 15.
			if (age <= 40.0F)
				return 1.0F;
			double extendedLength = MathHelper.func_151237_a((age - 40.0F) / 10.0F * getBeamRange(), 1.0D, getBeamRange());
			return (float) MathHelper.func_151237_a(Math.min(extendedLength, getBlockHitLength()), 0.4D, getBeamRange());
		}

		public float getBeamRadius(float partialTicks) {
			float age = this.field_70173_aa + partialTicks;
			float charge = MathHelper.func_76131_a(age / 40.0F, 0.0F, 1.0F);
			// The radius grows from 45% of the damage radius at spawn to 100% at 40 ticks. At age
			// 20 it is 0.725 of the damage radius.
			return (float) (getDamageRadius() * (0.45D + charge * 0.55D));
		}

		public float getChargeProgress(float partialTicks) {
			return MathHelper.func_76131_a((this.field_70173_aa + partialTicks) / 40.0F, 0.0F, 1.0F);
		}

		public double getBeamRange() {
			return 30.0D;
		}

		private void spawnEndpointGlow(ServerWorld serverWorld, Vector3d origin, Vector3d direction, double activeLength) {
			if (serverWorld == null || origin == null)
				return;
			Vector3d dir = safeNormalize(direction, new Vector3d(0.0D, 0.0D, 1.0D));
			double length = MathHelper.func_151237_a(activeLength, 0.4D, getBeamRange());

			for (int componentIndex = 0; componentIndex < getBeamComponentCount(); componentIndex++) {
				Vector3d start = getBeamComponentOrigin(origin, dir, componentIndex);
				Vector3d tip = start.func_178787_e(dir.func_186678_a(length));
				// Drill radius is sampled along the full-range segment, so the tip narrows as the
				// beam extends.
				double radius = isDrillVariant() ? getDrillRadiusAt(tip, start, start.func_178787_e(dir.func_186678_a(getBeamRange())))
						: getBeamComponentRadius();
				// The seed mixes entity id, tick and component so that each burst differs per
				// component and per tick.
				int seed = (func_145782_y() * 73428767) ^ (this.field_70173_aa * 92821) ^ (componentIndex * 8191);
				JutsuVisualBurstNetwork.send(serverWorld, 28, tip, dir, (float) MathHelper.func_151237_a(radius, 0.05D, 32.0D),
						this.beamProfile.getNetworkId(), seed, 96.0D);
			}
		}

		private boolean hasReachedBlockCollision(double activeLength, double blockHitLength, double range) {
			// A collision counts only when the block stops the beam more than 0.12 short of range
			// and the active length is within 0.18 of the hit.
			return blockHitLength < range - 0.12D && activeLength >= blockHitLength - 0.18D;
		}

		private double resolveBlockHitLength(Vector3d origin, Vector3d direction, double range, boolean forceFresh) {
			Vector3d dir = safeNormalize(direction, new Vector3d(0.0D, 0.0D, 1.0D));
			// Reuses the last trace only within one held tick, with the origin moved at most 0.1
			// blocks (squared distance 0.01) and the direction within about 1.8 degrees (dot
			// 0.9995). forceFresh always retraces.
			if (!forceFresh && this.cachedBlockTraceOrigin != null && this.cachedBlockTraceDirection != null && this.cachedBlockTraceTick != Integer.MIN_VALUE
					&& this.heldTicks - this.cachedBlockTraceTick <= 1 && this.cachedBlockTraceOrigin.func_72436_e(origin) <= 0.01D
					&& this.cachedBlockTraceDirection.func_72430_b(dir) >= 0.9995D)
				return this.cachedBlockTraceLength;
			// Keeps the shortest hit over all components, so the beam stops at the first block any
			// component meets. Each hit distance is clamped to 0.4..range.
			double shortestLength = range;
			for (int componentIndex = 0; componentIndex < getBeamComponentCount(); componentIndex++) {
				Vector3d componentOrigin = getBeamComponentOrigin(origin, dir, componentIndex);
				Vector3d componentEnd = componentOrigin.func_178787_e(dir.func_186678_a(range));
				if (JutsuProjectileLifecycle.removeIfDestinationInvalid(this, componentEnd))
					return -1.0D;
				BlockRayTraceResult blockHit = this.field_70170_p.func_217299_a(new RayTraceContext(componentOrigin, componentEnd,
						RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, this));
				if (blockHit != null && blockHit.func_216346_c() != RayTraceResult.Type.MISS)
					shortestLength = Math.min(shortestLength,
							MathHelper.func_151237_a(blockHit.func_216347_e().func_72438_d(componentOrigin), 0.4D, range));
			}
			cacheBlockTrace(origin, dir, shortestLength);
			return this.cachedBlockTraceLength;
		}

		private void cacheBlockTrace(Vector3d origin, Vector3d direction, double length) {
			this.cachedBlockTraceOrigin = origin;
			this.cachedBlockTraceDirection = direction;
			this.cachedBlockTraceLength = length;
			this.cachedBlockTraceTick = this.heldTicks;
		}

		private double getCurrentServerBeamLength() {
			if (this.heldTicks <= 40)
				return 1.0D;
			// This uses heldTicks rather than age, so the server length follows the hold time. At
			// 45 held ticks it is 15.
			return MathHelper.func_151237_a((this.heldTicks - 40) / 10.0D * getBeamRange(), 1.0D, getBeamRange());
		}

		private double getBlockHitLength() {
			return MathHelper.func_76131_a((Float) this.field_70180_af.func_187225_a(BLOCK_HIT_LENGTH), 0.4F, (float) getBeamRange());
		}

		private void setBlockHitLength(double length) {
			float next = (float) requireDustBeamLength(length, "Dust Beam block-hit length");
			// Changes of 0.001 or less are skipped so that trace jitter does not keep rewriting
			// the synced value.
			if (Math.abs(((Float) this.field_70180_af.func_187225_a(BLOCK_HIT_LENGTH)).floatValue() - next) > 0.001F)
				this.field_70180_af.func_187227_b(BLOCK_HIT_LENGTH, next);
		}

		private double getDamageRadius() {
			// Drill is 2.4, Dust Cylinder depends on the upgrade tier, and every other profile is
			// 2.025.
			return isDrillVariant() ? 2.4D : this.beamProfile == BeamProfile.DUST_CYLINDER ? getDustCylinderComponentRadius(getUpgradeTier()) : 2.025D;
		}

		private Vector3d getNpcAimDirection(LivingEntity owner) {
			LivingEntity target = getNpcTarget();
			if (target != null && target.func_70089_S()) {
				Vector3d origin = owner.func_213303_ch().func_72441_c(0.0D, owner.func_70047_e() * 0.74D, 0.0D);
				// Aims at 58% of the target's height, leading it by four ticks of its current
				// velocity.
				Vector3d targetCenter = target.func_213303_ch().func_72441_c(0.0D, target.func_213302_cg() * 0.58D, 0.0D)
						.func_178787_e(target.func_213322_ci().func_186678_a(4.0D));
				targetCenter = applyNpcAimVariance(owner, target, origin, targetCenter);
				if (owner instanceof MobEntity)
					((MobEntity) owner).func_70671_ap().func_75650_a(targetCenter.field_72450_a, targetCenter.field_72448_b,
							targetCenter.field_72449_c, 45.0F, 45.0F);
				return safeNormalize(targetCenter.func_178788_d(origin), owner.func_70040_Z());
			}
			return safeNormalize(getJutsuDirection(), owner.func_70040_Z());
		}

		private Vector3d applyNpcAimVariance(LivingEntity owner, LivingEntity target, Vector3d origin, Vector3d targetCenter) {
			Vector3d direction = safeNormalize(targetCenter.func_178788_d(origin), owner.func_70040_Z());
			// This is the horizontal perpendicular. It falls back to +X when the aim is straight
			// up or down.
			Vector3d right = safeNormalize(new Vector3d(direction.field_72449_c, 0.0D, -direction.field_72450_a),
					new Vector3d(1.0D, 0.0D, 0.0D));
			Vector3d up = safeNormalize(right.func_72431_c(direction), new Vector3d(0.0D, 1.0D, 0.0D));
			double distance = Math.sqrt(Math.max(0.0D, owner.func_70068_e(target)));
			// Sway grows with distance, clamped to 0.26..0.68. At 20 blocks it is 0.2 + 0.32 =
			// 0.52. The Dust specialist bonus applies after the clamp, giving at most 0.8024.
			double amplitude = MathHelper.func_151237_a(0.2D + distance * 0.016D, 0.26D, 0.68D);
			if (owner instanceof ShinobiNpcEntity.CustomEntity
					&& ShinobiNpcCombatBrain.isDustSpecialist((ShinobiNpcEntity.CustomEntity) owner))
				amplitude *= 1.18D;
			// Adding the entity id offsets the phase, so beams fired at the same time sway
			// differently. Vertical sway runs at 0.77 of the speed and 55% of the amplitude.
			double phase = owner.field_70173_aa * 0.21D + func_145782_y() * 0.73D;
			return targetCenter.func_178787_e(right.func_186678_a(Math.sin(phase) * amplitude))
					.func_178787_e(up.func_186678_a(Math.cos(phase * 0.77D) * amplitude * 0.55D));
		}

		private LivingEntity getNpcTarget() {
			// Looks up the network id first and accepts it only if the UUID (when set) still
			// matches, because ids can be reused.
			Entity byId = this.npcTargetId < 0 ? null : this.field_70170_p.func_73045_a(this.npcTargetId);
			if (byId instanceof LivingEntity
					&& (this.npcTargetUuid == null || this.npcTargetUuid.equals(byId.func_110124_au())))
				return (LivingEntity) byId;
			// Only the server can fall back to the UUID. It then refreshes the cached id so the
			// next lookup is direct.
			if (!this.field_70170_p.field_72995_K && this.field_70170_p instanceof ServerWorld && this.npcTargetUuid != null) {
				Entity byUuid = ((ServerWorld) this.field_70170_p).func_217461_a(this.npcTargetUuid);
				if (byUuid instanceof LivingEntity) {
					this.npcTargetId = byUuid.func_145782_y();
					return (LivingEntity) byUuid;
				}
			}
			return null;
		}

		private boolean isInsideDamageVolume(LivingEntity target, Vector3d origin, Vector3d end) {
			Vector3d center = target.func_213303_ch().func_72441_c(0.0D, target.func_213302_cg() * 0.5D, 0.0D);
			return intersectsBeamComponents(center, target.func_213311_cf() * 0.5D, origin, end);
		}

		private boolean intersectsBeamComponents(Vector3d point, double targetPadding, Vector3d centralOrigin, Vector3d centralEnd) {
			Vector3d direction = safeNormalize(centralEnd.func_178788_d(centralOrigin), getJutsuDirection());
			double length = centralOrigin.func_72438_d(centralEnd);
			for (int componentIndex = 0; componentIndex < getBeamComponentCount(); componentIndex++) {
				Vector3d start = getBeamComponentOrigin(centralOrigin, direction, componentIndex);
				Vector3d end = start.func_178787_e(direction.func_186678_a(length));
				double allowedRadius = isDrillVariant() ? getDrillRadiusAt(point, start, end) : getBeamComponentRadius();
				// Padding is half the target's width, measured from its mid-height center.
				if (distanceToSegment(point, start, end) <= allowedRadius + targetPadding)
					return true;
			}
			return false;
		}

		private AxisAlignedBB getBeamComponentBounds(Vector3d centralOrigin, Vector3d direction, double length, double growRadius) {
			AxisAlignedBB bounds = null;
			for (int componentIndex = 0; componentIndex < getBeamComponentCount(); componentIndex++) {
				Vector3d start = getBeamComponentOrigin(centralOrigin, direction, componentIndex);
				Vector3d end = start.func_178787_e(direction.func_186678_a(length));
				AxisAlignedBB component = new AxisAlignedBB(start, end).func_186662_g(growRadius);
				bounds = bounds == null ? component : bounds.func_111270_a(component);
			}
			// With no components, the bounds fall back to a box grown around the central origin.
			return bounds == null ? new AxisAlignedBB(centralOrigin, centralOrigin).func_186662_g(growRadius) : bounds;
		}

		private void damageDurableBarriersInBeam(List<DurableJutsuBarrier> barriers, DamageSource damageSource,
				float authoredDamage, Vector3d centralStart, Vector3d centralEnd, double startRadius, double endRadius) {
			if (barriers == null || barriers.isEmpty())
				return;
			Vector3d direction = safeNormalize(centralEnd.func_178788_d(centralStart), getJutsuDirection());
			double length = centralStart.func_72438_d(centralEnd);
			for (DurableJutsuBarrier barrier : barriers) {
				if (barrier == null || !barrier.isDurableBarrierDamageActive())
					continue;
				for (int componentIndex = 0; componentIndex < getBeamComponentCount(); componentIndex++) {
					Vector3d start = getBeamComponentOrigin(centralStart, direction, componentIndex);
					Vector3d end = start.func_178787_e(direction.func_186678_a(length));
					if (barrier.intersectsDamageBeam(start, end, startRadius, endRadius)) {
						barrier.attackDurableBarrier(damageSource, authoredDamage);
						// Each barrier is damaged at most once per call, even when several
						// components cross it.
						break;
					}
				}
			}
		}

		// Drill radius tapers linearly from 2.4 at the origin to 0.56 at the end.
		private static double getDrillRadiusAt(Vector3d point, Vector3d origin, Vector3d end) {
			Vector3d segment = end.func_178788_d(origin);
			double lengthSq = segment.func_189985_c();
			if (lengthSq < 1.0E-6D)
				return 2.4D;
			double t = MathHelper.func_151237_a(point.func_178788_d(origin).func_72430_b(segment) / lengthSq, 0.0D, 1.0D);
			// The radius is 2.4 - 1.84t. At the midpoint (t = 0.5) it is 1.48.
			return 2.4D + -1.8399999999999999D * t;
		}

		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			super.writeSpawnData(buffer);
			// The write order must match readSpawnData: profile, then tier, then orb mask.
			buffer.func_150787_b(this.beamProfile.getNetworkId());
			buffer.func_150787_b(requireDustBeamUpgradeTier(this.upgradeTier, this.beamProfile, "Dust Beam spawn data"));
			buffer.func_150787_b(requireGoldenWheelOrbMask(this.goldenWheelOrbMask, isGoldenWheel(), "Dust Beam spawn data"));
		}

		@Override
		public void readSpawnData(PacketBuffer buffer) {
			// Everything is read and validated, including the no-trailing-bytes check, before any
			// field is applied. A malformed packet therefore throws without leaving partial state.
			BaseSpawnData baseData = readBaseSpawnData(buffer, "Dust Beam spawn data");
			BeamProfile readBeamProfile = BeamProfile.fromNetworkId(buffer.func_150792_a(), "Dust Beam spawn data");
			int readUpgradeTier = requireDustBeamUpgradeTier(buffer.func_150792_a(), readBeamProfile,
					"Dust Beam spawn data");
			int readGoldenWheelOrbMask = requireGoldenWheelOrbMask(buffer.func_150792_a(),
					readBeamProfile == BeamProfile.GOLDEN_WHEEL, "Dust Beam spawn data");
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Dust Beam spawn data");
			applyBaseSpawnData(baseData);
			this.beamProfile = readBeamProfile;
			this.upgradeTier = readUpgradeTier;
			this.goldenWheelOrbMask = readGoldenWheelOrbMask;
		}
	}
}
