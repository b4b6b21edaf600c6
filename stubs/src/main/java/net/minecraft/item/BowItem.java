// Stand-in for Minecraft (host, not rebuilt): net.minecraft.item.BowItem, only the members the mod calls.
package net.minecraft.item;

import java.util.function.Predicate;

public class BowItem extends ShootableItem {
	public BowItem(Properties properties) { super(properties); }
	@Override public Predicate<ItemStack> func_220004_b() { return s -> false; }
	@Override public int func_230305_d_() { return 15; }
	@Override public UseAction func_77661_b(ItemStack stack) { return UseAction.BOW; }
	@Override public int func_77626_a(ItemStack stack) { return 72000; }
}
