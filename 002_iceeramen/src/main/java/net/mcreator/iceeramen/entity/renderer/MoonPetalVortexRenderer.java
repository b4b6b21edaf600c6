/*
 * Builds one frame of a petal-storm effect around a living target and hands it to MoonDeferredFx
 * as up to three batches: blooming puffs, trailing streak ribbons and up to 96 petal quads. queue
 * reads the vortex's start age, seed and heading, then places every sample in a local frame of
 * advance along the heading, sideways offset and height. point turns that local frame into
 * camera-relative positions, and near fades anything close to the camera. Shapes and timings come
 * from MoonPetalVortexMath; this class only places, colours and emits the geometry, and only
 * within 17 ticks of the vortex starting.
 */
package net.mcreator.iceeramen.entity.renderer;

import net.mcreator.iceeramen.systems.jutsu.KarenbanaPetalStorm;
import net.mcreator.iceeramen.systems.jutsu.MoonMercenaryMath;
import net.mcreator.iceeramen.systems.jutsu.MoonPetalVortexMath;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The Karenbana swirl and the stream of petals pouring through it toward the
 * target, queued into the {@link MoonDeferredFx} frame.
 */
@OnlyIn(Dist.CLIENT)
public final class MoonPetalVortexRenderer {
    private static final int STREAK_RGB = 0xFF9CC8;
    private static final int PUFF_RGB = 0xFFC8DE;
    /**
     * Each streak trails at most 14 × 0.035 = 0.49 of strand progress behind its lead sample.
     */
    private static final int STREAK_SAMPLES = 14;
    private static final double STREAK_STEP = 0.035;
    /** Fade-in band for effects close to the camera. */
    private static final double NEAR_FADE_START = 0.6;
    /**
     * Together with NEAR_FADE_START, alpha is 0 within 0.6 units of the camera and reaches 1 at
     * 1.4 units.
     */
    private static final double NEAR_FADE_SPAN = 0.8;

    private MoonPetalVortexRenderer() {}

    /**
     * Meant to be called every frame with the render's partial tick. It returns without queuing
     * anything when the start age is negative, when the age falls outside 0 to 17 ticks, or when
     * the followed entity is not a LivingEntity.
     */
    public static void queue(KarenbanaPetalStorm.StormEntity vortex, float partialTicks) {
        int start = vortex.getVortexAge();
        if (start < 0) {
            return;
        }
        // Fractional ticks since the vortex started; for example, field_70173_aa 20, start 12 and
        // partialTicks 0.5 give 8.5.
        float age = vortex.field_70173_aa + partialTicks - start;
        if (age < 0.0F || age > 17.0F) {
            return;
        }
        Entity followed = vortex.field_70170_p.func_73045_a(vortex.getVortexTarget());
        if (!(followed instanceof LivingEntity)) {
            return;
        }
        LivingEntity target = (LivingEntity) followed;
        Vector3d camera = MoonDeferredFx.camera();
        // The centre is raised by half of func_213302_cg from the interpolated position and taken
        // relative to the camera, so near() can treat its length as a view distance.
        Vector3d centre = MoonMercenaryRenderers.lerp(target, partialTicks)
                .func_72441_c(0.0, target.func_213302_cg() * 0.5, 0.0)
                .func_178788_d(camera);
        Vector3d forward = vortex.vortexHeading();
        // Perpendicular to the heading in the ground plane
        Vector3d right = new Vector3d(-forward.field_72449_c, 0.0, forward.field_72450_a);
        Vector3d up = new Vector3d(0.0, 1.0, 0.0);
        // Mixing the start age into the seed gives each new vortex from the same storm a different
        // noise pattern.
        int vortexSeed = vortex.getSeed() * 31 + start;
        // Scratch array shared by strand and petal. Slots 0 to 2 hold the local offset; for
        // petals, slot 3 is alpha, slots 4 and 5 are the tumble angles and slot 6 is the size.
        double[] sample = new double[7];

        // Puffs blooming outward between ticks 7 and 16
        if (age > 7.0F && age < 16.0F) {
            MoonDeferredFx.Batch puffs = new MoonDeferredFx.Batch(MoonDeferredFx.PUFF);
            // bloom runs from 0 to 1 across the window; age 11.5 gives 0.5.
            float bloom = (age - 7.0F) / 9.0F;
            for (int i = 0; i < 4; i++) {
                double spread = MoonMercenaryMath.noise(vortexSeed, i, 701);
                double scatter = MoonMercenaryMath.noise(vortexSeed, i, 703);
                // The four puffs fan across base headings of -1.35, -0.45, 0.45 and 1.35 radians,
                // shifted by spread * 0.4.
                double heading = (i - 1.5) * 0.9 + spread * 0.4;
                double reach = 1.05 + bloom * (0.5 + scatter * 0.4);
                Vector3d at = point(centre, forward, right, up,
                        reach, Math.cos(heading) * bloom * 0.55,
                        Math.sin(heading) * bloom * 0.4);
                // sin(π·bloom) fades each puff in and out, so the peak alpha is 0.42 at bloom 0.5,
                // before the near fade.
                float alpha = 0.42F * MathHelper.func_76126_a((float) Math.PI * bloom) * near(at);
                // Since i < 4, frame equals i, and it picks one quarter of the texture: UV origins
                // (0, 0), (0.5, 0), (0, 0.5) and (0.5, 0.5), each 0.5 wide.
                int frame = i & 3;
                puffs.billboard(at, 0.22 + bloom * 0.38, scatter * 6.0 + bloom, PUFF_RGB, alpha,
                        (frame & 1) * 0.5F, (frame >> 1) * 0.5F,
                        (frame & 1) * 0.5F + 0.5F, (frame >> 1) * 0.5F + 0.5F);
            }
            MoonDeferredFx.queue(puffs);
        }

        // coil scales every streak's alpha; at 0.01 or below the whole streak batch is skipped.
        float coil = MoonPetalVortexMath.strandAlpha(age);
        if (coil > 0.01F) {
            MoonDeferredFx.Batch streaks = new MoonDeferredFx.Batch(MoonDeferredFx.DOT);
            for (int i = 0; i < 3; i++) {
                double lead = MoonPetalVortexMath.strandProgress(i, age);
                lead = Math.min(1.4F, lead);
                Vector3d last = null;
                double lastWidth = 0.0;
                float lastAlpha = 0.0F;
                // Walks from the oldest sample (trace 14) to the lead (trace 0), so each ribbon
                // joins two consecutive samples. Samples at zero or negative progress are skipped,
                // which gives a young strand a shorter tail.
                for (int trace = STREAK_SAMPLES; trace >= 0; trace--) {
                    double u = lead - trace * STREAK_STEP;
                    if (u <= 0.0) {
                        continue;
                    }
                    MoonPetalVortexMath.strand(i, u, sample);
                    Vector3d at = point(centre, forward, right, up, sample[0], sample[1], sample[2]);
                    // fade is 0 at the tail and 1 at the lead, so width goes from 0.025 to 0.095;
                    // trace 7 gives fade 0.5 and width 0.06.
                    float fade = 1.0F - (float) trace / STREAK_SAMPLES;
                    double width = 0.025 + 0.070 * fade;
                    float alpha = 0.85F * coil * fade * near(at);
                    // The first kept sample only records its station; ribbons start from the
                    // second.
                    if (last != null) {
                        ribbon(streaks, last, at, lastWidth, width, lastAlpha, alpha);
                    }
                    last = at;
                    lastWidth = width;
                    lastAlpha = alpha;
                }
            }
            MoonDeferredFx.queue(streaks);
        }

        MoonDeferredFx.Batch petals = new MoonDeferredFx.Batch(MoonDeferredFx.PETAL);
        for (int i = 0; i < 96; i++) {
            // A false return skips a petal that is not shown at this age.
            if (!MoonPetalVortexMath.petal(vortexSeed, i, age, sample)) {
                continue;
            }
            Vector3d at = point(centre, forward, right, up, sample[0], sample[1], sample[2]);
            float alpha = (float) sample[3] * near(at);
            if (alpha <= 0.01F) {
                continue;
            }
            // This noise shifts the green channel to 180 + colour·30 over 255; a value of 0.5
            // gives 195.
            double colour = MoonMercenaryMath.noise(vortexSeed, i, 709);
            // Sakura pink with a little per-petal variation in green
            petal(petals, at, sample[6], sample[4], sample[5],
                    1.0F, (180 + (int) (colour * 30.0)) / 255.0F, 214 / 255.0F, alpha * 0.92F);
        }
        MoonDeferredFx.queue(petals);
    }

    /**
     * Returns centre + forward·advance + right·side + up·height, all relative to the camera.
     */
    private static Vector3d point(Vector3d centre, Vector3d forward, Vector3d right, Vector3d up,
                                  double advance, double side, double height) {
        return centre.func_178787_e(forward.func_186678_a(advance))
                .func_178787_e(right.func_186678_a(side))
                .func_178787_e(up.func_186678_a(height));
    }

    /**
     * The length of a camera-relative point is mapped linearly and clamped to 0..1; 1.0 unit gives
     * (1.0 − 0.6) / 0.8 = 0.5.
     */
    private static float near(Vector3d atViewSpace) {
        double distance = Math.sqrt(atViewSpace.func_189985_c());
        return (float) MathHelper.func_151237_a((distance - NEAR_FADE_START) / NEAR_FADE_SPAN, 0.0, 1.0);
    }

    /** A camera-facing ribbon carrying one light streak between two stations. */
    private static void ribbon(MoonDeferredFx.Batch batch, Vector3d a, Vector3d b,
                               double widthA, double widthB, float alphaA, float alphaB) {
        Vector3d along = b.func_178788_d(a);
        // In camera-relative space the segment's midpoint is also the direction from the camera,
        // so crossing it with the segment turns the ribbon to face the viewer.
        Vector3d toEye = a.func_178787_e(b).func_186678_a(0.5);
        Vector3d side = along.func_72431_c(toEye);
        // A zero-length segment, or one pointing straight at the camera, gives no usable side, so
        // the segment is dropped.
        if (side.func_189985_c() < 1.0e-10) {
            return;
        }
        side = side.func_72432_b();
        float r = 1.0F;
        float g = 156 / 255.0F;
        float bl = 200 / 255.0F;
        // Corners sit at ±width on each end, so the full ribbon width is twice the stored width.
        Vector3d a0 = a.func_178788_d(side.func_186678_a(widthA));
        Vector3d a1 = a.func_178787_e(side.func_186678_a(widthA));
        Vector3d b0 = b.func_178788_d(side.func_186678_a(widthB));
        Vector3d b1 = b.func_178787_e(side.func_186678_a(widthB));
        // All four vertices sample U 0.5, with V 0 along one edge and 1 along the other, so the
        // texture runs across the ribbon's width.
        batch.vertex(a0.field_72450_a, a0.field_72448_b, a0.field_72449_c, r, g, bl, alphaA, 0.5F, 0.0F);
        batch.vertex(a1.field_72450_a, a1.field_72448_b, a1.field_72449_c, r, g, bl, alphaA, 0.5F, 1.0F);
        batch.vertex(b1.field_72450_a, b1.field_72448_b, b1.field_72449_c, r, g, bl, alphaB, 0.5F, 1.0F);
        batch.vertex(b0.field_72450_a, b0.field_72448_b, b0.field_72449_c, r, g, bl, alphaB, 0.5F, 0.0F);
    }

    /**
     * One sakura petal: an oriented quad spun through the tumble angles.
     */
    private static void petal(MoonDeferredFx.Batch batch, Vector3d centre, double size,
                              double pitch, double roll, float r, float g, float b, float alpha) {
        // The first edge tilts with the roll swing
        Vector3d edge = new Vector3d(Math.cos(pitch), Math.sin(roll) * 0.6, Math.sin(pitch)).func_72432_b();
        // shown is perpendicular to both the edge and the vertical. A near-vertical edge makes the
        // cross product vanish, so the x axis is used instead.
        Vector3d shown = edge.func_72431_c(new Vector3d(0.0, 1.0, 0.0));
        if (shown.func_189985_c() < 1.0e-6) {
            shown = new Vector3d(1.0, 0.0, 0.0);
        }
        shown = shown.func_72432_b();
        // shown2 completes a frame around the edge, and minorAxis is shown turned by roll about
        // the edge.
        Vector3d shown2 = edge.func_72431_c(shown).func_72432_b();
        Vector3d majorAxis = edge;
        Vector3d minorAxis = shown.func_186678_a(Math.cos(roll)).func_178787_e(shown2.func_186678_a(Math.sin(roll)));
        Vector3d ma = majorAxis.func_186678_a(size);
        Vector3d mi = minorAxis.func_186678_a(size);
        // The corners are centre ± major ± minor, so each side of the quad is 2·size, and the UVs
        // span the whole texture.
        Vector3d c0 = centre.func_178788_d(ma).func_178788_d(mi);
        Vector3d c1 = centre.func_178787_e(ma).func_178788_d(mi);
        Vector3d c2 = centre.func_178787_e(ma).func_178787_e(mi);
        Vector3d c3 = centre.func_178788_d(ma).func_178787_e(mi);
        batch.vertex(c0.field_72450_a, c0.field_72448_b, c0.field_72449_c, r, g, b, alpha, 0.0F, 1.0F);
        batch.vertex(c1.field_72450_a, c1.field_72448_b, c1.field_72449_c, r, g, b, alpha, 1.0F, 1.0F);
        batch.vertex(c2.field_72450_a, c2.field_72448_b, c2.field_72449_c, r, g, b, alpha, 1.0F, 0.0F);
        batch.vertex(c3.field_72450_a, c3.field_72448_b, c3.field_72449_c, r, g, b, alpha, 0.0F, 0.0F);
    }
}
