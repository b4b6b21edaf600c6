// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.gui.AbstractGui, only the members the mod calls.
package net.minecraft.client.gui;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.text.ITextComponent;

/** Drawing helpers for the GUI: all draw calls do nothing. */
public abstract class AbstractGui {
	public static final ResourceLocation field_230663_f_ = new ResourceLocation("textures/gui/options_background.png");
	public static final ResourceLocation field_230664_g_ = new ResourceLocation("textures/gui/container/stats_icons.png");
	public static final ResourceLocation field_230665_h_ = new ResourceLocation("textures/gui/icons.png");
	private int field_230662_a_;

	public static void func_238467_a_(MatrixStack matrixStack, int x1, int y1, int x2, int y2, int color) {}
	protected void func_238468_a_(MatrixStack matrixStack, int x1, int y1, int x2, int y2, int colorFrom, int colorTo) {}
	public static void func_238471_a_(MatrixStack matrixStack, FontRenderer font, String text, int x, int y, int color) {}
	public static void func_238472_a_(MatrixStack matrixStack, FontRenderer font, ITextComponent text, int x, int y, int color) {}
	public static void func_238476_c_(MatrixStack matrixStack, FontRenderer font, String text, int x, int y, int color) {}
	public static void func_238475_b_(MatrixStack matrixStack, FontRenderer font, ITextComponent text, int x, int y, int color) {}
	public void func_238474_b_(MatrixStack matrixStack, int x, int y, int u, int v, int width, int height) {}
	public static void func_238470_a_(MatrixStack matrixStack, int x, int y, int blitOffset, int width, int height, TextureAtlasSprite sprite) {}
	public static void func_238463_a_(MatrixStack matrixStack, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {}
	public static void func_238466_a_(MatrixStack matrixStack, int x, int y, int width, int height, float u, float v, int uWidth, int vHeight, int textureWidth, int textureHeight) {}
	/**
	 * Only stored and returned here. The game's instance blit draws at this offset as its depth,
	 * which the empty draw methods ignore.
	 */
	public int func_230927_p_() { return field_230662_a_; }
	public void func_230926_e_(int offset) { field_230662_a_ = offset; }
}
