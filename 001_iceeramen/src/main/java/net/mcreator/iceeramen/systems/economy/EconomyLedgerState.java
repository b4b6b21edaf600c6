/*
 * Holds the in-memory economy ledger and the checks that keep it consistent: accounts with
 * available and reserved balances, two-party trades, invitations, pending intents and string-keyed
 * receipts. copy() makes a working snapshot whose accounts, trades, invitations and intents can be
 * changed apart from the original. validate() walks every collection to prove global Ryo and CC
 * conservation, and proves that reserved holdings match active trades and pending facility
 * repairs. recordAndPruneReceipts needs a transaction ID and a positive sequence; it stamps that
 * transaction's receipts and trims replay receipts within fixed caps. Account's mutation helpers
 * route each change through overflow-checked arithmetic and range checks.
 */
package net.mcreator.iceeramen.systems.economy;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Package-private mutable ledger state; every nested type follows the same pattern of a copy
 * method plus a validate method that throws IllegalStateException on any broken rule.
 */
final class EconomyLedgerState {
    /**
     * Equals Integer.MAX_VALUE, so a CC balance that passes validation also fits in an int.
     */
    static final long MAX_CC = 2_147_483_647L;
    static final long MAX_RYO = 9_000_000_000_000_000L;
    static final long MAX_ASSET_QUANTITY = 1_000_000_000L;
    static final int MAX_ACTIVITY = 50;
    static final int MAX_REVEAL_RESULTS = 33;
    /**
     * Hard cap on the whole receipt map, enforced only by validate().
     */
    static final int MAX_RECEIPTS = 250_000;
    /**
     * Soft target for replay receipts: pruning starts only when the ephemeral count goes above
     * this, and only removes receipts older than EPHEMERAL_MIN_RETENTION_MILLIS.
     */
    static final int MAX_EPHEMERAL_RECEIPTS = 4_096;
    /**
     * Hard cap on ephemeral receipts that remain after pruning; exceeding it makes both pruning
     * and validation throw.
     */
    static final int MAX_PROTECTED_EPHEMERAL_RECEIPTS = 65_536;
    /**
     * Two minutes; ephemeral receipts younger than this are never pruned, even when the soft cap
     * is exceeded.
     */
    static final long EPHEMERAL_MIN_RETENTION_MILLIS = 120_000L;
    static final int MAX_PERSISTENT_BOSS_REPLAY_RECEIPTS = 65_536;
    /**
     * Seven days in milliseconds; a persistent boss receipt must have a createdAt at least this
     * old before it can be pruned.
     */
    static final long PERSISTENT_BOSS_MIN_RETENTION_MILLIS = 7L * 24L * 60L * 60L * 1000L;
    /**
     * Detail strings that select which rule set validateTailedBeastApplication applies to a tailed
     * beast token application receipt.
     */
    static final String MODERN_TAILED_BEAST_APPLICATION_DETAIL = "tailed_beast_bond_pending";
    static final String LEGACY_TAILED_BEAST_APPLICATION_DETAIL = "unlock_pending";
    static final String MIGRATED_TAILED_BEAST_APPLICATION_DETAIL = "legacy_tailed_beast_bond_pending";
    static final String RETIRED_TAILED_BEAST_APPLICATION_DETAIL = "tailed_beast_token_retired_lore_policy_v1";

    /**
     * Ledger commit counter; each receipt's createdSequence must lie in 1..sequence, and
     * recordAndPruneReceipts stamps new receipts with the current value.
     */
    long sequence;
    final Map<UUID, Account> accounts = new HashMap<UUID, Account>();
    /**
     * Running totals used by the conservation check: Ryo held in accounts must equal minted minus
     * sunk, and CC held must equal minted minus spent.
     */
    long totalRyoMinted;
    long totalRyoSunk;
    long totalCcMinted;
    long totalCcSpent;
    final Map<UUID, Trade> trades = new HashMap<UUID, Trade>();
    final Map<UUID, Invitation> invitations = new HashMap<UUID, Invitation>();
    final Map<UUID, Intent> intents = new HashMap<UUID, Intent>();
    /**
     * Keyed by Receipt.receiptKey; validate() rejects any entry whose map key differs from the
     * receipt's own key.
     */
    final Map<String, Receipt> receipts = new HashMap<String, Receipt>();

    /**
     * Get-or-create: an unknown player gets a fresh zero-balance account that is stored
     * immediately, so a later validate() will include it.
     */
    Account account(UUID playerId) {
        Account account = accounts.get(playerId);
        if (account == null) {
            account = new Account(playerId);
            accounts.put(playerId, account);
        }
        return account;
    }

    /**
     * Lookup without side effects; returns null for an unknown player instead of creating an
     * account.
     */
    Account findAccount(UUID playerId) {
        return accounts.get(playerId);
    }

    /**
     * Accounts, trades, invitations and intents are copied through their own copy methods, so
     * changing the snapshot leaves this state untouched.
     */
    EconomyLedgerState copy() {
        EconomyLedgerState copy = new EconomyLedgerState();
        copy.sequence = sequence;
        copy.totalRyoMinted = totalRyoMinted;
        copy.totalRyoSunk = totalRyoSunk;
        copy.totalCcMinted = totalCcMinted;
        copy.totalCcSpent = totalCcSpent;
        for (Map.Entry<UUID, Account> entry : accounts.entrySet()) {
            copy.accounts.put(entry.getKey(), entry.getValue().copy());
        }
        for (Map.Entry<UUID, Trade> entry : trades.entrySet()) {
            copy.trades.put(entry.getKey(), entry.getValue().copy());
        }
        for (Map.Entry<UUID, Invitation> entry : invitations.entrySet()) {
            copy.invitations.put(entry.getKey(), entry.getValue().copy());
        }
        for (Map.Entry<UUID, Intent> entry : intents.entrySet()) {
            copy.intents.put(entry.getKey(), entry.getValue().copy());
        }
        // putAll copies references only, so both states share the same Receipt objects; a change
        // to a receipt's fields, such as the stamping in recordAndPruneReceipts, is seen through
        // both maps.
        copy.receipts.putAll(receipts);
        return copy;
    }

    /**
     * Whole-ledger consistency check; it throws on the first broken rule and changes nothing, so
     * it can run on a candidate snapshot before that snapshot is adopted.
     */
    void validate() {
        requireBalance(totalRyoMinted, MAX_RYO, "total Ryo minted");
        requireBalance(totalRyoSunk, MAX_RYO, "total Ryo sunk");
        requireBalance(totalCcMinted, MAX_RYO, "total CC minted");
        requireBalance(totalCcSpent, MAX_RYO, "total CC spent");
        // Ryo or CC cannot leave the economy before it entered, so the sunk or spent total may
        // never exceed the minted total.
        if (totalRyoSunk > totalRyoMinted) {
            throw new IllegalStateException("Ryo sunk exceeds Ryo minted.");
        }
        if (totalCcSpent > totalCcMinted) {
            throw new IllegalStateException("CC spent exceeds CC minted.");
        }
        // Defensive size caps; the receipt cap is the tighter MAX_RECEIPTS.
        if (accounts.size() > 1_000_000
                || trades.size() > 1_000_000
                || invitations.size() > 1_000_000
                || intents.size() > 1_000_000
                || receipts.size() > MAX_RECEIPTS) {
            throw new IllegalStateException("Economy collection exceeds defensive cap.");
        }

        // First pass builds, per player, the holdings that should be reserved: assets and Ryo
        // locked in active trades, plus Ryo held for facility repairs still pending delivery.
        Map<UUID, Map<VirtualAssetKey, Long>> expectedAssets = new HashMap<UUID, Map<VirtualAssetKey, Long>>();
        Map<UUID, Long> expectedRyo = new HashMap<UUID, Long>();
        Map<UUID, Long> expectedFacilityRepairRyo = new HashMap<UUID, Long>();
        HashSet<UUID> activeTradeParticipants = new HashSet<UUID>();
        for (Map.Entry<UUID, Trade> entry : trades.entrySet()) {
            Trade trade = entry.getValue();
            if (!entry.getKey().equals(trade.tradeId)) {
                throw new IllegalStateException("Trade UUID key mismatch.");
            }
            trade.validate();
            // Only active trades hold reservations; finished trades are checked for shape only.
            // Set.add returns false on a repeat, which catches a player who appears in two active
            // trades.
            if (trade.status == TradeStatus.ACTIVE) {
                if (!activeTradeParticipants.add(trade.firstPlayer)
                    || !activeTradeParticipants.add(trade.secondPlayer)) {
                    throw new IllegalStateException("Player participates in more than one active trade.");
                }
                // addExpected creates a map for the player even when the offer is empty, so each
                // active trade participant gets a key in expectedAssets; the check after the
                // account loop relies on this.
                addExpected(expectedAssets, trade.firstPlayer, trade.firstOffer.assets);
                addExpected(expectedAssets, trade.secondPlayer, trade.secondOffer.assets);
                addExpectedRyo(expectedRyo, trade.firstPlayer, trade.firstOffer);
                addExpectedRyo(expectedRyo, trade.secondPlayer, trade.secondOffer);
            }
        }
        // A pending facility repair keeps its cost in reservedRyo until delivery, so that cost
        // joins the expected reserved Ryo of the receipt's actor.
        for (Receipt receipt : receipts.values()) {
            if (receipt.kind == ReceiptKind.FACILITY_REPAIR
                    && receipt.status == ReceiptStatus.PENDING_DELIVERY) {
                receipt.validate();
                addExpectedRyo(expectedFacilityRepairRyo, receipt.actor, receipt.cost);
            }
        }

        long accountRyo = 0L;
        long accountCc = 0L;
        for (Map.Entry<UUID, Account> entry : accounts.entrySet()) {
            if (!entry.getKey().equals(entry.getValue().playerId)) {
                throw new IllegalStateException("Account UUID key mismatch.");
            }
            Account account = entry.getValue();
            account.validate();
            // Both free and reserved Ryo count toward the global total, because reserving moves
            // Ryo within an account and does not destroy it.
            accountRyo = checkedAdd(accountRyo, checkedAdd(account.ryo, account.reservedRyo));
            accountCc = checkedAdd(accountCc, account.cc);
            Map<VirtualAssetKey, Long> expected = expectedAssets.get(account.playerId);
            if (expected == null) {
                expected = new HashMap<VirtualAssetKey, Long>();
            }
            // Compares only positive quantities, so a key missing on one side matches a key absent
            // on the other.
            if (!normalized(expected).equals(normalized(account.reservedAssets))) {
                throw new IllegalStateException("Reserved asset conservation failed for " + account.playerId + ".");
            }
            long expectedTradeRyo = expectedRyo.containsKey(account.playerId) ? expectedRyo.get(account.playerId) : 0L;
            long expectedRepairRyo = expectedFacilityRepairRyo.containsKey(account.playerId)
                ? expectedFacilityRepairRyo.get(account.playerId) : 0L;
            // Example: an offer of 100 Ryo with a fee contribution of 5, plus a pending repair
            // costing 40, requires reservedRyo to be exactly 145.
            long expectedReservedRyo = checkedAdd(expectedTradeRyo, expectedRepairRyo);
            if (account.reservedRyo != expectedReservedRyo) {
                throw new IllegalStateException("Reserved Ryo conservation failed for " + account.playerId + ".");
            }
            // An account pointing at a trade must find that trade active and must be one of its
            // two players. An account with no trade pointer must not appear in any active trade's
            // expected holdings.
            if (account.activeTradeId != null) {
                Trade trade = trades.get(account.activeTradeId);
                if (trade == null
                    || trade.status != TradeStatus.ACTIVE
                    || !trade.hasPlayer(account.playerId)) {
                    throw new IllegalStateException("Account references a missing active trade.");
                }
            } else if (expectedAssets.containsKey(account.playerId)
                || expectedRyo.containsKey(account.playerId)) {
                throw new IllegalStateException("Reserved holdings exist without an active trade.");
            }
        }
        // Example: 1,000 Ryo minted and 300 sunk means the free and reserved Ryo summed over all
        // accounts must be exactly 700.
        long conservedRyo = totalRyoMinted - totalRyoSunk;
        if (accountRyo != conservedRyo) {
            throw new IllegalStateException("Global Ryo conservation failed: accounts contain "
                + accountRyo + ", expected " + conservedRyo + ".");
        }
        long expectedCc = totalCcMinted - totalCcSpent;
        if (accountCc != expectedCc) {
            throw new IllegalStateException("Global CC conservation failed: accounts contain "
                + accountCc + ", expected " + expectedCc + ".");
        }

        for (Map.Entry<UUID, Invitation> entry : invitations.entrySet()) {
            if (!entry.getKey().equals(entry.getValue().invitationId)) {
                throw new IllegalStateException("Invitation UUID key mismatch.");
            }
            entry.getValue().validate();
        }
        for (Map.Entry<UUID, Intent> entry : intents.entrySet()) {
            if (!entry.getKey().equals(entry.getValue().intentId)) {
                throw new IllegalStateException("Intent UUID key mismatch.");
            }
            entry.getValue().validate();
        }
        // Receipt timestamps must be stamped and must not run ahead of the ledger; a receipt still
        // at createdSequence 0 fails here, so recordAndPruneReceipts must run before validation.
        for (Map.Entry<String, Receipt> entry : receipts.entrySet()) {
            if (!entry.getKey().equals(entry.getValue().receiptKey)) {
                throw new IllegalStateException("Receipt key mismatch.");
            }
            entry.getValue().validate();
            if (entry.getValue().createdSequence <= 0L
                || entry.getValue().createdSequence > sequence
                || entry.getValue().createdAt <= 0L) {
                throw new IllegalStateException("Receipt sequence is outside the ledger history.");
            }
        }
        // Same protected-window cap that pruning enforces, checked again so state loaded from
        // elsewhere cannot bypass it.
        int ephemeralReceipts = 0;
        for (Receipt receipt : receipts.values()) {
            if (isEphemeralReceipt(receipt)) {
                ephemeralReceipts++;
            }
        }
        if (ephemeralReceipts > MAX_PROTECTED_EPHEMERAL_RECEIPTS) {
            throw new IllegalStateException("Protected receipt replay window exceeds defensive cap.");
        }
    }

    /**
     * Stamps the receipts written by transactionId, then prunes old replay receipts. It expects
     * sequence to have been advanced for that transaction already.
     */
    void recordAndPruneReceipts(UUID transactionId, long now) {
        if (transactionId == null || sequence <= 0L || now <= 0L) {
            throw new IllegalStateException("Ephemeral receipt tracking requires a committed sequence.");
        }
        final List<Receipt> ephemeral = new ArrayList<Receipt>();
        final List<Receipt> prunable = new ArrayList<Receipt>();
        final List<Receipt> persistentBossReceipts = new ArrayList<Receipt>();
        final Map<String, Receipt> newestPersistentBossReceipt = new HashMap<String, Receipt>();
        // During the first seven days of the millisecond clock, no cutoff is possible;
        // Long.MIN_VALUE makes every positive createdAt fail the "at or before the cutoff" test.
        final long persistentBossCutoff = now >= PERSISTENT_BOSS_MIN_RETENTION_MILLIS
            ? now - PERSISTENT_BOSS_MIN_RETENTION_MILLIS : Long.MIN_VALUE;
        for (Receipt receipt : receipts.values()) {
            // Only unstamped receipts of this transaction are stamped, so receipts from earlier
            // commits keep their original sequence and time.
            if (transactionId.equals(receipt.transactionId) && receipt.createdSequence == 0L) {
                receipt.createdSequence = sequence;
                receipt.createdAt = now;
            }
            // Receipts stamped just above have a createdAt equal to now, so they are never
            // prunable in the same call.
            if (isEphemeralReceipt(receipt)) {
                ephemeral.add(receipt);
                if (receipt.createdAt > 0L && now - receipt.createdAt >= EPHEMERAL_MIN_RETENTION_MILLIS) {
                    prunable.add(receipt);
                }
            }
            // Tracks the newest receipt per registered boss site so that the latest outcome for
            // each site survives pruning.
            if (isPersistentBossReplayReceipt(receipt)) {
                persistentBossReceipts.add(receipt);
                String siteId = EconomyLedger.registeredPersistentBossRewardSiteId(receipt.receiptKey);
                Receipt newest = newestPersistentBossReceipt.get(siteId);
                if (newest == null || compareReceiptAge(newest, receipt) < 0) {
                    newestPersistentBossReceipt.put(siteId, receipt);
                }
            }
        }
        if (ephemeral.size() <= MAX_EPHEMERAL_RECEIPTS) {
            // No volatile replay-cache pressure exists.
        } else {
            // Oldest first: lowest createdSequence, with receiptKey as a tie-break so the choice
            // is deterministic.
            Collections.sort(prunable, new Comparator<Receipt>() {
                public int compare(Receipt first, Receipt second) {
                    int sequenceOrder = Long.compare(first.createdSequence, second.createdSequence);
                    return sequenceOrder != 0 ? sequenceOrder
                        : first.receiptKey.compareTo(second.receiptKey);
                }
            });
            // Removes only enough to return to the soft cap, and never more than are old enough.
            // Example: 5,000 ephemeral receipts with 700 prunable removes min(904, 700) = 700,
            // leaving 4,300.
            int remove = Math.min(ephemeral.size() - MAX_EPHEMERAL_RECEIPTS, prunable.size());
            for (int index = 0; index < remove; index++) {
                Receipt receipt = prunable.get(index);
                receipts.remove(receipt.receiptKey);
            }
            // If the receipts still inside the two-minute window exceed the hard cap, the call
            // fails rather than dropping protected receipts.
            if (ephemeral.size() - remove > MAX_PROTECTED_EPHEMERAL_RECEIPTS) {
                throw new IllegalStateException("Too many replay outcomes are still inside the protected retention window.");
            }
        }
        // Boss reward receipts are never ephemeral, so ephemeral removals cannot change the size
        // of this list, which was counted earlier.
        if (persistentBossReceipts.size() <= MAX_PERSISTENT_BOSS_REPLAY_RECEIPTS) {
            return;
        }
        // A persistent boss receipt is prunable only if it is not its site's newest receipt and is
        // at least seven days old.
        List<Receipt> prunablePersistentBossReceipts = new ArrayList<Receipt>();
        for (Receipt receipt : persistentBossReceipts) {
            String siteId = EconomyLedger.registeredPersistentBossRewardSiteId(receipt.receiptKey);
            if (receipt != newestPersistentBossReceipt.get(siteId)
                && receipt.createdAt > 0L && receipt.createdAt <= persistentBossCutoff) {
                prunablePersistentBossReceipts.add(receipt);
            }
        }
        Collections.sort(prunablePersistentBossReceipts, new Comparator<Receipt>() {
            public int compare(Receipt first, Receipt second) {
                return compareReceiptAge(first, second);
            }
        });
        // As with ephemeral receipts, removal stops at the cap or when prunable receipts run out;
        // if none qualify, the map may stay above the cap.
        int remove = Math.min(persistentBossReceipts.size() - MAX_PERSISTENT_BOSS_REPLAY_RECEIPTS,
            prunablePersistentBossReceipts.size());
        for (int index = 0; index < remove; index++) {
            Receipt receipt = prunablePersistentBossReceipts.get(index);
            receipts.remove(receipt.receiptKey);
        }
    }

    /**
     * Receipts pending delivery are always kept; of the rest, three kinds are replay-cache
     * entries. GENERIC receipts count only when the key has the "request:" prefix, because &&
     * binds tighter than ||.
     */
    private static boolean isEphemeralReceipt(Receipt receipt) {
        if (receipt.status == ReceiptStatus.PENDING_DELIVERY) {
            return false;
        }
        return receipt.kind == ReceiptKind.GENERIC && receipt.receiptKey.startsWith("request:")
            || receipt.kind == ReceiptKind.DIRECT_RYO
            || receipt.kind == ReceiptKind.TRADE;
    }

    /**
     * Only finished outcomes (COMPLETE or FAILED) whose key EconomyLedger recognises as a
     * registered persistent boss reward key qualify.
     */
    private static boolean isPersistentBossReplayReceipt(Receipt receipt) {
        return receipt != null && receipt.kind == ReceiptKind.BOSS_REWARD
            && (receipt.status == ReceiptStatus.COMPLETE || receipt.status == ReceiptStatus.FAILED)
            && EconomyLedger.isRegisteredPersistentBossRewardReceiptKey(receipt.receiptKey);
    }

    /**
     * Total order by sequence, then timestamp, then key. Used both to pick each site's newest
     * receipt and to sort prunable boss receipts oldest first.
     */
    private static int compareReceiptAge(Receipt first, Receipt second) {
        int sequenceOrder = Long.compare(first.createdSequence, second.createdSequence);
        if (sequenceOrder != 0) {
            return sequenceOrder;
        }
        int timestampOrder = Long.compare(first.createdAt, second.createdAt);
        return timestampOrder != 0 ? timestampOrder : first.receiptKey.compareTo(second.receiptKey);
    }

    /**
     * Returns a new map keeping only entries with a non-null, positive value; the input is not
     * changed.
     */
    private static Map<VirtualAssetKey, Long> normalized(Map<VirtualAssetKey, Long> values) {
        Map<VirtualAssetKey, Long> normalized = new HashMap<VirtualAssetKey, Long>();
        for (Map.Entry<VirtualAssetKey, Long> entry : values.entrySet()) {
            if (entry.getValue() != null && entry.getValue().longValue() > 0L) {
                normalized.put(entry.getKey(), entry.getValue());
            }
        }
        return normalized;
    }

    /**
     * Adds one offer's asset quantities into the player's running totals, using overflow-checked
     * sums across the player's trades.
     */
    private static void addExpected(Map<UUID, Map<VirtualAssetKey, Long>> expected,
            UUID playerId, Map<VirtualAssetKey, Long> values) {
        Map<VirtualAssetKey, Long> aggregate = expected.get(playerId);
        if (aggregate == null) {
            aggregate = new HashMap<VirtualAssetKey, Long>();
            expected.put(playerId, aggregate);
        }
        for (Map.Entry<VirtualAssetKey, Long> entry : values.entrySet()) {
            long prior = aggregate.containsKey(entry.getKey()) ? aggregate.get(entry.getKey()) : 0L;
            aggregate.put(entry.getKey(), checkedAdd(prior, entry.getValue()));
        }
    }

    /**
     * A trade offer reserves both the offered Ryo and the fee contribution.
     */
    private static void addExpectedRyo(Map<UUID, Long> expected, UUID playerId, Offer offer) {
        long prior = expected.containsKey(playerId) ? expected.get(playerId) : 0L;
        long offered = checkedAdd(offer.offeredRyo, offer.feeContribution);
        expected.put(playerId, checkedAdd(prior, offered));
    }

    /**
     * Overload for a plain Ryo amount, used for pending facility repair costs.
     */
    private static void addExpectedRyo(Map<UUID, Long> expected, UUID playerId, long amount) {
        long prior = expected.containsKey(playerId) ? expected.get(playerId) : 0L;
        expected.put(playerId, checkedAdd(prior, amount));
    }

    /**
     * Turns ArithmeticException into IllegalStateException, so overflow reaches callers as the
     * same type as every other ledger rule failure.
     */
    static long checkedAdd(long first, long second) {
        try {
            return Math.addExact(first, second);
        } catch (ArithmeticException exception) {
            throw new IllegalStateException("Economy arithmetic overflow.", exception);
        }
    }

    static long checkedMultiply(long first, long second) {
        try {
            return Math.multiplyExact(first, second);
        } catch (ArithmeticException exception) {
            throw new IllegalStateException("Economy arithmetic overflow.", exception);
        }
    }

    /**
     * Both bounds are inclusive: 0 and maximum itself are accepted.
     */
    static void requireBalance(long value, long maximum, String label) {
        if (value < 0L || value > maximum) {
            throw new IllegalStateException(label + " is outside the allowed range: " + value + ".");
        }
    }

    /**
     * One player's balances. Reserved Ryo and assets stay counted in totals but are not spendable,
     * and are checked against trades and repairs by the outer validate().
     */
    static final class Account {
        final UUID playerId;
        long revision;
        long cc;
        long ryo;
        long reservedRyo;
        boolean ccMigrated;
        final Map<VirtualAssetKey, Long> assets = new HashMap<VirtualAssetKey, Long>();
        final Map<VirtualAssetKey, Long> reservedAssets = new HashMap<VirtualAssetKey, Long>();
        /**
         * At most one reveal batch per account, validated by RevealBatch.validate when present.
         */
        RevealBatch reveal;
        /**
         * Non-null only while the player is in an active trade; the outer validate() requires the
         * referenced trade to be active and to include this player.
         */
        UUID activeTradeId;
        /**
         * Newest entry at the head; addActivity keeps at most MAX_ACTIVITY entries.
         */
        final Deque<Activity> activity = new ArrayDeque<Activity>();

        Account(UUID playerId) {
            if (playerId == null) {
                throw new IllegalArgumentException("Account requires a player UUID.");
            }
            this.playerId = playerId;
        }

        Account copy() {
            Account copy = new Account(playerId);
            copy.revision = revision;
            copy.cc = cc;
            copy.ryo = ryo;
            copy.reservedRyo = reservedRyo;
            copy.ccMigrated = ccMigrated;
            copy.assets.putAll(assets);
            copy.reservedAssets.putAll(reservedAssets);
            copy.reveal = reveal == null ? null : reveal.copy();
            copy.activeTradeId = activeTradeId;
            for (Activity value : activity) {
                copy.activity.addLast(value.copy());
            }
            return copy;
        }

        /**
         * Pushes to the front and trims from the back. Example: adding a 51st entry drops the
         * oldest so the size returns to 50.
         */
        void addActivity(Activity value) {
            activity.addFirst(value);
            while (activity.size() > MAX_ACTIVITY) {
                activity.removeLast();
            }
        }

        /**
         * Free quantity only; reserved units are held separately in reservedAssets.
         */
        long available(VirtualAssetKey key) {
            Long value = assets.get(key);
            return value == null ? 0L : value.longValue();
        }

        /**
         * The cap applies to available plus reserved plus the credit. Example: 600,000,000
         * available, 300,000,000 reserved and a 200,000,000 credit totals 1,100,000,000, which
         * exceeds MAX_ASSET_QUANTITY and throws before anything changes.
         */
        void creditAsset(VirtualAssetKey key, long quantity) {
            if (key == null || !key.isLedgerHoldingAsset()) {
                throw new IllegalArgumentException("Asset cannot be stored in economy holdings.");
            }
            if (quantity <= 0L) {
                throw new IllegalArgumentException("Asset credit must be positive.");
            }
            long reserved = reservedAssets.containsKey(key) ? reservedAssets.get(key) : 0L;
            long total = checkedAdd(available(key), reserved);
            requireBalance(checkedAdd(total, quantity), MAX_ASSET_QUANTITY, "total asset quantity");
            long updated = checkedAdd(available(key), quantity);
            assets.put(key, updated);
        }

        /**
         * Like assets, the cap covers free plus reserved Ryo, so reserving cannot be used to hold
         * more than MAX_RYO in total.
         */
        void creditRyo(long quantity) {
            if (quantity <= 0L) {
                throw new IllegalArgumentException("Ryo credit must be positive.");
            }
            long total = checkedAdd(ryo, reservedRyo);
            requireBalance(checkedAdd(total, quantity), MAX_RYO, "total Ryo balance");
            ryo = checkedAdd(ryo, quantity);
        }

        /**
         * putOrRemove deletes the key when the balance reaches zero, keeping the rule that
         * validateAssets rejects zero entries.
         */
        void debitAsset(VirtualAssetKey key, long quantity) {
            if (quantity <= 0L || available(key) < quantity) {
                throw new IllegalStateException("Insufficient " + key + ".");
            }
            putOrRemove(assets, key, available(key) - quantity);
        }

        /**
         * Moves units from available to reserved; the per-key total is unchanged, and the debit
         * throws first if too few units are free.
         */
        void reserveAsset(VirtualAssetKey key, long quantity) {
            debitAsset(key, quantity);
            long reserved = reservedAssets.containsKey(key) ? reservedAssets.get(key) : 0L;
            long updated = checkedAdd(reserved, quantity);
            requireBalance(updated, MAX_ASSET_QUANTITY, "reserved asset quantity");
            reservedAssets.put(key, updated);
        }

        /**
         * Lowers the reserved quantity before crediting it back, so creditAsset's total check sees
         * the same total as before and does not falsely hit the cap.
         */
        void releaseAsset(VirtualAssetKey key, long quantity) {
            long reserved = reservedAssets.containsKey(key) ? reservedAssets.get(key) : 0L;
            if (quantity <= 0L || reserved < quantity) {
                throw new IllegalStateException("Reserved asset underflow.");
            }
            putOrRemove(reservedAssets, key, reserved - quantity);
            creditAsset(key, quantity);
        }

        /**
         * Removes reserved units without returning them to available, so they leave this account;
         * any credit to another holder is done by the caller.
         */
        void consumeReservedAsset(VirtualAssetKey key, long quantity) {
            long reserved = reservedAssets.containsKey(key) ? reservedAssets.get(key) : 0L;
            if (quantity <= 0L || reserved < quantity) {
                throw new IllegalStateException("Reserved asset underflow.");
            }
            putOrRemove(reservedAssets, key, reserved - quantity);
        }

        /**
         * Checks ranges for each balance on its own and for the sums, including free plus reserved
         * per asset key.
         */
        void validate() {
            if (revision < 0L) {
                throw new IllegalStateException("Negative account revision.");
            }
            requireBalance(cc, MAX_CC, "CC balance");
            requireBalance(ryo, MAX_RYO, "Ryo balance");
            requireBalance(reservedRyo, MAX_RYO, "reserved Ryo balance");
            requireBalance(checkedAdd(ryo, reservedRyo), MAX_RYO, "total Ryo balance");
            validateAssets(assets, "available");
            validateAssets(reservedAssets, "reserved");
            // Adds reserved quantities into a copy of the available map so each key's combined
            // total is range-checked; the account itself is not modified.
            Map<VirtualAssetKey, Long> allAssets = new HashMap<VirtualAssetKey, Long>(assets);
            for (Map.Entry<VirtualAssetKey, Long> entry : reservedAssets.entrySet()) {
                long available = allAssets.containsKey(entry.getKey()) ? allAssets.get(entry.getKey()) : 0L;
                long total = checkedAdd(available, entry.getValue());
                requireBalance(total, MAX_ASSET_QUANTITY, "total asset quantity");
                allAssets.put(entry.getKey(), total);
            }
            if (reveal != null) {
                reveal.validate();
            }
            if (activity.size() > MAX_ACTIVITY) {
                throw new IllegalStateException("Activity history exceeds cap.");
            }
            for (Activity value : activity) {
                value.validate();
            }
        }
    }

    /**
     * Only ACTIVE trades may hold locks or reservations; the other three states are terminal.
     */
    enum TradeStatus {
        ACTIVE, COMMITTED, CANCELLED, EXPIRED
    }

    /**
     * One side of a trade: assets put up, Ryo offered, and a fee share that is reserved alongside
     * the offered Ryo.
     */
    static final class Offer {
        /**
         * Insertion-ordered, so offered assets keep the order in which they were added.
         */
        final Map<VirtualAssetKey, Long> assets = new LinkedHashMap<VirtualAssetKey, Long>();
        long offeredRyo;
        long feeContribution;

        Offer copy() {
            Offer copy = new Offer();
            copy.assets.putAll(assets);
            copy.offeredRyo = offeredRyo;
            copy.feeContribution = feeContribution;
            return copy;
        }

        void validate() {
            requireBalance(offeredRyo, MAX_RYO, "offered Ryo");
            requireBalance(feeContribution, MAX_RYO, "trade fee contribution");
            validateAssets(assets, "offered");
        }
    }

    /**
     * Two-party trade; an accessor that takes a player returns that player's side or the other
     * side, and throws IllegalArgumentException for a non-participant.
     */
    static final class Trade {
        final UUID tradeId;
        final UUID firstPlayer;
        final UUID secondPlayer;
        TradeStatus status = TradeStatus.ACTIVE;
        long revision;
        int priceVersion = 3;
        long createdAt;
        long updatedAt;
        final Offer firstOffer = new Offer();
        final Offer secondOffer = new Offer();
        boolean firstLocked;
        boolean secondLocked;
        UUID commitTransactionId;

        Trade(UUID tradeId, UUID firstPlayer, UUID secondPlayer) {
            this.tradeId = tradeId;
            this.firstPlayer = firstPlayer;
            this.secondPlayer = secondPlayer;
        }

        Trade copy() {
            Trade copy = new Trade(tradeId, firstPlayer, secondPlayer);
            copy.status = status;
            copy.revision = revision;
            copy.priceVersion = priceVersion;
            copy.createdAt = createdAt;
            copy.updatedAt = updatedAt;
            copy.firstOffer.assets.putAll(firstOffer.assets);
            copy.firstOffer.offeredRyo = firstOffer.offeredRyo;
            copy.firstOffer.feeContribution = firstOffer.feeContribution;
            copy.secondOffer.assets.putAll(secondOffer.assets);
            copy.secondOffer.offeredRyo = secondOffer.offeredRyo;
            copy.secondOffer.feeContribution = secondOffer.feeContribution;
            copy.firstLocked = firstLocked;
            copy.secondLocked = secondLocked;
            copy.commitTransactionId = commitTransactionId;
            return copy;
        }

        /**
         * True if the UUID matches either participant; used by validate() to confirm an account's
         * activeTradeId.
         */
        boolean hasPlayer(UUID playerId) {
            return firstPlayer.equals(playerId) || secondPlayer.equals(playerId);
        }

        Offer offer(UUID playerId) {
            if (firstPlayer.equals(playerId)) {
                return firstOffer;
            }
            if (secondPlayer.equals(playerId)) {
                return secondOffer;
            }
            throw new IllegalArgumentException("Player is not a trade participant.");
        }

        Offer otherOffer(UUID playerId) {
            if (firstPlayer.equals(playerId)) {
                return secondOffer;
            }
            if (secondPlayer.equals(playerId)) {
                return firstOffer;
            }
            throw new IllegalArgumentException("Player is not a trade participant.");
        }

        UUID otherPlayer(UUID playerId) {
            if (firstPlayer.equals(playerId)) {
                return secondPlayer;
            }
            if (secondPlayer.equals(playerId)) {
                return firstPlayer;
            }
            throw new IllegalArgumentException("Player is not a trade participant.");
        }

        /**
         * Checks identity and timestamps, then each offer. Terminal trades must have released both
         * locks, and committed trades must record the transaction that committed them.
         */
        void validate() {
            if (tradeId == null || firstPlayer == null || secondPlayer == null
                || firstPlayer.equals(secondPlayer)) {
                throw new IllegalStateException("Malformed trade identity.");
            }
            if (revision < 0L || createdAt < 0L || updatedAt < 0L) {
                throw new IllegalStateException("Malformed trade revision or timestamp.");
            }
            firstOffer.validate();
            secondOffer.validate();
            if (status != TradeStatus.ACTIVE && (firstLocked || secondLocked)) {
                throw new IllegalStateException("Terminal trade retained locks.");
            }
            if (status == TradeStatus.COMMITTED && commitTransactionId == null) {
                throw new IllegalStateException("Committed trade lacks transaction ID.");
            }
        }
    }

    /**
     * Trade invitation between two distinct players; immutable apart from copy.
     */
    static final class Invitation {
        final UUID invitationId;
        final UUID sender;
        final UUID recipient;
        final long expiresAt;

        Invitation(UUID invitationId, UUID sender, UUID recipient, long expiresAt) {
            this.invitationId = invitationId;
            this.sender = sender;
            this.recipient = recipient;
            this.expiresAt = expiresAt;
        }

        Invitation copy() {
            return new Invitation(invitationId, sender, recipient, expiresAt);
        }

        /**
         * Rejects missing identifiers, self-invitations and negative expiry times.
         */
        void validate() {
            if (invitationId == null || sender == null || recipient == null
                || sender.equals(recipient) || expiresAt < 0L) {
                throw new IllegalStateException("Malformed trade invitation.");
            }
        }
    }

    enum IntentKind {
        DIRECT_RYO, ENHANCED_PURCHASE, ENHANCED_OPEN
    }

    /**
     * Pending operation awaiting confirmation; which fields are allowed depends on kind.
     */
    static final class Intent {
        final UUID intentId;
        final IntentKind kind;
        final UUID actor;
        UUID target;
        String productId = "";
        long amount;
        long price;
        long expiresAt;

        Intent(UUID intentId, IntentKind kind, UUID actor) {
            this.intentId = intentId;
            this.kind = kind;
            this.actor = actor;
        }

        Intent copy() {
            Intent copy = new Intent(intentId, kind, actor);
            copy.target = target;
            copy.productId = productId;
            copy.amount = amount;
            copy.price = price;
            copy.expiresAt = expiresAt;
            return copy;
        }

        /**
         * Each kind has its own shape. The final branch handles ENHANCED_OPEN, the one kind left
         * after the two early returns.
         */
        void validate() {
            if (intentId == null || kind == null || actor == null || expiresAt < 0L) {
                throw new IllegalStateException("Malformed economy intent.");
            }
            // A direct transfer needs a different target player, an amount from 1 to MAX_RYO, an
            // empty productId and zero price.
            if (kind == IntentKind.DIRECT_RYO) {
                if (target == null || target.equals(actor) || amount <= 0L
                    || amount > MAX_RYO || !productId.isEmpty() || price != 0L) {
                    throw new IllegalStateException("Malformed direct Ryo intent.");
                }
                return;
            }
            // Amount and price must exactly match the catalog bundle named by productId, so a
            // stored intent cannot drift from catalog pricing.
            if (kind == IntentKind.ENHANCED_PURCHASE) {
                EnhancedEconomyCatalog.Bundle bundle = EnhancedEconomyCatalog.getKnownBundle(productId);
                if (target != null || amount != bundle.getQuantity() || price != bundle.getCcPrice()) {
                    throw new IllegalStateException("Malformed enhanced purchase intent.");
                }
                return;
            }
            // For ENHANCED_OPEN, productId is a serialized asset key that must name one of the two
            // roll-credit kinds; amount must be 1 to 20 and price zero.
            VirtualAssetKey asset = VirtualAssetKey.parse(productId);
            if (target != null
                || (asset.getKind() != VirtualAssetKey.Kind.ENHANCED_DNA_ROLL_CREDIT
                    && asset.getKind() != VirtualAssetKey.Kind.ENHANCED_CLAN_REROLL_CREDIT)
                || amount <= 0L || amount > 20L || price != 0L) {
                throw new IllegalStateException("Malformed enhanced open intent.");
            }
        }
    }

    /**
     * FACILITY_REPAIR receipts pending delivery also hold reserved Ryo, which the outer validate()
     * counts.
     */
    enum ReceiptKind {
        GENERIC, DIRECT_RYO, PURCHASE, ASSET_APPLICATION, BOSS_REWARD, MISSION_RYO, TRADE,
        FACILITY_UPGRADE, MARKET_PURCHASE, ADMIN_GRANT, FACILITY_REPAIR
    }

    enum ReceiptStatus {
        COMPLETE, PENDING_DELIVERY, FAILED
    }

    /**
     * Record of a processed operation, stored under receiptKey; kind-specific rules live in the
     * private validators below.
     */
    static final class Receipt {
        final String receiptKey;
        ReceiptKind kind;
        ReceiptStatus status;
        UUID transactionId;
        UUID actor;
        UUID target;
        /**
         * Zero until recordAndPruneReceipts stamps it with the ledger sequence of the committing
         * transaction; createdAt is stamped at the same time.
         */
        long createdSequence;
        long createdAt;
        long amount;
        long cost;
        boolean successful;
        VirtualAssetKey asset;
        String detail = "";
        final List<VirtualAssetKey> results = new ArrayList<VirtualAssetKey>();

        Receipt(String receiptKey) {
            this.receiptKey = receiptKey;
        }

        Receipt copy() {
            Receipt copy = new Receipt(receiptKey);
            copy.kind = kind;
            copy.status = status;
            copy.transactionId = transactionId;
            copy.actor = actor;
            copy.target = target;
            copy.createdSequence = createdSequence;
            copy.createdAt = createdAt;
            copy.amount = amount;
            copy.cost = cost;
            copy.successful = successful;
            copy.asset = asset;
            copy.detail = detail;
            copy.results.addAll(results);
            return copy;
        }

        /**
         * Common limits first: key of 1 to 240 characters, non-negative amount and cost up to
         * MAX_RYO, detail up to 512 characters, and no more results than a reveal batch can hold.
         */
        void validate() {
            if (receiptKey == null || receiptKey.isEmpty() || receiptKey.length() > 240
                || kind == null || status == null || transactionId == null || actor == null
                || amount < 0L || amount > MAX_RYO || cost < 0L || cost > MAX_RYO
                || detail == null || detail.length() > 512 || results.size() > MAX_REVEAL_RESULTS) {
                throw new IllegalStateException("Malformed transaction receipt.");
            }
            // Round-trips the asset through serialize and parse so parse's own checks apply to it;
            // a tailed beast bond is never allowed as the receipt asset.
            if (asset != null) {
                VirtualAssetKey.parse(asset.serialize());
                if (asset.getKind() == VirtualAssetKey.Kind.TAILED_BEAST_BOND) {
                    throw new IllegalStateException("A tailed beast bond cannot be a ledger holding receipt asset.");
                }
            }
            // A bond may appear among the results only on an ASSET_APPLICATION receipt whose asset
            // is the tailed beast token.
            boolean tailedBeastApplication = kind == ReceiptKind.ASSET_APPLICATION
                && VirtualAssetKey.tailedBeastToken().equals(asset);
            for (VirtualAssetKey result : results) {
                if (result == null) {
                    throw new IllegalStateException("Receipt contains a null result asset.");
                }
                VirtualAssetKey.parse(result.serialize());
                if (result.getKind() == VirtualAssetKey.Kind.TAILED_BEAST_BOND
                    && !tailedBeastApplication) {
                    throw new IllegalStateException("A tailed beast bond result requires a token application receipt.");
                }
            }
            if (tailedBeastApplication) {
                validateTailedBeastApplication();
            }
            if (kind == ReceiptKind.FACILITY_UPGRADE) {
                validateFacilityUpgradeDebit();
            }
            if (kind == ReceiptKind.MARKET_PURCHASE) {
                validateMarketPurchaseDebit();
            }
            if (kind == ReceiptKind.FACILITY_REPAIR) {
                validateFacilityRepairDebit();
            }
        }

        /**
         * The detail string must parse as a market delivery descriptor, and amount must equal its
         * item count; parse failures are rethrown as IllegalStateException.
         */
        private void validateMarketPurchaseDebit() {
            final EconomyLedger.MarketDeliveryDescriptor descriptor;
            try {
                descriptor = EconomyLedger.MarketDeliveryDescriptor.parse(detail);
            } catch (EconomyLedger.EconomyException exception) {
                throw new IllegalStateException("Malformed market-purchase delivery descriptor.", exception);
            }
            // The key must be the canonical form for this actor. The receipt must be successful
            // with a positive cost, be either pending delivery or complete, and carry no target,
            // asset or results.
            if (!EconomyLedger.isCanonicalMarketPurchaseReceiptKey(receiptKey, actor)
                || (status != ReceiptStatus.PENDING_DELIVERY
                    && status != ReceiptStatus.COMPLETE)
                || !successful || amount != descriptor.getItemCount() || cost <= 0L
                || target != null || asset != null || !results.isEmpty()) {
                throw new IllegalStateException("Malformed market-purchase Ryo debit receipt.");
            }
        }

        /**
         * Upgrades finish at once, so only COMPLETE is accepted, unlike repairs, which may still
         * be pending delivery.
         */
        private void validateFacilityUpgradeDebit() {
            if (!receiptKey.startsWith("facility-upgrade:") || status != ReceiptStatus.COMPLETE
                || !successful || amount != 1L || cost <= 0L || target != null || asset != null
                || !results.isEmpty() || !detail.startsWith("facility:")) {
                throw new IllegalStateException("Malformed facility-upgrade Ryo debit receipt.");
            }
        }

        /**
         * Same shape as an upgrade debit, with its own key prefix and PENDING_DELIVERY also
         * allowed.
         */
        private void validateFacilityRepairDebit() {
            if (!receiptKey.startsWith("facility-repair:")
                || (status != ReceiptStatus.PENDING_DELIVERY
                    && status != ReceiptStatus.COMPLETE)
                || !successful || amount != 1L || cost <= 0L || target != null
                || asset != null || !results.isEmpty() || !detail.startsWith("facility:")) {
                throw new IllegalStateException("Malformed facility-repair Ryo debit receipt.");
            }
        }

        /**
         * Chooses a rule set from detail: the retired value, a raw legacy receipt, the modern
         * value or the migrated value; any other detail throws.
         */
        private void validateTailedBeastApplication() {
            if (RETIRED_TAILED_BEAST_APPLICATION_DETAIL.equals(detail)) {
                // The retired form must be a failed application with at most one result, and that
                // result, if present, must be a bond; && binds tighter than ||, which gives the
                // single-result check.
                if (successful || amount != 1L || cost != 0L || target != null
                    || status != ReceiptStatus.FAILED
                    || results.size() > 1
                    || !results.isEmpty()
                    && results.get(0).getKind() != VirtualAssetKey.Kind.TAILED_BEAST_BOND) {
                    throw new IllegalStateException("Malformed retired tailed beast token application receipt.");
                }
                return;
            }
            // All non-retired forms must be successful, single-unit, free and not FAILED.
            if (!successful || amount != 1L || cost != 0L || target != null
                || status == ReceiptStatus.FAILED) {
                throw new IllegalStateException("Malformed tailed beast token application receipt.");
            }
            // The raw legacy form stores no result at all, so it passes without the single-bond
            // check.
            if (isRawLegacyTailedBeastApplication(this)) {
                return;
            }
            if (MODERN_TAILED_BEAST_APPLICATION_DETAIL.equals(detail)) {
                requireSingleTailedBeastBond("Malformed modern tailed beast token application receipt.");
                return;
            }
            // A migrated receipt must hold exactly one bond, and it must equal
            // VirtualAssetKey.tailedBeastBond("kurama").
            if (MIGRATED_TAILED_BEAST_APPLICATION_DETAIL.equals(detail)) {
                requireSingleTailedBeastBond("Malformed migrated tailed beast token application receipt.");
                if (!VirtualAssetKey.tailedBeastBond("kurama").equals(results.get(0))) {
                    throw new IllegalStateException("Migrated legacy tailed beast receipt must resolve to Kurama.");
                }
                return;
            }
            throw new IllegalStateException("Unknown tailed beast token application receipt detail.");
        }

        /**
         * Exactly one result, and that result must be a tailed beast bond.
         */
        private void requireSingleTailedBeastBond(String message) {
            if (results.size() != 1
                || results.get(0).getKind() != VirtualAssetKey.Kind.TAILED_BEAST_BOND) {
                throw new IllegalStateException(message);
            }
        }
    }

    /**
     * Recognises an unmigrated application receipt: token asset, the legacy detail, successful,
     * amount 1, zero cost, no target, not FAILED and no results yet.
     */
    static boolean isRawLegacyTailedBeastApplication(Receipt receipt) {
        return receipt != null
            && receipt.kind == ReceiptKind.ASSET_APPLICATION
            && VirtualAssetKey.tailedBeastToken().equals(receipt.asset)
            && LEGACY_TAILED_BEAST_APPLICATION_DETAIL.equals(receipt.detail)
            && receipt.successful && receipt.amount == 1L && receipt.cost == 0L
            && receipt.target == null && receipt.status != ReceiptStatus.FAILED
            && receipt.results.isEmpty();
    }

    /**
     * Results shown to a player for one reveal; all entries share one kind.
     */
    static final class RevealBatch {
        final UUID batchId;
        final long createdAt;
        final List<VirtualAssetKey> results = new ArrayList<VirtualAssetKey>();

        RevealBatch(UUID batchId, long createdAt) {
            this.batchId = batchId;
            this.createdAt = createdAt;
        }

        RevealBatch copy() {
            RevealBatch copy = new RevealBatch(batchId, createdAt);
            copy.results.addAll(results);
            return copy;
        }

        /**
         * Requires 1 to MAX_REVEAL_RESULTS results, each round-tripped through parse and of one of
         * three result kinds.
         */
        void validate() {
            if (batchId == null || createdAt < 0L || results.isEmpty()
                || results.size() > MAX_REVEAL_RESULTS) {
                throw new IllegalStateException("Malformed reveal batch.");
            }
            VirtualAssetKey.Kind resultKind = null;
            for (VirtualAssetKey result : results) {
                if (result == null) {
                    throw new IllegalStateException("Reveal batch contains a null result.");
                }
                VirtualAssetKey.parse(result.serialize());
                VirtualAssetKey.Kind currentKind = result.getKind();
                if (currentKind != VirtualAssetKey.Kind.ENHANCED_DNA
                    && currentKind != VirtualAssetKey.Kind.CLAN_IMPLANT
                    && currentKind != VirtualAssetKey.Kind.TAILED_BEAST_BOND) {
                    throw new IllegalStateException("Reveal batch contains a non-result asset.");
                }
                // The first result fixes the batch kind; any later result of another kind fails.
                if (resultKind == null) {
                    resultKind = currentKind;
                } else if (resultKind != currentKind) {
                    throw new IllegalStateException("Reveal batch contains mixed result kinds.");
                }
            }
            // Example: a batch of two tailed beast bonds fails here, while two enhanced DNA
            // results pass.
            if (resultKind == VirtualAssetKey.Kind.TAILED_BEAST_BOND
                && results.size() != 1) {
                throw new IllegalStateException("A tailed beast reveal must contain exactly one card.");
            }
        }
    }

    /**
     * Entry in an account's capped activity history.
     */
    static final class Activity {
        final UUID transactionId;
        final long occurredAt;
        final String type;
        final String detail;

        Activity(UUID transactionId, long occurredAt, String type, String detail) {
            this.transactionId = transactionId;
            this.occurredAt = occurredAt;
            this.type = type;
            this.detail = detail;
        }

        Activity copy() {
            return new Activity(transactionId, occurredAt, type, detail);
        }

        /**
         * Type must be 1 to 64 characters and detail at most 512; the occurrence time must not be
         * negative.
         */
        void validate() {
            if (transactionId == null || occurredAt < 0L || type == null || type.isEmpty()
                || type.length() > 64 || detail == null || detail.length() > 512) {
                throw new IllegalStateException("Malformed economy activity.");
            }
        }
    }

    /**
     * Shared by balance and offer maps: at most 64 keys, each a ledger-holding asset with a
     * quantity from 1 to MAX_ASSET_QUANTITY.
     */
    private static void validateAssets(Map<VirtualAssetKey, Long> values, String label) {
        if (values.size() > 64) {
            throw new IllegalStateException("Too many " + label + " virtual asset keys.");
        }
        for (Map.Entry<VirtualAssetKey, Long> entry : values.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null) {
                throw new IllegalStateException("Null " + label + " asset entry.");
            }
            // Round-trips the key through serialize and parse so parse's checks apply to keys
            // built in memory as well.
            VirtualAssetKey.parse(entry.getKey().serialize());
            if (!entry.getKey().isLedgerHoldingAsset()) {
                throw new IllegalStateException("Non-holding result asset found in " + label + " balances.");
            }
            requireBalance(entry.getValue().longValue(), MAX_ASSET_QUANTITY, label + " asset quantity");
            // requireBalance accepts 0, so zero is rejected separately; putOrRemove keeps live
            // maps free of zero entries.
            if (entry.getValue().longValue() == 0L) {
                throw new IllegalStateException("Zero quantities must not be persisted.");
            }
        }
    }

    /**
     * Storing a zero would later fail validateAssets, so a zero quantity removes the key instead.
     */
    private static void putOrRemove(Map<VirtualAssetKey, Long> values,
            VirtualAssetKey key, long quantity) {
        if (quantity == 0L) {
            values.remove(key);
        } else {
            values.put(key, quantity);
        }
    }
}
