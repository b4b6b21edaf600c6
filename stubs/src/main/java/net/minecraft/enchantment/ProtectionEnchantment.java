// Stand-in for Minecraft (host, not rebuilt): net.minecraft.enchantment.ProtectionEnchantment, only the members the mod calls.
package net.minecraft.enchantment;

import net.minecraft.entity.LivingEntity;

public class ProtectionEnchantment extends Enchantment {
	public ProtectionEnchantment(Rarity rarity) { super(rarity, 4); }
	/** No armor enchantments are counted by the stand-in, so the values pass through. */
	public static int func_92093_a(LivingEntity entity, int fireTicks) { return fireTicks; }
	public static double func_92092_a(LivingEntity entity, double knockback) { return knockback; }
}
