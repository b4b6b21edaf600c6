// Stand-in for Minecraft (host, not rebuilt): net.minecraft.network.play.server.SEntityTeleportPacket, only the members the mod calls.
package net.minecraft.network.play.server;

import net.minecraft.entity.Entity;
import net.minecraft.network.IPacket;
import net.minecraft.util.math.vector.Vector3d;

/** An entity's position. */
public class SEntityTeleportPacket implements IPacket<Object> {
	private final int entityId;
	private final Vector3d pos;

	public SEntityTeleportPacket(Entity entity) { this.entityId = entity.func_145782_y(); this.pos = entity.func_213303_ch(); }

	@Override public String toString() { return "SEntityTeleportPacket[" + entityId + " " + pos + "]"; }
}
