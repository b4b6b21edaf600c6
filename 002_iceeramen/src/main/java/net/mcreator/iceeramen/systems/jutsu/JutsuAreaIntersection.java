/*
 * Tests whether an axis-aligned box overlaps a capsule, a spherical shell, an upright cylinder, or
 * a circular or elliptical cone frustum. The capsule reduces to two end spheres plus an
 * equal-radius cone. Both cone tests go through a GJK loop. `support` supplies points of the
 * frustum-minus-box difference. `advance`, `line` and `triangle` shrink the working simplex and
 * pick the next search direction. They edit one shared list in place, with the newest point at
 * index 0, and `reset` rewrites it.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.vector.Vector3d;

public final class JutsuAreaIntersection {
	/**
	 * Compared against squared lengths, so a vector shorter than about 1e-6 counts as zero.
	 */
	private static final double EPSILON = 1e-12;

	/**
	 * Null, NaN or negative input yields false. Because && binds tighter than ||, the length check
	 * only guards the cone call. A zero-length segment is tested as a single sphere at both ends.
	 */
	public static boolean capsule(Vector3d start, Vector3d end, double radius, AxisAlignedBB bounds) {
		if (start == null || end == null || bounds == null || !Double.isFinite(radius) || radius < 0.0)
			return false;
		Vector3d segment = end.func_178788_d(start);
		return JutsuEffectContext.sphereIntersects(start, radius, bounds)
				|| JutsuEffectContext.sphereIntersects(end, radius, bounds) || segment.func_189985_c() > EPSILON
				&& cone(start, segment, segment.func_72433_c(), radius, radius, bounds);
	}

	/**
	 * The shell touches the box only when the box reaches the outer sphere and does not sit wholly
	 * inside the inner hollow.
	 */
	public static boolean sphericalShell(Vector3d center, double innerRadius, double outerRadius, AxisAlignedBB bounds) {
		if (center == null || bounds == null || !Double.isFinite(innerRadius) || !Double.isFinite(outerRadius)
				|| innerRadius < 0.0 || outerRadius < innerRadius
				|| !JutsuEffectContext.sphereIntersects(center, outerRadius, bounds))
			return false;
		// Each axis takes the larger distance to either face, so dx, dy, dz locate the farthest
		// corner. For example, with the center at the origin, box [-1,1]^3 and inner radius 2, the
		// farthest corner is about 1.73 away, so the result is false.
		double dx = Math.max(Math.abs(bounds.field_72340_a - center.field_72450_a),
				Math.abs(bounds.field_72336_d - center.field_72450_a));
		double dy = Math.max(Math.abs(bounds.field_72338_b - center.field_72448_b),
				Math.abs(bounds.field_72337_e - center.field_72448_b));
		double dz = Math.max(Math.abs(bounds.field_72339_c - center.field_72449_c),
				Math.abs(bounds.field_72334_f - center.field_72449_c));
		return dx * dx + dy * dy + dz * dz >= innerRadius * innerRadius;
	}

	private JutsuAreaIntersection() {
	}

	/**
	 * Needs the box's Y span to overlap [minimumY, maximumY]. It then clamps the center into the
	 * box in X and Z and compares that nearest point with the radius. For example, with box x in
	 * [3,5], center x 0 and radius 3, dx is 3 and 9 <= 9 is true, so touching counts. No null
	 * checks are made here.
	 */
	public static boolean cylinder(Vector3d center, double radius, double minimumY, double maximumY, AxisAlignedBB bounds) {
		if (bounds.field_72337_e < minimumY || bounds.field_72338_b > maximumY)
			return false;
		double dx = Math.max(bounds.field_72340_a, Math.min(center.field_72450_a, bounds.field_72336_d)) - center.field_72450_a;
		double dz = Math.max(bounds.field_72339_c, Math.min(center.field_72449_c, bounds.field_72334_f)) - center.field_72449_c;
		return dx * dx + dz * dz <= radius * radius;
	}

	public static boolean cone(Vector3d origin, Vector3d direction, double length, double startRadius, double endRadius,
			AxisAlignedBB bounds) {
		// A ratio of 1 makes the cross-section circular.
		return ellipticalCone(origin, direction, length, startRadius, endRadius, 1, bounds);
	}

	/**
	 * GJK test on the Minkowski difference of the (elliptical) cone frustum and the box.
	 */
	public static boolean ellipticalCone(Vector3d origin, Vector3d direction, double length, double startRadius,
			double endRadius, double verticalRadiusRatio, AxisAlignedBB bounds) {
		// Length 0 is accepted and gives a flat disc. A zero direction vector gives false because
		// no axis can be derived from it.
		if (origin == null || direction == null || bounds == null || !Double.isFinite(length) || length < 0.0
				|| !Double.isFinite(startRadius) || startRadius < 0.0 || !Double.isFinite(endRadius) || endRadius < 0.0
				|| !Double.isFinite(verticalRadiusRatio) || verticalRadiusRatio <= 0.0
				|| direction.func_189985_c() < EPSILON)
			return false;
		Vector3d axis = direction.func_72432_b();
		// The first search points from the middle of the axis toward the box center. If the two
		// coincide, +X is used.
		Vector3d search = bounds.func_189972_c()
				.func_178788_d(origin.func_178787_e(axis.func_186678_a(length * 0.5)));
		if (search.func_189985_c() < EPSILON)
			search = new Vector3d(1.0, 0.0, 0.0);
		List<Vector3d> simplex = new ArrayList<>(4);
		Vector3d point = support(origin, axis, length, startRadius, endRadius, verticalRadiusRatio, bounds, search);
		simplex.add(point);
		// Each later search aims from the newest point back toward the origin of the difference
		// space.
		search = point.func_186678_a(-1.0);
		for (int iteration = 0; iteration < 48; iteration++) {
			// A vanishing search direction means the origin lies on the current simplex, which
			// counts as touching.
			if (search.func_189985_c() < EPSILON)
				return true;
			Vector3d support = support(origin, axis, length, startRadius, endRadius, verticalRadiusRatio, bounds, search);
			// If the farthest point cannot reach past the origin, the shapes are separated. The
			// small negative tolerance lets exact contact count as a hit.
			if (support.func_72430_b(search) < -1.0E-9)
				return false;
			// Inserted at index 0 because `advance` treats the first entry as the newest vertex.
			simplex.add(0, support);
			search = advance(simplex);
			if (search == null)
				return true;
		}
		// Running out of 48 iterations is reported as an intersection.
		return true;
	}

	/**
	 * Returns the farthest frustum point in `direction` minus the farthest box point in the
	 * opposite direction.
	 */
	private static Vector3d support(Vector3d origin, Vector3d axis, double length, double startRadius, double endRadius,
			double verticalRadiusRatio, AxisAlignedBB bounds, Vector3d direction) {
		double along = direction.func_72430_b(axis);
		Vector3d perpendicular = direction.func_178788_d(axis.func_186678_a(along));
		Vector3d firstBasis = KekkeiJutsuAimBasis.right(axis);
		Vector3d secondBasis = firstBasis.func_72431_c(axis).func_72432_b();
		double firstComponent = perpendicular.func_72430_b(firstBasis);
		double secondComponent = perpendicular.func_72430_b(secondBasis);
		double perpendicularLength = Math.sqrt(firstComponent * firstComponent
				+ secondComponent * secondComponent * verticalRadiusRatio * verticalRadiusRatio);
		// Compares how far the end ring and the start ring reach along `direction`. This
		// projection difference chooses which ring holds the extreme point.
		boolean cap = along * length + perpendicularLength * (endRadius - startRadius) > 0.0;
		Vector3d ringCenter = cap ? origin.func_178787_e(axis.func_186678_a(length)) : origin;
		// When the direction is parallel to the axis there is no sideways part, and the ring
		// center itself is used.
		if (perpendicularLength > EPSILON) {
			// The support of an ellipse with semi-axes r and r·ratio: the second component is
			// weighted by ratio squared and normalised by perpendicularLength, then scaled by the
			// chosen ring's radius.
			Vector3d ellipticalDirection = firstBasis.func_186678_a(firstComponent)
					.func_178787_e(secondBasis.func_186678_a(secondComponent * verticalRadiusRatio * verticalRadiusRatio))
					.func_186678_a((cap ? endRadius : startRadius) / perpendicularLength);
			ringCenter = ringCenter.func_178787_e(ellipticalDirection);
		}
		// Choosing the minimum face on each non-negative axis gives the box corner farthest in the
		// opposite direction.
		Vector3d corner = new Vector3d(direction.field_72450_a >= 0.0 ? bounds.field_72340_a : bounds.field_72336_d,
				direction.field_72448_b >= 0.0 ? bounds.field_72338_b : bounds.field_72337_e,
				direction.field_72449_c >= 0.0 ? bounds.field_72339_c : bounds.field_72334_f);
		return ringCenter.func_178788_d(corner);
	}

	private static Vector3d advance(List<Vector3d> simplex) {
		// `origin` is the vector from the newest vertex toward the origin.
		Vector3d a = simplex.get(0), origin = a.func_186678_a(-1.0);
		if (simplex.size() == 2) {
			return line(simplex, a, simplex.get(1), origin);
		}
		if (simplex.size() == 3) {
			return triangle(simplex, a, simplex.get(1), simplex.get(2), origin);
		}
		Vector3d b = simplex.get(1), c = simplex.get(2), d = simplex.get(3);
		// The three faces that contain the newest vertex. The third entry of each row is the
		// vertex opposite that face.
		Vector3d[][] faces = { { b, c, d }, { c, d, b }, { d, b, c } };
		for (Vector3d[] face : faces) {
			Vector3d normal = face[0].func_178788_d(a).func_72431_c(face[1].func_178788_d(a));
			// Flips the normal so it points away from the opposite vertex, making it an outward
			// normal.
			if (normal.func_72430_b(face[2].func_178788_d(a)) > 0.0)
				normal = normal.func_186678_a(-1.0);
			if (normal.func_72430_b(origin) > 0.0) {
				reset(simplex, a, face[0], face[1]);
				return triangle(simplex, a, face[0], face[1], origin);
			}
		}
		// The origin is behind all three faces, so the tetrahedron encloses it.
		return null;
	}

	private static Vector3d line(List<Vector3d> simplex, Vector3d a, Vector3d b, Vector3d origin) {
		Vector3d ab = b.func_178788_d(a);
		// If the origin lies past `a` toward `b`, the edge is kept. The double cross product gives
		// the edge's perpendicular toward the origin. Otherwise only `a` remains.
		if (ab.func_72430_b(origin) > 0.0) {
			reset(simplex, a, b);
			return ab.func_72431_c(origin).func_72431_c(ab);
		}
		reset(simplex, a);
		return origin;
	}

	private static Vector3d triangle(List<Vector3d> simplex, Vector3d a, Vector3d b, Vector3d c,
			Vector3d origin) {
		Vector3d ab = b.func_178788_d(a), ac = c.func_178788_d(a);
		Vector3d normal = ab.func_72431_c(ac);
		// The origin is outside edge ac: keep ac if the origin is along it, else fall back to the
		// ab edge case.
		if (normal.func_72431_c(ac).func_72430_b(origin) > 0.0) {
			if (ac.func_72430_b(origin) > 0.0) {
				reset(simplex, a, c);
				return ac.func_72431_c(origin).func_72431_c(ac);
			}
			return line(simplex, a, b, origin);
		} else if (ab.func_72431_c(normal).func_72430_b(origin) > 0.0) {
			return line(simplex, a, b, origin);
		}
		// The origin is inside the prism over the triangle, and the search goes to whichever side
		// of the plane holds it.
		if (normal.func_72430_b(origin) >= 0.0)
			return normal;
		// Swapping b and c matches the winding to the flipped normal.
		reset(simplex, a, c, b);
		return normal.func_186678_a(-1.0);
	}

	/**
	 * Order matters because index 0 must stay the newest vertex.
	 */
	private static void reset(List<Vector3d> simplex, Vector3d... points) {
		simplex.clear();
		for (Vector3d point : points)
			simplex.add(point);
	}
}
