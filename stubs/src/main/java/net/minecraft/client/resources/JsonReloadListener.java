// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.resources.JsonReloadListener, only the members the mod calls.
package net.minecraft.client.resources;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import net.minecraft.profiler.IProfiler;
import net.minecraft.resources.IResource;
import net.minecraft.resources.IResourceManager;
import net.minecraft.util.ResourceLocation;

/** Reads every .json under a folder into a map from id (namespace:path without folder and extension) to its parsed JSON. */
public abstract class JsonReloadListener extends ReloadListener<Map<ResourceLocation, JsonElement>> {
	private final Gson gson;
	private final String folder;

	public JsonReloadListener(Gson gson, String folder) { this.gson = gson; this.folder = folder; }

	@Override
	protected Map<ResourceLocation, JsonElement> func_212854_a_(IResourceManager manager, IProfiler profiler) {
		Map<ResourceLocation, JsonElement> out = new HashMap<>();
		int skip = folder.length() + 1;
		for (ResourceLocation file : manager.func_199003_a(folder, name -> name.endsWith(".json"))) {
			String path = file.func_110623_a();
			ResourceLocation id = new ResourceLocation(file.func_110624_b(), path.substring(skip, path.length() - ".json".length()));
			try {
				IResource resource = manager.func_199002_a(file);
				try (InputStream in = resource.func_199027_b(); Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
					JsonElement json = gson.fromJson(reader, JsonElement.class);
					if (json != null) out.put(id, json);
				}
			} catch (IOException | RuntimeException e) {
				// a file that cannot be read or parsed is left out, as the game does
			}
		}
		return out;
	}
}
