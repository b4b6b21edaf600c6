/*
 * Draws a tailed-beast raid boss's roar as a cone of short, feathered wind streaks coming from its
 * mouth, and computes a box that encloses them. The active method gates both bounds and render on
 * the boss's roar visual plan and animation age. render builds a right/up/forward frame at the
 * mouth and walks a fixed table of 160 seeded Wisp curves. For each live wisp it calls prepare,
 * then calls point once per slice, and vertex emits two soft-edged quads for each slice.
 * Wisp.prepare writes the static CONTROL array that Wisp.point reads, so prepare must run first,
 * and the shared static scratch arrays assume only one render call at a time.
 */
package net.mcreator.iceeramen.client.render.tailedbeast;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.util.Random;

import net.mcreator.iceeramen.client.render.jutsu.RasenshurikenDissipation;
import net.mcreator.iceeramen.client.render.jutsu.RasenshurikenVertexWriter;
import net.mcreator.iceeramen.entity.renderer.UzumakiRasenshurikenRenderer;
import net.mcreator.iceeramen.systems.bosses.tailedbeast.TailedBeastRaidEntity;
import net.mcreator.iceeramen.systems.bosses.tailedbeast.TailedBeastRaidRoarVisualPlan;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.settings.ParticleStatus;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3d;

public final class TailedBeastRaidRoarRenderer {
    /**
     * 160 wisps × 8 slices × 2 sides × 4 vertices = 10240, the most one render call emits.
     */
    public static final int MAX_VERTICES = 10240;
    /**
     * 48 wisps × 6 slices × 2 sides × 4 vertices = 2304 in reduced mode.
     */
    public static final int REDUCED_VERTICES = 2304;
    /**
     * Built once from fixed seeds, so the layout is identical every frame and every run.
     */
    private static final Wisp[] WISPS = wisps();
    /**
     * Scratch cross-sections written by Wisp.point, with the position in [0..2] and the unit side
     * normal in [3..5]; render swaps A and B instead of allocating.
     */
    private static final double[] POINT_A = new double[6];
    private static final double[] POINT_B = new double[6];
    /**
     * Four control points of the current wisp, three doubles each, filled by Wisp.prepare;
     * CONTROL_POINT receives each one from plan.wispPoint before it is copied in.
     */
    private static final double[] CONTROL = new double[12];
    private static final double[] CONTROL_POINT = new double[3];

    private TailedBeastRaidRoarRenderer() {
    }

    /**
     * True only with a plan and strictly inside (startTick, endTick); at exactly either tick
     * nothing is drawn and bounds returns null.
     */
    public static boolean active(TailedBeastRaidEntity boss, float partialTicks) {
        TailedBeastRaidRoarVisualPlan plan = boss.roarVisualPlan(partialTicks);
        double age = boss.roarAnimationAge(partialTicks);
        return plan != null && age > plan.startTick && age < plan.endTick;
    }

    public static AxisAlignedBB bounds(TailedBeastRaidEntity boss, float partialTicks) {
        if (!active(boss, partialTicks))
            return null;
        TailedBeastRaidRoarVisualPlan plan = boss.roarVisualPlan(partialTicks);
        Vector3d mouth = boss.mouthSocket(partialTicks);
        Vector3d forward = forward(boss, partialTicks);
        // Mouth height above the boss's feet; the plan sizes the cone from it.
        double mouthOffset = mouth.field_72448_b - boss.func_226278_cu_();
        double visibleLength = plan.visibleLength(mouthOffset);
        Vector3d tip = mouth.func_178787_e(forward.func_186678_a(visibleLength));
        Vector3d side = forward.func_72431_c(new Vector3d(0, 1, 0)).func_72432_b();
        // side is the horizontal axis across the cone, and its absolute X and Z parts spread the
        // half-width onto world axes; e.g. radius 4, length 20 and visibleLength 10 give 2 ×
        // |side.x|.
        double sideX = Math.abs(side.field_72450_a) * plan.radius * visibleLength / plan.length;
        double sideZ = Math.abs(side.field_72449_c) * plan.radius * visibleLength / plan.length;
        // Centreline slope plus vertical radius over length, scaled to visibleLength; a negative
        // result is floored to the mouth height below.
        double topOffset = (plan.centerSlope() + plan.verticalRadius(mouthOffset) / plan.length) * visibleLength;

        // The bottom reaches down to groundClearance above the boss when that is lower than the
        // mouth, and the box is grown by 0.1 on every side.
        return new AxisAlignedBB(
                Math.min(mouth.field_72450_a, tip.field_72450_a - sideX),
                Math.min(mouth.field_72448_b, boss.func_226278_cu_() + plan.groundClearance),
                Math.min(mouth.field_72449_c, tip.field_72449_c - sideZ),
                Math.max(mouth.field_72450_a, tip.field_72450_a + sideX),
                mouth.field_72448_b + Math.max(0.0, topOffset),
                Math.max(mouth.field_72449_c, tip.field_72449_c + sideZ)).func_186662_g(0.1);
    }

    public static void render(TailedBeastRaidEntity boss, float partialTicks, MatrixStack poseStack,
            IRenderTypeBuffer bufferSource) {
        if (!active(boss, partialTicks))
            return;
        TailedBeastRaidRoarVisualPlan plan = boss.roarVisualPlan(partialTicks);
        double age = boss.roarAnimationAge(partialTicks);
        // Fades in over 5 ticks and out over 6: at startTick+2.5 the first term is 0.5, giving
        // smooth(0.5), while mid-roar both terms exceed 1 and clamp to full.
        float envelope = smooth(
                Math.min((age - plan.startTick) / 5.0, (plan.endTick - age) / 6.0));
        Vector3d mouth = boss.mouthSocket(partialTicks);
        Vector3d camera = Minecraft.func_71410_x().field_71460_t.func_215316_n().func_216785_c();
        // Reduced detail applies when the particle setting is not ALL or the mouth is over 64
        // blocks from the camera; the squared comparison skips a square root.
        boolean reduced = Minecraft.func_71410_x().field_71474_y.field_74362_aa != ParticleStatus.ALL
                || mouth.func_72436_e(camera) > 64.0 * 64.0;
        int wisps = reduced ? 48 : WISPS.length;
        int slices = reduced ? 6 : 8;
        Vector3d forward = forward(boss, partialTicks);
        Vector3d up = new Vector3d(0, 1, 0);
        Vector3d right = forward.func_72431_c(up).func_72432_b();
        double mouthOffset = mouth.field_72448_b - boss.func_226278_cu_();
        // Projecting the camera onto right, up and forward puts it in the same mouth-centred frame
        // as the curves, so Wisp.point can turn ribbons toward it.
        Vector3d cameraOffset = camera.func_178788_d(mouth);
        // Vertices are placed relative to the boss position, so the pose stack must already be
        // translated there.
        Vector3d origin = mouth.func_178788_d(boss.func_213303_ch());
        double localX = cameraOffset.func_72430_b(right);
        double localY = cameraOffset.func_72430_b(up);
        double localZ = cameraOffset.func_72430_b(forward);

        IVertexBuilder buffer = bufferSource.getBuffer(UzumakiRasenshurikenRenderer.windMaterial());
        Matrix4f pose = poseStack.func_227866_c_().func_227870_a_();
        for (int wispIndex = 0; wispIndex < wisps; wispIndex++) {
            // Reduced mode samples the table evenly rather than taking the first 48, so wispIndex
            // 1 maps to 3 and 47 maps to 156.
            Wisp wisp = WISPS[reduced ? wispIndex * WISPS.length / wisps : wispIndex];
            double local = age - plan.startTick - wisp.birth;
            if (local <= 0.0)
                continue;
            // Each wisp repeats every period ticks and stays hidden between life and period, a 1–5
            // tick gap before it reappears.
            local %= wisp.period;
            if (local >= wisp.life)
                continue;
            // Fades in over 1.4 ticks and out over the last 2.5 ticks of its life.
            float lifeEnvelope = smooth(local / 1.4) * smooth((wisp.life - local) / 2.5);
            float opacity = plan.opacity * wisp.opacity * envelope * lifeEnvelope;
            if (opacity <= 0.0F)
                continue;

            // The head runs from 0 to 1 along the curve over the wisp's life, with the tail trail
            // behind; e.g. local 5, life 10 and trail 0.3 span 0.2 to 0.5. Early on the tail
            // clamps at 0, so the streak grows out of the start.
            double progressEnd = local / wisp.life;
            double progressStart = Math.max(0.0, progressEnd - wisp.trail);
            double[] pointA = POINT_A;
            double[] pointB = POINT_B;
            // Must precede point, because point reads the CONTROL array this fills.
            wisp.prepare(plan, mouthOffset);
            wisp.point(progressStart, localX, localY, localZ, pointA);
            for (int slice = 0; slice < slices; slice++) {
                double startBlend = (double) slice / slices;
                double endBlend = (double) (slice + 1) / slices;
                double progressB = progressStart + (progressEnd - progressStart) * endBlend;
                wisp.point(progressB, localX, localY, localZ, pointB);
                // The sin taper makes the width zero at both ends of the streak, and the plan then
                // adjusts it for where the point lies.
                double widthA = plan.featherWidth(mouthOffset, pointA,
                        wisp.width * Math.sin(Math.PI * startBlend));
                double widthB = plan.featherWidth(mouthOffset, pointB,
                        wisp.width * Math.sin(Math.PI * endBlend));
                float alphaA = alpha(opacity, local, startBlend, wisp.seed);
                float alphaB = alpha(opacity, local, endBlend, wisp.seed);

                // Each side gives one quad: two centre vertices carry the alpha and two edge
                // vertices, offset along the side normal, have zero alpha, so the ribbon fades out
                // toward both edges.
                for (int side = -1; side <= 1; side += 2) {
                    vertex(buffer, pose, origin, forward, right, up, pointA, 0.0,
                            wisp.red, wisp.green, alphaA);
                    vertex(buffer, pose, origin, forward, right, up, pointB, 0.0,
                            wisp.red, wisp.green, alphaB);
                    vertex(buffer, pose, origin, forward, right, up, pointB, side * widthB,
                            wisp.red, wisp.green, 0.0F);
                    vertex(buffer, pose, origin, forward, right, up, pointA, side * widthA,
                            wisp.red, wisp.green, 0.0F);
                }

                // The swap makes this slice's end the next slice's start without evaluating the
                // curve again.
                double[] swap = pointA;
                pointA = pointB;
                pointB = swap;
            }
        }
    }

    /**
     * sin(pi*position) makes both ends of the streak transparent, and the dissipation factor's
     * first argument grows with age: 0.18 at birth and 0.28 at local 12.
     */
    private static float alpha(float opacity, double local, double position, int seed) {
        float distantEdge = RasenshurikenDissipation.fragmentOpacity(
                (float) (0.18 + 0.2 * local / 24.0), position, 0, seed);
        return opacity * (float) Math.sin(Math.PI * position) * distantEdge;
    }

    /**
     * Clamps to [0,1] before easing, so callers may pass ratios outside that range.
     */
    private static float smooth(double value) {
        return RasenshurikenDissipation.smooth((float) MathHelper.func_151237_a(value, 0.0, 1.0));
    }

    /**
     * Unit Z rotated about the vertical by the negated body yaw gives the direction the boss
     * faces.
     */
    private static Vector3d forward(TailedBeastRaidEntity boss, float partialTicks) {
        return new Vector3d(0, 0, 1)
                .func_178785_b((float) Math.toRadians(-boss.bodyYaw(partialTicks)))
                .func_72432_b();
    }

    private static void vertex(
            IVertexBuilder buffer,
            Matrix4f pose,
            Vector3d origin,
            Vector3d forward,
            Vector3d right,
            Vector3d up,
            double[] point,
            double side,
            float red,
            float green,
            float alpha) {
        // side is zero for centre vertices and ±width for edge vertices, scaling the unit side
        // normal.
        double localX = point[0] + point[3] * side;
        double localY = point[1] + point[4] * side;
        double localZ = point[2] + point[5] * side;
        // Maps the local right/up/forward coordinates onto world axes and adds the mouth origin.
        double worldX = origin.field_72450_a + right.field_72450_a * localX + up.field_72450_a * localY
                + forward.field_72450_a * localZ;
        double worldY = origin.field_72448_b + right.field_72448_b * localX + up.field_72448_b * localY
                + forward.field_72448_b * localZ;
        double worldZ = origin.field_72449_c + right.field_72449_c * localX + up.field_72449_c * localY
                + forward.field_72449_c * localZ;
        // Blue is fixed at 1, and alpha is clamped to [0,1] before it is written.
        RasenshurikenVertexWriter.position(buffer, pose, (float) worldX, (float) worldY, (float) worldZ)
                .func_227885_a_(red, green, 1.0F, MathHelper.func_76131_a(alpha, 0.0F, 1.0F)).func_181675_d();
    }

    private static Wisp[] wisps() {
        Wisp[] wisps = new Wisp[160];
        for (int index = 0; index < wisps.length; ++index)
            wisps[index] = new Wisp(7_447_021 + index * 104_729, index);
        return wisps;
    }

    /**
     * One streak's fixed random parameters, plus four control points in unit-range coordinates: x
     * and y across the cone within radius 0.97, and z along it within [0.05, 0.97], all passed to
     * plan.wispPoint.
     */
    private static final class Wisp {
        final int seed;
        final double birth;
        final double life;
        final double period;
        final double trail;
        final double width;
        final float opacity;
        final float red;
        final float green;
        final double[] x = new double[4];
        final double[] y = new double[4];
        final double[] z = new double[4];

        Wisp(int seed, int index) {
            this.seed = seed;
            Random random = new Random(seed);
            // Wisp 0 is born at the roar's start so a streak shows at once; the others wait up to
            // 5 ticks.
            birth = index == 0 ? 0.0 : random.nextDouble() * 5.0;
            life = 10.0 + random.nextDouble() * 12.0;
            period = life + 1.0 + random.nextDouble() * 4.0;
            trail = 0.18 + random.nextDouble() * 0.24;
            width = 0.16 + random.nextDouble() * 0.45;
            opacity = 0.40F + random.nextFloat() * 0.25F;
            // About a quarter of the wisps get a cooler tint, and blue stays full in either case.
            boolean silver = random.nextFloat() < 0.25F;
            red = silver ? 0.76F : 0.95F;
            green = silver ? 0.91F : 0.98F;
            // Every fourth wisp, 40 of the 160, is a jet.
            boolean jet = index % 4 == 0;
            double laneDraw = random.nextDouble();
            // Three source-height lanes: 40% low (-0.97 to -0.65), 30% middle (-0.55 to 0.55) and
            // 30% high (0.45 to 0.95).
            double sourceY = laneDraw < 0.40
                    ? -0.65 - random.nextDouble() * 0.32
                    : laneDraw < 0.70
                            ? -0.55 + random.nextDouble() * 1.10
                            : 0.45 + random.nextDouble() * 0.50;
            // sqrt(1-y²) keeps the source inside the unit disc; e.g. y = -0.8 allows |x| up to
            // 0.576.
            double sourceX = (random.nextDouble() * 2.0 - 1.0)
                    * Math.sqrt(1.0 - sourceY * sourceY) * 0.96;
            // Depth bands along the cone: 25% near (0.12–0.52), 30% middle (0.30–0.78) and 45% far
            // (0.70–0.97).
            double horizonDraw = random.nextDouble();
            double horizonZ = horizonDraw < 0.25
                    ? 0.12 + random.nextDouble() * 0.40
                    : horizonDraw < 0.55 ? 0.30 + random.nextDouble() * 0.48
                            : 0.70 + random.nextDouble() * 0.27;

            // The order and number of random draws fix every later value. For jets, control 0 is
            // skipped without a draw, so it stays at (0, 0, 0).
            for (int control = 0; control < 4; ++control) {
                if (jet && control == 0)
                    continue;
                x[control] = sourceX + (random.nextDouble() - 0.5) * 0.80;
                y[control] = sourceY + (random.nextDouble() - 0.5) * 0.50;
                double radius = Math.hypot(x[control], y[control]);
                // A jittered point that left radius 0.97 is scaled back onto it, keeping its
                // direction.
                if (radius > 0.97) {
                    x[control] *= 0.97 / radius;
                    y[control] *= 0.97 / radius;
                }
                // Jets start near the front (z 0.07–0.27 at control 1) and extend to 0.40–0.97.
                // Other wisps jitter ±0.17 around their depth band, clamped to [0.05, 0.97].
                z[control] = jet
                        ? control == 1
                                ? 0.07 + random.nextDouble() * 0.20
                                : 0.40 + random.nextDouble() * 0.57
                        : MathHelper.func_151237_a(
                                horizonZ + (random.nextDouble() - 0.5) * 0.34,
                                0.05,
                                0.97);
            }
        }

        /**
         * Maps each control point through the plan for the current mouth height and packs it into
         * CONTROL at offsets 0, 3, 6 and 9; z is passed first.
         */
        void prepare(TailedBeastRaidRoarVisualPlan plan, double mouthOffset) {
            for (int control = 0; control < 4; ++control) {
                plan.wispPoint(mouthOffset, z[control], x[control], y[control],
                        TailedBeastRaidRoarRenderer.CONTROL_POINT);
                System.arraycopy(TailedBeastRaidRoarRenderer.CONTROL_POINT, 0,
                        TailedBeastRaidRoarRenderer.CONTROL, control * 3, 3);
            }
        }

        // Evaluates the cubic Bezier through CONTROL at t into out[0..2] and a camera-facing side normal into out[3..5].
        void point(double t, double cameraX, double cameraY, double cameraZ, double[] out) {
            // Bernstein weights: at t = 0 the point is control 0, and at t = 1 it is control 3.
            double around = 1.0 - t;
            double p0 = around * around * around;
            double p1 = 3.0 * around * around * t;
            double p2 = 3.0 * around * t * t;
            double p3 = t * t * t;
            out[0] = p0 * CONTROL[0] + p1 * CONTROL[3] + p2 * CONTROL[6] + p3 * CONTROL[9];
            out[1] = p0 * CONTROL[1] + p1 * CONTROL[4] + p2 * CONTROL[7] + p3 * CONTROL[10];
            out[2] = p0 * CONTROL[2] + p1 * CONTROL[5] + p2 * CONTROL[8] + p3 * CONTROL[11];

            // Derivative weights give the tangent; e.g. at t = 0 it is 3 × (control 1 − control
            // 0).
            double d0 = -3.0 * around * around;
            double d1 = 3.0 * around * around - 6.0 * around * t;
            double d2 = 6.0 * around * t - 3.0 * t * t;
            double d3 = 3.0 * t * t;
            double deltaX = d0 * CONTROL[0] + d1 * CONTROL[3] + d2 * CONTROL[6] + d3 * CONTROL[9];
            double deltaY = d0 * CONTROL[1] + d1 * CONTROL[4] + d2 * CONTROL[7] + d3 * CONTROL[10];
            double deltaZ = d0 * CONTROL[2] + d1 * CONTROL[5] + d2 * CONTROL[8] + d3 * CONTROL[11];
            double viewX = cameraX - out[0];
            double viewY = cameraY - out[1];
            double viewZ = cameraZ - out[2];
            // The tangent crossed with the direction to the camera is perpendicular to both, so a
            // ribbon widened along it faces the viewer.
            double side0 = deltaY * viewZ - deltaZ * viewY;
            double side1 = deltaZ * viewX - deltaX * viewZ;
            double side2 = deltaX * viewY - deltaY * viewX;
            double length = Math.sqrt(side0 * side0 + side1 * side1 + side2 * side2);

            // If the tangent points at the camera the cross product vanishes, so an XY-plane
            // perpendicular is used; if the tangent is along Z or zero, the X axis is used
            // instead.
            if (length < 1.0E-5) {
                side0 = -deltaY;
                side1 = deltaX;
                side2 = 0.0;
                length = Math.sqrt(side0 * side0 + side1 * side1);
            }
            if (length < 1.0E-5) {
                side0 = 1.0;
                side1 = 0.0;
                side2 = 0.0;
                length = 1.0;
            }
            out[3] = side0 / length;
            out[4] = side1 / length;
            out[5] = side2 / length;
        }
    }
}
