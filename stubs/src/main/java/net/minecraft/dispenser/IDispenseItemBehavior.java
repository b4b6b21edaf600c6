// Stand-in for Minecraft (host, not rebuilt): net.minecraft.dispenser.IDispenseItemBehavior, only the members the mod calls.
package net.minecraft.dispenser;

import net.minecraft.item.ItemStack;

public interface IDispenseItemBehavior {
	ItemStack dispense(IBlockSource source, ItemStack stack);
}
