// Stand-in for Minecraft (host, not rebuilt): net.minecraft.tags.ITagCollection, only the members the mod calls.
package net.minecraft.tags;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.util.ResourceLocation;

public class ITagCollection<T> {
	private final Map<ResourceLocation, ITag<T>> tags = new HashMap<>();

	public ITag<T> func_199910_a(ResourceLocation id) { return tags.get(id); }
}
