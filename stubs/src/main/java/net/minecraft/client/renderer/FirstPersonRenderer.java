// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.renderer.FirstPersonRenderer, only the members the mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.minecraft.client.renderer.model.ItemCameraTransforms;
import net.minecraft.entity.LivingEntity;
import net.minecraft.item.ItemStack;

/** Draws the held items (drawing does nothing). */
public class FirstPersonRenderer {
	public void func_228397_a_(LivingEntity entity, ItemStack stack, ItemCameraTransforms.TransformType type, boolean leftHand, MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight) {}
}
