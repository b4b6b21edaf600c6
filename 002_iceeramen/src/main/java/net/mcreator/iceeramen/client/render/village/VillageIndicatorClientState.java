/*
 * Keeps the village projection the client last received for each remote player, tied to one client
 * world at a time. `accept` stores or deletes entries. `resolve` returns a projection only when
 * the given player instance is still the live entity for its id in the current world. The Forge
 * event handlers drop entries when a player leaves, when the tracked world unloads, or when the
 * client logs out. Both `accept` and `resolve` compare the current world with the tracked one
 * first, so a world change empties the cache before anything is read or written.
 */
package net.mcreator.iceeramen.client.render.village;

import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.integration.VillageIndicatorProjection;
import net.minecraft.client.Minecraft;
import net.minecraft.client.world.ClientWorld;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.entity.EntityLeaveWorldEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side village indicator state. Every mutation and read is guarded by
 * this class monitor.
 */
@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
@OnlyIn(Dist.CLIENT)
public final class VillageIndicatorClientState {
    /**
     * Caps the number of distinct player UUIDs the cache holds; past this, the least recently
     * accessed entry is evicted.
     */
    static final int MAX_TRACKED_PLAYERS = 512;

    private static final VillageIndicatorProjectionCache CACHE
            = new VillageIndicatorProjectionCache(MAX_TRACKED_PLAYERS);
    /**
     * World the cached entries belong to. It stays null until `accept` or `resolve` sees a loaded
     * world, and `clear` resets it to null.
     */
    private static ClientWorld trackedWorld;

    private VillageIndicatorClientState() {}

    /**
     * Stores a projection for the current world. NONE deletes any prior value
     * for that entity.
     */
    public static synchronized void accept(int entityId, UUID playerId,
                                           VillageIndicatorProjection projection) {
        // Bad input returns here before `synchronizeWorld`, so it never triggers a world switch or
        // a cache wipe.
        if (entityId <= 0 || isZero(playerId) || projection == null) {
            return;
        }
        ClientWorld world = currentWorld();
        // Syncing before the store means an update that arrives after a world change lands in an
        // emptied cache and never mixes with the old world's entries.
        synchronizeWorld(world);
        // With no world loaded, `synchronizeWorld` has already emptied the cache and nulled the
        // tracked world, so nothing is stored.
        if (world != null) {
            CACHE.accept(entityId, playerId, projection);
        }
    }

    /**
     * Resolves against the instance currently loaded in this client world.
     * A valid UUID alone is not sufficient; the player must be in the current
     * world and both the cached entity id and the world's entity for that id
     * must match the supplied player instance.
     */
    @Nullable
    public static synchronized VillageIndicatorProjection resolve(PlayerEntity player) {
        ClientWorld world = currentWorld();
        synchronizeWorld(world);
        // `synchronizeWorld` runs before these checks, so a stale world's entries are dropped even
        // when this call returns null.
        if (world == null || player == null || player.field_70170_p != world || player.field_70128_L) {
            return null;
        }

        UUID playerId = player.func_110124_au();
        // The cache answers only when both the UUID and the current entity id match the stored
        // pair, so an entity id reused under another UUID misses.
        VillageIndicatorProjection projection = CACHE.projectionFor(player.func_145782_y(), playerId);
        if (projection == null || projection == VillageIndicatorProjection.NONE) {
            return null;
        }

        // Looks the id up in the world again. The projection is returned only if the world holds
        // this exact instance with the same UUID, so a stale player object kept by a caller gets
        // null.
        Entity resolvedById = world.func_73045_a(player.func_145782_y());
        if (resolvedById instanceof PlayerEntity && resolvedById == player
                && playerId.equals(resolvedById.func_110124_au())) {
            return projection;
        }
        return null;
    }

    @SubscribeEvent
    public static synchronized void onEntityLeaveWorld(EntityLeaveWorldEvent event) {
        // Departures from any world other than the tracked one are ignored.
        if (event == null || event.getWorld() != trackedWorld
                || !(event.getEntity() instanceof PlayerEntity)) {
            return;
        }
        PlayerEntity player = (PlayerEntity) event.getEntity();
        // `remove` deletes only when the stored id matches, so a newer entry for the same UUID
        // under a new id survives.
        CACHE.remove(player.func_145782_y(), player.func_110124_au());
    }

    @SubscribeEvent
    public static synchronized void onWorldUnload(WorldEvent.Unload event) {
        if (event != null && event.getWorld() == trackedWorld) {
            clear();
        }
    }

    @SubscribeEvent
    public static synchronized void onLogout(ClientPlayerNetworkEvent.LoggedOutEvent event) {
        clear();
    }

    /** Removes the cached projection for one entity. */
    static synchronized void clearEntity(int entityId, UUID playerId) {
        // Same filters as `accept`: non-positive ids and null or all-zero UUIDs are ignored.
        if (entityId <= 0 || isZero(playerId)) {
            return;
        }
        CACHE.remove(entityId, playerId);
    }

    static synchronized void clear() {
        CACHE.clear();
        trackedWorld = null;
    }

    static synchronized int sizeForTests() {
        return CACHE.size();
    }

    @Nullable
    private static ClientWorld currentWorld() {
        Minecraft minecraft = Minecraft.func_71410_x();
        return minecraft == null ? null : minecraft.field_71441_e;
    }

    private static void synchronizeWorld(@Nullable ClientWorld world) {
        // A reference comparison: any different world object, including null, wipes every entry.
        if (trackedWorld != world) {
            CACHE.clear();
            trackedWorld = world;
        }
    }

    private static boolean isZero(UUID playerId) {
        return playerId == null
                || (playerId.getMostSignificantBits() == 0L
                && playerId.getLeastSignificantBits() == 0L);
    }
}
