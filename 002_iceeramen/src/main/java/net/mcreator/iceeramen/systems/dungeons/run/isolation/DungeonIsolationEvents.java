package net.mcreator.iceeramen.systems.dungeons.run.isolation;

import java.util.List;

import net.mcreator.iceeramen.systems.dungeons.run.DungeonInstanceTags;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.MobEntity;
import net.minecraft.entity.item.ItemEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.util.DamageSource;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.living.LivingSetAttackTargetEvent;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.event.entity.player.PlayerXpEvent;
import net.minecraftforge.event.world.ExplosionEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.server.FMLServerStoppedEvent;
import net.minecraftforge.fml.server.ServerLifecycleHooks;

/**
 * Forge-bus handlers for dungeon isolation. Every handler is thin: resolve a
 * tag, consult the isolation checks, cancel or filter.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class DungeonIsolationEvents {

    private DungeonIsolationEvents() {
    }

    // -------------------------------------------------------------- lifecycle

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the START phase is used, so isolation state is refreshed once per tick before the
        // tick's world updates; HIGHEST priority puts it ahead of other START handlers.
        if (event.phase == TickEvent.Phase.START) {
            DungeonIsolation.onTickStart(ServerLifecycleHooks.getCurrentServer());
        }
    }

    @SubscribeEvent
    public static void onServerStopped(FMLServerStoppedEvent event) {
        // Runs after the server has stopped, so no tick handler here can still be using the state
        // being torn down.
        DungeonIsolation.shutdown();
    }

    // ----------------------------------------------------------------- birth

    /**
     * Tags non-player entities that join the world inside active bounds with
     * their owning instance. An existing tag is never overwritten.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onJoin(EntityJoinWorldEvent event) {
        // Players are never tagged here, and joins off the server thread or outside active bounds
        // stay untagged.
        if (!DungeonIsolation.isActive()) return;
        Entity entity = event.getEntity();
        if (entity instanceof PlayerEntity) return;
        if (!DungeonIsolation.onServerThread()) return;
        if (!DungeonIsolation.inActiveBounds(entity)) return;
        if (DungeonInstanceTags.ownTag(entity) != null) return;
        // Sources are tried in order: direct owner, then the current context, then the responsible
        // instance. The first non-null one wins, and if all are null the entity stays untagged.
        String instance = DungeonIsolation.directOwnerInstance(entity);
        if (instance == null) {
            instance = DungeonIsolation.currentContext();
        }
        if (instance == null) {
            // Fall back to the instance responsible for this entity.
            instance = DungeonIsolation.responsibleInstance(entity);
        }
        if (instance != null) {
            DungeonInstanceTags.tag(entity, instance);
        }
    }

    /**
     * Tags the drops of an entity dying inside active bounds with that
     * entity's instance.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onDrops(LivingDropsEvent event) {
        // LOW priority lets handlers at higher priorities add or remove drops first, so the final
        // list is what gets tagged.
        if (!DungeonIsolation.isActive()) return;
        if (!DungeonIsolation.inActiveBounds(event.getEntityLiving())) return;
        String instance = DungeonIsolation.instanceOf(event.getEntityLiving());
        // Drops of an untagged entity are left untagged.
        if (instance == null) return;
        for (ItemEntity item : event.getDrops()) {
            DungeonInstanceTags.tag(item, instance);
        }
    }

    // --------------------------------------------------------------- combat

    /**
     * Cancels the attack when either the true source or the immediate source
     * of the damage may not interact with the victim.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAttack(LivingAttackEvent event) {
        if (!DungeonIsolation.isActive()) return;
        LivingEntity victim = event.getEntityLiving();
        DamageSource source = event.getSource();
        // With no source there is nothing to check, and the attack goes ahead.
        if (source == null) return;
        // Both sources are checked because a projectile and its shooter may carry different tags;
        // either one failing cancels the attack.
        if (!DungeonIsolation.canInteract(source.func_76346_g(), victim)
                || !DungeonIsolation.canInteract(source.func_76364_f(), victim)) {
            event.setCanceled(true);
        }
    }

    /**
     * Clears a mob's attack target when the mob may not interact with it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onSetTarget(LivingSetAttackTargetEvent event) {
        // A null target means the target is being cleared, so there is nothing to block. Only a
        // MobEntity has a target that can be reset.
        if (!DungeonIsolation.isActive() || event.getTarget() == null) return;
        LivingEntity mob = event.getEntityLiving();
        if (mob instanceof MobEntity && !DungeonIsolation.canInteract(mob, event.getTarget())) {
            ((MobEntity) mob).func_70624_b(null);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onKnockBack(LivingKnockBackEvent event) {
        if (!DungeonIsolation.isActive()) return;
        // Knockback only applies where the current context may affect the entity.
        if (!DungeonIsolation.contextMayAffect(event.getEntityLiving())) {
            event.setCanceled(true);
        }
    }

    // ----------------------------------------------------------------- world

    /**
     * Removes entities from an explosion's affected list when the exploder may
     * not interact with them.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onDetonate(ExplosionEvent.Detonate event) {
        if (!DungeonIsolation.isActive()) return;
        Entity exploder = event.getExplosion().getExploder();
        // Explosions with no exploder are not filtered. Only the entity list is filtered; block
        // damage is untouched.
        if (exploder == null) return;
        List<Entity> affected = event.getAffectedEntities();
        // This edits the event's own list in place, and entities removed here are spared by this
        // explosion.
        affected.removeIf(entity -> !DungeonIsolation.canInteract(exploder, entity));
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onItemPickup(EntityItemPickupEvent event) {
        if (!DungeonIsolation.isActive()) return;
        // Cancelling leaves the item in the world for a player who may interact with it.
        if (!DungeonIsolation.canInteract(event.getPlayer(), event.getItem())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onXpPickup(PlayerXpEvent.PickupXp event) {
        if (!DungeonIsolation.isActive()) return;
        // Cancelling leaves the orb in the world.
        if (!DungeonIsolation.canInteract(event.getPlayer(), event.getOrb())) {
            event.setCanceled(true);
        }
    }
}
