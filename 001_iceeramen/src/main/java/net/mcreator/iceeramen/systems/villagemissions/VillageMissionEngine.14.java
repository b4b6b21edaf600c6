/*
 * Runs the spawning and bookkeeping for village mission actors, the NPCs that a mission instance
 * expects in the world. New actors come from an objective's actor specs and are built into spawn
 * requests for the encounter spawner. Actors that were saved and have since gone missing are
 * restored from their recorded state. Every spawned or reloaded NPC passes through registerActor
 * and observeActor, which check its generation tag and copy its health and position into the
 * per-key MissionActorState held by the instance. Spawn attempts are rationed by
 * claimMaterializationAttempt, and each attempt is bracketed by beginAttempt and then admit or
 * rejectAttempt on the actor state.
 */
package net.mcreator.iceeramen.systems.villagemissions;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.missions.ShinobiEncounterSpawner;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplate;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplateRegistry;
import net.mcreator.iceeramen.systems.movement.ChakraClimbSystem;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.server.ServerWorld;

public final class VillageMissionEngine {

	/**
	 * Tests whether a participant is near a route point. The fixed 4 is only the search radius for
	 * a standable block; the radius argument is the proximity distance passed to participantNear.
	 */
	private static boolean participantNearRoutePoint(ServerWorld world, VillageMissionInstance instance, VillageMissionDefinition.Point point, double radius) {
		BlockPos activation = routeActivationPoint(world, point, 4);
		// Adds 0.5 to x and z so distance is measured from the block centre, not its corner.
		return activation != null
				&& participantNear(world, instance, activation.func_177958_n() + 0.5, activation.func_177956_o(), activation.func_177952_p() + 0.5, radius);
	}

	/**
	 * Returns a safe standable position near the authored route point, or the
	 * authored coordinate itself when none is found.
	 */
	private static BlockPos routeActivationPoint(ServerWorld world, VillageMissionDefinition.Point point, int radius) {
		// Returns null for a point in another dimension, so callers never measure distance against
		// coordinates from a different world.
		if (world == null || point == null || !sameDimension(world, point))
			return null;
		BlockPos safe = resolvedRoutePoint(world, point, radius);
		return safe == null ? new BlockPos(point.x, point.y, point.z) : safe;
	}

	/**
	 * Resolves an authored route anchor to a standable position.
	 */
	private static BlockPos resolvedRoutePoint(ServerWorld world, VillageMissionDefinition.Point point, int radius) {
		if (world == null || point == null || !sameDimension(world, point))
			return null;
		return ShinobiEncounterSpawner.findSafeMissionPosition(world, new BlockPos(point.x, point.y, point.z), radius);
	}

	/**
	 * Uses the same fixed search radius of 4 as routeActivationPoint but has no fallback, so the
	 * result stays null whenever the spawner finds no position.
	 */
	private static BlockPos navigationRoutePoint(ServerWorld world, VillageMissionDefinition.Point point) {
		if (world == null || point == null || !sameDimension(world, point))
			return null;
		return ShinobiEncounterSpawner.findSafeMissionPosition(world, new BlockPos(point.x, point.y, point.z), 4);
	}

	/**
	 * Returns the world of whichever online participant comes first in the participants map's
	 * iteration order. It returns null when the instance or server is null or no participant is
	 * online.
	 */
	private static ServerWorld firstOnlineParticipantWorld(VillageMissionInstance instance, MinecraftServer server) {
		if (instance == null || server == null)
			return null;
		for (UUID id : instance.participants.keySet()) {
			ServerPlayerEntity player = server.func_184103_al().func_177451_a(id);
			if (player != null)
				return player.func_71121_q();
		}
		return null;
	}


	/**
	 * Always spawns as hostile. Spawn points are reused round-robin, so with 3 points, index 4
	 * takes point 4 % 3 = 1. A missing or cross-dimension point gives a rejected result with a
	 * reason string instead of null.
	 */
	private static ShinobiEncounterSpawner.MissionActorSpawnResult spawnCombatActor(ServerWorld world, VillageMissionInstance instance, ServerPlayerEntity leader, VillageMissionDefinition.Objective objective,
			ShinobiNpcTemplate template, int index, String actorKey, int generation) {
		if (!objective.spawnPoints.isEmpty()) {
			VillageMissionDefinition.Point point = objective.spawnPoints.get(index % objective.spawnPoints.size());
			if (!sameDimension(world, point))
				return ShinobiEncounterSpawner.rejectedMissionActorRequirement("invalid_combat_spawn_dimension");
			return spawnAuthoredMissionActor(world, instance, leader, objective, template, point, actorKey, "hostile", generation, true, index);
		}
		return ShinobiEncounterSpawner.rejectedMissionActorRequirement("missing_combat_spawn_points");
	}


	private static ShinobiEncounterSpawner.MissionActorSpawnResult spawnAuthoredMissionActor(ServerWorld world, VillageMissionInstance instance, ServerPlayerEntity owner,
			VillageMissionDefinition.Objective objective, ShinobiNpcTemplate template, VillageMissionDefinition.Point point, String actorKey, String team,
			int generation, boolean hostile, int spawnIndex) {
		if (point == null || !sameDimension(world, point)) {
			return ShinobiEncounterSpawner.rejectedMissionActorRequirement("invalid_authored_spawn_point");
		} else {
			// The authored point is used both as the preferred position and as the centre of an
			// 8-block local search.
			BlockPos authored = new BlockPos(point.x, point.y, point.z);
			// Participants are gathered around the last route point when the objective has
			// a route in this dimension, otherwise around the authored spawn position.
			BlockPos activationAnchor = authored;
			if (!objective.route.isEmpty()) {
				VillageMissionDefinition.Point activation = objective.route.get(objective.route.size() - 1);
				if (sameDimension(world, activation))
					activationAnchor = new BlockPos(activation.x, activation.y, activation.z);
			}
			ShinobiEncounterSpawner.MissionActorSpawnRequest request = ShinobiEncounterSpawner.missionActorRequest(
							world,
							owner,
							template,
							VillageMissionDifficulty.effectiveNpcLevel(instance.definition, owner),
							"village_mission",
							instance.instanceId,
							objective.id,
							actorKey,
							team,
							generation,
							hostile)
					.withAuthoredPosition(authored)
					// Search only a short local band around the authored position.
					.withLocalSearch(authored, 8)
					.withFallbackIndex(spawnIndex)
					.withAttemptOrdinal(spawnAttemptOrdinal(instance, actorKey));
			// Visibility and participant-fallback hints are added only when a participant stands
			// within the objective's activation radius. The first such player becomes the fallback
			// anchor.
			List<ServerPlayerEntity> participants = activeParticipantsWithin(world, instance, activationAnchor, objective.activationRadius);
			if (!participants.isEmpty()) {
				request.withVisibilityParticipants(participants, activationAnchor, objective.activationRadius);
				request.withParticipantFallback(participants.get(0), activationAnchor, objective.activationRadius, spawnIndex);
			}
			return ShinobiEncounterSpawner.spawnMissionActorResult(request);
		}
	}


	/**
	 * Spawns at most one new actor per call. It returns right after the first successful or
	 * rejected spawn, or as soon as the attempt budget is refused. The return value is true if any
	 * expected actor already exists or was just spawned.
	 */
	private static boolean spawnActorSpecs(ServerWorld world, VillageMissionInstance instance, ServerPlayerEntity leader, VillageMissionDefinition.Objective objective) {
		// Only the first hostileSpawnLimit hostile slots, counted across all specs in authored
		// order, may spawn. With a limit of 3 and two hostile specs of count 2, the second spec's
		// second actor (hostile index 3) is skipped.
		int hostileSpawnLimit = VillageMissionDifficulty.spawnLimit(objective, instance.objectiveProgress);
		int hostileIndex = 0;
		boolean materialized = false;
		for (VillageMissionDefinition.ActorSpec spec : objective.actors) {
			ShinobiNpcTemplate template = ShinobiNpcTemplateRegistry.find(spec.templateId);
			// A spec whose template is not registered is skipped whole, so its slots do not count
			// toward the hostile limit.
			if (template == null) {
				continue;
			}
			List<VillageMissionDefinition.Point> points = spec.spawnPoints.isEmpty() ? objective.spawnPoints : spec.spawnPoints;
			for (int index = 0; index < spec.count; index++) {
				boolean hostile = "hostile".equals(spec.role);
				// The counter advances for every hostile slot, including slots later skipped for
				// cooldown or dimension, so a slot keeps the same index on each call.
				int actorHostileIndex = hostile ? hostileIndex++ : -1;
				if (hostile && actorHostileIndex >= hostileSpawnLimit) {
					continue;
				}
				// Keys stay stable between calls: a spec with count 1 uses its key as-is, and a
				// spec with count 3 uses key_1, key_2 and key_3.
				String actorKey = spec.count == 1 ? spec.key : spec.key + "_" + (index + 1);
				String team = hostile ? "hostile" : "allied";
				VillageMissionInstance.MissionActorState state = instance.actorState(actorKey, objective.id, template.getId(), team);
				if (findActor(world, instance, actorKey) != null) {
					materialized = true;
					continue;
				}
				// canAttempt decides from the actor state, whether it was killed in this objective
				// and the game time; killed actors and those still waiting to retry are left
				// alone.
				if (!VillageMissionMaterialization.canAttempt(state, instance.isActorKilled(objective.id, actorKey), world.func_82737_E()) || points.isEmpty()) {
					continue;
				}
				VillageMissionDefinition.Point point = points.get(index % points.size());
				if (!sameDimension(world, point)) {
					continue;
				}
				// When the attempt budget is refused, the loop stops rather than trying later
				// slots.
				if (!claimMaterializationAttempt(world, instance)) {
					return materialized;
				}
				// Health is read before beginAttempt, so a respawned actor resumes with its last
				// observed health, clamped to its maximum.
				float preservedHealth = state.health; // a non-positive value leaves the spawn at full health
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
					return materialized;
				} else {
					VillageMissionMaterialization.rejectAttempt(state, spawnResult.retryReason());
					// After a rejection the retry timing is adjusted from the spawner's result,
					// and the method stops without trying other slots.
					adjustRejectedMaterializationAttempt(state, spawnResult, world.func_82737_E());
					return materialized; // stop after a rejected attempt
				}
			}
		}
		return materialized;
	}


	/**
	 * Returns true only when a non-empty key equals the objective's protected actor. A null
	 * objective or key gives false.
	 */
	private static boolean isProtectedActor(VillageMissionDefinition.Objective objective, String actorKey) {
		return objective != null && actorKey != null && !actorKey.isEmpty() && actorKey.equals(objective.protectActor);
	}

	/**
	 * Records the current state of every live, tracked mission actor.
	 */
	private static void snapshotActorHealth(ServerWorld world, VillageMissionInstance instance) {
		// Iterates a copy of the actor list, so changes to instance.actors during observation do
		// not disturb the loop. Unloaded or dead entities and NPCs without a mission role are
		// skipped.
		for (UUID id : new ArrayList<>(instance.actors)) {
			Entity entity = world.func_217461_a(id);
			if (entity instanceof ShinobiNpcEntity.CustomEntity && entity.func_70089_S()) {
				ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) entity;
				String actorKey = npc.getMissionRole();
				if (actorKey.isEmpty())
					continue;
				VillageMissionInstance.MissionActorState state = instance.actorState(actorKey, npc.getMissionObjectiveId(), npc.getTemplateId(), npc.getEncounterTeamId());
				observeActor(world, instance, npc, state);
			}
		}
	}

	/**
	 * Binds a spawned or reloaded NPC to the actor state for its key. An NPC whose actor is dead
	 * or killed, or whose generation the state rejects, is removed instead of tracked.
	 */
	private static void registerActor(ServerWorld world, VillageMissionInstance instance, ShinobiNpcEntity.CustomEntity npc, String objectiveId, String actorKey, String templateId, String role) {
		// The previous state is read before the four-argument actorState call, so objectiveChanged
		// compares against the objective recorded before this registration.
		VillageMissionInstance.MissionActorState previous = instance.actorState(actorKey);
		boolean objectiveChanged = previous != null && !objectiveId.equals(previous.objectiveId);
		VillageMissionInstance.MissionActorState state = instance.actorState(actorKey, objectiveId, templateId, role);
		if (state.lifecycle == VillageMissionInstance.ActorLifecycle.DEAD || instance.isActorKilled(objectiveId, actorKey)) {
			npc.func_70106_y();
			return;
		}
		// An entity without a generation tag adopts the state's recorded generation;
		// an entity whose generation is not accepted is removed.
		int generation = materializationGeneration(npc);
		// An untagged NPC (generation 0 or less) takes the state's generation, with a floor of 1;
		// a state generation of 0 yields 1.
		if (generation <= 0) {
			generation = Math.max(1, state.generation);
			tagMaterialization(npc, actorKey, generation);
		}
		if (!VillageMissionMaterialization.acceptsLoaded(state, npc.func_110124_au(), generation)) {
			npc.func_70106_y();
			return;
		}
		npc.setMissionContext(instance.instanceId, objectiveId, actorKey, role);
		tagMaterialization(npc, actorKey, generation);
		state.objectiveId = objectiveId; state.templateId = templateId; state.role = role; state.lifecycle = VillageMissionInstance.ActorLifecycle.ACTIVE;
		// When an actor moves to a new objective, its route progress restarts from the instance's
		// current route index, with best distance, progress time and recovery stage reset.
		if (objectiveChanged) { state.checkpoint = instance.routeIndex; state.bestDistance = Double.MAX_VALUE; state.lastProgressTick = world.func_82737_E(); state.recoveryStage = 0; }
		VillageMissionMaterialization.admit(state, npc.func_110124_au(), generation, world.func_82737_E());
		observeActor(world, instance, npc, state);
		// The UUID is added only once, so repeated registration never duplicates an entry.
		if (!instance.actors.contains(npc.func_110124_au()))
			instance.actors.add(npc.func_110124_au());
	}

	/**
	 * Refreshes an actor state from its live NPC: health, dimension, position, last-seen tick and
	 * a zeroed missing counter. Entities of a stale generation or a dead or killed actor leave the
	 * state untouched.
	 */
	private static void observeActor(ServerWorld world, VillageMissionInstance instance, ShinobiNpcEntity.CustomEntity npc, VillageMissionInstance.MissionActorState state) {
		if (state.lifecycle == VillageMissionInstance.ActorLifecycle.DEAD || instance.isActorKilled(state.objectiveId, state.key) || !materializationGenerationMatches(npc, state)) {
			return;
		}
		int generation = materializationGeneration(npc);
		VillageMissionDefinition.Objective current = instance.currentObjective();
		// An actor that the current objective also expects is rebound to that objective.
		if (current != null && actorExpectedByObjective(instance, current, state.key) && !current.id.equals(state.objectiveId)) {
			state = instance.actorState(state.key, current.id, state.templateId, state.role);
			state.checkpoint = instance.routeIndex;
			state.bestDistance = Double.MAX_VALUE;
			state.lastProgressTick = world.func_82737_E();
			state.recoveryStage = 0;
			// Any role other than "hostile" maps to the "allied" team.
			String team = "hostile".equals(state.role) ? "hostile" : "allied";
			npc.setMissionContext(instance.instanceId, current.id, state.key, team);
			generation = generation <= 0 ? Math.max(1, state.generation) : generation;
			tagMaterialization(npc, state.key, generation);
		}
		// An untagged entity adopts the state's recorded generation.
		if (generation <= 0) {
			generation = Math.max(1, state.generation);
			tagMaterialization(npc, state.key, generation);
		}
		VillageMissionMaterialization.admit(state, npc.func_110124_au(), generation, world.func_82737_E());
		state.health = npc.func_110143_aJ();
		state.dimension = world.func_234923_W_().func_240901_a_().toString();
		state.x = npc.func_226277_ct_();
		state.y = npc.func_226278_cu_();
		state.z = npc.func_226281_cx_();
		state.lastSeenTick = world.func_82737_E();
		state.missingChecks = 0;
		// actorHealth mirrors the state's health under the same key.
		instance.actorHealth.put(state.key, state.health);
	}

	/**
	 * Respawns expected actors that are saved but absent from the world, in the current dimension
	 * only. It iterates a copy because registerActor may add actor states while the loop runs.
	 */
	private static void restoreActiveActors(ServerWorld world, VillageMissionInstance instance, VillageMissionDefinition.Objective objective, ServerPlayerEntity leader) {
		for (VillageMissionInstance.MissionActorState state : new ArrayList<>(instance.actorStates.values())) {
			if (state.lifecycle == VillageMissionInstance.ActorLifecycle.DEAD || !actorExpectedByObjective(instance, objective, state.key) || findActor(world, instance, state.key) != null)
				continue;
			// Eliminate and defend objectives only consider actors that are still active.
			boolean directCombat = objective.type == VillageMissionTypes.ObjectiveType.ELIMINATE || objective.type == VillageMissionTypes.ObjectiveType.DEFEND;
			if (directCombat && state.lifecycle != VillageMissionInstance.ActorLifecycle.ACTIVE)
				continue;
			hydrateActorState(instance, state);
			// A state with no template, no saved dimension or a different dimension cannot be
			// respawned in this world.
			if (state.templateId.isEmpty() || state.dimension.isEmpty() || !world.func_234923_W_().func_240901_a_().toString().equals(state.dimension))
				continue;
			BlockPos saved = new BlockPos(state.x, state.y, state.z);
			// An active actor is only marked missing once its absence has lasted long enough;
			// direct combat actors are not respawned here.
			if (state.lifecycle == VillageMissionInstance.ActorLifecycle.ACTIVE) {
				// An ACTIVE actor is respawned only after missingReplacementReady says its absence
				// has lasted long enough. It is then marked missing before any attempt is made.
				if (!missingReplacementReady(world, state, world.func_82737_E()))
					continue;
				VillageMissionMaterialization.markMissing(state, world.func_82737_E());
				if (directCombat)
					continue;
			}
			if (!VillageMissionMaterialization.canAttempt(state, instance.isActorKilled(state.objectiveId, state.key), world.func_82737_E()))
				continue;
			ShinobiNpcTemplate template = ShinobiNpcTemplateRegistry.find(state.templateId);
			if (template == null)
				continue;
			boolean hostile = "hostile".equals(state.role);
			// The contact is the objective's interaction actor on interact or deliver objectives;
			// that choice also sets the encounter type passed to the spawner.
			boolean contact = (objective.type == VillageMissionTypes.ObjectiveType.INTERACT || objective.type == VillageMissionTypes.ObjectiveType.DELIVER)
					&& state.key.equals(interactionActorKey(objective));
			String encounterType = hostile ? "village_mission" : contact ? "village_mission_contact" : "village_mission_escort";
			if (!claimMaterializationAttempt(world, instance))
				break; // remaining rows stay pending
			VillageMissionMaterialization.beginAttempt(state, world.func_82737_E(), 20L);
			ShinobiEncounterSpawner.MissionActorSpawnResult spawnResult = spawnRestoredMissionActor(world, instance, objective, leader, state, template, encounterType, saved, hostile);
			ShinobiNpcEntity.CustomEntity npc = spawnResult.getActor();
			if (npc == null) {
				VillageMissionMaterialization.rejectAttempt(state, spawnResult.retryReason());
				adjustRejectedMaterializationAttempt(state, spawnResult, world.func_82737_E());
				continue;
			}
			// The actor keeps its recorded objective when it has one, and falls back to the
			// current objective only when that is empty.
			String actorObjective = state.objectiveId.isEmpty() ? objective.id : state.objectiveId;
			if (state.health > 0.0F) npc.func_70606_j(Math.min(npc.func_110138_aP(), state.health));
			if (contact) {
				configureMissionContact(world, instance, objective, npc);
				// Restoring the contact marks the objective as activated.
				instance.objectiveActivated = true;
			}
			if (objective.type == VillageMissionTypes.ObjectiveType.ESCORT && !hostile) {
				configureMissionEscort(instance, objective, npc);
			}
			npc.func_174805_g(true);
			registerActor(world, instance, npc, actorObjective, state.key, state.templateId, hostile ? "hostile" : "allied");
		}
	}

	/**
	 * Picks a respawn position in one of three ways: keys of the checkpoint attacker form spawn at
	 * their checkpoint, the escort spawns at its saved checkpoint on the route, and any other
	 * actor spawns near its saved position.
	 */
	private static ShinobiEncounterSpawner.MissionActorSpawnResult spawnRestoredMissionActor(ServerWorld world, VillageMissionInstance instance, VillageMissionDefinition.Objective objective,
			ServerPlayerEntity owner, VillageMissionInstance.MissionActorState state, ShinobiNpcTemplate template, String encounterType, BlockPos saved, boolean hostile) {
		int checkpointIndex = checkpointIndexFromActorKey(objective, state.key);
		int attackerIndex = checkpointAttackerIndexFromActorKey(objective, state.key);
		if (checkpointIndex >= 0 && checkpointIndex < objective.route.size() && attackerIndex >= 0) {
			VillageMissionDefinition.Point checkpoint = objective.route.get(checkpointIndex);
			if (sameDimension(world, checkpoint)) {
				// The state's checkpoint is reset to the index parsed from the key, so progress
				// follows the key rather than any stored value.
				state.checkpoint = checkpointIndex;
				BlockPos anchor = objective.type == VillageMissionTypes.ObjectiveType.ESCORT
						? escortRouteAnchor(world, checkpoint)
						: resolvedRoutePoint(world, checkpoint, 4);
				if (anchor == null) anchor = new BlockPos(checkpoint.x, checkpoint.y, checkpoint.z);
				return spawnCheckpointActorWithFallback(world, instance, objective, owner, template, anchor, attackerIndex, true, null, state.key, state.generation);
			}
		}
		// The escort respawns at its saved checkpoint on the route rather than at its last saved position.
		String escortKey = objective.actorKey.isEmpty() ? "escort" : objective.actorKey;
		if (objective.type == VillageMissionTypes.ObjectiveType.ESCORT && !hostile && state.key.equals(escortKey) && !objective.route.isEmpty()) {
			// The saved checkpoint is clamped into the route, so a checkpoint of 7 on a 5-point
			// route spawns the escort at point 4.
			int routeIndex = Math.max(0, Math.min(state.checkpoint, objective.route.size() - 1));
			return spawnEscortActorWithFallback(world, instance, objective, owner, template, objective.route.get(routeIndex), state.key, state.generation);
		}
		String actorObjective = state.objectiveId.isEmpty() ? objective.id : state.objectiveId;
		String team = hostile ? "hostile" : "allied";
		// floorMod keeps the fallback index in 0 to 7 even when hashCode is negative, and a given
		// key always gets the same index.
		int spawnIndex = Math.floorMod(state.key.hashCode(), 8);
		ShinobiEncounterSpawner.MissionActorSpawnRequest request = ShinobiEncounterSpawner.missionActorRequest(
						world,
						owner,
						template,
						VillageMissionDifficulty.effectiveNpcLevel(instance.definition, owner),
						encounterType,
						instance.instanceId,
						actorObjective,
						state.key,
						team,
						state.generation,
						hostile)
				.withAuthoredPosition(saved)
				.withLocalSearch(saved, 8)
				.withFallbackIndex(spawnIndex)
				.withAttemptOrdinal(Math.max(1, state.spawnAttempts));
		if (!objective.route.isEmpty()) {
			// Participants are gathered around the instance's current route point, clamped into
			// the route, rather than around the saved position.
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
	 * Reads N from a key of the form prefix + N + "_hostile_" + M. With prefix P, "P2_hostile_3"
	 * gives 2. A missing marker, an empty N or a non-numeric N gives -1.
	 */
	private static int checkpointIndexFromActorKey(VillageMissionDefinition.Objective objective, String actorKey) {
		if (objective == null || actorKey == null) return -1;
		String prefix = VillageMissionEncounterProfile.actorPrefix(objective);
		String marker = "_hostile_";
		if (!actorKey.startsWith(prefix)) return -1;
		int markerIndex = actorKey.indexOf(marker, prefix.length());
		if (markerIndex <= prefix.length()) return -1;
		try { return Integer.parseInt(actorKey.substring(prefix.length(), markerIndex)); }
		catch (NumberFormatException ignored) { return -1; }
	}

	/**
	 * Reads M from the last "_hostile_" and converts it to a zero-based index, so "P2_hostile_3"
	 * gives 2. M of 0, a negative M or a non-numeric M all give -1.
	 */
	private static int checkpointAttackerIndexFromActorKey(VillageMissionDefinition.Objective objective, String actorKey) {
		if (objective == null || actorKey == null || !actorKey.startsWith(VillageMissionEncounterProfile.actorPrefix(objective))) return -1;
		int markerIndex = actorKey.lastIndexOf("_hostile_");
		if (markerIndex < 0) return -1;
		try { return Math.max(-1, Integer.parseInt(actorKey.substring(markerIndex + "_hostile_".length())) - 1); }
		catch (NumberFormatException ignored) { return -1; }
	}

	/**
	 * Turns an NPC into a stationary right-click contact. It switches off AI, makes the NPC
	 * invulnerable, clears its target, labels it with the objective, tags it as a CONTACT
	 * interaction and registers it under the objective's interaction key.
	 */
	private static void configureMissionContact(ServerWorld world, VillageMissionInstance instance, VillageMissionDefinition.Objective objective, ShinobiNpcEntity.CustomEntity contact) {
		if (world == null || instance == null || objective == null || contact == null) return;
		String actorKey = interactionActorKey(objective);
		contact.setMissionContext(instance.instanceId, objective.id, actorKey, "allied");
		contact.func_94061_f(true);
		contact.func_184224_h(true);
		contact.func_70624_b(null);
		contact.func_200203_b(new StringTextComponent(objective.label + " [Right-click]"));
		contact.func_174805_g(true);
		// Tag the contact as a right-click mission interaction.
		VillageMissionInteractables.tag(contact, instance.instanceId, objective.id, "CONTACT");
		registerActor(world, instance, contact, objective.id, actorKey, contact.getTemplateId(), "allied");
	}

	/**
	 * Prepares the escort NPC. AI stays on and the NPC can be hurt, any target is cleared and its
	 * name invites players to rally it. The default key "escort" matches the one
	 * spawnRestoredMissionActor uses to pick out the escort.
	 */
	private static void configureMissionEscort(VillageMissionInstance instance, VillageMissionDefinition.Objective objective, ShinobiNpcEntity.CustomEntity escort) {
		if (instance == null || objective == null || escort == null) return;
		String actorKey = objective.actorKey.isEmpty() ? "escort" : objective.actorKey;
		escort.setMissionContext(instance.instanceId, objective.id, actorKey, "allied");
		escort.func_94061_f(false);
		escort.func_184224_h(false);
		escort.func_70624_b(null);
		escort.func_200203_b(new StringTextComponent(objective.label + " [Escort - Right-click to rally]"));
		escort.func_174805_g(true);
		// Let the Chakra Climb system drive the escort along its route.
		ChakraClimbSystem.enableNpcRouteTraversal(escort);
	}

	/**
	 * An actor is expected when the spawn roster finds its non-empty key for this objective in the
	 * mission definition. Null or empty arguments always give false.
	 */
	private static boolean actorExpectedByObjective(VillageMissionInstance instance, VillageMissionDefinition.Objective objective, String actorKey) {
		return instance != null && objective != null && actorKey != null && !actorKey.isEmpty()
				&& VillageMissionSpawnRoster.find(instance.definition, objective, actorKey) != null;
	}

}
