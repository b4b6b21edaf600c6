// Stand-in for Minecraft (host, not rebuilt): net.minecraft.enchantment.Enchantment, only the members the mod calls.
package net.minecraft.enchantment;

import net.minecraft.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistryEntry;

public abstract class Enchantment extends ForgeRegistryEntry<Enchantment> {
	public enum Rarity {
		COMMON(10), UNCOMMON(5), RARE(2), VERY_RARE(1);
		private final int weight;
		Rarity(int weight) { this.weight = weight; }
	}

	private final Rarity rarity;
	private final int maxLevel;

	protected Enchantment(Rarity rarity, int maxLevel) { this.rarity = rarity; this.maxLevel = maxLevel; }
	public Rarity func_77324_c() { return rarity; }
	public int func_77325_b() { return maxLevel; }
	public boolean func_191560_c(Enchantment other) { return this != other; }
	/**
	 * Any non-empty stack counts here, while Minecraft checks the stack's item against the
	 * enchantment's item type.
	 */
	public boolean func_92089_a(ItemStack stack) { return !stack.func_190926_b(); }
}
