/*
 * Builds the data a pasture screen shows and carries out the multi-step, receipt-backed tier
 * upgrade. buildSnapshot reads the tile's domain state, the player's inventory and the raid phase.
 * It turns them into one compound of display values, permission flags and a reason string for each
 * blocked action. performUpgrade records a receipt keyed by pasture and tier epoch, then moves it
 * from "prepared" to "debited" to "applied", so an interrupted upgrade can be resumed.
 * reconcileForAccess first finishes any debited upgrade, then advances raid and production to the
 * current tick and saves an index snapshot.
 */
package net.mcreator.iceeramen.systems.pasture;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.facilities.MiningFacilityVillageAccess;
import net.mcreator.iceeramen.systems.integration.LuckPermsVillageIntegration;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionTypes;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.Items;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.world.server.ServerWorld;

public final class PastureService {

	/**
	 * Throws IllegalArgumentException when the player or tile is null or the tile is
	 * uninitialized. Otherwise it always returns a fully populated compound; session-only keys are
	 * present only when a session is passed. The tier-dependent "next_*" keys are written only
	 * below the top tier.
	 */
	public static CompoundNBT buildSnapshot(ServerPlayerEntity player, PastureTileEntity tile,
			@Nullable ManagementSession session) {
		if (player == null || tile == null || !tile.isInitialized())
			throw new IllegalArgumentException("Pasture snapshot requires player and root.");
		PastureDomainState state = tile.state();
		PastureBalance.TierStats stats = PastureBalance.stats(state.getTier());
		// The inventory figures are read once and reused by the payload values, the can_* flags
		// and the disabled reasons, so all three agree on a single view of the player's inventory.
		int playerWheat = countItem(player, Items.field_151015_O);
		int leatherInventoryCapacity = freeCapacity(player, Items.field_151116_aA);
		int woolInventoryCapacity = freeCapacity(player, Items.field_221603_aE);
		int wheatInventoryCapacity = freeCapacity(player, Items.field_151015_O);
		CompoundNBT payload = new CompoundNBT();
		payload.func_186854_a("pasture_id", state.getPastureId());
		// facility_id repeats the pasture id.
		payload.func_186854_a("facility_id", state.getPastureId());
		payload.func_74772_a("root_pos", tile.func_174877_v().func_218275_a());
		payload.func_74778_a("dimension", "minecraft:overworld");
		payload.func_74772_a("revision", state.getRevision());
		payload.func_74772_a("management_revision", tile.getManagementRevision());
		if (session != null) {
			payload.func_186854_a("management_session", session.sessionId);
			payload.func_74772_a("management_expires_tick", session.expiresAtTick);
			payload.func_74772_a("management_session_generation", session.generation);
		}
		payload.func_74778_a("owner_name", PastureOwnership.displayName(state.getOwnerId()));
		payload.func_74778_a("owner_type", PastureOwnership.isPersonal(state.getOwnerId()) ? "PERSONAL" : "VILLAGE");
		payload.func_74778_a("owner_village", state.getOwnerId());
		VillageMissionTypes.VillageId assignedVillage = PastureOwnership.village(state.getOwnerId());
		// Pastures with no resolvable village get an empty string here rather than a missing key.
		payload.func_74778_a("assigned_village_id", assignedVillage == null ? "" : assignedVillage.name());
		payload.func_186854_a("placer_id", state.getPlacerId());
		payload.func_74778_a("primary_species",
				state.getPrimarySpecies() == null ? "UNSELECTED" : state.getPrimarySpecies().name());
		payload.func_74757_a("cow_active", state.isSpeciesActive(PastureSpecies.COW));
		payload.func_74757_a("sheep_active", state.isSpeciesActive(PastureSpecies.SHEEP));
		payload.func_74768_a("tier", state.getTier().getDisplayTier());
		// Fixed at 4, matching the "Tier IV is the maximum." upgrade message below.
		payload.func_74768_a("max_tier", 4);
		payload.func_74780_a("health", state.getHealth());
		payload.func_74780_a("max_health", state.getMaximumHealth());
		payload.func_74772_a("leather_stored", state.getProductionState().getStoredLeather());
		payload.func_74772_a("wool_stored", state.getProductionState().getStoredWool());
		payload.func_74772_a("leather_capacity", stats.getOutputCapacity());
		payload.func_74772_a("wool_capacity", stats.getOutputCapacity());
		// Collectable amount is the stored amount clipped to free inventory room; for example, 40
		// stored leather with room for 16 gives 16.
		payload.func_74772_a("leather_collect_capacity", Math.min(state.getProductionState().getStoredLeather(), leatherInventoryCapacity));
		payload.func_74772_a("wool_collect_capacity", Math.min(state.getProductionState().getStoredWool(), woolInventoryCapacity));
		// The production interval is a constant 1200 ticks regardless of tier, while the
		// multiplier varies by tier.
		payload.func_74768_a("production_interval_ticks", 1200);
		payload.func_74780_a("production_multiplier", stats.getProductionMultiplier());
		payload.func_74768_a("cow_count", stats.animalCount(PastureSpecies.COW, state.getPrimarySpecies()));
		payload.func_74768_a("sheep_count", stats.animalCount(PastureSpecies.SHEEP, state.getPrimarySpecies()));
		payload.func_74772_a("wheat_buffer", state.getProductionState().getUncommittedWheat());
		payload.func_74772_a("wheat_capacity", stats.getWheatCapacity());
		payload.func_74772_a("funded_ticks", state.getProductionState().getFundedOperatingTicks());
		payload.func_74772_a("total_funded_ticks",
				PastureProductionEngine.estimatedOperatingTicks(state));
		payload.func_74772_a("upkeep_interval_ticks", stats.getWheatOperatingTicks());
		payload.func_74772_a("player_wheat", playerWheat);
		PastureBalance.UpgradeCost upgrade = PastureBalance.findUpgradeCost(state.getTier());
		payload.func_74772_a("upgrade_wheat_cost", upgrade == null ? 0L : upgrade.getWheat());
		// At the top tier only the next animal counts are filled, copied from the current tier;
		// the other next_* values are left absent.
		if (state.getTier().hasNextTier()) {
			PastureBalance.TierStats next = PastureBalance.stats(state.getTier().nextTier());
			payload.func_74780_a("next_production_multiplier", next.getProductionMultiplier());
			payload.func_74780_a("next_max_health", next.getMaximumHealth());
			payload.func_74772_a("next_output_capacity", next.getOutputCapacity());
			payload.func_74772_a("next_upkeep_interval_ticks", next.getWheatOperatingTicks());
			payload.func_74772_a("next_wheat_capacity", next.getWheatCapacity());
			payload.func_74768_a("next_cow_count", next.animalCount(PastureSpecies.COW, state.getPrimarySpecies()));
			payload.func_74768_a("next_sheep_count", next.animalCount(PastureSpecies.SHEEP, state.getPrimarySpecies()));
		} else {
			payload.func_74768_a("next_cow_count", stats.animalCount(PastureSpecies.COW, state.getPrimarySpecies()));
			payload.func_74768_a("next_sheep_count", stats.animalCount(PastureSpecies.SHEEP, state.getPrimarySpecies()));
		}
		boolean owner = PastureOwnership.isOwnedBy(player, state);
		boolean locked = state.getRaidState().getPhase().locksManagement();
		boolean administrator = MiningFacilityVillageAccess.canAssignVillage(player);
		boolean villageDirectoryAvailable = MiningFacilityVillageAccess.canResolveVillage(player);
		// A session is honoured while unexpired; reach and sight are rechecked once the last validation is 10 ticks old.
		boolean authenticatedManagement = session != null && session.pastureId.equals(state.getPastureId())
				&& session.root.equals(tile.func_174877_v())
				&& player.field_70170_p.func_82737_E() <= session.expiresAtTick
				&& (player.field_70170_p.func_82737_E() - session.lastValidatedTick < 10L
						|| validateReachAndSight(player, tile));
		// Changing the pasture needs an authenticated session, ownership and a raid phase that
		// does not lock management. managementView also admits administrators, but only for the
		// village-assignment path.
		boolean canManage = authenticatedManagement && owner && !locked;
		boolean managementView = authenticatedManagement && (owner || administrator) && !locked;
		// A debited upgrade that has not yet been applied blocks village reassignment. This keeps
		// the owner from changing while the receipt's stored result state is still pending.
		boolean unsettledUpgrade = hasUnsettledUpgrade(PastureWorldData.get((ServerWorld) player.field_70170_p), state);
		boolean raidProtected = state.getRaidState().isProtectedAt(player.field_70170_p.func_82737_E());
		boolean canAdminAssign = administrator && villageDirectoryAvailable && managementView
				&& !raidProtected && !unsettledUpgrade;
		boolean hasStored = state.getProductionState().getStoredLeather() > 0L
				|| state.getProductionState().getStoredWool() > 0L;
		// collectFits is true when at least one good has stock and room, so one full slot type
		// alone does not block collection.
		boolean collectFits = (leatherInventoryCapacity > 0 && state.getProductionState().getStoredLeather() > 0L)
				|| (woolInventoryCapacity > 0 && state.getProductionState().getStoredWool() > 0L);
		// A buffer at or above capacity blocks deposits even when the player carries more.
		boolean wheatBufferFull = state.getProductionState().getUncommittedWheat() >= stats.getWheatCapacity();
		boolean hasWithdrawable = state.getProductionState().getUncommittedWheat() > 0L;
		boolean withdrawFits = wheatInventoryCapacity > 0;
		payload.func_74757_a("can_manage", canManage);
		payload.func_74757_a("is_pasture_admin", administrator);
		payload.func_74757_a("can_admin_assign", canAdminAssign);
		// Reasons are checked in a fixed priority order, so the player sees the first failed
		// requirement, for example missing permission before a missing session.
		payload.func_74778_a("admin_assignment_disabled_reason",
				adminAssignmentDisabledReason(state, administrator, authenticatedManagement,
						villageDirectoryAvailable, raidProtected, unsettledUpgrade));
		payload.func_74778_a("village_options", villageOptionsWire());
		payload.func_74757_a("can_upgrade", canManage && upgrade != null
				&& playerWheat >= upgrade.getWheat());
		payload.func_74757_a("can_select_species", canManage);
		payload.func_74757_a("can_collect", canManage && collectFits);
		payload.func_74757_a("can_deposit", canManage && playerWheat > 0 && !wheatBufferFull);
		payload.func_74757_a("can_withdraw", canManage && hasWithdrawable && withdrawFits);
		// Locking is reported before ownership, so an owner still sees the lock message during
		// capture or vulnerability.
		payload.func_74778_a("management_disabled_reason",
				locked ? "Management is locked during capture or vulnerability."
						: owner ? "" : "You do not own this pasture.");
		payload.func_74778_a("upgrade_disabled_reason",
				upgrade == null ? "Tier IV is the maximum."
						: !canManage ? "Pasture management is unavailable."
								: playerWheat < upgrade.getWheat() ? "Not enough wheat." : "");
		payload.func_74778_a("species_disabled_reason",
				!canManage ? locked ? "Species switching is locked during capture or vulnerability."
						: "Only the pasture owner can switch livestock." : "");
		payload.func_74778_a("collect_disabled_reason",
				!canManage ? "Pasture management is unavailable."
						: !hasStored ? "There are no pasture goods to collect."
								: !collectFits ? "Your inventory is full." : "");
		payload.func_74778_a("deposit_disabled_reason",
				!canManage ? "Pasture management is unavailable."
						: wheatBufferFull ? "The wheat buffer is full."
								: playerWheat <= 0 ? "You have no wheat." : "");
		payload.func_74778_a("withdraw_disabled_reason",
				!canManage ? "Pasture management is unavailable."
						: !hasWithdrawable ? "There is no uncommitted wheat to withdraw."
								: !withdrawFits ? "Your inventory is full." : "");
		PastureRaidState raid = state.getRaidState();
		long now = player.field_70170_p.func_82737_E();
		payload.func_74778_a("raid_phase", raid.getPhase().name());
		payload.func_74772_a("capture_progress_ticks", raid.getCaptureProgressTicks());
		// Capture always needs 300 ticks, regardless of tier.
		payload.func_74772_a("capture_required_ticks", 300L);
		// Remaining times are clamped at zero so an already elapsed phase end never shows as
		// negative. Each phase timer reports zero outside its own phase.
		payload.func_74772_a("vulnerability_remaining_ticks", raid.getPhase() == PastureRaidPhase.VULNERABLE
				? Math.max(0L, raid.getPhaseEndsAtGameTick() - now) : 0L);
		payload.func_74772_a("recovery_remaining_ticks", raid.getPhase() == PastureRaidPhase.RECOVERING
				? Math.max(0L, raid.getPhaseEndsAtGameTick() - now) : 0L);
		payload.func_74772_a("protection_remaining_ticks",
				Math.max(0L, raid.getProtectionUntilGameTick() - now));
		PastureOperationalStatus status = PastureOperationalStatus.resolve(state);
		payload.func_74778_a("operational_state", status.name());
		payload.func_74778_a("production_paused_reason", pausedReason(status));
		return payload;
	}

	/**
	 * Maps each blocking operational status to a player-facing hint. Any status not listed,
	 * including normal running, yields an empty string.
	 */
	private static String pausedReason(PastureOperationalStatus status) {
		switch (status) {
		case SPECIES_REQUIRED: return "Choose cows or sheep to begin production.";
		case NO_WHEAT: return "Deposit wheat to resume production.";
		case STORAGE_FULL: return "All active output storage is full.";
		case RAID_PAUSED: return "Production is paused during the raid.";
		case RECOVERING: return "Production is paused during recovery.";
		default: return "";
		}
	}

	/**
	 * Returns the first unmet requirement for village assignment, or an empty string when none
	 * fails. The raid lock is re-read from state, whereas raidProtected is the caller's time-based
	 * check.
	 */
	private static String adminAssignmentDisabledReason(PastureDomainState state,
			boolean administrator, boolean authenticatedManagement,
			boolean villageDirectoryAvailable, boolean raidProtected,
			boolean unsettledUpgrade) {
		if (!administrator) {
			return "Creative mode and the pasture village assignment permission are required.";
		}
		if (!villageDirectoryAvailable) {
			return "LuckPerms village information is temporarily unavailable.";
		}
		if (state.getRaidState().getPhase().locksManagement()) {
			return "Village assignment is locked during capture or vulnerability.";
		}
		if (raidProtected) {
			return "Village assignment is locked during raid protection.";
		}
		if (!authenticatedManagement) {
			return "Tap the remapped inventory key at the pasture to open an admin session.";
		}
		if (unsettledUpgrade) {
			return "Finish reconciling the paid pasture upgrade before changing its village.";
		}
		return "";
	}

	/**
	 * Produces "NAME=Display" pairs joined by '|' from the LuckPerms village names. Names that do
	 * not parse to a known village are skipped, and with no valid names the result is an empty
	 * string.
	 */
	private static String villageOptionsWire() {
		StringBuilder options = new StringBuilder();
		for (String name : LuckPermsVillageIntegration.villageNames()) {
			VillageMissionTypes.VillageId village = VillageMissionTypes.VillageId.parse(name);
			if (village == null) {
				continue;
			}
			if (options.length() > 0) {
				options.append('|');
			}
			options.append(village.name()).append('=').append(village.displayName());
		}
		return options.toString();
	}

	/**
	 * Order matters: a debited upgrade is applied first, so the raid tick, production reconcile
	 * and operational notice all run against the committed tier and state. The snapshot is saved
	 * last, after those steps.
	 */
	private static void reconcileForAccess(ServerWorld world, PastureTileEntity tile) {
		reconcilePendingUpgrade(world, tile);
		long now = world.func_82737_E();
		tickRaid(world, tile, now);
		PastureProductionEngine.reconcile(tile.state(), now);
		updateOperationalNotice(world, tile);
		tile.markStateChanged(false);
		persistIndexSnapshot(world, tile);
	}

	/**
	 * Silently does nothing for a missing world, a missing tile, a missing id or an uninitialized
	 * tile.
	 */
	private static void persistIndexSnapshot(ServerWorld world, PastureTileEntity tile) {
		if (world == null || tile == null || tile.getPastureId() == null || !tile.isInitialized()) {
			return;
		}
		// Skip encoding and saving when the stored snapshot is already current.
		if (tile.isIndexSnapshotCurrent()) {
			return;
		}
		// The tile is marked persisted only when updateSnapshot reports true. Encoding or save
		// failures are swallowed, so the snapshot stays stale and is retried on the next access.
		try {
			if (PastureWorldData.get(world).updateSnapshot(tile.getPastureId(), tile.getReceiverId(),
					PastureStateCodec.encode(tile.state()))) {
				tile.recordIndexSnapshotPersisted();
			}
		} catch (IOException | RuntimeException ignored) {
		}
	}

	/**
	 * Idempotent upgrade with three stages. The receipt key is the pasture id plus the current
	 * tier epoch, so retries at the same epoch reuse one receipt instead of charging twice. The
	 * player is debited once, guarded by a per-player marker. The new state is then committed
	 * through a compare-and-set on the tile.
	 */
	private static ActionOutcome performUpgrade(ServerPlayerEntity player, PastureTileEntity tile,
			PastureDomainState source) {
		if (!source.getTier().hasNextTier()) {
			return ActionOutcome.noOp("The pasture is already Tier IV.");
		}
		ServerWorld world = (ServerWorld) player.field_70170_p;
		PastureWorldData data = PastureWorldData.get(world);
		String key = PastureWorldData.upgradeReceiptKey(source.getPastureId(),
				source.getTierEpoch());
		// The cost is fixed at preparation and stored in the receipt. Later attempts must match it
		// exactly, or upgradeReceiptMatches rejects the receipt.
		int cost = PastureBalance.requireUpgradeCost(source.getTier()).getWheat();
		CompoundNBT receipt = data.receipt(key);
		// The replacement is computed from a copy, so the tile's live state is untouched until
		// commitDomainState succeeds.
		PastureDomainState replacement = source.copy();
		replacement.upgradeToNextTier();
		// The wheat check happens before any receipt is written, so a player without enough wheat
		// leaves no prepared receipt behind.
		if (receipt == null) {
			if (countItem(player, Items.field_151015_O) < cost) {
				return ActionOutcome.noOp("You need " + cost + " wheat for this upgrade.");
			}
			receipt = PastureReceiptValidator.stamp(new CompoundNBT(), "upgrade");
			receipt.func_186854_a("Pasture", source.getPastureId());
			receipt.func_186854_a("Player", player.func_110124_au());
			receipt.func_74772_a("SourceEpoch", source.getTierEpoch());
			receipt.func_74768_a("SourceTier", source.getTier().getLevel());
			receipt.func_74768_a("TargetTier", replacement.getTier().getLevel());
			receipt.func_74772_a("TargetEpoch", replacement.getTierEpoch());
			receipt.func_74768_a("WheatCost", cost);
			receipt.func_74778_a("Status", "prepared");
			try {
				// The full upgraded state is stored so reconcilePendingUpgrade can apply it later
				// without recomputing it.
				receipt.func_74773_a("ResultState", PastureStateCodec.encode(replacement));
			} catch (IOException exception) {
				return ActionOutcome.rejected("The pasture upgrade could not be prepared.");
			}
			data.putReceipt(key, receipt);
			world.func_217481_x().func_212775_b();
		} else if (!upgradeReceiptMatches(receipt, source, player.func_110124_au(), cost)) {
			return ActionOutcome.rejected("The pasture upgrade receipt is inconsistent and was rejected.");
		}

		String status = receipt.func_74779_i("Status");
		// Debit markers live in the player's persistent data under the receipt key. They cover a
		// crash after wheat is removed but before the receipt is saved as debited; in that case
		// the next attempt skips the removal.
		CompoundNBT debitMarkers = player.getPersistentData()
				.func_74775_l("IceeRamenPastureUpgradeDebits");
		boolean debitRecorded = debitMarkers.func_74767_n(key);
		if ("prepared".equals(status) && !debitRecorded) {
			// Inventory is checked again, because a receipt found in the "prepared" state may have
			// been written by an earlier attempt that never debited.
			if (countItem(player, Items.field_151015_O) < cost) {
				return ActionOutcome.noOp("You need " + cost + " wheat for this upgrade.");
			}
			if (!removeItem(player, Items.field_151015_O, cost)) {
				return ActionOutcome.rejected("The wheat upgrade payment could not be committed.");
			}
			debitMarkers.func_74757_a(key, true);
			// The marker compound is written back under its key so the debit flag is kept with the
			// player's data.
			player.getPersistentData().func_218657_a("IceeRamenPastureUpgradeDebits", debitMarkers);
			if (player.func_184102_h() != null) {
				player.func_184102_h().func_184103_al().func_72389_g();
			}
			debitRecorded = true;
		}
		// Runs both after a fresh debit and when a marker from an earlier attempt exists, moving
		// the receipt forward without charging again.
		if ("prepared".equals(status) && debitRecorded) {
			receipt.func_74778_a("Status", "debited");
			data.putReceipt(key, receipt);
			world.func_217481_x().func_212775_b();
			status = "debited";
		}

		// An already applied receipt is a no-op only when the current epoch equals its
		// TargetEpoch; any other epoch is rejected.
		if ("applied".equals(status)) {
			return source.getTierEpoch() == receipt.func_74763_f("TargetEpoch")
					? ActionOutcome.noOp("This pasture upgrade was already applied.")
					: ActionOutcome.rejected("The pasture upgrade was already settled for another tier generation.");
		}

		// If commitDomainState fails, for example because the tile state no longer equals source,
		// the receipt stays "debited". reconcilePendingUpgrade can then finish it on a later
		// access.
		if ("debited".equals(status)
				&& tile.commitDomainState(source, replacement)) {
			persistIndexSnapshot(world, tile);
			world.func_217481_x().func_212775_b();
			receipt.func_74778_a("Status", "applied");
			data.putReceipt(key, receipt);
			world.func_217481_x().func_212775_b();
			// The debit marker is cleared only once the receipt reads "applied", so the marker
			// lives exactly as long as the debit is unsettled.
			debitMarkers.func_82580_o(key);
			player.getPersistentData().func_218657_a("IceeRamenPastureUpgradeDebits", debitMarkers);
			return ActionOutcome.success(cost,
					"Pasture upgraded to Tier " + replacement.getTier().getDisplayNumber() + ".");
		}
		return ActionOutcome.rejected("The pasture upgrade could not be committed.");
	}

	/**
	 * Every identifying field must agree with the live state. The receipt must belong to this
	 * pasture and player, the epochs must be source and source+1, and the tiers must be current
	 * and next. The cost must match, ResultState must carry NBT tag type 7 (byte array), and
	 * Status must be one of the three known stages.
	 */
	private static boolean upgradeReceiptMatches(CompoundNBT receipt,
			PastureDomainState source, UUID playerId, int cost) {
		return receipt != null && "upgrade".equals(receipt.func_74779_i("Type"))
				&& receipt.func_186855_b("Pasture")
				&& source.getPastureId().equals(receipt.func_186857_a("Pasture"))
				&& receipt.func_186855_b("Player") && playerId.equals(receipt.func_186857_a("Player"))
				&& receipt.func_74763_f("SourceEpoch") == source.getTierEpoch()
				&& receipt.func_74762_e("SourceTier") == source.getTier().getLevel()
				&& receipt.func_74762_e("TargetTier") == source.getTier().nextTier().getLevel()
				&& receipt.func_74763_f("TargetEpoch") == source.getTierEpoch() + 1L
				&& receipt.func_74762_e("WheatCost") == cost
				&& receipt.func_150297_b("ResultState", 7)
				&& ("prepared".equals(receipt.func_74779_i("Status"))
					|| "debited".equals(receipt.func_74779_i("Status"))
					|| "applied".equals(receipt.func_74779_i("Status")));
	}

	/**
	 * Finishes upgrades whose wheat was taken but whose state was not yet committed. Only
	 * "debited" receipts are considered, and failures on one receipt are swallowed so the others
	 * are still processed.
	 */
	private static void reconcilePendingUpgrade(ServerWorld world, PastureTileEntity tile) {
		if (world == null || tile == null || !tile.isInitialized()) {
			return;
		}
		PastureWorldData data = PastureWorldData.get(world);
		for (Map.Entry<String, CompoundNBT> row : data.receiptsForPasture(
				tile.getPastureId(), "upgrade").entrySet()) {
			CompoundNBT receipt = row.getValue();
			if (!"debited".equals(receipt.func_74779_i("Status"))) {
				continue;
			}
			try {
				PastureDomainState current = tile.state();
				PastureDomainState replacement =
						PastureStateCodec.decode(receipt.func_74770_j("ResultState"));
				// A stored result with a different pasture or owner is skipped, for example after
				// the owner changed, so it never overwrites the current state.
				if (!current.getPastureId().equals(replacement.getPastureId())
						|| !current.getOwnerId().equals(replacement.getOwnerId())) {
					continue;
				}
				long sourceEpoch = receipt.func_74763_f("SourceEpoch");
				PastureTier sourceTier = PastureTier.fromLevel(receipt.func_74762_e("SourceTier"));
				// If the tile is already at the target epoch and tier, only the receipt status is
				// advanced. For example, with a SourceEpoch of 5 and a current epoch of 6, it is
				// marked applied without committing again.
				if (current.getTierEpoch() == receipt.func_74763_f("TargetEpoch")
						&& current.getTier() == replacement.getTier()) {
					receipt.func_74778_a("Status", "applied");
					data.putReceipt(row.getKey(), receipt);
					world.func_217481_x().func_212775_b();
				} else if (current.getTierEpoch() == sourceEpoch
						&& current.getTier() == sourceTier
						&& sourceTier.hasNextTier()
						&& replacement.getTier() == sourceTier.nextTier()
						&& replacement.getTierEpoch() == sourceEpoch + 1L
						&& tile.commitDomainState(current, replacement)) {
					persistIndexSnapshot(world, tile);
					receipt.func_74778_a("Status", "applied");
					data.putReceipt(row.getKey(), receipt);
					world.func_217481_x().func_212775_b();
					tile.markStateChanged(true);
				}
			} catch (IOException | RuntimeException ignored) {
			}
		}
	}

	/**
	 * Result of an action. Only success carries an accepted amount and reports mutated as true;
	 * noOp and rejected both carry zero and false.
	 */
	private static final class ActionOutcome {
		private final PastureNetwork.ActionResultStatus status;
		private final long acceptedAmount;
		private final String message;
		private final boolean mutated;

		private ActionOutcome(PastureNetwork.ActionResultStatus status, long amount,
				String message, boolean mutated) {
			this.status = status;
			this.acceptedAmount = amount;
			this.message = message;
			this.mutated = mutated;
		}

		private static ActionOutcome success(long amount, String message) {
			return new ActionOutcome(PastureNetwork.ActionResultStatus.SUCCESS, amount, message, true);
		}

		private static ActionOutcome noOp(String message) {
			return new ActionOutcome(PastureNetwork.ActionResultStatus.NO_OP, 0L, message, false);
		}

		private static ActionOutcome rejected(String message) {
			return new ActionOutcome(PastureNetwork.ActionResultStatus.REJECTED, 0L, message, false);
		}
	}
}
