// Stand-in for Minecraft (host, not rebuilt): net.minecraft.block.WallBlock, only the members the mod calls.
package net.minecraft.block;

public class WallBlock extends Block {
	public WallBlock(Properties properties) { super(properties); }
}
