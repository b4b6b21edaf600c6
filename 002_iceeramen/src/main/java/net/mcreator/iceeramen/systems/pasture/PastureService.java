/*
 * Runs the server side of pasture facilities: placing them, ticking each root, the
 * hold-to-interact protocol, management-screen actions, paid upgrades and defense purchases, raid
 * destruction with loot receipts, and recovery or removal of structures in the world. Static maps
 * keyed by player or pasture UUID hold interaction and management sessions, replay and rate
 * guards, pending-loot indexes and notice state; they exist only in memory and clearRuntime
 * empties them. The durable record is PastureWorldData, which holds one index entry with an
 * encoded state image per pasture, plus receipts. Paid and raid changes write a receipt, save and
 * verify it on disk, then debit or apply, so the reconcile methods can finish any interrupted step
 * later. tickServer drives sessions and bounded recovery, and tickRoot drives a single root tile.
 */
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
import java.util.ArrayList;
import java.util.List;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.server.MinecraftServer;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import javax.annotation.Nullable;
import net.minecraft.block.BlockState;
import net.minecraft.entity.Entity;
import net.minecraft.item.ItemStack;
import net.minecraft.item.Items;
import net.minecraft.nbt.ListNBT;
import net.minecraft.nbt.StringNBT;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.mcreator.iceeramen.systems.facilities.VillageFacilityDamagePolicy;
import java.io.IOException;
import net.mcreator.iceeramen.systems.integration.LuckPermsVillageIntegration;
import net.mcreator.iceeramen.config.FacilityDefenseConfig;
import net.mcreator.iceeramen.systems.facilitydefense.FacilityDefenseBossCatalog;
import java.io.File;
import net.mcreator.iceeramen.systems.facilitydefense.FacilityDefenseState;
import net.mcreator.iceeramen.systems.persistence.ServerTargetedPersistence;
import net.minecraft.nbt.CompressedStreamTools;
import java.util.LinkedHashSet;
import net.mcreator.iceeramen.systems.facilitydefense.FacilityDefenseActorControl;
import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.minecraft.entity.LivingEntity;
import net.minecraft.item.Item;
import java.util.Arrays;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.block.Blocks;
import net.minecraft.world.chunk.ChunkStatus;
import net.minecraft.world.chunk.IChunk;

/**
 * Owns pasture lifecycle, hold-to-work interactions, authoritative menu actions,
 * receiver state, pending-loot and world removal.
 */
public final class PastureService {
	/**
	 * Hold length in game ticks that separates a friendly tap from a collect. A friendly hold
	 * released at or after 40 ticks collects goods, a shorter one opens the management screen, and
	 * tickServer collects on its own once a hold reaches this length.
	 */
	public static final long FRIENDLY_COLLECT_TICKS = 40L;
	/**
	 * Length of the ray used for creative-removal targeting. It is cast from the eye along the
	 * normalized look vector, so it is a little longer than the 6-block interaction ray.
	 */
	public static final double CREATIVE_ATTACK_REACH = 6.25D;
	/**
	 * A session whose last heartbeat is more than this many ticks older than the current tick
	 * fails validation and is dropped. Clients must keep sending KEEPALIVE within this window
	 * while holding.
	 */
	public static final long INTERACTION_HEARTBEAT_TIMEOUT_TICKS = 30L;
	/**
	 * Management snapshots are only considered on ticks that divide evenly by this value.
	 * PasturePerformancePolicy then decides whether a send is actually due.
	 */
	private static final long SNAPSHOT_INTERVAL_TICKS = 20L;
	/**
	 * Funded operating time at or below this many ticks, while production is READY, counts as low
	 * wheat. The owner notice fires only on the transition into that state.
	 */
	private static final long LOW_WHEAT_WARNING_TICKS = 12_000L;
	private static final int SUPPRESS_RECURSIVE_SHAPE_UPDATES = 16;
	private static final int SUPPRESS_REDUNDANT_LIGHT_CHECK = 128;
	/**
	 * Update flag value passed when this class clears root and part blocks of a removed pasture
	 * during cleanup.
	 */
	private static final int PASTURE_STRUCTURE_UPDATE_FLAGS = 178;
	/**
	 * Per-thread marker that is set while this class edits pasture blocks itself. onRootRemoved
	 * reads it so that placement, restore, facing fixes and cleanup are not mistaken for
	 * unexpected root replacements. Every setter clears it again in a finally block.
	 */
	private static final ThreadLocal<Boolean> STRUCTURE_MUTATION = new ThreadLocal<>();

	/**
	 * Open hold interactions, at most one per player. Entries must be added and removed through
	 * putInteractionSession and removeInteractionSession so that HOSTILE_SESSION_INDEX stays
	 * consistent with this map.
	 */
	private static final Map<UUID, InteractionSession> SESSIONS = new HashMap<>();
	/**
	 * Open management screens keyed by player. One is created by a short friendly or admin
	 * release, checked on every action, and revalidated, refreshed or expired in tickServer.
	 */
	private static final Map<UUID, ManagementSession> MANAGEMENT_SESSIONS = new HashMap<>();
	/**
	 * Last accepted START or creative-removal sequence per player. acceptStartSequence uses it to
	 * require strictly consecutive numbers, which rejects replays and reordering.
	 */
	private static final Map<UUID, Integer> LAST_INTERACTION_SEQUENCE = new HashMap<>();
	/**
	 * Tick of the last accepted START or KEEPALIVE per player. acceptInteractionWork uses it to
	 * throttle how often interaction work is done.
	 */
	private static final Map<UUID, Long> LAST_INTERACTION_WORK_TICK = new HashMap<>();
	/**
	 * Records which pastures currently have at least one HOSTILE interaction session, so tickRoot
	 * and tickRaid can ask cheaply whether an idle raid needs a presence scan.
	 */
	private static final PastureHostileSessionIndex HOSTILE_SESSION_INDEX = new PastureHostileSessionIndex();
	/**
	 * In-memory list, per player, of raid receipt keys that still owe that player loot. It is
	 * rebuilt from durable receipts and the player's saved progress whenever a full delivery pass
	 * runs or the player has no entry yet.
	 */
	private static final PasturePendingLootIndex PENDING_LOOT_INDEX = new PasturePendingLootIndex();
	/**
	 * Players whose raid-loot progress changed in memory but whose save has not yet been verified
	 * on disk. Delivery keeps retrying the verified player save while a player is in this set.
	 */
	private static final Set<UUID> RAID_LOOT_PERSISTENCE_PENDING = new HashSet<>();
	/**
	 * Last operational status and low-wheat flag seen per pasture. updateOperationalNotice
	 * compares against it so owner notices fire only when the status changes.
	 */
	private static final Map<UUID, OperationalNoticeState> OPERATIONAL_NOTICES = new HashMap<>();
	/**
	 * Players who were shown a raid card, per pasture. The clearing card is later sent to all of
	 * them, even if they have since left the area.
	 */
	private static final Map<UUID, Set<UUID>> RAID_CARD_RECIPIENTS = new HashMap<>();
	/**
	 * Last recovery-failure signature per pasture. auditRecoveryDeferred uses it so an identical
	 * repeated failure is audited only once; a successful recovery removes the entry.
	 */
	private static final Map<UUID, String> RECOVERY_FAILURES = new HashMap<>();
	/**
	 * Pastures whose cleanup tombstone is known to have reached disk during this run.
	 * cleanupLoadedEntry skips re-persisting the tombstone for them.
	 */
	private static final Set<UUID> DURABLE_CLEANUP_TOMBSTONES = new HashSet<>();
	/**
	 * Name of the player persistent-data compound that marks, per receipt key, that upgrade wheat
	 * was already taken from this player. A retry of a prepared receipt that finds the mark does
	 * not charge again.
	 */
	private static final String PLAYER_UPGRADE_DEBITS_NBT = "IceeRamenPastureUpgradeDebits";
	/**
	 * Player persistent-data compound of per-receipt debit marks for guard-tier purchases.
	 * Recovery reads it, from the online player or from the saved file, to decide between debited
	 * and cancelled.
	 */
	private static final String PLAYER_GUARD_UPGRADE_DEBITS_NBT = "IceeRamenPastureGuardUpgradeDebits";
	/**
	 * Player persistent-data compound of per-receipt debit marks for boss contracts. It is handled
	 * exactly like the guard-upgrade marks.
	 */
	private static final String PLAYER_BOSS_CONTRACT_DEBITS_NBT = "IceeRamenPastureBossContractDebits";
	/**
	 * Upper bound, in characters, on the boss-options string sent in each snapshot.
	 * defenseBossOptionsWire throws rather than exceed it.
	 */
	private static final int DEFENSE_BOSS_OPTIONS_MAX_WIRE_LENGTH = 4 * 1024;
	/**
	 * Player persistent-data compound holding, per raid receipt key, the leather, wool and wheat
	 * already delivered plus a Complete flag. Delivery is cumulative against these counts.
	 */
	private static final String PLAYER_RAID_LOOT_PROGRESS_NBT = "IceeRamenPastureRaidLootProgress";
	/**
	 * Incremented each time a management session opens. The value goes into snapshots and into
	 * close-notice ids so that successive sessions can be told apart.
	 */
	private static long nextManagementGeneration;
	/**
	 * Rotating positions into the active index list and the cleanup list, used by
	 * recoverLoadedWorldData. Each cursor is replaced with the next-cursor value returned by the
	 * audit call.
	 */
	private static int activeRecoveryAuditCursor;
	private static int cleanupRecoveryAuditCursor;
	/**
	 * Chooses which list recoverLoadedWorldData tries first. It flips after every call.
	 */
	private static boolean auditCleanupNext;

	private PastureService() {
	}

	/**
	 * Places a new pasture from an item use. The owner slot is registered in the index first, then
	 * the blocks are placed and the root tile is initialized. Each later failure removes the index
	 * entry again, and the placed blocks when they exist, and audits the rollback, so a failed
	 * placement leaves no ghost entry and no half-built footprint. On success a damage receiver
	 * and the livestock are created, the state image is written into the index and one item is
	 * consumed.
	 */
	public static ActionResultType place(ItemUseContext context) {
		if (context == null)
			return ActionResultType.FAIL;
		World rawWorld = context.func_195991_k();
		PlayerEntity rawPlayer = context.func_195999_j();
		// When this world flag is set, the use is reported as SUCCESS with no work done.
		// Everything below requires a ServerWorld and a ServerPlayerEntity.
		if (rawWorld.field_72995_K)
			return ActionResultType.SUCCESS;
		if (!(rawWorld instanceof ServerWorld) || !(rawPlayer instanceof ServerPlayerEntity)) {
			return ActionResultType.FAIL;
		}
		ServerWorld world = (ServerWorld) rawWorld;
		ServerPlayerEntity player = (ServerPlayerEntity) rawPlayer;
		// Pastures may only exist in the Overworld dimension key; every entry point repeats this
		// check.
		if (!World.field_234918_g_.equals(world.func_234923_W_())) {
			reject(player, null, "Pastures can only be placed in the Overworld.");
			return ActionResultType.FAIL;
		}
		if (!MiningFacilityVillageAccess.canPlace(player)) {
			reject(player, null, "You cannot place a pasture while dead or spectating.");
			return ActionResultType.FAIL;
		}
		VillageMissionTypes.VillageId village = null;
		// A new pasture always starts under a personal owner id derived from the placer. A village
		// owner can only be set later through the administrator ASSIGN_VILLAGE action.
		String owner = PastureOwnership.forPlacer(null, player.func_110124_au());
		PastureWorldData data = PastureWorldData.get(world);
		// A quarantined data file is read-only. Mutating entry points check this before writing
		// anything.
		if (data.isQuarantined()) {
			reject(player, null, "Pasture data was written by a newer or incompatible version and is read-only.");
			return ActionResultType.FAIL;
		}
		// Each owner id may hold one active pasture. register below can still fail if the slot was
		// taken after this check, and that case has its own message.
		if (!data.canRegister(owner)) {
			reject(player, null, village == null ? "You already have an active pasture."
					: village.displayName() + " already has an active pasture.");
			return ActionResultType.FAIL;
		}
		// The root sits on the block next to the clicked face, using UP when the context reports
		// no face. Facing is derived from the player's horizontal direction.
		Direction clicked = context.func_196000_l() == null ? Direction.UP : context.func_196000_l();
		BlockPos root = context.func_195995_a().func_177972_a(clicked);
		Direction facing = player.func_174811_aO().func_176734_d();
		// Every footprint and support position is checked before any block is changed, so a denial
		// leaves the world untouched.
		PlacementValidation validation = validatePlacement(world, root, facing);
		if (!validation.allowed) {
			reject(player, null, validation.reason);
			return ActionResultType.FAIL;
		}
		// The new domain state gets a random pasture id and records the owner, the placer and the
		// current game time.
		PastureDomainState domain = PastureDomainState.create(UUID.randomUUID(), owner, player.func_110124_au(),
				world.func_82737_E());
		PastureWorldData.PastureIndexEntry entry = new PastureWorldData.PastureIndexEntry(domain.getPastureId(), owner,
				root, facing);
		// The index entry is registered before any block changes so the footprint is reserved. The
		// audit records that no state image has been written yet.
		if (!data.register(entry)) {
			reject(player, null, "That pasture owner slot is no longer available.");
			return ActionResultType.FAIL;
		}
		auditPasture(world, StructureLifecycleAudit.Event.REGISTERED, "placement_index_registered", entry, player,
				true, false, "stateImageBytes=0");
		// placeStructure writes the original block states back itself when it fails, so only the
		// index entry needs removing here.
		if (!placeStructure(world, root, facing, domain)) {
			data.remove(domain.getPastureId());
			auditPasture(world, StructureLifecycleAudit.Event.REGISTRATION_ROLLED_BACK, "placement_footprint_failed",
					entry, player, false, false, "structurePlaced=false");
			reject(player, null, "The complete pasture footprint could not be placed.");
			return ActionResultType.FAIL;
		}
		TileEntity placed = world.func_175625_s(root);
		// A missing or wrong root tile after a successful placement removes both the index entry
		// and the placed pasture blocks.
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
		// With the tile live, a receiver is spawned with a full duplicate sweep, the animal counts
		// are matched to the tier and species, and the encoded state is written into the index
		// entry.
		ensureReceiver(world, rootTile, true);
		reconcileLivestock(world, rootTile);
		persistIndexSnapshot(world, rootTile);
		// The audit prefers the entry read back from the index so it can report the stored image
		// size. A missing entry is reported as inactive with zero bytes.
		PastureWorldData.PastureIndexEntry persistedEntry = data.get(domain.getPastureId());
		auditPasture(world, StructureLifecycleAudit.Event.CREATED, "placement_complete",
				persistedEntry == null ? entry : persistedEntry, player, persistedEntry != null, false,
				"stateImageBytes=" + (persistedEntry == null ? 0 : persistedEntry.stateImage.length));
		// Creative-mode placers keep the item; everyone else loses one.
		if (!player.func_184812_l_())
			context.func_195996_i().func_190918_g(1);
		return ActionResultType.SUCCESS;
	}

	/**
	 * Per-tick work for one root tile, server side and Overworld only. A root flagged for runtime
	 * recovery must first match its index entry and settle the index-versus-live comparison,
	 * pending upgrades, defense purchases and the raid receipt. After that the raid is ticked when
	 * the policy asks, destruction is resolved at zero health while vulnerable, defense runs, and
	 * production, receiver checks, livestock, notices and index writes run on staggered slots.
	 * isStaggeredTick is keyed by pasture id so different pastures do their periodic work on
	 * different ticks.
	 */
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
			// Recovery runs here every tick until it succeeds. Any unresolved step returns early,
			// and resolveTile keeps refusing the tile, which blocks interaction and management in
			// the meantime.
			if (tile.isRuntimeRecoveryPending()) {
				PastureWorldData.PastureIndexEntry indexed = data.get(tile.getPastureId());
				// Only a root that matches its index entry may finish recovery.
				if (indexed == null || !indexed.rootPos.equals(tile.func_174877_v())
						|| indexed.facing != tile.getFacing() || !indexed.ownerId.equals(tile.getOwnerId()))
					return;
				// Null means the index image and the live state could not be made to agree, for
				// example equal revisions with different bytes. The tile stays in recovery and the
				// next tick tries again.
				if (reconcileIdentityMatchingRoot(world, data, indexed, tile) == null) {
					return;
				}
				reconcilePendingUpgrade(world, tile);
				reconcilePendingDefensePurchases(world, tile);
				// True means the raid receipt is still unsettled or the pasture was removed, so
				// recovery must not be marked complete.
				if (reconcilePendingRaidReceipt(world, tile))
					return;
				tile.completeRuntimeRecovery();
			}
			PastureDomainState state = tile.state();
			// A tier-one destruction awaiting removal does nothing else. Settling its raid receipt
			// may start automatic reconstruction instead, so the state is read again and the tick
			// continues only if that status has cleared.
			if (state.isResolvedTierOneDestruction()) {
				if (reconcilePendingRaidReceipt(world, tile))
					return;
				state = tile.state();
				if (state.isResolvedTierOneDestruction())
					return;
			}
			// Values captured before the raid tick, used further down to detect what changed
			// during this tick.
			boolean reconstructingBefore = state.isAutoReconstructing();
			long revisionBefore = state.getRevision();
			UUID receiverBefore = tile.getReceiverId();
			boolean deferredIndexSnapshot = tile.isIndexSnapshotPending();
			PastureRaidPhase phaseBefore = state.getRaidState().getPhase();
			// A hostile session is only passed to the policy while the raid is idle; in every
			// other phase it is reported as false.
			boolean hostileSession = phaseBefore == PastureRaidPhase.IDLE
					&& hasActiveHostileSession(tile.getPastureId());
			// The raid ticks when the policy asks for it. While reconstructing it also ticks once
			// the repair deadline has passed, or on a 20-tick staggered slot, so the repair
			// completes on time.
			boolean raidTicked = PasturePerformancePolicy.shouldTickRaid(phaseBefore, hostileSession, now,
					state.getRaidState().getPhaseEndsAtGameTick(), tile.getPastureId())
					|| (state.isAutoReconstructing() && (now >= state.getAutomaticReconstructionUntilGameTick()
							|| PasturePerformancePolicy.isStaggeredTick(tile.getPastureId(), now, 20L)));
			if (raidTicked)
				tickRaid(world, tile, now);
			// Zero or negative health only destroys during the VULNERABLE phase. Resolution writes
			// a receipt and may remove the pasture, so the rest of the tick is skipped.
			if (tile.state().getHealth() <= 0.0 && tile.state().getRaidState()
					.getPhase() == PastureRaidPhase.VULNERABLE) {
				resolveRaidDestruction(world, tile);
				return;
			}
			PastureDomainState defenseDomain = tile.state();
			// A true result from the defense controller means its runtime state changed. The
			// domain is flagged and the tile schedules a deferred index write.
			boolean defenseRuntimeChanged
					= FacilityDefenseController.tickPasture(world, tile, defenseDomain, now);
			if (defenseRuntimeChanged) {
				defenseDomain.markDefenseStateChanged();
				tile.markDomainStateChangedDeferred();
			}
			PastureRaidPhase phaseAfter = tile.state().getRaidState().getPhase();
			boolean lifecycleChanged = reconstructingBefore != tile.state().isAutoReconstructing();
			// Production reconciles on a 100-tick staggered slot while idle or capturing. It also
			// reconciles on any tick where the raid ticked during vulnerability or recovery.
			boolean productionDue = ((phaseBefore == PastureRaidPhase.IDLE
					|| phaseBefore == PastureRaidPhase.CAPTURING)
					&& PasturePerformancePolicy.isStaggeredTick(tile.getPastureId(), now, 100L)) || (raidTicked && (phaseBefore == PastureRaidPhase.VULNERABLE || phaseBefore == PastureRaidPhase.RECOVERING));
			if (productionDue)
				PastureProductionEngine.reconcile(tile.state(), now);
			// A duplicate audit forces a full receiver sweep and also counts as a validation. If
			// the receiver cannot be ensured, for example because nearby chunks are not loaded,
			// the next check is deferred instead of retried every tick.
			boolean duplicateAudit = tile.isReceiverDuplicateAuditDue(now);
			if ((duplicateAudit || tile.isReceiverValidationDue(now)) && !ensureReceiver(world, tile, duplicateAudit))
				tile.deferReceiverValidation(now);
			if (tile.isLivestockReconciliationDue(now))
				reconcileLivestock(world, tile);
			boolean phaseChanged = phaseBefore != phaseAfter;
			// While capturing or recovering, a 20-tick slot is also reason enough to persist when
			// the revision moved, which limits how far the index can lag during a long raid.
			boolean activeDurabilityDue = (phaseBefore == PastureRaidPhase.CAPTURING
					|| phaseBefore == PastureRaidPhase.RECOVERING)
					&& PasturePerformancePolicy.isStaggeredTick(tile.getPastureId(), now, 20L);
			// Notices are re-evaluated only when production, the raid phase or the lifecycle could
			// have changed the operational status.
			if (productionDue || phaseChanged || lifecycleChanged)
				updateOperationalNotice(world, tile);
			boolean deferredIndexSnapshotDue = deferredIndexSnapshot
					&& PasturePerformancePolicy.isStaggeredTick(tile.getPastureId(), now, 20L);
			// The index is written when the domain revision moved for one of the listed reasons,
			// or when an earlier deferred snapshot reaches its 20-tick slot. markStateChanged
			// receives whether this write is the deferred one.
			if ((tile.state().getRevision() != revisionBefore
					&& (productionDue || phaseChanged || lifecycleChanged || activeDurabilityDue
							|| defenseRuntimeChanged))
					|| deferredIndexSnapshotDue) {
				tile.markStateChanged(deferredIndexSnapshotDue);
				persistIndexSnapshot(world, tile);
			}
			// A replaced receiver id is written to the index even when the revision did not
			// change, so recovery and cleanup can find the current receiver.
			if (receiverBefore == null ? tile.getReceiverId() != null : !receiverBefore.equals(tile.getReceiverId()))
				persistIndexSnapshot(world, tile);
			// An ongoing raid refreshes its card on 20-tick slots. On a tick with a phase change,
			// tickRaid has already sent one.
			if (phaseAfter != PastureRaidPhase.IDLE && !phaseChanged
					&& PasturePerformancePolicy.isStaggeredTick(tile.getPastureId(), now, 20L))
				sendRaidCard(world, tile, true);
		}
	}

	/**
	 * Server entry for hold-to-interact packets. CREATIVE_REMOVE and CANCEL are handled first.
	 * START must carry the next sequence number, pass the rate limit and a fresh server-side
	 * targeting, and then opens a session. KEEPALIVE and RELEASE must match the open session's
	 * pasture, root and sequence. A friendly RELEASE after at least FRIENDLY_COLLECT_TICKS
	 * collects goods, while a shorter friendly or pending-admin hold opens the management screen.
	 */
	public static void handleInteraction(ServerPlayerEntity player, UUID pastureId, BlockPos claimedRoot,
			PastureNetwork.InteractionAction action, int sequence) {
		// Sequence numbers are limited to 1 through 1000000000, the same bound at which
		// acceptStartSequence wraps back to 1.
		if (player == null || pastureId == null || claimedRoot == null || action == null || sequence <= 0
				|| sequence > 1000000000
				|| !(player.field_70170_p instanceof ServerWorld))
			return;
		ServerWorld world = (ServerWorld) player.field_70170_p;
		if (!World.field_234918_g_.equals(world.func_234923_W_()) || !player.func_70089_S()
				|| player.func_175149_v())
			return;
		UUID playerId = player.func_110124_au();
		if (action == PastureNetwork.InteractionAction.CREATIVE_REMOVE) {
			handleCreativeRemovalRequest(player, pastureId, claimedRoot, sequence);
			return;
		}
		// CANCEL for an absent or non-matching session is ignored without a reply.
		if (action == PastureNetwork.InteractionAction.CANCEL) {
			InteractionSession session = SESSIONS.get(playerId);
			if (session != null && session.matches(pastureId, claimedRoot, sequence))
				cancelInteraction(player, session, "");
			return;
		}
		if (action == PastureNetwork.InteractionAction.START) {
			// The replay check runs before the old session is dropped, so a rejected START leaves
			// the current session untouched.
			if (!acceptStartSequence(playerId, sequence)) {
				sendInactiveSession(player, pastureId, sequence,
						"A replayed or out-of-order pasture interaction was rejected.");
				reject(player, pastureId, "A replayed or out-of-order pasture interaction was rejected.");
				return;
			}
			// Any earlier session is dropped before the rate check, so a START that is then
			// rate-limited leaves the player with no session.
			removeInteractionSession(playerId);
			if (!acceptInteractionWork(playerId, world.func_82737_E())) {
				sendInactiveSession(player, pastureId, sequence,
						"The pasture interaction was started too quickly. Try again.");
				return;
			}
			// The server re-derives the pasture the player is aiming at and requires it to equal
			// the claimed id and root; the client's claim alone is never enough.
			PastureTileEntity selected = resolveInteractionTarget(world, player);
			if (selected == null || !pastureId.equals(selected.getPastureId())
					|| !claimedRoot.equals(selected.func_174877_v())) {
				sendInactiveSession(player, pastureId, sequence, "The selected pasture is out of reach.");
				return;
			}
			startInteraction(player, selected, sequence);
			return;
		}
		// KEEPALIVE and RELEASE need an open session. Without one, only KEEPALIVE gets an expired
		// reply and any other action is dropped.
		InteractionSession session = SESSIONS.get(playerId);
		if (session == null) {
			if (action == PastureNetwork.InteractionAction.KEEPALIVE)
				sendInactiveSession(player, pastureId, sequence, "The pasture interaction expired.");
			return;
		}
		// Packets that do not match the open session are dropped silently, so a late packet from
		// an earlier hold cannot end the current one.
		if (!session.matches(pastureId, claimedRoot, sequence))
			return;
		long now = world.func_82737_E();
		// Heartbeats share the START rate limit. A throttled KEEPALIVE is ignored, and the session
		// then expires if no heartbeat is accepted within 30 ticks.
		if (action == PastureNetwork.InteractionAction.KEEPALIVE && !acceptInteractionWork(playerId, now))
			return;
		// resolveTile returns null for tiles in recovery, quarantined or replaced, which makes the
		// validation below fail and cancels the session.
		PastureTileEntity tile = resolveTile(world, pastureId, claimedRoot);
		if (!validateInteractionRelation(player, tile, session, now)) {
			cancelInteraction(player, session, "The pasture interaction is no longer valid.");
			return;
		}
		if (action == PastureNetwork.InteractionAction.KEEPALIVE) {
			session.lastHeartbeatTick = now;
			sendSessionProgress(player, tile, session, true, "");
		} else if (action == PastureNetwork.InteractionAction.RELEASE) {
			// Hold time is measured from the session's start tick. For example, START at tick 1000
			// and RELEASE at tick 1045 gives 45, which is at least 40, so a friendly hold
			// collects.
			long held = now - session.startTick;
			removeInteractionSession(playerId);
			// A hostile RELEASE only ends the session; capture progress comes from the raid tick,
			// not from this packet.
			if (session.mode == InteractionMode.FRIENDLY && held >= FRIENDLY_COLLECT_TICKS) {
				long collected = collectAll(player, tile.state());
				// Only a transfer that moved items advances the management revision and forces an
				// index write, which makes any open management screen stale.
				if (collected > 0L) {
					tile.advanceManagementRevision();
					tile.markStateChanged(true);
					persistIndexSnapshot(world, tile);
				}
				sendSessionProgress(player, tile, session, false,
						collected > 0L ? "Pasture goods collected." : "There was no room for pasture goods.");
			} else {
				sendSessionProgress(player, tile, session, false, "");
				// A short tap by an owner or a pending administrator opens the management session.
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
		// The sequence is consumed before the creative-mode check, so a rejected request still
		// advances the number the next request must carry.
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
		// A false return from the removal service is reported as an already pending request.
		if (!CreativeStructureRemovalService.enqueue(player,
				CreativeStructureRemovalTargeting.Kind.PASTURE, pastureId, claimedRoot)) {
			reject(player, pastureId, "A Creative structure-removal request is already pending.");
		}
	}

	/**
	 * Overload for actions that carry no argument; it forwards an empty argument string.
	 */
	public static void handleAction(ServerPlayerEntity player, UUID pastureId, BlockPos claimedRoot,
			String dimensionId, UUID managementSessionId, long snapshotRevision, int requestNonce,
			PastureNetwork.FacilityAction action) {
		handleAction(player, pastureId, claimedRoot, dimensionId, managementSessionId, snapshotRevision,
				requestNonce, action, "");
	}

	/**
	 * FRIENDLY is the owner collecting or opening management. ADMIN_PENDING is an administrator
	 * who is not the owner; after a 40-tick hold it may become HOSTILE. HOSTILE is a village
	 * member capturing.
	 */
	private enum InteractionMode {
		FRIENDLY,
		ADMIN_PENDING,
		HOSTILE
	}

	/**
	 * Last operational status and low-wheat flag recorded for a pasture, used to detect
	 * transitions between calls.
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
	 * Result of validatePlacement. reason holds the text shown to the player when placement is
	 * denied.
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
	 * Outcome of comparing the live tile state with the index image. The higher revision wins;
	 * equal revisions are IDENTICAL when the encoded bytes match and DIVERGENT otherwise.
	 */
	enum IndexSnapshotAuthority {
		INDEX_NEWER,
		LIVE_NEWER,
		IDENTICAL,
		DIVERGENT
	}

	/** Result of validating and applying one pasture action. */
	private static final class ActionOutcome {
		/**
		 * status, accepted amount and message are sent back as the action result. mutated tells
		 * handleAction to advance the revision, invalidate interaction sessions and persist, and
		 * only success sets it.
		 */
		private final PastureNetwork.ActionResultStatus status;
		private final long acceptedAmount;
		private final String message;
		private final boolean mutated;

		private ActionOutcome(PastureNetwork.ActionResultStatus status, long acceptedAmount,
				String message, boolean mutated) {
			this.status = status;
			this.acceptedAmount = acceptedAmount;
			this.message = message;
			this.mutated = mutated;
		}

		private static ActionOutcome success(long acceptedAmount, String message) {
			return new ActionOutcome(PastureNetwork.ActionResultStatus.SUCCESS,
					acceptedAmount, message, true);
		}

		private static ActionOutcome noOp(String message) {
			return new ActionOutcome(PastureNetwork.ActionResultStatus.NO_OP,
					0L, message, false);
		}

		private static ActionOutcome rejected(String message) {
			return new ActionOutcome(PastureNetwork.ActionResultStatus.REJECTED,
					0L, message, false);
		}
	}

	/**
	 * Applies a management action on the server after validating the player's
	 * management session, access and authorization.
	 */
	public static void handleAction(ServerPlayerEntity player, UUID pastureId, BlockPos claimedRoot,
			String dimensionId, UUID managementSessionId, long snapshotRevision, int requestNonce,
			PastureNetwork.FacilityAction action, String actionArgument) {
		// Nonces share the 1 through 1000000000 range of interaction sequences. A negative
		// snapshot revision is also refused.
		if (player == null || pastureId == null || claimedRoot == null || dimensionId == null
				|| managementSessionId == null || snapshotRevision < 0L
				|| requestNonce <= 0 || requestNonce > 1000000000
				|| action == null || !(player.field_70170_p instanceof ServerWorld)) {
			return;
		}
		ServerWorld world = (ServerWorld) player.field_70170_p;
		// The diagnostics context string is only built when diagnostics are enabled, which avoids
		// string work on every action.
		String actionContext = !IceeServerDiagnostics.isEnabled() ? ""
				: IceeServerDiagnostics.dimension(world) + "|action=" + action.name();
		try (IceeServerDiagnostics.Scope trace = IceeServerDiagnostics.begin(
				"facility.pasture.management_action", 1L, actionContext)) {
		ManagementSession heldSession = MANAGEMENT_SESSIONS.get(player.func_110124_au());
		long managementTick = world.func_82737_E();
		// Requests on the matching session that arrive before nextRequestAllowedTick are dropped
		// with no reply. CLOSE is exempt so a screen can always be closed.
		if (heldSession != null && heldSession.matches(pastureId, claimedRoot, managementSessionId)
				&& action != PastureNetwork.FacilityAction.CLOSE
				&& managementTick < heldSession.nextRequestAllowedTick) {
			return;
		}

		PastureTileEntity tile = resolveTile(world, pastureId, claimedRoot);
		// Any session problem removes the session on the server and sends a standalone rejection
		// carrying the current management revision, so the client must reopen the screen.
		String sessionRejection = validateManagementSession(player, tile, heldSession,
				managementSessionId, dimensionId, snapshotRevision, requestNonce, managementTick);
		if (sessionRejection != null) {
			MANAGEMENT_SESSIONS.remove(player.func_110124_au());
			PastureNetwork.sendStandaloneActionResult(player, pastureId, managementSessionId,
					requestNonce, action, PastureNetwork.ActionResultStatus.REJECTED, 0L,
					sessionRejection, tile == null ? Math.max(0L, snapshotRevision)
							: tile.getManagementRevision(), true);
			return;
		}
		// heldSession is not null here because validation rejects a missing session. Recording the
		// nonce makes a resend of this request fail the strictly increasing check.
		heldSession.lastRequestNonce = requestNonce;
		// At most one accepted request per tick for this session.
		heldSession.nextRequestAllowedTick = managementTick + 1L;
		if (action == PastureNetwork.FacilityAction.CLOSE) {
			MANAGEMENT_SESSIONS.remove(player.func_110124_au());
			PastureNetwork.sendStandaloneActionResult(player, pastureId,
					managementSessionId, requestNonce, action,
					PastureNetwork.ActionResultStatus.SUCCESS, 0L, "",
					tile.getManagementRevision(), true);
			return;
		}

		// Village membership is refreshed before access reconciliation and authorization use it.
		MiningFacilityVillageAccess.refreshAuthoritative(player);
		// reconcileForAccess settles recovery and pending transactions and ticks the raid and
		// production up to now, so the action sees current state. Failure closes the session and
		// locks management.
		if (!reconcileForAccess(world, tile)) {
			MANAGEMENT_SESSIONS.remove(player.func_110124_au());
			PastureNetwork.sendStandaloneActionResult(player, pastureId,
					managementSessionId, requestNonce, action,
					PastureNetwork.ActionResultStatus.REJECTED, 0L,
					"Pasture recovery is unresolved; management remains locked.",
					tile.getManagementRevision(), true);
			return;
		}
		String validatedArgument;
		// The argument is validated for the specific action. A bad argument is rejected together
		// with a full snapshot, and the session stays open.
		try {
			validatedArgument = PastureWireValidation.requireActionArgument(action, actionArgument);
		} catch (IllegalArgumentException exception) {
			PastureNetwork.sendActionResult(player, buildSnapshot(player, tile, heldSession),
					pastureId, managementSessionId, requestNonce, action,
					PastureNetwork.ActionResultStatus.REJECTED, 0L,
					"That pasture action argument is invalid.",
					tile.getManagementRevision(), false);
			return;
		}

		// Village assignment requires the assignment permission; every other action requires
		// ownership.
		boolean administratorAction = isAdministratorAction(action);
		boolean authorized = administratorAction
				? MiningFacilityVillageAccess.canAssignVillage(player)
				: PastureOwnership.isOwnedBy(player, tile.state());
		if (!authorized) {
			String denied = administratorAction
					? "Creative mode and the pasture village assignment permission are required."
					: "Only the pasture owner can manage this pasture.";
			PastureNetwork.sendActionResult(player, buildSnapshot(player, tile, heldSession),
					pastureId, managementSessionId, requestNonce, action,
					PastureNetwork.ActionResultStatus.REJECTED, 0L, denied,
					tile.getManagementRevision(), false);
			return;
		}

		// The livestock generation is compared after the action, because species selection or tier
		// changes can change which animals should exist.
		long beforeGeneration = tile.state().getLivestockGeneration();
		ActionOutcome outcome = performAction(player, tile, action, validatedArgument);
		if (outcome.mutated) {
			// Every successful mutation advances the management revision.
			tile.advanceManagementRevision();
			tile.invalidateInteractionSessions();
			tile.markStateChanged(true);
			if (tile.state().getLivestockGeneration() != beforeGeneration
					|| tile.isLivestockReconciliationDue(managementTick)) {
				reconcileLivestock(world, tile);
			}
			// Persist before acknowledging so the index is not left at an older revision.
			persistIndexSnapshot(world, tile);
		}
		// The session adopts the new management revision, so the client's next request has to echo
		// it.
		heldSession.snapshotRevision = tile.getManagementRevision();
		CompoundNBT snapshot = buildSnapshot(player, tile, heldSession);
		PastureNetwork.sendActionResult(player, snapshot, pastureId, managementSessionId, requestNonce,
				action, outcome.status, outcome.acceptedAmount, outcome.message,
				tile.getManagementRevision(), false);
		heldSession.lastSentDomainRevision = tile.state().getRevision();
		heldSession.lastSnapshotSentTick = world.func_82737_E();
		}
	}

	/**
	 * Advances interaction sessions, closes expired management sessions and sends
	 * periodic management snapshots.
	 */
	public static void tickServer(MinecraftServer server) {
		if (server == null) {
			return;
		}
		ServerWorld world = server.func_71218_a(World.field_234918_g_);
		if (world == null) {
			return;
		}
		try (IceeServerDiagnostics.Scope trace = IceeServerDiagnostics.begin(
				"facility.pasture.server_tick", SESSIONS.size() + MANAGEMENT_SESSIONS.size(), world)) {
		long now = world.func_82737_E();
		// Recovery of loaded world data runs once per second.
		if (now % 20L == 0L) {
			recoverLoadedWorldData(world);
		}
		// Keys are copied first because the loop removes sessions while iterating.
		List<UUID> sessionIds = new ArrayList<>(SESSIONS.keySet());
		for (UUID playerId : sessionIds) {
			InteractionSession session = SESSIONS.get(playerId);
			ServerPlayerEntity player = server.func_184103_al().func_177451_a(playerId);
			if (session == null) {
				continue;
			}
			// Heartbeat timeout and interaction revision are checked every tick; reach, sight and
			// authority are rechecked only when 5 or more ticks have passed.
			PastureTileEntity tile = resolveTile(world, session.pastureId, session.root);
			if (player == null || !validateInteractionRelationForTick(player, tile, session, now)) {
				removeInteractionSession(playerId);
				if (player != null) {
					sendInactiveSession(player, session.pastureId, session.sequence,
							"The pasture interaction expired.");
				}
				continue;
			}
			// A hostile session ends once its own village has completed the capture, once recovery
			// starts, or once the pasture becomes protected.
			if (session.mode == InteractionMode.HOSTILE) {
				PastureRaidState raid = tile.state().getRaidState();
				if (raid.getPhase() == PastureRaidPhase.VULNERABLE
						&& session.village != null
						&& session.village.name().equals(raid.getCapturingVillage())) {
					removeInteractionSession(playerId);
					sendSessionProgress(player, tile, session, false, "Pasture capture completed.");
					continue;
				}
				if (raid.getPhase() == PastureRaidPhase.RECOVERING) {
					removeInteractionSession(playerId);
					sendSessionProgress(player, tile, session, false, "The pasture is recovering.");
					continue;
				}
				// A protected pasture ends the hostile interaction.
				if (tile.state().isProtectedAt(now)) {
					removeInteractionSession(playerId);
					sendSessionProgress(player, tile, session, false,
							tile.state().isResolvedTierOneDestruction()
									? "The pasture was destroyed."
									: "The pasture is protected.");
					continue;
				}
			}
			// After a 40-tick hold an administrator session tries to become a hostile capture. A
			// non-empty result is the denial text and ends the session.
			if (session.mode == InteractionMode.ADMIN_PENDING
					&& now - session.startTick >= 40L) {
				String denial = transitionAdministratorToCapture(player, tile, session, now);
				if (!denial.isEmpty()) {
					removeInteractionSession(playerId);
					sendSessionProgress(player, tile, session, false, denial);
					continue;
				}
				sendSessionProgress(player, tile, session, true, "");
			}
			// A friendly hold collects as soon as it reaches 40 ticks, without waiting for
			// RELEASE. A pasture awaiting repair or destroyed ends the session instead.
			if (session.mode == InteractionMode.FRIENDLY
					&& now - session.startTick >= FRIENDLY_COLLECT_TICKS) {
				if (tile.state().isAutoReconstructing()
						|| tile.state().isResolvedTierOneDestruction()) {
					removeInteractionSession(playerId);
					sendSessionProgress(player, tile, session, false,
							tile.state().isAutoReconstructing()
							? "The pasture is awaiting automatic repair."
							: "The pasture was destroyed.");
					continue;
				}
				long acceptedCount = collectAll(player, tile.state());
				removeInteractionSession(playerId);
				if (acceptedCount > 0L) {
					tile.advanceManagementRevision();
					tile.markStateChanged(true);
					persistIndexSnapshot(world, tile);
				}
				sendSessionProgress(player, tile, session, false,
						acceptedCount > 0L ? "Pasture goods collected."
								: "There was no room for pasture goods.");
			}
		}

		List<UUID> managementIds = new ArrayList<>(MANAGEMENT_SESSIONS.keySet());
		for (UUID playerId : managementIds) {
			ManagementSession session = MANAGEMENT_SESSIONS.get(playerId);
			ServerPlayerEntity player = server.func_184103_al().func_177451_a(playerId);
			PastureTileEntity tile = session == null ? null
					: resolveTile(world, session.pastureId, session.root);
			// Reach and sight are rechecked at most every 10 ticks.
			boolean validatePhysical = session != null
					&& now - session.lastValidatedTick >= 10L;
			// A management session survives while unexpired, the player is online, alive, not
			// spectating and in the Overworld, reach and sight pass when due, and the player is
			// still the owner or an administrator.
			boolean valid = session != null && now <= session.expiresAtTick
					&& player != null && tile != null && player.func_70089_S()
					&& !player.func_175149_v()
					&& World.field_234918_g_.equals(player.field_70170_p.func_234923_W_())
					&& (!validatePhysical || validateReachAndSight(player, tile))
					&& (PastureOwnership.isOwnedBy(player, tile.state())
							|| MiningFacilityVillageAccess.canAssignVillage(player));
			if (!valid) {
				MANAGEMENT_SESSIONS.remove(playerId);
				if (session != null && player != null) {
					sendManagementClosed(player, session, "The pasture management session expired.");
				}
				continue;
			}
			if (validatePhysical) {
				session.lastValidatedTick = now;
			}
			// Snapshots are sent only on 20-tick boundaries, and only when the policy finds that
			// the revision or the elapsed time since the last send calls for one.
			if (now % SNAPSHOT_INTERVAL_TICKS == 0L && PasturePerformancePolicy.shouldSendManagementSnapshot(now,
					tile.state().getRevision(), session.lastSentDomainRevision,
					session.lastSnapshotSentTick)) {
				// Before a periodic snapshot the pasture is reconciled for access. If that fails
				// the session is closed with the lock message.
				if (!reconcileForAccess(world, tile)) {
					MANAGEMENT_SESSIONS.remove(playerId);
					sendManagementClosed(player, session,
							"Pasture recovery is unresolved; management remains locked.");
					continue;
				}
				session.snapshotRevision = tile.getManagementRevision();
				CompoundNBT root = buildSnapshot(player, tile, session);
				PastureNetwork.sendSnapshot(player, root, false);
				session.lastSentDomainRevision = tile.state().getRevision();
				session.lastSnapshotSentTick = now;
			}
		}
		// Every 20 ticks, online players with loot queued in world data get a delivery attempt.
		if (now % 20L == 0L) {
			for (ServerPlayerEntity player : server.func_184103_al().func_181057_v()) {
				deliverPendingQueuedLoot(player);
			}
		}
		}
	}

	/**
	 * Drops all in-memory state for a player: sessions, replay and rate guards, the pending-loot
	 * index, the unverified-persist flag, queued creative removals and cached village access. An
	 * open interaction session gets a final inactive packet so the client clears its hold UI.
	 */
	public static void cancelPlayer(ServerPlayerEntity player) {
		if (player == null) {
			return;
		}
		UUID playerId = player.func_110124_au();
		InteractionSession session = removeInteractionSession(playerId);
		MANAGEMENT_SESSIONS.remove(playerId);
		LAST_INTERACTION_SEQUENCE.remove(playerId);
		LAST_INTERACTION_WORK_TICK.remove(playerId);
		PENDING_LOOT_INDEX.clearRecipient(playerId);
		RAID_LOOT_PERSISTENCE_PENDING.remove(playerId);
		CreativeStructureRemovalService.cancelPlayer(playerId);
		if (session != null) {
			sendInactiveSession(player, session.pastureId, session.sequence, "");
		}
		MiningFacilityVillageAccess.invalidate(player.func_110124_au());
	}

	/**
	 * Resets every static map and cursor to its initial value. Durable world data and player data
	 * are untouched.
	 */
	public static void clearRuntime() {
		SESSIONS.clear();
		MANAGEMENT_SESSIONS.clear();
		LAST_INTERACTION_SEQUENCE.clear();
		LAST_INTERACTION_WORK_TICK.clear();
		HOSTILE_SESSION_INDEX.clear();
		PENDING_LOOT_INDEX.clear();
		RAID_LOOT_PERSISTENCE_PENDING.clear();
		OPERATIONAL_NOTICES.clear();
		RAID_CARD_RECIPIENTS.clear();
		RECOVERY_FAILURES.clear();
		DURABLE_CLEANUP_TOMBSTONES.clear();
		CreativeStructureRemovalService.clear();
		MiningFacilityVillageAccess.clear();
		nextManagementGeneration = 0L;
		activeRecoveryAuditCursor = 0;
		cleanupRecoveryAuditCursor = 0;
		auditCleanupNext = false;
	}

	/** Copies the pasture receipt records from a player to its replacement entity. */
	public static void copyPlayerReceiptState(PlayerEntity original, PlayerEntity replacement) {
		if (original == null || replacement == null) {
			return;
		}
		CompoundNBT source = original.getPersistentData();
		CompoundNBT target = replacement.getPersistentData();
		// Each of the four pasture compounds is copied only when present with the expected tag
		// type, so debit marks and loot progress move to the replacement entity.
		if (source.func_150297_b("IceeRamenPastureUpgradeDebits", 10)) {
			target.func_218657_a("IceeRamenPastureUpgradeDebits",
					source.func_74775_l("IceeRamenPastureUpgradeDebits").func_74737_b());
		}
		if (source.func_150297_b("IceeRamenPastureGuardUpgradeDebits", 10)) {
			target.func_218657_a("IceeRamenPastureGuardUpgradeDebits",
					source.func_74775_l("IceeRamenPastureGuardUpgradeDebits").func_74737_b());
		}
		if (source.func_150297_b("IceeRamenPastureBossContractDebits", 10)) {
			target.func_218657_a("IceeRamenPastureBossContractDebits",
					source.func_74775_l("IceeRamenPastureBossContractDebits").func_74737_b());
		}
		if (source.func_150297_b("IceeRamenPastureRaidLootProgress", 10)) {
			target.func_218657_a("IceeRamenPastureRaidLootProgress",
					source.func_74775_l("IceeRamenPastureRaidLootProgress").func_74737_b());
		}
		// The replacement's pending-loot index is cleared; a delivery pass with reconciliation
		// rebuilds it from durable receipts and the copied progress.
		PENDING_LOOT_INDEX.clearRecipient(replacement.func_110124_au());
	}

	/**
	 * Full delivery pass: reconciles prepared raid recipients, rebuilds the pending index from
	 * durable receipts and rewrites the legacy outbox.
	 */
	public static void deliverQueuedLoot(ServerPlayerEntity player) {
		deliverQueuedLoot(player, true, null, true);
	}

	/**
	 * Periodic delivery from tickServer. It skips players with nothing queued in world data and
	 * does not re-run recipient reconciliation.
	 */
	private static void deliverPendingQueuedLoot(ServerPlayerEntity player) {
		if (player == null || !(player.field_70170_p instanceof ServerWorld)) {
			return;
		}
		PastureWorldData data = PastureWorldData.get((ServerWorld) player.field_70170_p);
		if (!data.hasQueuedLoot(player.func_110124_au())) {
			return;
		}
		deliverQueuedLoot(player, false, null, true);
	}

	/**
	 * Delivers raid loot in three stages. First it picks the receipt keys: given directly, or
	 * rebuilt from durable receipts when asked or when the player's index is not initialized. Next
	 * it inserts whatever leather, wool and wheat is still owed and records the per-receipt
	 * progress in player data. Last it saves and verifies that progress. If the verified save
	 * fails, every key goes back into the index and the outbox is left alone. Progress is
	 * cumulative, so a repeated pass only inserts what is still owed.
	 */
	private static void deliverQueuedLoot(ServerPlayerEntity player,
			boolean reconcilePreparedRecipients, @Nullable java.util.Set<String> directReceiptKeys,
			boolean replaceLegacyOutbox) {
		if (player == null || !(player.field_70170_p instanceof ServerWorld)) {
			return;
		}
		PastureWorldData data = PastureWorldData.get((ServerWorld) player.field_70170_p);
		if (data.isQuarantined()) {
			return;
		}
		UUID playerId = player.func_110124_au();
		CompoundNBT progressRoot = player.getPersistentData().func_74775_l("IceeRamenPastureRaidLootProgress");
		if (directReceiptKeys == null
				&& (reconcilePreparedRecipients || !PENDING_LOOT_INDEX.isInitialized(playerId))) {
			Map<String, CompoundNBT> persistedReceipts =
					data.receiptsForRecipient(playerId, "raid");
			// Receipts naming this player that are not yet validated are settled first. A failed
			// durable write aborts delivery so nothing is handed out on an unverified decision;
			// the persisted receipts are then read again.
			if (reconcilePreparedRecipients && !persistedReceipts.isEmpty()) {
				if (!reconcileRaidRecipientsForLogin(player, data, persistedReceipts)) {
					return;
				}
				persistedReceipts =
						data.receiptsForRecipient(playerId, "raid");
			}
			PENDING_LOOT_INDEX.replace(playerId, PasturePendingLootIndex.selectIncomplete(
					playerId, persistedReceipts, progressRoot));
		}
		boolean lootProgressChanged = false;
		Map<String, CompoundNBT> remainingReceipts = new LinkedHashMap<>();
		java.util.Set<String> deliveryKeys = directReceiptKeys == null
				? PENDING_LOOT_INDEX.keys(playerId) : directReceiptKeys;
		for (String key : deliveryKeys) {
			CompoundNBT receipt = data.receipt(key);
			// A receipt that no longer belongs to this player, for example after the recipient
			// changed, is dropped from the index.
			if (!PasturePendingLootIndex.belongsTo(playerId, receipt)) {
				PENDING_LOOT_INDEX.remove(playerId, key);
				continue;
			}
			CompoundNBT progress = progressRoot.func_74775_l(key);
			long leatherTotal = PasturePendingLootIndex.totalLeather(receipt);
			long woolTotal = PasturePendingLootIndex.totalWool(receipt);
			int wheatTotal = PasturePendingLootIndex.totalWheat(receipt);
			// Delivered counts start from saved progress, and insertUnits returns how many
			// actually fit. For example, 100 leather owed, 64 delivered and room for 20 gives 84
			// delivered and the receipt stays incomplete.
			long leatherDelivered = PasturePendingLootIndex.deliveredLeather(receipt, progress);
			long woolDelivered = PasturePendingLootIndex.deliveredWool(receipt, progress);
			int wheatDelivered = PasturePendingLootIndex.deliveredWheat(receipt, progress);
			boolean previouslyComplete = progress.func_74767_n("Complete");
			long previousLeather = leatherDelivered;
			long previousWool = woolDelivered;
			int previousWheat = wheatDelivered;
			leatherDelivered += insertUnits(player, Items.field_151116_aA, leatherTotal - leatherDelivered);
			woolDelivered += insertUnits(player, Items.field_221603_aE, woolTotal - woolDelivered);
			wheatDelivered += (int) insertUnits(player, Items.field_151015_O, wheatTotal - wheatDelivered);
			progress.func_74772_a("Leather", leatherDelivered);
			progress.func_74772_a("Wool", woolDelivered);
			progress.func_74768_a("Wheat", wheatDelivered);
			// A receipt is complete only when all three totals have been reached.
			boolean complete = leatherDelivered >= leatherTotal
					&& woolDelivered >= woolTotal && wheatDelivered >= wheatTotal;
			progress.func_74757_a("Complete", complete);
			// Progress is written back only when a count or the Complete flag changed, which
			// limits writes to player data.
			if (previousLeather != leatherDelivered || previousWool != woolDelivered
					|| previousWheat != wheatDelivered || previouslyComplete != complete) {
				progressRoot.func_218657_a(key, progress);
				lootProgressChanged = true;
			}
			if (complete) {
				PENDING_LOOT_INDEX.remove(playerId, key);
			} else {
				remainingReceipts.put(key, receipt);
			}
		}
		if (lootProgressChanged) {
			player.getPersistentData().func_218657_a("IceeRamenPastureRaidLootProgress", progressRoot);
			RAID_LOOT_PERSISTENCE_PENDING.add(playerId);
		}
		// A save that failed on an earlier pass is retried even when nothing new moved this time.
		if ((lootProgressChanged || RAID_LOOT_PERSISTENCE_PENDING.contains(playerId))
				&& player.func_184102_h() != null) {
			if (!persistAndVerifyPlayerRoot(player, "IceeRamenPastureRaidLootProgress", progressRoot,
					"raid_loot_progress")) {
				// Returning the keys makes the next pass try again. The in-memory progress already
				// counts the items inserted, so they are not given twice.
				for (String key : deliveryKeys) {
					PENDING_LOOT_INDEX.add(playerId, key);
				}
				return;
			}
			RAID_LOOT_PERSISTENCE_PENDING.remove(playerId);
		}
		// Everything still owed is expanded into stack-sized ItemStacks for the outbox view in
		// world data.
		List<ItemStack> remaining = new ArrayList<>();
		for (Map.Entry<String, CompoundNBT> entry : remainingReceipts.entrySet()) {
			CompoundNBT receipt = entry.getValue();
			CompoundNBT itemProgress = progressRoot.func_74775_l(entry.getKey());
			appendUnits(remaining, Items.field_151116_aA, Math.max(0L,
					PasturePendingLootIndex.totalLeather(receipt)
							- itemProgress.func_74763_f("Leather")));
			appendUnits(remaining, Items.field_221603_aE, Math.max(0L,
					PasturePendingLootIndex.totalWool(receipt)
							- itemProgress.func_74763_f("Wool")));
			appendUnits(remaining, Items.field_151015_O, Math.max(0L,
					receipt.func_74762_e("Wheat") - itemProgress.func_74762_e("Wheat")));
		}
		if (replaceLegacyOutbox) {
			data.replaceQueuedLoot(playerId, remaining);
		}
	}

	/**
	 * Immediate delivery right after a raid resolves. Only a structurally valid receipt that
	 * belongs to this player, is domain-resolved and has a validated recipient is added to the
	 * index and delivered alone, without touching the outbox.
	 */
	private static void deliverLiveQueuedLoot(ServerPlayerEntity player, PastureWorldData data,
			String receiptKey, CompoundNBT receipt) {
		if (player == null || data == null || receiptKey == null || receipt == null
				|| !PastureReceiptValidator.isValid(receiptKey, receipt)
				|| !PasturePendingLootIndex.belongsTo(player.func_110124_au(), receipt)
				|| !receipt.func_74767_n("DomainResolved")
				|| !receipt.func_74767_n("RecipientValidated")) {
			return;
		}
		PENDING_LOOT_INDEX.add(player.func_110124_au(), receiptKey);
		deliverQueuedLoot(player, false, Collections.singleton(receiptKey), false);
	}

	/**
	 * Settles unvalidated raid receipts that name this player as recipient. A receipt is confirmed
	 * when delivery already started or the player's current village equals the capturing village.
	 * When village data can be resolved and shows another village, the player is disqualified and
	 * the next candidate takes over, validated only if online and provably in the capturing
	 * village. Returns false only when changes could not be saved and verified.
	 */
	private static boolean reconcileRaidRecipientsForLogin(ServerPlayerEntity player,
			PastureWorldData data, Map<String, CompoundNBT> receipts) {
		if (!(player.field_70170_p instanceof ServerWorld)) {
			return false;
		}
		ServerWorld world = (ServerWorld) player.field_70170_p;
		MiningFacilityVillageAccess.refreshAuthoritative(player);
		VillageMissionTypes.VillageId playerVillage = MiningFacilityVillageAccess.village(player);
		boolean evidenceAvailable = MiningFacilityVillageAccess.canResolveVillage(player);
		boolean mutated = false;
		for (Map.Entry<String, CompoundNBT> entry : receipts.entrySet()) {
			CompoundNBT receipt = entry.getValue();
			if (receipt.func_74767_n("RecipientValidated") || !receipt.func_186855_b("Recipient")
					|| !player.func_110124_au().equals(receipt.func_186857_a("Recipient"))) {
				continue;
			}

			CompoundNBT itemProgress = player.getPersistentData()
					.func_74775_l("IceeRamenPastureRaidLootProgress").func_74775_l(entry.getKey());
			// Any recorded progress counts as proof, so a player partway through a delivery is not
			// replaced.
			boolean deliveryStarted = itemProgress.func_74767_n("Complete") || itemProgress.func_74763_f("Leather") > 0L
					|| itemProgress.func_74763_f("Wool") > 0L
					|| itemProgress.func_74762_e("Wheat") > 0;
			VillageMissionTypes.VillageId captureVillage =
					VillageMissionTypes.VillageId.parse(receipt.func_74779_i("CapturingVillage"));
			if (deliveryStarted || (captureVillage != null && playerVillage == captureVillage)) {
				receipt.func_74757_a("RecipientValidated", true);
				queueValidatedRaidReceipt(data, entry.getKey(), receipt);
				mutated = true;
				continue;
			}

			// Without resolvable village data, or without a capturing village on the receipt, the
			// receipt is left for a later pass.
			if (!evidenceAvailable || captureVillage == null) {
				continue;
			}

			disqualifyRaidRecipient(receipt, player.func_110124_au());
			UUID replacement = selectPreparedRaidRecipient(world, receipt, captureVillage);
			if (replacement == null) {
				// With no eligible candidate left the receipt loses its recipient and is queued as
				// unvalidated, which clears its outbox flag and pending-index entry.
				receipt.func_82580_o("Recipient");
				receipt.func_74757_a("RecipientValidated", false);
			} else {
				receipt.func_186854_a("Recipient", replacement);
				ServerPlayerEntity online = world.func_73046_m().func_184103_al()
						.func_177451_a(replacement);
				boolean proven = online != null
						&& MiningFacilityVillageAccess.canResolveVillage(online)
						&& MiningFacilityVillageAccess.village(online) == captureVillage;
				receipt.func_74757_a("RecipientValidated", proven);
			}
			queueValidatedRaidReceipt(data, entry.getKey(), receipt);
			mutated = true;
		}
		return !mutated || persistAndVerifyPastureData(world, data, "raid_recipient_reconciliation");
	}

	/**
	 * Walks LootCandidates in stored order, highest damage first, and returns the first player not
	 * yet disqualified who is offline, whose village cannot be resolved yet, or who is in the
	 * capturing village. Online players in another village are disqualified along the way. The
	 * capture initiator is the last fallback under the same rules; null when nobody qualifies.
	 */
	@Nullable
	private static UUID selectPreparedRaidRecipient(ServerWorld world, CompoundNBT receipt,
			VillageMissionTypes.VillageId captureVillage) {
		java.util.Set<UUID> disqualified = raidDisqualifiedRecipients(receipt);
		ListNBT candidates = receipt.func_150295_c("LootCandidates", 10);
		for (int index = 0; index < candidates.size(); index++) {
			CompoundNBT candidate = candidates.func_150305_b(index);
			UUID playerId = candidate.func_186855_b("Player")
					? candidate.func_186857_a("Player") : null;
			if (playerId == null || disqualified.contains(playerId)) {
				continue;
			}
			ServerPlayerEntity online = world.func_73046_m().func_184103_al()
					.func_177451_a(playerId);
			if (online == null) {
				return playerId;
			}
			MiningFacilityVillageAccess.refreshAuthoritative(online);
			VillageMissionTypes.VillageId village = MiningFacilityVillageAccess.village(online);
			if (village == captureVillage
					|| !MiningFacilityVillageAccess.canResolveVillage(online)) {
				return playerId;
			}
			disqualifyRaidRecipient(receipt, playerId);
			disqualified.add(playerId);
		}

		UUID initiator = receipt.func_186855_b("CaptureInitiator")
				? receipt.func_186857_a("CaptureInitiator") : null;
		if (initiator == null || disqualified.contains(initiator)) {
			return null;
		}
		ServerPlayerEntity online = world.func_73046_m().func_184103_al()
				.func_177451_a(initiator);
		if (online == null) {
			return initiator;
		}
		MiningFacilityVillageAccess.refreshAuthoritative(online);
		VillageMissionTypes.VillageId village = MiningFacilityVillageAccess.village(online);
		if (village == captureVillage
				|| !MiningFacilityVillageAccess.canResolveVillage(online)) {
			return initiator;
		}
		disqualifyRaidRecipient(receipt, initiator);
		return null;
	}

	/**
	 * Orders contributors by damage, highest first, with UUID order breaking ties, so the
	 * candidate list and the recipient choice are deterministic. For example A 12.0, B 30.0 and C
	 * 12.0, where A sorts before C, give B, A, C.
	 */
	private static ListNBT encodeRaidLootCandidates(PastureDomainState state) {
		List<Map.Entry<UUID, Double>> ordered =
				new ArrayList<>(state.getLootContributions().snapshot().entrySet());
		Collections.sort(ordered, new Comparator<Map.Entry<UUID, Double>>() {
			@Override
			public int compare(Map.Entry<UUID, Double> first,
					Map.Entry<UUID, Double> second) {
				int damage = Double.compare(second.getValue(), first.getValue());
				return damage != 0 ? damage : first.getKey().compareTo(second.getKey());
			}
		});
		ListNBT encoded = new ListNBT();
		for (Map.Entry<UUID, Double> entry : ordered) {
			CompoundNBT candidate = new CompoundNBT();
			candidate.func_186854_a("Player", entry.getKey());
			candidate.func_74780_a("Damage", entry.getValue());
			encoded.add(candidate);
		}
		return encoded;
	}

	/**
	 * Adds a player to the receipt's disqualified list, stored as sorted UUID strings so the
	 * receipt bytes stay stable. An id that is already listed leaves the receipt unchanged.
	 */
	private static void disqualifyRaidRecipient(CompoundNBT receipt, UUID playerId) {
		if (receipt == null || playerId == null) {
			return;
		}
		java.util.Set<UUID> disqualified = raidDisqualifiedRecipients(receipt);
		if (!disqualified.add(playerId)) {
			return;
		}
		List<UUID> ordered = new ArrayList<>(disqualified);
		Collections.sort(ordered);
		ListNBT encoded = new ListNBT();
		for (UUID id : ordered) {
			encoded.add(StringNBT.func_229705_a_(id.toString()));
		}
		receipt.func_218657_a("DisqualifiedRecipients", encoded);
	}

	/**
	 * Reads the disqualified list as string tags; entries that do not parse as UUIDs are skipped.
	 */
	private static java.util.Set<UUID> raidDisqualifiedRecipients(CompoundNBT receipt) {
		java.util.Set<UUID> result = new java.util.HashSet<>();
		ListNBT encoded = receipt.func_150295_c("DisqualifiedRecipients", 8);
		for (int index = 0; index < encoded.size(); index++) {
			try {
				result.add(UUID.fromString(encoded.func_150307_f(index)));
			} catch (IllegalArgumentException ignored) {
			}
		}
		return result;
	}

	/**
	 * Recipient filter used when a raid receipt is first prepared. Offline players qualify if they
	 * dealt damage or started the capture. Online players qualify when their village cannot be
	 * resolved right now or matches the capturing village.
	 */
	private static boolean isEligibleRaidLootRecipient(ServerWorld world,
			PastureDomainState state, UUID playerId) {
		if (world == null || state == null || playerId == null) {
			return false;
		}
		ServerPlayerEntity online = world.func_73046_m().func_184103_al()
				.func_177451_a(playerId);
		if (online == null) {
			return state.getLootContributions().getDamage(playerId) > 0.0D
					|| playerId.equals(state.getRaidState().getCaptureInitiator());
		}
		MiningFacilityVillageAccess.refreshAuthoritative(online);
		if (!MiningFacilityVillageAccess.canResolveVillage(online)) {
			return true;
		}
		VillageMissionTypes.VillageId capturing = VillageMissionTypes.VillageId.parse(
				state.getRaidState().getCapturingVillage());
		return capturing != null
				&& MiningFacilityVillageAccess.village(online) == capturing;
	}

	/**
	 * Finds the loaded pasture root the player is aiming at. A candidate must be near the player,
	 * initialized and unquarantined, not in recovery on the server, interactable from the player's
	 * box, crossed by a 6-block look ray through its interaction bounds, and visible by line of
	 * sight. PastureInteractionTargeting.compare orders the survivors by the direct flag, squared
	 * distance to the bounds, position and id.
	 */
	@Nullable
	public static PastureTileEntity resolveInteractionTarget(World world, PlayerEntity player) {
		if (world == null || player == null || player.field_70170_p != world
				|| !player.func_70089_S() || player.func_175149_v()) {
			return null;
		}
		PastureTileEntity best = null;
		boolean bestDirect = false;
		double bestDistance = Double.POSITIVE_INFINITY;
		Vector3d eye = player.func_174824_e(1.0F);
		// End point of a 6-block ray from the eye along the look vector.
		Vector3d end = eye.func_178787_e(player.func_70040_Z().func_186678_a(6.0D));
		for (PastureTileEntity candidate : loadedRootsNear(world, player.func_233580_cy_())) {
			if (!candidate.isInitialized() || candidate.isQuarantined() || candidate.getPastureId() == null
					|| candidate.func_145831_w() != world
					|| (world instanceof ServerWorld && candidate.isRuntimeRecoveryPending())
					|| !PastureFootprint.canInteractFrom(candidate.func_174877_v(), candidate.getFacing(),
							player.func_174813_aQ())) {
				continue;
			}
			net.minecraft.util.math.AxisAlignedBB hotspot =
					PastureFootprint.interactionBounds(candidate.func_174877_v(), candidate.getFacing());
			boolean direct = rayIntersects(eye, end, hotspot);
			if (!direct || !hasLineOfSight(world, player, candidate, eye)) {
				continue;
			}
			double distance = PastureFootprint.distanceSquaredToBounds(hotspot, eye);
			if (best == null || PastureInteractionTargeting.compare(direct, distance,
					candidate.func_174877_v(), candidate.getPastureId(), bestDirect, bestDistance,
					best.func_174877_v(), best.getPastureId()) < 0) {
				best = candidate;
				bestDirect = direct;
				bestDistance = distance;
			}
		}
		return best;
	}

	/**
	 * Checks one known root instead of searching: the root chunk must be loaded, its tile must be
	 * an initialized, unquarantined pasture with the given id, and the player must reach and see
	 * it.
	 */
	public static boolean isClientInteractionTargetValid(World world, PlayerEntity player,
			UUID pastureId, BlockPos root) {
		if (world == null || player == null || pastureId == null || root == null
				|| player.field_70170_p != world || !world.func_175667_e(root)
				|| !player.func_70089_S() || player.func_175149_v()) {
			return false;
		}
		TileEntity entity = world.func_175625_s(root);
		if (!(entity instanceof PastureTileEntity)) {
			return false;
		}
		PastureTileEntity tile = (PastureTileEntity) entity;
		return tile.isInitialized() && !tile.isQuarantined() && pastureId.equals(tile.getPastureId())
				&& validateReachAndSight(player, tile);
	}

	/**
	 * Convenience form taking the tile; a null tile or a tile without an id gives false.
	 */
	public static boolean isClientInteractionTargetValid(World world, PlayerEntity player,
			PastureTileEntity tile) {
		return tile != null && tile.getPastureId() != null && isClientInteractionTargetValid(
				world, player, tile.getPastureId(), tile.func_174877_v());
	}

	/**
	 * Creative-removal targeting. It differs from interaction targeting in using the full
	 * selection geometry, a 6.25-block ray, and, when the world is a ServerWorld, requiring each
	 * candidate to match its index entry. The nearest valid hit point wins.
	 */
	@Nullable
	public static PastureTileEntity resolveCreativeRemovalTarget(World world, PlayerEntity player) {
		if (world == null || player == null || player.field_70170_p != world
				|| !player.func_70089_S() || player.func_175149_v()
				|| !player.func_184812_l_()) {
			return null;
		}
		PastureWorldData data = world instanceof ServerWorld
				? PastureWorldData.get((ServerWorld) world) : null;
		if (data != null && data.isQuarantined()) {
			return null;
		}
		PastureTileEntity best = null;
		double bestDistance = Double.POSITIVE_INFINITY;
		Vector3d eye = player.func_174824_e(1.0F);
		for (PastureTileEntity candidate : loadedRootsNear(world, player.func_233580_cy_())) {
			if (!candidate.isInitialized() || candidate.isQuarantined()
					|| candidate.getPastureId() == null || candidate.func_145831_w() != world
					|| (data != null && !indexMatchesTile(
							data.get(candidate.getPastureId()), candidate))) {
				continue;
			}
			Vector3d target = creativeRemovalTargetPoint(world, player, candidate, eye);
			if (target == null) {
				continue;
			}
			double distance = eye.func_72436_e(target);
			if (best == null || PastureInteractionTargeting.compare(true, distance,
					candidate.func_174877_v(), candidate.getPastureId(), true, bestDistance,
					best.func_174877_v(), best.getPastureId()) < 0) {
				best = candidate;
				bestDistance = distance;
			}
		}
		return best;
	}

	/**
	 * Squared eye distance to the creative-removal hit point, or positive infinity when no valid
	 * hit exists, so callers can compare values without a null check.
	 */
	public static double creativeRemovalDistanceSquared(
			World world, PlayerEntity player, PastureTileEntity tile) {
		if (world == null || player == null || tile == null) {
			return Double.POSITIVE_INFINITY;
		}
		Vector3d eye = player.func_174824_e(1.0F);
		Vector3d target = creativeRemovalTargetPoint(world, player, tile, eye);
		return target == null
				? Double.POSITIVE_INFINITY : eye.func_72436_e(target);
	}

	/**
	 * Casts the look ray against the pasture's selection shapes and returns the nearest hit point,
	 * but only when no foreign block and no other collidable entity lies in front of it. A
	 * near-zero look vector, or a hit under 0.01 blocks from the eye (squared distance below
	 * 1e-4), gives null.
	 */
	@Nullable
	private static Vector3d creativeRemovalTargetPoint(World world, PlayerEntity player,
			PastureTileEntity tile, Vector3d eye) {
		Vector3d look = player.func_70040_Z();
		if (look.func_189985_c() < 1.0E-8D) {
			return null;
		}
		Vector3d end = eye.func_178787_e(
				look.func_72432_b().func_186678_a(CREATIVE_ATTACK_REACH));
		PastureSceneGeometry.SelectionHit hit =
				PastureSceneGeometry.nearestCreativeSelectionHit(
						tile.func_174877_v(), tile.getFacing(), eye, end);
		Vector3d target = hit == null ? null : hit.getPoint();
		if (target == null || target.func_72436_e(eye) < 1.0E-4D
				|| !isClearCreativeRay(world, player, tile, eye, target)
				|| hasCreativeForegroundEntity(world, player, tile, eye, target)) {
			return null;
		}
		return target;
	}

	/**
	 * A block hit is accepted only when it lies in the pasture's occupied set and is a pasture
	 * root or part block; any other block between the eye and the target blocks removal.
	 */
	private static boolean isClearCreativeRay(World world, PlayerEntity player,
			PastureTileEntity tile, Vector3d eye, Vector3d target) {
		BlockRayTraceResult hit = world.func_217299_a(new RayTraceContext(eye, target,
				RayTraceContext.BlockMode.OUTLINE,
				RayTraceContext.FluidMode.NONE, player));
		if (hit.func_216346_c() == RayTraceResult.Type.MISS) {
			return true;
		}
		BlockPos pos = hit.func_216350_a();
		if (!PastureSceneGeometry.occupied(tile.func_174877_v(), tile.getFacing()).contains(pos)) {
			return false;
		}
		BlockState state = world.func_180495_p(pos);
		return state.func_177230_c() == PastureContent.PASTURE_BLOCK
				|| state.func_177230_c() == PastureContent.PASTURE_PART_BLOCK;
	}

	/**
	 * Searches entities in the player's box swept along the ray and grown by one block, skipping
	 * spectators, non-collidable entities and this pasture's own receiver. An entity whose box,
	 * grown by 0.1, contains the eye or meets the ray no farther away than the pasture hit blocks
	 * targeting.
	 */
	private static boolean hasCreativeForegroundEntity(World world, PlayerEntity player,
			PastureTileEntity tile, Vector3d eye, Vector3d target) {
		Vector3d ray = target.func_178788_d(eye);
		net.minecraft.util.math.AxisAlignedBB search = player.func_174813_aQ()
				.func_216361_a(ray).func_186662_g(1.0D);
		double pastureDistance = eye.func_72436_e(target);
		for (Entity entity : world.func_175674_a(player, search, candidate ->
				!candidate.func_175149_v() && candidate.func_70067_L()
				&& (!(candidate instanceof PastureDamageReceiverEntity)
						|| !tile.getPastureId().equals(
								((PastureDamageReceiverEntity) candidate).getPastureId())))) {
			net.minecraft.util.math.AxisAlignedBB bounds = entity.func_174813_aQ()
					.func_186662_g(0.1D);
			Vector3d intersection = bounds.func_72318_a(eye) ? eye
					: bounds.func_216365_b(eye, target).orElse(null);
			if (intersection != null
					&& eye.func_72436_e(intersection) <= pastureDistance) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Shared physical check: same world, initialized tile, player box inside the interaction zone,
	 * a 6-block look ray through the interaction bounds, and at least one unobstructed sight
	 * sample.
	 */
	static boolean validateReachAndSight(PlayerEntity player, PastureTileEntity tile) {
		if (player == null || tile == null || player.field_70170_p != tile.func_145831_w()
				|| !tile.isInitialized()) {
			return false;
		}
		if (!PastureFootprint.canInteractFrom(tile.func_174877_v(), tile.getFacing(), player.func_174813_aQ())) {
			return false;
		}
		Vector3d eye = player.func_174824_e(1.0F);
		Vector3d end = eye.func_178787_e(player.func_70040_Z().func_186678_a(6.0D));
		return rayIntersects(eye, end, PastureFootprint.interactionBounds(tile.func_174877_v(), tile.getFacing()))
				&& hasLineOfSight(player.field_70170_p, player, tile, eye);
	}

	/**
	 * Returns the root tile only when its chunk is loaded and the tile is initialized,
	 * unquarantined, not in runtime recovery and carries the expected id. Callers treat null as an
	 * invalid target.
	 */
	@Nullable
	static PastureTileEntity resolveTile(ServerWorld world, UUID pastureId, BlockPos root) {
		if (world == null || pastureId == null || root == null || !world.func_175667_e(root)) {
			return null;
		}
		TileEntity blockEntity = world.func_175625_s(root);
		if (!(blockEntity instanceof PastureTileEntity)) {
			return null;
		}
		PastureTileEntity tile = (PastureTileEntity) blockEntity;
		return tile.isInitialized() && !tile.isQuarantined() && !tile.isRuntimeRecoveryPending() && pastureId
				.equals(tile.getPastureId()) ? tile : null;
	}

	/**
	 * Maps a damage receiver back to its pasture. The receiver's facing must match too, so a
	 * receiver left over from a re-oriented root is refused.
	 */
	@Nullable
	public static PastureTileEntity resolveDamageTarget(ServerWorld world, PastureDamageReceiverEntity receiver) {
		if (world == null || receiver == null || receiver.getPastureId() == null) {
			return null;
		}
		PastureTileEntity tile = resolveTile(world, receiver.getPastureId(), receiver.getRootPos());
		return tile != null && tile.getFacing() == receiver.getFacing() ? tile : null;
	}

	/**
	 * Only the receiver whose UUID the tile records is valid; another receiver bound to the same
	 * pasture is not.
	 */
	public static boolean isValidReceiver(ServerWorld world, PastureDamageReceiverEntity receiver) {
		PastureTileEntity tile = resolveDamageTarget(world, receiver);
		return tile != null && tile.getReceiverId() != null && tile.getReceiverId().equals(receiver.func_110124_au());
	}

	/**
	 * Routes damage from a village attacker into the raid engine once the facility damage policy
	 * allows the responsible player. Accepted damage schedules a deferred write, and if the engine
	 * reports destruction the raid is resolved inside this call.
	 */
	public static void applyAuthorizedDamage(ServerWorld world, PastureTileEntity tile,
			VillageMissionTypes.VillageId attackerVillage, @Nullable UUID responsiblePlayer, double amount) {
		if (world == null || tile == null || tile.isRuntimeRecoveryPending() || attackerVillage == null || amount <= 0.0D) {
			return;
		}
		if (!VillageFacilityDamagePolicy.allowsDamage(world, responsiblePlayer)) {
			return;
		}
		PastureRaidEngine.DamageResult result = PastureRaidEngine
				.applyDamage(tile.state(), attackerVillage.name(), responsiblePlayer, amount, world.func_82737_E());
		if (!result.isAccepted()) {
			return;
		}
		tile.markDomainStateChangedDeferred();
		if (result.isDestroyed()) {
			resolveRaidDestruction(world, tile);
		}
	}

	/**
	 * Keeps exactly one damage receiver bound to the tile. A recorded receiver that still matches
	 * returns early unless a duplicate audit is forced. Otherwise every receiver for this pasture
	 * and root near the damage bounds is swept: mismatched ones are removed, the recorded one (or
	 * else the first found) is kept, the rest are removed, and a new one is spawned when none
	 * remains. Returns false when the area is not loaded, the receiver type is missing or spawning
	 * fails.
	 */
	private static boolean ensureReceiver(ServerWorld world, PastureTileEntity tile, boolean forceDuplicateAudit) {
		if (world == null || tile == null || tile.getPastureId() == null || PastureContent.DAMAGE_RECEIVER == null) {
			return false;
		}
		PastureDamageReceiverEntity existing = null;
		if (tile.getReceiverId() != null) {
			Entity entity = world.func_217461_a(tile.getReceiverId());
			if (entity instanceof PastureDamageReceiverEntity && isReceiverBoundToTile((PastureDamageReceiverEntity) entity, tile)) {
				existing = (PastureDamageReceiverEntity) entity;
				if (!forceDuplicateAudit) {
					return true;
				}
			}
		}
		// The search box is the damage bounds grown by two blocks. All covering chunks must be
		// loaded first, or a receiver in an unloaded chunk would be missed and a duplicate
		// spawned.
		AxisAlignedBB query = PastureSceneGeometry.damageBounds(tile.func_174877_v(), tile.getFacing()).func_186662_g(2.0D);
		if (!isBoundsLoaded(world, query)) {
			return false;
		}
		List<PastureDamageReceiverEntity> bound = world.func_175647_a(PastureDamageReceiverEntity.class, query,
				entity -> tile.getPastureId().equals(entity.getPastureId()) && tile.func_174877_v().equals(entity.getRootPos()));
		// The recorded receiver always wins when found, replacing any earlier pick. Without it,
		// the first bound receiver in the query result survives.
		PastureDamageReceiverEntity survivor = existing;
		for (PastureDamageReceiverEntity receiver : bound) {
			if (!isReceiverBoundToTile(receiver, tile)) {
				receiver.func_70106_y();
			} else if (survivor == null || tile.getReceiverId() != null && tile.getReceiverId()
					.equals(receiver.func_110124_au())) {
				if (survivor != null && survivor != receiver) {
					survivor.func_70106_y();
				}
				survivor = receiver;
			} else if (survivor != receiver) {
				receiver.func_70106_y();
			}
		}
		if (survivor == null) {
			survivor = new PastureDamageReceiverEntity(PastureContent.DAMAGE_RECEIVER, world);
			survivor.bind(tile.getPastureId(), tile.func_174877_v(), tile.getFacing());
			if (!world.func_217376_c(survivor)) {
				survivor.func_70106_y();
				return false;
			}
		}
		// The id is set even when unchanged; tickRoot compares ids before and after to decide
		// whether to write the index.
		tile.setReceiverId(survivor.func_110124_au());
		return true;
	}

	/**
	 * Binding requires the same pasture id, root position and facing.
	 */
	private static boolean isReceiverBoundToTile(PastureDamageReceiverEntity receiver, PastureTileEntity tile) {
		return receiver != null && tile != null && tile.getPastureId().equals(receiver.getPastureId()) && tile
				.func_174877_v().equals(receiver.getRootPos()) && tile.getFacing() == receiver.getFacing();
	}

	/**
	 * Opens a hold session after access reconciliation. Owners get FRIENDLY, non-owner
	 * administrators ADMIN_PENDING with no village yet, and everyone else HOSTILE, which needs a
	 * village and is refused while vulnerable, recovering, protected or with an unsettled paid
	 * transaction. Owners and administrators are refused while the raid phase locks management.
	 */
	private static void startInteraction(ServerPlayerEntity player, PastureTileEntity tile, int sequence) {
		// Starting a hold closes any open management screen for the player.
		MANAGEMENT_SESSIONS.remove(player.func_110124_au());
		MiningFacilityVillageAccess.refreshAuthoritative(player);
		if (!reconcileForAccess((ServerWorld) player.field_70170_p, tile)) {
			sendInactiveSession(player, tile.getPastureId(), sequence, "Pasture recovery is unresolved; interaction remains locked.");
			return;
		}
		boolean friendly = PastureOwnership.isOwnedBy(player, tile.state());
		boolean administrator = !friendly && MiningFacilityVillageAccess.canAssignVillage(player);
		VillageMissionTypes.VillageId playerVillage = MiningFacilityVillageAccess.village(player);
		if (!friendly && !administrator && playerVillage == null) {
			sendInactiveSession(player, tile.getPastureId(), sequence, "A canonical village is required to capture this pasture.");
			return;
		}
		long now = player.field_70170_p.func_82737_E();
		PastureRaidState raid = tile.state().getRaidState();
		if ((friendly || administrator) && raid.getPhase().locksManagement()) {
			sendInactiveSession(player, tile.getPastureId(), sequence, "Pasture collection is locked during capture or vulnerability.");
			return;
		}
		if (!friendly && !administrator) {
			boolean lockedForCapture = raid.getPhase() == PastureRaidPhase.VULNERABLE || raid.getPhase() == PastureRaidPhase.RECOVERING
					|| tile.state().isProtectedAt(now)
					|| hasUnsettledUpgrade(PastureWorldData.get((ServerWorld) player.field_70170_p), tile.state());
			if (lockedForCapture) {
				sendInactiveSession(player, tile.getPastureId(), sequence, "This pasture cannot be captured right now.");
				return;
			}
		}
		InteractionMode mode = friendly ? InteractionMode.FRIENDLY
				: administrator ? InteractionMode.ADMIN_PENDING : InteractionMode.HOSTILE;
		// The session stores the tile's interaction revision. Any later invalidation by actions,
		// recovery or reconstruction makes validation fail.
		InteractionSession session = new InteractionSession(player.func_110124_au(), tile.getPastureId(), tile.func_174877_v(),
				sequence, now, now, mode, mode == InteractionMode.ADMIN_PENDING ? null : playerVillage,
				tile.getInteractionRevision());
		putInteractionSession(session);
		sendSessionProgress(player, tile, session, true, "");
	}

	/**
	 * Converts an ADMIN_PENDING session into a HOSTILE capture after a 40-tick hold. Returns an
	 * empty string on success, or the denial text. The same capture locks as for ordinary
	 * attackers apply, and the player's village must not already own the pasture.
	 */
	private static String transitionAdministratorToCapture(ServerPlayerEntity player, PastureTileEntity tile,
			InteractionSession session, long now) {
		if (player == null || tile == null || session == null || session.mode != InteractionMode.ADMIN_PENDING) {
			return "The pasture interaction is no longer valid.";
		}
		MiningFacilityVillageAccess.refreshAuthoritative(player);
		VillageMissionTypes.VillageId playerVillage = MiningFacilityVillageAccess.village(player);
		if (playerVillage == null) {
			return "A canonical village is required to capture this pasture.";
		}
		PastureDomainState state = tile.state();
		VillageMissionTypes.VillageId ownerVillage = PastureOwnership.village(state.getOwnerId());
		if (ownerVillage == playerVillage) {
			return "Your village already owns this pasture.";
		}
		PastureRaidState raid = state.getRaidState();
		if (raid.getPhase() == PastureRaidPhase.VULNERABLE || raid.getPhase() == PastureRaidPhase.RECOVERING
				|| state.isProtectedAt(now)
				|| hasUnsettledUpgrade(PastureWorldData.get((ServerWorld) player.field_70170_p), state)) {
			return "This pasture cannot be captured right now.";
		}
		// The raid is ticked once with no presence so its phase is current before the session
		// joins the hostile index.
		tickRaidWithoutPresence((ServerWorld) player.field_70170_p, tile, now);
		session.mode = InteractionMode.HOSTILE;
		session.village = playerVillage;
		HOSTILE_SESSION_INDEX.add(session.pastureId, session.playerId);
		return "";
	}

	/**
	 * The first sequence seen for a player is accepted as is; after that each one must be exactly
	 * the previous plus one, wrapping from 1000000000 to 1. For example, after 41 only 42 is
	 * accepted, and after 1000000000 only 1.
	 */
	private static boolean acceptStartSequence(UUID playerId, int sequence) {
		Integer previous = LAST_INTERACTION_SEQUENCE.get(playerId);
		if (previous != null) {
			// Sequence numbers wrap back to 1 once they grow large.
			int expected = previous >= 1000000000 ? 1 : previous + 1;
			if (sequence != expected) {
				return false;
			}
		}
		LAST_INTERACTION_SEQUENCE.put(playerId, sequence);
		return true;
	}

	/**
	 * Rate limit shared by START and KEEPALIVE, with 5 passed as the spacing and -1 meaning no
	 * earlier request. Only accepted requests update the stored tick.
	 */
	private static boolean acceptInteractionWork(UUID playerId, long now) {
		Long previous = LAST_INTERACTION_WORK_TICK.get(playerId);
		if (!PasturePerformancePolicy.shouldAcceptRequest(now, previous == null ? -1L : previous, 5L)) {
			return false;
		}
		LAST_INTERACTION_WORK_TICK.put(playerId, now);
		return true;
	}

	/**
	 * Replaces the player's session and keeps the hostile index in step: the previous session is
	 * removed from it, and the new one is added only when HOSTILE.
	 */
	private static void putInteractionSession(@Nullable InteractionSession session) {
		if (session == null) {
			return;
		}
		InteractionSession previous = SESSIONS.put(session.playerId, session);
		if (previous != null) {
			HOSTILE_SESSION_INDEX.remove(previous.pastureId, previous.playerId);
		}
		if (session.mode == InteractionMode.HOSTILE) {
			HOSTILE_SESSION_INDEX.add(session.pastureId, session.playerId);
		}
	}

	/**
	 * Removes and returns a session and drops it from the hostile index; a null or unknown id
	 * gives null.
	 */
	@Nullable
	private static InteractionSession removeInteractionSession(UUID playerId) {
		InteractionSession removed = playerId == null ? null : SESSIONS.remove(playerId);
		if (removed != null) {
			HOSTILE_SESSION_INDEX.remove(removed.pastureId, removed.playerId);
		}
		return removed;
	}

	private static boolean validateInteractionRelation(ServerPlayerEntity player, PastureTileEntity tile,
			InteractionSession session, long now) {
		return validateInteractionRelation(player, tile, session, now, true);
	}

	/**
	 * Tick-time variant that repeats the reach, sight and authority checks only when 5 or more
	 * ticks have passed since the last successful validation.
	 */
	private static boolean validateInteractionRelationForTick(ServerPlayerEntity player, PastureTileEntity tile,
			InteractionSession session, long now) {
		boolean requiresWorldValidation = session != null && now - session.lastValidatedTick >= 5L;
		return validateInteractionRelation(player, tile, session, now, requiresWorldValidation);
	}

	/**
	 * The cheap checks always run: alive, not spectating, heartbeat no more than 30 ticks old,
	 * unchanged interaction revision, same world. When world validation is required it also checks
	 * reach and sight and the mode's authority: ownership for FRIENDLY; the assignment permission
	 * with management unlocked for ADMIN_PENDING; for HOSTILE, the same village as at start, not
	 * an owner, and damage allowed. Success records the validation tick.
	 */
	private static boolean validateInteractionRelation(ServerPlayerEntity player, PastureTileEntity tile,
			InteractionSession session, long now, boolean requireWorldValidation) {
		if (player == null || tile == null || session == null || !player.func_70089_S() || player.func_175149_v()) {
			return false;
		}
		if (now - session.lastHeartbeatTick > INTERACTION_HEARTBEAT_TIMEOUT_TICKS || tile.getInteractionRevision() != session.interactionRevision
				|| player.field_70170_p != tile.func_145831_w()) {
			return false;
		}
		if (!requireWorldValidation) {
			return true;
		}
		if (!validateReachAndSight(player, tile)) {
			return false;
		}
		// Village access is refreshed only when older than 20 ticks, which bounds lookups during
		// long holds.
		MiningFacilityVillageAccess.refreshIfOlderThan(player, 20L);
		boolean valid;
		if (session.mode == InteractionMode.FRIENDLY) {
			valid = PastureOwnership.isOwnedBy(player, tile.state());
		} else if (session.mode == InteractionMode.ADMIN_PENDING) {
			valid = MiningFacilityVillageAccess.canAssignVillage(player)
					&& !tile.state().getRaidState().getPhase().locksManagement();
		} else {
			VillageMissionTypes.VillageId village = MiningFacilityVillageAccess.village(player);
			valid = village != null && village == session.village
					&& !PastureOwnership.isOwnedBy(player, tile.state())
					&& VillageFacilityDamagePolicy.allowsDamage((ServerWorld) player.field_70170_p, player.func_110124_au());
		}
		if (valid) {
			session.lastValidatedTick = now;
		}
		return valid;
	}

	/**
	 * Removes the session before notifying, so a packet that arrives afterwards finds no session.
	 */
	private static void cancelInteraction(ServerPlayerEntity player, InteractionSession session, String message) {
		removeInteractionSession(player.func_110124_au());
		sendInactiveSession(player, session.pastureId, session.sequence, message);
	}

	/**
	 * Tells the client a hold is over. pasture_id and facility_id carry the same id, and the
	 * sequence is echoed back.
	 */
	private static void sendInactiveSession(ServerPlayerEntity player, UUID pastureId, int sequence, String message) {
		CompoundNBT payload = new CompoundNBT();
		if (pastureId != null) {
			payload.func_186854_a("pasture_id", pastureId);
			payload.func_186854_a("facility_id", pastureId);
		}
		payload.func_74757_a("active", false);
		payload.func_74757_a("complete", true);
		payload.func_74778_a("state", "IDLE");
		payload.func_74768_a("sequence", sequence);
		payload.func_74778_a("message", message == null ? "" : message);
		PastureNetwork.sendSession(player, payload);
	}

	/**
	 * Closing notice for a management screen. The notice id includes the session generation, so
	 * closes of different sessions have distinct ids.
	 */
	private static void sendManagementClosed(ServerPlayerEntity player, @Nullable ManagementSession session, String reason) {
		if (player == null || session == null) {
			return;
		}
		CompoundNBT notice = new CompoundNBT();
		notice.func_186854_a("pasture_id", session.pastureId);
		notice.func_186854_a("facility_id", session.pastureId);
		notice.func_186854_a("management_session", session.sessionId);
		notice.func_74757_a("management_closed", true);
		notice.func_74778_a("notice_id", session.pastureId + ":management_closed:" + session.generation);
		notice.func_74778_a("kind", "management_closed");
		notice.func_74778_a("title", "Pasture");
		notice.func_74778_a("message", reason == null ? "Pasture management closed." : reason);
		notice.func_74778_a("severity", "warning");
		notice.func_74768_a("duration_ticks", 80);
		PastureNetwork.sendNotice(player, notice);
	}

	/**
	 * Progress packet for the hold UI. Friendly and admin holds report elapsed ticks against 40;
	 * hostile holds report the raid's capture progress against 300.
	 */
	private static void sendSessionProgress(ServerPlayerEntity player, PastureTileEntity tile, InteractionSession session,
			boolean active, String message) {
		CompoundNBT payload = new CompoundNBT();
		payload.func_186854_a("pasture_id", session.pastureId);
		payload.func_186854_a("facility_id", session.pastureId);
		payload.func_74757_a("active", active);
		payload.func_74757_a("complete", !active);
		payload.func_74778_a("state", active ? session.mode == InteractionMode.FRIENDLY ? "COLLECTING"
				: session.mode == InteractionMode.ADMIN_PENDING ? "MANAGING" : "CAPTURING"
				: "IDLE");
		payload.func_74778_a("mode", session.mode == InteractionMode.FRIENDLY ? "FRIENDLY"
				: session.mode == InteractionMode.ADMIN_PENDING ? "ADMIN" : "CAPTURE");
		long now = player.field_70170_p.func_82737_E();
		long progress = session.mode == InteractionMode.FRIENDLY || session.mode == InteractionMode.ADMIN_PENDING
				? Math.max(0L, now - session.startTick) : tile == null ? 0L : tile.state().getRaidState().getCaptureProgressTicks();
		payload.func_74772_a("progress_ticks", progress);
		payload.func_74772_a("required_ticks",
				session.mode == InteractionMode.FRIENDLY || session.mode == InteractionMode.ADMIN_PENDING ? 40L : 300L);
		payload.func_74768_a("sequence", session.sequence);
		payload.func_74772_a("revision", tile == null ? 0L : tile.getInteractionRevision());
		payload.func_74778_a("message", message == null ? "" : message);
		PastureNetwork.sendSession(player, payload);
	}

	/**
	 * Opens a management session for an owner or administrator while management is not locked,
	 * replacing any earlier one for the player, and sends a full snapshot at once. The random
	 * session id and the management revision at open time must be echoed by every action, and the
	 * session expires 6000 ticks after opening.
	 */
	private static void openManagementSession(ServerPlayerEntity player, PastureTileEntity tile) {
		if (player == null || tile == null || !player.func_70089_S() || player.func_175149_v()
				|| !(player.field_70170_p instanceof ServerWorld)
				|| !World.field_234918_g_.equals(player.field_70170_p.func_234923_W_())) {
			return;
		}
		if (!PastureOwnership.isOwnedBy(player, tile.state()) && !MiningFacilityVillageAccess.canAssignVillage(player)) {
			return;
		}
		if (tile.state().getRaidState().getPhase().locksManagement()) {
			return;
		}
		long now = player.field_70170_p.func_82737_E();
		// The generation counter is shared across all players and only grows, so successive
		// sessions never reuse a value within a run.
		long generation = ++nextManagementGeneration;
		ManagementSession session = new ManagementSession(player.func_110124_au(), tile.getPastureId(), tile.func_174877_v(),
				UUID.randomUUID(), now + 6_000L, generation, tile.getManagementRevision());
		MANAGEMENT_SESSIONS.put(player.func_110124_au(), session);
		PastureNetwork.sendSnapshot(player, buildSnapshot(player, tile, session), true);
		session.lastSentDomainRevision = tile.state().getRevision();
		session.lastSnapshotSentTick = now;
	}

	/**
	 * Returns null when the request may proceed, otherwise the rejection text. Checks run in
	 * order: dimension string, player state, session identity against the tile, agreement with the
	 * index, expiry and nonce order, revision agreement, then reach and sight. For example, a
	 * session at revision 7 while the tile moved to 8 is rejected as changed.
	 */
	@Nullable
	private static String validateManagementSession(ServerPlayerEntity player, PastureTileEntity tile, ManagementSession session,
			UUID sessionId, String dimensionId, long snapshotRevision, int requestSequence, long now) {
		if (!"minecraft:overworld".equals(dimensionId)) {
			return "The pasture dimension is invalid.";
		}
		if (player == null || !player.func_70089_S() || player.func_175149_v() || !(player.field_70170_p instanceof ServerWorld)
				|| !World.field_234918_g_.equals(player.field_70170_p.func_234923_W_())) {
			return "You can no longer manage this pasture.";
		}
		if (tile == null || session == null || !session.sessionId.equals(sessionId)
				|| !session.playerId.equals(player.func_110124_au()) || !session.pastureId.equals(tile.getPastureId())
				|| !session.root.equals(tile.func_174877_v())) {
			return "The pasture management session expired.";
		}
		PastureWorldData data = PastureWorldData.get((ServerWorld) player.field_70170_p);
		if (data.isQuarantined() || !indexMatchesTile(data.get(tile.getPastureId()), tile)) {
			return "Pasture data is unavailable or no longer authoritative.";
		}
		// Nonces must strictly increase within a session; a repeated or lower nonce is treated as
		// a replay.
		if (now > session.expiresAtTick || requestSequence <= session.lastRequestNonce) {
			return "A stale or replayed pasture request was rejected.";
		}
		// The client's snapshot revision, the tile and the session must all agree, so any change
		// since the last snapshot forces a reopen.
		if (snapshotRevision != tile.getManagementRevision() || snapshotRevision != session.snapshotRevision) {
			return "The pasture changed; reopen its management screen.";
		}
		if (!validateReachAndSight(player, tile)) {
			return "You can no longer manage this pasture.";
		}
		session.lastValidatedTick = now;
		return null;
	}

	/**
	 * Runs one validated action on the tile's live state. Locked management, and paid actions
	 * while any hostile session exists, are rejected first. Deposits work on a copy and commit
	 * only after the wheat is removed; withdrawal and collection change state directly and insert
	 * only what fits. Paid actions go through their receipt-based transactions, and any runtime
	 * exception becomes a rejected outcome.
	 */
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
		// Paid actions are also locked while a hostile session is open, even before the raid phase
		// itself locks management.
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
					int requested = action == PastureNetwork.FacilityAction.DEPOSIT_ONE
						? 1
						: available;
					// The deposit is tried on a copy, so a full buffer or a failed item removal
					// leaves the live state unchanged; commitDomainState then installs the copy,
					// and a false return is reported as a rejection.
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
					// Withdrawal is capped by the player's free room for wheat. For example, 300
					// uncommitted wheat with room for 128 withdraws 128.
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

	/**
	 * Administrator change of a pasture's owner to a village, or back to the placer's personal id.
	 * The index is rewritten first with the new owner and state image and made durable; only then
	 * is the live tile switched. If the durable write or the live commit fails, the index is
	 * restored and saved again, and a rollback that cannot be made durable throws, which
	 * performAction turns into a rejection.
	 */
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
		// A blank or missing name means unassign, which returns ownership to the personal id built
		// from the original placer.
		if (requestedVillageName == null || requestedVillageName.trim().isEmpty()) {
			targetOwnerId = PastureOwnership.forPlacer(null, current.getPlacerId());
			targetName = "Personal / Unassigned";
		} else {
			// The requested name is canonicalized first and must then parse to a known village id.
			String canonicalVillage = LuckPermsVillageIntegration.canonicalVillageName(
				requestedVillageName
			);
			VillageMissionTypes.VillageId targetVillage = VillageMissionTypes.VillageId.parse(
				canonicalVillage
			);
			if (canonicalVillage.isEmpty() || targetVillage == null) {
				return ActionOutcome.rejected(
					"That village is not available for pasture assignment."
				);
			}
			targetOwnerId = targetVillage.name();
			targetName = targetVillage.displayName() + " Village";
		}
		if (targetOwnerId.equals(current.getOwnerId())) {
			return ActionOutcome.noOp("This pasture already belongs to " + targetName + ".");
		}

		final PastureDomainState replacement;
		final byte[] beforeImage;
		final byte[] afterImage;
		try {
			// Both images are built before any change so the rollback can restore the exact
			// earlier bytes.
			replacement = current.withOwnerIdentity(targetOwnerId);
			beforeImage = PastureStateCodec.encode(current);
			afterImage = PastureStateCodec.encode(replacement);
		} catch (IOException | RuntimeException exception) {
			return ActionOutcome.rejected("The pasture assignment could not be prepared safely.");
		}

		// The index refuses when the target owner already has a pasture or no longer shows the
		// current owner for this pasture.
		if (!data.reassignOwner(current.getPastureId(), current.getOwnerId(), targetOwnerId, afterImage)) {
			return ActionOutcome.rejected(targetName + " already has an active pasture, or the pasture changed while assigning it.");
		}
		// Durability is checked before the live tile changes, so a failure here leaves the tile
		// under its old owner.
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
		// If the live tile changed meanwhile, the durable index is rolled back so that index and
		// tile agree again.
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
		// Sessions of other players were authorized against the old owner and are closed; the
		// administrator's own management session stays open.
		invalidateSessionsAfterOwnerChange(world, pastureId, administratorId);
		return ActionOutcome.success(0L, "Pasture assigned to " + targetName + ".");
	}

	/**
	 * Removes and notifies every interaction session on this pasture, including the
	 * administrator's, and closes everyone else's management sessions. The identity checks on the
	 * removed value skip an entry that was replaced in the meantime.
	 */
	private static void invalidateSessionsAfterOwnerChange(
		ServerWorld world, UUID pastureId, UUID administratorId
	) {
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

	/**
	 * Only the two village assignment actions need the administrator permission.
	 */
	private static boolean isAdministratorAction(PastureNetwork.FacilityAction action) {
		return action == PastureNetwork.FacilityAction.ASSIGN_VILLAGE
			|| action == PastureNetwork.FacilityAction.UNASSIGN_VILLAGE;
	}

	/**
	 * True when any receipt for the pasture fails validation, or an upgrade, guard-upgrade or
	 * boss-contract receipt is neither applied nor cancelled. A missing argument also returns
	 * true, so callers refuse the operation.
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

    /**
     * Builds the management screen payload for one player: stored goods and capacities, tier and
     * next-tier stats, guard and boss options, raid timers, and per-player can_* flags with
     * disabled reasons. The flags need a session for this pasture and root that is unexpired and
     * either validated within 10 ticks or passing reach and sight now. Throws when the player is
     * missing or the tile is uninitialized.
     */
    public static CompoundNBT buildSnapshot(ServerPlayerEntity player, PastureTileEntity tile,
            @Nullable ManagementSession session) {
        if (player == null || tile == null || !tile.isInitialized()) {
            throw new IllegalArgumentException("Pasture snapshot requires player and root.");
        }
        try (IceeServerDiagnostics.Scope snapshotScope = IceeServerDiagnostics.begin("facility.pasture.snapshot_build", 1L,
                player.field_70170_p instanceof ServerWorld ? (ServerWorld) player.field_70170_p : null)) {
            PastureDomainState state = tile.state();
            PastureBalance.TierStats stats = PastureBalance.stats(state.getTier());
            // Inventory counts and free room come from this player, so the capacity fields show
            // what this player could carry right now.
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
            if (session != null) {
                payload.func_186854_a("management_session", session.sessionId);
                payload.func_74772_a("management_expires_tick", session.expiresAtTick);
                payload.func_74772_a("management_session_generation", session.generation);
            }
            payload.func_74778_a("owner_name", PastureOwnership.displayName(state.getOwnerId()));
            payload.func_74778_a("owner_type", PastureOwnership.isPersonal(state.getOwnerId()) ? "PERSONAL" : "VILLAGE");
            payload.func_74778_a("owner_village", state.getOwnerId());
            VillageMissionTypes.VillageId assignedVillage = PastureOwnership.village(state.getOwnerId());
            payload.func_74778_a("assigned_village_id", assignedVillage == null ? "" : assignedVillage.name());
            payload.func_186854_a("placer_id", state.getPlacerId());
            payload.func_74778_a("primary_species",
                    state.getPrimarySpecies() == null ? "UNSELECTED" : state.getPrimarySpecies().name());
            payload.func_74757_a("cow_active", state.isSpeciesActive(PastureSpecies.COW));
            payload.func_74757_a("sheep_active", state.isSpeciesActive(PastureSpecies.SHEEP));
            payload.func_74768_a("tier", state.getTier().getDisplayTier());
            payload.func_74768_a("max_tier", 4);
            payload.func_74780_a("health", state.getHealth());
            payload.func_74780_a("max_health", state.getMaximumHealth());
            payload.func_74772_a("leather_stored", state.getProductionState().getStoredLeather());
            payload.func_74772_a("wool_stored", state.getProductionState().getStoredWool());
            payload.func_74772_a("leather_capacity", stats.getOutputCapacity());
            payload.func_74772_a("wool_capacity", stats.getOutputCapacity());
            payload.func_74772_a("leather_collect_capacity",
                    Math.min(state.getProductionState().getStoredLeather(), leatherInventoryCapacity));
            payload.func_74772_a("wool_collect_capacity",
                    Math.min(state.getProductionState().getStoredWool(), woolInventoryCapacity));
            payload.func_74768_a("production_interval_ticks", 1200);
            payload.func_74780_a("production_multiplier", stats.getProductionMultiplier());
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
            // When the stored guard tier is above the configured maximum, the displayed maximum
            // follows the stored tier; a price is shown only below the configured maximum.
            int maxGuardT = Math.max(guardT, configuredMaxGuardT);
            boolean defenseOn = FacilityDefenseConfig.enabled();
            int upgradeCost = guardT < maxGuardT
                    && guardT < configuredMaxGuardT
                            ? FacilityDefenseConfig.pastureGuardUpgradeWheatCost(guardT)
                            : 0;
            long snapshotTick = player.field_70170_p.func_82737_E();
            long bossRemaining = Math.max(0L, state.getDefenseState()
                    .getBossReplacementAvailableAtGameTick() - snapshotTick);
            long lastBossTick = state.getDefenseRuntimeState().getLastBossDeploymentGameTick();
            // Remaining deployment cooldown is zero when no boss was ever deployed, marked by a
            // negative tick. Otherwise it is the cooldown minus the elapsed time, clamped at zero:
            // cooldown 6000, deployed at 10000, now 12000 gives 4000.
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
            // A session counts only when it targets this pasture and root and has not expired.
            boolean sessionLock = session != null && session.pastureId.equals(state.getPastureId())
                    && session.root.equals(tile.func_174877_v()) && player.field_70170_p.func_82737_E() <= session.expiresAtTick;
            // A recently validated session skips the reach and line-of-sight check.
            boolean lockValidated = sessionLock && (player.field_70170_p.func_82737_E() - session.lastValidatedTick) < 10L
                    || sessionLock && validateReachAndSight(player, tile);
            // Owners can manage; administrators can only view details and assign a village, and
            // only while nothing locks management.
            boolean canManage = lockValidated && owner && !locked;
            boolean canViewDetails = lockValidated && (owner || pastureAdmin) && !locked;
            boolean settlementPendingForAdmin = hasUnsettledUpgrade(
                    PastureWorldData.get((ServerWorld) player.field_70170_p), state);
            boolean protectedForAdmin = state.isProtectedAt(player.field_70170_p.func_82737_E());
            // Assignment also needs resolvable village data, no raid protection and no unsettled
            // paid transaction, the same conditions reassignVillageOwner enforces.
            boolean canAssignVillage = pastureAdmin && villageAuthorityAvailable
                    && canViewDetails && !protectedForAdmin && !settlementPendingForAdmin;
            boolean canCollect = leatherInventoryCapacity > 0 && state.getProductionState().getStoredLeather() > 0L
                    || woolInventoryCapacity > 0 && state.getProductionState().getStoredWool() > 0L;
            boolean hasStoredOutputs = state.getProductionState().getStoredLeather() > 0L
                    || state.getProductionState().getStoredWool() > 0L;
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
            payload.func_74778_a("management_disabled_reason",
                    locked ? state.isAutoReconstructing()
                            ? "The pasture is destroyed and will repair automatically."
                            : state.isResolvedTierOneDestruction()
                                    ? "The destroyed pasture is awaiting removal."
                                    : "Management is locked during capture or vulnerability."
                            : owner ? "" : "You do not own this pasture.");
            payload.func_74778_a("upgrade_disabled_reason",
                    upgrade == null ? "Tier IV is the maximum."
                            : !canManage ? "Pasture management is unavailable."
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
            // The operational status and its paused reason are computed from the same state as the
            // rest of the payload.
            PastureOperationalStatus productionStatus = PastureOperationalStatus.resolve(state);
            payload.func_74778_a("operational_state", productionStatus.name());
            payload.func_74778_a("production_paused_reason", pausedReason(productionStatus));
            return payload;
        }
    }

    /**
     * Text shown for a paused status; statuses not listed map to an empty string.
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
     * The first failing condition wins, in a fixed order; an empty string means assignment is
     * available.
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
     * Encodes known villages as ID=Display pairs joined by a vertical bar. Names that do not parse
     * to a village id are left out.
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
            String displayName = definition.getDisplayName().replaceAll("[\\p{Cntrl}]", "")
                    .replace('|', '/').replace('~', '-');
            String entry = definition.getId()
                    + "~"
                    + displayName
                    + "~"
                    + pastureBossWheatCost(definition);
            // The separator is counted before the bound check, so the final string never exceeds
            // 4096 characters; an oversized catalog throws instead of sending a cut-off list.
            int added = builder.length() == 0 ? 0 : 1;
            if (builder.length() + added + entry.length() > DEFENSE_BOSS_OPTIONS_MAX_WIRE_LENGTH) {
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
     * Brings a pasture up to date before a player acts on it. A pending runtime recovery must
     * match and reconcile with the index. Pending upgrades and defense purchases are settled, and
     * while recovering, reconstructing or destroyed the raid receipt must settle. The raid and
     * production are then ticked to now, notices updated and the snapshot saved. False locks the
     * caller out.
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
        reconcilePendingUpgrade(world, tile);
        reconcilePendingDefensePurchases(world, tile);
        if ((recoveryPending || tile.state().isAutoReconstructing()
                || tile.state().isResolvedTierOneDestruction())
                && reconcilePendingRaidReceipt(world, tile)) {
            return false;
        }
        if (recoveryPending) {
            tile.completeRuntimeRecovery();
        }
        long now = world.func_82737_E();
        tickRaid(world, tile, now);
        PastureProductionEngine.reconcile(tile.state(), now);
        updateOperationalNotice(world, tile);
        tile.markStateChanged(false);
        persistIndexSnapshot(world, tile);
        return true;
    }

    /**
     * Writes the encoded live state into the index unless the tile reports that the last written
     * snapshot is current.
     */
    private static void persistIndexSnapshot(ServerWorld world, PastureTileEntity tile) {
        persistIndexSnapshot(world, tile, false);
    }

    /**
     * Encoding or update failures are swallowed; the tile is then not marked persisted, so a later
     * call tries again.
     */
    private static void persistIndexSnapshot(ServerWorld world, PastureTileEntity tile,
            boolean force) {
        if (world == null || tile == null || tile.getPastureId() == null || !tile.isInitialized()) {
            return;
        }
        if (!force && tile.isIndexSnapshotCurrent()) {
            return;
        }
        try {
            if (PastureWorldData.get(world).updateSnapshot(tile.getPastureId(),
                    tile.getReceiverId(), PastureStateCodec.encode(tile.state()))) {
                tile.recordIndexSnapshotPersisted();
            }
        } catch (IOException | RuntimeException ignored) {
        }
    }

	/**
	 * Tier upgrade as a resumable transaction keyed by pasture id and tier epoch. The receipt
	 * moves from prepared (result image stored durably), to debited (wheat taken and a player mark
	 * verified on disk), to applied (domain committed and index saved). A retry resumes from the
	 * receipt status, and the player mark stops a second charge while the receipt still reads
	 * prepared. The mark is retired after the terminal write.
	 */
	private static ActionOutcome performUpgrade(ServerPlayerEntity player, PastureTileEntity tile,
			PastureDomainState source) {
		if (!source.getTier().hasNextTier())
			return ActionOutcome.noOp("The pasture is already Tier IV.");
		ServerWorld world = (ServerWorld) player.field_70170_p;
		try (IceeServerDiagnostics.Scope ignored = IceeServerDiagnostics
				.begin("facility.pasture.upgrade_transaction", 1L, world)) {
			PastureWorldData data = PastureWorldData.get(world);
			String receiptKey = PastureWorldData.upgradeReceiptKey(source.getPastureId(), source.getTierEpoch());
			// Only one paid transaction may be open per pasture, though this one's own receipt may
			// be resumed.
			if (hasOtherUnsettledPurchase(data, source.getPastureId(), receiptKey))
				return ActionOutcome.rejected("Another paid pasture transaction must finish first.");
			int cost = PastureBalance.requireUpgradeCost(source.getTier()).getWheat();
			CompoundNBT receipt = data.receipt(receiptKey);
			PastureDomainState replacement = source.copy();
			replacement.upgradeToNextTier();
			if (receipt == null) {
				if (countItem(player, Items.field_151015_O) < cost)
					return ActionOutcome.noOp("You need " + cost + " wheat for this upgrade.");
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
					receipt.func_74773_a("ResultState", PastureStateCodec.encode(replacement));
				} catch (IOException error) {
					return ActionOutcome.rejected("The pasture upgrade could not be prepared.");
				}
				data.putReceipt(receiptKey, receipt);
				if (!persistAndVerifyPastureData(world, data, "upgrade_prepared"))
					return ActionOutcome.rejected("The pasture upgrade intent could not be made durable.");
			} else if (!upgradeReceiptMatches(receipt, source, player.func_110124_au(), cost)) {
				return ActionOutcome.rejected("The pasture upgrade receipt is inconsistent and was rejected.");
			}
			CompoundNBT persistent = player.getPersistentData();
			CompoundNBT debits = persistent.func_74775_l("IceeRamenPastureUpgradeDebits");
			String status = receipt.func_74779_i("Status");
			boolean debited = debits.func_74767_n(receiptKey);
			// Prepared and not yet debited: the wheat is removed and the mark set in player data.
			// If the player file cannot be verified the wheat is already gone, but the mark in
			// memory lets a retry carry on without charging again.
			if ("prepared".equals(status) && !debited) {
				if (countItem(player, Items.field_151015_O) < cost)
					return ActionOutcome.noOp("You need " + cost + " wheat for this upgrade.");
				if (!removeItem(player, Items.field_151015_O, cost))
					return ActionOutcome
							.rejected("The wheat upgrade payment could not be committed.");
				debits.func_74757_a(receiptKey, true);
				persistent.func_218657_a("IceeRamenPastureUpgradeDebits", debits);
				if (!persistAndVerifyPlayerRoot(player, "IceeRamenPastureUpgradeDebits", debits,
						"upgrade_debit_marker")) {
					return ActionOutcome
							.rejected("The wheat payment is secured; recovery is waiting for durable verification.");
				}
				debited = true;
			}
			if ("prepared".equals(status) && debited) {
				receipt.func_74778_a("Status", "debited");
				data.putReceipt(receiptKey, receipt);
				if (!persistAndVerifyPastureData(world, data, "upgrade_debited"))
					return ActionOutcome.rejected("The paid pasture upgrade is waiting for durable reconciliation.");
				status = "debited";
			}
			// An applied receipt whose target epoch equals the current epoch means this upgrade
			// already happened; any other epoch means it belongs to a different tier generation.
			if ("applied".equals(status)) {
				return source.getTierEpoch() == receipt.func_74763_f("TargetEpoch")
						? ActionOutcome.noOp("This pasture upgrade was already applied.")
						: ActionOutcome
								.rejected(
										"The pasture upgrade was already settled for another tier generation.");
			}
			// Commit needs a debited receipt. The domain change and index write happen before the
			// terminal status, so a stop in between is finished by reconcilePendingUpgrade.
			if (!"debited".equals(status) || !tile.commitDomainState(source, replacement))
				return ActionOutcome.rejected("The pasture upgrade could not be committed.");
			persistIndexSnapshot(world, tile);
			if (!persistAndVerifyPastureData(world, data, "upgrade_domain_applied"))
				return ActionOutcome.rejected("The pasture upgrade was applied and is waiting for durable reconciliation.");
			receipt.func_74778_a("Status", "applied");
			data.putReceipt(receiptKey, receipt);
			if (!persistAndVerifyPastureData(world, data, "upgrade_terminal"))
				return ActionOutcome.rejected("The pasture upgrade is waiting for terminal persistence.");
			// The debit mark is retired only after the receipt is durably applied. A failed save
			// here only leaves a stale mark for a settled receipt.
			debits.func_82580_o(receiptKey);
			persistent.func_218657_a("IceeRamenPastureUpgradeDebits", debits);
			persistAndVerifyPlayerRoot(player, "IceeRamenPastureUpgradeDebits", debits,
					"upgrade_debit_marker_retired");
			return ActionOutcome.success(cost,
					"Pasture upgraded to Tier " + replacement.getTier().getDisplayNumber() + ".");
		}
	}

	// Saves the pasture world data, forces the file to disk and verifies that the
	// landed snapshot matches the in-memory state. On any failure the data is
	// marked dirty again and false is returned.
	private static boolean persistAndVerifyPastureData(ServerWorld world, PastureWorldData data, String stage) {
		if (world == null || world.func_73046_m() == null || data == null || data.isQuarantined() || stage == null
				|| stage.isEmpty()) {
			return false;
		}
		// The expected image is captured before saving, so verification compares the file with
		// what was in memory at call time.
		CompoundNBT expected = data.func_189551_b(new CompoundNBT());
		try (IceeServerDiagnostics.Scope ignored = IceeServerDiagnostics
				.beginCritical("facility.pasture.targeted_world_data_save_verify", 1L, stage)) {
			data.func_76185_a();
			try (IceeServerDiagnostics.Scope saveScope = IceeServerDiagnostics
					.begin("facility.pasture.targeted_world_data_save", 1L, stage)) {
				ServerTargetedPersistence.saveWorldData(world.func_73046_m(), data);
			}
			File destination = ServerTargetedPersistence.worldDataFile(world.func_73046_m(), "iceeramen_pastures");
			if (!destination.isFile()) {
				data.func_76185_a();
				return false;
			}
			long bytes = IceeServerDiagnostics.isEnabled() ? destination.length() : 0L;
			try (IceeServerDiagnostics.Scope forceScope = IceeServerDiagnostics
					.begin("facility.pasture.targeted_world_data_force", bytes, stage)) {
				if (!ServerTargetedPersistence.forceFile(destination)) {
					data.func_76185_a();
					return false;
				}
			}
			long verifyBytes = IceeServerDiagnostics.isEnabled() ? destination.length() : 0L;
			try (IceeServerDiagnostics.Scope verifyScope = IceeServerDiagnostics
					.begin("facility.pasture.targeted_world_data_verify", verifyBytes, stage)) {
				CompoundNBT disk = CompressedStreamTools.func_244263_a(destination);
				// The file may wrap the payload under a data key; both layouts are accepted.
				CompoundNBT actual = disk.func_150297_b("data", 10) ? disk.func_74775_l("data") : disk;
				boolean matches = expected.equals(actual);
				if (!matches)
					data.func_76185_a();
				return matches;
			}
		} catch (Exception error) {
			data.func_76185_a();
			return false;
		}
	}

	/**
	 * Guard tier purchase keyed by pasture id and guard epoch. A new or previously cancelled
	 * receipt is prepared with source and target tiers, cost and encoded result, then made
	 * durable. An existing receipt must match the same player and source generation and keeps its
	 * recorded cost. commitDefensePurchase then runs the debit and apply steps.
	 */
	private static ActionOutcome performGuardUpgrade(ServerPlayerEntity player, PastureTileEntity tile,
			PastureDomainState source) {
		FacilityDefenseState defense = source.getDefenseState();
		int maximumGuardTier = FacilityDefenseConfig.maxGuardTier();
		ServerWorld world = (ServerWorld) player.field_70170_p;
		PastureWorldData data = PastureWorldData.get(world);
		String receiptKey = PastureWorldData.guardUpgradeReceiptKey(source.getPastureId(), defense.getGuardEpoch());
		if (hasOtherUnsettledPurchase(data, source.getPastureId(), receiptKey))
			return ActionOutcome.rejected("Another paid pasture transaction must finish first.");
		CompoundNBT receipt = data.receipt(receiptKey);
		// A cancelled receipt for this epoch is treated as absent, so the player can start the
		// purchase afresh.
		if (isCancelledDefensePurchaseReceipt(receiptKey, receipt))
			receipt = null;
		int cost;
		if (receipt == null) {
			if (!FacilityDefenseConfig.enabled())
				return ActionOutcome.rejected("Facility NPC defenses are retired.");
			if (defense.getGuardTier() >= maximumGuardTier)
				return ActionOutcome.noOp("The pasture guard defense is already at its maximum tier.");
			cost = FacilityDefenseConfig.pastureGuardUpgradeWheatCost(defense.getGuardTier());
			if (countItem(player, Items.field_151015_O) < cost)
				return ActionOutcome.noOp("You need " + cost + " wheat for this guard upgrade.");
			PastureDomainState replacement = source.copy();
			replacement.getDefenseState().upgradeGuardTier(maximumGuardTier);
			replacement.markDefenseStateChanged();
			receipt = PastureReceiptValidator.stamp(new CompoundNBT(), "guard_upgrade");
			receipt.func_186854_a("Pasture", source.getPastureId());
			receipt.func_186854_a("Player", player.func_110124_au());
			receipt.func_74772_a("SourceGuardEpoch", defense.getGuardEpoch());
			receipt.func_74768_a("SourceGuardTier", defense.getGuardTier());
			receipt.func_74772_a("TargetGuardEpoch", replacement.getDefenseState().getGuardEpoch());
			receipt.func_74768_a("TargetGuardTier", replacement.getDefenseState().getGuardTier());
			receipt.func_74768_a("WheatCost", cost);
			receipt.func_74778_a("Status", "prepared");
			try {
				receipt.func_74773_a("ResultState", PastureStateCodec.encode(replacement));
				PastureReceiptValidator.requireValid(receiptKey, receipt);
			} catch (IOException | RuntimeException error) {
				return ActionOutcome
						.rejected("The pasture guard upgrade could not be prepared.");
			}
			data.putReceipt(receiptKey, receipt);
			if (!persistAndVerifyPastureData(world, data, "guard_upgrade_prepared"))
				return ActionOutcome
						.rejected("The pasture guard-upgrade intent could not be made durable.");
		} else if (!guardUpgradeReceiptMatches(receipt, source, player.func_110124_au())) {
			return ActionOutcome.rejected("The pasture guard-upgrade receipt is inconsistent and was rejected.");
		} else {
			cost = receipt.func_74762_e("WheatCost");
		}
		return commitDefensePurchase(player, tile, source, data, receiptKey, receipt, cost,
				"IceeRamenPastureGuardUpgradeDebits", "guard upgrade",
				"Pasture guards upgraded to Tier " + receipt.func_74762_e("TargetGuardTier") + ".");
	}

	/**
	 * Boss contract purchase keyed by pasture id and contract epoch. It requires defenses enabled,
	 * the configured maximum guard tier and an expired replacement cooldown, and takes its cost
	 * from the catalog entry. An existing receipt must name the same boss and source contract, so
	 * choosing a different boss while one contract is pending is refused.
	 */
	private static ActionOutcome performBossHire(ServerPlayerEntity player, PastureTileEntity tile,
			PastureDomainState source, String selectedBossId) {
		FacilityDefenseState defense = source.getDefenseState();
		if (selectedBossId != null && selectedBossId.equals(defense.getBossContractId()))
			return ActionOutcome.noOp("That boss already holds this pasture contract.");
		ServerWorld world = (ServerWorld) player.field_70170_p;
		long now = world.func_82737_E();
		PastureWorldData data = PastureWorldData.get(world);
		String receiptKey = PastureWorldData.bossContractReceiptKey(source.getPastureId(),
				defense.getBossContractEpoch());
		if (hasOtherUnsettledPurchase(data, source.getPastureId(), receiptKey))
			return ActionOutcome.rejected("Another paid pasture transaction must finish first.");
		CompoundNBT receipt = data.receipt(receiptKey);
		if (isCancelledDefensePurchaseReceipt(receiptKey, receipt))
			receipt = null;
		String bossId;
		int cost;
		if (receipt == null) {
			if (!FacilityDefenseConfig.enabled())
				return ActionOutcome.rejected("Facility NPC defenses are retired.");
			int configuredMaximumGuardTier = FacilityDefenseConfig.maxGuardTier();
			if (defense.getGuardTier() < configuredMaximumGuardTier)
				return ActionOutcome.rejected("The maximum guard tier is required before hiring a boss.");
			int maximumGuardTier = Math.max(configuredMaximumGuardTier, defense.getGuardTier());
			if (!defense.isBossReplacementAvailableAt(now))
				return ActionOutcome.rejected("The pasture boss replacement cooldown is still active.");
			FacilityDefenseBossCatalog.Definition boss;
			try {
				boss = FacilityDefenseBossCatalog.require(selectedBossId);
			} catch (IllegalArgumentException error) {
				return ActionOutcome.rejected("That pasture-defense boss contract is unavailable.");
			}
			bossId = boss.getId();
			cost = pastureBossWheatCost(boss);
			if (countItem(player, Items.field_151015_O) < cost)
				return ActionOutcome.noOp("You need " + cost + " wheat for this boss contract.");
			PastureDomainState replacement = source.copy();
			if (!replacement.getDefenseState().hireBoss(bossId, now,
					FacilityDefenseConfig.bossReplacementCooldownTicks(), maximumGuardTier))
				return ActionOutcome.noOp("That boss already holds this pasture contract.");
			replacement.markDefenseStateChanged();
			receipt = PastureReceiptValidator.stamp(new CompoundNBT(), "boss_contract");
			receipt.func_186854_a("Pasture", source.getPastureId());
			receipt.func_186854_a("Player", player.func_110124_au());
			receipt.func_74772_a("SourceBossEpoch", defense.getBossContractEpoch());
			receipt.func_74778_a("SourceBossId",
					defense.getBossContractId() == null ? "" : defense.getBossContractId());
			receipt.func_74772_a("TargetBossEpoch", replacement.getDefenseState().getBossContractEpoch());
			receipt.func_74778_a("BossId", bossId);
			receipt.func_74772_a("PreparedAt", now);
			receipt.func_74772_a("ReplacementAvailableAt",
					replacement.getDefenseState().getBossReplacementAvailableAtGameTick());
			receipt.func_74768_a("WheatCost", cost);
			receipt.func_74778_a("Status", "prepared");
			try {
				receipt.func_74773_a("ResultState", PastureStateCodec.encode(replacement));
				PastureReceiptValidator.requireValid(receiptKey, receipt);
			} catch (IOException | RuntimeException error) {
				return ActionOutcome.rejected("The pasture boss contract could not be prepared.");
			}
			data.putReceipt(receiptKey, receipt);
			if (!persistAndVerifyPastureData(world, data, "boss_contract_prepared"))
				return ActionOutcome
						.rejected("The pasture boss-contract intent could not be made durable.");
		} else if (!bossContractReceiptMatches(receipt, source, player.func_110124_au(), selectedBossId)) {
			return ActionOutcome.rejected("The pasture boss-contract receipt is inconsistent and was rejected.");
		} else {
			cost = receipt.func_74762_e("WheatCost");
			bossId = receipt.func_74779_i("BossId");
		}
		// The display name falls back to the raw id when the catalog no longer lists the boss.
		FacilityDefenseBossCatalog.Definition recordedBoss = FacilityDefenseBossCatalog.find(bossId);
		String bossName = recordedBoss == null ? bossId : recordedBoss.getDisplayName();
		return commitDefensePurchase(player, tile, source, data, receiptKey, receipt, cost,
				"IceeRamenPastureBossContractDebits", "boss contract", bossName + " hired to defend this pasture.");
	}

    /**
     * Whether a player-side debit mark for a defense receipt is present, known to be absent, or
     * cannot be determined right now.
     */
    private enum DefenseDebitMarkerState {
        PRESENT,
        ABSENT,
        UNAVAILABLE
    }
    /**
     * Shared resumable commit for guard upgrades and boss contracts. If the state already carries
     * the receipt's target, the receipt is closed as applied and the mark retired. Otherwise the
     * delta is applied to a copy, wheat is taken once under the player mark, and the receipt moves
     * from prepared to debited to applied with a verified world-data write at each step; the mark
     * is retired last.
     */
    private static ActionOutcome commitDefensePurchase(ServerPlayerEntity player, PastureTileEntity tile,
            PastureDomainState source, PastureWorldData data, String receiptKey, CompoundNBT previousReceipt,
            int wheatCost, String debitMarkerRoot, String purchaseName, String successMessage) {
        ServerWorld world = (ServerWorld) player.field_70170_p;
        String phase = previousReceipt.func_74779_i("Status");
        CompoundNBT debitMarkers = player.getPersistentData().func_74775_l(debitMarkerRoot);
        try {
            // A mismatch with the paid source generation surfaces as a runtime exception from the
            // engine and is reported as a rejection.
            if (PastureDefensePurchaseEngine.isTargetAlreadyApplied(source, receiptKey, previousReceipt)) {
                if (!"applied".equals(phase)) {
                    previousReceipt.func_74778_a("Status", "applied");
                    data.putReceipt(receiptKey, previousReceipt);
                    if (!persistAndVerifyPastureData(world, data, "defense_purchase_recovered_terminal")) {
                        return ActionOutcome.rejected("The completed pasture " + purchaseName
                                + " is waiting for terminal persistence.");
                    }
                }
                debitMarkers.func_82580_o(receiptKey);
                player.getPersistentData().func_218657_a(debitMarkerRoot, debitMarkers);
                persistAndVerifyPlayerRoot(player, debitMarkerRoot, debitMarkers, "defense_debit_marker_retired");
                return ActionOutcome.noOp("This pasture " + purchaseName + " was already applied.");
            }
        } catch (RuntimeException ex) {
            return ActionOutcome.rejected("The pasture " + purchaseName
                    + " no longer matches its paid source generation.");
        }

        // An applied receipt without its target present means the state moved on inconsistently,
        // so it is refused and nothing is charged.
        if ("applied".equals(phase)) {
            return ActionOutcome.rejected("The settled pasture " + purchaseName
                    + " is missing its target defense generation.");
        }

        final PastureDomainState replacement;
        try {
            replacement = PastureDefensePurchaseEngine.applyDelta(source, receiptKey,
                    previousReceipt);
        } catch (RuntimeException ex) {
            return ActionOutcome.rejected("The pasture " + purchaseName
                    + " no longer matches its paid source generation.");
        }

        // The player mark, not the receipt, records that wheat was taken while the receipt still
        // reads prepared.
        boolean funded = debitMarkers.func_74767_n(receiptKey);
        if ("prepared".equals(phase) && !funded) {
            if (countItem(player, Items.field_151015_O) < wheatCost) {
                return ActionOutcome.noOp("You need " + wheatCost + " wheat for this " + purchaseName + ".");
            }
            if (!removeItem(player, Items.field_151015_O, wheatCost)) {
                return ActionOutcome.rejected("The wheat payment could not be committed.");
            }
            debitMarkers.func_74757_a(receiptKey, true);
            player.getPersistentData().func_218657_a(debitMarkerRoot, debitMarkers);
            if (!persistAndVerifyDefenseDebitMarker(player, debitMarkerRoot, receiptKey)) {
                return ActionOutcome.rejected("The wheat payment is secured; recovery is waiting for "
                        + "durable verification.");
            }
            funded = true;
        }
        if ("prepared".equals(phase) && funded) {
            previousReceipt.func_74778_a("Status", "debited");
            data.putReceipt(receiptKey, previousReceipt);
            if (!persistAndVerifyPastureData(world, data, "defense_purchase_debited")) {
                return ActionOutcome.rejected("The paid pasture " + purchaseName
                        + " is waiting for durable reconciliation.");
            }
            phase = "debited";
        }
        if (!"debited".equals(phase) || !tile.commitDomainState(source, replacement)) {
            return ActionOutcome.rejected("The pasture " + purchaseName
                    + " could not be committed.");
        }
        persistIndexSnapshot(world, tile);
        if (!persistAndVerifyPastureData(world, data, "defense_purchase_domain_applied")) {
            return ActionOutcome.rejected("The pasture " + purchaseName
                    + " was applied and is waiting for durable reconciliation.");
        }
        previousReceipt.func_74778_a("Status", "applied");
        data.putReceipt(receiptKey, previousReceipt);
        if (!persistAndVerifyPastureData(world, data, "defense_purchase_terminal")) {
            return ActionOutcome.rejected("The pasture " + purchaseName
                    + " is waiting for terminal persistence.");
        }
        debitMarkers.func_82580_o(receiptKey);
        player.getPersistentData().func_218657_a(debitMarkerRoot, debitMarkers);
        persistAndVerifyPlayerRoot(player, debitMarkerRoot, debitMarkers, "defense_debit_marker_retired");
        return ActionOutcome.success(wheatCost, successMessage);
    }

    /**
     * A receipt is reusable only when it validates under the current-epoch key, is a guard upgrade
     * for this pasture by this player, and records the current guard epoch and tier as its source.
     */
    private static boolean guardUpgradeReceiptMatches(CompoundNBT receipt, PastureDomainState source,
                                                       UUID playerId) {
        if (receipt == null) {
            return false;
        }
        String key = PastureWorldData.guardUpgradeReceiptKey(source.getPastureId(),
                source.getDefenseState().getGuardEpoch());
        return PastureReceiptValidator.isValid(key, receipt)
                && "guard_upgrade".equals(receipt.func_74779_i("Type"))
                && receipt.func_186855_b("Pasture")
                && source.getPastureId().equals(receipt.func_186857_a("Pasture"))
                && receipt.func_186855_b("Player")
                && playerId.equals(receipt.func_186857_a("Player"))
                && receipt.func_74763_f("SourceGuardEpoch") == source.getDefenseState()
                .getGuardEpoch()
                && receipt.func_74762_e("SourceGuardTier") == source.getDefenseState().getGuardTier();
    }

    /**
     * Like the guard check, plus the source boss id (empty when none) and the requested boss id
     * must both match.
     */
    private static boolean bossContractReceiptMatches(CompoundNBT receipt, PastureDomainState source,
                                                      UUID playerId, String bossId) {
        if (receipt == null) {
            return false;
        }
        String key = PastureWorldData.bossContractReceiptKey(source.getPastureId(),
                source.getDefenseState().getBossContractEpoch());
        return PastureReceiptValidator.isValid(key, receipt)
                && "boss_contract".equals(receipt.func_74779_i("Type"))
                && receipt.func_186855_b("Pasture")
                && source.getPastureId().equals(receipt.func_186857_a("Pasture"))
                && receipt.func_186855_b("Player")
                && playerId.equals(receipt.func_186857_a("Player"))
                && receipt.func_74763_f("SourceBossEpoch") == source.getDefenseState()
                .getBossContractEpoch()
                && receipt.func_74779_i("SourceBossId").equals(
                        source.getDefenseState().getBossContractId() == null
                                ? "" : source.getDefenseState().getBossContractId())
                && receipt.func_74779_i("BossId").equals(bossId);
    }

    /**
     * Configured base cost times the catalog multiplier, rounded up. For example, 500 times 1.25
     * gives 625, and 100 times 1.333 gives 133.3, which becomes 134. Values that are not finite,
     * negative, or above 262144 throw.
     */
    private static int pastureBossWheatCost(FacilityDefenseBossCatalog.Definition definition) {
        long configured = FacilityDefenseConfig.pastureBossWheatCost(definition.getId());
        double weighted = configured * definition.getCostMultiplier();
        if (!Double.isFinite(weighted) || weighted < 0.0D || weighted > 262_144.0D) {
            throw new IllegalStateException("The configured pasture boss cost is outside its durable bound.");
        }
        return (int) Math.ceil(weighted);
    }

    /**
     * Only paid receipt types are examined. An invalid one, or any other key not yet applied or
     * cancelled, blocks a new purchase; missing arguments also count as blocked.
     */
    private static boolean hasOtherUnsettledPurchase(PastureWorldData data, UUID pastureId,
                                                     String currentReceiptKey) {
        if (data == null || pastureId == null || currentReceiptKey == null) {
            return true;
        }
        for (Map.Entry<String, CompoundNBT> entry
                : data.receiptsForPasture(pastureId, null).entrySet()) {
            CompoundNBT receipt = entry.getValue();
            String type = receipt.func_74779_i("Type");
            if (!"upgrade".equals(type) && !"guard_upgrade".equals(type)
                    && !"boss_contract".equals(type)) {
                continue;
            }
            if (!PastureReceiptValidator.isValid(entry.getKey(), receipt)) {
                return true;
            }
            if (!entry.getKey().equals(currentReceiptKey) && !isTerminalPurchaseReceipt(receipt)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The receipt must target exactly the next tier with the epoch plus one at the same cost,
     * carry a ResultState of the expected tag type, and be in one of the three known statuses.
     */
    private static boolean upgradeReceiptMatches(CompoundNBT receipt, PastureDomainState source,
                                                 UUID playerId, int wheatCost) {
        return receipt != null
                && "upgrade".equals(receipt.func_74779_i("Type"))
                && receipt.func_186855_b("Pasture")
                && source.getPastureId().equals(receipt.func_186857_a("Pasture"))
                && receipt.func_186855_b("Player")
                && playerId.equals(receipt.func_186857_a("Player"))
                && receipt.func_74763_f("SourceEpoch") == source.getTierEpoch()
                && receipt.func_74762_e("SourceTier") == source.getTier().getLevel()
                && receipt.func_74762_e("TargetTier") == source.getTier().nextTier().getLevel()
                && receipt.func_74763_f("TargetEpoch") == source.getTierEpoch() + 1L
                && receipt.func_74762_e("WheatCost") == wheatCost
                && receipt.func_150297_b("ResultState", 7)
                && ("prepared".equals(receipt.func_74779_i("Status"))
                || "debited".equals(receipt.func_74779_i("Status"))
                || "applied".equals(receipt.func_74779_i("Status")));
    }

    /**
     * Finishes debited upgrade receipts for this pasture. If the tile already shows the target
     * epoch and tier, the receipt is marked applied. If the tile is still at the recorded source
     * tier and epoch and the stored result is exactly one tier and one epoch later, the result is
     * committed, the index saved and the receipt marked applied. A durability failure stops the
     * loop so later receipts wait.
     */
    private static void reconcilePendingUpgrade(ServerWorld world, PastureTileEntity tile) {
        if (world == null || tile == null || !tile.isInitialized()) {
            return;
        }
        PastureWorldData data = PastureWorldData.get(world);
        for (Map.Entry<String, CompoundNBT> entry : data.receiptsForPasture(tile.getPastureId(),
                "upgrade", "debited").entrySet()) {
            CompoundNBT receipt = entry.getValue();
            if (!"debited".equals(receipt.func_74779_i("Status"))) {
                continue;
            }
            try {
                PastureDomainState current = tile.state();
                PastureDomainState expected = PastureStateCodec.decode(receipt.func_74770_j(
                        "ResultState"));
                // A result whose pasture id or owner differs from the live state is not applied
                // here.
                if (!current.getPastureId().equals(expected.getPastureId())
                        || !current.getOwnerId().equals(expected.getOwnerId())) {
                    continue;
                }
                long sourceEpoch = receipt.func_74763_f("SourceEpoch");
                PastureTier sourceTier = PastureTier.fromLevel(receipt.func_74762_e("SourceTier"));
                // Already at the target: only the receipt status still needs to catch up.
                if (current.getTierEpoch() == receipt.func_74763_f("TargetEpoch")
                        && current.getTier() == expected.getTier()) {
                    receipt.func_74778_a("Status", "applied");
                    data.putReceipt(entry.getKey(), receipt);
                    if (!persistAndVerifyPastureData(world, data, "upgrade_recovery_terminal")) {
                        return;
                    }
                } else if (current.getTierEpoch() == sourceEpoch && current.getTier() == sourceTier
                        && sourceTier.hasNextTier()
                        && expected.getTier() == sourceTier.nextTier()
                        && expected.getTierEpoch() == sourceEpoch + 1L
                        && tile.commitDomainState(current, expected)) {
                    persistIndexSnapshot(world, tile);
                    receipt.func_74778_a("Status", "applied");
                    data.putReceipt(entry.getKey(), receipt);
                    if (persistAndVerifyPastureData(world, data, "upgrade_recovery_applied")) {
                        tile.markStateChanged(true);
                    } else {
                        return;
                    }
                }
            } catch (IOException ex) {
                // Undecodable result state: the receipt is left as it is.
            } catch (RuntimeException ex) {
                // The receipt is skipped and left as it is.
            }
        }
    }

    /**
     * Recovery for guard and boss receipts. Terminal receipts only retire the player mark.
     * Prepared receipts become debited when a verified mark exists, cancelled when it is known to
     * be absent, and wait when unknown. Debited receipts are closed when their target is already
     * present, otherwise the delta is applied, with each step made durable before the next.
     */
    private static void reconcilePendingDefensePurchases(ServerWorld world, PastureTileEntity tile) {
        if (world == null || tile == null || !tile.isInitialized()) {
            return;
        }
        PastureWorldData data = PastureWorldData.get(world);
        for (Map.Entry<String, CompoundNBT> entry : data.pendingDefensePurchaseReceiptsForPasture(
                tile.getPastureId()).entrySet()) {
            CompoundNBT receipt = entry.getValue();
            String type = receipt.func_74779_i("Type");
            if (!"guard_upgrade".equals(type) && !"boss_contract".equals(type)) {
                continue;
            }
            try {
                PastureReceiptValidator.requireValid(entry.getKey(), receipt);
                String phase = receipt.func_74779_i("Status");
                UUID playerId = receipt.func_186857_a("Player");
                ServerPlayerEntity player = world.func_73046_m().func_184103_al()
                        .func_177451_a(playerId);
                if (isTerminalPurchaseReceipt(receipt)) {
                    clearDefensePurchaseDebitMarker(player, type, entry.getKey());
                    continue;
                }
                if ("prepared".equals(phase)) {
                    // The mark is read from the online player, or from the saved player file when
                    // the player is offline.
                    DefenseDebitMarkerState funded = defenseDebitMarkerState(world, player,
                            playerId, type, entry.getKey());
                    if (funded == DefenseDebitMarkerState.UNAVAILABLE) {
                        continue;
                    }
                    if (funded == DefenseDebitMarkerState.ABSENT) {
                        receipt.func_74778_a("Status", "cancelled");
                        data.putReceipt(entry.getKey(), receipt);
                        if (!persistAndVerifyPastureData(world, data,
                                "defense_purchase_recovery_cancelled")) {
                            return;
                        }
                        continue;
                    }
                    receipt.func_74778_a("Status", "debited");
                    data.putReceipt(entry.getKey(), receipt);
                    if (!persistAndVerifyPastureData(world, data,
                            "defense_purchase_recovery_debited")) {
                        return;
                    }
                    phase = "debited";
                }
                if (!"debited".equals(phase)) {
                    continue;
                }
                PastureDomainState current = tile.state();
                if (PastureDefensePurchaseEngine.isTargetAlreadyApplied(current, entry.getKey(),
                        receipt)) {
                    receipt.func_74778_a("Status", "applied");
                    data.putReceipt(entry.getKey(), receipt);
                    if (!persistAndVerifyPastureData(world, data,
                            "defense_purchase_recovery_terminal")) {
                        return;
                    }
                    clearDefensePurchaseDebitMarker(player, type, entry.getKey());
                    continue;
                }
                PastureDomainState replacement = PastureDefensePurchaseEngine.applyDelta(current,
                        entry.getKey(), receipt);
                if (!tile.commitDomainState(current, replacement)) {
                    continue;
                }
                persistIndexSnapshot(world, tile);
                if (!persistAndVerifyPastureData(world, data,
                        "defense_purchase_recovery_domain_applied")) {
                    return;
                }
                receipt.func_74778_a("Status", "applied");
                data.putReceipt(entry.getKey(), receipt);
                if (persistAndVerifyPastureData(world, data, "defense_purchase_recovery_applied")) {
                    clearDefensePurchaseDebitMarker(player, type, entry.getKey());
                    tile.markStateChanged(true);
                } else {
                    return;
                }
            } catch (RuntimeException ex) {
                // Invalid or stale receipts are skipped.
            }
        }
    }

    /**
     * An online player's in-memory mark is trusted only after it has been saved and verified on
     * disk; otherwise the saved player file decides.
     */
    private static DefenseDebitMarkerState defenseDebitMarkerState(ServerWorld world,
                                                                     @Nullable ServerPlayerEntity player,
                                                                     UUID playerId,
                                                                     String receiptType,
                                                                     String receiptKey) {
        String root = defenseDebitMarkerRoot(receiptType);
        if (world == null || world.func_73046_m() == null || playerId == null || root == null
                || receiptKey == null) {
            return DefenseDebitMarkerState.UNAVAILABLE;
        }
        if (player != null) {
            CompoundNBT markers = player.getPersistentData().func_74775_l(root);
            if (markers.func_150297_b(receiptKey, 1) && markers.func_74767_n(receiptKey)) {
                return persistAndVerifyDefenseDebitMarker(player, root, receiptKey)
                        ? DefenseDebitMarkerState.PRESENT
                        : DefenseDebitMarkerState.UNAVAILABLE;
            }
        }
        return persistedDefenseDebitMarkerState(world.func_73046_m(), playerId, root, receiptKey);
    }

    /**
     * Removes the mark from an online player and saves the change when the player has a server;
     * offline players keep the mark for a later pass.
     */
    private static void clearDefensePurchaseDebitMarker(@Nullable ServerPlayerEntity player,
                                                        String receiptType, String receiptKey) {
        if (player == null || receiptKey == null) {
            return;
        }
        String root = defenseDebitMarkerRoot(receiptType);
        if (root == null) {
            return;
        }
        CompoundNBT markers = player.getPersistentData().func_74775_l(root);
        if (!markers.func_74764_b(receiptKey)) {
            return;
        }
        markers.func_82580_o(receiptKey);
        player.getPersistentData().func_218657_a(root, markers);
        if (player.func_184102_h() != null) {
            persistAndVerifyPlayerRoot(player, root, markers, "defense_debit_marker_retired");
        }
    }

    /**
     * Maps a receipt type to its player mark compound name; other types give null.
     */
    @Nullable
    private static String defenseDebitMarkerRoot(String receiptType) {
        return "guard_upgrade".equals(receiptType)
                ? "IceeRamenPastureGuardUpgradeDebits"
                : "boss_contract".equals(receiptType)
                ? "IceeRamenPastureBossContractDebits" : null;
    }

    /**
     * Only a mark that is actually set to true in memory is saved and verified.
     */
    private static boolean persistAndVerifyDefenseDebitMarker(ServerPlayerEntity player, String markerRoot,
                                                             String receiptKey) {
        if (player == null || player.func_184102_h() == null || markerRoot == null || receiptKey == null) {
            return false;
        }
        CompoundNBT markers = player.getPersistentData().func_74775_l(markerRoot);
        return markers.func_150297_b(receiptKey, 1) && markers.func_74767_n(receiptKey)
                && persistAndVerifyPlayerRoot(player, markerRoot, markers, "defense_debit_marker");
    }

    /**
     * Saves the player, forces the player file to disk and reads it back. Succeeds only when the
     * named compound under ForgeData equals the copy taken before saving.
     */
    private static boolean persistAndVerifyPlayerRoot(ServerPlayerEntity player, String markerRoot,
                                                       CompoundNBT expectedRoot, String stage) {
        if (player == null || player.func_184102_h() == null || markerRoot == null
                || markerRoot.isEmpty() || expectedRoot == null || stage == null || stage.isEmpty()) {
            return false;
        }
        CompoundNBT expected = expectedRoot.func_74737_b();
        try (IceeServerDiagnostics.Scope ignored = IceeServerDiagnostics.beginCritical(
                "facility.pasture.targeted_player_save_verify", 1L, stage)) {
            ServerTargetedPersistence.savePlayer(player);
            File file = ServerTargetedPersistence.playerDataFile(player.func_184102_h(),
                    player.func_110124_au());
            if (!file.isFile() || !ServerTargetedPersistence.forceFile(file)) {
                return false;
            }
            CompoundNBT root = CompressedStreamTools.func_244263_a(file);
            CompoundNBT forgeData = root.func_74775_l("ForgeData");
            return expected.equals(forgeData.func_74775_l(markerRoot));
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Reads an offline player's saved file. A missing file or unreadable data gives UNAVAILABLE; a
     * missing compound or key gives ABSENT; a key of another type or set to false gives
     * UNAVAILABLE.
     */
    private static DefenseDebitMarkerState persistedDefenseDebitMarkerState(MinecraftServer server,
                                                                             UUID playerId,
                                                                             String markerRoot,
                                                                             String receiptKey) {
        if (server == null || playerId == null || markerRoot == null || receiptKey == null) {
            return DefenseDebitMarkerState.UNAVAILABLE;
        }
        try {
            File file = ServerTargetedPersistence.playerDataFile(server, playerId);
            if (!file.isFile()) {
                return DefenseDebitMarkerState.UNAVAILABLE;
            }
            CompoundNBT root = CompressedStreamTools.func_244263_a(file);
            if (root == null) {
                return DefenseDebitMarkerState.UNAVAILABLE;
            }
            CompoundNBT forgeData = root.func_74775_l("ForgeData");
            if (!forgeData.func_150297_b(markerRoot, 10)) {
                return DefenseDebitMarkerState.ABSENT;
            }
            CompoundNBT debitMarkers = forgeData.func_74775_l(markerRoot);
            if (!debitMarkers.func_74764_b(receiptKey)) {
                return DefenseDebitMarkerState.ABSENT;
            }
            if (!debitMarkers.func_150297_b(receiptKey, 1)) {
                return DefenseDebitMarkerState.UNAVAILABLE;
            }
            return debitMarkers.func_74767_n(receiptKey)
                    ? DefenseDebitMarkerState.PRESENT : DefenseDebitMarkerState.UNAVAILABLE;
        } catch (Exception ex) {
            return DefenseDebitMarkerState.UNAVAILABLE;
        }
    }

    /**
     * Applied and cancelled are the only terminal statuses.
     */
    private static boolean isTerminalPurchaseReceipt(CompoundNBT receipt) {
        if (receipt == null) {
            return false;
        }
        String status = receipt.func_74779_i("Status");
        return "applied".equals(status) || "cancelled".equals(status);
    }

    /**
     * A cancelled receipt must also validate under its key to count.
     */
    private static boolean isCancelledDefensePurchaseReceipt(String receiptKey,
                                                               @Nullable CompoundNBT receipt) {
        return receipt != null
                && PastureReceiptValidator.isValid(receiptKey, receipt)
                && "cancelled".equals(receipt.func_74779_i("Status"));
    }

    static boolean raidReceiptMatchesCurrentTier(PastureDomainState state,
                                                 @Nullable CompoundNBT receipt) {
        if (state == null || receipt == null || !receipt.func_150297_b("SourceTier", 99)) {
            return false;
        }
        if (!state.isAutoReconstructing() && !state.isResolvedTierOneDestruction()) {
            return false;
        }
        try {
            PastureTier sourceTier = PastureTier.fromLevel(receipt.func_74762_e("SourceTier"));
            if (state.isResolvedTierOneDestruction()) {
                return sourceTier == PastureTier.TIER_I && state.getTier() == PastureTier.TIER_I;
            }
            PastureTier expectedCurrent = sourceTier.hasPreviousTier()
                    ? sourceTier.previousTier()
                    : sourceTier;
            return state.getTier() == expectedCurrent;
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    /**
     * Settles the receipt for the last resolved raid. Returns true while the pasture must stay
     * unavailable (receipt invalid or mismatched, a write not durable, or the pasture removed) and
     * false when nothing is pending or the receipt settled. A tier-one destruction with a receipt
     * is either removed or scheduled for automatic repair, depending on the fallback setting.
     */
    private static boolean reconcilePendingRaidReceipt(ServerWorld world, PastureTileEntity tile) {
        PastureDomainState state = tile.state();
        long generation = state.getRaidState().getLastResolvedRaidGeneration();
        // A negative generation means no raid has been resolved yet.
        if (generation < 0L) {
            return false;
        }
        PastureWorldData data = PastureWorldData.get(world);
        String receiptKey = PastureWorldData.raidReceiptKey(tile.getPastureId(), generation);
        CompoundNBT receipt = data.receipt(receiptKey);
        boolean pendingRemoval = state.isResolvedTierOneDestruction();
        boolean unavailable = pendingRemoval || state.isAutoReconstructing();
        if (receipt == null) {
            if (state.isAutoReconstructing()) {
                return false;
            }
            if (pendingRemoval) {
                // Without a receipt, only a pasture whose tier epoch is 0 can start the fallback
                // repair, counted from now; otherwise it stays unavailable.
                if (state.getTierEpoch() == 0L && FacilityDefenseConfig.fallbackTierOneAutoRepairEnabled()) {
                    long delay = Math.max(1L, FacilityDefenseConfig.fallbackAutoRepairDelayTicks());
                    long now = world.func_82737_E();
                    // Saturate instead of overflowing.
                    state.beginAutomaticReconstruction(now > Long.MAX_VALUE - delay ? Long.MAX_VALUE : now + delay);
                    state.incrementRevision();
                    state.validate();
                    tile.advanceManagementRevision();
                    tile.invalidateInteractionSessions();
                    tile.markStateChanged(true);
                    PastureService.cancelPastureSessions(world.func_73046_m(), tile.getPastureId(), "The destroyed pasture is awaiting automatic repair.");
                    PastureService.reconcileLivestock(world, tile);
                    PastureService.persistIndexSnapshot(world, tile);
                    return !PastureService.persistAndVerifyPastureData(world, data, "raid_legacy_reconstruction");
                }
                return true;
            }
            return false;
        }
        if (!PastureReceiptValidator.isValid(receiptKey, receipt)) {
            return unavailable;
        }
        // A receipt whose source tier does not fit the current reduced state keeps the pasture
        // unavailable.
        if (unavailable && !PastureService.raidReceiptMatchesCurrentTier(state, receipt)) {
            return true;
        }
        if (!receipt.func_74767_n("DomainResolved")) {
            receipt.func_74757_a("DomainResolved", true);
            receipt.func_74778_a("Status", "resolved");
        }
        PastureService.queueValidatedRaidReceipt(data, receiptKey, receipt);
        if (pendingRemoval) {
            if (!FacilityDefenseConfig.fallbackTierOneAutoRepairEnabled()) {
                PastureService.persistIndexSnapshot(world, tile);
                if (!PastureService.persistAndVerifyPastureData(world, data, "raid_pending_removal")) {
                    return true;
                }
                PastureService.removeResolvedTierOne(world, tile, data);
                return true;
            }
            // The repair time counts from the last processed raid tick when positive, otherwise
            // from now, and saturates at Long.MAX_VALUE.
            long destroyedAt = state.getRaidState().getLastProcessedGameTick();
            long base = destroyedAt > 0L ? destroyedAt : world.func_82737_E();
            long delay = Math.max(1L, FacilityDefenseConfig.fallbackAutoRepairDelayTicks());
            long reconstructionCompletesAt = base > Long.MAX_VALUE - delay ? Long.MAX_VALUE : base + delay;
            state.beginAutomaticReconstruction(reconstructionCompletesAt);
            state.incrementRevision();
            state.validate();
            tile.advanceManagementRevision();
            tile.invalidateInteractionSessions();
            tile.markStateChanged(true);
            PastureService.cancelPastureSessions(world.func_73046_m(), tile.getPastureId(), "The destroyed pasture is awaiting automatic repair.");
            PastureService.reconcileLivestock(world, tile);
        }
        PastureService.persistIndexSnapshot(world, tile);
        if (!PastureService.persistAndVerifyPastureData(world, data, "raid_recovery_applied")) {
            return true;
        }
        return false;
    }

    /**
     * Ticks the raid engine and turns its events into notices and raid cards. Capture presence,
     * which scans entities, is only computed while capturing, or while idle with a hostile
     * session; otherwise an empty presence is passed. A phase change bumps the management
     * revision, which makes open screens stale.
     */
    private static PastureRaidEngine.RaidTickResult tickRaid(ServerWorld world, PastureTileEntity tile, long now) {
        PastureRaidPhase before = tile.state().getRaidState().getPhase();
        boolean evaluatePresence = before == PastureRaidPhase.CAPTURING || before == PastureRaidPhase.IDLE && PastureService.hasActiveHostileSession(tile.getPastureId());
        PastureRaidEngine.CapturePresence presence = evaluatePresence ? PastureService.capturePresence(world, tile, now) : PastureRaidEngine.CapturePresence.none();
        PastureRaidEngine.RaidTickResult result = PastureRaidEngine.tick(tile.state(), now, presence);
        PastureRaidPhase after = tile.state().getRaidState().getPhase();
        if (before != after) {
            tile.advanceManagementRevision();
        }
        if (result.hasEvent(PastureRaidEngine.RaidEvent.CAPTURE_STARTED)) {
            PastureService.sendTransitionNotice(world, tile, "capture_started", "Pasture Under Attack", PastureService.displayAttacker(tile) + " began capturing this pasture.", "danger", 140);
        }
        if (result.hasEvent(PastureRaidEngine.RaidEvent.CAPTURE_COMPLETED)) {
            PastureService.sendTransitionNotice(world, tile, "capture_completed", "Pasture Captured", PastureService.displayAttacker(tile) + " exposed this pasture for 90 seconds.", "danger", 160);
        }
        if (result.hasEvent(PastureRaidEngine.RaidEvent.CAPTURE_RESET)) {
            PastureService.sendTransitionNotice(world, tile, "capture_reset", "Capture Repelled", "The hostile capture channel was broken.", "success", 100);
        }
        if (result.hasEvent(PastureRaidEngine.RaidEvent.RAID_REPELLED)) {
            PastureService.sendTransitionNotice(world, tile, "raid_repelled", "Pasture Survived", "The vulnerability window expired. Recovery has begun.", "success", 140);
        }
        if (result.hasEvent(PastureRaidEngine.RaidEvent.RECOVERY_COMPLETED)) {
            PastureService.sendTransitionNotice(world, tile, "recovery_completed", "Pasture Recovered", "The pasture is operational again.", "success", 120);
        }
        if (result.hasEvent(PastureRaidEngine.RaidEvent.RECONSTRUCTION_COMPLETED)) {
            tile.advanceManagementRevision();
            tile.invalidateInteractionSessions();
            PastureService.reconcileLivestock(world, tile);
            PastureService.sendTransitionNotice(world, tile, "automatic_repair_completed", "Pasture Repaired", "The pasture repaired automatically and is now protected.", "success", 140);
        }
        // A reset or a finished recovery clears the card for everyone who saw it; other
        // transitions during an active raid refresh it.
        if (result.hasEvent(PastureRaidEngine.RaidEvent.CAPTURE_RESET) || result.hasEvent(PastureRaidEngine.RaidEvent.RECOVERY_COMPLETED)) {
            PastureService.sendRaidCard(world, tile, false);
        } else if (after != PastureRaidPhase.IDLE && (before != after || !result.getEvents().isEmpty())) {
            PastureService.sendRaidCard(world, tile, true);
        }
        return result;
    }

    /**
     * Advances raid timers with no capture presence and bumps the management revision on a phase
     * change.
     */
    private static PastureRaidEngine.RaidTickResult tickRaidWithoutPresence(ServerWorld world, PastureTileEntity tile, long now) {
        PastureRaidPhase before = tile.state().getRaidState().getPhase();
        PastureRaidEngine.RaidTickResult result = PastureRaidEngine.tick(tile.state(), now, PastureRaidEngine.CapturePresence.none());
        if (before != tile.state().getRaidState().getPhase()) {
            tile.advanceManagementRevision();
        }
        return result;
    }

    /**
     * Records the current status and sends an owner notice only on a transition: out of wheat,
     * entering the low-wheat window, or resuming from no wheat. The first call for a pasture only
     * records, so no notice fires right after a restart.
     */
    private static void updateOperationalNotice(ServerWorld world, PastureTileEntity tile) {
        PastureDomainState state = tile.state();
        PastureOperationalStatus status = PastureOperationalStatus.resolve(state);
        long fundedTicks = PastureProductionEngine.estimatedOperatingTicks(state);
        // Low means READY with between 1 and 12000 funded ticks left.
        boolean lowWheat = status == PastureOperationalStatus.READY && fundedTicks > 0L && fundedTicks <= LOW_WHEAT_WARNING_TICKS;
        OperationalNoticeState previous = OPERATIONAL_NOTICES.put(state.getPastureId(), new OperationalNoticeState(status, lowWheat));
        if (previous == null) {
            return;
        }
        if (status == PastureOperationalStatus.NO_WHEAT && previous.status != status) {
            PastureService.sendOwnerNotice(world, tile, "wheat_empty", "Pasture Out of Wheat", "Production is paused until wheat is deposited.", "warning", 140);
        } else if (lowWheat && !previous.low) {
            PastureService.sendOwnerNotice(world, tile, "wheat_low", "Pasture Wheat Low", "The pasture has less than ten minutes of funded operating time.", "warning", 120);
        } else if (status == PastureOperationalStatus.READY && previous.status == PastureOperationalStatus.NO_WHEAT) {
            PastureService.sendOwnerNotice(world, tile, "production_resumed", "Pasture Resumed", "Wheat upkeep is funded and production has resumed.", "success", 100);
        }
    }

    /**
     * The notice is marked persistent while the raid phase is not idle.
     */
    private static void sendTransitionNotice(ServerWorld world, PastureTileEntity tile, String kind, String title, String message, String severity, int duration) {
        for (ServerPlayerEntity player : PastureService.relevantPlayers(world, tile)) {
            PastureService.sendNotice(player, tile, kind, title, message, severity, duration, tile.state().getRaidState().getPhase() != PastureRaidPhase.IDLE);
        }
    }

    /**
     * Goes to every online player who counts as an owner, wherever they are.
     */
    private static void sendOwnerNotice(ServerWorld world, PastureTileEntity tile, String kind, String title, String message, String severity, int duration) {
        for (ServerPlayerEntity candidate : world.func_73046_m().func_184103_al().func_181057_v()) {
            if (!PastureOwnership.isOwnedBy(candidate, tile.state())) continue;
            PastureService.sendNotice(candidate, tile, kind, title, message, severity, duration, false);
        }
    }

    /**
     * The notice id combines pasture, kind and raid generation, so notices of the same kind within
     * one raid share an id. The duration is at least 20 ticks.
     */
    private static void sendNotice(ServerPlayerEntity player, PastureTileEntity tile, String kind, String title, String message, String severity, int duration, boolean persistent) {
        CompoundNBT payload = PastureService.raidPayload(tile, player.field_70170_p.func_82737_E());
        payload.func_74778_a("notice_id", tile.getPastureId() + ":" + kind + ":" + tile.state().getRaidState().getRaidGeneration());
        payload.func_74778_a("kind", kind);
        payload.func_74778_a("title", title);
        payload.func_74778_a("message", message);
        payload.func_74778_a("severity", severity);
        payload.func_74768_a("duration_ticks", Math.max(20, duration));
        payload.func_74757_a("persistent", persistent);
        PastureNetwork.sendNotice(player, payload);
    }

    /**
     * Sends the card to the relevant players plus everyone who received it before. An active card
     * stores the grown recipient set; an inactive card goes to that same set and then forgets it.
     */
    private static void sendRaidCard(ServerWorld world, PastureTileEntity tile, boolean active) {
        UUID pastureId = tile.getPastureId();
        Set<UUID> recipients = RAID_CARD_RECIPIENTS.get(pastureId);
        if (recipients == null) {
            recipients = new HashSet<UUID>();
        }
        for (ServerPlayerEntity player : PastureService.relevantPlayers(world, tile)) {
            recipients.add(player.func_110124_au());
        }
        if (active) {
            RAID_CARD_RECIPIENTS.put(pastureId, recipients);
        }
        for (UUID recipient : recipients) {
            ServerPlayerEntity player = world.func_73046_m().func_184103_al().func_177451_a(recipient);
            if (player == null) continue;
            CompoundNBT payload = PastureService.raidPayload(tile, world.func_82737_E());
            payload.func_74757_a("active", active);
            payload.func_74757_a("clear", !active);
            payload.func_74778_a("state", active ? tile.state().getRaidState().getPhase().name() : "IDLE");
            PastureNetwork.sendSession(player, payload);
        }
        if (!active) {
            RAID_CARD_RECIPIENTS.remove(pastureId);
        }
    }

    /**
     * Sends a bare idle clear to every stored recipient, without reading the tile, and forgets the
     * set.
     */
    private static void clearRaidCard(ServerWorld world, UUID pastureId) {
        Set<UUID> recipients = RAID_CARD_RECIPIENTS.remove(pastureId);
        if (world == null || pastureId == null || recipients == null) {
            return;
        }
        for (UUID recipient : recipients) {
            CompoundNBT payload;
            ServerPlayerEntity player = world.func_73046_m().func_184103_al().func_177451_a(recipient);
            if (player == null) continue;
            payload = new CompoundNBT();
            payload.func_186854_a("pasture_id", pastureId);
            payload.func_186854_a("facility_id", pastureId);
            payload.func_74757_a("active", false);
            payload.func_74757_a("clear", true);
            payload.func_74778_a("state", "IDLE");
            payload.func_74778_a("raid_phase", "IDLE");
            PastureNetwork.sendSession(player, payload);
        }
    }

    /**
     * The attacking village is the current capturer, or the locked capture village when none is
     * capturing. remaining_ticks is zero when the phase has no end tick.
     */
    private static CompoundNBT raidPayload(PastureTileEntity tile, long now) {
        PastureDomainState state = tile.state();
        PastureRaidState raid = state.getRaidState();
        CompoundNBT payload = new CompoundNBT();
        payload.func_186854_a("pasture_id", state.getPastureId());
        payload.func_186854_a("facility_id", state.getPastureId());
        payload.func_74778_a("raid_phase", raid.getPhase().name());
        payload.func_74778_a("owner_name", PastureOwnership.displayName(state.getOwnerId()));
        payload.func_74778_a("owner_village", state.getOwnerId());
        String attacking = raid.getCapturingVillage() == null ? raid.getLockedCaptureVillage() : raid.getCapturingVillage();
        payload.func_74778_a("attacking_village", attacking == null ? "" : attacking);
        payload.func_74778_a("location", PastureService.pastureLocation(tile));
        payload.func_74772_a("progress_ticks", raid.getCaptureProgressTicks());
        payload.func_74772_a("capture_progress_ticks", raid.getCaptureProgressTicks());
        payload.func_74772_a("required_ticks", 300L);
        payload.func_74772_a("capture_required_ticks", 300L);
        payload.func_74780_a("progress", raid.getCaptureProgressFraction());
        payload.func_74772_a("remaining_ticks", raid.getPhaseEndsAtGameTick() < 0L ? 0L : Math.max(0L, raid.getPhaseEndsAtGameTick() - now));
        payload.func_74780_a("health", state.getHealth());
        payload.func_74780_a("max_health", state.getMaximumHealth());
        payload.func_74772_a("revision", state.getRevision());
        return payload;
    }

    /**
     * Players in the same world whose box is within 48 blocks of the render bounds, plus owners in
     * the same world anywhere.
     */
    private static List<ServerPlayerEntity> relevantPlayers(ServerWorld world, PastureTileEntity tile) {
        ArrayList<ServerPlayerEntity> result = new ArrayList<ServerPlayerEntity>();
        AxisAlignedBB area = PastureSceneGeometry.renderBounds(tile.func_174877_v(), tile.getFacing()).func_186662_g(48.0);
        for (ServerPlayerEntity player : world.func_73046_m().func_184103_al().func_181057_v()) {
            if (player.field_70170_p != world || !area.func_72326_a(player.func_174813_aQ()) && !PastureOwnership.isOwnedBy(player, tile.state())) continue;
            result.add(player);
        }
        return result;
    }

    /**
     * Falls back to a generic name when no village id parses.
     */
    private static String displayAttacker(PastureTileEntity tile) {
        PastureRaidState raid = tile.state().getRaidState();
        String value = raid.getCapturingVillage() == null ? raid.getLockedCaptureVillage() : raid.getCapturingVillage();
        VillageMissionTypes.VillageId village = VillageMissionTypes.VillageId.parse(value);
        return village == null ? "A hostile village" : village.displayName();
    }

    private static String pastureLocation(PastureTileEntity tile) {
        BlockPos pos = tile.func_174877_v();
        return pos.func_177958_n() + ", " + pos.func_177956_o() + ", " + pos.func_177952_p();
    }

    /**
     * Clears the raid card, then removes the pasture without loot only if the index entry still
     * matches the tile and the state still reports tier-one destruction; the destruction is
     * audited first.
     */
    private static void removeResolvedTierOne(ServerWorld world, PastureTileEntity tile, PastureWorldData data) {
        UUID pastureId = tile.getPastureId();
        PastureService.sendRaidCard(world, tile, false);
        PastureWorldData.PastureIndexEntry entry = data.get(pastureId);
        if (entry != null && PastureService.indexMatchesTile(entry, tile) && tile.state().isResolvedTierOneDestruction()) {
            PastureService.auditPasture(world, StructureLifecycleAudit.Event.RAID_DESTROYED, "tier_one_raid_destruction", entry, null, Boolean.TRUE, Boolean.FALSE, "raidGeneration=" + tile.state().getRaidState().getRaidGeneration() + " tier=" + tile.state().getTier().getLevel());
            PastureService.removePastureWithoutLoot(world, data, entry, "The pasture was destroyed.");
        }
    }

    /**
     * Ends every interaction and management session on the pasture and sends the message to online
     * players.
     */
    private static void cancelPastureSessions(MinecraftServer server, UUID pastureId, String message) {
        if (pastureId == null) {
            return;
        }
        for (UUID playerId : new ArrayList<UUID>(SESSIONS.keySet())) {
            InteractionSession session = SESSIONS.get(playerId);
            if (session == null || !pastureId.equals(session.pastureId)) continue;
            PastureService.removeInteractionSession(playerId);
            ServerPlayerEntity player = server == null ? null : server.func_184103_al().func_177451_a(playerId);
            if (player == null) continue;
            PastureService.sendInactiveSession(player, pastureId, session.sequence, message);
        }
        for (UUID playerId : new ArrayList<UUID>(MANAGEMENT_SESSIONS.keySet())) {
            ManagementSession session = MANAGEMENT_SESSIONS.get(playerId);
            if (session == null || !pastureId.equals(session.pastureId)) continue;
            MANAGEMENT_SESSIONS.remove(playerId);
            ServerPlayerEntity player = server == null ? null : server.func_184103_al().func_177451_a(playerId);
            if (player == null) continue;
            PastureService.sendManagementClosed(player, session, message);
        }
    }

    /**
     * Builds the capture presence for the raid engine. Living entities within 6 blocks of the
     * render bounds supply defenders and hostile villages allowed to deal damage. Fresh HOSTILE
     * sessions of players in that area pick one channeler per village. While capturing, an
     * admitted member of the locked village inside the engagement radius keeps that village
     * present. presentAttemptHostiles lists the locked village when an initiator, defense
     * participant or fresh session holder from it is present, plus every village with a channeler.
     */
    private static PastureRaidEngine.CapturePresence capturePresence(
            ServerWorld world, PastureTileEntity tile, long now) {
        Map<String, UUID> channelers = new LinkedHashMap<>();
        Map<String, InteractionSession> selectedSessions = new LinkedHashMap<>();
        Set<String> hostiles = new LinkedHashSet<>();
        Set<String> presentAttemptHostiles = new LinkedHashSet<>();
        boolean defender = false;
        PastureRaidState raid = tile.state().getRaidState();
        String lockedVillage = raid.getLockedCaptureVillage();
        AxisAlignedBB area = PastureSceneGeometry.renderBounds(tile.func_174877_v(), tile.getFacing()).func_186662_g(6.0D);
        for (LivingEntity entity : world.func_175647_a(LivingEntity.class, area, candidate -> candidate.func_70089_S()
                && !(candidate instanceof PlayerEntity && ((PlayerEntity) candidate).func_175149_v()))) {
            if (PastureOwnership.isDefender(entity, world, tile.state())) { defender = true; continue; }
            VillageMissionTypes.VillageId village = MiningFacilityVillageAccess.village(entity, world);
            if (village == null || village == PastureOwnership.village(tile.state().getOwnerId())) continue;
            UUID responsiblePlayerId = ShinobiPartyRelations.resolveResponsiblePlayerId(entity, world);
            if (!VillageFacilityDamagePolicy.allowsDamage(world, responsiblePlayerId)) continue;
            hostiles.add(village.name());
            if (lockedVillage != null && lockedVillage.equals(village.name()) && responsiblePlayerId != null
                    && (responsiblePlayerId.equals(raid.getCaptureInitiator())
                    || tile.state().getDefenseRuntimeState().hasParticipant(responsiblePlayerId)
                    || entity instanceof ServerPlayerEntity
                    && isFreshHostileDefenseSession((ServerPlayerEntity) entity, tile.getPastureId(), tile.func_174877_v(), lockedVillage, now))) {
                presentAttemptHostiles.add(lockedVillage);
            }
        }
        for (InteractionSession session : SESSIONS.values()) {
            if (session.mode != InteractionMode.HOSTILE || !session.pastureId.equals(tile.getPastureId())
                    || now - session.lastHeartbeatTick > INTERACTION_HEARTBEAT_TIMEOUT_TICKS
                    || session.village == null) continue;
            ServerPlayerEntity player = world.func_73046_m().func_184103_al().func_177451_a(session.playerId);
            if (player == null || player.field_70170_p != world || !player.func_70089_S()
                    || player.func_175149_v()
                    || !VillageFacilityDamagePolicy.allowsDamage(world, player.func_110124_au())
                    || !area.func_72326_a(player.func_174813_aQ())) continue;
            String villageId = session.village.name();
            InteractionSession selected = selectedSessions.get(villageId);
            // Ties within one village go to the earliest start tick, then the smaller player UUID,
            // so the channeler stays the same from tick to tick.
            if (selected == null
                    || session.startTick < selected.startTick
                    || session.startTick == selected.startTick && session.playerId.compareTo(selected.playerId) < 0) {
                selectedSessions.put(villageId, session);
            }
            hostiles.add(villageId);
        }
        for (Map.Entry<String, InteractionSession> entry : selectedSessions.entrySet()) {
            channelers.put(entry.getKey(), entry.getValue().playerId);
        }
        // Every village with a channeler also counts as present for the attempt.
        presentAttemptHostiles.addAll(channelers.keySet());
        // Generic defender guards within engagement range also count as a present defender.
        if (!defender) {
            // Engagement range is the smaller of the defense radius and the leash radius.
            double guardEngagement = Math.min(FacilityDefenseConfig.defenseRadiusBlocks(), FacilityDefenseConfig.leashRadiusBlocks());
            AxisAlignedBB guardArea = PastureSceneGeometry.renderBounds(tile.func_174877_v(), tile.getFacing())
                    .func_186662_g(guardEngagement);
            for (LivingEntity guard : world.func_175647_a(LivingEntity.class, guardArea, FacilityDefenseActorControl::isGenericDefender)) {
                if (PastureOwnership.isDefender(guard, world, tile.state())) { defender = true; break; }
            }
        }
        // The wider search runs only while capturing and only when the locked village is not yet
        // present; the first admitted player ends it.
        if (raid.getPhase() == PastureRaidPhase.CAPTURING && lockedVillage != null
                && !presentAttemptHostiles.contains(lockedVillage)) {
            double engagement = Math.min(FacilityDefenseConfig.defenseRadiusBlocks(),
                    FacilityDefenseConfig.leashRadiusBlocks());
            AxisAlignedBB engagementArea = PastureSceneGeometry
                    .renderBounds(tile.func_174877_v(), tile.getFacing()).func_186662_g(engagement);
            for (ServerPlayerEntity player : world.func_175647_a(ServerPlayerEntity.class,
                    engagementArea, candidate -> candidate.func_70089_S() && !candidate.func_175149_v())) {
                VillageMissionTypes.VillageId village = MiningFacilityVillageAccess.village(player, world);
                if (village == null || !lockedVillage.equals(village.name())
                        || !VillageFacilityDamagePolicy.allowsDamage(world, player.func_110124_au())) continue;
                UUID playerId = player.func_110124_au();
                boolean admitted = playerId.equals(raid.getCaptureInitiator())
                        || tile.state().getDefenseRuntimeState().hasParticipant(playerId)
                        || isFreshHostileDefenseSession(player, tile.getPastureId(), tile.func_174877_v(),
                        lockedVillage, now);
                if (admitted) {
                    hostiles.add(lockedVillage);
                    presentAttemptHostiles.add(lockedVillage);
                    break;
                }
            }
        }
        return new PastureRaidEngine.CapturePresence(channelers, hostiles, presentAttemptHostiles, defender);
    }

    /**
     * Index lookup; no scan over sessions.
     */
    private static boolean hasActiveHostileSession(UUID pastureId) {
        return HOSTILE_SESSION_INDEX.has(pastureId);
    }

    /**
     * Adds tile checks to the identity test: the root must resolve, the session's interaction
     * revision must still match, and the session's village must not own the pasture.
     */
    public static boolean isFreshHostileDefenseSession(
            @Nullable ServerPlayerEntity player, UUID pastureId, BlockPos root,
            String attackingVillageId, long now) {
        if (!isFreshHostileDefenseSessionIdentity(
                player, pastureId, root, attackingVillageId, now)) return false;
        ServerWorld world = (ServerWorld) player.field_70170_p;
        PastureTileEntity tile = resolveTile(world, pastureId, root);
        if (tile == null || tile.isQuarantined()) return false;
        InteractionSession session = SESSIONS.get(player.func_110124_au());
        if (session == null
                || session.interactionRevision != tile.getInteractionRevision()) return false;
        VillageMissionTypes.VillageId ownerVillage = PastureOwnership.village(tile.state().getOwnerId());
        return session.village != ownerVillage;
    }

    /**
     * True only for the live online player, in the Overworld at the current tick, who holds a
     * HOSTILE session on this pasture and root for the given village, with a heartbeat at most 30
     * ticks old and not in the future, and whose current village still equals the session's.
     */
    public static boolean isFreshHostileDefenseSessionIdentity(
            @Nullable ServerPlayerEntity player, UUID pastureId, BlockPos root,
            String attackingVillageId, long now) {
        if (player == null || pastureId == null || root == null || attackingVillageId == null
                || !(player.field_70170_p instanceof ServerWorld) || player.func_175149_v()
                || !player.func_70089_S()) return false;
        ServerWorld world = (ServerWorld) player.field_70170_p;
        if (!World.field_234918_g_.equals(world.func_234923_W_())
                || world.func_73046_m() == null
                || world.func_73046_m().func_184103_al()
                .func_177451_a(player.func_110124_au()) != player
                || now != world.func_82737_E()) return false;
        InteractionSession session = SESSIONS.get(player.func_110124_au());
        if (session == null || session.mode != InteractionMode.HOSTILE
                || !session.playerId.equals(player.func_110124_au())
                || !pastureId.equals(session.pastureId) || !root.equals(session.root)
                || session.village == null
                || !attackingVillageId.equals(session.village.name())
                || now < session.startTick || now < session.lastHeartbeatTick
                || now - session.lastHeartbeatTick > INTERACTION_HEARTBEAT_TIMEOUT_TICKS) return false;
        VillageMissionTypes.VillageId currentVillage = MiningFacilityVillageAccess.village(player);
        return currentVillage != null && currentVillage == session.village;
    }

    /**
     * Computes target cow and sheep counts from the tier stats and primary species and asks the
     * reconciler to match them, creating managed animals through the given factory. The tile
     * records the tick and whether the pass completed.
     */
    private static PastureLivestockReconciler.Result reconcileLivestock(ServerWorld world, PastureTileEntity tile) {
        PastureDomainState state = tile.state();
        PastureBalance.TierStats stats = PastureBalance.stats(state.getTier());
        // No animals are kept while the pasture is reconstructing or destroyed at tier one.
        int cows = state.isAutoReconstructing() || state.isResolvedTierOneDestruction() ? 0
                : stats.animalCount(PastureSpecies.COW, state.getPrimarySpecies());
        int sheep = state.isAutoReconstructing() || state.isResolvedTierOneDestruction() ? 0
                : stats.animalCount(PastureSpecies.SHEEP, state.getPrimarySpecies());
        PastureLivestockReconciler.Result result = PastureLivestockReconciler.reconcile(world,
                state.getPastureId(), tile.func_174877_v(), tile.getFacing(), state.getLivestockGeneration(),
                cows, sheep, (species, serverWorld) -> species == PastureSpecies.COW
                ? new ManagedPastureCowEntity(PastureContent.MANAGED_COW, serverWorld)
                : new ManagedPastureSheepEntity(PastureContent.MANAGED_SHEEP, serverWorld));
        tile.recordLivestockReconciliation(world.func_82737_E(), result.isComplete());
        return result;
    }

    /**
     * Resolves a destroyed pasture. Pending defense purchases are settled first, and any unsettled
     * paid transaction postpones resolution. A raid receipt keyed by pasture and raid generation
     * records the loot, the candidates and a chosen recipient, and is made durable before the
     * engine applies destruction. Afterwards the receipt is queued, the pasture removed or
     * scheduled for repair, and loot delivered at once to an online validated recipient.
     */
    private static void resolveRaidDestruction(ServerWorld world, PastureTileEntity tile) {
        reconcilePendingDefensePurchases(world, tile);
        if (hasUnsettledUpgrade(PastureWorldData.get(world), tile.state())) return;
        PastureDomainState state = tile.state();
        long generation = state.getRaidState().getRaidGeneration();
        String key = PastureWorldData.raidReceiptKey(state.getPastureId(), generation);
        PastureWorldData data = PastureWorldData.get(world);
        CompoundNBT receipt = data.receipt(key);
        if (receipt == null) {
            receipt = PastureReceiptValidator.stamp(new CompoundNBT(), "raid");
            receipt.func_186854_a("Pasture", state.getPastureId());
            receipt.func_74772_a("RaidGeneration", generation);
            receipt.func_74778_a("CapturingVillage", state.getRaidState().getCapturingVillage());
            receipt.func_186854_a("CaptureInitiator", state.getRaidState().getCaptureInitiator());
            receipt.func_218657_a("LootCandidates", encodeRaidLootCandidates(state));
            receipt.func_218657_a("DisqualifiedRecipients", new ListNBT());
            UUID recipient = state.getLootContributions().selectRecipient(
                    id -> isEligibleRaidLootRecipient(world, state, id),
                    state.getRaidState().getCaptureInitiator());
            if (recipient != null) receipt.func_186854_a("Recipient", recipient);
            VillageMissionTypes.VillageId capturing = VillageMissionTypes.VillageId.parse(state.getRaidState().getCapturingVillage());
            ServerPlayerEntity onlineRecipient = recipient == null ? null
                    : world.func_73046_m().func_184103_al().func_177451_a(recipient);
            // The recipient is validated now only when online with resolvable village data that
            // matches the capturing village; otherwise login reconciliation decides later.
            receipt.func_74757_a("RecipientValidated", onlineRecipient != null && capturing != null
                    && MiningFacilityVillageAccess.canResolveVillage(onlineRecipient)
                    && MiningFacilityVillageAccess.village(onlineRecipient) == capturing);
            receipt.func_74772_a("Leather", state.getProductionState().getStoredLeather());
            receipt.func_74772_a("Wool", state.getProductionState().getStoredWool());
            receipt.func_74768_a("Wheat", state.getProductionState().getUncommittedWheat());
            long bounty = PastureBalance.raidBountyPerProduct(state.getTier());
            receipt.func_74772_a("BountyLeather", bounty);
            receipt.func_74772_a("BountyWool", bounty);
            receipt.func_74768_a("SourceTier", state.getTier().getLevel());
            receipt.func_74757_a("DomainResolved", false);
            receipt.func_74757_a("OutboxQueued", false);
            receipt.func_74778_a("Status", "prepared");
            data.putReceipt(key, receipt);
            if (!persistAndVerifyPastureData(world, data, "raid_prepared")) return;
        }
        PastureRaidEngine.DestructionResult result = PastureRaidEngine.resolveDestruction(
                state, generation, world.func_82737_E());
        // Neither applied nor a replay means the engine refused; the receipt stays prepared for a
        // later attempt.
        if (!result.isApplied() && !result.isReplay()) return;
        if (result.isApplied()) {
            sendTransitionNotice(world, tile, "pasture_destroyed",
                    result.getSourceTier().hasPreviousTier() ? "Pasture Downgraded" : "Pasture Destroyed",
                    result.isAutomaticReconstructionScheduled()
                            ? result.getSourceTier().hasPreviousTier()
                                    ? "The pasture lost one tier and will repair automatically in twenty minutes."
                                    : "The pasture was destroyed. It will repair automatically in twenty minutes."
                            : result.isRemoved()
                            ? "The pasture was destroyed and its stored goods were stolen."
                            : "Raid damage lowered the pasture by one tier and cleared its stores.",
                    "danger", 180);
        }
        receipt.func_74757_a("DomainResolved", true);
        receipt.func_74778_a("Status", "resolved");
        persistIndexSnapshot(world, tile);
        queueValidatedRaidReceipt(data, key, receipt);
        if (!persistAndVerifyPastureData(world, data, "raid_domain_resolved")) return;
        if (result.isRemoved()) {
            removeResolvedTierOne(world, tile, data);
        } else {
            reconcileLivestock(world, tile);
            tile.markStateChanged(true);
        }
        if (result.isAutomaticReconstructionScheduled()) {
            cancelPastureSessions(world.func_73046_m(), tile.getPastureId(),
                    "The destroyed pasture is awaiting automatic repair.");
            sendRaidCard(world, tile, false);
        }
        if (receipt.func_186855_b("Recipient") && receipt.func_74767_n("RecipientValidated")) {
            ServerPlayerEntity recipient = world.func_73046_m().func_184103_al()
                    .func_177451_a(receipt.func_186857_a("Recipient"));
            if (recipient != null) deliverLiveQueuedLoot(recipient, data, key, receipt);
        }
    }

    /**
     * Moves a receipt into the loot outbox once it is domain-resolved with a validated recipient.
     * Otherwise the receipt is marked unqueued and dropped from the previous recipient's index.
     * Loot units are enqueued only the first time, guarded by OutboxQueued, and a changed
     * recipient is moved in the pending index.
     */
    private static void queueValidatedRaidReceipt(
            PastureWorldData data, String key, CompoundNBT receipt) {
        CompoundNBT prior = data.receipt(key);
        UUID priorRecipient = prior != null && prior.func_186855_b("Recipient")
                ? prior.func_186857_a("Recipient") : null;
        if (!receipt.func_74767_n("DomainResolved")
                || !receipt.func_74767_n("RecipientValidated")
                || !receipt.func_186855_b("Recipient")) {
            receipt.func_74757_a("OutboxQueued", false);
            receipt.func_74778_a("Status", receipt.func_74767_n("DomainResolved")
                    ? "resolved" : "prepared");
            data.putReceipt(key, receipt);
            PENDING_LOOT_INDEX.remove(priorRecipient, key);
            return;
        }
        // OutboxQueued keeps a repeated call from enqueueing the same loot twice.
        boolean newlyQueued = !receipt.func_74767_n("OutboxQueued");
        if (newlyQueued) {
            UUID recipient = receipt.func_186857_a("Recipient");
            enqueueUnits(data, recipient, Items.field_151116_aA,
                    PasturePendingLootIndex.totalLeather(receipt));
            enqueueUnits(data, recipient, Items.field_221603_aE,
                    PasturePendingLootIndex.totalWool(receipt));
            enqueueUnits(data, recipient, Items.field_151015_O, receipt.func_74762_e("Wheat"));
            receipt.func_74757_a("OutboxQueued", true);
        }
        receipt.func_74778_a("Status", "queued");
        data.putReceipt(key, receipt);
        UUID recipient = receipt.func_186857_a("Recipient");
        if (priorRecipient != null && !priorRecipient.equals(recipient)) {
            PENDING_LOOT_INDEX.remove(priorRecipient, key);
        }
        if (newlyQueued || priorRecipient == null || !priorRecipient.equals(recipient)) {
            PENDING_LOOT_INDEX.add(recipient, key);
        }
    }

    /**
     * Collects the primary species' output first, then the other species, each limited by the room
     * left in the inventory. With no primary species nothing is collected.
     */
    private static long collectAll(ServerPlayerEntity player, PastureDomainState state) {
        PastureSpecies primary = state.getPrimarySpecies();
        if (primary == null) return 0L;
        PastureSpecies secondary = primary == PastureSpecies.COW ? PastureSpecies.SHEEP : PastureSpecies.COW;
        long collected = collectSpecies(player, state, primary);
        collected += collectSpecies(player, state, secondary);
        return collected;
    }

    private static long collectSpecies(ServerPlayerEntity player, PastureDomainState state, PastureSpecies species) {
        Item item = species == PastureSpecies.COW ? Items.field_151116_aA : Items.field_221603_aE;
        // Only take as much output as the player's inventory can hold.
        long requested = Math.min(state.getProductionState().getStored(species), freeCapacity(player, item));
        if (requested <= 0L) return 0L;
        long amount = PastureProductionEngine.collectOutput(state, species, requested);
        insertItem(player, item, (int) amount);
        return amount;
    }

    /**
     * Counts the item across the main inventory list only.
     */
    private static int countItem(ServerPlayerEntity player, Item item) {
        int count = 0;
        for (ItemStack stack : player.field_71071_by.field_70462_a) {
            if (stack.func_77973_b() == item) count += stack.func_190916_E();
        }
        return count;
    }

    /**
     * Refuses when fewer items exist than requested, so no partial removal happens; otherwise
     * takes from stacks in order and marks the inventory changed.
     */
    private static boolean removeItem(ServerPlayerEntity player, Item item, int amount) {
        if (amount < 0 || countItem(player, item) < amount) return false;
        int remaining = amount;
        for (ItemStack stack : player.field_71071_by.field_70462_a) {
            if (stack.func_77973_b() != item) continue;
            int removed = Math.min(remaining, stack.func_190916_E());
            stack.func_190918_g(removed);
            remaining -= removed;
            if (remaining == 0) break;
        }
        player.field_71071_by.func_70296_d();
        return remaining == 0;
    }

    /**
     * Room for more of an item: one full max stack per empty slot plus the headroom in stacks of
     * that item, capped at Integer.MAX_VALUE. For example, two empty slots and one stack of 50 of
     * a 64-max item give 64 + 64 + 14 = 142.
     */
    private static int freeCapacity(ServerPlayerEntity player, Item item) {
        long capacity = 0L;
        for (ItemStack stack : player.field_71071_by.field_70462_a) {
            if (stack.func_190926_b()) {
                capacity += (long) new ItemStack(item).func_77976_d();
                continue;
            }
            if (stack.func_77973_b() == item) {
                capacity += (long) Math.max(0, stack.func_77976_d() - stack.func_190916_E());
            }
        }
        return (int) Math.min(2147483647L, capacity);
    }

    private static void insertItem(ServerPlayerEntity player, Item item, int amount) {
        insertUnits(player, item, amount);
    }

    /**
     * Returns the units actually inserted. For example, 150 leather with room for 100 inserts 64,
     * then 36 of the next 64, then 0 of the last 50, and returns 100.
     */
    private static long insertUnits(ServerPlayerEntity player, Item item, long amount) {
        long remaining;
        int inserted;
        // Insert in stack-sized batches until the inventory stops accepting items.
        for (remaining = Math.max(0L, amount); remaining > 0L; remaining -= (long) inserted) {
            int batch = (int) Math.min(remaining, new ItemStack(item).func_77976_d());
            ItemStack stack = new ItemStack(item, batch);
            player.field_71071_by.func_70441_a(stack);
            inserted = batch - stack.func_190916_E();
            if (inserted <= 0) break;
        }
        long totalInserted = amount - remaining;
        if (totalInserted > 0L) player.field_71071_by.func_70296_d();
        return totalInserted;
    }

    /**
     * Splits an amount into full stacks plus a remainder; for example, 130 wool with a maximum of
     * 64 gives 64, 64 and 2.
     */
    private static void appendUnits(List<ItemStack> target, Item item, long amount) {
        long remaining = Math.max(0L, amount);
        int max = new ItemStack(item).func_77976_d();
        int count;
        for (; remaining > 0L; remaining -= (long) count) {
            count = (int) Math.min(remaining, max);
            target.add(new ItemStack(item, count));
        }
    }

    /**
     * Each stack goes into the recipient's queue in world data.
     */
    private static void enqueueUnits(PastureWorldData data, UUID recipient, Item item, long amount) {
        List<ItemStack> stacks = new ArrayList<>();
        appendUnits(stacks, item, amount);
        for (ItemStack stack : stacks) {
            data.enqueueLoot(recipient, stack);
        }
    }

    /**
     * Same as the four-argument form with no new state.
     */
    public static void onRootRemoved(World world, BlockPos pos, BlockState oldState) {
        onRootRemoved(world, pos, oldState, null);
    }

    /**
     * Reacts to a root block changing outside this class. Changes made under STRUCTURE_MUTATION
     * are ignored, as are positions not indexed as a root. Both the replacement and the restore
     * result are audited, with HIDDEN marking a failed restore.
     */
    public static void onRootRemoved(World world, BlockPos pos, BlockState oldState, @Nullable BlockState newState) {
        if (world == null || world.field_72995_K || isStructureMutation()) return;
        if (!(world instanceof ServerWorld)) return;
        ServerWorld serverWorld = (ServerWorld) world;
        PastureWorldData data = PastureWorldData.get(serverWorld);
        PastureWorldData.PastureIndexEntry entry = data.findAt(pos);
        if (entry == null || !entry.rootPos.equals(pos) || data.isQuarantined()) return;
        // An unexpected root replacement is audited and the root is restored from the durable index.
        auditPasture(serverWorld, StructureLifecycleAudit.Event.ROOT_REPLACED,
                "unexpected_root_block_replacement", entry, null, Boolean.TRUE, Boolean.FALSE,
                "oldState=" + oldState + " newState=" + newState);
        boolean restored = restoreRootFromIndex(serverWorld, entry);
        auditPasture(serverWorld,
                restored ? StructureLifecycleAudit.Event.ROOT_RESTORED
                        : StructureLifecycleAudit.Event.HIDDEN,
                restored ? "durable_index_root_restore" : "durable_index_root_restore_failed", entry, null,
                Boolean.TRUE, Boolean.FALSE, "oldState=" + oldState + " newState=" + newState);
    }

    public static void onPartRemoved(World world, BlockPos pos) {}

    /**
     * True while this thread is inside one of this class's own block edits.
     */
    public static boolean isStructureMutation() {
        return Boolean.TRUE.equals(STRUCTURE_MUTATION.get());
    }

    /**
     * Null or empty messages send nothing.
     */
    public static void reject(ServerPlayerEntity player, @Nullable UUID pastureId, String message) {
        if (player != null && message != null && !message.isEmpty()) {
            player.func_146105_b(new StringTextComponent(message), false);
        }
    }

    /**
     * Carries out a creative removal. The claimed entry must still equal the index entry in id,
     * owner, root and facing, the root chunk must be loaded and the tile must match, and any
     * unresolved durable transaction blocks removal. On success the player receives a removal
     * notice.
     */
    public static void creativeRemove(ServerPlayerEntity player, PastureWorldData.PastureIndexEntry claimedEntry) {
        if (player == null || claimedEntry == null) {
            return;
        }
        if (!(player.field_70170_p instanceof ServerWorld) || !player.func_184812_l_()
                || player.func_175149_v() || !player.func_70089_S()) {
            return;
        }
        ServerWorld world = (ServerWorld) player.field_70170_p;
        if (!World.field_234918_g_.equals(world.func_234923_W_())) {
            return;
        }
        PastureWorldData data = PastureWorldData.get(world);
        if (data.isQuarantined()) {
            return;
        }
        PastureWorldData.PastureIndexEntry entry = data.get(claimedEntry.pastureId);
        if (!sameIndexIdentity(entry, claimedEntry) || !world.func_175667_e(entry.rootPos)) {
            return;
        }
        TileEntity candidate = world.func_175625_s(entry.rootPos);
        if (!(candidate instanceof PastureTileEntity)) {
            return;
        }
        PastureTileEntity tile = (PastureTileEntity) candidate;
        if (!indexMatchesTile(entry, tile) || hasUnresolvedDurableTransaction(data, entry.pastureId)) {
            reject(player, entry.pastureId,
                    "This pasture has an unresolved transaction and cannot be removed yet.");
            return;
        }
        if (data.isQuarantined()) {
            return;
        }
        auditPasture(world, StructureLifecycleAudit.Event.CREATIVE_CLAIM_VALIDATED,
                "creative_remove_authorized", entry, player, true, false,
                "source=creativeRemove");
        if (!removePastureWithoutLoot(world, data, entry, "")) {
            return;
        }

        CompoundNBT notice = new CompoundNBT();
        notice.func_186854_a("pasture_id", entry.pastureId);
        notice.func_186854_a("facility_id", entry.pastureId);
        notice.func_74778_a("notice_id", entry.pastureId + ":pasture_removed");
        notice.func_74778_a("kind", "pasture_removed");
        notice.func_74778_a("title", "Pasture Removed");
        notice.func_74778_a("message", "Pasture removed for repositioning.");
        notice.func_74778_a("severity", "success");
        notice.func_74768_a("duration_ticks", 100);
        PastureNetwork.sendNotice(player, notice);
    }

    /**
     * Same path as creativeRemove, including its creative-mode requirement.
     */
    public static void adminRemove(ServerPlayerEntity player, PastureWorldData.PastureIndexEntry entry) {
        creativeRemove(player, entry);
    }

    /**
     * Identity means same pasture id, owner, root position and facing.
     */
    private static boolean sameIndexIdentity(PastureWorldData.PastureIndexEntry left,
            PastureWorldData.PastureIndexEntry right) {
        return left != null && right != null && left.pastureId.equals(right.pastureId)
                && left.ownerId.equals(right.ownerId) && left.rootPos.equals(right.rootPos)
                && left.facing == right.facing;
    }

    /**
     * Stricter than hasUnsettledUpgrade: upgrades must be applied, defense purchases terminal, and
     * raid receipts fully queued with a validated recipient; any other receipt type blocks
     * removal.
     */
    private static boolean hasUnresolvedDurableTransaction(PastureWorldData data, UUID pastureId) {
        if (data == null || pastureId == null) {
            return true;
        }
        for (Map.Entry<String, CompoundNBT> row : data.receiptsForPasture(pastureId, null).entrySet()) {
            CompoundNBT receipt = row.getValue();
            if (!PastureReceiptValidator.isValid(row.getKey(), receipt)) {
                return true;
            }
            String type = receipt.func_74779_i("Type");
            if ("upgrade".equals(type)) {
                if (!"applied".equals(receipt.func_74779_i("Status"))) {
                    return true;
                }
            } else if ("guard_upgrade".equals(type) || "boss_contract".equals(type)) {
                if (!isTerminalPurchaseReceipt(receipt)) {
                    return true;
                }
            } else if ("raid".equals(type)) {
                if (!(receipt.func_74767_n("DomainResolved")
                        && receipt.func_74767_n("RecipientValidated")
                        && receipt.func_74767_n("OutboxQueued")
                        && "queued".equals(receipt.func_74779_i("Status")))) {
                    return true;
                }
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Retires the index entry and records a cleanup tombstone, both made durable before anything
     * else. If that write fails, the tombstone is dropped and the entry registered and saved
     * again, and a failed rollback throws. After that the defense actors retire, cards and
     * sessions are cleared, clients are told, and the loaded footprint and entities are cleaned;
     * unloaded parts are left for recovery to replay from the tombstone.
     */
    private static boolean removePastureWithoutLoot(ServerWorld world, PastureWorldData data,
            PastureWorldData.PastureIndexEntry entry, String sessionMessage) {
        if (world == null || data == null || entry == null || data.isQuarantined()) {
            return false;
        }
        // removeIfMatches removes only an entry still equal to the given one; null means it
        // changed or is gone.
        PastureWorldData.PastureIndexEntry removed = data.removeIfMatches(entry);
        if (removed == null) {
            return false;
        }
        data.queueCleanup(removed);
        if (!persistAndVerifyPastureData(world, data, "cleanup_tombstone")) {
            data.completeCleanup(removed.pastureId);
            if (!data.register(removed) || !persistAndVerifyPastureData(world, data, "cleanup_tombstone_rollback")) {
                throw new IllegalStateException("Pasture removal rollback did not reach its durable index.");
            }
            return false;
        }
        DURABLE_CLEANUP_TOMBSTONES.add(removed.pastureId);
        FacilityDefenseController.retireRemovedPasture(world, removed.pastureId, removed.rootPos,
                "tier_one_pasture_destroyed");
        auditPasture(world, StructureLifecycleAudit.Event.REMOVAL_QUEUED,
                "active_index_retired_and_tombstoned", removed, null, false, true,
                "stateImageBytes=" + removed.stateImage.length + " sessionMessage=" + sessionMessage);
        clearRaidCard(world, removed.pastureId);
        if (sessionMessage != null && !sessionMessage.isEmpty()) {
            cancelPastureSessions(world.func_73046_m(), removed.pastureId, sessionMessage);
        } else {
            clearPastureSessionsSilently(removed.pastureId);
        }
        OPERATIONAL_NOTICES.remove(removed.pastureId);
        RECOVERY_FAILURES.remove(removed.pastureId);
        CreativeStructureRemovalService.invalidateStructure(removed.pastureId);
        broadcastPastureInvalidation(world, removed.pastureId);
        // Deferral is audited only when this pass did not finish and cleanup has not been applied
        // locally.
        if (!cleanupLoadedEntry(world, data, removed) && !data.isCleanupAppliedLocally(removed.pastureId)) {
            auditPasture(world, StructureLifecycleAudit.Event.CLEANUP_DEFERRED,
                    "footprint_or_entities_not_fully_loaded", removed, null, false, true,
                    "cleanupWillReplay=true");
        }
        return true;
    }

    /**
     * Removes sessions on the pasture without sending anything to clients.
     */
    private static void clearPastureSessionsSilently(UUID pastureId) {
        if (pastureId == null) {
            return;
        }
        for (UUID playerId : new ArrayList<>(SESSIONS.keySet())) {
            InteractionSession session = SESSIONS.get(playerId);
            if (session != null && pastureId.equals(session.pastureId)) {
                removeInteractionSession(playerId);
            }
        }
        MANAGEMENT_SESSIONS.entrySet().removeIf(row -> pastureId.equals(row.getValue().pastureId));
    }

    /**
     * Every online player gets the clear notice, not only nearby players.
     */
    private static void broadcastPastureInvalidation(ServerWorld world, UUID pastureId) {
        if (world == null || pastureId == null) {
            return;
        }
        CompoundNBT payload = new CompoundNBT();
        payload.func_186854_a("pasture_id", pastureId);
        payload.func_186854_a("facility_id", pastureId);
        payload.func_74778_a("kind", "pasture_invalidated");
        payload.func_74757_a("clear", true);
        for (ServerPlayerEntity recipient : world.func_73046_m().func_184103_al().func_181057_v()) {
            PastureNetwork.sendNotice(recipient, payload);
        }
    }

    /**
     * Bounded recovery step run from tickServer. Each list has its own cursor, taken from the
     * audit call, so entries are visited in turn across calls. When the preferred list yields no
     * entry, the other list is tried in the same call. A durable change ends with one verified
     * checkpoint save.
     */
    static void recoverLoadedWorldData(ServerWorld world) {
        if (world == null || !World.field_234918_g_.equals(world.func_234923_W_())) {
            return;
        }
        PastureWorldData data = PastureWorldData.get(world);
        if (data.isQuarantined()) {
            return;
        }
        // Audits one entry per call, alternating which index is tried first.
        boolean durableChange;
        if (auditCleanupNext) {
            PastureWorldData.AuditEntry audit = data.cleanupAuditEntry(cleanupRecoveryAuditCursor);
            cleanupRecoveryAuditCursor = audit.getNextCursor();
            PastureWorldData.PastureIndexEntry entry = audit.getEntry();
            if (entry != null) {
                durableChange = cleanupLoadedEntry(world, data, entry);
            } else {
                audit = data.activeAuditEntry(activeRecoveryAuditCursor);
                activeRecoveryAuditCursor = audit.getNextCursor();
                durableChange = recoverLoadedEntry(world, data, audit.getEntry());
            }
        } else {
            PastureWorldData.AuditEntry audit = data.activeAuditEntry(activeRecoveryAuditCursor);
            activeRecoveryAuditCursor = audit.getNextCursor();
            PastureWorldData.PastureIndexEntry entry = audit.getEntry();
            if (entry != null) {
                durableChange = recoverLoadedEntry(world, data, entry);
            } else {
                audit = data.cleanupAuditEntry(cleanupRecoveryAuditCursor);
                cleanupRecoveryAuditCursor = audit.getNextCursor();
                entry = audit.getEntry();
                durableChange = entry != null && cleanupLoadedEntry(world, data, entry);
            }
        }
        auditCleanupNext = !auditCleanupNext;
        if (durableChange) {
            persistAndVerifyPastureData(world, data, "bounded_recovery_checkpoint");
        }
    }

    /**
     * Recovers one active index entry whose whole footprint is loaded. A missing or wrong root is
     * restored from the index image, an uninitialized tile is initialized from it, an owner
     * mismatch is settled toward the higher revision when only the owner differs, and otherwise
     * index and live state are reconciled. Then a pending tier-one destruction is settled, missing
     * parts restored, the root facing corrected and the snapshot saved. Returns whether durable
     * data may have changed.
     */
    private static boolean recoverLoadedEntry(ServerWorld world, PastureWorldData data,
            @Nullable PastureWorldData.PastureIndexEntry entry) {
        if (entry == null || !isFootprintLoaded(world, entry)) {
            return false;
        }
        PastureDomainState image = decodeIndexState(entry);
        boolean durableChange = false;
        BlockState rootState = world.func_180495_p(entry.rootPos);
        TileEntity candidate = world.func_175625_s(entry.rootPos);
        if (rootState.func_177230_c() != PastureContent.PASTURE_BLOCK || !(candidate instanceof PastureTileEntity)) {
            if (!restoreRootFromIndex(world, entry)) {
                auditRecoveryDeferred(world, entry, "root_restore_deferred",
                        "rootState=" + rootState + " rootTile="
                                + (candidate == null ? "null" : candidate.getClass().getName()));
                return false;
            }
            rootState = world.func_180495_p(entry.rootPos);
            candidate = world.func_175625_s(entry.rootPos);
            durableChange = true;
        }
        PastureTileEntity tile = (PastureTileEntity) candidate;
        if (!tile.isInitialized()) {
            if (image == null || tile.isQuarantined()) {
                auditRecoveryDeferred(world, entry, tile.isQuarantined()
                        ? "tile_quarantined" : "uninitialized_without_valid_index_image",
                        "initialized=false imageDecoded=" + (image != null));
                return false;
            }
            tile.initialize(image, entry.facing);
            durableChange = true;
        } else if (tile.isQuarantined() || !entry.pastureId.equals(tile.getPastureId())) {
            auditRecoveryDeferred(world, entry, tile.isQuarantined() ? "tile_quarantined" : "tile_id_mismatch",
                    "tileId=" + tile.getPastureId());
            return false;
        } else if (!entry.ownerId.equals(tile.getOwnerId())) {
            PastureDomainState live = tile.state();
            // Equal revisions with different owners cannot be ordered, so nothing is done.
            if (image == null || image.getRevision() == live.getRevision()) {
                return false;
            }
            // Index newer: the live tile adopts the index owner, but only when the two images
            // differ in owner alone.
            if (image.getRevision() > live.getRevision()) {
                if (!isOwnerOnlyReplacement(live, image)
                        || !tile.commitOwnerReassignment(live, image)) {
                    return false;
                }
                tile.advanceManagementRevision();
                tile.invalidateInteractionSessions();
                tile.markStateChanged(true);
                durableChange = true;
            } else {
                // Live newer: the index adopts the live owner and image under the same owner-only
                // condition, and that change is made durable first.
                if (!isOwnerOnlyReplacement(image, live)) {
                    return false;
                }
                byte[] liveImage;
                try {
                    liveImage = PastureStateCodec.encode(live);
                } catch (IOException | RuntimeException exception) {
                    return false;
                }
                if (!data.reassignOwner(entry.pastureId, entry.ownerId, tile.getOwnerId(), liveImage)
                        || !persistAndVerifyPastureData(world, data, "owner_reassignment_recovery")) {
                    return false;
                }
                entry = data.get(entry.pastureId);
                if (entry == null) {
                    return true;
                }
                tile.advanceManagementRevision();
                tile.invalidateInteractionSessions();
                tile.markStateChanged(true);
                durableChange = true;
            }
            ensureReceiver(world, tile, true);
            reconcileLivestock(world, tile);
        } else {
            // A tile facing that differs from the index is re-initialized with a copy of its own
            // state and the indexed facing.
            if (tile.getFacing() != entry.facing) {
                tile.initialize(tile.state().copy(), entry.facing);
                durableChange = true;
            }
            IndexSnapshotAuthority authority = reconcileIdentityMatchingRoot(world, data, entry, tile);
            if (authority == null) {
                return false;
            }
            durableChange |= authority == IndexSnapshotAuthority.INDEX_NEWER
                    || authority == IndexSnapshotAuthority.LIVE_NEWER;
            entry = data.get(entry.pastureId);
            image = decodeIndexState(entry);
            // After reconciliation the index image must decode and equal the live state byte for
            // byte, or recovery stops for this entry.
            if (entry == null || image == null || !indexMatchesTile(entry, tile)
                    || !sameDomainState(image, tile.state())) {
                return false;
            }
        }
        // A tier-one destruction is settled before the footprint is repaired, because settlement
        // may remove the pasture.
        if (tile.state().isResolvedTierOneDestruction()) {
            if (reconcilePendingRaidReceipt(world, tile)) {
                return durableChange;
            }
            durableChange = true;
            entry = data.get(tile.getPastureId());
            if (entry == null) {
                return durableChange;
            }
        }
        boolean indexMatches = indexMatchesTile(entry, tile);
        boolean footprintRepaired = indexMatches && repairLoadedStructure(world, entry);
        if (!indexMatches || !footprintRepaired) {
            auditRecoveryDeferred(world, entry, indexMatches ? "footprint_repair_failed" : "index_tile_mismatch",
                    "indexMatches=" + indexMatches + " footprintRepaired=" + footprintRepaired);
            return false;
        }
        if (rootState.func_235901_b_(PastureContent.PastureRootBlock.FACING)
                && rootState.func_177229_b(PastureContent.PastureRootBlock.FACING) != entry.facing) {
            STRUCTURE_MUTATION.set(Boolean.TRUE);
            try {
                world.func_180501_a(entry.rootPos,
                        rootState.func_206870_a(PastureContent.PastureRootBlock.FACING, entry.facing), 3);
            } finally {
                STRUCTURE_MUTATION.remove();
            }
            durableChange = true;
        }
        persistIndexSnapshot(world, tile);
        RECOVERY_FAILURES.remove(entry.pastureId);
        return durableChange;
    }

    /**
     * Puts the root block back with the indexed facing. An existing pasture root must have its
     * tile and only has its facing corrected; a part block, air or a replaceable block is
     * overwritten; anything else is left alone and the restore fails. A fresh tile is initialized
     * from the index image and must match the entry; then sessions are invalidated, the receiver
     * and livestock reconciled and the snapshot saved.
     */
    private static boolean restoreRootFromIndex(ServerWorld world, PastureWorldData.PastureIndexEntry entry) {
        if (world == null || entry == null || !world.func_175667_e(entry.rootPos)) {
            return false;
        }
        PastureDomainState image = decodeIndexState(entry);
        if (image == null) {
            return false;
        }
        BlockState desired = PastureContent.PASTURE_BLOCK.func_176223_P()
                .func_206870_a(PastureContent.PastureRootBlock.FACING, entry.facing);
        STRUCTURE_MUTATION.set(Boolean.TRUE);
        try {
            TileEntity existing = world.func_175625_s(entry.rootPos);
            if (world.func_180495_p(entry.rootPos).func_177230_c() == PastureContent.PASTURE_BLOCK) {
                if (!(existing instanceof PastureTileEntity)) {
                    return false;
                }
            }
            BlockState existingState = world.func_180495_p(entry.rootPos);
            if (existingState.func_177230_c() == PastureContent.PASTURE_BLOCK) {
                if (existingState.func_235901_b_(PastureContent.PastureRootBlock.FACING)
                        && existingState.func_177229_b(PastureContent.PastureRootBlock.FACING) != entry.facing) {
                    world.func_180501_a(entry.rootPos, desired, 3);
                }
            } else if (existingState.func_177230_c() == PastureContent.PASTURE_PART_BLOCK
                    || existingState.isAir(world, entry.rootPos)
                    || existingState.func_185904_a().func_76222_j()) {
                if (!world.func_180501_a(entry.rootPos, desired, 3)) {
                    return false;
                }
            } else {
                return false;
            }
        } finally {
            STRUCTURE_MUTATION.remove();
        }
        TileEntity restored = world.func_175625_s(entry.rootPos);
        if (!(restored instanceof PastureTileEntity)) {
            return false;
        }
        PastureTileEntity tile = (PastureTileEntity) restored;
        if (!tile.isInitialized()) {
            tile.initialize(image, entry.facing);
        }
        if (!indexMatchesTile(entry, tile)) {
            return false;
        }
        tile.advanceManagementRevision();
        tile.invalidateInteractionSessions();
        tile.markStateChanged(true);
        ensureReceiver(world, tile, true);
        reconcileLivestock(world, tile);
        persistIndexSnapshot(world, tile);
        return true;
    }

    /**
     * Identity agreement between index entry and tile: id, owner, root position and facing, on an
     * initialized, unquarantined tile.
     */
    private static boolean indexMatchesTile(PastureWorldData.PastureIndexEntry entry, PastureTileEntity tile) {
        return entry != null && tile != null && tile.isInitialized() && !tile.isQuarantined()
                && entry.pastureId.equals(tile.getPastureId())
                && entry.ownerId.equals(tile.getOwnerId())
                && entry.rootPos.equals(tile.func_174877_v())
                && entry.facing == tile.getFacing();
    }

    /**
     * Decides whether the live tile or the index image is authoritative and makes the other side
     * agree. A newer index is committed into the tile; a newer live state is written to the index.
     * Equal revisions with different bytes, a missing or undecodable image, or a different placer
     * are audited and return null.
     */
    @Nullable
    private static IndexSnapshotAuthority reconcileIdentityMatchingRoot(ServerWorld world, PastureWorldData data,
            PastureWorldData.PastureIndexEntry entry, PastureTileEntity tile) {
        if (world == null || data == null || !indexMatchesTile(entry, tile)) {
            return null;
        }
        PastureDomainState indexed = decodeIndexState(entry);
        PastureDomainState live = tile.state();
        final byte[] indexedImage;
        final byte[] liveImage;
        try {
            if (indexed == null || !live.getPlacerId().equals(indexed.getPlacerId())) {
                auditRecoveryDeferred(world, entry, "identity_matching_root_invalid_index_image",
                        "indexedDecoded=" + (indexed != null));
                return null;
            }
            indexedImage = PastureStateCodec.encode(indexed);
            liveImage = PastureStateCodec.encode(live);
        } catch (IOException | RuntimeException exception) {
            auditRecoveryDeferred(world, entry, "identity_matching_root_state_encode_failed",
                    "indexedRevision=" + (indexed == null ? -1L : indexed.getRevision())
                            + " liveRevision=" + live.getRevision());
            return null;
        }

        IndexSnapshotAuthority authority = chooseIndexSnapshotAuthority(
                live.getRevision(), liveImage, indexed.getRevision(), indexedImage);
        switch (authority) {
            case INDEX_NEWER:
                try {
                    if (!tile.commitDomainState(live, indexed)) {
                        return null;
                    }
                } catch (IllegalArgumentException | IllegalStateException exception) {
                    auditRecoveryDeferred(world, entry, "identity_matching_root_newer_index_rejected",
                            "indexedRevision=" + indexed.getRevision()
                                    + " liveRevision=" + live.getRevision());
                    return null;
                }
                tile.advanceManagementRevision();
                tile.invalidateInteractionSessions();
                tile.markStateChanged(true);
                if (!persistAndVerifyAuthoritativeSnapshot(world, data, entry, tile, indexedImage)) {
                    return null;
                }
                RECOVERY_FAILURES.remove(entry.pastureId);
                return authority;
            case LIVE_NEWER:
                if (!persistAndVerifyAuthoritativeSnapshot(world, data, entry, tile, liveImage)) {
                    return null;
                }
                RECOVERY_FAILURES.remove(entry.pastureId);
                return authority;
            case IDENTICAL:
                // The stored bytes are compared with a re-encoding of the decoded image. A
                // difference, or a different receiver id, rewrites the index with the live image.
                if ((!Arrays.equals(entry.stateImage, indexedImage)
                                || !sameReceiver(entry.receiverId, tile.getReceiverId()))
                        && !persistAndVerifyAuthoritativeSnapshot(world, data, entry, tile, liveImage)) {
                    return null;
                }
                RECOVERY_FAILURES.remove(entry.pastureId);
                return authority;
            default:
                auditRecoveryDeferred(world, entry, "identity_matching_root_equal_revision_divergence",
                        "revision=" + live.getRevision() + " liveBytes=" + liveImage.length
                                + " indexedBytes=" + indexedImage.length);
                return null;
        }
    }

    /**
     * Writes the image into the index and saves it, then decodes the entry again and requires it
     * to match the tile's identity and state exactly before marking the snapshot persisted.
     */
    private static boolean persistAndVerifyAuthoritativeSnapshot(ServerWorld world, PastureWorldData data,
            PastureWorldData.PastureIndexEntry prior, PastureTileEntity tile, byte[] image) {
        if (!data.updateSnapshot(prior.pastureId, tile.getReceiverId(), image)) {
            auditRecoveryDeferred(world, prior, "authoritative_snapshot_update_rejected",
                    "liveRevision=" + tile.state().getRevision());
            return false;
        }
        if (!persistAndVerifyPastureData(world, data, "authoritative_snapshot")) {
            return false;
        }
        PastureWorldData.PastureIndexEntry refreshed = data.get(prior.pastureId);
        PastureDomainState verified = decodeIndexState(refreshed);
        if (refreshed == null || verified == null || !indexMatchesTile(refreshed, tile)
                || !sameDomainState(verified, tile.state())) {
            auditRecoveryDeferred(world, prior, "authoritative_snapshot_verification_failed",
                    "liveRevision=" + tile.state().getRevision());
            return false;
        }
        tile.recordIndexSnapshotPersisted();
        return true;
    }

	/**
	 * Two null ids count as the same receiver.
	 */
	private static boolean sameReceiver(@Nullable UUID left, @Nullable UUID right) {
		return left == null ? right == null : left.equals(right);
	}

	/**
	 * Example: live 12 and index 15 give INDEX_NEWER, live 15 and index 12 give LIVE_NEWER, and
	 * both 15 give IDENTICAL with equal bytes or DIVERGENT otherwise.
	 */
	static IndexSnapshotAuthority chooseIndexSnapshotAuthority(long liveRevision, byte[] liveImage, long indexedRevision,
			byte[] indexedImage) {
		if (indexedRevision > liveRevision) {
			return IndexSnapshotAuthority.INDEX_NEWER;
		}
		if (liveRevision > indexedRevision) {
			return IndexSnapshotAuthority.LIVE_NEWER;
		}
		return Arrays.equals(liveImage, indexedImage) ? IndexSnapshotAuthority.IDENTICAL : IndexSnapshotAuthority.DIVERGENT;
	}

	/**
	 * Compares encoded bytes; an encoding failure counts as different.
	 */
	private static boolean sameDomainState(PastureDomainState left, PastureDomainState right) {
		try {
			return Arrays.equals(PastureStateCodec.encode(left), PastureStateCodec.encode(right));
		} catch (IOException | RuntimeException exception) {
			return false;
		}
	}

	/**
	 * True when the owners differ and rewriting the source's owner to the replacement's yields the
	 * replacement's exact bytes, meaning the owner is the only difference.
	 */
	private static boolean isOwnerOnlyReplacement(PastureDomainState source, PastureDomainState replacement) {
		if (source == null || replacement == null || source.getOwnerId().equals(replacement.getOwnerId())) {
			return false;
		}
		try {
			return Arrays.equals(PastureStateCodec.encode(source.withOwnerIdentity(replacement.getOwnerId())),
					PastureStateCodec.encode(replacement));
		} catch (IOException | RuntimeException exception) {
			return false;
		}
	}

	/**
	 * Decodes the index image. An empty image, a decode error, or an id or owner that disagrees
	 * with the entry gives null.
	 */
	@Nullable
	private static PastureDomainState decodeIndexState(PastureWorldData.PastureIndexEntry entry) {
		if (entry == null || entry.stateImage == null || entry.stateImage.length == 0) {
			return null;
		}
		try {
			PastureDomainState state = PastureStateCodec.decode(entry.stateImage);
			return entry.pastureId.equals(state.getPastureId()) && entry.ownerId.equals(state.getOwnerId()) ? state : null;
		} catch (IOException | RuntimeException exception) {
			return null;
		}
	}

	/**
	 * Every occupied position must be in a loaded chunk.
	 */
	private static boolean isFootprintLoaded(ServerWorld world, PastureWorldData.PastureIndexEntry entry) {
		for (BlockPos pos : PastureSceneGeometry.occupied(entry.rootPos, entry.facing)) {
			if (!world.func_175667_e(pos)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Restores missing part blocks at air or replaceable positions. Any other block in the
	 * footprint is a conflict that is audited and stops the repair before anything is placed. The
	 * root position is skipped because it is handled separately.
	 */
	private static boolean repairLoadedStructure(ServerWorld world, PastureWorldData.PastureIndexEntry entry) {
		java.util.List<BlockPos> missing = new java.util.ArrayList<BlockPos>();
		for (BlockPos pos : PastureSceneGeometry.occupied(entry.rootPos, entry.facing)) {
			if (pos.equals(entry.rootPos)) {
				continue;
			}
			BlockState state = world.func_180495_p(pos);
			if (state.func_177230_c() == PastureContent.PASTURE_PART_BLOCK) {
				continue;
			}
			if (state.isAir(world, pos) || state.func_185904_a().func_76222_j()) {
				missing.add(pos);
				continue;
			}
			auditRecoveryDeferred(world, entry, "footprint_nonreplaceable_conflict",
					"conflictPos=" + pos + " conflictState=" + state);
			return false;
		}
		if (missing.isEmpty()) {
			return true;
		}
		STRUCTURE_MUTATION.set(Boolean.TRUE);
		try {
			for (BlockPos pos : missing) {
				if (!world.func_180501_a(pos, PastureContent.PASTURE_PART_BLOCK.func_176223_P(), 3)) {
					auditRecoveryDeferred(world, entry, "footprint_part_restore_failed", "failedPos=" + pos);
					return false;
				}
			}
			return true;
		} finally {
			STRUCTURE_MUTATION.remove();
		}
	}

	/**
	 * Records a lifecycle audit for a pasture entry; a null entry is ignored.
	 */
	private static void auditPasture(ServerWorld world, StructureLifecycleAudit.Event event, String reason,
			PastureWorldData.PastureIndexEntry entry, @Nullable ServerPlayerEntity actor, @Nullable Boolean activeIndex,
			@Nullable Boolean cleanupQueued, @Nullable String detail) {
		if (entry == null) {
			return;
		}
		StructureLifecycleAudit.record(world, event, reason, "pasture", entry.pastureId,
				"pasture", entry.ownerId, entry.rootPos, entry.facing, actor, activeIndex, cleanupQueued,
				detail);
	}

	private static void auditRecoveryDeferred(ServerWorld world, PastureWorldData.PastureIndexEntry entry,
			String reason, String detail) {
		if (world == null || entry == null) {
			return;
		}
		// Repeated identical failures for the same pasture are only audited once.
		String signature = reason + "\n" + detail;
		if (signature.equals(RECOVERY_FAILURES.put(entry.pastureId, signature))) {
			return;
		}
		// The audit detail adds the image size, the current root block and the root tile class.
		TileEntity rootTile = world.func_175625_s(entry.rootPos);
		auditPasture(world, StructureLifecycleAudit.Event.HIDDEN, reason, entry, null, Boolean.TRUE, Boolean.FALSE,
				"stateImageBytes=" + entry.stateImage.length + " rootState=" + world.func_180495_p(entry.rootPos)
						+ " rootTile=" + (rootTile == null ? "null" : rootTile.getClass().getName()) + " "
						+ (detail == null ? "" : detail));
	}

	/**
	 * Removes a retired pasture's livestock, receivers and blocks from loaded chunks. A tombstone
	 * queued in this run but not yet known durable is saved first. Positions reserved by another
	 * pasture are skipped. Returns true only when a full pass changed nothing and there was no
	 * earlier local mutation or queueing, which completes cleanup; a pass that mutated marks
	 * cleanup applied locally and keeps the tombstone for verification after a restart.
	 */
	private static boolean cleanupLoadedEntry(ServerWorld world, PastureWorldData data, PastureWorldData.PastureIndexEntry entry) {
		if (world == null || data == null || entry == null) {
			return false;
		}
		// Already applied in this run, so nothing more is done until a restart verifies it.
		if (data.isCleanupAppliedLocally(entry.pastureId)) {
			DURABLE_CLEANUP_TOMBSTONES.remove(entry.pastureId);
			return false;
		}
		// A tombstone queued in this run must reach disk before any block or entity is removed.
		if (data.wasCleanupQueuedLocally(entry.pastureId) && !DURABLE_CLEANUP_TOMBSTONES.contains(entry.pastureId)) {
			if (!persistAndVerifyPastureData(world, data, "cleanup_tombstone_retry")) {
				return false;
			}
			DURABLE_CLEANUP_TOMBSTONES.add(entry.pastureId);
		}
		boolean complete = true;
		boolean mutated = false;
		PastureLivestockReconciler.Result livestock = PastureLivestockReconciler.removeAll(world,
				entry.pastureId, entry.rootPos, entry.facing);
		complete &= livestock.isComplete();
		mutated |= livestock.getRemoved() > 0;

		if (entry.receiverId != null) {
			Entity indexed = world.func_217461_a(entry.receiverId);
			if (indexed != null && !indexed.field_70128_L) {
				indexed.func_70106_y();
				mutated = true;
			}
		}

		AxisAlignedBB receiverBounds = PastureSceneGeometry.damageBounds(entry.rootPos, entry.facing).func_186662_g(2.0D);
		if (isBoundsLoaded(world, receiverBounds)) {
			for (PastureDamageReceiverEntity receiver : world.func_175647_a(
					PastureDamageReceiverEntity.class, receiverBounds,
					candidate -> entry.pastureId.equals(candidate.getPastureId()))) {
				if (!receiver.field_70128_L) {
					receiver.func_70106_y();
					mutated = true;
				}
			}
		} else {
			complete = false;
		}

		STRUCTURE_MUTATION.set(Boolean.TRUE);
		try {
			for (BlockPos pos : PastureSceneGeometry.occupied(entry.rootPos, entry.facing)) {
				if (!world.func_175667_e(pos)) {
					complete = false;
					continue;
				}
				// A position now reserved by another pasture keeps its block.
				if (isReservedByOtherPasture(data, entry.pastureId, pos)) {
					continue;
				}
				BlockState state = world.func_180495_p(pos);
				if (state.func_177230_c() == PastureContent.PASTURE_BLOCK
						|| state.func_177230_c() == PastureContent.PASTURE_PART_BLOCK) {
					mutated |= world.func_180501_a(pos, Blocks.field_150350_a.func_176223_P(), PASTURE_STRUCTURE_UPDATE_FLAGS);
				}
			}
		} finally {
			STRUCTURE_MUTATION.remove();
		}
		if (mutated) {
			data.markCleanupMutatedLocally(entry.pastureId);
		}
		if (!complete) {
			return false;
		}
		// Clean completion needs a pass with no change and no earlier local mutation or queueing
		// in this run.
		if (!mutated && !data.wasCleanupMutatedLocally(entry.pastureId)
				&& !data.wasCleanupQueuedLocally(entry.pastureId)) {
			data.completeCleanup(entry.pastureId);
			DURABLE_CLEANUP_TOMBSTONES.remove(entry.pastureId);
			auditPasture(world, StructureLifecycleAudit.Event.CLEANUP_COMPLETED,
					"persisted_footprint_verified_absent", entry, null, Boolean.FALSE, Boolean.FALSE,
					"globalChunkFlush=false localMutation=false");
			return true;
		}
		data.markCleanupAppliedLocally(entry.pastureId);
		DURABLE_CLEANUP_TOMBSTONES.remove(entry.pastureId);
		auditPasture(world, StructureLifecycleAudit.Event.CLEANUP_DEFERRED,
				"cleanup_applied_tombstone_retained", entry, null, Boolean.FALSE, Boolean.TRUE,
				"globalChunkFlush=false restartVerification=true worldMutated=" + mutated);
		return false;
	}

	private static boolean isReservedByOtherPasture(PastureWorldData data, UUID excludedPastureId, BlockPos pos) {
		return data != null && data.isReservedByOther(excludedPastureId, pos);
	}

	/**
	 * Converts block bounds to chunk coordinates by flooring and shifting right by 4, then
	 * requires the chunk lookup to return non-null for every covered chunk.
	 */
	private static boolean isBoundsLoaded(ServerWorld world, AxisAlignedBB bounds) {
		int minChunkX = (int) Math.floor(bounds.field_72340_a) >> 4;
		int maxChunkX = (int) Math.floor(bounds.field_72336_d) >> 4;
		int minChunkZ = (int) Math.floor(bounds.field_72339_c) >> 4;
		int maxChunkZ = (int) Math.floor(bounds.field_72334_f) >> 4;
		for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
			for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
				if (world.func_217353_a(chunkX, chunkZ, ChunkStatus.field_222617_m, false) == null) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Collects pasture tiles from the tile positions of chunks that are already available, within
	 * the query radius horizontally and 6 blocks vertically. For example, a radius of 20 at x =
	 * 100 scans chunk x 5 through 7.
	 */
	private static java.util.List<PastureTileEntity> loadedRootsNear(World world, BlockPos center) {
		if (world == null || center == null) {
			return java.util.Collections.emptyList();
		}
		int radius = PastureFootprint.requiredInteractionRootQueryRadius();
		int minChunkX = (center.func_177958_n() - radius) >> 4;
		int maxChunkX = (center.func_177958_n() + radius) >> 4;
		int minChunkZ = (center.func_177952_p() - radius) >> 4;
		int maxChunkZ = (center.func_177952_p() + radius) >> 4;
		java.util.List<PastureTileEntity> result = new java.util.ArrayList<PastureTileEntity>();
		for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
			for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
				IChunk chunk = world.func_217353_a(chunkX, chunkZ, ChunkStatus.field_222617_m, false);
				if (chunk == null) {
					continue;
				}
				for (BlockPos pos : chunk.func_203066_o()) {
					if (Math.abs(pos.func_177958_n() - center.func_177958_n()) <= radius
							&& Math.abs(pos.func_177952_p() - center.func_177952_p()) <= radius
							&& Math.abs(pos.func_177956_o() - center.func_177956_o()) <= 6
							&& world.func_175667_e(pos)) {
						TileEntity candidate = world.func_175625_s(pos);
						if (candidate instanceof PastureTileEntity) {
							result.add((PastureTileEntity) candidate);
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Visible when any sample point is reached without a colliding block, or when the first block
	 * hit is the root itself.
	 */
	private static boolean hasLineOfSight(World world, PlayerEntity player, PastureTileEntity tile, Vector3d eye) {
		for (Vector3d sample : PastureFootprint.interactionSightSamples(tile.func_174877_v(), tile.getFacing())) {
			BlockRayTraceResult hit = world.func_217299_a(new RayTraceContext(eye, sample,
					RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, player));
			if (hit.func_216346_c() == RayTraceResult.Type.MISS || hit.func_216350_a().equals(tile.func_174877_v())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Segment-box test: each axis narrows one shared parameter interval that starts as 0 to 1 from
	 * start to end.
	 */
	private static boolean rayIntersects(Vector3d start, Vector3d end, AxisAlignedBB box) {
		double[] t0 = new double[] { 0.0D, 1.0D };
		return clip(start.field_72450_a, end.field_72450_a - start.field_72450_a, box.field_72340_a, box.field_72336_d, t0)
				&& clip(start.field_72448_b, end.field_72448_b - start.field_72448_b, box.field_72338_b, box.field_72337_e, t0)
				&& clip(start.field_72449_c, end.field_72449_c - start.field_72449_c, box.field_72339_c, box.field_72334_f, t0);
	}

	// Slab test for one axis: narrows the segment's parameter interval to the part inside [min, max].
	private static boolean clip(double origin, double delta, double min, double max, double[] t0) {
		if (Math.abs(delta) < 1.0E-9D) {
			return origin >= min && origin <= max;
		}
		// Example: origin 0, delta 6 and a box from 2 to 3 give t from 1/3 to 1/2; later axes can
		// only narrow that range.
		double first = (min - origin) / delta;
		double second = (max - origin) / delta;
		if (first > second) {
			double swap = first;
			first = second;
			second = swap;
		}
		t0[0] = Math.max(t0[0], first);
		t0[1] = Math.min(t0[1], second);
		return t0[0] <= t0[1];
	}

	/**
	 * Every footprint position must be within height bounds, loaded, unreserved, and air or
	 * replaceable, and every support position must be loaded and give upward support. The first
	 * failure's message is returned.
	 */
	private static PlacementValidation validatePlacement(ServerWorld world, BlockPos root, Direction facing) {
		PastureWorldData data = PastureWorldData.get(world);
		for (BlockPos pos : PastureSceneGeometry.occupied(root, facing)) {
			// y must be at least 0 and below the world's height bound.
			if (pos.func_177956_o() < 0 || pos.func_177956_o() >= world.func_217301_I() || !world.func_175667_e(pos)) {
				return PlacementValidation.deny("The complete pasture footprint must be inside loaded chunks.");
			}
			if (data.hasReservationAt(pos)) {
				return PlacementValidation.deny("The pasture footprint overlaps an active or pending facility reservation.");
			}
			BlockState existing = world.func_180495_p(pos);
			if (!existing.isAir(world, pos) && !existing.func_185904_a().func_76222_j()) {
				return PlacementValidation.deny("The pasture needs a clear footprint.");
			}
		}
		// Support positions come from the scene geometry, separate from the occupied footprint.
		for (BlockPos support : PastureSceneGeometry.support(root, facing)) {
			if (!world.func_175667_e(support)
					|| !world.func_180495_p(support).func_224755_d(world, support, Direction.UP)) {
				return PlacementValidation.deny("Every pasture base column needs solid support.");
			}
		}
		return PlacementValidation.allow();
	}

	/**
	 * Places the root and then the parts under the mutation flag, and initializes the root tile
	 * with the new domain. Any failure or runtime exception writes every recorded original state
	 * back.
	 */
	private static boolean placeStructure(ServerWorld world, BlockPos root, Direction facing, PastureDomainState domain) {
		java.util.List<BlockPos> occupied = PastureSceneGeometry.occupied(root, facing);
		// Original states, kept so a failed placement can be rolled back.
		Map<BlockPos, BlockState> originals = new java.util.LinkedHashMap<BlockPos, BlockState>();
		for (BlockPos pos : occupied) {
			originals.put(pos, world.func_180495_p(pos));
		}
		STRUCTURE_MUTATION.set(Boolean.TRUE);
		try {
			BlockState rootState = PastureContent.rootBlock().func_176223_P().func_206870_a(
					PastureContent.PastureRootBlock.FACING, facing);
			if (!world.func_180501_a(root, rootState, 3)) {
				restore(world, originals);
				return false;
			}
			for (BlockPos pos : occupied) {
				if (!pos.equals(root) && !world.func_180501_a(pos, PastureContent.PASTURE_PART_BLOCK.func_176223_P(), 3)) {
					restore(world, originals);
					return false;
				}
			}
			TileEntity tile = world.func_175625_s(root);
			if (!(tile instanceof PastureTileEntity)) {
				restore(world, originals);
				return false;
			}
			((PastureTileEntity) tile).initialize(domain, facing);
			return true;
		} catch (RuntimeException exception) {
			restore(world, originals);
			return false;
		} finally {
			STRUCTURE_MUTATION.remove();
		}
	}

	/**
	 * Writes the recorded states back in the order they were captured.
	 */
	private static void restore(ServerWorld world, Map<BlockPos, BlockState> originals) {
		for (Map.Entry<BlockPos, BlockState> entry : originals.entrySet()) {
			world.func_180501_a(entry.getKey(), entry.getValue(), 3);
		}
	}

	/**
	 * Removes only pasture root and part blocks in the footprint, leaving any other block, under
	 * the mutation flag.
	 */
	static void removeStructure(ServerWorld world, BlockPos root, Direction facing) {
		STRUCTURE_MUTATION.set(Boolean.TRUE);
		try {
			for (BlockPos pos : PastureSceneGeometry.occupied(root, facing)) {
				BlockState state = world.func_180495_p(pos);
				if (state.func_177230_c() == PastureContent.PASTURE_BLOCK
						|| state.func_177230_c() == PastureContent.PASTURE_PART_BLOCK) {
					world.func_217377_a(pos, false);
				}
			}
		} finally {
			STRUCTURE_MUTATION.remove();
		}
	}

	/**
	 * Uses the player's open management session if one exists; without one the can_* flags all
	 * come out false.
	 */
	public static CompoundNBT buildSnapshot(ServerPlayerEntity player, PastureTileEntity tile) {
		ManagementSession session = player == null ? null : MANAGEMENT_SESSIONS.get(player.func_110124_au());
		return buildSnapshot(player, tile, session);
	}

	/**
	 * One player's hold on one pasture root. The sequence and root identify it in packets; mode
	 * and village change once when an administrator becomes a capturer; interactionRevision ties
	 * it to the tile revision at start.
	 */
	private static final class InteractionSession {
		private final UUID playerId;
		private final UUID pastureId;
		private final BlockPos root;
		private final int sequence;
		private final long startTick;
		private long lastHeartbeatTick;
		private long lastValidatedTick;
		private InteractionMode mode;
		private VillageMissionTypes.VillageId village;
		private final long interactionRevision;

		private InteractionSession(UUID playerId, UUID pastureId, BlockPos root, int sequence, long startTick,
				long lastHeartbeatTick, InteractionMode mode, VillageMissionTypes.VillageId village, long interactionRevision) {
			this.playerId = playerId;
			this.pastureId = pastureId;
			this.root = root.func_185334_h();
			this.sequence = sequence;
			this.startTick = startTick;
			this.lastHeartbeatTick = lastHeartbeatTick;
			this.lastValidatedTick = startTick;
			this.mode = mode;
			this.village = village;
			this.interactionRevision = interactionRevision;
		}

		private boolean matches(UUID id, BlockPos pos, int sequence) {
			return this.sequence == sequence && pastureId.equals(id) && root.equals(pos);
		}
	}

	/**
	 * One open management screen. It expires 6000 ticks after opening and tracks the last nonce,
	 * the revision the client must echo, and when snapshots were last sent.
	 */
	static final class ManagementSession {
		private final UUID playerId;
		private final UUID pastureId;
		private final BlockPos root;
		private final UUID sessionId;
		private final long expiresAtTick;
		private final long generation;
		private long snapshotRevision;
		private int lastRequestNonce;
		private long lastValidatedTick;
		private long lastSentDomainRevision = -1L;
		private long lastSnapshotSentTick = -1L;
		private long nextRequestAllowedTick;

		private ManagementSession(UUID playerId, UUID pastureId, BlockPos root, UUID sessionId,
				long expiresAtTick, long generation, long snapshotRevision) {
			this.playerId = playerId;
			this.pastureId = pastureId;
			this.root = root.func_185334_h();
			this.sessionId = sessionId;
			this.expiresAtTick = expiresAtTick;
			this.generation = generation;
			this.snapshotRevision = snapshotRevision;
			// The validation time starts at the opening tick, which is expiry minus 6000, so the
			// first 10 ticks skip the physical recheck.
			this.lastValidatedTick = expiresAtTick - 6000L;
		}

		private boolean matches(UUID pastureId, BlockPos root, UUID sessionId) {
			return this.pastureId.equals(pastureId) && this.root.equals(root) && this.sessionId.equals(sessionId);
		}
	}
}
