package net.mcreator.iceeramen.systems.progression;

import java.util.UUID;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.systems.economy.BossDropEconomyService;
import net.mcreator.iceeramen.systems.jutsu.TenseiganTruthSeekingOrbSystem;
import net.mcreator.iceeramen.systems.missions.ShinobiPvpArenaSystem;
import net.mcreator.iceeramen.systems.squad.SquadHudSyncState;
import net.mcreator.iceeramen.systems.squad.SquadHudSyncTracker;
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
	 * One tracker is shared by every player, with entries keyed by player UUID. Entries leave it
	 * only through resetSquadHudState (one player) or clearSquadHudStateRuntime (all players).
	 */
	private static final SquadHudSyncTracker SQUAD_HUD_SYNC = new SquadHudSyncTracker();

	public enum EngagementRewardAction {
		REFRESH("refresh"),
		CLAIM_ONE("claim_one"),
		CLAIM_ALL("claim_all");

		private final String wireId;

		EngagementRewardAction(String wireId) {
			this.wireId = wireId;
		}

		public String getWireId() {
			return wireId;
		}

		/**
		 * Decodes an action by its ordinal, so reordering or inserting constants changes what an
		 * ordinal already in use maps to. An ordinal outside 0..2 throws rather than falling back
		 * to a default.
		 */
		private static EngagementRewardAction fromOrdinal(int ordinal) {
			EngagementRewardAction[] actions = values();
			if(ordinal < 0 || ordinal >= actions.length)
				throw new IllegalStateException("Engagement reward packet contains invalid action ordinal " + ordinal + ".");
			return actions[ordinal];
		}
	}

	public static void sendSnapshot(ServerPlayerEntity player, boolean openScreen) {
		sendSnapshot(player, openScreen ? HubOpenTarget.DEFAULT : HubOpenTarget.NONE, openScreen ? "hub open" : "menu state mutation");
	}

	public static void sendSnapshot(ServerPlayerEntity player, HubOpenTarget openTarget) {
		HubOpenTarget target = openTarget == null ? HubOpenTarget.NONE : openTarget;
		sendSnapshot(player, target, target.opensScreen() ? "hub open" : "menu state mutation");
	}

	public static void sendSnapshot(ServerPlayerEntity player, boolean openScreen, String source) {
		sendSnapshot(player, openScreen ? HubOpenTarget.DEFAULT : HubOpenTarget.NONE, source);
	}

	/**
	 * A null target is treated as NONE, and a null player is rejected. Only screen-opening targets
	 * open the hub session and sync combat modifier statuses, and they do so before the snapshot
	 * is requested. Those targets request an authoritative snapshot; every other target uses the
	 * ordinary request.
	 */
	public static void sendSnapshot(ServerPlayerEntity player, HubOpenTarget openTarget, String source) {
		if(player == null)
			throw new IllegalArgumentException("Icee menu snapshot requires a server player.");
		HubOpenTarget target = openTarget == null ? HubOpenTarget.NONE : openTarget;
		if(target.opensScreen()) {
			ShinobiHubSessionSystem.open(player);
			StatusController.syncCombatModifierStatuses(player);
		}
		if(target.opensScreen()) {
			IceeMenuSnapshotScheduler.requestAuthoritative(player, target, source);
		} else {
			IceeMenuSnapshotScheduler.request(player, target, source);
		}
	}

	static void sendSnapshotNow(ServerPlayerEntity player, boolean openScreen) {
		sendSnapshotNow(player, openScreen ? HubOpenTarget.DEFAULT : HubOpenTarget.NONE);
	}

	static void sendSnapshotNow(ServerPlayerEntity player, HubOpenTarget openTarget) {
		if(player == null)
			throw new IllegalArgumentException("Immediate Icee menu snapshot requires a server player.");
		sendSnapshotNow(player, openTarget, IceeMenuSnapshotService.createSnapshot(player));
	}

	/**
	 * Sends immediately and bypasses the scheduler. The delta is prepared per player UUID and is
	 * told whether this send opens the screen.
	 */
	static void sendSnapshotNow(ServerPlayerEntity player, HubOpenTarget openTarget, CompoundNBT snapshot) {
		if(player == null)
			throw new IllegalArgumentException("Immediate Icee menu snapshot requires a server player.");
		if(snapshot == null)
			throw new IllegalArgumentException("Immediate Icee menu snapshot requires a payload.");
		HubOpenTarget target = openTarget == null ? HubOpenTarget.NONE : openTarget;
		if(target.opensScreen())
			ShinobiHubSessionSystem.open(player);
		IceeMenuSnapshotDelta.Outgoing outgoing = IceeMenuSnapshotDelta.SERVER
				.prepare(player.func_110124_au(), snapshot, target.opensScreen());
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player),
				new IceeMenuSnapshotS2CPacket(outgoing, target));
	}

	/**
	 * Unlike the other senders, this one drops a null player or null progress silently instead of
	 * throwing.
	 */
	public static void sendVillageMissionProgress(ServerPlayerEntity player, CompoundNBT progress) {
		if(player == null || progress == null)
			return;
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player), new VillageMissionProgressS2CPacket(progress));
	}

	public static void sendBossDropAction(String action, CompoundNBT payload) {
		IceeramenMod.PACKET_HANDLER.sendToServer(new BossDropActionC2SPacket(action, payload));
	}

	public static void sendBossDropState(ServerPlayerEntity player, CompoundNBT state) {
		if(player == null)
			throw new IllegalArgumentException("Boss Drops state packet requires a server player.");
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player), new BossDropStateS2CPacket(state));
	}

	/**
	 * Validates the command text (at most 32 characters) before the timing check, so a malformed
	 * command throws even when it would also be throttled. A stored tick of 0 means "no previous
	 * command", so the first command is always accepted.
	 */
	public static boolean shouldAcceptSquadCommand(CompoundNBT data, long now, String command) {
		if(data == null)
			throw new IllegalArgumentException("Squad command throttle requires player data.");
		String normalized = requirePacketText("squad command throttle", command, 32);
		// Rejected commands leave the stored tick unchanged, so repeated attempts do not extend
		// the lockout. For example, after a command at tick 100, tick 103 is rejected and tick 104
		// is accepted. If now is below the stored tick, the difference is negative and the command
		// is rejected.
		long lastTick = data.func_74763_f("iceeramen_last_squad_command_tick");
		// Any squad command within 4 ticks of the previous one is rejected.
		if(lastTick > 0L && now - lastTick < 4L)
			return false;
		data.func_74772_a("iceeramen_last_squad_command_tick", now);
		data.func_74778_a("iceeramen_last_squad_command_value", normalized);
		return true;
	}

	/**
	 * A null snapshot is sent as an empty compound instead of being rejected.
	 */
	public static void sendSquadHudHealth(ServerPlayerEntity player, CompoundNBT snapshot) {
		if(player == null)
			throw new IllegalArgumentException("Squad HUD health packet requires a server player.");
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player),
				new SquadHudHealthS2CPacket(snapshot == null ? new CompoundNBT() : snapshot.func_74737_b()));
	}

	/**
	 * Rejects a missing world or a client-side world. Returns false when the tracker declines the
	 * send for this game time and state; force is passed through to that decision.
	 */
	public static boolean sendSquadHudState(ServerPlayerEntity player, SquadHudSyncState state, boolean force) {
		if(player == null || player.field_70170_p == null || player.field_70170_p.func_201670_d())
			throw new IllegalArgumentException("Squad HUD state packet requires a server player.");
		if(state == null)
			throw new IllegalArgumentException("Squad HUD state packet requires a bounded state.");
		long now = player.field_70170_p.func_82737_E();
		if(!SQUAD_HUD_SYNC.shouldSend(player.func_110124_au(), now, state, force))
			return false;
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player),
				new SquadHudStateS2CPacket(state));
		return true;
	}

	/**
	 * A null player is ignored.
	 */
	public static void resetSquadHudState(ServerPlayerEntity player) {
		if(player != null)
			SQUAD_HUD_SYNC.remove(player.func_110124_au());
	}

	public static boolean hasPendingSquadHudState(ServerPlayerEntity player) {
		return player != null && SQUAD_HUD_SYNC.hasPending(player.func_110124_au());
	}

	public static void clearSquadHudStateRuntime() {
		SQUAD_HUD_SYNC.clear();
	}

	/**
	 * The amount must be at least 1. Accent colour is passed through unchecked.
	 */
	public static void sendDropNotification(ServerPlayerEntity player, String itemName, String sourceName, String categoryLabel, int accentColor, int amount) {
		if(player == null)
			throw new IllegalArgumentException("Drop notification packet requires a server player.");
		if(amount <= 0)
			throw new IllegalArgumentException("Drop notification amount must be positive: " + amount + ".");
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player),
				new DropNotificationS2CPacket(requireNotificationText(itemName, "item name", 128), requireNotificationText(sourceName, "source name", 128),
						requireNotificationText(categoryLabel, "category label", 48), accentColor, amount));
	}

	/**
	 * Length is measured after trimming, so "  Kunai  " counts as 5 characters. A null or
	 * whitespace-only value throws.
	 */
	private static String requireNotificationText(String value, String field, int maxLength) {
		if(value == null || value.trim().isEmpty())
			throw new IllegalArgumentException("Drop notification requires a " + field + ".");
		String trimmed = value.trim();
		if(trimmed.length() > maxLength)
			throw new IllegalArgumentException("Drop notification " + field + " exceeds " + maxLength + " characters.");
		return trimmed;
	}

	/**
	 * Target id and damage must be positive, and the display type id must pass its own check
	 * before anything is sent.
	 */
	public static void sendDamageFeedback(ServerPlayerEntity player, int targetEntityId, float damage, int displayTypeId) {
		if(player == null)
			throw new IllegalArgumentException("Damage feedback packet requires a server player.");
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player),
				new DamageFeedbackS2CPacket(requirePositivePacketInt("Damage feedback target entity id", targetEntityId),
						requirePositivePacketFloat("Damage feedback damage", damage), requireDamageDisplayTypeId(displayTypeId)));
	}

	/**
	 * Requires slot 1..8, non-negative ticks and remaining <= total. For example, remaining 0 with
	 * total 0 is accepted, while remaining 20 with total 10 throws.
	 */
	public static void sendCombatCooldown(ServerPlayerEntity player, int slot, int remainingTicks, int totalTicks) {
		if(player == null)
			throw new IllegalArgumentException("Combat cooldown packet requires a server player.");
		validateCombatCooldown("Combat cooldown packet", slot, remainingTicks, totalTicks);
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player), new CombatSlotCooldownS2CPacket(slot, remainingTicks, totalTicks));
	}

	public static void sendJutsuBurnoutState(ServerPlayerEntity player, int remainingTicks, int totalTicks, int freeCastsRemaining, int delayTicks, long blockedPulseTick) {
		if(player == null)
			throw new IllegalArgumentException("Jutsu burnout packet requires a server player.");
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player),
				new JutsuBurnoutStateS2CPacket(remainingTicks, totalTicks, freeCastsRemaining, delayTicks, blockedPulseTick));
	}

	public static void sendCombatModeState(ServerPlayerEntity player, boolean enabled) {
		if(player == null)
			throw new IllegalArgumentException("Combat mode state packet requires a server player.");
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player), new CombatModeStateS2CPacket(enabled));
	}

	/**
	 * Slots are numbered 1..8 but stored at array index slot - 1. Every slot is validated before
	 * the packet is built, so one bad slot aborts the whole send.
	 */
	public static void sendCombatSlotsState(ServerPlayerEntity player) {
		if(player == null)
			throw new IllegalArgumentException("Combat slots state packet requires a server player.");
		String[] requirementIds = new String[8];
		for(int slot = 1; slot <= 8; slot++)
			requirementIds[slot - 1] = requireCombatSlotRequirementId("Combat slots state packet slot " + slot, slot, ShinobiBuildSystem.getCombatSlot(player, slot), true);
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player),
				new CombatSlotsStateS2CPacket(ShinobiBuildSystem.getActiveCombatHotbar(player), requirementIds));
	}

	public static void sendCombatHotbarCycle(boolean backwards) {
		IceeramenMod.PACKET_HANDLER.sendToServer(new CycleCombatHotbarC2SPacket(backwards));
	}

	private static void sendCombatSlotMutationResult(ServerPlayerEntity player, int slot, String requirementId, boolean accepted) {
		if(player == null)
			throw new IllegalArgumentException("Combat slot mutation result packet requires a server player.");
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player),
				new CombatSlotMutationResultS2CPacket(slot, requirementId, accepted));
	}

	private static void validateCombatCooldown(String source, int slot, int remainingTicks, int totalTicks) {
		validateCombatSlot(source, slot);
		if(remainingTicks < 0 || totalTicks < 0)
			throw new IllegalArgumentException(source + " cannot contain negative ticks: remaining=" + remainingTicks + ", total=" + totalTicks + ".");
		if(totalTicks < remainingTicks)
			throw new IllegalArgumentException(source + " total ticks cannot be below remaining ticks: remaining=" + remainingTicks + ", total=" + totalTicks + ".");
	}

	private static void validateCombatSlot(String source, int slot) {
		if(slot < 1 || slot > 8)
			throw new IllegalArgumentException(source + " references invalid slot " + slot + ".");
	}

	private static int requireCombatHotbar(String source, int hotbar) {
		if(!ShinobiBuildSystem.isValidCombatHotbar(hotbar))
			throw new IllegalArgumentException(source + " references invalid hotbar " + hotbar + ".");
		return hotbar;
	}

	public static void sendCombatSlotAnimation(ServerPlayerEntity player, int slot, int mode) {
		if(player == null)
			throw new IllegalArgumentException("Combat slot animation packet requires a server player.");
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player), new CombatSlotAnimationS2CPacket(slot, mode));
	}

	public static void sendScorchCountdown(ServerPlayerEntity player, int ownerId, int remainingTicks, boolean charging) {
		if(player == null)
			throw new IllegalArgumentException("Scorch countdown packet requires a server player.");
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player),
				new ScorchCountdownS2CPacket(ownerId, remainingTicks, charging, false));
	}

	/**
	 * A clear reuses the countdown packet with the player's own entity id, 0 ticks, not charging,
	 * and the clear flag set.
	 */
	public static void clearScorchCountdown(ServerPlayerEntity player) {
		if(player == null)
			throw new IllegalArgumentException("Scorch countdown clear packet requires a server player.");
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player),
				new ScorchCountdownS2CPacket(player.func_145782_y(), 0, false, true));
	}

	public static void sendRollReveal(ServerPlayerEntity player, CompoundNBT reveal) {
		if(player == null)
			throw new IllegalArgumentException("Roll reveal packet requires a server player.");
		if(reveal == null)
			throw new IllegalArgumentException("Roll reveal packet requires a payload.");
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player), new ShinobiRollRevealS2CPacket(reveal));
	}

	/**
	 * A colour reroll reveal uses the same packet and checks as an ordinary roll reveal.
	 */
	public static void sendStoreColorRerollReveal(ServerPlayerEntity player, CompoundNBT reveal) {
		sendRollReveal(player, reveal);
	}

	public static void sendStoreColorReroll(String productId, UUID requestId) {
		IceeramenMod.PACKET_HANDLER.sendToServer(new StoreColorRerollC2SPacket(productId, requestId));
	}

	public static void sendPvpArenaTimer(ServerPlayerEntity player, int remainingTicks, String arenaName, String opponentName, boolean clear) {
		if(player == null)
			throw new IllegalArgumentException("PvP arena timer packet requires a server player.");
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player),
				new PvpArenaTimerS2CPacket(remainingTicks, arenaName, opponentName, clear));
	}

	/**
	 * The first flag is the inverse of queue_locked. Keys missing from the snapshot read as false,
	 * 0 or an empty string.
	 */
	public static void sendPvpArenaState(ServerPlayerEntity player) {
		if(player == null)
			throw new IllegalArgumentException("PvP arena state packet requires a server player.");
		CompoundNBT state = ShinobiPvpArenaSystem.createSnapshot(player);
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player),
				new PvpArenaStateS2CPacket(!state.func_74767_n("queue_locked"), state.func_74767_n("queued"), state.func_74767_n("in_match"),
						state.func_74762_e("arena_count"), state.func_74762_e("active_matches"), state.func_74762_e("queue_size"), state.func_74762_e("queue_position"),
						state.func_74762_e("match_seconds"), state.func_74762_e("remaining_seconds"), state.func_74779_i("arena"), state.func_74779_i("opponent")));
	}

	public static void sendEngagementRewardAction(EngagementRewardAction action, String entitlementId, UUID nonce, long expectedRevision) {
		IceeramenMod.PACKET_HANDLER.sendToServer(
				new EngagementRewardActionC2SPacket(action, entitlementId, nonce, expectedRevision));
	}

	public static void sendEngagementRewardState(ServerPlayerEntity player, CompoundNBT state) {
		if(player == null)
			throw new IllegalArgumentException("Engagement reward state packet requires a server player.");
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player),
				new EngagementRewardStateS2CPacket(state));
	}

	public static void sendPvpArenaMissions(ServerPlayerEntity player, CompoundNBT payload) {
		if(player == null)
			throw new IllegalArgumentException("PvP arena missions packet requires a server player.");
		if(payload == null)
			throw new IllegalArgumentException("PvP arena missions packet requires a payload.");
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player), new PvpArenaMissionsS2CPacket(payload));
	}

	/**
	 * Must run on the server world. The packet reaches every client tracking the entity and, for a
	 * player, that player too.
	 */
	public static void sendRockArmorVisual(LivingEntity entity) {
		if(entity == null)
			throw new IllegalArgumentException("Rock Armor visual packet requires a living entity.");
		if(entity.field_70170_p == null)
			throw new IllegalArgumentException("Rock Armor visual packet requires an attached world.");
		if(entity.field_70170_p.field_72995_K)
			throw new IllegalArgumentException("Rock Armor visual packet must be sent from the server.");
		RockArmorSystem.VisualSnapshot snapshot = RockArmorSystem.createVisualSnapshot(entity);
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity),
				new RockArmorVisualS2CPacket(entity.func_145782_y(), snapshot.active, snapshot.current, snapshot.max, snapshot.formationTick, snapshot.hitTick));
	}

	/**
	 * After broadcasting, the combat modifier summary is re-synced unless statusId is a summary
	 * status. This way sending the summary through this method does not start another summary
	 * sync.
	 */
	public static void sendStatusVisual(Entity entity, String statusId, boolean active, int amplifier) {
		if(entity == null)
			throw new IllegalArgumentException("Status visual packet requires an entity.");
		if(entity.field_70170_p == null)
			throw new IllegalArgumentException("Status visual packet requires an attached world.");
		if(entity.field_70170_p.field_72995_K)
			throw new IllegalArgumentException("Status visual packet must be sent from the server.");
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity),
				new StatusVisualS2CPacket(entity.func_145782_y(), statusId, active, amplifier));
		if(!StatusController.isCombatModifierSummaryStatusId(statusId))
			StatusController.syncCombatModifierSummary(entity);
	}

	/** Sends one status visual update to a single viewer. */
	public static void sendStatusVisualTo(ServerPlayerEntity viewer, Entity entity, String statusId, boolean active, int amplifier) {
		if(viewer == null)
			throw new IllegalArgumentException("Targeted status visual packet requires a viewer.");
		if(entity == null || entity.field_70170_p == null || entity.field_70170_p.field_72995_K)
			throw new IllegalArgumentException("Targeted status visual packet requires a server entity.");
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> viewer),
				new StatusVisualS2CPacket(entity.func_145782_y(), statusId, active, amplifier));
	}

	/** Sends Tenseigan orb state to clients tracking the entity and to the entity itself. */
	public static void sendTenseiganOrbState(LivingEntity entity, TenseiganTruthSeekingOrbSystem.Snapshot snapshot) {
		if(entity == null || entity.field_70170_p == null || entity.field_70170_p.field_72995_K)
			throw new IllegalArgumentException("Tenseigan orb state packet requires a server living entity.");
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity),
				new TenseiganOrbStateS2CPacket(entity.func_145782_y(), snapshot));
	}

	/** Sends Tenseigan orb state to a single viewer. */
	public static void sendTenseiganOrbStateTo(ServerPlayerEntity viewer, LivingEntity entity,
			TenseiganTruthSeekingOrbSystem.Snapshot snapshot) {
		if(viewer == null || entity == null || entity.field_70170_p == null || entity.field_70170_p.field_72995_K)
			throw new IllegalArgumentException("Targeted Tenseigan orb state packet requires a viewer and server living entity.");
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> viewer),
				new TenseiganOrbStateS2CPacket(entity.func_145782_y(), snapshot));
	}

	public static void sendDiscordLinkUrl(ServerPlayerEntity player, String url) {
		if(player == null)
			throw new IllegalArgumentException("Discord link packet requires a server player.");
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player), new DiscordLinkUrlS2CPacket(requireDiscordLinkUrl(url)));
	}

	/**
	 * Throws when there is no context or no server player sender.
	 */
	private static ServerPlayerEntity requireSender(NetworkEvent.Context context, String packetName) {
		if(context == null || context.getSender() == null)
			throw new IllegalStateException(packetName + " requires a server player sender.");
		return context.getSender();
	}

	/**
	 * Returns null when the economy service refuses the roll claim. Callers must treat null as a
	 * request to drop.
	 */
	private static ServerPlayerEntity admitRollClaimSender(NetworkEvent.Context context, String packetName) {
		ServerPlayerEntity player = requireSender(context, packetName);
		return BossDropEconomyService.tryRollClaim(player) ? player : null;
	}

	/**
	 * Returns null when the economy service refuses the progression request. Callers must treat
	 * null as a request to drop.
	 */
	private static ServerPlayerEntity admitProgressionSender(NetworkEvent.Context context, String packetName) {
		ServerPlayerEntity player = requireSender(context, packetName);
		return BossDropEconomyService.tryProgressionRequest(player) ? player : null;
	}

	/**
	 * Any unread byte after decoding means the decoder read less than the encoder wrote, so the
	 * packet is rejected instead of being handled with misaligned fields.
	 */
	private static void requireNoTrailingBytes(PacketBuffer buffer, String packetName) {
		int trailingBytes = buffer.readableBytes();
		if(trailingBytes != 0)
			throw new IllegalStateException(packetName + " contains " + trailingBytes + " unexpected trailing byte(s).");
	}

}
