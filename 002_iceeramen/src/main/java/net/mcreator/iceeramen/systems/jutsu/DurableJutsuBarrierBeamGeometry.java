/*
 * Decides whether a beam whose radius changes linearly along a segment touches an axis-aligned
 * box. The segment parameter t runs from 0 to 1 and is cut at each point where the beam enters or
 * leaves a box slab on some axis. Within each piece, the squared distance to the box minus the
 * squared radius is a single quadratic in t. Any piece whose quadratic reaches zero or below
 * counts as a hit.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.vector.Vector3d;

/** Exact intersection test between a tapered beam and an axis-aligned box. */
public final class DurableJutsuBarrierBeamGeometry {
	private static final double EPSILON = 1.0E-9D;

	private DurableJutsuBarrierBeamGeometry() {}

	/**
	 * Beam radius is linearly interpolated between the endpoint radii. Axis clipping narrows the
	 * candidate window and a small per-axis quadratic proves whether squared distance reaches the
	 * square of the interpolated radius inside that window.
	 */
	public static boolean intersectsAabb(AxisAlignedBB bounds, Vector3d start, Vector3d end,
			double startRadius, double endRadius) {
		requireInputs(bounds, start, end, startRadius, endRadius);
		Vector3d delta = end.func_178788_d(start);
		// Breaks are t values where one axis crosses a slab face. Between two neighbouring breaks,
		// each axis stays below, inside or above its slab for the whole interval.
		List<Double> breaks = new ArrayList<Double>(8);
		breaks.add(0.0D);
		breaks.add(1.0D);
		addAxisBreaks(breaks, start.field_72450_a, delta.field_72450_a, bounds.field_72340_a, bounds.field_72336_d);
		addAxisBreaks(breaks, start.field_72448_b, delta.field_72448_b, bounds.field_72338_b, bounds.field_72337_e);
		addAxisBreaks(breaks, start.field_72449_c, delta.field_72449_c, bounds.field_72339_c, bounds.field_72334_f);
		Collections.sort(breaks);
		double lower = breaks.get(0);
		for (int index = 1; index < breaks.size(); index++) {
			double upper = breaks.get(index);
			// Intervals no wider than EPSILON are skipped, and lower still advances so the next
			// interval starts in the right place.
			if (upper - lower <= EPSILON) {
				lower = upper;
				continue;
			}
			if (intervalIntersects(bounds, start, delta, startRadius, endRadius - startRadius, lower, upper))
				return true;
			lower = upper;
		}
		return false;
	}

	private static boolean intervalIntersects(AxisAlignedBB bounds, Vector3d start, Vector3d delta,
			double startRadius, double radiusDelta, double lower, double upper) {
		// Since no break lies strictly inside the interval, the midpoint's side of each slab holds
		// across all of it.
		double midpoint = (lower + upper) * 0.5D;
		double[] coefficients = new double[3];
		addAxisDistance(coefficients, start.field_72450_a, delta.field_72450_a, bounds.field_72340_a,
				bounds.field_72336_d, midpoint);
		addAxisDistance(coefficients, start.field_72448_b, delta.field_72448_b, bounds.field_72338_b,
				bounds.field_72337_e, midpoint);
		addAxisDistance(coefficients, start.field_72449_c, delta.field_72449_c, bounds.field_72339_c,
				bounds.field_72334_f, midpoint);
		// This subtracts (startRadius + radiusDelta * t)^2. With radius 1 at both ends and the
		// beam passing 2 below a face, the coefficients become 0, 0 and 3, which stay positive, so
		// there is no touch.
		coefficients[0] -= radiusDelta * radiusDelta;
		coefficients[1] -= 2.0D * startRadius * radiusDelta;
		coefficients[2] -= startRadius * startRadius;
		if (evaluate(coefficients, lower) <= EPSILON || evaluate(coefficients, upper) <= EPSILON)
			return true;
		double quadratic = coefficients[0];
		if (quadratic <= EPSILON) return false; // Without upward curvature the minimum lies at an endpoint.
		// The parabola's vertex is checked only when it falls strictly inside the interval,
		// because the endpoints are already tested.
		double stationary = -coefficients[1] / (2.0D * quadratic);
		return stationary > lower && stationary < upper
				&& evaluate(coefficients, stationary) <= EPSILON;
	}

	private static void addAxisDistance(double[] coefficients, double start, double delta,
			double minimum, double maximum, double sampleT) {
		double sample = start + delta * sampleT;
		double intercept;
		// The gap to the nearer face is intercept + delta * t, which squares to delta² t² + 2
		// delta intercept t + intercept². An axis inside its slab adds nothing.
		if (sample < minimum) intercept = start - minimum;
		else if (sample > maximum) intercept = start - maximum;
		else return;
		coefficients[0] += delta * delta;
		coefficients[1] += 2.0D * delta * intercept;
		coefficients[2] += intercept * intercept;
	}

	private static double evaluate(double[] coefficients, double t) {
		return (coefficients[0] * t + coefficients[1]) * t + coefficients[2];
	}

	private static void addAxisBreaks(List<Double> breaks, double start, double delta,
			double minimum, double maximum) {
		// An axis with no movement never crosses a face, so its side stays fixed and adds no
		// breaks.
		if (Math.abs(delta) <= EPSILON) return;
		addBreak(breaks, (minimum - start) / delta);
		addBreak(breaks, (maximum - start) / delta);
	}

	private static void addBreak(List<Double> breaks, double value) {
		// Only interior values are kept, because 0 and 1 are already present; near-duplicates are
		// dropped too. Moving from x = 0 by 10 against the slab [2, 4] adds 0.2 and 0.4.
		if (!(value > EPSILON && value < 0.999999999D)) return;
		for (Double existing : breaks)
			if (Math.abs(existing - value) <= EPSILON) return;
		breaks.add(value);
	}

	private static void requireInputs(AxisAlignedBB bounds, Vector3d start, Vector3d end,
			double startRadius, double endRadius) {
		if (bounds == null || start == null || end == null
				|| !finite(bounds.field_72340_a) || !finite(bounds.field_72338_b)
				|| !finite(bounds.field_72339_c) || !finite(bounds.field_72336_d)
				|| !finite(bounds.field_72337_e) || !finite(bounds.field_72334_f)
				|| !finite(start.field_72450_a) || !finite(start.field_72448_b)
				|| !finite(start.field_72449_c) || !finite(end.field_72450_a)
				|| !finite(end.field_72448_b) || !finite(end.field_72449_c)
				|| !finite(startRadius) || startRadius < 0.0D
				|| !finite(endRadius) || endRadius < 0.0D)
			throw new IllegalArgumentException(
					"Durable barrier beam intersection requires finite bounds, endpoints, and non-negative radii.");
	}

	private static boolean finite(double value) {
		return !Double.isNaN(value) && !Double.isInfinite(value);
	}
}
