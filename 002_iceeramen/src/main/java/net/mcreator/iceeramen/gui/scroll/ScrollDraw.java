package net.mcreator.iceeramen.gui.scroll;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.AbstractGui;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * All drawing in scroll units (see {@link ScrollCanvas}). Line colours and textures are resolved
 * through {@link ScrollTheme}.
 */
@OnlyIn(Dist.CLIENT)
public final class ScrollDraw {

    // GUI textures under textures/gui/scroll/.
    public static final ResourceLocation PARCHMENT  = tex("parchment");
    public static final ResourceLocation WASHI      = tex("washi");
    public static final ResourceLocation PAPER_DARK = tex("paperdark");
    public static final ResourceLocation WOOD       = tex("wood");
    public static final ResourceLocation ROPE       = tex("rope");
    public static final ResourceLocation CLOTH      = tex("cloth");
    public static final ResourceLocation EDGE_TOP   = tex("edge_t");
    public static final ResourceLocation EDGE_BOTTOM = tex("edge_b");
    public static final ResourceLocation EDGE_LEFT  = tex("edge_l");
    public static final ResourceLocation EDGE_RIGHT = tex("edge_r");
    public static final ResourceLocation SEIGAIHA   = tex("seigaiha"); // sea-wave tile

    static {
        // Dark-theme variants of the paper textures.
        ScrollTheme.registerDarkTexture(PARCHMENT,  new ResourceLocation("iceeramen", "textures/gui/scroll/parchment_dark.png"));
        // WOOD, ROPE, CLOTH and SEIGAIHA are not given a dark variant here.
        ScrollTheme.registerDarkTexture(WASHI,      new ResourceLocation("iceeramen", "textures/gui/scroll/washi_dark.png"));
        ScrollTheme.registerDarkTexture(PAPER_DARK, new ResourceLocation("iceeramen", "textures/gui/scroll/paperdark_dark.png"));
        ScrollTheme.registerDarkTexture(EDGE_TOP,   new ResourceLocation("iceeramen", "textures/gui/scroll/edge_t_dark.png"));
        ScrollTheme.registerDarkTexture(EDGE_BOTTOM, new ResourceLocation("iceeramen", "textures/gui/scroll/edge_b_dark.png"));
        ScrollTheme.registerDarkTexture(EDGE_LEFT,  new ResourceLocation("iceeramen", "textures/gui/scroll/edge_l_dark.png"));
        ScrollTheme.registerDarkTexture(EDGE_RIGHT, new ResourceLocation("iceeramen", "textures/gui/scroll/edge_r_dark.png"));
    }

    private static ResourceLocation tex(String name) {
        return new ResourceLocation("iceeramen", "textures/gui/scroll/" + name + ".png");
    }

    /** Fill rect with {@code argb}; skipped when empty or fully transparent. */
    public static void fill(MatrixStack ms, int x, int y, int w, int h, int argb) {
        // Negative or zero sizes from degenerate callers, such as a frame with h < 2t, fall out
        // here. The unsigned shift reads alpha as 0..255.
        if (w <= 0 || h <= 0 || (argb >>> 24) == 0) return;
        // This call takes two corners, so the width and height become x + w and y + h.
        AbstractGui.func_238467_a_(ms, x, y, x + w, y + h, argb);
    }

    public static void hline(MatrixStack ms, int x, int y, int w, int argb) {
        fill(ms, x, y, w, 1, argb);
    }

    public static void vline(MatrixStack ms, int x, int y, int h, int argb) {
        fill(ms, x, y, 1, h, argb);
    }

    /** {@code t}px frame in the theme's line colour for {@code argb}. */
    public static void frame(MatrixStack ms, int x, int y, int w, int h, int t, int argb) {
        // The sides run only between the top and bottom strips, so no pixel is filled twice, which
        // would double a translucent colour.
        argb = ScrollTheme.line(argb);
        fill(ms, x, y, w, t, argb);
        fill(ms, x, y + h - t, w, t, argb);
        fill(ms, x, y + t, t, h - 2 * t, argb);
        fill(ms, x + w - t, y + t, t, h - 2 * t, argb);
    }

    /**
     * One-pixel-NOTCHED frame: a 1px frame with its four corner pixels left out.
     */
    public static void notchedFrame(MatrixStack ms, int x, int y, int w, int h, int argb) {
        argb = ScrollTheme.line(argb);
        // Each strip is inset by one pixel at both ends, which leaves the four corners unfilled.
        fill(ms, x + 1, y, w - 2, 1, argb);
        fill(ms, x + 1, y + h - 1, w - 2, 1, argb);
        fill(ms, x, y + 1, 1, h - 2, argb);
        fill(ms, x + w - 1, y + 1, 1, h - 2, argb);
    }

    /** Dashed 1px frame: runs of {@code dash} px alternating with gaps of the same length. */
    public static void dashedFrame(MatrixStack ms, int x, int y, int w, int h, int dash, int argb) {
        argb = ScrollTheme.line(argb);
        // The period is dash * 2, and min() clips the last run at the edge. dash must be positive,
        // since 0 would never advance i.
        for (int i = 0; i < w; i += dash * 2) {
            fill(ms, x + i, y, Math.min(dash, w - i), 1, argb);
            fill(ms, x + i, y + h - 1, Math.min(dash, w - i), 1, argb);
        }
        for (int i = 0; i < h; i += dash * 2) {
            fill(ms, x, y + i, 1, Math.min(dash, h - i), argb);
            fill(ms, x + w - 1, y + i, 1, Math.min(dash, h - i), argb);
        }
    }

    /**
     * "Raised" bevel: lit TOP + LEFT edges, dark BOTTOM + RIGHT, body fill, and an optional 1px
     * outline when {@code outline} is not fully transparent.
     */
    public static void bevel(MatrixStack ms, int x, int y, int w, int h, int lit, int body, int dark, int outline) {
        // o is the outline thickness, 0 or 1; the body and bevel edges are inset by it.
        int o = (outline >>> 24) == 0 ? 0 : 1;
        if (o == 1)
            frame(ms, x, y, w, h, 1, outline);
        // body
        fill(ms, x + o, y + o, w - 2 * o, h - 2 * o, body);
        // top + left = lit
        fill(ms, x + o, y + o, w - 2 * o, 1, lit);
        // Starts one row down, since the top lit row already covers this corner.
        fill(ms, x + o, y + o + 1, 1, h - 2 * o - 1, lit);
        // bottom + right = dark
        fill(ms, x + o, y + h - o - 1, w - 2 * o, 1, dark);
        // Drawn last, so the dark strokes overwrite the top-right and bottom-left corners. Only
        // the top-left corner stays lit.
        fill(ms, x + w - o - 1, y + o, 1, h - 2 * o - 1, dark);
    }

    /// ── Textured drawing ──────────────────────────────────────────────────

    public static void bind(ResourceLocation texture) {
        // Every textured draw binds through the theme's texture swap.
        Minecraft.func_71410_x().func_110434_K().func_110577_a(ScrollTheme.texture(texture));
    }

    /** Repeating texture over a rect, sampled from ({@code u}, {@code v}). */
    public static void tile(MatrixStack ms, ResourceLocation texture, int x, int y, int w, int h, int texW, int texH,
                            int u, int v) {
        if (w <= 0 || h <= 0) return;
        bind(texture);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Reset to white so a tint left by an earlier draw does not carry over.
        RenderSystem.color4f(1f, 1f, 1f, 1f);
        AbstractGui.func_238463_a_(ms, x, y, u, v, w, h, texW, texH);
    }

    /** Repeating texture anchored to scroll space, so neighbouring tiles line up. */
    public static void tile(MatrixStack ms, ResourceLocation texture, int x, int y, int w, int h, int texW, int texH) {
        tile(ms, texture, x, y, w, h, texW, texH, x, y);
    }

    /** {@link #tile} tinted by {@code argb}. */
    public static void tileTinted(MatrixStack ms, ResourceLocation texture, int x, int y, int w, int h, int texW,
                                  int texH, int u, int v, int argb) {
        if (w <= 0 || h <= 0) return;
        bind(texture);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Unpacks ARGB into RGBA floats. For example, 0x80FF0000 becomes (1, 0, 0, 0.5).
        RenderSystem.color4f(((argb >> 16) & 0xff) / 255f, ((argb >> 8) & 0xff) / 255f, (argb & 0xff) / 255f,
                (argb >>> 24) / 255f);
        AbstractGui.func_238463_a_(ms, x, y, u, v, w, h, texW, texH);
        // Restore white so later draws are untinted.
        RenderSystem.color4f(1f, 1f, 1f, 1f);
    }

    /** Texture region ({@code u}, {@code v}, {@code uw} x {@code vh}) stretched over a rect. */
    public static void image(MatrixStack ms, ResourceLocation texture, int x, int y, int w, int h, float u, float v,
                             int uw, int vh, int texW, int texH) {
        if (w <= 0 || h <= 0) return;
        bind(texture);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.color4f(1f, 1f, 1f, 1f);
        AbstractGui.func_238466_a_(ms, x, y, w, h, u, v, uw, vh, texW, texH);
    }

    /** Whole texture stretched over a rect. */
    public static void image(MatrixStack ms, ResourceLocation texture, int x, int y, int w, int h, int texW, int texH) {
        image(ms, texture, x, y, w, h, 0f, 0f, texW, texH, texW, texH);
    }

    /** {@link #image} tinted by {@code argb}. */
    public static void imageTinted(MatrixStack ms, ResourceLocation texture, int x, int y, int w, int h, float u,
                                   float v, int uw, int vh, int texW, int texH, int argb) {
        bind(texture);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.color4f(((argb >> 16) & 0xff) / 255f, ((argb >> 8) & 0xff) / 255f, (argb & 0xff) / 255f,
                (argb >>> 24) / 255f);
        AbstractGui.func_238466_a_(ms, x, y, w, h, u, v, uw, vh, texW, texH);
        RenderSystem.color4f(1f, 1f, 1f, 1f);
    }

    /** Whole texture stretched over a rect, tinted by {@code argb}. */
    public static void imageTinted(MatrixStack ms, ResourceLocation texture, int x, int y, int w, int h, int texW,
                                   int texH, int argb) {
        bind(texture);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.color4f(((argb >> 16) & 0xff) / 255f, ((argb >> 8) & 0xff) / 255f, (argb & 0xff) / 255f,
                (argb >>> 24) / 255f);
        AbstractGui.func_238466_a_(ms, x, y, w, h, 0f, 0f, texW, texH, texW, texH);
        RenderSystem.color4f(1f, 1f, 1f, 1f);
    }

    /**
     * Static helpers only; never instantiated.
     */
    private ScrollDraw() {}

    /** Filled pixel disc of radius {@code r}, drawn as horizontal spans. */
    public static void disc(MatrixStack ms, int cx, int cy, int r, int argb) {
        for (int dy = -r; dy <= r; dy++) {
            // The r * 0.8 bias widens each span, and min() caps it at r. With r = 3, dy = 0 gives
            // floor(sqrt(11.4)) = 3, and dy = ±3 gives floor(sqrt(2.4)) = 1, so the cap rows are 3
            // px wide, not 1.
            int dx = (int) Math.floor(Math.sqrt((double) r * r - (double) dy * dy + r * 0.8));
            dx = Math.min(dx, r);
            fill(ms, cx - dx, cy + dy, dx * 2 + 1, 1, argb);
        }
    }

    /** Pixel ring of outer radius {@code r} and thickness {@code t}. */
    public static void ring(MatrixStack ms, int cx, int cy, int r, int t, int argb) {
        argb = ScrollTheme.line(argb);
        int inner = r - t;
        for (int dy = -r; dy <= r; dy++) {
            int ox = Math.min(r, (int) Math.floor(Math.sqrt((double) r * r - (double) dy * dy + r * 0.8)));
            // Rows beyond the inner radius have no hole and are drawn as one span.
            if (Math.abs(dy) > inner) {
                fill(ms, cx - ox, cy + dy, ox * 2 + 1, 1, argb);
            } else {
                int ix = Math.min(inner,
                        (int) Math.floor(Math.sqrt((double) inner * inner - (double) dy * dy + inner * 0.8)));
                // The left span ends at cx - ix - 1 and the right starts at cx + ix + 1, so both
                // are ox - ix wide and the ring is symmetric.
                fill(ms, cx - ox, cy + dy, ox - ix, 1, argb);
                fill(ms, cx + ix + 1, cy + dy, ox - ix, 1, argb);
            }
        }
    }

    /** Bresenham line of {@code t}px squares; {@code dash} > 0 alternates drawn and skipped runs. */
    public static void line(MatrixStack ms, int x0, int y0, int x1, int y1, int t, int dash, int argb) {
        argb = ScrollTheme.line(argb);
        int dx = Math.abs(x1 - x0);
        int dy = Math.abs(y1 - y0);
        int sx = x0 < x1 ? 1 : -1;
        int sy = y0 < y1 ? 1 : -1;
        int err = dx - dy;
        int step = 0;
        // The square is centred on the point. An even t leans up-left: t = 4 covers x0 - 2 to x0 +
        // 1.
        int half = t / 2;
        while (true) {
            // Runs are counted in steps, not distance. With dash = 3, steps 0-2 are drawn and 3-5
            // skipped.
            if (dash <= 0 || (step / dash) % 2 == 0)
                fill(ms, x0 - half, y0 - half, t, t, argb);
            // The endpoint is always reached, but it is drawn only when its step falls in a drawn
            // run.
            if (x0 == x1 && y0 == y1) return;
            int e2 = 2 * err;
            // Both branches may fire in one step, which moves the point diagonally.
            if (e2 > -dy) {
                err -= dy;
                x0 += sx;
            }
            if (e2 < dx) {
                err += dx;
                y0 += sy;
            }
            step++;
        }
    }
}
