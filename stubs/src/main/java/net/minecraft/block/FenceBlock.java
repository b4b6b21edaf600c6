// Stand-in for Minecraft (host, not rebuilt): net.minecraft.block.FenceBlock, only the members the mod calls.
package net.minecraft.block;

public class FenceBlock extends Block {
	public FenceBlock(Properties properties) { super(properties); }
}
