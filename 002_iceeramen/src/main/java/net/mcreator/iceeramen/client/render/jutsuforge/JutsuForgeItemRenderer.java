/*
 * Item renderer that passes every argument for drawing a Jutsu Forge stack unchanged to
 * JutsuForgeModelRenderer.renderItem.
 */
package net.mcreator.iceeramen.client.render.jutsuforge;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.model.ItemCameraTransforms;
import net.minecraft.client.renderer.tileentity.ItemStackTileEntityRenderer;
import net.minecraft.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class JutsuForgeItemRenderer extends ItemStackTileEntityRenderer {

	/**
	 * Single shared instance, because the private constructor blocks any others.
	 */
	public static final JutsuForgeItemRenderer INSTANCE = new JutsuForgeItemRenderer();

	private JutsuForgeItemRenderer() {
	}

	@Override
	public void func_239207_a_(ItemStack stack, ItemCameraTransforms.TransformType transformType, MatrixStack matrices,
			IRenderTypeBuffer buffers, int packedLight, int packedOverlay) {
		JutsuForgeModelRenderer.renderItem(stack, transformType, matrices, buffers, packedLight, packedOverlay);
	}
}
