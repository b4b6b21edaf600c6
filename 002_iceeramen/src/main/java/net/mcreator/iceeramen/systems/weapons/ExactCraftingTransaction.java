/*
 * Applies a prepared crafting change to a grid and returns a boolean result.
 */
package net.mcreator.iceeramen.systems.weapons;

import net.minecraft.inventory.CraftingInventory;

public interface ExactCraftingTransaction {
	boolean apply(CraftingInventory inventory);
}
