/*
 * Queues per-player menu snapshot requests and delivers them from the server tick, merging repeat
 * requests so each player has at most one pending entry. Public request methods all funnel into
 * enqueue, which picks a due tick: the current tick for screen-opening or immediate work, or a
 * hash-spread phase tick for background work. At the end of each server tick, due entries are
 * sorted, sent under a time budget for background work, and stamped in LAST_SENT_TICKS so a player
 * gets at most one snapshot per tick. Logout and server stop clear the shared static maps.
 */
package net.mcreator.iceeramen.systems.progression;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.mcreator.iceeramen.systems.diagnostics.IceeServerDiagnostics;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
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
     * Background work for a player lands on ticks where tick modulo 4 equals the player's phase.
     */
    static final int BACKGROUND_PHASE_COUNT = 4;
    /**
     * Time budget per tick, 15 ms, after which further background snapshots wait for a later tick.
     */
    static final long BACKGROUND_BUDGET_NANOS = 15_000_000L;
    /**
     * Keyed by player UUID with at most one merged entry each; insertion order only matters before
     * due entries are sorted.
     */
    private static final Map<UUID, PendingSnapshot> PENDING_SNAPSHOTS = new LinkedHashMap<>();
    /**
     * Tick on which each player last received a snapshot; used to block a second delivery in the
     * same tick.
     */
    private static final Map<UUID, Long> LAST_SENT_TICKS = new LinkedHashMap<>();

    private IceeMenuSnapshotScheduler() {
    }

    public static void request(ServerPlayerEntity player, boolean openScreen, String source) {
        // true maps to HubOpenTarget.DEFAULT and false to NONE, so false yields a background
        // refresh.
        request(player, openScreen ? HubOpenTarget.DEFAULT : HubOpenTarget.NONE, source);
    }

    public static void request(ServerPlayerEntity player, HubOpenTarget openTarget, String source) {
        request(player, openTarget, source, false);
    }

    /**
     * Opens no screen but is due on the current tick instead of the player's phase tick.
     */
    public static void requestImmediateRefresh(ServerPlayerEntity player, String source) {
        request(player, HubOpenTarget.NONE, source, true);
    }

    /**
     * Takes exactly the same path as the three-argument request overload.
     */
    public static void requestAuthoritative(ServerPlayerEntity player, HubOpenTarget openTarget, String source) {
        request(player, openTarget, source, false);
    }

    public static void requestImmediateAuthoritativeRefresh(ServerPlayerEntity player, String source) {
        request(player, HubOpenTarget.NONE, source, true);
    }

    /**
     * Enqueue a background menu-data refresh and, on the next server tick, re-run the
     * player's chunk tracking update before the snapshot is delivered.
     */
    public static void requestWithPlayerTrackingRefresh(ServerPlayerEntity player, String source) {
        enqueue(player, HubOpenTarget.NONE, source, false, true);
    }

    private static void request(ServerPlayerEntity player, HubOpenTarget openTarget, String source, boolean immediate) {
        enqueue(player, openTarget, source, immediate, false);
    }

    private static void enqueue(ServerPlayerEntity player, HubOpenTarget openTarget, String source, boolean immediate,
            boolean refreshPlayerTracking) {
        if (player == null) {
            throw new IllegalArgumentException("Deferred hub snapshot requires a server player.");
        }
        if (source == null || source.trim().isEmpty()) {
            throw new IllegalArgumentException("Deferred hub snapshot requires a source.");
        }
        UUID playerId = player.func_110124_au();
        // Falls back to tick 0 when the player has no world, which keeps the due tick non-negative
        // for PendingSnapshot.
        long now = player.field_70170_p == null ? 0L : player.field_70170_p.func_82737_E();

        // Screen-opening and immediate requests are due this tick; background refreshes
        // are pushed to the player's phase tick. Requests for the same player are merged.
        HubOpenTarget requestedTarget = openTarget == null ? HubOpenTarget.NONE : openTarget;
        long dueTick = requestedTarget.opensScreen() || immediate ? now : nextBackgroundPhaseTick(playerId, now);
        PendingSnapshot existing = PENDING_SNAPSHOTS.get(playerId);
        HubOpenTarget mergedTarget = HubOpenTarget.highestPriority(requestedTarget,
                existing == null ? HubOpenTarget.NONE : existing.openTarget);
        // The earlier due tick wins, so a background request never delays an immediate one already
        // queued.
        long mergedDueTick = existing == null ? dueTick : Math.min(existing.dueTick, dueTick);
        boolean mergedTrackingRefresh = refreshPlayerTracking
                || (existing != null && existing.refreshPlayerTracking);
        // A queued source is kept unless the new request opens a screen or is immediate, so
        // background merges don't relabel urgent work.
        String mergedSource = existing == null || requestedTarget.opensScreen() || immediate
                ? source : existing.source;
        if (existing != null) {
            // Counts each merge into an existing entry; the context string is attached only while
            // the scope is measuring.
            try (IceeServerDiagnostics.Scope ignored = IceeServerDiagnostics.begin("menu.snapshot.suppressed.coalesced", 1L, "")) {
                if (ignored.isMeasuring()) ignored.context(source);
            }
        }
        if (mergedTarget.opensScreen()) {
            // If either request opens a screen, the merged entry is due no later than now, even if
            // an older background due tick was later.
            mergedDueTick = Math.min(mergedDueTick, now);
        }
        PENDING_SNAPSHOTS.put(playerId,
                new PendingSnapshot(mergedDueTick, mergedTarget, mergedSource, mergedTrackingRefresh));
    }

    static long nextBackgroundPhaseTick(UUID playerId, long now) {
        if (playerId == null) {
            throw new IllegalArgumentException("Background snapshot phase requires a player UUID.");
        }
        // Spread background snapshots across the phase ticks by player UUID hash;
        // the result is always between one and four ticks after now.
        int phase = Math.floorMod(playerId.hashCode(), BACKGROUND_PHASE_COUNT);
        int currentPhase = Math.floorMod(now, BACKGROUND_PHASE_COUNT);
        // Example with phase 2 and now 10: currentPhase is 2, floorMod(-1, 4) is 3, so the result
        // is 14, and 14 mod 4 is 2, matching the phase.
        return now + 1L + Math.floorMod(phase - currentPhase - 1, BACKGROUND_PHASE_COUNT);
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getPlayer() != null) {
            UUID playerId = event.getPlayer().func_110124_au();
            PENDING_SNAPSHOTS.remove(playerId);
            LAST_SENT_TICKS.remove(playerId);
            // Also resets the delta state, so a reconnecting player starts with no pending entry,
            // no send stamp and a fresh delta.
            IceeMenuSnapshotDelta.SERVER.reset(playerId);
        }
    }


    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase does work, and an empty queue returns before looking up the server.
        if (event.phase != TickEvent.Phase.END || PENDING_SNAPSHOTS.isEmpty()) {
            return;
        }

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            throw new IllegalStateException("Deferred hub snapshot tick has pending work without a Minecraft server.");
        }
        // Runs before the due check, so a tracking refresh happens on the first tick after the
        // request even when delivery waits for a later phase tick.
        refreshPendingPlayerTracking(server);
        // Due ticks are compared against overworld time, or 0 if the overworld is missing.
        long now = server.func_71218_a(World.field_234918_g_) == null ? 0L
                : server.func_71218_a(World.field_234918_g_).func_82737_E();
        try (IceeServerDiagnostics.Scope ignored = IceeServerDiagnostics.begin("menu.snapshot_scheduler.tick",
                PENDING_SNAPSHOTS.size(), "minecraft:overworld")) {
            List<Map.Entry<UUID, PendingSnapshot>> due = new ArrayList<>();
            for (Map.Entry<UUID, PendingSnapshot> entry : PENDING_SNAPSHOTS.entrySet()) {
                // An entry that is due but whose player was already sent a snapshot this tick
                // stays queued until the next tick.
                if (entry.getValue().dueTick <= now && !Long.valueOf(now).equals(LAST_SENT_TICKS.get(entry.getKey()))) {
                    due.add(entry);
                }
            }
            // false sorts before true, so screen-opening entries come first, then earlier due
            // ticks, then UUID text for a stable order.
            due.sort(Comparator.comparing((Map.Entry<UUID, PendingSnapshot> item) -> !item.getValue().openTarget.opensScreen())
                    .thenComparingLong(item -> item.getValue().dueTick)
                    .thenComparing(item -> item.getKey().toString()));
            long started = System.nanoTime();
            boolean deliveredBackground = false;
            for (Map.Entry<UUID, PendingSnapshot> entry : due) {
                PendingSnapshot queued = entry.getValue();
                if (queued != null && !queued.openTarget.opensScreen()) {
                    // The clock starts before any screen deliveries, so their time counts against
                    // the budget, yet the first background entry is always sent. Screen-opening
                    // entries never break the loop, and a break leaves the rest queued for later
                    // ticks.
                    if (deliveredBackground && System.nanoTime() - started >= BACKGROUND_BUDGET_NANOS) {
                        break;
                    }
                    deliveredBackground = true;
                }
                // Removal happens before the player lookup, so an entry for a player no longer on
                // the list is dropped, not re-queued.
                PendingSnapshot pending = PENDING_SNAPSHOTS.remove(entry.getKey());
                if (pending == null) {
                    continue;
                }
                ServerPlayerEntity player = server.func_184103_al().func_177451_a(entry.getKey());
                if (player == null) {
                    continue;
                }
                // Stamped before the snapshot is built and sent.
                LAST_SENT_TICKS.put(entry.getKey(), now);
                try (IceeServerDiagnostics.Scope delivered = IceeServerDiagnostics.begin(IceeMenuSnapshotTelemetry.deliveryOperation(pending.source), 1L)) {
                    if (delivered.isMeasuring()) delivered.context(pending.source);
                    CompoundNBT snapshot = IceeMenuSnapshotService.createSnapshot(player);
                    if (delivered.isMeasuring()) {
                        delivered.workload(IceeMenuSnapshotTelemetry.recordSampledSectionSizes(snapshot));
                    }
                    IceeMenuNetwork.sendSnapshotNow(player, pending.openTarget, snapshot);
                }
            }
        }
    }

    private static void refreshPendingPlayerTracking(MinecraftServer server) {
        for (Map.Entry<UUID, PendingSnapshot> entry : PENDING_SNAPSHOTS.entrySet()) {
            PendingSnapshot pending = entry.getValue();
            if (pending == null || !pending.refreshPlayerTracking) {
                continue;
            }
            // The flag is cleared before the call, so each merged request triggers at most one
            // refresh; this is why the field is not final.
            pending.refreshPlayerTracking = false;
            ServerPlayerEntity player = server.func_184103_al().func_177451_a(entry.getKey());
            // Players with field_70128_L set are skipped, and their flag stays cleared.
            if (player != null && !player.field_70128_L) {
                player.func_71121_q().func_72863_F().func_217221_a(player);
            }
        }
    }

    /**
     * Unlike onServerStopped, this leaves the delta state untouched.
     */
    static void clearDeliveryStateForTesting() {
        PENDING_SNAPSHOTS.clear();
        LAST_SENT_TICKS.clear();
    }

    @SubscribeEvent
    public static void onServerStopped(FMLServerStoppedEvent event) {
        // The maps are static, so without this, entries would carry over into another server
        // started in the same JVM.
        PENDING_SNAPSHOTS.clear();
        LAST_SENT_TICKS.clear();
        IceeMenuSnapshotDelta.SERVER.clear();
    }

    private static final class PendingSnapshot {
        private final long dueTick;
        private final HubOpenTarget openTarget;
        private final String source;
        private boolean refreshPlayerTracking;

        private PendingSnapshot(long dueTick, HubOpenTarget openTarget, String source,
                boolean refreshPlayerTracking) {
            // enqueue feeds only world times or the 0 fallback here, so a negative tick throws.
            if (dueTick < 0L) {
                throw new IllegalArgumentException("Deferred hub snapshot requires a non-negative due tick.");
            }
            this.dueTick = dueTick;
            this.openTarget = openTarget == null ? HubOpenTarget.NONE : openTarget;
            // A null source is stored as "unspecified" so telemetry always has a label.
            this.source = source == null ? "unspecified" : source;
            this.refreshPlayerTracking = refreshPlayerTracking;
        }
    }
}
