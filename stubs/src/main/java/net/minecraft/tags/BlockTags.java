// Stand-in for Minecraft (host, not rebuilt): net.minecraft.tags.BlockTags, only the members the mod calls.
package net.minecraft.tags;

import net.minecraft.block.Block;
import net.minecraft.util.ResourceLocation;

public class BlockTags {
	public static final ITag.INamedTag<Block> field_200030_g = make("planks");
	public static final ITag.INamedTag<Block> field_200031_h = make("logs");
	public static final ITag.INamedTag<Block> field_206952_E = make("leaves");
	public static final ITag.INamedTag<Block> field_226149_I_ = make("beds");

	private static ITag.INamedTag<Block> make(String name) { return new NamedTag<>(new ResourceLocation("minecraft", name)); }
}
