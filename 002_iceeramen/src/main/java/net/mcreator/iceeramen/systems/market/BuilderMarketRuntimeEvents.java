/*
 * Connects Forge player and server lifecycle events to BuilderMarketService and
 * BuilderMarketCatalog. Login runs reconciliation of pending deliveries. Logout and cloning cancel
 * the player. Death and a dimension change end the session with a message. Each server tick drives
 * the service, and server shutdown clears both runtimes. Player events act only on
 * ServerPlayerEntity instances, so client-side players pass through untouched.
 */
package net.mcreator.iceeramen.systems.market;

import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.server.FMLServerStoppedEvent;
import net.minecraftforge.fml.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class BuilderMarketRuntimeEvents {

	private BuilderMarketRuntimeEvents() {
	}

	/**
	 * LOWEST priority makes reconciliation run after handlers with higher priority have processed
	 * the login.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
		if (event.getPlayer() instanceof ServerPlayerEntity) {
			BuilderMarketService.reconcilePendingDeliveries((ServerPlayerEntity) event.getPlayer(), true);
		}
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getPlayer() instanceof ServerPlayerEntity) {
			BuilderMarketService.cancelPlayer((ServerPlayerEntity) event.getPlayer());
		}
	}

	@SubscribeEvent
	public static void onDeath(LivingDeathEvent event) {
		if (event.getEntityLiving() instanceof ServerPlayerEntity) {
			BuilderMarketService.terminatePlayerSession((ServerPlayerEntity) event.getEntityLiving(),
					"The Builder Market closed when you died.");
		}
	}

	/**
	 * Both the old and the new player entity are cancelled, so no state stays attached to either
	 * instance after respawn or return.
	 */
	@SubscribeEvent
	public static void onClone(PlayerEvent.Clone event) {
		if (event.getOriginal() instanceof ServerPlayerEntity) {
			BuilderMarketService.cancelPlayer((ServerPlayerEntity) event.getOriginal());
		}
		if (event.getPlayer() instanceof ServerPlayerEntity) {
			BuilderMarketService.cancelPlayer((ServerPlayerEntity) event.getPlayer());
		}
	}

	@SubscribeEvent
	public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getPlayer() instanceof ServerPlayerEntity) {
			BuilderMarketService.terminatePlayerSession((ServerPlayerEntity) event.getPlayer(),
					"The Builder Market closed when you changed dimensions.");
		}
	}

	@SubscribeEvent
	public static void onServerTick(TickEvent.ServerTickEvent event) {
		// Ticks fire in both START and END phases; filtering to END calls the service once per
		// server tick.
		if (event.phase == TickEvent.Phase.END) {
			BuilderMarketService.tick(ServerLifecycleHooks.getCurrentServer());
		}
	}

	@SubscribeEvent
	public static void onServerStopped(FMLServerStoppedEvent event) {
		// The service is cleared before the catalog, so the service state is gone before the
		// catalog it was built from.
		BuilderMarketService.clearRuntime();
		BuilderMarketCatalog.clearRuntime();
	}
}
