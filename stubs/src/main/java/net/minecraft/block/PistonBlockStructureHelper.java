// Stand-in for Minecraft (host, not rebuilt): net.minecraft.block.PistonBlockStructureHelper, only the members the mod calls.
// The stand-in world has no piston mechanics: nothing blocks a move and no block is pushed or destroyed.
package net.minecraft.block;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.Direction;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

public class PistonBlockStructureHelper {
	private final List<BlockPos> toMove = new ArrayList<>();
	private final List<BlockPos> toDestroy = new ArrayList<>();

	public PistonBlockStructureHelper(World world, BlockPos pistonPos, Direction pistonFacing, boolean extending) {
	}

	public boolean func_177253_a() {
		return true;
	}

	public List<BlockPos> func_177254_c() {
		return toMove;
	}

	public List<BlockPos> func_177252_d() {
		return toDestroy;
	}
}
