package net.mcreator.iceeramen.systems.pasture;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.config.FacilityDefenseConfig;
import net.mcreator.iceeramen.systems.diagnostics.IceeServerDiagnostics;
import net.mcreator.iceeramen.systems.facilitydefense.FacilityDefenseBossCatalog;
import net.mcreator.iceeramen.systems.persistence.ServerTargetedPersistence;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.Items;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.server.ServerWorld;

public final class PastureService {

    /**
     * PRESENT means the marker is true in the player file. ABSENT means the file proves it is
     * missing. UNAVAILABLE means neither can be shown, and callers must not cancel on it.
     */
    private enum DefenseDebitMarkerState {
        PRESENT,
        ABSENT,
        UNAVAILABLE
    }

    /**
     * Only success counts as mutated and carries an amount; noOp and rejected report 0.
     */
    private static final class ActionOutcome {
        private final PastureNetwork.ActionResultStatus status;
        private final long acceptedAmount;
        private final String message;
        private final boolean mutated;

        private ActionOutcome(PastureNetwork.ActionResultStatus status, long acceptedAmount, String message,
                              boolean mutated) {
            this.status = status;
            this.acceptedAmount = acceptedAmount;
            this.message = message;
            this.mutated = mutated;
        }

        private static ActionOutcome success(long acceptedAmount, String message) {
            return new ActionOutcome(PastureNetwork.ActionResultStatus.SUCCESS, acceptedAmount, message, true);
        }

        private static ActionOutcome noOp(String message) {
            return new ActionOutcome(PastureNetwork.ActionResultStatus.NO_OP, 0L, message, false);
        }

        private static ActionOutcome rejected(String message) {
            return new ActionOutcome(PastureNetwork.ActionResultStatus.REJECTED, 0L, message, false);
        }
    }
    /**
     * Drives one defense purchase receipt through prepared, debited and applied. Each step is
     * saved and verified before the next one starts. A failed save returns rejected and leaves a
     * state that a later call, or reconcilePendingDefensePurchases, resumes from. On success the
     * accepted amount is the full wheat cost, even when the wheat was taken on an earlier attempt.
     */
    private static ActionOutcome commitDefensePurchase(ServerPlayerEntity player, PastureTileEntity tile,
            PastureDomainState source, PastureWorldData data, String receiptKey, CompoundNBT previousReceipt,
            int wheatCost, String debitMarkerRoot, String purchaseName, String successMessage) {
        ServerWorld world = (ServerWorld) player.field_70170_p;
        String phase = previousReceipt.func_74779_i("Status");
        CompoundNBT debitMarkers = player.getPersistentData().func_74775_l(debitMarkerRoot);
        try {
            // This is a retry after the domain change already landed. Only the receipt status and
            // the marker are brought up to date, and no wheat is charged.
            if (PastureDefensePurchaseEngine.isTargetAlreadyApplied(source, receiptKey, previousReceipt)) {
                if (!"applied".equals(phase)) {
                    previousReceipt.func_74778_a("Status", "applied");
                    data.putReceipt(receiptKey, previousReceipt);
                    if (!persistAndVerifyPastureData(world, data, "defense_purchase_recovered_terminal")) {
                        return ActionOutcome.rejected("The completed pasture " + purchaseName
                                + " is waiting for terminal persistence.");
                    }
                }
                debitMarkers.func_82580_o(receiptKey);
                player.getPersistentData().func_218657_a(debitMarkerRoot, debitMarkers);
                persistAndVerifyPlayerRoot(player, debitMarkerRoot, debitMarkers, "defense_debit_marker_retired");
                return ActionOutcome.noOp("This pasture " + purchaseName + " was already applied.");
            }
        } catch (RuntimeException ex) {
            return ActionOutcome.rejected("The pasture " + purchaseName
                    + " no longer matches its paid source generation.");
        }

        // An applied receipt whose target is missing from the state is not run again, so the delta
        // is never applied a second time.
        if ("applied".equals(phase)) {
            return ActionOutcome.rejected("The settled pasture " + purchaseName
                    + " is missing its target defense generation.");
        }

        final PastureDomainState replacement;
        // The replacement is built before any wheat is taken, so a purchase whose source no longer
        // matches is rejected without a charge.
        try {
            replacement = PastureDefensePurchaseEngine.applyDelta(source, receiptKey,
                    previousReceipt);
        } catch (RuntimeException ex) {
            return ActionOutcome.rejected("The pasture " + purchaseName
                    + " no longer matches its paid source generation.");
        }

        // The marker shows this receipt's wheat was already taken. A retry after a failed save
        // therefore skips the charge instead of taking the wheat twice.
        boolean funded = debitMarkers.func_74767_n(receiptKey);
        if ("prepared".equals(phase) && !funded) {
            if (countItem(player, Items.field_151015_O) < wheatCost) {
                return ActionOutcome.noOp("You need " + wheatCost + " wheat for this " + purchaseName + ".");
            }
            if (!removeItem(player, Items.field_151015_O, wheatCost)) {
                return ActionOutcome.rejected("The wheat payment could not be committed.");
            }
            debitMarkers.func_74757_a(receiptKey, true);
            player.getPersistentData().func_218657_a(debitMarkerRoot, debitMarkers);
            // The receipt stays prepared until the marker is verified in the player file. Recovery
            // cancels a prepared receipt only when that file proves the marker is absent.
            if (!persistAndVerifyDefenseDebitMarker(player, debitMarkerRoot, receiptKey)) {
                return ActionOutcome.rejected("The wheat payment is secured; recovery is waiting for "
                        + "durable verification.");
            }
            funded = true;
        }
        // Reached both after a fresh charge and after a retry whose earlier charge left the marker
        // set.
        if ("prepared".equals(phase) && funded) {
            previousReceipt.func_74778_a("Status", "debited");
            data.putReceipt(receiptKey, previousReceipt);
            if (!persistAndVerifyPastureData(world, data, "defense_purchase_debited")) {
                return ActionOutcome.rejected("The paid pasture " + purchaseName
                        + " is waiting for durable reconciliation.");
            }
            phase = "debited";
        }
        // commitDomainState gets the source state read by the caller. When it returns false, the
        // receipt stays debited for recovery.
        if (!"debited".equals(phase) || !tile.commitDomainState(source, replacement)) {
            return ActionOutcome.rejected("The pasture " + purchaseName
                    + " could not be committed.");
        }
        persistIndexSnapshot(world, tile);
        // The domain change is saved before the receipt turns applied, so an applied receipt is
        // never written ahead of its target state.
        if (!persistAndVerifyPastureData(world, data, "defense_purchase_domain_applied")) {
            return ActionOutcome.rejected("The pasture " + purchaseName
                    + " was applied and is waiting for durable reconciliation.");
        }
        previousReceipt.func_74778_a("Status", "applied");
        data.putReceipt(receiptKey, previousReceipt);
        if (!persistAndVerifyPastureData(world, data, "defense_purchase_terminal")) {
            return ActionOutcome.rejected("The pasture " + purchaseName
                    + " is waiting for terminal persistence.");
        }
        // The marker is retired last and the save result is ignored. The receipt is already
        // terminal, and recovery clears markers of terminal receipts again.
        debitMarkers.func_82580_o(receiptKey);
        player.getPersistentData().func_218657_a(debitMarkerRoot, debitMarkers);
        persistAndVerifyPlayerRoot(player, debitMarkerRoot, debitMarkers, "defense_debit_marker_retired");
        return ActionOutcome.success(wheatCost, successMessage);
    }

    /**
     * The receipt must sit under the key for the current guard epoch. It must still name this
     * pasture, this player, and the epoch and tier it was prepared from, so it stops matching once
     * the epoch advances. A null receipt never matches.
     */
    private static boolean guardUpgradeReceiptMatches(CompoundNBT receipt, PastureDomainState source,
                                                       UUID playerId) {
        if (receipt == null) {
            return false;
        }
        String key = PastureWorldData.guardUpgradeReceiptKey(source.getPastureId(),
                source.getDefenseState().getGuardEpoch());
        return PastureReceiptValidator.isValid(key, receipt)
                && "guard_upgrade".equals(receipt.func_74779_i("Type"))
                && receipt.func_186855_b("Pasture")
                && source.getPastureId().equals(receipt.func_186857_a("Pasture"))
                && receipt.func_186855_b("Player")
                && playerId.equals(receipt.func_186857_a("Player"))
                && receipt.func_74763_f("SourceGuardEpoch") == source.getDefenseState()
                .getGuardEpoch()
                && receipt.func_74762_e("SourceGuardTier") == source.getDefenseState().getGuardTier();
    }

    /**
     * A pasture with no boss contract is compared as an empty SourceBossId, which is also what a
     * missing tag reads as. BossId must equal the requested boss.
     */
    private static boolean bossContractReceiptMatches(CompoundNBT receipt, PastureDomainState source,
                                                      UUID playerId, String bossId) {
        if (receipt == null) {
            return false;
        }
        String key = PastureWorldData.bossContractReceiptKey(source.getPastureId(),
                source.getDefenseState().getBossContractEpoch());
        return PastureReceiptValidator.isValid(key, receipt)
                && "boss_contract".equals(receipt.func_74779_i("Type"))
                && receipt.func_186855_b("Pasture")
                && source.getPastureId().equals(receipt.func_186857_a("Pasture"))
                && receipt.func_186855_b("Player")
                && playerId.equals(receipt.func_186857_a("Player"))
                && receipt.func_74763_f("SourceBossEpoch") == source.getDefenseState()
                .getBossContractEpoch()
                && receipt.func_74779_i("SourceBossId").equals(
                        source.getDefenseState().getBossContractId() == null
                                ? "" : source.getDefenseState().getBossContractId())
                && receipt.func_74779_i("BossId").equals(bossId);
    }

    /**
     * Configured cost times multiplier, rounded up. For example, 100 × 1.25 = 125 and 100 × 1.255
     * = 125.5 → 126. NaN, negative or above 262,144 throws, which keeps the cast within int range.
     */
    private static int pastureBossWheatCost(FacilityDefenseBossCatalog.Definition definition) {
        long configured = FacilityDefenseConfig.pastureBossWheatCost(definition.getId());
        double weighted = configured * definition.getCostMultiplier();
        if (!Double.isFinite(weighted) || weighted < 0.0D || weighted > 262_144.0D) {
            throw new IllegalStateException("The configured pasture boss cost is outside its durable bound.");
        }
        return (int) Math.ceil(weighted);
    }

    /**
     * Null input counts as blocked. Any invalid purchase receipt, or any non-terminal purchase
     * other than the current key, blocks as well. No purchase receipts means false.
     */
    private static boolean hasOtherUnsettledPurchase(PastureWorldData data, UUID pastureId,
                                                     String currentReceiptKey) {
        if (data == null || pastureId == null || currentReceiptKey == null) {
            return true;
        }
        for (Map.Entry<String, CompoundNBT> entry
                : data.receiptsForPasture(pastureId, null).entrySet()) {
            CompoundNBT receipt = entry.getValue();
            String type = receipt.func_74779_i("Type");
            if (!"upgrade".equals(type) && !"guard_upgrade".equals(type)
                    && !"boss_contract".equals(type)) {
                continue;
            }
            if (!PastureReceiptValidator.isValid(entry.getKey(), receipt)) {
                return true;
            }
            if (!entry.getKey().equals(currentReceiptKey) && !isTerminalPurchaseReceipt(receipt)) {
                return true;
            }
        }
        return false;
    }

    /**
     * ResultState must be a byte array tag (type 7). The target must be exactly one tier and one
     * epoch ahead, for example SourceEpoch 4 → TargetEpoch 5. Cancelled receipts never match.
     */
    private static boolean upgradeReceiptMatches(CompoundNBT receipt, PastureDomainState source,
                                                 UUID playerId, int wheatCost) {
        return receipt != null
                && "upgrade".equals(receipt.func_74779_i("Type"))
                && receipt.func_186855_b("Pasture")
                && source.getPastureId().equals(receipt.func_186857_a("Pasture"))
                && receipt.func_186855_b("Player")
                && playerId.equals(receipt.func_186857_a("Player"))
                && receipt.func_74763_f("SourceEpoch") == source.getTierEpoch()
                && receipt.func_74762_e("SourceTier") == source.getTier().getLevel()
                && receipt.func_74762_e("TargetTier") == source.getTier().nextTier().getLevel()
                && receipt.func_74763_f("TargetEpoch") == source.getTierEpoch() + 1L
                && receipt.func_74762_e("WheatCost") == wheatCost
                && receipt.func_150297_b("ResultState", 7)
                && ("prepared".equals(receipt.func_74779_i("Status"))
                || "debited".equals(receipt.func_74779_i("Status"))
                || "applied".equals(receipt.func_74779_i("Status")));
    }

    /**
     * Finishes debited upgrade receipts for this tile. A receipt the state no longer fits, or that
     * throws, is left untouched for a later pass.
     */
    private static void reconcilePendingUpgrade(ServerWorld world, PastureTileEntity tile) {
        if (world == null || tile == null || !tile.isInitialized()) {
            return;
        }
        PastureWorldData data = PastureWorldData.get(world);
        for (Map.Entry<String, CompoundNBT> entry : data.receiptsForPasture(tile.getPastureId(),
                "upgrade", "debited").entrySet()) {
            CompoundNBT receipt = entry.getValue();
            // Re-checked so that only debited receipts are ever advanced.
            if (!"debited".equals(receipt.func_74779_i("Status"))) {
                continue;
            }
            try {
                PastureDomainState current = tile.state();
                PastureDomainState expected = PastureStateCodec.decode(receipt.func_74770_j(
                        "ResultState"));
                // The result state must belong to this pasture and owner before it may replace the
                // tile state.
                if (!current.getPastureId().equals(expected.getPastureId())
                        || !current.getOwnerId().equals(expected.getOwnerId())) {
                    continue;
                }
                long sourceEpoch = receipt.func_74763_f("SourceEpoch");
                PastureTier sourceTier = PastureTier.fromLevel(receipt.func_74762_e("SourceTier"));
                // The tile already holds the target, so only the receipt is settled. The next
                // branch applies the result only when the tile is still exactly at the source
                // epoch and tier.
                if (current.getTierEpoch() == receipt.func_74763_f("TargetEpoch")
                        && current.getTier() == expected.getTier()) {
                    receipt.func_74778_a("Status", "applied");
                    data.putReceipt(entry.getKey(), receipt);
                    if (!persistAndVerifyPastureData(world, data, "upgrade_recovery_terminal")) {
                        // A failed save ends the whole pass, so later receipts wait for the next
                        // one.
                        return;
                    }
                } else if (current.getTierEpoch() == sourceEpoch && current.getTier() == sourceTier
                        && sourceTier.hasNextTier()
                        && expected.getTier() == sourceTier.nextTier()
                        && expected.getTierEpoch() == sourceEpoch + 1L
                        && tile.commitDomainState(current, expected)) {
                    persistIndexSnapshot(world, tile);
                    receipt.func_74778_a("Status", "applied");
                    data.putReceipt(entry.getKey(), receipt);
                    if (persistAndVerifyPastureData(world, data, "upgrade_recovery_applied")) {
                        // The tile is marked changed only after the receipt is saved as applied.
                        tile.markStateChanged(true);
                    } else {
                        return;
                    }
                }
            } catch (IOException ex) {
                // Undecodable result state: the receipt is left as it is.
            } catch (RuntimeException ex) {
                // The receipt is skipped and left as it is.
            }
        }
    }

    /**
     * Resumes guard upgrade and boss contract receipts for this tile. Any failed save ends the
     * pass; receipts that throw are skipped and left as they are.
     */
    private static void reconcilePendingDefensePurchases(ServerWorld world, PastureTileEntity tile) {
        if (world == null || tile == null || !tile.isInitialized()) {
            return;
        }
        PastureWorldData data = PastureWorldData.get(world);
        for (Map.Entry<String, CompoundNBT> entry : data.pendingDefensePurchaseReceiptsForPasture(
                tile.getPastureId()).entrySet()) {
            CompoundNBT receipt = entry.getValue();
            String type = receipt.func_74779_i("Type");
            if (!"guard_upgrade".equals(type) && !"boss_contract".equals(type)) {
                continue;
            }
            try {
                PastureReceiptValidator.requireValid(entry.getKey(), receipt);
                String phase = receipt.func_74779_i("Status");
                UUID playerId = receipt.func_186857_a("Player");
                // Null when the player is offline. Marker checks then fall back to the player
                // file, and marker clearing is deferred.
                ServerPlayerEntity player = world.func_73046_m().func_184103_al()
                        .func_177451_a(playerId);
                // Terminal receipts only need their leftover marker cleared.
                if (isTerminalPurchaseReceipt(receipt)) {
                    clearDefensePurchaseDebitMarker(player, type, entry.getKey());
                    continue;
                }
                if ("prepared".equals(phase)) {
                    DefenseDebitMarkerState funded = defenseDebitMarkerState(world, player,
                            playerId, type, entry.getKey());
                    // An unreadable marker gives no proof either way, so the receipt stays
                    // prepared.
                    if (funded == DefenseDebitMarkerState.UNAVAILABLE) {
                        continue;
                    }
                    // No marker on disk means no wheat was taken, so the purchase is cancelled.
                    if (funded == DefenseDebitMarkerState.ABSENT) {
                        receipt.func_74778_a("Status", "cancelled");
                        data.putReceipt(entry.getKey(), receipt);
                        if (!persistAndVerifyPastureData(world, data,
                                "defense_purchase_recovery_cancelled")) {
                            return;
                        }
                        continue;
                    }
                    // A marker that is present proves payment, so the receipt moves on to debited.
                    receipt.func_74778_a("Status", "debited");
                    data.putReceipt(entry.getKey(), receipt);
                    if (!persistAndVerifyPastureData(world, data,
                            "defense_purchase_recovery_debited")) {
                        return;
                    }
                    phase = "debited";
                }
                if (!"debited".equals(phase)) {
                    continue;
                }
                PastureDomainState current = tile.state();
                if (PastureDefensePurchaseEngine.isTargetAlreadyApplied(current, entry.getKey(),
                        receipt)) {
                    receipt.func_74778_a("Status", "applied");
                    data.putReceipt(entry.getKey(), receipt);
                    if (!persistAndVerifyPastureData(world, data,
                            "defense_purchase_recovery_terminal")) {
                        return;
                    }
                    clearDefensePurchaseDebitMarker(player, type, entry.getKey());
                    continue;
                }
                PastureDomainState replacement = PastureDefensePurchaseEngine.applyDelta(current,
                        entry.getKey(), receipt);
                // The state changed under this receipt; it stays debited for a later pass.
                if (!tile.commitDomainState(current, replacement)) {
                    continue;
                }
                persistIndexSnapshot(world, tile);
                if (!persistAndVerifyPastureData(world, data,
                        "defense_purchase_recovery_domain_applied")) {
                    return;
                }
                receipt.func_74778_a("Status", "applied");
                data.putReceipt(entry.getKey(), receipt);
                if (persistAndVerifyPastureData(world, data, "defense_purchase_recovery_applied")) {
                    clearDefensePurchaseDebitMarker(player, type, entry.getKey());
                    tile.markStateChanged(true);
                } else {
                    return;
                }
            } catch (RuntimeException ex) {
                // Invalid or stale receipts are skipped.
            }
        }
    }

    /**
     * For an online player, a true marker in memory is saved again and verified before it counts
     * as present. Otherwise the player file decides.
     */
    private static DefenseDebitMarkerState defenseDebitMarkerState(ServerWorld world,
                                                                     @Nullable ServerPlayerEntity player,
                                                                     UUID playerId,
                                                                     String receiptType,
                                                                     String receiptKey) {
        String root = defenseDebitMarkerRoot(receiptType);
        if (world == null || world.func_73046_m() == null || playerId == null || root == null
                || receiptKey == null) {
            return DefenseDebitMarkerState.UNAVAILABLE;
        }
        if (player != null) {
            CompoundNBT markers = player.getPersistentData().func_74775_l(root);
            if (markers.func_150297_b(receiptKey, 1) && markers.func_74767_n(receiptKey)) {
                return persistAndVerifyDefenseDebitMarker(player, root, receiptKey)
                        ? DefenseDebitMarkerState.PRESENT
                        : DefenseDebitMarkerState.UNAVAILABLE;
            }
        }
        return persistedDefenseDebitMarkerState(world.func_73046_m(), playerId, root, receiptKey);
    }

    /**
     * Does nothing when the player is offline or the type has no marker root. The marker then
     * stays until a later pass finds the player online.
     */
    private static void clearDefensePurchaseDebitMarker(@Nullable ServerPlayerEntity player,
                                                        String receiptType, String receiptKey) {
        if (player == null || receiptKey == null) {
            return;
        }
        String root = defenseDebitMarkerRoot(receiptType);
        if (root == null) {
            return;
        }
        CompoundNBT markers = player.getPersistentData().func_74775_l(root);
        if (!markers.func_74764_b(receiptKey)) {
            return;
        }
        markers.func_82580_o(receiptKey);
        player.getPersistentData().func_218657_a(root, markers);
        if (player.func_184102_h() != null) {
            persistAndVerifyPlayerRoot(player, root, markers, "defense_debit_marker_retired");
        }
    }

    /**
     * Only guard_upgrade and boss_contract have a marker root; any other type gives null.
     */
    @Nullable
    private static String defenseDebitMarkerRoot(String receiptType) {
        return "guard_upgrade".equals(receiptType)
                ? "IceeRamenPastureGuardUpgradeDebits"
                : "boss_contract".equals(receiptType)
                ? "IceeRamenPastureBossContractDebits" : null;
    }

    /**
     * The in-memory marker must be a true byte tag (type 1) before it is saved and checked.
     */
    private static boolean persistAndVerifyDefenseDebitMarker(ServerPlayerEntity player, String markerRoot,
                                                             String receiptKey) {
        if (player == null || player.func_184102_h() == null || markerRoot == null || receiptKey == null) {
            return false;
        }
        CompoundNBT markers = player.getPersistentData().func_74775_l(markerRoot);
        return markers.func_150297_b(receiptKey, 1) && markers.func_74767_n(receiptKey)
                && persistAndVerifyPlayerRoot(player, markerRoot, markers, "defense_debit_marker");
    }

    /**
     * Saves the player, forces the file, then reads it back. Any failure or exception gives false.
     */
    private static boolean persistAndVerifyPlayerRoot(ServerPlayerEntity player, String markerRoot,
                                                       CompoundNBT expectedRoot, String stage) {
        if (player == null || player.func_184102_h() == null || markerRoot == null
                || markerRoot.isEmpty() || expectedRoot == null || stage == null || stage.isEmpty()) {
            return false;
        }
        // A copy is compared, so changes made to expectedRoot during the save cannot affect the
        // check.
        CompoundNBT expected = expectedRoot.func_74737_b();
        try (IceeServerDiagnostics.Scope ignored = IceeServerDiagnostics.beginCritical(
                "facility.pasture.targeted_player_save_verify", 1L, stage)) {
            ServerTargetedPersistence.savePlayer(player);
            File file = ServerTargetedPersistence.playerDataFile(player.func_184102_h(),
                    player.func_110124_au());
            if (!file.isFile() || !ServerTargetedPersistence.forceFile(file)) {
                return false;
            }
            CompoundNBT root = CompressedStreamTools.func_244263_a(file);
            CompoundNBT forgeData = root.func_74775_l("ForgeData");
            // A root missing from the file reads as an empty compound, so an empty expected root
            // also matches.
            return expected.equals(forgeData.func_74775_l(markerRoot));
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Reads the marker only from the player file.
     */
    private static DefenseDebitMarkerState persistedDefenseDebitMarkerState(MinecraftServer server,
                                                                             UUID playerId,
                                                                             String markerRoot,
                                                                             String receiptKey) {
        if (server == null || playerId == null || markerRoot == null || receiptKey == null) {
            return DefenseDebitMarkerState.UNAVAILABLE;
        }
        try {
            File file = ServerTargetedPersistence.playerDataFile(server, playerId);
            // A missing file proves nothing, so it is UNAVAILABLE rather than ABSENT.
            if (!file.isFile()) {
                return DefenseDebitMarkerState.UNAVAILABLE;
            }
            CompoundNBT root = CompressedStreamTools.func_244263_a(file);
            if (root == null) {
                return DefenseDebitMarkerState.UNAVAILABLE;
            }
            CompoundNBT forgeData = root.func_74775_l("ForgeData");
            // Type 10 is a compound tag.
            if (!forgeData.func_150297_b(markerRoot, 10)) {
                return DefenseDebitMarkerState.ABSENT;
            }
            CompoundNBT debitMarkers = forgeData.func_74775_l(markerRoot);
            if (!debitMarkers.func_74764_b(receiptKey)) {
                return DefenseDebitMarkerState.ABSENT;
            }
            // A marker of another tag type cannot be trusted either way.
            if (!debitMarkers.func_150297_b(receiptKey, 1)) {
                return DefenseDebitMarkerState.UNAVAILABLE;
            }
            // A false marker is not treated as proof of no payment.
            return debitMarkers.func_74767_n(receiptKey)
                    ? DefenseDebitMarkerState.PRESENT : DefenseDebitMarkerState.UNAVAILABLE;
        } catch (Exception ex) {
            return DefenseDebitMarkerState.UNAVAILABLE;
        }
    }

    /**
     * Applied and cancelled are the only terminal statuses.
     */
    private static boolean isTerminalPurchaseReceipt(CompoundNBT receipt) {
        if (receipt == null) {
            return false;
        }
        String status = receipt.func_74779_i("Status");
        return "applied".equals(status) || "cancelled".equals(status);
    }

    /**
     * Only a receipt that passes validation counts as cancelled.
     */
    private static boolean isCancelledDefensePurchaseReceipt(String receiptKey,
                                                               @Nullable CompoundNBT receipt) {
        return receipt != null
                && PastureReceiptValidator.isValid(receiptKey, receipt)
                && "cancelled".equals(receipt.func_74779_i("Status"));
    }

    /**
     * Only meaningful while the pasture is auto-reconstructing or has a resolved tier one
     * destruction. An unknown tier level gives false.
     */
    static boolean raidReceiptMatchesCurrentTier(PastureDomainState state,
                                                 @Nullable CompoundNBT receipt) {
        // Type 99 accepts any numeric tag.
        if (state == null || receipt == null || !receipt.func_150297_b("SourceTier", 99)) {
            return false;
        }
        if (!state.isAutoReconstructing() && !state.isResolvedTierOneDestruction()) {
            return false;
        }
        try {
            PastureTier sourceTier = PastureTier.fromLevel(receipt.func_74762_e("SourceTier"));
            if (state.isResolvedTierOneDestruction()) {
                return sourceTier == PastureTier.TIER_I && state.getTier() == PastureTier.TIER_I;
            }
            // The current tier should sit one below the source. A source at the lowest tier
            // expects that same tier.
            PastureTier expectedCurrent = sourceTier.hasPreviousTier()
                    ? sourceTier.previousTier()
                    : sourceTier;
            return state.getTier() == expectedCurrent;
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }
}
