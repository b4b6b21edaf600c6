// Stand-in for Forge (host, not rebuilt): net.minecraftforge.event.world.ChunkEvent, only the members the mod calls.
package net.minecraftforge.event.world;

import net.minecraft.world.IWorld;
import net.minecraft.world.chunk.IChunk;

public class ChunkEvent extends WorldEvent {
	private final IChunk chunk;

	public ChunkEvent(IChunk chunk, IWorld world) {
		super(world);
		this.chunk = chunk;
	}

	public IChunk getChunk() {
		return chunk;
	}

	public static class Unload extends ChunkEvent {
		public Unload(IChunk chunk, IWorld world) {
			super(chunk, world);
		}
	}
}
