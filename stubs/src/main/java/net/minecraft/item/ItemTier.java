// Stand-in for Minecraft (host, not rebuilt): net.minecraft.item.ItemTier, only the members the mod calls.
package net.minecraft.item;

import net.minecraft.item.crafting.Ingredient;

public enum ItemTier implements IItemTier {
	WOOD(0, 59, 2.0F, 0.0F, 15), STONE(1, 131, 4.0F, 1.0F, 5), IRON(2, 250, 6.0F, 2.0F, 14),
	DIAMOND(3, 1561, 8.0F, 3.0F, 10), GOLD(0, 32, 12.0F, 0.0F, 22), NETHERITE(4, 2031, 9.0F, 4.0F, 15);

	private final int level, uses, enchantability;
	private final float efficiency, damage;

	ItemTier(int level, int uses, float efficiency, float damage, int enchantability) { this.level = level; this.uses = uses; this.efficiency = efficiency; this.damage = damage; this.enchantability = enchantability; }
	public int func_200926_a() { return uses; }
	public float func_200928_b() { return efficiency; }
	public float func_200929_c() { return damage; }
	public int func_200925_d() { return level; }
	public int func_200927_e() { return enchantability; }
	/**
	 * Every tier gives one shared ingredient, where the game gives each tier its own repair
	 * material.
	 */
	public Ingredient func_200924_f() { return Ingredient.field_193370_a; }
}
