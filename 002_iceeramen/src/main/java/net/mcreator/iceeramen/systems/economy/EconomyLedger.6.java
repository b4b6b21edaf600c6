package net.mcreator.iceeramen.systems.economy;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

/**
 * Ledger whose writes run only on the server thread and only while writable. Each write commits a
 * Mutation against a candidate state. Receipts are keyed by a caller key or an intent-derived key,
 * so a retried call returns the first result instead of applying twice.
 */
public final class EconomyLedger implements Closeable {
    private EconomyLedgerState state;

    public enum ErrorCode {
        READ_ONLY,
        WRONG_THREAD,
        INVALID_REQUEST,
        INSUFFICIENT_CC,
        INSUFFICIENT_RYO,
        INSUFFICIENT_ASSET,
        REPLAY_CONFLICT,
        INTENT_NOT_FOUND,
        INTENT_EXPIRED,
        INTENT_PENDING,
        REVEAL_PENDING,
        REVEAL_NOT_FOUND,
        ALREADY_OWNED,
        TRADE_NOT_FOUND,
        TRADE_NOT_ACTIVE,
        TRADE_BUSY,
        TRADE_INVITATION_EXPIRED,
        STALE_REVISION,
        PRICE_VERSION_CHANGED,
        FEE_MISMATCH,
        STORAGE_FAILURE
    }

    /**
     * Read-only view handed to callers. Values are copied at construction, so later changes to the
     * ledger's intent do not show here.
     */
    public static final class IntentSnapshot {
        private final UUID intentId;
        private final String kind;
        private final UUID actor;
        private final UUID target;
        private final String productId;
        private final long amount;
        private final long price;
        private final long expiresAt;

        private IntentSnapshot(EconomyLedgerState.Intent intent) {
            intentId = intent.intentId;
            // Locale.ROOT keeps the lowercase kind identical under every default locale. A Turkish
            // locale, for example, would otherwise turn "I" into a dotless i.
            kind = intent.kind.name().toLowerCase(Locale.ROOT);
            actor = intent.actor;
            target = intent.target;
            productId = intent.productId;
            amount = intent.amount;
            price = intent.price;
            expiresAt = intent.expiresAt;
        }

        public UUID getIntentId() {
            return intentId;
        }

        public String getKind() {
            return kind;
        }

        public UUID getActor() {
            return actor;
        }

        public UUID getTarget() {
            return target;
        }

        public String getProductId() {
            return productId;
        }

        public long getAmount() {
            return amount;
        }

        public long getPrice() {
            return price;
        }

        public long getExpiresAt() {
            return expiresAt;
        }
    }

    // Change applied to a candidate copy of the ledger state inside a commit.
    private interface Mutation {
        void apply(EconomyLedgerState candidate, UUID transactionId);
    }

    /**
     * Idempotent Ryo credit. A repeated call with the same receipt key and the same data returns
     * the stored receipt without crediting again.
     */
    private ReceiptSnapshot grantRyo(UUID playerId, long amount, String deterministicReceiptKey,
            EconomyLedgerState.ReceiptKind kind, String source, long now, String activityType) {
        requireServerThread();
        requireWritable();
        requireUuid(playerId, "player");
        requireAmount(amount, 9000000000000000L, true, "Ryo grant");
        String key = normalizeReceiptKey(deterministicReceiptKey);
        String detail = normalizeDetail(source);
        EconomyLedgerState.Receipt prior = state.receipts.get(key);
        if (prior != null) {
            requireReceiptMatch(prior, playerId, amount, detail);
            // Beyond requireReceiptMatch, the stored receipt must be a complete, successful plain
            // grant of the same kind with no asset, target, cost or results. Anything else under
            // this key is a conflict.
            if (prior.kind != kind || prior.status != EconomyLedgerState.ReceiptStatus.COMPLETE
                    || !prior.successful || prior.asset != null || prior.target != null
                    || prior.cost != 0L || !prior.results.isEmpty()) {
                throw error(ErrorCode.REPLAY_CONFLICT, "Receipt key does not describe the same Ryo grant.");
            }
            return new ReceiptSnapshot(prior);
        }

        Mutation grantMutation = new Mutation() {
            @Override
            public void apply(EconomyLedgerState candidate, UUID transactionId) {
                EconomyLedgerState.Account account = candidate.account(playerId);
                // A zero grant still writes a receipt and an activity entry but leaves the balance
                // untouched.
                if (amount > 0L) account.creditRyo(amount);
                // checkedCappedAdd keeps the running total at or below 9,000,000,000,000,000.
                candidate.totalRyoMinted = checkedCappedAdd(candidate.totalRyoMinted, amount,
                        9000000000000000L, "total Ryo minted");
                EconomyLedgerState.Receipt receipt = baseReceipt(key, kind,
                        EconomyLedgerState.ReceiptStatus.COMPLETE, transactionId, playerId);
                receipt.amount = amount;
                receipt.successful = true;
                receipt.detail = detail;
                candidate.receipts.put(key, receipt);
                account.addActivity(activity(transactionId, now, activityType, amount + " Ryo: " + detail));
            }
        };
        // Mission Ryo commits through its own path. Every other kind locks only this player's
        // account and this receipt key, and touches no intents.
        if (kind == EconomyLedgerState.ReceiptKind.MISSION_RYO) {
            commitMissionRyoReceipt("ryo_grant:" + detail, playerId, amount, key, detail,
                    now, activityType, grantMutation);
        } else {
            commitBounded("ryo_grant:" + detail, singleton(playerId),
                    Collections.<UUID>emptySet(), Collections.singleton(key), grantMutation);
        }
        return getReceipt(key);
    }

    /**
     * First step of a two-step transfer. It only records an intent; no Ryo moves until
     * confirmDirectRyoTransfer.
     */
    public IntentSnapshot createDirectRyoTransferIntent(UUID sender, UUID recipient, long amount, long now) {
        requireServerThread();
        requireWritable();
        requireDifferentPlayers(sender, recipient);
        requireAmount(amount, 9000000000000000L, false, "Ryo transfer");
        EconomyLedgerState.Account account = state.findAccount(sender);
        EconomyLedgerState.Intent active = findActiveActorIntent(
                state, sender, EconomyLedgerState.IntentKind.DIRECT_RYO, now);
        // Repeating the same recipient and amount returns the pending intent. Any other request is
        // refused until that intent is confirmed, cancelled or expired; expired intents are not
        // found as active because now is passed in.
        if (active != null) {
            if (recipient.equals(active.target) && amount == active.amount) {
                return new IntentSnapshot(active);
            }
            throw error(ErrorCode.INTENT_PENDING, "Confirm or cancel the pending Ryo transfer first.");
        }
        // This balance check is only a preview. Nothing is held, so confirm checks again.
        if (account == null || account.ryo < amount) {
            throw error(ErrorCode.INSUFFICIENT_RYO, "Insufficient available Ryo.");
        }
        final UUID intentId = UUID.randomUUID();
        // Covers every existing DIRECT_RYO intent of the sender plus the new id, because the
        // mutation removes the old ones before inserting.
        Set<UUID> mutableIntents = actorIntentIds(
                state, sender, EconomyLedgerState.IntentKind.DIRECT_RYO);
        mutableIntents.add(intentId);
        commitBounded("direct_ryo_intent", singleton(sender), mutableIntents,
                Collections.<String>emptySet(), new Mutation() {
            @Override
            public void apply(EconomyLedgerState candidate, UUID transactionId) {
                removeActorIntents(candidate, sender, EconomyLedgerState.IntentKind.DIRECT_RYO);
                EconomyLedgerState.Intent intent = new EconomyLedgerState.Intent(
                        intentId, EconomyLedgerState.IntentKind.DIRECT_RYO, sender);
                intent.target = recipient;
                intent.amount = amount;
                // Expires 60000 after now; with now = 1000, expiresAt = 61000.
                intent.expiresAt = checkedTimestamp(now, 60000L);
                candidate.intents.put(intentId, intent);
            }
        });
        return getIntent(intentId);
    }

    public ReceiptSnapshot confirmDirectRyoTransfer(UUID sender, UUID intentId, long now) {
        requireServerThread();
        requireWritable();
        requireUuid(sender, "sender");
        requireUuid(intentId, "intent");
        // The receipt key derives from the intent id. It is looked up before the intent because a
        // successful confirm removes the intent. A repeated confirm by the same sender therefore
        // returns the first receipt rather than INTENT_NOT_FOUND.
        final String key = intentReceiptKey(intentId);
        EconomyLedgerState.Receipt prior = state.receipts.get(key);
        if (prior != null) {
            if (prior.actor.equals(sender) && prior.kind == EconomyLedgerState.ReceiptKind.DIRECT_RYO) {
                return new ReceiptSnapshot(prior);
            }
            throw error(ErrorCode.REPLAY_CONFLICT, "Transfer confirmation was replayed by another actor.");
        }
        EconomyLedgerState.Intent intent = state.intents.get(intentId);
        if (intent == null || intent.kind != EconomyLedgerState.IntentKind.DIRECT_RYO
                || !intent.actor.equals(sender)) {
            throw error(ErrorCode.INTENT_NOT_FOUND, "Ryo transfer intent was not found.");
        }
        // Strict comparison: a confirm at exactly expiresAt is still accepted.
        if (now > intent.expiresAt) {
            throw error(ErrorCode.INTENT_EXPIRED, "Ryo transfer intent expired.");
        }
        EconomyLedgerState.Account account = state.findAccount(sender);
        if (account == null || account.ryo < intent.amount) {
            throw error(ErrorCode.INSUFFICIENT_RYO, "Insufficient available Ryo.");
        }
        final UUID recipient = intent.target;
        final long amount = intent.amount;
        // Both accounts are in scope because both balances change.
        commitBounded("direct_ryo_transfer", pair(sender, recipient),
                Collections.singleton(intentId), Collections.singleton(key), new Mutation() {
            @Override
            public void apply(EconomyLedgerState candidate, UUID transactionId) {
                EconomyLedgerState.Account from = candidate.account(sender);
                EconomyLedgerState.Account to = candidate.account(recipient);
                // Rechecked on the candidate, since only the candidate is changed. The earlier
                // check against state just fails fast.
                if (from.ryo < amount) throw error(ErrorCode.INSUFFICIENT_RYO, "Insufficient available Ryo.");
                from.ryo -= amount;
                to.creditRyo(amount);
                candidate.intents.remove(intentId);
                EconomyLedgerState.Receipt receipt = baseReceipt(key,
                        EconomyLedgerState.ReceiptKind.DIRECT_RYO,
                        EconomyLedgerState.ReceiptStatus.COMPLETE, transactionId, sender);
                receipt.target = recipient;
                receipt.amount = amount;
                receipt.successful = true;
                receipt.detail = "direct_ryo_transfer";
                candidate.receipts.put(key, receipt);
                from.addActivity(activity(transactionId, now, "ryo_sent",
                        "Sent " + amount + " Ryo to " + recipient));
                to.addActivity(activity(transactionId, now, "ryo_received",
                        "Received " + amount + " Ryo from " + sender));
            }
        });
        return getReceipt(key);
    }

    /**
     * Records a review-then-confirm CC purchase of a catalog bundle.
     */
    public IntentSnapshot createEnhancedPurchaseIntent(UUID playerId, String productId, long now) {
        requireServerThread();
        requireWritable();
        requireUuid(playerId, "player");
        final EnhancedEconomyCatalog.Bundle bundle = EnhancedEconomyCatalog.getBundle(productId);
        EconomyLedgerState.Account account = state.findAccount(playerId);
        // Purchases require an existing account whose CC is migrated. This is checked before any
        // intent handling.
        if (account == null || !account.ccMigrated) {
            throw error(ErrorCode.INVALID_REQUEST, "CC must be migrated before a shop purchase.");
        }
        EconomyLedgerState.Intent active = findActiveActorIntent(
                state, playerId, EconomyLedgerState.IntentKind.ENHANCED_PURCHASE, now);
        if (active != null) {
            // The same product returns the pending intent; a different product is refused.
            if (active.productId.equals(bundle.getProductId())) return new IntentSnapshot(active);
            throw error(ErrorCode.INTENT_PENDING, "Confirm or cancel the pending Boss Drops purchase first.");
        }
        if (account.cc < bundle.getCcPrice()) {
            throw error(ErrorCode.INSUFFICIENT_CC, "Insufficient CC.");
        }
        final UUID intentId = UUID.randomUUID();
        Set<UUID> mutableIntents = actorIntentIds(
                state, playerId, EconomyLedgerState.IntentKind.ENHANCED_PURCHASE);
        mutableIntents.add(intentId);
        commitBounded("enhanced_purchase_intent:" + bundle.getProductId(), singleton(playerId),
                mutableIntents, Collections.<String>emptySet(), new Mutation() {
            @Override
            public void apply(EconomyLedgerState candidate, UUID transactionId) {
                removeActorIntents(candidate, playerId, EconomyLedgerState.IntentKind.ENHANCED_PURCHASE);
                EconomyLedgerState.Intent intent = new EconomyLedgerState.Intent(
                        intentId, EconomyLedgerState.IntentKind.ENHANCED_PURCHASE, playerId);
                intent.productId = bundle.getProductId();
                intent.amount = bundle.getQuantity();
                // The reviewed price is stored so confirm can detect a catalog price change.
                intent.price = bundle.getCcPrice();
                intent.expiresAt = checkedTimestamp(now, 60000L);
                candidate.intents.put(intentId, intent);
            }
        });
        return getIntent(intentId);
    }

    public ReceiptSnapshot confirmEnhancedPurchase(UUID playerId, UUID intentId, long now) {
        requireServerThread();
        requireWritable();
        requireUuid(playerId, "player");
        requireUuid(intentId, "intent");
        final String key = intentReceiptKey(intentId);
        EconomyLedgerState.Receipt prior = state.receipts.get(key);
        if (prior != null) {
            if (prior.actor.equals(playerId) && prior.kind == EconomyLedgerState.ReceiptKind.PURCHASE) {
                return new ReceiptSnapshot(prior);
            }
            throw error(ErrorCode.REPLAY_CONFLICT, "Purchase confirmation was replayed by another actor.");
        }
        EconomyLedgerState.Intent intent = state.intents.get(intentId);
        if (intent == null || intent.kind != EconomyLedgerState.IntentKind.ENHANCED_PURCHASE
                || !intent.actor.equals(playerId)) {
            throw error(ErrorCode.INTENT_NOT_FOUND, "Enhanced purchase intent was not found.");
        }
        if (now > intent.expiresAt) throw error(ErrorCode.INTENT_EXPIRED, "Enhanced purchase intent expired.");
        final EnhancedEconomyCatalog.Bundle bundle = EnhancedEconomyCatalog.getBundle(intent.productId);
        // If the catalog price now differs from the reviewed price, the purchase is refused rather
        // than charged at the new price. The player must start a new purchase.
        if (intent.price != bundle.getCcPrice()) {
            throw error(ErrorCode.PRICE_VERSION_CHANGED,
                    "Purchase prices changed; cancel this review and start a new purchase.");
        }
        EconomyLedgerState.Account account = state.findAccount(playerId);
        if (account == null || account.cc < intent.price) {
            throw error(ErrorCode.INSUFFICIENT_CC, "Insufficient CC.");
        }
        // One result entry per unit, each credited as 1. For example, a quantity of 3 gives three
        // entries of the same key.
        final VirtualAssetKey credit = purchasedAsset(bundle.getKind());
        final List<VirtualAssetKey> results = new ArrayList<VirtualAssetKey>();
        for (int i = 0; i < bundle.getQuantity(); i++) {
            results.add(credit);
        }
        commitBounded("enhanced_purchase:" + bundle.getProductId(), singleton(playerId),
                Collections.singleton(intentId), Collections.singleton(key), new Mutation() {
            @Override
            public void apply(EconomyLedgerState candidate, UUID transactionId) {
                EconomyLedgerState.Account current = candidate.account(playerId);
                // Rechecked on the candidate for the same reason as in the transfer.
                if (current.cc < bundle.getCcPrice()) throw error(ErrorCode.INSUFFICIENT_CC, "Insufficient CC.");
                current.cc -= bundle.getCcPrice();
                candidate.totalCcSpent = checkedCappedAdd(candidate.totalCcSpent, bundle.getCcPrice(),
                        9000000000000000L, "total CC spent");
                for (VirtualAssetKey result : results) current.creditAsset(result, 1L);
                candidate.intents.remove(intentId);
                EconomyLedgerState.Receipt receipt = baseReceipt(key,
                        EconomyLedgerState.ReceiptKind.PURCHASE,
                        EconomyLedgerState.ReceiptStatus.COMPLETE, transactionId, playerId);
                receipt.amount = bundle.getQuantity();
                receipt.cost = bundle.getCcPrice();
                receipt.successful = true;
                receipt.detail = bundle.getProductId();
                receipt.results.addAll(results);
                candidate.receipts.put(key, receipt);
                current.addActivity(activity(transactionId, now, "enhanced_purchase",
                        bundle.getProductId() + " x" + bundle.getQuantity()
                                + " for " + bundle.getCcPrice() + " CC"));
            }
        });
        return getReceipt(key);
    }

    /**
     * The Random is ignored; this overload delegates unchanged.
     */
    public ReceiptSnapshot confirmEnhancedPurchase(UUID playerId, UUID intentId, long now, Random unusedRandom) {
        return confirmEnhancedPurchase(playerId, intentId, now);
    }

    /**
     * Records an intent to open credits. The serialized credit key and quantity are kept for
     * confirm.
     */
    public IntentSnapshot createEnhancedOpenIntent(UUID playerId, VirtualAssetKey credit, int quantity, long now) {
        requireServerThread();
        requireWritable();
        requireUuid(playerId, "player");
        requireOpenCredit(credit);
        requireOpenQuantity(quantity);
        EconomyLedgerState.Account account = state.findAccount(playerId);
        // An unacknowledged reveal blocks new openings. This is checked even before an identical
        // pending intent would be reused.
        if (account != null && account.reveal != null) {
            throw error(ErrorCode.REVEAL_PENDING, "A reveal batch must be acknowledged first.");
        }
        EconomyLedgerState.Intent active = findActiveActorIntent(
                state, playerId, EconomyLedgerState.IntentKind.ENHANCED_OPEN, now);
        if (active != null) {
            if (active.productId.equals(credit.serialize()) && active.amount == quantity) {
                return new IntentSnapshot(active);
            }
            throw error(ErrorCode.INTENT_PENDING, "Confirm or cancel the pending enhanced-roll opening first.");
        }
        // Availability is only previewed here. Credits are not reserved by the intent.
        if (account == null || account.available(credit) < quantity) {
            throw error(ErrorCode.INSUFFICIENT_ASSET, insufficientCreditMessage(credit));
        }
        final UUID intentId = UUID.randomUUID();
        Set<UUID> mutableIntents = actorIntentIds(
                state, playerId, EconomyLedgerState.IntentKind.ENHANCED_OPEN);
        mutableIntents.add(intentId);
        commitBounded("enhanced_open_intent:" + credit.serialize(), singleton(playerId),
                mutableIntents, Collections.<String>emptySet(), new Mutation() {
            @Override
            public void apply(EconomyLedgerState candidate, UUID transactionId) {
                removeActorIntents(candidate, playerId, EconomyLedgerState.IntentKind.ENHANCED_OPEN);
                EconomyLedgerState.Intent intent = new EconomyLedgerState.Intent(
                        intentId, EconomyLedgerState.IntentKind.ENHANCED_OPEN, playerId);
                // productId holds the serialized credit key, which confirm parses back.
                intent.productId = credit.serialize();
                intent.amount = quantity;
                intent.expiresAt = checkedTimestamp(now, 60000L);
                candidate.intents.put(intentId, intent);
            }
        });
        return getIntent(intentId);
    }

    /**
     * Same as the five-argument form with hasBaseRinnegan false.
     */
    public ReceiptSnapshot confirmEnhancedOpenIntent(UUID playerId, UUID intentId, long now, Random random) {
        return confirmEnhancedOpenIntent(playerId, intentId, now, random, false);
    }

    public ReceiptSnapshot confirmEnhancedOpenIntent(UUID playerId, UUID intentId, long now, Random random,
            boolean hasBaseRinnegan) {
        requireServerThread();
        requireWritable();
        requireUuid(playerId, "player");
        requireUuid(intentId, "intent");
        String key = intentReceiptKey(intentId);
        EconomyLedgerState.Receipt prior = state.receipts.get(key);
        if (prior != null) {
            // The receipt is checked first so a repeated confirm returns the stored result. A
            // receipt under this key that fails isEnhancedOpenReceipt is a conflict.
            if (!isEnhancedOpenReceipt(prior, playerId, null, -1)) {
                throw error(ErrorCode.REPLAY_CONFLICT, "Open confirmation was replayed with different data.");
            }
            return new ReceiptSnapshot(prior);
        }
        EconomyLedgerState.Intent intent = state.intents.get(intentId);
        if (intent == null || intent.kind != EconomyLedgerState.IntentKind.ENHANCED_OPEN
                || !intent.actor.equals(playerId)) {
            throw error(ErrorCode.INTENT_NOT_FOUND, "Enhanced open intent was not found.");
        }
        if (now > intent.expiresAt) throw error(ErrorCode.INTENT_EXPIRED, "Enhanced open intent expired.");
        VirtualAssetKey credit;
        try {
            // An unparseable stored key is reported as INVALID_REQUEST instead of leaking
            // IllegalArgumentException.
            credit = VirtualAssetKey.parse(intent.productId);
        } catch (IllegalArgumentException exception) {
            throw error(ErrorCode.INVALID_REQUEST, "Enhanced open intent contains an invalid credit.");
        }
        // Credit and quantity are re-validated because they come from stored intent data, not from
        // this call.
        requireOpenCredit(credit);
        // toIntExact throws ArithmeticException if the stored amount does not fit in an int.
        int quantity = Math.toIntExact(intent.amount);
        requireOpenQuantity(quantity);
        return openEnhancedCredits(playerId, credit, quantity, key, now, random, intentId, hasBaseRinnegan);
    }

    /**
     * Opens DNA credits directly without an intent. The caller's receipt key provides idempotency
     * and no intent id is passed.
     */
    public ReceiptSnapshot openEnhancedDnaCredits(UUID playerId, int quantity, String receiptKey,
            long now, Random random) {
        return openEnhancedCredits(playerId, VirtualAssetKey.enhancedDnaRollCredit(),
                quantity, receiptKey, now, random, null, false);
    }

    /**
     * Same as the six-argument form with hasBaseRinnegan false.
     */
    public ReceiptSnapshot openEnhancedClanCredits(UUID playerId, int quantity, String receiptKey,
            long now, Random random) {
        return openEnhancedClanCredits(playerId, quantity, receiptKey, now, random, false);
    }

    /**
     * Opens clan-reroll credits directly without an intent, keyed by the caller's receipt key.
     */
    public ReceiptSnapshot openEnhancedClanCredits(UUID playerId, int quantity, String receiptKey,
            long now, Random random, boolean hasBaseRinnegan) {
        return openEnhancedCredits(playerId, VirtualAssetKey.enhancedClanRerollCredit(),
                quantity, receiptKey, now, random, null, hasBaseRinnegan);
    }
}
