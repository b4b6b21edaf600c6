/*
 * Casts and resolves the Kikaichu Sphere. A server-side cast either fires the sphere along the
 * caster's look vector or aims it at a target. configureProjectile then makes it silent,
 * gravity-free and unpickable. The projectile entity calls back into applyEntityImpact on entity
 * hits, applyBlockImpact on block hits and tickProjectile every tick. A landed hit on a player can
 * drain chakra and poison, and a block hit releases a burst of bug projectiles around the impact.
 * Both spawn methods need a registered entity type and a non-client world, and throw otherwise.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.Random;

import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.StatusController;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.entity.projectile.AbstractArrowEntity;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.MathHelper;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

public final class KikaichuSphereCastHelper {
    /**
     * Public defaults for callers. The spawn methods take their own speed, damage, knockback and
     * inaccuracy arguments and do not read these.
     */
    public static final float PROJECTILE_SPEED = 2.0f;
    public static final double PROJECTILE_DAMAGE = 6.0;
    public static final int PROJECTILE_KNOCKBACK = 0;
    public static final float PROJECTILE_INACCURACY = 12.0f;
    /**
     * Age in ticks after which tickProjectile removes the sphere on the server. 200 ticks is ten
     * seconds at the normal 20 ticks per second.
     */
    public static final int MAX_LIFE_TICKS = 200;
    private static final double HIT_DRAIN_THRESHOLD = 150.0;
    private static final double HIT_DRAIN_AMOUNT = 200.0;
    /**
     * Fifteen spawn offsets relative to the hit block position, each one block up. The origin
     * offset appears twice, so two bugs start at the same point.
     */
    private static final double[][] BUG_OFFSETS = {{0.0, 1.0, 0.0}, {1.0, 1.0, 0.0},
        {-3.0, 1.0, 0.0}, {3.0, 1.0, 0.0}, {0.5, 1.0, 0.0}, {0.0, 1.0, 1.0},
        {0.0, 1.0, 0.5}, {0.0, 1.0, 0.0}, {2.0, 1.0, 0.0}, {-0.5, 1.0, 0.0},
        {-1.0, 1.0, 0.0}, {0.0, 1.0, -1.0}, {0.0, 1.0, -0.5}, {0.0, 1.0, -2.0}, {0.0, 1.0, -3.0}};

    private KikaichuSphereCastHelper() {
    }

    public static KikaichuSphereProjectiles.KikaichuSphereProjectile spawnFromLook(
            World world, LivingEntity caster, Random random, float power, double damage, int knockback) {
        // Validation comes first, so a bad call throws before any entity is built or spawned.
        validateServerCast(world, caster);
        KikaichuSphereProjectiles.KikaichuSphereProjectile projectile = new KikaichuSphereProjectiles.KikaichuSphereProjectile(
                KikaichuSphereProjectiles.KIKAICHU_SPHERE, caster, world);
        // Launches along the look vector at power × 2 with zero spread; for example, power 1.5
        // gives speed 3.
        projectile.func_70186_c(caster.func_70676_i(1.0f).field_72450_a, caster.func_70676_i(1.0f).field_72448_b,
                caster.func_70676_i(1.0f).field_72449_c, power * 2.0f, 0.0f);
        configureProjectile(projectile, damage, knockback);
        world.func_217376_c(projectile);
        // The sound plays at the caster with pitch 1/(r·0.5+1) + power/2. With power 1 and r in
        // [0,1), the pitch falls between about 1.17 and 1.5.
        world.func_184148_a((PlayerEntity) null, caster.func_226277_ct_(), caster.func_226278_cu_(),
                caster.func_226281_cx_(), SoundEvents.field_187737_v, SoundCategory.PLAYERS,
                0.65f, 1.0f / (random.nextFloat() * 0.5f + 1.0f) + power / 2.0f);
        return projectile;
    }

    public static KikaichuSphereProjectiles.KikaichuSphereProjectile spawnAtTarget(
            World world, LivingEntity caster, LivingEntity target, float speed, double damage,
            int knockback, float inaccuracy) {
        validateServerCast(world, caster);
        if (target == null) throw new IllegalArgumentException("Kikaichu Sphere target casts require a target.");
        KikaichuSphereProjectiles.KikaichuSphereProjectile projectile = new KikaichuSphereProjectiles.KikaichuSphereProjectile(
                KikaichuSphereProjectiles.KIKAICHU_SPHERE, caster, world);
        // Configured before aiming, unlike spawnFromLook. aimAt reads the projectile's own Y,
        // which the caster constructor has already placed near the caster's eyes.
        configureProjectile(projectile, damage, knockback);
        aimAt(projectile, caster, target, speed, inaccuracy);
        world.func_217376_c(projectile);
        return projectile;
    }

    static void aimAt(AbstractArrowEntity projectile, LivingEntity caster, LivingEntity target, float speed,
            float inaccuracy) {
        // The aim point is 1.1 below the target's eye level. The vertical component adds 0.2 of
        // the horizontal distance as lift; for example, dx 3 and dz 4 give distance 5 and add 1.0.
        // Horizontal deltas are measured from the caster, vertical from the projectile.
        double targetY = target.func_226278_cu_() + target.func_70047_e() - 1.1;
        double deltaX = target.func_226277_ct_() - caster.func_226277_ct_();
        double deltaZ = target.func_226281_cx_() - caster.func_226281_cx_();
        projectile.func_70186_c(deltaX, targetY - projectile.func_226278_cu_()
                + MathHelper.func_76133_a(deltaX * deltaX + deltaZ * deltaZ) * 0.2, deltaZ,
                speed, inaccuracy);
    }

    /**
     * Shared by both spawn paths and by applyBlockImpact's caller chain for the sphere. It throws
     * on null instead of failing on the first setter.
     */
    public static void configureProjectile(AbstractArrowEntity projectile, double damage, int knockback) {
        if (projectile == null) throw new IllegalArgumentException("Kikaichu Sphere projectile cannot be null.");
        projectile.func_174810_b(true);
        projectile.func_70243_d(false);
        projectile.func_70239_b(damage);
        projectile.func_70240_a(knockback);
        projectile.func_189654_d(true);
        projectile.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
    }

    public static void applyEntityImpact(Entity target) {
        applyEntityImpact(target, false);
    }

    /**
     * Runs only on the server with a world present. The one-argument overload passes false, so it
     * never drains or poisons.
     */
    public static void applyEntityImpact(Entity target, boolean directDamageLanded) {
        if (target == null || target.field_70170_p == null || target.field_70170_p.field_72995_K) return;
        // Only a landed hit on a player drains chakra and poisons
        if (directDamageLanded && target instanceof ServerPlayerEntity) {
            // Drain and poison happen only when the combat service's check against
            // HIT_DRAIN_THRESHOLD passes. Otherwise a landed hit does nothing beyond vanilla
            // damage.
            if (JutsuCombatService.hasPlayerRawChakra((LivingEntity) target, HIT_DRAIN_THRESHOLD,
                    "kikaichu_sphere impact")) {
                JutsuCombatService.drainPlayerRawChakra((LivingEntity) target, HIT_DRAIN_AMOUNT,
                        "kikaichu_sphere impact");
                StatusController.applyPoison((LivingEntity) target, 200, 25, "kikaichu_sphere");
            }
        }
    }

    public static void applyBlockImpact(World world, Entity owner, double x, double y, double z) {
        // The owner is resolved to a live entity first. A missing or dead owner, or a client
        // world, stops the burst before anything spawns.
        Entity liveOwner = JutsuOwnerLifecycle.getLiveOwner(world, owner);
        if (!(world instanceof ServerWorld) || liveOwner == null) return;
        // An unregistered bug type fails loudly here rather than spawning nothing.
        if (KikaichuSphereProjectiles.KIKAICHU_SPHERE_BUG == null) {
            throw new IllegalStateException("Kikaichu Sphere Bug projectile entity type is not registered.");
        }
        // Burst of bug projectiles around the impact point
        for (double[] offset : BUG_OFFSETS) {
            KikaichuSphereProjectiles.KikaichuSphereBugProjectile bug =
                    new KikaichuSphereProjectiles.KikaichuSphereBugProjectile(
                            KikaichuSphereProjectiles.KIKAICHU_SPHERE_BUG, world);
            // Each bug takes the live owner as its shooter, so its hits are attributed to the
            // caster.
            bug.func_212361_a(liveOwner);
            KikaichuSphereBugCastHelper.configureProjectile(bug, 5.0, 1);
            // The base coordinates are the integer block position of the hit, so offsets are
            // measured from the block's corner.
            bug.func_70107_b(x + offset[0], y + offset[1], z + offset[2]);
            // Fired straight up at 0.5 with inaccuracy 100, so the random spread dominates and
            // each bug leaves in a widely scattered direction.
            bug.func_70186_c(0.0, 1.0, 0.0, 0.5f, 100.0f);
            world.func_217376_c(bug);
        }
    }

    public static void tickProjectile(AbstractArrowEntity projectile) {
        if (projectile == null || projectile.field_70170_p == null) return;
        // No-gravity and no-pickup are re-applied every tick, keeping them fixed even if changed
        // after configureProjectile.
        projectile.func_189654_d(true);
        projectile.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
        // The age limit is enforced only on the server. refireArrow resets the age, so a relocated
        // sphere gets a fresh 200 ticks.
        if (!projectile.field_70170_p.field_72995_K && projectile.field_70173_aa >= MAX_LIFE_TICKS) {
            projectile.func_70106_y();
        }
    }

    /**
     * Registration is checked before the arguments, so an unregistered type throws
     * IllegalStateException even for a valid caster.
     */
    private static void validateServerCast(World world, LivingEntity caster) {
        if (KikaichuSphereProjectiles.KIKAICHU_SPHERE == null) {
            throw new IllegalStateException("Kikaichu Sphere projectile entity type is not registered.");
        }
        if (world == null || caster == null || world.field_72995_K) {
            throw new IllegalArgumentException("Kikaichu Sphere casts require a server world and caster.");
        }
    }
}
