// Stand-in for Minecraft (host, not rebuilt): net.minecraft.world.chunk.IChunk, only the members the mod calls.
package net.minecraft.world.chunk;

import java.util.Set;
import net.minecraft.block.BlockState;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.ChunkPos;

public interface IChunk {
	ChunkPos func_76632_l();
	BlockState func_180495_p(BlockPos pos);
	/** Positions of the tile entities in the chunk. */
	Set<BlockPos> func_203066_o();
}
