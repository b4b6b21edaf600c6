// Stand-in for Minecraft (host, not rebuilt): net.minecraft.tags.ITagCollectionSupplier, only the members the mod calls.
package net.minecraft.tags;

import net.minecraft.item.Item;

/** The loaded tags of each kind; the stand-in loads item tags only (it registers none of the game's blocks or fluids). */
public class ITagCollectionSupplier {
	private final ITagCollection<Item> items;

	public ITagCollectionSupplier(ITagCollection<Item> items) { this.items = items; }

	public ITagCollection<Item> func_241836_b() { return items; }

	/** Binds the named tags of ItemTags to these tags, as the game's tag registries do when tags are published. */
	public void func_242212_e() { ItemTags.bind(items); }
}
