/*
 * Registers the two C4 entity types and keeps a static map from an owner's UUID to that owner's
 * single live C4 entity. Server-side entities add themselves with track and leave with untrack.
 * Callers use active to look an entity up, which also drops entries whose entity has died. Forge
 * event handlers end a player's entity when they log out or change dimension, drop entries for a
 * world that is unloading, and clear the map when the server stops. Every read or write of the map
 * holds the class monitor, through static synchronized methods or synchronized blocks on the
 * class.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.renderer.ExplosionC4Renderer;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.world.World;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.server.FMLServerStoppedEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

@IceeramenModElements.ModElement.Tag
@Mod.EventBusSubscriber(modid = "iceeramen")
public class ExplosionC4Entities extends IceeramenModElements.ModElement {
    /**
     * The clone type has a wider tracking range and updates more often than the haze (192 against
     * 96, interval 3 against 10), gets velocity updates, and is built with the size arguments 3 by
     * 6.
     */
    public static final EntityType<ExplosionC4CloneEntity> CLONE =
            (EntityType<ExplosionC4CloneEntity>) (Object) EntityType.Builder.func_220322_a(
                    ExplosionC4CloneEntity::new, EntityClassification.MISC)
                    .func_200706_c()
                    .setShouldReceiveVelocityUpdates(true)
                    .setTrackingRange(192)
                    .setUpdateInterval(3)
                    .setCustomClientFactory(ExplosionC4CloneEntity::new)
                    .func_220320_c().func_220321_a(3.0F, 6.0F)
                    .func_206830_a("explosion_c4_karura_clone")
                    .setRegistryName("explosion_c4_karura_clone");
    /**
     * The haze gets no velocity updates and size arguments of 1 by 1; the same string is passed to
     * func_206830_a and used as the registry name.
     */
    public static final EntityType<ExplosionC4HazeEntity> HAZE =
            (EntityType<ExplosionC4HazeEntity>) (Object) EntityType.Builder.func_220322_a(
                    ExplosionC4HazeEntity::new, EntityClassification.MISC)
                    .func_200706_c()
                    .setShouldReceiveVelocityUpdates(false)
                    .setTrackingRange(96)
                    .setUpdateInterval(10)
                    .setCustomClientFactory(ExplosionC4HazeEntity::new)
                    .func_220320_c().func_220321_a(1.0F, 1.0F)
                    .func_206830_a("explosion_c4_karura_haze")
                    .setRegistryName("explosion_c4_karura_haze");

    /**
     * Holds one entry per owner, so tracking a second entity for the same owner replaces the
     * first. HashMap is not thread-safe, so every access holds the class lock.
     */
    private static final Map<UUID, Entity> ACTIVE = new HashMap<>();

    public ExplosionC4Entities(IceeramenModElements instance) {
        super(instance, 2645);
        // The nested supplier keeps the renderer handler from being touched unless the code is
        // running on the client.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> FMLJavaModLoadingContext.get().getModEventBus().register(new ExplosionC4Renderer.ModelRegisterHandler()));
    }

    @Override
    public void initElements() {
        elements.entities.add(() -> CLONE);
        elements.entities.add(() -> HAZE);
    }

    /** Tracks a server-side entity as the owner's active C4 entity. */
    static synchronized void track(UUID owner, Entity entity) {
        // Null arguments and client-side entities are ignored, so the map only ever holds server
        // entities.
        if (owner != null && entity != null && !entity.field_70170_p.field_72995_K) {
            ACTIVE.put(owner, entity);
        }
    }

    static synchronized void untrack(UUID owner, Entity entity) {
        // Compares by identity, so an older entity removed after its owner started a newer one
        // cannot evict the newer entry.
        if (owner != null && ACTIVE.get(owner) == entity) {
            ACTIVE.remove(owner);
        }
    }

    @Nullable
    static synchronized Entity active(UUID owner) {
        if (owner == null) {
            return null;
        }
        Entity entity = ACTIVE.get(owner);
        // Pruning is lazy: a stored entity that has field_70128_L set or fails func_70089_S is
        // removed here and reported as absent.
        if (entity != null && (entity.field_70128_L || !entity.func_70089_S())) {
            ACTIVE.remove(owner);
            return null;
        }
        return entity;
    }

    /** Removes the owner's active C4 entity, if any, and stops tracking it. */
    static void fizzle(UUID owner) {
        // Going through active skips entities that are already dead. The entry is then removed
        // under the lock anyway, which clears it whether or not removing the entity untracked it.
        Entity entity = active(owner);
        if (entity != null) {
            entity.func_70106_y();
        }
        synchronized (ExplosionC4Entities.class) {
            ACTIVE.remove(owner);
        }
    }

    static synchronized int trackedCount() {
        return ACTIVE.size();
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Only server-side events act; a player who leaves or changes dimension loses their active
        // C4 entity.
        if (event.getPlayer() != null && !event.getPlayer().field_70170_p.field_72995_K) {
            fizzle(event.getPlayer().func_110124_au());
        }
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getPlayer() != null && !event.getPlayer().field_70170_p.field_72995_K) {
            fizzle(event.getPlayer().func_110124_au());
        }
    }

    @SubscribeEvent
    public static void onWorldUnload(WorldEvent.Unload event) {
        // Ignores accessors that are not a World, and client worlds.
        if (!(event.getWorld() instanceof World) || ((World) event.getWorld()).field_72995_K) {
            return;
        }
        synchronized (ExplosionC4Entities.class) {
            Iterator<Entity> iterator = ACTIVE.values().iterator();
            while (iterator.hasNext()) {
                Entity entity = iterator.next();
                // Besides entries in the unloading world, this sweep also drops null or dead
                // entries. Removing through the iterator avoids a ConcurrentModificationException.
                if (entity == null || (entity.field_70170_p == event.getWorld() || entity.field_70128_L)) {
                    iterator.remove();
                }
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopped(FMLServerStoppedEvent event) {
        synchronized (ExplosionC4Entities.class) {
            // The map is static, so without this its entries would outlive the server that created
            // them.
            ACTIVE.clear();
        }
    }
}
