package net.mcreator.iceeramen.systems.villagemissions;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.fishing.FishingMissionRewardService;
import net.mcreator.iceeramen.systems.missions.ShinobiEncounterSpawner;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplate;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplateRegistry;
import net.mcreator.iceeramen.systems.progression.ProgressionSystem;
import net.mcreator.iceeramen.systems.progression.RewardGrantService;
import net.mcreator.iceeramen.systems.progression.XpBoostService;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.server.ServerWorld;

public final class VillageMissionEngine {

	private static final class Membership {

		final VillageMissionTypes.VillageId village;
		final boolean kage;
		final boolean authoritative;
		final long checkedAt;

		Membership(VillageMissionTypes.VillageId village, boolean kage, boolean authoritative, long checkedAt) {

			this.village = village;
			this.kage = kage;
			this.authoritative = authoritative;
			this.checkedAt = checkedAt;
		}
	}

	private static void ensureEscortActor(ServerWorld world, VillageMissionSavedData data, VillageMissionInstance instance, VillageMissionDefinition.Objective objective, ServerPlayerEntity leader) {

		// Blank actor keys share the key "escort". Missing template and role are filled in on
		// existing state without overwriting set values.
		String actorKey = objective.actorKey.isEmpty() ? "escort" : objective.actorKey;
		VillageMissionInstance.MissionActorState state = instance.actorState(actorKey);
		if (state == null) {
			state = instance.actorState(actorKey, objective.id, objective.templateId, "allied");
		} else {
			if (state.templateId.isEmpty()) {
				state.templateId = objective.templateId;
			}
			if (state.role.isEmpty()) {
				state.role = "allied";
			}
		}
		// A dead or killed escort fails the whole mission.
		if (state.lifecycle == VillageMissionInstance.ActorLifecycle.DEAD || instance.isActorKilled(objective.id, actorKey)) {
			resolve(instance, data, world.func_73046_m(), VillageMissionTypes.Outcome.FAILURE);
			return;
		}
		ShinobiNpcEntity.CustomEntity escort = findActor(world, instance, actorKey);
		// A new spawn is tried only when no entity is found and the state is not ACTIVE.
		if (escort == null && state.lifecycle != VillageMissionInstance.ActorLifecycle.ACTIVE) {
			initializeObjective(world, instance, leader);
		}
	}

	private static void initializeObjective(ServerWorld world, VillageMissionInstance instance, ServerPlayerEntity leader) {

		VillageMissionDefinition.Objective objective = instance.currentObjective();
		if (objective == null) {
			return;
		}
		if (objective.type == VillageMissionTypes.ObjectiveType.ELIMINATE || objective.type == VillageMissionTypes.ObjectiveType.DEFEND) {
			if (!objective.route.isEmpty()) {
				VillageMissionDefinition.Point activation = objective.route.get(objective.route.size() - 1);
				// Combat objectives with a route activate only when a participant is near the last
				// route point in this dimension.
				if (!sameDimension(world, activation) || !participantNearRoutePoint(world, instance, activation, objective.activationRadius)) {
					return;
				}
			}
			if (!objective.actors.isEmpty()) {
				if (spawnActorSpecs(world, instance, leader, objective)) {
					instance.objectiveActivated = true;
					instance.waveSpawned = true;
					int spawnLimit = VillageMissionDifficulty.spawnLimit(objective, instance.objectiveProgress);
					// Split waves start at wave 1 when the spawn limit is below the target, e.g.
					// limit 3 of 6. When the limit covers the whole target they jump straight to
					// 2; without split waves it is always 1.
					instance.wave = VillageMissionDifficulty.usesSplitWaves(objective) ? spawnLimit < objective.target ? 1 : 2 : 1;
				}
				return;
			}
			int spawnLimit = VillageMissionDifficulty.spawnLimit(objective, instance.objectiveProgress);
			boolean materialized = false;
			for (int index = 0; index < spawnLimit; index++) {
				ShinobiNpcTemplate template = VillageMissionEncounterProfile.combatTemplate(instance.definition, objective, index);
				String actorKey = objective.id + "_hostile_" + (index + 1);
				VillageMissionInstance.MissionActorState state = instance.actorState(actorKey, objective.id, template.getId(), "hostile");
				if (findActor(world, instance, actorKey) != null) {
					materialized = true;
				} else if (VillageMissionMaterialization.canAttempt(state, instance.isActorKilled(objective.id, actorKey), world.func_82737_E()) && claimMaterializationAttempt(world, instance, actorKey)) {
					// Health is read before beginAttempt. A positive value carries over to the new
					// entity, capped by func_110138_aP.
					float preservedHealth = state.health;
					VillageMissionMaterialization.beginAttempt(state, world.func_82737_E(), 20L);
					ShinobiEncounterSpawner.MissionActorSpawnResult spawnResult = spawnCombatActor(world, instance, leader, objective, template, index, actorKey, state.generation);
					ShinobiNpcEntity.CustomEntity npc = spawnResult.getActor();
					if (npc != null) {
						if (preservedHealth > 0.0F) {
							npc.func_70606_j(Math.min(npc.func_110138_aP(), preservedHealth));
						}
						registerActor(world, instance, npc, objective.id, actorKey, template.getId(), "hostile");
						materialized = true;
					} else {
						VillageMissionMaterialization.rejectAttempt(state, spawnResult.retryReason());
						adjustRejectedMaterializationAttempt(state, spawnResult, world.func_82737_E());
					}
					break;
				}
			}
			if (materialized) {
				instance.objectiveActivated = true;
				instance.waveSpawned = true;
				instance.wave = VillageMissionDifficulty.usesSplitWaves(objective) ? spawnLimit < objective.target ? 1 : 2 : 1;
			}
		} else if (objective.type == VillageMissionTypes.ObjectiveType.INTERACT || objective.type == VillageMissionTypes.ObjectiveType.DELIVER) {
			if (!objective.route.isEmpty()) {
				VillageMissionDefinition.Point destination = objective.route.get(objective.route.size() - 1);
				if (sameDimension(world, destination) && participantNearRoutePoint(world, instance, destination, objective.activationRadius)) {
					// The interaction target is withheld until the checkpoint encounter at the
					// destination is cleared.
					if (!finalInteractionCheckpointEncounterCleared(world, instance, objective, leader, true)) {
						deactivateInteractionTarget(world, instance, objective);
						return;
					}
					ensureInteractionTarget(world, instance, objective, leader, destination);
				}
			}
		} else if (objective.type == VillageMissionTypes.ObjectiveType.TURN_IN_ITEMS) {
			instance.objectiveActivated = true;
		} else if (objective.type == VillageMissionTypes.ObjectiveType.ESCORT) {
			String actorKey = objective.actorKey.isEmpty() ? "escort" : objective.actorKey;
			ShinobiNpcTemplate template = ShinobiNpcTemplateRegistry.find(objective.templateId);
			if (template == null) {
				return;
			}
			VillageMissionInstance.MissionActorState state = instance.actorState(actorKey);
			if (state == null) {
				state = instance.actorState(actorKey, objective.id, template.getId(), "allied");
			} else {
				if (state.templateId.isEmpty()) {
					state.templateId = template.getId();
				}
				if (state.role.isEmpty()) {
					state.role = "allied";
				}
			}
			if (state.lifecycle == VillageMissionInstance.ActorLifecycle.DEAD) {
				return;
			}
			ShinobiNpcEntity.CustomEntity existing = findActor(world, instance, actorKey);
			if (existing != null) {
				configureMissionEscort(instance, objective, existing);
				registerActor(world, instance, existing, objective.id, actorKey, template.getId(), "allied");
				instance.objectiveActivated = true;
				return;
			}
			// An ACTIVE state with no entity found is not respawned here, and an escort without a
			// route is never spawned.
			if (state.lifecycle == VillageMissionInstance.ActorLifecycle.ACTIVE || objective.route.isEmpty()) {
				return;
			}
			// The route index is clamped to the last point, e.g. index 5 on a 3-point route uses
			// point 2.
			VillageMissionDefinition.Point start = objective.route.get(Math.min(instance.routeIndex, objective.route.size() - 1));
			if (!sameDimension(world, start)) {
				return;
			}
			if (!participantNearRoutePoint(world, instance, start, objective.activationRadius)) {
				return;
			}
			if (!VillageMissionMaterialization.canAttempt(state, instance.isActorKilled(objective.id, actorKey), world.func_82737_E())) {
				return;
			}
			if (!claimMaterializationAttempt(world, instance, actorKey)) {
				return;
			}
			float preservedHealth = state.health;
			VillageMissionMaterialization.beginAttempt(state, world.func_82737_E(), 20L);
			ShinobiEncounterSpawner.MissionActorSpawnResult spawnResult = spawnEscortActorWithFallback(world, instance, objective, leader, template, start, actorKey, state.generation);
			ShinobiNpcEntity.CustomEntity npc = spawnResult.getActor();
			if (npc != null) {
				if (preservedHealth > 0.0F) {
					npc.func_70606_j(Math.min(npc.func_110138_aP(), preservedHealth));
				}
				configureMissionEscort(instance, objective, npc);
				registerActor(world, instance, npc, objective.id, actorKey, template.getId(), "allied");
				instance.objectiveActivated = true;
			} else {
				VillageMissionMaterialization.rejectAttempt(state, spawnResult.retryReason());
				adjustRejectedMaterializationAttempt(state, spawnResult, world.func_82737_E());
			}
		}
	}

	private static void advance(ServerWorld world, VillageMissionSavedData data, VillageMissionInstance instance, ServerPlayerEntity leader) {

		VillageMissionDefinition.Objective completed = instance.currentObjective();
		VillageMissionInteractionService.cancelInstance(instance.instanceId);
		// Actors are removed using the completed objective, so this must run before the index
		// moves on.
		removeObjectiveActors(world, instance, completed);
		instance.objectiveIndex++;
		materializationTickState(world).selectedActors.remove(instance.instanceId);
		instance.objectiveProgress = 0;
		instance.routeIndex = 0;
		instance.wave = 0;
		instance.materializationCursor = 0;
		instance.waveSpawned = false;
		instance.objectiveActivated = false;
		instance.lastEscortProgressTick = 0L;
		instance.escortWaitingForParticipants = false;
		// Moving past the last objective settles the mission as a success.
		if (instance.objectiveIndex >= instance.definition.objectives.size()) {
			resolve(instance, data, world.func_73046_m(), VillageMissionTypes.Outcome.SUCCESS);
			return;
		}
		VillageMissionDefinition.Objective next = instance.currentObjective();
		// The roster is reconciled against the next objective before materialization is queued for
		// it.
		reconcileRetainedObjectiveRoster(world, instance, next, leader);
		syncCarriedScrollVisual(instance, world.func_73046_m());
		queueMaterialization(instance);
		sync(instance, world.func_73046_m());
	}

	private static void resolve(VillageMissionInstance instance, VillageMissionSavedData data, MinecraftServer server, VillageMissionTypes.Outcome outcome) {

		resolve(instance, data, server, outcome, true);
	}

	private static void resolve(VillageMissionInstance instance, VillageMissionSavedData data, MinecraftServer server, VillageMissionTypes.Outcome outcome, boolean fishingRewardEligible) {

		VillageMissionDefinition.Objective settlementObjective = instance == null ? null : instance.currentObjective();
		boolean retryableProcurement = false;
		if (settlementObjective != null && settlementObjective.type == VillageMissionTypes.ObjectiveType.TURN_IN_ITEMS) {
			// For turn-ins, a durable commit forces SUCCESS. If the turn-in is only prepared, or a
			// SUCCESS outcome has no durable commit yet, nothing is settled and the call returns
			// with the state unchanged.
			if (procurementCommitIsDurable(instance, data, server)) {
				outcome = VillageMissionTypes.Outcome.SUCCESS;
				retryableProcurement = true;
			} else if (instance.hasPreparedTurnIn() || outcome == VillageMissionTypes.Outcome.SUCCESS) {
				return;
			}
			fishingRewardEligible = outcome == VillageMissionTypes.Outcome.SUCCESS;
		}
		// Together with setting REWARDING straight after, this keeps a second call from rewarding
		// again. A durable procurement commit is the only case that may re-enter from REWARDING,
		// so it can retry.
		if (instance.isTerminal() || (instance.state == VillageMissionTypes.MissionState.REWARDING && !retryableProcurement)) {
			return;
		}
		instance.state = VillageMissionTypes.MissionState.REWARDING;
		try {
		long now = System.currentTimeMillis();
		boolean success = outcome == VillageMissionTypes.Outcome.SUCCESS;
		VillageMissionTypes.VillageId scoringVillage = VillageMissionTypes.VillageId.parse(instance.winnerVillage);
		if (scoringVillage == null) {
			scoringVillage = instance.definition.village;
		}
		if (!instance.villagePointsLocked) {
			lockVillagePoints(data, instance, scoringVillage);
		}
		// SUCCESS pays all locked points, PARTIAL half and DRAW 35%, rounded, e.g. 40 locked gives
		// 20 or 14; any other outcome pays 0.
		long awardedPoints = outcome == VillageMissionTypes.Outcome.SUCCESS ? instance.lockedVillagePoints : outcome == VillageMissionTypes.Outcome.PARTIAL ? Math.round(instance.lockedVillagePoints * 0.5) : outcome == VillageMissionTypes.Outcome.DRAW ? Math.round(instance.lockedVillagePoints * 0.35) : 0L;
		for (VillageMissionInstance.Participant participant : instance.participants.values()) {
			int repeats = data.completionCount(participant.playerId, instance.definition.id.toString());
			// On a success with a named winner, a participant from any other village is scored as
			// PARTIAL.
			VillageMissionTypes.Outcome personalOutcome =
					success && !instance.winnerVillage.isEmpty()
							&& !instance.winnerVillage.equals(participant.village)
							? VillageMissionTypes.Outcome.PARTIAL : outcome;
			boolean contributionQualified = qualifiesForRyo(instance, participant);
			long ryoReward = prepareRyoReward(data, instance, participant, personalOutcome, repeats,
					contributionQualified, now);
			FishingMissionRewardService.prepareReward(server, data, instance.instanceId,
					participant.playerId, instance.definition.id.toString(), instance.definition.rank,
					personalOutcome, repeats,
					fishingRewardEligible && (!instance.definition.liveEvent || contributionQualified), now);
			if (contributionQualified) {
				recordCompletionOnce(data, instance, participant, personalOutcome, now);
			}
			ServerPlayerEntity player = server.func_184103_al().func_177451_a(participant.playerId);
			if (player == null) {
				continue;
			}
			FishingMissionRewardService.reconcilePending(player, data);
			// For live events only qualified contributors are paid; otherwise everyone except
			// party helpers is paid. Players who are offline skip this step, but their ryo,
			// fishing reward and completion were already prepared above.
			if (((!instance.definition.liveEvent && !isPartyHelper(instance, participant))
					|| contributionQualified)
					&& !participant.rewarded) {
				grantPersonalReward(player, data, instance, participant, personalOutcome, repeats, ryoReward);
				participant.rewarded = true;
			}
			participant.state = success ? VillageMissionTypes.ParticipantState.COMPLETED : participant.state;
		}
		String scoreReceipt = instance.instanceId + ":score";
		// The score receipt keeps a retried settlement from adding village points twice.
		if (awardedPoints > 0L && data.beginReceiptMutation(scoreReceipt)) {
			data.addScore(scoringVillage, awardedPoints, success);
			if (success) {
				data.incrementDefinitionVolume(scoringVillage, instance.definition.id.toString());
			}
			data.completeReceiptMutation(scoreReceipt);
		}
		if (success && !instance.definition.successFlag.isEmpty()) {
			data.setLoreFlag(instance.definition.successFlag, true);
		}
		// PARTIAL and DRAW also end as COMPLETED; only FAILURE ends as FAILED.
		instance.state = success ? VillageMissionTypes.MissionState.COMPLETED : outcome == VillageMissionTypes.Outcome.FAILURE ? VillageMissionTypes.MissionState.FAILED : VillageMissionTypes.MissionState.COMPLETED;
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
				player.func_146105_b(new StringTextComponent("Village contribution: " + awardedPoints + " point" + (awardedPoints == 1L ? "" : "s") + "."), false);
			}
		}
		returnParticipants(instance, server);
		refreshVisibility(instance, server);
		} catch (RuntimeException exception) {
			// Only a retryable procurement settlement swallows the error; it parks the mission in
			// RECOVERING. Any other failure propagates and leaves the state at REWARDING.
			if (!retryableProcurement) throw exception;
			deferFailedResolution(instance, data, true);
		}
	}

	static void deferFailedResolution(VillageMissionInstance instance, VillageMissionSavedData data,
			boolean retryableProcurement) {
		// This is a no-op for null arguments, non-retryable settlements, or missions that are
		// already terminal.
		if (instance == null || data == null || !retryableProcurement || instance.isTerminal()) return;
		instance.state = VillageMissionTypes.MissionState.RECOVERING;
		data.func_76185_a();
	}

	private static void grantPersonalReward(ServerPlayerEntity player, VillageMissionSavedData data, VillageMissionInstance instance, VillageMissionInstance.Participant participant, VillageMissionTypes.Outcome outcome, int repeats, long ryoReward) {

		grantPersonalReward(player, data, instance, participant, outcome, repeats, ryoReward, true);
	}

	private static void grantPersonalReward(ServerPlayerEntity player, VillageMissionSavedData data, VillageMissionInstance instance, VillageMissionInstance.Participant participant, VillageMissionTypes.Outcome outcome, int repeats, long ryoReward, boolean notifyPlayer) {

		double outcomeMultiplier = outcome == VillageMissionTypes.Outcome.SUCCESS ? 1.0 : outcome == VillageMissionTypes.Outcome.PARTIAL ? 0.5 : outcome == VillageMissionTypes.Outcome.DRAW ? 0.35 : 0.0;
		String receipt = instance.instanceId + ":" + player.func_110124_au();
		CompoundNBT persistent = player.getPersistentData();
		CompoundNBT receipts = persistent.func_74775_l("village_mission_reward_receipts");
		persistent.func_218657_a("village_mission_reward_receipts", receipts);
		if (outcomeMultiplier > 0.0) {
			double xp = calculatePersonalMissionXpReward(player, data, instance, outcome);
			boolean committedProcurementReward = instance.hasCommittedTurnIn()
					&& player.func_110124_au().equals(instance.getTurnInOwnerId());
			// The turn-in owner's XP is boosted and then passed through the locked value kept in
			// saved data, and that locked value is what gets granted.
			if (committedProcurementReward) {
				xp = XpBoostService.applyMultiplier(player, xp);
				xp = data.lockTurnInPlayerXpReward(instance.getTurnInReceipt(), instance,
						player.func_110124_au(), xp);
			}
			if (!receipts.func_74767_n(receipt + ":xp")) {
				String granting = receipt + ":xp:granting";
				// A leftover granting marker means an earlier grant may have been interrupted midway.
				if (receipts.func_74767_n(granting)) {
					throw new IllegalStateException("Mission XP has an uncertain prior grant attempt.");
				}
				receipts.func_74757_a(granting, true);
				if (committedProcurementReward) {
					ProgressionSystem.addRawExperience(player, xp);
				} else {
					RewardGrantService.grantExperience(player, xp);
				}
				receipts.func_74757_a(receipt + ":xp", true);
				receipts.func_82580_o(granting);
			}
		}
		String standingReceipt = receipt + ":standing";
		// Standing is rounded after scaling, e.g. 15 standing at DRAW gives 5.25, so 5.
		if (outcomeMultiplier > 0.0 && data.beginReceiptMutation(standingReceipt)) {
			data.addStanding(player.func_110124_au(), player.func_146103_bH().getName(), instance.definition.village, (int) Math.round(instance.definition.standingReward * outcomeMultiplier));
			data.completeReceiptMutation(standingReceipt);
		}
		// Completion is recorded when ryo was never prepared or the player qualified, so an
		// unqualified prepared reward records nothing here.
		if (!participant.ryoRewardPrepared || participant.ryoQualified) {
			recordCompletionOnce(data, instance, participant, outcome, System.currentTimeMillis());
		}
		persistent.func_218657_a("village_mission_reward_receipts", receipts);
		if (notifyPlayer) {
			player.func_146105_b(new StringTextComponent((outcome == VillageMissionTypes.Outcome.SUCCESS ? "Mission complete: " : "Mission concluded: ") + instance.definition.title + " | Ryo: " + ryoReward), false);
		}
	}

	private static double calculatePersonalMissionXpReward(
			ServerPlayerEntity player, VillageMissionSavedData data,
			VillageMissionInstance instance, VillageMissionTypes.Outcome outcome) {
		double outcomeMultiplier = outcome == VillageMissionTypes.Outcome.SUCCESS ? 1.0
				: outcome == VillageMissionTypes.Outcome.PARTIAL ? 0.5
				: outcome == VillageMissionTypes.Outcome.DRAW ? 0.35 : 0.0;
		if (outcomeMultiplier <= 0.0) return 0.0;
		// Level is floored at 1. The previous-cycle bonus applies only when the player's village
		// is the mission's village.
		int level = Math.max(1, ProgressionSystem.getLevel(player));
		Membership membership = membership(player, true);
		double cycleBonus = membership.village == instance.definition.village
				? data.previousCycleXpBonus(instance.definition.village, membership.kage) : 0.0;
		return calculateMissionXpReward(level, instance.definition.xpFraction, outcomeMultiplier,
				cycleBonus);
	}

	private static void lockProcurementPlayerXpReward(ServerPlayerEntity player, VillageMissionSavedData data,
			VillageMissionInstance instance, VillageMissionTypes.Outcome outcome) {
		// This matches the turn-in owner path in grantPersonalReward: the boost is applied, then
		// the value is locked.
		double baseXp = calculatePersonalMissionXpReward(player, data, instance, outcome);
		double creditedXp = XpBoostService.applyMultiplier(player, baseXp);
		data.lockTurnInPlayerXpReward(instance.getTurnInReceipt(), instance,
				player.func_110124_au(), creditedXp);
	}

	static long requiredRyoActiveTicks(VillageMissionInstance instance) {
		if (instance == null) return Long.MAX_VALUE;
		// The required time is a quarter of the mission's active ticks, clamped to 100..1200, e.g.
		// 2000 gives 500 and 8000 gives 1200. A null instance gives Long.MAX_VALUE, which can
		// never be met.
		return Math.min(1200L, Math.max(100L, instance.activeTicks / 4L));
	}

	static boolean qualifiesForRyo(VillageMissionInstance instance,
			VillageMissionInstance.Participant participant) {
		// A player qualifies either as the owner of a committed turn-in, or with enough active
		// ticks plus at least one meaningful action.
		return instance != null && participant != null && (instance.hasCommittedTurnIn()
				&& participant.playerId.equals(instance.getTurnInOwnerId())
				|| participant.activeTicks >= requiredRyoActiveTicks(instance)
				&& participant.meaningfulActions > 0);
	}

	private static long prepareRyoReward(VillageMissionSavedData data, VillageMissionInstance instance,
			VillageMissionInstance.Participant participant, VillageMissionTypes.Outcome outcome,
			int repeats, boolean qualified, long now) {
		// The reward is frozen on the first call: later calls reuse the stored qualification,
		// repeats, outcome and amount, even if the arguments differ.
		if (!participant.ryoRewardPrepared) {
			participant.ryoRewardPrepared = true;
			participant.ryoQualified = qualified;
			participant.ryoPriorRepeats = Math.max(0, repeats);
			participant.ryoOutcome = outcome.name();
			participant.ryoRewardReceipt = VillageMissionRyoPolicy.receipt(instance.instanceId,
					participant.playerId);
			participant.finalRyoReward = qualified ? VillageMissionRyoPolicy.calculateFinalReward(
					instance.lockedRyoReward, outcome, repeats) : 0L;
		}
		// The enqueue runs on every call with a positive amount, always under the same receipt. A
		// stored outcome name that does not parse falls back to the outcome passed in.
		if (participant.finalRyoReward > 0L) {
			VillageMissionTypes.Outcome preparedOutcome;
			try {
				preparedOutcome = VillageMissionTypes.Outcome.valueOf(participant.ryoOutcome);
			} catch (RuntimeException ignored) {
				preparedOutcome = outcome;
			}
			data.enqueueRyoReward(participant.ryoRewardReceipt, instance.instanceId,
					participant.playerId, instance.definition.id.toString(), preparedOutcome,
					participant.ryoPriorRepeats, participant.finalRyoReward, now);
		}
		return participant.finalRyoReward;
	}
}
