/*
 * Turns saved remaining ticks into an absolute deadline, clamped to 0 to 100 ticks and saturating
 * at Long.MAX_VALUE instead of overflowing.
 */
package net.mcreator.iceeramen.entity.kurama;

final class KuramaBossPersistenceBounds {
	private KuramaBossPersistenceBounds() {
	}

	static long restoreUnreachableTargetDeadline(long currentGameTime, long persistedRemainingTicks) {
		long boundedRemaining = Math.max(0L, Math.min(100L, persistedRemainingTicks));
		if (currentGameTime > Long.MAX_VALUE - boundedRemaining)
			return Long.MAX_VALUE;
		return currentGameTime + boundedRemaining;
	}
}
