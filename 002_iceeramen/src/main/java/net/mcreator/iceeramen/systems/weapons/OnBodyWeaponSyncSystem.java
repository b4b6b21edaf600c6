/*
 * Keeps clients' view of each player's on-body weapons current, sending only when it changes. Each
 * server player tick captures a snapshot and compares it with the one last broadcast for that UUID
 * in LAST_SENT. On a difference it stores and broadcasts the new snapshot. Login, respawn and
 * dimension change send without comparing. A player who starts tracking another gets that player's
 * current snapshot, and one who stops tracking gets an empty list. Logout drops the player's
 * entry, and server stop clears the map.
 */
package net.mcreator.iceeramen.systems.weapons;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.server.FMLServerStoppedEvent;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class OnBodyWeaponSyncSystem {
    /**
     * Last snapshot broadcast per player UUID, held in a concurrent map of unmodifiable lists.
     */
    private static final Map<UUID, List<ItemStack>> LAST_SENT = new ConcurrentHashMap<>();

    private OnBodyWeaponSyncSystem() {
    }

    public static void refresh(ServerPlayerEntity player) {
        if (!isServerPlayer(player)) return;
        List<ItemStack> current = OnBodyWeaponSnapshot.capture(player);
        List<ItemStack> previous = LAST_SENT.get(player.func_110124_au());
        // On the first tick previous is null, so matches returns false and even an empty snapshot
        // is stored and sent once. After that, an unchanged inventory sends nothing.
        if (OnBodyWeaponSnapshot.matches(previous, current)) return;
        LAST_SENT.put(player.func_110124_au(), current);
        OnBodyWeaponNetwork.broadcast(player, current);
    }

    /**
     * Like refresh but without the comparison, so the snapshot is sent even when it equals the
     * stored one.
     */
    private static void force(ServerPlayerEntity player) {
        if (!isServerPlayer(player)) return;
        List<ItemStack> current = OnBodyWeaponSnapshot.capture(player);
        LAST_SENT.put(player.func_110124_au(), current);
        OnBodyWeaponNetwork.broadcast(player, current);
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs once per tick, in the END phase, and only for server-side players.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayerEntity)) return;
        refresh((ServerPlayerEntity) event.player);
    }

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (!(event.getPlayer() instanceof ServerPlayerEntity)) return;
        Entity target = event.getTarget();
        if (target instanceof ServerPlayerEntity) {
            // Goes only to the new viewer and uses a fresh capture, not the stored entry.
            OnBodyWeaponNetwork.sendTo((ServerPlayerEntity) event.getPlayer(),
                    (ServerPlayerEntity) target,
                    OnBodyWeaponSnapshot.capture((ServerPlayerEntity) target));
        }
    }

    @SubscribeEvent
    public static void onStopTracking(PlayerEvent.StopTracking event) {
        if (event.getPlayer() instanceof ServerPlayerEntity
                && event.getTarget() instanceof ServerPlayerEntity) {
            // Zero stacks pass copyOf and the decoder's count range of 0 to MAX_ITEMS.
            OnBodyWeaponNetwork.sendTo((ServerPlayerEntity) event.getPlayer(),
                    (ServerPlayerEntity) event.getTarget(), Collections.emptyList());
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        forceIfServerPlayer(event);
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
        if (event.getPlayer() instanceof ServerPlayerEntity) {
            ServerPlayerEntity player = (ServerPlayerEntity) event.getPlayer();
            LAST_SENT.remove(player.func_110124_au());
        }
    }

    @SubscribeEvent
    public static void onServerStopped(FMLServerStoppedEvent event) {
        LAST_SENT.clear();
    }

    private static void forceIfServerPlayer(PlayerEvent event) {
        if (event.getPlayer() instanceof ServerPlayerEntity) {
            ServerPlayerEntity player = (ServerPlayerEntity) event.getPlayer();
            LAST_SENT.remove(player.func_110124_au());
            force(player);
        }
    }

    private static boolean isServerPlayer(ServerPlayerEntity player) {
        // Unlike requirePlayer in the network class, this returns false instead of throwing and
        // does not check the entity id.
        return player != null && player.field_70170_p != null && !player.field_70170_p.field_72995_K;
    }
}
