/*
 * Routes decoded IceeMenu packet payloads on the logical client into state holders, overlays and
 * screens. Most handlers forward their arguments unchanged. The handlers with logic decide whether
 * to open a screen or reuse one. Hub snapshots open the hub unless a boss-drop reveal screen is
 * showing. Boss-drop state is handed to any open reveal screen before a new one is opened. Roll
 * reveals leave a screen alone when it already shows the same batch. Economy reveals are
 * deduplicated by transaction id in a bounded, insertion-ordered set that persists across calls,
 * and link and status-visual packets are validated and throw on bad input.
 */
package net.mcreator.iceeramen.client.network;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.mcreator.iceeramen.client.jutsu.ItachiAmaterasuVisualClientState;
import net.mcreator.iceeramen.client.render.inferno.InfernoSwordFlameVisualClientState;
import net.mcreator.iceeramen.client.render.mode.RockArmorVisualState;
import net.mcreator.iceeramen.client.render.mode.TailedBeastCloakVisualState;
import net.mcreator.iceeramen.gui.shinobi.IceeHudAnimationState;
import net.mcreator.iceeramen.gui.shinobi.IceeRamenHubScreen;
import net.mcreator.iceeramen.gui.shinobi.PermanentSquadHudClientState;
import net.mcreator.iceeramen.gui.shinobi.PvpArenaMatchOverlay;
import net.mcreator.iceeramen.gui.shinobi.ScorchCountdownOverlay;
import net.mcreator.iceeramen.gui.shinobi.ShinobiClanRerollScreen;
import net.mcreator.iceeramen.gui.shinobi.ShinobiDamageFeedbackClientState;
import net.mcreator.iceeramen.gui.shinobi.ShinobiDropNotificationClientState;
import net.mcreator.iceeramen.gui.shinobi.ShinobiEnhancedRollScreen;
import net.mcreator.iceeramen.gui.shinobi.ShinobiRollRevealOverlay;
import net.mcreator.iceeramen.gui.shinobi.ShinobiSageModeRollScreen;
import net.mcreator.iceeramen.gui.shinobi.ShinobiSwordRollScreen;
import net.mcreator.iceeramen.gui.shinobi.ShinobiTailedBeastRevealScreen;
import net.mcreator.iceeramen.systems.integration.xaero.XaeroFastTravelClientBridge;
import net.mcreator.iceeramen.systems.progression.HubOpenTarget;
import net.mcreator.iceeramen.systems.progression.IceeMenuClientState;
import net.mcreator.iceeramen.systems.progression.ShinobiTutorialClientState;
import net.mcreator.iceeramen.systems.progression.StatusController;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screen.ConfirmOpenLinkScreen;
import net.minecraft.client.gui.screen.Screen;
import net.minecraft.entity.Entity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.Util;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Dedicated logical-client dispatch for IceeMenu packets. */
@OnlyIn(Dist.CLIENT)
public final class IceeMenuClientPacketHandler {
	/**
	 * Upper bound on the trimmed link length enforced by requireDiscordLinkUrl.
	 */
	private static final int DISCORD_LINK_URL_MAX_LENGTH = 2048;
	private static final int MAX_SEEN_ECONOMY_REVEALS = 128;
	/**
	 * Insertion order makes the iterator's first element the oldest id, which acceptEconomyReveal
	 * evicts once the set grows past MAX_SEEN_ECONOMY_REVEALS; the set is static, so it spans
	 * every packet handled by this class.
	 */
	private static final Set<String> SEEN_ECONOMY_REVEALS = new LinkedHashSet<>();

	private IceeMenuClientPacketHandler() {
	}

	/**
	 * All three state holders take the snapshot before any screen is opened. Boss-drop
	 * reconciliation runs last, on the nested "boss_drops" compound, so it can still open a reveal
	 * over the hub that was just opened.
	 */
	public static void handleMenuSnapshot(CompoundNBT snapshot, int openTargetId) {
		HubOpenTarget openTarget = HubOpenTarget.fromNetworkId(openTargetId);
		IceeMenuClientState.acceptSnapshot(snapshot);
		ShinobiTutorialClientState.acceptSnapshot(snapshot.func_74775_l("tutorial"));
		XaeroFastTravelClientBridge.acceptSnapshot(snapshot);
		if (openTarget.opensScreen()) {
			Minecraft minecraft = Minecraft.func_71410_x();
			// An open enhanced-roll or tailed-beast reveal screen keeps the hub from replacing it;
			// a null client falls through to openHubShell, which throws.
			if (minecraft == null || (!(minecraft.field_71462_r instanceof ShinobiEnhancedRollScreen)
					&& !(minecraft.field_71462_r instanceof ShinobiTailedBeastRevealScreen))) {
				openHubShell(openTarget, "validated hub snapshot");
			}
		}
		reconcileBossDropReveal(snapshot.func_74775_l("boss_drops"));
	}

	/**
	 * When the hub is already open it is reused: only a MISSIONS_BOARD target refocuses it, and
	 * other targets leave it unchanged. Otherwise a new hub is opened, built by the mission-board
	 * factory for that target.
	 */
	private static void openHubShell(HubOpenTarget openTarget, String source) {
		Minecraft minecraft = Minecraft.func_71410_x();
		if (minecraft == null) {
			throw new IllegalStateException(source + " requires a Minecraft client.");
		}
		if (minecraft.field_71462_r instanceof IceeRamenHubScreen) {
			if (openTarget == HubOpenTarget.MISSIONS_BOARD) {
				((IceeRamenHubScreen) minecraft.field_71462_r).focusMissionBoard();
			}
			return;
		}
		minecraft.func_147108_a(openTarget == HubOpenTarget.MISSIONS_BOARD
				? IceeRamenHubScreen.missionBoardScreen()
				: new IceeRamenHubScreen());
	}

	public static void handleCooldown(int slot, int remainingTicks, int totalTicks) {
		IceeMenuClientState.setCombatCooldown(slot, remainingTicks, totalTicks);
	}

	public static void handleVillageMissionProgress(CompoundNBT progress) {
		IceeMenuClientState.acceptVillageMissionProgress(progress);
	}

	public static void handleBossDropState(CompoundNBT state) {
		IceeMenuClientState.acceptBossDropState(state);
		reconcileBossDropReveal(state);
	}

	/**
	 * Open reveal screens get the state first. One that already shows the active batch of its own
	 * type keeps it, and handling stops. Otherwise the screen still receives the state, and then a
	 * new reveal screen may open over the current screen. Example: an active "tailed_beast_card"
	 * batch "b2" arrives while the enhanced screen shows "b1". The enhanced screen gets the state,
	 * the current screen is read again, and a tailed-beast reveal screen is opened for "b2". Types
	 * that are neither tailed-beast nor enhanced throw.
	 */
	private static void reconcileBossDropReveal(CompoundNBT state) {
		if (state == null) {
			return;
		}
		Minecraft minecraft = Minecraft.func_71410_x();
		if (minecraft == null) {
			return;
		}
		CompoundNBT reveal = state.func_74775_l("reveal_batch");
		String revealType = reveal.func_74779_i("reveal_type");
		Screen current = minecraft.field_71462_r;
		if (current instanceof ShinobiEnhancedRollScreen) {
			ShinobiEnhancedRollScreen enhanced = (ShinobiEnhancedRollScreen) current;
			if (reveal.func_74767_n("active") && isEnhancedRevealType(revealType)
					&& enhanced.isBatch(reveal.func_74779_i("batch_id"))) {
				enhanced.acceptBossDropState(state);
				return;
			}
			enhanced.acceptBossDropState(state);
			// The open screen is read again because acceptBossDropState may have replaced or
			// closed it, and a new reveal must return to whatever is now showing.
			current = minecraft.field_71462_r;
		}
		if (current instanceof ShinobiTailedBeastRevealScreen) {
			ShinobiTailedBeastRevealScreen tailedBeast = (ShinobiTailedBeastRevealScreen) current;
			if (reveal.func_74767_n("active") && "tailed_beast_card".equals(revealType)
					&& tailedBeast.isBatch(reveal.func_74779_i("batch_id"))) {
				tailedBeast.acceptBossDropState(state);
				return;
			}
			tailedBeast.acceptBossDropState(state);
			current = minecraft.field_71462_r;
		}
		if (!reveal.func_74767_n("active")) {
			return;
		}
		if ("tailed_beast_card".equals(revealType)) {
			minecraft.func_147108_a(new ShinobiTailedBeastRevealScreen(reveal, current));
		} else if (isEnhancedRevealType(revealType)) {
			minecraft.func_147108_a(new ShinobiEnhancedRollScreen(reveal, current));
		} else {
			throw new IllegalStateException("Unknown durable Boss Drops reveal type '" + revealType + "'.");
		}
	}

	/**
	 * A missing or empty reveal type counts as enhanced, so a reveal batch without "reveal_type"
	 * opens the enhanced roll screen.
	 */
	private static boolean isEnhancedRevealType(String revealType) {
		return revealType == null || revealType.isEmpty() || "enhanced_dna".equals(revealType)
				|| "enhanced_clan".equals(revealType);
	}

	public static void handleJutsuBurnoutState(int remainingTicks, int totalTicks, int freeCastsRemaining, int delayTicks,
			long blockedPulseTick) {
		IceeMenuClientState.setJutsuBurnout(remainingTicks, totalTicks, freeCastsRemaining, delayTicks,
				blockedPulseTick);
	}

	/**
	 * Temporary-trial snapshots go only to the jonin leadership HUD. Otherwise the squad HUD gets
	 * non-null snapshots, and the permanent squad HUD state receives the snapshot even when it is
	 * null.
	 */
	public static void handleSquadHudHealth(CompoundNBT snapshot) {
		if (snapshot != null && snapshot.func_74767_n("temporary_trial")) {
			IceeMenuClientState.acceptJoninLeadershipHud(snapshot);
			return;
		}
		if (snapshot != null) {
			IceeMenuClientState.acceptSquadHud(snapshot);
		}
		PermanentSquadHudClientState.accept(snapshot);
	}

	public static void handleCombatModeState(boolean enabled) {
		IceeMenuClientState.setCombatModeMirror(enabled);
	}

	public static void handleCombatSlotsState(String[] requirementIds) {
		IceeMenuClientState.setCombatSlotsState(requirementIds);
	}

	public static void handleCombatSlotMutationResult(int slot, String requirementId, boolean accepted) {
		IceeRamenHubScreen.handleCombatSlotMutationResult(slot, requirementId, accepted);
	}

	public static void handleSlotAnimation(int slot, int mode) {
		IceeHudAnimationState.handleSlotAnimation(slot, mode);
	}

	public static void handleScorchCountdown(int ownerId, int remainingTicks, boolean charging, boolean clear) {
		// A clear request wins; remainingTicks and charging are then ignored.
		if (clear) {
			ScorchCountdownOverlay.clear(ownerId);
		} else {
			ScorchCountdownOverlay.show(ownerId, remainingTicks, charging);
		}
	}

	/**
	 * Each of the three batch types opens its own roll screen, unless that screen is already
	 * showing the same batch id, which makes repeated packets no-ops. Any other type, including
	 * the empty type used for a null reveal, goes through the economy dedupe and then to the
	 * overlay.
	 */
	public static void handleRollReveal(CompoundNBT reveal) {
		String type = reveal == null ? "" : reveal.func_74779_i("type");
		if ("clan_batch".equals(type)) {
			Minecraft minecraft = Minecraft.func_71410_x();
			if (minecraft == null) {
				return;
			}
			if (minecraft.field_71462_r instanceof ShinobiClanRerollScreen
					&& ((ShinobiClanRerollScreen) minecraft.field_71462_r).isBatch(reveal.func_74779_i("id"))) {
				return;
			}
			// The new screen gets a return product from the hub when the hub is the current
			// screen; from any other screen it gets an empty string.
			minecraft.func_147108_a(new ShinobiClanRerollScreen(reveal,
					storeReturnProduct(minecraft.field_71462_r, type)));
			return;
		}
		if ("sage_mode_batch".equals(type)) {
			Minecraft minecraft = Minecraft.func_71410_x();
			if (minecraft == null) {
				return;
			}
			if (minecraft.field_71462_r instanceof ShinobiSageModeRollScreen
					&& ((ShinobiSageModeRollScreen) minecraft.field_71462_r).isBatch(reveal.func_74779_i("id"))) {
				return;
			}
			minecraft.func_147108_a(new ShinobiSageModeRollScreen(reveal,
					storeReturnProduct(minecraft.field_71462_r, type)));
			return;
		}
		if ("sword_batch".equals(type)) {
			Minecraft minecraft = Minecraft.func_71410_x();
			if (minecraft == null) {
				return;
			}
			if (minecraft.field_71462_r instanceof ShinobiSwordRollScreen
					&& ((ShinobiSwordRollScreen) minecraft.field_71462_r).isBatch(reveal.func_74779_i("id"))) {
				return;
			}
			minecraft.func_147108_a(new ShinobiSwordRollScreen(reveal,
					storeReturnProduct(minecraft.field_71462_r, type)));
			return;
		}
		// A transaction id that has already been seen drops the reveal, so the same economy roll
		// is not shown twice.
		if (!acceptEconomyReveal(reveal)) {
			return;
		}
		ShinobiRollRevealOverlay.show(reveal);
	}

	/**
	 * Reveals without a string-typed transaction id (NBT tag type 8) always pass. The id must
	 * parse as a UUID and equal its own canonical form. UUID.toString yields lowercase, so an
	 * uppercase id parses but fails the equality check and throws. A first-time id is recorded and
	 * passes, and a repeated id returns false.
	 */
	private static boolean acceptEconomyReveal(CompoundNBT reveal) {
		if (reveal == null || !reveal.func_150297_b("economy_transaction_id", 8)) {
			return true;
		}
		String raw = reveal.func_74779_i("economy_transaction_id");
		String transactionId;
		try {
			transactionId = UUID.fromString(raw).toString();
		} catch (IllegalArgumentException exception) {
			throw new IllegalStateException("Economy roll reveal has an invalid transaction id.", exception);
		}
		if (!transactionId.equals(raw)) {
			throw new IllegalStateException("Economy roll reveal transaction id is not canonical.");
		}
		if (!SEEN_ECONOMY_REVEALS.add(transactionId)) {
			return false;
		}
		// Trims the set back to the cap: adding the 129th distinct id removes the first one ever
		// added, leaving 128.
		while (SEEN_ECONOMY_REVEALS.size() > MAX_SEEN_ECONOMY_REVEALS) {
			Iterator<String> oldest = SEEN_ECONOMY_REVEALS.iterator();
			if (!oldest.hasNext()) {
				break;
			}
			oldest.next();
			oldest.remove();
		}
		return true;
	}

	/**
	 * Only the hub screen can supply a return product; any other screen, including null, yields an
	 * empty string.
	 */
	private static String storeReturnProduct(Screen screen, String revealType) {
		if (screen instanceof IceeRamenHubScreen) {
			return ((IceeRamenHubScreen) screen).storeReturnProductForRevealType(revealType);
		}
		return "";
	}

	public static void handleDropNotification(String itemName, String sourceName, String categoryLabel, int accentColor,
			int amount) {
		ShinobiDropNotificationClientState.add(itemName, sourceName, categoryLabel, accentColor, amount);
	}

	public static void handleDamageFeedback(int targetEntityId, float damage, int displayTypeId) {
		ShinobiDamageFeedbackClientState.onDamage(targetEntityId, damage, displayTypeId);
	}

	public static void handlePvpArenaTimer(int remainingTicks, String arenaName, String opponentName, boolean clear) {
		PvpArenaMatchOverlay.sync(remainingTicks, arenaName, opponentName, clear);
	}

	/**
	 * Every entity id updates the armor visual state, but the menu's rock-armor mirror is updated
	 * only when the id is the local player's.
	 */
	public static void handleRockArmorVisual(int entityId, boolean active, double current, double max, int formationTick,
			int hitTick) {
		RockArmorVisualState.accept(entityId, active, current, max, formationTick, hitTick);
		Minecraft minecraft = Minecraft.func_71410_x();
		if (minecraft != null && minecraft.field_71439_g != null && minecraft.field_71439_g.func_145782_y() == entityId) {
			IceeMenuClientState.acceptRockArmorState(active, current, max, formationTick, hitTick);
		}
	}

	public static void handleTailedBeastCloakVisual(int entityId, boolean active, String stageId, int tailCount,
			String beastId, long activationGameTick, long visualSeed) {
		TailedBeastCloakVisualState.accept(entityId, active, stageId, tailCount, beastId, activationGameTick,
				visualSeed);
	}

	/**
	 * Arguments are validated before the client is checked, so bad input throws even with no world
	 * loaded. A missing world or an unknown entity id is ignored silently. Both visual client
	 * states are told about the change before StatusController activates or clears the status on
	 * the entity.
	 */
	public static void handleStatusVisual(int entityId, String statusId, boolean active, int amplifier) {
		if (entityId <= 0) {
			throw new IllegalArgumentException("Status visual entity id must be positive: " + entityId + ".");
		}
		String validStatusId = requireStatusVisualId(statusId);
		if (amplifier < 0) {
			throw new IllegalArgumentException("Status visual amplifier cannot be negative: " + amplifier + ".");
		}
		Minecraft minecraft = Minecraft.func_71410_x();
		if (minecraft == null || minecraft.field_71441_e == null) {
			return;
		}
		Entity entity = minecraft.field_71441_e.func_73045_a(entityId);
		if (entity == null) {
			return;
		}
		InfernoSwordFlameVisualClientState.onStatusVisual(entityId, validStatusId, active, amplifier);
		ItachiAmaterasuVisualClientState.onStatusVisual(entityId, validStatusId, active, amplifier);
		if (active) {
			StatusController.activate(entity, validStatusId, -1, amplifier, "network");
		} else {
			StatusController.clear(entity, validStatusId);
		}
	}

	/**
	 * The URL is validated before any screen changes. The screen that was open is captured so the
	 * confirm callback can restore it whether the link was accepted or declined. The link is
	 * opened only on acceptance.
	 */
	public static void handleDiscordLinkUrl(String url) {
		String linkUrl = requireDiscordLinkUrl(url);
		Minecraft minecraft = Minecraft.func_71410_x();
		if (minecraft == null) {
			throw new IllegalStateException("Discord link URL packet requires a Minecraft client.");
		}
		Screen previous = minecraft.field_71462_r;
		minecraft.func_147108_a(new ConfirmOpenLinkScreen(accepted -> {
			if (accepted) {
				Util.func_110647_a().func_195640_a(linkUrl);
			}
			minecraft.func_147108_a(previous);
		}, linkUrl, false));
	}

	private static String requireDiscordLinkUrl(String url) {
		if (url == null || url.trim().isEmpty()) {
			throw new IllegalArgumentException("Discord link URL packet requires a link URL.");
		}
		String trimmed = url.trim();
		if (trimmed.length() > DISCORD_LINK_URL_MAX_LENGTH) {
			throw new IllegalArgumentException(
					"Discord link URL packet exceeds " + DISCORD_LINK_URL_MAX_LENGTH + " characters.");
		}
		String scheme;
		try {
			scheme = new URI(trimmed).getScheme();
		} catch (URISyntaxException exception) {
			throw new IllegalArgumentException("Discord link URL packet has an invalid link URL.", exception);
		}
		if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
			throw new IllegalArgumentException("Discord link URL packet requires an http or https link URL.");
		}
		return trimmed;
	}

	/**
	 * The status id must be non-blank, at most 128 characters after trimming, and free of space
	 * characters; the trimmed id is returned.
	 */
	private static String requireStatusVisualId(String statusId) {
		if (statusId == null || statusId.trim().isEmpty()) {
			throw new IllegalArgumentException("Status visual packet requires a status id.");
		}
		String trimmed = statusId.trim();
		if (trimmed.length() > 128) {
			throw new IllegalArgumentException("Status visual packet status id exceeds 128 characters.");
		}
		if (trimmed.indexOf(' ') >= 0) {
			throw new IllegalArgumentException("Status visual packet status id cannot contain spaces: " + trimmed + ".");
		}
		return trimmed;
	}
}
