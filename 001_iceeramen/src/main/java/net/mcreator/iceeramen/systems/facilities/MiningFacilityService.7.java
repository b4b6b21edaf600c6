/*
 * Keeps mining facility upgrades and repairs resumable through durable receipts stored in the
 * world data. upgrade() runs its checks and writes an upgrade receipt before any payment, then
 * hands it to resumeUpgrade. resumeUpgrade moves the receipt through the Ryo debit, the material
 * debit, the tier change and the Applied flag, saving after each step so a later call picks up
 * where the last one stopped. The reconcile methods find the single relevant receipt for a
 * facility and resume it, with the payer if that player is online. Invalid or stray receipts are
 * quarantined and reported as conflicts. Two static maps track each player's interaction session
 * and each facility's count of hostile sessions, and an active hostile session blocks upgrades.
 */
package net.mcreator.iceeramen.systems.facilities;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.economy.BossDropEconomyService;
import net.mcreator.iceeramen.systems.economy.EconomyLedger;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.world.server.ServerWorld;

public final class MiningFacilityService {
    /**
     * Holds one current session per player id. Change it only through putInteractionSession,
     * removeInteractionSession or clearInteractionSessions, because those keep
     * HOSTILE_SESSION_COUNTS in step with it.
     */
    private static final Map<UUID, InteractionSession> SESSIONS = new HashMap<>();
    /**
     * Counts hostile sessions per facility id. The shown helpers remove a key instead of storing
     * zero, so every key here holds a count of at least one.
     */
    private static final Map<UUID, Integer> HOSTILE_SESSION_COUNTS = new HashMap<>();

    /**
     * Result of an upgrade receipt lookup. When conflict is true, key and receipt are empty
     * placeholders and callers must not resume them.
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

        /**
         * A conflict ref tells callers to stop and leave the receipt for administrator review; it
         * carries no usable receipt.
         */
        private static UpgradeReceiptRef conflict() {
            return new UpgradeReceiptRef("", new CompoundNBT(), true);
        }
    }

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
     * Only HOSTILE sessions are counted in HOSTILE_SESSION_COUNTS; the other modes are never
     * indexed.
     */
    private enum InteractionMode {
        FRIENDLY, ADMIN_PENDING, HOSTILE
    }

    /**
     * Returns null when no receipt fits the facility's current state. It returns a conflict when
     * data is missing or quarantined, when a receipt fails validation (that receipt is quarantined
     * first), when a match names a different owner, or when two receipts match.
     */
    @Nullable
    private static RepairReceiptRef currentRepairReceipt(MiningFacilityWorldData data, MiningFacilityDomainState state) {
        if (data == null || data.isQuarantined() || state == null) return RepairReceiptRef.conflict();
        Map<String, CompoundNBT> receipts = data.receiptsForFacility(state.getFacilityId(), "facility-repair:");
        RepairReceiptRef result = null;
        for (Map.Entry<String, CompoundNBT> entry : receipts.entrySet()) {
            CompoundNBT receipt = entry.getValue();
            if (!MiningFacilityReceiptValidator.isValid(entry.getKey(), receipt)) {
                data.quarantineReceipt(entry.getKey());
                return RepairReceiptRef.conflict();
            }
            // Source match: the facility is still awaiting repair, and the receipt was written for
            // that repair generation, tier epoch and tier level.
            boolean sourceState = state.isAwaitingRepair() && receipt.func_74763_f("RepairGeneration") == state.getAwaitingRepairGeneration()
                    && receipt.func_74763_f("TierEpoch") == state.getTierEpoch()
                    && receipt.func_74762_e("Tier") == state.getTier().getLevel();
            // Target match: the facility is no longer awaiting repair and its health equals its
            // maximum exactly. The receipt has committed materials but is not yet marked Applied,
            // so only finishing the receipt remains.
            boolean targetState = !receipt.func_74767_n("Applied") && receipt.func_74767_n("MaterialsCommitted")
                    && !state.isAwaitingRepair() && receipt.func_74763_f("TierEpoch") == state.getTierEpoch()
                    && receipt.func_74762_e("Tier") == state.getTier().getLevel()
                    && Double.compare(state.getHealth(), state.getMaximumHealth()) == 0;
            // Receipts matching neither state, such as already applied ones, are skipped silently
            // here. The upgrade lookup instead quarantines unapplied strays.
            if (!sourceState && !targetState) continue;
            // Only one matching receipt owned by the current owner is allowed
            if (!state.getOwnerVillageId().equals(receipt.func_74779_i("OwnerIdentity")) || result != null) {
                return RepairReceiptRef.conflict();
            }
            result = new RepairReceiptRef(entry.getKey(), receipt, false);
        }
        return result;
    }

    /**
     * Runs with notifyFailure false, so nothing is sent to players. A null player is passed when
     * the payer is offline or unreadable.
     */
    private static void reconcilePendingRepairs(ServerWorld world, MiningFacilityTileEntity tile) {
        if (world == null || tile == null || !tile.isInitialized()) return;
        RepairReceiptRef pending = currentRepairReceipt(MiningFacilityWorldData.get(world), tile.state());
        if (pending == null || pending.conflict) return;
        UUID payer = readUuid(pending.receipt, "Player");
        // Finds the payer through the server's player list by UUID; the result is null when that
        // player is not online.
        ServerPlayerEntity player = payer == null ? null : world.func_73046_m().func_184103_al().func_177451_a(payer);
        resumeRepair(player, world, tile, pending.key, pending.receipt, false);
    }

    /**
     * Counts any receipt that fails validation or is not Applied as pending, regardless of the
     * facility's current state. Unlike the lookup methods, it quarantines nothing.
     */
    private static boolean hasAnyPendingRepair(MiningFacilityWorldData data, UUID facilityId) {
        if (data == null || facilityId == null) return false;
        for (Map.Entry<String, CompoundNBT> entry : data.receiptsForFacility(facilityId, "facility-repair:").entrySet()) {
            CompoundNBT receipt = entry.getValue();
            if (!MiningFacilityReceiptValidator.isValid(entry.getKey(), receipt) || !receipt.func_74767_n("Applied")) return true;
        }
        return false;
    }

    /**
     * The checks run in this order: max tier, hostile session, quarantine, existing receipt,
     * materials. A new receipt is written only when all of them pass.
     */
    private static void upgrade(ServerPlayerEntity player, MiningFacilityTileEntity tile) {
        MiningFacilityDomainState state = tile.state();
        if (!state.getTier().hasNextTier()) {
            deny(player, state.getFacilityId(), "This facility is already Tier IV.");
            return;
        }
        MiningFacilityBalance.UpgradeCost cost = MiningFacilityBalance.requireUpgradeCost(state.getTier());
        ServerWorld world = (ServerWorld) player.field_70170_p;
        MiningFacilityWorldData data = MiningFacilityWorldData.get(world);
        if (hasActiveHostileSession(state.getFacilityId())) {
            deny(player, state.getFacilityId(), "A hostile capture channel must end before this facility can be upgraded.");
            return;
        }
        int sourceTier = state.getTier().getLevel();
        int targetTier = state.getTier().nextTier().getLevel();
        long upgradeEpoch = state.getTierEpoch();
        // The lookup comes before the quarantine check, but a quarantined data store already makes
        // it return a conflict. Testing isQuarantined before the conflict branch gives that case
        // its own message.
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
            // Only the payer named in the receipt may resume it. A missing Player UUID never
            // equals the caller's id, so that case is denied too.
            if (!player.func_110124_au().equals(readUuid(pending.receipt, "Player"))) {
                deny(player, state.getFacilityId(), "Another player's paid upgrade transition is still being reconciled.");
                return;
            }
            // Resuming reuses the tiers, epoch and cost stored in the receipt; it does not plan
            // materials again here.
            resumeUpgrade(player, world, tile, pending.key, pending.receipt, true);
            return;
        }
        // At this point materials are only checked, not taken. resumeUpgrade plans them again and
        // applies them later.
        MiningFacilityInventory.MaterialPlan materials = MiningFacilityInventory.plan(player, cost.getMaterials());
        if (!materials.isValid()) {
            deny(player, state.getFacilityId(), materials.getError());
            return;
        }
        // Persist the upgrade intent before any payment is taken
        String receiptKey = EconomyLedger.facilityUpgradeReceiptKey(
                player.func_110124_au(), state.getFacilityId(), upgradeEpoch, sourceTier, targetTier);
        // Every commit flag starts false and is set true by resumeUpgrade in order: Ryo,
        // materials, Applied.
        CompoundNBT receipt = MiningFacilityReceiptValidator.stamp(new CompoundNBT(), MiningFacilityReceiptValidator.ReceiptKind.UPGRADE);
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
        data.putReceipt(receiptKey, receipt);
        // This storage call follows putReceipt so the intent is written before resumeUpgrade
        // starts debiting.
        world.func_217481_x().func_212775_b();
        resumeUpgrade(player, world, tile, receiptKey, receipt, true);
    }

    /**
     * Every stored field must equal the expected value. The caller passes the Ryo cost recomputed
     * from the source tier, so a receipt whose stored RyoCost differs from the current balance
     * table fails.
     */
    private static boolean upgradeReceiptMatches(String receiptKey, CompoundNBT receipt,
                                                 UUID playerId, UUID facilityId, long upgradeEpoch, int sourceTier,
                                                 int targetTier, long ryoCost) {
        return MiningFacilityReceiptValidator.isValid(receiptKey, receipt)
                && receipt.func_186855_b("Player") && playerId.equals(receipt.func_186857_a("Player"))
                && receipt.func_186855_b("Facility") && facilityId.equals(receipt.func_186857_a("Facility"))
                && receipt.func_74763_f("UpgradeEpoch") == upgradeEpoch
                && receipt.func_74762_e("SourceTier") == sourceTier
                && receipt.func_74762_e("TargetTier") == targetTier
                && receipt.func_74763_f("RyoCost") == ryoCost
                && receiptKey.equals(EconomyLedger.facilityUpgradeReceiptKey(playerId, facilityId, upgradeEpoch, sourceTier, targetTier));
    }

    /**
     * Unlike upgrade(), this path has no player at hand. With the payer offline, resumeUpgrade can
     * only finish receipts whose Ryo and materials are already committed.
     */
    private static void reconcilePendingUpgrades(ServerWorld world, MiningFacilityTileEntity tile) {
        if (world == null || tile == null || !tile.isInitialized()) return;
        MiningFacilityDomainState state = tile.state();
        MiningFacilityWorldData data = MiningFacilityWorldData.get(world);
        if (data.isQuarantined() || tile.isQuarantined()) return;
        UpgradeReceiptRef pending = currentUpgradeReceipt(data, state);
        if (pending == null || pending.conflict) return;
        UUID playerId = readUuid(pending.receipt, "Player");
        ServerPlayerEntity payingPlayer = playerId == null ? null
                : world.func_73046_m().func_184103_al().func_177451_a(playerId);
        resumeUpgrade(payingPlayer, world, tile, pending.key, pending.receipt, false);
    }

    // Advances an upgrade receipt step by step: Ryo debit, material debit, tier change, applied flag
    private static boolean resumeUpgrade(@Nullable ServerPlayerEntity player, ServerWorld world,
                                         MiningFacilityTileEntity tile, String receiptKey,
                                         CompoundNBT receipt, boolean notifyFailure) {
        // Returns true only when the facility ends at the target tier and the receipt is marked
        // Applied. A false return leaves the receipt for a later retry unless it was quarantined.
        // Each saved commit flag makes a repeated call skip steps that are already done.
        MiningFacilityWorldData data = MiningFacilityWorldData.get(world);
        if (data.isQuarantined() || tile.isQuarantined()) return false;
        MiningFacilityDomainState state = tile.state();
        int sourceTier = receipt.func_74762_e("SourceTier");
        int targetTier = receipt.func_74762_e("TargetTier");
        long upgradeEpoch = receipt.func_74763_f("UpgradeEpoch");
        UUID playerId = readUuid(receipt, "Player");
        MiningFacilityBalance.UpgradeCost cost;
        // A source level with no upgrade cost makes requireUpgradeCost throw. The receipt is then
        // quarantined instead of the exception reaching the caller.
        try {
            cost = MiningFacilityBalance.requireUpgradeCost(MiningFacilityTier.fromLevel(sourceTier));
        } catch (RuntimeException exception) {
            data.quarantineReceipt(receiptKey);
            return false;
        }
        if (playerId == null || !upgradeReceiptMatches(receiptKey, receipt, playerId, state.getFacilityId(),
                upgradeEpoch, sourceTier, targetTier, cost.getRyoCost())
                || !upgradePayerMatchesOwner(state, playerId)) {
            data.quarantineReceipt(receiptKey);
            if (notifyFailure && player != null) {
                deny(player, state.getFacilityId(), "The durable upgrade receipt failed strict validation.");
            }
            return false;
        }

        // Example: a receipt with epoch 5, source tier 2 and target tier 3. A facility at epoch 5,
        // tier 2 is in the source state; at epoch 6, tier 3 it is in the target state. The
        // Long.MAX_VALUE guard keeps epoch + 1 from overflowing.
        boolean sourceState = state.getTierEpoch() == upgradeEpoch && state.getTier().getLevel() == sourceTier;
        boolean targetState = upgradeEpoch < Long.MAX_VALUE
                && state.getTierEpoch() == upgradeEpoch + 1L
                && state.getTier().getLevel() == targetTier;
        if (!sourceState && !targetState) {
            // A stale receipt that is already Applied is kept as history. A stale unapplied
            // receipt is quarantined, because it can no longer be completed.
            if (!receipt.func_74767_n("Applied")) data.quarantineReceipt(receiptKey);
            return false;
        }

        if (!receipt.func_74767_n("RyoCommitted")) {
            // The Ryo debit needs the payer online and identical to the receipt's player. Offline
            // reconciliation stops here without quarantining.
            if (player == null || !playerId.equals(player.func_110124_au())) return false;
            BossDropEconomyService.FacilityUpgradeRyoDebitResult debit =
                    BossDropEconomyService.debitFacilityUpgradeRyo(player,
                            state.getFacilityId(), upgradeEpoch, sourceTier, targetTier, cost.getRyoCost());
            // A debit reported as successful but without a transaction id is treated as failed,
            // and the receipt stays unpaid.
            if (!debit.isSuccessful() || debit.getTransactionId() == null) {
                if (notifyFailure) deny(player, state.getFacilityId(),
                        debit.getMessage().isEmpty()
                                ? "The Ryo upgrade payment is still pending."
                                : debit.getMessage());
                return false;
            }
            // The Ryo flags and transaction id are saved before materials are touched, so a retry
            // skips the debit.
            receipt.func_74757_a("RyoCommitted", true);
            receipt.func_74757_a("RyoReplay", debit.isReplay());
            receipt.func_186854_a("RyoTransaction", debit.getTransactionId());
            receipt.func_74772_a("RyoCommittedAt", world.func_82737_E());
            data.putReceipt(receiptKey, receipt);
            world.func_217481_x().func_212775_b();
        }

        if (!receipt.func_74767_n("MaterialsCommitted")) {
            if (player == null || !playerId.equals(player.func_110124_au())) return false;
            // The player-side debit record covers items that were taken while MaterialsCommitted
            // was not yet saved, so a retry does not take them twice.
            boolean playerDebitRecorded = hasUpgradeMaterialDebit(player, receiptKey, state.getFacilityId(),
                    upgradeEpoch, sourceTier, targetTier);
            if (!playerDebitRecorded) {
                MiningFacilityInventory.MaterialPlan materials = MiningFacilityInventory.plan(player, cost.getMaterials());
                // The plan is run again because the inventory may have changed since upgrade()
                // checked it. An apply that returns false leaves the Ryo payment recorded and the
                // receipt open for retry.
                if (!materials.isValid() || !materials.apply(player)) {
                    if (notifyFailure) {
                        deny(player, state.getFacilityId(), materials.isValid()
                                ? "Your material inventory changed; the paid upgrade remains secured for retry."
                                : materials.getError());
                    }
                    return false;
                }
                // The items are taken, then the debit is recorded on the player, then the receipt
                // flag is set. This order lets the check above detect a partial run.
                recordUpgradeMaterialDebit(player, receiptKey, state.getFacilityId(),
                        upgradeEpoch, sourceTier, targetTier);
                if (player.func_184102_h() != null) player.func_184102_h().func_184103_al().func_72389_g();
            }
            receipt.func_74757_a("MaterialsCommitted", true);
            receipt.func_74772_a("MaterialsCommittedAt", world.func_82737_E());
            data.putReceipt(receiptKey, receipt);
            world.func_217481_x().func_212775_b();
        }

        // The tier changes only from the source state. Afterwards targetState is set so the same
        // call can also write Applied.
        if (sourceState) {
            state.upgradeToNextTier();
            tile.advanceManagementRevision();
            tile.invalidateInteractionSessions();
            tile.markStateChanged(true);
            persistIndexSnapshot(world, tile);
            targetState = true;
        }
        if (!targetState) return false;
        if (!receipt.func_74767_n("Applied")) {
            receipt.func_74757_a("Applied", true);
            receipt.func_74772_a("AppliedAt", world.func_82737_E());
            data.putReceipt(receiptKey, receipt);
        }
        // The storage call runs even when Applied was already set, such as when a target-state
        // receipt is resumed.
        world.func_217481_x().func_212775_b();
        return true;
    }

    /**
     * Stricter than the repair lookup. A payer who is not the personal owner, or any unapplied
     * receipt matching neither state, is quarantined and yields a conflict. Applied receipts in
     * the target state count as settled and are skipped.
     */
    @Nullable
    private static UpgradeReceiptRef currentUpgradeReceipt(MiningFacilityWorldData data,
                                                           MiningFacilityDomainState state) {
        if (data == null || data.isQuarantined() || state == null) return UpgradeReceiptRef.conflict();
        Map<String, CompoundNBT> receipts = data.receiptsForFacility(state.getFacilityId(), "facility-upgrade:");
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
            boolean sourceState = epoch == state.getTierEpoch() && sourceTier == state.getTier().getLevel();
            boolean targetState = epoch < Long.MAX_VALUE && epoch + 1L == state.getTierEpoch()
                    && targetTier == state.getTier().getLevel();
            // Example: at epoch 6, tier 3, a receipt with epoch 5, tiers 2→3 and Applied=false is
            // relevant; the same receipt with Applied=true is skipped.
            boolean relevant = sourceState || (targetState && !receipt.func_74767_n("Applied"));
            if (!relevant) {
                if (!receipt.func_74767_n("Applied")) {
                    data.quarantineReceipt(entry.getKey());
                    return UpgradeReceiptRef.conflict();
                }
                continue;
            }
            // A second relevant receipt returns a conflict without quarantining either receipt.
            if (result != null) return UpgradeReceiptRef.conflict();
            result = new UpgradeReceiptRef(entry.getKey(), receipt, false);
        }
        return result;
    }

    /**
     * When the owner id yields no personal player, any non-null payer is accepted. Otherwise the
     * payer must be that exact player.
     */
    private static boolean upgradePayerMatchesOwner(MiningFacilityDomainState state, @Nullable UUID playerId) {
        if (state == null || playerId == null) return false;
        UUID personalOwner = MiningFacilityOwnership.personalPlayerId(state.getOwnerVillageId());
        return personalOwner == null || personalOwner.equals(playerId);
    }

    /**
     * Also true when the lookup returns a conflict, so blocked or quarantined data counts as
     * unsettled.
     */
    private static boolean hasUnsettledUpgrade(MiningFacilityWorldData data, MiningFacilityDomainState state) {
        UpgradeReceiptRef receipt = currentUpgradeReceipt(data, state);
        return receipt != null;
    }

    /**
     * Any invalid receipt is quarantined and counts as pending, as does any receipt not marked
     * Applied, whatever the facility's current tier.
     */
    private static boolean hasAnyPendingUpgrade(MiningFacilityWorldData data, UUID facilityId) {
        if (data == null || facilityId == null) return false;
        Map<String, CompoundNBT> receipts = data.receiptsForFacility(facilityId, "facility-upgrade:");
        for (Map.Entry<String, CompoundNBT> entry : receipts.entrySet()) {
            if (!MiningFacilityReceiptValidator.isValid(entry.getKey(), entry.getValue())) {
                data.quarantineReceipt(entry.getKey());
                return true;
            }
            if (!entry.getValue().func_74767_n("Applied")) return true;
        }
        return false;
    }

    /**
     * Returns true for null inputs, which blocks rather than allows. A receipt counts as
     * unresolved when it fails validation or is Prepared but not DomainResolved. Nothing is
     * quarantined here.
     */
    private static boolean hasUnresolvedRaidReceipt(MiningFacilityWorldData data, UUID facilityId) {
        if (data == null || facilityId == null) return true;
        Map<String, CompoundNBT> receipts = data.receiptsForFacility(facilityId, "facility_raid:");
        for (Map.Entry<String, CompoundNBT> entry : receipts.entrySet()) {
            CompoundNBT receipt = entry.getValue();
            if (!MiningFacilityReceiptValidator.isValid(entry.getKey(), receipt)
                    || (receipt.func_74767_n("Prepared") && !receipt.func_74767_n("DomainResolved"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads only the count index, so it reflects sessions added through putInteractionSession.
     */
    private static boolean hasActiveHostileSession(UUID facilityId) {
        if (facilityId == null) return false;
        Integer count = HOSTILE_SESSION_COUNTS.get(facilityId);
        return count != null && count.intValue() > 0;
    }

    /**
     * The replaced session is unindexed before the new one is indexed. Replacing a hostile session
     * with another on the same facility therefore leaves that facility's count unchanged.
     */
    private static void putInteractionSession(UUID playerId, InteractionSession session) {
        if (playerId == null || session == null) return;
        InteractionSession prior = SESSIONS.put(playerId, session);
        unindexHostileSession(prior);
        indexHostileSession(session);
    }

    @Nullable
    private static InteractionSession removeInteractionSession(UUID playerId) {
        if (playerId == null) return null;
        InteractionSession removed = SESSIONS.remove(playerId);
        unindexHostileSession(removed);
        return removed;
    }

    /**
     * Both maps are cleared together; clearing only SESSIONS would leave hostile counts that keep
     * blocking upgrades.
     */
    private static void clearInteractionSessions() {
        SESSIONS.clear();
        HOSTILE_SESSION_COUNTS.clear();
    }

    /**
     * Example: no key becomes 1, and 1 becomes 2.
     */
    private static void indexHostileSession(@Nullable InteractionSession session) {
        if (session == null || session.mode != InteractionMode.HOSTILE || session.facilityId == null) return;
        Integer count = HOSTILE_SESSION_COUNTS.get(session.facilityId);
        HOSTILE_SESSION_COUNTS.put(session.facilityId, count == null ? 1 : count.intValue() + 1);
    }

    /**
     * Example: 2 becomes 1, and 1 removes the key. A missing key stays missing rather than going
     * negative.
     */
    private static void unindexHostileSession(@Nullable InteractionSession session) {
        if (session == null || session.mode != InteractionMode.HOSTILE || session.facilityId == null) return;
        Integer count = HOSTILE_SESSION_COUNTS.get(session.facilityId);
        if (count == null || count.intValue() <= 1) HOSTILE_SESSION_COUNTS.remove(session.facilityId);
        else HOSTILE_SESSION_COUNTS.put(session.facilityId, count.intValue() - 1);
    }
}
