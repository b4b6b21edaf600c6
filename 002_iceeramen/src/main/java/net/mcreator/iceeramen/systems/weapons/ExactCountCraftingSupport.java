/*
 * Static entry points for crafting code. One asks whether StarterKatanaCrafting or
 * LegendaryWeaponCrafting wants the grid's counts refreshed; the other passes transaction creation
 * to the recipe.
 */
package net.mcreator.iceeramen.systems.weapons;

import javax.annotation.Nullable;

import net.minecraft.inventory.CraftingInventory;
import net.minecraft.item.ItemStack;
import net.minecraft.item.crafting.ICraftingRecipe;

public final class ExactCountCraftingSupport {
	private ExactCountCraftingSupport() {
	}

	public static boolean requiresCountRefresh(CraftingInventory inventory) {
		return StarterKatanaCrafting.requiresCountRefresh(inventory)
				|| LegendaryWeaponCrafting.requiresCountRefresh(inventory);
	}

	@Nullable
	public static ExactCraftingTransaction createMatchingTransaction(
			ICraftingRecipe recipe,
			CraftingInventory inventory,
			ItemStack displayedOutput) {
		// A recipe that doesn't implement ExactCountCraftingRecipe gets null, the same as a grid
		// that doesn't match.
		if (!(recipe instanceof ExactCountCraftingRecipe)) {
			return null;
		}
		return ((ExactCountCraftingRecipe) recipe)
				.createMatchingTransaction(inventory, displayedOutput);
	}
}
