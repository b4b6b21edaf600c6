/*
 * Client-only renderer for the armor forge tile entity that passes each frame's draw straight to
 * ArmorForgeModelRenderer.renderPlaced with the supplied pose, buffers, light and overlay.
 */
package net.mcreator.iceeramen.client.render.blacksmithing;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.mcreator.iceeramen.systems.blacksmithing.ArmorForgeTileEntity;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.tileentity.TileEntityRenderer;
import net.minecraft.client.renderer.tileentity.TileEntityRendererDispatcher;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class ArmorForgeTileRenderer extends TileEntityRenderer<ArmorForgeTileEntity> {
	public ArmorForgeTileRenderer(TileEntityRendererDispatcher rendererDispatcher) {
		super(rendererDispatcher);
	}

	@Override
	public void func_225616_a_(ArmorForgeTileEntity tileEntity, float partialTicks, MatrixStack matrixStack,
			IRenderTypeBuffer buffer, int combinedLight, int combinedOverlay) {
		// partialTicks is not forwarded, so renderPlaced gets no interpolation factor.
		ArmorForgeModelRenderer.renderPlaced(tileEntity, matrixStack, buffer, combinedLight, combinedOverlay);
	}
}
