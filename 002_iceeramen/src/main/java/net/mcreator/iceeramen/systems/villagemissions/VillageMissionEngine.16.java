package net.mcreator.iceeramen.systems.villagemissions;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
import net.mcreator.iceeramen.systems.jutsu.CombatControlStatusSystem;
import net.mcreator.iceeramen.systems.missions.ShinobiEncounterSpawner;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplate;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplateRegistry;
import net.mcreator.iceeramen.systems.movement.ChakraClimbSystem;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

public final class VillageMissionEngine {

	/**
	 * Keeps an actor across objective changes if it is the retaining escort of this objective, the
	 * protect target of the next objective, or persistent in any objective up to and including the
	 * current one. An empty objective actor key means "escort".
	 */
	private static boolean retainsActor(VillageMissionInstance instance, VillageMissionDefinition.Objective objective,
			String actorKey) {
		if (instance == null || objective == null || actorKey == null || actorKey.isEmpty())
			return false;
		String escortKey = objective.actorKey.isEmpty() ? "escort" : objective.actorKey;
		if (objective.retainActor && actorKey.equals(escortKey))
			return true;
		int completedIndex = instance.objectiveIndex;
		// The next objective's protect target must survive the current objective, or there would
		// be nothing left to protect.
		if (completedIndex + 1 < instance.definition.objectives.size()
				&& actorKey.equals(instance.definition.objectives.get(completedIndex + 1).protectActor))
			return true;
		// Bounded by both the current index and the list size, so an index past the end cannot
		// throw.
		for (int index = 0; index <= completedIndex && index < instance.definition.objectives.size(); index++) {
			if (persistentActor(instance.definition.objectives.get(index), actorKey))
				return true;
		}
		return false;
	}

	private static boolean persistentActor(VillageMissionDefinition.Objective objective, String actorKey) {
		for (VillageMissionDefinition.ActorSpec actor : objective.actors) {
			// Also matches numbered variants: key "guard" matches "guard_2" but not "guardian".
			if (actor.persistent && (actor.key.equals(actorKey) || actorKey.startsWith(actor.key + "_")))
				return true;
		}
		return false;
	}

	/**
	 * Cancels pending interactions first, then removes every entity the instance knows of. Ids
	 * come from both the actor set and the actor states, because either can hold an id the other
	 * lacks.
	 */
	private static void cleanup(VillageMissionInstance instance, MinecraftServer server) {
		VillageMissionInteractionService.cancelInstance(instance.instanceId);
		Set<UUID> knownIds = new HashSet<>(instance.actors);
		for (VillageMissionInstance.MissionActorState state : instance.actorStates.values()) {
			if (state.entityId != null)
				knownIds.add(state.entityId);
		}
		// Every world is searched because no dimension is stored with the ids.
		for (ServerWorld world : server.func_212370_w()) {
			for (UUID id : knownIds) {
				Entity entity = world.func_217461_a(id);
				// Route traversal is switched off before removal, while the entity is still
				// reachable.
				if (entity instanceof LivingEntity)
					ChakraClimbSystem.disableNpcRouteTraversal((LivingEntity) entity);
				if (entity != null)
					entity.func_70106_y();
			}
		}
		// Clearing ids afterwards keeps states from pointing at removed entities.
		instance.actors.clear();
		for (VillageMissionInstance.MissionActorState state : instance.actorStates.values()) {
			state.entityId = null;
		}
	}

	/**
	 * Empty unless the escort is alive in this world and inside the checkpoint radius. Result is
	 * sorted by distance to the checkpoint, then by UUID, so the order is stable between ticks.
	 */
	private static List<ServerPlayerEntity> eligibleEscortAmbushParticipants(ServerWorld world,
			VillageMissionInstance instance, ShinobiNpcEntity.CustomEntity escort, BlockPos checkpointAnchor,
			double activationRadius) {
		List<ServerPlayerEntity> eligible = new ArrayList<>();
		if (world == null || instance == null || escort == null || !escort.func_70089_S() || escort.field_70128_L
				|| escort.field_70170_p != world || checkpointAnchor == null)
			return eligible;
		// Block centre at foot height: anchor (10, 64, -3) gives (10.5, 64, -2.5).
		double checkpointX = checkpointAnchor.func_177958_n() + 0.5D;
		double checkpointY = checkpointAnchor.func_177956_o();
		double checkpointZ = checkpointAnchor.func_177952_p() + 0.5D;
		// A negative radius is clamped to 0, which admits only an exact-position match.
		double checkpointRadius = Math.max(0.0D, activationRadius);
		double checkpointRadiusSq = checkpointRadius * checkpointRadius;
		if (escort.func_70092_e(checkpointX, checkpointY, checkpointZ) > checkpointRadiusSq)
			return eligible;
		// Participants must also stay within 40 blocks of the escort.
		double escortRadiusSq = 40.0D * 40.0D;
		for (VillageMissionInstance.Participant participant : instance.participants.values()) {
			if (participant.state != VillageMissionTypes.ParticipantState.ACTIVE)
				continue;
			ServerPlayerEntity player = world.func_73046_m().func_184103_al().func_177451_a(participant.playerId);
			if (player == null || player.field_70170_p != world || player.field_70128_L || !player.func_70089_S()
					|| player.func_175149_v())
				continue;
			// The player has to be inside the checkpoint radius as well.
			if (player.func_70092_e(checkpointX, checkpointY, checkpointZ) > checkpointRadiusSq)
				continue;
			if (player.func_70068_e(escort) <= escortRadiusSq)
				eligible.add(player);
		}
		eligible.sort((left, right) -> {
			int distance = Double.compare(left.func_70092_e(checkpointX, checkpointY, checkpointZ),
					right.func_70092_e(checkpointX, checkpointY, checkpointZ));
			if (distance != 0)
				return distance;
			return left.func_110124_au().compareTo(right.func_110124_au());
		});
		return eligible;
	}

	/**
	 * Null when no live, non-spectating active participant is in this world. With equal distances,
	 * the first participant found wins because the comparison is strict.
	 */
	private static ServerPlayerEntity nearestActiveParticipant(ServerWorld world, VillageMissionInstance instance,
			BlockPos reference) {
		if (world == null || instance == null || reference == null)
			return null;
		ServerPlayerEntity nearest = null;
		double nearestDistanceSq = Double.MAX_VALUE;
		double x = reference.func_177958_n() + 0.5D;
		double y = reference.func_177956_o();
		double z = reference.func_177952_p() + 0.5D;
		for (VillageMissionInstance.Participant participant : instance.participants.values()) {
			if (participant.state != VillageMissionTypes.ParticipantState.ACTIVE)
				continue;
			ServerPlayerEntity player = world.func_73046_m().func_184103_al().func_177451_a(participant.playerId);
			if (player == null || player.field_70170_p != world || player.field_70128_L || !player.func_70089_S()
					|| player.func_175149_v())
				continue;
			double distanceSq = player.func_70092_e(x, y, z);
			if (distanceSq < nearestDistanceSq) {
				nearest = player;
				nearestDistanceSq = distanceSq;
			}
		}
		return nearest;
	}

	/**
	 * The nearest participant is the only one that can pass the radius test, so checking it alone
	 * is enough. A non-finite or non-positive radius always gives null.
	 */
	private static ServerPlayerEntity nearestActiveParticipantWithin(ServerWorld world, VillageMissionInstance instance,
			BlockPos reference, double radius) {
		if (reference == null || !Double.isFinite(radius) || radius <= 0.0D)
			return null;
		ServerPlayerEntity participant = nearestActiveParticipant(world, instance, reference);
		if (participant == null)
			return null;
		double x = reference.func_177958_n() + 0.5D;
		double y = reference.func_177956_o();
		double z = reference.func_177952_p() + 0.5D;
		return participant.func_70092_e(x, y, z) <= radius * radius ? participant : null;
	}

	/**
	 * Horizontal distance only, so height differences never exclude a player. Ties are broken by
	 * the UUID string, not by UUID.compareTo as in the ambush list.
	 */
	private static List<ServerPlayerEntity> activeParticipantsWithin(ServerWorld world,
			VillageMissionInstance instance, BlockPos reference, double radius) {
		List<ServerPlayerEntity> eligible = new ArrayList<>();
		if (world == null || instance == null || reference == null || !Double.isFinite(radius) || radius <= 0.0D)
			return eligible;
		double x = reference.func_177958_n() + 0.5D;
		double z = reference.func_177952_p() + 0.5D;
		double radiusSq = radius * radius;
		for (VillageMissionInstance.Participant participant : instance.participants.values()) {
			if (participant.state != VillageMissionTypes.ParticipantState.ACTIVE)
				continue;
			ServerPlayerEntity player = world.func_73046_m().func_184103_al().func_177451_a(participant.playerId);
			if (player == null || player.field_70170_p != world || player.field_70128_L || !player.func_70089_S()
					|| player.func_175149_v())
				continue;
			if (horizontalDistanceSq(player.func_226277_ct_(), player.func_226281_cx_(), x, z) > radiusSq)
				continue;
			eligible.add(player);
		}
		eligible.sort((left, right) -> {
			int distance = Double.compare(
					horizontalDistanceSq(left.func_226277_ct_(), left.func_226281_cx_(), x, z),
					horizontalDistanceSq(right.func_226277_ct_(), right.func_226281_cx_(), x, z));
			if (distance != 0)
				return distance;
			return left.func_110124_au().toString().compareTo(right.func_110124_au().toString());
		});
		return eligible;
	}

	/**
	 * Squared XZ distance: (3, 0) to (0, 4) gives 9 + 16 = 25.
	 */
	static double horizontalDistanceSq(double firstX, double firstZ, double secondX, double secondZ) {
		double x = firstX - secondX;
		double z = firstZ - secondZ;
		return x * x + z * z;
	}

	/**
	 * Always at least 1. A missing state or zero attempts counts as the first attempt.
	 */
	private static int spawnAttemptOrdinal(VillageMissionInstance instance, String actorKey) {
		VillageMissionInstance.MissionActorState state = instance == null || actorKey == null
				? null : instance.actorState(actorKey);
		return state == null ? 1 : Math.max(1, state.spawnAttempts);
	}

	private static boolean escortAmbushHolding(VillageMissionInstance instance,
			VillageMissionDefinition.Objective objective) {
		// Clamped to the last route point. An empty route gives -1, so nothing is holding.
		int index = Math.min(instance.routeIndex, objective.route.size() - 1);
		return index >= 0 && checkpointEncounterStarted(instance, objective, index)
				&& VillageMissionSpawnRoster.checkpointRemaining(instance, objective, index) > 0;
	}

	/**
	 * True if the escort was ever materialized, is marked missing, or is active with a live entity
	 * id.
	 */
	private static boolean previouslyMaterializedEscort(VillageMissionInstance.MissionActorState state) {
		return state != null && (state.materializedAtTick > 0L
				|| state.lifecycle == VillageMissionInstance.ActorLifecycle.MISSING
				|| state.lifecycle == VillageMissionInstance.ActorLifecycle.ACTIVE && state.entityId != null);
	}

	private static boolean escortCatchUpDestinationAllowed(VillageMissionInstance instance,
			VillageMissionDefinition.Objective objective, double fromX, double fromZ, BlockPos destination) {
		if (instance.state != VillageMissionTypes.MissionState.ACTIVE || objective != instance.currentObjective()
				|| escortAmbushHolding(instance, objective) || objective.route.isEmpty())
			return false;
		int index = Math.min(instance.routeIndex, objective.route.size() - 1);
		VillageMissionDefinition.Point checkpoint = objective.route.get(index);
		// Checkpoints with an encounter use at least 18 blocks: activationRadius 12 gives 18, 24
		// gives 24.
		double radius = VillageMissionEncounterProfile.hasCheckpointEncounter(objective, index)
				? Math.max(18.0D, objective.activationRadius) : objective.radius;
		// A catch-up move must not carry the escort across the current checkpoint.
		return !VillageMissionEscortNavigation.crossesCheckpoint(fromX, fromZ,
				destination.func_177958_n() + 0.5D, destination.func_177952_p() + 0.5D,
				checkpoint.x, checkpoint.z, radius);
	}

	private static boolean tryEscortCatchUp(ServerWorld world, VillageMissionInstance instance,
			VillageMissionDefinition.Objective objective, ShinobiNpcEntity.CustomEntity escort,
			VillageMissionInstance.MissionActorState state, ServerPlayerEntity guide, BlockPos preferred) {
		long now = world.func_82737_E();
		// Pulls back a schedule more than one second ahead, so a stale far-future tick cannot
		// block catch-up indefinitely.
		if (state.escortNextCatchUpTick > now + 20L)
			// A scheduled tick too far ahead is pulled back to the current time.
			state.escortNextCatchUpTick = now;
		if (!VillageMissionEscortNavigation.catchUpDue(escort.func_70068_e(guide), now,
				state.escortFarSince, state.lastProgressTick, state.escortNextCatchUpTick))
			return false;
		// Only an active, unrooted escort that matches the tracked materialization is moved.
		if (escort.func_175446_cd() || CombatControlStatusSystem.isMovementRooted(escort)
				|| isLoadedPlacementValidationPending(escort)
				|| state.lifecycle != VillageMissionInstance.ActorLifecycle.ACTIVE
				|| !escort.func_110124_au().equals(state.entityId)
				|| !materializationGenerationMatches(escort, state))
			return false;
		// No catch-up while a checkpoint ambush is still holding the escort.
		if (escortAmbushHolding(instance, objective)) return false;

		// Set before the remaining checks, so a blocked destination, missing template or failed
		// relocation retries after 10 ticks.
		state.escortNextCatchUpTick = now + 10L;
		if (!escortCatchUpDestinationAllowed(instance, objective,
				escort.func_226277_ct_(), escort.func_226281_cx_(), preferred)) {
			state.escortFollowStatus = "return_to_checkpoint";
			state.escortCatchUpBlocker = "uncleared_checkpoint";
			return false;
		}
		ShinobiNpcTemplate template = ShinobiNpcTemplateRegistry.find(state.templateId);
		if (template == null) {
			state.escortCatchUpBlocker = "invalid_template";
			return false;
		}
		// Captured before relocation so every candidate is judged against the escort's pre-move
		// position.
		double fromX = escort.func_226277_ct_();
		double fromZ = escort.func_226281_cx_();
		// The attempt counter is incremented before the request is built, so the first catch-up
		// uses ordinal 1.
		ShinobiEncounterSpawner.MissionActorSpawnRequest request = ShinobiEncounterSpawner.missionActorRequest(
				world, guide, template, VillageMissionDifficulty.effectiveNpcLevel(instance.definition, guide),
				"village_mission_escort", instance.instanceId, objective.id, state.key, "allied",
				state.generation, false)
				.withEscortCatchUp(guide, preferred, candidate -> escortCatchUpDestinationAllowed(
						instance, objective, fromX, fromZ, candidate))
				.withAttemptOrdinal(++state.escortCatchUpAttempts);
		if (!ShinobiEncounterSpawner.relocateMissionActorVisible(request, escort)) {
			state.escortFollowStatus = "waiting_for_safe_catch_up";
			state.escortCatchUpBlocker = request.relocationFailure();
			return false;
		}
		clearEscortRecovery(escort);
		clearEscortPathRequest(escort);
		ChakraClimbSystem.disableNpcRouteTraversal(escort);
		// A successful move waits 20 ticks, twice the failure backoff.
		state.escortNextCatchUpTick = now + 20L;
		// -1 clears the far-since marker, so the far timer restarts from the next time the escort
		// falls behind.
		state.escortFarSince = -1L;
		state.escortCatchUpBlocker = "";
		state.escortFollowStatus = "caught_up";
		state.escortGuideDistance = escort.func_70032_d(guide);
		updateEscortActorLocation(state, escort.func_226277_ct_(), escort.func_226278_cu_(),
				escort.func_226281_cx_(), world.func_234923_W_().func_240901_a_().toString());
		updateEscortActorProgress(state, Math.sqrt(escort.func_70092_e(
				preferred.func_177958_n() + 0.5D, preferred.func_177956_o(),
				preferred.func_177952_p() + 0.5D)), now, 0);
		updateEscortLastProgress(instance, now);
		return true;
	}

	/**
	 * Unknown or empty failure codes fall back to the generic wording.
	 */
	public static String spawnWaitDescription(VillageMissionInstance.MissionActorState state) {
		if (state == null) return "";
		String reason = state.lastSpawnFailure;
		if ("spawn_scheduler_deferred".equals(reason)) return "Waiting for an NPC spawn turn";
		if ("chunk_unavailable".equals(reason)) return "Waiting for nearby terrain to load";
		if ("no_visible_position".equals(reason) || "no_eligible_visible_participant".equals(reason))
			return "Finding a visible NPC position nearby";
		if ("entity_admission_failed".equals(reason)) return "Retrying an NPC rejected by the server";
		return "Finding safe, visible ground for a missing NPC";
	}

	private static void adjustRejectedMaterializationAttempt(
			VillageMissionInstance.MissionActorState state,
			ShinobiEncounterSpawner.MissionActorSpawnResult result, long gameTime) {
		if (state == null || result == null) return;
		String reason = result.retryReason();
		// A scheduler deferral is not a real failure and retries on the next tick.
		if ("spawn_scheduler_deferred".equals(reason)) {
			VillageMissionMaterialization.deferSchedulerAttempt(state, gameTime, 1L);
			return;
		}
		// An invalid requirement waits 200 ticks. Other rejections retry after 4.
		VillageMissionMaterialization.rescheduleRejectedAttempt(state, gameTime,
				result.getOutcome() == ShinobiEncounterSpawner.MissionActorPlacementOutcome.REJECTED_INVALID_REQUIREMENT
						? 200L : 4L,
				reason);
	}

	/**
	 * A placed result always wins. Otherwise the higher-priority deferral is kept, and the current
	 * one is kept on a tie.
	 */
	private static ShinobiEncounterSpawner.MissionActorSpawnResult preferredDeferredSpawnResult(
			ShinobiEncounterSpawner.MissionActorSpawnResult current,
			ShinobiEncounterSpawner.MissionActorSpawnResult candidate) {
		if (candidate == null) return current;
		if (current == null || candidate.isPlaced()) return candidate;
		return deferredOutcomePriority(candidate.getOutcome())
				> deferredOutcomePriority(current.getOutcome()) ? candidate : current;
	}

	/**
	 * Higher means more informative about why placement failed. Any other outcome ranks 0.
	 */
	private static int deferredOutcomePriority(
			ShinobiEncounterSpawner.MissionActorPlacementOutcome outcome) {
		if (outcome == ShinobiEncounterSpawner.MissionActorPlacementOutcome.REJECTED_INVALID_REQUIREMENT)
			return 4;
		if (outcome == ShinobiEncounterSpawner.MissionActorPlacementOutcome.DEFERRED_CHUNK_UNAVAILABLE)
			return 3;
		if (outcome == ShinobiEncounterSpawner.MissionActorPlacementOutcome.DEFERRED_NO_SAFE_POSITION)
			return 2;
		if (outcome == ShinobiEncounterSpawner.MissionActorPlacementOutcome.DEFERRED_NO_VISIBLE_POSITION)
			return 1;
		return 0;
	}

	private static boolean participantNear(ServerWorld world, VillageMissionInstance instance, double x, double y,
			double z, double radius) {
		double radiusSq = radius * radius;
		for (VillageMissionInstance.Participant participant : instance.participants.values()) {
			if (participant.state != VillageMissionTypes.ParticipantState.ACTIVE)
				continue;
			ServerPlayerEntity player = world.func_73046_m().func_184103_al().func_177451_a(participant.playerId);
			if (player != null && player.field_70170_p == world && !player.field_70128_L && player.func_70089_S()
					&& !player.func_175149_v() && player.func_70092_e(x, y, z) <= radiusSq)
				return true;
		}
		return false;
	}

	/**
	 * True leaves the NPC as it is; false means it does not belong to a live mission. Non-mission
	 * and clan NPCs always return true. Village mission actors outside the overworld, with an
	 * unparsable instance id, or tied to a missing or finished instance return false.
	 */
	public static boolean reconcileLoadedMissionActor(ServerWorld world, ShinobiNpcEntity.CustomEntity npc) {
		// Clan mission actors and NPCs without a mission instance are left alone.
		if (world == null || npc == null)
			return true;
		if (ClanMissionSystem.isClanMissionActor(npc))
			return true;
		if (npc.getMissionInstanceId().isEmpty())
			return true;
		if (world.func_234923_W_() != World.field_234918_g_)
			return false;
		final UUID instanceId;
		try {
			instanceId = UUID.fromString(npc.getMissionInstanceId());
		} catch (IllegalArgumentException exception) {
			return false;
		}
		VillageMissionSavedData data = VillageMissionSavedData.get(world);
		VillageMissionInstance instance = data.getInstance(instanceId);
		if (instance == null || instance.isTerminal())
			return false;
		VillageMissionDefinition.Objective objective = instance.currentObjective();
		String actorKey = npc.getMissionRole();
		if (objective == null || actorKey.isEmpty() || !actorExpectedByObjective(instance, objective, actorKey))
			return false;
		VillageMissionSpawnRoster.Requirement currentRequirement =
				VillageMissionSpawnRoster.find(instance.definition, objective, actorKey);
		// Actors retained from an earlier objective may be adopted under the current one.
		boolean retainedFromEarlierObjective = currentRequirement != null
				&& currentRequirement.kind == VillageMissionSpawnRoster.Kind.RETAINED_NPC;
		// An NPC tagged for a different objective is accepted only when the current objective
		// retains it.
		if (!objective.id.equals(npc.getMissionObjectiveId()) && !retainedFromEarlierObjective)
			return false;
		VillageMissionInstance.MissionActorState state = instance.actorState(actorKey);
		String killedObjectiveId = state == null ? objective.id : state.objectiveId;
		if (instance.isActorKilled(killedObjectiveId, actorKey)
				|| state != null && state.lifecycle == VillageMissionInstance.ActorLifecycle.DEAD) {
			// A killed actor is dropped from the instance, and the saved data is marked dirty so
			// the removal persists.
			instance.actors.remove(npc.func_110124_au());
			data.func_76185_a();
			return false;
		}
		// No state yet: it is rebuilt from the NPC's own tags, and any team other than "hostile"
		// becomes "allied".
		if (state == null)
			state = instance.actorState(actorKey, npc.getMissionObjectiveId(), npc.getTemplateId(),
					"hostile".equals(npc.getEncounterTeamId()) ? "hostile" : "allied");
		if (!canAdoptMaterialization(npc, state)) {
			instance.actors.remove(npc.func_110124_au());
			data.func_76185_a();
			return false;
		}
		// Only NPCs restored from saved data go on to be retagged, registered and quarantined.
		// Freshly spawned ones stop here.
		if (!npc.wasLoadedFromSavedData())
			return true;

		// Move the loaded NPC onto the current objective and team when they differ.
		String templateId = npc.getTemplateId();
		String team = "hostile".equals(npc.getEncounterTeamId()) ? "hostile" : "allied";
		String objectiveId = objective.id;
		if (!objectiveId.equals(npc.getMissionObjectiveId()) || !team.equals(npc.getEncounterTeamId())) {
			npc.setMissionContext(instance.instanceId, objectiveId, actorKey, team);
			state = instance.actorState(actorKey, objectiveId, templateId, team);
			// Generation is at least 1 even for a newly created state.
			tagMaterialization(npc, actorKey, Math.max(1, state.generation));
		}
		// The interaction contact is configured as a contact. Every other actor is registered, and
		// the escort is configured first.
		if ((objective.type == VillageMissionTypes.ObjectiveType.INTERACT
				|| objective.type == VillageMissionTypes.ObjectiveType.DELIVER)
				&& actorKey.equals(interactionActorKey(objective))) {
			configureMissionContact(world, instance, objective, npc);
		} else {
			String escortKey = objective.actorKey.isEmpty() ? "escort" : objective.actorKey;
			if (objective.type == VillageMissionTypes.ObjectiveType.ESCORT
					&& actorKey.equals(escortKey)) {
				configureMissionEscort(instance, objective, npc);
			}
			registerActor(world, instance, npc, objectiveId, actorKey, templateId, team);
		}
		// Quarantined at the current tick so its loaded position is validated before it is moved.
		quarantineLoadedActorPlacement(npc, world.func_82737_E());
		data.func_76185_a();
		return true;
	}

	private static boolean participantNearRoutePoint(ServerWorld world, VillageMissionInstance instance,
			VillageMissionDefinition.Point point, double radius) {
		BlockPos activation = routeActivationPoint(world, point, 4);
		if (activation == null)
			return false;
		return participantNear(world, instance, activation.func_177958_n() + 0.5D, activation.func_177956_o(),
				activation.func_177952_p() + 0.5D, radius);
	}

	private static BlockPos routeActivationPoint(ServerWorld world, VillageMissionDefinition.Point point, int radius) {
		if (world == null || point == null || !sameDimension(world, point))
			return null;
		BlockPos safe = resolvedRoutePoint(world, point, radius);
		// Falls back to the raw point when no safe position is found, so activation checks still
		// have a location.
		return safe == null ? new BlockPos(point.x, point.y, point.z) : safe;
	}

	/**
	 * Unlike the activation point, this returns null when no safe position exists.
	 */
	private static BlockPos resolvedRoutePoint(ServerWorld world, VillageMissionDefinition.Point point, int radius) {
		if (world == null || point == null || !sameDimension(world, point))
			return null;
		return ShinobiEncounterSpawner.findSafeMissionPosition(world, new BlockPos(point.x, point.y, point.z), radius);
	}

	/**
	 * Fixed 4-block search with no fallback to the raw point.
	 */
	private static BlockPos navigationRoutePoint(ServerWorld world, VillageMissionDefinition.Point point) {
		if (world == null || point == null || !sameDimension(world, point))
			return null;
		return ShinobiEncounterSpawner.findSafeMissionPosition(world, new BlockPos(point.x, point.y, point.z), 4);
	}

}
