// Stand-in for Minecraft (host, not rebuilt): net.minecraft.enchantment.EnchantmentHelper, only the members the mod calls.
package net.minecraft.enchantment;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.entity.LivingEntity;
import net.minecraft.item.ItemStack;

public class EnchantmentHelper {
	public static int func_77506_a(Enchantment enchantment, ItemStack stack) { Integer l = stack.enchantmentsView().get(enchantment); return l == null ? 0 : l; }
	public static Map<Enchantment, Integer> func_82781_a(ItemStack stack) { return new LinkedHashMap<>(stack.enchantmentsView()); }
	public static void func_82782_a(Map<Enchantment, Integer> enchantments, ItemStack stack) { stack.enchantmentsView().clear(); stack.enchantmentsView().putAll(enchantments); }
	public static int func_191529_b(ItemStack rod) { return func_77506_a(Enchantments.field_151370_z, rod); }
	public static int func_191528_c(ItemStack rod) { return func_77506_a(Enchantments.field_151369_A, rod); }
	/**
	 * Always 0 in this stub whatever the entity wears, while Minecraft derives this value from the
	 * entity's enchantments.
	 */
	public static float func_191527_a(LivingEntity entity) { return 0.0F; }
}
