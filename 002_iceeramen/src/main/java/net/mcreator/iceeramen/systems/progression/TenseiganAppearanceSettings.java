/*
 * Stores two Tenseigan appearance flags in one tag of the player's Shinobi profile and pushes them
 * to clients. update is the server path for changing one flag and requires the Tenseigan chakra
 * mode unlock. The event handlers resend the current values when another player starts being
 * tracked, and when the player logs in, respawns or changes dimension.
 */
package net.mcreator.iceeramen.systems.progression;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Tenseigan appearance preferences, stored in the player's Shinobi profile and synced to clients.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class TenseiganAppearanceSettings {

	public static final String DATA_KEY = "tenseigan_appearance";
	public static final String COSMETICS_KEY = "show_cosmetics";
	public static final String SUSANOO_COLOR_KEY = "use_tcm_susanoo_color";

	private TenseiganAppearanceSettings() {
	}

	public static boolean showCosmetics(Entity player) {
		// Returns false for a null entity; otherwise returns the stored flag.
		return player != null && read(player).func_74767_n(COSMETICS_KEY);
	}

	/** Defaults to true while no preference is stored. */
	public static boolean useTcmSusanooColor(Entity player) {
		// A null entity is read as an empty tag, so it gets the default of true.
		CompoundNBT data = player == null ? new CompoundNBT() : read(player);
		return !data.func_74764_b(SUSANOO_COLOR_KEY) || data.func_74767_n(SUSANOO_COLOR_KEY);
	}

	private static CompoundNBT read(Entity player) {
		return ShinobiProfile.getData(player).func_74775_l(DATA_KEY);
	}

	/** Copies the current effective settings into a new tag. */
	public static CompoundNBT createSnapshot(Entity source) {
		CompoundNBT snapshot = new CompoundNBT();
		// Uses the effective getters, so an unset colour preference shows up as true.
		snapshot.func_74757_a(COSMETICS_KEY, showCosmetics(source));
		snapshot.func_74757_a(SUSANOO_COLOR_KEY, useTcmSusanooColor(source));
		return snapshot;
	}

	/** Replaces the stored settings with the given values. */
	public static void applyMirror(Entity player, boolean cosmetics, boolean useTcmSusanooColor) {
		// Both keys are always written, so after this call the default-true fallback in
		// useTcmSusanooColor no longer applies.
		CompoundNBT settings = new CompoundNBT();
		settings.func_74757_a(COSMETICS_KEY, cosmetics);
		settings.func_74757_a(SUSANOO_COLOR_KEY, useTcmSusanooColor);
		ShinobiProfile.getData(player).func_218657_a(DATA_KEY, settings);
	}

	public static void update(ServerPlayerEntity player, boolean cosmeticsSetting, boolean value) {
		// Throws IllegalArgumentException for a null player or when the world check fails, and
		// returns silently without the chakra mode unlock.
		if (player == null || player.field_70170_p.func_201670_d()) {
			throw new IllegalArgumentException("TCM appearance requires a server player.");
		}
		if (!ShinobiUnlockService.hasUnlock(player,
				"iceeramen:tenseigan_chakra_mode_unlock")) {
			return;
		}
		// cosmeticsSetting chooses which flag takes the new value, and the other keeps its
		// effective value. With cosmeticsSetting false and value false, cosmetics stay as they
		// were and the colour turns off.
		boolean cosmetics = cosmeticsSetting ? value : showCosmetics(player);
		boolean susanooColor = cosmeticsSetting ? useTcmSusanooColor(player)
				: value;
		applyMirror(player, cosmetics, susanooColor);
		// The appearance packet goes out before the menu snapshot.
		IceeMenuNetwork.sendTenseiganAppearance(player);
		IceeMenuNetwork.sendSnapshot(player, false);
	}

	@SubscribeEvent
	public static void onStartTracking(
			PlayerEvent.StartTracking event) {
		// Sends the target's settings to the viewer whenever one server player starts tracking
		// another.
		if (event.getPlayer() instanceof ServerPlayerEntity
				&& event.getTarget() instanceof ServerPlayerEntity) {
			ServerPlayerEntity viewer = (ServerPlayerEntity) event.getPlayer();
			ServerPlayerEntity target = (ServerPlayerEntity) event.getTarget();
			IceeMenuNetwork.sendTenseiganAppearanceTo(viewer, target);
		}
	}

	/** The tracking start event does not cover a local player's join, respawn or return. */
	@SubscribeEvent
	public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
		syncSelf(event);
	}

	@SubscribeEvent
	public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
		syncSelf(event);
	}

	@SubscribeEvent
	public static void onDimensionChange(
			PlayerEvent.PlayerChangedDimensionEvent event) {
		syncSelf(event);
	}

	/**
	 * Sends the player their own settings, since tracking events do not reach them on these three
	 * events.
	 */
	private static void syncSelf(PlayerEvent event) {
		if (event.getPlayer() instanceof ServerPlayerEntity) {
			IceeMenuNetwork.sendTenseiganAppearance(
					(ServerPlayerEntity) event.getPlayer());
		}
	}
}
