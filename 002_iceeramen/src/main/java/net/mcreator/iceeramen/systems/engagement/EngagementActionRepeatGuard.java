package net.mcreator.iceeramen.systems.engagement;

/**
 * Suppresses the ninth and every later consecutive award for an
 * identical action. The guard is bounded to adjacent repeats and
 * therefore does not count a long-lived player's lifetime progress.
 */
final class EngagementActionRepeatGuard {
	static final int MAX_IDENTICAL_STREAK = 8;
	private static final int MAX_COMPONENT_LENGTH = 256;

	private String lastCategory;
	private String lastEvidence;
	private int identicalStreak;

	/**
	 * Invalid components are rejected without touching the streak. A change in either component
	 * restarts the streak at 1. For example, eight identical calls are accepted, the ninth is
	 * rejected, and after a different action the first one is accepted again.
	 */
	boolean accept(String category, String evidence) {
		if (!valid(category) || !valid(evidence))
			return false;
		if (!category.equals(lastCategory) || !evidence.equals(lastEvidence)) {
			lastCategory = category;
			lastEvidence = evidence;
			identicalStreak = 1;
			return true;
		}
		// Rejected repeats do not increment, so the streak never exceeds MAX_IDENTICAL_STREAK.
		if (identicalStreak >= MAX_IDENTICAL_STREAK)
			return false;
		identicalStreak++;
		return true;
	}

	/**
	 * With lastCategory null, the next valid call never equals it and starts a new streak at 1.
	 */
	void reset() {
		lastCategory = null;
		lastEvidence = null;
		identicalStreak = 0;
	}

	int getIdenticalStreak() {
		return identicalStreak;
	}

	private static boolean valid(String value) {
		return value != null && !value.isEmpty() && value.length() <= MAX_COMPONENT_LENGTH;
	}
}
