/*
 * Builds a sampled 3D flight path: a flat arc-line-arc lead-in from an entry frame to the foot of
 * a helix around a center, then three rising turns of that helix. Points go through add(), which
 * keeps a matching list of cumulative distances. After all points exist, a per-point up vector is
 * derived, and at() turns any distance along the path into a Frame. Frame is an orthonormal basis
 * with an origin that maps local offsets and boxes into world space.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.vector.Vector3d;

public final class MandaCurve {

	/**
	 * Local coordinates use x along side, y along up and z along forward, so point() and inverse()
	 * are exact opposites.
	 */
	public static final class Frame {

		public final Vector3d origin;
		public final Vector3d forward;
		public final Vector3d up;
		public final Vector3d side;

		/**
		 * Gram-Schmidt step: forward is normalized, then up is made perpendicular to it, and side
		 * is the cross product of forward and up.
		 */
		public Frame(Vector3d origin, Vector3d forward, Vector3d up) {
			this.origin = origin;
			this.forward = forward.func_72432_b();
			// Remove the forward component so up is orthogonal; fall back to the X axis when up is parallel to forward
			Vector3d u = up.func_178788_d(this.forward.func_186678_a(up.func_72430_b(this.forward)));
			if (u.func_189985_c() < 1.0E-8)
				u = new Vector3d(1.0F, 0.0F, 0.0F).func_178788_d(this.forward.func_186678_a(this.forward.field_72450_a));
			this.up = u.func_72432_b();
			this.side = this.forward.func_72431_c(this.up).func_72432_b();
		}

		public Vector3d point(Vector3d local) {
			return origin.func_178787_e(vector(local));
		}

		/**
		 * Applies only the rotation, without the origin; for example, local (0,0,2) gives twice
		 * the forward axis.
		 */
		public Vector3d vector(Vector3d local) {
			return side.func_186678_a(local.field_72450_a).func_178787_e(up.func_186678_a(local.field_72448_b))
					.func_178787_e(forward.func_186678_a(local.field_72449_c));
		}

		/**
		 * Because the axes are orthonormal, dot products with them recover the local coordinates,
		 * so inverse(point(v)) returns v.
		 */
		public Vector3d inverse(Vector3d point) {
			Vector3d d = point.func_178788_d(origin);
			return new Vector3d(d.func_72430_b(side), d.func_72430_b(up), d.func_72430_b(forward));
		}

		/**
		 * Linearly mixes origins, forwards and ups, then lets the constructor re-orthonormalize
		 * them. If the two forwards cancel out, this frame's side stands in for forward.
		 */
		public Frame blend(Frame o, double p) {
			if (p <= 0)
				return this;
			if (p >= 1)
				return o;
			Vector3d f = forward.func_186678_a(1 - p).func_178787_e(o.forward.func_186678_a(p));
			if (f.func_189985_c() < 1.0E-6) {
				f = side;
			}
			return new Frame(origin.func_186678_a(1 - p).func_178787_e(o.origin.func_186678_a(p)), f,
					up.func_186678_a(1 - p).func_178787_e(o.up.func_186678_a(p)));
		}

		/**
		 * Bits 0, 1 and 2 of i choose the min or max of x, y and z, so i=5 is (maxX, minY, maxZ).
		 * The union of the eight transformed corners is the world-aligned box that encloses the
		 * rotated box.
		 */
		public AxisAlignedBB box(AxisAlignedBB b) {
			AxisAlignedBB out = null;
			for (int i = 0; i < 8; i++) {
				Vector3d p = point(new Vector3d((i & 1) == 0 ? b.field_72340_a : b.field_72336_d,
						(i & 2) == 0 ? b.field_72338_b : b.field_72337_e,
						(i & 4) == 0 ? b.field_72339_c : b.field_72334_f));
				AxisAlignedBB ab = new AxisAlignedBB(p, p);
				out = out == null ? ab : out.func_111270_a(ab);
			}
			return out;
		}
	};

	/**
	 * points, distances and ups are index-aligned; distances[i] is the path length from the first
	 * point to points[i].
	 */
	private final List<Vector3d> points = new ArrayList<>();
	private final List<Vector3d> ups = new ArrayList<>();
	private final List<Double> distances = new ArrayList<>();
	public final Vector3d center;
	public final double radius;
	public final double pitch;
	public final double length;

	public MandaCurve(Frame entry, Vector3d center, double radius, double scale, double pathSpeed) {
		this.center = center;
		this.radius = radius;
		// Height gained per full turn of the helix.
		pitch = 2.5 * scale;
		// Angle of the entry position around the center in the XZ plane, measured as atan2(z, x).
		double input = Math.atan2(entry.origin.field_72449_c - center.field_72449_c,
				entry.origin.field_72450_a - center.field_72450_a);
		Vector3d start = center.func_72441_c(radius * Math.cos(input), scale + 0.3, radius * Math.sin(input));
		// Helix tangent at that angle: a horizontal direction of increasing angle, plus a climb of
		// pitch per circumference.
		Vector3d startTangent = new Vector3d(-Math.sin(input), pitch / (2 * Math.PI * radius), Math.cos(input))
				.func_72432_b();
		// The turning radius of the lead-in is 3.25 * scale * pathSpeed, so scale 1 and speed 1
		// give 3.25.
		List<Vector3d> lead = lead(entry.origin, entry.forward, start, startTangent,
				scale * 3.25 * pathSpeed);
		double leadLength = 0;
		for (int i = 1; i < lead.size(); i++)
			leadLength += lead.get(i).func_72438_d(lead.get(i - 1));
		double d = 0;
		// Lead-in path, with height eased from the entry point up to the spiral start
		for (int i = 0; i < lead.size(); i++) {
			if (i > 0)
				d += lead.get(i).func_72438_d(lead.get(i - 1));
			Vector3d p = lead.get(i);
			// The guard on the divisor keeps progress finite when the lead-in has almost no
			// length.
			double progress = MandaRules.smooth(d / Math.max(0.001, leadLength));
			add(new Vector3d(p.field_72450_a,
					entry.origin.field_72448_b + (start.field_72448_b - entry.origin.field_72448_b) * progress,
					p.field_72449_c));
		}
		// Three full turns of the rising spiral, 128 samples per turn
		for (int i = 1; i <= 384; i++) {
			// With 128 samples per turn, i=384 gives turn 3; with scale 1 (pitch 2.5) the top sits
			// 0.3 + 1 + 7.5 = 8.8 above the center.
			double turn = i / 128.0;
			double a = input + turn * 2.0 * Math.PI;
			add(center.func_72441_c(radius * Math.cos(a), 0.3 + scale + turn * pitch, radius * Math.sin(a)));
		}
		length = distances.get(distances.size() - 1);
		// Each tangent is a central difference, one-sided at the two ends, and the entry up is
		// re-orthogonalized against it.
		for (int i = 0; i < points.size(); i++) {
			Vector3d d2 = points.get(Math.min(points.size() - 1, i + 1))
					.func_178788_d(points.get(Math.max(0, i - 1))).func_72432_b();
			Frame f = new Frame(points.get(i), d2, entry.up);
			ups.add(f.up);
		}
	}

	// Shortest horizontal arc-line-arc path between two positions and headings, using the given turning radius
	private static List<Vector3d> lead(Vector3d start, Vector3d startForward, Vector3d target,
			Vector3d targetForward, double minimum) {
		Vector3d sf = startForward.func_216372_d(1, 0, 1).func_72432_b();
		Vector3d cf = targetForward.func_216372_d(1, 0, 1).func_72432_b();
		List<Vector3d> best = null;
		double bestLength = Double.POSITIVE_INFINITY;

		// s and c choose the turning direction of the first and last arcs; each pair allows two
		// tangent lines, giving eight candidates.
		for (int s : new int[] { -1, 1 })
			for (int c : new int[] { -1, 1 }) {
				Vector3d startCenter = start.func_72441_c(-sf.field_72449_c * minimum * s, 0,
						sf.field_72450_a * minimum * s);
				Vector3d closeCenter = target.func_72441_c(-cf.field_72449_c * minimum * c, 0,
						cf.field_72450_a * minimum * c);
				Vector3d delta = closeCenter.func_178788_d(startCenter).func_216372_d(1, 0, 1);
				double distance = delta.func_72433_c();
				// Arcs turning the same way join by an outer tangent; opposite turns need an inner
				// tangent, which only exists when the centers are more than 2 radii apart.
				double offset = s == c ? 0 : 2 * minimum;
				if (distance <= offset + 1.0E-4)
					continue;

				double m = Math.atan2(delta.field_72449_c, delta.field_72450_a);
				double h = Math.acos(offset / distance);
				for (int k : new int[] { -1, 1 }) {
					double a = m + k * h;
					Vector3d end = new Vector3d(Math.cos(a), 0, Math.sin(a));
					Vector3d closeEnd = end.func_186678_a(s == c ? 1 : -1.0);

					Vector3d middle0 = startCenter.func_178787_e(end.func_186678_a(minimum));
					Vector3d middle = closeCenter.func_178787_e(closeEnd.func_186678_a(minimum));
					Vector3d line = middle.func_178788_d(middle0).func_216372_d(1, 0, 1);
					// Drops the tangent whose straight segment runs against the direction of
					// travel on the first circle.
					if (line.func_72430_b(new Vector3d(-end.field_72449_c * s, 0, end.field_72450_a * s)) <= 0)
						continue;

					double firstStart = Math.atan2(start.field_72449_c - startCenter.field_72449_c,
							start.field_72450_a - startCenter.field_72450_a);
					double secondEnd = Math.atan2(target.field_72449_c - closeCenter.field_72449_c,
							target.field_72450_a - closeCenter.field_72450_a);
					double secondStart = Math.atan2(closeEnd.field_72449_c, closeEnd.field_72450_a);
					double firstSpan = positive((a - firstStart) * s);
					double lastSpan = positive((secondEnd - secondStart) * c);
					double curvedLength = (firstSpan + lastSpan) * minimum + line.func_72433_c();
					if (curvedLength >= bestLength)
						continue;

					bestLength = curvedLength;
					best = new ArrayList<>();
					arc(best, startCenter, minimum, firstStart, firstSpan, s);
					// Straight samples are at most 0.2 apart; index 0 is skipped because it
					// repeats the last arc point.
					int straightSamples = Math.max(1, (int) Math.ceil(line.func_72433_c() / 0.2));
					for (int i = 1; i <= straightSamples; i++)
						best.add(middle0.func_178787_e(line.func_186678_a(i / (double) straightSamples)));
					List<Vector3d> closing = new ArrayList<>();
					arc(closing, closeCenter, minimum, secondStart, lastSpan, c);
					best.addAll(closing.subList(1, closing.size()));
				}
			}
		// Reached only when every candidate was rejected, for example when the circles overlap in
		// every combination.
		if (best == null)
			throw new IllegalArgumentException("No finite Manda lead-in");
		return best;
	}

	/**
	 * Wraps into [0, 2π), so -π/2 becomes 3π/2.
	 */
	private static double positive(double angle) {
		double full = Math.PI * 2.0;
		return ((angle % full) + full) % full;
	}

	private static void arc(List<Vector3d> out, Vector3d center, double radius, double start, double angle,
			int sign) {
		// Emits samples+1 points including both ends, about 0.2 apart; an angle of π with radius 1
		// gives 16 steps and 17 points.
		int samples = Math.max(1, (int) Math.ceil(angle * radius / 0.2));
		for (int i = 0; i <= samples; i++) {
			double a = start + sign * angle * i / samples;
			out.add(center.func_72441_c(radius * Math.cos(a), 0, radius * Math.sin(a)));
		}
	}

	private void add(Vector3d p) {
		if (points.isEmpty()) {
			points.add(p);
			distances.add(0.0);
			return;
		}
		double next = p.func_72438_d(points.get(points.size() - 1));
		// Dropping near-duplicates keeps distances strictly increasing, so the interpolation
		// divisor in at() is never zero.
		if (next < 1.0E-9)
			return;
		distances.add(distances.get(distances.size() - 1) + next);
		points.add(p);
	}

	/**
	 * Clamps the distance to [0, length], then searches for the segment whose start distance is
	 * the largest not above d. The result has the interpolated position, the segment direction as
	 * forward, and the up stored at the segment start.
	 */
	public Frame at(double distance) {
		double d = Math.max(0, Math.min(length, distance));
		int lo = 0, hi = distances.size() - 1;
		while (lo + 1 < hi) {
			int mid = (lo + hi) / 2;
			if (distances.get(mid) <= d)
				lo = mid;
			else
				hi = mid;
		}
		Vector3d a = points.get(lo), b = points.get(hi);
		double p = (d - distances.get(lo)) / (distances.get(hi) - distances.get(lo));
		return new Frame(a.func_178787_e(b.func_178788_d(a).func_186678_a(p)), b.func_178788_d(a), ups.get(lo));
	}

	/**
	 * Largest angle in degrees between forwards sampled every step apart; step must be positive or
	 * the loop never ends. The dot product is clamped because rounding can push it just past ±1
	 * and make acos NaN.
	 */
	public double maximumBend(double step) {
		double worst = 0.0;
		Frame previous = at(0);
		for (double d = step; d <= length; d += step) {
			Frame current = at(d);
			worst = Math.max(worst, Math.toDegrees(
					Math.acos(Math.max(-1, Math.min(1, previous.forward.func_72430_b(current.forward))))));
			previous = current;
		}
		return worst;
	}
}
