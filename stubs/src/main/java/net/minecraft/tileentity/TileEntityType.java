// Stand-in for Minecraft (host, not rebuilt): net.minecraft.tileentity.TileEntityType, only the members the mod calls.
package net.minecraft.tileentity;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;
import net.minecraft.block.Block;
import net.minecraftforge.registries.ForgeRegistryEntry;

public class TileEntityType<T extends TileEntity> extends ForgeRegistryEntry<TileEntityType<?>> {
	private final Supplier<? extends T> factory;
	private final Set<Block> validBlocks;

	/**
	 * dataFixerType is dropped here; the game keeps it in a field.
	 */
	public TileEntityType(Supplier<? extends T> factory, Set<Block> validBlocks, Object dataFixerType) { this.factory = factory; this.validBlocks = validBlocks; }

	public static final class Builder<T extends TileEntity> {
		private final Supplier<? extends T> factory;
		private final Set<Block> blocks;

		private Builder(Supplier<? extends T> factory, Set<Block> blocks) { this.factory = factory; this.blocks = blocks; }
		public static <T extends TileEntity> Builder<T> func_223042_a(Supplier<? extends T> factory, Block... blocks) { return new Builder<>(factory, new HashSet<>(Arrays.asList(blocks))); }
		/** The data fixer type is ignored (the mod passes null). */
		public TileEntityType<T> func_206865_a(Object dataFixerType) { return new TileEntityType<>(factory, blocks, dataFixerType); }
	}
}
