// Stand-in for Minecraft (host, not rebuilt): net.minecraft.item.crafting.RecipeManager, only the members the mod calls.
package net.minecraft.item.crafting;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.inventory.IInventory;
import net.minecraft.world.World;

public class RecipeManager {
	private final List<IRecipe<?>> recipes = new ArrayList<>();

	@SuppressWarnings("unchecked")
	public <C extends IInventory, T extends IRecipe<C>> Optional<T> func_215371_a(IRecipeType<T> type, C inventory, World world) {
		for (IRecipe<?> r : recipes) if (r.func_222127_g() == type && ((T) r).func_77569_a(inventory, world)) return Optional.of((T) r);
		return Optional.empty();
	}
}
