/*
 * Maps epoch milliseconds to the start of the daily or weekly reward period that contains them,
 * and to the time left until the next one. Daily periods begin at the reset hour in UTC. Weekly
 * periods begin at that hour on the given ISO day, from 1 for Monday to 7 for Sunday. floorDiv and
 * floorMod place times before the epoch in the right period, and checkedAdd throws instead of
 * wrapping on overflow.
 */
package net.mcreator.iceeramen.systems.engagement;

/**
 * UTC reward-period arithmetic, independent of the server time zone. Weekly periods start on the
 * configured ISO day at the configured hour.
 */
public final class EngagementRewardPeriod {
	public static final long MINUTE_MILLIS = 60_000L;
	public static final long DAY_MILLIS = 24L * 60L * MINUTE_MILLIS;
	public static final long WEEK_MILLIS = 7L * DAY_MILLIS;

	private EngagementRewardPeriod() {}

	public static long dailyStart(long epochMillis, int resetHourUtc) {
		requireResetHour(resetHourUtc);
		long offset = resetHourUtc * 60L * MINUTE_MILLIS;
		// Shifts time back by the reset hour, floors to whole days, then shifts forward again.
		// With hour 6, 05:00 UTC falls in the period that began at 06:00 the previous day.
		return Math.floorDiv(epochMillis - offset, DAY_MILLIS) * DAY_MILLIS + offset;
	}

	public static long nextDailyStart(long epochMillis, int resetHourUtc) {
		return checkedAdd(dailyStart(epochMillis, resetHourUtc), DAY_MILLIS);
	}

	public static long weeklyStart(long epochMillis, int resetHourUtc, int resetIsoDay) {
		requireResetHour(resetHourUtc);
		requireIsoDay(resetIsoDay);
		long dayStart = dailyStart(epochMillis, resetHourUtc);
		// Taking the offset away again gives the UTC epoch day of the period. Epoch day 0 yields
		// floorMod(3, 7) + 1 = 4, Thursday in ISO numbering.
		long epochDay = Math.floorDiv(dayStart - resetHourUtc * 60L * MINUTE_MILLIS, DAY_MILLIS);
		int isoDay = (int) Math.floorMod(epochDay + 3L, 7L) + 1;
		// Example: Thursday (4) with reset day Monday (1) is 3 days past the reset, so the week
		// began 3 days before dayStart.
		int daysSinceReset = Math.floorMod(isoDay - resetIsoDay, 7);
		return checkedAdd(dayStart, -daysSinceReset * DAY_MILLIS);
	}

	public static long nextWeeklyStart(long epochMillis, int resetHourUtc, int resetIsoDay) {
		return checkedAdd(weeklyStart(epochMillis, resetHourUtc, resetIsoDay), WEEK_MILLIS);
	}

	/** Returns 0-6, where zero is the configured reset day. */
	public static int dayIndexInWeek(long epochMillis, int resetHourUtc, int resetIsoDay) {
		long week = weeklyStart(epochMillis, resetHourUtc, resetIsoDay);
		long day = dailyStart(epochMillis, resetHourUtc);
		long result = Math.floorDiv(day - week, DAY_MILLIS);
		if (result < 0L || result > 6L)
			throw new IllegalStateException("UTC reward day is outside its week.");
		return (int) result;
	}

	public static long millisUntilDailyReset(long epochMillis, int resetHourUtc) {
		return Math.max(0L, nextDailyStart(epochMillis, resetHourUtc) - epochMillis);
	}

	public static long millisUntilWeeklyReset(long epochMillis, int resetHourUtc, int resetIsoDay) {
		return Math.max(0L, nextWeeklyStart(epochMillis, resetHourUtc, resetIsoDay) - epochMillis);
	}

	/**
	 * Overflow is tested before adding, for positive and negative deltas alike.
	 */
	private static long checkedAdd(long value, long delta) {
		if ((delta > 0L && value > Long.MAX_VALUE - delta)
				|| (delta < 0L && value < Long.MIN_VALUE - delta))
			throw new IllegalArgumentException("Reward-period timestamp overflow.");
		return value + delta;
	}

	private static void requireResetHour(int value) {
		if (value < 0 || value > 23)
			throw new IllegalArgumentException("UTC reset hour must be 0-23.");
	}

	private static void requireIsoDay(int value) {
		if (value < 1 || value > 7)
			throw new IllegalArgumentException("ISO reset day must be 1-7.");
	}
}
