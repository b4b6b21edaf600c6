package net.mcreator.iceeramen.systems.pasture;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;
import net.mcreator.iceeramen.systems.facilities.MiningFacilityVillageAccess;
import net.mcreator.iceeramen.systems.integration.LuckPermsVillageIntegration;
import net.mcreator.iceeramen.systems.structures.StructureLifecycleAudit;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionTypes;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.Items;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.world.server.ServerWorld;

public final class PastureService {

	private static final Map<UUID, InteractionSession> SESSIONS = new HashMap<>();
	private static final Map<UUID, ManagementSession> MANAGEMENT_SESSIONS = new HashMap<>();

	/**
	 * Only success marks the outcome as mutated. No-op and rejected outcomes always carry an
	 * amount of 0.
	 */
	private static final class ActionOutcome {
		private final PastureNetwork.ActionResultStatus status;
		private final long acceptedAmount;
		private final String message;
		private final boolean mutated;
		private ActionOutcome(PastureNetwork.ActionResultStatus status, long acceptedAmount, String message, boolean mutated) {
			this.status = status;
			this.acceptedAmount = acceptedAmount;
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

	private static ActionOutcome performAction(
		ServerPlayerEntity player, PastureTileEntity source,
		PastureNetwork.FacilityAction action, String actionArgument
	) {
		PastureDomainState state = source.state();
		if (state.locksManagement()) {
			return ActionOutcome.rejected(state.isAutoReconstructing()
				? "The destroyed pasture is awaiting automatic repair."
				: state.isResolvedTierOneDestruction()
				? "The destroyed pasture is awaiting removal."
				: "Pasture management is locked during capture or vulnerability.");
		}
		// Paid actions are refused while a hostile capture session is open on this pasture. Free
		// actions are still allowed.
		if ((action == PastureNetwork.FacilityAction.UPGRADE || action == PastureNetwork.FacilityAction.UPGRADE_GUARDS || action == PastureNetwork.FacilityAction.HIRE_BOSS)
			&& hasActiveHostileSession(state.getPastureId())) {
			return ActionOutcome.rejected("Paid pasture upgrades are locked while a hostile capture session is active.");
		}
		try {
			switch (action) {
				case SELECT_COW:
				case SELECT_SHEEP: {
					PastureSpecies species = action == PastureNetwork.FacilityAction.SELECT_COW
						? PastureSpecies.COW
						: PastureSpecies.SHEEP;
					if (state.getPrimarySpecies() == species) {
						return ActionOutcome.noOp(species == PastureSpecies.COW
							? "Cows are already selected."
							: "Sheep are already selected.");
					}
					state.selectPrimarySpecies(species);
					return ActionOutcome.success(1L, species == PastureSpecies.COW
						? "Pasture switched to cows."
						: "Pasture switched to sheep.");
				}
				case DEPOSIT_ONE:
				case DEPOSIT_ALL: {
					int available = countItem(player, Items.field_151015_O);
					if (available <= 0) {
						return ActionOutcome.noOp("You have no wheat to deposit.");
					}
					// DEPOSIT_ONE asks for 1 and DEPOSIT_ALL asks for the full held count. The
					// engine may accept fewer, for example 64 held with 10 free buffer slots, so
					// only the accepted amount is removed.
					int requested = action == PastureNetwork.FacilityAction.DEPOSIT_ONE
						? 1
						: available;
					// Deposits run against a copy so the live state is untouched until the commit.
					// The commit takes the state read here as its expected value, and any failure
					// to remove the items or to commit rejects the whole deposit.
					PastureDomainState candidate = state.copy();
					int accepted = PastureProductionEngine.depositWheat(candidate, requested);
					if (accepted <= 0) {
						return ActionOutcome.noOp("The pasture wheat buffer is full.");
					}
					if (!removeItem(player, Items.field_151015_O, accepted)
						|| !source.commitDomainState(state, candidate)) {
						return ActionOutcome.rejected("The wheat deposit could not be committed.");
					}
					return ActionOutcome.success(accepted, "Wheat deposited.");
				}
				case WITHDRAW: {
					int requested = state.getProductionState().getUncommittedWheat();
					// Withdrawal is capped by the player's free room for the item. The engine may
					// hand out fewer than accepted, so only the returned count is inserted and
					// reported.
					int accepted = Math.min(requested, freeCapacity(player, Items.field_151015_O));
					if (accepted <= 0) {
						return ActionOutcome.noOp(requested <= 0
							? "There is no uncommitted wheat to withdraw."
							: "Your inventory is full.");
					}
					int withdrawn = PastureProductionEngine.withdrawUncommittedWheat(state, accepted);
					insertItem(player, Items.field_151015_O, withdrawn);
					return ActionOutcome.success(withdrawn, "Wheat withdrawn.");
				}
				case COLLECT: {
					long collected = collectAll(player, state);
					return collected > 0L
						? ActionOutcome.success(collected, "Pasture goods collected.")
						: ActionOutcome.noOp("There are no pasture goods you can carry.");
				}
				case UPGRADE:
					return performUpgrade(player, source, state);
				case UPGRADE_GUARDS:
					return performGuardUpgrade(player, source, state);
				case HIRE_BOSS:
					return performBossHire(player, source, state, actionArgument);
				case ASSIGN_VILLAGE:
					return reassignVillageOwner(player, source, actionArgument);
				case UNASSIGN_VILLAGE:
					return reassignVillageOwner(player, source, null);
				default:
					return ActionOutcome.rejected("Unsupported pasture action.");
			}
		} catch (RuntimeException ignored) {
			return ActionOutcome.rejected("The pasture action could not be completed.");
		}
	}

	private static ActionOutcome reassignVillageOwner(
		ServerPlayerEntity administrator, PastureTileEntity source,
		@Nullable String requestedVillageName
	) {
		if (administrator == null || source == null || !source.isInitialized()
			|| !(administrator.field_70170_p instanceof ServerWorld)
			|| !MiningFacilityVillageAccess.canAssignVillage(administrator)) {
			return ActionOutcome.rejected("Creative mode and the pasture village assignment permission are required.");
		}
		ServerWorld world = (ServerWorld) administrator.field_70170_p;
		PastureWorldData data = PastureWorldData.get(world);
		PastureDomainState current = source.state();
		current.getRaidState();
		if (data.isQuarantined()) {
			return ActionOutcome.rejected("Pasture data is read-only.");
		}
		if (!MiningFacilityVillageAccess.canResolveVillage(administrator)) {
			return ActionOutcome.rejected("LuckPerms village information is temporarily unavailable.");
		}
		if (current.locksManagement()) {
			return ActionOutcome.rejected("Village assignment is locked during capture or vulnerability.");
		}
		if (current.isProtectedAt(world.func_82737_E())) {
			return ActionOutcome.rejected("Village assignment is locked during raid protection.");
		}
		if (hasUnsettledUpgrade(data, current)) {
			return ActionOutcome.rejected(
				"Finish reconciling the paid pasture transaction before changing its village."
			);
		}

		final String targetOwnerId;
		final String targetName;
		// A null or blank name falls back to the placer's personal ownership.
		if (requestedVillageName == null || requestedVillageName.trim().isEmpty()) {
			targetOwnerId = PastureOwnership.forPlacer(null, current.getPlacerId());
			targetName = "Personal / Unassigned";
		} else {
			String canonicalVillage = LuckPermsVillageIntegration.canonicalVillageName(
				requestedVillageName
			);
			VillageMissionTypes.VillageId targetVillage = VillageMissionTypes.VillageId.parse(
				canonicalVillage
			);
			// An empty canonical name or an unparseable village is rejected before any owner id is
			// built.
			if (canonicalVillage.isEmpty() || targetVillage == null) {
				return ActionOutcome.rejected(
					"That village is not available for pasture assignment."
				);
			}
			targetOwnerId = targetVillage.name();
			targetName = targetVillage.displayName() + " Village";
		}
		// Reassigning to the current owner is a no-op, so it writes nothing and closes no
		// sessions.
		if (targetOwnerId.equals(current.getOwnerId())) {
			return ActionOutcome.noOp("This pasture already belongs to " + targetName + ".");
		}

		final PastureDomainState replacement;
		final byte[] beforeImage;
		final byte[] afterImage;
		// Both encoded images and the replacement are built before the index is touched. A failure
		// to prepare them therefore leaves nothing changed.
		try {
			replacement = current.withOwnerIdentity(targetOwnerId);
			beforeImage = PastureStateCodec.encode(current);
			afterImage = PastureStateCodec.encode(replacement);
		} catch (IOException | RuntimeException exception) {
			return ActionOutcome.rejected("The pasture assignment could not be prepared safely.");
		}

		// This is a compare-and-swap from the current owner to the target. It fails if the target
		// already holds an active pasture or the stored owner no longer matches.
		if (!data.reassignOwner(current.getPastureId(), current.getOwnerId(), targetOwnerId, afterImage)) {
			return ActionOutcome.rejected(targetName + " already has an active pasture, or the pasture changed while assigning it.");
		}
		// The owner index is made durable before the tile's state changes. If that fails, the
		// index is restored with the before image and persisted again. If the rollback also fails,
		// the exception thrown here reaches the catch in performAction and is reported as a
		// rejection.
		if (!persistAndVerifyPastureData(world, data, "owner_reassignment_prepared")) {
			// Restore the previous owner in the index before reporting the failure.
			if (!data.reassignOwner(current.getPastureId(), targetOwnerId, current.getOwnerId(), beforeImage)
				|| !persistAndVerifyPastureData(world, data, "owner_reassignment_rollback")) {
				throw new IllegalStateException("Pasture assignment durability failed and could not be rolled back.");
			}
			return ActionOutcome.rejected(
				"The pasture assignment could not be made durable."
			);
		}
		// By this point the index is durable. If the tile rejects the swap because its state moved
		// on, the index must be put back to the previous owner and persisted, or it would disagree
		// with the tile.
		if (!source.commitOwnerReassignment(current, replacement)) {
			if (!data.reassignOwner(current.getPastureId(), targetOwnerId, current.getOwnerId(), beforeImage)) {
				throw new IllegalStateException("Pasture assignment failed after its durable index committed.");
			}
			if (!persistAndVerifyPastureData(world, data, "owner_reassignment_commit_rollback")) {
				throw new IllegalStateException("Pasture assignment rollback could not be made durable.");
			}
			return ActionOutcome.rejected(
				"The pasture changed while its village assignment was committing."
			);
		}

		UUID pastureId = current.getPastureId();
		PastureWorldData.PastureIndexEntry assignedEntry = data.get(pastureId);
		if (assignedEntry != null) {
			auditPasture(
				world, StructureLifecycleAudit.Event.OWNERSHIP_CHANGED,
				"administrator_assignment", assignedEntry, administrator,
				Boolean.TRUE, Boolean.FALSE,
				"previousOwner=" + current.getOwnerId() + " newOwner=" + targetOwnerId
			);
		}
		UUID administratorId = administrator.func_110124_au();
		invalidateSessionsAfterOwnerChange(world, pastureId, administratorId);
		return ActionOutcome.success(0L, "Pasture assigned to " + targetName + ".");
	}

	private static void invalidateSessionsAfterOwnerChange(
		ServerWorld world, UUID pastureId, UUID administratorId
	) {
		// The loop walks a snapshot so entries can be removed during it. The identity check skips
		// an entry that was replaced or already removed in the meantime.
		for (Map.Entry<UUID, InteractionSession> entry : new ArrayList<>(SESSIONS.entrySet())) {
			InteractionSession session = entry.getValue();
			if (!pastureId.equals(session.pastureId)
				|| removeInteractionSession(entry.getKey()) != session) {
				continue;
			}
			ServerPlayerEntity player = world.func_73046_m().func_184103_al()
				.func_177451_a(entry.getKey());
			if (player != null) {
				sendInactiveSession(player, pastureId, session.sequence,
					"The pasture ownership changed; interact again.");
			}
		}
		// The assigning administrator keeps their management screen, but every other viewer of
		// this pasture is closed. All interaction sessions on the pasture are dropped, the
		// administrator's included.
		for (Map.Entry<UUID, ManagementSession> entry : new ArrayList<>(MANAGEMENT_SESSIONS.entrySet())) {
			ManagementSession session = entry.getValue();
			if (!pastureId.equals(session.pastureId) || entry.getKey().equals(administratorId)
				|| MANAGEMENT_SESSIONS.remove(entry.getKey()) != session) {
				continue;
			}
			ServerPlayerEntity player = world.func_73046_m().func_184103_al()
				.func_177451_a(entry.getKey());
			if (player != null) {
				sendManagementClosed(player, session, "The pasture ownership changed; reopen its management screen.");
			}
		}
	}

	private static boolean isAdministratorAction(PastureNetwork.FacilityAction action) {
		return action == PastureNetwork.FacilityAction.ASSIGN_VILLAGE
			|| action == PastureNetwork.FacilityAction.UNASSIGN_VILLAGE;
	}

	/**
	 * Missing data or state counts as unsettled, as does any receipt that fails validation. Only
	 * upgrade, guard and boss receipts that are not yet terminal block reassignment.
	 */
	private static boolean hasUnsettledUpgrade(PastureWorldData data, PastureDomainState state) {
		if (data == null || state == null) {
			return true;
		}
		for (Map.Entry<String, CompoundNBT> entry : data.receiptsForPasture(state.getPastureId(), null).entrySet()) {
			CompoundNBT receipt = entry.getValue();
			if (!PastureReceiptValidator.isValid(entry.getKey(), receipt)) {
				return true;
			}
			String type = receipt.func_74779_i("Type");
			if (("upgrade".equals(type) || "guard_upgrade".equals(type) || "boss_contract".equals(type)) && !isTerminalPurchaseReceipt(receipt)) {
				return true;
			}
		}
		return false;
	}
}
