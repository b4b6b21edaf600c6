/*
 * Models a melee strike as a segment starting at the rig's hand, thickened by a half-width, and
 * tests target boxes against it. aimed builds the segment, queryBounds gives one box for gathering
 * candidates, and intersect reports the contact point on a single candidate.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.Optional;

import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.vector.Vector3d;

/** Swept interaction volume for a rig's melee attack. */
public final class SusanooMeleeSweep {
	public final Vector3d start;
	public final Vector3d end;
	public final double halfWidth;

	private SusanooMeleeSweep(Vector3d start, Vector3d end, double halfWidth) {
		this.start = start;
		this.end = end;
		this.halfWidth = halfWidth;
	}

	/**
	 * Carves from the rig's hand toward a point at the given reach on the
	 * player's camera ray.
	 */
	public static SusanooMeleeSweep aimed(Vector3d hand, Vector3d eye, Vector3d look, double reach, double halfWidth) {
		if (!finite(hand) || !finite(eye) || !finite(look) || look.func_189985_c() < 1.0E-8D
				|| !Double.isFinite(reach) || reach <= 0.0D || !Double.isFinite(halfWidth) || halfWidth < 0.0D)
			throw new IllegalArgumentException("Susanoo melee requires a finite pose and positive reach.");
		// The segment always runs reach from the hand, pointed at the camera point but not ending
		// on it. Eye at the origin looking along +z with reach 5 targets (0, 0, 5); a hand at (1,
		// 0, 0) then yields an end near (0.02, 0, 4.90).
		Vector3d direction = look.func_72432_b();
		Vector3d target = eye.func_178787_e(direction.func_186678_a(reach));
		Vector3d fromHand = target.func_178788_d(hand);
		// When the hand already sits on the target point, the look direction is used in place of a
		// zero-length vector.
		if (fromHand.func_189985_c() < 1.0E-8D)
			fromHand = direction;
		return new SusanooMeleeSweep(hand, hand.func_178787_e(fromHand.func_72432_b().func_186678_a(reach)),
				halfWidth);
	}

	public AxisAlignedBB queryBounds() {
		return new AxisAlignedBB(start, end).func_186662_g(halfWidth);
	}

	public Optional<Vector3d> intersect(AxisAlignedBB target) {
		AxisAlignedBB expanded = target.func_186662_g(halfWidth);
		// A start already inside the grown box counts as an immediate hit at the start.
		if (expanded.func_72318_a(start))
			return Optional.of(start);
		return expanded.func_216365_b(start, end);
	}

	private static boolean finite(Vector3d value) {
		return value != null && Double.isFinite(value.field_72450_a) && Double.isFinite(value.field_72448_b)
				&& Double.isFinite(value.field_72449_c);
	}
}
