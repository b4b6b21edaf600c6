/*
 * Server-side Forge event hooks that shield a caster while TsuchigumoJutsuEntities reports that
 * caster as explosion-protected. They cancel the attack, hurt and damage events aimed at that
 * caster and strip the caster from mob targeting. Protection is checked on each call through
 * isProtectedServerTarget, so no state is kept here apart from a fixed search radius. The same
 * subscriber also empties the charge indexes that TsuchigumoJutsuEntities keeps when a server
 * world unloads or the server stops.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.MobEntity;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LivingSetAttackTargetEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.server.FMLServerStoppedEvent;

/**
 * Makes a protected Tsuchigumo caster immune to damage and to being targeted by mobs.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class TsuchigumoExplosionProtectionSystem {
    /**
     * clearCurrentEnemyTargets grows the caster's func_174813_aQ box by this radius in every
     * direction; it is computed once, at class load, from
     * TsuchigumoCinematicProfile.shakeRange(60.0D).
     */
    private static final double EXISTING_TARGET_CLEAR_RADIUS =
            TsuchigumoCinematicProfile.shakeRange(60.0D);

    private TsuchigumoExplosionProtectionSystem() {
    }

    public static boolean isUntargetable(LivingEntity target) {
        return isProtectedServerTarget(target);
    }

    /**
     * receiveCanceled makes this run even when the event arrives already cancelled, so protection
     * holds whatever earlier handlers did.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onLivingAttack(LivingAttackEvent event) {
        if (isProtectedServerTarget(event.getEntityLiving()))
            event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onLivingHurt(LivingHurtEvent event) {
        // The amount is zeroed as well as the event cancelled, so any later handler subscribed
        // with receiveCanceled reads zero damage.
        if (isProtectedServerTarget(event.getEntityLiving())) {
            event.setAmount(0.0F);
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onLivingDamage(LivingDamageEvent event) {
        if (isProtectedServerTarget(event.getEntityLiving())) {
            event.setAmount(0.0F);
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onSetAttackTarget(LivingSetAttackTargetEvent event) {
        LivingEntity protectedTarget = event.getTarget();
        // Only MobEntity attackers are handled, and the event is not cancelled; the mob's
        // references to the protected target are cleared instead.
        if (event.getEntityLiving() instanceof MobEntity
                && isProtectedServerTarget(protectedTarget))
            clearTarget((MobEntity) event.getEntityLiving(), protectedTarget);
    }

    @SubscribeEvent
    public static void onWorldUnload(WorldEvent.Unload event) {
        if (event.getWorld() instanceof ServerWorld)
            TsuchigumoJutsuEntities.clearServerChargeIndexes((ServerWorld) event.getWorld());
    }

    @SubscribeEvent
    public static void onServerStopped(FMLServerStoppedEvent event) {
        TsuchigumoJutsuEntities.clearAllServerChargeIndexes();
    }

    /**
     * Clears nearby mobs that are currently targeting the protected caster or were last hurt by it.
     */
    static void clearCurrentEnemyTargets(LivingEntity protectedCaster) {
        // Does nothing unless the caster is currently protected and its world is a ServerWorld.
        if (!isProtectedServerTarget(protectedCaster)
                || !(protectedCaster.field_70170_p instanceof ServerWorld))
            return;

        for (MobEntity mob : protectedCaster.field_70170_p.func_175647_a(MobEntity.class,
                protectedCaster.func_174813_aQ().func_186662_g(EXISTING_TARGET_CLEAR_RADIUS),
                candidate -> sameIdentity(candidate.func_70638_az(), protectedCaster)
                        || sameIdentity(candidate.func_70643_av(), protectedCaster)))
            clearTarget(mob, protectedCaster);
    }

    /**
     * Each of the two references is nulled only when it matches the protected target by
     * func_110124_au, so a mob aimed at someone else keeps that target; func_75499_g on
     * func_70661_as is called in every case.
     */
    private static void clearTarget(MobEntity mob, LivingEntity protectedTarget) {
        if (sameIdentity(mob.func_70638_az(), protectedTarget))
            mob.func_70624_b(null);
        if (sameIdentity(mob.func_70643_av(), protectedTarget))
            mob.func_70604_c(null);
        mob.func_70661_as().func_75499_g();
    }

    /**
     * Null-safe, and false whenever field_70170_p is not a ServerWorld, so all the handlers above
     * do nothing there.
     */
    private static boolean isProtectedServerTarget(LivingEntity target) {
        return target != null && target.field_70170_p instanceof ServerWorld
                && TsuchigumoJutsuEntities.isCasterExplosionProtected(target);
    }

    /**
     * Compares func_110124_au values, not object references, so two distinct objects with the same
     * UUID match; false if either side is null.
     */
    private static boolean sameIdentity(LivingEntity left, LivingEntity right) {
        return left != null && right != null && left.func_110124_au().equals(right.func_110124_au());
    }
}
