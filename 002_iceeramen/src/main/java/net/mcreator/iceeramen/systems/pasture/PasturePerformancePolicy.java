package net.mcreator.iceeramen.systems.pasture;

import java.util.UUID;

/**
 * Pure policy for spreading and rate-limiting pasture work.
 *
 * <p>The gameplay state still decides <em>what</em> is true.  This class only
 * decides <em>when</em> it should be checked, mutated, or transmitted.
 * Pasture identifiers provide deterministic staggering, so different pastures
 * fall on different ticks.</p>
 */
final class PasturePerformancePolicy {
	/**
	 * These intervals are in game ticks at 20 per second, so 5L * 20L is five seconds.
	 */
	static final long PRODUCTION_RECONCILE_INTERVAL_TICKS = 5L * 20L;
	static final long RECEIVER_VALIDATION_INTERVAL_TICKS = 5L * 20L;
	static final long RECEIVER_DUPLICATE_AUDIT_INTERVAL_TICKS = 60L * 20L;
	static final long LIVESTOCK_AUDIT_INTERVAL_TICKS = 60L * 20L;
	static final long LIVESTOCK_ENTITY_VALIDATION_INTERVAL_TICKS = 10L * 20L;
	static final long LOAD_RECONCILE_MAX_DELAY_TICKS = 10L * 20L;
	static final long DEFERRED_RETRY_TICKS = 5L * 20L;
	static final long MANAGEMENT_VALIDATION_INTERVAL_TICKS = 10L;
	static final long INTERACTION_VALIDATION_INTERVAL_TICKS = 5L;
	static final long MANAGEMENT_KEEPALIVE_SNAPSHOT_TICKS = 5L * 20L;
	static final long MANAGEMENT_REQUEST_INTERVAL_TICKS = 1L;
	static final long INTERACTION_REQUEST_INTERVAL_TICKS = 5L;
	static final long RECOVERY_AUDIT_INTERVAL_TICKS = 20L;

	private PasturePerformancePolicy() {}

	/**
	 * True once per interval, on the tick whose remainder matches this id's offset. Null ids,
	 * negative ticks and non-positive intervals never match.
	 */
	static boolean isStaggeredTick(UUID id, long gameTick, long interval) {
		if (id == null || gameTick < 0L || interval <= 0L)
			return false;
		return Math.floorMod(gameTick, interval) == staggerOffset(id, interval);
	}

	/**
	 * Result lies in 1..maximumDelay and is never 0. For example, a maximum of 200 gives 1 to 200.
	 */
	static long initialDelay(UUID id, long maximumDelay) {
		if (id == null || maximumDelay <= 0L)
			return 1L;
		return 1L + staggerOffset(id, maximumDelay);
	}

	static boolean shouldTickRaid(PastureRaidPhase phase, boolean hasHostileSession, long gameTick,
			long phaseEndsAtGameTick, UUID pastureId) {
		// A negative phase end means no deadline is set, so VULNERABLE and RECOVERING will not
		// fire on time alone.
		if (phase == null || gameTick < 0L)
			return false;
		switch (phase) {
			case IDLE:
				return hasHostileSession;
			case CAPTURING:
				return true;
			case VULNERABLE:
				return phaseEndsAtGameTick >= 0L && gameTick >= phaseEndsAtGameTick;
			case RECOVERING:
				// RECOVERING also gets a staggered audit every 20 ticks, even before its phase
				// ends.
				return phaseEndsAtGameTick >= 0L && gameTick >= phaseEndsAtGameTick
						|| isStaggeredTick(pastureId, gameTick, RECOVERY_AUDIT_INTERVAL_TICKS);
			default:
				return false;
		}
	}

	/**
	 * Sends the management snapshot on a revision change, when nothing has been
	 * sent yet, or as a five-second keepalive.
	 */
	static boolean shouldSendManagementSnapshot(long gameTick, long currentRevision, long lastSentRevision,
			long lastSentTick) {
		return currentRevision != lastSentRevision || lastSentTick < 0L
				|| gameTick - lastSentTick >= MANAGEMENT_KEEPALIVE_SNAPSHOT_TICKS;
	}

	static boolean shouldAcceptRequest(long gameTick, long lastAcceptedTick, long interval) {
		if (gameTick < 0L || interval <= 0L)
			return false;
		// A tick earlier than the last accepted one means the clock went backwards. The request is
		// accepted so a stale stamp cannot block requests.
		return lastAcceptedTick < 0L || gameTick < lastAcceptedTick
				|| gameTick - lastAcceptedTick >= interval;
	}

	private static long staggerOffset(UUID id, long interval) {
		// floorMod keeps the offset in [0, interval) even when the mixed value is negative.
		long mixed = id.getMostSignificantBits() ^ Long.rotateLeft(id.getLeastSignificantBits(), 23)
				^ 0x9E3779B97F4A7C15L;
		return Math.floorMod(mixed, interval);
	}
}
