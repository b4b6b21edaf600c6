// Stand-in for Forge (host, not rebuilt): net.minecraftforge.items.IItemHandlerModifiable, only the members the mod calls.
package net.minecraftforge.items;

import net.minecraft.item.ItemStack;

public interface IItemHandlerModifiable extends IItemHandler {
	void setStackInSlot(int slot, ItemStack stack);
}
