package net.mcreator.iceeramen.systems.missions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import javax.annotation.Nullable;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionChunkSafety;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionEngine;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class ShinobiEncounterSpawner {
	/**
	 * Access-ordered map; once it holds more than 512 keys, the least recently used key is dropped
	 * along with its reservations.
	 */
	private static final Map<String, List<AxisAlignedBB>> MISSION_SPAWN_RESERVATIONS = new LinkedHashMap<String, List<AxisAlignedBB>>(32,
			0.75F, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, List<AxisAlignedBB>> eldest) {
			return size() > 512;
		}
	};
	/**
	 * Access-ordered with no eviction override; the 128-entry cap is enforced where new searches
	 * are created.
	 */
	private static final Map<String, MissionTerrainSearchState> MISSION_TERRAIN_SEARCHES = new LinkedHashMap<>(32,
			0.75F, true);

	public enum MissionActorPlacementOutcome {
		PLACED,
		DEFERRED_SCHEDULER,
		DEFERRED_ADMISSION_REJECTED,
		DEFERRED_CHUNK_UNAVAILABLE,
		DEFERRED_NO_SAFE_POSITION,
		DEFERRED_NO_VISIBLE_POSITION,
		REJECTED_INVALID_REQUIREMENT
	}

	public static final class MissionActorSpawnResult {
		private final MissionActorPlacementOutcome outcome;
		private final ShinobiNpcEntity.CustomEntity actor;
		private final String detail;

		private MissionActorSpawnResult(MissionActorPlacementOutcome outcome, ShinobiNpcEntity.CustomEntity actor, String detail) {
			this.outcome = outcome;
			this.actor = actor;
			// A null detail becomes empty, so retryReason falls back to the lower-case outcome
			// name, e.g. "deferred_chunk_unavailable".
			this.detail = detail == null ? "" : detail;
		}

		public MissionActorPlacementOutcome getOutcome() {
			return outcome;
		}

		public ShinobiNpcEntity.CustomEntity getActor() {
			return actor;
		}

		public boolean isPlaced() {
			// Both the outcome and a non-null actor are needed to count as placed.
			return outcome == MissionActorPlacementOutcome.PLACED && actor != null;
		}

		public String retryReason() {
			return detail.isEmpty() ? outcome.name().toLowerCase(Locale.ROOT) : detail;
		}
	}

	private enum MissionVisibilityStatus {
		VISIBLE,
		BLOCKED,
		CHUNK_UNAVAILABLE,
		BUDGET_EXHAUSTED
	}

	private static final class MissionVisibilityProof {
		private final MissionVisibilityStatus status;
		private final ServerPlayerEntity observer;
		private final Vector3d start;
		private final Vector3d target;
		private final AxisAlignedBB bounds;

		private MissionVisibilityProof(MissionVisibilityStatus status, ServerPlayerEntity observer, Vector3d start, Vector3d target,
				AxisAlignedBB bounds) {
			this.status = status;
			this.observer = observer;
			this.start = start;
			this.target = target;
			this.bounds = bounds;
		}
	}

	private static boolean isAdmittedMissionActorValid(MissionActorSpawnRequest request, ShinobiNpcEntity.CustomEntity npc,
			ServerPlayerEntity observer, MissionVisibilityProof visibilityProof) {
		// Cheap identity and tag checks run first; the visibility proof, the costliest check, runs
		// last.
		return npc != null
				&& npc.field_70170_p == request.world
				&& npc.func_70089_S()
				&& !npc.field_70128_L
				&& request.missionInstanceId.toString().equals(npc.getMissionInstanceId())
				&& request.objectiveId.equals(npc.getMissionObjectiveId())
				&& request.actorKey.equals(npc.getMissionRole())
				&& request.teamId.equals(npc.getEncounterTeamId())
				&& (request.escortPlacementAllowed == null || request.escortPlacementAllowed.test(npc.func_233580_cy_()))
				&& VillageMissionEngine.materializationGeneration(npc) == request.materializationGeneration
				&& request.world.func_175723_af().func_177746_a(npc.func_233580_cy_())
				&& VillageMissionChunkSafety.isFullChunkAvailable(request.world, npc.func_233580_cy_())
				&& ShinobiNpcSpawnSafety.isMissionStandingPlacementValid(request.world, npc, true)
				&& isMissionVisibilityProofStillValid(request, npc, observer, visibilityProof);
	}

	private static boolean isMissionVisibilityProofStillValid(MissionActorSpawnRequest request, ShinobiNpcEntity.CustomEntity npc,
			ServerPlayerEntity requiredObserver, MissionVisibilityProof proof) {
		// When no observer is required, the proof's own observer must still be an eligible
		// participant.
		if (request == null || npc == null || proof == null || proof.status != MissionVisibilityStatus.VISIBLE
				|| proof.observer == null
				|| proof.start == null
				|| proof.target == null
				|| proof.bounds == null
				|| (requiredObserver != null && proof.observer != requiredObserver)
				|| (requiredObserver == null && !isEligibleMissionVisibilityParticipant(request, proof.observer))
				|| !sameMissionBounds(proof.bounds, npc.func_174813_aQ())) {
			return false;
		}
		Vector3d currentEye = proof.observer.func_174824_e(1.0F);
		// The proof is tied to the observer's eye position when it was made; if that eye has moved
		// past this small tolerance, the proof is void and a fresh one is needed.
		return currentEye.func_72436_e(proof.start) <= 1.0E-8D
				&& areMissionRayChunksAvailable(request.world, currentEye, proof.target)
				&& isClearMissionRay(request.world, proof.observer, currentEye, proof.target);
	}

	private static boolean sameMissionBounds(AxisAlignedBB expected, AxisAlignedBB actual) {
		if (expected == null || actual == null) {
			return false;
		}
		// Bounds must match on all six faces within this tolerance, so an actor moved after its
		// proof fails.
		double epsilon = 1.0E-7D;
		return Math.abs(expected.field_72340_a - actual.field_72340_a) <= epsilon
				&& Math.abs(expected.field_72338_b - actual.field_72338_b) <= epsilon
				&& Math.abs(expected.field_72339_c - actual.field_72339_c) <= epsilon
				&& Math.abs(expected.field_72336_d - actual.field_72336_d) <= epsilon
				&& Math.abs(expected.field_72337_e - actual.field_72337_e) <= epsilon
				&& Math.abs(expected.field_72334_f - actual.field_72334_f) <= epsilon;
	}

	private static MissionVisibilityProof missionParticipantVisibilityProof(MissionActorSpawnRequest request,
			ShinobiNpcEntity.CustomEntity npc) {
		MissionVisibilityStatus result = MissionVisibilityStatus.BLOCKED;
		int participantCount = request.visibilityParticipants.size();
		if (participantCount <= 0) {
			return missionVisibilityStatus(result);
		}
		// At most 4 participants are tried per call. Ineligible participants still use up a slot,
		// and later grants rotate the window so every participant gets a turn.
		final int evaluationBudget = Math.min(4, participantCount);
		int start = missionVisibilityParticipantStart(participantCount, request.visibilityGrantOrdinal, evaluationBudget);
		for (int offset = 0; offset < evaluationBudget; offset++) {
			ServerPlayerEntity participant = request.visibilityParticipants.get(
					Math.floorMod(start + offset, participantCount));
			if (isEligibleMissionVisibilityParticipant(request, participant)) {
				MissionVisibilityProof participantProof = missionLineOfSightProof(
						request.world, participant, npc, true, request);
				if (participantProof.status == MissionVisibilityStatus.VISIBLE) {
					return participantProof;
				}
				// Budget exhaustion ends the scan at once; it is not treated like a blocked view.
				if (participantProof.status == MissionVisibilityStatus.BUDGET_EXHAUSTED) {
					return participantProof;
				}
				// A missing chunk is remembered over BLOCKED, so the caller gets a retry reason
				// that can clear once chunks load.
				if (participantProof.status == MissionVisibilityStatus.CHUNK_UNAVAILABLE) {
					result = participantProof.status;
				}
			}
		}
		return missionVisibilityStatus(result);
	}

	static int missionVisibilityParticipantStart(int participantCount, long grantedWorkOrdinal, int windowSize) {
		if (participantCount <= 0 || windowSize <= 0) {
			return 0;
		}
		// Ordinals 0 and 1 both map to page 0. Pages advance by the window size, e.g. 10
		// participants, window 4, ordinal 3: page 2, start 8, so participants 8, 9, 0 and 1 are
		// tried.
		long page = Math.max(0L, grantedWorkOrdinal - 1L);
		return (int) Math.floorMod(page * Math.min(windowSize, participantCount), participantCount);
	}

	private static boolean isMissionSpawnReservationAvailable(MissionActorSpawnRequest request, AxisAlignedBB bounds) {
		if (request == null || request.world == null || bounds == null) {
			return false;
		}
		synchronized (MISSION_SPAWN_RESERVATIONS) {
			List<AxisAlignedBB> reserved = MISSION_SPAWN_RESERVATIONS.get(missionReservationKey(request));
			return !overlapsMissionReservation(reserved, bounds, 0.12D);
		}
	}

	private static boolean reserveMissionSpawn(MissionActorSpawnRequest request, AxisAlignedBB bounds) {
		synchronized (MISSION_SPAWN_RESERVATIONS) {
			String key = missionReservationKey(request);
			List<AxisAlignedBB> reserved = MISSION_SPAWN_RESERVATIONS.get(key);
			if (reserved == null) {
				reserved = new ArrayList<>();
				MISSION_SPAWN_RESERVATIONS.put(key, reserved);
			}
			return tryReserveMissionBounds(reserved, bounds, 0.12D, 32);
		}
	}

	private static void releaseMissionSpawn(MissionActorSpawnRequest request, AxisAlignedBB bounds) {
		if (request == null || request.world == null || bounds == null) {
			return;
		}
		synchronized (MISSION_SPAWN_RESERVATIONS) {
			String key = missionReservationKey(request);
			List<AxisAlignedBB> reserved = MISSION_SPAWN_RESERVATIONS.get(key);
			if (reserved == null) {
				return;
			}
			// Removal matches by equals. An emptied list is removed so that unused keys do not
			// count toward the 512 limit.
			reserved.remove(bounds);
			if (reserved.isEmpty()) {
				MISSION_SPAWN_RESERVATIONS.remove(key);
			}
		}
	}

	static boolean tryReserveMissionBounds(List<AxisAlignedBB> reserved, AxisAlignedBB candidate,
			double separation, int limit) {
		// Fails when the list is full, e.g. already 32 boxes under one key, or when the candidate
		// comes within the separation of any reserved box.
		if (reserved == null || candidate == null || limit <= 0 || reserved.size() >= limit
				|| overlapsMissionReservation(reserved, candidate, separation)) {
			return false;
		}
		reserved.add(candidate);
		return true;
	}

	static boolean overlapsMissionReservation(List<AxisAlignedBB> reserved, AxisAlignedBB candidate, double separation) {
		if (reserved == null || reserved.isEmpty() || candidate == null) {
			return false;
		}
		// Separation is passed for the first and third axes and zero for the second; a negative
		// separation is clamped to zero.
		AxisAlignedBB spaced = candidate.func_72314_b(Math.max(0.0D, separation), 0.0D, Math.max(0.0D, separation));
		for (AxisAlignedBB existing : reserved) {
			if (existing != null && spaced.func_72326_a(existing)) {
				return true;
			}
		}
		return false;
	}

	private static String missionReservationKey(MissionActorSpawnRequest request) {
		// The key includes the world's identity hash and its func_82737_E value. A reservation
		// only blocks requests that share both, plus the mission instance and objective.
		return System.identityHashCode(request.world) + ":" + request.world.func_82737_E()
				+ ":" + request.missionInstanceId + ":" + request.objectiveId;
	}

	private static boolean isEligibleMissionVisibilityParticipant(MissionActorSpawnRequest request, ServerPlayerEntity participant) {
		if (request == null || participant == null
				|| participant.field_70170_p != request.world
				|| participant.field_70128_L
				|| !participant.func_70089_S()
				|| participant.func_175149_v()
				|| request.activationAnchor == null
				|| !Double.isFinite(request.activationRadius)
				|| request.activationRadius <= 0.0D) {
			return false;
		}
		// The activation anchor is measured from its block centre.
		double x = request.activationAnchor.func_177958_n() + 0.5D;
		double z = request.activationAnchor.func_177952_p() + 0.5D;
		return isWithinHorizontalMissionRadius(participant.func_226277_ct_(), participant.func_226281_cx_(), x, z,
				request.activationRadius);
	}

	static boolean isWithinHorizontalMissionRadius(double entityX, double entityZ,
			double anchorX, double anchorZ, double radius) {
		if (!Double.isFinite(entityX) || !Double.isFinite(entityZ)
				|| !Double.isFinite(anchorX) || !Double.isFinite(anchorZ)
				|| !Double.isFinite(radius) || radius < 0.0D) {
			return false;
		}
		double deltaX = entityX - anchorX;
		double deltaZ = entityZ - anchorZ;
		// Squared distances avoid a square root. A radius of 0 passes here, but participant
		// eligibility demands a radius above 0.
		return deltaX * deltaX + deltaZ * deltaZ <= radius * radius;
	}

	private static MissionActorSpawnResult placedMissionActorResult(ShinobiNpcEntity.CustomEntity npc) {
		return new MissionActorSpawnResult(MissionActorPlacementOutcome.PLACED, npc, "");
	}

	private static MissionActorSpawnResult deferredMissionActorResult(MissionActorPlacementOutcome outcome, String detail) {
		// Only temporary outcomes may be deferred; PLACED and REJECTED_INVALID_REQUIREMENT are
		// final.
		if (outcome == MissionActorPlacementOutcome.PLACED
				|| outcome == MissionActorPlacementOutcome.REJECTED_INVALID_REQUIREMENT) {
			throw new IllegalArgumentException("Deferred mission actor result requires a temporary outcome.");
		}
		return new MissionActorSpawnResult(outcome, null, detail);
	}

	private static MissionActorSpawnResult rejectedMissionActorResult(String detail) {
		return new MissionActorSpawnResult(MissionActorPlacementOutcome.REJECTED_INVALID_REQUIREMENT, null, detail);
	}

	private static String invalidMissionActorRequest(MissionActorSpawnRequest request, boolean requirePlacementStage) {
		// An inactive template is reported before any other requirement error.
		if (request != null && request.template != null && !request.template.isActiveForSpawning()) {
			return "mission actor spawn template is not active for spawning: " + request.template.getId();
		}
		try {
			requireMissionActorRequest(request, requirePlacementStage);
			return "";
		} catch (IllegalArgumentException | IllegalStateException exception) {
			// Exceptions with no message still yield a non-empty reason.
			return exception.getMessage() == null ? "Invalid mission actor requirement." : exception.getMessage();
		}
	}

	@Nullable
	private static ShinobiNpcEntity.CustomEntity createMissionActorEntity(ServerWorld world,
			@Nullable ShinobiNpcTemplate template) {
		if (template != null) {
			try {
				return ShinobiNpcEntity.createForTemplate(world, template.getId());
			} catch (IllegalArgumentException | IllegalStateException ignored) {
				// Fall back to the default entity type below.
			}
		}
		return (ShinobiNpcEntity.CustomEntity) ShinobiNpcEntity.entity.func_200721_a(world);
	}

	@Nullable
	private static ShinobiNpcEntity.CustomEntity createConfiguredMissionProbe(MissionActorSpawnRequest request) {
		if (request == null || request.world == null || request.template == null) {
			return null;
		}
		ShinobiNpcEntity.CustomEntity probe = createMissionActorEntity(request.world, request.template);
		if (probe == null) {
			return null;
		}
		probe.configure(request.template, request.level, request.owner, request.encounterType);
		return probe;
	}

	private static boolean hasUnavailableMissionAnchor(MissionActorSpawnRequest request) {
		if (request == null || request.world == null) {
			return true;
		}
		BlockPos searchAnchor = request.localAnchor == null ? request.authoredPosition : request.localAnchor;
		if (searchAnchor != null) {
			// The radius is clamped to 1..8. For example, anchor x=100 with radius 8 checks x from
			// 92 to 109, and y from one below the anchor to three above it.
			double radius = Math.max(1, Math.min(8, request.localSearchRadius));
			AxisAlignedBB searchBounds = new AxisAlignedBB(
					searchAnchor.func_177958_n() - radius,
					searchAnchor.func_177956_o() - 1,
					searchAnchor.func_177952_p() - radius,
					searchAnchor.func_177958_n() + radius + 1.0D,
					searchAnchor.func_177956_o() + 1 + 2.0D,
					searchAnchor.func_177952_p() + radius + 1.0D);
			if (!VillageMissionChunkSafety.areFullChunksAvailable(request.world, searchBounds)) {
				return true;
			}
		}
		// With no search anchor, only the activation anchor's chunk is checked.
		return request.activationAnchor != null
				&& !VillageMissionChunkSafety.isFullChunkAvailable(request.world, request.activationAnchor);
	}

	private static ShinobiNpcEntity.CustomEntity trySpawnMissionActorAtPositions(ServerWorld world, ServerPlayerEntity owner,
			ShinobiNpcTemplate template, int level, String encounterType, List<BlockPos> positions, boolean hostile) {
		if (positions == null || positions.isEmpty()) {
			return null;
		}
		for (BlockPos position : positions) {
			if (position == null
					|| !world.func_175723_af().func_177746_a(position)
					|| !VillageMissionChunkSafety.isFullChunkAvailable(world, position)
					|| !isMissionSpawnPosSafe(world, position)) {
				continue;
			}
			ShinobiNpcEntity.CustomEntity npc = createMissionActorEntity(world, template);
			// Failing to create an entity ends the whole scan; later positions are not tried.
			if (npc == null) {
				return null;
			}
			npc.configure(template, level, owner, encounterType);
			npc.func_110163_bv();
			npc.func_70624_b(hostile ? owner : null);
			if (!hostile) {
				npc.func_94061_f(false);
			}
			if (!ShinobiNpcSpawnSafety.placeForSpawn(world, npc, position, true, true)
					|| !world.func_226669_j_(npc) || !world.func_217376_c(npc)) {
				continue;
			}
			// The placed position is checked again after the add, because placement may have moved
			// the entity.
			if (npc.func_70089_S() && !npc.field_70128_L
					&& isMissionSpawnPosSafe(world, npc.func_233580_cy_())
					&& world.func_226669_j_(npc)) {
				return npc;
			}
			// An added entity that fails the post-add checks is passed to func_70106_y before the
			// next position is tried.
			npc.func_70106_y();
		}
		return null;
	}

	private static List<BlockPos> strictMissionSpawnPositions(ServerWorld world, ShinobiNpcEntity.CustomEntity probe,
			BlockPos anchor, BlockPos preferredPosition, int horizontalRadius, String searchIdentity,
			int attemptOrdinal) {
		return strictMissionSpawnPositions(world, probe, anchor, preferredPosition, horizontalRadius,
				searchIdentity, attemptOrdinal, 1, position -> true, null);
	}

	private static List<BlockPos> strictMissionSpawnPositions(ServerWorld world, ShinobiNpcEntity.CustomEntity probe,
			BlockPos anchor, BlockPos preferredPosition, int horizontalRadius, String searchIdentity,
			int attemptOrdinal, int maximumVerticalDelta, Predicate<BlockPos> withinArea,
			@Nullable Integer connectedLayer) {
		List<BlockPos> out = new ArrayList<>();
		if (world == null || probe == null || anchor == null || preferredPosition == null) {
			return out;
		}
		// The radius is clamped to 1..8 and also feeds the search key.
		int maximumRadius = Math.max(1, Math.min(8, horizontalRadius));
		Predicate<BlockPos> chunksReady = position -> areMissionTerrainCandidateChunksAvailable(world, probe, position);
		Predicate<BlockPos> usable = position -> position != null
				&& withinArea.test(position)
				&& world.func_175723_af().func_177746_a(position)
				&& chunksReady.test(position)
				&& isMissionTerrainCandidateSafe(world, probe, position);
		BiPredicate<BlockPos, BlockPos> traversable = (from, to) ->
				ShinobiNpcSpawnSafety.isMissionCardinalTransitionValid(world, probe, from, to);
		Vector3d authoredStanding = ShinobiNpcSpawnSafety.resolveMissionStandingPosition(world, probe, anchor);
		// With no resolved standing position, the anchor's block height is used.
		double intendedStandingY = authoredStanding == null
				? anchor.func_177956_o() : authoredStanding.field_72448_b;
		String key = strictMissionTerrainSearchKey(world, probe, maximumRadius, searchIdentity);
		final MissionTerrainSearchState searchState;
		synchronized (MISSION_TERRAIN_SEARCHES) {
			MissionTerrainSearchState state = MISSION_TERRAIN_SEARCHES.get(key);
			// State left from another world object is dropped, never reused.
			if (state != null && state.world != world) {
				MISSION_TERRAIN_SEARCHES.remove(key);
				state = null;
			}
			// A search due for restart yields nothing on this call; the next call starts fresh
			// state.
			if (state != null && shouldRestartMissionTerrainSearch(state)) {
				MISSION_TERRAIN_SEARCHES.remove(key);
				return out;
			}
			if (state != null && !isCompatibleMissionTerrainSearch(
					state, anchor, intendedStandingY, searchIdentity)) {
				MISSION_TERRAIN_SEARCHES.remove(key);
				state = null;
			}
			if (state == null) {
				pruneMissionTerrainSearches(key, world);
				// When the search table is still full after pruning, no search starts and the
				// caller gets an empty list to retry later.
				if (MISSION_TERRAIN_SEARCHES.size() >= 128) {
					return out;
				}
				state = new MissionTerrainSearchState(world, searchIdentity, anchor,
						preferredPosition, maximumRadius, maximumVerticalDelta, intendedStandingY);
				MISSION_TERRAIN_SEARCHES.put(key, state);
			} else {
				// A reused search keeps what it has discovered but takes the latest preferred
				// position and standing height.
				state.preferred = preferredPosition.func_185334_h();
				state.intendedStandingY = intendedStandingY;
			}
			state.lastAccessGameTime = world.func_82737_E();
			searchState = state;
		}
		if (!searchState.complete) {
			// Up to 64 units of discovery work are claimed per call. With a zero grant, ranking
			// still runs on positions already found.
			int discoveryBudget = claimMissionWorldWork(world, true, 64);
			if (discoveryBudget > 0) {
				advanceMissionTerrainSearch(world, probe, searchState, usable,
						chunksReady, traversable, discoveryBudget);
			}
		}
		List<BlockPos> ranked = new ArrayList<>(searchState.reachable);
		if (connectedLayer != null && !hasRecoveryLayerConnection(
				searchState.standingY.values(), connectedLayer.doubleValue())) {
			// No known standing height connects to the requested layer; once the
			// search is complete, every reachable position counts as covered.
			if (searchState.complete) {
				searchState.covered.addAll(searchState.reachable);
			}
			return out;
		}
		Collections.sort(ranked, (left, right) -> compareKnownMissionPosition(searchState, left, right));
		// The list is capped after sorting, so the best-ranked 867 positions are kept.
		if (ranked.size() > 867) {
			ranked = new ArrayList<>(ranked.subList(0, 867));
		}
		boolean hasUncoveredCandidate = false;
		for (BlockPos position : ranked) {
			if (!searchState.covered.contains(position)) {
				hasUncoveredCandidate = true;
				break;
			}
		}
		// When every ranked position is already covered, there is nothing to revalidate.
		if (!hasUncoveredCandidate) {
			return out;
		}
		// Path revalidation draws its own grant of up to 128 units.
		int pathBudget = claimMissionWorldWork(world, false, 128);
		return revalidateMissionTerrainPage(searchState, ranked, usable,
				chunksReady, traversable, pathBudget);
	}
}
