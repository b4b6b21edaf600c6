/*
 * Maps a fixed design canvas (1024×512 by default) onto the game window, scaled uniformly to fit
 * and centred with margins. The constructor works out, once, how many window pixels one design
 * unit covers, capped by a maximum, and the centring offsets. It then divides both by the GUI
 * scale factor to get the same mapping in GUI units. Instances are immutable: apply maps
 * whole-canvas drawing, guiX/physicalX and their siblings map single points and sizes, and
 * designX/designY/designDelta map GUI values back.
 */
package net.mcreator.iceeramen.gui.shinobi;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.mcreator.iceeramen.client.gui.GuiPhysicalDimensions;
import net.minecraft.client.MainWindow;
import net.minecraft.client.Minecraft;

public final class ShinobiFixedGuiTransform {
    public static final int DESIGN_WIDTH = 1024;
    public static final int DESIGN_HEIGHT = 512;
    /**
     * Upper bound on window pixels per design unit: a 4096×2160 window would fit at min(4, 4.22) =
     * 4, but is capped to 2, leaving a 2048×1024 canvas with 1024 and 568 pixel margins.
     */
    private static final double BASE_PHYSICAL_SCALE = 2.0;

    private final double physicalScale;
    private final double offsetPhysicalX;
    private final double offsetPhysicalY;
    private final double designToGuiScale;
    private final double offsetGuiX;
    private final double offsetGuiY;

    private ShinobiFixedGuiTransform(MainWindow window) {
        this(GuiPhysicalDimensions.width(window), GuiPhysicalDimensions.height(window),
                window.func_198100_s(), DESIGN_WIDTH, DESIGN_HEIGHT, BASE_PHYSICAL_SCALE, 1.0);
    }

    private ShinobiFixedGuiTransform(double width, double height, double guiScaleFactor) {
        this(width, height, guiScaleFactor, DESIGN_WIDTH, DESIGN_HEIGHT, BASE_PHYSICAL_SCALE, 1.0);
    }

    private ShinobiFixedGuiTransform(double width, double height, double guiScaleFactor, int designWidth,
            int designHeight, double maxPhysicalScale, double viewportFill) {
        // Clamping keeps every later division nonzero: dimensions and GUI scale are at least 1,
        // the cap at least 0.01 and the fill between 0.1 and 1, so physicalScale and
        // designToGuiScale stay positive and the inverse mappings never divide by zero.
        double physicalWidth = Math.max(1.0D, width);
        double physicalHeight = Math.max(1.0D, height);
        double guiScale = Math.max(1.0D, guiScaleFactor);
        int safeDesignWidth = Math.max(1, designWidth);
        int safeDesignHeight = Math.max(1, designHeight);
        double safeMaxScale = Math.max(0.01D, maxPhysicalScale);
        double safeViewportFill = Math.max(0.1D, Math.min(1.0D, viewportFill));

        // The smaller axis ratio wins so nothing is cropped; e.g. 1920×1080 at fill 1 gives
        // min(1.875, 2.109) = 1.875, under the cap of 2.
        this.physicalScale = Math.min(
                safeMaxScale,
                Math.min(physicalWidth * safeViewportFill / (double) safeDesignWidth,
                        physicalHeight * safeViewportFill / (double) safeDesignHeight));
        double designPhysicalWidth = (double) safeDesignWidth * this.physicalScale;
        double designPhysicalHeight = (double) safeDesignHeight * this.physicalScale;
        // The scale never exceeds width·fill/designWidth (or the height equivalent), so the canvas
        // fits and both offsets are zero or positive; in the 1920×1080 example the canvas is
        // 1920×960, giving offsets 0 and 60.
        this.offsetPhysicalX = (physicalWidth - designPhysicalWidth) * 0.5D;
        this.offsetPhysicalY = (physicalHeight - designPhysicalHeight) * 0.5D;
        // At GUI scale 2 the example becomes 0.9375 GUI units per design unit and a vertical GUI
        // offset of 30.
        this.designToGuiScale = this.physicalScale / guiScale;
        this.offsetGuiX = this.offsetPhysicalX / guiScale;
        this.offsetGuiY = this.offsetPhysicalY / guiScale;
    }

    public static ShinobiFixedGuiTransform of(Minecraft minecraft) {
        if (minecraft == null || minecraft.func_228018_at_() == null) {
            return identity();
        }
        return new ShinobiFixedGuiTransform(minecraft.func_228018_at_());
    }

    static ShinobiFixedGuiTransform of(Minecraft minecraft, int designWidth, int designHeight,
            double maxPhysicalScale, double viewportFill) {
        // Without a window the design size itself stands in as the window at GUI scale 1, so only
        // the fill sets margins; e.g. 1024×512 at fill 0.8 gives scale 0.8 and offsets 102.4 and
        // 51.2.
        if (minecraft == null || minecraft.func_228018_at_() == null) {
            return new ShinobiFixedGuiTransform(Math.max(1, designWidth), Math.max(1, designHeight), 1.0D,
                    designWidth, designHeight, maxPhysicalScale, viewportFill);
        }
        MainWindow window = minecraft.func_228018_at_();
        return new ShinobiFixedGuiTransform(GuiPhysicalDimensions.width(window),
                GuiPhysicalDimensions.height(window), window.func_198100_s(), designWidth,
                designHeight, maxPhysicalScale, viewportFill);
    }

    private static ShinobiFixedGuiTransform identity() {
        // With a 1024×512 window, GUI scale 1 and fill 1, the scale is min(2, 1, 1) = 1 and both
        // offsets are 0, so every mapping returns its input.
        return new ShinobiFixedGuiTransform(DESIGN_WIDTH, DESIGN_HEIGHT, 1.0D);
    }

    static ShinobiFixedGuiTransform forPhysicalDimensions(int physicalWidth, int physicalHeight,
            double guiScaleFactor) {
        return new ShinobiFixedGuiTransform(physicalWidth, physicalHeight, guiScaleFactor);
    }

    static ShinobiFixedGuiTransform forPhysicalDimensions(int physicalWidth, int physicalHeight,
            double guiScaleFactor, int designWidth, int designHeight, double maxPhysicalScale,
            double viewportFill) {
        return new ShinobiFixedGuiTransform(physicalWidth, physicalHeight, guiScaleFactor,
                designWidth, designHeight, maxPhysicalScale, viewportFill);
    }

    public void apply(MatrixStack ms) {
        // Offset first, then scale, so a design point p lands at offset + p·scale, the same
        // formula guiX and guiY use; the reverse order would scale the offset too.
        ms.func_227861_a_(this.offsetGuiX, this.offsetGuiY, 0.0D);
        ms.func_227862_a_((float) this.designToGuiScale, (float) this.designToGuiScale, 1.0F);
    }

    public int guiX(int designX) {
        return (int) Math.round(this.offsetGuiX + (double) designX * this.designToGuiScale);
    }

    public int guiY(int designY) {
        return (int) Math.round(this.offsetGuiY + (double) designY * this.designToGuiScale);
    }

    public int guiSize(int designSize) {
        // Never below 1, so zero or tiny sizes stay drawable.
        return Math.max(1, (int) Math.round((double) designSize * this.designToGuiScale));
    }

    public int physicalX(int designX) {
        return (int) Math.round(this.offsetPhysicalX + (double) designX * this.physicalScale);
    }

    public int physicalY(int designY) {
        return (int) Math.round(this.offsetPhysicalY + (double) designY * this.physicalScale);
    }

    public int physicalSize(int designSize) {
        return Math.max(1, (int) Math.round((double) designSize * this.physicalScale));
    }

    /**
     * Unrounded inverse of guiX: in the example, guiX(512) = 480 and designX(480) gives back
     * 512.0.
     */
    public double designX(double guiX) {
        return (guiX - this.offsetGuiX) / this.designToGuiScale;
    }

    public double designY(double guiY) {
        return (guiY - this.offsetGuiY) / this.designToGuiScale;
    }

    /**
     * Distances skip the offset because it cancels between two points.
     */
    public double designDelta(double guiDelta) {
        return guiDelta / this.designToGuiScale;
    }
}
