package net.mcreator.iceeramen.gui.scroll;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.minecraft.util.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Sequence frames packed into one texture and drawn at stride offsets. A
 * strip that would outgrow {@link #MAX_SHEET_W} wraps onto further rows, so
 * the sheet grows vertically instead.
 */
@OnlyIn(Dist.CLIENT)
public final class ScrollStrip {
	/**
	 * The widest sheet packed. Sheets are at most this wide and wrap onto a
	 * grid.
	 */
	public static final int MAX_SHEET_W = 2048;

	private ScrollStrip() {
	}

	/**
	 * Columns for a strip of frames: at most {@link #MAX_SHEET_W} pixels wide,
	 * never more columns than frames, and at least one.
	 */
	public static int columns(int frameW, int frames) {
		// frameW must be positive, because 0 divides by zero. For example, frameW 300 gives 6
		// columns, and frames ≤ 0 still gives one column.
		return Math.max(1, Math.min(frames, MAX_SHEET_W / frameW));
	}

	/** The given frame of a packed sheet, drawn at w x h in canvas units. */
	public static void draw(MatrixStack ms, ResourceLocation sheet, int x, int y, int w, int h,
			int frame, int frameW, int frameH, int frames) {
		drawTinted(ms, sheet, x, y, w, h, frame, frameW, frameH, frames, 0xFFFFFFFF);
	}

	/** As {@link #draw}, multiplied by an ARGB tint. */
	public static void drawTinted(MatrixStack ms, ResourceLocation sheet, int x, int y, int w, int h,
			int frame, int frameW, int frameH, int frames, int argb) {
		int cols = columns(frameW, frames);
		// Rounds up, so 10 frames in 6 columns need 2 rows.
		int rows = (frames + cols - 1) / cols;
		// An out-of-range frame is clamped to the first or last frame.
		int f = Math.max(0, Math.min(frames - 1, frame));
		ScrollDraw.imageTinted(ms, sheet, x, y, w, h,
				(f % cols) * frameW, (f / cols) * frameH, frameW, frameH, cols * frameW, rows * frameH, argb);
	}
}
