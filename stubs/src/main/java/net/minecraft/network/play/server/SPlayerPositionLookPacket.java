// Stand-in for Minecraft (host, not rebuilt): net.minecraft.network.play.server.SPlayerPositionLookPacket, only the members the mod calls.
package net.minecraft.network.play.server;

import net.minecraft.network.IPacket;

public class SPlayerPositionLookPacket implements IPacket<Object> {
	public enum Flags { X, Y, Z, Y_ROT, X_ROT }
}
