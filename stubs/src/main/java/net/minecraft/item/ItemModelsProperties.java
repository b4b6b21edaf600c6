// Stand-in for Minecraft (host, not rebuilt): net.minecraft.item.ItemModelsProperties, only the members the mod calls.
package net.minecraft.item;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.util.ResourceLocation;

public class ItemModelsProperties {
	private static final Map<Item, Map<ResourceLocation, IItemPropertyGetter>> PROPERTIES = new HashMap<>();

	public static void func_239418_a_(Item item, ResourceLocation id, IItemPropertyGetter getter) { PROPERTIES.computeIfAbsent(item, k -> new HashMap<>()).put(id, getter); }
}
