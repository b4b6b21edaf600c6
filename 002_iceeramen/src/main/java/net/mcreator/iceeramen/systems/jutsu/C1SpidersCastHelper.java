/*
 * Turns a C1 Spiders cast into projectiles and resolves what they hit. A player cast spends chakra
 * through JutsuCastContext, fires one primary projectile with spawnFromLook, then sets a cooldown.
 * An NPC cast fires the same projectile toward a target once canCast passes. When a primary
 * projectile hits an entity, the projectile class calls applyPrimaryEntityImpact, which explodes
 * and releases two scattered waves of after-projectiles whose hits call the applyAfter methods for
 * smaller blasts. Impact work runs only on a server world, and the tick helpers remove projectiles
 * whose age reaches MAX_LIFE_TICKS.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.Random;

import net.mcreator.iceeramen.systems.jutsu.C1SpidersProjectiles.C1SpiderAfterProjectile;
import net.mcreator.iceeramen.systems.jutsu.C1SpidersProjectiles.C1SpidersProjectile;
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

public final class C1SpidersCastHelper {
    /**
     * cast passes the requirement id as a literal instead of reading REQUIREMENT_ID, so changing
     * it here must be mirrored there.
     */
    public static final String REQUIREMENT_ID = "clay_release_c1_spiders";
    public static final double CHAKRA_COST = 100.0;
    public static final int COOLDOWN_TICKS = 100;
    public static final float COMBAT_PROJECTILE_POWER = 1.0F;
    public static final double COMBAT_PROJECTILE_DAMAGE = 5.0;
    public static final int COMBAT_PROJECTILE_KNOCKBACK = 5;
    /**
     * NPC speed is passed straight through, while combat power is doubled in spawnFromLook, so
     * both paths launch at 2.0.
     */
    public static final float NPC_PROJECTILE_SPEED = 2.0F;
    public static final double NPC_PROJECTILE_DAMAGE = 5.0;
    public static final int NPC_PROJECTILE_KNOCKBACK = 5;
    /**
     * Compare with 0 for look casts and AFTER_INACCURACY 500 for after-waves.
     */
    public static final float NPC_INACCURACY = 12.0F;
    public static final int MAX_LIFE_TICKS = 200;
    /**
     * Used for each of the two waves in applyPrimaryEntityImpact, giving 16 after-projectiles per
     * primary entity hit.
     */
    public static final int AFTER_WAVE_COUNT = 8;
    public static final float AFTER_PRIMARY_SPEED = 0.1F;
    public static final float AFTER_SECONDARY_SPEED = 0.15F;
    public static final float AFTER_INACCURACY = 500.0F;
    private static final double AFTER_BLAST_RADIUS = 2.0;

    private C1SpidersCastHelper() {
    }

    /**
     * Returns false without spawning or setting a cooldown when chakra cannot be spent. The
     * cooldown is set only after spawnFromLook returns.
     */
    public static boolean cast(JutsuCastContext context) {
        JutsuCastContext castContext = JutsuCastContext.require(context, "C1 Spiders cast", "clay_release_c1_spiders");
        ServerPlayerEntity player = castContext.getPlayer();
        if (!castContext.spendChakra(CHAKRA_COST)) {
            return false;
        } else {
            spawnFromLook(player.field_70170_p, player, player.func_70681_au(), COMBAT_PROJECTILE_POWER, COMBAT_PROJECTILE_DAMAGE, COMBAT_PROJECTILE_KNOCKBACK);
            castContext.setCooldown(COOLDOWN_TICKS);
            return true;
        }
    }

    /**
     * Fails quietly with false when canCast rejects the pair, whereas spawnAtTarget throws on a
     * missing target or a client world.
     */
    public static boolean castNpc(LivingEntity caster, LivingEntity target) {
        if (!canCast(caster, target)) {
            return false;
        } else {
            spawnAtTarget(caster.field_70170_p, caster, target, NPC_PROJECTILE_SPEED, NPC_PROJECTILE_DAMAGE, NPC_PROJECTILE_KNOCKBACK, NPC_INACCURACY);
            // Pitch is 0.82 plus a random float times 0.16, so it falls in [0.82, 0.98). The y
            // comes from func_226280_cw_, not the func_226278_cu_ used by the look casts.
            caster.field_70170_p.func_184148_a((PlayerEntity) null, caster.func_226277_ct_(), caster.func_226280_cw_(), caster.func_226281_cx_(), SoundEvents.field_187737_v, SoundCategory.PLAYERS, 0.78F, 0.82F + caster.func_70681_au().nextFloat() * 0.16F);
            return true;
        }
    }

    /**
     * Validates before building, so a missing entity type or a client world throws before anything
     * is spawned.
     */
    public static C1SpidersProjectile spawnFromLook(World world, LivingEntity caster, Random random, float power, double damage, int knockback) {
        validatePrimaryCast(world, caster);
        C1SpidersProjectile projectile = new C1SpidersProjectile(C1SpidersProjectiles.C1_SPIDERS, caster, world);
        // All three direction components come from the same func_70676_i(1.0F) vector, fetched
        // once per component. Speed is power * 2, so the combat power of 1.0 gives 2.0, with zero
        // spread.
        projectile.func_70186_c(caster.func_70676_i(1.0F).field_72450_a, caster.func_70676_i(1.0F).field_72448_b, caster.func_70676_i(1.0F).field_72449_c, power * 2.0F, 0.0F);
        // Configuration runs after the velocity is set and before the entity is added to the
        // world.
        configurePrimaryProjectile(projectile, damage, knockback);
        world.func_217376_c(projectile);
        // Pitch is 1 / (r * 0.5 + 1) + power / 2 for r in [0, 1). At power 1.0 that is just over
        // 1.167 up to 1.5.
        world.func_184148_a((PlayerEntity) null, caster.func_226277_ct_(), caster.func_226278_cu_(), caster.func_226281_cx_(), SoundEvents.field_187737_v, SoundCategory.PLAYERS, 0.78F, 1.0F / (random.nextFloat() * 0.5F + 1.0F) + power / 2.0F);
        return projectile;
    }

    public static C1SpidersProjectile spawnAtTarget(World world, LivingEntity caster, LivingEntity target, float speed, double damage, int knockback, float inaccuracy) {
        validatePrimaryCast(world, caster);
        if (target == null) {
            throw new IllegalArgumentException("C1 Spiders target casts require a target.");
        } else {
            C1SpidersProjectile projectile = new C1SpidersProjectile(C1SpidersProjectiles.C1_SPIDERS, caster, world);
            // Here the projectile is configured before aiming, which is the reverse of the look
            // casts.
            configurePrimaryProjectile(projectile, damage, knockback);
            double targetY = target.func_226278_cu_() + target.func_70047_e() - 1.1;
            // Worked example: deltaX 6 and deltaZ 8 give a horizontal distance of 10, which adds
            // 2.0 to the vertical aim component.
            double deltaX = target.func_226277_ct_() - caster.func_226277_ct_();
            double deltaZ = target.func_226281_cx_() - caster.func_226281_cx_();
            // Aim slightly above the target, raised with horizontal distance to compensate for the arc
            projectile.func_70186_c(deltaX, targetY - projectile.func_226278_cu_() + (double) MathHelper.func_76133_a(deltaX * deltaX + deltaZ * deltaZ) * 0.2, deltaZ, speed, inaccuracy);
            world.func_217376_c(projectile);
            return projectile;
        }
    }

    /**
     * Mirrors spawnFromLook for the after-projectile type, with a quieter volume of 0.7 instead of
     * 0.78.
     */
    public static C1SpiderAfterProjectile spawnAfterFromLook(World world, LivingEntity caster, Random random, float power, double damage, int knockback) {
        validateAfterCast(world, caster);
        C1SpiderAfterProjectile projectile = new C1SpiderAfterProjectile(C1SpidersProjectiles.C1_SPIDER_AFTER, caster, world);
        projectile.func_70186_c(caster.func_70676_i(1.0F).field_72450_a, caster.func_70676_i(1.0F).field_72448_b, caster.func_70676_i(1.0F).field_72449_c, power * 2.0F, 0.0F);
        configureAfterProjectile(projectile, damage, knockback);
        world.func_217376_c(projectile);
        world.func_184148_a((PlayerEntity) null, caster.func_226277_ct_(), caster.func_226278_cu_(), caster.func_226281_cx_(), SoundEvents.field_187737_v, SoundCategory.PLAYERS, 0.7F, 1.0F / (random.nextFloat() * 0.5F + 1.0F) + power / 2.0F);
        return projectile;
    }

    /**
     * Sets the same flags, damage, knockback and no-pickup rule as configureAfterProjectile. Keep
     * the two in step if either changes.
     */
    public static void configurePrimaryProjectile(C1SpidersProjectile projectile, double damage, int knockback) {
        if (projectile == null) {
            throw new IllegalArgumentException("C1 Spiders projectile cannot be null.");
        } else {
            projectile.func_174810_b(true);
            projectile.func_70243_d(false);
            projectile.func_70239_b(damage);
            projectile.func_70240_a(knockback);
            projectile.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
        }
    }

    public static void configureAfterProjectile(C1SpiderAfterProjectile projectile, double damage, int knockback) {
        if (projectile == null) {
            throw new IllegalArgumentException("C1 Spider After projectile cannot be null.");
        } else {
            projectile.func_174810_b(true);
            projectile.func_70243_d(false);
            projectile.func_70239_b(damage);
            projectile.func_70240_a(knockback);
            projectile.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
        }
    }

    public static void applyPrimaryEntityImpact(World world, double x, double y, double z, Entity hitEntity, Entity owner) {
        // Does nothing on a client world or a null world. It also returns early when the owner is
        // no longer live, so orphaned projectiles neither explode nor release waves.
        if (world != null && !world.field_72995_K) {
            Entity liveOwner = JutsuOwnerLifecycle.getLiveOwner(world, owner);
            if (liveOwner == null) {
                return;
            } else {
                if (world instanceof ServerWorld) {
                    // The center is truncated toward zero with (int), so x = 2.7 becomes 2 and x =
                    // -2.7 becomes -2.
                    JutsuRadialCombat.applyExplosion((ServerWorld) world, liveOwner, new Vector3d((double) ((int) x), (double) ((int) y), (double) ((int) z)), 3.0F);
                }
                // Both waves start from the hit entity, not the impact point. If that entity is
                // null, spawnAfterWave spawns nothing.
                spawnAfterWave(world, hitEntity, liveOwner, AFTER_WAVE_COUNT, AFTER_PRIMARY_SPEED);
                spawnAfterWave(world, hitEntity, liveOwner, AFTER_WAVE_COUNT, AFTER_SECONDARY_SPEED);
                // A spread of 1.6 lies inside the particle scale clamp, so it is sent unchanged.
                spawnImpactParticles(world, x, y, z, 50, 1.6);
            }
        }
    }

    public static void applyAfterEntityImpact(World world, double x, double y, double z, Entity owner) {
        // A hit on an entity gives a weaker explosion (1.0) but more damage (5.0) than a hit on a
        // block.
        applyAfterImpact(world, x, y, z, owner, 1.0F, 5.0F);
    }

    public static void applyAfterBlockImpact(World world, double x, double y, double z, Entity owner) {
        // A block hit uses explosion strength 2.0 and damage 4.0.
        applyAfterImpact(world, x, y, z, owner, 2.0F, 4.0F);
    }

    public static void tickPrimaryProjectile(C1SpidersProjectile projectile) {
        // Server-side projectiles without a live owner are left alone here
        if (projectile == null || projectile.field_70170_p == null || projectile.field_70170_p.field_72995_K || JutsuOwnerLifecycle.getLiveProjectileOwner(projectile) != null) {
            // Removal happens only server-side once the age counter field_70173_aa reaches 200.
            if (projectile != null && projectile.field_70170_p != null && !projectile.field_70170_p.field_72995_K && projectile.field_70173_aa >= MAX_LIFE_TICKS) {
                projectile.func_70106_y();
            }
        }
    }

    public static void tickAfterProjectile(C1SpiderAfterProjectile projectile) {
        // Same lifetime rule as tickPrimaryProjectile, including the skip for server projectiles
        // with no live owner.
        if (projectile == null || projectile.field_70170_p == null || projectile.field_70170_p.field_72995_K || JutsuOwnerLifecycle.getLiveProjectileOwner(projectile) != null) {
            if (projectile != null && projectile.field_70170_p != null && !projectile.field_70170_p.field_72995_K && projectile.field_70173_aa >= MAX_LIFE_TICKS) {
                projectile.func_70106_y();
            }
        }
    }

    private static void applyAfterImpact(World world, double x, double y, double z, Entity owner, float explosionStrength, float damage) {
        if (world != null && !world.field_72995_K) {
            Entity liveOwner = JutsuOwnerLifecycle.getLiveOwner(world, owner);
            if (liveOwner == null) {
                return;
            }
            if (!(world instanceof ServerWorld)) {
                return;
            }
            // The explosion uses the truncated integer center, while the radial damage uses the
            // exact point with AFTER_BLAST_RADIUS 2.0.
            Vector3d explosionCenter = new Vector3d((double) ((int) x), (double) ((int) y), (double) ((int) z));
            JutsuRadialCombat.applyComposed((ServerWorld) world, null, explosionCenter, explosionStrength, liveOwner, new Vector3d(x, y, z), AFTER_BLAST_RADIUS, DamageSource.field_76377_j, damage, true, null);
            spawnImpactParticles(world, x, y, z, 30, 0.9);
        }
    }

    private static void spawnAfterWave(World world, Entity origin, Entity owner, int count, float speed) {
        // The registration check comes before the world and origin checks, so a missing type
        // throws even when nothing would spawn.
        if (C1SpidersProjectiles.C1_SPIDER_AFTER == null) {
            throw new IllegalStateException("C1 Spider After projectile entity type is not registered.");
        } else if (world instanceof ServerWorld && origin != null) {
            // One vector is read from the origin and shared by the whole wave. The wide spread of
            // AFTER_INACCURACY is what scatters the projectiles apart.
            Vector3d look = origin.func_70040_Z();
            for (int i = 0; i < count; ++i) {
                C1SpiderAfterProjectile projectile = new C1SpiderAfterProjectile(C1SpidersProjectiles.C1_SPIDER_AFTER, world);
                projectile.func_212361_a(owner);
                // Damage 5.0 and knockback 1 are fixed here and do not depend on the primary
                // projectile's settings.
                configureAfterProjectile(projectile, 5.0, 1);
                // Each projectile starts at the origin's x and z, 0.1 below its func_226280_cw_
                // height.
                projectile.func_70107_b(origin.func_226277_ct_(), origin.func_226280_cw_() - 0.1, origin.func_226281_cx_());
                projectile.func_70186_c(look.field_72450_a, look.field_72448_b, look.field_72449_c, speed, AFTER_INACCURACY);
                world.func_217376_c(projectile);
            }
        }
    }

    private static void spawnImpactParticles(World world, double x, double y, double z, int count, double spread) {
        if (world instanceof ServerWorld) {
            ServerWorld serverWorld = (ServerWorld) world;
            // Clamps the spread into [0.05, 16], so 1.6 and 0.9 pass through and 20 would become
            // 16.
            float scale = (float) Math.max(0.05, Math.min(16.0, spread));
            // The seed mixes a fresh random int with count by XOR.
            JutsuVisualBurstNetwork.send(serverWorld, 33, new Vector3d(x, y, z), new Vector3d(0.0, 1.0, 0.0), scale, 1, serverWorld.field_73012_v.nextInt() ^ count, 96.0);
        }
    }

    private static void validatePrimaryCast(World world, LivingEntity caster) {
        // Registration is checked before the arguments, so a missing type is reported even when
        // the caster is null.
        if (C1SpidersProjectiles.C1_SPIDERS == null) {
            throw new IllegalStateException("C1 Spiders projectile entity type is not registered.");
        } else if (world == null || caster == null || world.field_72995_K) {
            throw new IllegalArgumentException("C1 Spiders casts require a server world and caster.");
        }
    }

    private static void validateAfterCast(World world, LivingEntity caster) {
        if (C1SpidersProjectiles.C1_SPIDER_AFTER == null) {
            throw new IllegalStateException("C1 Spider After projectile entity type is not registered.");
        } else if (world == null || caster == null || world.field_72995_K) {
            throw new IllegalArgumentException("C1 Spider After casts require a server world and caster.");
        }
    }

    private static boolean canCast(LivingEntity caster, LivingEntity target) {
        // Rejects null or identical entities and a caster with no world or a client world. It also
        // requires both entities to pass func_70089_S and the target to fail func_175149_v.
        return caster != null && target != null && caster != target && caster.field_70170_p != null && !caster.field_70170_p.field_72995_K && caster.func_70089_S() && target.func_70089_S() && !target.func_175149_v();
    }
}
