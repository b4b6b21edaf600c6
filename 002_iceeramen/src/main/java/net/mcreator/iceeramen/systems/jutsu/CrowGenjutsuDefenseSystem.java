/*
 * Makes holders of crow genjutsu stealth immune to jutsu damage and ends that stealth on death,
 * logout or dimension change. isProtectedFrom decides immunity by excluding operator self-test
 * damage, requiring the target to hold server-side crow genjutsu stealth, and requiring the source
 * to count as jutsu damage. The attack and hurt handlers both apply that decision, so an attack
 * that gets past the first is still blocked at the second.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.mcreator.iceeramen.systems.progression.StatusController;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.DamageSource;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class CrowGenjutsuDefenseSystem {
    private CrowGenjutsuDefenseSystem() {
    }

    /**
     * Runs first, at HIGHEST priority, and also receives events other handlers have already
     * canceled, so immunity applies either way.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onLivingAttack(LivingAttackEvent event) {
        if (event == null) {
            return;
        }
        if (isProtectedFrom(event.getEntityLiving(), event.getSource())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onLivingHurt(LivingHurtEvent event) {
        if (event == null) {
            return;
        }
        if (isProtectedFrom(event.getEntityLiving(), event.getSource())) {
            // Zeroes the amount as well as canceling, so handlers that still receive the canceled
            // event see no damage.
            event.setAmount(0.0F);
            event.setCanceled(true);
        }
    }

    /**
     * Crow stealth ends when its holder dies.
     */
    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        if (event != null) {
            clearCrowStealth(event.getEntityLiving());
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event != null) {
            clearCrowStealth(event.getPlayer());
        }
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event != null) {
            clearCrowStealth(event.getPlayer());
        }
    }

    static boolean isProtectedFrom(LivingEntity target, DamageSource source) {
        // Operator self-test damage is excluded first, so it always reaches a protected target.
        return !ElementalJutsuDamage.isOperatorSelfTestDamage(source)
                && isJutsuDamageProtected(target)
                && ElementalJutsuDamage.isJutsuDamage(source);
    }

    static boolean isJutsuDamageProtected(LivingEntity target) {
        return target != null
                && target.field_70170_p != null
                && !target.field_70170_p.field_72995_K
                && StatusController.isActiveFromSource(
                        target, "stealth", "uchiha_itachi_crow_genjutsu");
    }

    /**
     * Clears the stealth status only when crow genjutsu is its active source; stealth from other
     * sources is left in place.
     */
    private static void clearCrowStealth(Entity entity) {
        if (StatusController.isActiveFromSource(
                entity, "stealth", "uchiha_itachi_crow_genjutsu")) {
            StatusController.clear(entity, "stealth");
        }
    }
}
