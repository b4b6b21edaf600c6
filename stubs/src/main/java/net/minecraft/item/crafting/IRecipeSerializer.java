// Stand-in for Minecraft (host, not rebuilt): net.minecraft.item.crafting.IRecipeSerializer, only the members the mod calls.
package net.minecraft.item.crafting;

import com.google.gson.JsonObject;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.registries.IForgeRegistryEntry;

public interface IRecipeSerializer<T extends IRecipe<?>> extends IForgeRegistryEntry<IRecipeSerializer<?>> {
	/** The recipe that the recipe file of this id holds. */
	T func_199425_a_(ResourceLocation id, JsonObject json);
}
