/*
 * Holds the client's latest armor forge snapshot and at most one in-flight action request. accept
 * stores server snapshots, dropping older revisions of the same session, and clears the pending
 * request when a result echoes its nonce or the session ends. send and close stamp each request
 * with the snapshot's session, revision and a fresh nonce. expirePending lets a caller give up on
 * a request after 10 seconds. Every method synchronizes on the class, so callers on different
 * threads see one consistent state.
 */
package net.mcreator.iceeramen.client.blacksmithing;

import java.util.UUID;

import net.mcreator.iceeramen.systems.blacksmithing.ArmorForgeNetwork;

public final class ArmorForgeClientState {
	private static final long REQUEST_TIMEOUT_NANOS = 10_000_000_000L;

	private static ArmorForgeSnapshot snapshot;
	private static PendingRequest pending;
	/**
	 * Issued nonces stay in 1..1_000_000_000 and wrap back to 1, so they are never zero or
	 * negative.
	 */
	private static int nextNonce = 1;

	private ArmorForgeClientState() {
	}

	public static synchronized void accept(ArmorForgeSnapshot authoritative) {
		if (authoritative == null) {
			return;
		}
		// Only a strictly lower revision of the same session is dropped. For example, while
		// holding revision 5, a revision 4 is ignored and revision 5 or 6 is applied. A snapshot
		// from another session replaces the stored one whatever its revision.
		if (snapshot != null && snapshot.getSessionId().equals(authoritative.getSessionId())
				&& authoritative.getRevision() < snapshot.getRevision()) {
			return;
		}
		snapshot = authoritative;
		ArmorForgeSnapshot.ActionResult result = authoritative.getActionResult();
		if (pending != null && result != null
				&& pending.sessionId.equals(authoritative.getSessionId())
				&& pending.nonce == result.getNonce()) {
			pending = null;
		}
		if (authoritative.isTerminal()) {
			pending = null;
		}
	}

	public static synchronized ArmorForgeSnapshot getSnapshot() {
		return snapshot;
	}

	public static synchronized boolean send(ArmorForgeNetwork.Action action, String targetId,
			int inventorySlot, int expectedTier) {
		// Only one request may be in flight. send returns false until accept matches the nonce,
		// the session ends, or expirePending drops the request.
		if (snapshot == null || snapshot.isTerminal() || pending != null || action == null) {
			return false;
		}
		int nonce = nextNonce++;
		if (nextNonce <= 0 || nextNonce > 1_000_000_000) {
			nextNonce = 1;
		}
		ArmorForgeNetwork.sendAction(snapshot.getRootPos(), snapshot.getSessionId(),
				snapshot.getRevision(), nonce, action, targetId, inventorySlot, expectedTier);
		pending = new PendingRequest(snapshot.getSessionId(), nonce, action, System.nanoTime());
		return true;
	}

	public static synchronized boolean close() {
		// With no live session, nothing is sent and the state is simply cleared.
		if (snapshot == null || snapshot.isTerminal()) {
			clear();
			return false;
		}
		int nonce = nextNonce++;
		if (nextNonce <= 0 || nextNonce > 1_000_000_000) {
			nextNonce = 1;
		}
		// CLOSE records no pending request, and local state is cleared immediately without waiting
		// for a server reply.
		ArmorForgeNetwork.sendAction(snapshot.getRootPos(), snapshot.getSessionId(),
				snapshot.getRevision(), nonce, ArmorForgeNetwork.Action.CLOSE, "", -1, 0);
		clear();
		return true;
	}

	public static synchronized PendingRequest expirePending(long nowNanos) {
		// A request started at time 0 expires only on a call with nowNanos of 10_000_000_000 or
		// more; earlier calls return null and keep it pending.
		if (pending == null || nowNanos - pending.startedAtNanos < REQUEST_TIMEOUT_NANOS) {
			return null;
		}
		PendingRequest expired = pending;
		pending = null;
		return expired;
	}

	public static synchronized boolean isPending() {
		return pending != null;
	}

	public static synchronized void clear() {
		snapshot = null;
		pending = null;
	}

	/**
	 * Record of the request awaiting a reply. expirePending returns it so the caller can see which
	 * action timed out.
	 */
	public static final class PendingRequest {
		private final UUID sessionId;
		private final int nonce;
		private final ArmorForgeNetwork.Action action;
		private final long startedAtNanos;

		private PendingRequest(UUID sessionId, int nonce, ArmorForgeNetwork.Action action, long startedAtNanos) {
			this.sessionId = sessionId;
			this.nonce = nonce;
			this.action = action;
			this.startedAtNanos = startedAtNanos;
		}

		public UUID getSessionId() {
			return sessionId;
		}

		public int getNonce() {
			return nonce;
		}

		public ArmorForgeNetwork.Action getAction() {
			return action;
		}
	}
}
