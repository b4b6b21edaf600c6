// Stand-in for Minecraft (host, not rebuilt): net.minecraft.util.math.vector.Matrix4f, only the members the mod calls.
package net.minecraft.util.math.vector;

public class Matrix4f {
	float m00, m01, m02, m03, m10, m11, m12, m13, m20, m21, m22, m23, m30, m31, m32, m33;

	public Matrix4f() {}
	public Matrix4f(Matrix4f o) { load(o.values()); }
	/** From 16 values, row by row. */
	public Matrix4f(float[] v) { load(v); }
	public Matrix4f(Quaternion q) {
		float x = q.func_195889_a(), y = q.func_195891_b(), z = q.func_195893_c(), w = q.func_195894_d();
		float xx = 2 * x * x, yy = 2 * y * y, zz = 2 * z * z, xy = x * y, yz = y * z, zx = z * x, xw = x * w, yw = y * w, zw = z * w;
		m00 = 1 - yy - zz; m11 = 1 - zz - xx; m22 = 1 - xx - yy; m33 = 1;
		m10 = 2 * (xy + zw); m01 = 2 * (xy - zw); m20 = 2 * (zx - yw); m02 = 2 * (zx + yw); m21 = 2 * (yz + xw); m12 = 2 * (yz - xw);
	}

	float[] values() { return new float[] {m00, m01, m02, m03, m10, m11, m12, m13, m20, m21, m22, m23, m30, m31, m32, m33}; }
	void load(float[] v) {
		m00 = v[0]; m01 = v[1]; m02 = v[2]; m03 = v[3]; m10 = v[4]; m11 = v[5]; m12 = v[6]; m13 = v[7];
		m20 = v[8]; m21 = v[9]; m22 = v[10]; m23 = v[11]; m30 = v[12]; m31 = v[13]; m32 = v[14]; m33 = v[15];
	}

	public void set(Matrix4f o) { load(o.values()); }
	public Matrix4f func_226601_d_() { return new Matrix4f(this); }
	public void func_226591_a_() { load(new float[] {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1}); }
	/** this = this * o. */
	public void func_226595_a_(Matrix4f o) {
		float[] a = values(), b = o.values(), r = new float[16];
		for (int i = 0; i < 4; i++) for (int j = 0; j < 4; j++) for (int k = 0; k < 4; k++) r[i * 4 + j] += a[i * 4 + k] * b[k * 4 + j];
		load(r);
	}
	public void func_226596_a_(Quaternion q) { func_226595_a_(new Matrix4f(q)); }
	public static Matrix4f func_226599_b_(float x, float y, float z) { Matrix4f m = new Matrix4f(); m.func_226591_a_(); m.m03 = x; m.m13 = y; m.m23 = z; return m; }
	public static Matrix4f func_226593_a_(float x, float y, float z) { Matrix4f m = new Matrix4f(); m.m00 = x; m.m11 = y; m.m22 = z; m.m33 = 1; return m; }
	/** Orthographic projection of a width by height area with its origin in a corner. */
	public static Matrix4f func_195877_a(float width, float height, float near, float far) {
		Matrix4f m = new Matrix4f();
		m.m00 = 2.0F / width; m.m11 = 2.0F / height; m.m22 = -2.0F / (far - near);
		m.m03 = -1.0F; m.m13 = -1.0F; m.m23 = -(far + near) / (far - near); m.m33 = 1.0F;
		return m;
	}
	/** Inverts in place; false (and unchanged) when singular. */
	public boolean func_226600_c_() {
		float[] a = values(), inv = new float[16];
		double[][] m = new double[4][8];
		for (int i = 0; i < 4; i++) { for (int j = 0; j < 4; j++) m[i][j] = a[i * 4 + j]; m[i][4 + i] = 1; }
		for (int c = 0; c < 4; c++) {
			int p = c;
			for (int r = c + 1; r < 4; r++) if (Math.abs(m[r][c]) > Math.abs(m[p][c])) p = r;
			if (Math.abs(m[p][c]) < 1.0E-12) return false;
			double[] t = m[c]; m[c] = m[p]; m[p] = t;
			double d = m[c][c];
			for (int j = 0; j < 8; j++) m[c][j] /= d;
			for (int r = 0; r < 4; r++) if (r != c) { double f = m[r][c]; for (int j = 0; j < 8; j++) m[r][j] -= f * m[c][j]; }
		}
		for (int i = 0; i < 4; i++) for (int j = 0; j < 4; j++) inv[i * 4 + j] = (float) m[i][4 + j];
		load(inv);
		return true;
	}
	@Override public boolean equals(Object o) { return o instanceof Matrix4f && java.util.Arrays.equals(values(), ((Matrix4f) o).values()); }
	@Override public int hashCode() { return java.util.Arrays.hashCode(values()); }
}
