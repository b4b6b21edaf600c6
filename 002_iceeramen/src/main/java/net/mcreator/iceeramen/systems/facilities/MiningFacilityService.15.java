package net.mcreator.iceeramen.systems.facilities;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;
import net.mcreator.iceeramen.systems.diagnostics.IceeServerDiagnostics;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.server.ServerWorld;

/**
 * Tracks operational alerts for mining facilities and sends snapshots and action results to players.
 */
public final class MiningFacilityService {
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

	private static final Map<UUID, OperationalAlertState> OPERATIONAL_ALERTS = new HashMap<>();

	private static final class OperationalAlertState {
		private MiningFacilityOperationalStatus status;
		private boolean low;
		private boolean awaitingResume;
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
				&& funded <= 12000L;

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

}
