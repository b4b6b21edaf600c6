// Stand-in for Minecraft (host, not rebuilt): net.minecraft.block.TrapDoorBlock, only the members the mod calls.
package net.minecraft.block;

public class TrapDoorBlock extends Block {
	public TrapDoorBlock(Properties properties) { super(properties); }
}
