// Stand-in for Minecraft (host, not rebuilt): net.minecraft.enchantment.Enchantments, only the members the mod calls.
package net.minecraft.enchantment;

public class Enchantments {
	public static final Enchantment field_185307_s = new Enchantment(Enchantment.Rarity.UNCOMMON, 3) {};
	public static final Enchantment field_151370_z = new Enchantment(Enchantment.Rarity.RARE, 3) {};
	public static final Enchantment field_151369_A = new Enchantment(Enchantment.Rarity.RARE, 3) {};
}
