/*
 * Lets a recipe build a transaction for the current grid and displayed output, or return null when
 * it has none.
 */
package net.mcreator.iceeramen.systems.weapons;

import javax.annotation.Nullable;

import net.minecraft.inventory.CraftingInventory;
import net.minecraft.item.ItemStack;

public interface ExactCountCraftingRecipe {
	@Nullable
	ExactCraftingTransaction createMatchingTransaction(CraftingInventory inventory, ItemStack displayedOutput);
}
