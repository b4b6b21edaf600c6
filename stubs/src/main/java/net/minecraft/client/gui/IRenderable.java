// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.gui.IRenderable, only the members the mod calls.
package net.minecraft.client.gui;

import com.mojang.blaze3d.matrix.MatrixStack;

public interface IRenderable {
	void func_230430_a_(MatrixStack matrixStack, int mouseX, int mouseY, float partialTicks);
}
