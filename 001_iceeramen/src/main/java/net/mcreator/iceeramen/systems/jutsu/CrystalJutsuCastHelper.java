/*
 * Casts two crystal techniques on the server and carries out their effects. Shuriken Wild Dance
 * spends chakra, then fires a fixed fan of instant shards from the caster's eyes: each shard is
 * clipped against blocks and takes the nearest valid living entity on its path, and all shards on
 * one entity are summed into a single damage call with a small push. Crimson Fruit spends chakra
 * and launches a zero-damage arrow-style projectile. When that projectile's hit hook reports a
 * living entity, the target is rooted and silenced, and a scheduled task roots it again on two
 * later pulses. All visuals are sent through JutsuVisualBurstNetwork.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;

import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.entity.projectile.AbstractArrowEntity;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

public final class CrystalJutsuCastHelper {
    public static final String SHURIKEN_WILD_DANCE_REQUIREMENT_ID = "crystal_release_shuriken_wild_dance";
    public static final String CRIMSON_FRUIT_REQUIREMENT_ID = "crystal_release_crimson_fruit";

    public static final double SHURIKEN_WILD_DANCE_CHAKRA_COST = 30.0D;
    /**
     * Cooldowns are in game ticks, so 100 ticks is 5 seconds at the standard 20 ticks per second.
     */
    public static final int SHURIKEN_WILD_DANCE_COOLDOWN_TICKS = 100;
    public static final int SHURIKEN_WILD_DANCE_SHARD_COUNT = 12;
    public static final float SHURIKEN_WILD_DANCE_DAMAGE_PER_SHARD = 3.0F;
    /**
     * Shard reach in blocks when no block is in the way.
     */
    public static final double SHURIKEN_WILD_DANCE_RANGE = 27.0D;
    /**
     * Each candidate's hitbox is grown by this much on every side before the segment test, so
     * shards also hit just outside the visible body.
     */
    public static final double SHURIKEN_WILD_DANCE_HIT_RADIUS = 0.55D;
    /**
     * Sideways offset per lane, added to the forward vector before normalizing; with 12 lanes the
     * outer shards sit at plus or minus 5.5 × 0.065 = 0.3575, roughly 20 degrees off center.
     */
    public static final double SHURIKEN_WILD_DANCE_SIDE_SPREAD = 0.065D;
    public static final double SHURIKEN_WILD_DANCE_VERTICAL_SPREAD = 0.085D;

    public static final double CRIMSON_FRUIT_CHAKRA_COST = 10.0D;
    public static final int CRIMSON_FRUIT_COOLDOWN_TICKS = 75;
    /**
     * Ticks of root and silence on the first hit; each later pulse applies max(10, 100 / 3) = 33
     * ticks instead.
     */
    public static final int CRIMSON_FRUIT_ROOT_TICKS = 100;
    public static final int CRIMSON_FRUIT_PULSE_INTERVAL_TICKS = 20;
    public static final int CRIMSON_FRUIT_PULSE_COUNT = 2;
    /**
     * Lifetime cap that tickCrimsonFruitProjectile checks on the server against the entity's age
     * in ticks.
     */
    public static final int PROJECTILE_MAX_LIFE_TICKS = 200;
    public static final float PROJECTILE_SPEED = 2.0F;
    /**
     * Source key passed with the first root and with every pulse root.
     */
    private static final String CRYSTAL_CONTROL_SOURCE = "crystal_crimson_fruit";

    private CrystalJutsuCastHelper() {
    }

    /**
     * Chakra is paid before anything else; if spendChakra refuses, the method returns false with
     * no burst, cooldown or sound. The burst seed comes from the player's random source, so each
     * cast fans out differently.
     */
    public static boolean castShurikenWildDance(JutsuCastContext context) {
        JutsuCastContext castContext = JutsuCastContext.require(context, "Shuriken Wild Dance cast", SHURIKEN_WILD_DANCE_REQUIREMENT_ID);
        ServerPlayerEntity player = castContext.getPlayer();
        if (!castContext.spendChakra(SHURIKEN_WILD_DANCE_CHAKRA_COST)) {
            return false;
        }

        // The caster is a server player, so its world is cast to ServerWorld for the burst.
        fireShurikenWildDanceBurst((ServerWorld) player.field_70170_p, player, player.func_70681_au().nextInt());
        castContext.setCooldown(SHURIKEN_WILD_DANCE_COOLDOWN_TICKS);

        // Two layered sounds at eye height; the null player argument means the caster hears them
        // too. The pitches vary between 1.36 and 1.50 and between 1.22 and 1.38.
        player.field_70170_p.func_184148_a((PlayerEntity) null, player.func_226277_ct_(), player.func_226280_cw_(),
                player.func_226281_cx_(), SoundEvents.field_187561_bM, SoundCategory.PLAYERS, 0.72F,
                1.36F + player.func_70681_au().nextFloat() * 0.14F);
        player.field_70170_p.func_184148_a((PlayerEntity) null, player.func_226277_ct_(), player.func_226280_cw_(),
                player.func_226281_cx_(), SoundEvents.field_187737_v, SoundCategory.PLAYERS, 0.48F,
                1.22F + player.func_70681_au().nextFloat() * 0.16F);
        return true;
    }

    /**
     * Follows the same spend-then-act order as the shuriken cast; the projectile flies along the
     * player's look vector at PROJECTILE_SPEED with zero inaccuracy.
     */
    public static boolean castCrimsonFruit(JutsuCastContext context) {
        JutsuCastContext castContext = JutsuCastContext.require(context, "Crimson Fruit cast", CRIMSON_FRUIT_REQUIREMENT_ID);
        ServerPlayerEntity player = castContext.getPlayer();
        if (!castContext.spendChakra(CRIMSON_FRUIT_CHAKRA_COST)) {
            return false;
        }

        spawnCrimsonFruitProjectile(player.field_70170_p, player, player.func_70040_Z(), PROJECTILE_SPEED, 0.0F);
        castContext.setCooldown(CRIMSON_FRUIT_COOLDOWN_TICKS);

        player.field_70170_p.func_184148_a((PlayerEntity) null, player.func_226277_ct_(), player.func_226280_cw_(),
                player.func_226281_cx_(), SoundEvents.field_187737_v, SoundCategory.PLAYERS, 0.62F, 1.15F);
        return true;
    }

    /**
     * Can be called with any living caster, not only through a cast, so it validates the world and
     * caster itself and throws IllegalArgumentException otherwise. visualSeed drives both the
     * spread jitter and the trail visuals, so the same seed and caster give the same fan.
     */
    public static void fireShurikenWildDanceBurst(ServerWorld world, LivingEntity caster, int visualSeed) {
        validateShurikenWildDanceCast(world, caster);

        Vector3d forward = WaterDragonCastHelper.safeNormalize(caster.func_70040_Z(), new Vector3d(0.0D, 0.0D, 1.0D));
        // Shards start 0.45 blocks ahead of the eyes and 0.08 below them.
        Vector3d origin = caster.func_174824_e(1.0F).func_178787_e(forward.func_186678_a(0.45D))
                .func_178786_a(0.0D, 0.08D, 0.0D);
        // (-fz, 0, fx) is the forward vector turned 90 degrees in the horizontal plane; it has
        // zero length when looking straight up or down, which is the case the (1, 0, 0) argument
        // is given for.
        Vector3d right = WaterDragonCastHelper.safeNormalize(new Vector3d(-forward.field_72449_c, 0.0D, forward.field_72450_a),
                new Vector3d(1.0D, 0.0D, 0.0D));
        // up = right × forward completes a frame, so the fan stays aligned with the view when
        // aiming up or down.
        Vector3d up = WaterDragonCastHelper.safeNormalize(right.func_72431_c(forward), new Vector3d(0.0D, 1.0D, 0.0D));
        // The int seed is widened to long and XORed with the UUID's low bits, mixing a per-caster
        // value into the pattern.
        Random pattern = new Random(visualSeed ^ caster.func_110124_au().getLeastSignificantBits());
        // Insertion-ordered map from each struck entity to its shard count, so damage is dealt
        // once per entity, in the order entities were first hit.
        Map<LivingEntity, Integer> hits = new LinkedHashMap<>();

        spawnShurikenRelease(world, origin, forward);
        for (int shard = 0; shard < SHURIKEN_WILD_DANCE_SHARD_COUNT; shard++) {
            Vector3d direction = getShurikenShardDirection(forward, right, up, shard, pattern);
            Vector3d end = clipShardEnd(world, caster, origin, direction);
            LivingEntity target = findShardTarget(world, caster, origin, end);
            // On a hit the end point moves to the target at 55% of its height so trail and impact
            // meet the body; a miss draws the trail to the block hit or the full-range point.
            if (target != null) {
                Integer count = hits.get(target);
                hits.put(target, count == null ? 1 : count + 1);
                end = target.func_213303_ch()
                        .func_72441_c(0.0D, target.func_213302_cg() * 0.55F, 0.0D);
                spawnShurikenImpact(world, end);
            }
            spawnShurikenTrail(world, origin, end, visualSeed + shard * 31);
        }

        // Damage is per entity: three shards on one target give 3.0 × 3 = 9.0 in a single attack
        // call, and all 12 give 36.0.
        for (Map.Entry<LivingEntity, Integer> entry : hits.entrySet()) {
            LivingEntity target = entry.getKey();
            int hitCount = entry.getValue();
            float damage = SHURIKEN_WILD_DANCE_DAMAGE_PER_SHARD * hitCount;
            ShinobiDamageFeedbackAttribution.attack(caster, target, ElementalJutsuDamage.crystal(caster),
                    damage);
            // The push points from caster to target, with forward as the fallback when they
            // coincide, and is scaled to 0.18. The lift is 0.06 plus a fifth of its vertical part.
            Vector3d push = WaterDragonCastHelper.safeNormalize(target.func_213303_ch().func_178788_d(caster.func_213303_ch()),
                    forward).func_186678_a(0.18D);
            target.func_70024_g(push.field_72450_a, 0.06D + push.field_72448_b * 0.2D, push.field_72449_c);
            // Marks the target's motion as changed so the push is sent to clients.
            target.field_70133_I = true;
        }
    }

    /**
     * Throws IllegalStateException if the entity type is missing and IllegalArgumentException for
     * a null caster or client world. The shooter's look vector is passed as the fallback
     * direction.
     */
    public static CrystalJutsuProjectiles.CrimsonFruitProjectile spawnCrimsonFruitProjectile(World world,
            LivingEntity shooter, Vector3d direction, float speed, float inaccuracy) {
        validateCrimsonFruitCast(world, shooter);

        Vector3d safeDirection = WaterDragonCastHelper.safeNormalize(direction, shooter.func_70040_Z());
        CrystalJutsuProjectiles.CrimsonFruitProjectile projectile =
                new CrystalJutsuProjectiles.CrimsonFruitProjectile(CrystalJutsuProjectiles.CRIMSON_FRUIT, shooter,
                        world);
        // Set up as a silent, non-critical arrow with zero base damage and no knockback, so a hit
        // does its work through the root and pulses.
        projectile.func_212361_a(shooter);
        projectile.func_174810_b(true);
        projectile.func_70243_d(false);
        projectile.func_70239_b(0.0D);
        projectile.func_70240_a(0);
        projectile.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
        // Starts 0.1 below the shooter's eye height and replaces the position the constructor took
        // from the shooter.
        projectile.func_70107_b(shooter.func_226277_ct_(), shooter.func_226280_cw_() - 0.1D, shooter.func_226281_cx_());
        projectile.func_70186_c(safeDirection.field_72450_a, safeDirection.field_72448_b,
                safeDirection.field_72449_c, speed, inaccuracy);
        world.func_217376_c(projectile);
        return projectile;
    }

    /**
     * Called from the projectile's entity-hit hook. Does nothing on the client, for a null
     * projectile, or when the owner is no longer live, and in that last case the projectile stays.
     * Otherwise the projectile is removed whether or not the target qualified, so a hit on the
     * owner, a dead entity or a non-living entity just ends it.
     */
    public static void applyCrimsonFruitEntityImpact(CrystalJutsuProjectiles.CrimsonFruitProjectile projectile,
            Entity directTarget) {
        if (projectile == null || projectile.field_70170_p == null || projectile.field_70170_p.field_72995_K) {
            return;
        }

        Entity owner = JutsuOwnerLifecycle.getLiveProjectileOwner(projectile);
        if (owner == null) {
            return;
        }

        if (directTarget instanceof LivingEntity && isValidTarget(owner, (LivingEntity) directTarget)) {
            LivingEntity livingTarget = (LivingEntity) directTarget;
            // The first root lasts 100 ticks and is anchored at the target's current position.
            CombatControlStatusSystem.rootAndSilence(livingTarget, CRIMSON_FRUIT_ROOT_TICKS,
                    livingTarget.func_213303_ch(), CRYSTAL_CONTROL_SOURCE);
            spawnCrimsonFruitParticles(projectile.field_70170_p, projectile.func_226277_ct_(),
                    projectile.func_226278_cu_(), projectile.func_226281_cx_(), 180);
            // The pulses use the projectile's impact point, not the target's, and the task is
            // keyed to the owner's UUID. The world is a server world here because client worlds
            // returned above.
            new DelayedCrimsonFruitPulse(livingTarget.func_110124_au(), projectile.func_226277_ct_(),
                    projectile.func_226278_cu_(), projectile.func_226281_cx_())
                    .start((ServerWorld) projectile.field_70170_p, owner.func_110124_au());
        }

        projectile.func_70106_y();
    }

    /**
     * Runs each tick after the base arrow tick. On the server an owner that is no longer live
     * skips the rest. The pickup status is reset every tick, and once the age reaches 200 ticks
     * the server removes the projectile.
     */
    public static void tickCrimsonFruitProjectile(CrystalJutsuProjectiles.CrimsonFruitProjectile projectile) {
        if (projectile == null || projectile.field_70170_p == null) {
            return;
        }
        if (!projectile.field_70170_p.field_72995_K
                && JutsuOwnerLifecycle.getLiveProjectileOwner(projectile) == null) {
            return;
        }

        projectile.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
        if (!projectile.field_70170_p.field_72995_K && projectile.field_70173_aa >= PROJECTILE_MAX_LIFE_TICKS) {
            projectile.func_70106_y();
        }
    }

    /**
     * center = 5.5, so shard 0 gets lane -5.5 and side -0.3575, plus jitter within ±0.0175, and
     * shard 11 gets +0.3575. Vertical cycles by shard % 3 through -0.085, 0 and +0.085 with
     * ±0.0225 jitter, giving three stacked rows. Each shard draws two values from pattern in turn,
     * so the shard order fixes each shard's jitter.
     */
    private static Vector3d getShurikenShardDirection(Vector3d forward, Vector3d right, Vector3d up, int shard,
            Random pattern) {
        double center = (SHURIKEN_WILD_DANCE_SHARD_COUNT - 1) * 0.5D;
        double lane = shard - center;
        double side = lane * SHURIKEN_WILD_DANCE_SIDE_SPREAD
                + (pattern.nextDouble() - 0.5D) * 0.035D;
        double vertical = ((shard % 3) - 1) * SHURIKEN_WILD_DANCE_VERTICAL_SPREAD
                + (pattern.nextDouble() - 0.5D) * 0.045D;
        return WaterDragonCastHelper.safeNormalize(forward.func_178787_e(right.func_186678_a(side))
                .func_178787_e(up.func_186678_a(vertical)), forward);
    }

    /**
     * Traces block collision shapes and ignores fluids. A null or missed result gives the full
     * 27-block end, and otherwise the first block hit point, so walls shorten both the hit test
     * and the trail.
     */
    private static Vector3d clipShardEnd(ServerWorld world, LivingEntity caster, Vector3d origin, Vector3d direction) {
        Vector3d maxEnd = origin.func_178787_e(direction.func_186678_a(SHURIKEN_WILD_DANCE_RANGE));
        BlockRayTraceResult blockResult = world.func_217299_a(new RayTraceContext(origin, maxEnd,
                RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, caster));
        return blockResult == null || blockResult.func_216346_c() == RayTraceResult.Type.MISS ? maxEnd
                : blockResult.func_216347_e();
    }

    /**
     * The broad query box covers the segment grown by 1.15. Each valid candidate's box, grown by
     * 0.55, is then ray-tested against the segment, and the entry point nearest by squared
     * distance wins. So each shard hits at most one entity and never passes through it, and the
     * method returns null when nothing intersects.
     */
    private static LivingEntity findShardTarget(ServerWorld world, Entity owner, Vector3d origin, Vector3d end) {
        AxisAlignedBB search = new AxisAlignedBB(origin, end).func_186662_g(1.15D);
        LivingEntity closest = null;
        double closestDistance = Double.MAX_VALUE;

        for (LivingEntity candidate : world.func_175647_a(LivingEntity.class, search,
                target -> isValidTarget(owner, target))) {
            Optional<Vector3d> hit = candidate.func_174813_aQ()
                    .func_186662_g(SHURIKEN_WILD_DANCE_HIT_RADIUS).func_216365_b(origin, end);
            if (!hit.isPresent()) {
                continue;
            }
            double distance = origin.func_72436_e(hit.get());
            if (distance < closestDistance) {
                closestDistance = distance;
                closest = candidate;
            }
        }
        return closest;
    }

    private static void spawnShurikenRelease(ServerWorld world, Vector3d origin, Vector3d forward) {
        JutsuVisualBurstNetwork.send(world, 25, origin, forward, 1.0F,
                0, world.field_73012_v.nextInt(), 64.0D);
    }

    /**
     * The trail length is sent as the scale, clamped to 0.05 to 32 so a zero-length segment still
     * has a positive scale; the direction falls back to +Z when origin and end coincide.
     */
    private static void spawnShurikenTrail(ServerWorld world, Vector3d origin, Vector3d end, int seed) {
        double distance = origin.func_72438_d(end);
        Vector3d segment = end.func_178788_d(origin);
        Vector3d direction = WaterDragonCastHelper.safeNormalize(segment, new Vector3d(0.0D, 0.0D, 1.0D));
        JutsuVisualBurstNetwork.send(world, 26, origin, direction,
                (float) MathHelper.func_151237_a(distance, 0.05D, 32.0D), 0, seed,
                64.0D);
    }

    private static void spawnShurikenImpact(ServerWorld world, Vector3d point) {
        JutsuVisualBurstNetwork.send(world, 27, point,
                new Vector3d(0.0D, 1.0D, 0.0D), 1.0F, 0, world.field_73012_v.nextInt(),
                64.0D);
    }

    /**
     * Only server worlds send anything. The scale is count / 40 clamped to 0.25 to 8, so 180 gives
     * 4.5 and 160 gives 4.0.
     */
    private static void spawnCrimsonFruitParticles(World world, double x, double y, double z, int count) {
        if (world instanceof ServerWorld) {
            ServerWorld serverWorld = (ServerWorld) world;
            float scale = Math.max(0.25F, Math.min(8.0F, count / 40.0F));
            JutsuVisualBurstNetwork.send(serverWorld, 33,
                    new Vector3d(x, y, z), new Vector3d(0.0D, 1.0D, 0.0D), scale, 20,
                    serverWorld.field_73012_v.nextInt(), 64.0D);
        }
    }

    /**
     * Rejects null, the owner itself, dead entities and spectators; used both for shard targets
     * and for the fruit's direct hit.
     */
    private static boolean isValidTarget(Entity owner, LivingEntity target) {
        return target != null && target != owner && target.func_70089_S() && !target.func_175149_v();
    }

    /**
     * The instanceof test also rejects a null world, since null is never an instance.
     */
    private static void validateShurikenWildDanceCast(World world, LivingEntity caster) {
        if (!(world instanceof ServerWorld) || caster == null || world.field_72995_K) {
            throw new IllegalArgumentException("Shuriken Wild Dance casts require a server world and caster.");
        }
    }

    private static void validateCrimsonFruitCast(World world, LivingEntity caster) {
        if (CrystalJutsuProjectiles.CRIMSON_FRUIT == null) {
            throw new IllegalStateException("Crimson Fruit projectile entity type is not registered.");
        }
        if (world == null || caster == null || world.field_72995_K) {
            throw new IllegalArgumentException("Crimson Fruit casts require a server world and caster.");
        }
    }

    /**
     * Repeating task for the aftershocks of a fruit hit. It keeps the target's UUID and the fixed
     * impact point, and pulses counts how many runs have happened.
     */
    private static final class DelayedCrimsonFruitPulse implements JutsuTaskScheduler.Task {
        private final UUID targetId;
        private final double x;
        private final double y;
        private final double z;
        private int pulses;

        private DelayedCrimsonFruitPulse(UUID targetId, double x, double y, double z) {
            this.targetId = targetId;
            this.x = x;
            this.y = y;
            this.z = z;
        }

        private void start(ServerWorld world, UUID ownerId) {
            JutsuTaskScheduler.schedule(world, ownerId, CRIMSON_FRUIT_PULSE_INTERVAL_TICKS, this);
        }

        @Override
        public int run(ServerWorld world, Entity owner) {
            // The target is looked up again on each run, so a target that has left or died gets no
            // root, but the particles still appear at the impact point.
            Entity target = world.func_217461_a(targetId);
            if (target instanceof LivingEntity && target.func_70089_S()) {
                // Each pulse roots for max(10, 100 / 3) = 33 ticks, using integer division.
                CombatControlStatusSystem.rootAndSilence(target,
                        Math.max(10, CRIMSON_FRUIT_ROOT_TICKS / 3), target.func_213303_ch(),
                        CRYSTAL_CONTROL_SOURCE);
            }
            spawnCrimsonFruitParticles(world, x, y, z, 160);
            pulses++;
            // Returns the 20-tick interval after the first run and -1 after the second, once
            // pulses reaches CRIMSON_FRUIT_PULSE_COUNT; with the first run scheduled 20 ticks
            // after impact, the pulses come at about 20 and 40 ticks.
            return pulses >= CRIMSON_FRUIT_PULSE_COUNT ? -1 : CRIMSON_FRUIT_PULSE_INTERVAL_TICKS;
        }
    }
}
