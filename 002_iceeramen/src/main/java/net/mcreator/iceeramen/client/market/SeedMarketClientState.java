/*
 * Holds the client's one view of an open Seed Market session and decides when requests may be
 * sent. Decoded snapshots enter through accept, which keeps each one unless it is older than the
 * held snapshot of the same session, and which settles the single outstanding request when a reply
 * carries its nonce. purchase and refresh send only while a live snapshot exists and nothing is
 * pending, then record the request. expirePending drops a request after ten seconds without a
 * reply, and close sends a final message and forgets everything. Every public method synchronizes
 * on the class, so the three static fields change together.
 */
package net.mcreator.iceeramen.client.market;

import java.util.UUID;

import net.mcreator.iceeramen.systems.market.SeedMarketNetwork;

public final class SeedMarketClientState {
  /**
   * Ten seconds in nanoseconds, compared against differences of System.nanoTime readings.
   */
  private static final long REQUEST_TIMEOUT_NANOS = 10_000_000_000L;

  private static SeedMarketSnapshot snapshot;
  private static PendingRequest pending;
  private static int nextNonce = 1;

  private SeedMarketClientState() {}

  public static synchronized void accept(SeedMarketSnapshot authoritative) {
    if (authoritative == null) return;
    // Only a strictly lower revision of the same session is dropped: holding revision 5, an
    // incoming 4 is ignored while 5 or 6 replaces it, and a snapshot from another session always
    // replaces the held one.
    if (snapshot != null
        && snapshot.getSessionId().equals(authoritative.getSessionId())
        && authoritative.getRevision() < snapshot.getRevision()) return;
    snapshot = authoritative;
    SeedMarketSnapshot.ActionResult result = authoritative.getActionResult();
    // A result settles the pending request only when both its session and its nonce match, so a
    // reply to an earlier or foreign request leaves the client waiting.
    if (pending != null
        && result != null
        && pending.sessionId.equals(authoritative.getSessionId())
        && pending.nonce == result.getNonce()) {
      pending = null;
    }
    // A terminal snapshot ends the session, so no reply to the pending request is expected any
    // more.
    if (authoritative.isTerminal()) pending = null;
  }

  public static synchronized SeedMarketSnapshot getSnapshot() {
    return snapshot;
  }

  public static synchronized boolean purchase(String offerId) {
    if (!canSend() || offerId == null || offerId.trim().isEmpty()) return false;
    int nonce = takeNonce();
    SeedMarketNetwork.sendPurchase(
        snapshot.getMerchantEntityId(),
        snapshot.getSessionId(),
        snapshot.getRevision(),
        nonce,
        snapshot.getCatalogHash(),
        offerId);
    // accept later matches the reply against this session and nonce, and until then canSend blocks
    // further purchases and refreshes.
    pending = new PendingRequest(snapshot.getSessionId(), nonce, System.nanoTime());
    return true;
  }

  public static synchronized boolean refresh() {
    if (!canSend()) return false;
    int nonce = takeNonce();
    SeedMarketNetwork.sendRefresh(
        snapshot.getMerchantEntityId(),
        snapshot.getSessionId(),
        snapshot.getRevision(),
        nonce,
        snapshot.getCatalogHash());
    pending = new PendingRequest(snapshot.getSessionId(), nonce, System.nanoTime());
    return true;
  }

  public static synchronized boolean close() {
    // With no live session there is nothing to tell the server, so local state is dropped and
    // false reports that nothing was sent.
    if (snapshot == null || snapshot.isTerminal()) {
      clear();
      return false;
    }
    int nonce = takeNonce();
    SeedMarketNetwork.sendClose(
        snapshot.getMerchantEntityId(),
        snapshot.getSessionId(),
        snapshot.getRevision(),
        nonce,
        snapshot.getCatalogHash());
    // State is cleared right after sending, without waiting for a reply, and a pending request
    // does not hold up closing.
    clear();
    return true;
  }

  /** Clears and returns the pending request once it has timed out, otherwise returns null. */
  public static synchronized PendingRequest expirePending(long nowNanos) {
    // Subtracting the readings instead of comparing them directly keeps the check correct across
    // nanoTime wraparound: a request started at 0 is still live at 9,999,999,999 and expires at
    // 10,000,000,000.
    if (pending == null || nowNanos - pending.startedAtNanos < REQUEST_TIMEOUT_NANOS) return null;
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
   * Permits at most one request in flight per client.
   */
  private static boolean canSend() {
    return snapshot != null && !snapshot.isTerminal() && pending == null;
  }

  private static int takeNonce() {
    int value = nextNonce++;
    // Keeps nonces in 1 to 1,000,000,000: after handing out 1,000,000,000 the counter becomes
    // 1,000,000,001 and resets to 1, so zero or a negative value never goes out.
    if (nextNonce <= 0 || nextNonce > 1_000_000_000) nextNonce = 1;
    return value;
  }

  public static final class PendingRequest {
    private final UUID sessionId;
    private final int nonce;
    private final long startedAtNanos;

    private PendingRequest(UUID sessionId, int nonce, long startedAtNanos) {
      this.sessionId = sessionId;
      this.nonce = nonce;
      this.startedAtNanos = startedAtNanos;
    }

    public UUID getSessionId() {
      return sessionId;
    }

    public int getNonce() {
      return nonce;
    }
  }
}
