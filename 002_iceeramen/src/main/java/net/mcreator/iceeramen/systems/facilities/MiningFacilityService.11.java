package net.mcreator.iceeramen.systems.facilities;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.systems.diagnostics.IceeServerDiagnostics;
import net.mcreator.iceeramen.systems.economy.BossDropEconomyService;
import net.mcreator.iceeramen.systems.economy.EconomyLedger;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.world.server.ServerWorld;

public final class MiningFacilityService {

    /**
     * Result of a receipt lookup. A null reference means no matching receipt; conflict means
     * invalid or ambiguous receipts, and then key and receipt are empty placeholders.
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

    // Drives a paid repair through its durable stages: materials, Ryo escrow, domain change,
    // Ryo settlement and terminal persistence. Each stage is recorded on the receipt so a retry
    // resumes where the last attempt stopped.
    private static ActionOutcome resumeRepair(@Nullable ServerPlayerEntity player, ServerWorld world,
            MiningFacilityTileEntity tile, String receiptKey, CompoundNBT receipt, boolean notifyFailure,
            boolean receiptPersistenceKnown) {
        MiningFacilityWorldData data = MiningFacilityWorldData.get(world);
        if (data.isQuarantined() || tile.isQuarantined()) {
            return ActionOutcome.rejected("Mining facility data is read-only pending administrator repair.");
        }
        try (IceeServerDiagnostics.Scope ignored =
                IceeServerDiagnostics.begin("facility.mine.repair_reconcile", 1L, world)) {
            MiningFacilityDomainState state = tile.state();
            UUID payer = readUuid(receipt, "Player");
            long generation = receipt.func_74763_f("RepairGeneration");
            long tierEpoch = receipt.func_74763_f("TierEpoch");
            int tierLevel = receipt.func_74762_e("Tier");
            MiningFacilityBalance.RepairCost cost;
            try {
                // The tier decides the cost; a tier that cannot be resolved makes the receipt
                // unusable, so it is quarantined instead of retried.
                cost = MiningFacilityBalance.repairCost(MiningFacilityTier.fromLevel(tierLevel));
            } catch (RuntimeException exception) {
                data.quarantineReceipt(receiptKey);
                return ActionOutcome.rejected("The durable repair receipt has an invalid tier.");
            }
            if (payer == null || !repairReceiptMatches(receiptKey, receipt, payer, state.getFacilityId(),
                    state.getOwnerVillageId(), generation, tierEpoch, tierLevel, cost.getRyoCost())) {
                data.quarantineReceipt(receiptKey);
                return ActionOutcome.rejected("The durable repair receipt failed strict validation.");
            }
            // Barrier: the receipt must be durable before any material or Ryo debit, otherwise a
            // crash could leave a debit with no receipt to reconcile it. Callers that just wrote
            // the receipt skip this.
            if (!receiptPersistenceKnown
                    && !persistFacilityReceipt(world, data, receiptKey, receipt, "repair_resume_barrier")) {
                return ActionOutcome.rejected("The repair receipt could not be made durable; reconciliation will retry safely.");
            }
            // sourceState means the facility still awaits this exact repair; targetState means a
            // prior attempt already applied it (full health, same tier and epoch) after materials
            // were secured. Anything else means the facility moved on, and no further money or
            // items are touched.
            boolean sourceState = state.isAwaitingRepair() && state.getAwaitingRepairGeneration() == generation
                    && state.getTierEpoch() == tierEpoch && state.getTier().getLevel() == tierLevel;
            boolean targetState = !state.isAwaitingRepair() && state.getTierEpoch() == tierEpoch
                    && state.getTier().getLevel() == tierLevel
                    && Double.compare(state.getHealth(), state.getMaximumHealth()) == 0
                    && receipt.func_74767_n("MaterialsCommitted");
            if (!sourceState && !targetState) {
                return ActionOutcome.rejected("The facility changed before its paid repair could be applied.");
            }
            if (!receipt.func_74767_n("MaterialsCommitted")) {
                // Materials come from a live inventory, so this stage needs the payer online;
                // offline reconciliation stops here until they reconnect.
                if (player == null || !payer.equals(player.func_110124_au())) {
                    return ActionOutcome.rejected("The repair payer must reconnect so the material escrow can be reconciled.");
                }
                // The per-player debit marker keyed by receiptKey stops a retry from taking
                // materials twice when the marker landed but MaterialsCommitted did not.
                boolean marker = hasRepairMaterialDebit(player, receiptKey, state.getFacilityId(), generation,
                        tierEpoch, tierLevel);
                if (!marker) {
                    MiningFacilityInventory.MaterialPlan materials =
                            MiningFacilityInventory.plan(player, cost.getMaterials());
                    // An invalid plan reports its own error; a valid plan that fails to apply
                    // means the inventory changed between planning and applying.
                    if (!materials.isValid() || !materials.apply(player)) {
                        String failure = materials.isValid()
                                ? "Your inventory changed before any Ryo was secured; restore the required materials and retry."
                                : materials.getError();
                        if (notifyFailure) {
                            deny(player, state.getFacilityId(), failure);
                        }
                        return ActionOutcome.rejected(failure);
                    }
                    recordRepairMaterialDebit(player, receiptKey, state.getFacilityId(), generation, tierEpoch,
                            tierLevel);
                }
                // The marker must be durable on the player before the receipt claims
                // MaterialsCommitted; the reverse order could record a commit whose item debit is
                // lost.
                if (!persistAndVerifyPlayerDebit(player, "IceeRamenFacilityRepairMaterialDebits",
                        receiptKey, "repair_material_marker")) {
                    return ActionOutcome.rejected("Repair materials are secured in memory, but their durable marker is still pending.");
                }
                receipt.func_74757_a("MaterialsCommitted", true);
                receipt.func_74772_a("MaterialsCommittedAt", world.func_82737_E());
                data.putReceipt(receiptKey, receipt);
                if (!persistFacilityReceipt(world, data, receiptKey, receipt, "repair_materials_committed")) {
                    return ActionOutcome.rejected("Repair materials are secured; facility persistence will retry safely.");
                }
            }
            if (!receipt.func_74767_n("RyoCommitted")) {
                // An online payer is debited through their player; otherwise the debit is
                // addressed by UUID through the server, so Ryo can be escrowed while the payer is
                // offline.
                BossDropEconomyService.FacilityRepairRyoDebitResult debit = player != null
                        && payer.equals(player.func_110124_au())
                        ? BossDropEconomyService.debitFacilityRepairRyo(player, state.getFacilityId(),
                        generation, tierEpoch, tierLevel, cost.getRyoCost())
                        : BossDropEconomyService.debitFacilityRepairRyo(world.func_73046_m(),
                        payer, state.getFacilityId(), generation, tierEpoch, tierLevel, cost.getRyoCost());
                // A success without a transaction id is treated as failure, because the id is
                // stored on the receipt as proof of the escrow.
                if (!debit.isSuccessful() || debit.getTransactionId() == null) {
                    String failure = debit.getMessage().isEmpty()
                            ? "Repair materials are secured; the Ryo escrow is still pending." : debit.getMessage();
                    if (notifyFailure && player != null) deny(player, state.getFacilityId(), failure);
                    return ActionOutcome.rejected(failure);
                }
                receipt.func_74757_a("RyoCommitted", true);
                receipt.func_74757_a("RyoReplay", debit.isReplay());
                receipt.func_186854_a("RyoTransaction", debit.getTransactionId());
                receipt.func_74772_a("RyoCommittedAt", world.func_82737_E());
                data.putReceipt(receiptKey, receipt);
                if (!persistFacilityReceipt(world, data, receiptKey, receipt, "repair_ryo_committed")) {
                    return ActionOutcome.rejected("Repair Ryo is secured; facility persistence will retry safely.");
                }
            }
            if (sourceState) {
                // The repair is built on a copy and committed against the old state, so a
                // concurrent change makes the commit fail and leaves the paid receipt for retry.
                MiningFacilityDomainState repaired = state.copy();
                if (!MiningFacilityRaidEngine.repairToFullHealth(repaired, generation, world.func_82737_E())
                        || !tile.commitDomainState(state, repaired)) {
                    return ActionOutcome.rejected("The facility changed; its paid repair remains secured for retry.");
                }
                tile.advanceManagementRevision();
                tile.invalidateInteractionSessions();
                tile.markStateChanged(true);
                persistIndexSnapshot(world, tile);
                sendRaidCardToOwner(world.func_73046_m(), tile, false);
                // From here on the facility is in the repaired state, the same as a retry that
                // started in targetState.
                targetState = true;
            }
            if (!targetState) {
                return ActionOutcome.rejected("The paid repair could not be applied to the current facility state.");
            }
            if (!receipt.func_74767_n("DomainApplied")) {
                receipt.func_74757_a("DomainApplied", true);
                receipt.func_74772_a("DomainAppliedAt", world.func_82737_E());
                data.putReceipt(receiptKey, receipt);
                if (!persistFacilityReceipt(world, data, receiptKey, receipt, "repair_domain_applied")) {
                    return ActionOutcome.rejected("The repair was applied, but its durable state is still being reconciled.");
                }
            }
            // The escrow is settled only after the domain change is durable, so Ryo is never
            // finalised for a repair that did not happen.
            if (!receipt.func_74767_n("RyoSettled")) {
                BossDropEconomyService.FacilityRepairRyoDebitResult settlement =
                        BossDropEconomyService.commitFacilityRepairRyo(world.func_73046_m(),
                                payer, state.getFacilityId(), generation, tierEpoch, tierLevel, cost.getRyoCost());
                if (!settlement.isSuccessful() || settlement.getTransactionId() == null) {
                    return ActionOutcome.rejected(settlement.getMessage().isEmpty()
                            ? "The repaired facility is waiting for durable Ryo settlement."
                            : settlement.getMessage());
                }
                receipt.func_74757_a("RyoSettled", true);
                receipt.func_186854_a("RyoSettlementTransaction", settlement.getTransactionId());
                receipt.func_74772_a("RyoSettledAt", world.func_82737_E());
                data.putReceipt(receiptKey, receipt);
                if (!persistFacilityReceipt(world, data, receiptKey, receipt, "repair_ryo_settled")) {
                    return ActionOutcome.rejected("The repair payment is settled; its durable receipt will retry safely.");
                }
            }
            // Applied is set once, but terminal persistence runs on every call, so a retry after a
            // failed final save writes it again.
            if (!receipt.func_74767_n("Applied")) {
                receipt.func_74757_a("Applied", true);
                receipt.func_74772_a("AppliedAt", world.func_82737_E());
                data.putReceipt(receiptKey, receipt);
            }
            if (!persistFacilityReceipt(world, data, receiptKey, receipt, "repair_terminal")) {
                return ActionOutcome.rejected("The completed repair is waiting for terminal persistence.");
            }
            return ActionOutcome.success("Facility repaired to full health.", 0L, true);
        }
    }

    /**
     * Every identifying field must agree with the caller's values, and the key itself is rebuilt
     * from payer, facility, generation, epoch and tier, so a receipt stored under another repair's
     * key fails even when its contents look right.
     */
    private static boolean repairReceiptMatches(String receiptKey, CompoundNBT receipt, UUID playerId, UUID facilityId,
            String ownerIdentity, long generation, long tierEpoch, int tierLevel, long ryoCost) {
        return MiningFacilityReceiptValidator.isValid(receiptKey, receipt)
                && receipt.func_186855_b("Player")
                && playerId.equals(receipt.func_186857_a("Player"))
                && receipt.func_186855_b("Facility")
                && facilityId.equals(receipt.func_186857_a("Facility"))
                && ownerIdentity.equals(receipt.func_74779_i("OwnerIdentity"))
                && receipt.func_74763_f("RepairGeneration") == generation
                && receipt.func_74763_f("TierEpoch") == tierEpoch
                && receipt.func_74762_e("Tier") == tierLevel
                && receipt.func_74763_f("RyoCost") == ryoCost
                && receiptKey.equals(EconomyLedger.facilityRepairReceiptKey(
                        playerId, facilityId, generation, tierEpoch, tierLevel));
    }

    // Returns the single unapplied repair receipt matching the facility's current state, null when
    // there is none, or a conflict marker when receipts are invalid or ambiguous.
    @Nullable
    private static RepairReceiptRef currentRepairReceipt(MiningFacilityWorldData data, MiningFacilityDomainState state) {
        // Missing or quarantined inputs are reported as conflict rather than "none", so callers
        // never treat them as free to start a new repair.
        if (data == null || data.isQuarantined() || state == null) {
            return RepairReceiptRef.conflict();
        }
        Map<String, CompoundNBT> receipts = data.receiptsForFacilityStatus(state.getFacilityId(), "repair",
                "Applied", false);
        RepairReceiptRef result = null;
        for (Map.Entry<String, CompoundNBT> entry : receipts.entrySet()) {
            CompoundNBT receipt = entry.getValue();
            if (!MiningFacilityReceiptValidator.isValid(entry.getKey(), receipt)) {
                data.quarantineReceipt(entry.getKey());
                return RepairReceiptRef.conflict();
            }
            boolean sourceState = state.isAwaitingRepair()
                    && receipt.func_74763_f("RepairGeneration") == state.getAwaitingRepairGeneration()
                    && receipt.func_74763_f("TierEpoch") == state.getTierEpoch()
                    && receipt.func_74762_e("Tier") == state.getTier().getLevel();
            boolean targetState = !receipt.func_74767_n("Applied") && receipt.func_74767_n("MaterialsCommitted")
                    && !state.isAwaitingRepair() && receipt.func_74763_f("TierEpoch") == state.getTierEpoch()
                    && receipt.func_74762_e("Tier") == state.getTier().getLevel()
                    && Double.compare(state.getHealth(), state.getMaximumHealth()) == 0;
            if (!sourceState && !targetState) {
                continue;
            }
            // The first match for the current owner is kept; a second match, or a match under
            // another owner, makes the result ambiguous.
            if (state.getOwnerVillageId().equals(receipt.func_74779_i("OwnerIdentity")) && result == null) {
                result = new RepairReceiptRef(entry.getKey(), receipt, false);
                continue;
            }
            return RepairReceiptRef.conflict();
        }
        return result;
    }

    private static void reconcilePendingRepairs(ServerWorld world, MiningFacilityTileEntity tile) {
        if (world == null || tile == null || !tile.isInitialized()) {
            return;
        }
        RepairReceiptRef pending = currentRepairReceipt(MiningFacilityWorldData.get(world), tile.state());
        // Conflicts are left untouched. This path passes no failure notice and unknown durability,
        // so the persistence barrier runs before any debit.
        if (pending != null && !pending.conflict) {
            UUID payer = readUuid(pending.receipt, "Player");
            // The payer may be offline, which leaves player null; resumeRepair can still settle
            // Ryo then but stops at the material stage.
            ServerPlayerEntity player = payer == null ? null
                    : world.func_73046_m().func_184103_al().func_177451_a(payer);
            resumeRepair(player, world, tile, pending.key, pending.receipt, false, false);
        }
    }

    /**
     * An invalid receipt counts as pending, so uncertain data blocks rather than permits a new
     * repair.
     */
    private static boolean hasAnyPendingRepair(MiningFacilityWorldData data, UUID facilityId) {
        if (data == null || facilityId == null) {
            return false;
        }
        for (Map.Entry<String, CompoundNBT> entry : data.receiptsForFacilityStatus(facilityId, "repair", "Applied",
                false).entrySet()) {
            CompoundNBT receipt = entry.getValue();
            if (MiningFacilityReceiptValidator.isValid(entry.getKey(), receipt) && receipt.func_74767_n("Applied")) {
                continue;
            }
            return true;
        }
        return false;
    }

    /**
     * Migrates receipts left by players on a facility now NPC-managed. Upgrades go before repairs,
     * and the first receipt that cannot be reconciled stops the pass so it is retried whole later.
     */
    private static boolean reconcileNpcManagedPlayerReceipts(ServerWorld world, MiningFacilityTileEntity tile,
            MiningFacilityWorldData data) {
        if (world == null || tile == null || !tile.isInitialized() || data == null || data.isQuarantined()
                || !MiningFacilityOwnership.isNpcManaged(tile.state())) {
            return false;
        }
        UUID facilityId = tile.getFacilityId();
        for (Map.Entry<String, CompoundNBT> entry : data.receiptsForFacilityStatus(facilityId, "upgrade", "Applied",
                false).entrySet()) {
            if (!reconcileNpcManagedUpgradeReceipt(world, tile, data, entry.getKey(), entry.getValue())) {
                return false;
            }
        }
        for (Map.Entry<String, CompoundNBT> entry : data.receiptsForFacilityStatus(facilityId, "repair", "Applied",
                false).entrySet()) {
            if (!reconcileNpcManagedRepairReceipt(world, tile, data, entry.getKey(), entry.getValue())) {
                return false;
            }
        }
        return true;
    }

    private static boolean reconcileNpcManagedUpgradeReceipt(ServerWorld world, MiningFacilityTileEntity tile,
            MiningFacilityWorldData data, String receiptKey, CompoundNBT receipt) {
        if (!MiningFacilityReceiptValidator.isValid(receiptKey, receipt)) {
            IceeramenMod.LOGGER.error("Stormsteel facility {} preserved an invalid legacy upgrade receipt {} for operator recovery.",
                    tile.getFacilityId(), receiptKey);
            return false;
        }
        // A receipt with nothing committed has no debit behind it and is only retired.
        boolean committed = receipt.func_74767_n("RyoCommitted") || receipt.func_74767_n("MaterialsCommitted");
        if (committed && !receipt.func_74767_n("Applied")) {
            MiningFacilityDomainState state = tile.state();
            long epoch = receipt.func_74763_f("UpgradeEpoch");
            int sourceTier = receipt.func_74762_e("SourceTier");
            int targetTier = receipt.func_74762_e("TargetTier");
            // Matching epoch and source tier means the paid upgrade never reached the facility, so
            // it is applied now, but only to the next tier directly above.
            if (state.getTierEpoch() == epoch && state.getTier().getLevel() == sourceTier) {
                if (!state.getTier().hasNextTier() || targetTier != sourceTier + 1) {
                    IceeramenMod.LOGGER.error("Stormsteel facility {} preserved incompatible committed upgrade receipt {} for operator recovery.",
                            state.getFacilityId(), receiptKey);
                    return false;
                }
                state.upgradeToNextTier();
                tile.advanceManagementRevision();
                tile.invalidateInteractionSessions();
                tile.markStateChanged(true);
                persistIndexSnapshot(world, tile);
            } else if (state.getTierEpoch() <= epoch) {
                IceeramenMod.LOGGER.error("Stormsteel facility {} preserved divergent committed upgrade receipt {} for operator recovery.",
                        state.getFacilityId(), receiptKey);
                return false;
            }
        }
        // Retire in memory first, then persist; if the save fails the receipt is put back so the
        // next pass sees it again.
        if (!data.retireReceipt(receiptKey)) {
            return false;
        }
        if (!persistFacilityReceiptRetirement(world, data, receiptKey, "stormsteel_upgrade_receipt_retired")) {
            // Restore the receipt so the retirement can be retried.
            data.putReceipt(receiptKey, receipt);
            return false;
        }
        IceeramenMod.LOGGER.warn("Reconciled legacy player upgrade receipt {} while migrating Stormsteel facility {} to autonomous Rain ownership; no new player debit was performed.",
                receiptKey, tile.getFacilityId());
        return true;
    }

    private static boolean reconcileNpcManagedRepairReceipt(ServerWorld world, MiningFacilityTileEntity tile,
            MiningFacilityWorldData data, String receiptKey, CompoundNBT receipt) {
        if (!MiningFacilityReceiptValidator.isValid(receiptKey, receipt)) {
            IceeramenMod.LOGGER.error("Stormsteel facility {} preserved an invalid legacy repair receipt {} for operator recovery.",
                    tile.getFacilityId(), receiptKey);
            return false;
        }
        boolean committed = receipt.func_74767_n("RyoCommitted") || receipt.func_74767_n("MaterialsCommitted");
        if (committed && !receipt.func_74767_n("Applied")) {
            MiningFacilityDomainState state = tile.state();
            // Uses the facility's own awaiting generation, not the receipt's, since the facility
            // is no longer player-driven.
            if (state.isAwaitingRepair()) {
                MiningFacilityDomainState repaired = state.copy();
                if (!MiningFacilityRaidEngine.repairToFullHealth(repaired, state.getAwaitingRepairGeneration(),
                        world.func_82737_E()) || !tile.commitDomainState(state, repaired)) {
                    return false;
                }
                tile.advanceManagementRevision();
                tile.invalidateInteractionSessions();
                tile.markStateChanged(true);
                persistIndexSnapshot(world, tile);
            }
            // Only receipts holding escrowed Ryo need settlement; settling the existing escrow
            // performs no new debit, and a materials-only commit has nothing to settle.
            if (receipt.func_74767_n("RyoCommitted") && !receipt.func_74767_n("RyoSettled")) {
                UUID payer = readUuid(receipt, "Player");
                int tierLevel = receipt.func_74762_e("Tier");
                MiningFacilityBalance.RepairCost cost;
                try {
                    cost = MiningFacilityBalance.repairCost(MiningFacilityTier.fromLevel(tierLevel));
                } catch (RuntimeException exception) {
                    return false;
                }
                // Without a payer the escrow cannot be addressed, so the receipt is kept instead
                // of retired.
                if (payer == null) {
                    IceeramenMod.LOGGER.error("Stormsteel facility {} preserved committed repair receipt {} because its payer identity is missing.",
                            tile.getFacilityId(), receiptKey);
                    return false;
                }
                BossDropEconomyService.FacilityRepairRyoDebitResult settlement =
                        BossDropEconomyService.commitFacilityRepairRyo(world.func_73046_m(),
                                payer, tile.getFacilityId(), receipt.func_74763_f("RepairGeneration"),
                                receipt.func_74763_f("TierEpoch"), tierLevel, cost.getRyoCost());
                if (!settlement.isSuccessful() || settlement.getTransactionId() == null) {
                    IceeramenMod.LOGGER.error("Stormsteel facility {} preserved committed repair receipt {} until its existing Ryo escrow can settle.",
                            tile.getFacilityId(), receiptKey);
                    return false;
                }
            }
        }
        if (!data.retireReceipt(receiptKey)) {
            return false;
        }
        if (!persistFacilityReceiptRetirement(world, data, receiptKey, "stormsteel_repair_receipt_retired")) {
            // Restore the receipt so the retirement can be retried.
            data.putReceipt(receiptKey, receipt);
            return false;
        }
        IceeramenMod.LOGGER.warn("Reconciled legacy player repair receipt {} while migrating Stormsteel facility {} to autonomous Rain ownership; no new player debit was performed.",
                receiptKey, tile.getFacilityId());
        return true;
    }
}
