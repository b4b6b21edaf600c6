package net.mcreator.iceeramen.systems.facilities;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.mcreator.iceeramen.systems.diagnostics.IceeServerDiagnostics;
import net.mcreator.iceeramen.systems.structures.CreativeStructureRemovalService;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.Item;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

public final class MiningFacilityService {
    private static final Map<UUID, InteractionSession> SESSIONS = new HashMap<>();
    private static final Map<UUID, Integer> LAST_INTERACTION_SEQUENCE = new HashMap<>();
    private static final Map<UUID, Long> LAST_INTERACTION_START_TICK = new HashMap<>();
    private static final Map<UUID, Set<String>> PENDING_RAID_RECEIPT_KEYS = new HashMap<>();
    private static final Map<UUID, Set<String>> RAID_LOOT_PERSISTENCE_PENDING = new HashMap<>();
    private static final Set<UUID> RAID_RECEIPT_INDEX_READY = new HashSet<>();
    private static final Map<UUID, ManagementSession> MANAGEMENT_SESSIONS = new HashMap<>();
    private static final Map<UUID, OperationalAlertState> OPERATIONAL_ALERTS = new HashMap<>();
    private static final Set<String> HALF_HEALTH_ALERTS = new HashSet<>();
    private static final Set<UUID> INDEX_RECONCILED_THIS_PROCESS = new HashSet<>();
    private static final Set<UUID> INDEX_RECONCILIATION_FAILURES_AUDITED = new HashSet<>();
    private static final Set<UUID> CLEANUP_INDEX_PERSISTENCE_PENDING = new HashSet<>();
    private static final Set<UUID> STORMSTEEL_CLEANUP_PERSISTED_THIS_PROCESS = new HashSet<>();

    private enum InteractionMode {
        FRIENDLY,
        ADMIN_PENDING,
        HOSTILE
    }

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
            // A negative amount is clamped to 0.
            return new CollectionResult(message, Math.max(0L, amount), true);
        }

        private static CollectionResult denied(String message) {
            return new CollectionResult(message, 0L, false);
        }

        /**
         * Reports mutated as false although the collection was applied. The amount is still kept,
         * clamped at zero, for the diagnostics workload.
         */
        private static CollectionResult indexPersistenceRejected(long amount) {
            return new CollectionResult(
                "The collection was applied, but its recovery snapshot could not be confirmed. "
                    + "Reopen the facility before collecting again.",
                Math.max(0L, amount),
                false
            );
        }
    }

    public static void tickServer(MinecraftServer server) {
        if (server == null) {
            return;
        }
        ServerWorld world = server.func_71218_a(World.field_234918_g_);
        if (world == null) {
            return;
        }
        try (IceeServerDiagnostics.Scope ignored =
                 IceeServerDiagnostics.begin("facility.mine.server_tick",
                     SESSIONS.size() + MANAGEMENT_SESSIONS.size(), world)) {
            // Quarantine is checked before any session work. Returning here also skips queued loot
            // delivery and index reconciliation for this tick.
            if (MiningFacilityWorldData.get(world).isQuarantined()) {
                // Quarantined facility data: drop all runtime sessions and pending receipt state.
                clearInteractionSessions();
                MANAGEMENT_SESSIONS.clear();
                PENDING_RAID_RECEIPT_KEYS.clear();
                RAID_RECEIPT_INDEX_READY.clear();
                return;
            }
            long now = world.func_82737_E();
            for (Iterator<Map.Entry<UUID, InteractionSession>> iterator = SESSIONS.entrySet().iterator();
                 iterator.hasNext(); ) {
                Map.Entry<UUID, InteractionSession> row = iterator.next();
                ServerPlayerEntity player = server.func_184103_al().func_177451_a(row.getKey());
                InteractionSession session = row.getValue();
                // A heartbeat older than 15 ticks ends the session. For example, a last heartbeat
                // at 200 is dropped from tick 216 on.
                if (player == null || !isEligibleManager(player)
                    || !(player.field_70170_p instanceof ServerWorld)
                    || !World.field_234918_g_.equals(player.field_70170_p.func_234923_W_())
                    || now - session.lastHeartbeatTick > 15L) {
                    // Every removal path unindexes the session before dropping it, so no hostile
                    // index entry outlives its session.
                    unindexHostileSession(session);
                    iterator.remove();
                    continue;
                }

                // Both modes finish after a hold of 40 ticks. A completed friendly session is
                // excluded, so its collection runs only once. For example, a session started at
                // tick 100 becomes due at tick 140.
                boolean forcedValidationDue = (session.mode == InteractionMode.ADMIN_PENDING
                    && now - session.startTick >= 40L)
                    || (session.mode == InteractionMode.FRIENDLY && !session.completed
                    && now - session.startTick >= 40L);
                // Validation repeats every 5 ticks. It also runs when now is below
                // lastValidationTick, so a world time that goes backwards cannot hold off the
                // checks.
                boolean validationDue = forcedValidationDue || now < session.lastValidationTick
                    || now - session.lastValidationTick >= 5L;
                MiningFacilityTileEntity tile = null;
                if (validationDue) {
                    tile = resolveTile(
                        (ServerWorld) player.field_70170_p,
                        session.facilityId,
                        session.rootPos
                    );
                    if (tile == null || !validateReachAndSight(player, tile)
                        || !validateInteractionSessionRelation(player, tile, session, now)) {
                        unindexHostileSession(session);
                        iterator.remove();
                        // Progress is sent after removal with success false. The tile may be null
                        // at this point.
                        sendSessionProgress(player, tile, session, false, "");
                        continue;
                    }
                    session.lastValidationTick = now;
                }

                // Only forced-due sessions go further. A plain validation just refreshes
                // lastValidationTick.
                if (!forcedValidationDue) {
                    continue;
                }
                if (session.mode == InteractionMode.ADMIN_PENDING && now - session.startTick >= 40L) {
                    // The tile is non-null here because a forced-due session also counts as
                    // validation-due, so the tile was resolved and checked just above.
                    String failure = transitionAdministratorToCapture(player, tile, session, now);
                    if (!failure.isEmpty()) {
                        unindexHostileSession(session);
                        iterator.remove();
                        sendSessionProgress(player, tile, session, false, failure);
                        continue;
                    }
                    sendSessionProgress(player, tile, session, true, "");
                }
                if (session.mode == InteractionMode.FRIENDLY && !session.completed
                    && now - session.startTick >= 40L) {
                    // Marked completed before the transfer. If the collection throws, the session
                    // stays in the map but cannot collect again on a later tick.
                    session.completed = true;
                    String transferContext = IceeServerDiagnostics.isEnabled()
                        ? IceeServerDiagnostics.dimension(world) + "|source=hold"
                        : "";
                    try (IceeServerDiagnostics.Scope transfer =
                             IceeServerDiagnostics.beginCritical(
                                 "facility.mine.ore_transfer.collect", 1L, transferContext)) {
                        // The reconcile step may leave an ore index snapshot deferred. The flag is
                        // tracked so the finally block still persists it if the collection throws.
                        boolean deferredOreIndexSnapshot = reconcileForOreTransfer(
                            world,
                            tile,
                            MiningFacilityNetwork.FacilityAction.COLLECT,
                            transferContext
                        );
                        try {
                        long managementRevisionBefore = tile.getManagementRevision();
                        long interactionRevisionBefore = tile.getInteractionRevision();
                        CollectionResult collection = collectOutput(player, tile);
                        if (collection.mutated) {
                            finalizeActionMutation(
                                tile,
                                MiningFacilityNetwork.FacilityAction.COLLECT,
                                managementRevisionBefore,
                                interactionRevisionBefore
                            );
                            boolean indexAccepted = persistIndexSnapshotForAction(
                                world, tile, MiningFacilityNetwork.FacilityAction.COLLECT);
                            // A mutating collection has just written its own snapshot, so the
                            // deferred flag is cleared to avoid a second write in the finally
                            // block.
                            deferredOreIndexSnapshot = false;
                            if (indexAccepted) {
                                sendOreCollectionSnapshot(player, tile);
                            } else {
                                // The collection is applied but its index snapshot was not confirmed;
                                // report it so the player reopens the facility before collecting again.
                                collection = CollectionResult.indexPersistenceRejected(collection.amount);
                            }
                        } else {
                            // The returned flag replaces the deferred state, and the finally block
                            // passes that same value again.
                            deferredOreIndexSnapshot = persistDeferredOreReconciliation(world, tile,
                                MiningFacilityNetwork.FacilityAction.COLLECT, deferredOreIndexSnapshot);
                        }
                        // The workload uses the amount even when the snapshot was rejected,
                        // because the rejected result keeps the applied amount.
                        transfer.workload(collection.amount);
                        unindexHostileSession(session);
                        iterator.remove();
                        sendSessionProgress(player, tile, session, false, collection.message);
                        } finally {
                            persistDeferredOreReconciliation(world, tile,
                                MiningFacilityNetwork.FacilityAction.COLLECT, deferredOreIndexSnapshot);
                        }
                    }
                }
            }

            for (Iterator<Map.Entry<UUID, ManagementSession>> iterator =
                     MANAGEMENT_SESSIONS.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry<UUID, ManagementSession> row = iterator.next();
                ServerPlayerEntity player = server.func_184103_al().func_177451_a(row.getKey());
                ManagementSession session = row.getValue();
                if (player == null || !isEligibleManager(player)
                    || !(player.field_70170_p instanceof ServerWorld)
                    || !World.field_234918_g_.equals(player.field_70170_p.func_234923_W_())) {
                    iterator.remove();
                    continue;
                }
                // The session is removed before its tile is resolved, so an expired session is
                // dropped even when its tile is gone.
                if (session.isExpired(now)) {
                    iterator.remove();
                    MiningFacilityTileEntity expiredTile = resolveTile(
                        (ServerWorld) player.field_70170_p,
                        session.facilityId,
                        session.rootPos
                    );
                    if (expiredTile != null) {
                        sendSnapshot(player, expiredTile, false);
                    }
                    continue;
                }

                // Snapshot timing is keyed on the XOR of both halves of the session id with a
                // period of 20, not on the tick alone.
                boolean snapshotDue = isScheduledTick(now, session.managementSessionId.getMostSignificantBits()
                    ^ session.managementSessionId.getLeastSignificantBits(), 20);
                boolean validationDue = snapshotDue || now < session.lastValidationTick
                    || now - session.lastValidationTick >= 5L;
                if (!validationDue) {
                    continue;
                }
                MiningFacilityTileEntity tile = resolveTile((ServerWorld) player.field_70170_p,
                    session.facilityId, session.rootPos);
                // A non-owner keeps the session only with village assignment rights. A raid phase
                // that locks management closes the session for everyone.
                if (tile == null || !validateReachAndSight(player, tile)
                    || (!MiningFacilityOwnership.isOwnedBy(player, tile.state())
                    && !MiningFacilityVillageAccess.canAssignVillage(player))
                    || tile.state().getRaidState().getPhase().locksManagement()) {
                    iterator.remove();
                    if (tile != null) {
                        sendSnapshot(player, tile, false);
                    }
                    continue;
                }
                session.lastValidationTick = now;
                if (snapshotDue) {
                    sendSnapshot(player, tile, false);
                }
            }

            // Both schedules use absolute time. Queued loot is retried on ticks 0, 20, 40 and so
            // on, and the index is reconciled every 200 ticks.
            if (now % 20L == 0L) {
                for (ServerPlayerEntity player : server.func_184103_al().func_181057_v()) {
                    deliverPendingQueuedLoot(player);
                }
            }
            if (now % 200L == 0L) {
                reconcileIndex(world);
            }
        }
    }

    public static void cancelPlayer(ServerPlayerEntity player) {
        if (player == null) {
            return;
        }
        // The interaction session is removed through the helper so it leaves every index. Progress
        // is sent only when a session existed.
        InteractionSession session = removeInteractionSession(player.func_110124_au());
        MANAGEMENT_SESSIONS.remove(player.func_110124_au());
        CreativeStructureRemovalService.cancelPlayer(player.func_110124_au());
        LAST_INTERACTION_SEQUENCE.remove(player.func_110124_au());
        LAST_INTERACTION_START_TICK.remove(player.func_110124_au());
        PENDING_RAID_RECEIPT_KEYS.remove(player.func_110124_au());
        RAID_LOOT_PERSISTENCE_PENDING.remove(player.func_110124_au());
        RAID_RECEIPT_INDEX_READY.remove(player.func_110124_au());
        if (session != null) {
            sendSessionProgress(player, null, session, false, "");
        }
        MiningFacilityVillageAccess.invalidate(player.func_110124_au());
    }

    public static void clearRuntime() {
        clearInteractionSessions();
        LAST_INTERACTION_SEQUENCE.clear();
        LAST_INTERACTION_START_TICK.clear();
        PENDING_RAID_RECEIPT_KEYS.clear();
        RAID_LOOT_PERSISTENCE_PENDING.clear();
        RAID_RECEIPT_INDEX_READY.clear();
        MANAGEMENT_SESSIONS.clear();
        OPERATIONAL_ALERTS.clear();
        HALF_HEALTH_ALERTS.clear();
        INDEX_RECONCILED_THIS_PROCESS.clear();
        INDEX_RECONCILIATION_FAILURES_AUDITED.clear();
        CLEANUP_INDEX_PERSISTENCE_PENDING.clear();
        STORMSTEEL_CLEANUP_PERSISTED_THIS_PROCESS.clear();
        MiningFacilityReceiptJournal.clearRuntime();
        MiningFacilityVillageAccess.clear();
    }

    public static void deliverQueuedLoot(ServerPlayerEntity player) {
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
        // Until this player's pending index is marked ready, every pass does a full rebuild. After
        // that, a pass runs only when pending keys remain.
        if (!RAID_RECEIPT_INDEX_READY.contains(playerId)) {
            deliverRaidReceiptLoot(player, data, true);
            return;
        }
        Set<String> pending = PENDING_RAID_RECEIPT_KEYS.get(playerId);
        if (pending != null && !pending.isEmpty()) {
            deliverRaidReceiptLoot(player, data, false);
        }
    }

    private static void deliverRaidReceiptLoot(ServerPlayerEntity player, MiningFacilityWorldData data,
                                               boolean rebuildPendingIndex) {
        UUID playerId = player.func_110124_au();
        Map<String, CompoundNBT> receipts;
        if (rebuildPendingIndex) {
            // Full rebuild: read every raid receipt addressed to this player.
            receipts = data.receiptsForRecipient(playerId, "facility_raid:");
            // A false result aborts the pass without delivering anything.
            if (!reconcileRaidRecipientsForLogin(player, data, receipts)) {
                return;
            }
            // Reconciliation may change the stored receipts, so they are read again before
            // delivery.
            receipts = data.receiptsForRecipient(playerId, "facility_raid:");
        } else {
            // Pending-only pass over the receipts already indexed for this player.
            receipts = pendingRaidReceipts(data, playerId);
            if (!reconcileRaidRecipientsForLogin(player, data, receipts)) {
                return;
            }
            // Re-read after reconciliation, which may have changed the stored receipts.
            receipts = pendingRaidReceipts(data, playerId);
        }
        if (receipts.isEmpty()) {
            rememberPendingRaidReceipts(playerId, Collections.emptySet());
            return;
        }
        deliverRaidReceiptLoot(player, data, receipts, true);
    }

    private static void deliverLiveRaidReceiptLoot(ServerPlayerEntity player, MiningFacilityWorldData data,
                                                   String receiptKey, CompoundNBT receipt) {
        // A live receipt must name this player, be resolved, be validated and pass the validator.
        // Anything else is ignored here and left for the regular passes.
        if (player == null || data == null || receiptKey == null || receipt == null
            || !receipt.func_186855_b("Recipient")
            || !player.func_110124_au().equals(receipt.func_186857_a("Recipient"))
            || !receipt.func_74767_n("DomainResolved")
            || !receipt.func_74767_n("RecipientValidated")
            || !MiningFacilityReceiptValidator.isValid(receiptKey, receipt)) {
            return;
        }
        Map<String, CompoundNBT> live = new LinkedHashMap<>(1);
        live.put(receiptKey, receipt.func_74737_b());
        // False is passed because only this one receipt is in hand, so the pending index is not
        // replaced from it.
        deliverRaidReceiptLoot(player, data, live, false);
    }

    private static void deliverRaidReceiptLoot(ServerPlayerEntity player, MiningFacilityWorldData data,
                                               Map<String, CompoundNBT> receipts, boolean replacePendingIndex) {
        UUID playerId = player.func_110124_au();
        CompoundNBT progressRoot = player.getPersistentData().func_74775_l("IceeRamenFacilityRaidLootProgress");
        boolean playerDataChanged = false;
        // Keys from earlier unconfirmed saves are reused, so they stay queued until a save is
        // confirmed and the set is removed below.
        Set<String> durabilityKeys = RAID_LOOT_PERSISTENCE_PENDING.get(playerId);
        if (durabilityKeys == null) {
            durabilityKeys = new LinkedHashSet<>();
        }
        Map<String, CompoundNBT> notifications = new LinkedHashMap<>();
        for (Map.Entry<String, CompoundNBT> entry : receipts.entrySet()) {
            CompoundNBT receipt = entry.getValue();
            if (!MiningFacilityReceiptValidator.isValid(entry.getKey(), receipt)) {
                // Quarantine the malformed receipt and stop this delivery pass.
                data.quarantineReceipt(entry.getKey());
                // Returning quits the whole pass. Later receipts are not handled, no notifications
                // are sent and the pending index is not updated.
                return;
            }
            if (!receipt.func_74767_n("DomainResolved")
                || !receipt.func_74767_n("RecipientValidated")) {
                // Not yet resolved; leave it for a later pass.
                continue;
            }
            CompoundNBT progress = progressRoot.func_74775_l(entry.getKey());
            long outputTotal = raidReceiptOutputTotal(receipt);
            int fuelTotal = Math.max(0, receipt.func_74762_e("StolenFuel"));
            // Stored progress is clamped to the range 0 to the total. For example, a stored 150
            // against a total of 100 counts as 100.
            long outputDelivered = Math.min(outputTotal,
                Math.max(0L, progress.func_74763_f("OutputDelivered")));
            int fuelDelivered = Math.min(fuelTotal,
                Math.max(0, progress.func_74762_e("FuelDelivered")));
            boolean wasComplete = progress.func_74767_n("Complete");
            boolean wasNotified = progress.func_74767_n("Notified");
            // Receipts that are fully delivered and already notified are skipped without any
            // write.
            if (wasComplete && wasNotified
                && outputDelivered >= outputTotal && fuelDelivered >= fuelTotal) {
                continue;
            }

            // These are the raw stored values, not clamped ones. A clamped correction therefore
            // counts as a change and is written back; for example, a stored -5 becomes 0.
            long priorOutputDelivered = progress.func_74763_f("OutputDelivered");
            int priorFuelDelivered = progress.func_74762_e("FuelDelivered");
            MiningFacilityResource resource;
            try {
                resource = MiningFacilityResource.fromSerializedName(receipt.func_74779_i("Resource"));
            } catch (IllegalArgumentException exception) {
                continue;
            }
            Item outputItem = MiningFacilityInventory.resolve(resource.getOutputItemId());
            if (outputItem == null) {
                continue;
            }
            // Only the units actually inserted are added. The remainder stays owed for a later
            // pass.
            outputDelivered += insertReceiptUnits(
                player,
                outputItem,
                outputTotal - outputDelivered
            );
            if (resource.requiresChakraUpkeep()) {
                fuelDelivered += (int) insertReceiptUnits(
                    player,
                    MiningFacilityContent.CHAKRA_ORE,
                    fuelTotal - fuelDelivered
                );
            } else {
                // A resource without chakra upkeep has no fuel to hand over, so fuel counts as
                // fully delivered.
                fuelDelivered = fuelTotal;
            }
            progress.func_74772_a("OutputDelivered", outputDelivered);
            progress.func_74768_a("FuelDelivered", fuelDelivered);
            boolean complete = outputDelivered >= outputTotal && fuelDelivered >= fuelTotal;
            progress.func_74757_a("Complete", complete);
            // The player is notified once per receipt, even on partial delivery. The overflow
            // sentence in the message covers the undelivered rest.
            boolean notify = !wasNotified;
            progress.func_74757_a("Notified", true);
            boolean changed = priorOutputDelivered != outputDelivered || priorFuelDelivered != fuelDelivered
                || wasComplete != complete || !wasNotified;
            if (changed) {
                progressRoot.func_218657_a(entry.getKey(), progress);
                playerDataChanged = true;
                durabilityKeys.add(entry.getKey());
            }
            if (notify) {
                notifications.put(entry.getKey(), receipt);
            }
        }
        if (!durabilityKeys.isEmpty()) {
            RAID_LOOT_PERSISTENCE_PENDING.put(playerId, durabilityKeys);
        }
        // A save is attempted when this pass changed progress or when keys from an earlier pass
        // are still unconfirmed.
        if ((playerDataChanged || !durabilityKeys.isEmpty()) && player.func_184102_h() != null) {
            player.getPersistentData().func_218657_a("IceeRamenFacilityRaidLootProgress", progressRoot);
            // If the save cannot be confirmed, the Notified flags of this pass are reset and no
            // message is sent. The notification then repeats after a later pass that saves.
            if (!persistAndVerifyPlayerRoot(player, "IceeRamenFacilityRaidLootProgress", progressRoot,
                "raid_loot_progress")) {
                // Save not confirmed: reset the notification flags and queue the keys for a retry.
                for (String key : notifications.keySet()) {
                    CompoundNBT progress = progressRoot.func_74775_l(key);
                    progress.func_74757_a("Notified", false);
                    progressRoot.func_218657_a(key, progress);
                }
                player.getPersistentData().func_218657_a("IceeRamenFacilityRaidLootProgress", progressRoot);
                updatePendingRaidReceipts(playerId, receipts, progressRoot, replacePendingIndex);
                Set<String> retry = PENDING_RAID_RECEIPT_KEYS.get(playerId);
                if (retry == null) {
                    retry = new LinkedHashSet<>();
                }
                retry.addAll(durabilityKeys);
                PENDING_RAID_RECEIPT_KEYS.put(playerId, retry);
                // Marking the index ready sends the next 20-tick pass down the pending-only path
                // over the retry keys.
                RAID_RECEIPT_INDEX_READY.add(playerId);
                return;
            }
            // A confirmed save clears the unconfirmed keys.
            RAID_LOOT_PERSISTENCE_PENDING.remove(playerId);
        }
        // Notifications go out only after a confirmed save, or when nothing needed saving.
        for (Map.Entry<String, CompoundNBT> notification : notifications.entrySet()) {
            notifyRaidLootReceipt(
                player,
                notification.getKey(),
                notification.getValue(),
                progressRoot.func_74775_l(notification.getKey())
            );
        }
        updatePendingRaidReceipts(playerId, receipts, progressRoot, replacePendingIndex);
    }

    private static void notifyRaidLootReceipt(ServerPlayerEntity player, String receiptKey,
                                              CompoundNBT receipt, CompoundNBT progress) {
        MiningFacilityResource resource;
        try {
            resource = MiningFacilityResource.fromSerializedName(receipt.func_74779_i("Resource"));
        } catch (IllegalArgumentException exception) {
            return;
        }
        long stolenOutput = Math.max(0L, receipt.func_74763_f("StolenOutput"));
        long bountyOutput = raidReceiptBountyOutput(receipt);
        int fuelTotal = Math.max(0, receipt.func_74762_e("StolenFuel"));
        // For example, 30 stolen plus a 10 bounty reads "Secured 40 …", followed by the split "(10
        // raid bounty, 30 from storage)".
        String message = "Secured " + (stolenOutput + bountyOutput) + " " + producedResourceName(resource);
        if (bountyOutput > 0L) {
            message += " (" + bountyOutput + " raid bounty, " + stolenOutput + " from storage)";
        }
        if (resource.requiresChakraUpkeep()) {
            message += " and " + fuelTotal + " Chakra Ore from the upkeep buffer.";
        } else {
            message += bountyOutput > 0L ? "." : " from facility storage.";
        }
        // An incomplete receipt still holds units that did not fit the inventory.
        if (!progress.func_74767_n("Complete")) {
            message += " Inventory overflow remains secured.";
        }
        notifyPlayer(
            player,
            receipt.func_186855_b("Facility") ? receipt.func_186857_a("Facility") : null,
            receiptKey,
            "raid_loot",
            "Raid Loot Secured",
            message,
            "success",
            160,
            receipt.func_74779_i("Location")
        );
    }

}
