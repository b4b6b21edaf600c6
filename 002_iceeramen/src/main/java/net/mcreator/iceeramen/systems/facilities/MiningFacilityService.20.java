package net.mcreator.iceeramen.systems.facilities;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;
import net.mcreator.iceeramen.systems.integration.LuckPermsVillageIntegration;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionTypes;
import net.minecraft.block.Block;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

public final class MiningFacilityService {
	/**
	 * Process lifetime only. A facility id is added each time its index snapshot is stored
	 * successfully.
	 */
	private static final Set<UUID> INDEX_RECONCILED_THIS_PROCESS = new HashSet<>();

	/**
	 * An id is removed from this set once its snapshot is stored successfully.
	 */
	private static final Set<UUID> INDEX_RECONCILIATION_FAILURES_AUDITED = new HashSet<>();

	/**
	 * True only when hitPos is in this tile's footprint and the block there belongs to this
	 * facility. On the server the world index decides ownership. On the client only loaded roots
	 * can be consulted.
	 */
	private static boolean isFacilityStructureHit(World world, MiningFacilityTileEntity tile, BlockPos hitPos) {
		if (world == null || tile == null || hitPos == null || tile.getResource() == null
				|| tile.getFacilityId() == null || !MiningFacilityFootprint.contains(
						tile.getResource().getSerializedName(), tile.func_174877_v(), tile.getFacing(), hitPos)) {
			return false;
		}

		Block block = world.func_180495_p(hitPos).func_177230_c();
		if (hitPos.equals(tile.func_174877_v())) {
			if (MiningFacilityContent.resourceOf(block) != tile.getResource())
				return false;
			// Outside a server world there is no index, so a root block of the matching resource
			// is accepted.
			if (!(world instanceof ServerWorld))
				return true;
			MiningFacilityWorldData.FacilityIndexEntry root =
					MiningFacilityWorldData.get((ServerWorld) world).findExactActiveRoot(hitPos);
			return root != null && tile.getFacilityId().equals(root.facilityId);
		}

		if (block != MiningFacilityContent.FACILITY_PART_BLOCK)
			return false;
		if (world instanceof ServerWorld) {
			MiningFacilityWorldData.FacilityIndexEntry owner =
					MiningFacilityWorldData.get((ServerWorld) world).findUniqueActiveAt(hitPos);
			return owner != null && tile.getFacilityId().equals(owner.facilityId);
		}

		// Client side: the hit part belongs to this tile only if no other loaded root claims it.
		MiningFacilityTileEntity owner = null;
		for (MiningFacilityTileEntity candidate : loadedFacilityRootsNear(world, hitPos)) {
			if (!candidate.isInitialized() || candidate.isQuarantined() || candidate.getFacilityId() == null
					|| candidate.getResource() == null || !MiningFacilityFootprint
							.contains(candidate.getResource().getSerializedName(), candidate.func_174877_v(),
									candidate.getFacing(), hitPos)) {
				continue;
			}
			// Two different facilities claiming the same part make ownership ambiguous, so the hit
			// is rejected. The same facility id seen twice is not a conflict.
			if (owner != null && !owner.getFacilityId().equals(candidate.getFacilityId()))
				return false;
			owner = candidate;
		}
		return owner != null && tile.getFacilityId().equals(owner.getFacilityId());
	}

	private enum FacilityRemovalResult {
		REJECTED(false, false),
		COMMITTED(true, false),
		COMMITTED_PERSISTENCE_DEFERRED(true, true);

		private final boolean committed;

		private final boolean persistenceDeferred;

		FacilityRemovalResult(boolean committed, boolean persistenceDeferred) {
			this.committed = committed;
			this.persistenceDeferred = persistenceDeferred;
		}
	}

	private static final class StructureRemovalResult {
		private final boolean complete;

		private final boolean mutated;

		private StructureRemovalResult(boolean complete, boolean mutated) {
			this.complete = complete;
			this.mutated = mutated;
		}

		private static StructureRemovalResult complete(boolean mutated) {
			return new StructureRemovalResult(true, mutated);
		}
	}

	private static final class OperationalAlertState {
		private MiningFacilityOperationalStatus status;

		private boolean low;

		private boolean awaitingResume;
	}

	private static final class InteractionSession {
		private final UUID playerId;

		private final UUID facilityId;

		private final BlockPos rootPos;

		private final int sequence;

		@SuppressWarnings("unused")
		private final long startTick;

		private long lastHeartbeatTick;

		private long lastValidationTick;

		private long nextKeepaliveAllowedTick;

		private InteractionMode mode;

		private VillageMissionTypes.VillageId village;

		private final long expectedInteractionRevision;

		@SuppressWarnings("unused")
		private boolean completed;

		private InteractionSession(UUID playerId, UUID facilityId, BlockPos rootPos, int sequence, long startTick,
				InteractionMode mode, VillageMissionTypes.VillageId village, long interactionRevision) {
			this.playerId = playerId;
			this.facilityId = facilityId;
			this.rootPos = rootPos.func_185334_h();
			this.sequence = sequence;
			this.startTick = startTick;
			this.lastHeartbeatTick = startTick;
			this.lastValidationTick = startTick;
			// Keepalives are refused for the first 5 ticks.
			this.nextKeepaliveAllowedTick = startTick + 5L;
			this.mode = mode;
			this.village = village;
			this.expectedInteractionRevision = interactionRevision;
		}

		/**
		 * Sequence distinguishes successive sessions on the same facility and root.
		 */
		private boolean matches(UUID id, BlockPos root, int sequence) {
			return this.facilityId.equals(id) && this.rootPos.equals(root) && this.sequence == sequence;
		}
	}

	private static final class ManagementSession {
		private final UUID managementSessionId;

		private final UUID facilityId;

		private final BlockPos rootPos;

		private final String dimensionId;

		private final long createdAtTick;

		private final long expiresAtTick;

		private final long generation;

		private long snapshotRevision;

		private int lastRequestNonce;

		private long lastActionTick;

		private long lastValidationTick;

		private ManagementSession(UUID managementSessionId, UUID facilityId, BlockPos rootPos, String dimensionId,
				long createdAtTick, long expiresAtTick, long snapshotRevision, long generation) {
			this.managementSessionId = managementSessionId;
			this.facilityId = facilityId;
			this.rootPos = rootPos.func_185334_h();
			this.dimensionId = dimensionId;
			this.createdAtTick = createdAtTick;
			this.expiresAtTick = expiresAtTick;
			this.generation = generation;
			this.snapshotRevision = snapshotRevision;
			// Backdated by exactly the action gap, so canActAt(createdAtTick) is true: 4 - 0 >= 4.
			this.lastActionTick = createdAtTick - 4L;
			this.lastValidationTick = createdAtTick;
		}

		private boolean matches(UUID facilityId, BlockPos rootPos, String dimensionId, UUID managementSessionId) {
			return matchesFacility(facilityId, rootPos) && this.dimensionId.equals(dimensionId)
					&& this.managementSessionId.equals(managementSessionId);
		}

		private boolean matchesFacility(UUID facilityId, BlockPos rootPos) {
			return this.facilityId.equals(facilityId) && this.rootPos.equals(rootPos);
		}

		/**
		 * Valid only within [createdAtTick, expiresAtTick], both inclusive. A clock that reads
		 * earlier than creation also counts as expired.
		 */
		private boolean isExpired(long now) {
			return now < this.createdAtTick || now > this.expiresAtTick;
		}

		/**
		 * A validation at tick 100 stays fresh for ticks 100 to 104 and is stale from tick 105.
		 */
		private boolean isValidationFresh(long now) {
			return now >= this.lastValidationTick
					&& now - this.lastValidationTick < 5L;
		}

		/**
		 * Nonces must strictly increase from 0, so the first accepted nonce is at least 1. A
		 * rejected nonce leaves the stored value unchanged. After 1,000,000,000 is accepted, no
		 * further request can pass.
		 */
		private boolean acceptRequestNonce(int requestNonce) {
			if (requestNonce <= this.lastRequestNonce || requestNonce > 1_000_000_000)
				return false;
			this.lastRequestNonce = requestNonce;
			return true;
		}

		/**
		 * At least 4 ticks between actions. A clock earlier than the last action is refused rather
		 * than treated as a large gap.
		 */
		private boolean canActAt(long now) {
			return now >= this.lastActionTick
					&& now - this.lastActionTick >= 4L;
		}

		private void recordAction(long now) {
			this.lastActionTick = now;
		}
	}

	private static final class ActionOutcome {
		private final MiningFacilityNetwork.ActionResultStatus status;

		private final long acceptedAmount;

		private final String message;

		private final boolean mutated;

		private final boolean terminalSession;

		private ActionOutcome(MiningFacilityNetwork.ActionResultStatus status, long acceptedAmount, String message,
				boolean mutated, boolean terminalSession) {
			this.status = status;
			this.acceptedAmount = acceptedAmount;
			this.message = safeText(message);
			this.mutated = mutated;
			this.terminalSession = terminalSession;
		}

		private static ActionOutcome success(String message, long acceptedAmount, boolean mutated) {
			// A negative accepted amount is reported as 0.
			return new ActionOutcome(MiningFacilityNetwork.ActionResultStatus.SUCCESS, Math.max(0L, acceptedAmount),
					message, mutated, false);
		}

		private static ActionOutcome noOp(String message) {
			return new ActionOutcome(MiningFacilityNetwork.ActionResultStatus.NO_OP, 0L, message, false, false);
		}

		private static ActionOutcome rejected(String message) {
			return new ActionOutcome(MiningFacilityNetwork.ActionResultStatus.REJECTED, 0L, message, false, false);
		}

		/**
		 * The transfer happened, yet this reports REJECTED with mutated false and ends the
		 * session. The accepted amount is still reported.
		 */
		private static ActionOutcome indexPersistenceRejected(long acceptedAmount) {
			return new ActionOutcome(MiningFacilityNetwork.ActionResultStatus.REJECTED,
					Math.max(0L, acceptedAmount),
					"The transfer was applied, but its recovery snapshot could not be confirmed. "
							+ "Reopen the facility before another transfer.",
					false, true);
		}

		/**
		 * Copy with every field kept except that the session is made terminal.
		 */
		private ActionOutcome terminal() {
			return new ActionOutcome(this.status, this.acceptedAmount, this.message, this.mutated, true);
		}
	}

	private static final class CollectionResult {
		private final String message;

		private final long amount;

		private final boolean mutated;

		private CollectionResult(String message, long amount, boolean mutated) {
			this.message = message;
			this.amount = amount;
			this.mutated = mutated;
		}

		private static CollectionResult collected(String message, long amount) {
			return new CollectionResult(message, Math.max(0L, amount), true);
		}

		private static CollectionResult denied(String message) {
			return new CollectionResult(message, 0L, false);
		}

		/**
		 * The collection happened, yet mutated is false. The amount is still reported.
		 */
		private static CollectionResult indexPersistenceRejected(long amount) {
			return new CollectionResult(
					"The collection was applied, but its recovery snapshot could not be confirmed. "
							+ "Reopen the facility before collecting again.",
					Math.max(0L, amount), false);
		}
	}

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
		 * Sentinel with an empty key and receipt. Test the conflict flag, not the key.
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

	private enum InteractionMode {
		FRIENDLY,
		ADMIN_PENDING,
		HOSTILE
	}

	/**
	 * Null becomes empty. Each '\n' becomes a space, the result is trimmed, then cut to at most
	 * 256 characters.
	 */
	private static String safeText(String text) {
		String safe = text == null ? "" : text.replace('\n', ' ').trim();
		return safe.length() <= 256 ? safe : safe.substring(0, 256);
	}

	private static boolean isEligibleManager(ServerPlayerEntity player) {
		return player != null && player.func_70089_S() && !player.func_175149_v();
	}

	/**
	 * Ceiling division, so any leftover work costs one more tick. With threshold 100 and 30 work
	 * per tick this is (100 + 29) / 30 = 4 ticks. Work per tick must be positive, or this divides
	 * by zero or goes negative.
	 */
	private static long effectiveProductionInterval(MiningFacilityResource resource,
			MiningFacilityBalance.TierStats stats) {
		long threshold = MiningFacilityBalance.productionWorkThreshold(resource);
		return (threshold + stats.getProductionWorkPerTick() - 1L)
				/ stats.getProductionWorkPerTick();
	}

	/**
	 * Checks run in priority order, and the first failing one is shown. An empty string means the
	 * action is available.
	 */
	private static String upgradeDisabledReason(MiningFacilityDomainState state, boolean canManage,
			@Nullable MiningFacilityBalance.UpgradeCost cost, boolean materialsAffordable, long ryo) {
		if (!state.isOperational())
			return "Repair this facility before upgrading it.";
		// The lock message takes precedence over the ownership message while the raid phase locks
		// management.
		if (!canManage)
			return state.getRaidState().getPhase().locksManagement()
					? "Management is locked during capture or vulnerability."
					: "Only the facility owner can manage this facility.";
		if (cost == null)
			return "Maximum tier reached.";
		if (!materialsAffordable)
			return "Missing required materials.";
		if (ryo < cost.getRyoCost())
			return "Insufficient Ryo.";
		return "";
	}

	private static String collectionDisabledReason(MiningFacilityDomainState state, boolean canManage,
			long inventoryCapacity) {
		if (!state.isOperational())
			return "The facility is awaiting repair.";
		if (!canManage)
			return state.getRaidState().getPhase().locksManagement()
					? "Collection is locked during a raid."
					: "An authenticated owner session is required.";
		if (state.getProductionState().getStoredOutput() <= 0L)
			return "The facility has no stored output.";
		if (inventoryCapacity <= 0L)
			return "Your inventory has no room for facility output.";
		return "";
	}

	private static String managementDisabledReason(MiningFacilityDomainState state, boolean member,
			boolean authenticatedManagement) {
		if (!member)
			return "Only the facility owner can manage this facility.";
		if (!state.isOperational())
			return "Facility operations are disabled until repair is completed.";
		if (state.getRaidState().getPhase().locksManagement())
			return "Management is locked during capture or vulnerability.";
		if (!authenticatedManagement)
			return "Tap the remapped inventory key at the facility to open a management session.";
		return "";
	}

	private static String adminAssignmentDisabledReason(MiningFacilityDomainState state, boolean administrator,
			boolean authenticatedManagement, boolean raidProtected, boolean unsettledUpgrade,
			boolean unsettledRepair, boolean unsettledDefense) {
		if (!administrator)
			return "Creative mode and the facility village assignment permission are required.";
		if (state.getRaidState().getPhase().locksManagement())
			return "Village assignment is locked during capture or vulnerability.";
		if (raidProtected)
			return "Village assignment is locked during raid protection.";
		if (!state.isOperational())
			return "Repair the facility before changing its village assignment.";
		if (!authenticatedManagement)
			return "Tap the remapped inventory key at the facility to open an admin session.";
		if (unsettledUpgrade)
			return "Finish reconciling the paid facility upgrade before changing its village.";
		if (unsettledRepair)
			return "Finish reconciling the paid facility repair before changing its village.";
		if (unsettledDefense)
			return "Finish reconciling the paid facility defense before changing its village.";
		return "";
	}

	/**
	 * Partial escrow states are reported before the material and Ryo shortfalls, so a player with
	 * secured Ryo or materials sees the reconciliation message first.
	 */
	private static String repairDisabledReason(MiningFacilityDomainState state, boolean authorizedRepairView,
			@Nullable RepairReceiptRef pending, boolean pendingForPlayer, boolean materialsCommitted,
			boolean ryoSecured, boolean materialsSatisfied, boolean ryoSatisfied) {
		if (!state.isAwaitingRepair())
			return "This facility is operational and does not require repair.";
		if (!authorizedRepairView)
			return "An authenticated owner, assigned-village, or administrator session is required.";
		if (pending != null && pending.conflict)
			return "Conflicting durable repair intents require administrator review.";
		if (pending != null && !pendingForPlayer)
			return "Another player's paid repair is still being reconciled.";
		if (ryoSecured && !materialsCommitted)
			return "Ryo is secured while the material escrow is being reconciled.";
		if (materialsCommitted && !ryoSatisfied)
			return "Repair materials are secured; the Ryo escrow is still pending.";
		if (!materialsSatisfied)
			return "Missing required repair materials.";
		if (!ryoSatisfied)
			return "Insufficient Ryo for this repair.";
		return "";
	}

	/**
	 * Wire format is NAME=Display joined by '|', with no trailing separator. Names that fail to
	 * parse are skipped, and the result is empty if none remain.
	 */
	private static String villageOptionsWire() {
		StringBuilder options = new StringBuilder();
		for (String name : LuckPermsVillageIntegration.villageNames()) {
			VillageMissionTypes.VillageId village = VillageMissionTypes.VillageId.parse(name);
			if (village == null)
				continue;
			if (options.length() > 0)
				options.append('|');
			options.append(village.name()).append('=').append(village.displayName());
		}
		return options.toString();
	}

	private static String upkeepRateText(long intervalTicks) {
		// 1,200 ticks per minute at 20 ticks per second. 2,400 ticks shows "2" and 1,800 ticks
		// shows "1.5".
		double minutes = intervalTicks / 1_200d;
		return "1 Chakra Ore / "
				+ (minutes == Math.rint(minutes)
						? Long.toString((long) minutes)
						: Double.toString(minutes))
				+ " operating minutes";
	}

	/**
	 * Any other id, including null, maps to chakra_ore.
	 */
	private static String materialWireKey(String itemId) {
		if ("minecraft:coal".equals(itemId))
			return "coal";
		if ("minecraft:iron_ingot".equals(itemId))
			return "iron_ingot";
		if ("minecraft:gold_ingot".equals(itemId))
			return "gold_ingot";
		return "chakra_ore";
	}

	private static String displayResource(MiningFacilityResource resource) {
		if (resource == null)
			return "Mining";
		return resource.getDisplayName() + " Mining";
	}

	private static String producedResourceName(@Nullable MiningFacilityResource resource) {
		return resource == null ? "facility resources" : resource.getOutputDisplayName();
	}

	private static String facilityLocation(MiningFacilityTileEntity tile) {
		if (tile == null)
			return "";
		BlockPos pos = tile.func_174877_v();
		return "X " + pos.func_177958_n() + "  Y " + pos.func_177956_o()
				+ "  Z " + pos.func_177952_p();
	}

	/**
	 * The session must belong to this player and match the tile's current interaction revision.
	 * Any revision change ends it.
	 */
	private static boolean validateInteractionSessionRelation(ServerPlayerEntity player,
			MiningFacilityTileEntity tile, InteractionSession session, long now) {
		if (player == null || tile == null || session == null
				|| !session.playerId.equals(player.func_110124_au())) {
			return false;
		}
		VillageMissionTypes.VillageId currentVillage = MiningFacilityVillageAccess.village(player);
		if (tile.getInteractionRevision() != session.expectedInteractionRevision)
			return false;

		MiningFacilityRaidPhase phase = tile.state().getRaidState().getPhase();
		if (session.mode == InteractionMode.FRIENDLY) {
			return MiningFacilityOwnership.isOwnedBy(player, tile.state()) && !phase.locksManagement();
		}
		if (session.mode == InteractionMode.ADMIN_PENDING) {
			return MiningFacilityVillageAccess.canAssignVillage(player) && !phase.locksManagement();
		}
		// Hostile mode requires the player's current village to equal the session's village and
		// differ from the owner's. The facility must be operational, not vulnerable or recovering,
		// free of unsettled upgrades and pending defense purchases, and not raid-protected at now.
		VillageMissionTypes.VillageId ownerVillage =
				MiningFacilityOwnership.village(tile.state().getOwnerVillageId());
		return currentVillage != null && currentVillage == session.village
				&& currentVillage != ownerVillage
				&& tile.state().isOperational()
				&& phase != MiningFacilityRaidPhase.VULNERABLE
				&& phase != MiningFacilityRaidPhase.RECOVERING
				&& !hasUnsettledUpgrade(MiningFacilityWorldData.get((ServerWorld) player.field_70170_p),
						tile.state())
				&& !hasAnyPendingDefensePurchase(MiningFacilityWorldData.get((ServerWorld) player.field_70170_p),
						tile.state().getFacilityId())
				&& !tile.state().getRaidState().isProtectedAt(now);
	}

	/**
	 * Stores the tile's state image in the world index. When the index rejects it and
	 * requireAcceptedOrIdentical is set, this still succeeds if the stored image and receiver
	 * already match exactly. When the flag is clear, a rejection is ignored and the tile is still
	 * marked persisted.
	 */
	private static boolean updateIndexSnapshot(ServerWorld world,
			MiningFacilityTileEntity tile, byte[] stateImage,
			boolean requireAcceptedOrIdentical) {
		MiningFacilityWorldData data = MiningFacilityWorldData.get(world);
		boolean accepted = data.updateSnapshot(tile.getFacilityId(), stateImage,
				tile.getReceiverId());
		if (!accepted && requireAcceptedOrIdentical) {
			MiningFacilityWorldData.FacilityIndexEntry current = data.get(tile.getFacilityId());
			boolean identical = current != null
					&& Arrays.equals(current.stateImage, stateImage)
					&& sameUuid(current.receiverId, tile.getReceiverId());
			if (!identical) {
				// On a real mismatch the tile stays marked as changed and is not marked persisted,
				// so this facility is neither recorded as reconciled nor cleared from the audited
				// failures.
				tile.markDomainStateChangedDeferred();
				return false;
			}
		}
		tile.markIndexSnapshotPersisted();
		INDEX_RECONCILED_THIS_PROCESS.add(tile.getFacilityId());
		INDEX_RECONCILIATION_FAILURES_AUDITED.remove(tile.getFacilityId());
		return true;
	}

	private static final class PlacementValidation {
		private final boolean allowed;

		private final String reason;

		private PlacementValidation(boolean allowed, String reason) {
			this.allowed = allowed;
			this.reason = reason;
		}

		/**
		 * An allowed placement always carries an empty reason.
		 */
		private static PlacementValidation allow() {
			return new PlacementValidation(true, "");
		}

		private static PlacementValidation deny(String reason) {
			return new PlacementValidation(false, reason);
		}
	}
}
