// Stand-in for Minecraft (host, not rebuilt): net.minecraft.item.DyeableArmorItem, only the members the mod calls.
package net.minecraft.item;

import net.minecraft.inventory.EquipmentSlotType;

public class DyeableArmorItem extends ArmorItem implements IDyeableArmorItem {
	public DyeableArmorItem(IArmorMaterial material, EquipmentSlotType slot, Properties properties) { super(material, slot, properties); }
}
