/*
 * Advances village mission objectives each time a tick method is called, and keeps contact actors
 * and objective props in step with the saved mission state. Reach and interaction objectives walk
 * a route: when an active participant is within the objective radius of the current point and its
 * checkpoint encounter is cleared, routeIndex moves forward. At the last point, an interaction
 * objective materializes a contact NPC or a prop. A MissionActorState tracks that target, and its
 * lifecycle and generation gate every spawn attempt. The public adopt and validate methods
 * reconcile loaded or newly admitted entities with the instance's actor set. They clear
 * objectiveActivated so a later tick rebuilds the target.
 */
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
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;

public final class VillageMissionEngine {
	/**
	 * Search radius handed to routeActivationPoint when it turns a route point into the block
	 * players must approach. When that call returns null, the calling tick stops without progress.
	 */
	private static final int ROUTE_VALIDATION_RADIUS = 4;

	/**
	 * Marks every event bound to this instance as COMPLETED and stamps it with the outcome's enum
	 * name. Events are matched on their stored Instance UUID, and compounds without that key are
	 * skipped. Each edited compound is written back with putEvent under its original id.
	 */
	private static void updateEventOutcome(VillageMissionSavedData data, VillageMissionInstance instance,
			VillageMissionTypes.Outcome outcome) {
		CompoundNBT events = data.eventsSnapshot();
		for (String id : events.func_150296_c()) {
			CompoundNBT e = events.func_74775_l(id);
			if (e.func_186855_b("Instance") && instance.instanceId.equals(e.func_186857_a("Instance"))) {
				e.func_74778_a("State", "COMPLETED");
				e.func_74778_a("Outcome", outcome.name());
				data.putEvent(id, e);
			}
		}
	}

	/**
	 * Moves at most one route point per call. The first qualifying participant in range decides
	 * the result, and every branch returns after that player. Once routeIndex passes the last
	 * point, the mission advances.
	 */
	private static void tickReach(ServerWorld world, VillageMissionSavedData data, VillageMissionInstance instance,
			VillageMissionDefinition.Objective objective, ServerPlayerEntity leader) {
		// Clamps routeIndex to the last point, so an index past the end still reads a real point.
		// For example, routeIndex 5 on a 3-point route reads point 2.
		int index = Math.min(instance.routeIndex, objective.route.size() - 1);
		VillageMissionDefinition.Point point = objective.route.get(index);
		if (!sameDimension(world, point))
			return;
		BlockPos activation = routeActivationPoint(world, point, ROUTE_VALIDATION_RADIUS);
		if (activation == null)
			return;
		// Targets the horizontal centre of the activation block, at its floor height.
		double px = activation.func_177958_n() + 0.5D, py = activation.func_177956_o(),
				pz = activation.func_177952_p() + 0.5D;
		for (VillageMissionInstance.Participant participant : instance.participants.values()) {
			ServerPlayerEntity player = world.func_73046_m().func_184103_al().func_177451_a(participant.playerId);
			// Skips players who are offline, in another world, removed, not alive or spectating,
			// and participants whose state is not ACTIVE.
			if (player == null || player.field_70170_p != world || player.field_70128_L || !player.func_70089_S()
					|| player.func_175149_v() || participant.state != VillageMissionTypes.ParticipantState.ACTIVE)
				continue;
			// Compares squared distances, so no square root is taken. A radius of 6 allows a
			// squared distance of up to 36.
			if (player.func_70092_e(px, py, pz) > objective.radius * objective.radius)
				continue;
			// An uncleared checkpoint encounter stops the whole tick. Other nearby players are not
			// tried, and the route does not move.
			if (!checkpointEncounterCleared(world, instance, objective, leader, index, true))
				return;
			participant.meaningfulActions++;
			instance.routeIndex++;
			// objectiveProgress mirrors the number of route points reached.
			instance.objectiveProgress = instance.routeIndex;
			if (instance.routeIndex >= objective.route.size())
				advance(world, data, instance, leader);
			return;
		}
	}

	/**
	 * Runs in two phases. Every point before the last is a checkpoint that works like a reach step
	 * but never advances the mission. The last point is where the interaction target is spawned or
	 * withdrawn.
	 */
	private static void tickInteraction(ServerWorld world, VillageMissionSavedData data,
			VillageMissionInstance instance, VillageMissionDefinition.Objective objective,
			ServerPlayerEntity leader) {
		// An empty route has no final point, so there is nothing to drive.
		if (objective.route.isEmpty())
			return;
		int lastIndex = objective.route.size() - 1;
		if (instance.routeIndex < lastIndex) {
			VillageMissionDefinition.Point checkpoint = objective.route.get(instance.routeIndex);
			if (!sameDimension(world, checkpoint))
				return;
			BlockPos activation = routeActivationPoint(world, checkpoint, ROUTE_VALIDATION_RADIUS);
			if (activation == null)
				return;
			for (VillageMissionInstance.Participant participant : instance.participants.values()) {
				ServerPlayerEntity player = world.func_73046_m().func_184103_al().func_177451_a(participant.playerId);
				if (player == null || player.field_70170_p != world || player.field_70128_L || !player.func_70089_S()
						|| player.func_175149_v() || participant.state != VillageMissionTypes.ParticipantState.ACTIVE)
					continue;
				if (player.func_70092_e(activation.func_177958_n() + 0.5D, activation.func_177956_o(),
						activation.func_177952_p() + 0.5D) > objective.radius * objective.radius)
					continue;
				if (!checkpointEncounterCleared(world, instance, objective, leader, instance.routeIndex, true))
					return;
				participant.meaningfulActions++;
				instance.routeIndex++;
				instance.objectiveProgress = instance.routeIndex;
				// Marks the saved data dirty so the new route position is kept.
				data.func_76185_a();
				return;
			}
			// No qualifying participant was in range of the checkpoint this call.
			return;
		}

		VillageMissionDefinition.Point point = objective.route.get(lastIndex);
		// Near the final point, proximity uses activationRadius rather than radius.
		if (!sameDimension(world, point) || !participantNearRoutePoint(world, instance, point, objective.activationRadius))
			return;
		// While the last checkpoint's encounter is still open, the interaction target is
		// withdrawn, so it cannot be used during the fight.
		if (!checkpointEncounterCleared(world, instance, objective, leader, lastIndex, true)) {
			deactivateInteractionTarget(world, instance, objective);
			return;
		}
		ensureInteractionTarget(world, instance, objective, leader, point);
	}

	/**
	 * Runs the encounter check against the route's last index. It returns false for a null
	 * objective or an empty route, so get is never called on an empty list.
	 */
	private static boolean finalInteractionCheckpointEncounterCleared(ServerWorld world,
			VillageMissionInstance instance, VillageMissionDefinition.Objective objective,
			ServerPlayerEntity leader, boolean activate) {
		return objective != null && !objective.route.isEmpty()
				&& checkpointEncounterCleared(world, instance, objective, leader, objective.route.size() - 1, activate);
	}

	/**
	 * Cancels pending interactions and discards the current target. The lookup key depends on the
	 * resolved action: the contact actor key for CONTACT, and the prop key otherwise.
	 * objectiveActivated ends false even when no entity was found.
	 */
	private static void deactivateInteractionTarget(ServerWorld world, VillageMissionInstance instance,
			VillageMissionDefinition.Objective objective) {
		if (world == null || instance == null || objective == null) {
			return;
		}
		VillageMissionInteractionService.cancelInstance(instance.instanceId);
		Entity current = findInteractionEntity(world, instance, objective.id);
		String key = resolvedInteractionAction(objective) == VillageMissionTypes.InteractionAction.CONTACT
				? interactionActorKey(objective) : VillageMissionSpawnRoster.propKey(objective);
		VillageMissionInstance.MissionActorState state = instance.actorState(key);
		if (current != null) {
			instance.actors.remove(current.func_110124_au());
			current.func_70106_y();
			// The state is marked missing only when it still counted the discarded entity as
			// ACTIVE.
			if (state != null && state.lifecycle == VillageMissionInstance.ActorLifecycle.ACTIVE) {
				VillageMissionMaterialization.markMissing(state, world.func_82737_E());
			}
		}
		instance.objectiveActivated = false;
	}

	/**
	 * Ensures the final-point target exists and matches the objective. A contact NPC is spawned
	 * through the encounter spawner, and any other action uses an objective prop. Each early
	 * return leaves objectiveActivated false.
	 */
	private static void ensureInteractionTarget(ServerWorld world, VillageMissionInstance instance,
			VillageMissionDefinition.Objective objective, ServerPlayerEntity leader,
			VillageMissionDefinition.Point point) {
		VillageMissionTypes.InteractionAction action = resolvedInteractionAction(objective);
		if (action == VillageMissionTypes.InteractionAction.CONTACT) {
			// The flag is cleared first, so any failed step below leaves the objective inactive.
			instance.objectiveActivated = false;
			String contactKey = interactionActorKey(objective);
			ShinobiNpcEntity.CustomEntity actor = findActor(world, instance, contactKey);
			if (actor == null) {
				ShinobiNpcTemplate template = ShinobiNpcTemplateRegistry.find("village_mission_contact");
				if (template == null)
					return;
				VillageMissionInstance.MissionActorState state = instance.actorState(contactKey,
						objective.id, template.getId(), "allied");
				// Spawning is refused when the materialization rules forbid a new attempt,
				// including when this contact was recorded as killed.
				if (!VillageMissionMaterialization.canAttempt(state,
						instance.isActorKilled(objective.id, contactKey), world.func_82737_E()))
					return;
				if (!claimMaterializationAttempt(world, instance))
					return;
				// Health is read before beginAttempt so that a value recorded for an earlier actor
				// can be restored on the new one.
				float preservedHealth = state.health;
				VillageMissionMaterialization.beginAttempt(state, world.func_82737_E(), 20L);
				BlockPos anchor = new BlockPos(point.x, point.y, point.z);
				ShinobiEncounterSpawner.MissionActorSpawnRequest request =
						ShinobiEncounterSpawner.missionActorRequest(world, leader, template,
										VillageMissionDifficulty.effectiveNpcLevel(instance.definition, leader),
										"village_mission_contact", instance.instanceId, objective.id, contactKey,
										"allied", state.generation, false)
								.withAuthoredPosition(anchor).withLocalSearch(anchor, 8)
								.withFallbackIndex(0)
								.withAttemptOrdinal(Math.max(1, state.spawnAttempts));
				// Visibility and fallback placement are configured only when active participants
				// stand within activationRadius. The first one in the returned list becomes the
				// fallback reference.
				List<ServerPlayerEntity> participants = activeParticipantsWithin(world, instance, anchor,
						objective.activationRadius);
				if (!participants.isEmpty()) {
					request.withVisibilityParticipants(participants, anchor, objective.activationRadius);
					request.withParticipantFallback(participants.get(0), anchor, objective.activationRadius, 0);
				}
				ShinobiEncounterSpawner.MissionActorSpawnResult result =
						ShinobiEncounterSpawner.spawnMissionActorResult(request);
				actor = result.getActor();
				if (actor == null) {
					// On failure, the spawner's retry reason is recorded and the attempt
					// bookkeeping is adjusted, so the next try follows the materialization rules.
					VillageMissionMaterialization.rejectAttempt(state, result.retryReason());
					adjustRejectedMaterializationAttempt(state, result, world.func_82737_E());
					return;
				}
				// Restores the preserved health, capped at the new actor's maximum. A preserved 30
				// with a maximum of 20 gives 20. A value of zero or less keeps the spawned health.
				if (preservedHealth > 0.0F) {
					actor.func_70606_j(Math.min(actor.func_110138_aP(), preservedHealth));
				}
			}
			configureMissionContact(world, instance, objective, actor);
			instance.objectiveActivated = true;
			return;
		}

		Entity current = findInteractionEntity(world, instance, objective.id);
		String propKey = VillageMissionSpawnRoster.propKey(objective);
		// Prop state uses an empty template id and the "prop" faction, unlike the contact branch.
		VillageMissionInstance.MissionActorState state = instance.actorState(propKey, objective.id, "", "prop");
		Vector3d target = new Vector3d(point.x + 0.5D, point.y, point.z + 0.5D);
		if (current instanceof VillageMissionObjectivePropEntity && current.func_70089_S()) {
			VillageMissionObjectivePropEntity existing = (VillageMissionObjectivePropEntity) current;
			// A loaded prop whose placement check is pending stays inactive until its validation
			// delay has passed.
			if (isLoadedObjectivePropPlacementValidationPending(existing)
					&& !loadedObjectivePropValidationDelayElapsed(world, existing)) {
				instance.objectiveActivated = false;
				return;
			}
			VillageMissionObjectivePropPlacement.ExistingPropValidation placement =
					objectivePropPlacementStatus(world, instance, objective, existing);
			// When placement cannot be judged yet, the prop is quarantined and interactions are
			// cancelled, but the prop is kept.
			if (placement == VillageMissionObjectivePropPlacement.ExistingPropValidation.NOT_READY) {
				quarantineLoadedObjectivePropPlacement(existing, world.func_82737_E(), false);
				VillageMissionInteractionService.cancelInstance(instance.instanceId);
				instance.objectiveActivated = false;
				return;
			}
			// The prop is reused only if its action, visual, hold ticks and placement all match.
			// Any mismatch falls through to replacement below.
			if (existing.getInteractionAction() == action && existing.getInteractionVisual() == objective.interactionVisual
					&& existing.getHoldTicks() == objective.holdTicks
					&& placement == VillageMissionObjectivePropPlacement.ExistingPropValidation.VALID) {
				releaseLoadedObjectivePropPlacementQuarantine(existing);
				observeObjectiveProp(world, instance, existing, state);
				instance.objectiveActivated = true;
				return;
			}
		} else if (current != null
				&& !VillageMissionObjectivePropPlacement.isValidationRegionReady(world, target)) {
			instance.objectiveActivated = false;
			return;
		}
		// Removes the entity that failed the checks above, so at most one target remains.
		if (current != null) {
			instance.actors.remove(current.func_110124_au());
			current.func_70106_y();
			if (state.lifecycle == VillageMissionInstance.ActorLifecycle.ACTIVE) {
				VillageMissionMaterialization.markMissing(state, world.func_82737_E());
			}
		}
		// A state still ACTIVE at this point has no usable entity. It waits until a replacement is
		// allowed, then is marked missing so canAttempt can pass.
		if (state.lifecycle == VillageMissionInstance.ActorLifecycle.ACTIVE) {
			if (!missingReplacementReady(world, state, world.func_82737_E()))
				return;
			VillageMissionMaterialization.markMissing(state, world.func_82737_E());
		}
		if (!VillageMissionMaterialization.canAttempt(state, false, world.func_82737_E()))
			return;
		VillageMissionMaterialization.beginAttempt(state, world.func_82737_E(), 20L);
		BlockPos anchor = new BlockPos(point.x, point.y, point.z);
		// Attributes the prop to the nearest active participant within activationRadius, which may
		// be none.
		ServerPlayerEntity attributedPlayer = nearestActiveParticipantWithin(world, instance, anchor,
				objective.activationRadius);
		VillageMissionObjectivePropEntity prop = VillageMissionInteractables.spawnProp(world, instance.instanceId,
				objective.id,
				action, objective.interactionVisual, objective.holdTicks, point.x, point.y, point.z, attributedPlayer,
				propKey, state.generation);
		if (prop != null) {
			observeObjectiveProp(world, instance, prop, state);
			instance.objectiveActivated = true;
		} else {
			VillageMissionMaterialization.rejectAttempt(state, "placement_or_admission");
		}
	}

	private static VillageMissionTypes.InteractionAction resolvedInteractionAction(
			VillageMissionDefinition.Objective objective) {
		// An explicit interactionAction wins. Otherwise DELIVER objectives resolve to CONTACT and
		// every other type resolves to TAKE.
		return objective.interactionAction == null
				? objective.type == VillageMissionTypes.ObjectiveType.DELIVER
						? VillageMissionTypes.InteractionAction.CONTACT : VillageMissionTypes.InteractionAction.TAKE
				: objective.interactionAction;
	}

	/**
	 * Returns the single entity that serves as the interaction target for an objective. Duplicates
	 * are discarded, and the chosen entity is kept in instance.actors.
	 */
	private static Entity findInteractionEntity(ServerWorld world, VillageMissionInstance instance,
			String objectiveId) {
		VillageMissionDefinition.Objective current = instance.currentObjective();
		if (current != null && objectiveId.equals(current.id)
				&& resolvedInteractionAction(current) == VillageMissionTypes.InteractionAction.CONTACT) {
			// A contact objective is looked up by its actor key rather than by scanning the actor
			// set.
			return findActor(world, instance, interactionActorKey(current));
		}
		// Gathers loaded, living interactables from the actor set that carry both this instance id
		// and this objective id. The scan runs over a copy because entries are removed later in
		// the method.
		Map<UUID, Entity> candidates = new LinkedHashMap<>();
		for (UUID uuid : new ArrayList<>(instance.actors)) {
			Entity entity = world.func_217461_a(uuid);
			if (entity != null && entity.func_70089_S() && VillageMissionInteractables.isInteractable(entity)
					&& instance.instanceId.equals(VillageMissionInteractables.instanceId(entity))
					&& objectiveId.equals(VillageMissionInteractables.objectiveId(entity))) {
				candidates.put(entity.func_110124_au(), entity);
			}
		}
		// A prop state exists only when the objective is the current non-contact one. In every
		// other case it stays null, and every prop candidate is discarded below.
		VillageMissionInstance.MissionActorState propState = current != null && objectiveId.equals(current.id)
				&& resolvedInteractionAction(current) != VillageMissionTypes.InteractionAction.CONTACT
						? instance.actorState(VillageMissionSpawnRoster.propKey(current), current.id, "", "prop") : null;
		for (Entity entity : new ArrayList<>(candidates.values())) {
			if (entity instanceof VillageMissionObjectivePropEntity
					&& (propState == null || !canAdoptMaterialization(entity, propState))) {
				candidates.remove(entity.func_110124_au());
				instance.actors.remove(entity.func_110124_au());
				entity.func_70106_y();
			}
		}
		List<Entity> sorted = new ArrayList<>(candidates.values());
		if (!sorted.isEmpty()) {
			// Orders props before other interactables, then by UUID string. This makes the
			// survivor deterministic when several candidates exist.
			sorted.sort((left, right) -> {
				int leftPriority = left instanceof VillageMissionObjectivePropEntity ? 0 : 1;
				int rightPriority = right instanceof VillageMissionObjectivePropEntity ? 0 : 1;
				if (leftPriority != rightPriority)
					return Integer.compare(leftPriority, rightPriority);
				return left.func_110124_au().toString().compareTo(right.func_110124_au().toString());
			});
			// The first entry survives, and every later duplicate is removed from the actor set
			// and the world.
			Entity selected = sorted.get(0);
			for (int index = 1; index < sorted.size(); index++) {
				instance.actors.remove(sorted.get(index).func_110124_au());
				sorted.get(index).func_70106_y();
			}
			if (!instance.actors.contains(selected.func_110124_au())) {
				instance.actors.add(selected.func_110124_au());
			}
			if (selected instanceof VillageMissionObjectivePropEntity) {
				VillageMissionDefinition.Objective objective = current;
				// A prop may only serve the current objective. Otherwise it is removed and no
				// target is returned.
				if (objective == null || !objectiveId.equals(objective.id)) {
					selected.func_70106_y();
					return null;
				}
				observeObjectiveProp(world, instance, (VillageMissionObjectivePropEntity) selected, propState);
			}
			return selected;
		}
		return null;
	}

	/**
	 * Tracks a loaded legacy marker that belongs to the current non-contact
	 * interact or deliver objective, and resets the objective so that it is
	 * activated again.
	 */
	public static boolean adoptLoadedLegacyMarker(ServerWorld world, Entity entity) {
		// The entity must be a legacy interactable loaded in this same world.
		if (world == null || entity == null || entity.field_70170_p != world
				|| !VillageMissionInteractables.isLegacyInteractable(entity)) {
			return false;
		}
		VillageMissionSavedData data = VillageMissionSavedData.get(world);
		VillageMissionInstance instance = data.getInstance(VillageMissionInteractables.instanceId(entity));
		VillageMissionDefinition.Objective current = instance == null || instance.isTerminal()
				? null : instance.currentObjective();
		// Requires a current objective with the marker's objective id, a non-empty route, and an
		// explicit non-contact action. The type must be INTERACT or DELIVER. An objective whose
		// action is left null is refused here, although resolvedInteractionAction would resolve
		// it.
		if (current == null || !current.id.equals(VillageMissionInteractables.objectiveId(entity))
				|| current.route.isEmpty() || current.interactionAction == null
				|| current.interactionAction == VillageMissionTypes.InteractionAction.CONTACT
				|| current.type != VillageMissionTypes.ObjectiveType.INTERACT
						&& current.type != VillageMissionTypes.ObjectiveType.DELIVER) {
			return false;
		}
		if (!instance.actors.contains(entity.func_110124_au())) {
			instance.actors.add(entity.func_110124_au());
		}
		// Cancels pending interactions and clears the activation flag, so the next interaction
		// tick re-evaluates the target with this marker tracked.
		VillageMissionInteractionService.cancelInstance(instance.instanceId);
		instance.objectiveActivated = false;
		data.func_76185_a();
		return true;
	}

	/**
	 * Accepts a prop that is still being admitted only while the current
	 * objective's materialization slot is neither active nor dead and matches
	 * the prop's materialization key and generation.
	 */
	public static boolean validateNewObjectivePropAdmission(ServerWorld world,
			VillageMissionObjectivePropEntity prop) {
		// Only props still in admission, with a current identity and loaded in this world, are
		// considered.
		if (world == null || prop == null || prop.field_70170_p != world
				|| !VillageMissionInteractables.isAdmissionInProgress(prop)
				|| !VillageMissionInteractionService.isPropIdentityCurrent(prop)) {
			return false;
		}
		VillageMissionInstance instance = VillageMissionSavedData.get(world)
				.getInstance(prop.getMissionInstanceId());
		VillageMissionDefinition.Objective objective = instance == null
				? null : instance.currentObjective();
		if (objective == null || !objective.id.equals(prop.getMissionObjectiveId())) {
			return false;
		}
		VillageMissionInstance.MissionActorState state =
				instance.actorState(VillageMissionSpawnRoster.propKey(objective));
		// The slot must not already be filled (ACTIVE) or finished (DEAD). The prop's
		// materialization key may equal either the raw state key or the composed actor identity.
		// The generation must match exactly, so a prop from an older attempt is refused.
		return state != null
				&& state.lifecycle != VillageMissionInstance.ActorLifecycle.ACTIVE
				&& state.lifecycle != VillageMissionInstance.ActorLifecycle.DEAD
				&& (state.key.equals(VillageMissionInteractables.materializationKey(prop))
						|| VillageMissionInstance.actorIdentity(state.objectiveId, state.key)
								.equals(VillageMissionInteractables.materializationKey(prop)))
				&& state.generation == VillageMissionInteractables.materializationGeneration(prop);
	}

	/**
	 * Adopts a loaded prop for the current objective and quarantines its
	 * placement until it is validated again. A prop whose materialization
	 * identity conflicts with the current objective is removed from the
	 * instance's actor set.
	 */
	public static boolean adoptLoadedObjectiveProp(ServerWorld world,
			VillageMissionObjectivePropEntity prop) {
		if (world == null || prop == null || prop.field_70170_p != world
				|| !VillageMissionInteractionService.isPropIdentityCurrent(prop)) {
			return false;
		}
		VillageMissionSavedData data = VillageMissionSavedData.get(world);
		VillageMissionInstance instance = data.getInstance(prop.getMissionInstanceId());
		if (instance == null || instance.isTerminal()) {
			return false;
		}
		VillageMissionDefinition.Objective objective = instance.currentObjective();
		if (objective == null || !objective.id.equals(prop.getMissionObjectiveId())) {
			return false;
		}
		VillageMissionInstance.MissionActorState state =
				instance.actorState(VillageMissionSpawnRoster.propKey(objective), objective.id, "", "prop");
		// When the identities conflict, the state is marked missing only if it was ACTIVE and
		// pointed at no entity or at this prop. That frees the slot for a replacement. The prop is
		// dropped from the actor set but not removed from the world here.
		if (!canAdoptMaterialization(prop, state)) {
			if (state.lifecycle == VillageMissionInstance.ActorLifecycle.ACTIVE
					&& (state.entityId == null || state.entityId.equals(prop.func_110124_au()))) {
				VillageMissionMaterialization.markMissing(state, world.func_82737_E());
			}
			instance.actors.remove(prop.func_110124_au());
			data.func_76185_a();
			return false;
		}
		observeObjectiveProp(world, instance, prop, state);
		// The adopted prop starts quarantined, so ensureInteractionTarget must validate its
		// placement before the objective reactivates.
		quarantineLoadedObjectivePropPlacement(prop, world.func_82737_E(), true);
		VillageMissionInteractionService.cancelInstance(instance.instanceId);
		instance.objectiveActivated = false;
		data.func_76185_a();
		return true;
	}

	/**
	 * Builds the contact actor key that deactivateInteractionTarget, ensureInteractionTarget and
	 * findInteractionEntity share. For example, objective id "meet" gives "interaction_meet".
	 */
	private static String interactionActorKey(VillageMissionDefinition.Objective objective) {
		return "interaction_" + objective.id;
	}

	/**
	 * Scores control of the last route point. Progress rises only while exactly one village holds
	 * it.
	 */
	private static void tickCapture(ServerWorld world, VillageMissionSavedData data,
			VillageMissionInstance instance, VillageMissionDefinition.Objective objective,
			ServerPlayerEntity leader) {
		VillageMissionDefinition.Point anchorPoint = objective.route.get(objective.route.size() - 1);
		if (!sameDimension(world, anchorPoint))
			return;
		Set<String> presentVillages = new HashSet<>();
		BlockPos anchor = routeActivationPoint(world, anchorPoint, ROUTE_VALIDATION_RADIUS);
		if (anchor == null)
			return;
		double px = anchor.func_177958_n() + 0.5D, py = anchor.func_177956_o(), pz = anchor.func_177952_p() + 0.5D;
		// Each active participant in range earns a meaningful action on every call, even if
		// progress later falls.
		for (VillageMissionInstance.Participant participant : instance.participants.values()) {
			ServerPlayerEntity player = world.func_73046_m().func_184103_al().func_177451_a(participant.playerId);
			if (player == null || player.field_70170_p != world || player.field_70128_L || !player.func_70089_S()
					|| player.func_175149_v() || participant.state != VillageMissionTypes.ParticipantState.ACTIVE)
				continue;
			if (player.func_70092_e(px, py, pz) <= objective.radius * objective.radius) {
				participant.meaningfulActions++;
				presentVillages.add(participant.village);
			}
		}
		int lastIndex = objective.route.size() - 1;
		// The encounter is activated only when someone is present. While it stays uncleared,
		// progress decays by 10 and never drops below 0.
		if (!checkpointEncounterCleared(world, instance, objective, leader, lastIndex,
				!presentVillages.isEmpty())) {
			instance.objectiveProgress = Math.max(0, instance.objectiveProgress - 10);
			return;
		} else if (presentVillages.size() == 1) {
			instance.objectiveProgress += 20;
			instance.winnerVillage = presentVillages.iterator().next();
		} else
			instance.objectiveProgress = Math.max(0, instance.objectiveProgress - 10);
		if (instance.objectiveProgress >= objective.target)
			advance(world, data, instance, leader);
	}

	/**
	 * Credits active participants for being present, by raising meaningfulActions to at least 1
	 * rather than adding to it. An empty route means there is no anchor, so position does not
	 * matter.
	 */
	private static void creditSurvivalPresence(ServerWorld world, VillageMissionInstance instance,
			VillageMissionDefinition.Objective objective) {
		BlockPos anchor = null;
		if (!objective.route.isEmpty()) {
			VillageMissionDefinition.Point point = objective.route.get(objective.route.size() - 1);
			if (!sameDimension(world, point))
				return;
			anchor = routeActivationPoint(world, point, ROUTE_VALIDATION_RADIUS);
			if (anchor == null)
				return;
		}
		for (VillageMissionInstance.Participant participant : instance.participants.values()) {
			if (participant.state != VillageMissionTypes.ParticipantState.ACTIVE)
				continue;
			ServerPlayerEntity player = world.func_73046_m().func_184103_al().func_177451_a(participant.playerId);
			// Only the world match is checked here, so a player's alive or spectator state does
			// not affect the credit.
			if (player == null || player.func_71121_q() != world)
				continue;
			// A null anchor credits every active participant in this world. Otherwise the negated
			// comparison credits players inside the radius, including players exactly on it.
			if (anchor == null
					|| !(player.func_70092_e(anchor.func_177958_n() + 0.5D, anchor.func_177956_o(),
							anchor.func_177952_p() + 0.5D) > objective.radius * objective.radius)) {
				participant.meaningfulActions = Math.max(1, participant.meaningfulActions);
			}
		}
	}

}
