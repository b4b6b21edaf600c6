/*
 * Static helpers that draw a GUI theme: panels, slots, borders, progress bars, sprites and scaled
 * text, plus the colour math behind them. Most shape methods first ask isSpriteRendering and, when
 * it answers true, pass the whole call to ShinobiUiSpriteRenderer; otherwise they build the shape
 * from gradient rows and func_238467_a_ rectangles in 0xAARRGGBB colours. Text goes through
 * IceeFont, either at FONT_SCALE or at a scale chosen by fitScale, and ellipsize trims what still
 * overflows. Animated pieces take their phase from System.currentTimeMillis on every call, so they
 * move only when redrawn each frame, and no state is kept between calls.
 */
package net.mcreator.iceeramen.gui.shinobi;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.AbstractGui;

public final class ShinobiUi {
    /**
     * Scale used by the plain text helpers, by the two-argument wrap and textWidth, and by
     * drawCenteredInBox.
     */
    public static final float FONT_SCALE = 0.62F;

    /**
     * Colours are packed 0xAARRGGBB, with alpha in the top byte, the same layout mix unpacks.
     */
    public static final int INK = 0xea08090d;
    public static final int PANEL = 0xd812151c;
    public static final int PANEL_SOFT = 0xb81a1f27;
    public static final int BORDER = 0xff303844;
    public static final int PARCHMENT = 0xfff3e2b7;
    public static final int TEXT = 0xffececec;
    public static final int MUTED = 0xff9aa3aa;
    public static final int CHAKRA = 0xff38b6ff;
    public static final int LEAF = 0xff34ba48;
    public static final int GOLD = 0xffe8c100;
    public static final int WARNING = 0xffe86800;
    public static final int DANGER = 0xffba3434;

    /**
     * Only static members, so the constructor is private and the class is never instantiated.
     */
    private ShinobiUi() {
    }

    /**
     * Most draw methods check this first; while it returns true they delegate to
     * ShinobiUiSpriteRenderer and skip the code after the check.
     */
    static boolean isSpriteRendering() {
        return true;
    }

    public static void drawPanel(MatrixStack matrixStack, int x, int y, int w, int h, int accent) {
        if (isSpriteRendering()) {
            ShinobiUiSpriteRenderer.drawPanel(matrixStack, x, y, w, h, accent);
            return;
        }
        // Layers are issued back to front: base gradient, top-third highlight (at least one row),
        // outer and inner borders, corner marks, then the glow outside the panel.
        drawGradient(matrixStack, x, y, w, h, 0xf006090f, 0xec101823);
        drawGradient(matrixStack, x + 1, y + 1, w - 2, Math.max(1, h / 3), 0x331e2a36, 0x001e2a36);
        // OR-ing 0xaa000000 with accent & 0xffffff keeps the accent's RGB and replaces its alpha;
        // this masking recurs throughout the class.
        drawBorder(matrixStack, x, y, w, h, 0xaa000000 | (accent & 0xffffff));
        drawBorder(matrixStack, x + 1, y + 1, Math.max(0, w - 2), Math.max(0, h - 2), 0x663c4656);
        drawCornerAccents(matrixStack, x, y, w, h, accent);
        drawGlowBorder(matrixStack, x, y, w, h, accent, 2);
    }

    public static void drawSoftPanel(MatrixStack matrixStack, int x, int y, int w, int h) {
        if (isSpriteRendering()) {
            ShinobiUiSpriteRenderer.drawSoftPanel(matrixStack, x, y, w, h);
            return;
        }
        drawGradient(matrixStack, x, y, w, h, 0xd4161d28, 0xb80a0e14);
        drawGradient(matrixStack, x + 1, y + 1, w - 2, Math.max(1, h / 4), 0x222d3b4c, 0x002d3b4c);
        drawThickBorder(matrixStack, x, y, w, h, 0xaa2c3440, 2);
    }

    public static void drawAccentPanel(MatrixStack matrixStack, int x, int y, int w, int h, int accent) {
        if (isSpriteRendering()) {
            ShinobiUiSpriteRenderer.drawAccentPanel(matrixStack, x, y, w, h, accent);
            return;
        }
        drawGradient(matrixStack, x, y, w, h, 0xf0080d15, 0xe8131b26);
        // The highlight covers at most 18 rows and never more than the interior height h - 2.
        drawGradient(matrixStack, x + 1, y + 1, w - 2, Math.min(h - 2, 18), 0x3a263241, 0x0718202a);
        // A strip three pixels wide, from x+1 to x+4, runs down the inner left edge in the accent
        // colour.
        AbstractGui.func_238467_a_(matrixStack, x + 1, y + 1, x + 4, y + h - 1, 0xaa000000 | (accent & 0xffffff));
        drawThickBorder(matrixStack, x, y, w, h, 0xdd000000 | (accent & 0xffffff), 2);
        drawCornerAccents(matrixStack, x, y, w, h, accent);
        int pulse = pulseAlpha(38, 104);
        int sheenW = Math.max(24, w / 4);
        // The sheen slides across one 2200 ms cycle. For w = 100, sheenW is max(24, 25) = 25 and
        // the range is 100 - 25 - 8 = 67; at 1100 ms into the cycle the offset is 67 * 1100 / 2200
        // = 33, so sheenX = x + 37.
        int sheenX = x + 4 + (int) (Math.max(1, w - sheenW - 8) * (System.currentTimeMillis() % 2200L) / 2200L);
        // A short top line, about a third of the width, whose alpha breathes between 38 and 104
        // via pulseAlpha.
        AbstractGui.func_238467_a_(matrixStack, x + 4, y + 2, x + Math.max(4, w / 3), y + 3, (pulse << 24) | (accent & 0xffffff));
        // The right end is clipped to x + w - 4 so the sheen stays off the right border.
        AbstractGui.func_238467_a_(matrixStack, sheenX, y + 1, Math.min(x + w - 4, sheenX + sheenW), y + 2, 0x22000000 | (accent & 0xffffff));
    }

    public static void drawAccentPanel(MatrixStack matrixStack, int x, int y, int w, int h, int accent, int opacity) {
        // Unlike the other overloads, this one delegates without consulting isSpriteRendering.
        ShinobiUiSpriteRenderer.drawAccentPanel(matrixStack, x, y, w, h, accent, opacity);
    }

    public static void drawSlot(MatrixStack matrixStack, int x, int y, int size, int accent, boolean selected) {
        if (isSpriteRendering()) {
            ShinobiUiSpriteRenderer.drawSlot(matrixStack, x, y, size, accent, selected);
            return;
        }
        // A halo two pixels beyond the slot; selected slots tint it with the accent, others use
        // zero RGB, both at alpha 0x66.
        AbstractGui.func_238467_a_(matrixStack, x - 2, y - 2, x + size + 2, y + size + 2, selected ? 0x66000000 | (accent & 0xffffff) : 0x66000000);
        drawGradient(matrixStack, x, y, size, size, 0xf006090f, 0xec17212e);
        drawGradient(matrixStack, x + 2, y + 2, size - 4, Math.max(1, size / 3), 0x331f2d3b, 0x001f2d3b);
        drawBorder(matrixStack, x, y, size, size, accent);
        AbstractGui.func_238467_a_(matrixStack, x + 2, y + 2, x + size - 2, y + 3, 0x44354556);
        if (selected) {
            drawGlowBorder(matrixStack, x - 1, y - 1, size + 2, size + 2, accent, 2);
        }
    }

    public static void drawGradient(MatrixStack matrixStack, int x, int y, int w, int h, int topColor, int bottomColor) {
        // One row per pixel; a height of zero or less still draws a single row in topColor.
        int rows = Math.max(1, h);
        for (int row = 0; row < rows; row++) {
            // progress runs from 0 at the top row to 1 at the last, so h = 3 gives 0, 0.5 and 1.
            double progress = rows <= 1 ? 0.0D : row / (double) (rows - 1);
            AbstractGui.func_238467_a_(matrixStack, x, y + row, x + w, y + row + 1, mix(topColor, bottomColor, progress));
        }
    }

    public static void drawGlowBorder(MatrixStack matrixStack, int x, int y, int w, int h, int color, int radius) {
        if (isSpriteRendering()) {
            ShinobiUiSpriteRenderer.drawGlowBorder(matrixStack, x, y, w, h, color, radius);
            return;
        }
        for (int i = 1; i <= radius; i++) {
            // Each ring sits one pixel further out with less alpha: i = 1 gives 58, i = 2 gives
            // 36, and from i = 3 the floor of 24 applies.
            int alpha = Math.max(24, 80 - i * 22);
            int glow = (alpha << 24) | (color & 0xffffff);
            drawBorder(matrixStack, x - i, y - i, w + i * 2, h + i * 2, glow);
        }
    }

    public static void drawDimOverlay(MatrixStack matrixStack, int x, int y, int w, int h, int alpha) {
        // Alpha is clamped to 0..255 and shifted into the top byte, leaving RGB zero.
        AbstractGui.func_238467_a_(matrixStack, x, y, x + w, y + h, Math.max(0, Math.min(255, alpha)) << 24);
    }

    public static void drawCornerAccents(MatrixStack matrixStack, int x, int y, int w, int h, int color) {
        // Corner marks are always fully opaque, whatever alpha the given colour carries.
        int accent = 0xff000000 | (color & 0xffffff);
        // Two 18-pixel L marks, top-left and bottom-right, shortened to w or h when the box is
        // smaller.
        AbstractGui.func_238467_a_(matrixStack, x, y, x + Math.min(18, w), y + 1, accent);
        AbstractGui.func_238467_a_(matrixStack, x, y, x + 1, y + Math.min(18, h), accent);
        AbstractGui.func_238467_a_(matrixStack, x + Math.max(0, w - 18), y + h - 1, x + w, y + h, accent);
        AbstractGui.func_238467_a_(matrixStack, x + w - 1, y + Math.max(0, h - 18), x + w, y + h, accent);
    }

    public static void drawBorder(MatrixStack matrixStack, int x, int y, int w, int h, int color) {
        if (isSpriteRendering()) {
            ShinobiUiSpriteRenderer.drawBorder(matrixStack, x, y, w, h, color);
            return;
        }
        // Four one-pixel strips along the top, bottom, left and right edges; the strips overlap at
        // the corners.
        AbstractGui.func_238467_a_(matrixStack, x, y, x + w, y + 1, color);
        AbstractGui.func_238467_a_(matrixStack, x, y + h - 1, x + w, y + h, color);
        AbstractGui.func_238467_a_(matrixStack, x, y, x + 1, y + h, color);
        AbstractGui.func_238467_a_(matrixStack, x + w - 1, y, x + w, y + h, color);
    }

    public static void drawThickBorder(MatrixStack matrixStack, int x, int y, int w, int h, int color, int thickness) {
        if (isSpriteRendering()) {
            ShinobiUiSpriteRenderer.drawThickBorder(matrixStack, x, y, w, h, color, thickness);
            return;
        }
        // Thickness is kept between 1 and half the smaller side: w = 10, h = 3, thickness 2 gives
        // min(2, 1) = 1.
        int t = Math.max(1, Math.min(thickness, Math.min(w, h) / 2));
        AbstractGui.func_238467_a_(matrixStack, x, y, x + w, y + t, color);
        AbstractGui.func_238467_a_(matrixStack, x, y + h - t, x + w, y + h, color);
        AbstractGui.func_238467_a_(matrixStack, x, y, x + t, y + h, color);
        AbstractGui.func_238467_a_(matrixStack, x + w - t, y, x + w, y + h, color);
    }

    public static void drawBar(MatrixStack matrixStack, int x, int y, int w, int h, double value, double max, int fillColor) {
        if (isSpriteRendering()) {
            ShinobiUiSpriteRenderer.drawBar(matrixStack, x, y, w, h, value, max, fillColor);
            return;
        }
        drawGradient(matrixStack, x, y, w, h, 0xcc05070a, 0xaa0e131a);
        drawBorder(matrixStack, x, y, w, h, 0xaa2a3340);
        // Filled width excludes the one-pixel border on each side: w = 50, value 30, max 120 gives
        // round(48 * 0.25) = 12. A max of zero or less gives 0, and out-of-range values clamp to
        // 0..w-2.
        int filled = max <= 0.0D ? 0 : Math.max(0, Math.min(w - 2, (int) Math.round((w - 2) * value / max)));
        if (filled > 0) {
            int pulse = pulseAlpha(18, 62);
            int topColor = 0xff000000 | (lighten(fillColor, 0.24D) & 0xffffff);
            int bottomColor = 0xff000000 | (darken(fillColor, 0.20D) & 0xffffff);
            drawGradient(matrixStack, x + 1, y + 1, filled, h - 2, topColor, bottomColor);
            int sweepW = Math.max(8, Math.min(34, w / 5));
            int sweepTravel = Math.max(1, filled + sweepW);
            // The sweep starts sweepW pixels left of the fill and travels filled + sweepW pixels
            // over 1700 ms; the fill call below clips it to the filled area.
            int sweepX = x + 1 + (int) (sweepTravel * (System.currentTimeMillis() % 1700L) / 1700L) - sweepW;
            AbstractGui.func_238467_a_(matrixStack, Math.max(x + 1, sweepX), y + 1,
                    Math.min(x + 1 + filled, sweepX + sweepW), y + h - 1, (pulse << 24) | (fillColor & 0xffffff));
        }
    }

    public static void drawLiveEnergyBar(MatrixStack matrixStack, int x, int y, int w, int h,
                                         double value, double max, int fillColor) {
        // Empty sizes return before the sprite check, so nothing is delegated for them, unlike
        // drawBar.
        if (w <= 0 || h <= 0) {
            return;
        }
        if (isSpriteRendering()) {
            ShinobiUiSpriteRenderer.drawBar(matrixStack, x, y, w, h, value, max, fillColor);
            return;
        }
        drawGradient(matrixStack, x, y, w, h, 0xe305070a, 0xba111820);
        drawBorder(matrixStack, x, y, w, h, 0xcc202a35);
        int filled = max <= 0.0D ? 0 : Math.max(0, Math.min(w - 2, (int) Math.round((w - 2) * value / max)));
        if (filled <= 0) {
            return;
        }
        int fillX = x + 1;
        int fillY = y + 1;
        int fillH = Math.max(1, h - 2);
        int topColor = 0xff000000 | (lighten(fillColor, 0.32D) & 0xffffff);
        int bottomColor = 0xff000000 | (darken(fillColor, 0.28D) & 0xffffff);
        drawGradient(matrixStack, fillX, fillY, filled, fillH, topColor, bottomColor);
        // A highlight at most two rows tall along the top of the fill, at alpha 88.
        AbstractGui.func_238467_a_(matrixStack, fillX, fillY, fillX + filled, Math.min(fillY + 2, fillY + fillH),
                withAlpha(lighten(fillColor, 0.62D), 88));
        // Shine and streaks are drawn after the gradient and highlight so they sit on top of them.
        drawLiveBarShine(matrixStack, fillX, fillY, filled, fillH, fillColor);
        drawLiveBarStreaks(matrixStack, fillX, fillY, filled, fillH, fillColor);
    }

    public static void drawSprite(MatrixStack matrixStack, String relativePath, int x, int y, int w, int h, int textureWidth, int textureHeight) {
        // A tint of 0xffffffff is passed when the caller gives none.
        drawSprite(matrixStack, relativePath, x, y, w, h, textureWidth, textureHeight, 0xffffffff);
    }

    public static void drawSprite(MatrixStack matrixStack, String relativePath, int x, int y, int w, int h, int textureWidth, int textureHeight, int tint) {
        ShinobiUiSpriteRenderer.drawGuiSprite(matrixStack, relativePath, x, y, w, h, textureWidth, textureHeight, tint);
    }

    public static void drawNineSliceSprite(MatrixStack matrixStack, String relativePath, int x, int y, int w, int h, int textureWidth, int textureHeight, int border) {
        // A tint of 0xffffffff is passed when the caller gives none.
        drawNineSliceSprite(matrixStack, relativePath, x, y, w, h, textureWidth, textureHeight, border, 0xffffffff);
    }

    public static void drawNineSliceSprite(MatrixStack matrixStack, String relativePath, int x, int y, int w, int h, int textureWidth, int textureHeight, int border, int tint) {
        ShinobiUiSpriteRenderer.drawGuiNineSlice(matrixStack, relativePath, x, y, w, h, textureWidth, textureHeight, border, tint);
    }

    public static void drawString(MatrixStack matrixStack, String text, int x, int y, int color) {
        IceeFont.drawString(matrixStack, text, x, y, FONT_SCALE, color);
    }

    public static void drawRight(MatrixStack matrixStack, String text, int rightX, int y, int color) {
        IceeFont.drawRight(matrixStack, text, rightX, y, FONT_SCALE, color);
    }

    public static void drawCentered(MatrixStack matrixStack, String text, int centerX, int y, int color) {
        IceeFont.drawCentered(matrixStack, text, centerX, y, FONT_SCALE, color);
    }

    public static void drawFittedString(MatrixStack matrixStack, String text, int x, int y, int maxWidth, float baseScale, float minScale, int color) {
        // The text first shrinks towards minScale; ellipsize then cuts whatever still overflows at
        // that scale.
        float scale = fitScale(text, maxWidth, baseScale, minScale);
        String fitted = ellipsize(text, maxWidth, scale);
        IceeFont.drawString(matrixStack, fitted, x, y, scale, color);
    }

    public static void drawFittedStringInBox(MatrixStack matrixStack, String text, int x, int y, int w, int h, float baseScale, float minScale, int color) {
        // A negative width is treated as zero; fitScale then keeps baseScale and ellipsize reduces
        // the text to one character plus "...".
        int width = Math.max(0, w);
        float scale = fitScale(text, width, baseScale, minScale);
        String fitted = ellipsize(text, width, scale);
        // The box centre is computed as a float so that odd heights keep their half pixel.
        int textY = IceeFont.drawYForVisualCenter(y + (h / 2.0F), scale);
        IceeFont.drawString(matrixStack, fitted, x, textY, scale, color);
    }

    public static void drawRightFitted(MatrixStack matrixStack, String text, int rightX, int y, int maxWidth, float baseScale, float minScale, int color) {
        float scale = fitScale(text, maxWidth, baseScale, minScale);
        String fitted = ellipsize(text, maxWidth, scale);
        IceeFont.drawRight(matrixStack, fitted, rightX, y, scale, color);
    }

    public static void drawCenteredFitted(MatrixStack matrixStack, String text, int centerX, int y, int maxWidth, float baseScale, float minScale, int color) {
        float scale = fitScale(text, maxWidth, baseScale, minScale);
        String fitted = ellipsize(text, maxWidth, scale);
        IceeFont.drawCentered(matrixStack, fitted, centerX, y, scale, color);
    }

    public static void drawCenteredInBox(MatrixStack matrixStack, String text, int x, int y, int w, int h, int color) {
        int textY = IceeFont.drawYForVisualCenter(y + (h / 2.0F), FONT_SCALE);
        IceeFont.drawCentered(matrixStack, text, x + w / 2, textY, FONT_SCALE, color);
    }

    public static void drawCenteredFittedInBox(MatrixStack matrixStack, String text, int x, int y, int w, int h, float baseScale, float minScale, int color) {
        // Two pixels of padding on each side, so the text must fit in w - 4.
        float scale = fitScale(text, Math.max(0, w - 4), baseScale, minScale);
        String fitted = ellipsize(text, Math.max(0, w - 4), scale);
        int textY = IceeFont.drawYForVisualCenter(y + (h / 2.0F), scale);
        IceeFont.drawCentered(matrixStack, fitted, x + w / 2, textY, scale, color);
    }

    public static List<String> wrap(String text, int maxWidth) {
        return wrap(text, maxWidth, FONT_SCALE);
    }

    public static List<String> wrap(String text, int maxWidth, float scale) {
        List<String> lines = new ArrayList<String>();
        // Null or blank text yields an empty list.
        String remaining = text == null ? "" : text.trim();
        while (!remaining.isEmpty()) {
            // A remainder that fits becomes the last line and ends the loop.
            if (IceeFont.width(remaining, scale) <= maxWidth) {
                lines.add(remaining);
                break;
            }
            int cut = 0;
            // Prefixes grow one character at a time; cut remembers the last space seen before the
            // prefix overflows. Because the whole remainder is known not to fit, some prefix
            // always overflows and the loop always breaks.
            for (int i = 1; i <= remaining.length(); i++) {
                if (remaining.charAt(i - 1) == ' ') {
                    cut = i - 1;
                }
                if (IceeFont.width(remaining.substring(0, i), scale) > maxWidth) {
                    if (cut <= 0) {
                        // With no usable space the line is hard-broken before the overflowing
                        // character, taking at least one character so the loop progresses even
                        // when a single character is wider than maxWidth.
                        cut = Math.max(1, i - 1);
                    }
                    // For "ab cd" where "ab c" overflows, the space at index 2 sets cut to 2,
                    // producing "ab" and leaving "cd".
                    lines.add(remaining.substring(0, cut).trim());
                    remaining = remaining.substring(cut).trim();
                    break;
                }
            }
        }
        return lines;
    }

    public static int textWidth(String text) {
        return IceeFont.width(text, FONT_SCALE);
    }

    public static int textWidth(String text, float scale) {
        return IceeFont.width(text, scale);
    }

    public static boolean inside(double mouseX, double mouseY, int x, int y, int w, int h) {
        // Bounds are half-open: the right and bottom edges are outside.
        return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
    }

    public static int pulseAlpha(int min, int max) {
        // A sine wave with an 1800 ms period is mapped to 0..1; pulseAlpha(38, 104) at 450 ms into
        // the cycle gives sin(pi/2) = 1 and returns 104.
        double phase = (Math.sin((System.currentTimeMillis() % 1800L) / 1800.0D * Math.PI * 2.0D) + 1.0D) * 0.5D;
        return min + (int) Math.round((max - min) * phase);
    }

    private static void drawLiveBarShine(MatrixStack matrixStack, int x, int y, int w, int h, int color) {
        long time = System.currentTimeMillis();
        // Shine width follows the fill width but stays between 22 and 74.
        int shineW = Math.max(22, Math.min(74, w));
        int travel = Math.max(1, w + shineW * 2);
        // Over 2100 ms the centre moves from x - shineW to x + w + shineW, so the shine enters and
        // leaves the fill completely.
        int center = x - shineW + (int) (time % 2100L * travel / 2100L);
        int start = Math.max(x, center - shineW / 2);
        int end = Math.min(x + w, center + shineW / 2);
        for (int px = start; px < end; px++) {
            // Distance from the centre is normalised to the half-width and eased with 3s² - 2s³;
            // at distance 0.5 the shoulder is 0.5, giving alpha 41.
            double distance = Math.abs((double) px - center) / Math.max(1.0D, shineW / 2.0D);
            double shoulder = Math.max(0.0D, 1.0D - distance);
            shoulder = shoulder * shoulder * (3.0D - 2.0D * shoulder);
            int alpha = (int) Math.round(82.0D * shoulder);
            // Columns with alpha of 3 or less are skipped.
            if (alpha > 3) {
                AbstractGui.func_238467_a_(matrixStack, px, y, px + 1, y + h, withAlpha(lighten(color, 0.72D), alpha));
            }
        }
    }

    private static void drawLiveBarStreaks(MatrixStack matrixStack, int x, int y, int w, int h, int color) {
        // Fills too small for streaks are left plain.
        if (w <= 3 || h <= 2) {
            return;
        }
        long time = System.currentTimeMillis();
        double flow = (time % 5200L) / 5200.0D;
        // Five streaks get fixed widths (12..36), rows, speeds and alphas (28..60) from
        // seededFloat, so they look the same frame to frame; each moves right to left, from the
        // right edge until fully past x.
        for (int i = 0; i < 5; i++) {
            double phase = fract(flow * (0.8D + seededFloat(i, 1) * 0.45D) + seededFloat(i, 2));
            int streakW = 12 + (int) Math.round(seededFloat(i, 3) * 24.0D);
            int streakX = x + w - (int) Math.round((w + streakW) * phase);
            int streakY = y + 1 + (int) Math.round(seededFloat(i, 4) * Math.max(1, h - 3));
            int alpha = 28 + (int) Math.round(seededFloat(i, 5) * 32.0D);
            int left = Math.max(x, streakX);
            int right = Math.min(x + w, streakX + streakW);
            if (right > left) {
                AbstractGui.func_238467_a_(matrixStack, left, streakY, right, Math.min(y + h, streakY + 1),
                        withAlpha(lighten(color, 0.50D), alpha));
            }
        }
        // Seven one-pixel dots drift left to right at 0.12 to 0.32 times the flow speed, while a
        // sine of time / 230 varies their base alpha of 32..74 by a factor of 0.1 to 1.0.
        for (int i = 0; i < 7; i++) {
            double travel = fract(flow * (0.12D + seededFloat(i, 7) * 0.20D) + seededFloat(i, 8));
            int dotX = x + (int) Math.round(w * travel);
            int dotY = y + 1 + (int) Math.round(seededFloat(i, 9) * Math.max(1, h - 3));
            double twinkle = 0.55D + 0.45D * Math.sin(time / 230.0D + seededFloat(i, 10) * Math.PI * 2.0D);
            int alpha = (int) Math.round((32.0D + seededFloat(i, 11) * 42.0D) * twinkle);
            AbstractGui.func_238467_a_(matrixStack, dotX, dotY, Math.min(x + w, dotX + 1), Math.min(y + h, dotY + 1),
                    withAlpha(lighten(color, 0.82D), alpha));
        }
    }

    private static float fitScale(String text, int maxWidth, float baseScale, float minScale) {
        // Null or empty text, or a non-positive width, leaves baseScale unchanged.
        if (text == null || text.isEmpty() || maxWidth <= 0) {
            return baseScale;
        }
        int width = IceeFont.width(text, baseScale);
        if (width <= maxWidth) {
            return baseScale;
        }
        // The scale shrinks in proportion to the overflow: base 0.62, width 124, max 100 gives
        // 0.5, never going below minScale.
        return Math.max(minScale, baseScale * maxWidth / Math.max(1, width));
    }

    private static String ellipsize(String text, int maxWidth, float scale) {
        if (text == null) {
            return "";
        }
        if (IceeFont.width(text, scale) <= maxWidth) {
            return text;
        }
        String suffix = "...";
        String result = text;
        // Characters are dropped from the end until the text plus "..." fits or one character
        // remains, so the result can still overflow very narrow widths.
        while (result.length() > 1 && IceeFont.width(result + suffix, scale) > maxWidth) {
            result = result.substring(0, result.length() - 1);
        }
        return result + suffix;
    }

    private static double fract(double value) {
        // Returns the fractional part in [0, 1), also for negatives: -0.25 gives 0.75.
        return value - Math.floor(value);
    }

    private static double seededFloat(int index, int salt) {
        // Index and salt are mixed with xor, shifts and a multiply, and the low 16 bits are
        // divided by 65535, giving a repeatable value in 0..1 inclusive for each pair.
        long seed = 1469598103934665603L;
        seed ^= index * 1099511628211L;
        seed ^= salt * 1402946736689701973L;
        seed ^= seed >>> 33;
        seed *= -49064778989728563L;
        seed ^= seed >>> 33;
        return (seed & 0xffffL) / 65535.0D;
    }

    private static int withAlpha(int rgb, int alpha) {
        // Alpha is clamped to 0..255 before replacing the top byte of rgb.
        return (Math.max(0, Math.min(255, alpha)) << 24) | (rgb & 0xffffff);
    }

    private static int mix(int a, int b, double t) {
        // Unsigned shifts keep the alpha byte from sign-extending. Each channel, alpha included,
        // is interpolated linearly, with t = 0 returning a and t = 1 returning b.
        int aa = (a >>> 24) & 0xff;
        int ar = (a >>> 16) & 0xff;
        int ag = (a >>> 8) & 0xff;
        int ab = a & 0xff;
        int ba = (b >>> 24) & 0xff;
        int br = (b >>> 16) & 0xff;
        int bg = (b >>> 8) & 0xff;
        int bb = b & 0xff;
        int na = (int) Math.round(aa + (ba - aa) * t);
        int nr = (int) Math.round(ar + (br - ar) * t);
        int ng = (int) Math.round(ag + (bg - ag) * t);
        int nb = (int) Math.round(ab + (bb - ab) * t);
        return (na << 24) | (nr << 16) | (ng << 8) | nb;
    }

    private static int lighten(int color, double amount) {
        // The colour is forced opaque, then moved towards 255 in every channel; at 0.24, a red of
        // 32 becomes round(32 + 223 * 0.24) = 86.
        return mix(color | 0xff000000, 0xffffffff, amount);
    }

    private static int darken(int color, double amount) {
        // The colour is forced opaque, then moved towards zero RGB while alpha stays at 255.
        return mix(color | 0xff000000, 0xff000000, amount);
    }
}
