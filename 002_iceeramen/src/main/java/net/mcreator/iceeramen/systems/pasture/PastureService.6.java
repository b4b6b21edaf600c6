package net.mcreator.iceeramen.systems.pasture;
import java.io.IOException;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.config.FacilityDefenseConfig;
import net.mcreator.iceeramen.systems.diagnostics.IceeServerDiagnostics;
import net.mcreator.iceeramen.systems.facilities.MiningFacilityVillageAccess;
import net.mcreator.iceeramen.systems.facilitydefense.FacilityDefenseBossCatalog;
import net.mcreator.iceeramen.systems.integration.LuckPermsVillageIntegration;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionTypes;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.Items;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.world.server.ServerWorld;

public final class PastureService {

    public static CompoundNBT buildSnapshot(ServerPlayerEntity player, PastureTileEntity tile,
            @Nullable ManagementSession session) {
        // Requires a player and an initialized tile; anything else throws rather than producing a
        // partial snapshot.
        if (player == null || tile == null || !tile.isInitialized()) {
            throw new IllegalArgumentException("Pasture snapshot requires player and root.");
        }
        // The diagnostics scope closes on both the normal return and any exception. A non-server
        // world is reported as null.
        try (IceeServerDiagnostics.Scope snapshotScope = IceeServerDiagnostics.begin("facility.pasture.snapshot_build", 1L,
                player.field_70170_p instanceof ServerWorld ? (ServerWorld) player.field_70170_p : null)) {
            PastureDomainState state = tile.state();
            PastureBalance.TierStats stats = PastureBalance.stats(state.getTier());
            // Inventory counts are read once so every flag and reason in this snapshot uses the
            // same numbers.
            int playerWheat = countItem(player, Items.field_151015_O);
            int leatherInventoryCapacity = freeCapacity(player, Items.field_151116_aA);
            int woolInventoryCapacity = freeCapacity(player, Items.field_221603_aE);
            int wheatInventoryCapacity = freeCapacity(player, Items.field_151015_O);
            CompoundNBT payload = new CompoundNBT();
            payload.func_186854_a("pasture_id", state.getPastureId());
            payload.func_186854_a("facility_id", state.getPastureId());
            payload.func_74772_a("root_pos", tile.func_174877_v().func_218275_a());
            payload.func_74778_a("dimension", "minecraft:overworld");
            payload.func_74772_a("revision", state.getRevision());
            payload.func_74772_a("management_revision", tile.getManagementRevision());
            // Session keys are written only when a session exists, so clients must treat their
            // absence as no session.
            if (session != null) {
                payload.func_186854_a("management_session", session.sessionId);
                payload.func_74772_a("management_expires_tick", session.expiresAtTick);
                payload.func_74772_a("management_session_generation", session.generation);
            }
            payload.func_74778_a("owner_name", PastureOwnership.displayName(state.getOwnerId()));
            payload.func_74778_a("owner_type", PastureOwnership.isPersonal(state.getOwnerId()) ? "PERSONAL" : "VILLAGE");
            payload.func_74778_a("owner_village", state.getOwnerId());
            VillageMissionTypes.VillageId assignedVillage = PastureOwnership.village(state.getOwnerId());
            // Empty when the owner id does not resolve to a village, such as a personal owner.
            payload.func_74778_a("assigned_village_id", assignedVillage == null ? "" : assignedVillage.name());
            payload.func_186854_a("placer_id", state.getPlacerId());
            payload.func_74778_a("primary_species",
                    state.getPrimarySpecies() == null ? "UNSELECTED" : state.getPrimarySpecies().name());
            payload.func_74757_a("cow_active", state.isSpeciesActive(PastureSpecies.COW));
            payload.func_74757_a("sheep_active", state.isSpeciesActive(PastureSpecies.SHEEP));
            payload.func_74768_a("tier", state.getTier().getDisplayTier());
            // Fixed at 4, matching the "Tier IV is the maximum" message when no upgrade cost
            // exists.
            payload.func_74768_a("max_tier", 4);
            payload.func_74780_a("health", state.getHealth());
            payload.func_74780_a("max_health", state.getMaximumHealth());
            payload.func_74772_a("leather_stored", state.getProductionState().getStoredLeather());
            payload.func_74772_a("wool_stored", state.getProductionState().getStoredWool());
            payload.func_74772_a("leather_capacity", stats.getOutputCapacity());
            payload.func_74772_a("wool_capacity", stats.getOutputCapacity());
            // Only as much as both storage and free inventory room allow. Example: 100 stored with
            // room for 64 gives 64.
            payload.func_74772_a("leather_collect_capacity",
                    Math.min(state.getProductionState().getStoredLeather(), leatherInventoryCapacity));
            payload.func_74772_a("wool_collect_capacity",
                    Math.min(state.getProductionState().getStoredWool(), woolInventoryCapacity));
            payload.func_74768_a("production_interval_ticks", 1200);
            payload.func_74780_a("production_multiplier", stats.getProductionMultiplier());
            // Animals are reported as zero while the pasture auto-reconstructs.
            payload.func_74768_a("cow_count", state.isAutoReconstructing() ? 0
                    : stats.animalCount(PastureSpecies.COW, state.getPrimarySpecies()));
            payload.func_74768_a("sheep_count", state.isAutoReconstructing() ? 0
                    : stats.animalCount(PastureSpecies.SHEEP, state.getPrimarySpecies()));
            payload.func_74772_a("wheat_buffer", state.getProductionState().getUncommittedWheat());
            payload.func_74772_a("wheat_capacity", stats.getWheatCapacity());
            payload.func_74772_a("funded_ticks", state.getProductionState().getFundedOperatingTicks());
            payload.func_74772_a("total_funded_ticks", PastureProductionEngine.estimatedOperatingTicks(state));
            payload.func_74772_a("upkeep_interval_ticks", stats.getWheatOperatingTicks());
            payload.func_74772_a("player_wheat", playerWheat);
            int guardT = state.getDefenseState().getGuardTier();
            int configuredMaxGuardT = FacilityDefenseConfig.maxGuardTier();
            // The displayed maximum never drops below the current tier, so a tier above a lowered
            // config limit still shows as reached. Example: guard tier 5 with configured max 3
            // gives max 5, cost 0 and an unlocked boss tier.
            int maxGuardT = Math.max(guardT, configuredMaxGuardT);
            boolean defenseOn = FacilityDefenseConfig.enabled();
            // Cost is 0 once the tier is at or above the configured max, so wheat checks there
            // always pass and the max-tier reason is shown instead.
            int upgradeCost = guardT < maxGuardT
                    && guardT < configuredMaxGuardT
                            ? FacilityDefenseConfig.pastureGuardUpgradeWheatCost(guardT)
                            : 0;
            long snapshotTick = player.field_70170_p.func_82737_E();
            long bossRemaining = Math.max(0L, state.getDefenseState()
                    .getBossReplacementAvailableAtGameTick() - snapshotTick);
            long lastBossTick = state.getDefenseRuntimeState().getLastBossDeploymentGameTick();
            // A negative last-deployment tick means no boss was ever deployed, so no cooldown
            // applies. Elapsed time is clamped at zero, so a last tick later than now reports the
            // full cooldown. Example: cooldown 6000, last 1000, now 4000 gives 3000 remaining.
            long deployRemaining = lastBossTick < 0L ? 0L
                    : Math.max(0L, FacilityDefenseConfig.bossDeploymentCooldownTicks()
                            - Math.max(0L, snapshotTick - lastBossTick));
            String contractedBossId = state.getDefenseState().getBossContractId();
            FacilityDefenseBossCatalog.Definition contractedBoss = FacilityDefenseBossCatalog
                    .find(contractedBossId);
            payload.func_74757_a("facility_defense_enabled", defenseOn);
            payload.func_74768_a("guard_tier", guardT);
            payload.func_74768_a("max_guard_tier", maxGuardT);
            payload.func_74768_a("guard_count",
                    FacilityDefenseConfig.guardCount(guardT));
            payload.func_74768_a("guard_reinforcement_count",
                    FacilityDefenseConfig.reinforcementCount(guardT));
            payload.func_74772_a("guard_upgrade_wheat_cost", upgradeCost);
            payload.func_74757_a("boss_tier_unlocked",
                    guardT >= configuredMaxGuardT);
            payload.func_74778_a("boss_contract_id",
                    contractedBossId == null ? "" : contractedBossId);
            payload.func_74778_a("boss_contract_display", contractedBossId == null ? "None"
                    : contractedBoss == null ? contractedBossId : contractedBoss.getDisplayName());
            payload.func_74778_a("defense_boss_options", defenseBossOptionsWire());
            payload.func_74772_a("boss_replacement_remaining_ticks", bossRemaining);
            payload.func_74772_a("boss_deployment_remaining_ticks", deployRemaining);
            PastureBalance.UpgradeCost upgrade = PastureBalance.findUpgradeCost(state.getTier());
            payload.func_74772_a("upgrade_wheat_cost", upgrade == null ? 0L : upgrade.getWheat());
            // Next-tier stats are sent only below the top tier. At the top, next counts repeat the
            // current counts so those two keys always exist.
            if (state.getTier().hasNextTier()) {
                PastureBalance.TierStats next = PastureBalance.stats(state.getTier().nextTier());
                payload.func_74780_a("next_production_multiplier", next.getProductionMultiplier());
                payload.func_74780_a("next_max_health", next.getMaximumHealth());
                payload.func_74772_a("next_output_capacity", next.getOutputCapacity());
                payload.func_74772_a("next_upkeep_interval_ticks", next.getWheatOperatingTicks());
                payload.func_74772_a("next_wheat_capacity", next.getWheatCapacity());
                payload.func_74768_a("next_cow_count",
                        next.animalCount(PastureSpecies.COW, state.getPrimarySpecies()));
                payload.func_74768_a("next_sheep_count",
                        next.animalCount(PastureSpecies.SHEEP, state.getPrimarySpecies()));
            } else {
                payload.func_74768_a("next_cow_count",
                        stats.animalCount(PastureSpecies.COW, state.getPrimarySpecies()));
                payload.func_74768_a("next_sheep_count",
                        stats.animalCount(PastureSpecies.SHEEP, state.getPrimarySpecies()));
            }

            boolean owner = PastureOwnership.isOwnedBy(player, state);
            boolean locked = state.locksManagement();
            boolean pastureAdmin = MiningFacilityVillageAccess.canAssignVillage(player);
            boolean villageAuthorityAvailable = MiningFacilityVillageAccess.canResolveVillage(player);
            // A session counts only for this exact pasture id and root position, and stays valid
            // through its expiry tick inclusive. Both branches below require this match; a
            // validation within the last 10 ticks stands in for a fresh check.
            boolean sessionLock = session != null && session.pastureId.equals(state.getPastureId())
                    && session.root.equals(tile.func_174877_v()) && player.field_70170_p.func_82737_E() <= session.expiresAtTick;
            // A recently validated session skips the reach and line-of-sight check.
            boolean lockValidated = sessionLock && (player.field_70170_p.func_82737_E() - session.lastValidatedTick) < 10L
                    || sessionLock && validateReachAndSight(player, tile);
            // Managing requires ownership; admins only gain detail viewing, never management.
            boolean canManage = lockValidated && owner && !locked;
            boolean canViewDetails = lockValidated && (owner || pastureAdmin) && !locked;
            boolean settlementPendingForAdmin = hasUnsettledUpgrade(
                    PastureWorldData.get((ServerWorld) player.field_70170_p), state);
            boolean protectedForAdmin = state.isProtectedAt(player.field_70170_p.func_82737_E());
            // Assignment also requires the details view, so it inherits the validated session and
            // unlocked state.
            boolean canAssignVillage = pastureAdmin && villageAuthorityAvailable
                    && canViewDetails && !protectedForAdmin && !settlementPendingForAdmin;
            // True when either output has both stock and inventory room. Paired with
            // hasStoredOutputs, it separates an empty store from a full inventory.
            boolean canCollect = leatherInventoryCapacity > 0 && state.getProductionState().getStoredLeather() > 0L
                    || woolInventoryCapacity > 0 && state.getProductionState().getStoredWool() > 0L;
            boolean hasStoredOutputs = state.getProductionState().getStoredLeather() > 0L
                    || state.getProductionState().getStoredWool() > 0L;
            // The buffer counts as full at capacity or above, which blocks deposits.
            boolean bufferFull = state.getProductionState().getUncommittedWheat() >= stats.getWheatCapacity();
            boolean hasWheat = state.getProductionState().getUncommittedWheat() > 0;
            boolean wheatInventoryAvailable = wheatInventoryCapacity > 0;
            payload.func_74757_a("can_manage", canManage);
            payload.func_74757_a("is_pasture_admin", pastureAdmin);
            payload.func_74757_a("can_admin_assign", canAssignVillage);
            payload.func_74778_a("admin_assignment_disabled_reason",
                    adminAssignmentDisabledReason(state, pastureAdmin, lockValidated,
                            villageAuthorityAvailable, protectedForAdmin, settlementPendingForAdmin));
            payload.func_74778_a("village_options", villageOptionsWire());
            payload.func_74757_a("can_upgrade", canManage && upgrade != null && playerWheat >= upgrade.getWheat());
            payload.func_74757_a("can_upgrade_guards", canManage && defenseOn
                    && guardT < configuredMaxGuardT
                    && playerWheat >= upgradeCost);
            payload.func_74757_a("can_hire_boss", canManage && defenseOn
                    && guardT >= configuredMaxGuardT
                    && bossRemaining == 0L
                    && !FacilityDefenseBossCatalog.enabledDefinitions().isEmpty());
            payload.func_74757_a("can_select_species", canManage);
            payload.func_74757_a("can_collect", canManage && canCollect);
            payload.func_74757_a("can_deposit", canManage && playerWheat > 0 && !bufferFull);
            payload.func_74757_a("can_withdraw", canManage && hasWheat && wheatInventoryAvailable);
            // A lock takes precedence over ownership. Auto-repair and resolved tier-one
            // destruction get their own messages before the generic capture text.
            payload.func_74778_a("management_disabled_reason",
                    locked ? state.isAutoReconstructing()
                            ? "The pasture is destroyed and will repair automatically."
                            : state.isResolvedTierOneDestruction()
                                    ? "The destroyed pasture is awaiting removal."
                                    : "Management is locked during capture or vulnerability."
                            : owner ? "" : "You do not own this pasture.");
            payload.func_74778_a("upgrade_disabled_reason",
                    upgrade == null ? "Tier IV is the maximum."
                            : playerWheat < upgrade.getWheat() ? "Not enough wheat." : "");
            payload.func_74778_a("guard_upgrade_disabled_reason",
                    !defenseOn ? "Facility defenses are disabled."
                            : guardT >= configuredMaxGuardT
                                    ? "Maximum guard tier reached."
                                    : playerWheat < upgradeCost ? "Not enough wheat."
                                            : !canManage ? "Pasture management is unavailable." : "");
            payload.func_74778_a("boss_hire_disabled_reason",
                    !defenseOn ? "Facility defenses are disabled."
                            : guardT < configuredMaxGuardT
                                    ? "Maximum guard tier required."
                                    : bossRemaining > 0L ? "Boss replacement cooldown active."
                                            : !canManage ? "Pasture management is unavailable." : "");
            payload.func_74778_a("species_disabled_reason", canManage ? ""
                    : locked ? "Species switching is locked during capture or vulnerability."
                            : "Only the pasture owner can switch livestock.");
            // An empty store is reported before a full inventory.
            payload.func_74778_a("collect_disabled_reason",
                    !canManage ? "Pasture management is unavailable."
                            : !hasStoredOutputs ? "There are no pasture goods to collect."
                                    : !canCollect ? "Your inventory is full." : "");
            payload.func_74778_a("deposit_disabled_reason",
                    !canManage ? "Pasture management is unavailable."
                            : bufferFull ? "The wheat buffer is full."
                                    : playerWheat <= 0 ? "You have no wheat." : "");
            payload.func_74778_a("withdraw_disabled_reason",
                    !canManage ? "Pasture management is unavailable."
                            : !hasWheat ? "There is no uncommitted wheat to withdraw."
                                    : !wheatInventoryAvailable ? "Your inventory is full." : "");
            PastureRaidState raid = state.getRaidState();
            payload.func_74778_a("lifecycle_state", state.getLifecycleState().name());
            payload.func_74772_a("reconstruction_remaining_ticks",
                    state.isAutoReconstructing() ? Math.max(0L,
                            state.getAutomaticReconstructionUntilGameTick() - snapshotTick)
                            : 0L);
            payload.func_74778_a("raid_phase", raid.getPhase().name());
            payload.func_74772_a("capture_progress_ticks", raid.getCaptureProgressTicks());
            payload.func_74772_a("capture_required_ticks", 300L);
            // Vulnerability and recovery timers are non-zero only in their own phase. Protection
            // below is clamped but read in every phase.
            payload.func_74772_a("vulnerability_remaining_ticks",
                    raid.getPhase() == PastureRaidPhase.VULNERABLE
                            ? Math.max(0L, raid.getPhaseEndsAtGameTick() - snapshotTick)
                            : 0L);
            payload.func_74772_a("recovery_remaining_ticks",
                    raid.getPhase() == PastureRaidPhase.RECOVERING
                            ? Math.max(0L, raid.getPhaseEndsAtGameTick() - snapshotTick)
                            : 0L);
            payload.func_74772_a("protection_remaining_ticks",
                    Math.max(0L, raid.getProtectionUntilGameTick() - snapshotTick));
            PastureOperationalStatus productionStatus = PastureOperationalStatus.resolve(state);
            payload.func_74778_a("operational_state", productionStatus.name());
            payload.func_74778_a("production_paused_reason", pausedReason(productionStatus));
            return payload;
        }
    }

    /**
     * Statuses not listed, including normal running, map to an empty reason.
     */
    private static String pausedReason(PastureOperationalStatus status) {
        switch (status) {
            case SPECIES_REQUIRED:
                return "Choose cows or sheep to begin production.";
            case NO_WHEAT:
                return "Deposit wheat to resume production.";
            case STORAGE_FULL:
                return "All active output storage is full.";
            case RAID_PAUSED:
                return "Production is paused during the raid.";
            case RECOVERING:
                return "Production is paused during recovery.";
            case RECONSTRUCTING:
                return "The destroyed pasture is awaiting automatic repair.";
            case DESTROYED:
                return "The pasture was destroyed.";
            default:
                return "";
        }
    }

    /**
     * Checks run in a fixed order and only the first failing reason is shown: permission, village
     * authority, management lock, raid protection, session, then pending settlement. An empty
     * string means none failed.
     */
    private static String adminAssignmentDisabledReason(PastureDomainState state, boolean operator,
            boolean sessionAvailable, boolean villageAuthorityAvailable, boolean raidProtected,
            boolean settlementPending) {
        if (!operator) {
            return "Creative mode and the pasture village assignment permission are required.";
        }
        if (!villageAuthorityAvailable) {
            return "LuckPerms village information is temporarily unavailable.";
        }
        if (state.locksManagement()) {
            return "Village assignment is locked during capture or vulnerability.";
        }
        if (raidProtected) {
            return "Village assignment is locked during raid protection.";
        }
        if (!sessionAvailable) {
            return "Tap the remapped inventory key at the pasture to open an admin session.";
        }
        if (settlementPending) {
            return "Finish reconciling the paid pasture transaction before changing its village.";
        }
        return "";
    }

    /**
     * Rows are "NAME=Display" joined by '|'. Names that do not parse as a village are skipped, and
     * no villages yields an empty string.
     */
    private static String villageOptionsWire() {
        StringBuilder builder = new StringBuilder();
        for (String villageName : LuckPermsVillageIntegration.villageNames()) {
            VillageMissionTypes.VillageId village = VillageMissionTypes.VillageId.parse(villageName);
            if (village == null) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append('|');
            }
            builder.append(village.name()).append('=')
                    .append(village.displayName());
        }
        return builder.toString();
    }

    // Rows are "id~display~cost" joined by '|'; display names are stripped of the delimiters.
    private static String defenseBossOptionsWire() {
        StringBuilder builder = new StringBuilder();
        for (FacilityDefenseBossCatalog.Definition definition : FacilityDefenseBossCatalog.enabledDefinitions()) {
            // Control characters are removed and the row and field delimiters are replaced, so a
            // display name cannot split or add rows.
            String displayName = definition.getDisplayName().replaceAll("[\\p{Cntrl}]", "")
                    .replace('|', '/').replace('~', '-');
            String entry = definition.getId()
                    + "~"
                    + displayName
                    + "~"
                    + pastureBossWheatCost(definition);
            int added = builder.length() == 0 ? 0 : 1;
            // The bound counts the '|' separator before appending and throws instead of
            // truncating, so the client never receives a partial row. Example: 4090 chars so far
            // plus separator plus a 6-char entry is 4097, over 4096.
            if (builder.length() + added + entry.length() > 4096) {
                throw new IllegalStateException("The pasture defense-boss catalog exceeds its wire bound.");
            }
            if (added == 1) {
                builder.append('|');
            }
            builder.append(entry);
        }
        return builder.toString();
    }

    /**
     * Returns false without touching state when the tile is missing, uninitialized or quarantined.
     * During pending runtime recovery the index entry must exist, match the tile and resolve an
     * identity authority before anything else runs.
     */
    private static boolean reconcileForAccess(ServerWorld world, PastureTileEntity tile) {
        if (world == null || tile == null || !tile.isInitialized() || tile.isQuarantined()) {
            return false;
        }
        boolean recoveryPending = tile.isRuntimeRecoveryPending();
        if (recoveryPending) {
            PastureWorldData data = PastureWorldData.get(world);
            PastureWorldData.PastureIndexEntry indexed = data.get(tile.getPastureId());
            if (indexed == null || !indexMatchesTile(indexed, tile)) {
                return false;
            }
            IndexSnapshotAuthority authority = reconcileIdentityMatchingRoot(
                    world, data, indexed, tile);
            if (authority == null) {
                return false;
            }
        }
        // Pending upgrades and defense purchases are settled before the raid receipt check so that
        // check sees their results.
        reconcilePendingUpgrade(world, tile);
        reconcilePendingDefensePurchases(world, tile);
        // A true receipt result denies access while recovering, auto-reconstructing or resolved
        // after tier-one destruction. Recovery is then not marked complete, so the next access
        // repeats it.
        if ((recoveryPending || tile.state().isAutoReconstructing()
                || tile.state().isResolvedTierOneDestruction())
                && reconcilePendingRaidReceipt(world, tile)) {
            return false;
        }
        if (recoveryPending) {
            tile.completeRuntimeRecovery();
        }
        // Raid timing and production are reconciled against the same tick so neither runs ahead of
        // the other.
        long now = world.func_82737_E();
        tickRaid(world, tile, now);
        PastureProductionEngine.reconcile(tile.state(), now);
        updateOperationalNotice(world, tile);
        tile.markStateChanged(false);
        // The snapshot is written last, after all reconciliation, so the index reflects the
        // settled state.
        persistIndexSnapshot(world, tile);
        return true;
    }

    /**
     * Non-forced write: skipped when the tile reports its index snapshot as current.
     */
    private static void persistIndexSnapshot(ServerWorld world, PastureTileEntity tile) {
        persistIndexSnapshot(world, tile, false);
    }

    private static void persistIndexSnapshot(ServerWorld world, PastureTileEntity tile,
            boolean force) {
        if (world == null || tile == null || tile.getPastureId() == null || !tile.isInitialized()) {
            return;
        }
        // Without force, an already current snapshot is not rewritten.
        if (!force && tile.isIndexSnapshotCurrent()) {
            return;
        }
        try {
            // The tile is marked persisted only when the update reports success. Encoding or write
            // exceptions are swallowed so access still proceeds, and the tile is left unmarked.
            if (PastureWorldData.get(world).updateSnapshot(tile.getPastureId(),
                    tile.getReceiverId(), PastureStateCodec.encode(tile.state()))) {
                tile.recordIndexSnapshotPersisted();
            }
        } catch (IOException | RuntimeException ignored) {
        }
    }

}
