/*
 * Keeps a masked player's real name out of public text: the format handlers swap it for the alias
 * whenever AnbuIdentityService reports a mask, and chat is rewritten the same way. Cached names
 * are recomputed through refresh when the head item's mask status flips or the polled mask state
 * changes. They are also recomputed when the player logs in, respawns, is cloned or changes
 * dimension. OBSERVED_MASK_STATE is seeded on login, updated each tick and cleared on logout.
 */
package net.mcreator.iceeramen.systems.identity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.mcreator.iceeramen.systems.items.AnbuMaskItems;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.util.text.ITextComponent;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEquipmentChangeEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Applies the mask identity to display names, tab list names and chat.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class AnbuIdentityEvents {
	/**
	 * Last mask state seen per player UUID; the tick handler compares against it so names are
	 * refreshed once per change, not every tick.
	 */
	private static final Map<UUID, Boolean> OBSERVED_MASK_STATE = new HashMap<>();

	private AnbuIdentityEvents() {
	}

	/**
	 * LOWEST priority runs after other NameFormat handlers, so a name they set is rewritten too
	 * instead of overwriting the alias. A null protected message aliases every occurrence of the
	 * username.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onNameFormat(PlayerEvent.NameFormat event) {
		if (!AnbuIdentityService.isMasked(event.getPlayer()))
			return;
		event.setDisplayname(AnbuIdentityService.replacePublicIdentity(event.getDisplayname(), event.getUsername().getString(), null));
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onTabListNameFormat(PlayerEvent.TabListNameFormat event) {
		if (!AnbuIdentityService.isMasked(event.getPlayer()))
			return;

		// Earlier handlers may have set no tab name; falling back to the player's func_145748_c_
		// component still gives the tab entry the alias.
		ITextComponent source = event.getDisplayName();
		if (source == null)
			source = event.getPlayer().func_145748_c_();
		event.setDisplayName(
				AnbuIdentityService.replacePublicIdentity(source, event.getPlayer().func_146103_bH().getName(), null));
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onServerChat(ServerChatEvent event) {
		if (!AnbuIdentityService.isMasked(event.getPlayer()))
			return;
		// The raw message is passed as protected text, so only the sender part is aliased. A
		// message that itself contains the real name reaches chat unchanged, unless it is the
		// bare name, which is aliased with the sender.
		event.setComponent(AnbuIdentityService.replacePublicIdentity(event.getComponent(), event.getUsername(),
				event.getMessage()));
	}

	@SubscribeEvent
	public static void onEquipmentChange(LivingEquipmentChangeEvent event) {
		if (event.getSlot() != EquipmentSlotType.HEAD || !(event.getEntityLiving() instanceof ServerPlayerEntity))
			return;

		// Only a change in whether the head item counts as a mask matters; swapping one mask for
		// another leaves names as they are.
		boolean before = AnbuMaskItems.isMask(event.getFrom());
		boolean after = AnbuMaskItems.isMask(event.getTo());
		if (before != after)
			refresh((ServerPlayerEntity) event.getEntityLiving());
	}

	/**
	 * Polls the resolved mask state every tick. Names are re-evaluated only when the
	 * resolved mask state changes.
	 */
	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayerEntity))
			return;

		ServerPlayerEntity player = (ServerPlayerEntity) event.player;
		UUID playerId = player.func_110124_au();
		boolean masked = AnbuIdentityService.isMasked(player);
		// put returns the prior value, or null when there is no entry yet, and then nothing is
		// refreshed. Polling also catches changes the equipment event misses, because isMasked
		// also requires an AnbuMaskItem with a non-zero variant.
		Boolean previous = OBSERVED_MASK_STATE.put(playerId, masked);
		if (previous != null && previous != masked)
			refresh(player);
	}

	@SubscribeEvent
	public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
		// Seeding with the current state gives the next tick an accurate baseline, and the refresh
		// applies or removes the alias at once.
		OBSERVED_MASK_STATE.put(event.getPlayer().func_110124_au(), AnbuIdentityService.isMasked(event.getPlayer()));
		refresh(event.getPlayer());
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		OBSERVED_MASK_STATE.remove(event.getPlayer().func_110124_au());
	}

	@SubscribeEvent
	public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
		refresh(event.getPlayer());
	}

	@SubscribeEvent
	public static void onClone(PlayerEvent.Clone event) {
		refresh(event.getPlayer());
	}

	@SubscribeEvent
	public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
		refresh(event.getPlayer());
	}

	/**
	 * Non-server players are skipped; both cached names are recomputed so the format handlers
	 * above run again with the current mask state.
	 */
	private static void refresh(PlayerEntity player) {
		if (!(player instanceof ServerPlayerEntity))
			return;
		ServerPlayerEntity serverPlayer = (ServerPlayerEntity) player;
		serverPlayer.refreshDisplayName();
		serverPlayer.refreshTabListName();
	}
}
