// Stand-in for Minecraft (host, not rebuilt): net.minecraft.world.border.WorldBorder, only the members the mod calls.
package net.minecraft.world.border;

import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;

/** A square border around a centre. */
public class WorldBorder {
	/**
	 * Fixed at centre 0,0 and width 6.0E7 in this stub, while the host's border can be moved and
	 * resized.
	 */
	private final double centerX = 0, centerZ = 0, diameter = 6.0E7;

	public double func_177726_b() { return centerX - diameter / 2; }
	public double func_177736_c() { return centerZ - diameter / 2; }
	public double func_177728_d() { return centerX + diameter / 2; }
	public double func_177733_e() { return centerZ + diameter / 2; }
	public boolean func_177746_a(BlockPos p) { return p.func_177958_n() + 1 > func_177726_b() && p.func_177958_n() < func_177728_d() && p.func_177952_p() + 1 > func_177736_c() && p.func_177952_p() < func_177733_e(); }
	public boolean func_177743_a(AxisAlignedBB b) { return b.field_72336_d > func_177726_b() && b.field_72340_a < func_177728_d() && b.field_72334_f > func_177736_c() && b.field_72339_c < func_177733_e(); }
}
