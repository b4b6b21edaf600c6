package net.mcreator.iceeramen.systems.villagemissions;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.jutsu.CombatControlStatusSystem;
import net.mcreator.iceeramen.systems.movement.ChakraClimbSystem;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;

/**
 * Per-tick controller and helpers for escort objectives. Actor-state changes are flushed through
 * markEscortControllerChanges.
 */
public final class VillageMissionEngine {

	/**
	 * Every early return still runs the finally block, so data is marked from whatever
	 * persistedMutation holds at that exit.
	 */
	private static void tickEscortController(ServerWorld world, VillageMissionSavedData data, VillageMissionInstance instance) {
		boolean persistedMutation = false;
		try {
			if (instance.state != VillageMissionTypes.MissionState.ACTIVE)
				return;
			VillageMissionDefinition.Objective objective = instance.currentObjective();
			if (objective == null || objective.type != VillageMissionTypes.ObjectiveType.ESCORT || objective.route.isEmpty())
				return;
			// An empty actorKey falls back to "escort", so objectives without an actor key still
			// resolve their escort.
			String actorKey = objective.actorKey.isEmpty() ? "escort" : objective.actorKey;
			VillageMissionInstance.MissionActorState state = instance.actorState(actorKey);
			if (state == null || state.lifecycle != VillageMissionInstance.ActorLifecycle.ACTIVE)
				return;
			ShinobiNpcEntity.CustomEntity escort = findActor(world, instance, actorKey, data);
			if (escort == null || !escort.func_70089_S())
				return;
			// Apply the authored movement profile to the live escort on every tick.
			configureMissionEscort(instance, objective, escort);
			// Clamps the index so routeIndex 5 on a 3-point route reads the last point, index 2,
			// instead of throwing.
			int index = Math.min(instance.routeIndex, objective.route.size() - 1);
			VillageMissionDefinition.Point authoredAnchor = objective.route.get(index);
			// An anchor in another dimension halts the escort and drops its recovery and follow
			// state without touching route progress.
			if (!sameDimension(world, authoredAnchor)) {
				stopEscortMovement(escort, true);
				clearEscortRecovery(escort);
				clearEscortFollowState(escort);
				return;
			}
			// Route progress is measured against the resolved route anchor rather than
			// the authored point itself.
			BlockPos checkpointAnchor = escortRouteAnchor(world, authoredAnchor);
			// Targets the block centre on X and Z. Anchor (10, 64, -3) gives (10.5, 64, -2.5); Y
			// stays at the block base.
			double checkpointX = checkpointAnchor.func_177958_n() + 0.5;
			double checkpointY = checkpointAnchor.func_177956_o();
			double checkpointZ = checkpointAnchor.func_177952_p() + 0.5;
			double checkpointDistance = Math.sqrt(escort.func_70092_e(checkpointX, checkpointY, checkpointZ));
			long gameTime = world.func_82737_E();
			if (CombatControlStatusSystem.isMovementRooted(escort)) {
				state.escortFollowStatus = "rooted";
				state.escortFarSince = -1L;
				// Clear the controller goal and explicitly zero existing motion so the
				// root prevents movement in every direction.
				stopEscortMovement(escort, false);
				escort.func_213317_d(Vector3d.field_186680_a);
				clearEscortRecovery(escort);
				// Reset the recovery sample without counting the frozen tick as movement.
				persistedMutation |= Double.doubleToRawLongBits(state.bestDistance) != Double.doubleToRawLongBits(Double.MAX_VALUE)
						|| state.lastProgressTick != gameTime || state.recoveryStage != 0;
				state.bestDistance = Double.MAX_VALUE;
				state.lastProgressTick = gameTime;
				state.recoveryStage = 0;
				return;
			}
			// The encounter radius never drops below 18. An authored 10 still triggers at 18,
			// while 25 is kept.
			double encounterActivationRadius = Math.max(18.0D, objective.activationRadius);
			boolean encounterActivated = checkpointDistance <= encounterActivationRadius;
			List<ServerPlayerEntity> ambushParticipants = new ArrayList<>();
			// Resolve the checkpoint encounter before the checkpoint-proximity branch so an
			// escort already waiting at its anchor cannot skip the authored encounter.
			boolean checkpointHasEncounter = VillageMissionEncounterProfile.hasCheckpointEncounter(objective, index);
			if (encounterActivated && checkpointHasEncounter) {
				ambushParticipants = eligibleEscortAmbushParticipants(world, instance, escort, checkpointAnchor, encounterActivationRadius);
				boolean encounterStarted = checkpointEncounterStarted(instance, objective, index);
				if (ambushParticipants.isEmpty() && !encounterStarted) {
					state.escortFollowStatus = "waiting_for_ambush";
					state.escortFarSince = -1L;
					persistedMutation |= updateEscortWaiting(instance, true);
					stopEscortMovement(escort, true);
					clearEscortRecovery(escort);
					clearEscortPathRequest(escort);
					persistedMutation |= updateEscortActorProgress(state, Double.MAX_VALUE, gameTime, 0);
					return;
				}
				// Waiting stays set when no one is eligible but the encounter has already started.
				persistedMutation |= updateEscortWaiting(instance, ambushParticipants.isEmpty());
			}
			// With no leader online, the encounter gate is skipped and the escort keeps moving.
			ServerPlayerEntity leader = onlineLeader(instance, world);
			if (leader != null) {
				int encounterResult = checkpointEncounterClearedResult(world, instance, objective, leader, index, encounterActivated, ambushParticipants, data);
				// Bit value 2 means persisted state changed. Bit value 1 means the encounter is
				// cleared and the escort may proceed.
				persistedMutation |= (encounterResult & 2) != 0;
				if ((encounterResult & 1) == 0) {
					// Waiting for a checkpoint encounter is not forward progress.
					state.escortFollowStatus = "waiting_for_ambush";
					state.escortFarSince = -1L;
					stopEscortMovement(escort, true);
					clearEscortRecovery(escort);
					clearEscortPathRequest(escort);
					persistedMutation |= updateEscortActorProgress(state, Double.MAX_VALUE, gameTime, 0);
					return;
				}
			}
			if (checkpointDistance <= objective.radius) {
				persistedMutation |= creditEscortCheckpoint(world, instance, escort);
				// objectiveProgress mirrors routeIndex, and since the index always changes here
				// the mutation flag is forced on.
				instance.routeIndex++;
				instance.objectiveProgress = instance.routeIndex;
				persistedMutation = true;
				persistedMutation |= updateEscortLastProgress(instance, gameTime);
				persistedMutation |= updateEscortActorCheckpoint(state, instance.routeIndex);
				persistedMutation |= updateEscortActorProgress(state, Double.MAX_VALUE, gameTime, 0);
				clearEscortRecovery(escort);
				if (instance.routeIndex >= objective.route.size()) {
					// Release navigation and chakra traversal together before the
					// mission advances.
					state.resetEscortFollowing();
					stopEscortMovement(escort, true);
					clearEscortFollowState(escort);
					ChakraClimbSystem.disableNpcRouteTraversal(escort);
					// Without an online leader the mission does not advance. routeIndex stays at
					// route.size(), and the clamp above keeps reading the final point.
					if (leader != null)
						advance(world, data, instance, leader);
					return;
				}
				sendProgressDelta(instance, world.func_73046_m());
				return;
			}
			ServerPlayerEntity guide = escortGuide(world, instance, escort);
			double guideDistanceSq = guide == null ? Double.MAX_VALUE : escort.func_70068_e(guide);
			if (guide == null) {
				state.escortFollowStatus = "waiting_for_guide";
				state.escortFarSince = -1L;
				persistedMutation |= updateEscortWaiting(instance, true);
				stopEscortMovement(escort, true);
				clearEscortRecovery(escort);
				clearEscortPathRequest(escort);
				persistedMutation |= updateEscortActorProgress(state, Double.MAX_VALUE, gameTime, 0);
				return;
			}
			persistedMutation |= followGuide(world, escort, guide, state, instance,
					target -> tryEscortCatchUp(world, instance, objective, escort, state, guide, target));
		} finally {
			markEscortControllerChanges(data, persistedMutation);
		}
	}

	/**
	 * A null escort is ignored. Route traversal enabled here is disabled again by releaseEscort
	 * and by route completion.
	 */
	public static void prepareStoryEscort(ShinobiNpcEntity.CustomEntity escort) {
		if (escort == null)
			return;
		escort.func_94061_f(false);
		escort.func_184224_h(false);
		escort.func_70624_b(null);
		ChakraClimbSystem.enableNpcRouteTraversal(escort);
	}

	/**
	 * The state may be null and movement is halted regardless. The progress-update result is
	 * discarded, so persisting is up to the caller.
	 */
	public static void holdEscort(ShinobiNpcEntity.CustomEntity escort, VillageMissionInstance.MissionActorState state, long gameTime, String status) {
		if (state != null) {
			state.escortFollowStatus = status;
			state.escortFarSince = -1L;
			updateEscortActorProgress(state, Double.MAX_VALUE, gameTime, 0);
		}
		stopEscortMovement(escort, true);
		clearEscortRecovery(escort);
		clearEscortPathRequest(escort);
	}

	/**
	 * Mirrors the rooted branch of the tick controller but reports only whether the escort was
	 * held, not whether stored fields changed. A non-null state is required once rooted.
	 */
	public static boolean holdRootedEscort(ShinobiNpcEntity.CustomEntity escort, VillageMissionInstance.MissionActorState state, long gameTime) {
		if (!CombatControlStatusSystem.isMovementRooted(escort))
			return false;
		state.escortFollowStatus = "rooted";
		state.escortFarSince = -1L;
		stopEscortMovement(escort, false);
		escort.func_213317_d(Vector3d.field_186680_a);
		clearEscortRecovery(escort);
		state.bestDistance = Double.MAX_VALUE;
		state.lastProgressTick = gameTime;
		state.recoveryStage = 0;
		return true;
	}

	public static void releaseEscort(ShinobiNpcEntity.CustomEntity escort) {
		stopEscortMovement(escort, true);
		clearEscortRecovery(escort);
		clearEscortFollowState(escort);
		ChakraClimbSystem.disableNpcRouteTraversal(escort);
	}

	public static boolean escortCatchUpDue(ShinobiNpcEntity.CustomEntity escort, ServerPlayerEntity guide, VillageMissionInstance.MissionActorState state, long now) {
		// A schedule more than 20 ticks ahead is pulled back. With now = 100, a stored 150 becomes
		// 100, while 120 is kept.
		if (state.escortNextCatchUpTick > now + 20L)
			state.escortNextCatchUpTick = now;
		return VillageMissionEscortNavigation.catchUpDue(escort.func_70068_e(guide), now, state.escortFarSince, state.lastProgressTick, state.escortNextCatchUpTick)
				&& !escort.func_175446_cd() && !CombatControlStatusSystem.isMovementRooted(escort);
	}

	public static void markEscortCaughtUp(ShinobiNpcEntity.CustomEntity escort, ServerPlayerEntity guide,
			VillageMissionInstance.MissionActorState state, BlockPos preferred, long now) {
		clearEscortRecovery(escort);
		clearEscortPathRequest(escort);
		ChakraClimbSystem.disableNpcRouteTraversal(escort);
		// A 20-tick cooldown, matching the cap applied in escortCatchUpDue.
		state.escortNextCatchUpTick = now + 20L;
		state.escortFarSince = -1L;
		state.escortCatchUpBlocker = "";
		state.escortFollowStatus = "caught_up";
		state.escortGuideDistance = escort.func_70032_d(guide);
		// Re-bases progress on the distance to the centre of the preferred block, with the
		// recovery stage reset to 0.
		updateEscortActorProgress(state, Math.sqrt(escort.func_70092_e(preferred.func_177958_n() + 0.5, preferred.func_177956_o(), preferred.func_177952_p() + 0.5)), now, 0);
	}

}
