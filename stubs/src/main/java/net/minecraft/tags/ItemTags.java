// Stand-in for Minecraft (host, not rebuilt): net.minecraft.tags.ItemTags, only the members the mod calls.
package net.minecraft.tags;

import net.minecraft.item.Item;
import net.minecraft.util.ResourceLocation;

public class ItemTags {
	public static final ITag.INamedTag<Item> field_199904_a = new NamedTag<>(new ResourceLocation("minecraft", "wool"));

	/** Binds the named tags above to the published tags. */
	static void bind(ITagCollection<Item> tags) { ((NamedTag<Item>) field_199904_a).bind(tags); }
}
