/*
 * Keeps the client's cached view of mining facilities, fed by server NBT payloads. It holds GUI
 * snapshots per facility, short-lived notices, raid cards per facility and at most one displayed
 * interaction session. acceptSnapshot, acceptNotice and acceptSession decode a payload, drop data
 * older than what is held, and update shared static collections under one lock; the getters read
 * the same state for display. Notices, dedupe keys and raid cards expire by wall-clock time and
 * are pruned lazily on reads and writes, while snapshots and invalidation markers are capped by
 * count. Action results also go to MiningFacilityClientActions, and a terminal one drops the
 * snapshot of the session it ended.
 */
package net.mcreator.iceeramen.client.facilities;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Static-only holder: every mutable static below is read and written inside synchronized (LOCK),
 * and a caller never needs to take the lock itself.
 */
@OnlyIn(Dist.CLIENT)
public final class MiningFacilityClientState {
	private static final Object LOCK = new Object();
	/**
	 * Caps both the snapshot map and the set of invalidation markers.
	 */
	private static final int MAX_SNAPSHOTS = 16;
	private static final int MAX_RAID_CARDS = 16;
	/**
	 * A previously selected raid card stays selected while its distance is at most the best
	 * candidate's distance plus this many blocks, so the choice does not switch back and forth
	 * between two cards that are almost equally near.
	 */
	private static final double RAID_SELECTION_HYSTERESIS_BLOCKS = 1.5D;
	private static final int MAX_NOTICES = 4;
	private static final long MAX_NOTICE_DURATION_MS = 30_000L;
	/**
	 * Lifetime of a raid card when the payload gives no positive visibility lease; a card not
	 * refreshed within its lease is pruned on the next read or write.
	 */
	private static final long DEFAULT_RAID_LEASE_MS = 3_000L;

	private static final Map<UUID, MiningFacilityGuiSnapshot> SNAPSHOTS = new HashMap<>();
	/**
	 * Ids of facilities removed or invalidated by a notice, in insertion order, so the earliest
	 * marker is dropped first once the set is full. A marker is cleared by
	 * consumeFacilityInvalidation or by any later snapshot for that facility.
	 */
	private static final Set<UUID> INVALIDATED_FACILITIES = new LinkedHashSet<>();
	/**
	 * Newest notice at the front, never more than MAX_NOTICES.
	 */
	private static final Deque<FacilityNotice> NOTICES = new ArrayDeque<>();
	/**
	 * Maps a notice's dedupe key to the time that notice expires; another notice with the same key
	 * is dropped until then.
	 */
	private static final Map<String, Long> NOTICE_DEDUPE = new HashMap<>();
	private static final Map<UUID, RaidCard> RAID_CARDS = new HashMap<>();

	/**
	 * Most recently stored snapshot across all facilities, cleared only when that exact object is
	 * removed.
	 */
	private static MiningFacilityGuiSnapshot latestSnapshot;
	/**
	 * Facility id of the card chosen by the last raid selection, used for hysteresis; reset
	 * whenever that card is removed or pruned.
	 */
	private static UUID selectedRaidId;
	/**
	 * The single interaction session on display, replaced or cleared by acceptSession and dropped
	 * when its facility is invalidated.
	 */
	private static FacilitySession activeSession;

	private MiningFacilityClientState() {
	}

	/**
	 * Stores a decoded snapshot unless the held one for that facility is newer; in that case the
	 * held one is returned and latestSnapshot is left unchanged. The facility's invalidation
	 * marker is cleared even when the incoming snapshot is rejected.
	 */
	public static MiningFacilityGuiSnapshot acceptSnapshot(CompoundNBT payload) {
		MiningFacilityGuiSnapshot snapshot = MiningFacilityGuiSnapshot.decode(payload);
		MiningFacilityGuiSnapshot.ActionResult result = snapshot.getActionResult();
		// A terminal result ends its management session, so the cached snapshot carrying that
		// session id is dropped first; previous is then null below and the incoming snapshot is
		// stored without the age check.
		boolean acceptedActionResult = MiningFacilityClientActions.acceptActionResult(result);
		if (acceptedActionResult && result.isTerminalSession()) {
			invalidateManagementSession(result.getFacilityId(), result.getManagementSessionId());
		}
		synchronized (LOCK) {
			INVALIDATED_FACILITIES.remove(snapshot.getFacilityId());
			MiningFacilityGuiSnapshot previous = SNAPSHOTS.get(snapshot.getFacilityId());
			if (previous != null && isOlderSnapshot(snapshot, previous)) {
				return previous;
			}
			// When the map is full and this facility is new, the first key in the map's iteration
			// order is evicted, so the size stays at MAX_SNAPSHOTS.
			if (SNAPSHOTS.size() >= MAX_SNAPSHOTS && !SNAPSHOTS.containsKey(snapshot.getFacilityId())) {
				UUID oldest = SNAPSHOTS.keySet().iterator().next();
				SNAPSHOTS.remove(oldest);
			}
			SNAPSHOTS.put(snapshot.getFacilityId(), snapshot);
			latestSnapshot = snapshot;
			return snapshot;
		}
	}

	public static MiningFacilityGuiSnapshot getSnapshot(UUID facilityId) {
		synchronized (LOCK) {
			return facilityId == null ? null : SNAPSHOTS.get(facilityId);
		}
	}

	public static MiningFacilityGuiSnapshot getLatestSnapshot() {
		synchronized (LOCK) {
			return latestSnapshot;
		}
	}

	/**
	 * Drops a facility's snapshot only while it still carries the given session id; a snapshot
	 * from another session is kept, and null ids do nothing.
	 */
	public static void invalidateManagementSession(UUID facilityId, UUID sessionId) {
		if (facilityId == null || sessionId == null)
			return;
		synchronized (LOCK) {
			MiningFacilityGuiSnapshot current = SNAPSHOTS.get(facilityId);
			if (current == null || !sessionId.equals(current.getManagementSessionId()))
				return;
			SNAPSHOTS.remove(facilityId);
			if (latestSnapshot == current)
				latestSnapshot = null;
		}
	}

	/**
	 * Compares management revision, then revision, then session generation, each only when the
	 * earlier keys tie. Example: incoming (management revision 3, revision 1) against held (2, 9)
	 * is newer because 3 > 2. With all three equal, an incoming snapshot without a management
	 * session is older than one with a session, unless its action result marks the session
	 * terminal.
	 */
	private static boolean isOlderSnapshot(MiningFacilityGuiSnapshot incoming, MiningFacilityGuiSnapshot current) {
		if (incoming.getManagementRevision() != current.getManagementRevision())
			return incoming.getManagementRevision() < current.getManagementRevision();
		if (incoming.getRevision() != current.getRevision())
			return incoming.getRevision() < current.getRevision();
		if (incoming.getManagementSessionGeneration() != current.getManagementSessionGeneration())
			return incoming.getManagementSessionGeneration() < current.getManagementSessionGeneration();
		if (current.hasManagementSession() && !incoming.hasManagementSession()) {
			MiningFacilityGuiSnapshot.ActionResult result = incoming.getActionResult();
			return result == null || !result.isTerminalSession();
		}
		return false;
	}

	/**
	 * One notice payload can at once report an action result, invalidate a facility, clear or
	 * refresh a raid card, and carry text to display.
	 */
	public static void acceptNotice(CompoundNBT payload) {
		if (payload == null)
			throw new IllegalArgumentException("Mining facility notice is missing.");
		MiningFacilityGuiSnapshot.ActionResult result = MiningFacilityGuiSnapshot.decodeActionResult(payload);
		boolean acceptedActionResult = MiningFacilityClientActions.acceptActionResult(result);
		if (acceptedActionResult && result.isTerminalSession()) {
			invalidateManagementSession(result.getFacilityId(), result.getManagementSessionId());
		}
		UUID facilityId = readOptionalUuid(payload, "facility_id", "facilityId");
		// The kind is trimmed, stripped of control characters, cut to 48 characters and
		// lowercased, so matching ignores case.
		String kind = clean(readString(payload, "kind"), "", 48).toLowerCase(Locale.ROOT);
		boolean facilityInvalidated = "facility_removed".equals(kind)
				|| "facility_invalidated".equals(kind);
		boolean clearRaid = readBoolean(payload, "clear");
		boolean persistentRaid = readBoolean(payload, "persistent");
		// A notice is built only when a title or message string is present; otherwise the payload
		// changes state without showing anything.
		boolean hasDisplayText = payload.func_150297_b("title", 8) || payload.func_150297_b("message", 8);
		FacilityNotice notice = hasDisplayText
				? FacilityNotice.decode(payload, System.currentTimeMillis())
				: null;
		// The interaction and action trackers are told outside LOCK, before this class's own state
		// changes.
		if (facilityInvalidated && facilityId != null) {
			MiningFacilityClientInteraction.invalidateFacility(facilityId);
			MiningFacilityClientActions.invalidateFacility(facilityId);
		}
		synchronized (LOCK) {
			long now = System.currentTimeMillis();
			// Pruning first lets a dedupe key that has just expired stop blocking a repeated
			// notice.
			pruneLocked(now);
			if (facilityInvalidated && facilityId != null) {
				MiningFacilityGuiSnapshot removed = SNAPSHOTS.remove(facilityId);
				// If the facility is not already marked and the set is full, the earliest marker
				// is dropped so the set never exceeds MAX_SNAPSHOTS.
				if (!INVALIDATED_FACILITIES.contains(facilityId) && INVALIDATED_FACILITIES.size() >= MAX_SNAPSHOTS) {
					Iterator<UUID> iterator = INVALIDATED_FACILITIES.iterator();
					if (iterator.hasNext()) {
						iterator.next();
						iterator.remove();
					}
				}
				INVALIDATED_FACILITIES.add(facilityId);
				if (latestSnapshot == removed)
					latestSnapshot = null;
				if (activeSession != null && facilityId.equals(activeSession.getFacilityId()))
					activeSession = null;
				removeRaidLocked(facilityId);
			}
			// clear without a facility id wipes every raid card and the selection; with an id it
			// removes only that facility's card.
			if (clearRaid) {
				if (facilityId == null) {
					RAID_CARDS.clear();
					selectedRaidId = null;
				} else {
					removeRaidLocked(facilityId);
				}
			}
			// A persistent raid update needs both the server tick and the root position; its phase
			// defaults to CAPTURING. A payload with both clear and persistent only clears.
			if (persistentRaid && !clearRaid && facilityId != null
					&& payload.func_150297_b("server_game_tick", 99)
					&& payload.func_150297_b("root_pos", 99)) {
				String state = clean(readString(payload, "raid_phase"), "CAPTURING", 24)
						.toUpperCase(Locale.ROOT);
				acceptRaidLocked(RaidCard.decode(payload, facilityId, state, now));
			}
			if (notice == null)
				return;
			// A notice whose key is still held with a future expiry is dropped; otherwise the key
			// is recorded until this notice expires.
			Long duplicateUntil = NOTICE_DEDUPE.get(notice.getDedupeKey());
			if (duplicateUntil != null && duplicateUntil > now)
				return;
			NOTICE_DEDUPE.put(notice.getDedupeKey(), notice.getExpiresAtMs());
			// New notices go to the front, so when a fifth arrives the oldest one at the back is
			// removed.
			NOTICES.addFirst(notice);
			while (NOTICES.size() > MAX_NOTICES)
				NOTICES.removeLast();
		}
	}

	/**
	 * Prunes at the given time and returns a read-only copy, newest first, that the caller can
	 * iterate without holding LOCK.
	 */
	public static List<FacilityNotice> getVisibleNotices(long nowMs) {
		synchronized (LOCK) {
			pruneLocked(nowMs);
			return Collections.unmodifiableList(new ArrayList<>(NOTICES));
		}
	}

	// Handles both interaction session packets (sequence/mode/complete present) and
	// persistent raid card packets; the two are kept apart.
	public static void acceptSession(CompoundNBT payload) {
		if (payload == null)
			return;
		// Any of sequence, mode or complete marks an interaction packet; a payload with none of
		// them is raid data.
		boolean interactionSession =
				payload.func_150297_b("sequence", 99)
						|| payload.func_150297_b("mode", 8)
						|| payload.func_150297_b("complete", 99);
		// A missing active flag counts as active.
		boolean active = !payload.func_150297_b("active", 99) || payload.func_74767_n("active");
		UUID facilityId = readOptionalUuid(payload, "facility_id", "facilityId", "id");
		// A missing or blank state becomes ACTIVE.
		String sessionState = clean(readString(payload, "state"), "ACTIVE", 24).toUpperCase(Locale.ROOT);
		boolean complete = readBoolean(payload, "complete");
		// Terminal means inactive, complete, or in an IDLE or cancelled state, with both spellings
		// of cancelled accepted.
		boolean terminalInteractionSession = interactionSession && (!active || complete
				|| "IDLE".equals(sessionState)
				|| "CANCELLED".equals(sessionState)
				|| "CANCELED".equals(sessionState));
		boolean hasInteractionSequence = payload.func_150297_b("sequence", 99);
		int interactionSequence = hasInteractionSequence
				? payload.func_74762_e("sequence")
				: 0;
		// The interaction tracker is asked to acknowledge the end only when a sequence is present;
		// its answer decides whether a displayed session may be cleared below.
		boolean acknowledgedInactiveInteraction = terminalInteractionSession
				&& hasInteractionSequence
				&& MiningFacilityClientInteraction.acknowledgeInactiveSession(
						facilityId, interactionSequence);
		// An interaction packet without a facility or a positive sequence is never
		// treated as raid data.
		if (interactionSession
				&& (facilityId == null || !hasInteractionSequence || interactionSequence <= 0)) {
			// With no usable facility or sequence, only a displayed session with the same sequence
			// number is cleared, whatever its facility.
			if (terminalInteractionSession && acknowledgedInactiveInteraction) {
				synchronized (LOCK) {
					if (activeSession != null
							&& activeSession.getSequence() == interactionSequence) {
						MiningFacilityClientState.activeSession = null;
					}
				}
			}
			return;
		}
		// Raid data is keyed by facility, so it is ignored without an id.
		if (facilityId == null)
			return;
		synchronized (LOCK) {
			if (interactionSession) {
				// A terminal packet also clears a displayed session with the same sequence.
				boolean localDisplayedMatches = activeSession != null
						&& activeSession.getFacilityId().equals(facilityId)
						&& activeSession.getSequence() == interactionSequence;
				if (terminalInteractionSession) {
					// A terminal packet is ignored unless the tracker acknowledged it or the
					// displayed session has this facility and sequence.
					if (!acknowledgedInactiveInteraction && !localDisplayedMatches) {
						return;
					}
					MiningFacilityClientState.activeSession = null;
					return;
				}
				// A non-terminal update is shown only for the sequence the interaction tracker
				// holds as active.
				if (!MiningFacilityClientInteraction.matchesActiveSession(
						facilityId, interactionSequence)) {
					return;
				}
				FacilitySession session = FacilitySession.decode(payload, facilityId, sessionState);
				// Ignore an older revision for the same sequence.
				if (activeSession != null
						&& activeSession.getFacilityId().equals(facilityId)
						&& activeSession.getSequence() == interactionSequence
						&& session.getRevision() < activeSession.getRevision()) {
					return;
				}
				MiningFacilityClientState.activeSession = session;
				return;
			}
			// Awaiting repair keeps an IDLE raid on screen; decode then sets its state to
			// AWAITING_REPAIR.
			boolean awaitingRepair = readBoolean(payload, "awaiting_repair", "awaitingRepair");
			// An inactive or idle raid (unless awaiting repair) removes the card, unless it is older.
			if (!active || ("IDLE".equals(sessionState) && !awaitingRepair)) {
				// The clearing packet is decoded only to compare revision and server tick with the
				// held card, so an older clear leaves the card in place.
				RaidCard cleared = RaidCard.decode(payload, facilityId, "IDLE", System.currentTimeMillis());
				RaidCard existing = RAID_CARDS.get(facilityId);
				if (existing == null || !cleared.isOlderThan(existing)) {
					removeRaidLocked(facilityId);
				}
				return;
			}
			// Any other state stores or refreshes the card, subject to the age and capacity checks
			// in acceptRaidLocked.
			acceptRaidLocked(RaidCard.decode(payload, facilityId, sessionState, System.currentTimeMillis()));
		}
	}

	/**
	 * Without player context every card is visible at distance 0, so selection goes by
	 * active-target flag, then facility id string order; hysteresis (0 within 1.5 squared) then
	 * keeps any previous card with the same active-target flag.
	 */
	public static RaidCard getActiveRaid() {
		synchronized (LOCK) {
			return selectRaidLocked(null, "", 0.0D, 0.0D, 0.0D,
					System.currentTimeMillis(), false);
		}
	}

	/**
	 * With player context, cards in another dimension or out of range are skipped, the targeted
	 * facility wins, and distances are squared block distances to each card's root centre. The
	 * dimension is cleaned to 96 characters, as the card's own dimension is.
	 */
	public static RaidCard getActiveRaid(UUID targetedFacility, String dimension, double x, double y, double z, long nowMs) {
		synchronized (LOCK) {
			return selectRaidLocked(targetedFacility, clean(dimension, "", 96), x, y, z, nowMs, true);
		}
	}

	public static FacilitySession getActiveSession() {
		synchronized (LOCK) {
			return activeSession;
		}
	}

	/**
	 * Caller holds LOCK. A card older than the held one for its facility is ignored; a new
	 * facility arriving when 16 cards are held evicts the earliest received card, with ties going
	 * to the smaller UUID string.
	 */
	private static void acceptRaidLocked(RaidCard card) {
		if (card == null)
			return;
		RaidCard existing = RAID_CARDS.get(card.getFacilityId());
		if (existing != null && card.isOlderThan(existing))
			return;
		if (RAID_CARDS.size() >= MAX_RAID_CARDS && existing == null) {
			UUID oldest = null;
			RaidCard oldestCard = null;
			for (Map.Entry<UUID, RaidCard> entry : RAID_CARDS.entrySet()) {
				if (oldestCard == null
						|| entry.getValue().getReceivedAtMs() < oldestCard.getReceivedAtMs()
						|| entry.getValue().getReceivedAtMs() == oldestCard.getReceivedAtMs()
						&& entry.getKey().toString().compareTo(oldest.toString()) < 0) {
					oldest = entry.getKey();
					oldestCard = entry.getValue();
				}
			}
			removeRaidLocked(oldest);
		}
		RAID_CARDS.put(card.getFacilityId(), card);
	}

	/**
	 * Removes a card and forgets the selection when it pointed at that card; a null id does
	 * nothing.
	 */
	private static void removeRaidLocked(UUID facilityId) {
		if (facilityId == null)
			return;
		RAID_CARDS.remove(facilityId);
		if (facilityId.equals(selectedRaidId))
			selectedRaidId = null;
	}

	/**
	 * Caller holds LOCK. Prunes expired data, picks the best visible card with
	 * compareRaidCandidates, applies hysteresis against the last selection, and records the
	 * winner.
	 */
	private static RaidCard selectRaidLocked(UUID targeted, String dimension,
			double x, double y, double z, long nowMs, boolean hasPlayerContext) {
		pruneLocked(nowMs);
		RaidCard selected = null;
		double selectedDistance = Double.POSITIVE_INFINITY;
		for (RaidCard card : RAID_CARDS.values()) {
			if (hasPlayerContext && !card.isVisibleFrom(dimension, x, y, z))
				continue;
			double distance = hasPlayerContext
					? card.distanceSquared(x, y, z)
					: 0.0D;
			if (selected == null || compareRaidCandidates(
					card, distance, selected, selectedDistance, targeted) < 0) {
				selected = card;
				selectedDistance = distance;
			}
		}
		// Keep the previously selected card if it has equal priority and lies within the
		// hysteresis distance of the best candidate.
		RaidCard previous = RAID_CARDS.get(selectedRaidId);
		if (selected != null && previous != null
				&& !previous.getFacilityId().equals(selected.getFacilityId())
				&& (!hasPlayerContext || previous.isVisibleFrom(
						dimension, x, y, z))) {
			double previousDistance = hasPlayerContext
					? previous.distanceSquared(x, y, z)
					: 0.0D;
			if (hasEqualSelectionPriority(previous, selected, targeted)
					&& isWithinSelectionHysteresis(
							previousDistance, selectedDistance)) {
				selected = previous;
			}
		}
		// The recorded winner is the previous card for the next call; no visible card clears the
		// selection.
		selectedRaidId = selected == null ? null : selected.getFacilityId();
		return selected;
	}

	/**
	 * True when both cards agree on being the targeted facility and on the active-target flag;
	 * only then may hysteresis override a distance difference.
	 */
	private static boolean hasEqualSelectionPriority(
			RaidCard previous, RaidCard candidate, UUID targeted) {
		boolean previousTargeted = targeted != null
				&& targeted.equals(previous.getFacilityId());
		boolean candidateTargeted = targeted != null
				&& targeted.equals(candidate.getFacilityId());
		return previousTargeted == candidateTargeted
				&& previous.isActiveTarget() == candidate.isActiveTarget();
	}

	/**
	 * Distances arrive squared, so the candidate's is rooted, widened by 1.5 blocks and squared
	 * again. Example: a best candidate at squared distance 16 (4 blocks) allows up to 5.5 squared
	 * = 30.25, so a previous card at squared distance 30 stays selected.
	 */
	private static boolean isWithinSelectionHysteresis(
			double previousDistance, double candidateDistance) {
		double allowedDistance = Math.sqrt(candidateDistance)
				+ RAID_SELECTION_HYSTERESIS_BLOCKS;
		return previousDistance <= allowedDistance * allowedDistance;
	}

	// Targeted facility first, then active target, then distance; UUID order breaks ties.
	private static int compareRaidCandidates(RaidCard left, double leftDistance,
			RaidCard right, double rightDistance, UUID targeted) {
		boolean leftTargeted = targeted != null && targeted.equals(left.getFacilityId());
		boolean rightTargeted = targeted != null && targeted.equals(right.getFacilityId());
		if (leftTargeted != rightTargeted)
			return leftTargeted ? -1 : 1;
		if (left.isActiveTarget() != right.isActiveTarget())
			return left.isActiveTarget() ? -1 : 1;
		int byDistance = Double.compare(leftDistance, rightDistance);
		if (byDistance != 0)
			return byDistance;
		return left.getFacilityId().toString().compareTo(right.getFacilityId().toString());
	}

	/**
	 * The marker is removed as it is read, so a second call for the same facility returns false
	 * until another invalidation notice arrives.
	 */
	public static boolean consumeFacilityInvalidation(UUID facilityId) {
		synchronized (LOCK) {
			return facilityId != null && INVALIDATED_FACILITIES.remove(facilityId);
		}
	}

	/**
	 * MiningFacilityClientActions.clear runs after LOCK is released.
	 */
	public static void clear() {
		synchronized (LOCK) {
			SNAPSHOTS.clear();
			INVALIDATED_FACILITIES.clear();
			NOTICES.clear();
			NOTICE_DEDUPE.clear();
			RAID_CARDS.clear();
			latestSnapshot = null;
			selectedRaidId = null;
			activeSession = null;
		}
		MiningFacilityClientActions.clear();
	}

	/**
	 * Caller holds LOCK. Removes notices and dedupe keys whose expiry is at or before nowMs and
	 * raid cards past their lease, dropping the selection when its card expires.
	 */
	private static void pruneLocked(long nowMs) {
		NOTICES.removeIf(notice -> notice.getExpiresAtMs() <= nowMs);
		NOTICE_DEDUPE.entrySet().removeIf(entry -> entry.getValue() <= nowMs);
		Iterator<Map.Entry<UUID, RaidCard>> iterator = RAID_CARDS.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<UUID, RaidCard> entry = iterator.next();
			RaidCard card = entry.getValue();
			if (card.isExpiredAt(nowMs)) {
				if (entry.getKey().equals(selectedRaidId))
					selectedRaidId = null;
				iterator.remove();
			}
		}
	}

	/**
	 * Tries keys in order and returns the first UUID found, either stored as a UUID or as a
	 * string. A malformed string makes the whole lookup return null without trying the keys after
	 * it.
	 */
	private static UUID readOptionalUuid(CompoundNBT payload, String... keys) {
		for (String key : keys) {
			try {
				if (payload.func_186855_b(key))
					return payload.func_186857_a(key);
				if (payload.func_150297_b(key, 8))
					return UUID.fromString(payload.func_74779_i(key));
			} catch (RuntimeException ignored) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Returns the first key holding a string, or the empty string when none does.
	 */
	private static String readString(CompoundNBT payload, String... keys) {
		for (String key : keys) {
			if (payload.func_150297_b(key, 8))
				return payload.func_74779_i(key);
		}
		return "";
	}

	/**
	 * The numeric readers share one rule: the first present key wins and absence gives 0, so
	 * callers treat zero as missing.
	 */
	private static long readLong(CompoundNBT payload, String... keys) {
		for (String key : keys) {
			if (payload.func_150297_b(key, 99))
				return payload.func_74763_f(key);
		}
		return 0L;
	}

	private static double readDouble(CompoundNBT payload, String... keys) {
		for (String key : keys) {
			if (payload.func_150297_b(key, 99))
				return payload.func_74769_h(key);
		}
		return 0.0D;
	}

	private static boolean readBoolean(CompoundNBT payload, String... keys) {
		for (String key : keys) {
			if (payload.func_150297_b(key, 99))
				return payload.func_74767_n(key);
		}
		return false;
	}

	/**
	 * Trims, skips control characters and keeps at most maxLength of the rest; an empty result
	 * becomes fallback. Example: "ab\ncd" with maxLength 3 gives "abc", since the newline is
	 * skipped without counting.
	 */
	private static String clean(String value, String fallback, int maxLength) {
		String raw = value == null ? "" : value.trim();
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < raw.length() && builder.length() < maxLength; i++) {
			char character = raw.charAt(i);
			if (!Character.isISOControl(character))
				builder.append(character);
		}
		return builder.length() == 0 ? fallback : builder.toString();
	}

	private static long clamp(long value, long min, long max) {
		return Math.max(min, Math.min(max, value));
	}

	/**
	 * NaN or an infinite value becomes min instead of passing through.
	 */
	private static double clampFinite(double value, double min, double max) {
		if (!Double.isFinite(value))
			return min;
		return Math.max(min, Math.min(max, value));
	}

	public enum Severity {
		INFO, WARNING, DANGER, SUCCESS;

		/**
		 * Case-insensitive; null or an unknown name falls back to INFO.
		 */
		private static Severity parse(String value) {
			if (value == null)
				return INFO;
			try {
				return Severity.valueOf(value.trim().toUpperCase(Locale.ROOT));
			} catch (IllegalArgumentException ignored) {
				return INFO;
			}
		}
	}

	/**
	 * Immutable notice holding its dedupe key and its wall-clock display window.
	 */
	public static final class FacilityNotice {
		private final String dedupeKey;
		private final UUID facilityId;
		private final Severity severity;
		private final String title;
		private final String message;
		private final String location;
		private final long startedAtMs;
		private final long expiresAtMs;

		private FacilityNotice(String dedupeKey, UUID facilityId, Severity severity, String title,
				String message, String location, long startedAtMs, long expiresAtMs) {
			this.dedupeKey = dedupeKey;
			this.facilityId = facilityId;
			this.severity = severity;
			this.title = title;
			this.message = message;
			this.location = location;
			this.startedAtMs = startedAtMs;
			this.expiresAtMs = expiresAtMs;
		}

		private static FacilityNotice decode(CompoundNBT payload, long nowMs) {
			if (payload == null)
				throw new IllegalArgumentException("Mining facility notice is missing.");
			UUID facilityId = readOptionalUuid(payload, "facility_id", "facilityId");
			String rawTitle = readString(payload, "title");
			String title = clean(rawTitle, "MINING FACILITY", 48);
			String rawMessage = readString(payload, "message", "body");
			String message = clean(rawMessage, "", 140);
			String eventId = clean(readString(payload, "notice_id", "noticeId", "event"), "", 80);
			long revision = clamp(readLong(payload, "revision"), 0L, Long.MAX_VALUE);
			// With an event id, the key is the id plus the revision, so a new revision of the same
			// event shows again. Otherwise the facility (or "global"), title and message form the
			// key, so identical text shows once per display window.
			String key = eventId.isEmpty()
					? (facilityId == null ? "global" : facilityId.toString()) + "|" + title + "|" + message
					: eventId + "|" + revision;
			long requestedTicks = readLong(payload, "duration_ticks", "durationTicks");
			// Durations are clamped to 20..600 ticks (1 to 30 seconds);
			// missing or non-positive durations use 100 ticks.
			long durationTicks = requestedTicks <= 0L
					? 100L
					: clamp(requestedTicks, 20L, 600L);
			// Each tick is 50 ms; for example 200 ticks give expiresAtMs = now + 10,000.
			return new FacilityNotice(key, facilityId,
					Severity.parse(readString(payload, "severity")),
					title,
					message,
					clean(readString(payload, "location"), "", 48),
					nowMs,
					nowMs + durationTicks * 50L);
		}

		public String getDedupeKey() { return dedupeKey; }
		public UUID getFacilityId() { return facilityId; }
		public Severity getSeverity() { return severity; }
		public String getTitle() { return title; }
		public String getMessage() { return message; }
		public String getLocation() { return location; }
		public long getStartedAtMs() { return startedAtMs; }
		public long getExpiresAtMs() { return expiresAtMs; }
	}

	/**
	 * Immutable raid state for one facility; the server tick and receipt time let the remaining
	 * time be estimated locally, and expiresAtMs limits how long the card lives without a refresh.
	 */
	public static final class RaidCard {
		/**
		 * A radius of 52 blocks, squared, around the root centre within which a non-owner sees the
		 * card.
		 */
		private static final double CLIENT_RANGE_SLACK_SQUARED = 52.0D * 52.0D;

		private final UUID facilityId;
		private final String resourceName;
		private final String ownerVillage;
		private final String attackingVillage;
		private final String location;
		private final String state;
		private final double progress;
		private final double health;
		private final double maxHealth;
		private final long revision;
		private final long serverGameTick;
		private final long phaseEndsAtGameTick;
		private final BlockPos rootPos;
		private final String dimension;
		private final boolean ownerView;
		private final boolean activeTarget;
		private final boolean awaitingRepair;
		private final long receivedAtMs;
		private final long expiresAtMs;

		private RaidCard(UUID facilityId, String resourceName, String ownerVillage,
				String attackingVillage, String location, String state, double progress,
				double health, double maxHealth, long revision, long serverGameTick,
				long phaseEndsAtGameTick, BlockPos rootPos, String dimension,
				boolean ownerView, boolean activeTarget, boolean awaitingRepair,
				long receivedAtMs, long expiresAtMs) {
			this.facilityId = facilityId;
			this.resourceName = resourceName;
			this.ownerVillage = ownerVillage;
			this.attackingVillage = attackingVillage;
			this.location = location;
			this.state = state;
			this.progress = progress;
			this.health = health;
			this.maxHealth = maxHealth;
			this.revision = revision;
			this.serverGameTick = serverGameTick;
			this.phaseEndsAtGameTick = phaseEndsAtGameTick;
			this.rootPos = rootPos;
			this.dimension = dimension;
			this.ownerView = ownerView;
			this.activeTarget = activeTarget;
			this.awaitingRepair = awaitingRepair;
			this.receivedAtMs = receivedAtMs;
			this.expiresAtMs = expiresAtMs;
		}

		private static RaidCard decode(CompoundNBT payload, UUID facilityId, String fallbackState,
				long nowMs) {
			// maxHealth is at least 1, and health is clamped into 0..maxHealth, with a non-finite
			// health becoming 0.
			double maxHealth = Math.max(1.0D, readDouble(payload, "max_health", "maxHealth"));
			double health = clampFinite(readDouble(payload, "health"), 0.0D, maxHealth);
			boolean awaitingRepair = readBoolean(payload, "awaiting_repair", "awaitingRepair");
			String state = awaitingRepair ? "AWAITING_REPAIR"
					: clean(fallbackState, "CAPTURING", 24).toUpperCase(Locale.ROOT);
			// Progress is either a fraction or a tick count that is divided by the required ticks.
			double progress = readDouble(payload,
					"progress", "capture_progress", "captureProgress");
			long requiredTicks = readLong(payload,
					"required_ticks", "capture_required_ticks", "captureRequiredTicks");
			long progressTicks = readLong(payload,
					"progress_ticks", "capture_ticks", "captureTicks");
			// A positive tick count overrides any fractional progress value.
			if (progressTicks > 0L) {
				progress = progressTicks;
			}
			// Values above 1 are tick counts; in CAPTURING with no required ticks, 300 is assumed.
			// Example: 150 ticks while CAPTURING give 0.5, while in another state with no required
			// ticks progress becomes 0.
			if (progress > 1.0D) {
				if (requiredTicks <= 0L && "CAPTURING".equals(state)) {
					requiredTicks = 300L;
				}
				progress = requiredTicks <= 0L
						? 0.0D
						: progress / (double) requiredTicks;
			}
			long sampleTick = clamp(readLong(payload, "server_game_tick", "serverGameTick"), 0L, Long.MAX_VALUE);
			long eventualPhaseEnd = readLong(payload, "phase_ends_at_game_tick", "phaseEndsAtGameTick");
			// Without an absolute end tick, the end is the sample tick plus remaining_ticks capped
			// at 72,000, saturating at Long.MAX_VALUE; no remaining time gives -1, which reads as
			// 0 remaining.
			if (eventualPhaseEnd <= 0L) {
				long remaining = clamp(readLong(payload, "remaining_ticks", "remainingTicks"), 0L, 72_000L);
				eventualPhaseEnd = remaining <= 0L ? -1L : (sampleTick > Long.MAX_VALUE - remaining ? Long.MAX_VALUE : sampleTick + remaining);
			}
			// root_pos is a single long turned into a BlockPos; without it the card has no
			// position and is visible at any distance.
			BlockPos rootPos = payload.func_150297_b("root_pos", 99)
					? BlockPos.func_218283_e(payload.func_74763_f("root_pos"))
					: null;
			// A lease of 1..600 ticks lasts at least one second: 10 ticks give 500 ms, raised to
			// 1,000, while 40 ticks give 2,000. Zero or missing uses DEFAULT_RAID_LEASE_MS.
			long leaseTicks = clamp(readLong(payload, "visibility_lease_ticks"), 0L, 600L);
			long leaseMs = leaseTicks <= 0L ? DEFAULT_RAID_LEASE_MS : Math.max(1_000L, leaseTicks * 50L);
			return new RaidCard(facilityId,
					clean(readString(payload, "resource", "resource_name", "resourceName"), "Resource", 32),
					clean(readString(payload, "owner_village", "ownerVillage"), "Unknown", 48),
					clean(readString(payload, "attacking_village", "attackingVillage", "captured_village", "capturedVillage"), "Unknown", 48),
					clean(readString(payload, "location"), "", 48),
					state,
					clampFinite(progress, 0.0D, 1.0D),
					health,
					maxHealth,
					clamp(readLong(payload, "revision"), 0L, Long.MAX_VALUE),
					sampleTick,
					eventualPhaseEnd,
					rootPos,
					clean(readString(payload, "dimension"), "", 96),
					readBoolean(payload, "owner_view", "ownerView"),
					readBoolean(payload, "active_target", "activeTarget"),
					awaitingRepair,
					nowMs,
					nowMs + leaseMs);
		}

		public UUID getFacilityId() { return facilityId; }
		public String getResourceName() { return resourceName; }
		public String getOwnerVillage() { return ownerVillage; }
		public String getAttackingVillage() { return attackingVillage; }
		public String getLocation() { return location; }
		public String getState() { return state; }
		public double getProgress() { return progress; }
		/**
		 * Estimates against the current wall-clock time.
		 */
		public long getRemainingTicks() {
			return getRemainingTicks(System.currentTimeMillis());
		}

		public long getRemainingTicks(long nowMs) {
			return interpolateRemainingTicks(
					serverGameTick, phaseEndsAtGameTick, receivedAtMs, nowMs);
		}
		public double getHealth() { return health; }
		public double getMaxHealth() { return maxHealth; }
		public long getRevision() { return revision; }
		public long getServerGameTick() { return serverGameTick; }
		public long getPhaseEndsAtGameTick() { return phaseEndsAtGameTick; }
		public BlockPos getRootPos() { return rootPos; }
		public String getDimension() { return dimension; }
		public boolean isOwnerView() { return ownerView; }
		public boolean isActiveTarget() { return activeTarget; }
		public boolean isAwaitingRepair() { return awaitingRepair; }
		public long getReceivedAtMs() { return receivedAtMs; }

		/**
		 * A higher revision wins; equal revisions compare the server tick, so an equal card is not
		 * older and replaces the held one.
		 */
		private boolean isOlderThan(RaidCard existing) {
			if (existing == null)
				return false;
			if (revision != existing.revision)
				return revision < existing.revision;
			return serverGameTick < existing.serverGameTick;
		}

		private boolean isExpiredAt(long nowMs) {
			return nowMs >= expiresAtMs;
		}

		/**
		 * An empty card dimension matches any player dimension. Owner views and cards without a
		 * root are visible at any distance, and the others only within 52 blocks of the root
		 * centre.
		 */
		private boolean isVisibleFrom(String playerDimension, double x, double y, double z) {
			if (!dimension.isEmpty() && !dimension.equals(playerDimension))
				return false;
			return ownerView || rootPos == null
					|| distanceSquared(x, y, z) <= CLIENT_RANGE_SLACK_SQUARED;
		}

		/**
		 * Measured to the centre of the root block; without a root the distance is infinite, which
		 * sorts such a card after all others on distance.
		 */
		private double distanceSquared(double x, double y, double z) {
			if (rootPos == null)
				return Double.POSITIVE_INFINITY;
			double dx = rootPos.func_177958_n() + 0.5D - x;
			double dy = rootPos.func_177956_o() + 0.5D - y;
			double dz = rootPos.func_177952_p() + 0.5D - z;
			return dx * dx + dy * dy + dz * dz;
		}

		/**
		 * Estimates the remaining ticks by advancing the sampled server tick by the
		 * whole 50 ms intervals elapsed since the sample was received.
		 */
		public static long interpolateRemainingTicks(
				long sampledServerTick,
				long phaseEndsAtServerTick,
				long sampledAtMillis,
				long nowMillis) {
			// A negative sample or end tick, such as the -1 used for an unknown end, yields 0.
			if (sampledServerTick < 0L || phaseEndsAtServerTick < 0L) {
				return 0L;
			}
			// A wall clock that went backwards counts as no time elapsed. Example: sample tick
			// 1,000, phase end 1,200, received 2,500 ms ago: 50 ticks elapsed, estimate 1,050, so
			// 150 remain.
			long elapsedMillis = Math.max(0L, nowMillis - sampledAtMillis);
			long estimatedServerTick = elapsedMillis / 50L;
			try {
				// A sum past Long.MAX_VALUE saturates there, which then yields 0 remaining.
				estimatedServerTick = Math.addExact(
						sampledServerTick, estimatedServerTick);
			} catch (ArithmeticException ignored) {
				estimatedServerTick = Long.MAX_VALUE;
			}
			return Math.max(0L, phaseEndsAtServerTick - estimatedServerTick);
		}
	}

	/**
	 * Immutable interaction session as last received; the receipt time lets progress be
	 * extrapolated between packets.
	 */
	public static final class FacilitySession {
		private final UUID facilityId;
		private final String mode;
		private final String state;
		private final double progress;
		private final long progressTicks;
		private final long requiredTicks;
		private final long receivedAtMs;
		private final String message;
		private final int sequence;
		private final long revision;

		private FacilitySession(UUID facilityId, String mode, String state, double progress,
				long progressTicks, long requiredTicks, long receivedAtMs,
				String message, int sequence, long revision) {
			this.facilityId = facilityId;
			this.mode = mode;
			this.state = state;
			this.progress = progress;
			this.progressTicks = progressTicks;
			this.requiredTicks = requiredTicks;
			this.receivedAtMs = receivedAtMs;
			this.message = message;
			this.sequence = sequence;
			this.revision = revision;
		}

		/**
		 * Without required_ticks the total is progress plus remaining; for example 40 and 60 give
		 * 100 and progress 0.4. Here a "progress" key counts as ticks.
		 */
		private static FacilitySession decode(CompoundNBT payload, UUID facilityId, String state) {
			long requiredTicks = readLong(payload, "required_ticks");
			long progressTicks = readLong(payload, "progress_ticks", "progress");
			if (requiredTicks <= 0L) {
				long remainingTicks = readLong(payload, "remaining_ticks");
				requiredTicks = progressTicks + remainingTicks;
			}
			double progress = requiredTicks <= 0L
					? 0.0D
					: (double) progressTicks / (double) requiredTicks;
			String mode = clean(readString(payload, "mode"), "", 24);
			// A missing mode is inferred from the state: COLLECTING gives FRIENDLY, CAPTURING
			// gives CAPTURE, and any other state leaves it empty.
			if (mode.isEmpty()) {
				mode = "COLLECTING".equals(state)
						? "FRIENDLY"
						: "CAPTURING".equals(state) ? "CAPTURE" : "";
			}
			return new FacilitySession(facilityId,
					mode.toUpperCase(Locale.ROOT), state,
					clampFinite(progress, 0.0D, 1.0D), Math.max(0L, progressTicks),
					Math.max(0L, requiredTicks), System.currentTimeMillis(),
					clean(readString(payload, "message"), "", 120),
					(int) clamp(readLong(payload, "sequence"), 0L, Integer.MAX_VALUE),
					clamp(readLong(payload, "revision"), 0L, Long.MAX_VALUE));
		}

		public UUID getFacilityId() { return facilityId; }
		public String getMode() { return mode; }
		public String getState() { return state; }
		public double getProgress() { return progress; }
		public double getEstimatedProgress(long nowMs) {
			// For these modes and states, progress advances one tick per 50 ms since receipt.
			boolean estimated = "FRIENDLY".equals(mode)
					|| "ADMIN".equals(mode)
					|| "COLLECTING".equals(state)
					|| "MANAGING".equals(state);
			if (!estimated || requiredTicks <= 0L) {
				return progress;
			}
			// Example: 40 of 100 ticks received 1,000 ms ago adds 20 ticks for an estimate of 60,
			// or 0.6; the estimate never passes requiredTicks.
			long elapsedTicks = Math.max(0L, nowMs - receivedAtMs) / 50L;
			long estimatedTicks = Math.min(requiredTicks, progressTicks + elapsedTicks);
			return Math.max(0.0D, Math.min(1.0D, (double) estimatedTicks / (double) requiredTicks));
		}

		public double getEstimatedProgress() {
			return getEstimatedProgress(System.currentTimeMillis());
		}
		public String getMessage() { return message; }
		public int getSequence() { return sequence; }
		public long getRevision() { return revision; }
	}
}
