package net.mcreator.iceeramen.systems.facilities;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;
import net.mcreator.iceeramen.config.FacilityDefenseConfig;
import net.mcreator.iceeramen.systems.diagnostics.IceeServerDiagnostics;
import net.mcreator.iceeramen.systems.economy.BossDropEconomyService;
import net.mcreator.iceeramen.systems.economy.EconomyLedger;
import net.mcreator.iceeramen.systems.facilitydefense.FacilityDefenseState;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.world.server.ServerWorld;

/**
 * Drives facility defense purchases and repairs through durable receipts. Each stage sets its own
 * flag and persists the receipt before the next stage, so a retry skips finished stages and
 * resumes at the first unfinished one.
 */
public final class MiningFacilityService {

    /**
     * Points to the single pending repair receipt. A conflict instance has an empty key and
     * receipt, so callers must check the conflict flag before using either.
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

    /**
     * Points to the single pending defense receipt. A conflict instance carries no usable key or
     * receipt.
     */
    private static final class DefenseReceiptRef {
        private final String key;
        private final CompoundNBT receipt;
        private final boolean conflict;

        private DefenseReceiptRef(String key, CompoundNBT receipt, boolean conflict) {
            this.key = key;
            this.receipt = receipt;
            this.conflict = conflict;
        }

        private static DefenseReceiptRef conflict() {
            return new DefenseReceiptRef("", new CompoundNBT(), true);
        }
    }

    /**
     * Resumes a defense receipt from its first unfinished stage: materials, Ryo debit, domain
     * change, Ryo settlement, then terminal flag. Every early return leaves the receipt pending
     * for another attempt.
     */
    private static ActionOutcome resumeDefensePurchase(@Nullable ServerPlayerEntity player, ServerWorld world,
            MiningFacilityTileEntity tile, String receiptKey, CompoundNBT receipt,
            boolean receiptPersistenceKnown) {
        MiningFacilityWorldData data = MiningFacilityWorldData.get(world); MiningFacilityDomainState state = tile.state();
        // A receipt that fails validation or identity checks is quarantined, so it is never
        // retried.
        if (!MiningFacilityReceiptValidator.isValid(receiptKey, receipt)) {
            data.quarantineReceipt(receiptKey);
            return ActionOutcome.rejected("The durable facility defense receipt failed strict validation.");
        }
        UUID payer = readUuid(receipt, "Player");
        if (payer == null || !state.getFacilityId().equals(readUuid(receipt, "Facility"))
                || !state.getOwnerVillageId().equals(receipt.func_74779_i("OwnerIdentity"))) {
            data.quarantineReceipt(receiptKey);
            return ActionOutcome.rejected("The facility defense receipt no longer matches its owner or root.");
        }
        // A caller that cannot vouch for the receipt being durable gets it persisted here before
        // anything is charged.
        if (!receiptPersistenceKnown
                && !persistFacilityReceipt(world, data, receiptKey, receipt, "defense_resume_barrier")) {
            return ActionOutcome.rejected("The defense receipt is waiting for durable recovery.");
        }
        String operation = receipt.func_74779_i("Operation");
        boolean guardOperation = "guard".equals(operation);
        long operationEpoch = receipt.func_74763_f("OperationEpoch");
        int sourceTier = receipt.func_74762_e("SourceGuardTier");
        int targetTier = receipt.func_74762_e("TargetGuardTier");
        long guardEpoch = receipt.func_74763_f("GuardEpoch");
        long bossEpoch = receipt.func_74763_f("BossEpoch");
        String bossId = guardOperation ? null : receipt.func_74779_i("BossId");
        String operationId = guardOperation
                ? "guard-" + sourceTier + "-" + targetTier
                : "boss-" + bossId;
        // The key must match one recomputed from the receipt's own fields. For example, a guard
        // upgrade from tier 1 to 2 yields operation id "guard-1-2".
        if (!receiptKey.equals(EconomyLedger.facilityDefenseReceiptKey(payer,
                state.getFacilityId(), operationEpoch, operationId))) {
            data.quarantineReceipt(receiptKey);
            return ActionOutcome.rejected("The defense economy receipt identity is inconsistent.");
        }
        FacilityDefenseState defense = state.getDefenseState();
        // Both operation kinds count as not yet applied only when guard epoch, guard tier and boss
        // epoch still equal the recorded values.
        boolean sourceState = guardOperation
                ? defense.getGuardEpoch() == guardEpoch && defense.getGuardTier() == sourceTier
                        && defense.getBossContractEpoch() == bossEpoch
                : defense.getGuardEpoch() == guardEpoch && defense.getGuardTier() == sourceTier
                        && defense.getBossContractEpoch() == bossEpoch;
        // Applied means the epoch moved exactly one step past the recorded one: the guard epoch
        // for upgrades, the boss contract epoch plus a matching boss id for hires.
        boolean targetState = guardOperation
                ? defense.getGuardEpoch() == guardEpoch + 1L && defense.getGuardTier() == targetTier
                        && defense.getBossContractEpoch() == bossEpoch
                : defense.getGuardEpoch() == guardEpoch && defense.getGuardTier() == targetTier
                        && defense.getBossContractEpoch() == bossEpoch + 1L
                        && bossId.equals(defense.getBossContractId());
        // Any other defense state is rejected without quarantine, so the receipt stays pending.
        if (!sourceState && !targetState) {
            return ActionOutcome.rejected("The facility defense changed before this purchase could apply.");
        }
        int materialCost = receipt.func_74762_e("MaterialCost");
        if (!receipt.func_74767_n("MaterialsCommitted")) {
            // Materials come out of the payer's inventory, so this stage needs the payer online.
            // The Ryo stage below can run offline.
            if (player == null || !payer.equals(player.func_110124_au())) {
                return ActionOutcome.rejected("The defense payer must reconnect to reconcile material escrow.");
            }
            // The per-player debit marker shows whether items were already taken on an earlier
            // attempt whose receipt flag did not persist. This keeps materials from being taken
            // twice.
            if (!hasDefenseMaterialDebit(player, receiptKey, state.getFacilityId(), operationEpoch,
                    operationId)) {
                Map<String, Integer> materials = Collections.singletonMap("iceeramen:chakra_ore",
                        materialCost);
                MiningFacilityInventory.MaterialPlan plan = MiningFacilityInventory.plan(player,
                        materials);
                // A valid plan can still fail to apply if the inventory changed after planning.
                if (!plan.isValid() || !plan.apply(player)) {
                    return ActionOutcome.rejected(plan.isValid()
                            ? "Your inventory changed before material escrow committed."
                            : plan.getError());
                }
                recordDefenseMaterialDebit(player, receiptKey, state.getFacilityId(), operationEpoch,
                        operationId);
            }
            // The marker must be durable before the receipt claims materials are committed.
            if (!persistAndVerifyPlayerDebit(player, "IceeRamenFacilityDefenseMaterialDebits",
                    receiptKey, "defense_material_marker")) {
                return ActionOutcome.rejected("Defense materials are secured; their marker is still persisting.");
            }
            receipt.func_74757_a("MaterialsCommitted", true);
            receipt.func_74772_a("MaterialsCommittedAt", world.func_82737_E());
            data.putReceipt(receiptKey, receipt);
            if (!persistFacilityReceipt(world, data, receiptKey, receipt, "defense_materials_committed")) {
                return ActionOutcome.rejected("Defense materials are secured; recovery will retry safely.");
            }
        }

        long ryoCost = receipt.func_74763_f("RyoCost");
        if (!receipt.func_74767_n("RyoCommitted")) {
            BossDropEconomyService.FacilityDefenseRyoDebitResult debit = player != null
                    && payer.equals(player.func_110124_au())
                    ? BossDropEconomyService.debitFacilityDefenseRyo(player, state.getFacilityId(),
                            operationEpoch, operationId, ryoCost)
                    : BossDropEconomyService.debitFacilityDefenseRyo(world.func_73046_m(), payer,
                            state.getFacilityId(), operationEpoch, operationId, ryoCost);
            // A success without a transaction id is treated as still pending.
            if (!debit.isSuccessful() || debit.getTransactionId() == null) {
                return ActionOutcome.rejected(debit.getMessage().isEmpty()
                        ? "Defense Ryo escrow is still pending." : debit.getMessage());
            }
            receipt.func_74757_a("RyoCommitted", true);
            receipt.func_74757_a("RyoReplay", debit.isReplay());
            receipt.func_186854_a("RyoTransaction", debit.getTransactionId());
            receipt.func_74772_a("RyoCommittedAt", world.func_82737_E());
            data.putReceipt(receiptKey, receipt);
            if (!persistFacilityReceipt(world, data, receiptKey, receipt, "defense_ryo_committed")) {
                return ActionOutcome.rejected("Defense Ryo is secured; recovery will retry safely.");
            }
        }
        boolean domainMutated = false;

        if (sourceState) {
            MiningFacilityDomainState updated = state.copy();
            if (guardOperation) {
                // The target tier is capped at the configured maximum.
                updated.getDefenseState().upgradeGuardTier(Math.min(
                        FacilityDefenseConfig.maxGuardTier(), targetTier));
            } else {
                updated.getDefenseState().hireBoss(bossId, receipt.func_74763_f("PurchasedAtGameTick"),
                        receipt.func_74763_f("ReplacementCooldownTicks"), sourceTier);
            }
            updated.markPurchasedDefenseChanged();
            // The commit is conditional on the state read above. If it loses that race, the paid
            // receipt stays pending.
            if (!tile.commitDomainState(state, updated)) {
                return ActionOutcome.rejected("The facility changed; its paid defense remains secured for retry.");
            }
            // Later stages must read facility data from the committed state, not the stale copy.
            state = tile.state(); tile.advanceManagementRevision(); tile.invalidateInteractionSessions();
            tile.markStateChanged(true); persistIndexSnapshot(world, tile);
            domainMutated = true;
            // The change was just made, so the target-state check that follows must pass.
            targetState = true;
        }

        if (!targetState) {
            return ActionOutcome.rejected("The paid defense could not be applied to the current facility.");
        }
        if (!receipt.func_74767_n("DomainApplied")) { receipt.func_74757_a("DomainApplied", true);
            receipt.func_74772_a("DomainAppliedAt", world.func_82737_E()); data.putReceipt(receiptKey, receipt);
            if (!persistFacilityReceipt(world, data, receiptKey, receipt, "defense_domain_applied")) {
                return ActionOutcome.rejected("The defense applied; its durable receipt is still reconciling."); }
        }

        // Ryo is settled only after the domain change is durable. Settlement goes through the
        // server and the payer's id, so the payer may be offline.
        if (!receipt.func_74767_n("RyoSettled")) {
            BossDropEconomyService.FacilityDefenseRyoDebitResult settlement =
                    BossDropEconomyService.commitFacilityDefenseRyo(world.func_73046_m(), payer,
                            state.getFacilityId(), operationEpoch, operationId, ryoCost);
            if (!settlement.isSuccessful() || settlement.getTransactionId() == null) {
                return ActionOutcome.rejected(settlement.getMessage().isEmpty()
                        ? "The defense is waiting for durable Ryo settlement." : settlement.getMessage());
            }
            receipt.func_74757_a("RyoSettled", true);
            receipt.func_186854_a("RyoSettlementTransaction", settlement.getTransactionId());
            receipt.func_74772_a("RyoSettledAt", world.func_82737_E());
            data.putReceipt(receiptKey, receipt);
            if (!persistFacilityReceipt(world, data, receiptKey, receipt, "defense_ryo_settled")) {
                return ActionOutcome.rejected("The defense payment settled; terminal persistence will retry.");
            }
        }

        // Applied is set before the terminal persist. On failure it is reverted, so this receipt
        // keeps showing up as pending.
        if (!receipt.func_74767_n("Applied")) { receipt.func_74757_a("Applied", true);
            receipt.func_74772_a("AppliedAt", world.func_82737_E()); data.putReceipt(receiptKey, receipt); }
        // This persist also runs when Applied was already true, which retries a terminal persist
        // that failed earlier.
        if (!persistFacilityReceipt(world, data, receiptKey, receipt, "defense_terminal")) {
            restorePendingDefenseReceiptAfterTerminalPersistenceFailure(data, receiptKey, receipt);
            return ActionOutcome.rejected("The completed defense purchase is waiting for terminal persistence.");
        }
        return ActionOutcome.success(guardOperation
                ? "Guard defense upgraded to Tier " + targetTier + "."
                : "Hired " + bossId + " as this facility's defense boss.", 0L, domainMutated);
    }

    /**
     * Returns null when nothing is pending. Missing or quarantined data, an invalid receipt, or
     * more than one pending receipt all return a conflict instead.
     */
    @Nullable
    private static DefenseReceiptRef currentDefenseReceipt(MiningFacilityWorldData data,
            MiningFacilityDomainState state) {
        if (data == null || data.isQuarantined() || state == null) return DefenseReceiptRef.conflict();
        DefenseReceiptRef result = null;
        for (Map.Entry<String, CompoundNBT> entry : data.receiptsForFacilityStatus(
                state.getFacilityId(), "facility_defense", "Applied", false).entrySet()) {
            CompoundNBT receipt = entry.getValue();
            if (!MiningFacilityReceiptValidator.isValid(entry.getKey(), receipt)) {
                data.quarantineReceipt(entry.getKey());
                return DefenseReceiptRef.conflict();
            }
            // Applied receipts are skipped here whatever the status lookup returned.
            if (receipt.func_74767_n("Applied")) continue;
            // A second pending receipt is a conflict rather than a choice between the two.
            if (result != null) return DefenseReceiptRef.conflict();
            result = new DefenseReceiptRef(entry.getKey(), receipt, false);
        }
        return result;
    }

    private static boolean hasAnyPendingDefensePurchase(MiningFacilityWorldData data,
            UUID facilityId) {
        if (data == null || facilityId == null) return false;
        for (Map.Entry<String, CompoundNBT> entry : data.receiptsForFacilityStatus(facilityId,
                "facility_defense", "Applied", false).entrySet()) {
            // An invalid receipt is quarantined and counted as pending, which blocks rather than
            // allows a new purchase.
            if (!MiningFacilityReceiptValidator.isValid(entry.getKey(), entry.getValue())) {
                data.quarantineReceipt(entry.getKey()); return true;
            }
            if (!entry.getValue().func_74767_n("Applied")) return true;
        }
        return false;
    }

    /**
     * Returns true only when nothing is pending or the pending purchase completes. A conflict or
     * any rejection returns false.
     */
    private static boolean reconcilePendingDefensePurchases(ServerWorld world, MiningFacilityTileEntity tile) {
        if (world == null || tile == null || !tile.isInitialized()) return false;
        DefenseReceiptRef pending = currentDefenseReceipt(MiningFacilityWorldData.get(world), tile.state());
        if (pending == null) return true;
        if (pending.conflict) return false;
        UUID payer = readUuid(pending.receipt, "Player");
        ServerPlayerEntity online = payer == null ? null
                : world.func_73046_m().func_184103_al().func_177451_a(payer);
        // This passes false so the receipt is persisted again before any charge. The payer is null
        // when offline, which limits progress to the stages that can run without them.
        ActionOutcome outcome = resumeDefensePurchase(online, world, tile, pending.key, pending.receipt, false);
        return outcome.status == MiningFacilityNetwork.ActionResultStatus.SUCCESS;
    }

    /**
     * Reverts the terminal flag after a failed terminal persist, so the receipt is found as
     * pending again. Null arguments throw.
     */
    static void restorePendingDefenseReceiptAfterTerminalPersistenceFailure(
            MiningFacilityWorldData data, String receiptKey, CompoundNBT receipt) {
        if (data == null || receiptKey == null || receipt == null) {
            throw new IllegalArgumentException("Pending defense terminal recovery requires its durable identity.");
        }
        receipt.func_74757_a("Applied", false);
        receipt.func_82580_o("AppliedAt");
        data.putReceipt(receiptKey, receipt);
    }

    private static ActionOutcome repairFacility(ServerPlayerEntity player, MiningFacilityTileEntity tile) {
        MiningFacilityDomainState state = tile.state();
        if (MiningFacilityOwnership.isNpcManaged(state)) {
            return ActionOutcome.rejected("The Stormsteel Facility is repaired by the Rain NPC faction.");
        }
        if (!state.isAwaitingRepair()) return ActionOutcome.noOp("This facility does not require repair.");
        if (!(player.field_70170_p instanceof ServerWorld)) return ActionOutcome.rejected("Facility repair requires an authoritative server world.");
        ServerWorld world = (ServerWorld) player.field_70170_p;
        MiningFacilityWorldData data = MiningFacilityWorldData.get(world);
        if (data.isQuarantined() || tile.isQuarantined()) {
            return ActionOutcome.rejected("Mining facility data is read-only pending administrator repair.");
        }
        try (IceeServerDiagnostics.Scope ignored = IceeServerDiagnostics.begin("facility.mine.repair_transaction", 1L, world)) {
            // Repairs wait until no hostile session is active on this facility.
            if (hasActiveHostileSession(state.getFacilityId())) return ActionOutcome.rejected("A hostile facility channel must end before repairs can begin.");
            RepairReceiptRef pending = currentRepairReceipt(data, state);
            // An existing repair receipt is resumed instead of starting a new one, but only by the
            // player who paid it.
            if (pending != null) {
                if (pending.conflict) return ActionOutcome.rejected("Conflicting durable repair intents require administrator review.");
                UUID payer = readUuid(pending.receipt, "Player");
                if (!player.func_110124_au().equals(payer)) {
                    return ActionOutcome.rejected("Another player's paid repair is still being reconciled.");
                }
                return resumeRepair(player, world, tile, pending.key, pending.receipt, true, false);
            }

            // Materials and Ryo are checked before any receipt exists, so a refusal here leaves no
            // durable state.
            MiningFacilityBalance.RepairCost cost = MiningFacilityBalance.repairCost(state.getTier());
            MiningFacilityInventory.MaterialPlan materials = MiningFacilityInventory.plan(player, cost.getMaterials());
            if (!materials.isValid()) return ActionOutcome.rejected(materials.getError());
            if (BossDropEconomyService.getRyo(player) < cost.getRyoCost()) {
                return ActionOutcome.rejected("Insufficient Ryo for this facility repair.");
            }
            long repairGeneration = state.getAwaitingRepairGeneration();
            long tierEpoch = state.getTierEpoch(); int tier = state.getTier().getLevel();
            // The key includes repair generation, tier epoch, tier and player, so each repair
            // attempt gets its own receipt.
            String receiptKey = MiningFacilityReceiptValidator.repairKey(state.getFacilityId(),
                    repairGeneration, tierEpoch, state.getTier(), player.func_110124_au());
            CompoundNBT receipt = MiningFacilityReceiptValidator.stamp(
                    new CompoundNBT(), MiningFacilityReceiptValidator.ReceiptKind.REPAIR);
            receipt.func_186854_a("Player", player.func_110124_au());
            receipt.func_186854_a("Facility", state.getFacilityId());
            receipt.func_74778_a("OwnerIdentity", state.getOwnerVillageId());
            receipt.func_74772_a("RepairGeneration", repairGeneration); receipt.func_74772_a("TierEpoch", tierEpoch);
            receipt.func_74768_a("Tier", tier); receipt.func_74772_a("RyoCost", cost.getRyoCost());
            // Every stage flag starts false, so resuming begins at the first stage.
            receipt.func_74757_a("IntentPrepared", true); receipt.func_74757_a("RyoCommitted", false);
            receipt.func_74757_a("RyoReplay", false); receipt.func_74757_a("MaterialsCommitted", false);
            receipt.func_74757_a("DomainApplied", false); receipt.func_74757_a("RyoSettled", false);
            receipt.func_74757_a("Applied", false);
            receipt.func_74757_a("PlayerDebitMarkerRequired", true); receipt.func_74772_a("RootPos", tile.func_174877_v().func_218275_a());
            data.putReceipt(receiptKey, receipt);
            // The intent is durable before anything is charged. If persisting fails, nothing has
            // been taken from the player.
            if (!persistFacilityReceipt(world, data, receiptKey, receipt, "repair_intent")) {
                return ActionOutcome.rejected("The repair lock could not be made durable; no materials or Ryo were charged.");
            }
            return resumeRepair(player, world, tile, receiptKey, receipt, true, true);
        }
    }
}
