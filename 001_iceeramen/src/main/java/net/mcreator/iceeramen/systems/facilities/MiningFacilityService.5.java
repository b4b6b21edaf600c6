/*
 * Handles player interaction with mining facilities. It finds the facility a creative player is
 * aiming at, checks client targets, and opens management sessions. It also starts, escalates and
 * reports timed interaction sessions (collection, admin and capture), and moves stored output into
 * the player's inventory. Per-player state is kept in static maps keyed by player UUID, shared by
 * every world the server runs. Before a session's mode is chosen or output is collected, the
 * facility state is reconciled and the player's village access refreshed, so that later checks
 * read current data.
 */
package net.mcreator.iceeramen.systems.facilities;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionTypes;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.chunk.ChunkStatus;
import net.minecraft.world.chunk.IChunk;
import net.minecraft.world.server.ServerWorld;

public final class MiningFacilityService {
	/**
	 * Open management session per player UUID; opening a new one replaces the old, and starting an
	 * interaction session removes it.
	 */
	private static final Map<UUID, ManagementSession> MANAGEMENT_SESSIONS = new HashMap<>();
	/**
	 * Last accepted interaction start sequence per player, used to require strictly consecutive
	 * sequence numbers.
	 */
	private static final Map<UUID, Integer> LAST_INTERACTION_SEQUENCE = new HashMap<>();
	/**
	 * Next generation number for management sessions; starts at 1 and is never handed out as 0.
	 */
	private static long nextManagementSessionGeneration = 1L;

	/**
	 * FRIENDLY is an owner collecting, ADMIN_PENDING is a non-owner who may assign villages and
	 * has not yet chosen to capture, and HOSTILE is a capture attempt.
	 */
	private enum InteractionMode {
		FRIENDLY, ADMIN_PENDING, HOSTILE
	}

	/**
	 * Outcome of a collection attempt: the player-facing message, the amount moved, and whether
	 * facility state was changed.
	 */
	private static final class CollectionResult {
		private final String message;
		private final long amount;
		private final boolean mutated;

		private CollectionResult(String message, long amount, boolean mutated) {
			this.message = message;
			this.amount = amount;
			this.mutated = mutated;
		}

		/**
		 * Negative amounts are clamped to zero, so a successful result never reports a negative
		 * count.
		 */
		private static CollectionResult collected(String message, long amount) {
			return new CollectionResult(message, Math.max(0L, amount), true);
		}

		private static CollectionResult denied(String message) {
			return new CollectionResult(message, 0L, false);
		}
	}

	/**
	 * Picks the nearest valid facility the player can interact with directly, but only for a live,
	 * non-spectating player in creative mode who is in this world. On the server the world data
	 * index must agree with each tile. On the client serverData is null, so that index check is
	 * skipped.
	 */
	@Nullable
	public static MiningFacilityTileEntity resolveCreativeRemovalTarget(World world, PlayerEntity player) {
		if (world == null || player == null || player.field_70170_p != world || !player.func_70089_S()
				|| player.func_175149_v() || !player.func_184812_l_()) {
			return null;
		}
		MiningFacilityTileEntity best = null;
		double bestDistance = Double.POSITIVE_INFINITY;
		Vector3d eye = player.func_174824_e(1F);
		MiningFacilityWorldData serverData = world instanceof ServerWorld
				? MiningFacilityWorldData.get((ServerWorld) world) : null;
		// A quarantined world index disables removal targeting for the whole world, not just one
		// facility.
		if (serverData != null && serverData.isQuarantined()) {
			return null;
		}
		// The search radius adds Math.ceil(6.25) = 7 blocks to the root query radius.
		for (MiningFacilityTileEntity tile : loadedFacilityRootsNear(world, player.func_233580_cy_(),
				MiningFacilityFootprint.requiredInteractionRootQueryRadius() + (int) Math.ceil(6.25))) {
			if (tile.isQuarantined() || !tile.isInitialized() || tile.getFacilityId() == null
					|| tile.func_145831_w() != world || tile.getResource() == null || serverData != null
							&& !indexMatchesTile(serverData.get(tile.getFacilityId()), tile)) {
				continue;
			}
			Vector3d directTarget = directInteractionTarget(world, player, tile, eye);
			if (directTarget == null) {
				continue;
			}
			double distance = directTarget.func_72436_e(eye);
			// The first usable candidate is always taken; after that, compare decides by distance,
			// position and id, and a negative result means the new tile wins.
			if (best == null || MiningFacilityInteractionTargeting.compare(true, distance, tile.func_174877_v(),
					tile.getFacilityId(), true, bestDistance, best.func_174877_v(), best.getFacilityId()) < 0) {
				best = tile;
				bestDistance = distance;
			}
		}
		return best;
	}

	// Squared distance from the player's eye to the facility's direct interaction
	// target.
	public static double creativeRemovalDistanceSquared(World world, PlayerEntity player,
			MiningFacilityTileEntity tile) {
		// Null inputs yield infinity, so callers that compare distances treat them as out of
		// reach.
		if (world == null || player == null || tile == null) {
			return Double.POSITIVE_INFINITY;
		}
		Vector3d eye = player.func_174824_e(1F);
		Vector3d target = directInteractionTarget(world, player, tile, eye);
		return target == null ? Double.POSITIVE_INFINITY : eye.func_72436_e(target);
	}

	private static List<MiningFacilityTileEntity> loadedFacilityRootsNear(World world, BlockPos center) {
		return loadedFacilityRootsNear(world, center, MiningFacilityFootprint.requiredInteractionRootQueryRadius());
	}

	/**
	 * Collects facility tile entities in a square of the given radius around center, using only
	 * chunks that are already fully loaded.
	 */
	private static List<MiningFacilityTileEntity> loadedFacilityRootsNear(World world, BlockPos center, int radius) {
		if (world == null || center == null) {
			return Collections.emptyList();
		}
		// A radius below 1 is raised to 1, so the scan always covers at least the centre's
		// neighbours.
		radius = Math.max(1, radius);
		// The subtraction happens before the shift, and the arithmetic shift floors negative
		// coordinates. For x = 20 and radius 10, this gives chunks 0 to 1; for x = -3 and radius
		// 10, the minimum is -13 >> 4 = -1.
		int minChunkX = center.func_177958_n() - radius >> 4;
		int maxChunkX = center.func_177958_n() + radius >> 4;
		int minChunkZ = center.func_177952_p() - radius >> 4;
		int maxChunkZ = center.func_177952_p() + radius >> 4;
		List<MiningFacilityTileEntity> result = new ArrayList<>();
		for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
			for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
				// Passing false means an unloaded chunk comes back as null instead of being loaded
				// or generated, so the scan never forces chunk loading.
				IChunk chunk = world.func_217353_a(chunkX, chunkZ, ChunkStatus.field_222617_m, false);
				if (chunk == null) {
					continue;
				}
				// Only positions with block entities are visited. Chunk bounds are wider than the
				// radius, so each position is filtered again against the exact square.
				for (BlockPos pos : chunk.func_203066_o()) {
					if (Math.abs(pos.func_177958_n() - center.func_177958_n()) > radius
							|| Math.abs(pos.func_177952_p() - center.func_177952_p()) > radius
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

	// Cheap client-side check against mirrored state; runs no server-side
	// reconciliation.
	public static boolean isClientInteractionTargetValid(World world, PlayerEntity player, UUID facilityId,
			BlockPos root) {
		// Any null argument, a player in another world, an unloaded root, or a dead or spectating
		// player rejects the target at once.
		if (world == null || player == null || facilityId == null || root == null || player.field_70170_p != world
				|| !world.func_175667_e(root) || !player.func_70089_S() || player.func_175149_v()) {
			return false;
		}
		TileEntity candidate = world.func_175625_s(root);
		if (!(candidate instanceof MiningFacilityTileEntity)) {
			return false;
		}
		MiningFacilityTileEntity tile = (MiningFacilityTileEntity) candidate;
		return tile.isInitialized() && !tile.isQuarantined() && facilityId.equals(tile.getFacilityId())
				&& validateReachAndSight(player, tile);
	}

	/**
	 * The management session is dropped and village access refreshed before the state is read, so
	 * the mode is chosen from current ownership. Owners get FRIENDLY. Non-owners who can assign
	 * villages get ADMIN_PENDING. Everyone else gets HOSTILE and must belong to a village.
	 */
	private static void startSession(ServerPlayerEntity player, MiningFacilityTileEntity tile, int sequence) {
		MANAGEMENT_SESSIONS.remove(player.func_110124_au());
		MiningFacilityVillageAccess.refreshAuthoritative(player);
		reconcileForAccess((ServerWorld) player.field_70170_p, tile);
		MiningFacilityDomainState state = tile.state();
		VillageMissionTypes.VillageId playerVillage = MiningFacilityVillageAccess.village(player);
		boolean friendly = MiningFacilityOwnership.isOwnedBy(player, state);
		boolean administrator = !friendly && MiningFacilityVillageAccess.canAssignVillage(player);
		if (!friendly && !administrator && playerVillage == null) {
			cancelSession(player, sequence, "A canonical village is required to capture this facility.");
			return;
		}
		InteractionMode mode = friendly ? InteractionMode.FRIENDLY
				: administrator ? InteractionMode.ADMIN_PENDING : InteractionMode.HOSTILE;
		long now = player.field_70170_p.func_82737_E();
		// Friendly and admin sessions are refused while the raid phase locks management; hostile
		// ones go on to their own checks.
		if (mode != InteractionMode.HOSTILE && state.getRaidState().getPhase().locksManagement()) {
			cancelSession(player, sequence, "Collection is locked during capture or vulnerability.");
			return;
		}
		// Capture is refused while the facility awaits repair, is vulnerable or recovering, is
		// protected at this tick, or has an unsettled upgrade.
		if (mode == InteractionMode.HOSTILE) {
			if (state.isAwaitingRepair() || state.getRaidState().getPhase() == MiningFacilityRaidPhase.VULNERABLE
					|| state.getRaidState().getPhase() == MiningFacilityRaidPhase.RECOVERING
					|| state.getRaidState().isProtectedAt(now) || hasUnsettledUpgrade(
							MiningFacilityWorldData.get((ServerWorld) player.field_70170_p), state)) {
				cancelSession(player, sequence, "This facility cannot be captured right now.");
				return;
			}
			// An idle raid is ticked once with no capture presence before the hostile session is
			// created.
			if (state.getRaidState().getPhase() == MiningFacilityRaidPhase.IDLE) {
				MiningFacilityRaidEngine.tick(state, now, MiningFacilityRaidEngine.CapturePresence.none());
			}
		}
		// An admin session carries no village until it turns into a capture. The tile's
		// interaction revision is recorded with the session.
		InteractionSession session = new InteractionSession(player.func_110124_au(), state.getFacilityId(),
				tile.func_174877_v(), sequence, now, mode, mode == InteractionMode.ADMIN_PENDING ? null : playerVillage,
				tile.getInteractionRevision());
		putInteractionSession(player.func_110124_au(), session);
		// The first progress packet goes out at once with active set and an empty message.
		sendSessionProgress(player, tile, session, true, "");
	}

	/**
	 * Turns an admin-pending session into a capture by the admin's own village, repeating the
	 * hostile checks against fresh access data. It returns an empty string on success, or the
	 * message to show on refusal; on refusal the session is left unchanged.
	 */
	private static String transitionAdministratorToCapture(ServerPlayerEntity player, MiningFacilityTileEntity tile,
			InteractionSession session, long now) {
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
		VillageMissionTypes.VillageId ownerVillage = MiningFacilityOwnership.village(state.getOwnerVillageId());
		// Village ids are compared by identity, so a player whose village already owns the
		// facility cannot capture it.
		if (ownerVillage == playerVillage) {
			return "Your village already owns this facility.";
		}
		if (state.isAwaitingRepair() || state.getRaidState().getPhase() == MiningFacilityRaidPhase.VULNERABLE
				|| state.getRaidState().getPhase() == MiningFacilityRaidPhase.RECOVERING
				|| state.getRaidState().isProtectedAt(now) || hasUnsettledUpgrade(
						MiningFacilityWorldData.get((ServerWorld) player.field_70170_p), state)) {
			return "This facility cannot be captured right now.";
		}
		if (state.getRaidState().getPhase() == MiningFacilityRaidPhase.IDLE) {
			MiningFacilityRaidEngine.tick(state, now, MiningFacilityRaidEngine.CapturePresence.none());
		}
		// The mode and village change only after every check passes, and the session is then
		// indexed as hostile.
		session.mode = InteractionMode.HOSTILE;
		session.village = playerVillage;
		indexHostileSession(session);
		return "";
	}

	/**
	 * Accepts sequences from 1 to 1,000,000,000. A player's first sequence may be any value in
	 * range. After that, only the previous value plus one is accepted, wrapping from 1,000,000,000
	 * back to 1. For example, after 5 only 6 passes. A rejected sequence leaves the stored value
	 * unchanged.
	 */
	private static boolean acceptInteractionStartSequence(UUID playerId, int sequence) {
		if (playerId == null || sequence <= 0 || sequence > 1000000000) {
			return false;
		}
		Integer previous = LAST_INTERACTION_SEQUENCE.get(playerId);
		if (previous != null) {
			int expected = previous >= 1000000000 ? 1 : previous + 1;
			if (sequence != expected) {
				return false;
			}
		}
		LAST_INTERACTION_SEQUENCE.put(playerId, sequence);
		return true;
	}

	/**
	 * Fails silently unless the player is an eligible manager in the overworld, in the tile's
	 * world and within reach and sight. The player must also own the facility or be able to assign
	 * villages, and the raid phase must not lock management.
	 */
	private static void openManagementSession(ServerPlayerEntity player, MiningFacilityTileEntity tile) {
		if (!isEligibleManager(player) || tile == null || !tile.isInitialized()
				|| player.field_70170_p != tile.func_145831_w()
				|| !World.field_234918_g_.equals(player.field_70170_p.func_234923_W_())
				|| !validateReachAndSight(player, tile)) {
			return;
		}
		MiningFacilityDomainState state = tile.state();
		if (!MiningFacilityOwnership.isOwnedBy(player, state)
				&& !MiningFacilityVillageAccess.canAssignVillage(player)
				|| state.getRaidState().getPhase().locksManagement()) {
			return;
		}
		long now = player.field_70170_p.func_82737_E();
		// The session expires 20 * 60 = 1200 game ticks after opening and records the tile's
		// management revision at that moment.
		MANAGEMENT_SESSIONS.put(player.func_110124_au(),
				new ManagementSession(UUID.randomUUID(), state.getFacilityId(), tile.func_174877_v(),
						"minecraft:overworld", now, now + 20L * 60L, tile.getManagementRevision(),
						claimManagementSessionGeneration()));
	}

	private static long claimManagementSessionGeneration() {
		long claimed = nextManagementSessionGeneration;
		// After Long.MAX_VALUE the counter wraps to 1, skipping 0 and negative values.
		nextManagementSessionGeneration = claimed == Long.MAX_VALUE ? 1L : claimed + 1L;
		return claimed;
	}

	/**
	 * Ends the player's interaction session. If one existed, its final progress is sent with no
	 * tile, so facility details are left out of that packet.
	 */
	private static void cancelSession(ServerPlayerEntity player, int sequence, String message) {
		InteractionSession session = player == null ? null : removeInteractionSession(player.func_110124_au());
		if (session == null && player != null) {
			// No server-side session exists; still tell the client to clear its local
			// session state.
			CompoundNBT payload = new CompoundNBT();
			payload.func_74757_a("active", false);
			payload.func_74778_a("state", "IDLE");
			// A negative sequence is sent as 0.
			payload.func_74768_a("sequence", Math.max(0, sequence));
			payload.func_74778_a("message", safeText(message));
			MiningFacilityNetwork.sendSession(player, payload);
		} else if (session != null) {
			sendSessionProgress(player, null, session, false, message);
		}
	}

	/**
	 * Builds and sends the session status packet. Friendly and admin sessions need 40 ticks,
	 * counted from the session start. Hostile sessions need 300 ticks and report the raid's
	 * capture progress, but only when the raid's locked or capturing village is the session's
	 * village; otherwise they report 0.
	 */
	private static void sendSessionProgress(ServerPlayerEntity player, @Nullable MiningFacilityTileEntity tile,
			InteractionSession session, boolean active, String message) {
		if (player == null || session == null) {
			return;
		}
		long now = player.field_70170_p.func_82737_E();
		long progress = Math.max(0L, now - session.startTick);
		int required = session.mode != InteractionMode.HOSTILE ? 40 : 300;
		if (session.mode == InteractionMode.HOSTILE && tile != null && tile.isInitialized()) {
			MiningFacilityRaidState raid = tile.state().getRaidState();
			boolean belongsToSessionVillage = session.village != null
					&& (session.village.name().equals(raid.getLockedCaptureVillage())
							|| session.village.name().equals(raid.getCapturingVillage()));
			progress = belongsToSessionVillage ? raid.getCaptureProgressTicks() : 0L;
		}
		CompoundNBT payload = new CompoundNBT();
		payload.func_74757_a("active", active);
		payload.func_186854_a("facility_id", session.facilityId);
		payload.func_74778_a("mode",
				session.mode == InteractionMode.FRIENDLY ? "FRIENDLY"
						: session.mode == InteractionMode.ADMIN_PENDING ? "ADMIN" : "CAPTURE");
		payload.func_74778_a("state",
				session.mode == InteractionMode.FRIENDLY ? "COLLECTING"
						: session.mode == InteractionMode.ADMIN_PENDING ? "MANAGING" : "CAPTURING");
		payload.func_74768_a("sequence", session.sequence);
		payload.func_74757_a("complete", !active);
		// Progress is capped at the requirement. For a friendly session started at tick 1000 and
		// sent at tick 1025, this gives 25 progress and 15 remaining. Capture progress of 350
		// gives 300 progress and 0 remaining.
		payload.func_74772_a("progress_ticks", Math.min(required, progress));
		payload.func_74772_a("required_ticks", required);
		payload.func_74772_a("progress", Math.min(required, progress));
		payload.func_74772_a("remaining_ticks", Math.max(0L, required - progress));
		payload.func_74778_a("attacking_village", session.village == null ? "" : session.village.name());
		payload.func_74778_a("message", safeText(message));
		// Facility details are added only when an initialized tile is given.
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

	/**
	 * Reconciles first, then requires ownership, no management lock and no pending repair. The
	 * amount requested is the smaller of the stored output and what the inventory can hold.
	 */
	private static CollectionResult collectOutput(ServerPlayerEntity player, MiningFacilityTileEntity tile) {
		reconcileForAccess((ServerWorld) player.field_70170_p, tile);
		MiningFacilityDomainState state = tile.state();
		if (!MiningFacilityOwnership.isOwnedBy(player, state)
				|| state.getRaidState().getPhase().locksManagement() || state.isAwaitingRepair()) {
			String message = "Facility output cannot be collected right now.";
			deny(player, state.getFacilityId(), message);
			return CollectionResult.denied(message);
		}
		Item output = MiningFacilityInventory.resolve(state.getResource().getOutputItemId());
		long capacity = MiningFacilityInventory.insertionCapacity(player, output);
		// For example, with capacity 100 and 250 stored, 100 is requested and inserted as stacks
		// of 64 and 36.
		long requested = Math.min(capacity, state.getProductionState().getStoredOutput());
		if (requested <= 0L) {
			String message = state.getProductionState().getStoredOutput() <= 0L
					? "The facility has no stored output."
					: "Your inventory cannot hold any more facility output.";
			deny(player, state.getFacilityId(), message);
			return CollectionResult.denied(message);
		}
		// The amount actually removed by the production engine, not the amount requested, is what
		// gets inserted and reported.
		long collected = MiningFacilityProductionEngine.collectOutput(state, requested);
		long remaining = collected;
		while (remaining > 0L) {
			int count = (int) Math.min(64L, remaining);
			ItemStack remainder = MiningFacilityInventory.insert(player, new ItemStack(output, count));
			// Capacity was measured before insertion, so any leftover is treated as an impossible
			// state and raises an exception.
			if (!remainder.func_190926_b()) {
				throw new IllegalStateException("Prevalidated facility output insertion unexpectedly failed.");
			}
			remaining -= count;
		}
		// After a successful collection, the management revision is advanced and interaction
		// sessions on the tile are invalidated. The change is then marked, persisted to the index,
		// and sent to the player as a fresh snapshot.
		tile.advanceManagementRevision();
		tile.invalidateInteractionSessions();
		tile.markStateChanged(true);
		persistIndexSnapshot((ServerWorld) player.field_70170_p, tile);
		sendSnapshot(player, tile, false);
		return CollectionResult.collected(
				"Collected " + collected + " " + producedResourceName(state.getResource()) + ".",
				collected);
	}
}
