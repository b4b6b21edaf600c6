// Stand-in for Minecraft (host, not rebuilt): net.minecraft.network.play.server.SAnimateBlockBreakPacket, only the members the mod calls.
package net.minecraft.network.play.server;

import net.minecraft.network.IPacket;
import net.minecraft.util.math.BlockPos;

/** Block breaking progress by a breaker. */
public class SAnimateBlockBreakPacket implements IPacket<Object> {
	private final int breakerId, progress;
	private final BlockPos pos;

	public SAnimateBlockBreakPacket(int breakerId, BlockPos pos, int progress) { this.breakerId = breakerId; this.pos = pos; this.progress = progress; }

	@Override public String toString() { return "SAnimateBlockBreakPacket[" + breakerId + " " + pos + " " + progress + "]"; }
}
