/*
 * Spawns and handles the C2 Dragon projectile for two kinds of caster. A player cast goes through
 * cast, which checks the cast context, spends chakra, fires along the player's look via
 * spawnFromLook and then starts the cooldown. An NPC cast goes through castNpc, which checks both
 * entities and aims at a target via spawnAtTarget. Both spawn paths run validateServerCast first
 * and share configureProjectile for flight settings, while tickProjectile and applyImpact hold the
 * per-tick and on-hit behaviour of a C2DragonProjectile.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.Random;

import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.entity.projectile.AbstractArrowEntity;
import net.minecraft.util.DamageSource;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

public final class C2DragonCastHelper {
    public static final String REQUIREMENT_ID = "clay_release_c2_dragon";
    public static final double CHAKRA_COST = 200.0D;
    public static final int COOLDOWN_TICKS = 300;
    /**
     * Doubled in spawnFromLook, so a player's dragon leaves at speed 1.0, the same as
     * NPC_PROJECTILE_SPEED, but with zero spread.
     */
    public static final float COMBAT_PROJECTILE_POWER = 0.5F;
    public static final double COMBAT_PROJECTILE_DAMAGE = 0.0D;
    public static final int COMBAT_PROJECTILE_KNOCKBACK = 0;
    public static final float NPC_PROJECTILE_SPEED = 1.0F;
    public static final double NPC_PROJECTILE_DAMAGE = 0.0D;
    public static final int NPC_PROJECTILE_KNOCKBACK = 0;
    /**
     * Spread passed to the shoot call for NPC casts only; player casts pass 0.
     */
    public static final float NPC_INACCURACY = 12.0F;
    public static final double BLAST_RADIUS = 9.0D;
    public static final float BLAST_DAMAGE = 15.0F;
    public static final float EXPLOSION_STRENGTH = 1.0F;
    /**
     * Server-side age at which tickProjectile removes the projectile, ten seconds at 20 ticks per
     * second.
     */
    public static final int MAX_LIFE_TICKS = 200;

    private C2DragonCastHelper() {
    }

    /**
     * Returns false without spawning or starting the cooldown when the chakra cannot be spent; the
     * cooldown is set only after the projectile has been added to the world.
     */
    public static boolean cast(JutsuCastContext context) {
        JutsuCastContext castContext = JutsuCastContext.require(context, "C2 Dragon cast", REQUIREMENT_ID);
        ServerPlayerEntity player = castContext.getPlayer();
        if (!castContext.spendChakra(CHAKRA_COST)) {
            return false;
        }
        spawnFromLook(player.field_70170_p, player, player.func_70681_au(), COMBAT_PROJECTILE_POWER,
                COMBAT_PROJECTILE_DAMAGE, COMBAT_PROJECTILE_KNOCKBACK);
        castContext.setCooldown(COOLDOWN_TICKS);
        return true;
    }

    /**
     * Involves no chakra or cooldown; returns false when canCast rejects the pair, otherwise
     * spawns and plays the launch sound at the caster's eye height.
     */
    public static boolean castNpc(LivingEntity caster, LivingEntity target) {
        if (!canCast(caster, target)) {
            return false;
        }
        spawnAtTarget(caster.field_70170_p, caster, target, NPC_PROJECTILE_SPEED, NPC_PROJECTILE_DAMAGE,
                NPC_PROJECTILE_KNOCKBACK, NPC_INACCURACY);
        // Pitch lies between 0.68 and 0.80 because nextFloat is in [0, 1).
        caster.field_70170_p.func_184148_a((PlayerEntity) null, caster.func_226277_ct_(), caster.func_226280_cw_(),
                caster.func_226281_cx_(), SoundEvents.field_187737_v, SoundCategory.PLAYERS, 0.9F,
                0.68F + (caster.func_70681_au().nextFloat() * 0.12F));
        return true;
    }

    /**
     * Direction is the look vector at partial tick 1.0 and speed is power times 2, with zero
     * inaccuracy. The sound pitch is 1/(1+0.5r)+power/2, so for the player's power of 0.5 it falls
     * between about 0.92 and 1.25.
     */
    public static C2DragonProjectiles.C2DragonProjectile spawnFromLook(World world, LivingEntity caster, Random random,
            float power, double damage, int knockback) {
        validateServerCast(world, caster);
        C2DragonProjectiles.C2DragonProjectile projectile = new C2DragonProjectiles.C2DragonProjectile(
                C2DragonProjectiles.C2_DRAGON, caster, world);
        projectile.func_70186_c(caster.func_70676_i(1.0F).field_72450_a, caster.func_70676_i(1.0F).field_72448_b,
                caster.func_70676_i(1.0F).field_72449_c, power * 2.0F, 0.0F);
        configureProjectile(projectile, damage, knockback);
        world.func_217376_c(projectile);
        world.func_184148_a((PlayerEntity) null, caster.func_226277_ct_(), caster.func_226278_cu_(),
                caster.func_226281_cx_(), SoundEvents.field_187737_v, SoundCategory.PLAYERS, 0.9F,
                1.0F / ((random.nextFloat() * 0.5F) + 1.0F) + (power / 2.0F));
        return projectile;
    }

    /**
     * Throws before creating anything if the world is client-side, the entity type is unregistered
     * or the target is null.
     */
    public static C2DragonProjectiles.C2DragonProjectile spawnAtTarget(World world, LivingEntity caster,
            LivingEntity target, float speed, double damage, int knockback, float inaccuracy) {
        validateServerCast(world, caster);
        if (target == null) throw new IllegalArgumentException("C2 Dragon target casts require a target.");
        C2DragonProjectiles.C2DragonProjectile projectile = new C2DragonProjectiles.C2DragonProjectile(
                C2DragonProjectiles.C2_DRAGON, caster, world);
        configureProjectile(projectile, damage, knockback);
        // Aims 1.1 below the target's eye line, measured against the projectile's own spawn height
        // rather than the caster's.
        double targetY = target.func_226278_cu_() + target.func_70047_e() - 1.1D;
        double deltaX = target.func_226277_ct_() - caster.func_226277_ct_();
        // The lift adds a fifth of the horizontal distance to the vertical aim: a target 20 blocks
        // away horizontally raises it by 4.
        double deltaZ = target.func_226281_cx_() - caster.func_226281_cx_();
        // Aim slightly above the target to compensate for distance
        projectile.func_70186_c(deltaX, targetY - projectile.func_226278_cu_()
                + MathHelper.func_76133_a((deltaX * deltaX) + (deltaZ * deltaZ)) * 0.2D,
                deltaZ, speed, inaccuracy);
        world.func_217376_c(projectile);
        return projectile;
    }

    /**
     * Makes the projectile silent, non-critical, gravity-free and impossible to pick up; cast and
     * castNpc both pass 0 damage and 0 knockback, so their harm comes from applyImpact.
     */
    public static void configureProjectile(C2DragonProjectiles.C2DragonProjectile projectile, double damage,
            int knockback) {
        if (projectile == null) throw new IllegalArgumentException("C2 Dragon projectile cannot be null.");
        projectile.func_174810_b(true);
        projectile.func_70243_d(false);
        projectile.func_70239_b(damage);
        projectile.func_70240_a(knockback);
        projectile.func_189654_d(true);
        projectile.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
    }

    /**
     * Does nothing on the client, when no live owner is found, or for a world that is not a
     * ServerWorld.
     */
    public static void applyImpact(World world, double x, double y, double z, Entity owner) {
        if (world == null || world.field_72995_K) return;
        Entity liveOwner = JutsuOwnerLifecycle.getLiveOwner(world, owner);
        if (liveOwner == null) return;
        if (!(world instanceof ServerWorld)) return;
        ServerWorld serverWorld = (ServerWorld) world;
        // Each coordinate is cast to int, which truncates toward zero (4.8 becomes 4, -4.8 becomes
        // -4), while the damage center passed alongside keeps the exact hit point.
        Vector3d explosionCenter = new Vector3d((int) x, (int) y, (int) z);
        // Passes the live owner from the lookup rather than the owner argument, with blast radius
        // 9 and 15 damage.
        JutsuRadialCombat.applyComposed(serverWorld, null, explosionCenter, EXPLOSION_STRENGTH, liveOwner,
                new Vector3d(x, y, z), BLAST_RADIUS, DamageSource.field_76377_j, BLAST_DAMAGE, true, null);
        // The burst seed is drawn from the server world's random, so each burst differs.
        JutsuVisualBurstNetwork.send(serverWorld, 33, new Vector3d(x, y, z), new Vector3d(0.0D, 1.0D, 0.0D), 5.0F, 2,
                serverWorld.field_73012_v.nextInt(), 96.0D);
    }

    /**
     * Reapplies no-gravity on both sides every tick. On the server the age check runs only while
     * getLiveProjectileOwner returns non-null; with no live owner the method returns before it.
     */
    public static void tickProjectile(C2DragonProjectiles.C2DragonProjectile projectile) {
        if (projectile == null || projectile.field_70170_p == null) return;
        projectile.func_189654_d(true);
        if (!projectile.field_70170_p.field_72995_K && JutsuOwnerLifecycle.getLiveProjectileOwner(projectile) == null) return;
        if (!projectile.field_70170_p.field_72995_K && projectile.field_70173_aa >= MAX_LIFE_TICKS) projectile.func_70106_y();
    }

    /**
     * Checks registration before the arguments, so an unregistered type throws
     * IllegalStateException even for valid input.
     */
    private static void validateServerCast(World world, LivingEntity caster) {
        if (C2DragonProjectiles.C2_DRAGON == null) {
            throw new IllegalStateException("C2 Dragon projectile entity type is not registered.");
        }
        if (world == null || caster == null || world.field_72995_K) {
            throw new IllegalArgumentException("C2 Dragon casts require a server world and caster.");
        }
    }

    /**
     * Short-circuits on a null caster or target before touching the world, and also rejects
     * self-targeting, a client world, a dead caster or target, and a spectator target.
     */
    private static boolean canCast(LivingEntity caster, LivingEntity target) {
        return caster != null && target != null && caster != target && caster.field_70170_p != null
                && !caster.field_70170_p.field_72995_K && caster.func_70089_S() && target.func_70089_S()
                && !target.func_175149_v();
    }
}
