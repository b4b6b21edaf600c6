/*
 * Thin wrappers that ask ShinobiMeleeHitContext about a damage source with no target. The missing
 * target gives a tick of Long.MIN_VALUE, so these calls reuse one cached classification per source
 * among themselves.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.DamageSource;

public final class ShinobiMeleeDamageHelper {

    private ShinobiMeleeDamageHelper() {

    }

    public static ServerPlayerEntity getPlayerAttacker(DamageSource damageSource) {

        ShinobiMeleeHitContext context = ShinobiMeleeHitContext.from(damageSource, null);
        return context == null ? null : context.getPlayerAttacker();

    }

    public static LivingEntity getLivingAttacker(DamageSource damageSource) {

        ShinobiMeleeHitContext context = ShinobiMeleeHitContext.from(damageSource, null);
        return context == null ? null : context.getAttacker();

    }

    public static boolean isPlayerMelee(DamageSource damageSource) {

        // True only when the melee attacker is a ServerPlayerEntity.
        return getPlayerAttacker(damageSource) != null;

    }

    public static boolean isLivingMelee(DamageSource damageSource) {

        return ShinobiMeleeHitContext.from(damageSource, null) != null;

    }

}
