// Stand-in for Minecraft (host, not rebuilt): net.minecraft.item.crafting.Ingredient, only the members the mod calls.
package net.minecraft.item.crafting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.IItemProvider;

public class Ingredient implements Predicate<ItemStack> {
	public static final Ingredient field_193370_a = new Ingredient(new ArrayList<>());

	private final List<Item> items;

	protected Ingredient(List<Item> items) { this.items = items; }
	public static Ingredient func_199804_a(IItemProvider... providers) {
		List<Item> items = new ArrayList<>();
		for (IItemProvider p : providers) items.add(p.func_199767_j());
		return new Ingredient(items);
	}
	@Override public boolean test(ItemStack stack) { return stack != null && (items.isEmpty() ? stack.func_190926_b() : items.contains(stack.func_77973_b())); }
}
