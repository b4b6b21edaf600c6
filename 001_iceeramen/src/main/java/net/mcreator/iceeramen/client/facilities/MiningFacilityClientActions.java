/*
 * Client-side gatekeeper for facility management actions: each request is checked against the
 * allowed action set and the snapshot's management session, given a request nonce, and handed to a
 * replaceable ActionSender, which sends it over the network by default. Mutating actions (every
 * allowed one except CLOSE) share a single in-flight slot. A PendingRequest fills that slot before
 * sending and frees it when a matching ActionResult arrives through acceptActionResult, when
 * expirePendingRequest finds it past the timeout, or when the send throws. Matched results wait
 * per facility until consumeActionResult takes them. Sessions that time out, end, or are
 * invalidated are blocked for every action but CLOSE, and all of this state is guarded by
 * REQUEST_LOCK.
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
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class MiningFacilityClientActions
{
	public static final String COLLECT = "collect";
	public static final String UPGRADE = "upgrade";
	public static final String DEPOSIT_ONE = "deposit_one";
	public static final String DEPOSIT_ALL = "deposit_all";
	public static final String WITHDRAW = "withdraw";
	public static final String CLOSE = "close";
	public static final String ASSIGN_VILLAGE = "assign_village";
	public static final String UNASSIGN_VILLAGE = "unassign_village";
	public static final String REPAIR = "repair";

	/**
	 * 10_000_000_000 ns is 10 seconds, compared against the difference of two System.nanoTime
	 * readings in expirePendingRequest.
	 */
	public static final long REQUEST_TIMEOUT_NANOS = 10_000_000_000L;

	/**
	 * Any action id outside this set makes send return false before any state is touched.
	 */
	private static final Set<String> ALLOWED_ACTIONS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
			COLLECT,
			UPGRADE,
			DEPOSIT_ONE,
			DEPOSIT_ALL,
			WITHDRAW,
			CLOSE,
			ASSIGN_VILLAGE,
			UNASSIGN_VILLAGE,
			REPAIR
	)));

	/**
	 * Every allowed action except CLOSE; each one occupies the pending slot, so a second mutating
	 * action is refused until the first resolves.
	 */
	private static final Set<String> MUTATING_ACTIONS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
			COLLECT,
			UPGRADE,
			DEPOSIT_ONE,
			DEPOSIT_ALL,
			WITHDRAW,
			ASSIGN_VILLAGE,
			UNASSIGN_VILLAGE,
			REPAIR
	)));

	/**
	 * Guards COMPLETED_RESULTS, INVALIDATED_MANAGEMENT_SESSIONS, nextRequestNonce and
	 * pendingRequest; every read and write of them happens inside it.
	 */
	private static final Object REQUEST_LOCK = new Object();
	/**
	 * Holds at most one result per facility; a later accepted result for the same facility
	 * replaces the earlier one.
	 */
	private static final Map<UUID, MiningFacilityGuiSnapshot.ActionResult> COMPLETED_RESULTS = new HashMap<>();
	/**
	 * Entries are added on timeout, on a terminal result or by invalidateFacility, and removed by
	 * close or clear.
	 */
	private static final Set<UUID> INVALIDATED_MANAGEMENT_SESSIONS = new HashSet<>();

	/**
	 * Both overloads pass their arguments unchanged to MiningFacilityNetwork.sendAction;
	 * installSender(null) restores this sender.
	 */
	private static final ActionSender NETWORK_SENDER = new ActionSender()
	{
		@Override
		public void sendAction(UUID facilityId, long rootPos, String dimensionId,
				UUID managementSessionId, long snapshotRevision, int requestNonce, String actionId)
		{
			MiningFacilityNetwork.sendAction(
					facilityId,
					rootPos,
					dimensionId,
					managementSessionId,
					snapshotRevision,
					requestNonce,
					actionId);
		}

		@Override
		public void sendAction(UUID facilityId, long rootPos, String dimensionId,
				UUID managementSessionId, long snapshotRevision, int requestNonce, String actionId, String argument)
		{
			MiningFacilityNetwork.sendAction(
					facilityId,
					rootPos,
					dimensionId,
					managementSessionId,
					snapshotRevision,
					requestNonce,
					actionId,
					argument);
		}
	};

	/**
	 * Volatile because send reads it outside REQUEST_LOCK, so a sender installed on another thread
	 * is still seen.
	 */
	private static volatile ActionSender sender = NETWORK_SENDER;
	/**
	 * Starts at 1 and wraps back to 1 after 1_000_000_000; clear resets it to 1.
	 */
	private static int nextRequestNonce = 1;
	/**
	 * The one in-flight mutating request across all facilities, or null when none is outstanding.
	 */
	private static PendingRequest pendingRequest;

	private MiningFacilityClientActions()
	{
	}

	/**
	 * Local state for the facility and session is cleared whether or not the send succeeded; a
	 * null snapshot returns false and clears nothing.
	 */
	public static boolean close(MiningFacilityGuiSnapshot snapshot)
	{
		boolean accepted = send(snapshot, CLOSE);
		if (snapshot != null)
			clearFacilityState(snapshot.getFacilityId(), snapshot.getManagementSessionId());
		return accepted;
	}

	/**
	 * If MiningFacilityClientState has no snapshot for the id, the private send sees null and
	 * returns false.
	 */
	public static boolean send(UUID facilityId, String actionId)
	{
		return send(MiningFacilityClientState.getSnapshot(facilityId), actionId);
	}

	public static boolean send(MiningFacilityGuiSnapshot snapshot, String actionId)
	{
		return send(snapshot, actionId, "");
	}

	/**
	 * The id is trimmed first; null, blank, or longer than 64 characters after trimming is refused
	 * without sending, so "  north  " is sent as "north".
	 */
	public static boolean assignVillage(MiningFacilityGuiSnapshot snapshot, String villageId)
	{
		String canonicalVillageId = villageId == null ? "" : villageId.trim();
		if (canonicalVillageId.isEmpty() || canonicalVillageId.length() > 64)
			return false;
		return send(snapshot, ASSIGN_VILLAGE, canonicalVillageId);
	}

	public static boolean unassignVillage(MiningFacilityGuiSnapshot snapshot)
	{
		return send(snapshot, UNASSIGN_VILLAGE, "");
	}

	/**
	 * Returns true only when sendAction returned without throwing; it says nothing about how the
	 * server handled the request.
	 */
	private static boolean send(MiningFacilityGuiSnapshot snapshot, String actionId,
			String argument)
	{
		if (snapshot == null || !snapshot.hasManagementSession() || !ALLOWED_ACTIONS.contains(actionId))
			return false;

		final boolean mutating = MUTATING_ACTIONS.contains(actionId);
		PendingRequest request = null;
		final int requestNonce;
		synchronized (REQUEST_LOCK)
		{
			// CLOSE skips this check, so an invalidated session can still report that it closed.
			if (!CLOSE.equals(actionId)
					&& INVALIDATED_MANAGEMENT_SESSIONS.contains(snapshot.getManagementSessionId()))
			{
				return false;
			}

			// The slot is global, so a pending action on one facility blocks mutating actions on
			// every facility; CLOSE still goes through.
			if (mutating && pendingRequest != null)
				return false;

			// The nonce is claimed under the lock so concurrent callers get distinct values; CLOSE
			// consumes one as well.
			requestNonce = claimRequestNonceLocked();
			if (mutating)
			{
				// The slot is filled before sendAction runs, so a result handled while the send is
				// still in progress can already match it.
				request = new PendingRequest(
						snapshot.getFacilityId(),
						snapshot.getManagementSessionId(),
						requestNonce,
						actionId,
						snapshot.getManagementRevision(),
						System.nanoTime()
				);
				pendingRequest = request;
			}
		}

		try
		{
			// Called outside the lock; a null argument is sent as an empty string.
			sender.sendAction(
					snapshot.getFacilityId(),
					snapshot.getRootPos(),
					snapshot.getDimensionId(),
					snapshot.getManagementSessionId(),
					snapshot.getManagementRevision(),
					requestNonce,
					actionId,
					argument == null ? "" : argument);
			return true;
		}
		catch (RuntimeException ignored)
		{
			// Frees the slot only if it still holds this exact request, so a request recorded
			// after a clear is not discarded.
			if (request != null)
				clearPendingIfSame(request);
			return false;
		}
	}

	/**
	 * Caller must hold REQUEST_LOCK. Claiming 5 leaves 6 as the next nonce; claiming 1_000_000_000
	 * leaves 1.
	 */
	private static int claimRequestNonceLocked()
	{
		int claimed = nextRequestNonce;
		nextRequestNonce = claimed >= 1_000_000_000 ? 1 : claimed + 1;
		return claimed;
	}

	public static boolean isMutationPending()
	{
		synchronized (REQUEST_LOCK)
		{
			return pendingRequest != null;
		}
	}

	public static boolean isMutationPendingFor(UUID facilityId)
	{
		synchronized (REQUEST_LOCK)
		{
			return pendingRequest != null && pendingRequest.facilityId.equals(facilityId);
		}
	}

	public static PendingRequest getPendingRequest()
	{
		synchronized (REQUEST_LOCK)
		{
			return pendingRequest;
		}
	}

	/**
	 * Caller passes the current System.nanoTime. With createdAtNanos 0, a now of 9_999_999_999
	 * returns null, while 10_000_000_000 returns the request and frees the slot.
	 */
	public static PendingRequest expirePendingRequest(long nowNanos)
	{
		synchronized (REQUEST_LOCK)
		{
			if (pendingRequest == null
					|| nowNanos - pendingRequest.createdAtNanos < REQUEST_TIMEOUT_NANOS)
			{
				return null;
			}
			PendingRequest expired = pendingRequest;
			pendingRequest = null;
			INVALIDATED_MANAGEMENT_SESSIONS.add(expired.managementSessionId);
			// An expired request invalidates its session and drops any stored result for the facility.
			COMPLETED_RESULTS.remove(expired.facilityId);
			return expired;
		}
	}

	/**
	 * Stale or unrelated results return false and change nothing; a match frees the slot, stores
	 * the result, and blocks the session if the result is terminal.
	 */
	public static boolean acceptActionResult(MiningFacilityGuiSnapshot.ActionResult result)
	{
		if (result == null)
			return false;

		synchronized (REQUEST_LOCK)
		{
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
	 * Removing the entry means each result is handed out at most once; a null id returns null.
	 */
	public static MiningFacilityGuiSnapshot.ActionResult consumeActionResult(UUID facilityId)
	{
		synchronized (REQUEST_LOCK)
		{
			return facilityId == null ? null : COMPLETED_RESULTS.remove(facilityId);
		}
	}

	/**
	 * Full reset: empties every collection and restarts nonces at 1.
	 */
	public static void clear()
	{
		synchronized (REQUEST_LOCK)
		{
			pendingRequest = null;
			COMPLETED_RESULTS.clear();
			INVALIDATED_MANAGEMENT_SESSIONS.clear();
			nextRequestNonce = 1;
		}
	}

	/**
	 * Drops the facility's pending request and stored result, blocking each session they belonged
	 * to from further non-CLOSE actions.
	 */
	public static void invalidateFacility(UUID facilityId)
	{
		if (facilityId == null)
			return;
		synchronized (REQUEST_LOCK)
		{
			if (pendingRequest != null && facilityId.equals(pendingRequest.facilityId))
			{
				INVALIDATED_MANAGEMENT_SESSIONS.add(pendingRequest.managementSessionId);
				pendingRequest = null;
			}
			MiningFacilityGuiSnapshot.ActionResult result = COMPLETED_RESULTS.remove(facilityId);
			if (result != null)
				INVALIDATED_MANAGEMENT_SESSIONS.add(result.getManagementSessionId());
		}
	}

	/**
	 * Unlike invalidateFacility, this lifts the block on the closed session instead of adding one.
	 */
	private static void clearFacilityState(UUID facilityId, UUID managementSessionId)
	{
		synchronized (REQUEST_LOCK)
		{
			if (pendingRequest != null && pendingRequest.facilityId.equals(facilityId))
				pendingRequest = null;
			COMPLETED_RESULTS.remove(facilityId);
			// Only the closed session's invalidation is cleared; other sessions keep theirs.
			INVALIDATED_MANAGEMENT_SESSIONS.remove(managementSessionId);
		}
	}

	/**
	 * Compares by identity, not by field values.
	 */
	private static void clearPendingIfSame(PendingRequest request)
	{
		synchronized (REQUEST_LOCK)
		{
			if (pendingRequest == request)
				pendingRequest = null;
		}
	}

	public static void installSender(ActionSender actionSender)
	{
		sender = actionSender == null ? NETWORK_SENDER : actionSender;
	}

	/**
	 * An implementer only has to supply the seven-argument method; the default overload drops the
	 * argument, so such a sender never receives ASSIGN_VILLAGE ids.
	 */
	public interface ActionSender
	{
		void sendAction(UUID facilityId, long rootPos, String dimensionId,
				UUID managementSessionId, long snapshotRevision, int requestNonce, String actionId);

		default void sendAction(UUID facilityId, long rootPos, String dimensionId,
				UUID managementSessionId, long snapshotRevision, int requestNonce,
				String actionId, String argument)
		{
			sendAction(
					facilityId,
					rootPos,
					dimensionId,
					managementSessionId,
					snapshotRevision,
					requestNonce,
					actionId);
		}
	}

	/**
	 * Immutable record of one in-flight mutating request, created only by send.
	 */
	public static final class PendingRequest
	{
		private final UUID facilityId;
		private final UUID managementSessionId;
		private final int requestNonce;
		private final String actionId;
		private final long managementRevision;
		private final long createdAtNanos;

		private PendingRequest(UUID facilityId, UUID managementSessionId, int requestNonce,
				String actionId, long managementRevision, long createdAtNanos)
		{
			this.facilityId = facilityId;
			this.managementSessionId = managementSessionId;
			this.requestNonce = requestNonce;
			this.actionId = actionId;
			this.managementRevision = managementRevision;
			this.createdAtNanos = createdAtNanos;
		}

		/**
		 * Matching compares facility, session, nonce and action id; managementRevision and
		 * createdAtNanos play no part.
		 */
		private boolean matches(MiningFacilityGuiSnapshot.ActionResult result)
		{
			return facilityId.equals(result.getFacilityId())
					&& managementSessionId.equals(result.getManagementSessionId())
					&& requestNonce == result.getRequestNonce()
					&& actionId.equals(result.getActionId());
		}

		public UUID getFacilityId() { return facilityId; }
		public UUID getManagementSessionId() { return managementSessionId; }
		public int getRequestNonce() { return requestNonce; }
		public String getActionId() { return actionId; }
		public long getManagementRevision() { return managementRevision; }
		public long getCreatedAtNanos() { return createdAtNanos; }
	}
}
