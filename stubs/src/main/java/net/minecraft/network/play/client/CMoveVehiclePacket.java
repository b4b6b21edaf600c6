// Stand-in for Minecraft (host, not rebuilt): net.minecraft.network.play.client.CMoveVehiclePacket, only the members the mod calls.
package net.minecraft.network.play.client;

import net.minecraft.network.IPacket;

/** The client's vehicle position. */
public class CMoveVehiclePacket implements IPacket<Object> {
}
