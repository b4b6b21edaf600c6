/*
 * Tracks each online account's engagement on the server. Lifecycle hooks, server-confirmed actions
 * and a once-per-second sampler all feed one RuntimeSession per account UUID. flush advances the
 * session's activity clock and reports the elapsed time to EngagementRewardsService as active and
 * AFK intervals. All state is static and shared, including a size-capped map of repeat guards that
 * outlives sessions. Each entry point reads the epoch and monotonic clocks once and passes both
 * values down, so every flush and status change in one call uses the same instant.
 */
package net.mcreator.iceeramen.systems.engagement;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.mcreator.iceeramen.config.IceeRamenConfig;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.server.MinecraftServer;

public final class EngagementActivityTracker {
	/**
	 * One second on the monotonic clock; tick samples sessions at most this often.
	 */
	private static final long SAMPLE_INTERVAL_NANOS = 1_000_000_000L;
	/**
	 * Entries are replaced on login, removed on logout, and removed when tick no longer sees the
	 * account online.
	 */
	private static final Map<UUID, RuntimeSession> SESSIONS = new LinkedHashMap<>();
	private static final int MAX_RETAINED_REPEAT_GUARDS = 10_000;
	/**
	 * The constructor's third argument makes this map access-ordered, so its first key is the
	 * least recently fetched guard, which repeatGuard evicts once more than 10,000 guards are
	 * held. Guards are not removed on logout, so a relogging account keeps its repeat history.
	 */
	private static final LinkedHashMap<UUID, EngagementActionRepeatGuard> REPEAT_GUARDS = new LinkedHashMap<>(16, 0.75F, true);
	private static EngagementActivityClock clock = EngagementActivityClock.SYSTEM;
	/**
	 * False until the first shouldSample call, which samples at once and sets lastSampleNanos.
	 */
	private static boolean sampleClockAnchored;
	private static long lastSampleNanos;

	private EngagementActivityTracker() {}

	/**
	 * True only when the player passes isEligible, the session is bound to this exact player
	 * object, and activity is still within the configured inactivity timeout at the current
	 * monotonic time.
	 */
	public static boolean isActive(ServerPlayerEntity player) {
		if (!isEligible(player))
			return false;
		RuntimeSession session = SESSIONS.get(player.func_110124_au());
		return session != null && session.player == player
				&& session.activity.isActive(clock.monotonicNanos(), inactivityTimeoutMillis(), true);
	}

	/**
	 * Starts a fresh runtime session for the account. The time read at method entry is the
	 * boundary passed to the rewards service.
	 */
	public static void onLogin(ServerPlayerEntity player) {
		if (!isServerPlayer(player))
			return;
		long epochMillis = clock.epochMillis();
		long monotonicNanos = clock.monotonicNanos();
		UUID accountId = player.func_110124_au();
		// A session still held for this account is credited under its last eligibility before it
		// is replaced, so its time is reported rather than dropped.
		RuntimeSession displaced = SESSIONS.remove(accountId);
		if (displaced != null)
			flush(displaced, epochMillis, monotonicNanos, displaced.lastEligible);
		// The new session reuses the account's existing repeat guard.
		RuntimeSession session = new RuntimeSession(player, epochMillis, monotonicNanos, repeatGuard(accountId));
		SESSIONS.put(accountId, session);
		EngagementRewardsService.onLogin(player, epochMillis);
		EngagementRewardsService.reconcile(player);
		// Forced, so the starting status of not active and AFK is always sent.
		publish(session, false, true, true);
	}

	public static void onLogout(ServerPlayerEntity player) {
		if (!isServerPlayer(player))
			return;
		long epochMillis = clock.epochMillis();
		long monotonicNanos = clock.monotonicNanos();
		RuntimeSession session = SESSIONS.get(player.func_110124_au());
		// A session bound to a different player object for this account is left alone, and the
		// rewards service is not told of a logout.
		if (session != null && session.player != player)
			return;
		if (session != null) {
			// Time up to logout is credited first, then activity is paused and a final AFK status
			// is sent before the session is dropped. The rewards service hears of the logout even
			// when no session existed.
			flush(session, epochMillis, monotonicNanos, session.lastEligible);
			session.activity.pause();
			publish(session, false, true, false);
			SESSIONS.remove(player.func_110124_au());
		}
		EngagementRewardsService.onLogout(player, epochMillis);
	}

	/**
	 * Respawn may bring a new player object. An existing session is credited under its old
	 * eligibility and rebound, which pauses activity, and a missing session is created.
	 */
	public static void onRespawn(ServerPlayerEntity player) {
		if (!isServerPlayer(player))
			return;
		long epochMillis = clock.epochMillis();
		long monotonicNanos = clock.monotonicNanos();
		RuntimeSession session = SESSIONS.get(player.func_110124_au());
		if (session == null) {
			session = new RuntimeSession(player, epochMillis, monotonicNanos, repeatGuard(player.func_110124_au()));
			SESSIONS.put(player.func_110124_au(), session);
		} else {
			flush(session, epochMillis, monotonicNanos, session.lastEligible);
			session.rebind(player, epochMillis, monotonicNanos);
		}
		EngagementRewardsService.onLogin(player, epochMillis);
		EngagementRewardsService.reconcile(player);
		publish(session, false, true, true);
	}

	public static void onDimensionTransition(ServerPlayerEntity player) {
		// The baseline is re-captured in the new dimension, so the next sample compares positions
		// within that dimension and does not report a discontinuity.
		pauseAtLifecycleBoundary(player, true);
		if (isServerPlayer(player))
			EngagementRewardsService.reconcile(player);
	}

	public static void onUnavailable(ServerPlayerEntity player) {
		// Clears the movement baseline instead of re-capturing it, so the next observe only
		// captures the position and reports no movement.
		pauseAtLifecycleBoundary(player, false);
	}

	public static void recordSuccessfulServerAction(ServerPlayerEntity player) {
		recordSuccessfulServerAction(player, "custom", "server-confirmed");
	}

	public static void recordSuccessfulServerAction(ServerPlayerEntity player, String category, String evidence) {
		if (!isEligible(player))
			return;
		long epochMillis = clock.epochMillis();
		long monotonicNanos = clock.monotonicNanos();
		RuntimeSession session = sessionForLivePlayer(player, epochMillis, monotonicNanos);
		// sessionForLivePlayer may first create or rebind the session. Activity is renewed only
		// when the repeat guard accepts this category and evidence pair.
		if (session != null && session.repeatGuard.accept(category, evidence))
			renewForSuccessfulAction(session, epochMillis, monotonicNanos);
	}

	/**
	 * Combat success clears the repeat guard and renews activity without repeat filtering.
	 */
	public static void recordSuccessfulCombatAction(ServerPlayerEntity player) {
		if (!isEligible(player))
			return;
		long epochMillis = clock.epochMillis();
		long monotonicNanos = clock.monotonicNanos();
		RuntimeSession session = sessionForLivePlayer(player, epochMillis, monotonicNanos);
		if (session == null)
			return;
		session.repeatGuard.reset();
		renewForSuccessfulAction(session, epochMillis, monotonicNanos);
	}

	/**
	 * An inactive session first credits the gap under its last eligibility and then resumes, while
	 * an active one only renews its timer. Either way the session becomes eligible and publishes
	 * active and not AFK, and the send is skipped when that status is already published.
	 */
	private static void renewForSuccessfulAction(RuntimeSession session, long epochMillis, long monotonicNanos) {
		boolean wasActive = session.activity.isActive(monotonicNanos, inactivityTimeoutMillis(), true);
		if (!wasActive) {
			flush(session, epochMillis, monotonicNanos, session.lastEligible);
			session.activity.resume(monotonicNanos);
		} else {
			session.activity.renew(monotonicNanos);
		}
		session.lastEligible = true;
		publish(session, true, false, false);
	}

	/**
	 * Called with the server and does work at most about once per second. Each online server
	 * player gets a session, created or rebound as needed, is sampled and reported present. Any
	 * session whose account was not seen is then credited, reported as logged out and removed
	 * through the iterator, so the map is never changed outside its own iteration.
	 */
	public static void tick(MinecraftServer server) {
		if (server == null)
			return;
		long monotonicNanos = clock.monotonicNanos();
		if (!shouldSample(monotonicNanos))
			return;
		long epochMillis = clock.epochMillis();
		// An account listed more than once is only sampled once per tick.
		Set<UUID> online = new HashSet<>();
		for (ServerPlayerEntity player : server.func_184103_al().func_181057_v()) {
			if (!isServerPlayer(player))
				continue;
			UUID accountId = player.func_110124_au();
			if (!online.add(accountId))
				continue;
			RuntimeSession session = sessionForLivePlayer(player, epochMillis, monotonicNanos);
			if (session != null) {
				sample(session, epochMillis, monotonicNanos);
				EngagementRewardsService.onAuthenticatedPresence(player, epochMillis);
			}
		}
		Iterator<Map.Entry<UUID, RuntimeSession>> iterator = SESSIONS.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<UUID, RuntimeSession> entry = iterator.next();
			if (online.contains(entry.getKey()))
				continue;
			RuntimeSession orphan = entry.getValue();
			flush(orphan, epochMillis, monotonicNanos, orphan.lastEligible);
			EngagementRewardsService.onLogout(orphan.player, epochMillis);
			iterator.remove();
		}
	}

	/**
	 * Credits time up to now and publishes a paused AFK status for every session, but leaves the
	 * sessions in the map; clearRuntime empties it.
	 */
	public static void flushForShutdown() {
		long epochMillis = clock.epochMillis();
		long monotonicNanos = clock.monotonicNanos();
		for (RuntimeSession session : SESSIONS.values()) {
			flush(session, epochMillis, monotonicNanos, session.lastEligible);
			session.activity.pause();
			publish(session, false, true, false);
		}
	}

	/** Resets all static runtime state. */
	public static void clearRuntime() {
		SESSIONS.clear();
		REPEAT_GUARDS.clear();
		sampleClockAnchored = false;
		lastSampleNanos = 0L;
		clock = EngagementActivityClock.SYSTEM;
	}

	/**
	 * Acts only on the session bound to this exact player object. Time up to now is credited under
	 * the previous eligibility, then activity is paused and re-anchored at these clock values and
	 * marked ineligible.
	 */
	private static void pauseAtLifecycleBoundary(ServerPlayerEntity player, boolean resetMovement) {
		if (!isServerPlayer(player))
			return;
		long epochMillis = clock.epochMillis();
		long monotonicNanos = clock.monotonicNanos();
		RuntimeSession session = SESSIONS.get(player.func_110124_au());
		if (session == null || session.player != player)
			return;
		flush(session, epochMillis, monotonicNanos, session.lastEligible);
		session.activity.pauseAndReanchor(epochMillis, monotonicNanos);
		session.lastEligible = false;
		if (resetMovement)
			session.movement.capture(player);
		else
			session.movement.clear();
		publish(session, false, true, false);
	}

	/**
	 * Returns the account's session. A missing session is created with a login, a reconcile and a
	 * forced publish. A session bound to another player object is credited, rebound and given the
	 * same login steps.
	 */
	private static RuntimeSession sessionForLivePlayer(ServerPlayerEntity player, long epochMillis,
			long monotonicNanos) {
		UUID accountId = player.func_110124_au();
		RuntimeSession session = SESSIONS.get(accountId);
		if (session == null) {
			session = new RuntimeSession(player, epochMillis, monotonicNanos, repeatGuard(accountId));
			SESSIONS.put(accountId, session);
			EngagementRewardsService.onLogin(player, epochMillis);
			EngagementRewardsService.reconcile(player);
			publish(session, false, true, true);
		} else if (session.player != player) {
			flush(session, epochMillis, monotonicNanos, session.lastEligible);
			session.rebind(player, epochMillis, monotonicNanos);
			EngagementRewardsService.onLogin(player, epochMillis);
			EngagementRewardsService.reconcile(player);
			publish(session, false, true, true);
		}
		return session;
	}

	/**
	 * An ineligible player or a discontinuity credits the interval as ineligible, pauses activity,
	 * re-captures the baseline and publishes AFK. Otherwise the interval is credited as eligible,
	 * and meaningful movement renews activity and resets the repeat guard. The status then follows
	 * the timeout, so active=false publishes afk=true.
	 */
	private static void sample(RuntimeSession session, long epochMillis, long monotonicNanos) {
		ServerPlayerEntity player = session.player;
		boolean eligible = isEligible(player);
		MovementResult movement = eligible ? session.movement.observe(player) : MovementResult.UNAVAILABLE;
		if (!eligible || movement == MovementResult.DISCONTINUITY) {
			flush(session, epochMillis, monotonicNanos, false);
			session.activity.pause();
			session.lastEligible = false;
			session.movement.capture(player);
			publish(session, false, true, false);
			return;
		}
		flush(session, epochMillis, monotonicNanos, true);
		if (movement == MovementResult.MEANINGFUL) {
			session.activity.renew(monotonicNanos);
			session.repeatGuard.reset();
		}
		session.lastEligible = true;
		boolean active = session.activity.isActive(monotonicNanos, inactivityTimeoutMillis(), true);
		publish(session, active, !active, false);
	}

	/**
	 * Advances the activity session to now and splits the elapsed time. For example, 5,000 ms
	 * elapsed with 3,000 ms active records a 3,000 ms active interval with its epoch start and
	 * end, plus 2,000 ms of AFK. Zero amounts are not reported.
	 */
	private static void flush(RuntimeSession session, long epochMillis, long monotonicNanos, boolean eligible) {
		EngagementActivitySession.AdvanceResult result = session.activity.advance(epochMillis, monotonicNanos,
				inactivityTimeoutMillis(), maximumCreditableIntervalMillis(), eligible);
		if (result.activeMillis > 0L)
			EngagementRewardsService.recordActiveInterval(session.player, result.activeStartEpochMillis,
					result.activeEndEpochMillis, result.activeMillis);
		long afkMillis = result.elapsedMillis - result.activeMillis;
		if (afkMillis > 0L)
			EngagementRewardsService.recordAfkInterval(session.player, afkMillis);
	}

	/**
	 * Sends only when nothing has been published yet, the status differs from the last one sent,
	 * or force is set; rebind clears published so the next call always sends.
	 */
	private static void publish(RuntimeSession session, boolean active, boolean afk, boolean force) {
		if (!force && session.published && session.publishedActive == active && session.publishedAfk == afk)
			return;
		EngagementRewardsService.setRuntimeStatus(session.player, active, afk);
		session.published = true;
		session.publishedActive = active;
		session.publishedAfk = afk;
	}

	/**
	 * Example: anchored at 5.0 s, a call at 5.4 s returns false, and a call at 6.0 s returns true
	 * and moves the anchor to 6.0 s.
	 */
	private static boolean shouldSample(long nowNanos) {
		if (!sampleClockAnchored) {
			sampleClockAnchored = true;
			lastSampleNanos = nowNanos;
			return true;
		}
		long elapsed = nowNanos - lastSampleNanos;
		if (elapsed < 0L || elapsed >= SAMPLE_INTERVAL_NANOS) {
			// A full interval or a backward jump re-anchors the sample clock.
			lastSampleNanos = nowNanos;
			return true;
		}
		return false;
	}

	private static boolean isServerPlayer(ServerPlayerEntity player) {
		return player != null && player.field_70170_p != null && !player.field_70170_p.field_72995_K;
	}

	/**
	 * Adds further checks on the player to isServerPlayer; isActive, both action recorders and
	 * sample gate on it.
	 */
	private static boolean isEligible(ServerPlayerEntity player) {
		return isServerPlayer(player) && player.field_71135_a != null && !player.field_70128_L && player.func_70089_S()
				&& !player.func_175149_v();
	}

	private static long inactivityTimeoutMillis() {
		// Read from the config on each call, so a changed timeout applies at the next check.
		return IceeRamenConfig.getEngagementRewardsConfig().getAfkTimeoutMillis();
	}

	private static long maximumCreditableIntervalMillis() {
		return IceeRamenConfig.getEngagementRewardsConfig().getMaxCreditableIntervalMillis();
	}

	/**
	 * Fetching an existing guard counts as an access and moves it to the back of the order. A new
	 * guard is appended, and while more than 10,000 are held, guards are removed from the front.
	 */
	private static EngagementActionRepeatGuard repeatGuard(UUID accountId) {
		EngagementActionRepeatGuard guard = REPEAT_GUARDS.get(accountId);
		if (guard == null) {
			guard = new EngagementActionRepeatGuard();
			REPEAT_GUARDS.put(accountId, guard);
			while (REPEAT_GUARDS.size() > MAX_RETAINED_REPEAT_GUARDS) {
				UUID eldest = REPEAT_GUARDS.keySet().iterator().next();
				REPEAT_GUARDS.remove(eldest);
			}
		}
		return guard;
	}

	private enum MovementResult {
		/**
		 * MEANINGFUL renews activity, DISCONTINUITY pauses it, and UNAVAILABLE stands in for
		 * ineligible players in sample.
		 */
		NONE, MEANINGFUL, DISCONTINUITY, UNAVAILABLE
	}

	/**
	 * Holds the last captured dimension and position; present stays false until a capture and
	 * returns to false after clear.
	 */
	private static final class MovementBaseline {
		private boolean present;
		private String dimension;
		private double x;
		private double y;
		private double z;

		/**
		 * The first call after clear only captures. A changed dimension or a teleport-sized delta
		 * is a discontinuity. A NONE result from small movement leaves the baseline unchanged, so
		 * small moves add up until they count as meaningful.
		 */
		private MovementResult observe(ServerPlayerEntity player) {
			if (!present) {
				capture(player);
				return MovementResult.NONE;
			}
			String currentDimension = dimension(player);
			boolean sameDimension = currentDimension.equals(dimension);
			double deltaX = player.func_226277_ct_() - x;
			double deltaY = player.func_226278_cu_() - y;
			double deltaZ = player.func_226281_cx_() - z;
			if (!sameDimension || EngagementActivityPolicy.isTeleportSizedMovement(deltaX, deltaY, deltaZ)) {
				capture(player);
				return MovementResult.DISCONTINUITY;
			}
			if (player.func_184218_aH()) {
				// While riding, the baseline follows the player without counting the movement.
				capture(player);
				return MovementResult.NONE;
			}
			if (EngagementActivityPolicy.isMeaningfulMovement(deltaX, deltaY, deltaZ, true, true, false)) {
				capture(player);
				return MovementResult.MEANINGFUL;
			}
			return MovementResult.NONE;
		}

		private void capture(ServerPlayerEntity player) {
			// A player without a world clears the baseline instead of capturing one.
			if (player == null || player.field_70170_p == null) {
				clear();
				return;
			}
			present = true;
			dimension = dimension(player);
			x = player.func_226277_ct_();
			y = player.func_226278_cu_();
			z = player.func_226281_cx_();
		}

		private void clear() {
			present = false;
			dimension = "";
			x = 0.0D;
			y = 0.0D;
			z = 0.0D;
		}

		private static String dimension(ServerPlayerEntity player) {
			return player.field_70170_p.func_234923_W_().func_240901_a_().toString();
		}
	}

	/**
	 * Per-account state: the current player object, its activity clock, movement baseline and
	 * repeat guard, the eligibility used for the next lifecycle flush, and the last published
	 * status.
	 */
	private static final class RuntimeSession {
		private ServerPlayerEntity player;
		private final EngagementActivitySession activity;
		private final MovementBaseline movement = new MovementBaseline();
		private final EngagementActionRepeatGuard repeatGuard;
		private boolean lastEligible;
		private boolean published;
		private boolean publishedActive;
		private boolean publishedAfk;

		private RuntimeSession(ServerPlayerEntity player, long epochMillis, long monotonicNanos,
				EngagementActionRepeatGuard repeatGuard) {
			this.player = player;
			this.repeatGuard = repeatGuard;
			this.activity = new EngagementActivitySession(epochMillis, monotonicNanos);
			this.movement.capture(player);
		}

		/**
		 * Swaps in the new player object, pauses and re-anchors activity, re-captures the
		 * baseline, and clears published so the next publish always sends.
		 */
		private void rebind(ServerPlayerEntity replacement, long epochMillis, long monotonicNanos) {
			player = replacement;
			activity.pauseAndReanchor(epochMillis, monotonicNanos);
			movement.capture(replacement);
			lastEligible = false;
			published = false;
		}
	}
}
