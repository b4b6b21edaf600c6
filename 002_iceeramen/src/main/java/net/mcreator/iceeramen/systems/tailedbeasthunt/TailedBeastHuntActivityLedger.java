/*
 * Sums credited active milliseconds into weeks aligned to MONDAY_EPOCH, keyed by each week's start
 * in epoch milliseconds. credit splits an interval at week boundaries, caps each week at one
 * week's length and keeps only the 53 newest weeks. current, previous and atWeek read single
 * weeks, with zero for a missing week. restore rebuilds entries from saved data and throws on
 * anything credit could not have produced.
 */
package net.mcreator.iceeramen.systems.tailedbeasthunt;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/** Aggregate rolling activity without storing a location history. */
public final class TailedBeastHuntActivityLedger {
    public static final long WEEK_MILLIS = 7L * 24L * 60L * 60L * 1000L;
    private static final long MONDAY_EPOCH = 345_600_000L;
    private final TreeMap<Long, Long> weeks = new TreeMap<>();

    public static long weekStart(long epochMillis) {
        // floorDiv rounds down, so a time before MONDAY_EPOCH maps to the week start at or before
        // it, not after it.
        return MONDAY_EPOCH + Math.floorDiv(epochMillis - MONDAY_EPOCH, WEEK_MILLIS) * WEEK_MILLIS;
    }

    public void credit(long start, long end) {
        if (start < 0L || end <= start)
            return;
        // An interval crossing a boundary is split: one ending 300 ms past the boundary puts the
        // part before it in the earlier week and 300 ms in the next.
        while (start < end) {
            long week = weekStart(start);
            long boundary = week + WEEK_MILLIS;
            long finish = Math.min(end, boundary);
            long prior = weeks.getOrDefault(week, 0L);
            weeks.put(week, Math.min(WEEK_MILLIS, prior + finish - start));
            start = finish;
        }
        // Drops the weeks with the smallest start keys once more than 53 are held.
        while (weeks.size() > 53)
            weeks.pollFirstEntry();
    }

    public long current(long now) {
        return atWeek(weekStart(now));
    }

    public long previous(long now) {
        return atWeek(weekStart(now) - WEEK_MILLIS);
    }

    public long atWeek(long week) {
        return weeks.getOrDefault(week, 0L);
    }

    public Map<Long, Long> entries() {
        return Collections.unmodifiableMap(weeks);
    }

    public void restore(long week, long millis) {
        // A week key must already be aligned and its value within one week. A duplicate week or a
        // 54th entry fails as well, so a stored ledger must keep credit's limits.
        if (week != weekStart(week) || millis < 0L || millis > WEEK_MILLIS)
            throw new IllegalStateException("Malformed tailed beast activity week.");
        if (weeks.put(week, millis) != null)
            throw new IllegalStateException("Duplicate tailed beast activity week.");
        if (weeks.size() > 53)
            throw new IllegalStateException("Too many tailed beast activity weeks.");
    }
}
