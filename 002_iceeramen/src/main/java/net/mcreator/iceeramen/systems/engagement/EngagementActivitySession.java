/*
 * Per-player clock state that splits each stretch of elapsed time into a wall-clock interval and
 * the part of it that counts as active. Durations are measured on a monotonic nanosecond clock and
 * then mapped onto epoch milliseconds, and both anchors move on every advance call. A session
 * credits time only after resume or renew records a meaningful event, and only until the
 * inactivity timeout after that event runs out. Once pause or pauseAndReanchor is called, nothing
 * more is credited until the next resume. AdvanceResult carries the outcome and rejects any result
 * whose active time exceeds its elapsed time.
 */
package net.mcreator.iceeramen.systems.engagement;

final class EngagementActivitySession {
	private long lastEpochMillis;
	private long lastMonotonicNanos;
	private long lastMeaningfulNanos;
	private boolean hasMeaningfulActivity;
	/**
	 * Sessions start paused with no meaningful activity, so advance credits nothing until resume
	 * is called.
	 */
	private boolean paused = true;

	EngagementActivitySession(long epochMillis, long monotonicNanos) {
		this.lastEpochMillis = epochMillis;
		this.lastMonotonicNanos = monotonicNanos;
	}

	AdvanceResult advance(long nowEpochMillis, long nowMonotonicNanos, long inactivityTimeoutMillis,
			long maximumGapMillis, boolean eligible) {
		long previousNanos = lastMonotonicNanos;
		long rawElapsedNanos = nowMonotonicNanos - previousNanos;
		long maximumNanos = EngagementActivityPolicy.saturatedMultiply(maximumGapMillis, 1_000_000L);
		long elapsedNanos = EngagementActivityPolicy.boundedElapsedNanos(
				previousNanos, nowMonotonicNanos, maximumGapMillis);
		// dropped flags a clock that went backwards or a gap longer than maximumGapMillis.
		boolean dropped = rawElapsedNanos < 0L || rawElapsedNanos > maximumNanos;

		// The anchors move before any early return, so a dropped or backward gap is consumed here
		// and never measured again by the next call.
		lastEpochMillis = nowEpochMillis;
		lastMonotonicNanos = nowMonotonicNanos;

		if (elapsedNanos <= 0L)
			return AdvanceResult.empty(nowEpochMillis, dropped);
		long elapsedMillis = elapsedNanos / 1_000_000L;
		// Paused, ineligible or never-renewed sessions still report the elapsed interval, but with
		// an empty active part.
		if (elapsedMillis <= 0L || paused || !eligible || !hasMeaningfulActivity) {
			return AdvanceResult.inactive(EngagementActivityPolicy.saturatedSubtract(
					nowEpochMillis, elapsedMillis), nowEpochMillis, elapsedMillis);
		}

		long timeoutNanos = EngagementActivityPolicy.saturatedMultiply(
				inactivityTimeoutMillis, 1_000_000L);
		long expiresAt = EngagementActivityPolicy.saturatedAdd(lastMeaningfulNanos, timeoutNanos);
		// The active window starts at the later of the previous anchor and the last meaningful
		// event, and ends at the earlier of now and that event plus the timeout. Example: previous
		// anchor 0 s, meaningful event 2 s, timeout 5000 ms and now 10 s give a window from 2 s to
		// 7 s, which is 5000 ms.
		long activeStartNanos = Math.max(previousNanos, lastMeaningfulNanos);
		long activeEndNanos = Math.min(nowMonotonicNanos, expiresAt);
		if (activeEndNanos <= activeStartNanos) {
			return AdvanceResult.inactive(EngagementActivityPolicy.saturatedSubtract(
					nowEpochMillis, elapsedMillis), nowEpochMillis, elapsedMillis);
		}

		// Measure every duration from the monotonic clock, then map the active
		// prefix onto the capped wall-clock interval. Capping at elapsedMillis
		// keeps rounding from awarding time beyond the real tick delta.
		long activeMillis = (activeEndNanos - activeStartNanos) / 1_000_000L;
		if (activeMillis <= 0L) {
			return AdvanceResult.inactive(EngagementActivityPolicy.saturatedSubtract(
					nowEpochMillis, elapsedMillis), nowEpochMillis, elapsedMillis);
		}
		activeMillis = Math.min(activeMillis, elapsedMillis);
		long intervalStartEpoch = EngagementActivityPolicy.saturatedSubtract(nowEpochMillis, elapsedMillis);
		// The offset is measured from the previous anchor. In the example, with elapsedMillis
		// 10000, the active part runs from now minus 8000 ms to now minus 3000 ms.
		long activeOffsetMillis = (activeStartNanos - previousNanos) / 1_000_000L;
		long activeStartEpoch = EngagementActivityPolicy.saturatedAdd(
				intervalStartEpoch, activeOffsetMillis);
		long activeEndEpoch = EngagementActivityPolicy.saturatedAdd(activeStartEpoch, activeMillis);
		return new AdvanceResult(intervalStartEpoch, nowEpochMillis, elapsedMillis,
				activeStartEpoch, activeEndEpoch, activeMillis, false);
	}

	boolean isActive(long nowMonotonicNanos, long inactivityTimeoutMillis, boolean eligible) {
		return EngagementActivityPolicy.isActiveAt(nowMonotonicNanos, lastMeaningfulNanos,
				inactivityTimeoutMillis, paused, eligible, hasMeaningfulActivity);
	}

	void resume(long nowMonotonicNanos) {
		paused = false;
		hasMeaningfulActivity = true;
		lastMeaningfulNanos = nowMonotonicNanos;
	}

	void renew(long nowMonotonicNanos) {
		// Every meaningful event resets the inactivity deadline.
		resume(nowMonotonicNanos);
	}

	void pause() {
		paused = true;
		// Without a fresh meaningful event, no further time is credited.
		hasMeaningfulActivity = false;
	}

	/**
	 * Moves the wall-clock anchor to a state transition without crediting the
	 * time that elapsed to the newly ineligible state.
	 */
	void pauseAndReanchor(long epochMillis, long monotonicNanos) {
		this.lastEpochMillis = epochMillis;
		this.lastMonotonicNanos = monotonicNanos;
		pause();
	}

	boolean isPaused() {
		return paused;
	}

	long getLastEpochMillis() {
		return lastEpochMillis;
	}

	static final class AdvanceResult {
		/** Capped wall-clock interval represented by elapsedMillis. */
		final long intervalStartEpochMillis;
		final long intervalEndEpochMillis;
		final long elapsedMillis;
		/** Measured active sub-interval within the wall-clock interval. */
		final long activeStartEpochMillis;
		final long activeEndEpochMillis;
		final long activeMillis;
		final boolean droppedLongGap;

		private AdvanceResult(long intervalStartEpochMillis, long intervalEndEpochMillis, long elapsedMillis,
				long activeStartEpochMillis, long activeEndEpochMillis, long activeMillis, boolean droppedLongGap) {
			this.intervalStartEpochMillis = intervalStartEpochMillis;
			this.intervalEndEpochMillis = intervalEndEpochMillis;
			// Negative durations are clamped to zero before the active-versus-elapsed check.
			this.elapsedMillis = Math.max(0L, elapsedMillis);
			this.activeStartEpochMillis = activeStartEpochMillis;
			this.activeEndEpochMillis = activeEndEpochMillis;
			this.activeMillis = Math.max(0L, activeMillis);
			this.droppedLongGap = droppedLongGap;
			if (this.activeMillis > this.elapsedMillis)
				throw new IllegalStateException("Active time cannot exceed real elapsed time.");
		}

		private static AdvanceResult empty(long nowEpochMillis, boolean dropped) {
			// A zero-length interval at now, returned when the bounded elapsed time is not
			// positive.
			return new AdvanceResult(nowEpochMillis, nowEpochMillis, 0L, nowEpochMillis, nowEpochMillis, 0L, dropped);
		}

		private static AdvanceResult inactive(long intervalStartEpochMillis, long intervalEndEpochMillis,
				long elapsedMillis) {
			// The active interval collapses to the interval start with zero length.
			return new AdvanceResult(intervalStartEpochMillis, intervalEndEpochMillis, elapsedMillis,
					intervalStartEpochMillis, intervalStartEpochMillis, 0L, false);
		}
	}
}
