/*
 * Turns the gaps between activity samples into credited milliseconds. Credit needs eligibility and
 * at least one input call, and it never runs past the moment the idle limit was reached; idle
 * reports whether that limit has passed since the last input.
 */
package net.mcreator.iceeramen.systems.tailedbeasthunt;

/** Credits time between samples only up to the AFK limit, so gaps over five seconds earn no active time. */
final class TailedBeastHuntActivityClock {
    private long sampledNanos;
    private long lastInputNanos;
    private boolean activity;

    TailedBeastHuntActivityClock(long nowNanos) {
        sampledNanos = nowNanos;
        lastInputNanos = nowNanos;
    }

    long advance(long nowNanos, long afkMillis, boolean eligible) {
        long prior = sampledNanos;
        sampledNanos = nowNanos;
        long elapsed = nowNanos - prior;
        // The sample time was already moved, so a rejected gap is skipped for good rather than
        // credited at the next sample.
        if (!eligible || !activity || elapsed <= 0L || elapsed > 5_000_000_000L)
            return 0L;
        // With afkMillis 3000, input 2.5 s before prior and a 1 s gap, untilIdle is 0.5 s and 500
        // is returned.
        long untilIdle = afkMillis * 1_000_000L - (prior - lastInputNanos);
        return Math.max(0L, Math.min(elapsed, untilIdle)) / 1_000_000L;
    }

    void input(long nowNanos) {
        lastInputNanos = nowNanos;
        activity = true;
    }

    boolean idle(long nowNanos, long afkMillis) {
        long elapsed = nowNanos - lastInputNanos;
        return elapsed >= 0L && elapsed >= afkMillis * 1_000_000L;
    }
}
