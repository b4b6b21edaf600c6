/*
 * Maps a fixed 1024×512 design canvas onto the current window. The canvas is scaled uniformly to
 * fit, capped at BASE_PHYSICAL_SCALE, and centred. Those physical-pixel values are then divided by
 * the GUI factor to give GUI units. Each instance is immutable and is built by of() from the
 * window at call time. It offers three things: apply() for matrix drawing, integer design-to-GUI
 * and design-to-physical conversions for placing things, and double GUI-to-design inverses.
 */
package net.mcreator.iceeramen.gui.shinobi;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.minecraft.client.MainWindow;
import net.minecraft.client.Minecraft;

public final class ShinobiFixedGuiTransform {
	public static final int DESIGN_WIDTH = 1024;
	public static final int DESIGN_HEIGHT = 512;

	/** Scale the design in physical pixels, then divide by Minecraft's GUI factor before matrix rendering. */
	private static final double BASE_PHYSICAL_SCALE = 2.0D;

	/**
	 * The GUI-unit fields below are the physical ones divided by the clamped GUI factor, so both
	 * sets describe the same placement.
	 */
	private final double physicalScale;
	private final double offsetPhysicalX;
	private final double offsetPhysicalY;
	private final double designToGuiScale;
	private final double offsetGuiX;
	private final double offsetGuiY;

	private ShinobiFixedGuiTransform(MainWindow window) {
		this(window.func_198105_m(), window.func_198083_n(), window.func_198100_s());
	}

	private ShinobiFixedGuiTransform(double width, double height, double guiScaleFactor) {
		// Clamping to at least 1 keeps a zero-sized window or factor from producing a zero scale
		// or division by zero.
		double physicalWidth = Math.max(1.0D, width);
		double physicalHeight = Math.max(1.0D, height);
		double guiScale = Math.max(1.0D, guiScaleFactor);
		// Example: 1920×1080 gives min(1.875, 2.109) = 1.875, under the cap, so the design
		// occupies 1920×960 physical pixels.
		this.physicalScale = Math.min(BASE_PHYSICAL_SCALE,
				Math.min(physicalWidth / DESIGN_WIDTH, physicalHeight / DESIGN_HEIGHT));
		double designPhysicalWidth = DESIGN_WIDTH * this.physicalScale;
		double designPhysicalHeight = DESIGN_HEIGHT * this.physicalScale;
		// Centres the leftover space; in the example, X offset is 0 and Y offset is (1080 − 960) /
		// 2 = 60.
		this.offsetPhysicalX = (physicalWidth - designPhysicalWidth) * 0.5D;
		this.offsetPhysicalY = (physicalHeight - designPhysicalHeight) * 0.5D;
		// With a GUI factor of 2 the example gives 0.9375 design-to-GUI scale and a GUI Y offset
		// of 30.
		this.designToGuiScale = this.physicalScale / guiScale;
		this.offsetGuiX = this.offsetPhysicalX / guiScale;
		this.offsetGuiY = this.offsetPhysicalY / guiScale;
	}

	public static ShinobiFixedGuiTransform of(Minecraft minecraft) {
		// With no client or window, the identity transform is used: scale 1 and offsets 0, so
		// design coordinates pass through unchanged.
		if (minecraft == null || minecraft.func_228018_at_() == null)
			return identity();
		return new ShinobiFixedGuiTransform(minecraft.func_228018_at_());
	}

	private static ShinobiFixedGuiTransform identity() {
		return new ShinobiFixedGuiTransform(DESIGN_WIDTH, DESIGN_HEIGHT, 1.0D);
	}

	public void apply(MatrixStack ms) {
		// Translating before scaling keeps the offset in GUI units instead of having it multiplied
		// by the scale.
		ms.func_227861_a_(offsetGuiX, offsetGuiY, 0.0D);
		ms.func_227862_a_((float) designToGuiScale, (float) designToGuiScale, 1.0F);
	}

	public int guiX(int designX) {
		return (int) Math.round(offsetGuiX + designX * designToGuiScale);
	}

	public int guiY(int designY) {
		return (int) Math.round(offsetGuiY + designY * designToGuiScale);
	}

	public int guiSize(int designSize) {
		// Sizes never round down to 0, so a tiny element still occupies one unit.
		return Math.max(1, (int) Math.round(designSize * designToGuiScale));
	}

	public int physicalX(int designX) {
		return (int) Math.round(offsetPhysicalX + designX * physicalScale);
	}

	public int physicalY(int designY) {
		return (int) Math.round(offsetPhysicalY + designY * physicalScale);
	}

	public int physicalSize(int designSize) {
		return Math.max(1, (int) Math.round(designSize * physicalScale));
	}

	public double designX(double guiX) {
		// Exact inverse of guiX, without rounding, for turning GUI positions back into design
		// space.
		return (guiX - offsetGuiX) / designToGuiScale;
	}

	public double designY(double guiY) {
		return (guiY - offsetGuiY) / designToGuiScale;
	}

	public double designDelta(double guiDelta) {
		// A delta carries no position, so only the scale is undone, not the offset.
		return guiDelta / designToGuiScale;
	}
}
