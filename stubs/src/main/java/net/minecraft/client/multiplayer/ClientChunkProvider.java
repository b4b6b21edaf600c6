// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.multiplayer.ClientChunkProvider, only the members the mod calls.
package net.minecraft.client.multiplayer;

import net.minecraft.client.world.ClientWorld;
import net.minecraft.world.chunk.Chunk;

/** The client world's chunks. */
public class ClientChunkProvider {
	private final ClientWorld world;

	public ClientChunkProvider(ClientWorld world) { this.world = world; }
	public Chunk func_217205_a(int x, int z, boolean load) { return world.func_212866_a_(x, z); }
}
