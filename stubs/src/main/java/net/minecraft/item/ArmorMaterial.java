// Stand-in for Minecraft (host, not rebuilt): net.minecraft.item.ArmorMaterial, only the members the mod calls.
package net.minecraft.item;

import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.item.crafting.Ingredient;
import net.minecraft.util.SoundEvent;

/**
 * Leather only; feet durability is 13 × 5 = 65.
 */
public enum ArmorMaterial implements IArmorMaterial {
	LEATHER("leather", 5, new int[] {1, 2, 3, 1}, 15, 0.0F, 0.0F);

	private final String name;
	private final int durabilityFactor, enchantability;
	private final int[] reduction;
	private final float toughness, knockbackResistance;

	ArmorMaterial(String name, int durabilityFactor, int[] reduction, int enchantability, float toughness, float knockbackResistance) {
		this.name = name; this.durabilityFactor = durabilityFactor; this.reduction = reduction; this.enchantability = enchantability;
		this.toughness = toughness; this.knockbackResistance = knockbackResistance;
	}
	public int func_200896_a(EquipmentSlotType slot) { return new int[] {13, 15, 16, 11}[slot.func_188454_b()] * durabilityFactor; }
	public int func_200902_b(EquipmentSlotType slot) { return reduction[slot.func_188454_b()]; }
	public int func_200900_a() { return enchantability; }
	public SoundEvent func_200899_b() { return null; }
	/**
	 * The host repairs leather armour with leather; this stub gives the empty ingredient.
	 */
	public Ingredient func_200898_c() { return Ingredient.field_193370_a; }
	public String func_200897_d() { return name; }
	public float func_200901_e() { return toughness; }
	public float func_230304_f_() { return knockbackResistance; }
}
