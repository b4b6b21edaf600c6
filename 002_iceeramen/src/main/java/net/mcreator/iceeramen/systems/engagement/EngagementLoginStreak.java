/*
 * Computes the next login-streak state from the stored last daily period start and progress, and
 * the current daily period start. It returns a Transition telling the caller whether to save the
 * state, whether a seven-day cycle finished, and whether a reward needs to be ensured. Days count
 * as consecutive only when their period starts differ by exactly DAY_MILLIS, as dailyStart
 * produces. A zero period start means no login has been recorded yet, and invalid stored state
 * throws.
 */
package net.mcreator.iceeramen.systems.engagement;

/**
 * Seven-day login streak progression. A cycle is a sequence of seven consecutive daily periods;
 * a missed day restarts the streak at day one.
 */
public final class EngagementLoginStreak {
	public static final long UNINITIALIZED_PERIOD_START = 0L;
	public static final int DAYS_PER_REWARD = 7;

	private EngagementLoginStreak() {}

	/**
	 * Progress counts the days reached in the current cycle, 0-6. Example: from progress 5, the
	 * next day gives 6. From 6, the next day gives 0 with cycleCompleted set. A gap of two days
	 * restarts the streak at 1.
	 */
	public static Transition advance(long lastDailyPeriodStart, int cycleProgress, long currentDailyPeriodStart) {
		validateState(lastDailyPeriodStart, cycleProgress);
		if (currentDailyPeriodStart == UNINITIALIZED_PERIOD_START)
			throw new IllegalArgumentException("Current login reward period must be initialized.");
		if (lastDailyPeriodStart == UNINITIALIZED_PERIOD_START) {
			return new Transition(currentDailyPeriodStart, 1, true, false, false, false);
		}
		if (currentDailyPeriodStart < lastDailyPeriodStart) {
			// A period earlier than the stored one keeps the stored progress.
			return new Transition(lastDailyPeriodStart, cycleProgress, false, false, false, true);
		}
		if (currentDailyPeriodStart == lastDailyPeriodStart) {
			// This method only returns progress 0 for an initialized period when a cycle
			// completes. So progress 0 in the same period asks for the reward to be ensured again
			// without any state change.
			boolean repair = cycleProgress == 0;
			return new Transition(lastDailyPeriodStart, cycleProgress, false, false, repair, false);
		}
		// The bound check keeps the addition from overflowing; a start that close to
		// Long.MAX_VALUE counts as not consecutive.
		boolean exactlyNext = lastDailyPeriodStart <= Long.MAX_VALUE - EngagementRewardPeriod.DAY_MILLIS
				&& currentDailyPeriodStart == lastDailyPeriodStart + EngagementRewardPeriod.DAY_MILLIS;
		if (!exactlyNext)
			return new Transition(currentDailyPeriodStart, 1, true, false, false, false);
		if (cycleProgress == DAYS_PER_REWARD - 1)
			return new Transition(currentDailyPeriodStart, 0, true, true, false, false);
		return new Transition(currentDailyPeriodStart, cycleProgress + 1, true, false, false, false);
	}

	private static void validateState(long lastDailyPeriodStart, int cycleProgress) {
		if (cycleProgress < 0 || cycleProgress >= DAYS_PER_REWARD)
			throw new IllegalArgumentException("Login streak cycle progress must be 0-6.");
		if (lastDailyPeriodStart == UNINITIALIZED_PERIOD_START && cycleProgress != 0)
			throw new IllegalArgumentException("An uninitialized login streak must have zero progress.");
	}

	/**
	 * Immutable result. shouldEnsureReward is true both when a cycle completes and when a
	 * same-period repair is needed.
	 */
	public static final class Transition {
		private final long lastDailyPeriodStart;
		private final int cycleProgress;
		private final boolean stateChanged;
		private final boolean cycleCompleted;
		private final boolean rewardRepairRequired;
		private final boolean rollbackIgnored;

		private Transition(long lastDailyPeriodStart, int cycleProgress, boolean stateChanged, boolean cycleCompleted,
				boolean rewardRepairRequired, boolean rollbackIgnored) {
			this.lastDailyPeriodStart = lastDailyPeriodStart;
			this.cycleProgress = cycleProgress;
			this.stateChanged = stateChanged;
			this.cycleCompleted = cycleCompleted;
			this.rewardRepairRequired = rewardRepairRequired;
			this.rollbackIgnored = rollbackIgnored;
		}

		public long getLastDailyPeriodStart() {
			return lastDailyPeriodStart;
		}

		public int getCycleProgress() {
			return cycleProgress;
		}

		public boolean isStateChanged() {
			return stateChanged;
		}

		public boolean isCycleCompleted() {
			return cycleCompleted;
		}

		public boolean shouldEnsureReward() {
			return cycleCompleted || rewardRepairRequired;
		}

		public boolean isRewardRepairRequired() {
			return rewardRepairRequired;
		}

		public boolean isRollbackIgnored() {
			return rollbackIgnored;
		}
	}
}
