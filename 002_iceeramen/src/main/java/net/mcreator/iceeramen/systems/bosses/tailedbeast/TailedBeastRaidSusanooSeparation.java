/*
 * Computes a sideways push that moves a multipart body out of overlap with nearby living
 * TailedBeastRaidEntity instances, and does so only when logicalStage is 5. For each raid within
 * 96 blocks of the body's combined bounds, escape tries 16 evenly spaced horizontal directions
 * starting from the line pointing away from that raid. clearDistance measures how far each
 * direction must travel to clear every overlapping box pair, and the Open probe prefers directions
 * where the body has room. Each raid adds its own step, and the summed push is scaled back to at
 * most MAXIMUM_PUSH blocks.
 */
package net.mcreator.iceeramen.systems.bosses.tailedbeast;

import java.util.List;

import net.mcreator.iceeramen.systems.jutsu.MultipartCombatTargets;
import net.minecraft.entity.Entity;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.vector.Vector3d;

public final class TailedBeastRaidSusanooSeparation {

	static final double MAXIMUM_PUSH = 3;
	static final double CLEARANCE = 0.05;
	static final int DIRECTIONS = 16;
	private static final double SEARCH_RADIUS = 96;
	private static final double PROBE = 0.5;

	private TailedBeastRaidSusanooSeparation() {
	}

	public static Vector3d push(Entity body, int logicalStage) {
		if (body == null || body.field_70170_p == null || logicalStage != 5)
			return null;
		List<AxisAlignedBB> own = MultipartCombatTargets.bounds(body);
		if (own.isEmpty())
			return null;
		// Starting from the first box and unioning every box gives one envelope, which is used
		// only to size the raid search area.
		AxisAlignedBB envelope = own.get(0);
		for (AxisAlignedBB box : own)
			envelope = envelope.func_111270_a(box);
		// A direction passes when the body's box, moved half a block that way, reports no
		// collision either at its own height or lifted by the body's step height, so a low ledge
		// still counts as room.
		Open open = (offsetX, offsetZ) -> {
			AxisAlignedBB moved = body.func_174813_aQ().func_72317_d(offsetX * PROBE, 0, offsetZ * PROBE);
			return body.field_70170_p.func_226665_a__(body, moved)
					|| body.field_70170_p.func_226665_a__(body, moved.func_72317_d(0, body.field_70138_W, 0));
		};
		double pushX = 0;
		double pushZ = 0;
		for (TailedBeastRaidEntity raid : body.field_70170_p.func_175647_a(TailedBeastRaidEntity.class,
				envelope.func_186662_g(SEARCH_RADIUS), TailedBeastRaidEntity::raidAlive)) {
			List<AxisAlignedBB> anatomy = MultipartCombatTargets.bounds(raid);
			if (anatomy.isEmpty())
				continue;
			double dx = body.func_226277_ct_() - raid.func_226277_ct_();
			double dz = body.func_226281_cx_() - raid.func_226281_cx_();
			double length = Math.sqrt(dx * dx + dz * dz);
			// When the two centres nearly coincide, the radial cannot be normalised, so a unit
			// direction taken from the body's yaw is used and length is set to 1.
			if (length < 0.001) {
				double yaw = Math.toRadians(body.field_70177_z);
				dx = Math.sin(yaw);
				dz = -Math.cos(yaw);
				length = 1;
			}
			double[] escape = escape(own, anatomy, dx / length, dz / length, open);
			if (escape == null)
				continue;
			// Advance is the raid's last-tick movement projected onto the escape direction,
			// floored at zero, so a raid closing in adds its stride and a retreating one adds
			// nothing. Example: clearance 1.2 plus 0.05 plus an advance of 0.3 gives a step of
			// 1.55, while a total of 4 is capped at 3.
			double advance = Math.max(0, (raid.func_226277_ct_() - raid.field_70169_q) * escape[0]
					+ (raid.func_226281_cx_() - raid.field_70166_s) * escape[1]);
			double step = Math.min(MAXIMUM_PUSH, escape[2] + CLEARANCE + advance);
			pushX += escape[0] * step;
			pushZ += escape[1] * step;
		}
		double magnitude = Math.sqrt(pushX * pushX + pushZ * pushZ);
		if (magnitude < 0.0001)
			return null;
		// Several raids can each add up to 3 blocks, so the summed vector is rescaled to length
		// MAXIMUM_PUSH while its direction is kept.
		if (magnitude > MAXIMUM_PUSH) {
			pushX *= MAXIMUM_PUSH / magnitude;
			pushZ *= MAXIMUM_PUSH / magnitude;
		}
		return new Vector3d(pushX, 0, pushZ);
	}

	/**
	 * Returns {x, z, distance} for the cheapest direction, or null when any direction needs no
	 * movement, which happens when no box pair overlaps at all.
	 */
	static double[] escape(List<AxisAlignedBB> own, List<AxisAlignedBB> anatomy, double radialX, double radialZ, Open open) {
		double base = Math.atan2(radialZ, radialX);
		double[] best = null;
		double[] fallback = null;
		double bestCost = Double.POSITIVE_INFINITY;
		double fallbackCost = Double.POSITIVE_INFINITY;
		for (int i = 0; i < DIRECTIONS; i++) {
			double angle = base + i * 2 * Math.PI / DIRECTIONS;
			double x = Math.cos(angle);
			double z = Math.sin(angle);
			double distance = clearDistance(own, anatomy, x, z);
			if (distance <= 0)
				return null;
			// The divisor runs from 0.5 to 1 with alignment to the radial. Example: 2 blocks
			// straight away from the raid costs 2, while the same distance straight toward it
			// costs 4.
			double cost = distance / (0.75 + 0.25 * (x * radialX + z * radialZ));
			if (cost < fallbackCost) {
				fallbackCost = cost;
				fallback = new double[] {x, z, distance};
			}
			// The cheapest direction overall is kept as a fallback, so a fully boxed-in body is
			// still pushed rather than left overlapping.
			if (cost < bestCost && open.test(x, z)) {
				bestCost = cost;
				best = new double[] {x, z, distance};
			}
		}
		return best != null ? best : fallback;
	}

	static double clearDistance(List<AxisAlignedBB> mover, List<AxisAlignedBB> obstacle, double dx, double dz) {
		double needed = 0;
		for (AxisAlignedBB a : mover)
			for (AxisAlignedBB b : obstacle) {
				if (!a.func_72326_a(b))
					continue;
				// For each overlapping pair, this is the travel along the direction needed to pass
				// the obstacle on the X or Z axis. A near-zero component gives infinity for that
				// axis. Example: dx=1, a.minX=4, b.maxX=5 gives 1.
				double alongX = dx > 0.000001 ? (b.field_72336_d - a.field_72340_a) / dx : dx < -0.000001 ? (a.field_72336_d - b.field_72340_a) / -dx : Double.POSITIVE_INFINITY;
				double alongZ = dz > 0.000001 ? (b.field_72334_f - a.field_72339_c) / dz : dz < -0.000001 ? (a.field_72334_f - b.field_72339_c) / -dz : Double.POSITIVE_INFINITY;
				// The shorter axis exit frees this pair, and the largest of those distances over
				// all pairs frees every pair.
				double pair = Math.min(alongX, alongZ);
				if (Double.isFinite(pair))
					needed = Math.max(needed, pair);
			}
		return needed;
	}

	// Whether the body has room to step in the given horizontal direction.
	interface Open {
		boolean test(double x, double z);
	}
}
