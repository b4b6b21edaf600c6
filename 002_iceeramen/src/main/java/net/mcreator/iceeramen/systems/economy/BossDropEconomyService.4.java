package net.mcreator.iceeramen.systems.economy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;
import net.mcreator.iceeramen.systems.progression.RinneganPathProgression;
import net.mcreator.iceeramen.systems.progression.ShinobiCcShopService;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.server.MinecraftServer;

/**
 * Builds client economy snapshots, checks and retries normal-shop purchase receipts, and keeps an
 * online-player roster. All state here is static and shared by every player on the server.
 */
public final class BossDropEconomyService {
    private static final class OnlinePlayerEntry {
        private final UUID playerId;
        private final String name;

        private OnlinePlayerEntry(UUID playerId, String name) {
            this.playerId = playerId;
            this.name = name;
        }
    }

    /**
     * Cached roster list for one viewer, reused while its revision matches the
     * current roster revision.
     */
    private static final class OnlineRosterView {
        private final long revision;
        private final ListNBT players;

        private OnlineRosterView(long revision, ListNBT players) {
            this.revision = revision;
            this.players = players;
        }
    }
    /**
     * Kept sorted by name ignoring case, then by UUID. sameOnlineRoster depends on that order
     * because it compares index by index.
     */
    private static final List<OnlinePlayerEntry> ONLINE_ROSTER = new ArrayList<>();
    /**
     * An entry is valid only while its revision equals onlineRosterRevision. The map is cleared
     * whenever the roster changes.
     */
    private static final Map<UUID, OnlineRosterView> ONLINE_ROSTER_VIEWS = new HashMap<>();
    private static EconomyLedger ledger;
    private static MinecraftServer onlineRosterServer;
    private static boolean onlineRosterInitialized;
    /**
     * This is 0 only before the first build or after a reset. Refreshes wrap from Long.MAX_VALUE
     * to 1, so it never returns to 0 that way.
     */
    private static long onlineRosterRevision;
    private static String openFailure = "";

    /**
     * This is a lookup only and never delivers. A conflict means the UUID names a different valid
     * purchase. A storage failure means the stored receipt fails the structural checks.
     */
    public static NormalPurchaseResult inspectNormalProductPurchase(ServerPlayerEntity player, String productId, int amount, int cost, UUID requestId) {
        if (player == null || requestId == null || productId == null) {
            return NormalPurchaseResult.failure(null, EconomyLedger.ErrorCode.INVALID_REQUEST, "Normal purchase receipt lookup is invalid.");
        }
        EconomyLedger current = ledger(player, true);
        if (current == null)
            return NormalPurchaseResult.failure(null, EconomyLedger.ErrorCode.STORAGE_FAILURE, economyUnavailable(null));
        String key = normalShopRequestReceiptKey(player.func_110124_au(), requestId);
        EconomyLedger.ReceiptSnapshot receipt = current.getReceipt(key);
        if (receipt == null) {
            // A miss on a read-only ledger is reported as READ_ONLY. Only a writable ledger's miss
            // is returned as an authoritative absence.
            if (current.isReadOnly())
                return NormalPurchaseResult.failure(null, EconomyLedger.ErrorCode.READ_ONLY, economyUnavailable(current));
            return NormalPurchaseResult.authoritativeAbsence("Normal purchase receipt was not found.");
        }
        // A receipt that passes the structural checks but differs in product, amount or cost means
        // the request UUID was reused for another purchase.
        if (!isExactNormalProductReceipt(player, key, productId, amount, cost, receipt))
            return isStructurallyValidNormalProductReceipt(player, key, receipt)
                    ? NormalPurchaseResult.authoritativeConflict(receipt, "Normal purchase request UUID conflicts with an existing receipt.")
                    : NormalPurchaseResult.failure(receipt, EconomyLedger.ErrorCode.STORAGE_FAILURE, "Normal purchase receipt is malformed and cannot be trusted.");
        // The purchase counts as delivered if the receipt is complete or a delivery marker session
        // exists for this key.
        boolean delivered = "complete".equals(receipt.getStatus()) || !deliveryMarkerSession(player, "normal", key).isEmpty();
        return NormalPurchaseResult.success(receipt, true, delivered);
    }

    /**
     * Unlike inspect, this requires a positive amount and cost up front. Direct-store actions must
     * also match an approved bundle before the ledger is opened.
     */
    public static NormalPurchaseResult retryNormalProductDelivery(ServerPlayerEntity player, String productId, int amount, int cost, UUID requestId) {
        if (player == null || requestId == null || productId == null || amount <= 0 || cost <= 0)
            return NormalPurchaseResult.failure(null, EconomyLedger.ErrorCode.INVALID_REQUEST, "Normal purchase delivery retry is invalid.");
        if (ShinobiCcShopService.isDirectActionProduct(productId) && !ShinobiCcShopService.isApprovedBundle(productId, amount, cost))
            return NormalPurchaseResult.failure(null, EconomyLedger.ErrorCode.INVALID_REQUEST, "Direct Store action price or quantity is invalid.");
        EconomyLedger current = ledger(player, true);
        if (current == null)
            return NormalPurchaseResult.failure(null, EconomyLedger.ErrorCode.STORAGE_FAILURE, economyUnavailable(null));
        String key = normalShopRequestReceiptKey(player.func_110124_au(), requestId);
        EconomyLedger.ReceiptSnapshot receipt = current.getReceipt(key);
        // Here a missing receipt is never an authoritative absence, because there is nothing to
        // retry.
        if (receipt == null)
            return NormalPurchaseResult.failure(null,
                    current.isReadOnly() ? EconomyLedger.ErrorCode.READ_ONLY : EconomyLedger.ErrorCode.INVALID_REQUEST,
                    current.isReadOnly() ? economyUnavailable(current) : "Normal purchase receipt was not found.");
        if (!isExactNormalProductReceipt(player, key, productId, amount, cost, receipt))
            return isStructurallyValidNormalProductReceipt(player, key, receipt)
                    ? NormalPurchaseResult.authoritativeConflict(receipt, "Normal purchase request UUID conflicts with an existing receipt.")
                    : NormalPurchaseResult.failure(receipt, EconomyLedger.ErrorCode.STORAGE_FAILURE, "Normal purchase receipt is malformed and cannot be trusted.");
        // markDeliveryAbsent returning true means no marker exists yet, so delivery is still owed.
        boolean delivered = !markDeliveryAbsent(player, "normal", key);
        try {
            if (!delivered) {
                // Delivers from the receipt's recorded product and amount. After the exact-match
                // check these equal the caller's values.
                delivered = ShinobiCcShopService.deliverLedgerProduct(player, receipt.getDetail(), saturatedInt(receipt.getAmount()), key);
                // The marker is set only after a successful delivery. A false result or an
                // exception leaves delivery owed, so the next retry attempts it again.
                if (delivered)
                    setDeliveryMarker(player, "normal", key);
            }
            // A failure with a null error code means the debit stands and delivery can still be
            // retried.
            return delivered ? NormalPurchaseResult.success(receipt, true, true)
                    : NormalPurchaseResult.failure(receipt, null, "Purchase debit is pending recoverable credit delivery.");
        } catch (RuntimeException exception) {
            return NormalPurchaseResult.failure(receipt, null, economyMessage(exception));
        }
    }

    /**
     * Each requested field must match exactly. A receipt with any target, asset, result or market
     * delivery is not a normal-product purchase. The int amount and cost are widened to long for
     * comparison.
     */
    private static boolean isExactNormalProductReceipt(ServerPlayerEntity player, String key, String productId, int amount, int cost, EconomyLedger.ReceiptSnapshot receipt) {
        return receipt != null && key.equals(receipt.getReceiptKey()) && player.func_110124_au().equals(receipt.getActor())
                && "generic".equals(receipt.getKind()) && ("pending_delivery".equals(receipt.getStatus()) || "complete".equals(receipt.getStatus())) && receipt.isSuccessful()
                && receipt.getAmount() == amount && receipt.getCost() == cost && productId.equals(receipt.getDetail())
                && receipt.getTarget() == null && receipt.getAsset() == null && receipt.getResults().isEmpty()
                && receipt.getMarketDelivery() == null && receipt.getTransactionId() != null;
    }

    /**
     * Uses the same shape rules as the exact check but only requires a positive amount and cost
     * and a non-blank product. This lets callers tell a reused UUID apart from a corrupt receipt.
     */
    private static boolean isStructurallyValidNormalProductReceipt(ServerPlayerEntity player, String key, EconomyLedger.ReceiptSnapshot receipt) {
        return receipt != null && key.equals(receipt.getReceiptKey()) && player.func_110124_au().equals(receipt.getActor())
                && "generic".equals(receipt.getKind()) && ("pending_delivery".equals(receipt.getStatus()) || "complete".equals(receipt.getStatus())) && receipt.isSuccessful()
                && receipt.getAmount() > 0L && receipt.getCost() > 0L && receipt.getDetail() != null && !receipt.getDetail().trim().isEmpty()
                && receipt.getTarget() == null && receipt.getAsset() == null && receipt.getResults().isEmpty()
                && receipt.getMarketDelivery() == null && receipt.getTransactionId() != null;
    }

    /**
     * Returns 0 when the player lacks the base Rinnegan, the ledger is unavailable, or the account
     * has the boost disabled. The stored stack count is only read here.
     */
    public static int effectiveRinneganHistoryStacks(ServerPlayerEntity player) {
        if (!RinneganPathProgression.hasBaseRinnegan(player))
            return 0;
        EconomyLedger current = ledger(player, false);
        if (current == null)
            return 0;
        EconomyLedger.AccountSnapshot account = current.getAccountSnapshot(player.func_110124_au());
        return account.isRinneganBoostEnabled() ? account.getRinneganHistoryStacks() : 0;
    }

    /**
     * Every path starts from emptySnapshot and ends in validateClientSnapshot, so failure
     * snapshots carry the same keys as full ones. Online players are still sent when storage is
     * unavailable.
     */
    public static CompoundNBT createSnapshot(ServerPlayerEntity player) {
        CompoundNBT root = emptySnapshot();
        if (player == null) {
            root.func_74757_a("read_only", true);
            root.func_74778_a("status", "Boss Drops economy requires a server player.");
            return validateClientSnapshot(root);
        }
        EconomyLedger current = ledger(player, true);
        if (current == null) {
            root.func_74757_a("read_only", true);
            root.func_74778_a("status", openFailure.isEmpty() ? "Economy storage is unavailable." : openFailure);
            putOnlinePlayers(root, player);
            return validateClientSnapshot(root);
        }
        // One timestamp is taken so the trade and invitation sections are built against the same
        // instant.
        long now = System.currentTimeMillis();
        // Summon contracts are reconciled before the account is read, so the snapshot reflects the
        // result.
        reconcileSummonContracts(player, current);
        EconomyLedger.AccountSnapshot account = current.getAccountSnapshot(player.func_110124_au());
        root.func_74768_a("rinnegan_history_stacks", account.getRinneganHistoryStacks());
        root.func_74757_a("rinnegan_boost_enabled", account.isRinneganBoostEnabled());
        root.func_74757_a("rinnegan_boost_eligible", RinneganPathProgression.hasBaseRinnegan(player));
        // A negative revision is sent as 0.
        root.func_74772_a("revision", Math.max(0L, account.getRevision()));
        root.func_74772_a("ryo", account.getRyo());
        root.func_74772_a("reserved_ryo", account.getReservedRyo());
        root.func_74772_a("cc", account.getCc());
        root.func_74772_a("reserved_cc", account.getReservedCc());
        // Global activity is only sent to operators (permission level 2).
        boolean activityVisible = player.func_211513_k(2);
        root.func_74757_a("activity_visible", activityVisible);
        root.func_74757_a("read_only", current.isReadOnly());
        root.func_74778_a("status",
                current.isReadOnly() ? safeText(current.getFailureReason(), 512, "Economy storage is read-only.") : "Secure ledger online");
        VirtualAssetKey dnaCredit = VirtualAssetKey.enhancedDnaRollCredit();
        VirtualAssetKey clanCredit = VirtualAssetKey.enhancedClanRerollCredit();
        root.func_74772_a("dna_roll_credits", quantity(account.getAssets(), dnaCredit));
        root.func_74772_a("dna_roll_credits_reserved", quantity(account.getReservedAssets(), dnaCredit));
        root.func_74772_a("reroll_credits", quantity(account.getAssets(), clanCredit));
        root.func_74772_a("reroll_credits_reserved", quantity(account.getReservedAssets(), clanCredit));
        root.func_218657_a("holdings", holdings(account));
        root.func_218657_a("reveal_batch", reveal(player, account.getReveal()));
        putOnlinePlayers(root, player);
        EconomyLedger.TradeSnapshot trade = current.getActiveTrade(player.func_110124_au());
        root.func_218657_a("active_trade", tradeSnapshot(player, trade, now));
        root.func_218657_a("invitations", invitations(player, current, now));
        root.func_218657_a("activity", activityVisible ? activity(current.getGlobalActivity()) : new ListNBT());
        putIntents(root, player, current, now);
        return validateClientSnapshot(root);
    }

    /**
     * Defaults for every key a snapshot can carry. The two version numbers are sent even when the
     * ledger is unavailable.
     */
    private static CompoundNBT emptySnapshot() {
        CompoundNBT root = new CompoundNBT();
        root.func_74768_a("roll_table_version", 25);
        root.func_74768_a("trade_price_version", 6);
        root.func_74772_a("revision", 0L);
        root.func_74772_a("ryo", 0L);
        root.func_74772_a("reserved_ryo", 0L);
        root.func_74772_a("cc", 0L);
        root.func_74772_a("reserved_cc", 0L);
        root.func_74772_a("dna_roll_credits", 0L);
        root.func_74772_a("dna_roll_credits_reserved", 0L);
        root.func_74772_a("reroll_credits", 0L);
        root.func_74772_a("reroll_credits_reserved", 0L);
        root.func_74768_a("rinnegan_history_stacks", 0);
        root.func_74757_a("rinnegan_boost_enabled", true);
        root.func_74757_a("rinnegan_boost_eligible", false);
        root.func_74757_a("activity_visible", false);
        root.func_74757_a("read_only", false);
        root.func_74778_a("status", "Secure ledger online");
        root.func_218657_a("holdings", new ListNBT());
        root.func_218657_a("online_players", new ListNBT());
        root.func_218657_a("invitations", new ListNBT());
        root.func_218657_a("activity", new ListNBT());
        root.func_218657_a("reveal_batch", emptyReveal());
        root.func_218657_a("active_trade", emptyTrade());
        root.func_218657_a("transfer_intent", emptyIntent());
        root.func_218657_a("purchase_intent", emptyIntent());
        root.func_218657_a("open_intent", emptyIntent());
        return root;
    }

    /**
     * Takes the union of available and reserved keys and sorts it, so the client receives a stable
     * order. Summoning-contract unlocks are never listed. Keys with nothing positive in either map
     * are skipped.
     */
    private static ListNBT holdings(EconomyLedger.AccountSnapshot account) {
        List<VirtualAssetKey> keys = new ArrayList<>();
        for (VirtualAssetKey key : account.getAssets().keySet())
            keys.add(key);
        for (VirtualAssetKey key : account.getReservedAssets().keySet())
            if (!keys.contains(key))
                keys.add(key);
        Collections.sort(keys);
        ListNBT list = new ListNBT();
        for (VirtualAssetKey key : keys) {
            if (key.getKind() == VirtualAssetKey.Kind.SUMMON_CONTRACT_UNLOCK)
                continue;
            long available = quantity(account.getAssets(), key);
            long reserved = quantity(account.getReservedAssets(), key);
            if (available <= 0L && reserved <= 0L)
                continue;
            list.add(assetTag(key, available, reserved));
        }
        return list;
    }

    private static CompoundNBT assetTag(VirtualAssetKey key, long available, long reserved) {
        CompoundNBT tag = new CompoundNBT();
        tag.func_74778_a("asset_key", key.serialize());
        tag.func_74778_a("display", BossDropAssetPresentation.display(key));
        tag.func_74778_a("subtitle", BossDropAssetPresentation.subtitle(key));
        tag.func_74778_a("rarity", BossDropAssetPresentation.rarity(key));
        tag.func_74778_a("icon", BossDropAssetPresentation.icon(key));
        tag.func_74778_a("action", BossDropAssetPresentation.action(key));
        tag.func_74772_a("quantity", available);
        tag.func_74772_a("reserved_quantity", reserved);
        // Only player-tradeable assets report a fee; all others send 0.
        tag.func_74772_a("fee", key.isPlayerTradeableAsset() ? EnhancedEconomyCatalog.getTradeFee(key) : 0L);
        return tag;
    }

    /**
     * Any tailed-beast bond in the batch hides the whole reveal. All cards must share one of three
     * types, and an unknown kind or mixed types throws. An empty result list yields an active
     * reveal with no cards and an empty reveal_type.
     */
    private static CompoundNBT reveal(ServerPlayerEntity player, EconomyLedger.RevealSnapshot reveal) {
        if (reveal == null)
            return emptyReveal();
        for (VirtualAssetKey result : reveal.getResults())
            if (result != null && result.getKind() == VirtualAssetKey.Kind.TAILED_BEAST_BOND)
                return emptyReveal();
        CompoundNBT tag = new CompoundNBT();
        tag.func_74757_a("active", true);
        tag.func_74778_a("batch_id", reveal.getBatchId().toString());
        tag.func_74757_a("acknowledged", false);
        tag.func_74772_a("created_at", reveal.getCreatedAt());
        ListNBT cards = new ListNBT();
        String revealType = "";
        for (VirtualAssetKey key : reveal.getResults()) {
            String cardRevealType;
            if (key.getKind() == VirtualAssetKey.Kind.SUMMON_CONTRACT_UNLOCK)
                cardRevealType = "summoning_contract";
            else if (key.getKind() == VirtualAssetKey.Kind.ENHANCED_DNA)
                cardRevealType = "enhanced_dna";
            else if (key.getKind() == VirtualAssetKey.Kind.CLAN_IMPLANT)
                cardRevealType = "enhanced_clan";
            else
                throw new IllegalStateException("Enhanced reveal contains a non-result asset: " + key + ".");
            // The first card fixes the batch's type.
            if (revealType.isEmpty())
                revealType = cardRevealType;
            else if (!revealType.equals(cardRevealType))
                throw new IllegalStateException("Enhanced reveal contains mixed result types.");
            CompoundNBT card = new CompoundNBT();
            card.func_74778_a("asset_key", key.serialize());
            card.func_74778_a("display", BossDropAssetPresentation.display(key));
            card.func_74778_a("subtitle", BossDropAssetPresentation.subtitle(key));
            card.func_74778_a("rarity", BossDropAssetPresentation.rarity(key));
            card.func_74778_a("icon", BossDropAssetPresentation.icon(key));
            cards.add(card);
        }
        tag.func_74778_a("reveal_type", revealType);
        tag.func_218657_a("cards", cards);
        return tag;
    }

    private static CompoundNBT emptyReveal() {
        CompoundNBT tag = new CompoundNBT();
        tag.func_74757_a("active", false);
        tag.func_74778_a("batch_id", "");
        tag.func_74778_a("reveal_type", "");
        tag.func_74757_a("acknowledged", false);
        tag.func_74772_a("created_at", 0L);
        tag.func_218657_a("cards", new ListNBT());
        return tag;
    }

    private static void putOnlinePlayers(CompoundNBT root, ServerPlayerEntity player) {
        root.func_218657_a("online_players", onlineRosterView(player));
    }

    /**
     * The viewer is left out of their own list, and the list is capped at 2048 entries. Lists are
     * cached per viewer only while the roster has at most 128 players; larger rosters are rebuilt
     * on every call. A cached call returns the same ListNBT instance each time.
     */
    private static ListNBT onlineRosterView(ServerPlayerEntity player) {
        MinecraftServer server = player.func_184102_h();
        if (server == null)
            return new ListNBT();
        // The roster is built lazily on first use or whenever the server instance changes.
        if (!onlineRosterInitialized || onlineRosterServer != server)
            refreshOnlineRoster(server, null);
        UUID viewerId = player.func_110124_au();
        OnlineRosterView cached = ONLINE_ROSTER_VIEWS.get(viewerId);
        // A matching revision means the roster has not changed since this view was built.
        if (cached != null && cached.revision == onlineRosterRevision)
            return cached.players;
        ListNBT list = new ListNBT();
        for (OnlinePlayerEntry online : ONLINE_ROSTER) {
            if (online.playerId.equals(viewerId))
                continue;
            if (list.size() >= 2048)
                break;
            CompoundNBT entry = new CompoundNBT();
            entry.func_186854_a("id", online.playerId);
            entry.func_74778_a("name", online.name);
            list.add(entry);
        }
        if (ONLINE_ROSTER.size() <= 128)
            ONLINE_ROSTER_VIEWS.put(viewerId, new OnlineRosterView(onlineRosterRevision, list));
        return list;
    }

    /**
     * Rebuilds the sorted online roster, optionally leaving out one player, and
     * returns whether it differs from the cached one. A change clears the
     * per-viewer caches and advances the roster revision.
     */
    private static boolean refreshOnlineRoster(MinecraftServer server, @Nullable UUID excludedPlayer) {
        if (server == null)
            return false;
        List<OnlinePlayerEntry> refreshed = new ArrayList<>();
        for (ServerPlayerEntity online : server.func_184103_al().func_181057_v()) {
            if (excludedPlayer != null && excludedPlayer.equals(online.func_110124_au()))
                continue;
            refreshed.add(new OnlinePlayerEntry(online.func_110124_au(), safeText(online.func_146103_bH().getName(), 64, "Player")));
        }
        // Sorting by name, then UUID, gives a total order, so identical rosters compare equal
        // index by index.
        Collections.sort(refreshed, new Comparator<OnlinePlayerEntry>() {
            @Override
            public int compare(OnlinePlayerEntry first, OnlinePlayerEntry second) {
                int byName = first.name.compareToIgnoreCase(second.name);
                return byName != 0 ? byName : first.playerId.compareTo(second.playerId);
            }
        });
        // A first build or a new server counts as a change even if the player list is identical.
        boolean changed = !onlineRosterInitialized || onlineRosterServer != server || !sameOnlineRoster(refreshed);
        if (!changed)
            return false;
        ONLINE_ROSTER.clear();
        ONLINE_ROSTER.addAll(refreshed);
        ONLINE_ROSTER_VIEWS.clear();
        onlineRosterServer = server;
        onlineRosterInitialized = true;
        // Wraps to 1 instead of overflowing to a negative value.
        onlineRosterRevision = onlineRosterRevision == Long.MAX_VALUE ? 1L : onlineRosterRevision + 1L;
        return true;
    }

    /**
     * This comparison is order-sensitive and relies on both lists being sorted the same way.
     */
    private static boolean sameOnlineRoster(List<OnlinePlayerEntry> refreshed) {
        if (ONLINE_ROSTER.size() != refreshed.size())
            return false;
        for (int index = 0; index < refreshed.size(); index++) {
            OnlinePlayerEntry current = ONLINE_ROSTER.get(index);
            OnlinePlayerEntry candidate = refreshed.get(index);
            if (!current.playerId.equals(candidate.playerId) || !current.name.equals(candidate.name))
                return false;
        }
        return true;
    }

    /** Resyncs every online player except the excluded one. */
    private static void broadcastOnlineRoster(MinecraftServer server, @Nullable UUID excludedPlayer) {
        for (ServerPlayerEntity online : server.func_184103_al().func_181057_v()) {
            if (excludedPlayer != null && excludedPlayer.equals(online.func_110124_au()))
                continue;
            syncPlayer(online);
        }
    }

    /**
     * Clearing the initialized flag forces the next onlineRosterView call to rebuild from the
     * server.
     */
    private static void resetOnlineRoster() {
        ONLINE_ROSTER.clear();
        ONLINE_ROSTER_VIEWS.clear();
        onlineRosterServer = null;
        onlineRosterInitialized = false;
        onlineRosterRevision = 0L;
    }

}
