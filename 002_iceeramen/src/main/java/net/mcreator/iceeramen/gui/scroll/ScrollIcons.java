package net.mcreator.iceeramen.gui.scroll;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.AbstractGui;
import net.minecraft.client.network.play.NetworkPlayerInfo;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.NativeImage;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.Items;
import net.minecraft.resources.IResource;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.registries.ForgeRegistries;

import org.apache.logging.log4j.LogManager;

/**
 * Renderer for the icon kinds used across the scroll UI:
 *
 * <ul>
 *   <li><b>Item icons</b> — a registry id (bare ids resolve in the
 *       {@code iceeramen} namespace) is rendered through the vanilla item
 *       renderer.</li>
 *   <li><b>Texture icons</b> — a {@code textures/...} or
 *       {@code namespace:textures/...} path is decoded once, box-sampled to
 *       each requested size and uploaded as its own dynamic texture.
 *       {@link #set} resolves the standard
 *       {@code textures/gui/scroll/icons/<name>.png} location.</li>
 *   <li><b>Player heads</b> — {@link #face} renders the skin's face plus the
 *       hat-overlay layer.</li>
 * </ul>
 *
 * <p>Cold builds are metered against a time budget per window; once it is
 * spent, the nearest cached size is stretched instead. A failed build logs
 * once per texture and is retried after a backoff.</p>
 */
@OnlyIn(Dist.CLIENT)
public final class ScrollIcons {
    // Render kinds packed into the cache family key: full colour, a white
    // alpha silhouette, and an outward ring around the silhouette.
    private static final int KIND_COLOR = 0;
    private static final int KIND_SILHOUETTE = 1;
    private static final int KIND_OUTLINE = 2;

    /**
     * family(path+kind+ring) -> size -> uploaded sprite. A path is drawn at
     * several sizes, so icons are pre-fitted per size.
     */
    private static final Map<String, TreeMap<Integer, Sized>> CACHE = new HashMap<>();

    /** path -> decoded ABGR pixels, so one PNG fans out into many sizes. */
    private static final Map<String, Source> SOURCES = new HashMap<>();

    // --- build budget -----------------------------------------------------
    // Cold builds are metered per window. When the allowance is spent and a
    // different size of the same family is cached, that size is stretched to
    // the requested one instead of building now.
    private static final long BUDGET_WINDOW_NS = 15_000_000L; // 15 ms window
    private static final long BUILD_BUDGET_NS = 3_000_000L; // <=3 ms of cold icon builds/window
    private static long budgetWindowStart;
    private static long buildNanos;

    /** family|size keys whose build failed, with when -- retried after backoff. */
    private static final Map<String, Long> FAILED = new HashMap<>();
    private static final long RETRY_MS = 5_000L;

    /** Paths we already warned about, so a bad resource logs once, not per frame. */
    private static final Set<String> REPORTED = new HashSet<>();

    private static int nextId;

    private ScrollIcons() {
    }

    /** Standard on-disk home for icon textures; pass the name without extension. */
    public static String set(String name) {
        return "iceeramen:textures/gui/scroll/icons/" + name + ".png";
    }

    /** True when {@code path} should be loaded as a texture rather than an item. */
    public static boolean isTexture(String path) {
        // Only "textures/..." or "namespace:textures/..." count as textures. Anything else,
        // including other .png paths, is treated as an item id.
        return path != null && (path.startsWith("textures/") || path.contains(":textures/"));
    }

    /**
     * Draw the icon named by {@code path} into the {@code size} x {@code size}
     * spot whose top-left sits at ({@code x}, {@code y}). Item icons are
     * positioned through {@code canvas}.
     *
     * @return {@code true} if something was actually drawn.
     */
    public static boolean draw(MatrixStack ms, ScrollCanvas canvas, String path,
                               int x, int y, int size) {
        return draw(ms, canvas, path, x, y, size, 0xFFFFFFFF);
    }

    /**
     * Tinted variant: {@code argb} modulates a texture icon.
     *
     * In the dark theme a texture made only of near-black ink is drawn as its
     * silhouette instead, inked between black and a light colour by the
     * tint's brightness while keeping the tint's alpha. A tint with alpha
     * {@code 0xFE} opts out and draws the texture as-is.
     */
    public static boolean draw(MatrixStack ms, ScrollCanvas canvas, String path,
                               int x, int y, int size, int argb) {
        if (path == null || path.trim().isEmpty() || size <= 0) return false;
        String p = path.trim();
        if (isTexture(p)) {
            // Short-circuit order matters: inkOnly decodes the source, so it is only reached in
            // the dark theme and only when the tint has not opted out with alpha 0xFE.
            if (ScrollTheme.isDark() && (argb >>> 24) != 0xFE && inkOnly(p)) {
                float grey = luma(argb) / 255f;
                int ink = ScrollPalette.mix(0xFF000000, 0xFFEDE1C6, grey);
                // Keep the caller's alpha and take only the rgb from the inked colour.
                return blit(ms, p, KIND_SILHOUETTE, 0, x, y, size, (argb & 0xFF000000) | (ink & 0x00FFFFFF));
            }
            return blit(ms, p, KIND_COLOR, 0, x, y, size, argb);
        }
        return drawItem(ms, canvas, p, x, y, size);
    }

    /**
     * The texture's silhouette stamped in {@code argb} as adjusted by
     * {@link ScrollTheme#stamp}. Returns whether it drew.
     */
    public static boolean silhouette(MatrixStack ms, String path, int x, int y, int size, int argb) {
        return shadow(ms, path, x, y, size, ScrollTheme.stamp(argb));
    }

    /**
     * The texture's silhouette in the flat {@code argb}, without theme adjustment. Returns whether it drew.
     */
    public static boolean shadow(MatrixStack ms, String path, int x, int y, int size, int argb) {
        if (!isTexture(path) || size <= 0) return false;
        return blit(ms, path.trim(), KIND_SILHOUETTE, 0, x, y, size, argb);
    }

    // -----------------------------------------------------------------
    // monochrome ink-glyph detection (the dark-theme inversion gate)
    // -----------------------------------------------------------------
    /**
     * texture path -> is it an ink glyph? A texture counts as ink when at
     * least 92% of its opaque pixels are near-black; a texture with colour in
     * its rgb is a real picture and is drawn as-is in both themes. Cached per
     * path.
     */
    private static final Map<String, Boolean> INK_ONLY = new HashMap<>();

    private static boolean inkOnly(String path) {
        Boolean known = INK_ONLY.get(path);
        if (known != null) return known;
        boolean ink = false;
        try {
            Source src = source(path);
            long opaque = 0, dark = 0;
            for (int abgr : src.px) {
                // Pixels with alpha below 0x80 are ignored, so soft edges and anti-aliasing do not
                // count towards either total.
                if ((abgr >>> 24) < 0x80) continue;
                opaque++;
                int r = abgr & 0xFF, g = (abgr >> 8) & 0xFF, b = (abgr >> 16) & 0xFF;
                // A near-black pixel is ink; a coloured pixel (a colour channel ≥ 0x46)
                // is a real picture the theme must not invert.
                if (Math.max(r, Math.max(g, b)) < 70) dark++;
            }
            // Integer form of "at least 92% dark": 100 opaque pixels with 92 dark is ink, with 91
            // dark it is not. A fully transparent texture (opaque 0) is never ink.
            ink = opaque > 0 && dark * 100 >= opaque * 92;
        } catch (IOException | RuntimeException ignored) {
            // An unreadable source classes as non-ink.
        }
        // Failures are cached as false too, so an unreadable path is not decoded again on every
        // frame.
        INK_ONLY.put(path, ink);
        return ink;
    }

    private static int luma(int tint) {
        // Brightness is the brightest channel, not a weighted luma. For example, tint 0xFF336699
        // gives 0x99 = 153, so grey = 0.6.
        return Math.max((tint >> 16) & 0xFF, Math.max((tint >> 8) & 0xFF, tint & 0xFF));
    }

    /**
     * Ring around the icon's silhouette, {@code ringPx} pixels thick, tinted
     * {@code argb}. Returns whether it drew.
     */
    public static boolean outline(MatrixStack ms, String path, int x, int y,
                                  int size, int ringPx, int argb) {
        if (!isTexture(path) || size <= 0 || ringPx <= 0) return false;
        return blit(ms, path.trim(), KIND_OUTLINE, ringPx, x, y, size, argb);
    }

    /**
     * Draw the {@code kind} rendering of {@code path}, building it for this size if needed.
     */
    private static boolean blit(MatrixStack ms, String path, int kind, int ring,
                                int x, int y, int size, int argb) {
        // Kind and ring are part of the key, so a silhouette or a ring of a different width never
        // reuses a colour sprite.
        String family = path + "#" + kind + "#" + ring;
        TreeMap<Integer, Sized> sizes = CACHE.computeIfAbsent(family, k -> new TreeMap<>());
        Sized s = sizes.get(size);
        if (s == null) {
            String key = family + "#" + size;
            Sized near = nearest(sizes, size);
            // A key still in its 5 s backoff draws nothing, even when another size of the family
            // is cached and could be stretched.
            if (backingOff(key)) return false;
            // The budget only applies when a fallback exists. The first size of any family always
            // builds, whatever the budget.
            if (near != null && !buildBudgetLeft()) {
                // Out of build budget: stretch the nearest cached size, keeping the ring width unscaled.
                double k = (double) size / near.size;
                // Only the mask part is scaled; the ring padding stays at full width. For example,
                // with a 32-spot sprite at ring 2 (36x36 raster) asked at 24, k = 0.75 and w =
                // round(32 * 0.75) + 4 = 28.
                int w = Math.max(1, (int) Math.round((near.w - 2 * ring) * k)) + 2 * ring;
                int h = Math.max(1, (int) Math.round((near.h - 2 * ring) * k)) + 2 * ring;
                int dx = x + (size - (w - 2 * ring)) / 2 - ring;
                int dy = y + (size - (h - 2 * ring)) / 2 - ring;
                ScrollDraw.imageTinted(ms, near.texture, dx, dy, w, h,
                        0f, 0f, near.w, near.h, near.w, near.h, argb);
                return true;
            }
            long t0 = System.nanoTime();
            s = build(path, size, kind, ring);
            // The time is charged after the build, so a single slow build can overshoot the 3 ms
            // allowance. The budget is only checked before starting a build.
            buildNanos += System.nanoTime() - t0;
            if (s != null) {
                sizes.put(size, s);
                FAILED.remove(key);
            } else {
                FAILED.put(key, System.currentTimeMillis());
            }
            if (s == null) return false;
        }
        // The raster carries the ring as padding around the fitted mask; centre the mask in the spot.
        int cw = s.w - 2 * ring, ch = s.h - 2 * ring;
        // The mask is centred in the spot and then shifted out by the ring. For example, a 24 spot
        // with a 20x24 mask at ring 2 draws at (x + 0, y - 2).
        ScrollDraw.imageTinted(ms, s.texture, x + (size - cw) / 2 - ring, y + (size - ch) / 2 - ring,
                s.w, s.h, s.w, s.h, argb);
        return true;
    }

    private static boolean buildBudgetLeft() {
        long now = System.nanoTime();
        if (now - budgetWindowStart > BUDGET_WINDOW_NS) {
            budgetWindowStart = now;
            buildNanos = 0;
        }
        // Builds are allowed while under 3 ms of accumulated build time in the current 15 ms
        // window. A new window starts on the first check after the old one expires.
        return buildNanos < BUILD_BUDGET_NS;
    }

    /**
     * Render the item its registry id names. A string that is not a
     * resolvable item draws <b>nothing</b> rather than an empty cell.
     */
    private static boolean drawItem(MatrixStack ms, ScrollCanvas canvas, String itemPath, int x, int y, int size) {
        ResourceLocation id;
        try {
            id = itemPath.indexOf(':') >= 0
                    ? new ResourceLocation(itemPath)
                    : new ResourceLocation("iceeramen", itemPath);
        } catch (RuntimeException e) {
            return false;
        }
        Item item = ForgeRegistries.ITEMS.getValue(id);
        // An id that does not resolve, or resolves to Items.field_190931_a, draws nothing and
        // reports false.
        if (item == null || item == Items.field_190931_a) return false;
        return drawStack(ms, canvas, new ItemStack(item), x, y, size);
    }

    /**
     * Render an item stack centred in the spot through the vanilla item
     * renderer. Returns whether the item rendered.
     */
    public static boolean drawStack(MatrixStack ms, ScrollCanvas canvas, ItemStack stack, int x, int y, int size) {
        if (stack == null || stack.func_190926_b() || size <= 0) return false;
        // Render the 16px item cell at the largest multiple of 16 that fits
        // the spot (at least 16), so the scale stays a clean integer.
        int render = Math.max(16, (size / 16) * 16);
        double gx = canvas.guiX(x + (size - render) / 2.0);
        double gy = canvas.guiY(y + (size - render) / 2.0);
        float s = (float) (canvas.guiPerUnit() * render / 16.0);
        RenderSystem.pushMatrix();
        RenderSystem.translatef((float) gx, (float) gy, 0f);
        RenderSystem.scalef(s, s, 1f);
        Minecraft.func_71410_x().func_175599_af().func_180450_b(stack, 0, 0);
        RenderSystem.popMatrix();
        // Restore the GUI render state the item renderer changes.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableDepthTest();
        RenderSystem.color4f(1f, 1f, 1f, 1f);
        return true;
    }

    private static Sized nearest(TreeMap<Integer, Sized> sizes, int size) {
        Map.Entry<Integer, Sized> lo = sizes.floorEntry(size);
        Map.Entry<Integer, Sized> hi = sizes.ceilingEntry(size);
        if (lo == null) return hi == null ? null : hi.getValue();
        if (hi == null) return lo.getValue();
        // On a tie the smaller size wins. With sizes 16 and 32 cached, a request for 24 stretches
        // the 16.
        return (size - lo.getKey()) <= (hi.getKey() - size) ? lo.getValue() : hi.getValue();
    }

    /**
     * True while this icon family/size is still in the post-failure backoff.
     */
    private static boolean backingOff(String key) {
        Long at = FAILED.get(key);
        return at != null && System.currentTimeMillis() - at < RETRY_MS;
    }

    /**
     * Decode and cache {@code path}'s raw pixels (one PNG, shared across sizes).
     */
    private static Source source(String path) throws IOException {
        Source cached = SOURCES.get(path);
        if (cached != null) return cached;
        ResourceLocation loc = path.indexOf(':') >= 0
                ? new ResourceLocation(path)
                : new ResourceLocation("iceeramen", path);
        Minecraft mc = Minecraft.func_71410_x();
        try (IResource resource = mc.func_195551_G().func_199002_a(loc);
             NativeImage src = NativeImage.func_195713_a(resource.func_199027_b())) {
            int sw = src.func_195702_a(), sh = src.func_195714_b();
            int[] px = new int[sw * sh];
            for (int y = 0; y < sh; y++)
                for (int x = 0; x < sw; x++) px[y * sw + x] = src.func_195709_a(x, y);
            Source made = new Source(px, sw, sh);
            SOURCES.put(path, made);
            return made;
        }
    }

    /**
     * Build and register a pre-fitted sprite for {@code path} scaled to {@code size}.
     */
    private static Sized build(String path, int size, int kind, int ring) {
        ResourceLocation source = null;
        Minecraft mc = Minecraft.func_71410_x();
        NativeImage out = null;
        try {
            source = path.indexOf(':') >= 0
                    ? new ResourceLocation(path)
                    : new ResourceLocation("iceeramen", path);
            Source src = source(path);
            int sw = src.w, sh = src.h;
            // Fit INSIDE size x size, preserving aspect.
            double k = Math.min((double) size / sw, (double) size / sh);
            int w = Math.max(1, (int) Math.round(sw * k));
            int h = Math.max(1, (int) Math.round(sh * k));
            // Silhouette and outline only need alpha; colour keeps the source rgb.
            boolean silhouette = kind != KIND_COLOR;
            // Box-average each output pixel over its source cell.
            int[] fitted = new int[w * h];
            for (int oy = 0; oy < h; oy++) {
                // Rounding or the 1px minimum can push (oy + 1) / k past the source edge. For
                // example, sh = 1, size 10 gives k = 0.1 and y1 = 10, which is clamped back to 1.
                double y0 = oy / k, y1 = Math.min(sh, (oy + 1) / k);
                for (int ox = 0; ox < w; ox++) {
                    double x0 = ox / k, x1 = Math.min(sw, (ox + 1) / k);
                    fitted[oy * w + ox] = boxSample(src, x0, y0, x1, y1, silhouette);
                }
            }
            if (kind == KIND_OUTLINE) {
                // White image padded by `ring` on every side; a pixel's alpha is
                // the combined coverage of the mask pixels up to `ring` steps
                // away along the four axes.
                int ow = w + 2 * ring, oh = h + 2 * ring;
                out = new NativeImage(ow, oh, true);
                for (int oy = 0; oy < oh; oy++) {
                    for (int ox = 0; ox < ow; ox++) {
                        int cx = ox - ring, cy = oy - ring;
                        // Coverage is combined as 1 - product(1 - a). Two neighbours at alpha 0.5
                        // give 0.75, so overlapping reach never exceeds full.
                        double clear = 1.0;
                        for (int d = 1; d <= ring; d++) {
                            clear *= 1.0 - alphaAt(fitted, w, h, cx - d, cy);
                            clear *= 1.0 - alphaAt(fitted, w, h, cx + d, cy);
                            clear *= 1.0 - alphaAt(fitted, w, h, cx, cy - d);
                            clear *= 1.0 - alphaAt(fitted, w, h, cx, cy + d);
                        }
                        // The mask's own pixel is not sampled (d starts at 1). Inside pixels are
                        // covered only because their neighbours are.
                        int a = (int) Math.round((1.0 - clear) * 255.0);
                        out.func_195700_a(ox, oy, (a << 24) | 0x00FFFFFF);
                    }
                }
            } else {
                out = new NativeImage(w, h, true);
                for (int oy = 0; oy < h; oy++)
                    for (int ox = 0; ox < w; ox++) out.func_195700_a(ox, oy, fitted[oy * w + ox]);
            }
            // nextId makes every upload a distinct texture id, even for the same path and size.
            ResourceLocation loc = new ResourceLocation("iceeramen", "scroll_icon_" + (nextId++) + "_" + size);
            Sized made = new Sized(loc, out.func_195702_a(), out.func_195714_b(), size);
            mc.func_110434_K().func_229263_a_(loc, new DynamicTexture(out));
            return made;
        } catch (IOException | RuntimeException e) {
            // Closed here only on failure. Once wrapped in a DynamicTexture, the image belongs to
            // the texture manager.
            if (out != null) out.close();
            // REPORTED keeps the warning to once per resource, however many sizes or kinds fail.
            Object name = source != null ? source : path;
            if (REPORTED.add(name.toString())) {
                LogManager.getLogger("IceeRamen/ScrollIcons")
                        .warn("Missing scroll icon texture {}: {}", name, e.toString());
            }
            return null;
        }
    }

    /**
     * Alpha at a mask pixel, with pixels outside the mask reading as transparent.
     */
    private static double alphaAt(int[] px, int w, int h, int x, int y) {
        return x < 0 || y < 0 || x >= w || y >= h ? 0.0 : (px[y * w + x] >>> 24) / 255.0;
    }

    /**
     * Area-weighted average of target box {@code [x0,x1)×[y0,y1)} over the
     * SOURCE pixel grid. The source is clamped to its edges, so the box's
     * extent outside the decoded pixels weights the nearest border pixel.
     */
    private static int boxSample(Source src, double x0, double y0, double x1, double y1, boolean silhouette) {
        double r = 0, g = 0, b = 0, a = 0, area = 0;
        for (int y = (int) Math.floor(y0); y < Math.ceil(y1); y++) {
            double wy = Math.min(y + 1, y1) - Math.max(y, y0);
            if (wy <= 0) continue;
            for (int x = (int) Math.floor(x0); x < Math.ceil(x1); x++) {
                double wx = Math.min(x + 1, x1) - Math.max(x, x0);
                if (wx <= 0) continue;
                // Edge clamping covers a box that reaches past the last source row or column.
                int c = src.px[Math.min(y, src.h - 1) * src.w + Math.min(x, src.w - 1)];
                // Each cell contributes colour by its alpha share, so
                // transparent pixels dilute coverage without tinting the colour.
                double ca = ((c >>> 24) & 0xFF) / 255.0;
                double wgt = wx * wy;
                a += ca * wgt;
                // Colour is premultiplied by alpha here and divided back by total alpha below. For
                // example, half opaque red and half fully transparent blue gives alpha 128 with
                // red still 255, not a darkened purple.
                r += (c & 0xFF) * ca * wgt;
                g += ((c >> 8) & 0xFF) * ca * wgt;
                b += ((c >> 16) & 0xFF) * ca * wgt;
                area += wgt;
            }
        }
        // Straight-alpha reconstruction: alpha is the average coverage, each
        // colour channel is weighted by its pixel's alpha and divided by the
        // total alpha weight, so an output channel is a weighted mean of the
        // visible pixels' own channels.
        if (area <= 0 || a <= 0) return 0;
        int outA = (int) Math.round(a / area * 255.0);
        // Silhouette and outline keep only coverage, with white rgb so the draw tint supplies the
        // colour.
        if (silhouette) return (outA << 24) | 0x00FFFFFF;
        int outR = (int) Math.round(r / a);
        int outG = (int) Math.round(g / a);
        int outB = (int) Math.round(b / a);
        // Channels are packed back in ABGR order: red in the low byte, blue in bits 16-23.
        return (outA << 24) | (Math.min(255, outB) << 16) | (Math.min(255, outG) << 8) | Math.min(255, outR);
    }

    /**
     * Draw an {@code 8x8} player face (with hat overlay) scaled to {@code size}.
     */
    public static void face(MatrixStack ms, UUID uuid, int x, int y, int size) {
        Minecraft mc = Minecraft.func_71410_x();
        // A null uuid uses the default skin for UUID(0, 0). A known player's skin from the
        // connection replaces it when one is available.
        ResourceLocation skin = DefaultPlayerSkin.func_177334_a(uuid == null ? new UUID(0, 0) : uuid);
        if (uuid != null && mc.func_147114_u() != null) {
            NetworkPlayerInfo info =
                    mc.func_147114_u().func_175102_a(uuid);
            if (info != null) skin = info.func_178837_g();
        }
        mc.func_110434_K().func_110577_a(skin);
        RenderSystem.enableBlend();
        RenderSystem.color4f(1f, 1f, 1f, 1f);
        // Base face (8,8) and hat layer (40,8), both 8x8 regions of the 64x64 sheet.
        AbstractGui.func_238466_a_(ms, x, y, size, size, 8, 8, 8, 8, 64, 64);
        // The hat layer is drawn second, in the same spot, so it sits over the face.
        AbstractGui.func_238466_a_(ms, x, y, size, size, 40, 8, 8, 8, 64, 64);
    }

    /**
     * Drop cached textures, decoded sources and failure records.
     */
    public static void clear() {
        Minecraft mc = Minecraft.func_71410_x();
        for (TreeMap<Integer, Sized> sizes : CACHE.values())
            for (Sized s : sizes.values()) mc.func_110434_K().func_147645_c(s.texture);
        CACHE.clear();
        SOURCES.clear();
        INK_ONLY.clear();
        FAILED.clear();
    }

    /**
     * Case-insensitive key helper.
     */
    public static String key(String name) {
        // Null maps to "" so callers can always use the result as a map key.
        return name == null ? "" : name.toLowerCase(Locale.ROOT);
    }

    // One uploaded sprite: its texture id, its pixel size (including any ring
    // padding) and the spot size it was built for.
    private static final class Sized {
        final ResourceLocation texture;
        final int w, h, size;

        Sized(ResourceLocation texture, int w, int h, int size) {
            this.texture = texture;
            this.w = w;
            this.h = h;
            this.size = size;
        }
    }

    private static final class Source {
        final int[] px;
        final int w, h;

        Source(int[] px, int w, int h) {
            this.px = px;
            this.w = w;
            this.h = h;
        }
    }
}
