package net.mcreator.iceeramen.client.render.jutsu;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.util.math.vector.Vector3d;

/**
 * Geometry helpers for pool render caching.
 * They merge only rectangles that are exactly adjacent at identical elevations, so cached faces cover
 * the same area as the original tops.
 */
public final class SaiInkPoolMeshMath {
	private SaiInkPoolMeshMath() {
	}

	/** Axis-aligned rectangle on a horizontal plane. */
	public static class Rect {
		public final double x0;
		public final double z0;
		public final double x1;
		public final double z1;
		public final double y;

		public Rect(double x0, double z0, double x1, double z1, double y) {
			this.x0 = x0;
			this.z0 = z0;
			this.x1 = x1;
			this.z1 = z1;
			this.y = y;
		}
	}

	/**
	 * A top is hidden when another rectangle in the column fully covers it and is higher, or equally high
	 * and earlier in the list, so of two identical tops only the first is kept.
	 */
	public static boolean visibleTop(int index, List<? extends Rect> column) {
		Rect face = column.get(index);
		for (int i = 0; i < column.size(); i++) {
			Rect other = column.get(i);
			// Bounds are inclusive, so an identical rectangle counts as covering; the index
			// tie-break keeps exactly one of two identical tops.
			if (i != index && (other.y > face.y || (other.y == face.y && i < index)) && other.x0 <= face.x0
					&& other.x1 >= face.x1 && other.z0 <= face.z0 && other.z1 >= face.z1)
				return false;
		}
		return true;
	}

	/**
	 * Adds the quad center-a-b-c, or, when it is not convex seen from above, two triangles that both
	 * start at the center.
	 */
	public static void appendFanPair(List<Vector3d[]> faces, Vector3d center, Vector3d a, Vector3d b,
			Vector3d c) {
		Vector3d[] quad = { center, a, b, c };
		boolean positive = false;
		boolean negative = false;
		for (int i = 0; i < 4; i++) {
			Vector3d from = quad[i];
			Vector3d mid = quad[(i + 1) % 4];
			Vector3d to = quad[(i + 2) % 4];
			// Turn of each consecutive edge pair in the horizontal plane; mixed signs mean the
			// quad is concave or self-intersecting.
			double cross = (mid.field_72450_a - from.field_72450_a) * (to.field_72449_c - mid.field_72449_c)
					- (mid.field_72449_c - from.field_72449_c) * (to.field_72450_a - mid.field_72450_a);
			positive |= cross > 0.0D;
			negative |= cross < 0.0D;
		}
		if (positive && negative) {
			// Each triangle is written as a quad whose last corner repeats the center, so every
			// face keeps four vertices.
			faces.add(new Vector3d[] { center, a, b, center });
			faces.add(new Vector3d[] { center, b, c, center });
		} else {
			faces.add(quad);
		}
	}

	/** Coalesces same-elevation rectangles, first along x and then along z. */
	public static List<Vector3d[]> mergeFlatFaces(List<Vector3d[]> source) {
		List<Rect> rectangles = new ArrayList<>();
		List<Vector3d[]> result = new ArrayList<>();
		for (Vector3d[] face : source)
			if (face[0].field_72450_a == face[1].field_72450_a
					&& face[2].field_72450_a == face[3].field_72450_a
					&& face[0].field_72449_c == face[3].field_72449_c
					&& face[1].field_72449_c == face[2].field_72449_c
					&& face[0].field_72450_a < face[2].field_72450_a
					&& face[0].field_72449_c < face[1].field_72449_c
					&& face[0].field_72448_b == face[1].field_72448_b
					&& face[0].field_72448_b == face[2].field_72448_b
					&& face[0].field_72448_b == face[3].field_72448_b)
				rectangles.add(new Rect(face[0].field_72450_a, face[0].field_72449_c, face[2].field_72450_a,
						face[2].field_72449_c, face[0].field_72448_b));
			else
				result.add(face);

		// Sorting by elevation, z span, then x0 puts x-neighbours with equal z spans next to each
		// other, so one pass joins each run.
		rectangles.sort(Comparator.comparingDouble((Rect rect) -> rect.y).thenComparingDouble(rect -> rect.z0)
				.thenComparingDouble(rect -> rect.z1).thenComparingDouble(rect -> rect.x0));
		List<Rect> rows = new ArrayList<>();
		for (Rect next : rectangles) {
			Rect last = rows.isEmpty() ? null : rows.get(rows.size() - 1);
			// Edges must match exactly; values that differ by rounding are not joined.
			if (last != null && last.y == next.y && last.z0 == next.z0 && last.z1 == next.z1
					&& last.x1 == next.x0)
				rows.set(rows.size() - 1, new Rect(last.x0, last.z0, next.x1, last.z1, last.y));
			else
				rows.add(next);
		}

		// The same pass runs along z for rows with identical x spans, e.g. 1×1 tiles at z 0..1 and
		// 1..2 become one 1×2 face.
		rows.sort(Comparator.comparingDouble((Rect rect) -> rect.y).thenComparingDouble(rect -> rect.x0)
				.thenComparingDouble(rect -> rect.x1).thenComparingDouble(rect -> rect.z0));
		List<Rect> merged = new ArrayList<>();
		for (Rect next : rows) {
			Rect last = merged.isEmpty() ? null : merged.get(merged.size() - 1);
			if (last != null && last.y == next.y && last.x0 == next.x0 && last.x1 == next.x1
					&& last.z1 == next.z0)
				merged.set(merged.size() - 1, new Rect(last.x0, last.z0, last.x1, next.z1, last.y));
			else
				merged.add(next);
		}
		// Merged faces follow all unmerged faces, so output order differs from input order.
		for (Rect r : merged)
			result.add(new Vector3d[] { new Vector3d(r.x0, r.y, r.z0), new Vector3d(r.x0, r.y, r.z1),
					new Vector3d(r.x1, r.y, r.z1), new Vector3d(r.x1, r.y, r.z0) });
		return result;
	}
}
