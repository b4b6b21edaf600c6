/*
 * Builds player-facing text for item procurement missions and runs a crash-tolerant item turn-in
 * settlement. A debit marker is stored in the player's persistent NBT under a receipt, which is a
 * SHA-256 hash of the mission identity and its requirements; a matching settlement record is kept
 * in VillageMissionSavedData. reconcileProcurementTurnIn recomputes the receipt and compares the
 * in-memory marker with the saved copy reported by VillageMissionTurnInPersistence. From there it
 * either prepares, commits, saves and resolves the turn-in, waits for a later retry, rolls back,
 * or cancels through cancelUnverifiableProcurement. finalizeProcurementSettlement then clears the
 * marker once the terminal world state is saved. The remaining helpers pick online participants
 * and list the villages still in play.
 */
package net.mcreator.iceeramen.systems.villagemissions;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.common.util.Constants;

public final class VillageMissionEngine {
	/**
	 * Joins one "name owned/amount" entry per requirement with " | ", e.g. "Bread 3/5 | Apple
	 * 0/2". An item id that does not resolve is shown raw with an owned count of 0.
	 */
	private static String itemProgressText(ServerPlayerEntity player, VillageMissionDefinition.Objective objective) {
		StringBuilder text = new StringBuilder();
		for (VillageMissionDefinition.ItemRequirement requirement : objective.requirements) {
			Item item = resolveExactItem(requirement.itemId);
			if (text.length() > 0) text.append(" | ");
			// The name comes from a fresh one-item stack and is capped by boundedDisplayName, so a
			// single long name cannot use up the whole text budget.
			text.append(item == null ? requirement.itemId.toString() : boundedDisplayName(new ItemStack(item).func_200301_q().getString()));
			text.append(' ').append(item == null ? 0 : countAllowedItem(player, item))
					.append('/').append(requirement.amount);
		}
		// The cut at 512 characters can fall in the middle of an entry; callers get a prefix, not
		// whole entries.
		return text.length() <= 512 ? text.toString() : text.substring(0, 512);
	}

	/**
	 * Null or blank names become "Unknown Item"; other names are trimmed and then cut to at most
	 * 96 characters.
	 */
	private static String boundedDisplayName(String text) {
		String value = text == null || text.trim().isEmpty() ? "Unknown Item" : text.trim();
		return value.length() <= 96 ? value : value.substring(0, 96);
	}

	/**
	 * The available map is keyed by the item id string, and an absent key counts as 0 owned. Each
	 * short requirement is listed as "deficit name (owned/amount)": needing 5 while owning 2 gives
	 * "Missing 3 Bread (2/5)".
	 */
	private static String shortageMessage(VillageMissionDefinition.Objective objective, Map<String, Integer> available) {
		StringBuilder message = new StringBuilder("Missing ");
		boolean first = true;
		for (VillageMissionDefinition.ItemRequirement requirement : objective.requirements) {
			int owned = available.containsKey(requirement.itemId.toString()) ? available.get(requirement.itemId.toString()) : 0;
			// Requirements already met are left out, so the message names only what is lacking.
			if (owned >= requirement.amount) continue;
			if (!first) message.append(", ");
			Item item = resolveExactItem(requirement.itemId);
			message.append(requirement.amount - owned).append(' ')
					.append(item == null ? requirement.itemId.toString() : boundedDisplayName(new ItemStack(item).func_200301_q().getString()))
					.append(" (").append(owned).append('/').append(requirement.amount).append(')');
			first = false;
		}
		// first is still true only when no requirement was short, meaning the snapshot covered
		// every item. The refusal must then come from an inventory change, so every count is
		// reported instead of a shortage.
		if (first) {
			StringBuilder counts = new StringBuilder("Your inventory changed before commit: ");
			boolean firstCount = true;
			for (VillageMissionDefinition.ItemRequirement requirement : objective.requirements) {
				if (!firstCount) counts.append(", ");
				int owned = available.containsKey(requirement.itemId.toString())
						? available.get(requirement.itemId.toString()) : 0;
				Item item = resolveExactItem(requirement.itemId);
				counts.append(item == null ? requirement.itemId.toString()
						: boundedDisplayName(new ItemStack(item).func_200301_q().getString()));
				counts.append(' ').append(owned).append('/').append(requirement.amount);
				firstCount = false;
			}
			return counts.append(". No items were removed.").toString();
		}
		return message.append(". No items were removed.").toString();
	}

	/**
	 * The checks run in a fixed priority and the first failing one wins. A contract that is
	 * settling and also lacks items reports the settling text. Only when all checks pass is the
	 * ready text returned.
	 */
	private static String turnInAvailabilityReason(boolean current, boolean allItems, boolean coordinatorBound,
			boolean containerClear, boolean settling, VillageMissionTypes.VillageId village) {
		if (!current) return "Accept this procurement contract before turning in items.";
		if (settling) return "The prior item debit is settling; reconnect before trying again.";
		if (!allItems) return "Gather every listed item before returning to the coordinator.";
		if (!containerClear) return "Close the open container before turning in items.";
		if (!coordinatorBound) return "Stand beside the " + village.displayName() + " Mission Coordinator and reopen the mission desk.";
		return "Ready to turn in; confirmation permanently consumes the listed items.";
	}

	/**
	 * The canonical text puts one field per line, followed by each requirement as "id=amount" in
	 * list order. Changing any field, amount or the order of requirements yields a different
	 * digest, so a marker written for one requirement set never matches another.
	 */
	private static String requirementDigest(VillageMissionInstance instance, VillageMissionDefinition.Objective objective,
			UUID ownerId) {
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
	 * The receipt hashes the instance id together with the same identity fields and the
	 * requirement digest. It is unique per instance, objective step and owner, and it serves as
	 * the NBT key for the marker and the settlement.
	 */
	private static String turnInReceipt(VillageMissionInstance instance, VillageMissionDefinition.Objective objective,
			UUID ownerId, String requirementDigest) {
		return sha256("turn-in\n" + instance.instanceId + "\n" + ownerId + "\n"
				+ instance.definition.id + "\n" + instance.definition.revision + "\n"
				+ instance.objectiveIndex + "\n" + objective.id + "\n" + requirementDigest);
	}

	/**
	 * Produces 64 lowercase hex characters.
	 */
	private static String sha256(String value) {
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
			StringBuilder text = new StringBuilder(hash.length * 2);
			// Masking with 0xff gives a value from 0 to 255, so every byte yields exactly two hex
			// digits and negative bytes cannot widen.
			for (byte current : hash) text.append(String.format("%02x", current & 0xff));
			return text.toString();
		} catch (NoSuchAlgorithmException exception) {
			// SHA-256 is required on every Java platform, so this branch turns a checked exception
			// that should not occur into an unchecked failure.
			throw new IllegalStateException("SHA-256 is required for procurement receipts.", exception);
		}
	}

	/**
	 * Records that the items were debited, keyed by receipt under
	 * "village_mission_turn_in_debits". It stores every identity field that
	 * playerDebitMarkerMatches later compares, plus the committed debit itself. Format 1 and State
	 * DEBITED are the only values the matcher accepts.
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
		// Putting the markers compound back under the same key keeps the write in place even when
		// the lookup returned a compound not yet attached there.
		player.getPersistentData().func_218657_a("village_mission_turn_in_debits", markers);
		player.field_71071_by.func_70296_d();
	}

	/**
	 * Removes only the in-memory entry; callers persist the absence separately with
	 * savePlayerMarker.
	 */
	private static void removePlayerDebitMarker(ServerPlayerEntity player, String receipt) {
		CompoundNBT markers = player.getPersistentData().func_74775_l("village_mission_turn_in_debits");
		markers.func_82580_o(receipt);
		player.getPersistentData().func_218657_a("village_mission_turn_in_debits", markers);
	}

	/**
	 * Null player or receipt gives false instead of a lookup; the entry must be a compound to
	 * count as present.
	 */
	private static boolean hasPlayerDebitMarker(ServerPlayerEntity player, String receipt) {
		return player != null && receipt != null && player.getPersistentData()
				.func_74775_l("village_mission_turn_in_debits").func_150297_b(receipt, Constants.NBT.TAG_COMPOUND);
	}
	/**
	 * An absent marker comes back as an empty compound, which finalizeProcurementSettlement treats
	 * as "nothing to settle".
	 */
	private static CompoundNBT playerDebitMarker(ServerPlayerEntity player, String receipt) {
		CompoundNBT markers = player.getPersistentData().func_74775_l("village_mission_turn_in_debits");
		return markers.func_150297_b(receipt, Constants.NBT.TAG_COMPOUND)
				? markers.func_74775_l(receipt).func_74737_b() : new CompoundNBT();
	}

	/**
	 * Every stored field must equal what the current instance, objective and player produce, and
	 * RequestId and DebitedAt must be positive. The embedded debit is then parsed and checked for
	 * the same transaction and player ids and for exactly one count per requirement with the same
	 * amount. Two requirements sharing one item id leave fewer map entries than requirements, so
	 * they fail the size check.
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
				|| !marker.func_150297_b("Debit", Constants.NBT.TAG_COMPOUND)) return false;
		try {
			VillageMissionItemTurnIn.CommittedDebit debit =
					VillageMissionItemTurnIn.CommittedDebit.fromNbt(marker.func_74775_l("Debit"));
			if (!instance.instanceId.equals(debit.getTransactionId())
					|| !player.func_110124_au().equals(debit.getPlayerId())
					|| debit.getItemCounts().size() != objective.requirements.size()) return false;
			for (VillageMissionDefinition.ItemRequirement requirement : objective.requirements) {
				Integer count = debit.getItemCounts().get(requirement.itemId.toString());
				if (count == null || count.intValue() != requirement.amount) return false;
			}
			return true;
		} catch (RuntimeException exception) { return false; }
	}

	/**
	 * Returns true only when this call moved the mission to an outcome, either success or
	 * cancellation. It returns false when there was nothing to do or the state must wait for
	 * another attempt, for example after a reconnect.
	 */
	private static boolean reconcileProcurementTurnIn(ServerPlayerEntity player, VillageMissionSavedData data,
			boolean notifyPlayer) {
		if (player == null || data == null || !(player.field_70170_p instanceof ServerWorld)) return false;
		VillageMissionInstance instance = data.getNormalActive(player.func_110124_au());
		if (instance == null || instance.isTerminal()) return false;
		VillageMissionDefinition.Objective objective = instance.currentObjective();
		if (objective == null || objective.type != VillageMissionTypes.ObjectiveType.TURN_IN_ITEMS) return false;
		String requirementDigest = requirementDigest(instance, objective, player.func_110124_au());
		String receipt = turnInReceipt(instance, objective, player.func_110124_au(), requirementDigest);
		boolean markerPresent = hasPlayerDebitMarker(player, receipt);
		boolean markerValid = markerPresent && playerDebitMarkerMatches(player, instance, objective,
				receipt, requirementDigest);
		// The marker exists but is inconsistent. The saved player data is consulted: unless it
		// reports UNAVAILABLE or MISMATCH, the debit is judged unverifiable and the mission is
		// cancelled. Otherwise the player is told to reconnect, and nothing else changes.
		if (markerPresent && !markerValid) {
			VillageMissionTurnInPersistence.MarkerState diskState =
					VillageMissionTurnInPersistence.readPlayerMarker(
							player.func_184102_h(), player.func_110124_au(),
							"village_mission_turn_in_debits", receipt, playerDebitMarker(player, receipt));
			if (diskState != VillageMissionTurnInPersistence.MarkerState.UNAVAILABLE
					&& diskState != VillageMissionTurnInPersistence.MarkerState.MISMATCH) {
				cancelUnverifiableProcurement(player, data, instance, receipt,
						"Procurement mission cancelled because its saved item debit was invalid. No additional items were removed.");
				return true;
			}
			if (notifyPlayer) {
				message(player, "The saved item debit needs a reconnect before it can be verified; no further items were removed.");
			}
			return false;
		}
		// Steps run in order: persist the player marker, prepare the settlement in saved data,
		// prepare the instance, check it, commit both, then save the world. Each step is skipped
		// when already done, so a call after an interrupted earlier one resumes where that one
		// stopped.
		if (markerValid) {
			CompoundNBT marker = playerDebitMarker(player, receipt);
			if (VillageMissionTurnInPersistence.savePlayerMarker(player,
					"village_mission_turn_in_debits", receipt, marker)
					!= VillageMissionTurnInPersistence.MarkerState.MATCH) {
				if (notifyPlayer) message(player, "The saved item debit is awaiting durable player-data verification.");
				return false;
			}
			// The floor of 1 keeps the prepared time positive; the matcher already demands
			// DebitedAt above zero.
			long preparedAt = Math.max(1L, marker.func_74763_f("DebitedAt"));
			long requestId = marker.func_74763_f("RequestId");
			// A false result means the village-office record disagrees with this receipt, which is
			// treated as unverifiable instead of being retried.
			if (!data.prepareTurnInSettlement(receipt, instance, player.func_110124_au(),
					objective.id, instance.objectiveIndex, requirementDigest, requestId, preparedAt)) {
				cancelUnverifiableProcurement(player, data, instance, receipt,
						"Procurement mission cancelled because its village-office receipt conflicted with the saved debit.");
				return true;
			}
			if (!instance.hasPreparedTurnIn()) {
				instance.prepareTurnIn(receipt, objective.id, instance.objectiveIndex,
						player.func_110124_au(), instance.definition.revision, requirementDigest,
						requestId, preparedAt);
			}
			if (!instance.matchesTurnIn(receipt, objective.id, instance.objectiveIndex,
					player.func_110124_au(), instance.definition.revision, requirementDigest)) {
				cancelUnverifiableProcurement(player, data, instance, receipt,
						"Procurement mission cancelled because its accepted turn-in receipt was invalid.");
				return true;
			}
			CompoundNBT debit = marker.func_74775_l("Debit");
			long committedAt = System.currentTimeMillis();
			// A commit that fails leaves the prepared state in place and returns false, so a later
			// call can retry it.
			if (!data.isTurnInCommitted(receipt) && !data.commitTurnInSettlement(receipt, debit, committedAt)) {
				return false;
			}
			if (!instance.hasCommittedTurnIn()) instance.commitTurnIn(committedAt);
			VillageMissionInstance.Participant participant = instance.participants.get(player.func_110124_au());
			if (participant == null) return false;
			// The owner is credited with at least one meaningful action, and progress is set
			// straight to the objective target.
			if (participant.meaningfulActions <= 0) participant.meaningfulActions = 1;
			instance.objectiveProgress = objective.target;
			// Success is resolved only after the COMMITTED settlement is saved, so a reward cannot
			// precede a saved commit.
			if (!VillageMissionTurnInPersistence.saveWorldSettlement(
					player.func_184102_h(), data, instance, receipt, "COMMITTED")) {
				if (notifyPlayer) message(player, "The saved item debit is awaiting village-office reconciliation.");
				return false;
			}
			resolve(instance, data, player.func_184102_h(), VillageMissionTypes.Outcome.SUCCESS);
			finalizeProcurementSettlement(player, data, instance, receipt);
			return true;
		}
		// No marker is in memory, so the saved player data is read with no expected marker.
		// UNAVAILABLE or MISMATCH means a decision cannot be made yet.
		VillageMissionTurnInPersistence.MarkerState diskState =
				VillageMissionTurnInPersistence.readPlayerMarker(
						player.func_184102_h(), player.func_110124_au(),
						"village_mission_turn_in_debits", receipt, null);
		if (diskState == VillageMissionTurnInPersistence.MarkerState.UNAVAILABLE
				|| diskState == VillageMissionTurnInPersistence.MarkerState.MISMATCH) {
			if (notifyPlayer) {
				message(player, diskState == VillageMissionTurnInPersistence.MarkerState.MISMATCH
						? "A durable item debit exists but must be reloaded before settlement. Reconnect before trying again."
						: "The village office could not verify player data yet; no further items were removed.");
			}
			return false;
		}
		// Without a commit, a prepared turn-in has no surviving debit. It is rolled back in both
		// the saved data and the instance and saved without a settlement, and the player is told
		// no items were removed.
		if (!instance.hasCommittedTurnIn() && !data.isTurnInCommitted(receipt)) {
			if (instance.hasPreparedTurnIn()) {
				data.abandonPreparedTurnInSettlement(instance.getTurnInReceipt());
				instance.abandonPreparedTurnIn();
				VillageMissionTurnInPersistence.saveWorldWithoutSettlement(
						player.func_184102_h(), data, instance, receipt);
				if (notifyPlayer) {
					player.func_146105_b(new StringTextComponent(
							"The interrupted turn-in was rolled back. No items were removed."), false);
				}
			}
			return false;
		}
		// Reached when a commit is recorded but no debit marker survives; the mission is cancelled
		// and no reward is given.
		cancelUnverifiableProcurement(player, data, instance, receipt,
				"Procurement mission cancelled because no durable player debit survived. No reward was granted.");
		return true;
	}

	/**
	 * Clears evidence in a fixed order: the in-memory marker, then its saved copy, then the
	 * settlement record, then the instance's prepared state. Only then is the mission cancelled
	 * and the world saved without a settlement. A null or empty reason suppresses the chat
	 * message.
	 */
	private static void cancelUnverifiableProcurement(ServerPlayerEntity player, VillageMissionSavedData data,
			VillageMissionInstance instance, String receipt, String reason) {
		if (player == null || data == null || instance == null) return;
		removePlayerDebitMarker(player, receipt);
		VillageMissionTurnInPersistence.savePlayerMarker(
				player, "village_mission_turn_in_debits", receipt, null);
		data.discardTurnInSettlement(receipt);
		if (instance.hasPreparedTurnIn()) instance.discardUnverifiableTurnIn();
		cancelInstance(instance, data, player.func_184102_h());
		VillageMissionTurnInPersistence.saveWorldWithoutSettlement(
				player.func_184102_h(), data, instance, receipt);
		if (reason != null && !reason.isEmpty()) {
			player.func_146105_b(new StringTextComponent(reason), false);
		}
	}

	/**
	 * True only when the instance and the saved data both record the commit, the owner is online,
	 * the objective is still a turn-in, and the in-memory marker matches. The saved copy must also
	 * read back as MATCH. An offline owner always gives false.
	 */
	private static boolean procurementCommitIsDurable(VillageMissionInstance instance,
			VillageMissionSavedData data, MinecraftServer server) {
		if (instance == null || data == null || server == null || !instance.hasCommittedTurnIn()
				|| !data.isTurnInCommitted(instance.getTurnInReceipt())) return false;
		VillageMissionDefinition.Objective objective = instance.currentObjective();
		UUID ownerId = instance.getTurnInOwnerId();
		ServerPlayerEntity owner = ownerId == null ? null
				: server.func_184103_al().func_177451_a(ownerId);
		if (owner == null || objective == null
				|| objective.type != VillageMissionTypes.ObjectiveType.TURN_IN_ITEMS
				|| !playerDebitMarkerMatches(owner, instance, objective,
				instance.getTurnInReceipt(), instance.getTurnInRequirementDigest())) return false;
		CompoundNBT marker = playerDebitMarker(owner, instance.getTurnInReceipt());
		return VillageMissionTurnInPersistence.readPlayerMarker(server, ownerId,
				"village_mission_turn_in_debits", instance.getTurnInReceipt(), marker)
				== VillageMissionTurnInPersistence.MarkerState.MATCH;
	}

	/**
	 * Applies only to terminal instances. The marker and the terminal world are saved before the
	 * marker is removed, so a failure at either point keeps the marker for a later attempt.
	 */
	private static void finalizeProcurementSettlement(ServerPlayerEntity player, VillageMissionSavedData data,
			VillageMissionInstance instance, String receipt) {
		if (player == null || data == null || instance == null || receipt == null || !instance.isTerminal()) return;
		CompoundNBT marker = playerDebitMarker(player, receipt);
		if (marker.isEmpty() || VillageMissionTurnInPersistence.savePlayerMarker(
				player, "village_mission_turn_in_debits", receipt, marker)
				!= VillageMissionTurnInPersistence.MarkerState.MATCH
				|| !VillageMissionTurnInPersistence.saveTerminalWorld(
				player.func_184102_h(), data, instance, receipt)) return;
		removePlayerDebitMarker(player, receipt);
		VillageMissionTurnInPersistence.MarkerState state = VillageMissionTurnInPersistence.savePlayerMarker(
				player, "village_mission_turn_in_debits", receipt, null);
		// Only a confirmed ABSENT state lets the settlement be acknowledged and the terminal world
		// be saved without it.
		if (state == VillageMissionTurnInPersistence.MarkerState.ABSENT) {
			if (!data.acknowledgeCommittedTurnInSettlement(receipt, instance)) return;
			VillageMissionTurnInPersistence.saveTerminalWorldWithoutSettlement(
					player.func_184102_h(), data, instance, receipt);
		} else if (!marker.isEmpty()) {
			CompoundNBT markers = player.getPersistentData().func_74775_l("village_mission_turn_in_debits");
			markers.func_218657_a(receipt, marker);
			player.getPersistentData().func_218657_a("village_mission_turn_in_debits", markers);
		}
	}

	/**
	 * Skipped once a turn-in is prepared, so a pending debit is never cancelled by this path. The
	 * server is used without a null check, so callers must pass one whenever the instance has
	 * participants.
	 */
	private static void cancelInvalidProcurement(VillageMissionInstance instance, VillageMissionSavedData data,
            MinecraftServer server) {
        if (instance == null || instance.hasPreparedTurnIn()) return;
        for (VillageMissionInstance.Participant participant : instance.participants.values()) {
            ServerPlayerEntity owner = server.func_184103_al().func_177451_a(participant.playerId);
            if (owner != null) owner.func_146105_b(new StringTextComponent("Procurement mission cancelled because a required item is no longer available. No items were consumed."), false);
        }
        cancelInstance(instance, data, server);
    }

    /**
     * Records the player's UUID, profile name and village enum name, plus the current dimension
     * and position as the return point. A second call for the same UUID replaces the earlier
     * entry.
     */
    private static void addParticipant(VillageMissionInstance instance, ServerPlayerEntity player, VillageMissionTypes.VillageId village) {
        VillageMissionInstance.Participant participant = new VillageMissionInstance.Participant(player.func_110124_au(), player.func_146103_bH().getName(), village.name());
        participant.returnDimension = player.func_71121_q().func_234923_W_().func_240901_a_().toString();
        participant.returnX = player.func_226277_ct_();
        participant.returnY = player.func_226278_cu_();
        participant.returnZ = player.func_226281_cx_();
        instance.participants.put(player.func_110124_au(), participant);
    }

    /**
     * Returns the first ACTIVE participant, in map iteration order, whose player is online in a
     * server world and passes the remaining entity checks. Returns null when none qualifies or an
     * argument is null.
     */
    private static ServerPlayerEntity onlineProcurementOwner(VillageMissionInstance instance, MinecraftServer server) {
        if (instance == null || server == null) return null;
        for (VillageMissionInstance.Participant participant : instance.participants.values()) {
            ServerPlayerEntity player = server.func_184103_al().func_177451_a(participant.playerId);
            if (player != null && player.field_70170_p instanceof ServerWorld && !player.field_70128_L && player.func_70089_S() && !player.func_175149_v() && participant.state == VillageMissionTypes.ParticipantState.ACTIVE) return player;
        }
        return null;
    }

    /**
     * Same selection as onlineProcurementOwner, but the player must also be in the given world;
     * which participant leads depends on the map's iteration order.
     */
    private static ServerPlayerEntity onlineLeader(VillageMissionInstance instance, ServerWorld world) {
        for (VillageMissionInstance.Participant participant : instance.participants.values()) {
            ServerPlayerEntity player = world.func_73046_m().func_184103_al().func_177451_a(participant.playerId);
            if (player != null && player.field_70170_p == world && !player.field_70128_L && player.func_70089_S() && !player.func_175149_v() && participant.state == VillageMissionTypes.ParticipantState.ACTIVE) return player;
        }
        return null;
    }

    /**
     * A participant counts as remaining while ACTIVE or DISCONNECTED. An empty participant map
     * gives true.
     */
    private static boolean allEliminated(VillageMissionInstance instance) {
        for (VillageMissionInstance.Participant participant : instance.participants.values()) if (participant.state == VillageMissionTypes.ParticipantState.ACTIVE || participant.state == VillageMissionTypes.ParticipantState.DISCONNECTED) return false;
        return true;
    }

    /**
     * Returns the village names of ACTIVE or DISCONNECTED participants with duplicates collapsed.
     * The set is empty when allEliminated would return true.
     */
    private static Set<String> remainingVillages(VillageMissionInstance instance) {
        Set<String> out = new HashSet<>();
        for (VillageMissionInstance.Participant participant : instance.participants.values()) if (participant.state == VillageMissionTypes.ParticipantState.ACTIVE || participant.state == VillageMissionTypes.ParticipantState.DISCONNECTED) out.add(participant.village);
        return out;
    }
}
