// Stand-in for Minecraft (host, not rebuilt): net.minecraft.world.chunk.AbstractChunkProvider, only the members the mod calls.
package net.minecraft.world.chunk;

public abstract class AbstractChunkProvider {
}
