// Stand-in for Minecraft (host, not rebuilt): net.minecraft.block.HugeMushroomBlock, only the members the mod calls.
package net.minecraft.block;

public class HugeMushroomBlock extends Block {
	public HugeMushroomBlock(Properties properties) { super(properties); }
}
