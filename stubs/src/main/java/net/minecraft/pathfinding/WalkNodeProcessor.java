// Stand-in for Minecraft (host, not rebuilt): net.minecraft.pathfinding.WalkNodeProcessor, only the members the mod calls.
package net.minecraft.pathfinding;

import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IBlockReader;

public class WalkNodeProcessor extends NodeProcessor {
	// The host's floor node type, of the blocks set alone: a cell with a collision shape is blocked, an open cell over
	// a blocked one walkable, else open.
	@Override public PathNodeType func_186330_a(IBlockReader world, int x, int y, int z) {
		if (blocked(world, x, y, z)) return PathNodeType.BLOCKED;
		return y >= 1 && blocked(world, x, y - 1, z) ? PathNodeType.WALKABLE : PathNodeType.OPEN;
	}

	private static boolean blocked(IBlockReader world, int x, int y, int z) {
		BlockPos pos = new BlockPos(x, y, z);
		return !world.func_180495_p(pos).func_196952_d(world, pos).func_197766_b();
	}
}
