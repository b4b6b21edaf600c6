package net.mcreator.iceeramen.systems.villagemissions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.integration.VillageWarpRegistry;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcSpawnSafety;
import net.mcreator.iceeramen.systems.movement.ChakraClimbSystem;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

public final class VillageMissionEngine {
	/**
	 * Only live-event missions move players back, and offline participants are skipped. An
	 * overworld return uses the stored coordinates and keeps the player's facing; any other
	 * dimension goes through the village warp instead.
	 */
	private static void returnParticipants(VillageMissionInstance instance, MinecraftServer server) {
		if (server == null || !instance.definition.liveEvent)
			return;
		for (VillageMissionInstance.Participant participant : instance.participants.values()) {
			ServerPlayerEntity player = server.func_184103_al().func_177451_a(participant.playerId);
			if (player == null) {
				continue;
			}
			if ("minecraft:overworld".equals(participant.returnDimension)) {
				ServerWorld overworld = server.func_71218_a(World.field_234918_g_);
				if (overworld != null) {
					player.func_200619_a(overworld, participant.returnX, participant.returnY, participant.returnZ, player.field_70177_z, player.field_70125_A);
				}
			} else {
				VillageWarpRegistry.teleportExact(player, participant.village);
			}
		}
	}

	private static boolean sameDimension(ServerWorld world, VillageMissionDefinition.Point point) {
		// Matches only when the world's full id string equals the point's dimension exactly.
		return world.func_234923_W_().func_240901_a_().toString().equals(point.dimension);
	}

	/**
	 * Throws unless the entity, a non-blank key and a generation of at least 1 are all given.
	 * Entities other than mission NPCs and props are tagged with an empty objective id.
	 */
	public static void tagMaterialization(Entity entity, String stableKey, int generation) {
		if (entity == null || stableKey == null || stableKey.trim().isEmpty() || generation <= 0) {
			throw new IllegalArgumentException("Mission materialization identity is incomplete.");
		}
		String objectiveId = entity instanceof ShinobiNpcEntity.CustomEntity
				? ((ShinobiNpcEntity.CustomEntity) entity).getMissionObjectiveId()
				: entity instanceof VillageMissionObjectivePropEntity
						? ((VillageMissionObjectivePropEntity) entity).getMissionObjectiveId()
						: "";
		entity.getPersistentData().func_74778_a("iceeramen_village_mission_materialization_key",
				VillageMissionInstance.actorIdentity(objectiveId, stableKey));
		entity.getPersistentData().func_74768_a("iceeramen_village_mission_generation", generation);
	}

	public static int materializationGeneration(Entity entity) {
		// Untagged or null entities read as generation 0, and negative stored values are clamped
		// to 0.
		return entity == null ? 0
				: Math.max(0, entity.getPersistentData().func_74762_e("iceeramen_village_mission_generation"));
	}

	private static String materializationKey(Entity entity) {
		return entity == null ? ""
				: entity.getPersistentData().func_74779_i("iceeramen_village_mission_materialization_key");
	}

	private static boolean materializationGenerationMatches(Entity entity,
			VillageMissionInstance.MissionActorState state) {
		if (entity == null || state == null
				|| state.lifecycle == VillageMissionInstance.ActorLifecycle.DEAD) {
			return false;
		}
		// An empty key means an untagged entity, which passes this check. A tagged entity may
		// carry either the raw state key or the combined objective-and-key identity.
		String key = materializationKey(entity);
		if (!key.isEmpty() && !state.key.equals(key)
				&& !VillageMissionInstance.actorIdentity(state.objectiveId, state.key).equals(key)) {
			return false;
		}
		int generation = materializationGeneration(entity);
		return VillageMissionMaterialization.matchesCanonical(
				state, entity.func_110124_au(), generation);
	}

	private static boolean canAdoptMaterialization(Entity entity, VillageMissionInstance.MissionActorState state) {
		if (entity == null || !entity.func_70089_S() || state == null
				|| state.lifecycle == VillageMissionInstance.ActorLifecycle.DEAD) {
			return false;
		}
		String key = materializationKey(entity);
		if (!key.isEmpty() && !state.key.equals(key)
				&& !VillageMissionInstance.actorIdentity(state.objectiveId, state.key).equals(key)) {
			return false;
		}
		int generation = materializationGeneration(entity);
		// An untagged entity is adopted only while the state has no generation yet, or when it is
		// already the recorded entity.
		if (generation <= 0) {
			return state.generation <= 0 || (state.entityId != null
					&& state.entityId.equals(entity.func_110124_au()));
		}
		return VillageMissionMaterialization.acceptsLoaded(
				state, entity.func_110124_au(), generation);
	}

	private static boolean missingReplacementReady(ServerWorld world,
			VillageMissionInstance.MissionActorState state, long gameTime) {
		if (world == null || state == null || state.dimension.isEmpty()
				|| !world.func_234923_W_().func_240901_a_().toString().equals(state.dimension)) {
			return false;
		}
		BlockPos lastKnown = new BlockPos(state.x, state.y, state.z);
		if (state.entityId != null && world.func_217461_a(state.entityId) != null) {
			return false;
		}
		// The timer restarts when it was never started or lies in the future, so a world time that
		// went backwards cannot count as elapsed time.
		if (state.missingSinceTick <= 0L || state.missingSinceTick > gameTime) {
			state.missingSinceTick = gameTime;
			state.missingChecks = 0;
		}
		// If the last known chunk is not fully loaded, presence cannot be checked, so the code
		// waits 200 ticks (10 seconds at 20 ticks per second) instead.
		if (!VillageMissionChunkSafety.isFullChunkAvailable(world, lastKnown)) {
			return gameTime - state.missingSinceTick >= 200L;
		}
		// With the chunk loaded, three separate checks that find no entity are needed before a
		// replacement is allowed.
		return ++state.missingChecks >= 3;
	}

	private static boolean isCurrentMaterialization(ShinobiNpcEntity.CustomEntity npc,
			VillageMissionInstance instance, String role, VillageMissionInstance.MissionActorState state) {
		if (npc == null || !npc.func_70089_S() || !npc.belongsToMission(instance.instanceId)
				|| !role.equals(npc.getMissionRole())) {
			return false;
		}
		VillageMissionDefinition.Objective current = instance.currentObjective();
		if (current == null || !actorExpectedByObjective(instance, current, role)) {
			return false;
		}
		if (instance.isActorKilled(current.id, role)) {
			return false;
		}
		// With no recorded state there is no generation to compare against, so any live NPC with
		// the right mission and role qualifies.
		if (state == null) {
			return true;
		}
		return canAdoptMaterialization(npc, state);
	}

	private static void observeObjectiveProp(ServerWorld world, VillageMissionInstance instance,
			VillageMissionObjectivePropEntity prop, VillageMissionInstance.MissionActorState state) {
		if (world == null || instance == null || prop == null || state == null
				|| state.lifecycle == VillageMissionInstance.ActorLifecycle.DEAD) {
			return;
		}
		int generation = materializationGeneration(prop);
		// Untagged props get a generation of at least 1, because tagMaterialization rejects 0.
		if (generation <= 0) {
			generation = Math.max(1, state.generation);
			tagMaterialization(prop, state.key, generation);
		}
		VillageMissionMaterialization.admit(
				state, prop.func_110124_au(), generation, world.func_82737_E());
		state.dimension = world.func_234923_W_().func_240901_a_().toString();
		state.x = prop.func_226277_ct_();
		state.y = prop.func_226278_cu_();
		state.z = prop.func_226281_cx_();
		state.health = 1F;
		if (!instance.actors.contains(prop.func_110124_au())) {
			instance.actors.add(prop.func_110124_au());
		}
	}

	private static ShinobiNpcEntity.CustomEntity findActor(ServerWorld world, VillageMissionInstance instance, String role) {
		return findActor(world, instance, role, null);
	}

	/**
	 * A dead actor is never looked up. The search goes from the recorded entity id, to the known
	 * actor list, to a 32-block scan around the last known position. The scan runs only in the
	 * state's dimension and only when that chunk is fully loaded.
	 */
	private static ShinobiNpcEntity.CustomEntity findActor(ServerWorld world, VillageMissionInstance instance,
			String role, VillageMissionSavedData escortControllerData) {
		VillageMissionInstance.MissionActorState state = instance.actorState(role);
		if (state != null && state.lifecycle == VillageMissionInstance.ActorLifecycle.DEAD) {
			return null;
		}
		if (state != null && state.entityId != null) {
			Entity entity = world.func_217461_a(state.entityId);
			if (entity instanceof ShinobiNpcEntity.CustomEntity
					&& isCurrentMaterialization((ShinobiNpcEntity.CustomEntity) entity, instance, role, state)) {
				ShinobiNpcEntity.CustomEntity accepted = acceptLoadedActor(
						world, instance, role, (ShinobiNpcEntity.CustomEntity) entity, state, false,
						escortControllerData);
				if (accepted != null) {
					return accepted;
				}
			}
		}
		// This iterates over a copy, because accepting an actor can add entries to or remove
		// entries from the actor list.
		for (UUID id : new ArrayList<>(instance.actors)) {
			Entity entity = world.func_217461_a(id);
			if (entity instanceof ShinobiNpcEntity.CustomEntity
					&& isCurrentMaterialization((ShinobiNpcEntity.CustomEntity) entity, instance, role, state)) {
				VillageMissionInstance.MissionActorState observed = state;
				if (observed == null) {
					observed = instance.actorState(role, ((ShinobiNpcEntity.CustomEntity) entity).getMissionObjectiveId(),
							((ShinobiNpcEntity.CustomEntity) entity).getTemplateId(),
							((ShinobiNpcEntity.CustomEntity) entity).getEncounterTeamId());
					// A newly created state is a persisted change, so the escort controller data
					// is marked.
					markEscortControllerChanges(escortControllerData, true);
				}
				ShinobiNpcEntity.CustomEntity accepted = acceptLoadedActor(
						world, instance, role, (ShinobiNpcEntity.CustomEntity) entity, observed, true,
						escortControllerData);
				if (accepted != null) {
					return accepted;
				}
			}
		}
		List<ShinobiNpcEntity.CustomEntity> tagged = new ArrayList<>();
		if (state != null && !state.dimension.isEmpty() && world.func_234923_W_().func_240901_a_().toString().equals(state.dimension)) {
			BlockPos lastKnown = new BlockPos(state.x, state.y, state.z);
			if (VillageMissionChunkSafety.isFullChunkAvailable(world, lastKnown)) {
				for (ShinobiNpcEntity.CustomEntity npc : world.func_225316_b(ShinobiNpcEntity.CustomEntity.class,
						new AxisAlignedBB(lastKnown).func_186662_g(32D), null)) {
					if (npc.belongsToMission(instance.instanceId) && role.equals(npc.getMissionRole())
							&& isCurrentMaterialization(npc, instance, role, state)) {
						tagged.add(npc);
					}
				}
			}
		}
		if (!tagged.isEmpty()) {
			// Keep the entity with the lowest UUID and discard the other copies.
			tagged.sort((left, right) -> left.func_110124_au().toString().compareTo(right.func_110124_au().toString()));
			ShinobiNpcEntity.CustomEntity adopted = tagged.get(0);
			// Every copy except the first is dropped from the actor list and removed from the
			// world.
			for (int index = 1; index < tagged.size(); index++) {
				if (instance.actors.remove(tagged.get(index).func_110124_au())) {
					markEscortControllerChanges(escortControllerData, true);
				}
				tagged.get(index).func_70106_y();
			}
			VillageMissionInstance.MissionActorState observed = state;
			if (observed == null) {
				observed = instance.actorState(role, adopted.getMissionObjectiveId(),
						adopted.getTemplateId(), adopted.getEncounterTeamId());
				markEscortControllerChanges(escortControllerData, true);
			}
			return acceptLoadedActor(world, instance, role, adopted, observed, true,
					escortControllerData);
		}
		return null;
	}

	/**
	 * Accepts a loaded actor as canonical once its pending placement validation is ready;
	 * an invalid placement removes the entity and marks the actor missing.
	 */
	private static ShinobiNpcEntity.CustomEntity acceptLoadedActor(ServerWorld world,
			VillageMissionInstance instance, String role,
			ShinobiNpcEntity.CustomEntity npc, VillageMissionInstance.MissionActorState state,
			boolean reconcileDuplicates, VillageMissionSavedData escortControllerData) {
		LoadedActorPlacementStatus placement = validatePendingLoadedActorPlacement(world, npc);
		if (placement == LoadedActorPlacementStatus.PENDING) {
			// Do not observe a quarantined spawn while its placement is still pending.
			return null;
		}
		if (placement == LoadedActorPlacementStatus.INVALID) {
			boolean persistedMutation = instance.actors.remove(npc.func_110124_au());
			npc.func_70106_y();
			// Only an active state that points at this entity, or at no entity, is marked missing.
			// A state already bound to another entity is left untouched.
			if (state != null && state.lifecycle == VillageMissionInstance.ActorLifecycle.ACTIVE
					&& (state.entityId == null || state.entityId.equals(npc.func_110124_au()))) {
				VillageMissionMaterialization.markMissing(state, world.func_82737_E());
				persistedMutation = true;
			}
			markEscortControllerChanges(escortControllerData, persistedMutation);
			return null;
		}
		boolean persistedMutation = observeActorChanges(world, instance, npc, state);
		if (!instance.actors.contains(npc.func_110124_au())) {
			instance.actors.add(npc.func_110124_au());
			persistedMutation = true;
		}
		if (reconcileDuplicates) {
			persistedMutation |= removeKnownActorDuplicates(world, instance, role, npc);
		}
		markEscortControllerChanges(escortControllerData, persistedMutation);
		return npc;
	}

	private static boolean loadedObjectivePropValidationDelayElapsed(ServerWorld world,
			VillageMissionObjectivePropEntity prop) {
		// Props in another world are never treated as ready.
		if (world == null || prop == null || prop.field_70170_p != world) {
			return false;
		}
		net.minecraft.nbt.CompoundNBT data = prop.getPersistentData();
		if (!data.func_74767_n(
				"iceeramen_village_mission_validate_loaded_placement")) {
			// A prop that was never quarantined counts as ready straight away.
			return true;
		}
		long queued = Math.max(0L,
				data.func_74763_f("iceeramen_village_mission_validate_loaded_placement_tick"));
		// The check waits 20 ticks after queuing, and a negative age counts as 0.
		return Math.max(0L, world.func_82737_E() - queued) >= 20L;
	}

	private static void quarantineLoadedObjectivePropPlacement(
			VillageMissionObjectivePropEntity prop, long gameTime, boolean resetDelay) {
		if (prop == null) {
			return;
		}
		net.minecraft.nbt.CompoundNBT data = prop.getPersistentData();
		// Repeated quarantines keep the earliest tick unless resetDelay is set, so the 20-tick
		// delay is not pushed back each time.
		if (resetDelay || !data.func_74767_n(
				"iceeramen_village_mission_validate_loaded_placement")) {
			data.func_74772_a("iceeramen_village_mission_validate_loaded_placement_tick",
					Math.max(0L, gameTime));
		}
		data.func_74757_a(
				"iceeramen_village_mission_validate_loaded_placement", true);
	}

	private static void releaseLoadedObjectivePropPlacementQuarantine(
			VillageMissionObjectivePropEntity prop) {
		if (prop == null) {
			return;
		}
		net.minecraft.nbt.CompoundNBT data = prop.getPersistentData();
		data.func_82580_o("iceeramen_village_mission_validate_loaded_placement");
		data.func_82580_o("iceeramen_village_mission_validate_loaded_placement_tick");
	}

	public static boolean isLoadedObjectivePropPlacementValidationPending(VillageMissionObjectivePropEntity prop) {
		return prop != null && prop.getPersistentData().func_74767_n(
				"iceeramen_village_mission_validate_loaded_placement");
	}

	private enum LoadedActorPlacementStatus {
		READY, PENDING, INVALID
	}

	private static LoadedActorPlacementStatus validatePendingLoadedActorPlacement(ServerWorld world,
			ShinobiNpcEntity.CustomEntity npc) {
		// A missing, dead or cross-world NPC is rejected outright rather than left pending.
		if (world == null || npc == null || npc.field_70170_p != world || npc.field_70128_L || !npc.func_70089_S()) {
			return LoadedActorPlacementStatus.INVALID;
		}
		net.minecraft.nbt.CompoundNBT data = npc.getPersistentData();
		if (!data.func_74767_n(
				"iceeramen_village_mission_validate_loaded_placement")) {
			return LoadedActorPlacementStatus.READY;
		}
		long queued = Math.max(0L,
				data.func_74763_f("iceeramen_village_mission_validate_loaded_placement_tick"));
		long age = Math.max(0L, world.func_82737_E() - queued);
		// Validate only after the initial delay, once the NPC is on the ground or a longer timeout has passed.
		if (age < 20L || (!npc.func_233570_aj_() && age < 100L)) {
			return LoadedActorPlacementStatus.PENDING;
		}
		// This needs full chunks for the NPC's box grown by one block. While they are missing the
		// result stays pending, and it becomes invalid at 200 ticks. For example, an airborne NPC
		// at age 120 is checked, and if the chunks are still missing at age 200 it is rejected.
		if (!VillageMissionChunkSafety.areFullChunksAvailable(
				world, npc.func_174813_aQ().func_186662_g(1D))) {
			return age >= 200L ? LoadedActorPlacementStatus.INVALID
					: LoadedActorPlacementStatus.PENDING;
		}
		boolean valid = ShinobiNpcSpawnSafety.isMissionStandingPlacementValid(world, npc, true);
		// Only a valid placement releases the quarantine. An invalid result leaves the entity for
		// the caller to remove.
		if (valid) {
			releaseLoadedActorPlacementQuarantine(npc);
			return LoadedActorPlacementStatus.READY;
		}
		return LoadedActorPlacementStatus.INVALID;
	}

	private static void quarantineLoadedActorPlacement(
			ShinobiNpcEntity.CustomEntity npc, long gameTime) {
		if (npc == null) {
			return;
		}
		net.minecraft.nbt.CompoundNBT data = npc.getPersistentData();
		// Remember the original flags only once, so repeated quarantines keep the first snapshot.
		if (!data.func_150297_b(
				"iceeramen_village_mission_loaded_placement_quarantine", 10)) {
			net.minecraft.nbt.CompoundNBT previous = new net.minecraft.nbt.CompoundNBT();
			previous.func_74757_a("Invulnerable", npc.func_190530_aW());
			previous.func_74757_a("NoAi", npc.func_175446_cd());
			previous.func_74757_a("NoGravity", npc.func_189652_ae());
			previous.func_74757_a("NoClip", npc.field_70145_X);
			data.func_218657_a("iceeramen_village_mission_loaded_placement_quarantine", previous);
		}
		data.func_74757_a(
				"iceeramen_village_mission_validate_loaded_placement", true);
		// Unlike the prop version, every call restarts the delay.
		data.func_74772_a("iceeramen_village_mission_validate_loaded_placement_tick",
				Math.max(0L, gameTime));
		npc.func_184224_h(true);
		npc.func_94061_f(true);
		npc.func_189654_d(true);
		npc.field_70145_X = true;
		npc.func_213317_d(Vector3d.field_186680_a);
		npc.field_70133_I = true;
	}

	/**
	 * Restores the four flags from the snapshot taken at the first quarantine, then clears all
	 * quarantine data so later validation reports READY.
	 */
	private static void releaseLoadedActorPlacementQuarantine(ShinobiNpcEntity.CustomEntity npc) {
		if (npc == null) {
			return;
		}
		net.minecraft.nbt.CompoundNBT data = npc.getPersistentData();
		net.minecraft.nbt.CompoundNBT previous = data.func_74775_l(
				"iceeramen_village_mission_loaded_placement_quarantine");
		npc.func_184224_h(previous.func_74767_n("Invulnerable"));
		npc.func_94061_f(previous.func_74767_n("NoAi"));
		npc.func_189654_d(previous.func_74767_n("NoGravity"));
		npc.field_70145_X = previous.func_74767_n("NoClip");
		data.func_82580_o("iceeramen_village_mission_validate_loaded_placement");
		data.func_82580_o("iceeramen_village_mission_validate_loaded_placement_tick");
		data.func_82580_o("iceeramen_village_mission_loaded_placement_quarantine");
	}

	private static boolean isLoadedPlacementValidationPending(ShinobiNpcEntity.CustomEntity npc) {
		return npc != null && npc.getPersistentData().func_74767_n(
				"iceeramen_village_mission_validate_loaded_placement");
	}

	/**
	 * Removes every other NPC with this mission and role. The first pass covers known actors, the
	 * second covers a 32-block box around the canonical NPC. The checked set skips the canonical
	 * NPC and stops any entity being handled twice. The return value is true only if the actor
	 * list changed.
	 */
	private static boolean removeKnownActorDuplicates(ServerWorld world, VillageMissionInstance instance,
			String role, ShinobiNpcEntity.CustomEntity canonical) {
		boolean changed = false;
		Set<UUID> checked = new HashSet<>();
		checked.add(canonical.func_110124_au());
		for (UUID id : new ArrayList<>(instance.actors)) {
			if (!checked.add(id)) {
				continue;
			}
			Entity entity = world.func_217461_a(id);
			if (!(entity instanceof ShinobiNpcEntity.CustomEntity)) {
				continue;
			}
			ShinobiNpcEntity.CustomEntity candidate = (ShinobiNpcEntity.CustomEntity) entity;
			if (candidate.belongsToMission(instance.instanceId) && role.equals(candidate.getMissionRole())) {
				changed |= instance.actors.remove(id);
				candidate.func_70106_y();
			}
		}
		for (ShinobiNpcEntity.CustomEntity candidate : world.func_225316_b(ShinobiNpcEntity.CustomEntity.class,
				canonical.func_174813_aQ().func_186662_g(32D), null)) {
			if (checked.add(candidate.func_110124_au()) && candidate.belongsToMission(instance.instanceId)
					&& role.equals(candidate.getMissionRole())) {
				changed |= instance.actors.remove(candidate.func_110124_au());
				candidate.func_70106_y();
			}
		}
		return changed;
	}

	/**
	 * A hostile NPC counts only if its generation matches the current state for its role, so stale
	 * copies do not hold an objective open.
	 */
	private static int countLivingHostileActors(ServerWorld world, VillageMissionInstance instance, String objectiveId) {
		int count = 0;
		for (UUID id : instance.actors) {
			Entity entity = world.func_217461_a(id);
			if (entity instanceof ShinobiNpcEntity.CustomEntity && entity.func_70089_S()) {
				ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) entity;
				VillageMissionInstance.MissionActorState state =
						instance.actorState(npc.getMissionRole());
				if (npc.belongsToMission(instance.instanceId) && objectiveId.equals(npc.getMissionObjectiveId())
						&& "hostile".equals(npc.getEncounterTeamId())
						&& state != null && materializationGenerationMatches(npc, state)) {
					count++;
				}
			}
		}
		return count;
	}

	private static void removeObjectiveActors(ServerWorld world, VillageMissionInstance instance, VillageMissionDefinition.Objective completed) {
		if (world == null || instance == null || completed == null) {
			return;
		}
		// Every loaded world is swept, because the objective's actors may be spread across
		// dimensions.
		for (ServerWorld loadedWorld : world.func_73046_m().func_212370_w()) {
			removeObjectiveActorsInWorld(loadedWorld, instance, completed);
		}
		// The loop runs over a copy, because removing states changes the map. Retained actors keep
		// their state and health entries.
		for (VillageMissionInstance.MissionActorState state : new ArrayList<>(instance.actorStates.values())) {
			if (!completed.id.equals(state.objectiveId)
					|| retainsActor(instance, completed, state.key)) {
				continue;
			}
			if (state.entityId != null) {
				instance.actors.remove(state.entityId);
			}
			instance.removeActorState(state);
			instance.actorHealth.remove(state.key);
		}
	}

	private static void removeObjectiveActorsInWorld(ServerWorld world, VillageMissionInstance instance,
			VillageMissionDefinition.Objective completed) {
		// Entity ids recorded in states are added even when they are missing from the actor list,
		// so those entities are still found and removed.
		Set<UUID> knownIds = new HashSet<>(instance.actors);
		for (VillageMissionInstance.MissionActorState state : instance.actorStates.values()) {
			if (completed.id.equals(state.objectiveId) && state.entityId != null) {
				knownIds.add(state.entityId);
			}
		}
		for (UUID id : knownIds) {
			Entity entity = world.func_217461_a(id);
			// Interactables tied to the completed objective are removed regardless of whether the
			// objective retains actors.
			if (entity != null && VillageMissionInteractables.isInteractable(entity)
					&& completed.id.equals(VillageMissionInteractables.objectiveId(entity))) {
				entity.func_70106_y();
				instance.actors.remove(id);
				continue;
			}
			if (!(entity instanceof ShinobiNpcEntity.CustomEntity)) {
				continue;
			}
			ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) entity;
			if (!completed.id.equals(npc.getMissionObjectiveId())
					|| retainsActor(instance, completed, npc.getMissionRole())) {
				continue;
			}
			// Route traversal is turned off before the NPC is removed.
			ChakraClimbSystem.disableNpcRouteTraversal(npc);
			entity.func_70106_y();
			instance.actors.remove(id);
		}
	}

}
