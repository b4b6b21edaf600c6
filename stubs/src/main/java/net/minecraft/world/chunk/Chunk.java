// Stand-in for Minecraft (host, not rebuilt): net.minecraft.world.chunk.Chunk, only the members the mod calls.
package net.minecraft.world.chunk;

import java.util.Set;
import net.minecraft.block.BlockState;
import net.minecraft.entity.Entity;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.ClassInheritanceMultiMap;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.ChunkPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.world.World;

/** A 16x16 column view of its world; the world holds the blocks and entities. */
public class Chunk implements IChunk {
	private final World world;
	private final ChunkPos pos;

	public Chunk(World world, ChunkPos pos) { this.world = world; this.pos = pos; }

	@Override public ChunkPos func_76632_l() { return pos; }
	@Override public BlockState func_180495_p(BlockPos at) { return world.func_180495_p(at); }
	@Override public Set<BlockPos> func_203066_o() { return world.tileEntitiesInChunk(pos); }
	/** The 16 vertical sections, each listing the world's entities standing in it. */
	@SuppressWarnings("unchecked")
	public ClassInheritanceMultiMap<Entity>[] func_177429_s() {
		ClassInheritanceMultiMap<Entity>[] sections = new ClassInheritanceMultiMap[16];
		for (int i = 0; i < sections.length; i++) sections[i] = new ClassInheritanceMultiMap<>(Entity.class);
		for (Entity e : world.entitiesInChunk(pos)) sections[Math.max(0, Math.min(15, MathHelper.func_76128_c(e.func_226278_cu_()) >> 4))].add(e);
		return sections;
	}
	public void func_177426_a(BlockPos at, TileEntity te) { world.func_175690_a(at, te); }
}
