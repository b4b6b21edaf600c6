// Stand-in for Minecraft (host, not rebuilt): net.minecraft.block.AbstractBlock (with Forge's additions), only the members the mod calls.
package net.minecraft.block;

import java.util.function.Function;
import java.util.function.ToIntFunction;
import net.minecraft.block.material.Material;
import net.minecraft.block.material.MaterialColor;
import net.minecraft.block.material.PushReaction;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.Mirror;
import net.minecraft.util.Rotation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.shapes.ISelectionContext;
import net.minecraft.util.math.shapes.VoxelShape;
import net.minecraft.util.math.shapes.VoxelShapes;
import net.minecraft.world.IBlockReader;
import net.minecraft.world.World;
import net.minecraftforge.registries.ForgeRegistryEntry;

/**
 * Holds a block's material, collision flag, properties, hardness and resistance. Unlike the host,
 * the push reaction is always NORMAL instead of coming from the material, and replacing a block
 * does nothing, where the host removes the block's tile entity. The four predicate setters of
 * Properties also return it without keeping the predicate, where the host stores each one.
 */
public abstract class AbstractBlock extends ForgeRegistryEntry<Block> {
	protected final Material field_149764_J;
	protected final boolean field_149785_s;
	protected final Properties field_235684_aB_;
	private final float hardness, resistance;

	public AbstractBlock(Properties properties) {
		this.field_235684_aB_ = properties;
		this.field_149764_J = properties.material;
		this.field_149785_s = properties.collides;
		this.hardness = properties.hardness;
		this.resistance = properties.resistance;
	}

	float hardness() { return hardness; }
	boolean isAirBlock() { return field_149764_J == Material.field_151579_a; }

	public BlockRenderType func_149645_b(BlockState state) { return BlockRenderType.MODEL; }
	public PushReaction func_149656_h(BlockState state) { return PushReaction.NORMAL; }
	public VoxelShape func_220053_a(BlockState state, IBlockReader world, BlockPos pos, ISelectionContext context) { return VoxelShapes.func_197868_b(); }
	public VoxelShape func_220071_b(BlockState state, IBlockReader world, BlockPos pos, ISelectionContext context) { return field_149785_s ? func_220053_a(state, world, pos, context) : VoxelShapes.func_197880_a(); }
	public void func_196243_a(BlockState state, World world, BlockPos pos, BlockState newState, boolean isMoving) {}
	public BlockState func_185499_a(BlockState state, Rotation rotation) { return state; }
	public BlockState func_185471_a(BlockState state, Mirror mirror) { return state; }
	public boolean hasTileEntity(BlockState state) { return false; }
	public TileEntity createTileEntity(BlockState state, IBlockReader world) { return null; }
	public boolean canEntityDestroy(BlockState state, IBlockReader world, BlockPos pos, Entity entity) { return true; }

	public static class Properties {
		private Material material;
		private MaterialColor color;
		private boolean collides = true;
		private float hardness, resistance;
		private boolean notSolid, ticksRandomly, noDrops;
		private ToIntFunction<BlockState> lightLevel = s -> 0;

		private Properties(Material material, MaterialColor color) { this.material = material; this.color = color; }
		public static Properties func_200945_a(Material material) { return new Properties(material, material.func_151565_r()); }
		public static Properties func_200949_a(Material material, MaterialColor color) { return new Properties(material, color); }
		public Properties func_200942_a() { this.collides = false; this.notSolid = true; return this; }
		public Properties func_226896_b_() { this.notSolid = true; return this; }
		public Properties func_200948_a(float hardness, float resistance) { this.hardness = hardness; this.resistance = Math.max(0.0F, resistance); return this; }
		public Properties func_200943_b(float strength) { return func_200948_a(strength, strength); }
		public Properties func_222380_e() { this.noDrops = true; return this; }
		public Properties func_235838_a_(ToIntFunction<BlockState> lightLevel) { this.lightLevel = lightLevel; return this; }
		public Properties func_235827_a_(AbstractBlock.IExtendedPositionPredicate<net.minecraft.entity.EntityType<?>> predicate) { return this; }
		public Properties func_235828_a_(AbstractBlock.IPositionPredicate predicate) { return this; }
		public Properties func_235847_c_(AbstractBlock.IPositionPredicate predicate) { return this; }
		public Properties func_235842_b_(AbstractBlock.IPositionPredicate predicate) { return this; }
	}

	public interface IPositionPredicate {
		boolean test(BlockState state, IBlockReader world, BlockPos pos);
	}

	public interface IExtendedPositionPredicate<A> {
		boolean test(BlockState state, IBlockReader world, BlockPos pos, A value);
	}
}
