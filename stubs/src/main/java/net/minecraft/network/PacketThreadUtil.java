// Stand-in for Minecraft (host, not rebuilt): net.minecraft.network.PacketThreadUtil, only the members the mod calls.
package net.minecraft.network;

import net.minecraft.world.server.ServerWorld;

public class PacketThreadUtil {
	/** Packets are handled on the calling thread here, so there is nothing to move. */
	public static <T> void func_218796_a(IPacket<T> packet, T handler, ServerWorld world) {}
}
