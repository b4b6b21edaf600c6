/*
 * Gives the remaining reroll cooldown in whole seconds and decides whether one mission definition
 * may replace another.
 */
package net.mcreator.iceeramen.systems.villagemissions;

/** Cooldown and replacement rules for rerolling a village mission offer. */
final class VillageMissionRerollPolicy {
	static final long COOLDOWN_MILLIS = 60L * 60L * 1000L;

	private VillageMissionRerollPolicy() {
	}

	/**
	 * Rounds the remaining milliseconds up, capped at 3600: 1500 ms left gives 2. An unset or
	 * passed deadline gives 0, and a negative now counts as 0.
	 */
	static int cooldownSeconds(long availableAt, long now) {
		if (availableAt <= 0L || availableAt <= now)
			return 0;
		long remaining = availableAt - Math.max(0L, now);
		return (int) Math.min(COOLDOWN_MILLIS / 1000L,
				remaining / 1000L + (remaining % 1000L == 0L ? 0L : 1L));
	}

	/**
	 * Requires an enabled replacement with a different id, the same village, rank and offer
	 * family, and neither side a live event.
	 */
	static boolean isReplacement(VillageMissionDefinition previous,
			VillageMissionDefinition replacement) {
		return previous != null && replacement != null && replacement.enabled && !previous.liveEvent
				&& !replacement.liveEvent && !previous.id.equals(replacement.id)
				&& previous.village == replacement.village && previous.rank == replacement.rank
				&& previous.offerFamily == replacement.offerFamily;
	}
}
