// Stand-in for Minecraft (host, not rebuilt): net.minecraft.util.math.AxisAlignedBB, only the members the mod calls.
package net.minecraft.util.math;

import java.util.Optional;
import net.minecraft.util.math.vector.Vector3d;

public class AxisAlignedBB {
	public final double field_72340_a, field_72338_b, field_72339_c, field_72336_d, field_72337_e, field_72334_f;
	public final double minX, minY, minZ, maxX, maxY, maxZ;

	public AxisAlignedBB(double x1, double y1, double z1, double x2, double y2, double z2) {
		field_72340_a = minX = Math.min(x1, x2); field_72338_b = minY = Math.min(y1, y2); field_72339_c = minZ = Math.min(z1, z2);
		field_72336_d = maxX = Math.max(x1, x2); field_72337_e = maxY = Math.max(y1, y2); field_72334_f = maxZ = Math.max(z1, z2);
	}
	public AxisAlignedBB(BlockPos p) { this(p.func_177958_n(), p.func_177956_o(), p.func_177952_p(), p.func_177958_n() + 1, p.func_177956_o() + 1, p.func_177952_p() + 1); }
	public AxisAlignedBB(BlockPos a, BlockPos b) { this(a.func_177958_n(), a.func_177956_o(), a.func_177952_p(), b.func_177958_n(), b.func_177956_o(), b.func_177952_p()); }
	public AxisAlignedBB(Vector3d a, Vector3d b) { this(a.field_72450_a, a.field_72448_b, a.field_72449_c, b.field_72450_a, b.field_72448_b, b.field_72449_c); }

	public double func_216364_b() { return maxX - minX; }
	public double func_216360_c() { return maxY - minY; }
	public double func_216362_d() { return maxZ - minZ; }
	public double func_72320_b() { return (func_216364_b() + func_216360_c() + func_216362_d()) / 3.0; }
	public Vector3d func_189972_c() { return new Vector3d((minX + maxX) / 2, (minY + maxY) / 2, (minZ + maxZ) / 2); }
	public Vector3d getCenter() { return func_189972_c(); }

	public AxisAlignedBB func_72317_d(double x, double y, double z) { return new AxisAlignedBB(minX + x, minY + y, minZ + z, maxX + x, maxY + y, maxZ + z); }
	public AxisAlignedBB func_191194_a(Vector3d v) { return func_72317_d(v.field_72450_a, v.field_72448_b, v.field_72449_c); }
	public AxisAlignedBB func_186670_a(BlockPos p) { return func_72317_d(p.func_177958_n(), p.func_177956_o(), p.func_177952_p()); }
	public AxisAlignedBB func_72314_b(double x, double y, double z) { return new AxisAlignedBB(minX - x, minY - y, minZ - z, maxX + x, maxY + y, maxZ + z); }
	public AxisAlignedBB func_186662_g(double d) { return func_72314_b(d, d, d); }
	public AxisAlignedBB inflate(double d) { return func_186662_g(d); }
	public AxisAlignedBB grow(double d) { return func_186662_g(d); }
	public AxisAlignedBB func_186664_h(double d) { return func_186662_g(-d); }
	/** Stretches the box in the direction of each given component. */
	public AxisAlignedBB func_72321_a(double x, double y, double z) {
		return new AxisAlignedBB(x < 0 ? minX + x : minX, y < 0 ? minY + y : minY, z < 0 ? minZ + z : minZ, x > 0 ? maxX + x : maxX, y > 0 ? maxY + y : maxY, z > 0 ? maxZ + z : maxZ);
	}
	public AxisAlignedBB func_216361_a(Vector3d v) { return func_72321_a(v.field_72450_a, v.field_72448_b, v.field_72449_c); }
	public AxisAlignedBB func_111270_a(AxisAlignedBB o) { return new AxisAlignedBB(Math.min(minX, o.minX), Math.min(minY, o.minY), Math.min(minZ, o.minZ), Math.max(maxX, o.maxX), Math.max(maxY, o.maxY), Math.max(maxZ, o.maxZ)); }
	public AxisAlignedBB minmax(AxisAlignedBB o) { return func_111270_a(o); }
	public AxisAlignedBB union(AxisAlignedBB o) { return func_111270_a(o); }
	public boolean func_72326_a(AxisAlignedBB o) { return minX < o.maxX && maxX > o.minX && minY < o.maxY && maxY > o.minY && minZ < o.maxZ && maxZ > o.minZ; }
	public boolean intersects(AxisAlignedBB o) { return func_72326_a(o); }
	public boolean func_197744_e(double x, double y, double z) { return x >= minX && x < maxX && y >= minY && y < maxY && z >= minZ && z < maxZ; }
	public boolean func_72318_a(Vector3d v) { return v.field_72450_a >= minX && v.field_72450_a < maxX && v.field_72448_b >= minY && v.field_72448_b < maxY && v.field_72449_c >= minZ && v.field_72449_c < maxZ; }

	/** First point where the segment from a to b enters the box (slab method), if any. */
	public Optional<Vector3d> func_216365_b(Vector3d a, Vector3d b) {
		double[] from = {a.field_72450_a, a.field_72448_b, a.field_72449_c}, d = {b.field_72450_a - from[0], b.field_72448_b - from[1], b.field_72449_c - from[2]};
		double[] lo = {minX, minY, minZ}, hi = {maxX, maxY, maxZ};
		// Starting t0 at 0 means a segment that starts inside the box gives its own start point
		// here. Minecraft looks only for a face the segment enters through, so it gives empty in
		// that case.
		double t0 = 0, t1 = 1;
		for (int i = 0; i < 3; i++) {
			if (Math.abs(d[i]) < 1.0E-12) { if (from[i] < lo[i] || from[i] > hi[i]) return Optional.empty(); continue; }
			double u = (lo[i] - from[i]) / d[i], v = (hi[i] - from[i]) / d[i];
			t0 = Math.max(t0, Math.min(u, v)); t1 = Math.min(t1, Math.max(u, v));
			if (t0 > t1) return Optional.empty();
		}
		return Optional.of(new Vector3d(from[0] + d[0] * t0, from[1] + d[1] * t0, from[2] + d[2] * t0));
	}

	/**
	 * Compares with ==, so 0.0 and -0.0 count as equal and NaN never equals itself. Minecraft
	 * compares each bound with Double.compare.
	 */
	@Override public boolean equals(Object o) {
		if (!(o instanceof AxisAlignedBB)) return false;
		AxisAlignedBB b = (AxisAlignedBB) o;
		return b.minX == minX && b.minY == minY && b.minZ == minZ && b.maxX == maxX && b.maxY == maxY && b.maxZ == maxZ;
	}
	@Override public int hashCode() { return java.util.Arrays.hashCode(new double[] {minX, minY, minZ, maxX, maxY, maxZ}); }
	@Override public String toString() { return "AABB[" + minX + ", " + minY + ", " + minZ + "] -> [" + maxX + ", " + maxY + ", " + maxZ + "]"; }
}
