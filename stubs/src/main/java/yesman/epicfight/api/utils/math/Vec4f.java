// Stand-in for the Epic Fight mod (host, not rebuilt): yesman.epicfight.api.utils.math.Vec4f, only the members the mod calls.
package yesman.epicfight.api.utils.math;

/** A four-float vector (w is 1 for points, 0 for directions). */
public class Vec4f {
	public float x, y, z, w;

	public Vec4f() {}
	public Vec4f(float x, float y, float z, float w) { this.x = x; this.y = y; this.z = z; this.w = w; }

	@Override public String toString() { return "Vec4f[" + x + ", " + y + ", " + z + ", " + w + "]"; }
}
