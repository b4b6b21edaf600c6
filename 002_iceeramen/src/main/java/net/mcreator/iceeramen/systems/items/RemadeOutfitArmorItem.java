/*
 * Defines an armor piece that always reports one fixed texture, refuses every repair path, and on
 * the client swaps in a model from RemadeArmorModels, keyed by its registry path, but only for the
 * slot it was built for. Its armor material comes from the id unless a caller passes one
 * explicitly.
 */
package net.mcreator.iceeramen.systems.items;

import net.mcreator.iceeramen.client.render.armor.model.RemadeArmorModels;
import net.minecraft.client.renderer.entity.model.BipedModel;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.item.ArmorItem;
import net.minecraft.item.IArmorMaterial;
import net.minecraft.item.Item;
import net.minecraft.item.ItemGroup;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Unrepairable outfit armor piece with a fixed texture and a remade model for its own slot. */
public final class RemadeOutfitArmorItem extends ArmorItem {
	private final String texture;

	RemadeOutfitArmorItem(String id, EquipmentSlotType slot, String texture) {
		// Only the exact id "akatsuki_cloak_white" gets the white cloak material;
		// "akatsuki_white_leggings" does not match, so it falls back to
		// KageArmorMaterial.INSTANCE.
		this(id, slot, texture, "akatsuki_cloak_white".equals(id) ? KageArmorMaterial.WHITE_AKATSUKI_CLOAK : KageArmorMaterial.INSTANCE);
	}

	RemadeOutfitArmorItem(String id, EquipmentSlotType slot, String texture, IArmorMaterial material) {
		super(material, slot, new Item.Properties().func_200916_a(ItemGroup.field_78037_j).func_200917_a(1).setNoRepair());
		// For example, the texture name "flak_jacket_leaf_sakumo" becomes
		// "iceeramen:textures/entities/flak_jacket_leaf_sakumo.png".
		this.texture = "iceeramen:textures/entities/" + texture + ".png";
		setRegistryName(new ResourceLocation("iceeramen", id));
	}

	/**
	 * These three overrides all answer false; together with setNoRepair in the constructor, they
	 * keep the piece unrepairable.
	 */
	@Override public boolean func_77645_m() { return false; }
	@Override public boolean isRepairable(ItemStack stack) { return false; }
	@Override public boolean func_82789_a(ItemStack stack, ItemStack material) { return false; }

	@Override
	public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlotType slot, String type) { return texture; }

	@Override @OnlyIn(Dist.CLIENT)
	public <A extends BipedModel<?>> A getArmorModel(LivingEntity living, ItemStack stack, EquipmentSlotType slot, A original) {
		// For any other slot, the original model passes through unchanged.
		return slot == func_185083_B_() ? RemadeArmorModels.create(getRegistryName().func_110623_a(), slot, living, original) : original;
	}
}
