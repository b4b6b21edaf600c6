/*
 * Forwards Forge player and server events to SeedMarketService and SeedMarketCatalog, and ignores
 * any player that is not a ServerPlayerEntity, so the market only reacts on the logical server.
 * Login reconciles pending deliveries. Logout and cloning cancel the player. Death and dimension
 * changes end the session with a message to the player. Each server tick drives
 * SeedMarketService.tick. Server shutdown clears the runtime state of both the service and the
 * catalog.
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
public final class SeedMarketRuntimeEvents {

	private SeedMarketRuntimeEvents() {
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
		if (!(event.getPlayer() instanceof ServerPlayerEntity))
			return;
		// Runs at lowest priority so other login handlers finish before
		// pending deliveries are reconciled.
		SeedMarketService.reconcilePendingDeliveries((ServerPlayerEntity) event.getPlayer(), true);
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getPlayer() instanceof ServerPlayerEntity)
			SeedMarketService.cancelPlayer((ServerPlayerEntity) event.getPlayer());
	}

	@SubscribeEvent
	public static void onDeath(LivingDeathEvent event) {
		if (event.getEntityLiving() instanceof ServerPlayerEntity)
			SeedMarketService.terminatePlayerSession((ServerPlayerEntity) event.getEntityLiving(),
					"The Seed Market closed when you died.");
	}

	@SubscribeEvent
	public static void onClone(PlayerEvent.Clone event) {
		// A clone event supplies both the old entity and its replacement, so both are cancelled
		// and neither keeps market state.
		if (event.getOriginal() instanceof ServerPlayerEntity)
			SeedMarketService.cancelPlayer((ServerPlayerEntity) event.getOriginal());
		if (event.getPlayer() instanceof ServerPlayerEntity)
			SeedMarketService.cancelPlayer((ServerPlayerEntity) event.getPlayer());
	}

	@SubscribeEvent
	public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getPlayer() instanceof ServerPlayerEntity)
			SeedMarketService.terminatePlayerSession((ServerPlayerEntity) event.getPlayer(),
					"The Seed Market closed when you changed dimensions.");
	}

	@SubscribeEvent
	public static void onServerTick(TickEvent.ServerTickEvent event) {
		// Server ticks fire in a START and an END phase; filtering on END runs the market tick
		// once per tick.
		if (event.phase == TickEvent.Phase.END)
			SeedMarketService.tick(ServerLifecycleHooks.getCurrentServer());
	}

	@SubscribeEvent
	public static void onServerStopped(FMLServerStoppedEvent event) {
		SeedMarketService.clearRuntime();
		SeedMarketCatalog.clearRuntime();
	}
}
