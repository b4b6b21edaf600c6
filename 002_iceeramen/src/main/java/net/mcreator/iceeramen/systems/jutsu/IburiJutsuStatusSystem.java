/*
 * Hooks the server-side LivingHurtEvent twice for the Iburi jutsu. The HIGH priority handler turns
 * a melee hit from a player with an armed smoke fist into a separate smoke fist hit. The NORMAL
 * priority handler scales damage taken by a player inside smoke form. Because the fist hook runs
 * first and cancels the original event, the defense hook's isCanceled check skips that original
 * hit.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.DamageSource;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class IburiJutsuStatusSystem {

    private IburiJutsuStatusSystem() {
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLivingHurt(LivingHurtEvent event) {
        LivingEntity victim = event.getEntityLiving();
        if (victim == null || victim.field_70170_p == null || victim.field_70170_p.field_72995_K
                || event.isCanceled()) {
            return;
        }
        applySmokeFistMelee(event, victim);
    }

    @SubscribeEvent(priority = EventPriority.NORMAL)
    public static void onSmokeFormDefense(LivingHurtEvent event) {
        LivingEntity victim = event.getEntityLiving();
        if (victim == null || victim.field_70170_p == null || victim.field_70170_p.field_72995_K
                || event.isCanceled()) {
            return;
        }
        applySmokeFormDefense(event, victim);
    }

    private static void applySmokeFormDefense(LivingHurtEvent event, LivingEntity victim) {
        if (ElementalJutsuDamage.isSoulRemoval(event.getSource())) {
            return;
        }
        // Only server players can own a smoke form here, so other victims are left unchanged.
        if (!(victim instanceof ServerPlayerEntity)) {
            return;
        }
        IburiJutsuEntities.IburiSmokeFormEntity smokeForm = IburiJutsuCastHelper.getActiveSmokeForm(victim);
        if (smokeForm == null) {
            return;
        }
        DamageSource source = event.getSource();
        // Air or wind damage is amplified and also reported to the form; other damage is reduced.
        // For example, 10 air damage becomes 15, while 10 other damage becomes 6.5.
        if (ElementalJutsuDamage.isAirOrWind(source)) {
            event.setAmount(event.getAmount() * 1.5F);
            smokeForm.handleAirWindHit();
            return;
        }
        event.setAmount(event.getAmount() * 0.65F);
    }

    /**
     * Applies the same checks as the melee replacement without claiming the hit or consuming the
     * fist, so callers can predict a replacement without side effects.
     */
    public static boolean wouldReplaceSmokeFistMelee(LivingHurtEvent event) {
        if (event == null || event.getEntityLiving() == null || event.getSource() == null
                || event.isCanceled() || ElementalJutsuDamage.isIburiSmokeAura(event.getSource())
                || ElementalJutsuDamage.isIburiSmokeFist(event.getSource())) {
            return false;
        }
        LivingEntity victim = event.getEntityLiving();
        ShinobiMeleeHitContext melee = ShinobiMeleeHitContext.from(event.getSource(), victim);
        ServerPlayerEntity attacker = melee == null ? null : melee.getPlayerAttacker();
        if (attacker == null) {
            return false;
        }
        IburiJutsuEntities.IburiSmokeFormEntity smokeForm = IburiJutsuCastHelper.getActiveSmokeForm(attacker);
        return smokeForm != null && smokeForm.isSmokeFistArmed()
                && IburiJutsuEntities.isValidTarget(attacker, victim);
    }

    private static void applySmokeFistMelee(LivingHurtEvent event, LivingEntity victim) {
        DamageSource source = event.getSource();
        // Smoke aura and smoke fist sources are skipped so the hook does not act on those hits.
        if (source == null || ElementalJutsuDamage.isIburiSmokeAura(source)
                || ElementalJutsuDamage.isIburiSmokeFist(source)) {
            return;
        }
        ShinobiMeleeHitContext melee = ShinobiMeleeHitContext.from(source, victim);
        ServerPlayerEntity attacker = melee == null ? null : melee.getPlayerAttacker();
        // The hit is claimed under the smoke fist id before the form is checked; an attacker whose
        // claim fails leaves the event untouched.
        if (attacker == null || !melee.claim(IburiJutsuCastHelper.SMOKE_FIST_REQUIREMENT_ID)) {
            return;
        }
        IburiJutsuEntities.IburiSmokeFormEntity smokeForm = IburiJutsuCastHelper.getActiveSmokeForm(attacker);
        if (smokeForm == null || !smokeForm.isSmokeFistArmed()
                || !IburiJutsuEntities.isValidTarget(attacker, victim)) {
            return;
        }
        if (smokeForm.consumeSmokeFist(victim)) {
            // The original amount plus 12 is dealt as a new hit. A 7-damage punch becomes 19 under
            // the smoke fist source, while the original event is zeroed and canceled.
            float smokeFistDamage = event.getAmount() + 12.0F;
            event.setAmount(0.0F);
            event.setCanceled(true);
            // The hurt timer is zeroed so the new hit is not refused right after the canceled one,
            // and it is restored only when the new hit is refused.
            int previousHurtResistantTime = victim.field_70172_ad;
            victim.field_70172_ad = 0;
            if (!victim.func_70097_a(ElementalJutsuDamage
                    .forRequirement(IburiJutsuCastHelper.SMOKE_FIST_REQUIREMENT_ID, attacker),
                    smokeFistDamage)) {
                victim.field_70172_ad = previousHurtResistantTime;
            }
        }
    }
}
