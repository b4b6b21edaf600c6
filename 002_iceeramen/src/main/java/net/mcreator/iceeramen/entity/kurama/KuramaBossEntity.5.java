package net.mcreator.iceeramen.entity.kurama;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.jutsu.TsuchigumoExplosionProtectionSystem;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.item.ArmorStandEntity;
import net.minecraft.entity.monster.MonsterEntity;
import net.minecraft.entity.passive.AnimalEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;

public final class KuramaBossEntity extends MonsterEntity {
    private static final class ThreatRecord {
        private double recent;
        private double total;
        private long lastDamageTick;
    }

    private final Map<UUID, ThreatRecord> threat = new HashMap<>();
    private Vector3d anchor = Vector3d.field_186680_a;
    private Vector3d lastRepathTarget = Vector3d.field_186680_a;
    private boolean returningToAnchor;
    private int stuckTicks;
    private int returnTicks;
    private int nullPathTicks;
    private int noPathTicks;
    private int noProgressTicks;
    private int meleePressureTicks;
    private int targetPressureTicks;
    private int actionsOnPressureTarget;
    private int combatActivityTicks;
    private int pursuitStallTicks;
    private long lastRepathGameTick = Long.MIN_VALUE;
    private int plannedActionId = -1;
    private int plannedVisualSeed;
    private int previousCombatAction = -1;
    private int secondPreviousCombatAction = -1;
    private Vector3d plannedEndpoint = Vector3d.field_186680_a;
    private double previousPursuitSurfaceDistance = Double.NaN;
    @Nullable
    private UUID committedTargetUuid;
    @Nullable
    private UUID pressureTargetUuid;
    @Nullable
    private UUID temporarilyUnreachableTargetUuid;
    @Nullable
    private UUID pursuitTargetUuid;
    private long unreachableTargetUntilTick;
    private boolean forceTargetScan;

    /**
     * Rotates in the XZ plane and drops Y. For example, (1, 0, 0) rotated by 90 degrees gives (0,
     * 0, 1).
     */
    private static net.minecraft.util.math.vector.Vector3d rotateHorizontal(net.minecraft.util.math.vector.Vector3d direction, double degrees) {
        double radians = Math.toRadians(degrees);
        double cosine = Math.cos(radians);
        double sine = Math.sin(radians);
        return new net.minecraft.util.math.vector.Vector3d(
                direction.field_72450_a * cosine - direction.field_72449_c * sine,
                0.0,
                direction.field_72450_a * sine + direction.field_72449_c * cosine);
    }

    private double surfaceDistanceTo(Entity target) {
        net.minecraft.util.math.AxisAlignedBB self = this.func_174813_aQ();
        net.minecraft.util.math.AxisAlignedBB other = target.func_174813_aQ();
        return KuramaCombatPlanner.horizontalSurfaceDistance(
                self.field_72340_a, self.field_72336_d, self.field_72339_c, self.field_72334_f,
                other.field_72340_a, other.field_72336_d, other.field_72339_c, other.field_72334_f);
    }

    private void resetMovementPressure() {
        this.nullPathTicks = 0;
        this.noPathTicks = 0;
        this.noProgressTicks = 0;
        this.combatActivityTicks = 0;
        this.stuckTicks = 0;
        this.pursuitStallTicks = 0;
        // NaN marks that no earlier pursuit distance has been sampled.
        this.previousPursuitSurfaceDistance = Double.NaN;
        this.pursuitTargetUuid = null;
        this.lastRepathGameTick = Long.MIN_VALUE;
        this.lastRepathTarget = this.func_213303_ch();
    }

    private void tickReturnToAnchor() {
        double distanceSq = this.func_213303_ch().func_72436_e(this.anchor);
        // 2.25 is 1.5 squared, so arrival means within 1.5 blocks of the anchor.
        if (distanceSq <= 2.25) {
            this.returningToAnchor = false;
            this.returnTicks = 0;
            this.func_70661_as().func_75499_g();
            this.setLocomotionAction(false);
        } else {
            ++this.returnTicks;
            this.func_70661_as().func_75492_a(
                    this.anchor.field_72450_a, this.anchor.field_72448_b, this.anchor.field_72449_c,
                    1.05);
            this.setLocomotionAction(true);
            if (this.returnTicks >= 200 && this.tryTeleportNearAnchor()) {
                this.returningToAnchor = false;
                this.returnTicks = 0;
                this.func_70661_as().func_75499_g();
                this.setLocomotionAction(false);
            }
        }
    }

    private boolean tryTeleportNearAnchor() {
        BlockPos anchorPos = new BlockPos(this.anchor);
        for (int radius = 0; radius <= 3; ++radius) {
            for (int y = 0; y <= 3; ++y) {
                for (int x = -radius; x <= radius; ++x) {
                    for (int z = -radius; z <= radius; ++z) {
                        // Only the outer ring of each radius is visited, so cells already tried at
                        // a smaller radius are skipped. All four heights at radius 0 are tried
                        // before any cell at radius 1.
                        if (radius > 0 && Math.abs(x) != radius && Math.abs(z) != radius) continue;
                        BlockPos position = anchorPos.func_177982_a(x, y, z);
                        if (!this.field_70170_p.isAreaLoaded(position, 1)) continue;
                        if (!this.field_70170_p.func_175723_af().func_177746_a(position)) continue;
                        // The block under the candidate must be solid, and the shifted hitbox must
                        // fit without collision.
                        if (!this.field_70170_p.func_180495_p(position.func_177977_b()).func_185904_a().func_76220_a()) continue;
                        net.minecraft.util.math.vector.Vector3d candidate = new net.minecraft.util.math.vector.Vector3d(
                                position.func_177958_n() + 0.5,
                                position.func_177956_o(),
                                position.func_177952_p() + 0.5);
                        net.minecraft.util.math.AxisAlignedBB shifted = this.func_174813_aQ()
                                .func_191194_a(candidate.func_178788_d(this.func_213303_ch()));
                        if (!this.field_70170_p.func_226665_a__(this, shifted)) continue;
                        this.func_70634_a(candidate.field_72450_a, candidate.field_72448_b, candidate.field_72449_c);
                        // Motion is zeroed so no leftover momentum carries past the teleport.
                        this.func_213317_d(net.minecraft.util.math.vector.Vector3d.field_186680_a);
                        return true;
                    }
                }
            }
        }
        // Retry the teleport search again shortly instead of waiting the full return timeout.
        this.returnTicks = 160;
        return false;
    }

    @Nullable
    private LivingEntity selectUtilityTarget() {
        LivingEntity committed = this.resolveCommittedTarget();
        // A set commitment overrides target scanning entirely. If the committed entity cannot be
        // resolved, this returns null rather than falling back to the current target.
        if (this.committedTargetUuid != null) {
            return committed;
        }
        LivingEntity current = this.func_70638_az();
        // 16384.0 is 128 squared, which matches the 128-block horizontal search box.
        if (current != null
                && (!isEligibleTarget(current) || current.field_70170_p != this.field_70170_p
                || this.func_70068_e(current) > 16384.0
                || this.isTemporarilyUnreachable(current))) {
            UUID invalidTarget = current.func_110124_au();
            this.invalidateCombatTarget(invalidTarget);
            current = null;
        }
        boolean forceProbe = this.forceTargetScan;
        // The scan runs every 5th tick unless a forced scan was requested. The invalid-target
        // check above still runs on every call.
        if (!forceProbe && this.field_70173_aa % 5 != 0) {
            return current;
        }
        this.forceTargetScan = false;
        LivingEntity bestAlternative = null;
        LivingEntity bestPlayerAlt = null;
        double currentScore = current == null ? 0.0 : this.scoreTarget(current);
        double bestScore = -Double.MAX_VALUE;
        double bestPlayerScore = -Double.MAX_VALUE;
        net.minecraft.util.math.AxisAlignedBB search = this.func_174813_aQ().func_72314_b(128.0, 48.0, 128.0);
        List<LivingEntity> candidates = this.field_70170_p.func_175647_a(LivingEntity.class, search,
                candidate -> isEligibleTarget(candidate)
                        && candidate.field_70170_p == this.field_70170_p
                        && this.func_70068_e(candidate) <= 16384.0
                        && !this.isTemporarilyUnreachable(candidate));
        for (LivingEntity candidate : candidates) {
            if (candidate == current) continue;
            boolean consistentRouteExists = this.hasReachablePressureRoute(candidate);
            double surfaceDistance = this.surfaceDistanceTo(candidate);
            boolean directVisiblePlayer = KuramaCombatPlanner.canAcquireWithoutNavigation(
                    candidate instanceof PlayerEntity,
                    this.func_70635_at().func_75522_a(candidate),
                    surfaceDistance);
            // A candidate needs a usable route, or must be a player that can be acquired without
            // navigation.
            if (!consistentRouteExists && !directVisiblePlayer) continue;
            double routeAdjustedScore = this.scoreTarget(candidate)
                    + KuramaCombatPlanner.routeScorePenalty(consistentRouteExists);
            if (bestAlternative == null || routeAdjustedScore > bestScore) {
                bestAlternative = candidate;
                bestScore = routeAdjustedScore;
            }
            if (candidate instanceof PlayerEntity && (bestPlayerAlt == null || routeAdjustedScore > bestPlayerScore)) {
                bestPlayerAlt = candidate;
                bestPlayerScore = routeAdjustedScore;
            }
        }
        if (current == null && bestAlternative != null) {
            this.func_70624_b(bestAlternative);
            this.resetPressureFor(bestAlternative);
            return bestAlternative;
        }
        // Rotation is considered only after 2 actions or 160 ticks on the same target, and then
        // only toward a player.
        boolean shouldRotate = this.actionsOnPressureTarget >= 2 || this.targetPressureTicks >= 160;
        if (shouldRotate && bestPlayerAlt != null
                && KuramaCombatPlanner.shouldSwitchTarget(
                currentScore, bestPlayerScore, this.actionsOnPressureTarget, this.targetPressureTicks, true)) {
            this.func_70624_b(bestPlayerAlt);
            this.resetPressureFor(bestPlayerAlt);
            return bestPlayerAlt;
        }
        if (bestAlternative != null
                && KuramaCombatPlanner.shouldSwitchTarget(
                currentScore, bestScore, 0, 0, true)) {
            this.func_70624_b(bestAlternative);
            this.resetPressureFor(bestAlternative);
            return bestAlternative;
        }
        return current;
    }

    @Nullable
    private LivingEntity resolveCommittedTarget() {
        return this.resolveEligibleTarget(this.committedTargetUuid);
    }

    @Nullable
    private LivingEntity resolveEligibleTarget(@Nullable UUID targetId) {
        if (targetId == null || !(this.field_70170_p instanceof ServerWorld)) {
            return null;
        }
        ServerWorld serverWorld = (ServerWorld) this.field_70170_p;
        Entity entity = serverWorld.func_217461_a(targetId);
        return entity instanceof LivingEntity
                && isEligibleTarget((LivingEntity) entity)
                && entity.field_70170_p == this.field_70170_p
                ? (LivingEntity) entity : null;
    }

    private boolean isTemporarilyUnreachable(LivingEntity candidate) {
        // An expired marker is cleared by whichever query notices it first.
        if (this.temporarilyUnreachableTargetUuid == null
                || this.field_70170_p.func_82737_E() >= this.unreachableTargetUntilTick) {
            this.temporarilyUnreachableTargetUuid = null;
            return false;
        }
        return this.temporarilyUnreachableTargetUuid.equals(candidate.func_110124_au());
    }

    private void updatePressureCounters(@Nullable LivingEntity target) {
        if (target == null) {
            this.pressureTargetUuid = null;
            this.targetPressureTicks = 0;
            this.meleePressureTicks = 0;
            return;
        }
        if (!target.func_110124_au().equals(this.pressureTargetUuid)) {
            this.resetPressureFor(target);
        }
        ++this.targetPressureTicks;
        // Melee pressure rises by 1 per tick within 5.5 blocks and falls by 2 per tick otherwise,
        // never below 0. The flag in buildActionContext needs 80 in a row.
        if (this.surfaceDistanceTo(target) <= 5.5) {
            ++this.meleePressureTicks;
        } else {
            this.meleePressureTicks = Math.max(0, this.meleePressureTicks - 2);
        }
    }

    private void resetPressureFor(@Nullable LivingEntity target) {
        this.pressureTargetUuid = target == null ? null : target.func_110124_au();
        this.targetPressureTicks = 0;
        this.actionsOnPressureTarget = 0;
        this.meleePressureTicks = 0;
    }

    private double scoreTarget(LivingEntity target) {
        double distance = this.surfaceDistanceTo(target);
        ThreatRecord record = this.threat.get(target.func_110124_au());
        // Distance earns up to 30.72 points at contact and none at 128 or more. Recent threat
        // fades linearly to nothing over 240 ticks. For example, at distance 28 with total 10,
        // recent 40 and age 120, the score is 24 + 3.5 + 20 = 43.5, plus 30 for a player.
        double score = Math.max(0.0, 128.0 - distance) * 0.24;
        if (record != null) {
            long age = Math.max(0L, this.field_70170_p.func_82737_E() - record.lastDamageTick);
            score += record.total * 0.35 + record.recent * Math.max(0.0, 1.0 - age / 240.0);
        }
        if (target instanceof PlayerEntity) {
            score += 30.0;
        }
        if (!this.func_70635_at().func_75522_a(target)) {
            score -= 12.0;
        }
        return score;
    }

    private void addThreat(LivingEntity attacker, float damage) {
        ThreatRecord record = this.threat.get(attacker.func_110124_au());
        if (record == null) {
            record = new ThreatRecord();
            this.threat.put(attacker.func_110124_au(), record);
        }
        // Recent threat weighs damage four times as heavily as the running total.
        record.recent += damage * 4.0;
        record.total += damage;
        record.lastDamageTick = this.field_70170_p.func_82737_E();
        LivingEntity current = this.func_70638_az();
        // An attacker becomes the target only when none is set. An ineligible one is dropped by
        // selectUtilityTarget on its next call.
        if (current == null) {
            this.func_70624_b(attacker);
        }
    }

    public static boolean isEligibleTarget(@Nullable LivingEntity target) {
        if (target == null || !target.func_70089_S() || target.func_175149_v() || target instanceof KuramaBossEntity
                || target instanceof AnimalEntity
                || target instanceof ArmorStandEntity
                || TsuchigumoExplosionProtectionSystem.isUntargetable(target)) {
            return false;
        }
        // Players count only while the field_75098_d ability flag is clear. Among non-players,
        // only ShinobiNpcEntity.CustomEntity qualifies.
        if (target instanceof PlayerEntity) {
            return !((PlayerEntity) target).field_71075_bZ.field_75098_d;
        }
        return target instanceof ShinobiNpcEntity.CustomEntity;
    }

    public static boolean isEligibleExecutionTarget(@Nullable LivingEntity target) {
        return isEligibleTarget(target)
                && target.func_184222_aU()
                && target.func_213311_cf() <= 3.0F
                && target.func_213302_cg() <= 5.0F
                && KuramaBossEncounterRules.isExecutionHealthEligible(
                        target.func_110143_aJ(), target.func_110138_aP());
    }

    private boolean isWithinExecutionJawReach(LivingEntity target) {
        if (!isEligibleExecutionTarget(target)) {
            return false;
        }
        float targetYaw = yawTo(this.func_213303_ch(), target.func_174813_aQ().func_189972_c(), this.field_70177_z);
        // The mouth position is predicted as if the boss had already turned toward the target: 3.8
        // scaled units forward and 3.0 up.
        net.minecraft.util.math.vector.Vector3d predictedMouth = this.func_213303_ch()
                .func_178787_e(yawForward(targetYaw).func_186678_a(KuramaBossTuning.scale(3.8)))
                .func_72441_c(0.0, KuramaBossTuning.scale(3.0), 0.0);
        return this.isMouthContactReachable(predictedMouth, target);
    }

    private KuramaBossAction chooseAction(LivingEntity target) {
        long decisionTick = this.field_70170_p.func_82737_E();
        // The preliminary context assumes a clear route, so it acts as a cheap filter. Feasibility
        // is checked again below with the real route result.
        KuramaCombatPlanner.ActionContext preliminary = this.buildActionContext(target, true, 0.0, 3, 0);
        KuramaBossAction selected = null;
        double bestScore = -Double.MAX_VALUE;
        net.minecraft.util.math.vector.Vector3d selectedEndpoint =
                net.minecraft.util.math.vector.Vector3d.field_186680_a;
        for (KuramaBossAction action : KuramaBossAction.values()) {
            if (!action.isCombatAction() || action == KuramaBossAction.CATACLYSM) continue;
            if (!action.isAvailableInPhase(this.getPhase()) || this.getCooldown(action) > 0) continue;
            if (!KuramaCombatPlanner.isActionFeasible(action, preliminary)) continue;
            double score = KuramaCombatPlanner.actionBaseScore(action, preliminary)
                    + KuramaCombatPlanner.recentActionPenalty(
                    action, this.previousCombatAction, this.secondPreviousCombatAction)
                    + KuramaCombatPlanner.tieBreakJitter(
                    this.getVisualSeed(), action.getId(), decisionTick);
            // The expensive endpoint and route checks run only for actions that would beat the
            // current best. An action that fails them leaves bestScore unchanged, so lower-scoring
            // actions still get checked.
            if (!Double.isFinite(score) || score <= bestScore) continue;
            net.minecraft.util.math.vector.Vector3d endpoint = this.planEndpointForAction(action, target);
            if (endpoint == null) continue;
            boolean routeClear = this.isActionRouteClear(action, target, endpoint);
            KuramaCombatPlanner.ActionContext context = this.buildActionContext(target, routeClear, 0.0, 3, 0);
            if (KuramaCombatPlanner.isActionFeasible(action, context)) {
                selected = action;
                bestScore = score;
                selectedEndpoint = endpoint;
            }
        }
        this.plannedEndpoint = selectedEndpoint;
        // When nothing is feasible, this returns null and plannedEndpoint is reset to the zero
        // vector.
        return selected;
    }

    @Nullable
    private KuramaBossAction chooseBlockedEscape(LivingEntity target) {
        KuramaBossAction selected = null;
        Vector3d selectedEndpoint = Vector3d.field_186680_a;
        double bestScore = -Double.MAX_VALUE;
        // Only the two leaping actions are tried, and no jitter is added. Ties keep the earlier
        // entry, POUNCE.
        for (KuramaBossAction action : new KuramaBossAction[]{
                KuramaBossAction.POUNCE, KuramaBossAction.SKYFALL_CRUSH
        }) {
            if (!action.isAvailableInPhase(this.getPhase()) || this.getCooldown(action) > 0) {
                continue;
            }
            Vector3d endpoint = this.planEndpointForAction(action, target);
            if (endpoint == null || !this.isActionRouteClear(action, target, endpoint)) {
                continue;
            }
            KuramaCombatPlanner.ActionContext context =
                    this.buildActionContext(target, true, 0.0, 3, 0);
            if (!KuramaCombatPlanner.isActionFeasible(action, context)) {
                continue;
            }
            double score = KuramaCombatPlanner.actionBaseScore(action, context)
                    + KuramaCombatPlanner.recentActionPenalty(
                    action, this.previousCombatAction, this.secondPreviousCombatAction);
            if (score > bestScore) {
                selected = action;
                selectedEndpoint = endpoint;
                bestScore = score;
            }
        }
        this.plannedEndpoint = selectedEndpoint;
        return selected;
    }

    private KuramaCombatPlanner.ActionContext buildActionContext(
            LivingEntity target,
            boolean routeClear,
            double facingErrorDegrees,
            int facingTicks,
            int setupTicks
    ) {
        double surfaceDistance = this.surfaceDistanceTo(target);
        // Target Y minus own Y is passed as the height difference, so a positive value means the
        // target is above.
        int clusteredTargets = this.countClusteredTargets(this.func_213303_ch(), 7.21875);
        return new KuramaCombatPlanner.ActionContext(
                surfaceDistance,
                facingErrorDegrees,
                facingTicks,
                setupTicks,
                this.func_70635_at().func_75522_a(target),
                routeClear,
                target.func_226278_cu_() - this.func_226278_cu_(),
                clusteredTargets,
                this.stuckTicks,
                this.meleePressureTicks >= 80,
                this.isWithinExecutionJawReach(target)
        );
    }

    @Nullable
    private Vector3d planEndpointForAction(KuramaBossAction action, LivingEntity target) {
        Vector3d targetCenter = target.func_213303_ch().func_72441_c(
                0.0, target.func_213302_cg() * 0.5, 0.0);
        if (action == KuramaBossAction.POUNCE) {
            return this.findSafeLandingNearTarget(target);
        }
        if (action == KuramaBossAction.SKYFALL_CRUSH) {
            return this.findSafeLandingNearTarget(target);
        }
        if (action == KuramaBossAction.CYCLONE_CHARGE) {
            return targetCenter;
        }
        if (action == KuramaBossAction.NINEFOLD_TAILFALL) {
            int seed = computePlannedVisualSeed(action, target);
            List<Vector3d> zones = buildTailfallZones(targetCenter, seed);
            // Tailfall is usable only when exactly nine zones can be built around the target.
            return zones.size() == 9 ? targetCenter : null;
        }
        return targetCenter;
    }

    private boolean isActionRouteClear(
            KuramaBossAction action, LivingEntity target, Vector3d endpoint
    ) {
        switch (action) {
            case POUNCE:
                return preflightPounce(endpoint, target);
            case CYCLONE_CHARGE:
                return preflightCycloneArc(target, endpoint);
            case SKYFALL_CRUSH:
                return preflightSkyfall(endpoint, target);
            case PREDATORS_JUDGMENT:
            case CLAW_SWEEP:
            case RENDING_BITE: {
                float yaw = yawTo(this.func_213303_ch(), endpoint, this.field_70177_z);
                return preflightAuthoredRoot(action, yaw, target);
            }
            case NINEFOLD_TAILFALL: {
                // If this action is already planned, its stored seed is reused, so the check
                // covers the same zones that will be shown.
                int seed = plannedActionId == action.getId()
                        ? plannedVisualSeed : computePlannedVisualSeed(action, target);
                return buildTailfallZones(endpoint, seed).size() == 9;
            }
            default:
                return true;
        }
    }

    private Vector3d sampleRootDisplacement(String clipName, double seconds) {
        KuramaRigSampler rig = this.getRigSampler();
        if (rig == null) {
            return Vector3d.field_186680_a;
        }
        // A missing rig or a sampling failure yields zero displacement instead of propagating an
        // exception.
        try {
            return rig.getRootDisplacement(clipName, seconds, false);
        } catch (RuntimeException ignored) {
            return Vector3d.field_186680_a;
        }
    }

    @Nullable
    private Vector3d findSafeLandingNearTarget(LivingEntity target) {
        // The landing point leads the target by its observed motion.
        Vector3d predictedMotion = this.observedTargetLead(target, 10, 6.0);
        Vector3d center = target.func_213303_ch().func_178787_e(predictedMotion);
        // The approach side faces from the target back toward the boss. When no horizontal
        // direction exists, the fallback is the boss's backward facing.
        Vector3d approach = horizontalDirection(center, this.func_213303_ch(),
                yawForward(this.field_70177_z).func_186678_a(-1.0));
        // Ring radius example: a target 0.6 wide gives 4.21875 + 0.3 + 1.25 = 5.76875.
        double radius = 4.21875 + target.func_213311_cf() * 0.5 + 1.25;
        // The offset order depends only on the visual seed and the target UUID, so the same pair
        // gets the same search order.
        double[] offsets = KuramaCombatPlanner.deterministicHeadingOffsets(
                this.getVisualSeed() ^ target.func_110124_au().getLeastSignificantBits());
        for (double offset : offsets) {
            Vector3d direction = rotateHorizontal(approach, offset);
            double x = center.field_72450_a + direction.field_72450_a * radius;
            double z = center.field_72449_c + direction.field_72449_c * radius;
            // Ground is searched downward starting 6 blocks above the predicted center.
            double y = this.findTelegraphGroundY(x, center.field_72448_b + 6.0, z);
            Vector3d candidate = new Vector3d(x, y, z);
            if (this.isSafeLanding(candidate, target)) {
                return candidate;
            }
        }
        return null;
    }

    private boolean preflightPounce(Vector3d endpoint, LivingEntity allowedTarget) {
        if (!this.isSafeLanding(endpoint, allowedTarget)) {
            return false;
        }
        int landingRuntimeTick = KuramaBossTuning.runtimeTicksForAuthored(35.0);
        AxisAlignedBB previous = this.func_174813_aQ();
        // Each runtime tick up to the landing at authored tick 35 is swept from the previous box.
        // This catches obstacles between samples, not just at sample points.
        for (int runtimeTick = 1; runtimeTick <= landingRuntimeTick; ++runtimeTick) {
            double authoredElapsed = KuramaBossTuning.authoredTicks(runtimeTick);
            Vector3d position = pounceWarpPosition(this.func_213303_ch(), endpoint, authoredElapsed);
            AxisAlignedBB bounds = this.func_174813_aQ().func_191194_a(position.func_178788_d(this.func_213303_ch()));
            if (!isPreflightStepClear(previous, bounds, allowedTarget, false)) {
                return false;
            }
            previous = bounds;
        }
        return true;
    }

}
