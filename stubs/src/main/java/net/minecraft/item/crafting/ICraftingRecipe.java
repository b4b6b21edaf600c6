// Stand-in for Minecraft (host, not rebuilt): net.minecraft.item.crafting.ICraftingRecipe, only the members the mod calls.
package net.minecraft.item.crafting;

import net.minecraft.inventory.IInventory;

/** Its methods take the plain inventory: the mod's crafting recipes implement func_77569_a(IInventory, World) and the like. */
public interface ICraftingRecipe extends IRecipe<IInventory> {
	@Override default IRecipeType<?> func_222127_g() { return IRecipeType.field_222149_a; }
}
