package net.mcreator.iceeramen.systems.missions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import javax.annotation.Nullable;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class ShinobiEncounterSpawner {

	private static final int[] DERIVED_MISSION_SEED_Y_OFFSETS = {0, 1, -1};
	/**
	 * With access order, iteration runs from least to most recently used, and get() moves an entry
	 * to the end.
	 */
	private static final Map<String, MissionTerrainSearchState> MISSION_TERRAIN_SEARCHES = new LinkedHashMap<>(32, 0.75F, true);

	private static final class MissionWorldWorkBudget {
		private long gameTime = Long.MIN_VALUE;
		private int discoveryRemaining;
		private int pathRemaining;
		private int rayRemaining;
	}

	private static final class MissionRequestTicket {
		private long lastSeenGameTime;
		private long lastGrantedGameTime = Long.MIN_VALUE;
		private long grantOrdinal;
		private boolean retired;
	}

	static final class MissionRequestScheduler {
		private long gameTime = Long.MIN_VALUE;
		private long previousGameTime = Long.MIN_VALUE;
		private int grantsRemaining;
		private int stalePrunesRemaining;
		private final LinkedHashMap<String, MissionRequestTicket> waiters = new LinkedHashMap<>();
	}

	private static void advanceMissionTerrainSearch(ServerWorld world, ShinobiNpcEntity.CustomEntity probe,
			MissionTerrainSearchState state, Predicate<BlockPos> usable, Predicate<BlockPos> chunksReady,
			BiPredicate<BlockPos, BlockPos> traversable, int workBudget) {
		if (world == null || probe == null || state == null || usable == null || chunksReady == null || traversable == null
				|| state.complete || workBudget <= 0) {
			return;
		}
		if (!state.initialized) {
			state.initialized = true;
			BlockPos seed = selectMissionLayerSeed(
					world, probe, state.anchor, state.preferred, state.maximumVerticalDelta, state.intendedStandingY, usable);
			// The search is marked initialized even when no seed is found. It then completes with
			// nothing reachable, and coverage counts as complete at once.
			if (seed == null) {
				completeMissionTerrainSearch(state);
				return;
			}
			state.frontier.add(seed);
			state.visited.add(seed);
			state.reachable.add(seed);
			// A null parent marks the seed as the root where the path walk stops.
			state.parent.put(seed, null);
			state.usability.put(seed, Boolean.TRUE);
			state.depth.put(seed, 0);
			state.standingY.put(seed, resolvedMissionStandingY(world, probe, seed, state.anchor));
		}
		int inspectedWork = 0;
		// Work is checked once per frontier node, so the limit can be overshot. Worked cases:
		// budget 100 gives 48, 40 gives 24, and 10 gives 1.
		int inspectionLimit = Math.min(48, Math.max(1, workBudget - 16));
		// Breadth-first expansion over the four horizontal neighbours, one step up or down allowed.
		while (state.cursor < state.frontier.size() && inspectedWork < inspectionLimit) {
			BlockPos current = state.frontier.get(state.cursor++);
			int currentDepth = state.depth.containsKey(current) ? state.depth.get(current) : 0;
			// Nodes at depth 32 are not expanded, which keeps every path within the 32-step limit
			// that path validation enforces.
			if (currentDepth >= 32) {
				continue;
			}
			for (int offsetX = -1; offsetX <= 1; offsetX++) {
				for (int offsetZ = -1; offsetZ <= 1; offsetZ++) {
					if (Math.abs(offsetX) + Math.abs(offsetZ) != 1) {
						continue;
					}
					for (int offsetY : DERIVED_MISSION_SEED_Y_OFFSETS) {
						BlockPos candidate = current.func_177982_a(offsetX, offsetY, offsetZ);
						// `&&` binds tighter than `||`, so the size cap only blocks positions
						// whose usability is still unknown. The cap is at least 867. For radius 8
						// and vertical delta 1 it is 17 * 17 * 3 = 867.
						if (Math.abs(candidate.func_177958_n() - state.anchor.func_177958_n()) > state.radius
								|| Math.abs(candidate.func_177952_p() - state.anchor.func_177952_p()) > state.radius
								|| Math.abs(candidate.func_177956_o() - state.anchor.func_177956_o()) > state.maximumVerticalDelta
								|| state.parent.containsKey(candidate)
								|| state.visited.size() >= Math.max(867,
								(state.radius * 2 + 1) * (state.radius * 2 + 1) * (state.maximumVerticalDelta * 2 + 1))
										&& !state.usability.containsKey(candidate)) {
							continue;
						}
						BlockPos inspectedPosition = candidate.func_185334_h();
						inspectedWork++;
						// A neighbour in an unready chunk is skipped without caching. It is not
						// retried from this node, because the cursor has already moved past it.
						if (!chunksReady.test(inspectedPosition)) {
							continue;
						}
						Boolean candidateUsable = state.usability.get(inspectedPosition);
						if (candidateUsable == null) {
							state.visited.add(inspectedPosition);
							candidateUsable = usable.test(inspectedPosition);
							state.usability.put(inspectedPosition, candidateUsable);
							inspectedWork++;
						}
						if (!candidateUsable) {
							continue;
						}
						inspectedWork++;
						if (traversable.test(current, inspectedPosition)) {
							admitMissionTerrainPosition(world, probe, state, current, inspectedPosition, currentDepth + 1);
							// Offsets run same level, then up, then down. Only the first
							// traversable level is admitted for each horizontal neighbour.
							break;
						}
					}
				}
			}
		}
		if (state.cursor >= state.frontier.size()) {
			completeMissionTerrainSearch(state);
		}
	}

	private static void admitMissionTerrainPosition(ServerWorld world, ShinobiNpcEntity.CustomEntity probe,
			MissionTerrainSearchState state, BlockPos from, BlockPos position, int depth) {
		// The first parent and depth recorded are kept, so breadth-first order gives the shortest
		// depth.
		if (state.parent.containsKey(position)) {
			return;
		}
		state.frontier.add(position);
		state.reachable.add(position);
		state.parent.put(position, from);
		state.depth.put(position, depth);
		state.standingY.put(position, resolvedMissionStandingY(world, probe, position, state.anchor));
	}

	private static void completeMissionTerrainSearch(MissionTerrainSearchState state) {
		state.complete = true;
	}

	private static boolean shouldRestartMissionTerrainSearch(MissionTerrainSearchState state) {
		return missionTerrainCoverageComplete(state);
	}

	private static boolean missionTerrainCoverageComplete(MissionTerrainSearchState state) {
		// Coverage is complete only after the search finishes and every reachable position has
		// been revalidated into covered.
		return state != null && state.complete && state.covered.containsAll(state.reachable);
	}

	private static boolean isCompatibleMissionTerrainSearch(
			MissionTerrainSearchState state, BlockPos requestedAnchor, double intendedStandingY, String searchIdentity) {
		if (state == null || requestedAnchor == null
				|| !state.searchIdentity.equals(normalizedMissionText(searchIdentity))) {
			return false;
		}
		if (state.anchor.equals(requestedAnchor)) {
			return true;
		}
		// Ambush searches may follow a slowly moving anchor on the same layer.
		boolean movingAmbush = state.searchIdentity.endsWith(":ambush")
				|| state.searchIdentity.contains(":ambush:");
		return movingAmbush && state.anchor.func_177956_o() == requestedAnchor.func_177956_o()
				&& horizontalDistanceSq(state.anchor, requestedAnchor) <= 64L
				&& Math.abs(state.intendedStandingY - intendedStandingY) <= 1.5000010000000001D;
	}

	private static void pruneMissionTerrainSearches(String protectedKey, ServerWorld currentWorld) {
		Iterator<Map.Entry<String, MissionTerrainSearchState>> iterator = MISSION_TERRAIN_SEARCHES.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, MissionTerrainSearchState> entry = iterator.next();
			if (entry.getKey().equals(protectedKey)) {
				continue;
			}
			MissionTerrainSearchState state = entry.getValue();
			// A world counts as obsolete when it has moved to another server or its dimension key
			// no longer resolves to the same world instance.
			boolean obsoleteWorld = state.world == null || currentWorld == null
					|| state.world.func_73046_m() != currentWorld.func_73046_m()
					|| currentWorld.func_73046_m().func_71218_a(state.world.func_234923_W_()) != state.world;
			long now = state.world == null ? Long.MIN_VALUE : state.world.func_82737_E();
			// A game time below the last access means the clock went back, and the entry is
			// dropped.
			boolean clockReset = now != Long.MIN_VALUE && now < state.lastAccessGameTime;
			boolean activeRequest = hasLiveMissionRequestTicket(state, now);
			boolean idle = now != Long.MIN_VALUE
					&& now - state.lastAccessGameTime > 200L
					&& !activeRequest;
			if (missionTerrainCoverageComplete(state) || obsoleteWorld || clockReset || idle) {
				iterator.remove();
			}
		}
	}

	private static boolean hasLiveMissionRequestTicket(MissionTerrainSearchState state, long now) {
		if (state == null || state.world == null || now == Long.MIN_VALUE) {
			return false;
		}
		// Non-ambush searches share the general work identity of their stage.
		String workIdentity = state.searchIdentity;
		// Non-ambush identities map to their stage's general work identity. "m:s2:participant:p"
		// becomes "m:s2:general", and "m:s2" becomes "m:general".
		if (!workIdentity.contains(":ambush:")) {
			int participantSeparator = workIdentity.lastIndexOf(":participant:");
			int stageSeparator = participantSeparator >= 0 ? participantSeparator : workIdentity.lastIndexOf(':');
			if (stageSeparator <= 0) {
				return false;
			}
			workIdentity = workIdentity.substring(0, stageSeparator) + ":general";
		}
		synchronized (MISSION_REQUEST_SCHEDULERS) {
			MissionRequestScheduler scheduler = MISSION_REQUEST_SCHEDULERS.get(state.world);
			MissionRequestTicket ticket = scheduler == null ? null : scheduler.waiters.get(workIdentity);
			// A ticket is live when it was seen within the last 40 ticks and not in the future.
			return ticket != null && now >= ticket.lastSeenGameTime
					&& now - ticket.lastSeenGameTime <= 40L;
		}
	}

	private static void clearMissionTerrainSearches(MissionActorSpawnRequest request) {
		if (request == null) {
			return;
		}
		// The trailing colon stops one actor's prefix from matching another identity that merely
		// starts with the same text.
		String prefix = missionTerrainActorSearchIdentity(request) + ":";
		synchronized (MISSION_TERRAIN_SEARCHES) {
			Iterator<Map.Entry<String, MissionTerrainSearchState>> iterator = MISSION_TERRAIN_SEARCHES.entrySet().iterator();
			while (iterator.hasNext()) {
				MissionTerrainSearchState state = iterator.next().getValue();
				if (state.searchIdentity.startsWith(prefix)) {
					iterator.remove();
				}
			}
		}
		synchronized (MISSION_REQUEST_SCHEDULERS) {
			MissionRequestScheduler scheduler = MISSION_REQUEST_SCHEDULERS.get(request.world);
			if (scheduler != null && !request.grantedWorkIdentity.isEmpty()) {
				retireMissionRequestTicket(scheduler, request.grantedWorkIdentity, request.world.func_82737_E());
			}
		}
	}

	static void retireMissionRequestTicket(MissionRequestScheduler scheduler, String workIdentity, long now) {
		if (scheduler == null || workIdentity == null || workIdentity.isEmpty()) {
			return;
		}
		MissionRequestTicket ticket = scheduler.waiters.get(workIdentity);
		if (ticket == null) {
			return;
		}
		// A ticket granted this same tick stays in the map, marked retired, so the check below in
		// grantMissionRequest refuses it for the rest of the tick. Otherwise the identity is
		// dropped outright.
		if (ticket.lastGrantedGameTime == now) {
			ticket.retired = true;
			ticket.lastSeenGameTime = now;
		} else {
			scheduler.waiters.remove(workIdentity);
		}
	}

	private static boolean beginMissionSpawnRequest(MissionActorSpawnRequest request, String workIdentity) {
		if (request == null || request.world == null || workIdentity == null || workIdentity.isEmpty()) {
			return false;
		}
		ServerWorld world = request.world;
		long now = world.func_82737_E();
		synchronized (MISSION_REQUEST_SCHEDULERS) {
			MissionRequestScheduler scheduler = MISSION_REQUEST_SCHEDULERS.get(world);
			if (scheduler == null) {
				scheduler = new MissionRequestScheduler();
				MISSION_REQUEST_SCHEDULERS.put(world, scheduler);
			}
			long grantOrdinal = grantMissionRequest(scheduler, workIdentity, now);
			if (grantOrdinal <= 0L) {
				return false;
			}
			request.visibilityGrantOrdinal = grantOrdinal;
			request.grantedWorkIdentity = workIdentity;
			// Every grant resets the request's per-grant allowances.
			request.remainingAdmissionAttempts = 16;
			request.remainingRayChecks = 128;
			return true;
		}
	}

	static long grantMissionRequest(MissionRequestScheduler scheduler, String workIdentity, long now) {
		if (scheduler == null || workIdentity == null || workIdentity.isEmpty()) {
			return 0L;
		}
		// The first call in a new tick resets the counters. previousGameTime is the last tick with
		// any call, not necessarily now - 1.
		if (scheduler.gameTime != now) {
			scheduler.previousGameTime = scheduler.gameTime;
			scheduler.gameTime = now;
			scheduler.grantsRemaining = 4;
			scheduler.stalePrunesRemaining = 16;
		}
		MissionRequestTicket ticket = scheduler.waiters.get(workIdentity);
		if (ticket != null && ticket.retired && ticket.lastGrantedGameTime == now) {
			return 0L;
		}
		// A stale or retired ticket is replaced by a fresh one at the cost of a prune. With no
		// prunes left the request is refused and the old ticket stays.
		if (ticket != null && (ticket.retired || isMissionRequestTicketStale(ticket, now))) {
			if (scheduler.stalePrunesRemaining <= 0) {
				return 0L;
			}
			scheduler.waiters.remove(workIdentity);
			scheduler.stalePrunesRemaining--;
			ticket = null;
		}
		if (ticket == null) {
			ticket = new MissionRequestTicket();
			scheduler.waiters.put(workIdentity, ticket);
		}
		ticket.lastSeenGameTime = now;
		// Each identity gets at most one grant per tick, and at most 4 grants go out per world per
		// tick.
		if (ticket.lastGrantedGameTime == now || scheduler.grantsRemaining <= 0) {
			return 0L;
		}
		// Drop prunable heads and rotate already-granted ones to the back, so only the first waiter is served.
		int rotations = 0;
		while (!scheduler.waiters.isEmpty()) {
			Map.Entry<String, MissionRequestTicket> head = scheduler.waiters.entrySet().iterator().next();
			if (isMissionRequestTicketPrunable(scheduler, head.getValue(), now)) {
				if (scheduler.stalePrunesRemaining <= 0) {
					return 0L;
				}
				scheduler.waiters.remove(head.getKey());
				scheduler.stalePrunesRemaining--;
				continue;
			}
			if (head.getValue().lastGrantedGameTime == now) {
				if (scheduler.waiters.size() <= 1 || rotations >= 4) {
					return 0L;
				}
				scheduler.waiters.remove(head.getKey());
				scheduler.waiters.put(head.getKey(), head.getValue());
				rotations++;
				continue;
			}
			break;
		}
		if (!scheduler.waiters.isEmpty() && scheduler.waiters.entrySet().iterator().next().getKey().equals(workIdentity)) {
			scheduler.grantsRemaining--;
			ticket.retired = false;
			ticket.lastGrantedGameTime = now;
			// The ordinal wraps from Long.MAX_VALUE to 1, never to 0, because 0 always means
			// refused.
			ticket.grantOrdinal = ticket.grantOrdinal == Long.MAX_VALUE ? 1L : ticket.grantOrdinal + 1L;
			// Moving the granted ticket to the back of the insertion-ordered map makes grants
			// rotate between identities.
			scheduler.waiters.remove(workIdentity);
			scheduler.waiters.put(workIdentity, ticket);
			return ticket.grantOrdinal;
		}
		return 0L;
	}

	private static boolean isMissionRequestTicketStale(MissionRequestTicket ticket, long now) {
		return ticket == null || now < ticket.lastSeenGameTime
				|| now - ticket.lastSeenGameTime > 40L;
	}

	private static boolean isMissionRequestTicketPrunable(MissionRequestScheduler scheduler,
			MissionRequestTicket ticket, long now) {
		if (ticket == null || isMissionRequestTicketStale(ticket, now)) {
			return true;
		}
		if (ticket.retired) {
			return ticket.lastGrantedGameTime != now;
		}
		// A live, unretired ticket becomes prunable when it was not refreshed on the previous tick
		// the scheduler saw. With previousGameTime 100, now 101 and last seen 99, it is prunable.
		return scheduler != null && scheduler.previousGameTime != Long.MIN_VALUE
				&& scheduler.previousGameTime <= now && ticket.lastSeenGameTime < scheduler.previousGameTime;
	}

	private static int claimMissionWorldWork(ServerWorld world, boolean discovery, int requested) {
		if (world == null || requested <= 0) {
			return 0;
		}
		synchronized (MISSION_WORLD_WORK_BUDGETS) {
			MissionWorldWorkBudget budget = MISSION_WORLD_WORK_BUDGETS.get(world);
			if (budget == null) {
				budget = new MissionWorldWorkBudget();
				MISSION_WORLD_WORK_BUDGETS.put(world, budget);
			}
			long gameTime = world.func_82737_E();
			if (budget.gameTime != gameTime) {
				budget.gameTime = gameTime;
				budget.discoveryRemaining = 768;
				budget.pathRemaining = 1536;
				budget.rayRemaining = 512;
			}
			// A claim can return less than requested. The caller uses the returned amount, and 0
			// means the tick's budget is spent.
			int claimed = Math.min(requested, Math.max(0, discovery ? budget.discoveryRemaining : budget.pathRemaining));
			if (discovery) {
				budget.discoveryRemaining -= claimed;
			} else {
				budget.pathRemaining -= claimed;
			}
			return claimed;
		}
	}

	private static int claimMissionWorldRayWork(ServerWorld world, int requested) {
		if (world == null || requested <= 0) {
			return 0;
		}
		synchronized (MISSION_WORLD_WORK_BUDGETS) {
			MissionWorldWorkBudget budget = MISSION_WORLD_WORK_BUDGETS.get(world);
			if (budget == null) {
				budget = new MissionWorldWorkBudget();
				MISSION_WORLD_WORK_BUDGETS.put(world, budget);
			}
			long gameTime = world.func_82737_E();
			if (budget.gameTime != gameTime) {
				budget.gameTime = gameTime;
				budget.discoveryRemaining = 768;
				budget.pathRemaining = 1536;
				budget.rayRemaining = 512;
			}
			int claimed = Math.min(requested, Math.max(0, budget.rayRemaining));
			budget.rayRemaining -= claimed;
			return claimed;
		}
	}

	private static int claimMissionRayWork(@Nullable MissionActorSpawnRequest request, ServerWorld world, int requested) {
		if (requested <= 0) {
			return 0;
		}
		// Ray checks are all-or-nothing against the request's own allowance. The world budget can
		// still grant a partial amount, and only that amount is deducted.
		if (request != null && request.remainingRayChecks < requested) {
			return 0;
		}
		int claimed = claimMissionWorldRayWork(world, requested);
		if (request != null) {
			request.remainingRayChecks -= claimed;
		}
		return claimed;
	}

	private static List<BlockPos> revalidateMissionTerrainPage(
			MissionTerrainSearchState state, List<BlockPos> ranked, Predicate<BlockPos> usable,
			Predicate<BlockPos> chunksReady, BiPredicate<BlockPos, BlockPos> traversable, int workBudget) {
		List<BlockPos> valid = new ArrayList<>();
		if (state == null || ranked == null || usable == null || chunksReady == null || traversable == null || workBudget <= 0) {
			return valid;
		}
		Map<BlockPos, Boolean> validNodes = new LinkedHashMap<>();
		Map<String, Boolean> validEdges = new LinkedHashMap<>();
		// The budget is a one-element array so that the path check can draw from the same count.
		int[] budget = {workBudget};
		int examined = 0;
		for (BlockPos candidate : ranked) {
			if (budget[0] <= 0 || examined >= 7) {
				break;
			}
			// Covered candidates are never rechecked. Each examined candidate, including one with
			// an unavailable chunk, is marked covered. A candidate that runs out of budget is left
			// uncovered so the next page retries it.
			if (state.covered.contains(candidate)) {
				continue;
			}
			MissionPathValidation validation = currentMissionSearchPathStatus(
					state, candidate, usable, chunksReady, traversable, validNodes, validEdges, budget);
			if (validation == MissionPathValidation.BUDGET_EXHAUSTED) {
				break;
			}
			examined++;
			state.covered.add(candidate);
			if (validation == MissionPathValidation.VALID) {
				valid.add(candidate);
			}
		}
		return valid;
	}

	private enum MissionPathValidation {
		VALID,
		INVALID,
		CHUNK_UNAVAILABLE,
		BUDGET_EXHAUSTED
	}

	private static MissionPathValidation currentMissionSearchPathStatus(
			MissionTerrainSearchState state, BlockPos candidate, Predicate<BlockPos> usable,
			Predicate<BlockPos> chunksReady, BiPredicate<BlockPos, BlockPos> traversable,
			Map<BlockPos, Boolean> validNodes, Map<String, Boolean> validEdges, int[] budget) {
		// Walk the parent links back to the seed, then recheck every node and edge from the seed outwards.
		List<BlockPos> reversePath = new ArrayList<>();
		// A candidate with no parent entry yields a one-node path.
		for (BlockPos cursor = candidate; cursor != null
				&& reversePath.size() <= 867; cursor = state.parent.get(cursor)) {
			reversePath.add(cursor);
		}
		if (reversePath.isEmpty() || reversePath.size() > 867
				|| reversePath.size() - 1 > 32) {
			return MissionPathValidation.INVALID;
		}
		Collections.reverse(reversePath);
		for (int index = 0; index < reversePath.size(); index++) {
			BlockPos node = reversePath.get(index);
			// Each node costs 1, plus 1 for an uncached usability test, plus 1 for each uncached
			// edge. A fresh three-node path costs 3 + 3 + 2 = 8.
			if (budget[0]-- <= 0) {
				return MissionPathValidation.BUDGET_EXHAUSTED;
			}
			if (!chunksReady.test(node)) {
				return MissionPathValidation.CHUNK_UNAVAILABLE;
			}
			Boolean nodeValid = validNodes.get(node);
			if (nodeValid == null) {
				if (budget[0]-- <= 0) {
					return MissionPathValidation.BUDGET_EXHAUSTED;
				}
				nodeValid = usable.test(node);
				validNodes.put(node, nodeValid);
			}
			if (!nodeValid) {
				return MissionPathValidation.INVALID;
			}
			if (index == 0) {
				continue;
			}
			BlockPos from = reversePath.get(index - 1);
			// Edge keys are directional, so the reverse edge is cached and tested separately.
			String edgeKey = from.func_218275_a() + ":" + node.func_218275_a();
			Boolean edgeValid = validEdges.get(edgeKey);
			if (edgeValid == null) {
				if (budget[0]-- <= 0) {
					return MissionPathValidation.BUDGET_EXHAUSTED;
				}
				edgeValid = traversable.test(from, node);
				validEdges.put(edgeKey, edgeValid);
			}
			if (!edgeValid) {
				return MissionPathValidation.INVALID;
			}
		}
		return MissionPathValidation.VALID;
	}

	private static int compareKnownMissionPosition(MissionTerrainSearchState state, BlockPos left, BlockPos right) {
		// The resolved standing Y is used where one is known, and the block Y otherwise.
		double leftY = state.standingY.containsKey(left) ? state.standingY.get(left) : left.func_177956_o();
		double rightY = state.standingY.containsKey(right) ? state.standingY.get(right) : right.func_177956_o();
		return compareMissionCandidateOrder(
				left, leftY, right, rightY, state.preferred, state.intendedStandingY);
	}

}
