// Stand-in for Minecraft (host, not rebuilt): net.minecraft.network.play.client.CPlayerPacket, only the members the mod calls.
package net.minecraft.network.play.client;

import net.minecraft.network.IPacket;

/** The client's position, rotation and ground state; the getters fall back to the given value for parts not sent. */
public class CPlayerPacket implements IPacket<Object> {
	protected double x, y, z;
	protected float yaw, pitch;
	protected boolean onGround, moving, rotating;

	public CPlayerPacket(boolean onGround) { this.onGround = onGround; }

	public double func_186997_a(double fallback) { return moving ? x : fallback; }
	public double func_186996_b(double fallback) { return moving ? y : fallback; }
	public double func_187000_c(double fallback) { return moving ? z : fallback; }
	public float func_186999_a(float fallback) { return rotating ? yaw : fallback; }
	public float func_186998_b(float fallback) { return rotating ? pitch : fallback; }

	public static class PositionRotationPacket extends CPlayerPacket {
		public PositionRotationPacket(double x, double y, double z, float yaw, float pitch, boolean onGround) {
			super(onGround);
			this.x = x; this.y = y; this.z = z; this.yaw = yaw; this.pitch = pitch; this.moving = true; this.rotating = true;
		}
	}
}
