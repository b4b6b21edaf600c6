package net.mcreator.iceeramen.client.render.obito;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.mcreator.iceeramen.systems.jutsu.KamuiPhasing;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector4f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Renders Kamui "phasing" with vertex warping: while a {@link KamuiPhasing}
 * player is phased, every vertex drawn through the wrapped buffer is displaced
 * so the body visibly warps and ripples.
 *
 * <p>Render types whose name contains {@code "text"} or {@code "lines"} are
 * passed through unwarped.
 */
@OnlyIn(Dist.CLIENT)
public final class KamuiPhasingRenderer {

    /** Base displacement amplitude of the warp. */
    static final float AMPLITUDE = 0.075F;

    private KamuiPhasingRenderer() {
    }

    /**
     * Wrap the buffer so that the render types it hands out are vertex-warped
     * while the player is phased.
     *
     * @return the (possibly wrapped) buffer to forward into the model layer
     */
    public static IRenderTypeBuffer wrapBuffer(LivingEntity entity, float partialTicks,
            MatrixStack ms, IRenderTypeBuffer buffer) {
        // Non-players, null arguments and unphased players get the original buffer with no
        // wrapping.
        if (!(entity instanceof PlayerEntity) || buffer == null || ms == null
                || !KamuiPhasing.isPhased(entity))
            return buffer;
        // The pose, centre, time and seed are captured once here, so later matrix pushes or pops
        // do not move the warp centre.
        Matrix4f pose = ms.func_227866_c_().func_227870_a_();
        // With w = 1 the translation part of the pose is applied, giving a point at half of
        // func_213302_cg.
        Vector4f c = new Vector4f(0f, entity.func_213302_cg() * 0.5f, 0f, 1f);
        c.func_229372_a_(pose);
        // Twenty ticks advance time by 1.0, for example (20 + 0) × 0.05.
        float time = (entity.field_70173_aa + partialTicks) * 0.05f;
        // The golden-ratio factor spreads consecutive ids into distinct phases. For example, id 1
        // gives 0.618 × 2π ≈ 3.88 and id 2 gives 0.236 × 2π ≈ 1.48. A negative id makes % return a
        // negative value, so the range is (-2π, 2π).
        float seed = (entity.func_145782_y() * 0.6180339f) % 1f * ((float) Math.PI * 2f);
        return new WarpBuffer(buffer, c.func_195910_a(), c.func_195913_b(), c.func_195914_c(), time, seed);
    }

    // ---------------------------------------------------------------- internals

    /** Decides whether a render type gets warped. */
    static boolean isWarpable(RenderType type) {
        // Compares the render type's toString name (the part before the first colon, so texture
        // paths are ignored): text and line types are left unwarped, everything else warps.
        String s = type == null ? "" : type.toString().split(":", 2)[0];
        // A null type compares as "" and is therefore warped. Any name that merely contains either
        // substring is skipped.
        return !s.contains("text") && !s.contains("lines");
    }

    private static final class WarpBuffer implements IRenderTypeBuffer {
        private final IRenderTypeBuffer delegate;
        private final float cx, cy, cz, time, seed;

        WarpBuffer(IRenderTypeBuffer delegate, float cx, float cy, float cz, float time, float seed) {
            this.delegate = delegate;
            this.cx = cx;
            this.cy = cy;
            this.cz = cz;
            this.time = time;
            this.seed = seed;
        }

        @Override
        public IVertexBuilder getBuffer(RenderType type) {
            IVertexBuilder inner = delegate.getBuffer(type);
            return isWarpable(type)
                    ? new WarpVertexBuilder(inner, cx, cy, cz, time, seed)
                    : inner;
        }
    }

    /**
     * Pass-through {@link IVertexBuilder} that displaces each position and
     * forwards every other vertex element unchanged.
     */
    static final class WarpVertexBuilder implements IVertexBuilder {
        private final IVertexBuilder inner;
        private final float cx, cy, cz, time, seed;

        WarpVertexBuilder(IVertexBuilder inner, float cx, float cy, float cz, float time, float seed) {
            this.inner = inner;
            this.cx = cx;
            this.cy = cy;
            this.cz = cz;
            this.time = time;
            this.seed = seed;
        }

        @Override
        public IVertexBuilder func_225582_a_(double x, double y, double z) {
            // Positions are narrowed from double to float before displacement.
            float[] d = displace((float) x, (float) y, (float) z, cx, cy, cz, time, seed);
            // the warp: write the displaced position
            inner.func_225582_a_(d[0], d[1], d[2]);
            // Returning this rather than the inner builder keeps chained calls on the wrapper, so
            // every later position is still warped.
            return this;
        }

        @Override
        public IVertexBuilder func_225586_a_(int r, int g, int b, int a) {
            inner.func_225586_a_(r, g, b, a);
            return this;
        }

        @Override
        public IVertexBuilder func_225583_a_(float u, float v) {
            inner.func_225583_a_(u, v);
            return this;
        }

        @Override
        public IVertexBuilder func_225585_a_(int u, int v) {
            inner.func_225585_a_(u, v);
            return this;
        }

        @Override
        public IVertexBuilder func_225587_b_(int u, int v) {
            inner.func_225587_b_(u, v);
            return this;
        }

        @Override
        public IVertexBuilder func_225584_a_(float x, float y, float z) { // NORMAL
            // Normals pass through unwarped, so shading follows the undisplaced surface.
            inner.func_225584_a_(x, y, z);
            return this;
        }

        @Override
        public void func_181675_d() {
            inner.func_181675_d();
        }
    }

    /** World displacement for vertex {@code (x,y,z)} around centre {@code (cx,cy,cz)}. */
    static float[] displace(float x, float y, float z, float cx, float cy, float cz, float time, float seed) {
        float rx = x - cx, ry = y - cy, rz = z - cz; // offset from the model's body centre
        // Band travelling up the body -> the rolling ripple.
        float band = (float) (Math.sin(ry * 11.0f + time * 7.5f + seed) * 0.62f
                + Math.sin(ry * 23.0f - time * 11.0f + seed * 1.7f) * 0.38f);
        // Soft breathing swell on the plane.
        float swell = (float) Math.sin((rx + rz) * 6.0f - time * 5.0f + seed * 0.5f);
        final float amp = AMPLITUDE; // strong warp
        // The band weights sum to 1, so x moves at most ±0.075, y at most ±0.01875 and z at most
        // ±0.04125.
        return new float[]{
                x + amp * band,
                y + amp * 0.25f * swell,
                z + amp * 0.55f * (float) Math.sin(ry * 9.0f + time * 6.0f + seed * 2.3f)
        };
    }
}
