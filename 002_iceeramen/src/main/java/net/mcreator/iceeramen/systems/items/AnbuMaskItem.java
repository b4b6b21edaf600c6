/*
 * Head-slot item for one numbered mask variant. The variant number, checked against
 * 1..AnbuMaskItems.VARIANT_COUNT, derives both the texture path and the registry path. For
 * example, variant 3 gives "iceeramen:textures/models/armor/anbu_mask_3.png" and
 * "iceeramen:anbu_mask_3". Repair queries answer false, and on the client the head slot renders
 * through AnbuMaskModelFactory.
 */
package net.mcreator.iceeramen.systems.items;

import net.mcreator.iceeramen.client.render.armor.model.AnbuMaskModelFactory;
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

public final class AnbuMaskItem extends ArmorItem {
	private final int variant;
	private final String armorTexture;

	AnbuMaskItem(int variant) {
		super(AnbuMaskArmorMaterial.INSTANCE, EquipmentSlotType.HEAD,
				new Item.Properties().func_200916_a(ItemGroup.field_78037_j).func_200917_a(1).setNoRepair());
		// The range check can only follow super, so an out-of-range variant such as 0 or 10 throws
		// after the ArmorItem part is already built.
		if (variant < 1 || variant > AnbuMaskItems.VARIANT_COUNT) {
			throw new IllegalArgumentException("Anbu mask variant must be between 1 and " + AnbuMaskItems.VARIANT_COUNT);
		}
		this.variant = variant;
		this.armorTexture = "iceeramen:textures/models/armor/anbu_mask_" + variant + ".png";
		setRegistryName(new ResourceLocation("iceeramen", "anbu_mask_" + variant));
	}

	public int getVariant() {
		return variant;
	}

	@Override
	public boolean func_77645_m() {
		return false;
	}

	@Override
	public boolean func_82789_a(ItemStack toRepair, ItemStack repair) {
		return false;
	}

	@Override
	public boolean isRepairable(ItemStack stack) {
		return false;
	}

	@Override
	public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlotType slot, String type) {
		return this.armorTexture;
	}

	@Override
	@OnlyIn(Dist.CLIENT)
	public <A extends BipedModel<?>> A getArmorModel(LivingEntity living, ItemStack stack, EquipmentSlotType slot,
			A defaultModel) {
		// Any slot other than HEAD keeps the caller's defaultModel.
		return slot == EquipmentSlotType.HEAD ? AnbuMaskModelFactory.create(living, defaultModel) : defaultModel;
	}
}
