// Stand-in for Forge (host, not rebuilt): net.minecraftforge.items.IItemHandler, only the members the mod calls.
package net.minecraftforge.items;

import net.minecraft.item.ItemStack;

// A row of item slots: insert answers what did not fit, extract what was taken.
public interface IItemHandler {
	int getSlots();

	ItemStack getStackInSlot(int slot);

	ItemStack insertItem(int slot, ItemStack stack, boolean simulate);

	ItemStack extractItem(int slot, int amount, boolean simulate);

	int getSlotLimit(int slot);

	boolean isItemValid(int slot, ItemStack stack);
}
