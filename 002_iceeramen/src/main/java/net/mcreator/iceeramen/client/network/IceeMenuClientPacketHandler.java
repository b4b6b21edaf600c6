/*
 * Client-side receiving end for this mod's server packets: each public handle method takes
 * already-decoded packet fields and passes them to client mirrors, HUD overlays or screens. Menu
 * snapshots first go through the delta merger in IceeMenuSnapshotDelta, then fan out to several
 * mirrors and may open the hub. Boss-drop and roll reveals decide whether a screen that is already
 * open takes the data or a new screen is shown. The only state the class owns is a bounded,
 * insertion-ordered set of economy transaction ids, used to drop repeated reveals. Several
 * handlers throw on malformed input instead of ignoring it.
 */
package net.mcreator.iceeramen.client.network;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.client.jutsu.ItachiAmaterasuVisualClientState;
import net.mcreator.iceeramen.client.movement.DeepForestEmergenceClientLockState;
import net.mcreator.iceeramen.client.render.asura.AsuraVisualState;
import net.mcreator.iceeramen.client.render.control.CombatControlBurstClientVisualState;
import net.mcreator.iceeramen.client.render.inferno.InfernoSwordFlameVisualClientState;
import net.mcreator.iceeramen.client.render.jutsu.ExplosionC3AimClient;
import net.mcreator.iceeramen.client.render.mode.RockArmorVisualState;
import net.mcreator.iceeramen.client.render.mode.TailedBeastCloakVisualState;
import net.mcreator.iceeramen.client.render.mode.TenseiganTruthSeekingOrbAuthorityClientState;
import net.mcreator.iceeramen.client.render.mode.TenseiganTruthSeekingOrbClientState;
import net.mcreator.iceeramen.gui.scroll.firstjoin.FirstJoinFlow;
import net.mcreator.iceeramen.gui.scroll.hub.HubRouter;
import net.mcreator.iceeramen.gui.scroll.hub.pages.LabPage;
import net.mcreator.iceeramen.gui.scroll.hub.pages.RewardsPage;
import net.mcreator.iceeramen.gui.scroll.roll.RollBoard;
import net.mcreator.iceeramen.gui.scroll.roll.RollScreen;
import net.mcreator.iceeramen.gui.shinobi.AkimichiMultiSizeChargeOverlay;
import net.mcreator.iceeramen.gui.shinobi.AlmightyPushChargeOverlay;
import net.mcreator.iceeramen.gui.shinobi.IceeHudAnimationState;
import net.mcreator.iceeramen.gui.shinobi.PermanentSquadHudClientState;
import net.mcreator.iceeramen.gui.shinobi.PvpArenaMatchOverlay;
import net.mcreator.iceeramen.gui.shinobi.ScorchCountdownOverlay;
import net.mcreator.iceeramen.gui.shinobi.ShinobiDamageFeedbackClientState;
import net.mcreator.iceeramen.gui.shinobi.ShinobiDropNotificationClientState;
import net.mcreator.iceeramen.gui.shinobi.ShinobiEnhancedRollScreen;
import net.mcreator.iceeramen.gui.shinobi.ShinobiRollRevealOverlay;
import net.mcreator.iceeramen.gui.shinobi.ShinobiTailedBeastRevealScreen;
import net.mcreator.iceeramen.systems.integration.xaero.XaeroFastTravelClientBridge;
import net.mcreator.iceeramen.systems.progression.HubOpenTarget;
import net.mcreator.iceeramen.systems.progression.IceeMenuClientState;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.IceeMenuSnapshotDelta;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiTutorialClientState;
import net.mcreator.iceeramen.systems.progression.StatusController;
import net.mcreator.iceeramen.systems.progression.TenseiganAppearanceSettings;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screen.ConfirmOpenLinkScreen;
import net.minecraft.client.gui.screen.Screen;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.Util;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.common.util.Constants;

@OnlyIn(Dist.CLIENT)
public final class IceeMenuClientPacketHandler {
	/**
	 * Limit on the trimmed link length, checked before the URI is parsed.
	 */
	private static final int DISCORD_LINK_URL_MAX_LENGTH = 2048;
	/**
	 * Once the set grows past this size, the oldest ids are evicted.
	 */
	private static final int MAX_SEEN_ECONOMY_REVEALS = 4096;
	/**
	 * A LinkedHashSet keeps insertion order, so its iterator yields the oldest id first;
	 * acceptEconomyReveal relies on this for first-in, first-out eviction. It is static and lives
	 * for the whole client session, and nothing in this class clears it.
	 */
	private static final Set<String> SEEN_ECONOMY_REVEALS = new LinkedHashSet<>();

	private IceeMenuClientPacketHandler() {
	}

	/**
	 * If no world is loaded or the id is unknown to the client, the packet is dropped without
	 * error.
	 */
	public static void handleTenseiganAppearance(int entityId, boolean cosmeticsEnabled, boolean useTcmSusanooColor) {
		Minecraft minecraft = Minecraft.func_71410_x();
		if (minecraft.field_71441_e == null)
			return;
		Entity entity = minecraft.field_71441_e.func_73045_a(entityId);
		if (entity != null)
			TenseiganAppearanceSettings.applyMirror(entity, cosmeticsEnabled, useTcmSusanooColor);
	}

	/**
	 * Delta packets are merged into the snapshot held by IceeMenuSnapshotDelta.CLIENT. A null
	 * result means nothing is applied; if the merger also reports a pending recovery request, an
	 * IceeMenuOpenRequestC2SPacket is sent to the server. Only a non-null merged snapshot reaches
	 * handleMenuSnapshot.
	 */
	public static void handleMenuSnapshotPacket(boolean full, long serverRevision, long baseRevision,
			CompoundNBT payload, List<String> deletedKeys, int openTargetId) {
		CompoundNBT snapshot = IceeMenuSnapshotDelta.CLIENT.apply(full, serverRevision, baseRevision, payload,
				deletedKeys);
		if (snapshot == null) {
			if (IceeMenuSnapshotDelta.CLIENT.takeRecoveryRequest())
				IceeramenMod.PACKET_HANDLER
						.sendToServer(new IceeMenuNetwork.IceeMenuOpenRequestC2SPacket(false));
			return;
		}
		handleMenuSnapshot(snapshot, openTargetId);
	}

	/**
	 * IceeMenuClientState takes the snapshot before anything else, so every later step reads the
	 * same data.
	 */
	public static void handleMenuSnapshot(CompoundNBT snapshot, int openFlag) {
		HubOpenTarget openTarget = HubOpenTarget.fromNetworkId(openFlag);
		IceeMenuClientState.acceptSnapshot(snapshot);
		Minecraft minecraft = Minecraft.func_71410_x();
		if (minecraft.field_71439_g != null) {
			CompoundNBT appearance = snapshot.func_74775_l("tenseigan_appearance");
			// A missing use_tcm_susanoo_color key means true. For an empty appearance compound the
			// flags become show_cosmetics false (the NBT default for a missing boolean) and
			// use_tcm_susanoo_color true.
			TenseiganAppearanceSettings.applyMirror(minecraft.field_71439_g, appearance.func_74767_n("show_cosmetics"),
					!appearance.func_74764_b("use_tcm_susanoo_color")
							|| appearance.func_74767_n("use_tcm_susanoo_color"));
		}
		refreshLocalMaxChakraMirror(snapshot);
		PermanentSquadHudClientState.accept(snapshot.func_74775_l("squad"));
		ShinobiTutorialClientState.acceptSnapshot(snapshot.func_74775_l("tutorial"));
		XaeroFastTravelClientBridge.acceptSnapshot(snapshot);
		// The hub is not opened while an enhanced roll or tailed beast reveal screen is showing,
		// so the reveal stays on screen.
		if (openTarget.opensScreen() && (minecraft == null
				|| !(minecraft.field_71462_r instanceof ShinobiEnhancedRollScreen)
						&& !(minecraft.field_71462_r instanceof ShinobiTailedBeastRevealScreen)))
			openHubShell(openTarget, "validated hub snapshot");
		// The reveal is reconciled after the hub may have been opened. A new reveal screen
		// therefore records the hub as the screen to return to.
		reconcileBossDropReveal(snapshot.func_74775_l("boss_drops"));
	}

	/**
	 * A missing max_chakra key reads as 0.0 under NBT defaults and is still forwarded.
	 */
	private static void refreshLocalMaxChakraMirror(CompoundNBT snapshot) {
		Minecraft minecraft = Minecraft.func_71410_x();
		if (minecraft == null || minecraft.field_71439_g == null) {
			return;
		}
		ShinobiBuildSystem.updateClientMaxChakraMirror(minecraft.field_71439_g, snapshot.func_74769_h("max_chakra"));
	}

	/**
	 * If a hub screen is already open, it is kept rather than replaced; only the missions board
	 * target refocuses it. Otherwise the mission board or the plain hub is shown. The reason text
	 * only appears in the exception thrown when there is no client.
	 */
	private static void openHubShell(HubOpenTarget target, String reason) {
		Minecraft minecraft = Minecraft.func_71410_x();
		if (minecraft == null)
			throw new IllegalStateException(reason + " requires a Minecraft client.");
		if (HubRouter.isHub(minecraft.field_71462_r)) {
			if (target == HubOpenTarget.MISSIONS_BOARD)
				HubRouter.focusMissionBoard(minecraft.field_71462_r);
			return;
		}
		minecraft.func_147108_a(target == HubOpenTarget.MISSIONS_BOARD ? HubRouter.missionBoard() : HubRouter.hub());
	}

	public static void handleCooldown(int slot, int remainingTicks, int totalTicks) {
		IceeMenuClientState.setCombatCooldown(slot, remainingTicks, totalTicks);
	}

	public static void handleDeepForestCastResult(boolean accepted) {
		DeepForestEmergenceClientLockState.acceptCastResult(accepted);
	}

	public static void handleVillageMissionProgress(CompoundNBT payload) {
		IceeMenuClientState.acceptVillageMissionProgress(payload);
	}

	/**
	 * Stored state is updated first, then the reveal flow runs on the same payload.
	 */
	public static void handleBossDropState(CompoundNBT payload) {
		IceeMenuClientState.acceptBossDropState(payload);
		reconcileBossDropReveal(payload);
	}

	public static void handleEngagementRewardState(CompoundNBT payload) {
		IceeMenuClientState.acceptEngagementRewardState(payload);
	}

	/**
	 * Open reveal screens get the payload first. If the active batch belongs to an open screen,
	 * that screen alone handles it. Otherwise an inactive reveal stops here, and an active one is
	 * routed by type: enhanced_dna to the lab page, durable boards to a RollScreen, tailed beast
	 * cards and other enhanced types to fresh reveal screens. Any other type throws.
	 */
	private static void reconcileBossDropReveal(CompoundNBT payload) {
		if (payload == null) {
			return;
		}
		Minecraft minecraft = Minecraft.func_71410_x();
		if (minecraft == null) {
			return;
		}
		CompoundNBT reveal = payload.func_74775_l("reveal_batch");
		String revealType = reveal.func_74779_i("reveal_type");
		Screen screen = minecraft.field_71462_r;
		if (screen instanceof ShinobiEnhancedRollScreen) {
			ShinobiEnhancedRollScreen rollScreen = (ShinobiEnhancedRollScreen) screen;
			// The screen handles its own batch, and nothing else is opened.
			if (reveal.func_74767_n("active") && isEnhancedRevealType(revealType)
					&& rollScreen.isBatch(reveal.func_74779_i("batch_id"))) {
				rollScreen.acceptBossDropState(payload);
				return;
			}
			// A screen showing a different batch still receives the payload. Its handling may
			// change the current screen, so the screen is read again afterwards.
			rollScreen.acceptBossDropState(payload);
			screen = minecraft.field_71462_r;
		}
		if (screen instanceof ShinobiTailedBeastRevealScreen) {
			ShinobiTailedBeastRevealScreen beastScreen = (ShinobiTailedBeastRevealScreen) screen;
			if (reveal.func_74767_n("active") && "tailed_beast_card".equals(revealType)
					&& beastScreen.isBatch(reveal.func_74779_i("batch_id"))) {
				beastScreen.acceptBossDropState(payload);
				return;
			}
			beastScreen.acceptBossDropState(payload);
			screen = minecraft.field_71462_r;
		}
		// Nothing below runs unless the reveal is active.
		if (!reveal.func_74767_n("active")) {
			return;
		}
		// This is checked before the durable-board lookup, so enhanced_dna never opens a
		// RollScreen here. A batch that has already been acknowledged is not shown again.
		if ("enhanced_dna".equals(revealType)) {
			if (!RollScreen.acknowledged(reveal.func_74779_i("batch_id")))
				LabPage.showEnhancedBatch(reveal);
			return;
		}
		RollBoard durableBoard = RollBoard.forRevealType(revealType);
		// Durable batches that were already acknowledged are skipped. An open RollScreen is
		// reused, and it takes the reveal only if it is not already showing that batch id.
		if (durableBoard != null && durableBoard.durable) {
			if (RollScreen.acknowledged(reveal.func_74779_i("batch_id")))
				return;
			if (screen instanceof RollScreen) {
				RollScreen rollScreen = (RollScreen) screen;
				if (!rollScreen.isBatch(reveal.func_74779_i("batch_id")))
					rollScreen.acceptDurable(reveal);
				return;
			}
			// The new board screen uses a count of 1 and the board's credit key. The reveal is
			// given to it only after it has been shown.
			RollScreen rollScreen = new RollScreen(durableBoard, 1, durableBoard.creditKey());
			minecraft.func_147108_a(rollScreen);
			rollScreen.acceptDurable(reveal);
		} else if ("tailed_beast_card".equals(revealType)) {
			// The screen open at this point is passed along as the screen to return to.
			minecraft.func_147108_a(new ShinobiTailedBeastRevealScreen(reveal, screen));
		} else if (isEnhancedRevealType(revealType)) {
			minecraft.func_147108_a(new ShinobiEnhancedRollScreen(reveal, screen));
		} else {
			// This is reached only by an active reveal whose type matches no durable board and is
			// neither a tailed beast card nor an enhanced type.
			throw new IllegalStateException("Unknown durable Boss Drops reveal type '" + revealType + "'.");
		}
	}

	/**
	 * A null or empty type counts as enhanced. An active reveal without a type, with no durable
	 * board matched for it, therefore opens ShinobiEnhancedRollScreen.
	 */
	private static boolean isEnhancedRevealType(String revealType) {
		return revealType == null || revealType.isEmpty() || "enhanced_dna".equals(revealType)
				|| "enhanced_clan".equals(revealType) || "summoning_contract".equals(revealType);
	}

	public static void handleJutsuBurnoutState(int remaining, int total, int drawnThisWindow, int drawDelay,
			long lastReplacementGameTime) {
		IceeMenuClientState.setJutsuBurnout(remaining, total, drawnThisWindow, drawDelay, lastReplacementGameTime);
	}

	/**
	 * Temporary trial payloads go only to the jonin leadership HUD and never reach the permanent
	 * squad HUD. A null payload skips IceeMenuClientState but is still passed to
	 * PermanentSquadHudClientState.
	 */
	public static void handleSquadHudHealth(CompoundNBT payload) {
		if (payload != null && payload.func_74767_n("temporary_trial")) {
			IceeMenuClientState.acceptJoninLeadershipHud(payload);
			return;
		}
		if (payload != null)
			IceeMenuClientState.acceptSquadHud(payload);
		PermanentSquadHudClientState.accept(payload);
	}

	public static void handleCombatModeState(boolean active) {
		IceeMenuClientState.setCombatModeMirror(active);
	}

	public static void handleCombatSlotsState(int activeHotbar, String[] slots) {
		// The previous hotbar is read before it is overwritten. The animation and router are
		// notified only when a hotbar was already mirrored and it changes. For example, 0 followed
		// by 1 triggers the cycle, but the first sync never does.
		boolean hadHotbar = IceeMenuClientState.hasActiveCombatHotbarMirror();
		int previousHotbar = IceeMenuClientState.getActiveCombatHotbar();
		IceeMenuClientState.setCombatSlotsState(activeHotbar, slots);
		if (hadHotbar && previousHotbar != activeHotbar) {
			IceeHudAnimationState.handleCombatHotbarCycle();
			HubRouter.handleCombatHotbarChanged();
		}
	}

	public static void handleCombatSlotMutationResult(int slot, String actionId, boolean accepted) {
		HubRouter.handleCombatSlotMutationResult(slot, actionId, accepted);
	}

	/**
	 * Every slot animation goes to all four consumers; each decides for itself whether the slot
	 * and kind concern it.
	 */
	public static void handleSlotAnimation(int slot, int kind) {
		IceeHudAnimationState.handleSlotAnimation(slot, kind);
		AlmightyPushChargeOverlay.handleSlotAnimation(slot, kind);
		AkimichiMultiSizeChargeOverlay.handleSlotAnimation(slot, kind);
		ExplosionC3AimClient.handleSlotAnimation(slot, kind);
	}

	public static void handleScorchCountdown(int targetId, int ticks, boolean critical, boolean expired) {
		// An expired countdown is cleared whatever ticks and critical say.
		if (expired)
			ScorchCountdownOverlay.clear(targetId);
		else
			ScorchCountdownOverlay.show(targetId, ticks, critical);
	}

	/**
	 * Types are routed in a fixed order: batch claims, story seal offers, durable board batches,
	 * then all others. Only that last group goes through economy deduplication, then the hub's
	 * offer, then a type-specific display. A null payload is treated as type "".
	 */
	public static void handleRollReveal(CompoundNBT payload) {
		String type = payload == null ? "" : payload.func_74779_i("type");
		if ("batch_claim".equals(type)) {
			Minecraft minecraft = Minecraft.func_71410_x();
			// A batch claim is dropped when no RollScreen is open.
			if (minecraft != null && minecraft.field_71462_r instanceof RollScreen)
				((RollScreen) minecraft.field_71462_r).acceptClaim(payload);
			return;
		}
		if ("story_seal_offer".equals(type)) {
			Minecraft minecraft = Minecraft.func_71410_x();
			// The story seal screen opens only over the bare game, with a player present and no
			// screen showing.
			if (minecraft != null && minecraft.field_71439_g != null && minecraft.field_71462_r == null)
				RollScreen.openStorySeal(payload.func_74779_i("arc"), 1, null);
			return;
		}
		if (RollBoard.forRevealType(type) != null) {
			Minecraft minecraft = Minecraft.func_71410_x();
			if (minecraft == null)
				return;
			if (minecraft.field_71462_r instanceof RollScreen) {
				RollScreen screen = (RollScreen) minecraft.field_71462_r;
				// A batch that is already showing is not fed again.
				if (!screen.isBatch(payload.func_74779_i("id")))
					screen.acceptBatch(payload);
				return;
			}
			// The current screen is stored through HubRouter before being replaced, so the roll
			// screen can return to it. An empty product becomes null.
			String returnProduct = storeReturnProduct(minecraft.field_71462_r, type);
			RollScreen screen = new RollScreen(RollBoard.forRevealType(type), 1,
					returnProduct == null || returnProduct.isEmpty() ? null : returnProduct);
			minecraft.func_147108_a(screen);
			screen.acceptBatch(payload);
			return;
		}
		if (!acceptEconomyReveal(payload))
			return;
		if (HubRouter.offerReveal(payload))
			return;
		if ("starter_nature".equals(type)) {
			FirstJoinFlow.showStarterReveal(payload);
		} else if ("engagement_reward_credit".equals(type)) {
			RewardsPage.queueRoll(payload);
		} else {
			ShinobiRollRevealOverlay.show(payload);
		}
	}

	/**
	 * Returns false only for a transaction id that has been seen before. Payloads without a string
	 * id always pass. The id must already be in the form UUID.toString produces: an uppercase id,
	 * or a short form such as 1-1-1-1-1, parses but differs after round-tripping, so it throws.
	 */
	private static boolean acceptEconomyReveal(CompoundNBT payload) {
		if (payload == null || !payload.func_150297_b("economy_transaction_id", Constants.NBT.TAG_STRING))
			return true;
		String rawTransactionId = payload.func_74779_i("economy_transaction_id");
		String transactionId;
		try {
			transactionId = UUID.fromString(rawTransactionId).toString();
		} catch (IllegalArgumentException exception) {
			throw new IllegalStateException("Economy roll reveal has an invalid transaction id.", exception);
		}
		if (!transactionId.equals(rawTransactionId))
			throw new IllegalStateException("Economy roll reveal transaction id is not canonical.");
		// A repeated id means the reveal was already shown, so the caller stops.
		if (!SEEN_ECONOMY_REVEALS.add(transactionId)) {
			return false;
		}
		// Ids are added one at a time, so in practice this removes one entry. At 4097 entries the
		// first id inserted is evicted, which brings the set back to 4096.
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

	private static String storeReturnProduct(Screen previous, String revealType) {
		return HubRouter.storeReturnProduct(previous, revealType);
	}

	public static void handleDropNotification(String itemName, String itemId, String rarity, int rarityColor,
			int count) {
		ShinobiDropNotificationClientState.add(itemName, itemId, rarity, rarityColor, count);
	}

	public static void handleDamageFeedback(int targetId, float amount, int displayMode) {
		ShinobiDamageFeedbackClientState.onDamage(targetId, amount, displayMode);
	}

	public static void handlePvpArenaTimer(int ticks, String arenaId, String countdownText, boolean clear) {
		PvpArenaMatchOverlay.sync(ticks, arenaId, countdownText, clear);
	}

	public static void handlePvpArenaState(CompoundNBT payload) {
		IceeMenuClientState.acceptPvpArenaState(payload);
	}

	public static void handlePvpArenaMissions(CompoundNBT payload) {
		IceeMenuClientState.acceptPvpArenaMissions(payload);
	}

	public static void handleRockArmorVisual(int entityId, boolean active, double current, double total,
			int startTick, int endTick) {
		// Every entity's visual state is updated; the HUD mirror in IceeMenuClientState changes
		// only when the id is the local player's.
		RockArmorVisualState.accept(entityId, active, current, total, startTick, endTick);
		Minecraft minecraft = Minecraft.func_71410_x();
		if (minecraft != null && minecraft.field_71439_g != null && minecraft.field_71439_g.func_145782_y() == entityId) {
			IceeMenuClientState.acceptRockArmorState(active, current, total, startTick, endTick);
		}
	}

	public static void handleTailedBeastCloakVisual(int entityId, boolean active, String cloakId, int tailCount, String pool,
			long startGameTime, long seed) {
		TailedBeastCloakVisualState.accept(entityId, active, cloakId, tailCount, pool, startGameTime, seed);
	}

	/**
	 * Validation runs before the world check, so malformed packets throw even when no world is
	 * loaded. An entity unknown to the client ends the handling without error.
	 */
	public static void handleStatusVisual(int entityId, String statusId, boolean active, int stacks) {
		if (entityId <= 0) {
			throw new IllegalArgumentException("Status visual entity id must be positive: " + entityId + ".");
		}
		String validStatusId = requireStatusVisualId(statusId);
		if (stacks < 0) {
			throw new IllegalArgumentException("Status visual amplifier cannot be negative: " + stacks + ".");
		}
		Minecraft minecraft = Minecraft.func_71410_x();
		if (minecraft == null || minecraft.field_71441_e == null)
			return;
		Entity entity = minecraft.field_71441_e.func_73045_a(entityId);
		if (entity == null)
			return;
		// The combat burst and Asura handlers can claim the status and stop the rest. The inferno
		// and Amaterasu handlers both see every status that gets past them, before
		// StatusController is updated with -1 and the source tag network.
		if (CombatControlBurstClientVisualState.onStatusVisual(entityId, validStatusId, active, stacks))
			return;
		if (AsuraVisualState.accept(entity, validStatusId, active, stacks))
			return;
		InfernoSwordFlameVisualClientState.onStatusVisual(entityId, validStatusId, active, stacks);
		ItachiAmaterasuVisualClientState.onStatusVisual(entityId, validStatusId, active, stacks);
		if (active)
			StatusController.activate(entity, validStatusId, -1, stacks, "network");
		else
			StatusController.clear(entity, validStatusId);
		if ("akimichi_multi_size".equals(validStatusId))
			entity.func_213323_x_();
	}

	public static void handleTenseiganOrbState(int ownerId, boolean active, long serverTick, long revision,
			long sequence, int formationKind, int holdAliveMask, int[] returnTicks) {
		Minecraft minecraft = Minecraft.func_71410_x();
		// The owner stays null when there is no client, no world, or an unknown id. The reserved
		// mask is read before accept overwrites the authority state.
		Entity owner = minecraft == null || minecraft.field_71441_e == null ? null
				: minecraft.field_71441_e.func_73045_a(ownerId);
		int previousReservedMask = owner instanceof LivingEntity
				? TenseiganTruthSeekingOrbAuthorityClientState.snapshot((LivingEntity) owner).getReservedMask() : 0;
		TenseiganTruthSeekingOrbAuthorityClientState.accept(ownerId, active, serverTick, revision, sequence,
				formationKind, holdAliveMask, returnTicks);
		if (active && owner instanceof LivingEntity) {
			int currentReservedMask = TenseiganTruthSeekingOrbAuthorityClientState.snapshot((LivingEntity) owner)
					.getReservedMask();
			// Released slots are bits set before but not after this update. Previous 0b0110 and
			// current 0b0010 give 0b0100, so only slot 2 is sent back to formation. Only the low 8
			// bits are examined.
			int releasedMask = previousReservedMask & ~currentReservedMask;
			for (int slotIndex = 0; slotIndex < 8; slotIndex++) {
				if ((releasedMask & (1 << slotIndex)) != 0) {
					TenseiganTruthSeekingOrbClientState.returnOrbToFormation(owner.func_110124_au(), slotIndex);
				}
			}
		}
		// Deactivation clears the orbs for any known owner, even one that is not a LivingEntity.
		if (!active && owner != null)
			TenseiganTruthSeekingOrbClientState.clear(owner.func_110124_au());
	}

	/**
	 * The link is validated before anything is shown. It opens only if the player accepts, and in
	 * both cases the screen that was showing before is restored.
	 */
	public static void handleDiscordLinkUrl(String url) {
		String link = requireDiscordLinkUrl(url);
		Minecraft minecraft = Minecraft.func_71410_x();
		if (minecraft == null)
			throw new IllegalStateException("Discord link URL packet requires a Minecraft client.");
		Screen previous = minecraft.field_71462_r;
		minecraft.func_147108_a(new ConfirmOpenLinkScreen(accepted -> {
			if (accepted)
				Util.func_110647_a().func_195640_a(link);
			minecraft.func_147108_a(previous);
		}, link, false));
	}

	private static String requireDiscordLinkUrl(String url) {
		if (url == null || url.trim().isEmpty())
			throw new IllegalArgumentException("Discord link URL packet requires a link URL.");
		String trimmed = url.trim();
		if (trimmed.length() > DISCORD_LINK_URL_MAX_LENGTH)
			throw new IllegalArgumentException("Discord link URL packet exceeds "
					+ DISCORD_LINK_URL_MAX_LENGTH + " characters.");
		String scheme;
		try {
			scheme = new URI(trimmed).getScheme();
		} catch (URISyntaxException exception) {
			throw new IllegalArgumentException("Discord link URL packet has an invalid link URL.", exception);
		}
		if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme))
			throw new IllegalArgumentException("Discord link URL packet requires an http or https link URL.");
		return trimmed;
	}

	/**
	 * Returns the trimmed id when it is non-blank, at most 128 characters long and free of the
	 * space character; only that character is checked, not other whitespace.
	 */
	private static String requireStatusVisualId(String statusId) {
		if (statusId == null || statusId.trim().isEmpty())
			throw new IllegalArgumentException("Status visual packet requires a status id.");
		String trimmed = statusId.trim();
		if (trimmed.length() > 128)
			throw new IllegalArgumentException("Status visual packet status id exceeds 128 characters.");
		if (trimmed.indexOf(' ') >= 0)
			throw new IllegalArgumentException("Status visual packet status id cannot contain spaces: " + trimmed + ".");
		return trimmed;
	}
}
