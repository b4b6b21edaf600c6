/*
 * Server-side helpers for mining facilities: they check and build the multi-block structure,
 * repair its part blocks, keep one damage receiver entity per facility, save encoded state into
 * world data, and push raid cards and notices to clients as NBT payloads. validatePlacement only
 * reads the world, while placeStructure and reconcileStructure write blocks and raise the shared
 * thread-local mutation flag while they do. Who sees a raid card depends on ownership, the
 * per-player SESSIONS map and distance. The card's state and deadline helpers follow one priority
 * order: awaiting repair, then the protection window, then the raid phase.
 */
package net.mcreator.iceeramen.systems.facilities;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;
import net.minecraft.block.BlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.Direction;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.server.ServerWorld;

public final class MiningFacilityService {
	/**
	 * Set to TRUE only while placeStructure or reconcileStructure is writing blocks. It is removed
	 * in their finally blocks, so the flag never stays set for later work on the same thread, even
	 * when a write throws.
	 */
	private static final ThreadLocal<Boolean> STRUCTURE_MUTATION = ThreadLocal.withInitial(() -> Boolean.FALSE);

	/**
	 * Keyed by player UUID. In this code it is only read, by isActiveRaidTarget, where a HOSTILE
	 * session whose facilityId matches makes that player an active raid target.
	 */
	private static final Map<UUID, InteractionSession> SESSIONS = new HashMap<>();

	private enum InteractionMode {
		FRIENDLY,
		ADMIN_PENDING,
		HOSTILE
	}

	/**
	 * Result of validatePlacement: an allowed result carries an empty reason, and a denied one
	 * carries the message meant for the player.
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
	 * Sends to every online player who owns the facility, has a HOSTILE session aimed at it, or
	 * passes isNearbyEligibleRaidViewer; all other players are skipped. Passing active=true forces
	 * the card visible even when shouldShowRaidCard would hide it.
	 */
	private static void sendRaidCardToOwner(MinecraftServer server, MiningFacilityTileEntity tile, boolean active) {
		if (server == null || tile == null || !tile.isInitialized()) {
			return;
		}
		MiningFacilityDomainState state = tile.state();
		// With no world attached the tick falls back to 0, so the protection window and deadline
		// are measured from tick 0.
		long serverGameTick = tile.func_145831_w() == null ? 0L : tile.func_145831_w().func_82737_E();
		boolean visible = active || shouldShowRaidCard(state, serverGameTick);
		long phaseDeadline = raidCardDeadline(state, serverGameTick);
		for (ServerPlayerEntity player : server.func_184103_al().func_181057_v()) {
			boolean ownerView = MiningFacilityOwnership.isOwnedBy(player, state);
			boolean activeTarget = isActiveRaidTarget(player.func_110124_au(), state.getFacilityId());
			if (!ownerView && !activeTarget &&
					!isNearbyEligibleRaidViewer(player, tile, state))
				continue;
			CompoundNBT payload = new CompoundNBT();
			payload.func_74757_a("active", visible);
			payload.func_186854_a("facility_id", state.getFacilityId());
			// A hidden card still goes out, with state IDLE and active=false, so clients are told
			// to close a card they may be showing.
			payload.func_74778_a("state", visible ? raidCardState(state, serverGameTick) : MiningFacilityRaidPhase.IDLE.name());
			payload.func_74778_a("resource", state.getResource().getSerializedName());
			payload.func_74778_a("location", facilityLocation(tile));
			payload.func_74778_a("owner_village", MiningFacilityOwnership.displayName(state.getOwnerVillageId()));
			// Shows the village currently capturing; if there is none, it falls back to the locked
			// capture village, and then to an empty string.
			String attacking = state.getRaidState().getCapturingVillage();
			if (attacking == null)
				attacking = state.getRaidState().getLockedCaptureVillage();
			payload.func_74778_a("attacking_village", attacking == null ? "" : attacking);
			payload.func_74772_a("progress", state.getRaidState().getCaptureProgressTicks());
			payload.func_74772_a("required_ticks", 300L);
			// A deadline of -1 (awaiting repair) gives 0. Otherwise the value is clamped at zero:
			// a deadline of 1200 at tick 1000 gives 200, and at tick 1300 it gives 0 rather than
			// -100.
			long remaining = phaseDeadline < 0L ? 0L : Math.max(0L, phaseDeadline - serverGameTick);
			payload.func_74772_a("remaining_ticks", remaining);
			payload.func_74780_a("health", state.getHealth());
			payload.func_74780_a("max_health", state.getMaximumHealth());
			payload.func_74772_a("revision", state.getRevision());
			payload.func_74772_a("server_game_tick", serverGameTick);
			payload.func_74772_a("phase_ends_at_game_tick", phaseDeadline);
			payload.func_74772_a("protection_until_game_tick", state.getRaidState().getProtectionUntilGameTick());
			payload.func_74772_a("raid_generation", state.getRaidState().getRaidGeneration());
			payload.func_74772_a("root_pos", tile.func_174877_v().func_218275_a());
			payload.func_74778_a("dimension", "minecraft:overworld");
			payload.func_74757_a("awaiting_repair", state.isAwaitingRepair());
			payload.func_74757_a("owner_view", ownerView);
			payload.func_74757_a("active_target", activeTarget);
			payload.func_74768_a("visibility_lease_ticks", 60);
			MiningFacilityNetwork.sendSession(player, payload);
		}
	}

	/**
	 * Visible while awaiting repair, during any non-IDLE raid phase, or while the protection
	 * window ends after the current tick. A null state or a negative tick always hides the card.
	 */
	private static boolean shouldShowRaidCard(MiningFacilityDomainState state, long serverGameTick) {
		if (state == null || serverGameTick < 0L)
			return false;
		return state.isAwaitingRepair() || state.getRaidState().getPhase() != MiningFacilityRaidPhase.IDLE
				|| state.getRaidState().getProtectionUntilGameTick() > serverGameTick;
	}

	/**
	 * Awaiting repair wins over everything. PROTECTED applies only when the phase is IDLE: for
	 * example, IDLE with protection until 500 at tick 400 gives PROTECTED, and at tick 500 it
	 * gives IDLE.
	 */
	private static String raidCardState(MiningFacilityDomainState state, long serverGameTick) {
		if (state.isAwaitingRepair())
			return "AWAITING_REPAIR";
		if (state.getRaidState().getPhase() == MiningFacilityRaidPhase.IDLE &&
				state.getRaidState().getProtectionUntilGameTick() > serverGameTick)
			return "PROTECTED";
		return state.getRaidState().getPhase().name();
	}

	/**
	 * Mirrors raidCardState's order, so the deadline matches the state label. Awaiting repair or a
	 * null state gives -1, and the sender turns that into zero remaining ticks.
	 */
	private static long raidCardDeadline(MiningFacilityDomainState state, long serverGameTick) {
		if (state == null || state.isAwaitingRepair())
			return -1L;
		if (state.getRaidState().getPhase() == MiningFacilityRaidPhase.IDLE &&
				state.getRaidState().getProtectionUntilGameTick() > serverGameTick)
			return state.getRaidState().getProtectionUntilGameTick();
		return state.getRaidState().getPhaseEndsAtGameTick();
	}

	private static boolean isActiveRaidTarget(UUID playerId, UUID facilityId) {
		InteractionSession session = playerId == null ? null : SESSIONS.get(playerId);
		return session != null && session.mode == InteractionMode.HOSTILE
				&& facilityId != null && facilityId.equals(session.facilityId);
	}

	/**
	 * Requires the player to be in the tile's world, alive, not a spectator, and in some village.
	 * Distance is measured to the centre of the root block and compared in squared form: 48 blocks
	 * is 2304.
	 */
	private static boolean isNearbyEligibleRaidViewer(ServerPlayerEntity player,
													  MiningFacilityTileEntity tile, MiningFacilityDomainState state) {
		if (player == null || tile == null || state == null
				|| player.field_70170_p != tile.func_145831_w() || !player.func_70089_S()
				|| player.func_175149_v() || MiningFacilityVillageAccess.village(player) == null)
			return false;
		double centerX = tile.func_174877_v().func_177958_n() + 0.5D;
		double centerY = tile.func_174877_v().func_177956_o() + 0.5D;
		double centerZ = tile.func_174877_v().func_177952_p() + 0.5D;
		return player.func_70092_e(centerX, centerY, centerZ) <= 48.0D * 48.0D;
	}

	/**
	 * Only players who own the facility receive this. The notice id joins facility id, kind and
	 * revision, so the same kind raised again at a new revision gets a new id, while a repeat at
	 * the same revision reuses it.
	 */
	private static void notifyOwner(MinecraftServer server, MiningFacilityTileEntity tile, String kind, String title,
									String message, String severity, int durationTicks, boolean persistent) {
		if (server == null || tile == null || !tile.isInitialized())
			return;
		MiningFacilityDomainState state = tile.state();
		for (ServerPlayerEntity player : server.func_184103_al().func_181057_v()) {
			if (!MiningFacilityOwnership.isOwnedBy(player, state))
				continue;
			CompoundNBT payload = new CompoundNBT();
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
			payload.func_74778_a("owner_village", MiningFacilityOwnership.displayName(state.getOwnerVillageId()));
			payload.func_74778_a("raid_phase", state.getRaidState().getPhase().name());
			payload.func_74780_a("health", state.getHealth());
			payload.func_74780_a("max_health", state.getMaximumHealth());
			MiningFacilityNetwork.sendNotice(player, payload);
		}
	}

	/**
	 * Builds one payload and sends it to every online player, owner or not, with clear=true so
	 * clients drop anything they hold for that facility id.
	 */
	private static void invalidateFacilityClients(MinecraftServer server, UUID facilityId) {
		if (server == null || facilityId == null)
			return;
		CompoundNBT payload = new CompoundNBT();
		payload.func_74778_a("notice_id", "facility_invalidated:" + facilityId);
		payload.func_186854_a("facility_id", facilityId);
		payload.func_74778_a("kind", "facility_invalidated");
		payload.func_74757_a("clear", true);
		payload.func_74757_a("persistent", false);
		for (ServerPlayerEntity player : server.func_184103_al().func_181057_v())
			MiningFacilityNetwork.sendNotice(player, payload);
	}

	/**
	 * Each text field goes through safeText, and the duration is raised to at least 20 ticks: a
	 * request for 5 is sent as 20. Notices from here are never persistent.
	 */
	private static void notifyPlayer(ServerPlayerEntity player, @Nullable UUID facilityId, String noticeId, String kind,
									 String title, String message, String severity, int durationTicks, String location) {
		if (player == null)
			return;
		CompoundNBT payload = new CompoundNBT();
		payload.func_74778_a("notice_id", safeText(noticeId));
		if (facilityId != null)
			payload.func_186854_a("facility_id", facilityId);
		payload.func_74778_a("kind", safeText(kind));
		payload.func_74778_a("title", safeText(title));
		payload.func_74778_a("message", safeText(message));
		payload.func_74778_a("severity", safeText(severity));
		payload.func_74768_a("duration_ticks", Math.max(20, durationTicks));
		payload.func_74757_a("persistent", false);
		payload.func_74778_a("location", safeText(location));
		MiningFacilityNetwork.sendNotice(player, payload);
	}

	/**
	 * The notice id includes the player's world game time and the facility id, or "none". Denials
	 * in different ticks get distinct ids, but two in the same tick for the same facility share
	 * one.
	 */
	private static void deny(ServerPlayerEntity player, @Nullable UUID facilityId, String message) {
		if (player == null)
			return;
		CompoundNBT payload = new CompoundNBT();
		payload.func_74778_a("notice_id", "facility_denied:" + player.field_70170_p.func_82737_E() + ":" +
				(facilityId == null ? "none" : facilityId));
		if (facilityId != null)
			payload.func_186854_a("facility_id", facilityId);
		payload.func_74778_a("kind", "denied");
		payload.func_74778_a("title", "Mining Facility");
		payload.func_74778_a("message", safeText(message));
		payload.func_74778_a("severity", "warning");
		payload.func_74768_a("duration_ticks", 80);
		payload.func_74757_a("persistent", false);
		MiningFacilityNetwork.sendNotice(player, payload);
	}

	/**
	 * Checks run per footprint block in order: height range and loaded chunk, then reservations,
	 * then whether the block is air or replaceable. The first failure returns a denial. Support
	 * blocks are checked only after every footprint block passes, and each needs a loaded chunk
	 * and a solid upward face.
	 */
	private static PlacementValidation validatePlacement(ServerWorld world, MiningFacilityResource resource, BlockPos root, Direction facing) {
		MiningFacilityWorldData data = MiningFacilityWorldData.get(world);
		for (BlockPos pos : MiningFacilityFootprint.occupied(resource, root, facing)) {
			if (pos.func_177956_o() < 0 || pos.func_177956_o() >= world.func_217301_I() || !world.func_175667_e(pos))
				return PlacementValidation.deny("The complete facility footprint must be inside loaded chunks.");
			if (data.hasReservationAt(pos))
				return PlacementValidation.deny("The mining facility footprint intersects an active or pending facility reservation.");
			BlockState existing = world.func_180495_p(pos);
			if (!existing.isAir(world, pos) && !existing.func_185904_a().func_76222_j())
				return PlacementValidation.deny("The mining facility needs a clear " + MiningFacilityFootprint.dimensions(resource).width + "x" + MiningFacilityFootprint.dimensions(resource).depth + " footprint.");
		}
		for (BlockPos support : MiningFacilityFootprint.support(resource, root, facing)) {
			if (!world.func_175667_e(support) || !world.func_180495_p(support).func_224755_d(world, support, Direction.UP))
				return PlacementValidation.deny("Every base column of the mining facility needs solid support.");
		}
		return PlacementValidation.allow();
	}

	private static boolean placeStructure(ServerWorld world, MiningFacilityResource resource, BlockPos root,
										  Direction facing, MiningFacilityDomainState state) {
		// Snapshots every footprint state, root included, before any write. The LinkedHashMap
		// keeps footprint order for restoreOriginals.
		List<BlockPos> occupied = MiningFacilityFootprint.occupied(resource, root, facing);
		Map<BlockPos, BlockState> originals = new LinkedHashMap<BlockPos, BlockState>();
		for (BlockPos pos : occupied)
			originals.put(pos, world.func_180495_p(pos));
		STRUCTURE_MUTATION.set(Boolean.TRUE);
		try {
			BlockState rootState = MiningFacilityContent.rootBlock(resource).func_176223_P()
					.func_206870_a(MiningFacilityContent.MiningFacilityRootBlock.FACING, facing);
			// The root goes first so its tile entity exists before the parts are placed. Any
			// failed write, a missing tile entity, or a RuntimeException restores every
			// snapshotted block and returns false.
			if (!world.func_180501_a(root, rootState, 3)) {
				restoreOriginals(world, originals);
				return false;
			}
			for (BlockPos pos : occupied) {
				if (pos.equals(root))
					continue;
				if (!world.func_180501_a(pos, MiningFacilityContent.FACILITY_PART_BLOCK.func_176223_P(), 3)) {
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
			STRUCTURE_MUTATION.remove();
		}
	}

	/**
	 * Writes back every snapshotted state and ignores each write's result, so a restore that fails
	 * for one block still carries on with the rest.
	 */
	private static void restoreOriginals(ServerWorld world, Map<BlockPos, BlockState> originals) {
		for (Map.Entry<BlockPos, BlockState> entry : originals.entrySet())
			world.func_180501_a(entry.getKey(), entry.getValue(), 3);
	}


	/**
	 * Refills missing part blocks in the current footprint. The root, unloaded positions and
	 * positions claimed by another facility are skipped. Solid non-part blocks are left alone;
	 * only air or replaceable blocks are overwritten.
	 */
	private static void reconcileStructure(ServerWorld world, MiningFacilityTileEntity tile) {
		MiningFacilityResource resource = tile.getResource();
		if (resource == null)
			return;
		MiningFacilityWorldData data = MiningFacilityWorldData.get(world);
		UUID facilityId = tile.getFacilityId();
		List<BlockPos> occupied = MiningFacilityFootprint.occupied(resource, tile.func_174877_v(), tile.getFacing());
		// Used as a set so the legacy pass can test membership quickly and keep any block still in
		// the current layout.
		Set<BlockPos> currentFootprint = new HashSet<BlockPos>(occupied);
		STRUCTURE_MUTATION.set(Boolean.TRUE);
		try {
			for (BlockPos pos : occupied) {
				if (pos.equals(tile.func_174877_v()) || !world.func_175667_e(pos))
					continue;
				if (facilityId != null && data.findOtherAt(facilityId, pos) != null)
					continue;
				BlockState state = world.func_180495_p(pos);
				if (state.func_177230_c() == MiningFacilityContent.FACILITY_PART_BLOCK)
					continue;
				if (state.isAir(world, pos) || state.func_185904_a().func_76222_j())
					world.func_180501_a(pos, MiningFacilityContent.FACILITY_PART_BLOCK.func_176223_P(), 3);
			}
			if (facilityId != null) {
				// Clear part blocks left over from the older footprint layout
				for (BlockPos pos : MiningFacilityFootprint.legacyOccupied(resource,
						tile.func_174877_v(), tile.getFacing())) {
					// A part block is removed only if it lies outside the current footprint, is
					// loaded, and isReservedByOtherSupportedFootprint does not claim it for
					// another facility.
					if (!currentFootprint.contains(pos) && world.func_175667_e(pos) &&
							!isReservedByOtherSupportedFootprint(data, facilityId, pos) &&
							world.func_180495_p(pos).func_177230_c() == MiningFacilityContent.FACILITY_PART_BLOCK)
						world.func_217377_a(pos, false);
				}
			}
		} finally {
			STRUCTURE_MUTATION.remove();
		}
	}

	/**
	 * Defaults to auditing duplicates, so the area search always runs.
	 */
	private static void ensureReceiver(ServerWorld world, MiningFacilityTileEntity tile) {
		ensureReceiver(world, tile, true);
	}

	private static void ensureReceiver(ServerWorld world, MiningFacilityTileEntity tile,
									   boolean auditDuplicates) {
		// Nothing happens for a quarantined tile, for quarantined world data, or for a tile with
		// no facility id.
		if (world == null || tile == null || tile.isQuarantined() ||
				MiningFacilityWorldData.get(world).isQuarantined())
			return;
		UUID facilityId = tile.getFacilityId();
		if (facilityId == null)
			return;
		MiningFacilityDamageReceiverEntity selected = null;
		UUID expected = tile.getReceiverId();
		if (expected != null) {
			Entity existing = world.func_217461_a(expected);
			if (existing instanceof MiningFacilityDamageReceiverEntity &&
					((MiningFacilityDamageReceiverEntity) existing).isBoundTo(facilityId, tile.func_174877_v(),
							tile.getResource(), tile.getFacing())) {
				selected = (MiningFacilityDamageReceiverEntity) existing;
				// When the stored receiver is valid and no audit is asked for, it returns at once,
				// without rebinding the receiver or writing its id back.
				if (!auditDuplicates)
					return;
			}
		}
		// Searches the interaction bounds grown by one block on every side and keeps only
		// receivers whose facility id matches.
		AxisAlignedBB search = MiningFacilityFootprint.interactionBounds(tile.getResource(), tile.func_174877_v(), tile.getFacing()).func_186662_g(1.0D);
		List<MiningFacilityDamageReceiverEntity> receivers = world.func_175647_a(MiningFacilityDamageReceiverEntity.class, search,
				receiver -> facilityId.equals(receiver.getFacilityId()));
		// Keep one receiver per facility and remove duplicates
		for (MiningFacilityDamageReceiverEntity candidate : receivers) {
			// If the stored receiver was already selected, every other match is removed. Otherwise
			// the first match found is kept and the rest are removed.
			if (selected == null) {
				selected = candidate;
			} else if (selected != candidate) {
				candidate.func_70106_y();
			}
		}
		// With no receiver found, a new one is bound before it is added to the world. An existing
		// one is rebound too, so its position, resource and facing follow the tile. Either way,
		// the tile then records the chosen receiver's id.
		if (selected == null) {
			selected = new MiningFacilityDamageReceiverEntity(MiningFacilityContent.DAMAGE_RECEIVER, world);
			selected.bind(facilityId, tile.func_174877_v(), tile.getResource(), tile.getFacing());
			world.func_217376_c(selected);
		} else {
			selected.bind(facilityId, tile.func_174877_v(), tile.getResource(), tile.getFacing());
		}
		tile.setReceiverId(selected.func_110124_au());
	}

	/**
	 * Stores the encoded state and receiver id under the facility id. An IOException from encoding
	 * is rethrown unchecked, so callers do not have to declare it.
	 */
	private static void persistIndexSnapshot(ServerWorld world, MiningFacilityTileEntity tile) {
		if (world == null || tile == null || !tile.isInitialized())
			return;
		try {
			MiningFacilityWorldData.get(world).updateSnapshot(tile.getFacilityId(),
					MiningFacilityStateCodec.encode(tile.state()), tile.getReceiverId());
		} catch (IOException exception) {
			throw new IllegalStateException("Could not persist mining facility state image.", exception);
		}
	}

}
