/*
 * Pure math for raid bombs. flightLimit, direction and frozenDirection turn a mouth position and
 * an aim fixed at release into a flight budget and a unit heading. flight packages these into a
 * FlightPlan, whose warns checks mark points near the path. damage, blastFront and blastAlpha
 * shape the impact over distance and age. No state is held, and invalid positions or radii throw
 * IllegalArgumentException rather than producing NaN.
 */
package net.mcreator.iceeramen.systems.bosses.tailedbeast;

import net.mcreator.iceeramen.systems.jutsu.PlayerTailedBeastBombBalance;
import net.minecraft.util.math.vector.Vector3d;

/** Pure presentation and damage rules for raid bombs. */
public final class TailedBeastRaidBombRules {
	public static final double SPEED = 1.56;
	public static final int FLIGHT_TICKS = 62;
	public static final int MAX_FLIGHT_TICKS = 120;
	public static final int FLIGHT_MARGIN_TICKS = 16;
	public static final int IMPACT_TICKS = 100;
	public static final double MAX_IMPACT_RADIUS = 80;
	public static final double PRESENTATION_RADIUS = PlayerTailedBeastBombBalance.radius(4);
	/**
	 * Orb size scales with the presentation radius; the 0.85/12 factor uses the same twelfths as
	 * the ring in impactRenderExtent.
	 */
	public static final double ORB_RADIUS = PRESENTATION_RADIUS * 0.85 / 12.0;

	private TailedBeastRaidBombRules() {}

	/** Bounding radius of the impact effect, with a small margin. */
	public static double impactRenderExtent(double orbRadius) {
		// The ring reaches 34/12 of the presentation radius; the result takes whichever of the
		// ring or the orb tube is larger, each padded by its own margin.
		double ringOuterRadius = PRESENTATION_RADIUS * 34.0 / 12.0;
		double mainRingTubeRadius = orbRadius * 1.5;
		return Math.max(ringOuterRadius + 2.0, mainRingTubeRadius + 3.0);
	}

	public static int flightLimit(Vector3d origin, Vector3d frozenAim) {
		if (!finite(origin) || !finite(frozenAim)) return FLIGHT_TICKS;
		// Ticks needed to cover the straight-line distance at SPEED, plus the margin, clamped to
		// 62..120. A 78-block aim gives ceil(50)+16 = 66; a 200-block aim gives 145, capped at
		// 120; a 20-block aim gives 29, raised to 62. Non-finite input falls back to 62.
		int derived = (int) Math.ceil(origin.func_72438_d(frozenAim) / SPEED) + FLIGHT_MARGIN_TICKS;
		return Math.max(FLIGHT_TICKS, Math.min(MAX_FLIGHT_TICKS, derived));
	}

	public static Vector3d direction(Vector3d origin, Vector3d frozenAim) {
		if (!finite(origin) || !finite(frozenAim))
			throw new IllegalArgumentException("Raid bomb positions must be finite.");
		Vector3d result = frozenAim.func_178788_d(origin);
		// A squared length under 1e-8 means the two points coincide, so normalizing would divide
		// by nearly zero.
		if (result.func_189985_c() < 1.0E-8)
			throw new IllegalArgumentException("Raid bomb aim must differ from its origin.");
		return result.func_72432_b();
	}

	/** The bomb travels along the aim frozen at release; the fallback is used when the aim coincides with the mouth. */
	public static Vector3d frozenDirection(Vector3d mouth, Vector3d frozenAim, Vector3d fallbackForward) {
		if (!finite(mouth) || !finite(frozenAim) || !finite(fallbackForward))
			throw new IllegalArgumentException("Raid bomb aim must be finite.");
		Vector3d delta = frozenAim.func_178788_d(mouth);
		if (delta.func_189985_c() < 1.0E-8) delta = fallbackForward;
		// Measuring from the zero vector reuses direction's finiteness and zero-length checks, so
		// a zero fallback still throws.
		return direction(Vector3d.field_186680_a, delta);
	}

	public static FlightPlan flight(Vector3d mouth, Vector3d frozenAim, Vector3d fallbackForward,
									double visualRadius, double impactRadius) {
		// The visual radius is capped at 10 and the impact radius at MAX_IMPACT_RADIUS; zero,
		// negative or non-finite values throw.
		if (!Double.isFinite(visualRadius) || visualRadius <= 0 || visualRadius > 10
				|| !Double.isFinite(impactRadius) || impactRadius <= 0 || impactRadius > MAX_IMPACT_RADIUS)
			throw new IllegalArgumentException("Raid bomb warning requires bounded radii.");
		Vector3d direction = frozenDirection(mouth, frozenAim, fallbackForward);
		// Starts just beyond the orb's surface (radius plus 0.1) along the heading.
		Vector3d start = mouth.func_178787_e(direction.func_186678_a(visualRadius + 0.1));
		// Distance covered at SPEED over 61 ticks.
		double distance = 95.16;
		// The end point is this fixed distance ahead of start, independent of how far away
		// frozenAim lies; the impact radius becomes the plan's warning radius.
		return new FlightPlan(start, start.func_178787_e(direction.func_186678_a(distance)), direction, distance, impactRadius);
	}

	public static final class FlightPlan {
		public final Vector3d start, end, direction;
		public final double distance;
		public final double warningRadius;

		private FlightPlan(Vector3d start, Vector3d end, Vector3d direction, double distance, double warningRadius) {
			this.start = start; this.end = end; this.direction = direction;
			this.distance = distance; this.warningRadius = warningRadius;
		}

		public boolean warns(Vector3d point) {
			// Start, end and point are flattened onto the horizontal plane, so height is ignored
			// here; warnsInSpace is the full 3D variant.
			Vector3d path = new Vector3d(end.field_72450_a - start.field_72450_a, 0.0, end.field_72449_c - start.field_72449_c);
			Vector3d offset = new Vector3d(point.field_72450_a - start.field_72450_a, 0.0, point.field_72449_c - start.field_72449_c);
			// Clamping the projection fraction to 0..1 measures distance to the segment, not the
			// infinite line; a degenerate path measures from start. With start (0,0,0), end
			// (10,0,0) and point (15,0,3), the fraction is 1, the nearest point is (10,0,0) and
			// the squared distance is 34, so the point warns only if warningRadius is at least
			// about 5.83.
			double fraction = path.func_189985_c() < 1.0E-8 ? 0.0
					: Math.max(0.0, Math.min(1.0, offset.func_72430_b(path) / path.func_189985_c()));
			return offset.func_178788_d(path.func_186678_a(fraction)).func_189985_c() <= warningRadius * warningRadius;
		}

		public boolean warnsInSpace(Vector3d point) {
			Vector3d path = end.func_178788_d(start), offset = point.func_178788_d(start);
			double fraction = path.func_189985_c() < 1.0E-8 ? 0.0
					: Math.max(0.0, Math.min(1.0, offset.func_72430_b(path) / path.func_189985_c()));
			return offset.func_178788_d(path.func_186678_a(fraction)).func_189985_c() <= warningRadius * warningRadius;
		}
	}

	/** Quadratic falloff from center damage at the origin to edge damage at the boundary. */
	public static float damage(double distance, double radius, float atCenter, float atEdge) {
		if (!Double.isFinite(distance) || !Double.isFinite(radius) || radius <= 0
				|| !Float.isFinite(atCenter) || !Float.isFinite(atEdge) || atCenter <= 0
				|| atEdge <= 0 || atEdge > atCenter)
			throw new IllegalArgumentException("Raid bomb damage must have a positive finite radius and falloff.");
		double fraction = Math.max(0.0, Math.min(1.0, distance / radius));
		// With atCenter 100, atEdge 20 and distance at half the radius: 100 - 80*0.25 = 80.
		// Distances beyond the radius stay at 20.
		return (float) (atCenter + (atEdge - atCenter) * fraction * fraction);
	}

	public static double blastFront(double age, double radius) {
		// Cubic ease-out that reaches the full radius at age 12; at age 6 the front sits at 0.875
		// of the radius, and negative ages give 0.
		double t = Math.max(0.0, Math.min(1.0, age / 12.0));
		return radius * (1.0 - Math.pow(1.0 - t, 3.0));
	}

	public static double blastAlpha(double age) {
		if (!Double.isFinite(age) || age < 0 || age >= 100) return 0.0;
		// Fades from 1 at age 0 to 0 at age 100; at age 50 it is 0.5^1.6, about 0.33. Ages outside
		// 0..100, or non-finite ages, give 0.
		return Math.pow(1.0 - age / 100.0, 1.6);
	}

	/**
	 * Null counts as not finite, which is how the checks above reject null vectors.
	 */
	public static boolean finite(Vector3d value) {
		return value != null && Double.isFinite(value.field_72450_a) && Double.isFinite(value.field_72448_b)
				&& Double.isFinite(value.field_72449_c);
	}
}
