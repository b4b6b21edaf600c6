// Stand-in for Minecraft (host, not rebuilt): net.minecraft.dispenser.DefaultDispenseItemBehavior, only the members the mod calls.
package net.minecraft.dispenser;

import net.minecraft.item.ItemStack;

public class DefaultDispenseItemBehavior implements IDispenseItemBehavior {
	@Override public final ItemStack dispense(IBlockSource source, ItemStack stack) { return func_82487_b(source, stack); }
	protected ItemStack func_82487_b(IBlockSource source, ItemStack stack) { stack.func_77979_a(1); return stack; }
}
