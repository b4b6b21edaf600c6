/*
 * Runs escort-type village mission objectives once per tick and decides whether the ambush at a
 * route checkpoint is finished. tickEscortController checks the mission, the objective and the
 * escort actor. It then holds the escort, moves the route index on when the escort reaches a
 * checkpoint, or steers it toward a formation anchor near the guiding player. When the escort
 * stops making progress, it moves up through detour, wall-climb and climb-cooldown recovery
 * stages. Progress tracking is shared between the MissionActorState fields (bestDistance,
 * lastProgressTick, recoveryStage) and keys in the escort's persistent NBT.
 * checkpointEncounterCleared counts attackers that are still unresolved and, when asked to
 * materialize, makes at most one spawn attempt per call.
 */
package net.mcreator.iceeramen.systems.villagemissions;
import java.util.ArrayList;
import java.util.List;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.jutsu.CombatControlStatusSystem;
import net.mcreator.iceeramen.systems.missions.ShinobiEncounterSpawner;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplate;
import net.mcreator.iceeramen.systems.movement.ChakraClimbSystem;
import net.mcreator.iceeramen.systems.movement.ChakraWaterWalkSystem;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.pathfinding.Path;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;

public final class VillageMissionEngine {

    /**
     * Called only when the escort reaches a checkpoint, before routeIndex is incremented. Each
     * ACTIVE participant who is online, in the same world, and whose func_70068_e value to the
     * escort is not above 1600 gets one meaningful action. Other participants are skipped
     * silently.
     */
    private static void creditEscortCheckpoint(ServerWorld world, VillageMissionInstance instance, ShinobiNpcEntity.CustomEntity escort) {
        for (VillageMissionInstance.Participant participant : instance.participants.values()) {
            if (participant.state != VillageMissionTypes.ParticipantState.ACTIVE) {
                continue;
            }
            // The lookup can return null for a participant who is offline, and the check below
            // skips that case.
            ServerPlayerEntity player = world.func_73046_m().func_184103_al().func_177451_a(participant.playerId);
            if (player == null || player.func_71121_q() != world || player.func_70068_e(escort) > 1600D) {
                continue;
            }
            // The counter saturates at Integer.MAX_VALUE instead of wrapping to a negative value.
            if (participant.meaningfulActions < Integer.MAX_VALUE) {
                participant.meaningfulActions++;
            }
        }
    }

    /**
     * Every early return below leaves the escort in a defined movement state. The order matters:
     * dimension, root, encounter and leader gates run before checkpoint arrival, and checkpoint
     * arrival runs before following and stall recovery. The stall timer works only because every
     * hold branch resets bestDistance, lastProgressTick and recoveryStage.
     */
    private static void tickEscortController(ServerWorld world, VillageMissionSavedData data, VillageMissionInstance instance) {
        if (instance.state != VillageMissionTypes.MissionState.ACTIVE) {
            return;
        }
        VillageMissionDefinition.Objective objective = instance.currentObjective();
        if (objective == null || objective.type != VillageMissionTypes.ObjectiveType.ESCORT || objective.route.isEmpty()) {
            return;
        }
        // An objective without an actor key uses the default "escort" slot.
        String actorKey = objective.actorKey.isEmpty() ? "escort" : objective.actorKey;
        VillageMissionInstance.MissionActorState actorState = instance.actorState(actorKey);
        if (actorState == null || actorState.lifecycle != VillageMissionInstance.ActorLifecycle.ACTIVE) {
            return;
        }
        ShinobiNpcEntity.CustomEntity escort = findActor(world, instance, actorKey);
        // A missing or dead escort leaves all tracking state untouched this tick; nothing is reset
        // or advanced.
        if (escort == null || !escort.func_70089_S()) {
            return;
        }
        configureMissionEscort(instance, objective, escort);

        // routeIndex can equal route.size() once the last checkpoint is reached. For a 3-point
        // route with routeIndex 3, this reads index 2, so the finished-route branch still has a
        // valid checkpoint for the encounter check.
        int checkpointIndex = Math.min(instance.routeIndex, objective.route.size() - 1);
        VillageMissionDefinition.Point authoredCheckpoint = objective.route.get(checkpointIndex);
        // The escort never advances toward a checkpoint in another dimension; it is stopped and
        // its recovery and follow state are dropped.
        if (!sameDimension(world, authoredCheckpoint)) {
            stopEscortMovement(escort, true);
            clearEscortRecovery(escort);
            clearEscortFollowState(escort);
            return;
        }
        BlockPos checkpoint = escortRouteAnchor(world, authoredCheckpoint);
        // The +0.5 centres on the block horizontally only, so distances are measured to the
        // block's floor centre.
        double checkpointX = checkpoint.func_177958_n() + 0.5D;
        double checkpointY = checkpoint.func_177956_o();
        double checkpointZ = checkpoint.func_177952_p() + 0.5D;
        // The square root turns the squared distance into blocks, because objective.radius and
        // activationRadius are compared as linear distances.
        double routeDistance = Math.sqrt(escort.func_70092_e(checkpointX, checkpointY, checkpointZ));
        long now = world.func_82737_E();
        // While rooted, motion is zeroed and the progress baseline is reset each tick. This keeps
        // rooted time from counting toward the 120-tick stall that triggers recovery once the root
        // ends.
        if (CombatControlStatusSystem.isMovementRooted(escort)) {
            stopEscortMovement(escort, false);
            escort.func_213317_d(Vector3d.field_186680_a);
            clearEscortRecovery(escort);
            actorState.bestDistance = Double.MAX_VALUE;
            actorState.lastProgressTick = now;
            actorState.recoveryStage = 0;
            return;
        }

        // The activation radius has a floor of 18 blocks: an authored 10 becomes 18, and an
        // authored 30 stays 30.
        double activationRadius = Math.max(18.0D, objective.activationRadius);
        boolean withinEncounterRadius = routeDistance <= activationRadius;
        List<ServerPlayerEntity> encounterStartParticipants = new ArrayList<>();
        boolean encounterAtCheckpoint = VillageMissionEncounterProfile.hasCheckpointEncounter(objective,
                checkpointIndex);
        if (withinEncounterRadius && encounterAtCheckpoint) {
            encounterStartParticipants = eligibleEscortAmbushParticipants(world, instance, escort, checkpoint,
                    activationRadius);
            boolean checkpointEncounterStarted = checkpointEncounterStarted(instance, objective, checkpointIndex);
            // The escort is parked only while nobody is eligible and the ambush has not started.
            // Once the ambush has started, the escort carries on even if eligible players leave.
            if (encounterStartParticipants.isEmpty() && !checkpointEncounterStarted) {
                instance.escortWaitingForParticipants = true;
                stopEscortMovement(escort, true);
                clearEscortRecovery(escort);
                clearEscortPathRequest(escort);
                actorState.bestDistance = Double.MAX_VALUE;
                actorState.lastProgressTick = now;
                actorState.recoveryStage = 0;
                return;
            }
            // After the ambush has begun, the waiting flag just reports whether any eligible
            // participant remains.
            instance.escortWaitingForParticipants = encounterStartParticipants.isEmpty();
        }

        // With no online leader, the encounter gate is skipped entirely. Final advancement below
        // still needs a leader, though.
        ServerPlayerEntity waitLeader = onlineLeader(instance, world);
        // withinEncounterRadius is passed as the materialize flag, so attackers are spawned only
        // when the escort is inside the activation radius. Outside it, existing attacker states
        // are only counted.
        if (waitLeader != null && !checkpointEncounterCleared(world, instance, objective, waitLeader,
                checkpointIndex, withinEncounterRadius, encounterStartParticipants)) {
            stopEscortMovement(escort, true);
            clearEscortRecovery(escort);
            clearEscortPathRequest(escort);
            actorState.bestDistance = Double.MAX_VALUE;
            actorState.lastProgressTick = now;
            actorState.recoveryStage = 0;
            return;
        }

        // A finished route only holds the escort until a leader is online to advance the mission.
        if (instance.routeIndex >= objective.route.size()) {
            stopEscortMovement(escort, true);
            if (waitLeader != null) {
                data.func_76185_a();
                advance(world, data, instance, waitLeader);
            }
            return;
        }

        // Arrival is measured against the authored checkpoint, not the follow anchor. For a
        // 4-point route with routeIndex 3, arriving sets routeIndex to 4, which is at least the
        // size, so the route finishes below.
        if (routeDistance <= objective.radius) {
            creditEscortCheckpoint(world, instance, escort);
            instance.routeIndex++;
            instance.objectiveProgress = instance.routeIndex;
            instance.lastEscortProgressTick = now;
            actorState.checkpoint = instance.routeIndex;
            actorState.bestDistance = Double.MAX_VALUE;
            actorState.lastProgressTick = now;
            actorState.recoveryStage = 0;
            clearEscortRecovery(escort);
            data.func_76185_a();
            // The final checkpoint stops route traversal. If no leader is online, advancement is
            // deferred to the finished-route branch above on a later tick.
            if (instance.routeIndex >= objective.route.size()) {
                stopEscortMovement(escort, true);
                clearEscortFollowState(escort);
                ChakraClimbSystem.disableNpcRouteTraversal(escort);
                if (waitLeader != null) advance(world, data, instance, waitLeader);
            } else sendProgressDelta(instance, world.func_73046_m());
            return;
        }

        // Between checkpoints the escort follows a guiding player instead of pathing to the
        // checkpoint itself. With no guide, it is parked and marked as waiting.
        ServerPlayerEntity leader = escortGuide(world, instance, escort);
        double leaderDistance = leader == null ? Double.MAX_VALUE : escort.func_70068_e(leader);
        if (leader == null) {
            instance.escortWaitingForParticipants = true;
            stopEscortMovement(escort, true);
            clearEscortRecovery(escort);
            clearEscortPathRequest(escort);
            actorState.bestDistance = Double.MAX_VALUE;
            actorState.lastProgressTick = now;
            actorState.recoveryStage = 0;
            return;
        }
        // The escort keeps following a distant guide; the flag only reports that the guide's
        // func_70068_e value is above the 1600 used for checkpoint credit.
        instance.escortWaitingForParticipants = leaderDistance > 1600.0D;

        BlockPos followAnchor = escortFormationAnchor(world, escort, leader);
        double targetX = followAnchor.func_177958_n() + 0.5D;
        double targetY = followAnchor.func_177956_o();
        double targetZ = followAnchor.func_177952_p() + 0.5D;

        double anchorDistanceSq = escort.func_70092_e(targetX, targetY, targetZ);
        double anchorDistance = Math.sqrt(anchorDistanceSq);
        // Inside the stop distance the escort stands still. That counts as progress, so standing
        // beside the guide never triggers recovery.
        if (VillageMissionEscortNavigation.isInsideFollowStopDistance(anchorDistanceSq, 1.25D)) {
            stopEscortMovement(escort, true);
            clearEscortRecovery(escort);
            clearEscortPathRequest(escort);
            actorState.bestDistance = anchorDistance;
            actorState.lastProgressTick = now;
            actorState.recoveryStage = 0;
            return;
        }
        // Passes 2.75 and the navigator's func_75500_f result. While this returns true, the
        // progress timestamp is refreshed so that waiting to restart is not counted as a stall.
        if (VillageMissionEscortNavigation.shouldWaitForFollowRestart(anchorDistanceSq, 2.75D,
                escort.func_70661_as().func_75500_f())) {
            actorState.bestDistance = anchorDistance;
            actorState.lastProgressTick = now;
            actorState.recoveryStage = 0;
            return;
        }

        // Recovery stages: 1 = detour, 2 = wall climb, 3 = wall climb cooldown.
        if (actorState.recoveryStage == 3 && now >= escort.getPersistentData()
                .func_74763_f("iceeramen_village_escort_climb_cooldown_until")) {
            escort.getPersistentData().func_82580_o("iceeramen_village_escort_climb_cooldown_until");
            actorState.recoveryStage = 0;
            actorState.lastProgressTick = now;
            actorState.bestDistance = anchorDistance;
        }

        // An active detour replaces the follow anchor as the point that live movement progress is
        // measured against.
        BlockPos storedDetour = storedEscortDetour(escort);
        BlockPos routeAnchor = storedDetour == null ? followAnchor : storedDetour;
        boolean liveProgress = recordEscortMovementProgress(escort, routeAnchor, actorState.recoveryStage == 2);
        // Progress needs at least a 0.35-block improvement. With a best of 10.0, a distance of 9.7
        // gives 10.05, which is not below 10, so it does not count; 9.6 gives 9.95, which does.
        boolean routeProgress = anchorDistance + 0.35D < actorState.bestDistance;
        // A zero or future lastProgressTick (for example after world time moved backward) reseeds
        // the baseline instead of being read as a long stall.
        if (actorState.lastProgressTick <= 0L || actorState.lastProgressTick > now) {
            actorState.lastProgressTick = now;
            actorState.bestDistance = anchorDistance;
        } else if (liveProgress || routeProgress) {
            if (routeProgress) {
                actorState.bestDistance = anchorDistance;
                Path progressPath = escort.func_70661_as().func_75505_d();
                storeEscortMovementSample(escort, progressPath == null ? -1 : progressPath.func_75873_e());
            }
            actorState.lastProgressTick = now;
            // Improvement resets the stage only when no detour is pending and the escort is not
            // mid-climb. Stage 2 is governed by the climb timer below.
            if (routeProgress && !hasStoredEscortDetour(escort) && actorState.recoveryStage != 2) {
                actorState.recoveryStage = 0;
            }
            instance.lastEscortProgressTick = now;
        }

        // When the detour is dropped, recovery resets only if the escort actually arrived (squared
        // distance up to 2.25, or 1.5 blocks). An expired detour that was never reached keeps the
        // current stage.
        if (storedDetour != null) {
            double storedDetourDistanceSq = escort.func_70092_e(storedDetour.func_177958_n() + 0.5D,
                    storedDetour.func_177956_o(), storedDetour.func_177952_p() + 0.5D);
            long detourExpiresAt = escort.getPersistentData().func_74763_f("iceeramen_village_escort_detour_expires");
            if (!VillageMissionEscortNavigation.shouldRetainDetour(true, now, detourExpiresAt,
                    storedDetourDistanceSq, 2.25D)) {
                boolean storedDetourArrived = storedDetourDistanceSq <= 2.25D;
                clearEscortDetour(escort);
                storedDetour = null;
                if (storedDetourArrived) {
                    actorState.recoveryStage = 0;
                    actorState.lastProgressTick = now;
                    actorState.bestDistance = anchorDistance;
                }
            }
        }
        BlockPos pathTarget = storedDetour == null ? followAnchor : storedDetour;
        // The subtarget is an intermediate waypoint toward pathTarget and may be null. A null
        // subtarget disables water walking and path requests below.
        BlockPos immediate = escortSubtarget(world, escort, pathTarget);
        Path currentPath = escort.func_70661_as().func_75505_d();
        // Precision tuning applies during any recovery stage or when the current path needs it,
        // and it changes the chosen speed.
        boolean updatePathTuning = actorState.recoveryStage != 0 || escortPathNeedsPrecision(escort, currentPath);
        double movementSpeed = escortMovementSpeed(anchorDistance, updatePathTuning);
        double climbSpeed = escortSpecialTraversalSpeed(anchorDistance);
        // Reapplying the speed each tick on an unfinished path keeps it in step with the current
        // anchor distance.
        if (currentPath != null && !currentPath.func_75879_b()) {
            escort.func_70661_as().func_75489_a(movementSpeed);
            markEscortSteering(escort);
        }
        boolean verticalMovement = false;
        // Stage 2 wall climb. A climb past its expiry is extended by 160 ticks only if recent
        // upward progress was recorded; otherwise it ends.
        if (actorState.recoveryStage == 2) {
            CompoundNBT data_ = escort.getPersistentData();
            long climbExpires = data_.func_74763_f("iceeramen_village_escort_climb_expires");
            boolean earnedProgress = hasRecentEscortClimbProgress(escort, now);
            if (now > climbExpires && earnedProgress) {
                climbExpires = now + 160L;
                data_.func_74772_a("iceeramen_village_escort_climb_expires", climbExpires);
            }
            // A stored expiry of zero or less counts as expired.
            boolean expired = climbExpires <= 0L || now > climbExpires;
            if (!expired) {
                verticalMovement = ChakraClimbSystem.prioritizeNpcRouteWallClimbTowardPosition(escort,
                        targetX, targetY, targetZ, climbSpeed);
                if (verticalMovement) markEscortSteering(escort);
            }
            // When climbing stops, a cooldown decision either jumps the escort off the wall and
            // enters stage 3 for 200 ticks, or returns to stage 0. In both cases all climb keys
            // are removed.
            if (!verticalMovement) {
                boolean cooldown = VillageMissionEscortNavigation.shouldCooldownWallClimb(expired, earnedProgress);
                if (cooldown) {
                    ChakraClimbSystem.jumpNpcOffRouteWall(escort);
                }
                data_.func_82580_o("iceeramen_village_escort_climb_expires");
                data_.func_82580_o("iceeramen_village_escort_climb_max_y");
                data_.func_82580_o("iceeramen_village_escort_climb_last_upward_tick");
                ChakraClimbSystem.clearNpcRouteWallClimb(escort);
                actorState.recoveryStage = cooldown ? 3 : 0;
                if (cooldown) data_.func_74772_a("iceeramen_village_escort_climb_cooldown_until",
                        now + 200L);
                actorState.lastProgressTick = now;
                actorState.bestDistance = anchorDistance;
            }
        }
        // Starting from verticalMovement means an active climb skips water walking this tick.
        boolean horizontalMovement = verticalMovement;
        if (!horizontalMovement && immediate != null) {
            ChakraClimbSystem.enableNpcRouteTraversal(escort);
            horizontalMovement = ChakraWaterWalkSystem.prioritizeNpcWaterWalkTowardPosition(escort,
                    immediate.func_177958_n() + 0.5D, immediate.func_177956_o(), immediate.func_177952_p() + 0.5D,
                    climbSpeed);
            if (horizontalMovement) markEscortSteering(escort);
        }
        // With no subtarget, an idle navigator and no recovery in progress, detour and then climb
        // are tried only on ticks divisible by 5. For example, tick 1000 tries and ticks 1001 to
        // 1004 skip.
        if (!horizontalMovement && immediate == null && escort.func_70661_as().func_75500_f()
                && actorState.recoveryStage == 0 && now % 5L == 0L) {
            BlockPos micro = startEscortDetour(world, escort, followAnchor, now);
            if (micro != null) {
                actorState.recoveryStage = 1;
                actorState.lastProgressTick = now;
                actorState.bestDistance = anchorDistance;
                return;
            }
            if (startEscortWallClimb(escort, targetX, targetY, targetZ, now)) {
                actorState.recoveryStage = 2;
                actorState.lastProgressTick = now;
                actorState.bestDistance = anchorDistance;
                return;
            }
        }
        // The navigator state is read after steering, so a water walk or climb started this tick
        // is included.
        boolean newPath = escort.func_70661_as().func_75500_f();
        boolean needsRequest = VillageMissionEscortNavigation.shouldRequestPath(horizontalMovement,
                immediate != null, newPath, now);
        // Passes 12 ticks and a squared movement of 6.25 as thresholds, together with the tick and
        // anchor of the last recorded path request.
        boolean targetMoved = VillageMissionEscortNavigation.shouldRefreshMovingTarget(horizontalMovement,
                actorState.recoveryStage != 0 || hasStoredEscortDetour(escort), immediate != null, newPath, now,
                escortPathRequestTick(escort),
                escortPathTargetMovementSquared(escort, followAnchor),
                12L, 6.25D);
        if (needsRequest || targetMoved) {
            // If pathing fails on an idle navigator, a step down is tried. The request is recorded
            // whether or not it succeeded, which restarts the refresh timer.
            boolean started = startEscortPath(escort, immediate, movementSpeed, true);
            if (!started && newPath) {
                started = tryEscortStepDown(world, escort, immediate);
            }
            storeEscortPathRequest(escort, followAnchor, now);
            if (started) markEscortSteering(escort);
            // A failed start on an idle navigator with no recovery in progress goes straight to
            // detour, then climb, without waiting for the stall timer.
            if (!started && newPath && !hasStoredEscortDetour(escort) && actorState.recoveryStage == 0) {
                BlockPos micro = startEscortDetour(world, escort, followAnchor, now);
                if (micro != null) {
                    actorState.recoveryStage = 1;
                    actorState.lastProgressTick = now;
                    actorState.bestDistance = anchorDistance;
                    return;
                }
                if (startEscortWallClimb(escort, targetX, targetY, targetZ, now)) {
                    actorState.recoveryStage = 2;
                    actorState.lastProgressTick = now;
                    actorState.bestDistance = anchorDistance;
                    return;
                }
            }
        }
        // A climbing tick never enters stall handling.
        if (verticalMovement) return;
        // Stall recovery begins 120 ticks after the last progress. With last progress at 1000,
        // tick 1119 returns and tick 1120 recovers.
        if (now - actorState.lastProgressTick < 120L) {
            return;
        }

        // The current navigation and the recorded request are cleared so that the recovery steps
        // start from an idle navigator.
        escort.func_70661_as().func_75499_g();
        clearEscortPathRequest(escort);
        // Stage 3 may still detour, but the next check stops it from starting another climb during
        // cooldown.
        if (actorState.recoveryStage == 0 || actorState.recoveryStage == 3) {
            BlockPos microDetour = startEscortDetour(world, escort, followAnchor, now);
            if (microDetour != null) {
                actorState.recoveryStage = 1;
                actorState.lastProgressTick = now;
                actorState.bestDistance = anchorDistance;
                return;
            }
        }
        if (actorState.recoveryStage != 3
                && startEscortWallClimb(escort, targetX, targetY, targetZ, now)) {
            clearEscortDetour(escort);
            actorState.recoveryStage = 2;
            actorState.lastProgressTick = now;
            actorState.bestDistance = anchorDistance;
            return;
        }
        // A plain path retry is attempted only from stage 0 with a subtarget. If
        // shouldNudgeAfterRetry declines to nudge, the escort enters stage 1 whether or not the
        // retry worked.
        boolean recovered = actorState.recoveryStage == 0 && immediate != null
                && (startEscortPath(escort, immediate,
                escortMovementSpeed(anchorDistance, true), true)
                || tryEscortStepDown(world, escort, immediate));
        if (!VillageMissionEscortNavigation.shouldNudgeAfterRetry(actorState.recoveryStage, recovered)) {
            if (recovered) markEscortSteering(escort);
            actorState.recoveryStage = 1;
            actorState.lastProgressTick = now;
            actorState.bestDistance = anchorDistance;
            return;
        }

        // The stage is captured before nudging so that a failed nudge keeps stage 3 and its
        // cooldown, while any other outcome returns to stage 0.
        int completedRecoveryStage = actorState.recoveryStage;
        boolean nudged = nudgeEscortForward(world, escort, followAnchor, anchorDistance, 1.25D);
        if (nudged) {
            clearEscortRecovery(escort);
            actorState.x = escort.func_226277_ct_();
            actorState.y = escort.func_226278_cu_();
            actorState.z = escort.func_226281_cx_();
            actorState.dimension = world.func_234923_W_().func_240901_a_().toString();
            // After a successful nudge, the actor state records the new position and dimension,
            // and bestDistance is recomputed from that position.
            actorState.bestDistance = Math.sqrt(escort.func_70092_e(targetX, targetY, targetZ));
        } else actorState.bestDistance = anchorDistance;
        actorState.lastProgressTick = now;
        actorState.recoveryStage = completedRecoveryStage == 3 && !nudged ? 3 : 0;
        instance.lastEscortProgressTick = now;
        data.func_76185_a();
    }

    /**
     * Convenience overload that passes null for the ambush participant list.
     */
    private static boolean checkpointEncounterCleared(ServerWorld world, VillageMissionInstance instance,
                                                      VillageMissionDefinition.Objective objective,
                                                      ServerPlayerEntity leader, int checkpointIndex, boolean materialize) {
        return checkpointEncounterCleared(world, instance, objective, leader,
                checkpointIndex, materialize, null);
    }

    private static boolean checkpointEncounterStarted(VillageMissionInstance instance,
                                                      VillageMissionDefinition.Objective objective,
                                                      int checkpointIndex) {
        return VillageMissionSpawnRoster.checkpointStarted(instance, objective, checkpointIndex);
    }

    /**
     * The checkpoint counts as cleared when it has no encounter. Otherwise the result depends on
     * materialize: the loop's own count decides without materialize, and the roster's remaining
     * count decides with it. Attacker states are created, replacements marked and spawn attempts
     * made only when materialize is true.
     */
    private static boolean checkpointEncounterCleared(ServerWorld world, VillageMissionInstance instance,
                                                      VillageMissionDefinition.Objective objective,
                                                      ServerPlayerEntity leader, int checkpointIndex,
                                                      boolean materialize,
                                                      List<ServerPlayerEntity> escortAmbushParticipants) {
        if (!VillageMissionEncounterProfile.hasCheckpointEncounter(objective, checkpointIndex)) {
            return true;
        }
        int attackerCount = VillageMissionEncounterProfile.attackerCount(instance.definition.rank,
                objective.type);
        VillageMissionDefinition.Point checkpoint = objective.route.get(checkpointIndex);
        // An encounter checkpoint in another dimension is never reported as cleared, so the escort
        // keeps waiting.
        if (!sameDimension(world, checkpoint)) {
            return false;
        }
        BlockPos spawn = null;
        boolean cleared = true;
        boolean launchedMaterializationSweep = false;
        long now = world.func_82737_E();
        for (int attackerIndex = 0; attackerIndex < attackerCount; attackerIndex++) {
            String actorKey = VillageMissionEncounterProfile.actorKey(objective, checkpointIndex, attackerIndex);
            ShinobiNpcTemplate template = VillageMissionEncounterProfile.template(instance.definition, objective,
                    checkpointIndex, attackerIndex);
            VillageMissionInstance.MissionActorState state = instance.actorState(actorKey);
            // Attacker states are created only when materializing. Without materialize, attackers
            // that were never created are skipped and do not block clearing.
            if (state == null && materialize) {
                state = instance.actorState(actorKey, objective.id, template.getId(), "hostile");
            }
            if (state == null) {
                continue;
            }
            state.checkpoint = checkpointIndex;
            // Attackers marked dead in either the actor state or the instance's kill record count
            // as resolved.
            if (state.lifecycle == VillageMissionInstance.ActorLifecycle.DEAD || instance.isActorKilled(objective.id, actorKey)) {
                continue;
            }
            cleared = false;
            if (!materialize) {
                continue;
            }
            ShinobiNpcEntity.CustomEntity live = findActor(world, instance, actorKey);
            if (live != null) {
                continue;
            }
            // An attacker counts as a replacement if it was marked missing or has already used
            // spawn attempts.
            boolean replacement = state.lifecycle == VillageMissionInstance.ActorLifecycle.MISSING
                    || state.spawnAttempts > 0;
            // An ACTIVE state with no live entity is marked missing only after
            // missingReplacementReady and 40 ticks since it was last seen. With lastSeen 500, tick
            // 530 skips and tick 540 marks it missing.
            if (state.lifecycle == VillageMissionInstance.ActorLifecycle.ACTIVE) {
                if (!missingReplacementReady(world, state, now)) {
                    continue;
                }
                if (state.lastSeenTick > 0L && state.lastSeenTick <= now
                        && now - state.lastSeenTick < 40L) {
                    continue;
                }
                VillageMissionMaterialization.markMissing(state, now);
                replacement = true;
            }
            if (!VillageMissionMaterialization.canAttempt(state, instance.isActorKilled(objective.id, actorKey), now)) {
                continue;
            }
            // At most one spawn attempt runs per call. Once one has launched or a claim has
            // failed, later attackers wait for a future call.
            if (launchedMaterializationSweep) {
                continue;
            }
            // A refused claim stops spawning for the rest of this call.
            if (!claimMaterializationAttempt(world, instance)) {
                launchedMaterializationSweep = true;
                continue;
            }
            // The spawn point is resolved once and shared by all attackers. Escort objectives use
            // the route anchor and others a resolved route point, and raw checkpoint coordinates
            // are used if resolution yields null.
            if (spawn == null) {
                spawn = objective.type == VillageMissionTypes.ObjectiveType.ESCORT
                        ? escortRouteAnchor(world, checkpoint)
                        : resolvedRoutePoint(world, checkpoint, 4);
            }
            if (spawn == null) {
                spawn = new BlockPos(checkpoint.x, checkpoint.y, checkpoint.z);
            }
            // Health is captured before the attempt so that a respawned attacker resumes damaged,
            // capped by the actor's func_110138_aP value.
            float retainedHealth = state.health;
            launchedMaterializationSweep = true;
            // The attempt is recorded with a 20-tick window before spawning, so a rejected spawn
            // is already counted.
            VillageMissionMaterialization.beginAttempt(
                    state, now, 20L);
            ShinobiEncounterSpawner.MissionActorSpawnResult spawnResult = spawnCheckpointActorWithFallback(
                    world, instance, objective, leader, template, spawn, attackerIndex, replacement,
                    escortAmbushParticipants, actorKey, state.generation);
            ShinobiNpcEntity.CustomEntity actor = spawnResult.getActor();
            if (actor != null) {
                if (retainedHealth > 0F) {
                    actor.func_70606_j(Math.min(actor.func_110138_aP(), retainedHealth));
                }
                actor.func_174805_g(true);
                registerActor(world, instance, actor, objective.id, actorKey, template.getId(), "hostile");
            } else {
                VillageMissionMaterialization.rejectAttempt(state, spawnResult.retryReason());
                adjustRejectedMaterializationAttempt(state, spawnResult, now);
            }
        }
        return materialize
                ? VillageMissionSpawnRoster.checkpointRemaining(instance, objective, checkpointIndex) == 0
                : cleared;
    }
}
