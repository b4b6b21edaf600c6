/*
 * Builds test volumes (a sphere, an axis-aligned box and a cone) that find a point where a
 * mirror-shell triangle touches the volume, and map a point to the place an effect should come
 * from. Each factory passes two lambdas to volume(). One returns a point on the triangle inside
 * the volume, or null. The other is the origin mapper. The box and the cone cut the triangle down
 * with clip(), one half-space at a time. The cone then fans the cut polygon into triangles and
 * calls quadraticContact. That method works in coordinates where the cone is the set with
 * metric(p, p) ≤ 0.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.vector.Vector3d;

final class DemonicIceMirrorAreaGeometry {
	/**
	 * contact returns null when the triangle stays outside; the sphere and box return a fixed
	 * center from originFor for every point.
	 */
	interface Volume {
		Vector3d contact(DemonicIceMirrorShellGeometry.Triangle triangle);

		Vector3d originFor(Vector3d segmentPoint);
	}

	private DemonicIceMirrorAreaGeometry() {
		// Prevent instantiation of this utility type.
	}

	static Volume sphere(Vector3d center, double radius) {
		return volume(triangle -> {
			Vector3d contact = triangle.closest(center);
			// The 1.0E-8 slack accepts grazing contact; with radius 2, a closest point at squared
			// distance 2.25 is kept because 2.25 ≤ 4.
			return contact.func_72436_e(center) <= radius * radius + 1.0E-8D ? contact : null;
		}, point -> center);
	}

	static Volume box(AxisAlignedBB bounds, Vector3d center) {
		return volume(triangle -> {
			List<Vector3d> clipped = new ArrayList<>(Arrays.asList(triangle.a, triangle.b, triangle.c));
			clipped = clip(clipped, new Vector3d(1.0D, 0.0D, 0.0D), bounds.field_72336_d);
			// A negated normal with a negated bound keeps the side at or above the minimum: -x ≤
			// -minX means x ≥ minX.
			clipped = clip(clipped, new Vector3d(-1.0D, 0.0D, 0.0D), -bounds.field_72340_a);
			clipped = clip(clipped, new Vector3d(0.0D, 1.0D, 0.0D), bounds.field_72337_e);
			clipped = clip(clipped, new Vector3d(0.0D, -1.0D, 0.0D), -bounds.field_72338_b);
			clipped = clip(clipped, new Vector3d(0.0D, 0.0D, 1.0D), bounds.field_72334_f);
			clipped = clip(clipped, new Vector3d(0.0D, 0.0D, -1.0D), -bounds.field_72339_c);
			// Any vertex left after all six cuts lies inside the box, so the first one serves as
			// the contact.
			return clipped.isEmpty() ? null : clipped.get(0);
		}, point -> center);
	}

	static Volume cone(Vector3d origin, Vector3d direction, double length, double startRadius,
			double endRadius, double depth) {
		Vector3d forward = direction.func_72432_b();
		Vector3d right = KekkeiJutsuAimBasis.right(forward);
		Vector3d up = right.func_72431_c(forward).func_72432_b();
		// The max keeps a zero-length cone from dividing by zero.
		double slope = (endRadius - startRadius) / Math.max(1.0E-8D, length);
		// Maps a world point to (right offset, up offset / depth, cone radius at that axial
		// distance); depth stretches the cross-section into an ellipse along up.
		java.util.function.Function<Vector3d, Vector3d> coordinates = point -> {
			Vector3d delta = point.func_178788_d(origin);
			return new Vector3d(delta.func_72430_b(right), delta.func_72430_b(up) / depth,
					startRadius + slope * delta.func_72430_b(forward));
		};
		return volume(triangle -> {
			List<Vector3d> clipped = new ArrayList<>(Arrays.asList(triangle.a, triangle.b, triangle.c));

			// Clip the triangle to the slab between the cone's start and end planes.
			double forwardMin = origin.func_72430_b(forward);
			clipped = clip(clipped, forward, forwardMin + length);
			// Together with the previous cut, this keeps axial offsets from origin between 0 and
			// length.
			clipped = clip(clipped, forward.func_186678_a(-1.0D), -forwardMin);

			// A fan from vertex 0 covers the convex cut polygon; with fewer than three points the
			// loop does not run.
			for (int i = 1; i + 1 < clipped.size(); i++) {
				Vector3d contact = quadraticContact(
						new DemonicIceMirrorShellGeometry.Triangle(clipped.get(0), clipped.get(i), clipped.get(i + 1)),
						coordinates);
				if (contact != null) {
					return contact;
				}
			}
			// Fallback for cut results that are only a segment or a point, which the fan above
			// never tests.
			for (Vector3d point : clipped) {
				Vector3d mapped = coordinates.apply(point);
				if (metric(mapped, mapped) <= 1.0E-8D) {
					return point;
				}
			}
			return null;
		}, point -> {
			double axialDistance = point.func_178788_d(origin).func_72430_b(forward);
			// Projects onto the axis and clamps: with length 10, an axial distance of 12 gives
			// origin + 10·forward, and -3 gives origin.
			return origin.func_178787_e(forward.func_186678_a(Math.max(0.0D, Math.min(length, axialDistance))));
		});
	}

	private static Volume volume(Function<DemonicIceMirrorShellGeometry.Triangle, Vector3d> contact,
			Function<Vector3d, Vector3d> origin) {
		return new Volume() {
			@Override
			public Vector3d contact(DemonicIceMirrorShellGeometry.Triangle triangle) {
				return contact.apply(triangle);
			}

			@Override
			public Vector3d originFor(Vector3d segmentPoint) {
				return origin.apply(segmentPoint);
			}
		};
	}

	/**
	 * Keeps the part of a closed polygon where dot(p, normal) ≤ maximum. Starting from the last
	 * vertex handles the closing edge. With normal +x and maximum 3, an edge from x=1 (distance
	 * -2) to x=5 (distance 2) gets a new point at fraction -2 / (-2 - 2) = 0.5, which is x=3.
	 */
	private static List<Vector3d> clip(List<Vector3d> points, Vector3d normal, double maximum) {
		List<Vector3d> clipped = new ArrayList<>();
		if (points.isEmpty()) {
			return clipped;
		}
		Vector3d previous = points.get(points.size() - 1);
		double previousDistance = previous.func_72430_b(normal) - maximum;
		for (Vector3d current : points) {
			double currentDistance = current.func_72430_b(normal) - maximum;
			if ((previousDistance <= 0.0D) != (currentDistance <= 0.0D)) {
				clipped.add(previous.func_178787_e(current.func_178788_d(previous)
						.func_186678_a(previousDistance / (previousDistance - currentDistance))));
			}
			if (currentDistance <= 0.0D) {
				clipped.add(current);
			}
			previous = current;
			previousDistance = currentDistance;
		}
		return clipped;
	}

	/**
	 * Finds the smallest metric value over the triangle. It checks each vertex, each edge's
	 * stationary point clamped to [0, 1], and the interior stationary point when it lies inside.
	 * The winning parameters are reapplied to the world vertices, and that point is returned only
	 * when the value is ≤ 1.0E-8.
	 */
	private static Vector3d quadraticContact(DemonicIceMirrorShellGeometry.Triangle triangle,
			java.util.function.Function<Vector3d, Vector3d> coordinates) {
		Vector3d[] vertices = new Vector3d[] {
				triangle.a, triangle.b, triangle.c
		};
		Vector3d bestWorld = triangle.a;
		double bestValue = Double.POSITIVE_INFINITY;
		for (int i = 0; i < 3; i++) {
			Vector3d firstWorld = vertices[i];
			Vector3d secondWorld = vertices[(i + 1) % 3];
			Vector3d first = coordinates.apply(firstWorld);
			Vector3d edge = coordinates.apply(secondWorld).func_178788_d(first);
			double denominator = metric(edge, edge);
			// A non-positive edge metric is possible here because the form is indefinite, so t
			// then falls back to 0.
			double t = denominator > 1.0E-12D
					? Math.max(0.0D, Math.min(1.0D, -metric(first, edge) / denominator)) : 0.0D;
			Vector3d point = first.func_178787_e(edge.func_186678_a(t));
			double value = metric(point, point);
			if (value < bestValue) {
				bestValue = value;
				bestWorld = firstWorld.func_178787_e(secondWorld.func_178788_d(firstWorld).func_186678_a(t));
			}
			value = metric(first, first);
			if (value < bestValue) {
				bestValue = value;
				bestWorld = firstWorld;
			}
		}
		Vector3d first = coordinates.apply(triangle.a);
		Vector3d firstEdge = coordinates.apply(triangle.b).func_178788_d(first);
		Vector3d secondEdge = coordinates.apply(triangle.c).func_178788_d(first);
		double a11 = metric(firstEdge, firstEdge);
		double a12 = metric(firstEdge, secondEdge);
		double a22 = metric(secondEdge, secondEdge);
		double b1 = metric(first, firstEdge);
		double b2 = metric(first, secondEdge);
		double determinant = a11 * a22 - a12 * a12;
		if (Math.abs(determinant) > 1.0E-12D) {
			// Solves a11·u + a12·v = -b1 and a12·u + a22·v = -b2, where the gradient of the
			// quadratic is zero.
			double u = (a12 * b2 - a22 * b1) / determinant;
			double v = (a12 * b1 - a11 * b2) / determinant;
			if (u >= 0.0D && v >= 0.0D && u + v <= 1.0D) {
				Vector3d point = first.func_178787_e(firstEdge.func_186678_a(u))
						.func_178787_e(secondEdge.func_186678_a(v));
				if (metric(point, point) < bestValue) {
					bestValue = metric(point, point);
					bestWorld = triangle.a
							.func_178787_e(triangle.b.func_178788_d(triangle.a).func_186678_a(u))
							.func_178787_e(triangle.c.func_178788_d(triangle.a).func_186678_a(v));
				}
			}
		}
		return bestValue <= 1.0E-8D ? bestWorld : null;
	}

	/**
	 * x·x + y·y − z·z. With z holding the cone radius, a point at right offset 1 where the radius
	 * is 2 gives 1 − 4 = −3, which is inside.
	 */
	private static double metric(Vector3d a, Vector3d b) {
		return a.field_72450_a * b.field_72450_a + a.field_72448_b * b.field_72448_b
				- a.field_72449_c * b.field_72449_c;
	}
}
