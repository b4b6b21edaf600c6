// Stand-in for Minecraft (host, not rebuilt): net.minecraft.util.math.vector.Vector3i, only the members the mod calls.
package net.minecraft.util.math.vector;

public class Vector3i implements Comparable<Vector3i> {
	protected int x, y, z;

	public Vector3i(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }
	public Vector3i(double x, double y, double z) { this((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)); }

	public int func_177958_n() { return x; }
	public int func_177956_o() { return y; }
	public int func_177952_p() { return z; }
	public int getX() { return x; }
	public int getY() { return y; }
	public int getZ() { return z; }
	public double func_177951_i(Vector3i o) { return distSq(o.x, o.y, o.z, false); }
	public double distSq(double px, double py, double pz, boolean center) {
		double o = center ? 0.5 : 0.0, dx = x + o - px, dy = y + o - py, dz = z + o - pz;
		return dx * dx + dy * dy + dz * dz;
	}
	public String func_229422_x_() { return x + ", " + y + ", " + z; }

	/**
	 * Returns only -1, 0 or 1, where Minecraft returns the raw coordinate difference.
	 */
	@Override public int compareTo(Vector3i o) { return y != o.y ? Integer.compare(y, o.y) : z != o.z ? Integer.compare(z, o.z) : Integer.compare(x, o.x); }
	@Override public boolean equals(Object o) { return o instanceof Vector3i && ((Vector3i) o).x == x && ((Vector3i) o).y == y && ((Vector3i) o).z == z; }
	@Override public int hashCode() { return (y + z * 31) * 31 + x; }
	@Override public String toString() { return getClass().getSimpleName() + "{x=" + x + ", y=" + y + ", z=" + z + "}"; }
}
