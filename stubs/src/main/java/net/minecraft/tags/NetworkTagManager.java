// Stand-in for Minecraft (host, not rebuilt): net.minecraft.tags.NetworkTagManager, the data packs' tag loader: reads
// each data/<namespace>/tags/items/<path>.json of the packs as the item tag <namespace>:<path>, whose "values" name
// registered items (one file a tag, the last pack's).
package net.minecraft.tags;

import java.util.HashMap;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import net.minecraft.client.resources.JsonReloadListener;
import net.minecraft.item.Item;
import net.minecraft.profiler.IProfiler;
import net.minecraft.resources.IResourceManager;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public class NetworkTagManager extends JsonReloadListener {
	private ITagCollectionSupplier tags = new ITagCollectionSupplier(new ITagCollection<>());

	public NetworkTagManager() { super(new Gson(), "tags/items"); }

	public ITagCollectionSupplier func_232923_a_() { return tags; }

	@Override
	protected void apply(Map<ResourceLocation, JsonElement> files, IResourceManager manager, IProfiler profiler) {
		Map<ResourceLocation, ITag<Item>> items = new HashMap<>();
		files.forEach((id, json) -> {
			NamedTag<Item> tag = new NamedTag<>(id);
			for (JsonElement value : json.getAsJsonObject().getAsJsonArray("values")) {
				Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(value.getAsString()));
				if (item != null) tag.func_230236_b_().add(item);
			}
			items.put(id, tag);
		});
		tags = new ITagCollectionSupplier(new ITagCollection<>(items));
	}
}
