// Stand-in for Minecraft (host, not rebuilt): net.minecraft.world.gen.ChunkGenerator, only the members the mod calls.
package net.minecraft.world.gen;

import net.minecraft.world.biome.provider.BiomeProvider;

/** Generates nothing; holds the biome provider. */
public class ChunkGenerator {
	private final BiomeProvider biomes;

	public ChunkGenerator(BiomeProvider biomes) { this.biomes = biomes; }

	public BiomeProvider func_202090_b() { return biomes; }
}
