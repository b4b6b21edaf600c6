/*
 * Tells clients whether each server player is concealed, where any one of four sources counts: the
 * crow clone, Yamato's wood clone protection, or stealth from crow genjutsu or Kurenai tree
 * binding. The per-tick refresh sends a packet only when the flag differs from the last one
 * recorded in LAST_SENT. Login, dimension change and player clone discard that record and send a
 * snapshot unconditionally. When a player begins tracking another player, the tracked player's
 * current state is sent to that viewer alone.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.iceeramen.systems.progression.StatusController;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class CrowConcealmentSyncSystem {
    /**
     * Last concealment flag sent for each player UUID; it is a concurrent map because event
     * handlers share it.
     */
    private static final Map<UUID, Boolean> LAST_SENT = new ConcurrentHashMap<>();

    private CrowConcealmentSyncSystem() {
    }

    /**
     * True while any crow clone, wood clone or stealth source hides the player.
     */
    public static boolean isFullyConcealed(ServerPlayerEntity player) {
        return player != null
                && (CrowCloneConcealmentSystem.isConcealed(player)
                || YamatoWoodClonePassiveSystem.isProtected(player)
                || StatusController.isActiveFromSource(
                        player, "stealth", "uchiha_itachi_crow_genjutsu")
                || StatusController.isActiveFromSource(
                        player, "stealth", "kurenai_tree_binding_death"));
    }

    public static void refresh(ServerPlayerEntity player) {
        if (player == null || player.field_70170_p == null || player.field_70170_p.field_72995_K) {
            return;
        }
        boolean concealed = isFullyConcealed(player);
        // put returns the previous value, or null the first time a player is seen.
        Boolean previous = LAST_SENT.put(player.func_110124_au(), concealed);
        // previous is unboxed only after the null check. For example, a stored false followed by a
        // computed true sends a packet, while true followed by true sends nothing.
        if (previous == null || previous != concealed) {
            UchihaVisualNetwork.sendCrowConcealmentState(player, concealed);
        }
    }

    /**
     * Records and sends regardless of the previous value, for moments when the client may hold no
     * state or outdated state.
     */
    private static void sendSnapshot(ServerPlayerEntity player) {
        if (player == null || player.field_70170_p == null || player.field_70170_p.field_72995_K) {
            return;
        }
        boolean concealed = isFullyConcealed(player);
        LAST_SENT.put(player.func_110124_au(), concealed);
        UchihaVisualNetwork.sendCrowConcealmentState(player, concealed);
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Acts once per server tick, in the END phase, for each server player.
        if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayerEntity) {
            refresh((ServerPlayerEntity) event.player);
        }
    }

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (!(event.getPlayer() instanceof ServerPlayerEntity)) {
            return;
        }
        Entity target = event.getTarget();
        if (!(target instanceof ServerPlayerEntity)) {
            return;
        }

        ServerPlayerEntity viewer = (ServerPlayerEntity) event.getPlayer();
        ServerPlayerEntity player = (ServerPlayerEntity) target;
        // Sends only to the new viewer and leaves LAST_SENT untouched.
        UchihaVisualNetwork.sendCrowConcealmentStateTo(viewer, player, isFullyConcealed(player));
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getPlayer() instanceof ServerPlayerEntity) {
            ServerPlayerEntity player = (ServerPlayerEntity) event.getPlayer();
            LAST_SENT.remove(player.func_110124_au());
            sendSnapshot(player);
        }
    }

    @SubscribeEvent
    public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getPlayer() instanceof ServerPlayerEntity) {
            ServerPlayerEntity player = (ServerPlayerEntity) event.getPlayer();
            LAST_SENT.remove(player.func_110124_au());
            sendSnapshot(player);
        }
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        if (event.getPlayer() instanceof ServerPlayerEntity) {
            ServerPlayerEntity player = (ServerPlayerEntity) event.getPlayer();
            LAST_SENT.remove(player.func_110124_au());
            sendSnapshot(player);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getPlayer() instanceof ServerPlayerEntity) {
            ServerPlayerEntity player = (ServerPlayerEntity) event.getPlayer();
            // Removes the entry so it does not persist after the player leaves.
            LAST_SENT.remove(player.func_110124_au());
        }
    }
}
