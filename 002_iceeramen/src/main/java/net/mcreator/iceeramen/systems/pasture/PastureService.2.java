package net.mcreator.iceeramen.systems.pasture;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.mcreator.iceeramen.systems.diagnostics.IceeServerDiagnostics;
import net.mcreator.iceeramen.systems.facilities.MiningFacilityVillageAccess;
import net.mcreator.iceeramen.systems.structures.CreativeStructureRemovalService;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

public final class PastureService {
	private static final Map<UUID, InteractionSession> SESSIONS = new HashMap<>();
	private static final Map<UUID, ManagementSession> MANAGEMENT_SESSIONS = new HashMap<>();
	private static final Map<UUID, Integer> LAST_INTERACTION_SEQUENCE = new HashMap<>();
	private static final Map<UUID, Long> LAST_INTERACTION_WORK_TICK = new HashMap<>();
	private static final PastureHostileSessionIndex HOSTILE_SESSION_INDEX = new PastureHostileSessionIndex();
	private static final PasturePendingLootIndex PENDING_LOOT_INDEX = new PasturePendingLootIndex();
	private static final Set<UUID> RAID_LOOT_PERSISTENCE_PENDING = new HashSet<>();
	private static final Map<UUID, OperationalNoticeState> OPERATIONAL_NOTICES = new HashMap<>();
	private static final Map<UUID, Set<UUID>> RAID_CARD_RECIPIENTS = new HashMap<>();
	private static final Map<UUID, String> RECOVERY_FAILURES = new HashMap<>();
	private static final Set<UUID> DURABLE_CLEANUP_TOMBSTONES = new HashSet<>();
	private static long nextManagementGeneration;
	private static int activeRecoveryAuditCursor;
	private static int cleanupRecoveryAuditCursor;
	private static boolean auditCleanupNext;

	/**
	 * Kind of interaction chosen when the interaction began.
	 */
	private enum InteractionMode {
		FRIENDLY,
		ADMIN_PENDING,
		HOSTILE
	}

	/** Result of validating and applying one pasture action. */
	private static final class ActionOutcome {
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

		/**
		 * Only success marks the outcome as mutated. No-op and rejected outcomes carry a zero
		 * amount, so handleAction leaves revisions and persistence untouched for them.
		 */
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
		// Malformed requests are dropped silently with no result packet. The nonce must be in
		// 1..1000000000 and the revision non-negative.
		if (player == null || pastureId == null || claimedRoot == null || dimensionId == null
				|| managementSessionId == null || snapshotRevision < 0L
				|| requestNonce <= 0 || requestNonce > 1000000000
				|| action == null || !(player.field_70170_p instanceof ServerWorld)) {
			return;
		}
		ServerWorld world = (ServerWorld) player.field_70170_p;
		String actionContext = !IceeServerDiagnostics.isEnabled() ? ""
				: IceeServerDiagnostics.dimension(world) + "|action=" + action.name();
		try (IceeServerDiagnostics.Scope trace = IceeServerDiagnostics.begin(
				"facility.pasture.management_action", 1L, actionContext)) {
		ManagementSession heldSession = MANAGEMENT_SESSIONS.get(player.func_110124_au());
		long managementTick = world.func_82737_E();
		// A request on a matching session that arrives in the same tick as the last accepted one
		// is dropped without any reply. CLOSE is exempt so a close is never lost to the throttle.
		if (heldSession != null && heldSession.matches(pastureId, claimedRoot, managementSessionId)
				&& action != PastureNetwork.FacilityAction.CLOSE
				&& managementTick < heldSession.nextRequestAllowedTick) {
			return;
		}

		PastureTileEntity tile = resolveTile(world, pastureId, claimedRoot);
		String sessionRejection = validateManagementSession(player, tile, heldSession,
				managementSessionId, dimensionId, snapshotRevision, requestNonce, managementTick);
		// Every session-level rejection also discards the held session. The reply carries the
		// tile's revision, or the client's revision clamped to zero or more when no tile resolved.
		if (sessionRejection != null) {
			MANAGEMENT_SESSIONS.remove(player.func_110124_au());
			PastureNetwork.sendStandaloneActionResult(player, pastureId, managementSessionId,
					requestNonce, action, PastureNetwork.ActionResultStatus.REJECTED, 0L,
					sessionRejection, tile == null ? Math.max(0L, snapshotRevision)
							: tile.getManagementRevision(), true);
			return;
		}
		// Reaching here means validation passed. The nonce is recorded before the action runs, so
		// a rejected action below still uses it up.
		heldSession.lastRequestNonce = requestNonce;
		// At most one accepted request per tick for this session.
		heldSession.nextRequestAllowedTick = managementTick + 1L;
		// CLOSE is acknowledged before the access refresh, the recovery check and the
		// authorization check, so a player can always leave.
		if (action == PastureNetwork.FacilityAction.CLOSE) {
			MANAGEMENT_SESSIONS.remove(player.func_110124_au());
			PastureNetwork.sendStandaloneActionResult(player, pastureId,
					managementSessionId, requestNonce, action,
					PastureNetwork.ActionResultStatus.SUCCESS, 0L, "",
					tile.getManagementRevision(), true);
			return;
		}

		MiningFacilityVillageAccess.refreshAuthoritative(player);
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
		try {
			// From here on, rejections keep the management session open and reply with a full
			// snapshot. Earlier rejections close it.
			validatedArgument = PastureWireValidation.requireActionArgument(action, actionArgument);
		} catch (IllegalArgumentException exception) {
			PastureNetwork.sendActionResult(player, buildSnapshot(player, tile, heldSession),
					pastureId, managementSessionId, requestNonce, action,
					PastureNetwork.ActionResultStatus.REJECTED, 0L,
					"That pasture action argument is invalid.",
					tile.getManagementRevision(), false);
			return;
		}

		// Administrator actions are judged by the village assignment permission alone. Every other
		// action requires ownership of this pasture.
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

		// The generation is captured before the action so that a livestock change made by it
		// triggers reconciliation below.
		long beforeGeneration = tile.state().getLivestockGeneration();
		ActionOutcome outcome = performAction(player, tile, action, validatedArgument);
		if (outcome.mutated) {
			// Every successful mutation advances the management revision.
			tile.advanceManagementRevision();
			// Interaction sessions opened against the old state are invalidated by any mutation.
			tile.invalidateInteractionSessions();
			tile.markStateChanged(true);
			if (tile.state().getLivestockGeneration() != beforeGeneration
					|| tile.isLivestockReconciliationDue(managementTick)) {
				reconcileLivestock(world, tile);
			}
			// Persist before acknowledging so the index is not left at an older revision.
			persistIndexSnapshot(world, tile);
		}
		// The session revision follows the tile even for no-op and rejected outcomes, so the next
		// request is checked against the current revision.
		heldSession.snapshotRevision = tile.getManagementRevision();
		CompoundNBT snapshot = buildSnapshot(player, tile, heldSession);
		PastureNetwork.sendActionResult(player, snapshot, pastureId, managementSessionId, requestNonce,
				action, outcome.status, outcome.acceptedAmount, outcome.message,
				tile.getManagementRevision(), false);
		// Recording what was just sent lets the periodic snapshot in tickServer skip an unchanged
		// pasture.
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
		// Only the world for World.field_234918_g_ is processed. Tiles are resolved there, and a
		// management session also requires the player to be in that dimension.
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
		// The keys are copied because removeInteractionSession changes SESSIONS while the loop
		// runs. Iterating the live key set would fail.
		List<UUID> sessionIds = new ArrayList<>(SESSIONS.keySet());
		for (UUID playerId : sessionIds) {
			InteractionSession session = SESSIONS.get(playerId);
			ServerPlayerEntity player = server.func_184103_al().func_177451_a(playerId);
			if (session == null) {
				continue;
			}
			PastureTileEntity tile = resolveTile(world, session.pastureId, session.root);
			if (player == null || !validateInteractionRelationForTick(player, tile, session, now)) {
				removeInteractionSession(playerId);
				if (player != null) {
					sendInactiveSession(player, session.pastureId, session.sequence,
							"The pasture interaction expired.");
				}
				continue;
			}
			if (session.mode == InteractionMode.HOSTILE) {
				PastureRaidState raid = tile.state().getRaidState();
				// A hostile session ends once its own village has captured the pasture, which
				// shows as the VULNERABLE phase with this village capturing.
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
			// After 40 ticks an administrator interaction tries to become a capture. An empty
			// denial means the transition was accepted and the session stays open.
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
			// A friendly interaction collects after 40 ticks and always ends then. The revision is
			// advanced and persisted only if at least one item was accepted.
			if (session.mode == InteractionMode.FRIENDLY
					&& now - session.startTick >= 40L) {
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
			// The session stays valid up to and including expiresAtTick. Ownership or the
			// assignment permission is rechecked every tick, even between the physical checks.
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
			// The validation tick moves only when the physical check actually ran, which keeps the
			// 10-tick spacing.
			if (validatePhysical) {
				session.lastValidatedTick = now;
			}
			// Snapshots go out only on 20-tick boundaries, and then only when the performance
			// policy reports a change or a due refresh.
			if (now % 20L == 0L && PasturePerformancePolicy.shouldSendManagementSnapshot(now,
					tile.state().getRevision(), session.lastSentDomainRevision,
					session.lastSnapshotSentTick)) {
				// Failed recovery closes the session rather than sending a snapshot of
				// unreconciled state.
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
		// Every online player gets a queued-loot delivery attempt on the same 20-tick boundary.
		if (now % 20L == 0L) {
			for (ServerPlayerEntity player : server.func_184103_al().func_181057_v()) {
				deliverPendingQueuedLoot(player);
			}
		}
		}
	}

	public static void cancelPlayer(ServerPlayerEntity player) {
		if (player == null) {
			return;
		}
		UUID playerId = player.func_110124_au();
		// The interaction session is removed before the inactive notice is sent. Every per-player
		// record is then dropped, so a returning player starts fresh.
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
	 * Static state lives as long as the class does, so every map, counter and audit cursor is
	 * reset here to its initial value.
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
		// Tag type 10 is a compound. Records missing from the source leave the target's existing
		// tag in place.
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
		// Pending loot indexed under the replacement's UUID is cleared so that it is rebuilt from
		// the replacement's own data.
		PENDING_LOOT_INDEX.clearRecipient(replacement.func_110124_au());
	}

	public static void deliverQueuedLoot(ServerPlayerEntity player) {
		deliverQueuedLoot(player, true, null, true);
	}

	/**
	 * Players without queued loot are skipped before the full delivery path runs, which keeps the
	 * 20-tick sweep over all online players cheap.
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

}
