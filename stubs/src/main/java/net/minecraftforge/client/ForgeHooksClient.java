// Stand-in for Forge's client API (host, not rebuilt): net.minecraftforge.client.ForgeHooksClient, only the members the mod calls.
package net.minecraftforge.client;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.minecraft.client.renderer.entity.model.BipedModel;
import net.minecraft.client.renderer.model.IBakedModel;
import net.minecraft.client.renderer.model.ItemCameraTransforms;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.item.ItemStack;

public class ForgeHooksClient {
	/** The armour texture: the item's own, else the given default. */
	public static String getArmorTexture(Entity entity, ItemStack armor, String defaultTexture, EquipmentSlotType slot, String type) {
		String result = armor.func_77973_b().getArmorTexture(armor, entity, slot, type);
		return result != null ? result : defaultTexture;
	}
	/** The armour model: the item's own, else the given default. */
	public static <A extends BipedModel<?>> A getArmorModel(LivingEntity entity, ItemStack stack, EquipmentSlotType slot, A defaultModel) {
		A model = stack.func_77973_b().getArmorModel(entity, stack, slot, defaultModel);
		return model == null ? defaultModel : model;
	}
	/** Applies the model's camera transform for the view (the stand-in's models have none) and returns the model. */
	public static IBakedModel handleCameraTransforms(MatrixStack matrixStack, IBakedModel model, ItemCameraTransforms.TransformType cameraTransformType, boolean leftHandHackery) {
		return model;
	}
}
