// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.renderer.BlockRendererDispatcher, only the members the mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.minecraft.block.BlockState;

/** Renders blocks (drawing does nothing). */
public class BlockRendererDispatcher {
	private final BlockModelShapes field_175028_a;

	public BlockRendererDispatcher(BlockModelShapes shapes) { this.field_175028_a = shapes; }
	public BlockModelShapes func_175023_a() { return field_175028_a; }
	public void func_228791_a_(BlockState state, MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight, int packedOverlay) {}
}
