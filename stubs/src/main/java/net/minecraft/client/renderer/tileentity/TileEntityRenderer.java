// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.renderer.tileentity.TileEntityRenderer, only the members the mod calls.
package net.minecraft.client.renderer.tileentity;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.tileentity.TileEntity;

/** Renders one kind of tile entity (drawing does nothing). */
public abstract class TileEntityRenderer<T extends TileEntity> {
	protected final TileEntityRendererDispatcher field_228858_b_;

	public TileEntityRenderer(TileEntityRendererDispatcher dispatcher) { this.field_228858_b_ = dispatcher; }
	public abstract void func_225616_a_(T tileEntity, float partialTicks, MatrixStack matrixStack, IRenderTypeBuffer buffer, int combinedLight, int combinedOverlay);
	public boolean func_188185_a(T tileEntity) { return false; }
}
