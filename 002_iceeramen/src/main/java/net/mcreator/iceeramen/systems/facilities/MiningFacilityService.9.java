package net.mcreator.iceeramen.systems.facilities;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;
import net.mcreator.iceeramen.config.FacilityDefenseConfig;
import net.mcreator.iceeramen.systems.diagnostics.IceeServerDiagnostics;
import net.mcreator.iceeramen.systems.economy.BossDropEconomyService;
import net.mcreator.iceeramen.systems.economy.EconomyLedger;
import net.mcreator.iceeramen.systems.facilitydefense.FacilityDefenseBossCatalog;
import net.mcreator.iceeramen.systems.facilitydefense.FacilityDefenseState;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.world.server.ServerWorld;

/** Authoritative mechanics for mining-facility interaction and logistics. */
public final class MiningFacilityService {

    /** Diagnostic phases of an ore transfer. */
    private enum OreTransferPhase {
        ACCESS_RECONCILE,
        PRODUCTION_REBASE,
        INVENTORY_PLAN,
        DOMAIN_PREPARE,
        INVENTORY_APPLY,
        INVENTORY_ROLLBACK,
        INVENTORY_COMMIT,
        DOMAIN_COMMIT,
        REVISION_INVALIDATION,
        STATE_ENCODING,
        INDEX_UPDATE,
        INDEX_SNAPSHOT,
        RESPONSE_SNAPSHOT,
        PACKET_SEND
    }

    private static final class DefenseReceiptRef {
        private final String key;
        private final CompoundNBT receipt;
        private final boolean conflict;

        private DefenseReceiptRef(String key, CompoundNBT receipt, boolean conflict) {
            this.key = key;
            this.receipt = receipt;
            this.conflict = conflict;
        }

        /**
         * A conflict ref carries no usable key or receipt; callers must check conflict before
         * reading either.
         */
        private static DefenseReceiptRef conflict() {
            return new DefenseReceiptRef("", new CompoundNBT(), true);
        }
    }

    private static ActionOutcome depositFuel(ServerPlayerEntity player, MiningFacilityTileEntity tile, int maximum) {
        MiningFacilityNetwork.FacilityAction transferAction = maximum == 1
                ? MiningFacilityNetwork.FacilityAction.DEPOSIT_ONE : MiningFacilityNetwork.FacilityAction.DEPOSIT_ALL;
        MiningFacilityDomainState state = tile.state();
        if (!state.getResource().requiresChakraUpkeep()) {
            return ActionOutcome.noOp("Chakra facilities are self-sustaining.");
        }
        Item chakraOre = MiningFacilityContent.CHAKRA_ORE;
        int capacity = MiningFacilityBalance.stats(state.getTier()).getUpkeepCapacity();
        int remainingCapacity = Math.max(0, capacity - state.getProductionState().getUncommittedChakraOre());
        // The limit never drops below 1, so the plan still looks for ore when the buffer is full
        // and a player without ore is told about missing ore first. Example: capacity 64 with 60
        // buffered gives a limit of 4 for DEPOSIT_ALL, and min(10, 4) = 4 for a maximum of 10.
        int transferLimit = maximum == Integer.MAX_VALUE ? Math.max(1, remainingCapacity)
                : Math.max(1, Math.min(Math.max(0, maximum), remainingCapacity));
        MiningFacilityInventory.ExactRemovalPlan removal;
        try (IceeServerDiagnostics.Scope inventoryPlan = IceeServerDiagnostics.begin(
                oreTransferOperation(transferAction, OreTransferPhase.INVENTORY_PLAN),
                0L, "main_and_offhand")) {
            removal = MiningFacilityInventory.planExactRemovalUpTo(player, chakraOre, transferLimit);
            inventoryPlan.workload(removal.getSlotsScanned());
        }
        if (!removal.isValid()) {
            return ActionOutcome.rejected(removal.getError());
        }
        if (removal.getAmount() <= 0) {
            return ActionOutcome.noOp("You do not have Chakra Ore to deposit.");
        }
        // Checked after the ore check so a player without ore gets that message, not this one.
        if (remainingCapacity <= 0) {
            return ActionOutcome.noOp("The Chakra Ore upkeep buffer is already full.");
        }
        int accepted = Math.min(removal.getAmount(), remainingCapacity);
        if (accepted <= 0) {
            return ActionOutcome.noOp("No Chakra Ore could be accepted.");
        }
        // Only the whole planned amount is accepted; a partial match is rejected rather than
        // depositing part of the ore.
        if (accepted != removal.getAmount()) {
            return ActionOutcome.rejected("The facility fuel capacity changed before the transfer was planned.");
        }
        MiningFacilityDomainState creditedState;
        int credited;
        try (IceeServerDiagnostics.Scope domainPrepare = IceeServerDiagnostics.begin(
                oreTransferOperation(transferAction, OreTransferPhase.DOMAIN_PREPARE),
                1L, "detached_copy")) {
            // Credit a detached copy so the live state stays untouched until the compare-and-set
            // below; any rejection before then leaves the facility unchanged.
            creditedState = state.copy();
            credited = MiningFacilityProductionEngine.depositFuel(creditedState, removal.getAmount());
        }
        // Anything the engine credits short of the full amount is refused before any ore is taken.
        if (credited != removal.getAmount()) {
            return ActionOutcome.rejected("The facility fuel capacity changed before the transfer committed.");
        }
        try (IceeServerDiagnostics.Scope inventoryApply = IceeServerDiagnostics.begin(
                oreTransferOperation(transferAction, OreTransferPhase.INVENTORY_APPLY),
                removal.getChangedSlots(), "changed_stacks")) {
            // Ore leaves the inventory before the domain commit, so fuel is never credited for ore
            // the player no longer holds; every failed commit below rolls this removal back.
            if (!removal.apply(player)) {
                return ActionOutcome.rejected("Your Chakra Ore inventory changed; no fuel was deposited.");
            }
        }
        boolean committed;
        try (IceeServerDiagnostics.Scope domainCommit = IceeServerDiagnostics.begin(
                oreTransferOperation(transferAction, OreTransferPhase.DOMAIN_COMMIT),
                1L, "compare_and_set")) {
            try {
                // Compares against the state read at the start of the method; false means the
                // facility changed in between.
                committed = tile.commitDomainState(state, creditedState);
            } catch (RuntimeException exception) {
                rollbackOreRemoval(player, removal, transferAction);
                return ActionOutcome.rejected(
                        "The fuel transfer could not be committed; no Chakra Ore was consumed.");
            }
        }
        if (!committed) {
            rollbackOreRemoval(player, removal, transferAction);
            return ActionOutcome.rejected(
                    "The facility changed during the fuel transfer; no Chakra Ore was consumed.");
        }
        try (IceeServerDiagnostics.Scope inventoryCommit = IceeServerDiagnostics.begin(
                oreTransferOperation(transferAction, OreTransferPhase.INVENTORY_COMMIT),
                removal.getChangedSlots(), "changed_stacks")) {
            // The removal is finalised only after the domain commit succeeded; until here
            // rollbackOreRemoval can still restore the ore.
            removal.commit();
        }
        int newBuffer = creditedState.getProductionState().getUncommittedChakraOre();
        String message = "Deposited " + credited + " Chakra Ore."
                + (newBuffer >= capacity ? " The upkeep buffer is now full." : "");
        return ActionOutcome.success(message, credited, true);
    }

    private static ActionOutcome withdrawFuel(ServerPlayerEntity player, MiningFacilityTileEntity tile) {
        MiningFacilityDomainState state = tile.state();
        if (!state.getResource().requiresChakraUpkeep()) {
            return ActionOutcome.noOp("Chakra facilities have no upkeep buffer.");
        }
        int available = state.getProductionState().getUncommittedChakraOre();
        long inventoryCapacity = MiningFacilityInventory.insertionCapacity(
                player, MiningFacilityContent.CHAKRA_ORE);
        // The long inventory capacity is clamped by the int buffer amount, so the cast cannot
        // overflow.
        int requested = (int) Math.min(available, inventoryCapacity);
        if (requested <= 0) {
            return ActionOutcome.noOp(available <= 0
                    ? "There is no uncommitted Chakra Ore to withdraw."
                    : "Your inventory has no room for Chakra Ore.");
        }
        int withdrawn = MiningFacilityProductionEngine.withdrawUncommittedFuel(state, requested);
        ItemStack remainder = MiningFacilityInventory.insert(player,
                new ItemStack(MiningFacilityContent.CHAKRA_ORE, withdrawn));
        // Room was checked before withdrawing, so any leftover stack means the precheck and the
        // insert disagree; it throws instead of dropping ore that already left the buffer.
        if (!remainder.func_190926_b()) {
            throw new IllegalStateException("Prevalidated facility fuel withdrawal unexpectedly failed.");
        }
        return ActionOutcome.success("Withdrew " + withdrawn + " uncommitted Chakra Ore.", withdrawn, true);
    }

    private static ActionOutcome purchaseGuardUpgrade(ServerPlayerEntity player, MiningFacilityTileEntity tile) {
        MiningFacilityDomainState state = tile.state();
        if (!FacilityDefenseConfig.enabled()) {
            return ActionOutcome.rejected("Facility guard upgrades are retired.");
        }
        if (MiningFacilityOwnership.isNpcManaged(state)) {
            return ActionOutcome.rejected("Rain operates Stormsteel defenses autonomously.");
        }
        FacilityDefenseState defense = state.getDefenseState();
        int maximumTier = FacilityDefenseConfig.maxGuardTier();
        if (defense.getGuardTier() >= maximumTier) {
            return ActionOutcome.noOp("This facility already has the highest guard tier.");
        }
        int sourceTier = defense.getGuardTier();
        int targetTier = sourceTier + 1;
        // Costs are looked up by the current tier, so the step from tier 2 to 3 uses the tier-2
        // price. Guard upgrades carry no boss and no replacement cooldown.
        return prepareDefensePurchase(player, tile, "guard", null, defense.getGuardEpoch(),
                sourceTier, targetTier,
                FacilityDefenseConfig.miningGuardUpgradeRyoCost(sourceTier),
                FacilityDefenseConfig.miningGuardUpgradeChakraOreCost(sourceTier), 0L);
    }

    private static ActionOutcome hireGuardBoss(ServerPlayerEntity player, MiningFacilityTileEntity tile,
                                               String requestedBossId) {
        MiningFacilityDomainState state = tile.state();
        if (!FacilityDefenseConfig.enabled()) {
            return ActionOutcome.rejected("Facility boss contracts are retired.");
        }
        if (MiningFacilityOwnership.isNpcManaged(state)) {
            return ActionOutcome.rejected("Rain operates Stormsteel defenses autonomously.");
        }
        FacilityDefenseBossCatalog.Definition boss;
        try {
            // An unknown boss id surfaces as IllegalArgumentException and becomes a rejection.
            boss = FacilityDefenseBossCatalog.require(requestedBossId);
        } catch (IllegalArgumentException exception) {
            return ActionOutcome.rejected("That facility-defense boss is unavailable.");
        }
        FacilityDefenseState defense = state.getDefenseState();
        if (defense.getGuardTier() < FacilityDefenseConfig.maxGuardTier()) {
            return ActionOutcome.rejected("The highest guard tier is required before hiring a boss.");
        }
        if (boss.getId().equals(defense.getBossContractId())) {
            return ActionOutcome.noOp("That boss is already contracted to this facility.");
        }
        long now = ((ServerWorld) player.field_70170_p).func_82737_E();
        if (!defense.isBossReplacementAvailableAt(now)) {
            return ActionOutcome.rejected("The boss replacement cooldown is still active.");
        }
        // A boss contract leaves the guard tier unchanged, so source and target tier match; it
        // costs Ryo only and records the replacement cooldown in the receipt.
        return prepareDefensePurchase(player, tile, "boss", boss.getId(), defense.getBossContractEpoch(),
                defense.getGuardTier(), defense.getGuardTier(), scaledBossRyoCost(boss), 0,
                FacilityDefenseConfig.bossReplacementCooldownTicks());
    }

    static long scaledBossRyoCost(FacilityDefenseBossCatalog.Definition boss) {
        if (boss == null) {
            throw new IllegalArgumentException("Facility boss definition is required.");
        }
        double multiplier = boss.getCostMultiplier();
        // NaN, infinite or negative multipliers throw instead of producing a cost.
        if (!Double.isFinite(multiplier) || multiplier < 0.0D) {
            throw new IllegalStateException("Facility boss contract cost exceeds its configured cap.");
        }
        // BigDecimal.valueOf keeps the multiplier's decimal form, so 1000 × 1.1 is exactly 1100
        // rather than 1100.0000000000002, which CEILING would turn into 1101. Real fractions still
        // round up: 999 × 1.5 = 1498.5 becomes 1499.
        BigDecimal scaled = BigDecimal.valueOf(FacilityDefenseConfig.bossRyoCost(boss.getId()))
                .multiply(BigDecimal.valueOf(multiplier))
                .setScale(0, RoundingMode.CEILING);
        // Capped at 1,000,000,000 Ryo; a base of 2,000,000,000 at 0.75 gives 1,500,000,000 and is
        // cut to the cap.
        return scaled.min(BigDecimal.valueOf(1_000_000_000L)).longValue();
    }

    private static ActionOutcome prepareDefensePurchase(
            ServerPlayerEntity player, MiningFacilityTileEntity tile, String operation,
            @Nullable String bossId, long operationEpoch, int sourceGuardTier, int targetGuardTier,
            long ryoCost, int materialCost, long replacementCooldownTicks) {
        if (player == null || tile == null || !(player.field_70170_p instanceof ServerWorld)) {
            return ActionOutcome.rejected("Facility defense purchases require an authoritative server world.");
        }
        ServerWorld world = (ServerWorld) player.field_70170_p;
        MiningFacilityWorldData data = MiningFacilityWorldData.get(world);
        MiningFacilityDomainState state = tile.state();
        if (!state.isOperational() || state.getRaidState().getPhase().locksManagement()
                || hasActiveHostileSession(state.getFacilityId())) {
            return ActionOutcome.rejected("Facility defense purchases are locked during an assault or recovery.");
        }
        if (data.isQuarantined() || tile.isQuarantined()) {
            return ActionOutcome.rejected("Mining facility data is read-only pending administrator repair.");
        }
        // An open receipt for this facility blocks new purchases: a conflict goes to an
        // administrator, another payer is refused, and the same payer resumes the existing receipt
        // instead of starting a second one.
        DefenseReceiptRef pending = currentDefenseReceipt(data, state);
        if (pending != null) {
            if (pending.conflict) {
                return ActionOutcome.rejected("Conflicting facility defense purchases require administrator review.");
            }
            UUID payer = readUuid(pending.receipt, "Player");
            if (!player.func_110124_au().equals(payer)) {
                return ActionOutcome.rejected("Another player's defense purchase is still being reconciled.");
            }
            return resumeDefensePurchase(player, world, tile, pending.key, pending.receipt, false);
        }

        // Material costs of 0 or less plan against an empty map.
        Map<String, Integer> materials = materialCost <= 0 ? Collections.emptyMap()
                : Collections.singletonMap("iceeramen:chakra_ore", Integer.valueOf(materialCost));
        MiningFacilityInventory.MaterialPlan plan = MiningFacilityInventory.plan(player, materials);
        if (!plan.isValid()) {
            return ActionOutcome.rejected(plan.getError());
        }
        // Ryo is only compared here; nothing is debited in this method.
        if (BossDropEconomyService.getRyo(player) < ryoCost) {
            return ActionOutcome.rejected("Insufficient Ryo for this facility defense purchase.");
        }
        // Ids look like "guard-2-3" for a tier step or "boss-" plus the boss id, and feed the
        // ledger key checked below.
        String operationId = "guard".equals(operation)
                ? "guard-" + sourceGuardTier + "-" + targetGuardTier
                : "boss-" + FacilityDefenseState.requireBossId(bossId);
        String receiptKey = "guard".equals(operation)
                ? MiningFacilityReceiptValidator.guardDefenseKey(state.getFacilityId(), operationEpoch,
                sourceGuardTier, targetGuardTier, player.func_110124_au())
                : MiningFacilityReceiptValidator.bossDefenseKey(state.getFacilityId(), operationEpoch,
                bossId, player.func_110124_au());
        // The domain receipt and the economy ledger must agree on the same key.
        if (!receiptKey.equals(EconomyLedger.facilityDefenseReceiptKey(player.func_110124_au(),
                state.getFacilityId(), operationEpoch, operationId))) {
            // Throws rather than rejects; no receipt has been written yet, so nothing needs
            // undoing.
            throw new IllegalStateException("Facility defense economy and domain receipt keys diverged.");
        }

        CompoundNBT receipt = MiningFacilityReceiptValidator.stamp(
                new CompoundNBT(), MiningFacilityReceiptValidator.ReceiptKind.FACILITY_DEFENSE);
        receipt.func_186854_a("Player", player.func_110124_au());
        receipt.func_186854_a("Facility", state.getFacilityId());
        receipt.func_74778_a("OwnerIdentity", state.getOwnerVillageId());
        receipt.func_74778_a("Operation", operation);
        receipt.func_74772_a("OperationEpoch", operationEpoch);
        receipt.func_74772_a("GuardEpoch", state.getDefenseState().getGuardEpoch());
        receipt.func_74772_a("BossEpoch", state.getDefenseState().getBossContractEpoch());
        receipt.func_74768_a("SourceGuardTier", sourceGuardTier);
        receipt.func_74768_a("TargetGuardTier", targetGuardTier);
        if (bossId != null) {
            receipt.func_74778_a("BossId", bossId);
        }
        receipt.func_74772_a("RyoCost", ryoCost);
        receipt.func_74768_a("MaterialCost", materialCost);
        receipt.func_74772_a("PurchasedAtGameTick", world.func_82737_E());
        receipt.func_74772_a("ReplacementCooldownTicks", replacementCooldownTicks);
        receipt.func_74757_a("IntentPrepared", true);
        // With no materials, the materials step is recorded as done at this tick and no player
        // debit marker is required; boss contracts always take this path.
        boolean noMaterials = materialCost == 0;
        receipt.func_74757_a("MaterialsCommitted", noMaterials);
        if (noMaterials) {
            receipt.func_74772_a("MaterialsCommittedAt", world.func_82737_E());
        }
        receipt.func_74757_a("RyoCommitted", false);
        receipt.func_74757_a("RyoReplay", false);
        receipt.func_74757_a("DomainApplied", false);
        receipt.func_74757_a("RyoSettled", false);
        receipt.func_74757_a("Applied", false);
        receipt.func_74757_a("PlayerDebitMarkerRequired", !noMaterials);
        receipt.func_74772_a("RootPos", tile.func_174877_v().func_218275_a());
        // The receipt is stored and persisted before any Ryo or ore is taken, so a failed persist
        // rejects with nothing charged.
        data.putReceipt(receiptKey, receipt);
        if (!persistFacilityReceipt(world, data, receiptKey, receipt, "defense_intent")) {
            return ActionOutcome.rejected("The defense purchase lock could not be made durable; nothing was charged.");
        }
        return resumeDefensePurchase(player, world, tile, receiptKey, receipt, true);
    }
}
