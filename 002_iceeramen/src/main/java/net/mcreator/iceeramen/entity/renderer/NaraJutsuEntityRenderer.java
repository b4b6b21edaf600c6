/*
 * Draws two shadow-technique entities on the client as flat black translucent shapes lying on the
 * ground, plus a spiral that rises around a target, all rebuilt from quads every frame. Each
 * renderer reads the entity's alphas, state number, path points, trap centre and timing, then
 * calls the shared static helpers. Path points are measured by horizontal arc length, edge and
 * ring points get sine wobble seeded from the entity, and each point is dropped onto the block
 * below by a downward ray. drawQuad then emits four fully lit vertices into the single
 * SHADOW_RENDER buffer, inside one matching pair of matrix-stack calls per entity.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.mcreator.iceeramen.systems.jutsu.NaraJutsuEntities;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderState;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;

/**
 * Keeps no instance state. The two nested renderers share the constants, path maths, vertex
 * emission and render type declared at this level, and each nested class adds its own shape
 * builders.
 */
@OnlyIn(Dist.CLIENT)
public class NaraJutsuEntityRenderer {
    /**
     * Packed light given to every vertex and to the superclass render call, so the shadow looks
     * equally dark whatever the block light or sky light is where it lies.
     */
    private static final int FULL_LIGHT = 0xF000F0;
    /**
     * Texture bound by SHADOW_RENDER. Every vertex is coloured 0,0,0, so the shapes come out black
     * and only the per-vertex alpha decides how see-through each part is.
     */
    private static final ResourceLocation EMPTY_TEXTURE = new ResourceLocation("minecraft", "textures/block/white_concrete.png");
    /**
     * One render type shared by both renderers and every draw helper. It is built once with the
     * sorting flag on, so overlapping translucent quads get ordered before they are drawn.
     */
    private static final RenderType SHADOW_RENDER = NaraRenderTypes.translucent("iceeramen_nara_shadow_ground", EMPTY_TEXTURE, true);
    /**
     * Up axis that safeRight uses to get a horizontal side direction for any travel direction.
     */
    private static final Vector3d WORLD_UP = new Vector3d(0, 1, 0);
    private static final int STRIP_SEGMENTS = 42;
    /**
     * Number of angular slices in drawOrganicDisc and drawDisc. Each slice is one quad, so each
     * ring or disc costs 64 quads.
     */
    private static final int POOL_SEGMENTS = 64;
    /**
     * Candidate flecks per frame in renderGroundFlecks. On short paths some candidates are
     * skipped, so fewer may be drawn.
     */
    private static final int FLECK_COUNT = 34;
    /**
     * Multiplies all three ring radii in renderTrapPool. With 3.0, the outermost ring reaches 1.52
     * * 3 = 4.56 before wobble is applied.
     */
    private static final float TRAP_POOL_SCALE = 3.0F;
    /**
     * Full turns the strangle spiral makes from base to top. coilPoint and coilRadial map progress
     * 1 to an angle of 2π times this value.
     */
    private static final double STRANGLE_COIL_TURNS = 3.0D;
    /**
     * Segment count for a fully grown coil. drawShadowCoil scales it by the grown fraction, which
     * keeps about 144 / 3 = 48 segments per turn at any height.
     */
    private static final int STRANGLE_COIL_SEGMENTS = 144;
    /**
     * Coil radius multipliers before and after tightening. renderStrangleCoil blends from 1.90
     * down to 0.86 as constriction goes from 0 to 1.
     */
    private static final double STRANGLE_COIL_FORM_RADIUS_SCALE = 1.90D;
    private static final double STRANGLE_COIL_TIGHT_RADIUS_SCALE = 0.86D;
    /**
     * How long the tightening lasts, counted from hold age 22. Jiggle then fades in over the next
     * STRANGLE_COIL_JIGGLE_FADE_TICKS, so it is fully on from age 29.
     */
    private static final float STRANGLE_COIL_CONSTRICT_TICKS = 4.0F;
    private static final float STRANGLE_COIL_JIGGLE_FADE_TICKS = 3.0F;
    /**
     * Peak radial and vertical offsets the coil jiggle adds in coilPoint. They are only reached
     * when jiggle is 1 and the sample lies above the anchored base.
     */
    private static final double STRANGLE_COIL_JIGGLE_RADIUS = 0.045D;
    private static final double STRANGLE_COIL_JIGGLE_HEIGHT = 0.018D;

    /**
     * Event handler that ties each shadow entity type to its renderer factory. Its method is not
     * static, so an instance of this class must be registered on the event bus for it to run.
     */
    public static class ModelRegisterHandler {
        @SubscribeEvent
        @OnlyIn(Dist.CLIENT)
        public void registerModels(ModelRegistryEvent event) {
            // Each factory is a constructor reference that receives the renderer manager.
            // Possession entities get CustomRender and strangle entities get StrangleRender.
            RenderingRegistry.registerEntityRenderingHandler(NaraJutsuEntities.SHADOW_POSSESSION, CustomRender::new);
            RenderingRegistry.registerEntityRenderingHandler(NaraJutsuEntities.SHADOW_STRANGLE, StrangleRender::new);
        }
    }

    /**
     * Renders the possession shadow. Depending on the entity's alphas, this is a wobbling strip
     * along its path with specks, a three-ring pool at the trap centre, and a pulsing pool at the
     * origin when the technique misses.
     */
    @OnlyIn(Dist.CLIENT)
    public static class CustomRender extends EntityRenderer<NaraJutsuEntities.ShadowPossessionEntity> {
        public CustomRender(EntityRendererManager renderManager) {
            super(renderManager);
            this.field_76989_e = 0.0F;
        }

        /**
         * Every shape comes from the entity's own alpha getters, so fading is driven by entity
         * state rather than by this renderer. Each sub-renderer checks its own alpha and may draw
         * nothing.
         */
        @Override
        public void func_225623_a_(NaraJutsuEntities.ShadowPossessionEntity entity, float entityYaw, float partialTicks,
                                   MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight) {
            // An overall alpha at or below 0.01 skips all drawing, including the trap and miss
            // pools, whatever their own alphas are.
            float alpha = entity.getVisualAlpha(partialTicks);
            if (alpha <= 0.01F)
                return;

            matrixStack.func_227860_a_();
            IVertexBuilder builder = buffer.getBuffer(SHADOW_RENDER);
            // Animation clock in ticks, with partialTicks added so the sine wobbles move smoothly
            // between game ticks instead of stepping once per tick.
            float time = entity.field_70173_aa + partialTicks;
            // In state 2 the strip and its specks fade by the separate miss-path alpha. In every
            // other state they use the overall alpha.
            float pathAlpha = entity.getState() == 2 ? entity.getMissPathAlpha(partialTicks) : alpha;
            // All four layers write into the same builder under one matrix-stack entry, and their
            // coordinates are offsets from the entity position.
            renderShadowStrip(entity, time, pathAlpha, partialTicks, matrixStack, builder);
            renderGroundFlecks(entity, time, pathAlpha, partialTicks, matrixStack, builder);
            renderTrapPool(entity, time, partialTicks, matrixStack, builder);
            renderMissTrapPool(entity, time, partialTicks, matrixStack, builder);
            matrixStack.func_227865_b_();
            // Passes FULL_LIGHT instead of the received packedLight, so whatever the superclass
            // draws is fully lit, like the shadow itself.
            super.func_225623_a_(entity, entityYaw, partialTicks, matrixStack, buffer, FULL_LIGHT);
        }

        @Override
        public ResourceLocation func_110775_a(NaraJutsuEntities.ShadowPossessionEntity entity) {
            return EMPTY_TEXTURE;
        }

        /**
         * Builds the strip as one quad per path segment. Each end of a quad is the pair of edge
         * points at that path point, so the strip bends with the path and narrows toward both
         * ends.
         */
        private static void renderShadowStrip(NaraJutsuEntities.ShadowPossessionEntity entity, float time, float alpha, float partialTicks,
                                              MatrixStack stack, IVertexBuilder builder) {
            Vector3d[] path = entity.getPathPoints();
            double[] distances = pathDistances(path);
            double length = pathTotalLength(distances);
            // Stops when there is no segment or the total horizontal length is 0.08 or less. This
            // also avoids dividing by a near-zero length when computing t below.
            if (path.length < 2 || length <= 0.08D)
                return;

            // Integer from the entity that seeds every random phase. One shadow keeps the same
            // shape on every frame, while two shadows cast at once wobble differently.
            int seed = entity.func_145782_y();
            for (int i = 0; i < path.length - 1; i++) {
                // t is the fraction of arc length reached at each path point. For points (0,0,0),
                // (3,0,4) and (3,0,10), the distances are 0, 5 and 11, so the middle point has t =
                // 5/11 ≈ 0.45.
                float t0 = (float) (distances[i] / length);
                float t1 = (float) (distances[i + 1] / length);
                // Tangents are computed per path point rather than per segment. The end edge of
                // segment i therefore uses the same inputs as the start edge of segment i+1, so
                // the two quads share exact corners and leave no gaps.
                Vector3d tangent0 = pathTangent(path, i);
                Vector3d tangent1 = pathTangent(path, i + 1);
                Vector3d left0 = curvedEdgePoint(entity, path[i], tangent0, t0, -1, time, seed);
                Vector3d right0 = curvedEdgePoint(entity, path[i], tangent0, t0, 1, time, seed);
                Vector3d left1 = curvedEdgePoint(entity, path[i + 1], tangent1, t1, -1, time, seed);
                Vector3d right1 = curvedEdgePoint(entity, path[i + 1], tangent1, t1, 1, time, seed);
                // Alpha is computed at both ends and drawQuad blends between them, so brightness
                // changes smoothly along the strip rather than stepping at each segment.
                float a0 = stripAlpha(t0, alpha);
                float a1 = stripAlpha(t1, alpha);
                // The corner order left0, right0, right1, left1 puts a0 on the start pair and a1
                // on the end pair, matching how drawQuad assigns its two alphas.
                drawQuad(stack, builder, left0, right0, right1, left1, 0, 0, 0, a0, a1);
            }
        }

        /**
         * Scatters up to FLECK_COUNT thin dark specks along the path. Each speck's position, size
         * and alpha come from random01 with a fixed salt, so they stay in place from frame to
         * frame.
         */
        private static void renderGroundFlecks(NaraJutsuEntities.ShadowPossessionEntity entity, float time, float alpha, float partialTicks,
                                               MatrixStack stack, IVertexBuilder builder) {
            Vector3d[] path = entity.getPathPoints();
            double[] distances = pathDistances(path);
            double length = pathTotalLength(distances);
            // Needs a path longer than 1.0 and an alpha above 0.04. Below these values the specks
            // would be too crowded or too faint to matter.
            if (path.length < 2 || length <= 1.0D || alpha <= 0.04F)
                return;

            int seed = entity.func_145782_y();
            for (int i = 0; i < FLECK_COUNT; i++) {
                // Random position along the path, as a fraction of its length. Specks past the
                // cutoff are skipped, and the cutoff is length/25 clamped to 0.08..1. For a 5-long
                // path that gives 0.2, so only specks with t ≤ 0.2 are drawn, and from length 25
                // upward all 34 can appear.
                float t = (float) random01(seed, i, 31.0D);
                if (t > MathHelper.func_76131_a((float) (length / 25.0D), 0.08F, 1.0F))
                    continue;

                PathSample sample = samplePath(path, distances, length * t);
                Vector3d dir = safeNormalize(sample.tangent, new Vector3d(0, 0, 1));
                Vector3d right = safeRight(dir);
                // Sideways offset spans a width that follows organicBody. At mid-path (body 1) it
                // reaches ±0.535, and at the ends (body 0.42) about ±0.355.
                double side = (random01(seed, i, 37.0D) - 0.5D) * (0.45D + organicBody(t) * 0.62D);
                // Slow sideways sway of at most ±0.045. Each speck's phase comes from its own
                // random value, so the specks do not move in step.
                double drift = Math.sin(time * 0.045D + t * 13.0D + random01(seed, i, 41.0D) * 6.28318D) * 0.045D;

                double localX = sample.point.field_72450_a + right.field_72450_a * (side + drift);
                double localZ = sample.point.field_72449_c + right.field_72449_c * (side + drift);
                // Passes fallback 0, so a speck with no block below it sits at entity height plus
                // the 0.035 lift. The extra 0.004 keeps the speck just above the strip underneath.
                double localY = sampleGroundLocalY(entity, localX, localZ, 0.0D);
                Vector3d center = new Vector3d(localX, localY + 0.004D, localZ);

                // These are half-sizes: the quad spans ±forward and ±lateral, so a speck ends up
                // 0.12–0.44 long and 0.024–0.08 wide.
                float fleckLength = 0.06F + (float) random01(seed, i, 47.0D) * 0.16F;
                float fleckWidth = 0.012F + (float) random01(seed, i, 53.0D) * 0.028F;
                // Speck alpha follows the strip's alpha profile, so specks near the tail fade out
                // with it, scaled to between 10% and 23% of the strip alpha.
                float fleckAlpha = alpha * stripAlpha(t, 1.0F) * (0.10F + (float) random01(seed, i, 59.0D) * 0.13F);
                Vector3d forward = dir.func_186678_a(fleckLength);
                Vector3d lateral = right.func_186678_a(fleckWidth);
                // Corners go around the speck centre as (−f−l), (+f−l), (+f+l), (−f+l), giving a
                // rectangle aligned with the path direction at that point.
                drawQuad(stack, builder, center.func_178788_d(forward).func_178788_d(lateral), center.func_178787_e(forward).func_178788_d(lateral),
                        center.func_178787_e(forward).func_178787_e(lateral), center.func_178788_d(forward).func_178787_e(lateral), 0, 0, 0, fleckAlpha, fleckAlpha);
            }
        }

        /**
         * Draws the pool at the trap centre as one filled disc and two wider rings. The overlap
         * darkens the middle and fades toward the rim.
         */
        private static void renderTrapPool(NaraJutsuEntities.ShadowPossessionEntity entity, float time, float partialTicks,
                                           MatrixStack stack, IVertexBuilder builder) {
            float alpha = entity.getTrapAlpha(partialTicks);
            if (alpha <= 0.01F)
                return;

            // The trap centre is given in world coordinates, so the entity position is subtracted
            // to get the local offsets used by all the drawing.
            Vector3d origin = entity.func_213303_ch();
            Vector3d centerWorld = entity.getTrapCenter(partialTicks);
            double localX = centerWorld.field_72450_a - origin.field_72450_a;
            double localZ = centerWorld.field_72449_c - origin.field_72449_c;
            // Uses the trap centre's own height as the ray fallback, so with no block hit the pool
            // stays at the trap's level instead of the entity's level.
            double localY = sampleGroundLocalY(entity, localX, localZ, centerWorld.field_72448_b - origin.field_72448_b) + 0.006D;
            Vector3d center = new Vector3d(localX, localY, localZ);

            // With scale 3, the radii are 0–2.64, 2.04–3.72 and 3.36–4.56, at 82%, 55% and 22% of
            // the trap alpha. Each radius range overlaps the next, so no bare gap appears between
            // the bands. The zero inner radius collapses each slice's inner edge to the centre,
            // which fills the disc.
            drawOrganicDisc(entity, center, 0.00F * TRAP_POOL_SCALE, 0.88F * TRAP_POOL_SCALE, time, alpha * 0.82F, stack, builder, 17.0D);
            drawOrganicDisc(entity, center, 0.68F * TRAP_POOL_SCALE, 1.24F * TRAP_POOL_SCALE, time, alpha * 0.55F, stack, builder, 43.0D);
            drawOrganicDisc(entity, center, 1.12F * TRAP_POOL_SCALE, 1.52F * TRAP_POOL_SCALE, time, alpha * 0.22F, stack, builder, 79.0D);
        }

        /**
         * Miss pool centred on the entity itself, made of three pulsing bands with specks
         * scattered over them.
         */
        private static void renderMissTrapPool(NaraJutsuEntities.ShadowPossessionEntity entity, float time, float partialTicks,
                                               MatrixStack stack, IVertexBuilder builder) {
            float alpha = entity.getMissTrapAlpha(partialTicks);
            if (alpha <= 0.01F)
                return;

            // Breathing offset of ±0.055 with a period of about 2π/0.16 ≈ 39 ticks. The
            // entity-derived term shifts the phase, so separate pools do not pulse in step.
            double pulse = Math.sin(time * 0.16D + entity.func_145782_y() * 0.11D) * 0.055D;
            // The centre sits at local 0,0, raised 0.008 over the ground, which is slightly more
            // than the strip's lift, so the pool draws over any strip beneath it.
            Vector3d center = new Vector3d(0, sampleGroundLocalY(entity, 0.0D, 0.0D, 0.0D) + 0.008D, 0);
            drawOrganicDisc(entity, center, 0.0F, (float) (1.06D + pulse), time, alpha * 0.54F, stack, builder, 131.0D);
            // Inner radii move by only 35% and 20% of the pulse while every outer radius moves by
            // the full pulse, so the bands widen and narrow as well as shift.
            drawOrganicDisc(entity, center, (float) (0.74D + pulse * 0.35D), (float) (1.48D + pulse), time, alpha * 0.40F, stack, builder, 167.0D);
            drawOrganicDisc(entity, center, (float) (1.28D + pulse * 0.20D), (float) (1.92D + pulse), time, alpha * 0.18F, stack, builder, 191.0D);
            renderMissTrapFlecks(entity, time, alpha, stack, builder);
        }

        /**
         * Scatters 26 specks around the entity. Each has a random angle and distance and is turned
         * 0.55 radians away from pointing straight out, which gives a swirled look.
         */
        private static void renderMissTrapFlecks(NaraJutsuEntities.ShadowPossessionEntity entity, float time, float alpha,
                                                 MatrixStack stack, IVertexBuilder builder) {
            if (alpha <= 0.04F)
                return;

            int seed = entity.func_145782_y();
            for (int i = 0; i < 26; i++) {
                double angle = random01(seed, i, 211.0D) * Math.PI * 2.0D;
                // pow with exponent 0.64 pushes random values toward 1, which biases specks toward
                // the rim. For example, 0.25 becomes about 0.41, giving a spread of 0.28 + 0.41 *
                // 1.62 ≈ 0.95. The full range is 0.28–1.90.
                double spread = 0.28D + Math.pow(random01(seed, i, 223.0D), 0.64D) * 1.62D;
                double drift = Math.sin(time * 0.055D + i * 0.71D + seed * 0.03D) * 0.035D;
                double localX = Math.cos(angle) * (spread + drift);
                double localZ = Math.sin(angle) * (spread + drift);
                double localY = sampleGroundLocalY(entity, localX, localZ, 0.0D) + 0.010D;
                Vector3d center = new Vector3d(localX, localY, localZ);

                // The forward half-length is 0.05–0.19, taken along the direction turned 0.55
                // radians from the radial direction.
                Vector3d forward = safeNormalize(new Vector3d(Math.cos(angle + 0.55D), 0.0D, Math.sin(angle + 0.55D)), new Vector3d(1.0D, 0.0D, 0.0D))
                        .func_186678_a(0.05D + random01(seed, i, 227.0D) * 0.14D);
                // Lateral is forward turned a quarter turn in the horizontal plane, normalized and
                // rescaled to a half-width of 0.012–0.038.
                Vector3d lateral = new Vector3d(-forward.field_72449_c, 0.0D, forward.field_72450_a).func_72432_b()
                        .func_186678_a(0.012D + random01(seed, i, 229.0D) * 0.026D);
                float fleckAlpha = alpha * (0.08F + (float) random01(seed, i, 233.0D) * 0.13F);
                drawQuad(stack, builder, center.func_178788_d(forward).func_178788_d(lateral), center.func_178787_e(forward).func_178788_d(lateral),
                        center.func_178787_e(forward).func_178787_e(lateral), center.func_178788_d(forward).func_178787_e(lateral), 0, 0, 0, fleckAlpha, fleckAlpha);
            }
        }

        private static Vector3d edgePoint(NaraJutsuEntities.ShadowPossessionEntity entity, Vector3d dir, Vector3d right, float length, float t,
                                          double side, float time, int seed) {
            float body = organicBody(t);
            double centerWobble = Math.sin(t * 5.6D + time * 0.055D + random01(seed, 2, 13.0D) * 6.28318D) * 0.08D * t;
            centerWobble += Math.sin(t * 13.7D - time * 0.038D + random01(seed, 4, 19.0D) * 6.28318D) * 0.035D * body;
            double taper = 1.0D - 0.34D * smoothstep(MathHelper.func_76131_a((t - 0.82F) / 0.18F, 0.0F, 1.0F));
            double width = (0.16D + body * 0.32D) * taper;
            width += Math.sin(t * 28.0D + side * 1.7D + time * 0.09D + random01(seed, 7, 23.0D) * 6.28318D) * 0.035D;
            width += Math.sin(t * 51.0D + side * 2.3D + random01(seed, 9, 29.0D) * 6.28318D) * 0.026D;
            width = Math.max(0.08D, width);

            double localX = dir.field_72450_a * length * t + right.field_72450_a * (centerWobble + side * width);
            double localZ = dir.field_72449_c * length * t + right.field_72449_c * (centerWobble + side * width);
            double localY = sampleGroundLocalY(entity, localX, localZ, 0.0D);
            return new Vector3d(localX, localY, localZ);
        }

        /**
         * Returns one edge of the possession strip at a path point: it shifts sideways from the
         * point by a shared wobble plus side times a tapering width, then snaps down to the
         * ground.
         */
        private static Vector3d curvedEdgePoint(NaraJutsuEntities.ShadowPossessionEntity entity, Vector3d point, Vector3d tangent, float t,
                                                double side, float time, int seed) {
            Vector3d right = safeRight(tangent);
            float body = organicBody(t);
            // Centre sway for the whole cross-section. The first term is multiplied by t, so the
            // tail end at t = 0 stays fixed while the rest wanders up to ±0.08 near the head. The
            // phases use fixed indexes, so every point of one entity follows the same wave.
            double centerWobble = Math.sin(t * 5.6D + time * 0.055D + random01(seed, 2, 13.0D) * 6.28318D) * 0.08D * t;
            centerWobble += Math.sin(t * 13.7D - time * 0.038D + random01(seed, 4, 19.0D) * 6.28318D) * 0.035D * body;
            // The taper is 1 until t = 0.82, then eases down to 0.66 at t = 1, which narrows the
            // head of the strip.
            double taper = 1.0D - 0.34D * smoothstep(MathHelper.func_76131_a((t - 0.82F) / 0.18F, 0.0F, 1.0F));
            // Before the ripples, the width at t = 0.5 is (0.16 + 1 * 0.32) * 1 = 0.48, and at t =
            // 1 it is (0.16 + 0.42 * 0.32) * 0.66 ≈ 0.194. The two ripples add up to ±0.061.
            // Because side appears in the ripple phase, the left and right edges ripple
            // differently. The floor of 0.08 stops the edges from crossing.
            double width = (0.16D + body * 0.32D) * taper;
            width += Math.sin(t * 28.0D + side * 1.7D + time * 0.09D + random01(seed, 7, 23.0D) * 6.28318D) * 0.035D;
            width += Math.sin(t * 51.0D + side * 2.3D + random01(seed, 9, 29.0D) * 6.28318D) * 0.026D;
            width = Math.max(0.08D, width);

            // Only X and Z come from the path point, offset along the side vector. The path
            // point's own Y is ignored because the height is always re-sampled from the ground.
            double localX = point.field_72450_a + right.field_72450_a * (centerWobble + side * width);
            double localZ = point.field_72449_c + right.field_72449_c * (centerWobble + side * width);
            double localY = sampleGroundLocalY(entity, localX, localZ, 0.0D);
            return new Vector3d(localX, localY, localZ);
        }

        /**
         * Builds a ring, or a filled disc when innerRadius is 0, from POOL_SEGMENTS quads. The rim
         * wobbles, and each call's salt gives a different wobble pattern.
         */
        private static void drawOrganicDisc(NaraJutsuEntities.ShadowPossessionEntity entity, Vector3d center, float innerRadius, float outerRadius,
                                            float time, float alpha, MatrixStack stack, IVertexBuilder builder, double salt) {
            int seed = entity.func_145782_y();
            for (int i = 0; i < POOL_SEGMENTS; i++) {
                double a0 = Math.PI * 2.0D * i / POOL_SEGMENTS;
                double a1 = Math.PI * 2.0D * (i + 1) / POOL_SEGMENTS;
                // Wobble is evaluated per slice index. Slice i's end edge and slice i+1's start
                // edge therefore get the same value, so neighbouring quads meet exactly.
                double wobble0 = poolWobble(seed, i, time, salt);
                double wobble1 = poolWobble(seed, i + 1, time, salt);

                // The inner edge takes only 35% of the wobble around a base of 0.97, while the
                // outer edge takes the full wobble around 0.96. The rim therefore ripples more
                // than the hole does.
                Vector3d inner0 = radialPoint(center, a0, innerRadius * (0.97D + wobble0 * 0.35D));
                Vector3d outer0 = radialPoint(center, a0, outerRadius * (0.96D + wobble0));
                Vector3d outer1 = radialPoint(center, a1, outerRadius * (0.96D + wobble1));
                Vector3d inner1 = radialPoint(center, a1, innerRadius * (0.97D + wobble1 * 0.35D));
                drawQuad(stack, builder, inner0, outer0, outer1, inner1, 0, 0, 0, alpha, alpha);
            }
        }

        /**
         * Angles run from +X toward +Z in the horizontal plane, and the Y value is taken unchanged
         * from the centre.
         */
        private static Vector3d radialPoint(Vector3d center, double angle, double radius) {
            return center.func_72441_c(Math.cos(angle) * radius, 0.0D, Math.sin(angle) * radius);
        }

        // Traces straight down from above the sample point to find the ground height relative to the entity.
        private static double sampleGroundLocalY(NaraJutsuEntities.ShadowPossessionEntity entity, double localX, double localZ, double fallbackLocalY) {
            // Without a world to trace in, it returns the fallback with the same 0.035 lift, so
            // the result keeps the same offset whether or not a block was hit.
            World world = entity.field_70170_p;
            if (world == null)
                return fallbackLocalY + 0.035D;

            Vector3d origin = entity.func_213303_ch();
            double worldX = origin.field_72450_a + localX;
            double worldZ = origin.field_72449_c + localZ;
            double fallbackWorldY = origin.field_72448_b + fallbackLocalY;
            // The ray runs from 2.4 above to 5.0 below the fallback height and checks block
            // collision shapes only, with fluids ignored. Ground more than 5 below, or a ceiling
            // lower than 2.4 above, changes what is found.
            BlockRayTraceResult ray = world.func_217299_a(new RayTraceContext(new Vector3d(worldX, fallbackWorldY + 2.4D, worldZ),
                    new Vector3d(worldX, fallbackWorldY - 5.0D, worldZ), RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, entity));
            // For an entity at y = 64 whose ray hits a block top at 63, this returns −1 + 0.035 =
            // −0.965. The lift keeps the shape just above the block face. A ray is traced for
            // every call, so each edge vertex and speck costs one trace per frame.
            if (ray != null && ray.func_216346_c() == RayTraceResult.Type.BLOCK)
                return ray.func_216347_e().field_72448_b - origin.field_72448_b + 0.035D;
            return fallbackLocalY + 0.035D;
        }

        /**
         * Alpha along the strip as t goes from 0 to 1. It is 0 at t = 0, fades in fully by t =
         * 0.08, peaks at 0.93 times alpha mid-path, and ends at about (0.55 + 0.42 * 0.38) * 0.8 ≈
         * 0.57 times alpha at t = 1.
         */
        private static float stripAlpha(float t, float alpha) {
            float body = organicBody(t);
            float tail = smoothstep(MathHelper.func_76131_a(t / 0.08F, 0.0F, 1.0F));
            float head = 1.0F - 0.20F * smoothstep(MathHelper.func_76131_a((t - 0.88F) / 0.12F, 0.0F, 1.0F));
            return alpha * (0.55F + body * 0.38F) * tail * head;
        }

        /**
         * Bell curve with a floor: 0.42 at both ends and 1.0 at t = 0.5. At t = 0.25 it gives 0.42
         * + 0.707 * 0.58 ≈ 0.83. Input outside 0..1 is clamped first.
         */
        private static float organicBody(float t) {
            float clamped = MathHelper.func_76131_a(t, 0.0F, 1.0F);
            float bell = (float) Math.sin(clamped * Math.PI);
            return MathHelper.func_76131_a(0.42F + bell * 0.58F, 0.0F, 1.0F);
        }

        /**
         * Sum of a slow and a fine ripple that drift in opposite directions as time passes. The
         * total stays within ±0.078, so outer radii vary between about 0.88 and 1.04 times the
         * nominal value.
         */
        private static double poolWobble(int seed, int index, float time, double salt) {
            double slow = Math.sin(index * 0.51D + time * 0.055D + random01(seed, index, salt) * 6.28318D) * 0.052D;
            double crisp = Math.sin(index * 1.37D - time * 0.032D + random01(seed, index, salt + 11.0D) * 6.28318D) * 0.026D;
            return slow + crisp;
        }
    }

    /**
     * Renders the strangle shadow in its phases: a gathering pool while charging, a wider strip
     * along the path while travelling, a miss pool, and a spiral that climbs and tightens around
     * the trap centre.
     */
    @OnlyIn(Dist.CLIENT)
    public static class StrangleRender extends EntityRenderer<NaraJutsuEntities.ShadowStrangleEntity> {
        public StrangleRender(EntityRendererManager renderManager) {
            super(renderManager);
            this.field_76989_e = 0.0F;
        }

        /**
         * The overall alpha gates everything. Past that gate the phase is chosen from the entity
         * state number, and the miss pool and coil are always attempted because each one checks
         * its own alpha.
         */
        @Override
        public void func_225623_a_(NaraJutsuEntities.ShadowStrangleEntity entity, float entityYaw, float partialTicks,
                                   MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight) {
            float alpha = entity.getVisualAlpha(partialTicks);
            if (alpha <= 0.01F)
                return;

            matrixStack.func_227860_a_();
            IVertexBuilder builder = buffer.getBuffer(SHADOW_RENDER);
            float time = entity.field_70173_aa + partialTicks;

            // State 0 draws only the charge pool and none of the path. Every other state draws the
            // path strip, and in state 3 the strip fades by the miss-path alpha.
            if (entity.getState() == 0) {
                renderChargeGather(entity, time, alpha, partialTicks, matrixStack, builder);
            } else {
                float pathAlpha = entity.getState() == 3 ? entity.getMissPathAlpha(partialTicks) : alpha;
                renderTravelStrip(entity, time, pathAlpha, partialTicks, matrixStack, builder);
            }

            // The miss pool comes before the coil, so both are queued after the strip into the
            // same sorted translucent buffer.
            renderMissTrapPool(entity, time, partialTicks, matrixStack, builder);
            renderStrangleCoil(entity, time, partialTicks, matrixStack, builder);
            matrixStack.func_227865_b_();
            super.func_225623_a_(entity, entityYaw, partialTicks, matrixStack, buffer, FULL_LIGHT);
        }

        @Override
        public ResourceLocation func_110775_a(NaraJutsuEntities.ShadowStrangleEntity entity) {
            return EMPTY_TEXTURE;
        }

        /**
         * Pool that grows with charge progress. At charge 0 it has a disc of radius 0.72 at 34%
         * alpha and a 0.52–1.28 ring at 18%. At charge 1 these become 1.27 at 56% and 0.74–2.18 at
         * 40%.
         */
        private static void renderChargeGather(NaraJutsuEntities.ShadowStrangleEntity entity, float time, float alpha, float partialTicks,
                                               MatrixStack stack, IVertexBuilder builder) {
            float charge = entity.getChargeProgress(partialTicks);
            Vector3d center = new Vector3d(0, sampleGroundLocalY(entity, 0.0D, 0.0D, 0.0D) + 0.006D, 0);
            drawDisc(entity, center, 0.0F, 0.72F + charge * 0.55F, time, alpha * (0.34F + charge * 0.22F), stack, builder, 113.0D);
            drawDisc(entity, center, 0.52F + charge * 0.22F, 1.28F + charge * 0.90F, time, alpha * (0.18F + charge * 0.22F), stack, builder, 151.0D);
            // The specks are scaled by charge, so at low charge their alpha falls below the 0.04
            // cutoff and none appear. A length of 0 selects the round scatter with a radius of 2.2
            // to 3.4.
            drawGroundFlecks(entity, time, alpha * charge, 0.0F, 2.2F + charge * 1.2F, stack, builder);
        }

        /**
         * Same per-segment strip as the possession renderer, but built with
         * strangleCurvedEdgePoint and strangleStripAlpha, so it is wider and more opaque. Specks
         * are then scattered along the same curved path.
         */
        private static void renderTravelStrip(NaraJutsuEntities.ShadowStrangleEntity entity, float time, float alpha, float partialTicks,
                                              MatrixStack stack, IVertexBuilder builder) {
            Vector3d[] path = entity.getPathPoints();
            double[] distances = pathDistances(path);
            double length = pathTotalLength(distances);
            if (path.length < 2 || length <= 0.08D)
                return;

            int seed = entity.func_145782_y();
            for (int i = 0; i < path.length - 1; i++) {
                float t0 = (float) (distances[i] / length);
                float t1 = (float) (distances[i + 1] / length);
                Vector3d tangent0 = pathTangent(path, i);
                Vector3d tangent1 = pathTangent(path, i + 1);
                Vector3d left0 = strangleCurvedEdgePoint(entity, path[i], tangent0, t0, -1, time, seed);
                Vector3d right0 = strangleCurvedEdgePoint(entity, path[i], tangent0, t0, 1, time, seed);
                Vector3d left1 = strangleCurvedEdgePoint(entity, path[i + 1], tangent1, t1, -1, time, seed);
                Vector3d right1 = strangleCurvedEdgePoint(entity, path[i + 1], tangent1, t1, 1, time, seed);
                float a0 = strangleStripAlpha(t0, alpha);
                float a1 = strangleStripAlpha(t1, alpha);
                drawQuad(stack, builder, left0, right0, right1, left1, 0, 0, 0, a0, a1);
            }

            // The specks reuse the distances and length already computed, so the path is measured
            // only once per frame.
            drawPathFlecks(entity, path, distances, length, time, alpha, stack, builder);
        }

        /**
         * Drives the coil timeline from hold age: it climbs over 22 ticks, tightens over the next
         * 4, then jiggles. It computes one shared frame (centre, outward direction and side
         * direction) and passes it to four layers.
         */
        private static void renderStrangleCoil(NaraJutsuEntities.ShadowStrangleEntity entity, float time, float partialTicks,
                                               MatrixStack stack, IVertexBuilder builder) {
            float alpha = entity.getHoldAlpha(partialTicks);
            if (alpha <= 0.01F)
                return;

            Vector3d origin = entity.func_213303_ch();
            Vector3d centerWorld = entity.getTrapCenter(partialTicks);
            double localX = centerWorld.field_72450_a - origin.field_72450_a;
            double localZ = centerWorld.field_72449_c - origin.field_72449_c;
            // Lifted 0.012 over the sampled ground, which is higher than the other pools, so the
            // coil base draws over them.
            double groundY = sampleGroundLocalY(entity, localX, localZ, centerWorld.field_72448_b - origin.field_72448_b) + 0.012D;

            // Minimums keep the coil visible for small targets. A height under 1.2 counts as 1.2
            // and a width under 0.48 counts as 0.48.
            float height = Math.max(1.20F, entity.getTrapHeight());
            float width = Math.max(0.48F, entity.getTrapWidth());
            // Ticks since the current phase began, interpolated with partialTicks and kept at 0 or
            // above, so a phase start a little in the future does not run the timeline backwards.
            float holdAge = Math.max(0.0F, entity.field_70173_aa + partialTicks - entity.getPhaseStartTick());
            // Climb goes from 0 to 1 over the first 22 ticks with ease in and ease out. At age 11
            // it is smoothstep(0.5) = 0.5.
            float climb = smoothstep(MathHelper.func_76131_a(holdAge / 22.0F, 0.0F, 1.0F));
            float constrictRaw = MathHelper.func_76131_a((holdAge - 22.0F) / STRANGLE_COIL_CONSTRICT_TICKS, 0.0F, 1.0F);
            // Tightening eases out with a cubic curve. At age 24, raw = (24 − 22) / 4 = 0.5, which
            // gives 1 − 0.5³ = 0.875, so most of the tightening happens early.
            float constrict = 1.0F - (float) Math.pow(1.0F - constrictRaw, 3.0D);
            // Squeeze is 0 when tightening starts and ends and 1 halfway through. It briefly
            // thickens and darkens the coil while it tightens.
            float squeezePulse = (float) Math.sin(constrictRaw * Math.PI);
            float jiggle = smoothstep(MathHelper.func_76131_a((holdAge - 22.0F - STRANGLE_COIL_CONSTRICT_TICKS) / STRANGLE_COIL_JIGGLE_FADE_TICKS, 0.0F,
                    1.0F));
            // Blends 1.90 toward 0.86. At constrict 0.875 this gives 1.90 − 1.04 * 0.875 ≈ 0.99.
            double radiusScale = STRANGLE_COIL_FORM_RADIUS_SCALE + (STRANGLE_COIL_TIGHT_RADIUS_SCALE - STRANGLE_COIL_FORM_RADIUS_SCALE) * constrict;

            Vector3d center = new Vector3d(localX, groundY, localZ);
            // Points from the target back along the direction the shadow came in. shadowRight is
            // that direction turned a quarter turn in the horizontal plane, so the spiral starts
            // on the side the shadow arrives from.
            Vector3d shadowOut = incomingShadowOutward(entity);
            Vector3d shadowRight = safeNormalize(new Vector3d(-shadowOut.field_72449_c, 0.0D, shadowOut.field_72450_a), new Vector3d(1.0D, 0.0D, 0.0D));
            // For a trap width of 0.6: max(0.34, 0.408) + 0.15 = 0.558. That is about 1.06 formed
            // and 0.48 tight. The smallest possible coil radius is 0.34 + 0.15 = 0.49.
            double coilRadius = Math.max(0.34D, width * 0.68D) + 0.15D;
            double coilHeight = height * 0.86D;
            // The visible top grows from 8% to 100% of the coil height as climb goes from 0 to 1.
            // For a coil height of 1.548 at climb 0.5, it is about 0.836.
            double visibleTop = coilHeight * (0.08D + 0.92D * climb);

            // A faint base disc under the coil, with a larger radius when the entity reports a
            // combo.
            drawDisc(entity, center, 0.12F, entity.isCombo() ? 1.95F : 1.65F, time, alpha * 0.26F, stack, builder, 229.0D);
            // All three layers take the same centre, frame and radiusScale. This is what lets the
            // lead-in end exactly where the spiral begins.
            drawCoilLeadIn(entity, center, shadowOut, shadowRight, coilRadius, coilHeight, visibleTop, radiusScale, squeezePulse, time, alpha, stack,
                    builder);
            drawShadowCoil(entity, center, shadowOut, shadowRight, coilRadius, coilHeight, visibleTop, radiusScale, squeezePulse, jiggle, time, alpha, stack,
                    builder);
            drawCoilSupportSmears(entity, center, shadowOut, shadowRight, coilRadius, coilHeight, visibleTop, time, alpha, stack, builder);
        }

        /**
         * Same three-band pulsing pool as the possession miss pool, but slightly larger and
         * faster: 0–1.14, 0.82–1.62 and 1.36–2.08, with ±0.065 over about 37 ticks. The round
         * speck scatter on top uses radius 2.05.
         */
        private static void renderMissTrapPool(NaraJutsuEntities.ShadowStrangleEntity entity, float time, float partialTicks,
                                               MatrixStack stack, IVertexBuilder builder) {
            float alpha = entity.getMissTrapAlpha(partialTicks);
            if (alpha <= 0.01F)
                return;

            double pulse = Math.sin(time * 0.17D + entity.func_145782_y() * 0.13D) * 0.065D;
            Vector3d center = new Vector3d(0, sampleGroundLocalY(entity, 0.0D, 0.0D, 0.0D) + 0.010D, 0);
            drawDisc(entity, center, 0.0F, (float) (1.14D + pulse), time, alpha * 0.50F, stack, builder, 263.0D);
            drawDisc(entity, center, (float) (0.82D + pulse * 0.35D), (float) (1.62D + pulse), time, alpha * 0.38F, stack, builder, 281.0D);
            drawDisc(entity, center, (float) (1.36D + pulse * 0.20D), (float) (2.08D + pulse), time, alpha * 0.16F, stack, builder, 293.0D);
            drawGroundFlecks(entity, time, alpha * 0.82F, 0.0F, 2.05F, stack, builder);
        }

        /**
         * Reverses the entity's shadow direction and normalizes it. A zero-length direction falls
         * back to +Z.
         */
        private static Vector3d incomingShadowOutward(NaraJutsuEntities.ShadowStrangleEntity entity) {
            return safeNormalize(entity.getShadowDirection().func_186678_a(-1.0D), new Vector3d(0, 0, 1));
        }

        /**
         * Draws a ground ribbon that slides in from 0.72 beyond the coil radius along shadowOut
         * and ends on the spiral's first point, so the shadow appears to run into the coil.
         */
        private static void drawCoilLeadIn(NaraJutsuEntities.ShadowStrangleEntity entity, Vector3d center, Vector3d shadowOut, Vector3d shadowRight,
                                           double coilRadius, double coilHeight, double visibleTop, double radiusScale, float squeezePulse, float time,
                                           float alpha, MatrixStack stack, IVertexBuilder builder) {
            // Nothing is drawn until the coil shows at least 0.03 of height, so the lead-in
            // appears together with the spiral.
            if (visibleTop <= 0.03D)
                return;

            int seed = entity.func_145782_y();
            final int segments = 24;
            final int samples = segments + 1;
            Vector3d[] points = new Vector3d[samples];
            Vector3d[] sides = new Vector3d[samples];
            float[] widths = new float[samples];
            float[] alphas = new float[samples];
            double scaledRadius = coilRadius * radiusScale;
            // Start of the coil computed with jiggle 0. At progress 0, the spiral's own anchorFade
            // is smoothstep(0) = 0, so its jiggle is 0 there too, and both shapes agree on this
            // point.
            Vector3d coilStart = coilPoint(center, shadowOut, shadowRight, coilRadius, coilHeight, 0.0D, radiusScale, time, seed);
            for (int i = 0; i < samples; i++) {
                float t = (float) i / segments;
                float eased = smoothstep(t);
                // The last sample is replaced by the coil start instead of the formula value,
                // because the formula leaves out the coil's radius wobble and would otherwise miss
                // the join by up to 0.03.
                if (i == segments) {
                    points[i] = coilStart;
                } else {
                    // Distance from the centre shrinks from scaledRadius + 0.72 at t = 0 to
                    // scaledRadius at t = 1, eased at both ends.
                    double inward = scaledRadius + 0.72D - 0.72D * eased;
                    // Sideways sway of up to ±0.052, multiplied by (1 − t), so it dies out toward
                    // the coil where the ribbon has to line up.
                    double sideWobble = Math.sin(time * 0.065D + t * 7.4D + seed * 0.13D) * 0.052D * (1.0D - t);
                    double lift = Math.sin(t * Math.PI) * 0.035D;
                    points[i] = center.func_178787_e(shadowOut.func_186678_a(inward))
                            .func_178787_e(shadowRight.func_186678_a(sideWobble))
                            .func_72441_c(0.0D, lift + 0.012D, 0.0D);
                }
                sides[i] = shadowRight;
                // Width blends from 0.12 at the outer end to the coil's own width at progress 0,
                // so the ribbon edges match where the two meet.
                widths[i] = MathHelper.func_219799_g(t, 0.12F, coilWidth(0.0D, time, seed, squeezePulse, 0.0F));
                // Alpha rises from 28% to 52% of alpha along the ribbon and is raised by up to 16%
                // during the squeeze.
                alphas[i] = alpha * (0.28F + 0.24F * t) * (1.0F + 0.16F * squeezePulse);
            }

            drawContinuousRibbon(stack, builder, points, sides, widths, alphas, samples);
        }

        /**
         * Samples the spiral from its base up to the visible fraction and draws it as one
         * continuous flat band whose width points away from the coil axis.
         */
        private static void drawShadowCoil(NaraJutsuEntities.ShadowStrangleEntity entity, Vector3d center, Vector3d shadowOut, Vector3d shadowRight,
                                           double coilRadius, double coilHeight, double visibleTop, double radiusScale, float squeezePulse, float jiggle,
                                           float time, float alpha, MatrixStack stack, IVertexBuilder builder) {
            // Fraction of the coil to show. coilHeight is never below 1.2 * 0.86 ≈ 1.03 here, and
            // values at or below 0.01 draw nothing.
            double maxProgress = MathHelper.func_151237_a(visibleTop / Math.max(0.1D, coilHeight), 0.0D, 1.0D);
            if (maxProgress <= 0.01D)
                return;

            int seed = entity.func_145782_y();
            // Scales the segment count with the grown fraction. At 0.54, ceil(144 * 0.54) = 78
            // segments and 79 samples. At least one segment is always drawn.
            int segments = Math.max(1, (int) Math.ceil(STRANGLE_COIL_SEGMENTS * maxProgress));
            int samples = segments + 1;
            Vector3d[] points = new Vector3d[samples];
            Vector3d[] sides = new Vector3d[samples];
            float[] widths = new float[samples];
            float[] alphas = new float[samples];
            for (int i = 0; i < samples; i++) {
                // Progress runs from 0 to the grown fraction, so the band's top edge is always the
                // growing tip.
                double t = maxProgress * i / segments;
                points[i] = coilPoint(center, shadowOut, shadowRight, coilRadius, coilHeight, t, radiusScale, jiggle, time, seed);
                // Each sample's side vector points from the axis toward that sample, so the band's
                // width lies horizontally across the coil wall.
                sides[i] = coilRadial(shadowOut, shadowRight, t);
                widths[i] = coilWidth(t, time, seed, squeezePulse, jiggle);
                alphas[i] = coilAlpha(t, maxProgress, time, alpha, squeezePulse, jiggle);
            }

            drawContinuousRibbon(stack, builder, points, sides, widths, alphas, samples);
        }

        /**
         * Width of the coil band. It is 0.142 at both ends and about 0.197 in the middle, with a
         * ±6% shimmer. The squeeze adds up to 18% and the jiggle pressure adds up to 8%. At
         * progress 0.5 with squeeze 1 and the shimmer at its peak, it is about 0.197 * 1.18 ≈
         * 0.23.
         */
        private static float coilWidth(double progress, float time, int seed, float squeezePulse, float jiggle) {
            double clamped = MathHelper.func_151237_a(progress, 0.0D, 1.0D);
            float width = (float) (0.142D + Math.sin(clamped * Math.PI) * 0.055D);
            float pressurePulse = jiggle * (0.5F + 0.5F * (float) Math.sin(time * 0.62D + clamped * 32.0D + seed * 0.09D));
            return width * (0.94F + 0.06F * (float) Math.sin(time * 0.07D + clamped * 24.0D + seed * 0.11D)) * (1.0F + 0.18F * squeezePulse
                    + 0.08F * pressurePulse);
        }

        /**
         * Alpha along the coil. The base goes from 0.48 to 0.70, the first 3.5% at the bottom dims
         * to 70%, and the last 0.12 below the tip fades down to 46%. With no squeeze at progress
         * 0.5 of a full coil, the result is 0.70 times alpha.
         */
        private static float coilAlpha(double progress, double maxProgress, float time, float alpha, float squeezePulse, float jiggle) {
            double clamped = MathHelper.func_151237_a(progress, 0.0D, 1.0D);
            float lowerFade = 0.70F + 0.30F * smoothstep(MathHelper.func_76131_a((float) (clamped / 0.035D), 0.0F, 1.0F));
            float headFade = 0.46F + 0.54F * smoothstep(MathHelper.func_76131_a((float) ((maxProgress - clamped) / 0.120D), 0.0F, 1.0F));
            float pressurePulse = jiggle * (0.5F + 0.5F * (float) Math.sin(time * 0.70D + clamped * 28.0D + maxProgress * 3.0D));
            return alpha * (0.48F + (float) Math.sin(clamped * Math.PI) * 0.22F) * lowerFade * headFade * (1.0F + 0.20F * squeezePulse
                    + 0.10F * pressurePulse);
        }

        /**
         * Turns matching arrays of centre points, side vectors, half-widths and alphas into one
         * band. Every array must hold at least `samples` entries, and fewer than two samples draw
         * nothing.
         */
        private static void drawContinuousRibbon(MatrixStack stack, IVertexBuilder builder, Vector3d[] points, Vector3d[] sides, float[] widths,
                                                 float[] alphas, int samples) {
            if (samples < 2)
                return;

            Vector3d[] left = new Vector3d[samples];
            Vector3d[] right = new Vector3d[samples];
            for (int i = 0; i < samples; i++) {
                // A zero-length side vector falls back to +X instead of producing invalid corners.
                Vector3d lateral = safeNormalize(sides[i], new Vector3d(1.0D, 0.0D, 0.0D)).func_186678_a(widths[i]);
                left[i] = points[i].func_178788_d(lateral);
                right[i] = points[i].func_178787_e(lateral);
            }

            // Neighbouring quads reuse the same left and right points, so the band has no cracks
            // between segments, and alpha blends from one sample to the next.
            for (int i = 0; i < samples - 1; i++)
                drawQuad(stack, builder, left[i], right[i], right[i + 1], left[i + 1], 0, 0, 0, alphas[i], alphas[i + 1]);
        }

        /**
         * Adds up to three faint slanted quads on the shadowOut side of the coil, one at 22%, 46%
         * and 70% of the height. Each appears only once the coil has grown past it.
         */
        private static void drawCoilSupportSmears(NaraJutsuEntities.ShadowStrangleEntity entity, Vector3d center, Vector3d shadowOut, Vector3d shadowRight,
                                                 double coilRadius, double coilHeight, double visibleTop, float time, float alpha, MatrixStack stack,
                                                 IVertexBuilder builder) {
            double maxProgress = MathHelper.func_151237_a(visibleTop / Math.max(0.1D, coilHeight), 0.0D, 1.0D);
            if (maxProgress <= 0.10D)
                return;

            int seed = entity.func_145782_y();
            for (int smear = 0; smear < 3; smear++) {
                // A smear is skipped until the grown fraction reaches its height. For example, the
                // third smear at 0.70 stays hidden while the grown fraction is 0.6.
                double baseProgress = 0.22D + smear * 0.24D;
                if (baseProgress > maxProgress)
                    continue;

                double y = coilHeight * baseProgress;
                double span = coilRadius * (0.42D + smear * 0.05D);
                double wobble = Math.sin(time * 0.055D + seed * 0.19D + smear) * 0.025D;
                // The bottom corners sit 0.58–0.62 of the coil radius out, 0.032 below the smear
                // height, and ±span sideways. The top corners sit 0.64–0.68 out, 0.040 above it,
                // and 0.82 times the span, giving a tilted trapezoid.
                Vector3d p0 = center.func_178787_e(shadowOut.func_186678_a(coilRadius * 0.58D + wobble))
                        .func_178788_d(shadowRight.func_186678_a(span))
                        .func_72441_c(0.0D, y - 0.032D, 0.0D);
                Vector3d p1 = center.func_178787_e(shadowOut.func_186678_a(coilRadius * 0.62D + wobble))
                        .func_178787_e(shadowRight.func_186678_a(span))
                        .func_72441_c(0.0D, y - 0.032D, 0.0D);
                Vector3d p2 = center.func_178787_e(shadowOut.func_186678_a(coilRadius * 0.68D + wobble))
                        .func_178787_e(shadowRight.func_186678_a(span * 0.82D))
                        .func_72441_c(0.0D, y + 0.040D, 0.0D);
                Vector3d p3 = center.func_178787_e(shadowOut.func_186678_a(coilRadius * 0.64D + wobble))
                        .func_178788_d(shadowRight.func_186678_a(span * 0.82D))
                        .func_72441_c(0.0D, y + 0.040D, 0.0D);
                // Fades each smear in over the next 0.12 of growth. With a grown fraction of 0.28,
                // the first smear has (0.28 − 0.22) / 0.12 = 0.5, so reveal = 0.5.
                float reveal = smoothstep(MathHelper.func_76131_a((float) ((maxProgress - baseProgress) / 0.12D), 0.0F, 1.0F));
                drawQuad(stack, builder, p0, p1, p2, p3, 0, 0, 0, alpha * reveal * 0.14F, alpha * reveal * 0.18F);
            }
        }

        /**
         * Coil point with no jiggle, used for the lead-in's end so it matches the spiral base.
         */
        private static Vector3d coilPoint(Vector3d center, Vector3d shadowOut, Vector3d shadowRight, double coilRadius, double coilHeight,
                                          double progress, double radiusScale, float time, int seed) {
            return coilPoint(center, shadowOut, shadowRight, coilRadius, coilHeight, progress, radiusScale, 0.0F, time, seed);
        }

        /**
         * Point on the spiral. Angle and height both grow in step with progress, the radius is the
         * scaled coil radius plus a ±0.03 wobble, and above the base the jiggle adds further
         * radial and vertical movement.
         */
        private static Vector3d coilPoint(Vector3d center, Vector3d shadowOut, Vector3d shadowRight, double coilRadius, double coilHeight,
                                          double progress, double radiusScale, float jiggle, float time, int seed) {
            double clamped = MathHelper.func_151237_a(progress, 0.0D, 1.0D);
            // Progress 1 equals three full turns (6π). At progress 0.5 the point is one and a half
            // turns up, at half the coil height.
            double angle = clamped * Math.PI * 2.0D * STRANGLE_COIL_TURNS;
            double baseHeight = coilHeight * clamped;
            double wobble = Math.sin(time * 0.060D + clamped * 19.0D + seed * 0.17D) * 0.030D;
            // anchorFade rises from 0 to 1 over the bottom 8% of progress, which keeps the base
            // still while the jiggle shakes the upper turns.
            double anchorFade = smoothstep(MathHelper.func_76131_a((float) (clamped / 0.080D), 0.0F, 1.0F));
            double radialJiggle = STRANGLE_COIL_JIGGLE_RADIUS * jiggle * anchorFade * Math.sin(time * 0.86D + clamped * 52.0D + seed * 0.23D);
            double heightJiggle = STRANGLE_COIL_JIGGLE_HEIGHT * jiggle * anchorFade * Math.sin(time * 1.08D + clamped * 41.0D + seed * 0.31D);
            double radius = coilRadius * radiusScale + wobble + radialJiggle;
            return center
                    .func_178787_e(shadowOut.func_186678_a(Math.cos(angle) * radius))
                    .func_178787_e(shadowRight.func_186678_a(Math.sin(angle) * radius))
                    .func_72441_c(0.0D, baseHeight + heightJiggle, 0.0D);
        }

        /**
         * Unit vector from the axis toward the spiral at this progress, without wobble, used as
         * the band's width direction. If it comes out zero, shadowRight is used.
         */
        private static Vector3d coilRadial(Vector3d shadowOut, Vector3d shadowRight, double progress) {
            double angle = MathHelper.func_151237_a(progress, 0.0D, 1.0D) * Math.PI * 2.0D * STRANGLE_COIL_TURNS;
            return safeNormalize(shadowOut.func_186678_a(Math.cos(angle)).func_178787_e(shadowRight.func_186678_a(Math.sin(angle))), shadowRight);
        }

        /**
         * Scatters specks in one of two layouts. When length is at most 0.01, 28 specks are spread
         * round the origin within radius. Otherwise 42 specks are placed along a straight line of
         * that length in the shadow direction.
         */
        private static void drawGroundFlecks(NaraJutsuEntities.ShadowStrangleEntity entity, float time, float alpha, float length, float radius,
                                             MatrixStack stack, IVertexBuilder builder) {
            if (alpha <= 0.04F)
                return;

            Vector3d dir = safeNormalize(entity.getShadowDirection(), new Vector3d(0, 0, 1));
            Vector3d right = safeRight(dir);
            int seed = entity.func_145782_y();
            int count = length <= 0.01F ? 28 : 42;
            for (int i = 0; i < count; i++) {
                float t = (float) random01(seed, i, 301.0D);
                double along;
                double side;
                if (length <= 0.01F) {
                    double angle = random01(seed, i, 307.0D) * Math.PI * 2.0D;
                    // Using the 0.7 power of a random value pushes specks toward the outer radius.
                    // With radius 2.05, a random value of 0.5 lands at about 2.05 * 0.62 ≈ 1.26.
                    double spread = radius * Math.pow(random01(seed, i, 311.0D), 0.7D);
                    along = Math.cos(angle) * spread;
                    side = Math.sin(angle) * spread;
                } else {
                    along = length * t;
                    side = (random01(seed, i, 313.0D) - 0.5D) * (0.80D + organicBody(t) * 0.90D);
                }

                double localX = dir.field_72450_a * along + right.field_72450_a * side;
                double localZ = dir.field_72449_c * along + right.field_72449_c * side;
                // Ground height is sampled per speck, so specks follow steps and slopes under the
                // pool.
                double localY = sampleGroundLocalY(entity, localX, localZ, 0.0D) + 0.005D;
                Vector3d center = new Vector3d(localX, localY, localZ);

                // Half-sizes, aimed along the shadow direction. A speck is 0.16–0.52 long and
                // 0.028–0.104 wide, at 8% to 24% of the given alpha.
                float fleckLength = 0.08F + (float) random01(seed, i, 317.0D) * 0.18F;
                float fleckWidth = 0.014F + (float) random01(seed, i, 331.0D) * 0.038F;
                float fleckAlpha = alpha * (0.08F + (float) random01(seed, i, 337.0D) * 0.16F);
                Vector3d forward = dir.func_186678_a(fleckLength);
                Vector3d lateral = right.func_186678_a(fleckWidth);
                drawQuad(stack, builder, center.func_178788_d(forward).func_178788_d(lateral), center.func_178787_e(forward).func_178788_d(lateral),
                        center.func_178787_e(forward).func_178787_e(lateral), center.func_178788_d(forward).func_178787_e(lateral), 0, 0, 0, fleckAlpha, fleckAlpha);
            }
        }

        private static Vector3d strangleEdgePoint(NaraJutsuEntities.ShadowStrangleEntity entity, Vector3d dir, Vector3d right, float length, float t,
                                                  double side, float time, int seed) {
            float body = organicBody(t);
            double centerWobble = Math.sin(t * 6.7D + time * 0.055D + random01(seed, 2, 401.0D) * 6.28318D) * 0.12D * t;
            centerWobble += Math.sin(t * 19.0D - time * 0.044D + random01(seed, 4, 409.0D) * 6.28318D) * 0.055D * body;
            double taper = 1.0D - 0.22D * smoothstep(MathHelper.func_76131_a((t - 0.86F) / 0.14F, 0.0F, 1.0F));
            double width = (0.22D + body * 0.44D) * taper;
            width += Math.sin(t * 34.0D + side * 1.9D + time * 0.10D + random01(seed, 7, 419.0D) * 6.28318D) * 0.05D;
            width = Math.max(0.12D, width);

            double localX = dir.field_72450_a * length * t + right.field_72450_a * (centerWobble + side * width);
            double localZ = dir.field_72449_c * length * t + right.field_72449_c * (centerWobble + side * width);
            double localY = sampleGroundLocalY(entity, localX, localZ, 0.0D);
            return new Vector3d(localX, localY, localZ);
        }

        private static Vector3d strangleCurvedEdgePoint(NaraJutsuEntities.ShadowStrangleEntity entity, Vector3d point, Vector3d tangent, float t,
                                                        double side, float time, int seed) {
            Vector3d right = safeRight(tangent);
            float body = organicBody(t);
            double centerWobble = Math.sin(t * 6.7D + time * 0.055D + random01(seed, 2, 401.0D) * 6.28318D) * 0.12D * t;
            centerWobble += Math.sin(t * 19.0D - time * 0.044D + random01(seed, 4, 409.0D) * 6.28318D) * 0.055D * body;
            double taper = 1.0D - 0.22D * smoothstep(MathHelper.func_76131_a((t - 0.86F) / 0.14F, 0.0F, 1.0F));
            double width = (0.22D + body * 0.44D) * taper;
            width += Math.sin(t * 34.0D + side * 1.9D + time * 0.10D + random01(seed, 7, 419.0D) * 6.28318D) * 0.05D;
            width = Math.max(0.12D, width);

            double localX = point.field_72450_a + right.field_72450_a * (centerWobble + side * width);
            double localZ = point.field_72449_c + right.field_72449_c * (centerWobble + side * width);
            double localY = sampleGroundLocalY(entity, localX, localZ, 0.0D);
            return new Vector3d(localX, localY, localZ);
        }

        /**
         * Places 42 specks along the curved path. Each speck takes the local direction and side at
         * its sampled distance, so the specks follow bends that the straight-line layout would cut
         * across.
         */
        private static void drawPathFlecks(NaraJutsuEntities.ShadowStrangleEntity entity, Vector3d[] path, double[] distances, double length, float time,
                                           float alpha, MatrixStack stack, IVertexBuilder builder) {
            // Needs a visible alpha, at least one segment, and a path longer than 1.0.
            if (alpha <= 0.04F || path.length < 2 || length <= 1.0D)
                return;

            int seed = entity.func_145782_y();
            for (int i = 0; i < 42; i++) {
                // Uses the same salts as drawGroundFlecks, so speck i gets the same random values
                // in both layouts.
                float t = (float) random01(seed, i, 301.0D);
                PathSample sample = samplePath(path, distances, length * t);
                Vector3d dir = safeNormalize(sample.tangent, new Vector3d(0, 0, 1));
                Vector3d right = safeRight(dir);
                double side = (random01(seed, i, 313.0D) - 0.5D) * (0.80D + organicBody(t) * 0.90D);
                double localX = sample.point.field_72450_a + right.field_72450_a * side;
                double localZ = sample.point.field_72449_c + right.field_72449_c * side;
                double localY = sampleGroundLocalY(entity, localX, localZ, 0.0D) + 0.005D;
                Vector3d center = new Vector3d(localX, localY, localZ);

                float fleckLength = 0.08F + (float) random01(seed, i, 317.0D) * 0.18F;
                float fleckWidth = 0.014F + (float) random01(seed, i, 331.0D) * 0.038F;
                float fleckAlpha = alpha * (0.08F + (float) random01(seed, i, 337.0D) * 0.16F);
                Vector3d forward = dir.func_186678_a(fleckLength);
                Vector3d lateral = right.func_186678_a(fleckWidth);
                drawQuad(stack, builder, center.func_178788_d(forward).func_178788_d(lateral), center.func_178787_e(forward).func_178788_d(lateral),
                        center.func_178787_e(forward).func_178787_e(lateral), center.func_178788_d(forward).func_178787_e(lateral), 0, 0, 0, fleckAlpha, fleckAlpha);
            }
        }

        /**
         * Ring or filled disc for the strangle pools. Each slice boundary gets one sine wobble of
         * ±0.06, with the outer edge scaled by 1 ± 0.06 and the inner edge by only 1 ± 0.018.
         */
        private static void drawDisc(NaraJutsuEntities.ShadowStrangleEntity entity, Vector3d center, float innerRadius, float outerRadius,
                                     float time, float alpha, MatrixStack stack, IVertexBuilder builder, double salt) {
            int seed = entity.func_145782_y();
            for (int i = 0; i < POOL_SEGMENTS; i++) {
                double a0 = Math.PI * 2.0D * i / POOL_SEGMENTS;
                double a1 = Math.PI * 2.0D * (i + 1) / POOL_SEGMENTS;
                // The end wobble of slice i and the start wobble of slice i+1 use the same index
                // and salt, so their shared corners match and the ring has no cracks.
                double wobble0 = Math.sin(i * 0.57D + time * 0.060D + random01(seed, i, salt) * 6.28318D) * 0.060D;
                double wobble1 = Math.sin((i + 1) * 0.57D + time * 0.060D + random01(seed, i + 1, salt) * 6.28318D) * 0.060D;

                Vector3d inner0 = center.func_72441_c(Math.cos(a0) * innerRadius * (1.0D + wobble0 * 0.30D), 0.0D, Math.sin(a0) * innerRadius * (1.0D + wobble0 * 0.30D));
                Vector3d outer0 = center.func_72441_c(Math.cos(a0) * outerRadius * (1.0D + wobble0), 0.0D, Math.sin(a0) * outerRadius * (1.0D + wobble0));
                Vector3d outer1 = center.func_72441_c(Math.cos(a1) * outerRadius * (1.0D + wobble1), 0.0D, Math.sin(a1) * outerRadius * (1.0D + wobble1));
                Vector3d inner1 = center.func_72441_c(Math.cos(a1) * innerRadius * (1.0D + wobble1 * 0.30D), 0.0D, Math.sin(a1) * innerRadius * (1.0D + wobble1 * 0.30D));
                drawQuad(stack, builder, inner0, outer0, outer1, inner1, 0, 0, 0, alpha, alpha);
            }
        }

        private static void drawSegmentRibbon(MatrixStack stack, IVertexBuilder builder, Vector3d start, Vector3d end, Vector3d side, float width, float alpha) {
            Vector3d lateral = safeNormalize(side, new Vector3d(1.0D, 0.0D, 0.0D)).func_186678_a(width);
            drawQuad(stack, builder, start.func_178788_d(lateral), start.func_178787_e(lateral), end.func_178787_e(lateral), end.func_178788_d(lateral), 0, 0, 0, alpha * 0.72F, alpha);
        }

        // Traces straight down from above the sample point to find the ground height relative to the entity.
        private static double sampleGroundLocalY(NaraJutsuEntities.ShadowStrangleEntity entity, double localX, double localZ, double fallbackLocalY) {
            // Same downward ray as the possession version: 2.4 above to 5.0 below the fallback
            // height, with a 0.035 lift whether a block is hit or not.
            World world = entity.field_70170_p;
            if (world == null)
                return fallbackLocalY + 0.035D;

            Vector3d origin = entity.func_213303_ch();
            double worldX = origin.field_72450_a + localX;
            double worldZ = origin.field_72449_c + localZ;
            double fallbackWorldY = origin.field_72448_b + fallbackLocalY;
            BlockRayTraceResult ray = world.func_217299_a(new RayTraceContext(new Vector3d(worldX, fallbackWorldY + 2.4D, worldZ),
                    new Vector3d(worldX, fallbackWorldY - 5.0D, worldZ), RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, entity));
            if (ray != null && ray.func_216346_c() == RayTraceResult.Type.BLOCK)
                return ray.func_216347_e().field_72448_b - origin.field_72448_b + 0.035D;
            return fallbackLocalY + 0.035D;
        }

        /**
         * Fades in faster than the possession strip (fully by t = 0.06) and dims less at the head
         * (12%). This gives about 0.98 times alpha at mid-path and (0.64 + 0.42 * 0.34) * 0.88 ≈
         * 0.69 times alpha at t = 1.
         */
        private static float strangleStripAlpha(float t, float alpha) {
            float body = organicBody(t);
            float tail = smoothstep(MathHelper.func_76131_a(t / 0.06F, 0.0F, 1.0F));
            float head = 1.0F - 0.12F * smoothstep(MathHelper.func_76131_a((t - 0.90F) / 0.10F, 0.0F, 1.0F));
            return alpha * (0.64F + body * 0.34F) * tail * head;
        }
    }

    /**
     * Running total of horizontal distance from the first point; Y differences are ignored because
     * the shapes are draped on the ground later. Points (0,0,0), (3,0,4) and (3,0,10) give 0, 5,
     * 11. A null path gives an empty array.
     */
    private static double[] pathDistances(Vector3d[] path) {
        double[] distances = new double[path == null ? 0 : path.length];
        if (path == null)
            return distances;
        for (int i = 1; i < path.length; i++) {
            Vector3d previous = path[i - 1];
            Vector3d current = path[i];
            double dx = current.field_72450_a - previous.field_72450_a;
            double dz = current.field_72449_c - previous.field_72449_c;
            distances[i] = distances[i - 1] + Math.sqrt(dx * dx + dz * dz);
        }
        return distances;
    }

    /**
     * The total is the last running distance, or 0 for an empty or null array, so callers can test
     * the length without checking the path first.
     */
    private static double pathTotalLength(double[] distances) {
        return distances == null || distances.length == 0 ? 0.0D : distances[distances.length - 1];
    }

    /**
     * Direction at a point, taken from its neighbours on both sides where there are any. The first
     * and last points use their single neighbour. At index 1 of the example path it is (3,0,10) −
     * (0,0,0), normalized. Zero differences fall back to +Z.
     */
    private static Vector3d pathTangent(Vector3d[] path, int index) {
        if (path == null || path.length < 2)
            return new Vector3d(0, 0, 1);
        int previous = Math.max(0, index - 1);
        int next = Math.min(path.length - 1, index + 1);
        if (previous == next)
            next = Math.min(path.length - 1, previous + 1);
        return safeNormalize(path[next].func_178788_d(path[previous]), new Vector3d(0, 0, 1));
    }

    /**
     * Finds the point at a given arc distance, using the cumulative distances. The distance is
     * clamped to 0..total and the first segment whose end reaches it is found. X and Z are
     * interpolated and Y is set to 0. With distances 0, 5, 11, a distance of 8 lands halfway along
     * the second segment at (3,0,7).
     */
    private static PathSample samplePath(Vector3d[] path, double[] distances, double distance) {
        if (path == null || path.length == 0)
            return new PathSample(Vector3d.field_186680_a, new Vector3d(0, 0, 1));
        // A single point, or distances that do not match the path length, give the first point
        // with a +Z tangent instead of interpolating.
        if (path.length == 1 || distances == null || distances.length != path.length)
            return new PathSample(path[0], new Vector3d(0, 0, 1));

        double clamped = MathHelper.func_151237_a(distance, 0.0D, pathTotalLength(distances));
        for (int i = 1; i < path.length; i++) {
            if (clamped <= distances[i]) {
                double previousDistance = distances[i - 1];
                // Segment lengths have a floor of 0.001, so repeated points do not cause a
                // division by zero. The tangent for such a segment falls back to the tangent at
                // its end point.
                double segmentLength = Math.max(0.001D, distances[i] - previousDistance);
                double t = MathHelper.func_151237_a((clamped - previousDistance) / segmentLength, 0.0D, 1.0D);
                Vector3d point = new Vector3d(MathHelper.func_219803_d(t, path[i - 1].field_72450_a, path[i].field_72450_a), 0.0D,
                        MathHelper.func_219803_d(t, path[i - 1].field_72449_c, path[i].field_72449_c));
                Vector3d tangent = safeNormalize(path[i].func_178788_d(path[i - 1]), pathTangent(path, i));
                return new PathSample(point, tangent);
            }
        }
        // Only reached when no segment end reaches the clamped distance, in which case the last
        // point and its tangent are returned.
        return new PathSample(path[path.length - 1], pathTangent(path, path.length - 1));
    }

    /**
     * Fixed pair returned by samplePath: a position whose Y is ignored, and a normalized
     * horizontal direction.
     */
    private static final class PathSample {
        private final Vector3d point;
        private final Vector3d tangent;

        private PathSample(Vector3d point, Vector3d tangent) {
            this.point = point;
            this.tangent = tangent;
        }
    }

    /**
     * Emits one quad. p1 and p2 get alpha0 and p3 and p4 get alpha1, which gives a gradient from
     * the first edge to the second. UVs cover the whole texture. Callers list the corners in order
     * around the quad.
     */
    private static void drawQuad(MatrixStack stack, IVertexBuilder builder, Vector3d p1, Vector3d p2, Vector3d p3, Vector3d p4, int r, int g, int b,
                                 float alpha0, float alpha1) {
        // Skips the quad when both alphas would convert to 0: 0.003 * 255 ≈ 0.77, which truncates
        // to 0.
        if (alpha0 <= 0.003F && alpha1 <= 0.003F)
            return;

        // Reads the current matrices from the stack, so every vertex is placed relative to the
        // renderer's translated entity position.
        Matrix4f matrix = stack.func_227866_c_().func_227870_a_();
        Matrix3f normal = stack.func_227866_c_().func_227872_b_();
        vertex(builder, matrix, normal, p1, 0.0F, 1.0F, r, g, b, alpha0);
        vertex(builder, matrix, normal, p2, 1.0F, 1.0F, r, g, b, alpha0);
        vertex(builder, matrix, normal, p3, 1.0F, 0.0F, r, g, b, alpha1);
        vertex(builder, matrix, normal, p4, 0.0F, 0.0F, r, g, b, alpha1);
    }

    /**
     * Writes one vertex with position, colour, UV, overlay, FULL_LIGHT and an upward normal, in
     * the order the vertex format expects.
     */
    private static void vertex(IVertexBuilder builder, Matrix4f matrix, Matrix3f normal, Vector3d point, float u, float v, int r, int g, int b, float alpha) {
        // Alpha is scaled to 0–255, truncated, and clamped. For example, 0.5 becomes 127, 1.2 is
        // capped at 255, and any negative value becomes 0.
        builder.func_227888_a_(matrix, (float) point.field_72450_a, (float) point.field_72448_b, (float) point.field_72449_c)
                .func_225586_a_(r, g, b, MathHelper.func_76125_a((int) (alpha * 255.0F), 0, 255)).func_225583_a_(u, v)
                .func_227891_b_(OverlayTexture.field_229196_a_).func_227886_a_(FULL_LIGHT).func_227887_a_(normal, 0.0F, 1.0F, 0.0F).func_181675_d();
    }

    /**
     * Horizontal unit vector perpendicular to the direction and WORLD_UP. For a vertical or
     * zero-length direction, the result is near zero, so +X is used instead.
     */
    private static Vector3d safeRight(Vector3d direction) {
        Vector3d right = safeNormalize(direction, new Vector3d(0, 0, 1)).func_72431_c(WORLD_UP);
        if (right.func_189985_c() < 0.000001D)
            right = new Vector3d(1, 0, 0);
        return safeNormalize(right, new Vector3d(1, 0, 0));
    }

    /**
     * A vector whose squared length is below 1e-6 (length under 0.001) is treated as zero. The
     * fallback is used in that case, and if the fallback is also null or zero, +Z is used.
     */
    private static Vector3d safeNormalize(Vector3d vector, Vector3d fallback) {
        if (vector != null && !(vector.func_189985_c() < 0.000001D))
            return vector.func_72432_b();
        return fallback != null && !(fallback.func_189985_c() < 0.000001D) ? fallback.func_72432_b() : new Vector3d(0, 0, 1);
    }

    /**
     * Smooth ease from 0 to 1 with flat ends. The input is clamped first. For example, 0.25 gives
     * 0.0625 * 2.5 ≈ 0.156 and 0.5 gives 0.5.
     */
    private static float smoothstep(float progress) {
        float value = MathHelper.func_76131_a(progress, 0.0F, 1.0F);
        return value * value * (3.0F - 2.0F * value);
    }

    /**
     * Same bell curve used for strip widths and alphas in StrangleRender: 0.42 at the ends and 1.0
     * at t = 0.5.
     */
    private static float organicBody(float t) {
        float clamped = MathHelper.func_76131_a(t, 0.0F, 1.0F);
        float bell = (float) Math.sin(clamped * Math.PI);
        return MathHelper.func_76131_a(0.42F + bell * 0.58F, 0.0F, 1.0F);
    }

    // Deterministic pseudo-random value in [0, 1) derived from the seed, index and salt.
    private static double random01(int seed, int index, double salt) {
        // Depends only on its arguments, so equal seed, index and salt give the same value on
        // every frame. Callers change just the salt to get separate values for the same index.
        double value = Math.sin(seed * 12.9898D + index * 78.233D + salt * 37.719D) * 43758.5453D;
        return value - Math.floor(value);
    }

    /**
     * Subclass of RenderType that supplies the custom transparency state and the factory used to
     * build SHADOW_RENDER.
     */
    private static class NaraRenderTypes extends RenderType {
        /**
         * Setup turns on blending that mixes colour by source alpha and keeps the destination
         * alpha scaled by one minus source alpha. This darkens whatever lies behind a quad in
         * proportion to its alpha.
         */
        private static final RenderState.TransparencyState TRANSLUCENT_TRANSPARENCY = new RenderState.TransparencyState("iceeramen_nara_shadow_translucent",
                () -> {
                    RenderSystem.enableBlend();
                    RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                            GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
                }, () -> {
                    // Clear turns blending off again and restores the default blend function, so
                    // render types drawn later do not inherit this blending.
                    RenderSystem.disableBlend();
                    RenderSystem.defaultBlendFunc();
                });

        private NaraRenderTypes(String name, VertexFormat format, int drawMode, int bufferSize, boolean useDelegate, boolean needsSorting, Runnable setupTask,
                                Runnable clearTask) {
            super(name, format, drawMode, bufferSize, useDelegate, needsSorting, setupTask, clearTask);
        }

        /**
         * Creates a named quad render type with a 65536 buffer, the given texture, and the
         * translucent blend above. The sorting flag is passed through as given, and the remaining
         * states come from shared inherited fields.
         */
        private static RenderType translucent(String name, ResourceLocation texture, boolean sorting) {
            return func_228633_a_(name, DefaultVertexFormats.field_227849_i_, 7, 65536, true, sorting, RenderType.State.func_228694_a_()
                    .func_228724_a_(new RenderState.TextureState(texture, false, false)).func_228726_a_(TRANSLUCENT_TRANSPARENCY).func_228716_a_(field_228533_y_)
                    .func_228713_a_(field_228517_i_).func_228714_a_(field_228491_A_).func_228719_a_(field_228529_u_).func_228722_a_(field_228531_w_)
                    .func_228727_a_(field_228496_F_).func_228728_a_(true));
        }
    }
}
