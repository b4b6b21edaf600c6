/*
 * Holds the server-side logic of Inferno Sword Flame Control. This covers the player cast that
 * pays chakra and arms the caster, spawning of the main fire arrow, and what happens when that
 * arrow hits an entity, hits a block or ages out. Both impact paths look up the owner through
 * JutsuOwnerLifecycle and do nothing on the client or without a live owner. Both damage calls pass
 * fireEffect, which ignites each target handed to it for BURN_SECONDS. A scheduled PortalSequence
 * task draws a ring of visual bursts around a base point.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.UUID;

import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.entity.projectile.AbstractArrowEntity;
import net.minecraft.util.DamageSource;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

/**
 * Shared server-side cast logic for Inferno Sword Flame Control.
 */
public final class FlameControlCastHelper {
    /**
     * Selects the requirement that the cast context must match and names the damage source for
     * both impacts.
     */
    public static final String REQUIREMENT_ID = "sasuke_uchiha_flame_control";
    public static final int COOLDOWN_TICKS = 500;
    public static final float MAIN_PROJECTILE_SPEED = 6.0f;
    public static final double MAIN_PROJECTILE_DAMAGE = 15.0D;
    public static final int MAIN_PROJECTILE_KNOCKBACK = 0;
    public static final int MAX_LIFE_TICKS = 200;
    public static final double IMPACT_RADIUS = 7.5D;
    public static final float IMPACT_DAMAGE = 25.0f;
    public static final int BURN_SECONDS = 25;

    private FlameControlCastHelper() {
    }

    /**
     * Steps run in a fixed order: context check, player eligibility, chakra payment, arming, then
     * cooldown. It returns false before any chakra is spent if the player cannot cast, and returns
     * false if spending fails. The cooldown is set only after arming succeeds.
     */
    public static boolean cast(JutsuCastContext context) {
        JutsuCastContext activeContext = JutsuCastContext.require(context, "Inferno Sword Flame Control cast", REQUIREMENT_ID);
        ServerPlayerEntity player = activeContext.getPlayer();
        if (!InfernoSwordFlameControlSystem.canPlayerCast(player)) {
            return false;
        }
        if (!activeContext.spendChakra(activeContext.getRequirement().getChakraCost())) {
            return false;
        }
        // Chakra has already been spent by this point, so a failed arm is thrown as a broken
        // invariant instead of being returned as false.
        if (!InfernoSwordFlameControlSystem.arm(player)) {
            throw new IllegalStateException("Inferno Sword Flame Control passed validation but could not arm the caster.");
        }
        // The cooldown length is read from the context's requirement.
        activeContext.setCooldown(activeContext.getRequirement().getCooldownTicks());
        return true;
    }

    /**
     * Throws when validateServerCast fails. The direction passes through
     * LightningBallCastHelper.safeNormalize, with the caster's look vector given as the
     * alternative.
     */
    public static FlameControlProjectiles.FlameControlProjectile spawnMainProjectile(World world, LivingEntity caster, Vector3d direction,
            float speed, double damage, int knockback, float inaccuracy) {
        validateServerCast(world, caster);
        Vector3d safeDirection = LightningBallCastHelper.safeNormalize(direction, caster.func_70040_Z());
        FlameControlProjectiles.FlameControlProjectile projectile = new FlameControlProjectiles.FlameControlProjectile(
                FlameControlProjectiles.FLAME_CONTROL, caster, world);
        configureMainProjectile(projectile, caster, damage, knockback);
        projectile.func_70186_c(safeDirection.field_72450_a, safeDirection.field_72448_b, safeDirection.field_72449_c,
                speed, inaccuracy);
        world.func_217376_c(projectile);
        // The pitch is 0.64 plus a random value in [0, 0.14), so it falls between 0.64 and just
        // under 0.78.
        world.func_184148_a(null, caster.func_226277_ct_(), caster.func_226280_cw_(), caster.func_226281_cx_(),
                SoundEvents.field_187616_bj, SoundCategory.PLAYERS, 0.85f,
                0.64f + caster.func_70681_au().nextFloat() * 0.14f);
        return projectile;
    }

    /**
     * On the client, or when the owner is gone, it returns and leaves the arrow alive. In a world
     * that is not a ServerWorld, it removes the arrow and deals no damage.
     */
    public static void applyEntityImpact(FlameControlProjectiles.FlameControlProjectile projectile) {
        if (projectile == null || projectile.field_70170_p == null || projectile.field_70170_p.field_72995_K) {
            return;
        }
        Entity owner = JutsuOwnerLifecycle.getLiveProjectileOwner(projectile);
        if (owner == null) {
            return;
        }
        double impactX = projectile.func_226277_ct_();
        double impactY = projectile.func_226278_cu_();
        double impactZ = projectile.func_226281_cx_();
        if (!(projectile.field_70170_p instanceof ServerWorld)) {
            projectile.func_70106_y();
            return;
        }
        ServerWorld serverWorld = (ServerWorld) projectile.field_70170_p;
        DamageSource source = ElementalJutsuDamage.forRequirement(REQUIREMENT_ID, owner);
        // The int cast truncates toward zero, so an impact at (10.8, 64.3, -3.7) gives (10, 64,
        // -3) here. The later argument keeps the exact impact point.
        Vector3d explosionCenter = new Vector3d((int) impactX, (int) impactY, (int) impactZ);
        JutsuRadialCombat.applyComposed(serverWorld, owner, explosionCenter, 2.0F, owner, new Vector3d(impactX, impactY, impactZ),
                IMPACT_RADIUS, source, IMPACT_DAMAGE, true, fireEffect(owner));
        spawnImpactParticles(projectile.field_70170_p, impactX, impactY, impactZ);
        projectile.func_70106_y();
    }

    /**
     * Uses the coordinates passed in, not the arrow's position. applyAreaDamage deals nothing in a
     * non-server world, but once an owner is found the arrow is removed either way.
     */
    public static void applyBlockImpact(FlameControlProjectiles.FlameControlProjectile projectile, double x, double y,
            double z) {
        if (projectile == null || projectile.field_70170_p == null || projectile.field_70170_p.field_72995_K) {
            return;
        }
        Entity owner = JutsuOwnerLifecycle.getLiveProjectileOwner(projectile);
        if (owner == null) {
            return;
        }
        applyAreaDamage(projectile.field_70170_p, owner, x, y, z);
        projectile.func_70106_y();
    }

    /**
     * Reapplies no-gravity and disallowed pickup on every tick. On the server, an arrow with no
     * live owner returns early and skips the 200-tick age removal.
     */
    public static void tickProjectile(FlameControlProjectiles.FlameControlProjectile projectile) {
        if (projectile == null || projectile.field_70170_p == null) {
            return;
        }
        if (!projectile.field_70170_p.field_72995_K && JutsuOwnerLifecycle.getLiveProjectileOwner(projectile) == null) {
            return;
        }
        projectile.func_189654_d(true);
        projectile.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
        if (!projectile.field_70170_p.field_72995_K && projectile.field_70173_aa >= MAX_LIFE_TICKS) {
            projectile.func_70106_y();
        }
    }

    private static void configureMainProjectile(FlameControlProjectiles.FlameControlProjectile projectile, Entity caster,
            double damage, int knockback) {
        if (projectile == null) {
            throw new IllegalArgumentException("Flame Control projectile cannot be null.");
        }
        // Sets the caster as shooter directly, on top of the caster already given to the
        // constructor.
        projectile.func_212361_a(caster);
        projectile.func_174810_b(true);
        projectile.func_70243_d(false);
        projectile.func_70239_b(damage);
        projectile.func_70240_a(knockback);
        projectile.func_189654_d(true);
        projectile.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
    }

    private static void applyAreaDamage(World world, Entity owner, double impactX, double impactY, double impactZ) {
        if (!(world instanceof ServerWorld)) {
            return;
        }
        ServerWorld serverWorld = (ServerWorld) world;
        DamageSource source = ElementalJutsuDamage.forRequirement(REQUIREMENT_ID, owner);
        JutsuRadialCombat.applyFixedDamage(serverWorld, owner, new Vector3d(impactX, impactY, impactZ),
                IMPACT_RADIUS, source, IMPACT_DAMAGE, true, fireEffect(owner));
    }

    /**
     * Returns a callback that sets each target it receives on fire for 25 seconds through
     * JutsuNaturalDamageTracker, crediting the owner.
     */
    private static JutsuRadialCombat.AfterSuccessfulFixedDamage fireEffect(Entity owner) {
        return target -> JutsuNaturalDamageTracker.ignite(target, owner, "iceeramen_inferno_flame_control", BURN_SECONDS);
    }

    private static void spawnImpactParticles(World world, double impactX, double impactY, double impactZ) {
        if (!(world instanceof ServerWorld)) {
            return;
        }
        ServerWorld serverWorld = (ServerWorld) world;
        JutsuVisualBurstNetwork.send(serverWorld, 33,
                new Vector3d(impactX, impactY, impactZ), new Vector3d(0.0D, 1.0D, 0.0D), 1.0F, 4,
                serverWorld.field_73012_v.nextInt(), 96.0D);
    }

    /**
     * The entity type is checked first, so an unregistered type throws IllegalStateException
     * before the world and caster checks. A client world is rejected the same way as a null one.
     */
    private static void validateServerCast(World world, LivingEntity caster) {
        if (FlameControlProjectiles.FLAME_CONTROL == null) {
            throw new IllegalStateException("Flame Control projectile entity type is not registered.");
        }
        if (world == null || caster == null || world.field_72995_K) {
            throw new IllegalArgumentException("Flame Control casts require a server world and caster.");
        }
    }

    /**
     * Nine points, each one block above the base. They trace the eight cells around a 3 by 3
     * square in order, and the first point is repeated at the end to close the loop.
     */
    private static final double[][] PORTAL_OFFSETS = {
            {1, 1, 1}, {0, 1, 1}, {-1, 1, 1}, {-1, 1, 0}, {-1, 1, -1}, {0, 1, -1}, {1, 1, -1}, {1, 1, 0}, {1, 1, 1}
    };

    /**
     * A scheduled task that sends one burst per stage at the next PORTAL_OFFSETS point, offset
     * from the stored base coordinates.
     */
    private static final class PortalSequence implements JutsuTaskScheduler.Task {
        private final double x;
        private final double y;
        private final double z;
        /**
         * Index into PORTAL_OFFSETS for the next burst; it starts at 0.
         */
        private int stage;

        private PortalSequence(double x, double y, double z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        private void start(ServerWorld world, UUID casterId) {
            JutsuTaskScheduler.schedule(world, casterId, 10, this);
        }

        /**
         * With nine offsets, stages 0 through 8 each send one burst. After the ninth, stage is 9
         * and the task ends, so a full run is nine bursts. XOR with the stage mixes the stage into
         * each burst's seed.
         */
        @Override
        public int run(ServerWorld world, Entity caster) {
            double[] offset = PORTAL_OFFSETS[this.stage];
            Vector3d point = new Vector3d(this.x + offset[0], this.y + offset[1], this.z + offset[2]);
            JutsuVisualBurstNetwork.send(world, 33,
                    point, new Vector3d(0.0D, 1.0D, 0.0D), 0.5F, 20,
                    world.field_73012_v.nextInt() ^ this.stage, 64.0D);
            this.stage++;
            // -1 ends the sequence, otherwise run again after 2 ticks
            return this.stage >= PORTAL_OFFSETS.length ? -1 : 2;
        }
    }
}
