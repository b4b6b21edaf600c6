/*
 * Supplies the one armor material that non-story shinobi outfit pieces are built with. Every
 * numeric getter returns zero except one that returns 9, and its name string carries the mod's
 * namespace.
 */
package net.mcreator.iceeramen.systems.items;

import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.item.IArmorMaterial;
import net.minecraft.item.crafting.Ingredient;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.SoundEvents;

enum ShinobiOutfitArmorMaterial implements IArmorMaterial
{
	// Purely cosmetic: no durability, protection, toughness or knockback resistance.
	COSMETIC;

	@Override public int func_200896_a(EquipmentSlotType slot) { return 0; }
	@Override public int func_200902_b(EquipmentSlotType slot) { return 0; }
	@Override public int func_200900_a() { return 9; }
	@Override public SoundEvent func_200899_b() { return SoundEvents.field_187728_s; }
	@Override public Ingredient func_200898_c() { return Ingredient.field_193370_a; }
	@Override public String func_200897_d() { return "iceeramen:shinobi_outfit"; }
	@Override public float func_200901_e() { return 0F; }
	@Override public float func_230304_f_() { return 0F; }
}
