// Stand-in for Minecraft (host, not rebuilt): net.minecraft.item.crafting.SpecialRecipeSerializer, only the members the mod calls.
package net.minecraft.item.crafting;

import java.util.function.Function;
import com.google.gson.JsonObject;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistryEntry;

/** A special recipe's file names only its type: the recipe is made from its id. */
public class SpecialRecipeSerializer<T extends IRecipe<?>> extends ForgeRegistryEntry<IRecipeSerializer<?>> implements IRecipeSerializer<T> {
	private final Function<ResourceLocation, T> constructor;

	public SpecialRecipeSerializer(Function<ResourceLocation, T> constructor) { this.constructor = constructor; }
	@Override public T func_199425_a_(ResourceLocation id, JsonObject json) { return constructor.apply(id); }
}
