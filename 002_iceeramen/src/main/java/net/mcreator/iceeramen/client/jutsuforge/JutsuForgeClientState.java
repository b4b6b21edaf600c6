/*
 * Holds the client's latest forge snapshot and at most one in-flight action request, all guarded
 * by the class lock. accept applies server snapshots and ignores older revisions of the same
 * session. It clears the pending request when a new session arrives, when the action result echoes
 * its nonce, or when the session ends. send refuses while a request is pending, so actions go out
 * one at a time, and expirePending lets a caller give up on a request after ten seconds.
 */
package net.mcreator.iceeramen.client.jutsuforge;

import java.util.UUID;

import net.mcreator.iceeramen.systems.jutsuforge.JutsuForgeNetwork;

public final class JutsuForgeClientState {
	/**
	 * Ten seconds, in nanoseconds.
	 */
	private static final long REQUEST_TIMEOUT_NANOS = 10_000_000_000L;

	private static JutsuForgeSnapshot snapshot;
	private static PendingRequest pending;
	private static int nextNonce = 1;

	private JutsuForgeClientState() {
	}

	public static synchronized void accept(JutsuForgeSnapshot authoritative) {
		if (authoritative == null)
			return;
		// A snapshot with an equal revision is still applied; only strictly older revisions of the
		// same session are ignored.
		if (snapshot != null && snapshot.getSessionId().equals(authoritative.getSessionId())
				&& authoritative.getRevision() < snapshot.getRevision())
			return;
		if (snapshot == null || !snapshot.getSessionId().equals(authoritative.getSessionId()))
			pending = null;
		snapshot = authoritative;

		JutsuForgeSnapshot.ActionResult result = authoritative.getActionResult();
		if (pending != null && result != null && pending.sessionId.equals(authoritative.getSessionId())
				&& pending.nonce == result.getNonce())
			pending = null;
		if (authoritative.isTerminal())
			pending = null;
	}

	public static synchronized JutsuForgeSnapshot getSnapshot() {
		return snapshot;
	}

	public static synchronized boolean send(JutsuForgeNetwork.Action action, String requirementId, int expectedTier) {
		// Returns false without sending when there is no live session, a request is still pending,
		// or the action is null or CLOSE. CLOSE goes through close instead.
		if (snapshot == null || snapshot.isTerminal() || pending != null || action == null
				|| action == JutsuForgeNetwork.Action.CLOSE)
			return false;
		int nonce = nextNonce();
		JutsuForgeNetwork.sendAction(snapshot.getRootPos(), snapshot.getSessionId(), snapshot.getRevision(), nonce,
				action, requirementId, expectedTier);
		pending = new PendingRequest(snapshot.getSessionId(), nonce, action, System.nanoTime());
		return true;
	}

	/**
	 * Sends CLOSE without registering it as pending and clears local state either way. Returns
	 * false when there was no live session to close.
	 */
	public static synchronized boolean close() {
		if (snapshot == null || snapshot.isTerminal()) {
			clear();
			return false;
		}
		JutsuForgeNetwork.sendAction(snapshot.getRootPos(), snapshot.getSessionId(), snapshot.getRevision(),
				nextNonce(), JutsuForgeNetwork.Action.CLOSE, "", 0);
		clear();
		return true;
	}

	/** Drops the pending request once it has outlived the timeout and returns it. */
	public static synchronized PendingRequest expirePending(long nowNanos) {
		// Compares by difference rather than absolute value, so a nanoTime wrap does not break the
		// timeout.
		if (pending == null || nowNanos - pending.startedAtNanos < REQUEST_TIMEOUT_NANOS)
			return null;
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
	 * Hands out nonces from 1 upward, and after returning 1,000,000,000 restarts at 1, so nonces
	 * stay positive. It is called only from synchronized methods.
	 */
	private static int nextNonce() {
		int nonce = nextNonce++;
		if (nextNonce <= 0 || nextNonce > 1_000_000_000)
			nextNonce = 1;
		return nonce;
	}

	public static final class PendingRequest {
		private final UUID sessionId;
		private final int nonce;
		private final JutsuForgeNetwork.Action action;
		private final long startedAtNanos;

		private PendingRequest(UUID sessionId, int nonce, JutsuForgeNetwork.Action action, long startedAtNanos) {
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

		public JutsuForgeNetwork.Action getAction() {
			return action;
		}
	}
}
