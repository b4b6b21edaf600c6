// Stand-in for Minecraft (host, not rebuilt): net.minecraft.network.play.client.CHeldItemChangePacket, only the members the mod calls.
package net.minecraft.network.play.client;

import net.minecraft.network.IPacket;

/** The hotbar slot the client selected. */
public class CHeldItemChangePacket implements IPacket<Object> {
	private final int slot;

	public CHeldItemChangePacket(int slot) { this.slot = slot; }

}
