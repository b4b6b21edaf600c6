/*
 * Pure decision functions for the Builder market: the caller supplies ticks, ids, distances,
 * hashes and flags, and gets back a boolean or a decision enum. String equality goes through same,
 * which treats a null first argument as a mismatch, so two null hashes never match.
 */
package net.mcreator.iceeramen.systems.market;

import java.util.UUID;

/**
 * Minecraft-independent authorization decisions for the Builder market.
 */
final class BuilderMarketAuthority {
    private BuilderMarketAuthority() {
    }

    static boolean credentialsMatch(UUID expectedSession, int expectedMerchantEntityId,
            UUID suppliedSession, int suppliedMerchantEntityId) {
        // A null expected session or a negative expected merchant id always fails, even when the
        // supplied values are identical.
        return expectedSession != null
                && expectedSession.equals(suppliedSession)
                && expectedMerchantEntityId >= 0
                && expectedMerchantEntityId == suppliedMerchantEntityId;
    }

    static boolean isRateLimited(long nowTick, long lastPacketTick, long minimumIntervalTicks) {
        // A zero or negative interval turns limiting off. A tick earlier than the last packet
        // counts as limited. Example: interval 10 and last 100 give 5 < 10 at now 105, so it is
        // limited; now 110 is allowed.
        return minimumIntervalTicks > 0
                && (nowTick < lastPacketTick || nowTick - lastPacketTick < minimumIntervalTicks);
    }

    static boolean isSessionExpired(long nowTick, long lastActivityTick, long idleLimitTicks) {
        // Any negative input, or a clock behind the last activity, counts as expired. The limit is
        // inclusive: limit 600 with last activity 1000 is still live at 1600 and expires at 1601.
        return nowTick < 0
                || lastActivityTick < 0
                || idleLimitTicks < 0
                || nowTick < lastActivityTick
                || nowTick - lastActivityTick > idleLimitTicks;
    }

    /**
     * A nonce counts as a replay unless it is positive and strictly greater than
     * the last accepted nonce.
     */
    static boolean isReplayNonce(int suppliedNonce, int lastAcceptedNonce) {
        return suppliedNonce <= 0 || suppliedNonce <= lastAcceptedNonce;
    }

    static ViewDecision validateView(long expectedRevision, long suppliedRevision,
            String sessionCatalogHash, String currentCatalogHash, String suppliedCatalogHash) {
        // The reload check runs first, so a changed catalog reports CATALOG_RELOADED even when the
        // revision also differs. A null session hash also ends up here.
        if (!same(sessionCatalogHash, currentCatalogHash)) {
            return ViewDecision.CATALOG_RELOADED;
        }
        if (expectedRevision != suppliedRevision || !same(sessionCatalogHash, suppliedCatalogHash)) {
            return ViewDecision.STALE_VIEW;
        }
        return ViewDecision.ACCEPT;
    }

    static boolean boundMerchantMatches(boolean expectedEntityType, UUID expectedMerchantId,
            UUID actualMerchantId, String expectedDimension, String actualDimension,
            boolean anchorStable) {
        return expectedEntityType
                && expectedMerchantId != null
                && expectedMerchantId.equals(actualMerchantId)
                && same(expectedDimension, actualDimension)
                && anchorStable;
    }

    static boolean baseAccessAllowed(boolean playerPresent, boolean merchantPresent,
            boolean playerAlive, boolean merchantAlive, boolean sameWorld,
            double distanceSquared, double maximumDistanceSquared, boolean lineOfSight) {
        // Distances are squared, so the caller must pass the squared maximum. NaN and negative
        // distances are refused.
        return playerPresent
                && merchantPresent
                && playerAlive
                && merchantAlive
                && sameWorld
                && !Double.isNaN(distanceSquared)
                && distanceSquared >= 0.0D
                && distanceSquared <= maximumDistanceSquared
                && lineOfSight;
    }

    static PurchaseDecision preflightPurchase(boolean canonicalOffer, long availableRyo,
            long exactPrice, boolean completeInventoryCapacity) {
        // Checks run in a fixed order: offer validity, then funds, then space. A price of 0 is
        // invalid. With 40 ryo and price 50 the result is INSUFFICIENT_RYO; with 50 ryo but no
        // room it is INVENTORY_FULL.
        if (!canonicalOffer || exactPrice <= 0 || availableRyo < 0) {
            return PurchaseDecision.INVALID_OFFER;
        }
        if (availableRyo < exactPrice) {
            return PurchaseDecision.INSUFFICIENT_RYO;
        }
        return completeInventoryCapacity ? PurchaseDecision.ACCEPT : PurchaseDecision.INVENTORY_FULL;
    }

    /**
     * Checks the packet's session, merchant id, revision, nonce range and catalog
     * hash; a purchase must also name the canonical offer.
     */
    static boolean validSessionPacket(UUID sessionId, UUID emptySession, int merchantEntityId,
            long revision, int nonce, int maximumNonce, String suppliedHash,
            String canonicalHash, boolean purchase, String suppliedOffer, String canonicalOffer) {
        // The offer is checked only when purchase is true. emptySession is the caller's value that
        // a real session must not equal.
        return sessionId != null
                && !sessionId.equals(emptySession)
                && merchantEntityId >= 0
                && revision >= 0
                && nonce > 0
                && nonce <= maximumNonce
                && canonicalHash != null
                && !canonicalHash.isEmpty()
                && same(suppliedHash, canonicalHash)
                && (!purchase || (canonicalOffer != null && !canonicalOffer.isEmpty() && same(suppliedOffer, canonicalOffer)));
    }

    private static boolean same(String first, String second) {
        return first != null && first.equals(second);
    }

    enum ViewDecision {
        ACCEPT,
        CATALOG_RELOADED,
        STALE_VIEW
    }

    enum PurchaseDecision {
        ACCEPT,
        INVALID_OFFER,
        INSUFFICIENT_RYO,
        INVENTORY_FULL;

        /**
         * Only ACCEPT allows the debit; every other decision returns false.
         */
        boolean authorizesDebit() {
            return this == ACCEPT;
        }
    }
}
