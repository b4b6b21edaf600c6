/*
 * Builds a coarse polar height map of the ground under an entity by casting short vertical block
 * rays at a center point and at 24 angles on each of three rings. Heights are stored relative to
 * the entity's Y plus a small plane offset. Profiles are cached per entity in weak-keyed maps: a
 * warning's profile is sampled once and reused, while a moving entity's profile is resampled once
 * its tick, position or radius drifts. Renderers call localHeight to get an interpolated height
 * for any local X/Z offset.
 */
package net.mcreator.iceeramen.client.render.kurama;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.mcreator.iceeramen.entity.kurama.KuramaBossVfxEntity;
import net.minecraft.entity.Entity;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Client-only coarse terrain sampling for Kurama's tailfall projection. */
@OnlyIn(Dist.CLIENT)
final class KuramaTailfallGroundProfile {
    static final int SAMPLE_COUNT = 24;
    static final int RADIAL_SAMPLE_COUNT = 3;
    /**
     * One center sample plus three rings of 24, so 73.
     */
    static final int TOTAL_SAMPLE_COUNT = 1 + RADIAL_SAMPLE_COUNT * SAMPLE_COUNT;
    private static final double TWO_PI = Math.PI * 2.0D;
    private static final double CENTER_PLANE = 0.035D;
    /**
     * Ground heights are clamped to CENTER_PLANE plus or minus this, which is -1.215 to 1.285
     * relative to the entity, so a deep drop or tall block inside the radius cannot stretch the
     * projection far.
     */
    private static final double MAX_GROUND_DELTA = 1.25D;
    /**
     * Keys are held weakly, so an entry goes once its entity is otherwise unreachable; a warning's
     * profile is never refreshed, even if its radius later changes.
     */
    private static final Map<KuramaBossVfxEntity, KuramaTailfallGroundProfile> CACHE =
            Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<Entity, MovingGroundSample> MOVING_CACHE =
            Collections.synchronizedMap(new WeakHashMap<>());
    private final float radius;
    private final double centerHeight;
    private final double[][] heights;

    private KuramaTailfallGroundProfile(float radius, double centerHeight, double[][] heights) {
        // The floor keeps localHeight's distance / radius finite for zero or negative radii.
        this.radius = Math.max(0.01F, radius);
        this.centerHeight = centerHeight;
        this.heights = heights;
    }

    static KuramaTailfallGroundProfile forWarning(KuramaBossVfxEntity warning) {
        KuramaTailfallGroundProfile cached = CACHE.get(warning);
        if (cached != null) { return cached; }
        KuramaTailfallGroundProfile created = sample(warning, warning.getRadius());
        CACHE.put(warning, created);
        return created;
    }

    /** Entity-keyed cache, resampled when the entity moves, ages or changes radius. */
    static KuramaTailfallGroundProfile forMovingEntity(Entity entity, float radius) {
        MovingGroundSample cached = MOVING_CACHE.get(entity);
        Vector3d position = entity.func_213303_ch();
        // The cached profile is reused only while isFresh holds; otherwise the entity is sampled
        // again and the entry is replaced.
        if (cached != null && cached.isFresh(entity.field_70173_aa, position, radius)) {
            return cached.profile;
        }
        KuramaTailfallGroundProfile profile = sample(entity, radius);
        MOVING_CACHE.put(entity, new MovingGroundSample(entity.field_70173_aa, position, radius, profile));
        return profile;
    }

    /** Flat profile with every sample at the center plane. */
    static KuramaTailfallGroundProfile flat(float radius) {
        double[][] heights = new double[RADIAL_SAMPLE_COUNT][SAMPLE_COUNT];
        for (int radial = 0; radial < heights.length; radial++) {
            for (int angular = 0; angular < heights[radial].length; angular++) {
                heights[radial][angular] = CENTER_PLANE;
            }
        }
        return new KuramaTailfallGroundProfile(radius, CENTER_PLANE, heights);
    }

    /**
     * Interpolates between the two nearest angular samples, then between the inner and outer rings
     * around the point, with the center height acting as the ring inside ring 0. For radius 6 and
     * point (3, 0): distance 3 and angle 0 give samples 0 and 1 with blend 0; radialPosition 1.5
     * gives rings 0 and 1 with blend 0.5, halfway between the rings at 2 and 4 blocks. Points past
     * the radius use the outermost ring.
     */
    double localHeight(double localX, double localZ) {
        double distance = Math.sqrt(localX * localX + localZ * localZ);
        if (distance < 1.0E-7D) { return this.centerHeight; }
        double angle = Math.atan2(localZ, localX);
        if (angle < 0.0D) { angle += TWO_PI; }
        double samplePosition = angle * SAMPLE_COUNT / TWO_PI;
        // The modulo wraps a sample position of exactly 24, which rounding can give for angles
        // just below zero, back to index 0.
        int first = MathHelper.func_76128_c(samplePosition) % SAMPLE_COUNT;
        // Wraps 23 to 0 so the last segment blends toward the first sample.
        int second = (first + 1) % SAMPLE_COUNT;
        double angularBlend = samplePosition - Math.floor(samplePosition);
        double radialPosition =
                MathHelper.func_151237_a(distance / this.radius, 0.0D, 1.0D) * RADIAL_SAMPLE_COUNT;
        int outerRing = Math.min(RADIAL_SAMPLE_COUNT - 1, MathHelper.func_76128_c(radialPosition));
        int innerRing = outerRing - 1;
        // Fraction of the way from the inner ring to the outer ring, capped at 1 for points beyond
        // the radius.
        double radialBlend = Math.min(1.0D, radialPosition - Math.max(0, outerRing));
        double innerHeight = innerRing < 0
                ? this.centerHeight : angularHeight(this.heights[innerRing], first, second, angularBlend);
        double outerHeight = angularHeight(this.heights[outerRing], first, second, angularBlend);
        return innerHeight + (outerHeight - innerHeight) * radialBlend;
    }

    /**
     * The same 73 for every profile, flat ones included.
     */
    int sampleCount() { return TOTAL_SAMPLE_COUNT; }

    /**
     * Ring r is sampled at radius * (r + 1) / 3, in 15-degree steps. A failed center sample falls
     * back to CENTER_PLANE, a failed ring-0 sample to the center, and an outer sample to the same
     * angle on the ring inside it, so every stored height is finite.
     */
    private static KuramaTailfallGroundProfile sample(Entity entity, float radius) {
        Vector3d origin = entity.func_213303_ch();
        double sampledCenter = sampleHeight(entity, origin, 0.0D, 0.0D);
        double center = Double.isFinite(sampledCenter) ? sampledCenter : CENTER_PLANE;
        double[][] heights = new double[RADIAL_SAMPLE_COUNT][SAMPLE_COUNT];
        for (int radial = 0; radial < RADIAL_SAMPLE_COUNT; radial++) {
            double sampleRadius = (double) radius * (radial + 1) / RADIAL_SAMPLE_COUNT;
            for (int angular = 0; angular < SAMPLE_COUNT; angular++) {
                double angle = TWO_PI * angular / SAMPLE_COUNT;
                double localX = Math.cos(angle) * sampleRadius;
                double localZ = Math.sin(angle) * sampleRadius;
                double sampled = sampleHeight(entity, origin, localX, localZ);
                heights[radial][angular] = Double.isFinite(sampled)
                        ? sampled : radial == 0 ? center : heights[radial - 1][angular];
            }
        }
        return new KuramaTailfallGroundProfile(radius, center, heights);
    }

    /**
     * Casts from 2.5 blocks above to 4 below the offset point against block collision shapes,
     * ignoring fluids; ground one block below the entity gives -1 + 0.035 = -0.965. Returns NaN
     * for no world, no block hit, a non-finite result or a thrown error, leaving the fallback to
     * the caller.
     */
    private static double sampleHeight(
            Entity entity, Vector3d origin, double localX, double localZ) {
        if (entity.field_70170_p == null) { return Double.NaN; }
        try {
            double worldX = origin.field_72450_a + localX;
            double worldZ = origin.field_72449_c + localZ;
            Vector3d from = new Vector3d(worldX, origin.field_72448_b + 2.5D, worldZ);
            Vector3d to = new Vector3d(worldX, origin.field_72448_b - 4.0D, worldZ);
            RayTraceResult hit = entity.field_70170_p.func_217299_a(new RayTraceContext(
                    from, to, RayTraceContext.BlockMode.COLLIDER,
                    RayTraceContext.FluidMode.NONE, entity));
            if (hit == null || hit.func_216346_c() != RayTraceResult.Type.BLOCK) { return Double.NaN; }
            double localY = hit.func_216347_e().field_72448_b - origin.field_72448_b + CENTER_PLANE;
            if (!Double.isFinite(localY)) { return Double.NaN; }
            return MathHelper.func_151237_a(localY,
                    CENTER_PLANE - MAX_GROUND_DELTA, CENTER_PLANE + MAX_GROUND_DELTA);
        } catch (RuntimeException | LinkageError ignored) {
            return Double.NaN;
        }
    }

    private static double angularHeight(double[] ring, int first, int second, double blend) {
        return ring[first] + (ring[second] - ring[first]) * blend;
    }

    private static final class MovingGroundSample {
        private final int sampledTick;
        private final Vector3d position;
        private final float radius;
        private final KuramaTailfallGroundProfile profile;

        private MovingGroundSample(int sampledTick, Vector3d position, float radius,
                KuramaTailfallGroundProfile profile) {
            this.sampledTick = sampledTick;
            this.position = position;
            this.radius = radius;
            this.profile = profile;
        }

        /**
         * Fresh only if the tick has not gone backwards, fewer than 4 ticks have passed, the
         * radius is within 0.01 and the entity has moved less than 0.5 blocks (squared distance
         * under 0.25).
         */
        private boolean isFresh(int currentTick, Vector3d currentPosition, float currentRadius) {
            return currentTick >= this.sampledTick
                    && currentTick - this.sampledTick < 4
                    && Math.abs((double) currentRadius - this.radius) < 0.01D
                    && this.position.func_72436_e(currentPosition) < 0.25D;
        }
    }
}
