// Stand-in for Minecraft (host, not rebuilt): net.minecraft.util.math.vector.Vector4f, only the members the mod calls.
package net.minecraft.util.math.vector;

/**
 * No equals is defined here, so instances compare by identity, unlike Minecraft's componentwise
 * equals.
 */
public class Vector4f {
	private float x, y, z, w;

	public Vector4f() {}
	public Vector4f(float x, float y, float z, float w) { this.x = x; this.y = y; this.z = z; this.w = w; }
	public Vector4f(Vector3f v) { this(v.func_195899_a(), v.func_195900_b(), v.func_195902_c(), 1.0F); }

	public float func_195910_a() { return x; }
	public float func_195913_b() { return y; }
	public float func_195914_c() { return z; }
	public float func_195915_d() { return w; }
	public void func_195911_a(float x, float y, float z, float w) { this.x = x; this.y = y; this.z = z; this.w = w; }
	public void func_229372_a_(Matrix4f m) {
		func_195911_a(m.m00 * x + m.m01 * y + m.m02 * z + m.m03 * w, m.m10 * x + m.m11 * y + m.m12 * z + m.m13 * w,
				m.m20 * x + m.m21 * y + m.m22 * z + m.m23 * w, m.m30 * x + m.m31 * y + m.m32 * z + m.m33 * w);
	}
	public void func_195912_a(Quaternion q) {
		Vector3f v = new Vector3f(x, y, z);
		v.func_214905_a(q);
		func_195911_a(v.func_195899_a(), v.func_195900_b(), v.func_195902_c(), w);
	}
	@Override public String toString() { return "[" + x + ", " + y + ", " + z + ", " + w + "]"; }
}
