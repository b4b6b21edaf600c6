// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.gui.RenderComponentsUtil, only the members the mod calls.
package net.minecraft.client.gui;

import java.util.List;

import net.minecraft.util.IReorderingProcessor;
import net.minecraft.util.text.ITextComponent;

public class RenderComponentsUtil {
	/** Splits the text into lines no wider than the width. */
	public static List<IReorderingProcessor> func_238505_a_(ITextComponent text, int width, FontRenderer font) { return font.func_238425_b_(text, width); }
}
