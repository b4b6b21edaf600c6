/*
 * Sends melee contact to the Uzumaki techniques at highest event priority. An attack on a caster
 * with a primed Heal Bite from a party member is consumed and the attack cancelled. In the hurt
 * handler, claim keys on the melee context stop one hit from being handled twice. Damage from a
 * Rasengan source is skipped so that it cannot start another impact.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.DamageSource;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class UzumakiJutsuStatusSystem {
    private UzumakiJutsuStatusSystem() {
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAttackEntity(AttackEntityEvent event) {
        if (event == null || event.isCanceled() || !(event.getPlayer() instanceof ServerPlayerEntity)) {
            return;
        }
        Entity target = event.getTarget();
        if (!(target instanceof LivingEntity) || target.field_70170_p == null || target.field_70170_p.field_72995_K) {
            return;
        }
        ServerPlayerEntity attacker = (ServerPlayerEntity) event.getPlayer();
        // Cancelling on true means a consumed Heal Bite hit never becomes an attack.
        if (UzumakiJutsuCastHelper.consumeHealBiteSupportHit(attacker, (LivingEntity) target)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingHurt(LivingHurtEvent event) {
        LivingEntity victim = event.getEntityLiving();
        if (victim == null || victim.field_70170_p == null || victim.field_70170_p.field_72995_K || event.isCanceled()) {
            return;
        }

        DamageSource source = event.getSource();
        if (source == null) {
            return;
        }

        ShinobiMeleeHitContext melee = ShinobiMeleeHitContext.from(event);
        ServerPlayerEntity attacker = melee == null ? null : melee.getPlayerAttacker();
        if (attacker == null) {
            return;
        }
        // The claim is checked first, so the Heal Bite consumption runs only when this hit has not
        // already been claimed.
        if (melee.claim("uzumaki_heal_bite")
                && UzumakiJutsuCastHelper.consumeHealBiteSupportHit(attacker, victim)) {
            event.setAmount(0.0F);
            event.setCanceled(true);
            return;
        }

        // Damage coming from the Rasengan itself returns here so that its own hit cannot start
        // another impact.
        if (ElementalJutsuDamage.isUzumakiRasengan(source)) {
            return;
        }

        UzumakiJutsuEntities.RasenganEntity rasengan = UzumakiJutsuCastHelper.getActiveRasengan(attacker);
        // Only an armed Rasengan claims the hit. The claim runs last, so an unarmed one leaves the
        // hit unclaimed.
        if (rasengan == null || !rasengan.isArmed() || !melee.claim("uzumaki_rasengan")) {
            return;
        }

        if (rasengan.beginImpact(attacker, victim)) {
            event.setAmount(0.0F);
            event.setCanceled(true);
        }
    }
}
