/*
 * Item renderer singleton that passes every render call, with its arguments unchanged, to
 * ArmorForgeModelRenderer.renderItem, which draws the mesh only for the armor forge item.
 */
package net.mcreator.iceeramen.client.render.blacksmithing;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.model.ItemCameraTransforms;
import net.minecraft.client.renderer.tileentity.ItemStackTileEntityRenderer;
import net.minecraft.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class ArmorForgeItemRenderer extends ItemStackTileEntityRenderer {
	/**
	 * There is one shared instance, and the private constructor keeps it the only one.
	 */
	public static final ArmorForgeItemRenderer INSTANCE = new ArmorForgeItemRenderer();

	private ArmorForgeItemRenderer() {
	}

	@Override
	public void func_239207_a_(ItemStack stack, ItemCameraTransforms.TransformType type, MatrixStack matrices,
			IRenderTypeBuffer buffers, int light, int overlay) {
		ArmorForgeModelRenderer.renderItem(stack, type, matrices, buffers, light, overlay);
	}
}
