// Stand-in for Minecraft (host, not rebuilt): net.minecraft.item.BlockItem, only the members the mod calls.
package net.minecraft.item;

import net.minecraft.block.Block;

public class BlockItem extends Item {
	private final Block block;

	public BlockItem(Block block, Properties properties) { super(properties); this.block = block; Item.field_179220_a.put(block, this); }
	public Block func_179223_d() { return block; }
}
