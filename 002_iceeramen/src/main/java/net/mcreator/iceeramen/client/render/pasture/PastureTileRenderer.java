/*
 * Draws placed pasture blocks by passing each tile entity, with its matrices, buffers, light and
 * overlay, to PastureModelRenderer.renderPlaced. Partial ticks are ignored, so the drawing never
 * interpolates between ticks.
 */
package net.mcreator.iceeramen.client.render.pasture;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.mcreator.iceeramen.systems.pasture.PastureTileEntity;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.tileentity.TileEntityRenderer;
import net.minecraft.client.renderer.tileentity.TileEntityRendererDispatcher;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class PastureTileRenderer extends TileEntityRenderer<PastureTileEntity> {
	public PastureTileRenderer(TileEntityRendererDispatcher dispatcher) {
		super(dispatcher);
	}

	@Override
	public void func_225616_a_(PastureTileEntity tile, float partialTicks, MatrixStack matrices,
			IRenderTypeBuffer buffers, int packedLight, int packedOverlay) {
		// Null, uninitialized and quarantined tiles are skipped inside renderPlaced, so no check
		// is needed here.
		PastureModelRenderer.renderPlaced(tile, matrices, buffers, packedLight, packedOverlay);
	}
}
