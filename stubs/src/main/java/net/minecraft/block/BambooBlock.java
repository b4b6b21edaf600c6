// Stand-in for Minecraft (host, not rebuilt): net.minecraft.block.BambooBlock, only the members the mod calls.
package net.minecraft.block;

public class BambooBlock extends Block {
	public BambooBlock(Properties properties) { super(properties); }
}
