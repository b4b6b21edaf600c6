// Stand-in for Minecraft (host, not rebuilt): net.minecraft.pathfinding.NodeProcessor, only the members the mod calls.
package net.minecraft.pathfinding;

import net.minecraft.world.IBlockReader;

public abstract class NodeProcessor {
	public abstract PathNodeType func_186330_a(IBlockReader world, int x, int y, int z);
}
