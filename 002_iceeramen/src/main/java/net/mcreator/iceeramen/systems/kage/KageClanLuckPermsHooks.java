/*
 * Keeps a subscription to LuckPermsVillageIntegration user events installed for the running server
 * and turns each reported player UUID into a deferred clan access reconciliation. ensureInstalled
 * is retried on server start and on every login until subscribeToUserEvents hands back an active
 * handle, and server stop closes that handle and clears pending marks. Each reported UUID first
 * invalidates VillagePvpProtectionService's entry for that player, then queues a reconcile task on
 * the server executor. QUEUED_PLAYERS holds at most one pending task per player, so a burst of
 * events for one player becomes one pass.
 */
package net.mcreator.iceeramen.systems.kage;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.iceeramen.systems.integration.LuckPermsVillageIntegration;
import net.mcreator.iceeramen.systems.party.VillagePvpProtectionService;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.server.FMLServerStartedEvent;
import net.minecraftforge.fml.event.server.FMLServerStoppedEvent;
import net.minecraftforge.fml.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class KageClanLuckPermsHooks {
    /**
     * Marks players whose reconcile task is submitted but not yet started; a concurrent set
     * because the callback adds marks and the server-side task removes them.
     */
    private static final Set<UUID> QUEUED_PLAYERS = ConcurrentHashMap.newKeySet();
    /**
     * Null while nothing is subscribed; guarded together with ensureInstalled and onServerStopped
     * by the class lock.
     */
    private static LuckPermsVillageIntegration.UserEventSubscriptions subscriptions;

    private KageClanLuckPermsHooks() {
    }

    @SubscribeEvent
    public static void onServerStarted(FMLServerStartedEvent event) {
        ensureInstalled();
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Logins retry installation, so a subscription that failed or went inactive at start is
        // picked up later.
        ensureInstalled();
    }

    @SubscribeEvent
    public static synchronized void onServerStopped(FMLServerStoppedEvent event) {
        if (subscriptions != null) {
            subscriptions.close();
            subscriptions = null;
        }
        QUEUED_PLAYERS.clear();
    }

    public static synchronized boolean ensureInstalled() {
        // An active handle is kept; a null or inactive one is simply replaced by a fresh
        // subscription attempt.
        if (subscriptions != null && subscriptions.isActive())
            return true;
        subscriptions = LuckPermsVillageIntegration.subscribeToUserEvents(KageClanLuckPermsHooks::queueReconciliation);
        return subscriptions != null && subscriptions.isActive();
    }

    private static void queueReconciliation(UUID playerId) {
        if (playerId == null)
            return;
        // Invalidation runs for every event, even when a task is already pending, so stale
        // protection data is dropped at once.
        VillagePvpProtectionService.invalidate(playerId);
        if (!QUEUED_PLAYERS.add(playerId))
            return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            // Without a server the mark is removed, so a later event for this player can still
            // queue a task.
            QUEUED_PLAYERS.remove(playerId);
            return;
        }
        server.execute(() -> {
            // The mark is cleared before the lookup, so an event arriving while this task runs
            // queues one more pass rather than being lost.
            QUEUED_PLAYERS.remove(playerId);
            net.minecraft.entity.player.ServerPlayerEntity player = server.func_184103_al().func_177451_a(playerId);
            // Players no longer online are skipped; online ones get a forced reconcile with true.
            if (player != null)
                KageClanAccessService.reconcile(player, true);
        });
    }
}
