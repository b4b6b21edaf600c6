package net.mcreator.iceeramen.systems.engagement;

/**
 * Clock boundary supplying wall-clock and monotonic time.
 */
public interface EngagementActivityClock {
	/** Wall-clock time in milliseconds since the epoch. */
	long epochMillis();

	/** Monotonic time in nanoseconds. */
	long monotonicNanos();

	/**
	 * Wall-clock time can jump when the system clock is changed; nanoTime values are only
	 * meaningful as differences within this process.
	 */
	EngagementActivityClock SYSTEM = new EngagementActivityClock() {
		@Override
		public long epochMillis() {
			return System.currentTimeMillis();
		}

		@Override
		public long monotonicNanos() {
			return System.nanoTime();
		}
	};
}
