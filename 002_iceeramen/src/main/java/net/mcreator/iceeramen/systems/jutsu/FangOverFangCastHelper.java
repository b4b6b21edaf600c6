/*
 * Launches the no-gravity Fang Over Fang arrow on the server and drives its timed area sweep. The
 * arrow is either fired along the caster's look or aimed at a target. castNpc checks the pair with
 * canCast, then calls spawnAtTarget. Both spawn methods first run validateServerCast and pass the
 * new arrow through configureProjectile. Each tick the arrow calls tickProjectile, which on the
 * server deals area damage through applySweepDamage every SWEEP_INTERVAL_TICKS and removes the
 * arrow at MAX_LIFE_TICKS. Sweep hits run inside a JutsuEffectContext scope keyed by
 * REQUIREMENT_ID and the arrow's unique id.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.Random;

import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.projectile.AbstractArrowEntity;
import net.minecraft.particles.ParticleTypes;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

/**
 * Shared server-side helper for Inuzuka Fang Over Fang.
 */
public final class FangOverFangCastHelper {
    /**
     * Serves both as the effect-context key and as the requirement for the sweep damage source.
     */
    public static final String REQUIREMENT_ID = "inuzuka_fang_over_fang";
    public static final float NPC_PROJECTILE_SPEED = 2.0f;
    public static final double NPC_PROJECTILE_DAMAGE = 10.0D;
    public static final int NPC_PROJECTILE_KNOCKBACK = 3;
    public static final float NPC_INACCURACY = 12.0f;
    public static final double SWEEP_RADIUS = 2.0D;
    public static final float SWEEP_DAMAGE = 15.0f;
    /**
     * Sweeps fire on every age that is a multiple of 10, up to the 80-tick cap. The age-80 sweep
     * still runs, because the sweep check comes before the removal check.
     */
    public static final int SWEEP_INTERVAL_TICKS = 10;
    /**
     * Server-side lifetime cap, compared with >=, so the arrow is removed on the tick its age
     * first reaches 80.
     */
    public static final int MAX_LIFE_TICKS = 80;

    private static final String DAMAGE_TYPE = "iceeramen_fang_over_fang";

    private FangOverFangCastHelper() {
    }

    /**
     * Returns false with no side effects when canCast rejects the pair. Otherwise it spawns an
     * arrow with the fixed NPC stats aimed at the target and plays the launch sound at the
     * caster's eye height.
     */
    public static boolean castNpc(LivingEntity caster, LivingEntity target) {
        if (!canCast(caster, target)) {
            return false;
        }

        spawnAtTarget(caster.field_70170_p, caster, target, NPC_PROJECTILE_SPEED, NPC_PROJECTILE_DAMAGE, NPC_PROJECTILE_KNOCKBACK, NPC_INACCURACY);
        // The pitch is 0.78 plus a random value in [0, 0.16), so it falls between 0.78 and just
        // under 0.94.
        caster.field_70170_p.func_184148_a(null, caster.func_226277_ct_(), caster.func_226280_cw_(), caster.func_226281_cx_(),
                SoundEvents.field_187730_dW, SoundCategory.PLAYERS, 0.85f, 0.78f + caster.func_70681_au().nextFloat() * 0.16f);
        return true;
    }

    /**
     * Throws rather than returning null when validateServerCast fails. The arrow flies along the
     * caster's look with zero inaccuracy at speed power * 2, so a power of 1.5 gives a speed of
     * 3.0.
     */
    public static FangOverFangProjectiles.FangOverFangProjectile spawnFromLook(World world, LivingEntity caster, Random random,
            float power, double damage, int knockback) {
        validateServerCast(world, caster);
        FangOverFangProjectiles.FangOverFangProjectile projectile = new FangOverFangProjectiles.FangOverFangProjectile(FangOverFangProjectiles.FANG_OVER_FANG, caster, world);
        projectile.func_70186_c(caster.func_70676_i(1).field_72450_a, caster.func_70676_i(1).field_72448_b,
                caster.func_70676_i(1).field_72449_c, power * 2.0f, 0);
        configureProjectile(projectile, damage, knockback);
        world.func_217376_c(projectile);
        // The pitch is 1 / (r * 0.5 + 1) + power / 2, with r in [0, 1). For power 1 that is above
        // 1.167 and at most 1.5. The sound plays at the caster's feet height, not at eye height as
        // in castNpc.
        world.func_184148_a(null, caster.func_226277_ct_(), caster.func_226278_cu_(), caster.func_226281_cx_(),
                SoundEvents.field_187730_dW, SoundCategory.PLAYERS, 0.85f,
                1 / (random.nextFloat() * 0.5f + 1) + (power / 2));
        return projectile;
    }

    /**
     * The arrow is configured before it is aimed, and the aim is measured from the arrow's own
     * starting height, set when it is built from the caster. A null target throws after the world
     * and caster checks pass.
     */
    public static FangOverFangProjectiles.FangOverFangProjectile spawnAtTarget(World world, LivingEntity caster, LivingEntity target,
            float speed, double damage, int knockback, float inaccuracy) {
        validateServerCast(world, caster);
        if (target == null) {
            throw new IllegalArgumentException("Fang Over Fang target casts require a target.");
        }

        FangOverFangProjectiles.FangOverFangProjectile projectile = new FangOverFangProjectiles.FangOverFangProjectile(FangOverFangProjectiles.FANG_OVER_FANG,
                caster, world);
        configureProjectile(projectile, damage, knockback);
        // Aims 1.1 blocks below the target's eye level. A target with feet at y=64 and eye height
        // 1.62 gives y=64.52.
        final double targetY = target.func_226278_cu_() + target.func_70047_e() - 1.1d;
        final double deltaX = target.func_226277_ct_() - caster.func_226277_ct_();
        final double deltaZ = target.func_226281_cx_() - caster.func_226281_cx_();
        // Adds one fifth of the horizontal distance as upward lift. A target 3 blocks east and 4
        // blocks north is 5 blocks away, so the aim rises by 1.0.
        final double deltaY = targetY - projectile.func_226278_cu_()
                + MathHelper.func_76133_a(deltaX * deltaX + deltaZ * deltaZ) * 0.2D;
        // Speed and inaccuracy come from the caller; castNpc passes 2.0 and 12.0.
        projectile.func_70186_c(deltaX, deltaY, deltaZ, speed, inaccuracy);
        world.func_217376_c(projectile);
        return projectile;
    }

    /**
     * Marks the arrow silent and non-critical, sets its base damage and knockback, turns gravity
     * off and disallows pickup. A null arrow throws instead of being skipped.
     */
    public static void configureProjectile(FangOverFangProjectiles.FangOverFangProjectile projectile, double damage, int knockback) {
        if (projectile == null) {
            throw new IllegalArgumentException("Fang Over Fang projectile cannot be null.");
        }
        projectile.func_174810_b(true);
        projectile.func_70243_d(false);
        projectile.func_70239_b(damage);
        projectile.func_70240_a(knockback);
        projectile.func_189654_d(true);
        projectile.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
    }

    /**
     * Runs on both sides. On the server, a missing live owner returns early, which skips both the
     * sweep and the age removal for that tick. On the client the owner check is not made, so the
     * particle trail is drawn whatever the owner state.
     */
    public static void tickProjectile(FangOverFangProjectiles.FangOverFangProjectile projectile) {
        if (projectile == null || projectile.field_70170_p == null) {
            return;
        }

        if (!projectile.field_70170_p.field_72995_K && JutsuOwnerLifecycle.getLiveProjectileOwner(projectile) == null) {
            return;
        }

        // Gravity is switched off again every tick, not only at configuration.
        projectile.func_189654_d(true);
        JutsuClientParticleTrail.spawn(projectile, ParticleTypes.field_197603_N, 3, 0.44D, 0.06D);

        if (projectile.field_70170_p instanceof ServerWorld) {
            ServerWorld serverWorld = (ServerWorld) projectile.field_70170_p;
            if (projectile.field_70173_aa % SWEEP_INTERVAL_TICKS == 0) {
                applySweepDamage(serverWorld, projectile);
            }
        }

        if (!projectile.field_70170_p.field_72995_K && projectile.field_70173_aa >= MAX_LIFE_TICKS) {
            projectile.func_70106_y();
        }
    }

    /**
     * Looks the owner up again and deals no damage if it is gone. Candidates are living, alive,
     * non-spectator entities in a 4-block cube centred on the arrow, excluding the owner and the
     * arrow itself. Each one that DeepForestAreaControlSystem does not suppress, and that has area
     * line of effect from the arrow's position, takes 15 damage.
     */
    private static void applySweepDamage(ServerWorld world, FangOverFangProjectiles.FangOverFangProjectile projectile) {
        Entity owner = JutsuOwnerLifecycle.getLiveProjectileOwner(projectile);
        if (owner == null) {
            return;
        }
        AxisAlignedBB area = new AxisAlignedBB(projectile.func_226277_ct_() - SWEEP_RADIUS, projectile.func_226278_cu_() - SWEEP_RADIUS,
                projectile.func_226281_cx_() - SWEEP_RADIUS, projectile.func_226277_ct_() + SWEEP_RADIUS,
                projectile.func_226278_cu_() + SWEEP_RADIUS, projectile.func_226281_cx_() + SWEEP_RADIUS);
        Vector3d sweepCenter = projectile.func_213303_ch();
        // try-with-resources closes the context scope after the loop, even if a damage call
        // throws.
        try (JutsuEffectContext.Scope ignored = JutsuEffectContext.enterDirect(REQUIREMENT_ID,
                projectile.func_110124_au(), owner)) {
            for (Entity entity : world.func_175647_a(Entity.class, area, candidate -> candidate instanceof LivingEntity && candidate != owner
                    && candidate != projectile && candidate.func_70089_S() && !candidate.func_175149_v())) {
                if (!DeepForestAreaControlSystem.isTargetSuppressed(world, (LivingEntity) entity, owner)
                        && JutsuRadialCombat.hasAreaLineOfEffect(world, sweepCenter, (LivingEntity) entity)) {
                    entity.func_70097_a(ElementalJutsuDamage.forRequirement(REQUIREMENT_ID, owner), SWEEP_DAMAGE);
                }
            }
        }
    }

    /**
     * The entity type is checked first, so an unregistered type reports IllegalStateException even
     * when the world or caster is also bad. A client world is rejected the same way as a null one.
     */
    private static void validateServerCast(World world, LivingEntity caster) {
        if (FangOverFangProjectiles.FANG_OVER_FANG == null) {
            throw new IllegalStateException("Fang Over Fang projectile entity type is not registered.");
        }
        if (world == null || caster == null || world.field_72995_K) {
            throw new IllegalArgumentException("Fang Over Fang casts require a server world and caster.");
        }
    }

    /**
     * Rejects null entities, a caster targeting itself, a client-side caster, a dead caster or
     * target, and a spectator target.
     */
    private static boolean canCast(LivingEntity caster, LivingEntity target) {
        return caster != null && target != null && caster != target
                && caster.field_70170_p != null && !caster.field_70170_p.field_72995_K
                && caster.func_70089_S() && target.func_70089_S() && !target.func_175149_v();
    }
}
