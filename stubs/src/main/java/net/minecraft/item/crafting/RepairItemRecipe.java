// Stand-in for Minecraft (host, not rebuilt): net.minecraft.item.crafting.RepairItemRecipe, only the members the mod calls.
package net.minecraft.item.crafting;

import net.minecraft.inventory.CraftingInventory;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;
import net.minecraft.world.World;

public class RepairItemRecipe extends SpecialRecipe {
	public RepairItemRecipe(ResourceLocation id) { super(id); }
	/**
	 * This stub never matches and crafts nothing, unlike Minecraft, where two damaged stacks of
	 * one item combine.
	 */
	@Override public boolean func_77569_a(CraftingInventory inventory, World world) { return false; }
	@Override public ItemStack func_77572_b(CraftingInventory inventory) { return ItemStack.field_190927_a; }
	@Override public boolean func_194133_a(int width, int height) { return width * height >= 2; }
	@Override public IRecipeSerializer<?> func_199559_b() { return null; }
}
