/*
 * Pure static helpers that decide how much monotonic time to credit between updates, whether a
 * player still counts as active, and whether a position change counts as movement or as a jump.
 * Millisecond limits are scaled to nanoseconds by saturatedMultiply, so very large limits cap at
 * Long.MAX_VALUE instead of wrapping.
 */
package net.mcreator.iceeramen.systems.engagement;

/**
 * Shared, side-effect-free arithmetic for activity elapsed attribution, inactivity,
 * and movement classification. Durations cross this boundary in milliseconds and are
 * converted to nanoseconds with saturation.
 */
public final class EngagementActivityPolicy {
	static final long NANOS_PER_MILLI = 1_000_000L;
	/** About a quarter block. */
	static final double MINIMUM_MOVEMENT_DISTANCE_SQUARED = 0.0625D;
	/** 64 blocks in one update; larger position jumps are treated as teleport-like. */
	static final double MAXIMUM_MOVEMENT_DISTANCE_SQUARED = 4096D;

	private EngagementActivityPolicy() {
	}

	/** Returns the elapsed nanoseconds, or 0 when the gap is negative or longer than the allowed maximum. */
	static long boundedElapsedNanos(long previousNanos, long nowNanos, long maximumGapMillis) {
		if (maximumGapMillis <= 0L)
			return 0L;
		long elapsed = nowNanos - previousNanos;
		if (elapsed < 0L)
			return 0L;
		long maximumNanos = saturatedMultiply(maximumGapMillis, NANOS_PER_MILLI);
		// A gap over the limit yields 0, not the limit. With maximumGapMillis 5000 the cap is
		// 5_000_000_000 ns, so an elapsed 6_000_000_000 ns credits nothing.
		return elapsed <= maximumNanos ? elapsed : 0L;
	}

	static boolean isActiveAt(long nowNanos, long lastMeaningfulNanos, long inactivityTimeoutMillis,
			boolean paused, boolean eligible, boolean hasMeaningfulActivity) {
		if (paused || !eligible || !hasMeaningfulActivity || inactivityTimeoutMillis <= 0L)
			return false;
		long timeoutNanos = saturatedMultiply(inactivityTimeoutMillis, NANOS_PER_MILLI);
		long idleNanos = nowNanos - lastMeaningfulNanos;
		// Active only for idle time in [0, timeout); a last meaningful time later than now counts
		// as inactive.
		return idleNanos >= 0L && idleNanos < timeoutNanos;
	}

	static boolean isMeaningfulMovement(double deltaX, double deltaY, double deltaZ,
			boolean sameDimension, boolean eligible, boolean passenger) {
		if (!sameDimension || !eligible || passenger || !Double.isFinite(deltaX)
				|| !Double.isFinite(deltaY) || !Double.isFinite(deltaZ))
			return false;
		double distanceSquared = deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ;
		// Compares squared distances, so no square root is taken. A 0.2-block step (0.04 squared)
		// counts as neither movement nor a teleport.
		return Double.isFinite(distanceSquared)
				&& distanceSquared >= MINIMUM_MOVEMENT_DISTANCE_SQUARED
				&& distanceSquared <= MAXIMUM_MOVEMENT_DISTANCE_SQUARED;
	}

	static boolean isTeleportSizedMovement(double deltaX, double deltaY, double deltaZ) {
		// Non-finite deltas are classed as teleport-sized, while isMeaningfulMovement rejects them
		// as movement.
		if (!Double.isFinite(deltaX) || !Double.isFinite(deltaY) || !Double.isFinite(deltaZ))
			return true;
		double distanceSquared = deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ;
		return !Double.isFinite(distanceSquared) || distanceSquared > MAXIMUM_MOVEMENT_DISTANCE_SQUARED;
	}

	static long saturatedAdd(long left, long right) {
		if (right > 0L && left > Long.MAX_VALUE - right)
			return Long.MAX_VALUE;
		if (right < 0L && left < Long.MIN_VALUE - right)
			return Long.MIN_VALUE;
		return left + right;
	}

	static long saturatedSubtract(long left, long right) {
		// Negating Long.MIN_VALUE overflows, so this case is handled directly. For negative left,
		// left - right stays in range: -1 - Long.MIN_VALUE equals Long.MAX_VALUE.
		if (right == Long.MIN_VALUE)
			return left >= 0L ? Long.MAX_VALUE : left - right;
		return saturatedAdd(left, -right);
	}

	static long saturatedMultiply(long left, long right) {
		// Non-positive operands give 0, so a zero or negative limit converts to a zero nanosecond
		// allowance.
		if (left <= 0L || right <= 0L)
			return 0L;
		if (left > Long.MAX_VALUE / right)
			return Long.MAX_VALUE;
		return left * right;
	}
}
