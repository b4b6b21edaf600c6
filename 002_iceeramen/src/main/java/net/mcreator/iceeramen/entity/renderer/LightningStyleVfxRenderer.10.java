package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.mcreator.iceeramen.entity.LightningStyleVfxEntity;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * This class is client-only and must not be loaded on a dedicated server.
 */
@OnlyIn(Dist.CLIENT)
public class LightningStyleVfxRenderer {
    // Textures are referenced by qualified name so the initializers do not forward-reference them.
    private static final RenderType PANTHER_SMOKE_RENDER_1 = makeDustRenderType("iceeramen_static_force_panther_smoke_1",
            LightningStyleVfxRenderer.PANTHER_SMOKE_1);
    private static final RenderType PANTHER_SMOKE_RENDER_2 = makeDustRenderType("iceeramen_static_force_panther_smoke_2",
            LightningStyleVfxRenderer.PANTHER_SMOKE_2);
    private static final RenderType PANTHER_SMOKE_RENDER_3 = makeDustRenderType("iceeramen_static_force_panther_smoke_3",
            LightningStyleVfxRenderer.PANTHER_SMOKE_3);
    private static final RenderType PANTHER_ENERGY_RENDER = makeEnergyRenderType("iceeramen_static_force_panther_energy",
            LightningStyleVfxRenderer.CLEAN_LIGHT_TEXTURE);

    private static void renderStaticForceDustWall(LightningStyleVfxEntity.CustomEntity entity, MatrixStack stack,
                                                  IRenderTypeBuffer buffer, Vector3d forward, float age,
                                                  float radius, float baseAlpha) {
        IVertexBuilder smoke1 = buffer.getBuffer(PANTHER_SMOKE_RENDER_1);
        IVertexBuilder smoke2 = buffer.getBuffer(PANTHER_SMOKE_RENDER_2);
        IVertexBuilder smoke3 = buffer.getBuffer(PANTHER_SMOKE_RENDER_3);
        float rise = smoothstep(LightningStyleVfxRenderer.phase(age, 2.0F, 9.0F));
        // The fade runs from age 14 up to the entity's duration. The early return skips all 28
        // curtains once either factor is at or below 0.01.
        float fade = 1.0F - smoothstep(LightningStyleVfxRenderer.phase(age, 14.0F, (float)entity.getDurationTicks()));
        if (rise <= 0.01F || fade <= 0.01F) {
            return;
        }
        int seed = entity.getVisualSeed();
        for (int i = 0; i < 28; i++) {
            // The step 0.053333335 is 1.44 / 27, so i = 0..27 spans a fan from -0.72 to +0.72 rad
            // around forward, with a jitter of ±0.06 rad on each curtain.
            float angle = -0.72F + i * 0.053333335F + (randomUnit(seed, i, 101) - 0.5F) * 0.12F;
            Vector3d dir = rotateFlat(forward, angle);
            Vector3d tangent = rotateFlat(dir, 1.5707964F);
            float dist = radius * (0.36F + randomUnit(seed, i, 107) * 0.58F) * rise;
            Vector3d center = dir.func_186678_a((double)dist).func_72441_c(0.0, 0.22 + rise * 0.34, 0.0);
            // The width is clamped to 0.62..2.4. With radius 10 it is 0.8..1.6 and unclamped; with
            // radius 3 the raw 0.24..0.48 is raised to 0.62.
            float width = MathHelper.func_76131_a(radius * (0.08F + randomUnit(seed, i, 109) * 0.08F), 0.62F, 2.4F);
            float height = 0.52F + rise * (0.55F + randomUnit(seed, i, 113) * 0.7F);
            // The three smoke textures cycle by index, so neighbouring curtains never share one.
            IVertexBuilder builder = (i % 3 == 0) ? smoke1 : ((i % 3 == 1) ? smoke2 : smoke3);
            // At full rise this alpha is 0.19 × baseAlpha × fade.
            drawDustCurtain(stack, builder, center, tangent, width, height, 0.24F, 0.28F, 0.27F, baseAlpha * fade * (0.11F + rise * 0.08F), 15728880);
        }
    }

    private static void renderStaticForceResidualElectricity(LightningStyleVfxEntity.CustomEntity entity,
                                                             MatrixStack stack, IRenderTypeBuffer buffer,
                                                             Vector3d forward, Vector3d right, float age,
                                                             float radius, float baseAlpha) {
        float residual = smoothstep(LightningStyleVfxRenderer.phase(age, 12.0F, 20.0F));
        // Residual sparks appear over ages 12..20 and fade during the last 10 ticks of the
        // duration.
        float fade = 1.0F - smoothstep(LightningStyleVfxRenderer.phase(age, entity.getDurationTicks() - 10.0F, entity.getDurationTicks()));
        float alpha = baseAlpha * residual * fade;
        // A near-zero alpha or a radius at or below 0.1 draws nothing.
        if (alpha <= 0.01F || radius <= 0.1F) {
            return;
        }
        IVertexBuilder energy = buffer.getBuffer(PANTHER_ENERGY_RENDER);
        int seed = entity.getVisualSeed();
        Vector3d baseForward = safeNormalize(forward, new Vector3d(0.0, 0.0, 1.0));
        for (int ring = 0; ring < 3; ring++) {
            // Drift is the fractional part of a steady ramp plus a per-ring offset, so each ring
            // grows outward and then wraps back to its inner size. Ring 0 moves at 0.025 per tick,
            // a 40-tick cycle; ring 2 moves at 0.037, about 27 ticks. Because ringFade drops as
            // drift nears 1, the jump back at the wrap is hard to see.
            float drift = (float)((age * (0.025 + ring * 0.006) + LightningStyleVfxRenderer.random01(seed, ring, 631.0)) % 1.0);
            float ringRadius = radius * (0.30F + drift * (0.52F + ring * 0.08F));
            float ringFade = 1.0F - smoothstep(drift);
            // Multiplication binds before XOR, so this is seed ^ (ring * 97) and ring 0 uses the
            // seed unchanged.
            drawIrregularGroundArc(stack, energy, new Vector3d(0.0, 0.076 + ring * 0.018, 0.0),
                    baseForward, seed ^ ring * 97, 641 + ring * 11,
                    ringRadius, 18 + ring * 4, radius * (0.075F + ring * 0.012F),
                    0.052F + ring * 0.012F, 0.82F, 0.98F, 1.0F,
                    alpha * ringFade * 0.46F, 15728880, 0.34F);
        }
        for (int i = 0; i < 44; i++) {
            // Flicker ranges from 0.08 to 1.0. Skipping values below 0.28 hides each bolt while
            // its sine is below about -0.57, which is roughly a third of each cycle.
            float flicker = 0.54F + 0.46F * MathHelper.func_76126_a(age * (0.52F + (float)LightningStyleVfxRenderer.random01(seed, i, 653.0) * 0.42F) + (float)LightningStyleVfxRenderer.random01(seed, i, 654.0) * 6.2831855F);
            if (flicker < 0.28F) {
                continue;
            }
            // Each bolt starts at a random angle and orbits slowly, at 0.012..0.030 rad per tick.
            double angle = LightningStyleVfxRenderer.random01(seed, i, 661.0) * Math.PI * 2.0 + age * (0.012 + LightningStyleVfxRenderer.random01(seed, i, 662.0) * 0.018);
            double startRadius = radius * (0.10 + LightningStyleVfxRenderer.random01(seed, i, 663.0) * 0.74);
            double length = radius * (0.06 + LightningStyleVfxRenderer.random01(seed, i, 664.0) * 0.19);
            double bend = (LightningStyleVfxRenderer.random01(seed, i, 665.0) - 0.5) * 1.15;
            Vector3d from = LightningStyleVfxRenderer.flatDirection((float)angle).func_186678_a(startRadius).func_72441_c(0.0, 0.09 + LightningStyleVfxRenderer.random01(seed, i, 666.0) * 0.10, 0.0);
            // The end radius is capped at 0.96 × radius. Without the cap a start of 0.84 plus a
            // length of 0.25 would reach 1.09 × radius.
            Vector3d to = LightningStyleVfxRenderer.flatDirection((float)(angle + bend)).func_186678_a(Math.min(radius * 0.96, startRadius + length)).func_72441_c(0.0, 0.10 + LightningStyleVfxRenderer.random01(seed, i, 667.0) * 0.14, 0.0);
            drawResidualElectricBolt(stack, energy, from, to, 0.010F + (float)LightningStyleVfxRenderer.random01(seed, i, 668.0) * 0.016F,
                    seed ^ i * 173, alpha * flicker * 0.74F);
        }
        for (int i = 0; i < 18; i++) {
            // Here flicker ranges from -0.08 to 1.0. The cutoff at 0.22 also removes the negative
            // values before they reach the alpha.
            float flicker = 0.46F + 0.54F * MathHelper.func_76126_a(age * (0.66F + (float)LightningStyleVfxRenderer.random01(seed, i, 681.0) * 0.55F) + (float)LightningStyleVfxRenderer.random01(seed, i, 682.0) * 6.2831855F);
            if (flicker < 0.22F) {
                continue;
            }
            double angle = LightningStyleVfxRenderer.random01(seed, i, 691.0) * Math.PI * 2.0;
            double distance = radius * (0.12 + LightningStyleVfxRenderer.random01(seed, i, 692.0) * 0.70);
            // The extra height is at least 0.8 and grows with radius. At radius 10 it is up to
            // 2.2.
            double height = 0.34 + LightningStyleVfxRenderer.random01(seed, i, 693.0) * Math.max(0.8, radius * 0.22);
            Vector3d center = LightningStyleVfxRenderer.flatDirection((float)angle).func_186678_a(distance).func_72441_c(0.0, height, 0.0);
            Vector3d lean = rotateFlat(baseForward, (float)(angle * 0.25 + LightningStyleVfxRenderer.random01(seed, i, 694.0) * 0.8)).func_186678_a(0.16 + LightningStyleVfxRenderer.random01(seed, i, 695.0) * 0.42);
            // Each bolt runs from 0.12 below the back of its lean to 0.18..0.60 above the front of
            // it.
            drawResidualElectricBolt(stack, energy, center.func_178788_d(lean).func_178786_a(0.0, 0.12, 0.0),
                    center.func_178787_e(lean).func_72441_c(0.0, 0.18 + LightningStyleVfxRenderer.random01(seed, i, 696.0) * 0.42, 0.0),
                    0.014F + (float)LightningStyleVfxRenderer.random01(seed, i, 697.0) * 0.018F, seed ^ i * 211, alpha * flicker * 0.62F);
        }
    }

    private static void drawResidualElectricBolt(MatrixStack stack, IVertexBuilder builder, Vector3d from,
                                                 Vector3d to, float width, int seed, float alpha) {
        // Three passes are drawn over the same path: a wide dim glow, a middle layer and a thin
        // bright core. Each pass uses its own seed, so their jags differ. The alpha is scaled to
        // 92, 176 and 250 of 255 and clamped, so the core saturates once alpha passes about 1.02.
        drawJaggedBolt(stack, builder, from, to, width * 3.2F, seed, 30, 150, 255, MathHelper.func_76125_a((int)(alpha * 92.0F), 0, 255));
        drawJaggedBolt(stack, builder, from, to, width * 1.35F, seed ^ 0x2F, 118, 222, 255, MathHelper.func_76125_a((int)(alpha * 176.0F), 0, 255));
        drawJaggedBolt(stack, builder, from, to, width * 0.55F, seed ^ 0x53, 235, 252, 255, MathHelper.func_76125_a((int)(alpha * 250.0F), 0, 255));
    }

    private static void renderStaticForceImpactPulseSpheres(MatrixStack stack, IVertexBuilder arc, IVertexBuilder haze,
                                                            float impactProgress, float radius, float baseAlpha,
                                                            int seed) {
        Vector3d center = new Vector3d(0.0, Math.max(0.62, radius * 0.20), 0.0);
        float expansion = smoothstep(impactProgress);
        // The fade only starts at progress 0.58 and reaches zero at 1.0, so the shells are at full
        // strength through most of the expansion.
        float impactFade = 1.0F - smoothstep(MathHelper.func_76131_a((impactProgress - 0.58F) / 0.42F, 0.0F, 1.0F));
        // The echo stays at zero until progress is about 0.056 and completes near 0.98. Its radius
        // grows from 0.32 to 1.60 × radius.
        float echoProgress = smoothstep(MathHelper.func_76131_a(impactProgress * 1.08F - 0.06F, 0.0F, 1.0F));
        float echoRadius = radius * (0.32F + echoProgress * 1.28F);
        // The outer shell grows from 0.52 to about 1.98 × radius.
        float outerRadius = radius * (0.52F + expansion * 1.4591999F);

        drawStaticForceSphereSurface(stack, arc, center, radius,
                28, 56, 232, 252, 255,
                alpha255(baseAlpha * impactFade * 0.34F), seed ^ 0x2BD,
                impactProgress * 0.28F, expansion * 0.20F);
        drawStaticForceSphereSurface(stack, arc, center.func_72441_c(0.0, 0.06, 0.0), radius * 0.92F,
                24, 48, 82, 205, 255,
                alpha255(baseAlpha * impactFade * 0.30F), seed ^ 0x2CF,
                -impactProgress * 0.22F, expansion * 0.12F);
        drawStaticForceSphereSurface(stack, haze, center.func_72441_c(0.0, 0.02, 0.0), radius * 1.04F,
                22, 44, 12, 42, 110,
                alpha255(baseAlpha * impactFade * 0.18F), seed ^ 0x2DD,
                impactProgress * 0.12F, -expansion * 0.08F);

        if (echoProgress > 0.01F) {
            float echoAlpha = baseAlpha * (1.0F - smoothstep(MathHelper.func_76131_a((impactProgress - 0.66F) / 0.34F, 0.0F, 1.0F)));
            drawStaticForceSphereSurface(stack, arc, center.func_72441_c(0.0, 0.12, 0.0), echoRadius,
                    22, 44, 70, 190, 255,
                    alpha255(echoAlpha * 0.11F), seed ^ 0x2EF,
                    impactProgress * 0.12F, -echoProgress * 0.14F);
        }
        // The outer displacement shell exists only after progress 0.42, and it fades out
        // completely by 1.0.
        if (impactProgress > 0.42F) {
            float airDisplacement = smoothstep(MathHelper.func_76131_a((impactProgress - 0.42F) / 0.58F, 0.0F, 1.0F));
            float outerAlpha = baseAlpha * (1.0F - airDisplacement) * 0.07F;
            drawStaticForceSphereSurface(stack, haze, center.func_72441_c(0.0, 0.20, 0.0), outerRadius,
                    20, 44, 26, 82, 180,
                    alpha255(outerAlpha), seed ^ 0x301,
                    -impactProgress * 0.08F, airDisplacement * 0.10F);
        }
    }

    private static void renderStaticForceImpactCoreFlash(MatrixStack stack, IVertexBuilder arc, IVertexBuilder haze,
                                                         float impactProgress, float radius, float baseAlpha,
                                                         int seed) {
        // The flare fades out over progress 0..0.34 while the bloom grows over 0..0.28. After
        // progress 0.34 nothing is drawn.
        float flare = 1.0F - smoothstep(MathHelper.func_76131_a(impactProgress / 0.34F, 0.0F, 1.0F));
        float bloom = smoothstep(MathHelper.func_76131_a(impactProgress / 0.28F, 0.0F, 1.0F));
        if (flare <= 0.01F) {
            return;
        }
        Vector3d center = new Vector3d(0.0, Math.max(0.42, radius * 0.12), 0.0);
        drawStaticForceSphereSurface(stack, arc, center, radius * (0.12F + bloom * 0.36F),
                16, 32, 236, 252, 255,
                alpha255(baseAlpha * flare * 0.82F), seed ^ 0x313,
                impactProgress * 0.30F, 0.0F);
        drawStaticForceSphereSurface(stack, arc, center.func_72441_c(0.0, 0.04, 0.0), radius * (0.20F + bloom * 0.58F),
                18, 36, 74, 198, 255,
                alpha255(baseAlpha * flare * 0.52F), seed ^ 0x329,
                -impactProgress * 0.24F, bloom * 0.10F);
        drawStaticForceSphereSurface(stack, haze, center.func_72441_c(0.0, 0.02, 0.0), radius * (0.28F + bloom * 0.68F),
                16, 34, 16, 52, 130,
                alpha255(baseAlpha * flare * 0.22F), seed ^ 0x337,
                impactProgress * 0.12F, -bloom * 0.08F);
    }

    private static void renderStaticForceImpactCoreCompression(MatrixStack stack, IVertexBuilder arc,
                                                               IVertexBuilder haze, Vector3d forward,
                                                               Vector3d right, float age, float radius,
                                                               float baseAlpha, int seed) {
        float grow = smoothstep(LightningStyleVfxRenderer.phase(age, 0.0F, 8.0F));
        // Unlike the dust wall, this fade ends at a fixed age of 30 rather than at the entity's
        // duration.
        float fade = 1.0F - smoothstep(LightningStyleVfxRenderer.phase(age, 16.0F, 30.0F));
        if (grow <= 0.01F || fade <= 0.01F) {
            return;
        }
        // These ground layers sit at slightly different heights (0.030 to 0.080) so no two flat
        // layers are coplanar.
        drawIrregularGroundArc(stack, haze, new Vector3d(0.0, 0.030, 0.0),
                forward, seed, 501, radius * (0.30F + grow * 0.22F), 17,
                Math.max(0.46F, radius * 0.18F), 0.28F, 8, 24, 58,
                alpha255(baseAlpha * fade * 0.30F), 0.22F);
        drawIrregularGroundArc(stack, arc, new Vector3d(0.0, 0.070, 0.0),
                forward, seed, 523, radius * (0.18F + grow * 0.26F), 15,
                Math.max(0.38F, radius * 0.15F), 0.16F, 86, 205, 255,
                alpha255(baseAlpha * fade * 0.40F), 0.187F);
        drawSegmentedGroundRing(stack, haze, new Vector3d(0.0, 0.035, 0.0), forward, radius * (0.26F + grow * 0.64F),
                34, Math.max(0.48F, radius * 0.17F), 0.22F,
                13, 35, 72, alpha255(baseAlpha * fade * 0.16F));
        drawSegmentedGroundRing(stack, arc, new Vector3d(0.0, 0.080, 0.0), forward, radius * (0.18F + grow * 0.72F),
                38, Math.max(0.36F, radius * 0.13F), 0.12F,
                232, 252, 255, alpha255(baseAlpha * fade * 0.30F));

        for (int i = 0; i < 10; i++) {
            // 0.62831855 is 2π / 10, so the ten sheets are evenly spaced and turn together at 0.03
            // rad per tick. Odd indices are the hot ones drawn on arc; even indices go on haze.
            float angle = i * 0.62831855F + age * 0.03F;
            Vector3d dir = rotateFlat(forward, angle);
            Vector3d tangent = rotateFlat(dir, 1.5707964F);
            Vector3d center = dir.func_186678_a((double)(radius * (0.30F + grow * 0.36F))).func_72441_c(0.0, 0.052, 0.0);
            boolean hot = (i % 2) != 0;
            drawGroundSheet(stack, hot ? arc : haze, center, tangent, dir, radius * 0.20F,
                    0.16F + grow * 0.06F,
                    hot ? 232 : 10, hot ? 252 : 34, hot ? 255 : 88,
                    alpha255(baseAlpha * fade * (hot ? 0.26F : 0.18F)));
        }
    }

    private static void renderStaticForcePressureWall(MatrixStack stack, IVertexBuilder arc, IVertexBuilder haze,
                                                      Vector3d forward, float age, float radius, float baseAlpha,
                                                      int seed) {
        float rise = smoothstep(phase(age, 2.0F, 9.0F));
        // The fan layout and the salts 101, 107, 109 and 113 match the dust wall, but values come
        // from random01 rather than randomUnit. Every fourth curtain is bright and is drawn on
        // arc.
        float fade = 1.0F - smoothstep(phase(age, 14.0F, 30.0F));
        if (rise <= 0.01F || fade <= 0.01F) {
            return;
        }
        for (int i = 0; i < 28; i++) {
            float angle = -0.72F + i * 0.053333335F + ((float)random01(seed, i, 101.0) - 0.5F) * 0.12F;
            Vector3d dir = rotateFlat(forward, angle);
            Vector3d tangent = rotateFlat(dir, 1.5707964F);
            float distance = radius * (0.36F + (float)random01(seed, i, 107.0) * 0.58F) * rise;
            Vector3d center = dir.func_186678_a((double)distance).func_72441_c(0.0, 0.22 + rise * 0.34, 0.0);
            float width = MathHelper.func_76131_a(radius * (0.08F + (float)random01(seed, i, 109.0) * 0.08F), 0.62F, 2.4F);
            float height = 0.52F + rise * (0.55F + (float)random01(seed, i, 113.0) * 0.70F);
            boolean bright = i % 4 == 0;
            drawStaticForcePressureCurtain(stack, bright ? arc : haze, center, tangent, width, height,
                    bright ? 180 : 10, bright ? 235 : 32, bright ? 255 : 82,
                    alpha255(baseAlpha * fade * (bright ? 0.14F + rise * 0.10F : 0.11F + rise * 0.08F)));
        }
    }

    private static void drawStaticForceSphereSurface(MatrixStack stack, IVertexBuilder builder, Vector3d center,
                                                     float radius, int latSegments, int lonSegments,
                                                     int r, int g, int b, int alpha, int seed,
                                                     float uScroll, float vScroll) {
        if (radius <= 0.001F || alpha <= 0) {
            return;
        }
        // Segment counts are floored at 10 × 16. A 28 × 56 shell emits 1568 quads, which is 6272
        // vertices.
        int safeLat = Math.max(10, latSegments);
        int safeLon = Math.max(16, lonSegments);
        MatrixStack.Entry entry = stack.func_227866_c_();
        Matrix4f matrix = entry.func_227870_a_();
        Matrix3f normal = entry.func_227872_b_();
        for (int lat = 0; lat < safeLat; lat++) {
            float v0 = (float)lat / (float)safeLat;
            float v1 = (float)(lat + 1) / (float)safeLat;
            float phi0 = v0 * 3.1415927F;
            float phi1 = v1 * 3.1415927F;
            float mid = ((float)lat + 0.5F) / (float)safeLat;
            // Latitude fill is 1.0 at the equator and 0.72 at the poles. For example, the top band
            // of 10 has mid 0.05 and a fill of about 0.75.
            float latitudeFill = 0.72F + (1.0F - Math.abs(mid * 2.0F - 1.0F)) * 0.28F;
            int localAlpha = MathHelper.func_76125_a((int)(alpha * latitudeFill), 0, 255);
            for (int lon = 0; lon < safeLon; lon++) {
                float u0 = (float)lon / (float)safeLon;
                float u1 = (float)(lon + 1) / (float)safeLon;
                float theta0 = u0 * 6.2831855F;
                float theta1 = u1 * 6.2831855F;
                Vector3d p00 = staticForceSpherePoint(radius, phi0, theta0, seed, lat, lon, uScroll);
                Vector3d p10 = staticForceSpherePoint(radius, phi1, theta0, seed, lat + 1, lon, uScroll);
                Vector3d p11 = staticForceSpherePoint(radius, phi1, theta1, seed, lat + 1, lon + 1, uScroll);
                Vector3d p01 = staticForceSpherePoint(radius, phi0, theta1, seed, lat, lon + 1, uScroll);
                // Each cell emits one quad with corners in the order p00, p10, p11, p01. Adding
                // the scroll values only shifts the texture coordinates, not the positions.
                addSphereVertex(builder, matrix, normal, center, p00, u0 + uScroll, v0 + vScroll, r, g, b, localAlpha);
                addSphereVertex(builder, matrix, normal, center, p10, u0 + uScroll, v1 + vScroll, r, g, b, localAlpha);
                addSphereVertex(builder, matrix, normal, center, p11, u1 + uScroll, v1 + vScroll, r, g, b, localAlpha);
                addSphereVertex(builder, matrix, normal, center, p01, u1 + uScroll, v0 + vScroll, r, g, b, localAlpha);
            }
        }
    }

    /**
     * The noise term depends on theta, the latitude index, warpPhase and the low nine bits of the
     * seed, so it scales the radius by at most ±2.8%. Neighbouring cells pass the same latitude
     * index and angles for a shared corner, so the corners coincide and the mesh has no cracks.
     * Because theta is multiplied by the whole number 3, the noise repeats at 2π and the longitude
     * seam closes.
     */
    private static Vector3d staticForceSpherePoint(float radius, float phi, float theta, int seed, int lat, int lon,
                                                   float warpPhase) {
        double sinPhi = Math.sin(phi);
        float noise = MathHelper.func_76126_a(theta * 3.0F + lat * 0.62F + warpPhase * 5.0F + (seed & 0x1FF) * 0.012F) * 0.028F;
        float warped = radius * (1.0F + noise);
        // Y is the polar axis, so phi = 0 is the top pole.
        return new Vector3d(Math.cos(theta) * sinPhi * warped, Math.cos(phi) * warped, Math.sin(theta) * sinPhi * warped);
    }

    private static void addSphereVertex(IVertexBuilder builder, Matrix4f matrix, Matrix3f normal, Vector3d center,
                                        Vector3d localPoint, float u, float v, int r, int g, int b, int alpha) {
        // The normal points outward from the sphere centre. A zero-length offset gets straight up
        // instead.
        Vector3d normalVec = safeNormalize(localPoint, new Vector3d(0.0, 1.0, 0.0));
        addVertex(builder, matrix, normal, center.func_178787_e(localPoint), u, v, r, g, b, alpha,
                (float)normalVec.field_72450_a, (float)normalVec.field_72448_b, (float)normalVec.field_72449_c);
    }

}
