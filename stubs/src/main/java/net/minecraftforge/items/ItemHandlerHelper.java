// Stand-in for Forge (host, not rebuilt): net.minecraftforge.items.ItemHandlerHelper, only the members the mod calls.
package net.minecraftforge.items;

import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.item.ItemStack;
import net.minecraftforge.items.wrapper.PlayerMainInvWrapper;

public class ItemHandlerHelper {
	public static ItemStack insertItem(IItemHandler dest, ItemStack stack, boolean simulate) {
		if (dest == null || stack.func_190926_b())
			return stack;
		for (int i = 0; i < dest.getSlots(); i++) {
			stack = dest.insertItem(i, stack, simulate);
			if (stack.func_190926_b())
				return ItemStack.field_190927_a;
		}
		return stack;
	}

	public static boolean canItemStacksStack(ItemStack a, ItemStack b) {
		if (a.func_190926_b() || b.func_190926_b() || a.func_77973_b() != b.func_77973_b())
			return false;
		if (a.func_77942_o() != b.func_77942_o())
			return false;
		return ItemStack.func_77970_a(a, b);
	}

	public static ItemStack copyStackWithSize(ItemStack itemStack, int size) {
		if (size == 0)
			return ItemStack.field_190927_a;
		ItemStack copy = itemStack.func_77946_l();
		copy.func_190920_e(size);
		return copy;
	}

	// Fills stacks of the same item first, then empty slots; answers what did not fit.
	public static ItemStack insertItemStacked(IItemHandler inventory, ItemStack stack, boolean simulate) {
		if (inventory == null || stack.func_190926_b())
			return stack;
		if (!stack.func_77985_e())
			return insertItem(inventory, stack, simulate);
		int sizeInventory = inventory.getSlots();
		for (int i = 0; i < sizeInventory; i++) {
			ItemStack slot = inventory.getStackInSlot(i);
			if (canItemStacksStack(slot, stack)) {
				stack = inventory.insertItem(i, stack, simulate);
				if (stack.func_190926_b())
					break;
			}
		}
		if (!stack.func_190926_b()) {
			for (int i = 0; i < sizeInventory; i++) {
				if (inventory.getStackInSlot(i).func_190926_b()) {
					stack = inventory.insertItem(i, stack, simulate);
					if (stack.func_190926_b())
						break;
				}
			}
		}
		return stack;
	}

	// Puts the stack into the player's main inventory; what does not fit is dropped at the player.
	public static void giveItemToPlayer(PlayerEntity player, ItemStack stack) {
		if (stack.func_190926_b())
			return;
		ItemStack remainder = insertItemStacked(new PlayerMainInvWrapper(player.field_71071_by), stack, false);
		if (!remainder.func_190926_b())
			player.func_71019_a(remainder, false);
	}
}
