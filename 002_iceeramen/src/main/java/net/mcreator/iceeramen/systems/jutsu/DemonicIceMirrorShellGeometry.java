/*
 * Models a shell as a 32-sided surface of revolution, in coordinates local to a center at its
 * base, built from five tapered ring layers and a flat top cap. The part list is built when the
 * class loads. It serves per-part bounds and swept-sphere beam hits. radiusAt and fitsHorizontal
 * drive the box containment tests: containmentCorrection pushes a box back inside, and
 * containedMotion removes the velocity that would undo that push.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.vector.Vector3d;

final class DemonicIceMirrorShellGeometry {
	static final int SECTORS = 32;
	/**
	 * Paired by index with RADII. The radii never grow with height, so the radius at a box's top
	 * is the narrowest it spans and the radius at its bottom is the widest.
	 */
	static final double[] HEIGHTS = {0.0D, 2.081D, 2.404D, 4.279D, 4.552D, 5.55D};
	static final double[] RADII = {5.645D, 5.352D, 5.352D, 4.376D, 4.063D, 2.187D};
	static final double HEIGHT = HEIGHTS[HEIGHTS.length - 1];
	static final double HALF_THICKNESS = 0.065D;
	static final double CLEARANCE = 0.14500000000000002D;
	/**
	 * 32 quads in each of five layers plus one cap gives 161 parts, which matches the count
	 * buildSurfaces produces.
	 */
	static final int PART_COUNT = SECTORS * (HEIGHTS.length - 1) + 1;
	private static final double EPS = 1.0E-8D;
	/**
	 * Declared after every constant that buildSurfaces and Surface read, because static fields
	 * initialize in text order. Indices run layer by layer, then by sector, with the cap last.
	 */
	private static final Surface[] SURFACES = buildSurfaces();

	private DemonicIceMirrorShellGeometry() {
	}

	static Surface[] surfaces() {
		return SURFACES;
	}

	static AxisAlignedBB[] createShellBounds(Vector3d center) {
		AxisAlignedBB[] result = new AxisAlignedBB[PART_COUNT];

		for (int i = 0; i < result.length; i++) {
			result[i] = SURFACES[i].bounds.func_191194_a(center);
		}

		return result;
	}

	static AxisAlignedBB bounds(Vector3d center) {
		return new AxisAlignedBB(-RADII[0], 0.0D, -RADII[0], RADII[0], HEIGHT, RADII[0])
				.func_186662_g(HALF_THICKNESS).func_191194_a(center);
	}

	/**
	 * Linearly interpolates between the rings around y, and clamps below the base to the base
	 * radius. Halfway up the first layer, y = 1.0405 gives t = 0.5 and a radius of 5.645 - 0.5 *
	 * 0.293 = 5.4985.
	 */
	static double radiusAt(double y) {
		for (int i = 1; i < HEIGHTS.length; i++) {
			if (y <= HEIGHTS[i]) {
				double t = Math.max(0.0D, (y - HEIGHTS[i - 1]) / (HEIGHTS[i] - HEIGHTS[i - 1]));

				return RADII[i - 1] + t * (RADII[i] - RADII[i - 1]);
			}
		}

		return RADII[RADII.length - 1];
	}

	/**
	 * Treats each height as a circle rather than the polygon. After rejecting boxes outside the
	 * padded height range, it compares the box point nearest the axis in X and Z to the radius at
	 * the box bottom.
	 */
	static boolean intersectsInterior(Vector3d center, AxisAlignedBB box, double padding) {
		AxisAlignedBB local = box.func_191194_a(center.func_186678_a(-1.0D));

		if (local.field_72337_e < -padding || local.field_72338_b > HEIGHT + padding) {
			return false;
		}

		double x = clamp(0.0D, local.field_72340_a, local.field_72336_d);
		double z = clamp(0.0D, local.field_72339_c, local.field_72334_f);
		double radius = radiusAt(Math.max(0.0D, local.field_72338_b)) + padding;

		return x * x + z * z <= radius * radius;
	}

	static boolean containsBox(Vector3d center, AxisAlignedBB box) {
		AxisAlignedBB local = box.func_191194_a(center.func_186678_a(-1.0D));

		// EPS lets a box lying exactly on a limit count as inside.
		return local.field_72338_b >= -EPS && local.field_72337_e <= HEIGHT - CLEARANCE + EPS
				&& fitsHorizontal(local, radiusAt(local.field_72337_e) - CLEARANCE);
	}

	/**
	 * Tests the box against the 32-gon whose corners sit on the given radius at the angles used by
	 * vertex. Each face normal points at a sector midpoint, at distance radius * cos(π/32) from
	 * the axis. The box fits when its farthest corner along every normal stays within that
	 * distance.
	 */
	private static boolean fitsHorizontal(AxisAlignedBB box, double radius) {
		double apothem = radius * Math.cos(Math.PI / SECTORS);

		for (int i = 0; i < SECTORS; i++) {
			double a = (i + 0.5D) * Math.PI * 2.0D / SECTORS;
			double nx = Math.cos(a);
			double nz = Math.sin(a);
			double support = nx * (nx > 0.0D ? box.field_72336_d : box.field_72340_a)
					+ nz * (nz > 0.0D ? box.field_72334_f : box.field_72339_c);

			if (support > apothem + EPS) {
				return false;
			}
		}

		return true;
	}

	/**
	 * A box that is too tall, or too wide even when centered on the floor, is sent straight there.
	 * Otherwise a bisection finds the highest base y at which the centered box still fits. The
	 * box's own base is then clamped into [0, that y], and a second bisection finds how much of
	 * its horizontal offset from the axis can stay.
	 */
	static Vector3d containmentCorrection(Vector3d center, AxisAlignedBB box) {
		if (containsBox(center, box)) {
			return Vector3d.field_186680_a;
		}

		AxisAlignedBB local = box.func_191194_a(center.func_186678_a(-1.0D));
		double height = local.func_216360_c();
		double cx = (local.field_72340_a + local.field_72336_d) * 0.5D;
		double cz = (local.field_72339_c + local.field_72334_f) * 0.5D;
		AxisAlignedBB centered = local.func_72317_d(-cx, -local.field_72338_b, -cz);

		if (height > HEIGHT - CLEARANCE || !fitsHorizontal(centered, radiusAt(height) - CLEARANCE)) {
			return new Vector3d(-cx, -local.field_72338_b, -cz);
		}

		double lowY = 0.0D;
		double highY = HEIGHT - CLEARANCE - height;

		for (int i = 0; i < SECTORS; i++) {
			double y = (lowY + highY) * 0.5D;

			if (fitsHorizontal(centered, radiusAt(y + height) - CLEARANCE)) {
				lowY = y;
			} else {
				highY = y;
			}
		}

		double y = clamp(local.field_72338_b, 0.0D, lowY);
		double r = radiusAt(y + height) - CLEARANCE;
		double low = 0.0D;
		double high = 1.0D;

		if (fitsHorizontal(centered.func_72317_d(cx, 0.0D, cz), r)) {
			low = 1.0D;
		} else {
			for (int i = 0; i < SECTORS; i++) {
				double t = (low + high) * 0.5D;

				if (fitsHorizontal(centered.func_72317_d(cx * t, 0.0D, cz * t), r)) {
					low = t;
				} else {
					high = t;
				}
			}
		}

		// With cx = 5 and low = 0.8, the X correction is 5 * (0.8 - 1) = -1, which leaves the box
		// center at 4.
		return new Vector3d(cx * (low - 1.0D), y - local.field_72338_b, cz * (low - 1.0D));
	}

	/**
	 * Projects out the part of motion that runs against the correction. For example, correction
	 * (-1, 0, 0) and motion (0.5, 0, 0.2) give a dot product of -0.5 over a squared length of 1,
	 * so the result is (0, 0, 0.2). Inward motion, or a near-zero correction, passes through
	 * unchanged.
	 */
	static Vector3d containedMotion(Vector3d motion, Vector3d correction) {
		double length = correction.func_189985_c();
		double outward = motion.func_72430_b(correction);

		return length > EPS && outward < 0.0D
				? motion.func_178788_d(correction.func_186678_a(outward / length))
				: motion;
	}

	static boolean intersectsDamageBeam(Vector3d center, Vector3d start, Vector3d end, double r0, double r1) {
		return firstHit(center, start, end, r0, r1) != null;
	}

	/**
	 * Finds the earliest contact of a sphere whose radius runs linearly from r0 to r1 along the
	 * segment, or returns null. Part bounds already include the half thickness, so only the
	 * triangle tests widen the radii by it.
	 */
	static Hit firstHit(Vector3d center, Vector3d start, Vector3d end, double r0, double r1) {
		if (r0 < 0.0D || r1 < 0.0D || !Double.isFinite(r0) || !Double.isFinite(r1)) {
			throw new IllegalArgumentException("Mirror sweep radii must be finite and non-negative.");
		}

		Hit nearest = null;
		Vector3d a = start.func_178788_d(center);
		Vector3d b = end.func_178788_d(center);

		for (int i = 0; i < SURFACES.length; i++) {
			Surface surface = SURFACES[i];

			if (!intersectsTaperedSegment(surface.bounds, a, b, r0, r1)) {
				continue;
			}

			for (Triangle triangle : surface.triangles) {
				double t = triangle.firstHit(a, b, r0 + HALF_THICKNESS, r1 + HALF_THICKNESS);

				if (Double.isFinite(t) && (nearest == null || t < nearest.t)) {
					nearest = new Hit(i, t, start.func_178787_e(end.func_178788_d(start).func_186678_a(t)));
				}
			}
		}

		return nearest;
	}

	static boolean intersectsTaperedSegment(AxisAlignedBB bounds, Vector3d start, Vector3d end, double r0,
			double r1) {
		// Shares the tapered beam versus box test used by the durable barriers.
		return DurableJutsuBarrierBeamGeometry.intersectsAabb(bounds, start, end, r0, r1);
	}

	private static double clamp(double v, double min, double max) {
		return Math.max(min, Math.min(max, v));
	}

	static final class Hit {
		final int part;
		final double t;
		final Vector3d point;

		Hit(int part, double t, Vector3d point) {
			this.part = part;
			this.t = t;
			this.point = point;
		}
	}

	static final class Surface {
		final Triangle[] triangles;
		final AxisAlignedBB bounds;

		/**
		 * Needs at least one triangle. The boxes over a-b and b-c together cover all three corners
		 * of each triangle.
		 */
		Surface(Triangle... triangles) {
			this.triangles = triangles;
			AxisAlignedBB box = new AxisAlignedBB(triangles[0].a, triangles[0].b);

			for (Triangle t : triangles) {
				box = box.func_111270_a(new AxisAlignedBB(t.a, t.b)).func_111270_a(new AxisAlignedBB(t.b, t.c));
			}

			this.bounds = box.func_186662_g(HALF_THICKNESS);
		}
	}

	static final class Triangle {
		final Vector3d a;
		final Vector3d b;
		final Vector3d c;

		Triangle(Vector3d a, Vector3d b, Vector3d c) {
			this.a = a;
			this.b = b;
			this.c = c;
		}

		Triangle offset(Vector3d v) {
			return new Triangle(a.func_178787_e(v), b.func_178787_e(v), c.func_178787_e(v));
		}

		/**
		 * Finds which corner, edge or face region p projects into. Inside the face, the weights vb
		 * and vc place the point.
		 */
		Vector3d closest(Vector3d p) {
			Vector3d ab = b.func_178788_d(a);
			Vector3d ac = c.func_178788_d(a);
			Vector3d ap = p.func_178788_d(a);
			double d1 = ab.func_72430_b(ap);
			double d2 = ac.func_72430_b(ap);

			if (d1 <= 0.0D && d2 <= 0.0D) {
				return a;
			}

			Vector3d bp = p.func_178788_d(b);
			double d3 = ab.func_72430_b(bp);
			double d4 = ac.func_72430_b(bp);

			if (d3 >= 0.0D && d4 <= d3) {
				return b;
			}

			double vc = d1 * d4 - d3 * d2;

			if (vc <= 0.0D && d1 >= 0.0D && d3 <= 0.0D) {
				return a.func_178787_e(ab.func_186678_a(d1 / (d1 - d3)));
			}

			Vector3d cp = p.func_178788_d(c);
			double d5 = ab.func_72430_b(cp);
			double d6 = ac.func_72430_b(cp);

			if (d6 >= 0.0D && d5 <= d6) {
				return c;
			}

			double vb = d5 * d2 - d1 * d6;

			if (vb <= 0.0D && d2 >= 0.0D && d6 <= 0.0D) {
				return a.func_178787_e(ac.func_186678_a(d2 / (d2 - d6)));
			}

			double va = d3 * d6 - d5 * d4;

			if (va <= 0.0D && d4 - d3 >= 0.0D && d5 - d6 >= 0.0D) {
				return b.func_178787_e(c.func_178788_d(b).func_186678_a((d4 - d3) / ((d4 - d3) + (d5 - d6))));
			}

			double inverse = 1.0D / (va + vb + vc);
			return a.func_178787_e(ab.func_186678_a(vb * inverse)).func_178787_e(ac.func_186678_a(vc * inverse));
		}

		private double gap(Vector3d start, Vector3d delta, double r0, double dr, double t) {
			Vector3d p = start.func_178787_e(delta.func_186678_a(t));

			return Math.sqrt(p.func_72436_e(closest(p))) - (r0 + dr * t);
		}

		/**
		 * Returns the first touching t in [0, 1], or NaN. The distance from a linearly moving
		 * point to a triangle is convex in t, and subtracting a linear radius keeps it convex, so
		 * 48 ternary steps find the minimum gap. If that minimum touches, a bisection on [0,
		 * minimum] finds where the gap first falls to EPS, keeping high on the touching side.
		 */
		double firstHit(Vector3d start, Vector3d end, double r0, double r1) {
			Vector3d delta = end.func_178788_d(start);

			if (gap(start, delta, r0, r1 - r0, 0.0D) <= EPS) {
				return 0.0D;
			}

			double low = 0.0D;
			double high = 1.0D;

			for (int i = 0; i < 48; i++) {
				double l = low + (high - low) / 3.0D;
				double r = high - (high - low) / 3.0D;

				if (gap(start, delta, r0, r1 - r0, l) < gap(start, delta, r0, r1 - r0, r)) {
					high = r;
				} else {
					low = l;
				}
			}

			double minimum = (low + high) * 0.5D;

			if (gap(start, delta, r0, r1 - r0, 1.0D) < gap(start, delta, r0, r1 - r0, minimum)) {
				minimum = 1.0D;
			}

			if (gap(start, delta, r0, r1 - r0, minimum) > EPS) {
				return Double.NaN;
			}

			low = 0.0D;
			high = minimum;

			for (int i = 0; i < 40; i++) {
				double t = (low + high) * 0.5D;

				if (gap(start, delta, r0, r1 - r0, t) <= EPS) {
					high = t;
				} else {
					low = t;
				}
			}

			return high;
		}
	}

	/**
	 * Each quad spans layers layer and layer + 1 between adjacent sectors, and sector 32 lands on
	 * angle 2π, which closes the ring. The cap fans out from the apex to the top ring, and both
	 * sit at HEIGHT.
	 */
	private static Surface[] buildSurfaces() {
		List<Surface> surfaces = new ArrayList<Surface>();

		for (int layer = 0; layer < HEIGHTS.length - 1; layer++) {
			for (int sector = 0; sector < SECTORS; sector++) {
				Vector3d a = vertex(layer, sector);
				Vector3d b = vertex(layer, sector + 1);
				Vector3d c = vertex(layer + 1, sector + 1);
				Vector3d d = vertex(layer + 1, sector);
				surfaces.add(new Surface(new Triangle(a, b, c), new Triangle(a, c, d)));
			}
		}

		Triangle[] cap = new Triangle[SECTORS];

		for (int i = 0; i < SECTORS; i++) {
			cap[i] = new Triangle(new Vector3d(0.0D, HEIGHT, 0.0D), vertex(HEIGHTS.length - 1, i),
					vertex(HEIGHTS.length - 1, i + 1));
		}

		surfaces.add(new Surface(cap));

		return surfaces.toArray(new Surface[0]);
	}

	private static Vector3d vertex(int layer, int sector) {
		double a = sector * Math.PI * 2.0D / SECTORS;
		return new Vector3d(RADII[layer] * Math.cos(a), HEIGHTS[layer], RADII[layer] * Math.sin(a));
	}
}
