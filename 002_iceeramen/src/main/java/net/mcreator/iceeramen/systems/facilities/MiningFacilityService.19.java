package net.mcreator.iceeramen.systems.facilities;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;
import net.mcreator.iceeramen.systems.structures.CreativeStructureRemovalService;
import net.mcreator.iceeramen.systems.structures.StructureLifecycleAudit;
import net.minecraft.block.BlockState;
import net.minecraft.block.Blocks;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

public final class MiningFacilityService {
	private static final ThreadLocal<Boolean> STRUCTURE_MUTATION = ThreadLocal.withInitial(() -> Boolean.FALSE);
	private static final Map<UUID, InteractionSession> SESSIONS = new HashMap<>();
	private static final Map<UUID, Integer> HOSTILE_SESSION_COUNTS = new HashMap<>();
	private static final Map<UUID, ManagementSession> MANAGEMENT_SESSIONS = new HashMap<>();
	private static final Map<UUID, OperationalAlertState> OPERATIONAL_ALERTS = new HashMap<>();
	private static final Set<String> HALF_HEALTH_ALERTS = new HashSet<>();
	private static final Set<UUID> INDEX_RECONCILED_THIS_PROCESS = new HashSet<>();
	private static final Set<UUID> INDEX_RECONCILIATION_FAILURES_AUDITED = new HashSet<>();
	private static final Set<UUID> STORMSTEEL_CLEANUP_PERSISTED_THIS_PROCESS = new HashSet<>();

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
					mutated |= world.func_180501_a(pos, Blocks.field_150350_a.func_176223_P(), 178);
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
			.func_186678_a(6.25D));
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

}
