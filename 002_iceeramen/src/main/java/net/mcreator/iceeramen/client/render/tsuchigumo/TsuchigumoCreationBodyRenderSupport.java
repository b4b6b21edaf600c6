/*
 * Draws the wrapping body effect for tsuchigumo charge entities on the client. It picks which
 * charges currently wrap a living target, in an offensive mode and a self mode, and supplies each
 * mode's color, texture and render type. Vertices pass through wrapping builders: one shifts the
 * texture V coordinate so the texture scrolls, and another buffers each triangle or quad and clips
 * it against a plane moving along a foot-to-head axis, which reveals the body from the feet up.
 * Callers take a buffer from vanillaBodyBuilder, optionally wrap it with an upward reveal, and
 * then send vertices through it.
 */
package net.mcreator.iceeramen.client.render.tsuchigumo;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.util.Collections;
import java.util.List;

import net.mcreator.iceeramen.client.render.mode.IceeHudPreviewRenderContext;
import net.mcreator.iceeramen.client.render.mode.IceePlayerFullModelRenderContext;
import net.mcreator.iceeramen.systems.jutsu.TsuchigumoCreationBodyVisualProfile;
import net.mcreator.iceeramen.systems.jutsu.TsuchigumoDomeVisualProfile;
import net.mcreator.iceeramen.systems.jutsu.TsuchigumoJutsuEntities;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderState;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.client.settings.PointOfView;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector4f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Static helpers only; the private constructor prevents instances, and the two render types are
 * built once when the class is first loaded.
 */
@OnlyIn(Dist.CLIENT)
public final class TsuchigumoCreationBodyRenderSupport {

    public static final ResourceLocation OFFENSIVE_TEXTURE =
            new ResourceLocation("iceeramen", "textures/jutsu/tsuchigumo/ground_seal.png");
    public static final ResourceLocation SELF_TEXTURE =
            new ResourceLocation("iceeramen", "textures/jutsu/tsuchigumo/dome_scroll.png");
    /**
     * Alias of OFFENSIVE_TEXTURE, so code using TEXTURE draws the offensive ground seal image.
     */
    public static final ResourceLocation TEXTURE = OFFENSIVE_TEXTURE;

    public static final int FULL_LIGHT = 0x00F000F0;

    /**
     * Offensive tint: full red with low green and blue, at 0.80 alpha.
     */
    public static final float RED = 1.000F;
    public static final float GREEN = 0.125F;
    public static final float BLUE = 0.125F;
    public static final float ALPHA = 0.80F;

    /**
     * Self tint as byte fractions: green and blue are 32/255, about 0.1255, close to the offensive
     * 0.125, while alpha is 178/255, about 0.698, which is a little more transparent than the
     * offensive 0.80.
     */
    public static final float SELF_RED = 1.000F;
    public static final float SELF_GREEN = 0x20 / 255.0F;
    public static final float SELF_BLUE = 0x20 / 255.0F;
    public static final float SELF_ALPHA = 0xB2 / 255.0F;

    /**
     * Both render types share one material setup from BodyRenderType.make and differ only in name
     * and texture; each name must stay unique.
     */
    public static final RenderType VANILLA_RENDER_TYPE =
            BodyRenderType.make("iceeramen:tsuchigumo_creation_body_quads", OFFENSIVE_TEXTURE);

    public static final RenderType VANILLA_SELF_RENDER_TYPE =
        BodyRenderType.make("iceeramen:tsuchigumo_creation_self_body_quads", SELF_TEXTURE);

    private static final float MODEL_PIXEL = 1.0F / 16.0F;
    /**
     * One model pixel times 0.30 is 0.01875, so each reveal axis reaches that far past its nominal
     * feet and head.
     */
    private static final float SHELL_DILATION = MODEL_PIXEL * 0.30F;
    /**
     * The vanilla axis runs from the larger Y (1.51875) to the smaller Y (-0.51875), while the
     * epic axis runs upward from -0.01875 to 2.01875.
     */
    private static final float VANILLA_FOOT_Y = 1.5F + SHELL_DILATION;
    private static final float VANILLA_HEAD_Y = -0.5F - SHELL_DILATION;
    private static final float EPIC_FOOT_Y = -SHELL_DILATION;
    private static final float EPIC_HEAD_Y = 2.0F + SHELL_DILATION;

    private TsuchigumoCreationBodyRenderSupport() {}

    /**
     * Returns the charges targeting the entity whose offensive body window is open at this partial
     * tick. It returns an empty list when the target, its field_70170_p, or that value's
     * field_72995_K flag is missing or false.
     */
    public static List<TsuchigumoJutsuEntities.TsuchigumoChargeEntity> activeOffensiveWraps(LivingEntity target,
            float partialTick) {
        if (target == null || target.field_70170_p == null || !target.field_70170_p.field_72995_K) {
            return Collections.emptyList();
        }
        List<TsuchigumoJutsuEntities.TsuchigumoChargeEntity> charges =
                TsuchigumoJutsuEntities.findClientChargesTargeting(target);
        // An empty lookup result is returned as is, which skips the filtering pass.
        if (charges.isEmpty()) {
            return charges;
        }
        // Filters the list returned by findClientChargesTargeting in place, so the caller receives
        // that same list object.
        charges.removeIf(charge -> !isActiveOffensiveWrap(charge, target, partialTick));
        return charges;
    }

    /**
     * Like activeOffensiveWraps, but it keeps charges that pass either the offensive or the self
     * check.
     */
    public static List<TsuchigumoJutsuEntities.TsuchigumoChargeEntity> activePlayerWraps(LivingEntity target,
            float partialTick) {
        if (target == null || target.field_70170_p == null || !target.field_70170_p.field_72995_K) {
            return Collections.emptyList();
        }
        List<TsuchigumoJutsuEntities.TsuchigumoChargeEntity> charges =
                TsuchigumoJutsuEntities.findClientChargesTargeting(target);
        if (charges.isEmpty()) {
            return charges;
        }
        // A charge is dropped only when both checks fail. The offensive check rejects self-target
        // charges and the self check requires them, so at most one of the two can hold for any
        // charge.
        charges.removeIf(charge -> !isActiveOffensiveWrap(charge, target, partialTick)
                && !isActiveSelfWrap(charge, target, partialTick));
        return charges;
    }

    /**
     * Returns true only for a charge that still exists (field_70128_L is false), shares the
     * target's field_70170_p, is not self-targeting, is in phase 0 and names this target's
     * func_110124_au value. If all of those hold, the visual profile's body window decides from
     * the interpolated creation age.
     */
    public static boolean isActiveOffensiveWrap(TsuchigumoJutsuEntities.TsuchigumoChargeEntity wrap,
            LivingEntity target, float partialTick) {
        if (wrap == null || target == null || wrap.field_70128_L || wrap.field_70170_p != target.field_70170_p
                || wrap.isSelfTarget()
            || wrap.getPhase() != 0
            || !target.func_110124_au().equals(wrap.getTargetUUID())) {
            return false;
        }
        float age = wrap.getVisualCreationAge(partialTick);
        return TsuchigumoCreationBodyVisualProfile.isBodyWindowActive(age);
    }

    /**
     * The self-mode counterpart. It requires a self-target charge for this target and then asks
     * the visual profile about the self window.
     */
    public static boolean isActiveSelfWrap(TsuchigumoJutsuEntities.TsuchigumoChargeEntity wrap,
            LivingEntity target, float partialTick) {
        if (wrap == null || target == null || wrap.field_70128_L || wrap.field_70170_p != target.field_70170_p
                || !wrap.isSelfTarget() || !target.func_110124_au().equals(wrap.getTargetUUID())) {
            return false;
        }
        // The phase is turned into two flags (phase 0 and phase 1) and passed on with the
        // interpolated phase ticks and a fixed 60.0F argument; any other phase gives false for
        // both flags.
        int phase = wrap.getPhase();
        return TsuchigumoCreationBodyVisualProfile.isSelfWindowActive(wrap.getVisualCreationAge(partialTick),
                phase == 0,
                phase == 1,
                wrap.getVisualPhaseTicks(partialTick), 60.0F);
    }

    /**
     * Reveal progress for the self wrap, taken from the interpolated creation age; a null charge
     * gives 0, which upwardReveal draws as nothing.
     */
    public static float selfRevealProgress(TsuchigumoJutsuEntities.TsuchigumoChargeEntity wrap, float partialTick) {
        return wrap == null ? 0.0F : TsuchigumoCreationBodyVisualProfile
                .selfRevealProgress(wrap.getVisualCreationAge(partialTick));
    }

    /**
     * True when the target is the local field_71439_g and the view is first person, so the caller
     * can skip drawing the body over the camera.
     */
    public static boolean shouldSkipFirstPersonOwner(LivingEntity target) {
        // The HUD preview and full-model contexts always draw the body, even for the local player
        // in first person.
        if (target == null || IceeHudPreviewRenderContext.isActive()
                || IceePlayerFullModelRenderContext.isActive()) {
            return false;
        }
        Minecraft minecraft = Minecraft.func_71410_x();
        return minecraft != null && minecraft.field_71439_g == target && minecraft.field_71474_y != null
            && minecraft.field_71474_y.func_243230_g() == PointOfView.FIRST_PERSON;
    }

    /**
     * The texture offset grows 0.003 per unit of field_70173_aa plus partial tick, starting from
     * -2. For example, 1000 plus 0.5 gives -2 + 1000.5 * 0.003 = 1.0015.
     */
    public static float scrollingV(LivingEntity target, float partialTick) {
        return -2.0F + (target.field_70173_aa + partialTick) * 0.003F;
    }

    /**
     * Self-target charges use the dome profile's accumulated scroll; any other charge, including
     * null, uses the target-based offset.
     */
    public static float scrollingV(TsuchigumoJutsuEntities.TsuchigumoChargeEntity wrap, LivingEntity target,
            float partialTick) {
        if (wrap != null && wrap.isSelfTarget()) {
            boolean charging = wrap.getPhase() == 0;
            // While charging (phase 0), the creation age is interpolated and the phase age is 0.
            // In later phases the creation age stays at the whole getCreationTicks value and the
            // interpolated phase age grows instead, so the scroll keeps building from where
            // charging ended.
            float creationAge = charging ? wrap.getVisualCreationAge(partialTick) : wrap.getCreationTicks();
            float phaseAge = charging ? 0.0F : wrap.getVisualPhaseTicks(partialTick);
            return -2.0F + TsuchigumoDomeVisualProfile.accumulatedScroll(creationAge, phaseAge, wrap.getCharge(),
                    wrap.getUpgradeTier());
        }
        return scrollingV(target, partialTick);
    }

    /**
     * Main entry for drawing a body: it takes the mode's buffer from the render buffers and wraps
     * it so the V coordinates scroll. A null argument throws instead of returning a builder.
     */
    public static IVertexBuilder vanillaBodyBuilder(IRenderTypeBuffer buffers,
            TsuchigumoJutsuEntities.TsuchigumoChargeEntity wrap, LivingEntity target, float partialTick) {
        if (buffers == null || wrap == null || target == null) {
        throw new IllegalArgumentException(
            "Creation body material requires buffers, charge, and target.");
        }
        // The render type, and so the texture, follows the charge's self-target flag, matching the
        // red, green, blue and alpha helpers below.
        RenderType renderType = wrap.isSelfTarget() ? VANILLA_SELF_RENDER_TYPE : VANILLA_RENDER_TYPE;
        return scrolling(buffers.getBuffer(renderType), scrollingV(wrap, target, partialTick));
    }

    /**
     * The color helpers return the offensive values for a null charge and for any charge that is
     * not self-targeting.
     */
    public static float red(TsuchigumoJutsuEntities.TsuchigumoChargeEntity charge) {
        return charge != null && charge.isSelfTarget() ? SELF_RED : RED;
    }

    public static float green(TsuchigumoJutsuEntities.TsuchigumoChargeEntity charge) {
        return charge != null && charge.isSelfTarget() ? SELF_GREEN : GREEN;
    }

    public static float blue(TsuchigumoJutsuEntities.TsuchigumoChargeEntity charge) {
        return charge != null && charge.isSelfTarget() ? SELF_BLUE : BLUE;
    }

    public static float alpha(TsuchigumoJutsuEntities.TsuchigumoChargeEntity charge) {
        return charge != null && charge.isSelfTarget() ? SELF_ALPHA : ALPHA;
    }

    /**
     * Each call creates a new wrapper; the offset is fixed for every vertex written through it.
     */
    public static IVertexBuilder scrolling(IVertexBuilder delegate, float vOffset) {
        return new ScrollingUvVertexBuilder(delegate, vOffset);
    }

    /**
     * The vanilla path clips quads (4 vertices per primitive) along the downward-pointing vanilla
     * axis.
     */
    public static IVertexBuilder upwardRevealVanilla(IVertexBuilder delegate, MatrixStack matrices, float progress) {
        return upwardReveal(delegate, matrices, progress, 4, VANILLA_FOOT_Y, VANILLA_HEAD_Y);
    }

    /**
     * The epic path clips triangles (3 vertices per primitive) along the upward epic axis.
     */
    public static IVertexBuilder upwardRevealEpic(IVertexBuilder delegate, MatrixStack matrices, float progress) {
        return upwardReveal(delegate, matrices, progress, 3, EPIC_FOOT_Y, EPIC_HEAD_Y);
    }

    /**
     * The axis is built from the current top of the matrix stack, so the caller must call this
     * after pushing the same transforms used for the vertices sent through it.
     */
    private static IVertexBuilder upwardReveal(IVertexBuilder delegate, MatrixStack matrices, float progress,
            int primitiveSize, float footY, float headY) {
        if (delegate == null || matrices == null) {
        throw new IllegalArgumentException(
            "Creation body reveal requires a builder and matrix stack.");
        }
        // Progress is clamped to 0 to 1. At 0 only vertices at or behind the foot point count as
        // inside, so the body is almost entirely hidden.
        float boundedProgress = Math.max(0.0F, Math.min(1.0F, progress));
        // A fully revealed body skips the buffering wrapper and writes straight to the delegate.
        if (boundedProgress >= 0.999999F) {
            return delegate;
        }
        // Feet and head are mapped through the pose, so fractions are measured in the same space
        // as the positions the builder later receives.
        RevealAxis axis =
                RevealAxis.from(matrices.func_227866_c_().func_227870_a_(), footY, headY);
        // The wrapper keeps partial-primitive state, so each reveal builder should be used for a
        // single stream of whole primitives.
        return new UpwardRevealVertexBuilder(delegate, primitiveSize, axis, boundedProgress);
    }

    /** Passes vertices through while shifting the texture V coordinate. */
    private static final class ScrollingUvVertexBuilder implements IVertexBuilder {
        /**
         * Every call except the texture UV one is forwarded unchanged.
         */
        private final IVertexBuilder delegate;
        private final float vOffset;

        private ScrollingUvVertexBuilder(IVertexBuilder delegate, float vOffset) {
            this.delegate = delegate;
            this.vOffset = vOffset;
        }

        @Override
        public IVertexBuilder func_225582_a_(double x, double y, double z) {
            delegate.func_225582_a_(x, y, z);
            // Returning the wrapper instead of the delegate's result keeps chained calls going
            // through it, so the later UV call is still shifted.
            return this;
        }

        @Override
        public IVertexBuilder func_225586_a_(int red, int green, int blue, int alpha) {
            delegate.func_225586_a_(red, green, blue, alpha);
            return this;
        }

        @Override
        public IVertexBuilder func_225583_a_(float u, float v) {
            // Only the V coordinate is shifted. U, overlay, light and normals pass through as
            // given.
            delegate.func_225583_a_(u, v + vOffset);
            return this;
        }

        @Override
        public IVertexBuilder func_225585_a_(int u, int v) {
            delegate.func_225585_a_(u, v);
            return this;
        }

        @Override
        public IVertexBuilder func_225587_b_(int u, int v) {
            delegate.func_225587_b_(u, v);
            return this;
        }

        @Override
        public IVertexBuilder func_225584_a_(float x, float y, float z) {
            delegate.func_225584_a_(x, y, z);
            return this;
        }

        @Override
        public void func_181675_d() {
            delegate.func_181675_d();
        }
    }

    /**
     * Buffers each triangle or quad and clips it against a plane moving from the feet to the head,
     * so only the part below the current reveal progress is drawn.
     */
    private static final class UpwardRevealVertexBuilder implements IVertexBuilder {
        /**
         * Receives the clipped output as whole primitives of the same size.
         */
        private final IVertexBuilder delegate;
        private final int primitiveSize;
        private final RevealAxis axis;
        private final float progress;
        /**
         * Four reusable slots hold the vertices of the primitive being built; triangles use only
         * the first three. An attribute that is not set on a vertex keeps the value left in that
         * slot by an earlier primitive.
         */
        private final Vertex[] primitive = {new Vertex(), new Vertex(), new Vertex(), new Vertex()};
        /**
         * Clipping one triangle against a plane gives at most 4 vertices and one quad at most 5,
         * so 6 slots are enough.
         */
        private final Vertex[] clipped = new Vertex[6];
        /**
         * Counts the vertices already ended in the current primitive; it is also the slot index
         * that the attribute setters write into.
         */
        private int primitiveCount;

        private UpwardRevealVertexBuilder(IVertexBuilder delegate, int primitiveSize, RevealAxis axis,
                float progress) {
            if (primitiveSize != 3 && primitiveSize != 4) {
            throw new IllegalArgumentException(
                "Creation reveal primitive must be a triangle or quad.");
            }
            this.delegate = delegate;
            this.primitiveSize = primitiveSize;
            this.axis = axis;
            this.progress = progress;
        }

        /**
         * Attribute calls fill the slot at primitiveCount until the end-vertex call moves to the
         * next slot.
         */
        private Vertex current() {
            return primitive[primitiveCount];
        }

        @Override
        public IVertexBuilder func_225582_a_(double x, double y, double z) {
            Vertex vertex = current();
            vertex.x = x;
            vertex.y = y;
            vertex.z = z;
            return this;
        }

        @Override
        public IVertexBuilder func_225586_a_(int red, int green, int blue, int alpha) {
            Vertex vertex = current();
            vertex.red = red;
            vertex.green = green;
            vertex.blue = blue;
            vertex.alpha = alpha;
            return this;
        }

        @Override
        public IVertexBuilder func_225583_a_(float u, float v) {
            Vertex vertex = current();
            vertex.u = u;
            vertex.v = v;
            return this;
        }

        @Override
        public IVertexBuilder func_225585_a_(int u, int v) {
            Vertex vertex = current();
            vertex.overlayU = u;
            vertex.overlayV = v;
            return this;
        }

        @Override
        public IVertexBuilder func_225587_b_(int u, int v) {
            Vertex vertex = current();
            vertex.lightU = u;
            vertex.lightV = v;
            return this;
        }

        @Override
        public IVertexBuilder func_225584_a_(float x, float y, float z) {
            Vertex vertex = current();
            vertex.normalX = x;
            vertex.normalY = y;
            vertex.normalZ = z;
            return this;
        }

        @Override
        public void func_181675_d() {
            // Nothing reaches the delegate until a whole primitive has been collected. A trailing
            // partial primitive stays buffered and is never drawn.
            primitiveCount++;
            if (primitiveCount == primitiveSize) {
                emitClippedPrimitive();
                // Resetting to 0 reuses the same four Vertex objects for the next primitive.
                primitiveCount = 0;
            }
        }

        /**
         * Sutherland–Hodgman clipping against a single plane: a vertex is inside when its axis
         * fraction is at or below progress, and each edge that crosses the plane adds an
         * interpolated vertex.
         */
        private void emitClippedPrimitive() {
            int clippedCount = 0;
            // Starting from the last vertex closes the loop, so the edge from the last vertex back
            // to the first is also tested.
            Vertex previous = primitive[primitiveSize - 1];
            double previousFraction = axis.fraction(previous);
            boolean previousInside = previousFraction <= progress;
            // Tracks whether the whole primitive lies below the plane, so it can be emitted
            // unchanged.
            boolean allInside = previousInside;

            for (int index = 0; index < primitiveSize; index++) {
                Vertex current = primitive[index];
                double currentFraction = axis.fraction(current);
                boolean currentInside = currentFraction <= progress;
                allInside &= currentInside;

                // Worked quad at progress 0.5 with fractions 0, 0, 1, 1: edge 3→0 adds its
                // midpoint, then v0 and v1 are kept, and edge 1→2 adds its midpoint. That gives 4
                // clipped vertices and two fan triangles.
                if (currentInside != previousInside) {
                    // The crossing point is a fraction along previous→current; going from 1 to 0
                    // with progress 0.5 gives (0.5 - 1) / (0 - 1) = 0.5.
                    double amount = intersection(previousFraction, currentFraction, progress);
                // Interpolated vertices are new objects, while kept vertices are references to the
                // reused primitive slots.
                clipped[clippedCount++] = Vertex.interpolate(previous, current, amount);
                }
                if (currentInside) {
                    clipped[clippedCount++] = current;
                }

                previous = current;
                previousFraction = currentFraction;
                previousInside = currentInside;
            }

            // Fully inside primitives keep their original vertex order and shape. A primitive with
            // no inside vertex leaves clippedCount at 0 and emits nothing.
            if (allInside) {
                for (int index = 0; index < primitiveSize; index++) {
                    emit(primitive[index]);
                }
            } else if (clippedCount >= 3) {
                // Fan the clipped polygon; quads repeat the last vertex to form degenerate quads.
                for (int index = 1; index < clippedCount - 1; index++) {
                    emit(clipped[0]);
                    emit(clipped[index]);
                    emit(clipped[index + 1]);
                    if (primitiveSize == 4) {
                        emit(clipped[index + 1]);
                    }
                }
            }
            // References are cleared after emitting, so this primitive's interpolated vertices are
            // not kept past this point.
            for (int index = 0; index < clippedCount; index++) {
                clipped[index] = null;
            }
        }

        /**
         * Writes every stored attribute in one fixed chain and then ends the vertex, so the
         * delegate receives a complete vertex each time.
         */
        private void emit(Vertex vertex) {
            delegate.func_225582_a_(vertex.x, vertex.y, vertex.z)
                    .func_225586_a_(vertex.red, vertex.green, vertex.blue, vertex.alpha)
                    .func_225583_a_(vertex.u, vertex.v)
                    .func_225585_a_(vertex.overlayU, vertex.overlayV)
                    .func_225587_b_(vertex.lightU, vertex.lightV)
                    .func_225584_a_(vertex.normalX, vertex.normalY, vertex.normalZ)
                    .func_181675_d();
        }

        /**
         * Returns where the plane lies between two fractions as a 0 to 1 amount. Nearly equal
         * fractions give 0, which reuses the start vertex instead of dividing by almost zero.
         */
        private static double intersection(double start, double end, float plane) {
            double delta = end - start;
            if (Math.abs(delta) < 1.0E-9) {
                return 0.0D;
            }
            // The clamp keeps rounding error from placing the new vertex outside the edge.
            return Math.max(0.0D, Math.min(1.0D, (plane - start) / delta));
        }
    }

    /**
     * A line segment from the transformed foot point to the transformed head point, used to
     * measure how far up the body a vertex lies.
     */
    private static final class RevealAxis {
        private final double footX;
        private final double footY;
        private final double footZ;
        private final double axisX;
        private final double axisY;
        private final double axisZ;
        private final double lengthSquared;

        private RevealAxis(Vector4f foot, Vector4f head) {
            this.footX = foot.func_195910_a();
            this.footY = foot.func_195913_b();
            this.footZ = foot.func_195914_c();
            this.axisX = head.func_195910_a() - footX;
            this.axisY = head.func_195913_b() - footY;
            this.axisZ = head.func_195914_c() - footZ;
            // The floor of 1.0E-9 keeps fraction from dividing by zero when the pose collapses
            // foot and head onto the same point.
            this.lengthSquared =
                    Math.max(1.0E-9D, axisX * axisX + axisY * axisY + axisZ * axisZ);
        }

        /**
         * Both points start on the model's Y axis at X = Z = 0 and are multiplied by the pose
         * matrix as homogeneous points with w = 1.
         */
        private static RevealAxis from(Matrix4f pose, float footY, float headY) {
            Vector4f foot = new Vector4f(0.0F, footY, 0.0F, 1.0F);
            Vector4f head = new Vector4f(0.0F, headY, 0.0F, 1.0F);
            foot.func_229372_a_(pose);
            head.func_229372_a_(pose);
            return new RevealAxis(foot, head);
        }

        /** Position of the vertex along the foot-to-head axis, 0 at the feet and 1 at the head. */
        private double fraction(Vertex vertex) {
            // This is the projection onto the axis divided by its squared length. For example,
            // with the foot at the origin and the head at (0, 2, 0), the length squared is 4 and a
            // vertex at y = 1 gives 2 / 4 = 0.5. Points beyond either end give values below 0 or
            // above 1.
            return ((vertex.x - footX) * axisX + (vertex.y - footY) * axisY
                    + (vertex.z - footZ) * axisZ) / lengthSquared;
        }
    }

    /**
     * Mutable holder for every attribute the builders accept; the primitive slots reuse these
     * objects across primitives.
     */
    private static final class Vertex {
        private double x;
        private double y;
        private double z;
        private int red;
        private int green;
        private int blue;
        private int alpha;
        private float u;
        private float v;
        private int overlayU;
        private int overlayV;
        private int lightU;
        private int lightV;
        private float normalX;
        private float normalY;
        private float normalZ;

        /**
         * Blends every attribute linearly at the same amount, so a clipped edge point takes
         * matching color, UV, overlay, light and normal from its two ends.
         */
        private static Vertex interpolate(Vertex start, Vertex end, double amount) {
            Vertex result = new Vertex();
            result.x = lerp(start.x, end.x, amount);
            result.y = lerp(start.y, end.y, amount);
            result.z = lerp(start.z, end.z, amount);
            result.red = lerp(start.red, end.red, amount);
            result.green = lerp(start.green, end.green, amount);
            result.blue = lerp(start.blue, end.blue, amount);
            result.alpha = lerp(start.alpha, end.alpha, amount);
            result.u = (float) lerp(start.u, end.u, amount);
            result.v = (float) lerp(start.v, end.v, amount);
            result.overlayU = lerp(start.overlayU, end.overlayU, amount);
            result.overlayV = lerp(start.overlayV, end.overlayV, amount);
            result.lightU = lerp(start.lightU, end.lightU, amount);
            result.lightV = lerp(start.lightV, end.lightV, amount);
            result.normalX = (float) lerp(start.normalX, end.normalX, amount);
            result.normalY = (float) lerp(start.normalY, end.normalY, amount);
            result.normalZ = (float) lerp(start.normalZ, end.normalZ, amount);

            // The blended normal is made unit length again unless it is nearly zero, as happens
            // when the two ends point in opposite directions.
            float length = (float) Math.sqrt(result.normalX * result.normalX
                    + result.normalY * result.normalY + result.normalZ * result.normalZ);
            if (length > 1.0E-6F) {
                result.normalX /= length;
                result.normalY /= length;
                result.normalZ /= length;
            }
            return result;
        }

        private static double lerp(double start, double end, double amount) {
            return start + (end - start) * amount;
        }

        /**
         * Integer attributes are rounded to the nearest value; for example, red 0 and 255 at 0.5
         * gives 127.5, which rounds to 128.
         */
        private static int lerp(int start, int end, double amount) {
            return (int) Math.round(lerp((double) start, (double) end, amount));
        }
    }

    /**
     * Subclasses RenderType only so the factory can reach its protected builder method and shared
     * state constants; the constructor just passes its arguments through.
     */
    private static final class BodyRenderType extends RenderType {
        /**
         * Straight alpha blending for color, with source ONE for the alpha channel. The clear step
         * turns blending off and restores the default blend function after drawing.
         */
        private static final RenderState.TransparencyState TRANSLUCENT =
                new RenderState.TransparencyState(
                        "iceeramen_tsuchigumo_creation_body_translucency",
                        () -> {
                            RenderSystem.enableBlend();
                            RenderSystem.blendFuncSeparate(
                                    GlStateManager.SourceFactor.SRC_ALPHA,
                                    GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                                    GlStateManager.SourceFactor.ONE,
                                    GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
                        },
                        () -> {
                            RenderSystem.disableBlend();
                            RenderSystem.defaultBlendFunc();
                        });

        private BodyRenderType(String name, VertexFormat format, int mode, int buffer,
                boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState,
                Runnable clearState) {
            super(name, format, mode, buffer, affectsCrumbling, sortOnUpload, setupState,
                    clearState);
        }

        /**
         * Builds a translucent textured render type with the given name and texture. It uses the
         * entity vertex format from DefaultVertexFormats, and its fifth and sixth constructor
         * arguments are set to true.
         */
        private static RenderType make(String name, ResourceLocation texture) {
            return func_228633_a_(
                    name,
                    DefaultVertexFormats.field_227849_i_,
                    7,
                    65536,
                    true,
                    true,
                    RenderType.State.func_228694_a_()
                            .func_228724_a_(new RenderState.TextureState(texture, false, false))
                            .func_228726_a_(TRANSLUCENT)
                            .func_228716_a_(field_228533_y_)
                            .func_228713_a_(field_228517_i_)
                            .func_228714_a_(field_228491_A_)
                            .func_228719_a_(field_228528_t_)
                            .func_228722_a_(field_228530_v_)
                            .func_228727_a_(field_228496_F_)
                            .func_228728_a_(true)
            );
        }
    }
}
