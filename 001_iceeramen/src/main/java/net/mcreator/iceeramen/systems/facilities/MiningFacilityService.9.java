/*
 * Builds the facility state snapshot that a server player's client receives, and decides from it
 * what that player may manage, repair, upgrade or collect. Per-player state lives in two static
 * maps keyed by player UUID: the tick of the last accepted interaction start and the current
 * management session. buildSnapshot reads the facility's domain state, the player's inventory and
 * Ryo balance, and the durable upgrade, repair and raid receipts in the world data, and turns them
 * into capability flags and disabled-reason strings. The send helpers call buildSnapshot and hand
 * the payload to MiningFacilityNetwork. When no payload can be built, they fall back to a
 * standalone action result. Operational alert state is a small record that round-trips through an
 * operational-notice receipt under one key per facility.
 */
package net.mcreator.iceeramen.systems.facilities;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.economy.BossDropEconomyService;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionTypes;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.Item;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

public final class MiningFacilityService {
    /**
     * Tick of each player's last accepted interaction start; it changes only when a start is
     * accepted, so rejected attempts do not extend the cooldown window.
     */
    private static final Map<UUID, Long> LAST_INTERACTION_START_TICK = new HashMap<>();
    /**
     * Active management session per player; buildSnapshot reads it and, when it grants a
     * management view, writes the session's snapshotRevision.
     */
    private static final Map<UUID, ManagementSession> MANAGEMENT_SESSIONS = new HashMap<>();

    /**
     * Pairs a pending upgrade receipt with its key. Callers test conflict before reading fields
     * from the receipt.
     */
    private static final class UpgradeReceiptRef {
        private final String key;
        private final CompoundNBT receipt;
        private final boolean conflict;

        /**
         * The conflict flag marks an ambiguous state rather than a usable receipt; key and receipt
         * then carry no meaning.
         */
        private UpgradeReceiptRef(String key, CompoundNBT receipt, boolean conflict) {
            this.key = key;
            this.receipt = receipt;
            this.conflict = conflict;
        }

        /**
         * Conflict marker with an empty key and a fresh empty compound. buildSnapshot treats it as
         * non-null and never as the player's own pending upgrade, so it blocks upgrading.
         */
        private static UpgradeReceiptRef conflict() {
            return new UpgradeReceiptRef("", new CompoundNBT(), true);
        }
    }

    /**
     * Same shape as the upgrade reference, for a pending repair receipt.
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

        /**
         * Repair conflict marker; being non-null and never matching the player, it makes canRepair
         * false.
         */
        private static RepairReceiptRef conflict() {
            return new RepairReceiptRef("", new CompoundNBT(), true);
        }
    }

    // Rejects a new interaction start arriving within 5 ticks of the player's previous one.
    private static boolean acceptInteractionStartRate(UUID playerId, long now) {
        // A null player or a negative tick is refused outright and nothing is recorded.
        if (playerId == null || now < 0L) {
            return false;
        }
        Long previous = LAST_INTERACTION_START_TICK.get(playerId);
        // Example: previous 100 and now 104 gives a gap of 4, which is rejected; now 105 is
        // accepted and becomes the new previous. If now is below previous, the guard fails and the
        // start is accepted.
        if (previous != null && now >= previous
                && now - previous < 5L) {
            return false;
        }
        LAST_INTERACTION_START_TICK.put(playerId, now);
        return true;
    }

    /**
     * Mutable holder for a facility's last recorded alert. A null status means no readable record
     * exists.
     */
    private static final class OperationalAlertState {
        private MiningFacilityOperationalStatus status;
        private boolean low;
        private boolean awaitingResume;
    }

    /**
     * Returns a default state (null status, both flags false) when the facility has no
     * operational-notice receipt.
     */
    private static OperationalAlertState loadOperationalAlertState(ServerWorld world, UUID facilityId) {
        OperationalAlertState state = new OperationalAlertState();
        CompoundNBT receipt = MiningFacilityWorldData.get(world)
                .receipt(MiningFacilityReceiptValidator.operationalNoticeKey(facilityId));
        if (receipt == null) {
            return state;
        }
        String status = receipt.func_74779_i("Status");
        // A missing Status reads as an empty string and is skipped. An unrecognised enum name
        // leaves status null instead of throwing, so a stale or foreign value acts as no record.
        if (!status.isEmpty()) {
            try {
                state.status = MiningFacilityOperationalStatus.valueOf(status);
            } catch (IllegalArgumentException ignored) { state.status = null; }
        }
        // Missing boolean keys read as false.
        state.low = receipt.func_74767_n("Low");
        state.awaitingResume = receipt.func_74767_n("AwaitingResume");
        return state;
    }

    /**
     * Writes under the same operationalNoticeKey that loadOperationalAlertState reads, replacing
     * any earlier notice for the facility.
     */
    private static void persistOperationalAlertState(ServerWorld world, UUID facilityId,
                                                     OperationalAlertState state) {
        // A state without a status is never persisted, so an unreadable load cannot overwrite the
        // stored notice with an empty one.
        if (state.status == null) {
            return;
        }
        // Each write starts from a fresh stamped compound, so no keys survive from the earlier
        // receipt.
        CompoundNBT receipt = MiningFacilityReceiptValidator.stamp(
                new CompoundNBT(), MiningFacilityReceiptValidator.ReceiptKind.OPERATIONAL_NOTICE);
        receipt.func_186854_a("Facility", facilityId);
        receipt.func_74778_a("Status", state.status.name());
        receipt.func_74757_a("Low", state.low);
        receipt.func_74757_a("AwaitingResume", state.awaitingResume);
        // The current world game time records when the alert was written.
        receipt.func_74772_a("RecordedAt", world.func_82737_E());
        MiningFacilityWorldData.get(world).putReceipt(
                MiningFacilityReceiptValidator.operationalNoticeKey(facilityId), receipt);
    }

    /**
     * Sends nothing when buildSnapshot returns null, for example when the tile is not yet
     * initialised.
     */
    private static void sendSnapshot(ServerPlayerEntity player, MiningFacilityTileEntity tile, boolean openScreen) {
        CompoundNBT payload = buildSnapshot(player, tile);
        if (payload == null) {
            return;
        }
        // The screen opens only when the payload carries management_session, which buildSnapshot
        // adds only when the player has an authenticated management view.
        MiningFacilityNetwork.sendSnapshot(player, payload,
                openScreen && payload.func_186855_b("management_session"));
    }

    /**
     * Reports an action outcome to the client, with a fresh snapshot when one can be built.
     */
    private static void sendActionSnapshot(ServerPlayerEntity player, MiningFacilityTileEntity tile,
                                           ManagementSession session, int requestNonce,
                                           MiningFacilityNetwork.FacilityAction action,
                                           ActionOutcome outcome) {
        // The snapshot is built before the null checks, so its side effects on the session
        // (revalidation tick, snapshotRevision) happen even when nothing is sent.
        CompoundNBT payload = buildSnapshot(player, tile);
        // A null session or outcome sends no reply at all.
        if (session == null || outcome == null) {
            return;
        }
        // Without a payload the result goes out as a standalone message carrying the tile's
        // revision. The terminalSession flag is passed only on the full-snapshot path.
        if (payload == null) {
            MiningFacilityNetwork.sendStandaloneActionResult(player, tile.getFacilityId(),
                    session.managementSessionId, requestNonce, action, outcome.status, outcome.acceptedAmount,
                    outcome.message, tile.getManagementRevision());
            return;
        }
        MiningFacilityNetwork.sendActionResult(player, payload, tile.getFacilityId(), session.managementSessionId,
                requestNonce, action, outcome.status, outcome.acceptedAmount, outcome.message,
                tile.getManagementRevision(), outcome.terminalSession);
    }

    /**
     * Sends a REJECTED result with an accepted amount of zero, echoing the caller's session and
     * nonce.
     */
    private static void sendStandaloneActionRejection(ServerPlayerEntity player, UUID facilityId, BlockPos claimedRoot,
                                                      UUID managementSessionId, long requestedManagementRevision,
                                                      int requestNonce, MiningFacilityNetwork.FacilityAction action,
                                                      String message) {
        // Negative requested revisions are clamped to zero; for example, -3 with no matching
        // facility is reported as 0.
        long managementRevision = Math.max(0L, requestedManagementRevision);
        if (player != null && player.field_70170_p instanceof ServerWorld) {
            ServerWorld world = (ServerWorld) player.field_70170_p;
            MiningFacilityWorldData.FacilityIndexEntry entry = MiningFacilityWorldData.get(world).get(facilityId);
            // The live tile's revision replaces the requested one only if the facility is indexed,
            // the claimed root equals the indexed root, and resolveTile finds a tile there. A
            // mismatched root never resolves a tile.
            MiningFacilityTileEntity tile = entry == null || claimedRoot == null || !entry.rootPos.equals(claimedRoot)
                    ? null : resolveTile(world, facilityId, claimedRoot);
            if (tile != null) {
                managementRevision = tile.getManagementRevision();
            }
        }
        MiningFacilityNetwork.sendStandaloneActionResult(player, facilityId, managementSessionId, requestNonce, action,
                MiningFacilityNetwork.ActionResultStatus.REJECTED, 0L, message, managementRevision);
    }

    /**
     * Returns null for a null player, a null tile or an uninitialised tile. Otherwise it fills one
     * payload with display values, per-player balances and capability flags, each paired with a
     * disabled-reason string for the client.
     */
    @Nullable
    private static CompoundNBT buildSnapshot(ServerPlayerEntity player, MiningFacilityTileEntity tile) {
        if (player == null || tile == null || !tile.isInitialized()) {
            return null;
        }
        MiningFacilityDomainState state = tile.state();
        MiningFacilityBalance.TierStats stats = MiningFacilityBalance.stats(state.getTier());
        CompoundNBT payload = new CompoundNBT();
        payload.func_186854_a("facility_id", state.getFacilityId());
        payload.func_74772_a("root_pos", tile.func_174877_v().func_218275_a());
        // The dimension is written as a fixed overworld id, matching the overworld-only rule in
        // the management checks below.
        payload.func_74778_a("dimension", "minecraft:overworld");
        payload.func_74778_a("resource", state.getResource().getSerializedName());
        payload.func_74778_a("owner_village", MiningFacilityOwnership.displayName(state.getOwnerVillageId()));
        VillageMissionTypes.VillageId assignedVillage = MiningFacilityOwnership.village(state.getOwnerVillageId());
        payload.func_74778_a("assigned_village_id", assignedVillage == null ? "" : assignedVillage.name());
        payload.func_186854_a("placer_id", state.getPlacerId());
        payload.func_74768_a("tier", state.getTier().getDisplayTier());
        payload.func_74768_a("max_tier", 4);
        payload.func_74780_a("health", state.getHealth());
        payload.func_74780_a("max_health", state.getMaximumHealth());
        payload.func_74772_a("stored_output", state.getProductionState().getStoredOutput());
        payload.func_74768_a("output_capacity", stats.getOutputCapacity());

        Item outputItem = MiningFacilityInventory.resolve(state.getResource().getOutputItemId());
        MiningFacilityInventory.InventorySummary inventory = MiningFacilityInventory.summarize(player);
        long playerRyo = BossDropEconomyService.getRyo(player);
        // Collect capacity is zero when the resource's output item id does not resolve to an item.
        long collectCapacity = outputItem == null ? 0L
                : MiningFacilityInventory.insertionCapacity(player, outputItem);
        payload.func_74772_a("production_interval_ticks",
                effectiveProductionInterval(state.getResource(), stats));
        payload.func_74780_a("production_multiplier", stats.getProductionMultiplier());
        payload.func_74780_a("production_per_hour",
                MiningFacilityBalance.outputPerHour(state.getResource(), state.getTier()));
        payload.func_74772_a("player_ryo", playerRyo);

        boolean member = MiningFacilityOwnership.isOwnedBy(player, state);
        boolean administrator = MiningFacilityVillageAccess.canAssignVillage(player);
        long now = player.field_70170_p.func_82737_E();
        ManagementSession management = MANAGEMENT_SESSIONS.get(player.func_110124_au());
        // Authentication needs a session for this facility and root, one not yet expired, an
        // eligible manager, the player in the tile's own world, and that world being the
        // overworld. The reach and sight check runs only when the last validation is no longer
        // fresh, because of short-circuit evaluation.
        boolean authenticatedManagement = management != null
                && management.matchesFacility(state.getFacilityId(), tile.func_174877_v())
                && !management.isExpired(now)
                && isEligibleManager(player)
                && player.field_70170_p == tile.func_145831_w()
                && World.field_234918_g_.equals(player.field_70170_p.func_234923_W_())
                && (management.isValidationFresh(now)
                || validateAndRememberManagementAccess(player, tile, management, now));
        // Managing needs membership, and is blocked while the raid phase locks management or the
        // facility awaits repair.
        boolean canManage = member && authenticatedManagement
                && !state.getRaidState().getPhase().locksManagement()
                && !state.isAwaitingRepair();
        // Viewing also admits administrators and ignores awaiting repair, so an admin or a member
        // can open the screen for a facility that cannot currently be managed.
        boolean managementView = (member || administrator) && authenticatedManagement
                && !state.getRaidState().getPhase().locksManagement();
        MiningFacilityWorldData worldData = MiningFacilityWorldData.get(
                (ServerWorld) player.field_70170_p);
        // Pending upgrade or repair settlements block administrator village assignment, alongside
        // raid protection and awaiting repair.
        boolean unsettledUpgrade = hasUnsettledUpgrade(worldData, state);
        boolean unsettledRepair = hasAnyPendingRepair(worldData, state.getFacilityId());
        boolean raidProtected = state.getRaidState().isProtectedAt(now);
        boolean canAdminAssign = administrator && managementView && !raidProtected
                && !unsettledUpgrade && !unsettledRepair && !state.isAwaitingRepair();
        payload.func_74757_a("can_manage", canManage);
        payload.func_74757_a("is_facility_admin", administrator);
        payload.func_74757_a("can_admin_assign", canAdminAssign);
        payload.func_74778_a("admin_assignment_disabled_reason", adminAssignmentDisabledReason(
                state, administrator, authenticatedManagement, raidProtected, unsettledUpgrade, unsettledRepair));
        payload.func_74778_a("village_options", villageOptionsWire());
        payload.func_74778_a("management_disabled_reason",
                managementDisabledReason(state, member, authenticatedManagement));
        payload.func_74772_a("collect_capacity", collectCapacity);
        payload.func_74778_a("collect_disabled_reason",
                collectionDisabledReason(state, canManage, collectCapacity));
        // management is non-null here because managementView implies authenticatedManagement,
        // which tested it. The revision seen by this snapshot is stored on the session.
        if (managementView) {
            management.snapshotRevision = tile.getManagementRevision();
            payload.func_186854_a("management_session", management.managementSessionId);
            payload.func_74772_a("management_expires_tick", management.expiresAtTick);
            payload.func_74772_a("management_session_generation", management.generation);
        }
        payload.func_74778_a("raid_phase", state.getRaidState().getPhase().name());
        payload.func_74772_a("raid_progress_ticks", state.getRaidState().getCaptureProgressTicks());
        // The required capture ticks are a fixed value here and are not read from the raid state.
        payload.func_74772_a("raid_required_ticks", 300L);
        payload.func_74778_a("capturing_village", state.getRaidState().getCapturingVillage() == null
                ? "" : state.getRaidState().getCapturingVillage());
        payload.func_74772_a("revision", state.getRevision());
        payload.func_74772_a("management_revision", tile.getManagementRevision());
        payload.func_74778_a("output_item", state.getResource().getOutputItemId());
        payload.func_74778_a("operational_status", MiningFacilityOperationalStatus.resolve(state).name());
        boolean awaitingRepair = state.isAwaitingRepair();
        payload.func_74757_a("awaiting_repair", awaitingRepair);
        payload.func_74772_a("repair_generation", Math.max(0L, state.getAwaitingRepairGeneration()));
        payload.func_74780_a("repair_target_health", state.getMaximumHealth());
        // The repair source tier defaults to the current tier.
        int repairSourceTier = state.getTier().getDisplayTier();
        // When a positive repair generation has a valid raid receipt, the tier recorded before the
        // raid is used instead. An invalid or missing receipt keeps the default.
        if (awaitingRepair && state.getAwaitingRepairGeneration() > 0L) {
            String raidReceiptKey = MiningFacilityReceiptValidator.raidKey(
                    state.getFacilityId(), state.getAwaitingRepairGeneration());
            CompoundNBT raidReceipt = worldData.receipt(raidReceiptKey);
            if (raidReceipt != null && MiningFacilityReceiptValidator.isValid(raidReceiptKey, raidReceipt)) {
                repairSourceTier = MiningFacilityTier.fromLevel(
                        raidReceipt.func_74762_e("SourceTier")).getDisplayTier();
            }
        }
        payload.func_74768_a("repair_source_tier", repairSourceTier);
        // Example: a source tier of 3 with a current tier of 2 reports a downgrade; equal tiers do
        // not.
        payload.func_74757_a("repair_was_downgraded",
                repairSourceTier > state.getTier().getDisplayTier());
        MiningFacilityBalance.RepairCost repairCost =
                MiningFacilityBalance.repairCost(state.getTier());
        CompoundNBT repairCosts = new CompoundNBT();
        CompoundNBT repairBalances = new CompoundNBT();
        boolean repairMaterialsAffordable = true;
        // Each cost material is written under its wire key next to the player's count. Any
        // shortfall clears affordability.
        for (Map.Entry<String, Integer> entry : repairCost.getMaterials().entrySet()) {
            String key = materialWireKey(entry.getKey());
            repairCosts.func_74768_a(key, entry.getValue());
            Item material = MiningFacilityInventory.resolve(entry.getKey());
            // Long inventory counts are clamped to Integer.MAX_VALUE before being written as ints.
            int balance = (int) Math.min(Integer.MAX_VALUE, inventory.count(material));
            repairBalances.func_74768_a(key, balance);
            if (balance < entry.getValue()) {
                repairMaterialsAffordable = false;
            }
        }
        payload.func_218657_a("repair_costs", repairCosts);
        payload.func_218657_a("repair_player_materials", repairBalances);
        payload.func_74772_a("repair_ryo_cost", repairCost.getRyoCost());
        RepairReceiptRef pendingRepair = currentRepairReceipt(worldData, state);
        // A pending repair belongs to this player only when it is not a conflict and its Player
        // UUID equals the player's.
        boolean repairPendingForPlayer = pendingRepair != null && !pendingRepair.conflict
                && player.func_110124_au().equals(readUuid(pendingRepair.receipt, "Player"));
        // These flags come from any non-conflicting pending repair receipt, whoever made it.
        // repair_ryo_secured reads RyoCommitted and repair_ryo_committed reads RyoSettled.
        boolean repairMaterialsCommitted = pendingRepair != null && !pendingRepair.conflict
                && pendingRepair.receipt.func_74767_n("MaterialsCommitted");
        boolean repairRyoSecured = pendingRepair != null && !pendingRepair.conflict
                && pendingRepair.receipt.func_74767_n("RyoCommitted");
        boolean repairRyoCommitted = pendingRepair != null && !pendingRepair.conflict
                && pendingRepair.receipt.func_74767_n("RyoSettled");
        // Materials or Ryo already committed in the receipt count as satisfied even if the
        // player's inventory or balance has since dropped below cost.
        boolean repairMaterialsSatisfied = repairMaterialsAffordable || repairMaterialsCommitted;
        boolean repairRyoSatisfied = playerRyo >= repairCost.getRyoCost() || repairRyoSecured;
        payload.func_74757_a("repair_materials_committed", repairMaterialsCommitted);
        payload.func_74757_a("repair_ryo_secured", repairRyoSecured);
        payload.func_74757_a("repair_ryo_committed", repairRyoCommitted);
        payload.func_74757_a("repair_materials_satisfied", repairMaterialsSatisfied);
        payload.func_74757_a("repair_ryo_satisfied", repairRyoSatisfied);
        boolean authorizedRepairView = authenticatedManagement && (member || administrator);
        // Repair is allowed when there is no pending receipt, or when it is this player's own; a
        // conflict marker or another player's receipt blocks it.
        boolean canRepair = awaitingRepair && authorizedRepairView
                && (pendingRepair == null || repairPendingForPlayer)
                && repairMaterialsSatisfied && repairRyoSatisfied;
        payload.func_74757_a("can_repair", canRepair);
        payload.func_74778_a("repair_disabled_reason", repairDisabledReason(
                state, authorizedRepairView, pendingRepair, repairPendingForPlayer, repairMaterialsCommitted,
                repairRyoSecured, repairMaterialsSatisfied, repairRyoSatisfied));
        // A null upgrade cost means no further tier. The costs stay empty and none of the next_*
        // keys are written.
        MiningFacilityBalance.UpgradeCost cost = MiningFacilityBalance.findUpgradeCost(state.getTier());
        CompoundNBT costs = new CompoundNBT();
        CompoundNBT balances = new CompoundNBT();
        boolean materialsAffordable = true;
        // Upgrade affordability is computed the same way as for repair, and also clamps counts to
        // int range.
        if (cost != null) {
            for (Map.Entry<String, Integer> entry : cost.getMaterials().entrySet()) {
                String key = materialWireKey(entry.getKey());
                costs.func_74768_a(key, entry.getValue());
                Item material = MiningFacilityInventory.resolve(entry.getKey());
                int balance = (int) Math.min(Integer.MAX_VALUE, inventory.count(material));
                balances.func_74768_a(key, balance);
                if (balance < entry.getValue()) {
                    materialsAffordable = false;
                }
            }
            MiningFacilityBalance.TierStats next = MiningFacilityBalance.stats(cost.getTargetTier());
            payload.func_74780_a("next_health", next.getMaximumHealth());
            payload.func_74780_a("next_max_health", next.getMaximumHealth());
            payload.func_74768_a("next_output_capacity", next.getOutputCapacity());
            payload.func_74772_a("next_production_interval_ticks",
                    effectiveProductionInterval(state.getResource(), next));
            payload.func_74780_a("next_production_multiplier", next.getProductionMultiplier());
            payload.func_74780_a("next_production_per_hour",
                    MiningFacilityBalance.outputPerHour(state.getResource(), cost.getTargetTier()));
            payload.func_74772_a("upgrade_ryo_cost", cost.getRyoCost());
            if (state.getResource().requiresChakraUpkeep()) {
                payload.func_74772_a("next_upkeep_interval_ticks", next.getUpkeepIntervalTicks());
                payload.func_74768_a("next_upkeep_capacity", next.getUpkeepCapacity());
            }
        }
        // The chakra_ore balance is always present for the client, added from the inventory when
        // no upgrade cost already wrote it.
        if (!balances.func_74764_b("chakra_ore")) {
            balances.func_74768_a("chakra_ore", (int) Math.min(Integer.MAX_VALUE,
                    inventory.count(MiningFacilityContent.CHAKRA_ORE)));
        }
        payload.func_218657_a("upgrade_costs", costs);
        payload.func_218657_a("player_materials", balances);
        UpgradeReceiptRef pendingUpgrade = currentUpgradeReceipt(worldData, state);
        boolean pendingForPlayer = pendingUpgrade != null && !pendingUpgrade.conflict
                && player.func_110124_au().equals(readUuid(pendingUpgrade.receipt, "Player"));
        // Since && binds tighter than ||, this reads as affordable, or (pending for this player
        // and MaterialsCommitted).
        boolean materialsSatisfied = materialsAffordable || pendingForPlayer
                && pendingUpgrade.receipt.func_74767_n("MaterialsCommitted");
        // With a null cost, only the player's own pending receipt with RyoCommitted can satisfy
        // Ryo, but canUpgrade still needs a non-null cost.
        boolean ryoSatisfied = (cost != null && playerRyo >= cost.getRyoCost())
                || pendingForPlayer && pendingUpgrade.receipt.func_74767_n("RyoCommitted");
        boolean canUpgrade = canManage && cost != null && (pendingUpgrade == null || pendingForPlayer)
                && materialsSatisfied && ryoSatisfied;
        payload.func_74757_a("can_upgrade", canUpgrade);
        // Reason precedence: a conflict first, then another player's pending upgrade, then the
        // general reason. Long.MAX_VALUE stands in for the balance when Ryo is satisfied, so the
        // general check cannot report a Ryo shortfall.
        payload.func_74778_a("upgrade_disabled_reason",
                pendingUpgrade != null && pendingUpgrade.conflict
                        ? "Conflicting durable upgrade intents require administrator review."
                        : pendingUpgrade != null && !pendingForPlayer
                        ? "Another player's paid upgrade is still being reconciled."
                        : upgradeDisabledReason(state, canManage, cost, materialsSatisfied,
                        ryoSatisfied ? Long.MAX_VALUE : playerRyo));
        // Upkeep fields are written only for resources that need chakra upkeep; other resources
        // omit these keys entirely.
        if (state.getResource().requiresChakraUpkeep()) {
            payload.func_74768_a("upkeep_buffer", state.getProductionState().getUncommittedChakraOre());
            payload.func_74768_a("upkeep_capacity", stats.getUpkeepCapacity());
            payload.func_74772_a("funded_ticks", state.getProductionState().getFundedOperatingTicks());
            long totalFunded = MiningFacilityProductionEngine.estimatedOperatingTicks(state);
            payload.func_74772_a("total_funded_ticks", totalFunded);
            payload.func_74772_a("upkeep_interval_ticks", stats.getUpkeepIntervalTicks());
            // Low upkeep means a funded total above zero and at most 12000 ticks. A total of zero
            // is not flagged as low.
            payload.func_74757_a("upkeep_low", totalFunded > 0L
                    && totalFunded <= 12000L);
            payload.func_74778_a("current_upkeep_rate_text",
                    upkeepRateText(stats.getUpkeepIntervalTicks()));
            // At the top tier there is no next upkeep rate, so an empty string is sent.
            payload.func_74778_a("next_upkeep_rate_text", cost == null ? ""
                    : upkeepRateText(MiningFacilityBalance.stats(
                            cost.getTargetTier()).getUpkeepIntervalTicks()));
        }
        return payload;
    }

    /**
     * Runs only when the session's last validation is stale and all the other authentication
     * checks have passed.
     */
    private static boolean validateAndRememberManagementAccess(ServerPlayerEntity player,
                                                               MiningFacilityTileEntity tile,
                                                               ManagementSession session, long now) {
        // A failed reach and sight check leaves lastValidationTick unchanged, so the next snapshot
        // checks again.
        if (!validateReachAndSight(player, tile)) {
            return false;
        }
        // Stamping the tick lets isValidationFresh skip the reach and sight check in later
        // snapshots until freshness lapses.
        session.lastValidationTick = now;
        return true;
    }

}
