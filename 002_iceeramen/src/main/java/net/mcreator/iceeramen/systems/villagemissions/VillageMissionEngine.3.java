package net.mcreator.iceeramen.systems.villagemissions;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.fishing.FishingMissionRewardService;
import net.mcreator.iceeramen.systems.integration.VillageWarpRegistry;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.util.DamageSource;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.server.ServerWorld;

public final class VillageMissionEngine {
	private static final Map<UUID, Membership> MEMBERSHIP = new HashMap<>();
	private static final Set<UUID> PRIORITY_MATERIALIZATIONS = new LinkedHashSet<>();
	// Access-ordered cache that keeps the tick state of at most eight worlds.
	private static final Map<ServerWorld, MaterializationTickState> MATERIALIZATION_TICK_STATES = new LinkedHashMap<ServerWorld, MaterializationTickState>(4, 0.75F, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<ServerWorld, MaterializationTickState> eldest) {
			// Putting a ninth world drops the least recently used one. Its state is rebuilt empty
			// on the next access.
			return size() > 8;
		}
	};
	private static int materializationInstanceCursor;

	/**
	 * Picks at most one actor per instance per tick and caches it, so observeEligibility runs over
	 * the roster only once per tick. An empty result is not cached, so the roster is scanned again
	 * on every call that tick.
	 */
	private static String selectMaterializationActor(ServerWorld world, VillageMissionInstance instance) {
		MaterializationTickState tick = materializationTickState(world);
		String selected = tick.selectedActors.get(instance.instanceId);
		if (selected != null) return selected;
		VillageMissionDefinition.Objective objective = instance.currentObjective();
		if (objective == null) return "";
		List<VillageMissionSpawnRoster.Requirement> roster = VillageMissionSpawnRoster.potentialRequirements(instance.definition, objective);
		Set<String> eligible = new HashSet<>();
		int hostileOrdinal = 0, hostileLimit = VillageMissionDifficulty.spawnLimit(objective, instance.objectiveProgress);
		boolean direct = objective.type == VillageMissionTypes.ObjectiveType.ELIMINATE || objective.type == VillageMissionTypes.ObjectiveType.DEFEND;
		long now = world.func_82737_E();
		int checkpoint = activeCheckpointIndex(instance, objective);
		for (VillageMissionSpawnRoster.Requirement requirement : roster) {
			// Objective props start inactive. Direct objectives place actors at the last route
			// point; others use the active checkpoint.
			boolean active = requirement.kind != VillageMissionSpawnRoster.Kind.OBJECTIVE_PROP; int pointIndex = direct ? objective.route.size() - 1 : checkpoint; double radius = objective.activationRadius;
			// Compound assignment always evaluates its right side, so every unassigned hostile
			// takes an ordinal. With a limit of 3, the fourth and later such hostiles in roster
			// order stay inactive.
			if (direct && requirement.kind == VillageMissionSpawnRoster.Kind.HOSTILE_NPC && requirement.checkpointIndex < 0) active &= hostileOrdinal++ < hostileLimit;
			if (requirement.checkpointIndex >= 0) {
				active &= requirement.checkpointIndex == checkpoint; pointIndex = requirement.checkpointIndex;
				// Escort checkpoint actors use a radius of at least 18.0; other checkpoint actors
				// use the objective radius.
				radius = objective.type == VillageMissionTypes.ObjectiveType.ESCORT ? Math.max(18.0D, radius) : objective.radius;
				if ((objective.type == VillageMissionTypes.ObjectiveType.INTERACT || objective.type == VillageMissionTypes.ObjectiveType.DELIVER) && pointIndex == objective.route.size() - 1) radius = objective.activationRadius;
				if (objective.type == VillageMissionTypes.ObjectiveType.ESCORT) active &= instance.actorState(requirement.key) != null;
			}
			// A contact NPC appears only at the final route point, once that is the active
			// checkpoint and nothing there is left to do.
			if (requirement.kind == VillageMissionSpawnRoster.Kind.CONTACT_NPC) { pointIndex = objective.route.size() - 1; active &= checkpoint == pointIndex && VillageMissionSpawnRoster.checkpointRemaining(instance, objective, pointIndex) == 0; }
			// An index outside the route, such as -1 on an empty route, gives no point, so the
			// actor cannot be nearby and stays inactive.
			VillageMissionDefinition.Point point = pointIndex >= 0 && pointIndex < objective.route.size() ? objective.route.get(pointIndex) : null;
			boolean nearby = point != null && participantNearMaterializationPoint(world, instance, point, radius);
			VillageMissionInstance.MissionActorState prior = instance.actorState(requirement.key);
			// A non-hostile escort that has materialized before stays eligible while a guide or
			// the leader is online, even with nobody near the point.
			if (objective.type == VillageMissionTypes.ObjectiveType.ESCORT && requirement.kind == VillageMissionSpawnRoster.Kind.ESCORT_NPC
					&& previouslyMaterializedEscort(prior) && !"hostile".equals(prior.role)) {
				nearby |= activeEscortParticipant(world, instance, prior.escortGuideId) != null || onlineLeader(instance, world) != null;
			}
			active &= nearby; active &= !instance.isActorKilled(objective.id, requirement.key);
			VillageMissionInstance.MissionActorState state = instance.actorState(requirement.key);
			// State is created only for active actors; an inactive actor with no state passes null
			// to observeEligibility.
			if (active && state == null) state = instance.actorState(requirement.key, objective.id, requirement.templateId, requirement.role);
			VillageMissionMaterialization.observeEligibility(state, active, now);
			if (active && VillageMissionMaterialization.canAttempt(state, false, now)) eligible.add(requirement.key);
		}
		// Scheduling starts from the instance cursor, so eligible actors take turns instead of the
		// first one always winning.
		VillageMissionSpawnRoster.Requirement next = VillageMissionSpawnScheduling.next(roster, instance.materializationCursor, candidate -> eligible.contains(candidate.key));
		selected = next == null ? "" : next.key;
		if (!selected.isEmpty()) tick.selectedActors.put(instance.instanceId, selected);
		return selected;
	}
	/**
	 * Succeeds only for the actor selected this tick, at most once per instance per tick and for
	 * at most four instances per world tick. The cursor moves past the claimed actor.
	 */
	private static boolean claimMaterializationAttempt(ServerWorld world, VillageMissionInstance instance, String actorKey) {
		if (world == null || instance == null) return false;
		if (!actorKey.equals(selectMaterializationActor(world, instance))) return false;
		// At most four instances may attempt a materialization per world tick.
		if (materializationTickState(world).attemptedInstances.size() >= 4) return false;
		if (!materializationTickState(world).attemptedInstances.add(instance.instanceId)) return false;
		instance.materializationCursor = VillageMissionSpawnScheduling.after(
				VillageMissionSpawnRoster.potentialRequirements(instance.definition, instance.currentObjective()), actorKey);
		return true;
	}
	private static boolean materializationAttemptedThisTick(ServerWorld world, VillageMissionInstance instance) {
		return world != null && instance != null && materializationTickState(world).attemptedInstances.contains(instance.instanceId);
	}
	/**
	 * Any change in game time clears all per-tick sets. Each call also refreshes this world's
	 * place in the access-ordered cache.
	 */
	private static MaterializationTickState materializationTickState(ServerWorld world) {
		MaterializationTickState state = MATERIALIZATION_TICK_STATES.get(world);
		if (state == null) {
			state = new MaterializationTickState();
			MATERIALIZATION_TICK_STATES.put(world, state);
		}
		long gameTime = world.func_82737_E();
		if (state.gameTime != gameTime) {
			state.gameTime = gameTime;
			state.attemptedInstances.clear();
			state.visitedInstances.clear();
			state.selectedActors.clear();
		}
		return state;
	}
	private static final class MaterializationTickState {
		/**
		 * Long.MIN_VALUE never equals a real game time, so the first lookup always starts from
		 * cleared sets.
		 */
		private long gameTime = Long.MIN_VALUE;
		private final Set<UUID> attemptedInstances = new HashSet<>();
		private final Set<UUID> visitedInstances = new HashSet<>();
		private final Map<UUID, String> selectedActors = new HashMap<>();
	}
	/**
	 * MEMBERSHIP is not cleared here.
	 */
	static void clearRuntimePerformanceCaches() {
		PRIORITY_MATERIALIZATIONS.clear();
		MATERIALIZATION_TICK_STATES.clear();
		materializationInstanceCursor = 0;
	}

	public static void onNpcKilled(ServerPlayerEntity killer, ShinobiNpcEntity.CustomEntity npc, DamageSource source) {
		if (npc == null || npc.getMissionInstanceId().isEmpty() || !(npc.field_70170_p instanceof ServerWorld)) return;
		VillageMissionSavedData data = VillageMissionSavedData.get((ServerWorld) npc.field_70170_p);
		UUID instanceId;
		try {
			instanceId = UUID.fromString(npc.getMissionInstanceId());
		} catch (IllegalArgumentException exception) {
			return;
		}
		VillageMissionInstance instance = data.getInstance(instanceId);
		if (instance == null || instance.isTerminal()) return;
		VillageMissionDefinition.Objective objective = instance.currentObjective(); String actorKey = npc.getMissionRole();
		if (actorKey.isEmpty() || objective == null || !actorExpectedByObjective(instance, objective, actorKey)) return;
		if (!objective.id.equals(npc.getMissionObjectiveId())) return;
		VillageMissionSpawnRoster.Requirement objectiveRequirement = VillageMissionSpawnRoster.find(instance.definition, objective, actorKey);
		VillageMissionInstance.MissionActorState actorState = instance.actorState(actorKey, npc.getMissionObjectiveId(), npc.getTemplateId(), npc.getEncounterTeamId());
		// An NPC left over from an earlier materialization of this actor is ignored, so its death
		// cannot change the current actor's state.
		if (!materializationGenerationMatches(npc, actorState)) return;
		// While loaded-placement validation is pending, the death is treated as a missing actor,
		// not a kill, and the saved data is marked dirty before returning.
		if (isLoadedPlacementValidationPending(npc)) {
			instance.actors.remove(npc.func_110124_au());
			VillageMissionMaterialization.markMissing(actorState, ((ServerWorld) npc.field_70170_p).func_82737_E());
			data.func_76185_a();
			return;
		}
		// Recoverable deaths remove the actor, cancel interactions and deactivate the objective so
		// the actor can materialize again; no death is recorded.
		if (recoversAfterActorDeath(objective, objectiveRequirement, actorKey, npc.getEncounterTeamId())) {
			instance.actors.remove(npc.func_110124_au()); VillageMissionInteractionService.cancelInstance(instance.instanceId);
			VillageMissionMaterialization.markMissing(actorState, ((ServerWorld) npc.field_70170_p).func_82737_E()); instance.objectiveActivated = false; data.func_76185_a(); return;
		}
		boolean firstDeath = VillageMissionMaterialization.recordDeath(instance, actorState, actorKey, npc.func_110124_au());
		// recordDeath reports only the first death of an actor, so a repeated kill event never
		// counts progress twice or fails the mission twice.
		if (!firstDeath) return;
		data.func_76185_a();
		if (failsMissionOnActorDeath(objective, objectiveRequirement, actorKey, npc.getEncounterTeamId())) {
			instance.protectedActorKilled = true; resolve(instance, data, npc.func_184102_h(), VillageMissionTypes.Outcome.FAILURE); return;
		}
		if (countsTowardDirectCombatProgress(objective, objectiveRequirement, npc.getEncounterTeamId())) {
			instance.objectiveProgress++; VillageMissionInstance.Participant participant = killer == null ? null : instance.participants.get(killer.func_110124_au()); if (participant != null) participant.meaningfulActions++;
			// When the killer is not a participant, the online leader stands in, so advancing can
			// still happen without a participant kill.
			ServerPlayerEntity leader = participant == null ? onlineLeader(instance, (ServerWorld) npc.field_70170_p) : killer;
			// Advancing needs the target reached, a leader present and the non-hostile combat
			// actors settled; otherwise the progress is only synced.
			if (instance.objectiveProgress >= objective.target && leader != null && VillageMissionSpawnRoster.nonHostileCombatRequirementsSettled(instance, objective)) advance((ServerWorld) npc.field_70170_p, data, instance, leader);
			sync(instance, npc.func_184102_h());
		}
	}

	public static void onPlayerDeath(ServerPlayerEntity player) {
		if (player == null || !(player.field_70170_p instanceof ServerWorld)) return;
		VillageMissionInteractionService.cancelPlayer(player);
		VillageMissionSavedData data = VillageMissionSavedData.get((ServerWorld) player.field_70170_p);
		VillageMissionInstance instance = data.getActive(player.func_110124_au()); if (instance == null || instance.isTerminal()) return;
		// Only competitive or PVP missions eliminate a dying player. One remaining village wins;
		// if every participant is eliminated, the result is a draw.
		if (instance.definition.scope == VillageMissionTypes.MissionScope.COMPETITIVE || instance.definition.category == VillageMissionTypes.MissionCategory.PVP) {
			VillageMissionInstance.Participant participant = instance.participants.get(player.func_110124_au()); if (participant != null) participant.state = VillageMissionTypes.ParticipantState.ELIMINATED;
			// Read by onRespawn. An empty value, written when the player is not a participant,
			// causes no teleport.
			player.getPersistentData().func_74778_a("village_mission_pending_return_village", participant == null ? "" : participant.village);
			removeMissionSquad(player);
			refreshVisibility(instance, player.func_184102_h()); Set<String> remaining = remainingVillages(instance);
			if (remaining.size() == 1) { instance.winnerVillage = remaining.iterator().next(); resolve(instance, data, player.func_184102_h(), VillageMissionTypes.Outcome.SUCCESS); }
			else if (allEliminated(instance)) resolve(instance, data, player.func_184102_h(), VillageMissionTypes.Outcome.DRAW);
			else data.func_76185_a();
		}
		reconcileCarriedScrollVisual(player, false);
	}

	public static void onLogout(ServerPlayerEntity player) {
		if (player == null || !(player.field_70170_p instanceof ServerWorld)) return;
		VillageMissionInteractionService.cancelPlayer(player, false);
		FishingMissionRewardService.onPlayerLogout(player);
		VillageMissionSavedData data = VillageMissionSavedData.get((ServerWorld) player.field_70170_p);
		for (VillageMissionInstance instance : data.getActives(player.func_110124_au())) {
			if (instance == null || instance.isTerminal()) continue;
			VillageMissionInstance.Participant participant = instance.participants.get(player.func_110124_au());
			// Wall-clock time is stored; the instance state itself is left unchanged here.
			if (participant != null) { participant.state = VillageMissionTypes.ParticipantState.DISCONNECTED; participant.disconnectedAtMillis = System.currentTimeMillis(); }
		}
		data.func_76185_a();
		reconcileCarriedScrollVisual(player, false);
	}

	public static void onLogin(ServerPlayerEntity player) {
		VillageMissionInteractionService.cancelPlayer(player, false);
		migrateLegacy(player);
		// The cached membership is dropped so the lookup below rebuilds it.
		MEMBERSHIP.remove(player.func_110124_au());
		Membership currentMembership = membership(player, true);
		VillageMissionSavedData data = VillageMissionSavedData.get((ServerWorld) player.field_70170_p);
		FishingMissionRewardService.onPlayerLogin(player, data);
		for (VillageMissionInstance instance : data.getActives(player.func_110124_au())) {
			if (instance == null || instance.isTerminal()) continue;
			VillageMissionInstance.Participant participant = instance.participants.get(player.func_110124_au());
			if (participant != null && participant.state == VillageMissionTypes.ParticipantState.DISCONNECTED) { participant.state = VillageMissionTypes.ParticipantState.ACTIVE; participant.disconnectedAtMillis = 0L; }
			// Recovering missions resume on login, except live events and competitive missions.
			if (instance.state == VillageMissionTypes.MissionState.RECOVERING && !instance.definition.liveEvent && instance.definition.scope != VillageMissionTypes.MissionScope.COMPETITIVE) instance.state = VillageMissionTypes.MissionState.ACTIVE;
		}
		reconcileTerminalProcurementSettlements(player, data);
		reconcileProcurementTurnIn(player, data, true);
		VillageMissionInstance normal = data.getNormalActive(player.func_110124_au());
		// A turn-in objective whose item requirements no longer resolve is cancelled at login.
		if (normal != null && !normal.isTerminal() && normal.currentObjective() != null && normal.currentObjective().type == VillageMissionTypes.ObjectiveType.TURN_IN_ITEMS
				&& !requirementsResolve(normal.currentObjective())) cancelInvalidProcurement(normal, data, player.func_184102_h());
		reconcileNormalMissionVillage(player, data, currentMembership);
		data.func_76185_a();
		reconcileCarriedScrollVisual(player, true);
	}

	/**
	 * Copies at most four debited turn-in markers that name an instance. When saved data is
	 * available, a marker is kept only if it matches an active prepared turn-in or a committed
	 * terminal turn-in. Without saved data, every such marker up to the limit is kept.
	 */
	public static void copyProcurementPersistence(ServerPlayerEntity original, ServerPlayerEntity replacement) {
		if (original == null || replacement == null) return;
		CompoundNBT source = original.getPersistentData(); CompoundNBT target = replacement.getPersistentData();
		if (source.func_150297_b("village_mission_turn_in_debits", 10)) {
			CompoundNBT unsettled = new CompoundNBT(); CompoundNBT markers = source.func_74775_l("village_mission_turn_in_debits");
			VillageMissionSavedData data = original.field_70170_p instanceof ServerWorld
					? VillageMissionSavedData.get((ServerWorld) original.field_70170_p) : null;
			for (String receipt : markers.func_150296_c()) {
				if (unsettled.func_150296_c().size() >= 4 || !markers.func_150297_b(receipt, 10)) continue;
				CompoundNBT marker = markers.func_74775_l(receipt);
				if (!"DEBITED".equals(marker.func_74779_i("State")) || !marker.func_186855_b("Instance")) continue;
				VillageMissionInstance instance = data == null ? null : data.getInstance(marker.func_186857_a("Instance"));
				boolean activePrepared = instance != null && !instance.isTerminal() && instance.hasPreparedTurnIn()
						&& receipt.equals(instance.getTurnInReceipt());
				boolean terminalCommitted = data != null && instance != null
						&& receipt.equals(instance.getTurnInReceipt())
						&& data.hasCommittedTerminalTurnIn(instance, original.func_110124_au());
				if (data != null && !activePrepared && !terminalCommitted) continue;
				unsettled.func_218657_a(receipt, marker.func_74737_b());
			}
			if (!unsettled.isEmpty()) target.func_218657_a("village_mission_turn_in_debits", unsettled);
		}
		if (source.func_74764_b("village_mission_turn_in_last_request")) target.func_74772_a("village_mission_turn_in_last_request", source.func_74763_f("village_mission_turn_in_last_request"));
		if (source.func_74764_b("village_mission_turn_in_last_request_tick")) target.func_74772_a("village_mission_turn_in_last_request_tick", source.func_74763_f("village_mission_turn_in_last_request_tick"));
		if (source.func_150297_b("village_mission_reward_receipts", 10)) target.func_218657_a("village_mission_reward_receipts", source.func_74775_l("village_mission_reward_receipts").func_74737_b());
	}

	public static void onRespawn(ServerPlayerEntity player) {
		if (player == null || !(player.field_70170_p instanceof ServerWorld)) return;
		VillageMissionInteractionService.cancelPlayer(player);
		VillageMissionSavedData data = VillageMissionSavedData.get((ServerWorld) player.field_70170_p);
		reconcileTerminalProcurementSettlements(player, data);
		reconcileCarriedScrollVisual(player, true);
		String pendingVillage = player.getPersistentData().func_74779_i("village_mission_pending_return_village");
		// The pending village is removed before teleporting, so the return happens once and skips
		// the eliminated-participant teleport below.
		if (!pendingVillage.isEmpty()) { player.getPersistentData().func_82580_o("village_mission_pending_return_village"); VillageWarpRegistry.teleportExact(player, pendingVillage); return; }
		VillageMissionInstance instance = data.getActive(player.func_110124_au()); if (instance == null) return;
		VillageMissionInstance.Participant participant = instance.participants.get(player.func_110124_au());
		if (participant != null && participant.state == VillageMissionTypes.ParticipantState.ELIMINATED) VillageWarpRegistry.teleportExact(player, participant.village);
	}

	/**
	 * At most two events may be open (REGISTRATION or ACTIVE), but an event that already exists
	 * can be rescheduled at the cap. A past start time becomes now. Rescheduling resets its
	 * registrations to an empty list.
	 */
	public static boolean scheduleEvent(ServerWorld world, String definitionId, long startMillis) {
		VillageMissionDefinition definition = VillageMissionContent.get(definitionId);
		if (definition == null || !definition.enabled || !definition.liveEvent) return false;
		VillageMissionSavedData data = VillageMissionSavedData.get(world); int open = 0;
		for (String id : data.eventsSnapshot().func_150296_c()) { String state = data.eventsSnapshot().func_74775_l(id).func_74779_i("State"); if ("REGISTRATION".equals(state) || "ACTIVE".equals(state)) open++; }
		if (open >= 2 && !data.eventsSnapshot().func_150297_b(definitionId, 10)) return false;
		CompoundNBT event = new CompoundNBT(); event.func_74778_a("Definition", definitionId); event.func_74778_a("State", "REGISTRATION"); event.func_74772_a("Start", Math.max(System.currentTimeMillis(), startMillis)); event.func_218657_a("Registrations", new ListNBT());
		data.putEvent(definitionId, event); return true;
	}

	public static boolean cancelEvent(ServerWorld world, String definitionId) {
		VillageMissionSavedData data = VillageMissionSavedData.get(world); if (!data.eventsSnapshot().func_150297_b(definitionId, 10)) return false;
		data.removeEvent(definitionId);
		return true;
	}

	public static boolean registerEvent(ServerPlayerEntity player, String definitionId) {
		if (player == null || !(player.field_70170_p instanceof ServerWorld)) return false;
		VillageMissionSavedData data = VillageMissionSavedData.get((ServerWorld) player.field_70170_p); CompoundNBT event = data.event(definitionId);
		if (!"REGISTRATION".equals(event.func_74779_i("State"))) return message(player, "That live event is not accepting registrations.");
		Membership membership = membership(player, true); if (membership.village == null) return message(player, "A village assignment is required for live events.");
		ListNBT registrations = event.func_150295_c("Registrations", 10);
		// A player who is already registered gets true with no message and no new entry.
		for (int i = 0; i < registrations.size(); i++) if (registrations.func_150305_b(i).func_186855_b("Player") && player.func_110124_au().equals(registrations.func_150305_b(i).func_186857_a("Player"))) return true;
		// Registration is capped at 64 entries per event.
		if (registrations.size() >= 64) return message(player, "That live event has reached its participant cap.");
		CompoundNBT entry = new CompoundNBT(); entry.func_186854_a("Player", player.func_110124_au()); entry.func_74778_a("Name", player.func_146103_bH().getName()); entry.func_74778_a("Village", membership.village.name());
		registrations.add(entry); event.func_218657_a("Registrations", registrations); data.putEvent(definitionId, event);
		player.func_146105_b(new StringTextComponent("Registered for live event: " + definitionId), false); return true;
	}

	/**
	 * The start time is set to now, then events are ticked at once so the start is processed
	 * immediately.
	 */
	public static boolean startEventNow(ServerWorld world, String definitionId) { VillageMissionSavedData data = VillageMissionSavedData.get(world); CompoundNBT event = data.event(definitionId); if (event.isEmpty()) return false; event.func_74772_a("Start", System.currentTimeMillis()); data.putEvent(definitionId, event); tickEvents(world, data, System.currentTimeMillis()); return true; }

	public static void refreshMembership(ServerPlayerEntity player) {
		if (player == null) return;
		// The cache entry is removed even when the player is not in a server world, where no new
		// membership is computed.
		MEMBERSHIP.remove(player.func_110124_au());
		if (!(player.field_70170_p instanceof ServerWorld)) return;
		Membership currentMembership = membership(player, true);
		reconcileNormalMissionVillage(player, VillageMissionSavedData.get((ServerWorld) player.field_70170_p), currentMembership);
	}

	private static final class Membership { final VillageMissionTypes.VillageId village; final boolean kage; final boolean authoritative; final long checkedAt; Membership(VillageMissionTypes.VillageId village, boolean kage, boolean authoritative, long checkedAt) { this.village = village; this.kage = kage; this.authoritative = authoritative; this.checkedAt = checkedAt; } }
}
