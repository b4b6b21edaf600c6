// Stand-in for Minecraft (host, not rebuilt): net.minecraft.item.crafting.IRecipeSerializer, only the members the mod calls.
package net.minecraft.item.crafting;

import net.minecraftforge.registries.IForgeRegistryEntry;

public interface IRecipeSerializer<T extends IRecipe<?>> extends IForgeRegistryEntry<IRecipeSerializer<?>> {
}
