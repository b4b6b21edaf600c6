/*
 * Client-only tile-entity renderer for mining facilities. Each frame it first draws the facility
 * mesh through MiningFacilityModelRenderer.renderPlaced and then passes the same tile, matrices
 * and buffers to MiningFacilityWorldStatusRenderer.render. Light and overlay values go only to the
 * mesh, and partial ticks are not used.
 */
package net.mcreator.iceeramen.client.render.facilities;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.mcreator.iceeramen.systems.facilities.MiningFacilityTileEntity;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.tileentity.TileEntityRenderer;
import net.minecraft.client.renderer.tileentity.TileEntityRendererDispatcher;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class MiningFacilityTileRenderer
		extends TileEntityRenderer<MiningFacilityTileEntity> {
	public MiningFacilityTileRenderer(TileEntityRendererDispatcher dispatcher) {
		super(dispatcher);
	}

	@Override
	public void func_225616_a_(
			MiningFacilityTileEntity tile,
			float partialTicks,
			MatrixStack matrices,
			IRenderTypeBuffer buffers,
			int packedLight,
			int packedOverlay
	) {
		// renderPlaced pops everything it pushes, so the status renderer receives the stack as it
		// was.
		MiningFacilityModelRenderer.renderPlaced(
				tile,
				matrices,
				buffers,
				packedLight,
				packedOverlay);
		MiningFacilityWorldStatusRenderer.render(tile, matrices, buffers);
	}
}
