/*
 * Deals direct-hit damage for an arrow-type jutsu projectile, and only when the world's
 * field_72995_K flag is false. It skips pass-through spike targets and projectiles with no live
 * owner, and scales damage by speed.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.projectile.AbstractArrowEntity;
import net.minecraft.util.DamageSource;
import net.minecraft.util.math.MathHelper;

public final class JutsuProjectileDamageHelper {
    private JutsuProjectileDamageHelper() {
    }

    public static void applyDirectHit(AbstractArrowEntity projectile, Entity hitEntity, DamageSource source) {
        if (projectile == null || hitEntity == null || source == null || projectile.field_70170_p == null
                || projectile.field_70170_p.field_72995_K)
            return;
        if (JutsuCollisionRules.isPassThroughSpikeEntity(hitEntity))
            return;

        // If no live owner is found, getLiveProjectileOwner also calls func_70106_y on the
        // projectile, so the hit deals nothing.
        Entity owner = JutsuOwnerLifecycle.getLiveProjectileOwner(projectile);
        if (owner == null)
            return;
        if (owner instanceof LivingEntity)
            ((LivingEntity) owner).func_130011_c(hitEntity);

        float speed = (float) projectile.func_213322_ci().func_72433_c();
        // Example: speed 1.5 times func_70242_d 2.0 gives 3.0, so damage is 3. Clamping to
        // 0..Integer.MAX_VALUE keeps the int result from overflowing or going negative.
        int damage = MathHelper.func_76143_f(
                MathHelper.func_151237_a(speed * projectile.func_70242_d(), 0.0D, Integer.MAX_VALUE));
        if (projectile.func_70241_g() && damage > 0) {
            // The bound damage/2+2 is always at least 2. For damage 3 the bonus is 0 to 2, and the
            // sum is capped at Integer.MAX_VALUE.
            long bonus = projectile.field_70170_p.field_73012_v.nextInt(damage / 2 + 2);
            damage = (int) Math.min(bonus + damage, 2147483647L);
        }
        hitEntity.func_70097_a(source, damage);
    }
}
