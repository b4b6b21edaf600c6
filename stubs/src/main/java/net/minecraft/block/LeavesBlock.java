// Stand-in for Minecraft (host, not rebuilt): net.minecraft.block.LeavesBlock, only the members the mod calls.
package net.minecraft.block;

public class LeavesBlock extends Block {
	public LeavesBlock(Properties properties) { super(properties); }
}
