/*
 * Runs village missions: it activates the current objective, steps to the next one and settles the
 * finished mission with rewards and village score. initializeObjective reads the mission instance
 * and sets its activation, wave and actor-state fields, which advance later resets for each
 * objective. advance calls resolve with SUCCESS once the last objective is passed. resolve moves
 * the instance to REWARDING before it grants anything, so a repeated call stops at its guard.
 * Receipt strings keyed by instance id and player make each score, standing, XP and completion
 * record apply once.
 */
package net.mcreator.iceeramen.systems.villagemissions;

import java.util.UUID;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.fishing.FishingMissionRewardService;
import net.mcreator.iceeramen.systems.missions.ShinobiEncounterSpawner;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplate;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplateRegistry;
import net.mcreator.iceeramen.systems.progression.ProgressionSystem;
import net.mcreator.iceeramen.systems.progression.RewardGrantService;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.server.ServerWorld;

public final class VillageMissionEngine {

    /**
     * Immutable snapshot of a player's village membership; grantPersonalReward reads only its
     * village and kage fields.
     */
    private static final class Membership { final VillageMissionTypes.VillageId village; final boolean kage;
    final boolean authoritative; final long checkedAt;

    Membership(VillageMissionTypes.VillageId village, boolean kage, boolean authoritative, long checkedAt) {
        this.village = village; this.kage = kage; this.authoritative = authoritative; this.checkedAt = checkedAt;
    } }

/**
 * Every early return leaves objectiveActivated as it was. Each call spawns at most one new actor,
 * so a full roster or activation can take several calls.
 */
private static void initializeObjective(ServerWorld world, VillageMissionInstance instance, ServerPlayerEntity leader) {
        VillageMissionDefinition.Objective objective = instance.currentObjective(); if (objective == null) return;
        if (objective.type == VillageMissionTypes.ObjectiveType.ELIMINATE
                || objective.type == VillageMissionTypes.ObjectiveType.DEFEND) {
            // Combat objectives wait on the last route point: a participant must be in the same
            // dimension and within activationRadius of it before anything spawns.
            if (!objective.route.isEmpty()) {
                VillageMissionDefinition.Point activation = objective.route.get(objective.route.size() - 1);
                if (!sameDimension(world, activation)
                        || !participantNearRoutePoint(world, instance, activation, objective.activationRadius)) {
                    return;
                }
            }
            // When the objective lists authored actors, only spawnActorSpecs is used and this
            // branch always returns, so the template-generated hostiles below never mix with them.
            if (!objective.actors.isEmpty()) {
                if (spawnActorSpecs(world, instance, leader, objective)) {
                    instance.objectiveActivated = true;
                    instance.waveSpawned = true;
                    int spawnLimit = VillageMissionDifficulty.spawnLimit(objective, instance.objectiveProgress);
                    // With split waves, wave 1 means more enemies remain than the spawn limit
                    // allows; for example target 6 and limit 3 gives wave 1, while limit 6 gives
                    // wave 2.
                    instance.wave = VillageMissionDifficulty.usesSplitWaves(objective)
                            ? (spawnLimit < objective.target ? 1 : 2)
                            : 1;
                }
                return;
            }
            int spawnLimit = VillageMissionDifficulty.spawnLimit(objective, instance.objectiveProgress);
            boolean materialized = false;
            // Actors that already exist count as materialized and the loop moves on. After one
            // spawn attempt, whether it succeeds or is rejected, the loop breaks, and it also
            // breaks when no attempt slot can be claimed.
            for (int index = 0; index < spawnLimit; index++) {
                ShinobiNpcTemplate template = VillageMissionEncounterProfile.combatTemplate(
                        instance.definition, objective, index);
                // Keys are stable across calls; objective id "ambush" at index 0 gives
                // "ambush_hostile_1", which lets findActor recognise an already spawned hostile.
                String actorKey = objective.id + "_hostile_" + (index + 1);
                VillageMissionInstance.MissionActorState state = instance.actorState(actorKey, objective.id,
                        template.getId(), "hostile");
                if (findActor(world, instance, actorKey) != null) {
                    materialized = true;
                } else if (VillageMissionMaterialization.canAttempt(state,
                        instance.isActorKilled(objective.id, actorKey), world.func_82737_E())) {
                    if (!claimMaterializationAttempt(world, instance)) break;
                    // Health is read before the attempt begins so a respawned actor resumes with
                    // its earlier health, capped at its maximum. A value of zero or less leaves
                    // the spawned health unchanged.
                    float preservedHealth = state.health;
                    VillageMissionMaterialization.beginAttempt(state, world.func_82737_E(), 20L);
                    ShinobiEncounterSpawner.MissionActorSpawnResult spawnResult = spawnCombatActor(world, instance, leader,
                            objective, template, index, actorKey, state.generation);
                    ShinobiNpcEntity.CustomEntity npc = spawnResult.getActor();
                    if (npc != null) {
                        if (preservedHealth > 0.0F) {
                            npc.func_70606_j(Math.min(npc.func_110138_aP(), preservedHealth));
                        }
                        registerActor(world, instance, npc, objective.id, actorKey, template.getId(), "hostile");
                        materialized = true;
                        break;
                    }
                    // A rejected spawn records its retry reason on the actor state and adjusts
                    // that state's timing, so the next call may retry.
                    VillageMissionMaterialization.rejectAttempt(state, spawnResult.retryReason());
                    adjustRejectedMaterializationAttempt(state, spawnResult, world.func_82737_E());
                    break;
                }
            }
            if (materialized) {
                instance.objectiveActivated = true;
                instance.waveSpawned = true;
                instance.wave = VillageMissionDifficulty.usesSplitWaves(objective)
                        ? (spawnLimit < objective.target ? 1 : 2)
                        : 1;
            }
        } else if (objective.type == VillageMissionTypes.ObjectiveType.INTERACT
                || objective.type == VillageMissionTypes.ObjectiveType.DELIVER) {
            // The interaction target only appears at the final route point, and it is deactivated
            // while the checkpoint encounter there is still uncleared, so it cannot be used early.
            if (objective.route.isEmpty()) return;
            VillageMissionDefinition.Point destination = objective.route.get(objective.route.size() - 1);
            if (!sameDimension(world, destination)
                    || !participantNearRoutePoint(world, instance, destination, objective.activationRadius)) {
                return;
            }
            if (!finalInteractionCheckpointEncounterCleared(world, instance, objective, leader, true)) {
                deactivateInteractionTarget(world, instance, objective);
                return;
            }
            ensureInteractionTarget(world, instance, objective, leader, destination);
        } else if (objective.type == VillageMissionTypes.ObjectiveType.TURN_IN_ITEMS) {
            // Item turn-ins have no position or actor gate and activate at once.
            instance.objectiveActivated = true;
        } else if (objective.type == VillageMissionTypes.ObjectiveType.ESCORT) {
            // An empty actorKey falls back to "escort"; an unknown template stops the activation.
            String actorKey = objective.actorKey.isEmpty() ? "escort" : objective.actorKey;
            ShinobiNpcTemplate template = ShinobiNpcTemplateRegistry.find(objective.templateId); if (template == null) return;
            VillageMissionInstance.MissionActorState state = instance.actorState(actorKey);
            // An existing state keeps its own values, and only a blank template id or role is
            // filled in.
            if (state == null) {
                state = instance.actorState(actorKey, objective.id, template.getId(), "allied");
            } else {
                if (state.templateId.isEmpty()) state.templateId = template.getId();
                if (state.role.isEmpty()) state.role = "allied";
            }
            // A dead escort is never respawned here.
            if (state.lifecycle == VillageMissionInstance.ActorLifecycle.DEAD) return;
            ShinobiNpcEntity.CustomEntity existing = findActor(world, instance, actorKey);
            // An escort already in the world is configured and registered again rather than
            // spawned twice.
            if (existing != null) {
                configureMissionEscort(instance, objective, existing);
                registerActor(world, instance, existing, objective.id, actorKey, template.getId(), "allied");
                instance.objectiveActivated = true;
                return;
            }
            // An ACTIVE state with no entity found does not respawn, and a route with no points
            // gives no start.
            if (state.lifecycle == VillageMissionInstance.ActorLifecycle.ACTIVE
                    || objective.route.isEmpty()) return;
            // routeIndex is clamped to the last point, so with 3 points and routeIndex 5 the
            // escort starts at index 2.
            VillageMissionDefinition.Point start = objective.route.get(
                    Math.min(instance.routeIndex, objective.route.size() - 1));
            if (!sameDimension(world, start)) return;
            if (!participantNearRoutePoint(world, instance, start, objective.activationRadius)) return;
            if (!VillageMissionMaterialization.canAttempt(state,
                    instance.isActorKilled(objective.id, actorKey), world.func_82737_E())) {
                return;
            }
            if (!claimMaterializationAttempt(world, instance)) return;
            float preservedHealth = state.health;
            VillageMissionMaterialization.beginAttempt(state, world.func_82737_E(), 20L);
            ShinobiEncounterSpawner.MissionActorSpawnResult spawnResult =
                    spawnEscortActorWithFallback(world, instance, objective, leader,
                            template, start, actorKey, state.generation);
            ShinobiNpcEntity.CustomEntity npc = spawnResult.getActor();
            if (npc != null) {
                if (preservedHealth > 0.0F) npc.func_70606_j(Math.min(npc.func_110138_aP(), preservedHealth));
                configureMissionEscort(instance, objective, npc);
                registerActor(world, instance, npc, objective.id, actorKey, template.getId(), "allied");
                instance.objectiveActivated = true;
            } else {
                VillageMissionMaterialization.rejectAttempt(state, spawnResult.retryReason());
                adjustRejectedMaterializationAttempt(state, spawnResult, world.func_82737_E());
            }
        }
    }

/**
 * Interactions and the completed objective's actors are torn down, and every per-objective counter
 * is reset before the index moves on.
 */
private static void advance(ServerWorld world, VillageMissionSavedData data, VillageMissionInstance instance, ServerPlayerEntity leader) {
        VillageMissionDefinition.Objective completed = instance.currentObjective();
        VillageMissionInteractionService.cancelInstance(instance.instanceId);
        removeObjectiveActors(world, instance, completed);
        instance.objectiveIndex++; instance.objectiveProgress = 0; instance.routeIndex = 0; instance.wave = 0;
        instance.waveSpawned = false; instance.objectiveActivated = false; instance.lastEscortProgressTick = 0L;
        instance.escortWaitingForParticipants = false;
        // With 3 objectives, finishing index 2 makes the index 3, which is equal to the size, so
        // the mission resolves as SUCCESS.
        if (instance.objectiveIndex >= instance.definition.objectives.size()) {
            resolve(instance, data, world.func_73046_m(), VillageMissionTypes.Outcome.SUCCESS);
            return;
        }
        VillageMissionDefinition.Objective next = instance.currentObjective();
        reconcileRetainedObjectiveRoster(world, instance, next, leader);
        syncCarriedScrollVisual(instance, world.func_73046_m());
        queueMaterialization(instance);
        sync(instance, world.func_73046_m());
    }

/**
 * Shorthand that leaves fishing rewards eligible by default.
 */
private static void resolve(VillageMissionInstance instance, VillageMissionSavedData data,
                                 MinecraftServer server, VillageMissionTypes.Outcome outcome) {
        resolve(instance, data, server, outcome, true);
    }

    private static void resolve(VillageMissionInstance instance, VillageMissionSavedData data,
            MinecraftServer server, VillageMissionTypes.Outcome outcome, boolean fishingRewardEligible) {
        VillageMissionDefinition.Objective settlementObjective =
                instance == null ? null : instance.currentObjective();
        // For a turn-in objective, a durable procurement commit forces SUCCESS. Without one, the
        // function returns unsettled when a turn-in is prepared or SUCCESS was asked for. In the
        // other cases, fishing eligibility follows whether the outcome is SUCCESS.
        if (settlementObjective != null
                && settlementObjective.type == VillageMissionTypes.ObjectiveType.TURN_IN_ITEMS) {
            if (procurementCommitIsDurable(instance, data, server)) {
                outcome = VillageMissionTypes.Outcome.SUCCESS;
            } else if (instance.hasPreparedTurnIn()
                    || outcome == VillageMissionTypes.Outcome.SUCCESS) {
                // Without a durable commit, a prepared or successful turn-in is not settled yet.
                return;
            }
            fishingRewardEligible = outcome == VillageMissionTypes.Outcome.SUCCESS;
        }
        // REWARDING is set before any grant, so a second call during or after settlement returns
        // here.
        if (instance.isTerminal() || instance.state == VillageMissionTypes.MissionState.REWARDING) return;
        instance.state = VillageMissionTypes.MissionState.REWARDING;
        long now = System.currentTimeMillis();
        boolean success = outcome == VillageMissionTypes.Outcome.SUCCESS;
        // Score goes to the winner village when it parses, and to the mission's own village
        // otherwise.
        VillageMissionTypes.VillageId scoringVillage = VillageMissionTypes.VillageId.parse(instance.winnerVillage);
        if (scoringVillage == null) scoringVillage = instance.definition.village;
        if (!instance.villagePointsLocked) {
            lockVillagePoints(data, instance, scoringVillage);
        }
        // Worked example with 100 locked points: SUCCESS awards 100, PARTIAL 50, DRAW 35 and any
        // other outcome 0. With 3 locked points, DRAW gives round(1.05), which is 1.
        long awardedPoints = outcome == VillageMissionTypes.Outcome.SUCCESS
                ? instance.lockedVillagePoints
                : outcome == VillageMissionTypes.Outcome.PARTIAL
                        ? Math.round(instance.lockedVillagePoints * 0.50D)
                        : outcome == VillageMissionTypes.Outcome.DRAW
                                ? Math.round(instance.lockedVillagePoints * 0.35D)
                                : 0L;
        for (VillageMissionInstance.Participant participant : instance.participants.values()) {
            int repeats = data.completionCount(participant.playerId, instance.definition.id.toString());
            // On success, a participant from a village other than a non-empty winner village is
            // settled as PARTIAL; everyone else keeps the mission outcome.
            VillageMissionTypes.Outcome personalOutcome = success && !instance.winnerVillage.isEmpty()
                    && !instance.winnerVillage.equals(participant.village) ? VillageMissionTypes.Outcome.PARTIAL : outcome;
            boolean contributionQualified = qualifiesForRyo(instance, participant);
            // Ryo and fishing rewards are prepared for every participant, online or not. For live
            // events the fishing reward also needs the contribution to qualify.
            long ryoReward = prepareRyoReward(data, instance, participant, personalOutcome,
                    repeats, contributionQualified, now);
            FishingMissionRewardService.prepareReward(data, instance.instanceId, participant.playerId,
                    instance.definition.id.toString(), instance.definition.rank, personalOutcome,
                    repeats, fishingRewardEligible
                            && (!instance.definition.liveEvent || contributionQualified), now);
            // Completion is recorded only for qualifying contributors here. grantPersonalReward
            // records it again, but the receipt prevents a duplicate.
            if (contributionQualified) {
                recordCompletionOnce(data, instance, participant, personalOutcome, now);
            }
            // Offline participants skip the immediate grant and keep their participant state.
            ServerPlayerEntity player = server.func_184103_al().func_177451_a(participant.playerId); if (player == null) continue;
            FishingMissionRewardService.reconcilePending(player, data);
            if (!instance.definition.liveEvent || contributionQualified) {
                grantPersonalReward(player, data, instance, participant, personalOutcome, repeats, ryoReward);
                participant.rewarded = true;
            }
            // Participants are marked COMPLETED only on success; other outcomes leave their state
            // unchanged.
            participant.state = success ? VillageMissionTypes.ParticipantState.COMPLETED : participant.state;
        }
        // The per-instance score receipt adds village score at most once, and a zero award adds
        // nothing and records no receipt.
        String scoreReceipt = instance.instanceId + ":score";
        if (awardedPoints > 0L && !data.hasReceipt(scoreReceipt)) {
            data.addScore(scoringVillage, awardedPoints, success);
            if (success) {
                data.incrementDefinitionVolume(scoringVillage, instance.definition.id.toString());
            }
            data.recordReceipt(scoreReceipt);
        }
        if (success && !instance.definition.successFlag.isEmpty()) {
            data.setLoreFlag(instance.definition.successFlag, true);
        }
        // FAILURE maps to FAILED; SUCCESS, PARTIAL, DRAW and any other outcome map to COMPLETED.
        instance.state = success
                ? VillageMissionTypes.MissionState.COMPLETED
                : outcome == VillageMissionTypes.Outcome.FAILURE
                        ? VillageMissionTypes.MissionState.FAILED
                        : VillageMissionTypes.MissionState.COMPLETED;
        // Teardown runs after the final state is set: actors are cleaned up, the reservation is
        // released, scroll visuals, offers and event outcome are updated, then clients are synced.
        cleanup(instance, server);
        data.release(instance);
        syncCarriedScrollVisual(instance, server);
        consumeOwnerOffer(data, instance);
        updateEventOutcome(data, instance, outcome);
        data.func_76185_a();
        sync(instance, server);
        for (VillageMissionInstance.Participant participant : instance.participants.values()) {
            ServerPlayerEntity player = server.func_184103_al().func_177451_a(participant.playerId);
            if (player != null) {
                // Each online participant sees the village award, with the singular form only when
                // exactly 1 point was awarded.
                player.func_146105_b(new StringTextComponent("Village contribution: "
                        + awardedPoints + " point" + (awardedPoints == 1L ? "" : "s") + "."), false);
            }
        }
        returnParticipants(instance, server);
        refreshVisibility(instance, server);
    }

/**
 * The outcome multiplier matches the village-point scaling. A FAILURE multiplier of 0 skips XP and
 * standing but still sends the summary message.
 */
private static void grantPersonalReward(ServerPlayerEntity player, VillageMissionSavedData data,
                                             VillageMissionInstance instance, VillageMissionInstance.Participant participant,
                                             VillageMissionTypes.Outcome outcome, int repeats, long ryoReward) {
        double outcomeMultiplier = outcome == VillageMissionTypes.Outcome.SUCCESS ? 1.0D
                : outcome == VillageMissionTypes.Outcome.PARTIAL ? 0.50D
                : outcome == VillageMissionTypes.Outcome.DRAW ? 0.35D : 0.0D;
        // The receipt prefix combines instance id and player UUID. XP flags live in the player's
        // persistent data, while standing and completion flags live in the saved data.
        String receipt = instance.instanceId + ":" + player.func_110124_au();
        CompoundNBT receipts = player.getPersistentData().func_74775_l("village_mission_reward_receipts");
        if (!receipts.func_74767_n(receipt + ":xp") && outcomeMultiplier > 0.0D) {
            // Level is at least 1. The cycle bonus applies only when the player's own village is
            // the mission's village.
            int level = Math.max(1, ProgressionSystem.getLevel(player));
            Membership membership = membership(player, true);
            double cycleBonus = membership.village == instance.definition.village
                    ? data.previousCycleXpBonus(instance.definition.village, membership.kage) : 0.0D;
            double xp = calculateMissionXpReward(
                    level, instance.definition.xpFraction, outcomeMultiplier, cycleBonus);
            RewardGrantService.grantExperience(player, xp);
            receipts.func_74757_a(receipt + ":xp", true);
        }
        if (!data.hasReceipt(receipt + ":standing") && outcomeMultiplier > 0.0D) {
            // Standing is rounded after scaling; for example a reward of 15 at DRAW gives 5.25,
            // which becomes 5.
            data.addStanding(player.func_110124_au(), player.func_146103_bH().getName(), instance.definition.village,
                    (int) Math.round(instance.definition.standingReward * outcomeMultiplier));
            data.recordReceipt(receipt + ":standing");
        }
        recordCompletionOnce(data, instance, participant, outcome, System.currentTimeMillis());
        // The receipts compound is written back so the XP flag set above persists with the player.
        player.getPersistentData().func_218657_a("village_mission_reward_receipts", receipts);
        player.func_146105_b(new StringTextComponent((outcome == VillageMissionTypes.Outcome.SUCCESS
                ? "Mission complete: " : "Mission concluded: ") + instance.definition.title
                + " | Ryo: " + ryoReward), false);
    }

    /** A quarter of the mission's active ticks, clamped between 100 and 1200. */
    static long requiredRyoActiveTicks(VillageMissionInstance instance) {
        // A null instance needs Long.MAX_VALUE ticks, so no one qualifies by time. For example,
        // 2000 active ticks require 500, 200 ticks require 100 after clamping, and 8000 ticks
        // require 1200.
        if (instance == null) return Long.MAX_VALUE;
        return Math.min(1_200L, Math.max(100L, instance.activeTicks / 4L));
    }

    static boolean qualifiesForRyo(VillageMissionInstance instance,
                                   VillageMissionInstance.Participant participant) {
        // Either the committed turn-in's owner qualifies, or the participant needs enough active
        // ticks and at least one meaningful action; && binds tighter than ||.
        return instance != null && participant != null
                && ((instance.hasCommittedTurnIn()
                && participant.playerId.equals(instance.getTurnInOwnerId()))
                || participant.activeTicks >= requiredRyoActiveTicks(instance)
                && participant.meaningfulActions > 0);
    }

    private static long prepareRyoReward(VillageMissionSavedData data, VillageMissionInstance instance,
            VillageMissionInstance.Participant participant, VillageMissionTypes.Outcome outcome,
            int repeats, boolean qualified, long now) {
        // The first call freezes qualification, prior repeats, outcome, receipt and final amount.
        // Later calls reuse those values even when the arguments differ.
        if (!participant.ryoRewardPrepared) {
            participant.ryoRewardPrepared = true;
            participant.ryoQualified = qualified;
            participant.ryoPriorRepeats = Math.max(0, repeats);
            participant.ryoOutcome = outcome.name();
            participant.ryoRewardReceipt = VillageMissionRyoPolicy.receipt(
                    instance.instanceId, participant.playerId);
            participant.finalRyoReward = qualified
                    ? VillageMissionRyoPolicy.calculateFinalReward(
                            instance.lockedRyoReward, outcome, repeats)
                    : 0L;
        }
        if (participant.finalRyoReward > 0L) {
            VillageMissionTypes.Outcome preparedOutcome;
            // A stored outcome name that no longer parses falls back to the outcome passed in.
            try {
                preparedOutcome = VillageMissionTypes.Outcome.valueOf(participant.ryoOutcome);
            } catch (RuntimeException ignored) {
                preparedOutcome = outcome;
            }
            // A positive prepared amount is enqueued under its fixed receipt on every call.
            data.enqueueRyoReward(participant.ryoRewardReceipt, instance.instanceId,
                    participant.playerId, instance.definition.id.toString(), preparedOutcome,
                    participant.ryoPriorRepeats, participant.finalRyoReward, now);
        }
        return participant.finalRyoReward;
    }

    private static void recordCompletionOnce(VillageMissionSavedData data,
                                             VillageMissionInstance instance,
                                             VillageMissionInstance.Participant participant,
                                             VillageMissionTypes.Outcome outcome,
                                             long now) {
        // Outcomes whose ryo factor is zero or less record no completion. The receipt is keyed by
        // instance and player.
        if (VillageMissionRyoPolicy.outcomeFactor(outcome) <= 0.0D) return;
        String receipt = instance.instanceId + ":" + participant.playerId + ":completion";
        if (data.hasReceipt(receipt)) return;
        data.recordCompletion(participant.playerId, instance.definition.id.toString(), now);
        data.recordReceipt(receipt);
    }

    /**
     * Mission XP for a level, scaled by the XP fraction, outcome multiplier and
     * cycle bonus, then doubled. Rejects non-finite or negative inputs.
     */
    static double calculateMissionXpReward(int level, double xpFraction,
                                           double outcomeMultiplier,
                                           double cycleBonus) {
        if (!Double.isFinite(xpFraction) || xpFraction < 0.0D) {
            throw new IllegalArgumentException(
                    "Mission XP fraction must be finite and non-negative: " + xpFraction);
        }
        if (!Double.isFinite(outcomeMultiplier) || outcomeMultiplier < 0.0D) {
            throw new IllegalArgumentException(
                    "Mission XP outcome multiplier must be finite and non-negative: "
                            + outcomeMultiplier);
        }
        if (!Double.isFinite(cycleBonus) || cycleBonus < 0.0D) {
            throw new IllegalArgumentException(
                    "Mission XP cycle bonus must be finite and non-negative: " + cycleBonus);
        }
        // Example: if the level needs 1000 XP, fraction 0.1, multiplier 0.5 and bonus 0.2 give
        // 1000 × 0.1 × 0.5 × 1.2 × 2 = 120.
        double rawReward = ProgressionSystem.getXpForLevel(level)
                * xpFraction * outcomeMultiplier * (1.0D + cycleBonus) * 2.0D;
        // The result must fit a long because Math.round(double) returns one, and that whole value
        // is returned as a double.
        if (!Double.isFinite(rawReward) || rawReward > Long.MAX_VALUE) {
            throw new IllegalStateException("Mission XP reward overflowed for level " + level + ".");
        }
        return Math.round(rawReward);
    }

    /** Formats a finite non-negative XP amount as a whole number. */
    static String formatMissionXpReward(double reward) {
        if (!Double.isFinite(reward) || reward < 0.0D) {
            throw new IllegalArgumentException(
                    "Mission XP display requires a finite non-negative reward: " + reward);
        }
        // Rounds half up, so 12.5 displays as "13".
        return Long.toString(Math.round(reward));
    }

private static void consumeOwnerOffer(VillageMissionSavedData data, VillageMissionInstance instance) {
        // Live events consume no offer. Otherwise the first key in the participants map's
        // iteration order is treated as the owner whose deck offer is consumed.
        if (data != null && instance != null && !instance.definition.liveEvent && !instance.participants.isEmpty()) {
            UUID ownerId = instance.participants.keySet().iterator().next();
            VillageMissionDeckService.consume(data, ownerId, instance.definition);
        }
    }

}
