/*
 * Spawns Rasenshuriken projectiles on the server aimed at a target entity, with a guarded castNpc
 * entry for non-player casters. spawnAtTarget validates the entity type and arguments, aims with
 * an upward lift that grows with horizontal distance, sets damage, knockback and pickup rules,
 * then adds the entity to the world. castNpc checks canCast, fires with the NPC_ constants and
 * plays a sound at the caster's func_226280_cw_() height.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.projectile.AbstractArrowEntity;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.MathHelper;
import net.minecraft.world.World;

public final class RasenshurikenCastHelper {
    public static final float NPC_PROJECTILE_SPEED = 2.0F;
    public static final double NPC_PROJECTILE_DAMAGE = 8.0D;
    public static final int NPC_PROJECTILE_KNOCKBACK = 0;
    public static final float NPC_INACCURACY = 12.0F;

    private RasenshurikenCastHelper() {
    }

    /**
     * Throws instead of returning null on bad input, so callers that must not fail should go
     * through castNpc.
     */
    public static RasenshurikenProjectiles.RasenshurikenProjectile spawnAtTarget(
            World world,
            LivingEntity caster,
            LivingEntity target,
            float projectileSpeed,
            double damage,
            int knockback,
            float inaccuracy
    ) {
        // Checked before the arguments, so a missing registration surfaces as
        // IllegalStateException.
        if (RasenshurikenProjectiles.RASENSHURIKEN == null) {
            throw new IllegalStateException("Rasenshuriken projectile entity type is not registered.");
        }
        // The exception message treats a set field_72995_K as a non-server world.
        if (world == null || caster == null || target == null || world.field_72995_K) {
            throw new IllegalArgumentException("Rasenshuriken target casts require a server world, caster, and target.");
        }

        RasenshurikenProjectiles.RasenshurikenProjectile projectile = new RasenshurikenProjectiles.RasenshurikenProjectile(
                RasenshurikenProjectiles.RASENSHURIKEN, caster, world);
        // Aims 1.1 below the target's func_226278_cu_() plus func_70047_e().
        double spawnY = target.func_226278_cu_() + target.func_70047_e() - 1.1D;
        double deltaX = target.func_226277_ct_() - caster.func_226277_ct_();
        double deltaZ = target.func_226281_cx_() - caster.func_226281_cx_();
        // Adds 0.2 times func_76133_a of the squared horizontal distance to the vertical
        // component; for deltaX 6 and deltaZ 8 that argument is 100.
        projectile.func_70186_c(
                deltaX,
                spawnY - projectile.func_226278_cu_() + MathHelper.func_76133_a(deltaX * deltaX + deltaZ * deltaZ) * 0.2D,
                deltaZ,
                projectileSpeed,
                inaccuracy
        );
        // Applied after aiming; unlike the Paper Shuriken, func_189654_d is not called, so that
        // setting keeps its default.
        projectile.func_174810_b(true);
        projectile.func_70243_d(false);
        projectile.func_70239_b(damage);
        projectile.func_70240_a(knockback);
        projectile.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
        world.func_217376_c(projectile);
        return projectile;
    }

    /**
     * canCast does not test the entity type, so a null RASENSHURIKEN still throws from
     * spawnAtTarget even when this passes.
     */
    public static boolean castNpc(LivingEntity caster, LivingEntity target) {
        if (!canCast(caster, target))
            return false;

        spawnAtTarget(caster.field_70170_p, caster, target, NPC_PROJECTILE_SPEED, NPC_PROJECTILE_DAMAGE,
                NPC_PROJECTILE_KNOCKBACK, NPC_INACCURACY);
        // Volume 0.85 with pitch from 1.18 up to just under 1.36, using the caster's own random
        // source.
        caster.field_70170_p.func_184148_a(null, caster.func_226277_ct_(), caster.func_226280_cw_(), caster.func_226281_cx_(),
                SoundEvents.field_203274_ip, SoundCategory.PLAYERS, 0.85F, 1.18F + caster.func_70681_au().nextFloat() * 0.18F);
        return true;
    }

    /**
     * Same rules as the Paper Shuriken guard: no self-target, a world whose field_72995_K is
     * false, both entities passing func_70089_S(), and func_175149_v() false for the target.
     */
    private static boolean canCast(LivingEntity caster, LivingEntity target) {
        return caster != null
                && target != null
                && caster != target
                && caster.field_70170_p != null
                && !caster.field_70170_p.field_72995_K
                && caster.func_70089_S()
                && target.func_70089_S()
                && !target.func_175149_v();
    }
}
