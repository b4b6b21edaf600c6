// Stand-in for the Epic Fight mod (host, not rebuilt): yesman.epicfight.api.utils.math.Vec3f, only the members the mod calls.
package yesman.epicfight.api.utils.math;

/** A three-float vector. */
public class Vec3f {
	public float x, y, z;

	public Vec3f() {}
	public Vec3f(float x, float y, float z) { this.x = x; this.y = y; this.z = z; }

	@Override public String toString() { return "Vec3f[" + x + ", " + y + ", " + z + "]"; }
}
