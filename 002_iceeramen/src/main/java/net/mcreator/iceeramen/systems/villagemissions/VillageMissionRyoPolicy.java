/*
 * Calculates village mission Ryo payouts: a locked full-success amount is scaled by an outcome
 * factor and a repeat factor, then rounded to a whole amount. Verification accepts both the
 * current repeat factor and the retired one, so amounts already resolved under either still count.
 * Every input is range-checked and rejected with an exception.
 */
package net.mcreator.iceeramen.systems.villagemissions;

import java.util.UUID;

public final class VillageMissionRyoPolicy {
	/**
	 * Locked rewards above this cap, or below zero, are rejected before any factor is applied.
	 */
	public static final long MAX_LOCKED_REWARD = 1_000_000L;

	private VillageMissionRyoPolicy() {
	}

	/**
	 * Returns the rank's base Ryo as it stands; a null rank is an error rather than a zero reward.
	 */
	public static long defaultReward(VillageMissionTypes.MissionRank rank) {
		if (rank == null)
			throw new IllegalArgumentException("A graded village mission rank is required.");
		return rank.baseRyoReward;
	}

	public static double outcomeFactor(VillageMissionTypes.Outcome outcome) {
		if (outcome == null)
			throw new IllegalArgumentException("A village mission outcome is required.");
		if (outcome == VillageMissionTypes.Outcome.SUCCESS)
			return 1.0D;
		if (outcome == VillageMissionTypes.Outcome.PARTIAL)
			return 0.5D;
		if (outcome == VillageMissionTypes.Outcome.DRAW)
			return 0.35D;
		// FAILURE and CANCELLED, and any other outcome, pay nothing.
		return 0.0D;
	}

	/**
	 * Repeated completions of the same mission definition do not reduce the
	 * reward; the factor is always 1.
	 */
	public static double repeatFactor(int priorSameDefinitionCompletions) {
		if (priorSameDefinitionCompletions < 0)
			throw new IllegalArgumentException("Prior village mission completions cannot be negative.");
		return 1.0D;
	}

	/**
	 * The retired repeat curve, still accepted when verifying a resolved reward.
	 */
	static double retiredRepeatFactor(int priorSameDefinitionCompletions) {
		if (priorSameDefinitionCompletions < 0)
			throw new IllegalArgumentException("Prior village mission completions cannot be negative.");
		if (priorSameDefinitionCompletions == 0)
			return 1.0D;
		if (priorSameDefinitionCompletions == 1)
			return 0.65D;
		if (priorSameDefinitionCompletions == 2)
			return 0.35D;
		return 0.15D;
	}

	public static long calculateFinalReward(long lockedFullSuccessReward, VillageMissionTypes.Outcome outcome,
			int priorSameDefinitionCompletions) {
		// Since the current repeat factor is 1, the result depends only on the locked amount and
		// the outcome: 300 locked with DRAW gives round(105.0) = 105.
		return reward(lockedFullSuccessReward, outcome, repeatFactor(priorSameDefinitionCompletions));
	}

	/**
	 * Accepts an amount matching either the current repeat factor or the retired
	 * repeat curve.
	 */
	public static boolean isResolvedReward(long lockedFullSuccessReward, VillageMissionTypes.Outcome outcome,
			int priorSameDefinitionCompletions, long amount) {
		// For example, 300 locked, SUCCESS, 2 prior completions: the current amount is 300 and the
		// retired amount is 300 × 0.35 = 105, so either 300 or 105 is accepted.
		return amount == calculateFinalReward(lockedFullSuccessReward, outcome, priorSameDefinitionCompletions)
				|| amount == reward(lockedFullSuccessReward, outcome,
						retiredRepeatFactor(priorSameDefinitionCompletions));
	}

	private static long reward(long lockedFullSuccessReward, VillageMissionTypes.Outcome outcome,
			double repeatFactor) {
		if (lockedFullSuccessReward < 0L || lockedFullSuccessReward > MAX_LOCKED_REWARD)
			throw new IllegalArgumentException("Locked village mission Ryo is outside the supported range.");
		// The product is worked out in double and rounded half up: 500 × 0.5 (PARTIAL) × 0.65 =
		// 162.5 becomes 163.
		double raw = lockedFullSuccessReward * outcomeFactor(outcome) * repeatFactor;
		if (!Double.isFinite(raw) || raw < 0.0D || raw > Long.MAX_VALUE)
			throw new IllegalStateException("Village mission Ryo calculation overflowed.");
		return Math.round(raw);
	}

	public static String receipt(UUID missionInstanceId, UUID playerId) {
		if (missionInstanceId == null || playerId == null)
			throw new IllegalArgumentException("Mission Ryo receipts require an instance and player.");
		// Builds a receipt key for one mission instance and one player, with a version suffix. The
		// same pair always gives the same string.
		return "mission:" + missionInstanceId + ":" + playerId + ":ryo:v1";
	}
}
