package net.mcreator.iceeramen.gui.scroll;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * A scroll-modal: pure state plus a render-and-hit-test call that any screen
 * can drive.
 *
 * <p>Anatomy: two end rollers framing an unfurling torn-fibre body → cloth
 * stripe → optional icon → title → wrapped subtitle → key/value rows →
 * wrapped note → button pair (quiet Cancel, styled confirm) or a single
 * confirm button when {@link #closeOnly} is set.
 */
@OnlyIn(Dist.CLIENT)
public class ScrollModal {
    public final String icon;
    public final String title;
    public final String subtitle;
    /**
     * Each entry needs at least two elements: renderBody reads [0] as the key and [1] as the
     * value.
     */
    public final List<String[]> rows = new ArrayList<>();   // {key, value}
    public String note;
    public String confirmLabel;
    public ScrollWidgets.Style confirmStyle = ScrollWidgets.SEAL;
    public Runnable onConfirm;
    public Runnable onCancel;
    public boolean confirmEnabled = true;
    public boolean closeOnly;              // single-button info modal
    public int width = 380;
    /**
     * Stays 0 if opened is never called. With a clock far past 0, the modal then shows fully open
     * at once.
     */
    private long openedAt;                 // for the unfurl

    public ScrollModal(String icon, String title, String subtitle,
                       String confirmLabel, Runnable onConfirm) {
        this.icon = icon;
        this.title = title;
        this.subtitle = subtitle;
        this.confirmLabel = confirmLabel;
        this.onConfirm = onConfirm;
    }

    public ScrollModal row(String key, String value) {
        rows.add(new String[] {key, value});
        return this;
    }

    public ScrollModal note(String note) {
        this.note = note;
        return this;
    }

    public ScrollModal onCancel(Runnable onCancel) {
        this.onCancel = onCancel;
        return this;
    }

    /** Switch the confirm button to the gold style. */
    public ScrollModal gold() {
        this.confirmStyle = ScrollWidgets.GOLD_BTN;
        return this;
    }

    /** Start the unfurl at {@code now} (same clock as {@code ui.now}). */
    void opened(long now) {
        this.openedAt = now;
    }

    /** Total body height for a given inner width (rows + wrapped note). */
    protected int bodyHeight(int innerW) {
        int h = 0;
        // Matches renderBody: 4 above the first row, 14 per row, 2 below. Three rows take 48px.
        if (!rows.isEmpty()) h += 4 + rows.size() * 14 + 2;
        // A 6px gap, the wrapped text at 10px per line within innerW - 10, then 6px of box
        // padding. renderBody receives innerW as w, so its w - 10 wraps identically.
        if (note != null) h += 6 + ScrollText.wrappedHeight(ScrollText.Face.BODY, note, innerW - 10, 10) + 6;
        return h;
    }

    /**
     * Draws the body: key/value rows separated by dashed rules, then the
     * note in a framed box. Must stay consistent with {@link #bodyHeight}.
     */
    protected void renderBody(ScrollUi ui, int x, int y, int w) {
        MatrixStack ms = ui.ms;
        int yy = y;
        if (!rows.isEmpty()) {
            ScrollDraw.hline(ms, x, yy, w, 0xFF3A2E22);
            yy += 4;
            for (int i = 0; i < rows.size(); i++) {
                String[] r = rows.get(i);
                ScrollText.draw(ms, ScrollText.Face.BODY, ScrollText.upper(r[0]), x, yy + 2, 0xFF6E5B42);
                ScrollText.drawRight(ms, ScrollText.Face.LABEL, r[1], x + w, yy, 0xFF2A2118);
                yy += 14;
                if (i < rows.size() - 1) {
                    // The rule sits 12px into the row just drawn. None is drawn after the last
                    // row.
                    ScrollKit.dashedRule(ms, x, yy - 2, w);
                }
            }
            yy += 2;
        }
        if (note != null) {
            yy += 6;
            int nh = ScrollText.wrappedHeight(ScrollText.Face.BODY, note, w - 10, 10) + 6;
            ScrollDraw.fill(ms, x, yy, w, nh, 0x148C2019);
            ScrollDraw.frame(ms, x, yy, w, nh, 1, 0xFFA82E24);
            ScrollText.drawWrapped(ms, ScrollText.Face.BODY, note, x + 5, yy + 4, w - 10, 10, 0, 0xFF7A1C16);
        }
    }

    /**
     * Render the modal and process its buttons.
     *
     * @return -1 on cancel, 1 on confirm, 0 while the modal remains open.
     */
    public int render(ScrollUi ui) {
        // Only reports the choice; onConfirm and onCancel are never run here.
        MatrixStack ms = ui.ms;
        int w = width;
        int innerW = w - 40;
        int headerH = 34;
        int bodyH = bodyHeight(innerW);
        int buttonsH = 28;
        // Top margin 18, then the header, then an optional 8px gap plus body, then 12 before the
        // buttons, 28 for them and 14 below. With no body, h = 106.
        int h = 18 + headerH + (bodyH > 0 ? 8 + bodyH : 0) + 12 + buttonsH + 14;
        // Centred in a fixed 960x540 space, so a modal taller than 540 gets a negative y.
        int x = (960 - w) / 2;
        int y = (540 - h) / 2;
        // Unfurl: the visible height grows from the centre over 240 ms.
        float t = Math.min(1f, (ui.now - openedAt) / 240f);
        // ceil rounds up, so anything in the first 40 ms already shows 1/6 and the reveal lands in
        // six jumps. With h = 120 it shows 20, 40, … 120. A now before openedAt makes t negative
        // and stepped at most 0.
        float stepped = (float) Math.ceil(t * 6f) / 6f;     // 6-step quantization
        // At least 2px so the clip never collapses, even when stepped is 0 or less.
        int shown = Math.max(2, Math.round(h * stepped));
        // Centring keeps the reveal growing up and down equally.
        int top = y + (h - shown) / 2;
        // Rollers frame the reveal.
        ScrollKit.roller(ms, x - 8, top - ScrollKit.ROLLER_H + 4, w + 16);
        ScrollKit.roller(ms, x - 8, top + shown - 4, w + 16);
        // Everything below is clipped to the unfurled part.
        ui.pushClip(x, top, w, shown);
        // Shadow and body are drawn at full size and only the clip window shows them, so content
        // stays still while the scroll opens.
        ScrollDraw.fill(ms, x + 3, y + 3, w, h, 0x40281408);   // drop shadow
        ScrollKit.scrollBody(ms, x, y, w, h);
        // Cloth stripe across the top of the body.
        ScrollDraw.tile(ms, ScrollDraw.CLOTH, x + 8, y + 6, w - 16, 5, 16, 16, x, 0);
        int ix = x + 20, iy = y + 18;
        if (icon != null) ScrollIcons.draw(ms, ui.canvas, icon, ix, iy, 32);
        int tx = ix + (icon != null ? 40 : 0);
        ScrollText.drawFit(ms, ScrollText.Face.LABEL, title, tx, iy + 2, innerW - (tx - ix), 0xFF2A2118);
        if (subtitle != null) {
            ScrollText.drawWrapped(ms, ScrollText.Face.BODY, subtitle, tx, iy + 17,
                    innerW - (tx - ix), 10, 2, 0xFF6E5B42);
        }
        int by = iy + headerH;
        if (bodyH > 0) {
            renderBody(ui, ix, by + 8, innerW);
            by += 8 + bodyH;
        }
        by += 12;
        // Two halves with an 8px gap. innerW = 340 gives 166 each, and an odd innerW drops a
        // pixel.
        int bw = (innerW - 8) / 2;
        int result = 0;
        // Close-only uses the QUIET style and ignores confirmStyle.
        if (closeOnly) {
            // Single full-width confirm button, no cancel.
            if (ScrollWidgets.button(ui, "modal.confirm", ix, by, innerW, buttonsH, ScrollWidgets.QUIET,
                    ScrollText.upper(confirmLabel), confirmEnabled ? 0 : 2)) result = 1;
            // Pop before every return so the clip stack stays balanced.
            ui.popClip();
            return result;
        }
        // Both buttons are always drawn. If both report in the same frame, confirm wins because it
        // is assigned last.
        if (ScrollWidgets.button(ui, "modal.cancel", ix, by, bw, buttonsH, ScrollWidgets.QUIET, "CANCEL", 0)) result = -1;
        if (ScrollWidgets.iconButton(ui, "modal.confirm", ix + bw + 8, by, bw, buttonsH, confirmStyle,
                ScrollIcons.set("act_seal"), ScrollText.upper(confirmLabel), confirmEnabled ? 0 : 2)) {
            result = 1;
        }
        ui.popClip();
        return result;
    }
}
