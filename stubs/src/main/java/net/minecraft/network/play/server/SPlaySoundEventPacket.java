// Stand-in for Minecraft (host, not rebuilt): net.minecraft.network.play.server.SPlaySoundEventPacket, only the members the mod calls.
package net.minecraft.network.play.server;

import net.minecraft.network.IPacket;
import net.minecraft.util.math.BlockPos;

/** A world event (sound or effect by number) at a block. */
public class SPlaySoundEventPacket implements IPacket<Object> {
	private final int soundType, data;
	private final BlockPos pos;
	private final boolean broadcast;

	public SPlaySoundEventPacket(int soundType, BlockPos pos, int data, boolean broadcast) { this.soundType = soundType; this.pos = pos; this.data = data; this.broadcast = broadcast; }

	@Override public String toString() { return "SPlaySoundEventPacket[" + soundType + " at " + pos + "]"; }
}
