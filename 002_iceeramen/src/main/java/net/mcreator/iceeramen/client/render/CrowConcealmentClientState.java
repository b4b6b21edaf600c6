/*
 * Keeps the client-side set of player UUIDs that are currently fully concealed. accept updates it
 * and isFullyConcealed reads it, and every access is synchronized on the class. The map is bounded
 * at 512 entries by evicting its least recently used one. Every entry is dropped when a client
 * world unloads or the player logs out.
 */
package net.mcreator.iceeramen.client.render;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.entity.player.PlayerEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
public final class CrowConcealmentClientState {
    private static final int MAX_ACTIVE_PLAYERS = 512;
    /**
     * The true argument selects access order, so lookups also refresh an entry. Putting a 513th
     * player evicts the one least recently put or checked.
     */
    private static final Map<UUID, Boolean> CONCEALED = new LinkedHashMap<UUID, Boolean>(32, 0.75F, true) {
        private static final long serialVersionUID = 1L;
        @Override
        protected boolean removeEldestEntry(Map.Entry<UUID, Boolean> eldest) {
            return size() > MAX_ACTIVE_PLAYERS;
        }
    };

    private CrowConcealmentClientState() {
    }

    public static synchronized void accept(int entityId, UUID playerId, boolean concealed) {
        // Updates are ignored when the entity ID is not positive, the UUID is null, or both of the
        // UUID's 64-bit halves are zero. entityId is used only in this check.
        if (entityId <= 0
                || playerId == null
                || playerId.getMostSignificantBits() == 0L && playerId.getLeastSignificantBits() == 0L) {
            return;
        }
        // An update with concealed false removes the player outright rather than storing false, so
        // containsKey alone decides concealment.
        if (!concealed) {
            CONCEALED.remove(playerId);
            return;
        }
        CONCEALED.put(playerId, Boolean.TRUE);
    }

    public static synchronized boolean isFullyConcealed(PlayerEntity player) {
        return player != null && CONCEALED.containsKey(player.func_110124_au());
    }

    static synchronized void clear() {
        CONCEALED.clear();
    }

    @SubscribeEvent
    public static void onWorldUnload(WorldEvent.Unload event) {
        // Only client-side world unloads clear the state. An unload of a server world running in
        // the same process leaves it intact.
        if (event.getWorld().func_201670_d()) {
            clear();
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggedOutEvent event) {
        clear();
    }
}
