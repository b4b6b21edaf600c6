// Stand-in for Minecraft (host, not rebuilt): net.minecraft.item.crafting.IRecipeType, only the members the mod calls.
package net.minecraft.item.crafting;

public interface IRecipeType<T extends IRecipe<?>> {
	IRecipeType<ICraftingRecipe> field_222149_a = new IRecipeType<ICraftingRecipe>() { @Override public String toString() { return "crafting"; } };
}
