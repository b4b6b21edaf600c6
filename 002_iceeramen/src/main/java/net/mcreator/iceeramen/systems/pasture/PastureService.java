package net.mcreator.iceeramen.systems.pasture;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.mcreator.iceeramen.systems.diagnostics.IceeServerDiagnostics;
import net.mcreator.iceeramen.systems.facilities.MiningFacilityVillageAccess;
import net.mcreator.iceeramen.systems.facilitydefense.FacilityDefenseController;
import net.mcreator.iceeramen.systems.structures.CreativeStructureRemovalService;
import net.mcreator.iceeramen.systems.structures.CreativeStructureRemovalTargeting;
import net.mcreator.iceeramen.systems.structures.StructureLifecycleAudit;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionTypes;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.ItemUseContext;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.ActionResultType;
import net.minecraft.util.Direction;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

/**
 * Owns pasture lifecycle, hold-to-work interactions, authoritative menu actions,
 * receiver state, pending-loot and world removal.
 */
public final class PastureService {
	/**
	 * A friendly hold released at or after 40 ticks collects goods. A shorter release opens
	 * management instead.
	 */
	public static final long FRIENDLY_COLLECT_TICKS = 40L;
	public static final double CREATIVE_ATTACK_REACH = 6.25D;
	public static final long INTERACTION_HEARTBEAT_TIMEOUT_TICKS = 30L;
	private static final long SNAPSHOT_INTERVAL_TICKS = 20L;
	/**
	 * 12,000 ticks is ten minutes at 20 ticks per second.
	 */
	private static final long LOW_WHEAT_WARNING_TICKS = 12_000L;
	private static final int SUPPRESS_RECURSIVE_SHAPE_UPDATES = 16;
	private static final int SUPPRESS_REDUNDANT_LIGHT_CHECK = 128;
	/**
	 * 178 is 128 + 32 + 16 + 2, so it includes both suppression bits named above plus bits 2 and
	 * 32.
	 */
	private static final int PASTURE_STRUCTURE_UPDATE_FLAGS = 178;
	private static final ThreadLocal<Boolean> STRUCTURE_MUTATION = new ThreadLocal<>();

	private static final Map<UUID, InteractionSession> SESSIONS = new HashMap<>();
	private static final Map<UUID, ManagementSession> MANAGEMENT_SESSIONS = new HashMap<>();
	private static final Map<UUID, Integer> LAST_INTERACTION_SEQUENCE = new HashMap<>();
	private static final Map<UUID, Long> LAST_INTERACTION_WORK_TICK = new HashMap<>();
	private static final PastureHostileSessionIndex HOSTILE_SESSION_INDEX = new PastureHostileSessionIndex();
	private static final PasturePendingLootIndex PENDING_LOOT_INDEX = new PasturePendingLootIndex();
	private static final Set<UUID> RAID_LOOT_PERSISTENCE_PENDING = new HashSet<>();
	private static final Map<UUID, OperationalNoticeState> OPERATIONAL_NOTICES = new HashMap<>();
	private static final Map<UUID, Set<UUID>> RAID_CARD_RECIPIENTS = new HashMap<>();
	private static final Map<UUID, String> RECOVERY_FAILURES = new HashMap<>();
	private static final Set<UUID> DURABLE_CLEANUP_TOMBSTONES = new HashSet<>();
	private static final String PLAYER_UPGRADE_DEBITS_NBT = "IceeRamenPastureUpgradeDebits";
	private static final String PLAYER_GUARD_UPGRADE_DEBITS_NBT = "IceeRamenPastureGuardUpgradeDebits";
	private static final String PLAYER_BOSS_CONTRACT_DEBITS_NBT = "IceeRamenPastureBossContractDebits";
	/**
	 * 4 * 1024 = 4096, the length limit for the defense boss options on the wire.
	 */
	private static final int DEFENSE_BOSS_OPTIONS_MAX_WIRE_LENGTH = 4 * 1024;
	private static final String PLAYER_RAID_LOOT_PROGRESS_NBT = "IceeRamenPastureRaidLootProgress";
	private static long nextManagementGeneration;
	private static int activeRecoveryAuditCursor;
	private static int cleanupRecoveryAuditCursor;
	private static boolean auditCleanupNext;

	private PastureService() {
	}

	public static ActionResultType place(ItemUseContext context) {
		if (context == null)
			return ActionResultType.FAIL;
		World rawWorld = context.func_195991_k();
		PlayerEntity rawPlayer = context.func_195999_j();
		// The logical client reports success without doing anything; every check and mutation
		// below runs on the server.
		if (rawWorld.field_72995_K)
			return ActionResultType.SUCCESS;
		if (!(rawWorld instanceof ServerWorld) || !(rawPlayer instanceof ServerPlayerEntity)) {
			return ActionResultType.FAIL;
		}
		ServerWorld world = (ServerWorld) rawWorld;
		ServerPlayerEntity player = (ServerPlayerEntity) rawPlayer;
		if (!World.field_234918_g_.equals(world.func_234923_W_())) {
			reject(player, null, "Pastures can only be placed in the Overworld.");
			return ActionResultType.FAIL;
		}
		if (!MiningFacilityVillageAccess.canPlace(player)) {
			reject(player, null, "You cannot place a pasture while dead or spectating.");
			return ActionResultType.FAIL;
		}
		// village is never assigned in this path, so ownership comes from the placer alone and the
		// rejection always uses the per-player message.
		VillageMissionTypes.VillageId village = null;
		String owner = PastureOwnership.forPlacer(null, player.func_110124_au());
		PastureWorldData data = PastureWorldData.get(world);
		if (data.isQuarantined()) {
			reject(player, null, "Pasture data was written by a newer or incompatible version and is read-only.");
			return ActionResultType.FAIL;
		}
		if (!data.canRegister(owner)) {
			reject(player, null, village == null ? "You already have an active pasture."
					: village.displayName() + " already has an active pasture.");
			return ActionResultType.FAIL;
		}
		// A missing clicked face counts as UP, so the root goes directly above the clicked block.
		Direction clicked = context.func_196000_l() == null ? Direction.UP : context.func_196000_l();
		BlockPos root = context.func_195995_a().func_177972_a(clicked);
		Direction facing = player.func_174811_aO().func_176734_d();
		PlacementValidation validation = validatePlacement(world, root, facing);
		if (!validation.allowed) {
			reject(player, null, validation.reason);
			return ActionResultType.FAIL;
		}
		PastureDomainState domain = PastureDomainState.create(UUID.randomUUID(), owner, player.func_110124_au(),
				world.func_82737_E());
		PastureWorldData.PastureIndexEntry entry = new PastureWorldData.PastureIndexEntry(domain.getPastureId(), owner,
				root, facing);
		// register can still refuse after canRegister passed; this second check is the one that
		// decides.
		if (!data.register(entry)) {
			reject(player, null, "That pasture owner slot is no longer available.");
			return ActionResultType.FAIL;
		}
		// The index entry is registered before any blocks are placed, so every later failure must
		// remove it again.
		auditPasture(world, StructureLifecycleAudit.Event.REGISTERED, "placement_index_registered", entry, player,
				true, false, "stateImageBytes=0");
		if (!placeStructure(world, root, facing, domain)) {
			data.remove(domain.getPastureId());
			auditPasture(world, StructureLifecycleAudit.Event.REGISTRATION_ROLLED_BACK, "placement_footprint_failed",
					entry, player, false, false, "structurePlaced=false");
			reject(player, null, "The complete pasture footprint could not be placed.");
			return ActionResultType.FAIL;
		}
		TileEntity placed = world.func_175625_s(root);
		// Blocks were placed but the root holds no pasture tile, so both the index entry and the
		// footprint are rolled back.
		if (!(placed instanceof PastureTileEntity)) {
			data.remove(domain.getPastureId());
			removeStructure(world, root, facing);
			auditPasture(world, StructureLifecycleAudit.Event.REGISTRATION_ROLLED_BACK,
					"placement_root_initialization_failed", entry, player, false, false,
					"rootTile=" + (placed == null ? "null" : placed.getClass().getName()));
			reject(player, null, "The pasture root failed to initialize.");
			return ActionResultType.FAIL;
		}
		PastureTileEntity rootTile = (PastureTileEntity) placed;
		ensureReceiver(world, rootTile, true);
		reconcileLivestock(world, rootTile);
		persistIndexSnapshot(world, rootTile);
		// The entry is read back after the snapshot so the audit records the persisted image size.
		// It falls back to the unpersisted entry, with 0 bytes, when the read returns null.
		PastureWorldData.PastureIndexEntry persistedEntry = data.get(domain.getPastureId());
		auditPasture(world, StructureLifecycleAudit.Event.CREATED, "placement_complete",
				persistedEntry == null ? entry : persistedEntry, player, persistedEntry != null, false,
				"stateImageBytes=" + (persistedEntry == null ? 0 : persistedEntry.stateImage.length));
		// The item is consumed only after full success, and never for Creative players.
		if (!player.func_184812_l_())
			context.func_195996_i().func_190918_g(1);
		return ActionResultType.SUCCESS;
	}

	public static void tickRoot(PastureTileEntity tile) {
		if (tile == null || !tile.isInitialized() || tile.isQuarantined()
				|| !(tile.func_145831_w() instanceof ServerWorld))
			return;
		ServerWorld world = (ServerWorld) tile.func_145831_w();
		if (!World.field_234918_g_.equals(world.func_234923_W_()))
			return;
		PastureWorldData data = PastureWorldData.get(world);
		if (data.isQuarantined())
			return;
		try (IceeServerDiagnostics.Scope ignored = IceeServerDiagnostics.begin("facility.pasture.root_tick", 1L,
				world)) {
			long now = world.func_82737_E();
			if (tile.isRuntimeRecoveryPending()) {
				PastureWorldData.PastureIndexEntry indexed = data.get(tile.getPastureId());
				// Only a root that matches its index entry may finish recovery.
				if (indexed == null || !indexed.rootPos.equals(tile.func_174877_v())
						|| indexed.facing != tile.getFacing() || !indexed.ownerId.equals(tile.getOwnerId()))
					return;
				// Recovery steps run in this order. If the raid receipt is still pending, recovery
				// stays open and is retried on a later tick.
				if (reconcileIdentityMatchingRoot(world, data, indexed, tile) == null) {
					return;
				}
				reconcilePendingUpgrade(world, tile);
				reconcilePendingDefensePurchases(world, tile);
				if (reconcilePendingRaidReceipt(world, tile))
					return;
				tile.completeRuntimeRecovery();
			}
			PastureDomainState state = tile.state();
			if (state.isResolvedTierOneDestruction()) {
				if (reconcilePendingRaidReceipt(world, tile))
					return;
				// Reconciling the receipt can replace the domain state, so it is read again before
				// deciding to stop.
				state = tile.state();
				if (state.isResolvedTierOneDestruction())
					return;
			}
			boolean reconstructingBefore = state.isAutoReconstructing();
			long revisionBefore = state.getRevision();
			UUID receiverBefore = tile.getReceiverId();
			boolean deferredIndexSnapshot = tile.isIndexSnapshotPending();
			PastureRaidPhase phaseBefore = state.getRaidState().getPhase();
			// Hostile sessions only matter to the raid tick while the raid is IDLE.
			boolean hostileSession = phaseBefore == PastureRaidPhase.IDLE
					&& hasActiveHostileSession(tile.getPastureId());
			// A reconstructing pasture also ticks once its deadline has passed, and otherwise on
			// its staggered 20-tick slot.
			boolean raidTicked = PasturePerformancePolicy.shouldTickRaid(phaseBefore, hostileSession, now,
					state.getRaidState().getPhaseEndsAtGameTick(), tile.getPastureId())
					|| (state.isAutoReconstructing() && (now >= state.getAutomaticReconstructionUntilGameTick()
							|| PasturePerformancePolicy.isStaggeredTick(tile.getPastureId(), now, 20L)));
			if (raidTicked)
				tickRaid(world, tile, now);
			// Health is read after tickRaid so damage from this tick can trigger destruction at
			// once.
			if (tile.state().getHealth() <= 0.0 && tile.state().getRaidState()
					.getPhase() == PastureRaidPhase.VULNERABLE) {
				resolveRaidDestruction(world, tile);
				return;
			}
			PastureDomainState defenseDomain = tile.state();
			boolean defenseRuntimeChanged
					= FacilityDefenseController.tickPasture(world, tile, defenseDomain, now);
			if (defenseRuntimeChanged) {
				defenseDomain.markDefenseStateChanged();
				tile.markDomainStateChangedDeferred();
			}
			// phaseAfter is taken before production and receiver work, so only raid and defense
			// ticking can change it.
			PastureRaidPhase phaseAfter = tile.state().getRaidState().getPhase();
			boolean lifecycleChanged = reconstructingBefore != tile.state().isAutoReconstructing();
			// Production is reconciled on a staggered 100-tick slot while IDLE or CAPTURING. While
			// VULNERABLE or RECOVERING it only runs alongside a raid tick.
			boolean productionDue = ((phaseBefore == PastureRaidPhase.IDLE
					|| phaseBefore == PastureRaidPhase.CAPTURING)
					&& PasturePerformancePolicy.isStaggeredTick(tile.getPastureId(), now, 100L)) || (raidTicked && (phaseBefore == PastureRaidPhase.VULNERABLE || phaseBefore == PastureRaidPhase.RECOVERING));
			if (productionDue)
				PastureProductionEngine.reconcile(tile.state(), now);
			boolean duplicateAudit = tile.isReceiverDuplicateAuditDue(now);
			// A duplicate audit always includes a validation. A failed check pushes the next
			// validation back instead of retrying every tick.
			if ((duplicateAudit || tile.isReceiverValidationDue(now)) && !ensureReceiver(world, tile, duplicateAudit))
				tile.deferReceiverValidation(now);
			if (tile.isLivestockReconciliationDue(now))
				reconcileLivestock(world, tile);
			boolean phaseChanged = phaseBefore != phaseAfter;
			boolean activeDurabilityDue = (phaseBefore == PastureRaidPhase.CAPTURING
					|| phaseBefore == PastureRaidPhase.RECOVERING)
					&& PasturePerformancePolicy.isStaggeredTick(tile.getPastureId(), now, 20L);
			if (productionDue || phaseChanged || lifecycleChanged)
				updateOperationalNotice(world, tile);
			boolean deferredIndexSnapshotDue = deferredIndexSnapshot
					&& PasturePerformancePolicy.isStaggeredTick(tile.getPastureId(), now, 20L);
			// A revision change alone does not persist. One of the listed causes must also apply,
			// or a deferred snapshot must reach its 20-tick slot.
			if ((tile.state().getRevision() != revisionBefore
					&& (productionDue || phaseChanged || lifecycleChanged || activeDurabilityDue
							|| defenseRuntimeChanged))
					|| deferredIndexSnapshotDue) {
				tile.markStateChanged(deferredIndexSnapshotDue);
				persistIndexSnapshot(world, tile);
			}
			// A receiver id change is persisted even when nothing else changed, including a change
			// to or from null.
			if (receiverBefore == null ? tile.getReceiverId() != null : !receiverBefore.equals(tile.getReceiverId()))
				persistIndexSnapshot(world, tile);
			// While a raid is active and the phase did not just change, the card is refreshed on
			// the staggered 20-tick slot.
			if (phaseAfter != PastureRaidPhase.IDLE && !phaseChanged
					&& PasturePerformancePolicy.isStaggeredTick(tile.getPastureId(), now, 20L))
				sendRaidCard(world, tile, true);
		}
	}

	public static void handleInteraction(ServerPlayerEntity player, UUID pastureId, BlockPos claimedRoot,
			PastureNetwork.InteractionAction action, int sequence) {
		// Sequences outside 1 to 1,000,000,000 are dropped without a reply.
		if (player == null || pastureId == null || claimedRoot == null || action == null || sequence <= 0
				|| sequence > 1000000000
				|| !(player.field_70170_p instanceof ServerWorld))
			return;
		ServerWorld world = (ServerWorld) player.field_70170_p;
		if (!World.field_234918_g_.equals(world.func_234923_W_()) || !player.func_70089_S()
				|| player.func_175149_v())
			return;
		UUID playerId = player.func_110124_au();
		// Creative removal is checked before any session lookup and uses its own sequence check.
		if (action == PastureNetwork.InteractionAction.CREATIVE_REMOVE) {
			handleCreativeRemovalRequest(player, pastureId, claimedRoot, sequence);
			return;
		}
		if (action == PastureNetwork.InteractionAction.CANCEL) {
			InteractionSession session = SESSIONS.get(playerId);
			// Cancel only applies to the session whose pasture, root and sequence all match.
			if (session != null && session.matches(pastureId, claimedRoot, sequence))
				cancelInteraction(player, session, "");
			return;
		}
		if (action == PastureNetwork.InteractionAction.START) {
			if (!acceptStartSequence(playerId, sequence)) {
				sendInactiveSession(player, pastureId, sequence,
						"A replayed or out-of-order pasture interaction was rejected.");
				reject(player, pastureId, "A replayed or out-of-order pasture interaction was rejected.");
				return;
			}
			// Any previous session is dropped before the rate check, so a throttled start still
			// ends the old hold.
			removeInteractionSession(playerId);
			if (!acceptInteractionWork(playerId, world.func_82737_E())) {
				sendInactiveSession(player, pastureId, sequence,
						"The pasture interaction was started too quickly. Try again.");
				return;
			}
			// The target is resolved on the server; the client's pasture id and root are only
			// accepted if they match it.
			PastureTileEntity selected = resolveInteractionTarget(world, player);
			if (selected == null || !pastureId.equals(selected.getPastureId())
					|| !claimedRoot.equals(selected.func_174877_v())) {
				sendInactiveSession(player, pastureId, sequence, "The selected pasture is out of reach.");
				return;
			}
			startInteraction(player, selected, sequence);
			return;
		}
		InteractionSession session = SESSIONS.get(playerId);
		if (session == null) {
			// Only KEEPALIVE gets an inactive reply when there is no session. Other actions are
			// ignored.
			if (action == PastureNetwork.InteractionAction.KEEPALIVE)
				sendInactiveSession(player, pastureId, sequence, "The pasture interaction expired.");
			return;
		}
		if (!session.matches(pastureId, claimedRoot, sequence))
			return;
		long now = world.func_82737_E();
		// Only keepalives are rate limited here; a RELEASE is always processed.
		if (action == PastureNetwork.InteractionAction.KEEPALIVE && !acceptInteractionWork(playerId, now))
			return;
		PastureTileEntity tile = resolveTile(world, pastureId, claimedRoot);
		if (!validateInteractionRelation(player, tile, session, now)) {
			cancelInteraction(player, session, "The pasture interaction is no longer valid.");
			return;
		}
		if (action == PastureNetwork.InteractionAction.KEEPALIVE) {
			session.lastHeartbeatTick = now;
			sendSessionProgress(player, tile, session, true, "");
		} else if (action == PastureNetwork.InteractionAction.RELEASE) {
			long held = now - session.startTick;
			// The session is removed before collecting, so a second RELEASE with the same sequence
			// finds no session.
			removeInteractionSession(playerId);
			if (session.mode == InteractionMode.FRIENDLY && held >= FRIENDLY_COLLECT_TICKS) {
				long collected = collectAll(player, tile.state());
				// The revision is advanced and state persisted only when something was actually
				// collected.
				if (collected > 0L) {
					tile.advanceManagementRevision();
					tile.markStateChanged(true);
					persistIndexSnapshot(world, tile);
				}
				sendSessionProgress(player, tile, session, false,
						collected > 0L ? "Pasture goods collected." : "There was no room for pasture goods.");
			} else {
				sendSessionProgress(player, tile, session, false, "");
				// HOSTILE sessions never open management, whatever the hold time.
				if ((session.mode == InteractionMode.FRIENDLY
						|| session.mode == InteractionMode.ADMIN_PENDING)
						&& held < FRIENDLY_COLLECT_TICKS)
					openManagementSession(player, tile);
			}
		}
	}

	/**
	 * Queues a Creative-mode removal request for the claimed pasture.
	 */
	private static void handleCreativeRemovalRequest(ServerPlayerEntity player, UUID pastureId, BlockPos claimedRoot,
			int sequence) {
		if (player == null || pastureId == null || claimedRoot == null || sequence <= 0
				|| sequence > 1000000000
				|| !(player.field_70170_p instanceof ServerWorld))
			return;
		// The sequence is consumed before the Creative check, so a rejected request still uses it
		// up.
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
		// A false result means this player already has a removal request queued.
		if (!CreativeStructureRemovalService.enqueue(player,
				CreativeStructureRemovalTargeting.Kind.PASTURE, pastureId, claimedRoot)) {
			reject(player, pastureId, "A Creative structure-removal request is already pending.");
		}
	}

	public static void handleAction(ServerPlayerEntity player, UUID pastureId, BlockPos claimedRoot,
			String dimensionId, UUID managementSessionId, long snapshotRevision, int requestNonce,
			PastureNetwork.FacilityAction action) {
		// This overload passes an empty string as the final argument.
		handleAction(player, pastureId, claimedRoot, dimensionId, managementSessionId, snapshotRevision,
				requestNonce, action, "");
	}

	private enum InteractionMode {
		FRIENDLY,
		ADMIN_PENDING,
		HOSTILE
	}

	private static final class OperationalNoticeState {
		private final PastureOperationalStatus status;
		private final boolean low;

		private OperationalNoticeState(PastureOperationalStatus status, boolean low) {
			this.status = status;
			this.low = low;
		}
	}

	private static final class PlacementValidation {
		private final boolean allowed;
		private final String reason;

		private PlacementValidation(boolean allowed, String reason) {
			this.allowed = allowed;
			this.reason = reason;
		}

		private static PlacementValidation allow() {
			return new PlacementValidation(true, "");
		}

		private static PlacementValidation deny(String reason) {
			return new PlacementValidation(false, reason);
		}
	}

	enum IndexSnapshotAuthority {
		INDEX_NEWER,
		LIVE_NEWER,
		IDENTICAL,
		DIVERGENT
	}

}
