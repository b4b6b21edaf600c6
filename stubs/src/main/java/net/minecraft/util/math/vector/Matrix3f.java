// Stand-in for Minecraft (host, not rebuilt): net.minecraft.util.math.vector.Matrix3f, only the members the mod calls.
package net.minecraft.util.math.vector;

public class Matrix3f {
	float m00, m01, m02, m10, m11, m12, m20, m21, m22;

	public Matrix3f() {}
	public Matrix3f(Matrix3f o) { func_226114_a_(o); }
	public Matrix3f(Matrix4f o) {
		m00 = o.m00; m01 = o.m01; m02 = o.m02; m10 = o.m10; m11 = o.m11; m12 = o.m12; m20 = o.m20; m21 = o.m21; m22 = o.m22;
	}
	public Matrix3f(Quaternion q) { this(new Matrix4f(q)); }

	float[] values() { return new float[] {m00, m01, m02, m10, m11, m12, m20, m21, m22}; }
	void load(float[] v) { m00 = v[0]; m01 = v[1]; m02 = v[2]; m10 = v[3]; m11 = v[4]; m12 = v[5]; m20 = v[6]; m21 = v[7]; m22 = v[8]; }

	public void func_226114_a_(Matrix3f o) { load(o.values()); }
	public Matrix3f func_226121_d_() { return new Matrix3f(this); }
	public void func_226119_c_() { load(new float[] {1, 0, 0, 0, 1, 0, 0, 0, 1}); }
	public void func_226111_a_(float f) { float[] v = values(); for (int i = 0; i < 9; i++) v[i] *= f; load(v); }
	/** this = this * o. */
	public void func_226118_b_(Matrix3f o) {
		float[] a = values(), b = o.values(), r = new float[9];
		for (int i = 0; i < 3; i++) for (int j = 0; j < 3; j++) for (int k = 0; k < 3; k++) r[i * 3 + j] += a[i * 3 + k] * b[k * 3 + j];
		load(r);
	}
	public void func_226115_a_(Quaternion q) { func_226118_b_(new Matrix3f(q)); }
	public void func_226110_a_() { float[] v = values(); load(new float[] {v[0], v[3], v[6], v[1], v[4], v[7], v[2], v[5], v[8]}); }
	/** Inverts in place; false (and unchanged) when singular. */
	public boolean func_226123_f_() {
		float c00 = m11 * m22 - m12 * m21, c01 = m12 * m20 - m10 * m22, c02 = m10 * m21 - m11 * m20;
		float det = m00 * c00 + m01 * c01 + m02 * c02;
		if (Math.abs(det) < 1.0E-20F) return false;
		float[] r = {c00, m02 * m21 - m01 * m22, m01 * m12 - m02 * m11, c01, m00 * m22 - m02 * m20, m02 * m10 - m00 * m12, c02, m01 * m20 - m00 * m21, m00 * m11 - m01 * m10};
		for (int i = 0; i < 9; i++) r[i] /= det;
		load(r);
		return true;
	}
	@Override public boolean equals(Object o) { return o instanceof Matrix3f && java.util.Arrays.equals(values(), ((Matrix3f) o).values()); }
	@Override public int hashCode() { return java.util.Arrays.hashCode(values()); }
}
