package net.mcreator.iceeramen.systems.villagemissions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.missions.ShinobiEncounterSpawner;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplate;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplateRegistry;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;

public final class VillageMissionEngine {

	private static void ensureInteractionTarget(ServerWorld world, VillageMissionInstance instance,
			VillageMissionDefinition.Objective objective, ServerPlayerEntity leader,
			VillageMissionDefinition.Point destination) {
		VillageMissionTypes.InteractionAction action = resolvedInteractionAction(objective);
		if (action == VillageMissionTypes.InteractionAction.CONTACT) {
			// The objective stays inactive on every early return. It becomes active only once a
			// contact actor exists and has been configured.
			instance.objectiveActivated = false;
			String actorKey = interactionActorKey(objective);
			ShinobiNpcEntity.CustomEntity contact = findActor(world, instance, actorKey);
			if (contact == null) {
				ShinobiNpcTemplate template = ShinobiNpcTemplateRegistry.find("village_mission_contact");
				if (template == null)
					return;
				VillageMissionInstance.MissionActorState saved =
						instance.actorState(actorKey, objective.id, template.getId(), "allied");
				if (!VillageMissionMaterialization.canAttempt(saved, instance.isActorKilled(objective.id, actorKey),
						world.func_82737_E()))
					return;
				if (!claimMaterializationAttempt(world, instance, actorKey))
					return;
				// Captured before beginAttempt changes the saved state, so the health restored
				// after a successful spawn is the value left by the previous actor.
				float preservedHealth = saved.health;
				VillageMissionMaterialization.beginAttempt(saved, world.func_82737_E(), 20L);
				BlockPos anchor = new BlockPos(destination.x, destination.y, destination.z);
				ShinobiEncounterSpawner.MissionActorSpawnRequest request =
						ShinobiEncounterSpawner
								.missionActorRequest(world, leader,
										template, VillageMissionDifficulty.effectiveNpcLevel(instance.definition,
												leader),
										"village_mission_contact", instance.instanceId, objective.id, actorKey,
										"allied", saved.generation, false)
								.withAuthoredPosition(anchor).withLocalSearch(anchor, 8).withFallbackIndex(0)
								.withAttemptOrdinal(Math.max(1, saved.spawnAttempts)).withEligiblePendingTicks(
										saved.eligiblePendingTicks);
				List<ServerPlayerEntity> participants =
						activeParticipantsWithin(world, instance, anchor, objective.activationRadius);
				// Visibility checks and the participant fallback are set only when an active
				// participant is within the activation radius. The first such participant serves
				// as the fallback.
				if (!participants.isEmpty()) {
					request.withVisibilityParticipants(participants, anchor, objective.activationRadius);
					request.withParticipantFallback(participants.get(0), anchor, objective.activationRadius, 0);
				}
				ShinobiEncounterSpawner.MissionActorSpawnResult spawnResult =
						ShinobiEncounterSpawner.spawnMissionActorResult(request);
				contact = spawnResult.getActor();
				if (contact == null) {
					VillageMissionMaterialization.rejectAttempt(saved, spawnResult.retryReason());
					adjustRejectedMaterializationAttempt(saved, spawnResult, world.func_82737_E());
					return;
				}
				// A saved health of zero or less leaves the spawned actor's own value. Otherwise
				// it is capped by the actor's own limit.
				if (preservedHealth > 0F)
					contact.func_70606_j(Math.min(contact.func_110138_aP(), preservedHealth));
			}
			configureMissionContact(world, instance, objective, contact);
			instance.objectiveActivated = true;
			return;
		}
		Entity existing = findInteractionEntity(world, instance, objective.id);
		String propKey = VillageMissionSpawnRoster.propKey(objective);
		VillageMissionInstance.MissionActorState propState = instance.actorState(propKey, objective.id, "", "prop");
		Vector3d logicalPresentation =
				new Vector3d(destination.x + 0.5, destination.y, destination.z + 0.5);
		if (existing instanceof VillageMissionObjectivePropEntity && existing.func_70089_S()) {
			VillageMissionObjectivePropEntity prop = (VillageMissionObjectivePropEntity) existing;
			// A freshly loaded prop still inside its validation delay is left in place and the
			// objective stays inactive, rather than replacing it early.
			if (isLoadedObjectivePropPlacementValidationPending(prop)
					&& !loadedObjectivePropValidationDelayElapsed(world, prop)) {
				instance.objectiveActivated = false;
				return;
			}
			VillageMissionObjectivePropPlacement.ExistingPropValidation placement =
					objectivePropPlacementStatus(world, instance, objective, prop);
			// On NOT_READY the prop is quarantined and in-flight interactions for the instance are
			// cancelled, so nobody completes against an unvalidated placement.
			if (placement == VillageMissionObjectivePropPlacement.ExistingPropValidation.NOT_READY) {
				quarantineLoadedObjectivePropPlacement(prop, world.func_82737_E(), false);
				VillageMissionInteractionService.cancelInstance(instance.instanceId);
				instance.objectiveActivated = false;
				return;
			}
			// An existing prop is reused only if action, visual and hold ticks all match the
			// objective and placement is VALID. Any other prop falls through and is discarded and
			// respawned.
			if (prop.getInteractionAction() == action
					&& prop.getInteractionVisual() == objective.interactionVisual
					&& prop.getHoldTicks() == objective.holdTicks
					&& placement == VillageMissionObjectivePropPlacement.ExistingPropValidation.VALID) {
				releaseLoadedObjectivePropPlacementQuarantine(prop);
				observeObjectiveProp(world, instance, prop, propState);
				instance.objectiveActivated = true;
				return;
			}
		} else if (existing != null
				&& !VillageMissionObjectivePropPlacement.isValidationRegionReady(world, logicalPresentation)) {
			// A non-prop entity exists but its region is not ready yet. Wait rather than discard
			// it.
			instance.objectiveActivated = false;
			return;
		}
		// A stale or mismatched entity is removed from the actor list and discarded. An ACTIVE
		// state is marked missing so a replacement can be attempted.
		if (existing != null) {
			instance.actors.remove(existing.func_110124_au());
			existing.func_70106_y();
			if (propState.lifecycle == VillageMissionInstance.ActorLifecycle.ACTIVE)
				VillageMissionMaterialization.markMissing(propState, world.func_82737_E());
		}
		if (propState.lifecycle == VillageMissionInstance.ActorLifecycle.ACTIVE) {
			// ACTIVE with no entity found: hold off until missingReplacementReady allows a
			// replacement.
			if (!missingReplacementReady(world, propState, world.func_82737_E()))
				return;
			VillageMissionMaterialization.markMissing(propState, world.func_82737_E());
		}
		if (!VillageMissionMaterialization.canAttempt(propState, false, world.func_82737_E()))
			return;
		VillageMissionMaterialization.beginAttempt(propState, world.func_82737_E(), 20L);
		BlockPos logicalAnchor = new BlockPos(destination.x, destination.y, destination.z);
		ServerPlayerEntity observer = nearestActiveParticipantWithin(world, instance, logicalAnchor,
				objective.activationRadius);
		VillageMissionObjectivePropEntity prop = VillageMissionInteractables.spawnProp(world,
				instance.instanceId, objective.id, action, objective.interactionVisual, objective.holdTicks,
				destination.x, destination.y, destination.z, observer,
				propKey, propState.generation);
		if (prop != null) {
			observeObjectiveProp(world, instance, prop, propState);
			instance.objectiveActivated = true;
		} else
			VillageMissionMaterialization.rejectAttempt(propState, "placement_or_admission");
	}

	private static VillageMissionTypes.InteractionAction resolvedInteractionAction(
			VillageMissionDefinition.Objective objective) {
		// Without an explicit action, DELIVER objectives use CONTACT and every other type uses
		// TAKE.
		return objective.interactionAction == null
				? objective.type == VillageMissionTypes.ObjectiveType.DELIVER
						? VillageMissionTypes.InteractionAction.CONTACT
						: VillageMissionTypes.InteractionAction.TAKE
				: objective.interactionAction;
	}

	private static Entity findInteractionEntity(ServerWorld world, VillageMissionInstance instance,
			String objectiveId) {
		VillageMissionDefinition.Objective currentObjective = instance.currentObjective();
		// A current CONTACT objective is looked up by its actor key, not by scanning tagged
		// entities.
		if (currentObjective != null && objectiveId.equals(currentObjective.id)
				&& resolvedInteractionAction(currentObjective) == VillageMissionTypes.InteractionAction.CONTACT) {
			return findActor(world, instance, interactionActorKey(currentObjective));
		}
		Map<UUID, Entity> candidates = new LinkedHashMap<>();
		for (UUID id : new ArrayList<>(instance.actors)) {
			Entity entity = world.func_217461_a(id);
			if (entity != null && entity.func_70089_S() && VillageMissionInteractables.isInteractable(entity)
					&& instance.instanceId.equals(VillageMissionInteractables.instanceId(entity))
					&& objectiveId.equals(VillageMissionInteractables.objectiveId(entity))) {
				candidates.put(entity.func_110124_au(), entity);
			}
		}
		VillageMissionInstance.MissionActorState propState =
				currentObjective != null && objectiveId.equals(currentObjective.id)
						&& resolvedInteractionAction(currentObjective) != VillageMissionTypes.InteractionAction.CONTACT
								? instance.actorState(VillageMissionSpawnRoster.propKey(currentObjective),
										currentObjective.id, "", "prop")
								: null;
		// Props with no current prop state, or that cannot adopt the materialization, are
		// discarded and dropped from the actor list. This iterates a copy because candidates
		// shrinks inside the loop.
		for (Entity candidate : new ArrayList<>(candidates.values())) {
			if (candidate instanceof VillageMissionObjectivePropEntity
					&& (propState == null || !canAdoptMaterialization(candidate, propState))) {
				candidates.remove(candidate.func_110124_au());
				instance.actors.remove(candidate.func_110124_au());
				candidate.func_70106_y();
			}
		}
		List<Entity> tagged = new ArrayList<>(candidates.values());
		if (!tagged.isEmpty()) {
			// Objective props come first, then a stable order by UUID; all but the first are discarded.
			tagged.sort((left, right) -> {
				int leftPriority = left instanceof VillageMissionObjectivePropEntity ? 0 : 1;
				int rightPriority = right instanceof VillageMissionObjectivePropEntity ? 0 : 1;
				if (leftPriority != rightPriority)
					return Integer.compare(leftPriority, rightPriority);
				return left.func_110124_au().toString().compareTo(right.func_110124_au().toString());
			});
			Entity adopted = tagged.get(0);
			// Only the first sorted entity survives, so each objective keeps at most one tagged
			// entity.
			for (int index = 1; index < tagged.size(); index++) {
				instance.actors.remove(tagged.get(index).func_110124_au());
				tagged.get(index).func_70106_y();
			}
			if (!instance.actors.contains(adopted.func_110124_au()))
				instance.actors.add(adopted.func_110124_au());
			if (adopted instanceof VillageMissionObjectivePropEntity) {
				VillageMissionDefinition.Objective objective = currentObjective;
				if (objective == null || !objectiveId.equals(objective.id)) {
					adopted.func_70106_y();
					return null;
				}
				observeObjectiveProp(world, instance,
						(VillageMissionObjectivePropEntity) adopted, propState);
			}
			return adopted;
		}
		return null;
	}

	public static boolean adoptLoadedLegacyMarker(ServerWorld world, Entity marker) {
		if (world == null || marker == null || marker.field_70170_p != world
				|| !VillageMissionInteractables.isLegacyInteractable(marker))
			return false;
		VillageMissionSavedData data = VillageMissionSavedData.get(world);
		VillageMissionInstance instance = data.getInstance(VillageMissionInteractables.instanceId(marker));
		VillageMissionDefinition.Objective objective =
				instance == null || instance.isTerminal() ? null : instance.currentObjective();
		// Legacy markers are adopted only for non-CONTACT INTERACT or DELIVER objectives that have
		// a route and an explicit action. The null-action default is not applied here.
		if (objective == null || !objective.id.equals(VillageMissionInteractables.objectiveId(marker))
				|| objective.route.isEmpty() || objective.interactionAction == null
				|| objective.interactionAction == VillageMissionTypes.InteractionAction.CONTACT
				|| objective.type != VillageMissionTypes.ObjectiveType.INTERACT
						&& objective.type != VillageMissionTypes.ObjectiveType.DELIVER)
			return false;
		if (!instance.actors.contains(marker.func_110124_au()))
			instance.actors.add(marker.func_110124_au());
		// After adoption, interactions are cancelled and the objective is deactivated until the
		// target is checked again.
		VillageMissionInteractionService.cancelInstance(instance.instanceId);
		instance.objectiveActivated = false;
		data.func_76185_a();
		return true;
	}

	public static boolean validateNewObjectivePropAdmission(ServerWorld world,
			VillageMissionObjectivePropEntity prop) {
		if (world == null || prop == null || prop.field_70170_p != world
				|| !VillageMissionInteractables.isAdmissionInProgress(prop)
				|| !VillageMissionInteractionService.isPropIdentityCurrent(prop))
			return false;
		VillageMissionInstance instance = VillageMissionSavedData.get(world)
				.getInstance(prop.getMissionInstanceId());
		VillageMissionDefinition.Objective objective = instance == null ? null : instance.currentObjective();
		if (objective == null || !objective.id.equals(prop.getMissionObjectiveId()))
			return false;
		VillageMissionInstance.MissionActorState state =
				instance.actorState(VillageMissionSpawnRoster.propKey(objective));
		// A new prop is admitted only while its state is neither ACTIVE nor DEAD, and only if both
		// key and generation match. The key may be the plain key or the objective-qualified
		// identity. A prop from an older generation is always refused.
		return state != null && state.lifecycle != VillageMissionInstance.ActorLifecycle.ACTIVE
				&& state.lifecycle != VillageMissionInstance.ActorLifecycle.DEAD
				&& (state.key.equals(VillageMissionInteractables.materializationKey(prop))
						|| VillageMissionInstance
								.actorIdentity(state.objectiveId, state.key)
								.equals(VillageMissionInteractables.materializationKey(prop)))
				&& state.generation == VillageMissionInteractables.materializationGeneration(prop);
	}

	public static boolean adoptLoadedObjectiveProp(ServerWorld world,
			VillageMissionObjectivePropEntity prop) {
		if (world == null || prop == null || prop.field_70170_p != world
				|| !VillageMissionInteractionService.isPropIdentityCurrent(prop))
			return false;
		VillageMissionSavedData data = VillageMissionSavedData.get(world);
		VillageMissionInstance instance = data.getInstance(prop.getMissionInstanceId());
		if (instance == null || instance.isTerminal())
			return false;
		VillageMissionDefinition.Objective objective = instance.currentObjective();
		if (objective == null || !objective.id.equals(prop.getMissionObjectiveId()))
			return false;
		VillageMissionInstance.MissionActorState state =
				instance.actorState(VillageMissionSpawnRoster.propKey(objective), objective.id,
						"", "prop");
		if (!canAdoptMaterialization(prop, state)) {
			// The state is marked missing only when it names no entity or names this prop, so a
			// different live prop keeps its claim.
			if (state.lifecycle == VillageMissionInstance.ActorLifecycle.ACTIVE
					&& (state.entityId == null || state.entityId.equals(prop.func_110124_au())))
				VillageMissionMaterialization.markMissing(state, world.func_82737_E());
			instance.actors.remove(prop.func_110124_au());
			data.func_76185_a();
			return false;
		}
		observeObjectiveProp(world, instance, prop, state);
		// An adopted loaded prop is quarantined and the objective deactivated until its placement
		// is revalidated.
		quarantineLoadedObjectivePropPlacement(prop, world.func_82737_E(), true);
		VillageMissionInteractionService.cancelInstance(instance.instanceId);
		instance.objectiveActivated = false;
		data.func_76185_a();
		return true;
	}

	private static String interactionActorKey(VillageMissionDefinition.Objective objective) {
		return "interaction_" + objective.id;
	}

	private static void tickCapture(ServerWorld world, VillageMissionSavedData data,
			VillageMissionInstance instance, VillageMissionDefinition.Objective objective,
			ServerPlayerEntity leader) {
		// The destination is the last route point, so the route must not be empty.
		VillageMissionDefinition.Point destination = objective.route.get(objective.route.size() - 1);
		if (!sameDimension(world, destination))
			return;
		Set<String> presentVillages = new HashSet<>();
		BlockPos routePoint = routeActivationPoint(world, destination, 4);
		// Without an activation point, progress is left unchanged for this call.
		if (routePoint == null)
			return;
		double routeX = routePoint.func_177958_n() + 0.5D;
		double routeY = routePoint.func_177956_o();
		double routeZ = routePoint.func_177952_p() + 0.5D;
		for (VillageMissionInstance.Participant participant : instance.participants.values()) {
			ServerPlayerEntity player = world.func_73046_m().func_184103_al()
					.func_177451_a(participant.playerId);
			if (player != null && player.field_70170_p == world && !player.field_70128_L && player.func_70089_S()
					&& !player.func_175149_v()
					&& participant.state == VillageMissionTypes.ParticipantState.ACTIVE
					&& player.func_70092_e(routeX, routeY, routeZ)
							<= objective.radius * objective.radius) {
				participant.meaningfulActions++;
				presentVillages.add(participant.village);
			}
		}
		int checkpoint = objective.route.size() - 1;
		// An uncleared checkpoint encounter decays progress by 10, floored at 0.
		if (!checkpointEncounterCleared(world, instance, objective, leader, checkpoint,
				!presentVillages.isEmpty())) {
			instance.objectiveProgress = Math.max(0, instance.objectiveProgress - 10);
			return;
		}
		// Progress grows only while exactly one village is present. Empty or contested ground
		// decays it by 10. For example, target 100 takes five uncontested calls from 0.
		if (presentVillages.size() == 1) {
			instance.objectiveProgress += 20;
			// The winner is whichever village last held the point alone.
			instance.winnerVillage = presentVillages.iterator().next();
		} else
			instance.objectiveProgress = Math.max(0, instance.objectiveProgress - 10);
		if (instance.objectiveProgress >= objective.target)
			advance(world, data, instance, leader);
	}

	private static void creditSurvivalPresence(ServerWorld world, VillageMissionInstance instance,
			VillageMissionDefinition.Objective objective) {
		BlockPos anchor = null;
		if (!objective.route.isEmpty()) {
			VillageMissionDefinition.Point point = objective.route.get(objective.route.size() - 1);
			if (!sameDimension(world, point))
				return;
			anchor = routeActivationPoint(world, point, 4);
			if (anchor == null)
				return;
		}
		for (VillageMissionInstance.Participant participant : instance.participants.values()) {
			if (participant.state != VillageMissionTypes.ParticipantState.ACTIVE)
				continue;
			ServerPlayerEntity player = world.func_73046_m().func_184103_al()
					.func_177451_a(participant.playerId);
			if (player == null || player.func_71121_q() != world)
				continue;
			// With no route, every active participant in this world is credited. Otherwise only
			// those within radius are. Math.max gives at least one action without raising larger
			// counts.
			if (anchor == null || !(player.func_70092_e(anchor.func_177958_n() + 0.5D, anchor.func_177956_o(),
					anchor.func_177952_p() + 0.5D) > objective.radius * objective.radius))
				participant.meaningfulActions = Math.max(1, participant.meaningfulActions);
		}
	}

	private static boolean creditEscortCheckpoint(ServerWorld world, VillageMissionInstance instance,
			ShinobiNpcEntity.CustomEntity escort) {
		boolean changed = false;
		for (VillageMissionInstance.Participant participant : instance.participants.values()) {
			if (participant.state != VillageMissionTypes.ParticipantState.ACTIVE)
				continue;
			ServerPlayerEntity player = world.func_73046_m().func_184103_al()
					.func_177451_a(participant.playerId);
			// Compared as a squared distance, like the radius checks above, 1600 is a 40-block
			// reach.
			if (player == null || player.func_71121_q() != world || player.func_70068_e(escort) > 1600.0D)
				continue;
			// The cap prevents overflow, and changed is set only when some count actually rose.
			if (participant.meaningfulActions < Integer.MAX_VALUE) {
				participant.meaningfulActions++;
				changed = true;
			}
		}
		return changed;
	}
}
