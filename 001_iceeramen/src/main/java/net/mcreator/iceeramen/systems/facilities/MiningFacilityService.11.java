/*
 * Keeps mining facility structures in a server world in line with the facility index held in
 * MiningFacilityWorldData, and checks whether a player can reach and see a facility.
 * reconcileIndex first works through queued cleanup entries, then rebuilds, repairs or drops each
 * indexed facility according to its encoded state image. When the tile and the index disagree only
 * on the owner, reconcileOwnerAssignmentCrashSplit keeps the side with the higher revision.
 * removeFacilityWithoutLoot takes the entry out of the index, queues it for cleanup, removes
 * blocks and receivers while STRUCTURE_MUTATION is set, and purges every static per-facility map.
 * Reach checks combine footprint bounds, block ray traces and entity occlusion.
 */
package net.mcreator.iceeramen.systems.facilities;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;
import net.mcreator.iceeramen.systems.structures.CreativeStructureRemovalService;
import net.minecraft.block.BlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.PlayerEntity;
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

/**
 * Every member shown is static, and the maps below are plain HashMaps with no locking, so all
 * worlds and callers share one copy of each.
 */
public final class MiningFacilityService {
	// Set while this service itself is adding or removing facility blocks.
	private static final ThreadLocal<Boolean> STRUCTURE_MUTATION = new ThreadLocal<Boolean>() {
		@Override
		protected Boolean initialValue() {
			return Boolean.FALSE;
		}
	};
	/**
	 * Values carry a facilityId; removeFacilityWithoutLoot drops every session whose facilityId
	 * matches the removed facility.
	 */
	private static final Map<UUID, InteractionSession> SESSIONS = new HashMap<>();
	private static final Map<UUID, ManagementSession> MANAGEMENT_SESSIONS = new HashMap<>();
	private static final Map<UUID, PendingCreativeRemoval> PENDING_CREATIVE_REMOVALS = new HashMap<>();
	private static final Map<UUID, OperationalAlertState> OPERATIONAL_ALERTS = new HashMap<>();
	/**
	 * Entries start with "<facilityId>:", and removal purges them by that prefix.
	 */
	private static final Set<String> HALF_HEALTH_ALERTS = new HashSet<>();

	/**
	 * A pending creative removal claim for one facility. The root is stored as an immutable copy.
	 */
	private static final class PendingCreativeRemoval {
		private final UUID claimedFacilityId;
		private final BlockPos claimedRoot;
		/**
		 * Tick number stored with the claim; no code shown here reads it.
		 */
		private final long validateAtTick;

		private PendingCreativeRemoval(UUID claimedFacilityId, BlockPos claimedRoot, long validateAtTick) {
			this.claimedFacilityId = claimedFacilityId;
			this.claimedRoot = claimedRoot.func_185334_h();
			this.validateAtTick = validateAtTick;
		}
	}

	/**
	 * Does nothing while the index is quarantined. Cleanups run before restores, so queued stale
	 * structures are cleared before any indexed facility is rebuilt.
	 */
	private static void reconcileIndex(ServerWorld world) {
		net.mcreator.iceeramen.systems.facilities.MiningFacilityWorldData data = MiningFacilityWorldData.get(world);
		if (data.isQuarantined()) {
			return;
		}
		// A live index entry that still shares the id of a queued cleanup is removed as well. Each
		// index change is followed by the func_217481_x().func_212775_b() call, as elsewhere in
		// this class.
		for (net.mcreator.iceeramen.systems.facilities.MiningFacilityWorldData.FacilityIndexEntry cleanup : data.cleanupEntries()) {
			if (data.remove(cleanup.facilityId) != null)
				world.func_217481_x().func_212775_b();
			// The cleanup is only completed when removeStructure handled every footprint position;
			// otherwise it stays queued and is retried on the next reconcile.
			if (removeStructure(world, cleanup))
				completeCleanupAfterChunkSave(world, data, cleanup.facilityId);
		}
		for (net.mcreator.iceeramen.systems.facilities.MiningFacilityWorldData.FacilityIndexEntry entry : data.entries()) {
			// Entries whose root fails the func_175667_e check are skipped and retried on a later
			// pass.
			if (!world.func_175667_e(entry.rootPos)) {
				continue;
			}
			// A tile that resolves and matches its index entry needs no work.
			MiningFacilityTileEntity existing = resolveTile(world, entry.facilityId, entry.rootPos);
			if (existing != null) {
				continue;
			}
			MiningFacilityDomainState recovered;
			try {
				// An empty image is treated like an undecodable one and leads to removal below.
				recovered = entry.stateImage.length == 0 ? null : MiningFacilityStateCodec.decode(entry.stateImage);
			} catch (IOException | RuntimeException exception) {
				recovered = null;
			}
			MiningFacilityResource resource;
			try {
				resource = MiningFacilityResource.fromSerializedName(entry.resourceId);
			} catch (IllegalArgumentException exception) {
				resource = null;
			}
			// For example, an image that decodes to owner village A while the entry records owner
			// B gets the facility removed without loot.
			if (recovered == null || resource == null || !entry.facilityId.equals(recovered.getFacilityId())
				|| recovered.getResource() != resource || !entry.ownerId.equals(recovered.getOwnerVillageId())) {
				// The stored state cannot be matched to this index entry: drop the facility.
				removeFacilityWithoutLoot(world, entry);
				continue;
			}
			// The raw tile is inspected because resolveTile returns null in several distinct
			// cases. Quarantined tiles are left alone, a tile with the same id that disagrees with
			// the index goes to the owner split check, and an uninitialized tile is filled from
			// the recovered state.
			TileEntity rawTile = world.func_175625_s(entry.rootPos);
			if (rawTile instanceof MiningFacilityTileEntity && ((MiningFacilityTileEntity) rawTile).isQuarantined()) {
				continue;
			}
			if (rawTile instanceof MiningFacilityTileEntity && ((MiningFacilityTileEntity) rawTile).isInitialized()
				&& entry.facilityId.equals(((MiningFacilityTileEntity) rawTile).getFacilityId())) {
				reconcileOwnerAssignmentCrashSplit(world, data, entry, (MiningFacilityTileEntity) rawTile, recovered);
				continue;
			}
			if (rawTile instanceof MiningFacilityTileEntity && !((MiningFacilityTileEntity) rawTile).isInitialized()) {
				((MiningFacilityTileEntity) rawTile).initialize(recovered, entry.facing);
				reconcileStructure(world, (MiningFacilityTileEntity) rawTile);
				ensureReceiver(world, (MiningFacilityTileEntity) rawTile);
				continue;
			}
			// With no facility tile, or one carrying another id, the structure is rebuilt only if
			// the footprint is free and placement succeeds; on failure the entry remains for a
			// later pass.
			if (!isRecoverableFootprint(world, resource, entry)
				|| !placeStructure(world, resource, entry.rootPos, entry.facing, recovered)) {
				continue;
			}
			// After a successful placement, the receiver is ensured and the index snapshot is
			// rewritten from the new tile.
			TileEntity restored = world.func_175625_s(entry.rootPos);
			if (restored instanceof MiningFacilityTileEntity) {
				ensureReceiver(world, (MiningFacilityTileEntity) restored);
				persistIndexSnapshot(world, (MiningFacilityTileEntity) restored);
			}
		}
	}

	/**
	 * Handles a tile and index entry that agree on id, resource, placer, tier, tier epoch and
	 * facing but name different owner villages; the side with the higher revision wins. Every
	 * guard returns without changing anything.
	 */
	private static void reconcileOwnerAssignmentCrashSplit(
		ServerWorld world,
		MiningFacilityWorldData data,
		MiningFacilityWorldData.FacilityIndexEntry entry,
		MiningFacilityTileEntity tile,
		MiningFacilityDomainState indexedState) {
		if (world == null || data == null || entry == null || tile == null || indexedState == null
			|| !tile.isInitialized() || tile.isQuarantined() || tile.getResource() == null
			|| tile.getFacing() != entry.facing
			|| !entry.resourceId.equals(tile.getResource().getSerializedName())) {
			return;
		}
		MiningFacilityDomainState liveState = tile.state();
		if (!entry.facilityId.equals(liveState.getFacilityId())
			|| liveState.getResource() != indexedState.getResource()
			|| !liveState.getPlacerId().equals(indexedState.getPlacerId())
			|| liveState.getTier() != indexedState.getTier()
			|| liveState.getTierEpoch() != indexedState.getTierEpoch()
			|| liveState.getOwnerVillageId().equals(indexedState.getOwnerVillageId())) {
			return;
		}
		if (indexedState.getRevision() > liveState.getRevision()) {
			// The index holds the newer owner assignment: copy it forward onto the live tile.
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
		// Equal revisions with different owners have no winner and are left as they are.
		if (liveState.getRevision() <= indexedState.getRevision()) {
			return;
		}
		// For example, index at revision 7 with owner A and tile at revision 9 with owner B: the
		// tile's state is encoded and the index is rewritten to owner B. An encoding failure
		// aborts before the index is touched.
		final byte[] liveImage;
		try {
			liveImage = MiningFacilityStateCodec.encode(liveState);
		} catch (IOException | RuntimeException exception) {
			return;
		}
		// The entry's current owner is passed alongside the new one; on a false return the tile is
		// left unchanged.
		if (!data.reassignOwner(entry.facilityId, entry.ownerId, liveState.getOwnerVillageId(), liveImage)) {
			return;
		}
		// Same follow-up sequence as in the index-wins branch, after the index change has been
		// flagged.
		world.func_217481_x().func_212775_b();
		tile.advanceManagementRevision();
		tile.invalidateInteractionSessions();
		tile.markStateChanged(true);
		reconcileStructure(world, tile);
		ensureReceiver(world, tile);
		persistIndexSnapshot(world, tile);
	}

	/**
	 * Every occupied position must pass the func_175667_e check and must not belong to another
	 * indexed facility. Its block must be a facility part, a facility block, air, or a material
	 * for which func_76222_j is true; any other block rejects the rebuild.
	 */
	private static boolean isRecoverableFootprint(
		ServerWorld world,
		MiningFacilityResource resource,
		MiningFacilityWorldData.FacilityIndexEntry entry) {
		MiningFacilityWorldData data = MiningFacilityWorldData.get(world);
		for (BlockPos pos : MiningFacilityFootprint.occupied(resource, entry.rootPos, entry.facing)) {
			if (!world.func_175667_e(pos)) {
				return false;
			}
			if (data.findOtherAt(entry.facilityId, pos) != null) {
				return false;
			}
			BlockState state = world.func_180495_p(pos);
			if (state.func_177230_c() != MiningFacilityContent.FACILITY_PART_BLOCK
				&& MiningFacilityContent.resourceOf(state.func_177230_c()) == null
				&& !state.isAir(world, pos)
				&& !state.func_185904_a().func_76222_j()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns false for null input, a quarantined index or an id that is not indexed. It returns
	 * true once the entry is removed, even if structure removal is still incomplete.
	 */
	private static boolean removeFacilityWithoutLoot(
		ServerWorld world,
		MiningFacilityWorldData.FacilityIndexEntry entry) {
		if (world == null || entry == null) {
			return false;
		}
		MiningFacilityWorldData data = MiningFacilityWorldData.get(world);
		if (data.isQuarantined()) {
			return false;
		}
		// The index entry is removed and queued for cleanup before the structure itself is removed.
		MiningFacilityWorldData.FacilityIndexEntry removed = data.remove(entry.facilityId);
		if (removed == null) {
			return false;
		}
		// Queuing before touching blocks lets an interrupted removal be finished by
		// reconcileIndex's cleanup pass.
		data.queueCleanup(removed);
		world.func_217481_x().func_212775_b();
		if (removeStructure(world, removed)) {
			completeCleanupAfterChunkSave(world, data, removed.facilityId);
		}
		// Purges alerts, sessions and pending creative claims for this id, so nothing refers to
		// the removed facility afterwards.
		OPERATIONAL_ALERTS.remove(removed.facilityId);
		HALF_HEALTH_ALERTS.removeIf(value -> value.startsWith(removed.facilityId + ":"));
		SESSIONS.entrySet().removeIf(value -> value.getValue().facilityId.equals(removed.facilityId));
		MANAGEMENT_SESSIONS.entrySet().removeIf(value -> value.getValue().facilityId.equals(removed.facilityId));
		PENDING_CREATIVE_REMOVALS.entrySet().removeIf(value ->
			value.getValue().claimedFacilityId.equals(removed.facilityId));
		CreativeStructureRemovalService.invalidateStructure(removed.facilityId);
		return true;
	}

	/**
	 * Saves the world's chunks before marking the cleanup complete, so completion is the last write.
	 */
	private static void completeCleanupAfterChunkSave(
		ServerWorld world,
		MiningFacilityWorldData data,
		UUID facilityId) {
		world.func_72863_F().func_217210_a(true);
		// Completion is written only after the func_217210_a(true) call, so a crash before it
		// leaves the cleanup queued.
		data.completeCleanup(facilityId);
		world.func_217481_x().func_212775_b();
	}

	/**
	 * Walks occupiedIncludingLegacy so blocks from older layouts are cleared too. Returns false if
	 * any position failed the func_175667_e check; those positions are left for a later retry.
	 */
	private static boolean removeStructure(
		ServerWorld world,
		net.mcreator.iceeramen.systems.facilities.MiningFacilityWorldData.FacilityIndexEntry entry) {
		MiningFacilityResource resource;
		try {
			resource = MiningFacilityResource.fromSerializedName(entry.resourceId);
		} catch (IllegalArgumentException exception) {
			// Unknown resource id: nothing can be removed, so treat removal as complete.
			return true;
		}
		boolean complete = true;
		// Used to leave blocks that another indexed footprint still covers.
		MiningFacilityWorldData data = MiningFacilityWorldData.get(world);
		STRUCTURE_MUTATION.set(Boolean.TRUE);
		try {
			for (BlockPos pos : MiningFacilityFootprint.occupiedIncludingLegacy(
				resource, entry.rootPos, entry.facing)) {
				if (!world.func_175667_e(pos)) {
					complete = false;
					continue;
				}
				// The root is always cleared. Other positions are kept when any other live or
				// queued entry's legacy footprint contains them, so overlapping neighbours keep
				// their blocks.
				if (!pos.equals(entry.rootPos)
					&& isReservedByOtherSupportedFootprint(data, entry.facilityId, pos)) {
					continue;
				}
				BlockState state = world.func_180495_p(pos);
				// Only facility blocks and part blocks are removed; foreign blocks inside the
				// footprint stay.
				if (MiningFacilityContent.resourceOf(state.func_177230_c()) != null
					|| state.func_177230_c() == MiningFacilityContent.FACILITY_PART_BLOCK) {
					world.func_217377_a(pos, false);
				}
			}
			// The stored receiver is removed by id first. A search of the interaction bounds,
			// grown by 1.0, then catches any other receiver carrying this facility id.
			if (entry.receiverId != null) {
				Entity receiver = world.func_217461_a(entry.receiverId);
				if (receiver != null)
					receiver.func_70106_y();
			}
			AxisAlignedBB receiverSearch = MiningFacilityFootprint
				.interactionBounds(resource, entry.rootPos, entry.facing).func_186662_g(1.0);
			for (MiningFacilityDamageReceiverEntity receiver : world.func_175647_a(
				MiningFacilityDamageReceiverEntity.class, receiverSearch,
				candidate -> entry.facilityId.equals(candidate.getFacilityId()))) {
				receiver.func_70106_y();
			}
		} finally {
			STRUCTURE_MUTATION.remove();
		}
		return complete;
	}

	/**
	 * Checks both live entries and queued cleanups, skipping the facility being removed. Any match
	 * reserves the position.
	 */
	private static boolean isReservedByOtherSupportedFootprint(
		MiningFacilityWorldData data,
		UUID excludedFacilityId,
		BlockPos pos) {
		if (data == null || excludedFacilityId == null || pos == null) {
			// Never sacrifice a neighbour because the supporting authority is unavailable.
			return true;
		}
		for (MiningFacilityWorldData.FacilityIndexEntry candidate : data.entries()) {
			if (!excludedFacilityId.equals(candidate.facilityId)
				&& MiningFacilityFootprint.legacyContains(
					candidate.resourceId, candidate.rootPos, candidate.facing, pos)) {
				return true;
			}
		}
		for (MiningFacilityWorldData.FacilityIndexEntry candidate : data.cleanupEntries()) {
			if (!excludedFacilityId.equals(candidate.facilityId)
				&& MiningFacilityFootprint.legacyContains(
					candidate.resourceId, candidate.rootPos, candidate.facing, pos)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the tile only when the world index is not quarantined, the tile is initialized, not
	 * quarantined, carries the requested id, and its index entry matches on every field; otherwise
	 * null.
	 */
	@Nullable
	private static MiningFacilityTileEntity resolveTile(ServerWorld world, UUID facilityId, BlockPos root) {
		if (world == null || facilityId == null || root == null || !world.func_175667_e(root)) {
			return null;
		}
		if (MiningFacilityWorldData.get(world).isQuarantined()) {
			return null;
		}
		TileEntity tile = world.func_175625_s(root);
		if (!(tile instanceof MiningFacilityTileEntity)) {
			return null;
		}
		MiningFacilityTileEntity facility = (MiningFacilityTileEntity) tile;
		if (facility.isQuarantined() || !facility.isInitialized() || !facilityId.equals(facility.getFacilityId())) {
			return null;
		}
		MiningFacilityWorldData.FacilityIndexEntry indexed = MiningFacilityWorldData.get(world).get(facilityId);
		return indexMatchesTile(indexed, facility) ? facility : null;
	}

	/**
	 * Compares id, root position, facing, resource name and owner village. A missing entry or an
	 * incomplete tile gives false.
	 */
	private static boolean indexMatchesTile(
		@Nullable MiningFacilityWorldData.FacilityIndexEntry entry,
		MiningFacilityTileEntity tile) {
		if (entry == null || tile == null || !tile.isInitialized() || tile.getFacilityId() == null
			|| tile.getResource() == null) {
			return false;
		}
		MiningFacilityDomainState state = tile.state();
		return entry.facilityId.equals(tile.getFacilityId())
			&& entry.rootPos.equals(tile.func_174877_v())
			&& entry.facing == tile.getFacing()
			&& entry.resourceId.equals(tile.getResource().getSerializedName())
			&& entry.ownerId.equals(state.getOwnerVillageId());
	}

	/**
	 * Whether two index entries describe the same facility, root, facing, resource and owner.
	 */
	private static boolean matchesFacilityIndexEntry(
		@Nullable MiningFacilityWorldData.FacilityIndexEntry authoritative,
		@Nullable MiningFacilityWorldData.FacilityIndexEntry claimed) {
		return authoritative != null && claimed != null
			&& authoritative.facilityId.equals(claimed.facilityId)
			&& authoritative.rootPos.equals(claimed.rootPos)
			&& authoritative.facing == claimed.facing
			&& authoritative.resourceId.equals(claimed.resourceId)
			&& authoritative.ownerId.equals(claimed.ownerId);
	}

	/**
	 * Rejects players in another world, players that fail the func_70089_S or func_175149_v
	 * checks, and players whose bounding box the footprint does not allow to interact. A passing
	 * player then needs either a direct look target or a clear sight line to some sample point.
	 */
	private static boolean validateReachAndSight(PlayerEntity player, MiningFacilityTileEntity tile) {
		if (player == null || tile == null || player.field_70170_p != tile.func_145831_w()
			|| tile.getResource() == null || !player.func_70089_S() || player.func_175149_v()
			|| !MiningFacilityFootprint.canInteractFrom(tile.getResource(), tile.func_174877_v(),
			tile.getFacing(), player.func_174813_aQ())) {
			return false;
		}
		Vector3d eye = player.func_174824_e(1.0F);
		return directInteractionTarget(player.field_70170_p, player, tile, eye) != null
			|| hasFacilityLineOfSight(player.field_70170_p, player, tile, eye);
	}

	@Nullable
	private static Vector3d directInteractionTarget(
		World world,
		PlayerEntity player,
		MiningFacilityTileEntity tile,
		Vector3d eye) {
		Vector3d look = player.func_70040_Z();
		// A look vector with squared length below 1.0E-8 gives no usable direction.
		if (look.func_189985_c() < 1.0E-8) {
			return null;
		}
		AxisAlignedBB bounds = MiningFacilityFootprint.interactionBounds(
			tile.getResource(), tile.func_174877_v(), tile.getFacing());
		// The ray runs 6.25 units from the eye along the normalized look vector, and its
		// intersection with the interaction bounds is the candidate target.
		Vector3d rayEnd = eye.func_178787_e(look.func_72432_b()
			.func_186678_a(6.25));
		Vector3d target = MiningFacilityInteractionTargeting.rayIntersection(
			bounds, eye, rayEnd);
		// Accept the facility face the player looks at directly, if no block or entity is in front of it.
		return target != null
			&& target.func_72436_e(eye) >= 0.0001
			&& isClearInteractionRay(world, player, tile, eye, target)
			&& !hasForegroundEntity(world, player, eye, target) ? target : null;
	}

	/**
	 * Whether a collidable entity, other than a facility damage receiver, lies between the eye and
	 * the facility target.
	 */
	private static boolean hasForegroundEntity(
		World world,
		PlayerEntity player,
		Vector3d eye,
		Vector3d facilityTarget) {
		// The search box is the player's box stretched along the ray and grown by 1.0, so any
		// entity the ray could cross is gathered.
		Vector3d ray = facilityTarget.func_178788_d(eye);
		AxisAlignedBB search = player.func_174813_aQ().func_216361_a(ray).func_186662_g(1.0D);
		double facilityDistance = eye.func_72436_e(facilityTarget);
		for (Entity candidate : world.func_175674_a(player, search,
			entity -> !entity.func_175149_v() && entity.func_70067_L()
				&& !(entity instanceof MiningFacilityDamageReceiverEntity))) {
			// Candidate boxes are grown by 0.1. An eye already inside one counts as a hit at the
			// eye itself; otherwise the segment's entry point is used. A hit no farther than the
			// facility target, measured the same way, blocks the interaction.
			AxisAlignedBB bounds = candidate.func_174813_aQ().func_186662_g(0.1D);
			Vector3d intersection = bounds.func_72318_a(eye) ? eye
				: bounds.func_216365_b(eye, facilityTarget).orElse(null);
			if (intersection != null && eye.func_72436_e(intersection) <= facilityDistance) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Tries the point on the bounds nearest the eye first, then seven samples: the centre and one
	 * point near each face.
	 */
	private static boolean hasFacilityLineOfSight(
		World world,
		PlayerEntity player,
		MiningFacilityTileEntity tile,
		Vector3d eye) {
		AxisAlignedBB bounds = MiningFacilityFootprint.interactionBounds(
			tile.getResource(), tile.func_174877_v(), tile.getFacing());
		Vector3d nearest = MiningFacilityFootprint.closestPoint(bounds, eye);
		if (isClearInteractionRay(world, player, tile, eye, nearest)) {
			return true;
		}
		// Otherwise sample the centre and points slightly inside each face of the bounds.
		double inset = 0.05D;
		// For bounds from 0 to 3 on x, minX = min(3, 0.05) = 0.05 and maxX = max(0, 2.95) = 2.95,
		// so samples sit just inside the faces.
		double minX = Math.min(bounds.field_72336_d, bounds.field_72340_a + inset);
		double maxX = Math.max(bounds.field_72340_a, bounds.field_72336_d - inset);
		double minY = Math.min(bounds.field_72337_e, bounds.field_72338_b + inset);
		double maxY = Math.max(bounds.field_72338_b, bounds.field_72337_e - inset);
		double minZ = Math.min(bounds.field_72334_f, bounds.field_72339_c + inset);
		double maxZ = Math.max(bounds.field_72339_c, bounds.field_72334_f - inset);
		// The eye coordinates are clamped into the inset box, so each face sample lies on the face
		// point closest to the eye along the other two axes. For example, an eye at x = 5 gives x
		// = 2.95.
		double x = MathHelper.func_151237_a(eye.field_72450_a, minX, maxX);
		double y = MathHelper.func_151237_a(eye.field_72448_b, minY, maxY);
		double z = MathHelper.func_151237_a(eye.field_72449_c, minZ, maxZ);
		Vector3d center = bounds.func_189972_c();
		Vector3d[] samples = {
			center,
			new Vector3d(minX, y, z),
			new Vector3d(maxX, y, z),
			new Vector3d(x, y, minZ),
			new Vector3d(x, y, maxZ),
			new Vector3d(x, minY, z),
			new Vector3d(x, maxY, z)
		};
		for (Vector3d sample : samples) {
			if (isClearInteractionRay(world, player, tile, eye, sample)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Targets too close to the eye are rejected. The trace uses block outlines and ignores fluids.
	 */
	private static boolean isClearInteractionRay(
		World world,
		PlayerEntity player,
		MiningFacilityTileEntity tile,
		Vector3d eye,
		Vector3d target) {
		if (target.func_72436_e(eye) < 0.0001) {
			return false;
		}
		// A block hit counts as an obstruction unless it belongs to this facility's own structure.
		BlockRayTraceResult hit = world.func_217299_a(new RayTraceContext(eye, target,
			RayTraceContext.BlockMode.OUTLINE, RayTraceContext.FluidMode.NONE, player));
		// A clear ray is either a miss or a hit that isFacilityStructureHit assigns to this tile's
		// structure.
		return hit.func_216346_c() == RayTraceResult.Type.MISS
			|| isFacilityStructureHit(world, tile, hit.func_216350_a());
	}
}
