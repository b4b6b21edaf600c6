/*
 * Builds closed polygon meshes for flame volumes in three shapes: elliptical tubes swept through a
 * chain of centers, prisms extruded from a 2D outline, and rings extruded between an outer and an
 * inner outline. Each builder validates its input, pushes vertices into a private Mesh that
 * returns their indices, and records faces as arrays of those indices. It then creates an
 * InfernoFlameHull from the points, the faces, the inflation and one or two trail contours.
 * Inflation grows every shape: it widens radii, moves outline points away from their centroid and
 * pushes ends and depths outward. Geometry runs on the finite double Vec and is narrowed to float
 * points only when stored.
 */
package net.mcreator.iceeramen.client.render.inferno;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Static builders for Inferno flame volumes. */
@OnlyIn(Dist.CLIENT)
public final class InfernoFlameHullBuilder {
	/** Plane containing an explicitly authored extrusion outline. */
	public enum Plane {
		/** Vertical X/Y outline with Z depth. */
		XY,
		/** Horizontal X/Z outline with vertical Y depth. */
		XZ,
		/** Vertical Y/Z outline with X depth. */
		YZ
	}

	/** Local 2D outline vertex. */
	public static final class Point2 {
		/**
		 * Outline coordinates; embed maps u and v onto two world axes chosen by the plane.
		 */
		private final float u;
		private final float v;

		/**
		 * Non-finite input is rejected here, so the area and offset math that follows only sees
		 * finite numbers.
		 */
		private Point2(float u, float v) {
			requireFinite(u, "outline u");
			requireFinite(v, "outline v");
			this.u = u;
			this.v = v;
		}
	}

	/** Elliptical cross-section placed at an explicit sweep center. */
	public static final class CrossSection {
		private final Vec center;
		private final float radiusA;
		private final float radiusB;

		/**
		 * radiusA spans the ring's right axis and radiusB its up axis; both must be strictly
		 * positive before inflation is added.
		 */
		private CrossSection(float x, float y, float z, float radiusA, float radiusB) {
			requireFinite(x, "section x");
			requireFinite(y, "section y");
			requireFinite(z, "section z");
			requireFinite(radiusA, "section radius a");
			requireFinite(radiusB, "section radius b");
			if (radiusA <= 0 || radiusB <= 0)
				throw new IllegalArgumentException("Inferno swept sections require positive radii.");
			this.center = new Vec(x, y, z);
			this.radiusA = radiusA;
			this.radiusB = radiusB;
		}
	}

	private InfernoFlameHullBuilder() {
	}

	public static Point2 point(float u, float v) {
		return new Point2(u, v);
	}

	public static CrossSection section(float x, float y, float z, float radiusA, float radiusB) {
		return new CrossSection(x, y, z, radiusA, radiusB);
	}

	/**
	 * Builds a closed side-N cross-section cylinder through ordered explicit centers. Inflation moves
	 * each ring outward and extends endpoints outward along the sweep direction.
	 */
	public static InfernoFlameHull swept(String id, float inflation, int sides, CrossSection... sections) {
		// An even side count puts vertex sides/2 exactly opposite vertex 0 (angle π), which the
		// silhouette relies on. For example, six sides give angles 0°, 60° … 300°, with side 3 at
		// 180°.
		if (sections == null || sections.length < 2 || sides < 4 || sides > 12 || (sides & 1) != 0)
			throw new IllegalArgumentException("Inferno swept hulls require 2+ sections and an even 4-12 side count.");
		Mesh mesh = new Mesh();
		Vec[] centers = new Vec[sections.length];
		for (int i = 0; i < sections.length; i++) {
			if (sections[i] == null)
				throw new IllegalArgumentException("Inferno swept hull sections cannot be null.");
			centers[i] = sections[i].center;
		}
		// normalize throws if the first two or the last two centers coincide.
		Vec startForward = centers[1].subtract(centers[0]).normalize();
		Vec endForward = centers[centers.length - 1].subtract(centers[centers.length - 2]).normalize();
		// The end centers are pushed out along their end tangents. For example, centers (0,0,0)
		// and (0,1,0) with inflation 0.1 move the first center to (0,-0.1,0).
		centers[0] = centers[0].subtract(startForward.scale(inflation));
		centers[centers.length - 1] = centers[centers.length - 1].add(endForward.scale(inflation));
		int[][] rings = new int[sections.length][sides];
		Vec previousRight = null;
		Vec[][] ringPoints = new Vec[sections.length][sides];
		for (int section = 0; section < sections.length; section++) {
			Vec forward;
			// End rings use one-sided tangents; interior rings use the central difference of their
			// neighbours.
			if (section == 0)
				forward = centers[1].subtract(centers[0]).normalize();
			else if (section == sections.length - 1)
				forward = centers[section].subtract(centers[section - 1]).normalize();
			else
				forward = centers[section + 1].subtract(centers[section - 1]).normalize();
			// Carrying the previous right vector forward keeps consecutive rings from twisting
			// about the path; up completes the frame as forward × right.
			Vec right = transportedNormal(forward, previousRight);
			Vec up = forward.cross(right).normalize();
			previousRight = right;
			// Inflation is added to both semi-axes, so every ring grows by the same absolute
			// amount.
			float a = sections[section].radiusA + inflation;
			float b = sections[section].radiusB + inflation;
			for (int side = 0; side < sides; side++) {
				// The cosine term runs along right scaled by a, and the sine term runs along up
				// scaled by b, tracing the ellipse.
				double angle = Math.PI * 2.0D * side / sides;
				Vec point = centers[section].add(right.scale(Math.cos(angle) * a))
						.add(up.scale(Math.sin(angle) * b));
				ringPoints[section][side] = point;
				rings[section][side] = mesh.add(point);
			}
		}
		// Each pair of consecutive rings is joined by one quad per side; the modulo wraps the last
		// side back to side 0.
		for (int section = 0; section < rings.length - 1; section++) {
			for (int side = 0; side < sides; side++) {
				int next = (side + 1) % sides;
				mesh.face(rings[section][side], rings[section][next], rings[section + 1][next], rings[section + 1][side]);
			}
		}
		// The caps fan out from the shifted end centers. The start fan lists next before side and
		// the end fan lists side before next, so the two caps wind in opposite directions.
		int startCap = mesh.add(centers[0]);
		int endCap = mesh.add(centers[centers.length - 1]);
		for (int side = 0; side < sides; side++) {
			int next = (side + 1) % sides;
			mesh.face(startCap, rings[0][next], rings[0][side]);
			mesh.face(endCap, rings[rings.length - 1][side], rings[rings.length - 1][next]);
		}
		// Goes down the path along side 0 of each ring and comes back along side sides/2, giving
		// one closed outline of both flanks.
		java.util.List<InfernoFlameHull.Point> silhouette = new java.util.ArrayList<>(sections.length * 2);
		for (int section = 0; section < sections.length; section++)
			silhouette.add(ringPoints[section][0].point());
		for (int section = sections.length - 1; section >= 0; section--)
			silhouette.add(ringPoints[section][sides / 2].point());
		return mesh.finish(id, inflation, java.util.Collections.singletonList(
				new InfernoFlameHull.TrailContour("silhouette", false, silhouette)));
	}

	/** Builds a closed prism from an outline contour. */
	public static InfernoFlameHull extruded(String id, Plane plane, float minDepth, float maxDepth,
			float inflation, Point2... outline) {
		// Validation may reverse the outline array in place so that its signed area is positive.
		validateExtrusion(plane, minDepth, maxDepth, outline);
		Point2[] expanded = offset(outline, inflation);
		Mesh mesh = new Mesh();
		int count = expanded.length;
		int[] lower = new int[count];
		int[] upper = new int[count];
		for (int i = 0; i < count; i++) {
			// Depth extends by inflation at both ends, matching the outward push of the outline.
			lower[i] = mesh.add(embed(plane, expanded[i], minDepth - inflation));
			upper[i] = mesh.add(embed(plane, expanded[i], maxDepth + inflation));
		}
		int[] lowerFace = new int[count];
		int[] upperFace = new int[count];
		for (int i = 0; i < count; i++) {
			// The lower cap is stored in reverse order, so it winds opposite to the upper cap.
			lowerFace[i] = lower[count - i - 1];
			upperFace[i] = upper[i];
		}
		mesh.face(lowerFace);
		mesh.face(upperFace);
		for (int i = 0; i < count; i++) {
			int next = (i + 1) % count;
			mesh.face(lower[i], lower[next], upper[next], upper[i]);
		}
		// The trail sits at the middle of the uninflated depth range but follows the inflated
		// outline.
		float trailDepth = (minDepth + maxDepth) * 0.5F;
		java.util.List<InfernoFlameHull.Point> trail = new java.util.ArrayList<>(count);
		for (Point2 point : expanded) {
			trail.add(embed(plane, point, trailDepth).point());
		}
		return mesh.finish(id, inflation, java.util.Collections.singletonList(
				new InfernoFlameHull.TrailContour("silhouette", false, trail)));
	}

	/** Builds a closed extruded ring between an outer and an inner contour. */
	public static InfernoFlameHull extrudedRing(String id, Plane plane, float minDepth, float maxDepth,
			float inflation, Point2[] outer, Point2[] inner) {
		validateExtrusion(plane, minDepth, maxDepth, outer);
		// The inner contour must match the outer count, because vertex i of each is paired into
		// the same quads.
		if (inner == null || inner.length != outer.length || inner.length < 4)
			throw new IllegalArgumentException(
					"Inferno ring hulls require matching outer and inner contours with 4+ points.");
		validateExtrusion(plane, minDepth, maxDepth, inner);
		Point2[] expandedOuter = offset(outer, inflation);
		// Negative inflation pulls the inner contour toward its centroid, so the wall thickens on
		// both sides. An inner point 0.2 from its centroid with inflation 0.25 collapses, and
		// offset throws.
		Point2[] pulledInner = offset(inner, -inflation);
		Mesh mesh = new Mesh();
		int count = expandedOuter.length;
		int[] lowerOuter = new int[count];
		int[] upperOuter = new int[count];
		int[] lowerInner = new int[count];
		int[] upperInner = new int[count];
		for (int i = 0; i < count; i++) {
			lowerOuter[i] = mesh.add(embed(plane, expandedOuter[i], minDepth - inflation));
			upperOuter[i] = mesh.add(embed(plane, expandedOuter[i], maxDepth + inflation));
			lowerInner[i] = mesh.add(embed(plane, pulledInner[i], minDepth - inflation));
			upperInner[i] = mesh.add(embed(plane, pulledInner[i], maxDepth + inflation));
		}
		// Each edge gets four quads: top annulus, bottom annulus, outer wall and inner wall.
		for (int i = 0; i < count; i++) {
			int next = (i + 1) % count;
			mesh.face(upperOuter[i], upperOuter[next], upperInner[next], upperInner[i]);
			mesh.face(lowerOuter[i], lowerInner[i], lowerInner[next], lowerOuter[next]);
			mesh.face(lowerOuter[i], lowerOuter[next], upperOuter[next], upperOuter[i]);
			mesh.face(lowerInner[i], upperInner[i], upperInner[next], lowerInner[next]);
		}
		float trailDepth = (minDepth + maxDepth) * 0.5F;
		java.util.List<InfernoFlameHull.Point> outerTrail = new java.util.ArrayList<>(count);
		java.util.List<InfernoFlameHull.Point> innerTrail = new java.util.ArrayList<>(count);
		for (int i = 0; i < count; i++) {
			outerTrail.add(embed(plane, expandedOuter[i], trailDepth).point());
			innerTrail.add(embed(plane, pulledInner[i], trailDepth).point());
		}
		return mesh.finish(id, inflation, java.util.Arrays.asList(
				new InfernoFlameHull.TrailContour("silhouette", false, outerTrail),
				new InfernoFlameHull.TrailContour("cutout", true, innerTrail)));
	}

	/** Builds a closed extruded rectangle whose four edges are chamfered deterministically. */
	public static InfernoFlameHull beveledBox(String id, float minX, float minY, float minZ,
			float maxX, float maxY, float maxZ, float bevel, float inflation) {
		// Only the X and Z extents limit the bevel, since the outline lies in the XZ plane and Y
		// is depth. A box 1 wide in X and 0.5 in Z needs a bevel below 0.25.
		if (maxX <= minX || maxY <= minY || maxZ <= minZ || bevel <= 0
				|| bevel * 2F >= Math.min(maxX - minX, maxZ - minZ))
			throw new IllegalArgumentException("Inferno beveled boxes require ordered bounds and a fitting positive bevel.");
		// The octagon cuts each corner by bevel along both adjoining edges. Its order already has
		// positive signed area in (x, z).
		return extruded(id, Plane.XZ, minY, maxY, inflation, point(minX + bevel, minZ),
				point(maxX - bevel, minZ), point(maxX, minZ + bevel),
				point(maxX, maxZ - bevel), point(maxX - bevel, maxZ),
				point(minX + bevel, maxZ), point(minX, maxZ - bevel), point(minX, minZ + bevel));
	}

	private static void validateExtrusion(Plane plane, float minimumDepth, float maximumDepth, Point2[] outline) {
		requireFinite(minimumDepth, "minimum depth");
		requireFinite(maximumDepth, "maximum depth");
		if (plane == null || maximumDepth <= minimumDepth || outline == null || outline.length < 3)
			throw new IllegalArgumentException(
					"Inferno extrusions require a plane, ordered depth, and a 3+ point outline.");
		for (Point2 point : outline) {
			if (point == null)
				throw new IllegalArgumentException("Inferno extrusion outlines cannot contain null points.");
		}
		// Reversing clockwise input gives every extrusion the same winding; after that, a
		// near-zero area (for example collinear points) is rejected.
		if (signedArea(outline) < 0)
			reverse(outline);
		if (Math.abs(signedArea(outline)) <= 1.0E-8D)
			throw new IllegalArgumentException("Inferno extrusion outlines must enclose a non-zero area.");
	}

	/**
	 * Moves each point along the ray from the vertex average (not the area centroid) by inflation.
	 * For the square with corners (±1,±1), the centroid is 0, and (1,1) at distance ≈1.414 moves
	 * to ≈(1.0707,1.0707) with inflation 0.1.
	 */
	private static Point2[] offset(Point2[] outline, float inflation) {
		float centerU = 0F;
		float centerV = 0F;
		for (Point2 point : outline) {
			centerU += point.u;
			centerV += point.v;
		}
		centerU /= outline.length;
		centerV /= outline.length;
		Point2[] expanded = new Point2[outline.length];
		for (int i = 0; i < outline.length; i++) {
			float radialU = outline[i].u - centerU;
			float radialV = outline[i].v - centerV;
			float distance = (float) Math.sqrt(radialU * radialU + radialV * radialV);
			// A point at the centroid has no direction. A negative inflation as large as the
			// distance would flip the point past the centroid.
			if (distance <= 1.0E-6F || distance + inflation <= 1.0E-6F)
				throw new IllegalArgumentException("Inferno outline inflation collapsed a contour point.");
			expanded[i] = point(outline[i].u + radialU / distance * inflation,
					outline[i].v + radialV / distance * inflation);
		}
		return expanded;
	}

	/**
	 * XZ puts depth on Y, XY puts depth on Z, and YZ puts depth on X, with u and v filling the
	 * remaining axes in order.
	 */
	private static Vec embed(Plane plane, Point2 point, float depth) {
		switch (plane) {
		case XZ:
			return new Vec(point.u, depth, point.v);
		case XY:
			return new Vec(point.u, point.v, depth);
		case YZ:
			return new Vec(depth, point.u, point.v);
		default:
			throw new IllegalArgumentException("Unknown Inferno hull extrusion plane.");
		}
	}

	/**
	 * Shoelace formula in double precision; the result is positive for counter-clockwise (u, v)
	 * order.
	 */
	private static double signedArea(Point2[] outline) {
		double area = 0D;
		for (int i = 0; i < outline.length; i++) {
			Point2 current = outline[i];
			Point2 next = outline[(i + 1) % outline.length];
			area += (double) current.u * next.v - (double) next.u * current.v;
		}
		return area * 0.5D;
	}

	private static void reverse(Point2[] outline) {
		for (int left = 0, right = outline.length - 1; left < right; left++, right--) {
			Point2 value = outline[left];
			outline[left] = outline[right];
			outline[right] = value;
		}
	}

	/**
	 * Removes the component of the previous right vector that lies along the new tangent, which
	 * keeps the frame close to the last ring. The first ring, or a tangent nearly parallel to the
	 * previous right (squared length ≤ 1e-6), falls back to a world axis.
	 */
	private static Vec transportedNormal(Vec forward, Vec previous) {
		if (previous != null) {
			Vec projected = previous.subtract(forward.scale(previous.dot(forward)));
			if (projected.lengthSquared() > 1.0E-6D) {
				projected = projected.normalize();
				return projected.dot(previous) < 0 ? projected.scale(-1D) : projected;
			}
		}
		// A nearly vertical tangent (|y| > 0.85) crosses with Z instead of Y. With forward
		// (0,1,0), crossing with Y would give a zero vector, and normalize would throw.
		Vec fallback = Math.abs(forward.y) > 0.85D ? new Vec(0, 0, 1) : new Vec(0, 1, 0);
		return fallback.cross(forward).normalize();
	}

	private static void requireFinite(float value, String label) {
		if (Float.isNaN(value) || Float.isInfinite(value))
			throw new IllegalArgumentException("Inferno hull " + label + " must be finite.");
	}

	/**
	 * Vertices get indices in insertion order, and faces refer to them by those indices, so the
	 * face lists built above depend on the order of add calls.
	 */
	private static final class Mesh {
		private final java.util.List<InfernoFlameHull.Point> points = new java.util.ArrayList<>();
		private final java.util.List<int[]> faces = new java.util.ArrayList<>();

		private int add(Vec vector) {
			points.add(vector.point());
			return points.size() - 1;
		}

		private void face(int... indices) {
			// Stores the index array as given: three entries for cap triangles, four for quads,
			// and the full outline for extrusion caps.
			faces.add(indices);
		}

		private InfernoFlameHull finish(String id, float inflation, java.util.List<InfernoFlameHull.TrailContour> contours) {
			return new InfernoFlameHull(id, points, faces, contours, inflation);
		}
	}

	/**
	 * Immutable; every operation returns a new Vec, and the constructor's finiteness check makes
	 * any overflow or NaN in the arithmetic throw at once.
	 */
	private static final class Vec {
		private final double x;
		private final double y;
		private final double z;

		private Vec(double x, double y, double z) {
			if (Double.isNaN(x) || Double.isInfinite(x) || Double.isNaN(y) || Double.isInfinite(y)
					|| Double.isNaN(z) || Double.isInfinite(z))
				throw new IllegalArgumentException("Inferno hull vectors must be finite.");
			this.x = x;
			this.y = y;
			this.z = z;
		}

		private Vec add(Vec other) {
			return new Vec(x + other.x, y + other.y, z + other.z);
		}

		private Vec subtract(Vec other) {
			return new Vec(x - other.x, y - other.y, z - other.z);
		}

		private Vec scale(double amount) {
			return new Vec(x * amount, y * amount, z * amount);
		}

		private double dot(Vec other) {
			return x * other.x + y * other.y + z * other.z;
		}

		private Vec cross(Vec other) {
			return new Vec(y * other.z - z * other.y, z * other.x - x * other.z,
					x * other.y - y * other.x);
		}

		private double lengthSquared() {
			return dot(this);
		}

		/**
		 * Also guards the cross products that build frames, although its message speaks only of
		 * coincident centers.
		 */
		private Vec normalize() {
			double length = Math.sqrt(lengthSquared());
			if (length <= 1.0E-8D)
				throw new IllegalArgumentException("Inferno hull paths cannot contain coincident centers.");
			return scale(1D / length);
		}

		/**
		 * Narrows to float only for storage in the hull.
		 */
		private InfernoFlameHull.Point point() {
			return new InfernoFlameHull.Point((float) x, (float) y, (float) z);
		}
	}
}
