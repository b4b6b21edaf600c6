package net.mcreator.iceeramen.systems.villagemissions;
import java.util.List;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.missions.ShinobiEncounterSpawner;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplate;
import net.mcreator.iceeramen.systems.movement.ChakraClimbSystem;
import net.mcreator.iceeramen.systems.movement.ChakraWaterWalkSystem;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.pathfinding.Path;
import net.minecraft.pathfinding.PathPoint;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.server.ServerWorld;

public final class VillageMissionEngine {
	/**
	 * Height offsets alternate around zero, so nearer heights are tried first, out to six blocks
	 * either way; the first hit wins, so the order matters.
	 */
	private static final int[] ESCORT_NAVIGATION_Y_OFFSETS = {0, -1, 1, -2, 2, -3, 3, -4, 4, -5, 5, -6, 6};

	private static ShinobiEncounterSpawner.MissionActorSpawnResult spawnCheckpointActorWithFallback(ServerWorld world,
			VillageMissionInstance instance, VillageMissionDefinition.Objective objective, ServerPlayerEntity owner,
			ShinobiNpcTemplate template, BlockPos authoredAnchor, int attackerIndex, boolean recoveryAttempt,
			List<ServerPlayerEntity> escortAmbushParticipants, String actorKey, int generation) {
		int level = VillageMissionDifficulty.effectiveNpcLevel(instance.definition, owner);
		// Escort checkpoint attackers spawn in sight of a participant. Others take a fixed offset
		// around the anchor.
		if (objective.type == VillageMissionTypes.ObjectiveType.ESCORT) {
			return spawnEscortCheckpointActorInSight(world, instance, objective, owner, template, level, authoredAnchor, attackerIndex, escortAmbushParticipants, actorKey, generation);
		}
		BlockPos preferred = checkpointSpawnPosition(authoredAnchor, attackerIndex);
		ShinobiEncounterSpawner.MissionActorSpawnRequest request = ShinobiEncounterSpawner
				.missionActorRequest(world, owner, template, level, "village_mission_route", instance.instanceId,
						objective.id, actorKey, "hostile", generation, true)
				.withAuthoredPosition(preferred)
				.withLocalSearch(authoredAnchor, 8)
				.withFallbackIndex(attackerIndex)
				.withAttemptOrdinal(spawnAttemptOrdinal(instance, actorKey))
				.withEligiblePendingTicks(instance.actorState(actorKey).eligiblePendingTicks);
		double activationRadius = objective.activationRadius;
		List<ServerPlayerEntity> participants = activeParticipantsWithin(world, instance, authoredAnchor,
				activationRadius);
		// Visibility and player fallback apply only when a participant is within the activation
		// radius; the first one found is the fallback.
		if (!participants.isEmpty()) {
			request.withVisibilityParticipants(participants, authoredAnchor, activationRadius);
			request.withParticipantFallback(participants.get(0), authoredAnchor, activationRadius, attackerIndex);
		}
		return ShinobiEncounterSpawner.spawnMissionActorResult(request);
	}

	private static ShinobiEncounterSpawner.MissionActorSpawnResult spawnEscortCheckpointActorInSight(ServerWorld world,
			VillageMissionInstance instance, VillageMissionDefinition.Objective objective, ServerPlayerEntity owner,
			ShinobiNpcTemplate template, int level, BlockPos checkpointAnchor, int attackerIndex,
			List<ServerPlayerEntity> preferredParticipants, String actorKey, int generation) {
		List<ServerPlayerEntity> participants = preferredParticipants;
		if (participants == null) {
			// An objective with no actor key uses "escort".
			String escortKey = objective.actorKey.isEmpty() ? "escort" : objective.actorKey;
			ShinobiNpcEntity.CustomEntity escort = findActor(world, instance, escortKey);
			participants = eligibleEscortAmbushParticipants(world, instance, escort, checkpointAnchor,
					Math.max(18.0, objective.activationRadius));
		}
		// With nobody eligible, the spawn is deferred rather than placed out of anyone's sight.
		if (participants == null || participants.isEmpty())
			return ShinobiEncounterSpawner.deferredMissionActor(
					ShinobiEncounterSpawner.MissionActorPlacementOutcome.DEFERRED_NO_VISIBLE_POSITION,
					"no_eligible_visible_participant");
		ShinobiEncounterSpawner.MissionActorSpawnRequest request = ShinobiEncounterSpawner
				.missionActorRequest(world, owner, template, level, "village_mission_route", instance.instanceId,
						objective.id, actorKey, "hostile", generation, true)
				.withFallbackIndex(attackerIndex).withAttemptOrdinal(spawnAttemptOrdinal(instance, actorKey))
				.withEligiblePendingTicks(instance.actorState(actorKey).eligiblePendingTicks);
		request.withVisibilityParticipants(participants, checkpointAnchor, Math.max(18.0, objective.activationRadius));
		// Rotates the in-sight target through the participants on each attempt: with three
		// participants, ordinal 1 picks index 0, 2 picks 1 and 4 wraps back to 0. floorMod keeps
		// an ordinal of 0 in range (index 2).
		int participantIndex = Math.floorMod(spawnAttemptOrdinal(instance, actorKey) - 1, participants.size());
		ServerPlayerEntity participant = participants.get(participantIndex);
		return ShinobiEncounterSpawner.spawnMissionAmbushActorInSightResult(request, participant);
	}

	private static ShinobiEncounterSpawner.MissionActorSpawnResult spawnEscortActorWithFallback(ServerWorld world,
			VillageMissionInstance instance, VillageMissionDefinition.Objective objective, ServerPlayerEntity owner,
			ShinobiNpcTemplate template, VillageMissionDefinition.Point routeStart, String actorKey, int generation) {
		// The route start must exist and be in this world's dimension.
		if (routeStart == null || !sameDimension(world, routeStart))
			return ShinobiEncounterSpawner.rejectedMissionActorRequirement("invalid_escort_route_start");
		int level = VillageMissionDifficulty.effectiveNpcLevel(instance.definition, owner);
		BlockPos authored = new BlockPos(routeStart.x, routeStart.y, routeStart.z);
		ShinobiEncounterSpawner.MissionActorSpawnRequest request = ShinobiEncounterSpawner
				.missionActorRequest(world, owner, template, level, "village_mission_escort", instance.instanceId,
						objective.id, actorKey, "allied", generation, false)
				.withAuthoredPosition(authored)
				.withLocalSearch(authored, 8)
				.withFallbackIndex(0)
				.withAttemptOrdinal(spawnAttemptOrdinal(instance, actorKey))
				.withEligiblePendingTicks(instance.actorState(actorKey).eligiblePendingTicks);
		List<ServerPlayerEntity> participants = activeParticipantsWithin(world, instance, authored,
				objective.activationRadius);
		if (!participants.isEmpty()) {
			request.withVisibilityParticipants(participants, authored, objective.activationRadius);
			request.withParticipantFallback(participants.get(0), authored, objective.activationRadius, 0);
		}
		return ShinobiEncounterSpawner.spawnMissionActorResult(request);
	}

	private static BlockPos checkpointSpawnPosition(BlockPos anchor, int attackerIndex) {
		int[][] offsets = {{3, 0}, {-3, 1}, {1, 3}, {-1, -3}};
		// A non-negative index cycles through four offsets: index 5 uses (-3, 1).
		int[] offset = offsets[attackerIndex % offsets.length];
		return anchor.func_177982_a(offset[0], 0, offset[1]);
	}

	private static BlockPos escortRouteAnchor(ServerWorld world, VillageMissionDefinition.Point point) {
		BlockPos authored = new BlockPos(point.x, point.y, point.z);
		// With the chunk not fully available, no search runs and selectRouteAnchor gets a null
		// resolved position.
		BlockPos resolved = VillageMissionChunkSafety.isFullChunkAvailable(world, authored)
				? ShinobiEncounterSpawner.findSafeMissionPosition(world, authored, 2)
				: null;
		return VillageMissionEscortNavigation.selectRouteAnchor(authored, resolved);
	}

	private static BlockPos escortSubtarget(ServerWorld world, ShinobiNpcEntity.CustomEntity escort, BlockPos anchor) {
		// X and Z target the block centre; Y stays at the block floor as a feet height.
		double targetX = anchor.func_177958_n() + 0.5, targetY = anchor.func_177956_o(), targetZ = anchor.func_177952_p() + 0.5;
		double targetDistance = Math.sqrt(escort.func_70092_e(targetX, targetY, targetZ));
		// Near and loaded anchors are resolved directly, first in their own column and then by the
		// ring search. Otherwise the escort steps toward the anchor.
		if (targetDistance <= 32.0 && VillageMissionChunkSafety.isFullChunkAvailable(world, anchor)) {
			BlockPos resolved = resolveEscortNavigationPosition(world, escort, anchor, true, 6, 0);
			if (resolved != null)
				return resolved;
			resolved = escortNavigationFooting(world, escort, anchor);
			if (resolved != null)
				return resolved;
		}
		// The projected step shrinks on each failure: 7, then 3.5, then 1.75 blocks.
		double maximumDistance = 7;
		for (int attempt = 0; attempt < 3; attempt++) {
			BlockPos requested = VillageMissionEscortNavigation.projectedStep(escort.func_226277_ct_(),
					escort.func_226278_cu_(), escort.func_226281_cx_(), targetX, targetY, targetZ, maximumDistance);
			BlockPos resolved = resolveEscortNavigationPosition(world, escort, requested, true, 6, 0);
			if (resolved != null)
				return resolved;
			maximumDistance *= .5;
		}
		return null;
	}

	private static BlockPos escortNavigationFooting(ServerWorld world, ShinobiNpcEntity.CustomEntity escort,
			BlockPos requested) {
		if (world == null || escort == null || requested == null)
			return null;
		// The centre column is tried first, then the rings. In each column, heights follow the
		// offset table, and a water surface beats a safe position at the candidate or one block
		// above.
		for (int ring = 0; ring <= 2; ring++)
			for (int offsetX = -ring; offsetX <= ring; offsetX++)
				for (int offsetZ = -ring; offsetZ <= ring; offsetZ++) {
					// Only the outer edge of each ring is tested, since inner columns were covered
					// by smaller rings: ring 1 adds 8 columns and ring 2 adds 16.
					if (ring > 0 && Math.abs(offsetX) != ring && Math.abs(offsetZ) != ring)
						continue;
					for (int offsetY : ESCORT_NAVIGATION_Y_OFFSETS) {
						BlockPos candidate = requested.func_177982_a(offsetX, offsetY, offsetZ);
						if (!VillageMissionChunkSafety.isFullChunkAvailable(world, candidate))
							continue;
						BlockPos waterSurface = ChakraWaterWalkSystem.findNpcWaterSurfaceFeetPosition(escort, candidate);
						if (waterSurface != null)
							return waterSurface;
						BlockPos safe = ShinobiEncounterSpawner.findSafeMissionPosition(world, candidate, 0);
						if (safe != null)
							return safe;
						safe = ShinobiEncounterSpawner.findSafeMissionPosition(world, candidate.func_177984_a(), 0);
						if (safe != null)
							return safe;
					}
				}
		return null;
	}

	/**
	 * Searches feet heights around the escort's current height in the projected column,
	 * preferring a water surface when allowed and otherwise a safe mission position.
	 */
	private static BlockPos resolveEscortNavigationPosition(ServerWorld world, ShinobiNpcEntity.CustomEntity escort,
			BlockPos projected, boolean allowWater, int verticalSearch, int horizontalSearch) {
		int currentFeetY = escort.func_233580_cy_().func_177956_o();
		return VillageMissionEscortNavigation.firstResolvedFeetY(currentFeetY, projected.func_177956_o(), verticalSearch, candidateY -> {
			BlockPos candidate = new BlockPos(projected.func_177958_n(), candidateY, projected.func_177952_p());
			if (allowWater) {
				BlockPos waterSurface = ChakraWaterWalkSystem.findNpcWaterSurfaceFeetPosition(escort, candidate);
				if (waterSurface != null) return waterSurface;
			}
			return ShinobiEncounterSpawner.findSafeMissionPosition(world, candidate, horizontalSearch);
		});
	}

	private static boolean startEscortPath(ShinobiNpcEntity.CustomEntity escort, BlockPos target, double speed,
			boolean allowUsefulPartial) {
		if (escort == null || target == null)
			return false;
		Path path = escort.func_70661_as().func_179680_a(target, 1);
		if (path == null)
			return false;
		boolean usable = path.func_224771_h();
		// A path that does not reach the target may still be accepted if its end brings the escort closer.
		if (!usable && allowUsefulPartial && path.func_75870_c() != null) {
			PathPoint endpoint = path.func_75870_c();
			double currentDistanceSq = escort.func_70092_e(target.func_177958_n() + .5, target.func_177956_o(), target.func_177952_p() + .5);
			// Endpoint offset from the target's centre, with the node also taken at its centre.
			double endpointX = endpoint.field_75839_a + .5 - (target.func_177958_n() + .5);
			double endpointY = endpoint.field_75837_b - target.func_177956_o();
			double endpointZ = endpoint.field_75838_c + .5 - (target.func_177952_p() + .5);
			usable = VillageMissionEscortNavigation.isUsefulPartialPath(currentDistanceSq,
					endpointX * endpointX + endpointY * endpointY + endpointZ * endpointZ, path.func_75874_d());
		}
		// Tricky path stretches cap the speed at 1.35; line 196 floors it at 0.1.
		double acceptedSpeed = escortPathNeedsPrecision(escort, path) ? Math.min(speed, 1.35) : speed;
		boolean accepted = usable && escort.func_70661_as().func_75484_a(path, Math.max(.1, acceptedSpeed));
		if (accepted) {
			// The movement sample restarts at the path's current index, so progress is measured
			// from this new path.
			storeEscortMovementSample(escort, path.func_75873_e());
			markEscortSteering(escort);
		}
		return accepted;
	}

	private static double escortMovementSpeed(double followDistance, boolean precisionTraversal) {
		// Normal escort speed never exceeds 2.5.
		return Math.min(2.50, VillageMissionEscortNavigation.adaptiveMovementMultiplier(followDistance, precisionTraversal));
	}

	private static double escortSpecialTraversalSpeed(double followDistance) {
		// Climbing and other special moves never exceed 1.35.
		return Math.min(1.35, escortMovementSpeed(followDistance, true));
	}

	/**
	 * Whether the escort is blocked or the path around its current node changes height or turns,
	 * in which case the escort is slowed down.
	 */
	private static boolean escortPathNeedsPrecision(ShinobiNpcEntity.CustomEntity escort,
			Path path) {
		// A missing or finished path needs no slowing.
		if (escort == null || path == null || path.func_75879_b())
			return false;
		if (escort.field_70123_F)
			return true;
		int index = path.func_75873_e();
		// An index outside the path has no current node to inspect.
		if (index < 0 || index >= path.func_75874_d())
			return false;
		PathPoint current = path.func_75877_a(index);
		// The escort's feet block sits at a different height from the current node.
		if (Math.abs(current.field_75837_b - escort.func_233580_cy_().func_177956_o()) > 0)
			return true;
		PathPoint next = index + 1 < path.func_75874_d()
				? path.func_75877_a(index + 1) : null;
		if (next != null && next.field_75837_b != current.field_75837_b)
			return true;
		PathPoint previous = index > 0
				? path.func_75877_a(index - 1) : null;
		if (previous != null && next != null && escortPathTurns(previous, current, next))
			return true;
		// Also looks two nodes ahead, so the escort slows before a height change or turn reaches
		// the current node.
		PathPoint afterNext = index + 2 < path.func_75874_d()
				? path.func_75877_a(index + 2) : null;
		return next != null && afterNext != null && (afterNext.field_75837_b != next.field_75837_b
				|| escortPathTurns(current, next, afterNext));
	}

	private static boolean escortPathTurns(PathPoint previous, PathPoint current, PathPoint next) {
		double firstX = current.field_75839_a - previous.field_75839_a;
		double firstZ = current.field_75838_c - previous.field_75838_c;
		double secondX = next.field_75839_a - current.field_75839_a;
		double secondZ = next.field_75838_c - current.field_75838_c;
		double firstLengthSq = firstX * firstX + firstZ * firstZ;
		double secondLengthSq = secondX * secondX + secondZ * secondZ;
		// A zero-length step, such as a repeated node, has no direction and never counts as a
		// turn.
		if (firstLengthSq < 1.0E-6 || secondLengthSq < 1.0E-6)
			return false;
		double dot = firstX * secondX + firstZ * secondZ;
		// Counts as a turn when the cosine of the angle between the two horizontal steps is below
		// 0.8 (about 37 degrees). Straight steps (1,0),(1,0) give dot 1 against 0.8, so no turn;
		// (1,0),(1,1) give dot 1 against about 1.13, so a turn.
		return dot < Math.sqrt(firstLengthSq * secondLengthSq) * 0.8;
	}

	private static BlockPos startEscortDetour(ServerWorld world, ShinobiNpcEntity.CustomEntity escort,
			BlockPos routeAnchor, long gameTime) {
		if (world == null || escort == null || routeAnchor == null)
			return null;
		BlockPos[] candidates = VillageMissionEscortNavigation.lateralDetourCandidates(escort.func_226277_ct_(),
				escort.func_226278_cu_(), escort.func_226281_cx_(), routeAnchor.func_177958_n() + .5,
				routeAnchor.func_177952_p() + .5, 2.5, 3.5, 6.0);
		BlockPos detour = VillageMissionEscortNavigation.firstResolvedDetour(candidates, requested -> {
			if (!VillageMissionChunkSafety.isFullChunkAvailable(world, requested))
				return null;
			BlockPos resolved = resolveEscortNavigationPosition(world, escort, requested, true, 3, 0);
			if (resolved == null)
				return null;
			// A water-surface detour is kept without a path being started; a land detour counts
			// only if its path is accepted.
			boolean waterTarget = ChakraWaterWalkSystem.findNpcWaterSurfaceFeetPosition(escort, resolved) != null;
			double detourDistance = Math.sqrt(escort.func_70092_e(resolved.func_177958_n() + .5, resolved.func_177956_o(),
					resolved.func_177952_p() + .5));
			if (!waterTarget && !startEscortPath(escort, resolved,
					escortMovementSpeed(detourDistance, true), false))
				return null;
			return resolved;
		});
		if (detour != null)
			storeEscortDetour(escort, detour, gameTime + 120L);
		return detour;
	}

	/**
	 * Starts a chakra wall climb toward the target and records the climb state in the
	 * escort's persistent data.
	 */
	private static boolean startEscortWallClimb(ShinobiNpcEntity.CustomEntity escort, double targetX, double targetY, double targetZ, long gameTime) {
		double targetDistance = Math.sqrt(escort.func_70092_e(targetX, targetY, targetZ));
		boolean started = ChakraClimbSystem.prioritizeNpcRouteWallClimbTowardPosition(escort, targetX, targetY,
				targetZ, escortSpecialTraversalSpeed(targetDistance));
		if (started) {
			// The climb expires after 160 ticks. The height and tick stored here seed the
			// climb-progress check.
			escort.getPersistentData().func_74772_a("iceeramen_village_escort_climb_expires", gameTime + 160L);
			escort.getPersistentData().func_74780_a("iceeramen_village_escort_climb_max_y", escort.func_226278_cu_());
			escort.getPersistentData().func_74772_a("iceeramen_village_escort_climb_last_upward_tick", gameTime);
			// Index -1 because a climb does not follow a path.
			storeEscortMovementSample(escort, -1);
			markEscortSteering(escort);
		}
		return started;
	}

	private static boolean hasRecentEscortClimbProgress(ShinobiNpcEntity.CustomEntity escort, long gameTime) {
		CompoundNBT data = escort.getPersistentData();
		double maximumY = data.func_74764_b("iceeramen_village_escort_climb_max_y")
				? data.func_74769_h("iceeramen_village_escort_climb_max_y") : escort.func_226278_cu_();
		// Only a rise of at least 0.35 above the highest recorded height counts as climbing.
		if (escort.func_226278_cu_() >= maximumY + 0.35D) {
			data.func_74780_a("iceeramen_village_escort_climb_max_y", escort.func_226278_cu_());
			data.func_74772_a("iceeramen_village_escort_climb_last_upward_tick", gameTime);
		}
		// Progress is recent when the last rise was within 40 ticks. With no recorded rise, the
		// answer is false.
		return data.func_74764_b("iceeramen_village_escort_climb_last_upward_tick")
				&& gameTime - data.func_74763_f("iceeramen_village_escort_climb_last_upward_tick") <= 40L;
	}

	private static void storeEscortDetour(ShinobiNpcEntity.CustomEntity escort, BlockPos target, long expiresAt) {
		if (escort == null || target == null)
			return;
		CompoundNBT data = escort.getPersistentData();
		data.func_74757_a("iceeramen_village_escort_detour_active", true);
		data.func_74772_a("iceeramen_village_escort_detour_target", target.func_218275_a());
		data.func_74772_a("iceeramen_village_escort_detour_expires", expiresAt);
		Path path = escort.func_70661_as().func_75505_d();
		// The sample restarts here so detour progress is measured from its start.
		storeEscortMovementSample(escort, path == null ? -1 : path.func_75873_e());
	}

	private static BlockPos storedEscortDetour(ShinobiNpcEntity.CustomEntity escort) {
		if (escort == null)
			return null;
		CompoundNBT data = escort.getPersistentData();
		if (!data.func_74767_n("iceeramen_village_escort_detour_active"))
			return null;
		if (!data.func_74764_b("iceeramen_village_escort_detour_target")
				|| !data.func_74764_b("iceeramen_village_escort_detour_expires")) {
			clearEscortDetour(escort);
			return null;
		}
		return BlockPos.func_218283_e(data.func_74763_f("iceeramen_village_escort_detour_target"));
	}

	private static boolean hasStoredEscortDetour(ShinobiNpcEntity.CustomEntity escort) {
		return storedEscortDetour(escort) != null;
	}

	private static void clearEscortDetour(ShinobiNpcEntity.CustomEntity escort) {
		if (escort == null)
			return;
		CompoundNBT data = escort.getPersistentData();
		data.func_82580_o("iceeramen_village_escort_detour_active");
		data.func_82580_o("iceeramen_village_escort_detour_target");
		data.func_82580_o("iceeramen_village_escort_detour_expires");
	}

	private static boolean recordEscortMovementProgress(ShinobiNpcEntity.CustomEntity escort,
			BlockPos movementTarget, boolean wallClimbing) {
		CompoundNBT data = escort.getPersistentData();
		Path path = escort.func_70661_as().func_75505_d();
		int pathIndex = path == null ? -1 : path.func_75873_e();
		// The first call only takes a sample and reports no progress.
		if (!data.func_74767_n("iceeramen_village_escort_sample_active")) {
			storeEscortMovementSample(escort, pathIndex);
			return false;
		}
		double dx = escort.func_226277_ct_() - data.func_74769_h("iceeramen_village_escort_sample_x");
		double dy = escort.func_226278_cu_() - data.func_74769_h("iceeramen_village_escort_sample_y");
		double dz = escort.func_226281_cx_() - data.func_74769_h("iceeramen_village_escort_sample_z");
		double displacementSq = dx * dx + dy * dy + dz * dz;
		// dy squared of at least 0.25 with dy positive means a rise of at least half a block.
		boolean climbedUp = wallClimbing && dy * dy >= .25 && dy > 0;
		boolean pathProgress = VillageMissionEscortNavigation.madePathProgress(
				data.func_74762_e("iceeramen_village_escort_sample_path_index"), pathIndex, displacementSq, .25);
		boolean approachProgress = false;
		if (movementTarget != null) {
			double targetX = movementTarget.func_177958_n() + .5, targetY = movementTarget.func_177956_o(), targetZ = movementTarget.func_177952_p() + .5;
			double previousX = data.func_74769_h("iceeramen_village_escort_sample_x") - targetX;
			double previousY = data.func_74769_h("iceeramen_village_escort_sample_y") - targetY;
			double previousZ = data.func_74769_h("iceeramen_village_escort_sample_z") - targetZ;
			double currentX = escort.func_226277_ct_() - targetX;
			double currentY = escort.func_226278_cu_() - targetY;
			double currentZ = escort.func_226281_cx_() - targetZ;
			approachProgress = VillageMissionEscortNavigation.madeNetApproachProgress(displacementSq,
					previousX * previousX + previousY * previousY + previousZ * previousZ,
					currentX * currentX + currentY * currentY + currentZ * currentZ, .25, .2);
		}
		boolean progressed = climbedUp || pathProgress || approachProgress;
		// The sample moves only on progress, so small moves add up against the old sample until
		// one passes a threshold.
		if (progressed)
			storeEscortMovementSample(escort, pathIndex);
		return progressed;
	}

	private static void storeEscortMovementSample(ShinobiNpcEntity.CustomEntity escort, int pathIndex) {
		CompoundNBT data = escort.getPersistentData();
		data.func_74757_a("iceeramen_village_escort_sample_active", true);
		data.func_74780_a("iceeramen_village_escort_sample_x", escort.func_226277_ct_());
		data.func_74780_a("iceeramen_village_escort_sample_y", escort.func_226278_cu_());
		data.func_74780_a("iceeramen_village_escort_sample_z", escort.func_226281_cx_());
		data.func_74768_a("iceeramen_village_escort_sample_path_index", pathIndex);
	}
}
