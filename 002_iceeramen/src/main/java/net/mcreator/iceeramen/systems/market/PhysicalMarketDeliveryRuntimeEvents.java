/*
 * At the end of every 100th server tick, each online player's pending market deliveries are handed
 * to the seed or builder market service. The choice follows the market id taken from the receipt
 * key, and receipts from any other market return false. When at least one delivery applies, the
 * player's containers are resynchronized once.
 */
package net.mcreator.iceeramen.systems.market;

import net.mcreator.iceeramen.systems.economy.BossDropEconomyService;
import net.mcreator.iceeramen.systems.economy.EconomyLedger;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.server.ServerLifecycleHooks;

/**
 * Periodically retries pending seed-market and builder-market deliveries for online players
 * and resynchronizes their inventory when anything was delivered.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class PhysicalMarketDeliveryRuntimeEvents {

	private static final int RETRY_INTERVAL_TICKS = 100;

	private PhysicalMarketDeliveryRuntimeEvents() {}

	@SubscribeEvent
	public static void onServerTick(TickEvent.ServerTickEvent event) {
		// Only the END phase runs, so each server tick is handled exactly once.
		if (event.phase != TickEvent.Phase.END) return;
		tick(ServerLifecycleHooks.getCurrentServer());
	}

	static void tick(MinecraftServer server) {
		// Runs on ticks 0, 100, 200 and so on; every other tick returns immediately.
		if (server == null || (server.func_71259_af() % RETRY_INTERVAL_TICKS) != 0) return;
		for (ServerPlayerEntity player : server.func_184103_al().func_181057_v()) reconcilePendingDeliveries(player);
	}

	private static void reconcilePendingDeliveries(ServerPlayerEntity player) {
		// A one-element array, because the lambda cannot assign a local variable. It records
		// whether any callback succeeded.
		final boolean[] insertedAny = {false};
		BossDropEconomyService.reconcileMarketDeliveries(player, (target, receipt, delivery) -> {
			String marketId = EconomyLedger.marketSourceFromReceiptKey(receipt.getReceiptKey());
			boolean applied = false;
			if ("seed-market".equals(marketId)) {
				applied = SeedMarketService.deliverPendingFromSharedRetry(target, receipt, delivery);
			} else if ("builder-market".equals(marketId)) {
				applied = BuilderMarketService.deliverPendingFromSharedRetry(target, receipt, delivery);
			}
			if (applied) insertedAny[0] = true;
			return applied;
		}, false);
		if (insertedAny[0]) synchronizeInventory(player);
	}

	private static void synchronizeInventory(ServerPlayerEntity player) {
		if (player == null) return;
		try {
			player.field_71069_bz.func_75142_b();
			// The open container is synced too, but only when it is not the player's own inventory
			// container, so that one is not synced twice.
			if (player.field_71070_bA != player.field_71069_bz) player.field_71070_bA.func_75142_b();
		} catch (RuntimeException ignored) {
			// Item insertion has already happened; a display synchronization failure is ignored.
		}
	}
}
