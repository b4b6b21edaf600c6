/*
 * Pure functions for a mission's Ryo payout. They take a locked full-success amount in the range 0
 * to MAX_LOCKED_REWARD and scale it by an outcome factor and a repeat factor, then round the
 * result. They also build a per-player receipt key. Null or out-of-range arguments throw instead
 * of returning a value.
 */
package net.mcreator.iceeramen.systems.villagemissions;

import java.util.UUID;

/**
 * Pure, bounded Ryo reward formula.
 */
public final class VillageMissionRyoPolicy {
	/**
	 * Upper bound on the locked amount. Multiplied by factors of at most 1.0, it keeps the result
	 * far below the long range.
	 */
	public static final long MAX_LOCKED_REWARD = 1_000_000L;

	private VillageMissionRyoPolicy() {
	}

	public static long defaultReward(VillageMissionTypes.MissionRank rank) {
		if (rank == null) {
			throw new IllegalArgumentException("A graded village mission rank is required.");
		}
		// The full-success default is the rank's base Ryo reward.
		return rank.baseRyoReward;
	}

	public static double outcomeFactor(VillageMissionTypes.Outcome outcome) {
		if (outcome == null) {
			throw new IllegalArgumentException("A village mission outcome is required.");
		}
		if (outcome == VillageMissionTypes.Outcome.SUCCESS) {
			return 1.0D;
		}
		if (outcome == VillageMissionTypes.Outcome.PARTIAL) {
			return 0.5D;
		}
		if (outcome == VillageMissionTypes.Outcome.DRAW) {
			return 0.35D;
		}
		// Any outcome other than SUCCESS, PARTIAL or DRAW pays nothing.
		return 0.0D;
	}

	/** Repeated completions reduce the yield, but never to zero. */
	public static double repeatFactor(int priorSameDefinitionCompletions) {
		// The tiers are 0 → 1.0, 1 → 0.65, 2 → 0.35, and 3 or more → 0.15.
		if (priorSameDefinitionCompletions < 0) {
			throw new IllegalArgumentException("Prior village mission completions cannot be negative.");
		}
		if (priorSameDefinitionCompletions == 0) {
			return 1.0D;
		}
		if (priorSameDefinitionCompletions == 1) {
			return 0.65D;
		}
		if (priorSameDefinitionCompletions == 2) {
			return 0.35D;
		}
		return 0.15D;
	}

	public static long calculateFinalReward(long lockedFullSuccessReward,
			VillageMissionTypes.Outcome outcome, int priorSameDefinitionCompletions) {
		if (lockedFullSuccessReward < 0L || lockedFullSuccessReward > MAX_LOCKED_REWARD) {
			throw new IllegalArgumentException("Locked village mission Ryo is outside the supported range.");
		}
		// Example: a locked reward of 10,000 with a PARTIAL outcome and 1 prior completion gives
		// 10,000 × 0.5 × 0.65 = 3,250.
		double raw = (double) lockedFullSuccessReward
				* outcomeFactor(outcome)
				* repeatFactor(priorSameDefinitionCompletions);
		if (!Double.isFinite(raw) || raw < 0.0D || raw > Long.MAX_VALUE) {
			throw new IllegalStateException("Village mission Ryo calculation overflowed.");
		}
		// Math.round rounds half up, so 0.5 becomes 1.
		return Math.round(raw);
	}

	/** Stable receipt key for one player's Ryo payout from one mission instance. */
	public static String receipt(UUID missionInstanceId, UUID playerId) {
		if (missionInstanceId == null || playerId == null) {
			throw new IllegalArgumentException("Mission Ryo receipts require an instance and player.");
		}
		// The same instance and player always give the same string.
		return "mission:" + missionInstanceId + ":" + playerId + ":ryo:v1";
	}
}
