/*
 * Registers the outfit's chestplate and leggings with the mod's element list and exposes them
 * through @ObjectHolder fields, which stay null until Forge injects the registered items.
 */
package net.mcreator.iceeramen.systems.items;

import net.mcreator.iceeramen.IceeramenModElements;
import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.item.Item;
import net.minecraftforge.registries.ObjectHolder;

@IceeramenModElements.ModElement.Tag
public final class AnbuArmorItems extends IceeramenModElements.ModElement {
	@ObjectHolder("iceeramen:anbu_armor_chestplate")
	public static final Item ANBU_ARMOR_CHESTPLATE = null;
	@ObjectHolder("iceeramen:anbu_armor_leggings")
	public static final Item ANBU_ARMOR_LEGGINGS = null;

	public AnbuArmorItems(IceeramenModElements elements) {
		super(elements, 9921);
	}

	@Override
	public void initElements() {
		// Suppliers delay construction until the list is consumed. Each slot and model pair must
		// match requireModel in AnbuArmorItem, or construction throws.
		elements.items.add(() -> new AnbuArmorItem("anbu_armor_chestplate", EquipmentSlotType.CHEST,
				VillageArmorModelType.FLAK_JACKET));
		elements.items.add(() -> new AnbuArmorItem("anbu_armor_leggings", EquipmentSlotType.LEGS,
				VillageArmorModelType.FLAK_LEGWEAR));
	}
}
