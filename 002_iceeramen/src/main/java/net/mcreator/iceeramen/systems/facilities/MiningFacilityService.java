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
import net.mcreator.iceeramen.systems.structures.CreativeStructureRemovalService;
import net.mcreator.iceeramen.systems.structures.CreativeStructureRemovalTargeting;
import net.minecraft.block.BlockState;
import net.minecraft.util.DamageSource;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.vector.Vector3d;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import net.minecraft.item.Item;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.server.MinecraftServer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import net.mcreator.iceeramen.config.StormsteelFacilityConfig;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.ListNBT;
import net.minecraft.nbt.StringNBT;
import net.minecraftforge.common.util.Constants;
import java.io.File;
import java.util.Arrays;
import net.mcreator.iceeramen.systems.persistence.ServerTargetedPersistence;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.world.chunk.ChunkStatus;
import net.minecraft.world.chunk.IChunk;
import java.io.IOException;
import net.mcreator.iceeramen.systems.integration.LuckPermsVillageIntegration;
import java.math.BigDecimal;
import java.math.RoundingMode;
import net.mcreator.iceeramen.config.FacilityDefenseConfig;
import net.mcreator.iceeramen.systems.economy.BossDropEconomyService;
import net.mcreator.iceeramen.systems.economy.EconomyLedger;
import net.mcreator.iceeramen.systems.facilitydefense.FacilityDefenseBossCatalog;
import net.mcreator.iceeramen.systems.facilitydefense.FacilityDefenseState;
import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.systems.facilitydefense.FacilityDefenseActorControl;
import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.minecraft.entity.LivingEntity;
import net.minecraft.block.Blocks;
import net.minecraft.entity.Entity;
import java.util.Collection;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.block.Block;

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
        boolean structureDue = isRootTickDue(tile, now, STRUCTURE_RECONCILE_INTERVAL);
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
                ensureReceiver(world, tile, isRootTickDue(tile, now, RECEIVER_DUPLICATE_AUDIT_INTERVAL));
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

	private enum InteractionMode
	{
		FRIENDLY,
		ADMIN_PENDING,
		HOSTILE
	}

	/** Result of a collection attempt — carries the player message, the amount collected and whether state changed. */
	private static final class CollectionResult
	{
		private final String message;
		private final long amount;
		private final boolean mutated;

		private CollectionResult(String message, long amount, boolean mutated)
		{
			this.message = message;
			this.amount = amount;
			this.mutated = mutated;
		}

		private static CollectionResult collected(String message, long amount)
		{
			// A negative amount is clamped, so collected(msg, -5) reports 0 collected while still
			// marking the state as changed.
			return new CollectionResult(message, Math.max(0L, amount), true);
		}

		private static CollectionResult denied(String message)
		{
			return new CollectionResult(message, 0L, false);
		}

		/**
		 * The collection has already been applied, but mutated is false, so callers treat it as
		 * not committed while still reporting the amount.
		 */
		private static CollectionResult indexPersistenceRejected(long amount)
		{
			return new CollectionResult(
					"The collection was applied, but its recovery snapshot could not be confirmed. "
							+ "Reopen the facility before collecting again.",
					Math.max(0L, amount),
					false
			);
		}
	}

	public static void handleInteraction(
			ServerPlayerEntity player,
			UUID facilityId,
			BlockPos claimedRoot,
			MiningFacilityNetwork.InteractionAction action,
			int sequence
	)
	{
		if (
				player == null
						|| facilityId == null
						|| claimedRoot == null
						|| action == null
						|| !(player.field_70170_p instanceof ServerWorld)
		)
		{
			return;
		}

		ServerWorld world = (ServerWorld) player.field_70170_p;
		boolean starting = action == MiningFacilityNetwork.InteractionAction.START;
		// The START sequence is checked before quarantine or eligibility. A rejected start gets
		// both an inactive-session reply and a deny message.
		if (starting && !acceptInteractionStartSequence(player.func_110124_au(), sequence))
		{
			sendInactiveSession(
					player,
					facilityId,
					sequence,
					"A replayed or out-of-order facility interaction was rejected."
			);
			deny(
					player,
					facilityId,
					"A replayed or out-of-order facility interaction was rejected."
			);
			return;
		}
		if (starting)
		{
			// A new START discards the previous interaction session before any other check, so a
			// START rejected later on still leaves no session.
			removeInteractionSession(player.func_110124_au());
		}
		MiningFacilityWorldData quarantinedData = MiningFacilityWorldData.get(world);
		if (quarantinedData.isQuarantined())
		{
			// Clear in-memory session state so a player cannot resume a pre-quarantine
			// session.
			removeInteractionSession(player.func_110124_au());
			MANAGEMENT_SESSIONS.remove(player.func_110124_au());
			if (starting)
			{
				sendInactiveSession(
						player, facilityId, sequence,
						"Mining facility data is read-only because it uses a newer schema."
				);
			}
			deny(
					player, facilityId,
					"Mining facility data is read-only because it uses a newer schema."
			);
			return;
		}

		// Ineligible players and other dimensions get no deny message. Only a START receives an
		// inactive-session reply, so the client can close its pending view.
		if (!isEligibleManager(player) || !World.field_234918_g_.equals(world.func_234923_W_()))
		{
			removeInteractionSession(player.func_110124_au());
			MANAGEMENT_SESSIONS.remove(player.func_110124_au());
			if (starting)
			{
				sendInactiveSession(
						player,
						facilityId,
						sequence,
						"The facility interaction is not available here."
				);
			}
			return;
		}

		// Creative administration is a one-off destructive request, unlike the
		// lifecycle-managed survival interaction paths below.
		if (action == MiningFacilityNetwork.InteractionAction.CREATIVE_REMOVE)
		{
			handleCreativeRemovalRequest(player, facilityId, claimedRoot, sequence);
			return;
		}

		// CANCEL is idempotent and does not resolve the facility tile.
		if (action == MiningFacilityNetwork.InteractionAction.CANCEL)
		{
			InteractionSession current = SESSIONS.get(player.func_110124_au());
			if (current == null)
			{
				// A CANCEL with no session still replies, so the client clears its state. A CANCEL
				// for a different facility, root or sequence is ignored silently.
				cancelSession(player, sequence, "");
			}
			else if (current.matches(facilityId, claimedRoot, sequence))
			{
				cancelSession(player, sequence, "");
			}
			return;
		}

		long now = world.func_82737_E();

		// The START rate guard precedes target resolution.
		if (starting && !acceptInteractionStartRate(player.func_110124_au(), now))
		{
			sendInactiveSession(
					player,
					facilityId,
					sequence,
					"The facility interaction was started too quickly. Try again."
			);
			return;
		}

		InteractionSession session = null;
		if (!starting)
		{
			session = SESSIONS.get(player.func_110124_au());
			if (session == null)
			{
				sendInactiveSession(
						player,
						facilityId,
						sequence,
						"The facility interaction expired."
				);
				return;
			}

			// Packets from an older or different session are dropped without a reply, so the
			// current session stays untouched.
			if (!session.matches(facilityId, claimedRoot, sequence))
			{
				return;
			}

			if (action == MiningFacilityNetwork.InteractionAction.KEEPALIVE)
			{
				// Keepalives are throttled to one per 5 ticks. With one accepted at tick 100, the
				// next is accepted at 105. Throttled keepalives are dropped without refreshing
				// lastHeartbeatTick.
				if (now < session.nextKeepaliveAllowedTick)
				{
					return;
				}

				session.nextKeepaliveAllowedTick = now + 5L;
			}
		}

		MiningFacilityTileEntity tile;
		// START picks the target from what the player is actually looking at and requires it to
		// match the claimed id and root. Other actions resolve the claimed id and root, then check
		// reach.
		if (action == MiningFacilityNetwork.InteractionAction.START)
		{
			MiningFacilityTileEntity selected = resolveInteractionTarget(world, player);
			if (
					selected == null
							|| !facilityId.equals(selected.getFacilityId())
							|| !claimedRoot.equals(selected.func_174877_v())
			)
			{
				sendInactiveSession(
						player,
						facilityId,
						sequence,
						"The selected facility is out of reach."
				);
				return;
			}
			tile = selected;
		}
		else
		{
			tile = resolveTile(world, facilityId, claimedRoot);
			if (tile == null || !validateReachAndSight(player, tile))
			{
				cancelSession(player, sequence, "The facility is out of reach.");
				return;
			}
		}

		if (action == MiningFacilityNetwork.InteractionAction.START)
		{
			startSession(player, tile, sequence);
			return;
		}

		if (!validateInteractionSessionRelation(player, tile, session, world.func_82737_E()))
		{
			cancelSession(player, sequence, "The facility interaction is no longer valid.");
			return;
		}

		if (action == MiningFacilityNetwork.InteractionAction.KEEPALIVE)
		{
			session.lastHeartbeatTick = world.func_82737_E();
			return;
		}

		if (action == MiningFacilityNetwork.InteractionAction.RELEASE)
		{
			// A quick release of a friendly or pending-admin interaction opens the
			// management view; any other release just ends the interaction.
			if (
					(session.mode != InteractionMode.FRIENDLY
							&& session.mode != InteractionMode.ADMIN_PENDING)
					|| world.func_82737_E() - session.startTick >= 40L
			)
			{
				removeInteractionSession(player.func_110124_au());
				sendSessionProgress(player, tile, session, false, "");
			}
			else
			{
				removeInteractionSession(player.func_110124_au());
				sendSessionProgress(player, tile, session, false, "");
				openManagementSession(player, tile);
				sendSnapshot(player, tile, true);
			}
		}
	}

	public static void handleAction(
			ServerPlayerEntity player,
			UUID facilityId,
			BlockPos claimedRoot,
			String dimensionId,
			UUID managementSessionId,
			long snapshotRevision,
			int requestNonce,
			MiningFacilityNetwork.FacilityAction action
	)
	{
		// This overload passes an empty argument, so ASSIGN_VILLAGE and HIRE_GUARD_BOSS sent
		// through it always fail the argument check.
		handleAction(
				player,
				facilityId,
				claimedRoot,
				dimensionId,
				managementSessionId,
				snapshotRevision,
				requestNonce,
				action,
				""
		);
	}

	public static void handleAction(
			ServerPlayerEntity player,
			UUID facilityId,
			BlockPos claimedRoot,
			String dimensionId,
			UUID managementSessionId,
			long snapshotRevision,
			int requestNonce,
			MiningFacilityNetwork.FacilityAction action,
			String actionArgument
	)
	{
		// Malformed requests are dropped without any reply. Valid nonces lie in 1..1000000000, and
		// a negative snapshot revision is rejected.
		if (
				player == null
						|| facilityId == null
						|| claimedRoot == null
						|| dimensionId == null
						|| managementSessionId == null
						|| snapshotRevision < 0L
						|| requestNonce <= 0
						|| requestNonce > 1000000000
						|| action == null
						|| !(player.field_70170_p instanceof ServerWorld)
		)
		{
			return;
		}

		ServerWorld world = (ServerWorld) player.field_70170_p;

		// The outer scope times the whole request; the nested scope covers ore
		// transfer actions only.
		String diagnosticContext = IceeServerDiagnostics.isEnabled()
				? IceeServerDiagnostics.dimension(world) + "|action=" + action.name()
				: "";
		try (IceeServerDiagnostics.Scope ignored = IceeServerDiagnostics.begin(
				"facility.mine.management_action", 1L, diagnosticContext))
		{
			// This is null for actions that are not ore transfers. Otherwise it is closed in the
			// finally block below.
			IceeServerDiagnostics.Scope oreTransfer = beginOreTransferAction(
					action, diagnosticContext);
			// Any ore reconciliation still pending is persisted on every exit path.
			MiningFacilityTileEntity tile = null;
			boolean deferredOreIndexSnapshot = false;
			try
			{
			UUID playerId = player.func_110124_au();
			MiningFacilityWorldData quarantinedData = MiningFacilityWorldData.get(world);
			if (quarantinedData.isQuarantined())
			{
				MANAGEMENT_SESSIONS.remove(playerId);
				sendStandaloneActionRejection(
						player, facilityId, claimedRoot, managementSessionId, snapshotRevision,
						requestNonce, action,
						"Mining facility data is read-only because it uses a newer schema."
				);
				deny(
						player,
						facilityId,
						"Mining facility data is read-only because it uses a newer schema."
				);
				return;
			}

			ManagementSession session = MANAGEMENT_SESSIONS.get(playerId);

			if (
					!isEligibleManager(player)
							|| !World.field_234918_g_.equals(world.func_234923_W_())
							|| !"minecraft:overworld".equals(dimensionId)
			)
			{
				MANAGEMENT_SESSIONS.remove(playerId);
				sendStandaloneActionRejection(
						player, facilityId, claimedRoot, managementSessionId, snapshotRevision,
						requestNonce, action,
						"The facility management session is no longer valid."
				);
				deny(
						player,
						facilityId,
						"The facility management session is no longer valid."
				);
				return;
			}

			// An unauthenticated request does not remove the stored session, so a mismatched id
			// leaves the player's real session intact.
			if (
					session == null
							|| !session.matches(facilityId, claimedRoot, dimensionId, managementSessionId)
			)
			{
				sendStandaloneActionRejection(
						player, facilityId, claimedRoot, managementSessionId, snapshotRevision,
						requestNonce, action,
						"The facility management request was not authenticated."
				);
				deny(
						player,
						facilityId,
						"The facility management request was not authenticated."
				);
				return;
			}

			long now = world.func_82737_E();
			// The expired session is always removed. A snapshot is sent only if the index entry's
			// root still matches the claimed root.
			if (session.isExpired(now))
			{
				MANAGEMENT_SESSIONS.remove(playerId);
				MiningFacilityWorldData.FacilityIndexEntry expiredEntry =
						MiningFacilityWorldData.get(world).get(facilityId);
				MiningFacilityTileEntity expiredTile = expiredEntry != null
						&& expiredEntry.rootPos.equals(claimedRoot)
						? resolveTile(world, facilityId, claimedRoot)
						: null;
				if (expiredTile != null)
				{
					sendActionSnapshot(
							player,
							expiredTile,
							session,
							requestNonce,
							action,
							ActionOutcome.rejected(
									"The facility management session expired."
							).terminal()
					);
				}
				else
				{
					sendStandaloneActionRejection(
							player, facilityId, claimedRoot, managementSessionId, snapshotRevision,
							requestNonce, action,
							"The facility management session expired."
					);
				}
				deny(
						player,
						facilityId,
						"The facility management session expired."
				);
				return;
			}

			// The nonce is consumed before CLOSE and before any tile lookup. A replay is rejected
			// but does not end the session.
			if (!session.acceptRequestNonce(requestNonce))
			{
				MiningFacilityTileEntity replayTile = resolveTile(world, facilityId, claimedRoot);
				if (replayTile != null)
				{
					sendActionSnapshot(
							player,
							replayTile,
							session,
							requestNonce,
							action,
							ActionOutcome.rejected(
									"A replayed or out-of-order facility request was rejected."
							)
					);
				}
				else
				{
					sendStandaloneActionRejection(
							player, facilityId, claimedRoot, managementSessionId, snapshotRevision,
							requestNonce, action,
							"A replayed or out-of-order facility request was rejected."
					);
				}
				deny(
						player,
						facilityId,
						"A replayed or out-of-order facility request was rejected."
				);
				return;
			}

			// CLOSE ends the session without a reply and without resolving the facility.
			if (action == MiningFacilityNetwork.FacilityAction.CLOSE)
			{
				MANAGEMENT_SESSIONS.remove(playerId);
				return;
			}

			MiningFacilityWorldData.FacilityIndexEntry entry =
					MiningFacilityWorldData.get(world).get(facilityId);
			// The tile is resolved only when the index still places this facility at the claimed
			// root.
			tile = entry != null && entry.rootPos.equals(claimedRoot)
					? resolveTile(world, facilityId, claimedRoot)
					: null;
			if (tile == null || !validateReachAndSight(player, tile))
			{
				MANAGEMENT_SESSIONS.remove(playerId);
				if (tile != null)
				{
					sendActionSnapshot(
							player,
							tile,
							session,
							requestNonce,
							action,
							ActionOutcome.rejected(
									"The facility is no longer in management range."
							).terminal()
					);
				}
				else
				{
					sendStandaloneActionRejection(
							player, facilityId, claimedRoot, managementSessionId, snapshotRevision,
							requestNonce, action,
							"The facility is no longer in management range."
					);
				}
				deny(
						player,
						facilityId,
						"The facility is no longer in management range."
				);
				return;
			}

			MiningFacilityWorldData actionData = MiningFacilityWorldData.get(world);
			// Mutations proceed only once the root index has reconciled. Otherwise the session is
			// ended, so the client must reopen it.
			if (!ensureRootIndexReconciledBeforeMutation(world, actionData, tile))
			{
				MANAGEMENT_SESSIONS.remove(playerId);
				String recoveryMessage = "The facility state is still reconciling. Try again shortly.";
				sendActionSnapshot(
						player,
						tile,
						session,
						requestNonce,
						action,
						ActionOutcome.rejected(recoveryMessage).terminal()
				);
				deny(player, facilityId, recoveryMessage);
				return;
			}

			// Refresh the village authorization immediately before the authority checks.
			session.lastValidationTick = now;
			MiningFacilityVillageAccess.refreshAuthoritative(player);
			// This returns true when an ore index snapshot was deferred. Every exit after this
			// point persists it, and the finally block repeats the call in case an exception
			// skipped it.
			deferredOreIndexSnapshot = reconcileForManagementAction(world, tile, action);
			MiningFacilityDomainState state = tile.state();
			// A null argument is treated the same as an empty one, and surrounding whitespace
			// never counts.
			String normalizedActionArgument = actionArgument == null
					? ""
					: actionArgument.trim();
			boolean requiresArgument =
					action == MiningFacilityNetwork.FacilityAction.ASSIGN_VILLAGE
							|| action == MiningFacilityNetwork.FacilityAction.HIRE_GUARD_BOSS;
			// The argument must be present exactly when the action needs one. ASSIGN_VILLAGE with
			// "" is rejected, as is COLLECT with "x". At most 64 characters are allowed after
			// trimming.
			if (
					requiresArgument != !normalizedActionArgument.isEmpty()
							|| normalizedActionArgument.length() > 64
			)
			{
				deferredOreIndexSnapshot =
						persistDeferredOreReconciliation(
								world, tile, action, deferredOreIndexSnapshot);
				sendActionSnapshot(
						player,
						tile,
						session,
						requestNonce,
						action,
						ActionOutcome.rejected("That facility action argument is invalid.")
				);
				deny(player, facilityId, "That facility action argument is invalid.");
				return;
			}
			// NPC-managed facilities are refused before any ownership check, so even an owner or
			// administrator cannot manage them.
			if (MiningFacilityOwnership.isNpcManaged(state))
			{
				deferredOreIndexSnapshot =
						persistDeferredOreReconciliation(
								world, tile, action, deferredOreIndexSnapshot);
				MANAGEMENT_SESSIONS.remove(playerId);
				String npcManagementMessage =
						"The Stormsteel Facility is operated by the Rain NPC faction and cannot be managed by players.";
				sendActionSnapshot(
						player,
						tile,
						session,
						requestNonce,
						action,
						ActionOutcome.rejected(npcManagementMessage).terminal()
				);
				deny(player, facilityId, npcManagementMessage);
				return;
			}

			boolean administratorAction = isAdministratorAction(action);
			boolean repairAction = action == MiningFacilityNetwork.FacilityAction.REPAIR;
			// Administrator actions require the village assignment permission, even from the
			// owner.
			boolean authorized = administratorAction
					? MiningFacilityVillageAccess.canAssignVillage(player)
					// Repairs are open to the owner and to village administrators; every
					// other action is owner-only.
					: repairAction
					? MiningFacilityOwnership.isOwnedBy(player, state)
					|| MiningFacilityVillageAccess.canAssignVillage(player)
					: MiningFacilityOwnership.isOwnedBy(player, state);
			if (!authorized)
			{
				deferredOreIndexSnapshot =
						persistDeferredOreReconciliation(
								world, tile, action, deferredOreIndexSnapshot);
				MANAGEMENT_SESSIONS.remove(playerId);
				String authorizationMessage = administratorAction
						? "Creative mode and the facility village assignment permission are required."
						: repairAction
						? "Only the facility owner, assigned village, or an authorized administrator can repair this facility."
						: "Only the facility owner can manage this facility.";
				sendActionSnapshot(
						player,
						tile,
						session,
						requestNonce,
						action,
						ActionOutcome.rejected(authorizationMessage).terminal()
				);
				deny(player, facilityId, authorizationMessage);
				return;
			}

			// The revision must match both the one this session last saw and the tile's current
			// one. A stale view is refreshed but keeps the session open.
			if (
					snapshotRevision != session.snapshotRevision
							|| snapshotRevision != tile.getManagementRevision()
			)
			{
				deferredOreIndexSnapshot =
						persistDeferredOreReconciliation(
								world, tile, action, deferredOreIndexSnapshot);
				// The returned snapshot refreshes the client's stale view.
				sendActionSnapshot(
						player,
						tile,
						session,
						requestNonce,
						action,
						ActionOutcome.rejected(
								"That facility view was stale; it has been refreshed."
						)
				);
				deny(
						player,
						facilityId,
						"That facility view was stale; it has been refreshed."
				);
				return;
			}

			// REFRESH also skips the operational, raid-lock and cooldown checks, and it does not
			// record an action time.
			if (action == MiningFacilityNetwork.FacilityAction.REFRESH)
			{
				deferredOreIndexSnapshot =
						persistDeferredOreReconciliation(
								world, tile, action, deferredOreIndexSnapshot);
				// Refresh bypasses the action cooldown below.
				sendActionSnapshot(
						player,
						tile,
						session,
						requestNonce,
						action,
						ActionOutcome.success("Facility data refreshed.", 0L, false)
				);
				return;
			}

			// A non-operational facility accepts only a repair, and only while it is
			// awaiting one.
			if (
					!state.isOperational()
							&& (
							!state.isAwaitingRepair()
									|| action != MiningFacilityNetwork.FacilityAction.REPAIR
					)
			)
			{
				deferredOreIndexSnapshot =
						persistDeferredOreReconciliation(
								world, tile, action, deferredOreIndexSnapshot);
				sendActionSnapshot(
						player,
						tile,
						session,
						requestNonce,
						action,
						ActionOutcome.rejected(
								"This facility must be repaired before it can be managed."
						)
				);
				deny(
						player,
						facilityId,
						"This facility must be repaired before it can be managed."
				);
				return;
			}

			// A raid phase that locks management ends the session, not just this request.
			if (state.getRaidState().getPhase().locksManagement())
			{
				deferredOreIndexSnapshot =
						persistDeferredOreReconciliation(
								world, tile, action, deferredOreIndexSnapshot);
				MANAGEMENT_SESSIONS.remove(playerId);
				sendActionSnapshot(
						player,
						tile,
						session,
						requestNonce,
						action,
						ActionOutcome.rejected(
								"Facility management is locked during capture or vulnerability."
						).terminal()
				);
				deny(
						player,
						facilityId,
						"Facility management is locked during capture or vulnerability."
				);
				return;
			}

			if (!session.canActAt(now))
			{
				deferredOreIndexSnapshot =
						persistDeferredOreReconciliation(
								world, tile, action, deferredOreIndexSnapshot);
				// This rejected request has consumed its nonce but does not update the
				// cooldown baseline.
				sendActionSnapshot(
						player,
						tile,
						session,
						requestNonce,
						action,
						ActionOutcome.rejected(
								"Facility management requests are arriving too quickly."
						)
				);
				deny(
						player,
						facilityId,
						"Facility management requests are arriving too quickly."
				);
				return;
			}

			// The cooldown baseline is recorded before the action runs, so failed and no-op
			// actions also count toward the rate limit.
			session.recordAction(now);
			// These baselines let the UPGRADE check and finalizeActionMutation see what this
			// action changed.
			long managementRevisionBefore = tile.getManagementRevision();
			long interactionRevisionBefore = tile.getInteractionRevision();
			long domainRevisionBefore = state.getRevision();

			ActionOutcome outcome;
			switch (action)
			{
				case COLLECT:
					CollectionResult collection = collectOutput(player, tile);
					outcome = collection.mutated
							? ActionOutcome.success(
							collection.message, collection.amount, true
					)
							: ActionOutcome.noOp(collection.message);
					break;
				case DEPOSIT_ONE:
					outcome = depositFuel(player, tile, 1);
					break;
				case DEPOSIT_ALL:
					// The largest int count is passed as the deposit limit for a deposit-all.
					outcome = depositFuel(player, tile, Integer.MAX_VALUE);
					break;
				case WITHDRAW:
					outcome = withdrawFuel(player, tile);
					break;
				case UPGRADE:
					upgrade(player, tile);
					// An upgrade counts as successful only if it advanced the domain state
					// revision.
					boolean upgraded = tile.state().getRevision() != domainRevisionBefore;
					outcome = upgraded
							? ActionOutcome.success("Facility upgrade completed.", 0L, true)
							: ActionOutcome.noOp(
									"The facility upgrade did not change the current tier."
							);
					break;
				case ASSIGN_VILLAGE:
					outcome = reassignVillageOwner(player, tile, normalizedActionArgument);
					break;
				case UNASSIGN_VILLAGE:
					outcome = reassignVillageOwner(player, tile, null);
					break;
				case REPAIR:
					outcome = repairFacility(player, tile);
					break;
				case GUARD_UPGRADE:
					outcome = purchaseGuardUpgrade(player, tile);
					break;
				case HIRE_GUARD_BOSS:
					outcome = hireGuardBoss(player, tile, normalizedActionArgument);
					break;
				default:
					outcome = ActionOutcome.rejected("That facility action is not supported.");
					break;
			}

			// A committed mutation writes its own index snapshot, which replaces any deferred one,
			// so the deferred flag is cleared. If the index write is rejected, the mutation stays
			// applied but the session ends.
			if (outcome.mutated)
			{
				finalizeActionMutation(
						tile,
						action,
						managementRevisionBefore,
						interactionRevisionBefore
				);
				boolean indexAccepted =
						persistIndexSnapshotForAction(world, tile, action);
				deferredOreIndexSnapshot = false;
				if (!indexAccepted)
				{
					MANAGEMENT_SESSIONS.remove(playerId);
					outcome = ActionOutcome.indexPersistenceRejected(outcome.acceptedAmount);
				}
			}
			else
			{
				deferredOreIndexSnapshot =
						persistDeferredOreReconciliation(
								world, tile, action, deferredOreIndexSnapshot);
			}
			// The recorded workload is the accepted amount, including when index persistence was
			// rejected.
			if (oreTransfer != null)
			{
				oreTransfer.workload(outcome.acceptedAmount);
			}
			sendActionSnapshot(player, tile, session, requestNonce, action, outcome);
			}
			finally
			{
				// The nested finally closes the ore transfer scope even if persisting the deferred
				// reconciliation throws.
				try
				{
					deferredOreIndexSnapshot =
							persistDeferredOreReconciliation(
									world, tile, action, deferredOreIndexSnapshot);
				}
				finally
				{
					if (oreTransfer != null)
					{
						oreTransfer.close();
					}
				}
			}
		}
	}

	/**
	 * This returns null for actions with no ore transfer operation name.
	 */
	private static IceeServerDiagnostics.Scope beginOreTransferAction(
			MiningFacilityNetwork.FacilityAction action, String boundedContext)
	{
		String operation = oreTransferOperation(action, null);
		return operation.isEmpty()
				? null
				: IceeServerDiagnostics.beginCritical(
				operation, 1L, boundedContext == null ? "" : boundedContext);
	}

	/**
	 * This returns true only when ore transfer reconciliation deferred its index snapshot. Access
	 * reconciliation never defers one.
	 */
	private static boolean reconcileForManagementAction(
			ServerWorld world, MiningFacilityTileEntity tile,
			MiningFacilityNetwork.FacilityAction action)
	{
		if (isOreTransferAction(action))
		{
			return reconcileForOreTransfer(world, tile, action, "management_action");
		}
		reconcileForAccess(world, tile, action);
		return false;
	}

    /**
     * committed tells callers whether the index changed at all. persistenceDeferred is true only
     * when the removal is committed but saving is still outstanding.
     */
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

    /**
     * The diagnostics scope closes through try-with-resources even if reconciliation throws. A
     * null context is recorded as "".
     */
    private static boolean reconcileForOreTransfer(
            ServerWorld world,
            MiningFacilityTileEntity tile,
            MiningFacilityNetwork.FacilityAction action,
            String boundedContext) {
        try (IceeServerDiagnostics.Scope reconcile = IceeServerDiagnostics.begin(
                oreTransferOperation(action, OreTransferPhase.ACCESS_RECONCILE),
                1L,
                boundedContext == null ? "" : boundedContext)) {
            return reconcileForAccess(world, tile, action);
        }
    }

    /**
     * True means the deferred ore reconciliation still needs persisting. That requires a pending
     * flag, a non-null tile, an ore-transfer action, and persistIndexSnapshotForAction returning
     * false.
     */
    private static boolean persistDeferredOreReconciliation(
            ServerWorld world,
            @Nullable MiningFacilityTileEntity tile,
            MiningFacilityNetwork.FacilityAction action,
            boolean pending) {
        return pending && tile != null && isOreTransferAction(action)
                && !persistIndexSnapshotForAction(world, tile, action);
    }

    /**
     * Only these three actions get the ore-transfer diagnostics scopes and deferred-persistence
     * handling.
     */
    private static boolean isOreTransferAction(MiningFacilityNetwork.FacilityAction action) {
        return action == MiningFacilityNetwork.FacilityAction.COLLECT
                || action == MiningFacilityNetwork.FacilityAction.DEPOSIT_ONE
                || action == MiningFacilityNetwork.FacilityAction.DEPOSIT_ALL;
    }

    /**
     * Builds "facility.mine.ore_transfer.<action>[.<phase>]". For example, COLLECT with
     * INVENTORY_APPLY gives "facility.mine.ore_transfer.collect.inventory_apply". A null phase
     * returns only the root, and non-ore actions return "" whatever the phase.
     */
    private static String oreTransferOperation(
            MiningFacilityNetwork.FacilityAction action,
            @Nullable OreTransferPhase phase) {
        String root;
        if (action == MiningFacilityNetwork.FacilityAction.COLLECT) {
            root = "facility.mine.ore_transfer.collect";
        } else if (action == MiningFacilityNetwork.FacilityAction.DEPOSIT_ONE) {
            root = "facility.mine.ore_transfer.deposit_one";
        } else if (action == MiningFacilityNetwork.FacilityAction.DEPOSIT_ALL) {
            root = "facility.mine.ore_transfer.deposit_all";
        } else {
            return "";
        }
        if (phase == null) {
            return root;
        }
        switch (phase) {
            case ACCESS_RECONCILE:
                return root + ".access_reconcile";
            case PRODUCTION_REBASE:
                return root + ".production_rebase";
            case INVENTORY_PLAN:
                return root + ".inventory_plan";
            case DOMAIN_PREPARE:
                return root + ".domain_prepare";
            case INVENTORY_APPLY:
                return root + ".inventory_apply";
            case INVENTORY_ROLLBACK:
                return root + ".inventory_rollback";
            case INVENTORY_COMMIT:
                return root + ".inventory_commit";
            case DOMAIN_COMMIT:
                return root + ".domain_commit";
            case REVISION_INVALIDATION:
                return root + ".revision_invalidation";
            case STATE_ENCODING:
                return root + ".state_encoding";
            case INDEX_UPDATE:
                return root + ".index_update";
            case INDEX_SNAPSHOT:
                return root + ".index_snapshot";
            case RESPONSE_SNAPSHOT:
                return root + ".response_snapshot";
            case PACKET_SEND:
                return root + ".packet_send";
            default:
                throw new IllegalArgumentException("Unsupported mining facility ore-transfer phase.");
        }
    }

    /**
     * Only ore-transfer actions run inside a REVISION_INVALIDATION diagnostics scope. Other
     * actions do the same revision work without one.
     */
    private static void finalizeActionMutation(
            MiningFacilityTileEntity tile,
            MiningFacilityNetwork.FacilityAction action,
            long managementRevisionBefore,
            long interactionRevisionBefore) {
        if (!isOreTransferAction(action)) {
            finalizeActionMutation(
                    tile,
                    managementRevisionBefore,
                    interactionRevisionBefore);
            return;
        }
        try (IceeServerDiagnostics.Scope revisions = IceeServerDiagnostics.begin(
                oreTransferOperation(action, OreTransferPhase.REVISION_INVALIDATION),
                1L,
                "tile_revisions")) {
            finalizeActionMutation(
                    tile,
                    managementRevisionBefore,
                    interactionRevisionBefore);
        }
    }

    /**
     * Each revision is bumped only if the mutation has not already moved it, so it never
     * double-advances. If managementRevisionBefore is 7 and the tile still reports 7, it advances;
     * if it already reports 8, it is left alone. The state change is marked in every case.
     */
    private static void finalizeActionMutation(
            MiningFacilityTileEntity tile,
            long managementRevisionBefore,
            long interactionRevisionBefore) {
        if (tile.getManagementRevision() == managementRevisionBefore) {
            tile.advanceManagementRevision();
        }
        if (tile.getInteractionRevision() == interactionRevisionBefore) {
            tile.invalidateInteractionSessions();
        }
        tile.markStateChanged(true);
    }

    /** Routes a receiver hit to the facility damage service. */
    public static void handleProxyDamage(ServerWorld world,
                                          MiningFacilityDamageReceiverEntity receiver,
                                          DamageSource source,
                                          float amount) {
        MiningFacilityDamageService.handleDamage(world, receiver, source, amount);
    }

    @Nullable
    static MiningFacilityTileEntity resolveDamageTarget(ServerWorld world,
                                                         MiningFacilityDamageReceiverEntity receiver) {
        if (world == null || receiver == null || receiver.getFacilityId() == null) {
            return null;
        }
        MiningFacilityTileEntity tile = resolveTile(world, receiver.getFacilityId(), receiver.getRootPos());
        // The receiver's UUID must equal the tile's recorded receiver id. A stale receiver left
        // near a rebuilt facility therefore resolves to null.
        return tile != null && receiver.func_110124_au().equals(tile.getReceiverId())
                ? tile
                : null;
    }

    static void applyAuthorizedDamage(ServerWorld world,
                                       MiningFacilityTileEntity tile,
                                       VillageMissionTypes.VillageId attackerVillage,
                                       @Nullable UUID responsiblePlayerId,
                                       float amount) {
        // Non-positive damage and missing inputs are ignored silently.
        if (world == null || tile == null || attackerVillage == null || amount <= 0.0F) {
            return;
        }
        if (!VillageFacilityDamagePolicy.allowsDamage(world, responsiblePlayerId)) {
            return;
        }
        MiningFacilityWorldData data = MiningFacilityWorldData.get(world);
        if (data.isQuarantined() || tile.isQuarantined()) {
            return;
        }
        // The root index must be reconciled before any raid state is changed. Damage is dropped
        // when reconciliation fails.
        if (!ensureRootIndexReconciledBeforeMutation(world, data, tile)) {
            return;
        }
        MiningFacilityDomainState state = tile.state();
        UUID personalOwner = MiningFacilityOwnership.personalPlayerId(state.getOwnerVillageId());
        // A player who personally owns the facility cannot damage it.
        if (personalOwner != null && personalOwner.equals(responsiblePlayerId)) {
            return;
        }
        // Damage is refused while a paid upgrade or defense purchase is unsettled.
        if (hasUnsettledUpgrade(data, state) || hasAnyPendingDefensePurchase(data, state.getFacilityId())) {
            return;
        }
        // The same tick value feeds both the acceptance check and applyDamage, so both judge the
        // hit at one instant.
        long now = world.func_82737_E();
        if (!state.getRaidState().canAcceptDamageFrom(attackerVillage.name(), now)) {
            return;
        }
        MiningFacilityRaidEngine.DamageResult result = MiningFacilityRaidEngine.applyDamage(
                state,
                attackerVillage.name(),
                responsiblePlayerId,
                amount,
                now);
        if (!result.isAccepted()) {
            return;
        }
        // The domain change is marked before automation and alerts run, so they see a facility
        // already flagged as changed.
        tile.markDomainStateChangedDeferred();
        StormsteelFacilityAutomationController.onAcceptedFacilityDamage(
                world,
                tile,
                responsiblePlayerId,
                result.getAppliedDamage(),
                now);
        maybeSendHalfHealthAlert(world, tile);
        // Destruction resolves for any accepted lethal hit. The sound plays only when a player is
        // responsible.
        if (result.isDestroyed()) {
            resolveDestruction(world, tile);
            if (responsiblePlayerId != null) {
                playCombatDestructionSound(world, tile);
            }
        }
    }

    private static void playCombatDestructionSound(ServerWorld world,
                                                    MiningFacilityTileEntity tile) {
        if (world == null || tile == null || tile.getResource() == null) {
            return;
        }
        // The sound is centred on the damage bounds at volume 2.0 and pitch 0.88. Without a
        // resource there are no bounds and no sound.
        AxisAlignedBB bounds = MiningFacilityFootprint.damageBounds(
                tile.getResource(),
                tile.func_174877_v(),
                tile.getFacing());
        Vector3d center = bounds.func_189972_c();
        world.func_184148_a((PlayerEntity) null,
                center.field_72450_a,
                center.field_72448_b,
                center.field_72449_c,
                SoundEvents.field_187539_bB,
                SoundCategory.BLOCKS,
                2.0F,
                0.88F);
    }

    /** Checks that a receiver still matches the loaded facility it claims to belong to. */
    public static boolean isValidReceiver(ServerWorld world, MiningFacilityDamageReceiverEntity receiver) {
        if (world == null || receiver == null || receiver.getFacilityId() == null) {
            return false;
        }
        MiningFacilityWorldData data = MiningFacilityWorldData.get(world);
        if (data.isQuarantined()) {
            // Quarantined data is read-only; receivers are left as they are.
            return true;
        }
        MiningFacilityTileEntity tile = resolveTile(world, receiver.getFacilityId(), receiver.getRootPos());
        return tile != null && receiver.func_110124_au().equals(tile.getReceiverId());
    }

    public static void onRootRemoved(World rawWorld, BlockPos rootPos, BlockState oldState) {
        onRootRemoved(rawWorld, rootPos, oldState, null);
    }

    /**
     * Removes the indexed facility, without loot, when its root block is
     * replaced in the Overworld outside a structure mutation.
     */
    public static void onRootRemoved(World rawWorld, BlockPos rootPos,
                                      BlockState oldState, @Nullable BlockState newState) {
        // Client worlds, non-server worlds and this thread's own structure mutations are ignored.
        if (rawWorld == null || rawWorld.field_72995_K || STRUCTURE_MUTATION.get()
                || !(rawWorld instanceof ServerWorld)) {
            return;
        }
        ServerWorld world = (ServerWorld) rawWorld;
        // Facilities are indexed only in the Overworld, so other dimensions are skipped.
        if (!World.field_234918_g_.equals(world.func_234923_W_())) {
            return;
        }
        // Only an exact active root match triggers removal. Other block replacements are left
        // alone.
        MiningFacilityWorldData.FacilityIndexEntry entry = MiningFacilityWorldData.get(world)
                .findExactActiveRoot(rootPos);
        if (entry != null) {
            // The audit runs before removal, so it is recorded even when the removal is rejected.
            // The removal result is not used here.
            auditFacility(world, StructureLifecycleAudit.Event.ROOT_REPLACED,
                    "unexpected_root_block_replacement", entry,
                    null, Boolean.TRUE, Boolean.FALSE,
                    "oldState=" + oldState + " newState=" + newState);
            removeFacilityWithoutLoot(world, entry);
        }
    }

    /** Removing a decorative part has no effect on the facility. */
    public static void onPartRemoved(World rawWorld, BlockPos partPos) {
    }

    /** Whether the current thread is mutating a facility structure. */
    public static boolean isStructureMutation() {
        return STRUCTURE_MUTATION.get();
    }

    /** Queues a Creative structure-removal request for the claimed facility. */
    private static void handleCreativeRemovalRequest(ServerPlayerEntity player,
                                                     UUID claimedFacilityId,
                                                     BlockPos claimedRoot,
                                                     int sequence) {
        // Sequences outside 1 to 1,000,000,000 are dropped without a denial message.
        if (player == null || claimedFacilityId == null || claimedRoot == null
                || sequence <= 0 || sequence > 1_000_000_000
                || !(player.field_70170_p instanceof ServerWorld)) {
            return;
        }
        // The replay check runs before the mode and dimension checks.
        if (!acceptInteractionStartSequence(player.func_110124_au(), sequence)) {
            deny(player, claimedFacilityId,
                    "A replayed or out-of-order facility removal was rejected.");
            return;
        }
        if (!player.func_184812_l_() || player.func_175149_v() || !player.func_70089_S()) {
            deny(player, claimedFacilityId,
                    "Only a Creative-mode player can remove a mining facility.");
            return;
        }
        ServerWorld world = (ServerWorld) player.field_70170_p;
        if (!World.field_234918_g_.equals(world.func_234923_W_())) {
            deny(player, claimedFacilityId,
                    "Mining facilities can only be removed in the Overworld.");
            return;
        }
        // This only queues the request; the removal itself happens later. A false return is
        // reported as a request already pending.
        if (!CreativeStructureRemovalService.enqueue(
                player,
                CreativeStructureRemovalTargeting.Kind.MINING_FACILITY,
                claimedFacilityId,
                claimedRoot)) {
            deny(player, claimedFacilityId,
                    "A Creative structure-removal request is already pending.");
        }
    }

    /**
     * Removes a facility for a living Creative player. The client's entry is
     * never authority; it must exactly match the authoritative index entry
     * immediately before mutation.
     */
    public static void creativeRemove(ServerPlayerEntity player,
                                      MiningFacilityWorldData.FacilityIndexEntry entry) {
        // The caller must be a living Creative player who is not spectating. Otherwise the method
        // returns silently, with no denial sent.
        if (player == null || entry == null || !(player.field_70170_p instanceof ServerWorld)
                || !player.func_184812_l_() || player.func_175149_v() || !player.func_70089_S()) {
            return;
        }
        ServerWorld world = (ServerWorld) player.field_70170_p;
        if (!World.field_234918_g_.equals(world.func_234923_W_())) {
            deny(player, entry.facilityId, "Mining facilities can only be removed in the Overworld.");
            return;
        }
        MiningFacilityWorldData data = MiningFacilityWorldData.get(world);
        if (data.isQuarantined()) {
            deny(player, entry.facilityId,
                    "Mining facility data is read-only because it uses a newer schema.");
            return;
        }
        MiningFacilityWorldData.FacilityIndexEntry authoritative = data.get(entry.facilityId);
        // The supplied entry must match the stored entry exactly. Any drift since targeting
        // rejects the removal.
        if (!matchesFacilityIndexEntry(authoritative, entry)) {
            deny(player, entry.facilityId,
                    "The mining facility index changed before it could be removed.");
            return;
        }
        // Removal needs the root tile loaded and matching the authoritative id and position.
        MiningFacilityTileEntity tile = resolveTile(world, authoritative.facilityId, authoritative.rootPos);
        if (tile == null) {
            deny(player, entry.facilityId, "The mining facility root is not safely loaded.");
            return;
        }
        // Each kind of paid transaction still being reconciled locks removal.
        if (hasAnyPendingUpgrade(data, entry.facilityId)) {
            deny(player, entry.facilityId,
                    "A paid facility upgrade is still being reconciled; removal is locked.");
            return;
        }
        if (hasAnyPendingRepair(data, entry.facilityId)) {
            deny(player, entry.facilityId,
                    "A paid facility repair is still being reconciled; removal is locked.");
            return;
        }
        if (hasAnyPendingDefensePurchase(data, entry.facilityId)) {
            deny(player, entry.facilityId,
                    "A paid facility defense is still being reconciled; removal is locked.");
            return;
        }
        // Quarantine is checked again because it can change while the transactions above are
        // inspected.
        if (data.isQuarantined()) {
            deny(player, entry.facilityId,
                    "Mining facility data became read-only while its transactions were inspected.");
            return;
        }
        if (hasUnresolvedRaidReceipt(data, entry.facilityId)) {
            deny(player, entry.facilityId,
                    "A completed raid is still being reconciled; removal is locked.");
            return;
        }
        // These are captured before removal because the notification below uses them after the
        // facility is gone.
        MiningFacilityResource resource = tile.state().getResource();
        String location = facilityLocation(tile);
        // The authorization is audited before removal runs, so it is logged even if the removal is
        // then rejected.
        auditFacility(world,
                StructureLifecycleAudit.Event.CREATIVE_CLAIM_VALIDATED,
                "creative_remove_authorized", authoritative, player,
                Boolean.TRUE, Boolean.FALSE,
                "source=creativeRemove");
        // The removal may be committed while its persistence is deferred.
        FacilityRemovalResult removal = removeFacilityWithoutLoot(world, authoritative);
        if (!removal.committed) {
            deny(player, entry.facilityId,
                    "The mining facility changed before removal could begin.");
            return;
        }
        // Clients are invalidated for any committed removal, including one whose persistence is
        // deferred.
        invalidateFacilityClients(world.func_73046_m(), authoritative.facilityId);
        notifyPlayer(player,
                authoritative.facilityId,
                "facility_removed:" + authoritative.facilityId,
                removal.persistenceDeferred ? "facility_removal_queued" : "facility_removed",
                removal.persistenceDeferred
                        ? "Mining Facility Removal Queued"
                        : "Mining Facility Removed",
                removal.persistenceDeferred
                        ? displayResource(resource)
                                + " facility removal is committed. Background persistence and cleanup will finish automatically."
                        : displayResource(resource)
                                + " facility removed for repositioning.",
                "info",
                100,
                location);
    }

    /** Administrative removal goes through the Creative removal path, without loot. */
    public static void adminRemove(ServerPlayerEntity administrator,
                                   MiningFacilityWorldData.FacilityIndexEntry entry) {
        // Administrators face the same Creative, living, Overworld and index-match checks as any
        // Creative removal.
        creativeRemove(administrator, entry);
    }

    public static void tickServer(MinecraftServer server) {
        if (server == null) {
            return;
        }
        ServerWorld world = server.func_71218_a(World.field_234918_g_);
        if (world == null) {
            return;
        }
        try (IceeServerDiagnostics.Scope ignored =
                 IceeServerDiagnostics.begin("facility.mine.server_tick",
                     SESSIONS.size() + MANAGEMENT_SESSIONS.size(), world)) {
            // Quarantine is checked before any session work. Returning here also skips queued loot
            // delivery and index reconciliation for this tick.
            if (MiningFacilityWorldData.get(world).isQuarantined()) {
                // Quarantined facility data: drop all runtime sessions and pending receipt state.
                clearInteractionSessions();
                MANAGEMENT_SESSIONS.clear();
                PENDING_RAID_RECEIPT_KEYS.clear();
                RAID_RECEIPT_INDEX_READY.clear();
                return;
            }
            long now = world.func_82737_E();
            for (Iterator<Map.Entry<UUID, InteractionSession>> iterator = SESSIONS.entrySet().iterator();
                 iterator.hasNext(); ) {
                Map.Entry<UUID, InteractionSession> row = iterator.next();
                ServerPlayerEntity player = server.func_184103_al().func_177451_a(row.getKey());
                InteractionSession session = row.getValue();
                // A heartbeat older than 15 ticks ends the session. For example, a last heartbeat
                // at 200 is dropped from tick 216 on.
                if (player == null || !isEligibleManager(player)
                    || !(player.field_70170_p instanceof ServerWorld)
                    || !World.field_234918_g_.equals(player.field_70170_p.func_234923_W_())
                    || now - session.lastHeartbeatTick > 15L) {
                    // Every removal path unindexes the session before dropping it, so no hostile
                    // index entry outlives its session.
                    unindexHostileSession(session);
                    iterator.remove();
                    continue;
                }

                // Both modes finish after a hold of 40 ticks. A completed friendly session is
                // excluded, so its collection runs only once. For example, a session started at
                // tick 100 becomes due at tick 140.
                boolean forcedValidationDue = (session.mode == InteractionMode.ADMIN_PENDING
                    && now - session.startTick >= 40L)
                    || (session.mode == InteractionMode.FRIENDLY && !session.completed
                    && now - session.startTick >= 40L);
                // Validation repeats every 5 ticks. It also runs when now is below
                // lastValidationTick, so a world time that goes backwards cannot hold off the
                // checks.
                boolean validationDue = forcedValidationDue || now < session.lastValidationTick
                    || now - session.lastValidationTick >= 5L;
                MiningFacilityTileEntity tile = null;
                if (validationDue) {
                    tile = resolveTile(
                        (ServerWorld) player.field_70170_p,
                        session.facilityId,
                        session.rootPos
                    );
                    if (tile == null || !validateReachAndSight(player, tile)
                        || !validateInteractionSessionRelation(player, tile, session, now)) {
                        unindexHostileSession(session);
                        iterator.remove();
                        // Progress is sent after removal with success false. The tile may be null
                        // at this point.
                        sendSessionProgress(player, tile, session, false, "");
                        continue;
                    }
                    session.lastValidationTick = now;
                }

                // Only forced-due sessions go further. A plain validation just refreshes
                // lastValidationTick.
                if (!forcedValidationDue) {
                    continue;
                }
                if (session.mode == InteractionMode.ADMIN_PENDING && now - session.startTick >= 40L) {
                    // The tile is non-null here because a forced-due session also counts as
                    // validation-due, so the tile was resolved and checked just above.
                    String failure = transitionAdministratorToCapture(player, tile, session, now);
                    if (!failure.isEmpty()) {
                        unindexHostileSession(session);
                        iterator.remove();
                        sendSessionProgress(player, tile, session, false, failure);
                        continue;
                    }
                    sendSessionProgress(player, tile, session, true, "");
                }
                if (session.mode == InteractionMode.FRIENDLY && !session.completed
                    && now - session.startTick >= 40L) {
                    // Marked completed before the transfer. If the collection throws, the session
                    // stays in the map but cannot collect again on a later tick.
                    session.completed = true;
                    String transferContext = IceeServerDiagnostics.isEnabled()
                        ? IceeServerDiagnostics.dimension(world) + "|source=hold"
                        : "";
                    try (IceeServerDiagnostics.Scope transfer =
                             IceeServerDiagnostics.beginCritical(
                                 "facility.mine.ore_transfer.collect", 1L, transferContext)) {
                        // The reconcile step may leave an ore index snapshot deferred. The flag is
                        // tracked so the finally block still persists it if the collection throws.
                        boolean deferredOreIndexSnapshot = reconcileForOreTransfer(
                            world,
                            tile,
                            MiningFacilityNetwork.FacilityAction.COLLECT,
                            transferContext
                        );
                        try {
                        long managementRevisionBefore = tile.getManagementRevision();
                        long interactionRevisionBefore = tile.getInteractionRevision();
                        CollectionResult collection = collectOutput(player, tile);
                        if (collection.mutated) {
                            finalizeActionMutation(
                                tile,
                                MiningFacilityNetwork.FacilityAction.COLLECT,
                                managementRevisionBefore,
                                interactionRevisionBefore
                            );
                            boolean indexAccepted = persistIndexSnapshotForAction(
                                world, tile, MiningFacilityNetwork.FacilityAction.COLLECT);
                            // A mutating collection has just written its own snapshot, so the
                            // deferred flag is cleared to avoid a second write in the finally
                            // block.
                            deferredOreIndexSnapshot = false;
                            if (indexAccepted) {
                                sendOreCollectionSnapshot(player, tile);
                            } else {
                                // The collection is applied but its index snapshot was not confirmed;
                                // report it so the player reopens the facility before collecting again.
                                collection = CollectionResult.indexPersistenceRejected(collection.amount);
                            }
                        } else {
                            // The returned flag replaces the deferred state, and the finally block
                            // passes that same value again.
                            deferredOreIndexSnapshot = persistDeferredOreReconciliation(world, tile,
                                MiningFacilityNetwork.FacilityAction.COLLECT, deferredOreIndexSnapshot);
                        }
                        // The workload uses the amount even when the snapshot was rejected,
                        // because the rejected result keeps the applied amount.
                        transfer.workload(collection.amount);
                        unindexHostileSession(session);
                        iterator.remove();
                        sendSessionProgress(player, tile, session, false, collection.message);
                        } finally {
                            persistDeferredOreReconciliation(world, tile,
                                MiningFacilityNetwork.FacilityAction.COLLECT, deferredOreIndexSnapshot);
                        }
                    }
                }
            }

            for (Iterator<Map.Entry<UUID, ManagementSession>> iterator =
                     MANAGEMENT_SESSIONS.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry<UUID, ManagementSession> row = iterator.next();
                ServerPlayerEntity player = server.func_184103_al().func_177451_a(row.getKey());
                ManagementSession session = row.getValue();
                if (player == null || !isEligibleManager(player)
                    || !(player.field_70170_p instanceof ServerWorld)
                    || !World.field_234918_g_.equals(player.field_70170_p.func_234923_W_())) {
                    iterator.remove();
                    continue;
                }
                // The session is removed before its tile is resolved, so an expired session is
                // dropped even when its tile is gone.
                if (session.isExpired(now)) {
                    iterator.remove();
                    MiningFacilityTileEntity expiredTile = resolveTile(
                        (ServerWorld) player.field_70170_p,
                        session.facilityId,
                        session.rootPos
                    );
                    if (expiredTile != null) {
                        sendSnapshot(player, expiredTile, false);
                    }
                    continue;
                }

                // Snapshot timing is keyed on the XOR of both halves of the session id with a
                // period of 20, not on the tick alone.
                boolean snapshotDue = isScheduledTick(now, session.managementSessionId.getMostSignificantBits()
                    ^ session.managementSessionId.getLeastSignificantBits(), SNAPSHOT_INTERVAL);
                boolean validationDue = snapshotDue || now < session.lastValidationTick
                    || now - session.lastValidationTick >= 5L;
                if (!validationDue) {
                    continue;
                }
                MiningFacilityTileEntity tile = resolveTile((ServerWorld) player.field_70170_p,
                    session.facilityId, session.rootPos);
                // A non-owner keeps the session only with village assignment rights. A raid phase
                // that locks management closes the session for everyone.
                if (tile == null || !validateReachAndSight(player, tile)
                    || (!MiningFacilityOwnership.isOwnedBy(player, tile.state())
                    && !MiningFacilityVillageAccess.canAssignVillage(player))
                    || tile.state().getRaidState().getPhase().locksManagement()) {
                    iterator.remove();
                    if (tile != null) {
                        sendSnapshot(player, tile, false);
                    }
                    continue;
                }
                session.lastValidationTick = now;
                if (snapshotDue) {
                    sendSnapshot(player, tile, false);
                }
            }

            // Both schedules use absolute time. Queued loot is retried on ticks 0, 20, 40 and so
            // on, and the index is reconciled every 200 ticks.
            if (now % 20L == 0L) {
                for (ServerPlayerEntity player : server.func_184103_al().func_181057_v()) {
                    deliverPendingQueuedLoot(player);
                }
            }
            if (now % 200L == 0L) {
                reconcileIndex(world);
            }
        }
    }

    public static void cancelPlayer(ServerPlayerEntity player) {
        if (player == null) {
            return;
        }
        // The interaction session is removed through the helper so it leaves every index. Progress
        // is sent only when a session existed.
        InteractionSession session = removeInteractionSession(player.func_110124_au());
        MANAGEMENT_SESSIONS.remove(player.func_110124_au());
        CreativeStructureRemovalService.cancelPlayer(player.func_110124_au());
        LAST_INTERACTION_SEQUENCE.remove(player.func_110124_au());
        LAST_INTERACTION_START_TICK.remove(player.func_110124_au());
        PENDING_RAID_RECEIPT_KEYS.remove(player.func_110124_au());
        RAID_LOOT_PERSISTENCE_PENDING.remove(player.func_110124_au());
        RAID_RECEIPT_INDEX_READY.remove(player.func_110124_au());
        if (session != null) {
            sendSessionProgress(player, null, session, false, "");
        }
        MiningFacilityVillageAccess.invalidate(player.func_110124_au());
    }

    public static void clearRuntime() {
        clearInteractionSessions();
        LAST_INTERACTION_SEQUENCE.clear();
        LAST_INTERACTION_START_TICK.clear();
        PENDING_RAID_RECEIPT_KEYS.clear();
        RAID_LOOT_PERSISTENCE_PENDING.clear();
        RAID_RECEIPT_INDEX_READY.clear();
        MANAGEMENT_SESSIONS.clear();
        OPERATIONAL_ALERTS.clear();
        HALF_HEALTH_ALERTS.clear();
        INDEX_RECONCILED_THIS_PROCESS.clear();
        INDEX_RECONCILIATION_FAILURES_AUDITED.clear();
        CLEANUP_INDEX_PERSISTENCE_PENDING.clear();
        STORMSTEEL_CLEANUP_PERSISTED_THIS_PROCESS.clear();
        MiningFacilityReceiptJournal.clearRuntime();
        MiningFacilityVillageAccess.clear();
    }

    public static void deliverQueuedLoot(ServerPlayerEntity player) {
        if (player == null || !(player.field_70170_p instanceof ServerWorld)) {
            return;
        }
        MiningFacilityWorldData data = MiningFacilityWorldData.get((ServerWorld) player.field_70170_p);
        if (data.isQuarantined()) {
            return;
        }
        deliverRaidReceiptLoot(player, data, true);
    }

    private static void deliverPendingQueuedLoot(ServerPlayerEntity player) {
        if (player == null || !(player.field_70170_p instanceof ServerWorld)) {
            return;
        }
        UUID playerId = player.func_110124_au();
        MiningFacilityWorldData data = MiningFacilityWorldData.get((ServerWorld) player.field_70170_p);
        if (data.isQuarantined()) {
            return;
        }
        // Until this player's pending index is marked ready, every pass does a full rebuild. After
        // that, a pass runs only when pending keys remain.
        if (!RAID_RECEIPT_INDEX_READY.contains(playerId)) {
            deliverRaidReceiptLoot(player, data, true);
            return;
        }
        Set<String> pending = PENDING_RAID_RECEIPT_KEYS.get(playerId);
        if (pending != null && !pending.isEmpty()) {
            deliverRaidReceiptLoot(player, data, false);
        }
    }

    private static void deliverRaidReceiptLoot(ServerPlayerEntity player, MiningFacilityWorldData data,
                                               boolean rebuildPendingIndex) {
        UUID playerId = player.func_110124_au();
        Map<String, CompoundNBT> receipts;
        if (rebuildPendingIndex) {
            // Full rebuild: read every raid receipt addressed to this player.
            receipts = data.receiptsForRecipient(playerId, "facility_raid:");
            // A false result aborts the pass without delivering anything.
            if (!reconcileRaidRecipientsForLogin(player, data, receipts)) {
                return;
            }
            // Reconciliation may change the stored receipts, so they are read again before
            // delivery.
            receipts = data.receiptsForRecipient(playerId, "facility_raid:");
        } else {
            // Pending-only pass over the receipts already indexed for this player.
            receipts = pendingRaidReceipts(data, playerId);
            if (!reconcileRaidRecipientsForLogin(player, data, receipts)) {
                return;
            }
            // Re-read after reconciliation, which may have changed the stored receipts.
            receipts = pendingRaidReceipts(data, playerId);
        }
        if (receipts.isEmpty()) {
            rememberPendingRaidReceipts(playerId, Collections.emptySet());
            return;
        }
        deliverRaidReceiptLoot(player, data, receipts, true);
    }

    private static void deliverLiveRaidReceiptLoot(ServerPlayerEntity player, MiningFacilityWorldData data,
                                                   String receiptKey, CompoundNBT receipt) {
        // A live receipt must name this player, be resolved, be validated and pass the validator.
        // Anything else is ignored here and left for the regular passes.
        if (player == null || data == null || receiptKey == null || receipt == null
            || !receipt.func_186855_b("Recipient")
            || !player.func_110124_au().equals(receipt.func_186857_a("Recipient"))
            || !receipt.func_74767_n("DomainResolved")
            || !receipt.func_74767_n("RecipientValidated")
            || !MiningFacilityReceiptValidator.isValid(receiptKey, receipt)) {
            return;
        }
        Map<String, CompoundNBT> live = new LinkedHashMap<>(1);
        live.put(receiptKey, receipt.func_74737_b());
        // False is passed because only this one receipt is in hand, so the pending index is not
        // replaced from it.
        deliverRaidReceiptLoot(player, data, live, false);
    }

    private static void deliverRaidReceiptLoot(ServerPlayerEntity player, MiningFacilityWorldData data,
                                               Map<String, CompoundNBT> receipts, boolean replacePendingIndex) {
        UUID playerId = player.func_110124_au();
        CompoundNBT progressRoot = player.getPersistentData().func_74775_l("IceeRamenFacilityRaidLootProgress");
        boolean playerDataChanged = false;
        // Keys from earlier unconfirmed saves are reused, so they stay queued until a save is
        // confirmed and the set is removed below.
        Set<String> durabilityKeys = RAID_LOOT_PERSISTENCE_PENDING.get(playerId);
        if (durabilityKeys == null) {
            durabilityKeys = new LinkedHashSet<>();
        }
        Map<String, CompoundNBT> notifications = new LinkedHashMap<>();
        for (Map.Entry<String, CompoundNBT> entry : receipts.entrySet()) {
            CompoundNBT receipt = entry.getValue();
            if (!MiningFacilityReceiptValidator.isValid(entry.getKey(), receipt)) {
                // Quarantine the malformed receipt and stop this delivery pass.
                data.quarantineReceipt(entry.getKey());
                // Later receipts are not handled. Progress, notifications and the pending index
                // of receipts already handled in this pass are still written below.
                break;
            }
            if (!receipt.func_74767_n("DomainResolved")
                || !receipt.func_74767_n("RecipientValidated")) {
                // Not yet resolved; leave it for a later pass.
                continue;
            }
            CompoundNBT progress = progressRoot.func_74775_l(entry.getKey());
            long outputTotal = raidReceiptOutputTotal(receipt);
            int fuelTotal = Math.max(0, receipt.func_74762_e("StolenFuel"));
            // Stored progress is clamped to the range 0 to the total. For example, a stored 150
            // against a total of 100 counts as 100.
            long outputDelivered = Math.min(outputTotal,
                Math.max(0L, progress.func_74763_f("OutputDelivered")));
            int fuelDelivered = Math.min(fuelTotal,
                Math.max(0, progress.func_74762_e("FuelDelivered")));
            boolean wasComplete = progress.func_74767_n("Complete");
            boolean wasNotified = progress.func_74767_n("Notified");
            // Receipts that are fully delivered and already notified are skipped without any
            // write.
            if (wasComplete && wasNotified
                && outputDelivered >= outputTotal && fuelDelivered >= fuelTotal) {
                continue;
            }

            // These are the raw stored values, not clamped ones. A clamped correction therefore
            // counts as a change and is written back; for example, a stored -5 becomes 0.
            long priorOutputDelivered = progress.func_74763_f("OutputDelivered");
            int priorFuelDelivered = progress.func_74762_e("FuelDelivered");
            MiningFacilityResource resource;
            try {
                resource = MiningFacilityResource.fromSerializedName(receipt.func_74779_i("Resource"));
            } catch (IllegalArgumentException exception) {
                continue;
            }
            Item outputItem = MiningFacilityInventory.resolve(resource.getOutputItemId());
            if (outputItem == null) {
                continue;
            }
            // Only the units actually inserted are added. The remainder stays owed for a later
            // pass.
            outputDelivered += insertReceiptUnits(
                player,
                outputItem,
                outputTotal - outputDelivered
            );
            if (resource.requiresChakraUpkeep()) {
                fuelDelivered += (int) insertReceiptUnits(
                    player,
                    MiningFacilityContent.CHAKRA_ORE,
                    fuelTotal - fuelDelivered
                );
            } else {
                // A resource without chakra upkeep has no fuel to hand over, so fuel counts as
                // fully delivered.
                fuelDelivered = fuelTotal;
            }
            progress.func_74772_a("OutputDelivered", outputDelivered);
            progress.func_74768_a("FuelDelivered", fuelDelivered);
            boolean complete = outputDelivered >= outputTotal && fuelDelivered >= fuelTotal;
            progress.func_74757_a("Complete", complete);
            // The player is notified once per receipt, even on partial delivery. The overflow
            // sentence in the message covers the undelivered rest.
            boolean notify = !wasNotified;
            progress.func_74757_a("Notified", true);
            boolean changed = priorOutputDelivered != outputDelivered || priorFuelDelivered != fuelDelivered
                || wasComplete != complete || !wasNotified;
            if (changed) {
                progressRoot.func_218657_a(entry.getKey(), progress);
                playerDataChanged = true;
                durabilityKeys.add(entry.getKey());
            }
            if (notify) {
                notifications.put(entry.getKey(), receipt);
            }
        }
        if (!durabilityKeys.isEmpty()) {
            RAID_LOOT_PERSISTENCE_PENDING.put(playerId, durabilityKeys);
        }
        // A save is attempted when this pass changed progress or when keys from an earlier pass
        // are still unconfirmed.
        if ((playerDataChanged || !durabilityKeys.isEmpty()) && player.func_184102_h() != null) {
            player.getPersistentData().func_218657_a("IceeRamenFacilityRaidLootProgress", progressRoot);
            // If the save cannot be confirmed, the Notified flags of this pass are reset and no
            // message is sent. The notification then repeats after a later pass that saves.
            if (!persistAndVerifyPlayerRoot(player, "IceeRamenFacilityRaidLootProgress", progressRoot,
                "raid_loot_progress")) {
                // Save not confirmed: reset the notification flags and queue the keys for a retry.
                for (String key : notifications.keySet()) {
                    CompoundNBT progress = progressRoot.func_74775_l(key);
                    progress.func_74757_a("Notified", false);
                    progressRoot.func_218657_a(key, progress);
                }
                player.getPersistentData().func_218657_a("IceeRamenFacilityRaidLootProgress", progressRoot);
                updatePendingRaidReceipts(playerId, receipts, progressRoot, replacePendingIndex);
                Set<String> retry = PENDING_RAID_RECEIPT_KEYS.get(playerId);
                if (retry == null) {
                    retry = new LinkedHashSet<>();
                }
                retry.addAll(durabilityKeys);
                PENDING_RAID_RECEIPT_KEYS.put(playerId, retry);
                // Marking the index ready sends the next 20-tick pass down the pending-only path
                // over the retry keys.
                RAID_RECEIPT_INDEX_READY.add(playerId);
                return;
            }
            // A confirmed save clears the unconfirmed keys.
            RAID_LOOT_PERSISTENCE_PENDING.remove(playerId);
        }
        // Notifications go out only after a confirmed save, or when nothing needed saving.
        for (Map.Entry<String, CompoundNBT> notification : notifications.entrySet()) {
            notifyRaidLootReceipt(
                player,
                notification.getKey(),
                notification.getValue(),
                progressRoot.func_74775_l(notification.getKey())
            );
        }
        updatePendingRaidReceipts(playerId, receipts, progressRoot, replacePendingIndex);
    }

    private static void notifyRaidLootReceipt(ServerPlayerEntity player, String receiptKey,
                                              CompoundNBT receipt, CompoundNBT progress) {
        MiningFacilityResource resource;
        try {
            resource = MiningFacilityResource.fromSerializedName(receipt.func_74779_i("Resource"));
        } catch (IllegalArgumentException exception) {
            return;
        }
        long stolenOutput = Math.max(0L, receipt.func_74763_f("StolenOutput"));
        long bountyOutput = raidReceiptBountyOutput(receipt);
        int fuelTotal = Math.max(0, receipt.func_74762_e("StolenFuel"));
        // For example, 30 stolen plus a 10 bounty reads "Secured 40 …", followed by the split "(10
        // raid bounty, 30 from storage)".
        String message = "Secured " + (stolenOutput + bountyOutput) + " " + producedResourceName(resource);
        if (bountyOutput > 0L) {
            message += " (" + bountyOutput + " raid bounty, " + stolenOutput + " from storage)";
        }
        if (resource.requiresChakraUpkeep()) {
            message += " and " + fuelTotal + " Chakra Ore from the upkeep buffer.";
        } else {
            message += bountyOutput > 0L ? "." : " from facility storage.";
        }
        // An incomplete receipt still holds units that did not fit the inventory.
        if (!progress.func_74767_n("Complete")) {
            message += " Inventory overflow remains secured.";
        }
        notifyPlayer(
            player,
            receipt.func_186855_b("Facility") ? receipt.func_186857_a("Facility") : null,
            receiptKey,
            "raid_loot",
            "Raid Loot Secured",
            message,
            "success",
            160,
            receipt.func_74779_i("Location")
        );
    }

    /**
     * With replacePendingIndex the index is rebuilt from the selection and the player is marked
     * ready. Otherwise only keys present in receipts are added or removed, and keys outside it
     * keep their current state.
     */
    private static void updatePendingRaidReceipts(UUID playerId, Map<String, CompoundNBT> receipts, CompoundNBT progressRoot, boolean replacePendingIndex) {
        Set<String> selected = selectPendingRaidReceiptKeys(receipts, progressRoot);
        if (replacePendingIndex) {
            rememberPendingRaidReceipts(playerId, selected);
            return;
        }
        Set<String> index = PENDING_RAID_RECEIPT_KEYS.get(playerId);
        if (index == null) index = new LinkedHashSet<>();
        for (String receiptKey : receipts.keySet()) {
            if (selected.contains(receiptKey)) index.add(receiptKey);
            else index.remove(receiptKey);
        }
        // An empty index is removed, so a missing entry and an empty set mean the same thing.
        if (index.isEmpty()) PENDING_RAID_RECEIPT_KEYS.remove(playerId);
        else PENDING_RAID_RECEIPT_KEYS.put(playerId, index);
    }

    /**
     * Only keys with the facility_raid: prefix are returned, in index order. Keys whose stored
     * receipt is gone or now names another recipient are skipped, not removed.
     */
    private static Map<String, CompoundNBT> pendingRaidReceipts(MiningFacilityWorldData data, UUID playerId) {
        Set<String> pending = PENDING_RAID_RECEIPT_KEYS.get(playerId);
        if (pending == null || pending.isEmpty()) return Collections.emptyMap();
        Map<String, CompoundNBT> result = new LinkedHashMap<>();
        for (String receiptKey : pending) {
            if (receiptKey == null || !receiptKey.startsWith("facility_raid:")) continue;
            CompoundNBT receipt = data.receipt(receiptKey);
            // The index may be stale; the stored receipt decides who the recipient is.
            if (receipt == null || !receipt.func_186855_b("Recipient")
                    || !playerId.equals(receipt.func_186857_a("Recipient"))) continue;
            result.put(receiptKey, receipt);
        }
        return result;
    }

    static long raidReceiptBountyOutput(CompoundNBT receipt) {
        return Math.max(0L, receipt.func_74763_f("BountyOutput"));
    }

    /**
     * Each part is clamped at zero before adding. For example StolenOutput -5 and BountyOutput 12
     * give 12.
     */
    static long raidReceiptOutputTotal(CompoundNBT receipt) {
        return Math.max(0L, receipt.func_74763_f("StolenOutput")) + raidReceiptBountyOutput(receipt);
    }

    /**
     * Receipts not marked DomainResolved are left out entirely, not kept pending. A missing
     * progress entry reads as an empty compound, so the receipt stays pending. For example, output
     * 40/40 delivered but fuel 2/3 is still pending.
     */
    static Set<String> selectPendingRaidReceiptKeys(Map<String, CompoundNBT> receipts, CompoundNBT progressRoot) {
        Set<String> result = new LinkedHashSet<>();
        // A null progress root yields no pending keys at all, even for unvalidated receipts.
        if (receipts == null || receipts.isEmpty() || progressRoot == null) return result;
        for (Map.Entry<String, CompoundNBT> entry : receipts.entrySet()) {
            CompoundNBT receipt = entry.getValue(); 
            if (receipt == null
                    || !receipt.func_74767_n("DomainResolved")) continue;
            if (!receipt.func_74767_n("RecipientValidated")) {
                // Receipts whose recipient is not yet confirmed stay pending.
                result.add(entry.getKey());
                continue;
            }
            CompoundNBT progress = progressRoot.func_74775_l(entry.getKey());
            long outputTotal = raidReceiptOutputTotal(receipt); 
            int totalFuel = Math.max(0, receipt.func_74762_e("StolenFuel")); 
            long deliveredOutput = Math.max(0L, progress.func_74763_f("OutputDelivered"));
            int deliveredFuel = Math.max(0, progress.func_74762_e("FuelDelivered"));
            boolean notified = progress.func_74767_n("Complete") && progress.func_74767_n("Notified")
                    && deliveredOutput >= outputTotal && deliveredFuel >= totalFuel;
            // Only a completed, notified and fully delivered receipt leaves the pending set.
            if (!notified) result.add(entry.getKey());
        }
        return result;
    }

    private static void rememberPendingRaidReceipts(UUID playerId, Set<String> receiptKeys) {
        if (playerId == null) return;
        RAID_RECEIPT_INDEX_READY.add(playerId);
        // The set is copied, so later changes to the caller's set do not reach the index. The
        // player is marked ready even when nothing is pending.
        if (receiptKeys == null || receiptKeys.isEmpty()) PENDING_RAID_RECEIPT_KEYS.remove(playerId);
        else PENDING_RAID_RECEIPT_KEYS.put(playerId, new LinkedHashSet<>(receiptKeys));
    }

    private static void invalidatePendingRaidReceiptIndex(UUID playerId) {
        if (playerId == null) return;
        RAID_RECEIPT_INDEX_READY.remove(playerId);
        PENDING_RAID_RECEIPT_KEYS.remove(playerId);
    }

    /**
     * Returns false when the player is not in a server world or when a receipt write fails; true
     * once every receipt has been handled. Receipts that fail validation are quarantined and
     * skipped.
     */
    private static boolean reconcileRaidRecipientsForLogin(ServerPlayerEntity player,
                                                           MiningFacilityWorldData data,
                                                           Map<String, CompoundNBT> receipts) {
        if (!(player.field_70170_p instanceof ServerWorld)) return false;
        ServerWorld world = (ServerWorld) player.field_70170_p;
        VillageMissionTypes.VillageId currentVillage = MiningFacilityVillageAccess.village(player);
        boolean membershipResolved = MiningFacilityVillageAccess.canResolveVillage(player);
        for (Map.Entry<String, CompoundNBT> entry : receipts.entrySet()) {
            CompoundNBT receipt = entry.getValue();
            if (!MiningFacilityReceiptValidator.isValid(entry.getKey(), receipt)) {
                data.quarantineReceipt(entry.getKey());
                continue;
            }
            // Only unvalidated receipts that name this player as recipient are reconciled here.
            if (receipt.func_74767_n("RecipientValidated")
                    || !receipt.func_186855_b("Recipient")
                    || !player.func_110124_au().equals(receipt.func_186857_a("Recipient"))) continue;
            // The receipt is changed in place below, so this copy is what gets put back into the
            // world data if persisting fails.
            CompoundNBT previousImage = receipt.func_74737_b();
            CompoundNBT stored = player.getPersistentData()
                    .func_74775_l("IceeRamenFacilityRaidLootProgress")
                    .func_74775_l(entry.getKey());
            // Only persisted delivery progress exempts the player from the village check.
            boolean progressProtected = stored.func_74767_n("Notified")
                    || stored.func_74763_f("OutputDelivered") > 0L
                    || stored.func_74762_e("FuelDelivered") > 0;
            VillageMissionTypes.VillageId sourceVillage = VillageMissionTypes.VillageId.parse(
                    receipt.func_74779_i("CapturingVillage"));
            // A receipt with delivery progress on record keeps this player regardless of village.
            // Without progress, a missing or different capturing village leads to reassignment,
            // but only when both the player's membership and the source village are known.
            if (!progressProtected && (sourceVillage == null || currentVillage != sourceVillage)) {
                // Membership or source village unknown: leave the receipt unvalidated so a later
                // login can settle it, rather than disqualifying on incomplete information.
                if (!membershipResolved || sourceVillage == null) continue;
                // Disqualify the current player on the receipt, then pick a replacement recipient.
                disqualifyRaidRecipient(receipt, player.func_110124_au());
                UUID replacement = selectPreparedRaidRecipient(world, receipt, sourceVillage);
                if (replacement == null) {
                    receipt.func_82580_o("Recipient");
                    receipt.func_74757_a("RecipientValidated", false);
                } else {
                    receipt.func_186854_a("Recipient", replacement);
                    // The replacement's cached pending index no longer reflects who owns this
                    // receipt, so it is dropped for that player.
                    if (!replacement.equals(player.func_110124_au())) invalidatePendingRaidReceiptIndex(replacement);
                    ServerPlayerEntity replacementPlayer = world.func_73046_m().func_184103_al().func_177451_a(replacement);
                    // Validated only if the replacement is online now and in the capturing
                    // village. An offline replacement stays unvalidated until its own login runs
                    // this check.
                    receipt.func_74757_a("RecipientValidated", replacementPlayer != null
                            && MiningFacilityVillageAccess.village(replacementPlayer) == sourceVillage);
                }
                data.putReceipt(entry.getKey(), receipt);
                if (!persistFacilityReceipt(world, data, entry.getKey(), receipt, "raid_recipient_entitlement")) {
                    data.putReceipt(entry.getKey(), previousImage);
                    // Stops at the first failed write; receipts handled earlier in the loop stay
                    // persisted and validated.
                    return false;
                }
                continue;
            }
            // The player keeps the receipt: confirm the recipient.
            receipt.func_74757_a("RecipientValidated", true);
            data.putReceipt(entry.getKey(), receipt);
            if (!persistFacilityReceipt(world, data, entry.getKey(), receipt, "raid_recipient_entitlement")) {
                data.putReceipt(entry.getKey(), previousImage);
                return false;
            }
        }
        return true;
    }

    /**
     * Candidates are tried in stored list order, then the capture initiator. An offline candidate
     * is accepted without a village check, and so is an online one whose village cannot be
     * resolved. Online candidates in another village are added to the receipt's disqualified list,
     * so the caller must persist the receipt. Returns null when nobody qualifies.
     */
    @Nullable
    private static UUID selectPreparedRaidRecipient(ServerWorld world,
                                                    CompoundNBT receipt,
                                                    VillageMissionTypes.VillageId capturingVillage) {
        // Only the prepared loot candidates and the capture initiator are considered.
        Set<UUID> disqualified = raidDisqualifiedRecipients(receipt);
        ListNBT candidates = receipt.func_150295_c("LootCandidates", Constants.NBT.TAG_COMPOUND);
        for (int index = 0; index < candidates.size(); index++) {
            CompoundNBT candidate = candidates.func_150305_b(index);
            UUID playerId = readUuid(candidate, "Player");
            if (playerId == null || disqualified.contains(playerId)) continue;
            ServerPlayerEntity online = world.func_73046_m().func_184103_al().func_177451_a(playerId);
            if (online == null) return playerId;
            // A candidate whose village cannot be resolved is still accepted.
            VillageMissionTypes.VillageId currentVillage = MiningFacilityVillageAccess.village(online);
            if (currentVillage == capturingVillage || !MiningFacilityVillageAccess.canResolveVillage(online))
                return playerId;
            // The candidate is in another village: exclude it and try the next one.
            disqualifyRaidRecipient(receipt, playerId); disqualified.add(playerId);
        }
        UUID initiator = readUuid(receipt, "CaptureInitiator");
        if (initiator != null && !disqualified.contains(initiator)) {
            ServerPlayerEntity online = world.func_73046_m().func_184103_al().func_177451_a(initiator);
            if (online == null) return initiator;
            VillageMissionTypes.VillageId currentVillage = MiningFacilityVillageAccess.village(online);
            if (currentVillage == capturingVillage || !MiningFacilityVillageAccess.canResolveVillage(online))
                return initiator;
            disqualifyRaidRecipient(receipt, initiator);
        }
        return null;
    }

    private static ListNBT encodeRaidLootCandidates(ServerWorld world, MiningFacilityDomainState domain) {
        List<Map.Entry<UUID, Double>> entries =
                new ArrayList<>(domain.getLootContributions().snapshot().entrySet());
        // Highest damage first, with ties broken by UUID so the order does not depend on map
        // iteration. For example A=30, B=50, C=30 gives B, then A and C in UUID order.
        Collections.sort(entries, new Comparator<Map.Entry<UUID, Double>>() {
            @Override
            public int compare(Map.Entry<UUID, Double> left, Map.Entry<UUID, Double> right) {
                int damage = Double.compare(right.getValue(), left.getValue());
                return damage != 0 ? damage : left.getKey().compareTo(right.getKey());
            }
        });
        ListNBT result = new ListNBT();
        for (Map.Entry<UUID, Double> entry : entries) {
            if (!isStormsteelRaidParticipationEligible(world, domain, entry.getKey())) continue;
            CompoundNBT candidate = new CompoundNBT();
            candidate.func_186854_a("Player", entry.getKey());
            candidate.func_74780_a("Damage", entry.getValue());
            result.add(candidate);
        }
        return result;
    }

    private static boolean isStormsteelRaidParticipationEligible(ServerWorld world,
                                                                 MiningFacilityDomainState domain,
                                                                 UUID playerId) {
        // Non-stormsteel domains, or a null domain, apply no participation filter: every
        // contributor is eligible.
        if (domain == null || domain.getResource() != MiningFacilityResource.STORMSTEEL) return true;
        if (world == null || playerId == null) return false;
        StormsteelFacilityWorldData.AutomationState state = StormsteelFacilityWorldData.get(world).get(domain.getFacilityId());
        // Without automation state nobody is eligible.
        if (state == null) return false;
        StormsteelFacilityConfig.Snapshot config = StormsteelFacilityConfig.snapshot();
        // The damage threshold is a percentage of maximum health, floored at 1. For example 400
        // health at 5% needs 20 damage; 10 health at 5% would be 0.5 and becomes 1.
        double minimumDamage = Math.max(1.0D, domain.getMaximumHealth()
                * (config.getMinimumRewardDamagePercent() / 100.0D));
        return state.isRewardEligible(
                playerId, world.func_82737_E(), minimumDamage,
                config.getMinimumRewardParticipationTicks(),
                config.getSustainedRewardParticipationTicks(),
                config.getMinimumRewardHits());
    }

    private static void disqualifyRaidRecipient(CompoundNBT receipt, UUID playerId) {
        if (receipt == null || playerId == null) return;
        Set<UUID> disqualified = raidDisqualifiedRecipients(receipt);
        // Already listed: the stored list is left untouched.
        if (!disqualified.add(playerId)) return;
        ListNBT disqualifiedList = new ListNBT();
        // Sorted so the stored list has a stable order. Rewriting from the parsed set also drops
        // malformed entries that were in the old list.
        List<UUID> sorted = new ArrayList<>(disqualified); Collections.sort(sorted);
        for (UUID disqualifiedPlayer : sorted) {
            disqualifiedList.add(StringNBT.func_229705_a_(disqualifiedPlayer.toString()));
        }
        receipt.func_218657_a("DisqualifiedRecipients", disqualifiedList);
    }

    private static Set<UUID> raidDisqualifiedRecipients(CompoundNBT receipt) {
        Set<UUID> result = new HashSet<>();
        // Only string entries are read; unparseable UUID strings are skipped one by one.
        ListNBT values = receipt.func_150295_c("DisqualifiedRecipients", Constants.NBT.TAG_STRING);
        for (int index = 0; index < values.size(); index++) {
            try { result.add(UUID.fromString(values.func_150307_f(index))); }
            catch (IllegalArgumentException ignored) {
                // Skip malformed entries and keep the valid ones.
            }
        }
        return result;
    }

    @Nullable
    private static UUID readUuid(CompoundNBT nbt, String key) {
        // A malformed or absent UUID yields null instead of an exception, so callers can simply
        // skip the entry.
        try {
            return nbt != null && nbt.func_186855_b(key) ? nbt.func_186857_a(key) : null;
        } catch (RuntimeException malformed) {
            return null;
        }
    }

    /**
     * Inserts at most 64 units per call and stops as soon as a batch inserts nothing, so a full
     * inventory ends the loop. Returns the units actually inserted, which may be fewer than asked.
     * For example 150 units are requested as 64, 64, 22.
     */
    private static long insertReceiptUnits(ServerPlayerEntity player, Item item, long units) {
        long remaining = Math.max(0L, units);
        long inserted = 0L;
        while (remaining > 0L) {
            int maxPerStack = 64;
            int requested = (int) Math.min(maxPerStack, remaining);
            ItemStack remainder = MiningFacilityInventory.insert(player, new ItemStack(item, requested));
            int insertedInBatch = requested - (remainder.func_190926_b() ? 0 : remainder.func_190916_E());
            if (insertedInBatch <= 0) break;
            inserted += insertedInBatch;
            remaining -= insertedInBatch;
        }
        return inserted;
    }

    // The marker is scoped to one upgrade receipt and upgrade epoch, not only to a tier number. The complete
    // identity must match before the materials are treated as already paid.
    private static boolean hasUpgradeMaterialDebit(
            ServerPlayerEntity player,
            String receiptKey,
            UUID facilityId,
            long operationGeneration,
            int sourceTier,
            int targetTier
    ) {
        // Invalid identity reports "not debited" here, while the matching record method throws on
        // the same input.
        if (player == null || receiptKey == null || receiptKey.isEmpty() || facilityId == null
                || operationGeneration < 0L) return false;
        CompoundNBT roots = player.getPersistentData().func_74775_l(
                "IceeRamenFacilityUpgradeMaterialDebits");
        if (!roots.func_150297_b(receiptKey, Constants.NBT.TAG_COMPOUND)) return false;
        CompoundNBT marker = roots.func_74775_l(receiptKey);
        // The type checks matter because numeric reads of a missing key return 0. Without them, an
        // absent tier or epoch would match tier 0 or epoch 0.
        return marker.func_150297_b(
                "MarkerSchema",
                Constants.NBT.TAG_ANY_NUMERIC)
                && marker.func_74762_e("MarkerSchema")
                == 1
                && marker.func_150297_b("ReceiptKey", Constants.NBT.TAG_STRING)
                && receiptKey.equals(marker.func_74779_i("ReceiptKey"))
                && marker.func_150297_b("MaterialsDebited", Constants.NBT.TAG_BYTE)
                && marker.func_74767_n("MaterialsDebited")
                && marker.func_186855_b("Facility")
                && facilityId.equals(marker.func_186857_a("Facility"))
                && marker.func_150297_b("UpgradeEpoch", Constants.NBT.TAG_ANY_NUMERIC)
                && marker.func_74763_f("UpgradeEpoch") == operationGeneration
                && marker.func_150297_b("SourceTier", Constants.NBT.TAG_ANY_NUMERIC)
                && marker.func_74762_e("SourceTier") == sourceTier
                && marker.func_150297_b("TargetTier", Constants.NBT.TAG_ANY_NUMERIC)
                && marker.func_74762_e("TargetTier") == targetTier;
    }

    private static void recordUpgradeMaterialDebit(ServerPlayerEntity player,
            String receiptKey,
            UUID facilityId,
            long operationGeneration,
            int sourceTier,
            int targetTier) {
        if (player == null || receiptKey == null || receiptKey.isEmpty() || facilityId == null
                || operationGeneration < 0L)
            throw new IllegalArgumentException("Facility upgrade material marker requires player and receipt identity.");
        CompoundNBT roots = player.getPersistentData().func_74775_l(
                "IceeRamenFacilityUpgradeMaterialDebits");
        CompoundNBT marker = new CompoundNBT();
        marker.func_74768_a("MarkerSchema",
                1);
        marker.func_74778_a("ReceiptKey", receiptKey);
        marker.func_74757_a("MaterialsDebited", true);
        marker.func_186854_a("Facility", facilityId);
        marker.func_74772_a("UpgradeEpoch", operationGeneration);
        marker.func_74768_a("SourceTier", sourceTier);
        marker.func_74768_a("TargetTier", targetTier);
        // Replaces any earlier marker under the same receipt key.
        roots.func_218657_a(receiptKey, marker);
        // Written back because the compound read above is not attached to the player data when the
        // key was absent. Without this, the first marker would be lost.
        player.getPersistentData().func_218657_a(
                "IceeRamenFacilityUpgradeMaterialDebits", roots);
    }

    // The repair marker binds the repair generation, the tier epoch and the tier; all of them must match.
    private static boolean hasRepairMaterialDebit(ServerPlayerEntity player, String receiptKey,
            UUID facilityId, long repairGeneration, long tierGeneration, int targetTier) {
        // All of the repair generation, the tier epoch and the tier must match the caller's
        // values; a marker left from another repair or tier is ignored.
        if (player == null || receiptKey == null || receiptKey.isEmpty() || facilityId == null
                || repairGeneration < 0L || tierGeneration < 0L) return false;
        CompoundNBT roots = player.getPersistentData().func_74775_l("IceeRamenFacilityRepairMaterialDebits");
        if (!roots.func_150297_b(receiptKey, Constants.NBT.TAG_COMPOUND)) return false;
        CompoundNBT marker = roots.func_74775_l(receiptKey);
        return marker.func_150297_b("MarkerSchema", Constants.NBT.TAG_ANY_NUMERIC)
                && marker.func_74762_e("MarkerSchema")
                == 1
                && marker.func_150297_b("ReceiptKey", Constants.NBT.TAG_STRING)
                && receiptKey.equals(marker.func_74779_i("ReceiptKey"))
                && marker.func_150297_b("MaterialsDebited", Constants.NBT.TAG_BYTE)
                && marker.func_74767_n("MaterialsDebited")
                && marker.func_186855_b("Facility")
                && facilityId.equals(marker.func_186857_a("Facility"))
                && marker.func_150297_b("RepairGeneration", Constants.NBT.TAG_ANY_NUMERIC)
                && marker.func_74763_f("RepairGeneration") == repairGeneration
                && marker.func_150297_b("TierEpoch", Constants.NBT.TAG_ANY_NUMERIC)
                && marker.func_74763_f("TierEpoch") == tierGeneration
                && marker.func_150297_b("Tier", Constants.NBT.TAG_ANY_NUMERIC)
                && marker.func_74762_e("Tier") == targetTier;
    }

    private static void recordRepairMaterialDebit(ServerPlayerEntity player, String receiptKey,
            UUID facilityId, long repairGeneration, long tierGeneration, int tier) {
        if (player == null || receiptKey == null || receiptKey.isEmpty() || facilityId == null
                || repairGeneration < 0L || tierGeneration < 0L) {
            throw new IllegalArgumentException("Facility repair material marker requires canonical receipt identity.");
        }
        CompoundNBT roots = player.getPersistentData().func_74775_l("IceeRamenFacilityRepairMaterialDebits");
        CompoundNBT marker = new CompoundNBT();
        marker.func_74768_a("MarkerSchema",
                1);
        marker.func_74778_a("ReceiptKey", receiptKey);
        marker.func_74757_a("MaterialsDebited", true);
        marker.func_186854_a("Facility", facilityId);
        marker.func_74772_a("RepairGeneration", repairGeneration);
        marker.func_74772_a("TierEpoch", tierGeneration);
        marker.func_74768_a("Tier", tier);
        roots.func_218657_a(receiptKey, marker);
        player.getPersistentData().func_218657_a("IceeRamenFacilityRepairMaterialDebits", roots);
    }

    /**
     * The marker counts only for the same receipt, facility, operation epoch and operation name.
     */
    private static boolean hasDefenseMaterialDebit(ServerPlayerEntity player, String receiptKey,
            UUID facilityId, long operationEpoch, String operation) {
        if (player == null || receiptKey == null || receiptKey.isEmpty() || facilityId == null
                || operationEpoch < 0L || operation == null || operation.isEmpty()) return false;
        CompoundNBT markers = player.getPersistentData().func_74775_l(
                "IceeRamenFacilityDefenseMaterialDebits");
        if (!markers.func_150297_b(receiptKey, Constants.NBT.TAG_COMPOUND)) return false;
        CompoundNBT marker = markers.func_74775_l(receiptKey);
        return marker.func_150297_b("MarkerSchema", 99) && marker.func_74762_e("MarkerSchema") == 1
                && receiptKey.equals(marker.func_74779_i("ReceiptKey"))
                && marker.func_74767_n("MaterialsDebited")
                && marker.func_186855_b("Facility") && facilityId.equals(marker.func_186857_a("Facility"))
                && marker.func_74763_f("OperationEpoch") == operationEpoch
                && operation.equals(marker.func_74779_i("Operation"));
    }

    /**
     * Overwrites any previous defense marker stored under this receipt key.
     */
    private static void recordDefenseMaterialDebit(ServerPlayerEntity player, String receiptKey,
            UUID facilityId, long operationEpoch, String operation) {
        if (player == null || receiptKey == null || receiptKey.isEmpty() || facilityId == null
                || operationEpoch < 0L || operation == null || operation.isEmpty()) {
            throw new IllegalArgumentException("Facility defense material marker requires canonical identity.");
        }
        CompoundNBT markers = player.getPersistentData().func_74775_l(
                "IceeRamenFacilityDefenseMaterialDebits");
        CompoundNBT marker = new CompoundNBT();
        marker.func_74768_a("MarkerSchema", 1);
        marker.func_74778_a("ReceiptKey", receiptKey);
        marker.func_74757_a("MaterialsDebited", true);
        marker.func_186854_a("Facility", facilityId);
        marker.func_74772_a("OperationEpoch", operationEpoch);
        marker.func_74778_a("Operation", operation);
        markers.func_218657_a(receiptKey, marker);
        player.getPersistentData().func_218657_a("IceeRamenFacilityDefenseMaterialDebits", markers);
    }

    private static boolean persistFacilityReceipt(
            ServerWorld world,
            MiningFacilityWorldData data,
            String receiptKey,
            @Nullable CompoundNBT expectedReceipt,
            String stage
    ) {
        // A null image is how retirement is expressed, so a null expected receipt is refused here
        // instead of retiring the receipt.
        if (expectedReceipt == null) return false;
        return persistFacilityReceiptImage(world, data, receiptKey, expectedReceipt, stage);
    }

    private static boolean persistFacilityReceiptRetirement(
            ServerWorld world,
            MiningFacilityWorldData data,
            String receiptKey,
            String stage
    ) {
        return persistFacilityReceiptImage(world, data, receiptKey, null, stage);
    }

    private static boolean persistFacilityReceiptImage(
            ServerWorld level,
            MiningFacilityWorldData facilities,
            String receiptKey,
            @Nullable CompoundNBT expectedReceipt,
            String recoveryKey
    ) {
        // Every failure in this method returns false instead of throwing, and empty keys are
        // rejected before any I/O.
        if (level == null || level.func_73046_m() == null || facilities == null
                || receiptKey == null || receiptKey.isEmpty()
                || recoveryKey == null || recoveryKey.isEmpty()) return false;
        try (IceeServerDiagnostics.Scope ignored = IceeServerDiagnostics.beginCritical(
                "facility.mine.receipt_journal_force_verify", 1L, recoveryKey)) {
            // Each failure path below calls func_76185_a on the data before returning false.
            if (!MiningFacilityReceiptJournal.persist(
                    level.func_73046_m(), facilities, receiptKey, expectedReceipt)) {
                facilities.func_76185_a();
                return false;
            }
            CompoundNBT installed = facilities.receipt(receiptKey);
            // Success is judged by the in-memory receipt after the journal write. A null
            // expectation passes only if the receipt is absent, so removals are verified too.
            return expectedReceipt == null ? installed == null : expectedReceipt.equals(installed);
        } catch (RuntimeException ignored) {
            facilities.func_76185_a();
            return false;
        }
    }

    private static boolean persistFacilityIndexState(
            ServerWorld level,
            MiningFacilityWorldData facilities,
            UUID facilityId,
            @Nullable MiningFacilityWorldData.FacilityIndexEntry expectedFacility,
            @Nullable MiningFacilityWorldData.FacilityIndexEntry expectedCleanup,
            String recoveryKey
    ) {
        if (level == null || level.func_73046_m() == null || facilities == null
                || facilityId == null || recoveryKey == null || recoveryKey.isEmpty()) return false;
        try (IceeServerDiagnostics.Scope ignored = IceeServerDiagnostics.beginCritical(
                "facility.mine.targeted_index_save_verify", 1L, recoveryKey)) {
            // Write the index file, force it to disk, then re-read it and check the stored entries.
            facilities.func_76185_a();
            try (IceeServerDiagnostics.Scope io = IceeServerDiagnostics.begin(
                    "facility.mine.targeted_world_data_save", 1L, recoveryKey)) {
                ServerTargetedPersistence.saveWorldData(level.func_73046_m(), facilities);
            }
            File file = ServerTargetedPersistence.worldDataFile(level.func_73046_m(), "iceeramen_mining_facilities");
            // If the save left no regular file, there is nothing to force or re-read, so the
            // attempt fails.
            if (!file.isFile()) {
                facilities.func_76185_a();
                return false;
            }
            // The size recorded on the scope is the file length only when diagnostics are enabled,
            // and 0 otherwise.
            try (IceeServerDiagnostics.Scope io = IceeServerDiagnostics.begin(
                    "facility.mine.targeted_world_data_force",
                    IceeServerDiagnostics.isEnabled() ? file.length() : 0L,
                    recoveryKey)) {
                if (!ServerTargetedPersistence.forceFile(file)) {
                    facilities.func_76185_a();
                    return false;
                }
            }
            try (IceeServerDiagnostics.Scope io = IceeServerDiagnostics.begin(
                    "facility.mine.targeted_world_data_verify",
                    IceeServerDiagnostics.isEnabled() ? file.length() : 0L,
                    recoveryKey)) {
                // The re-read is from disk, not memory. The payload may be wrapped under "data",
                // and if it is not, the root itself is checked.
                CompoundNBT root = CompressedStreamTools.func_244263_a(file);
                CompoundNBT saved = root.func_150297_b("data", 10)
                        ? root.func_74775_l("data")
                        : root;
                // Both lists must agree with their expectation. A null expectation means the id
                // must not appear in that list.
                boolean match = verifyPersistedFacilityEntry(saved, "Facilities", facilityId, expectedFacility)
                        && verifyPersistedFacilityEntry(saved, "CleanupQueue", facilityId, expectedCleanup);
                // The journal checkpoint runs only after the on-disk index matches, and its result
                // decides the outcome.
                if (match) {
                    match = MiningFacilityReceiptJournal.onCanonicalCheckpoint(
                            level.func_73046_m(), facilities, saved);
                }
                if (!match) facilities.func_76185_a();
                return match;
            }
        } catch (Exception ignored) {
            facilities.func_76185_a();
            return false;
        }
    }

    private static boolean verifyPersistedFacilityEntry(
            CompoundNBT saved,
            String key,
            UUID facilityId,
            @Nullable MiningFacilityWorldData.FacilityIndexEntry expected
    ) {
        // A missing or mistyped list fails even when absence is expected.
        if (saved == null || key == null || facilityId == null
                || !saved.func_150297_b(key, 9)) return false;
        ListNBT list = (ListNBT) saved.func_74781_a(key);
        // An empty list passes regardless of its element type. A non-empty one must carry the
        // required element type.
        if (list == null || (!list.isEmpty() && list.func_230528_d__() != 10)) return false;
        CompoundNBT matched = null;
        for (int i = 0; i < list.size(); i++) {
            CompoundNBT row = list.func_150305_b(i);
            if (row.func_186855_b("FacilityId") && facilityId.equals(row.func_186857_a("FacilityId"))) {
                if (matched != null) return false; // The index key must be exact, not last-write-wins.
                matched = row;
            }
        }
        // With nothing expected, this passes only if no row carries the id.
        if (expected == null) return matched == null;
        // Each field must exist with the required tag type as well as an equal value. RootPos is
        // compared as the long from func_218275_a, and Facing by the string from func_176742_j.
        if (matched == null || !expected.facilityId.equals(facilityId)
                || !matched.func_150297_b("Resource", 8)
                || !expected.resourceId.equals(matched.func_74779_i("Resource"))
                || !matched.func_150297_b("OwnerVillage", 8)
                || !expected.ownerId.equals(matched.func_74779_i("OwnerVillage"))
                || !matched.func_150297_b("RootPos", 4)
                || expected.rootPos.func_218275_a() != matched.func_74763_f("RootPos")
                || !matched.func_150297_b("Facing", 8)
                || !expected.facing.func_176742_j().equals(matched.func_74779_i("Facing"))
                || !matched.func_150297_b("StateImage", 7)
                || !Arrays.equals(expected.stateImage, matched.func_74770_j("StateImage"))) return false;
        // When no receiver is expected, any tag named ReceiverId fails the check, whatever its
        // type.
        return expected.receiverId == null
                ? !matched.func_74764_b("ReceiverId")
                : matched.func_186855_b("ReceiverId")
                && expected.receiverId.equals(matched.func_186857_a("ReceiverId"));
    }

    /**
     * Unlike the index check, this verifies only that no row in "Facilities" carries the id. Other
     * rows are not inspected.
     */
    private static boolean persistStormsteelFacilityAbsence(
            ServerWorld level,
            StormsteelFacilityWorldData registry,
            UUID facilityId,
            String recoveryKey
    ) {
        if (level == null || level.func_73046_m() == null || registry == null
                || facilityId == null || recoveryKey == null || recoveryKey.isEmpty()) return false;
        try (IceeServerDiagnostics.Scope ignored = IceeServerDiagnostics.beginCritical(
                "facility.mine.targeted_stormsteel_save_verify", 1L, recoveryKey)) {
            registry.func_76185_a();
            try (IceeServerDiagnostics.Scope io = IceeServerDiagnostics.begin(
                    "facility.mine.targeted_world_data_save", 1L, recoveryKey)) {
                ServerTargetedPersistence.saveWorldData(level.func_73046_m(), registry);
            }
            File file = ServerTargetedPersistence.worldDataFile(
                    level.func_73046_m(), "iceeramen_stormsteel_facility_ai");
            if (!file.isFile()) {
                registry.func_76185_a();
                return false;
            }
            try (IceeServerDiagnostics.Scope io = IceeServerDiagnostics.begin(
                    "facility.mine.targeted_world_data_force",
                    IceeServerDiagnostics.isEnabled() ? file.length() : 0L,
                    recoveryKey)) {
                if (!ServerTargetedPersistence.forceFile(file)) {
                    registry.func_76185_a();
                    return false;
                }
            }
            try (IceeServerDiagnostics.Scope io = IceeServerDiagnostics.begin(
                    "facility.mine.targeted_world_data_verify",
                    IceeServerDiagnostics.isEnabled() ? file.length() : 0L,
                    recoveryKey)) {
                CompoundNBT root = CompressedStreamTools.func_244263_a(file);
                CompoundNBT saved = root.func_150297_b("data", 10)
                        ? root.func_74775_l("data")
                        : root;
                if (!saved.func_150297_b("Facilities", 9)) {
                    registry.func_76185_a();
                    return false;
                }
                ListNBT rows = (ListNBT) saved.func_74781_a("Facilities");
                // An empty list passes here, which counts as the facility being absent.
                if (rows == null || (!rows.isEmpty() && rows.func_230528_d__() != 10)) {
                    registry.func_76185_a();
                    return false;
                }
                for (int i = 0; i < rows.size(); i++) {
                    CompoundNBT row = rows.func_150305_b(i);
                    if (row.func_186855_b("FacilityId")
                            && facilityId.equals(row.func_186857_a("FacilityId"))) {
                        registry.func_76185_a();
                        return false;
                    }
                }
                return true;
            }
        } catch (Exception ignored) {
            registry.func_76185_a();
            return false;
        }
    }

    private static boolean persistAndVerifyPlayerDebit(
            ServerPlayerEntity player,
            String marketKey,
            String receiptKey,
            String phase
    ) {
        if (player == null || player.func_184102_h() == null || marketKey == null || marketKey.isEmpty()
                || receiptKey == null || receiptKey.isEmpty() || phase == null || phase.isEmpty()) {
            return false;
        }
        // The receipt must already sit under the market compound as a compound. Otherwise nothing
        // is persisted and false is returned.
        CompoundNBT expectedMarket = player.getPersistentData().func_74775_l(marketKey);
        if (!expectedMarket.func_150297_b(receiptKey, 10)) return false;
        return persistAndVerifyPlayerRoot(player, marketKey, expectedMarket, phase);
    }

    /**
     * Saves the player, forces the player data file to disk and checks that the
     * given marker root was written as expected.
     */
    private static boolean persistAndVerifyPlayerRoot(ServerPlayerEntity player, String markerRoot,
            CompoundNBT expectedRoot, String stage) {
        if (player == null || player.func_184102_h() == null || markerRoot == null || markerRoot.isEmpty()
                || expectedRoot == null || stage == null || stage.isEmpty()) {
            return false;
        }
        // The expected markers are snapshotted before the save, so later changes to expectedRoot
        // cannot affect the comparison.
        CompoundNBT expected = expectedRoot.func_74737_b();
        try (IceeServerDiagnostics.Scope barrier = IceeServerDiagnostics.beginCritical(
                "facility.mine.targeted_player_save_verify", 1L, stage)) {
            try (IceeServerDiagnostics.Scope save = IceeServerDiagnostics.begin(
                    "facility.mine.targeted_player_save", 1L, stage)) {
                ServerTargetedPersistence.savePlayer(player);
            }
            File file = ServerTargetedPersistence.playerDataFile(player.func_184102_h(),
                    player.func_110124_au());
            // The save must have produced a regular file. A missing file fails verification.
            if (!file.isFile()) {
                return false;
            }
            try (IceeServerDiagnostics.Scope force = IceeServerDiagnostics.begin(
                    "facility.mine.targeted_player_force",
                    IceeServerDiagnostics.isEnabled() ? file.length() : 0L, stage)) {
                if (!ServerTargetedPersistence.forceFile(file)) {
                    return false;
                }
            }
            try (IceeServerDiagnostics.Scope verify = IceeServerDiagnostics.begin(
                    "facility.mine.targeted_player_verify",
                    IceeServerDiagnostics.isEnabled() ? file.length() : 0L, stage)) {
                CompoundNBT root = CompressedStreamTools.func_244263_a(file);
                CompoundNBT forgeData = root.func_74775_l("ForgeData");
                CompoundNBT persistedMarkers = forgeData.func_74775_l(markerRoot);
                // Only the markerRoot subtree under ForgeData in the reread file is compared, not
                // the whole player file.
                return expected.equals(persistedMarkers);
            }
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Copies the facility raid loot progress and material debit markers between
     * player instances when the player entity is replaced.
     */
    public static void copyPlayerReceiptState(PlayerEntity original, PlayerEntity replacement) {
        if (original == null || replacement == null) {
            return;
        }

        CompoundNBT source = original.getPersistentData();
        CompoundNBT target = replacement.getPersistentData();
        // Tag type 10 is a compound, so a key holding another tag type is not copied. A key the
        // source lacks is left as it is on the replacement.
        if (source.func_150297_b("IceeRamenFacilityRaidLootProgress", 10)) {
            target.func_218657_a(
                    "IceeRamenFacilityRaidLootProgress",
                    source.func_74775_l("IceeRamenFacilityRaidLootProgress").func_74737_b());
        }
        if (source.func_150297_b("IceeRamenFacilityUpgradeMaterialDebits", 10)) {
            target.func_218657_a(
                    "IceeRamenFacilityUpgradeMaterialDebits",
                    source.func_74775_l("IceeRamenFacilityUpgradeMaterialDebits").func_74737_b());
        }
        if (source.func_150297_b("IceeRamenFacilityRepairMaterialDebits", 10)) {
            target.func_218657_a(
                    "IceeRamenFacilityRepairMaterialDebits",
                    source.func_74775_l("IceeRamenFacilityRepairMaterialDebits").func_74737_b());
        }
        if (source.func_150297_b("IceeRamenFacilityDefenseMaterialDebits", 10)) {
            target.func_218657_a(
                    "IceeRamenFacilityDefenseMaterialDebits",
                    source.func_74775_l("IceeRamenFacilityDefenseMaterialDebits").func_74737_b());
        }
    }

    public static void reject(ServerPlayerEntity player, @Nullable UUID facilityId, String message) {
        deny(player, facilityId, message);
    }


    /**
     * Resolves the facility the player is interacting with. Candidates in reach are
     * ordered by direct hit, distance to their interaction bounds, position and id.
     */
    @Nullable
    public static MiningFacilityTileEntity resolveInteractionTarget(World world, PlayerEntity player) {
        if (world == null || player == null || player.field_70170_p != world || !player.func_70089_S()
                || player.func_175149_v()) {
            return null;
        }

        MiningFacilityTileEntity best = null;
        boolean bestDirectHit = false;
        double bestDistance = Double.POSITIVE_INFINITY;
        Vector3d eye = player.func_174824_e(1.0F);
        MiningFacilityWorldData serverData = world instanceof ServerWorld
                ? MiningFacilityWorldData.get((ServerWorld) world)
                : null;
        // While the world index is quarantined, no facility resolves for any player.
        if (serverData != null && serverData.isQuarantined()) {
            return null;
        }

        for (MiningFacilityTileEntity tile : loadedFacilityRootsNear(world, player.func_233580_cy_())) {
            if (tile.isQuarantined()) {
                continue;
            }
            if (!tile.isInitialized() || tile.getFacilityId() == null
                    || tile.func_145831_w() != world) {
                continue;
            }
            MiningFacilityResource resource = tile.getResource();
            // The index check applies only on a server world. On a client, serverData is null and
            // the check is skipped.
            if (resource == null || serverData != null && !indexMatchesTile(serverData, tile)) {
                continue;
            }
            if (!MiningFacilityFootprint.canInteractFrom(
                    resource, tile.func_174877_v(), tile.getFacing(), player.func_174813_aQ())) {
                continue;
            }

            Vector3d directTarget = directInteractionTarget(world, player, tile, eye);
            boolean directHit = directTarget != null;
            // A facility that is not directly hit still qualifies if it is in line of sight of the
            // eye.
            if (!directHit && !hasFacilityLineOfSight(world, player, tile, eye)) {
                continue;
            }
            double distance = MiningFacilityFootprint.distanceSquaredToBounds(
                    MiningFacilityFootprint.interactionBounds(
                            resource, tile.func_174877_v(), tile.getFacing()),
                    eye);

            // The comparison breaks ties by position and facility id, so the chosen facility does
            // not depend on chunk or tile iteration order.
            if (best == null || MiningFacilityInteractionTargeting.compare(
                    directHit, distance, tile.func_174877_v(), tile.getFacilityId(),
                    bestDirectHit, bestDistance, best.func_174877_v(), best.getFacilityId()) < 0) {
                bestDistance = distance;
                bestDirectHit = directHit;
                best = tile;
            }
        }

        return best;
    }

    /** Resolves an independent facility root for creative component removal. */
    @Nullable
    public static MiningFacilityTileEntity resolveCreativeRemovalTarget(World world, PlayerEntity player) {
        if (world == null || player == null || player.field_70170_p != world || !player.func_70089_S()
                || player.func_175149_v() || !player.func_184812_l_()) {
            return null;
        }

        MiningFacilityTileEntity best = null;
        double bestDistance = Double.POSITIVE_INFINITY;
        Vector3d eye = player.func_174824_e(1.0F);
        MiningFacilityWorldData serverData = world instanceof ServerWorld
                ? MiningFacilityWorldData.get((ServerWorld) world)
                : null;
        if (serverData != null && serverData.isQuarantined()) {
            return null;
        }

        // The creative search widens the normal query radius by ceil(6.25) = 7 blocks.
        int padding = MiningFacilityFootprint.requiredInteractionRootQueryRadius()
                + (int) Math.ceil(INTERACTION_RAY_REACH);
        for (MiningFacilityTileEntity tile : loadedFacilityRootsNear(world, player.func_233580_cy_(), padding)) {
            if (tile.isQuarantined()
                    || !tile.isInitialized() || tile.getFacilityId() == null
                    || tile.func_145831_w() != world
                    || tile.getResource() == null
                    || serverData != null && !indexMatchesTile(serverData, tile)) {
                continue;
            }

            Vector3d target = directInteractionTarget(world, player, tile, eye);
            if (target == null) {
                continue;
            }
            // The distance here is to the direct hit point, not to the interaction bounds, so only
            // facilities actually aimed at are candidates.
            double distance = target.func_72436_e(eye);
            if (best == null || MiningFacilityInteractionTargeting.compare(
                    true, distance, tile.func_174877_v(), tile.getFacilityId(),
                    true, bestDistance, best.func_174877_v(), best.getFacilityId()) < 0) {
                best = tile;
                bestDistance = distance;
            }
        }
        return best;
    }

    public static double creativeRemovalDistanceSquared(World world, PlayerEntity player, MiningFacilityTileEntity tile) {
        if (world == null || player == null || tile == null) {
            return Double.POSITIVE_INFINITY;
        }
        Vector3d eye = player.func_174824_e(1.0F);
        Vector3d target = directInteractionTarget(world, player, tile, eye);
        // Infinity signals that the player has no direct target on this facility.
        return target == null ? Double.POSITIVE_INFINITY : eye.func_72436_e(target);
    }

    /**
     * Collects facility tile entities in loaded chunks within the given horizontal
     * block radius of the center.
     */
    private static List<MiningFacilityTileEntity> loadedFacilityRootsNear(
            World world, BlockPos center) {
        return loadedFacilityRootsNear(
                world, center, MiningFacilityFootprint.requiredInteractionRootQueryRadius());
    }

    private static List<MiningFacilityTileEntity> loadedFacilityRootsNear(
            World world, BlockPos center, int radius) {
        if (world == null || center == null) {
            return Collections.emptyList();
        }
        // The radius is clamped to at least 1, so zero or negative input still scans the player's
        // own neighbourhood.
        radius = Math.max(1, radius);
        // The arithmetic shift floors toward negative infinity, so negative coordinates map to the
        // right chunk. With x = -5 and radius 4, (-9) >> 4 is -1. With x = 20 and radius 12, the
        // range runs from 8 >> 4 = 0 to 32 >> 4 = 2, which is chunks 0 through 2.
        int minChunkX = (center.func_177958_n() - radius) >> 4;
        int maxChunkX = (center.func_177958_n() + radius) >> 4;
        int minChunkZ = (center.func_177952_p() - radius) >> 4;
        int maxChunkZ = (center.func_177952_p() + radius) >> 4;

        List<MiningFacilityTileEntity> result = new ArrayList<>();
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                // The final false asks only for an already available chunk. Chunks not at the
                // requested status come back null and are skipped rather than loaded.
                IChunk chunk = world.func_217353_a(
                        chunkX, chunkZ, ChunkStatus.field_222617_m, false);
                if (chunk == null) {
                    continue;
                }
                // Every tile entity of each chunk is visited, so positions outside the square
                // around the center are filtered here, along with positions that are not loaded.
                for (BlockPos pos : chunk.func_203066_o()) {
                    if (Math.abs(pos.func_177958_n() - center.func_177958_n()) > radius
                            || Math.abs(pos.func_177952_p() - center.func_177952_p())
                                                            > radius
                                                            || !world.func_175667_e(pos)) {
                        continue;
                    }
                    TileEntity candidate = world.func_175625_s(pos);
                    if (candidate instanceof MiningFacilityTileEntity) {
                        result.add((MiningFacilityTileEntity) candidate);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Checks that a client-side interaction target still resolves to the same
     * initialized facility within the player's reach and sight.
     */
    public static boolean isClientInteractionTargetValid(
            World world, PlayerEntity player, UUID facilityId, BlockPos root) {
        if (world == null || player == null || facilityId == null || root == null
                || player.field_70170_p != world || !world.func_175667_e(root)
                || !player.func_70089_S() || player.func_175149_v()) {
            return false;
        }
        TileEntity candidate = world.func_175625_s(root);
        if (!(candidate instanceof MiningFacilityTileEntity)) {
            return false;
        }
        MiningFacilityTileEntity tile = (MiningFacilityTileEntity) candidate;
        return tile.isInitialized()
                && !tile.isQuarantined() && facilityId.equals(tile.getFacilityId())
                && validateReachAndSight(player, tile);
    }

    private static void startSession(
            ServerPlayerEntity player,
            MiningFacilityTileEntity tile,
            int sequence) {
        // Starting an interaction drops any management session the player still has open.
        MANAGEMENT_SESSIONS.remove(player.func_110124_au());
        MiningFacilityVillageAccess.refreshAuthoritative(player);
        ServerWorld world = (ServerWorld) player.field_70170_p;
        MiningFacilityWorldData data = MiningFacilityWorldData.get(world);
        // The root index must be reconciled before any session state is created. Otherwise the
        // player is told to retry and nothing changes.
        if (!ensureRootIndexReconciledBeforeMutation(world, data, tile)) {
            sendInactiveSession(
                    player,
                    tile.getFacilityId(),
                    sequence,
                    "The facility state is still reconciling. Try again shortly.");
            return;
        }
        reconcileForAccess(world, tile);
        MiningFacilityDomainState state = tile.state();
        VillageMissionTypes.VillageId playerVillage = MiningFacilityVillageAccess.village(player);
        // Players of the Rain village cannot open a session on an NPC-managed facility.
        if (MiningFacilityOwnership.isNpcManaged(state)
                && playerVillage == VillageMissionTypes.VillageId.RAIN) {
            sendInactiveSession(
                    player,
                    state.getFacilityId(),
                    sequence,
                    "The Rain NPC faction operates this facility autonomously.");
            return;
        }
        boolean friendly = MiningFacilityOwnership.isOwnedBy(player, state);
        // Administrator mode applies only to players who do not own the facility. Owners are
        // always friendly.
        boolean administrator = !friendly && MiningFacilityVillageAccess.canAssignVillage(player);
        // A non-owner without assign rights needs a village to capture under.
        if (!friendly && !administrator && playerVillage == null) {
            sendInactiveSession(
                    player,
                    state.getFacilityId(),
                    sequence,
                    "A canonical village is required to capture this facility.");
            return;
        }
        InteractionMode mode = friendly
                ? InteractionMode.FRIENDLY
                : administrator ? InteractionMode.ADMIN_PENDING : InteractionMode.HOSTILE;
        long now = player.field_70170_p.func_82737_E();
        // Friendly and administrator sessions are refused while the raid phase locks management.
        // Hostile sessions go through the capture checks below instead.
        if (mode != InteractionMode.HOSTILE && state.getRaidState().getPhase().locksManagement()) {
            sendInactiveSession(
                    player,
                    state.getFacilityId(),
                    sequence,
                    "Collection is locked during capture or vulnerability.");
            return;
        }
        if (mode == InteractionMode.HOSTILE
                && (!state.isOperational()
                        || state.getRaidState().getPhase() == MiningFacilityRaidPhase.VULNERABLE
                        || state.getRaidState().getPhase() == MiningFacilityRaidPhase.RECOVERING
                        || state.getRaidState().isProtectedAt(now)
                        || hasUnsettledUpgrade(
                                MiningFacilityWorldData.get((ServerWorld) player.field_70170_p), state)
                        || hasAnyPendingDefensePurchase(
                                MiningFacilityWorldData.get((ServerWorld) player.field_70170_p),
                                state.getFacilityId()))) {
            sendInactiveSession(
                    player,
                    state.getFacilityId(),
                    sequence,
                    "This facility cannot be captured right now.");
            return;
        }
        if (mode == InteractionMode.HOSTILE
                && state.getRaidState().getPhase() == MiningFacilityRaidPhase.IDLE) {
            // An idle facility is ticked once with no capture presence before the hostile session
            // begins.
            MiningFacilityRaidEngine.tick(
                    state, now, MiningFacilityRaidEngine.CapturePresence.none());
        }
        InteractionSession session = new InteractionSession(
                player.func_110124_au(),
                state.getFacilityId(),
                tile.func_174877_v(),
                sequence,
                now,
                mode,
                mode == InteractionMode.ADMIN_PENDING ? null : playerVillage,
                tile.getInteractionRevision());
        putInteractionSession(player.func_110124_au(), session);
        sendSessionProgress(player, tile, session, true, "");
    }

    private static String transitionAdministratorToCapture(
            ServerPlayerEntity player,
            MiningFacilityTileEntity tile,
            InteractionSession session,
            long now) {
        if (player == null || tile == null || session == null
                || session.mode != InteractionMode.ADMIN_PENDING) {
            return "The facility interaction is no longer valid.";
        }
        MiningFacilityVillageAccess.refreshAuthoritative(player);
        VillageMissionTypes.VillageId playerVillage = MiningFacilityVillageAccess.village(player);
        if (playerVillage == null) {
            return "A canonical village is required to capture this facility.";
        }
        MiningFacilityDomainState state = tile.state();
        VillageMissionTypes.VillageId ownerVillage = MiningFacilityOwnership.village(
                state.getOwnerVillageId());
        // An administrator cannot capture a facility already owned by their own village.
        if (ownerVillage == playerVillage) {
            return "Your village already owns this facility.";
        }
        if (!state.isOperational()
                || state.getRaidState().getPhase() == MiningFacilityRaidPhase.VULNERABLE
                || state.getRaidState().getPhase() == MiningFacilityRaidPhase.RECOVERING
                || state.getRaidState().isProtectedAt(now)
                || hasUnsettledUpgrade(
                        MiningFacilityWorldData.get((ServerWorld) player.field_70170_p), state)
                || hasAnyPendingDefensePurchase(
                        MiningFacilityWorldData.get((ServerWorld) player.field_70170_p),
                        state.getFacilityId())) {
            return "This facility cannot be captured right now.";
        }
        // This repeats the start-of-capture tick that a hostile session gets in startSession.
        if (state.getRaidState().getPhase() == MiningFacilityRaidPhase.IDLE) {
            MiningFacilityRaidEngine.tick(
                    state, now, MiningFacilityRaidEngine.CapturePresence.none());
        }
        // The mode, village and hostile index are changed only after every check passes. An empty
        // return means success; any other return is the message shown to the player.
        session.mode = InteractionMode.HOSTILE;
        session.village = playerVillage;
        indexHostileSession(session);
        return "";
    }

    private static boolean acceptInteractionStartSequence(UUID playerId, int sequence) {
        // A sequence outside 1 to 1_000_000_000 is rejected before any stored state is read.
        if (playerId == null || sequence <= 0 || sequence > 1_000_000_000) {
            return false;
        }
        Integer previous = LAST_INTERACTION_SEQUENCE.get(playerId);
        if (previous != null) {
            // A start sequence is accepted only if it is exactly one more than the last accepted
            // value. After 1_000_000_000 the next one must be 1. So after 41 only 42 passes, and
            // after 1_000_000_000 only 1 passes. A player with no stored value may start at any
            // value from 1 to 1_000_000_000. A rejected sequence leaves the stored value
            // unchanged.
            int expected = previous.intValue() >= 1_000_000_000 ? 1 : previous.intValue() + 1;
            if (sequence != expected) {
                return false;
            }
        }
        LAST_INTERACTION_SEQUENCE.put(playerId, sequence);
        return true;
    }

    private static void openManagementSession(ServerPlayerEntity player, MiningFacilityTileEntity tile) {
        if (!isEligibleManager(player) || tile == null || !tile.isInitialized()
                || player.field_70170_p != tile.func_145831_w()
                || !World.field_234918_g_.equals(player.field_70170_p.func_234923_W_())
                || !validateReachAndSight(player, tile)) {
            return;
        }
        MiningFacilityDomainState state = tile.state();
        // Both NPC management and a raid phase that locks management block this, even for
        // administrators.
        if (MiningFacilityOwnership.isNpcManaged(state)
                || !MiningFacilityOwnership.isOwnedBy(player, state)
                        && !MiningFacilityVillageAccess.canAssignVillage(player)
                || state.getRaidState().getPhase().locksManagement()) {
            return;
        }

        long now = player.field_70170_p.func_82737_E();
        MANAGEMENT_SESSIONS.put(
                player.func_110124_au(),
                new ManagementSession(
                        UUID.randomUUID(),
                        state.getFacilityId(),
                        tile.func_174877_v(),
                        "minecraft:overworld",
                        now,
                        now + 1200L,
                        tile.getManagementRevision(),
                        claimManagementSessionGeneration()));
    }

    private static long claimManagementSessionGeneration() {
        long claimed = nextManagementSessionGeneration;
        // The generation wraps from Long.MAX_VALUE back to 1, so a claimed generation is never
        // zero or negative.
        nextManagementSessionGeneration = claimed == Long.MAX_VALUE ? 1L : claimed + 1L;
        return claimed;
    }

    private static void cancelSession(ServerPlayerEntity player, int sequence, String message) {
        InteractionSession session = player == null ? null : removeInteractionSession(player.func_110124_au());
        // Without an active session, the client still receives an idle payload. A negative
        // sequence is sent as 0.
        if (session == null && player != null) {
            CompoundNBT payload = new CompoundNBT();
            payload.func_74757_a("active", false);
            payload.func_74778_a("state", "IDLE");
            payload.func_74768_a("sequence", Math.max(0, sequence));
            payload.func_74778_a("message", safeText(message));
            MiningFacilityNetwork.sendSession(player, payload);
        } else if (session != null) {
            sendSessionProgress(player, null, session, false, message);
        }
    }

    /**
     * Only ASSIGN_VILLAGE and UNASSIGN_VILLAGE count as administrator actions.
     */
    private static boolean isAdministratorAction(MiningFacilityNetwork.FacilityAction action) {
        return action == MiningFacilityNetwork.FacilityAction.ASSIGN_VILLAGE
                || action == MiningFacilityNetwork.FacilityAction.UNASSIGN_VILLAGE;
    }

    private static void sendSessionProgress(ServerPlayerEntity player, @Nullable MiningFacilityTileEntity tile, InteractionSession session,
            boolean active, String message) {
        // With no player or session nothing is sent. The tile may be null and then only session
        // fields go out.
        if (player == null || session == null) {
            return;
        }
        long now = player.field_70170_p.func_82737_E();
        long progress = Math.max(0L, now - session.startTick);
        // Friendly and admin sessions need 40 ticks and capture needs 300. For example, a friendly
        // session started at tick 1000 and read at 1025 gives progress 25 and remaining 15.
        int required = session.mode != InteractionMode.HOSTILE ? FRIENDLY_COLLECT_TICKS : 300;
        // Capture progress is tracked by the raid state and only counts for the village holding the capture.
        if (session.mode == InteractionMode.HOSTILE && tile != null && tile.isInitialized()) {
            MiningFacilityRaidState raid = tile.state().getRaidState();
            // A capture held by another village reports zero progress to this session.
            boolean belongsToSessionVillage = session.village != null && (session.village.name().equals(raid.getLockedCaptureVillage())
                    || session.village.name().equals(raid.getCapturingVillage()));
            progress = belongsToSessionVillage ? raid.getCaptureProgressTicks() : 0L;
        }
        CompoundNBT payload = new CompoundNBT();
        payload.func_74757_a("active", active);
        payload.func_186854_a("facility_id", session.facilityId);
        payload.func_74778_a("mode", session.mode == InteractionMode.FRIENDLY ? "FRIENDLY"
                : session.mode == InteractionMode.ADMIN_PENDING ? "ADMIN" : "CAPTURE");
        payload.func_74778_a("state", session.mode == InteractionMode.FRIENDLY ? "COLLECTING"
                : session.mode == InteractionMode.ADMIN_PENDING ? "MANAGING" : "CAPTURING");
        payload.func_74768_a("sequence", session.sequence);
        // complete is always the inverse of active, so the closing packet is the one sent with
        // active false.
        payload.func_74757_a("complete", !active);
        // Progress is clamped to required and remaining never drops below zero. For example, 350
        // capture ticks report progress 300 and remaining 0.
        payload.func_74772_a("progress_ticks", Math.min(required, progress));
        payload.func_74772_a("required_ticks", required);
        payload.func_74772_a("progress", Math.min(required, progress));
        payload.func_74772_a("remaining_ticks", Math.max(0L, required - progress));
        payload.func_74778_a("attacking_village", session.village == null ? "" : session.village.name());
        payload.func_74778_a("message", safeText(message));
        if (tile != null && tile.isInitialized()) {
            MiningFacilityDomainState state = tile.state();
            payload.func_74778_a("resource", state.getResource().getSerializedName());
            payload.func_74778_a("owner_village", MiningFacilityOwnership.displayName(state.getOwnerVillageId()));
            payload.func_74780_a("health", state.getHealth());
            payload.func_74780_a("max_health", state.getMaximumHealth());
            payload.func_74772_a("revision", state.getRevision());
        }
        MiningFacilityNetwork.sendSession(player, payload);
    }

    private static CollectionResult collectOutput(ServerPlayerEntity player, MiningFacilityTileEntity tile) {
        MiningFacilityDomainState state = tile.state();
        // Ownership, the raid management lock and operational state are checked before any item
        // lookup or inventory scan.
        if (!MiningFacilityOwnership.isOwnedBy(player, state) || state.getRaidState().getPhase().locksManagement()
                || !state.isOperational()) {
            String message = "Facility output cannot be collected right now.";
            deny(player, state.getFacilityId(), message);
            return CollectionResult.denied(message);
        }
        Item output = MiningFacilityInventory.resolve(state.getResource().getOutputItemId());
        long storedOutput = state.getProductionState().getStoredOutput();
        // An empty store is reported before an unresolved output item.
        if (storedOutput <= 0L) {
            String message = "The facility has no stored output.";
            deny(player, state.getFacilityId(), message);
            return CollectionResult.denied(message);
        }
        if (output == null) {
            String message = "Your inventory cannot hold any more facility output.";
            deny(player, state.getFacilityId(), message);
            return CollectionResult.denied(message);
        }

        MiningFacilityInventory.ExactInsertionPlan insertion;
        try (IceeServerDiagnostics.Scope plan = IceeServerDiagnostics.begin(
                oreTransferOperation(MiningFacilityNetwork.FacilityAction.COLLECT, OreTransferPhase.INVENTORY_PLAN),
                0L, "main_and_offhand")) {
            // The plan only reads the main inventory and offhand. Its amount may be lower than
            // storedOutput when space runs out.
            insertion = MiningFacilityInventory.planExactInsertion(player, output, storedOutput);
            plan.workload(insertion.getSlotsScanned());
        }
        // An invalid plan returns its own error without calling deny.
        if (!insertion.isValid()) {
            return CollectionResult.denied(insertion.getError());
        }
        long requested = insertion.getAmount();
        if (requested <= 0L) {
            String message = "Your inventory cannot hold any more facility output.";
            deny(player, state.getFacilityId(), message);
            return CollectionResult.denied(message);
        }
        MiningFacilityDomainState collectedState;
        long collected;
        try (IceeServerDiagnostics.Scope prepare = IceeServerDiagnostics.begin(
                oreTransferOperation(MiningFacilityNetwork.FacilityAction.COLLECT, OreTransferPhase.DOMAIN_PREPARE),
                1L, "detached_copy")) {
            // The engine runs on a detached copy, so the live state stays untouched until
            // commitDomainState accepts it.
            collectedState = state.copy();
            collected = MiningFacilityProductionEngine.collectOutput(collectedState, requested);
        }
        // Nothing has been applied yet, so a short yield is rejected with no rollback.
        if (collected != requested) {
            return CollectionResult.denied("The stored facility output changed before collection committed.");
        }
        try (IceeServerDiagnostics.Scope apply = IceeServerDiagnostics.begin(
                oreTransferOperation(MiningFacilityNetwork.FacilityAction.COLLECT, OreTransferPhase.INVENTORY_APPLY),
                insertion.getChangedSlots(), "changed_stacks")) {
            // A failed apply counts as nothing inserted, so no rollback follows.
            if (!insertion.apply(player)) {
                return CollectionResult.denied("Your inventory changed; no facility output was collected.");
            }
        }
        // Items are already in the inventory here; a failed domain commit must take them back out.
        boolean committed;
        try (IceeServerDiagnostics.Scope domainCommit = IceeServerDiagnostics.begin(
                oreTransferOperation(MiningFacilityNetwork.FacilityAction.COLLECT, OreTransferPhase.DOMAIN_COMMIT),
                1L, "compare_and_set")) {
            try {
                // The original state is passed as the expected value. False means the tile moved
                // on after state was read.
                committed = tile.commitDomainState(state, collectedState);
            } catch (RuntimeException exception) {
                // Any exception thrown by the rollback itself propagates past this denial.
                rollbackOreInsertion(player, insertion);
                return CollectionResult.denied("The output transfer could not be committed; no items were collected.");
            }
        }
        if (!committed) {
            rollbackOreInsertion(player, insertion);
            return CollectionResult.denied("The facility changed during collection; no items were collected.");
        }
        try (IceeServerDiagnostics.Scope inventoryCommit = IceeServerDiagnostics.begin(
                oreTransferOperation(MiningFacilityNetwork.FacilityAction.COLLECT,
                        OreTransferPhase.INVENTORY_COMMIT),
                insertion.getChangedSlots(), "changed_stacks")) {
            // The inventory is finalised only after the domain commit has succeeded. After this
            // point there is no rollback path.
            insertion.commit();
        }
        // Here collected equals requested, because any mismatch was rejected earlier.
        return CollectionResult.collected("Collected " + collected + " "
                + producedResourceName(state.getResource()) + ".", collected);
    }

    private static void rollbackOreInsertion(ServerPlayerEntity player, MiningFacilityInventory.ExactInsertionPlan plan) {
        try (IceeServerDiagnostics.Scope rollback = IceeServerDiagnostics.begin(
                oreTransferOperation(MiningFacilityNetwork.FacilityAction.COLLECT,
                        OreTransferPhase.INVENTORY_ROLLBACK),
                plan == null ? 0L : plan.getChangedSlots(), "changed_stacks")) {
            if (plan == null) {
                // Throwing inside the try still closes the diagnostics scope, which records 0
                // changed stacks for a missing plan.
                throw new IllegalStateException("A missing facility output plan cannot be rolled back.");
            }
            plan.rollback(player);
        }
    }

    private static void rollbackOreRemoval(ServerPlayerEntity player, MiningFacilityInventory.ExactRemovalPlan plan,
            MiningFacilityNetwork.FacilityAction action) {
        try (IceeServerDiagnostics.Scope rollback = IceeServerDiagnostics.begin(
                oreTransferOperation(action, OreTransferPhase.INVENTORY_ROLLBACK),
                plan == null ? 0L : plan.getChangedSlots(), "changed_stacks")) {
            if (plan == null) {
                throw new IllegalStateException("A missing facility fuel plan cannot be rolled back.");
            }
            plan.rollback(player);
        }
    }

    private static ActionOutcome reassignVillageOwner(ServerPlayerEntity administrator, MiningFacilityTileEntity tile,
            @Nullable String requestedVillage) {
        // Every failed precondition, including a non-ServerWorld world, gives the same rejection
        // message.
        if (administrator == null || tile == null || !tile.isInitialized()
                || !(administrator.field_70170_p instanceof ServerWorld)
                || !MiningFacilityVillageAccess.canAssignVillage(administrator)) {
            return ActionOutcome.rejected("Creative mode and the facility village assignment permission are required.");
        }

        ServerWorld world = (ServerWorld) administrator.field_70170_p;
        MiningFacilityWorldData data = MiningFacilityWorldData.get(world);
        MiningFacilityDomainState current = tile.state();
        // NPC-managed facilities are rejected before the raid and settlement checks.
        if (MiningFacilityOwnership.isNpcManaged(current)) {
            return ActionOutcome.rejected(
                    "The Stormsteel Facility is permanently assigned to the Rain NPC faction.");
        }
        if (current.getRaidState().getPhase().locksManagement()) {
            return ActionOutcome.rejected("Village assignment is locked during capture or vulnerability.");
        }
        if (current.getRaidState().isProtectedAt(world.func_82737_E())) {
            return ActionOutcome.rejected("Village assignment is locked during raid protection.");
        }
        // Reassignment waits until paid upgrades, repairs and defense purchases are reconciled.
        if (hasUnsettledUpgrade(data, current)) {
            return ActionOutcome.rejected("Finish reconciling the paid facility upgrade before changing its village.");
        }
        if (hasAnyPendingRepair(data, current.getFacilityId())) {
            return ActionOutcome.rejected("Finish reconciling the paid facility repair before changing its village.");
        }
        if (hasAnyPendingDefensePurchase(data, current.getFacilityId())) {
            return ActionOutcome.rejected("Finish reconciling the paid facility defense before changing its village.");
        }

        String targetOwner;
        String targetDisplay;
        // A null or blank request returns ownership to the placer-derived owner id.
        if (requestedVillage == null || requestedVillage.trim().isEmpty()) {
            targetOwner = MiningFacilityOwnership.forPlacer(null, current.getPlacerId());
            targetDisplay = "Personal / Unassigned";
        } else {
            String canonical = LuckPermsVillageIntegration.canonicalVillageName(requestedVillage);
            VillageMissionTypes.VillageId village = VillageMissionTypes.VillageId.parse(canonical);
            if (canonical.isEmpty() || village == null) {
                return ActionOutcome.rejected("That village is not available for facility assignment.");
            }
            targetOwner = village.name();
            targetDisplay = village.displayName() + " Village";
        }
        // Assigning the current owner again is a no-op, checked before any encoding or index
        // write.
        if (targetOwner.equals(current.getOwnerVillageId())) {
            return ActionOutcome.noOp("This facility already belongs to " + targetDisplay + ".");
        }

        MiningFacilityDomainState replacement;
        byte[] replacementImage;
        byte[] currentImage;
        try {
            // Both images are encoded before the index is touched. currentImage is what every
            // rollback writes back. A failure here leaves nothing changed.
            replacement = current.withOwnerIdentity(targetOwner);
            replacementImage = MiningFacilityStateCodec.encode(replacement);
            currentImage = MiningFacilityStateCodec.encode(current);
        } catch (IOException | RuntimeException exception) {
            return ActionOutcome.rejected("The facility assignment could not be prepared safely.");
        }
        // The current owner is passed as the expected owner. False covers both a target village
        // that already holds this resource facility and an owner that changed meanwhile.
        if (!data.reassignOwner(current.getFacilityId(), current.getOwnerVillageId(), targetOwner, replacementImage)) {
            return ActionOutcome.rejected(targetDisplay
                    + " already has this resource facility, or the facility changed while assigning it.");
        }
        // The index is persisted before the tile commits; every failure afterwards restores the previous owner.
        MiningFacilityWorldData.FacilityIndexEntry reassignedEntry = data.get(current.getFacilityId());
        if (reassignedEntry == null
                || !persistFacilityIndexState(world, data, current.getFacilityId(),
                reassignedEntry, null, "assignment_index_prepared")) {
            // If the restored index cannot be persisted either, this throws rather than returning
            // a plain rejection, because the durable index may then not match the tile.
            boolean rolledBack = data.reassignOwner(current.getFacilityId(), targetOwner,
                    current.getOwnerVillageId(), currentImage);
            MiningFacilityWorldData.FacilityIndexEntry restoredEntry = data.get(current.getFacilityId());
            if (rolledBack && restoredEntry != null
                    && persistFacilityIndexState(world, data, current.getFacilityId(),
                    restoredEntry, null, "assignment_index_prepare_rollback")) {
                return ActionOutcome.rejected("The facility assignment could not be persisted safely.");
            }
            throw new IllegalStateException(
                    "Mining facility assignment could not restore its durable index.");
        }
        // The tile commit compares against current. On failure the index owner and image are put
        // back before rejecting.
        if (!tile.commitOwnerReassignment(current, replacement)) {
            boolean rolledBack = data.reassignOwner(current.getFacilityId(), targetOwner,
                    current.getOwnerVillageId(), currentImage);
            if (!rolledBack) {
                throw new IllegalStateException(
                        "Mining facility assignment failed after its durable index committed.");
            }
            MiningFacilityWorldData.FacilityIndexEntry restoredEntry = data.get(current.getFacilityId());
            if (restoredEntry != null
                    && persistFacilityIndexState(world, data, current.getFacilityId(),
                    restoredEntry, null, "assignment_index_commit_rollback")) {
                return ActionOutcome.rejected("The facility changed while its village assignment was committing.");
            }
            throw new IllegalStateException(
                    "Mining facility assignment rollback did not reach its durable index.");
        }
        // The entry is read again after the commit for the audit. A missing entry is still
        // recorded, with the tile position and facing instead.
        reassignedEntry = data.get(current.getFacilityId());
        if (reassignedEntry != null) {
            auditFacility(world, StructureLifecycleAudit.Event.OWNERSHIP_CHANGED,
                    "administrator_assignment", reassignedEntry, administrator, Boolean.TRUE, Boolean.FALSE,
                    "previousOwner=" + current.getOwnerVillageId()
                            + " newOwner=" + targetOwner);
        } else {
            StructureLifecycleAudit.record(world, StructureLifecycleAudit.Event.OWNERSHIP_CHANGED,
                    "administrator_assignment_index_missing",
                    "mining_facility", current.getFacilityId(), current.getResource().getSerializedName(),
                    targetOwner, tile.func_174877_v(), tile.getFacing(), administrator, Boolean.FALSE,
                    Boolean.FALSE,
                    "previousOwner=" + current.getOwnerVillageId()
                            + " newOwner=" + targetOwner);
        }
        notifyOwner(world.func_73046_m(), tile, "facility_assignment", "Mining Facility Assigned",
                displayResource(replacement.getResource()) + " facility assigned to " + targetDisplay + ".",
                "info", 100, false);
        return ActionOutcome.success("Facility assigned to " + targetDisplay + ".", 0L, true);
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

        /**
         * A conflict ref carries no usable key or receipt; callers must check conflict before
         * reading either.
         */
        private static DefenseReceiptRef conflict() {
            return new DefenseReceiptRef("", new CompoundNBT(), true);
        }
    }

    private static ActionOutcome depositFuel(ServerPlayerEntity player, MiningFacilityTileEntity tile, int maximum) {
        MiningFacilityNetwork.FacilityAction transferAction = maximum == 1
                ? MiningFacilityNetwork.FacilityAction.DEPOSIT_ONE : MiningFacilityNetwork.FacilityAction.DEPOSIT_ALL;
        MiningFacilityDomainState state = tile.state();
        if (!state.getResource().requiresChakraUpkeep()) {
            return ActionOutcome.noOp("Chakra facilities are self-sustaining.");
        }
        Item chakraOre = MiningFacilityContent.CHAKRA_ORE;
        int capacity = MiningFacilityBalance.stats(state.getTier()).getUpkeepCapacity();
        int remainingCapacity = Math.max(0, capacity - state.getProductionState().getUncommittedChakraOre());
        // The limit never drops below 1, so the plan still looks for ore when the buffer is full
        // and a player without ore is told about missing ore first. Example: capacity 64 with 60
        // buffered gives a limit of 4 for DEPOSIT_ALL, and min(10, 4) = 4 for a maximum of 10.
        int transferLimit = maximum == Integer.MAX_VALUE ? Math.max(1, remainingCapacity)
                : Math.max(1, Math.min(Math.max(0, maximum), remainingCapacity));
        MiningFacilityInventory.ExactRemovalPlan removal;
        try (IceeServerDiagnostics.Scope inventoryPlan = IceeServerDiagnostics.begin(
                oreTransferOperation(transferAction, OreTransferPhase.INVENTORY_PLAN),
                0L, "main_and_offhand")) {
            removal = MiningFacilityInventory.planExactRemovalUpTo(player, chakraOre, transferLimit);
            inventoryPlan.workload(removal.getSlotsScanned());
        }
        if (!removal.isValid()) {
            return ActionOutcome.rejected(removal.getError());
        }
        if (removal.getAmount() <= 0) {
            return ActionOutcome.noOp("You do not have Chakra Ore to deposit.");
        }
        // Checked after the ore check so a player without ore gets that message, not this one.
        if (remainingCapacity <= 0) {
            return ActionOutcome.noOp("The Chakra Ore upkeep buffer is already full.");
        }
        int accepted = Math.min(removal.getAmount(), remainingCapacity);
        if (accepted <= 0) {
            return ActionOutcome.noOp("No Chakra Ore could be accepted.");
        }
        // Only the whole planned amount is accepted; a partial match is rejected rather than
        // depositing part of the ore.
        if (accepted != removal.getAmount()) {
            return ActionOutcome.rejected("The facility fuel capacity changed before the transfer was planned.");
        }
        MiningFacilityDomainState creditedState;
        int credited;
        try (IceeServerDiagnostics.Scope domainPrepare = IceeServerDiagnostics.begin(
                oreTransferOperation(transferAction, OreTransferPhase.DOMAIN_PREPARE),
                1L, "detached_copy")) {
            // Credit a detached copy so the live state stays untouched until the compare-and-set
            // below; any rejection before then leaves the facility unchanged.
            creditedState = state.copy();
            credited = MiningFacilityProductionEngine.depositFuel(creditedState, removal.getAmount());
        }
        // Anything the engine credits short of the full amount is refused before any ore is taken.
        if (credited != removal.getAmount()) {
            return ActionOutcome.rejected("The facility fuel capacity changed before the transfer committed.");
        }
        try (IceeServerDiagnostics.Scope inventoryApply = IceeServerDiagnostics.begin(
                oreTransferOperation(transferAction, OreTransferPhase.INVENTORY_APPLY),
                removal.getChangedSlots(), "changed_stacks")) {
            // Ore leaves the inventory before the domain commit, so fuel is never credited for ore
            // the player no longer holds; every failed commit below rolls this removal back.
            if (!removal.apply(player)) {
                return ActionOutcome.rejected("Your Chakra Ore inventory changed; no fuel was deposited.");
            }
        }
        boolean committed;
        try (IceeServerDiagnostics.Scope domainCommit = IceeServerDiagnostics.begin(
                oreTransferOperation(transferAction, OreTransferPhase.DOMAIN_COMMIT),
                1L, "compare_and_set")) {
            try {
                // Compares against the state read at the start of the method; false means the
                // facility changed in between.
                committed = tile.commitDomainState(state, creditedState);
            } catch (RuntimeException exception) {
                rollbackOreRemoval(player, removal, transferAction);
                return ActionOutcome.rejected(
                        "The fuel transfer could not be committed; no Chakra Ore was consumed.");
            }
        }
        if (!committed) {
            rollbackOreRemoval(player, removal, transferAction);
            return ActionOutcome.rejected(
                    "The facility changed during the fuel transfer; no Chakra Ore was consumed.");
        }
        try (IceeServerDiagnostics.Scope inventoryCommit = IceeServerDiagnostics.begin(
                oreTransferOperation(transferAction, OreTransferPhase.INVENTORY_COMMIT),
                removal.getChangedSlots(), "changed_stacks")) {
            // The removal is finalised only after the domain commit succeeded; until here
            // rollbackOreRemoval can still restore the ore.
            removal.commit();
        }
        int newBuffer = creditedState.getProductionState().getUncommittedChakraOre();
        String message = "Deposited " + credited + " Chakra Ore."
                + (newBuffer >= capacity ? " The upkeep buffer is now full." : "");
        return ActionOutcome.success(message, credited, true);
    }

    private static ActionOutcome withdrawFuel(ServerPlayerEntity player, MiningFacilityTileEntity tile) {
        MiningFacilityDomainState state = tile.state();
        if (!state.getResource().requiresChakraUpkeep()) {
            return ActionOutcome.noOp("Chakra facilities have no upkeep buffer.");
        }
        int available = state.getProductionState().getUncommittedChakraOre();
        long inventoryCapacity = MiningFacilityInventory.insertionCapacity(
                player, MiningFacilityContent.CHAKRA_ORE);
        // The long inventory capacity is clamped by the int buffer amount, so the cast cannot
        // overflow.
        int requested = (int) Math.min(available, inventoryCapacity);
        if (requested <= 0) {
            return ActionOutcome.noOp(available <= 0
                    ? "There is no uncommitted Chakra Ore to withdraw."
                    : "Your inventory has no room for Chakra Ore.");
        }
        int withdrawn = MiningFacilityProductionEngine.withdrawUncommittedFuel(state, requested);
        ItemStack remainder = MiningFacilityInventory.insert(player,
                new ItemStack(MiningFacilityContent.CHAKRA_ORE, withdrawn));
        // Room was checked before withdrawing, so any leftover stack means the precheck and the
        // insert disagree; it throws instead of dropping ore that already left the buffer.
        if (!remainder.func_190926_b()) {
            throw new IllegalStateException("Prevalidated facility fuel withdrawal unexpectedly failed.");
        }
        return ActionOutcome.success("Withdrew " + withdrawn + " uncommitted Chakra Ore.", withdrawn, true);
    }

    private static ActionOutcome purchaseGuardUpgrade(ServerPlayerEntity player, MiningFacilityTileEntity tile) {
        MiningFacilityDomainState state = tile.state();
        if (!FacilityDefenseConfig.enabled()) {
            return ActionOutcome.rejected("Facility guard upgrades are retired.");
        }
        if (MiningFacilityOwnership.isNpcManaged(state)) {
            return ActionOutcome.rejected("Rain operates Stormsteel defenses autonomously.");
        }
        FacilityDefenseState defense = state.getDefenseState();
        int maximumTier = FacilityDefenseConfig.maxGuardTier();
        if (defense.getGuardTier() >= maximumTier) {
            return ActionOutcome.noOp("This facility already has the highest guard tier.");
        }
        int sourceTier = defense.getGuardTier();
        int targetTier = sourceTier + 1;
        // Costs are looked up by the current tier, so the step from tier 2 to 3 uses the tier-2
        // price. Guard upgrades carry no boss and no replacement cooldown.
        return prepareDefensePurchase(player, tile, "guard", null, defense.getGuardEpoch(),
                sourceTier, targetTier,
                FacilityDefenseConfig.miningGuardUpgradeRyoCost(sourceTier),
                FacilityDefenseConfig.miningGuardUpgradeChakraOreCost(sourceTier), 0L);
    }

    private static ActionOutcome hireGuardBoss(ServerPlayerEntity player, MiningFacilityTileEntity tile,
                                               String requestedBossId) {
        MiningFacilityDomainState state = tile.state();
        if (!FacilityDefenseConfig.enabled()) {
            return ActionOutcome.rejected("Facility boss contracts are retired.");
        }
        if (MiningFacilityOwnership.isNpcManaged(state)) {
            return ActionOutcome.rejected("Rain operates Stormsteel defenses autonomously.");
        }
        FacilityDefenseBossCatalog.Definition boss;
        try {
            // An unknown boss id surfaces as IllegalArgumentException and becomes a rejection.
            boss = FacilityDefenseBossCatalog.require(requestedBossId);
        } catch (IllegalArgumentException exception) {
            return ActionOutcome.rejected("That facility-defense boss is unavailable.");
        }
        FacilityDefenseState defense = state.getDefenseState();
        if (defense.getGuardTier() < FacilityDefenseConfig.maxGuardTier()) {
            return ActionOutcome.rejected("The highest guard tier is required before hiring a boss.");
        }
        if (boss.getId().equals(defense.getBossContractId())) {
            return ActionOutcome.noOp("That boss is already contracted to this facility.");
        }
        long now = ((ServerWorld) player.field_70170_p).func_82737_E();
        if (!defense.isBossReplacementAvailableAt(now)) {
            return ActionOutcome.rejected("The boss replacement cooldown is still active.");
        }
        // A boss contract leaves the guard tier unchanged, so source and target tier match; it
        // costs Ryo only and records the replacement cooldown in the receipt.
        return prepareDefensePurchase(player, tile, "boss", boss.getId(), defense.getBossContractEpoch(),
                defense.getGuardTier(), defense.getGuardTier(), scaledBossRyoCost(boss), 0,
                FacilityDefenseConfig.bossReplacementCooldownTicks());
    }

    static long scaledBossRyoCost(FacilityDefenseBossCatalog.Definition boss) {
        if (boss == null) {
            throw new IllegalArgumentException("Facility boss definition is required.");
        }
        double multiplier = boss.getCostMultiplier();
        // NaN, infinite or negative multipliers throw instead of producing a cost.
        if (!Double.isFinite(multiplier) || multiplier < 0.0D) {
            throw new IllegalStateException("Facility boss contract cost exceeds its configured cap.");
        }
        // BigDecimal.valueOf keeps the multiplier's decimal form, so 1000 × 1.1 is exactly 1100
        // rather than 1100.0000000000002, which CEILING would turn into 1101. Real fractions still
        // round up: 999 × 1.5 = 1498.5 becomes 1499.
        BigDecimal scaled = BigDecimal.valueOf(FacilityDefenseConfig.bossRyoCost(boss.getId()))
                .multiply(BigDecimal.valueOf(multiplier))
                .setScale(0, RoundingMode.CEILING);
        // Capped at 1,000,000,000 Ryo; a base of 2,000,000,000 at 0.75 gives 1,500,000,000 and is
        // cut to the cap.
        return scaled.min(BigDecimal.valueOf(1_000_000_000L)).longValue();
    }

    private static ActionOutcome prepareDefensePurchase(
            ServerPlayerEntity player, MiningFacilityTileEntity tile, String operation,
            @Nullable String bossId, long operationEpoch, int sourceGuardTier, int targetGuardTier,
            long ryoCost, int materialCost, long replacementCooldownTicks) {
        if (player == null || tile == null || !(player.field_70170_p instanceof ServerWorld)) {
            return ActionOutcome.rejected("Facility defense purchases require an authoritative server world.");
        }
        ServerWorld world = (ServerWorld) player.field_70170_p;
        MiningFacilityWorldData data = MiningFacilityWorldData.get(world);
        MiningFacilityDomainState state = tile.state();
        if (!state.isOperational() || state.getRaidState().getPhase().locksManagement()
                || hasActiveHostileSession(state.getFacilityId())) {
            return ActionOutcome.rejected("Facility defense purchases are locked during an assault or recovery.");
        }
        if (data.isQuarantined() || tile.isQuarantined()) {
            return ActionOutcome.rejected("Mining facility data is read-only pending administrator repair.");
        }
        // An open receipt for this facility blocks new purchases: a conflict goes to an
        // administrator, another payer is refused, and the same payer resumes the existing receipt
        // instead of starting a second one.
        DefenseReceiptRef pending = currentDefenseReceipt(data, state);
        if (pending != null) {
            if (pending.conflict) {
                return ActionOutcome.rejected("Conflicting facility defense purchases require administrator review.");
            }
            UUID payer = readUuid(pending.receipt, "Player");
            if (!player.func_110124_au().equals(payer)) {
                return ActionOutcome.rejected("Another player's defense purchase is still being reconciled.");
            }
            return resumeDefensePurchase(player, world, tile, pending.key, pending.receipt, false);
        }

        // Material costs of 0 or less plan against an empty map.
        Map<String, Integer> materials = materialCost <= 0 ? Collections.emptyMap()
                : Collections.singletonMap("iceeramen:chakra_ore", Integer.valueOf(materialCost));
        MiningFacilityInventory.MaterialPlan plan = MiningFacilityInventory.plan(player, materials);
        if (!plan.isValid()) {
            return ActionOutcome.rejected(plan.getError());
        }
        // Ryo is only compared here; nothing is debited in this method.
        if (BossDropEconomyService.getRyo(player) < ryoCost) {
            return ActionOutcome.rejected("Insufficient Ryo for this facility defense purchase.");
        }
        // Ids look like "guard-2-3" for a tier step or "boss-" plus the boss id, and feed the
        // ledger key checked below.
        String operationId = "guard".equals(operation)
                ? "guard-" + sourceGuardTier + "-" + targetGuardTier
                : "boss-" + FacilityDefenseState.requireBossId(bossId);
        String receiptKey = "guard".equals(operation)
                ? MiningFacilityReceiptValidator.guardDefenseKey(state.getFacilityId(), operationEpoch,
                sourceGuardTier, targetGuardTier, player.func_110124_au())
                : MiningFacilityReceiptValidator.bossDefenseKey(state.getFacilityId(), operationEpoch,
                bossId, player.func_110124_au());
        // The domain receipt and the economy ledger must agree on the same key.
        if (!receiptKey.equals(EconomyLedger.facilityDefenseReceiptKey(player.func_110124_au(),
                state.getFacilityId(), operationEpoch, operationId))) {
            // Throws rather than rejects; no receipt has been written yet, so nothing needs
            // undoing.
            throw new IllegalStateException("Facility defense economy and domain receipt keys diverged.");
        }

        CompoundNBT receipt = MiningFacilityReceiptValidator.stamp(
                new CompoundNBT(), MiningFacilityReceiptValidator.ReceiptKind.FACILITY_DEFENSE);
        receipt.func_186854_a("Player", player.func_110124_au());
        receipt.func_186854_a("Facility", state.getFacilityId());
        receipt.func_74778_a("OwnerIdentity", state.getOwnerVillageId());
        receipt.func_74778_a("Operation", operation);
        receipt.func_74772_a("OperationEpoch", operationEpoch);
        receipt.func_74772_a("GuardEpoch", state.getDefenseState().getGuardEpoch());
        receipt.func_74772_a("BossEpoch", state.getDefenseState().getBossContractEpoch());
        receipt.func_74768_a("SourceGuardTier", sourceGuardTier);
        receipt.func_74768_a("TargetGuardTier", targetGuardTier);
        if (bossId != null) {
            receipt.func_74778_a("BossId", bossId);
        }
        receipt.func_74772_a("RyoCost", ryoCost);
        receipt.func_74768_a("MaterialCost", materialCost);
        receipt.func_74772_a("PurchasedAtGameTick", world.func_82737_E());
        receipt.func_74772_a("ReplacementCooldownTicks", replacementCooldownTicks);
        receipt.func_74757_a("IntentPrepared", true);
        // With no materials, the materials step is recorded as done at this tick and no player
        // debit marker is required; boss contracts always take this path.
        boolean noMaterials = materialCost == 0;
        receipt.func_74757_a("MaterialsCommitted", noMaterials);
        if (noMaterials) {
            receipt.func_74772_a("MaterialsCommittedAt", world.func_82737_E());
        }
        receipt.func_74757_a("RyoCommitted", false);
        receipt.func_74757_a("RyoReplay", false);
        receipt.func_74757_a("DomainApplied", false);
        receipt.func_74757_a("RyoSettled", false);
        receipt.func_74757_a("Applied", false);
        receipt.func_74757_a("PlayerDebitMarkerRequired", !noMaterials);
        receipt.func_74772_a("RootPos", tile.func_174877_v().func_218275_a());
        // The receipt is stored and persisted before any Ryo or ore is taken, so a failed persist
        // rejects with nothing charged.
        data.putReceipt(receiptKey, receipt);
        if (!persistFacilityReceipt(world, data, receiptKey, receipt, "defense_intent")) {
            return ActionOutcome.rejected("The defense purchase lock could not be made durable; nothing was charged.");
        }
        return resumeDefensePurchase(player, world, tile, receiptKey, receipt, true);
    }

    /**
     * Points to the single pending repair receipt. A conflict instance has an empty key and
     * receipt, so callers must check the conflict flag before using either.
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

        private static RepairReceiptRef conflict() {
            return new RepairReceiptRef("", new CompoundNBT(), true);
        }
    }

    /**
     * Resumes a defense receipt from its first unfinished stage: materials, Ryo debit, domain
     * change, Ryo settlement, then terminal flag. Every early return leaves the receipt pending
     * for another attempt.
     */
    private static ActionOutcome resumeDefensePurchase(@Nullable ServerPlayerEntity player, ServerWorld world,
            MiningFacilityTileEntity tile, String receiptKey, CompoundNBT receipt,
            boolean receiptPersistenceKnown) {
        MiningFacilityWorldData data = MiningFacilityWorldData.get(world); MiningFacilityDomainState state = tile.state();
        // A receipt that fails validation or identity checks is quarantined, so it is never
        // retried.
        if (!MiningFacilityReceiptValidator.isValid(receiptKey, receipt)) {
            data.quarantineReceipt(receiptKey);
            return ActionOutcome.rejected("The durable facility defense receipt failed strict validation.");
        }
        UUID payer = readUuid(receipt, "Player");
        if (payer == null || !state.getFacilityId().equals(readUuid(receipt, "Facility"))
                || !state.getOwnerVillageId().equals(receipt.func_74779_i("OwnerIdentity"))) {
            data.quarantineReceipt(receiptKey);
            return ActionOutcome.rejected("The facility defense receipt no longer matches its owner or root.");
        }
        // A caller that cannot vouch for the receipt being durable gets it persisted here before
        // anything is charged.
        if (!receiptPersistenceKnown
                && !persistFacilityReceipt(world, data, receiptKey, receipt, "defense_resume_barrier")) {
            return ActionOutcome.rejected("The defense receipt is waiting for durable recovery.");
        }
        String operation = receipt.func_74779_i("Operation");
        boolean guardOperation = "guard".equals(operation);
        long operationEpoch = receipt.func_74763_f("OperationEpoch");
        int sourceTier = receipt.func_74762_e("SourceGuardTier");
        int targetTier = receipt.func_74762_e("TargetGuardTier");
        long guardEpoch = receipt.func_74763_f("GuardEpoch");
        long bossEpoch = receipt.func_74763_f("BossEpoch");
        String bossId = guardOperation ? null : receipt.func_74779_i("BossId");
        String operationId = guardOperation
                ? "guard-" + sourceTier + "-" + targetTier
                : "boss-" + bossId;
        // The key must match one recomputed from the receipt's own fields. For example, a guard
        // upgrade from tier 1 to 2 yields operation id "guard-1-2".
        if (!receiptKey.equals(EconomyLedger.facilityDefenseReceiptKey(payer,
                state.getFacilityId(), operationEpoch, operationId))) {
            data.quarantineReceipt(receiptKey);
            return ActionOutcome.rejected("The defense economy receipt identity is inconsistent.");
        }
        FacilityDefenseState defense = state.getDefenseState();
        // Both operation kinds count as not yet applied only when guard epoch, guard tier and boss
        // epoch still equal the recorded values.
        boolean sourceState = guardOperation
                ? defense.getGuardEpoch() == guardEpoch && defense.getGuardTier() == sourceTier
                        && defense.getBossContractEpoch() == bossEpoch
                : defense.getGuardEpoch() == guardEpoch && defense.getGuardTier() == sourceTier
                        && defense.getBossContractEpoch() == bossEpoch;
        // Applied means the epoch moved exactly one step past the recorded one: the guard epoch
        // for upgrades, the boss contract epoch plus a matching boss id for hires.
        boolean targetState = guardOperation
                ? defense.getGuardEpoch() == guardEpoch + 1L && defense.getGuardTier() == targetTier
                        && defense.getBossContractEpoch() == bossEpoch
                : defense.getGuardEpoch() == guardEpoch && defense.getGuardTier() == targetTier
                        && defense.getBossContractEpoch() == bossEpoch + 1L
                        && bossId.equals(defense.getBossContractId());
        // Any other defense state is rejected without quarantine, so the receipt stays pending.
        if (!sourceState && !targetState) {
            return ActionOutcome.rejected("The facility defense changed before this purchase could apply.");
        }
        int materialCost = receipt.func_74762_e("MaterialCost");
        if (!receipt.func_74767_n("MaterialsCommitted")) {
            // Materials come out of the payer's inventory, so this stage needs the payer online.
            // The Ryo stage below can run offline.
            if (player == null || !payer.equals(player.func_110124_au())) {
                return ActionOutcome.rejected("The defense payer must reconnect to reconcile material escrow.");
            }
            // The per-player debit marker shows whether items were already taken on an earlier
            // attempt whose receipt flag did not persist. This keeps materials from being taken
            // twice.
            if (!hasDefenseMaterialDebit(player, receiptKey, state.getFacilityId(), operationEpoch,
                    operationId)) {
                Map<String, Integer> materials = Collections.singletonMap("iceeramen:chakra_ore",
                        materialCost);
                MiningFacilityInventory.MaterialPlan plan = MiningFacilityInventory.plan(player,
                        materials);
                // A valid plan can still fail to apply if the inventory changed after planning.
                if (!plan.isValid() || !plan.apply(player)) {
                    return ActionOutcome.rejected(plan.isValid()
                            ? "Your inventory changed before material escrow committed."
                            : plan.getError());
                }
                recordDefenseMaterialDebit(player, receiptKey, state.getFacilityId(), operationEpoch,
                        operationId);
            }
            // The marker must be durable before the receipt claims materials are committed.
            if (!persistAndVerifyPlayerDebit(player, "IceeRamenFacilityDefenseMaterialDebits",
                    receiptKey, "defense_material_marker")) {
                return ActionOutcome.rejected("Defense materials are secured; their marker is still persisting.");
            }
            receipt.func_74757_a("MaterialsCommitted", true);
            receipt.func_74772_a("MaterialsCommittedAt", world.func_82737_E());
            data.putReceipt(receiptKey, receipt);
            if (!persistFacilityReceipt(world, data, receiptKey, receipt, "defense_materials_committed")) {
                return ActionOutcome.rejected("Defense materials are secured; recovery will retry safely.");
            }
        }

        long ryoCost = receipt.func_74763_f("RyoCost");
        if (!receipt.func_74767_n("RyoCommitted")) {
            BossDropEconomyService.FacilityDefenseRyoDebitResult debit = player != null
                    && payer.equals(player.func_110124_au())
                    ? BossDropEconomyService.debitFacilityDefenseRyo(player, state.getFacilityId(),
                            operationEpoch, operationId, ryoCost)
                    : BossDropEconomyService.debitFacilityDefenseRyo(world.func_73046_m(), payer,
                            state.getFacilityId(), operationEpoch, operationId, ryoCost);
            // A success without a transaction id is treated as still pending.
            if (!debit.isSuccessful() || debit.getTransactionId() == null) {
                return ActionOutcome.rejected(debit.getMessage().isEmpty()
                        ? "Defense Ryo escrow is still pending." : debit.getMessage());
            }
            receipt.func_74757_a("RyoCommitted", true);
            receipt.func_74757_a("RyoReplay", debit.isReplay());
            receipt.func_186854_a("RyoTransaction", debit.getTransactionId());
            receipt.func_74772_a("RyoCommittedAt", world.func_82737_E());
            data.putReceipt(receiptKey, receipt);
            if (!persistFacilityReceipt(world, data, receiptKey, receipt, "defense_ryo_committed")) {
                return ActionOutcome.rejected("Defense Ryo is secured; recovery will retry safely.");
            }
        }
        boolean domainMutated = false;

        if (sourceState) {
            MiningFacilityDomainState updated = state.copy();
            if (guardOperation) {
                // The target tier is capped at the configured maximum.
                updated.getDefenseState().upgradeGuardTier(Math.min(
                        FacilityDefenseConfig.maxGuardTier(), targetTier));
            } else {
                updated.getDefenseState().hireBoss(bossId, receipt.func_74763_f("PurchasedAtGameTick"),
                        receipt.func_74763_f("ReplacementCooldownTicks"), sourceTier);
            }
            updated.markPurchasedDefenseChanged();
            // The commit is conditional on the state read above. If it loses that race, the paid
            // receipt stays pending.
            if (!tile.commitDomainState(state, updated)) {
                return ActionOutcome.rejected("The facility changed; its paid defense remains secured for retry.");
            }
            // Later stages must read facility data from the committed state, not the stale copy.
            state = tile.state(); tile.advanceManagementRevision(); tile.invalidateInteractionSessions();
            tile.markStateChanged(true); persistIndexSnapshot(world, tile);
            domainMutated = true;
            // The change was just made, so the target-state check that follows must pass.
            targetState = true;
        }

        if (!targetState) {
            return ActionOutcome.rejected("The paid defense could not be applied to the current facility.");
        }
        if (!receipt.func_74767_n("DomainApplied")) { receipt.func_74757_a("DomainApplied", true);
            receipt.func_74772_a("DomainAppliedAt", world.func_82737_E()); data.putReceipt(receiptKey, receipt);
            if (!persistFacilityReceipt(world, data, receiptKey, receipt, "defense_domain_applied")) {
                return ActionOutcome.rejected("The defense applied; its durable receipt is still reconciling."); }
        }

        // Ryo is settled only after the domain change is durable. Settlement goes through the
        // server and the payer's id, so the payer may be offline.
        if (!receipt.func_74767_n("RyoSettled")) {
            BossDropEconomyService.FacilityDefenseRyoDebitResult settlement =
                    BossDropEconomyService.commitFacilityDefenseRyo(world.func_73046_m(), payer,
                            state.getFacilityId(), operationEpoch, operationId, ryoCost);
            if (!settlement.isSuccessful() || settlement.getTransactionId() == null) {
                return ActionOutcome.rejected(settlement.getMessage().isEmpty()
                        ? "The defense is waiting for durable Ryo settlement." : settlement.getMessage());
            }
            receipt.func_74757_a("RyoSettled", true);
            receipt.func_186854_a("RyoSettlementTransaction", settlement.getTransactionId());
            receipt.func_74772_a("RyoSettledAt", world.func_82737_E());
            data.putReceipt(receiptKey, receipt);
            if (!persistFacilityReceipt(world, data, receiptKey, receipt, "defense_ryo_settled")) {
                return ActionOutcome.rejected("The defense payment settled; terminal persistence will retry.");
            }
        }

        // Applied is set before the terminal persist. On failure it is reverted, so this receipt
        // keeps showing up as pending.
        if (!receipt.func_74767_n("Applied")) { receipt.func_74757_a("Applied", true);
            receipt.func_74772_a("AppliedAt", world.func_82737_E()); data.putReceipt(receiptKey, receipt); }
        // This persist also runs when Applied was already true, which retries a terminal persist
        // that failed earlier.
        if (!persistFacilityReceipt(world, data, receiptKey, receipt, "defense_terminal")) {
            restorePendingDefenseReceiptAfterTerminalPersistenceFailure(data, receiptKey, receipt);
            return ActionOutcome.rejected("The completed defense purchase is waiting for terminal persistence.");
        }
        return ActionOutcome.success(guardOperation
                ? "Guard defense upgraded to Tier " + targetTier + "."
                : "Hired " + bossId + " as this facility's defense boss.", 0L, domainMutated);
    }

    /**
     * Returns null when nothing is pending. Missing or quarantined data, an invalid receipt, or
     * more than one pending receipt all return a conflict instead.
     */
    @Nullable
    private static DefenseReceiptRef currentDefenseReceipt(MiningFacilityWorldData data,
            MiningFacilityDomainState state) {
        if (data == null || data.isQuarantined() || state == null) return DefenseReceiptRef.conflict();
        DefenseReceiptRef result = null;
        for (Map.Entry<String, CompoundNBT> entry : data.receiptsForFacilityStatus(
                state.getFacilityId(), "facility_defense", "Applied", false).entrySet()) {
            CompoundNBT receipt = entry.getValue();
            if (!MiningFacilityReceiptValidator.isValid(entry.getKey(), receipt)) {
                data.quarantineReceipt(entry.getKey());
                return DefenseReceiptRef.conflict();
            }
            // Applied receipts are skipped here whatever the status lookup returned.
            if (receipt.func_74767_n("Applied")) continue;
            // A second pending receipt is a conflict rather than a choice between the two.
            if (result != null) return DefenseReceiptRef.conflict();
            result = new DefenseReceiptRef(entry.getKey(), receipt, false);
        }
        return result;
    }

    private static boolean hasAnyPendingDefensePurchase(MiningFacilityWorldData data,
            UUID facilityId) {
        if (data == null || facilityId == null) return false;
        for (Map.Entry<String, CompoundNBT> entry : data.receiptsForFacilityStatus(facilityId,
                "facility_defense", "Applied", false).entrySet()) {
            // An invalid receipt is quarantined and counted as pending, which blocks rather than
            // allows a new purchase.
            if (!MiningFacilityReceiptValidator.isValid(entry.getKey(), entry.getValue())) {
                data.quarantineReceipt(entry.getKey()); return true;
            }
            if (!entry.getValue().func_74767_n("Applied")) return true;
        }
        return false;
    }

    /**
     * Returns true only when nothing is pending or the pending purchase completes. A conflict or
     * any rejection returns false.
     */
    private static boolean reconcilePendingDefensePurchases(ServerWorld world, MiningFacilityTileEntity tile) {
        if (world == null || tile == null || !tile.isInitialized()) return false;
        DefenseReceiptRef pending = currentDefenseReceipt(MiningFacilityWorldData.get(world), tile.state());
        if (pending == null) return true;
        if (pending.conflict) return false;
        UUID payer = readUuid(pending.receipt, "Player");
        ServerPlayerEntity online = payer == null ? null
                : world.func_73046_m().func_184103_al().func_177451_a(payer);
        // This passes false so the receipt is persisted again before any charge. The payer is null
        // when offline, which limits progress to the stages that can run without them.
        ActionOutcome outcome = resumeDefensePurchase(online, world, tile, pending.key, pending.receipt, false);
        return outcome.status == MiningFacilityNetwork.ActionResultStatus.SUCCESS;
    }

    /**
     * Reverts the terminal flag after a failed terminal persist, so the receipt is found as
     * pending again. Null arguments throw.
     */
    static void restorePendingDefenseReceiptAfterTerminalPersistenceFailure(
            MiningFacilityWorldData data, String receiptKey, CompoundNBT receipt) {
        if (data == null || receiptKey == null || receipt == null) {
            throw new IllegalArgumentException("Pending defense terminal recovery requires its durable identity.");
        }
        receipt.func_74757_a("Applied", false);
        receipt.func_82580_o("AppliedAt");
        data.putReceipt(receiptKey, receipt);
    }

    private static ActionOutcome repairFacility(ServerPlayerEntity player, MiningFacilityTileEntity tile) {
        MiningFacilityDomainState state = tile.state();
        if (MiningFacilityOwnership.isNpcManaged(state)) {
            return ActionOutcome.rejected("The Stormsteel Facility is repaired by the Rain NPC faction.");
        }
        if (!state.isAwaitingRepair()) return ActionOutcome.noOp("This facility does not require repair.");
        if (!(player.field_70170_p instanceof ServerWorld)) return ActionOutcome.rejected("Facility repair requires an authoritative server world.");
        ServerWorld world = (ServerWorld) player.field_70170_p;
        MiningFacilityWorldData data = MiningFacilityWorldData.get(world);
        if (data.isQuarantined() || tile.isQuarantined()) {
            return ActionOutcome.rejected("Mining facility data is read-only pending administrator repair.");
        }
        try (IceeServerDiagnostics.Scope ignored = IceeServerDiagnostics.begin("facility.mine.repair_transaction", 1L, world)) {
            // Repairs wait until no hostile session is active on this facility.
            if (hasActiveHostileSession(state.getFacilityId())) return ActionOutcome.rejected("A hostile facility channel must end before repairs can begin.");
            RepairReceiptRef pending = currentRepairReceipt(data, state);
            // An existing repair receipt is resumed instead of starting a new one, but only by the
            // player who paid it.
            if (pending != null) {
                if (pending.conflict) return ActionOutcome.rejected("Conflicting durable repair intents require administrator review.");
                UUID payer = readUuid(pending.receipt, "Player");
                if (!player.func_110124_au().equals(payer)) {
                    return ActionOutcome.rejected("Another player's paid repair is still being reconciled.");
                }
                return resumeRepair(player, world, tile, pending.key, pending.receipt, true, false);
            }

            // Materials and Ryo are checked before any receipt exists, so a refusal here leaves no
            // durable state.
            MiningFacilityBalance.RepairCost cost = MiningFacilityBalance.repairCost(state.getTier());
            MiningFacilityInventory.MaterialPlan materials = MiningFacilityInventory.plan(player, cost.getMaterials());
            if (!materials.isValid()) return ActionOutcome.rejected(materials.getError());
            if (BossDropEconomyService.getRyo(player) < cost.getRyoCost()) {
                return ActionOutcome.rejected("Insufficient Ryo for this facility repair.");
            }
            long repairGeneration = state.getAwaitingRepairGeneration();
            long tierEpoch = state.getTierEpoch(); int tier = state.getTier().getLevel();
            // The key includes repair generation, tier epoch, tier and player, so each repair
            // attempt gets its own receipt.
            String receiptKey = MiningFacilityReceiptValidator.repairKey(state.getFacilityId(),
                    repairGeneration, tierEpoch, state.getTier(), player.func_110124_au());
            CompoundNBT receipt = MiningFacilityReceiptValidator.stamp(
                    new CompoundNBT(), MiningFacilityReceiptValidator.ReceiptKind.REPAIR);
            receipt.func_186854_a("Player", player.func_110124_au());
            receipt.func_186854_a("Facility", state.getFacilityId());
            receipt.func_74778_a("OwnerIdentity", state.getOwnerVillageId());
            receipt.func_74772_a("RepairGeneration", repairGeneration); receipt.func_74772_a("TierEpoch", tierEpoch);
            receipt.func_74768_a("Tier", tier); receipt.func_74772_a("RyoCost", cost.getRyoCost());
            // Every stage flag starts false, so resuming begins at the first stage.
            receipt.func_74757_a("IntentPrepared", true); receipt.func_74757_a("RyoCommitted", false);
            receipt.func_74757_a("RyoReplay", false); receipt.func_74757_a("MaterialsCommitted", false);
            receipt.func_74757_a("DomainApplied", false); receipt.func_74757_a("RyoSettled", false);
            receipt.func_74757_a("Applied", false);
            receipt.func_74757_a("PlayerDebitMarkerRequired", true); receipt.func_74772_a("RootPos", tile.func_174877_v().func_218275_a());
            data.putReceipt(receiptKey, receipt);
            // The intent is durable before anything is charged. If persisting fails, nothing has
            // been taken from the player.
            if (!persistFacilityReceipt(world, data, receiptKey, receipt, "repair_intent")) {
                return ActionOutcome.rejected("The repair lock could not be made durable; no materials or Ryo were charged.");
            }
            return resumeRepair(player, world, tile, receiptKey, receipt, true, true);
        }
    }

    // Drives a paid repair through its durable stages: materials, Ryo escrow, domain change,
    // Ryo settlement and terminal persistence. Each stage is recorded on the receipt so a retry
    // resumes where the last attempt stopped.
    private static ActionOutcome resumeRepair(@Nullable ServerPlayerEntity player, ServerWorld world,
            MiningFacilityTileEntity tile, String receiptKey, CompoundNBT receipt, boolean notifyFailure,
            boolean receiptPersistenceKnown) {
        MiningFacilityWorldData data = MiningFacilityWorldData.get(world);
        if (data.isQuarantined() || tile.isQuarantined()) {
            return ActionOutcome.rejected("Mining facility data is read-only pending administrator repair.");
        }
        try (IceeServerDiagnostics.Scope ignored =
                IceeServerDiagnostics.begin("facility.mine.repair_reconcile", 1L, world)) {
            MiningFacilityDomainState state = tile.state();
            UUID payer = readUuid(receipt, "Player");
            long generation = receipt.func_74763_f("RepairGeneration");
            long tierEpoch = receipt.func_74763_f("TierEpoch");
            int tierLevel = receipt.func_74762_e("Tier");
            MiningFacilityBalance.RepairCost cost;
            try {
                // The tier decides the cost; a tier that cannot be resolved makes the receipt
                // unusable, so it is quarantined instead of retried.
                cost = MiningFacilityBalance.repairCost(MiningFacilityTier.fromLevel(tierLevel));
            } catch (RuntimeException exception) {
                data.quarantineReceipt(receiptKey);
                return ActionOutcome.rejected("The durable repair receipt has an invalid tier.");
            }
            if (payer == null || !repairReceiptMatches(receiptKey, receipt, payer, state.getFacilityId(),
                    state.getOwnerVillageId(), generation, tierEpoch, tierLevel, cost.getRyoCost())) {
                data.quarantineReceipt(receiptKey);
                return ActionOutcome.rejected("The durable repair receipt failed strict validation.");
            }
            // Barrier: the receipt must be durable before any material or Ryo debit, otherwise a
            // crash could leave a debit with no receipt to reconcile it. Callers that just wrote
            // the receipt skip this.
            if (!receiptPersistenceKnown
                    && !persistFacilityReceipt(world, data, receiptKey, receipt, "repair_resume_barrier")) {
                return ActionOutcome.rejected("The repair receipt could not be made durable; reconciliation will retry safely.");
            }
            // sourceState means the facility still awaits this exact repair; targetState means a
            // prior attempt already applied it (full health, same tier and epoch) after materials
            // were secured. Anything else means the facility moved on, and no further money or
            // items are touched.
            boolean sourceState = state.isAwaitingRepair() && state.getAwaitingRepairGeneration() == generation
                    && state.getTierEpoch() == tierEpoch && state.getTier().getLevel() == tierLevel;
            boolean targetState = !state.isAwaitingRepair() && state.getTierEpoch() == tierEpoch
                    && state.getTier().getLevel() == tierLevel
                    && Double.compare(state.getHealth(), state.getMaximumHealth()) == 0
                    && receipt.func_74767_n("MaterialsCommitted");
            if (!sourceState && !targetState) {
                return ActionOutcome.rejected("The facility changed before its paid repair could be applied.");
            }
            if (!receipt.func_74767_n("MaterialsCommitted")) {
                // Materials come from a live inventory, so this stage needs the payer online;
                // offline reconciliation stops here until they reconnect.
                if (player == null || !payer.equals(player.func_110124_au())) {
                    return ActionOutcome.rejected("The repair payer must reconnect so the material escrow can be reconciled.");
                }
                // The per-player debit marker keyed by receiptKey stops a retry from taking
                // materials twice when the marker landed but MaterialsCommitted did not.
                boolean marker = hasRepairMaterialDebit(player, receiptKey, state.getFacilityId(), generation,
                        tierEpoch, tierLevel);
                if (!marker) {
                    MiningFacilityInventory.MaterialPlan materials =
                            MiningFacilityInventory.plan(player, cost.getMaterials());
                    // An invalid plan reports its own error; a valid plan that fails to apply
                    // means the inventory changed between planning and applying.
                    if (!materials.isValid() || !materials.apply(player)) {
                        String failure = materials.isValid()
                                ? "Your inventory changed before any Ryo was secured; restore the required materials and retry."
                                : materials.getError();
                        if (notifyFailure) {
                            deny(player, state.getFacilityId(), failure);
                        }
                        return ActionOutcome.rejected(failure);
                    }
                    recordRepairMaterialDebit(player, receiptKey, state.getFacilityId(), generation, tierEpoch,
                            tierLevel);
                }
                // The marker must be durable on the player before the receipt claims
                // MaterialsCommitted; the reverse order could record a commit whose item debit is
                // lost.
                if (!persistAndVerifyPlayerDebit(player, "IceeRamenFacilityRepairMaterialDebits",
                        receiptKey, "repair_material_marker")) {
                    return ActionOutcome.rejected("Repair materials are secured in memory, but their durable marker is still pending.");
                }
                receipt.func_74757_a("MaterialsCommitted", true);
                receipt.func_74772_a("MaterialsCommittedAt", world.func_82737_E());
                data.putReceipt(receiptKey, receipt);
                if (!persistFacilityReceipt(world, data, receiptKey, receipt, "repair_materials_committed")) {
                    return ActionOutcome.rejected("Repair materials are secured; facility persistence will retry safely.");
                }
            }
            if (!receipt.func_74767_n("RyoCommitted")) {
                // An online payer is debited through their player; otherwise the debit is
                // addressed by UUID through the server, so Ryo can be escrowed while the payer is
                // offline.
                BossDropEconomyService.FacilityRepairRyoDebitResult debit = player != null
                        && payer.equals(player.func_110124_au())
                        ? BossDropEconomyService.debitFacilityRepairRyo(player, state.getFacilityId(),
                        generation, tierEpoch, tierLevel, cost.getRyoCost())
                        : BossDropEconomyService.debitFacilityRepairRyo(world.func_73046_m(),
                        payer, state.getFacilityId(), generation, tierEpoch, tierLevel, cost.getRyoCost());
                // A success without a transaction id is treated as failure, because the id is
                // stored on the receipt as proof of the escrow.
                if (!debit.isSuccessful() || debit.getTransactionId() == null) {
                    String failure = debit.getMessage().isEmpty()
                            ? "Repair materials are secured; the Ryo escrow is still pending." : debit.getMessage();
                    if (notifyFailure && player != null) deny(player, state.getFacilityId(), failure);
                    return ActionOutcome.rejected(failure);
                }
                receipt.func_74757_a("RyoCommitted", true);
                receipt.func_74757_a("RyoReplay", debit.isReplay());
                receipt.func_186854_a("RyoTransaction", debit.getTransactionId());
                receipt.func_74772_a("RyoCommittedAt", world.func_82737_E());
                data.putReceipt(receiptKey, receipt);
                if (!persistFacilityReceipt(world, data, receiptKey, receipt, "repair_ryo_committed")) {
                    return ActionOutcome.rejected("Repair Ryo is secured; facility persistence will retry safely.");
                }
            }
            if (sourceState) {
                // The repair is built on a copy and committed against the old state, so a
                // concurrent change makes the commit fail and leaves the paid receipt for retry.
                MiningFacilityDomainState repaired = state.copy();
                if (!MiningFacilityRaidEngine.repairToFullHealth(repaired, generation, world.func_82737_E())
                        || !tile.commitDomainState(state, repaired)) {
                    return ActionOutcome.rejected("The facility changed; its paid repair remains secured for retry.");
                }
                tile.advanceManagementRevision();
                tile.invalidateInteractionSessions();
                tile.markStateChanged(true);
                persistIndexSnapshot(world, tile);
                sendRaidCardToOwner(world.func_73046_m(), tile, false);
                // From here on the facility is in the repaired state, the same as a retry that
                // started in targetState.
                targetState = true;
            }
            if (!targetState) {
                return ActionOutcome.rejected("The paid repair could not be applied to the current facility state.");
            }
            if (!receipt.func_74767_n("DomainApplied")) {
                receipt.func_74757_a("DomainApplied", true);
                receipt.func_74772_a("DomainAppliedAt", world.func_82737_E());
                data.putReceipt(receiptKey, receipt);
                if (!persistFacilityReceipt(world, data, receiptKey, receipt, "repair_domain_applied")) {
                    return ActionOutcome.rejected("The repair was applied, but its durable state is still being reconciled.");
                }
            }
            // The escrow is settled only after the domain change is durable, so Ryo is never
            // finalised for a repair that did not happen.
            if (!receipt.func_74767_n("RyoSettled")) {
                BossDropEconomyService.FacilityRepairRyoDebitResult settlement =
                        BossDropEconomyService.commitFacilityRepairRyo(world.func_73046_m(),
                                payer, state.getFacilityId(), generation, tierEpoch, tierLevel, cost.getRyoCost());
                if (!settlement.isSuccessful() || settlement.getTransactionId() == null) {
                    return ActionOutcome.rejected(settlement.getMessage().isEmpty()
                            ? "The repaired facility is waiting for durable Ryo settlement."
                            : settlement.getMessage());
                }
                receipt.func_74757_a("RyoSettled", true);
                receipt.func_186854_a("RyoSettlementTransaction", settlement.getTransactionId());
                receipt.func_74772_a("RyoSettledAt", world.func_82737_E());
                data.putReceipt(receiptKey, receipt);
                if (!persistFacilityReceipt(world, data, receiptKey, receipt, "repair_ryo_settled")) {
                    return ActionOutcome.rejected("The repair payment is settled; its durable receipt will retry safely.");
                }
            }
            // Applied is set once, but terminal persistence runs on every call, so a retry after a
            // failed final save writes it again.
            if (!receipt.func_74767_n("Applied")) {
                receipt.func_74757_a("Applied", true);
                receipt.func_74772_a("AppliedAt", world.func_82737_E());
                data.putReceipt(receiptKey, receipt);
            }
            if (!persistFacilityReceipt(world, data, receiptKey, receipt, "repair_terminal")) {
                return ActionOutcome.rejected("The completed repair is waiting for terminal persistence.");
            }
            return ActionOutcome.success("Facility repaired to full health.", 0L, true);
        }
    }

    /**
     * Every identifying field must agree with the caller's values, and the key itself is rebuilt
     * from payer, facility, generation, epoch and tier, so a receipt stored under another repair's
     * key fails even when its contents look right.
     */
    private static boolean repairReceiptMatches(String receiptKey, CompoundNBT receipt, UUID playerId, UUID facilityId,
            String ownerIdentity, long generation, long tierEpoch, int tierLevel, long ryoCost) {
        return MiningFacilityReceiptValidator.isValid(receiptKey, receipt)
                && receipt.func_186855_b("Player")
                && playerId.equals(receipt.func_186857_a("Player"))
                && receipt.func_186855_b("Facility")
                && facilityId.equals(receipt.func_186857_a("Facility"))
                && ownerIdentity.equals(receipt.func_74779_i("OwnerIdentity"))
                && receipt.func_74763_f("RepairGeneration") == generation
                && receipt.func_74763_f("TierEpoch") == tierEpoch
                && receipt.func_74762_e("Tier") == tierLevel
                && receipt.func_74763_f("RyoCost") == ryoCost
                && receiptKey.equals(EconomyLedger.facilityRepairReceiptKey(
                        playerId, facilityId, generation, tierEpoch, tierLevel));
    }

    // Returns the single unapplied repair receipt matching the facility's current state, null when
    // there is none, or a conflict marker when receipts are invalid or ambiguous.
    @Nullable
    private static RepairReceiptRef currentRepairReceipt(MiningFacilityWorldData data, MiningFacilityDomainState state) {
        // Missing or quarantined inputs are reported as conflict rather than "none", so callers
        // never treat them as free to start a new repair.
        if (data == null || data.isQuarantined() || state == null) {
            return RepairReceiptRef.conflict();
        }
        Map<String, CompoundNBT> receipts = data.receiptsForFacilityStatus(state.getFacilityId(), "repair",
                "Applied", false);
        RepairReceiptRef result = null;
        for (Map.Entry<String, CompoundNBT> entry : receipts.entrySet()) {
            CompoundNBT receipt = entry.getValue();
            if (!MiningFacilityReceiptValidator.isValid(entry.getKey(), receipt)) {
                data.quarantineReceipt(entry.getKey());
                return RepairReceiptRef.conflict();
            }
            boolean sourceState = state.isAwaitingRepair()
                    && receipt.func_74763_f("RepairGeneration") == state.getAwaitingRepairGeneration()
                    && receipt.func_74763_f("TierEpoch") == state.getTierEpoch()
                    && receipt.func_74762_e("Tier") == state.getTier().getLevel();
            boolean targetState = !receipt.func_74767_n("Applied") && receipt.func_74767_n("MaterialsCommitted")
                    && !state.isAwaitingRepair() && receipt.func_74763_f("TierEpoch") == state.getTierEpoch()
                    && receipt.func_74762_e("Tier") == state.getTier().getLevel()
                    && Double.compare(state.getHealth(), state.getMaximumHealth()) == 0;
            if (!sourceState && !targetState) {
                continue;
            }
            // The first match for the current owner is kept; a second match, or a match under
            // another owner, makes the result ambiguous.
            if (state.getOwnerVillageId().equals(receipt.func_74779_i("OwnerIdentity")) && result == null) {
                result = new RepairReceiptRef(entry.getKey(), receipt, false);
                continue;
            }
            return RepairReceiptRef.conflict();
        }
        return result;
    }

    private static void reconcilePendingRepairs(ServerWorld world, MiningFacilityTileEntity tile) {
        if (world == null || tile == null || !tile.isInitialized()) {
            return;
        }
        RepairReceiptRef pending = currentRepairReceipt(MiningFacilityWorldData.get(world), tile.state());
        // Conflicts are left untouched. This path passes no failure notice and unknown durability,
        // so the persistence barrier runs before any debit.
        if (pending != null && !pending.conflict) {
            UUID payer = readUuid(pending.receipt, "Player");
            // The payer may be offline, which leaves player null; resumeRepair can still settle
            // Ryo then but stops at the material stage.
            ServerPlayerEntity player = payer == null ? null
                    : world.func_73046_m().func_184103_al().func_177451_a(payer);
            resumeRepair(player, world, tile, pending.key, pending.receipt, false, false);
        }
    }

    /**
     * An invalid receipt counts as pending, so uncertain data blocks rather than permits a new
     * repair.
     */
    private static boolean hasAnyPendingRepair(MiningFacilityWorldData data, UUID facilityId) {
        if (data == null || facilityId == null) {
            return false;
        }
        for (Map.Entry<String, CompoundNBT> entry : data.receiptsForFacilityStatus(facilityId, "repair", "Applied",
                false).entrySet()) {
            CompoundNBT receipt = entry.getValue();
            if (MiningFacilityReceiptValidator.isValid(entry.getKey(), receipt) && receipt.func_74767_n("Applied")) {
                continue;
            }
            return true;
        }
        return false;
    }

    /**
     * Migrates receipts left by players on a facility now NPC-managed. Upgrades go before repairs,
     * and the first receipt that cannot be reconciled stops the pass so it is retried whole later.
     */
    private static boolean reconcileNpcManagedPlayerReceipts(ServerWorld world, MiningFacilityTileEntity tile,
            MiningFacilityWorldData data) {
        if (world == null || tile == null || !tile.isInitialized() || data == null || data.isQuarantined()
                || !MiningFacilityOwnership.isNpcManaged(tile.state())) {
            return false;
        }
        UUID facilityId = tile.getFacilityId();
        for (Map.Entry<String, CompoundNBT> entry : data.receiptsForFacilityStatus(facilityId, "upgrade", "Applied",
                false).entrySet()) {
            if (!reconcileNpcManagedUpgradeReceipt(world, tile, data, entry.getKey(), entry.getValue())) {
                return false;
            }
        }
        for (Map.Entry<String, CompoundNBT> entry : data.receiptsForFacilityStatus(facilityId, "repair", "Applied",
                false).entrySet()) {
            if (!reconcileNpcManagedRepairReceipt(world, tile, data, entry.getKey(), entry.getValue())) {
                return false;
            }
        }
        return true;
    }

    private static boolean reconcileNpcManagedUpgradeReceipt(ServerWorld world, MiningFacilityTileEntity tile,
            MiningFacilityWorldData data, String receiptKey, CompoundNBT receipt) {
        if (!MiningFacilityReceiptValidator.isValid(receiptKey, receipt)) {
            IceeramenMod.LOGGER.error("Stormsteel facility {} preserved an invalid legacy upgrade receipt {} for operator recovery.",
                    tile.getFacilityId(), receiptKey);
            return false;
        }
        // A receipt with nothing committed has no debit behind it and is only retired.
        boolean committed = receipt.func_74767_n("RyoCommitted") || receipt.func_74767_n("MaterialsCommitted");
        if (committed && !receipt.func_74767_n("Applied")) {
            MiningFacilityDomainState state = tile.state();
            long epoch = receipt.func_74763_f("UpgradeEpoch");
            int sourceTier = receipt.func_74762_e("SourceTier");
            int targetTier = receipt.func_74762_e("TargetTier");
            // Matching epoch and source tier means the paid upgrade never reached the facility, so
            // it is applied now, but only to the next tier directly above.
            if (state.getTierEpoch() == epoch && state.getTier().getLevel() == sourceTier) {
                if (!state.getTier().hasNextTier() || targetTier != sourceTier + 1) {
                    IceeramenMod.LOGGER.error("Stormsteel facility {} preserved incompatible committed upgrade receipt {} for operator recovery.",
                            state.getFacilityId(), receiptKey);
                    return false;
                }
                state.upgradeToNextTier();
                tile.advanceManagementRevision();
                tile.invalidateInteractionSessions();
                tile.markStateChanged(true);
                persistIndexSnapshot(world, tile);
            } else if (state.getTierEpoch() <= epoch) {
                IceeramenMod.LOGGER.error("Stormsteel facility {} preserved divergent committed upgrade receipt {} for operator recovery.",
                        state.getFacilityId(), receiptKey);
                return false;
            }
        }
        // Retire in memory first, then persist; if the save fails the receipt is put back so the
        // next pass sees it again.
        if (!data.retireReceipt(receiptKey)) {
            return false;
        }
        if (!persistFacilityReceiptRetirement(world, data, receiptKey, "stormsteel_upgrade_receipt_retired")) {
            // Restore the receipt so the retirement can be retried.
            data.putReceipt(receiptKey, receipt);
            return false;
        }
        IceeramenMod.LOGGER.warn("Reconciled legacy player upgrade receipt {} while migrating Stormsteel facility {} to autonomous Rain ownership; no new player debit was performed.",
                receiptKey, tile.getFacilityId());
        return true;
    }

    private static boolean reconcileNpcManagedRepairReceipt(ServerWorld world, MiningFacilityTileEntity tile,
            MiningFacilityWorldData data, String receiptKey, CompoundNBT receipt) {
        if (!MiningFacilityReceiptValidator.isValid(receiptKey, receipt)) {
            IceeramenMod.LOGGER.error("Stormsteel facility {} preserved an invalid legacy repair receipt {} for operator recovery.",
                    tile.getFacilityId(), receiptKey);
            return false;
        }
        boolean committed = receipt.func_74767_n("RyoCommitted") || receipt.func_74767_n("MaterialsCommitted");
        if (committed && !receipt.func_74767_n("Applied")) {
            MiningFacilityDomainState state = tile.state();
            // Uses the facility's own awaiting generation, not the receipt's, since the facility
            // is no longer player-driven.
            if (state.isAwaitingRepair()) {
                MiningFacilityDomainState repaired = state.copy();
                if (!MiningFacilityRaidEngine.repairToFullHealth(repaired, state.getAwaitingRepairGeneration(),
                        world.func_82737_E()) || !tile.commitDomainState(state, repaired)) {
                    return false;
                }
                tile.advanceManagementRevision();
                tile.invalidateInteractionSessions();
                tile.markStateChanged(true);
                persistIndexSnapshot(world, tile);
            }
            // Only receipts holding escrowed Ryo need settlement; settling the existing escrow
            // performs no new debit, and a materials-only commit has nothing to settle.
            if (receipt.func_74767_n("RyoCommitted") && !receipt.func_74767_n("RyoSettled")) {
                UUID payer = readUuid(receipt, "Player");
                int tierLevel = receipt.func_74762_e("Tier");
                MiningFacilityBalance.RepairCost cost;
                try {
                    cost = MiningFacilityBalance.repairCost(MiningFacilityTier.fromLevel(tierLevel));
                } catch (RuntimeException exception) {
                    return false;
                }
                // Without a payer the escrow cannot be addressed, so the receipt is kept instead
                // of retired.
                if (payer == null) {
                    IceeramenMod.LOGGER.error("Stormsteel facility {} preserved committed repair receipt {} because its payer identity is missing.",
                            tile.getFacilityId(), receiptKey);
                    return false;
                }
                BossDropEconomyService.FacilityRepairRyoDebitResult settlement =
                        BossDropEconomyService.commitFacilityRepairRyo(world.func_73046_m(),
                                payer, tile.getFacilityId(), receipt.func_74763_f("RepairGeneration"),
                                receipt.func_74763_f("TierEpoch"), tierLevel, cost.getRyoCost());
                if (!settlement.isSuccessful() || settlement.getTransactionId() == null) {
                    IceeramenMod.LOGGER.error("Stormsteel facility {} preserved committed repair receipt {} until its existing Ryo escrow can settle.",
                            tile.getFacilityId(), receiptKey);
                    return false;
                }
            }
        }
        if (!data.retireReceipt(receiptKey)) {
            return false;
        }
        if (!persistFacilityReceiptRetirement(world, data, receiptKey, "stormsteel_repair_receipt_retired")) {
            // Restore the receipt so the retirement can be retried.
            data.putReceipt(receiptKey, receipt);
            return false;
        }
        IceeramenMod.LOGGER.warn("Reconciled legacy player repair receipt {} while migrating Stormsteel facility {} to autonomous Rain ownership; no new player debit was performed.",
                receiptKey, tile.getFacilityId());
        return true;
    }

    /**
     * A conflict ref has an empty key and receipt. Callers must check the conflict flag before
     * using either.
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

        private static UpgradeReceiptRef conflict() {
            return new UpgradeReceiptRef("", new CompoundNBT(), true);
        }
    }

    private static void upgrade(ServerPlayerEntity player, MiningFacilityTileEntity tile) {
        MiningFacilityDomainState state = tile.state();
        if (!state.getTier().hasNextTier()) {
            deny(player, state.getFacilityId(), "This facility is already Tier IV.");
            return;
        }
        MiningFacilityBalance.UpgradeCost cost = MiningFacilityBalance.requireUpgradeCost(state.getTier());
        ServerWorld world = (ServerWorld) player.field_70170_p;
        MiningFacilityWorldData data = MiningFacilityWorldData.get(world);
        // A tier change invalidates interaction sessions, so it is refused while a hostile capture
        // session is still open.
        if (hasActiveHostileSession(state.getFacilityId())) {
            deny(player, state.getFacilityId(),
                    "A hostile capture channel must end before this facility can be upgraded.");
            return;
        }
        int sourceTier = state.getTier().getLevel();
        int targetTier = state.getTier().nextTier().getLevel();
        long upgradeEpoch = state.getTierEpoch();
        // Looked up before the quarantine check, but quarantined data also yields a conflict. The
        // quarantine message below takes precedence.
        UpgradeReceiptRef pending = currentUpgradeReceipt(data, state);
        if (data.isQuarantined()) {
            deny(player, state.getFacilityId(), "Mining facility data is read-only pending administrator repair.");
            return;
        }
        if (pending != null) {
            if (pending.conflict) {
                deny(player, state.getFacilityId(), "Conflicting durable upgrade intents require administrator review.");
                return;
            }
            // Only the player who paid into the pending receipt may drive it forward.
            if (!player.func_110124_au().equals(readUuid(pending.receipt, "Player"))) {
                deny(player, state.getFacilityId(), "Another player's paid upgrade transition is still being reconciled.");
                return;
            }
            // Persistence of a loaded receipt is not assumed, so resumeUpgrade re-persists it
            // before any charge.
            resumeUpgrade(player, world, tile, pending.key, pending.receipt, true, false);
            return;
        }
        // This is only a pre-check so no intent is written for a player who cannot pay. Items are
        // actually removed in resumeUpgrade after the Ryo stage.
        MiningFacilityInventory.MaterialPlan materials = MiningFacilityInventory.plan(player, cost.getMaterials());
        if (!materials.isValid()) {
            deny(player, state.getFacilityId(), materials.getError());
            return;
        }
        String receiptKey = EconomyLedger.facilityUpgradeReceiptKey(player.func_110124_au(), state.getFacilityId(),
                upgradeEpoch, sourceTier, targetTier);
        CompoundNBT receipt = MiningFacilityReceiptValidator.stamp(new CompoundNBT(),
                MiningFacilityReceiptValidator.ReceiptKind.UPGRADE);
        receipt.func_186854_a("Player", player.func_110124_au());
        receipt.func_186854_a("Facility", state.getFacilityId());
        receipt.func_74772_a("UpgradeEpoch", upgradeEpoch);
        receipt.func_74768_a("SourceTier", sourceTier);
        receipt.func_74768_a("TargetTier", targetTier);
        receipt.func_74772_a("RyoCost", cost.getRyoCost());
        receipt.func_74757_a("IntentPrepared", true);
        receipt.func_74757_a("RyoCommitted", false);
        receipt.func_74757_a("RyoReplay", false);
        receipt.func_74757_a("MaterialsCommitted", false);
        receipt.func_74757_a("Applied", false);
        receipt.func_74757_a("PlayerDebitMarkerRequired", true);
        receipt.func_74772_a("RootPos", tile.func_174877_v().func_218275_a());
        // The intent is stored and flushed before any debit, so a failure here leaves the player
        // uncharged.
        data.putReceipt(receiptKey, receipt);
        if (!persistFacilityReceipt(world, data, receiptKey, receipt, "upgrade_intent")) {
            deny(player, state.getFacilityId(), "The upgrade lock could not be made durable; no Ryo or materials were charged.");
            return;
        }
        // The receipt was just persisted, so the resume barrier is skipped.
        resumeUpgrade(player, world, tile, receiptKey, receipt, true, true);
    }

    private static boolean upgradeReceiptMatches(String receiptKey, CompoundNBT receipt, UUID playerId,
            UUID facilityId, long upgradeEpoch, int sourceTier, int targetTier, long ryoCost) {
        // The key is recomputed from the fields so a receipt stored under another upgrade's key
        // fails validation.
        return MiningFacilityReceiptValidator.isValid(receiptKey, receipt)
                && receipt.func_186855_b("Player") && playerId.equals(receipt.func_186857_a("Player"))
                && receipt.func_186855_b("Facility") && facilityId.equals(receipt.func_186857_a("Facility"))
                && receipt.func_74763_f("UpgradeEpoch") == upgradeEpoch
                && receipt.func_74762_e("SourceTier") == sourceTier
                && receipt.func_74762_e("TargetTier") == targetTier
                && receipt.func_74763_f("RyoCost") == ryoCost
                && receiptKey.equals(EconomyLedger.facilityUpgradeReceiptKey(playerId, facilityId, upgradeEpoch,
                        sourceTier, targetTier));
    }

    private static void reconcilePendingUpgrades(ServerWorld world, MiningFacilityTileEntity tile) {
        if (world == null || tile == null || !tile.isInitialized()) {
            return;
        }
        MiningFacilityDomainState state = tile.state();
        MiningFacilityWorldData data = MiningFacilityWorldData.get(world);
        if (data.isQuarantined() || tile.isQuarantined()) {
            return;
        }
        UpgradeReceiptRef pending = currentUpgradeReceipt(data, state);
        if (pending == null || pending.conflict) {
            return;
        }
        UUID playerId = readUuid(pending.receipt, "Player");
        // The payer may be offline (null). resumeUpgrade can then only finish stages whose
        // payments are already committed.
        ServerPlayerEntity payingPlayer = playerId == null
                ? null
                : world.func_73046_m().func_184103_al().func_177451_a(playerId);
        resumeUpgrade(payingPlayer, world, tile, pending.key, pending.receipt, false, false);
    }

    // Each stage (Ryo debit, material debit, tier change) is persisted before the next one runs,
    // so an interrupted upgrade can be resumed without charging twice.
    private static boolean resumeUpgrade(@Nullable ServerPlayerEntity player, ServerWorld world,
            MiningFacilityTileEntity tile, String receiptKey, CompoundNBT receipt, boolean notifyFailure,
            boolean receiptPersistenceKnown) {
        MiningFacilityWorldData data = MiningFacilityWorldData.get(world);
        if (data.isQuarantined() || tile.isQuarantined()) {
            return false;
        }
        try (IceeServerDiagnostics.Scope ignored = IceeServerDiagnostics.begin("facility.mine.upgrade_transaction", 1L, world)) {
            MiningFacilityDomainState state = tile.state();
            int sourceTier = receipt.func_74762_e("SourceTier");
            int targetTier = receipt.func_74762_e("TargetTier");
            long upgradeEpoch = receipt.func_74763_f("UpgradeEpoch");
            UUID playerId = readUuid(receipt, "Player");
            MiningFacilityBalance.UpgradeCost cost;
            try {
                cost = MiningFacilityBalance.requireUpgradeCost(MiningFacilityTier.fromLevel(sourceTier));
            } catch (RuntimeException exception) {
                data.quarantineReceipt(receiptKey);
                return false;
            }
            if (playerId == null || !upgradeReceiptMatches(receiptKey, receipt, playerId, state.getFacilityId(),
                    upgradeEpoch, sourceTier, targetTier, cost.getRyoCost()) || !upgradePayerMatchesOwner(state, playerId)) {
                data.quarantineReceipt(receiptKey);
                if (notifyFailure && player != null) {
                    deny(player, state.getFacilityId(), "The durable upgrade receipt failed strict validation.");
                }
                return false;
            }
            // When resuming a receipt loaded from world data, persist it again first. Nothing is
            // charged until the intent is known to be on disk.
            if (!receiptPersistenceKnown && !persistFacilityReceipt(world, data, receiptKey, receipt,
                    "upgrade_resume_barrier")) {
                return false;
            }
            // The tier epoch grows by one on each upgrade, so a receipt stamped with epoch 5 at
            // tier 2 is still unstarted at epoch 5 tier 2 and already applied at epoch 6 tier 3.
            // Any other pairing means the facility moved on without this receipt.
            boolean sourceState = state.getTierEpoch() == upgradeEpoch && state.getTier().getLevel() == sourceTier;
            // The Long.MAX_VALUE check keeps upgradeEpoch + 1 from wrapping to a negative epoch.
            boolean targetState = upgradeEpoch < Long.MAX_VALUE && state.getTierEpoch() == upgradeEpoch + 1L
                    && state.getTier().getLevel() == targetTier;
            if (!sourceState && !targetState) {
                // A receipt already marked Applied is only stale, not corrupt, so it is left
                // alone.
                if (!receipt.func_74767_n("Applied")) {
                    data.quarantineReceipt(receiptKey);
                }
                return false;
            }
            // Ryo and material stages need the paying player online. An offline resume stops here
            // and leaves the receipt pending for a later attempt.
            if (!receipt.func_74767_n("RyoCommitted")) {
                if (player == null || !playerId.equals(player.func_110124_au())) {
                    return false;
                }
                BossDropEconomyService.FacilityUpgradeRyoDebitResult debit = BossDropEconomyService.debitFacilityUpgradeRyo(
                        player, state.getFacilityId(), upgradeEpoch, sourceTier, targetTier, cost.getRyoCost());
                if (!debit.isSuccessful() || debit.getTransactionId() == null) {
                    if (notifyFailure) {
                        deny(player, state.getFacilityId(),
                                debit.getMessage().isEmpty() ? "The Ryo upgrade payment is still pending." : debit.getMessage());
                    }
                    return false;
                }
                receipt.func_74757_a("RyoCommitted", true);
                // A replayed debit means the ledger had already taken this payment under the same
                // key, so no second charge was made.
                receipt.func_74757_a("RyoReplay", debit.isReplay());
                receipt.func_186854_a("RyoTransaction", debit.getTransactionId());
                receipt.func_74772_a("RyoCommittedAt", world.func_82737_E());
                data.putReceipt(receiptKey, receipt);
                if (!persistFacilityReceipt(world, data, receiptKey, receipt, "upgrade_ryo_committed")) {
                    return false;
                }
            }
            if (!receipt.func_74767_n("MaterialsCommitted")) {
                if (player == null || !playerId.equals(player.func_110124_au())) {
                    return false;
                }
                // The player-side marker covers a crash between removing items and persisting
                // MaterialsCommitted. If the marker exists, the items are already gone and are not
                // taken again.
                boolean playerDebitRecorded = hasUpgradeMaterialDebit(player, receiptKey, state.getFacilityId(),
                        upgradeEpoch, sourceTier, targetTier);
                if (!playerDebitRecorded) {
                    MiningFacilityInventory.MaterialPlan materials = MiningFacilityInventory.plan(player,
                            cost.getMaterials());
                    if (!materials.isValid() || !materials.apply(player)) {
                        if (notifyFailure) {
                            deny(player, state.getFacilityId(), materials.isValid()
                                    ? "Your material inventory changed; the paid upgrade remains secured for retry."
                                    : materials.getError());
                        }
                        return false;
                    }
                    recordUpgradeMaterialDebit(player, receiptKey, state.getFacilityId(), upgradeEpoch, sourceTier,
                            targetTier);
                }
                // The player marker must be durable before the facility receipt claims the
                // materials were taken.
                if (!persistAndVerifyPlayerDebit(player, "IceeRamenFacilityUpgradeMaterialDebits", receiptKey,
                        "upgrade_material_marker")) {
                    return false;
                }
                receipt.func_74757_a("MaterialsCommitted", true);
                receipt.func_74772_a("MaterialsCommittedAt", world.func_82737_E());
                data.putReceipt(receiptKey, receipt);
                if (!persistFacilityReceipt(world, data, receiptKey, receipt, "upgrade_materials_committed")) {
                    return false;
                }
            }
            // The tier changes only after both payments are committed and persisted. Session
            // invalidation drops any open menu built on the old tier.
            if (sourceState) {
                state.upgradeToNextTier();
                tile.advanceManagementRevision();
                tile.invalidateInteractionSessions();
                tile.markStateChanged(true);
                persistIndexSnapshot(world, tile);
                targetState = true;
            }
            if (!targetState) {
                return false;
            }
            if (!receipt.func_74767_n("Applied")) {
                receipt.func_74757_a("Applied", true);
                receipt.func_74772_a("AppliedAt", world.func_82737_E());
                data.putReceipt(receiptKey, receipt);
            }
            // This persist runs even when Applied was already set, so a terminal state left
            // unsaved by an earlier run gets written.
            return persistFacilityReceipt(world, data, receiptKey, receipt, "upgrade_terminal");
        }
    }

    @Nullable
    private static UpgradeReceiptRef currentUpgradeReceipt(MiningFacilityWorldData data,
            MiningFacilityDomainState state) {
        // Missing data or state is reported as a conflict, not as "no receipt", so callers refuse
        // to start a new upgrade.
        if (data == null || data.isQuarantined() || state == null) {
            return UpgradeReceiptRef.conflict();
        }
        Map<String, CompoundNBT> receipts = data.receiptsForFacilityStatus(state.getFacilityId(), "upgrade",
                "Applied", false);
        UpgradeReceiptRef result = null;
        for (Map.Entry<String, CompoundNBT> entry : receipts.entrySet()) {
            CompoundNBT receipt = entry.getValue();
            if (!MiningFacilityReceiptValidator.isValid(entry.getKey(), receipt)) {
                data.quarantineReceipt(entry.getKey());
                return UpgradeReceiptRef.conflict();
            }
            UUID playerId = readUuid(receipt, "Player");
            if (!upgradePayerMatchesOwner(state, playerId)) {
                data.quarantineReceipt(entry.getKey());
                return UpgradeReceiptRef.conflict();
            }
            long epoch = receipt.func_74763_f("UpgradeEpoch");
            int sourceTier = receipt.func_74762_e("SourceTier");
            int targetTier = receipt.func_74762_e("TargetTier");
            boolean sourceState = epoch == state.getTierEpoch()
                    && sourceTier == state.getTier().getLevel();
            boolean targetState = epoch < Long.MAX_VALUE && epoch + 1L == state.getTierEpoch()
                    && targetTier == state.getTier().getLevel();
            // && binds tighter than ||, so an exact source match always counts. A target match
            // counts only while Applied is still false.
            boolean relevant = sourceState || targetState && !receipt.func_74767_n("Applied");
            // An unapplied receipt that fits neither state cannot be completed and is quarantined.
            // Applied receipts from earlier epochs are skipped.
            if (!relevant) {
                if (!receipt.func_74767_n("Applied")) {
                    data.quarantineReceipt(entry.getKey());
                    return UpgradeReceiptRef.conflict();
                }
                continue;
            }
            // Two live receipts for one facility are reported as a conflict without choosing
            // between them.
            if (result != null) {
                return UpgradeReceiptRef.conflict();
            }
            result = new UpgradeReceiptRef(entry.getKey(), receipt, false);
        }
        return result;
    }

    private static boolean upgradePayerMatchesOwner(MiningFacilityDomainState state,
            @Nullable UUID playerId) {
        if (state == null || playerId == null) {
            return false;
        }
        // When the owner resolves to no personal player, any payer id is accepted. Otherwise only
        // that player may pay.
        UUID personalOwner = MiningFacilityOwnership.personalPlayerId(state.getOwnerVillageId());
        return personalOwner == null || personalOwner.equals(playerId);
    }

    private static boolean hasUnsettledUpgrade(MiningFacilityWorldData data,
            MiningFacilityDomainState state) {
        UpgradeReceiptRef receipt = currentUpgradeReceipt(data, state);
        return receipt != null;
    }

    /**
     * Stricter than currentUpgradeReceipt: any unapplied or invalid upgrade receipt counts as
     * pending, whatever its epoch.
     */
    private static boolean hasAnyPendingUpgrade(MiningFacilityWorldData data, UUID facilityId) {
        if (data == null || facilityId == null) {
            return false;
        }
        Map<String, CompoundNBT> receipts = data.receiptsForFacilityStatus(facilityId, "upgrade", "Applied",
                false);
        for (Map.Entry<String, CompoundNBT> entry : receipts.entrySet()) {
            if (!MiningFacilityReceiptValidator.isValid(entry.getKey(), entry.getValue())) {
                data.quarantineReceipt(entry.getKey());
                return true;
            }
            if (!entry.getValue().func_74767_n("Applied")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Missing arguments and invalid receipts count as unresolved, so callers block instead of
     * proceeding.
     */
    private static boolean hasUnresolvedRaidReceipt(MiningFacilityWorldData data, UUID facilityId) {
        if (data == null || facilityId == null) {
            return true;
        }
        Map<String, CompoundNBT> receipts = data.receiptsForFacilityStatus(facilityId, "raid",
                "DomainResolved", false);
        for (Map.Entry<String, CompoundNBT> entry : receipts.entrySet()) {
            CompoundNBT receipt = entry.getValue();
            if (!MiningFacilityReceiptValidator.isValid(entry.getKey(), receipt)
                    || receipt.func_74767_n("Prepared") && !receipt.func_74767_n("DomainResolved")) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasActiveHostileSession(UUID facilityId) {
        if (facilityId == null) {
            return false;
        }
        Integer count = HOSTILE_SESSION_COUNTS.get(facilityId);
        return count != null && count > 0;
    }

    private static void putInteractionSession(UUID playerId, InteractionSession session) {
        if (playerId == null || session == null) {
            return;
        }
        // The replaced session is unindexed before the new one is indexed, so a player switching
        // modes keeps the counts correct.
        InteractionSession prior = SESSIONS.put(playerId, session);
        unindexHostileSession(prior);
        indexHostileSession(session);
    }

    @Nullable
    private static InteractionSession removeInteractionSession(UUID playerId) {
        if (playerId == null) {
            return null;
        }
        InteractionSession removed = SESSIONS.remove(playerId);
        unindexHostileSession(removed);
        return removed;
    }

    private static void clearInteractionSessions() {
        SESSIONS.clear();
        HOSTILE_SESSION_COUNTS.clear();
    }

    private static void indexHostileSession(@Nullable InteractionSession session) {
        if (session == null || session.mode != InteractionMode.HOSTILE || session.facilityId == null) {
            return;
        }
        Integer count = HOSTILE_SESSION_COUNTS.get(session.facilityId);
        HOSTILE_SESSION_COUNTS.put(session.facilityId, count == null ? 1 : count + 1);
    }

    private static void unindexHostileSession(@Nullable InteractionSession session) {
        if (session == null || session.mode != InteractionMode.HOSTILE || session.facilityId == null) {
            return;
        }
        Integer count = HOSTILE_SESSION_COUNTS.get(session.facilityId);
        // A missing or 1 count drops the entry, so the count never goes below zero.
        if (count != null && count > 1) {
            HOSTILE_SESSION_COUNTS.put(session.facilityId, count - 1);
        } else {
            HOSTILE_SESSION_COUNTS.remove(session.facilityId);
        }
    }

    private static void tickRaid(ServerWorld world, MiningFacilityTileEntity tile,
            MiningFacilityDomainState state, long now) {
        if (!state.isOperational()) {
            return;
        }
        MiningFacilityRaidPhase phaseBefore = state.getRaidState().getPhase();
        // An idle facility with an unsettled upgrade or defense purchase does not start a raid, so
        // tier and defenses cannot shift mid-raid.
        if (phaseBefore == MiningFacilityRaidPhase.IDLE
                && (hasUnsettledUpgrade(MiningFacilityWorldData.get(world), state)
                        || hasAnyPendingDefensePurchase(MiningFacilityWorldData.get(world), state.getFacilityId()))) {
            return;
        }
        // Presence is scanned only while capturing, or while idle with a hostile session that
        // could start a capture. Other phases pass an empty presence.
        MiningFacilityRaidEngine.CapturePresence presence =
                phaseBefore == MiningFacilityRaidPhase.CAPTURING
                        || phaseBefore == MiningFacilityRaidPhase.IDLE
                                && hasActiveHostileSession(state.getFacilityId())
                ? capturePresence(world, tile, state)
                : MiningFacilityRaidEngine.CapturePresence.none();
        MiningFacilityRaidEngine.RaidTickResult result = MiningFacilityRaidEngine.tick(state, now, presence);
        // Any phase change bumps the management revision so views built on the old phase are
        // rejected.
        if (phaseBefore != state.getRaidState().getPhase()) {
            tile.advanceManagementRevision();
        }
        if (result.hasEvent(MiningFacilityRaidEngine.RaidEvent.CAPTURE_STARTED)) {
            VillageMissionTypes.VillageId attacking
                    = VillageMissionTypes.VillageId.parse(state.getRaidState().getLockedCaptureVillage());
            notifyOwner(world.func_73046_m(), tile, "capture_started", "Mining Facility Under Attack",
                    (attacking == null ? "A hostile village" : attacking.displayName())
                    + " began capturing the " + displayResource(state.getResource()) + " facility.",
                    "danger", 140, true);
        }
        if (result.hasEvent(MiningFacilityRaidEngine.RaidEvent.CAPTURE_COMPLETED)) {
            VillageMissionTypes.VillageId attacking
                    = VillageMissionTypes.VillageId.parse(state.getRaidState().getCapturingVillage());
            notifyOwner(world.func_73046_m(), tile, "facility_captured", "Mining Facility Captured",
                    (attacking == null ? "A hostile village" : attacking.displayName())
                    + " exposed the " + displayResource(state.getResource())
                    + " facility for 90 seconds.",
                    "danger", 160, true);
        }
        if (result.hasEvent(MiningFacilityRaidEngine.RaidEvent.RAID_REPELLED)) {
            notifyOwner(world.func_73046_m(), tile, "raid_repelled", "Raid Repelled",
                    displayResource(state.getResource()) + " facility survived the vulnerability window.",
                    "success", 140, false);
        }
        boolean showRaidCard = shouldShowRaidCard(state, now);
        if (showRaidCard) {
            // While the card is shown it is resent on events, on a phase change, and every 20
            // ticks (once per second at the normal tick rate).
            if (!result.getEvents().isEmpty()
                    || now % 20L == 0L
                    || phaseBefore != state.getRaidState().getPhase()) {
                sendRaidCardToOwner(world.func_73046_m(), tile, true);
            }
        } else if (result.hasEvent(MiningFacilityRaidEngine.RaidEvent.CAPTURE_RESET)
                || result.hasEvent(MiningFacilityRaidEngine.RaidEvent.RECOVERY_COMPLETED)
                || state.getRaidState().getProtectionUntilGameTick() == now) {
            sendRaidCardToOwner(world.func_73046_m(), tile, false);
        }
    }

    /** Server-authoritative capture subjects: at most one validated live channeler per hostile village. */
    private static MiningFacilityRaidEngine.CapturePresence capturePresence(
            ServerWorld world, MiningFacilityTileEntity tile, MiningFacilityDomainState state) {
        AxisAlignedBB captureArea = MiningFacilityFootprint.interactionEnvelope(
                state.getResource(), tile.func_174877_v(), tile.getFacing());
        Map<String, InteractionSession> channelingSessions = new LinkedHashMap<>();
        for (InteractionSession session : SESSIONS.values()) {
            if (session.mode != InteractionMode.HOSTILE
                    || !state.getFacilityId().equals(session.facilityId)
                    || session.village == null
                    || world.func_82737_E() - session.lastHeartbeatTick > 15L) {
                continue;
            }
            ServerPlayerEntity channeler = world.func_73046_m().func_184103_al()
                    .func_177451_a(session.playerId);
            // Village access data is refreshed if older than 20 ticks before the village is read
            // in the checks below.
            MiningFacilityVillageAccess.refreshIfOlderThan(channeler, 20L);
            if (channeler != null
                    && channeler.field_70170_p == world
                    && isEligibleManager(channeler)
                    && captureArea.func_72326_a(channeler.func_174813_aQ())
                    && validateReachAndSight(channeler, tile)
                    && validateInteractionSessionRelation(channeler, tile, session, world.func_82737_E())) {
                InteractionSession previous = channelingSessions.get(session.village.name());
                // One channeler per village: the earliest startTick wins, and ties go to the
                // smaller UUID. The choice therefore does not depend on SESSIONS iteration order.
                if (previous == null || session.startTick < previous.startTick
                        || session.startTick == previous.startTick
                                && session.playerId.compareTo(previous.playerId) < 0) {
                    channelingSessions.put(session.village.name(), session);
                }
            }
        }
        boolean defender = false;
        boolean defenderBlocksCaptureStart = false;
        Map<String, UUID> channelers = new LinkedHashMap<>();
        for (Map.Entry<String, InteractionSession> entry : channelingSessions.entrySet()) {
            channelers.put(entry.getKey(), entry.getValue().playerId);
        }
        Set<String> presentHostiles = new HashSet<>(channelers.keySet());
        Set<String> presentAttemptHostiles = new HashSet<>(channelers.keySet());
        MiningFacilityRaidState raid = state.getRaidState();
        String lockedVillage = raid.getLockedCaptureVillage();
        // Excludes dead entities, damage-receiver entities and spectating players from presence.
        List<LivingEntity> nearby = world.func_175647_a(LivingEntity.class, captureArea,
                entity -> entity.func_70089_S()
                        && !(entity instanceof MiningFacilityDamageReceiverEntity)
                        && (!(entity instanceof PlayerEntity) || !((PlayerEntity) entity).func_175149_v()));
        for (LivingEntity living : nearby) {
            if (living instanceof ServerPlayerEntity) {
                MiningFacilityVillageAccess.refreshIfOlderThan((ServerPlayerEntity) living, 20L);
            }
            // Players without line of sight to the facility are ignored entirely.
            if (living instanceof PlayerEntity && !hasFacilityLineOfSight(
                    world, (PlayerEntity) living, tile, living.func_174824_e(1.0F))) {
                continue;
            }
            // Non-player entities reach this point without a sight check.
            if (MiningFacilityOwnership.isDefender(living, world, state)) {
                defender = true;
                boolean retainedStormsteelStandDown = state.getResource()
                        == MiningFacilityResource.STORMSTEEL
                        && state.getRaidState().getPhase() == MiningFacilityRaidPhase.IDLE
                        && StormsteelFacilityDefenderControl.isRetainedStandDownDefender(
                                living, tile, world.func_82737_E());
                // Only a retained stand-down Stormsteel defender during IDLE still counts as a
                // defender without blocking capture start.
                if (!retainedStormsteelStandDown) {
                    defenderBlocksCaptureStart = true;
                }
                continue;
            }
            VillageMissionTypes.VillageId village = MiningFacilityVillageAccess.village(living, world);
            if (village == null) {
                continue;
            }
            UUID responsiblePlayerId = ShinobiPartyRelations.resolveResponsiblePlayerId(living, world);
            if (!VillageFacilityDamagePolicy.allowsDamage(world, responsiblePlayerId)) {
                continue;
            }
            presentHostiles.add(village.name());
            // An entity with no responsible player counts as a hostile presence, but never keeps
            // the locked attempt present.
            if (lockedVillage == null || !lockedVillage.equals(village.name())
                    || responsiblePlayerId == null) {
                continue;
            }
            // Only the capture initiator, a recorded defense participant or the
            // owner of a fresh hostile session keeps the locked attempt present.
            if (responsiblePlayerId.equals(raid.getCaptureInitiator())
                   || state.getDefenseRuntimeState().hasParticipant(responsiblePlayerId)
                   || living instanceof ServerPlayerEntity
                      && isFreshHostileDefenseSession((ServerPlayerEntity) living, state.getFacilityId(),
                           tile.func_174877_v(), lockedVillage, world.func_82737_E())) {
                presentAttemptHostiles.add(lockedVillage);
            }
        }
        // Generic defenders are scanned only when the capture area held no defender. Unlike
        // stand-down defenders, they always block capture start. Defense 24 and leash 16 widen the
        // damage bounds by 16.
        if (!defender) {
            // Generic defenders count only within the defense engagement radius.
            double guardEngagement = Math.min(FacilityDefenseConfig.defenseRadiusBlocks(),
                    FacilityDefenseConfig.leashRadiusBlocks());
            AxisAlignedBB guardArea = MiningFacilityFootprint.damageBounds(
                    state.getResource(), tile.func_174877_v(), tile.getFacing())
                    .func_186662_g(guardEngagement);
            for (LivingEntity guard : world.func_175647_a(LivingEntity.class, guardArea,
                    FacilityDefenseActorControl::isGenericDefender)) {
                if (MiningFacilityOwnership.isDefender(guard, world, state)) {
                    defender = true;
                    defenderBlocksCaptureStart = true;
                    break;
                }
            }
        }
        // While capturing, an admitted player of the locked village anywhere in the
        // engagement area still counts as present for the attempt.
        if (raid.getPhase() == MiningFacilityRaidPhase.CAPTURING && lockedVillage != null
                && !presentAttemptHostiles.contains(lockedVillage)) {
            double engagement = Math.min(FacilityDefenseConfig.defenseRadiusBlocks(),
                    FacilityDefenseConfig.leashRadiusBlocks());
            AxisAlignedBB engagementArea = MiningFacilityFootprint.damageBounds(
                    state.getResource(), tile.func_174877_v(), tile.getFacing())
                    .func_186662_g(engagement);
            for (ServerPlayerEntity player : world.func_175647_a(ServerPlayerEntity.class,
                    engagementArea, candidate -> candidate.func_70089_S()
                            && !candidate.func_175149_v())) {
                MiningFacilityVillageAccess.refreshIfOlderThan(player, 20L);
                VillageMissionTypes.VillageId village = MiningFacilityVillageAccess.village(player, world);
                if (village == null || !lockedVillage.equals(village.name())
                        || !VillageFacilityDamagePolicy.allowsDamage(world, player.func_110124_au())) {
                    continue;
                }
                // Admitted: the capture initiator, a recorded defense participant
                // or a player with a fresh hostile session.
                UUID playerId = player.func_110124_au();
                boolean admitted = playerId.equals(raid.getCaptureInitiator())
                        || state.getDefenseRuntimeState().hasParticipant(playerId)
                        || isFreshHostileDefenseSession(player, state.getFacilityId(),
                                tile.func_174877_v(), lockedVillage, world.func_82737_E());
                if (admitted) {
                    presentHostiles.add(lockedVillage);
                    presentAttemptHostiles.add(lockedVillage);
                    break;
                }
            }
        }
        // presentAttemptHostiles is always a subset of presentHostiles, because the locked village
        // is added to presentHostiles before or together with the attempt set.
        return new MiningFacilityRaidEngine.CapturePresence(
                channelers, presentHostiles, presentAttemptHostiles, defender, defenderBlocksCaptureStart);
    }
    /** Checks that the player is a live, validated hostile channeler of the facility's active capture. */
    static boolean isValidatedHostileCaptureParticipant(@Nullable ServerPlayerEntity player,
            ServerWorld world, MiningFacilityTileEntity tile) {
        // The player-list lookup must return this exact instance, so a stale entity object for the
        // same UUID fails. Only the World.field_234918_g_ dimension is accepted.
        if (player == null || world == null || tile == null || player.field_70170_p != world
                || tile.func_145831_w() != world || !World.field_234918_g_.equals(world.func_234923_W_())
                || world.func_73046_m() == null
                || world.func_73046_m().func_184103_al().func_177451_a(player.func_110124_au()) != player
                || !isEligibleManager(player) || !tile.isInitialized() || tile.isQuarantined()) {
            return false;
        }
        MiningFacilityDomainState state = tile.state();
        MiningFacilityRaidState raid = state.getRaidState();
        String lockedVillage = raid.getLockedCaptureVillage();
        if (raid.getPhase() != MiningFacilityRaidPhase.CAPTURING || lockedVillage == null
                || !state.isOperational() || raid.isProtectedAt(world.func_82737_E())) {
            return false;
        }
        InteractionSession session = SESSIONS.get(player.func_110124_au());
        long now = world.func_82737_E();
        // Rejects sessions started or heartbeated after now, and heartbeats older than 15 ticks. A
        // heartbeat at tick 100 stays valid through tick 115. A bumped tile interaction revision
        // also invalidates the session.
        if (session == null || session.mode != InteractionMode.HOSTILE
                || !session.playerId.equals(player.func_110124_au())
                || !state.getFacilityId().equals(session.facilityId)
                || !tile.func_174877_v().equals(session.rootPos)
                || session.village == null || !session.village.name().equals(lockedVillage)
                || session.expectedInteractionRevision != tile.getInteractionRevision()
                || now < session.startTick || now < session.lastHeartbeatTick
                || now - session.lastHeartbeatTick > 15L
                || !validateReachAndSight(player, tile)) {
            return false;
        }
        VillageMissionTypes.VillageId currentVillage = MiningFacilityVillageAccess.village(player);
        VillageMissionTypes.VillageId ownerVillage = MiningFacilityOwnership.village(
                state.getOwnerVillageId());
        // The player's current village must still be the session's village. A RAIN village or the
        // owner's village never qualifies.
        return currentVillage != null && currentVillage != VillageMissionTypes.VillageId.RAIN
                && currentVillage == session.village && currentVillage != ownerVillage;
    }

    /**
     * Same-tick check that the player holds a fresh hostile session for the
     * facility, matching its current interaction revision, from a village other
     * than the owner's.
     */
    public static boolean isFreshHostileDefenseSession(@Nullable ServerPlayerEntity player,
            UUID facilityId, BlockPos root, String attackingVillageId, long now) {
        if (!isFreshHostileDefenseSessionIdentity(player, facilityId, root, attackingVillageId, now)) {
            return false;
        }
        // The identity check already confirmed the player is non-null and in a ServerWorld, so
        // this cast cannot fail.
        ServerWorld world = (ServerWorld) player.field_70170_p;
        MiningFacilityTileEntity tile = resolveTile(world, facilityId, root);
        if (tile == null) {
            return false;
        }
        InteractionSession session = SESSIONS.get(player.func_110124_au());
        // The identity check does not look at the tile, so the interaction revision is compared
        // here once the tile is resolved.
        if (session == null || session.expectedInteractionRevision != tile.getInteractionRevision()) {
            return false;
        }
        VillageMissionTypes.VillageId ownerVillage = MiningFacilityOwnership.village(
                tile.state().getOwnerVillageId());
        return session.village != ownerVillage;
    }

    /** Same-tick check of the player's live hostile session for the facility, without resolving its tile. */
    public static boolean isFreshHostileDefenseSessionIdentity(@Nullable ServerPlayerEntity player,
            UUID facilityId, BlockPos root, String attackingVillageId, long now) {
        if (player == null || facilityId == null || root == null || attackingVillageId == null
                || !(player.field_70170_p instanceof ServerWorld) || player.func_175149_v()
                || !player.func_70089_S()) {
            return false;
        }
        ServerWorld world = (ServerWorld) player.field_70170_p;
        // now must equal the world's current tick, so a result computed on one tick cannot be
        // reused on another.
        if (!World.field_234918_g_.equals(world.func_234923_W_()) || world.func_73046_m() == null
                || world.func_73046_m().func_184103_al().func_177451_a(player.func_110124_au()) != player
                || now != world.func_82737_E()) {
            return false;
        }
        InteractionSession session = SESSIONS.get(player.func_110124_au());
        if (session == null || session.mode != InteractionMode.HOSTILE || session.completed
                || !session.playerId.equals(player.func_110124_au())
                || !facilityId.equals(session.facilityId)
                || !root.equals(session.rootPos)
                || session.village == null || !attackingVillageId.equals(session.village.name())
                || now < session.startTick || now < session.lastHeartbeatTick
                || now - session.lastHeartbeatTick > 15L) {
            return false;
        }
        VillageMissionTypes.VillageId currentVillage = MiningFacilityVillageAccess.village(player);
        return currentVillage != null && currentVillage == session.village;
    }
    /**
     * Destruction is driven by a raid receipt keyed by facility id and raid generation. Each early
     * return leaves enough persisted state for a later call to resume without applying the loot
     * twice.
     */
    private static void resolveDestruction(ServerWorld world, MiningFacilityTileEntity tile) {
        MiningFacilityWorldData data = MiningFacilityWorldData.get(world);
        MiningFacilityDomainState pendingState = tile.state();
        // Player-managed facilities must settle pending defense purchases before destruction. If
        // reconciling fails or anything is still pending, resolution waits.
        if (!MiningFacilityOwnership.isNpcManaged(pendingState)
                && hasAnyPendingDefensePurchase(data, pendingState.getFacilityId())) {
            if (!reconcilePendingDefensePurchases(world, tile)) {
                return;
            }
            pendingState = tile.state();
            if (hasAnyPendingDefensePurchase(data, pendingState.getFacilityId())) {
                return;
            }
        }
        MiningFacilityDomainState state = tile.state();
        long raidGeneration = state.getRaidState().getRaidGeneration();
        String receiptKey = MiningFacilityReceiptValidator.raidKey(
                state.getFacilityId(), raidGeneration);
        CompoundNBT raidReceipt = data.receipt(receiptKey);
        // Tracks whether this call has already written the receipt. Resume paths must persist a
        // receipt loaded from data before acting on it, but must not persist it twice.
        boolean receiptPersistenceKnown = false;
        if (raidReceipt == null) {
            // Build the full raid receipt and persist it before the domain state
            // is changed, so a retry can resume from the stored receipt.
            raidReceipt = MiningFacilityReceiptValidator.stamp(
                    new CompoundNBT(), MiningFacilityReceiptValidator.ReceiptKind.RAID);
            raidReceipt.func_186854_a("Facility", state.getFacilityId());
            raidReceipt.func_74772_a("RaidGeneration", raidGeneration);
            // Freeze the loot taken by the destruction.
            raidReceipt.func_74772_a("StolenOutput", state.getProductionState().getStoredOutput());
            raidReceipt.func_74768_a("StolenFuel", state.getProductionState().getUncommittedChakraOre());
            // NPC-managed facilities carry no raid bounty.
            if (!MiningFacilityOwnership.isNpcManaged(state)) {
                raidReceipt.func_74772_a("BountyOutput",
                        MiningFacilityBalance.raidBountyOutput(state.getTier()));
            }
            raidReceipt.func_74778_a("Resource", state.getResource().getSerializedName());
            raidReceipt.func_74778_a("OwnerVillage", state.getOwnerVillageId());
            String capturingVillage = state.getRaidState().getCapturingVillage();
            VillageMissionTypes.VillageId capturing =
                VillageMissionTypes.VillageId.parse(capturingVillage);
            UUID captureInitiator = state.getRaidState().getCaptureInitiator();
            // Throwing here happens before any receipt is stored, so a raid lacking its capture
            // identity never produces a partial receipt.
            if (capturing == null || captureInitiator == null) {
                throw new IllegalStateException(
                        "Destroyed facility raid is missing its canonical capture identity.");
            }
            raidReceipt.func_74778_a("CapturingVillage", capturingVillage);
            raidReceipt.func_186854_a("CaptureInitiator", captureInitiator);
            // Record the loot candidates and any disqualified recipients before the
            // domain state is reset.
            raidReceipt.func_218657_a("LootCandidates", encodeRaidLootCandidates(world, state));
            // The list starts empty so later steps can append to it. The capture initiator is
            // added only when it fails the Stormsteel participation check.
            raidReceipt.func_218657_a("DisqualifiedRecipients", new ListNBT());
            if (!isStormsteelRaidParticipationEligible(world, state, captureInitiator)) {
                disqualifyRaidRecipient(raidReceipt, captureInitiator);
            }
            raidReceipt.func_74778_a("Location", facilityLocation(tile));
            raidReceipt.func_74772_a("RootPos", tile.func_174877_v().func_218275_a());
            raidReceipt.func_74768_a("SourceTier", state.getTier().getLevel());
            raidReceipt.func_74757_a("Removed", false);
            // The recipient is chosen once and frozen in the receipt. Eligibility changes after
            // this point do not reselect it.
            UUID preparedRecipient = state.getLootContributions().selectRecipient(
                value -> isEligibleRaidLootRecipient(world, state, value)
                        && isStormsteelRaidParticipationEligible(world, state, value),
                state.getRaidState().getCaptureInitiator());
            if (preparedRecipient != null) {
                raidReceipt.func_186854_a("Recipient", preparedRecipient);
            }
            ServerPlayerEntity onlineRecipient = preparedRecipient == null ? null
                    : world.func_73046_m().func_184103_al().func_177451_a(preparedRecipient);
            // True only if the recipient is online and still in the capturing village.
            raidReceipt.func_74757_a("RecipientValidated", onlineRecipient != null
                    && capturing != null
                    && MiningFacilityVillageAccess.village(onlineRecipient) == capturing);
            raidReceipt.func_74757_a("Prepared", true);
            raidReceipt.func_74757_a("DomainResolved", true);
            raidReceipt.func_74772_a("ResolvedAt", world.func_82737_E());
            raidReceipt.func_74757_a("DefenderNotified", false);
            data.putReceipt(receiptKey, raidReceipt);
            try (IceeServerDiagnostics.Scope intent = IceeServerDiagnostics.beginCritical(
                    "facility.mine.lethal_transition_stage", 1L, "receipt_intent")) {
                // On failure the receipt stays in memory but the domain is untouched. The next
                // call sees the receipt with persistence unknown and retries the write before
                // resolving.
                if (!persistFacilityReceipt(world, data, receiptKey, raidReceipt, "raid_resolution_intent")) {
                    return;
                }
            }
            receiptPersistenceKnown = true;
        }
        if (raidReceipt.func_74767_n("Removed")) {
            CompoundNBT priorReceipt = raidReceipt.func_74737_b();
            // Legacy receipts marked as removed are retired before resolution resumes.
            raidReceipt.func_74757_a("Removed", false);
            data.putReceipt(receiptKey, raidReceipt);
            if (!persistFacilityReceipt(world, data, receiptKey, raidReceipt,
                    "raid_legacy_removal_retired")) {
                // Restores the receipt held before retirement, so the Removed flag in memory
                // matches the last persisted copy.
                data.putReceipt(receiptKey, priorReceipt);
                return;
            }
            receiptPersistenceKnown = true;
        }
        // Newly built receipts already carry DomainResolved=true, so every fresh destruction takes
        // this branch. The domain change is applied here, keyed off lastResolvedRaidGeneration
        // rather than a separate flag.
        if (raidReceipt.func_74767_n("DomainResolved")) {
            if (!receiptPersistenceKnown
                    && !persistFacilityReceipt(world, data, receiptKey, raidReceipt,
                    "raid_domain_resolution_resume")) {
                return;
            }
            // Stays false when the domain already recorded this generation, so finishResolvedRaid
            // is told that no index snapshot was written in this call.
            boolean indexCheckpointCurrent = false;
            // Reapply the destruction from the receipt if the domain state has not
            // recorded this raid generation yet.
            if (state.getRaidState().getLastResolvedRaidGeneration() != raidGeneration) {
                long resolvedAt = raidReceipt.func_74763_f("ResolvedAt");
                MiningFacilityRaidEngine.DestructionResult recovered;
                try (IceeServerDiagnostics.Scope apply = IceeServerDiagnostics.beginCritical(
                        "facility.mine.lethal_transition_stage", 1L, "domain_apply")) {
                    recovered = MiningFacilityRaidEngine.resolveDestruction(state,
                            raidGeneration, resolvedAt,
                            FacilityDefenseConfig.fallbackTierOneAutoRepairEnabled(),
                            FacilityDefenseConfig.fallbackAutoRepairDelayTicks());
                }
                // The receipt fixed the loot before the domain changed, so any difference means
                // the two have diverged. Removed is always false at this point, because it is
                // written false at creation and forced false on retirement.
                if (!recovered.isApplied()
                        || recovered.getStolenOutput() != raidReceipt.func_74763_f("StolenOutput")
                        || recovered.getStolenUncommittedFuel() != raidReceipt.func_74762_e("StolenFuel")
                        || recovered.isRemoved() != raidReceipt.func_74767_n("Removed")) {
                    throw new IllegalStateException(
                            "Resolved facility raid receipt could not reconcile its root state.");
                }
                tile.advanceManagementRevision();
                tile.markStateChanged(true);
                try (IceeServerDiagnostics.Scope checkpoint = IceeServerDiagnostics.beginCritical(
                        "facility.mine.lethal_transition_stage", 1L, "index_checkpoint")) {
                    indexCheckpointCurrent = persistIndexSnapshotChecked(world, tile);
                }
            }
            finishResolvedRaid(world, tile, receiptKey, raidReceipt, indexCheckpointCurrent);
            return;
        }
        // Reached only for a stored receipt whose DomainResolved flag is false. Here the domain is
        // resolved first, and the flag is set only after that.
        if (!receiptPersistenceKnown
                && !persistFacilityReceipt(world, data, receiptKey, raidReceipt,
                "raid_prepared_resume")) {
            return;
        }
        // A replayed destruction is accepted without being applied again.
        MiningFacilityRaidEngine.DestructionResult destruction = MiningFacilityRaidEngine.resolveDestruction(
            state, raidGeneration, world.func_82737_E(),
            FacilityDefenseConfig.fallbackTierOneAutoRepairEnabled(),
            FacilityDefenseConfig.fallbackAutoRepairDelayTicks());
        // Neither applied nor a replay leaves the receipt prepared and unresolved, so a later call
        // retries from the same receipt.
        if (!destruction.isApplied() && !destruction.isReplay()) {
            return;
        }
        if (destruction.isApplied()
                && (destruction.getStolenOutput() != raidReceipt.func_74763_f("StolenOutput")
                || destruction.getStolenUncommittedFuel() != raidReceipt.func_74762_e("StolenFuel")
                || destruction.isRemoved() != raidReceipt.func_74767_n("Removed"))) {
            // The prepared receipt must describe exactly the loot the domain gave up.
            throw new IllegalStateException("Prepared facility raid receipt no longer matches domain loot.");
        }
        // A replay does not bump the management revision, but the state is still marked changed so
        // the index snapshot below is rewritten.
        if (destruction.isApplied()) {
            tile.advanceManagementRevision();
        }
        tile.markStateChanged(true);
        // Persist the index snapshot before the receipt is marked as resolved.
        boolean indexCheckpointCurrent;
        try (IceeServerDiagnostics.Scope checkpoint = IceeServerDiagnostics.beginCritical(
                "facility.mine.lethal_transition_stage", 1L, "index_checkpoint")) {
            indexCheckpointCurrent = persistIndexSnapshotChecked(world, tile);
        }
        // If the resolved flag cannot be persisted, the prior receipt is restored so the in-memory
        // data matches what was last stored.
        CompoundNBT priorReceipt = raidReceipt.func_74737_b();
        raidReceipt.func_74757_a("DomainResolved", true);
        raidReceipt.func_74772_a("ResolvedAt", world.func_82737_E());
        data.putReceipt(receiptKey, raidReceipt);
        if (!persistFacilityReceipt(world, data, receiptKey, raidReceipt, "raid_domain_resolved")) {
            data.putReceipt(receiptKey, priorReceipt);
            return;
        }
        finishResolvedRaid(world, tile, receiptKey, raidReceipt, indexCheckpointCurrent);
    }

    private static void finishResolvedRaid(ServerWorld world, MiningFacilityTileEntity tile, String receiptKey,
            CompoundNBT raidReceipt, boolean indexCheckpointCurrent) {
        MiningFacilityWorldData data = MiningFacilityWorldData.get(world);
        // DefenderNotified is claimed and saved before the owner is told. If the save fails, the
        // old receipt is restored and nothing is sent, so the notice goes out at most once.
        if (!raidReceipt.func_74767_n("DefenderNotified")) {
            CompoundNBT priorReceipt = raidReceipt.func_74737_b();
            raidReceipt.func_74757_a("DefenderNotified", true);
            data.putReceipt(receiptKey, raidReceipt);
            if (!persistFacilityReceipt(world, data, receiptKey, raidReceipt,
                    "raid_defender_notification_claimed")) {
                data.putReceipt(receiptKey, priorReceipt);
                return;
            }
            notifyOwner(world.func_73046_m(), tile, "facility_destroyed", "Mining Facility Disabled",
                    displayResource(tile.state().getResource())
                    + " facility is awaiting repair; its stored resources were stolen.", "danger", 180, false);
        }
        sendRaidCardToOwner(world.func_73046_m(), tile, false);
        // The index snapshot is rewritten only when the caller's checkpoint is stale.
        if (!indexCheckpointCurrent) {
            tile.markStateChanged(true);
            persistIndexSnapshot(world, tile);
        }
        // Loot goes out here only to an online recipient.
        if (raidReceipt.func_186855_b("Recipient")) {
            ServerPlayerEntity online = world.func_73046_m().func_184103_al()
                    .func_177451_a(raidReceipt.func_186857_a("Recipient"));
            if (online != null) {
                deliverLiveRaidReceiptLoot(online, data, receiptKey, raidReceipt);
            }
        }
    }

    private static void reconcileAwaitingRepairReceipt(ServerWorld world, MiningFacilityTileEntity tile,
            MiningFacilityWorldData data) {
        MiningFacilityDomainState state = tile.state();
        long generation = state.getAwaitingRepairGeneration();
        if (generation < 0L) {
            return;
        }
        String receiptKey = generation > 0L
                ? MiningFacilityReceiptValidator.raidKey(state.getFacilityId(), generation) : null;
        CompoundNBT receipt = receiptKey == null ? null : data.receipt(receiptKey);
        if (receipt == null) {
            if (FacilityDefenseConfig.fallbackTierOneAutoRepairEnabled()
                    && !MiningFacilityOwnership.isNpcManaged(state) && !state.hasFallbackAutoRepairScheduled()) {
                MiningFacilityDomainState scheduled = state.copy();
                // Each step works on a copy: schedule, persist, then commit against the state read
                // above. Because of short-circuiting, a failure at any step leaves the tile state
                // untouched.
                if (MiningFacilityRaidEngine.scheduleReceiptlessLegacyFallbackRepair(scheduled,
                        world.func_82737_E(), FacilityDefenseConfig.fallbackAutoRepairDelayTicks())
                        && persistPreparedDomainState(world, data, tile, state, scheduled,
                        "fallback_repair_legacy_deadline") && tile.commitDomainState(state, scheduled)) {
                    markPreparedDomainStateCommitted(tile);
                    tile.advanceManagementRevision();
                    tile.invalidateInteractionSessions();
                    tile.markStateChanged(true);
                }
            }
            return;
        }
        // An invalid receipt is quarantined and gets no fallback schedule.
        if (!MiningFacilityReceiptValidator.isValid(receiptKey, receipt)) {
            data.quarantineReceipt(receiptKey);
            return;
        }
        boolean changed = false;
        CompoundNBT priorReceipt = receipt.func_74737_b();
        if (receipt.func_74767_n("Removed")) {
            receipt.func_74757_a("Removed", false);
            changed = true;
        }
        if (!receipt.func_74767_n("DomainResolved")) {
            receipt.func_74757_a("DomainResolved", true);
            receipt.func_74772_a("ResolvedAt", world.func_82737_E());
            changed = true;
        }
        if (changed) {
            data.putReceipt(receiptKey, receipt);
            if (!persistFacilityReceipt(world, data, receiptKey, receipt, "raid_awaiting_repair_reconciled")) {
                data.putReceipt(receiptKey, priorReceipt);
                return;
            }
        }
        // The state is read again so the schedule below commits against the current tile state.
        state = tile.state();
        if (FacilityDefenseConfig.fallbackTierOneAutoRepairEnabled()
                && !MiningFacilityOwnership.isNpcManaged(state) && !state.hasFallbackAutoRepairScheduled()
                && fallbackReceiptMatchesCurrentTier(state, receipt)) {
            // Type 99 accepts any numeric tag. A negative ResolvedAt counts as 0, and a missing
            // one uses the current tick.
            long resolvedAt = receipt.func_150297_b("ResolvedAt", 99)
                    ? Math.max(0L, receipt.func_74763_f("ResolvedAt")) : world.func_82737_E();
            long lastProcessed = state.getRaidState().getLastProcessedGameTick();
            // When world time is behind the last processed tick, the later of the two ticks is the
            // base. Example: now 500, lastProcessed 1000, ResolvedAt 800 gives base 1000, so the
            // deadline is 1000 plus the delay.
            long scheduleBase = world.func_82737_E() < lastProcessed ? Math.max(resolvedAt, lastProcessed) : resolvedAt;
            long deadline = fallbackDeadlineAt(scheduleBase, FacilityDefenseConfig.fallbackAutoRepairDelayTicks());
            MiningFacilityDomainState scheduled = state.copy();
            if (MiningFacilityRaidEngine.scheduleFallbackRepair(scheduled, generation, deadline)
                    && persistPreparedDomainState(world, data, tile, state, scheduled,
                    "fallback_repair_receipt_deadline") && tile.commitDomainState(state, scheduled)) {
                markPreparedDomainStateCommitted(tile);
                tile.advanceManagementRevision();
                tile.invalidateInteractionSessions();
                tile.markStateChanged(true);
            }
        }
        if (!receipt.func_74767_n("DefenderNotified")) {
            finishResolvedRaid(world, tile, receiptKey, receipt, false);
        }
    }

    /**
     * Returns true only when this call finished the fallback repair, or resumed a paid repair that
     * cleared the schedule.
     */
    private static boolean reconcileFallbackAutoRepair(ServerWorld world, MiningFacilityTileEntity tile,
            MiningFacilityWorldData data) {
        if (world == null || tile == null || !tile.isInitialized() || tile.isQuarantined() || data == null
                || data.isQuarantined()) {
            return false;
        }
        MiningFacilityDomainState state = tile.state();
        if (!state.hasFallbackAutoRepairScheduled()) {
            return false;
        }
        // A schedule that is no longer allowed is cancelled by setting its deadline to 0. This
        // still returns false because no repair happened.
        if (MiningFacilityOwnership.isNpcManaged(state)
                || !FacilityDefenseConfig.fallbackTierOneAutoRepairEnabled()) {
            MiningFacilityDomainState cancelled = state.copy();
            cancelled.setReconstructionEndsAtGameTick(0L);
            cancelled.incrementRevision();
            cancelled.validate();
            if (!tile.commitDomainState(state, cancelled)) {
                return false;
            }
            tile.advanceManagementRevision();
            tile.invalidateInteractionSessions();
            tile.markStateChanged(true);
            persistIndexSnapshot(world, tile);
            return false;
        }
        long now = world.func_82737_E();
        long lastProcessed = state.getRaidState().getLastProcessedGameTick();
        // World time went backwards, so the deadline is moved to the same remaining delay counted
        // from now.
        if (now < lastProcessed) {
            MiningFacilityDomainState rebased = state.copy();
            rebased.setReconstructionEndsAtGameTick(fallbackRollbackDeadline(now, lastProcessed,
                    state.getReconstructionEndsAtGameTick(),
                    FacilityDefenseConfig.fallbackAutoRepairDelayTicks()));
            rebased.getRaidState().setLastProcessedGameTick(now);
            rebased.incrementRevision();
            rebased.validate();
            if (!tile.commitDomainState(state, rebased)) {
                return false;
            }
            tile.advanceManagementRevision();
            tile.invalidateInteractionSessions();
            tile.markStateChanged(true);
            persistIndexSnapshot(world, tile);
            state = tile.state();
        }
        long deadline = state.getReconstructionEndsAtGameTick();
        if (now < deadline) {
            return false;
        }
        long generation = state.getAwaitingRepairGeneration();
        // The repair needs either a valid, resolved raid receipt for the current tier or a
        // receiptless legacy raid that matches the last resolved generation.
        String raidReceiptKey = generation > 0L
                ? MiningFacilityReceiptValidator.raidKey(state.getFacilityId(), generation) : null;
        CompoundNBT raidReceipt = raidReceiptKey == null ? null : data.receipt(raidReceiptKey);
        boolean receiptBacked = raidReceiptKey != null && raidReceipt != null
                && MiningFacilityReceiptValidator.isValid(raidReceiptKey, raidReceipt)
                && raidReceipt.func_74767_n("DomainResolved")
                && fallbackReceiptMatchesCurrentTier(state, raidReceipt);
        // With no receipt, the repair is allowed only for a player-managed facility whose last
        // resolved raid generation equals the awaiting one.
        boolean provenReceiptlessLegacy = raidReceipt == null
                && !MiningFacilityOwnership.isNpcManaged(state)
                && state.getRaidState().getLastResolvedRaidGeneration() == generation;
        if (!receiptBacked && !provenReceiptlessLegacy) {
            // Only a receipt that fails validation is quarantined. A valid but unresolved or
            // tier-mismatched receipt is kept.
            if (raidReceiptKey != null && raidReceipt != null
                    && !MiningFacilityReceiptValidator.isValid(raidReceiptKey, raidReceipt)) {
                data.quarantineReceipt(raidReceiptKey);
            }
            return false;
        }
        RepairReceiptRef pending = currentRepairReceipt(data, state);
        if (pending != null && pending.conflict) {
            return false;
        }
        if (pending != null) {
            CompoundNBT repairReceipt = pending.receipt;
            UUID payer = readUuid(repairReceipt, "Player");
            // A repair receipt without a payer can never be settled, so it is quarantined.
            if (payer == null) {
                data.quarantineReceipt(pending.key);
                return false;
            }
            if (!repairReceipt.func_74767_n("MaterialsCommitted")) {
                ServerPlayerEntity online = world.func_73046_m().func_184103_al().func_177451_a(payer);
                RepairDebitMarkerState marker = repairMaterialDebitMarkerState(world, online, payer,
                        pending.key, state.getFacilityId(), generation, state.getTierEpoch(), state.getTier().getLevel());
                BossDropEconomyService.FacilityRepairRyoReceiptState economy = BossDropEconomyService
                        .facilityRepairRyoReceiptState(world.func_73046_m(), payer,
                        state.getFacilityId(), generation, state.getTierEpoch(), state.getTier().getLevel(),
                        repairReceipt.func_74763_f("RyoCost"));
                // Either proof of payment (a material marker or a Ryo receipt) commits the repair.
                // Only when both are proven ABSENT is the unpaid intent retired. Any UNAVAILABLE
                // side leaves everything as is for a later pass.
                if (marker != RepairDebitMarkerState.PRESENT
                        && economy != BossDropEconomyService.FacilityRepairRyoReceiptState.PRESENT) {
                    if (marker != RepairDebitMarkerState.ABSENT
                            || economy != BossDropEconomyService.FacilityRepairRyoReceiptState.ABSENT) {
                        return false;
                    }
                    CompoundNBT prior = repairReceipt.func_74737_b();
                    // The intent is retired in memory first, then persisted. If the save fails,
                    // the prior receipt is put back so memory and disk still agree.
                    if (!data.retireReceipt(pending.key)) {
                        return false;
                    }
                    if (!persistFacilityReceiptRetirement(world, data, pending.key,
                            "fallback_repair_uncommitted_intent_retired")) {
                        data.putReceipt(pending.key, prior);
                        return false;
                    } else {
                        pending = null;
                    }
                } else {
                    // Paid evidence is recorded before the repair resumes, so a later pass skips
                    // the payment lookup for this receipt.
                    repairReceipt.func_74757_a("MaterialsCommitted", true);
                    repairReceipt.func_74772_a("MaterialsCommittedAt", now);
                    data.putReceipt(pending.key, repairReceipt);
                    if (!persistFacilityReceipt(world, data, pending.key, repairReceipt,
                            "fallback_repair_paid_evidence")) {
                        return false;
                    }
                }
            }
            if (pending != null) {
                UUID paidPayer = readUuid(pending.receipt, "Player");
                ServerPlayerEntity online = paidPayer == null ? null
                        : world.func_73046_m().func_184103_al().func_177451_a(paidPayer);
                resumeRepair(online, world, tile, pending.key, pending.receipt, false, false);
                return !tile.state().hasFallbackAutoRepairScheduled();
            }
        }
        state = tile.state();
        // The repair may have been resolved or rescheduled above, so it completes only if the
        // deadline read earlier is still the current one.
        if (!state.hasFallbackAutoRepairScheduled() || state.getAwaitingRepairGeneration() != generation
                || state.getReconstructionEndsAtGameTick() != deadline) {
            return false;
        }
        MiningFacilityDomainState repaired = state.copy();
        if (!MiningFacilityRaidEngine.completeFallbackRepair(repaired, generation, deadline, now,
                FacilityDefenseConfig.fallbackAutoRepairHealthFraction(),
                FacilityDefenseConfig.fallbackAutoRepairProtectionTicks())
                || !persistPreparedDomainState(world, data, tile, state, repaired,
                "fallback_repair_completed") || !tile.commitDomainState(state, repaired)) {
            return false;
        }
        markPreparedDomainStateCommitted(tile);
        tile.advanceManagementRevision();
        tile.invalidateInteractionSessions();
        tile.markStateChanged(true);
        sendRaidCardToOwner(world.func_73046_m(), tile, false);
        notifyOwner(world.func_73046_m(), tile, "facility_fallback_repaired", "Mining Facility Repaired",
                displayResource(repaired.getResource())
                + " facility repaired automatically after twenty minutes and is protected.", "info", 120, false);
        return true;
    }

    private static RepairDebitMarkerState repairMaterialDebitMarkerState(ServerWorld world,
            @Nullable ServerPlayerEntity player, UUID playerId, String receiptKey, UUID facilityId,
            long generation, long tierEpoch, int tierLevel) {
        if (world == null || world.func_73046_m() == null || playerId == null
                || receiptKey == null || facilityId == null) {
            return RepairDebitMarkerState.UNAVAILABLE;
        }
        // The online copy is checked first. A matching marker counts only if it persists and
        // verifies.
        if (player != null) {
            if (hasRepairMaterialDebit(player, receiptKey, facilityId, generation, tierEpoch, tierLevel)) {
                return persistAndVerifyPlayerDebit(player, "IceeRamenFacilityRepairMaterialDebits", receiptKey,
                        "fallback_repair_marker_verify")
                        ? RepairDebitMarkerState.PRESENT : RepairDebitMarkerState.UNAVAILABLE;
            }
            // A live entry for this key that failed verification makes the state unknown;
            // without one, the saved player file decides.
            CompoundNBT live = player.getPersistentData().func_74775_l("IceeRamenFacilityRepairMaterialDebits");
            if (live.func_74764_b(receiptKey)) {
                return RepairDebitMarkerState.UNAVAILABLE;
            }
        }
        try {
            File file = ServerTargetedPersistence.playerDataFile(world.func_73046_m(), playerId);
            // A missing player file means unknown, not absent.
            if (!file.isFile()) {
                return RepairDebitMarkerState.UNAVAILABLE;
            }
            CompoundNBT root = CompressedStreamTools.func_244263_a(file);
            if (root == null) {
                return RepairDebitMarkerState.UNAVAILABLE;
            }
            CompoundNBT forgeData = root.func_74775_l("ForgeData");
            // Tag type 10 is a compound. With no marker table, or no entry for this key, the debit
            // is proven absent.
            if (!forgeData.func_150297_b("IceeRamenFacilityRepairMaterialDebits", 10)) {
                return RepairDebitMarkerState.ABSENT;
            }
            CompoundNBT markers = forgeData.func_74775_l("IceeRamenFacilityRepairMaterialDebits");
            if (!markers.func_74764_b(receiptKey)) {
                return RepairDebitMarkerState.ABSENT;
            }
            // An entry of the wrong type cannot be judged either way.
            if (!markers.func_150297_b(receiptKey, 10)) {
                return RepairDebitMarkerState.UNAVAILABLE;
            }
            CompoundNBT marker = markers.func_74775_l(receiptKey);
            // Every field must match this exact repair: schema 1, key, facility, generation, tier
            // epoch and tier.
            boolean valid = marker.func_150297_b("MarkerSchema", 99)
                    && marker.func_74762_e("MarkerSchema") == 1
                    && receiptKey.equals(marker.func_74779_i("ReceiptKey"))
                    && marker.func_74767_n("MaterialsDebited")
                    && marker.func_186855_b("Facility")
                    && facilityId.equals(marker.func_186857_a("Facility"))
                    && marker.func_74763_f("RepairGeneration") == generation
                    && marker.func_74763_f("TierEpoch") == tierEpoch
                    && marker.func_74762_e("Tier") == tierLevel;
            return valid ? RepairDebitMarkerState.PRESENT : RepairDebitMarkerState.UNAVAILABLE;
        } catch (Exception exception) {
            return RepairDebitMarkerState.UNAVAILABLE;
        }
    }

    /**
     * The facility must now sit one tier below the receipt's SourceTier, or on the same tier when
     * SourceTier has no previous tier. A level that fromLevel rejects gives false.
     */
    static boolean fallbackReceiptMatchesCurrentTier(MiningFacilityDomainState state, @Nullable CompoundNBT receipt) {
        if (state == null || receipt == null || !state.isAwaitingRepair()
                || !receipt.func_150297_b("SourceTier", 99)) {
            return false;
        }
        try {
            MiningFacilityTier source = MiningFacilityTier.fromLevel(receipt.func_74762_e("SourceTier"));
            MiningFacilityTier expected = source.hasPreviousTier() ? source.previousTier() : source;
            return state.getTier() == expected;
        } catch (IllegalArgumentException exception) {
            return false;
        }
    }

    static long fallbackRollbackDeadline(long currentGameTick, long lastProcessedGameTick,
            long persistedDeadline, long configuredDelayTicks) {
        // All inputs must be positive, except the two ticks, which may be zero. Anything else
        // throws.
        if (currentGameTick < 0L || lastProcessedGameTick < 0L || persistedDeadline <= 0L
                || configuredDelayTicks <= 0L) {
            throw new IllegalArgumentException("Facility fallback rollback timing is invalid.");
        }
        // Keep the delay that was still left at the last processed tick, capped at the
        // configured delay, and count it from the current tick.
        long remaining = Math.max(1L, Math.min(configuredDelayTicks,
                persistedDeadline > lastProcessedGameTick
                        ? persistedDeadline - lastProcessedGameTick : configuredDelayTicks));
        return fallbackDeadlineAt(currentGameTick, remaining);
    }

    /**
     * The base is clamped to zero or more, the delay to at least 1, and the sum saturates at
     * Long.MAX_VALUE. The result is always at least 1, so 0 stays free to mean no deadline, as in
     * the cancel path.
     */
    private static long fallbackDeadlineAt(long baseTick, long delayTicks) {
        long base = Math.max(0L, baseTick);
        long delay = Math.max(1L, delayTicks);
        long deadline = base > Long.MAX_VALUE - delay ? Long.MAX_VALUE : base + delay;
        return Math.max(1L, deadline);
    }

    /**
     * A null player does nothing. The facility id is left out of the payload when null.
     */
    private static void sendInactiveSession(ServerPlayerEntity player, @Nullable UUID facilityId, int sequence,
            String message) {
        if (player == null) {
            return;
        }
        CompoundNBT payload = new CompoundNBT();
        if (facilityId != null) {
            payload.func_186854_a("facility_id", facilityId);
        }
        payload.func_74757_a("active", false);
        payload.func_74757_a("complete", true);
        payload.func_74778_a("state", "IDLE");
        payload.func_74768_a("sequence", sequence);
        payload.func_74778_a("message", safeText(message));
        MiningFacilityNetwork.sendSession(player, payload);
    }

    private static boolean isEligibleRaidLootRecipient(ServerWorld world, MiningFacilityDomainState state, UUID playerId) {
        if (world == null || state == null || playerId == null) {
            return false;
        }
        ServerPlayerEntity online = world.func_73046_m().func_184103_al().func_177451_a(playerId);
        // An offline player qualifies by damage greater than zero or by having started the
        // capture. An online player with a resolvable village qualifies only through village
        // match.
        if (online == null) {
            // Offline players qualify through dealt damage or by having started the capture.
            return state.getLootContributions().getDamage(playerId) > 0.0D
                    || playerId.equals(state.getRaidState().getCaptureInitiator());
        }
        if (!MiningFacilityVillageAccess.canResolveVillage(online)) {
            // Without a resolvable village, the same contribution check applies.
            return state.getLootContributions().getDamage(playerId) > 0.0D
                    || playerId.equals(state.getRaidState().getCaptureInitiator());
        }
        VillageMissionTypes.VillageId current = MiningFacilityVillageAccess.village(online);
        VillageMissionTypes.VillageId capturing =
                VillageMissionTypes.VillageId.parse(state.getRaidState().getCapturingVillage());
        // The player's current village must be non-null and identical to the parsed capturing
        // village.
        return current != null && current == capturing;
    }

    private static void maybeSendHalfHealthAlert(ServerWorld world, MiningFacilityTileEntity tile) {
        MiningFacilityDomainState state = tile.state();
        // The alert fires at or below half health. Example: max 200, health 100 alerts and 101
        // does not.
        if (state.getHealth() > state.getMaximumHealth() * 0.5D) {
            return;
        }
        // Both keys include the raid generation, so each new raid can alert once more.
        String key = state.getFacilityId() + ":" + state.getRaidState().getRaidGeneration();
        String receiptKey = MiningFacilityReceiptValidator.halfHealthKey(
                state.getFacilityId(), state.getRaidState().getRaidGeneration());
        MiningFacilityWorldData data = MiningFacilityWorldData.get(world);
        // A receipt found in world data also fills the in-memory set, so later calls skip the
        // lookup.
        if (HALF_HEALTH_ALERTS.contains(key) || data.receipt(receiptKey) != null) {
            HALF_HEALTH_ALERTS.add(key);
            return;
        }
        CompoundNBT receipt = MiningFacilityReceiptValidator.stamp(new CompoundNBT(),
                MiningFacilityReceiptValidator.ReceiptKind.HALF_HEALTH);
        receipt.func_186854_a("Facility", state.getFacilityId());
        receipt.func_74772_a("RaidGeneration", state.getRaidState().getRaidGeneration());
        receipt.func_74772_a("RecordedAt", world.func_82737_E());
        data.putReceipt(receiptKey, receipt);
        HALF_HEALTH_ALERTS.add(key);
        notifyOwner(world.func_73046_m(), tile, "half_health", "Facility Integrity Critical",
                displayResource(state.getResource()) + " facility has fallen below 50% health.", "warning", 120, true);
    }

	/**
	 * Only resources that need Chakra upkeep are tracked. At most one alert is raised per call,
	 * checked in this order: out of ore, low upkeep, resumed.
	 */
	private static void processOperationalAlerts(ServerWorld world, MiningFacilityTileEntity tile,
			MiningFacilityProductionEngine.AdvanceResult result) {
		MiningFacilityDomainState state = tile.state();
		if (!state.getResource().requiresChakraUpkeep())
			return;
		// The in-memory map is filled lazily from the persisted receipt, so alert edges carry over
		// when the map starts empty.
		OperationalAlertState prior = OPERATIONAL_ALERTS.get(state.getFacilityId());
		if (prior == null)
			prior = loadOperationalAlertState(world, state.getFacilityId());
		// The prior values are copied first because `prior` is changed in place below, and the
		// persist check compares against these copies.
		MiningFacilityOperationalStatus priorStatus = prior.status;
		boolean priorLow = prior.low;
		boolean priorAwaitingResume = prior.awaitingResume;
		MiningFacilityOperationalStatus status = result.getStatusAfter();
		long funded = MiningFacilityProductionEngine.estimatedOperatingTicks(state);
		// 12000 ticks is 10 minutes of funded operation
		boolean low = status == MiningFacilityOperationalStatus.RUNNING
				&& funded <= LOW_UPKEEP_TICKS;

		String kind = null;
		String title = null;
		String message = null;
		String severity = null;
		int duration = 0;
		// This fires on the transition into NO_CHAKRA only. It also arms the one-shot resume
		// notice.
		if (status == MiningFacilityOperationalStatus.NO_CHAKRA && prior.status != status) {
			prior.awaitingResume = true;
			kind = "no_upkeep";
			title = "Facility Out of Chakra Ore";
			message = displayResource(state.getResource())
					+ " production has paused until Chakra Ore is deposited.";
			severity = "warning";
			duration = 120;
		} else if (low && !prior.low) {
			kind = "low_upkeep";
			title = "Facility Upkeep Low";
			message = displayResource(state.getResource())
					+ " has 10 minutes or less of funded operation remaining.";
			severity = "warning";
			duration = 100;
		} else if (status == MiningFacilityOperationalStatus.RUNNING && prior.awaitingResume) {
			prior.awaitingResume = false;
			kind = "production_resumed";
			title = "Facility Production Resumed";
			message = displayResource(state.getResource()) + " facility is operating again.";
			severity = "success";
			duration = 100;
		}
		prior.status = status;
		prior.low = low;
		OPERATIONAL_ALERTS.put(state.getFacilityId(), prior);
		// The receipt is rewritten only when a tracked field changed, not on every advance.
		if (priorStatus != prior.status || priorLow != prior.low
				|| priorAwaitingResume != prior.awaitingResume) {
			persistOperationalAlertState(world, state.getFacilityId(), prior);
		}
		if (kind != null)
			notifyOwner(world.func_73046_m(), tile, kind, title, message, severity, duration, false);
	}

	private static OperationalAlertState loadOperationalAlertState(ServerWorld world, UUID facilityId) {
		OperationalAlertState state = new OperationalAlertState();
		CompoundNBT receipt = MiningFacilityWorldData.get(world)
				.receipt(MiningFacilityReceiptValidator.operationalNoticeKey(facilityId));
		// With no receipt, the state has a null status and both flags false. The first NO_CHAKRA
		// status then counts as a transition.
		if (receipt == null)
			return state;
		String status = receipt.func_74779_i("Status");
		// An empty or unknown status name leaves the status null instead of failing the load.
		if (!status.isEmpty()) {
			try {
				state.status = MiningFacilityOperationalStatus.valueOf(status);
			} catch (IllegalArgumentException ignored) {
				state.status = null;
			}
		}
		state.low = receipt.func_74767_n("Low");
		state.awaitingResume = receipt.func_74767_n("AwaitingResume");
		return state;
	}

	private static void persistOperationalAlertState(ServerWorld world, UUID facilityId,
			OperationalAlertState state) {
		// A state without a status is never written.
		if (state.status == null)
			return;
		CompoundNBT receipt = MiningFacilityReceiptValidator
				.stamp(new CompoundNBT(), MiningFacilityReceiptValidator.ReceiptKind.OPERATIONAL_NOTICE);
		receipt.func_186854_a("Facility", facilityId);
		receipt.func_74778_a("Status", state.status.name());
		receipt.func_74757_a("Low", state.low);
		receipt.func_74757_a("AwaitingResume", state.awaitingResume);
		receipt.func_74772_a("RecordedAt", world.func_82737_E());
		MiningFacilityWorldData.get(world)
				.putReceipt(MiningFacilityReceiptValidator.operationalNoticeKey(facilityId), receipt);
	}

	private static void sendSnapshot(ServerPlayerEntity player, MiningFacilityTileEntity tile,
			boolean openScreen) {
		CompoundNBT payload = buildSnapshot(player, tile);
		if (payload == null)
			return;
		// The screen opens only if the caller asks for it and the snapshot carries a management
		// session.
		MiningFacilityNetwork.sendSnapshot(player, payload,
				openScreen && payload.func_186855_b("management_session"));
	}

	private static void sendOreCollectionSnapshot(ServerPlayerEntity player, MiningFacilityTileEntity tile) {
		CompoundNBT payload;
		try (IceeServerDiagnostics.Scope snapshot = IceeServerDiagnostics.begin(
				oreTransferOperation(MiningFacilityNetwork.FacilityAction.COLLECT,
						OreTransferPhase.RESPONSE_SNAPSHOT),
				1L, "hold_collection")) {
			payload = buildSnapshot(player, tile);
		}
		if (payload == null)
			return;
		try (IceeServerDiagnostics.Scope packet = IceeServerDiagnostics.begin(
				oreTransferOperation(MiningFacilityNetwork.FacilityAction.COLLECT,
						OreTransferPhase.PACKET_SEND),
				payload.func_150296_c().size(), "payload_fields")) {
			MiningFacilityNetwork.sendSnapshot(player, payload, false);
		}
	}

	private static void sendActionSnapshot(ServerPlayerEntity player, MiningFacilityTileEntity tile,
			ManagementSession session, int requestNonce, MiningFacilityNetwork.FacilityAction action,
			ActionOutcome outcome) {
		CompoundNBT payload;
		// Ore transfer actions time the snapshot build under a diagnostics scope. Other actions
		// build it untimed.
		if (isOreTransferAction(action)) {
			try (IceeServerDiagnostics.Scope snapshot = IceeServerDiagnostics.begin(
					oreTransferOperation(action, OreTransferPhase.RESPONSE_SNAPSHOT), 1L, "management_action")) {
				payload = buildSnapshot(player, tile);
			}
		} else {
			payload = buildSnapshot(player, tile);
		}
		// The snapshot is still built when there is no session or outcome, but nothing is sent.
		if (session == null || outcome == null)
			return;
		if (isOreTransferAction(action)) {
			try (IceeServerDiagnostics.Scope packet = IceeServerDiagnostics.begin(
					oreTransferOperation(action, OreTransferPhase.PACKET_SEND),
					payload == null ? 0L : payload.func_150296_c().size(),
					payload == null ? "standalone_result" : "payload_fields")) {
				sendActionSnapshotPacket(player, tile, session, requestNonce, action, outcome, payload);
			}
		} else {
			sendActionSnapshotPacket(player, tile, session, requestNonce, action, outcome, payload);
		}
	}

	private static void sendActionSnapshotPacket(ServerPlayerEntity player, MiningFacilityTileEntity tile,
			ManagementSession session, int requestNonce, MiningFacilityNetwork.FacilityAction action,
			ActionOutcome outcome, @Nullable CompoundNBT payload) {
		// A missing snapshot falls back to a standalone result that carries the same status,
		// amount and revision.
		if (payload == null) {
			MiningFacilityNetwork.sendStandaloneActionResult(player, tile.getFacilityId(),
					session.managementSessionId, requestNonce, action, outcome.status,
					outcome.acceptedAmount, outcome.message, tile.getManagementRevision());
			return;
		}
		MiningFacilityNetwork.sendActionResult(player, payload, tile.getFacilityId(),
				session.managementSessionId, requestNonce, action, outcome.status,
				outcome.acceptedAmount, outcome.message, tile.getManagementRevision(),
				outcome.terminalSession);
	}

	private static void sendStandaloneActionRejection(ServerPlayerEntity player, UUID facilityId, BlockPos claimedRoot,
			UUID managementSessionId, long requestedManagementRevision, int requestNonce,
			MiningFacilityNetwork.FacilityAction action, String message) {
		// A negative requested revision is clamped to 0.
		long managementRevision = Math.max(0L, requestedManagementRevision);
		if (player != null && player.field_70170_p instanceof ServerWorld) {
			ServerWorld world = (ServerWorld) player.field_70170_p;
			MiningFacilityWorldData.FacilityIndexEntry entry = MiningFacilityWorldData.get(world).get(facilityId);
			// The live tile revision replaces the requested one only when the indexed root
			// position matches the claimed root.
			MiningFacilityTileEntity tile = entry != null && claimedRoot != null
					&& entry.rootPos.equals(claimedRoot) ? resolveTile(world, facilityId, claimedRoot) : null;
			if (tile != null)
				managementRevision = tile.getManagementRevision();
		}
		MiningFacilityNetwork.sendStandaloneActionResult(player, facilityId, managementSessionId, requestNonce,
				action, MiningFacilityNetwork.ActionResultStatus.REJECTED, 0L, message, managementRevision);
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
                root.func_74757_a("upkeep_low", totalFunded > 0L && totalFunded <= LOW_UPKEEP_TICKS);
                root.func_74778_a("current_upkeep_rate_text", upkeepRateText(stats.getUpkeepIntervalTicks()));
                root.func_74778_a("next_upkeep_rate_text", cost == null ? ""
                        : upkeepRateText(MiningFacilityBalance.stats(cost.getTargetTier()).getUpkeepIntervalTicks()));
            }
            return root;
        }
    }

    private static boolean validateAndRememberManagementAccess(
            ServerPlayerEntity player, MiningFacilityTileEntity tile,
            ManagementSession session, long now) {
        // A failed reach or sight check leaves lastValidationTick unchanged.
        if (!validateReachAndSight(player, tile)) return false;
        session.lastValidationTick = now;
        return true;
    }

    /**
     * A start within 5 ticks of the last accepted one is rejected: previous 100 and now 104 is
     * refused, 105 passes. Rejected starts do not move the stored tick. A tick earlier than the
     * stored one is accepted and overwrites it.
     */
    private static boolean acceptInteractionStartRate(UUID playerId, long now) {
        if (playerId == null || now < 0L) return false;
        Long previous = LAST_INTERACTION_START_TICK.get(playerId);
        if (previous != null && now >= previous
                && now - previous < 5L) return false;
        LAST_INTERACTION_START_TICK.put(playerId, Long.valueOf(now));
        return true;
    }

    /**
     * Despite the name, recipients are owners, players in a hostile session on this facility, and
     * nearby eligible village members. A null world gives tick 0.
     */
    private static void sendRaidCardToOwner(
            MinecraftServer server, MiningFacilityTileEntity tile, boolean active) {
        if (server == null || tile == null || !tile.isInitialized()) return;
        MiningFacilityDomainState state = tile.state();
        long serverGameTick = tile.func_145831_w() == null
                ? 0L : tile.func_145831_w().func_82737_E();
        boolean visible = active || shouldShowRaidCard(state, serverGameTick);
        long phaseDeadline = raidCardDeadline(state, serverGameTick);
        for (ServerPlayerEntity player : server.func_184103_al().func_181057_v()) {
            boolean ownerView =
                    MiningFacilityOwnership.isOwnedBy(player, state);
            boolean activeTarget = isActiveRaidTarget(player.func_110124_au(), state.getFacilityId());
            if (!ownerView && !activeTarget && !isNearbyEligibleRaidViewer(player, tile, state)) continue;
            CompoundNBT payload = new CompoundNBT();
            payload.func_74757_a("active", visible);
            payload.func_186854_a("facility_id", state.getFacilityId());
            // A card that is not visible is always sent with state IDLE.
            payload.func_74778_a("state", visible ? raidCardState(state, serverGameTick) : "IDLE");
            payload.func_74778_a("resource", state.getResource().getSerializedName());
            payload.func_74778_a("location", facilityLocation(tile));
            payload.func_74778_a("owner_village",
                MiningFacilityOwnership.displayName(state.getOwnerVillageId()));
            String attacking = state.getRaidState().getCapturingVillage();
            // The locked capture village is used when no village is currently capturing; the field
            // is empty when neither exists.
            if (attacking == null) attacking = state.getRaidState().getLockedCaptureVillage();
            payload.func_74778_a("attacking_village", attacking == null ? "" : attacking);
            payload.func_74772_a("progress", state.getRaidState().getCaptureProgressTicks());
            payload.func_74772_a("required_ticks", 300L);
            // A negative deadline means none and gives 0. A past deadline also clamps to 0;
            // deadline 1200 at tick 1000 gives 200.
            long remaining = phaseDeadline < 0L ? 0L : Math.max(0L, phaseDeadline - serverGameTick);
            payload.func_74772_a("remaining_ticks", remaining);
            payload.func_74780_a("health", state.getHealth());
            payload.func_74780_a("max_health", state.getMaximumHealth());
            payload.func_74772_a("revision", state.getRevision());
            payload.func_74772_a("server_game_tick", serverGameTick);
            payload.func_74772_a("phase_ends_at_game_tick", phaseDeadline);
            payload.func_74772_a("protection_until_game_tick",
                    state.getRaidState().getProtectionUntilGameTick());
            payload.func_74772_a("raid_generation", state.getRaidState().getRaidGeneration());
            payload.func_74772_a("root_pos", tile.func_174877_v().func_218275_a());
            payload.func_74778_a("dimension", "minecraft:overworld");
            payload.func_74757_a("awaiting_repair", !state.isOperational());
            payload.func_74757_a("automatic_reconstruction",
                    state.hasFallbackAutoRepairScheduled());
            // 0 when no fallback repair is scheduled.
            payload.func_74772_a("reconstruction_ends_at", state.hasFallbackAutoRepairScheduled()
                    ? state.getReconstructionEndsAtGameTick() : 0L);
            payload.func_74757_a("owner_view", ownerView);
            payload.func_74757_a("active_target", activeTarget);
            payload.func_74768_a("visibility_lease_ticks", RAID_HUD_VISIBILITY_LEASE_TICKS);
            MiningFacilityNetwork.sendSession(player, payload);
        }
    }

    /**
     * Visible when the facility is not operational, a raid phase is running, or protection lasts
     * beyond the current tick.
     */
    private static boolean shouldShowRaidCard(MiningFacilityDomainState state, long serverGameTick) {
        if (state == null || serverGameTick < 0L) return false;
        return !state.isOperational()
                || state.getRaidState().getPhase() != MiningFacilityRaidPhase.IDLE
                || state.getRaidState().getProtectionUntilGameTick() > serverGameTick;
    }

    /**
     * Awaiting repair outranks any raid phase; PROTECTED applies only while idle with live
     * protection.
     */
    private static String raidCardState(MiningFacilityDomainState state, long serverGameTick) {
        if (!state.isOperational()) return "AWAITING_REPAIR";
        if (state.getRaidState().getPhase() == MiningFacilityRaidPhase.IDLE
                && state.getRaidState().getProtectionUntilGameTick() > serverGameTick) {
            return "PROTECTED";
        }
        return state.getRaidState().getPhase().name();
    }

    /**
     * Priority: scheduled reconstruction end, then -1 for a non-operational facility without one,
     * then the protection end while idle, then the phase end.
     */
    private static long raidCardDeadline(MiningFacilityDomainState state, long serverGameTick) {
        if (state == null) return -1L;
        if (state.hasFallbackAutoRepairScheduled()) {
            return state.getReconstructionEndsAtGameTick();
        }
        if (!state.isOperational()) return -1L;
        if (state.getRaidState().getPhase() == MiningFacilityRaidPhase.IDLE
                && state.getRaidState().getProtectionUntilGameTick() > serverGameTick) {
            return state.getRaidState().getProtectionUntilGameTick();
        }
        return state.getRaidState().getPhaseEndsAtGameTick();
    }

    /**
     * True only for a HOSTILE session aimed at this exact facility.
     */
    private static boolean isActiveRaidTarget(UUID playerId, UUID facilityId) {
        InteractionSession session = playerId == null ? null : SESSIONS.get(playerId);
        return session != null && session.mode == InteractionMode.HOSTILE
                && facilityId != null && facilityId.equals(session.facilityId);
    }

    private static boolean isNearbyEligibleRaidViewer(ServerPlayerEntity player,
            MiningFacilityTileEntity tile, MiningFacilityDomainState state) {
        // Only living, non-spectator players in the facility's world who belong to a village
        // qualify.
        if (player == null || tile == null || state == null
                || player.field_70170_p != tile.func_145831_w() || !player.func_70089_S()
                || player.func_175149_v() || MiningFacilityVillageAccess.village(player) == null) {
            return false;
        }
        // The offsets measure from the block centre; 2304 is 48 squared, compared against the
        // squared distance.
        double centerX = tile.func_174877_v().func_177958_n() + 0.5D;
        double centerY = tile.func_174877_v().func_177956_o() + 0.5D;
        double centerZ = tile.func_174877_v().func_177952_p() + 0.5D;
        // Within 48 blocks of the facility root
        return player.func_70092_e(centerX, centerY, centerZ) <= 2304.0D;
    }

    private static void notifyOwner(MinecraftServer server, MiningFacilityTileEntity tile,
            String kind, String title, String message, String severity, int durationTicks,
            boolean persistent) {
        if (server == null || tile == null || !tile.isInitialized()) return;
        MiningFacilityDomainState state = tile.state();
        for (ServerPlayerEntity player : server.func_184103_al().func_181057_v()) {
            if (!MiningFacilityOwnership.isOwnedBy(player, state)) {
                continue;
            }
            CompoundNBT payload = new CompoundNBT();
            // The same kind at the same revision repeats the same notice id.
            payload.func_74778_a("notice_id", state.getFacilityId() + ":" + kind + ":" + state.getRevision());
            payload.func_186854_a("facility_id", state.getFacilityId());
            payload.func_74778_a("kind", kind);
            payload.func_74778_a("title", safeText(title));
            payload.func_74778_a("message", safeText(message));
            payload.func_74778_a("severity", severity);
            payload.func_74768_a("duration_ticks", durationTicks);
            payload.func_74757_a("persistent", persistent);
            payload.func_74778_a("location", facilityLocation(tile));
            payload.func_74778_a("resource", state.getResource().getSerializedName());
            payload.func_74778_a("owner_village",
                    MiningFacilityOwnership.displayName(state.getOwnerVillageId()));
            payload.func_74778_a("raid_phase", state.getRaidState().getPhase().name());
            payload.func_74780_a("health", state.getHealth());
            payload.func_74780_a("max_health", state.getMaximumHealth());
            MiningFacilityNetwork.sendNotice(player, payload);
        }
    }

    /**
     * One payload instance is sent to every online player, not only owners.
     */
    private static void invalidateFacilityClients(MinecraftServer server, UUID facilityId) {
        if (server == null || facilityId == null) return;
        CompoundNBT payload = new CompoundNBT();
        payload.func_74778_a("notice_id", "facility_invalidated:" + facilityId);
        payload.func_186854_a("facility_id", facilityId);
        payload.func_74778_a("kind", "facility_invalidated");
        payload.func_74757_a("clear", true);
        payload.func_74757_a("persistent", false);
        for (ServerPlayerEntity player : server.func_184103_al().func_181057_v()) {
            MiningFacilityNetwork.sendNotice(player, payload);
        }
    }

    private static void notifyPlayer(ServerPlayerEntity player, @Nullable UUID facilityId, String noticeId,
                                     String kind, String title, String message, String severity,
                                     int durationTicks, String location) {
        if (player == null) return;
        CompoundNBT payload = new CompoundNBT();
        payload.func_74778_a("notice_id", safeText(noticeId));
        if (facilityId != null) payload.func_186854_a("facility_id", facilityId);
        payload.func_74778_a("kind", safeText(kind));
        payload.func_74778_a("title", safeText(title));
        payload.func_74778_a("message", safeText(message));
        payload.func_74778_a("severity", safeText(severity));
        // The duration is raised to at least 20 ticks, so 5 becomes 20.
        payload.func_74768_a("duration_ticks", Math.max(20, durationTicks));
        payload.func_74757_a("persistent", false);
        payload.func_74778_a("location", safeText(location));
        MiningFacilityNetwork.sendNotice(player, payload);
    }

    private static void deny(ServerPlayerEntity player, @Nullable UUID facilityId, String message) {
        if (player == null) return;
        CompoundNBT payload = new CompoundNBT();
        // Two denials for the same facility in the same game tick share a notice id; "none" stands
        // in when there is no facility.
        payload.func_74778_a("notice_id", "facility_denied:" + player.field_70170_p.func_82737_E()
                + ":" + (facilityId == null ? "none" : facilityId));
        if (facilityId != null) payload.func_186854_a("facility_id", facilityId);
        payload.func_74778_a("kind", "denied");
        payload.func_74778_a("title", "Mining Facility");
        payload.func_74778_a("message", safeText(message));
        payload.func_74778_a("severity", "warning");
        payload.func_74768_a("duration_ticks", 80);
        payload.func_74757_a("persistent", false);
        MiningFacilityNetwork.sendNotice(player, payload);
    }

    private static PlacementValidation validatePlacement(ServerWorld world, MiningFacilityResource resource, BlockPos root,
                                         Direction facing) {
        MiningFacilityWorldData data = MiningFacilityWorldData.get(world);
        for (BlockPos pos : MiningFacilityFootprint.occupied(resource, root, facing)) {
            // Heights must lie in [0, world height) and the chunk must be loaded; the first
            // failing check decides the reason.
            if (pos.func_177956_o() < 0 || pos.func_177956_o() >= world.func_217301_I() || !world.func_175667_e(pos)) {
                return PlacementValidation.deny(
                        "The complete facility footprint must be inside loaded chunks.");
            }
            if (data.hasReservationAt(pos)) {
                return PlacementValidation.deny(
                        "The mining facility footprint intersects an active or pending facility reservation.");
            }
            BlockState existing = world.func_180495_p(pos);
            if (!existing.isAir(world, pos) && !existing.func_185904_a().func_76222_j()) {
                return PlacementValidation.deny("The mining facility needs a clear "
                        + MiningFacilityFootprint.dimensions(resource).width + "x"
                        + MiningFacilityFootprint.dimensions(resource).depth + " footprint.");
            }
        }
        // Each support position must be loaded and have a sturdy upward face.
        for (BlockPos support : MiningFacilityFootprint.support(resource, root, facing)) {
            if (!world.func_175667_e(support) || !world.func_180495_p(support)
                    .func_224755_d(world, support, Direction.UP)) {
                return PlacementValidation.deny("Every base column of the mining facility needs solid support.");
            }
        }
        return PlacementValidation.allow();
    }

    private static boolean placeStructure(ServerWorld world, MiningFacilityResource resource, BlockPos root,
                                          Direction facing, MiningFacilityDomainState state) {
        List<BlockPos> occupied = MiningFacilityFootprint.occupied(resource, root, facing);
        // Original blocks are captured before any write, in footprint order, so a rollback
        // restores the exact pre-placement blocks.
        Map<BlockPos, BlockState> originals = new LinkedHashMap<BlockPos, BlockState>();
        for (BlockPos pos : occupied) originals.put(pos, world.func_180495_p(pos));
        STRUCTURE_MUTATION.set(Boolean.TRUE);
        try {
            // Any failed write restores the original blocks of the whole footprint.
            BlockState rootState = MiningFacilityContent.rootBlock(resource).func_176223_P()
                    .func_206870_a(MiningFacilityContent.MiningFacilityRootBlock.FACING, facing);
            // The root is written first so its tile entity exists before the part blocks go in; a
            // failed write at any step rolls back the whole footprint.
            if (!world.func_180501_a(root, rootState, STRUCTURE_BLOCK_UPDATE_FLAGS)) {
                restoreOriginals(world, originals);
                return false;
            }
            for (BlockPos pos : occupied) {
                if (pos.equals(root)) continue;
                if (!world.func_180501_a(pos, MiningFacilityContent.FACILITY_PART_BLOCK.func_176223_P(), STRUCTURE_BLOCK_UPDATE_FLAGS)) {
                    restoreOriginals(world, originals);
                    return false;
                }
            }
            TileEntity tile = world.func_175625_s(root);
            if (!(tile instanceof MiningFacilityTileEntity)) {
                restoreOriginals(world, originals);
                return false;
            }
            ((MiningFacilityTileEntity) tile).initialize(state, facing);
            return true;
        } catch (RuntimeException exception) {
            restoreOriginals(world, originals);
            return false;
        } finally {
            // The flag is removed in every exit path, including rollbacks, so it never stays set
            // for later work on the same thread.
            STRUCTURE_MUTATION.remove();
        }
    }

    /**
     * Every captured position is rewritten, including ones that were never changed, and the
     * results of the writes are ignored.
     */
    private static void restoreOriginals(ServerWorld world, Map<BlockPos, BlockState> originals) {
        for (Map.Entry<BlockPos, BlockState> entry : originals.entrySet()) {
            world.func_180501_a(entry.getKey(), entry.getValue(), 3);
        }
    }

    /**
     * Refills missing part blocks in the current footprint and clears stale legacy parts. Unloaded
     * positions, solid non-replaceable blocks and positions claimed by another facility are left
     * alone. With a null facility id the ownership check and legacy cleanup are skipped.
     */
    private static void reconcileStructure(ServerWorld world, MiningFacilityTileEntity tile) {
        MiningFacilityResource resource = tile.getResource();
        if (resource == null) return;
        MiningFacilityWorldData data = MiningFacilityWorldData.get(world);
        UUID facilityId = tile.getFacilityId();
        List<BlockPos> occupied = MiningFacilityFootprint.occupied(resource, tile.func_174877_v(), tile.getFacing());
        Set<BlockPos> currentFootprint = new HashSet<BlockPos>(occupied);
        STRUCTURE_MUTATION.set(Boolean.TRUE);
        try {
            for (BlockPos pos : occupied) {
                if (pos.equals(tile.func_174877_v()) || !world.func_175667_e(pos)) continue;
                BlockState state = world.func_180495_p(pos);
                if (state.func_177230_c() == MiningFacilityContent.FACILITY_PART_BLOCK) continue;
                if (!state.isAir(world, pos) && !state.func_185904_a().func_76222_j()) continue;
                if (facilityId != null && data.findOtherAt(facilityId, pos) != null) continue;
                world.func_180501_a(pos, MiningFacilityContent.FACILITY_PART_BLOCK.func_176223_P(), STRUCTURE_BLOCK_UPDATE_FLAGS);
            }
            if (facilityId != null) {
                List<BlockPos> staleLegacyParts = new ArrayList<BlockPos>();
                for (BlockPos pos : MiningFacilityFootprint.legacyOccupied(
                        resource, tile.func_174877_v(), tile.getFacing())) {
                    if (currentFootprint.contains(pos) || !world.func_175667_e(pos)) continue;
                    // Only facility part blocks are collected at legacy positions; any other block
                    // there stays untouched.
                    if (world.func_180495_p(pos).func_177230_c() == MiningFacilityContent.FACILITY_PART_BLOCK) {
                        staleLegacyParts.add(pos);
                    }
                }
                if (!staleLegacyParts.isEmpty()) {
                    // Legacy parts outside the current footprint are cleared unless protected.
                    Set<BlockPos> protectedPositions = protectedCleanupPositions(
                            data, facilityId, staleLegacyParts);
                    for (BlockPos pos : staleLegacyParts) {
                        if (protectedPositions.contains(pos)) continue;
                        world.func_180501_a(pos, Blocks.field_150350_a.func_176223_P(), STRUCTURE_BLOCK_UPDATE_FLAGS);
                    }
                }
            }
        } finally {
            STRUCTURE_MUTATION.remove();
        }
    }

    private static void ensureReceiver(ServerWorld world, MiningFacilityTileEntity tile) {
        ensureReceiver(world, tile, true);
    }

    /**
     * With auditDuplicates false, a correctly bound expected receiver ends the call early.
     * Otherwise every receiver for this facility near the footprint is checked, one is kept and
     * the rest are removed.
     */
    private static void ensureReceiver(ServerWorld world, MiningFacilityTileEntity tile,
            boolean auditDuplicates) {
        if (world == null || tile == null || tile.isQuarantined()
                || MiningFacilityWorldData.get(world).isQuarantined()) return;
        UUID facilityId = tile.getFacilityId();
        if (facilityId == null) return;
        MiningFacilityDamageReceiverEntity selected = null;
        UUID expected = tile.getReceiverId();
        if (expected != null) {
            Entity existing = world.func_217461_a(expected);
            if (existing instanceof MiningFacilityDamageReceiverEntity
                    && ((MiningFacilityDamageReceiverEntity) existing).isBoundTo(
                            facilityId, tile.func_174877_v(), tile.getResource(), tile.getFacing())) {
                selected = (MiningFacilityDamageReceiverEntity) existing;
                // Without a duplicate audit, a correctly bound receiver is enough.
                if (!auditDuplicates) return;
            }
        }
        // The interaction bounds are grown by one block on each side to catch receivers that
        // drifted slightly.
        AxisAlignedBB search = MiningFacilityFootprint
                .interactionBounds(tile.getResource(), tile.func_174877_v(), tile.getFacing()).func_186662_g(1.0D);
        List<MiningFacilityDamageReceiverEntity> receivers = world.func_175647_a(
                MiningFacilityDamageReceiverEntity.class, search,
                receiver -> facilityId.equals(receiver.getFacilityId()));
        for (MiningFacilityDamageReceiverEntity candidate : receivers) {
            // A bound expected receiver is already selected, so it wins and every other match is
            // removed; otherwise the first match is kept.
            if (selected == null) selected = candidate;
            else if (selected != candidate) candidate.func_70106_y();
        }
        if (selected == null) {
            selected = new MiningFacilityDamageReceiverEntity(MiningFacilityContent.DAMAGE_RECEIVER, world);
            selected.bind(facilityId, tile.func_174877_v(), tile.getResource(), tile.getFacing());
            world.func_217376_c(selected);
        } else {
            selected.bind(facilityId, tile.func_174877_v(), tile.getResource(), tile.getFacing());
        }
        // The tile always ends up pointing at whichever receiver was kept or spawned.
        tile.setReceiverId(selected.func_110124_au());
    }

    private static void persistIndexSnapshot(ServerWorld world, MiningFacilityTileEntity tile) {
        persistIndexSnapshot(world, tile, null, null);
    }

    /**
     * Encodes the tile state and publishes it to the index, requiring the update to be
     * accepted or identical.
     */
    private static boolean persistIndexSnapshotChecked(ServerWorld world,
            MiningFacilityTileEntity tile) {
        if (world == null || tile == null || !tile.isInitialized()) {
            return false;
        }
        try {
            // An encode failure is rethrown unchecked instead of returning false.
            byte[] stateImage = MiningFacilityStateCodec.encode(tile.state());
            return updateIndexSnapshot(world, tile, stateImage, true);
        } catch (IOException exception) {
            throw new IllegalStateException(
                    "Could not persist mining facility state image.", exception);
        }
    }

    /**
     * Publishes a prepared domain state to the index and persists it. On failure the
     * prior snapshot is restored and the data is marked dirty.
     */
    private static boolean persistPreparedDomainState(ServerWorld world,
            MiningFacilityWorldData data, MiningFacilityTileEntity tile,
            MiningFacilityDomainState expected, MiningFacilityDomainState prepared,
            String stage) {
        // The tile must still hold this exact expected instance and the facility ids must match; a
        // state replaced in the meantime makes the call a no-op returning false.
        if (world == null || data == null || tile == null || expected == null || prepared == null
                || stage == null || stage.isEmpty() || tile.state() != expected
                || !expected.getFacilityId().equals(prepared.getFacilityId())) {
            return false;
        }
        MiningFacilityWorldData.FacilityIndexEntry prior = data.get(expected.getFacilityId());
        // The prior entry is required because it is the only rollback target if publishing fails.
        if (prior == null || !indexMatchesTile(data, tile)) return false;
        try {
            byte[] preparedImage = MiningFacilityStateCodec.encode(prepared);
            boolean accepted = data.updateSnapshot(
                    expected.getFacilityId(), preparedImage, tile.getReceiverId());
            MiningFacilityWorldData.FacilityIndexEntry published =
                    data.get(expected.getFacilityId());
            boolean exact = published != null && Arrays.equals(
                    published.stateImage, preparedImage)
                    && sameUuid(published.receiverId, tile.getReceiverId());
            // Continuing when the update was accepted or byte-identical lets an unchanged image
            // count as success, but a snapshot that was accepted yet reads back differently still
            // falls through to the rollback below.
            if (!accepted && !exact) return false;
            // The reconciliation marks are cleared before persisting and are re-added only through
            // markPreparedDomainStateCommitted, so a rollback leaves this facility unreconciled.
            INDEX_RECONCILED_THIS_PROCESS.remove(expected.getFacilityId());
            INDEX_RECONCILIATION_FAILURES_AUDITED.remove(expected.getFacilityId());
            // Only an exact read-back is persisted; any other outcome restores the prior entry, so
            // the index never keeps an image that was not durably stored.
            if (exact && persistFacilityIndexState(
                    world, data, expected.getFacilityId(), published, null, stage)) {
                return true;
            }
            // Rollback writes back both the prior image and the prior receiver id, then marks the
            // world data dirty.
            data.updateSnapshot(expected.getFacilityId(), prior.stateImage, prior.receiverId);
            data.func_76185_a();
            return false;
        } catch (IOException | RuntimeException exception) {
            data.updateSnapshot(expected.getFacilityId(), prior.stateImage, prior.receiverId);
            data.func_76185_a();
            return false;
        }
    }

    /**
     * Records that the tile's state has been persisted to the index.
     */
    private static void markPreparedDomainStateCommitted(MiningFacilityTileEntity tile) {
        // Clearing the audited mark lets a later reconciliation failure for this facility be
        // audited again.
        if (tile == null || tile.getFacilityId() == null) return;
        tile.markIndexSnapshotPersisted();
        INDEX_RECONCILED_THIS_PROCESS.add(tile.getFacilityId());
        INDEX_RECONCILIATION_FAILURES_AUDITED.remove(tile.getFacilityId());
    }

    private static final class StructureRemovalResult {
        /** A complete structural scan or removal finished without leaving the footprint occupied. */
        private final boolean complete;

        /** A block change was made; the persisted cleanup entry is then not completed locally. */
        private final boolean mutated;

        private StructureRemovalResult(boolean complete, boolean mutated) {
            this.complete = complete;
            this.mutated = mutated;
        }

        private static StructureRemovalResult complete(boolean mutated) {
            return new StructureRemovalResult(true, mutated);
        }
    }

    /**
     * Non-ore actions always report success, even if the index write fails. Ore transfers report
     * the write result, and their outer scope's workload is set to the encoded size.
     */
    private static boolean persistIndexSnapshotForAction(
            ServerWorld world,
            MiningFacilityTileEntity tile,
            MiningFacilityNetwork.FacilityAction action
    ) {
        if (!isOreTransferAction(action)) {
            persistIndexSnapshot(world, tile);
            return true;
        }

        try (IceeServerDiagnostics.Scope snapshot = IceeServerDiagnostics.begin(
                oreTransferOperation(action, OreTransferPhase.INDEX_SNAPSHOT),
                0L,
                "encoded_state_bytes")) {
            return persistIndexSnapshot(world, tile, snapshot, action);
        }
    }

    /**
     * Returns false for a null world or tile, or for an uninitialized tile. For an ore transfer it
     * returns the index update result; otherwise that result is ignored and true is returned.
     * Encoding failures are rethrown unchecked.
     */
    private static boolean persistIndexSnapshot(
            ServerWorld world,
            MiningFacilityTileEntity tile,
            @Nullable IceeServerDiagnostics.Scope diagnosticScope,
            @Nullable MiningFacilityNetwork.FacilityAction oreTransferAction
    ) {
        if (world == null || tile == null || !tile.isInitialized()) {
            return false;
        }
        try {
            byte[] stateImage;
            if (isOreTransferAction(oreTransferAction)) {
                try (IceeServerDiagnostics.Scope encode = IceeServerDiagnostics.begin(
                        oreTransferOperation(oreTransferAction, OreTransferPhase.STATE_ENCODING),
                        0L,
                        "encoded_state_bytes")) {
                    stateImage = MiningFacilityStateCodec.encode(tile.state());
                    encode.workload(stateImage.length);
                }
            } else {
                stateImage = MiningFacilityStateCodec.encode(tile.state());
            }
            if (diagnosticScope != null) {
                diagnosticScope.workload(stateImage.length);
            }
            if (isOreTransferAction(oreTransferAction)) {
                try (IceeServerDiagnostics.Scope update = IceeServerDiagnostics.begin(
                        oreTransferOperation(oreTransferAction, OreTransferPhase.INDEX_UPDATE),
                        stateImage.length,
                        "encoded_state_bytes")) {
                    return updateIndexSnapshot(world, tile, stateImage, true);
                }
            }
            updateIndexSnapshot(world, tile, stateImage, false);
            return true;
        } catch (IOException exception) {
            throw new IllegalStateException("Could not persist mining facility state image.", exception);
        }
    }

    /**
     * Runs two passes: cleanup tombstones first, then active entries. A quarantined index is left
     * entirely untouched.
     */
    private static void reconcileIndex(ServerWorld world) {
        MiningFacilityWorldData data = MiningFacilityWorldData.get(world);
        if (data.isQuarantined()) {
            return;
        }
        for (MiningFacilityWorldData.FacilityIndexEntry cleanup : data.cleanupEntriesForReconciliation()) {
            // A tombstone wins over an active entry with the same id. The id's settled and audited
            // flags are cleared, and its retirement stays pending until it is written durably.
            MiningFacilityWorldData.FacilityIndexEntry duplicateActive = data.remove(cleanup.facilityId);
            if (duplicateActive != null) {
                INDEX_RECONCILED_THIS_PROCESS.remove(cleanup.facilityId);
                INDEX_RECONCILIATION_FAILURES_AUDITED.remove(cleanup.facilityId);
                CLEANUP_INDEX_PERSISTENCE_PENDING.add(cleanup.facilityId);
                auditFacility(world, StructureLifecycleAudit.Event.RECOVERY_RETIREMENT,
                        "cleanup_tombstone_won_over_active_index", duplicateActive, null, false, true,
                        "cleanupId=" + cleanup.facilityId);
            }
            // Pending status survives failed writes, so a failed write is retried on a later pass.
            // Each step that fails skips the block removal below, so no blocks change before the
            // index and stormsteel retirement are durable.
            if (CLEANUP_INDEX_PERSISTENCE_PENDING.contains(cleanup.facilityId)) {
                if (!persistFacilityIndexState(world, data, cleanup.facilityId,
                        null, cleanup, "cleanup_tombstone_active_retired")) {
                    continue;
                }
                CLEANUP_INDEX_PERSISTENCE_PENDING.remove(cleanup.facilityId);
            }
            // The stormsteel retirement is written at most once per id per process. If the
            // stormsteel data is quarantined, the structure is left in place.
            if (!STORMSTEEL_CLEANUP_PERSISTED_THIS_PROCESS.contains(cleanup.facilityId)) {
                StormsteelFacilityWorldData stormsteel = StormsteelFacilityWorldData.get(world);
                if (stormsteel.isQuarantined()) {
                    continue;
                }
                stormsteel.remove(cleanup.facilityId);
                if (!persistStormsteelFacilityAbsence(
                        world,
                        stormsteel,
                        cleanup.facilityId,
                        "cleanup_stormsteel_retired")) {
                    continue;
                }
                STORMSTEEL_CLEANUP_PERSISTED_THIS_PROCESS.add(cleanup.facilityId);
            }
            StructureRemovalResult removal = removeStructure(world, cleanup);
            // The mutation is recorded even when removal is incomplete, so a later complete pass
            // still keeps the tombstone.
            if (removal.mutated) {
                data.markCleanupMutatedLocally(cleanup.facilityId);
            }
            if (!removal.complete) {
                continue;
            }
            if (removal.mutated || data.wasCleanupQueuedLocally(cleanup.facilityId)
                    || data.wasCleanupMutatedLocally(cleanup.facilityId)) {
                // Local block changes are not yet verified on disk; keep the tombstone
                // so that a later restart verifies the footprint's absence.
                data.markCleanupAppliedLocally(cleanup.facilityId);
                auditFacility(world, StructureLifecycleAudit.Event.CLEANUP_DEFERRED,
                        "cleanup_applied_tombstone_retained", cleanup, null, false, true,
                        "globalChunkFlush=false restartVerification=true");
            } else {
                // The tombstone is dropped only when no block was ever changed locally, meaning
                // the footprint was already absent.
                data.completeCleanup(cleanup.facilityId);
                if (!persistFacilityIndexState(
                        world,
                        data,
                        cleanup.facilityId,
                        null,
                        null,
                        "cleanup_tombstone_completed")) {
                    // Do not forget the tombstone after a failed durable write; queue it again.
                    data.queueCleanup(cleanup);
                    continue;
                }
                // The stormsteel flag is cleared only after completion. If the id is queued again,
                // its stormsteel retirement is written again.
                STORMSTEEL_CLEANUP_PERSISTED_THIS_PROCESS.remove(cleanup.facilityId);
                auditFacility(world, StructureLifecycleAudit.Event.CLEANUP_COMPLETED,
                        "persisted_footprint_verified_absent", cleanup, null, false, false,
                        "globalChunkFlush=false localMutation=false");
            }
        }
        for (MiningFacilityWorldData.FacilityIndexEntry entry : data.entries()) {
            if (!world.func_175667_e(entry.rootPos)) {
                continue;
            }
            MiningFacilityTileEntity existing = resolveTile(world, entry.facilityId, entry.rootPos);
            if (existing != null) {
                // Skipping settled ids avoids re-encoding on every pass. An id that already has an
                // audited failure is skipped even with a snapshot pending, so its failure is not
                // retried or audited again.
                boolean settled = INDEX_RECONCILED_THIS_PROCESS.contains(entry.facilityId);
                boolean unresolvedFailure = INDEX_RECONCILIATION_FAILURES_AUDITED.contains(entry.facilityId);
                if (settled && (!existing.isIndexSnapshotPending() || unresolvedFailure)) {
                    continue;
                }
                reconcileIdentityMatchingRoot(world, data, entry, existing);
                continue;
            }

            MiningFacilityDomainState recovered = null;
            MiningFacilityResource resource = null;
            Throwable recoveryFailure = null;
            try {
                // An empty state image counts as unrecoverable, and the facility is retired
                // without loot.
                recovered = entry.stateImage.length == 0 ? null : MiningFacilityStateCodec.decode(entry.stateImage);
            } catch (IOException | RuntimeException exception) {
                recoveryFailure = exception;
            }
            try {
                resource = MiningFacilityResource.fromSerializedName(entry.resourceId);
            } catch (IllegalArgumentException exception) {
                // A decode failure takes precedence over a resource-name failure as the recorded
                // cause.
                if (recoveryFailure == null) {
                    recoveryFailure = exception;
                }
            }
            // The decoded state must match the entry's id, resource and owner; otherwise the
            // facility is removed without loot.
            if (recovered == null || resource == null
                    || !entry.facilityId.equals(recovered.getFacilityId())
                    || recovered.getResource() != resource
                    || !entry.ownerId.equals(recovered.getOwnerVillageId())) {
                String recoveryDetail = "stateImageBytes=" + entry.stateImage.length
                        + " stateImageEmpty=" + (entry.stateImage.length == 0)
                        + " recovered=" + (recovered != null)
                        + " resourceDecoded=" + (resource != null)
                        + " idMatches=" + (recovered != null && entry.facilityId.equals(recovered.getFacilityId()))
                        + " resourceMatches=" + (recovered != null && resource != null && recovered.getResource() == resource)
                        + " ownerMatches=" + (recovered != null && entry.ownerId.equals(recovered.getOwnerVillageId()))
                        + " rootState=" + world.func_180495_p(entry.rootPos)
                        + " rootTile=" + (world.func_175625_s(entry.rootPos) == null
                                ? "null" : world.func_175625_s(entry.rootPos).getClass().getName());
                if (recoveryFailure == null) {
                    auditFacility(world, StructureLifecycleAudit.Event.RECOVERY_RETIREMENT,
                            "invalid_or_missing_recovery_identity", entry, null, true, false,
                            recoveryDetail);
                } else {
                    StructureLifecycleAudit.recordFailure(world, StructureLifecycleAudit.Event.RECOVERY_RETIREMENT,
                            "recovery_decode_failed", "mining_facility",
                            entry.facilityId, entry.resourceId, entry.ownerId, entry.rootPos, entry.facing,
                            true, false, recoveryDetail, recoveryFailure);
                }
                removeFacilityWithoutLoot(world, entry);
                continue;
            }
            TileEntity tile = world.func_175625_s(entry.rootPos);
            // A quarantined tile is left alone and retried on a later pass.
            if (tile instanceof MiningFacilityTileEntity && ((MiningFacilityTileEntity) tile).isQuarantined()) {
                continue;
            }
            if (tile instanceof MiningFacilityTileEntity
                    && ((MiningFacilityTileEntity) tile).isInitialized()
                    && entry.facilityId.equals(((MiningFacilityTileEntity) tile).getFacilityId())) {
                reconcileOwnerAssignmentCrashSplit(
                        world, data, entry, (MiningFacilityTileEntity) tile, recovered);
                continue;
            }
            // An uninitialized tile at the root adopts the recovered state rather than having the
            // structure placed again.
            if (tile instanceof MiningFacilityTileEntity && !((MiningFacilityTileEntity) tile).isInitialized()) {
                ((MiningFacilityTileEntity) tile).initialize(recovered, entry.facing);
                reconcileStructure(world, (MiningFacilityTileEntity) tile);
                ensureReceiver(world, (MiningFacilityTileEntity) tile);
                continue;
            }
            // If the footprint check or placement fails, the entry is kept and retried on a later
            // pass.
            if (!isRecoverableFootprint(world, resource, entry)
                    || !placeStructure(world, resource, entry.rootPos, entry.facing, recovered)) {
                continue;
            }
            // The tile is looked up again because placement may have replaced the one read above.
            tile = world.func_175625_s(entry.rootPos);
            if (tile instanceof MiningFacilityTileEntity) {
                ensureReceiver(world, (MiningFacilityTileEntity) tile);
                persistIndexSnapshot(world, (MiningFacilityTileEntity) tile);
            }
        }
    }

    /**
     * Reconciles an index entry with an initialized tile at the root that carries the same
     * facility id. Quarantined or uninitialized tiles are ignored.
     */
    private static void reconcileIdentityMatchingRoot(
            ServerWorld world,
            MiningFacilityWorldData data,
            MiningFacilityWorldData.FacilityIndexEntry entry,
            MiningFacilityTileEntity tile
    ) {
        if (world == null || data == null || entry == null || tile == null
                || !tile.isInitialized() || tile.isQuarantined()) {
            return;
        }
        // With no stored image, the live state becomes the index snapshot.
        if (entry.stateImage.length == 0) {
            INDEX_RECONCILIATION_FAILURES_AUDITED.remove(entry.facilityId);
            persistIndexSnapshot(world, tile);
            return;
        }

        MiningFacilityDomainState indexedState;
        byte[] indexedImage;
        byte[] liveImage;
        try {
            indexedState = MiningFacilityStateCodec.decode(entry.stateImage);
            // Identity mismatches are audited and nothing is changed.
            if (!entry.facilityId.equals(indexedState.getFacilityId())
                    || !entry.resourceId.equals(indexedState.getResource().getSerializedName())
                    || !entry.ownerId.equals(indexedState.getOwnerVillageId())) {
                auditIndexReconciliationFailure(world, entry,
                        "identity_matching_root_invalid_index_identity",
                        "indexedRevision=" + indexedState.getRevision(), null);
                return;
            }
            // The indexed state is re-encoded so both images are compared in the same encoding,
            // not as raw stored bytes.
            indexedImage = MiningFacilityStateCodec.encode(indexedState);
            liveImage = MiningFacilityStateCodec.encode(tile.state());
        } catch (IOException | RuntimeException exception) {
            auditIndexReconciliationFailure(world, entry, "identity_matching_root_state_decode_failed",
                    "stateImageBytes=" + entry.stateImage.length, exception);
            return;
        }

        // The newer revision wins; equal revisions with different images may only differ in passive cursors.
        MiningFacilityDomainState liveState = tile.state();
        IndexSnapshotAuthority authority = chooseIndexSnapshotAuthority(
                liveState.getRevision(), liveImage,
                indexedState.getRevision(), indexedImage);
        switch (authority) {
            case INDEX_NEWER: {
                try {
                    // A false return leaves both the tile and the index unchanged, and no failure
                    // is audited.
                    if (!tile.commitDomainState(liveState, indexedState)) {
                        return;
                    }
                } catch (IllegalArgumentException | IllegalStateException exception) {
                    auditIndexReconciliationFailure(world, entry,
                            "identity_matching_root_newer_index_rejected",
                            "liveRevision=" + liveState.getRevision()
                            + " indexedRevision=" + indexedState.getRevision(), exception);
                    return;
                }
                INDEX_RECONCILIATION_FAILURES_AUDITED.remove(entry.facilityId);
                // After adopting the indexed state, the tile refreshes its revision, sessions,
                // structure and receiver, and then writes the snapshot back.
                tile.advanceManagementRevision();
                tile.invalidateInteractionSessions();
                tile.markStateChanged(true);
                reconcileStructure(world, tile);
                ensureReceiver(world, tile);
                persistIndexSnapshot(world, tile);
                return;
            }
            case LIVE_NEWER: {
                INDEX_RECONCILIATION_FAILURES_AUDITED.remove(entry.facilityId);
                // The live state overwrites the stale snapshot.
                persistIndexSnapshot(world, tile);
                return;
            }
            case IDENTICAL: {
                INDEX_RECONCILIATION_FAILURES_AUDITED.remove(entry.facilityId);
                // Only an identical match marks the id as settled.
                INDEX_RECONCILED_THIS_PROCESS.add(entry.facilityId);
                if (tile.isIndexSnapshotPending()) {
                    persistIndexSnapshot(world, tile);
                }
                return;
            }
            case DIVERGENT:
                MiningFacilityDomainState merged = mergePassiveCursorOnlyDivergence(
                        liveState, indexedState);
                if (merged != null) {
                    // The merged state is persisted before the tile commits it, so a failed write
                    // leaves the tile unchanged.
                    if (persistPreparedDomainState(world, data, tile, liveState, merged,
                            "passive_cursor_reconciliation")
                            && tile.commitDomainState(liveState, merged)) {
                        markPreparedDomainStateCommitted(tile);
                        tile.markStateChanged(false);
                    }
                    return;
                }
                // An unmergeable divergence falls through to the audit below.
                break;
            default:
                break;
        }

        auditIndexReconciliationFailure(world, entry, "identity_matching_root_equal_revision_divergence",
                "revision=" + liveState.getRevision()
                + " liveBytes=" + liveImage.length
                + " indexedBytes=" + indexedImage.length, null);
    }

    /**
     * Merges two states with equal revisions that differ only in raid and production clocks. It
     * returns null if anything else differs, if the revisions differ, or if any step throws. For
     * example, live (paused 0, tick 120) and index (paused 40, tick 100) merge to paused 0 with
     * the clock rebased to 120. Equal pauses of 40 are kept only when both production ticks are
     * equal. The raid tick is the maximum of the two.
     */
    @Nullable
    static MiningFacilityDomainState mergePassiveCursorOnlyDivergence(
            MiningFacilityDomainState liveState,
            MiningFacilityDomainState indexedState
    ) {
        if (liveState == null || indexedState == null
                || liveState.getRevision() != indexedState.getRevision()) {
            return null;
        }
        try {
            MiningFacilityDomainState normalizedLive = liveState.copy();
            MiningFacilityDomainState normalizedIndex = indexedState.copy();
            // Both clocks are zeroed on copies so that the comparison ignores them.
            normalizedLive.getRaidState().setLastProcessedGameTick(0L);
            normalizedIndex.getRaidState().setLastProcessedGameTick(0L);
            normalizedLive.getProductionState().rebaseProcessingClock(0L);
            normalizedIndex.getProductionState().rebaseProcessingClock(0L);
            if (!Arrays.equals(
                    MiningFacilityStateCodec.encode(normalizedLive),
                    MiningFacilityStateCodec.encode(normalizedIndex))) {
                return null;
            }
            MiningFacilityProductionState liveProduction = liveState.getProductionState();
            MiningFacilityProductionState indexedProduction = indexedState.getProductionState();
            long liveProductionTick = liveProduction.getLastProcessedGameTick();
            long indexedProductionTick = indexedProduction.getLastProcessedGameTick();
            long livePaused = liveProduction.getPendingRaidPausedTicks();
            long indexedPaused = indexedProduction.getPendingRaidPausedTicks();
            long mergedPaused;
            if (livePaused == indexedPaused) {
                mergedPaused = livePaused;
                if (mergedPaused > 0L && liveProductionTick != indexedProductionTick) {
                    return null;
                }
            } else if (livePaused == 0L && indexedPaused > 0L
                    && liveProductionTick >= indexedProductionTick) {
                mergedPaused = 0L;
            } else if (indexedPaused == 0L && livePaused > 0L
                    && indexedProductionTick >= liveProductionTick) {
                mergedPaused = 0L;
            } else {
                return null;
            }
            MiningFacilityDomainState merged = liveState.copy();
            long mergedProductionTick = Math.max(liveProductionTick, indexedProductionTick);
            // With no pending pause the clock is rebased; with a pause, only the last processed
            // tick is moved.
            if (mergedPaused == 0L) {
                merged.getProductionState().rebaseProcessingClock(mergedProductionTick);
            } else {
                merged.getProductionState().setLastProcessedGameTick(mergedProductionTick);
            }
            merged.getRaidState().setLastProcessedGameTick(Math.max(
                    liveState.getRaidState().getLastProcessedGameTick(),
                    indexedState.getRaidState().getLastProcessedGameTick()));
            merged.validate();
            return merged;
        } catch (IOException | RuntimeException exception) {
            return null;
        }
    }

    static IndexSnapshotAuthority chooseIndexSnapshotAuthority(
            long liveRevision,
            byte[] liveImage,
            long indexedRevision,
            byte[] indexedImage
    ) {
        if (indexedRevision > liveRevision) {
            return IndexSnapshotAuthority.INDEX_NEWER;
        }
        if (liveRevision > indexedRevision) {
            return IndexSnapshotAuthority.LIVE_NEWER;
        }
        return Arrays.equals(liveImage, indexedImage)
                ? IndexSnapshotAuthority.IDENTICAL : IndexSnapshotAuthority.DIVERGENT;
    }

    private static void auditIndexReconciliationFailure(
            ServerWorld world,
            MiningFacilityWorldData.FacilityIndexEntry entry,
            String reason,
            String detail,
            @Nullable Throwable failure
    ) {
        // Each failure is audited once per id. Marking the id settled keeps the main pass from
        // retrying it until some success clears the flag.
        if (entry == null || !INDEX_RECONCILIATION_FAILURES_AUDITED.add(entry.facilityId)) {
            return;
        }
        INDEX_RECONCILED_THIS_PROCESS.add(entry.facilityId);
        if (failure == null) {
            auditFacility(world, StructureLifecycleAudit.Event.HIDDEN, reason,
                    entry, null, true, false, detail);
        } else {
            StructureLifecycleAudit.recordFailure(world, StructureLifecycleAudit.Event.HIDDEN,
                    reason, "mining_facility", entry.facilityId,
                    entry.resourceId, entry.ownerId, entry.rootPos, entry.facing, true, false,
                    detail, failure);
        }
    }

	/**
	 * Repairs an owner reassignment that reached only one of the tile and the
	 * index: the side with the higher revision wins. If the index cannot be
	 * written forward, the previous entry is restored.
	 */
	private static void reconcileOwnerAssignmentCrashSplit(ServerWorld world,
		MiningFacilityWorldData data,
		MiningFacilityWorldData.FacilityIndexEntry entry,
		MiningFacilityTileEntity tile,
		MiningFacilityDomainState indexedState) {
		// Quarantined or uninitialized tiles, and tiles whose facing or resource differ from the
		// entry, are never reconciled.
		if (world == null || data == null || entry == null || tile == null
			|| indexedState == null || !tile.isInitialized() || tile.isQuarantined()
			|| tile.getResource() == null || tile.getFacing() != entry.facing
			|| !entry.resourceId.equals(tile.getResource().getSerializedName())) {
			return;
		}
		MiningFacilityDomainState liveState = tile.state();
		// Reconciliation applies only when every identity field except the owner agrees and the
		// owners differ. A differing placer, tier or tier epoch is not an owner split and is left
		// alone.
		if (!entry.facilityId.equals(liveState.getFacilityId())
			|| liveState.getResource() != indexedState.getResource()
			|| !liveState.getPlacerId().equals(indexedState.getPlacerId())
			|| liveState.getTier() != indexedState.getTier()
			|| liveState.getTierEpoch() != indexedState.getTierEpoch()
			|| liveState.getOwnerVillageId().equals(indexedState.getOwnerVillageId())) {
			return;
		}

		if (indexedState.getRevision() > liveState.getRevision()) {
			// The index is ahead of the tile: apply the indexed owner to the tile.
			if (!tile.commitOwnerReassignment(liveState, indexedState)) {
				return;
			}
			tile.advanceManagementRevision();
			tile.invalidateInteractionSessions();
			tile.markStateChanged(true);
			reconcileStructure(world, tile);
			ensureReceiver(world, tile);
			persistIndexSnapshot(world, tile);
			return;
		}

		// Equal revisions give neither side the win, so the split is left as it is.
		if (liveState.getRevision() <= indexedState.getRevision()) {
			return;
		}
		byte[] liveImage;
		try {
			// An encoding failure returns before the index is touched.
			liveImage = MiningFacilityStateCodec.encode(liveState);
		} catch (IOException | RuntimeException exception) {
			return;
		}
		if (!data.reassignOwner(entry.facilityId, entry.ownerId, liveState.getOwnerVillageId(), liveImage)) {
			return;
		}
		MiningFacilityWorldData.FacilityIndexEntry recoveredEntry = data.get(entry.facilityId);
		if (recoveredEntry == null || !persistFacilityIndexState(world, data, entry.facilityId, recoveredEntry, null,
			"assignment_crash_split_recovered")) {
			// The rollback passes the owners in reverse order together with the entry's original
			// state image.
			boolean rolledBack = data.reassignOwner(entry.facilityId, liveState.getOwnerVillageId(), entry.ownerId,
				entry.stateImage);
			MiningFacilityWorldData.FacilityIndexEntry restoredEntry = data.get(entry.facilityId);
			if (!rolledBack || restoredEntry == null || !persistFacilityIndexState(world, data, entry.facilityId,
				restoredEntry, null, "assignment_crash_split_rollback")) {
				// Both the forward write and the rollback failed, so the durable index may
				// disagree with memory. The unchecked exception stops the caller instead of
				// carrying on.
				throw new IllegalStateException("Mining facility assignment recovery could not restore its durable index.");
			}
			return;
		}
		// Advancing the revision makes sessions opened before the reassignment stale.
		tile.advanceManagementRevision();
		tile.invalidateInteractionSessions();
		tile.markStateChanged(true);
		reconcileStructure(world, tile);
		ensureReceiver(world, tile);
		persistIndexSnapshot(world, tile);
	}

	/**
	 * A footprint is recoverable only when every position is loaded, is not
	 * claimed by another facility, and holds facility blocks, air or
	 * replaceable material.
	 */
	private static boolean isRecoverableFootprint(ServerWorld world,
		MiningFacilityResource resource,
		MiningFacilityWorldData.FacilityIndexEntry entry) {
		MiningFacilityWorldData data = MiningFacilityWorldData.get(world);
		for (BlockPos pos : MiningFacilityFootprint.occupied(resource, entry.rootPos, entry.facing)) {
			if (!world.func_175667_e(pos) || data.findOtherAt(entry.facilityId, pos) != null) {
				return false;
			}
			BlockState state = world.func_180495_p(pos);
			// Blocks that already belong to a facility count as recoverable.
			if (state.func_177230_c() == MiningFacilityContent.FACILITY_PART_BLOCK
				|| MiningFacilityContent.resourceOf(state.func_177230_c()) != null) {
				continue;
			}
			if (!state.isAir(world, pos) && !state.func_185904_a().func_76222_j()) {
				return false;
			}
		}
		return true;
	}

	private static void auditFacility(ServerWorld world,
		StructureLifecycleAudit.Event event,
		String reason,
		MiningFacilityWorldData.FacilityIndexEntry entry,
		@Nullable ServerPlayerEntity actor,
		@Nullable Boolean activeIndex,
		@Nullable Boolean cleanupQueued,
		@Nullable String detail) {
		// A null entry writes no audit record.
		if (entry == null) {
			return;
		}
		StructureLifecycleAudit.record(world, event, reason, "mining_facility",
			entry.facilityId, entry.resourceId, entry.ownerId, entry.rootPos, entry.facing,
			actor, activeIndex, cleanupQueued, detail);
	}

	private static FacilityRemovalResult removeFacilityWithoutLoot(ServerWorld world,
		MiningFacilityWorldData.FacilityIndexEntry entry) {
		if (world == null || entry == null) {
			return FacilityRemovalResult.REJECTED;
		}
		MiningFacilityWorldData data = MiningFacilityWorldData.get(world);
		// Either store being quarantined rejects the removal before anything is mutated.
		if (data.isQuarantined()) {
			return FacilityRemovalResult.REJECTED;
		}
		StormsteelFacilityWorldData stormsteel = StormsteelFacilityWorldData.get(world);
		if (stormsteel.isQuarantined()) {
			return FacilityRemovalResult.REJECTED;
		}
		MiningFacilityWorldData.FacilityIndexEntry removed = data.remove(entry.facilityId);
		// An id that is no longer active is rejected, so a second removal of the same facility is
		// a no-op.
		if (removed == null) {
			return FacilityRemovalResult.REJECTED;
		}

		// Retire the active entry and persist its cleanup tombstone; if that
		// cannot be persisted, the active entry is restored.
		data.queueCleanup(removed);
		if (!persistFacilityIndexState(world, data, removed.facilityId, null, removed,
			"facility_removal_tombstone_prepared")) {
			// The queued tombstone is dropped before the entry is registered again, so the
			// facility is not both active and queued.
			data.completeCleanup(removed.facilityId);
			if (!data.register(removed)) {
				throw new IllegalStateException("Mining facility removal could not restore its active index.");
			}
			MiningFacilityWorldData.FacilityIndexEntry restored = data.get(removed.facilityId);
			if (restored == null || !persistFacilityIndexState(world, data, removed.facilityId, restored,
				null, "facility_removal_tombstone_rollback")) {
				throw new IllegalStateException("Mining facility removal rollback did not reach its durable index.");
			}
			// The rollback reached disk, so the caller sees the removal as not having happened.
			return FacilityRemovalResult.REJECTED;
		}
		auditFacility(world, StructureLifecycleAudit.Event.REMOVAL_QUEUED,
			"active_index_retired_and_tombstoned", removed, null, Boolean.FALSE, Boolean.TRUE,
			"stateImageBytes=" + removed.stateImage.length);
		// In-memory state is dropped only after the tombstone is durable. A failed tombstone write
		// leaves sessions and alerts in place.
		retireCommittedFacilityRuntime(removed.facilityId);

		// Once the tombstone is durable, the standalone Stormsteel state is retired as well.
		stormsteel.remove(removed.facilityId);
		if (!persistStormsteelFacilityAbsence(world, stormsteel, removed.facilityId,
			"facility_removal_stormsteel_retired")) {
			// The removal stands, but structure cleanup is not attempted here and the id is not
			// marked as persisted for this process.
			return FacilityRemovalResult.COMMITTED_PERSISTENCE_DEFERRED;
		}
		// Recorded only after the Stormsteel absence reached disk.
		STORMSTEEL_CLEANUP_PERSISTED_THIS_PROCESS.add(removed.facilityId);
		StructureRemovalResult cleanup = removeStructure(world, removed);
		// A partial cleanup that changed blocks is still recorded as mutated.
		if (cleanup.mutated) {
			data.markCleanupMutatedLocally(removed.facilityId);
		}
		if (cleanup.complete) {
			// The loaded footprint is cleared; the tombstone is kept for
			// verification after a restart.
			data.markCleanupAppliedLocally(removed.facilityId);
			auditFacility(world, StructureLifecycleAudit.Event.CLEANUP_DEFERRED,
				"loaded_footprint_removed_tombstone_retained", removed, null, Boolean.FALSE,
				Boolean.TRUE, "globalChunkFlush=false restartVerification=true worldMutated="
					+ cleanup.mutated);
		} else {
			auditFacility(world, StructureLifecycleAudit.Event.CLEANUP_DEFERRED,
				"footprint_chunk_unloaded", removed, null, Boolean.FALSE, Boolean.TRUE,
				"cleanupWillReplay=true");
		}
		return FacilityRemovalResult.COMMITTED;
	}

	/**
	 * Drops every in-memory alert, reconciliation mark and session that still
	 * refers to a removed facility.
	 */
	private static void retireCommittedFacilityRuntime(UUID facilityId) {
		if (facilityId == null) {
			return;
		}
		OPERATIONAL_ALERTS.remove(facilityId);
		INDEX_RECONCILED_THIS_PROCESS.remove(facilityId);
		INDEX_RECONCILIATION_FAILURES_AUDITED.remove(facilityId);
		// Half-health alert keys are prefixed with the facility id and a colon, for example
		// "<id>:<suffix>".
		HALF_HEALTH_ALERTS.removeIf(value -> value.startsWith(facilityId + ":"));
		Iterator<Map.Entry<UUID, InteractionSession>> interactions = SESSIONS.entrySet().iterator();
		while (interactions.hasNext()) {
			InteractionSession session = interactions.next().getValue();
			if (!facilityId.equals(session.facilityId)) {
				continue;
			}
			// The hostile index is updated before the session is dropped, so its per-facility
			// count stays consistent.
			unindexHostileSession(session);
			interactions.remove();
		}
		// Any count left after per-session unindexing is cleared outright.
		HOSTILE_SESSION_COUNTS.remove(facilityId);
		MANAGEMENT_SESSIONS.entrySet().removeIf(value -> value.getValue().facilityId.equals(facilityId));
		CreativeStructureRemovalService.invalidateStructure(facilityId);
	}

	/**
	 * Clears the loaded facility blocks and damage receivers of a removed
	 * entry, skipping positions that another facility still claims. The result
	 * is incomplete when part of the footprint is not loaded.
	 */
	private static StructureRemovalResult removeStructure(ServerWorld world,
		MiningFacilityWorldData.FacilityIndexEntry entry) {
		MiningFacilityResource resource;
		try {
			resource = MiningFacilityResource.fromSerializedName(entry.resourceId);
		} catch (IllegalArgumentException exception) {
			// An unknown resource leaves no footprint to clear.
			return StructureRemovalResult.complete(false);
		}
		boolean complete = true;
		boolean mutated = false;
		MiningFacilityWorldData data = MiningFacilityWorldData.get(world);
		// Cleanup includes legacy positions, which the recoverability check does not.
		List<BlockPos> occupied = MiningFacilityFootprint.occupiedIncludingLegacy(
			resource, entry.rootPos, entry.facing);
		// Positions still claimed by another facility are left untouched.
		Set<BlockPos> protectedPositions = protectedCleanupPositions(
			data, entry.facilityId, occupied);
		// The flag is held only while blocks and receivers are changed. The finally block removes
		// it, so this thread reads the initial FALSE again even if a change throws.
		STRUCTURE_MUTATION.set(Boolean.TRUE);
		try {
			for (BlockPos pos : occupied) {
				if (!world.func_175667_e(pos)) {
					complete = false;
					continue;
				}
				BlockState state = world.func_180495_p(pos);
				// Only facility blocks are replaced. Other blocks inside the footprint stay.
				if ((MiningFacilityContent.resourceOf(state.func_177230_c()) != null
					|| state.func_177230_c() == MiningFacilityContent.FACILITY_PART_BLOCK)
					&& !protectedPositions.contains(pos)) {
					mutated |= world.func_180501_a(pos, Blocks.field_150350_a.func_176223_P(), STRUCTURE_BLOCK_UPDATE_FLAGS);
				}
			}
			Entity expectedReceiver = null;
			if (entry.receiverId != null) {
				// The indexed receiver is discarded first. The bounds search then catches any
				// other receiver tagged with this facility id.
				expectedReceiver = world.func_217461_a(entry.receiverId);
				if (expectedReceiver != null) {
					expectedReceiver.func_70106_y();
					mutated = true;
				}
			}
			for (MiningFacilityDamageReceiverEntity receiver : world.func_175647_a(
				MiningFacilityDamageReceiverEntity.class,
				MiningFacilityFootprint.interactionBounds(resource, entry.rootPos, entry.facing).func_186662_g(1.0D),
				candidate -> entry.facilityId.equals(candidate.getFacilityId()))) {
				// Skips the receiver already discarded by id.
				if (receiver != expectedReceiver) {
					receiver.func_70106_y();
					mutated = true;
				}
			}
			return new StructureRemovalResult(complete, mutated);
		} finally {
			STRUCTURE_MUTATION.remove();
		}
	}

	/**
	 * Positions inside the legacy footprint of any other reservation entry are protected. Null or
	 * empty input protects nothing. The cost grows with entries times positions.
	 */
	private static Set<BlockPos> protectedCleanupPositions(MiningFacilityWorldData data,
		UUID excludedFacilityId,
		Collection<BlockPos> removalPositions) {
		if (data == null || excludedFacilityId == null || removalPositions == null
			|| removalPositions.isEmpty()) {
			return Collections.emptySet();
		}
		Set<BlockPos> protectedPositions = new HashSet<>();
		for (MiningFacilityWorldData.FacilityIndexEntry candidate : data.reservationEntries()) {
			if (excludedFacilityId.equals(candidate.facilityId)) {
				continue;
			}
			for (BlockPos pos : removalPositions) {
				if (MiningFacilityFootprint.legacyContains(
					candidate.resourceId, candidate.rootPos, candidate.facing, pos)) {
					protectedPositions.add(pos);
				}
			}
		}
		return protectedPositions;
	}

	@Nullable
	private static MiningFacilityTileEntity resolveTile(ServerWorld world, UUID facilityId, BlockPos root) {
		if (world == null || facilityId == null || root == null || !world.func_175667_e(root)) {
			return null;
		}
		MiningFacilityWorldData tileDataGuard = MiningFacilityWorldData.get(world);
		if (tileDataGuard.isQuarantined()) {
			return null;
		}
		TileEntity tile = world.func_175625_s(root);
		if (!(tile instanceof MiningFacilityTileEntity)) {
			return null;
		}
		MiningFacilityTileEntity facility = (MiningFacilityTileEntity) tile;
		// A tile is resolved only if it is initialized, not quarantined, carries the requested id
		// and matches the active index identity.
		if (facility.isQuarantined() || !facility.isInitialized() || !facilityId.equals(facility.getFacilityId())) {
			return null;
		}
		return indexMatchesTile(MiningFacilityWorldData.get(world), facility) ? facility : null;
	}

	private static boolean indexMatchesTile(MiningFacilityWorldData data, MiningFacilityTileEntity tile) {
		if (data == null || tile == null || !tile.isInitialized() || tile.getFacilityId() == null || tile.getResource() == null) {
			return false;
		}
		MiningFacilityDomainState state = tile.state();
		// The owner is part of the match, so a tile and index that disagree on owner never
		// resolve.
		return data.matchesActiveIdentity(tile.getFacilityId(), tile.func_174877_v(), tile.getFacing(), tile.getResource().getSerializedName(), state.getOwnerVillageId());
	}

	/**
	 * Two index entries match when they agree on facility id, root position,
	 * facing, resource and owner.
	 */
	private static boolean matchesFacilityIndexEntry(@Nullable MiningFacilityWorldData.FacilityIndexEntry authoritative,
		@Nullable MiningFacilityWorldData.FacilityIndexEntry claimed) {
		// Revision and state image are not compared. Entries differing only in those still match.
		return authoritative != null && claimed != null
			&& authoritative.facilityId.equals(claimed.facilityId)
			&& authoritative.rootPos.equals(claimed.rootPos)
			&& authoritative.facing == claimed.facing
			&& authoritative.resourceId.equals(claimed.resourceId)
			&& authoritative.ownerId.equals(claimed.ownerId);
	}

	/**
	 * Reach is checked against the player's bounding box first. Sight then passes on a direct look
	 * hit or on any clear sample ray.
	 */
	private static boolean validateReachAndSight(PlayerEntity player, MiningFacilityTileEntity tile) {
		if (player == null || tile == null || player.field_70170_p != tile.func_145831_w() || tile.getResource() == null || !player.func_70089_S()
			|| player.func_175149_v()) {
			return false;
		}
		if (!MiningFacilityFootprint.canInteractFrom(tile.getResource(), tile.func_174877_v(), tile.getFacing(),
			player.func_174813_aQ())) {
			return false;
		}
		Vector3d eye = player.func_174824_e(1.0F);
		return directInteractionTarget(player.field_70170_p, player, tile, eye) != null
			|| hasFacilityLineOfSight(player.field_70170_p, player, tile, eye);
	}

	/**
	 * The point where the player's look ray, within reach, enters the
	 * facility's interaction bounds, or null when no block or entity in front
	 * of it leaves that point clear.
	 */
	@Nullable
	private static Vector3d directInteractionTarget(World world, PlayerEntity player,
		MiningFacilityTileEntity tile, Vector3d eye) {
		Vector3d look = player.func_70040_Z();
		// A near-zero look vector cannot be normalized, so there is no direct target.
		if (look.func_189985_c() < 1.0E-8D) {
			return null;
		}
		AxisAlignedBB bounds = MiningFacilityFootprint.interactionBounds(
			tile.getResource(), tile.func_174877_v(), tile.getFacing());
		// The look ray extends 6.25 blocks from the eye.
		Vector3d rayEnd = eye.func_178787_e(look.func_72432_b()
			.func_186678_a(INTERACTION_RAY_REACH));
		Vector3d target = MiningFacilityInteractionTargeting.rayIntersection(bounds, eye, rayEnd);
		// A target essentially at the eye is rejected, the same threshold as
		// isClearInteractionRay.
		return target != null && target.func_72436_e(eye) >= 1.0E-4D
			&& isClearInteractionRay(world, player, tile, eye, target)
			&& !hasForegroundEntity(world, player, eye, target)
			? target : null;
	}

	private static boolean hasForegroundEntity(World world, PlayerEntity player,
		Vector3d eye, Vector3d facilityTarget) {
		Vector3d ray = facilityTarget.func_178788_d(eye);
		AxisAlignedBB search = player.func_174813_aQ().func_216361_a(ray).func_186662_g(1.0D);
		double facilityDistance = eye.func_72436_e(facilityTarget);
		for (Entity candidate : world.func_175674_a(player, search,
			entity -> !entity.func_175149_v() && entity.func_70067_L()
				&& !(entity instanceof MiningFacilityDamageReceiverEntity))) {
			// Entity boxes are grown by 0.1 so rays grazing an edge still count as blocked.
			AxisAlignedBB bounds = candidate.func_174813_aQ().func_186662_g(0.1D);
			// An eye inside an entity's box counts as blocked at distance zero.
			Vector3d intersection = bounds.func_72318_a(eye) ? eye
				: bounds.func_216365_b(eye, facilityTarget).orElse(null);
			if (intersection != null && eye.func_72436_e(intersection) <= facilityDistance) {
				return true;
			}
		}
		return false;
	}

	private static boolean hasFacilityLineOfSight(World world, PlayerEntity player,
		MiningFacilityTileEntity tile, Vector3d eye) {
		AxisAlignedBB bounds = MiningFacilityFootprint.interactionBounds(
			tile.getResource(), tile.func_174877_v(), tile.getFacing());
		Vector3d nearest = MiningFacilityFootprint.closestPoint(bounds, eye);
		if (isClearInteractionRay(world, player, tile, eye, nearest)) {
			return true;
		}
		// Fall back to the center and to points slightly inside each face.
		double inset = 0.05D;
		// The min/max pairs keep each sample inside the box. For bounds 0 to 2 on an axis they
		// give 0.05 and 1.95.
		double minX = Math.min(bounds.field_72336_d, bounds.field_72340_a + inset);
		double maxX = Math.max(bounds.field_72340_a, bounds.field_72336_d - inset);
		double minY = Math.min(bounds.field_72337_e, bounds.field_72338_b + inset);
		double maxY = Math.max(bounds.field_72338_b, bounds.field_72337_e - inset);
		double minZ = Math.min(bounds.field_72334_f, bounds.field_72339_c + inset);
		double maxZ = Math.max(bounds.field_72339_c, bounds.field_72334_f - inset);
		// The eye is clamped into the inset box so each face sample lines up with the eye on the
		// other two axes.
		double x = MathHelper.func_151237_a(eye.field_72450_a, minX, maxX);
		double y = MathHelper.func_151237_a(eye.field_72448_b, minY, maxY);
		double z = MathHelper.func_151237_a(eye.field_72449_c, minZ, maxZ);
		Vector3d center = bounds.func_189972_c();
		Vector3d[] samples = {
			center,
			new Vector3d(minX, y, z), new Vector3d(maxX, y, z),
			new Vector3d(x, y, minZ), new Vector3d(x, y, maxZ),
			new Vector3d(x, minY, z), new Vector3d(x, maxY, z)
		};
		for (Vector3d sample : samples) {
			if (isClearInteractionRay(world, player, tile, eye, sample)) {
				return true;
			}
		}
		return false;
	}

	private static boolean isClearInteractionRay(World world, PlayerEntity player,
		MiningFacilityTileEntity tile, Vector3d eye, Vector3d target) {
		// A ray of near-zero length proves no line of sight.
		if (target.func_72436_e(eye) < 1.0E-4D) {
			return false;
		}
		BlockRayTraceResult hit = world.func_217299_a(new RayTraceContext(eye, target,
			RayTraceContext.BlockMode.OUTLINE, RayTraceContext.FluidMode.NONE, player));
		// A hit on the facility's own structure still counts as a clear ray. Fluids are ignored.
		return hit.func_216346_c() == RayTraceResult.Type.MISS
			|| isFacilityStructureHit(world, tile, hit.func_216350_a());
	}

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

}
