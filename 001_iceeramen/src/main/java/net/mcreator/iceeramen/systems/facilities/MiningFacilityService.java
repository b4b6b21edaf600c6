/*
 * Runs mining facilities on the server: it places a facility from an item use, runs each root's
 * periodic maintenance and raid ticks, and checks player interaction packets. Placement checks the
 * dimension, the player's state, the world data quarantine flag and the owner's slot. It then
 * registers an index entry before building the structure, and undoes both if a later step fails.
 * Root ticks are spread out by a per-position modulo schedule and do nothing unless a capture, a
 * raid deadline, a snapshot or a structure interval is due. Interaction handling keeps per-player
 * sessions, sequence numbers and rate limits in static maps, and releasing a short friendly hold
 * opens a management session.
 */
package net.mcreator.iceeramen.systems.facilities;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;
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
     * RELEASE opens management only from FRIENDLY or ADMIN_PENDING; in any other mode it just ends
     * the session.
     */
    private enum InteractionMode {
        FRIENDLY,
        ADMIN_PENDING,
        HOSTILE
    }

    /**
     * Holds a creative removal request with the facility id and root the client claimed, plus the
     * game tick at which it is to be checked.
     */
    private static final class PendingCreativeRemoval {
        private final UUID claimedFacilityId;
        private final BlockPos claimedRoot;
        private final long validateAtTick;

        private PendingCreativeRemoval(UUID claimedFacilityId, BlockPos claimedRoot, long validateAtTick) {
            this.claimedFacilityId = claimedFacilityId;
            this.claimedRoot = claimedRoot.func_185334_h();
            this.validateAtTick = validateAtTick;
        }
    }

    /**
     * Result of a placement check: allow() carries an empty reason, and deny() carries the message
     * that place sends to the player.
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
     * The last operational status and its low and awaiting-resume flags, kept per facility id in
     * OPERATIONAL_ALERTS between maintenance passes.
     */
    private static final class OperationalAlertState {
        private MiningFacilityOperationalStatus status;
        private boolean low;
        private boolean awaitingResume;
    }

    /**
     * A friendly hold released before this many ticks opens management; a release at or after it
     * only ends the session.
     */
    public static final int FRIENDLY_COLLECT_TICKS = 40;

    private static final int HEARTBEAT_TIMEOUT_TICKS = 15;
    private static final int MANAGEMENT_SESSION_LIFETIME_TICKS = 1200;
    private static final int MANAGEMENT_ACTION_COOLDOWN_TICKS = 4;
    private static final long CREATIVE_REMOVAL_VALIDATION_DELAY_TICKS = 1L;
    public static final double INTERACTION_RAY_REACH = 6.25D;

    /**
     * Intervals in game ticks for the staggered root schedule: structure reconcile every 100,
     * maintenance every 20, and the duplicate receiver audit every 1200.
     */
    private static final int STRUCTURE_RECONCILE_INTERVAL = 100;
    private static final int SNAPSHOT_INTERVAL = 20;
    private static final int RECEIVER_DUPLICATE_AUDIT_INTERVAL = 1200;

    private static final int SESSION_VALIDATION_INTERVAL = 5;
    /**
     * A session accepts KEEPALIVE packets at most once per this many ticks, the same 5-tick
     * cadence as session validation.
     */
    private static final int INTERACTION_REQUEST_INTERVAL = SESSION_VALIDATION_INTERVAL;
    private static final double RAID_HUD_VISIBILITY_RANGE = 48.0D;
    private static final int RAID_HUD_VISIBILITY_LEASE_TICKS = 60;
    private static final long LOW_UPKEEP_TICKS = 12_000L;

    private static final String PLAYER_RAID_LOOT_PROGRESS_NBT = "IceeRamenFacilityRaidLootProgress";
    private static final String PLAYER_UPGRADE_DEBITS_NBT = "IceeRamenFacilityUpgradeMaterialDebits";
    private static final String PLAYER_REPAIR_DEBITS_NBT = "IceeRamenFacilityRepairMaterialDebits";
    /**
     * Per-thread flag that starts as FALSE, so setting it on one thread leaves other threads
     * unaffected.
     */
    private static final ThreadLocal<Boolean> STRUCTURE_MUTATION = new ThreadLocal<Boolean>() {
        @Override
        protected Boolean initialValue() {
            return Boolean.FALSE;
        }
    };

    /**
     * These maps are static and keyed by player or facility UUID, not by world; handleInteraction
     * clears a player's interaction and management entries on quarantine or ineligibility.
     */
    private static final Map<UUID, InteractionSession> SESSIONS = new HashMap<>();
    private static final Map<UUID, Integer> HOSTILE_SESSION_COUNTS = new HashMap<>();
    private static final Map<UUID, Integer> LAST_INTERACTION_SEQUENCE = new HashMap<>();
    private static final Map<UUID, Long> LAST_INTERACTION_START_TICK = new HashMap<>();
    private static final Map<UUID, Set<String>> PENDING_RAID_RECEIPT_KEYS = new HashMap<>();
    private static final Set<UUID> RAID_RECEIPT_INDEX_READY = new HashSet<>();
    private static final Map<UUID, ManagementSession> MANAGEMENT_SESSIONS = new HashMap<>();
    private static final Map<UUID, PendingCreativeRemoval> PENDING_CREATIVE_REMOVALS = new HashMap<>();
    private static long nextManagementSessionGeneration = 1L;
    private static final Map<UUID, OperationalAlertState> OPERATIONAL_ALERTS = new HashMap<>();
    private static final Set<String> HALF_HEALTH_ALERTS = new HashSet<>();

    private MiningFacilityService() {
    }

    public static ActionResultType place(ItemUseContext context, MiningFacilityResource resource) {
        if (context == null || resource == null) {
            return ActionResultType.FAIL;
        }
        World rawWorld = context.func_195991_k();
        PlayerEntity rawPlayer = context.func_195999_j();
        // The client side reports SUCCESS without doing anything; all placement work happens on
        // the server.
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
        // ownerVillage stays null here, so the owner comes from the placer alone and the messages
        // use the "You"/"Your" wording.
        VillageMissionTypes.VillageId ownerVillage = null;
        String owner = MiningFacilityOwnership.forPlacer(null, player.func_110124_au());
        MiningFacilityWorldData data = MiningFacilityWorldData.get(world);
        if (data.isQuarantined()) {
            deny(player, null,
                    "Mining facility data was written by a newer mod version; facility gameplay is read-only.");
            return ActionResultType.FAIL;
        }
        if (!data.canRegister(owner, resource)) {
            deny(player, null,
                    (ownerVillage == null ? "You already have" : ownerVillage.displayName() + " already has")
                            + " an active " + resource.getDisplayName() + " mining facility.");
            return ActionResultType.FAIL;
        }
        // With no clicked face, the root goes on the UP side of the clicked block; for example,
        // clicking a block at y 64 puts the root at y 65.
        Direction clickedFace = context.func_196000_l() == null ? Direction.UP : context.func_196000_l();
        BlockPos rootPos = context.func_195995_a().func_177972_a(clickedFace);
        Direction facing = player.func_174811_aO().func_176734_d();
        PlacementValidation validation = validatePlacement(world, resource, rootPos, facing);
        if (!validation.allowed) {
            deny(player, null, validation.reason);
            return ActionResultType.FAIL;
        }
        // The id and domain state are created only after validation passes, so a denied placement
        // leaves nothing behind.
        UUID facilityId = UUID.randomUUID();
        MiningFacilityDomainState domain = MiningFacilityDomainState.create(facilityId, owner,
                player.func_110124_au(), resource, world.func_82737_E());
        MiningFacilityWorldData.FacilityIndexEntry entry = new MiningFacilityWorldData.FacilityIndexEntry(facilityId,
                resource, owner, rootPos, facing);
        // register can still fail after canRegister passed, so the owner's slot is claimed before
        // any block is placed.
        if (!data.register(entry)) {
            deny(player, null, "That owner facility slot is no longer available.");
            return ActionResultType.FAIL;
        }
        boolean placed = placeStructure(world, resource, rootPos, facing, domain);
        // A failed build only releases the index entry, so the owner's slot becomes free again.
        if (!placed) {
            data.remove(facilityId);
            deny(player, null, "The complete mining facility footprint could not be placed.");
            return ActionResultType.FAIL;
        }
        TileEntity tile = world.func_175625_s(rootPos);
        if (!(tile instanceof MiningFacilityTileEntity)) {
            // Roll back both the index entry and the placed blocks.
            data.remove(facilityId);
            removeStructure(world, entry);
            deny(player, null, "The mining facility root failed to initialize.");
            return ActionResultType.FAIL;
        }
        MiningFacilityTileEntity root = (MiningFacilityTileEntity) tile;
        // The receiver, the index snapshot and the one item taken from the stack all come after
        // every rollback path, so a failed placement never uses up the item.
        ensureReceiver(world, root);
        persistIndexSnapshot(world, root);
        if (!player.func_184812_l_()) {
            context.func_195996_i().func_190918_g(1);
        }
        sendSnapshot(player, root, false);
        notifyOwner(world.func_73046_m(), root, "facility_placed", "Mining Facility Placed",
                (ownerVillage == null ? "Your " : ownerVillage.displayName() + "'s ")
                        + displayResource(resource) + " facility is now operational.", "info", 100, false);
        return ActionResultType.SUCCESS;
    }

    public static void tickRoot(MiningFacilityTileEntity tile) {
        if (tile == null || !tile.isInitialized() || !(tile.func_145831_w() instanceof ServerWorld)) {
            return;
        }
        ServerWorld world = (ServerWorld) tile.func_145831_w();
        if (!World.field_234918_g_.equals(world.func_234923_W_())) {
            return;
        }
        long now = world.func_82737_E();
        MiningFacilityDomainState initialState = tile.state();
        MiningFacilityRaidPhase initialPhase = initialState.getRaidState().getPhase();
        // A hostile hold counts only while the raid is IDLE; the isEmpty test skips the
        // per-facility session lookup when no one is interacting.
        boolean hostileChannelActive = initialPhase == MiningFacilityRaidPhase.IDLE
                && !SESSIONS.isEmpty()
                && hasActiveHostileSession(initialState.getFacilityId());
        boolean captureTick = initialPhase == MiningFacilityRaidPhase.CAPTURING || hostileChannelActive;
        // VULNERABLE and RECOVERING end on a stored game tick, and reaching it forces a raid tick
        // even off the schedule.
        boolean raidDeadlineDue = (initialPhase == MiningFacilityRaidPhase.VULNERABLE
                || initialPhase == MiningFacilityRaidPhase.RECOVERING)
                && now >= initialState.getRaidState().getPhaseEndsAtGameTick();
        boolean maintenanceDue = isRootTickDue(tile, now, SNAPSHOT_INTERVAL);
        boolean structureDue = isRootTickDue(tile, now, STRUCTURE_RECONCILE_INTERVAL);
        // Most calls return here before reading world data; with an interval of 20, a root does
        // maintenance on one tick in twenty.
        if (!captureTick && !raidDeadlineDue && !maintenanceDue && !structureDue) {
            return;
        }
        MiningFacilityWorldData data = MiningFacilityWorldData.get(world);
        if (data.isQuarantined() || tile.isQuarantined()) {
            return;
        }
        MiningFacilityWorldData.FacilityIndexEntry indexed = data.get(tile.getFacilityId());
        // A root whose index entry is missing or does not match is left alone, so a stray root
        // cannot act for the indexed facility.
        if (!indexMatchesTile(indexed, tile)) {
            return;
        }
        // Revision and receiver are captured before any change so that only a real change leads to
        // persistence at the end.
        long revisionBefore = tile.state().getRevision();
        UUID receiverBefore = tile.getReceiverId();
        // Pending upgrades and repairs are settled first, and the state is read again afterwards
        // so that the destruction check sees their result.
        if (maintenanceDue) { reconcilePendingUpgrades(world, tile); reconcilePendingRepairs(world, tile); }
        MiningFacilityDomainState state = tile.state();
        // A VULNERABLE root with zero or less health is destroyed and the tick ends, skipping
        // structure, raid and production work.
        if (state.getHealth() <= 0.0D && state.getRaidState().getPhase() == MiningFacilityRaidPhase.VULNERABLE) {
            resolveDestruction(world, tile);
            return;
        }
        if (maintenanceDue && state.isAwaitingRepair()) {
            reconcileAwaitingRepairReceipt(world, tile, data);
            state = tile.state();
        }
        // An uninitialized root at the origin has nothing to maintain.
        if (tile.func_174877_v().equals(BlockPos.field_177992_a) && state.getFacilityId() == null) {
            return;
        }
        if (structureDue) reconcileStructure(world, tile);
        // The duplicate audit needs the 1200-tick schedule to line up as well; since 1200 is a
        // multiple of 20, every audit tick is also a maintenance tick.
        if (maintenanceDue) ensureReceiver(world, tile, isRootTickDue(tile, now, RECEIVER_DUPLICATE_AUDIT_INTERVAL));
        MiningFacilityRaidPhase phase = state.getRaidState().getPhase();
        // The phase is read after the repair receipt step, so the raid decision uses the current
        // phase and not initialPhase.
        boolean tickRaidNow = phase == MiningFacilityRaidPhase.CAPTURING
                || (phase == MiningFacilityRaidPhase.IDLE && hostileChannelActive)
                || maintenanceDue
                || raidDeadlineDue;
        if (tickRaidNow) {
            tickRaid(world, tile, state, now);
        }
        if (maintenanceDue) {
            MiningFacilityProductionEngine.AdvanceResult production = MiningFacilityProductionEngine.reconcile(state, now);
            processOperationalAlerts(world, tile, production);
        }
        // Persistence is checked only on maintenance ticks, against the revision and receiver
        // captured at the start of this same call.
        if (maintenanceDue && (state.getRevision() != revisionBefore || !sameUuid(receiverBefore, tile.getReceiverId()))) {
            tile.markStateChanged(false);
            persistIndexSnapshot(world, tile);
        }
    }


    // Offsets the schedule by the root's identity so roots do not all run on the same tick.
    static boolean isScheduledTick(long now, long identity, int interval) {
        // Negative times and non-positive intervals are never due. For example, interval 20,
        // identity 15 and now 45 give 5 + 15 = 20, and 20 % 20 = 0, so the root is due at 45, 65,
        // 85; floorMod maps an identity of -5 to 15.
        if (now < 0L || interval <= 0) {
            return false;
        }
        long modulus = interval;
        return (Math.floorMod(now, modulus) + Math.floorMod(identity, modulus)) % modulus == 0L;
    }

    private static boolean isRootTickDue(MiningFacilityTileEntity tile, long now, int interval) {
        // The identity is a long derived from the root's position, so each root keeps a fixed
        // offset between ticks.
        return tile != null && isScheduledTick(now, tile.func_174877_v().func_218275_a(), interval);
    }

    private static boolean sameUuid(@Nullable UUID left, @Nullable UUID right) {
        // Two nulls count as equal, so a root that has never had a receiver does not force
        // persistence.
        return left == null ? right == null : left.equals(right);
    }

    /**
     * Brings pending upgrades, repairs, the raid state and production up to date before an interaction
     * observes the root.
     */
    private static void reconcileForAccess(ServerWorld world, MiningFacilityTileEntity tile) {
        // Does nothing unless the tile belongs to this world and the world's check on its position
        // passes.
        if (world == null || tile == null || !tile.isInitialized()
                || tile.func_145831_w() != world || !world.func_175667_e(tile.func_174877_v())) {
            return;
        }
        MiningFacilityWorldData data = MiningFacilityWorldData.get(world);
        if (data.isQuarantined() || tile.isQuarantined()) {
            return;
        }
        MiningFacilityDomainState state = tile.state();
        reconcilePendingUpgrades(world, tile);
        reconcilePendingRepairs(world, tile);
        state = tile.state();
        // The revision is taken after the pending upgrades and repairs, so only raid or production
        // changes decide whether this path persists the snapshot.
        long revisionBefore = state.getRevision();
        long now = world.func_82737_E();
        // Unlike tickRoot, the raid and production run here without waiting for the schedule, so
        // the interaction sees current values.
        tickRaid(world, tile, state, now);
        MiningFacilityProductionEngine.AdvanceResult production = MiningFacilityProductionEngine.reconcile(state, now);
        processOperationalAlerts(world, tile, production);
        if (state.getRevision() != revisionBefore) {
            tile.markStateChanged(false);
            persistIndexSnapshot(world, tile);
        }
    }

    public static void handleInteraction(ServerPlayerEntity player, UUID facilityId, BlockPos claimedRoot,
                                         MiningFacilityNetwork.InteractionAction action, int sequence) {
        if (player == null || facilityId == null || claimedRoot == null || action == null || !(player.field_70170_p instanceof ServerWorld)) {
            return;
        }
        ServerWorld world = (ServerWorld) player.field_70170_p;
        // Quarantine drops both sessions and tells the player why, while the ineligible case below
        // drops them silently.
        if (MiningFacilityWorldData.get(world).isQuarantined()) {
            removeInteractionSession(player.func_110124_au());
            MANAGEMENT_SESSIONS.remove(player.func_110124_au());
            deny(player, facilityId, "Mining facility data is read-only because it uses a newer schema.");
            return;
        }
        // Ineligible players or players outside the Overworld lose any open sessions.
        if (!isEligibleManager(player) || !World.field_234918_g_.equals(world.func_234923_W_())) {
            removeInteractionSession(player.func_110124_au());
            MANAGEMENT_SESSIONS.remove(player.func_110124_au());
            return;
        }
        // Creative removal and CANCEL skip the start rate limit and the sequence check.
        if (action == MiningFacilityNetwork.InteractionAction.CREATIVE_REMOVE) {
            handleCreativeRemovalRequest(player, facilityId, claimedRoot, sequence);
            return;
        }
        if (action == MiningFacilityNetwork.InteractionAction.CANCEL) {
            // CANCEL sends a cancel when there is no session or a matching one; a CANCEL for
            // another facility or sequence is ignored, so it cannot end the current session.
            InteractionSession current = SESSIONS.get(player.func_110124_au());
            if (current == null) {
                cancelSession(player, sequence, "");
            } else if (current.matches(facilityId, claimedRoot, sequence)) {
                cancelSession(player, sequence, "");
            }
            return;
        }
        long now = world.func_82737_E();
        // START is rate limited first, with no message; then its sequence must be accepted, and a
        // replayed or out-of-order one is denied with a message.
        if (action == MiningFacilityNetwork.InteractionAction.START && !acceptInteractionStartRate(player.func_110124_au(), now)) {
            return;
        }
        InteractionSession session = null;
        if (action == MiningFacilityNetwork.InteractionAction.START
                && !acceptInteractionStartSequence(player.func_110124_au(), sequence)) {
            deny(player, facilityId, "A replayed or out-of-order facility interaction was rejected.");
            return;
        }
        if (action != MiningFacilityNetwork.InteractionAction.START) {
            session = SESSIONS.get(player.func_110124_au());
            if (session == null) {
                cancelSession(player, sequence, "The facility interaction expired.");
                return;
            }
            // Packets that do not match the current session are ignored rather than cancelling it.
            if (!session.matches(facilityId, claimedRoot, sequence)) {
                return;
            }
            // For example, a keepalive accepted at tick 100 sets the next allowed tick to 105, so
            // one at 103 is dropped without refreshing the heartbeat.
            if (action == MiningFacilityNetwork.InteractionAction.KEEPALIVE) {
                if (now < session.nextKeepaliveAllowedTick) {
                    return;
                }
                session.nextKeepaliveAllowedTick = now + INTERACTION_REQUEST_INTERVAL;
            }
        }
        if (action == MiningFacilityNetwork.InteractionAction.START) {
            // START is accepted only if the server's own target for the player resolves to the
            // same facility id and root the client claimed.
            MiningFacilityTileEntity selected = resolveInteractionTarget(world, player);
            if (selected == null || !facilityId.equals(selected.getFacilityId()) || !claimedRoot.equals(selected.func_174877_v())) {
                cancelSession(player, sequence, "The selected facility is out of reach.");
                return;
            }
        }
        MiningFacilityTileEntity tile = resolveTile(world, facilityId, claimedRoot);
        if (tile == null || !validateReachAndSight(player, tile)) {
            cancelSession(player, sequence, "The facility is out of reach.");
            return;
        }
        if (action == MiningFacilityNetwork.InteractionAction.START) {
            startSession(player, tile, sequence);
            return;
        }
        // Follow-up packets check again, at the current tick, that the session still fits this
        // player and tile.
        if (!validateInteractionSessionRelation(player, tile, session, world.func_82737_E())) {
            cancelSession(player, sequence, "The facility interaction is no longer valid.");
            return;
        }
        if (action == MiningFacilityNetwork.InteractionAction.KEEPALIVE) {
            session.lastHeartbeatTick = world.func_82737_E();
            return;
        }
        // For example, a FRIENDLY session started at tick 200 and released at 230 (30 < 40) opens
        // management and sends a full snapshot; released at 240 it only ends. Both branches remove
        // the session before sending the final progress.
        if (action == MiningFacilityNetwork.InteractionAction.RELEASE) {
            if ((session.mode != InteractionMode.FRIENDLY && session.mode != InteractionMode.ADMIN_PENDING)
                    || world.func_82737_E() - session.startTick >= FRIENDLY_COLLECT_TICKS) {
                removeInteractionSession(player.func_110124_au());
                sendSessionProgress(player, tile, session, false, "");
            } else {
                removeInteractionSession(player.func_110124_au());
                sendSessionProgress(player, tile, session, false, "");
                openManagementSession(player, tile);
                sendSnapshot(player, tile, true);
            }
        }
    }


    public static void handleAction(ServerPlayerEntity player, UUID facilityId, BlockPos claimedRoot,
                                    String dimensionId, UUID managementSessionId, long snapshotRevision,
                                    int requestNonce, MiningFacilityNetwork.FacilityAction action) {
        // Passes an empty string as the final argument of the fuller overload.
        handleAction(player, facilityId, claimedRoot, dimensionId, managementSessionId,
                snapshotRevision, requestNonce, action, "");
    }

}
