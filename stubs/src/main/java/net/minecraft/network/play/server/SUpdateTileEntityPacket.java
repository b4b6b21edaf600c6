// Stand-in for Minecraft (host, not rebuilt): net.minecraft.network.play.server.SUpdateTileEntityPacket, only the members the mod calls.
package net.minecraft.network.play.server;

import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.util.math.BlockPos;

/** A tile entity's data. */
public class SUpdateTileEntityPacket implements IPacket<Object> {
	private final BlockPos pos;
	private final int type;
	private final CompoundNBT nbt;

	public SUpdateTileEntityPacket(BlockPos pos, int type, CompoundNBT nbt) { this.pos = pos; this.type = type; this.nbt = nbt; }

	public CompoundNBT func_148857_g() { return nbt; }
}
