package net.mcreator.iceeramen.systems.facilities;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;
import net.mcreator.iceeramen.systems.diagnostics.IceeServerDiagnostics;
import net.mcreator.iceeramen.systems.economy.BossDropEconomyService;
import net.mcreator.iceeramen.systems.economy.EconomyLedger;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionTypes;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.world.server.ServerWorld;

public final class MiningFacilityService {
    private static final Map<UUID, InteractionSession> SESSIONS = new HashMap<>();
    /**
     * Number of HOSTILE sessions per facility. Kept in step only by putInteractionSession and
     * removeInteractionSession; entries are removed at zero, so stored values are always positive.
     */
    private static final Map<UUID, Integer> HOSTILE_SESSION_COUNTS = new HashMap<>();

    /**
     * A conflict ref has an empty key and receipt. Callers must check the conflict flag before
     * using either.
     */
    private static final class UpgradeReceiptRef {
        private final String key;
        private final CompoundNBT receipt;
        private final boolean conflict;

        private UpgradeReceiptRef(String key, CompoundNBT receipt, boolean conflict) {
            this.key = key;
            this.receipt = receipt;
            this.conflict = conflict;
        }

        private static UpgradeReceiptRef conflict() {
            return new UpgradeReceiptRef("", new CompoundNBT(), true);
        }
    }

    private enum InteractionMode {
        FRIENDLY,
        ADMIN_PENDING,
        HOSTILE
    }

    private static void upgrade(ServerPlayerEntity player, MiningFacilityTileEntity tile) {
        MiningFacilityDomainState state = tile.state();
        if (!state.getTier().hasNextTier()) {
            deny(player, state.getFacilityId(), "This facility is already Tier IV.");
            return;
        }
        MiningFacilityBalance.UpgradeCost cost = MiningFacilityBalance.requireUpgradeCost(state.getTier());
        ServerWorld world = (ServerWorld) player.field_70170_p;
        MiningFacilityWorldData data = MiningFacilityWorldData.get(world);
        // A tier change invalidates interaction sessions, so it is refused while a hostile capture
        // session is still open.
        if (hasActiveHostileSession(state.getFacilityId())) {
            deny(player, state.getFacilityId(),
                    "A hostile capture channel must end before this facility can be upgraded.");
            return;
        }
        int sourceTier = state.getTier().getLevel();
        int targetTier = state.getTier().nextTier().getLevel();
        long upgradeEpoch = state.getTierEpoch();
        // Looked up before the quarantine check, but quarantined data also yields a conflict. The
        // quarantine message below takes precedence.
        UpgradeReceiptRef pending = currentUpgradeReceipt(data, state);
        if (data.isQuarantined()) {
            deny(player, state.getFacilityId(), "Mining facility data is read-only pending administrator repair.");
            return;
        }
        if (pending != null) {
            if (pending.conflict) {
                deny(player, state.getFacilityId(), "Conflicting durable upgrade intents require administrator review.");
                return;
            }
            // Only the player who paid into the pending receipt may drive it forward.
            if (!player.func_110124_au().equals(readUuid(pending.receipt, "Player"))) {
                deny(player, state.getFacilityId(), "Another player's paid upgrade transition is still being reconciled.");
                return;
            }
            // Persistence of a loaded receipt is not assumed, so resumeUpgrade re-persists it
            // before any charge.
            resumeUpgrade(player, world, tile, pending.key, pending.receipt, true, false);
            return;
        }
        // This is only a pre-check so no intent is written for a player who cannot pay. Items are
        // actually removed in resumeUpgrade after the Ryo stage.
        MiningFacilityInventory.MaterialPlan materials = MiningFacilityInventory.plan(player, cost.getMaterials());
        if (!materials.isValid()) {
            deny(player, state.getFacilityId(), materials.getError());
            return;
        }
        String receiptKey = EconomyLedger.facilityUpgradeReceiptKey(player.func_110124_au(), state.getFacilityId(),
                upgradeEpoch, sourceTier, targetTier);
        CompoundNBT receipt = MiningFacilityReceiptValidator.stamp(new CompoundNBT(),
                MiningFacilityReceiptValidator.ReceiptKind.UPGRADE);
        receipt.func_186854_a("Player", player.func_110124_au());
        receipt.func_186854_a("Facility", state.getFacilityId());
        receipt.func_74772_a("UpgradeEpoch", upgradeEpoch);
        receipt.func_74768_a("SourceTier", sourceTier);
        receipt.func_74768_a("TargetTier", targetTier);
        receipt.func_74772_a("RyoCost", cost.getRyoCost());
        receipt.func_74757_a("IntentPrepared", true);
        receipt.func_74757_a("RyoCommitted", false);
        receipt.func_74757_a("RyoReplay", false);
        receipt.func_74757_a("MaterialsCommitted", false);
        receipt.func_74757_a("Applied", false);
        receipt.func_74757_a("PlayerDebitMarkerRequired", true);
        receipt.func_74772_a("RootPos", tile.func_174877_v().func_218275_a());
        // The intent is stored and flushed before any debit, so a failure here leaves the player
        // uncharged.
        data.putReceipt(receiptKey, receipt);
        if (!persistFacilityReceipt(world, data, receiptKey, receipt, "upgrade_intent")) {
            deny(player, state.getFacilityId(), "The upgrade lock could not be made durable; no Ryo or materials were charged.");
            return;
        }
        // The receipt was just persisted, so the resume barrier is skipped.
        resumeUpgrade(player, world, tile, receiptKey, receipt, true, true);
    }

    private static boolean upgradeReceiptMatches(String receiptKey, CompoundNBT receipt, UUID playerId,
            UUID facilityId, long upgradeEpoch, int sourceTier, int targetTier, long ryoCost) {
        // The key is recomputed from the fields so a receipt stored under another upgrade's key
        // fails validation.
        return MiningFacilityReceiptValidator.isValid(receiptKey, receipt)
                && receipt.func_186855_b("Player") && playerId.equals(receipt.func_186857_a("Player"))
                && receipt.func_186855_b("Facility") && facilityId.equals(receipt.func_186857_a("Facility"))
                && receipt.func_74763_f("UpgradeEpoch") == upgradeEpoch
                && receipt.func_74762_e("SourceTier") == sourceTier
                && receipt.func_74762_e("TargetTier") == targetTier
                && receipt.func_74763_f("RyoCost") == ryoCost
                && receiptKey.equals(EconomyLedger.facilityUpgradeReceiptKey(playerId, facilityId, upgradeEpoch,
                        sourceTier, targetTier));
    }

    private static void reconcilePendingUpgrades(ServerWorld world, MiningFacilityTileEntity tile) {
        if (world == null || tile == null || !tile.isInitialized()) {
            return;
        }
        MiningFacilityDomainState state = tile.state();
        MiningFacilityWorldData data = MiningFacilityWorldData.get(world);
        if (data.isQuarantined() || tile.isQuarantined()) {
            return;
        }
        UpgradeReceiptRef pending = currentUpgradeReceipt(data, state);
        if (pending == null || pending.conflict) {
            return;
        }
        UUID playerId = readUuid(pending.receipt, "Player");
        // The payer may be offline (null). resumeUpgrade can then only finish stages whose
        // payments are already committed.
        ServerPlayerEntity payingPlayer = playerId == null
                ? null
                : world.func_73046_m().func_184103_al().func_177451_a(playerId);
        resumeUpgrade(payingPlayer, world, tile, pending.key, pending.receipt, false, false);
    }

    // Each stage (Ryo debit, material debit, tier change) is persisted before the next one runs,
    // so an interrupted upgrade can be resumed without charging twice.
    private static boolean resumeUpgrade(@Nullable ServerPlayerEntity player, ServerWorld world,
            MiningFacilityTileEntity tile, String receiptKey, CompoundNBT receipt, boolean notifyFailure,
            boolean receiptPersistenceKnown) {
        MiningFacilityWorldData data = MiningFacilityWorldData.get(world);
        if (data.isQuarantined() || tile.isQuarantined()) {
            return false;
        }
        try (IceeServerDiagnostics.Scope ignored = IceeServerDiagnostics.begin("facility.mine.upgrade_transaction", 1L, world)) {
            MiningFacilityDomainState state = tile.state();
            int sourceTier = receipt.func_74762_e("SourceTier");
            int targetTier = receipt.func_74762_e("TargetTier");
            long upgradeEpoch = receipt.func_74763_f("UpgradeEpoch");
            UUID playerId = readUuid(receipt, "Player");
            MiningFacilityBalance.UpgradeCost cost;
            try {
                cost = MiningFacilityBalance.requireUpgradeCost(MiningFacilityTier.fromLevel(sourceTier));
            } catch (RuntimeException exception) {
                data.quarantineReceipt(receiptKey);
                return false;
            }
            if (playerId == null || !upgradeReceiptMatches(receiptKey, receipt, playerId, state.getFacilityId(),
                    upgradeEpoch, sourceTier, targetTier, cost.getRyoCost()) || !upgradePayerMatchesOwner(state, playerId)) {
                data.quarantineReceipt(receiptKey);
                if (notifyFailure && player != null) {
                    deny(player, state.getFacilityId(), "The durable upgrade receipt failed strict validation.");
                }
                return false;
            }
            // When resuming a receipt loaded from world data, persist it again first. Nothing is
            // charged until the intent is known to be on disk.
            if (!receiptPersistenceKnown && !persistFacilityReceipt(world, data, receiptKey, receipt,
                    "upgrade_resume_barrier")) {
                return false;
            }
            // The tier epoch grows by one on each upgrade, so a receipt stamped with epoch 5 at
            // tier 2 is still unstarted at epoch 5 tier 2 and already applied at epoch 6 tier 3.
            // Any other pairing means the facility moved on without this receipt.
            boolean sourceState = state.getTierEpoch() == upgradeEpoch && state.getTier().getLevel() == sourceTier;
            // The Long.MAX_VALUE check keeps upgradeEpoch + 1 from wrapping to a negative epoch.
            boolean targetState = upgradeEpoch < Long.MAX_VALUE && state.getTierEpoch() == upgradeEpoch + 1L
                    && state.getTier().getLevel() == targetTier;
            if (!sourceState && !targetState) {
                // A receipt already marked Applied is only stale, not corrupt, so it is left
                // alone.
                if (!receipt.func_74767_n("Applied")) {
                    data.quarantineReceipt(receiptKey);
                }
                return false;
            }
            // Ryo and material stages need the paying player online. An offline resume stops here
            // and leaves the receipt pending for a later attempt.
            if (!receipt.func_74767_n("RyoCommitted")) {
                if (player == null || !playerId.equals(player.func_110124_au())) {
                    return false;
                }
                BossDropEconomyService.FacilityUpgradeRyoDebitResult debit = BossDropEconomyService.debitFacilityUpgradeRyo(
                        player, state.getFacilityId(), upgradeEpoch, sourceTier, targetTier, cost.getRyoCost());
                if (!debit.isSuccessful() || debit.getTransactionId() == null) {
                    if (notifyFailure) {
                        deny(player, state.getFacilityId(),
                                debit.getMessage().isEmpty() ? "The Ryo upgrade payment is still pending." : debit.getMessage());
                    }
                    return false;
                }
                receipt.func_74757_a("RyoCommitted", true);
                // A replayed debit means the ledger had already taken this payment under the same
                // key, so no second charge was made.
                receipt.func_74757_a("RyoReplay", debit.isReplay());
                receipt.func_186854_a("RyoTransaction", debit.getTransactionId());
                receipt.func_74772_a("RyoCommittedAt", world.func_82737_E());
                data.putReceipt(receiptKey, receipt);
                if (!persistFacilityReceipt(world, data, receiptKey, receipt, "upgrade_ryo_committed")) {
                    return false;
                }
            }
            if (!receipt.func_74767_n("MaterialsCommitted")) {
                if (player == null || !playerId.equals(player.func_110124_au())) {
                    return false;
                }
                // The player-side marker covers a crash between removing items and persisting
                // MaterialsCommitted. If the marker exists, the items are already gone and are not
                // taken again.
                boolean playerDebitRecorded = hasUpgradeMaterialDebit(player, receiptKey, state.getFacilityId(),
                        upgradeEpoch, sourceTier, targetTier);
                if (!playerDebitRecorded) {
                    MiningFacilityInventory.MaterialPlan materials = MiningFacilityInventory.plan(player,
                            cost.getMaterials());
                    if (!materials.isValid() || !materials.apply(player)) {
                        if (notifyFailure) {
                            deny(player, state.getFacilityId(), materials.isValid()
                                    ? "Your material inventory changed; the paid upgrade remains secured for retry."
                                    : materials.getError());
                        }
                        return false;
                    }
                    recordUpgradeMaterialDebit(player, receiptKey, state.getFacilityId(), upgradeEpoch, sourceTier,
                            targetTier);
                }
                // The player marker must be durable before the facility receipt claims the
                // materials were taken.
                if (!persistAndVerifyPlayerDebit(player, "IceeRamenFacilityUpgradeMaterialDebits", receiptKey,
                        "upgrade_material_marker")) {
                    return false;
                }
                receipt.func_74757_a("MaterialsCommitted", true);
                receipt.func_74772_a("MaterialsCommittedAt", world.func_82737_E());
                data.putReceipt(receiptKey, receipt);
                if (!persistFacilityReceipt(world, data, receiptKey, receipt, "upgrade_materials_committed")) {
                    return false;
                }
            }
            // The tier changes only after both payments are committed and persisted. Session
            // invalidation drops any open menu built on the old tier.
            if (sourceState) {
                state.upgradeToNextTier();
                tile.advanceManagementRevision();
                tile.invalidateInteractionSessions();
                tile.markStateChanged(true);
                persistIndexSnapshot(world, tile);
                targetState = true;
            }
            if (!targetState) {
                return false;
            }
            if (!receipt.func_74767_n("Applied")) {
                receipt.func_74757_a("Applied", true);
                receipt.func_74772_a("AppliedAt", world.func_82737_E());
                data.putReceipt(receiptKey, receipt);
            }
            // This persist runs even when Applied was already set, so a terminal state left
            // unsaved by an earlier run gets written.
            return persistFacilityReceipt(world, data, receiptKey, receipt, "upgrade_terminal");
        }
    }

    @Nullable
    private static UpgradeReceiptRef currentUpgradeReceipt(MiningFacilityWorldData data,
            MiningFacilityDomainState state) {
        // Missing data or state is reported as a conflict, not as "no receipt", so callers refuse
        // to start a new upgrade.
        if (data == null || data.isQuarantined() || state == null) {
            return UpgradeReceiptRef.conflict();
        }
        Map<String, CompoundNBT> receipts = data.receiptsForFacilityStatus(state.getFacilityId(), "upgrade",
                "Applied", false);
        UpgradeReceiptRef result = null;
        for (Map.Entry<String, CompoundNBT> entry : receipts.entrySet()) {
            CompoundNBT receipt = entry.getValue();
            if (!MiningFacilityReceiptValidator.isValid(entry.getKey(), receipt)) {
                data.quarantineReceipt(entry.getKey());
                return UpgradeReceiptRef.conflict();
            }
            UUID playerId = readUuid(receipt, "Player");
            if (!upgradePayerMatchesOwner(state, playerId)) {
                data.quarantineReceipt(entry.getKey());
                return UpgradeReceiptRef.conflict();
            }
            long epoch = receipt.func_74763_f("UpgradeEpoch");
            int sourceTier = receipt.func_74762_e("SourceTier");
            int targetTier = receipt.func_74762_e("TargetTier");
            boolean sourceState = epoch == state.getTierEpoch()
                    && sourceTier == state.getTier().getLevel();
            boolean targetState = epoch < Long.MAX_VALUE && epoch + 1L == state.getTierEpoch()
                    && targetTier == state.getTier().getLevel();
            // && binds tighter than ||, so an exact source match always counts. A target match
            // counts only while Applied is still false.
            boolean relevant = sourceState || targetState && !receipt.func_74767_n("Applied");
            // An unapplied receipt that fits neither state cannot be completed and is quarantined.
            // Applied receipts from earlier epochs are skipped.
            if (!relevant) {
                if (!receipt.func_74767_n("Applied")) {
                    data.quarantineReceipt(entry.getKey());
                    return UpgradeReceiptRef.conflict();
                }
                continue;
            }
            // Two live receipts for one facility are reported as a conflict without choosing
            // between them.
            if (result != null) {
                return UpgradeReceiptRef.conflict();
            }
            result = new UpgradeReceiptRef(entry.getKey(), receipt, false);
        }
        return result;
    }

    private static boolean upgradePayerMatchesOwner(MiningFacilityDomainState state,
            @Nullable UUID playerId) {
        if (state == null || playerId == null) {
            return false;
        }
        // When the owner resolves to no personal player, any payer id is accepted. Otherwise only
        // that player may pay.
        UUID personalOwner = MiningFacilityOwnership.personalPlayerId(state.getOwnerVillageId());
        return personalOwner == null || personalOwner.equals(playerId);
    }

    private static boolean hasUnsettledUpgrade(MiningFacilityWorldData data,
            MiningFacilityDomainState state) {
        UpgradeReceiptRef receipt = currentUpgradeReceipt(data, state);
        return receipt != null;
    }

    /**
     * Stricter than currentUpgradeReceipt: any unapplied or invalid upgrade receipt counts as
     * pending, whatever its epoch.
     */
    private static boolean hasAnyPendingUpgrade(MiningFacilityWorldData data, UUID facilityId) {
        if (data == null || facilityId == null) {
            return false;
        }
        Map<String, CompoundNBT> receipts = data.receiptsForFacilityStatus(facilityId, "upgrade", "Applied",
                false);
        for (Map.Entry<String, CompoundNBT> entry : receipts.entrySet()) {
            if (!MiningFacilityReceiptValidator.isValid(entry.getKey(), entry.getValue())) {
                data.quarantineReceipt(entry.getKey());
                return true;
            }
            if (!entry.getValue().func_74767_n("Applied")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Missing arguments and invalid receipts count as unresolved, so callers block instead of
     * proceeding.
     */
    private static boolean hasUnresolvedRaidReceipt(MiningFacilityWorldData data, UUID facilityId) {
        if (data == null || facilityId == null) {
            return true;
        }
        Map<String, CompoundNBT> receipts = data.receiptsForFacilityStatus(facilityId, "raid",
                "DomainResolved", false);
        for (Map.Entry<String, CompoundNBT> entry : receipts.entrySet()) {
            CompoundNBT receipt = entry.getValue();
            if (!MiningFacilityReceiptValidator.isValid(entry.getKey(), receipt)
                    || receipt.func_74767_n("Prepared") && !receipt.func_74767_n("DomainResolved")) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasActiveHostileSession(UUID facilityId) {
        if (facilityId == null) {
            return false;
        }
        Integer count = HOSTILE_SESSION_COUNTS.get(facilityId);
        return count != null && count > 0;
    }

    private static void putInteractionSession(UUID playerId, InteractionSession session) {
        if (playerId == null || session == null) {
            return;
        }
        // The replaced session is unindexed before the new one is indexed, so a player switching
        // modes keeps the counts correct.
        InteractionSession prior = SESSIONS.put(playerId, session);
        unindexHostileSession(prior);
        indexHostileSession(session);
    }

    @Nullable
    private static InteractionSession removeInteractionSession(UUID playerId) {
        if (playerId == null) {
            return null;
        }
        InteractionSession removed = SESSIONS.remove(playerId);
        unindexHostileSession(removed);
        return removed;
    }

    private static void clearInteractionSessions() {
        SESSIONS.clear();
        HOSTILE_SESSION_COUNTS.clear();
    }

    private static void indexHostileSession(@Nullable InteractionSession session) {
        if (session == null || session.mode != InteractionMode.HOSTILE || session.facilityId == null) {
            return;
        }
        Integer count = HOSTILE_SESSION_COUNTS.get(session.facilityId);
        HOSTILE_SESSION_COUNTS.put(session.facilityId, count == null ? 1 : count + 1);
    }

    private static void unindexHostileSession(@Nullable InteractionSession session) {
        if (session == null || session.mode != InteractionMode.HOSTILE || session.facilityId == null) {
            return;
        }
        Integer count = HOSTILE_SESSION_COUNTS.get(session.facilityId);
        // A missing or 1 count drops the entry, so the count never goes below zero.
        if (count != null && count > 1) {
            HOSTILE_SESSION_COUNTS.put(session.facilityId, count - 1);
        } else {
            HOSTILE_SESSION_COUNTS.remove(session.facilityId);
        }
    }

    private static void tickRaid(ServerWorld world, MiningFacilityTileEntity tile,
            MiningFacilityDomainState state, long now) {
        if (!state.isOperational()) {
            return;
        }
        MiningFacilityRaidPhase phaseBefore = state.getRaidState().getPhase();
        // An idle facility with an unsettled upgrade or defense purchase does not start a raid, so
        // tier and defenses cannot shift mid-raid.
        if (phaseBefore == MiningFacilityRaidPhase.IDLE
                && (hasUnsettledUpgrade(MiningFacilityWorldData.get(world), state)
                        || hasAnyPendingDefensePurchase(MiningFacilityWorldData.get(world), state.getFacilityId()))) {
            return;
        }
        // Presence is scanned only while capturing, or while idle with a hostile session that
        // could start a capture. Other phases pass an empty presence.
        MiningFacilityRaidEngine.CapturePresence presence =
                phaseBefore == MiningFacilityRaidPhase.CAPTURING
                        || phaseBefore == MiningFacilityRaidPhase.IDLE
                                && hasActiveHostileSession(state.getFacilityId())
                ? capturePresence(world, tile, state)
                : MiningFacilityRaidEngine.CapturePresence.none();
        MiningFacilityRaidEngine.RaidTickResult result = MiningFacilityRaidEngine.tick(state, now, presence);
        // Any phase change bumps the management revision so views built on the old phase are
        // rejected.
        if (phaseBefore != state.getRaidState().getPhase()) {
            tile.advanceManagementRevision();
        }
        if (result.hasEvent(MiningFacilityRaidEngine.RaidEvent.CAPTURE_STARTED)) {
            VillageMissionTypes.VillageId attacking
                    = VillageMissionTypes.VillageId.parse(state.getRaidState().getLockedCaptureVillage());
            notifyOwner(world.func_73046_m(), tile, "capture_started", "Mining Facility Under Attack",
                    (attacking == null ? "A hostile village" : attacking.displayName())
                    + " began capturing the " + displayResource(state.getResource()) + " facility.",
                    "danger", 140, true);
        }
        if (result.hasEvent(MiningFacilityRaidEngine.RaidEvent.CAPTURE_COMPLETED)) {
            VillageMissionTypes.VillageId attacking
                    = VillageMissionTypes.VillageId.parse(state.getRaidState().getCapturingVillage());
            notifyOwner(world.func_73046_m(), tile, "facility_captured", "Mining Facility Captured",
                    (attacking == null ? "A hostile village" : attacking.displayName())
                    + " exposed the " + displayResource(state.getResource())
                    + " facility for 90 seconds.",
                    "danger", 160, true);
        }
        if (result.hasEvent(MiningFacilityRaidEngine.RaidEvent.RAID_REPELLED)) {
            notifyOwner(world.func_73046_m(), tile, "raid_repelled", "Raid Repelled",
                    displayResource(state.getResource()) + " facility survived the vulnerability window.",
                    "success", 140, false);
        }
        boolean showRaidCard = shouldShowRaidCard(state, now);
        if (showRaidCard) {
            // While the card is shown it is resent on events, on a phase change, and every 20
            // ticks (once per second at the normal tick rate).
            if (!result.getEvents().isEmpty()
                    || now % 20L == 0L
                    || phaseBefore != state.getRaidState().getPhase()) {
                sendRaidCardToOwner(world.func_73046_m(), tile, true);
            }
        } else if (result.hasEvent(MiningFacilityRaidEngine.RaidEvent.CAPTURE_RESET)
                || result.hasEvent(MiningFacilityRaidEngine.RaidEvent.RECOVERY_COMPLETED)
                || state.getRaidState().getProtectionUntilGameTick() == now) {
            sendRaidCardToOwner(world.func_73046_m(), tile, false);
        }
    }

}
