/*
 * Server-side coordinator for pastures: it places the structure from an item, ticks loaded roots,
 * and handles hold-to-interact and management-screen requests that arrive through PastureNetwork.
 * Placement claims an index entry in PastureWorldData before building, and removes that entry
 * again if the build or the root lookup fails. SESSIONS and MANAGEMENT_SESSIONS are static maps
 * keyed by player UUID, so one player holds at most one session of each kind. Each entry point
 * acts only on a ServerWorld and checks sequences, nonces and the claimed root before touching a
 * tile. A successful change advances the tile's management revision, marks it changed and persists
 * an index snapshot, and replies carry that revision.
 */
package net.mcreator.iceeramen.systems.pasture;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.mcreator.iceeramen.systems.facilities.MiningFacilityVillageAccess;
import net.mcreator.iceeramen.systems.structures.CreativeStructureRemovalService;
import net.mcreator.iceeramen.systems.structures.CreativeStructureRemovalTargeting;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionTypes;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.ItemUseContext;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.ActionResultType;
import net.minecraft.util.Direction;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

/** Server authority for placement, interaction sessions, collection and facility actions. */
public final class PastureService {
	/**
	 * In the release branch, FRIENDLY and ADMIN_PENDING holds shorter than FRIENDLY_COLLECT_TICKS
	 * open management, and only a FRIENDLY hold of at least that length collects; a HOSTILE
	 * release only sends a final progress update.
	 */
	private enum InteractionMode { FRIENDLY, ADMIN_PENDING, HOSTILE }

	/**
	 * Immutable pair of an operational status and a low flag, stored per UUID in
	 * OPERATIONAL_NOTICES.
	 */
	private static final class OperationalNoticeState {
		private final PastureOperationalStatus status;
		private final boolean low;
		private OperationalNoticeState(PastureOperationalStatus status, boolean low) {
			this.status = status;
			this.low = low;
		}
	}
	/**
	 * Result of performAction; handleAction advances revisions, invalidates interaction sessions
	 * and persists only when mutated is true, which only success() sets.
	 */
	private static final class ActionOutcome {
		private final PastureNetwork.ActionResultStatus status; private final long acceptedAmount; private final String message; private final boolean mutated;
		private ActionOutcome(PastureNetwork.ActionResultStatus status, long amount, String message, boolean mutated) {
			this.status = status; this.acceptedAmount = amount; this.message = message; this.mutated = mutated;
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

	/**
	 * deny carries the player-facing reason that place passes straight to reject; allow carries an
	 * empty reason.
	 */
	private static final class PlacementValidation {
		private final boolean allowed; private final String reason;
		private PlacementValidation(boolean allowed, String reason) { this.allowed = allowed; this.reason = reason; }
		private static PlacementValidation allow() { return new PlacementValidation(true, ""); }
		private static PlacementValidation deny(String reason) { return new PlacementValidation(false, reason); }
	}
	/**
	 * Hold length that separates collecting from opening management: with startTick 1000, a
	 * release at 1039 gives held 39 and opens the screen, while a release at 1040 collects.
	 */
	public static final long FRIENDLY_COLLECT_TICKS = 40L;
	public static final double CREATIVE_ATTACK_REACH = 6.25;
	public static final long INTERACTION_HEARTBEAT_TIMEOUT_TICKS = 30L;
	private static final long SNAPSHOT_INTERVAL_TICKS = 20L;
	private static final long LOW_WHEAT_WARNING_TICKS = 12000L;
	private static final ThreadLocal<Boolean> STRUCTURE_MUTATION = new ThreadLocal<>();
	private static final Map<UUID, InteractionSession> SESSIONS = new HashMap<>();
	private static final Map<UUID, ManagementSession> MANAGEMENT_SESSIONS = new HashMap<>();
	private static final Map<UUID, Integer> LAST_INTERACTION_SEQUENCE = new HashMap<>();
	private static final Map<UUID, Long> LAST_INTERACTION_WORK_TICK = new HashMap<>();
	private static final PastureHostileSessionIndex HOSTILE_SESSION_INDEX = new PastureHostileSessionIndex();
	private static final PasturePendingLootIndex PENDING_LOOT_INDEX = new PasturePendingLootIndex();
	private static final Map<UUID, OperationalNoticeState> OPERATIONAL_NOTICES = new HashMap<>();
	private static final Map<UUID, Set<UUID>> RAID_CARD_RECIPIENTS = new HashMap<>();
	private static final String PLAYER_UPGRADE_DEBITS_NBT = "IceeRamenPastureUpgradeDebits";
	private static final String PLAYER_RAID_LOOT_PROGRESS_NBT = "IceeRamenPastureRaidLootProgress";
	private static long nextManagementGeneration;
	private static int activeRecoveryAuditCursor;
	private static int cleanupRecoveryAuditCursor;
	private static boolean auditCleanupNext;

	private PastureService() {}

	/** Server-side placement of a pasture from its item. */
	public static ActionResultType place(ItemUseContext context) {
		// A null context fails outright, before any world or player is read.
		if (context == null) return ActionResultType.FAIL;
		World rawWorld = context.func_195991_k();
		PlayerEntity rawPlayer = context.func_195999_j();
		// While this flag is set, the method reports SUCCESS without placing anything; only the
		// later ServerWorld branch changes state.
		if (rawWorld.field_72995_K) return ActionResultType.SUCCESS;
		if (!(rawWorld instanceof ServerWorld) || !(rawPlayer instanceof ServerPlayerEntity))
			return ActionResultType.FAIL;
		ServerWorld world = (ServerWorld) rawWorld;
		ServerPlayerEntity player = (ServerPlayerEntity) rawPlayer;
		if (!World.field_234918_g_.equals(world.func_234923_W_())) {
			reject(player, null, "Pastures can only be placed in the Overworld."); return ActionResultType.FAIL;
		}
		// Dead or spectating players are refused, as the message states.
		if (!MiningFacilityVillageAccess.canPlace(player)) {
			reject(player, null, "You cannot place a pasture while dead or spectating.");
			return ActionResultType.FAIL;
		}
		// The village stays null here, so a canRegister refusal reports the player's own existing
		// pasture.
		VillageMissionTypes.VillageId village = null;
		// The owner key comes from the placer's UUID alone, with no village.
		String owner = PastureOwnership.forPlacer(null, player.func_110124_au());
		PastureWorldData data = PastureWorldData.get(world);
		// Quarantined world data is read-only, so nothing is registered or built.
		if (data.isQuarantined()) {
			reject(player, null, "Pasture data was written by a newer or incompatible version and is read-only."); return ActionResultType.FAIL;
		}
		if (!data.canRegister(owner)) {
			reject(player, null, village == null ? "You already have an active pasture." : village.displayName() + " already has an active pasture.");
			return ActionResultType.FAIL;
		}
		// If the clicked face is missing, Direction.UP is used before the root is derived from it.
		Direction clicked = context.func_196000_l() == null ? Direction.UP : context.func_196000_l();
		BlockPos root = context.func_195995_a().func_177972_a(clicked);
		Direction facing = player.func_174811_aO().func_176734_d();
		PlacementValidation validation = validatePlacement(world, root, facing);
		if (!validation.allowed) { reject(player, null, validation.reason); return ActionResultType.FAIL; }
		// A fresh random pasture UUID is used, stamped with the same tick value that tickRoot
		// reads as now.
		PastureDomainState domain = PastureDomainState.create(UUID.randomUUID(), owner, player.func_110124_au(), world.func_82737_E());
		PastureWorldData.PastureIndexEntry entry =
			new PastureWorldData.PastureIndexEntry(domain.getPastureId(), owner, root, facing);
		// The index entry is registered before the blocks are built, so the owner slot is claimed
		// first; register can still fail after canRegister passed, and then nothing has been
		// built.
		if (!data.register(entry)) { reject(player, null, "That pasture owner slot is no longer available."); return ActionResultType.FAIL; }
		if (!placeStructure(world, root, facing, domain)) {
			// Rolls back the index entry so a failed build does not leave the owner slot taken.
			data.remove(domain.getPastureId());
			reject(player, null, "The complete pasture footprint could not be placed."); return ActionResultType.FAIL;
		}
		TileEntity placed = world.func_175625_s(root);
		// Without a PastureTileEntity at the root, both the index entry and the partly built
		// structure are undone.
		if (!(placed instanceof PastureTileEntity)) {
			data.remove(domain.getPastureId());
			removeStructure(world, root, facing);
			reject(player, null, "The pasture root failed to initialize."); return ActionResultType.FAIL;
		}
		PastureTileEntity rootTile = (PastureTileEntity) placed;
		// Passing true forces the same duplicate audit that tickRoot requests when
		// isReceiverDuplicateAuditDue holds; livestock and the index snapshot are then brought in
		// line with the new root.
		ensureReceiver(world, rootTile, true);
		reconcileLivestock(world, rootTile);
		persistIndexSnapshot(world, rootTile);
		// One item is consumed unless func_184812_l_ holds, the same check the removal path treats
		// as Creative mode.
		if (!player.func_184812_l_()) context.func_195996_i().func_190918_g(1);
		return ActionResultType.SUCCESS;
	}

	/** Runs on the loaded root; periodic work is staggered per pasture. */
	public static void tickRoot(PastureTileEntity tile) {
		// Uninitialized or quarantined tiles, non-server worlds and quarantined world data all
		// skip the whole tick.
		if (tile == null || !tile.isInitialized() || tile.isQuarantined()
			|| !(tile.func_145831_w() instanceof ServerWorld)) return;
		ServerWorld world = (ServerWorld) tile.func_145831_w();
		if (!World.field_234918_g_.equals(world.func_234923_W_())) return;
		PastureWorldData data = PastureWorldData.get(world);
		if (data.isQuarantined()) return;
		long now = world.func_82737_E();
		if (tile.isRuntimeRecoveryPending()) {
			// Only a root that still matches its index entry may complete recovery.
			PastureWorldData.PastureIndexEntry indexed =
				data.get(tile.getPastureId());
			// If the index has no entry, or its position, facing or owner differ from the tile,
			// the tick ends and recovery stays pending.
			if (indexed == null || !indexed.rootPos.equals(tile.func_174877_v())
				|| indexed.facing != tile.getFacing()
				|| !indexed.ownerId.equals(tile.getOwnerId())) return;
			reconcilePendingUpgrade(world, tile);
			// When raid-receipt reconciliation returns true, the tick ends here and
			// completeRuntimeRecovery is not called this tick.
			if (reconcilePendingRaidReceipt(world, tile)) return;
			tile.completeRuntimeRecovery();
		}
		PastureDomainState state = tile.state();
		// The revision, receiver and phase are captured now so the steps below can tell what this
		// tick changed.
		long revisionBefore = state.getRevision();
		UUID receiverBefore = tile.getReceiverId();
		PastureRaidPhase phaseBefore = state.getRaidState().getPhase();
		// Only an otherwise idle pasture needs an opponent query.
		boolean hostileSession = phaseBefore == PastureRaidPhase.IDLE
			&& hasActiveHostileSession(tile.getPastureId());
		boolean raidTicked = PasturePerformancePolicy.shouldTickRaid(phaseBefore, hostileSession,
			now, state.getRaidState().getPhaseEndsAtGameTick(), tile.getPastureId());
		if (raidTicked) tickRaid(world, tile, now);
		// A vulnerable pasture at zero health or below is destroyed, and no further work runs on
		// it.
		if (tile.state().getHealth() <= 0.0D
			&& tile.state().getRaidState().getPhase() == PastureRaidPhase.VULNERABLE) {
			resolveRaidDestruction(world, tile);
			return;
		}
		PastureRaidPhase phaseAfter = tile.state().getRaidState().getPhase();
		// IDLE and CAPTURING pastures produce on their staggered 100-tick slot; VULNERABLE and
		// RECOVERING ones produce only on ticks when the raid actually ticked. The choice uses
		// phaseBefore, so a pasture that turned VULNERABLE this tick still follows the idle
		// cadence.
		boolean productionDue = ((phaseBefore == PastureRaidPhase.IDLE
			|| phaseBefore == PastureRaidPhase.CAPTURING)
			&& PasturePerformancePolicy.isStaggeredTick(tile.getPastureId(), now, 100L))
			|| (raidTicked && (phaseBefore == PastureRaidPhase.VULNERABLE
			|| phaseBefore == PastureRaidPhase.RECOVERING));
		if (productionDue) PastureProductionEngine.reconcile(tile.state(), now);
		boolean duplicateAudit = tile.isReceiverDuplicateAuditDue(now);
		// A failed receiver check defers the next validation rather than retrying on every tick.
		if ((duplicateAudit || tile.isReceiverValidationDue(now))
			&& !ensureReceiver(world, tile, duplicateAudit)) {
			tile.deferReceiverValidation(now);
		}
		if (tile.isLivestockReconciliationDue(now)) reconcileLivestock(world, tile);
		boolean phaseChanged = phaseBefore != phaseAfter;
		boolean activeDurabilityDue = (phaseBefore == PastureRaidPhase.CAPTURING
			|| phaseBefore == PastureRaidPhase.RECOVERING)
			&& PasturePerformancePolicy.isStaggeredTick(tile.getPastureId(), now, 20L);
		if (productionDue || phaseChanged) updateOperationalNotice(world, tile);
		// A revision change is persisted only alongside production, a phase change, or the 20-tick
		// slot during CAPTURING or RECOVERING; other changes wait for one of those.
		if (tile.state().getRevision() != revisionBefore
			&& (productionDue || phaseChanged || activeDurabilityDue)) {
			tile.markStateChanged(false);
			persistIndexSnapshot(world, tile);
		}
		// The comparison handles null on either side; a new or cleared receiver id is persisted
		// even if a snapshot was already written this tick.
		if (receiverBefore == null ? tile.getReceiverId() != null
			: !receiverBefore.equals(tile.getReceiverId())) persistIndexSnapshot(world, tile);
		// Raid cards are refreshed on the 20-tick slot while a raid is active, but not on the tick
		// the phase changed.
		if (phaseAfter != PastureRaidPhase.IDLE && !phaseChanged
			&& PasturePerformancePolicy.isStaggeredTick(tile.getPastureId(), now, 20L))
			sendRaidCard(world, tile, true);
	}

	public static void handleInteraction(ServerPlayerEntity player, UUID pastureId, BlockPos claimedRoot,
		PastureNetwork.InteractionAction action, int sequence) {
		// Malformed requests, including sequences outside 1 to 1,000,000,000, are dropped without
		// any reply.
		if (player == null || pastureId == null || claimedRoot == null || action == null
			|| sequence <= 0 || sequence > 1000000000
			|| !(player.field_70170_p instanceof ServerWorld)) return;
		ServerWorld world = (ServerWorld) player.field_70170_p;
		if (!World.field_234918_g_.equals(world.func_234923_W_())
			|| !player.func_70089_S() || player.func_175149_v()) return;
		UUID playerId = player.func_110124_au();
		// Creative removal bypasses interaction sessions and has its own sequence and mode checks.
		if (action == PastureNetwork.InteractionAction.CREATIVE_REMOVE) {
			handleCreativeRemovalRequest(player, pastureId, claimedRoot, sequence); return;
		}
		if (action == PastureNetwork.InteractionAction.CANCEL) {
			InteractionSession session = SESSIONS.get(playerId);
			// CANCEL acts only on a session that matches the pasture, root and sequence; anything
			// else is ignored.
			if (session != null && session.matches(pastureId, claimedRoot, sequence))
				cancelInteraction(player, session, "");
			return;
		}
		if (action == PastureNetwork.InteractionAction.START) {
			// A START must pass the sequence check, which replies when it rejects, and then the
			// work-rate check, which drops the request silently.
			if (!acceptStartSequence(playerId, sequence)) {
				reject(player, pastureId, "A replayed or out-of-order pasture interaction was rejected."); return;
			}
			if (!acceptInteractionWork(playerId, world.func_82737_E())) return;
			// The target is resolved on the server from the player, not taken from the claim; a
			// different id or root gets an inactive-session reply.
			PastureTileEntity selected = resolveInteractionTarget(world, player);
			if (selected == null || !pastureId.equals(selected.getPastureId()) || !claimedRoot.equals(selected.func_174877_v()))
				sendInactiveSession(player, pastureId, sequence, "The selected pasture is out of reach.");
			else startInteraction(player, selected, sequence);
			return;
		}
		InteractionSession session = SESSIONS.get(playerId);
		// Every other action needs the live session that started with this exact pasture, root and
		// sequence.
		if (session == null || !session.matches(pastureId, claimedRoot, sequence)) return;
		long now = world.func_82737_E();
		// Only KEEPALIVE is rate-limited here; a RELEASE is always processed.
		if (action == PastureNetwork.InteractionAction.KEEPALIVE && !acceptInteractionWork(playerId, now)) return;
		PastureTileEntity tile = resolveTile(world, pastureId, claimedRoot);
		if (!validateInteractionRelation(player, tile, session, now)) {
			cancelInteraction(player, session, "The pasture interaction is no longer valid."); return;
		}
		if (action == PastureNetwork.InteractionAction.KEEPALIVE) {
			session.lastHeartbeatTick = now;
			sendSessionProgress(player, tile, session, true, "");
		} else if (action == PastureNetwork.InteractionAction.RELEASE) {
			long held = now - session.startTick;
			// The session is removed before collecting, so a repeated RELEASE with the same
			// sequence finds nothing to match.
			removeInteractionSession(playerId);
			if (session.mode == InteractionMode.FRIENDLY && held >= FRIENDLY_COLLECT_TICKS) {
				long collected = collectAll(player, tile.state());
				// A collection that moved goods advances the management revision, marks the tile
				// changed and persists it; zero collected reports that there was no room.
				if (collected > 0L) { tile.advanceManagementRevision(); tile.markStateChanged(true); persistIndexSnapshot(world, tile); }
				sendSessionProgress(player, tile, session, false,
					collected > 0L ? "Pasture goods collected." : "There was no room for pasture goods.");
			} else {
				sendSessionProgress(player, tile, session, false, "");
				if ((session.mode == InteractionMode.FRIENDLY || session.mode == InteractionMode.ADMIN_PENDING)
					&& held < FRIENDLY_COLLECT_TICKS) openManagementSession(player, tile);
			}
		}
	}

	/** Queues a Creative-only pasture removal request. */
	private static void handleCreativeRemovalRequest(ServerPlayerEntity player, UUID pastureId,
		BlockPos claimedRoot, int sequence) {
		// The same null and range checks as handleInteraction are repeated here, and the sequence
		// is checked before mode, dimension or quarantine.
		if (player == null || pastureId == null || claimedRoot == null || sequence <= 0 || sequence > 1000000000
			|| !(player.field_70170_p instanceof ServerWorld)) return;
		if (!acceptStartSequence(player.func_110124_au(), sequence)) {
			reject(player, pastureId, "A replayed or out-of-order pasture removal was rejected.");
			return;
		}
		if (!player.func_184812_l_() || player.func_175149_v() || !player.func_70089_S()) {
			reject(player, pastureId, "Only a Creative-mode player can remove a pasture.");
			return;
		}
		ServerWorld world = (ServerWorld) player.field_70170_p;
		if (!World.field_234918_g_.equals(world.func_234923_W_())) {
			reject(player, pastureId, "Pastures can only be removed in the Overworld.");
			return;
		}
		if (PastureWorldData.get(world).isQuarantined()) {
			reject(player, pastureId, "Pasture data is quarantined and read-only.");
			return;
		}
		// The removal itself is queued in CreativeStructureRemovalService; a false return is
		// reported as a request already pending.
		if (!CreativeStructureRemovalService.enqueue(player, CreativeStructureRemovalTargeting.Kind.PASTURE,
			pastureId, claimedRoot)) {
			reject(player, pastureId, "A Creative structure-removal request is already pending.");
		}
	}

	public static void handleAction(ServerPlayerEntity player, UUID pastureId, BlockPos claimedRoot,
		String dimensionId, UUID managementSessionId, long snapshotRevision, int requestNonce,
		PastureNetwork.FacilityAction action) {
		// Overload for actions that take no argument; it forwards an empty string.
		handleAction(player, pastureId, claimedRoot, dimensionId, managementSessionId, snapshotRevision,
			requestNonce, action, "");
	}

	public static void handleAction(ServerPlayerEntity player, UUID pastureId, BlockPos claimedRoot,
		String dimensionId, UUID managementSessionId, long snapshotRevision, int requestNonce,
		PastureNetwork.FacilityAction action, String actionArgument) {
		// Malformed requests, including non-positive or oversized nonces and negative revisions,
		// are dropped silently.
		if (player == null || pastureId == null || claimedRoot == null || dimensionId == null
			|| managementSessionId == null || snapshotRevision < 0L || requestNonce <= 0
			|| requestNonce > 1000000000 || action == null
			|| !(player.field_70170_p instanceof ServerWorld)) return;
		ServerWorld world = (ServerWorld) player.field_70170_p;
		ManagementSession session = MANAGEMENT_SESSIONS.get(player.func_110124_au());
		long now = world.func_82737_E();
		// Requests for the same session are limited to one per tick, except closing.
		if (session != null && session.matches(pastureId, claimedRoot, managementSessionId)
			&& action != PastureNetwork.FacilityAction.CLOSE && now < session.nextRequestAllowedTick) return;
		PastureTileEntity tile = resolveTile(world, pastureId, claimedRoot);
		String invalid = validateManagementSession(player, tile, session, managementSessionId, dimensionId,
			snapshotRevision, requestNonce, now);
		// Any validation failure ends the player's management session and sends a standalone
		// rejection with the tile's revision, or the client's when the tile is missing.
		if (invalid != null) {
			MANAGEMENT_SESSIONS.remove(player.func_110124_au());
			PastureNetwork.sendStandaloneActionResult(player, pastureId, managementSessionId, requestNonce, action,
				PastureNetwork.ActionResultStatus.REJECTED, 0L, invalid,
				tile == null ? Math.max(0L, snapshotRevision) : tile.getManagementRevision(), true);
			return;
		}
		// From here on, session and tile are dereferenced, so validateManagementSession must
		// return a message whenever either is null.
		session.lastRequestNonce = requestNonce;
		session.nextRequestAllowedTick = now + 1L;
		// CLOSE ends the session after validation and skips access refresh and every other step.
		if (action == PastureNetwork.FacilityAction.CLOSE) {
			MANAGEMENT_SESSIONS.remove(player.func_110124_au());
			PastureNetwork.sendStandaloneActionResult(player, pastureId, managementSessionId, requestNonce, action,
				PastureNetwork.ActionResultStatus.SUCCESS, 0L, "", tile.getManagementRevision(), true);
			return;
		}
		// Access and tile state are refreshed before the argument and permission checks, so those
		// decisions see current data.
		MiningFacilityVillageAccess.refreshAuthoritative(player);
		reconcileForAccess(world, tile);
		String normalizedArgument;
		try {
			normalizedArgument = PastureWireValidation.requireActionArgument(action, actionArgument);
		} catch (IllegalArgumentException exception) {
			// A bad argument is rejected with a fresh snapshot, and the session stays open.
			PastureNetwork.sendActionResult(player, buildSnapshot(player, tile, session), pastureId,
				managementSessionId, requestNonce, action, PastureNetwork.ActionResultStatus.REJECTED, 0L,
				"That pasture action argument is invalid.", tile.getManagementRevision(), false);
			return;
		}
		// Administrator actions need village-assignment permission, and all others need ownership
		// of the pasture.
		boolean administratorAction = isAdministratorAction(action);
		boolean authorized = administratorAction ? MiningFacilityVillageAccess.canAssignVillage(player)
			: PastureOwnership.isOwnedBy(player, tile.state());
		if (!authorized) {
			String message = administratorAction
				? "Creative mode and the pasture village assignment permission are required."
				: "Only the pasture owner can manage this pasture.";
			PastureNetwork.sendActionResult(player, buildSnapshot(player, tile, session), pastureId,
				managementSessionId, requestNonce, action, PastureNetwork.ActionResultStatus.REJECTED, 0L,
				message, tile.getManagementRevision(), false);
			return;
		}
		// The livestock generation is captured so a herd change made by the action triggers
		// reconciliation.
		long livestockGenerationBefore = tile.state().getLivestockGeneration();
		ActionOutcome outcome = performAction(player, tile, action, normalizedArgument);
		if (outcome.mutated) {
			tile.advanceManagementRevision();
			// Any change invalidates interaction sessions on this tile, so in-progress holds
			// cannot act on stale state.
			tile.invalidateInteractionSessions();
			tile.markStateChanged(true);
			if (tile.state().getLivestockGeneration() != livestockGenerationBefore
				|| tile.isLivestockReconciliationDue(now)) reconcileLivestock(world, tile);
			persistIndexSnapshot(world, tile);
		}
		// The session is brought up to the tile's revision so the next request is checked against
		// the state this reply carries.
		session.snapshotRevision = tile.getManagementRevision();
		CompoundNBT snapshot = buildSnapshot(player, tile, session);
		PastureNetwork.sendActionResult(player, snapshot, pastureId, managementSessionId, requestNonce, action,
			outcome.status, outcome.acceptedAmount, outcome.message, tile.getManagementRevision(), false);
		// The domain revision and the tick of this snapshot are recorded after sending.
		session.lastSentDomainRevision = tile.state().getRevision();
		session.lastSnapshotSentTick = world.func_82737_E();
	}
}
