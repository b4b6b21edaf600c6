// Stand-in for Minecraft (host, not rebuilt): net.minecraft.item.crafting.SpecialRecipeSerializer, only the members the mod calls.
package net.minecraft.item.crafting;

import java.util.function.Function;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistryEntry;

public class SpecialRecipeSerializer<T extends IRecipe<?>> extends ForgeRegistryEntry<IRecipeSerializer<?>> implements IRecipeSerializer<T> {
	private final Function<ResourceLocation, T> constructor;

	public SpecialRecipeSerializer(Function<ResourceLocation, T> constructor) { this.constructor = constructor; }
	public T create(ResourceLocation id) { return constructor.apply(id); }
}
