package net.mcreator.iceeramen.systems.villagemissions;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.UUID;
import net.mcreator.iceeramen.systems.fishing.FishingMissionRewardService;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.server.ServerWorld;

public final class VillageMissionEngine {
	private static String itemProgressText(ServerPlayerEntity player, VillageMissionDefinition.Objective obj) {
		StringBuilder text = new StringBuilder();
		for (VillageMissionDefinition.ItemRequirement requirement : obj.requirements) {
			Item item = resolveExactItem(requirement.itemId);
			if (text.length() > 0) {
				text.append(" | ");
			}
			text.append(item == null ? requirement.itemId.toString() : boundedDisplayName(new ItemStack(item).func_200301_q().getString())).append(' ')
					.append(item == null ? 0 : countAllowedItem(player, item)).append('/').append(requirement.amount);
		}
		// Capped at 512 characters, which may cut a name mid-way.
		return text.length() <= 512 ? text.toString() : text.substring(0, 512);
	}

	private static String boundedDisplayName(String text) {
		// A null or blank name becomes "Unknown Item"; the result is capped at 96 characters.
		String value = text == null || text.trim().isEmpty() ? "Unknown Item" : text.trim();
		return value.length() <= 96 ? value : value.substring(0, 96);
	}

	/**
	 * Lists only short items; needing 5 and owning 2 prints "3 <name> (2/5)".
	 */
	private static String shortageMessage(VillageMissionDefinition.Objective objective, Map<String, Integer> available) {
		StringBuilder message = new StringBuilder("Missing ");
		boolean first = true;
		for (VillageMissionDefinition.ItemRequirement requirement : objective.requirements) {
			int owned = available.containsKey(requirement.itemId.toString()) ? available.get(requirement.itemId.toString()) : 0;
			if (owned >= requirement.amount) {
				continue;
			}
			if (!first) {
				message.append(", ");
			}
			Item item = resolveExactItem(requirement.itemId);
			message.append(requirement.amount - owned).append(' ').append(item == null ? requirement.itemId.toString() : boundedDisplayName(new ItemStack(item).func_200301_q().getString())).append(" (").append(owned).append('/').append(requirement.amount).append(')');
			first = false;
		}
		// No requirement was short, so every count is reported instead.
		if (first) {
			StringBuilder counts = new StringBuilder("Your inventory changed before commit: ");
			boolean firstCount = true;
			for (VillageMissionDefinition.ItemRequirement requirement : objective.requirements) {
				if (!firstCount) {
					counts.append(", ");
				}
				int owned = available.containsKey(requirement.itemId.toString()) ? available.get(requirement.itemId.toString()) : 0;
				Item item = resolveExactItem(requirement.itemId);
				counts.append(item == null ? requirement.itemId.toString() : boundedDisplayName(new ItemStack(item).func_200301_q().getString())).append(' ').append(owned).append('/').append(requirement.amount);
				firstCount = false;
			}
			return counts.append(". No items were removed.").toString();
		}
		return message.append(". No items were removed.").toString();
	}

	/**
	 * Check order decides which reason appears when several fail.
	 */
	private static String turnInAvailabilityReason(boolean current, boolean allItems, boolean boardAvailable,
			boolean containerClear, boolean settling, VillageMissionTypes.VillageId village) {
		if (!current) {
			return "Accept this procurement contract before turning in items.";
		}
		if (settling) {
			return "The prior item debit is settling; reconnect before trying again.";
		}
		if (!allItems) {
			return "Gather every listed item before turning them in.";
		}
		if (!containerClear) {
			return "Close the open container before turning in items.";
		}
		if (!boardAvailable) {
			return "Join " + village.displayName() + " to turn in these items.";
		}
		return "Ready to turn in; confirmation permanently consumes the listed items.";
	}

	/**
	 * One key=value per line, with requirements in list order, so reordering requirements changes
	 * the digest and the receipt.
	 */
	private static String requirementDigest(VillageMissionInstance instance, VillageMissionDefinition.Objective objective, UUID ownerId) {
		StringBuilder canonical = new StringBuilder();
		canonical.append("definition=").append(instance.definition.id).append('\n');
		canonical.append("revision=").append(instance.definition.revision).append('\n');
		canonical.append("objective=").append(objective.id).append('\n');
		canonical.append("index=").append(instance.objectiveIndex).append('\n');
		canonical.append("owner=").append(ownerId).append('\n');
		for (VillageMissionDefinition.ItemRequirement requirement : objective.requirements) {
			canonical.append(requirement.itemId).append('=').append(requirement.amount).append('\n');
		}
		return sha256(canonical.toString());
	}

	/**
	 * The instance id is included, so two instances of the same definition and objective get
	 * different receipts.
	 */
	private static String turnInReceipt(VillageMissionInstance instance, VillageMissionDefinition.Objective objective, UUID ownerId, String requirementDigest) {
		return sha256("turn-in\n" + instance.instanceId + "\n" + ownerId + "\n" + instance.definition.id
				+ "\n" + instance.definition.revision + "\n" + instance.objectiveIndex + "\n" + objective.id + "\n" + requirementDigest);
	}

	private static String sha256(String value) {
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
			StringBuilder text = new StringBuilder(hash.length * 2);
			for (byte current : hash) {
				// Each byte becomes two lowercase hex digits, so the 32-byte hash yields 64
				// characters.
				text.append(String.format("%02x", current & 0xff));
			}
			return text.toString();
		} catch (NoSuchAlgorithmException exception) {
			throw new IllegalStateException("SHA-256 is required for procurement receipts.", exception);
		}
	}

	/**
	 * The marker is keyed by receipt and stores every field that playerDebitMarkerMatches later
	 * compares, plus a copy of the debit.
	 */
	private static void putPlayerDebitMarker(ServerPlayerEntity player, VillageMissionInstance instance,
			VillageMissionDefinition.Objective objective, String receipt, String requirementDigest,
			long requestId, CompoundNBT debit, long now) {
		CompoundNBT markers = player.getPersistentData().func_74775_l("village_mission_turn_in_debits");
		CompoundNBT marker = new CompoundNBT();
		marker.func_74768_a("Format", 1);
		marker.func_74778_a("State", "DEBITED");
		marker.func_74778_a("Receipt", receipt);
		marker.func_186854_a("Instance", instance.instanceId);
		marker.func_186854_a("Owner", player.func_110124_au());
		marker.func_74778_a("Definition", instance.definition.id.toString());
		marker.func_74768_a("DefinitionRevision", instance.definition.revision);
		marker.func_74778_a("Objective", objective.id);
		marker.func_74768_a("ObjectiveIndex", instance.objectiveIndex);
		marker.func_74778_a("RequirementDigest", requirementDigest);
		marker.func_74772_a("RequestId", requestId);
		marker.func_74772_a("DebitedAt", now);
		marker.func_218657_a("Debit", debit.func_74737_b());
		markers.func_218657_a(receipt, marker);
		player.getPersistentData().func_218657_a("village_mission_turn_in_debits", markers);
		player.field_71071_by.func_70296_d();
	}

	private static void removePlayerDebitMarker(ServerPlayerEntity player, String receipt) {
		CompoundNBT markers = player.getPersistentData().func_74775_l("village_mission_turn_in_debits");
		markers.func_82580_o(receipt);
		player.getPersistentData().func_218657_a("village_mission_turn_in_debits", markers);
	}

	private static boolean hasPlayerDebitMarker(ServerPlayerEntity player, String receipt) {
		return player != null && receipt != null
				&& player.getPersistentData().func_74775_l("village_mission_turn_in_debits").func_150297_b(receipt, 10);
	}

	/**
	 * Returns a copy, or an empty compound when no entry exists; callers test isEmpty.
	 */
	private static CompoundNBT playerDebitMarker(ServerPlayerEntity player, String receipt) {
		CompoundNBT markers = player.getPersistentData().func_74775_l("village_mission_turn_in_debits");
		return markers.func_150297_b(receipt, 10) ? markers.func_74775_l(receipt).func_74737_b() : new CompoundNBT();
	}

	/**
	 * Every identity field must equal the current value, and RequestId and DebitedAt must be
	 * positive. Debit counts must match the requirements exactly; a requirement of 3 against a
	 * debited 4 fails. Parse errors yield false instead of throwing.
	 */
	private static boolean playerDebitMarkerMatches(ServerPlayerEntity player, VillageMissionInstance instance,
			VillageMissionDefinition.Objective objective, String receipt, String requirementDigest) {
		CompoundNBT marker = playerDebitMarker(player, receipt);
		if (marker.func_74762_e("Format") != 1 || !"DEBITED".equals(marker.func_74779_i("State"))
				|| !receipt.equals(marker.func_74779_i("Receipt"))
				|| !marker.func_186855_b("Instance") || !instance.instanceId.equals(marker.func_186857_a("Instance"))
				|| !marker.func_186855_b("Owner") || !player.func_110124_au().equals(marker.func_186857_a("Owner"))
				|| !instance.definition.id.toString().equals(marker.func_74779_i("Definition"))
				|| instance.definition.revision != marker.func_74762_e("DefinitionRevision")
				|| !objective.id.equals(marker.func_74779_i("Objective"))
				|| instance.objectiveIndex != marker.func_74762_e("ObjectiveIndex")
				|| !requirementDigest.equals(marker.func_74779_i("RequirementDigest"))
				|| marker.func_74763_f("RequestId") <= 0L || marker.func_74763_f("DebitedAt") <= 0L
				|| !marker.func_150297_b("Debit", 10)) {
			return false;
		}
		try {
			VillageMissionItemTurnIn.CommittedDebit debit = VillageMissionItemTurnIn.CommittedDebit
					.fromNbt(marker.func_74775_l("Debit"));
			// Equal sizes plus a hit for every requirement mean the debit holds no extra items.
			if (!instance.instanceId.equals(debit.getTransactionId()) || !player.func_110124_au().equals(debit.getPlayerId())
					|| debit.getItemCounts().size() != objective.requirements.size()) {
				return false;
			}
			for (VillageMissionDefinition.ItemRequirement requirement : objective.requirements) {
				Integer count = debit.getItemCounts().get(requirement.itemId.toString());
				if (count == null || count.intValue() != requirement.amount) {
					return false;
				}
			}
			return true;
		} catch (RuntimeException exception) {
			return false;
		}
	}

	/**
	 * Drives one turn-in toward a final state from whatever was saved. It returns true only after
	 * the mission is resolved as a success or cancelled. Every false return leaves items and
	 * rewards untouched, so the call can simply be repeated, for example on reconnect.
	 */
	private static boolean reconcileProcurementTurnIn(ServerPlayerEntity player, VillageMissionSavedData data,
			boolean notifyPlayer) {
		if (player == null || data == null || !(player.field_70170_p instanceof ServerWorld)) {
			return false;
		}
		if (!VillageMissionTurnInPersistence.synchronizeJournal(player.func_184102_h(), data)) {
			if (notifyPlayer) {
				message(player, "The village-office transaction journal could not be verified; no items or rewards were changed.");
			}
			return false;
		}
		VillageMissionInstance instance = data.getNormalActive(player.func_110124_au());
		if (instance == null || instance.isTerminal()) {
			return false;
		}
		VillageMissionDefinition.Objective objective = instance.currentObjective();
		if (objective == null || objective.type != VillageMissionTypes.ObjectiveType.TURN_IN_ITEMS) {
			return false;
		}
		// Digest and receipt are rebuilt from the live instance. A changed revision, objective,
		// index or requirement list gives a new receipt, and a marker saved under the old one is
		// no longer found.
		String requirementDigest = requirementDigest(instance, objective, player.func_110124_au());
		String receipt = turnInReceipt(instance, objective, player.func_110124_au(), requirementDigest);
		boolean markerPresent = hasPlayerDebitMarker(player, receipt);
		boolean markerValid = markerPresent && playerDebitMarkerMatches(player, instance, objective, receipt, requirementDigest);
		// A marker that fails validation in memory is checked against the on-disk copy first.
		// Unavailable or mismatched disk state only delays; any other state cancels the mission.
		if (markerPresent && !markerValid) {
			VillageMissionTurnInPersistence.MarkerState diskState = VillageMissionTurnInPersistence.readPlayerMarker(
					player.func_184102_h(), player.func_110124_au(), "village_mission_turn_in_debits", receipt,
					playerDebitMarker(player, receipt));
			if (diskState == VillageMissionTurnInPersistence.MarkerState.UNAVAILABLE
					|| diskState == VillageMissionTurnInPersistence.MarkerState.MISMATCH) {
				if (notifyPlayer) {
					message(player, "The saved item debit needs a reconnect before it can be verified; no further items were removed.");
				}
				return false;
			}
			return cancelUnverifiableProcurement(player, data, instance, receipt,
					"Procurement mission cancelled because its saved item debit was invalid. No additional items were removed.");
		}
		// Steps run in a fixed order: durable player marker, world settlement, instance prepare,
		// commit, progress, world save, resolve. Each step is skipped when already done, so a
		// rerun after an interruption resumes where it stopped.
		if (markerValid) {
			CompoundNBT marker = playerDebitMarker(player, receipt);
			if (VillageMissionTurnInPersistence.savePlayerMarker(player, "village_mission_turn_in_debits", receipt,
					marker) != VillageMissionTurnInPersistence.MarkerState.MATCH) {
				if (notifyPlayer) {
					message(player, "The saved item debit is awaiting durable player-data verification.");
				}
				return false;
			}
			// Floors the time at 1, so a stored 0 becomes 1.
			long preparedAt = Math.max(1L, marker.func_74763_f("DebitedAt"));
			long requestId = marker.func_74763_f("RequestId");
			// Rebuild the world-side settlement from the saved player debit.
			if (!data.prepareTurnInSettlement(receipt, instance, player.func_110124_au(), objective.id,
					instance.objectiveIndex, requirementDigest, requestId, preparedAt)) {
				return cancelUnverifiableProcurement(player, data, instance, receipt,
						"Procurement mission cancelled because its village-office receipt conflicted with the saved debit.");
			}
			if (!instance.hasPreparedTurnIn()) {
				instance.prepareTurnIn(receipt, objective.id, instance.objectiveIndex, player.func_110124_au(),
						instance.definition.revision, requirementDigest, requestId, preparedAt);
			}
			if (!instance.matchesTurnIn(receipt, objective.id, instance.objectiveIndex, player.func_110124_au(),
					instance.definition.revision, requirementDigest)) {
				return cancelUnverifiableProcurement(player, data, instance, receipt,
						"Procurement mission cancelled because its accepted turn-in receipt was invalid.");
			}
			CompoundNBT debit = marker.func_74775_l("Debit");
			long committedAt = System.currentTimeMillis();
			// A failed commit returns false without cancelling, so the next call retries it.
			if (!data.isTurnInCommitted(receipt)
					&& !data.commitTurnInSettlement(receipt, debit, committedAt)) {
				return false;
			}
			if (!instance.hasCommittedTurnIn()) {
				instance.commitTurnIn(committedAt);
			}
			VillageMissionInstance.Participant participant = instance.participants.get(player.func_110124_au());
			if (participant == null) {
				return false;
			}
			// Raises a count at or below 0 to 1; a higher count is kept.
			if (participant.meaningfulActions <= 0) {
				participant.meaningfulActions = 1;
			}
			instance.objectiveProgress = objective.target;
			lockProcurementPlayerXpReward(player, data, instance, VillageMissionTypes.Outcome.SUCCESS);
			// The mission resolves only after the world settlement is saved as COMMITTED. If that
			// save fails, the debit marker stays and the next call resumes here.
			if (!VillageMissionTurnInPersistence.saveWorldSettlement(player.func_184102_h(), data, instance, receipt,
					"COMMITTED")) {
				if (notifyPlayer) {
					message(player, "The saved item debit is awaiting village-office reconciliation.");
				}
				return false;
			}
			resolve(instance, data, player.func_184102_h(), VillageMissionTypes.Outcome.SUCCESS);
			finalizeProcurementSettlement(player, data, instance, receipt);
			return true;
		}

		// Nothing is prepared, no settlement exists and no journal recovery is possible, so no
		// turn-in is in flight.
		if (!instance.hasPreparedTurnIn() && data.turnInSettlement(receipt).isEmpty()
				&& !VillageMissionTurnInPersistence.hasPotentialJournalRecovery(player.func_184102_h(), receipt)) {
			return false;
		}
		VillageMissionTurnInPersistence.MarkerState diskState = VillageMissionTurnInPersistence.readPlayerMarker(
				player.func_184102_h(), player.func_110124_au(), "village_mission_turn_in_debits", receipt, null);
		if (diskState == VillageMissionTurnInPersistence.MarkerState.UNAVAILABLE
				|| diskState == VillageMissionTurnInPersistence.MarkerState.MISMATCH) {
			if (notifyPlayer) {
				message(player, diskState == VillageMissionTurnInPersistence.MarkerState.MISMATCH
						? "A durable item debit exists but must be reloaded before settlement. Reconnect before trying again."
						: "The village office could not verify player data yet; no further items were removed.");
			}
			return false;
		}
		if (instance.hasCommittedTurnIn() || data.isTurnInCommitted(receipt)) {
			return cancelUnverifiableProcurement(player, data, instance, receipt,
					"Procurement mission cancelled because no durable player debit survived. No reward was granted.");
		}
		// The turn-in was prepared but never committed and has no durable debit. The prepared
		// state is dropped on both the world and the instance side.
		if (instance.hasPreparedTurnIn()) {
			data.abandonPreparedTurnInSettlement(instance.getTurnInReceipt());
			instance.abandonPreparedTurnIn();
			VillageMissionTurnInPersistence.saveWorldWithoutSettlement(player.func_184102_h(), data, instance, receipt);
			if (notifyPlayer) {
				player.func_146105_b(new StringTextComponent("The interrupted turn-in was rolled back. No items were removed."), false);
			}
		}
		return false;
	}

	private static void reconcileTerminalProcurementSettlements(ServerPlayerEntity player, VillageMissionSavedData data) {
		if (player == null || data == null || player.func_184102_h() == null) {
			return;
		}
		if (!VillageMissionTurnInPersistence.synchronizeJournal(player.func_184102_h(), data)) {
			return;
		}
		for (VillageMissionInstance instance : data.committedTerminalTurnIns(player.func_110124_au())) {
			reconcileTerminalProcurementSettlement(player, data, instance);
		}
	}

	static void pollTerminalProcurementCheckpoints(ServerWorld world, VillageMissionSavedData data) {
		if (world == null || data == null || world.func_73046_m() == null) {
			return;
		}
		// Iterates a snapshot, so completing a checkpoint inside the loop does not disturb
		// iteration. Checkpoints whose owner or instance fails these checks are completed without
		// settling.
		for (VillageMissionSavedData.PendingTurnInCheckpoint pending : data.pendingTurnInCheckpointSnapshot()) {
			ServerPlayerEntity player = world.func_73046_m().func_184103_al().func_177451_a(pending.ownerId);
			VillageMissionInstance instance = data.getInstance(pending.instanceId);
			if (player == null || player.field_70128_L || !player.func_70089_S() || player.func_175149_v()
					|| instance == null || !pending.ownerId.equals(instance.getTurnInOwnerId())) {
				data.completePendingTurnInCheckpoint(pending.receipt);
				continue;
			}
			reconcileTerminalProcurementSettlement(player, data, instance);
		}
	}

	/**
	 * Finishes a mission that is already terminal, using the turn-in index and id recorded on the
	 * instance rather than its current objective.
	 */
	private static void reconcileTerminalProcurementSettlement(ServerPlayerEntity player,
			VillageMissionSavedData data, VillageMissionInstance instance) {
		int objectiveIndex = instance.getTurnInObjectiveIndex();
		if (objectiveIndex < 0 || objectiveIndex >= instance.definition.objectives.size()) {
			return;
		}
		VillageMissionDefinition.Objective objective = instance.definition.objectives.get(objectiveIndex);
		if (objective == null || objective.type != VillageMissionTypes.ObjectiveType.TURN_IN_ITEMS || !objective.id.equals(instance.getTurnInObjectiveId())) {
			return;
		}
		String receipt = instance.getTurnInReceipt();
		CompoundNBT marker = playerDebitMarker(player, receipt);
		// A present marker is finalized only when it validates and player state is durable or
		// rewards could be re-granted. Otherwise it waits for a later pass.
		if (!marker.isEmpty()) {
			if (playerDebitMarkerMatches(player, instance, objective, receipt, instance.getTurnInRequirementDigest())
					&& (data.isTurnInPlayerStateDurable(receipt, instance)
						|| recoverTerminalProcurementPlayerRewards(player, data, instance))) {
				finalizeProcurementSettlement(player, data, instance, receipt);
			}
			return;
		}
		// With no marker in memory, work continues only when the world reports durable player
		// state and disk confirms ABSENT. The terminal world is saved before the settlement record
		// is dropped and acknowledged.
		if (!data.isTurnInPlayerStateDurable(receipt, instance)
				|| VillageMissionTurnInPersistence.readPlayerMarker(player.func_184102_h(), player.func_110124_au(),
						"village_mission_turn_in_debits", receipt, null) != VillageMissionTurnInPersistence.MarkerState.ABSENT) {
			return;
		}
		if (!VillageMissionTurnInPersistence.saveTerminalWorld(player.func_184102_h(), data, instance, receipt)) {
			return;
		}
		if (VillageMissionTurnInPersistence.saveTerminalWorldWithoutSettlement(player.func_184102_h(), data, instance,
				receipt) && data.acknowledgeCommittedTurnInSettlement(receipt, instance)) {
			VillageMissionTurnInPersistence.completeTerminalWorld(data, receipt);
		}
	}

	/**
	 * Negative stored values are floored at 0; for example, a finalRyoReward of -5 is granted as
	 * 0. A RuntimeException returns false and leaves rewarded unset.
	 */
	private static boolean recoverTerminalProcurementPlayerRewards(ServerPlayerEntity player,
			VillageMissionSavedData data, VillageMissionInstance instance) {
		VillageMissionInstance.Participant participant = instance == null || player == null ? null
				: instance.participants.get(player.func_110124_au());
		if (participant == null) {
			return false;
		}
		try {
			FishingMissionRewardService.reconcilePending(player, data);
			grantPersonalReward(player, data, instance, participant, VillageMissionTypes.Outcome.SUCCESS,
					Math.max(0, participant.ryoPriorRepeats),
					Math.max(0L, participant.finalRyoReward), false);
			participant.rewarded = true;
			return true;
		} catch (RuntimeException ignored) {
			return false;
		}
	}

	/**
	 * Refuses once the turn-in is committed. The marker is removed in memory first, then the
	 * removal is saved; if disk does not confirm ABSENT, the in-memory marker is put back. If the
	 * world save then fails, the marker is restored and saved again so player and world data stay
	 * paired. Settlement is discarded and the mission cancelled only after both saves succeed.
	 */
	private static boolean cancelUnverifiableProcurement(ServerPlayerEntity player, VillageMissionSavedData data,
			VillageMissionInstance instance, String receipt, String reason) {
		if (player == null || data == null || instance == null
				|| instance.hasCommittedTurnIn() || data.isTurnInCommitted(receipt)) {
			return false;
		}
		CompoundNBT marker = playerDebitMarker(player, receipt);
		removePlayerDebitMarker(player, receipt);
		VillageMissionTurnInPersistence.MarkerState removal = VillageMissionTurnInPersistence.savePlayerMarker(player,
				"village_mission_turn_in_debits", receipt, null);
		if (removal != VillageMissionTurnInPersistence.MarkerState.ABSENT) {
			// Put the marker back in memory when its removal was not saved.
			if (!marker.isEmpty()) {
				CompoundNBT markers = player.getPersistentData().func_74775_l("village_mission_turn_in_debits");
				markers.func_218657_a(receipt, marker);
				player.getPersistentData().func_218657_a("village_mission_turn_in_debits", markers);
			}
			return false;
		}
		if (!VillageMissionTurnInPersistence.saveWorldWithoutSettlement(player.func_184102_h(), data, instance, receipt)) {
			if (!marker.isEmpty()) {
				CompoundNBT markers = player.getPersistentData().func_74775_l("village_mission_turn_in_debits");
				markers.func_218657_a(receipt, marker);
				player.getPersistentData().func_218657_a("village_mission_turn_in_debits", markers);
				VillageMissionTurnInPersistence.savePlayerMarker(player, "village_mission_turn_in_debits", receipt, marker);
			}
			return false;
		}
		data.discardTurnInSettlement(receipt);
		if (instance.hasPreparedTurnIn()) {
			instance.discardUnverifiableTurnIn();
		}
		cancelInstance(instance, data, player.func_184102_h());
		if (reason != null && !reason.isEmpty()) {
			player.func_146105_b(new StringTextComponent(reason), false);
		}
		return true;
	}

}
