/*
 * Draws the great fireball projectile on the client from procedural geometry rather than a model.
 * A registration handler binds CustomRender to the GREAT_FIREBALL entity type. Each frame the
 * renderer derives age, fade, scale and spin from the entity's charge or flight state and its
 * seed. It then emits an opaque heat-coloured sphere, followed by additive tail streams, glow
 * shells, orbit rings and flame tongues. Trig tables filled once at class load are shared by every
 * sphere draw, and FireballRenderTypes supplies the opaque and additive render types each layer is
 * batched into.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.mcreator.iceeramen.systems.jutsu.GreatFireballProjectiles;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderState;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;
import org.lwjgl.opengl.GL11;

/**
 * Holder for the registration handler, the renderer and its render types; it has no members of its
 * own.
 */
@OnlyIn(Dist.CLIENT)
public class GreatFireballRenderer {

    /**
     * The listener method is an instance method, so the renderer binding only happens once an
     * instance of this handler is registered on the bus that posts ModelRegistryEvent.
     */
    public static class ModelRegisterHandler {

        @SubscribeEvent
        @OnlyIn(Dist.CLIENT)
        public void registerModels(ModelRegistryEvent event) {
            // The factory lambda builds a CustomRender for whichever EntityRendererManager calls
            // it, while the trig tables and render types stay static and shared between instances.
            RenderingRegistry.registerEntityRenderingHandler(
                    GreatFireballProjectiles.GREAT_FIREBALL,
                    renderManager -> new CustomRender(renderManager)
            );
        }
    }

    /**
     * Stateless apart from static tables: every value that animates is recomputed from the entity
     * and partialTicks on each render call.
     */
    @OnlyIn(Dist.CLIENT)
    public static class CustomRender extends EntityRenderer<GreatFireballProjectiles.GreatFireballProjectile> {

        /**
         * Packed light value written to every vertex and passed to the base render, so the
         * fireball looks the same in dark and bright surroundings.
         */
        private static final int FULL_LIGHT = 0x00F000F0;

        // Quality settings. Lower SPHERE_RINGS/SEGMENTS / RING_SEGMENTS for less geometry.
        private static final int SPHERE_RINGS = 18;
        /**
         * Each sphere pass emits SPHERE_RINGS * SPHERE_SEGMENTS quads, 18 * 36 = 648, and four
         * sphere passes run per frame.
         */
        private static final int SPHERE_SEGMENTS = 36;
        private static final int RING_SEGMENTS = 44;

        /**
         * Tables hold one entry more than the ring or segment count, because quad corners index
         * ring + 1 and seg + 1.
         */
        private static final float TWO_PI = (float) (Math.PI * 2.0D);
        private static final float[] SIN_PHI = new float[SPHERE_RINGS + 1];
        private static final float[] COS_PHI = new float[SPHERE_RINGS + 1];
        /**
         * The last theta entry is 2π, the same angle as entry 0, though spherePoint wraps the
         * segment index and never reads it.
         */
        private static final float[] SIN_THETA = new float[SPHERE_SEGMENTS + 1];
        private static final float[] COS_THETA = new float[SPHERE_SEGMENTS + 1];

        private static final ResourceLocation FLAME_TEXTURE = new ResourceLocation("iceeramen", "textures/particle/great_fireball_renderer_flame.png");
        private static final ResourceLocation CORE_TEXTURE = new ResourceLocation("iceeramen", "textures/particle/great_fireball_renderer_core.png");

        /**
         * Render types are created once at class load and reused for every fireball and frame.
         */
        private static final RenderType BODY_RENDER = FireballRenderTypes.body("iceeramen_great_fireball_body");
        private static final RenderType FLAME_RENDER = FireballRenderTypes.additive("iceeramen_great_fireball_flame", FLAME_TEXTURE, true);
        private static final RenderType CORE_RENDER = FireballRenderTypes.additive("iceeramen_great_fireball_core", CORE_TEXTURE, false);

        static {
            // Latitude runs from the bottom pole to the top: ring 0 gives phi -π/2, ring 9 gives 0
            // at the equator, ring 18 gives π/2.
            for (int ring = 0; ring <= SPHERE_RINGS; ring++) {
                float phi = -(float) (Math.PI * 0.5D) + (float) Math.PI * ring / SPHERE_RINGS;
                SIN_PHI[ring] = MathHelper.func_76126_a(phi);
                COS_PHI[ring] = MathHelper.func_76134_b(phi);
            }
            // Longitude steps 10 degrees per segment with 36 segments, seg 0 at 0 and seg 36 at a
            // full turn.
            for (int seg = 0; seg <= SPHERE_SEGMENTS; seg++) {
                float theta = TWO_PI * seg / SPHERE_SEGMENTS;
                SIN_THETA[seg] = MathHelper.func_76126_a(theta);
                COS_THETA[seg] = MathHelper.func_76134_b(theta);
            }
        }

        public CustomRender(EntityRendererManager renderManager) {
            super(renderManager);
            this.field_76989_e = 0F;
        }

        @Override
        public void func_225623_a_(GreatFireballProjectiles.GreatFireballProjectile entityIn, float entityYaw, float partialTicks, MatrixStack matrixStackIn, IRenderTypeBuffer bufferIn, int packedLightIn) {
            // Charging and flight use different clocks and limits, and every choice below branches
            // on this flag.
            boolean charging = entityIn.isCharging();

            // While charging, age is ticks existed plus the frame fraction; in flight it comes
            // from getFlightAge, so the 44-tick life counts from launch.
            float age = charging ? entityIn.field_70173_aa + partialTicks : entityIn.getFlightAge(partialTicks);
            float life = charging ? 0F : MathHelper.func_76131_a(age / 44.0F, 0F, 1F);
            // Fade stays 1 until life reaches 0.84, about tick 37, then falls linearly to 0 at
            // tick 44; at age 40 life is about 0.909 and fade about 0.568.
            float fade = charging ? 1F : MathHelper.func_76131_a((1F - life) / 0.16F, 0F, 1F);
            // Skips all geometry once fade is nearly zero, from roughly age 43.93 onward; the base
            // render is skipped too.
            if (fade <= 0.010F) {
                return;
            }

            int seed = entityIn.getGreatFireballSeed();
            // The low 12 bits of the seed give a phase between 0 and about 27.4, so fireballs
            // fired together animate out of step.
            float seedPhase = (seed & 0x0FFF) * 0.0067F;
            float chargeProgress = entityIn.getChargeProgress(partialTicks);
            // While charging the ball grows from 18% size along a smoothstep curve: progress 0.5
            // gives 0.18 + 0.5 * 0.82 = 0.59, progress 1 gives full size.
            float appear = charging ? (0.18F + smoothstep(chargeProgress) * 0.82F) : 1F;
            // Two sine waves make a slow size pulse between about 0.905 and 1.025.
            float flicker = 0.965F + MathHelper.func_76126_a(age * 0.31F + seedPhase) * 0.035F + MathHelper.func_76126_a(age * 0.76F + seedPhase * 0.7F) * 0.025F;
            float scale = appear * flicker;

            // Multiplying by 57.2957795 turns the radian seed phase into degrees, so the starting
            // rotation differs per seed; charging spins faster, at 15.5 degrees per tick against
            // 10.5.
            float spinDegrees = age * (charging ? 15.5F : 10.5F) + seedPhase * 57.2957795F;
            // The noise clock for shells and body runs ahead of age by a share of the spin, so
            // surface noise speeds up with rotation.
            float spin = age + spinDegrees * 0.035F;
            // Master alpha from fade; every layer below takes a fraction of it.
            int alpha = MathHelper.func_76125_a((int) (fade * 255F), 0, 255);
            // Seeded green channel for the inner hot shell, between 196 and 232, so ball tints
            // vary slightly.
            int hotG = MathHelper.func_76125_a(214 + (int) (MathHelper.func_76126_a(seedPhase) * 18F), 0, 255);

            Vector3d motion = entityIn.func_213322_ci();
            Vector3d forward;
            if (charging) {
                // While charging, the tail follows the vector from func_70040_Z; in flight it
                // follows the motion vector, so the tail trails the travel path. A zero vector
                // falls back to +Z.
                forward = safeNormalize(entityIn.func_70040_Z(), new Vector3d(0D, 0D, 1D));
            } else {
                forward = safeNormalize(motion, new Vector3d(0D, 0D, 1D));
            }
            // For forward (0,0,1), side is (-1,0,0) and up = side × forward = (0,1,0); the three
            // form the frame the tail ribbons are laid out in.
            Vector3d side = right(forward);
            Vector3d up = safeNormalize(side.func_72431_c(forward), new Vector3d(0D, 1D, 0D));

            // The opaque body is drawn first, before any additive layer.
            IVertexBuilder body = bufferIn.getBuffer(BODY_RENDER);

            // Main self-rotating body with per-quad heat colouring.
            matrixStackIn.func_227860_a_();
            // The same three-axis rotation is applied later to the outer layers, so body and
            // shells turn together.
            matrixStackIn.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(spinDegrees));
            matrixStackIn.func_227863_a_(Vector3f.field_229179_b_.func_229187_a_(spinDegrees * 0.37F));
            matrixStackIn.func_227863_a_(Vector3f.field_229183_f_.func_229187_a_(spinDegrees * 0.21F));
            // Seed XOR constants give each shell its own noise pattern; warp 0.045 lets the body
            // radius wobble by up to 4.5%.
            drawOpaqueBodySphere(matrixStackIn, body, 1.508F * scale, spin, seed ^ 0x032b, 0.045F);
            // Restores the transform so the tail streams below are not spun.
            matrixStackIn.func_227865_b_();

            // Fetching another render type ends the previous batch, so each builder is fetched
            // again right before it is used.
            IVertexBuilder flame = bufferIn.getBuffer(FLAME_RENDER);
            // The core builder is used first for the outer tail stream and the flame builder is
            // fetched again before its own first use.
            IVertexBuilder core = bufferIn.getBuffer(CORE_RENDER);

            // Tail flame streams and outer glow shell.
            float streamScale = charging ? (0.18F + chargeProgress * 0.42F) : 1F;
            float streamAlpha = charging ? 0.38F : 1F;
            // Streams are drawn outside the spin so they stay aligned with forward; the second
            // call swaps side and up, so the two ribbon pairs cross at right angles.
            drawFlameStream(matrixStackIn, core, forward, side, up, 2.400F * scale * streamScale, 0.720F * scale * streamScale, 255, 86, 12, MathHelper.func_76125_a((int) (alpha * 0.42F * streamAlpha), 0, 255));
            flame = bufferIn.getBuffer(FLAME_RENDER);
            drawFlameStream(matrixStackIn, flame, forward, up, side, 1.824F * scale * streamScale, 0.460F * scale * streamScale, 255, 142, 26, MathHelper.func_76125_a((int) (alpha * 0.56F * streamAlpha), 0, 255));
            core = bufferIn.getBuffer(CORE_RENDER);
            // The widest shell, radius 2.05, gives a faint outer glow at 16% alpha that does not
            // rotate.
            drawSphere(matrixStackIn, core, 2.050F * scale, 255, 78, 10, MathHelper.func_76125_a((int) (alpha * 0.16F), 0, 255), age, seed, 0.040F);

            // Rotating outer layers: flame shells, orbit rings and surface tongues.
            matrixStackIn.func_227860_a_();
            matrixStackIn.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(spinDegrees));
            matrixStackIn.func_227863_a_(Vector3f.field_229179_b_.func_229187_a_(spinDegrees * 0.37F));
            matrixStackIn.func_227863_a_(Vector3f.field_229183_f_.func_229187_a_(spinDegrees * 0.21F));
            flame = bufferIn.getBuffer(FLAME_RENDER);
            // A flame shell just outside the body, with a large warp of 0.12, so its outline
            // shifts more than the others.
            drawSphere(matrixStackIn, flame, 1.587750F * scale, 255, 84, 8, MathHelper.func_76125_a((int) (alpha * 0.28F), 0, 255), spin + 9F, seed ^ 0x0611, 0.120F);
            core = bufferIn.getBuffer(CORE_RENDER);
            // The inner hot shell sits slightly inside the body radius and uses the seeded hotG
            // tint.
            drawSphere(matrixStackIn, core, 1.486250F * scale, 255, hotG, 78, MathHelper.func_76125_a((int) (alpha * 0.18F), 0, 255), spin * 0.65F, seed ^ 0x010f, 0.035F);
            flame = bufferIn.getBuffer(FLAME_RENDER);
            // Three rings with different radii, widths, tilts and spin rates, two on the flame
            // texture and one on the core.
            drawOrbitRing(matrixStackIn, flame, 1.508F * scale, 0.105F * scale, 18F, spinDegrees + age * 6.2F + seedPhase * 57F, 255, 112, 20, MathHelper.func_76125_a((int) (alpha * 0.48F), 0, 255));
            core = bufferIn.getBuffer(CORE_RENDER);
            drawOrbitRing(matrixStackIn, core, 1.247000F * scale, 0.060F * scale, -41F, spinDegrees * -0.82F - age * 8F + seedPhase * 31F, 255, 220, 118, MathHelper.func_76125_a((int) (alpha * 0.42F), 0, 255));
            flame = bufferIn.getBuffer(FLAME_RENDER);
            drawOrbitRing(matrixStackIn, flame, 1.711000F * scale, 0.080F * scale, 63F, spinDegrees * 1.22F + age * 4.4F - seedPhase * 23F, 255, 76, 10, MathHelper.func_76125_a((int) (alpha * 0.34F), 0, 255));
            // Reuses the flame builder fetched for the ring above, since no other type is fetched
            // in between.
            drawSurfaceTongues(matrixStackIn, flame, 1.450000F * scale, spin, spinDegrees, seed, 255, 124, 18, MathHelper.func_76125_a((int) (alpha * 0.72F), 0, 255));

            matrixStackIn.func_227865_b_();

            // The base render call gets full light instead of packedLightIn, matching the
            // geometry.
            super.func_225623_a_(entityIn, entityYaw, partialTicks, matrixStackIn, bufferIn, FULL_LIGHT);
        }

        /**
         * Cubic ease that maps 0 to 0, 0.5 to 0.5 and 1 to 1 with flat ends; input is not clamped
         * here.
         */
        private static float smoothstep(float progress) {
            return progress * progress * (3.0F - 2.0F * progress);
        }

        /**
         * Translucent shell built quad by quad between neighbouring rings and segments, drawn in
         * one flat colour with alpha shaded by latitude.
         */
        private static void drawSphere(MatrixStack stack, IVertexBuilder builder, float radius, int r, int g, int b, int baseAlpha, float age, int seed, float warp) {
            if (radius <= 0.010F || baseAlpha <= 0) {
                return;
            }

            for (int ring = 0; ring < SPHERE_RINGS; ring++) {
                // centerFactor is near 1 at the poles and near 0 at the equator: ring 0 gives
                // about 0.944, ring 9 about 0.056.
                float centerFactor = Math.abs(((ring + 0.5F) / SPHERE_RINGS) * 2F - 1F);
                // Alpha runs from about 83% of base at the poles to about 99% at the equator.
                int alpha = MathHelper.func_76125_a((int) (baseAlpha * (0.82F + (1F - centerFactor) * 0.18F)), 0, 255);

                for (int seg = 0; seg < SPHERE_SEGMENTS; seg++) {
                    // Corners go ring, ring, ring + 1, ring + 1 so neighbouring quads share edges
                    // exactly.
                    Vector3d p0 = spherePoint(radius, ring, seg, age, seed, warp);
                    Vector3d p1 = spherePoint(radius, ring, seg + 1, age, seed, warp);
                    Vector3d p2 = spherePoint(radius, ring + 1, seg + 1, age, seed, warp);
                    Vector3d p3 = spherePoint(radius, ring + 1, seg, age, seed, warp);
                    addQuad(stack, builder, p0, p1, p2, p3, r, g, b, alpha);
                }
            }
        }

        /**
         * Same grid as drawSphere, but each quad is coloured by bodyHeat and written fully opaque
         * through addBodyQuad.
         */
        private static void drawOpaqueBodySphere(MatrixStack stack, IVertexBuilder builder, float radius, float age, int seed, float warp) {
            if (radius <= 0.010F) {
                return;
            }

            for (int ring = 0; ring < SPHERE_RINGS; ring++) {
                for (int seg = 0; seg < SPHERE_SEGMENTS; seg++) {
                    Vector3d p0 = spherePoint(radius, ring, seg, age, seed, warp);
                    Vector3d p1 = spherePoint(radius, ring, seg + 1, age, seed, warp);
                    Vector3d p2 = spherePoint(radius, ring + 1, seg + 1, age, seed, warp);
                    Vector3d p3 = spherePoint(radius, ring + 1, seg, age, seed, warp);

                    float heat = bodyHeat(ring, seg, age, seed);
                    // Heat 0 gives colour (184, 34, 3) and heat 1 gives (255, 162, 38), dark red
                    // to orange-yellow.
                    int r = MathHelper.func_76125_a((int) (184F + heat * 71F), 0, 255);
                    int g = MathHelper.func_76125_a((int) (34F + heat * 128F), 0, 255);
                    int b = MathHelper.func_76125_a((int) (3F + heat * 35F), 0, 255);
                    addBodyQuad(stack, builder, p0, p1, p2, p3, r, g, b);
                }
            }
        }

        /**
         * Sums three seeded sine waves that swirl around, roll along and flicker across the grid,
         * plus an equator bonus, into a heat value.
         */
        private static float bodyHeat(int ring, int seg, float age, int seed) {
            float centerFactor = Math.abs(((ring + 0.5F) / SPHERE_RINGS) * 2F - 1F);
            float swirl = MathHelper.func_76126_a(seg * 0.72F + age * 0.24F + (seed & 0x01ff) * 0.017F);
            float roll = MathHelper.func_76126_a(ring * 1.36F - age * 0.31F + (seed & 0x03ff) * 0.011F);
            float smallFlicker = MathHelper.func_76126_a((ring + seg) * 0.41F + age * 0.53F + (seed & 0x00ff) * 0.019F);
            // The raw sum can range from about 0.11 to 1.15, so the clamp to 0..1 flattens the
            // hottest spots.
            float heat = 0.58F + swirl * 0.23F + roll * 0.16F + smallFlicker * 0.08F + (1F - centerFactor) * 0.10F;
            return MathHelper.func_76131_a(heat, 0F, 1F);
        }

        /**
         * Maps a ring and segment to a point on a noisy sphere using the precomputed tables.
         */
        private static Vector3d spherePoint(float radius, int ring, int seg, float age, int seed, float warp) {
            // Wrapping makes segment 36 reuse segment 0's noise and angle, so the seam closes
            // without a gap.
            int wrappedSeg = seg % SPHERE_SEGMENTS;
            // Animated noise that wobbles the shell radius.
            float shellNoise = MathHelper.func_76126_a(wrappedSeg * 0.87F + age * 0.18F + (seed & 0x00ff) * 0.013F)
                    + MathHelper.func_76126_a(ring * 1.51F - age * 0.22F + (seed & 0x01ff) * 0.006F);
            // shellNoise spans -2 to 2, so the radius varies by at most ±warp: warp 0.12 gives
            // 12%.
            float warpedRadius = radius * (1F + shellNoise * warp * 0.5F);
            float ringRadius = COS_PHI[ring] * warpedRadius;
            // At the poles COS_PHI is about zero, so every segment of ring 0 or 18 meets at one
            // point.
            return new Vector3d(COS_THETA[wrappedSeg] * ringRadius, SIN_PHI[ring] * warpedRadius, SIN_THETA[wrappedSeg] * ringRadius);
        }

        /**
         * Flat annulus in the local XZ plane, tilted and spun inside its own pushed transform so
         * the caller's transform is unchanged afterward.
         */
        private static void drawOrbitRing(MatrixStack stack, IVertexBuilder builder, float radius, float width, float tilt, float spin, int r, int g, int b, int a) {
            if (radius <= 0.010F || width <= 0.005F || a <= 0) {
                return;
            }

            stack.func_227860_a_();
            stack.func_227863_a_(Vector3f.field_229179_b_.func_229187_a_(tilt));
            stack.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(spin));
            stack.func_227863_a_(Vector3f.field_229183_f_.func_229187_a_(tilt * 0.47F));

            // inner is kept at 0.010 or above, so a width larger than the radius still leaves a
            // thin ring.
            float inner = Math.max(0.010F, radius - width);
            float outer = radius + width;
            // 44 segments of about 8.2 degrees, each a quad from the inner to the outer circle.
            for (int i = 0; i < RING_SEGMENTS; i++) {
                float a0 = TWO_PI * i / RING_SEGMENTS;
                float a1 = TWO_PI * (i + 1) / RING_SEGMENTS;
                Vector3d p0 = new Vector3d(MathHelper.func_76134_b(a0) * inner, 0D, MathHelper.func_76126_a(a0) * inner);
                Vector3d p1 = new Vector3d(MathHelper.func_76134_b(a1) * inner, 0D, MathHelper.func_76126_a(a1) * inner);
                Vector3d p2 = new Vector3d(MathHelper.func_76134_b(a1) * outer, 0D, MathHelper.func_76126_a(a1) * outer);
                Vector3d p3 = new Vector3d(MathHelper.func_76134_b(a0) * outer, 0D, MathHelper.func_76126_a(a0) * outer);
                addQuad(stack, builder, p0, p1, p2, p3, r, g, b, a);
            }

            stack.func_227865_b_();
        }

        /**
         * Eighteen seeded flame tongues, each a tapered quad rising from inside the ball along a
         * surface normal.
         */
        private static void drawSurfaceTongues(MatrixStack stack, IVertexBuilder builder, float radius, float age, float spinDegrees, int seed, int r, int g, int b, int a) {
            if (radius <= 0.010F || a <= 0) {
                return;
            }

            for (int i = 0; i < 18; i++) {
                // Each tongue has a seeded base angle, turns with the ball's spin, and drifts at
                // its own seeded rate.
                double theta = random01(seed, i, 1.2D) * Math.PI * 2D + Math.toRadians(spinDegrees) + age * (0.025D + random01(seed, i, 2.1D) * 0.035D);
                double y = random01(seed, i, 3.4D) * 1.72D - 0.86D;
                // y is limited to ±0.86, so xz is at least about 0.51 and normal is always a unit
                // vector away from the poles.
                double xz = Math.sqrt(Math.max(0D, 1D - y * y));
                Vector3d normal = new Vector3d(Math.cos(theta) * xz, y, Math.sin(theta) * xz);
                // normal × up is the horizontal tangent; the fallback covers a vertical normal,
                // which the y limit already avoids.
                Vector3d tangent = safeNormalize(normal.func_72431_c(new Vector3d(0D, 1D, 0D)), new Vector3d(1D, 0D, 0D));
                // Seeded length from 0.28 to 0.70 plus a ±0.08 sway, so tips reach 1.32 to 1.82
                // radius.
                double lick = 0.28D + random01(seed, i, 4.8D) * 0.42D + Math.sin(age * 0.22D + theta) * 0.08D;
                double width = (0.080D + random01(seed, i, 5.6D) * 0.100D) * radius;

                // The base starts at 82% radius, inside the ball, and the tip is 18% as wide as
                // the base.
                Vector3d base = normal.func_186678_a(radius * 0.82D);
                Vector3d tip = normal.func_186678_a(radius * (1.04D + lick));
                addQuad(stack, builder,
                        base.func_178788_d(tangent.func_186678_a(width)),
                        base.func_178787_e(tangent.func_186678_a(width)),
                        tip.func_178787_e(tangent.func_186678_a(width * 0.18D)),
                        tip.func_178788_d(tangent.func_186678_a(width * 0.18D)),
                        r, g, b, MathHelper.func_76125_a((int) (a * (0.62F + (float) random01(seed, i, 6.1D) * 0.38F)), 0, 255));
            }
        }

        /**
         * Draws two crossing tapered ribbons trailing behind the ball, opposite to forward.
         */
        private static void drawFlameStream(MatrixStack stack, IVertexBuilder builder, Vector3d forward, Vector3d side, Vector3d up, float length, float width, int r, int g, int b, int a) {
            if (length <= 0.010F || width <= 0.010F || a <= 0) {
                return;
            }

            // The head starts just behind centre, the mid point is at 46% of length and the tail
            // at full length.
            Vector3d head = forward.func_186678_a(-0.18D);
            Vector3d mid = forward.func_186678_a(-length * 0.46F);
            Vector3d tail = forward.func_186678_a(-length);

            drawTaperedRibbon(stack, builder, head, mid, tail, side, width, r, g, b, a);
            // The second ribbon is offset along up and lies in the up plane at 56% width, greener
            // and 76% as opaque.
            drawTaperedRibbon(stack, builder,
                    head.func_178787_e(up.func_186678_a(width * 0.26F)),
                    mid.func_178787_e(up.func_186678_a(width * 0.08F)),
                    tail.func_178788_d(up.func_186678_a(width * 0.12F)),
                    up, width * 0.56F, r, MathHelper.func_76125_a(g + 62, 0, 255), b, MathHelper.func_76125_a((int) (a * 0.76F), 0, 255));
        }

        /**
         * Two quads, head to mid and mid to tail, whose half-widths shrink from 72% to 45% to 8%
         * of width.
         */
        private static void drawTaperedRibbon(MatrixStack stack, IVertexBuilder builder, Vector3d head, Vector3d mid, Vector3d tail, Vector3d side, float width, int r, int g, int b, int a) {
            Vector3d headSide = side.func_186678_a(width * 0.72F);
            Vector3d midSide = side.func_186678_a(width * 0.45F);
            Vector3d tailSide = side.func_186678_a(width * 0.08F);

            addQuad(stack, builder,
                    head.func_178787_e(headSide),
                    head.func_178788_d(headSide),
                    mid.func_178788_d(midSide),
                    mid.func_178787_e(midSide),
                    r, g, b, a);

            // The back half is greener by 34 and has 58% of the alpha, so the tail fades and
            // yellows toward its end.
            addQuad(stack, builder,
                    mid.func_178787_e(midSide),
                    mid.func_178788_d(midSide),
                    tail.func_178788_d(tailSide),
                    tail.func_178787_e(tailSide),
                    r, MathHelper.func_76125_a(g + 34, 0, 255), b, MathHelper.func_76125_a((int) (a * 0.58F), 0, 255));
        }

        /**
         * Horizontal perpendicular of dir; for (0,0,1) it gives (-1,0,0), and for a vertical dir
         * it is zero, so it falls back to +X.
         */
        private static Vector3d right(Vector3d dir) {
            return safeNormalize(new Vector3d(-dir.field_72449_c, 0D, dir.field_72450_a), new Vector3d(1D, 0D, 0D));
        }

        /**
         * Returns a unit vector: value if its length is over 0.001, else the fallback, else +Z.
         */
        private static Vector3d safeNormalize(Vector3d value, Vector3d fallback) {
            if (value == null || value.func_189985_c() < 1.0E-6D) {
                if (fallback == null || fallback.func_189985_c() < 1.0E-6D) {
                    return new Vector3d(0D, 0D, 1D);
                }
                return fallback.func_72432_b();
            }
            return value.func_72432_b();
        }

        /**
         * Seeded hash that returns the fraction of a scaled sine, in [0,1); each salt gives an
         * unrelated value for the same seed and index.
         */
        private static double random01(int seed, int index, double salt) {
            double value = Math.sin(seed * 12.9898D + index * 78.233D + salt * 37.719D) * 43758.5453D;
            return value - Math.floor(value);
        }

        /**
         * Transforms the four corners by the current stack entry and maps them onto the whole
         * texture, 0..1 in u and v.
         */
        private static void addQuad(MatrixStack stack, IVertexBuilder builder, Vector3d p0, Vector3d p1, Vector3d p2, Vector3d p3, int r, int g, int b, int a) {
            MatrixStack.Entry entry = stack.func_227866_c_();
            Matrix4f matrix = entry.func_227870_a_();
            Matrix3f normal = entry.func_227872_b_();

            addVertex(builder, matrix, normal, p0, 0F, 1F, r, g, b, a);
            addVertex(builder, matrix, normal, p1, 1F, 1F, r, g, b, a);
            addVertex(builder, matrix, normal, p2, 1F, 0F, r, g, b, a);
            addVertex(builder, matrix, normal, p3, 0F, 0F, r, g, b, a);
        }

        /**
         * Writes position, colour, UV, the default overlay, full light and an up normal, in the
         * order the vertex format expects.
         */
        private static void addVertex(IVertexBuilder builder, Matrix4f matrix, Matrix3f normal, Vector3d pos, float u, float v, int r, int g, int b, int a) {
            builder.func_227888_a_(matrix, (float) pos.field_72450_a, (float) pos.field_72448_b, (float) pos.field_72449_c)
                    .func_225586_a_(r, g, b, a)
                    .func_225583_a_(u, v)
                    .func_227891_b_(OverlayTexture.field_229196_a_)
                    .func_227886_a_(FULL_LIGHT)
                    .func_227887_a_(normal, 0F, 1F, 0F)
                    .func_181675_d();
        }

        /**
         * Like addQuad but for the opaque body: no UV spread and alpha fixed at 255.
         */
        private static void addBodyQuad(MatrixStack stack, IVertexBuilder builder, Vector3d p0, Vector3d p1, Vector3d p2, Vector3d p3, int r, int g, int b) {
            MatrixStack.Entry entry = stack.func_227866_c_();
            Matrix4f matrix = entry.func_227870_a_();
            Matrix3f normal = entry.func_227872_b_();

            addBodyVertex(builder, matrix, normal, p0, r, g, b);
            addBodyVertex(builder, matrix, normal, p1, r, g, b);
            addBodyVertex(builder, matrix, normal, p2, r, g, b);
            addBodyVertex(builder, matrix, normal, p3, r, g, b);
        }

        /**
         * Every body vertex uses UV 0,0, so colour comes only from the per-quad heat values.
         */
        private static void addBodyVertex(IVertexBuilder builder, Matrix4f matrix, Matrix3f normal, Vector3d pos, int r, int g, int b) {
            builder.func_227888_a_(matrix, (float) pos.field_72450_a, (float) pos.field_72448_b, (float) pos.field_72449_c)
                    .func_225586_a_(r, g, b, 0xFF)
                    .func_225583_a_(0F, 0F)
                    .func_227891_b_(OverlayTexture.field_229196_a_)
                    .func_227886_a_(FULL_LIGHT)
                    .func_227887_a_(normal, 0F, 1F, 0F)
                    .func_181675_d();
        }

        /**
         * The base renderer receives the flame texture; the layers bind their own textures through
         * their render types.
         */
        @Override
        public ResourceLocation func_110775_a(GreatFireballProjectiles.GreatFireballProjectile entity) {
            return FLAME_TEXTURE;
        }
    }

    /**
     * Extends RenderType to reach its protected factory and state fields.
     */
    @OnlyIn(Dist.CLIENT)
    private static class FireballRenderTypes extends RenderType {

        /**
         * Blending with SRC_ALPHA and ONE adds each layer's colour scaled by alpha, so overlapping
         * layers brighten; the teardown restores the default blend.
         */
        private static final RenderState.TransparencyState ADDITIVE_TRANSPARENCY = new RenderState.TransparencyState(
                "iceeramen_great_fireball_additive_transparency",
                () -> {
                    RenderSystem.enableBlend();
                    RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
                },
                () -> {
                    RenderSystem.disableBlend();
                    RenderSystem.defaultBlendFunc();
                }
        );

        /**
         * Required by the subclassing; the factories below build types through the inherited
         * static factory instead.
         */
        private FireballRenderTypes(String name, VertexFormat format, int bufferStrategy, int priority, boolean validCallsite, boolean textureFlag, Runnable enableState, Runnable disableState) {
            super(name, format, bufferStrategy, priority, validCallsite, textureFlag, enableState, disableState);
        }

        /**
         * Textured, additive quad type with a 256 KB buffer; the caller's flag is passed through,
         * so flame and core types differ only in that flag and texture.
         */
        private static RenderType additive(String name, ResourceLocation texture, boolean textureFlag) {
            return func_228633_a_(
                    name,
                    DefaultVertexFormats.field_227849_i_,
                    GL11.GL_QUADS,
                    256 * 1024,
                    true,
                    textureFlag,
                    State.func_228694_a_()
                            .func_228724_a_(new RenderState.TextureState(texture, false, false))
                            .func_228726_a_(ADDITIVE_TRANSPARENCY)
                            .func_228716_a_(field_228533_y_)
                            .func_228713_a_(field_228517_i_)
                            .func_228714_a_(field_228491_A_)
                            .func_228719_a_(field_228529_u_)
                            .func_228722_a_(field_228531_w_)
                            .func_228727_a_(field_228496_F_)
                            .func_228728_a_(true)
            );
        }

        /**
         * Untextured quad type for the opaque body, built with its own state choices and false for
         * both flags and for the final setting.
         */
        private static RenderType body(String name) {
            return func_228633_a_(
                    name,
                    DefaultVertexFormats.field_227849_i_,
                    GL11.GL_QUADS,
                    256 * 1024,
                    false,
                    false,
                    State.func_228694_a_()
                            .func_228724_a_(field_228523_o_)
                            .func_228726_a_(field_228510_b_)
                            .func_228716_a_(field_228533_y_)
                            .func_228723_a_(field_228520_l_)
                            .func_228714_a_(field_228491_A_)
                            .func_228719_a_(field_228529_u_)
                            .func_228722_a_(field_228531_w_)
                            .func_228727_a_(field_228495_E_)
                            .func_228728_a_(false)
            );
        }
    }
}
