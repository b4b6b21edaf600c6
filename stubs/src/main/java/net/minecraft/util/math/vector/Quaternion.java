// Stand-in for Minecraft (host, not rebuilt): net.minecraft.util.math.vector.Quaternion, only the members the mod calls.
package net.minecraft.util.math.vector;

public class Quaternion {
	public static final Quaternion field_227060_a_ = new Quaternion(0.0F, 0.0F, 0.0F, 1.0F);
	private float x, y, z, w;

	public Quaternion(float x, float y, float z, float w) { this.x = x; this.y = y; this.z = z; this.w = w; }
	public Quaternion(Quaternion q) { this(q.x, q.y, q.z, q.w); }
	/** Rotation by the angle about the axis. */
	public Quaternion(Vector3f axis, float angle, boolean degrees) {
		if (degrees) angle *= (float) Math.PI / 180F;
		float s = (float) Math.sin(angle / 2.0F);
		x = axis.func_195899_a() * s; y = axis.func_195900_b() * s; z = axis.func_195902_c() * s; w = (float) Math.cos(angle / 2.0F);
	}

	public float func_195889_a() { return x; }
	public float func_195891_b() { return y; }
	public float func_195893_c() { return z; }
	public float func_195894_d() { return w; }
	/** this = this * q. */
	public void func_195890_a(Quaternion q) {
		float nx = w * q.x + x * q.w + y * q.z - z * q.y;
		float ny = w * q.y - x * q.z + y * q.w + z * q.x;
		float nz = w * q.z + x * q.y - y * q.x + z * q.w;
		float nw = w * q.w - x * q.x - y * q.y - z * q.z;
		x = nx; y = ny; z = nz; w = nw;
	}
	public void func_195892_e() { x = -x; y = -y; z = -z; }
	public void func_227067_f_() {
		float l = x * x + y * y + z * z + w * w;
		// Scales by the exact inverse square root, where Minecraft uses MathHelper's fast
		// approximation, so components can differ slightly.
		if (l > 1.0E-6F) { float f = (float) (1.0 / Math.sqrt(l)); x *= f; y *= f; z *= f; w *= f; } else { x = y = z = w = 0; }
	}
	public void func_227066_a_(float x, float y, float z, float w) { this.x = x; this.y = y; this.z = z; this.w = w; }
	public Quaternion func_227068_g_() { return new Quaternion(this); }

	/**
	 * Compares with ==, so 0.0 equals -0.0 and NaN never matches, unlike Minecraft's
	 * Float.compare.
	 */
	@Override public boolean equals(Object o) { return o instanceof Quaternion && ((Quaternion) o).x == x && ((Quaternion) o).y == y && ((Quaternion) o).z == z && ((Quaternion) o).w == w; }
	@Override public int hashCode() { return ((Float.hashCode(x) * 31 + Float.hashCode(y)) * 31 + Float.hashCode(z)) * 31 + Float.hashCode(w); }
	@Override public String toString() { return "Quaternion[" + w + " + " + x + "i + " + y + "j + " + z + "k]"; }
}
