// Stand-in for Minecraft (host, not rebuilt): net.minecraft.network.play.server.SChangeBlockPacket, only the members the mod calls.
package net.minecraft.network.play.server;

import net.minecraft.block.BlockState;
import net.minecraft.network.IPacket;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IBlockReader;

/** A block's new state. */
public class SChangeBlockPacket implements IPacket<Object> {
	private final BlockPos pos;
	private final BlockState state;

	public SChangeBlockPacket(IBlockReader world, BlockPos pos) { this(pos, world.func_180495_p(pos)); }
	public SChangeBlockPacket(BlockPos pos, BlockState state) { this.pos = pos; this.state = state; }

	@Override public String toString() { return "SChangeBlockPacket[" + pos + " " + state + "]"; }
}
