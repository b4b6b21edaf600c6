/*
 * Lets the item-stack renderer hook draw the pasture scene: the single shared instance passes
 * every call, with its stack, transform type, matrices, buffers, light and overlay, unchanged to
 * PastureModelRenderer.renderItem, which chooses between the held and the full display form.
 */
package net.mcreator.iceeramen.client.render.pasture;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.model.ItemCameraTransforms;
import net.minecraft.client.renderer.tileentity.ItemStackTileEntityRenderer;
import net.minecraft.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class PastureItemRenderer extends ItemStackTileEntityRenderer {
	public static final PastureItemRenderer INSTANCE = new PastureItemRenderer();

	/**
	 * Private, so INSTANCE is the only object of this class.
	 */
	private PastureItemRenderer() {
	}

	@Override
	public void func_239207_a_(ItemStack stack, ItemCameraTransforms.TransformType transformType,
			MatrixStack matrices, IRenderTypeBuffer buffers, int packedLight, int packedOverlay) {
		PastureModelRenderer.renderItem(stack, transformType, matrices, buffers, packedLight, packedOverlay);
	}
}
