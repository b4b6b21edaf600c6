// Stand-in for Minecraft (host, not rebuilt): net.minecraft.item.crafting.ICraftingRecipe, only the members the mod calls.
package net.minecraft.item.crafting;

import net.minecraft.inventory.CraftingInventory;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.ItemStack;
import net.minecraft.util.NonNullList;
import net.minecraft.world.World;

/**
 * The host's crafting recipes take a CraftingInventory; javac gives each a bridge over the plain inventory. The mod
 * has recipes of both forms (func_77569_a(CraftingInventory, World), or the bridge func_77569_a(IInventory, World)):
 * the plain forms here stand for the bridges and hand on to the CraftingInventory forms.
 */
public interface ICraftingRecipe extends IRecipe<IInventory> {
	@Override default IRecipeType<?> func_222127_g() { return IRecipeType.field_222149_a; }
	@Override default boolean func_77569_a(IInventory inventory, World world) { return func_77569_a((CraftingInventory) inventory, world); }
	@Override default ItemStack func_77572_b(IInventory inventory) { return func_77572_b((CraftingInventory) inventory); }
	@Override default NonNullList<ItemStack> func_179532_b(IInventory inventory) { return func_179532_b((CraftingInventory) inventory); }
	default boolean func_77569_a(CraftingInventory inventory, World world) { return false; }
	default ItemStack func_77572_b(CraftingInventory inventory) { return ItemStack.field_190927_a; }
	default NonNullList<ItemStack> func_179532_b(CraftingInventory inventory) { return IRecipe.super.func_179532_b(inventory); }
}
