package net.mcreator.iceeramen.systems.pasture;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;
import net.mcreator.iceeramen.systems.facilities.MiningFacilityVillageAccess;
import net.mcreator.iceeramen.systems.facilities.VillageFacilityDamagePolicy;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionTypes;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

/**
 * Per-player server state held in memory and keyed by player UUID. The hostile index must always
 * mirror the HOSTILE entries in SESSIONS, so change SESSIONS only through putInteractionSession
 * and removeInteractionSession.
 */
public final class PastureService {
	private static final Map<UUID, InteractionSession> SESSIONS = new HashMap<>();
	private static final Map<UUID, ManagementSession> MANAGEMENT_SESSIONS = new HashMap<>();
	private static final Map<UUID, Integer> LAST_INTERACTION_SEQUENCE = new HashMap<>();
	private static final Map<UUID, Long> LAST_INTERACTION_WORK_TICK = new HashMap<>();
	private static final PastureHostileSessionIndex HOSTILE_SESSION_INDEX = new PastureHostileSessionIndex();
	/**
	 * Raised before each management session opens, so every session gets a higher generation than
	 * the last.
	 */
	private static long nextManagementGeneration = 0L;

	private enum InteractionMode {
		FRIENDLY,
		ADMIN_PENDING,
		HOSTILE
	}

	/**
	 * Returns a tile only when every gate holds: it is initialized, not quarantined, not awaiting
	 * runtime recovery, and carries this pastureId. Otherwise it returns null, so callers treat a
	 * replaced or recovering pasture as absent.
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

	@Nullable
	public static PastureTileEntity resolveDamageTarget(ServerWorld world, PastureDamageReceiverEntity receiver) {
		if (world == null || receiver == null || receiver.getPastureId() == null) {
			return null;
		}
		PastureTileEntity tile = resolveTile(world, receiver.getPastureId(), receiver.getRootPos());
		// The receiver must also share the tile's facing. A receiver left over from an earlier
		// orientation can then deal no damage.
		return tile != null && tile.getFacing() == receiver.getFacing() ? tile : null;
	}

	public static boolean isValidReceiver(ServerWorld world, PastureDamageReceiverEntity receiver) {
		PastureTileEntity tile = resolveDamageTarget(world, receiver);
		// Only the one receiver UUID recorded on the tile counts. Duplicates bound to the same
		// pasture are rejected.
		return tile != null && tile.getReceiverId() != null && tile.getReceiverId().equals(receiver.func_110124_au());
	}

	public static void applyAuthorizedDamage(ServerWorld world, PastureTileEntity tile,
			VillageMissionTypes.VillageId attackerVillage, @Nullable UUID responsiblePlayer, double amount) {
		// Zero or negative amounts are ignored, as is any damage during recovery.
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
		// The tile is marked changed only for damage the raid engine accepted. Destruction is
		// resolved after that mark.
		tile.markDomainStateChangedDeferred();
		if (result.isDestroyed()) {
			resolveRaidDestruction(world, tile);
		}
	}

	/**
	 * Keeps exactly one bound receiver for the tile. With forceDuplicateAudit false, a valid
	 * recorded receiver ends the search early. With it true, nearby duplicates are swept even when
	 * the recorded one is valid.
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
		// The damage bounds are widened by 2.0 so receivers that drifted slightly are still found.
		// If that area is not loaded, nothing is removed or spawned.
		AxisAlignedBB query = PastureSceneGeometry.damageBounds(tile.func_174877_v(), tile.getFacing()).func_186662_g(2.0D);
		if (!isBoundsLoaded(world, query)) {
			return false;
		}
		List<PastureDamageReceiverEntity> bound = world.func_175647_a(PastureDamageReceiverEntity.class, query,
				entity -> tile.getPastureId().equals(entity.getPastureId()) && tile.func_174877_v().equals(entity.getRootPos()));
		PastureDamageReceiverEntity survivor = existing;
		// A receiver matching the id and root but not the facing is removed. Among bound
		// receivers, the one whose UUID the tile records wins; otherwise the first one found is
		// kept. Every other receiver is removed.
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
			// If the spawn is refused, the new entity is discarded and the recorded receiver id
			// stays unchanged.
			if (!world.func_217376_c(survivor)) {
				survivor.func_70106_y();
				return false;
			}
		}
		tile.setReceiverId(survivor.func_110124_au());
		return true;
	}

	private static boolean isReceiverBoundToTile(PastureDamageReceiverEntity receiver, PastureTileEntity tile) {
		return receiver != null && tile != null && tile.getPastureId().equals(receiver.getPastureId()) && tile
				.func_174877_v().equals(receiver.getRootPos()) && tile.getFacing() == receiver.getFacing();
	}

	private static void startInteraction(ServerPlayerEntity player, PastureTileEntity tile, int sequence) {
		// Opening an interaction ends any management session this player had open.
		MANAGEMENT_SESSIONS.remove(player.func_110124_au());
		// Village membership is refreshed before the ownership and administrator checks below rely
		// on it.
		MiningFacilityVillageAccess.refreshAuthoritative(player);
		if (!reconcileForAccess((ServerWorld) player.field_70170_p, tile)) {
			sendInactiveSession(player, tile.getPastureId(), sequence, "Pasture recovery is unresolved; interaction remains locked.");
			return;
		}
		boolean friendly = PastureOwnership.isOwnedBy(player, tile.state());
		// An administrator is only someone who does not own the pasture. Owners always get
		// FRIENDLY mode.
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
		InteractionSession session = new InteractionSession(player.func_110124_au(), tile.getPastureId(), tile.func_174877_v(),
				sequence, now, now, mode, mode == InteractionMode.ADMIN_PENDING ? null : playerVillage,
				tile.getInteractionRevision());
		putInteractionSession(session);
		sendSessionProgress(player, tile, session, true, "");
	}

	/**
	 * Returns an empty string on success, or else the message to show the player.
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
		// The raid is ticked up to now before the mode changes to HOSTILE. The hostile index is
		// added here directly because the ADMIN_PENDING session was never indexed.
		tickRaidWithoutPresence((ServerWorld) player.field_70170_p, tile, now);
		session.mode = InteractionMode.HOSTILE;
		session.village = playerVillage;
		HOSTILE_SESSION_INDEX.add(session.pastureId, session.playerId);
		return "";
	}

	/**
	 * The first sequence from a player is accepted whatever its value. After that, only previous +
	 * 1 passes. For example, 999999999 expects 1000000000, and 1000000000 expects 1. A rejected
	 * sequence leaves the stored value unchanged.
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

	private static boolean acceptInteractionWork(UUID playerId, long now) {
		Long previous = LAST_INTERACTION_WORK_TICK.get(playerId);
		// Work requests are throttled to one per 5 ticks per player. -1 stands in for no earlier
		// request.
		if (!PasturePerformancePolicy.shouldAcceptRequest(now, previous == null ? -1L : previous, 5L)) {
			return false;
		}
		LAST_INTERACTION_WORK_TICK.put(playerId, now);
		return true;
	}

	private static void putInteractionSession(@Nullable InteractionSession session) {
		if (session == null) {
			return;
		}
		InteractionSession previous = SESSIONS.put(session.playerId, session);
		// The replaced session is removed from the index first, so a player is never indexed under
		// two pastures.
		if (previous != null) {
			HOSTILE_SESSION_INDEX.remove(previous.pastureId, previous.playerId);
		}
		if (session.mode == InteractionMode.HOSTILE) {
			HOSTILE_SESSION_INDEX.add(session.pastureId, session.playerId);
		}
	}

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

	private static boolean validateInteractionRelationForTick(ServerPlayerEntity player, PastureTileEntity tile,
			InteractionSession session, long now) {
		// The heartbeat and revision checks run on every tick. The costlier reach, sight and
		// permission checks run only once 5 ticks have passed since the last successful
		// validation.
		boolean requiresWorldValidation = session != null && now - session.lastValidatedTick >= 5L;
		return validateInteractionRelation(player, tile, session, now, requiresWorldValidation);
	}

	private static boolean validateInteractionRelation(ServerPlayerEntity player, PastureTileEntity tile,
			InteractionSession session, long now, boolean requireWorldValidation) {
		if (player == null || tile == null || session == null || !player.func_70089_S() || player.func_175149_v()) {
			return false;
		}
		// More than 30 ticks without a heartbeat, a changed interaction revision, or a different
		// world all end the session.
		if (now - session.lastHeartbeatTick > 30L || tile.getInteractionRevision() != session.interactionRevision
				|| player.field_70170_p != tile.func_145831_w()) {
			return false;
		}
		if (!requireWorldValidation) {
			return true;
		}
		if (!validateReachAndSight(player, tile)) {
			return false;
		}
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
		// lastValidatedTick advances only on success, so a failed check is retried on the next
		// tick.
		if (valid) {
			session.lastValidatedTick = now;
		}
		return valid;
	}

	private static void cancelInteraction(ServerPlayerEntity player, InteractionSession session, String message) {
		removeInteractionSession(player.func_110124_au());
		sendInactiveSession(player, session.pastureId, session.sequence, message);
	}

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

	private static void sendManagementClosed(ServerPlayerEntity player, @Nullable ManagementSession session, String reason) {
		if (player == null || session == null) {
			return;
		}
		CompoundNBT notice = new CompoundNBT();
		notice.func_186854_a("pasture_id", session.pastureId);
		notice.func_186854_a("facility_id", session.pastureId);
		notice.func_186854_a("management_session", session.sessionId);
		notice.func_74757_a("management_closed", true);
		// The generation makes each closure notice id distinct, even for the same pasture.
		notice.func_74778_a("notice_id", session.pastureId + ":management_closed:" + session.generation);
		notice.func_74778_a("kind", "management_closed");
		notice.func_74778_a("title", "Pasture");
		notice.func_74778_a("message", reason == null ? "Pasture management closed." : reason);
		notice.func_74778_a("severity", "warning");
		notice.func_74768_a("duration_ticks", 80);
		PastureNetwork.sendNotice(player, notice);
	}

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
		// Collecting and managing count ticks since the session started, out of 40. Capture
		// reports the raid state's progress, out of 300.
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
		long generation = ++nextManagementGeneration;
		ManagementSession session = new ManagementSession(player.func_110124_au(), tile.getPastureId(), tile.func_174877_v(),
				UUID.randomUUID(), now + 6_000L, generation, tile.getManagementRevision());
		MANAGEMENT_SESSIONS.put(player.func_110124_au(), session);
		PastureNetwork.sendSnapshot(player, buildSnapshot(player, tile, session), true);
		// These are recorded only after the snapshot has been sent.
		session.lastSentDomainRevision = tile.state().getRevision();
		session.lastSnapshotSentTick = now;
	}

	/**
	 * Returns null when the request is valid, or else the message to show the player.
	 * lastValidatedTick is set only on that null path.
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
		// The request sequence must be strictly greater than lastRequestNonce. Equal or lower
		// values count as replays.
		if (now > session.expiresAtTick || requestSequence <= session.lastRequestNonce) {
			return "A stale or replayed pasture request was rejected.";
		}
		// The client's snapshot revision must equal both the tile's current management revision
		// and the revision captured when the session opened.
		if (snapshotRevision != tile.getManagementRevision() || snapshotRevision != session.snapshotRevision) {
			return "The pasture changed; reopen its management screen.";
		}
		if (!validateReachAndSight(player, tile)) {
			return "You can no longer manage this pasture.";
		}
		session.lastValidatedTick = now;
		return null;
	}

}
