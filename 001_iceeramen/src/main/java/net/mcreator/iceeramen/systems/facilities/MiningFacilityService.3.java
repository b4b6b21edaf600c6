/*
 * Runs server-side runtime state for mining facilities: timed interaction sessions, management
 * sessions, queued creative removals and delivery of raid loot. tickServer drives everything once
 * per tick against one world's clock. It runs due removals, revalidates sessions on short
 * intervals, completes interactions that have waited 40 ticks and refreshes management snapshots.
 * Every 20 ticks it delivers pending raid loot, and every 200 ticks it reconciles the index.
 * Per-player state lives in static maps keyed by player UUID, which are emptied when the world
 * data is quarantined, by cancelPlayer for one player, or by clearRuntime. Raid loot resumes
 * across passes by storing delivered counts in each player's persistent NBT.
 */
package net.mcreator.iceeramen.systems.facilities;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.mcreator.iceeramen.systems.structures.CreativeStructureRemovalService;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.Item;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

public final class MiningFacilityService {
    /**
     * tickServer completes ADMIN_PENDING and FRIENDLY sessions once 40 ticks have passed since
     * startTick. HOSTILE sessions are only revalidated there, never completed.
     */
    private enum InteractionMode { FRIENDLY, ADMIN_PENDING, HOSTILE }

    /**
     * Holds at most one interaction session per player UUID. Every removal path also calls
     * unindexHostileSession or removeInteractionSession.
     */
    private static final Map<UUID, InteractionSession> SESSIONS = new HashMap<>();
    /**
     * These two maps are cleared only by cancelPlayer and clearRuntime, so a quarantine tick
     * leaves them in place.
     */
    private static final Map<UUID, Integer> LAST_INTERACTION_SEQUENCE = new HashMap<>();
    private static final Map<UUID, Long> LAST_INTERACTION_START_TICK = new HashMap<>();
    /**
     * Caches the receipt keys still pending for each player, so the 20-tick delivery pass can
     * avoid a full receipt scan.
     */
    private static final Map<UUID, Set<String>> PENDING_RAID_RECEIPT_KEYS = new HashMap<>();
    /**
     * A player missing from this set gets a full receipt rebuild on their next delivery pass
     * instead of the cached-key path.
     */
    private static final Set<UUID> RAID_RECEIPT_INDEX_READY = new HashSet<>();
    private static final Map<UUID, ManagementSession> MANAGEMENT_SESSIONS = new HashMap<>();
    private static final Map<UUID, PendingCreativeRemoval> PENDING_CREATIVE_REMOVALS = new HashMap<>();
    /**
     * Both alert collections are cleared only by clearRuntime, not by cancelPlayer or by
     * quarantine.
     */
    private static final Map<UUID, OperationalAlertState> OPERATIONAL_ALERTS = new HashMap<>();
    private static final Set<String> HALF_HEALTH_ALERTS = new HashSet<>();

    /**
     * A removal request queued per player UUID. processPendingCreativeRemovals runs it on the
     * first tick where now is at least validateAtTick.
     */
    private static final class PendingCreativeRemoval {
        private final UUID claimedFacilityId;
        private final BlockPos claimedRoot;
        private final long validateAtTick;

        private PendingCreativeRemoval(UUID claimedFacilityId, BlockPos claimedRoot,
                                       long validateAtTick) {
            this.claimedFacilityId = claimedFacilityId;
            // The root is passed through func_185334_h before storage, and a null root throws
            // here.
            this.claimedRoot = claimedRoot.func_185334_h();
            this.validateAtTick = validateAtTick;
        }
    }

    /**
     * Only message is read in the shown code; tickServer shows it to the player after a friendly
     * collection completes.
     */
    private static final class CollectionResult {
        private final String message;
        private final long amount;
        private final boolean mutated;

        private CollectionResult(String message, long amount, boolean mutated) {
            this.message = message;
            this.amount = amount;
            this.mutated = mutated;
        }

        private static CollectionResult collected(String message, long amount) {
            // Negative amounts are clamped, so collected("...", -5) records 0 and still counts as
            // mutated.
            return new CollectionResult(message, Math.max(0L, amount), true);
        }

        private static CollectionResult denied(String message) {
            return new CollectionResult(message, 0L, false);
        }
    }

    public static void creativeRemove(ServerPlayerEntity player,
                                      MiningFacilityWorldData.FacilityIndexEntry entry) {
        // Failures of the player status checks return silently. Every later check instead sends
        // the player a deny message.
        if (player == null || entry == null || !(player.field_70170_p instanceof ServerWorld)
                || !player.func_184812_l_() || player.func_175149_v()
                || !player.func_70089_S()) {
            return;
        }
        ServerWorld world = (ServerWorld) player.field_70170_p;
        if (!World.field_234918_g_.equals(world.func_234923_W_())) {
            deny(player, entry.facilityId,
                    "Mining facilities can only be removed in the Overworld.");
            return;
        }
        MiningFacilityWorldData data = MiningFacilityWorldData.get(world);
        if (data.isQuarantined()) {
            deny(player, entry.facilityId,
                    "Mining facility data is read-only because it uses a newer schema.");
            return;
        }
        // The caller's entry is checked against the entry re-read from world data, so a stale
        // client-side entry cannot remove a facility whose index row has since changed.
        MiningFacilityWorldData.FacilityIndexEntry authoritative = data.get(entry.facilityId);
        if (!matchesFacilityIndexEntry(authoritative, entry)) {
            deny(player, entry.facilityId,
                    "The mining facility index changed before it could be removed.");
            return;
        }
        MiningFacilityTileEntity tile = resolveTile(world, authoritative.facilityId,
                authoritative.rootPos);
        if (tile == null) {
            deny(player, entry.facilityId,
                    "The mining facility root is not safely loaded.");
            return;
        }
        // Pending upgrades, pending repairs and raid receipts each block removal independently, so
        // paid or raided state is settled first.
        if (hasAnyPendingUpgrade(data, entry.facilityId)) {
            deny(player, entry.facilityId,
                    "A paid facility upgrade is still being reconciled; removal is locked.");
            return;
        }
        if (hasAnyPendingRepair(data, entry.facilityId)) {
            deny(player, entry.facilityId,
                    "A paid facility repair is still being reconciled; removal is locked.");
            return;
        }
        // Quarantine is checked a second time because inspecting the pending transactions may put
        // the data into read-only mode.
        if (data.isQuarantined()) {
            deny(player, entry.facilityId,
                    "Mining facility data became read-only while its transactions were inspected.");
            return;
        }
        if (hasUnresolvedRaidReceipt(data, entry.facilityId)) {
            deny(player, entry.facilityId,
                    "A completed raid is still being reconciled; removal is locked.");
            return;
        }
        // Resource and location are read while the tile still exists, because the notification is
        // built after removeFacilityWithoutLoot has run.
        MiningFacilityResource resource = tile.state().getResource();
        String location = facilityLocation(tile);
        if (!removeFacilityWithoutLoot(world, authoritative)) {
            deny(player, entry.facilityId,
                    "The mining facility changed before removal could begin.");
            return;
        }
        // Client views of the facility are invalidated before the removing player gets the notice.
        invalidateFacilityClients(world.func_73046_m(), authoritative.facilityId);
        notifyPlayer(player, authoritative.facilityId,
                "facility_removed:" + authoritative.facilityId, "facility_removed",
                "Mining Facility Removed",
                displayResource(resource) + " facility removed for repositioning.", "info",
                100, location);
    }

    public static void adminRemove(ServerPlayerEntity administrator,
                                   MiningFacilityWorldData.FacilityIndexEntry entry) {
        // Delegates entirely, so an administrator must pass the same player status and dimension
        // checks as a creative remover.
        creativeRemove(administrator, entry);
    }

    public static void tickServer(MinecraftServer server) {
        if (server == null) return;
        ServerWorld world = server.func_71218_a(World.field_234918_g_);
        if (world == null) return;
        // On quarantine all sessions and receipt caches are dropped each tick and nothing else
        // runs. The interaction sequence and start-tick maps and the alert state survive.
        if (MiningFacilityWorldData.get(world).isQuarantined()) {
            clearInteractionSessions();
            MANAGEMENT_SESSIONS.clear();
            PENDING_CREATIVE_REMOVALS.clear();
            PENDING_RAID_RECEIPT_KEYS.clear();
            RAID_RECEIPT_INDEX_READY.clear();
            return;
        }
        long now = world.func_82737_E();
        // Due removals run before any session is revalidated on this tick.
        processPendingCreativeRemovals(server, now);
        Iterator<Map.Entry<UUID, InteractionSession>> iterator =
                SESSIONS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, InteractionSession> row = iterator.next();
            ServerPlayerEntity player = server.func_184103_al().func_177451_a(row.getKey());
            InteractionSession session = row.getValue();
            // A stale heartbeat ends the session: with a heartbeat at tick 100, the session is
            // dropped at now 116 (16 > 15) and kept at now 115.
            if (player == null || !isEligibleManager(player)
                    || !(player.field_70170_p instanceof ServerWorld)
                    || !World.field_234918_g_.equals(
                    ((ServerWorld) player.field_70170_p).func_234923_W_())
                    || now - session.lastHeartbeatTick > 15L) {
                unindexHostileSession(session);
                iterator.remove();
                continue;
            }
            // && binds tighter than ||, giving two cases. For example, a FRIENDLY, not-completed
            // session started at 200 becomes due at now 240.
            boolean completionDue = session.mode == InteractionMode.ADMIN_PENDING
                    && now - session.startTick >= 40L
                    || session.mode == InteractionMode.FRIENDLY && !session.completed
                    && now - session.startTick >= 40L;
            // Validation runs every 5 ticks, always on a completion tick, and also whenever the
            // clock has moved behind lastValidationTick.
            boolean validationDue = completionDue
                    || now < session.lastValidationTick
                    || now - session.lastValidationTick >= 5L;
            // tile stays null on ticks without validation; completion can only happen on validated
            // ticks, so completion code always has a resolved tile.
            MiningFacilityTileEntity tile = null;
            if (validationDue) {
                tile = resolveTile((ServerWorld) player.field_70170_p,
                        session.facilityId, session.rootPos);
                if (tile == null || !validateReachAndSight(player, tile)
                        || !validateInteractionSessionRelation(player, tile, session,
                        now)) {
                    unindexHostileSession(session);
                    iterator.remove();
                    // Progress is sent after removal, and tile may be null here when the root no
                    // longer resolves.
                    sendSessionProgress(player, tile, session, false, "");
                    continue;
                }
                session.lastValidationTick = now;
            }
            if (!completionDue) continue;
            if (session.mode == InteractionMode.ADMIN_PENDING
                    && now - session.startTick >= 40L) {
                // An empty string from the transition means success; any other text is shown as
                // the failure reason.
                String failure = transitionAdministratorToCapture(player, tile, session,
                        now);
                if (!failure.isEmpty()) {
                    unindexHostileSession(session);
                    iterator.remove();
                    sendSessionProgress(player, tile, session, false, failure);
                    continue;
                }
                sendSessionProgress(player, tile, session, true, "");
            }
            // completed is set before collectOutput, and the session is removed whether collection
            // succeeded or was denied.
            if (session.mode == InteractionMode.FRIENDLY && !session.completed
                    && now - session.startTick >= 40L) {
                session.completed = true;
                CollectionResult collection = collectOutput(player, tile);
                unindexHostileSession(session);
                iterator.remove();
                sendSessionProgress(player, tile, session, false, collection.message);
            }
        }
        Iterator<Map.Entry<UUID, ManagementSession>> managementIterator =
                MANAGEMENT_SESSIONS.entrySet().iterator();
        while (managementIterator.hasNext()) {
            Map.Entry<UUID, ManagementSession> row = managementIterator.next();
            ServerPlayerEntity player = server.func_184103_al().func_177451_a(row.getKey());
            ManagementSession session = row.getValue();
            if (player == null || !isEligibleManager(player)
                    || !(player.field_70170_p instanceof ServerWorld)
                    || !World.field_234918_g_.equals(
                    ((ServerWorld) player.field_70170_p).func_234923_W_())) {
                managementIterator.remove();
                continue;
            }
            // An expired session is removed first, then gets a final snapshot only if its root
            // still resolves.
            if (session.isExpired(now)) {
                managementIterator.remove();
                MiningFacilityTileEntity expiredTile = resolveTile((ServerWorld) player.field_70170_p,
                        session.facilityId, session.rootPos);
                if (expiredTile != null) {
                    sendSnapshot(player, expiredTile, false);
                }
                continue;
            }
            // Snapshot ticks are spread across sessions by the session id.
            boolean snapshotDue = isScheduledTick(now,
                    session.managementSessionId.getMostSignificantBits()
                            ^ session.managementSessionId.getLeastSignificantBits(),
                    20);
            // Even between scheduled 20-tick snapshots, reach, ownership and raid lock are
            // rechecked at least every 5 ticks.
            boolean validationDue = snapshotDue || now < session.lastValidationTick
                    || now - session.lastValidationTick
                    >= 5L;
            if (!validationDue) continue;
            MiningFacilityTileEntity tile = resolveTile((ServerWorld) player.field_70170_p,
                    session.facilityId, session.rootPos);
            // The session survives only if the tile resolves, the player is in reach and sight,
            // and either owns the facility or may assign villages. The raid phase must also not
            // lock management.
            if (tile == null || !validateReachAndSight(player, tile)
                    || !(MiningFacilityOwnership.isOwnedBy(player, tile.state())
                    || MiningFacilityVillageAccess.canAssignVillage(player))
                    || tile.state().getRaidState().getPhase().locksManagement()) {
                managementIterator.remove();
                if (tile != null) sendSnapshot(player, tile, false);
                continue;
            }
            session.lastValidationTick = now;
            if (snapshotDue) {
                sendSnapshot(player, tile, false);
            }
        }
        // Loot delivery covers every player in the server's player list, not just players with
        // sessions.
        if (now % 20L == 0L) {
            for (ServerPlayerEntity player : server.func_184103_al().func_181057_v()) {
                deliverPendingQueuedLoot(player);
            }
        }
        if (now % 200L == 0L) reconcileIndex(world);
    }

    private static void processPendingCreativeRemovals(MinecraftServer server, long now) {
        // Due requests are first moved out of the pending map, then executed after iteration ends.
        // Execution therefore never runs while PENDING_CREATIVE_REMOVALS is being iterated, and a
        // due request is never retried.
        Map<UUID, PendingCreativeRemoval> due = new LinkedHashMap<>();
        Iterator<Map.Entry<UUID, PendingCreativeRemoval>> iterator =
                PENDING_CREATIVE_REMOVALS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, PendingCreativeRemoval> row = iterator.next();
            PendingCreativeRemoval request = row.getValue();
            if (now < request.validateAtTick) continue;
            due.put(row.getKey(), request);
            iterator.remove();
        }
        for (Map.Entry<UUID, PendingCreativeRemoval> row : due.entrySet()) {
            PendingCreativeRemoval request = row.getValue();
            // player is null when the requester is offline; the request is still handed to
            // executeCreativeRemovalRequest.
            ServerPlayerEntity player = server.func_184103_al().func_177451_a(row.getKey());
            executeCreativeRemovalRequest(player, request);
        }
    }

    /**
     * Clears every per-player entry, including the structure removal service's queue and cached
     * village access. Progress is sent only if an interaction session existed, with a null tile.
     */
    public static void cancelPlayer(ServerPlayerEntity player) {
        if (player == null) return;
        InteractionSession session = removeInteractionSession(player.func_110124_au());
        MANAGEMENT_SESSIONS.remove(player.func_110124_au());
        PENDING_CREATIVE_REMOVALS.remove(player.func_110124_au());
        CreativeStructureRemovalService.cancelPlayer(player.func_110124_au());
        LAST_INTERACTION_SEQUENCE.remove(player.func_110124_au());
        LAST_INTERACTION_START_TICK.remove(player.func_110124_au());
        PENDING_RAID_RECEIPT_KEYS.remove(player.func_110124_au());
        RAID_RECEIPT_INDEX_READY.remove(player.func_110124_au());
        if (session != null) {
            sendSessionProgress(player, null, session, false, "");
        }
        MiningFacilityVillageAccess.invalidate(player.func_110124_au());
    }

    /**
     * Unlike the quarantine path in tickServer, this also clears the sequence, start-tick and
     * alert state.
     */
    public static void clearRuntime() {
        clearInteractionSessions();
        LAST_INTERACTION_SEQUENCE.clear();
        LAST_INTERACTION_START_TICK.clear();
        PENDING_RAID_RECEIPT_KEYS.clear();
        RAID_RECEIPT_INDEX_READY.clear();
        MANAGEMENT_SESSIONS.clear();
        PENDING_CREATIVE_REMOVALS.clear();
        OPERATIONAL_ALERTS.clear();
        HALF_HEALTH_ALERTS.clear();
        MiningFacilityVillageAccess.clear();
    }

    /**
     * Delivers every raid receipt that names the player, rebuilding the
     * pending receipt index for that player.
     */
    public static void deliverQueuedLoot(ServerPlayerEntity player) {
        // Always takes the full rebuild path, ignoring the cached pending keys, and does nothing
        // while the data is quarantined.
        if (player == null || !(player.field_70170_p instanceof ServerWorld)) {
            return;
        }
        MiningFacilityWorldData data = MiningFacilityWorldData.get((ServerWorld) player.field_70170_p);
        if (data.isQuarantined()) {
            return;
        }
        deliverRaidReceiptLoot(player, data, true);
    }

    private static void deliverPendingQueuedLoot(ServerPlayerEntity player) {
        if (player == null || !(player.field_70170_p instanceof ServerWorld)) {
            return;
        }
        UUID playerId = player.func_110124_au();
        MiningFacilityWorldData data = MiningFacilityWorldData.get((ServerWorld) player.field_70170_p);
        if (data.isQuarantined()) {
            return;
        }
        // A player without a built index gets a full rebuild. Otherwise an empty cached key set
        // returns early, so idle players cost no receipt lookups.
        if (!RAID_RECEIPT_INDEX_READY.contains(playerId)) {
            deliverRaidReceiptLoot(player, data, true);
            return;
        }
        Set<String> pending = PENDING_RAID_RECEIPT_KEYS.get(playerId);
        if (pending == null || pending.isEmpty()) {
            return;
        }
        deliverRaidReceiptLoot(player, data, false);
    }

    private static void deliverRaidReceiptLoot(ServerPlayerEntity player, MiningFacilityWorldData data,
                                               boolean rebuildPendingIndex) {
        UUID playerId = player.func_110124_au();
        Map<String, CompoundNBT> receipts;
        // Receipts are fetched, reconciled, then fetched again, so the loop sees each receipt as
        // it stands after reconcileRaidRecipientsForLogin.
        if (rebuildPendingIndex) {
            receipts = data.receiptsForRecipient(playerId, "facility_raid:");
            reconcileRaidRecipientsForLogin(player, data, receipts);
            receipts = data.receiptsForRecipient(playerId, "facility_raid:");
        } else {
            receipts = pendingRaidReceipts(data, playerId);
            reconcileRaidRecipientsForLogin(player, data, receipts);
            receipts = pendingRaidReceipts(data, playerId);
        }
        // No receipts left records an empty pending set, so later 20-tick passes stop early in
        // deliverPendingQueuedLoot.
        if (receipts.isEmpty()) {
            rememberPendingRaidReceipts(playerId, Collections.emptySet());
            return;
        }
        // Per-receipt delivery progress is kept in the player's persistent data under the receipt
        // key, so partial deliveries resume across passes and sessions.
        CompoundNBT progressRoot =
                player.getPersistentData().func_74775_l("IceeRamenFacilityRaidLootProgress");
        boolean playerDataChanged = false;
        for (Map.Entry<String, CompoundNBT> entry : receipts.entrySet()) {
            CompoundNBT receipt = entry.getValue();
            // An invalid receipt is quarantined and ends the loop. Progress for receipts already
            // handled in this pass is still written back below.
            if (!MiningFacilityReceiptValidator.isValid(entry.getKey(), receipt)) {
                data.quarantineReceipt(entry.getKey());
                break;
            }
            // Receipts not yet domain-resolved and recipient-validated are skipped without
            // touching their progress.
            if (!receipt.func_74767_n("DomainResolved") || !receipt.func_74767_n("RecipientValidated")) {
                continue;
            }
            CompoundNBT progress = progressRoot.func_74775_l(entry.getKey());
            long outputTotal = Math.max(0L, receipt.func_74763_f("StolenOutput"));
            int fuelTotal = Math.max(0, receipt.func_74762_e("StolenFuel"));
            // Stored progress is clamped into 0..total: with StolenOutput 64, a stored
            // OutputDelivered of 80 reads as 64 and a stored -3 reads as 0.
            long outputDelivered = Math.min(outputTotal, Math.max(0L, progress.func_74763_f("OutputDelivered")));
            int fuelDelivered = Math.min(fuelTotal, Math.max(0, progress.func_74762_e("FuelDelivered")));
            boolean wasComplete = progress.func_74767_n("Complete");
            boolean wasNotified = progress.func_74767_n("Notified");
            if (wasComplete && wasNotified && outputDelivered >= outputTotal
                    && fuelDelivered >= fuelTotal) {
                continue;
            }
            // The raw unclamped values are kept so that clamping alone counts as a change and gets
            // written back.
            long priorOutputDelivered = progress.func_74763_f("OutputDelivered");
            int priorFuelDelivered = progress.func_74762_e("FuelDelivered");
            MiningFacilityResource resource;
            try { resource = MiningFacilityResource.fromSerializedName(receipt.func_74779_i("Resource")); }
            catch (IllegalArgumentException exception) { continue; }
            Item outputItem = MiningFacilityInventory.resolve(resource.getOutputItemId());
            if (outputItem == null) {
                continue;
            }
            // Only the remainder is requested: with total 64 and 20 already delivered, up to 44
            // units are inserted, and the count actually inserted is added.
            outputDelivered += insertReceiptUnits(player, outputItem, outputTotal - outputDelivered);
            if (resource.requiresChakraUpkeep()) {
                fuelDelivered += (int) insertReceiptUnits(player, MiningFacilityContent.CHAKRA_ORE,
                        fuelTotal - fuelDelivered);
            } else {
                // Resources without chakra upkeep carry no fuel payout, so fuel is marked fully
                // delivered without inserting anything.
                fuelDelivered = fuelTotal;
            }
            progress.func_74772_a("OutputDelivered", outputDelivered);
            progress.func_74768_a("FuelDelivered", fuelDelivered);
            boolean complete = outputDelivered >= outputTotal && fuelDelivered >= fuelTotal;
            progress.func_74757_a("Complete", complete);
            // The notification fires only on the first pass for a receipt, even if delivery is
            // still partial; later passes deliver the rest silently.
            boolean notify = !wasNotified;
            progress.func_74757_a("Notified", true);
            boolean changed = priorOutputDelivered != outputDelivered || priorFuelDelivered != fuelDelivered
                    || wasComplete != complete || !wasNotified;
            // Progress is stored back under the receipt key only when a count, the completion flag
            // or the notified flag changed.
            if (changed) {
                progressRoot.func_218657_a(entry.getKey(), progress);
                playerDataChanged = true;
            }
            if (notify) {
                String message = "Secured " + outputTotal + " " + producedResourceName(resource);
                if (resource.requiresChakraUpkeep()) {
                    message += " and " + fuelTotal + " Chakra Ore from the upkeep buffer.";
                } else {
                    message += " from facility storage.";
                }
                if (!complete) message += " Inventory overflow remains secured.";
                notifyPlayer(player, receipt.func_186855_b("Facility")
                                ? receipt.func_186857_a("Facility") : null,
                        entry.getKey(), "raid_loot", "Raid Loot Secured", message, "success", 160,
                        receipt.func_74779_i("Location"));
            }
        }
        // Player data is written back once after the loop, and only when the player's server
        // reference is non-null.
        if (playerDataChanged && player.func_184102_h() != null) {
            player.getPersistentData().func_218657_a("IceeRamenFacilityRaidLootProgress",
                    progressRoot);
            player.func_184102_h().func_184103_al().func_72389_g();
        }
        // The pending set is recomputed from this pass's receipts and updated progress, replacing
        // the previous cache.
        rememberPendingRaidReceipts(playerId, selectPendingRaidReceiptKeys(receipts, progressRoot));
    }

    private static Map<String, CompoundNBT> pendingRaidReceipts(MiningFacilityWorldData data, UUID playerId) {
        // Rebuilds receipts from the cached keys alone. A key is kept only if it has the
        // facility_raid: prefix, still exists in world data and still names this player as
        // Recipient.
        Set<String> keys = PENDING_RAID_RECEIPT_KEYS.get(playerId);
        if (keys == null || keys.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<String, CompoundNBT> receipts = new LinkedHashMap<>();
        for (String key : keys) {
            if (key == null || !key.startsWith("facility_raid:")) {
                continue;
            }
            CompoundNBT receipt = data.receipt(key);
            if (receipt != null && receipt.func_186855_b("Recipient")
                    && playerId.equals(receipt.func_186857_a("Recipient"))) {
                receipts.put(key, receipt);
            }
        }
        return receipts;
    }

}
