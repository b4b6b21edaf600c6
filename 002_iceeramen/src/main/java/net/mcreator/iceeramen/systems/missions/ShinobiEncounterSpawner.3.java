package net.mcreator.iceeramen.systems.missions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BooleanSupplier;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionChunkSafety;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class ShinobiEncounterSpawner {
	private static final int[][] GENERAL_MISSION_PARTICIPANT_OFFSETS = new int[][] { { 3, 0 }, { -3, 1 }, { 1, 3 }, { -1, -3 }, { 5, 2 }, { -5, -2 }, { 2, -5 }, { -2, 5 } };

	public enum MissionActorPlacementOutcome {
		PLACED, DEFERRED_SCHEDULER, DEFERRED_ADMISSION_REJECTED, DEFERRED_CHUNK_UNAVAILABLE, DEFERRED_NO_SAFE_POSITION, DEFERRED_NO_VISIBLE_POSITION, REJECTED_INVALID_REQUIREMENT
	}

	//
	// Outcome and, when placed, the actor of one mission placement attempt.
	//
	public static final class MissionActorSpawnResult {
		private final MissionActorPlacementOutcome outcome;
		private final ShinobiNpcEntity.CustomEntity actor;
		private final String detail;

		private MissionActorSpawnResult(MissionActorPlacementOutcome outcome, ShinobiNpcEntity.CustomEntity actor, String detail) {
			this.outcome = outcome;
			this.actor = actor;
			// With a null detail, the retry reason falls back to the lower-cased outcome name, for
			// example "deferred_scheduler".
			this.detail = detail == null ? "" : detail;
		}

		public MissionActorPlacementOutcome getOutcome() {
			return outcome;
		}

		public ShinobiNpcEntity.CustomEntity getActor() {
			return actor;
		}

		public boolean isPlaced() {
			// Placement needs both the placed outcome and a non-null actor.
			return outcome == MissionActorPlacementOutcome.PLACED && actor != null;
		}

		public String retryReason() {
			return detail.isEmpty() ? outcome.name().toLowerCase(java.util.Locale.ROOT) : detail;
		}
	}

	public static MissionActorSpawnResult deferredMissionActor(MissionActorPlacementOutcome outcome, String detail) {
		return deferredMissionActorResult(outcome, detail);
	}

	public static MissionActorSpawnResult rejectedMissionActorRequirement(String detail) {
		return rejectedMissionActorResult(detail);
	}

	//
	// Creates a required mission actor, returning null when it could not be placed.
	//
	public static ShinobiNpcEntity.CustomEntity spawnMissionActor(MissionActorSpawnRequest request) {
		// Any outcome other than a placement yields null.
		requireMissionActorRequest(request, true);
		return spawnMissionActorResult(request).getActor();
	}

	//
	// Creates a mission actor while reporting every retryable rejection as deferred.
	//
	public static MissionActorSpawnResult spawnMissionActorResult(MissionActorSpawnRequest request) {
		String invalid = invalidMissionActorRequest(request, true);
		if (!invalid.isEmpty())
			return rejectedMissionActorResult(invalid);
		// Validation comes before scheduler admission. An invalid request is rejected outright and
		// never takes a scheduler slot.
		if (!beginMissionSpawnRequest(request, missionTerrainActorSearchIdentity(request) + ":general"))
			return deferredMissionActorResult(MissionActorPlacementOutcome.DEFERRED_SCHEDULER, "spawn_scheduler_deferred");
		// An unavailable chunk does not end the attempt early. It is passed on so the search can
		// report it as the outcome.
		boolean chunkUnavailable = hasUnavailableMissionAnchor(request);
		ShinobiNpcEntity.CustomEntity probe = createConfiguredMissionProbe(request);
		if (probe == null) {
			// The admission is released here because the finally block below is never reached on
			// this path.
			finishMissionSpawnRequest(request);
			return deferredMissionActorResult(MissionActorPlacementOutcome.DEFERRED_NO_SAFE_POSITION, "entity_factory_unavailable");
		}
		MissionActorSpawnResult result = null;
		try {
			result = trySpawnIdentifiedMissionActorResult(request, probe, missionSpawnCandidates(request, probe), null, chunkUnavailable);
			// Terrain searches are cleared only after a placement.
			if (result.isPlaced())
				clearMissionTerrainSearches(request);
			return result;
		} finally {
			removeUnusedMissionProbe(probe, result, request);
		}
	}

	public static ShinobiNpcEntity.CustomEntity spawnMissionAmbushActorInSight(MissionActorSpawnRequest request, ServerPlayerEntity observer) {
		requireMissionActorRequest(request, false);
		requireWorldTarget(request.world, observer, "mission ambush observer");
		return spawnMissionAmbushActorInSightResult(request, observer).getActor();
	}

	//
	// Places an ambush actor around one living, non-spectator observer.
	//
	public static MissionActorSpawnResult spawnMissionAmbushActorInSightResult(MissionActorSpawnRequest request, ServerPlayerEntity observer) {
		String invalid = invalidMissionActorRequest(request, false);
		if (!invalid.isEmpty() || observer == null || request == null || observer.field_70170_p != request.world)
			return rejectedMissionActorResult(invalid.isEmpty() ? "Mission ambush observer is invalid." : invalid);
		// A dead or spectating observer is deferred rather than rejected, so a later attempt may
		// succeed.
		if (observer.field_70128_L || !observer.func_70089_S() || observer.func_175149_v())
			return deferredMissionActorResult(MissionActorPlacementOutcome.DEFERRED_NO_VISIBLE_POSITION, "no_eligible_visible_participant");
		// Including the observer in the work identity keeps ambushes around different observers
		// separate.
		String ambushWorkIdentity = missionTerrainActorSearchIdentity(request) + ":ambush:" + observer.func_110124_au();
		if (!beginMissionSpawnRequest(request, ambushWorkIdentity))
			return deferredMissionActorResult(MissionActorPlacementOutcome.DEFERRED_SCHEDULER, "spawn_scheduler_deferred");

		// The whole ambush search box around the observer must lie in fully loaded chunks.
		BlockPos observerPosition = observer.func_233580_cy_();
		// For an observer at (100, 64, -20), the box spans x 92..109, y 63..67 and z -28..-11.
		AxisAlignedBB ambushSearch = new AxisAlignedBB(observerPosition.func_177958_n() - 8, observerPosition.func_177956_o() - 1, observerPosition.func_177952_p() - 8, observerPosition.func_177958_n() + 8 + 1.0, observerPosition.func_177956_o() + 1 + 2.0, observerPosition.func_177952_p() + 8 + 1.0);
		boolean chunkUnavailable = !VillageMissionChunkSafety.areFullChunksAvailable(request.world, ambushSearch);
		ShinobiNpcEntity.CustomEntity probe = createConfiguredMissionProbe(request);
		if (probe == null) {
			finishMissionSpawnRequest(request);
			return deferredMissionActorResult(MissionActorPlacementOutcome.DEFERRED_NO_SAFE_POSITION, "entity_factory_unavailable");
		}
		MissionActorSpawnResult result = null;
		try {
			result = trySpawnIdentifiedMissionActorResult(request, probe, ambushSpawnCandidates(request.world, observer, request.fallbackIndex, probe, missionTerrainSearchIdentity(request, "ambush:" + observer.func_110124_au()), request.attemptOrdinal), observer, chunkUnavailable);
			if (result.isPlaced())
				clearMissionTerrainSearches(request);
			return result;
		} finally {
			removeUnusedMissionProbe(probe, result, request);
		}
	}

	private static List<BlockPos> missionSpawnCandidates(MissionActorSpawnRequest request, ShinobiNpcEntity.CustomEntity probe) {
		// Escort requests use only participant-relative positions.
		if (request.escortFollowPreference != null)
			return participantMissionSpawnPositions(request, probe);
		// Insertion order gives priority: the authored position first, then local search results,
		// then participant fallbacks. Duplicates keep their first place.
		Set<BlockPos> ordered = new LinkedHashSet<>();
		addSafeMissionCandidate(request.world, probe, ordered, request.authoredPosition);
		// The local anchor falls back to the authored position, and the preference falls back to
		// the anchor.
		BlockPos localAnchor = request.localAnchor == null ? request.authoredPosition : request.localAnchor;
		BlockPos localPreference = request.authoredPosition == null ? localAnchor : request.authoredPosition;
		if (localAnchor != null && localPreference != null) {
			for (BlockPos position : strictMissionSpawnPositions(request.world, probe, localAnchor, localPreference, request.localSearchRadius, missionTerrainSearchIdentity(request, "local"), request.attemptOrdinal))
				ordered.add(position);
		}
		for (BlockPos position : participantMissionSpawnPositions(request, probe))
			ordered.add(position);
		return new ArrayList<>(ordered);
	}

	private static void addSafeMissionCandidate(ServerWorld world, ShinobiNpcEntity.CustomEntity probe, Set<BlockPos> candidates, BlockPos position) {
		if (world == null || candidates == null || position == null || !world.func_175723_af().func_177746_a(position))
			return;
		boolean fullChunkAvailable = VillageMissionChunkSafety.isFullChunkAvailable(world, position);
		// A unit of world work is claimed only for a loaded chunk. With no budget left, the
		// position is skipped.
		if (fullChunkAvailable && claimMissionWorldWork(world, true, 1) <= 0)
			return;
		if (!inspectMissionCandidateIfChunkReady(fullChunkAvailable, () -> isMissionTerrainCandidateSafe(world, probe, position)))
			return;
		candidates.add(position.func_185334_h());
	}

	static boolean inspectMissionCandidateIfChunkReady(boolean fullChunkAvailable, BooleanSupplier inspection) {
		// Short-circuiting means the inspection never runs for a chunk that is not fully
		// available. A null inspection gives false.
		return fullChunkAvailable && inspection != null && inspection.getAsBoolean();
	}

	/**
	 * Participant fallback starts only after the request has been eligible for 40 ticks. The
	 * starting participant rotates by attempt, and at most four are tried. With six participants
	 * on attempt 3, indices 2, 3, 4 and 5 are tried.
	 */
	private static List<BlockPos> participantMissionSpawnPositions(MissionActorSpawnRequest request, ShinobiNpcEntity.CustomEntity probe) {
		List<BlockPos> out = new ArrayList<>();
		if (request.eligiblePendingTicks < 40L)
			return out;
		if (!request.visibilityParticipants.isEmpty()) {
			int start = Math.floorMod(request.attemptOrdinal - 1, request.visibilityParticipants.size());
			for (int offset = 0; offset < Math.min(4, request.visibilityParticipants.size()); offset++) {
				// This overwrites the request's fallback participant. If none of the tried
				// participants qualifies, the last one tried stays recorded and the check below
				// returns an empty list.
				request.fallbackParticipant = request.visibilityParticipants.get((start + offset) % request.visibilityParticipants.size());
				if (isEligibleMissionFallbackParticipant(request))
					break;
			}
		}
		ServerPlayerEntity participant = request.fallbackParticipant;
		BlockPos activationAnchor = request.activationAnchor;
		if (!isEligibleMissionFallbackParticipant(request))
			return out;
		// The offset is chosen by fallback index modulo 8, so a negative index still selects a
		// valid entry.
		int[] offset = GENERAL_MISSION_PARTICIPANT_OFFSETS[Math.floorMod(request.fallbackIndex, GENERAL_MISSION_PARTICIPANT_OFFSETS.length)];
		BlockPos participantAnchor = participant.func_233580_cy_();
		BlockPos preferred = new BlockPos(participant.func_233580_cy_().func_177958_n() + offset[0], participantAnchor.func_177956_o(), participant.func_233580_cy_().func_177952_p() + offset[1]);
		if (request.escortFollowPreference != null)
			preferred = request.escortFollowPreference;
		for (BlockPos position : strictMissionSpawnPositions(request.world, probe, participantAnchor, preferred, 8, missionTerrainSearchIdentity(request, "participant:" + participant.func_110124_au()), request.attemptOrdinal, 8, candidate -> withinParticipantRecoveryArea(request, participantAnchor, candidate), Integer.valueOf(activationAnchor.func_177956_o()))) {
			// Every returned position has passed the recovery-area check.
			if (withinParticipantRecoveryArea(request, participantAnchor, position))
				out.add(position);
		}
		return out;
	}

	/**
	 * The candidate block centre must be within 4 blocks of the activation height, within 8 blocks
	 * horizontally of the participant and within the activation radius of the activation anchor. A
	 * null argument gives false.
	 */
	static boolean withinRecoveryArea(BlockPos activation, double activationRadius, BlockPos participant, BlockPos candidate) {
		return activation != null && participant != null && candidate != null && Math.abs(candidate.func_177956_o() - activation.func_177956_o()) <= 4 && isWithinHorizontalMissionRadius(candidate.func_177958_n() + 0.5, candidate.func_177952_p() + 0.5, participant.func_177958_n() + 0.5, participant.func_177952_p() + 0.5, 8.0) && isWithinHorizontalMissionRadius(candidate.func_177958_n() + 0.5, candidate.func_177952_p() + 0.5, activation.func_177958_n() + 0.5, activation.func_177952_p() + 0.5, activationRadius);
	}

	private static boolean withinParticipantRecoveryArea(MissionActorSpawnRequest request, BlockPos participant, BlockPos candidate) {
		// Escort placement ignores the activation area. It measures 6 blocks from the
		// participant's exact position and also requires the escort predicate.
		if (request.escortFollowPreference != null)
			return Math.abs(candidate.func_177956_o() - participant.func_177956_o()) <= 4 && isWithinHorizontalMissionRadius(candidate.func_177958_n() + 0.5, candidate.func_177952_p() + 0.5, request.fallbackParticipant.func_226277_ct_(), request.fallbackParticipant.func_226281_cx_(), 6.0) && request.escortPlacementAllowed.test(candidate);
		return withinRecoveryArea(request.activationAnchor, request.activationRadius, participant, candidate);
	}

	/**
	 * True if any non-null height lies within one block of the objective. An empty input gives
	 * false.
	 */
	static boolean hasRecoveryLayerConnection(Iterable<Double> standingHeights, double objectiveY) {
		for (Double height : standingHeights) {
			if (height != null && Math.abs(height.doubleValue() - objectiveY) <= 1.0)
				return true;
		}
		return false;
	}

	//
	// Confirms that the recorded participant is still in the request's world, alive, not spectator-mode,
	// in a fully loaded chunk, within four blocks of the anchor's height, and horizontally inside the activation radius.
	//
	private static boolean isEligibleMissionFallbackParticipant(MissionActorSpawnRequest request) {
		if (request == null || request.world == null)
			return false;
		ServerPlayerEntity participant = request.fallbackParticipant;
		BlockPos activationAnchor = request.activationAnchor;
		if (participant == null || activationAnchor == null || participant.field_70170_p != request.world || participant.field_70128_L || !participant.func_70089_S() || participant.func_175149_v())
			return false;
		// The world-border check applies to the activation anchor, while the chunk check applies
		// to the participant's position.
		if (!request.world.func_175723_af().func_177746_a(activationAnchor) || !VillageMissionChunkSafety.isFullChunkAvailable(request.world, participant.func_233580_cy_()))
			return false;
		if (Math.abs(participant.func_233580_cy_().func_177956_o() - activationAnchor.func_177956_o()) > 4)
			return false;
		double activationX = activationAnchor.func_177958_n() + 0.5;
		double activationZ = activationAnchor.func_177952_p() + 0.5;
		return isWithinHorizontalMissionRadius(participant.func_226277_ct_(), participant.func_226281_cx_(), activationX, activationZ, request.activationRadius);
	}

	/**
	 * This overload uses no scheduler or probe. It tries ranked positions in order and returns the
	 * first actor spawned, or null.
	 */
	public static ShinobiNpcEntity.CustomEntity spawnMissionAmbushActorInSight(ServerWorld world, ServerPlayerEntity owner, ServerPlayerEntity observer, ShinobiNpcTemplate template, int level, String encounterType, int attackerIndex) {
		requireSpawnRequest(world, owner, template, "mission ambush actor spawn");
		requireWorldTarget(world, observer, "mission ambush observer");
		if (!observer.func_70089_S() || observer.func_175149_v())
			return null;
		for (BlockPos position : ambushSpawnCandidates(world, observer, attackerIndex)) {
			ShinobiNpcEntity.CustomEntity npc = trySpawnMissionAmbushActorAt(world, owner, observer, template, level, encounterType, position);
			if (npc != null)
				return npc;
		}
		return null;

	}

	private static List<BlockPos> ambushSpawnCandidates(ServerWorld world, ServerPlayerEntity observer, int attackerIndex) {
		return ambushSpawnCandidates(world, observer, attackerIndex, null, "legacy", 1);
	}

	private static List<BlockPos> ambushSpawnCandidates(ServerWorld world, ServerPlayerEntity observer, int attackerIndex, ShinobiNpcEntity.CustomEntity probe, String searchIdentity, int attemptOrdinal) {
		List<BlockPos> out = new ArrayList<>();
		if (world == null || observer == null)
			return out;
		BlockPos anchor = observer.func_233580_cy_();
		List<BlockPos> reachable;
		if (probe == null) {
			// Without a probe, reachable positions are filtered only by world border, loaded chunk
			// and the per-position safety check.
			reachable = connectedMissionLayer(anchor, 8, 1, 867, candidate -> world.func_175723_af().func_177746_a(candidate) && VillageMissionChunkSafety.isFullChunkAvailable(world, candidate) && isMissionSpawnPosSafe(world, candidate));
		} else {
			Vector3d look = ambushHorizontalLook(observer);
			double angle = Math.atan2(look.field_72449_c, look.field_72450_a) + ambushStaggerAngle(attackerIndex);
			BlockPos preferred = new BlockPos(observer.func_226277_ct_() + Math.cos(angle) * 3.0, anchor.func_177956_o(), observer.func_226281_cx_() + Math.sin(angle) * 3.0);
			reachable = strictMissionSpawnPositions(world, probe, anchor, preferred, 8, searchIdentity, attemptOrdinal);
		}
		for (BlockPos candidate : reachable) {
			if (isWithinAmbushRadius(observer, candidate))
				out.add(candidate);
		}
		Vector3d horizontalLook = ambushHorizontalLook(observer);
		double preferredAngle = Math.atan2(horizontalLook.field_72449_c, horizontalLook.field_72450_a) + ambushStaggerAngle(attackerIndex);
		// The preferred radius runs from 3 to 8 blocks, matching the ambush ring. For example,
		// index 7 gives 3+1=4.
		double preferredRadius = 3.0D + Math.floorMod(attackerIndex, 6);
		Collections.sort(out, (left, right) -> compareAmbushSpawnCandidate(observer, horizontalLook, preferredAngle, preferredRadius, left, right));
		// The cap applies after sorting, so only the lowest-ranked positions are dropped.
		if (out.size() > 867)
			return new ArrayList<>(out.subList(0, 867));
		return out;
	}

	/**
	 * Keeps the first eight positions on every attempt and fills up to eight more slots by paging
	 * through the rest by attempt ordinal. With 20 positions and attempt 3: 12 remain, the page
	 * offset is 2*8=16, the start is 16 mod 12=4, so indices 12..19 follow the first eight. Lists
	 * of 16 or fewer come back whole, and null or empty input gives an empty list.
	 */
	static List<BlockPos> missionAttemptWindow(List<BlockPos> positions, int attemptOrdinal) {
		List<BlockPos> window = new ArrayList<>();
		if (positions == null || positions.isEmpty())
			return window;
		int limit = Math.min(16, positions.size());
		int priorityCount = Math.min(8, limit);
		for (int index = 0; index < priorityCount; index++)
			window.add(positions.get(index));
		int remainingCount = positions.size() - priorityCount;
		int rotatingSlots = limit - priorityCount;
		if (remainingCount <= 0 || rotatingSlots <= 0)
			return window;
		// Ordinals of 1 or less all map to the first page, and the long product keeps large
		// ordinals from overflowing before the modulo.
		long pageOffset = (long) Math.max(0, attemptOrdinal - 1) * rotatingSlots;
		int start = (int) Math.floorMod(pageOffset, remainingCount);
		for (int index = 0; index < rotatingSlots; index++)
			window.add(positions.get(priorityCount + (start + index) % remainingCount));
		return window;
	}

	/**
	 * Ranks forward-cone positions first, then the smallest angle from the preferred bearing, then
	 * nearness to the preferred radius, then the smallest height difference. X, z and y break the
	 * remaining ties so the sort order is total and repeatable.
	 */
	private static int compareAmbushSpawnCandidate(ServerPlayerEntity observer, Vector3d horizontalLook, double preferredAngle, double preferredRadius, BlockPos left, BlockPos right) {
		boolean leftForward = isInsideAmbushForwardCone(observer, horizontalLook, left);
		boolean rightForward = isInsideAmbushForwardCone(observer, horizontalLook, right);
		if (leftForward != rightForward)
			return leftForward ? -1 : 1;
		double leftAngle = ambushAngularDistance(observer, left, preferredAngle);
		double rightAngle = ambushAngularDistance(observer, right, preferredAngle);
		int angleComparison = Double.compare(leftAngle, rightAngle);
		if (angleComparison != 0)
			return angleComparison;
		double leftRadius = Math.sqrt(ambushHorizontalDistanceSq(observer, left));
		double rightRadius = Math.sqrt(ambushHorizontalDistanceSq(observer, right));
		int radiusComparison = Double.compare(Math.abs(leftRadius - preferredRadius), Math.abs(rightRadius - preferredRadius));
		if (radiusComparison != 0)
			return radiusComparison;
		int leftY = Math.abs(left.func_177956_o() - observer.func_233580_cy_().func_177956_o());
		int rightY = Math.abs(right.func_177956_o() - observer.func_233580_cy_().func_177956_o());
		if (leftY != rightY)
			return Integer.compare(leftY, rightY);
		if (left.func_177958_n() != right.func_177958_n())
			return Integer.compare(left.func_177958_n(), right.func_177958_n());
		if (left.func_177952_p() != right.func_177952_p())
			return Integer.compare(left.func_177952_p(), right.func_177952_p());
		return Integer.compare(left.func_177956_o(), right.func_177956_o());
	}

	private static boolean isWithinAmbushRadius(ServerPlayerEntity observer, BlockPos position) {
		double distanceSq = ambushHorizontalDistanceSq(observer, position);
		// Horizontal distance from the observer must be 3 to 8 blocks (9 to 64 squared), and
		// height within one block of the observer's block.
		return distanceSq >= 9.0D && distanceSq <= 64.0D && Math.abs(position.func_177956_o() - observer.func_233580_cy_().func_177956_o()) <= 1;
	}

	private static double ambushHorizontalDistanceSq(ServerPlayerEntity observer, BlockPos position) {
		double x = position.func_177958_n() + 0.5 - observer.func_226277_ct_();
		double z = position.func_177952_p() + 0.5 - observer.func_226281_cx_();
		return x * x + z * z;
	}

	private static Vector3d ambushHorizontalLook(ServerPlayerEntity observer) {
		Vector3d look = observer.func_70040_Z();
		double length = Math.sqrt(look.field_72450_a * look.field_72450_a + look.field_72449_c * look.field_72449_c);
		// When the look vector points almost straight up or down, its horizontal part is too short
		// to normalise, so the direction is rebuilt from yaw converted from degrees to radians.
		if (length < 0.01D) {
			float yaw = observer.field_70177_z * 0.017453292F;
			return new Vector3d(-MathHelper.func_76126_a(yaw), 0.0D, MathHelper.func_76134_b(yaw));
		}
		return new Vector3d(look.field_72450_a / length, 0.0D, look.field_72449_c / length);
	}

	private static double ambushStaggerAngle(int attackerIndex) {
		// Attackers cycle through five bearings: 0, -32, +32, -55 and +55 degrees, so index 5
		// repeats index 0. Negative indices also land in 0..4.
		switch (Math.floorMod(attackerIndex, 5)) {
		case 1:
			return Math.toRadians(-32.0D);
		case 2:
			return Math.toRadians(32.0D);
		case 3:
			return Math.toRadians(-55.0D);
		case 4:
			return Math.toRadians(55.0D);
		default:
			return 0.0D;
		}
	}

	private static boolean isInsideAmbushForwardCone(ServerPlayerEntity observer, Vector3d horizontalLook, BlockPos position) {
		double x = position.func_177958_n() + 0.5 - observer.func_226277_ct_();
		double z = position.func_177952_p() + 0.5 - observer.func_226281_cx_();
		double length = Math.sqrt(x * x + z * z);
		// A cosine of at least 0.5 means within 60 degrees either side of the horizontal look. A
		// candidate in the observer's own column has no direction and counts as outside.
		return length > 0.000001D && (horizontalLook.field_72450_a * x + horizontalLook.field_72449_c * z) / length >= 0.5D;
	}
}
