// Stand-in for Minecraft (host, not rebuilt): net.minecraft.util.math.vector.Vector3f, only the members the mod calls.
package net.minecraft.util.math.vector;

public class Vector3f {
	public static final Vector3f field_229179_b_ = new Vector3f(1, 0, 0), field_229181_d_ = new Vector3f(0, 1, 0), field_229183_f_ = new Vector3f(0, 0, 1);
	private float x, y, z;

	public Vector3f() {}
	public Vector3f(float x, float y, float z) { this.x = x; this.y = y; this.z = z; }
	public Vector3f(Vector3d v) { this((float) v.field_72450_a, (float) v.field_72448_b, (float) v.field_72449_c); }

	public float func_195899_a() { return x; }
	public float func_195900_b() { return y; }
	public float func_195902_c() { return z; }
	public void func_195905_a(float x, float y, float z) { this.x = x; this.y = y; this.z = z; }
	public void func_195898_a(float f) { x *= f; y *= f; z *= f; }
	public void func_229189_a_(Vector3f v) { x += v.x; y += v.y; z += v.z; }
	public void func_195897_a(Vector3f v) { x -= v.x; y -= v.y; z -= v.z; }
	public float func_195903_b(Vector3f v) { return x * v.x + y * v.y + z * v.z; }
	public void func_195896_c(Vector3f v) { func_195905_a(y * v.z - z * v.y, z * v.x - x * v.z, x * v.y - y * v.x); }
	/**
	 * Uses an exact inverse square root, where Minecraft uses MathHelper's fast approximation, so
	 * results can differ slightly.
	 */
	public boolean func_229194_d_() {
		float l = x * x + y * y + z * z;
		if (l < 1.0E-5) return false;
		float f = (float) (1.0 / Math.sqrt(l)); x *= f; y *= f; z *= f;
		return true;
	}
	public Vector3f func_229195_e_() { return new Vector3f(x, y, z); }
	public void func_229188_a_(Matrix3f m) {
		func_195905_a(m.m00 * x + m.m01 * y + m.m02 * z, m.m10 * x + m.m11 * y + m.m12 * z, m.m20 * x + m.m21 * y + m.m22 * z);
	}
	public void func_214905_a(Quaternion q) {
		Quaternion r = new Quaternion(q);
		r.func_195890_a(new Quaternion(x, y, z, 0));
		Quaternion c = new Quaternion(q); c.func_195892_e();
		r.func_195890_a(c);
		func_195905_a(r.func_195889_a(), r.func_195891_b(), r.func_195893_c());
	}
	public Quaternion func_229193_c_(float radians) { return new Quaternion(this, radians, false); }
	public Quaternion func_229187_a_(float degrees) { return new Quaternion(this, degrees, true); }

	/**
	 * Compares with ==, so 0.0 equals -0.0 and NaN never matches, unlike Minecraft's
	 * Float.compare.
	 */
	@Override public boolean equals(Object o) { return o instanceof Vector3f && ((Vector3f) o).x == x && ((Vector3f) o).y == y && ((Vector3f) o).z == z; }
	@Override public int hashCode() { return (Float.hashCode(x) * 31 + Float.hashCode(y)) * 31 + Float.hashCode(z); }
	@Override public String toString() { return "[" + x + ", " + y + ", " + z + "]"; }
}
