/*
 * Gates pasture management button actions sent from the client so that at most one mutating action
 * is in flight, and tracks that action's outcome. Each send checks the snapshot, the action id and
 * its argument. Then, under REQUEST_LOCK, it applies session fencing, claims a nonce and, for a
 * mutating action, records a PendingRequest before handing the packet to the installed sender. A
 * matching server result frees the pending slot in acceptActionResult and is kept per pasture
 * until consumeActionResult takes it, while expirePendingRequest drops a request older than ten
 * seconds. Closed, timed-out or terminal sessions are fenced against everything but close until
 * clear runs.
 */
package net.mcreator.iceeramen.client.pasture;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.mcreator.iceeramen.systems.pasture.PastureNetwork;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Sends pasture button commands while allowing only one mutating action at a
 * time from the client.
 */
@OnlyIn(Dist.CLIENT)
public final class PastureClientActions {
	public static final String COLLECT = "collect";
	public static final String UPGRADE = "upgrade";
	public static final String DEPOSIT_ONE = "deposit_one";
	public static final String DEPOSIT_ALL = "deposit_all";
	public static final String WITHDRAW = "withdraw";
	public static final String SELECT_COW = "select_cow";
	public static final String SELECT_SHEEP = "select_sheep";
	public static final String CLOSE = "close";
	public static final String ASSIGN_VILLAGE = "assign_village";
	public static final String UNASSIGN_VILLAGE = "unassign_village";
	/**
	 * Ten seconds in nanoseconds, compared against differences of System.nanoTime values in
	 * expirePendingRequest.
	 */
	public static final long REQUEST_TIMEOUT_NANOS = 10_000_000_000L;

	/**
	 * Any id outside this set makes send return false before any state is touched.
	 */
	private static final Set<String> ALLOWED_ACTIONS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(COLLECT,
			UPGRADE, DEPOSIT_ONE, DEPOSIT_ALL, WITHDRAW, SELECT_COW, SELECT_SHEEP, CLOSE,
			ASSIGN_VILLAGE, UNASSIGN_VILLAGE)));
	/**
	 * The allowed set minus CLOSE, so a close never occupies the single pending slot and can go
	 * out while a mutation is outstanding.
	 */
	private static final Set<String> MUTATING_ACTIONS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(COLLECT,
			UPGRADE, DEPOSIT_ONE, DEPOSIT_ALL, WITHDRAW, SELECT_COW, SELECT_SHEEP,
			ASSIGN_VILLAGE, UNASSIGN_VILLAGE)));
	/**
	 * Guards nextRequestNonce, pendingRequest, COMPLETED_RESULTS and
	 * INVALIDATED_MANAGEMENT_SESSIONS; sender is volatile instead and is read outside this lock.
	 */
	private static final Object REQUEST_LOCK = new Object();
	/**
	 * Holds one finished result per pasture id; a later accepted result for the same pasture
	 * replaces the earlier one.
	 */
	private static final Map<UUID, PastureGuiSnapshot.ActionResult> COMPLETED_RESULTS = new HashMap<>();
	/**
	 * Only clear empties this set; close, expiry and terminal results add to it.
	 */
	private static final Set<UUID> INVALIDATED_MANAGEMENT_SESSIONS = new HashSet<>();
	/**
	 * Default sender that forwards both overloads to PastureNetwork; installSender falls back to
	 * it when given null.
	 */
	private static final ActionSender NETWORK_SENDER = new ActionSender() {
		@Override
		public void sendAction(UUID pastureId, long rootPos, String dimensionId, UUID managementSessionId,
				long snapshotRevision, int requestNonce, String action) {
			PastureNetwork.sendAction(pastureId, rootPos, dimensionId, managementSessionId,
					snapshotRevision, requestNonce, action);
		}

		@Override
		public void sendAction(UUID pastureId, long rootPos, String dimensionId, UUID managementSessionId,
				long snapshotRevision, int requestNonce, String action, String actionArgument) {
			PastureNetwork.sendAction(pastureId, rootPos, dimensionId, managementSessionId,
					snapshotRevision, requestNonce, action, actionArgument);
		}
	};

	/**
	 * Volatile so that a replacement installed from another thread is seen by send without taking
	 * REQUEST_LOCK.
	 */
	private static volatile ActionSender sender = NETWORK_SENDER;

	/**
	 * Counts from 1 and wraps back to 1 after 1_000_000_000; clear also resets it to 1.
	 */
	private static int nextRequestNonce = 1;
	/**
	 * The single in-flight mutating request, or null when none is outstanding.
	 */
	private static PendingRequest pendingRequest;

	private PastureClientActions() {
	}

	/**
	 * The close packet goes out first, and the session is then fenced locally whether or not the
	 * send succeeded, so the screen cannot keep mutating a session it has left.
	 */
	public static boolean close(PastureGuiSnapshot snapshot) {
		boolean sent = send(snapshot, CLOSE);
		// Fencing also drops any pending request and cached result for this pasture, and
		// PastureClientState is told separately.
		if (snapshot != null && snapshot.getManagementSessionId() != null) {
			invalidatePastureState(snapshot.getPastureId(), snapshot.getManagementSessionId());
			PastureClientState.invalidateManagementSession(snapshot.getPastureId(),
					snapshot.getManagementSessionId());
		}
		return sent;
	}

	public static boolean send(UUID pastureId, String actionId) {
		return send(PastureClientState.getSnapshot(pastureId), actionId);
	}

	public static boolean send(UUID pastureId, String actionId, String actionArgument) {
		return send(PastureClientState.getSnapshot(pastureId), actionId, actionArgument);
	}

	/**
	 * Uses an empty argument; requireActionArgument decides whether that is valid for the given
	 * action.
	 */
	public static boolean send(PastureGuiSnapshot snapshot, String actionId) {
		return send(snapshot, actionId, "");
	}

	public static boolean assignVillage(PastureGuiSnapshot snapshot, String villageName) {
		return send(snapshot, ASSIGN_VILLAGE, villageName);
	}

	public static boolean unassignVillage(PastureGuiSnapshot snapshot) {
		return send(snapshot, UNASSIGN_VILLAGE, "");
	}

	/**
	 * The order is: validate outside the lock, claim the nonce and slot under the lock, then send
	 * outside the lock and release the slot if the sender throws.
	 */
	public static boolean send(PastureGuiSnapshot snapshot, String actionId, String actionArgument) {
		if (snapshot == null || !snapshot.hasManagementSession()
				|| !ALLOWED_ACTIONS.contains(actionId))
			return false;
		final String canonicalArgument;
		try {
			// Returns the argument in the form the network layer expects; an invalid argument
			// throws and is reported here as a refused send.
			canonicalArgument = PastureNetwork.requireActionArgument(actionId, actionArgument);
		} catch (IllegalArgumentException ignored) {
			return false;
		}

		boolean needsPending = MUTATING_ACTIONS.contains(actionId);
		PendingRequest claimed = null;
		final int requestNonce;
		synchronized (REQUEST_LOCK) {
			// Closed or timed-out management sessions stay fenced; only a close
			// request may still be sent for them.
			if (!CLOSE.equals(actionId)
					&& INVALIDATED_MANAGEMENT_SESSIONS.contains(snapshot.getManagementSessionId()))
				return false;

			// A second mutation is refused, not queued, while one is pending; CLOSE is not
			// mutating and skips this check.
			if (needsPending && pendingRequest != null)
				return false;

			// Every sent action, close included, takes a nonce, so two outstanding requests share
			// a nonce only after a wrap or a clear.
			requestNonce = claimRequestNonceLocked();
			if (needsPending) {
				claimed = new PendingRequest(
						snapshot.getPastureId(),
						snapshot.getManagementSessionId(),
						requestNonce,
						actionId,
						canonicalArgument,
						snapshot.getManagementRevision(),
						System.nanoTime());
				// The slot is taken before sending, so a concurrent send already sees it occupied.
				pendingRequest = claimed;
			}
		}

		try {
			sender.sendAction(snapshot.getPastureId(), snapshot.getRootPos(),
						snapshot.getDimensionId(), snapshot.getManagementSessionId(),
						snapshot.getManagementRevision(), requestNonce, actionId, canonicalArgument);
			return true;
		} catch (RuntimeException ignored) {
			// The slot is released only if it still holds this exact request, since invalidation
			// may have cleared it and another send may have claimed it meanwhile.
			if (claimed != null)
				clearPendingIfSame(claimed);
			return false;
		}
	}

	/**
	 * The caller must hold REQUEST_LOCK. For example, a claim of 5 leaves 6 as the next value, and
	 * a claim of 1_000_000_000 leaves 1.
	 */
	private static int claimRequestNonceLocked() {
		int claim = nextRequestNonce;
		nextRequestNonce = claim >= 1_000_000_000 ? 1 : claim + 1;
		return claim;
	}

	public static boolean isMutationPending() {
		synchronized (REQUEST_LOCK) {
			return pendingRequest != null;
		}
	}

	public static boolean isMutationPendingFor(UUID pastureId) {
		synchronized (REQUEST_LOCK) {
			return pendingRequest != null && pendingRequest.pastureId.equals(pastureId);
		}
	}

	public static PendingRequest getPendingRequest() {
		synchronized (REQUEST_LOCK) {
			return pendingRequest;
		}
	}

	/**
	 * For a request created at 0, a nowNanos of 9_999_999_999 returns null, while 10_000_000_000
	 * expires it. Subtracting, rather than comparing absolute times, keeps this correct if
	 * nanoTime wraps. The expired request is returned so the caller can react, and its session
	 * stays fenced.
	 */
	public static PendingRequest expirePendingRequest(long nowNanos) {
		synchronized (REQUEST_LOCK) {
			if (pendingRequest == null
					|| nowNanos - pendingRequest.createdAtNanos < REQUEST_TIMEOUT_NANOS)
				return null;
			PendingRequest expired = pendingRequest;
			pendingRequest = null;
			// Keep the timed-out server session fenced.
			INVALIDATED_MANAGEMENT_SESSIONS.add(expired.managementSessionId);
			COMPLETED_RESULTS.remove(expired.pastureId);
			return expired;
		}
	}

	/**
	 * Stale or unsolicited results return false and change nothing; revision and argument are not
	 * part of the match.
	 */
	public static boolean acceptActionResult(PastureGuiSnapshot.ActionResult result) {
		if (result == null)
			return false;
		synchronized (REQUEST_LOCK) {
			if (pendingRequest == null || !pendingRequest.matches(result))
				return false;
			pendingRequest = null;
			// A result that ends the server session fences it, so later non-close sends for it are
			// refused.
			if (result.isTerminalSession())
				INVALIDATED_MANAGEMENT_SESSIONS.add(result.getManagementSessionId());
			COMPLETED_RESULTS.put(result.getPastureId(), result);
			return true;
		}
	}

	/**
	 * Removal means each stored result is handed out at most once; a null id yields null.
	 */
	public static PastureGuiSnapshot.ActionResult consumeActionResult(UUID pastureId) {
		synchronized (REQUEST_LOCK) {
			return pastureId == null ? null : COMPLETED_RESULTS.remove(pastureId);
		}
	}

	public static void clear() {
		synchronized (REQUEST_LOCK) {
			pendingRequest = null;
			COMPLETED_RESULTS.clear();
			INVALIDATED_MANAGEMENT_SESSIONS.clear();
			nextRequestNonce = 1;
		}
	}

	/**
	 * Unlike close, this drops pending and cached state for the pasture without fencing its
	 * session.
	 */
	public static void invalidatePasture(UUID pastureId) {
		if (pastureId == null)
			return;
		synchronized (REQUEST_LOCK) {
			if (pendingRequest != null && pastureId.equals(pendingRequest.pastureId))
				pendingRequest = null;
			COMPLETED_RESULTS.remove(pastureId);
		}
	}

	private static void invalidatePastureState(UUID pastureId, UUID managementSessionId) {
		synchronized (REQUEST_LOCK) {
			if (pendingRequest != null && pendingRequest.pastureId.equals(pastureId))
				pendingRequest = null;
			COMPLETED_RESULTS.remove(pastureId);
			INVALIDATED_MANAGEMENT_SESSIONS.add(managementSessionId);
		}
	}

	/**
	 * Compares by identity, so an equal-looking newer request is left alone.
	 */
	private static void clearPendingIfSame(PendingRequest request) {
		synchronized (REQUEST_LOCK) {
			if (pendingRequest == request)
				pendingRequest = null;
		}
	}

	public static void installSender(ActionSender replacement) {
		sender = replacement == null ? NETWORK_SENDER : replacement;
	}

	/**
	 * Implementations must supply the seven-argument form; the default eight-argument form drops
	 * the argument. send always calls the eight-argument form, and NETWORK_SENDER overrides both.
	 */
	public interface ActionSender {
		void sendAction(UUID pastureId, long rootPos, String dimensionId,
				UUID managementSessionId, long snapshotRevision, int requestNonce,
				String actionId);

		default void sendAction(UUID pastureId, long rootPos, String dimensionId,
				UUID managementSessionId, long snapshotRevision, int requestNonce,
				String actionId, String actionArgument) {
			sendAction(pastureId, rootPos, dimensionId, managementSessionId,
					snapshotRevision, requestNonce, actionId);
		}
	}

	/**
	 * Immutable record of a claimed mutating request, exposed so callers can inspect what is
	 * awaiting a reply.
	 */
	public static final class PendingRequest {
		private final UUID pastureId;
		private final UUID managementSessionId;
		private final int requestNonce;
		private final String actionId;
		private final String actionArgument;
		private final long managementRevision;
		private final long createdAtNanos;

		private PendingRequest(UUID pastureId, UUID managementSessionId, int requestNonce,
				String actionId, String actionArgument, long managementRevision, long createdAtNanos) {
			this.pastureId = pastureId;
			this.managementSessionId = managementSessionId;
			this.requestNonce = requestNonce;
			this.actionId = actionId;
			this.actionArgument = actionArgument;
			this.managementRevision = managementRevision;
			this.createdAtNanos = createdAtNanos;
		}

		/**
		 * Pasture, session, nonce and action id must all agree for a server result to complete
		 * this request.
		 */
		private boolean matches(PastureGuiSnapshot.ActionResult result) {
			return pastureId.equals(result.getPastureId())
					&& managementSessionId.equals(result.getManagementSessionId())
					&& requestNonce == result.getRequestNonce()
					&& actionId.equals(result.getActionId());
		}

		public UUID getPastureId() {
			return pastureId;
		}

		/**
		 * Returns the same id as getPastureId.
		 */
		public UUID getFacilityId() {
			return pastureId;
		}

		public UUID getManagementSessionId() {
			return managementSessionId;
		}

		public int getRequestNonce() {
			return requestNonce;
		}

		public String getActionId() {
			return actionId;
		}

		public String getActionArgument() {
			return actionArgument;
		}

		public long getManagementRevision() {
			return managementRevision;
		}

		public long getCreatedAtNanos() {
			return createdAtNanos;
		}
	}
}
