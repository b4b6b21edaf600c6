package net.mcreator.iceeramen.systems.facilities;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;
import net.mcreator.iceeramen.systems.diagnostics.IceeServerDiagnostics;
import net.mcreator.iceeramen.systems.facilitydefense.FacilityDefenseController;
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

public final class MiningFacilityService {

    /**
     * Result of a placement check. An allowed result has an empty reason, and a denied result
     * carries the message shown to the player.
     */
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

    /**
     * Last alert state recorded for one facility, kept per facility in OPERATIONAL_ALERTS.
     */
    private static final class OperationalAlertState {
        private MiningFacilityOperationalStatus status;
        private boolean low;
        private boolean awaitingResume;
    }

    public static final int FRIENDLY_COLLECT_TICKS = 40;
    private static final int HEARTBEAT_TIMEOUT_TICKS = 15;
    private static final int MANAGEMENT_SESSION_LIFETIME_TICKS = 1200;
    private static final int MANAGEMENT_ACTION_COOLDOWN_TICKS = 4;
    public static final double INTERACTION_RAY_REACH = 6.25;
    private static final int STRUCTURE_RECONCILE_INTERVAL = 100;
    private static final int SNAPSHOT_INTERVAL = 20;
    private static final int RECEIVER_DUPLICATE_AUDIT_INTERVAL = 1200;
    private static final int SESSION_VALIDATION_INTERVAL = 5;
    private static final int INTERACTION_REQUEST_INTERVAL = 5;
    private static final int SUPPRESS_RECURSIVE_SHAPE_UPDATES = 16;
    private static final int SUPPRESS_REDUNDANT_LIGHT_CHECK = 128;
    /**
     * 178 = 128 + 32 + 16 + 2, so these flags include both suppression bits defined above.
     */
    private static final int STRUCTURE_BLOCK_UPDATE_FLAGS = 178;
    private static final double RAID_HUD_VISIBILITY_RANGE = 48.0;
    private static final int RAID_HUD_VISIBILITY_LEASE_TICKS = 60;
    private static final long LOW_UPKEEP_TICKS = 12000L;
    private static final String PLAYER_RAID_LOOT_PROGRESS_NBT = "IceeRamenFacilityRaidLootProgress";
    private static final String PLAYER_UPGRADE_DEBITS_NBT = "IceeRamenFacilityUpgradeMaterialDebits";
    private static final String PLAYER_REPAIR_DEBITS_NBT = "IceeRamenFacilityRepairMaterialDebits";
    private static final String PLAYER_DEFENSE_DEBITS_NBT = "IceeRamenFacilityDefenseMaterialDebits";
    /**
     * initialValue makes get() return FALSE, never null, on a thread that has not set it.
     */
    private static final ThreadLocal<Boolean> STRUCTURE_MUTATION = new ThreadLocal<Boolean>() {
        @Override
        protected Boolean initialValue() {
            return Boolean.FALSE;
        }
    };
    private static final Map<UUID, InteractionSession> SESSIONS = new HashMap<>();
    private static final Map<UUID, Integer> HOSTILE_SESSION_COUNTS = new HashMap<>();
    private static final Map<UUID, Integer> LAST_INTERACTION_SEQUENCE = new HashMap<>();
    private static final Map<UUID, Long> LAST_INTERACTION_START_TICK = new HashMap<>();
    private static final Map<UUID, Set<String>> PENDING_RAID_RECEIPT_KEYS = new HashMap<>();
    private static final Map<UUID, Set<String>> RAID_LOOT_PERSISTENCE_PENDING = new HashMap<>();
    private static final Set<UUID> RAID_RECEIPT_INDEX_READY = new HashSet<>();
    private static final Map<UUID, ManagementSession> MANAGEMENT_SESSIONS = new HashMap<>();
    private static long nextManagementSessionGeneration = 1L;
    private static final Map<UUID, OperationalAlertState> OPERATIONAL_ALERTS = new HashMap<>();
    private static final Set<String> HALF_HEALTH_ALERTS = new HashSet<>();
    private static final Set<UUID> INDEX_RECONCILED_THIS_PROCESS = new HashSet<>();
    private static final Set<UUID> INDEX_RECONCILIATION_FAILURES_AUDITED = new HashSet<>();
    private static final Set<UUID> CLEANUP_INDEX_PERSISTENCE_PENDING = new HashSet<>();
    private static final Set<UUID> STORMSTEEL_CLEANUP_PERSISTED_THIS_PROCESS = new HashSet<>();

    enum IndexSnapshotAuthority {
        INDEX_NEWER,
        LIVE_NEWER,
        IDENTICAL,
        DIVERGENT
    }

    private enum RepairDebitMarkerState {
        PRESENT,
        ABSENT,
        UNAVAILABLE
    }

    /**
     * These phases label the diagnostic scopes of an ore transfer, such as the production rebase
     * below.
     */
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

    private MiningFacilityService() {
    }

    public static ActionResultType place(ItemUseContext context, MiningFacilityResource resource) {
        if (context == null || resource == null) {
            return ActionResultType.FAIL;
        }
        World rawWorld = context.func_195991_k();
        PlayerEntity rawPlayer = context.func_195999_j();
        // On the client the use reports success without doing anything. All placement work happens
        // on the server.
        if (rawWorld.field_72995_K) {
            return ActionResultType.SUCCESS;
        }
        if (!(rawWorld instanceof ServerWorld) || !(rawPlayer instanceof ServerPlayerEntity)) {
            return ActionResultType.FAIL;
        }
        ServerWorld world = (ServerWorld) rawWorld;
        ServerPlayerEntity player = (ServerPlayerEntity) rawPlayer;
        if (!World.field_234918_g_.equals(world.func_234923_W_())) {
            deny(player, null, "Mining facilities can only be placed in the Overworld.");
            return ActionResultType.FAIL;
        }
        if (!MiningFacilityVillageAccess.canPlace(player)) {
            deny(player, null, "You cannot place a mining facility while dead or spectating.");
            return ActionResultType.FAIL;
        }
        // NPC-managed resources are credited to RAIN. A null village means the facility is owned
        // by the player, and the messages below are worded for that.
        VillageMissionTypes.VillageId ownerVillage = MiningFacilityOwnership.isNpcManaged(resource)
                ? VillageMissionTypes.VillageId.RAIN : null;
        String owner = MiningFacilityOwnership.forPlacement(resource, player.func_110124_au());
        MiningFacilityWorldData data = MiningFacilityWorldData.get(world);
        // Quarantined world data makes facilities read-only, so placement is refused before any
        // slot is checked.
        if (data.isQuarantined()) {
            deny(player, null, "Mining facility data was written by a newer mod version; facility gameplay is read-only.");
            return ActionResultType.FAIL;
        }
        if (!data.canRegister(owner, resource)) {
            deny(player, null, (ownerVillage == null
                    ? "You already have"
                    : ownerVillage.displayName() + " already has") + " an active "
                    + resource.getDisplayName() + " mining facility.");
            return ActionResultType.FAIL;
        }
        // The root goes in the block next to the clicked face. UP is used when no face is
        // reported.
        Direction clickedFace = context.func_196000_l() == null ? Direction.UP : context.func_196000_l();
        BlockPos rootPos = context.func_195995_a().func_177972_a(clickedFace);
        Direction facing = player.func_174811_aO().func_176734_d();
        PlacementValidation validation = validatePlacement(world, resource, rootPos, facing);
        if (!validation.allowed) {
            deny(player, null, validation.reason);
            return ActionResultType.FAIL;
        }
        UUID facilityId = UUID.randomUUID();
        MiningFacilityDomainState domain = MiningFacilityDomainState.create(
                facilityId, owner, player.func_110124_au(), resource,
                world.func_82737_E());
        MiningFacilityWorldData.FacilityIndexEntry entry = new MiningFacilityWorldData.FacilityIndexEntry(
                facilityId, resource, owner, rootPos, facing);
        // register can still fail after canRegister passed, so the slot is checked again here and
        // nothing has been built yet.
        if (!data.register(entry)) {
            deny(player, null, "That owner facility slot is no longer available.");
            return ActionResultType.FAIL;
        }
        // The index entry is registered before any block is placed. Every later failure removes it
        // again, so no index entry is left without a structure.
        auditFacility(world, StructureLifecycleAudit.Event.REGISTERED,
                "placement_index_registered", entry, player, true, false,
                "stateImageBytes=0");
        boolean placed = placeStructure(world, resource, rootPos, facing, domain);
        if (!placed) {
            data.remove(facilityId);
            auditFacility(world, StructureLifecycleAudit.Event.REGISTRATION_ROLLED_BACK,
                    "placement_footprint_failed", entry, player, false, false,
                    "structurePlaced=false");
            deny(player, null, "The complete mining facility footprint could not be placed.");
            return ActionResultType.FAIL;
        }
        TileEntity tile = world.func_175625_s(rootPos);
        // If the root tile is missing or of the wrong type, both the index entry and the blocks
        // that were placed are removed.
        if (!(tile instanceof MiningFacilityTileEntity)) {
            data.remove(facilityId);
            removeStructure(world, entry);
            auditFacility(world, StructureLifecycleAudit.Event.REGISTRATION_ROLLED_BACK,
                    "placement_root_initialization_failed", entry, player, false, false,
                    "rootTile=" + (tile == null ? "null"
                            : tile.getClass().getName()));
            deny(player, null, "The mining facility root failed to initialize.");
            return ActionResultType.FAIL;
        }
        MiningFacilityTileEntity root = (MiningFacilityTileEntity) tile;
        ensureReceiver(world, root);
        persistIndexSnapshot(world, root);
        MiningFacilityWorldData.FacilityIndexEntry persistedEntry =
                data.get(facilityId);
        auditFacility(world, StructureLifecycleAudit.Event.CREATED,
                "placement_complete", persistedEntry == null ? entry
                        : persistedEntry, player, persistedEntry != null, false,
                "stateImageBytes=" + (persistedEntry == null ? 0
                        : persistedEntry.stateImage.length));
        // The item stack is reduced only after every check and rollback path has passed, so a
        // failed placement never uses up the item.
        if (!player.func_184812_l_()) {
            context.func_195996_i().func_190918_g(1);
        }
        sendSnapshot(player, root, false);
        notifyOwner(world.func_73046_m(), root, "facility_placed", "Mining Facility Placed",
                (ownerVillage == null ? "Your " : ownerVillage.displayName() + "'s ")
                        + displayResource(resource) + " facility is now operational.",
                "info", 100, false);
        return ActionResultType.SUCCESS;
    }

    public static void tickRoot(MiningFacilityTileEntity tile) {
        if (tile == null || !tile.isInitialized()
                || !(tile.func_145831_w() instanceof ServerWorld)) {
            return;
        }
        ServerWorld world = (ServerWorld) tile.func_145831_w();
        if (!World.field_234918_g_.equals(world.func_234923_W_())) {
            return;
        }
        long now = world.func_82737_E();
        MiningFacilityDomainState initialState = tile.state();
        MiningFacilityRaidPhase initialPhase = initialState.getRaidState().getPhase();
        // SESSIONS.isEmpty() is checked first so the per-facility hostile-session lookup runs only
        // while some interaction session exists.
        boolean hostileChannelActive = initialPhase == MiningFacilityRaidPhase.IDLE
                && !SESSIONS.isEmpty()
                && hasActiveHostileSession(initialState.getFacilityId());
        boolean captureTick = initialPhase == MiningFacilityRaidPhase.CAPTURING
                || hostileChannelActive;
        boolean raidDeadlineDue = (initialPhase == MiningFacilityRaidPhase.VULNERABLE
                || initialPhase == MiningFacilityRaidPhase.RECOVERING)
                && now >= initialState.getRaidState().getPhaseEndsAtGameTick();
        boolean fallbackRepairDue = initialState.hasFallbackAutoRepairScheduled()
                && now >= initialState.getReconstructionEndsAtGameTick();
        boolean maintenanceDue = isRootTickDue(tile, now, 20);
        boolean structureDue = isRootTickDue(tile, now, 100);
        // Most ticks end here. Full work runs only on a capture or hostile-channel tick, a due
        // raid or repair deadline, or this root's staggered 20- or 100-tick slot.
        if (!captureTick && !raidDeadlineDue && !fallbackRepairDue
                && !maintenanceDue && !structureDue) {
            return;
        }
        try (IceeServerDiagnostics.Scope ignored = IceeServerDiagnostics.begin(
                "facility.mine.root_tick", 1L, world)) {
            MiningFacilityWorldData data = MiningFacilityWorldData.get(world);
            if (data.isQuarantined() || tile.isQuarantined()) {
                return;
            }
            // Nothing below may change state until the index and this root agree. A false result
            // skips the whole tick, including raid and production.
            if (!ensureRootIndexReconciledBeforeMutation(world, data, tile)) {
                return;
            }

            // Revision, receiver and deferred-snapshot flag are captured here. At the end they
            // decide whether a maintenance tick must mark the tile changed and persist the index
            // snapshot.
            long revisionBefore = tile.state().getRevision();
            UUID receiverBefore = tile.getReceiverId();
            boolean deferredIndexSnapshot = tile.isIndexSnapshotPending();

            if (maintenanceDue) {
                if (MiningFacilityOwnership.isNpcManaged(tile.state())) {
                    if (!reconcileNpcManagedPlayerReceipts(world, tile, data)) {
                        return;
                    }
                } else {
                    reconcilePendingUpgrades(world, tile);
                    reconcilePendingRepairs(world, tile);
                    reconcilePendingDefensePurchases(world, tile);
                }
            }
            MiningFacilityDomainState state = tile.state();
            // The destruction check runs after the pending receipts are reconciled, and it ends
            // the tick so no raid or production step runs on a destroyed facility.
            if (state.getHealth() <= 0.0D
                    && state.getRaidState().getPhase() == MiningFacilityRaidPhase.VULNERABLE) {
                resolveDestruction(world, tile);
                return;
            }
            if ((maintenanceDue || fallbackRepairDue) && state.isAwaitingRepair()) {
                reconcileAwaitingRepairReceipt(world, tile, data);
                // The state is re-read after each reconcile step so that later checks see what
                // that step changed.
                state = tile.state();
            }
            if ((maintenanceDue || fallbackRepairDue)
                    && state.hasFallbackAutoRepairScheduled()) {
                reconcileFallbackAutoRepair(world, tile, data);
                state = tile.state();
            }

            // A root at the block origin with no facility id gets no structure, raid, defense or
            // production work.
            if (tile.func_174877_v().equals(BlockPos.field_177992_a)
                    && state.getFacilityId() == null) {
                return;
            }
            if (structureDue) {
                reconcileStructure(world, tile);
            }
            if (maintenanceDue) {
                // A full receiver check runs only on this root's 1200-tick slot. Other maintenance
                // ticks do the lighter check.
                ensureReceiver(world, tile, isRootTickDue(tile, now, 1200));
            }

            MiningFacilityRaidPhase phase = state.getRaidState().getPhase();
            boolean tickRaidNow = phase == MiningFacilityRaidPhase.CAPTURING
                    || phase == MiningFacilityRaidPhase.IDLE && hostileChannelActive
                    || maintenanceDue
                    || raidDeadlineDue;
            if (tickRaidNow) {
                tickRaid(world, tile, state, now);
            }
            // When the defense controller reports a change, the defense runtime, the deferred
            // domain flag and the index snapshot are updated right away, without waiting for the
            // revision check below.
            if ((captureTick || maintenanceDue || raidDeadlineDue)
                    && FacilityDefenseController.tickMining(world, tile, state, now)) {
                state.markDefenseRuntimeChanged();
                tile.markDomainStateChangedDeferred();
                tile.markStateChanged(false);
                persistIndexSnapshot(world, tile);
            }

            if (maintenanceDue) {
                StormsteelFacilityAutomationController.tick(world, tile, now);
                state = tile.state();
                MiningFacilityProductionEngine.AdvanceResult production =
                        MiningFacilityProductionEngine.reconcile(state, now);
                processOperationalAlerts(world, tile, production);
            }

            if (maintenanceDue && (state.getRevision() != revisionBefore
                    || !sameUuid(receiverBefore, tile.getReceiverId())
                    || deferredIndexSnapshot)) {
                tile.markStateChanged(deferredIndexSnapshot);
                persistIndexSnapshot(world, tile);
                // With a deferred snapshot the raid card is pushed here on maintenance ticks that
                // do not fall on a multiple of 20 game ticks.
                if (deferredIndexSnapshot && shouldShowRaidCard(state, now)
                        && now % 20L != 0L) {
                    sendRaidCardToOwner(world.func_73046_m(), tile, true);
                }
            }
        }
    }

    /**
     * Offsets periodic work by an identity value so that facilities do not all run
     * their periodic work on the same server tick.
     */
    static boolean isScheduledTick(long now, long identity, int interval) {
        // A negative game time or a non-positive interval never schedules work. This also keeps
        // floorMod from dividing by zero.
        if (now < 0L || interval <= 0) {
            return false;
        }
        // Each term is reduced into [0, interval) with floorMod, so negative block-position keys
        // still work and the sum stays below twice the interval with no overflow. Example:
        // interval 20, now 45, identity 15 gives 5 + 15 = 20, and 20 % 20 is 0, so that facility
        // is due; at now 46 it is not.
        long modulus = interval;
        return (Math.floorMod(now, modulus)
                + Math.floorMod(identity, modulus)) % modulus == 0L;
    }

    private static boolean isRootTickDue(MiningFacilityTileEntity tile, long now,
            int interval) {
        return tile != null
                && isScheduledTick(now, tile.func_174877_v().func_218275_a(), interval);
    }

    private static boolean sameUuid(@Nullable UUID left, @Nullable UUID right) {
        return left == null ? right == null : left.equals(right);
    }

    private static boolean ensureRootIndexReconciledBeforeMutation(
            ServerWorld world, MiningFacilityWorldData data,
            MiningFacilityTileEntity tile) {
        // Any missing argument, a quarantine, or an index that no longer matches the tile refuses
        // mutation outright.
        if (world == null || data == null || tile == null || !tile.isInitialized()
                || tile.isQuarantined() || data.isQuarantined()
                || !indexMatchesTile(data, tile)) {
            return false;
        }
        UUID facilityId = tile.getFacilityId();
        // Reconciliation against the index runs at most once per facility per server process.
        // Later calls only re-check the recorded outcome.
        if (!INDEX_RECONCILED_THIS_PROCESS.contains(facilityId)) {
            MiningFacilityWorldData.FacilityIndexEntry entry =
                    data.get(facilityId);
            if (entry == null) {
                return false;
            }
            reconcileIdentityMatchingRoot(world, data, entry, tile);
        }
        // A facility whose reconciliation failure was audited stays blocked for the rest of the
        // process, even if a later call reconciles it again.
        return INDEX_RECONCILED_THIS_PROCESS.contains(facilityId)
                && !INDEX_RECONCILIATION_FAILURES_AUDITED.contains(facilityId)
                && indexMatchesTile(data, tile);
    }

    private static void reconcileForAccess(ServerWorld world,
            MiningFacilityTileEntity tile) {
        reconcileForAccess(world, tile, null);
    }

    private static boolean reconcileForAccess(ServerWorld world,
            MiningFacilityTileEntity tile,
            @Nullable MiningFacilityNetwork.FacilityAction oreTransferAction) {
        // Access reconciliation runs only for an initialized root that belongs to this world and
        // sits in a loaded chunk.
        if (world == null || tile == null || !tile.isInitialized()
                || tile.func_145831_w() != world
                || !world.func_175667_e(tile.func_174877_v())) {
            return false;
        }
        MiningFacilityWorldData data = MiningFacilityWorldData.get(world);
        if (data.isQuarantined() || tile.isQuarantined()) {
            return false;
        }
        if (!ensureRootIndexReconciledBeforeMutation(world, data, tile)) {
            return false;
        }
        MiningFacilityDomainState state = tile.state();
        reconcilePendingUpgrades(world, tile);
        reconcilePendingRepairs(world, tile);
        reconcilePendingDefensePurchases(world, tile);
        state = tile.state();
        if (state.isAwaitingRepair()) {
            reconcileAwaitingRepairReceipt(world, tile,
                    MiningFacilityWorldData.get(world));
            state = tile.state();
        }
        if (state.hasFallbackAutoRepairScheduled()) {
            reconcileFallbackAutoRepair(world, tile,
                    MiningFacilityWorldData.get(world));
            state = tile.state();
        }
        long revisionBefore = state.getRevision();
        long now = world.func_82737_E();
        tickRaid(world, tile, state, now);
        MiningFacilityProductionEngine.AdvanceResult production;
        if (isOreTransferAction(oreTransferAction)) {
            // Only ore-transfer actions wrap the production rebase in a diagnostics scope. The
            // reconcile call is the same either way.
            try (IceeServerDiagnostics.Scope rebase =
                    IceeServerDiagnostics.begin(
                            oreTransferOperation(
                                    oreTransferAction,
                                    OreTransferPhase.PRODUCTION_REBASE),
                            1L,
                            "elapsed_time")) {
                production = MiningFacilityProductionEngine.reconcile(
                        state, now);
            }
        } else {
            production = MiningFacilityProductionEngine.reconcile(state, now);
        }
        processOperationalAlerts(world, tile, production);
        if (state.getRevision() != revisionBefore) {
            tile.markStateChanged(false);
            // During an ore transfer persistence is deferred. The domain change is marked, and
            // true tells the caller that it still owes the index snapshot. Every other path
            // returns false.
            if (isOreTransferAction(oreTransferAction)) {
                tile.markDomainStateChangedDeferred();
                return true;
            }
            persistIndexSnapshot(world, tile);
        }
        return false;
    }

}
