// Stand-in for Minecraft (host, not rebuilt): net.minecraft.util.math.vector.Vector2f, only the members the mod calls.
package net.minecraft.util.math.vector;

/** A pitch (x) and yaw (y) pair. */
public class Vector2f {
	public final float field_189982_i, field_189983_j;

	public Vector2f(float x, float y) { this.field_189982_i = x; this.field_189983_j = y; }
}
