// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.renderer.tileentity.ItemStackTileEntityRenderer, only the members the mod calls.
package net.minecraft.client.renderer.tileentity;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.model.ItemCameraTransforms;
import net.minecraft.item.ItemStack;

/** Renders an item with custom code (drawing does nothing). */
public class ItemStackTileEntityRenderer {
	public static final ItemStackTileEntityRenderer field_228111_a_ = new ItemStackTileEntityRenderer();

	public void func_239207_a_(ItemStack stack, ItemCameraTransforms.TransformType transformType, MatrixStack matrixStack, IRenderTypeBuffer buffer, int combinedLight, int combinedOverlay) {}
}
