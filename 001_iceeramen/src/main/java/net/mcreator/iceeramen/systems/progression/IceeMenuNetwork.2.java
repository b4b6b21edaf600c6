/*
 * Builds and sends the mod's network packets through IceeramenMod.PACKET_HANDLER. Most go to a
 * single player via PacketDistributor.PLAYER, visual packets go to an entity and everyone tracking
 * it, and one boss drop action goes from client to server. Menu snapshots are normally queued
 * through IceeMenuSnapshotScheduler, while the package-private sendSnapshotNow builds and sends
 * one at once. Private validators check arguments and throw before a packet is constructed, so a
 * rejected call sends nothing. The squad command throttle keeps its state in the caller's player
 * data compound, not in this class.
 */
package net.mcreator.iceeramen.systems.progression;

import io.netty.buffer.Unpooled;

import java.util.UUID;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.IceeramenModElements;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.PacketBuffer;
import net.minecraftforge.fml.network.NetworkEvent;
import net.minecraftforge.fml.network.PacketDistributor;

@IceeramenModElements.ModElement.Tag
public class IceeMenuNetwork extends IceeramenModElements.ModElement {
	/**
	 * The boolean overload maps true to HubOpenTarget.DEFAULT and false to NONE, then defers to
	 * the target overload, so it queues a request rather than sending.
	 */
	public static void sendSnapshot(ServerPlayerEntity player, boolean openScreen) {
		sendSnapshot(player, openScreen ? HubOpenTarget.DEFAULT : HubOpenTarget.NONE);
	}

	/**
	 * Nothing is sent here: the request goes to IceeMenuSnapshotScheduler with a reason, "hub
	 * open" when the target opens a screen and "menu state mutation" otherwise.
	 */
	public static void sendSnapshot(ServerPlayerEntity player, HubOpenTarget openTarget) {
		if (player == null) {
			throw new IllegalArgumentException("Icee menu snapshot requires a server player.");
		}
		// A null target becomes NONE, so the scheduler and the opensScreen call never see null.
		HubOpenTarget target = openTarget == null ? HubOpenTarget.NONE : openTarget;
		IceeMenuSnapshotScheduler.request(player, target, target.opensScreen() ? "hub open" : "menu state mutation");
	}

	/**
	 * Package-private path that skips the scheduler, using the same true-to-DEFAULT and
	 * false-to-NONE mapping.
	 */
	static void sendSnapshotNow(ServerPlayerEntity player, boolean openScreen) {
		sendSnapshotNow(player, openScreen ? HubOpenTarget.DEFAULT : HubOpenTarget.NONE);
	}

	/**
	 * The snapshot is created by IceeMenuSnapshotService at call time and sent only to this
	 * player; openTarget is passed on as given.
	 */
	static void sendSnapshotNow(ServerPlayerEntity player, HubOpenTarget openTarget) {
		if (player == null) {
			throw new IllegalArgumentException("Immediate Icee menu snapshot requires a server player.");
		}
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player),
				new IceeMenuSnapshotS2CPacket(IceeMenuSnapshotService.createSnapshot(player), openTarget));
	}

	/**
	 * Unlike most senders here, a null player or null progress makes this return quietly instead
	 * of throwing.
	 */
	public static void sendVillageMissionProgress(ServerPlayerEntity player, CompoundNBT progress) {
		if (player == null || progress == null) {
			return;
		}
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player),
				new VillageMissionProgressS2CPacket(progress));
	}

	/**
	 * Sends from client to server, and neither argument is checked before the packet is built.
	 */
	public static void sendBossDropAction(String action, CompoundNBT payload) {
		IceeramenMod.PACKET_HANDLER.sendToServer(new BossDropActionC2SPacket(action, payload));
	}

	/**
	 * Only the player is required; state is passed to the packet as given.
	 */
	public static void sendBossDropState(ServerPlayerEntity player, CompoundNBT state) {
		if (player == null) {
			throw new IllegalArgumentException("Boss Drops state packet requires a server player.");
		}
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player), new BossDropStateS2CPacket(state));
	}

	// Rejects squad commands arriving within 4 ticks of the previous accepted one.
	public static boolean shouldAcceptSquadCommand(CompoundNBT data, long now, String command) {
		// The throttle's state lives in this compound, so each call for a player must receive that
		// player's same data compound for the 4-tick window to apply.
		if (data == null) {
			throw new IllegalArgumentException("Squad command throttle requires player data.");
		}
		// The command is trimmed and capped at 32 characters before the timing check, so a blank
		// or over-long command throws even when it would have been throttled.
		String normalized = requirePacketText("squad command throttle", command, 32);
		long lastTick = data.func_74763_f("iceeramen_last_squad_command_tick");
		// A stored tick of 0 or less counts as no earlier command, so the first one is accepted.
		// Example: last tick 100 and now 103 gives 3 < 4, so it is rejected; now 104 is accepted
		// and stores 104.
		if (lastTick > 0 && (now - lastTick) < 4L) {
			return false;
		}
		// Tick and trimmed command are written only on acceptance, so rejected commands do not
		// extend the window.
		data.func_74772_a("iceeramen_last_squad_command_tick", now);
		data.func_74778_a("iceeramen_last_squad_command_value", normalized);
		return true;
	}

	public static void sendSquadHudHealth(ServerPlayerEntity player, CompoundNBT snapshot) {
		if (player == null) {
			throw new IllegalArgumentException("Squad HUD health packet requires a server player.");
		}
		// A null snapshot is sent as a new empty compound.
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player),
				new SquadHudHealthS2CPacket(snapshot == null ? new CompoundNBT() : snapshot.func_74737_b()));
	}

	public static void sendDropNotification(ServerPlayerEntity player, String itemName,
			String sourceName, String categoryLabel, int accentColor,
			int amount) {
		if (player == null) {
			throw new IllegalArgumentException("Drop notification packet requires a server player.");
		}
		// Zero or negative amounts throw; the three texts are then trimmed and length-checked in
		// argument order.
		if (amount <= 0) {
			throw new IllegalArgumentException("Drop notification amount must be positive: " + amount + ".");
		}
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player),
				new DropNotificationS2CPacket(
						requireNotificationText(itemName, "item name", 128),
						requireNotificationText(sourceName, "source name", 128),
						requireNotificationText(categoryLabel, "category label", 48),
						accentColor, amount));
	}

	/**
	 * Rejects null or whitespace-only text, and the length limit applies after trimming. For
	 * example, "  Sword  " becomes "Sword", 5 characters, and passes a limit of 5.
	 */
	private static String requireNotificationText(String value, String field, int maxLength) {
		if (value == null || value.trim().isEmpty()) {
			throw new IllegalArgumentException("Drop notification requires a " + field + ".");
		}
		String trimmed = value.trim();
		if (trimmed.length() > maxLength) {
			throw new IllegalArgumentException("Drop notification " + field + " exceeds " + maxLength + " characters.");
		}
		return trimmed;
	}

	/**
	 * The target id must be above zero and damage positive and finite. The display type id must
	 * get through ShinobiDamageDisplayType.fromId, and any failed check throws before a packet
	 * exists.
	 */
	public static void sendDamageFeedback(ServerPlayerEntity player, int targetEntityId,
			float damage, int displayTypeId) {
		if (player == null) {
			throw new IllegalArgumentException("Damage feedback packet requires a server player.");
		}
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player),
				new DamageFeedbackS2CPacket(
						requirePositivePacketInt("Damage feedback target entity id", targetEntityId),
						requirePositivePacketFloat("Damage feedback damage", damage),
						requireDamageDisplayTypeId(displayTypeId)));
	}

	/**
	 * The slot and ticks are validated before the packet is built, so out-of-range values never
	 * reach the client.
	 */
	public static void sendCombatCooldown(ServerPlayerEntity player, int slot, int remainingTicks, int totalTicks) {
		if (player == null) {
			throw new IllegalArgumentException("Combat cooldown packet requires a server player.");
		}
		validateCombatCooldown("Combat cooldown packet", slot, remainingTicks, totalTicks);
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player),
				new CombatSlotCooldownS2CPacket(slot, remainingTicks, totalTicks));
	}

	/**
	 * The burnout values are sent without any range checks; only the player is required.
	 */
	public static void sendJutsuBurnoutState(ServerPlayerEntity player, int remainingTicks,
			int totalTicks, int freeCastsRemaining, int delayTicks, long blockedPulseTick) {
		if (player == null) {
			throw new IllegalArgumentException("Jutsu burnout packet requires a server player.");
		}
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player),
				new JutsuBurnoutStateS2CPacket(remainingTicks, totalTicks, freeCastsRemaining, delayTicks,
						blockedPulseTick));
	}

	public static void sendCombatModeState(ServerPlayerEntity player, boolean enabled) {
		if (player == null) {
			throw new IllegalArgumentException("Combat mode state packet requires a server player.");
		}
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player),
				new CombatModeStateS2CPacket(enabled));
	}

	/**
	 * Gathers the requirement id of each combat slot 1 to 8 into array indices 0 to 7. Empty ids
	 * are allowed for unfilled slots, but a non-empty id must be a known requirement of the right
	 * slot type. A bad slot throws IllegalStateException and nothing is sent.
	 */
	public static void sendCombatSlotsState(ServerPlayerEntity player) {
		if (player == null) {
			throw new IllegalArgumentException("Combat slots state packet requires a server player.");
		}
		String[] requirementIds = new String[8];
		// Slot numbers are 1-based while the array is 0-based, so slot 1 lands at index 0 and slot
		// 8 at index 7.
		for (int slot = 1; slot <= 8; slot++) {
			requirementIds[slot - 1] = requireCombatSlotRequirementId("Combat slots state packet slot " + slot,
					slot, ShinobiBuildSystem.getCombatSlot(player, slot), true);
		}
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player),
				new CombatSlotsStateS2CPacket(requirementIds));
	}

	/**
	 * Sends the outcome of a change to one combat slot, with slot, id and accepted flag passed as
	 * given.
	 */
	private static void sendCombatSlotMutationResult(
			ServerPlayerEntity player, int slot, String requirementId, boolean accepted) {
		if (player == null) {
			throw new IllegalArgumentException("Combat slot mutation result packet requires a server player.");
		}
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player),
				new CombatSlotMutationResultS2CPacket(slot, requirementId, accepted));
	}

	/**
	 * The slot is checked first, then both tick counts must be zero or more and total must not be
	 * below remaining. Remaining 30 with total 20 throws; remaining 0 with total 0 passes.
	 */
	private static void validateCombatCooldown(String source, int slot, int remainingTicks, int totalTicks) {
		validateCombatSlot(source, slot);
		if (remainingTicks < 0 || totalTicks < 0) {
			throw new IllegalArgumentException(source + " cannot contain negative ticks: remaining="
					+ remainingTicks + ", total=" + totalTicks + ".");
		}
		if (totalTicks < remainingTicks) {
			throw new IllegalArgumentException(source + " total ticks cannot be below remaining ticks: remaining="
					+ remainingTicks + ", total=" + totalTicks + ".");
		}
	}

	/**
	 * Valid slots are 1 through 8, matching the eight entries sent by sendCombatSlotsState.
	 */
	private static void validateCombatSlot(String source, int slot) {
		if (slot < 1 || slot > 8) {
			throw new IllegalArgumentException(source + " references invalid slot " + slot + ".");
		}
	}

	/**
	 * Slot and mode go to the packet unchecked.
	 */
	public static void sendCombatSlotAnimation(ServerPlayerEntity player, int slot, int mode) {
		if (player == null) {
			throw new IllegalArgumentException("Combat slot animation packet requires a server player.");
		}
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player),
				new CombatSlotAnimationS2CPacket(slot, mode));
	}

	/**
	 * Always sent with the clear flag false; clearScorchCountdown sends the matching clear.
	 */
	public static void sendScorchCountdown(ServerPlayerEntity player, int ownerId, int remainingTicks, boolean charging) {
		if (player == null) {
			throw new IllegalArgumentException("Scorch countdown packet requires a server player.");
		}
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player),
				new ScorchCountdownS2CPacket(ownerId, remainingTicks, charging, false));
	}

	public static void clearScorchCountdown(ServerPlayerEntity player) {
		if (player == null) {
			throw new IllegalArgumentException("Scorch countdown clear packet requires a server player.");
		}
		// The clear packet uses the receiving player's own entity id as owner, with 0 ticks, not
		// charging and the clear flag true.
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player),
				new ScorchCountdownS2CPacket(player.func_145782_y(), 0, false, true));
	}

	public static void sendRollReveal(ServerPlayerEntity player, CompoundNBT reveal) {
		if (player == null) {
			throw new IllegalArgumentException("Roll reveal packet requires a server player.");
		}
		if (reveal == null) {
			throw new IllegalArgumentException("Roll reveal packet requires a payload.");
		}
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player),
				new ShinobiRollRevealS2CPacket(reveal));
	}

	/**
	 * The names, ticks and clear flag are passed through unchecked; only the player is required.
	 */
	public static void sendPvpArenaTimer(
			ServerPlayerEntity player, int remainingTicks, String arenaName,
			String opponentName, boolean clear) {
		if (player == null) {
			throw new IllegalArgumentException("PvP arena timer packet requires a server player.");
		}
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player),
				new PvpArenaTimerS2CPacket(remainingTicks, arenaName, opponentName, clear));
	}

	/**
	 * The entity must have a world and the world's field_72995_K flag must be unset, which the
	 * message treats as server side. The packet then goes to the entity and every player tracking
	 * it.
	 */
	public static void sendRockArmorVisual(LivingEntity entity) {
		if (entity == null) {
			throw new IllegalArgumentException("Rock Armor visual packet requires a living entity.");
		}
		if (entity.field_70170_p == null) {
			throw new IllegalArgumentException("Rock Armor visual packet requires an attached world.");
		}
		if (entity.field_70170_p.field_72995_K) {
			throw new IllegalArgumentException("Rock Armor visual packet must be sent from the server.");
		}
		// The armor state is read once at send time, so the packet reflects the values of this
		// moment only.
		RockArmorSystem.VisualSnapshot snapshot = RockArmorSystem.createVisualSnapshot(entity);
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity),
				new RockArmorVisualS2CPacket(entity.func_145782_y(), snapshot.active, snapshot.current,
						snapshot.max, snapshot.formationTick, snapshot.hitTick));
	}

	/**
	 * Broadcasts to the entity and all players tracking it, after the same world and side checks
	 * as the Rock Armor visual.
	 */
	public static void sendStatusVisual(Entity entity, String statusId, boolean active, int amplifier) {
		if (entity == null) {
			throw new IllegalArgumentException("Status visual packet requires an entity.");
		}
		if (entity.field_70170_p == null) {
			throw new IllegalArgumentException("Status visual packet requires an attached world.");
		}
		if (entity.field_70170_p.field_72995_K) {
			throw new IllegalArgumentException("Status visual packet must be sent from the server.");
		}
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity),
				new StatusVisualS2CPacket(entity.func_145782_y(), statusId, active, amplifier));
	}

	/**
	 * Sends the same status packet to one chosen viewer instead of all trackers. The three entity
	 * checks are joined into one condition with a single message.
	 */
	public static void sendStatusVisualTo(
			ServerPlayerEntity viewer, Entity entity, String statusId, boolean active, int amplifier) {
		if (viewer == null) {
			throw new IllegalArgumentException("Targeted status visual packet requires a viewer.");
		}
		if (entity == null || entity.field_70170_p == null || entity.field_70170_p.field_72995_K) {
			throw new IllegalArgumentException("Targeted status visual packet requires a server entity.");
		}
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> viewer),
				new StatusVisualS2CPacket(entity.func_145782_y(), statusId, active, amplifier));
	}

	/**
	 * The URL is trimmed and limited to 2048 characters before sending.
	 */
	public static void sendDiscordLinkUrl(ServerPlayerEntity player, String url) {
		if (player == null) {
			throw new IllegalArgumentException("Discord link packet requires a server player.");
		}
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player),
				new DiscordLinkUrlS2CPacket(requireDiscordLinkUrl(url)));
	}

	/**
	 * Fails with IllegalStateException when the context is null or carries no sender player;
	 * otherwise returns that sender.
	 */
	private static ServerPlayerEntity requireSender(NetworkEvent.Context context, String packetName) {
		if (context == null || context.getSender() == null) {
			throw new IllegalStateException(packetName + " requires a server player sender.");
		}
		return context.getSender();
	}

	/**
	 * Throws when any bytes remain after decoding, so the reader and writer of a packet must agree
	 * exactly on its fields.
	 */
	private static void requireNoTrailingBytes(PacketBuffer buffer, String packetName) {
		int trailingBytes = buffer.readableBytes();
		if (trailingBytes != 0) {
			throw new IllegalStateException(packetName + " contains " + trailingBytes
					+ " unexpected trailing byte(s).");
		}
	}

	/**
	 * Accepts 1 to 16 answers, each from -1 to 8. Checking and returning a clone means later
	 * changes to the caller's array do not affect the result.
	 */
	private static int[] requireAnswers(String source, int[] answers) {
		if (answers == null) {
			throw new IllegalArgumentException(source + " packet requires answers.");
		}
		if (answers.length < 1 || answers.length > 16) {
			throw new IllegalArgumentException(source + " packet answer count must be 1-16, got "
					+ answers.length + ".");
		}
		int[] copy = answers.clone();
		for (int answer : copy) {
			// -1 marks an unanswered question
			if (answer < -1 || answer > 8) {
				throw new IllegalArgumentException(source + " packet contains invalid answer index "
						+ answer + ".");
			}
		}
		return copy;
	}

	/**
	 * The count is range-checked before the array is allocated, so a decoded count such as 1000000
	 * throws instead of allocating. Each answer then goes through requireAnswers again.
	 */
	private static int[] readAnswers(PacketBuffer buffer, String source) {
		int count = buffer.func_150792_a();
		if (count < 1 || count > 16) {
			throw new IllegalStateException(source + " packet decoded invalid answer count " + count + ".");
		}
		int[] answers = new int[count];
		for (int i = 0; i < answers.length; i++) {
			answers[i] = buffer.func_150792_a();
		}
		return requireAnswers(source, answers);
	}

	/**
	 * Writes the count followed by each answer, the same layout readAnswers expects.
	 */
	private static void writeAnswers(PacketBuffer buffer, int[] answers) {
		int[] copy = requireAnswers("answer payload", answers);
		buffer.func_150787_b(copy.length);
		for (int answer : copy) {
			buffer.func_150787_b(answer);
		}
	}

	/**
	 * Blank or null URLs throw; the returned value is the trimmed text.
	 */
	private static String requireDiscordLinkUrl(String url) {
		if (url == null || url.trim().isEmpty()) {
			throw new IllegalArgumentException("Discord link packet requires a link URL.");
		}
		String trimmed = url.trim();
		if (trimmed.length() > 2048) {
			throw new IllegalArgumentException("Discord link packet URL exceeds 2048 characters.");
		}
		return trimmed;
	}

	/**
	 * The id is trimmed and must be 1 to 64 characters after trimming.
	 */
	private static String requireBatchClaimId(String source, String batchId) {
		if (batchId == null || batchId.trim().isEmpty()) {
			throw new IllegalArgumentException(source + " requires a batch id.");
		}
		String trimmed = batchId.trim();
		if (trimmed.length() > 64) {
			throw new IllegalArgumentException(source + " batch id exceeds "
					+ 64 + " characters.");
		}
		return trimmed;
	}

	/**
	 * Only negatives are rejected here; there is no upper bound.
	 */
	private static int requireBatchClaimIndex(String source, int index) {
		if (index < 0) {
			throw new IllegalArgumentException(source + " index cannot be negative: " + index);
		}
		return index;
	}

	/**
	 * Accepts counts from 1 to 20 inclusive.
	 */
	private static int requireSageModeBatchCount(String source, int count) {
		if (count < 1 || count > 20) {
			throw new IllegalArgumentException(source + " must be between 1 and "
					+ 20 + ": " + count + ".");
		}
		return count;
	}

	/**
	 * The id must be exactly 36 characters, parse with UUID.fromString, and come back identical
	 * from toString. Uppercase hex parses, but toString prints lowercase, so the comparison fails
	 * and the lowercase message is thrown.
	 */
	private static String requireCanonicalSageBatchId(String source, String batchId) {
		if (batchId == null || batchId.length() != 36) {
			throw new IllegalArgumentException(source
					+ " requires a canonical UUID batch id.");
		}
		final UUID parsed;
		try {
			parsed = UUID.fromString(batchId);
		} catch (IllegalArgumentException exception) {
			throw new IllegalArgumentException(source
					+ " requires a canonical UUID batch id.", exception);
		}
		if (!parsed.toString().equals(batchId)) {
			throw new IllegalArgumentException(source
					+ " requires a lowercase canonical UUID batch id.");
		}
		return batchId;
	}

	/**
	 * Accepts indices 0 to 19, one index for each of the up to 20 batch entries allowed by
	 * requireSageModeBatchCount.
	 */
	private static int requireSageModeBatchClaimIndex(String source, int index) {
		if (index < 0 || index >= 20) {
			throw new IllegalArgumentException(source + " index must be between 0 and "
					+ 19 + ": " + index + ".");
		}
		return index;
	}

	/**
	 * Zero passes; only negative tick counts throw.
	 */
	private static int requireNonNegativeTicks(String source, int ticks) {
		if (ticks < 0) {
			throw new IllegalArgumentException(source + " ticks cannot be negative: " + ticks);
		}
		return ticks;
	}

	/**
	 * Null or whitespace-only input throws; otherwise the trimmed text is returned.
	 */
	private static String requirePacketText(String source, String value) {
		if (value == null || value.trim().isEmpty()) {
			throw new IllegalArgumentException(source + " requires text.");
		}
		return value.trim();
	}

	/**
	 * The maximum length is checked on the trimmed text, not the raw value.
	 */
	private static String requirePacketText(String source, String value, int maxLength) {
		String trimmed = requirePacketText(source, value);
		if (trimmed.length() > maxLength) {
			throw new IllegalArgumentException(source + " text exceeds " + maxLength + " characters.");
		}
		return trimmed;
	}

	/**
	 * The text is trimmed and capped at 128 characters before ShinobiProfile.validateId checks its
	 * form.
	 */
	private static String requirePacketId(String source, String value) {
		String trimmed = requirePacketText(source, value, 128);
		ShinobiProfile.validateId(trimmed, source);
		return trimmed;
	}

	/**
	 * Null throws, but empty or whitespace-only input returns "" and skips validateId. The combat
	 * slot code relies on that "" to stand for an empty slot.
	 */
	private static String requireOptionalPacketId(String source, String value) {
		if (value == null) {
			throw new IllegalArgumentException(source + " id cannot be null.");
		}
		String trimmed = value.trim();
		if (trimmed.length() > 128) {
			throw new IllegalArgumentException(source + " id exceeds "
					+ 128 + " characters.");
		}
		if (!trimmed.isEmpty()) {
			ShinobiProfile.validateId(trimmed, source);
		}
		return trimmed;
	}

	/**
	 * Allows at most 16 top-level keys, each 1 to 128 characters, and at most 16384 encoded bytes.
	 * The compound returned is the one from func_74737_b, not the argument itself.
	 */
	private static CompoundNBT requireBossDropPayload(CompoundNBT payload, String source) {
		if (payload == null) {
			throw new IllegalArgumentException(source + " requires a payload compound.");
		}
		CompoundNBT copy = payload.func_74737_b();
		// The key count is checked before encoding, so oversized compounds fail before any buffer
		// is written.
		if (copy.func_150296_c().size() > 16) {
			throw new IllegalArgumentException(source + " payload exceeds "
					+ 16 + " top-level fields.");
		}
		for (String key : copy.func_150296_c()) {
			if (key == null || key.isEmpty() || key.length() > 128) {
				throw new IllegalArgumentException(source + " payload contains an invalid field name.");
			}
		}
		// Encode once to bound the payload's wire size
		PacketBuffer encoded = new PacketBuffer(Unpooled.buffer());
		try {
			encoded.func_150786_a(copy);
			if (encoded.readableBytes() > 16384) {
				throw new IllegalArgumentException(source
						+ " payload exceeds the bounded encoded representation.");
			}
		} finally {
			// Releasing in finally frees the temporary buffer even when the size check throws.
			encoded.release();
		}
		return copy;
	}

	/**
	 * The slot is validated first, and then the id as required or optional according to
	 * allowEmpty. A non-empty id must be found in JutsuRequirementRegistry and fit the slot's
	 * type, or IllegalStateException is thrown.
	 */
	private static String requireCombatSlotRequirementId(String source, int slot, String value, boolean allowEmpty) {
		validateCombatSlot(source, slot);
		String id = allowEmpty
				? requireOptionalPacketId(source, value)
				: requirePacketId(source, value);
		// An empty id is only possible when allowEmpty is true and means an unfilled slot, so it
		// skips the registry lookup.
		if (id.isEmpty()) {
			return id;
		}
		JutsuRequirement requirement = JutsuRequirementRegistry.get(id);
		if (requirement == null) {
			throw new IllegalStateException(source + " references unknown jutsu requirement '" + id + "'.");
		}
		if (!isCombatSlotCompatible(slot, requirement)) {
			throw new IllegalStateException(source + " references " + requirement.getSlotType()
					+ " requirement '" + id + "' in incompatible slot " + slot + ".");
		}
		return id;
	}

	// Slots 1-6 hold jutsu, slot 7 a mode and slot 8 a dojutsu.
	private static boolean isCombatSlotCompatible(int slot, JutsuRequirement requirement) {
		// A null requirement is treated as incompatible rather than throwing.
		if (requirement == null) {
			return false;
		}
		if (slot >= 1 && slot <= 6) {
			return "jutsu".equals(requirement.getSlotType());
		}
		if (slot == 7) {
			return "mode".equals(requirement.getSlotType());
		}
		if (slot == 8) {
			return "dojutsu".equals(requirement.getSlotType());
		}
		// Any slot outside 1 to 8 is incompatible with every requirement.
		return false;
	}

	private static int requireNonNegativePacketInt(String source, int value) {
		if (value < 0) {
			throw new IllegalArgumentException(source + " cannot be negative: " + value + ".");
		}
		return value;
	}

	/**
	 * Squad slots run from 1 to 3 inclusive.
	 */
	private static int requireSquadSlot(String source, int value) {
		if (value < 1 || value > 3) {
			throw new IllegalArgumentException(source + " must be between 1 and 3: " + value + ".");
		}
		return value;
	}

	/**
	 * Zero fails along with negatives; for example, an entity id of 0 is rejected.
	 */
	private static int requirePositivePacketInt(String source, int value) {
		if (value <= 0) {
			throw new IllegalArgumentException(source + " must be positive: " + value + ".");
		}
		return value;
	}

	private static float requirePositivePacketFloat(String source, float value) {
		// NaN is tested separately because NaN <= 0.0F is false and would otherwise pass the sign
		// check.
		if (Float.isNaN(value) || Float.isInfinite(value) || value <= 0.0F) {
			throw new IllegalArgumentException(source + " must be positive and finite: " + value + ".");
		}
		return value;
	}

	private static double requirePositivePacketDouble(String source, double value) {
		// The same finite and positive rule as the float variant, applied to doubles.
		if (Double.isNaN(value) || Double.isInfinite(value) || value <= 0.0D) {
			throw new IllegalArgumentException(source + " must be positive and finite: " + value + ".");
		}
		return value;
	}

	private static int requireDamageDisplayTypeId(int displayTypeId) {
		// The result of fromId is discarded and the id is returned unchanged, so any rejection of
		// an unknown id has to come from fromId itself.
		ShinobiDamageDisplayType.fromId(displayTypeId);
		return displayTypeId;
	}

	private static String requireStatusVisualId(String statusId) {
		// The id is trimmed and capped at 128 characters, then checked by
		// ShinobiProfile.validateId under the label "status visual".
		String id = requirePacketText("Status visual id", statusId, 128);
		ShinobiProfile.validateId(id, "status visual");
		return id;
	}
}
