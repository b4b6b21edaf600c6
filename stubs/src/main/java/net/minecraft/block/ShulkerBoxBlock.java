// Stand-in for Minecraft (host, not rebuilt): net.minecraft.block.ShulkerBoxBlock, only the members the mod calls.
package net.minecraft.block;

public class ShulkerBoxBlock extends Block {
	public ShulkerBoxBlock(Properties properties) { super(properties); }
}
