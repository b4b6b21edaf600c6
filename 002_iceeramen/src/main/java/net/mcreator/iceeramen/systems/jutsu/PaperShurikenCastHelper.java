/*
 * Spawns and configures Paper Shuriken projectiles on the server, either along the caster's look
 * vector or aimed at a target entity. Both spawn paths first go through validateServerCast, then
 * apply the same settings via configureProjectile before adding the entity to the world. castNpc
 * is the guarded entry for non-player casters: it checks canCast, fires with the NPC_ constants
 * and plays a sound. tickProjectile is called every tick from the projectile itself to reapply its
 * flags and enforce the lifetime cap.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.Random;

import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.projectile.AbstractArrowEntity;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.MathHelper;
import net.minecraft.world.World;

public final class PaperShurikenCastHelper {
    /**
     * NPC defaults used only by castNpc; players pass their own values into the spawn methods.
     */
    public static final float NPC_PROJECTILE_SPEED = 3.0F;
    public static final double NPC_PROJECTILE_DAMAGE = 5.0D;
    public static final int NPC_PROJECTILE_KNOCKBACK = 0;
    public static final float NPC_INACCURACY = 12.0F;

    /**
     * Lifetime cap checked in tickProjectile: the projectile is removed once field_70173_aa
     * reaches 200.
     */
    public static final int MAX_LIFE_TICKS = 200;

    private PaperShurikenCastHelper() {
    }

    /**
     * Throws rather than returning null when the entity type is missing, the world or caster is
     * null, or the world's field_72995_K flag is set.
     */
    public static PaperShurikenProjectiles.PaperShurikenProjectile spawnFromLook(World world, LivingEntity entity, Random random, float power, double damage, int knockback) {
        validateServerCast(world, entity);

        PaperShurikenProjectiles.PaperShurikenProjectile projectile = new PaperShurikenProjectiles.PaperShurikenProjectile(
                PaperShurikenProjectiles.PAPER_SHURIKEN, entity, world);
        // func_70676_i(1.0F) is read once per component; the speed argument is twice the power and
        // the last argument is 0F, unlike the 12F NPC value.
        projectile.func_70186_c(
                entity.func_70676_i(1.0F).field_72450_a,
                entity.func_70676_i(1.0F).field_72448_b,
                entity.func_70676_i(1.0F).field_72449_c,
                power * 2.0F,
                0F
        );
        configureProjectile(projectile, damage, knockback);
        world.func_217376_c(projectile);
        // Pitch is 1/(r*0.5+1) plus half the power, with r in [0,1): for power 1 the result lies
        // between about 1.17 and 1.5.
        world.func_184148_a((PlayerEntity) null, entity.func_226277_ct_(), entity.func_226278_cu_(), entity.func_226281_cx_(),
                SoundEvents.field_187737_v, SoundCategory.PLAYERS, 0.72F,
                1F / (random.nextFloat() * 0.5F + 1F) + (power / 2F)
        );
        return projectile;
    }

    public static PaperShurikenProjectiles.PaperShurikenProjectile spawnAtTarget(
            World world,
            LivingEntity caster,
            LivingEntity target,
            float projectileSpeed,
            double damage,
            int knockback,
            float inaccuracy
    ) {
        validateServerCast(world, caster);
        // Checked after validateServerCast, so a missing entity type or client world is reported
        // before a null target.
        if (target == null) {
            throw new IllegalArgumentException("Paper Shuriken target casts require a target.");
        }

        PaperShurikenProjectiles.PaperShurikenProjectile projectile = new PaperShurikenProjectiles.PaperShurikenProjectile(
                PaperShurikenProjectiles.PAPER_SHURIKEN, caster, world);
        // Settings are applied before aiming here, whereas the Rasenshuriken helper applies them
        // after the aim call.
        configureProjectile(projectile, damage, knockback);
        // The aim height is 1.1 below the target's func_226278_cu_() plus func_70047_e(), not its
        // feet.
        double spawnY = target.func_226278_cu_() + target.func_70047_e() - 1.1D;
        double deltaX = target.func_226277_ct_() - caster.func_226277_ct_();
        double deltaZ = target.func_226281_cx_() - caster.func_226281_cx_();
        // The vertical component adds 0.2 times func_76133_a of the squared horizontal distance to
        // lift the shot over range; for deltaX 3 and deltaZ 4 the argument is 25.
        projectile.func_70186_c(
                deltaX,
                spawnY - projectile.func_226278_cu_() + MathHelper.func_76133_a(deltaX * deltaX + deltaZ * deltaZ) * 0.2D,
                deltaZ,
                projectileSpeed,
                inaccuracy
        );
        world.func_217376_c(projectile);
        return projectile;
    }

    /**
     * Returns false instead of throwing when canCast fails, but canCast does not test the entity
     * type, so a null PAPER_SHURIKEN still throws from spawnAtTarget.
     */
    public static boolean castNpc(LivingEntity caster, LivingEntity target) {
        if (!canCast(caster, target))
            return false;

        spawnAtTarget(caster.field_70170_p, caster, target, NPC_PROJECTILE_SPEED, NPC_PROJECTILE_DAMAGE,
                NPC_PROJECTILE_KNOCKBACK, NPC_INACCURACY);
        // Pitch ranges from 0.82 up to just under 0.98, drawn from the caster's own random source.
        caster.field_70170_p.func_184148_a((PlayerEntity) null, caster.func_226277_ct_(), caster.func_226280_cw_(), caster.func_226281_cx_(),
                SoundEvents.field_187737_v, SoundCategory.PLAYERS, 0.72F, 0.82F + caster.func_70681_au().nextFloat() * 0.16F);
        return true;
    }

    /**
     * Shared by both spawn paths; pickup is set to DISALLOWED so the shot can never be collected.
     */
    public static void configureProjectile(PaperShurikenProjectiles.PaperShurikenProjectile projectile, double damage, int knockback) {
        if (projectile == null) {
            throw new IllegalArgumentException("Paper Shuriken projectile cannot be null.");
        }

        projectile.func_174810_b(true);
        projectile.func_70243_d(false);
        projectile.func_70239_b(damage);
        projectile.func_70240_a(knockback);
        projectile.func_189654_d(true);
        projectile.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
    }

    /**
     * Quietly ignores a null projectile or world, since it runs from the entity's own tick.
     */
    public static void tickProjectile(PaperShurikenProjectiles.PaperShurikenProjectile projectile) {
        if (projectile == null || projectile.field_70170_p == null)
            return;

        // These flags are reapplied every tick so anything that changes them between ticks is
        // overridden.
        projectile.func_189654_d(true);
        projectile.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;

        // Removal happens only when field_72995_K is false, leaving the client copy to follow the
        // server's removal.
        if (!projectile.field_70170_p.field_72995_K && projectile.field_70173_aa >= MAX_LIFE_TICKS) {
            projectile.func_70106_y();
        }
    }

    /**
     * The entity-type check comes first so a missing registration is reported as an
     * IllegalStateException regardless of the arguments.
     */
    private static void validateServerCast(World world, LivingEntity caster) {
        if (PaperShurikenProjectiles.PAPER_SHURIKEN == null) {
            throw new IllegalStateException("Paper Shuriken projectile entity type is not registered.");
        }
        if (world == null || caster == null || world.field_72995_K) {
            throw new IllegalArgumentException("Paper Shuriken casts require a server world and caster.");
        }
    }

    /**
     * Rejects self-targeting, a world whose field_72995_K is set, a caster or target failing
     * func_70089_S(), and a target for which func_175149_v() is true.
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
