/*
 * Removes, in place, the quads of armor model boxes whose texture coordinates cover only alpha-0
 * texels. The public strip first gets an AlphaMask for the texture. The mask is built once from
 * the image and cached in MASKS, or the texture is remembered in MISSING_MASKS when it cannot be
 * read. strip then walks the seven root parts and their children, and tests each quad's UV
 * bounding box against the mask. When a box loses any quad, its quad array is replaced with a
 * shorter one. Model internals are reached through reflected fields resolved once at class load,
 * and the static caches are emptied only by clearMasks().
 */
package net.mcreator.iceeramen.client.render.mode;

import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntBinaryOperator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.model.BipedModel;
import net.minecraft.client.renderer.model.ModelRenderer;
import net.minecraft.client.renderer.texture.NativeImage;
import net.minecraft.resources.IResource;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.common.ObfuscationReflectionHelper;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Removes fully transparent faces from the armor models used by mode
 * rendering.
 *
 * <p>A face is dropped only when every texel its UV box covers has alpha 0 in
 * the armor texture. Textures that cannot be read leave the model unchanged,
 * and reflection failures are caught so the model is drawn unstripped.</p>
 */
@OnlyIn(Dist.CLIENT)
public final class ModeArmorFaceStripper {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Lets UVs a hair outside 0..1 from float rounding still be tested; anything further out keeps
     * the face.
     */
    private static final float UV_TOLERANCE = 0.0001F;

    /**
     * Each field is looked up by its readable name first and by the second name otherwise, once,
     * when the class loads.
     */
    private static final Field CUBES =
            field(ModelRenderer.class, "cubeList", "field_78804_l");
    private static final Field CHILDREN =
            field(ModelRenderer.class, "childModels", "field_78805_m");
    private static final Field QUADS =
            field(ModelRenderer.ModelBox.class, "quads", "field_78254_i");
    /**
     * The exact element type of the quads array, so replacement arrays can be built with it;
     * Field.set rejects a plain Object[] for a typed array field.
     */
    private static final Class<?> QUAD_CLASS =
            QUADS.getType().getComponentType();
    private static final Field VERTICES =
            field(QUAD_CLASS, "vertexPositions", "field_78239_a");
    private static final Class<?> VERTEX_CLASS =
            VERTICES.getType().getComponentType();
    private static final Field TEXTURE_U =
            field(VERTEX_CLASS, "textureU", "field_78241_b");
    private static final Field TEXTURE_V =
            field(VERTEX_CLASS, "textureV", "field_78242_c");

    /**
     * A texture lands in MASKS only after a successful read and in MISSING_MASKS only after a
     * failed one.
     */
    private static final Map<ResourceLocation, AlphaMask> MASKS = new HashMap<>();
    private static final Set<ResourceLocation> MISSING_MASKS = new HashSet<>();
    /**
     * Holds keys already logged, so each distinct texture/result/generation combination is logged
     * once at debug level.
     */
    private static final Set<String> LOGGED = new HashSet<>();

    private ModeArmorFaceStripper() {
    }

    /** Strips the model's faces whose UVs cover only transparent texels of the texture. */
    public static <M extends BipedModel<?>> M strip(M model, ResourceLocation texture) {
        // Null inputs or a disabled option return the model untouched, without reading the
        // texture.
        if (model == null || texture == null
                || !ModeRenderOptimizations.stripInvisibleFaces()) {
            return model;
        }
        AlphaMask mask = mask(texture);
        if (mask == null) {
            return model;
        }
        try {
            Stats stats = strip(model, mask);
            // The key joins texture, the stats text and the model generation, e.g.
            // "ns:armor.png#kept 40/48 faces (8 fully transparent removed)#3", so the same result
            // is logged again only after the generation changes.
            String key = texture + "#" + stats + "#" + ModeRenderOptimizations.modelGeneration();
            if (LOGGED.add(key)) {
                LOGGER.debug("Mode armor {}: {}", texture, stats);
            }
        } catch (ReflectiveOperationException | RuntimeException exception) {
            LOGGER.warn("Mode armor face stripping failed for {}; drawing it unstripped",
                    texture, exception);
        }
        return model;
    }

    /**
     * Counts accumulate across every root; reflective failures propagate to the caller.
     */
    static Stats strip(BipedModel<?> model, AlphaMask mask) throws ReflectiveOperationException {
        Stats stats = new Stats();
        // Parts may be shared between roots; visit each object once.
        Map<ModelRenderer, Boolean> visited = new IdentityHashMap<>();
        for (ModelRenderer root : new ModelRenderer[]{model.field_78116_c, model.field_178720_f,
                model.field_78115_e, model.field_178723_h, model.field_178724_i,
                model.field_178721_j, model.field_178722_k}) {
            stripPart(root, mask, visited, stats);
        }
        return stats;
    }

    @SuppressWarnings("unchecked")
    private static void stripPart(ModelRenderer part, AlphaMask mask,
                                  Map<ModelRenderer, Boolean> visited, Stats stats)
            throws ReflectiveOperationException {
        // put returns the earlier value for a part already seen, which also stops cycles through
        // child lists.
        if (part == null || visited.put(part, Boolean.TRUE) != null) {
            return;
        }
        List<Object> boxes = (List<Object>) CUBES.get(part);
        for (Object box : boxes) {
            Object[] quads = (Object[]) QUADS.get(box);
            // Sized for the worst case where every quad is kept.
            List<Object> kept = new ArrayList<>(quads.length);
            for (Object quad : quads) {
                stats.faces++;
                if (isTransparent((Object[]) VERTICES.get(quad), mask)) {
                    stats.transparent++;
                } else {
                    kept.add(quad);
                }
            }
            // The array is swapped only when something was dropped; if every quad is transparent
            // the box gets an empty array.
            if (kept.size() != quads.length) {
                Object[] replacement = (Object[]) Array.newInstance(QUAD_CLASS, kept.size());
                QUADS.set(box, kept.toArray(replacement));
            }
        }
        // Children are handled after the part's own boxes, sharing the same visited map and
        // counters.
        for (Object child : (List<Object>) CHILDREN.get(part)) {
            stripPart((ModelRenderer) child, mask, visited, stats);
        }
    }

    private static boolean isTransparent(Object[] vertices, AlphaMask mask)
            throws IllegalAccessException {
        // Starts at the infinities so the first vertex sets both bounds; a quad with no vertices
        // keeps them, passes the range check, and clamps to the last column and row, so that
        // single texel decides.
        float minU = Float.POSITIVE_INFINITY;
        float minV = Float.POSITIVE_INFINITY;
        float maxU = Float.NEGATIVE_INFINITY;
        float maxV = Float.NEGATIVE_INFINITY;
        for (Object vertex : vertices) {
            float u = TEXTURE_U.getFloat(vertex);
            float v = TEXTURE_V.getFloat(vertex);
            minU = Math.min(minU, u);
            maxU = Math.max(maxU, u);
            minV = Math.min(minV, v);
            maxV = Math.max(maxV, v);
        }
        return isTransparentRegion(minU, minV, maxU, maxV, mask);
    }

    /**
     * Conservatively treats a UV box as one rectangle: it counts as transparent
     * only if no enclosed texel is visible. UVs outside the texture are kept.
     */
    static boolean isTransparentRegion(float minU, float minV, float maxU, float maxV,
                                       AlphaMask mask) {
        // A UV box reaching outside the texture is never treated as transparent.
        if (minU < -UV_TOLERANCE || minV < -UV_TOLERANCE
                || maxU > 1.0F + UV_TOLERANCE || maxV > 1.0F + UV_TOLERANCE) {
            return false;
        }
        int width = mask.width();
        int height = mask.height();
        // Example on a 64x32 mask: U 0.125..0.25 and V 0.25..0.5 give x0=8, x1=16, y0=8, y1=16, so
        // columns 8..15 and rows 8..15 are tested (x1 and y1 exclusive).
        int x0 = clamp((int) Math.floor(minU * width), 0, width - 1);
        int y0 = clamp((int) Math.floor(minV * height), 0, height - 1);
        // The lower bound x0+1 keeps a zero-width box testing one column: minU=maxU=0.5 on width
        // 64 gives x0=32 and ceil 32, clamped to 33.
        int x1 = clamp((int) Math.ceil(maxU * width), x0 + 1, width);
        int y1 = clamp((int) Math.ceil(maxV * height), y0 + 1, height);
        return !mask.anyVisible(x0, y0, x1, y1);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Both caches are cleared together so textures that failed before are also read again on the
     * next call.
     */
    static void clearMasks() {
        MASKS.clear();
        MISSING_MASKS.clear();
    }

    private static AlphaMask mask(ResourceLocation texture) {
        AlphaMask cached = MASKS.get(texture);
        // A remembered failure returns null here, because cached is null.
        if (cached != null || MISSING_MASKS.contains(texture)) {
            return cached;
        }
        Minecraft minecraft = Minecraft.func_71410_x();
        // Returns null without remembering anything, so the read is tried again on the next call.
        if (minecraft == null || minecraft.func_195551_G() == null) {
            return null;
        }
        ModeRenderOptimizations.ensureReloadListener();
        try (IResource resource = minecraft.func_195551_G().func_199002_a(texture);
             InputStream stream = resource.func_199027_b();
             NativeImage image = NativeImage.func_195713_a(stream)) {
            // AlphaMask.of runs the lambda for every pixel right here, while the image is still
            // open; the mask keeps no reference to it. A nonzero result marks the texel visible.
            AlphaMask computed = AlphaMask.of(image.func_195702_a(), image.func_195714_b(),
                    (x, y) -> NativeImage.func_227786_a_(image.func_195709_a(x, y)));
            MASKS.put(texture, computed);
            return computed;
        } catch (Exception exception) {
            // Remember unreadable textures so they are not retried every frame.
            MISSING_MASKS.add(texture);
            LOGGER.debug("Mode armor texture {} unreadable; faces kept", texture, exception);
            return null;
        }
    }

    private static Field field(Class<?> owner, String name, String srgName) {
        Field field;
        try {
            field = owner.getDeclaredField(name);
        } catch (NoSuchFieldException exception) {
            // Falls back to Forge's reflection helper with the second name.
            field = ObfuscationReflectionHelper.findField(rawClass(owner), srgName);
        }
        field.setAccessible(true);
        return field;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static Class rawClass(Class<?> owner) {
        return owner;
    }

    /** Immutable alpha mask backed by one bit per texel. */
    static final class AlphaMask {
        private final int width;
        private final int height;
        /**
         * Bit y*width+x is set when that texel is visible, e.g. texel (3,2) on width 64 is bit
         * 131.
         */
        private final BitSet visible;

        private AlphaMask(int width, int height, BitSet visible) {
            this.width = width;
            this.height = height;
            this.visible = visible;
        }

        static AlphaMask of(int width, int height,
                            IntBinaryOperator alphaAt) {
            BitSet visible = new BitSet(width * height);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (alphaAt.applyAsInt(x, y) != 0) {
                        visible.set(y * width + x);
                    }
                }
            }
            return new AlphaMask(width, height, visible);
        }

        int width() {
            return width;
        }

        int height() {
            return height;
        }

        /**
         * Tests the half-open rectangle [x0,x1) x [y0,y1) with one nextSetBit per row: the first
         * set bit at or after the row's x0 counts only if it lies before the row's x1 (nextSetBit
         * gives -1 when none is left).
         */
        boolean anyVisible(int x0, int y0, int x1, int y1) {
            for (int y = y0; y < y1; y++) {
                int row = y * width;
                int next = visible.nextSetBit(row + x0);
                if (next >= 0 && next < row + x1) {
                    return true;
                }
            }
            return false;
        }
    }

    /** Result summary for one model. */
    static final class Stats {
        /**
         * Both counters cover the whole model, with faces counting every quad visited.
         */
        int faces;
        int transparent;

        int kept() {
            return faces - transparent;
        }

        @Override
        public String toString() {
            return "kept " + kept() + "/" + faces + " faces (" + transparent
                    + " fully transparent removed)";
        }
    }
}
