/*
 * Decides whether an attacker may apply offensive combat effects, and weakens restricted melee
 * hits. Players must pass the Chunin-event gate, be in combat mode and be allowed by Epic Fight
 * integration; non-player attackers are always allowed.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.mcreator.iceeramen.systems.exams.LoreChuninEventService;
import net.mcreator.iceeramen.systems.integration.EpicFightModeIntegration;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.DamageSource;

public final class ShinobiMeleeCombatPolicy {
    private ShinobiMeleeCombatPolicy() {}

    public static boolean canUseOffensiveEffects(Entity attacker) {
        // Runs before the null check; instanceof is false for null, so it cannot fail.
        if (attacker instanceof ServerPlayerEntity
                && !LoreChuninEventService.canAct((ServerPlayerEntity) attacker)) {
            return false;
        }
        if (attacker == null) return false;
        if (!(attacker instanceof PlayerEntity)) return true;
        return ShinobiBuildSystem.isCombatMode(attacker)
                && EpicFightModeIntegration.canUseCombatEffects((PlayerEntity) attacker);
    }

    public static boolean isRestricted(DamageSource source, LivingEntity target) {
        ShinobiMeleeHitContext melee = ShinobiMeleeHitContext.from(source, target);
        // Sources not recognised as melee hits give null and are never restricted.
        return melee != null && !melee.canApplyOffensiveEffects();
    }

    /**
     * Restricted hits with positive damage are reduced to a flat 1.0 damage.
     */
    public static float normalizeBaseDamage(DamageSource source, LivingEntity target, float amount) {
        // Zero or negative amounts pass through unchanged.
        return amount > 0.0F && isRestricted(source, target) ? 1.0F : amount;
    }
}
