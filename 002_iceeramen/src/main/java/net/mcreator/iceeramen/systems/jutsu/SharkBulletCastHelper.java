/*
 * Launches the water-release shark-bullet barrage on the server and applies its damage. A player
 * cast goes through a cast context that spends chakra and sets a cooldown, and an NPC cast aims at
 * a target; both end in spawnBarrage. spawnBarrage clamps the aim, places a visual barrage entity
 * and plays a launch sound. The barrage entity is expected to call refreshBarrageAim and
 * applyBarragePulse while it lives. Each pulse finds living targets inside a widening cone,
 * damages and pushes them, and sends splash bursts. Sound and splash delivery go only to a private
 * viewer when ClanMissionSystem reports one, and are suppressed for private sources without one.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.List;

import net.mcreator.iceeramen.entity.SharkBulletBarrageEntity;
import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
import net.mcreator.iceeramen.systems.jutsuforge.NatureJutsuCastUpgradeData;
import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.play.server.SPlaySoundEffectPacket;
import net.minecraft.util.DamageSource;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.registries.ForgeRegistries;

/** Server-side shark-bullet barrage launcher and damage loop. */
public final class SharkBulletCastHelper {
    public static final String REQUIREMENT_ID = "water_release_shark_bullet";
    public static final double CHAKRA_COST = 50.0D;
    public static final int COOLDOWN_TICKS = 160;
    public static final int STARTUP_TICKS = 6;
    public static final int FIRING_TICKS = 32;
    public static final int FADE_TICKS = 8;
    /**
     * Lifetime handed to the barrage entity: 6 + 32 + 8 = 46 ticks.
     */
    public static final int TOTAL_VISUAL_TICKS = STARTUP_TICKS + FIRING_TICKS + FADE_TICKS;
    public static final int PULSE_INTERVAL_TICKS = 4;
    /**
     * 32 / 4 = 8 pulses during the firing window; nothing in this class reads it.
     */
    public static final int PULSE_COUNT = FIRING_TICKS / PULSE_INTERVAL_TICKS;
    public static final float DAMAGE_PER_PULSE = 2.0F;
    public static final double RANGE = 20.0D;
    public static final double CONE_DOT = 0.62D;

    private static final double ORIGIN_FORWARD = 0.18D;
    private static final double ORIGIN_UP = 1.05D;
    private static final double POINT_BLANK_RADIUS = 0.42D;
    private static final double PUSH_FORWARD = 0.16D;
    private static final double PUSH_UP = 0.035D;
    private static final double MAX_AIM_Y = 0.6427876096865394D;
    /**
     * Cache for registeredTargetSizeAllowance(); a negative value means not yet computed. Volatile
     * so a value stored by one thread is seen by others.
     */
    private static volatile double registeredTargetSizeAllowance = -1.0D;

    private SharkBulletCastHelper() {}

    public static boolean cast(JutsuCastContext context) {
        // require checks the context for this requirement id; chakra is spent before anything
        // spawns, so a failed spend leaves no barrage and no cooldown.
        JutsuCastContext cast = JutsuCastContext.require(context, "Shark Bullet cast", REQUIREMENT_ID);
        ServerPlayerEntity player = cast.getPlayer();
        if (!cast.spendChakra(CHAKRA_COST)) {
            return false;
        }

        // The player's look vector is the raw aim; spawnBarrage clamps it, and the random int
        // becomes the seed for per-pulse splash variation.
        spawnBarrage(player.field_70170_p, player, player.func_70040_Z(), player.func_70681_au().nextInt());
        cast.setCooldown(COOLDOWN_TICKS);
        return true;
    }

    public static boolean castNpc(LivingEntity caster, LivingEntity target) {
        // Client worlds are rejected, so NPC barrages exist only on the server.
        if (caster == null || caster.field_70170_p == null || caster.field_70170_p.field_72995_K) return false;
        // With a target, aim runs from 82% of the caster's eye height to 52% of the target's
        // height, the same body point isInsideBarrage tests; without one it falls back to the
        // caster's look vector.
        Vector3d direction = target == null
                ? caster.func_70040_Z()
                : target.func_213303_ch().func_72441_c(0.0D, target.func_213302_cg() * 0.52F, 0.0D)
                        .func_178788_d(caster.func_213303_ch().func_72441_c(0.0D, caster.func_70047_e() * 0.82F, 0.0D));
        spawnBarrage(caster.field_70170_p, caster, direction, caster.func_70681_au().nextInt());
        return true;
    }

    public static SharkBulletBarrageEntity.CustomEntity spawnBarrage(World world, LivingEntity caster, Vector3d castDirection, int seed) {
        if (world == null || world.field_72995_K || caster == null) return null;

        // Clamping first keeps the entity, origin and clipped range on the same aim as later hit
        // detection.
        Vector3d direction = aimedDirection(castDirection);
        Vector3d origin = getBarrageOrigin(caster, direction);
        // The full 20-block lane is shortened by clipRange, so the entity draws only up to an
        // obstruction.
        float renderedRange = (float) clipRange(world, caster, origin, direction, RANGE);
        SharkBulletBarrageEntity.CustomEntity barrage = new SharkBulletBarrageEntity.CustomEntity(SharkBulletBarrageEntity.entity, world);
        barrage.configure(caster, direction, renderedRange, TOTAL_VISUAL_TICKS, seed);
        world.func_217376_c(barrage);

        ServerPlayerEntity privateViewer = ClanMissionSystem.getItachiNightPrivateViewerForSource(caster);
        // Pitch lies in [0.82, 1.00).
        float pitch = 0.82F + caster.func_70681_au().nextFloat() * 0.18F;
        // A private viewer gets the sound as a packet to that client only; a private source
        // without a viewer plays nothing, and any other caster plays it to the world.
        if (privateViewer != null) privateViewer.field_71135_a.func_147359_a(new SPlaySoundEffectPacket(
                SoundEvents.field_187806_ee, SoundCategory.PLAYERS,
                origin.field_72450_a, origin.field_72448_b, origin.field_72449_c, 0.9F, pitch));
        else if (!ClanMissionSystem.isItachiNightPrivateSource(caster)) world.func_184148_a(null, origin.field_72450_a,
                origin.field_72448_b, origin.field_72449_c, SoundEvents.field_187806_ee,
                SoundCategory.PLAYERS, 0.9F, pitch);
        return barrage;
    }

    public static Vector3d getBarrageOrigin(LivingEntity caster, Vector3d direction) {
        Vector3d horizontal = horizontalDirection(direction);
        // Vertical offset simplifies to eye height - 0.13; for an eye height of 1.62 the origin is
        // 1.49 above the feet, then 0.18 forward along the horizontal heading.
        return caster.func_213303_ch()
                .func_72441_c(0.0D, caster.func_70047_e() - 0.18D + ORIGIN_UP - 1.0D, 0.0D)
                .func_178787_e(horizontal.func_186678_a(ORIGIN_FORWARD));
    }

    public static void refreshBarrageAim(SharkBulletBarrageEntity.CustomEntity barrage, LivingEntity owner) {
        // Skips owners in another world, since the origin would come from a different world.
        if (barrage == null || owner == null || owner.field_70170_p != barrage.field_70170_p) return;
        Vector3d direction = aimedDirection(owner.func_70040_Z());
        Vector3d origin = getBarrageOrigin(owner, direction);
        float renderedRange = (float) clipRange(barrage.field_70170_p, owner, origin, direction, RANGE);
        barrage.updateBarrageAim(origin, direction, renderedRange);
    }

    public static void applyBarragePulse(World world, LivingEntity owner, Vector3d origin, Vector3d direction,
            double range, int seed, int tick) {
        // Overload without a separate cast source; the owner becomes the effect source.
        applyBarragePulse(world, owner, origin, direction, range, seed, tick, null);
    }

    /**
     * @param owner caster credited with the damage
     * @param castSource entity the effect comes from; the owner is used when null
     */
    public static void applyBarragePulse(World world, LivingEntity owner, Vector3d origin, Vector3d direction,
            double range, int seed, int tick, Entity castSource) {
        if (!(world instanceof ServerWorld) || owner == null) return;

        ServerWorld serverWorld = (ServerWorld) world;
        Vector3d safeDirection = aimedDirection(direction);
        Vector3d endPoint = origin.func_178787_e(safeDirection.func_186678_a(range));
        // Broad-phase padding is the cone's end radius plus the largest registered entity size
        // allowance; at range 20 that is 0.72 + 1.8 = 2.52 plus the allowance, so no target the
        // cone can touch is cut off by the box.
        double padding = 0.72D + range * 0.09D + registeredTargetSizeAllowance();
        AxisAlignedBB bounds = new AxisAlignedBB(
                Math.min(origin.field_72450_a, endPoint.field_72450_a), Math.min(origin.field_72448_b, endPoint.field_72448_b), Math.min(origin.field_72449_c, endPoint.field_72449_c),
                Math.max(origin.field_72450_a, endPoint.field_72450_a), Math.max(origin.field_72448_b, endPoint.field_72448_b), Math.max(origin.field_72449_c, endPoint.field_72449_c))
                .func_186662_g(padding);
        Entity routeSource = castSource != null ? castSource : owner;
        // Effect context is open only while targets are hit, and the try-with-resources closes it
        // even if damage throws.
        try (JutsuEffectContext.Scope effectScope = JutsuEffectContext.enterDirect(
                REQUIREMENT_ID, routeSource.func_110124_au(), owner)) {
            // Precise cone containment runs inside the query filter after the cheaper team, party
            // and mission checks.
            List<LivingEntity> nearbyTargets = MultipartCombatTargets.livingEntities(
                    world, bounds, target -> isValidTarget(owner, target)
                            && ClanMissionSystem.canAffect(routeSource, target)
                            && isInsideBarrage(origin, safeDirection, range, target));
            for (LivingEntity target : nearbyTargets) {
                // Targets fully shielded by blocks are skipped; the predicate tests each
                // unobstructed box against the same sphere-plus-cone shape.
                if (!JutsuRadialCombat.hasAreaLineOfEffect(world, origin, target,
                        box -> barrageIntersects(origin, safeDirection, range, box))) continue;
                boolean damaged = applyPulseDamage(owner, target, routeSource);
                if (damaged) {
                    Vector3d push = safeDirection.func_186678_a(PUSH_FORWARD).func_72441_c(0.0D, PUSH_UP, 0.0D);
                    target.func_70024_g(push.field_72450_a, push.field_72448_b, push.field_72449_c);
                    target.field_70133_I = true;
                }
                // Splash is sent for every target in the cone, including ones whose damage was
                // cancelled.
                spawnTargetSplash(serverWorld, target, safeDirection, seed + tick * 31, routeSource);
            }

            // At RANGE 20 the test is range < 19.65: a shortened lane gets a full-size splash just
            // before the obstruction, at least 0.5 from the origin.
            if (range < RANGE - 0.35D) { // something trimmed the bullet lane short of full range.
                Vector3d impact = origin.func_178787_e(safeDirection.func_186678_a(Math.max(0.5D, range - 0.12D)));
                spawnImpactSplash(serverWorld, impact.field_72450_a, impact.field_72448_b, impact.field_72449_c,
                        safeDirection, 1.0F, seed + tick * 73, routeSource);
            } else if (tick % 2 == 0) {
                // An unobstructed lane splashes only on even ticks, at 82–90% of the range picked
                // by random01 stream 9.
                Vector3d impact = origin.func_178787_e(safeDirection.func_186678_a(range * (0.82D + 0.08D * random01(seed, tick, 9))));
                spawnImpactSplash(serverWorld, impact.field_72450_a, impact.field_72448_b, impact.field_72449_c,
                        safeDirection, 0.65F, seed + tick * 89, routeSource);
            }
        }
    }

    /**
     * Largest size allowance of any registered entity type, at least 0.25;
     * computed once and cached.
     */
    static double registeredTargetSizeAllowance() {
        if (registeredTargetSizeAllowance >= 0.0D) return registeredTargetSizeAllowance;
        // Starts from one fixed entity type, then scans every registered type with the same
        // half-width-plus-0.12-height term that forwardRadius uses in isInsideBarrage.
        double max = Math.max(EntityType.field_200729_aH.func_220333_h(),
                EntityType.field_200729_aH.func_220333_h() * 0.5D + EntityType.field_200729_aH.func_220344_i() * 0.12D);
        for (EntityType<?> type : ForgeRegistries.ENTITIES.getValues()) {
            max = Math.max(max, Math.max(type.func_220333_h(),
                    type.func_220333_h() * 0.5D + type.func_220344_i() * 0.12D));
        }
        // Floor of 0.25 holds even if the registry yields smaller sizes; later calls return the
        // cached value without rescanning.
        registeredTargetSizeAllowance = Math.max(0.25D, max);
        return registeredTargetSizeAllowance;
    }

    public static void spawnImpactSplash(World world, double x, double y, double z, Vector3d direction, float scale, int seed) {
        // Public overload with no cast source; the private-viewer lookup then receives null.
        spawnImpactSplash(world, x, y, z, direction, scale, seed, null);
    }

    private static void spawnImpactSplash(World world, double x, double y, double z, Vector3d direction, float scale,
            int seed, Entity castSource) {
        if (!(world instanceof ServerWorld)) return;
        ServerWorld serverWorld = (ServerWorld) world;
        Vector3d safeDirection = aimedDirection(direction);
        ServerPlayerEntity privateViewer = ClanMissionSystem.getItachiNightPrivateViewerForSource(castSource);
        // Scale is clamped to [0.05, 32] before sending; public bursts reach players within 96
        // blocks.
        if (privateViewer != null) JutsuVisualBurstNetwork.sendTo(privateViewer, 24, new Vector3d(x, y, z),
                safeDirection, MathHelper.func_76131_a(scale, 0.05F, 32.0F), 0, seed);
        else if (!ClanMissionSystem.isItachiNightPrivateSource(castSource)) JutsuVisualBurstNetwork.send(serverWorld, 24,
                new Vector3d(x, y, z), safeDirection, MathHelper.func_76131_a(scale, 0.05F, 32.0F), 0, seed, 96.0D);
    }

    private static void spawnTargetSplash(ServerWorld world, LivingEntity target, Vector3d direction, int seed,
            Entity castSource) {
        // Splash centered at 55% of the target's height, with the last argument 1 marking it as a
        // target splash, versus 0 for impact splashes; broadcast within 64 blocks.
        Vector3d center = target.func_213303_ch().func_72441_c(0.0D, target.func_213302_cg() * 0.55F, 0.0D);
        ServerPlayerEntity privateViewer = ClanMissionSystem.getItachiNightPrivateViewerForSource(castSource);
        if (privateViewer != null) JutsuVisualBurstNetwork.sendTo(privateViewer, 24, center, aimedDirection(direction), 0.65F, 1, seed);
        else if (!ClanMissionSystem.isItachiNightPrivateSource(castSource)) JutsuVisualBurstNetwork.send(world, 24, center,
                aimedDirection(direction), 0.65F, 1, seed, 64.0D);
    }

    private static boolean applyPulseDamage(LivingEntity owner, LivingEntity target, Entity castEntity) {
        // Clear the hurt cooldown for this pulse only so every pulse can land,
        // then restore the target's previous value.
        int previousHurtResistant = target.field_70172_ad;
        target.field_70172_ad = 0;
        // Damage is credited to the owner while upgrade scaling is looked up from the cast entity,
        // which can differ when a separate cast source is passed.
        DamageSource source = ElementalJutsuDamage.sharkBullet(owner);
        boolean damaged = target.func_70097_a(source,
                NatureJutsuCastUpgradeData.scaleDamage(castEntity, REQUIREMENT_ID, DAMAGE_PER_PULSE));
        target.field_70172_ad = previousHurtResistant;
        if (damaged) {
            // Extinguishes the target only when the hit landed.
            target.func_70066_B();
        }
        return damaged;
    }

    private static boolean isValidTarget(LivingEntity owner, LivingEntity candidate) {
        // Short-circuit order matters: the village PvP check, which may notify, runs only after
        // the cheaper team and liveness checks pass.
        return candidate != null
                && candidate != owner
                && candidate.func_70089_S()
                && !owner.func_184191_r(candidate)
                && !ShinobiPartyRelations.shouldBlockVillagePvpProtectionAndNotify(owner, candidate);
    }

    private static boolean barrageIntersects(Vector3d origin, Vector3d direction, double range,
            AxisAlignedBB box) {
        // Shape is a sphere of radius 0.42 at the origin joined with a cone from radius 0.72
        // widening by 0.09 per block.
        return JutsuEffectContext.sphereIntersects(origin, POINT_BLANK_RADIUS, box)
                || JutsuAreaIntersection.cone(origin, aimedDirection(direction), range,
                        0.72D, 0.72D + range * 0.09D, box);
    }

    private static boolean isInsideBarrage(Vector3d origin, Vector3d direction, double range, LivingEntity target) {
        // Multipart entities count as hit when any of their boxes meets the barrage shape, not
        // just their center.
        if (MultipartCombatTargets.isMovementRoot(target)) {
            return MultipartCombatTargets.anyBounds(target, box -> barrageIntersects(origin, direction, range, box));
        }
        Vector3d safeDirection = aimedDirection(direction);
        Vector3d targetCenter = target.func_213303_ch().func_72441_c(0.0D, target.func_213302_cg() * 0.52F, 0.0D);
        Vector3d relative = targetCenter.func_178788_d(origin);
        double along = relative.func_72430_b(safeDirection);
        // Rejects centers more than 0.42 behind the origin or beyond the range plus the target's
        // width.
        if (along < -POINT_BLANK_RADIUS || along > range + target.func_213311_cf()) {
            return false;
        }

        double distanceSq = relative.func_189985_c();
        if (distanceSq <= POINT_BLANK_RADIUS * POINT_BLANK_RADIUS) {
            return true;
        }

        // Distance is measured from the point on the aim axis nearest the center.
        Vector3d closestPoint = origin.func_178787_e(safeDirection.func_186678_a(Math.max(0.0D, along)));
        double lateralSq = targetCenter.func_178788_d(closestPoint).func_189985_c();
        // Target size widens the allowed radius: for along 10, width 0.6, height 1.8 it is 0.72 +
        // 0.9 + 0.3 + 0.216 = 2.136.
        double forwardRadius = 0.72D + along * 0.09D + target.func_213311_cf() * 0.5D + target.func_213302_cg() * 0.12D;
        // Centers outside the point-blank sphere but not in front of the origin are excluded.
        return along > 0.0D && lateralSq <= forwardRadius * forwardRadius;
    }

    private static double clipRange(World world, Entity caster, Vector3d origin, Vector3d direction, double range) {
        Vector3d safeDirection = aimedDirection(direction);
        // Clipping uses the same start and end cone radii as hit detection, so the drawn lane
        // matches the damage lane.
        return JutsuRadialCombat.clipAreaRange(world, caster, origin, safeDirection, range,
                0.72D, 0.72D + range * 0.09D, 0.75D);
    }

    public static Vector3d horizontalDirection(Vector3d direction) {
        if (direction == null) return new Vector3d(0.0D, 0.0D, 1.0D);
        Vector3d horizontal = new Vector3d(direction.field_72450_a, 0.0D, direction.field_72449_c);
        // Near-vertical or null input falls back to +Z so the origin offset is always defined.
        if (horizontal.func_189985_c() < 1.0E-6D) return new Vector3d(0.0D, 0.0D, 1.0D);
        return horizontal.func_72432_b();
    }

    /**
     * Aim used by both the launched entity and server hit detection: the vector is
     * normalized and its vertical component clamped to MAX_AIM_Y. Null or zero
     * vectors fall back to +Z.
     */
    public static Vector3d aimedDirection(Vector3d direction) {
        if (direction == null || direction.func_189985_c() < 1.0E-6D) return new Vector3d(0.0D, 0.0D, 1.0D);
        Vector3d normalized = direction.func_72432_b();
        Vector3d horizontal = new Vector3d(normalized.field_72450_a, 0.0D, normalized.field_72449_c);
        if (horizontal.func_189985_c() < 1.0E-6D) {
            // A straight vertical vector has no horizontal heading; pick +Z or -Z by its vertical sign.
            horizontal = new Vector3d(0.0D, 0.0D, normalized.field_72448_b >= 0.0D ? 1.0D : -1.0D);
        }
        horizontal = horizontal.func_72432_b();
        // Example: straight down (0,-1,0) gives heading -Z, y clamped to -MAX_AIM_Y, and
        // horizontal scale sqrt(1 - y²), about 0.766, keeping the vector unit length.
        double y = Math.max(-MAX_AIM_Y, Math.min(MAX_AIM_Y, normalized.field_72448_b));
        double horizontalScale = Math.sqrt(Math.max(0.0D, 1.0D - y * y));
        return new Vector3d(horizontal.field_72450_a * horizontalScale, y,
                horizontal.field_72449_c * horizontalScale).func_72432_b();
    }

    private static Vector3d safeNormalize(Vector3d value) {
        if (value == null || value.func_189985_c() < 1.0E-6D) return new Vector3d(0.0D, 0.0D, 1.0D);
        return value.func_72432_b();
    }

    private static double random01(int seed, int tick, int stream) {
        // Seed, tick and stream are mixed, then three xorshift steps scramble the bits.
        int x = seed ^ (tick * 73_428_767) ^ (stream * 912_931);
        x ^= x << 13;
        x ^= x >>> 17;
        x ^= x << 5;
        // Low 24 bits divided by 2^24 - 1 give a value from 0 to 1 inclusive; the same inputs
        // always give the same value.
        return (x & 0x00FF_FFFF) / 16_777_215.0D;
    }
}
