/*
 * Builds the additive render types and vertex wrappers for the Susanoo energy effect, in two
 * passes: a noise pass and a blurred energy-layer pass. builder and energyLayerBuilder check their
 * inputs and derive seeded scrolling UV offsets from game time. Each then fetches a render type,
 * created lazily and cached per mask texture, and wraps its buffer in
 * GlobalProjectedUvVertexBuilder together with the inverse of the model root. The wrapper works
 * out each vertex's UV from its model-space position when the position arrives, and swaps that UV
 * in when texture coordinates are later supplied, so the caller's own UVs are discarded.
 */
package net.mcreator.iceeramen.client.render.mode;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.lwjgl.opengl.GL11;

import net.mcreator.iceeramen.client.render.geo.GeoProjectedVertexBuilder;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector4f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Extends RenderType so the static factories below can reach its protected factory method and
 * state objects; the private constructor only forwards to super.
 */
@OnlyIn(Dist.CLIENT)
final class PlayerSusanooEnergyRenderType extends RenderType {
    static final ResourceLocation NOISE_TEXTURE = new ResourceLocation("iceeramen",
            "textures/entities/susanoo_energy.png");
    static final ResourceLocation ENERGY_LAYER_TEXTURE = new ResourceLocation("iceeramen",
            "textures/entities/susanoo_energy_layer.png");
    /**
     * Passed as the projection scale to SusanooGlobalUvProjection for every vertex of the noise
     * pass.
     */
    static final float GLOBAL_NOISE_SCALE = 0.28F;
    /**
     * Added to the U offset once per tick. At 1000 ticks this moves U by 0.25 before wrapping.
     */
    static final float U_SCROLL_PER_TICK = 0.00025F;
    /**
     * Negative, so the wrapped V offset falls over time and jumps from 0 back to just under 1.
     */
    static final float V_SCROLL_PER_TICK = -0.00075F;
    /**
     * Projection scale for the energy-layer pass, slightly finer than the noise pass.
     */
    static final float GLOBAL_ENERGY_LAYER_SCALE = 0.22F;
    /**
     * Energy-layer scroll speeds; both are negative, so both offsets wrap downward.
     */
    static final float ENERGY_LAYER_U_SCROLL_PER_TICK = -0.00015F;
    static final float ENERGY_LAYER_V_SCROLL_PER_TICK = -0.001F;

    /**
     * Passed as the buffer-size argument to every render type this class creates.
     */
    private static final int BUFFER_SIZE = 65536;
    /**
     * One render type per mask texture for the noise pass. computeIfAbsent on a ConcurrentHashMap
     * runs the factory at most once per key, so repeated frames reuse the same instance.
     */
    private static final Map<ResourceLocation, RenderType> BY_MASK_TEXTURE = new ConcurrentHashMap<>();
    /**
     * Same cache for the energy-layer pass, kept apart because the two passes bind different
     * textures with different blur.
     */
    private static final Map<ResourceLocation, RenderType> ENERGY_LAYER_BY_MASK_TEXTURE = new ConcurrentHashMap<>();
    /**
     * Source alpha times colour is added to what is already drawn, so overlapping energy brightens
     * rather than hides.
     */
    private static final TransparencyState ADDITIVE =
            new TransparencyState("iceeramen_susanoo_energy_additive",
                    () -> {
                        RenderSystem.enableBlend();
                        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA,
                                GlStateManager.DestFactor.ONE);
                    },
                    () -> {
                        // Resets blending to the default after drawing, so render types that
                        // follow this one don't inherit the additive function.
                        RenderSystem.disableBlend();
                        RenderSystem.defaultBlendFunc();
                    });

    private PlayerSusanooEnergyRenderType(String name, VertexFormat format, int drawMode, int bufferSize,
                                          boolean useDelegate, boolean needsSorting,
                                          Runnable setupTask, Runnable clearTask) {
        super(name, format, drawMode, bufferSize, useDelegate, needsSorting, setupTask, clearTask);
    }

    /**
     * Returns a new wrapper on each call. The game time and partial ticks given here fix the
     * scroll offsets for every vertex written through it.
     */
    static IVertexBuilder builder(IRenderTypeBuffer buffers, long worldGameTime, float partialTicks,
                                  long visualSeed, ResourceLocation maskTexture, Matrix4f modelRoot,
                                  boolean authoredModelCoordinates) {
        // Rejected up front, because each of these is used before any vertex is written: in the
        // cache lookup, the buffer fetch and the matrix inversion.
        if (buffers == null || maskTexture == null || modelRoot == null) {
            throw new IllegalArgumentException("Susanoo energy material requires a buffer, mask, and model root.");
        }
        // U and V take phases from differently mixed seeds. Without the XOR both would get
        // phase(visualSeed), and the two offsets would start from the same value.
        float uOffset = scrollingOffset(worldGameTime, partialTicks, U_SCROLL_PER_TICK, phase(visualSeed));
        float vOffset = scrollingOffset(worldGameTime, partialTicks, V_SCROLL_PER_TICK,
                phase(visualSeed ^ 0x9E3779B97F4A7C15L));
        // The inverse is computed once here and shared by all vertices that go through the
        // wrapper.
        return new GlobalProjectedUvVertexBuilder(
                buffers.getBuffer(BY_MASK_TEXTURE.computeIfAbsent(maskTexture, PlayerSusanooEnergyRenderType::create)),
                uOffset, vOffset, GLOBAL_NOISE_SCALE, inverse(modelRoot), authoredModelCoordinates);
    }

    /**
     * Same as builder but with its own seed XORs, scroll speeds, scale, cache and blurred layer
     * texture, so its motion doesn't line up with the noise pass.
     */
    static IVertexBuilder energyLayerBuilder(IRenderTypeBuffer buffers, long worldGameTime, float partialTicks,
                                             long visualSeed, ResourceLocation maskTexture, Matrix4f modelRoot,
                                             boolean authoredModelCoordinates) {
        if (buffers == null || maskTexture == null || modelRoot == null) {
            throw new IllegalArgumentException("Susanoo energy layer requires a buffer, mask, and model root.");
        }
        float uOffset = scrollingOffset(worldGameTime, partialTicks, ENERGY_LAYER_U_SCROLL_PER_TICK,
                phase(visualSeed ^ 0xD1B54A32D192ED03L));
        float vOffset = scrollingOffset(worldGameTime, partialTicks, ENERGY_LAYER_V_SCROLL_PER_TICK,
                phase(visualSeed ^ 0xABC98388FB8FAC03L));
        return new GlobalProjectedUvVertexBuilder(
                buffers.getBuffer(ENERGY_LAYER_BY_MASK_TEXTURE.computeIfAbsent(
                        maskTexture, PlayerSusanooEnergyRenderType::createEnergyLayer)),
                uOffset, vOffset, GLOBAL_ENERGY_LAYER_SCALE, inverse(modelRoot), authoredModelCoordinates);
    }

    /**
     * The first call yields a matrix that the second call inverts. A false result means the root
     * is singular, so the call fails rather than projecting with an unusable matrix.
     */
    private static Matrix4f inverse(Matrix4f modelRoot) {
        Matrix4f inverse = modelRoot.func_226601_d_();
        if (!inverse.func_226600_c_()) {
            throw new IllegalArgumentException("Susanoo model root must be invertible for global UV projection.");
        }
        return inverse;
    }

    /**
     * Returns the fractional part of ticks times speed plus phase, always in [0, 1). Example: time
     * 1000, partial 0.5, speed 0.00025, phase 0.9 gives 0.250125 + 0.9 = 1.150125, so 0.150125.
     */
    static float scrollingOffset(long worldGameTime, float partialTicks, float speedPerTick, float phase) {
        // Negative times or partial ticks are clamped to zero, so a bad clock freezes the scroll
        // at its phase instead of running it backwards.
        double ticks = Math.max(0L, worldGameTime) + Math.max(0.0D, partialTicks);
        double unwrapped = ticks * speedPerTick + phase;
        // floor rather than a cast keeps negative sums in range. Example: speed -0.00075 at 1000
        // ticks with phase 0.3 gives -0.45, floor -1, result 0.55.
        return (float) (unwrapped - Math.floor(unwrapped));
    }

    /**
     * Turns a seed into a repeatable value in [0, 1), so the same seed always starts the scroll at
     * the same place.
     */
    static float phase(long seed) {
        long mixed = mix64(seed);
        // Keeping the top 53 bits and scaling by 2^-53 fits a double's mantissa exactly, giving an
        // even spread over [0, 1).
        return (float) ((mixed >>> 11) * (1.0D / (1L << 53)));
    }

    /**
     * Two xor-shift-and-multiply rounds spread every input bit across the output, so neighbouring
     * seeds such as 1 and 2 give unrelated phases.
     */
    private static long mix64(long value) {
        value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
        value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
        return value ^ (value >>> 31);
    }

    /**
     * Noise pass: shared noise texture, no blur.
     */
    private static RenderType create(ResourceLocation maskTexture) {
        return create("iceeramen:susanoo_energy_noise_", NOISE_TEXTURE, false, maskTexture);
    }

    /**
     * Energy-layer pass: shared layer texture with blur on.
     */
    private static RenderType createEnergyLayer(ResourceLocation maskTexture) {
        return create("iceeramen:susanoo_energy_layer_", ENERGY_LAYER_TEXTURE, true, maskTexture);
    }

    /**
     * The mask texture only adds to the name. The bound texture is always the shared one passed
     * in, so distinct masks get distinct render types with identical state. The sixth argument
     * asks for sorting, which this translucent additive pass needs.
     */
    private static RenderType create(String namePrefix, ResourceLocation texture, boolean blur,
                                     ResourceLocation maskTexture) {
        return func_228633_a_(namePrefix + renderTypeSuffix(maskTexture),
                DefaultVertexFormats.field_227849_i_, GL11.GL_QUADS, BUFFER_SIZE, true, true,
                RenderType.State.func_228694_a_()
                        .func_228724_a_(new TextureState(texture, blur, false))
                        .func_228726_a_(ADDITIVE)
                        .func_228716_a_(field_228533_y_)
                        .func_228713_a_(field_228517_i_)
                        .func_228715_a_(field_228493_C_)
                        .func_228714_a_(field_228534_z_)
                        .func_228719_a_(field_228528_t_)
                        .func_228722_a_(field_228531_w_)
                        .func_228727_a_(field_228496_F_)
                        .func_228728_a_(true));
    }

    /**
     * Joins namespace and path and flattens separators. Example: iceeramen:textures/entities/a.png
     * becomes iceeramen_textures_entities_a_png.
     */
    private static String renderTypeSuffix(ResourceLocation texture) {
        return (texture.func_110624_b() + "_" + texture.func_110623_a()).replace('/', '_').replace('.', '_');
    }

    /**
     * Wraps a vertex builder and replaces every texture coordinate with one projected from the
     * vertex's model-space position. The projection is held in fields between the position call
     * and the texture call, so each vertex must set its position before its UV.
     */
    static final class GlobalProjectedUvVertexBuilder implements GeoProjectedVertexBuilder {
        private final IVertexBuilder delegate;
        private final float uOffset;
        private final float vOffset;
        private final float projectionScale;
        private final Matrix4f inverseModelRoot;
        private final boolean authoredModelCoordinates;
        /**
         * Scratch vector reused for every double-precision position. One wrapper must therefore
         * not be fed from two threads at once.
         */
        private final Vector4f modelPosition = new Vector4f();
        /**
         * Last projected UV. It stays set until the next position call, so a texture call made
         * before any position call uses 0, 0.
         */
        private float projectedU;
        private float projectedV;

        GlobalProjectedUvVertexBuilder(IVertexBuilder delegate, float uOffset, float vOffset,
                                       float projectionScale, Matrix4f inverseModelRoot,
                                       boolean authoredModelCoordinates) {
            this.delegate = delegate;
            this.uOffset = uOffset;
            this.vOffset = vOffset;
            this.projectionScale = projectionScale;
            this.inverseModelRoot = inverseModelRoot;
            this.authoredModelCoordinates = authoredModelCoordinates;
        }

        @Override
        public IVertexBuilder func_227888_a_(Matrix4f matrix, float x, float y, float z) {
            // Without authored model coordinates, the interface's default handling is used instead
            // of projecting the raw x, y, z.
            if (!authoredModelCoordinates) {
                return GeoProjectedVertexBuilder.super.func_227888_a_(matrix, x, y, z);
            }
            // Projects from the authored coordinates before the matrix is applied by the delegate,
            // so the UV follows the model rather than the camera.
            captureProjection(x, y, z);
            delegate.func_227888_a_(matrix, x, y, z);
            return this;
        }

        @Override
        public IVertexBuilder posWithProjection(Matrix4f renderedMatrix,
                                                float renderedX, float renderedY, float renderedZ,
                                                float projectionX, float projectionY, float projectionZ) {
            // Lets callers draw at one position while projecting UVs from another, such as a
            // model-space point for a vertex already moved.
            captureProjection(projectionX, projectionY, projectionZ);
            delegate.func_227888_a_(renderedMatrix, renderedX, renderedY, renderedZ);
            return this;
        }

        @Override
        public IVertexBuilder posWithProjection(double renderedX, double renderedY, double renderedZ,
                                                float projectionX, float projectionY, float projectionZ) {
            captureProjection(projectionX, projectionY, projectionZ);
            delegate.func_225582_a_(renderedX, renderedY, renderedZ);
            return this;
        }

        @Override
        public IVertexBuilder func_225582_a_(double x, double y, double z) {
            // w is 1 so the inverse root's translation applies, mapping the rendered position back
            // into model space before projecting.
            modelPosition.func_195911_a((float) x, (float) y, (float) z, 1.0F);
            modelPosition.func_229372_a_(inverseModelRoot);
            captureProjection(modelPosition.func_195910_a(), modelPosition.func_195913_b(),
                    modelPosition.func_195914_c());
            delegate.func_225582_a_(x, y, z);
            return this;
        }

        @Override
        public boolean addVertexWithProjection(float renderedX, float renderedY, float renderedZ,
                                               float projectionX, float projectionY, float projectionZ,
                                               int red, int green, int blue, int alpha,
                                               float u, float v, int overlayUv, int lightUv,
                                               float normalX, float normalY, float normalZ) {
            // Fast path only when writing straight into a BufferBuilder with the option on.
            // Returning false tells the caller nothing was written and the ordinary path must be
            // used.
            if (!(delegate instanceof BufferBuilder) || !ModeRenderOptimizations.fastProjectedMaterials()) {
                return false;
            }
            captureProjection(projectionX, projectionY, projectionZ);
            // The caller's u and v are ignored in favour of the projection. Colours get a
            // half-step bias: 128 becomes 128.5 / 255, so scaling by 255 and truncating gives back
            // 128.
            delegate.func_225588_a_(renderedX, renderedY, renderedZ,
                    (red + 0.5F) / 255.0F, (green + 0.5F) / 255.0F,
                    (blue + 0.5F) / 255.0F, (alpha + 0.5F) / 255.0F,
                    projectedU, projectedV, overlayUv, lightUv, normalX, normalY, normalZ);
            return true;
        }

        /**
         * Projection scale and scroll offset are fixed per wrapper, so only the position changes
         * the result.
         */
        private void captureProjection(float x, float y, float z) {
            projectedU = SusanooGlobalUvProjection.u(x, y, z, projectionScale, uOffset);
            projectedV = SusanooGlobalUvProjection.v(x, y, z, projectionScale, vOffset);
        }

        @Override
        public IVertexBuilder func_225586_a_(int red, int green, int blue, int alpha) {
            delegate.func_225586_a_(red, green, blue, alpha);
            return this;
        }

        @Override
        public IVertexBuilder func_225583_a_(float u, float v) {
            // Substitutes the projected pair captured by the last position call.
            delegate.func_225583_a_(projectedU, projectedV);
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
            // Ends the vertex on the delegate. The projected UV is kept and is replaced at the
            // next position call.
            delegate.func_181675_d();
        }
    }
}
