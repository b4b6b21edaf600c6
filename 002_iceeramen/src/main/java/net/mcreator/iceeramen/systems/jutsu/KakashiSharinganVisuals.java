/*
 * Each server player is checked every five ticks, at the end of the tick. While wantsLeftEye
 * holds, the timed left-eye status is renewed, and a visual update is sent only when the status
 * turns on or off. A player who starts tracking someone whose status is active gets a direct
 * visual update, so late observers see the eye too.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.mcreator.iceeramen.systems.progression.DojutsuStateSystem;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.ShinobiUnlockService;
import net.mcreator.iceeramen.systems.progression.StatusController;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Keeps the Kakashi left eye world-visible exactly while his base
 * Sharingan is active. The marker is maintained server side; a fresh
 * tracker receives the current eye. Obito's branch removes it.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class KakashiSharinganVisuals {
	private static final int REFRESH_TICKS = 5;
	/**
	 * Forty ticks is eight refresh periods, so the renewed status stays well ahead of its expiry
	 * between refreshes.
	 */
	private static final int MARKER_TICKS = 40;

	private KakashiSharinganVisuals() {
	}

	/**
	 * Every condition must hold; having the Obito branch unlock vetoes the eye even when the
	 * Kakashi branch and the base Sharingan are both present.
	 */
	static boolean wantsLeftEye(ServerPlayerEntity player) {
		return player.func_70089_S() && !player.field_70128_L
				&& ShinobiUnlockService.hasUnlock(player, "iceeramen:uchiha_kakashi_branch")
				&& !ShinobiUnlockService.hasUnlock(player, "iceeramen:uchiha_obito_branch")
				&& DojutsuStateSystem.isBaseSharinganActive(player);
	}

	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayerEntity)
				|| event.player.field_70173_aa % REFRESH_TICKS != 0)
			return;
		ServerPlayerEntity player = (ServerPlayerEntity) event.player;
		boolean wanted = wantsLeftEye(player);
		boolean active = StatusController.isActive(player, "uchiha_kakashi_left_eye");
		if (wanted) {
			// Renew the marker every refresh; announce it only when it was not active.
			StatusController.activate(player, "uchiha_kakashi_left_eye", MARKER_TICKS, 0, "uchiha_kakashi_sharingan");
			if (!active)
				IceeMenuNetwork.sendStatusVisual(player, "uchiha_kakashi_left_eye", true, 0);
		} else if (active) {
			// Clearing here, rather than waiting for expiry, makes the eye vanish within five
			// ticks of the conditions failing.
			StatusController.clear(player, "uchiha_kakashi_left_eye");
			IceeMenuNetwork.sendStatusVisual(player, "uchiha_kakashi_left_eye", false, 0);
		}
	}

	@SubscribeEvent
	public static void onStartTracking(PlayerEvent.StartTracking event) {
		Entity target = event.getTarget();
		if (event.getPlayer() instanceof ServerPlayerEntity
				&& target instanceof ServerPlayerEntity
				&& StatusController.isActive(target, "uchiha_kakashi_left_eye"))
			IceeMenuNetwork.sendStatusVisualTo((ServerPlayerEntity) event.getPlayer(), target,
					"uchiha_kakashi_left_eye", true, 0);
	}
}
