// Stand-in for Minecraft (host, not rebuilt): net.minecraft.block.BlockRenderType, only the members the mod calls.
package net.minecraft.block;

public enum BlockRenderType {
	INVISIBLE, ENTITYBLOCK_ANIMATED, MODEL
}
