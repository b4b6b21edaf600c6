package net.mcreator.iceeramen.systems.villagemissions;

import java.util.List;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.missions.ShinobiEncounterSpawner;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplate;
import net.mcreator.iceeramen.systems.movement.ChakraClimbSystem;
import net.mcreator.iceeramen.systems.movement.ChakraWaterWalkSystem;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.pathfinding.Path;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.server.ServerWorld;

/**
 * Stateless helpers that steer a mission escort and resolve checkpoint ambush encounters; update
 * methods report whether persisted mission state changed.
 */
public final class VillageMissionEngine {

	/**
	 * Tries to close a large gap to the follow anchor; returning true ends this tick's follow step
	 * and marks state as changed.
	 */
	public interface EscortCatchUp {
		boolean tryCatchUp(BlockPos target);
	}

	// Drives the escort towards its formation spot near the guide; returns true when saved state changed.
	public static boolean followGuide(ServerWorld world, ShinobiNpcEntity.CustomEntity escort, ServerPlayerEntity guide,
			VillageMissionInstance.MissionActorState state, VillageMissionInstance instance, EscortCatchUp catchUp) {
		boolean persistedMutation = false;
		long gameTime = world.func_82737_E();
		double guideDistanceSq = escort.func_70068_e(guide);
		// Waiting is flagged once the guide is more than 40 blocks away (1600 = 40²).
		persistedMutation |= updateEscortWaiting(instance, guideDistanceSq > 1600.0);
		BlockPos followTarget = escortFormationAnchor(world, escort, guide);
		// A new guide invalidates catch-up bookkeeping, so it is reset and progress timing
		// restarts from now.
		if (!guide.func_110124_au().equals(state.escortGuideId)) {
			state.escortGuideId = guide.func_110124_au();
			state.escortFarSince = -1L;
			state.escortNextCatchUpTick = 0L;
			state.escortCatchUpAttempts = 0;
			state.escortCatchUpBlocker = "";
			state.lastProgressTick = gameTime;
			persistedMutation = true;
		}
		state.escortGuideDistance = Math.sqrt(guideDistanceSq);
		if (guideDistanceSq <= 36.0) {
			state.escortCatchUpBlocker = "";
		}
		if (state.escortCatchUpBlocker.isEmpty()) {
			state.escortFollowStatus = "following";
		}
		// 256 = 16². The far-since timestamp is also reseeded if it lies in the future, which
		// keeps the elapsed time non-negative after a clock rewind.
		if (guideDistanceSq <= 256.0) {
			state.escortFarSince = -1L;
		} else if (state.escortFarSince < 0L || state.escortFarSince > gameTime) {
			state.escortFarSince = gameTime;
		}
		// Aim at the block centre horizontally; Y stays on the block floor.
		double followX = followTarget.func_177958_n() + 0.5;
		double followY = followTarget.func_177956_o();
		double followZ = followTarget.func_177952_p() + 0.5;
		double followDistanceSq = escort.func_70092_e(followX, followY, followZ);
		double distance = Math.sqrt(followDistanceSq);
		// Inside the stop distance all recovery, detour and path-request data is dropped and the
		// stage returns to 0.
		if (VillageMissionEscortNavigation.isInsideFollowStopDistance(followDistanceSq, 1.0)) {
			stopEscortMovement(escort, true);
			clearEscortRecovery(escort);
			clearEscortPathRequest(escort);
			persistedMutation |= updateEscortActorProgress(state, distance, gameTime, 0);
			return persistedMutation;
		}
		if (VillageMissionEscortNavigation.shouldWaitForFollowRestart(followDistanceSq, 1.75,
				escort.func_70661_as().func_75500_f())) {
			persistedMutation |= updateEscortActorProgress(state, distance, gameTime, 0);
			return persistedMutation;
		}
		// Stage 3 is the climb cooldown; once it has elapsed the escort returns to normal following.
		if (state.recoveryStage == 3
				&& gameTime >= escort.getPersistentData().func_74763_f("iceeramen_village_escort_climb_cooldown_until")) {
			escort.getPersistentData().func_82580_o("iceeramen_village_escort_climb_cooldown_until");
			persistedMutation |= updateEscortActorProgress(state, distance, gameTime, 0);
		}
		BlockPos detourTarget = storedEscortDetour(escort);
		BlockPos movementTarget = detourTarget == null ? followTarget : detourTarget;
		boolean movementProgress = recordEscortMovementProgress(escort, movementTarget, state.recoveryStage == 2);
		// Only an improvement of more than 0.35 blocks over the best distance counts, so small
		// jitter never resets recovery.
		boolean anchorProgress = distance + 0.35 < state.bestDistance;
		// A missing or future progress tick reseeds the baseline at the current distance without
		// counting as progress.
		if (state.lastProgressTick > 0L && state.lastProgressTick <= gameTime) {
			if (movementProgress || anchorProgress) {
				double bestDistance = state.bestDistance;
				int recoveryStage = state.recoveryStage;
				if (anchorProgress) {
					bestDistance = distance;
					Path progressPath = escort.func_70661_as().func_75505_d();
					storeEscortMovementSample(escort, progressPath == null ? -1 : progressPath.func_75873_e());
				}
				// An active detour or climb (stage 2) keeps its stage even when the anchor gets
				// closer.
				if (anchorProgress && !hasStoredEscortDetour(escort) && recoveryStage != 2) {
					recoveryStage = 0;
				}
				persistedMutation |= updateEscortActorProgress(state, bestDistance, gameTime, recoveryStage);
				persistedMutation |= updateEscortLastProgress(instance, gameTime);
			}
		} else {
			persistedMutation |= updateEscortActorProgress(state, distance, gameTime, state.recoveryStage);
		}
		if (catchUp.tryCatchUp(followTarget)) {
			persistedMutation = true;
			return persistedMutation;
		}
		if (detourTarget != null) {
			double detourDistanceSq = escort.func_70092_e(detourTarget.func_177958_n() + 0.5,
					detourTarget.func_177956_o(), detourTarget.func_177952_p() + 0.5);
			long detourExpires = escort.getPersistentData().func_74763_f("iceeramen_village_escort_detour_expires");
			// 2.25 = 1.5². Only reaching the detour resets the stage; an expired detour leaves the
			// stage as it was.
			if (!VillageMissionEscortNavigation.shouldRetainDetour(true, gameTime, detourExpires, detourDistanceSq,
					2.25)) {
				boolean arrived = detourDistanceSq <= 2.25;
				clearEscortDetour(escort);
				detourTarget = null;
				if (arrived) {
					persistedMutation |= updateEscortActorProgress(state, distance, gameTime, 0);
				}
			}
		}
		BlockPos travelAnchor = detourTarget == null ? followTarget : detourTarget;
		BlockPos subtarget = escortSubtarget(world, escort, travelAnchor);
		Path activePath = escort.func_70661_as().func_75505_d();
		boolean precisionTraversal = state.recoveryStage != 0 || escortPathNeedsPrecision(escort, activePath);
		double guideSpeed = guide.func_233637_b_(Attributes.field_233821_d_);
		double movementSpeed = VillageMissionEscortNavigation.guideMovementMultiplier(distance, precisionTraversal,
				guideSpeed);
		double specialTraversalSpeed = escortSpecialTraversalSpeed(distance);
		// Speed is applied only to a path still in progress.
		if (activePath != null && !activePath.func_75879_b()) {
			escort.func_70661_as().func_75489_a(movementSpeed);
			markEscortSteering(escort);
		}
		boolean wallClimb = false;
		if (state.recoveryStage == 2) {
			long climbExpires = escort.getPersistentData().func_74763_f("iceeramen_village_escort_climb_expires");
			boolean recentClimbProgress = hasRecentEscortClimbProgress(escort, gameTime);
			// A climb that is still gaining height is extended by 160 ticks past its expiry.
			if (gameTime > climbExpires && recentClimbProgress) {
				climbExpires = gameTime + 160L;
				escort.getPersistentData().func_74772_a("iceeramen_village_escort_climb_expires", climbExpires);
			}
			boolean climbExpired = climbExpires <= 0L || gameTime > climbExpires;
			if (!climbExpired) {
				wallClimb = ChakraClimbSystem.prioritizeNpcRouteWallClimbTowardPosition(escort, followX, followY,
						followZ, specialTraversalSpeed);
				if (wallClimb) {
					markEscortSteering(escort);
				}
			}
			if (!wallClimb) {
				boolean failedClimb = VillageMissionEscortNavigation.shouldCooldownWallClimb(climbExpired,
						recentClimbProgress);
				if (failedClimb) {
					ChakraClimbSystem.jumpNpcOffRouteWall(escort);
				}
				escort.getPersistentData().func_82580_o("iceeramen_village_escort_climb_expires");
				escort.getPersistentData().func_82580_o("iceeramen_village_escort_climb_max_y");
				escort.getPersistentData().func_82580_o("iceeramen_village_escort_climb_last_upward_tick");
				ChakraClimbSystem.clearNpcRouteWallClimb(escort);
				// A failed climb enters stage 3 with a 200-tick cooldown; the stage-3 check near
				// the top clears it once that time has passed.
				int recoveryStage = failedClimb ? 3 : 0;
				if (failedClimb) {
					escort.getPersistentData()
							.func_74772_a("iceeramen_village_escort_climb_cooldown_until", gameTime + 200L);
				}
				// This has to be checked before the assignment below, because the update call
				// after it compares against the stage already written and would not see this
				// change.
				if (state.recoveryStage != recoveryStage) {
					persistedMutation = true;
				}
				state.recoveryStage = failedClimb ? 3 : 0;
				persistedMutation |= updateEscortActorProgress(state, distance, gameTime, state.recoveryStage);
			}
		}
		boolean chakraMovement = wallClimb;
		if (!chakraMovement && subtarget != null) {
			ChakraClimbSystem.enableNpcRouteTraversal(escort);
			chakraMovement = ChakraWaterWalkSystem.prioritizeNpcWaterWalkTowardPosition(escort,
					subtarget.func_177958_n() + 0.5, subtarget.func_177956_o(), subtarget.func_177952_p() + 0.5,
					specialTraversalSpeed);
			if (chakraMovement) {
				markEscortSteering(escort);
			}
		}
		// Idle recovery runs only every 5th tick. A climb is tried first if the anchor is more
		// than 1.5 blocks higher, then a detour, then a climb at any height.
		if (!chakraMovement && subtarget == null && escort.func_70661_as().func_75500_f() && state.recoveryStage == 0
				&& gameTime % 5L == 0L) {
			if (followY - escort.func_226278_cu_() > 1.5
					&& startEscortWallClimb(escort, followX, followY, followZ, gameTime)) {
				persistedMutation |= updateEscortActorProgress(state, distance, gameTime, 2);
				return persistedMutation;
			}
			BlockPos detour = startEscortDetour(world, escort, followTarget, gameTime);
			if (detour != null) {
				persistedMutation |= updateEscortActorProgress(state, distance, gameTime, 1);
				return persistedMutation;
			}
			if (startEscortWallClimb(escort, followX, followY, followZ, gameTime)) {
				persistedMutation |= updateEscortActorProgress(state, distance, gameTime, 2);
				return persistedMutation;
			}
		}
		// Sampled after the speed and chakra steps, so it reflects the navigator state those steps
		// left behind.
		boolean navigatorHadNoPath = escort.func_70661_as().func_75500_f();
		boolean requestMissingPath = VillageMissionEscortNavigation.shouldRequestPath(chakraMovement, subtarget != null,
				navigatorHadNoPath, gameTime);
		boolean refreshMovingTarget = VillageMissionEscortNavigation.shouldRefreshMovingTarget(chakraMovement,
				state.recoveryStage != 0 || hasStoredEscortDetour(escort), subtarget != null, navigatorHadNoPath,
				gameTime, escortPathRequestTick(escort), escortPathTargetMovementSquared(escort, followTarget),
				guideSpeed > 0.14 ? 4L : 12L, 6.25);
		if (requestMissingPath || refreshMovingTarget) {
			boolean pathStarted = startEscortPath(escort, subtarget, movementSpeed, true);
			if (!pathStarted && navigatorHadNoPath) {
				pathStarted = tryEscortStepDown(world, escort, subtarget);
			}
			// Recorded even when no path started, so the next retry waits for the refresh
			// interval.
			storeEscortPathRequest(escort, followTarget, gameTime);
			if (pathStarted) {
				markEscortSteering(escort);
			}
			if (!pathStarted && navigatorHadNoPath && !hasStoredEscortDetour(escort) && state.recoveryStage == 0) {
				if (followY - escort.func_226278_cu_() > 1.5
						&& startEscortWallClimb(escort, followX, followY, followZ, gameTime)) {
					persistedMutation |= updateEscortActorProgress(state, distance, gameTime, 2);
					return persistedMutation;
				}
				BlockPos detour = startEscortDetour(world, escort, followTarget, gameTime);
				if (detour != null) {
					persistedMutation |= updateEscortActorProgress(state, distance, gameTime, 1);
					return persistedMutation;
				}
				if (startEscortWallClimb(escort, followX, followY, followZ, gameTime)) {
					persistedMutation |= updateEscortActorProgress(state, distance, gameTime, 2);
					return persistedMutation;
				}
			}
		}
		if (wallClimb) {
			return persistedMutation;
		}
		// Escalation starts only after 120 ticks without recorded progress.
		if (gameTime - state.lastProgressTick < 120L) {
			return persistedMutation;
		}
		// No progress for a while: drop the current path and escalate recovery.
		escort.func_70661_as().func_75499_g();
		clearEscortPathRequest(escort);
		// During the climb cooldown (stage 3) a detour may still be tried, but the climb below is
		// skipped.
		if (state.recoveryStage == 0 || state.recoveryStage == 3) {
			BlockPos detour = startEscortDetour(world, escort, followTarget, gameTime);
			if (detour != null) {
				persistedMutation |= updateEscortActorProgress(state, distance, gameTime, 1);
				return persistedMutation;
			}
		}
		if (state.recoveryStage != 3 && startEscortWallClimb(escort, followX, followY, followZ, gameTime)) {
			clearEscortDetour(escort);
			persistedMutation |= updateEscortActorProgress(state, distance, gameTime, 2);
			return persistedMutation;
		}
		boolean retryStarted = state.recoveryStage == 0 && subtarget != null && (startEscortPath(escort, subtarget,
				escortMovementSpeed(distance, true), true) || tryEscortStepDown(world, escort, subtarget));
		if (!VillageMissionEscortNavigation.shouldNudgeAfterRetry(state.recoveryStage, retryStarted)) {
			if (retryStarted) {
				markEscortSteering(escort);
			}
			persistedMutation |= updateEscortActorProgress(state, distance, gameTime, 1);
			return persistedMutation;
		}
		int recoveryStageBeforeNudge = state.recoveryStage;
		boolean nudged = nudgeEscortForward(world, escort, followTarget, distance, 1.0);
		if (nudged) {
			clearEscortRecovery(escort);
			persistedMutation |= updateEscortActorLocation(state, escort.func_226277_ct_(), escort.func_226278_cu_(),
					escort.func_226281_cx_(), world.func_234923_W_().func_240901_a_().toString());
		}
		// After a nudge, the best distance is measured from the new position so later progress
		// checks compare against it.
		double bestDistance = nudged ? Math.sqrt(escort.func_70092_e(followX, followY, followZ)) : distance;
		// A failed nudge during cooldown keeps stage 3; every other outcome returns to 0.
		int recoveryStage = recoveryStageBeforeNudge == 3 && !nudged ? 3 : 0;
		persistedMutation |= updateEscortActorProgress(state, bestDistance, gameTime, recoveryStage);
		persistedMutation |= updateEscortLastProgress(instance, gameTime);
		return persistedMutation;
	}

	/**
	 * Saved data is marked dirty only when this tick actually changed something.
	 */
	static void markEscortControllerChanges(VillageMissionSavedData data, boolean persistedMutation) {
		if (data != null && persistedMutation) {
			data.markDirty(VillageMissionSavedData.DirtyReason.ESCORT_CONTROLLER);
		}
	}

	static boolean updateEscortWaiting(VillageMissionInstance instance, boolean waiting) {
		if (instance != null && instance.escortWaitingForParticipants != waiting) {
			instance.escortWaitingForParticipants = waiting;
			return true;
		}
		return false;
	}

	static boolean updateEscortLastProgress(VillageMissionInstance instance, long gameTime) {
		if (instance != null && instance.lastEscortProgressTick != gameTime) {
			instance.lastEscortProgressTick = gameTime;
			return true;
		}
		return false;
	}

	static boolean updateEscortActorCheckpoint(VillageMissionInstance.MissionActorState state, int checkpoint) {
		if (state != null && state.checkpoint != checkpoint) {
			state.checkpoint = checkpoint;
			return true;
		}
		return false;
	}

	static boolean updateEscortActorProgress(VillageMissionInstance.MissionActorState state, double bestDistance,
			long lastProgressTick, int recoveryStage) {
		if (state == null)
			return false;
		boolean changed = false;
		// Raw bits are compared so a stored NaN matches a new NaN and does not report a change
		// every tick; 0.0 and -0.0 count as different.
		if (Double.doubleToRawLongBits(state.bestDistance) != Double.doubleToRawLongBits(bestDistance)) {
			state.bestDistance = bestDistance;
			changed = true;
		}
		if (state.lastProgressTick != lastProgressTick) {
			state.lastProgressTick = lastProgressTick;
			changed = true;
		}
		if (state.recoveryStage != recoveryStage) {
			state.recoveryStage = recoveryStage;
			changed = true;
		}
		return changed;
	}

	static boolean updateEscortActorLocation(VillageMissionInstance.MissionActorState state, double x, double y,
			double z, String dimension) {
		if (state == null)
			return false;
		boolean changed = false;
		if (Double.doubleToRawLongBits(state.x) != Double.doubleToRawLongBits(x)) {
			state.x = x;
			changed = true;
		}
		if (Double.doubleToRawLongBits(state.y) != Double.doubleToRawLongBits(y)) {
			state.y = y;
			changed = true;
		}
		if (Double.doubleToRawLongBits(state.z) != Double.doubleToRawLongBits(z)) {
			state.z = z;
			changed = true;
		}
		// A null dimension is stored as an empty string, so state.dimension never becomes null
		// here.
		String normalizedDimension = dimension == null ? "" : dimension;
		if (!normalizedDimension.equals(state.dimension)) {
			state.dimension = normalizedDimension;
			changed = true;
		}
		return changed;
	}

	private static boolean checkpointEncounterCleared(ServerWorld world, VillageMissionInstance instance,
			VillageMissionDefinition.Objective objective, ServerPlayerEntity leader,
			int checkpointIndex, boolean activate) {
		return (checkpointEncounterClearedResult(world, instance, objective, leader, checkpointIndex,
				activate, null, null) & 1) != 0;
	}

	private static boolean checkpointEncounterStarted(VillageMissionInstance instance,
			VillageMissionDefinition.Objective objective, int checkpointIndex) {
		return VillageMissionSpawnRoster.checkpointStarted(instance, objective, checkpointIndex);
	}

	// Result bits: 1 = encounter cleared, 2 = saved state changed.
	private static int checkpointEncounterClearedResult(ServerWorld world, VillageMissionInstance instance,
			VillageMissionDefinition.Objective objective, ServerPlayerEntity leader,
			int checkpointIndex, boolean activate, List<ServerPlayerEntity> escortAmbushParticipants,
			VillageMissionSavedData escortControllerData) {
		if (!VillageMissionEncounterProfile.hasCheckpointEncounter(objective, checkpointIndex)) {
			// A checkpoint without an encounter counts as already cleared.
			return 1;
		}
		int count = VillageMissionEncounterProfile.attackerCount(instance.definition.rank, objective.type);
		VillageMissionDefinition.Point point = objective.route.get(checkpointIndex);
		if (!sameDimension(world, point)) {
			// If the point is in another dimension, the result is neither cleared nor changed.
			return 0;
		}
		BlockPos anchor = null;
		boolean cleared = true;
		boolean persistedMutation = false;
		boolean attemptedMaterialization = false;
		long gameTime = world.func_82737_E();
		for (int attackerIndex = 0; attackerIndex < count; attackerIndex++) {
			String actorKey = VillageMissionEncounterProfile.actorKey(objective, checkpointIndex, attackerIndex);
			ShinobiNpcTemplate template = VillageMissionEncounterProfile.template(instance.definition, objective, checkpointIndex, attackerIndex);
			VillageMissionInstance.MissionActorState state = instance.actorState(actorKey);
			if (state == null && activate) {
				state = instance.actorState(actorKey, objective.id, template.getId(), "hostile");
				persistedMutation = true;
			}
			if (state == null) {
				continue;
			}
			// The checkpoint is written every pass, but a change is flagged only if the value
			// differed.
			if (state.checkpoint != checkpointIndex) {
				persistedMutation = true;
			}
			state.checkpoint = checkpointIndex;
			if (state.lifecycle == VillageMissionInstance.ActorLifecycle.DEAD
					|| instance.isActorKilled(objective.id, actorKey)) {
				continue;
			}
			cleared = false;
			// Without activate, this only counts survivors; with it, an actor found in the world
			// needs no spawn.
			if (!activate || findActor(world, instance, actorKey, escortControllerData) != null) {
				continue;
			}
			boolean recoveryAttempt = state.lifecycle == VillageMissionInstance.ActorLifecycle.MISSING || state.spawnAttempts > 0;
			if (state.lifecycle == VillageMissionInstance.ActorLifecycle.ACTIVE) {
				long missingSinceBefore = state.missingSinceTick;
				int missingChecksBefore = state.missingChecks;
				boolean replacementReady = missingReplacementReady(world, state, gameTime);
				persistedMutation |= state.missingSinceTick != missingSinceBefore
						|| state.missingChecks != missingChecksBefore;
				// An ACTIVE actor that cannot be found is replaced only when
				// missingReplacementReady allows it and it has not been seen in the last 40 ticks.
				if (!replacementReady || (state.lastSeenTick > 0 && state.lastSeenTick <= gameTime
						&& gameTime - state.lastSeenTick < 40L)) continue;
				VillageMissionMaterialization.markMissing(state, gameTime);
				persistedMutation = true;
				recoveryAttempt = true;
			}
			// At most one spawn is attempted per call, and only after the attempt has been
			// claimed.
			if (!VillageMissionMaterialization.canAttempt(state, instance.isActorKilled(objective.id, actorKey), gameTime)
					|| attemptedMaterialization || !claimMaterializationAttempt(world, instance, actorKey)) {
				continue;
			}
			// The anchor is resolved once, on the first spawn that needs it; if resolution fails,
			// the raw route point is used.
			if (anchor == null) {
				anchor = objective.type == VillageMissionTypes.ObjectiveType.ESCORT
						? escortRouteAnchor(world, point)
						: resolvedRoutePoint(world, point, 4);
			}
			if (anchor == null) {
				anchor = new BlockPos(point.x, point.y, point.z);
			}
			// Health left from an earlier materialization is carried over, capped at the new
			// actor's max health. Zero or less means the new actor keeps its spawn health.
			float preservedHealth = state.health;
			attemptedMaterialization = true;
			VillageMissionMaterialization.beginAttempt(state, gameTime, 20L);
			persistedMutation = true;
			ShinobiEncounterSpawner.MissionActorSpawnResult spawnResult =
					spawnCheckpointActorWithFallback(world, instance, objective, leader, template, anchor, attackerIndex, recoveryAttempt, escortAmbushParticipants, actorKey, state.generation);
			ShinobiNpcEntity.CustomEntity npc = spawnResult.getActor();
			if (npc != null) {
				if (preservedHealth > 0.0F) {
					npc.func_70606_j(Math.min(npc.func_110138_aP(), preservedHealth));
				}
				npc.func_174805_g(true);
				registerActor(world, instance, npc, objective.id, actorKey, template.getId(), "hostile");
			} else {
				VillageMissionMaterialization.rejectAttempt(state, spawnResult.retryReason());
				adjustRejectedMaterializationAttempt(state, spawnResult, gameTime);
			}
		}
		// When activating, the roster's remaining count decides; otherwise the loop's dead or
		// killed check does.
		boolean encounterCleared = activate ? VillageMissionSpawnRoster.checkpointRemaining(instance, objective, checkpointIndex) == 0 : cleared;
		return (encounterCleared ? 1 : 0) | (persistedMutation ? 2 : 0);
	}
}
