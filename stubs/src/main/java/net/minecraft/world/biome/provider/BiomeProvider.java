// Stand-in for Minecraft (host, not rebuilt): net.minecraft.world.biome.provider.BiomeProvider, only the members the mod calls.
package net.minecraft.world.biome.provider;

import java.util.Random;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.biome.Biome;

/** Every position has the one biome. */
public class BiomeProvider {
	private final Biome biome;

	public BiomeProvider(Biome biome) { this.biome = biome; }

	public Biome func_225526_b_(int x, int y, int z) { return biome; }
	/** The origin when the biome is accepted, else null. */
	@Nullable public BlockPos func_230321_a_(int x, int y, int z, int radius, int increment, Predicate<Biome> accept, Random random, boolean findClosest) {
		return accept.test(biome) ? new BlockPos(x, y, z) : null;
	}
}
