// Stand-in for the Epic Fight mod (host, not rebuilt): yesman.epicfight.api.utils.math.OpenMatrix4f, only the members the mod calls.
package yesman.epicfight.api.utils.math;

import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Quaternion;
import net.minecraft.util.math.vector.Vector3d;

/**
 * A 4x4 float matrix with real arithmetic. Fields are named m(column)(row): a point p maps to
 * x' = m00*x + m10*y + m20*z + m30*w (and so on), so m30, m31, m32 hold the translation.
 * mul(left, right) is left x right: right is applied to a point first.
 */
public class OpenMatrix4f {
	public float m00, m01, m02, m03;
	public float m10, m11, m12, m13;
	public float m20, m21, m22, m23;
	public float m30, m31, m32, m33;

	/** The identity matrix. */
	public OpenMatrix4f() { setIdentity(); }

	public OpenMatrix4f(OpenMatrix4f src) { load(src); }

	public OpenMatrix4f setIdentity() {
		m00 = 1; m01 = 0; m02 = 0; m03 = 0;
		m10 = 0; m11 = 1; m12 = 0; m13 = 0;
		m20 = 0; m21 = 0; m22 = 1; m23 = 0;
		m30 = 0; m31 = 0; m32 = 0; m33 = 1;
		return this;
	}

	public OpenMatrix4f load(OpenMatrix4f s) {
		m00 = s.m00; m01 = s.m01; m02 = s.m02; m03 = s.m03;
		m10 = s.m10; m11 = s.m11; m12 = s.m12; m13 = s.m13;
		m20 = s.m20; m21 = s.m21; m22 = s.m22; m23 = s.m23;
		m30 = s.m30; m31 = s.m31; m32 = s.m32; m33 = s.m33;
		return this;
	}

	private float get(int col, int row) {
		switch (col * 4 + row) {
			case 0: return m00; case 1: return m01; case 2: return m02; case 3: return m03;
			case 4: return m10; case 5: return m11; case 6: return m12; case 7: return m13;
			case 8: return m20; case 9: return m21; case 10: return m22; case 11: return m23;
			case 12: return m30; case 13: return m31; case 14: return m32; default: return m33;
		}
	}

	private void set(int col, int row, float v) {
		switch (col * 4 + row) {
			case 0: m00 = v; break; case 1: m01 = v; break; case 2: m02 = v; break; case 3: m03 = v; break;
			case 4: m10 = v; break; case 5: m11 = v; break; case 6: m12 = v; break; case 7: m13 = v; break;
			case 8: m20 = v; break; case 9: m21 = v; break; case 10: m22 = v; break; case 11: m23 = v; break;
			case 12: m30 = v; break; case 13: m31 = v; break; case 14: m32 = v; break; default: m33 = v;
		}
	}

	/** left x right, written into dest (a new matrix when dest is null); dest may be left or right. */
	public static OpenMatrix4f mul(OpenMatrix4f left, OpenMatrix4f right, OpenMatrix4f dest) {
		float[] r = new float[16];
		for (int c = 0; c < 4; c++)
			for (int row = 0; row < 4; row++) {
				float sum = 0;
				for (int k = 0; k < 4; k++) sum += left.get(k, row) * right.get(c, k);
				r[c * 4 + row] = sum;
			}
		if (dest == null) dest = new OpenMatrix4f();
		for (int i = 0; i < 16; i++) dest.set(i / 4, i % 4, r[i]);
		return dest;
	}

	/** this = mulTransform x this. */
	public OpenMatrix4f mulFront(OpenMatrix4f mulTransform) { return mul(mulTransform, this, this); }

	/** this = this x mulTransform. */
	public OpenMatrix4f mulBack(OpenMatrix4f mulTransform) { return mul(this, mulTransform, this); }

	/** The inverse of src into dest (new when null), or null when src is singular. */
	public static OpenMatrix4f invert(OpenMatrix4f src, OpenMatrix4f dest) {
		float[] a = new float[16];
		for (int i = 0; i < 16; i++) a[i] = src.get(i % 4, i / 4); // row-major a[row*4+col]
		float[] inv = new float[16];
		inv[0] = a[5] * a[10] * a[15] - a[5] * a[11] * a[14] - a[9] * a[6] * a[15] + a[9] * a[7] * a[14] + a[13] * a[6] * a[11] - a[13] * a[7] * a[10];
		inv[4] = -a[4] * a[10] * a[15] + a[4] * a[11] * a[14] + a[8] * a[6] * a[15] - a[8] * a[7] * a[14] - a[12] * a[6] * a[11] + a[12] * a[7] * a[10];
		inv[8] = a[4] * a[9] * a[15] - a[4] * a[11] * a[13] - a[8] * a[5] * a[15] + a[8] * a[7] * a[13] + a[12] * a[5] * a[11] - a[12] * a[7] * a[9];
		inv[12] = -a[4] * a[9] * a[14] + a[4] * a[10] * a[13] + a[8] * a[5] * a[14] - a[8] * a[6] * a[13] - a[12] * a[5] * a[10] + a[12] * a[6] * a[9];
		inv[1] = -a[1] * a[10] * a[15] + a[1] * a[11] * a[14] + a[9] * a[2] * a[15] - a[9] * a[3] * a[14] - a[13] * a[2] * a[11] + a[13] * a[3] * a[10];
		inv[5] = a[0] * a[10] * a[15] - a[0] * a[11] * a[14] - a[8] * a[2] * a[15] + a[8] * a[3] * a[14] + a[12] * a[2] * a[11] - a[12] * a[3] * a[10];
		inv[9] = -a[0] * a[9] * a[15] + a[0] * a[11] * a[13] + a[8] * a[1] * a[15] - a[8] * a[3] * a[13] - a[12] * a[1] * a[11] + a[12] * a[3] * a[9];
		inv[13] = a[0] * a[9] * a[14] - a[0] * a[10] * a[13] - a[8] * a[1] * a[14] + a[8] * a[2] * a[13] + a[12] * a[1] * a[10] - a[12] * a[2] * a[9];
		inv[2] = a[1] * a[6] * a[15] - a[1] * a[7] * a[14] - a[5] * a[2] * a[15] + a[5] * a[3] * a[14] + a[13] * a[2] * a[7] - a[13] * a[3] * a[6];
		inv[6] = -a[0] * a[6] * a[15] + a[0] * a[7] * a[14] + a[4] * a[2] * a[15] - a[4] * a[3] * a[14] - a[12] * a[2] * a[7] + a[12] * a[3] * a[6];
		inv[10] = a[0] * a[5] * a[15] - a[0] * a[7] * a[13] - a[4] * a[1] * a[15] + a[4] * a[3] * a[13] + a[12] * a[1] * a[7] - a[12] * a[3] * a[5];
		inv[14] = -a[0] * a[5] * a[14] + a[0] * a[6] * a[13] + a[4] * a[1] * a[14] - a[4] * a[2] * a[13] - a[12] * a[1] * a[6] + a[12] * a[2] * a[5];
		inv[3] = -a[1] * a[6] * a[11] + a[1] * a[7] * a[10] + a[5] * a[2] * a[11] - a[5] * a[3] * a[10] - a[9] * a[2] * a[7] + a[9] * a[3] * a[6];
		inv[7] = a[0] * a[6] * a[11] - a[0] * a[7] * a[10] - a[4] * a[2] * a[11] + a[4] * a[3] * a[10] + a[8] * a[2] * a[7] - a[8] * a[3] * a[6];
		inv[11] = -a[0] * a[5] * a[11] + a[0] * a[7] * a[9] + a[4] * a[1] * a[11] - a[4] * a[3] * a[9] - a[8] * a[1] * a[7] + a[8] * a[3] * a[5];
		inv[15] = a[0] * a[5] * a[10] - a[0] * a[6] * a[9] - a[4] * a[1] * a[10] + a[4] * a[2] * a[9] + a[8] * a[1] * a[6] - a[8] * a[2] * a[5];
		float det = a[0] * inv[0] + a[1] * inv[4] + a[2] * inv[8] + a[3] * inv[12];
		if (det == 0.0F || !Float.isFinite(det)) return null;
		if (dest == null) dest = new OpenMatrix4f();
		for (int i = 0; i < 16; i++) dest.set(i % 4, i / 4, inv[i] / det);
		return dest;
	}

	public static OpenMatrix4f transpose(OpenMatrix4f src, OpenMatrix4f dest) {
		OpenMatrix4f copy = new OpenMatrix4f(src);
		if (dest == null) dest = new OpenMatrix4f();
		for (int c = 0; c < 4; c++)
			for (int r = 0; r < 4; r++) dest.set(c, r, copy.get(r, c));
		return dest;
	}

	public OpenMatrix4f transpose(OpenMatrix4f dest) { return transpose(this, dest); }

	/** matrix x vec, into dest (new when null). */
	public static Vec4f transform(OpenMatrix4f m, Vec4f v, Vec4f dest) {
		float x = m.m00 * v.x + m.m10 * v.y + m.m20 * v.z + m.m30 * v.w;
		float y = m.m01 * v.x + m.m11 * v.y + m.m21 * v.z + m.m31 * v.w;
		float z = m.m02 * v.x + m.m12 * v.y + m.m22 * v.z + m.m32 * v.w;
		float w = m.m03 * v.x + m.m13 * v.y + m.m23 * v.z + m.m33 * v.w;
		if (dest == null) dest = new Vec4f();
		dest.x = x; dest.y = y; dest.z = z; dest.w = w;
		return dest;
	}

	/** Transforms a point (w = 1). */
	public static Vector3d transform(OpenMatrix4f m, Vector3d v) {
		Vec4f r = transform(m, new Vec4f((float) v.field_72450_a, (float) v.field_72448_b, (float) v.field_72449_c, 1.0F), null);
		return new Vector3d(r.x, r.y, r.z);
	}

	public static OpenMatrix4f createTranslation(float x, float y, float z) {
		OpenMatrix4f m = new OpenMatrix4f();
		m.m30 = x; m.m31 = y; m.m32 = z;
		return m;
	}

	/** A rotation of the given degrees about the given axis (normalised here). */
	public static OpenMatrix4f createRotatorDeg(float degrees, Vec3f axis) {
		float len = (float) Math.sqrt(axis.x * axis.x + axis.y * axis.y + axis.z * axis.z);
		OpenMatrix4f m = new OpenMatrix4f();
		if (len == 0.0F) return m;
		float x = axis.x / len, y = axis.y / len, z = axis.z / len;
		double rad = Math.toRadians(degrees);
		float c = (float) Math.cos(rad), s = (float) Math.sin(rad), t = 1.0F - c;
		m.m00 = t * x * x + c; m.m01 = t * x * y + s * z; m.m02 = t * x * z - s * y;
		m.m10 = t * x * y - s * z; m.m11 = t * y * y + c; m.m12 = t * y * z + s * x;
		m.m20 = t * x * z + s * y; m.m21 = t * y * z - s * x; m.m22 = t * z * z + c;
		return m;
	}

	/** this = this x scale(x, y, z); returns this. */
	public OpenMatrix4f scale(float x, float y, float z) {
		m00 *= x; m01 *= x; m02 *= x; m03 *= x;
		m10 *= y; m11 *= y; m12 *= y; m13 *= y;
		m20 *= z; m21 *= z; m22 *= z; m23 *= z;
		return this;
	}

	/** this = this x translation(x, y, z); returns this. */
	public OpenMatrix4f translate(float x, float y, float z) { return mul(this, createTranslation(x, y, z), this); }

	public Vec3f toTranslationVector() { return new Vec3f(m30, m31, m32); }

	/** The rotation of the upper 3x3 part (assumed orthonormal) as a quaternion. */
	public Quaternion toQuaternion() {
		float trace = m00 + m11 + m22;
		float x, y, z, w;
		if (trace > 0) {
			float s = (float) Math.sqrt(trace + 1.0F) * 2.0F;
			w = 0.25F * s; x = (m12 - m21) / s; y = (m20 - m02) / s; z = (m01 - m10) / s;
		} else if (m00 > m11 && m00 > m22) {
			float s = (float) Math.sqrt(1.0F + m00 - m11 - m22) * 2.0F;
			w = (m12 - m21) / s; x = 0.25F * s; y = (m10 + m01) / s; z = (m20 + m02) / s;
		} else if (m11 > m22) {
			float s = (float) Math.sqrt(1.0F + m11 - m00 - m22) * 2.0F;
			w = (m20 - m02) / s; x = (m10 + m01) / s; y = 0.25F * s; z = (m21 + m12) / s;
		} else {
			float s = (float) Math.sqrt(1.0F + m22 - m00 - m11) * 2.0F;
			w = (m01 - m10) / s; x = (m20 + m02) / s; y = (m21 + m12) / s; z = 0.25F * s;
		}
		return new Quaternion(x, y, z, w);
	}

	/** The rotation matrix of a (unit) quaternion. */
	public static OpenMatrix4f fromQuaternion(Quaternion q) {
		float x = q.func_195889_a(), y = q.func_195891_b(), z = q.func_195893_c(), w = q.func_195894_d();
		OpenMatrix4f m = new OpenMatrix4f();
		m.m00 = 1 - 2 * (y * y + z * z); m.m01 = 2 * (x * y + z * w); m.m02 = 2 * (x * z - y * w);
		m.m10 = 2 * (x * y - z * w); m.m11 = 1 - 2 * (x * x + z * z); m.m12 = 2 * (y * z + x * w);
		m.m20 = 2 * (x * z + y * w); m.m21 = 2 * (y * z - x * w); m.m22 = 1 - 2 * (x * x + y * y);
		return m;
	}

	/** The same matrix as Minecraft's Matrix4f (whose float[] constructor is row by row). */
	public static Matrix4f exportToMojangMatrix(OpenMatrix4f m) {
		float[] values = new float[16];
		for (int row = 0; row < 4; row++)
			for (int col = 0; col < 4; col++) values[row * 4 + col] = m.get(col, row);
		return new Matrix4f(values);
	}

	@Override public String toString() {
		return "OpenMatrix4f[" + m00 + " " + m10 + " " + m20 + " " + m30 + " / " + m01 + " " + m11 + " " + m21 + " " + m31
				+ " / " + m02 + " " + m12 + " " + m22 + " " + m32 + " / " + m03 + " " + m13 + " " + m23 + " " + m33 + "]";
	}
}
