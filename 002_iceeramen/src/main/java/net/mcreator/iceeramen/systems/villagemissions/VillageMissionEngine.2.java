package net.mcreator.iceeramen.systems.villagemissions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.mcreator.iceeramen.systems.story.chronicle.ChronicleProgress;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

/**
 * Village mission runtime on the server: mission ticking, materialization of mission actors, item
 * turn-ins and administrative completion.
 */
public final class VillageMissionEngine {
    /**
     * Instance ids waiting for materialization ahead of the rotating sweep. Insertion order is
     * kept so earlier requests are served first, and a duplicate add keeps its place.
     */
    private static final Set<UUID> PRIORITY_MATERIALIZATIONS = new LinkedHashSet<>();
    /**
     * Where the next rotating sweep starts. It is reduced modulo the active list size when used,
     * so it survives the list shrinking.
     */
    private static int materializationInstanceCursor;

    private static final class Membership {
        final VillageMissionTypes.VillageId village;
        final boolean kage;
        final boolean authoritative;
        final long checkedAt;

        Membership(VillageMissionTypes.VillageId village, boolean kage,
                boolean authoritative, long checkedAt) {
            this.village = village;
            this.kage = kage;
            this.authoritative = authoritative;
            this.checkedAt = checkedAt;
        }
    }

    /**
     * Replacement definitions from the same village that are not already visible in the player's
     * deck for that rank, and that the player is eligible for.
     */
    private static List<VillageMissionDefinition> rerollCandidates(
            ServerPlayerEntity player,
            VillageMissionSavedData data,
            VillageMissionDefinition previous) {
        List<VillageMissionDefinition> candidates = new ArrayList<>();
        VillageMissionDeckService.RankDeck deck = VillageMissionDeckService.RankDeck.read(
                data.missionDeck(player.func_110124_au(), previous.village)
                        .func_74775_l("Ranks")
                        .func_74775_l(previous.rank.name()));
        List<String> visible = deck.visible;
        // The availability scope is held for the whole loop so that every eligibility check can
        // share it.
        try (ChronicleProgress.AvailabilityScope ignored =
                ChronicleProgress.reuseAvailability()) {
            for (VillageMissionDefinition definition :
                    VillageMissionContent.forVillage(previous.village, false)) {
                if (VillageMissionRerollPolicy.isReplacement(previous, definition)
                        && !visible.contains(definition.id.toString())
                        && eligible(player, data, definition)) {
                    candidates.add(definition);
                }
            }
        }
        return candidates;
    }

    /**
     * Administrative completion of the player's active mission, but only when its id matches
     * definitionId.
     */
    public static boolean forceComplete(ServerPlayerEntity player, String definitionId) {
        if (player == null || !(player.field_70170_p instanceof ServerWorld)) {
            return false;
        }
        VillageMissionSavedData data = VillageMissionSavedData.get((ServerWorld) player.field_70170_p);
        VillageMissionInstance instance = data.getActive(player.func_110124_au());
        if (instance == null || !instance.definition.id.toString().equals(definitionId)) {
            return false;
        }
        // An item turn-in objective is only completed here once its debit has been durably
        // committed. This keeps rewards from being granted without the items having been taken.
        if (instance.currentObjective() != null
                && instance.currentObjective().type
                == VillageMissionTypes.ObjectiveType.TURN_IN_ITEMS
                && !procurementCommitIsDurable(instance, data,
                player.func_184102_h())) {
            return message(player,
                    "Procurement rewards require a committed item turn-in.");
        }
        resolve(instance, data, player.func_184102_h(), VillageMissionTypes.Outcome.SUCCESS, false);
        return true;
    }

    /**
     * Reset has no separate behaviour and simply abandons the mission.
     */
    public static boolean reset(ServerPlayerEntity player, String definitionId) {
        return abandon(player, definitionId);
    }

    public static boolean track(ServerPlayerEntity player, String definitionId) {
        VillageMissionInstance instance = player == null
                || !(player.field_70170_p instanceof ServerWorld) ? null
                : VillageMissionSavedData.get((ServerWorld) player.field_70170_p)
                .getActive(player.func_110124_au());
        return instance != null && instance.definition.id.toString().equals(definitionId);
    }

    /**
     * Turn-in order: durable PREPARED record, then the item debit, then the player debit marker,
     * then the settlement commit, then durable COMMITTED, then resolve. Every failure before the
     * debit rolls back with no items taken. Every failure after it leaves records for
     * reconciliation instead of debiting again.
     */
    public static boolean turnInItems(
            ServerPlayerEntity player,
            UUID requestedInstanceId,
            long requestId) {
        if (player == null
                || requestedInstanceId == null
                || requestId <= 0L
                || !(player.field_70170_p instanceof ServerWorld)
                || !player.func_70089_S()
                || player.field_70128_L
                || player.func_175149_v()) {
            return false;
        }
        ServerWorld world = player.func_71121_q();
        VillageMissionSavedData data = VillageMissionSavedData.get(world);
        // The journal must be in sync before anything is prepared or removed.
        if (!VillageMissionTurnInPersistence.synchronizeJournal(
                player.func_184102_h(), data)) {
            return message(player,
                    "The village-office transaction journal needs administrator attention; "
                            + "no items were removed.");
        }
        // A pending turn-in from an earlier request is settled first. When that happens, this
        // request is treated as handled.
        if (reconcileProcurementTurnIn(player, data, true)) return true;
        VillageMissionInstance instance = data.getNormalActive(player.func_110124_au());
        if (instance == null || instance.isTerminal()
                || !requestedInstanceId.equals(instance.instanceId)
                || instance.definition.liveEvent || instance.participants.size() != 1
                || !instance.participants.containsKey(player.func_110124_au())) {
            return message(player, "That procurement turn-in is no longer active.");
        }
        VillageMissionDefinition.Objective objective = instance.currentObjective();
        if (objective == null
                || objective.type != VillageMissionTypes.ObjectiveType.TURN_IN_ITEMS
                || instance.definition.offerFamily
                != VillageMissionTypes.MissionOfferFamily.PROCUREMENT
                || !requirementsResolve(objective)) {
            return message(player, "That mission does not have a valid item turn-in objective.");
        }
        Membership current = membership(player, true);
        if (!current.authoritative || current.village != instance.definition.village) {
            return message(player, "Your authoritative village assignment could not be confirmed.");
        }
        // Only the player's own inventory container may be open, so items cannot move through
        // another screen while the plan is applied.
        if (player.field_71070_bA != player.field_71069_bz) {
            return message(player, "Close the open container before turning in mission items.");
        }
        if (!canUseVillageBoard(player, instance.definition.village)) {
            return message(player, "Join your village to turn in mission items.");
        }
        CompoundNBT persistent = player.getPersistentData();
        long lastRequest = persistent.func_74763_f("village_mission_turn_in_last_request");
        long nowTick = world.func_82737_E();
        long lastRequestTick = persistent.func_74763_f("village_mission_turn_in_last_request_tick");
        // Request ids must strictly increase. Any request also arriving within 4 game ticks of the
        // previous one is refused.
        if (requestId <= lastRequest
                || (lastRequest > 0L && nowTick - lastRequestTick < 4L)) {
            return message(player,
                    "That turn-in request was already handled. Please wait a moment.");
        }
        // Stored before planning, so a failed or short plan still uses up this request id.
        persistent.func_74772_a("village_mission_turn_in_last_request", requestId);
        persistent.func_74772_a("village_mission_turn_in_last_request_tick", nowTick);
        List<VillageMissionItemTurnIn.Requirement> requirements = turnInRequirements(objective);
        VillageMissionItemTurnIn.TurnInPlan plan = VillageMissionItemTurnIn.plan(
                player, instance.instanceId, requirements);
        if (!plan.isValid()) {
            return message(player, shortageMessage(objective, plan.getAvailableCounts()));
        }
        String requirementDigest = requirementDigest(instance, objective, player.func_110124_au());
        String receipt = turnInReceipt(instance, objective, player.func_110124_au(),
                requirementDigest);
        // An unfinished prepared turn-in, or a debit marker already present for this receipt,
        // blocks a second debit.
        if (instance.hasPreparedTurnIn() || hasPlayerDebitMarker(player, receipt)) {
            return message(player,
                    "A prior item turn-in is still settling; no additional items were removed.");
        }
        long now = System.currentTimeMillis();
        if (!data.prepareTurnInSettlement(receipt, instance, player.func_110124_au(),
                objective.id, instance.objectiveIndex, requirementDigest, requestId, now)) {
            return message(player, "A different item turn-in is already settling for this mission.");
        }
        try {
            instance.prepareTurnIn(receipt, objective.id, instance.objectiveIndex,
                    player.func_110124_au(), instance.definition.revision,
                    requirementDigest, requestId, now);
        } catch (RuntimeException prepareFailure) {
            data.abandonPreparedTurnInSettlement(receipt);
            if (instance.hasPreparedTurnIn() && !instance.hasCommittedTurnIn()) {
                instance.abandonPreparedTurnIn();
            }
            data.func_76185_a();
            return message(player,
                    "The village office could not prepare that turn-in. No items were removed.");
        }
        // The PREPARED state must be durable before any item is removed. If it is not, the
        // preparation is undone and the world is saved without the settlement.
        if (!VillageMissionTurnInPersistence.saveWorldSettlement(player.func_184102_h(),
                data, instance, receipt, "PREPARED")) {
            data.abandonPreparedTurnInSettlement(receipt);
            if (instance.hasPreparedTurnIn() && !instance.hasCommittedTurnIn()) {
                instance.abandonPreparedTurnIn();
            }
            VillageMissionTurnInPersistence.saveWorldWithoutSettlement(
                    player.func_184102_h(), data, instance, receipt);
            return message(player,
                    "The village office could not durably prepare that turn-in. "
                            + "No items were removed.");
        }
        // When applying fails, the preparation is rolled back and the shortage is reported from a
        // fresh plan, which reflects the inventory as it now stands.
        if (!plan.apply(player)) {
            data.abandonPreparedTurnInSettlement(receipt);
            instance.abandonPreparedTurnIn();
            VillageMissionTurnInPersistence.saveWorldWithoutSettlement(
                    player.func_184102_h(), data, instance, receipt);
            VillageMissionItemTurnIn.TurnInPlan currentPlan =
                    VillageMissionItemTurnIn.plan(player, instance.instanceId, requirements);
            return message(player, shortageMessage(objective, currentPlan.getAvailableCounts()));
        }
        CompoundNBT debit = plan.getAppliedDebit().toNbt();
        // The debit marker is written before the plan is committed, so a crash after this point
        // still leaves a record of the items taken.
        putPlayerDebitMarker(player, instance, objective, receipt, requirementDigest,
                requestId, debit, now);
        plan.commit();
        CompoundNBT marker = playerDebitMarker(player, receipt);
        // Unless the saved marker matches, the debit is left for reconciliation. The next request
        // or reconnect goes through reconcileProcurementTurnIn rather than taking items again.
        if (VillageMissionTurnInPersistence.savePlayerMarker(player,
                "village_mission_turn_in_debits", receipt, marker)
                != VillageMissionTurnInPersistence.MarkerState.MATCH) {
            return message(player,
                    "The item debit is settling. Reconnect before trying again; no second debit will occur.");
        }
        VillageMissionInstance.Participant participant =
                instance.participants.get(player.func_110124_au());
        if (participant == null
                || !data.commitTurnInSettlement(receipt, debit, now)
                || !playerDebitMarkerMatches(player, instance, objective, receipt,
                requirementDigest)) {
            return message(player,
                    "The item debit was saved and is awaiting village-office reconciliation.");
        }
        instance.commitTurnIn(now);
        participant.meaningfulActions++;
        // Progress jumps straight to the target, because a turn-in settles the whole objective at
        // once.
        instance.objectiveProgress = objective.target;
        // The XP reward is locked before the COMMITTED save, so the saved state already contains
        // it.
        lockProcurementPlayerXpReward(player, data, instance,
                VillageMissionTypes.Outcome.SUCCESS);
        if (!VillageMissionTurnInPersistence.saveWorldSettlement(player.func_184102_h(),
                data, instance, receipt, "COMMITTED")) {
            return message(player,
                    "The item debit was saved and is awaiting village-office reconciliation.");
        }
        resolve(instance, data, player.func_184102_h(), VillageMissionTypes.Outcome.SUCCESS);
        // Settlement is finalized only after the mission has resolved successfully.
        finalizeProcurementSettlement(player, data, instance, receipt);
        return true;
    }

    public static void tick(ServerWorld world) {
        if (world == null) return;
        // Interaction sessions are ticked in every dimension that has them. Everything below runs
        // only in the World.field_234918_g_ dimension.
        if (VillageMissionInteractionService.hasSessionsFor(world)) {
            VillageMissionInteractionService.tick(world);
        }
        if (world.func_234923_W_() != World.field_234918_g_) return;
        long gameTime = world.func_82737_E();
        long now = System.currentTimeMillis();
        VillageMissionSavedData data = VillageMissionSavedData.get(world);
        data.ensureCycle(now);
        List<VillageMissionInstance> active = data.runtimeInstancesForTick();
        // Materialization and escort control run every tick. Events and per-instance logic run
        // every 20 ticks, terminal purging every 100, and the leaderboard every 6000.
        tickMaterializationPump(world, data, active);
        for (VillageMissionInstance instance : active) {
            if (instance.isTerminal()) continue;
            tickEscortController(world, data, instance);
        }
        if (gameTime % 20L == 0L) {
            tickEvents(world, data, now);
            for (VillageMissionInstance instance : active) {
                if (instance.isTerminal()) continue;
                tickInstance(world, data, instance, now);
            }
        }
        if (gameTime % 100L == 0L) data.purgeTerminal(100);
        if (gameTime % 6000L == 0L) data.leaderboard(now, true);
    }

    /**
     * A TURN_IN_ITEMS objective has nothing to spawn. It is marked activated and never goes into
     * the priority queue.
     */
    private static void queueMaterialization(VillageMissionInstance instance) {
        if (instance == null || instance.isTerminal()) return;
        VillageMissionDefinition.Objective objective = instance.currentObjective();
        if (objective != null
                && objective.type
                == VillageMissionTypes.ObjectiveType.TURN_IN_ITEMS) {
            instance.objectiveActivated = true;
            return;
        }
        PRIORITY_MATERIALIZATIONS.add(instance.instanceId);
    }

    // Queued instances are tried first, then a rotating sweep over the active instances.
    private static void tickMaterializationPump(
            ServerWorld world, VillageMissionSavedData data,
            List<VillageMissionInstance> active) {
        // With nothing active, both the queue and the cursor are reset, so no stale ids are left
        // behind.
        if (world == null || data == null
                || active == null || active.isEmpty()) {
            materializationInstanceCursor = 0;
            PRIORITY_MATERIALIZATIONS.clear();
            return;
        }
        // Each tick allows at most 4 materialization attempts in total. The priority queue may
        // inspect 4 ids and use at most 2 attempts, which always leaves the sweep at least 2.
        int remaining = 4;
        Set<UUID> visited = materializationTickState(world).visitedInstances;
        visited.clear();
        Iterator<UUID> priority = PRIORITY_MATERIALIZATIONS.iterator();
        int priorityInspected = 0;
        int priorityAttempts = 0;
        while (priority.hasNext() && remaining > 0
                && priorityInspected++ < 4) {
            UUID instanceId = priority.next();
            // Queued ids are consumed even when no attempt was made; they are not requeued here.
            priority.remove();
            // Recording queued ids in visited stops the sweep from trying the same instance twice
            // in one tick.
            visited.add(instanceId);
            VillageMissionInstance instance = data.getInstance(instanceId);
            if (!primePendingMaterialization(world, instance)) continue;
            remaining--;
            priorityAttempts++;
            data.func_76185_a();
            if (priorityAttempts >= 2) {
                break;
            }
        }
        int size = active.size();
        int start = Math.floorMod(materializationInstanceCursor, size);
        int inspected = 0;
        // The sweep inspects at most 16 instances per tick, whatever size the active list has.
        while (inspected < size && remaining > 0
                && inspected < 16) {
            VillageMissionInstance instance = active.get((start + inspected) % size);
            inspected++;
            if (instance == null
                    || !visited.add(instance.instanceId)) continue;
            if (primePendingMaterialization(world, instance)) {
                remaining--;
                data.func_76185_a();
            }
        }
        // The cursor moves past what was inspected. For example, size 10, start 8 and 5 inspected
        // give a next start of 3.
        materializationInstanceCursor = (start + Math.max(1, inspected)) % size;
    }

    /**
     * Returns true only when an attempt was actually made for the instance this tick. Each branch
     * therefore asks materializationAttemptedThisTick after the call instead of assuming that it
     * spawned something.
     */
    private static boolean primePendingMaterialization(
            ServerWorld world, VillageMissionInstance instance) {
        if (world == null || instance == null) {
            return false;
        }
        // Eligibility is paused, not dropped, for instances that are not active or that have no
        // online leader.
        if (instance.isTerminal()
                || instance.state != VillageMissionTypes.MissionState.ACTIVE) {
            pauseMaterializationEligibility(instance, world.func_82737_E());
            return false;
        }
        if (materializationAttemptedThisTick(world, instance)) return false;
        VillageMissionDefinition.Objective objective = instance.currentObjective();
        ServerPlayerEntity leader = onlineLeader(instance, world);
        if (objective == null || leader == null) {
            pauseMaterializationEligibility(instance, world.func_82737_E());
            return false;
        }
        long gameTime = world.func_82737_E();
        String selected = selectMaterializationActor(world, instance);
        // An empty selection means that no roster requirement applies, and the type-based branches
        // below decide.
        VillageMissionSpawnRoster.Requirement selectedRequirement = selected.isEmpty()
                ? null
                : VillageMissionSpawnRoster.find(instance.definition, objective, selected);
        if (selectedRequirement != null && selectedRequirement.kind
                == VillageMissionSpawnRoster.Kind.RETAINED_NPC) {
            reconcileRetainedObjectiveRoster(world, instance, objective, leader);
            return materializationAttemptedThisTick(world, instance);
        }
        if (selectedRequirement != null
                && objective.type == VillageMissionTypes.ObjectiveType.ESCORT
                && selectedRequirement.checkpointIndex >= 0) {
            checkpointEncounterCleared(world, instance, objective, leader,
                    selectedRequirement.checkpointIndex, true);
            return materializationAttemptedThisTick(world, instance);
        }
        // Direct combat waits for a participant near the last route point. An empty route has no
        // point, and then nearness always passes.
        if (objective.type == VillageMissionTypes.ObjectiveType.ELIMINATE
                || objective.type == VillageMissionTypes.ObjectiveType.DEFEND) {
            if (!directCombatNeedsMaterialization(instance, objective, gameTime)
                    || !participantNearMaterializationPoint(world, instance,
                    objective.route.isEmpty() ? null
                            : objective.route.get(objective.route.size() - 1),
                    objective.activationRadius)) {
                return false;
            }
            initializeObjective(world, instance, leader);
            return materializationAttemptedThisTick(world, instance);
        }
        if (objective.type == VillageMissionTypes.ObjectiveType.ESCORT) {
            String actorKey = objective.actorKey.isEmpty() ? "escort" : objective.actorKey;
            VillageMissionInstance.MissionActorState savedEscort =
                    instance.actorState(actorKey);
            if (savedEscort != null && savedEscort.lifecycle
                    == VillageMissionInstance.ActorLifecycle.MISSING) {
                restoreActiveActors(world, instance, objective, leader);
                return materializationAttemptedThisTick(world, instance);
            }
            if (!actorReadyForMaterialization(instance, objective, actorKey,
                    gameTime) || objective.route.isEmpty()) {
                return false;
            }
            // The escort starts at the current route index, clamped to the last point.
            VillageMissionDefinition.Point start = objective.route.get(
                    Math.min(instance.routeIndex, objective.route.size() - 1));
            if (!participantNearMaterializationPoint(world, instance, start,
                    objective.activationRadius)) {
                return false;
            }
            initializeObjective(world, instance, leader);
            return materializationAttemptedThisTick(world, instance);
        }
        if (objective.route.isEmpty()) return false;
        int finalIndex = objective.route.size() - 1;
        // CAPTURE always triggers at the final point, while other types trigger at the current
        // checkpoint.
        int checkpoint = objective.type == VillageMissionTypes.ObjectiveType.CAPTURE
                ? finalIndex
                : Math.min(instance.routeIndex, finalIndex);
        VillageMissionDefinition.Point trigger = objective.route.get(checkpoint);
        // The final point of INTERACT and DELIVER uses activationRadius. Every other checkpoint
        // uses radius.
        double radius = (objective.type == VillageMissionTypes.ObjectiveType.INTERACT
                || objective.type == VillageMissionTypes.ObjectiveType.DELIVER)
                        && checkpoint == finalIndex
                ? objective.activationRadius : objective.radius;
        if (!participantNearMaterializationPoint(world, instance, trigger, radius)) {
            return false;
        }
        if (checkpointNeedsMaterialization(instance, objective, checkpoint, gameTime)) {
            checkpointEncounterCleared(world, instance, objective, leader, checkpoint, true);
            return materializationAttemptedThisTick(world, instance);
        }
        // The contact NPC is materialized only after the final checkpoint's encounter has no
        // attackers remaining.
        if ((objective.type == VillageMissionTypes.ObjectiveType.INTERACT
                || objective.type == VillageMissionTypes.ObjectiveType.DELIVER)
                && checkpoint == finalIndex
                && VillageMissionSpawnRoster.checkpointRemaining(instance, objective,
                checkpoint) == 0
                && interactionNpcNeedsMaterialization(instance, objective, gameTime)) {
            initializeObjective(world, instance, leader);
            return materializationAttemptedThisTick(world, instance);
        }
        return false;
    }

    private static boolean directCombatNeedsMaterialization(
            VillageMissionInstance instance,
            VillageMissionDefinition.Objective objective, long gameTime) {
        // Hostile actors beyond the difficulty spawn limit are skipped. Non-hostile actors are
        // never limited.
        int hostileLimit = VillageMissionDifficulty.spawnLimit(objective,
                instance.objectiveProgress);
        // When no actors are declared, hostile keys are generated as "<objective id>_hostile_1" up
        // to the limit.
        if (objective.actors.isEmpty()) {
            for (int index = 0; index < hostileLimit; index++) {
                if (actorReadyForMaterialization(instance, objective,
                        objective.id + "_hostile_" + (index + 1), gameTime)) {
                    return true;
                }
            }
            return false;
        }
        int hostileIndex = 0;
        for (VillageMissionDefinition.ActorSpec spec : objective.actors) {
            for (int index = 0; index < spec.count; index++) {
                boolean hostile = "hostile".equals(spec.role);
                if (hostile && hostileIndex++ >= hostileLimit) continue;
                // A spec with count 1 uses its key unchanged. Larger counts append _1, _2 and so
                // on.
                String actorKey = spec.count == 1 ? spec.key
                        : spec.key + "_" + (index + 1);
                if (actorReadyForMaterialization(instance, objective,
                        actorKey, gameTime)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean checkpointNeedsMaterialization(
            VillageMissionInstance instance,
            VillageMissionDefinition.Objective objective,
            int checkpointIndex, long gameTime) {
        if (!VillageMissionEncounterProfile.hasCheckpointEncounter(
                objective, checkpointIndex)) return false;
        int count = VillageMissionEncounterProfile.attackerCount(
                instance.definition.rank, objective.type);
        for (int attacker = 0; attacker < count; attacker++) {
            String actorKey = VillageMissionEncounterProfile.actorKey(
                    objective, checkpointIndex, attacker);
            if (actorReadyForMaterialization(instance, objective,
                    actorKey, gameTime)) return true;
        }
        return false;
    }

    private static boolean interactionNpcNeedsMaterialization(
            VillageMissionInstance instance,
            VillageMissionDefinition.Objective objective, long gameTime) {
        return resolvedInteractionAction(objective) == VillageMissionTypes.InteractionAction.CONTACT
                && actorReadyForMaterialization(instance, objective,
                interactionActorKey(objective), gameTime);
    }

    private static boolean actorReadyForMaterialization(
            VillageMissionInstance instance,
            VillageMissionDefinition.Objective objective,
            String actorKey, long gameTime) {
        // A killed actor is never materialized again for the same objective.
        if (instance == null || objective == null || actorKey == null
                || actorKey.isEmpty()
                || instance.isActorKilled(objective.id, actorKey)) return false;
        VillageMissionInstance.MissionActorState state = instance.actorState(actorKey);
        return state == null
                || VillageMissionMaterialization.canAttempt(state, false, gameTime);
    }

    private static boolean participantNearMaterializationPoint(
            ServerWorld world, VillageMissionInstance instance,
            VillageMissionDefinition.Point point, double radius) {
        // A null point places no positional requirement.
        if (point == null) return true;
        if (!sameDimension(world, point)) return false;
        // The radius is at least 1, and the vertical tolerance is 4 blocks more than that. For
        // example, radius 0.5 gives a horizontal limit of 1 and a vertical limit of 5.
        double effectiveRadius = Math.max(1.0D, radius);
        double radiusSq = effectiveRadius * effectiveRadius;
        for (VillageMissionInstance.Participant participant : instance.participants.values()) {
            if (participant.state != VillageMissionTypes.ParticipantState.ACTIVE) continue;
            ServerPlayerEntity player = world.func_73046_m()
                    .func_184103_al().func_177451_a(participant.playerId);
            if (player == null
                    || player.field_70170_p != world
                    || player.field_70128_L
                    || !player.func_70089_S()
                    || player.func_175149_v()) continue;
            // Horizontal distance is measured to the block centre, offset 0.5 on x and z.
            if (horizontalDistanceSq(player.func_226277_ct_(),
                    player.func_226281_cx_(), point.x + 0.5D, point.z + 0.5D) > radiusSq
                    || Math.abs(player.func_226278_cu_() - point.y)
                    > effectiveRadius + 4.0D) continue;
            return true;
        }
        return false;
    }

}
