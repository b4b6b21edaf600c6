/*
 * Armor material for the outfit's chest and leg pieces. Every query is a fixed value except
 * func_200902_b, which returns 6 for CHEST, 5 for LEGS and 0 for any other slot.
 */
package net.mcreator.iceeramen.systems.items;

import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.item.IArmorMaterial;
import net.minecraft.item.crafting.Ingredient;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.SoundEvents;

enum AnbuOutfitArmorMaterial implements IArmorMaterial {
	INSTANCE;

	@Override
	public int func_200896_a(EquipmentSlotType slot) {
		return 0;
	}

	@Override
	public int func_200902_b(EquipmentSlotType slot) {
		if (slot == EquipmentSlotType.CHEST) {
			return 6;
		}
		if (slot == EquipmentSlotType.LEGS) {
			return 5;
		}
		return 0;
	}

	@Override
	public int func_200900_a() {
		return 9;
	}

	@Override
	public SoundEvent func_200899_b() {
		return SoundEvents.field_187725_r;
	}

	@Override
	public Ingredient func_200898_c() {
		return Ingredient.field_193370_a;
	}

	@Override
	public String func_200897_d() {
		return "iceeramen:anbu_outfit";
	}

	@Override
	public float func_200901_e() {
		return 0.0F;
	}

	@Override
	public float func_230304_f_() {
		return 0.0F;
	}
}
