/*
 * Holds the client's view of pasture state that arrives as NBT payloads: per-pasture GUI
 * snapshots, short-lived notices, at most one raid card and at most one interaction session.
 * Packets enter through acceptSnapshot, acceptNotice and acceptSession, which decode them, drop
 * stale or duplicate data and store what remains; callers then read it through the getters. One
 * lock guards all static state, and the calls to PastureClientActions are made outside it.
 * invalidatePasture, invalidateManagementSession and clear remove state, and clear also resets
 * PastureClientActions.
 */
package net.mcreator.iceeramen.client.pasture;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundNBT;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class PastureClientState {
	/**
	 * Single monitor for every static collection and the three fields below; pruneLocked relies on
	 * callers already holding it.
	 */
	private static final Object LOCK = new Object();
	/**
	 * Cap on cached snapshots; once reached, adding a new pasture evicts the earliest inserted
	 * entry.
	 */
	private static final int MAX_SNAPSHOTS = 16;
	/**
	 * Cap on stored notices; extra ones drop from the tail, which is the oldest end.
	 */
	private static final int MAX_NOTICES = 4;
	private static final long MAX_NOTICE_DURATION_MS = 30000L;
	/**
	 * Insertion-ordered, so the first key is the earliest added pasture; putting an existing key
	 * again keeps its original position.
	 */
	private static final Map<UUID, PastureGuiSnapshot> SNAPSHOTS = new LinkedHashMap<>();
	/**
	 * Newest notice at the head.
	 */
	private static final Deque<PastureNotice> NOTICES = new ArrayDeque<>();
	/**
	 * Maps a dedupe key to the expiry time in ms of the notice that set it; a repeated key is
	 * ignored until that time passes.
	 */
	private static final Map<String, Long> NOTICE_DEDUPE = new HashMap<>();
	/**
	 * Per pasture, the last management session id that a notice reported closed; a later close
	 * overwrites it.
	 */
	private static final Map<UUID, UUID> CLOSED_MANAGEMENT_SESSIONS = new HashMap<>();

	/**
	 * Most recently accepted snapshot across all pastures, or null after it is invalidated.
	 */
	private static PastureGuiSnapshot latestSnapshot;
	private static RaidCard activeRaid;
	private static InteractionSession activeSession;

	private PastureClientState() {
	}

	/**
	 * Lets PastureClientActions see the action result first, then stores the snapshot unless the
	 * cache already holds a newer one for the same pasture; in that case the cached one is
	 * returned and latestSnapshot is left unchanged.
	 */
	public static PastureGuiSnapshot acceptSnapshot(CompoundNBT payload) {
		PastureGuiSnapshot decoded = PastureGuiSnapshot.decode(payload);
		PastureGuiSnapshot.ActionResult actionResult = decoded.getActionResult();
		boolean actionAccepted = PastureClientActions.acceptActionResult(actionResult);
		// This runs before the staleness check, so once the ended session's snapshot is removed,
		// prior is null and the new snapshot is stored whatever its revisions.
		if (actionAccepted && actionResult.isTerminalSession()) {
			invalidateManagementSession(actionResult.getPastureId(), actionResult.getManagementSessionId());
		}
		synchronized (LOCK) {
			PastureGuiSnapshot prior = SNAPSHOTS.get(decoded.getPastureId());
			if (prior != null && isOlderSnapshot(decoded, prior)) {
				return prior;
			}
			// Eviction happens only for a new pasture; refreshing an existing pasture at 16
			// entries keeps all the others.
			if (SNAPSHOTS.size() >= MAX_SNAPSHOTS && !SNAPSHOTS.containsKey(decoded.getPastureId())) {
				UUID oldest = SNAPSHOTS.keySet().iterator().next();
				SNAPSHOTS.remove(oldest);
			}
			SNAPSHOTS.put(decoded.getPastureId(), decoded);
			latestSnapshot = decoded;
			return decoded;
		}
	}

	public static PastureGuiSnapshot getSnapshot(UUID pastureId) {
		synchronized (LOCK) {
			return pastureId == null ? null : SNAPSHOTS.get(pastureId);
		}
	}

	public static PastureGuiSnapshot getLatestSnapshot() {
		synchronized (LOCK) {
			return latestSnapshot;
		}
	}

	public static void invalidatePasture(UUID pastureId) {
		if (pastureId == null) {
			return;
		}
		synchronized (LOCK) {
			PastureGuiSnapshot removed = SNAPSHOTS.remove(pastureId);
			// The second test also clears latestSnapshot when it belongs to this pasture but was
			// already evicted from SNAPSHOTS, which leaves removed null.
			if (latestSnapshot == removed
					|| (latestSnapshot != null && pastureId.equals(latestSnapshot.getPastureId()))) {
				latestSnapshot = null;
			}
			if (activeRaid != null && pastureId.equals(activeRaid.getPastureId())) {
				activeRaid = null;
			}
			if (activeSession != null && pastureId.equals(activeSession.getPastureId())) {
				activeSession = null;
			}
			// Dedupe entries are kept, so a repeat of a dropped notice stays suppressed until its
			// original expiry.
			CLOSED_MANAGEMENT_SESSIONS.remove(pastureId);
			NOTICES.removeIf(notice -> pastureId.equals(notice.getPastureId()));
		}
	}

	/**
	 * Removes the cached snapshot only while it still belongs to the given management session; a
	 * snapshot that has moved on to another session is kept. Raid, session and notices are not
	 * touched.
	 */
	public static void invalidateManagementSession(UUID pastureId, UUID managementSessionId) {
		if (pastureId == null || managementSessionId == null) {
			return;
		}
		synchronized (LOCK) {
			PastureGuiSnapshot current = SNAPSHOTS.get(pastureId);
			if (current == null || !managementSessionId.equals(current.getManagementSessionId())) {
				return;
			}
			SNAPSHOTS.remove(pastureId);
			if (latestSnapshot == current) {
				latestSnapshot = null;
			}
		}
	}

	/**
	 * Compares management revision, then revision, then session generation, and the first field
	 * that differs decides; e.g. candidate (2, 9, 1) against current (3, 0, 0) is older because 2
	 * < 3, despite its higher revision. On a full tie, a candidate without a management session is
	 * older than a current one that has one, unless it carries a terminal-session result.
	 */
	private static boolean isOlderSnapshot(PastureGuiSnapshot candidate, PastureGuiSnapshot current) {
		if (candidate.getManagementRevision() != current.getManagementRevision()) {
			return candidate.getManagementRevision() < current.getManagementRevision();
		}
		if (candidate.getRevision() != current.getRevision()) {
			return candidate.getRevision() < current.getRevision();
		}
		if (candidate.getManagementSessionGeneration() != current.getManagementSessionGeneration()) {
			return candidate.getManagementSessionGeneration() < current.getManagementSessionGeneration();
		}
		if (current.hasManagementSession() && !candidate.hasManagementSession()) {
			PastureGuiSnapshot.ActionResult result = candidate.getActionResult();
			return result == null || !result.isTerminalSession();
		}
		return false;
	}

	/**
	 * A notice packet may carry an action result, a management-session close, a raid clear or
	 * persistent raid update, and visible text; each part is applied on its own. A null payload
	 * throws instead of returning.
	 */
	public static void acceptNotice(CompoundNBT payload) {
		if (payload == null) {
			throw new IllegalArgumentException("Pasture notice is missing.");
		}
		PastureGuiSnapshot.ActionResult actionResult = PastureGuiSnapshot.decodeActionResult(payload);
		boolean actionAccepted = PastureClientActions.acceptActionResult(actionResult);
		if (actionAccepted && actionResult.isTerminalSession()) {
			invalidateManagementSession(actionResult.getPastureId(), actionResult.getManagementSessionId());
		}
		// The first key present wins; a malformed string gives null, and the notice is then
		// treated as global.
		UUID pastureId = readOptionalUuid(payload, "pasture_id", "facility_id", "pastureId", "facilityId");
		boolean managementClosed = readBoolean(payload, "management_closed");
		UUID closedManagementSession = managementClosed
				? readOptionalUuid(payload, "management_session", "managementSession")
				: null;
		if (managementClosed && pastureId != null && closedManagementSession != null) {
			invalidateManagementSession(pastureId, closedManagementSession);
			synchronized (LOCK) {
				// Kept so isManagementSessionClosed can still answer after the snapshot itself is
				// gone.
				CLOSED_MANAGEMENT_SESSIONS.put(pastureId, closedManagementSession);
			}
		}
		boolean clearRaid = readBoolean(payload, "clear");
		boolean persistentRaid = readBoolean(payload, "persistent");
		// Only a title or message string creates a notice; without one the packet affects raid
		// state alone.
		boolean hasVisibleText = payload.func_150297_b("title", 8) || payload.func_150297_b("message", 8);
		// Decoded outside the lock with its own clock reading, so its start time can differ
		// slightly from now below.
		PastureNotice notice = hasVisibleText ? PastureNotice.decode(payload, pastureId, System.currentTimeMillis()) : null;
		synchronized (LOCK) {
			long now = System.currentTimeMillis();
			pruneLocked(now);
			// A clear without a pasture id clears whatever raid is shown; with an id it clears
			// only that pasture's raid.
			if (clearRaid && (activeRaid == null || pastureId == null || activeRaid.getPastureId().equals(pastureId))) {
				activeRaid = null;
			}
			// A clear beats persistent in the same packet; the phase defaults to CAPTURING and is
			// cut to 24 characters before upper-casing.
			if (persistentRaid && !clearRaid && pastureId != null) {
				String phase = clean(readString(payload, "raid_phase"), "CAPTURING", 24).toUpperCase(Locale.ROOT);
				activeRaid = RaidCard.decode(payload, pastureId, phase);
			}
			if (notice == null) {
				return;
			}
			// E.g. key k stored with expiry 5000: the same key at 4000 is dropped, while at 5000
			// or later pruneLocked has already removed the entry and the notice shows again.
			Long duplicateUntil = NOTICE_DEDUPE.get(notice.getDedupeKey());
			if (duplicateUntil != null && duplicateUntil > now) {
				return;
			}
			NOTICE_DEDUPE.put(notice.getDedupeKey(), notice.getExpiresAtMs());
			// Newest first; when a fifth notice arrives, the oldest at the tail is removed.
			NOTICES.addFirst(notice);
			while (NOTICES.size() > MAX_NOTICES) {
				NOTICES.removeLast();
			}
		}
	}

	/**
	 * Drops expired notices, then returns a read-only copy, newest first, that later changes to
	 * the deque do not affect.
	 */
	public static List<PastureNotice> getVisibleNotices(long nowMs) {
		synchronized (LOCK) {
			pruneLocked(nowMs);
			return Collections.unmodifiableList(new ArrayList<>(NOTICES));
		}
	}

	/**
	 * Packets with a sequence, a mode string or a complete flag drive the interaction session; all
	 * others drive the raid card. A missing active flag counts as active, and the state defaults
	 * to ACTIVE.
	 */
	public static void acceptSession(CompoundNBT payload) {
		if (payload == null) {
			return;
		}
		boolean interactionPacket = containsNumeric(payload, "sequence")
				|| payload.func_150297_b("mode", 8)
				|| containsNumeric(payload, "complete");
		boolean hasActive = containsNumeric(payload, "active");
		boolean active = !hasActive || payload.func_74767_n("active");
		UUID pastureId = readOptionalUuid(payload,
				"pasture_id", "facility_id", "pastureId", "facilityId", "id");
		String state = clean(readString(payload, "state"), "ACTIVE", 24).toUpperCase(Locale.ROOT);
		boolean complete = readBoolean(payload, "complete");
		// Only interaction packets can be terminal: inactive, complete, or state IDLE, CANCELLED
		// or CANCELED.
		boolean terminal = interactionPacket
				&& (!active
						|| complete
						|| "IDLE".equals(state)
						|| "CANCELLED".equals(state)
						|| "CANCELED".equals(state));
		boolean hasSequence = containsNumeric(payload, "sequence");
		int sequence = hasSequence ? payload.func_74762_e("sequence") : 0;
		// PastureClientInteraction learns of the end before any validation below, even with a null
		// pasture id; its answer decides whether the shown session may be cleared.
		boolean acknowledged = terminal && hasSequence
				&& PastureClientInteraction.acknowledgeInactiveSession(pastureId, sequence);
		// Interaction packets need a pasture id and a positive sequence; raid packets need only
		// the pasture id.
		if (interactionPacket && (pastureId == null || !hasSequence || sequence <= 0)) {
			return;
		}
		if (pastureId == null) {
			return;
		}
		synchronized (LOCK) {
			if (interactionPacket) {
				boolean displayedMatch = activeSession != null
						&& activeSession.getPastureId().equals(pastureId)
						&& activeSession.getSequence() == sequence;
				// An end is applied when the tracker acknowledged it or when it matches the shown
				// pasture and sequence; otherwise it belongs to another session and is ignored.
				if (terminal) {
					if (!acknowledged && !displayedMatch) {
						return;
					}
					activeSession = null;
					return;
				}
				// Progress updates count only for the session that PastureClientInteraction
				// reports as active.
				if (!PastureClientInteraction.matchesActiveSession(pastureId, sequence)) {
					return;
				}
				InteractionSession decoded = InteractionSession.decode(payload, pastureId, state);
				// For the same pasture and sequence, a lower revision is stale and dropped; an
				// equal revision replaces the shown one.
				if (activeSession != null
						&& activeSession.getPastureId().equals(pastureId)
						&& activeSession.getSequence() == sequence
						&& decoded.getRevision() < activeSession.getRevision()) {
					return;
				}
				activeSession = decoded;
				return;
			}
			// An inactive or IDLE raid packet removes the raid card only if that card belongs to
			// this pasture; any other state replaces the card.
			if (!active || "IDLE".equals(state)) {
				if (activeRaid == null || activeRaid.getPastureId().equals(pastureId)) {
					activeRaid = null;
				}
				return;
			}
			activeRaid = RaidCard.decode(payload, pastureId, state);
		}
	}

	public static RaidCard getActiveRaid() {
		synchronized (LOCK) {
			return activeRaid;
		}
	}

	public static InteractionSession getActiveSession() {
		synchronized (LOCK) {
			return activeSession;
		}
	}

	/**
	 * True only for the latest closed session of that pasture; an earlier closed id for the same
	 * pasture gives false.
	 */
	public static boolean isManagementSessionClosed(UUID pastureId, UUID managementSessionId) {
		if (pastureId == null || managementSessionId == null) {
			return false;
		}
		synchronized (LOCK) {
			return managementSessionId.equals(CLOSED_MANAGEMENT_SESSIONS.get(pastureId));
		}
	}

	/**
	 * Prunes first so that expired notices do not count as content.
	 */
	public static boolean hasVisibleContent(long nowMs) {
		synchronized (LOCK) {
			pruneLocked(nowMs);
			return activeRaid != null || activeSession != null || !NOTICES.isEmpty();
		}
	}

	/**
	 * Resets all static state under the lock, then resets PastureClientActions outside it.
	 */
	public static void clear() {
		synchronized (LOCK) {
			SNAPSHOTS.clear();
			NOTICES.clear();
			NOTICE_DEDUPE.clear();
			CLOSED_MANAGEMENT_SESSIONS.clear();
			latestSnapshot = null;
			activeRaid = null;
			activeSession = null;
		}
		PastureClientActions.clear();
	}

	/**
	 * The caller must hold LOCK. Entries whose time is at or before nowMs are removed.
	 */
	private static void pruneLocked(long nowMs) {
		NOTICES.removeIf(notice -> notice.getExpiresAtMs() <= nowMs);
		NOTICE_DEDUPE.entrySet().removeIf(entry -> entry.getValue() <= nowMs);
	}

	public enum Severity {
		INFO, WARNING, DANGER, SUCCESS;

		/**
		 * Null or unknown names give INFO; input is trimmed and upper-cased first, so " warning "
		 * parses to WARNING.
		 */
		private static Severity parse(String value) {
			if (value == null) {
				return INFO;
			}
			try {
				return Severity.valueOf(value.trim().toUpperCase(Locale.ROOT));
			} catch (IllegalArgumentException ignored) {
				return INFO;
			}
		}
	}

	/**
	 * Immutable notice with wall-clock start and expiry times in ms.
	 */
	public static final class PastureNotice {
		private final String dedupeKey;
		private final UUID pastureId;
		private final Severity severity;
		private final String title;
		private final String message;
		private final String location;
		private final long startedAtMs;
		private final long expiresAtMs;

		private PastureNotice(String dedupeKey, UUID pastureId, Severity severity, String title, String message,
				String location, long startedAtMs, long expiresAtMs) {
			this.dedupeKey = dedupeKey;
			this.pastureId = pastureId;
			this.severity = severity;
			this.title = title;
			this.message = message;
			this.location = location;
			this.startedAtMs = startedAtMs;
			this.expiresAtMs = expiresAtMs;
		}

		private static PastureNotice decode(CompoundNBT payload, UUID pastureId, long nowMs) {
			String title = clean(readString(payload, "title"), "PASTURE", 48);
			String message = clean(readString(payload, "message", "body"), "", 140);
			String event = clean(readString(payload, "notice_id", "noticeId", "event"), "", 80);
			long revision = clamp(readLong(payload, "revision"), 0L, Long.MAX_VALUE);
			// Without an event id, identical text for the same pasture, or globally, counts as one
			// notice; with one, each new revision of the event counts as a new notice.
			String dedupe = event.isEmpty()
					? (pastureId == null ? "global" : pastureId.toString()) + "|" + title + "|" + message
					: event + "|" + revision;
			long requested = readLong(payload, "duration_ticks", "durationTicks");
			// Missing or non-positive durations default to 100 ticks, and others are clamped to
			// 20..600 ticks at 50 ms each; e.g. 100 ticks gives 5000 ms, and a requested 1000
			// becomes 600, which gives 30000 ms.
			long durationTicks = requested <= 0L ? 100L : clamp(requested, 20L, 600L);
			return new PastureNotice(dedupe, pastureId, Severity.parse(readString(payload, "severity")),
					title, message, clean(readString(payload, "location"), "", 48), nowMs,
					nowMs + durationTicks * 50L);
		}

		public String getDedupeKey() { return dedupeKey; }
		public UUID getPastureId() { return pastureId; }
		public UUID getFacilityId() { return pastureId; }
		public Severity getSeverity() { return severity; }
		public String getTitle() { return title; }
		public String getMessage() { return message; }
		public String getLocation() { return location; }
		public long getStartedAtMs() { return startedAtMs; }
		public long getExpiresAtMs() { return expiresAtMs; }
	}

	/**
	 * Immutable raid summary with progress normalised to 0..1.
	 */
	public static final class RaidCard {
		private final UUID pastureId;
		private final String ownerName;
		private final String attackingVillage;
		private final String location;
		private final String state;
		private final double progress;
		private final long remainingTicks;
		private final double health;
		private final double maxHealth;

		private RaidCard(UUID pastureId, String ownerName, String attackingVillage, String location,
				String state, double progress, long remainingTicks, double health, double maxHealth) {
			this.pastureId = pastureId;
			this.ownerName = ownerName;
			this.attackingVillage = attackingVillage;
			this.location = location;
			this.state = state;
			this.progress = progress;
			this.remainingTicks = remainingTicks;
			this.health = health;
			this.maxHealth = maxHealth;
		}

		private static RaidCard decode(CompoundNBT payload, UUID pastureId, String state) {
			// At least 1, so health always has a positive upper bound to clamp against.
			double maxHealth = Math.max(1.0D, readDouble(payload, "max_health", "maxHealth"));
			double progress = readDouble(payload, "progress", "capture_progress", "captureProgress");
			long requiredTicks = readLong(payload, "required_ticks", "capture_required_ticks", "captureRequiredTicks");
			long progressTicks = readLong(payload, "progress_ticks", "capture_ticks", "captureTicks");
			// A positive tick count overrides the fractional progress field.
			if (progressTicks > 0) {
				progress = progressTicks;
			}
			// Values above 1 are read as ticks and divided by the required ticks; e.g. 150 ticks
			// with no required value while CAPTURING uses 300 and gives 0.5, while any other state
			// gives 0.
			if (progress > 1.0D) {
				if (requiredTicks <= 0 && "CAPTURING".equals(state)) {
					// Default capture length when the payload gives none.
					requiredTicks = 300L;
				}
				progress = requiredTicks <= 0 ? 0.0D : progress / requiredTicks;
			}
			// Strings fall back to Unknown or empty and are cut to 48 characters; remaining ticks
			// stay within 0..72000, and non-finite numbers become the lower bound.
			return new RaidCard(pastureId,
					clean(readString(payload, "owner_name", "owner_village", "ownerVillage"), "Unknown", 48),
					clean(readString(payload, "attacking_village", "attackingVillage", "captured_village"),
							"Unknown", 48),
					clean(readString(payload, "location"), "", 48),
					state,
					clampFinite(progress, 0.0D, 1.0D),
					clamp(readLong(payload, "remaining_ticks", "remainingTicks"), 0L, 72000L),
					clampFinite(readDouble(payload, "health"), 0.0D, maxHealth),
					maxHealth);
		}

		public UUID getPastureId() { return pastureId; }
		public UUID getFacilityId() { return pastureId; }
		public String getOwnerName() { return ownerName; }
		public String getAttackingVillage() { return attackingVillage; }
		public String getLocation() { return location; }
		public String getState() { return state; }
		public double getProgress() { return progress; }
		public long getRemainingTicks() { return remainingTicks; }
		public double getHealth() { return health; }
		public double getMaxHealth() { return maxHealth; }
	}

	/**
	 * Immutable progress of one interaction, identified by pasture and sequence; revision orders
	 * updates within it.
	 */
	public static final class InteractionSession {
		private final UUID pastureId;
		private final String mode;
		private final String state;
		private final double progress;
		private final String message;
		private final int sequence;
		private final long revision;

		private InteractionSession(UUID pastureId, String mode, String state, double progress, String message,
				int sequence, long revision) {
			this.pastureId = pastureId;
			this.mode = mode;
			this.state = state;
			this.progress = progress;
			this.message = message;
			this.sequence = sequence;
			this.revision = revision;
		}

		private static InteractionSession decode(CompoundNBT payload, UUID pastureId, String state) {
			long requiredTicks = readLong(payload, "required_ticks");
			long progressTicks = readLong(payload, "progress_ticks", "progress");
			// Without required ticks, the total is rebuilt as progress plus remaining; e.g. 30 and
			// 90 give 120, which yields 0.25. If both are zero, progress is 0.
			if (requiredTicks <= 0L) {
				requiredTicks = progressTicks + readLong(payload, "remaining_ticks");
			}
			double progress = requiredTicks <= 0 ? 0.0D : (double) progressTicks / requiredTicks;
			String mode = clean(readString(payload, "mode"), "", 24);
			// A blank mode is inferred from the state: COLLECTING gives FRIENDLY, CAPTURING gives
			// CAPTURE, and anything else stays empty.
			if (mode.isEmpty()) {
				mode = "COLLECTING".equals(state) ? "FRIENDLY"
						: "CAPTURING".equals(state) ? "CAPTURE" : "";
			}
			// The sequence is clamped to 0..Integer.MAX_VALUE before the int cast, so large longs
			// cannot wrap; the revision stays non-negative.
			return new InteractionSession(pastureId, mode.toUpperCase(Locale.ROOT), state,
					clampFinite(progress, 0.0D, 1.0D), clean(readString(payload, "message"), "", 120),
					(int) clamp(readLong(payload, "sequence"), 0L, Integer.MAX_VALUE),
					clamp(readLong(payload, "revision"), 0L, Long.MAX_VALUE));
		}

		public UUID getPastureId() { return pastureId; }
		public UUID getFacilityId() { return pastureId; }
		public String getMode() { return mode; }
		public String getState() { return state; }
		public double getProgress() { return progress; }
		public String getMessage() { return message; }
		public int getSequence() { return sequence; }
		public long getRevision() { return revision; }
	}

	/**
	 * Tries the keys in order and skips a key holding a blank string, but a malformed value makes
	 * the whole lookup return null without trying later keys.
	 */
	private static UUID readOptionalUuid(CompoundNBT payload, String... keys) {
		for (String key : keys) {
			try {
				if (payload.func_186855_b(key)) {
					return payload.func_186857_a(key);
				}
				if (payload.func_150297_b(key, 8)) {
					String value = payload.func_74779_i(key).trim();
					if (value.isEmpty()) {
						continue;
					}
					return UUID.fromString(value);
				}
			} catch (IllegalArgumentException ignored) {
				return null;
			}
		}
		return null;
	}

	/**
	 * The first key that passes the type-8 check wins; when none does, the result is the empty
	 * string, which clean turns into its fallback.
	 */
	private static String readString(CompoundNBT payload, String... keys) {
		for (String key : keys) {
			if (payload.func_150297_b(key, 8)) {
				return payload.func_74779_i(key);
			}
		}
		return "";
	}

	/**
	 * The first key that passes the type-99 check wins; absent keys give 0, which callers treat as
	 * unset.
	 */
	private static long readLong(CompoundNBT payload, String... keys) {
		for (String key : keys) {
			if (payload.func_150297_b(key, 99)) {
				return payload.func_74763_f(key);
			}
		}
		return 0L;
	}

	/**
	 * Same lookup as readLong; absent keys give 0.0.
	 */
	private static double readDouble(CompoundNBT payload, String... keys) {
		for (String key : keys) {
			if (payload.func_150297_b(key, 99)) {
				return payload.func_74769_h(key);
			}
		}
		return 0.0D;
	}

	/**
	 * Absent keys give false, so flags such as clear and persistent default to off.
	 */
	private static boolean readBoolean(CompoundNBT payload, String... keys) {
		for (String key : keys) {
			if (payload.func_150297_b(key, 99)) {
				return payload.func_74767_n(key);
			}
		}
		return false;
	}

	private static boolean containsNumeric(CompoundNBT payload, String key) {
		return payload.func_150297_b(key, 99);
	}

	/**
	 * Strips control characters except newline and tab, trims, returns the fallback for null or
	 * blank results, then truncates; e.g. a 60-character title keeps its first 48.
	 */
	private static String clean(String value, String fallback, int maxLength) {
		if (value == null) {
			return fallback;
		}
		String clean = value.replaceAll("[\\p{Cntrl}&&[^\\n\\t]]", "").trim();
		if (clean.isEmpty()) {
			return fallback;
		}
		return clean.length() <= maxLength ? clean : clean.substring(0, maxLength);
	}

	/**
	 * Bounds value into min..max; e.g. clamp(5, 20, 600) gives 20.
	 */
	private static long clamp(long value, long min, long max) {
		return Math.max(min, Math.min(max, value));
	}

	/**
	 * NaN and infinities map to min, since Math.max and Math.min would pass NaN through.
	 */
	private static double clampFinite(double value, double min, double max) {
		if (!Double.isFinite(value)) {
			return min;
		}
		return Math.max(min, Math.min(max, value));
	}
}
