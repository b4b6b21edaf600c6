/*
 * Applies a jutsu arrow's direct hit on the server only, once it has passed three checks: the
 * target is not a pass-through spike, the projectile has a live owner, and village PvP protection
 * does not block the hit. Damage scales with the projectile's current speed and base damage. When
 * the hit lands, it is credited to a living owner.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.projectile.AbstractArrowEntity;
import net.minecraft.util.DamageSource;
import net.minecraft.util.math.MathHelper;

/** Shared direct-hit delivery for Jutsu arrow projectiles. */
public final class JutsuProjectileDamageHelper {

    private JutsuProjectileDamageHelper() {
    }

    public static void applyDirectHit(AbstractArrowEntity projectile, Entity hitEntity, DamageSource source) {
        if (projectile == null || hitEntity == null || source == null || projectile.field_70170_p == null || projectile.field_70170_p.field_72995_K)
            return;

        if (JutsuCollisionRules.isPassThroughSpikeEntity(hitEntity))
            return;

        Entity owner = JutsuOwnerLifecycle.getLiveProjectileOwner(projectile);
        if (owner == null)
            return;

        if (hitEntity instanceof LivingEntity living && ShinobiPartyRelations.shouldBlockVillagePvpProtectionAndNotify(owner, living))
            return;

        float speed = (float) projectile.func_213322_ci().func_72433_c();
        // Speed times base damage is clamped to zero or more and then rounded up. For example, a
        // speed of 3.0 with base damage 2.0 gives 6.
        int damage = MathHelper.func_76143_f(MathHelper.func_151237_a(speed * projectile.func_70242_d(), 0.0, Integer.MAX_VALUE));
        if (projectile.func_70241_g() && damage > 0) {
            // A critical hit adds a random bonus from 0 to damage/2+1. For 6 damage, nextInt(5)
            // adds 0 to 4, so the total is 6 to 10. Adding as a long and capping with min keeps
            // the total from overflowing past Integer.MAX_VALUE.
            long extra = projectile.field_70170_p.field_73012_v.nextInt(damage / 2 + 2);
            damage = (int) Math.min(extra + damage, Integer.MAX_VALUE);
        }

        boolean damaged = hitEntity.func_70097_a(source, damage);
        if (damaged && owner instanceof LivingEntity livingOwner)
            livingOwner.func_130011_c(hitEntity);
    }
}
