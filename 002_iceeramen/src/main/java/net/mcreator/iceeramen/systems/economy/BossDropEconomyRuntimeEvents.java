/*
 * Passes Forge server events on to BossDropEconomyService, casting each player to
 * ServerPlayerEntity and ignoring any other player type. Logout, death and dimension change all
 * call onPlayerUnavailable, each with its own reason string. Login and clone handlers use LOWEST
 * priority, so they run after higher-priority handlers of the same event. The service is ticked
 * once per server tick and told when the server has stopped.
 */
package net.mcreator.iceeramen.systems.economy;

import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.server.FMLServerStoppedEvent;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class BossDropEconomyRuntimeEvents {
	private BossDropEconomyRuntimeEvents() {
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
		if (event.getPlayer() instanceof ServerPlayerEntity)
			BossDropEconomyService.onPlayerLogin((ServerPlayerEntity) event.getPlayer());
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onPlayerClone(PlayerEvent.Clone event) {
		// Delivery markers are copied only when both the original and the new player are server
		// players.
		if (event.getOriginal() instanceof ServerPlayerEntity && event.getPlayer() instanceof ServerPlayerEntity)
			BossDropEconomyService.copyDeliveryMarkers((ServerPlayerEntity) event.getOriginal(),
					(ServerPlayerEntity) event.getPlayer());
	}

	@SubscribeEvent
	public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getPlayer() instanceof ServerPlayerEntity)
			BossDropEconomyService.onPlayerUnavailable((ServerPlayerEntity) event.getPlayer(), "logout");
	}

	@SubscribeEvent
	public static void onPlayerDeath(LivingDeathEvent event) {
		// LivingDeathEvent fires for every living entity; the instanceof check keeps only server
		// players.
		if (event.getEntityLiving() instanceof ServerPlayerEntity)
			BossDropEconomyService.onPlayerUnavailable((ServerPlayerEntity) event.getEntityLiving(), "death");
	}

	@SubscribeEvent
	public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getPlayer() instanceof ServerPlayerEntity)
			BossDropEconomyService.onPlayerUnavailable((ServerPlayerEntity) event.getPlayer(), "dimension_change");
	}

	@SubscribeEvent
	public static void onServerTick(TickEvent.ServerTickEvent event) {
		// ServerTickEvent fires in both START and END phases; without this check the service would
		// be ticked twice per tick.
		if (event.phase == TickEvent.Phase.END)
			BossDropEconomyService.onServerTick();
	}

	@SubscribeEvent
	public static void onServerStopped(FMLServerStoppedEvent event) {
		BossDropEconomyService.onServerStopped();
	}
}
