package net.mcreator.iceeramen.gui.scroll;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Composite parchment primitives — panels, rollers, chips, stamps and
 * cursor marks, all built from {@link ScrollDraw} + {@link ScrollPalette}.
 *
 * <p>Modals ({@link ScrollModal}) compose the same parts so the look stays
 * consistent.
 */
@OnlyIn(Dist.CLIENT)
public final class ScrollKit {
    private ScrollKit() {
    }

    // ===== physical scroll primitives =====

    /** Height of an end roller. */
    public static final int ROLLER_H = 16;

    /**
     * Kept as a constant so the static initializer and applyTheme pick from the same light-theme
     * value.
     */
    private static final int TEAR_LINE_LIGHT = 0xFF8E7048;

    /** Aged parchment field. */
    public static void parchment(MatrixStack ms, int x, int y, int w, int h) {
        ScrollDraw.tile(ms, ScrollDraw.PARCHMENT, x, y, w, h, 48, 48);
    }

    /** Washi fibre field. */
    public static void washi(MatrixStack ms, int x, int y, int w, int h) {
        ScrollDraw.tile(ms, ScrollDraw.WASHI, x, y, w, h, 48, 48);
    }

    /** Recessed paper for maps, graphs and other sampled data wells. */
    public static void paperDark(MatrixStack ms, int x, int y, int w, int h) {
        ScrollDraw.tile(ms, ScrollDraw.PAPER_DARK, x, y, w, h, 48, 48);
    }

    /** Aged parchment edges tiled along all four sides. */
    public static void agedEdges(MatrixStack ms, int x, int y, int w, int h) {
        // Top and bottom strips pass x as the first trailing argument and the side strips pass y,
        // matching the axis each strip runs along. The side strips are drawn last, so they cover
        // the 12x12 corners where strips overlap. A w or h below 24 makes opposite strips overlap
        // as well.
        ScrollDraw.tile(ms, ScrollDraw.EDGE_TOP, x, y, w, 12, 8, 12, x, 0);
        ScrollDraw.tile(ms, ScrollDraw.EDGE_BOTTOM, x, y + h - 12, w, 12, 8, 12, x, 0);
        ScrollDraw.tile(ms, ScrollDraw.EDGE_LEFT, x, y, 12, h, 12, 8, 0, y);
        ScrollDraw.tile(ms, ScrollDraw.EDGE_RIGHT, x + w - 12, y, 12, h, 12, 8, 0, y);
    }

    /**
     * Torn-fibre rectangle: a solid parchment core plus stepped fringes down
     * both long sides, their depths hashed from the row in 3-px groups, then
     * aged edges on top.
     */
    public static void scrollBody(MatrixStack ms, int x, int y, int w, int h) {
        // tear returns 0..3, so each fringe strip is core - depth = 1..4 px wide and never
        // negative. A left depth of 2 gives a strip from x+2 to x+3 that meets the core at x+4.
        int core = 4;   // solid parchment depth at rest
        parchment(ms, x + core, y, w - 2 * core, h);
        for (int row = 0; row < h; row += 3) {
            // Clips the final group when h is not a multiple of 3. With h = 10 the groups start at
            // rows 0, 3 and 6, plus a 1-px group at row 9.
            int seg = Math.min(3, h - row);
            // Hashed from the absolute row, so a body drawn at the same y always gets the same
            // fringe whatever its height. Different salts keep the two sides from mirroring.
            int left = tear(y + row, 0x11);
            int right = tear(y + row, 0x47);
            ScrollDraw.tile(ms, ScrollDraw.PARCHMENT, x + left, y + row, core - left, seg,
                    48, 48, x + left, y + row);
            ScrollDraw.tile(ms, ScrollDraw.PARCHMENT, x + w - core, y + row, core - right, seg,
                    48, 48, x + w - core, y + row);
            // 1px outline at the torn edge.
            ScrollDraw.fill(ms, x + left, y + row, 1, seg, TEAR_LINE);
            // Lands on the outermost column of the right fringe strip, which ends at x + w -
            // right.
            ScrollDraw.fill(ms, x + w - right - 1, y + row, 1, seg, TEAR_LINE);
        }
        // Inset by the core depth so the aged edges sit on the solid core rather than on the ragged fringe.
        agedEdges(ms, x + core, y, w - 2 * core, h);
    }

    /** Tear cut outline colour, picked per theme. */
    private static int TEAR_LINE = ScrollTheme.pick(TEAR_LINE_LIGHT, 0xFF140F09);

    /** Re-pick the tear cut outline after a theme switch. */
    static void applyTheme() {
        TEAR_LINE = ScrollTheme.pick(TEAR_LINE_LIGHT, 0xFF140F09);
    }

    /** Fringe depth 0–3, hashed from the row in 3-px groups. */
    private static int tear(int y, int salt) {
        // Integer division truncates toward zero, so for negative y the rows -2 to 2 all fall in
        // group 0.
        int k = y / 3 * 31 + salt;   // group index — constant across its 3 rows
        // The multiply is meant to overflow: int arithmetic wraps, which mixes the bits.
        k = (k ^ (k >>> 7)) * 739982445;
        k ^= k >>> 13;
        // Math.abs(Integer.MIN_VALUE) stays negative, but that value is a multiple of 16, so r is
        // still 0..15.
        int r = Math.abs(k) % 16;
        // Out of 16 hash values, 6 give depth 0, 5 give 1, 3 give 2 and 2 give 3, so shallow tears
        // dominate.
        return r < 6 ? 0 : r < 11 ? 1 : r < 14 ? 2 : 3;
    }

    /**
     * An end roller: a drop shadow bar, the wood face with dark and lit
     * lines, and a bevelled dowel end plus knob on each side.
     */
    public static void roller(MatrixStack ms, int x, int y, int w) {
        // Shadow sits just under the wood face, 2px tall and 10px wider than it on each side.
        ScrollDraw.fill(ms, x - 10, y + ROLLER_H, w + 20, 2, 0x55201008);
        ScrollDraw.tile(ms, ScrollDraw.WOOD, x, y, w, ROLLER_H, 64, ROLLER_H, x, 0);
        ScrollDraw.hline(ms, x, y, w, 0xFF2E1A0E);
        ScrollDraw.hline(ms, x, y + 1, w, 0x40FFE6C0);
        ScrollDraw.hline(ms, x, y + ROLLER_H - 1, w, 0xFF2E1A0E);
        ScrollDraw.hline(ms, x, y + ROLLER_H - 3, w, 0x55000000);
        for (int side = 0; side < 2; side++) {
            // Each dowel end is 6px wide and butts against the face, at x-6 on the left and x+w on
            // the right. At 20 tall it overhangs the 16px face by 2px top and bottom.
            int cx = side == 0 ? x - 6 : x + w;
            // Dowel end.
            ScrollDraw.bevel(ms, cx, y - 2, 6, 20, 0xFFF2D27A, 0xFFD4A83A,
                    0xFF9C7420, 0xFF5C420E);
            // Knob at the tip.
            int kx = side == 0 ? cx - 8 : cx + 6;
            // Knobs extend 8px past the dowels, so the whole roller spans x-14 to x+w+14.
            ScrollDraw.bevel(ms, kx, y + 1, 8, 14, 0xFF8A5A36, 0xFF6B4228,
                    0xFF4E2E1A, 0xFF2E1A0E);
            // The 2px highlight goes on the outer side of each knob: columns 1-2 on the left knob,
            // 5-6 on the right.
            ScrollDraw.fill(ms, side == 0 ? kx + 1 : kx + 5, y + 4, 2, 8, 0xFFD4A83A);
        }
    }

    /** A cloth band with dark top and bottom lines, and a rope strip below it. */
    public static void mountingBand(MatrixStack ms, int x, int y, int w) {
        // The lines at y and y+5 are the band's first and last rows. The rope starts at y+7,
        // leaving a 1px gap, so the strip is 13px tall in all.
        ScrollDraw.tile(ms, ScrollDraw.CLOTH, x, y, w, 6, 16, 16, x, 0);
        ScrollDraw.hline(ms, x, y, w, 0xFF4E100C);
        ScrollDraw.hline(ms, x, y + 5, w, 0xFF4E100C);
        ScrollDraw.tile(ms, ScrollDraw.ROPE, x, y + 7, w, 6, 8, 6, x, 0);
    }

    // ===== panels =====

    /**
     * A parchment card panel: a block drop shadow, the washi field, a 2px
     * dark contour, a lit inner line, an inner track frame, an optional
     * accent rail, and four corner brackets.
     *
     * @param accent accent rail color, or 0 for none
     */
    public static void panel(MatrixStack ms, int x, int y, int w, int h, int accent) {
        // Drawn first and offset 3px, so only a 3px strip along the right and bottom edges stays
        // visible.
        ScrollDraw.fill(ms, x + 3, y + 3, w, h, 0x40281408);        // block drop shadow
        washi(ms, x, y, w, h);
        ScrollDraw.frame(ms, x, y, w, h, 2, 0xFF3A2E22);           // dark contour
        // The frames nest without gaps: contour on rows 0-1, lit line on row 2, track on rows 3-4.
        // The accent rail therefore starts at 5, just inside them.
        ScrollDraw.frame(ms, x + 2, y + 2, w - 4, h - 4, 1, ScrollPalette.PAPER_LIT);
        ScrollDraw.frame(ms, x + 3, y + 3, w - 6, h - 6, 2, ScrollPalette.PAPER_TRACK);
        // Tests only the alpha byte, so any fully transparent colour counts as none, not just 0.
        if ((accent >>> 24) != 0) {
            ScrollDraw.fill(ms, x + 5, y + 5, w - 10, 3, accent);   // accent rail
        }
        cornerBrackets(ms, x, y, w, h);
    }

    /** Four L-shaped corner brackets just outside the given rectangle. */
    public static void cornerBrackets(MatrixStack ms, int x, int y, int w, int h) {
        int s = 10, t = 3;
        // Arms placed at right - s or bottom - t end at x + w or y + h. With left and top at -1,
        // the brackets reach 1px past the rectangle on every side.
        int left = x - 1, right = x + w + 1, top = y - 1, bottom = y + h + 1;
        // Each corner: horizontal arm origin, then vertical arm origin.
        int[][] corners = {
            {left, top, left, top}, {right - s, top, right - t, top},
            {left, bottom - t, left, bottom - s}, {right - s, bottom - t, right - t, bottom - s}
        };
        for (int[] c : corners) {
            // Horizontal arm
            int hx = c[0], hy = c[1];
            // Vertical arm
            int vx = c[2], vy = c[3];
            ScrollDraw.fill(ms, hx, hy, s, t, 0xFF5C420E);
            ScrollDraw.fill(ms, vx, vy, t, s, 0xFF5C420E);
            // Gold inlays go after both dark arms so they run unbroken across the corner where the
            // arms overlap. With t = 3 each inlay is 1px thick.
            ScrollDraw.fill(ms, hx + 1, hy + 1, s - 2, t - 2, 0xFFD4A83A);
            ScrollDraw.fill(ms, vx + 1, vy + 1, t - 2, s - 2, 0xFFD4A83A);
        }
    }

    /** Plain parchment card with a 1px line frame. */
    public static void card(MatrixStack ms, int x, int y, int w, int h) {
        parchment(ms, x, y, w, h);
        ScrollDraw.frame(ms, x, y, w, h, 1, ScrollPalette.PAPER_LINE);
    }

    /** Card in its selected state: washi fill, 1px accent frame, lit inner line. */
    public static void cardSelected(MatrixStack ms, int x, int y, int w, int h, int accent) {
        washi(ms, x, y, w, h);
        ScrollDraw.frame(ms, x, y, w, h, 1, accent);
        ScrollDraw.frame(ms, x + 1, y + 1, w - 2, h - 2, 1, ScrollPalette.PAPER_LIT);
    }

    /** A dark sample well — sunken paper that holds rendered data (minimap etc). */
    public static void well(MatrixStack ms, int x, int y, int w, int h) {
        paperDark(ms, x, y, w, h);
        ScrollDraw.hline(ms, x, y, w, 0x55000000);
        // Starts one row down so the top-left pixel is not darkened twice.
        ScrollDraw.vline(ms, x, y + 1, h - 1, 0x33000000);
        ScrollDraw.frame(ms, x, y, w, h, 1, ScrollPalette.PAPER_LINE);
    }

    /** A document slip: washi tablet with a rope mount strip. */
    public static void document(MatrixStack ms, int x, int y, int w, int h) {
        ScrollDraw.fill(ms, x + 2, y + 2, w, h, 0x33281408);        // drop shadow
        washi(ms, x, y, w, h);
        ScrollDraw.frame(ms, x, y, w, h, 1, 0xFF3A2E22);
        ScrollDraw.tile(ms, ScrollDraw.ROPE, x + 1, y + 1, w - 2, 6, 8, 6, x, 0);
    }

    // ===== chips & rules =====

    public static void rule(MatrixStack ms, int x, int y, int w) {
        ScrollDraw.hline(ms, x, y, w, ScrollPalette.PAPER_LINE);
        ScrollDraw.hline(ms, x, y + 1, w, ScrollPalette.PAPER_LIT);
    }

    public static void dashedRule(MatrixStack ms, int x, int y, int w) {
        // Dashes are 3px on, 3px off, and the last one is clipped. With w = 8 the dashes cover 0-2
        // and 6-7.
        for (int i = 0; i < w; i += 6) {
            // Evaluated per dash, so the tone follows the current theme.
            ScrollDraw.fill(ms, x + i, y, Math.min(3, w - i), 1, ScrollTheme.paperTone(0xFFD3C29C));
        }
    }

    /** Flat counter chip; returns its width so callers can flow them. */
    public static int chip(MatrixStack ms, int x, int y, String text, int fill) {
        // 3px padding on each side of the text. chipWidth repeats this formula, so the two must
        // change together.
        int w = ScrollText.width(ScrollText.Face.BODY, text) + 6;
        ScrollDraw.fill(ms, x, y, w, 11, fill);
        ScrollText.draw(ms, ScrollText.Face.BODY, text, x + 3, y + 2, ScrollPalette.textOn(fill));
        return w;
    }

    /**
     * Lets callers lay out a row of chips before drawing. It must match the width that chip,
     * paperChip and dashedChip compute.
     */
    public static int chipWidth(String text) {
        return ScrollText.width(ScrollText.Face.BODY, text) + 6;
    }

    /**
     * A solid paper chip with the given frame colour; the text colour is
     * adjusted to stay readable on paper. Returns its width.
     */
    public static int paperChip(MatrixStack ms, int x, int y, String text, int frame, int ink) {
        int w = ScrollText.width(ScrollText.Face.BODY, text) + 6;
        ScrollDraw.fill(ms, x, y, w, 11, ScrollPalette.PAPER_LIT);
        ScrollDraw.frame(ms, x, y, w, 11, 1, frame);
        ScrollText.draw(ms, ScrollText.Face.BODY, text, x + 3, y + 2,
                ScrollPalette.readableOnPaper(ink));
        return w;
    }

    /** A hollow dashed chip in the default ink; returns its width. */
    public static int dashedChip(MatrixStack ms, int x, int y, String text) {
        return dashedChip(ms, x, y, text, DASH);
    }

    public static int dashedChip(MatrixStack ms, int x, int y, String text, int ink) {
        int w = ScrollText.width(ScrollText.Face.BODY, text) + 6;
        ScrollDraw.dashedFrame(ms, x, y, w, 11, 2, ink);
        ScrollText.draw(ms, ScrollText.Face.BODY, text, x + 3, y + 2,
                ScrollPalette.readableOnPaper(ink));
        return w;
    }

    /**
     * A compile-time constant, so the overload above can use it even though it is declared later.
     */
    private static final int DASH = 0xFF6E5B42;   // default dashed chip ink

    /** A physical keycap — the help overlay's key specimen. */
    public static int keycap(MatrixStack ms, int x, int y, String key) {
        // At least 11 wide, so a single narrow key still gets a near-square 11x12 cap. The text is
        // centred with integer halving, so an odd slack leaves the extra pixel on the right.
        int w = Math.max(11, ScrollText.width(ScrollText.Face.BODY, key) + 6);
        ScrollDraw.fill(ms, x, y, w, 12, ScrollPalette.PAPER_LIT);
        ScrollDraw.frame(ms, x, y, w, 12, 1, 0xFF3A2E22);
        ScrollDraw.hline(ms, x + 1, y + 10, w - 2, ScrollTheme.paperTone(0xFFC9B48A));     // cap underside
        ScrollText.draw(ms, ScrollText.Face.BODY, key, x + (w - ScrollText.width(ScrollText.Face.BODY, key)) / 2,
                y + 2, 0xFF2A2118);
        return w;
    }

    /**
     * A wax badge right-aligned at {@code rightX}; every 2.4 s it jumps up
     * and shakes sideways briefly before settling.
     */
    public static void badge(MatrixStack ms, int rightX, int topY, String text, long now) {
        int w = Math.max(12, ScrollText.width(ScrollText.Face.BODY, text) + 6);
        // Jump, then a short sideways shake.
        long t = now % 2400L;
        int dy = t < 120L ? -2 : t < 240L ? -1 : 0;
        int dx = t >= 240L && t < 300L ? -1 : (t >= 300L && t < 360L ? 1 : 0);
        // Right-aligned, so wider text grows the badge leftward.
        int x = rightX - w + dx, y = topY + dy;
        ScrollDraw.fill(ms, x, y, w, 12, 0xFF4E100C);
        ScrollDraw.fill(ms, x + 1, y + 1, w - 2, 10, 0xFFA82E24);
        ScrollDraw.hline(ms, x + 1, y + 1, w - 2, 0xFFD2473A);
        ScrollText.draw(ms, ScrollText.Face.BODY, text, x + (w - ScrollText.width(ScrollText.Face.BODY, text)) / 2,
                y + 3, 0xFFFBF3E4);
    }

    // ===== status marks =====

    /** A stamp: a heavy double frame around label text; returns its width. */
    public static int stamp(MatrixStack ms, int x, int y, String text, int color) {
        int w = ScrollText.width(ScrollText.Face.LABEL, text) + 10;
        int h = 18;
        ScrollDraw.frame(ms, x, y, w, h, 2, color);
        ScrollDraw.frame(ms, x + 3, y + 3, w - 6, h - 6, 1, ScrollPalette.withAlpha(color, 140));
        ScrollText.draw(ms, ScrollText.Face.LABEL, text, x + 5, y + 4, color);
        return w;
    }

    /**
     * A progress bar: paper track with a top highlight, a fill clamped to
     * 0..1 with lit and shaded edges, optional tick marks every
     * {@code tickEvery} pixels, and a dark frame.
     */
    public static void bar(MatrixStack ms, int x, int y, int w, int h,
                           float progress, int fill, int tickEvery) {
        ScrollDraw.fill(ms, x, y, w, h, ScrollPalette.PAPER_TRACK);
        ScrollDraw.hline(ms, x, y, w, ScrollTheme.paperTone(0xFFCDBB94));
        // Progress is clamped to 0..1 and spans the track inset by 1px on each side. With w = 102
        // and progress 0.333, the fill is round(33.3) = 33px. A NaN progress passes through the
        // clamp and rounds to 0.
        int fw = Math.round((w - 2) * Math.max(0f, Math.min(1f, progress)));
        ScrollDraw.fill(ms, x + 1, y + 1, fw, h - 2, fill);
        ScrollDraw.hline(ms, x + 1, y + 1, fw, ScrollPalette.lighten(fill, 0.35F));
        ScrollDraw.hline(ms, x + 1, y + h - 2, fw, ScrollPalette.darken(fill, 0.25F));
        // A step of 0 or less would never advance the loop, so ticks are off then.
        if (tickEvery > 0) {
            // Ticks stop before the last column so none lands on the right frame. With w = 50 and
            // tickEvery = 10 they fall at x+10 through x+40.
            for (int tx = x + tickEvery; tx < x + w - 1; tx += tickEvery) {
                ScrollDraw.vline(ms, tx, y + 1, h - 2, 0x40000000);
            }
        }
        // Drawn last so the frame covers the ends of the fill and the ticks.
        ScrollDraw.frame(ms, x, y, w, h, 1, 0xFF2A2118);
    }

    /**
     * The kunai mark: ring pommel, wrapped grip and a blade pointing right,
     * shifting 2px sideways every 400 ms.
     */
    public static void kunai(MatrixStack ms, int x, int y, long now) {
        // One 800 ms cycle: 400 ms at x, then 400 ms at x+2.
        int k = x + (((now / 400L) % 2L) == 0L ? 0 : 2);       // slow float, y stays
        // Ring pommel.
        ScrollDraw.frame(ms, k, y + 3, 6, 6, 2, 0xFF2A2E34);
        ScrollDraw.fill(ms, k + 1, y + 4, 1, 1, 0xFFA9B1BA);    // ring glint
        // Grip with wrap marks.
        ScrollDraw.fill(ms, k + 6, y + 4, 6, 4, 0xFF2A2118);
        ScrollDraw.fill(ms, k + 7, y + 5, 1, 2, 0xFFA82E24);
        ScrollDraw.fill(ms, k + 9, y + 5, 1, 2, 0xFFA82E24);
        // Blade outline.
        ScrollDraw.fill(ms, k + 12, y + 3, 1, 6, 0xFF2A2E34);
        // The whole mark spans 22px (k to k+21) by 10px (y+1 to y+10).
        ScrollDraw.fill(ms, k + 13, y + 1, 4, 10, 0xFF2A2E34);
        ScrollDraw.fill(ms, k + 17, y + 2, 2, 8, 0xFF2A2E34);
        ScrollDraw.fill(ms, k + 19, y + 4, 2, 4, 0xFF2A2E34);
        ScrollDraw.fill(ms, k + 21, y + 5, 1, 2, 0xFF2A2E34);  // tip
        // Steel goes over the outline, inset 1px, so the outline remains as a rim.
        ScrollDraw.fill(ms, k + 13, y + 2, 4, 8, 0xFFA9B1BA);  // blade steel
        ScrollDraw.fill(ms, k + 17, y + 3, 2, 6, 0xFFA9B1BA);
        ScrollDraw.fill(ms, k + 19, y + 5, 2, 2, 0xFFA9B1BA);
        ScrollDraw.fill(ms, k + 13, y + 2, 6, 1, 0xFFE6EAEE);  // edge glint
        ScrollDraw.fill(ms, k + 13, y + 5, 8, 1, 0xFFE6EAEE);
    }

    // ===== medallions & scrims =====

    /** An octagonal medallion: outer ring colour with an inset fill octagon. */
    public static void medallion(MatrixStack ms, int x, int y, int size, int ring, int fill) {
        // The inner octagon is inset 1px with a cut 1 smaller, leaving a 1px ring. The floor of 2
        // keeps the inner cut at least 1. size = 30 gives cuts of 5 and 4.
        int c = Math.max(2, size / 6);   // corner cut
        octagon(ms, x, y, size, c, ring);
        octagon(ms, x + 1, y + 1, size - 2, c - 1, fill);
    }

    /** Draw a filled octagon (axis square with eaten corners) via stacked rows. */
    public static void octagon(MatrixStack ms, int x, int y, int size, int corner, int argb) {
        // Row i is inset by corner - i. With size 12 and corner 2, the top and bottom rows are 8
        // and 10 wide and rows 2-9 form a full 12-wide block. Needs size >= 2 * corner; corner 0
        // yields a plain square.
        for (int i = 0; i < corner; i++) {
            int inset = corner - i;
            ScrollDraw.fill(ms, x + inset, y + i, size - 2 * inset, 1, argb);
            ScrollDraw.fill(ms, x + inset, y + size - 1 - i, size - 2 * inset, 1, argb);
        }
        ScrollDraw.fill(ms, x, y + corner, size, size - 2 * corner, argb);
    }

    /** The modal scrim: a translucent dark fill far larger than the screen. */
    public static void scrim(MatrixStack ms) {
        // Covers -2000..2960 by -2000..2540, which is the 960x540 layout plus 2000px on every
        // side.
        ScrollDraw.fill(ms, -2000, -2000, 4960, 4540, 0x99281008);
    }
}
