// Stand-in for Minecraft (host, not rebuilt): net.minecraft.item.CrossbowItem, only the members the mod calls.
package net.minecraft.item;

import java.util.function.Predicate;
import net.minecraft.nbt.CompoundNBT;

public class CrossbowItem extends ShootableItem {
	public CrossbowItem(Properties properties) { super(properties); }
	public static boolean func_220012_d(ItemStack stack) { CompoundNBT tag = stack.func_77978_p(); return tag != null && tag.func_74767_n("Charged"); }
	@Override public Predicate<ItemStack> func_220004_b() { return s -> false; }
	@Override public int func_230305_d_() { return 8; }
	@Override public UseAction func_77661_b(ItemStack stack) { return UseAction.CROSSBOW; }
}
