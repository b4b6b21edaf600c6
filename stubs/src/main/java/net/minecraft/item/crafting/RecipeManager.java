// Stand-in for Minecraft (host, not rebuilt): net.minecraft.item.crafting.RecipeManager, only the members the mod calls:
// a data pack reload listener that reads data/<namespace>/recipes/<path>.json as the recipe <namespace>:<path>, made by
// the registered recipe serializer its "type" names; a file whose type has no serializer is left out, as the game
// logs and skips it.
package net.minecraft.item.crafting;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import net.minecraft.client.resources.JsonReloadListener;
import net.minecraft.inventory.IInventory;
import net.minecraft.profiler.IProfiler;
import net.minecraft.resources.IResourceManager;
import net.minecraft.util.ResourceLocation;
import net.minecraft.world.World;
import net.minecraftforge.registries.ForgeRegistries;

public class RecipeManager extends JsonReloadListener {
	private List<IRecipe<?>> recipes = new ArrayList<>();

	public RecipeManager() { super(new Gson(), "recipes"); }

	@Override
	protected void apply(Map<ResourceLocation, JsonElement> files, IResourceManager manager, IProfiler profiler) {
		List<IRecipe<?>> loaded = new ArrayList<>();
		files.forEach((id, json) -> {
			IRecipeSerializer<?> serializer = ForgeRegistries.RECIPE_SERIALIZERS.getValue(new ResourceLocation(json.getAsJsonObject().get("type").getAsString()));
			if (serializer != null) loaded.add(serializer.func_199425_a_(id, json.getAsJsonObject()));
		});
		recipes = loaded;
	}

	/** The first recipe of the type that matches the inventory. */
	@SuppressWarnings("unchecked")
	public <C extends IInventory, T extends IRecipe<C>> Optional<T> func_215371_a(IRecipeType<T> type, C inventory, World world) {
		for (IRecipe<?> r : recipes) if (r.func_222127_g() == type && ((T) r).func_77569_a(inventory, world)) return Optional.of((T) r);
		return Optional.empty();
	}
}
