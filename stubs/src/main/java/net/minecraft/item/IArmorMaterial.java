// Stand-in for Minecraft (host, not rebuilt): net.minecraft.item.IArmorMaterial, only the members the mod calls.
package net.minecraft.item;

import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.item.crafting.Ingredient;
import net.minecraft.util.SoundEvent;

public interface IArmorMaterial {
	int func_200896_a(EquipmentSlotType slot);
	int func_200902_b(EquipmentSlotType slot);
	int func_200900_a();
	SoundEvent func_200899_b();
	Ingredient func_200898_c();
	String func_200897_d();
	float func_200901_e();
	float func_230304_f_();
}
