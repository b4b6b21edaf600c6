package net.mcreator.iceeramen.systems.facilities;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;
import net.mcreator.iceeramen.config.FacilityDefenseConfig;
import net.mcreator.iceeramen.systems.diagnostics.IceeServerDiagnostics;
import net.mcreator.iceeramen.systems.economy.BossDropEconomyService;
import net.mcreator.iceeramen.systems.facilitydefense.FacilityDefenseBossCatalog;
import net.mcreator.iceeramen.systems.facilitydefense.FacilityDefenseState;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionTypes;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.Item;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

/**
 * Builds the per-player facility snapshot. Management sessions are kept here, keyed by player
 * UUID, so a player holds at most one session at a time.
 */
public final class MiningFacilityService {
    private static final Map<UUID, ManagementSession> MANAGEMENT_SESSIONS = new HashMap<>();

    /**
     * Pairs a receipt with its key. A conflict instance has an empty key and an empty receipt, so
     * callers must check conflict before reading receipt fields.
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
         * Marks conflicting receipts. It carries no usable key or data.
         */
        private static UpgradeReceiptRef conflict() {
            return new UpgradeReceiptRef("", new CompoundNBT(), true);
        }
    }

    /**
     * Same shape as UpgradeReceiptRef, for repair receipts. Check conflict before reading the
     * receipt.
     */
    private static final class RepairReceiptRef {
        private final String key;
        private final CompoundNBT receipt;
        private final boolean conflict;
        private RepairReceiptRef(String key, CompoundNBT receipt, boolean conflict) {
            this.key = key; this.receipt = receipt; this.conflict = conflict;
        }
        private static RepairReceiptRef conflict() { return new RepairReceiptRef("", new CompoundNBT(), true); }
    }

    /**
     * Same shape as UpgradeReceiptRef, for defense purchase receipts. Check conflict before
     * reading the receipt.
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
     * Returns null for a null player or tile, or an uninitialized tile. Otherwise it returns a
     * fully populated compound. Building it also stamps the snapshot revision onto the player's
     * session when a management view is granted.
     */
    @Nullable
    private static CompoundNBT buildSnapshot(ServerPlayerEntity player, MiningFacilityTileEntity tile) {
        if (player == null || tile == null || !tile.isInitialized()) {
            return null;
        }
        // The diagnostics scope closes with the try block. It gets a world only when the player is
        // in a ServerWorld.
        try (IceeServerDiagnostics.Scope ignored = IceeServerDiagnostics.begin("facility.mine.snapshot_build", 1L,
                player.field_70170_p instanceof ServerWorld ? (ServerWorld) player.field_70170_p : null)) {
            MiningFacilityDomainState state = tile.state();
            MiningFacilityBalance.TierStats stats = MiningFacilityBalance.stats(state.getTier());
            CompoundNBT root = new CompoundNBT();
            root.func_186854_a("facility_id", state.getFacilityId());
            root.func_74772_a("root_pos", tile.func_174877_v().func_218275_a());
            // Always reported as the overworld, matching the overworld-only check on management
            // sessions below.
            root.func_74778_a("dimension", "minecraft:overworld");
            root.func_74778_a("resource", state.getResource().getSerializedName());
            root.func_74778_a("owner_village", MiningFacilityOwnership.displayName(state.getOwnerVillageId()));
            VillageMissionTypes.VillageId assignedVillage = MiningFacilityOwnership.village(state.getOwnerVillageId());
            root.func_74778_a("assigned_village_id", assignedVillage == null ? "" : assignedVillage.name());
            root.func_186854_a("placer_id", state.getPlacerId());
            root.func_74768_a("tier", state.getTier().getDisplayTier());
            root.func_74768_a("max_tier", 4);
            root.func_74780_a("health", state.getHealth());
            root.func_74780_a("max_health", state.getMaximumHealth());
            root.func_74772_a("stored_output", state.getProductionState().getStoredOutput());
            root.func_74768_a("output_capacity", stats.getOutputCapacity());
            Item output = MiningFacilityInventory.resolve(state.getResource().getOutputItemId());
            MiningFacilityInventory.InventorySummary inventory = MiningFacilityInventory.summarize(player);
            long playerRyo = BossDropEconomyService.getRyo(player);
            // Zero when the output item id does not resolve, so collection is reported as having
            // no room.
            long collectCapacity = output == null ? 0L : MiningFacilityInventory.insertionCapacity(player, output);
            root.func_74772_a("production_interval_ticks", effectiveProductionInterval(state.getResource(), stats));
            root.func_74780_a("production_multiplier", stats.getProductionMultiplier());
            root.func_74780_a("production_per_hour", MiningFacilityBalance.outputPerHour(state.getResource(), state.getTier()));
            root.func_74772_a("player_ryo", playerRyo);
            boolean npcManaged = MiningFacilityOwnership.isNpcManaged(state);
            boolean member = MiningFacilityOwnership.isOwnedBy(player, state);
            // Never true for NPC-managed facilities, whatever the player's village rights.
            boolean administrator = !npcManaged
                    && MiningFacilityVillageAccess.canAssignVillage(player);
            long now = player.field_70170_p.func_82737_E();
            ManagementSession management = MANAGEMENT_SESSIONS.get(player.func_110124_au());
            // A session counts only for this facility, in the overworld, while it is unexpired and validated.
            boolean authenticatedManagement = management != null
                    && management.matchesFacility(state.getFacilityId(), tile.func_174877_v())
                    && !management.isExpired(now) && isEligibleManager(player)
                    && player.field_70170_p == tile.func_145831_w()
                    && World.field_234918_g_.equals(player.field_70170_p.func_234923_W_())
                    && (management.isValidationFresh(now)
                            || validateAndRememberManagementAccess(player, tile, management, now));
            // Only members can manage, and only while the facility is operational. Administrators
            // get a view below, but not these actions.
            boolean canManage = member && authenticatedManagement
                    && !state.getRaidState().getPhase().locksManagement()
                    && state.isOperational();
            // Unlike canManage, this does not require an operational facility, so admins and
            // members can still see a captured facility's session.
            boolean managementView = (member || administrator) && authenticatedManagement
                    && !state.getRaidState().getPhase().locksManagement();
            // Requires the player's world to be a ServerWorld. Unlike the diagnostics call above,
            // this cast is not guarded.
            MiningFacilityWorldData worldData = MiningFacilityWorldData.get((ServerWorld) player.field_70170_p);
            boolean unsettledUpgrade = hasUnsettledUpgrade(worldData, state);
            boolean unsettledRepair = hasAnyPendingRepair(worldData, state.getFacilityId());
            boolean unsettledDefense = hasAnyPendingDefensePurchase(worldData, state.getFacilityId());
            boolean raidProtected = state.getRaidState().isProtectedAt(now);
            // Reassignment is blocked while raid protection is active or while any upgrade, repair
            // or defense payment is unsettled.
            boolean canAdminAssign = administrator && managementView
                    && !raidProtected && !unsettledUpgrade && !unsettledRepair && !unsettledDefense
                    && state.isOperational();
            root.func_74757_a("can_manage", canManage);
            root.func_74757_a("is_facility_admin", administrator);
            root.func_74757_a("can_admin_assign", canAdminAssign);
            root.func_74778_a("admin_assignment_disabled_reason", npcManaged
                    ? "Rain NPC facilities cannot be reassigned by players."
                    : adminAssignmentDisabledReason(state, administrator,
                    authenticatedManagement, raidProtected, unsettledUpgrade,
                    unsettledRepair, unsettledDefense));
            root.func_74778_a("village_options", villageOptionsWire());
            root.func_74778_a("management_disabled_reason",
                    npcManaged ? "This facility is operated autonomously by the Rain NPC faction."
                            : managementDisabledReason(state, member, authenticatedManagement));
            root.func_74772_a("collect_capacity", collectCapacity);
            root.func_74778_a("collect_disabled_reason", collectionDisabledReason(state, canManage, collectCapacity));
            // managementView implies authenticatedManagement, so the session is non-null here.
            // Recording the revision ties later management requests to this snapshot.
            if (managementView) {
                management.snapshotRevision = tile.getManagementRevision();
                root.func_186854_a("management_session", management.managementSessionId);
                root.func_74772_a("management_expires_tick", management.expiresAtTick);
                root.func_74772_a("management_session_generation", management.generation);
            }
            root.func_74778_a("raid_phase", state.getRaidState().getPhase().name());
            root.func_74772_a("raid_progress_ticks", state.getRaidState().getCaptureProgressTicks());
            root.func_74772_a("raid_required_ticks", 300L);
            root.func_74778_a("capturing_village", state.getRaidState().getCapturingVillage() == null ? "" : state.getRaidState().getCapturingVillage());
            root.func_74772_a("revision", state.getRevision());
            root.func_74772_a("management_revision", tile.getManagementRevision());
            root.func_74778_a("output_item", state.getResource().getOutputItemId());
            root.func_74778_a("operational_status", MiningFacilityOperationalStatus.resolve(state).name());

            FacilityDefenseState defense = state.getDefenseState();
            int guardTier = defense.getGuardTier();
            int configuredMaximumGuardTier = FacilityDefenseConfig.maxGuardTier();
            // Never shows a maximum below the current tier. With tier 4 and a configured maximum
            // of 3, max_guard_tier is 4.
            int displayMaximumGuardTier = Math.max(configuredMaximumGuardTier, guardTier);
            // At or above the configured maximum, the next tier equals the current one and both
            // costs are zero.
            int nextGuardTier = guardTier < configuredMaximumGuardTier ? guardTier + 1 : guardTier;
            long guardUpgradeRyoCost = guardTier < configuredMaximumGuardTier
                    ? FacilityDefenseConfig.miningGuardUpgradeRyoCost(guardTier) : 0L;
            int guardUpgradeMaterialCost = guardTier < configuredMaximumGuardTier
                    ? FacilityDefenseConfig.miningGuardUpgradeChakraOreCost(guardTier) : 0;
            Item defenseMaterial = MiningFacilityInventory.resolve("iceeramen:chakra_ore");
            long playerChakraOre = defenseMaterial == null ? 0L : inventory.count(defenseMaterial);
            // A pending purchase shows the costs recorded in its receipt.
            DefenseReceiptRef pendingDefense = currentDefenseReceipt(worldData, state);
            // Conflicting receipts are ignored, so the configured costs stay in place.
            if (pendingDefense != null && !pendingDefense.conflict) {
                guardUpgradeRyoCost = pendingDefense.receipt.func_74763_f("RyoCost");
                guardUpgradeMaterialCost = pendingDefense.receipt.func_74762_e("MaterialCost");
            }
            // Any unsettled defense receipt blocks every new defense purchase, both guards and
            // bosses.
            boolean defensePurchasable = FacilityDefenseConfig.enabled() && !npcManaged
                    && canManage && !unsettledDefense;
            boolean canGuardUpgrade = defensePurchasable && guardTier < configuredMaximumGuardTier
                    && playerRyo >= guardUpgradeRyoCost
                    && playerChakraOre >= guardUpgradeMaterialCost;
            root.func_74757_a("defense_enabled", FacilityDefenseConfig.enabled());
            root.func_74768_a("guard_tier", guardTier);
            root.func_74768_a("max_guard_tier", displayMaximumGuardTier);
            root.func_74768_a("next_guard_tier", nextGuardTier);
            root.func_74772_a("guard_epoch", defense.getGuardEpoch());
            root.func_74768_a("guard_count", FacilityDefenseConfig.guardCount(guardTier));
            root.func_74768_a("guard_reinforcement_count", FacilityDefenseConfig.reinforcementCount(guardTier));
            root.func_74772_a("guard_upgrade_ryo_cost", guardUpgradeRyoCost);
            root.func_74768_a("guard_upgrade_material_cost", guardUpgradeMaterialCost);
            root.func_74772_a("player_chakra_ore", playerChakraOre);
            root.func_74757_a("guard_purchase_pending", unsettledDefense);
            root.func_74757_a("can_guard_upgrade", canGuardUpgrade);
            // The first matching condition wins, so the order sets which reason is shown. An empty
            // string means the upgrade is allowed.
            root.func_74778_a("guard_upgrade_disabled_reason", npcManaged
                    ? "Rain NPC defenses cannot be purchased or configured."
                    : !FacilityDefenseConfig.enabled()
                    ? "Facility defenses are disabled by server configuration."
                    : unsettledDefense ? "A paid defense purchase is still being reconciled."
                    : guardTier >= configuredMaximumGuardTier ? "This facility has the maximum guard tier."
                    : !canManage ? "An authenticated owner session is required."
                    : playerRyo < guardUpgradeRyoCost ? "Insufficient Ryo for the next guard tier."
                    : playerChakraOre < guardUpgradeMaterialCost
                    ? "Insufficient Chakra Ore for the next guard tier." : "");

            // A contract whose id is no longer in the catalog shows as "Unavailable: <id>" instead
            // of being dropped.
            FacilityDefenseBossCatalog.Definition contractedBoss = defense.hasBossContract()
                    ? FacilityDefenseBossCatalog.find(defense.getBossContractId()) : null;
            root.func_74778_a("boss_contract_id", defense.hasBossContract() ? defense.getBossContractId() : "");
            root.func_74778_a("boss_contract_display", contractedBoss != null
                    ? contractedBoss.getDisplayName()
                    : defense.hasBossContract() ? "Unavailable: " + defense.getBossContractId() : "");
            root.func_74772_a("boss_contract_epoch", defense.getBossContractEpoch());
            root.func_74772_a("boss_replacement_available_at", defense.getBossReplacementAvailableAtGameTick());
            // This flag does not check affordability. Boss costs are sent separately in the
            // catalog lists.
            boolean canHireBoss = defensePurchasable
                    && guardTier >= configuredMaximumGuardTier && defense.isBossReplacementAvailableAt(now);
            root.func_74757_a("can_hire_guard_boss", canHireBoss);
            root.func_74778_a("boss_hire_disabled_reason", npcManaged
                    ? "Rain NPC defenses cannot be purchased or configured."
                    : unsettledDefense ? "A paid defense purchase is still being reconciled."
                    : guardTier < configuredMaximumGuardTier ? "Reach the maximum guard tier to hire a boss."
                    : !defense.isBossReplacementAvailableAt(now) ? "The boss replacement cooldown is still active."
                    : !canManage ? "An authenticated owner session is required." : "");
            // Four parallel lists with matching indexes. Entry i of each describes the same boss.
            // Names are joined with '|' and the others with ','. Two bosses give ids "a,b" and
            // names "A|B".
            StringBuilder bossIds = new StringBuilder();
            StringBuilder bossNames = new StringBuilder();
            StringBuilder bossCosts = new StringBuilder();
            StringBuilder bossPhases = new StringBuilder();
            for (FacilityDefenseBossCatalog.Definition definition : FacilityDefenseBossCatalog.enabledDefinitions()) {
                if (bossIds.length() > 0) { bossIds.append(','); bossNames.append('|'); bossCosts.append(','); bossPhases.append(','); }
                bossIds.append(definition.getId());
                bossNames.append(definition.getDisplayName());
                bossCosts.append(scaledBossRyoCost(definition));
                bossPhases.append(definition.getPhaseDisplayNames().size());
            }
            root.func_74778_a("boss_catalog_ids", bossIds.toString());
            root.func_74778_a("boss_catalog_names", bossNames.toString());
            root.func_74778_a("boss_catalog_ryo_costs", bossCosts.toString());
            root.func_74778_a("boss_catalog_phase_counts", bossPhases.toString());

            boolean awaitingRepair = !state.isOperational();
            root.func_74757_a("awaiting_repair", awaitingRepair);
            root.func_74772_a("server_game_tick", now);
            root.func_74757_a("automatic_reconstruction", state.hasFallbackAutoRepairScheduled());
            root.func_74772_a("reconstruction_ends_at", state.hasFallbackAutoRepairScheduled() ? state.getReconstructionEndsAtGameTick() : 0L);
            // Negative generations are reported as 0.
            root.func_74772_a("repair_generation", Math.max(0L, state.getAwaitingRepairGeneration()));
            root.func_74780_a("repair_target_health", state.getMaximumHealth());
            int repairSourceTier = state.getTier().getDisplayTier();
            // The tier before capture is taken from a valid raid receipt, if there is one.
            if (awaitingRepair && state.getAwaitingRepairGeneration() > 0L) {
                String raidReceiptKey = MiningFacilityReceiptValidator.raidKey(
                        state.getFacilityId(), state.getAwaitingRepairGeneration());
                CompoundNBT raidReceipt = worldData.receipt(raidReceiptKey);
                if (raidReceipt != null
                        && MiningFacilityReceiptValidator.isValid(raidReceiptKey, raidReceipt)) {
                    repairSourceTier = MiningFacilityTier.fromLevel(raidReceipt.func_74762_e("SourceTier"))
                            .getDisplayTier();
                }
            }
            root.func_74768_a("repair_source_tier", repairSourceTier);
            // True when the raid receipt recorded a higher tier than the facility has now.
            root.func_74757_a("repair_was_downgraded", repairSourceTier > state.getTier().getDisplayTier());
            MiningFacilityBalance.RepairCost repairCost = MiningFacilityBalance.repairCost(state.getTier());
            CompoundNBT repairCosts = new CompoundNBT();
            CompoundNBT repairBalances = new CompoundNBT();
            boolean repairMaterialsAffordable = true;
            for (Map.Entry<String, Integer> entry : repairCost.getMaterials().entrySet()) {
                String key = materialWireKey(entry.getKey());
                repairCosts.func_74768_a(key, entry.getValue());
                Item repairMaterial = MiningFacilityInventory.resolve(entry.getKey());
                // Inventory counts are longs. They are clamped so the int tag cannot overflow.
                int balance = (int) Math.min(Integer.MAX_VALUE, inventory.count(repairMaterial));
                repairBalances.func_74768_a(key, balance);
                if (balance < entry.getValue()) {
                    repairMaterialsAffordable = false;
                }
            }
            root.func_218657_a("repair_costs", repairCosts);
            root.func_218657_a("repair_player_materials", repairBalances);
            root.func_74772_a("repair_ryo_cost", repairCost.getRyoCost());
            RepairReceiptRef pendingRepair = currentRepairReceipt(worldData, state);
            // A conflicting receipt never counts as this player's. Together with the check in
            // canRepair, that blocks repair.
            boolean repairPendingForPlayer = pendingRepair != null && !pendingRepair.conflict
                    && player.func_110124_au().equals(readUuid(pendingRepair.receipt, "Player"));
            boolean repairMaterialsCommitted = pendingRepair != null && !pendingRepair.conflict
                    && pendingRepair.receipt.func_74767_n("MaterialsCommitted");
            // The wire name "repair_ryo_secured" reads the receipt's RyoCommitted flag.
            boolean repairRyoSecured = pendingRepair != null && !pendingRepair.conflict
                    && pendingRepair.receipt.func_74767_n("RyoCommitted");
            // The wire name "repair_ryo_committed" reads the receipt's RyoSettled flag.
            boolean repairRyoCommitted = pendingRepair != null && !pendingRepair.conflict
                    && pendingRepair.receipt.func_74767_n("RyoSettled");
            // Materials already taken into a pending receipt count as paid, even if the inventory
            // is now short.
            boolean repairMaterialsSatisfied = repairMaterialsAffordable || repairMaterialsCommitted;
            boolean repairRyoSatisfied = playerRyo >= repairCost.getRyoCost() || repairRyoSecured;
            root.func_74757_a("repair_materials_committed", repairMaterialsCommitted);
            root.func_74757_a("repair_ryo_secured", repairRyoSecured);
            root.func_74757_a("repair_ryo_committed", repairRyoCommitted);
            root.func_74757_a("repair_materials_satisfied", repairMaterialsSatisfied);
            root.func_74757_a("repair_ryo_satisfied", repairRyoSatisfied);
            boolean authorizedRepairView = authenticatedManagement && (member || administrator)
                    && !npcManaged;
            // A pending repair that belongs to another player, or is in conflict, blocks repair
            // for this player.
            boolean canRepair = awaitingRepair && authorizedRepairView
                    && (pendingRepair == null || repairPendingForPlayer)
                    && repairMaterialsSatisfied && repairRyoSatisfied;
            root.func_74757_a("can_repair", canRepair);
            root.func_74778_a("repair_disabled_reason", repairDisabledReason(
                    state, authorizedRepairView, pendingRepair, repairPendingForPlayer,
                    repairMaterialsCommitted, repairRyoSecured, repairMaterialsSatisfied, repairRyoSatisfied));

            // Null when there is no further tier. The upgrade cost map then stays empty, and the
            // next_* keys and upgrade_ryo_cost are left out.
            MiningFacilityBalance.UpgradeCost cost = MiningFacilityBalance.findUpgradeCost(state.getTier());
            CompoundNBT costs = new CompoundNBT();
            CompoundNBT balances = new CompoundNBT();
            boolean materialsAffordable = true;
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
                root.func_74780_a("next_health", next.getMaximumHealth());
                // Both keys carry the next tier's maximum health.
                root.func_74780_a("next_max_health", next.getMaximumHealth());
                root.func_74768_a("next_output_capacity", next.getOutputCapacity());
                root.func_74772_a("next_production_interval_ticks", effectiveProductionInterval(state.getResource(), next));
                root.func_74780_a("next_production_multiplier", next.getProductionMultiplier());
                root.func_74780_a("next_production_per_hour", MiningFacilityBalance.outputPerHour(
                        state.getResource(), cost.getTargetTier()));
                root.func_74772_a("upgrade_ryo_cost", cost.getRyoCost());
                // Upkeep keys for the next tier are written only for resources that need chakra
                // upkeep.
                if (state.getResource().requiresChakraUpkeep()) {
                    root.func_74772_a("next_upkeep_interval_ticks", next.getUpkeepIntervalTicks());
                    root.func_74768_a("next_upkeep_capacity", next.getUpkeepCapacity());
                }
            }
            // The Chakra Ore balance is always present, even when the next upgrade does not use
            // it.
            if (!balances.func_74764_b("chakra_ore")) {
                balances.func_74768_a("chakra_ore", (int) Math.min(Integer.MAX_VALUE, inventory.count(MiningFacilityContent.CHAKRA_ORE)));
            }
            root.func_218657_a("upgrade_costs", costs);
            root.func_218657_a("player_materials", balances);
            UpgradeReceiptRef pendingUpgrade = currentUpgradeReceipt(worldData, state);
            boolean pendingForPlayer = pendingUpgrade != null && !pendingUpgrade.conflict
                    && player.func_110124_au().equals(readUuid(pendingUpgrade.receipt, "Player"));
            // Committed materials or Ryo count only when the pending receipt belongs to this
            // player.
            boolean materialsSatisfied = materialsAffordable
                    || (pendingForPlayer && pendingUpgrade.receipt.func_74767_n("MaterialsCommitted"));
            boolean ryoSatisfied = (cost != null && playerRyo >= cost.getRyoCost())
                    || (pendingForPlayer && pendingUpgrade.receipt.func_74767_n("RyoCommitted"));
            boolean canUpgrade = canManage && cost != null
                    && (pendingUpgrade == null || pendingForPlayer)
                    && materialsSatisfied && ryoSatisfied;
            root.func_74757_a("can_upgrade", canUpgrade);
            // When Ryo is already satisfied, Long.MAX_VALUE stands in for the player's balance, so
            // the helper never reports missing Ryo. For example, Ryo already committed in a
            // receipt would otherwise look unaffordable to a player who now has less.
            root.func_74778_a("upgrade_disabled_reason",
                    pendingUpgrade != null && pendingUpgrade.conflict
                            ? "Conflicting durable upgrade intents require administrator review."
                            : (pendingUpgrade != null && !pendingForPlayer)
                            ? "Another player's paid upgrade is still being reconciled."
                            : upgradeDisabledReason(state, canManage, cost, materialsSatisfied,
                            ryoSatisfied ? Long.MAX_VALUE : playerRyo));

            // Upkeep fields appear only for resources that need chakra upkeep. Clients must handle
            // these keys being absent.
            if (state.getResource().requiresChakraUpkeep()) {
                root.func_74768_a("upkeep_buffer", state.getProductionState().getUncommittedChakraOre());
                root.func_74768_a("upkeep_capacity", stats.getUpkeepCapacity());
                root.func_74772_a("funded_ticks", state.getProductionState().getFundedOperatingTicks());
                long totalFunded = MiningFacilityProductionEngine.estimatedOperatingTicks(state);
                root.func_74772_a("total_funded_ticks", totalFunded);
                root.func_74772_a("upkeep_interval_ticks", stats.getUpkeepIntervalTicks());
                // Ten minutes or less of funded operation (20 ticks per second).
                root.func_74757_a("upkeep_low", totalFunded > 0L && totalFunded <= 12000L);
                root.func_74778_a("current_upkeep_rate_text", upkeepRateText(stats.getUpkeepIntervalTicks()));
                root.func_74778_a("next_upkeep_rate_text", cost == null ? ""
                        : upkeepRateText(MiningFacilityBalance.stats(cost.getTargetTier()).getUpkeepIntervalTicks()));
            }
            return root;
        }
    }

}
