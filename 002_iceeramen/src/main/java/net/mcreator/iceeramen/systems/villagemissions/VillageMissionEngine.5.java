package net.mcreator.iceeramen.systems.villagemissions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.server.ServerWorld;

public final class VillageMissionEngine {
    /**
     * Milliseconds before a disconnected competitor or live-event participant is eliminated.
     */
    private static final long DISCONNECT_GRACE = 90_000L;
    /**
     * Milliseconds a recovering competitive mission waits before expiring.
     */
    private static final long REJOIN_GRACE = 300_000L;
    /**
     * Milliseconds two or more teams must stay online before combat resumes.
     */
    private static final long RECOVERY_READY = 10_000L;

    /**
     * Returns a bit set of changes: 0x1 deadline set, 0x2 recovery became ready, 0x4 readiness lost,
     * 0x8 mission resumed, 0x10 recovery deadline expired.
     */
    static int updateCompetitiveRecoveryState(VillageMissionInstance instance, long now,
            int onlineTeamCount) {
        // Both timers run in the units of now: with now = 1,000 the deadline becomes 301,000, and
        // if two teams are online from 5,000 the mission resumes on the first call at or after
        // 15,000. Readiness never moves the deadline, so readiness starting after 291,000 cannot
        // finish before expiry.
        if (instance == null || instance.state != VillageMissionTypes.MissionState.RECOVERING) return 0;
        int changes = 0;
        if (instance.recoveryDeadlineMillis <= 0L) {
            instance.recoveryDeadlineMillis = now + REJOIN_GRACE;
            changes |= 0x1;
        }
        if (onlineTeamCount >= 2) {
            if (instance.recoveryReadySinceMillis <= 0L) {
                instance.recoveryReadySinceMillis = now;
                changes |= 0x2;
            }
            // On the call that first sets recoveryReadySinceMillis the difference is 0, so
            // resuming always needs a later call with the team count still at two or more.
            // Dropping below two clears the timer and the 10,000 wait starts over.
            if (now - instance.recoveryReadySinceMillis >= RECOVERY_READY) {
                instance.state = VillageMissionTypes.MissionState.ACTIVE;
                instance.recoveryDeadlineMillis = 0L;
                instance.recoveryReadySinceMillis = 0L;
                changes |= 0x8;
            }
        } else if (instance.recoveryReadySinceMillis != 0L) {
            instance.recoveryReadySinceMillis = 0L;
            changes |= 0x4;
        }
        // Checked after the resume step, so a mission that resumed on this call is ACTIVE and
        // never also reports expiry. A deadline set on this call is 300,000 ahead, so 0x1 and 0x10
        // never come together.
        if ((instance.state == VillageMissionTypes.MissionState.RECOVERING) && now >= instance.recoveryDeadlineMillis)
            changes |= 0x10;
        return changes;
    }

    private static void tickInstance(ServerWorld world, VillageMissionSavedData data,
            VillageMissionInstance instance, long now) {
        // Live-event and competitive missions wait in recovery until teams return. Every other
        // RECOVERING mission goes back to ACTIVE at once below.
        if (instance.state == VillageMissionTypes.MissionState.RECOVERING
                && (instance.definition.liveEvent
                || instance.definition.scope == VillageMissionTypes.MissionScope.COMPETITIVE)) {
            tickCompetitiveRecovery(world, data, instance, now);
            return;
        }
        // The result is used only to pick the save reason when nobody is active on this call.
        boolean resumedOfflineRecovery = resumeOrdinaryRecovery(instance);
        if (instance.state != VillageMissionTypes.MissionState.ACTIVE) {
            pauseMaterializationEligibility(instance, world.func_82737_E());
            return;
        }
        VillageMissionDefinition.Objective currentObjective = instance.currentObjective();
        if (currentObjective == null) {
            resolve(instance, data, world.func_73046_m(), VillageMissionTypes.Outcome.FAILURE);
            return;
        }
        boolean portableProcurement = currentObjective.type == VillageMissionTypes.ObjectiveType.TURN_IN_ITEMS;
        boolean activeOnline = false;
        boolean eliminatedDisconnectedParticipant = false;
        for (VillageMissionInstance.Participant participant : instance.participants.values()) {
            ServerPlayerEntity player = world.func_73046_m().func_184103_al()
                    .func_177451_a(participant.playerId);
            // Because && binds tighter than ||, the world test applies only when the player is
            // outside this world. A TURN_IN_ITEMS objective still accepts a player in any
            // ServerWorld. The event test applies only to missions that are not live events.
            if (player == null || player.field_70170_p != world && (!portableProcurement
                    || !(player.field_70170_p instanceof ServerWorld)) || player.field_70128_L
                    || !player.func_70089_S() || player.func_175149_v()
                    || participant.state != VillageMissionTypes.ParticipantState.ACTIVE
                    || !instance.definition.liveEvent
                    && data.getEventActive(participant.playerId) != null) {
                // Called for every participant who fails a check, but this returns true only for a
                // DISCONNECTED participant more than 90,000 past the disconnect time, and only on
                // competitive or live-event missions.
                if (eliminateExpiredDisconnectedParticipant(instance, participant, now)) {
                    eliminatedDisconnectedParticipant = true;
                }
                continue;
            }
            recordParticipantActiveTick(participant);
            activeOnline = true;
        }
        if (!activeOnline) {
            pauseMaterializationEligibility(instance, world.func_82737_E());
            markOfflineStateChanges(data, resumedOfflineRecovery,
                    eliminatedDisconnectedParticipant);
            return;
        }
        if (!portableProcurement)
            snapshotActorHealth(world, instance);
        recordInstanceActiveTick(instance, now);
        if (portableProcurement) {
            ServerPlayerEntity portableOwner = onlineProcurementOwner(instance,
                    world.func_73046_m());
            // A true result ends the call here, before the requirement check and the time limit.
            if (portableOwner != null
                    && reconcileProcurementTurnIn(portableOwner, data, true))
                return;
            if (!requirementsResolve(currentObjective)) {
                cancelInvalidProcurement(instance, data, world.func_73046_m());
                return;
            }
            if (portableOwner != null)
                instance.objectiveProgress = inventoryProgress(portableOwner, currentObjective);
        }
        // activeTicks grows by 20 per counted call, so a 60 second limit is 1,200 and is reached
        // on the 60th call. A timeout always fails TURN_IN_ITEMS. Other objectives end PARTIAL if
        // any progress was made.
        if (instance.activeTicks >= instance.definition.timeLimitSeconds * 20L) {
            resolve(instance, data, world.func_73046_m(),
                    currentObjective != null && currentObjective.type == VillageMissionTypes.ObjectiveType.TURN_IN_ITEMS
                            ? VillageMissionTypes.Outcome.FAILURE
                            : instance.objectiveProgress > 0 ? VillageMissionTypes.Outcome.PARTIAL
                            : VillageMissionTypes.Outcome.FAILURE);
            return;
        }
        if (instance.definition.scope == VillageMissionTypes.MissionScope.COMPETITIVE
                || instance.definition.category == VillageMissionTypes.MissionCategory.PVP)
            enforceCompetitiveRegion(world, data, instance);
        // Read again after region enforcement. A missing objective here fails the mission.
        VillageMissionDefinition.Objective objective = instance.currentObjective();
        if (objective == null) {
            resolve(instance, data, world.func_73046_m(), VillageMissionTypes.Outcome.FAILURE);
            return;
        }
        // A protected actor killed at any point fails the mission before any objective work.
        if (instance.protectedActorKilled) {
            resolve(instance, data, world.func_73046_m(), VillageMissionTypes.Outcome.FAILURE);
            return;
        }
        ServerPlayerEntity leader = objective.type == VillageMissionTypes.ObjectiveType.TURN_IN_ITEMS
                ? onlineProcurementOwner(instance, world.func_73046_m())
                : onlineLeader(instance, world);
        // Time was already counted above, so the limit still runs while no leader is online. This
        // call only saves state.
        if (leader == null) {
            data.markDirty(VillageMissionSavedData.DirtyReason.INSTANCE_RUNTIME_TICK);
            return;
        }
        if (objective.type == VillageMissionTypes.ObjectiveType.TURN_IN_ITEMS) {
            instance.objectiveProgress = inventoryProgress(leader, objective);
            sendProgressDelta(instance, world.func_73046_m());
            data.markDirty(VillageMissionSavedData.DirtyReason.INSTANCE_RUNTIME_TICK);
            return;
        }
        reconcileRetainedObjectiveRoster(world, instance, objective, leader);
        restoreActiveActors(world, instance, objective, leader);
        VillageMissionInstance.MissionActorState objectiveActorState = objective.protectActor
                .isEmpty() ? null : instance.actorState(objective.protectActor);
        // Either a recorded kill or a DEAD lifecycle on the protected actor fails the mission.
        if (!objective.protectActor.isEmpty() && (instance.isActorKilled(objective.id,
                objective.protectActor)
                || objectiveActorState != null
                && objectiveActorState.lifecycle == VillageMissionInstance.ActorLifecycle.DEAD)) {
            resolve(instance, data, world.func_73046_m(), VillageMissionTypes.Outcome.FAILURE);
            return;
        }
        // Reaching the target is not enough. The roster's non-hostile requirements must also be
        // settled first.
        if ((objective.type == VillageMissionTypes.ObjectiveType.ELIMINATE
                || objective.type == VillageMissionTypes.ObjectiveType.DEFEND)
                && instance.objectiveProgress >= objective.target
                && VillageMissionSpawnRoster.nonHostileCombatRequirementsSettled(instance,
                objective)) {
            advance(world, data, instance, leader);
            return;
        }
        if (objective.type == VillageMissionTypes.ObjectiveType.REACH) {
            tickReach(world, data, instance, objective, leader);
        } else if (objective.type == VillageMissionTypes.ObjectiveType.INTERACT
                || objective.type == VillageMissionTypes.ObjectiveType.DELIVER) {
            tickInteraction(world, data, instance, objective, leader);
        } else if (objective.type == VillageMissionTypes.ObjectiveType.CAPTURE) {
            tickCapture(world, data, instance, objective, leader);
        } else if (objective.type == VillageMissionTypes.ObjectiveType.SURVIVE) {
            creditSurvivalPresence(world, instance, objective);
            // Survival progress uses the same 20 per call as activeTicks, so a target of 600
            // advances on the 30th call.
            instance.objectiveProgress += 20;
            if (instance.objectiveProgress >= objective.target)
                advance(world, data, instance, leader);
        } else if (objective.type == VillageMissionTypes.ObjectiveType.ESCORT) {
            ensureEscortActor(world, data, instance, objective, leader);
        }
        sendProgressDelta(instance, world.func_73046_m());
        data.markDirty(VillageMissionSavedData.DirtyReason.INSTANCE_RUNTIME_TICK);
    }

    static boolean resumeOrdinaryRecovery(VillageMissionInstance instance) {
        if (instance == null || instance.state != VillageMissionTypes.MissionState.RECOVERING
                || instance.definition.liveEvent
                || instance.definition.scope == VillageMissionTypes.MissionScope.COMPETITIVE)
            return false;
        instance.state = VillageMissionTypes.MissionState.ACTIVE;
        return true;
    }

    static boolean eliminateExpiredDisconnectedParticipant(VillageMissionInstance instance,
            VillageMissionInstance.Participant participant, long now) {
        if (instance == null || participant == null
                || participant.state != VillageMissionTypes.ParticipantState.DISCONNECTED
                || now - participant.disconnectedAtMillis <= DISCONNECT_GRACE)
            return false;
        if (instance.definition.scope != VillageMissionTypes.MissionScope.COMPETITIVE
                && !instance.definition.liveEvent)
            return false;
        participant.state = VillageMissionTypes.ParticipantState.ELIMINATED;
        return true;
    }

    static void markOfflineStateChanges(VillageMissionSavedData data, boolean resumedRecovery,
            boolean eliminatedParticipant) {
        if (data == null || !resumedRecovery && !eliminatedParticipant)
            return;
        VillageMissionSavedData.DirtyReason reason = resumedRecovery && eliminatedParticipant
                ? VillageMissionSavedData.DirtyReason.OFFLINE_RECOVERY_AND_ELIMINATION
                : resumedRecovery
                ? VillageMissionSavedData.DirtyReason.OFFLINE_RECOVERY_RESUME
                : VillageMissionSavedData.DirtyReason.OFFLINE_DISCONNECT_ELIMINATION;
        data.markDirty(reason);
    }

    static void recordParticipantActiveTick(VillageMissionInstance.Participant participant) {
        if (participant != null)
            participant.activeTicks += 20L;
    }

    static void recordInstanceActiveTick(VillageMissionInstance instance, long now) {
        if (instance == null)
            return;
        instance.activeTicks += 20L;
        instance.lastTickMillis = now;
    }

    private static void tickCompetitiveRecovery(ServerWorld world,
            VillageMissionSavedData data, VillageMissionInstance instance, long now) {
        Set<String> onlineTeams = new HashSet<>();
        for (VillageMissionInstance.Participant participant : instance.participants.values()) {
            ServerPlayerEntity player = world.func_73046_m().func_184103_al()
                    .func_177451_a(participant.playerId);
            // Teams are counted by distinct village, so two online players from the same village
            // give a count of 1 and never make recovery ready. Any online participant who is not
            // ELIMINATED counts, whatever world they are in.
            if (player != null && participant.state != VillageMissionTypes.ParticipantState.ELIMINATED)
                onlineTeams.add(participant.village);
        }
        int changes = updateCompetitiveRecoveryState(instance, now, onlineTeams.size());
        // The message's 10 seconds matches RECOVERY_READY, so change both together.
        if ((changes & 0x2) != 0) {
            for (VillageMissionInstance.Participant participant : instance.participants
                    .values()) {
                ServerPlayerEntity p = world.func_73046_m().func_184103_al()
                        .func_177451_a(participant.playerId);
                if (p != null)
                    p.func_146105_b(new StringTextComponent(
                            "Mission recovery ready. Combat resumes in 10 seconds."), false);
            }
        }
        if ((changes & 0x8) != 0) {
            stageCompetitivePlayers(world, instance);
            refreshVisibility(instance, world.func_73046_m());
            sync(instance, world.func_73046_m());
        }
        // Expiry resolves as PARTIAL, not FAILURE. The return keeps the instance from being marked
        // dirty a second time.
        if ((changes & 0x10) != 0) {
            resolve(instance, data, world.func_73046_m(), VillageMissionTypes.Outcome.PARTIAL);
            markCompetitiveRecoveryChanges(data, changes);
            return;
        }
        markCompetitiveRecoveryChanges(data, changes);
    }

    static void markCompetitiveRecoveryChanges(VillageMissionSavedData data, int changes) {
        if (data == null || changes == 0)
            return;
        data.markDirty(VillageMissionSavedData.DirtyReason.COMPETITIVE_RECOVERY);
    }

    private static void tickEvents(ServerWorld world, VillageMissionSavedData data, long now) {
        CompoundNBT events = data.eventsSnapshot();
        // Iterates over a copy of the keys, so removing or replacing entries in the loop cannot
        // disturb it.
        for (String eventId : new ArrayList<>(events.func_150296_c())) {
            CompoundNBT event = events.func_74775_l(eventId);
            // Only events still in REGISTRATION whose start time has passed are launched. A
            // CANCELLED or ACTIVE event is never tried again.
            if (!"REGISTRATION".equals(event.func_74779_i("State"))
                    || event.func_74763_f("Start") > now)
                continue;
            VillageMissionDefinition definition = VillageMissionContent
                    .get(event.func_74779_i("Definition"));
            // An unknown, disabled or non-live definition removes the event outright instead of
            // cancelling it.
            if (definition == null || !definition.enabled || !definition.liveEvent) {
                data.removeEvent(eventId);
                continue;
            }
            VillageMissionInstance instance = new VillageMissionInstance(UUID.randomUUID(),
                    definition, now);
            Set<String> villages = new HashSet<>();
            net.minecraft.nbt.ListNBT registrations = event.func_150295_c("Registrations", 10);
            for (int i = 0; i < registrations.size(); i++) {
                CompoundNBT r = registrations.func_150305_b(i);
                if (!r.func_186855_b("Player"))
                    continue;
                ServerPlayerEntity player = world.func_73046_m().func_184103_al()
                        .func_177451_a(r.func_186857_a("Player"));
                // Offline players and players already in an active event are skipped. Their
                // registrations stay stored but add no participant.
                if (player == null || data.getEventActive(player.func_110124_au()) != null)
                    continue;
                VillageMissionTypes.VillageId village = VillageMissionTypes.VillageId.parse(r.func_74779_i("Village"));
                // The registered village must still match the player's current membership.
                if (village == null || membership(player, true).village != village)
                    continue;
                addParticipant(instance, player, village);
                villages.add(village.name());
            }
            // Every event needs at least two participants. Competitive or PvP events also need two
            // distinct villages.
            if (instance.participants.size() < 2
                    || (definition.scope == VillageMissionTypes.MissionScope.COMPETITIVE
                    || definition.category == VillageMissionTypes.MissionCategory.PVP)
                    && villages.size() < 2) {
                event.func_74778_a("State", "CANCELLED");
                event.func_74778_a("Reason", "Insufficient eligible teams");
                data.putEvent(eventId, event);
                continue;
            }
            lockVillagePoints(data, instance, definition.village);
            data.putInstance(instance);
            stageCompetitivePlayers(world, instance);
            syncCarriedScrollVisual(instance, world.func_73046_m());
            queueMaterialization(instance);
            // The stored Instance UUID is what updateEventOutcome matches on later.
            event.func_74778_a("State", "ACTIVE");
            event.func_186854_a("Instance", instance.instanceId);
            data.putEvent(eventId, event);
            refreshVisibility(instance, world.func_73046_m());
            sync(instance, world.func_73046_m());
        }
    }

    private static CompoundNBT publicEvents(VillageMissionSavedData data) {
        CompoundNBT root = new CompoundNBT();
        net.minecraft.nbt.ListNBT rows = new net.minecraft.nbt.ListNBT();
        CompoundNBT events = data.eventsSnapshot();
        for (String id : events.func_150296_c()) {
            CompoundNBT value = events.func_74775_l(id);
            VillageMissionDefinition definition = VillageMissionContent
                    .get(value.func_74779_i("Definition"));
            // Events whose definition no longer resolves are left out of the public list.
            if (definition == null)
                continue;
            CompoundNBT row = new CompoundNBT();
            row.func_74778_a("id", id);
            row.func_74778_a("title", definition.title);
            row.func_74778_a("state", value.func_74779_i("State"));
            row.func_74772_a("start", value.func_74763_f("Start"));
            // Counts raw registration entries, including ones that would be skipped at launch.
            row.func_74768_a("registrations",
                    value.func_150295_c("Registrations", 10).size());
            rows.add(row);
        }
        root.func_218657_a("rows", rows);
        return root;
    }

    private static void updateEventOutcome(VillageMissionSavedData data,
            VillageMissionInstance instance, VillageMissionTypes.Outcome outcome) {
        CompoundNBT events = data.eventsSnapshot();
        for (String id : events.func_150296_c()) {
            CompoundNBT event = events.func_74775_l(id);
            // Every event pointing at this instance is marked COMPLETED. Events without an
            // Instance entry are ignored.
            if (!event.func_186855_b("Instance") || !instance.instanceId
                    .equals(event.func_186857_a("Instance")))
                continue;
            event.func_74778_a("State", "COMPLETED");
            event.func_74778_a("Outcome", outcome.name());
            data.putEvent(id, event);
        }
    }

    private static void tickReach(ServerWorld world, VillageMissionSavedData data,
            VillageMissionInstance instance, VillageMissionDefinition.Objective objective,
            ServerPlayerEntity leader) {
        // Past the end of the route the last point is reused. The route must not be empty.
        int index = Math.min(instance.routeIndex, objective.route.size() - 1);
        VillageMissionDefinition.Point destination = objective.route.get(index);
        if (!sameDimension(world, destination))
            return;
        // No progress while no activation point can be found within 4 of the destination.
        BlockPos routePoint = routeActivationPoint(world, destination, 4);
        if (routePoint == null)
            return;
        double routeX = routePoint.func_177958_n() + 0.5;
        double routeY = routePoint.func_177956_o();
        double routeZ = routePoint.func_177952_p() + 0.5;
        for (VillageMissionInstance.Participant participant : instance.participants.values()) {
            ServerPlayerEntity p = world.func_73046_m().func_184103_al()
                    .func_177451_a(participant.playerId);
            // Squared distance is compared with squared radius, measured to the block centre in X
            // and Z.
            if (p == null || p.field_70170_p != world || p.field_70128_L || !p.func_70089_S()
                    || p.func_175149_v()
                    || participant.state != VillageMissionTypes.ParticipantState.ACTIVE
                    || p.func_70092_e(routeX, routeY,
                    routeZ) > objective.radius * objective.radius)
                continue;
            // An uncleared encounter stops the whole scan, not just this participant.
            if (!checkpointEncounterCleared(world, instance, objective, leader, index, true))
                return;
            participant.meaningfulActions++;
            // At most one checkpoint advances per call, credited to the first qualifying
            // participant.
            instance.routeIndex++;
            instance.objectiveProgress = instance.routeIndex;
            if (instance.routeIndex >= objective.route.size())
                advance(world, data, instance, leader);
            return;
        }
    }

    private static void tickInteraction(ServerWorld world, VillageMissionSavedData data,
            VillageMissionInstance instance, VillageMissionDefinition.Objective objective,
            ServerPlayerEntity leader) {
        if (objective.route.isEmpty())
            return;
        int finalIndex = objective.route.size() - 1;
        // Points before the last are checkpoints passed by proximity. The last one uses
        // activationRadius and spawns the interaction target.
        if (instance.routeIndex < finalIndex) {
            VillageMissionDefinition.Point checkpoint = objective.route.get(instance.routeIndex);
            if (!sameDimension(world, checkpoint))
                return;
            BlockPos routePoint = routeActivationPoint(world, checkpoint, 4);
            if (routePoint == null)
                return;
            for (VillageMissionInstance.Participant participant : instance.participants
                    .values()) {
                ServerPlayerEntity p = world.func_73046_m().func_184103_al()
                        .func_177451_a(participant.playerId);
                if (p == null || p.field_70170_p != world || p.field_70128_L
                        || !p.func_70089_S() || p.func_175149_v()
                        || participant.state != VillageMissionTypes.ParticipantState.ACTIVE
                        || p.func_70092_e(routePoint.func_177958_n() + 0.5,
                        routePoint.func_177956_o(),
                        routePoint.func_177952_p() + 0.5) > objective.radius
                        * objective.radius)
                    continue;
                if (!checkpointEncounterCleared(world, instance, objective, leader,
                        instance.routeIndex, true))
                    return;
                participant.meaningfulActions++;
                instance.routeIndex++;
                instance.objectiveProgress = instance.routeIndex;
                data.func_76185_a();
                return;
            }
            return;
        }
        VillageMissionDefinition.Point destination = objective.route.get(finalIndex);
        if (!sameDimension(world, destination))
            return;
        if (!participantNearRoutePoint(world, instance, destination, objective.activationRadius))
            return;
        // The target is removed while the final encounter is uncleared, so it cannot be used
        // early.
        if (!checkpointEncounterCleared(world, instance, objective, leader, finalIndex, true)) {
            deactivateInteractionTarget(world, instance, objective);
            return;
        }
        ensureInteractionTarget(world, instance, objective, leader, destination);
    }

    private static boolean finalInteractionCheckpointEncounterCleared(ServerWorld world,
            VillageMissionInstance instance, VillageMissionDefinition.Objective objective,
            ServerPlayerEntity leader, boolean activate) {
        // An empty route never counts as cleared.
        if (objective == null || objective.route.isEmpty())
            return false;
        return checkpointEncounterCleared(world, instance, objective, leader,
                objective.route.size() - 1, activate);
    }

    private static void deactivateInteractionTarget(ServerWorld world,
            VillageMissionInstance instance, VillageMissionDefinition.Objective objective) {
        if (world == null || instance == null || objective == null)
            return;
        VillageMissionInteractionService.cancelInstance(instance.instanceId);
        Entity existing = findInteractionEntity(world, instance, objective.id);
        // CONTACT interactions track an actor key. Other actions track the prop key.
        String materializationKey = resolvedInteractionAction(objective) == VillageMissionTypes.InteractionAction.CONTACT
                ? interactionActorKey(objective)
                : VillageMissionSpawnRoster.propKey(objective);
        VillageMissionInstance.MissionActorState targetState =
                instance.actorState(materializationKey);
        if (existing != null) {
            instance.actors.remove(existing.func_110124_au());
            existing.func_70106_y();
            // Only an ACTIVE actor is marked missing. Other lifecycle states are left alone.
            if (targetState != null
                    && targetState.lifecycle == VillageMissionInstance.ActorLifecycle.ACTIVE) {
                VillageMissionMaterialization.markMissing(targetState,
                        world.func_82737_E());
            }
        }
        // Cleared even when no entity was found, so the target can be activated again.
        instance.objectiveActivated = false;
    }

}
