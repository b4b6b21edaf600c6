package net.mcreator.iceeramen.systems.pasture;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;
import net.mcreator.iceeramen.systems.structures.StructureLifecycleAudit;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionTypes;
import net.minecraft.block.BlockState;
import net.minecraft.block.Blocks;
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

/**
 * All maps and the flag are static, so they are shared by every world in this server process and
 * do not survive a restart.
 */
public final class PastureService {

	// Set while this service itself places or removes pasture blocks.
	private static final ThreadLocal<Boolean> STRUCTURE_MUTATION = new ThreadLocal<Boolean>();
	private static final Map<UUID, ManagementSession> MANAGEMENT_SESSIONS = new HashMap<UUID, ManagementSession>();
	private static final Map<UUID, String> RECOVERY_FAILURES = new HashMap<UUID, String>();
	private static final Set<UUID> DURABLE_CLEANUP_TOMBSTONES = new HashSet<UUID>();

	enum IndexSnapshotAuthority {
		INDEX_NEWER, LIVE_NEWER, IDENTICAL, DIVERGENT;
	}

	private static boolean sameReceiver(@Nullable UUID left, @Nullable UUID right) {
		// Two null receivers count as the same.
		return left == null ? right == null : left.equals(right);
	}

	static IndexSnapshotAuthority chooseIndexSnapshotAuthority(long liveRevision, byte[] liveImage, long indexedRevision,
			byte[] indexedImage) {
		// Revisions alone decide which side is newer, and images are compared only on a tie. Live
		// 5 and indexed 7 give INDEX_NEWER whatever the bytes.
		if (indexedRevision > liveRevision) {
			return IndexSnapshotAuthority.INDEX_NEWER;
		}
		if (liveRevision > indexedRevision) {
			return IndexSnapshotAuthority.LIVE_NEWER;
		}
		return Arrays.equals(liveImage, indexedImage) ? IndexSnapshotAuthority.IDENTICAL : IndexSnapshotAuthority.DIVERGENT;
	}

	private static boolean sameDomainState(PastureDomainState left, PastureDomainState right) {
		try {
			// An encoding failure counts as different, so a state that cannot be encoded never
			// matches, not even itself.
			return Arrays.equals(PastureStateCodec.encode(left), PastureStateCodec.encode(right));
		} catch (IOException | RuntimeException exception) {
			return false;
		}
	}

	/**
	 * This is true only when the owners differ and the replacement encodes identically to the
	 * source with just the owner swapped in.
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

	@Nullable
	private static PastureDomainState decodeIndexState(PastureWorldData.PastureIndexEntry entry) {
		// A null or empty image, a decode failure, or a decoded id or owner that disagrees with
		// the entry all yield null.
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

	private static boolean isFootprintLoaded(ServerWorld world, PastureWorldData.PastureIndexEntry entry) {
		for (BlockPos pos : PastureSceneGeometry.occupied(entry.rootPos, entry.facing)) {
			if (!world.func_175667_e(pos)) {
				return false;
			}
		}
		return true;
	}

	private static boolean repairLoadedStructure(ServerWorld world, PastureWorldData.PastureIndexEntry entry) {
		java.util.List<BlockPos> missing = new java.util.ArrayList<BlockPos>();
		for (BlockPos pos : PastureSceneGeometry.occupied(entry.rootPos, entry.facing)) {
			// The root is skipped. Only part blocks are repaired, never the root or its tile.
			if (pos.equals(entry.rootPos)) {
				continue;
			}
			BlockState state = world.func_180495_p(pos);
			if (state.func_177230_c() == PastureContent.PASTURE_PART_BLOCK) {
				continue;
			}
			// Every conflict is found before anything is placed, so a non-replaceable block aborts
			// with the world untouched. A placement failure later in the loop can still leave
			// earlier parts placed.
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
		// The flag is cleared in finally so it cannot leak to this thread's later block changes
		// after an early return or exception.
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

	private static void auditPasture(ServerWorld world, StructureLifecycleAudit.Event event, String reason,
			PastureWorldData.PastureIndexEntry entry, @Nullable ServerPlayerEntity actor, @Nullable Boolean activeIndex,
			@Nullable Boolean cleanupQueued, @Nullable String detail) {
		// A null entry is not audited.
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
		// The stored signature is replaced by any new reason or detail. A failure is therefore
		// audited again after a different one has been recorded.
		if (signature.equals(RECOVERY_FAILURES.put(entry.pastureId, signature))) {
			return;
		}
		TileEntity rootTile = world.func_175625_s(entry.rootPos);
		auditPasture(world, StructureLifecycleAudit.Event.HIDDEN, reason, entry, null, Boolean.TRUE, Boolean.FALSE,
				"stateImageBytes=" + entry.stateImage.length + " rootState=" + world.func_180495_p(entry.rootPos)
						+ " rootTile=" + (rootTile == null ? "null" : rootTile.getClass().getName()) + " "
						+ (detail == null ? "" : detail));
	}

	private static boolean cleanupLoadedEntry(ServerWorld world, PastureWorldData data, PastureWorldData.PastureIndexEntry entry) {
		if (world == null || data == null || entry == null) {
			return false;
		}
		// Once applied, later calls return false straight away without rescanning. The
		// process-local tombstone is dropped because the saved data now carries the state.
		if (data.isCleanupAppliedLocally(entry.pastureId)) {
			DURABLE_CLEANUP_TOMBSTONES.remove(entry.pastureId);
			return false;
		}
		// A cleanup queued in this process is persisted and verified before any block or entity is
		// touched. If that write fails, the world is left unchanged and the call reports
		// incomplete. The id goes into the tombstone set only after a verified write, so each
		// pasture is written once per process.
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

		// Receivers are searched in the damage bounds grown by 2 blocks on each side. The search
		// runs only when every chunk under that box is available, so a partial scan never passes
		// as complete.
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
				// Positions reserved by another pasture are skipped even if they hold pasture
				// blocks, so overlapping facilities are not cut apart.
				if (isReservedByOtherPasture(data, entry.pastureId, pos)) {
					continue;
				}
				BlockState state = world.func_180495_p(pos);
				if (state.func_177230_c() == PastureContent.PASTURE_BLOCK
						|| state.func_177230_c() == PastureContent.PASTURE_PART_BLOCK) {
					mutated |= world.func_180501_a(pos, Blocks.field_150350_a.func_176223_P(), 178);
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
		// The cleanup completes only when this pass changed nothing, no earlier pass changed
		// anything, and no cleanup was queued. That means the persisted footprint was already
		// absent. In every other case the world may hold unsaved changes, so the entry is marked
		// applied and the call returns false.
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

	private static boolean isBoundsLoaded(ServerWorld world, AxisAlignedBB bounds) {
		// The coordinate is floored before the shift so negative edges land in the right chunk.
		// For x = -0.5, the floor is -1 and -1 >> 4 = -1. A plain int cast would give 0 and chunk
		// 0.
		int minChunkX = (int) Math.floor(bounds.field_72340_a) >> 4;
		int maxChunkX = (int) Math.floor(bounds.field_72336_d) >> 4;
		int minChunkZ = (int) Math.floor(bounds.field_72339_c) >> 4;
		int maxChunkZ = (int) Math.floor(bounds.field_72334_f) >> 4;
		for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
			for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
				// With the final false the lookup does not force a chunk. A null result counts the
				// whole box as unloaded.
				if (world.func_217353_a(chunkX, chunkZ, ChunkStatus.field_222617_m, false) == null) {
					return false;
				}
			}
		}
		return true;
	}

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
					// The horizontal reach follows the footprint radius, but the vertical reach is
					// fixed at 6 blocks. Only tile positions the chunk lists are checked.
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

	private static boolean hasLineOfSight(World world, PlayerEntity player, PastureTileEntity tile, Vector3d eye) {
		for (Vector3d sample : PastureFootprint.interactionSightSamples(tile.func_174877_v(), tile.getFacing())) {
			BlockRayTraceResult hit = world.func_217299_a(new RayTraceContext(eye, sample,
					RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, player));
			// One clear sample is enough. A trace whose first hit is the root block itself also
			// counts as seen.
			if (hit.func_216346_c() == RayTraceResult.Type.MISS || hit.func_216350_a().equals(tile.func_174877_v())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * This is a parametric segment test from start at t = 0 to end at t = 1. The interval is
	 * shared and narrowed by each axis in turn. For x from 0 to 10 against a box spanning [2, 4],
	 * it narrows to t in [0.2, 0.4].
	 */
	private static boolean rayIntersects(Vector3d start, Vector3d end, AxisAlignedBB box) {
		double[] t0 = new double[] { 0.0D, 1.0D };
		return clip(start.field_72450_a, end.field_72450_a - start.field_72450_a, box.field_72340_a, box.field_72336_d, t0)
				&& clip(start.field_72448_b, end.field_72448_b - start.field_72448_b, box.field_72338_b, box.field_72337_e, t0)
				&& clip(start.field_72449_c, end.field_72449_c - start.field_72449_c, box.field_72339_c, box.field_72334_f, t0);
	}

	// Slab test for one axis: narrows the segment's parameter interval to the part inside [min, max].
	private static boolean clip(double origin, double delta, double min, double max, double[] t0) {
		// A near-zero delta means the segment runs parallel to this slab, so it hits only if the
		// origin already lies inside.
		if (Math.abs(delta) < 1.0E-9D) {
			return origin >= min && origin <= max;
		}
		double first = (min - origin) / delta;
		double second = (max - origin) / delta;
		if (first > second) {
			double swap = first;
			first = second;
			second = swap;
		}
		t0[0] = Math.max(t0[0], first);
		t0[1] = Math.min(t0[1], second);
		// Equal bounds count as a hit, so grazing an edge or corner intersects.
		return t0[0] <= t0[1];
	}

	private static PlacementValidation validatePlacement(ServerWorld world, BlockPos root, Direction facing) {
		PastureWorldData data = PastureWorldData.get(world);
		for (BlockPos pos : PastureSceneGeometry.occupied(root, facing)) {
			// Any position below 0, at or above the height limit, or unloaded denies placement.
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
			if (!world.func_175667_e(support)
					|| !world.func_180495_p(support).func_224755_d(world, support, Direction.UP)) {
				return PlacementValidation.deny("Every pasture base column needs solid support.");
			}
		}
		return PlacementValidation.allow();
	}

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
			// The root goes first so its tile entity exists for initialization. Any failure,
			// including an exception from initialize, restores every original, even positions not
			// yet changed.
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

	private static void restore(ServerWorld world, Map<BlockPos, BlockState> originals) {
		// Results are ignored, so a rollback that cannot set a block leaves it as is.
		for (Map.Entry<BlockPos, BlockState> entry : originals.entrySet()) {
			world.func_180501_a(entry.getKey(), entry.getValue(), 3);
		}
	}

	static void removeStructure(ServerWorld world, BlockPos root, Direction facing) {
		STRUCTURE_MUTATION.set(Boolean.TRUE);
		try {
			// Unlike the cleanup path, this ignores reservations and chunk loading. It removes
			// every pasture block found in the footprint.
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

	public static CompoundNBT buildSnapshot(ServerPlayerEntity player, PastureTileEntity tile) {
		// A null player or a player without an open management session builds the snapshot without
		// a session.
		ManagementSession session = player == null ? null : MANAGEMENT_SESSIONS.get(player.func_110124_au());
		return buildSnapshot(player, tile, session);
	}

	private enum DefenseDebitMarkerState {
		PRESENT, ABSENT, UNAVAILABLE
	}

	private enum InteractionMode {
		FRIENDLY, ADMIN_PENDING, HOSTILE
	}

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
			// The sequence, pasture id and root must all match. A reopened interaction with a new
			// sequence rejects stale requests.
			return this.sequence == sequence && pastureId.equals(id) && root.equals(pos);
		}
	}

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
			this.lastValidatedTick = expiresAtTick - 6000L;
		}

		private boolean matches(UUID pastureId, BlockPos root, UUID sessionId) {
			return this.pastureId.equals(pastureId) && this.root.equals(root) && this.sessionId.equals(sessionId);
		}
	}

	private static final class OperationalNoticeState {
		private final PastureOperationalStatus status;
		private final boolean low;

		private OperationalNoticeState(PastureOperationalStatus status, boolean low) {
			this.status = status;
			this.low = low;
		}
	}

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

	private static final class PlacementValidation {
		private final boolean allowed;
		private final String reason;

		private PlacementValidation(boolean allowed, String reason) {
			this.allowed = allowed;
			this.reason = reason;
		}

		private static PlacementValidation allow() {
			// An allowed result carries an empty reason.
			return new PlacementValidation(true, "");
		}

		private static PlacementValidation deny(String reason) {
			return new PlacementValidation(false, reason);
		}
	}
}
