/*
 * Chooses the Chains target within 30 blocks of the owner. A ray from the eye along the look
 * direction is stopped at the first block collider, and each living entity that passes the
 * validity, collision, range and line-of-sight filters has every collision box scored by
 * NamikazeKunaiTargetingGeometry. A locking jinchuriki replaces a non-jinchuriki best, never the
 * reverse, and at equal status a box whose score compares below the best wins. The result is null
 * when no box locks.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;

/**
 * Aim lock over target collision boxes. Jinchuriki outrank ordinary targets;
 * otherwise the better lock score wins.
 */
public final class UzumakiChainsTargetingSupport {
	private UzumakiChainsTargetingSupport() {
	}

	public static LivingEntity findTarget(ServerPlayerEntity owner) {
		if (owner == null || !(owner.field_70170_p instanceof ServerWorld) || owner.field_70128_L
				|| !owner.func_70089_S())
			return null;
		// One range drives the ray length, the box search and the squared-distance check, which is
		// 900 here.
		double range = 30.0D;
		Vector3d eye = owner.func_174824_e(1.0F);
		Vector3d direction = ChidoriTechniqueSupport.safeNormalize(owner.func_70040_Z(),
				new Vector3d(0.0D, 0.0D, 1.0D));
		Vector3d rayEnd = eye.func_178787_e(direction.func_186678_a(range));
		BlockRayTraceResult obstruction = owner.field_70170_p.func_217299_a(new RayTraceContext(eye, rayEnd,
				RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, owner));
		// Where the first block hit falls along the eye-to-rayEnd segment, or infinity when no
		// block is hit; the scoring receives it as the obstruction limit.
		double blockFraction = obstruction != null
				&& obstruction.func_216346_c() == RayTraceResult.Type.BLOCK
				? NamikazeKunaiSweepGeometry.fractionAlongSegment(eye, rayEnd,
						obstruction.func_216347_e())
				: Double.POSITIVE_INFINITY;

		LivingEntity best = null;
		boolean bestJin = false;
		NamikazeKunaiTargetingGeometry.LockScore bestScore = null;
		for (LivingEntity candidate : MultipartCombatTargets.livingEntities(owner.field_70170_p,
				owner.func_174813_aQ().func_186662_g(range),
				target -> UzumakiJutsuEntities.isValidTarget(owner, target)
						&& !JutsuCollisionRules.shouldSkipDirectTarget(owner, target)
						&& owner.func_70068_e(target) <= range * range
						&& AimedTargetingSupport.hasLineOfSight(owner, target))) {
			boolean jin = UzumakiChainsJinchurikiSystem.isJinchuriki(candidate);
			// Each box gets its own aim point and line-of-sight check, so a multipart target can
			// lock through any visible box.
			for (AxisAlignedBB surface : MultipartCombatTargets.bounds(candidate)) {
				Vector3d aim = MultipartCombatTargets.surfacePoint(candidate, surface, 0.58D);
				if (!AimedTargetingSupport.hasLineOfSight(owner, eye, aim))
					continue;
				NamikazeKunaiTargetingGeometry.LockScore score = NamikazeKunaiTargetingGeometry
						.score(eye, rayEnd, direction, surface, aim, 40.5D, blockFraction,
								true, candidate.func_145782_y(), candidate.func_110124_au());
				// With a best already chosen, a jinchuriki over a non-jinchuriki is always
				// accepted and the reverse is always skipped; otherwise the new score must compare
				// strictly lower.
				if (!score.isLock() || best != null && (!jin || bestJin)
						&& (jin != bestJin || score.compareTo(bestScore) >= 0))
					continue;
				best = candidate;
				bestJin = jin;
				bestScore = score;
			}
		}
		return best;
	}
}
