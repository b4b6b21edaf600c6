package net.mcreator.iceeramen.systems.villagemissions;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.jutsu.CombatControlStatusSystem;
import net.mcreator.iceeramen.systems.missions.ShinobiEncounterSpawner;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplate;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplateRegistry;
import net.mcreator.iceeramen.systems.movement.ChakraClimbSystem;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.server.ServerWorld;

public final class VillageMissionEngine {

	private static int checkpointAttackerIndexFromActorKey(VillageMissionDefinition.Objective objective,
			String actorKey) {
		// Keys without this objective's actor prefix never map to a checkpoint.
		if (objective == null || actorKey == null
				|| !actorKey.startsWith(VillageMissionEncounterProfile.actorPrefix(objective)))
			return -1;
		// Keys end in "_hostile_<n>" with a one-based number; the result is zero-based
		int markerIndex = actorKey.lastIndexOf("_hostile_");
		if (markerIndex < 0)
			return -1;
		try {
			// For example, "_hostile_3" gives 2. "_hostile_0" clamps to -1, and an empty,
			// non-numeric or out-of-range suffix throws and also gives -1.
			return Math.max(-1, Integer.parseInt(actorKey.substring(markerIndex + "_hostile_".length())) - 1);
		} catch (NumberFormatException ignored) {
			return -1;
		}
	}

	private static void configureMissionContact(ServerWorld world, VillageMissionInstance instance,
			VillageMissionDefinition.Objective objective, ShinobiNpcEntity.CustomEntity contact) {
		if (world == null || instance == null || objective == null || contact == null)
			return;
		String actorKey = interactionActorKey(objective);
		contact.setMissionContext(instance.instanceId, objective.id, actorKey, "allied");
		contact.func_94061_f(true);
		contact.func_184224_h(true);
		contact.func_70624_b(null);
		contact.func_200203_b(
				new net.minecraft.util.text.StringTextComponent(objective.label + " [Right-click]"));
		contact.func_174805_g(true);
		VillageMissionInteractables.tag(contact, instance.instanceId, objective.id, "CONTACT");
		// Contacts are registered as actors here; escorts are not registered in
		// configureMissionEscort.
		registerActor(world, instance, contact, objective.id, actorKey, contact.getTemplateId(), "allied");
	}

	private static void configureMissionEscort(VillageMissionInstance instance,
			VillageMissionDefinition.Objective objective, ShinobiNpcEntity.CustomEntity escort) {
		if (instance == null || objective == null || escort == null)
			return;
		String actorKey = objective.actorKey.isEmpty() ? "escort" : objective.actorKey;
		escort.setMissionContext(instance.instanceId, objective.id, actorKey, "allied");
		escort.func_94061_f(false);
		escort.func_184224_h(false);
		escort.func_70624_b(null);
		escort.func_200203_b(
				new net.minecraft.util.text.StringTextComponent(objective.label + " [Escort - Right-click to rally]"));
		escort.func_174805_g(true);
		ChakraClimbSystem.enableNpcRouteTraversal(escort);
	}

	private static boolean actorExpectedByObjective(VillageMissionInstance instance,
			VillageMissionDefinition.Objective objective, String actorKey) {
		if (instance == null || objective == null || actorKey == null || actorKey.isEmpty())
			return false;
		// An actor is expected only if the roster has a requirement for its key under this
		// objective.
		return VillageMissionSpawnRoster.find(instance.definition, objective, actorKey) != null;
	}

	private static void hydrateActorState(VillageMissionInstance instance,
			VillageMissionInstance.MissionActorState state) {
		// State is filled only when template or role is missing. The first objective whose roster
		// knows the key supplies both, and an existing objective id is kept.
		if (!state.templateId.isEmpty() && !state.role.isEmpty())
			return;
		for (VillageMissionDefinition.Objective source : instance.definition.objectives) {
			VillageMissionSpawnRoster.Requirement requirement = VillageMissionSpawnRoster.find(instance.definition,
					source, state.key);
			if (requirement == null)
				continue;
			state.templateId = requirement.templateId;
			state.role = requirement.role;
			if (state.objectiveId.isEmpty())
				state.objectiveId = source.id;
			return;
		}
	}

	private static void sync(VillageMissionInstance instance, MinecraftServer server) {
		if (server == null)
			return;
		// Offline participants are skipped; they get no snapshot.
		for (java.util.UUID id : instance.participants.keySet()) {
			ServerPlayerEntity p = server.func_184103_al().func_177451_a(id);
			if (p != null)
				IceeMenuNetwork.sendSnapshot(p, false);
		}
	}

	private static void sendProgressDelta(VillageMissionInstance instance, MinecraftServer server) {
		// No delta is sent for finished instances or when there is no current objective.
		if (server == null || instance == null || instance.isTerminal())
			return;
		VillageMissionDefinition.Objective objective = instance.currentObjective();
		if (objective == null)
			return;
		CompoundNBT base = new CompoundNBT();
		base.func_74778_a("id", instance.definition.id.toString());
		base.func_74778_a("instance_id", instance.instanceId.toString());
		base.func_74768_a("progress", instance.objectiveProgress);
		base.func_74768_a("target", progressTarget(objective));
		base.func_74768_a("objective_index", instance.objectiveIndex);
		base.func_74768_a("objective_count", instance.definition.objectives.size());
		base.func_74778_a("progress_text", trackerProgressText(instance, objective));
		base.func_74778_a("description", instance.definition.briefing);
		base.func_74757_a("active", true);
		base.func_74778_a("warning_text",
				instance.definition.scope == VillageMissionTypes.MissionScope.COMPETITIVE
						? "One life | Instance isolated"
						: "");
		// Navigation resolves against the world of the first online participant.
		putNavigation(base, instance, objective, firstOnlineParticipantWorld(instance, server));
		for (java.util.UUID id : instance.participants.keySet()) {
			ServerPlayerEntity player = server.func_184103_al().func_177451_a(id);
			if (player == null)
				continue;
			// Each player gets a copy so that per-player item fields never leak into another
			// participant's delta.
			CompoundNBT delta = base.func_74737_b();
			if (objective.type == VillageMissionTypes.ObjectiveType.TURN_IN_ITEMS) {
				int progress = inventoryProgress(player, objective);
				boolean allItems = progress >= objective.target;
				boolean boardAvailable = canUseVillageBoard(player, instance.definition.village);
				// This is true only while the open container is the player's own inventory.
				boolean containerClear = player.field_71070_bA == player.field_71069_bz;
				boolean settling = instance.hasPreparedTurnIn();
				// This overwrites the shared instance progress from each player's own inventory.
				// With several online participants, the last one processed decides the stored
				// value.
				instance.objectiveProgress = progress;
				delta.func_74768_a("progress", progress);
				delta.func_74757_a("auto_ready", false);
				delta.func_74757_a("all_items_present", allItems);
				// Turn-in needs all items held, board access, no foreign container open and no
				// turn-in already prepared.
				delta.func_74757_a("turn_in_available", allItems && boardAvailable && containerClear && !settling);
				delta.func_74757_a("turn_in_settling", settling);
				delta.func_74778_a("turn_in_reason",
						turnInAvailabilityReason(true, allItems, boardAvailable, containerClear, settling,
								instance.definition.village));
				delta.func_74778_a("progress_text", itemProgressText(player, objective));
				delta.func_74778_a("warning_text", progress >= objective.target
						? "Turn in from the Missions board"
						: "Gather every listed item; partial holdings are not donated.");
				putItemRequirements(delta, player, objective);
			}
			IceeMenuNetwork.sendVillageMissionProgress(player, delta);
		}
	}

	static String trackerProgressText(VillageMissionInstance instance,
			VillageMissionDefinition.Objective objective) {
		String progress = objectiveProgressText(instance, objective);
		// Escort follow states take precedence over the spawn-wait note below.
		if (instance != null && objective != null && objective.type == VillageMissionTypes.ObjectiveType.ESCORT) {
			VillageMissionInstance.MissionActorState escort = instance
					.actorState(objective.actorKey.isEmpty() ? "escort" : objective.actorKey);
			if (escort != null) {
				if ("waiting_for_ambush".equals(escort.escortFollowStatus))
					return progress + " | Clear the ambush to continue";
				if ("return_to_checkpoint".equals(escort.escortFollowStatus))
					return progress + " | Return to the current route marker";
				if ("waiting_for_safe_catch_up".equals(escort.escortFollowStatus))
					return progress + " | Finding safe, visible ground for your escort";
			}
		}
		if (instance != null && objective != null) {
			for (VillageMissionInstance.MissionActorState state : instance.actorStates.values()) {
				// A spawn-wait note appears only after 200 pending ticks, once eligibility has
				// been seen, and while the actor is neither active nor dead. The first matching
				// actor wins.
				if (objective.id.equals(state.objectiveId) && state.eligiblePendingTicks >= 200L
						&& state.lastEligibilityTick >= 0L
						&& state.lifecycle != VillageMissionInstance.ActorLifecycle.ACTIVE
						&& state.lifecycle != VillageMissionInstance.ActorLifecycle.DEAD)
					return progress + " | " + spawnWaitDescription(state);
			}
		}
		return progress;
	}

	private static void recoverStrandedHostile(ServerWorld world, VillageMissionInstance instance,
			VillageMissionDefinition.Objective objective, ServerPlayerEntity owner,
			ShinobiNpcEntity.CustomEntity npc, VillageMissionInstance.MissionActorState state) {
		net.minecraft.entity.LivingEntity target = npc.func_70638_az();
		// The stall test is deliberately narrow. It needs a hostile actor chasing a live
		// participant more than 6 blocks away (36 is a squared distance) whose path is finished or
		// blocked, with no hurt time on either side and no pending placement check.
		boolean stalled = "hostile".equals(state.role) && target instanceof ServerPlayerEntity && target.func_70089_S()
				&& npc.func_70068_e(target) > 36.0D && instance.participants.containsKey(target.func_110124_au())
				&& !npc.func_175446_cd() && !CombatControlStatusSystem.isMovementRooted(npc)
				&& !npc.func_184587_cr() && (npc.func_70661_as().func_75500_f() || npc.field_70123_F)
				&& !npc.field_82175_bq && npc.field_70737_aN == 0 && target.field_70737_aN == 0
				&& !isLoadedPlacementValidationPending(npc);
		double moved = npc.func_70092_e(state.strandedX, state.strandedY, state.strandedZ);
		long now = world.func_82737_E();
		// Any change restarts the stall clock: squared movement of 0.25 or more (half a block), a
		// change in health, attack or revenge tick, target identity or target health. A first
		// stalled tick also lands here, since the clock is still -1, so timing always starts from
		// a fresh snapshot.
		if (!stalled || state.strandedSinceTick < 0L || moved >= 0.25D
				|| npc.func_110143_aJ() != state.strandedHealth
				|| npc.func_142013_aG() != state.strandedAttackTick
				|| npc.func_142015_aE() != state.strandedRevengeTick
				|| (target != null && !target.func_110124_au().equals(state.strandedTargetId))
				|| (target != null && target.func_110143_aJ() != state.strandedTargetHealth)) {
			state.strandedSinceTick = stalled ? now : -1L;
			state.strandedX = npc.func_226277_ct_();
			state.strandedY = npc.func_226278_cu_();
			state.strandedZ = npc.func_226281_cx_();
			state.strandedHealth = npc.func_110143_aJ();
			state.strandedTargetHealth = target == null ? 0.0F : target.func_110143_aJ();
			state.strandedAttackTick = npc.func_142013_aG();
			state.strandedRevengeTick = npc.func_142015_aE();
			state.strandedTargetId = target == null ? null : target.func_110124_au();
			return;
		}
		// Relocation waits for 200 ticks of unbroken stall. It allows one attempt per instance per
		// tick and at most 4 instances per world per tick, and it yields to any materialization
		// already selected for this instance.
		if (now - state.strandedSinceTick < 200L || materializationAttemptedThisTick(world, instance)
				|| materializationTickState(world).attemptedInstances.size() >= 4
				|| !selectMaterializationActor(world, instance).isEmpty())
			return;
		BlockPos anchor = currentObjectiveAnchor(objective, instance.routeIndex, npc.func_233580_cy_());
		java.util.List<ServerPlayerEntity> participants = activeParticipantsWithin(world, instance, anchor,
				objective.activationRadius);
		if (participants.isEmpty())
			return;
		ShinobiNpcTemplate template = ShinobiNpcTemplateRegistry.find(state.templateId);
		if (template == null)
			return;
		// The attempt is recorded before relocating, so a failed relocation still uses up this
		// tick's budget.
		materializationTickState(world).attemptedInstances.add(instance.instanceId);
		ShinobiEncounterSpawner.MissionActorSpawnRequest request = ShinobiEncounterSpawner.missionActorRequest(world,
				owner, template, VillageMissionDifficulty.effectiveNpcLevel(instance.definition, owner),
				npc.getEncounterType(), instance.instanceId, objective.id, state.key, state.role, state.generation,
				true)
				.withAuthoredPosition(anchor).withLocalSearch(anchor, 8)
				.withVisibilityParticipants(participants, anchor, objective.activationRadius)
				.withParticipantFallback(participants.get(0), anchor, objective.activationRadius, 0)
				.withAttemptOrdinal(Math.max(1, (int) Math.min(Integer.MAX_VALUE,
						(now - state.strandedSinceTick) / 20L)))
				.withEligiblePendingTicks(200L);
		if (ShinobiEncounterSpawner.relocateMissionActorVisible(request, npc)) {
			// The clock is cleared only on success. After a failure it keeps running, so a later
			// tick retries with a larger ordinal.
			state.strandedSinceTick = -1L;
			observeActor(world, instance, npc, state);
		}
	}

	private static String objectiveProgressText(VillageMissionInstance instance,
			VillageMissionDefinition.Objective objective) {
		if (instance == null || objective == null)
			return "";
		int checkpoint = activeCheckpointIndex(instance, objective);
		if (checkpoint >= 0 && VillageMissionEncounterProfile.hasCheckpointEncounter(objective, checkpoint)) {
			int remaining = VillageMissionSpawnRoster.checkpointRemaining(instance, objective, checkpoint);
			boolean started = VillageMissionSpawnRoster.checkpointStarted(instance, objective, checkpoint);
			if (started && remaining > 0)
				return "Secure the objective area: " + remaining + " hostile"
						+ (remaining == 1 ? "" : "s") + " remaining";
		}
		// Fallback text, for example "Reach gate: 1 / 3".
		return objective.label + ": " + instance.objectiveProgress + " / " + progressTarget(objective);
	}

	private static int activeCheckpointIndex(VillageMissionInstance instance,
			VillageMissionDefinition.Objective objective) {
		if (instance == null || objective == null || objective.route.isEmpty())
			return -1;
		// CAPTURE always targets the final route point. The route-walking types clamp routeIndex
		// into 0..size-1.
		if (objective.type == VillageMissionTypes.ObjectiveType.CAPTURE)
			return objective.route.size() - 1;
		if (objective.type == VillageMissionTypes.ObjectiveType.REACH
				|| objective.type == VillageMissionTypes.ObjectiveType.INTERACT
				|| objective.type == VillageMissionTypes.ObjectiveType.DELIVER
				|| objective.type == VillageMissionTypes.ObjectiveType.ESCORT)
			return Math.max(0, Math.min(instance.routeIndex, objective.route.size() - 1));
		return -1;
	}

	/**
	 * For route-walking types the target is the checkpoint count, so a 3-point route gives 3.
	 * Other types use objective.target, and a null objective gives 1.
	 */
	private static int progressTarget(VillageMissionDefinition.Objective objective) {
		return objective != null && (objective.type == VillageMissionTypes.ObjectiveType.REACH
				|| objective.type == VillageMissionTypes.ObjectiveType.INTERACT
				|| objective.type == VillageMissionTypes.ObjectiveType.DELIVER
				|| objective.type == VillageMissionTypes.ObjectiveType.ESCORT) && !objective.route.isEmpty()
						? objective.route.size()
						: (objective == null ? 1 : objective.target);
	}

	private static void putNavigation(CompoundNBT tag, VillageMissionInstance instance,
			VillageMissionDefinition.Objective objective, ServerWorld world) {
		// Defaults to off so that every early return leaves navigation disabled.
		tag.func_74757_a("navigation_active", false);
		if (objective == null || objective.route.isEmpty())
			return;
		// While the escort waits for participants, the marker points at the escort's last recorded
		// position with a fixed 8-block radius.
		if (objective.type == VillageMissionTypes.ObjectiveType.ESCORT && instance.escortWaitingForParticipants) {
			String actorKey = objective.actorKey.isEmpty() ? "escort" : objective.actorKey;
			VillageMissionInstance.MissionActorState state = instance.actorState(actorKey);
			if (state != null && state.lifecycle == VillageMissionInstance.ActorLifecycle.ACTIVE
					&& !state.dimension.isEmpty()) {
				tag.func_74757_a("navigation_active", true);
				tag.func_74778_a("navigation_label", "Return to " + objective.navigationLabel);
				tag.func_74778_a("navigation_dimension", state.dimension);
				tag.func_74780_a("navigation_x", state.x);
				tag.func_74780_a("navigation_y", state.y);
				tag.func_74780_a("navigation_z", state.z);
				tag.func_74780_a("navigation_radius", 8.0D);
				tag.func_74778_a("coordinate_status", objective.coordinateStatus.name());
				// One-based checkpoint number, capped at the route length.
				tag.func_74768_a("navigation_checkpoint", Math.min(instance.routeIndex + 1, objective.route.size()));
				tag.func_74768_a("navigation_checkpoint_count", objective.route.size());
				return;
			}
		}
		if ((objective.type == VillageMissionTypes.ObjectiveType.INTERACT
				|| objective.type == VillageMissionTypes.ObjectiveType.DELIVER)
				&& resolvedInteractionAction(objective) != VillageMissionTypes.InteractionAction.CONTACT
				&& instance.objectiveActivated) {
			VillageMissionInstance.MissionActorState prop = instance
					.actorState(VillageMissionSpawnRoster.propKey(objective));
			if (prop != null && prop.lifecycle == VillageMissionInstance.ActorLifecycle.ACTIVE
					&& !prop.dimension.isEmpty()) {
				tag.func_74757_a("navigation_active", true);
				tag.func_74778_a("navigation_label", objective.navigationLabel);
				tag.func_74778_a("navigation_dimension", prop.dimension);
				tag.func_74780_a("navigation_x", prop.x);
				tag.func_74780_a("navigation_y", prop.y);
				tag.func_74780_a("navigation_z", prop.z);
				tag.func_74780_a("navigation_radius", objective.radius);
				tag.func_74778_a("coordinate_status", objective.coordinateStatus.name());
				tag.func_74768_a("navigation_checkpoint", objective.route.size());
				tag.func_74768_a("navigation_checkpoint_count", objective.route.size());
				return;
			}
		}
		// While a combat actor is materialized for ELIMINATE or DEFEND, no marker is sent.
		if (hasCanonicalDirectCombatMaterialization(instance, objective))
			return;
		int index = objective.type == VillageMissionTypes.ObjectiveType.CAPTURE
				|| objective.type == VillageMissionTypes.ObjectiveType.ELIMINATE
				|| objective.type == VillageMissionTypes.ObjectiveType.DEFEND
						? objective.route.size() - 1
						: Math.min(instance.routeIndex, objective.route.size() - 1);
		// The max guards against a negative routeIndex; the route is known to be non-empty here.
		VillageMissionDefinition.Point point = objective.route.get(Math.max(0, index));
		tag.func_74757_a("navigation_active", true);
		tag.func_74778_a("navigation_label", objective.navigationLabel);
		tag.func_74778_a("navigation_dimension", point.dimension);
		BlockPos safe = navigationRoutePoint(world, point);
		// Half a block centres the marker on the safe block. Y stays at the block's floor.
		tag.func_74780_a("navigation_x", safe == null ? point.x : safe.func_177958_n() + 0.5D);
		tag.func_74780_a("navigation_y", safe == null ? point.y : safe.func_177956_o());
		tag.func_74780_a("navigation_z", safe == null ? point.z : safe.func_177952_p() + 0.5D);
		// Combat objectives show the activation radius rather than the completion radius.
		tag.func_74780_a("navigation_radius",
				objective.type == VillageMissionTypes.ObjectiveType.ELIMINATE
						|| objective.type == VillageMissionTypes.ObjectiveType.DEFEND ? objective.activationRadius
								: objective.radius);
		tag.func_74778_a("coordinate_status", objective.coordinateStatus.name());
		tag.func_74768_a("navigation_checkpoint", index + 1);
		tag.func_74768_a("navigation_checkpoint_count", objective.route.size());
	}

	static boolean hasCanonicalDirectCombatMaterialization(VillageMissionInstance instance,
			VillageMissionDefinition.Objective objective) {
		// This is true only for ELIMINATE or DEFEND when some NPC requirement has an active actor
		// with a live entity id.
		if (instance == null || objective == null
				|| (objective.type != VillageMissionTypes.ObjectiveType.ELIMINATE
						&& objective.type != VillageMissionTypes.ObjectiveType.DEFEND))
			return false;
		for (VillageMissionSpawnRoster.Requirement requirement : VillageMissionSpawnRoster
				.potentialRequirements(instance.definition, objective)) {
			if (requirement.kind != VillageMissionSpawnRoster.Kind.HOSTILE_NPC
					&& requirement.kind != VillageMissionSpawnRoster.Kind.ALLIED_NPC)
				continue;
			VillageMissionInstance.MissionActorState state = instance.actorStates
					.get(VillageMissionInstance.actorIdentity(objective.id, requirement.key));
			if (state != null && state.lifecycle == VillageMissionInstance.ActorLifecycle.ACTIVE
					&& state.entityId != null)
				return true;
		}
		return false;
	}

	private static void refreshVisibility(VillageMissionInstance instance, MinecraftServer server) {
		if (server == null || instance == null)
			return;
		// This applies only to competitive or PVP missions, and it updates every online player on
		// the server, not just participants.
		if (instance.definition.scope != VillageMissionTypes.MissionScope.COMPETITIVE
				&& instance.definition.category != VillageMissionTypes.MissionCategory.PVP)
			return;
		for (ServerPlayerEntity player : server.func_184103_al().func_181057_v())
			player.func_71121_q().func_72863_F().func_217221_a(player);
	}

	private static String standingTier(int standing) {
		// For example, 750 gives "Honored" and 99 gives "Newcomer"; each bound is inclusive.
		return standing >= 1500 ? "Exemplary"
				: standing >= 750 ? "Honored"
						: standing >= 300 ? "Trusted"
								: standing >= 100 ? "Recognized" : "Newcomer";
	}

	private static boolean message(ServerPlayerEntity player, String text) {
		player.func_146105_b(new net.minecraft.util.text.StringTextComponent(text), false);
		IceeMenuNetwork.sendSnapshot(player, false);
		// Always false, so callers can reject an action and notify the player in one return.
		return false;
	}

	private static void migrateLegacy(ServerPlayerEntity player) {
		CompoundNBT data = player.getPersistentData();
		// Runs once per player: the marker is set right after the old "missions" tag is dropped.
		if (data.func_74762_e("village_mission_migration") >= 1)
			return;
		data.func_82580_o("missions");
		data.func_74768_a("village_mission_migration", 1);
		player.func_146105_b(new net.minecraft.util.text.StringTextComponent(
				"Your legacy mission board was retired. Village service records now govern missions."), false);
	}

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

	public interface EscortCatchUp {
		boolean tryCatchUp(BlockPos position);
	}
}
