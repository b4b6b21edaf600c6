/*
 * Sends facility management actions from the client and tracks their replies, so that at most one
 * state-changing action is in flight at a time. send checks the snapshot and the action. Under
 * REQUEST_LOCK it then claims a nonce and, for mutating actions, records a PendingRequest, before
 * handing the action to the installed sender outside the lock. acceptActionResult clears the
 * pending request when a matching result arrives and stores it per facility for
 * consumeActionResult, while expirePendingRequest drops requests older than ten seconds. Sessions
 * that time out, end or are invalidated are refused every action except close, which also clears
 * that facility's tracked state.
 */
package net.mcreator.iceeramen.client.facilities;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.mcreator.iceeramen.systems.facilities.MiningFacilityNetwork;
import net.mcreator.iceeramen.systems.facilitydefense.FacilityDefenseState;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class MiningFacilityClientActions {
	public static final String COLLECT = "collect";
	public static final String UPGRADE = "upgrade";
	public static final String DEPOSIT_ONE = "deposit_one";
	public static final String DEPOSIT_ALL = "deposit_all";
	public static final String WITHDRAW = "withdraw";
	public static final String CLOSE = "close";
	public static final String ASSIGN_VILLAGE = "assign_village";
	public static final String UNASSIGN_VILLAGE = "unassign_village";
	public static final String REPAIR = "repair";
	public static final String GUARD_UPGRADE = "guard_upgrade";
	public static final String HIRE_GUARD_BOSS = "hire_guard_boss";
	/**
	 * Ten seconds; expirePendingRequest drops a pending mutation once it is at least this old.
	 */
	public static final long REQUEST_TIMEOUT_NANOS = 10_000_000_000L;

	/**
	 * send refuses any action outside this set before claiming anything.
	 */
	private static final Set<String> ALLOWED_ACTIONS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(COLLECT,
			UPGRADE, DEPOSIT_ONE, DEPOSIT_ALL, WITHDRAW, CLOSE, ASSIGN_VILLAGE, UNASSIGN_VILLAGE, REPAIR,
			GUARD_UPGRADE, HIRE_GUARD_BOSS)));
	/**
	 * Every allowed action except CLOSE. Only these occupy the single pending slot, so CLOSE can
	 * still be sent while a mutation is outstanding.
	 */
	private static final Set<String> MUTATING_ACTIONS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(COLLECT,
			UPGRADE, DEPOSIT_ONE, DEPOSIT_ALL, WITHDRAW, ASSIGN_VILLAGE, UNASSIGN_VILLAGE, REPAIR, GUARD_UPGRADE,
			HIRE_GUARD_BOSS)));
	/**
	 * Guards pendingRequest, nextRequestNonce, COMPLETED_RESULTS and
	 * INVALIDATED_MANAGEMENT_SESSIONS; none of them is read or written outside it.
	 */
	private static final Object REQUEST_LOCK = new Object();
	/**
	 * Holds at most one completed result per facility until consumeActionResult takes it; a newer
	 * result replaces the older one.
	 */
	private static final Map<UUID, MiningFacilityGuiSnapshot.ActionResult> COMPLETED_RESULTS = new HashMap<>();
	/**
	 * Sessions that timed out, ended or were invalidated; send refuses every non-close action for
	 * them.
	 */
	private static final Set<UUID> INVALIDATED_MANAGEMENT_SESSIONS = new HashSet<>();
	/**
	 * Default sender, forwarding both forms of the call to MiningFacilityNetwork.
	 */
	private static final ActionSender NETWORK_SENDER = new ActionSender() {
		@Override
		public void sendAction(UUID facilityId, long rootPos, String dimensionId, UUID managementSessionId,
				long snapshotRevision, int requestNonce, String action) {
			MiningFacilityNetwork.sendAction(facilityId, rootPos, dimensionId, managementSessionId, snapshotRevision,
					requestNonce, action);
		}

		@Override
		public void sendAction(UUID facilityId, long rootPos, String dimensionId, UUID managementSessionId,
				long snapshotRevision, int requestNonce, String action, String argument) {
			MiningFacilityNetwork.sendAction(facilityId, rootPos, dimensionId, managementSessionId, snapshotRevision,
					requestNonce, action, argument);
		}
	};

	/**
	 * volatile so that a sender installed on one thread is seen by send on other threads.
	 */
	private static volatile ActionSender sender = NETWORK_SENDER;
	private static int nextRequestNonce = 1;
	private static PendingRequest pendingRequest;

	private MiningFacilityClientActions() {
	}

	/**
	 * Sends CLOSE even for an invalidated session. Whether or not the send succeeds, it then drops
	 * this facility's pending request and stored result and forgets the session's invalidation.
	 */
	public static boolean close(MiningFacilityGuiSnapshot snapshot) {
		boolean sent = send(snapshot, CLOSE);
		if (snapshot != null)
			clearFacilityState(snapshot.getFacilityId(), snapshot.getManagementSessionId());
		return sent;
	}

	/**
	 * Resolves the current snapshot through MiningFacilityClientState; send returns false if that
	 * gives null.
	 */
	public static boolean send(UUID facilityId, String action) {
		return send(MiningFacilityClientState.getSnapshot(facilityId), action);
	}

	public static boolean send(MiningFacilityGuiSnapshot snapshot, String action) {
		return send(snapshot, action, "");
	}

	/**
	 * Trims the name and refuses an empty name, or one over 64 characters, without sending
	 * anything.
	 */
	public static boolean assignVillage(MiningFacilityGuiSnapshot snapshot, String village) {
		String canonical = village == null ? "" : village.trim();
		if (canonical.isEmpty() || canonical.length() > 64)
			return false;
		return send(snapshot, ASSIGN_VILLAGE, canonical);
	}

	public static boolean unassignVillage(MiningFacilityGuiSnapshot snapshot) {
		return send(snapshot, UNASSIGN_VILLAGE, "");
	}

	public static boolean upgradeGuards(MiningFacilityGuiSnapshot snapshot) {
		return send(snapshot, GUARD_UPGRADE, "");
	}

	/**
	 * A boss id that FacilityDefenseState.requireBossId rejects with IllegalArgumentException
	 * makes this return false instead of throwing.
	 */
	public static boolean hireGuardBoss(MiningFacilityGuiSnapshot snapshot, String bossId) {
		try {
			return send(snapshot, HIRE_GUARD_BOSS, FacilityDefenseState.requireBossId(bossId));
		} catch (IllegalArgumentException exception) {
			return false;
		}
	}

	/**
	 * Returns false without sending in four cases: a null snapshot or one with no management
	 * session, an unknown action, an invalidated session (except for CLOSE), or a mutation already
	 * pending.
	 */
	private static boolean send(MiningFacilityGuiSnapshot snapshot, String action, String argument) {
		if (snapshot == null || !snapshot.hasManagementSession() || !ALLOWED_ACTIONS.contains(action))
			return false;
		boolean mutating = MUTATING_ACTIONS.contains(action);
		int requestNonce;
		PendingRequest claimedRequest = null;
		synchronized (REQUEST_LOCK) {
			if (!CLOSE.equals(action) && INVALIDATED_MANAGEMENT_SESSIONS.contains(snapshot.getManagementSessionId()))
				return false;
			if (mutating && pendingRequest != null)
				return false;
			// Every sent action gets a nonce, but only mutating ones are recorded for matching
			// against results.
			requestNonce = claimRequestNonceLocked();
			if (mutating) {
				claimedRequest = new PendingRequest(snapshot.getFacilityId(), snapshot.getManagementSessionId(),
						requestNonce, action, snapshot.getManagementRevision(), System.nanoTime());
				pendingRequest = claimedRequest;
			}
		}
		// The send runs outside the lock. If it throws, the claimed slot is released so the action
		// can be retried, unless another request has already replaced it.
		try {
			sender.sendAction(snapshot.getFacilityId(), snapshot.getRootPos(), snapshot.getDimensionId(),
					snapshot.getManagementSessionId(), snapshot.getManagementRevision(), requestNonce, action,
					argument == null ? "" : argument);
			return true;
		} catch (RuntimeException ignored) {
			if (claimedRequest != null)
				clearPendingIfSame(claimedRequest);
			return false;
		}
	}

	/**
	 * Must be called while holding REQUEST_LOCK. Nonces run from 1 to 1,000,000,000 and then wrap:
	 * after 1,000,000,000 is returned, the next nonce is 1.
	 */
	private static int claimRequestNonceLocked() {
		int claimed = nextRequestNonce;
		nextRequestNonce = claimed >= 1_000_000_000 ? 1 : claimed + 1;
		return claimed;
	}

	public static boolean isMutationPending() {
		synchronized (REQUEST_LOCK) {
			return pendingRequest != null;
		}
	}

	public static boolean isMutationPendingFor(UUID facilityId) {
		synchronized (REQUEST_LOCK) {
			return pendingRequest != null && pendingRequest.facilityId.equals(facilityId);
		}
	}

	public static PendingRequest getPendingRequest() {
		synchronized (REQUEST_LOCK) {
			return pendingRequest;
		}
	}

	/**
	 * Returns null when nothing is pending or too little time has passed: created at 5e9 with now
	 * at 14e9 is 9 s, so nothing expires. An expired request also blocks its session and drops any
	 * stored result for the facility.
	 */
	public static PendingRequest expirePendingRequest(long nowNanos) {
		synchronized (REQUEST_LOCK) {
			if (pendingRequest == null || nowNanos - pendingRequest.createdAtNanos < REQUEST_TIMEOUT_NANOS)
				return null;
			PendingRequest expired = pendingRequest;
			pendingRequest = null;
			INVALIDATED_MANAGEMENT_SESSIONS.add(expired.managementSessionId);
			COMPLETED_RESULTS.remove(expired.facilityId);
			return expired;
		}
	}

	/**
	 * A result counts only if it matches the pending request's facility, session, nonce and
	 * action; the revision is not compared. An accepted terminal result blocks its session from
	 * further non-close actions.
	 */
	public static boolean acceptActionResult(MiningFacilityGuiSnapshot.ActionResult result) {
		if (result == null)
			return false;
		synchronized (REQUEST_LOCK) {
			if (pendingRequest == null || !pendingRequest.matches(result))
				return false;
			pendingRequest = null;
			if (result.isTerminalSession())
				INVALIDATED_MANAGEMENT_SESSIONS.add(result.getManagementSessionId());
			COMPLETED_RESULTS.put(result.getFacilityId(), result);
			return true;
		}
	}

	/**
	 * Hands out the stored result once; a second call for the same facility returns null.
	 */
	public static MiningFacilityGuiSnapshot.ActionResult consumeActionResult(UUID facilityId) {
		synchronized (REQUEST_LOCK) {
			return facilityId == null ? null : COMPLETED_RESULTS.remove(facilityId);
		}
	}

	/**
	 * Resets all tracking and restarts nonces at 1.
	 */
	public static void clear() {
		synchronized (REQUEST_LOCK) {
			pendingRequest = null;
			COMPLETED_RESULTS.clear();
			INVALIDATED_MANAGEMENT_SESSIONS.clear();
			nextRequestNonce = 1;
		}
	}

	/**
	 * Drops the facility's pending request and stored result, and blocks the sessions they
	 * belonged to.
	 */
	public static void invalidateFacility(UUID facilityId) {
		if (facilityId == null)
			return;
		synchronized (REQUEST_LOCK) {
			if (pendingRequest != null && facilityId.equals(pendingRequest.facilityId)) {
				INVALIDATED_MANAGEMENT_SESSIONS.add(pendingRequest.managementSessionId);
				pendingRequest = null;
			}
			MiningFacilityGuiSnapshot.ActionResult completed = COMPLETED_RESULTS.remove(facilityId);
			if (completed != null)
				INVALIDATED_MANAGEMENT_SESSIONS.add(completed.getManagementSessionId());
		}
	}

	private static void clearFacilityState(UUID facilityId, UUID managementSessionId) {
		synchronized (REQUEST_LOCK) {
			if (pendingRequest != null && pendingRequest.facilityId.equals(facilityId))
				pendingRequest = null;
			COMPLETED_RESULTS.remove(facilityId);
			INVALIDATED_MANAGEMENT_SESSIONS.remove(managementSessionId);
		}
	}

	/**
	 * Compares by identity, so a different request claimed in the meantime is left in place.
	 */
	private static void clearPendingIfSame(PendingRequest request) {
		synchronized (REQUEST_LOCK) {
			if (pendingRequest == request)
				pendingRequest = null;
		}
	}

	/**
	 * Passing null restores the network sender.
	 */
	public static void installSender(ActionSender replacement) {
		sender = replacement == null ? NETWORK_SENDER : replacement;
	}

	/**
	 * The form with an argument by default drops the argument and calls the shorter form; the
	 * network sender overrides both forms.
	 */
	public interface ActionSender {
		void sendAction(UUID facilityId, long rootPos, String dimensionId, UUID managementSessionId,
				long snapshotRevision, int requestNonce, String action);

		default void sendAction(UUID facilityId, long rootPos, String dimensionId, UUID managementSessionId,
				long snapshotRevision, int requestNonce, String action, String argument) {
			sendAction(facilityId, rootPos, dimensionId, managementSessionId, snapshotRevision, requestNonce, action);
		}
	}

	/**
	 * The one outstanding mutating action, holding what is needed to match its reply and to time
	 * it out.
	 */
	public static final class PendingRequest {
		private final UUID facilityId;
		private final UUID managementSessionId;
		private final int requestNonce;
		private final String actionId;
		private final long managementRevision;
		private final long createdAtNanos;

		private PendingRequest(UUID facilityId, UUID managementSessionId, int requestNonce, String actionId,
				long managementRevision, long createdAtNanos) {
			this.facilityId = facilityId;
			this.managementSessionId = managementSessionId;
			this.requestNonce = requestNonce;
			this.actionId = actionId;
			this.managementRevision = managementRevision;
			this.createdAtNanos = createdAtNanos;
		}

		private boolean matches(MiningFacilityGuiSnapshot.ActionResult result) {
			return facilityId.equals(result.getFacilityId())
					&& managementSessionId.equals(result.getManagementSessionId())
					&& requestNonce == result.getRequestNonce() && actionId.equals(result.getActionId());
		}

		public UUID getFacilityId() {
			return facilityId;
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

		public long getManagementRevision() {
			return managementRevision;
		}

		public long getCreatedAtNanos() {
			return createdAtNanos;
		}
	}
}
