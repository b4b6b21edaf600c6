/*
 * Holds the client's copy of the current market session and at most one in-flight request.
 * purchase, refresh and close send the session id, revision, catalog hash and a fresh nonce.
 * accept takes server snapshots, drops older revisions of the same session, and clears the pending
 * request when its nonce comes back or the session changes. Every public method is synchronized on
 * the class, so these fields change together.
 */
package net.mcreator.iceeramen.client.market;

import java.util.UUID;

import net.mcreator.iceeramen.systems.market.BuilderMarketNetwork;

public final class BuilderMarketClientState {
 /**
  * The timeout is 10 seconds in nanoseconds; nonces start at 1.
  */
 private static final long REQUEST_TIMEOUT_NANOS=10_000_000_000L; private static BuilderMarketSnapshot snapshot; private static PendingRequest pending; private static int nextNonce=1;
 private BuilderMarketClientState() {}
 public static synchronized void accept(BuilderMarketSnapshot authoritative){
  // Ignore stale revisions of the current session.
  if(authoritative==null)return; if(snapshot!=null&&snapshot.getSessionId().equals(authoritative.getSessionId())&&authoritative.getRevision()<snapshot.getRevision())return;
  // A snapshot from another session abandons the pending request. In the same session it clears
  // only when the action result echoes its nonce.
  if(pending!=null){if(!pending.sessionId.equals(authoritative.getSessionId()))pending=null;else{BuilderMarketSnapshot.ActionResult result=authoritative.getActionResult();if(result!=null&&pending.nonce==result.getNonce())pending=null;}}
  snapshot=authoritative; if(authoritative.isTerminal())pending=null;
 }
 public static synchronized BuilderMarketSnapshot getSnapshot(){return snapshot;}
 /**
  * Refused with no session, a terminal one, a request already pending, no catalog, or an unknown
  * or unpurchasable offer. On success it becomes the single pending request.
  */
 public static synchronized boolean purchase(String offerId){BuilderMarketSnapshot.OfferView offer=findOffer(offerId);if(!canSendSession()||!snapshot.isCatalogAvailable()||offer==null||!offer.canPurchase())return false;int nonce=takeNonce();BuilderMarketNetwork.sendPurchase(snapshot.getMerchantEntityId(),snapshot.getSessionId(),snapshot.getRevision(),nonce,snapshot.getCatalogHash(),offer.getOfferId());pending=new PendingRequest(snapshot.getSessionId(),nonce,System.nanoTime());return true;}
 public static synchronized boolean refresh(){if(!canSendSession())return false;int nonce=takeNonce();BuilderMarketNetwork.sendRefresh(snapshot.getMerchantEntityId(),snapshot.getSessionId(),snapshot.getRevision(),nonce,snapshot.getCatalogHash());pending=new PendingRequest(snapshot.getSessionId(),nonce,System.nanoTime());return true;}
 /**
  * Local state is cleared after sending; with nothing open it only clears and returns false.
  */
 public static synchronized boolean close(){if(snapshot==null||snapshot.isTerminal()){clear();return false;}int nonce=takeNonce();BuilderMarketNetwork.sendClose(snapshot.getMerchantEntityId(),snapshot.getSessionId(),snapshot.getRevision(),nonce,snapshot.getCatalogHash());clear();return true;}
 /**
  * Hands back the timed-out request once. Started at 0, it expires at 10_000_000_000 but not at
  * 9_999_999_999.
  */
 public static synchronized PendingRequest expirePending(long nowNanos){if(pending==null||nowNanos-pending.startedAtNanos<REQUEST_TIMEOUT_NANOS)return null;PendingRequest expired=pending;pending=null;return expired;}
 public static synchronized boolean isPending(){return pending!=null;}
 public static synchronized void clear(){snapshot=null;pending=null;}
 private static boolean canSendSession(){return snapshot!=null&&!snapshot.isTerminal()&&pending==null;}
 /**
  * Ids are trimmed before matching, and a blank id matches nothing.
  */
 private static BuilderMarketSnapshot.OfferView findOffer(String offerId){if(snapshot==null||offerId==null)return null;String requested=offerId.trim();if(requested.isEmpty())return null;for(BuilderMarketSnapshot.OfferView offer:snapshot.getOffers())if(offer.getOfferId().equals(requested))return offer;return null;}
 // Nonces stay positive and wrap back to 1.
 private static int takeNonce(){int nonce=nextNonce++;if(nextNonce<=0||nextNonce>1_000_000_000)nextNonce=1;return nonce;}
 /**
  * Immutable record of the request awaiting a reply; its start time is read only by expirePending.
  */
 public static final class PendingRequest{private final UUID sessionId;private final int nonce;private final long startedAtNanos;private PendingRequest(UUID sessionId,int nonce,long startedAtNanos){this.sessionId=sessionId;this.nonce=nonce;this.startedAtNanos=startedAtNanos;}public UUID getSessionId(){return sessionId;}public int getNonce(){return nonce;}}
}
