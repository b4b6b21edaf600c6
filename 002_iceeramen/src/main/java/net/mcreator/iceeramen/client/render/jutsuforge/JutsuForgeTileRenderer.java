/*
 * Connects the jutsu forge tile entity to the block-entity render pass. Each call passes the tile
 * and its light and overlay values straight to the shared model renderer, which also draws the
 * item form.
 */
package net.mcreator.iceeramen.client.render.jutsuforge;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.mcreator.iceeramen.systems.jutsuforge.JutsuForgeTileEntity;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.tileentity.TileEntityRenderer;
import net.minecraft.client.renderer.tileentity.TileEntityRendererDispatcher;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class JutsuForgeTileRenderer extends TileEntityRenderer<JutsuForgeTileEntity> {
    public JutsuForgeTileRenderer(TileEntityRendererDispatcher dispatcher) {
        super(dispatcher);
    }

    /**
     * partialTicks is not passed on; the animation frame comes from the world's game time instead.
     */
    @Override
    public void func_225616_a_(JutsuForgeTileEntity tile, float partialTicks, MatrixStack matrices, IRenderTypeBuffer buffers, int packedLight, int packedOverlay) {
        JutsuForgeModelRenderer.renderPlaced(tile, matrices, buffers, packedLight, packedOverlay);
    }
}
