/*
 * Holds the timing and geometry for a sphere that grows to radius 14 over 12 steps and then holds
 * for 40 more, giving 52 active ticks. Its damage limit is 14 per pulse times 5 pulses, or 70. Hit
 * tests sample each target's box at points on its centre column, widened by half the box's larger
 * horizontal size. Line-of-sight checks use those points plus four inset points at torso height.
 * Bad input makes the query methods return false or empty arrays, while queryBounds throws
 * instead.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;

public final class ChidoriCurrentField {
	public static final double MAX_RADIUS = 14.0D;
	public static final int EXPANSION_TICKS = 12;
	public static final int SUSTAIN_TICKS = 40;
	public static final int ACTIVE_TICKS = EXPANSION_TICKS + SUSTAIN_TICKS;
	public static final int PULSE_INTERVAL_TICKS = 10;
	public static final int MAX_SUCCESSFUL_PULSES = 5;
	public static final int BASE_DAMAGE_PER_PULSE = 14;
	public static final int MAX_BASE_DAMAGE_PER_TARGET = BASE_DAMAGE_PER_PULSE * MAX_SUCCESSFUL_PULSES;
	private static final double EPSILON = 1.0E-7D;
	private static final double VISIBILITY_EDGE_INSET_FRACTION = 0.18D;

	private ChidoriCurrentField() {
	}

	public static double radiusAfterStep(int completedSteps) {
		// Steps are clamped to 0..12 before scaling, so step 6 gives 14 * 6 / 12 = 7.0 and step 20
		// gives 14.0.
		return MAX_RADIUS * MathHelper.func_76125_a(completedSteps, 0, EXPANSION_TICKS) / EXPANSION_TICKS;
	}

	public static double radiusForPhaseAge(float phaseAgeSteps) {
		// This is the fractional form of radiusAfterStep; NaN or an infinite age gives 0.
		return !Float.isFinite(phaseAgeSteps) ? 0.0D
				: MAX_RADIUS * MathHelper.func_76131_a(phaseAgeSteps / EXPANSION_TICKS, 0.0F, 1.0F);
	}

	public static boolean containsPoint(Vector3d origin, Vector3d point, double radius, double targetWidthPadding) {
		if (!isFinite(origin) || !isFinite(point) || !Double.isFinite(radius) || !Double.isFinite(targetWidthPadding)
				|| radius < 0.0D || targetWidthPadding < 0.0D)
			return false;
		double effectiveRadius = radius + targetWidthPadding;
		// EPSILON lets a point lying exactly on the surface count despite rounding. With radius 7
		// and padding 0.3, the squared-distance limit is 53.29.
		return origin.func_72436_e(point) <= effectiveRadius * effectiveRadius + EPSILON;
	}

	public static boolean intersectsBody(Vector3d origin, double radius, AxisAlignedBB bounds) {
		if (bounds == null)
			return false;
		// Padding by half the box width lets a target count when its side, rather than its centre
		// column, reaches the sphere.
		double width = targetWidthPadding(bounds);
		for (Vector3d sample : bodySamples(bounds))
			if (containsPoint(origin, sample, radius, width))
				return true;
		return false;
	}

	public static Vector3d[] bodySamples(AxisAlignedBB bounds) {
		if (bounds == null)
			return new Vector3d[0];
		double x = (bounds.field_72340_a + bounds.field_72336_d) * 0.5D;
		double z = (bounds.field_72339_c + bounds.field_72334_f) * 0.5D;
		double height = Math.max(0.0D, bounds.field_72337_e - bounds.field_72338_b);
		// The samples sit at 15%, 50% and 85% of the height. For a box 1.8 tall they are 0.27, 0.9
		// and 1.53 above its bottom.
		return new Vector3d[] {new Vector3d(x, bounds.field_72338_b + height * 0.15D, z),
				new Vector3d(x, bounds.field_72338_b + height * 0.50D, z),
				new Vector3d(x, bounds.field_72338_b + height * 0.85D, z)};
	}

	public static Vector3d[] visibilitySamples(AxisAlignedBB bounds) {
		if (bounds == null)
			return new Vector3d[0];
		double x = (bounds.field_72340_a + bounds.field_72336_d) * 0.5D;
		double z = (bounds.field_72339_c + bounds.field_72334_f) * 0.5D;
		double height = Math.max(0.0D, bounds.field_72337_e - bounds.field_72338_b);
		double torsoY = bounds.field_72338_b + height * 0.50D;
		// Each inset is 18% of the box width on that axis, so a box 0.6 wide gets corner points
		// 0.108 in from each side.
		double insetX = (bounds.field_72336_d - bounds.field_72340_a) * VISIBILITY_EDGE_INSET_FRACTION;
		double insetZ = (bounds.field_72334_f - bounds.field_72339_c) * VISIBILITY_EDGE_INSET_FRACTION;
		return new Vector3d[] {new Vector3d(x, bounds.field_72338_b + height * 0.15D, z),
				new Vector3d(x, torsoY, z),
				new Vector3d(x, bounds.field_72338_b + height * 0.85D, z),
				new Vector3d(bounds.field_72340_a + insetX, torsoY, bounds.field_72339_c + insetZ),
				new Vector3d(bounds.field_72340_a + insetX, torsoY, bounds.field_72334_f - insetZ),
				new Vector3d(bounds.field_72336_d - insetX, torsoY, bounds.field_72339_c + insetZ),
				new Vector3d(bounds.field_72336_d - insetX, torsoY, bounds.field_72334_f - insetZ)};
	}

	public static double targetWidthPadding(AxisAlignedBB bounds) {
		// Uses the larger horizontal size: a box 0.6 by 1.0 pads by 0.5.
		return bounds == null ? 0.0D
				: Math.max(bounds.field_72336_d - bounds.field_72340_a, bounds.field_72334_f - bounds.field_72339_c)
						* 0.5D;
	}

	public static AxisAlignedBB queryBounds(Vector3d origin, double radius) {
		if (!isFinite(origin) || !Double.isFinite(radius) || radius < 0.0D)
			throw new IllegalArgumentException("Chidori Current query bounds require finite spherical geometry.");
		// The cube reaches half a block beyond the radius on every axis, for example 7.5 for
		// radius 7.
		double extent = radius + 0.5D;
		return new AxisAlignedBB(origin.field_72450_a - extent, origin.field_72448_b - extent,
				origin.field_72449_c - extent, origin.field_72450_a + extent, origin.field_72448_b + extent,
				origin.field_72449_c + extent);
	}

	private static boolean isFinite(Vector3d vector) {
		return vector != null && Double.isFinite(vector.field_72450_a) && Double.isFinite(vector.field_72448_b)
				&& Double.isFinite(vector.field_72449_c);
	}
}
