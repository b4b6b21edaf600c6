/*
 * Handles three kinds of facility action: village reassignment by an administrator, and Chakra Ore
 * upkeep deposits, withdrawals and paid repairs by players. Reassignment, deposit and repair read
 * the tile's current domain state, build a changed copy and commit it through the tile against the
 * state they read. When that commit is refused, they undo their earlier side effects: items taken
 * from the player, or the durable owner index. Repairs are driven by a durable receipt in the
 * world data, written before any payment. resumeRepair then moves it through materials, Ryo debit,
 * domain repair, Ryo settlement and completion, saving it after each step so a later call
 * continues where an earlier one stopped.
 */
package net.mcreator.iceeramen.systems.facilities;

import java.io.IOException;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.economy.BossDropEconomyService;
import net.mcreator.iceeramen.systems.economy.EconomyLedger;
import net.mcreator.iceeramen.systems.integration.LuckPermsVillageIntegration;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionTypes;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.world.server.ServerWorld;

public final class MiningFacilityService {

    /**
     * Result of looking up a facility's pending repair receipt. When conflict is set,
     * repairFacility refuses to resume and asks for administrator review. The conflict() instance
     * carries an empty key and an empty compound, so callers must check the flag before reading
     * either field.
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
     * Moves the facility to another owner identity. It updates the durable owner index first and
     * then the tile, and swaps the index back if the tile refuses the change. Each rejection path
     * before the index write leaves both the index and the tile untouched.
     */
    private static ActionOutcome reassignVillageOwner(ServerPlayerEntity administrator, MiningFacilityTileEntity tile,
                                                      @Nullable String requestedVillage) {
        // A null argument, an uninitialized tile, a non-server world or a failed assignment
        // permission check all get this same rejection message.
        if (administrator == null || tile == null || !tile.isInitialized()
                || !(administrator.field_70170_p instanceof ServerWorld)
                || !MiningFacilityVillageAccess.canAssignVillage(administrator)) {
            return ActionOutcome.rejected(
                    "Creative mode and the facility village assignment permission are required.");
        }
        ServerWorld world = (ServerWorld) administrator.field_70170_p;
        MiningFacilityWorldData data = MiningFacilityWorldData.get(world);
        MiningFacilityDomainState current = tile.state();

        if (current.getRaidState().getPhase().locksManagement()) {
            return ActionOutcome.rejected(
                    "Village assignment is locked during capture or vulnerability.");
        }
        if (current.getRaidState().isProtectedAt(world.func_82737_E())) {
            return ActionOutcome.rejected("Village assignment is locked during raid protection.");
        }
        // Pending receipts block reassignment because repair receipts record OwnerIdentity, and
        // resumeRepair requires it to equal the current owner. Changing the owner mid-repair would
        // make the paid receipt fail validation and be quarantined.
        if (hasUnsettledUpgrade(data, current)) {
            return ActionOutcome.rejected(
                    "Finish reconciling the paid facility upgrade before changing its village.");
        }
        if (hasAnyPendingRepair(data, current.getFacilityId())) {
            return ActionOutcome.rejected(
                    "Finish reconciling the paid facility repair before changing its village.");
        }

        String targetOwner;
        String targetDisplay;
        // A null, empty or whitespace-only request, such as "  ", means unassign. The owner then
        // falls back to the identity forPlacer derives from the original placer.
        if (requestedVillage == null || requestedVillage.trim().isEmpty()) {
            targetOwner = MiningFacilityOwnership.forPlacer(null, current.getPlacerId());
            targetDisplay = "Personal / Unassigned";
        } else {
            String canonical = LuckPermsVillageIntegration
                    .canonicalVillageName(requestedVillage);
            VillageMissionTypes.VillageId village = VillageMissionTypes.VillageId.parse(canonical);
            // The name is canonicalised first and must still parse to a known village. An empty
            // canonical form is rejected even if parsing would have accepted it.
            if (canonical.isEmpty() || village == null) {
                return ActionOutcome.rejected(
                        "That village is not available for facility assignment.");
            }
            targetOwner = village.name();
            targetDisplay = village.displayName() + " Village";
        }
        // Reassigning to the current owner is a no-op and writes nothing.
        if (targetOwner.equals(current.getOwnerVillageId())) {
            return ActionOutcome.noOp("This facility already belongs to " + targetDisplay + ".");
        }

        final MiningFacilityDomainState replacement;
        final byte[] replacementImage;
        final byte[] currentImage;
        // Both encoded images are prepared before any durable write, so an encoding failure leaves
        // everything untouched. currentImage exists only to restore the index if the tile later
        // refuses.
        try {
            replacement = current.withOwnerIdentity(targetOwner);
            replacementImage = MiningFacilityStateCodec.encode(replacement);
            currentImage = MiningFacilityStateCodec.encode(current);
        } catch (IOException | RuntimeException exception) {
            return ActionOutcome.rejected(
                    "The facility assignment could not be prepared safely.");
        }
        // The index swap is conditional on the old owner still being recorded. It returns false if
        // the target already holds this facility or the entry changed, and in that case nothing
        // has been written.
        if (!data.reassignOwner(current.getFacilityId(), current.getOwnerVillageId(), targetOwner,
                replacementImage)) {
            return ActionOutcome.rejected(targetDisplay
                    + " already has this resource facility, or the facility changed while assigning it.");
        }
        world.func_217481_x().func_212775_b();
        // The tile commit is compare-and-set against current. If the tile refuses, the index is
        // swapped back using the old image. If that reverse swap also fails, the index and tile
        // disagree, and the method throws instead of returning a normal rejection.
        if (!tile.commitOwnerReassignment(current, replacement)) {
            // Restore the durable index entry when the tile rejects the new owner.
            boolean rolledBack = data.reassignOwner(current.getFacilityId(), targetOwner,
                    current.getOwnerVillageId(), currentImage);
            if (!rolledBack) {
                throw new IllegalStateException(
                        "Mining facility assignment failed after its durable index committed.");
            }
            world.func_217481_x().func_212775_b();
            return ActionOutcome.rejected(
                    "The facility changed while its village assignment was committing.");
        }
        // The owner is notified only after both the index and the tile hold the new owner.
        notifyOwner(world.func_73046_m(), tile, "facility_assignment",
                "Mining Facility Assigned", displayResource(replacement.getResource())
                        + " facility assigned to " + targetDisplay + ".", "info", 100, false);
        return ActionOutcome.success(
                "Facility assigned to " + targetDisplay + ".", 0L, true);
    }

    /**
     * True only for the assign and unassign actions; every other action returns false.
     */
    private static boolean isAdministratorAction(MiningFacilityNetwork.FacilityAction action) {
        return action == MiningFacilityNetwork.FacilityAction.ASSIGN_VILLAGE
                || action == MiningFacilityNetwork.FacilityAction.UNASSIGN_VILLAGE;
    }

    /**
     * Moves Chakra Ore from the player into the upkeep buffer, capped by the player's ore and the
     * remaining buffer space. For example, with capacity 64 and 50 already buffered, 14 fit. A
     * player holding 30 with maximum 10 deposits 10; with maximum Integer.MAX_VALUE, meaning all,
     * they deposit 14. A negative maximum clamps to 0 and ends as a no-op.
     */
    private static ActionOutcome depositFuel(ServerPlayerEntity player, MiningFacilityTileEntity tile,
                                             int maximum) {
        MiningFacilityDomainState state = tile.state();
        if (!state.getResource().requiresChakraUpkeep()) {
            return ActionOutcome.noOp("Chakra facilities are self-sustaining.");
        }
        Item chakraOre = MiningFacilityContent.CHAKRA_ORE;
        long available = MiningFacilityInventory.count(player, chakraOre);
        int capacity = MiningFacilityBalance.stats(state.getTier()).getUpkeepCapacity();
        int remainingCapacity = Math.max(0,
                capacity - state.getProductionState().getUncommittedChakraOre());
        if (available <= 0L) {
            return ActionOutcome.noOp("You do not have Chakra Ore to deposit.");
        }
        if (remainingCapacity <= 0) {
            return ActionOutcome.noOp("The Chakra Ore upkeep buffer is already full.");
        }
        long requested = maximum == Integer.MAX_VALUE ? available
                : Math.min(Math.max(0, maximum), available);
        int accepted = (int) Math.min(requested, remainingCapacity);
        if (accepted <= 0) {
            return ActionOutcome.noOp("No Chakra Ore could be accepted.");
        }
        // The removal is only planned here. It is applied later, and then either committed or
        // rolled back depending on the tile commit.
        MiningFacilityInventory.ExactRemovalPlan removal =
                MiningFacilityInventory.planExactRemoval(player, chakraOre, accepted);
        if (!removal.isValid()) return ActionOutcome.rejected(removal.getError());

        // Fuel is credited on a copy first. If the engine accepts less than planned, the method
        // stops before any ore leaves the inventory.
        MiningFacilityDomainState creditedState = state.copy();
        int credited = MiningFacilityProductionEngine.depositFuel(creditedState, removal.getAmount());
        if (credited != removal.getAmount()) {
            return ActionOutcome.rejected("The facility fuel capacity changed before the transfer committed.");
        }
        // Items are taken before the tile commit. They are returned by rollback if the commit
        // throws or is refused, so the player never loses ore the facility did not record.
        if (!removal.apply(player)) {
            return ActionOutcome.rejected("Your Chakra Ore inventory changed; no fuel was deposited.");
        }
        boolean committed;
        try {
            committed = tile.commitDomainState(state, creditedState);
        } catch (RuntimeException exception) {
            removal.rollback(player);
            return ActionOutcome.rejected(
                    "The fuel transfer could not be committed; no Chakra Ore was consumed.");
        }
        if (!committed) {
            removal.rollback(player);
            return ActionOutcome.rejected(
                    "The facility changed during the fuel transfer; no Chakra Ore was consumed.");
        }
        // The removal is finalised only once the tile has accepted the credited state.
        removal.commit();
        int newBuffer = creditedState.getProductionState().getUncommittedChakraOre();
        String message = "Deposited " + credited + " Chakra Ore."
                + (newBuffer >= capacity ? " The upkeep buffer is now full." : "");
        return ActionOutcome.success(message, credited, true);
    }

    /**
     * Returns uncommitted Chakra Ore to the player, limited by both the buffer and the player's
     * free room for the ore. For example, a buffer of 20 with room for 12 withdraws 12. This path
     * calls the engine on the object returned by tile.state() and makes no commitDomainState call.
     */
    private static ActionOutcome withdrawFuel(ServerPlayerEntity player, MiningFacilityTileEntity tile) {
        MiningFacilityDomainState state = tile.state();
        if (!state.getResource().requiresChakraUpkeep()) {
            return ActionOutcome.noOp("Chakra facilities have no upkeep buffer.");
        }
        int available = state.getProductionState().getUncommittedChakraOre();
        long inventoryCapacity = MiningFacilityInventory.insertionCapacity(
                player, MiningFacilityContent.CHAKRA_ORE);
        // Casting back to int cannot overflow, because the minimum is at most available, which is
        // already an int.
        int requested = (int) Math.min(available, inventoryCapacity);
        if (requested <= 0) {
            return ActionOutcome.noOp(available <= 0
                    ? "There is no uncommitted Chakra Ore to withdraw."
                    : "Your inventory has no room for Chakra Ore.");
        }
        int withdrawn = MiningFacilityProductionEngine.withdrawUncommittedFuel(state, requested);
        ItemStack remainder = MiningFacilityInventory.insert(
                player, new ItemStack(MiningFacilityContent.CHAKRA_ORE, withdrawn));
        // Room was measured before withdrawing, so any remainder from insertion is treated as a
        // broken invariant and throws.
        if (!remainder.func_190926_b()) {
            throw new IllegalStateException("Prevalidated facility fuel withdrawal unexpectedly failed.");
        }
        return ActionOutcome.success("Withdrew " + withdrawn + " uncommitted Chakra Ore.",
                withdrawn, true);
    }

    /**
     * Starts or resumes a paid repair. An existing receipt for this facility is resumed only by
     * its own payer. Otherwise the method pre-checks materials and Ryo, writes a new receipt and
     * hands off to resumeRepair, which does all the charging.
     */
    private static ActionOutcome repairFacility(ServerPlayerEntity player, MiningFacilityTileEntity tile) {
        MiningFacilityDomainState state = tile.state();
        if (!state.isAwaitingRepair()) {
            return ActionOutcome.noOp("This facility does not require repair.");
        }
        if (!(player.field_70170_p instanceof ServerWorld)) {
            return ActionOutcome.rejected("Facility repair requires an authoritative server world.");
        }
        ServerWorld world = (ServerWorld) player.field_70170_p;
        MiningFacilityWorldData data = MiningFacilityWorldData.get(world);
        // Either the world data or the tile being quarantined makes repairs read-only.
        if (data.isQuarantined() || tile.isQuarantined()) {
            return ActionOutcome.rejected(
                    "Mining facility data is read-only pending administrator repair.");
        }
        if (hasActiveHostileSession(state.getFacilityId())) {
            return ActionOutcome.rejected(
                    "A hostile facility channel must end before repairs can begin.");
        }

        // An existing receipt is resumed instead of a new one being written, so a retry continues
        // the earlier payment steps rather than starting over.
        RepairReceiptRef pending = currentRepairReceipt(data, state);
        if (pending != null) {
            if (pending.conflict) {
                return ActionOutcome.rejected(
                        "Conflicting durable repair intents require administrator review.");
            }
            UUID payer = readUuid(pending.receipt, "Player");
            if (!player.func_110124_au().equals(payer)) {
                return ActionOutcome.rejected(
                        "Another player's paid repair is still being reconciled.");
            }
            return resumeRepair(player, world, tile, pending.key, pending.receipt, true);
        }

        // This is only a pre-check, and nothing is taken here. resumeRepair plans the materials
        // again and debits the Ryo itself.
        MiningFacilityBalance.RepairCost cost = MiningFacilityBalance.repairCost(state.getTier());
        MiningFacilityInventory.MaterialPlan materials =
                MiningFacilityInventory.plan(player, cost.getMaterials());
        if (!materials.isValid()) return ActionOutcome.rejected(materials.getError());
        if (BossDropEconomyService.getRyo(player) < cost.getRyoCost()) {
            return ActionOutcome.rejected("Insufficient Ryo for this facility repair.");
        }

        long repairGeneration = state.getAwaitingRepairGeneration();
        long tierEpoch = state.getTierEpoch();
        int tier = state.getTier().getLevel();
        // The key binds the facility, the repair generation, the tier epoch, the tier and the
        // payer. resumeRepair later requires the key to equal the ledger key built from the same
        // values.
        String receiptKey = MiningFacilityReceiptValidator.repairKey(
                state.getFacilityId(), repairGeneration, tierEpoch, state.getTier(),
                player.func_110124_au());
        CompoundNBT receipt = MiningFacilityReceiptValidator.stamp(
                new CompoundNBT(), MiningFacilityReceiptValidator.ReceiptKind.REPAIR);
        receipt.func_186854_a("Player", player.func_110124_au());
        receipt.func_186854_a("Facility", state.getFacilityId());
        receipt.func_74778_a("OwnerIdentity", state.getOwnerVillageId());
        receipt.func_74772_a("RepairGeneration", repairGeneration);
        receipt.func_74772_a("TierEpoch", tierEpoch);
        receipt.func_74768_a("Tier", tier);
        receipt.func_74772_a("RyoCost", cost.getRyoCost());
        // Every progress flag starts false. resumeRepair reads MaterialsCommitted, RyoCommitted,
        // DomainApplied, RyoSettled and Applied in that order to decide which steps remain.
        receipt.func_74757_a("IntentPrepared", true);
        receipt.func_74757_a("RyoCommitted", false);
        receipt.func_74757_a("RyoReplay", false);
        receipt.func_74757_a("MaterialsCommitted", false);
        receipt.func_74757_a("DomainApplied", false);
        receipt.func_74757_a("RyoSettled", false);
        receipt.func_74757_a("Applied", false);
        receipt.func_74757_a("PlayerDebitMarkerRequired", true);
        receipt.func_74772_a("RootPos", tile.func_174877_v().func_218275_a());
        // The receipt is stored before anything is charged, so each later payment step has a
        // durable record to attach to.
        data.putReceipt(receiptKey, receipt);
        world.func_217481_x().func_212775_b();
        return resumeRepair(player, world, tile, receiptKey, receipt, true);
    }

    /**
     * Advances a repair receipt one stage at a time. Each stage is guarded by its flag and saved
     * as soon as it succeeds, so calling it again after a partial failure skips completed stages.
     * player may be null: the materials stage then waits for the payer, but the Ryo stages can
     * still run through the server-and-payer overloads. notifyFailure controls whether failures
     * are also sent to the player through deny.
     */
    private static ActionOutcome resumeRepair(@Nullable ServerPlayerEntity player, ServerWorld world,
                                              MiningFacilityTileEntity tile, String receiptKey, CompoundNBT receipt,
                                              boolean notifyFailure) {
        MiningFacilityWorldData data = MiningFacilityWorldData.get(world);
        if (data.isQuarantined() || tile.isQuarantined()) {
            return ActionOutcome.rejected(
                    "Mining facility data is read-only pending administrator repair.");
        }
        MiningFacilityDomainState state = tile.state();
        UUID payer = readUuid(receipt, "Player");
        long generation = receipt.func_74763_f("RepairGeneration");
        long tierEpoch = receipt.func_74763_f("TierEpoch");
        int tierLevel = receipt.func_74762_e("Tier");
        MiningFacilityBalance.RepairCost cost;
        // A tier that cannot be resolved quarantines the receipt instead of leaving it for retry.
        try {
            cost = MiningFacilityBalance.repairCost(MiningFacilityTier.fromLevel(tierLevel));
        } catch (RuntimeException exception) {
            data.quarantineReceipt(receiptKey);
            return ActionOutcome.rejected("The durable repair receipt has an invalid tier.");
        }
        // A missing payer or any mismatch with the live facility quarantines the receipt,
        // including an owner change since it was written.
        if (payer == null || !repairReceiptMatches(receiptKey, receipt, payer,
                state.getFacilityId(), state.getOwnerVillageId(), generation, tierEpoch,
                tierLevel, cost.getRyoCost())) {
            data.quarantineReceipt(receiptKey);
            return ActionOutcome.rejected("The durable repair receipt failed strict validation.");
        }
        // sourceState means the facility still awaits this very repair generation at the same
        // tier. targetState means it has already been restored to full health at that tier after
        // materials were taken, which is what a call sees after an earlier call repaired the
        // facility but stopped before finishing the receipt. Neither state rejects but keeps the
        // receipt unquarantined.
        boolean sourceState = state.isAwaitingRepair()
                && state.getAwaitingRepairGeneration() == generation
                && state.getTierEpoch() == tierEpoch && state.getTier().getLevel() == tierLevel;
        boolean targetState = !state.isAwaitingRepair() && state.getTierEpoch() == tierEpoch
                && state.getTier().getLevel() == tierLevel
                && Double.compare(state.getHealth(), state.getMaximumHealth()) == 0
                && receipt.func_74767_n("MaterialsCommitted");
        if (!sourceState && !targetState) {
            return ActionOutcome.rejected("The facility changed before its paid repair could be applied.");
        }

        // The materials stage needs the payer online. The debit marker covers a crash between
        // taking the items and saving MaterialsCommitted, so materials are never taken twice for
        // one receipt.
        if (!receipt.func_74767_n("MaterialsCommitted")) {
            if (player == null || !payer.equals(player.func_110124_au())) {
                return ActionOutcome.rejected(
                        "The repair payer must reconnect so the material escrow can be reconciled.");
            }
            boolean marker = hasRepairMaterialDebit(player, receiptKey, state.getFacilityId(),
                    generation, tierEpoch, tierLevel);
            if (!marker) {
                MiningFacilityInventory.MaterialPlan materials =
                        MiningFacilityInventory.plan(player, cost.getMaterials());
                if (!materials.isValid() || !materials.apply(player)) {
                    String failure = materials.isValid()
                            ? "Your inventory changed before any Ryo was secured; restore the required materials and retry."
                            : materials.getError();
                    if (notifyFailure) deny(player, state.getFacilityId(), failure);
                    return ActionOutcome.rejected(failure);
                }
                recordRepairMaterialDebit(player, receiptKey, state.getFacilityId(), generation,
                        tierEpoch, tierLevel);
                if (player.func_184102_h() != null) {
                    player.func_184102_h().func_184103_al().func_72389_g();
                }
            }
            receipt.func_74757_a("MaterialsCommitted", true);
            receipt.func_74772_a("MaterialsCommittedAt", world.func_82737_E());
            data.putReceipt(receiptKey, receipt);
            world.func_217481_x().func_212775_b();
        }

        // An online payer is charged through the player overload, and anyone else through the
        // server and payer id. On failure MaterialsCommitted stays true, so the next call goes
        // straight back to this stage.
        if (!receipt.func_74767_n("RyoCommitted")) {
            BossDropEconomyService.FacilityRepairRyoDebitResult debit =
                    player != null && payer.equals(player.func_110124_au())
                    ? BossDropEconomyService.debitFacilityRepairRyo(player, state.getFacilityId(),
                    generation, tierEpoch, tierLevel, cost.getRyoCost())
                    : BossDropEconomyService.debitFacilityRepairRyo(world.func_73046_m(), payer,
                    state.getFacilityId(), generation, tierEpoch, tierLevel, cost.getRyoCost());
            if (!debit.isSuccessful() || debit.getTransactionId() == null) {
                String failure = debit.getMessage().isEmpty()
                        ? "Repair materials are secured; the Ryo escrow is still pending."
                        : debit.getMessage();
                if (notifyFailure && player != null) deny(player, state.getFacilityId(), failure);
                return ActionOutcome.rejected(failure);
            }
            receipt.func_74757_a("RyoCommitted", true);
            receipt.func_74757_a("RyoReplay", debit.isReplay());
            receipt.func_186854_a("RyoTransaction", debit.getTransactionId());
            receipt.func_74772_a("RyoCommittedAt", world.func_82737_E());
            data.putReceipt(receiptKey, receipt);
            world.func_217481_x().func_212775_b();
        }

        // The repair is applied to a copy and committed as compare-and-set. If the engine or the
        // tile refuses, the paid stages stay recorded for a later retry. On success the method
        // advances the management revision, invalidates interaction sessions, snapshots the index
        // and sends the raid card, and only then sets targetState.
        if (sourceState) {
            MiningFacilityDomainState repaired = state.copy();
            if (!MiningFacilityRaidEngine.repairToFullHealth(repaired, generation,
                    world.func_82737_E()) || !tile.commitDomainState(state, repaired)) {
                return ActionOutcome.rejected(
                        "The facility changed; its paid repair remains secured for retry.");
            }
            tile.advanceManagementRevision();
            tile.invalidateInteractionSessions();
            tile.markStateChanged(true);
            persistIndexSnapshot(world, tile);
            sendRaidCardToOwner(world.func_73046_m(), tile, false);
            targetState = true;
        }

        if (!targetState) {
            return ActionOutcome.rejected(
                    "The paid repair could not be applied to the current facility state.");
        }
        // DomainApplied is recorded once, so a later call that finds the facility already in
        // targetState does not rewrite it.
        if (!receipt.func_74767_n("DomainApplied")) {
            receipt.func_74757_a("DomainApplied", true);
            receipt.func_74772_a("DomainAppliedAt", world.func_82737_E());
            data.putReceipt(receiptKey, receipt);
            world.func_217481_x().func_212775_b();
        }
        // Settlement is a second economy call made after the repair is applied. If it fails, the
        // facility stays repaired while the method reports a rejection. The next call then sees
        // targetState and retries only settlement.
        if (!receipt.func_74767_n("RyoSettled")) {
            BossDropEconomyService.FacilityRepairRyoDebitResult settlement =
                    BossDropEconomyService.commitFacilityRepairRyo(world.func_73046_m(), payer,
                    state.getFacilityId(), generation, tierEpoch, tierLevel, cost.getRyoCost());
            if (!settlement.isSuccessful() || settlement.getTransactionId() == null) {
                return ActionOutcome.rejected(settlement.getMessage().isEmpty()
                        ? "The repaired facility is waiting for durable Ryo settlement."
                        : settlement.getMessage());
            }
            receipt.func_74757_a("RyoSettled", true);
            receipt.func_186854_a("RyoSettlementTransaction", settlement.getTransactionId());
            receipt.func_74772_a("RyoSettledAt", world.func_82737_E());
            data.putReceipt(receiptKey, receipt);
            world.func_217481_x().func_212775_b();
        }
        // On a receipt where every flag is already set, each guarded stage is skipped. Provided
        // targetState still holds, such a call returns success without charging again.
        if (!receipt.func_74767_n("Applied")) {
            receipt.func_74757_a("Applied", true);
            receipt.func_74772_a("AppliedAt", world.func_82737_E());
            data.putReceipt(receiptKey, receipt);
        }
        // This follow-up call runs even when Applied was already set and nothing was written in
        // this call.
        world.func_217481_x().func_212775_b();
        return ActionOutcome.success("Facility repaired to full health.", 0L, true);
    }

    /**
     * Every stored field must equal the expected value, and the key must equal the economy
     * ledger's repair key built from the same values. A receipt copied under a different key
     * therefore fails, even if its fields match. Presence of Player and Facility is checked before
     * they are read.
     */
    private static boolean repairReceiptMatches(String receiptKey, CompoundNBT receipt,
                                                UUID playerId, UUID facilityId,
                                                String ownerIdentity, long generation,
                                                long tierEpoch, int tierLevel, long ryoCost) {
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
                && receiptKey.equals(EconomyLedger.facilityRepairReceiptKey(playerId, facilityId,
                generation, tierEpoch, tierLevel));
    }

}
