// Stand-in for Forge (host, not rebuilt): net.minecraftforge.common.loot.GlobalLootModifierSerializer, only the members the mod calls.
package net.minecraftforge.common.loot;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import net.minecraft.loot.conditions.ILootCondition;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistryEntry;

// Reads and writes one kind of global loot modifier from and to its JSON file.
public abstract class GlobalLootModifierSerializer<T extends IGlobalLootModifier> extends ForgeRegistryEntry<GlobalLootModifierSerializer<?>> {
	public abstract T read(ResourceLocation location, JsonObject object, ILootCondition[] ailootcondition);

	public abstract JsonObject write(T instance);

	// The conditions part of the JSON: one entry per condition, naming it.
	public JsonObject makeConditions(ILootCondition[] conditions) {
		JsonObject json = new JsonObject();
		JsonArray array = new JsonArray();
		if (conditions != null)
			for (ILootCondition condition : conditions)
				array.add(String.valueOf(condition));
		json.add("conditions", array);
		return json;
	}
}
