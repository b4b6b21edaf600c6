// Stand-in for Minecraft (host, not rebuilt): net.minecraft.pathfinding.WalkNodeProcessor, only the members the mod calls.
package net.minecraft.pathfinding;

import net.minecraft.world.IBlockReader;

public class WalkNodeProcessor extends NodeProcessor {
	@Override public PathNodeType func_186330_a(IBlockReader world, int x, int y, int z) { return PathNodeType.OPEN; }
}
