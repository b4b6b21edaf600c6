/*
 * Defines the chest and leg pieces of an outfit armor built on AnbuOutfitArmorMaterial. The
 * constructor checks its inputs in order: requireSlot runs while the super arguments are built, so
 * a bad slot fails before the ArmorItem is set up, and requireModel then checks the model type
 * against that slot. Every repair query answers false and the texture is one fixed path. On the
 * client, getArmorModel swaps in a model from RemadeArmorModels for the matching slot only.
 */
package net.mcreator.iceeramen.systems.items;

import net.mcreator.iceeramen.client.render.armor.model.RemadeArmorModels;
import net.minecraft.client.renderer.entity.model.BipedModel;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.item.ArmorItem;
import net.minecraft.item.Item;
import net.minecraft.item.ItemGroup;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

public final class AnbuArmorItem extends ArmorItem {
	private static final String ARMOR_TEXTURE = "iceeramen:textures/entities/anbu_outfit.png";
	private final VillageArmorModelType modelType;

	AnbuArmorItem(String registryPath, EquipmentSlotType slot, VillageArmorModelType modelType) {
		super(AnbuOutfitArmorMaterial.INSTANCE, requireSlot(slot),
				new Item.Properties().func_200916_a(ItemGroup.field_78037_j).func_200917_a(1).setNoRepair());
		this.modelType = requireModel(slot, modelType);
		setRegistryName(new ResourceLocation("iceeramen", registryPath));
	}

	/**
	 * Answers false whatever the state; func_82789_a below likewise answers false for every pair
	 * of stacks passed to it.
	 */
	public boolean func_77645_m() {
		return false;
	}

	public boolean func_82789_a(ItemStack toRepair, ItemStack repair) {
		return false;
	}

	@Override
	public boolean isRepairable(ItemStack stack) {
		return false;
	}

	@Override
	public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlotType slot, String type) {
		return ARMOR_TEXTURE;
	}

	@Override
	@OnlyIn(Dist.CLIENT)
	public <A extends BipedModel<?>> A getArmorModel(LivingEntity living, ItemStack stack, EquipmentSlotType slot,
			A defaultModel) {
		// Only a request for the slot returned by func_185083_B_() gets the custom model, looked
		// up through this item's registry name; any other slot gets defaultModel back unchanged.
		return slot == func_185083_B_()
				? RemadeArmorModels.create(getRegistryName().func_110623_a(), slot, living, defaultModel)
				: defaultModel;
	}

	private static EquipmentSlotType requireSlot(EquipmentSlotType slot) {
		if (slot != EquipmentSlotType.CHEST && slot != EquipmentSlotType.LEGS) {
			throw new IllegalArgumentException("Anbu armor requires the chest or legs slot.");
		}
		return slot;
	}

	private static VillageArmorModelType requireModel(EquipmentSlotType slot, VillageArmorModelType modelType) {
		// The slot is already CHEST or LEGS here, so the else branch means LEGS: CHEST needs
		// FLAK_JACKET and LEGS needs FLAK_LEGWEAR. For example, LEGS with FLAK_JACKET throws.
		VillageArmorModelType expected = slot == EquipmentSlotType.CHEST ? VillageArmorModelType.FLAK_JACKET
				: VillageArmorModelType.FLAK_LEGWEAR;
		if (modelType != expected) {
			throw new IllegalArgumentException(
					"Anbu armor slot " + slot + " requires model " + expected + ".");
		}
		return modelType;
	}
}
