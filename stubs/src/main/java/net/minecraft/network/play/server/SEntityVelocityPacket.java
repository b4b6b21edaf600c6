// Stand-in for Minecraft (host, not rebuilt): net.minecraft.network.play.server.SEntityVelocityPacket, only the members the mod calls.
package net.minecraft.network.play.server;

import net.minecraft.entity.Entity;
import net.minecraft.network.IPacket;
import net.minecraft.util.math.vector.Vector3d;

/** An entity's motion. */
public class SEntityVelocityPacket implements IPacket<Object> {
	private final int entityId;
	private final Vector3d motion;

	public SEntityVelocityPacket(Entity entity) { this.entityId = entity.func_145782_y(); this.motion = entity.func_213322_ci(); }

	@Override public String toString() { return "SEntityVelocityPacket[" + entityId + " " + motion + "]"; }
}
