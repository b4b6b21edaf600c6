// Stand-in for Minecraft (host, not rebuilt): net.minecraft.fluid.FluidState, only the members the mod calls.
package net.minecraft.fluid;

import net.minecraft.tags.ITag;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IBlockReader;

/**
 * A fluid with one fixed height, returned for any world and position.
 */
public class FluidState {
	public static final FluidState EMPTY = new FluidState(Fluid.EMPTY, 0.0F);

	private final Fluid fluid;
	private final float height;

	public FluidState(Fluid fluid, float height) { this.fluid = fluid; this.height = height; }
	public boolean func_206888_e() { return fluid == Fluid.EMPTY; }
	public boolean func_206884_a(ITag<Fluid> tag) { return tag.func_230235_a_(fluid); }
	public float func_215679_a(IBlockReader world, BlockPos pos) { return height; }
}
