/*
 * Client-only item-stack renderer that passes every item render call, unchanged, to
 * MiningFacilityModelRenderer.renderItem, which checks the stack and draws the facility mesh.
 * Callers share the single INSTANCE because the constructor is private.
 */
package net.mcreator.iceeramen.client.render.facilities;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.model.ItemCameraTransforms;
import net.minecraft.client.renderer.tileentity.ItemStackTileEntityRenderer;
import net.minecraft.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class MiningFacilityItemRenderer extends ItemStackTileEntityRenderer {
	public static final MiningFacilityItemRenderer INSTANCE = new MiningFacilityItemRenderer();

	private MiningFacilityItemRenderer() {}

	/**
	 * All six arguments are forwarded as they are. Empty stacks and stacks of other items are
	 * filtered in renderItem, which returns without drawing for them.
	 */
	@Override
	public void func_239207_a_(
			ItemStack stack,
			ItemCameraTransforms.TransformType transformType,
			MatrixStack matrices,
			IRenderTypeBuffer buffers,
			int packedLight,
			int packedOverlay
	) {
		MiningFacilityModelRenderer.renderItem(
				stack,
				transformType,
				matrices,
				buffers,
				packedLight,
				packedOverlay);
	}
}
