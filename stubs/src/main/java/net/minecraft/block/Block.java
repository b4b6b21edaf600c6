// Stand-in for Minecraft (host, not rebuilt): net.minecraft.block.Block (with Forge's additions), only the members the mod calls.
package net.minecraft.block;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.entity.LivingEntity;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.state.StateContainer;
import net.minecraft.util.IItemProvider;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.shapes.VoxelShape;
import net.minecraft.util.math.shapes.VoxelShapes;
import net.minecraft.world.World;

/**
 * Builds a state container from the block's own properties. Unlike the host, state ids are
 * numbered in order of first lookup, not from a registry filled at startup. Dropped stacks spawn
 * at the block's centre with no random offset or game-rule check.
 */
public class Block extends AbstractBlock implements IItemProvider {
	private static final List<BlockState> STATE_IDS = new ArrayList<>();

	protected final StateContainer<Block, BlockState> field_176227_L;
	private BlockState defaultState;

	public Block(Properties properties) {
		super(properties);
		StateContainer.Builder<Block, BlockState> builder = new StateContainer.Builder<>(this);
		func_206840_a(builder);
		this.field_176227_L = builder.func_235882_a_(container -> {
			java.util.Map<net.minecraft.state.Property<?>, Comparable<?>> values = new java.util.LinkedHashMap<>();
			for (net.minecraft.state.Property<?> p : container.func_177623_d()) values.put(p, (Comparable<?>) p.func_177700_c().iterator().next());
			return BlockState.canonical(this, values);
		});
		func_180632_j(field_176227_L.func_177621_b());
	}

	protected void func_206840_a(StateContainer.Builder<Block, BlockState> builder) {}
	public StateContainer<Block, BlockState> func_176194_O() { return field_176227_L; }
	protected final void func_180632_j(BlockState state) { this.defaultState = state; }
	public final BlockState func_176223_P() { return defaultState; }
	@Override public Item func_199767_j() { return Item.func_150898_a(this); }
	public void func_180633_a(World world, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {}

	public static VoxelShape func_208617_a(double x1, double y1, double z1, double x2, double y2, double z2) {
		return VoxelShapes.func_197873_a(x1 / 16.0D, y1 / 16.0D, z1 / 16.0D, x2 / 16.0D, y2 / 16.0D, z2 / 16.0D);
	}
	public static int func_196246_j(BlockState state) {
		if (state == null) return 0;
		synchronized (STATE_IDS) { int i = STATE_IDS.indexOf(state); if (i < 0) { STATE_IDS.add(state); i = STATE_IDS.size() - 1; } return i; }
	}
	public static BlockState func_196257_b(int id) {
		synchronized (STATE_IDS) { return id >= 0 && id < STATE_IDS.size() ? STATE_IDS.get(id) : Blocks.field_150350_a.func_176223_P(); }
	}
	public static void func_180635_a(World world, BlockPos pos, ItemStack stack) {
		if (world.field_72995_K || stack.func_190926_b()) return;
		world.func_217376_c(new net.minecraft.entity.item.ItemEntity(world, pos.func_177958_n() + 0.5D, pos.func_177956_o() + 0.5D, pos.func_177952_p() + 0.5D, stack));
	}
	@Override public String toString() { return "Block{" + getRegistryName() + "}"; }
	public BlockState func_196258_a(net.minecraft.item.BlockItemUseContext context) { return func_176223_P(); }
}
