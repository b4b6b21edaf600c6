/*
 * Runs the server side of a seed shop. A player opens a session with a nearby merchant entity,
 * then sends numbered actions that are validated, rate limited and answered with NBT snapshots of
 * offers, balance and the action's result. open stores one Session per player UUID in a static
 * map. handleAction checks each request against that session's id, merchant, nonce, revision and
 * catalog hash before dispatching to purchase, and buildSnapshot renders the reply using a
 * per-session offer cache. Purchases debit Ryo through the economy service before inserting items,
 * deliverPending can insert a recorded delivery later, and tick, cancelPlayer,
 * terminatePlayerSession and clearRuntime remove session state.
 */
package net.mcreator.iceeramen.systems.market;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.economy.BossDropEconomyService;
import net.mcreator.iceeramen.systems.economy.EconomyLedger;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

public final class SeedMarketService {

    /**
     * Version tag written into every debit's delivery record and required again by matches and
     * deliverPending; a record carrying any other value is never delivered here.
     */
    public static final int DELIVERY_SCHEMA = 1;
    private static final int SNAPSHOT_SCHEMA = 1;
    private static final int MAX_COMPATIBILITY_MESSAGE_LENGTH = 192;
    /**
     * Squared distance, so the reach limit is 5 blocks (5 * 5 = 25).
     */
    private static final double MAX_INTERACTION_DISTANCE_SQ = 25.0D;
    /**
     * 1200 ticks, one minute at 20 ticks per second, measured from the last accepted action or the
     * open.
     */
    private static final long SESSION_IDLE_TIMEOUT_TICKS = 20L * 60L;
    private static final long ACTION_RATE_LIMIT_TICKS = 2L;
    private static final long SNAPSHOT_REQUEST_RATE_LIMIT_TICKS = 10L;
    private static final long OPEN_RATE_LIMIT_TICKS = 20L;
    /**
     * Active sessions keyed by player UUID; a player holds at most one, and opening again replaces
     * it. Plain HashMaps with no locking.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    /**
     * Tick of each player's last open attempt, kept after a session ends so reopening stays
     * throttled; removed only by cancelPlayer, terminatePlayerSession and clearRuntime.
     */
    private static final Map<UUID, Long> LAST_OPEN_TICKS = new HashMap<>();

    private SeedMarketService() {
    }

    /**
     * Entry point for client market packets. OPEN skips the session checks; any other action must
     * name the player's current session and merchant, pass both throttles, keep the player in
     * reach and carry a nonce above the last accepted one before it is answered with a snapshot
     * whose revision the client must echo next time.
     */
    public static void handleAction(ServerPlayerEntity player,
            SeedMarketNetwork.Action action,
            int merchantEntityId,
            UUID sessionId,
            long clientRevision,
            int nonce,
            String requestedCatalogHash,
            String offerId) {
        if (player == null || action == null || merchantEntityId < 0) {
            return;
        }
        if (action == SeedMarketNetwork.Action.OPEN) {
            open(player, merchantEntityId);
            return;
        }
        // Nonces outside 1..1,000,000,000 are dropped silently; zero can never be accepted because
        // a new session starts with lastNonce 0.
        if (sessionId == null || nonce <= 0 || nonce > 1_000_000_000) {
            return;
        }

        Session session = SESSIONS.get(player.func_110124_au());
        if (session == null || !session.sessionId.equals(sessionId) || session.merchantEntityId != merchantEntityId) {
            return;
        }
        // The two-argument remove drops the mapping only while it still holds this exact session
        // object.
        if (action == SeedMarketNetwork.Action.CLOSE) {
            SESSIONS.remove(player.func_110124_au(), session);
            return;
        }

        long currentTick = player.field_70170_p.func_82737_E();
        // Both throttles run before the nonce check, and lastPacketTick is updated even when the
        // second check drops the packet, so the 10-tick window governs accepted actions: after an
        // accept at tick 100, a packet at 105 is dropped (105 - 100 < 10) but resets
        // lastPacketTick, and one at 110 passes both (110 - 105 = 5, 110 - 100 = 10).
        long packetElapsed = currentTick - session.lastPacketTick;
        if (packetElapsed < ACTION_RATE_LIMIT_TICKS) {
            return;
        }
        session.lastPacketTick = currentTick;
        if (currentTick - session.lastSnapshotRequestTick < SNAPSHOT_REQUEST_RATE_LIMIT_TICKS) {
            // Throttled requests return without advancing the revision.
            return;
        }
        session.lastSnapshotRequestTick = currentTick;

        // resolveMerchant returns null when the merchant is gone, replaced or moved, and
        // validateAccess then fails, so each of those ends the session with the out-of-range
        // terminal snapshot.
        SeedMerchantEntity merchant = resolveMerchant(player, session);
        if (!validateAccess(player, merchant, false)) {
            terminate(player, session, "You moved out of range of the Seed Merchant.");
            return;
        }
        // A replayed or reordered nonce gets the current snapshot with a rejection, but neither
        // the revision nor the activity time changes, so the client's view stays valid.
        if (nonce <= session.lastNonce) {
            SeedMarketNetwork.sendSnapshot(player, buildSnapshot(player, session,
                    Result.rejected(nonce, "That market request was already processed.")), false);
            return;
        }
        session.lastNonce = nonce;
        session.lastActivityTick = currentTick;

        // Order matters: a catalog reload wins over a stale client revision or hash, which wins
        // over the action itself, and every branch then increments the revision so the client must
        // resync from the snapshot it receives.
        SeedMarketCatalog.Snapshot catalog = SeedMarketCatalog.snapshot();
        Result result;
        if (!session.catalogHash.equals(catalog.getRevision())) {
            session.catalogHash = catalog.getRevision();
            result = Result.rejected(nonce, "The seed catalog reloaded; the latest offers were restored.");
        } else if (clientRevision != session.revision || !session.catalogHash.equals(requestedCatalogHash)) {
            result = Result.rejected(nonce, "The market view changed; the latest offers were restored.");
        } else if (action == SeedMarketNetwork.Action.REFRESH) {
            result = Result.success(nonce, "Seed inventory refreshed.");
        } else if (action == SeedMarketNetwork.Action.PURCHASE) {
            result = purchase(player, session, catalog, nonce, offerId);
        } else {
            result = Result.rejected(nonce, "Unsupported market action.");
        }
        session.revision++;
        SeedMarketNetwork.sendSnapshot(player, buildSnapshot(player, session, result), false);
    }

    /**
     * Opens a new session after a 20-tick per-player throttle; the open tick is recorded before
     * the merchant is looked up, so failed attempts are throttled too. Unlike actions, opening
     * also requires the merchant to be the first entity the player's look ray hits.
     */
    private static void open(ServerPlayerEntity player, int merchantEntityId) {
        if (player == null || !(player.field_70170_p instanceof ServerWorld)) {
            return;
        }
        long currentTick = player.field_70170_p.func_82737_E();
        Long lastOpen = LAST_OPEN_TICKS.get(player.func_110124_au());
        if (lastOpen != null && currentTick - lastOpen.longValue() < OPEN_RATE_LIMIT_TICKS) {
            return;
        }
        LAST_OPEN_TICKS.put(player.func_110124_au(), currentTick);

        Entity resolved = player.field_70170_p.func_73045_a(merchantEntityId);
        if (!(resolved instanceof SeedMerchantEntity)) {
            return;
        }
        SeedMerchantEntity merchant = (SeedMerchantEntity) resolved;
        if (!validateAccess(player, merchant, true)) {
            return;
        }

        Vector3d anchor = merchant.getAnchorPosition();
        SeedMarketCatalog.Snapshot catalog = SeedMarketCatalog.snapshot();
        // The anchor, entity id, UUID and dimension captured here are what resolveMerchant later
        // requires to stay unchanged for the session to remain usable.
        Session session = new Session(UUID.randomUUID(), merchant.func_110124_au(),
                merchant.func_145782_y(), dimensionId(player.field_70170_p), anchor,
                catalog.getRevision(), currentTick);
        SESSIONS.put(player.func_110124_au(), session);
        SeedMarketNetwork.sendSnapshot(player, buildSnapshot(player, session, null), true);
    }

    /**
     * Validates the offer, balance and inventory space, then debits and delivers. Every return
     * before the debit call leaves Ryo untouched; after it, none of the rejection paths in this
     * method refund the debit.
     */
    private static Result purchase(ServerPlayerEntity player, Session session,
            SeedMarketCatalog.Snapshot catalog, int nonce, String offerId) {
        if (!catalog.isIntegrationAvailable()) {
            return Result.rejected(nonce, compatibilityMessage(catalog));
        }
        SeedMarketOffer offer = catalog.findEnabled(offerId);
        if (offer == null) {
            return Result.rejected(nonce, "That seed pack is unavailable.");
        }
        // The item is rebuilt from current registries and must still match the offer's id and
        // count exactly, and the price must be positive, before anything is charged.
        ItemStack output = SeedMarketCatalog.createCurrentOutput(offer);
        ResourceLocation registryId = output.func_190926_b() ? null : output.func_77973_b().getRegistryName();
        if (output.func_190926_b() || registryId == null || !registryId.equals(offer.getItemId())
                || output.func_190916_E() != offer.getCount() || offer.getRyoPrice() <= 0L) {
            return Result.rejected(nonce, "That seed item could not be resolved safely. No Ryo was charged.");
        }
        long balance = BossDropEconomyService.getRyo(player);
        if (balance < offer.getRyoPrice()) {
            return Result.rejected(nonce, "You do not have enough available Ryo.");
        }
        // The insertion plan is computed before payment so a full inventory is rejected without a
        // charge; it is applied only after the debit succeeds.
        SeedMarketInventory.InsertionPlan plan = SeedMarketInventory.plan(player.field_71071_by, output);
        if (!plan.isValid()) {
            return Result.rejected(nonce, "Your inventory cannot fit the complete seed pack.");
        }

        BossDropEconomyService.MarketPurchaseRyoDebitResult debit =
                BossDropEconomyService.debitMarketPurchaseRyo(player, session.sessionId, nonce,
                        DELIVERY_SCHEMA, registryId.toString(), output.func_190916_E(), offer.getRyoPrice());
        if (!debit.isSuccessful() || debit.getReceipt() == null || debit.getDelivery() == null) {
            return Result.rejected(nonce, debit.getMessage().isEmpty()
                    ? "The Ryo debit was rejected safely." : debit.getMessage());
        }
        String receiptKey = debit.getReceiptKey();
        // The receipt status picks the path: "complete" reports an earlier success, only
        // "pending_delivery" may continue, and an already marked delivery also counts as success
        // so the items are not given twice.
        if ("complete".equals(debit.getReceipt().getStatus())) {
            return Result.success(nonce, "This seed pack purchase was already completed.");
        }
        if (!"pending_delivery".equals(debit.getReceipt().getStatus())) {
            return Result.rejected(nonce, "Payment delivery is not in a deliverable state.");
        }
        if (BossDropEconomyService.isMarketDeliveryMarked(player, receiptKey)) {
            return Result.success(nonce, "This seed pack was already delivered.");
        }
        EconomyLedger.MarketDeliveryDescriptor delivery = debit.getDelivery();
        // A delivery record that disagrees with the resolved item or count is not delivered; the
        // result is a rejection with the receipt left unmarked.
        if (!matches(delivery, registryId, output.func_190916_E())) {
            return Result.rejected(nonce, "Payment is safely pending because its delivery record did not match.");
        }
        // apply returning false means the inventory no longer matches the plan; the receipt stays
        // unmarked.
        if (!plan.apply(player.field_71071_by)) {
            return Result.rejected(nonce, "Payment is safely pending; inventory changed before delivery.");
        }
        // If the ledger cannot record the delivery, the inserted items are rolled back so the
        // player does not keep goods for an unconfirmed receipt; the message reports whether that
        // rollback succeeded, and the inventory is synced on both paths.
        if (!BossDropEconomyService.markMarketDeliveryApplied(player, receiptKey)) {
            boolean rolledBack = plan.rollback(player.field_71071_by);
            synchronizeInventory(player);
            return Result.rejected(nonce, rolledBack
                    ? "Delivery confirmation was unavailable; the pack was restored to pending."
                    : "Delivery confirmation failed safely; administrator review is required.");
        }
        synchronizeInventory(player);
        return Result.success(nonce, "Purchased " + output.func_190916_E() + " "
                + output.func_200301_q().getString() + ".");
    }

    /**
     * Matches only with the current schema, the exact registry id string and the exact count; a
     * null record or null expected item never matches.
     */
    private static boolean matches(EconomyLedger.MarketDeliveryDescriptor delivery,
            ResourceLocation expectedItem, int expectedCount) {
        return delivery != null && delivery.getSchemaVersion() == DELIVERY_SCHEMA
                && expectedItem != null && expectedItem.toString().equals(delivery.getItemRegistryId())
                && delivery.getItemCount() == expectedCount;
    }

    /**
     * Builds a full snapshot from the header, the clamped balance, the offer rows and, when given,
     * the action result; result is null only for the first snapshot after open.
     */
    private static CompoundNBT buildSnapshot(ServerPlayerEntity player, Session session, @Nullable Result result) {
        // A reload may have published a newer catalog since the session was created.
        SeedMarketCatalog.Snapshot catalog = SeedMarketCatalog.snapshot();
        if (!session.catalogHash.equals(catalog.getRevision())) {
            session.catalogHash = catalog.getRevision();
        }
        CompoundNBT root = snapshotHeader(session, catalog);
        // Negative balances are shown as 0, and that clamped value replaces the header's
        // placeholder and also drives the affordable flags and the cache key.
        long balance = Math.max(0L, BossDropEconomyService.getRyo(player));
        root.func_74772_a("ryo", balance);

        MarketInventorySummary inventory = MarketInventorySummary.seed(player.field_71071_by);
        ListNBT offers = cachedOffers(session, catalog, inventory, balance);
        // Replaces the empty placeholder list written by snapshotHeader.
        root.func_218657_a("offers", offers);

        if (result != null) {
            root.func_74757_a("has_result", true);
            root.func_74768_a("result_nonce", result.nonce);
            root.func_74778_a("result_status", result.success ? "success" : "rejected");
            root.func_74778_a("result_message", result.message);
        }
        return root;
    }

    /**
     * Reuses the previous ListNBT when catalog revision, availability, balance and the inventory's
     * display state are unchanged, so repeated refreshes skip rebuilding every row; the cached
     * list object itself goes into each snapshot.
     */
    private static ListNBT cachedOffers(Session session, SeedMarketCatalog.Snapshot catalog,
            MarketInventorySummary inventory, long balance) {
        OfferPayloadCache cached = session.offerPayloadCache;
        if (cached != null && cached.matches(catalog.getRevision(), catalog.isIntegrationAvailable(), inventory, balance)) {
            return cached.offers;
        }
        ListNBT offers = new ListNBT();
        // With integration unavailable the list stays empty, and that empty list is cached as
        // well.
        if (catalog.isIntegrationAvailable()) {
            for (SeedMarketOffer offer : catalog.getEnabledOffers()) {
                ItemStack output = SeedMarketCatalog.createCurrentOutput(offer);
                // Offers whose item does not resolve to a stack are left out of the list.
                if (output.func_190926_b()) {
                    continue;
                }
                CompoundNBT entry = new CompoundNBT();
                entry.func_74778_a("id", offer.getId());
                entry.func_74778_a("item", offer.getItemId().toString());
                entry.func_74768_a("count", offer.getCount());
                entry.func_74772_a("ryo", offer.getRyoPrice());
                entry.func_74778_a("category", offer.getCategory());
                entry.func_74768_a("sort", offer.getSortOrder());
                // Owned counts are capped at 1,000,000,000 before being written.
                entry.func_74772_a("owned", Math.min(1000000000L,
                        inventory.owned(output.func_77973_b())));
                entry.func_74757_a("fits", inventory.canFitClean(output, output.func_190916_E()));
                entry.func_74757_a("affordable", balance >= offer.getRyoPrice());
                offers.add(entry);
            }
        }
        session.offerPayloadCache = new OfferPayloadCache(catalog.getRevision(),
                catalog.isIntegrationAvailable(), inventory, balance, offers);
        return offers;
    }

    /**
     * Fields shared by live and terminal snapshots. ryo and offers are placeholders (0 and an
     * empty list) that only buildSnapshot replaces, so terminal snapshots carry neither a balance
     * nor offers.
     */
    private static CompoundNBT snapshotHeader(Session session, SeedMarketCatalog.Snapshot catalog) {
        CompoundNBT root = new CompoundNBT();
        root.func_74768_a("schema", SNAPSHOT_SCHEMA);
        root.func_186854_a("session_id", session.sessionId);
        root.func_186854_a("merchant_id", session.merchantId);
        root.func_74768_a("merchant_entity_id", session.merchantEntityId);
        root.func_74778_a("dimension", session.dimensionId);
        root.func_74772_a("revision", session.revision);
        root.func_74778_a("catalog_hash", catalog.getRevision());
        root.func_74772_a("ryo", 0L);
        root.func_74757_a("integration_available", catalog.isIntegrationAvailable());
        root.func_74778_a("compatibility_status", catalog.getCompatibilityState().name().toLowerCase(Locale.ROOT));
        root.func_74778_a("integration_message", compatibilityMessage(catalog));
        root.func_218657_a("offers", new ListNBT());
        return root;
    }

    /**
     * Maps the compatibility state to player-facing text, treating a null catalog as
     * CATALOG_INVALID with zero issues. An invalid catalog with 3 diagnostics and integration
     * still available yields "The Seed Market offer catalog is invalid (3 issues). Verified offers
     * remain active. Check the server log and correct the datapack."; with 1 diagnostic it reads
     * "(1 issue)". States without a case give an empty message.
     */
    private static String compatibilityMessage(SeedMarketCatalog.Snapshot catalog) {
        SeedMarketCatalog.CompatibilityState state = catalog == null
                ? SeedMarketCatalog.CompatibilityState.CATALOG_INVALID : catalog.getCompatibilityState();
        String message;
        switch (state) {
            case MOD_NOT_LOADED:
                message = "Pam's HarvestCraft 2 Crops is not loaded. Install a Minecraft 1.16.5-compatible build on the server and restart.";
                break;
            case WAITING_FOR_TAGS:
                message = "Server planting tags are not ready. Reopen the market after tag loading completes.";
                break;
            case NO_REGISTERED_SEEDS:
                message = "The loaded crop mod registered no supported seed items. Verify that its build supports Minecraft 1.16.5.";
                break;
            case MISSING_REGISTRY_ITEMS:
                message = "Some Seed Market catalog items are missing from this server's registry; only verified offers are shown.";
                break;
            case SEED_TAG_INCOMPLETE:
                message = "Some catalog items are missing from their required Forge planting tags; only verified offers can be purchased.";
                break;
            case CATALOG_INVALID:
                int issueCount = catalog == null ? 0 : catalog.getCompatibilityDiagnostics().size();
                message = "The Seed Market offer catalog is invalid"
                        + (issueCount > 0 ? " (" + issueCount + " issue" + (issueCount == 1 ? "" : "s") + ")" : "")
                        + ". " + (catalog != null && catalog.isIntegrationAvailable()
                                ? "Verified offers remain active. " : "") + "Check the server log and correct the datapack.";
                break;
            default:
                message = "";
                break;
        }
        // Truncate to the maximum message length.
        return message.length() <= MAX_COMPATIBILITY_MESSAGE_LENGTH
                ? message : message.substring(0, MAX_COMPATIBILITY_MESSAGE_LENGTH);
    }

    /**
     * Ends a session from inside handleAction: removes it only while still current, bumps the
     * revision carried in the terminal snapshot, and sends a header-only snapshot flagged
     * terminal. The open throttle entry is kept, unlike in terminatePlayerSession.
     */
    private static void terminate(ServerPlayerEntity player, Session session, String message) {
        SESSIONS.remove(player.func_110124_au(), session);
        session.revision++;
        SeedMarketCatalog.Snapshot catalog = SeedMarketCatalog.snapshot();
        CompoundNBT root = snapshotHeader(session, catalog);
        root.func_74757_a("terminal", true);
        root.func_74778_a("terminal_message", message == null ? "" : message);
        SeedMarketNetwork.sendSnapshot(player, root, false);
    }

    /**
     * Drops the player's session and open throttle without sending anything to the client.
     */
    public static void cancelPlayer(ServerPlayerEntity player) {
        if (player == null) {
            return;
        }
        SESSIONS.remove(player.func_110124_au());
        LAST_OPEN_TICKS.remove(player.func_110124_au());
    }

    /**
     * Explicitly closes a player's seed-market session, increments its revision, and sends a
     * terminal snapshot.
     */
    public static void terminatePlayerSession(ServerPlayerEntity player, String message) {
        // Unlike terminate, the session is removed by key whatever object it holds, and nothing is
        // sent when the player had none.
        if (player == null) {
            return;
        }
        Session session = SESSIONS.remove(player.func_110124_au());
        LAST_OPEN_TICKS.remove(player.func_110124_au());
        if (session == null) {
            return;
        }
        session.revision++;
        SeedMarketCatalog.Snapshot catalog = SeedMarketCatalog.snapshot();
        CompoundNBT root = snapshotHeader(session, catalog);
        root.func_74757_a("terminal", true);
        root.func_74778_a("terminal_message", message == null ? "" : message);
        SeedMarketNetwork.sendSnapshot(player, root, false);
    }

    /**
     * Does its work once every 20 server ticks. Sessions of players no longer found on the server
     * are dropped silently; the rest end with a terminal snapshot when idle past the timeout or
     * when the merchant fails resolveMerchant or validateAccess, which here skips the look-ray
     * test. Removal goes through the iterator so the map can change during the loop.
     */
    public static void tick(MinecraftServer server) {
        if (server == null || server.func_71259_af() % 20 != 0) {
            return;
        }
        Iterator<Map.Entry<UUID, Session>> iterator = SESSIONS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Session> entry = iterator.next();
            ServerPlayerEntity player = server.func_184103_al().func_177451_a(entry.getKey());
            Session session = entry.getValue();
            if (player == null) {
                iterator.remove();
                continue;
            }
            SeedMerchantEntity merchant = resolveMerchant(player, session);
            // Idle time is the player's world tick minus lastActivityTick; with activity at tick
            // 1000, tick 2200 is not yet expired (1200 is not greater than 1200) but tick 2220 is.
            boolean expired = player.field_70170_p.func_82737_E() - session.lastActivityTick
                    > SESSION_IDLE_TIMEOUT_TICKS;
            if (!expired && validateAccess(player, merchant, false)) {
                continue;
            }
            iterator.remove();
            session.revision++;
            CompoundNBT root = snapshotHeader(session, SeedMarketCatalog.snapshot());
            root.func_74757_a("terminal", true);
            root.func_74778_a("terminal_message", expired
                    ? "The Seed Market session expired." : "You moved out of range of the Seed Merchant.");
            SeedMarketNetwork.sendSnapshot(player, root, false);
        }
    }

    /**
     * Has the economy service replay pending seed-market deliveries for this player through
     * deliverPending, then syncs the inventory once if any delivery was applied; loginBoundary is
     * passed through unchanged.
     */
    public static void reconcilePendingDeliveries(ServerPlayerEntity player, boolean loginBoundary) {
        if (player == null) {
            return;
        }
        // A one-element array, because the lambda cannot assign a captured local variable.
        boolean[] inventoryChanged = {false};
        BossDropEconomyService.reconcileMarketDeliveries(player, "seed-market",
                (target, receipt, delivery) -> {
                    boolean applied = deliverPending(target, receipt, delivery);
                    if (applied) {
                        inventoryChanged[0] = true;
                    }
                    return applied;
                }, loginBoundary);
        if (inventoryChanged[0]) {
            synchronizeInventory(player);
        }
    }

    /**
     * Delivers from the stored record alone, without the catalog offer or a new debit. The receipt
     * key must belong to seed-market, the schema must match and the count be positive; the id must
     * parse, be a supported offer item and resolve, and the count must fit in one stack. Returns
     * false unless the whole stack is inserted.
     */
    private static boolean deliverPending(ServerPlayerEntity player, EconomyLedger.ReceiptSnapshot receipt,
            EconomyLedger.MarketDeliveryDescriptor delivery) {
        if (player == null || receipt == null || delivery == null
                || !"seed-market".equals(EconomyLedger.marketSourceFromReceiptKey(receipt.getReceiptKey()))
                || delivery.getSchemaVersion() != DELIVERY_SCHEMA || delivery.getItemCount() <= 0) {
            return false;
        }
        ResourceLocation itemId;
        // A malformed registry id string makes the ResourceLocation constructor throw, which is
        // treated as an undeliverable record.
        try {
            itemId = new ResourceLocation(delivery.getItemRegistryId());
        } catch (RuntimeException invalidId) {
            return false;
        }
        if (!SeedMarketCatalog.isSupportedOfferItemId(itemId)) {
            return false;
        }
        Item item = SeedMarketCatalog.resolveItem(itemId);
        // Counts above the item's maximum stack size are refused, because a single ItemStack is
        // built and inserted whole.
        if (item == null || delivery.getItemCount() > item.func_77639_j()) {
            return false;
        }
        ItemStack output = new ItemStack(item, delivery.getItemCount());
        if (!SeedMarketInventory.insertEntireStack(player.field_71071_by, output)) {
            return false;
        }
        return true;
    }

    /**
     * Package-private delivery hook for shared market reconciliation passes.
     */
    static boolean deliverPendingFromSharedRetry(ServerPlayerEntity player,
            EconomyLedger.ReceiptSnapshot receipt, EconomyLedger.MarketDeliveryDescriptor delivery) {
        // Same checks and insertion as deliverPending; any inventory sync is left to the caller.
        return deliverPending(player, receipt, delivery);
    }

    /**
     * Clears every session and open throttle without notifying any client.
     */
    public static void clearRuntime() {
        SESSIONS.clear();
        LAST_OPEN_TICKS.clear();
    }

    /**
     * Returns the session's merchant only if the player is in the session's dimension, the entity
     * id still names a merchant with the same UUID, and both its anchor and its position lie
     * within 0.001 blocks of the anchor saved at open (squared distance 1e-6); otherwise null.
     */
    @Nullable
    private static SeedMerchantEntity resolveMerchant(ServerPlayerEntity player, Session session) {
        if (player == null || session == null || !session.dimensionId.equals(dimensionId(player.field_70170_p))) {
            return null;
        }
        Entity entity = player.field_70170_p.func_73045_a(session.merchantEntityId);
        if (!(entity instanceof SeedMerchantEntity) || !session.merchantId.equals(entity.func_110124_au())) {
            return null;
        }
        SeedMerchantEntity merchant = (SeedMerchantEntity) entity;
        Vector3d anchor = merchant.getAnchorPosition();
        if (anchor.func_72436_e(session.anchor) > 1.0E-6D
                || merchant.func_213303_ch().func_72436_e(session.anchor) > 1.0E-6D) {
            return null;
        }
        return merchant;
    }

    /**
     * Requires both entities alive and not removed, in the same world, within 5 blocks and in line
     * of sight; the look-ray test runs only when requireNearestLookTarget is set, which open
     * passes and the action and periodic checks do not.
     */
    private static boolean validateAccess(ServerPlayerEntity player, @Nullable SeedMerchantEntity merchant,
            boolean requireNearestLookTarget) {
        if (player == null || merchant == null || !player.func_70089_S() || player.field_70128_L
                || !merchant.func_70089_S() || merchant.field_70128_L
                || player.field_70170_p != merchant.field_70170_p
                || player.func_70068_e(merchant) > MAX_INTERACTION_DISTANCE_SQ
                || !player.func_70685_l(merchant)) {
            return false;
        }
        return !requireNearestLookTarget || nearestLookTarget(player, merchant);
    }

    /**
     * Casts a 5-block ray from the eyes along the look direction, clipped at the first block
     * collider, and returns true only if the merchant is the nearest entity hit before that point;
     * a zero-length look vector returns false.
     */
    private static boolean nearestLookTarget(ServerPlayerEntity player, SeedMerchantEntity merchant) {
        Vector3d eye = player.func_174824_e(1.0F);
        Vector3d direction = player.func_70040_Z();
        if (direction.func_189985_c() < 1.0E-6D) {
            return false;
        }
        Vector3d ray = direction.func_72432_b().func_186678_a(5.0D);
        Vector3d end = eye.func_178787_e(ray);
        BlockRayTraceResult blockHit = player.field_70170_p.func_217299_a(new RayTraceContext(eye, end,
                RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, player));
        // limit and each candidate distance are squared distances from the eye, so they compare
        // directly.
        double limit = blockHit.func_216346_c() == RayTraceResult.Type.MISS
                ? eye.func_72436_e(end) : eye.func_72436_e(blockHit.func_216347_e());
        Entity nearest = null;
        // Candidates come from the player's box swept along the ray and grown by 1 block;
        // spectators and non-collidable entities are skipped.
        AxisAlignedBB search = player.func_174813_aQ().func_216361_a(ray).func_186662_g(1.0D);
        for (Entity candidate : player.field_70170_p.func_175674_a(player, search,
                target -> !target.func_175149_v() && target.func_70067_L())) {
            AxisAlignedBB bounds = candidate.func_174813_aQ().func_186662_g(0.1D);
            // Each candidate box is grown by 0.1, and if the eye is already inside it the hit
            // distance is 0.
            Optional<Vector3d> intersection = bounds.func_72318_a(eye) ? Optional.of(eye)
                    : bounds.func_216365_b(eye, end);
            if (!intersection.isPresent()) {
                continue;
            }
            double distance = eye.func_72436_e(intersection.get());
            // Using <= lets a later candidate at exactly the same distance replace an earlier one.
            if (distance <= limit) {
                limit = distance;
                nearest = candidate;
            }
        }
        return nearest == merchant;
    }

    /**
     * The dimension's registry key as a string, compared against the session's stored dimension.
     */
    private static String dimensionId(World world) {
        return world.func_234923_W_().func_240901_a_().toString();
    }

    /**
     * Sends inventory changes through the player's own container and, when a different one is
     * open, through that one too.
     */
    private static void synchronizeInventory(ServerPlayerEntity player) {
        if (player == null) {
            return;
        }
        try {
            player.field_71069_bz.func_75142_b();
            if (player.field_71070_bA != player.field_71069_bz) {
                player.field_71070_bA.func_75142_b();
            }
        } catch (RuntimeException ignored) {
            // Inventory sync failures are ignored.
        }
    }

    /**
     * Per-player market state: identity fields are fixed at open, while the counters and offer
     * cache change as actions arrive.
     */
    private static final class Session {
        private final UUID sessionId;
        private final UUID merchantId;
        private final int merchantEntityId;
        private final String dimensionId;
        private final Vector3d anchor;
        private String catalogHash;
        /**
         * Starts at 1 and rises on every action that passes the throttles, access check and nonce
         * check, and on termination.
         */
        private long revision = 1L;
        private int lastNonce;
        private long lastPacketTick;
        private long lastSnapshotRequestTick;
        private long lastActivityTick;
        private OfferPayloadCache offerPayloadCache;

        private Session(UUID sessionId, UUID merchantId, int merchantEntityId,
                String dimensionId, Vector3d anchor, String catalogHash, long currentTick) {
            this.sessionId = sessionId;
            this.merchantId = merchantId;
            this.merchantEntityId = merchantEntityId;
            this.dimensionId = dimensionId;
            this.anchor = anchor;
            this.catalogHash = catalogHash;
            // Backdated by both throttle windows so an action in the same tick as the open passes:
            // opening at tick 500, an action at 500 gives 500 - 498 = 2 and 500 - 490 = 10,
            // neither below its limit.
            this.lastPacketTick = currentTick - ACTION_RATE_LIMIT_TICKS;
            this.lastSnapshotRequestTick = currentTick - SNAPSHOT_REQUEST_RATE_LIMIT_TICKS;
            this.lastActivityTick = currentTick;
        }
    }

    /**
     * Stores the rendered offer rows for one display state. The session revision is not part of
     * the cache key.
     */
    private static final class OfferPayloadCache {
        private final String catalogHash;
        private final boolean catalogAvailable;
        private final MarketInventorySummary inventory;
        private final long balance;
        private final ListNBT offers;

        private OfferPayloadCache(String catalogHash, boolean catalogAvailable,
                MarketInventorySummary inventory, long balance, ListNBT offers) {
            this.catalogHash = catalogHash;
            this.catalogAvailable = catalogAvailable;
            this.inventory = inventory;
            this.balance = balance;
            this.offers = offers;
        }

        /**
         * Balance, availability and catalog revision must be exactly equal, while the inventory is
         * compared only by what the rows display.
         */
        private boolean matches(String expectedCatalogHash, boolean expectedCatalogAvailable,
                MarketInventorySummary currentInventory, long currentBalance) {
            return balance == currentBalance && catalogAvailable == expectedCatalogAvailable
                    && catalogHash.equals(expectedCatalogHash)
                    && inventory.hasSameDisplayState(currentInventory);
        }
    }

    /**
     * Outcome of one action, returned to the client with its nonce.
     */
    private static final class Result {
        private final int nonce;
        private final boolean success;
        private final String message;

        private Result(int nonce, boolean success, String message) {
            this.nonce = nonce;
            this.success = success;
            // A null message becomes an empty string, so a result always carries non-null text for
            // the snapshot.
            this.message = message == null ? "" : message;
        }

        private static Result success(int nonce, String message) {
            return new Result(nonce, true, message);
        }

        private static Result rejected(int nonce, String message) {
            return new Result(nonce, false, message);
        }
    }
}
