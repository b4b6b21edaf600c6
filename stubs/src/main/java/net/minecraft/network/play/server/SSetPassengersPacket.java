// Stand-in for Minecraft (host, not rebuilt): net.minecraft.network.play.server.SSetPassengersPacket, only the members the mod calls.
package net.minecraft.network.play.server;

import net.minecraft.entity.Entity;
import net.minecraft.network.IPacket;

/** A vehicle's passengers. */
public class SSetPassengersPacket implements IPacket<Object> {
	private final int entityId;

	public SSetPassengersPacket(Entity vehicle) { this.entityId = vehicle.func_145782_y(); }

	@Override public String toString() { return "SSetPassengersPacket[" + entityId + "]"; }
}
