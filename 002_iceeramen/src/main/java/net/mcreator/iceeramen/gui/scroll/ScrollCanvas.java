package net.mcreator.iceeramen.gui.scroll;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.systems.RenderSystem;

import net.mcreator.iceeramen.client.gui.GuiPhysicalDimensions;
import net.minecraft.client.MainWindow;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The handmade GUI's virtual canvas: a fixed 960x540 "scroll space" centred in the window and scaled by
 * an INTEGER factor once the window is at least twice the canvas size. All GUI math is authored in
 * scroll units; this maps them to pixels.
 *
 * Every coordinate lives in MINECRAFT GUI units, the SAME space mouse events report at (draw = gui *
 * guiScale physical px). The canvas solves in PHYSICAL px for clean integer scaling, then converts ONCE
 * by dividing by guiScale; below 2x it scales fractionally (min 0.5x).
 */
@OnlyIn(Dist.CLIENT)
public final class ScrollCanvas {

    public static final int WIDTH = 960;
    public static final int HEIGHT = 540;

    private final double scale;     // PHYSICAL px per scroll unit (integer when >= 2)
    private final double offsetX;   // physical-px screen position of scroll unit (0,0)
    private final double offsetY;
    private final double guiScale;  // the Minecraft window guiScale, for gui<->physical conversion
    private final int windowHeight; // physical px, for the GL scissor's bottom-left origin

    /**
     * Offsets are floored so scroll unit (0,0) lands on a whole physical pixel.
     */
    private ScrollCanvas(double physicalWidth, double physicalHeight, double guiScale) {
        this.scale = pickScale(physicalWidth, physicalHeight);
        this.offsetX = Math.floor((physicalWidth - WIDTH * scale) / 2.0);
        this.offsetY = Math.floor((physicalHeight - HEIGHT * scale) / 2.0);
        // Clamped to at least 1, so every division by guiScale stays finite.
        this.guiScale = Math.max(1.0, guiScale);
        // The scissor flips y against this, because GL's scissor origin is bottom-left.
        this.windowHeight = (int) physicalHeight;
    }

    /** Build from a live window — the canvas reads the REAL window so it tracks any resize. */
    public static ScrollCanvas of(Minecraft mc) {
        MainWindow window = mc.func_228018_at_();
        return new ScrollCanvas(GuiPhysicalDimensions.width(window), GuiPhysicalDimensions.height(window),
                window.func_198100_s());
    }

    /** Test seam: build for an explicit PHYSICAL-pixel viewport and guiScale. */
    static ScrollCanvas forPhysical(int physicalWidth, int physicalHeight, double guiScale) {
        return new ScrollCanvas(physicalWidth, physicalHeight, guiScale);
    }

    /**
     * Largest-fit scale in PHYSICAL px. At >= 2x we take the WHOLE number (pixel-perfect art); below that
     * we scale FRACTIONALLY so the scroll still FILLS the window instead of cropping — a 0.5x floor keeps
     * it legible.
     */
    static double pickScale(double physicalWidth, double physicalHeight) {
        // 1920x1080 gives 2.0, used as is. 2560x1440 gives 2.67, floored to 2. 1280x720 gives
        // 1.33, kept fractional. 400x200 gives 0.37, raised to 0.5, so the offsets go negative and
        // the edges fall outside the window.
        double fit = Math.min(physicalWidth / WIDTH, physicalHeight / HEIGHT);
        if (fit >= 2.0) return Math.floor(fit);
        return Math.max(0.5, fit);
    }

    /** Physical px per scroll unit. */
    public double scale() {
        return scale;
    }

    /** True when the scale is a whole number. False on a fractional-fill window. */
    public boolean crisp() {
        return scale == Math.floor(scale);
    }

    /** Map scroll space into screen space for a draw call: every vertex lands at
     *  (offset + unit * scale) physical px. */
    public void apply(MatrixStack ms) {
        // Translate before scaling, so the offset is not multiplied by the scale.
        ms.func_227861_a_(offsetX / guiScale, offsetY / guiScale, 0);
        float posToGui = (float) (scale / guiScale);
        ms.func_227862_a_(posToGui, posToGui, 1f);
    }

    /** Clip the next draws to a scroll-space rect, mapped to a physical-pixel block. */
    public void scissor(int unitX, int unitY, int unitW, int unitH) {
        // Floor the origin and ceil the size so the clip covers every partly covered pixel.
        int px = (int) Math.floor(offsetX + unitX * scale);
        int py = (int) Math.floor(offsetY + unitY * scale);
        int pw = Math.max(0, (int) Math.ceil(unitW * scale));
        int ph = Math.max(0, (int) Math.ceil(unitH * scale));
        // Flip to GL's bottom-left origin. With a height of 1080, py = 100 and ph = 200, the rect
        // starts at y = 780.
        RenderSystem.enableScissor(px, windowHeight - (py + ph), pw, ph);
    }

    public static void endScissor() {
        RenderSystem.disableScissor();
    }

    // Conversions between GUI units (mouse events, draw calls) and scroll units.

    /** Horizontal GUI-unit -> scroll unit. */
    public double unitX(double guiX) { return (guiX * guiScale - offsetX) / scale; }

    /** Vertical GUI-unit -> scroll unit. */
    public double unitY(double guiY) { return (guiY * guiScale - offsetY) / scale; }

    /** DELTA-only scale (wheel notches): NO offset — offsets cancel in differences. */
    public double unitDelta(double guiDelta) { return guiDelta * guiScale / scale; }

    /** Scroll unit -> GUI-unit for DRAW coordinates. */
    public double guiX(double unitX) { return (offsetX + unitX * scale) / guiScale; }

    /** Vertical counterpart of guiX for draw coordinates. */
    public double guiY(double unitY) { return (offsetY + unitY * scale) / guiScale; }

    /** How many GUI-unit px one scroll unit covers on screen. */
    public double guiPerUnit() { return scale / guiScale; }
}
