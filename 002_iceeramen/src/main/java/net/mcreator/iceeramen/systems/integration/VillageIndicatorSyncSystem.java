/*
 * Keeps the village indicator each server player shows to others in step with data from the
 * LuckPerms village integration. Player lifecycle events and LuckPerms user events all lead to
 * refresh, which resolves a projection, records it in LAST_PUBLISHED under the player's UUID and
 * broadcasts it when it changed. Tracking events send a player's stored indicator straight to a
 * new watcher, and send NONE when that watcher stops tracking. LuckPerms callbacks are
 * deduplicated in QUEUED_REFRESHES and replayed through the server's execute queue. Logout removes
 * one player's entries; server stop closes the subscription and clears both collections.
 */
package net.mcreator.iceeramen.systems.integration;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.server.FMLServerStartedEvent;
import net.minecraftforge.fml.event.server.FMLServerStoppedEvent;
import net.minecraftforge.fml.server.ServerLifecycleHooks;

/**
 * Server-side per-player orchestration for village indicator synchronization.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class VillageIndicatorSyncSystem {
	/**
	 * Last projection published per player; refresh compares against it, and a missing entry
	 * forces the next broadcast.
	 */
	private static final Map<UUID, VillageIndicatorProjection> LAST_PUBLISHED = new ConcurrentHashMap<>();
	private static final Set<UUID> QUEUED_REFRESHES = ConcurrentHashMap.newKeySet();

	/**
	 * Guarded by the class monitor through the synchronized methods that read, replace or close
	 * it.
	 */
	private static LuckPermsVillageIntegration.UserEventSubscriptions subscriptions;

	private VillageIndicatorSyncSystem() {
	}

	public static void refreshAfterAssignment(ServerPlayerEntity player) {
		refresh(player);
	}

	public static void refresh(ServerPlayerEntity player) {
		if (!isServerPlayer(player))
			return;

		VillageIndicatorProjection current = resolve(player);
		VillageIndicatorProjection previous = LAST_PUBLISHED.put(player.func_110124_au(), current);
		// Compares by reference, so only the very same instance as last time suppresses a
		// broadcast; a first refresh or a forced one finds previous null.
		if (previous != current)
			VillageIndicatorNetwork.broadcast(player, current);
	}

	@SubscribeEvent
	public static void onServerStarted(FMLServerStartedEvent event) {
		ensureSubscriptionInstalled();
	}

	@SubscribeEvent
	public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
		// Checked again on every login so a subscription that failed or went inactive is retried.
		ensureSubscriptionInstalled();
		forceIfServerPlayer(event);
	}

	@SubscribeEvent
	public static void onStartTracking(PlayerEvent.StartTracking event) {
		if (!(event.getPlayer() instanceof ServerPlayerEntity))
			return;

		Entity target = event.getTarget();
		if (!(target instanceof ServerPlayerEntity))
			return;

		ServerPlayerEntity tracked = (ServerPlayerEntity)target;
		refresh(tracked);

		VillageIndicatorProjection current = LAST_PUBLISHED.get(tracked.func_110124_au());
		// Covers a tracked player whom refresh rejected, so no entry was stored for them.
		if (current == null)
			current = VillageIndicatorProjection.NONE;
		VillageIndicatorNetwork.sendTo((ServerPlayerEntity)event.getPlayer(), tracked, current);
	}

	@SubscribeEvent
	public static void onStopTracking(PlayerEvent.StopTracking event) {
		if (event.getPlayer() instanceof ServerPlayerEntity && event.getTarget() instanceof ServerPlayerEntity)
			VillageIndicatorNetwork.sendTo((ServerPlayerEntity)event.getPlayer(), (ServerPlayerEntity)event.getTarget(),
					VillageIndicatorProjection.NONE);
	}

	@SubscribeEvent
	public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
		forceIfServerPlayer(event);
	}

	@SubscribeEvent
	public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
		forceIfServerPlayer(event);
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		UUID playerId = event.getPlayer().func_110124_au();
		LAST_PUBLISHED.remove(playerId);
		QUEUED_REFRESHES.remove(playerId);
	}

	@SubscribeEvent
	public static synchronized void onServerStopped(FMLServerStoppedEvent event) {
		closeSubscriptions();
		LAST_PUBLISHED.clear();
		QUEUED_REFRESHES.clear();
	}

	public static synchronized boolean ensureSubscriptionInstalled() {
		// Returns early only for a live subscription; otherwise the stale one is closed before
		// subscribing anew, and the result reports whether the new one is active.
		if (subscriptions != null && subscriptions.isActive())
			return true;

		closeSubscriptions();
		subscriptions = LuckPermsVillageIntegration.subscribeToUserEvents(VillageIndicatorSyncSystem::queueLuckPermsRefresh);
		return subscriptions != null && subscriptions.isActive();
	}

	private static void forceIfServerPlayer(PlayerEvent event) {
		if (event.getPlayer() instanceof ServerPlayerEntity) {
			ServerPlayerEntity player = (ServerPlayerEntity)event.getPlayer();
			// Dropping the stored entry makes refresh see previous as null, so it rebroadcasts
			// even an unchanged projection.
			LAST_PUBLISHED.remove(player.func_110124_au());
			refresh(player);
		}
	}

	private static VillageIndicatorProjection resolve(ServerPlayerEntity player) {
		return VillageIndicatorProjection.fromSnapshot(LuckPermsVillageIntegration.inspect(player));
	}

	// Deduplicates pending refreshes per player and runs them on the server thread.
	private static void queueLuckPermsRefresh(UUID playerId) {
		// A failed add means a refresh for this player is already pending, so bursts of events
		// queue one task.
		if (playerId == null || !QUEUED_REFRESHES.add(playerId))
			return;

		MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
		if (server == null) {
			// Releases the slot so later events for this player are not blocked forever.
			QUEUED_REFRESHES.remove(playerId);
			return;
		}

		server.execute(() -> {
			// Removed before the refresh runs, so an event arriving during it queues another pass.
			QUEUED_REFRESHES.remove(playerId);
			// Skips tasks left over from a server that is no longer the current one.
			if (ServerLifecycleHooks.getCurrentServer() != server)
				return;

			ServerPlayerEntity player = server.func_184103_al().func_177451_a(playerId);
			if (player != null)
				refresh(player);
		});
	}

	private static synchronized void closeSubscriptions() {
		if (subscriptions != null) {
			subscriptions.close();
			subscriptions = null;
		}
	}

	private static boolean isServerPlayer(ServerPlayerEntity player) {
		return player != null && player.field_70170_p != null && !player.field_70170_p.field_72995_K && player.func_145782_y() > 0;
	}
}
