package net.mcreator.iceeramen.systems.facilities;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;
import net.mcreator.iceeramen.config.FacilityDefenseConfig;
import net.mcreator.iceeramen.systems.economy.BossDropEconomyService;
import net.mcreator.iceeramen.systems.persistence.ServerTargetedPersistence;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionTypes;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.world.server.ServerWorld;

public final class MiningFacilityService {
    private static final Set<String> HALF_HEALTH_ALERTS = new HashSet<>();

    /**
     * PRESENT and ABSENT are proven answers. UNAVAILABLE means the debit could not be decided, and
     * callers wait rather than retire or commit on it.
     */
    private enum RepairDebitMarkerState {
        PRESENT,
        ABSENT,
        UNAVAILABLE
    }

    private static void finishResolvedRaid(ServerWorld world, MiningFacilityTileEntity tile, String receiptKey,
            CompoundNBT raidReceipt, boolean indexCheckpointCurrent) {
        MiningFacilityWorldData data = MiningFacilityWorldData.get(world);
        // DefenderNotified is claimed and saved before the owner is told. If the save fails, the
        // old receipt is restored and nothing is sent, so the notice goes out at most once.
        if (!raidReceipt.func_74767_n("DefenderNotified")) {
            CompoundNBT priorReceipt = raidReceipt.func_74737_b();
            raidReceipt.func_74757_a("DefenderNotified", true);
            data.putReceipt(receiptKey, raidReceipt);
            if (!persistFacilityReceipt(world, data, receiptKey, raidReceipt,
                    "raid_defender_notification_claimed")) {
                data.putReceipt(receiptKey, priorReceipt);
                return;
            }
            notifyOwner(world.func_73046_m(), tile, "facility_destroyed", "Mining Facility Disabled",
                    displayResource(tile.state().getResource())
                    + " facility is awaiting repair; its stored resources were stolen.", "danger", 180, false);
        }
        sendRaidCardToOwner(world.func_73046_m(), tile, false);
        // The index snapshot is rewritten only when the caller's checkpoint is stale.
        if (!indexCheckpointCurrent) {
            tile.markStateChanged(true);
            persistIndexSnapshot(world, tile);
        }
        // Loot goes out here only to an online recipient.
        if (raidReceipt.func_186855_b("Recipient")) {
            ServerPlayerEntity online = world.func_73046_m().func_184103_al()
                    .func_177451_a(raidReceipt.func_186857_a("Recipient"));
            if (online != null) {
                deliverLiveRaidReceiptLoot(online, data, receiptKey, raidReceipt);
            }
        }
    }

    private static void reconcileAwaitingRepairReceipt(ServerWorld world, MiningFacilityTileEntity tile,
            MiningFacilityWorldData data) {
        MiningFacilityDomainState state = tile.state();
        long generation = state.getAwaitingRepairGeneration();
        if (generation < 0L) {
            return;
        }
        String receiptKey = generation > 0L
                ? MiningFacilityReceiptValidator.raidKey(state.getFacilityId(), generation) : null;
        CompoundNBT receipt = receiptKey == null ? null : data.receipt(receiptKey);
        if (receipt == null) {
            if (FacilityDefenseConfig.fallbackTierOneAutoRepairEnabled()
                    && !MiningFacilityOwnership.isNpcManaged(state) && !state.hasFallbackAutoRepairScheduled()) {
                MiningFacilityDomainState scheduled = state.copy();
                // Each step works on a copy: schedule, persist, then commit against the state read
                // above. Because of short-circuiting, a failure at any step leaves the tile state
                // untouched.
                if (MiningFacilityRaidEngine.scheduleReceiptlessLegacyFallbackRepair(scheduled,
                        world.func_82737_E(), FacilityDefenseConfig.fallbackAutoRepairDelayTicks())
                        && persistPreparedDomainState(world, data, tile, state, scheduled,
                        "fallback_repair_legacy_deadline") && tile.commitDomainState(state, scheduled)) {
                    markPreparedDomainStateCommitted(tile);
                    tile.advanceManagementRevision();
                    tile.invalidateInteractionSessions();
                    tile.markStateChanged(true);
                }
            }
            return;
        }
        // An invalid receipt is quarantined and gets no fallback schedule.
        if (!MiningFacilityReceiptValidator.isValid(receiptKey, receipt)) {
            data.quarantineReceipt(receiptKey);
            return;
        }
        boolean changed = false;
        CompoundNBT priorReceipt = receipt.func_74737_b();
        if (receipt.func_74767_n("Removed")) {
            receipt.func_74757_a("Removed", false);
            changed = true;
        }
        if (!receipt.func_74767_n("DomainResolved")) {
            receipt.func_74757_a("DomainResolved", true);
            receipt.func_74772_a("ResolvedAt", world.func_82737_E());
            changed = true;
        }
        if (changed) {
            data.putReceipt(receiptKey, receipt);
            if (!persistFacilityReceipt(world, data, receiptKey, receipt, "raid_awaiting_repair_reconciled")) {
                data.putReceipt(receiptKey, priorReceipt);
                return;
            }
        }
        // The state is read again so the schedule below commits against the current tile state.
        state = tile.state();
        if (FacilityDefenseConfig.fallbackTierOneAutoRepairEnabled()
                && !MiningFacilityOwnership.isNpcManaged(state) && !state.hasFallbackAutoRepairScheduled()
                && fallbackReceiptMatchesCurrentTier(state, receipt)) {
            // Type 99 accepts any numeric tag. A negative ResolvedAt counts as 0, and a missing
            // one uses the current tick.
            long resolvedAt = receipt.func_150297_b("ResolvedAt", 99)
                    ? Math.max(0L, receipt.func_74763_f("ResolvedAt")) : world.func_82737_E();
            long lastProcessed = state.getRaidState().getLastProcessedGameTick();
            // When world time is behind the last processed tick, the later of the two ticks is the
            // base. Example: now 500, lastProcessed 1000, ResolvedAt 800 gives base 1000, so the
            // deadline is 1000 plus the delay.
            long scheduleBase = world.func_82737_E() < lastProcessed ? Math.max(resolvedAt, lastProcessed) : resolvedAt;
            long deadline = fallbackDeadlineAt(scheduleBase, FacilityDefenseConfig.fallbackAutoRepairDelayTicks());
            MiningFacilityDomainState scheduled = state.copy();
            if (MiningFacilityRaidEngine.scheduleFallbackRepair(scheduled, generation, deadline)
                    && persistPreparedDomainState(world, data, tile, state, scheduled,
                    "fallback_repair_receipt_deadline") && tile.commitDomainState(state, scheduled)) {
                markPreparedDomainStateCommitted(tile);
                tile.advanceManagementRevision();
                tile.invalidateInteractionSessions();
                tile.markStateChanged(true);
            }
        }
        if (!receipt.func_74767_n("DefenderNotified")) {
            finishResolvedRaid(world, tile, receiptKey, receipt, false);
        }
    }

    /**
     * Returns true only when this call finished the fallback repair, or resumed a paid repair that
     * cleared the schedule.
     */
    private static boolean reconcileFallbackAutoRepair(ServerWorld world, MiningFacilityTileEntity tile,
            MiningFacilityWorldData data) {
        if (world == null || tile == null || !tile.isInitialized() || tile.isQuarantined() || data == null
                || data.isQuarantined()) {
            return false;
        }
        MiningFacilityDomainState state = tile.state();
        if (!state.hasFallbackAutoRepairScheduled()) {
            return false;
        }
        // A schedule that is no longer allowed is cancelled by setting its deadline to 0. This
        // still returns false because no repair happened.
        if (MiningFacilityOwnership.isNpcManaged(state)
                || !FacilityDefenseConfig.fallbackTierOneAutoRepairEnabled()) {
            MiningFacilityDomainState cancelled = state.copy();
            cancelled.setReconstructionEndsAtGameTick(0L);
            cancelled.incrementRevision();
            cancelled.validate();
            if (!tile.commitDomainState(state, cancelled)) {
                return false;
            }
            tile.advanceManagementRevision();
            tile.invalidateInteractionSessions();
            tile.markStateChanged(true);
            persistIndexSnapshot(world, tile);
            return false;
        }
        long now = world.func_82737_E();
        long lastProcessed = state.getRaidState().getLastProcessedGameTick();
        // World time went backwards, so the deadline is moved to the same remaining delay counted
        // from now.
        if (now < lastProcessed) {
            MiningFacilityDomainState rebased = state.copy();
            rebased.setReconstructionEndsAtGameTick(fallbackRollbackDeadline(now, lastProcessed,
                    state.getReconstructionEndsAtGameTick(),
                    FacilityDefenseConfig.fallbackAutoRepairDelayTicks()));
            rebased.getRaidState().setLastProcessedGameTick(now);
            rebased.incrementRevision();
            rebased.validate();
            if (!tile.commitDomainState(state, rebased)) {
                return false;
            }
            tile.advanceManagementRevision();
            tile.invalidateInteractionSessions();
            tile.markStateChanged(true);
            persistIndexSnapshot(world, tile);
            state = tile.state();
        }
        long deadline = state.getReconstructionEndsAtGameTick();
        if (now < deadline) {
            return false;
        }
        long generation = state.getAwaitingRepairGeneration();
        // The repair needs either a valid, resolved raid receipt for the current tier or a
        // receiptless legacy raid that matches the last resolved generation.
        String raidReceiptKey = generation > 0L
                ? MiningFacilityReceiptValidator.raidKey(state.getFacilityId(), generation) : null;
        CompoundNBT raidReceipt = raidReceiptKey == null ? null : data.receipt(raidReceiptKey);
        boolean receiptBacked = raidReceiptKey != null && raidReceipt != null
                && MiningFacilityReceiptValidator.isValid(raidReceiptKey, raidReceipt)
                && raidReceipt.func_74767_n("DomainResolved")
                && fallbackReceiptMatchesCurrentTier(state, raidReceipt);
        // With no receipt, the repair is allowed only for a player-managed facility whose last
        // resolved raid generation equals the awaiting one.
        boolean provenReceiptlessLegacy = raidReceipt == null
                && !MiningFacilityOwnership.isNpcManaged(state)
                && state.getRaidState().getLastResolvedRaidGeneration() == generation;
        if (!receiptBacked && !provenReceiptlessLegacy) {
            // Only a receipt that fails validation is quarantined. A valid but unresolved or
            // tier-mismatched receipt is kept.
            if (raidReceiptKey != null && raidReceipt != null
                    && !MiningFacilityReceiptValidator.isValid(raidReceiptKey, raidReceipt)) {
                data.quarantineReceipt(raidReceiptKey);
            }
            return false;
        }
        RepairReceiptRef pending = currentRepairReceipt(data, state);
        if (pending != null && pending.conflict) {
            return false;
        }
        if (pending != null) {
            CompoundNBT repairReceipt = pending.receipt;
            UUID payer = readUuid(repairReceipt, "Player");
            // A repair receipt without a payer can never be settled, so it is quarantined.
            if (payer == null) {
                data.quarantineReceipt(pending.key);
                return false;
            }
            if (!repairReceipt.func_74767_n("MaterialsCommitted")) {
                ServerPlayerEntity online = world.func_73046_m().func_184103_al().func_177451_a(payer);
                RepairDebitMarkerState marker = repairMaterialDebitMarkerState(world, online, payer,
                        pending.key, state.getFacilityId(), generation, state.getTierEpoch(), state.getTier().getLevel());
                BossDropEconomyService.FacilityRepairRyoReceiptState economy = BossDropEconomyService
                        .facilityRepairRyoReceiptState(world.func_73046_m(), payer,
                        state.getFacilityId(), generation, state.getTierEpoch(), state.getTier().getLevel(),
                        repairReceipt.func_74763_f("RyoCost"));
                // Either proof of payment (a material marker or a Ryo receipt) commits the repair.
                // Only when both are proven ABSENT is the unpaid intent retired. Any UNAVAILABLE
                // side leaves everything as is for a later pass.
                if (marker != RepairDebitMarkerState.PRESENT
                        && economy != BossDropEconomyService.FacilityRepairRyoReceiptState.PRESENT) {
                    if (marker != RepairDebitMarkerState.ABSENT
                            || economy != BossDropEconomyService.FacilityRepairRyoReceiptState.ABSENT) {
                        return false;
                    }
                    CompoundNBT prior = repairReceipt.func_74737_b();
                    // The intent is retired in memory first, then persisted. If the save fails,
                    // the prior receipt is put back so memory and disk still agree.
                    if (!data.retireReceipt(pending.key)) {
                        return false;
                    }
                    if (!persistFacilityReceiptRetirement(world, data, pending.key,
                            "fallback_repair_uncommitted_intent_retired")) {
                        data.putReceipt(pending.key, prior);
                        return false;
                    } else {
                        pending = null;
                    }
                } else {
                    // Paid evidence is recorded before the repair resumes, so a later pass skips
                    // the payment lookup for this receipt.
                    repairReceipt.func_74757_a("MaterialsCommitted", true);
                    repairReceipt.func_74772_a("MaterialsCommittedAt", now);
                    data.putReceipt(pending.key, repairReceipt);
                    if (!persistFacilityReceipt(world, data, pending.key, repairReceipt,
                            "fallback_repair_paid_evidence")) {
                        return false;
                    }
                }
            }
            if (pending != null) {
                UUID paidPayer = readUuid(pending.receipt, "Player");
                ServerPlayerEntity online = paidPayer == null ? null
                        : world.func_73046_m().func_184103_al().func_177451_a(paidPayer);
                resumeRepair(online, world, tile, pending.key, pending.receipt, false, false);
                return !tile.state().hasFallbackAutoRepairScheduled();
            }
        }
        state = tile.state();
        // The repair may have been resolved or rescheduled above, so it completes only if the
        // deadline read earlier is still the current one.
        if (!state.hasFallbackAutoRepairScheduled() || state.getAwaitingRepairGeneration() != generation
                || state.getReconstructionEndsAtGameTick() != deadline) {
            return false;
        }
        MiningFacilityDomainState repaired = state.copy();
        if (!MiningFacilityRaidEngine.completeFallbackRepair(repaired, generation, deadline, now,
                FacilityDefenseConfig.fallbackAutoRepairHealthFraction(),
                FacilityDefenseConfig.fallbackAutoRepairProtectionTicks())
                || !persistPreparedDomainState(world, data, tile, state, repaired,
                "fallback_repair_completed") || !tile.commitDomainState(state, repaired)) {
            return false;
        }
        markPreparedDomainStateCommitted(tile);
        tile.advanceManagementRevision();
        tile.invalidateInteractionSessions();
        tile.markStateChanged(true);
        sendRaidCardToOwner(world.func_73046_m(), tile, false);
        notifyOwner(world.func_73046_m(), tile, "facility_fallback_repaired", "Mining Facility Repaired",
                displayResource(repaired.getResource())
                + " facility repaired automatically after twenty minutes and is protected.", "info", 120, false);
        return true;
    }

    private static RepairDebitMarkerState repairMaterialDebitMarkerState(ServerWorld world,
            @Nullable ServerPlayerEntity player, UUID playerId, String receiptKey, UUID facilityId,
            long generation, long tierEpoch, int tierLevel) {
        if (world == null || world.func_73046_m() == null || playerId == null
                || receiptKey == null || facilityId == null) {
            return RepairDebitMarkerState.UNAVAILABLE;
        }
        // The online copy is checked first. A matching marker counts only if it persists and
        // verifies.
        if (player != null) {
            if (hasRepairMaterialDebit(player, receiptKey, facilityId, generation, tierEpoch, tierLevel)) {
                return persistAndVerifyPlayerDebit(player, "IceeRamenFacilityRepairMaterialDebits", receiptKey,
                        "fallback_repair_marker_verify")
                        ? RepairDebitMarkerState.PRESENT : RepairDebitMarkerState.UNAVAILABLE;
            }
            // A live entry for this key that failed verification makes the state unknown;
            // without one, the saved player file decides.
            CompoundNBT live = player.getPersistentData().func_74775_l("IceeRamenFacilityRepairMaterialDebits");
            if (live.func_74764_b(receiptKey)) {
                return RepairDebitMarkerState.UNAVAILABLE;
            }
        }
        try {
            File file = ServerTargetedPersistence.playerDataFile(world.func_73046_m(), playerId);
            // A missing player file means unknown, not absent.
            if (!file.isFile()) {
                return RepairDebitMarkerState.UNAVAILABLE;
            }
            CompoundNBT root = CompressedStreamTools.func_244263_a(file);
            if (root == null) {
                return RepairDebitMarkerState.UNAVAILABLE;
            }
            CompoundNBT forgeData = root.func_74775_l("ForgeData");
            // Tag type 10 is a compound. With no marker table, or no entry for this key, the debit
            // is proven absent.
            if (!forgeData.func_150297_b("IceeRamenFacilityRepairMaterialDebits", 10)) {
                return RepairDebitMarkerState.ABSENT;
            }
            CompoundNBT markers = forgeData.func_74775_l("IceeRamenFacilityRepairMaterialDebits");
            if (!markers.func_74764_b(receiptKey)) {
                return RepairDebitMarkerState.ABSENT;
            }
            // An entry of the wrong type cannot be judged either way.
            if (!markers.func_150297_b(receiptKey, 10)) {
                return RepairDebitMarkerState.UNAVAILABLE;
            }
            CompoundNBT marker = markers.func_74775_l(receiptKey);
            // Every field must match this exact repair: schema 1, key, facility, generation, tier
            // epoch and tier.
            boolean valid = marker.func_150297_b("MarkerSchema", 99)
                    && marker.func_74762_e("MarkerSchema") == 1
                    && receiptKey.equals(marker.func_74779_i("ReceiptKey"))
                    && marker.func_74767_n("MaterialsDebited")
                    && marker.func_186855_b("Facility")
                    && facilityId.equals(marker.func_186857_a("Facility"))
                    && marker.func_74763_f("RepairGeneration") == generation
                    && marker.func_74763_f("TierEpoch") == tierEpoch
                    && marker.func_74762_e("Tier") == tierLevel;
            return valid ? RepairDebitMarkerState.PRESENT : RepairDebitMarkerState.UNAVAILABLE;
        } catch (Exception exception) {
            return RepairDebitMarkerState.UNAVAILABLE;
        }
    }

    /**
     * The facility must now sit one tier below the receipt's SourceTier, or on the same tier when
     * SourceTier has no previous tier. A level that fromLevel rejects gives false.
     */
    static boolean fallbackReceiptMatchesCurrentTier(MiningFacilityDomainState state, @Nullable CompoundNBT receipt) {
        if (state == null || receipt == null || !state.isAwaitingRepair()
                || !receipt.func_150297_b("SourceTier", 99)) {
            return false;
        }
        try {
            MiningFacilityTier source = MiningFacilityTier.fromLevel(receipt.func_74762_e("SourceTier"));
            MiningFacilityTier expected = source.hasPreviousTier() ? source.previousTier() : source;
            return state.getTier() == expected;
        } catch (IllegalArgumentException exception) {
            return false;
        }
    }

    static long fallbackRollbackDeadline(long currentGameTick, long lastProcessedGameTick,
            long persistedDeadline, long configuredDelayTicks) {
        // All inputs must be positive, except the two ticks, which may be zero. Anything else
        // throws.
        if (currentGameTick < 0L || lastProcessedGameTick < 0L || persistedDeadline <= 0L
                || configuredDelayTicks <= 0L) {
            throw new IllegalArgumentException("Facility fallback rollback timing is invalid.");
        }
        // Keep the delay that was still left at the last processed tick, capped at the
        // configured delay, and count it from the current tick.
        long remaining = Math.max(1L, Math.min(configuredDelayTicks,
                persistedDeadline > lastProcessedGameTick
                        ? persistedDeadline - lastProcessedGameTick : configuredDelayTicks));
        return fallbackDeadlineAt(currentGameTick, remaining);
    }

    /**
     * The base is clamped to zero or more, the delay to at least 1, and the sum saturates at
     * Long.MAX_VALUE. The result is always at least 1, so 0 stays free to mean no deadline, as in
     * the cancel path.
     */
    private static long fallbackDeadlineAt(long baseTick, long delayTicks) {
        long base = Math.max(0L, baseTick);
        long delay = Math.max(1L, delayTicks);
        long deadline = base > Long.MAX_VALUE - delay ? Long.MAX_VALUE : base + delay;
        return Math.max(1L, deadline);
    }

    /**
     * A null player does nothing. The facility id is left out of the payload when null.
     */
    private static void sendInactiveSession(ServerPlayerEntity player, @Nullable UUID facilityId, int sequence,
            String message) {
        if (player == null) {
            return;
        }
        CompoundNBT payload = new CompoundNBT();
        if (facilityId != null) {
            payload.func_186854_a("facility_id", facilityId);
        }
        payload.func_74757_a("active", false);
        payload.func_74757_a("complete", true);
        payload.func_74778_a("state", "IDLE");
        payload.func_74768_a("sequence", sequence);
        payload.func_74778_a("message", safeText(message));
        MiningFacilityNetwork.sendSession(player, payload);
    }

    private static boolean isEligibleRaidLootRecipient(ServerWorld world, MiningFacilityDomainState state, UUID playerId) {
        if (world == null || state == null || playerId == null) {
            return false;
        }
        ServerPlayerEntity online = world.func_73046_m().func_184103_al().func_177451_a(playerId);
        // An offline player qualifies by damage greater than zero or by having started the
        // capture. An online player with a resolvable village qualifies only through village
        // match.
        if (online == null) {
            // Offline players qualify through dealt damage or by having started the capture.
            return state.getLootContributions().getDamage(playerId) > 0.0D
                    || playerId.equals(state.getRaidState().getCaptureInitiator());
        }
        if (!MiningFacilityVillageAccess.canResolveVillage(online)) {
            // Without a resolvable village, the same contribution check applies.
            return state.getLootContributions().getDamage(playerId) > 0.0D
                    || playerId.equals(state.getRaidState().getCaptureInitiator());
        }
        VillageMissionTypes.VillageId current = MiningFacilityVillageAccess.village(online);
        VillageMissionTypes.VillageId capturing =
                VillageMissionTypes.VillageId.parse(state.getRaidState().getCapturingVillage());
        // The player's current village must be non-null and identical to the parsed capturing
        // village.
        return current != null && current == capturing;
    }

    private static void maybeSendHalfHealthAlert(ServerWorld world, MiningFacilityTileEntity tile) {
        MiningFacilityDomainState state = tile.state();
        // The alert fires at or below half health. Example: max 200, health 100 alerts and 101
        // does not.
        if (state.getHealth() > state.getMaximumHealth() * 0.5D) {
            return;
        }
        // Both keys include the raid generation, so each new raid can alert once more.
        String key = state.getFacilityId() + ":" + state.getRaidState().getRaidGeneration();
        String receiptKey = MiningFacilityReceiptValidator.halfHealthKey(
                state.getFacilityId(), state.getRaidState().getRaidGeneration());
        MiningFacilityWorldData data = MiningFacilityWorldData.get(world);
        // A receipt found in world data also fills the in-memory set, so later calls skip the
        // lookup.
        if (HALF_HEALTH_ALERTS.contains(key) || data.receipt(receiptKey) != null) {
            HALF_HEALTH_ALERTS.add(key);
            return;
        }
        CompoundNBT receipt = MiningFacilityReceiptValidator.stamp(new CompoundNBT(),
                MiningFacilityReceiptValidator.ReceiptKind.HALF_HEALTH);
        receipt.func_186854_a("Facility", state.getFacilityId());
        receipt.func_74772_a("RaidGeneration", state.getRaidState().getRaidGeneration());
        receipt.func_74772_a("RecordedAt", world.func_82737_E());
        data.putReceipt(receiptKey, receipt);
        HALF_HEALTH_ALERTS.add(key);
        notifyOwner(world.func_73046_m(), tile, "half_health", "Facility Integrity Critical",
                displayResource(state.getResource()) + " facility has fallen below 50% health.", "warning", 120, true);
    }

    /**
     * A conflict result carries an empty key and receipt. Callers check conflict before using
     * either.
     */
    private static final class RepairReceiptRef {
        private final String key;
        private final CompoundNBT receipt;
        private final boolean conflict;

        private RepairReceiptRef(String key, CompoundNBT receipt, boolean conflict) {
            this.key = key;
            this.receipt = receipt;
            this.conflict = conflict;
        }

        private static RepairReceiptRef conflict() {
            return new RepairReceiptRef("", new CompoundNBT(), true);
        }
    }
}
