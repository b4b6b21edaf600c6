package net.mcreator.iceeramen.entity.kurama;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.monster.MonsterEntity;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.pathfinding.Path;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;

// Combat target reconciliation and invalidation, action start effects and sounds, locomotion steering,
// and reachability checks. Members declared elsewhere in this class that are used here:
//   public int getPhase()
//   public KuramaBossAction getAction()
//   private void resetProcessedActionClock()
//   public int getActionElapsedTicks()
//   public float getActionElapsedTicks(float partialTicks)
//   public int getVisualSeed()
//   public Vector3d getLockedTarget()
//   private void finishAction()
//   private void clearCombatCommitment()
//   private static Vector3d rotateHorizontal(Vector3d direction, double degrees)
//   private double surfaceDistanceTo(Entity target)
//   private void resetMovementPressure()
//   private LivingEntity resolveEligibleTarget(@Nullable UUID targetId)
//   private void resetPressureFor(@Nullable LivingEntity target)
//   public static boolean isEligibleTarget(@Nullable LivingEntity target)
//   private Vector3d findSafeLandingNearTarget(LivingEntity target)
//   private boolean preflightPounce(Vector3d endpoint, LivingEntity allowedTarget)
//   private boolean preflightSkyfall(Vector3d endpoint, LivingEntity allowedTarget)
//   private LivingEntity getGrabbedTarget()
//   private void releaseGrabbedTarget()
//   private static int tailfallImpactTick(int zoneIndex)
//   private static int tailfallVisualSeed(int actionSeed, int zoneIndex)
//   private static Vector3d yawForward(float yaw)
//   private static Vector3d horizontalDirection(Vector3d origin, Vector3d target, Vector3d fallback)
//   private static final class ThreatRecord
public final class KuramaBossEntity extends MonsterEntity {
	private static final DataParameter<Integer> ACTION_ID = EntityDataManager.func_187226_a(KuramaBossEntity.class,
			DataSerializers.field_187192_b);
	private static final DataParameter<Integer> ACTION_START_TICK = EntityDataManager.func_187226_a(KuramaBossEntity.class,
			DataSerializers.field_187192_b);

	private final Map<UUID, ThreatRecord> threat = new HashMap<>();
	private final Map<UUID, ReachabilityRecord> reachability = new HashMap<>();
	private final Map<UUID, Integer> actionHitCounts = new LinkedHashMap<>();
	private final List<Vector3d> tailfallZones = new ArrayList<>(9);

	private int recoveryTicks;
	private int stuckTicks;
	private int nullPathTicks;
	private int noPathTicks;
	private int facingReadyTicks;
	private int actionSetupTicks;
	private int pursuitStallTicks;
	/**
	 * -1 means no action is planned.
	 */
	private int plannedActionId = -1;
	private int plannedVisualSeed;
	private Vector3d actionOrigin = Vector3d.field_186680_a;
	private Vector3d lastRepathTarget = Vector3d.field_186680_a;
	private Vector3d plannedEndpoint = Vector3d.field_186680_a;
	/**
	 * NaN means there is no previous pursuit sample to compare against.
	 */
	private double previousPursuitSurfaceDistance = Double.NaN;

	/**
	 * MIN_VALUE means the boss has never repathed.
	 */
	private long lastRepathGameTick = Long.MIN_VALUE;
	private boolean directSteeringActive;
	@Nullable
	private UUID committedTargetUuid;
	@Nullable
	private UUID pressureTargetUuid;
	@Nullable
	private UUID temporarilyUnreachableTargetUuid;
	@Nullable
	private UUID pursuitTargetUuid;
	private long unreachableTargetUntilTick;
	@Nullable
	private UUID pendingGrabUuid;
	private int pendingGrabResolveTicks;
	private boolean forceTargetScan;
	private boolean reconcilingCombatTargets;

	private static final class ReachabilityRecord {
		private final long checkedTick;
		private final Vector3d targetPosition;
		private final boolean reachable;

		private ReachabilityRecord(long checkedTick, Vector3d targetPosition, boolean reachable) {
			this.checkedTick = checkedTick;
			this.targetPosition = targetPosition;
			this.reachable = reachable;
		}
	}

	private void reconcileCombatTargets() {
		// Runs only on the server. The flag stops nested reconciliation while an invalidation is
		// under way, and finally clears it even if one throws.
		if (field_70170_p.field_72995_K || reconcilingCombatTargets) {
			return;
		}
		reconcilingCombatTargets = true;
		try {
			LivingEntity current = func_70638_az();
			if (current != null && (!isEligibleTarget(current) || current.field_70170_p != field_70170_p)) {
				invalidateCombatTarget(current.func_110124_au());
			}
			if (committedTargetUuid != null && resolveEligibleTarget(committedTargetUuid) == null) {
				invalidateCombatTarget(committedTargetUuid);
			}
			if (pendingGrabUuid != null && resolveEligibleTarget(pendingGrabUuid) == null) {
				invalidateCombatTarget(pendingGrabUuid);
			}
			LivingEntity grabbed = getGrabbedTarget();
			if (grabbed != null && (!isEligibleTarget(grabbed) || grabbed.field_70170_p != field_70170_p)) {
				invalidateCombatTarget(grabbed.func_110124_au());
			}
		} finally {
			reconcilingCombatTargets = false;
		}
	}

	private void invalidateCombatTarget(@Nullable UUID invalidTargetId) {
		KuramaBossAction action = getAction();
		// A null id drops the commitment unconditionally.
		boolean invalidatedCommitment = invalidTargetId == null || invalidTargetId.equals(committedTargetUuid);
		// Read before plannedActionId is reset below.
		boolean interruptedSetup = invalidatedCommitment && plannedActionId >= 0;
		LivingEntity current = func_70638_az();
		if (current == null || invalidTargetId == null || invalidTargetId.equals(current.func_110124_au())
				|| !isEligibleTarget(current) || current.field_70170_p != field_70170_p) {
			func_70624_b(null);
		}
		if (invalidTargetId != null) {
			threat.remove(invalidTargetId);
			reachability.remove(invalidTargetId);
			actionHitCounts.remove(invalidTargetId);
			if (invalidTargetId.equals(pressureTargetUuid)) {
				resetPressureFor(null);
			}
			if (invalidTargetId.equals(temporarilyUnreachableTargetUuid)) {
				temporarilyUnreachableTargetUuid = null;
				unreachableTargetUntilTick = 0L;
			}
			if (invalidTargetId.equals(pursuitTargetUuid)) {
				pursuitTargetUuid = null;
				previousPursuitSurfaceDistance = Double.NaN;
				pursuitStallTicks = 0;
			}
			if (invalidTargetId.equals(pendingGrabUuid)) {
				pendingGrabUuid = null;
				pendingGrabResolveTicks = 0;
			}
		}
		func_70661_as().func_75499_g();
		func_70605_aq().func_75642_a(func_226277_ct_(), func_226278_cu_(), func_226281_cx_(), 0.0D);
		directSteeringActive = false;
		// Intro, dying and corpse are left alone so invalidation cannot replace them with IDLE.
		if (!action.isCombatAction() && action != KuramaBossAction.INTRO && action != KuramaBossAction.DYING
				&& action != KuramaBossAction.CORPSE) {
			setLocomotionAction(false);
		}
		resetMovementPressure();
		facingReadyTicks = 0;
		actionSetupTicks = 0;
		forceTargetScan = true;
		// If the invalid target was not the committed one, the commitment and the running action
		// are kept.
		if (!invalidatedCommitment) {
			return;
		}
		committedTargetUuid = null;
		plannedActionId = -1;
		plannedVisualSeed = 0;
		if (action == KuramaBossAction.PREDATORS_JUDGMENT) {
			releaseGrabbedTarget();
			finishAction();
			return;
		}
		// A bomb is cancelled only before authored tick 18. After that it plays out.
		if (action == KuramaBossAction.TAILED_BEAST_BOMB
				&& KuramaBossTuning.authoredTickFloor(getActionElapsedTicks()) < 18) {
			finishAction();
			return;
		}
		if (interruptedSetup || !action.isCombatAction()) {
			plannedEndpoint = Vector3d.field_186680_a;
			// Recovery is raised to at least 2 ticks and never shortened.
			recoveryTicks = Math.max(recoveryTicks, 2);
		}
	}

	private void onActionStarted(KuramaBossAction action) {
		if (!(field_70170_p instanceof ServerWorld)) {
			return;
		}
		ServerWorld serverWorld = (ServerWorld) field_70170_p;
		if (action == KuramaBossAction.INTRO) {
			KuramaBossVfxEntity.spawn(serverWorld, 13, actionOrigin,
					actionOrigin.func_72441_c(0.0D, 9.600000000000001D, 0.0D), 6.0F,
					action.getRuntimeDurationTicks(), getVisualSeed(), this);
		} else if (action == KuramaBossAction.NINEFOLD_TAILFALL) {
			for (int i = 0; i < tailfallZones.size(); i++) {
				Vector3d zone = tailfallZones.get(i);
				KuramaBossVfxEntity.spawn(serverWorld, 1, zone,
						zone.func_72441_c(0.0D, 0.1D, 0.0D), 2.35F, tailfallImpactTick(i),
						tailfallVisualSeed(getVisualSeed(), i), this);
			}
		} else if (action == KuramaBossAction.CATACLYSM) {
			int[] ticks = new int[] {
					KuramaBossTuning.runtimeTicksForAuthored(64.0D),
					KuramaBossTuning.runtimeTicksForAuthored(76.0D),
					KuramaBossTuning.runtimeTicksForAuthored(86.0D)};
			// Three rings of radius 5, 9 and 13, timed from authored ticks 64, 76 and 86. Each
			// ring's seed is offset by 101 so the rings differ.
			float[] radii = new float[] {5.0F, 9.0F, 13.0F};
			for (int i = 0; i < ticks.length; i++) {
				KuramaBossVfxEntity.spawn(serverWorld, 3, actionOrigin,
						actionOrigin.func_72441_c(0.0D, 0.1D, 0.0D), radii[i], ticks[i], getVisualSeed() + i * 101, this);
			}
		} else if (action == KuramaBossAction.POUNCE) {
			Vector3d landing = getLockedTarget();
			KuramaBossVfxEntity.spawn(serverWorld, 8, landing,
					landing.func_72441_c(0.0D, 0.1D, 0.0D), 9.0F,
					KuramaBossTuning.runtimeTicksForAuthored(35.0D),
					getVisualSeed(), this);
			serverWorld.func_184148_a(null, func_226277_ct_(), func_226278_cu_(), func_226281_cx_(),
					SoundEvents.field_187524_aN, SoundCategory.HOSTILE, 1.8F, 0.72F);
		} else if (action == KuramaBossAction.SKYFALL_CRUSH) {
			Vector3d landing = getLockedTarget();
			KuramaBossVfxEntity.spawn(serverWorld, 9, landing,
					landing.func_72441_c(0.0D, 0.1D, 0.0D), 14.0F,
					KuramaBossTuning.runtimeTicksForAuthored(90.0D),
					getVisualSeed(), this);
			serverWorld.func_184148_a(null, func_226277_ct_(), func_226278_cu_(), func_226281_cx_(),
					SoundEvents.field_187524_aN, SoundCategory.HOSTILE, 2.2F, 0.58F);
		} else if (action == KuramaBossAction.CYCLONE_CHARGE) {
			serverWorld.func_184148_a(null, func_226277_ct_(), func_226278_cu_(), func_226281_cx_(),
					SoundEvents.field_187524_aN, SoundCategory.HOSTILE, 2.0F, 0.68F);
		}
		// ROAR and CATACLYSM share these sounds. Cataclysm uses a lower pitch, 0.42 against 0.58.
		if (action == KuramaBossAction.ROAR || action == KuramaBossAction.CATACLYSM) {
			serverWorld.func_184148_a(null, func_226277_ct_(), func_226278_cu_(), func_226281_cx_(),
					SoundEvents.field_187525_aO, SoundCategory.HOSTILE,
					3.5F, action == KuramaBossAction.ROAR ? 0.58F : 0.42F);
			serverWorld.func_184148_a(null, func_226277_ct_(), func_226278_cu_(), func_226281_cx_(),
					SoundEvents.field_219650_fj, SoundCategory.HOSTILE, 2.2F, 0.55F);
		}
		if (action == KuramaBossAction.ROAR) {
			KuramaBossVfxEntity.spawn(serverWorld, 14, actionOrigin,
					actionOrigin.func_72441_c(0.0D, 0.1D, 0.0D), 13.0F,
					KuramaBossTuning.runtimeTicksForAuthored(54.0D),
					getVisualSeed(), this);
		}
	}

	private void setLocomotionAction(boolean walking) {
		KuramaBossAction desired = walking ? KuramaBossAction.WALK : KuramaBossAction.IDLE;
		// Writes only on a real change, so repeated calls do not restart the action clock.
		if (getAction() != desired) {
			field_70180_af.func_187227_b(ACTION_ID, desired.getId());
			field_70180_af.func_187227_b(ACTION_START_TICK, (int) field_70170_p.func_82737_E());
			resetProcessedActionClock();
		}
	}

	private void moveTowardTarget(LivingEntity target) {
		double surfaceDistance = surfaceDistanceTo(target);
		// Inside 5.5 blocks the boss stops. After 10 stuck ticks it keeps moving anyway, to work
		// itself free.
		boolean watchdogReposition = surfaceDistance <= 5.5D && stuckTicks >= 10;
		if (surfaceDistance <= 5.5D && !watchdogReposition) {
			func_70661_as().func_75499_g();
			directSteeringActive = false;
			setLocomotionAction(false);
			return;
		}
		Vector3d directHeading = findDirectHeading(target, watchdogReposition || stuckTicks >= 10);
		if (directHeading != null) {
			func_70661_as().func_75499_g();
			// When pursuit has stalled for 10 ticks, the waypoint goes 6 blocks ahead instead of
			// 4, at speed 1.25 * 1.5 = 1.875.
			boolean catchup = pursuitStallTicks >= 10;
			Vector3d waypoint = func_213303_ch().func_178787_e(directHeading
					.func_186678_a(catchup ? 6.0D : 4.0D));
			func_70605_aq().func_75642_a(waypoint.field_72450_a, func_226278_cu_(), waypoint.field_72449_c,
					1.25D * (catchup ? 1.5D : 1.0D));
			directSteeringActive = true;
			// Successful direct steering eases the path-failure counters by 2 per tick rather than
			// clearing them.
			nullPathTicks = Math.max(0, nullPathTicks - 2);
			noPathTicks = Math.max(0, noPathTicks - 2);
			setLocomotionAction(true);
		} else {
			directSteeringActive = false;
			long now = field_70170_p.func_82737_E();
			// Never having repathed counts as Integer.MAX_VALUE ticks. A backwards clock counts as
			// 0.
			int ticksSince = lastRepathGameTick == Long.MIN_VALUE ? Integer.MAX_VALUE
					: (int) Math.min(Integer.MAX_VALUE, Math.max(0L, now - lastRepathGameTick));
			double targetMovementSquared = target.func_213303_ch().func_72436_e(lastRepathTarget);
			if (KuramaCombatPlanner.shouldRepath(ticksSince, targetMovementSquared)) {
				boolean pathAccepted = func_70661_as().func_75497_a(target, 1.25D);
				// Time and target position are recorded even when the path is rejected, so failed
				// attempts are throttled the same as successful ones.
				lastRepathGameTick = now;
				lastRepathTarget = target.func_213303_ch();
				if (!pathAccepted) {
					nullPathTicks++;
				} else {
					nullPathTicks = 0;
				}
			}
			setLocomotionAction(!func_70661_as().func_75500_f());
		}
	}

	private void markTargetTemporarilyUnreachable(LivingEntity target) {
		if (target == null) {
			return;
		}
		temporarilyUnreachableTargetUuid = target.func_110124_au();
		// The target is skipped for 100 ticks. Its cached reachability is dropped so it is
		// recomputed afterwards.
		unreachableTargetUntilTick = field_70170_p.func_82737_E() + 100L;
		reachability.remove(target.func_110124_au());
		func_70661_as().func_75499_g();
		func_70605_aq().func_75642_a(func_226277_ct_(), func_226278_cu_(), func_226281_cx_(), 0.0D);
		directSteeringActive = false;
		func_70624_b(null);
		clearCombatCommitment();
		resetMovementPressure();
		setLocomotionAction(false);
	}

	@Nullable
	private Vector3d findDirectHeading(LivingEntity target, boolean allowSideSteps) {
		Vector3d targetPoint = target.func_213303_ch();
		if (pursuitStallTicks >= 10) {
			targetPoint = targetPoint.func_178787_e(observedTargetLead(target, 8, 5.0D));
		}
		Vector3d desired = horizontalDirection(func_213303_ch(), targetPoint, yawForward(field_70177_z));
		// Side steps are tried in the order given by a seed mixing the visual seed and both UUIDs.
		// The same pair and seed always try headings in the same order. Without side steps, only
		// the straight heading is tried.
		double[] offsets = allowSideSteps
				? KuramaCombatPlanner.deterministicHeadingOffsets(getVisualSeed()
						^ target.func_110124_au().getLeastSignificantBits() ^ func_110124_au().getMostSignificantBits())
				: new double[] {0.0D};
		for (double offset : offsets) {
			Vector3d heading = rotateHorizontal(desired, offset);
			if (isSweptMovementClear(heading, 1.35D, target)) {
				return heading;
			}
		}
		return null;
	}

	private Vector3d observedTargetLead(LivingEntity target, int lookaheadTicks, double maximumDistance) {
		if (target == null || lookaheadTicks <= 0 || maximumDistance <= 0.0D) {
			return Vector3d.field_186680_a;
		}
		Vector3d observed = new Vector3d(target.func_226277_ct_() - target.field_70169_q, 0.0D,
				target.func_226281_cx_() - target.field_70166_s);
		Vector3d motion = new Vector3d(target.func_213322_ci().field_72450_a, 0.0D,
				target.func_213322_ci().field_72449_c);
		// Uses the target's actual displacement since last tick. Velocity is used only when that
		// displacement is below 0.001 blocks.
		Vector3d perTick = observed.func_189985_c() >= 1.0E-6 ? observed : motion;
		// Each axis is clamped on its own, so a diagonal lead can reach about 1.41 times
		// maximumDistance. With lookahead 8, 0.3 blocks per tick gives 2.4, while 0.8 gives 6.4,
		// clamped to 5.
		double x = MathHelper.func_151237_a(perTick.field_72450_a * lookaheadTicks, -maximumDistance, maximumDistance);
		double z = MathHelper.func_151237_a(perTick.field_72449_c * lookaheadTicks, -maximumDistance, maximumDistance);
		return new Vector3d(x, 0.0D, z);
	}

	private boolean hasReachablePressureRoute(LivingEntity target) {
		long now = field_70170_p.func_82737_E();
		ReachabilityRecord cached = reachability.get(target.func_110124_au());
		// A cached verdict is reused for under 20 ticks, and only while the target has moved less
		// than 3 blocks from where it was checked (9 is 3 squared).
		if (cached != null && now - cached.checkedTick < 20L
				&& target.func_213303_ch().func_72436_e(cached.targetPosition) < 9.0D) {
			return cached.reachable;
		}
		double surfaceDistance = surfaceDistanceTo(target);
		boolean bombPressure = getPhase() >= KuramaBossAction.TAILED_BEAST_BOMB.getMinimumPhase()
				&& func_70635_at().func_75522_a(target) && surfaceDistance >= 14.0D
				&& surfaceDistance <= 60.0D;
		boolean movementAttackPressure = hasMovementAttackPressureRoute(target, surfaceDistance);
		boolean reachable = bombPressure || movementAttackPressure
				|| hasCollisionSafeStraightApproach(target);
		if (!reachable) {
			// Pathfinding is the fallback, run only when the cheaper checks all fail. Its result
			// is cached either way.
			Path route = func_70661_as().func_75494_a(target, 0);
			reachable = route != null && route.func_224771_h();
		}
		reachability.put(target.func_110124_au(), new ReachabilityRecord(now, target.func_213303_ch(), reachable));
		return reachable;
	}

	private boolean hasMovementAttackPressureRoute(LivingEntity target, double surfaceDistance) {
		Vector3d endpoint = null;
		// The pounce window is 5.25 to 18 blocks. A landing found here is reused for the skyfall
		// check below, so the search runs at most once.
		if (surfaceDistance >= 5.25D && surfaceDistance <= 18.0D) {
			endpoint = findSafeLandingNearTarget(target);
			if (endpoint != null && preflightPounce(endpoint, target)) {
				return true;
			}
		}
		// Skyfall applies when the target is more than 5 blocks higher, after 30 stuck ticks, or
		// in the 18 to 36 window. At exactly 18 both pounce and skyfall are tried.
		boolean skyfallResponse = getPhase() >= KuramaBossAction.SKYFALL_CRUSH.getMinimumPhase()
				&& (target.func_226278_cu_() - func_226278_cu_() > 5.0D
						|| stuckTicks >= 30
						|| surfaceDistance >= 18.0D && surfaceDistance <= 36.0D);
		if (!skyfallResponse) {
			return false;
		}
		endpoint = endpoint != null ? endpoint : findSafeLandingNearTarget(target);
		return endpoint != null && preflightSkyfall(endpoint, target);
	}

	private boolean hasCollisionSafeStraightApproach(LivingEntity target) {
		Vector3d start = func_213303_ch();
		Vector3d direction = horizontalDirection(start, target.func_213303_ch(), yawForward(field_70177_z));
		double deltaX = target.func_226277_ct_() - func_226277_ct_();
		double deltaZ = target.func_226281_cx_() - func_226281_cx_();
		double centerDistance = Math.sqrt(deltaX * deltaX + deltaZ * deltaZ);
		// Stops short by the target's half width plus the 5.5 stop range used in moveTowardTarget.
		// For a target 0.6 wide this gives 4.21875 + 0.3 + 5.5 = 10.01875. A center distance of 20
		// leaves about 9.98 blocks of travel to check.
		double stopDistance = 4.21875D + target.func_213311_cf() * 0.5D + 5.5D;
		double travel = Math.max(0.0D, centerDistance - stopDistance);
		// If the target is already inside the stop distance, there is nothing to sweep and the
		// approach counts as clear.
		if (travel <= 0.0D) {
			return true;
		}
		double distance = Math.min(1.25D, travel);
		while (true) {
			double sampled = distance;
			AxisAlignedBB bounds = func_174813_aQ().func_191194_a(direction.func_186678_a(sampled));
			BlockPos center = new BlockPos(bounds.func_189972_c());
			if (!field_70170_p.isAreaLoaded(center, 1) || !field_70170_p.func_175723_af().func_177746_a(center)
					|| !field_70170_p.func_234865_b_(this, bounds, entity -> entity != target && !func_70028_i(entity))
					|| !hasStableFootprint(bounds)) {
				return false;
			}
			if (sampled >= travel) {
				return true;
			}
			// Samples every 1.25 blocks, and the last step is clamped to travel so the exact
			// endpoint is always tested. For 9.98 the samples are 1.25, 2.5 ... 8.75, then 9.98.
			// The loop ends because distance rises to travel.
			distance = Math.min(distance + 1.25D, travel);
		}
	}

	private boolean isSweptMovementClear(Vector3d heading, double distance, @Nullable LivingEntity allowedTarget) {
		// A zero or near-zero heading cannot be normalized, so it counts as blocked.
		if (heading == null || heading.func_189985_c() < 1.0E-8) {
			return false;
		}
		Vector3d delta = new Vector3d(heading.field_72450_a, 0.0D, heading.field_72449_c).func_72432_b()
				.func_186678_a(distance);
		AxisAlignedBB destination = func_174813_aQ().func_191194_a(delta);
		// The box covers both the start and the end, widened by 0.02 horizontally, so thin
		// obstacles between them are caught. The allowed target does not count as an obstacle.
		AxisAlignedBB swept = func_174813_aQ().func_111270_a(destination).func_72314_b(0.02D, 0.0D, 0.02D);
		BlockPos destinationPos = new BlockPos(destination.func_189972_c());
		return field_70170_p.isAreaLoaded(destinationPos, 1)
				&& field_70170_p.func_175723_af().func_177746_a(destinationPos)
				&& field_70170_p.func_234865_b_(this, swept,
						entity -> entity != allowedTarget && !func_70028_i(entity))
				&& hasStableFootprint(destination);
	}

	private boolean hasStableFootprint(AxisAlignedBB bounds) {
		int supported = 0;
		int samples = 0;
		for (int xIndex = 0; xIndex < 3; xIndex++) {
			for (int zIndex = 0; zIndex < 3; zIndex++) {
				double x = MathHelper.func_219803_d(xIndex / 2.0D, bounds.field_72340_a + 0.2D,
						bounds.field_72336_d - 0.2D);
				double z = MathHelper.func_219803_d(zIndex / 2.0D, bounds.field_72339_c + 0.2D,
						bounds.field_72334_f - 0.2D);
				BlockPos ground = new BlockPos(x, bounds.field_72338_b - 0.08D, z);
				BlockPos feet = new BlockPos(x, bounds.field_72338_b + 0.08D, z);
				samples++;
				if (field_70170_p.func_175667_e(ground) && field_70170_p.func_175667_e(feet)
						&& !field_70170_p.func_180495_p(ground).func_196952_d(field_70170_p, ground).func_197766_b()
						&& field_70170_p.func_180495_p(ground).func_204520_s().func_206888_e()
						&& field_70170_p.func_180495_p(feet).func_204520_s().func_206888_e()) {
					supported++;
				}
			}
		}
		// Of the 3x3 grid, (9 * 3 + 3) / 4 = 7 samples must be supported, and the floor of 7
		// applies even if the grid changes. A sample counts only if both blocks are loaded, the
		// lower one has a non-empty collision shape, and neither holds fluid. So two unsupported
		// or wet corners still pass, but three do not.
		return supported >= Math.max(7, (samples * 3 + 3) / 4);
	}

}
