// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.renderer.WorldRenderer, only the members the mod calls.
package net.minecraft.client.renderer;

import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IBlockReader;

/** Draws the world (drawing does nothing). */
public class WorldRenderer implements AutoCloseable {
	/** Packed light at a position: full light in the stand-in. */
	public static int func_228421_a_(IBlockReader world, BlockPos pos) { return LightTexture.func_228451_a_(15, 15); }
	@Override public void close() {}
}
