// Stand-in for Minecraft (host, not rebuilt): net.minecraft.util.math.vector.Vector3d, only the members the mod calls.
package net.minecraft.util.math.vector;

import net.minecraft.util.math.BlockPos;

public class Vector3d {
	public static final Vector3d field_186680_a = new Vector3d(0, 0, 0);
	public static final Vector3d ZERO = field_186680_a;
	public final double field_72450_a, field_72448_b, field_72449_c;
	public final double x, y, z;

	public Vector3d(double x, double y, double z) {
		this.field_72450_a = x; this.field_72448_b = y; this.field_72449_c = z;
		this.x = x; this.y = y; this.z = z;
	}

	public static Vector3d func_237489_a_(Vector3i p) { return new Vector3d(p.func_177958_n() + 0.5, p.func_177956_o() + 0.5, p.func_177952_p() + 0.5); }
	public static Vector3d func_237492_c_(Vector3i p) { return new Vector3d(p.func_177958_n() + 0.5, p.func_177956_o(), p.func_177952_p() + 0.5); }
	public static Vector3d func_237491_b_(Vector3i p) { return new Vector3d(p.func_177958_n(), p.func_177956_o(), p.func_177952_p()); }
	/** Direction from pitch and yaw in degrees. */
	public static Vector3d func_189986_a(float pitch, float yaw) {
		// Exact Math.sin and Math.cos here, where Minecraft reads MathHelper's lookup table, so
		// results differ slightly.
		float cy = (float) Math.cos(-yaw * 0.017453292F - (float) Math.PI), sy = (float) Math.sin(-yaw * 0.017453292F - (float) Math.PI);
		float cp = (float) -Math.cos(-pitch * 0.017453292F), sp = (float) Math.sin(-pitch * 0.017453292F);
		return new Vector3d(sy * cp, sp, cy * cp);
	}
	public static Vector3d fromPitchYaw(float pitch, float yaw) { return func_189986_a(pitch, yaw); }
	public static Vector3d directionFromRotation(float pitch, float yaw) { return func_189986_a(pitch, yaw); }

	public Vector3d func_72441_c(double dx, double dy, double dz) { return new Vector3d(x + dx, y + dy, z + dz); }
	public Vector3d add(double dx, double dy, double dz) { return func_72441_c(dx, dy, dz); }
	public Vector3d func_178787_e(Vector3d v) { return func_72441_c(v.x, v.y, v.z); }
	public Vector3d add(Vector3d v) { return func_178787_e(v); }
	public Vector3d func_178786_a(double dx, double dy, double dz) { return func_72441_c(-dx, -dy, -dz); }
	public Vector3d func_178788_d(Vector3d v) { return func_178786_a(v.x, v.y, v.z); }
	public Vector3d subtract(Vector3d v) { return func_178788_d(v); }
	public Vector3d func_186678_a(double f) { return new Vector3d(x * f, y * f, z * f); }
	public Vector3d scale(double f) { return func_186678_a(f); }
	public Vector3d func_216372_d(double fx, double fy, double fz) { return new Vector3d(x * fx, y * fy, z * fz); }
	public Vector3d mul(double fx, double fy, double fz) { return func_216372_d(fx, fy, fz); }
	public double func_72430_b(Vector3d v) { return x * v.x + y * v.y + z * v.z; }
	public Vector3d func_72431_c(Vector3d v) { return new Vector3d(y * v.z - z * v.y, z * v.x - x * v.z, x * v.y - y * v.x); }
	/**
	 * An exact double square root, where Minecraft's MathHelper.sqrt rounds to float; normalize
	 * and distanceTo share this.
	 */
	public double func_72433_c() { return Math.sqrt(x * x + y * y + z * z); }
	public double length() { return func_72433_c(); }
	public double func_189985_c() { return x * x + y * y + z * z; }
	public double lengthSqr() { return func_189985_c(); }
	public double lengthSquared() { return func_189985_c(); }
	public Vector3d func_72432_b() { double l = func_72433_c(); return l < 1.0E-4 ? field_186680_a : new Vector3d(x / l, y / l, z / l); }
	public Vector3d normalize() { return func_72432_b(); }
	public double func_72438_d(Vector3d v) { return Math.sqrt(func_72436_e(v)); }
	public double distanceTo(Vector3d v) { return func_72438_d(v); }
	public double func_72436_e(Vector3d v) { return func_186679_c(v.x, v.y, v.z); }
	public double func_186679_c(double px, double py, double pz) { double dx = px - x, dy = py - y, dz = pz - z; return dx * dx + dy * dy + dz * dz; }
	/** Rotation about the Y axis by the angle in radians. */
	public Vector3d func_178785_b(float a) { double c = Math.cos(a), s = Math.sin(a); return new Vector3d(x * c + z * s, y, z * c - x * s); }

	/**
	 * Both rotation methods use exact sine and cosine, unlike Minecraft's lookup-table MathHelper
	 * values.
	 */
	public Vector3d yRot(float a) { return func_178785_b(a); }

	@Override public boolean equals(Object o) { return o instanceof Vector3d && Double.compare(((Vector3d) o).x, x) == 0 && Double.compare(((Vector3d) o).y, y) == 0 && Double.compare(((Vector3d) o).z, z) == 0; }
	@Override public int hashCode() { return Double.hashCode(x) * 961 + Double.hashCode(y) * 31 + Double.hashCode(z); }
	@Override public String toString() { return "(" + x + ", " + y + ", " + z + ")"; }
}
