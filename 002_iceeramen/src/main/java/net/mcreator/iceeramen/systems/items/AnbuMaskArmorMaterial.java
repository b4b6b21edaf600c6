/*
 * Armor material shared by every mask variant. Each query returns a fixed value; only
 * func_200902_b depends on the slot.
 */
package net.mcreator.iceeramen.systems.items;

import java.util.function.Supplier;

import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.item.IArmorMaterial;
import net.minecraft.item.crafting.Ingredient;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.SoundEvents;

enum AnbuMaskArmorMaterial implements IArmorMaterial {
	INSTANCE;

	/**
	 * The supplier is evaluated on each func_200898_c call rather than cached in a field.
	 */
	private static final Supplier<Ingredient> NO_REPAIR = () -> Ingredient.field_193370_a;

	@Override
	public int func_200896_a(EquipmentSlotType slot) {
		return 0;
	}

	@Override
	public int func_200902_b(EquipmentSlotType slot) {
		// Only HEAD gets 2; every other slot gets 0.
		return slot == EquipmentSlotType.HEAD ? 2 : 0;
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
		return NO_REPAIR.get();
	}

	@Override
	public String func_200897_d() {
		return "iceeramen:anbu_mask";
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
