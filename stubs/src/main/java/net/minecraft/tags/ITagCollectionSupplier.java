// Stand-in for Minecraft (host, not rebuilt): net.minecraft.tags.ITagCollectionSupplier, only the members the mod calls.
package net.minecraft.tags;

import net.minecraft.block.Block;
import net.minecraft.fluid.Fluid;
import net.minecraft.item.Item;

public class ITagCollectionSupplier {
	private final ITagCollection<Block> blocks = new ITagCollection<>();
	private final ITagCollection<Item> items = new ITagCollection<>();
	private final ITagCollection<Fluid> fluids = new ITagCollection<>();

	public ITagCollection<Item> func_241836_b() { return items; }
}
