/*
 * Builds text components that draw printable ASCII with a mod font and every other character with
 * a fallback font, after first swapping four non-ASCII characters for ASCII look-alikes. All the
 * measuring and drawing helpers build their text through component, so measured widths and drawn
 * text use the same font runs. The scaled helpers pass the requested scale through crispScale,
 * which nudges it to a whole number of physical pixels when the change is small. They measure and
 * draw with that same snapped value, so alignment maths agrees with what appears on screen.
 * Drawing pushes and pops the matrix stack, which leaves the caller's transforms as they were.
 */
package net.mcreator.iceeramen.gui.shinobi;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.util.IReorderingProcessor;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.text.IFormattableTextComponent;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.util.text.Style;
import net.minecraft.util.text.TextFormatting;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class IceeFont {
	public static final ResourceLocation FONT_ID = new ResourceLocation("iceeramen", "shinobi");
	public static final ResourceLocation TOOLTIP_FONT_ID = new ResourceLocation("iceeramen", "shinobi_tooltip");
	private static final Style CUSTOM_STYLE = Style.field_240709_b_.func_240719_a_(FONT_ID);
	private static final Style TOOLTIP_STYLE = Style.field_240709_b_.func_240719_a_(TOOLTIP_FONT_ID);
	/**
	 * Inclusive bounds, 32 through 126, of the code points the custom font covers; anything
	 * outside this range goes to the fallback font.
	 */
	private static final int FIRST_CUSTOM_GLYPH = 32;
	private static final int LAST_CUSTOM_GLYPH = 126;
	/**
	 * The eight neighbours of a pixel, used to stamp the outline one unit away in every direction.
	 */
	private static final int[][] OUTLINE_OFFSETS = new int[][]{{-1, -1}, {0, -1}, {1, -1}, {-1, 0}, {1, 0}, {-1, 1}, {0, 1}, {1, 1}};
	private static final float MAX_SCALE_SNAP_DELTA = 0.16F;
	/**
	 * The visible band of the bitmap glyphs relative to the draw y: it starts 2 units above y and
	 * is 10 units tall.
	 */
	private static final float BITMAP_VISIBLE_TOP = -2.0F;
	private static final float BITMAP_VISIBLE_HEIGHT = 10.0F;

	private IceeFont() {
	}

	public static ITextComponent component(String text, TextFormatting color) {
		return componentWithFallback(text, color, FONT_ID, CUSTOM_STYLE);
	}

	public static ITextComponent tooltipComponent(String text, TextFormatting color) {
		return componentWithFallback(text, color, TOOLTIP_FONT_ID, TOOLTIP_STYLE);
	}

	static boolean supportsShinobiGlyph(int codePoint) {
		return codePoint >= FIRST_CUSTOM_GLYPH && codePoint <= LAST_CUSTOM_GLYPH;
	}

	static String normalizePresentationGlyphs(String text) {
		// Null is treated as empty text instead of failing.
		String value = text == null ? "" : text;
		// Stays null until the first replacement, so text with nothing to replace comes back as
		// the same string without being copied.
		StringBuilder normalized = null;
		// End of the prefix of value that has already been copied into normalized.
		int copiedUntil = 0;

		for (int offset = 0; offset < value.length(); ) {
			int codePoint = value.codePointAt(offset);
			String replacement = null;
			switch (codePoint) {
				case 215:
					replacement = "x";
					break;
				case 8212:
					replacement = "-";
					break;
				case 8226:
					replacement = "|";
					break;
				case 8594:
					replacement = "->";
			}

			// Stepping by charCount keeps surrogate pairs together, so a character outside the
			// basic plane is read as one code point.
			int nextOffset = offset + Character.charCount(codePoint);
			if (replacement != null) {
				if (normalized == null) {
					normalized = new StringBuilder(value.length() + 4);
				}

				// Copies the unchanged text since the last replacement, then the substitute. For
				// "a", then code point 8594, then "b", the result is "a->b".
				normalized.append(value, copiedUntil, offset);
				normalized.append(replacement);
				copiedUntil = nextOffset;
			}

			offset = nextOffset;
		}

		if (normalized == null) {
			return value;
		} else {
			// Appends the tail that follows the last replacement.
			normalized.append(value, copiedUntil, value.length());
			return normalized.toString();
		}
	}

	// Splits the text into runs: printable ASCII uses the custom font, everything else the default font.
	private static ITextComponent componentWithFallback(String text, TextFormatting color, ResourceLocation primaryFont, Style emptyStyle) {
		String value = normalizePresentationGlyphs(text);
		// Empty text still gets the caller's style and colour, so an empty label carries the same
		// font id as non-empty ones.
		if (value.isEmpty()) {
			IFormattableTextComponent empty = new StringTextComponent("");
			empty.func_230530_a_(emptyStyle);
			if (color != null) {
				empty.func_240699_a_(color);
			}

			return empty;
		} else {
			IFormattableTextComponent component = new StringTextComponent("");
			int runStart = 0;
			// The first code point sets the starting run type, so the loop begins just after it.
			// For "Hi" followed by a code point above 126, "Hi" becomes one custom-font run and
			// the rest becomes a fallback run.
			boolean primaryRun = supportsShinobiGlyph(value.codePointAt(0));

			int codePoint;
			for (int offset = Character.charCount(value.codePointAt(0)); offset < value.length(); offset += Character.charCount(codePoint)) {
				codePoint = value.codePointAt(offset);
				boolean usePrimary = supportsShinobiGlyph(codePoint);
				if (usePrimary != primaryRun) {
					// A run is flushed only when the font choice flips, so consecutive characters
					// of one kind share a single child component.
					appendRun(component, value.substring(runStart, offset), primaryRun ? primaryFont : Style.field_240708_a_, color);
					runStart = offset;
					primaryRun = usePrimary;
				}
			}

			// The last run is never flushed inside the loop, so it is added here.
			appendRun(component, value.substring(runStart), primaryRun ? primaryFont : Style.field_240708_a_, color);
			return component;
		}
	}

	private static void appendRun(IFormattableTextComponent parent, String text, ResourceLocation font, TextFormatting color) {
		IFormattableTextComponent run = new StringTextComponent(text);
		// Each run gets a fresh style with only its font set. Colour is applied separately, so a
		// null colour leaves it unset.
		run.func_230530_a_(Style.field_240709_b_.func_240719_a_(font));
		if (color != null) {
			run.func_240699_a_(color);
		}

		parent.func_230529_a_(run);
	}

	public static int width(String text, float scale) {
		FontRenderer font = Minecraft.func_71410_x().field_71466_p;
		int width = font.func_238414_a_(component(text, (TextFormatting) null));
		// Measures at scale 1, then multiplies by the same snapped scale the draw helpers use and
		// rounds the result.
		return Math.round((float) width * renderScale(scale));
	}

	public static int tooltipWidth(String text) {
		FontRenderer font = Minecraft.func_71410_x().field_71466_p;
		// Unscaled width of the tooltip-font version of the text; worldWidth below gives the
		// unscaled main-font width.
		return font.func_238414_a_(tooltipComponent(text, (TextFormatting) null));
	}

	public static int worldWidth(String text) {
		FontRenderer font = Minecraft.func_71410_x().field_71466_p;
		return font.func_238414_a_(component(text, (TextFormatting) null));
	}

	public static void drawString(MatrixStack ms, String text, int x, int y, float scale, int color) {
		drawStringAtScale(ms, text, x, y, renderScale(scale), color, false);
	}

	public static void drawStringWithShadow(MatrixStack ms, String text, int x, int y, float scale, int color) {
		drawStringAtScale(ms, text, x, y, renderScale(scale), color, true);
	}

	public static void drawStringWithOutline(MatrixStack ms, String text, int x, int y, float scale, int fillColor, int outlineColor) {
		if (text != null && !text.isEmpty()) {
			// The offsets are added before scaling, so the outline is one unscaled unit thick at
			// any scale. The fill is drawn last so it sits on top of the eight outline copies.
			for (int[] offset : OUTLINE_OFFSETS) {
				drawString(ms, text, x + offset[0], y + offset[1], scale, outlineColor);
			}

			drawString(ms, text, x, y, scale, fillColor);
		}
	}

	public static void drawCentered(MatrixStack ms, String text, int centerX, int y, float scale, int color) {
		// Integer division means an odd width places the text half a unit left of the true centre.
		drawString(ms, text, centerX - width(text, scale) / 2, y, scale, color);
	}

	public static void drawRight(MatrixStack ms, String text, int rightX, int y, float scale, int color) {
		drawString(ms, text, rightX - width(text, scale), y, scale, color);
	}

	public static float renderWorldString(String text, float x, float y, int color, boolean shadow, Matrix4f matrix, IRenderTypeBuffer buffer, boolean seeThrough, int light) {
		IReorderingProcessor ordered = component(text, (TextFormatting) null).func_241878_f();
		// Passes 0 as the background colour and returns whatever the font renderer's draw call
		// returns.
		return Minecraft.func_71410_x().field_71466_p.func_238416_a_(ordered, x, y, color, shadow, matrix, buffer, seeThrough, 0, light);
	}

	public static int visualHeight(float scale) {
		// Rounded height of the 10-unit visible band at the snapped scale.
		return Math.round(BITMAP_VISIBLE_HEIGHT * renderScale(scale));
	}

	public static int drawYForVisualCenter(float centerY, float scale) {
		float renderedScale = renderScale(scale);
		// Middle of the glyphs' visible band (top -2, height 10).
		float visibleCenter = BITMAP_VISIBLE_TOP + BITMAP_VISIBLE_HEIGHT * 0.5F;
		// With centerY 100 and a snapped scale of 2, visibleCenter is 3, so the draw y is 100 - 6
		// = 94.
		return Math.round(centerY - visibleCenter * renderedScale);
	}

	// Snaps the scale to a whole number of physical pixels when that is close enough to the requested scale.
	public static float crispScale(float scale) {
		// A non-positive, NaN or infinite scale, a missing client or window, or a non-positive GUI
		// scale all return the scale unchanged.
		if (scale > 0.0F && !Float.isNaN(scale) && !Float.isInfinite(scale)) {
			Minecraft minecraft = Minecraft.func_71410_x();
			if (minecraft != null && minecraft.func_228018_at_() != null) {
				double guiScale = minecraft.func_228018_at_().func_198100_s();
				if (guiScale <= 0.0D) {
					return scale;
				} else {
					double physicalScale = (double) scale * guiScale;
					// The snapped size never drops below one physical pixel per unit.
					double snappedPhysicalScale = Math.max(1.0D, (double) Math.round(physicalScale));
					double snappedScale = snappedPhysicalScale / guiScale;
					double delta = Math.abs(snappedScale - (double) scale);
					// The tolerance is 16% of the scale, with a floor of 0.035. For scale 0.62 at
					// GUI scale 2, 1.24 rounds to 1, giving 0.5, which is off by 0.12 and over the
					// 0.0992 limit, so 0.62 is kept. At GUI scale 3, 1.86 rounds to 2, giving
					// about 0.667, which is off by about 0.047, so the snapped value is used.
					double allowedDelta = Math.max(0.035D, Math.abs((double) scale) * 0.1599999964237213D);
					return delta <= allowedDelta ? (float) snappedScale : scale;
				}
			} else {
				return scale;
			}
		} else {
			return scale;
		}
	}

	private static float renderScale(float requestedScale) {
		// The single point through which every scaled measure and draw gets its scale, which keeps
		// widths and drawn text consistent.
		return crispScale(requestedScale);
	}

	private static void drawStringAtScale(MatrixStack ms, String text, int x, int y, float renderScale, int color, boolean shadow) {
		FontRenderer font = Minecraft.func_71410_x().field_71466_p;
		ms.func_227860_a_();
		// Translating before scaling keeps x and y as unscaled positions while the glyphs grow or
		// shrink from that origin. The pop afterwards stops the scale from leaking into later
		// draws.
		ms.func_227861_a_((double) x, (double) y, 0.0D);
		ms.func_227862_a_(renderScale, renderScale, 1.0F);
		if (shadow) {
			font.func_243248_b(ms, component(text, (TextFormatting) null), 0.0F, 0.0F, color);
		} else {
			font.func_243246_a(ms, component(text, (TextFormatting) null), 0.0F, 0.0F, color);
		}

		ms.func_227865_b_();
	}
}
