/*
 * Given an attacker and a reach bonus, lists living targets past BASE_MELEE_REACH but within the
 * bonus, roughly in the look direction. findBonusReachTargets queries a padded box along the look
 * ray and filters by ChidoriTechniqueSupport.isValidTarget and line of sight. It then measures to
 * a point built from each target's bounds and leaves the band test to isWithinBonusBand.
 */
package net.mcreator.iceeramen.systems.integration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.mcreator.iceeramen.systems.jutsu.ChidoriTechniqueSupport;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;

/**
 * Resolves targets in the melee band that a reach bonus adds on top of the base melee reach.
 */
public final class EpicFightExtendedReachSupport {
	public static final double BASE_MELEE_REACH = 3.0D;
	public static final double RANGE_TOLERANCE = 0.1D;
	public static final double MINIMUM_AIM_ALIGNMENT = 0.70D;
	private static final double QUERY_PADDING = 1.25D;

	private EpicFightExtendedReachSupport() {
	}

	/**
	 * Finds valid, visible targets farther than the base reach but within the bonus reach,
	 * roughly along the attacker's look direction. Targets at or below the base reach are
	 * excluded.
	 */
	public static List<LivingEntity> findBonusReachTargets(LivingEntity attacker, double bonusReach) {
		if (attacker == null || attacker.field_70170_p == null || attacker.field_70170_p.field_72995_K
				|| !attacker.func_70089_S() || !Double.isFinite(bonusReach) || bonusReach <= 0.0D)
			return Collections.emptyList();

		Vector3d direction = attacker.func_70040_Z();
		if (direction == null || direction.func_189985_c() < 1.0E-8D)
			return Collections.emptyList();

		direction = direction.func_72432_b();
		Vector3d origin = attacker.func_174824_e(1.0F);
		double maximumReach = BASE_MELEE_REACH + bonusReach + RANGE_TOLERANCE;
		Vector3d end = origin.func_178787_e(direction.func_186678_a(maximumReach));
		// QUERY_PADDING widens the box around the ray so targets whose bounds only partly overlap
		// the line are still collected for the finer checks.
		AxisAlignedBB search = new AxisAlignedBB(origin, end).func_186662_g(QUERY_PADDING);

		List<LivingEntity> nearby = attacker.field_70170_p.func_175647_a(
				LivingEntity.class, search,
				candidate -> ChidoriTechniqueSupport.isValidTarget(attacker, candidate));
		List<LivingEntity> extendedTargets = new ArrayList<>();
		for (LivingEntity target : nearby) {
			if (target == null || !attacker.func_70685_l(target))
				continue;
			AxisAlignedBB bounds = target.func_174813_aQ();
			Vector3d closest = new Vector3d(
					MathHelper.func_151237_a(origin.field_72450_a, bounds.field_72340_a, bounds.field_72336_d),
					MathHelper.func_151237_a(origin.field_72448_b, bounds.field_72338_b, bounds.field_72337_e),
					MathHelper.func_151237_a(origin.field_72449_c, bounds.field_72339_c, bounds.field_72334_f));
			Vector3d offset = closest.func_178788_d(origin);
			double distance = offset.func_72433_c();
			// Below 1.0E-8 the offset cannot be scaled by 1/distance, so alignment is set to 1.0;
			// such a target still fails the band test since it is not past base reach.
			double alignment = distance < 1.0E-8D ? 1.0D : direction.func_72430_b(offset.func_186678_a(1.0D / distance));
			if (isWithinBonusBand(distance, alignment, bonusReach))
				extendedTargets.add(target);
		}
		return extendedTargets;
	}

	/**
	 * The band is distance in (3.0, 3.0 + bonus + 0.1] with alignment at least 0.70. For bonus
	 * 2.0, distance 4.0 with alignment 0.8 passes, 3.0 fails on the strict lower bound, and 5.2
	 * fails above 5.1.
	 */
	public static boolean isWithinBonusBand(double distance, double alignment, double bonusReach) {
		return Double.isFinite(distance) && Double.isFinite(alignment) && Double.isFinite(bonusReach)
				&& bonusReach > 0.0D && distance > BASE_MELEE_REACH
				&& distance <= BASE_MELEE_REACH + bonusReach + RANGE_TOLERANCE
				&& alignment >= MINIMUM_AIM_ALIGNMENT;
	}
}
