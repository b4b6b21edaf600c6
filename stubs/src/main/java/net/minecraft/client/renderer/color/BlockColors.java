// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.renderer.color.BlockColors, only the members the mod calls.
package net.minecraft.client.renderer.color;

import net.minecraft.block.BlockState;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IBlockReader;

/** Block tint colours: white (no tint) for every block in the stand-in. */
public class BlockColors {
	public int func_228054_a_(BlockState state, IBlockReader world, BlockPos pos, int tintIndex) { return -1; }
}
