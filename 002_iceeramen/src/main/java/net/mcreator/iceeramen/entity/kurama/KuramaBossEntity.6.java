package net.mcreator.iceeramen.entity.kurama;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;
import net.mcreator.iceeramen.systems.bosses.KuramaWorldBossSystem;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.monster.MonsterEntity;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;

public final class KuramaBossEntity extends MonsterEntity {

    private static final int NO_TARGET_DESPAWN_TICKS = 600;

    private static final DataParameter<Integer> PHASE =
            EntityDataManager.func_187226_a(KuramaBossEntity.class, DataSerializers.field_187192_b);
    private static final DataParameter<Integer> ACTION_ID =
            EntityDataManager.func_187226_a(KuramaBossEntity.class, DataSerializers.field_187192_b);
    private static final DataParameter<Integer> ACTION_START_TICK =
            EntityDataManager.func_187226_a(KuramaBossEntity.class, DataSerializers.field_187192_b);
    private static final DataParameter<Boolean> REWARD_SETTLED =
            EntityDataManager.func_187226_a(KuramaBossEntity.class, DataSerializers.field_187198_h);

    private final EnumMap<KuramaBossAction, Integer> cooldowns = new EnumMap<>(KuramaBossAction.class);
    private final Map<UUID, ThreatRecord> threat = new HashMap<>();
    private final Map<UUID, ReachabilityRecord> reachability = new HashMap<>();
    private final Map<UUID, Integer> actionHitCounts = new LinkedHashMap<>();
    private final List<Vector3d> tailfallZones = new ArrayList<>(9);
    private final KuramaBossRewardState rewardState = new KuramaBossRewardState(UUID.randomUUID());
    private boolean introComplete;
    private boolean returningToAnchor;
    private boolean dormantWaiting;
    private int phasePlayerCount = 1;
    private int pendingPhase;
    private int recoveryTicks;
    private int noTargetTicks;
    private int stuckTicks;
    private int returnTicks;
    private int facingReadyTicks;
    private int actionSetupTicks;
    private int combatActivityTicks;
    private int pursuitStallTicks;
    private int plannedActionId = -1;
    private int plannedVisualSeed;
    private int encounterEpoch = 1;
    private int previousCombatAction = -1;
    private int secondPreviousCombatAction = -1;
    private long actionEventMask;
    private boolean managedPersistenceStateCoherent = true;
    private boolean pendingTailfallWarningRestore;
    private int restoredTailfallElapsed;
    private boolean pendingActionVfxRestore;
    private int restoredActionElapsed;
    private boolean skipRestoredRootMotionTick;
    private Vector3d previousTickPosition = Vector3d.field_186680_a;
    private Vector3d plannedEndpoint = Vector3d.field_186680_a;
    private double previousPursuitSurfaceDistance = Double.NaN;
    private boolean directSteeringActive;
    @Nullable
    private UUID committedTargetUuid;
    @Nullable
    private UUID temporarilyUnreachableTargetUuid;
    @Nullable
    private UUID pursuitTargetUuid;
    private long unreachableTargetUntilTick;
    private long lastRewardSettlementAttemptTick = Long.MIN_VALUE;
    private boolean pendingRewardStateReset;
    private boolean administrativeTerminal;

    /**
     * Horizontal motion eases in and out while vertical motion is linear, plus the clip's own
     * lift. Elapsed time is clamped to the 35 authored ticks (1.75 s) of the clip. For example,
     * 17.5 ticks gives progress 0.5 and smooth 0.5.
     */
    private Vector3d pounceWarpPosition(Vector3d start, Vector3d endpoint, double authoredElapsed) {
        double clampedElapsed = MathHelper.func_151237_a(authoredElapsed, 0.0D, 35.0D);
        double progress = clampedElapsed / 35.0D;
        double smooth = progress * progress * (3.0D - 2.0D * progress);
        Vector3d authored = sampleRootDisplacement("pounce", clampedElapsed / 20.0D);
        Vector3d authoredEnd = sampleRootDisplacement("pounce", 1.75D);
        // Subtracting the clip's final height in proportion to progress makes the lift zero at the
        // end, so the arc lands exactly on the endpoint's height. The lift is never allowed to go
        // below the straight line.
        double authoredHeight = Math.max(0.0D,
                KuramaBossTuning.scale(authored.field_72448_b - authoredEnd.field_72448_b * progress));
        double x = MathHelper.func_219803_d(smooth, start.field_72450_a, endpoint.field_72450_a);
        double y = MathHelper.func_219803_d(progress, start.field_72448_b, endpoint.field_72448_b) + authoredHeight;
        double z = MathHelper.func_219803_d(smooth, start.field_72449_c, endpoint.field_72449_c);
        return new Vector3d(x, y, z);
    }

    private boolean isSafeLanding(Vector3d endpoint, @Nullable LivingEntity allowedTarget) {
        // Non-finite coordinates are rejected before any box math, since they would produce an
        // unusable destination box.
        if (endpoint == null || !Double.isFinite(endpoint.field_72450_a) || !Double.isFinite(endpoint.field_72448_b)
                || !Double.isFinite(endpoint.field_72449_c))
            return false;
        Vector3d offset = endpoint.func_178788_d(func_213303_ch());
        AxisAlignedBB destination = func_174813_aQ().func_191194_a(offset);
        BlockPos center = new BlockPos(destination.func_189972_c());
        // The landing must be in a loaded area around its center, inside the world border, free of
        // collisions and standing on a stable footprint. The allowed target is ignored so that
        // landing on it does not fail the check.
        return field_70170_p.isAreaLoaded(center, 1)
                && field_70170_p.func_175723_af().func_177746_a(center)
                && field_70170_p.func_234865_b_(this, destination,
                entity -> entity != allowedTarget && !func_70028_i(entity))
                && hasStableFootprint(destination);
    }

    private boolean preflightAuthoredRoot(KuramaBossAction action, float yaw, @Nullable LivingEntity allowedTarget) {
        int finalRuntimeTick = action.getRuntimeDurationTicks();
        String clip = action.getClipName();
        AxisAlignedBB previous = func_174813_aQ();
        // Every runtime tick from 1 through the last is checked, so a blocked sample anywhere in
        // the clip rejects the whole action.
        for (int runtimeTick = 1; runtimeTick <= finalRuntimeTick; runtimeTick++) {
            Vector3d authored = projectServerConsumedRoot(action, KuramaBossTuning.scaleModelVector(
                    sampleRootDisplacement(clip, KuramaBossTuning.authoredTicks(runtimeTick) / 20.0D)));
            Vector3d offset = modelVectorToWorld(authored, yaw);
            AxisAlignedBB sample = func_174813_aQ().func_191194_a(offset);
            // Each step checks the sweep from the previous box, which also catches obstacles
            // between two samples.
            if (!isPreflightStepClear(previous, sample, allowedTarget, false))
                return false;
            previous = sample;
        }
        return true;
    }

    private boolean preflightSkyfall(Vector3d endpoint, LivingEntity allowedTarget) {
        // The final landing is checked first, so the cheaper failure skips the per-tick sweep.
        if (!isSafeLanding(endpoint, allowedTarget))
            return false;
        int maximumRuntimeTick = KuramaBossTuning.runtimeTicksForAuthored(90.0D);
        AxisAlignedBB previous = func_174813_aQ();
        for (int runtimeTick = 1; runtimeTick <= maximumRuntimeTick; runtimeTick++) {
            Vector3d position = skyfallWarpPosition(
                    func_213303_ch(), endpoint, KuramaBossTuning.authoredTicks(runtimeTick));
            AxisAlignedBB bounds = func_174813_aQ().func_191194_a(
                    position.func_178788_d(func_213303_ch()));
            if (!isPreflightStepClear(previous, bounds, allowedTarget, false))
                return false;
            previous = bounds;
        }
        return true;
    }

    private boolean preflightCycloneArc(LivingEntity target, Vector3d center) {
        // The direction comes from the same seed inputs that beginActionSetup uses. The checked
        // arc therefore matches the one that runs, as long as the epoch and recent actions do not
        // change in between.
        double direction = cycloneDirection(
                computePlannedVisualSeed(KuramaBossAction.CYCLONE_CHARGE, target));
        // Only authored ticks 10 to 50 are checked, which is the span where cycloneArcPosition
        // moves the entity.
        int firstRuntimeTick = KuramaBossTuning.runtimeTicksForAuthored(10.0D);
        int finalRuntimeTick = KuramaBossTuning.runtimeTicksForAuthored(50.0D);
        AxisAlignedBB previous = func_174813_aQ();
        for (int runtimeTick = firstRuntimeTick; runtimeTick <= finalRuntimeTick; runtimeTick++) {
            Vector3d position = cycloneArcPosition(
                    func_213303_ch(), center, KuramaBossTuning.authoredTicks(runtimeTick), direction);
            AxisAlignedBB bounds = func_174813_aQ().func_191194_a(
                    position.func_178788_d(func_213303_ch()));
            // The arc stays at ground height, so every step must also have a stable footprint.
            if (!isPreflightStepClear(previous, bounds, target, true))
                return false;
            previous = bounds;
        }
        return true;
    }

    private boolean isPreflightStepClear(AxisAlignedBB previous, AxisAlignedBB current,
                                         @Nullable Entity allowedTarget, boolean requireStableFootprint) {
        BlockPos center = new BlockPos(current.func_189972_c());
        // The boxes are inflated 0.02 horizontally only, leaving a small side margin without
        // touching the floor or ceiling.
        AxisAlignedBB swept = previous.func_111270_a(current).func_72314_b(0.02D, 0.0D, 0.02D);
        return field_70170_p.isAreaLoaded(center, 1)
                && field_70170_p.func_175723_af().func_177746_a(center)
                && field_70170_p.func_234865_b_(this, swept,
                entity -> entity != allowedTarget && !func_70028_i(entity))
                && (!requireStableFootprint || hasStableFootprint(current));
    }

    private Vector3d cycloneArcPosition(Vector3d start, Vector3d center, double authoredElapsed, double direction) {
        Vector3d radial = new Vector3d(start.field_72450_a - center.field_72450_a, 0.0D,
                start.field_72449_c - center.field_72449_c);
        // When the start is within 1 block of the center, the offset is too short to give a
        // reliable direction. A point 6.21875 behind the locked facing is used instead.
        if (radial.func_189985_c() < 1.0D)
            radial = yawForward(getLockedFacing()).func_186678_a(-6.21875D);
        // Progress runs over authored ticks 10 to 50. Before tick 10 it is 0, and after tick 50 it
        // is 1.
        double progress = MathHelper.func_151237_a((authoredElapsed - 10.0D) / 40.0D, 0.0D, 1.0D);
        // The radius closes in over the first 42% of the arc. At authored tick 30 (progress 0.5)
        // it has already reached 4.96875.
        double inwardProgress = MathHelper.func_151237_a(progress / 0.42D, 0.0D, 1.0D);
        inwardProgress = inwardProgress * inwardProgress * (3.0D - 2.0D * inwardProgress);
        double radius = MathHelper.func_219803_d(inwardProgress, radial.func_72433_c(), 4.96875D);
        // The full arc sweeps 270 degrees, with the sign set by direction. At progress 0.5 it has
        // turned 135 degrees.
        Vector3d rotated = rotateHorizontal(radial.func_72432_b().func_186678_a(radius), direction * progress * 270.0D);
        // Height stays at the start's y for the whole arc.
        return new Vector3d(center.field_72450_a + rotated.field_72450_a, start.field_72448_b,
                center.field_72449_c + rotated.field_72449_c);
    }

    private Vector3d skyfallWarpPosition(Vector3d start, Vector3d endpoint, double authoredElapsed) {
        double progress = MathHelper.func_151237_a(authoredElapsed, 0.0D, 90.0D) / 90.0D;
        double smooth = progress * progress * (3.0D - 2.0D * progress);
        double x = MathHelper.func_219803_d(smooth, start.field_72450_a, endpoint.field_72450_a);
        // The sine adds a hump that is zero at both ends and reaches its full scaled height at
        // progress 0.5 (authored tick 45).
        double y = MathHelper.func_219803_d(progress, start.field_72448_b, endpoint.field_72448_b)
                + KuramaBossTuning.scale(6.5D) * Math.sin(progress * Math.PI);
        double z = MathHelper.func_219803_d(smooth, start.field_72449_c, endpoint.field_72449_c);
        return new Vector3d(x, y, z);
    }

    private double cycloneDirection(int visualSeed) {
        long mixed = func_110124_au().getLeastSignificantBits() ^ ((long) visualSeed * -7046029254386353131L);
        // Only the lowest mixed bit picks the spin. The result is deterministic for a given entity
        // and seed.
        return (mixed & 1L) == 0L ? 1.0D : -1.0D;
    }

    private void beginActionSetup(KuramaBossAction action, LivingEntity target, Vector3d endpoint) {
        plannedActionId = action.getId();
        plannedVisualSeed = computePlannedVisualSeed(action, target);
        plannedEndpoint = endpoint;
        committedTargetUuid = target.func_110124_au();
        facingReadyTicks = 0;
        actionSetupTicks = 0;
        func_70661_as().func_75499_g();
        directSteeringActive = false;
        // Horizontal velocity is cleared but vertical velocity is kept, so a boss in the air keeps
        // falling during setup.
        func_213293_j(0.0D, func_213322_ci().field_72448_b, 0.0D);
        setLocomotionAction(false);
    }

    private void tickActionSetup(LivingEntity target) {
        KuramaBossAction action = KuramaBossAction.byId(plannedActionId);
        if (!action.isCombatAction() || target == null || !isEligibleTarget(target)) {
            clearCombatCommitment();
            return;
        }
        actionSetupTicks++;
        // Claw sweep and rending bite keep the endpoint chosen when setup began. Every other
        // action re-plans it each tick and restarts the decision if no endpoint remains.
        Vector3d refreshedEndpoint = action == KuramaBossAction.CLAW_SWEEP
                || action == KuramaBossAction.RENDING_BITE ? plannedEndpoint
                : planEndpointForAction(action, target);
        if (refreshedEndpoint == null) {
            restartCombatDecision(target);
            return;
        }
        plannedEndpoint = refreshedEndpoint;
        float desiredYaw = yawTo(func_213303_ch(), plannedEndpoint, field_70177_z);
        // The body turns at most 23.4 degrees per tick, and body and head yaw follow it.
        field_70177_z = limitAngle(field_70177_z, desiredYaw, 23.4F);
        field_70761_aq = field_70177_z;
        field_70759_as = field_70177_z;
        double facingError = Math.abs(MathHelper.func_76142_g(desiredYaw - field_70177_z));
        // facingReadyTicks counts only consecutive ticks within 10 degrees. Any larger error
        // resets it to zero.
        if (facingError <= 10.0D)
            facingReadyTicks++;
        else
            facingReadyTicks = 0;
        boolean routeClear = isActionRouteClear(action, target, plannedEndpoint);
        KuramaCombatPlanner.ActionContext context = buildActionContext(target, routeClear,
                facingError, facingReadyTicks, actionSetupTicks);
        // Setup feasibility is checked before commit feasibility, so a setup that can no longer
        // succeed is restarted rather than left waiting.
        if (!KuramaCombatPlanner.isActionSetupFeasible(action, context)) {
            restartCombatDecision(target);
            return;
        }
        boolean commitFeasible = KuramaCombatPlanner.isActionFeasible(action, context);
        if (commitFeasible) {
            startAction(action, target, false);
            return;
        }
        // If facing is already settled and the action still cannot commit, waiting longer will not
        // help, so a new decision is made.
        if (KuramaCombatPlanner.isFacingReady(facingError, facingReadyTicks)) {
            restartCombatDecision(target);
            return;
        }
        if (KuramaCombatPlanner.shouldAbandonSetup(actionSetupTicks)) {
            // Pounce and skyfall that stall after 30 or more stuck ticks mark the target as
            // unreachable instead of raising stuckTicks.
            if (stuckTicks >= 30 && (action == KuramaBossAction.POUNCE
                    || action == KuramaBossAction.SKYFALL_CRUSH)) {
                markTargetTemporarilyUnreachable(target);
            } else {
                stuckTicks = Math.max(stuckTicks, actionSetupTicks);
                clearCombatCommitment();
            }
        }
    }

    private void restartCombatDecision(LivingEntity target) {
        // beginActionSetup zeroes actionSetupTicks. Restoring the saved count afterwards makes
        // time spent carry across replacements, so shouldAbandonSetup can still end repeated
        // restarts.
        int accumulatedSetupTicks = actionSetupTicks;
        clearCombatCommitment();
        if (KuramaCombatPlanner.shouldAbandonSetup(accumulatedSetupTicks)) {
            stuckTicks = Math.max(stuckTicks, accumulatedSetupTicks);
            moveTowardTarget(target);
            return;
        }
        KuramaBossAction replacement = chooseAction(target);
        if (replacement != null) {
            beginActionSetup(replacement, target, plannedEndpoint);
            actionSetupTicks = accumulatedSetupTicks;
        } else {
            moveTowardTarget(target);
        }
    }

    private int computePlannedVisualSeed(KuramaBossAction action, LivingEntity target) {
        long mixed = func_110124_au().getMostSignificantBits()
                ^ func_110124_au().getLeastSignificantBits();
        mixed ^= target.func_110124_au().getMostSignificantBits();
        mixed ^= Long.rotateLeft(target.func_110124_au().getLeastSignificantBits(), 19);
        // The int id is widened to long before multiplying, so the product uses all 64 bits.
        mixed ^= action.getId() * -7046029254386353131L;
        // The epoch goes into the upper 32 bits, so seeds change after every encounter reset.
        mixed ^= (long) encounterEpoch << 32;
        mixed ^= previousCombatAction * -4658895280553007687L;
        mixed ^= secondPreviousCombatAction * -7723592293110705685L;
        mixed ^= mixed >>> 30;
        mixed *= -4658895280553007687L;
        mixed ^= mixed >>> 27;
        // The high half is folded into the low half before narrowing to int.
        return (int) (mixed ^ (mixed >>> 32));
    }

    private int countClusteredTargets(Vector3d center, double radius) {
        // The search area is a cube with edge 2 × radius, not a sphere.
        AxisAlignedBB bounds = new AxisAlignedBB(center.field_72450_a - radius, center.field_72448_b - radius,
                center.field_72449_c - radius, center.field_72450_a + radius, center.field_72448_b + radius,
                center.field_72449_c + radius);
        return field_70170_p.func_175647_a(LivingEntity.class, bounds,
                KuramaBossEntity::isEligibleTarget).size();
    }

    private void tickTargetlessLifecycle(@Nullable LivingEntity target) {
        // While a phase change is pending, the despawn count is held at zero.
        if (pendingPhase != 0) {
            noTargetTicks = 0;
            return;
        }
        if (target == null && getAction() != KuramaBossAction.INTRO) {
            if (dormantWaiting)
                return;
            // 600 targetless ticks (30 seconds at 20 ticks per second) reset the encounter. The
            // count stops while dormant or during the intro.
            if (++noTargetTicks >= NO_TARGET_DESPAWN_TICKS)
                resetEncounter();
            return;
        }
        if (target != null && dormantWaiting) {
            dormantWaiting = false;
            // The player count for the phase is snapshotted again when the boss wakes from
            // dormancy.
            phasePlayerCount = snapshotEligiblePlayers();
        }
        noTargetTicks = 0;
    }

    private void resetEncounter() {
        clearSuspendedActionElapsed();
        managedPersistenceStateCoherent = true;
        noTargetTicks = 0;
        // The epoch wraps to 1 instead of overflowing into negative values.
        encounterEpoch = encounterEpoch == Integer.MAX_VALUE ? 1 : encounterEpoch + 1;
        resetRewardEncounter();
        releaseGrabbedTarget();
        removeOwnedEffects();
        threat.clear();
        reachability.clear();
        cooldowns.clear();
        actionHitCounts.clear();
        actionEventMask = 0L;
        pendingTailfallWarningRestore = false;
        restoredTailfallElapsed = 0;
        pendingActionVfxRestore = false;
        restoredActionElapsed = 0;
        skipRestoredRootMotionTick = false;
        tailfallZones.clear();
        func_70624_b(null);
        clearCombatCommitment();
        resetMovementPressure();
        resetPressureFor(null);
        temporarilyUnreachableTargetUuid = null;
        unreachableTargetUntilTick = 0L;
        pendingPhase = 0;
        phasePlayerCount = 1;
        field_70180_af.func_187227_b(PHASE, 1);
        func_70606_j(func_110138_aP());
        introComplete = true;
        returningToAnchor = true;
        returnTicks = 0;
        dormantWaiting = true;
        recoveryTicks = 0;
        field_70180_af.func_187227_b(ACTION_ID, KuramaBossAction.IDLE.getId());
        field_70180_af.func_187227_b(ACTION_START_TICK, (int) field_70170_p.func_82737_E());
        resetProcessedActionClock();
        updateBossBarStyle();
        // The world boss system is notified only after all state has been reset.
        KuramaWorldBossSystem.onManagedBossStateChanged(this);
    }

    private void resetRewardEncounter() {
        // A boss flagged as a world boss with a stored generation id reuses that id for rewards.
        // Otherwise a new random id starts a fresh reward encounter.
        UUID nextEncounterId = getPersistentData().func_74767_n("iceeramen_kurama_world_boss")
                && getPersistentData().func_186855_b("iceeramen_kurama_world_boss_generation")
                ? getPersistentData().func_186857_a("iceeramen_kurama_world_boss_generation")
                : UUID.randomUUID();
        rewardState.reset(nextEncounterId);
        administrativeTerminal = false;
        lastRewardSettlementAttemptTick = Long.MIN_VALUE;
        pendingRewardStateReset = false;
        field_70180_af.func_187227_b(REWARD_SETTLED, false);
    }

    private void tickCombatActivity(@Nullable LivingEntity target) {
        boolean deliberateState = target == null || getAction().isCombatAction()
                || recoveryTicks > 0 || plannedActionId >= 0 || returningToAnchor;
        // Moving less than 0.05 blocks in a tick counts as idle, capped at 30 ticks. Writing the
        // test as a negated comparison also treats a NaN distance as idle.
        if (!deliberateState && !(func_213303_ch().func_72436_e(previousTickPosition) >= 0.0025D))
            combatActivityTicks = Math.min(30, combatActivityTicks + 1);
        else
            combatActivityTicks = 0;
    }

    private void tickPursuitProgress(@Nullable LivingEntity target) {
        boolean activelyPursuing = target != null && !getAction().isCombatAction()
                && recoveryTicks == 0 && plannedActionId < 0 && !returningToAnchor
                && surfaceDistanceTo(target) > 5.5D;
        if (!activelyPursuing) {
            pursuitStallTicks = 0;
            previousPursuitSurfaceDistance = Double.NaN;
            pursuitTargetUuid = target == null ? null : target.func_110124_au();
            return;
        }
        UUID targetId = target.func_110124_au();
        double currentDistance = surfaceDistanceTo(target);
        // A new pursuit target only sets the baseline distance, so the first tick on it never
        // counts as a stall.
        if (!targetId.equals(pursuitTargetUuid)) {
            pursuitTargetUuid = targetId;
            previousPursuitSurfaceDistance = currentDistance;
            pursuitStallTicks = 0;
            return;
        }
        pursuitStallTicks = KuramaCombatPlanner.nextPursuitStallTicks(previousPursuitSurfaceDistance,
                currentDistance, pursuitStallTicks, true);
        previousPursuitSurfaceDistance = currentDistance;
    }
}
