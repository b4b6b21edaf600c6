package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;
import net.mcreator.iceeramen.systems.jutsu.UzumakiJutsuEntities;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class UzumakiJutsuEntityRenderer {

    @OnlyIn(Dist.CLIENT)
    public static class RasenganRenderer extends EntityRenderer<UzumakiJutsuEntities.RasenganEntity> {
        private static final RenderType ORB_RENDER = RasenganRenderTypes.translucentNoDepth(
                "iceeramen_rasengan_shell", ORB_TEXTURE);
        private static final RenderType CORE_RENDER = RasenganRenderTypes.additive(
                "iceeramen_rasengan_core", CORE_TEXTURE, true);
        private static final RenderType HALO_RENDER = RasenganRenderTypes.additive(
                "iceeramen_rasengan_core_halo", HALO_TEXTURE, true);
        private static final RenderType THREAD_RENDER = RasenganRenderTypes.additive(
                "iceeramen_rasengan_thread", THREAD_TEXTURE, true);

        // Builds a ribbon along the sampled path; each side offset lies on the sphere surface, perpendicular to the path.
        private static void drawSampledRibbon(MatrixStack stack, IVertexBuilder v, Vector3d orbCenter, Vector3d[] path,
                Vector3d[] normals, float[] widths, int[] alphas, int red, int green, int blue, Vector3d fallbackNormal,
                float age) {
            // path, normals, widths and alphas must all be at least path.length long. An empty or
            // single-point path draws nothing, because the second loop starts at 1.
            int last = path.length - 1;
            for (int i = 0; i <= last; i++) {
                // The end points reuse themselves as a neighbour, so the first and last tangents
                // are one-sided differences.
                Vector3d previous = path[Math.max(0, i - 1)];
                Vector3d next = path[Math.min(last, i + 1)];
                // Coincident neighbours give a zero tangent, so it falls back to world up instead
                // of producing NaN offsets.
                Vector3d tangent = safeNormalize(next.func_178788_d(previous),
                        new Vector3d(0.0, 1.0, 0.0));
                Vector3d radial = safeNormalize(path[i].func_178788_d(orbCenter),
                        fallbackNormal);
                // A path point that is parallel to the radial direction, or sits at the orb
                // centre, falls back to fallbackNormal for the side offset.
                Vector3d side = safeNormalize(tangent.func_72431_c(radial), fallbackNormal);
                // normals is overwritten here as scratch output: it holds the half-width side
                // offset for each sample, not a unit normal.
                normals[i] = side.func_186678_a(widths[i]);
            }
            MatrixStack.Entry matrix = stack.func_227866_c_();
            Matrix4f pose = matrix.func_227870_a_();
            Matrix3f normal = matrix.func_227872_b_();
            for (int i = 1; i <= last; i++) {
                // Each quad takes the mean alpha of its two end samples. For example, 200 and 100
                // give 150.
                int alpha = clampAlpha(((float) alphas[i - 1] + (float) alphas[i]) * 0.5f);
                // Segments whose points are closer than about 0.0003 blocks are skipped, as are
                // fully transparent ones, so no degenerate quads are emitted.
                if (alpha <= 0 || path[i - 1].func_72436_e(path[i]) < 1.0E-7)
                    continue;
                // V follows the fraction along the path plus a scroll of 0.022 per age unit. The
                // minus side is offset by a whole 1.0 in V.
                float leftV = (float) (i - 1) / (float) last + age * 0.022f;
                float rightV = (float) i / (float) last + age * 0.022f;
                put(v, pose, normal, path[i - 1].func_178788_d(normals[i - 1]), 0.0f,
                        1.0f + leftV, red, green, blue, alpha);
                put(v, pose, normal, path[i].func_178788_d(normals[i]), 1.0f, 1.0f + rightV,
                        red, green, blue, alpha);
                put(v, pose, normal, path[i].func_178787_e(normals[i]), 1.0f, rightV, red,
                        green, blue, alpha);
                put(v, pose, normal, path[i - 1].func_178787_e(normals[i - 1]), 0.0f, leftV,
                        red, green, blue, alpha);
            }
        }

        private void drawSurfaceEnergyArcs(MatrixStack stack, IVertexBuilder v, int seed, float age, float radius,
                int quality, float presence) {
            if (presence <= 0.025f || radius <= 0.035f)
                return;
            // Quality 0 is the richest setting: 24 arcs, against 16 at quality 1 and 9 otherwise.
            int strands = quality == 0 ? 24 : quality == 1 ? 16 : 9;
            for (int arc = 0; arc < strands; ++arc) {
                float rootSeed = (float) seed * 0.023f + (float) arc * 4.79f;
                Vector3d normal = localSphericalDirection(rootSeed + age * 0.028f,
                        arc + 301);
                // Each arc gets its own plane around a direction that drifts with age. The X
                // fallback covers a direction parallel to world up.
                Vector3d axisA = safeNormalize(normal.func_72431_c(new Vector3d(0.0, 1.0, 0.0)),
                        new Vector3d(1.0, 0.0, 0.0));
                Vector3d axisB = safeNormalize(normal.func_72431_c(axisA),
                        new Vector3d(0.0, 1.0, 0.0));
                // Arc start angles advance at different rates per arc, so the strands never sweep
                // in lockstep.
                float start = rootSeed + age * (0.42f + 0.34f * hash01(rootSeed + 2.0f));
                float sweep = 0.5f + 1.85f * hash01(rootSeed + 3.0f);
                float orbitRadius = radius * (0.78f + 0.18f * hash01(rootSeed + 11.0f));
                // The four control points sit on the same orbit circle at 0, 34%, 72% and 100% of
                // the sweep. The lift along the normal peaks at the first inner point (0.28 of the
                // radius), which bows the curve outward.
                Vector3d p0 = axisA.func_186678_a(MathHelper.func_76134_b(start) * orbitRadius)
                        .func_178787_e(axisB.func_186678_a(MathHelper.func_76126_a(start) * orbitRadius))
                        .func_178787_e(normal.func_186678_a(radius * 0.18f));
                Vector3d p3 = axisA.func_186678_a(MathHelper.func_76134_b(start + sweep) * orbitRadius)
                        .func_178787_e(axisB.func_186678_a(MathHelper.func_76126_a(start + sweep) * orbitRadius))
                        .func_178787_e(normal.func_186678_a(radius * 0.15f));
                Vector3d p1 = axisA.func_186678_a(MathHelper.func_76134_b(start + sweep * 0.34f) * orbitRadius)
                        .func_178787_e(axisB.func_186678_a(MathHelper.func_76126_a(start + sweep * 0.34f) * orbitRadius))
                        .func_178787_e(normal.func_186678_a(radius * 0.28f));
                Vector3d p2 = axisA.func_186678_a(MathHelper.func_76134_b(start + sweep * 0.72f) * orbitRadius)
                        .func_178787_e(axisB.func_186678_a(MathHelper.func_76126_a(start + sweep * 0.72f) * orbitRadius))
                        .func_178787_e(normal.func_186678_a(radius * 0.24f));
                // The width floor of 0.003 keeps arcs visible on a very small orb.
                float width = Math.max(
                        radius * (0.008f + 0.006f * hash01(rootSeed + 21.0f)), 0.003f);
                int alpha = clampAlpha(
                        (70.0f + 78.0f * hash01(rootSeed + 90.0f)) * presence);
                // Strands are clipped at 1.08 times the orb radius.
                drawClippedBezierStrand(stack, v, Vector3d.field_186680_a, p0, p1, p2, p3,
                        radius * 1.08f, quality == 0 ? 8 : 6, width, width * 0.32f, 130, 236, 255, alpha, normal,
                        rootSeed, age);
            }
        }

        private static void drawRasenganOrbitRing(MatrixStack stack, IVertexBuilder v, float radius, float width,
                float tilt, float spin, int red, int green, int blue, int alpha) {
            // All three early returns come before the push, so the push and pop always stay
            // paired.
            if (alpha <= 0 || radius <= 0.01f || width <= 0.001f)
                return;
            stack.func_227860_a_();
            stack.func_227863_a_(Vector3f.field_229179_b_.func_229187_a_(tilt));
            stack.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(spin));
            stack.func_227863_a_(Vector3f.field_229183_f_.func_229187_a_(tilt * 0.42f));
            int segments = 42;
            // The inner edge is clamped to 0.01 so the band never inverts when width is as large
            // as radius.
            float inner = Math.max(0.01f, radius - width);
            float outer = radius + width;
            for (int segment = 0; segment < segments; ++segment) {
                // With 42 segments each step is about 0.1496 rad, or roughly 8.57 degrees.
                float a0 = 6.2831855f * (float) segment / (float) segments;
                float a1 = 6.2831855f * (float) (segment + 1) / (float) segments;
                Vector3d p0 = new Vector3d(MathHelper.func_76134_b(a0) * inner, 0.0, MathHelper.func_76126_a(a0) * inner);
                Vector3d p1 = new Vector3d(MathHelper.func_76134_b(a1) * inner, 0.0, MathHelper.func_76126_a(a1) * inner);
                Vector3d p2 = new Vector3d(MathHelper.func_76134_b(a1) * outer, 0.0, MathHelper.func_76126_a(a1) * outer);
                Vector3d p3 = new Vector3d(MathHelper.func_76134_b(a0) * outer, 0.0, MathHelper.func_76126_a(a0) * outer);
                addLocalQuad(stack, v, p0, p1, p2, p3, red, green, blue, alpha);
            }
            stack.func_227865_b_();
        }

        private void renderOrbBody(UzumakiJutsuEntities.RasenganEntity entity, MatrixStack stack,
                IRenderTypeBuffer buffers, Vector3d center, Vector3d forward, Vector3d right, Vector3d up, float age,
                float radius, float progress, float charge, int quality, float presence) {
            // Before the orb has grown it is drawn as a small flickering spark. burst ranges from
            // 0.82 to 1.18, so the disc radius ranges from about 0.034 to 0.050.
            if (progress <= 0.025f || radius <= 0.035f) {
                IVertexBuilder dense = buffers.getBuffer(CORE_RENDER);
                float burst = 1.0f + 0.18f * MathHelper.func_76126_a(age * 2.7f);
                this.drawCameraDisc(stack, dense, center, 0.042f * burst, 16, 250, 255, 255,
                        clampAlpha(238.0f * presence), 0.0f);
                drawCameraQuad(stack, buffers.getBuffer(HALO_RENDER), center,
                        0.082f * burst, 0.082f * burst, age * 95.0f, 126, 222, 255,
                        clampAlpha(105.0f * presence));
                return;
            }
            int segments = quality == 0 ? 72 : quality == 1 ? 52 : 36;
            int rings = quality == 0 ? 9 : quality == 1 ? 7 : 5;
            // Lens opacity follows the eased growth progress, scaled by presence.
            float alpha = presence * easeOut(progress);
            float pulse = 1.0f + 0.012f * MathHelper.func_76126_a(age * 1.45f);
            IVertexBuilder lens = buffers.getBuffer(ORB_RENDER);
            // The lens pulse is only ±1.2% of the radius, so the outline barely breathes.
            this.renderOrbLens(stack, lens, center, radius * pulse, segments, rings, alpha, charge, age);
            IVertexBuilder additive = buffers.getBuffer(CORE_RENDER);
            // The two additive discs counter-rotate their UVs (+0.12 and −0.1 per age unit) to
            // suggest swirling.
            this.drawCameraDisc(stack, additive, center, radius * 0.86f, segments, 80, 225, 255,
                    clampAlpha(34.0f * presence * progress), age * 0.12f);
            this.drawCameraDisc(stack, additive, center, radius * 0.58f, segments, 155, 245, 255,
                    clampAlpha(28.0f * presence * progress), -age * 0.1f);
        }

        private void renderLensCore(MatrixStack stack, IRenderTypeBuffer buffers, Vector3d center, float age,
                float radius, float progress, float presence) {
            // The core fades in over progress 0.36 to 1.0. For example, progress 0.68 gives a
            // factor of 0.5.
            float corePresence = MathHelper.func_76131_a((progress - 0.36f) / 0.64f, 0.0f, 1.0f) * presence;
            if (corePresence <= 0.02f)
                return;
            IVertexBuilder core = buffers.getBuffer(CORE_RENDER);
            float pulse = 1.0f + 0.08f * MathHelper.func_76126_a(age * 2.8f);
            // The core radius is held between 0.05 and 0.112 whatever the orb size. For example,
            // radius 0.3 gives 0.084 before the ±8% pulse.
            float coreRadius = MathHelper.func_76131_a(radius * 0.28f, 0.05f, 0.112f) * pulse;
            this.drawCameraDisc(stack, core, center, coreRadius * 1.34f, 24, 145, 232, 255,
                    clampAlpha(112.0f * corePresence), -age * 0.16f);
            this.drawCameraDisc(stack, core, center, coreRadius, 24, 250, 255, 255,
                    clampAlpha(232.0f * corePresence), age * 0.2f);
            this.drawCameraDisc(stack, core, center, coreRadius * 0.52f, 18, 255, 255, 255,
                    clampAlpha(255.0f * corePresence), -age * 0.28f);
            drawCameraQuad(stack, buffers.getBuffer(HALO_RENDER), center,
                    coreRadius * 1.72f, coreRadius * 1.72f, age * 105.0f, 112, 216, 255,
                    clampAlpha(64.0f * corePresence));
        }

        private void renderOrbLens(MatrixStack stack, IVertexBuilder v, Vector3d center, float radius, int segments,
                int rings, float alpha, float charge, float age) {
            if (alpha <= 0.01f || radius <= 0.01f)
                return;
            stack.func_227860_a_();
            stack.func_227861_a_(center.field_72450_a, center.field_72448_b, center.field_72449_c);
            // Rotating by the camera orientation makes the flat annuli face the viewer, so the
            // lens always reads as a round disc.
            stack.func_227863_a_(Minecraft.func_71410_x().func_175598_ae().func_229098_b_());
            MatrixStack.Entry matrix = stack.func_227866_c_();
            Matrix4f pose = matrix.func_227870_a_();
            Matrix3f normal = matrix.func_227872_b_();
            // Minimum segment and ring counts stop low quality from turning the lens into a
            // visible polygon.
            int seg = Math.max(24, segments);
            int ringCount = Math.max(4, rings);
            for (int ring = 0; ring < ringCount; ++ring) {
                float inner = (float) ring / (float) ringCount;
                float outer = (float) (ring + 1) / (float) ringCount;
                float mid = (inner + outer) * 0.5f;
                // rim rises from 0 at 56% of the radius to 1 at the edge. It shifts the colour
                // from (74,228,255) toward (24,150,255) and raises alpha toward the outside.
                float rim = smoothStep(0.56f, 1.0f, mid);
                float shell = smoothStep(0.82f, 1.0f, mid);
                // coreInfluence peaks at 0.4 for the mid-radius ring and falls to 0 at the centre
                // and at the rim.
                float coreInfluence = (1.0f - Math.abs(mid - 0.5f) * 2.0f) * 0.4f;
                int red = Math.round(74.0f + -50.0f * rim);
                int green = Math.round(228.0f + -78.0f * rim);
                int blue = 255;
                int ringAlpha = clampAlpha(
                        (16.0f + coreInfluence * 36.0f + rim * 66.0f + shell * (48.0f + charge * 18.0f)) * alpha);
                this.renderCameraAnnulus(v, pose, normal, inner * radius, outer * radius, seg, red, green, blue,
                        ringAlpha, age * 0.025f + (float) ring * 0.071f);
            }
            // The outline band reaches 4.5% past the lens radius so that it overlaps the outermost
            // ring.
            this.renderCameraAnnulus(v, pose, normal, radius * 0.86f, radius * 1.045f, seg, 24, 120, 255,
                    clampAlpha((102.0f + charge * 22.0f) * alpha), age * 0.04f);
            stack.func_227865_b_();
        }

        private void drawCameraDisc(MatrixStack stack, IVertexBuilder v, Vector3d center, float radius, int segments,
                int red, int green, int blue, int alpha, float uvScroll) {
            if (alpha <= 0 || radius <= 0.001f)
                return;
            stack.func_227860_a_();
            stack.func_227861_a_(center.field_72450_a, center.field_72448_b, center.field_72449_c);
            stack.func_227863_a_(Minecraft.func_71410_x().func_175598_ae().func_229098_b_());
            MatrixStack.Entry matrix = stack.func_227866_c_();
            Matrix4f pose = matrix.func_227870_a_();
            Matrix3f normal = matrix.func_227872_b_();
            // With an inner radius of 0 each quad collapses to a triangle, since its first two
            // vertices coincide at the centre.
            int seg = Math.max(12, segments);
            this.renderCameraAnnulus(v, pose, normal, 0.0f, radius, seg, red, green, blue, alpha, uvScroll);
            stack.func_227865_b_();
        }

        private void renderCameraAnnulus(IVertexBuilder v, Matrix4f pose, Matrix3f normal, float inner, float outer,
                int segments, int red, int green, int blue, int alpha, float uvScroll) {
            if (alpha <= 0 || outer <= 0.001f)
                return;
            for (int segment = 0; segment < segments; ++segment) {
                // The inner and outer vertices at one angle share the same UV, so the texture
                // changes only with angle, never with distance from the centre. uvScroll shifts U
                // only.
                float a0 = (float) segment * 6.2831855f / (float) segments;
                float a1 = (float) (segment + 1) * 6.2831855f / (float) segments;
                float c0 = MathHelper.func_76134_b(a0);
                float s0 = MathHelper.func_76126_a(a0);
                float c1 = MathHelper.func_76134_b(a1);
                float s1 = MathHelper.func_76126_a(a1);
                vertex(v, pose, normal, c0 * inner, s0 * inner, 0.0f,
                        0.5f + c0 * 0.5f + uvScroll, 0.5f + s0 * 0.5f, red, green, blue, alpha);
                vertex(v, pose, normal, c1 * inner, s1 * inner, 0.0f,
                        0.5f + c1 * 0.5f + uvScroll, 0.5f + s1 * 0.5f, red, green, blue, alpha);
                vertex(v, pose, normal, c1 * outer, s1 * outer, 0.0f,
                        0.5f + c1 * 0.5f + uvScroll, 0.5f + s1 * 0.5f, red, green, blue, alpha);
                vertex(v, pose, normal, c0 * outer, s0 * outer, 0.0f,
                        0.5f + c0 * 0.5f + uvScroll, 0.5f + s0 * 0.5f, red, green, blue, alpha);
            }
        }

        private void renderFormationStrands(UzumakiJutsuEntities.RasenganEntity entity, MatrixStack stack,
                IRenderTypeBuffer buffers, Vector3d center, Vector3d forward, Vector3d right, Vector3d up, float age,
                float emptiness, float radius, int quality, float presence) {
            if (emptiness >= 0.995f || presence <= 0.025f)
                return;
            IVertexBuilder v = buffers.getBuffer(THREAD_RENDER);
            int strands = quality == 0 ? 10 : quality == 1 ? 7 : 4;
            // Strands fade out as emptiness approaches 1 through tension. Beyond 0.995 they are
            // skipped entirely.
            float tension = 1.0f - emptiness;
            float progress = easeOut(emptiness);
            // entryPhase is 1 at emptiness 0 and reaches 0 by 0.48. closing stays 0 until 0.72 and
            // reaches 1 at 1.0.
            float entryPhase = MathHelper.func_76131_a((0.48f - emptiness) / 0.48f, 0.0f, 1.0f);
            float closing = MathHelper.func_76131_a((emptiness - 0.72f) / 0.28f, 0.0f, 1.0f);
            for (int strand = 0; strand < strands; ++strand) {
                float phase = (float) entity.getVisualSeed() * 0.021f + (float) strand * 5.73f;
                float start = (float) strand / (float) Math.max(1, strands);
                // Alternate strands wind in opposite directions, and the reverse ones turn at 72%
                // of the rate.
                float side = strand % 2 == 0 ? 1.0f : -0.72f;
                float angle0 = phase + start * 6.2831855f + age * (0.34f + emptiness * 0.92f) * side;
                Vector3d previous = null;
                int samples = quality == 0 ? 10 : 8;
                for (int step = 0; step <= samples; ++step) {
                    float t = (float) step / (float) samples;
                    float inward = 1.0f - t;
                    float angle = angle0 + side * t * (3.7f + tension * 1.75f + closing * 1.2f);
                    // Each strand spirals inward. At t=1 the spread is always 0.24 times the
                    // radius, whatever the phase.
                    float spread = radius
                            * (0.24f + inward * (2.2f + entryPhase * 0.7f - progress * 0.62f));
                    float bow = MathHelper.func_76126_a(phase * 0.9f + t * 5.0f + age * 0.23f) * radius
                            * (0.22f + entryPhase * 0.24f) * inward;
                    float depth = MathHelper.func_76126_a(phase + t * 4.4f + age * 0.18f) * radius * 0.11f
                            * inward;
                    Vector3d pos = center
                            .func_178787_e(right.func_186678_a(MathHelper.func_76134_b(angle) * spread))
                            .func_178787_e(up.func_186678_a(MathHelper.func_76126_a(angle) * spread + bow))
                            .func_178787_e(forward
                                    .func_186678_a(depth - (0.1 + inward * (0.18 + entryPhase * 0.18))));
                    // A ribbon needs two points, so the first sample only seeds previous.
                    if (previous != null) {
                        float thickness = MathHelper.func_76131_a(1.0f - t * 0.82f, 0.0f, 1.0f);
                        float width = radius * (0.014f + 0.024f * inward) * (0.7f + entryPhase * 0.24f);
                        int alpha = clampAlpha(
                                (34.0f + 22.0f * entryPhase) * thickness * tension * presence);
                        this.drawRibbon(stack, v, previous, pos, width, 38, 165, 255, alpha, forward,
                                t * 0.35f + age * 0.025f);
                        // A thin bright ribbon is laid over the main one at 28% of its width and
                        // 46% of its alpha.
                        this.drawRibbon(stack, v, previous, pos, width * 0.28f, 202, 246, 255,
                                clampAlpha((float) alpha * 0.46f), forward, t * 0.55f);
                    }
                    previous = pos;
                }
            }
        }

        private void renderWindmillAura(UzumakiJutsuEntities.RasenganEntity entity, MatrixStack stack,
                IRenderTypeBuffer buffers, Vector3d center, Vector3d forward, Vector3d right, Vector3d up, float age,
                float radius, float progress, int quality, float presence) {
            IVertexBuilder v = buffers.getBuffer(THREAD_RENDER);
            // gather is 1 for progress at or below 0.56 and falls to 0 at 0.98.
            float gather = MathHelper.func_76131_a((0.98f - progress) / 0.42f, 0.0f, 1.0f);
            int arms = quality == 2 ? 3 : 5;
            if (gather > 0.025f) {
                for (int arm = 0; arm < arms; ++arm) {
                    // Alternate arms counter-rotate, and the reverse ones turn at 85% of the rate.
                    float direction = arm % 2 == 0 ? 1.0f : -0.85f;
                    float phase = (float) entity.getVisualSeed() * 0.017f + (float) arm * 1.73f;
                    float base = phase + (float) arm * 6.2831855f / (float) arms
                            + age * (0.54f + 0.12f * direction);
                    Vector3d previous = null;
                    int samples = quality == 0 ? 7 : 5;
                    for (int step = 0; step <= samples; ++step) {
                        float t = (float) step / (float) samples;
                        float angle = base + direction * t * (1.45f + gather * 0.9f);
                        // Arms pull in from 1.75 to 0.93 times the orb radius, wobbling by ±0.09
                        // of the radius.
                        float distance = radius
                                * (1.75f - t * 0.82f + 0.09f * MathHelper.func_76126_a(phase + age * 0.31f + t * 3.4f));
                        Vector3d pos = center
                                .func_178787_e(right.func_186678_a(MathHelper.func_76134_b(angle) * distance))
                                .func_178787_e(up.func_186678_a(MathHelper.func_76126_a(angle) * distance))
                                .func_178788_d(forward.func_186678_a((0.28f - t * 0.22f) * gather));
                        if (previous != null) {
                            float width = radius * (0.018f + 0.018f * (1.0f - t));
                            this.drawRibbon(stack, v, previous, pos, width, 70, 205, 255,
                                    clampAlpha((115.0f - t * 36.0f) * gather * presence),
                                    forward, t);
                        }
                        previous = pos;
                    }
                }
            }
            // The ready ring fades in over progress 0.72 to 1.0, scaled by presence.
            float ready = MathHelper.func_76131_a((progress - 0.72f) / 0.28f, 0.0f, 1.0f) * presence;
            if (ready > 0.025f) {
                // The ring radius is absolute rather than scaled by the orb radius. It breathes
                // between about 0.298 and 0.313.
                float ringRadius = 0.31f * (0.96f + 0.025f * MathHelper.func_76126_a(age * 1.4f));
                this.drawRing(stack, v, center, right, up, ringRadius * 1.08f, 0.009f, 145, 232, 255,
                        clampAlpha(58.0f * ready));
                this.renderSurfaceSeep(entity, stack, v, center, forward, right, up, age, ringRadius, quality, ready);
            }
        }
    }
}
