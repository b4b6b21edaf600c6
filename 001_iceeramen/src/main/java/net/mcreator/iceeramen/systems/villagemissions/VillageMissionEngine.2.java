/*
 * Runs village missions on the server: each tick it drives escort control, actor materialization
 * near participants, periodic event and instance updates, coordinator upkeep, purging and
 * leaderboard refresh. It also settles procurement item turn-ins and reacts to mission NPC deaths.
 * tick is the entry point and passes one snapshot of active instances to both the escort loop and
 * the materialization pump. Static state shared across calls includes the priority queue, the
 * per-world attempt sets and the round-robin cursor. A turn-in must run in a fixed order:
 * validate, throttle, plan, prepare, save PREPARED, debit items, save the player marker, commit,
 * save COMMITTED, then resolve.
 */
package net.mcreator.iceeramen.systems.villagemissions;

import java.util.UUID;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.DamageSource;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

public final class VillageMissionEngine {
	/**
	 * Instance ids to materialize ahead of the round-robin scan, served in insertion order; the
	 * pump removes every id it inspects whether or not the attempt succeeds, and re-queuing an id
	 * already present has no effect.
	 */
	private static final java.util.Set<java.util.UUID> PRIORITY_MATERIALIZATIONS =
			new java.util.LinkedHashSet<>();
	/**
	 * Access-ordered map (third constructor argument true) from world to its tick state;
	 * removeEldestEntry drops the least recently used world once more than 8 are held, so a ninth
	 * world evicts the one untouched longest.
	 */
	private static final java.util.Map<ServerWorld, MaterializationTickState>
			MATERIALIZATION_TICK_STATES = new java.util.LinkedHashMap<
					ServerWorld, MaterializationTickState>(4, 0.75F, true) {
		@Override
		protected boolean removeEldestEntry(
				java.util.Map.Entry<ServerWorld, MaterializationTickState> eldest) {
			return size() > 8;
		}
	};
	/**
	 * Round-robin start position into the active list, carried between ticks; it is reduced with
	 * floorMod before use, so any int value is tolerated.
	 */
	private static int materializationInstanceCursor;

	/**
	 * Holds the instances that already had a materialization attempt in one game tick; the set is
	 * cleared whenever the stored gameTime differs, and Long.MIN_VALUE forces that reset on first
	 * use.
	 */
	private static final class MaterializationTickState {
		private long gameTime = Long.MIN_VALUE;
		private final java.util.Set<java.util.UUID> attemptedInstances = new java.util.HashSet<>();
	}

	/**
	 * Village snapshot for a player; a turn-in proceeds only when authoritative is true and
	 * village equals the mission's village.
	 */
	private static final class Membership {
		final VillageMissionTypes.VillageId village;
		final boolean kage;
		final boolean authoritative;
		final long checkedAt;

		Membership(VillageMissionTypes.VillageId village, boolean kage, boolean authoritative,
				long checkedAt) {
			this.village = village;
			this.kage = kage;
			this.authoritative = authoritative;
			this.checkedAt = checkedAt;
		}
	}

	public static boolean turnInItems(ServerPlayerEntity player, java.util.UUID requestedInstanceId,
			long requestId) {
		if (player == null || requestedInstanceId == null || requestId <= 0
				|| !(player.field_70170_p instanceof ServerWorld) || !player.func_70089_S()
				|| player.field_70128_L || player.func_175149_v()) {
			return false;
		}
		ServerWorld world = player.func_71121_q();
		VillageMissionSavedData data = VillageMissionSavedData.get(world);
		// An earlier unsettled turn-in is reconciled first; when that returns true the call ends
		// without starting a new debit.
		if (reconcileProcurementTurnIn(player, data, true)) {
			return true;
		}
		VillageMissionInstance in = data.getNormalActive(player.func_110124_au());
		// Only a non-live-event mission with exactly this one participant, whose id equals the
		// requested id, can take a turn-in, so a request aimed at an earlier instance is refused.
		if (in == null || in.isTerminal() || !requestedInstanceId.equals(in.instanceId)
				|| in.definition.liveEvent || in.participants.size() != 1
				|| !in.participants.containsKey(player.func_110124_au())) {
			return message(player, "That procurement turn-in is no longer active.");
		}
		VillageMissionDefinition.Objective objective = in.currentObjective();
		if (objective == null
				|| objective.type != VillageMissionTypes.ObjectiveType.TURN_IN_ITEMS
				|| in.definition.offerFamily
				!= VillageMissionTypes.MissionOfferFamily.PROCUREMENT
				|| !requirementsResolve(objective)) {
			return message(player, "That mission does not have a valid item turn-in objective.");
		}
		Membership membership = membership(player, true);
		if (!membership.authoritative || membership.village != in.definition.village) {
			return message(player,
					"Your authoritative village assignment could not be confirmed.");
		}
		// The two player container fields must refer to the same object; the message ties a
		// mismatch to another container being open.
		if (player.field_71070_bA != player.field_71069_bz) {
			return message(player, "Close the open container before turning in mission items.");
		}
		if (!hasBoundCoordinatorSession(player, in.definition.village)) {
			return message(player,
					"Stand beside your village Mission Coordinator and reopen the mission desk.");
		}
		CompoundNBT persistent = player.getPersistentData();
		long lastRequestId =
				persistent.func_74763_f("village_mission_turn_in_last_request");
		long currentTick = world.func_82737_E();
		long lastRequestTick =
				persistent.func_74763_f("village_mission_turn_in_last_request_tick");
		// Requests must carry a strictly larger id than the stored one, and after the first
		// accepted request another must wait at least 4 game ticks. Example: last id 7 at tick
		// 100; id 8 at tick 102 is refused (102 - 100 = 2 < 4) and nothing is stored, while id 8
		// at tick 104 passes.
		if (requestId <= lastRequestId
				|| (lastRequestId > 0 && currentTick - lastRequestTick < 4)) {
			return message(player, "That turn-in request was already handled. Please wait a moment.");
		}
		// Stored before planning, so a request that later fails for a shortage still uses up its
		// id.
		persistent.func_74772_a("village_mission_turn_in_last_request",
				requestId);
		persistent.func_74772_a("village_mission_turn_in_last_request_tick",
				currentTick);

		java.util.List<VillageMissionItemTurnIn.Requirement> requirements =
				turnInRequirements(objective);
		// The plan is built before anything changes; an invalid plan leaves inventory and mission
		// untouched and reports available counts per requirement.
		VillageMissionItemTurnIn.TurnInPlan plan = VillageMissionItemTurnIn.plan(player,
				in.instanceId, requirements);
		if (!plan.isValid()) {
			return message(player, shortageMessage(objective, plan.getAvailableCounts()));
		}
		// The receipt keys both the world-side settlement record and the player's debit marker, so
		// each side can be matched to the other.
		String digest = requirementDigest(in, objective, player.func_110124_au());
		String receipt = turnInReceipt(in, objective, player.func_110124_au(), digest);
		// A prepared turn-in on the instance, or an existing player marker for this receipt, stops
		// the request before any items are taken.
		if (in.hasPreparedTurnIn() || hasPlayerDebitMarker(player, receipt)) {
			return message(player,
					"A prior item turn-in is still settling; no additional items were removed.");
		}
		// Wall-clock time shared by the prepare and commit steps as the settlement timestamp.
		long preparedAt = System.currentTimeMillis();
		if (!data.prepareTurnInSettlement(receipt, in, player.func_110124_au(),
				objective.id, in.objectiveIndex, digest, requestId, preparedAt)) {
			return message(player, "A different item turn-in is already settling for this mission.");
		}
		// If instance-side preparation throws, the world record created just before is dropped and
		// any uncommitted prepared state is rolled back.
		try {
			in.prepareTurnIn(receipt, objective.id, in.objectiveIndex,
					player.func_110124_au(), in.definition.revision, digest,
					requestId, preparedAt);
		} catch (RuntimeException exception) {
			data.abandonPreparedTurnInSettlement(receipt);
			if (in.hasPreparedTurnIn() && !in.hasCommittedTurnIn()) {
				in.abandonPreparedTurnIn();
			}
			data.func_76185_a();
			return message(player,
					"The village office could not prepare that turn-in. No items were removed.");
		}
		// The PREPARED settlement must be saved before items leave the inventory; on a failed save
		// both preparations are undone and the world is saved without the settlement.
		if (!VillageMissionTurnInPersistence.saveWorldSettlement(
				player.func_184102_h(), data, in, receipt, "PREPARED")) {
			data.abandonPreparedTurnInSettlement(receipt);
			if (in.hasPreparedTurnIn() && !in.hasCommittedTurnIn()) {
				in.abandonPreparedTurnIn();
			}
			VillageMissionTurnInPersistence.saveWorldWithoutSettlement(
					player.func_184102_h(), data, in, receipt);
			return message(player,
					"The village office could not durably prepare that turn-in. No items were removed.");
		}
		// Items are debited only here; if applying fails, the preparation is undone and a fresh
		// plan reports current counts.
		if (!plan.apply(player)) {
			data.abandonPreparedTurnInSettlement(receipt);
			in.abandonPreparedTurnIn();
			VillageMissionTurnInPersistence.saveWorldWithoutSettlement(
					player.func_184102_h(), data, in, receipt);
			VillageMissionItemTurnIn.TurnInPlan current =
					VillageMissionItemTurnIn.plan(player, in.instanceId,
							requirements);
			return message(player,
					shortageMessage(objective, current.getAvailableCounts()));
		}
		// The applied debit is written into the player's persistent marker before plan.commit, and
		// the flow continues only if the marker save reports MATCH.
		CompoundNBT trustedRecord =
				plan.getAppliedDebit().toNbt();
		putPlayerDebitMarker(player, in, objective, receipt, digest,
				requestId, trustedRecord, preparedAt);
		plan.commit();
		CompoundNBT playerMarker = playerDebitMarker(player, receipt);
		if (VillageMissionTurnInPersistence.savePlayerMarker(player,
				"village_mission_turn_in_debits", receipt,
				playerMarker) != VillageMissionTurnInPersistence.MarkerState.MATCH) {
			// The prepared settlement is kept in place here; the message promises no second debit.
			return message(player,
					"The item debit is settling. Reconnect before trying again; no second debit will occur.");
		}
		VillageMissionInstance.Participant participant =
				in.participants.get(player.func_110124_au());
		if (participant == null) {
			return message(player,
					"The item debit was saved and is awaiting village-office reconciliation.");
		}

		// The world-side commit and a recheck of the player marker must both succeed before the
		// instance records progress.
		if (!data.commitTurnInSettlement(receipt, trustedRecord, preparedAt)
				|| !playerDebitMarkerMatches(player, in, objective, receipt,
						digest)) {
			return message(player,
					"The item debit was saved and is awaiting village-office reconciliation.");
		}
		in.commitTurnIn(preparedAt);
		participant.meaningfulActions++;
		// Progress jumps straight to target because one turn-in covers the whole objective.
		in.objectiveProgress = objective.target;
		// Resolution runs only after the COMMITTED state is saved, so a success outcome never
		// exists without a saved settlement.
		if (!VillageMissionTurnInPersistence.saveWorldSettlement(
				player.func_184102_h(), data, in, receipt, "COMMITTED")) {
			return message(player,
					"The item debit was saved and is awaiting village-office reconciliation.");
		}
		resolve(in, data, player.func_184102_h(), VillageMissionTypes.Outcome.SUCCESS);
		finalizeProcurementSettlement(player, data, in, receipt);
		return true;
	}

	public static void tick(ServerWorld world) {
		if (world == null) {
			return;
		}
		// Interaction ticking runs in every world; the rest runs only in the one dimension
		// compared against here.
		VillageMissionInteractionService.tick(world);
		if (world.func_234923_W_() != World.field_234918_g_) {
			return;
		}
		long time = world.func_82737_E();
		long now = System.currentTimeMillis();
		VillageMissionSavedData data = VillageMissionSavedData.get(world);
		data.ensureCycle(now);
		// Copied so that changes to the data's instance set while ticking do not disturb these
		// loops.
		java.util.List<VillageMissionInstance> active =
				new java.util.ArrayList<>(data.activeInstances());
		for (VillageMissionInstance in : active) {
			if (!in.isTerminal()) {
				// Escort control runs every tick, ahead of the pump; instance ticks run only once
				// every 20 ticks.
				tickEscortController(world, data, in);
			}
		}
		tickMaterializationPump(world, data, active);
		// Schedule by game time: every 20 ticks for events and instances, offset 37 within each
		// 100 for coordinators, 0 within each 100 for purging, every 6000 for the leaderboard.
		// Example: tick 200 runs instances and purge, tick 237 runs coordinators, and tick 6000
		// runs all but coordinators.
		if (time % 20L == 0L) {
			tickEvents(world, data, now);
			for (VillageMissionInstance in : active) {
				if (!in.isTerminal()) {
					tickInstance(world, data, in, now);
				}
			}
		}
		if (time % 100L == 37L) {
			manageCoordinators(world);
		}
		if (time % 100L == 0L) {
			data.purgeTerminal(100);
		}
		if (time % 6000L == 0L) {
			data.leaderboard(now, true);
		}
	}

	/**
	 * Item turn-in objectives need no spawned actors, so they are only marked activated and never
	 * queued.
	 */
	private static void queueMaterialization(VillageMissionInstance instance) {
		if (instance == null || instance.isTerminal()) {
			return;
		}
		VillageMissionDefinition.Objective objective = instance.currentObjective();
		if (objective != null
				&& objective.type == VillageMissionTypes.ObjectiveType.TURN_IN_ITEMS) {
			instance.objectiveActivated = true;
			return;
		}
		PRIORITY_MATERIALIZATIONS.add(instance.instanceId);
	}

	/**
	 * Allows at most 4 successful attempts per tick. The priority phase inspects up to 4 queued
	 * ids and stops after 2 successes; the round-robin phase scans from the cursor, at most 16
	 * entries or the list size, and skips ids already seen. Example: 20 active, cursor 10, 16
	 * inspected gives next cursor 26 % 20 = 6.
	 */
	private static void tickMaterializationPump(ServerWorld world,
			VillageMissionSavedData data, java.util.List<VillageMissionInstance> active) {
		// With nothing active, the cursor resets and queued ids are dropped.
		if (world == null || data == null || active == null || active.isEmpty()) {
			materializationInstanceCursor = 0;
			PRIORITY_MATERIALIZATIONS.clear();
			return;
		}
		int remaining = 4;
		java.util.Set<java.util.UUID> visited = new java.util.HashSet<>();
		java.util.Iterator<java.util.UUID> priorityIterator =
				PRIORITY_MATERIALIZATIONS.iterator();
		int priorityInspected = 0;
		int priorityAttempts = 0;
		while (priorityIterator.hasNext() && remaining > 0
				&& priorityInspected++ < 4) {
			java.util.UUID priorityInstanceId = priorityIterator.next();
			priorityIterator.remove();
			visited.add(priorityInstanceId);
			VillageMissionInstance priority = data.getInstance(priorityInstanceId);
			if (primePendingMaterialization(world, priority)) {
				remaining--;
				priorityAttempts++;
				data.func_76185_a();
				if (priorityAttempts >= 2) {
					break;
				}
			}
		}
		int activeCount = active.size();
		int cursor = Math.floorMod(materializationInstanceCursor, activeCount);
		int inspected = 0;
		while (inspected < activeCount && remaining > 0 && inspected < 16) {
			VillageMissionInstance instance = active.get((cursor + inspected) % activeCount);
			inspected++;
			if (instance == null || !visited.add(instance.instanceId)) {
				continue;
			}
			if (primePendingMaterialization(world, instance)) {
				remaining--;
				data.func_76185_a();
			}
		}
		// The cursor advances past what was inspected, so the next tick resumes where this scan
		// stopped.
		materializationInstanceCursor =
				(cursor + Math.max(1, inspected)) % activeCount;
	}

	/**
	 * Returns true only when, after its initializer is called, this instance appears in the
	 * current tick's attempt set; an instance already attempted this tick is skipped.
	 */
	private static boolean primePendingMaterialization(ServerWorld world,
			VillageMissionInstance instance) {
		if (world == null || instance == null || instance.isTerminal()
				|| instance.state != VillageMissionTypes.MissionState.ACTIVE) {
			return false;
		}
		if (materializationAttemptedThisTick(world, instance)) {
			return false;
		}
		VillageMissionDefinition.Objective objective =
				instance.currentObjective();
		// Needs an online leader, and each branch below also needs an active participant near the
		// chosen trigger point.
		ServerPlayerEntity leader = onlineLeader(instance, world);
		if (objective == null || leader == null) {
			return false;
		}
		long now = world.func_82737_E();
		if (objective.type == VillageMissionTypes.ObjectiveType.ELIMINATE
				|| objective.type == VillageMissionTypes.ObjectiveType.DEFEND) {
			if (!directCombatNeedsMaterialization(instance, objective, now)) {
				return false;
			}
			// Combat objectives trigger at the last route point; an empty route gives a null
			// point, which counts as near.
			VillageMissionDefinition.Point trigger = objective.route.isEmpty()
					? null : objective.route.get(objective.route.size() - 1);
			if (!participantNearMaterializationPoint(world, instance, trigger,
					objective.activationRadius)) {
				return false;
			}
			initializeObjective(world, instance, leader);
			return materializationAttemptedThisTick(world, instance);
		}
		if (objective.type == VillageMissionTypes.ObjectiveType.ESCORT) {
			String actorKey =
					objective.actorKey.isEmpty() ? "escort" : objective.actorKey;
			if (!actorReadyForMaterialization(instance, objective, actorKey, now)
					|| objective.route.isEmpty()) {
				return false;
			}
			VillageMissionDefinition.Point point = objective.route.get(
					Math.min(instance.routeIndex, objective.route.size() - 1));
			if (!participantNearMaterializationPoint(world, instance, point,
					objective.activationRadius)) {
				return false;
			}
			initializeObjective(world, instance, leader);
			return materializationAttemptedThisTick(world, instance);
		}
		if (objective.route.isEmpty()) {
			return false;
		}
		int lastIndex = objective.route.size() - 1;
		// CAPTURE always uses the final point; other types use the clamped current index. INTERACT
		// and DELIVER swap to activationRadius only at the final point.
		int checkpointIndex = objective.type
				== VillageMissionTypes.ObjectiveType.CAPTURE
				? lastIndex
				: Math.min(instance.routeIndex, lastIndex);
		VillageMissionDefinition.Point trigger =
				objective.route.get(checkpointIndex);
		double activationRadius = objective.radius;
		if ((objective.type == VillageMissionTypes.ObjectiveType.INTERACT
				|| objective.type == VillageMissionTypes.ObjectiveType.DELIVER)
				&& checkpointIndex == lastIndex) {
			activationRadius = objective.activationRadius;
		}
		if (!participantNearMaterializationPoint(world, instance, trigger,
				activationRadius)) {
			return false;
		}
		// A checkpoint encounter takes precedence; the contact NPC is initialized only after the
		// final checkpoint has no remaining encounter actors.
		if (checkpointNeedsMaterialization(instance, objective,
				checkpointIndex, now)) {
			checkpointEncounterCleared(world, instance, objective, leader,
					checkpointIndex, true);
			return materializationAttemptedThisTick(world, instance);
		}
		if ((objective.type == VillageMissionTypes.ObjectiveType.INTERACT
				|| objective.type == VillageMissionTypes.ObjectiveType.DELIVER)
				&& checkpointIndex == lastIndex
				&& VillageMissionSpawnRoster.checkpointRemaining(instance,
						objective, checkpointIndex) == 0
				&& interactionNpcNeedsMaterialization(instance, objective,
						now)) {
			initializeObjective(world, instance, leader);
			return materializationAttemptedThisTick(world, instance);
		}
		return false;
	}

	/**
	 * Without actor specs, hostiles are keyed id_hostile_1 up to the spawn limit. With specs, a
	 * count of 1 keeps the key and larger counts append _1, _2 and so on. Only hostile units
	 * advance combatant, so with allowed 2 and a hostile spec of count 3, units 1 and 2 are
	 * checked and unit 3 is skipped.
	 */
	private static boolean directCombatNeedsMaterialization(
			VillageMissionInstance instance,
			VillageMissionDefinition.Objective objective, long now) {
		int combatant = 0;
		int allowed = VillageMissionDifficulty.spawnLimit(objective,
				instance.objectiveProgress);
		if (objective.actors.isEmpty()) {
			for (int hostile = 0; hostile < allowed; hostile++) {
				if (actorReadyForMaterialization(instance, objective,
						objective.id + "_hostile_" + (hostile + 1), now)) {
					return true;
				}
			}
			return false;
		}
		for (VillageMissionDefinition.ActorSpec spec : objective.actors) {
			for (int unit = 0; unit < spec.count; unit++) {
				boolean hostile = "hostile".equals(spec.role);
				if (hostile && combatant++ >= allowed) {
					continue;
				}
				String actorKey = spec.count == 1
						? spec.key : spec.key + "_" + (unit + 1);
				if (actorReadyForMaterialization(instance, objective,
						actorKey, now)) {
					return true;
				}
			}
		}
		return false;
	}

	private static boolean checkpointNeedsMaterialization(
			VillageMissionInstance instance,
			VillageMissionDefinition.Objective objective,
			int checkpointIndex, long now) {
		// Without an encounter at this checkpoint nothing spawns; the attacker count depends on
		// mission rank and objective type.
		if (!VillageMissionEncounterProfile.hasCheckpointEncounter(
				objective, checkpointIndex)) {
			return false;
		}
		int attackers = VillageMissionEncounterProfile.attackerCount(
				instance.definition.rank, objective.type);
		for (int attacker = 0; attacker < attackers; attacker++) {
			String actorKey = VillageMissionEncounterProfile.actorKey(
					objective, checkpointIndex, attacker);
			if (actorReadyForMaterialization(instance, objective, actorKey,
					now)) {
				return true;
			}
		}
		return false;
	}

	private static boolean interactionNpcNeedsMaterialization(
			VillageMissionInstance instance,
			VillageMissionDefinition.Objective objective, long now) {
		return resolvedInteractionAction(objective)
				== VillageMissionTypes.InteractionAction.CONTACT
				&& actorReadyForMaterialization(instance, objective,
						interactionActorKey(objective), now);
	}

	/**
	 * An actor killed for this objective is never respawned; an actor with no state yet is ready,
	 * and otherwise canAttempt decides.
	 */
	private static boolean actorReadyForMaterialization(
			VillageMissionInstance instance,
			VillageMissionDefinition.Objective objective,
			String actorKey, long now) {
		if (instance == null || objective == null || actorKey == null
				|| actorKey.isEmpty()
				|| instance.isActorKilled(objective.id, actorKey)) {
			return false;
		}
		VillageMissionInstance.MissionActorState state =
				instance.actorState(actorKey);
		return state == null || VillageMissionMaterialization.canAttempt(
				state, false, now);
	}

	/**
	 * Only active participants found online in this same world, and passing the entity state
	 * checks, are counted. Distance is horizontal to the block centre (+0.5) and vertical within
	 * radius + 4. Example: radius 0.5 clamps to 1, giving 1 block across and 5 vertically.
	 */
	private static boolean participantNearMaterializationPoint(
			ServerWorld world, VillageMissionInstance instance,
			VillageMissionDefinition.Point point, double radius) {
		if (point == null) {
			return true;
		}
		if (!sameDimension(world, point)) {
			return false;
		}
		double clampedRadius = Math.max(1.0D, radius);
		double radiusSq = clampedRadius * clampedRadius;
		for (VillageMissionInstance.Participant participant
				: instance.participants.values()) {
			if (participant.state != VillageMissionTypes.ParticipantState.ACTIVE) {
				continue;
			}
			ServerPlayerEntity participantPlayer = world.func_73046_m()
					.func_184103_al().func_177451_a(participant.playerId);
			if (participantPlayer == null || participantPlayer.field_70170_p != world
					|| participantPlayer.field_70128_L
					|| !participantPlayer.func_70089_S()
					|| participantPlayer.func_175149_v()) {
				continue;
			}
			if (horizontalDistanceSq(participantPlayer.func_226277_ct_(),
					participantPlayer.func_226281_cx_(), point.x + 0.5D,
					point.z + 0.5D) <= radiusSq
					&& Math.abs(participantPlayer.func_226278_cu_() - point.y)
					<= clampedRadius + 4.0D) {
				return true;
			}
		}
		return false;
	}

	private static boolean claimMaterializationAttempt(ServerWorld world,
			VillageMissionInstance instance) {
		// Set.add returns false for an id already claimed this tick, so only the first claim per
		// instance per tick succeeds.
		return world != null && instance != null
				&& materializationTickState(world).attemptedInstances
						.add(instance.instanceId);
	}

	private static boolean materializationAttemptedThisTick(ServerWorld world,
			VillageMissionInstance instance) {
		return world != null && instance != null
				&& materializationTickState(world).attemptedInstances
						.contains(instance.instanceId);
	}

	/**
	 * Creates the world's state lazily and clears its attempt set when game time moves on; the get
	 * also refreshes this world's recency in the access-ordered map.
	 */
	private static MaterializationTickState materializationTickState(
			ServerWorld world) {
		MaterializationTickState state = MATERIALIZATION_TICK_STATES.get(world);
		if (state == null) {
			state = new MaterializationTickState();
			MATERIALIZATION_TICK_STATES.put(world, state);
		}
		long now = world.func_82737_E();
		if (state.gameTime != now) {
			state.gameTime = now;
			state.attemptedInstances.clear();
		}
		return state;
	}

	/**
	 * NPCs with no mission id, an unparseable id, a missing or terminal instance, an unexpected
	 * role, a different objective, or a stale generation are ignored. Otherwise the death is
	 * either treated as a respawn case, fails the mission, or counts as combat progress.
	 */
	public static void onNpcKilled(ServerPlayerEntity killer, ShinobiNpcEntity.CustomEntity npc,
			DamageSource source) {
		if (npc == null || npc.getMissionInstanceId().isEmpty() || !(npc.field_70170_p instanceof ServerWorld)) {
			return;
		}
		VillageMissionSavedData data = VillageMissionSavedData.get((ServerWorld) npc.field_70170_p);
		UUID instanceId;
		try {
			instanceId = UUID.fromString(npc.getMissionInstanceId());
		} catch (IllegalArgumentException exception) {
			return;
		}
		VillageMissionInstance in = data.getInstance(instanceId);
		if (in == null || in.isTerminal()) {
			return;
		}
		VillageMissionDefinition.Objective objective = in.currentObjective();
		String actorKey = npc.getMissionRole();
		if (actorKey.isEmpty() || objective == null
				|| !actorExpectedByObjective(in, objective, actorKey)) {
			return;
		}
		if (!objective.id.equals(npc.getMissionObjectiveId())) {
			return;
		}
		VillageMissionSpawnRoster.Requirement requirement = VillageMissionSpawnRoster
				.find(in.definition, objective, actorKey);
		VillageMissionInstance.MissionActorState state = in.actorState(actorKey,
				npc.getMissionObjectiveId(), npc.getTemplateId(), npc.getEncounterTeamId());
		if (!materializationGenerationMatches(npc, state)) {
			return;
		}
		if (isLoadedPlacementValidationPending(npc)) {
			// Placement was never validated: drop the actor and mark it missing so it can be materialized again.
			in.actors.remove(npc.func_110124_au());
			VillageMissionMaterialization.markMissing(state,
					((ServerWorld) npc.field_70170_p).func_82737_E());
			data.func_76185_a();
			return;
		}
		// A recoverable death also cancels pending interactions and clears objectiveActivated, so
		// the objective is set up again on a later pass.
		if (recoversAfterActorDeath(objective, requirement, actorKey,
				npc.getEncounterTeamId())) {
			in.actors.remove(npc.func_110124_au());
			VillageMissionInteractionService.cancelInstance(in.instanceId);
			VillageMissionMaterialization.markMissing(state,
					((ServerWorld) npc.field_70170_p).func_82737_E());
			in.objectiveActivated = false;
			data.func_76185_a();
			return;
		}
		// recordDeath returns true only for the first death in this generation, so duplicate
		// events stop here and never double-count progress.
		boolean firstGenerationDeath = VillageMissionMaterialization.recordDeath(
				in, state, actorKey, npc.func_110124_au());
		if (!firstGenerationDeath) {
			return;
		}
		data.func_76185_a();
		if (failsMissionOnActorDeath(objective, requirement, actorKey,
				npc.getEncounterTeamId())) {
			in.protectedActorKilled = true;
			resolve(in, data, npc.func_184102_h(), VillageMissionTypes.Outcome.FAILURE);
			return;
		}
		if (countsTowardDirectCombatProgress(objective, requirement,
				npc.getEncounterTeamId())) {
			in.objectiveProgress++;
			VillageMissionInstance.Participant participant = killer == null ? null
					: in.participants.get(killer.func_110124_au());
			if (participant != null) {
				participant.meaningfulActions++;
			}
			ServerPlayerEntity leader = participant == null ? onlineLeader(in, (ServerWorld) npc.field_70170_p)
					: killer;
			// Advancing needs progress at target, a leader (the killer if a participant, else the
			// online leader) and settled non-hostile requirements; the sync below runs either way.
			if (in.objectiveProgress >= objective.target && leader != null
					&& VillageMissionSpawnRoster.nonHostileCombatRequirementsSettled(in, objective)) {
				advance((ServerWorld) npc.field_70170_p, data, in, leader);
			}
			sync(in, npc.func_184102_h());
		}
	}

}
