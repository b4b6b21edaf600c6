/*
 * Keeps at most one controller and one Great Steaming Blast per owner in each server world. The
 * per-world lookups recheck the stored entity and drop it, and any world map it leaves empty, once
 * it is no longer usable. When two entities compete for one owner, the lower entity id is kept,
 * both on register and in the cross-world searches. Entries otherwise leave only through
 * unregister calls, world unload or server stop.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.server.FMLServerStoppedEvent;

/**
 * Server-side registry of Scorch Orb controllers and Great Steaming Blasts,
 * held weakly per world and keyed by owner UUID.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class ScorchJutsuEntityRegistry {
    /**
     * Inner HashMaps hold entities strongly, so a removed entity stays listed until a per-world
     * find, an unregister, an unload or a stop drops it.
     */
    private static final Map<ServerWorld, Map<UUID, ScorchJutsuEntities.ScorchOrbControllerEntity>> CONTROLLERS =
            new WeakHashMap<>();
    private static final Map<ServerWorld, Map<UUID, ScorchJutsuEntities.GreatSteamingBlastEntity>> GREAT_BLASTS =
            new WeakHashMap<>();

    private ScorchJutsuEntityRegistry() {
    }

    /**
     * Rejects unusable controllers. An existing usable entry is replaced only by a strictly lower
     * id, and registering the same controller again succeeds. Example: existing id 40 and new id
     * 52 returns false and keeps 40; new id 31 replaces 40. Because findController purges a dead
     * existing entry first, any new controller wins over it.
     */
    public static boolean registerController(ScorchJutsuEntities.ScorchOrbControllerEntity controller) {
        if (!isUsable(controller))
            return false;
        ServerWorld world = (ServerWorld) controller.field_70170_p;
        UUID ownerId = controller.getJutsuOwnerUuid();
        ScorchJutsuEntities.ScorchOrbControllerEntity existing = findController(world, ownerId);
        if (existing != null && existing != controller && existing.func_145782_y() <= controller.func_145782_y())
            return false;
        CONTROLLERS.computeIfAbsent(world, ignored -> new HashMap<>()).put(ownerId, controller);
        return true;
    }

    /**
     * Same lower-id rule as registerController, applied to blasts.
     */
    public static boolean registerGreatBlast(ScorchJutsuEntities.GreatSteamingBlastEntity great) {
        if (!isUsable(great))
            return false;
        ServerWorld world = (ServerWorld) great.field_70170_p;
        UUID ownerId = great.getJutsuOwnerUuid();
        ScorchJutsuEntities.GreatSteamingBlastEntity existing = findGreatBlast(world, ownerId);
        if (existing != null && existing != great && existing.func_145782_y() <= great.func_145782_y())
            return false;
        GREAT_BLASTS.computeIfAbsent(world, ignored -> new HashMap<>()).put(ownerId, great);
        return true;
    }

    /**
     * An entry that is no longer usable, or whose owner UUID no longer matches its key, is removed
     * and its emptied world map pruned. A non-server world or null owner returns null without
     * touching the maps.
     */
    public static ScorchJutsuEntities.ScorchOrbControllerEntity findController(World world, UUID ownerId) {
        if (!(world instanceof ServerWorld) || ownerId == null)
            return null;
        Map<UUID, ScorchJutsuEntities.ScorchOrbControllerEntity> byOwner = CONTROLLERS.get((ServerWorld) world);
        if (byOwner == null)
            return null;
        ScorchJutsuEntities.ScorchOrbControllerEntity controller = byOwner.get(ownerId);
        if (isUsable(controller) && ownerId.equals(controller.getJutsuOwnerUuid()))
            return controller;
        byOwner.remove(ownerId);
        removeEmptyWorld((ServerWorld) world);
        return null;
    }

    /**
     * Searches every tracked server world. When an owner has several controllers,
     * the one with the lowest entity id wins.
     */
    public static ScorchJutsuEntities.ScorchOrbControllerEntity findController(UUID ownerId) {
        if (ownerId == null)
            return null;
        ScorchJutsuEntities.ScorchOrbControllerEntity best = null;
        // Unlike the per-world lookup, this search only reads: unusable entries are skipped, not
        // removed.
        for (Map<UUID, ScorchJutsuEntities.ScorchOrbControllerEntity> byOwner : CONTROLLERS.values()) {
            ScorchJutsuEntities.ScorchOrbControllerEntity candidate = byOwner.get(ownerId);
            if (isUsable(candidate) && ownerId.equals(candidate.getJutsuOwnerUuid())
                    && (best == null || candidate.func_145782_y() < best.func_145782_y()))
                best = candidate;
        }
        return best;
    }

    public static ScorchJutsuEntities.GreatSteamingBlastEntity findGreatBlast(World world, UUID ownerId) {
        if (!(world instanceof ServerWorld) || ownerId == null)
            return null;
        Map<UUID, ScorchJutsuEntities.GreatSteamingBlastEntity> byOwner = GREAT_BLASTS.get((ServerWorld) world);
        if (byOwner == null)
            return null;
        ScorchJutsuEntities.GreatSteamingBlastEntity great = byOwner.get(ownerId);
        if (isUsable(great) && ownerId.equals(great.getJutsuOwnerUuid()))
            return great;
        byOwner.remove(ownerId);
        removeEmptyWorld((ServerWorld) world);
        return null;
    }

    /**
     * Cross-world blast search: the lowest usable id wins, and stale entries are skipped but left
     * in place.
     */
    public static ScorchJutsuEntities.GreatSteamingBlastEntity findGreatBlast(UUID ownerId) {
        if (ownerId == null)
            return null;
        ScorchJutsuEntities.GreatSteamingBlastEntity best = null;
        for (Map<UUID, ScorchJutsuEntities.GreatSteamingBlastEntity> byOwner : GREAT_BLASTS.values()) {
            ScorchJutsuEntities.GreatSteamingBlastEntity candidate = byOwner.get(ownerId);
            if (isUsable(candidate) && ownerId.equals(candidate.getJutsuOwnerUuid())
                    && (best == null || candidate.func_145782_y() < best.func_145782_y()))
                best = candidate;
        }
        return best;
    }

    /**
     * Removes the entry only if it still maps to this exact controller, so unregistering a
     * controller whose registration was refused leaves the kept one in place.
     */
    public static void unregisterController(ScorchJutsuEntities.ScorchOrbControllerEntity controller) {
        if (controller == null || !(controller.field_70170_p instanceof ServerWorld) || controller.getJutsuOwnerUuid() == null)
            return;
        ServerWorld world = (ServerWorld) controller.field_70170_p;
        Map<UUID, ScorchJutsuEntities.ScorchOrbControllerEntity> byOwner = CONTROLLERS.get(world);
        if (byOwner != null && byOwner.get(controller.getJutsuOwnerUuid()) == controller) {
            byOwner.remove(controller.getJutsuOwnerUuid());
            removeEmptyWorld(world);
        }
    }

    /**
     * Same identity guard as unregisterController, applied to blasts.
     */
    public static void unregisterGreatBlast(ScorchJutsuEntities.GreatSteamingBlastEntity great) {
        if (great == null || !(great.field_70170_p instanceof ServerWorld) || great.getJutsuOwnerUuid() == null)
            return;
        ServerWorld world = (ServerWorld) great.field_70170_p;
        Map<UUID, ScorchJutsuEntities.GreatSteamingBlastEntity> byOwner = GREAT_BLASTS.get(world);
        if (byOwner != null && byOwner.get(great.getJutsuOwnerUuid()) == great) {
            byOwner.remove(great.getJutsuOwnerUuid());
            removeEmptyWorld(world);
        }
    }

    /**
     * Usable means in a ServerWorld without field_72995_K, passing func_70089_S, not flagged
     * field_70128_L, and with a non-null owner UUID to serve as the map key.
     */
    private static boolean isUsable(ScorchJutsuEntities.ScorchOrbControllerEntity controller) {
        return controller != null && controller.field_70170_p instanceof ServerWorld && !controller.field_70170_p.field_72995_K
                && controller.func_70089_S() && !controller.field_70128_L && controller.getJutsuOwnerUuid() != null;
    }

    private static boolean isUsable(ScorchJutsuEntities.GreatSteamingBlastEntity great) {
        return great != null && great.field_70170_p instanceof ServerWorld && !great.field_70170_p.field_72995_K
                && great.func_70089_S() && !great.field_70128_L && great.getJutsuOwnerUuid() != null;
    }

    /**
     * Checks each map on its own, so an empty blast map is dropped even while controllers remain
     * for that world.
     */
    private static void removeEmptyWorld(ServerWorld world) {
        Map<UUID, ScorchJutsuEntities.ScorchOrbControllerEntity> controllers = CONTROLLERS.get(world);
        if (controllers != null && controllers.isEmpty())
            CONTROLLERS.remove(world);
        Map<UUID, ScorchJutsuEntities.GreatSteamingBlastEntity> greats = GREAT_BLASTS.get(world);
        if (greats != null && greats.isEmpty())
            GREAT_BLASTS.remove(world);
    }

    /**
     * Drops the whole world's entries from both maps at once, without unregistering each entity.
     */
    @SubscribeEvent
    public static void onWorldUnload(WorldEvent.Unload event) {
        if (!(event.getWorld() instanceof ServerWorld))
            return;
        ServerWorld world = (ServerWorld) event.getWorld();
        CONTROLLERS.remove(world);
        GREAT_BLASTS.remove(world);
    }

    @SubscribeEvent
    public static void onServerStopped(FMLServerStoppedEvent event) {
        CONTROLLERS.clear();
        GREAT_BLASTS.clear();
    }
}
