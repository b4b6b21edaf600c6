/*
 * Computes Sai's falling ink: per-tick vertical motion, where it lands, and when it expires.
 * fallingMotion keeps only downward speed, adding gravity up to a terminal cap. landingPosition
 * accepts only a contact on an upward-facing surface directly below the start, within the tick's
 * fall segment. It then lifts that point slightly off the surface. expired switches from an
 * airborne limit to a puddle limit once a grounded age exists.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.util.math.vector.Vector3d;

/** Pure constants and calculations for Sai's free-fall ink. */
final class SaiInkFallPhysics {
	static final int BURST_TICKS = 4;
	static final int MAX_FALL_TICKS = 200;
	static final int PUDDLE_TICKS = 60;
	static final double GRAVITY = 0.078;
	static final double TERMINAL_SPEED = 1.70;
	static final double SURFACE_OFFSET = 0.025;

	private static final double EPSILON = 1.0E-6;

	private SaiInkFallPhysics() {
	}

	static Vector3d fallingMotion(Vector3d previous) {
		double y = SaiLionHomingGeometry.finite(previous) ? previous.field_72448_b : 0.0;
		// Sideways and upward motion are discarded and a non-finite input counts as rest. From
		// rest the result is −0.078. From −1.65 it would be −1.728, capped at −1.70.
		return new Vector3d(0.0, Math.max(-TERMINAL_SPEED, Math.min(0.0, y) - GRAVITY), 0.0);
	}

	static Vector3d offsetContact(Vector3d contact, Vector3d normal) {
		if (!SaiLionHomingGeometry.finite(contact))
			return null;
		// A non-finite or near-zero normal has no usable direction, so the contact is returned
		// unchanged.
		if (!SaiLionHomingGeometry.finite(normal) || normal.func_189985_c() < EPSILON)
			return contact;
		// The unit normal is scaled to 0.025, pushing the point just off the surface.
		return contact.func_178787_e(normal.func_72432_b().func_186678_a(SURFACE_OFFSET));
	}

	/** Returns the final resting point only for a true downward surface contact. */
	static Vector3d landingPosition(Vector3d start, Vector3d end, Vector3d contact, Vector3d normal) {
		// The normal's y must be at least 0.5, so walls and ceilings are rejected. The end must
		// also be below the start, so only a falling step can land.
		if (!SaiLionHomingGeometry.finite(start) || !SaiLionHomingGeometry.finite(end)
				|| !SaiLionHomingGeometry.finite(contact) || !SaiLionHomingGeometry.finite(normal)
				|| normal.field_72448_b < 0.5 || end.field_72448_b >= start.field_72448_b)
			return null;
		// The contact must lie between the start and end heights, within a tiny tolerance, and
		// share the start's x and z, so only a straight vertical hit counts.
		if (contact.field_72448_b > start.field_72448_b + EPSILON
				|| contact.field_72448_b < end.field_72448_b - EPSILON
				|| Math.abs(contact.field_72450_a - start.field_72450_a) > EPSILON
				|| Math.abs(contact.field_72449_c - start.field_72449_c) > EPSILON)
			return null;
		return contact.func_72441_c(0.0, SURFACE_OFFSET, 0.0);
	}

	static boolean expired(float splatAge, float groundedAge) {
		// A negative grounded age means not landed yet. A landed puddle expires after 60 grounded
		// ticks; airborne ink expires at a splat age of 4 + 200 = 204.
		return groundedAge >= 0.0F ? groundedAge >= PUDDLE_TICKS
				: splatAge >= BURST_TICKS + MAX_FALL_TICKS;
	}
}
