package net.mcreator.iceeramen.gui.scroll;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.List;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Immediate-mode widget toolkit. Each widget reads its hit-test before it
 * paints, then returns its outcome - press, drag, scroll and focus are all
 * answered by the {@link ScrollUi} it is handed.
 *
 * <p>The style model is one {@link Style} - a tint set (lit/body/dark/edge/
 * text) that {@link #face} turns into the plate used by the buttons.
 * {@link #applyTheme} recomputes the theme-following styles so widgets pick up
 * the current theme through these fields.
 */
@OnlyIn(Dist.CLIENT)
public final class ScrollWidgets {

    /** A face's five tints: highlight, body, shadow, outline, label. */
    public static final class Style {
        public final int lit, body, dark, edge, text;

        public Style(int lit, int body, int dark, int edge, int text) {
            this.lit = lit;
            this.body = body;
            this.dark = dark;
            this.edge = edge;
            this.text = text;
        }

        /** A face dyed by a shade ramp; the outline is a darkened shadow tint. */
        public static Style dye(int hi, int body, int lo) {
            return new Style(hi, body, lo, ScrollPalette.darken(lo, 0.35f), 0xFFFBF3E4);
        }
    }

    // ── Styles: QUIET and DISABLED_STYLE follow the theme (see applyTheme()) ──
    public static final Style SEAL = new Style(0xFFD2473A, 0xFFA82E24, 0xFF7A1C16, 0xFF4E100C, 0xFFFBF3E4);
    /**
     * QUIET and DISABLED_STYLE are not final because applyTheme replaces them. Code holding an
     * earlier Style keeps the old tints.
     */
    public static Style QUIET = quiet();
    public static final Style GOLD_BTN = new Style(0xFFF2CC5A, 0xFFD8A82A, 0xFF9A6A08, 0xFF5A3A04, 0xFF2A1A04);
    public static final Style LEAF_BTN = new Style(0xFF6FA05A, 0xFF477F3E, 0xFF2C5428, 0xFF1A3A18, 0xFFFBF3E4);
    public static Style DISABLED_STYLE = disabledStyle();

    /** Tint-set source for {@link #QUIET}. */
    private static Style quiet() {
        return new Style(ScrollTheme.pick(0xFFFFFFFF, 0xFF66553A), ScrollPalette.PAPER_LIT,
                ScrollPalette.PAPER_TRACK, ScrollTheme.pick(0xFF6E5B42, 0xFF15100A), 0xFF2A2118);
    }

    /** Tint-set source for {@link #DISABLED_STYLE} (theme-following grey). */
    private static Style disabledStyle() {
        return new Style(ScrollPalette.DISABLED_LIT, ScrollPalette.DISABLED, ScrollPalette.DISABLED_DARK,
                ScrollTheme.pick(0xFF7A6648, 0xFF15100A), 0xFF7A6648);
    }

    /** Style flags. */
    public static final int SELECTED = 1, DISABLED = 2, LOCKED = 4, SMALL_TEXT = 8;

    /** Recompute the theme-following styles after a theme switch. */
    static void applyTheme() {
        QUIET = quiet();
        DISABLED_STYLE = disabledStyle();
    }

    // ── Buttons ───────────────────────────────────────────────────────────

    /** Labelled button; true on the frame it is clicked. */
    public static boolean button(ScrollUi ui, String id, int x, int y, int w, int h, Style st, String label, int style) {
        return iconButton(ui, id, x, y, w, h, st, null, label, style);
    }

    /**
     * A button with a vector icon and a label (icon is optional). Both render
     * down-1 when pressed, and the icon+gap+label group is centred.
     */
    public static boolean iconButton(ScrollUi ui, String id, int x, int y, int w, int h, Style st, String icon,
            String label, int style) {
        boolean disabled = (style & (DISABLED | LOCKED)) != 0;
        boolean hover = ui.region(id, x, y, w, h);
        boolean down = !disabled && hover && ui.held(id);

        // A locked button keeps its own style because face() paints locked faces without using it.
        // Only a disabled button that is not locked switches to the grey style.
        face(ui.ms, x, y, w, h,
                disabled && (style & LOCKED) == 0 ? DISABLED_STYLE : st,
                hover && !disabled, down, (style & SELECTED) != 0, (style & LOCKED) != 0);

        int off = down ? 1 : 0;
        boolean big = (style & SMALL_TEXT) == 0 && h >= 18;
        ScrollText.Face face = big ? ScrollText.Face.LABEL : ScrollText.Face.BODY;
        int textColor = (style & LOCKED) != 0 ? 0xFF6E5B42
                : disabled ? 0xFF7A6648
                : ScrollTheme.textOver(st.body, st.text);

        // The icon is 6px shorter than the button and capped at 20px.
        int iconSize = icon == null ? 0 : Math.min(h - 6, 20);
        int lblW = label == null ? 0 : ScrollText.width(face, label);
        int gap = (icon != null && label != null && !label.isEmpty()) ? 4 : 0;
        // The label gets whatever width is left after 4px padding on each side, the icon and the
        // gap.
        int maxLbl = w - 8 - iconSize - gap;
        String txt = ScrollText.fit(face, label, maxLbl);
        // The width is measured again because fit() may have shortened the label.
        lblW = ScrollText.width(face, txt);
        int groupW = iconSize + gap + lblW;
        // The icon, gap and label are centred as one group and shift right by 1px with the press.
        int gx = x + (w - groupW) / 2 + off;

        if (icon != null) {
            ScrollIcons.draw(ui.ms, ui.canvas, icon, gx, y + (h - iconSize) / 2 + off, iconSize,
                    disabled ? 0xFF9A9A9A : 0xFFFFFFFF);
        }
        if (txt != null && !txt.isEmpty()) {
            ScrollText.draw(ui.ms, face, txt, gx + iconSize + gap, y + (h - face.cap) / 2 + off, textColor);
        }
        return !disabled && ui.clicked(id);
    }

    /**
     * A multi-line button: static text lines on a tinted face. The face is the
     * same plate as {@link #iconButton} (a click presses in 1px and a hover
     * lightens the body); the lines stack vertically centred and each centres
     * horizontally to the face. Returns true the frame it is clicked.
     */
    public static boolean linesButton(ScrollUi ui, String id, int x, int y, int w, int h, Style st,
            List<String> lines, int style) {
        boolean disabled = (style & (DISABLED | LOCKED)) != 0;
        boolean hover = ui.region(id, x, y, w, h);
        boolean down = !disabled && hover && ui.held(id);
        face(ui.ms, x, y, w, h,
                disabled && (style & LOCKED) == 0 ? DISABLED_STYLE : st,
                hover && !disabled, down, (style & SELECTED) != 0, (style & LOCKED) != 0);

        int off = down ? 1 : 0;
        ScrollText.Face f = ScrollText.Face.BODY;
        int textColor = (style & LOCKED) != 0 ? 0xFF6E5B42
                : disabled ? 0xFF7A6648
                : ScrollTheme.textOver(st.body, st.text);
        int count = lines.size();
        int lineH = 10;
        // The block spans one cap height plus 10px for each extra line. For example, three lines
        // give cap + 20. An empty list draws nothing.
        int blockH = f.cap + lineH * Math.max(0, count - 1);
        int ty = y + (h - blockH) / 2 + off;
        for (int i = 0; i < count; i++) {
            String line = lines.get(i);
            int lx = x + (w - ScrollText.width(f, line)) / 2 + off;
            ScrollText.draw(ui.ms, f, line, lx, ty + i * lineH, textColor);
        }
        return !disabled && ui.clicked(id);
    }

    /**
     * The shared button face: a flat body fill with 1px highlight lines on the
     * top and left, dark lines along the bottom and right, and a notched
     * outline. Pressed shifts the face down-1 and swaps highlight and shadow.
     * Selected draws an inner keyline; locked draws a grey dashed frame on paper.
     */
    public static void face(MatrixStack ms, int x, int y, int w, int h, Style st, boolean hover, boolean pressed,
            boolean selected, boolean locked) {
        // A locked face returns early, so hover, press and selection never show on it.
        if (locked) {
            ScrollDraw.fill(ms, x, y, w, h, ScrollPalette.PAPER_DEEP);
            ScrollDraw.dashedFrame(ms, x, y, w, h, 3, 0xFF6E5B42);
            return;
        }
        int o = pressed ? 1 : 0;
        int body = hover ? ScrollPalette.lighten(st.body, 0.10f) : st.body;
        // Swapping the highlight and shadow makes a pressed face read as sunken.
        int topLit = pressed ? st.dark : st.lit;
        int botDark = pressed ? st.lit : st.dark;

        // Body (a single flat fill).
        ScrollDraw.fill(ms, x + o + 1, y + o + 1, w - 2, h - 2, body);
        // Top and left edges: 1px highlight line (topLit).
        ScrollDraw.hline(ms, x + o + 1, y + o + 1, w - 2, topLit);
        ScrollDraw.vline(ms, x + o + 1, y + o + 2, h - 3, topLit);
        // Bottom edge: two dark lines.
        ScrollDraw.hline(ms, x + o + 1, y + o + h - 3, w - 2, botDark);
        ScrollDraw.hline(ms, x + o + 1, y + o + h - 2, w - 2, botDark);
        // Right edge: 1px dark line.
        ScrollDraw.vline(ms, x + o + w - 2, y + o + 1, h - 3, botDark);
        // Notched outline all around.
        ScrollDraw.notchedFrame(ms, x + o, y + o, w, h, st.edge);

        // Static drop shadow below the face (never under a pressed face).
        if (!pressed) {
            ScrollDraw.fill(ms, x + 1, y + h, w - 1, 1, 0x40281408); // ground shadow
        }
        if (selected) {
            ScrollDraw.frame(ms, x + o + 3, y + o + 3, w - 6, h - 6, 1, 0xFFF2D27A);
        }
    }

    // ── Toggle ────────────────────────────────────────────────────────────

    /**
     * The on/off switch: a framed track with a bevelled knob and a legend
     * (ON in light text, OFF in grey). Returns true the frame it is clicked.
     */
    public static boolean toggle(ScrollUi ui, String id, int x, int y, boolean on) {
        // The size is fixed. The 14px knob leaves a 2px margin at whichever end it rests.
        final int w = 36, h = 18;
        boolean hover = ui.region(id, x, y, w, h);
        ScrollDraw.fill(ms(ui), x, y, w, h, on ? 0xFF3E7B4A : ScrollPalette.PAPER_TRACK);
        ScrollDraw.frame(ms(ui), x, y, w, h, 1, 0xFF2A2118);
        ScrollDraw.hline(ms(ui), x + 1, y + 1, w - 2, 0x40000000); // inner top shade
        int kx = on ? x + w - 16 : x + 2;
        ScrollDraw.bevel(ms(ui), kx, y + 2, 14, h - 4, hover ? 0xFFFFFFFF : ScrollPalette.PAPER_LIT,
                ScrollPalette.PAPER_LIT, ScrollPalette.PAPER_TRACK, 0xFF3A2E22);
        // Legend: light when on / grey when off.
        ScrollText.draw(ms(ui), ScrollText.Face.BODY, on ? "ON" : "OFF", on ? x + 4 : x + w - 18, y + 6,
                on ? 0xFFFBF3E4 : 0xFF6E5B42);
        // The value is not flipped here; the caller decides what a click does.
        return ui.clicked(id);
    }

    // ── Stepper ───────────────────────────────────────────────────────────

    /**
     * The [-][ value ][+] stepper. Returns the value delta this frame: minus or
     * plus the step (the big step when shift was held on press), 0 otherwise;
     * impossible sides are shown disabled.
     */
    public static int stepper(ScrollUi ui, String id, int x, int y, int h, String value, int valueW,
            boolean canDown, boolean canUp, int stepAmount, int bigStepAmount) {
        int bx = x, bw = h;
        int result = 0;
        // If both sides report a click in the same frame, the later up result replaces the down
        // result.
        if (button(ui, id + ".down", bx, y, bw, h, QUIET, "-", canDown ? 0 : DISABLED)) {
            result = -(ui.shiftOnPress() ? bigStepAmount : stepAmount);
        }
        // Value face between the buttons.
        ScrollDraw.fill(ms(ui), bx + bw + 1, y, valueW, h, ScrollPalette.PAPER_LIT);
        ScrollDraw.frame(ms(ui), bx + bw + 1, y, valueW, h, 1, ScrollPalette.PAPER_LINE);
        // Vertical centring assumes 10px-high text.
        ScrollText.drawCentered(ms(ui), ScrollText.Face.LABEL, value, bx + bw + 1 + valueW / 2, y + (h - 10) / 2,
                0xFF2A2118);
        // The value face has a 1px gap on each side, so the up button starts valueW + 2 past the
        // down button.
        int ux = bx + bw + valueW + 2;
        if (button(ui, id + ".up", ux, y, bw, h, QUIET, "+", canUp ? 0 : DISABLED)) {
            result = ui.shiftOnPress() ? bigStepAmount : stepAmount;
        }
        return result;
    }

    // ── Text field ────────────────────────────────────────────────────────

    /**
     * A text field: click to focus (typing goes to the focused id), placeholder
     * in grey when empty and unfocused. Returns the current value with this
     * frame's typing applied, so the caller writes it back.
     */
    public static String textField(ScrollUi ui, String id, int x, int y, int w, int h, String value, String placeholder,
            int maxLen) {
        boolean hover = ui.region(id, x, y, w, h);
        // Focus is taken before it is read, so typing lands in the field on the same frame it is
        // clicked.
        if (ui.clicked(id)) {
            ui.focus(id);
        }
        boolean focused = ui.focused(id);
        // A null value is treated as empty and is returned as "".
        String v = value == null ? "" : value;
        if (focused) {
            v = ui.consumeTyping(v, maxLen);
        }

        // Field face: paper fill with a thin frame; the focused frame reads red.
        ScrollDraw.fill(ms(ui), x, y, w, h, ScrollPalette.PAPER_LIT);
        ScrollDraw.frame(ms(ui), x, y, w, h, 1, focused ? 0xFFA82E24 : hover ? 0xFF3A2E22 : 0xFF6E5B42);
        ScrollDraw.hline(ms(ui), x + 1, y + 1, w - 2, 0x22000000);

        ScrollText.Face f = ScrollText.Face.BODY;
        int ty = y + (h - f.cap) / 2;
        boolean selectAll = focused && ui.get(id + ".all", Boolean.FALSE);
        // The placeholder shows only when the field is empty and unfocused. A focused empty field
        // shows the caret instead.
        if (v.isEmpty() && !focused) {
            ScrollText.drawFit(ms(ui), f, placeholder, x + 4, ty, w - 8, 0xFF6E5B42);
        } else {
            // Show the tail of an over-long value so the caret stays visible.
            String shown = v;
            while (ScrollText.width(f, shown) > w - 10 && shown.length() > 0) shown = shown.substring(1);
            if (selectAll && !v.isEmpty()) { // the whole shown run is selected
                ScrollDraw.fill(ms(ui), x + 3, ty - 1,
                        ScrollText.width(f, shown) + 2, f.cap + 2, 0x553A6CAE);
            }
            int end = ScrollText.draw(ms(ui), f, shown, x + 4, ty, 0xFF2A2118);
            // The caret is visible for 500ms and then hidden for 500ms.
            if (focused && ((ui.now / 500) % 2 == 0)) { // blinking caret at the end
                ScrollDraw.vline(ms(ui), end, ty - 1, f.cap + 2, 0xFF2A2118);
            }
        }
        return v;
    }

    // ── Scroll regions ────────────────────────────────────────────────────

    /**
     * Begin a clipped scroll panel. Wheel events are captured for the region;
     * the y offset persists under {@code id + ".off"}. Returns the offset to
     * SUBTRACT from content y coordinates. Pair with {@link #endScroll}.
     *
     * @param outerW    viewport width including the scrollbar (hangs at x+outerW-6)
     */
    public static int beginScroll(ScrollUi ui, String id, int x, int y, int outerW, int h, int contentH) {
        int max = Math.max(0, contentH - h);
        double off = ui.get(id + ".off", 0.0);
        ui.wheelRegion(id, x, y, outerW, h);
        double w = ui.wheel(id);
        // Each wheel unit scrolls 24px, and a positive wheel value moves the content back toward
        // the top.
        if (w != 0) off -= w * 24;
        // Scrollbar drag (the thumb registers a region in endScroll; while it is
        // held, fold the mouse delta into the offset).
        String thumb = id + ".thumb";
        // The thumb region is registered in endScroll, so this check sees the thumb as it was
        // hit-tested when the panel was last drawn.
        if (ui.held(thumb) && max > 0) {
            // Drag is converted from screen pixels to content pixels by the ratio contentH / h.
            // For example, with contentH 400 and h 100, a 1px drag of the thumb moves the content
            // 4px.
            off += ui.dragY() * contentH / h;
        }
        // The offset is clamped after both the wheel and the drag have been applied, so neither
        // can push it past the top or beyond contentH - h.
        off = Math.max(0, Math.min(max, off));
        ui.put(id + ".off", off);
        // The geometry is stored so that endScroll, which receives only the id, can size and place
        // the scrollbar.
        ui.put(id + ".geom", new int[]{x, y, outerW, h, contentH});
        ui.pushClip(x, y, outerW, h);
        return (int) Math.round(off);
    }

    /** Close a scroll panel and draw its scrollbar (only when overflowing). */
    public static void endScroll(ScrollUi ui, String id) {
        // The clip is popped first so every beginScroll push is balanced before the bar is drawn.
        ui.popClip();
        int[] g = ui.get(id + ".geom", null);
        if (g == null || g[4] <= g[3]) return; // no overflow, no bar
        int x = g[0] + g[2] - 6, y = g[1], h = g[3];
        double off = ui.get(id + ".off", 0.0);
        // The thumb is proportional to the visible share of the content, but never shorter than
        // 16px. For example, h 100 and contentH 400 give 25px, while contentH 2000 gives 5px,
        // raised to 16.
        int thumbH = Math.max(16, h * h / g[4]);
        // The thumb position is off / (contentH - h) of the free track. The early return above
        // guarantees this divisor is positive.
        int thumbY = y + (int) Math.round((h - thumbH) * off / (g[4] - h));
        ScrollDraw.fill(ms(ui), x, y, 6, h, ScrollPalette.PAPER_TRACK);
        // The grab area is 10px wide, 2px beyond each side of the 6px bar.
        ui.region(id + ".thumb", x - 2, thumbY, 10, thumbH); // widened grab area
        ScrollDraw.bevel(ms(ui), x, thumbY, 6, thumbH, 0xFF8A5A36, 0xFF6B4228, 0xFF4E2E1A, 0xFF2E1A0E);
    }

    /** Reset a scroll panel to the top (call when its content changes). */
    public static void resetScroll(ScrollUi ui, String id) {
        ui.put(id + ".off", 0.0);
    }

    // ── Hold button ──────────────────────────────────────────────────────

    /**
     * A button that must be HELD: charge accumulates while held (or Space/Enter)
     * and drains when released or disabled, clamped to 0..1. The caller owns
     * the charge float (returned for the next frame) and checks it for a full charge.
     */
    public static float holdButton(ScrollUi ui, String id, int x, int y, int w, int h, Style st, String label,
            boolean enabled, float charge, long chargeMs, long drainMs, long frameMs) {
        boolean hover = ui.region(id, x, y, w, h);
        // The keyboard keys charge the button even when it is not hovered, but only while it is
        // enabled.
        boolean holding = enabled && (ui.held(id) || ui.keyHeld(32) || ui.keyHeld(257));
        face(ui.ms, x, y, w, h, enabled ? st : DISABLED_STYLE, hover && enabled, holding, false, false);
        float c = charge;
        if (enabled) {
            // Each frame adds frameMs / chargeMs while held. For example, 50ms frames with a
            // 1000ms charge reach full after 20 frames. Releasing drains at frameMs / drainMs
            // instead.
            c += holding ? (float) frameMs / chargeMs : -(float) frameMs / drainMs;
        } else {
            // A disabled button always drains, even if it is held.
            c -= (float) frameMs / drainMs;
        }
        // The charge is clamped so a caller comparing it against 1 sees exactly 1 when full.
        c = Math.max(0f, Math.min(1f, c));
        if (c > 0) { // charge bar grows along the bottom
            int fw = Math.round((w - 4) * c);
            ScrollDraw.fill(ms(ui), x + 2, y + h - 5, fw, 2, 0xCCFFE9A0);
        }
        boolean down = holding;
        int off = down ? 1 : 0;
        ScrollText.Face f = h < 18 ? ScrollText.Face.BODY : ScrollText.Face.LABEL;
        String txt = ScrollText.fit(f, label, w - 10);
        ScrollText.drawCentered(ms(ui), f, txt, x + w / 2 + off, y + (h - f.cap) / 2 + off,
                enabled ? st.text : 0xFF7A6648);
        return c;
    }

    private static MatrixStack ms(ScrollUi ui) { return ui.ms; }

    private ScrollWidgets() {}
}
