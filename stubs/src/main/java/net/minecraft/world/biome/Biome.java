// Stand-in for Minecraft (host, not rebuilt): net.minecraft.world.biome.Biome, only the members the mod calls.
package net.minecraft.world.biome;

import net.minecraftforge.registries.ForgeRegistryEntry;

public class Biome extends ForgeRegistryEntry<Biome> {
	private final Category category;

	public Biome(Category category) { this.category = category; }

	public Category func_201856_r() { return category; }

	public enum Category { NONE, TAIGA, EXTREME_HILLS, JUNGLE, MESA, PLAINS, SAVANNA, ICY, THEEND, BEACH, FOREST, OCEAN, DESERT, RIVER, SWAMP, MUSHROOM, NETHER }
}
