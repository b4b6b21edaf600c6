/*
 * Keeps multi-block pasture structures in the world consistent with the indexed records in
 * PastureWorldData. It checks and places footprints with rollback, repairs missing part blocks,
 * and retires index entries that cannot be recovered, along with their livestock, receiver
 * entities and blocks. It also finds nearby root tile entities and tests line of sight for player
 * interaction. Every block write made here runs with the thread-local STRUCTURE_MUTATION flag set.
 * The nested classes hold per-player session state, notice state and the result values of actions
 * and placement checks.
 */
package net.mcreator.iceeramen.systems.pasture;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;
import net.mcreator.iceeramen.systems.structures.CreativeStructureRemovalService;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionTypes;
import net.minecraft.block.BlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.Direction;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.chunk.ChunkStatus;
import net.minecraft.world.chunk.IChunk;
import net.minecraft.world.server.ServerWorld;

public final class PastureService {
	/**
	 * Set to TRUE only around this class's own block writes and always cleared in a finally block,
	 * so the flag never stays set after a write loop, even one that throws. It is per thread, so
	 * writes on other threads never see it.
	 */
	private static final ThreadLocal<Boolean> STRUCTURE_MUTATION = new ThreadLocal<>();
	/**
	 * Keyed by player UUID, as the lookup in buildSnapshot shows. At most one management session
	 * is held per player. It is a plain HashMap with no locking.
	 */
	private static final Map<UUID, ManagementSession> MANAGEMENT_SESSIONS = new HashMap<>();
	/**
	 * Keyed by pasture id. retireCorruptIndex drops the entry when a pasture is retired.
	 */
	private static final Map<UUID, OperationalNoticeState> OPERATIONAL_NOTICES = new HashMap<>();

	/**
	 * Returns true only when both sides are present, the tile is initialized and not quarantined,
	 * and pasture id, owner id, root position and facing all agree with the index entry. Any
	 * single mismatch makes the index and tile disagree.
	 */
	private static boolean indexMatchesTile(PastureWorldData.PastureIndexEntry entry, PastureTileEntity tile) {
		return entry != null && tile != null && tile.isInitialized() && !tile.isQuarantined()
				&& entry.pastureId.equals(tile.getPastureId())
				&& entry.ownerId.equals(tile.getOwnerId())
				&& entry.rootPos.equals(tile.func_174877_v())
				&& entry.facing == tile.getFacing();
	}

	/**
	 * Compares states by their encoded byte images rather than field by field. If either encode
	 * fails, the states count as different, so the caller never treats unencodable states as
	 * equal.
	 */
	private static boolean sameDomainState(PastureDomainState left, PastureDomainState right) {
		try {
			return Arrays.equals(PastureStateCodec.encode(left), PastureStateCodec.encode(right));
		} catch (IOException | RuntimeException exception) {
			return false;
		}
	}

	/**
	 * True when the two states differ only in owner. The source is re-stamped with the
	 * replacement's owner and both are encoded. Identical bytes mean nothing else changed.
	 * Example: same state with owner A versus owner B gives true. Equal owners give false even if
	 * everything else matches.
	 */
	private static boolean isOwnerOnlyReplacement(PastureDomainState source, PastureDomainState replacement) {
		if (source == null || replacement == null)
			return false;
		if (source.getOwnerId().equals(replacement.getOwnerId()))
			return false;
		try {
			return Arrays.equals(PastureStateCodec.encode(source.withOwnerIdentity(replacement.getOwnerId())),
					PastureStateCodec.encode(replacement));
		} catch (IOException | RuntimeException exception) {
			return false;
		}
	}

	/**
	 * Returns null for a missing entry, a null or empty image, a decode failure, or a decoded
	 * state whose pasture id or owner id differs from the entry. Callers therefore get either a
	 * consistent state or nothing.
	 */
	@Nullable
	private static PastureDomainState decodeIndexState(PastureWorldData.PastureIndexEntry entry) {
		if (entry == null || entry.stateImage == null || entry.stateImage.length == 0)
			return null;
		try {
			PastureDomainState state = PastureStateCodec.decode(entry.stateImage);
			return entry.pastureId.equals(state.getPastureId())
					&& entry.ownerId.equals(state.getOwnerId()) ? state : null;
		} catch (IOException | RuntimeException exception) {
			return null;
		}
	}

	/**
	 * The footprint is loaded only if func_175667_e accepts every occupied position. An empty
	 * footprint counts as loaded.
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
	 * The root is skipped and existing part blocks are kept. Any other block that is neither air
	 * nor replaceable aborts before anything is written, so a blocked footprint is left untouched.
	 * If a write fails partway, the blocks already placed stay.
	 */
	private static boolean repairLoadedStructure(ServerWorld world, PastureWorldData.PastureIndexEntry entry) {
		List<BlockPos> missing = new ArrayList<>();
		for (BlockPos pos : PastureSceneGeometry.occupied(entry.rootPos, entry.facing)) {
			if (pos.equals(entry.rootPos)) {
				continue;
			}
			BlockState state = world.func_180495_p(pos);
			if (state.func_177230_c() == PastureContent.PASTURE_PART_BLOCK) {
				continue;
			}
			if (!state.isAir(world, pos) && !state.func_185904_a().func_76222_j()) {
				return false;
			}
			missing.add(pos);
		}
		if (missing.isEmpty()) {
			return true;
		}
		STRUCTURE_MUTATION.set(Boolean.TRUE);
		try {
			for (BlockPos pos : missing) {
				if (!world.func_180501_a(pos, PastureContent.PASTURE_PART_BLOCK.func_176223_P(), 3)) {
					return false;
				}
			}
			return true;
		} finally {
			STRUCTURE_MUTATION.remove();
		}
	}

	/**
	 * Notices, the raid card and sessions are cleared even when the entry was already gone.
	 * Invalidation, broadcast and cleanup run only when this call removed the entry, so a repeat
	 * call does not broadcast twice. The entry is queued for cleanup before cleanupLoadedEntry
	 * runs, so it stays tracked if cleanup is incomplete.
	 */
	private static void retireCorruptIndex(ServerWorld world, PastureWorldData data,
			PastureWorldData.PastureIndexEntry entry) {
		PastureWorldData.PastureIndexEntry removed = data.remove(entry.pastureId);
		if (removed != null) {
			data.queueCleanup(removed);
			world.func_217481_x().func_212775_b();
		}
		OPERATIONAL_NOTICES.remove(entry.pastureId);
		clearRaidCard(world, entry.pastureId);
		cancelPastureSessions(world.func_73046_m(), entry.pastureId, "The pasture data could not be recovered.");
		if (removed != null) {
			CreativeStructureRemovalService.invalidateStructure(removed.pastureId);
			broadcastPastureInvalidation(world, removed.pastureId);
			cleanupLoadedEntry(world, data, removed);
		}
	}

	/**
	 * Returns false on any unfinished step, meaning livestock removal was incomplete, receiver
	 * bounds were not loaded, or part of the footprint was unloaded. In that case completeCleanup
	 * is skipped and the entry stays in the cleanup queue for a later pass. Only pasture and part
	 * blocks are removed. Other blocks in the footprint are left as they are.
	 */
	private static boolean cleanupLoadedEntry(ServerWorld world, PastureWorldData data,
			PastureWorldData.PastureIndexEntry entry) {
		if (world == null || data == null || entry == null) {
			return false;
		}
		boolean complete = true;
		PastureLivestockReconciler.Result livestock = PastureLivestockReconciler.removeAll(world, entry.pastureId,
				entry.rootPos, entry.facing);
		complete &= livestock.isComplete();
		// Removes the receiver recorded in the index directly, and then also scans for receivers
		// tagged with this pasture id. This covers receivers whose id was not recorded or that
		// were duplicated.
		if (entry.receiverId != null) {
			Entity indexed = world.func_217461_a(entry.receiverId);
			if (indexed != null) {
				indexed.func_70106_y();
			}
		}
		// Grows the damage bounds with func_186662_g(2.0D) before searching, so receivers slightly
		// outside the bounds are still found. The search runs only if every chunk under the box is
		// present.
		AxisAlignedBB receiverBounds = PastureSceneGeometry.damageBounds(entry.rootPos, entry.facing)
				.func_186662_g(2.0D);
		if (isBoundsLoaded(world, receiverBounds)) {
			for (PastureDamageReceiverEntity receiver : world.func_175647_a(PastureDamageReceiverEntity.class,
					receiverBounds, candidate -> entry.pastureId.equals(candidate.getPastureId()))) {
				receiver.func_70106_y();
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
				// Non-root positions that another pasture, live or pending cleanup, also occupies
				// are kept, so retiring one pasture cannot erase a neighbour's blocks. The root
				// itself is always eligible.
				if (!pos.equals(entry.rootPos) && isReservedByOtherPasture(data, entry.pastureId, pos)) {
					continue;
				}
				BlockState state = world.func_180495_p(pos);
				if (state.func_177230_c() == PastureContent.PASTURE_BLOCK
						|| state.func_177230_c() == PastureContent.PASTURE_PART_BLOCK) {
					world.func_217377_a(pos, false);
				}
			}
		} finally {
			STRUCTURE_MUTATION.remove();
		}
		// These saving steps are reached only after every earlier step succeeded.
		if (!complete) {
			return false;
		}
		world.func_72863_F().func_217210_a(true);
		data.completeCleanup(entry.pastureId);
		world.func_217481_x().func_212775_b();
		return true;
	}

	/**
	 * Checks both active entries and entries still waiting for cleanup, because a pending cleanup
	 * can still own blocks in the world. Cost is the number of entries times the footprint size.
	 */
	private static boolean isReservedByOtherPasture(PastureWorldData data, UUID excludedPastureId, BlockPos pos) {
		for (PastureWorldData.PastureIndexEntry candidate : data.entries()) {
			if (!excludedPastureId.equals(candidate.pastureId)
					&& PastureSceneGeometry.occupied(candidate.rootPos, candidate.facing).contains(pos)) {
				return true;
			}
		}
		for (PastureWorldData.PastureIndexEntry candidate : data.cleanupEntries()) {
			if (!excludedPastureId.equals(candidate.pastureId)
					&& PastureSceneGeometry.occupied(candidate.rootPos, candidate.facing).contains(pos)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Block coordinates are floored and shifted right by 4 to get chunk coordinates. The
	 * arithmetic shift maps negative values correctly, for example x = -3.5 floors to -4, and -4
	 * >> 4 = -1. A null chunk from func_217353_a with its last argument false counts as not
	 * loaded.
	 */
	private static boolean isBoundsLoaded(ServerWorld world, AxisAlignedBB bounds) {
		int minChunkX = ((int) Math.floor(bounds.field_72340_a)) >> 4;
		int maxChunkX = ((int) Math.floor(bounds.field_72336_d)) >> 4;
		int minChunkZ = ((int) Math.floor(bounds.field_72339_c)) >> 4;
		int maxChunkZ = ((int) Math.floor(bounds.field_72334_f)) >> 4;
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
	 * Returns an empty list for a null world or center. Otherwise it visits every chunk
	 * overlapping the square of the query radius around the center. Example: center x = 20 and
	 * radius 10 give chunk x from 10 >> 4 = 0 to 30 >> 4 = 1.
	 */
	private static List<PastureTileEntity> loadedRootsNear(World world, BlockPos center) {
		if (world == null || center == null) {
			return Collections.emptyList();
		}
		int radius = PastureFootprint.requiredInteractionRootQueryRadius();
		int minChunkX = (center.func_177958_n() - radius) >> 4;
		int maxChunkX = (center.func_177958_n() + radius) >> 4;
		int minChunkZ = (center.func_177952_p() - radius) >> 4;
		int maxChunkZ = (center.func_177952_p() + radius) >> 4;
		List<PastureTileEntity> result = new ArrayList<>();
		for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
			for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
				IChunk chunk = world.func_217353_a(chunkX, chunkZ, ChunkStatus.field_222617_m, false);
				if (chunk == null) {
					continue;
				}
				// Only tile-entity positions in each chunk are checked. A position must lie within
				// the radius on x and z and within 6 blocks on y, and must pass func_175667_e,
				// before its tile entity is read.
				for (BlockPos pos : chunk.func_203066_o()) {
					if (Math.abs(pos.func_177958_n() - center.func_177958_n()) > radius
							|| Math.abs(pos.func_177952_p() - center.func_177952_p()) > radius
							|| Math.abs(pos.func_177956_o() - center.func_177956_o()) > 6) {
						continue;
					}
					if (world.func_175667_e(pos)) {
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
	 * Succeeds on the first sample whose ray from the eye hits no collider, or whose first hit is
	 * the root block itself. If there are no samples, the result is false.
	 */
	private static boolean hasLineOfSight(World world, PlayerEntity player, PastureTileEntity tile, Vector3d eye) {
		for (Vector3d sample : PastureFootprint.interactionSightSamples(tile.func_174877_v(), tile.getFacing())) {
			BlockRayTraceResult hit = world.func_217299_a(new RayTraceContext(eye, sample,
					RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, player));
			if (hit.func_216346_c() == RayTraceResult.Type.MISS
					|| hit.func_216350_a().equals(tile.func_174877_v())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Slab test on the segment parameter t, starting from [0, 1], where each axis narrows the
	 * interval. Example: x going from 0 to 10 against bounds 2..4 limits t to [0.2, 0.4]. The
	 * result is true only if the interval survives all three axes.
	 */
	private static boolean rayIntersects(Vector3d start, Vector3d end, AxisAlignedBB bounds) {
		double[] interval = { 0.0D, 1.0D };
		return clip(start.field_72450_a, end.field_72450_a - start.field_72450_a, bounds.field_72340_a, bounds.field_72336_d, interval)
				&& clip(start.field_72448_b, end.field_72448_b - start.field_72448_b, bounds.field_72338_b, bounds.field_72337_e, interval)
				&& clip(start.field_72449_c, end.field_72449_c - start.field_72449_c, bounds.field_72339_c, bounds.field_72334_f, interval);
	}

	private static boolean clip(double origin, double delta, double minimum, double maximum, double[] interval) {
		// A delta this close to zero means the segment runs parallel to this axis's slab. It
		// intersects only if the origin already lies between the two planes.
		if (Math.abs(delta) < 1.0E-9D) {
			return origin >= minimum && origin <= maximum;
		}
		double first = (minimum - origin) / delta;
		double second = (maximum - origin) / delta;
		// A negative delta gives the entry and exit parameters in reverse order, so they are
		// swapped before narrowing.
		if (first > second) {
			double swap = first;
			first = second;
			second = swap;
		}
		interval[0] = Math.max(interval[0], first);
		interval[1] = Math.min(interval[1], second);
		return interval[0] <= interval[1];
	}

	/**
	 * Checks run in order and the first failure gives the denial message. Each occupied position
	 * must be within the world height (y from 0 up to but not including func_217301_I), loaded,
	 * unreserved, and air or replaceable. After that, every support position must be loaded and
	 * pass func_224755_d on its upward face.
	 */
	private static PlacementValidation validatePlacement(ServerWorld world, BlockPos root, Direction facing) {
		PastureWorldData data = PastureWorldData.get(world);
		for (BlockPos pos : PastureSceneGeometry.occupied(root, facing)) {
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
		for (BlockPos support : PastureSceneGeometry.support(root, facing)) {
			if (!world.func_175667_e(support) || !world.func_180495_p(support).func_224755_d(world, support, Direction.UP)) {
				return PlacementValidation.deny("Every pasture base column needs solid support.");
			}
		}
		return PlacementValidation.allow();
	}

	/**
	 * All original block states are captured before any write, in footprint order. The root goes
	 * first so its tile entity exists before the parts. Any failed write, a missing tile entity,
	 * or a runtime exception puts back every recorded original state and returns false.
	 */
	private static boolean placeStructure(ServerWorld world, BlockPos root, Direction facing,
			PastureDomainState domain) {
		List<BlockPos> occupied = PastureSceneGeometry.occupied(root, facing);
		Map<BlockPos, BlockState> originals = new LinkedHashMap<>();
		for (BlockPos pos : occupied) {
			originals.put(pos, world.func_180495_p(pos));
		}
		STRUCTURE_MUTATION.set(Boolean.TRUE);
		try {
			BlockState rootState = PastureContent.rootBlock().func_176223_P()
					.func_206870_a(PastureContent.PastureRootBlock.FACING, facing);
			if (!world.func_180501_a(root, rootState, 3)) {
				restore(world, originals);
				return false;
			}
			for (BlockPos pos : occupied) {
				if (pos.equals(root)) {
					continue;
				}
				if (!world.func_180501_a(pos, PastureContent.PASTURE_PART_BLOCK.func_176223_P(), 3)) {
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
	 * Write results are ignored. Every recorded position is rewritten regardless of whether it was
	 * changed.
	 */
	private static void restore(ServerWorld world, Map<BlockPos, BlockState> originals) {
		for (Map.Entry<BlockPos, BlockState> entry : originals.entrySet()) {
			world.func_180501_a(entry.getKey(), entry.getValue(), 3);
		}
	}

	/**
	 * Does not check whether positions are loaded or reserved. It clears every pasture or part
	 * block in the footprint and leaves other blocks alone.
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
	 * A null player gives a null session. Otherwise the session is looked up by the player's UUID
	 * and passed to the three-argument overload.
	 */
	public static CompoundNBT buildSnapshot(ServerPlayerEntity player, PastureTileEntity tile) {
		ManagementSession session = player == null ? null : MANAGEMENT_SESSIONS.get(player.func_110124_au());
		return buildSnapshot(player, tile, session);
	}

	private enum InteractionMode {
		FRIENDLY,
		ADMIN_PENDING,
		HOSTILE
	}

	/**
	 * lastValidatedTick starts equal to startTick. The root, player, pasture, sequence and
	 * revision are fixed for the session's lifetime, while the heartbeat, mode and village can
	 * change.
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
				long lastHeartbeatTick, InteractionMode mode, VillageMissionTypes.VillageId village,
				long interactionRevision) {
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

		/**
		 * A request matches only when its sequence number, pasture id and root position all agree
		 * with this session.
		 */
		private boolean matches(UUID id, BlockPos pos, int sequence) {
			return this.sequence == sequence && pastureId.equals(id) && root.equals(pos);
		}
	}

	/**
	 * The value -1 in lastSentDomainRevision and lastSnapshotSentTick marks that nothing has been
	 * sent yet.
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

		private ManagementSession(UUID playerId, UUID pastureId, BlockPos root, UUID sessionId, long expiresAtTick,
				long generation, long snapshotRevision) {
			this.playerId = playerId;
			this.pastureId = pastureId;
			this.root = root.func_185334_h();
			this.sessionId = sessionId;
			this.expiresAtTick = expiresAtTick;
			this.generation = generation;
			this.snapshotRevision = snapshotRevision;
			// Starts the validation clock 6000 ticks before expiry. Example: expiresAtTick 10000
			// sets lastValidatedTick to 4000.
			this.lastValidatedTick = expiresAtTick - 100L * 60L;
		}

		/**
		 * All three of pasture id, root position and session id must match. A stale session id
		 * alone is enough to reject a request.
		 */
		private boolean matches(UUID pastureId, BlockPos root, UUID sessionId) {
			return this.pastureId.equals(pastureId) && this.root.equals(root) && this.sessionId.equals(sessionId);
		}
	}

	/**
	 * Records the last status and low flag seen for a pasture.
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
	 * Only success marks the outcome as mutated. The no-op and rejected outcomes always carry an
	 * accepted amount of zero.
	 */
	private static final class ActionOutcome {
		private final PastureNetwork.ActionResultStatus status;
		private final long acceptedAmount;
		private final String message;
		private final boolean mutated;

		private ActionOutcome(PastureNetwork.ActionResultStatus status, long amount, String message, boolean mutated) {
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

	/**
	 * A denial carries the message to show the player. Allowed results carry an empty reason.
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
}
