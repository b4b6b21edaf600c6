package net.mcreator.iceeramen.systems.villagemissions;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.missions.ShinobiEncounterSpawner;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplate;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplateRegistry;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.server.ServerWorld;

public final class VillageMissionEngine {

	private static ServerWorld firstOnlineParticipantWorld(VillageMissionInstance instance, MinecraftServer server) {
		if (instance == null || server == null) {
			return null;
		}

		for (UUID playerId : instance.participants.keySet()) {
			ServerPlayerEntity candidate = server.func_184103_al().func_177451_a(playerId);
			if (candidate != null) {
				return candidate.func_71121_q();
			}
		}

		return null;
	}

	/**
	 * The index wraps around the objective's spawn points: with 3 points, index 4 uses point 1. A
	 * point in another dimension rejects the spawn rather than trying the next point.
	 */
	private static ShinobiEncounterSpawner.MissionActorSpawnResult spawnCombatActor(ServerWorld world, VillageMissionInstance instance, ServerPlayerEntity leader, VillageMissionDefinition.Objective objective, ShinobiNpcTemplate template, int index, String actorKey, int generation) {
		if (!objective.spawnPoints.isEmpty()) {
			VillageMissionDefinition.Point point = objective.spawnPoints.get(index % objective.spawnPoints.size());
			if (!sameDimension(world, point)) {
				return ShinobiEncounterSpawner.rejectedMissionActorRequirement("invalid_combat_spawn_dimension");
			}

			return spawnAuthoredMissionActor(world, instance, leader, objective, template, point, actorKey, "hostile", generation, true, index);
		}

		return ShinobiEncounterSpawner.rejectedMissionActorRequirement("missing_combat_spawn_points");
	}

	private static ShinobiEncounterSpawner.MissionActorSpawnResult spawnAuthoredMissionActor(ServerWorld world, VillageMissionInstance instance, ServerPlayerEntity owner, VillageMissionDefinition.Objective objective, ShinobiNpcTemplate template, VillageMissionDefinition.Point point, String actorKey, String team, int generation, boolean hostile, int spawnIndex) {
		if (point == null || !sameDimension(world, point)) {
			return ShinobiEncounterSpawner.rejectedMissionActorRequirement("invalid_authored_spawn_point");
		}

		BlockPos authored = new BlockPos(point.x, point.y, point.z);
		BlockPos activationAnchor = authored;
		if (!objective.route.isEmpty()) {
			VillageMissionDefinition.Point activation = objective.route.get(objective.route.size() - 1);
			if (sameDimension(world, activation)) {
				activationAnchor = new BlockPos(activation.x, activation.y, activation.z);
			}
		}

		ShinobiEncounterSpawner.MissionActorSpawnRequest request = ShinobiEncounterSpawner.missionActorRequest(world, owner, template, VillageMissionDifficulty.effectiveNpcLevel(instance.definition, owner), "village_mission", instance.instanceId, objective.id, actorKey, team, generation, hostile).withAuthoredPosition(authored).withLocalSearch(authored, 8).withFallbackIndex(spawnIndex).withAttemptOrdinal(spawnAttemptOrdinal(instance, actorKey)).withEligiblePendingTicks(instance.actorState(actorKey).eligiblePendingTicks);

		List<ServerPlayerEntity> participants = activeParticipantsWithin(world, instance, activationAnchor, objective.activationRadius);
		if (!participants.isEmpty()) {
			request.withVisibilityParticipants(participants, activationAnchor, objective.activationRadius);
			request.withParticipantFallback(participants.get(0), activationAnchor, objective.activationRadius, spawnIndex);
		}

		return ShinobiEncounterSpawner.spawnMissionActorResult(request);
	}

	/**
	 * Places at most one new actor per call. Returns true if any expected actor already exists or
	 * was spawned. Templates that are not registered are skipped silently.
	 */
	private static boolean spawnActorSpecs(ServerWorld world, VillageMissionInstance instance, ServerPlayerEntity leader, VillageMissionDefinition.Objective objective) {
		// hostileIndex counts every hostile across all specs in declaration order, including ones
		// past the limit. The limit therefore keeps the first N hostiles overall, not N per spec.
		int hostileSpawnLimit = VillageMissionDifficulty.spawnLimit(objective, instance.objectiveProgress);
		int hostileIndex = 0;
		boolean materialized = false;
		for (VillageMissionDefinition.ActorSpec spec : objective.actors) {
			ShinobiNpcTemplate template = ShinobiNpcTemplateRegistry.find(spec.templateId);
			if (template == null) {
				continue;
			}

			List<VillageMissionDefinition.Point> points = spec.spawnPoints.isEmpty() ? objective.spawnPoints : spec.spawnPoints;
			for (int index = 0; index < spec.count; index++) {
				boolean hostile = "hostile".equals(spec.role);
				int actorHostileIndex = hostile ? hostileIndex++ : -1;
				if (hostile && actorHostileIndex >= hostileSpawnLimit) {
					continue;
				}

				// A single actor keeps the spec key. Several get numbered keys: key "guard" with
				// count 3 gives guard_1, guard_2, guard_3. Keys must stay stable across calls so
				// findActor and saved state match them.
				String actorKey = spec.count == 1 ? spec.key : spec.key + "_" + (index + 1);
				String team = hostile ? "hostile" : "allied";
				VillageMissionInstance.MissionActorState state = instance.actorState(actorKey, objective.id, template.getId(), team);
				if (findActor(world, instance, actorKey) != null) {
					materialized = true;
					continue;
				}
				if (!VillageMissionMaterialization.canAttempt(state, instance.isActorKilled(objective.id, actorKey), world.func_82737_E()) || points.isEmpty()) {
					continue;
				}

				VillageMissionDefinition.Point point = points.get(index % points.size());
				if (!sameDimension(world, point)) {
					continue;
				}
				if (!claimMaterializationAttempt(world, instance, actorKey)) {
					continue;
				}
				// Health is saved from an earlier materialization; 0 or below means none was
				// recorded, so the template's own health is kept. It is applied before
				// registerActor, whose observation then records the restored value instead of the
				// fresh spawn's.
				float preservedHealth = state.health;
				VillageMissionMaterialization.beginAttempt(state, world.func_82737_E(), 20L);
				ShinobiEncounterSpawner.MissionActorSpawnResult spawnResult = spawnAuthoredMissionActor(world, instance, leader, objective, template, point, actorKey, team, state.generation, hostile, index);
				ShinobiNpcEntity.CustomEntity npc = spawnResult.getActor();
				if (npc != null) {
					if (preservedHealth > 0.0F) {
						npc.func_70606_j(Math.min(npc.func_110138_aP(), preservedHealth));
					}
					npc.func_174805_g(true);
					registerActor(world, instance, npc, objective.id, actorKey, template.getId(), team);
					materialized = true;
				} else {
					VillageMissionMaterialization.rejectAttempt(state, spawnResult.retryReason());
					adjustRejectedMaterializationAttempt(state, spawnResult, world.func_82737_E());
				}
				// At most one spawn attempt per call.
				return materialized;
			}

		}

		return materialized;
	}

	private static boolean isProtectedActor(VillageMissionDefinition.Objective objective, String actorKey) {
		return objective != null && actorKey != null && !actorKey.isEmpty() && actorKey.equals(objective.protectActor);
	}

	private static void snapshotActorHealth(ServerWorld world, VillageMissionInstance instance) {
		for (UUID actorId : new ArrayList<>(instance.actors)) {
			Entity candidate = world.func_217461_a(actorId);
			if (!(candidate instanceof ShinobiNpcEntity.CustomEntity) || !candidate.func_70089_S()) continue;

			ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) candidate;
			String actorKey = npc.getMissionRole();
			if (actorKey.isEmpty()) {
				continue;
			}
			VillageMissionInstance.MissionActorState state = instance.actorState(actorKey, npc.getMissionObjectiveId(), npc.getTemplateId(), npc.getEncounterTeamId());
			observeActor(world, instance, npc, state);
		}
	}

	private static void registerActor(ServerWorld world, VillageMissionInstance instance, ShinobiNpcEntity.CustomEntity npc, String objectiveId, String actorKey, String templateId, String role) {
		// The previous state is read before the objective-binding call below, which can rebind it.
		// objectiveChanged therefore compares against the objective the actor had before this
		// registration.
		VillageMissionInstance.MissionActorState previous = instance.actorState(actorKey);
		boolean objectiveChanged = previous != null && !objectiveId.equals(previous.objectiveId);
		VillageMissionInstance.MissionActorState state = instance.actorState(actorKey, objectiveId, templateId, role);
		// An actor already dead or killed for this objective is removed again instead of being
		// revived by a reload or a late spawn.
		if (state.lifecycle == VillageMissionInstance.ActorLifecycle.DEAD || instance.isActorKilled(objectiveId, actorKey)) {
			npc.func_70106_y();
			return;
		}

		int generation = materializationGeneration(npc);
		// An untagged entity (generation 0 or below) takes the state's generation, at least 1, so
		// the acceptance check has a value to compare.
		if (generation <= 0) {
			generation = Math.max(1, state.generation);
			tagMaterialization(npc, actorKey, generation);
		}
		// Entities the materialization state does not accept for this id and generation are
		// removed. This keeps one live entity per actor key.
		if (!VillageMissionMaterialization.acceptsLoaded(state, npc.func_110124_au(), generation)) {
			npc.func_70106_y();
			return;
		}

		npc.setMissionContext(instance.instanceId, objectiveId, actorKey, role);
		tagMaterialization(npc, actorKey, generation);
		state.objectiveId = objectiveId;
		state.templateId = templateId;
		state.role = role;
		state.lifecycle = VillageMissionInstance.ActorLifecycle.ACTIVE;
		// After an objective change, escort progress restarts from the instance's route index.
		// bestDistance at MAX_VALUE makes the next measured distance count as progress.
		if (objectiveChanged) {
			state.resetEscortFollowing();
			state.checkpoint = instance.routeIndex;
			state.bestDistance = Double.MAX_VALUE;
			state.lastProgressTick = world.func_82737_E();
			state.recoveryStage = 0;
		}
		VillageMissionMaterialization.admit(state, npc.func_110124_au(), generation, world.func_82737_E());
		observeActor(world, instance, npc, state);

		// instance.actors holds each entity id at most once.
		if (!instance.actors.contains(npc.func_110124_au())) {
			instance.actors.add(npc.func_110124_au());
		}
	}

	private static void observeActor(ServerWorld world, VillageMissionInstance instance, ShinobiNpcEntity.CustomEntity npc, VillageMissionInstance.MissionActorState state) {
		observeActorChanges(world, instance, npc, state);
	}

	/**
	 * Returns whether any tracked value changed. Dead or killed actors, and entities of a stale
	 * generation, return false and leave the state untouched.
	 */
	private static boolean observeActorChanges(ServerWorld world, VillageMissionInstance instance, ShinobiNpcEntity.CustomEntity npc, VillageMissionInstance.MissionActorState state) {
		if (state.lifecycle == VillageMissionInstance.ActorLifecycle.DEAD || instance.isActorKilled(state.objectiveId, state.key) || !materializationGenerationMatches(npc, state)) {
			return false;
		}

		boolean changed = false;
		int generation = materializationGeneration(npc);
		VillageMissionDefinition.Objective current = instance.currentObjective();
		// An actor the current objective also expects is moved onto it. Its checkpoint and
		// progress are reset and the entity is re-tagged with the new context.
		if (current != null && actorExpectedByObjective(instance, current, state.key) && !current.id.equals(state.objectiveId)) {
			state = instance.actorState(state.key, current.id, state.templateId, state.role);
			changed = true;
			changed |= updateEscortActorCheckpoint(state, instance.routeIndex);
			changed |= updateEscortActorProgress(state, Double.MAX_VALUE, world.func_82737_E(), 0);
			String team = "hostile".equals(state.role) ? "hostile" : "allied";
			npc.setMissionContext(instance.instanceId, current.id, state.key, team);
			generation = generation <= 0 ? Math.max(1, state.generation) : generation;
			tagMaterialization(npc, state.key, generation);
		}
		if (generation <= 0) {
			generation = Math.max(1, state.generation);
			tagMaterialization(npc, state.key, generation);
		}
		long gameTime = world.func_82737_E();
		long admittedGameTime = Math.max(0L, gameTime);
		int admittedGeneration = Math.max(1, generation);
		// All comparisons run before admit and the writes below, so the flag reflects the state as
		// it was on entry.
		changed |= state.generation != admittedGeneration || !npc.func_110124_au().equals(state.entityId) || state.lifecycle != VillageMissionInstance.ActorLifecycle.ACTIVE || state.materializedAtTick != admittedGameTime || state.lastSeenTick != gameTime || state.missingSinceTick != 0L || state.missingChecks != 0 || state.nextSpawnAttemptTick != 0L || !"".equals(state.lastSpawnFailure);
		VillageMissionMaterialization.admit(state, npc.func_110124_au(), generation, gameTime);
		state.lastSeenTick = gameTime;
		state.missingChecks = 0;
		// Health is compared by raw bits, so a switch between 0.0 and -0.0, or a different NaN
		// pattern, also counts as a change.
		if (Float.floatToRawIntBits(state.health) != Float.floatToRawIntBits(npc.func_110143_aJ())) {
			state.health = npc.func_110143_aJ();
			changed = true;
		}
		changed |= updateEscortActorLocation(state, npc.func_226277_ct_(), npc.func_226278_cu_(), npc.func_226281_cx_(), world.func_234923_W_().func_240901_a_().toString());
		Float recordedHealth = instance.actorHealth.get(state.key);
		// A missing or null entry in actorHealth counts as a change. The map is always rewritten
		// with the current health.
		if (!instance.actorHealth.containsKey(state.key) || recordedHealth == null || Float.floatToRawIntBits(recordedHealth)
				!= Float.floatToRawIntBits(state.health)) {
			changed = true;
		}
		instance.actorHealth.put(state.key, state.health);
		return changed;
	}

	private static void restoreActiveActors(ServerWorld world, VillageMissionInstance instance, VillageMissionDefinition.Objective objective, ServerPlayerEntity leader) {
		// Iterates a copy because registerActor can add states while the loop runs.
		for (VillageMissionInstance.MissionActorState state : new ArrayList<>(instance.actorStates.values())) {
			if (state.lifecycle == VillageMissionInstance.ActorLifecycle.DEAD || !actorExpectedByObjective(instance, objective, state.key)) {
				continue;
			}

			ShinobiNpcEntity.CustomEntity existing = findActor(world, instance, state.key);
			if (existing != null) {
				recoverStrandedHostile(world, instance, objective, leader, existing, state);
				continue;
			}

			// ELIMINATE and DEFEND actors are only restored while ACTIVE. Even then they are just
			// marked missing and skip the respawn, so combat actors are never recreated here.
			boolean directCombat = objective.type == VillageMissionTypes.ObjectiveType.ELIMINATE || objective.type == VillageMissionTypes.ObjectiveType.DEFEND;
			if (directCombat && state.lifecycle != VillageMissionInstance.ActorLifecycle.ACTIVE) {
				continue;
			}

			hydrateActorState(instance, state);
			// Saved positions are used only in the world they were recorded in. A state with no
			// template or dimension cannot be rebuilt.
			if (state.templateId.isEmpty() || state.dimension.isEmpty() || !world.func_234923_W_().func_240901_a_().toString().equals(state.dimension)) {
				continue;
			}
			BlockPos saved = new BlockPos(state.x, state.y, state.z);
			if (state.lifecycle == VillageMissionInstance.ActorLifecycle.ACTIVE) {
				// A non-combat ACTIVE actor whose entity is gone is marked missing once
				// replacement is allowed. It then falls through to a respawn at its saved
				// position.
				if (!missingReplacementReady(world, state, world.func_82737_E())) {
					continue;
				}
				VillageMissionMaterialization.markMissing(state, world.func_82737_E());
				if (directCombat) {
					continue;
				}
			}
			if (!VillageMissionMaterialization.canAttempt(state, instance.isActorKilled(state.objectiveId, state.key), world.func_82737_E())) continue;

			ShinobiNpcTemplate template = ShinobiNpcTemplateRegistry.find(state.templateId);
			if (template == null) {
				continue;
			}

			boolean hostile = "hostile".equals(state.role);
			boolean contact = (objective.type == VillageMissionTypes.ObjectiveType.INTERACT || objective.type == VillageMissionTypes.ObjectiveType.DELIVER) && state.key.equals(interactionActorKey(objective));
			String encounterType = hostile ? "village_mission" : contact ? "village_mission_contact" : "village_mission_escort";
			if (!claimMaterializationAttempt(world, instance, state.key)) {
				continue;
			}
			VillageMissionMaterialization.beginAttempt(state, world.func_82737_E(), 20L);
			ShinobiEncounterSpawner.MissionActorSpawnResult spawnResult = spawnRestoredMissionActor(world, instance, objective, leader, state, template, encounterType, saved, hostile);
			ShinobiNpcEntity.CustomEntity npc = spawnResult.getActor();
			if (npc == null) {
				VillageMissionMaterialization.rejectAttempt(state, spawnResult.retryReason());
				adjustRejectedMaterializationAttempt(state, spawnResult, world.func_82737_E());
				continue;
			}

			String actorObjective = state.objectiveId.isEmpty() ? objective.id : state.objectiveId;
			if (state.health > 0.0F) {
				npc.func_70606_j(Math.min(npc.func_110138_aP(), state.health));
			}
			// Restoring the contact actor also marks the objective as activated.
			if (contact) {
				configureMissionContact(world, instance, objective, npc);
				instance.objectiveActivated = true;
			}
			if (objective.type == VillageMissionTypes.ObjectiveType.ESCORT && !hostile) {
				configureMissionEscort(instance, objective, npc);
			}
			npc.func_174805_g(true);
			registerActor(world, instance, npc, actorObjective, state.key, state.templateId, hostile ? "hostile" : "allied");

		}
	}

	private static ShinobiEncounterSpawner.MissionActorSpawnResult spawnRestoredMissionActor(ServerWorld world, VillageMissionInstance instance, VillageMissionDefinition.Objective objective, ServerPlayerEntity owner, VillageMissionInstance.MissionActorState state, ShinobiNpcTemplate template, String encounterType, BlockPos saved, boolean hostile) {
		int checkpointIndex = checkpointIndexFromActorKey(objective, state.key);
		int attackerIndex = checkpointAttackerIndexFromActorKey(objective, state.key);
		// Checkpoint attackers are rebuilt at their own checkpoint whatever their saved position.
		// state.checkpoint is set to match the key before the spawn.
		if (checkpointIndex >= 0 && checkpointIndex < objective.route.size() && attackerIndex >= 0) {
			VillageMissionDefinition.Point checkpoint = objective.route.get(checkpointIndex);
			if (sameDimension(world, checkpoint)) {
				state.checkpoint = checkpointIndex;
				BlockPos anchor = objective.type == VillageMissionTypes.ObjectiveType.ESCORT ? escortRouteAnchor(world, checkpoint) : resolvedRoutePoint(world, checkpoint, 4);
				if (anchor == null) {
					anchor = new BlockPos(checkpoint.x, checkpoint.y, checkpoint.z);
				}
				return spawnCheckpointActorWithFallback(world, instance, objective, owner, template, anchor, attackerIndex, true, null, state.key, state.generation);
			}
		}

		String escortKey = objective.actorKey.isEmpty() ? "escort" : objective.actorKey;
		if (objective.type == VillageMissionTypes.ObjectiveType.ESCORT && !hostile && state.key.equals(escortKey) && !objective.route.isEmpty()) {
			// The recorded guide is tried first, then the mission owner.
			ServerPlayerEntity guide = activeEscortParticipant(world, instance, state.escortGuideId);
			if (guide == null) {
				guide = activeEscortParticipant(world, instance, owner.func_110124_au());
			}
			// Catch-up spawning near the guide is only for an escort that has existed before and
			// is not held by an ambush. Every candidate spot must pass the uncleared-checkpoint
			// check.
			if (guide != null && previouslyMaterializedEscort(state) && !escortAmbushHolding(instance, objective)) {
				BlockPos preferred = VillageMissionEscortNavigation.formationAnchor(guide.func_226277_ct_(), guide.func_226278_cu_(), guide.func_226281_cx_(), guide.func_70040_Z().field_72450_a, guide.func_70040_Z().field_72449_c, 0, 2.25, 0.0D);
				if (!escortCatchUpDestinationAllowed(instance, objective, state.x, state.z, preferred)) {
					state.escortFollowStatus = "return_to_checkpoint";
					state.escortCatchUpBlocker = "uncleared_checkpoint";
				} else {
					ShinobiEncounterSpawner.MissionActorSpawnRequest recovery = ShinobiEncounterSpawner.missionActorRequest(
							world, owner, template, VillageMissionDifficulty.effectiveNpcLevel(instance.definition, owner), encounterType,
							instance.instanceId, objective.id, state.key, "allied", state.generation, false
					).withEscortCatchUp(guide, preferred,
							candidate -> escortCatchUpDestinationAllowed(instance, objective, state.x, state.z, candidate)
					).withAttemptOrdinal(Math.max(1, state.spawnAttempts));
					ShinobiEncounterSpawner.MissionActorSpawnResult result = ShinobiEncounterSpawner.spawnMissionActorResult(recovery);
					state.escortFollowStatus = result.isPlaced() ? "following" : "waiting_for_safe_catch_up";
					state.escortCatchUpBlocker = result.isPlaced() ? "" : result.retryReason();
					return result;
				}
			} else if (escortAmbushHolding(instance, objective)) {
				state.escortFollowStatus = "waiting_for_ambush";
			}

			// Otherwise the escort returns to its checkpoint, clamped to the route: checkpoint 7
			// on a 5-point route uses index 4, and a negative one uses 0.
			int routeIndex = Math.max(0, Math.min(state.checkpoint, objective.route.size() - 1));
			return spawnEscortActorWithFallback(world, instance, objective, owner, template, objective.route.get(routeIndex), state.key, state.generation);
		}

		String actorObjective = state.objectiveId.isEmpty() ? objective.id : state.objectiveId;
		String team = hostile ? "hostile" : "allied";
		// floorMod keeps the fallback index in 0..7 even for negative hash codes. It is also
		// stable for a given key across restarts.
		int spawnIndex = Math.floorMod(state.key.hashCode(), 8);
		ShinobiEncounterSpawner.MissionActorSpawnRequest request = ShinobiEncounterSpawner.missionActorRequest(world, owner, template, VillageMissionDifficulty.effectiveNpcLevel(instance.definition, owner), encounterType, instance.instanceId, actorObjective, state.key, team, state.generation, hostile).withAuthoredPosition(saved).withLocalSearch(saved, 8).withFallbackIndex(spawnIndex).withAttemptOrdinal(Math.max(1, state.spawnAttempts)).withEligiblePendingTicks(state.eligiblePendingTicks);
		if (!objective.route.isEmpty()) {
			VillageMissionDefinition.Point point = objective.route.get(Math.max(0, Math.min(instance.routeIndex, objective.route.size() - 1)));
			if (sameDimension(world, point)) {
				BlockPos activationAnchor = new BlockPos(point.x, point.y, point.z);
				List<ServerPlayerEntity> participants = activeParticipantsWithin(world, instance, activationAnchor, objective.activationRadius);
				if (!participants.isEmpty()) {
					request.withVisibilityParticipants(participants, activationAnchor, objective.activationRadius);
					request.withParticipantFallback(participants.get(0), activationAnchor, objective.activationRadius, spawnIndex);
				}
			}
		}
		return ShinobiEncounterSpawner.spawnMissionActorResult(request);
	}

	/**
	 * Parses the checkpoint number from keys of the form prefix + number + "_hostile_" + rest. For
	 * prefix P, key P3_hostile_2 gives 3. An empty number, text, or an out-of-int value gives -1,
	 * the same as no match.
	 */
	private static int checkpointIndexFromActorKey(VillageMissionDefinition.Objective objective, String actorKey) {
		if (objective == null || actorKey == null) {
			return -1;
		}
		String prefix = VillageMissionEncounterProfile.actorPrefix(objective);
		String marker = "_hostile_";
		if (!actorKey.startsWith(prefix)) {
			return -1;
		}
		int markerIndex = actorKey.indexOf(marker, prefix.length());
		if (markerIndex <= prefix.length()) {
			return -1;
		}
		try {
			return Integer.parseInt(actorKey.substring(prefix.length(), markerIndex));
		} catch (NumberFormatException ignored) {
			return -1;
		}
	}

}
