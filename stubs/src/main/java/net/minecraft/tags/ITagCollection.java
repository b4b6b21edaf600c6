// Stand-in for Minecraft (host, not rebuilt): net.minecraft.tags.ITagCollection, only the members the mod calls.
package net.minecraft.tags;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.util.ResourceLocation;

/** The tags of one kind by name, as the tag loader read them. */
public class ITagCollection<T> {
	private final Map<ResourceLocation, ITag<T>> tags;

	public ITagCollection() { this(new HashMap<>()); }
	public ITagCollection(Map<ResourceLocation, ITag<T>> tags) { this.tags = tags; }

	public ITag<T> func_199910_a(ResourceLocation id) { return tags.get(id); }
}
