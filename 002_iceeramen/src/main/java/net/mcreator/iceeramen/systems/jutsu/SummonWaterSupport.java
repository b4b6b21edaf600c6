/*
 * Lifts summons out of water. isSummon and canStand decide which entities qualify; motion takes a
 * requested movement and, for a body canStand accepts in a world whose field_72995_K is false,
 * scans up the water column under the box centre for the block ChakraWaterWalkSystem calls a water
 * surface. It then raises the vertical component by at most RISE_SPEED toward 1.001 above that
 * block, but only if the body's box and every rider's box can move that far into empty collision
 * shapes. tickStationary applies the same lift to bodies that do not move through motion, handing
 * the step to GedoMazoEntity or KingOfHellEntity.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.mcreator.iceeramen.systems.movement.ChakraWaterWalkSystem;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;

public final class SummonWaterSupport {
	/**
	 * Largest upward step per call, in blocks.
	 */
	private static final double RISE_SPEED = 0.12D;
	private SummonWaterSupport() {}

	public static boolean isSummon(Entity entity) {
		return entity instanceof AnimalSummonEntity || SageSummonRules.isSummon(entity)
				|| entity instanceof GedoMazoEntity || entity instanceof KingOfHellEntity;
	}

	public static boolean canStand(Entity entity) {
		// A summon qualifies only with a world, passing func_70089_S, without field_70128_L and
		// failing func_184218_aH.
		return isSummon(entity) && entity.field_70170_p != null && entity.func_70089_S() && !entity.field_70128_L && !entity.func_184218_aH();
	}

	/** Adds upward motion lifting a submerged summon toward the water surface, if the sweep is clear. */
	static Vector3d motion(LivingEntity body, Vector3d requested) {
		// Restrained bodies, bodies canStand rejects, and worlds with field_72995_K set get the
		// request back unchanged.
		if (!canStand(body) || body.field_70170_p.field_72995_K || restrained(body)) return requested;
		AxisAlignedBB box = body.func_174813_aQ();
		BlockPos.Mutable pos = new BlockPos.Mutable();
		int x = MathHelper.func_76128_c(box.func_189972_c().field_72450_a), z = MathHelper.func_76128_c(box.func_189972_c().field_72449_c),
				y = MathHelper.func_76128_c(box.field_72338_b);
		pos.func_181079_c(x, y, z);
		// The block under the box centre at the feet must already be water, so a body not standing
		// in water gets no lift.
		if (!body.field_70170_p.func_175667_e(pos) || !body.field_70170_p.func_204610_c(pos).func_206884_a(FluidTags.field_206959_a))
			return requested;
		// Climbs the column; a non-water or unchecked block before any surface ends the scan with
		// no lift, as does reaching one below build height.
		for (; y < body.field_70170_p.func_217301_I() - 1; y++) {
			pos.func_181079_c(x, y, z);
			if (!body.field_70170_p.func_175667_e(pos) || !body.field_70170_p.func_204610_c(pos).func_206884_a(FluidTags.field_206959_a))
				return requested;
			if (!ChakraWaterWalkSystem.isWaterSurface(body.field_70170_p, pos)) continue;
			// Step is the smaller of RISE_SPEED and the gap to 1.001 above the surface block:
			// surface at y 62 with feet at 62.5 gives min(0.12, 0.501) = 0.12, feet at 62.95 give
			// 0.051.
			double rise = Math.min(RISE_SPEED, y + 1.001D - box.field_72338_b);
			if (rise <= 0D) return requested;
			Vector3d step = new Vector3d(0D, rise, 0D);
			// The body and each rider must all be able to move by the step, or nothing is added.
			if (!clearSweep(body, box.func_216361_a(step))) return requested;
			for (Entity rider : body.func_184188_bt())
				if (!clearSweep(body, rider.func_174813_aQ().func_216361_a(step))) return requested;
			body.field_70143_R = 0F;
			// Keeps a larger requested upward speed; x and z pass through untouched.
			return new Vector3d(requested.field_72450_a, Math.max(requested.field_72448_b, rise), requested.field_72449_c);
		}
		return requested;
	}

	private static boolean restrained(LivingEntity body) {
		// Animal and sage summons follow MountedSummonControl.blocked; other summons are held by
		// rooting or jutsu silence.
		return body instanceof AnimalSummonEntity || SageSummonRules.isSummon(body)
				? MountedSummonControl.blocked(body)
				: CombatControlStatusSystem.isMovementRooted(body) || CombatControlStatusSystem.isJutsuSilenced(body);
	}

	/**
	 * The box must stay within build height, be loaded per AnimalPathSummons, lie inside the world
	 * border limits, and every collision shape func_226666_b_ finds for the box after
	 * func_186664_h(1.0E-5D) must be empty.
	 */
	private static boolean clearSweep(Entity body, AxisAlignedBB box) {
		return box.field_72338_b >= 0D && box.field_72337_e < body.field_70170_p.func_217301_I()
				&& AnimalPathSummons.loaded(body.field_70170_p, box)
				&& box.field_72340_a >= body.field_70170_p.func_175723_af().func_177726_b()
				&& box.field_72336_d <= body.field_70170_p.func_175723_af().func_177728_d()
				&& box.field_72339_c >= body.field_70170_p.func_175723_af().func_177736_c()
				&& box.field_72334_f <= body.field_70170_p.func_175723_af().func_177733_e()
				&& body.field_70170_p.func_226666_b_(null, box.func_186664_h(1.0E-5D)).allMatch(shape -> shape.func_197766_b());
	}

	/** Lifts a stationary summon toward the water surface. */
	static void tickStationary(LivingEntity body) {
		// Zero motion goes in, so the result's y is the lift alone, or zero when no lift applies.
		Vector3d step = motion(body, Vector3d.field_186680_a);
		if (step.field_72448_b <= 0D) return;
		// Only these two types receive the step; any other lifted body still has its motion zeroed
		// and field_70143_R reset.
		if (body instanceof GedoMazoEntity) ((GedoMazoEntity) body).riseOnWater(step);
		else if (body instanceof KingOfHellEntity) ((KingOfHellEntity) body).riseOnWater(step);
		body.func_213317_d(Vector3d.field_186680_a);
		body.field_70143_R = 0F;
	}
}
