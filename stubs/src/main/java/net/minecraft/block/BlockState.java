// Stand-in for Minecraft (host, not rebuilt): net.minecraft.block.BlockState (with Forge's additions), only the members the mod calls.
package net.minecraft.block;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.block.material.Material;
import net.minecraft.fluid.FluidState;
import net.minecraft.state.Property;
import net.minecraft.tags.ITag;
import net.minecraft.util.Direction;
import net.minecraft.util.Mirror;
import net.minecraft.util.Rotation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.shapes.ISelectionContext;
import net.minecraft.util.math.shapes.VoxelShape;
import net.minecraft.world.IBlockReader;

/**
 * Unlike the host, the fluid state is always empty and slipperiness is always 0.6. The full-cube
 * and solid-side tests follow only the material's solidity instead of the shape. The map colour
 * comes from the material, ignoring a colour set in the block's Properties.
 */
public class BlockState {
	private final Block block;
	private final Map<Property<?>, Comparable<?>> values;

	private static final Map<Block, Map<Map<Property<?>, Comparable<?>>, BlockState>> CANONICAL = new java.util.IdentityHashMap<>();

	public BlockState(Block block, Map<Property<?>, Comparable<?>> values) { this.block = block; this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values)); }

	/** One state object per block and values, so states compare by identity as the host's do. */
	static synchronized BlockState canonical(Block block, Map<Property<?>, Comparable<?>> values) {
		return CANONICAL.computeIfAbsent(block, b -> new java.util.HashMap<>()).computeIfAbsent(new LinkedHashMap<>(values), v -> new BlockState(block, v));
	}

	public Block func_177230_c() { return block; }
	public boolean func_235901_b_(Property<?> property) { return values.containsKey(property); }
	@SuppressWarnings("unchecked")
	public <T extends Comparable<T>> T func_177229_b(Property<T> property) {
		Comparable<?> v = values.get(property);
		if (v == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
		return (T) v;
	}
	public <T extends Comparable<T>, V extends T> BlockState func_206870_a(Property<T> property, V value) {
		if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + block);
		Map<Property<?>, Comparable<?>> copy = new LinkedHashMap<>(values);
		copy.put(property, value);
		return canonical(block, copy);
	}
	public BlockState func_185907_a(Mirror mirror) { return block.func_185471_a(this, mirror); }
	public BlockState func_185907_a(Rotation rotation) { return block.func_185499_a(this, rotation); }

	public Material func_185904_a() { return block.field_149764_J; }
	public boolean func_196958_f() { return block.isAirBlock(); }
	public boolean isAir(IBlockReader world, BlockPos pos) { return func_196958_f(); }
	public boolean func_235714_a_(ITag<Block> tag) { return tag.func_230235_a_(block); }
	public FluidState func_204520_s() { return FluidState.EMPTY; }
	public float func_185887_b(IBlockReader world, BlockPos pos) { return block.hardness(); }
	public boolean func_200132_m() { return block.field_149764_J.func_76220_a(); }
	public boolean func_200015_d(IBlockReader world, BlockPos pos) { return func_200132_m(); }
	public boolean func_224755_d(IBlockReader world, BlockPos pos, Direction side) { return func_200132_m(); }
	public boolean hasTileEntity() { return block.hasTileEntity(this); }
	public VoxelShape func_196952_d(IBlockReader world, BlockPos pos) { return block.func_220071_b(this, world, pos, ISelectionContext.func_216377_a()); }
	public VoxelShape func_215685_b(IBlockReader world, BlockPos pos, ISelectionContext context) { return block.func_220071_b(this, world, pos, context); }

	@Override public boolean equals(Object o) { return o instanceof BlockState && ((BlockState) o).block == block && ((BlockState) o).values.equals(values); }
	@Override public int hashCode() { return System.identityHashCode(block) * 31 + values.hashCode(); }
	@Override public String toString() { return block + (values.isEmpty() ? "" : values.toString()); }
	public net.minecraft.block.material.MaterialColor func_185909_g(IBlockReader world, BlockPos pos) { return block.field_149764_J.func_151565_r(); }
	public boolean isBurning(IBlockReader world, BlockPos pos) { return false; }
	public float getSlipperiness(IBlockReader world, BlockPos pos, net.minecraft.entity.Entity entity) { return 0.6F; }
}
