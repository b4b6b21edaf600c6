/*
 * Collects per-player requests for a hub snapshot and sends them later from the server tick.
 * request merges each new request into one pending entry per player UUID. A request that opens a
 * screen is due on the current tick; a background one is pushed to the player's own phase slot.
 * onServerTick sends every due entry through IceeMenuNetwork.sendSnapshotNow, and sends to a
 * player at most once per tick. Logout clears that player's state, and server stop clears all of
 * it.
 */
package net.mcreator.iceeramen.systems.progression;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.World;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.server.FMLServerStoppedEvent;
import net.minecraftforge.fml.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class IceeMenuSnapshotScheduler {
    /**
     * Number of tick slots that background sends rotate through, so a background request waits
     * between 1 and 4 ticks.
     */
    static final int BACKGROUND_PHASE_COUNT = 4;

    /**
     * Holds at most one entry per player, because request merges a new request into the one
     * already waiting.
     */
    private static final Map<UUID, PendingSnapshot> PENDING_SNAPSHOTS = new LinkedHashMap<>();
    /**
     * Tick of each player's last send, so a request made for the same player later in that same
     * tick waits until the next tick.
     */
    private static final Map<UUID, Long> LAST_SENT_TICKS = new LinkedHashMap<>();

    private IceeMenuSnapshotScheduler() {
    }

    /**
     * true maps to HubOpenTarget.DEFAULT and false to HubOpenTarget.NONE.
     */
    public static void request(ServerPlayerEntity player, boolean openScreen, String source) {
        request(player, openScreen ? HubOpenTarget.DEFAULT : HubOpenTarget.NONE, source);
    }

    public static void request(ServerPlayerEntity player, HubOpenTarget openTarget, String source) {
        if (player == null) {
            throw new IllegalArgumentException("Deferred hub snapshot requires a server player.");
        }
        if (source == null || source.trim().isEmpty()) {
            throw new IllegalArgumentException("Deferred hub snapshot requires a source.");
        }

        UUID playerId = player.func_110124_au();
        // Uses the tick of the player's world, or 0 when that field is null.
        long now = player.field_70170_p == null ? 0L : player.field_70170_p.func_82737_E();
        HubOpenTarget requestedTarget = openTarget == null ? HubOpenTarget.NONE : openTarget;
        // A request that opens a screen is due now; any other request goes to the player's next
        // phase tick.
        long dueTick = requestedTarget.opensScreen()
                ? now
                : nextBackgroundPhaseTick(playerId, now);

        PendingSnapshot existing = PENDING_SNAPSHOTS.get(playerId);
        HubOpenTarget mergedTarget = HubOpenTarget.highestPriority(
                requestedTarget,
                existing == null ? HubOpenTarget.NONE : existing.openTarget);
        // Keeps the earlier due tick, so a new request never delays one that is already waiting.
        long mergedDueTick = existing == null ? dueTick : Math.min(existing.dueTick, dueTick);
        // If either the old or the new target opens a screen, the merged entry is due now, even if
        // the old background tick was later.
        if (mergedTarget.opensScreen()) {
            mergedDueTick = Math.min(mergedDueTick, now);
        }

        PENDING_SNAPSHOTS.put(playerId, new PendingSnapshot(mergedDueTick, mergedTarget));
    }

    // Spreads background snapshots over the following ticks by a phase derived from the player UUID.
    static long nextBackgroundPhaseTick(UUID playerId, long now) {
        if (playerId == null) {
            throw new IllegalArgumentException("Background snapshot phase requires a player UUID.");
        }

        // Example: a UUID hash giving phase 2 at now = 10 has currentPhase 2, so floorMod(-1, 4) =
        // 3 and the result is 14, and 14 mod 4 = 2.
        int phase = Math.floorMod(playerId.hashCode(), BACKGROUND_PHASE_COUNT);
        int currentPhase = (int) Math.floorMod(now, (long) BACKGROUND_PHASE_COUNT);
        // The result always lies in now+1 to now+4 and is congruent to phase mod 4, so a player's
        // background sends land on one residue of the tick.
        return now + 1L + Math.floorMod(phase - currentPhase - 1, BACKGROUND_PHASE_COUNT);
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Dropping both maps here lets the maps shrink and keeps old due ticks from applying to a
        // later login.
        if (event.getPlayer() != null) {
            UUID playerId = event.getPlayer().func_110124_au();
            PENDING_SNAPSHOTS.remove(playerId);
            LAST_SENT_TICKS.remove(playerId);
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Works only in the END phase, and skips the server lookup when nothing is pending.
        if (event.phase != TickEvent.Phase.END || PENDING_SNAPSHOTS.isEmpty()) {
            return;
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            throw new IllegalStateException("Deferred hub snapshot tick has pending work without a Minecraft server.");
        }
        // Takes now from the server's World.field_234918_g_ world, or 0 if that is null; due ticks
        // were computed from each player's own world tick.
        long now = server.func_71218_a(World.field_234918_g_) == null
                ? 0L
                : server.func_71218_a(World.field_234918_g_).func_82737_E();

        // Due entries are gathered first and removed afterwards, so the map is not changed while
        // it is being iterated.
        List<Map.Entry<UUID, PendingSnapshot>> due = new ArrayList<>();
        for (Map.Entry<UUID, PendingSnapshot> entry : PENDING_SNAPSHOTS.entrySet()) {
            if (entry.getValue().dueTick <= now && !Long.valueOf(now).equals(LAST_SENT_TICKS.get(entry.getKey()))) {
                due.add(entry);
            }
        }
        // Sorting on !opensScreen puts false first, so screen-opening sends go out before
        // background ones, then earlier due ticks, then UUID text as a fixed tiebreak.
        due.sort(Comparator
                .comparing((Map.Entry<UUID, PendingSnapshot> entry) -> !entry.getValue().openTarget.opensScreen())
                .thenComparingLong(entry -> entry.getValue().dueTick)
                .thenComparing(entry -> entry.getKey().toString()));

        for (Map.Entry<UUID, PendingSnapshot> entry : due) {
            // A null result means the entry is no longer in the map, so nothing is sent for it.
            PendingSnapshot pending = PENDING_SNAPSHOTS.remove(entry.getKey());
            if (pending == null) {
                continue;
            }
            ServerPlayerEntity player = server.func_184103_al().func_177451_a(entry.getKey());
            // The entry is already removed, so a request for a player who is not online is
            // dropped, not retried.
            if (player == null) {
                continue;
            }
            // Recorded before the send, so a request made during sendSnapshotNow for this player
            // cannot be sent again on this tick.
            LAST_SENT_TICKS.put(entry.getKey(), now);
            IceeMenuNetwork.sendSnapshotNow(player, pending.openTarget);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(FMLServerStoppedEvent event) {
        PENDING_SNAPSHOTS.clear();
        LAST_SENT_TICKS.clear();
    }

    private static final class PendingSnapshot {
        private final long dueTick;
        private final HubOpenTarget openTarget;

        private PendingSnapshot(long dueTick, HubOpenTarget openTarget) {
            // A negative due tick throws, so request fails if the world tick it reads is negative.
            if (dueTick < 0L) {
                throw new IllegalArgumentException("Deferred hub snapshot requires a non-negative due tick.");
            }
            this.dueTick = dueTick;
            // A null target falls back to NONE, which sends a snapshot without opening a screen.
            this.openTarget = openTarget == null ? HubOpenTarget.NONE : openTarget;
        }
    }
}
