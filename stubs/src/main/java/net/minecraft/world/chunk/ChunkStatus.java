// Stand-in for Minecraft (host, not rebuilt): net.minecraft.world.chunk.ChunkStatus, only the members the mod calls.
package net.minecraft.world.chunk;

public class ChunkStatus {
	public static final ChunkStatus field_222617_m = new ChunkStatus("full");
	private final String name;

	private ChunkStatus(String name) { this.name = name; }

	@Override public String toString() { return name; }
}
