/*
 * Resolves where a Wood Arm Extension should reach and spawns the arm entity, for players through
 * a JutsuCastContext and for NPCs directly, plus a retaliation arm launched from a given origin at
 * a killer. Aiming starts at the caster's hand center. It locks a preferred target only if that
 * target lies within 24 blocks and has a visible point inside the 30° cone. Otherwise it scans
 * forward for the best-scoring candidate, and with no target it reaches 24 blocks straight along
 * the look vector. Visibility samples points on each target bounding box and keeps only points
 * inside the cone with an unobstructed block ray.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.bosses.tailedbeast.TailedBeastRaidEntity;
import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;

public final class SenjuJutsuCastHelper {
	public static final String WOOD_ARM_EXTENSION_REQUIREMENT_ID = "wood_arm_extension";
	public static final String WOOD_ARM_EXTENSION_UNLOCK_ID =
			"iceeramen:wood_arm_extension_unlock";

	public static final double WOOD_ARM_EXTENSION_CHAKRA_COST = 125.0D;
	public static final int WOOD_ARM_EXTENSION_COOLDOWN_TICKS = 800;
	public static final int WOOD_ARM_EXTENSION_NPC_COOLDOWN_TICKS = 400;
	public static final double WOOD_ARM_EXTENSION_RANGE = 24.0D;
	public static final float WOOD_ARM_EXTENSION_DAMAGE = 35.0F;
	public static final int WOOD_ARM_EXTENSION_STUN_TICKS = 40;
	public static final double WOOD_ARM_TARGET_CONE_HALF_ANGLE_DEGREES = 30.0D;
	/**
	 * cos(30°) ≈ 0.866; any aim point whose direction cosine falls below this is outside the cone.
	 */
	public static final double WOOD_ARM_TARGET_CONE_COSINE =
			Math.cos(Math.toRadians(WOOD_ARM_TARGET_CONE_HALF_ANGLE_DEGREES));
	/**
	 * 24 × tan(30°) + 1 ≈ 14.86, the cone's radius at full range plus one block of margin, used to
	 * grow the candidate search box on every side.
	 */
	public static final double WOOD_ARM_TARGET_QUERY_GROW =
			WOOD_ARM_EXTENSION_RANGE * Math.tan(
					Math.toRadians(WOOD_ARM_TARGET_CONE_HALF_ANGLE_DEGREES)) + 1.0D;

	private SenjuJutsuCastHelper() {}

	/**
	 * Aim is resolved before chakra is spent, so an invalid caster throws before any chakra is
	 * taken. The cooldown is set only after a successful spend and spawn; a failed spend returns
	 * false with nothing spawned.
	 */
	public static boolean castWoodArmExtension(JutsuCastContext context) {
		JutsuCastContext castContext =
				JutsuCastContext.require(context, "Wood Arm Extension cast", "wood_arm_extension");
		ServerPlayerEntity player = castContext.getPlayer();
		AimResult aim = resolveAim(player, null);
		if (!castContext.spendChakra(WOOD_ARM_EXTENSION_CHAKRA_COST)) return false;
		spawnWoodArm(player, aim, player.func_70681_au().nextInt());
		castContext.setCooldown(WOOD_ARM_EXTENSION_COOLDOWN_TICKS);
		return true;
	}

	/**
	 * No chakra or cooldown is applied here; false is returned only when the caster fails
	 * isServerCaster.
	 */
	public static boolean castWoodArmExtensionNpc(LivingEntity caster, LivingEntity preferredTarget) {
		if (!isServerCaster(caster)) return false;
		AimResult aim = resolveAim(caster, preferredTarget);
		spawnWoodArm(caster, aim, caster.func_70681_au().nextInt());
		return true;
	}

	/**
	 * Throws on a bad caster or null aim rather than returning null. The spawn call's result is
	 * ignored here, unlike in spawnWoodArmRetaliation.
	 */
	static SenjuJutsuEntities.WoodArmExtensionEntity spawnWoodArm(LivingEntity caster, AimResult aim, int seed) {
		if (!isServerCaster(caster) || aim == null) {
			throw new IllegalArgumentException("Wood Arm Extension requires a valid server cast.");
		}
		SenjuJutsuEntities.WoodArmExtensionEntity arm = new SenjuJutsuEntities.WoodArmExtensionEntity(
				SenjuJutsuEntities.WOOD_ARM_EXTENSION, caster.field_70170_p);
		arm.configure(caster, aim.start, aim.end, aim.trackingTarget, seed);
		caster.field_70170_p.func_217376_c(arm);
		return arm;
	}

	@Nullable
	static SenjuJutsuEntities.WoodArmExtensionEntity spawnWoodArmRetaliation(
			LivingEntity owner, Vector3d cloneOrigin, LivingEntity killer, int seed) {
		// Range is checked on squared distance against 24 × 24 = 576, so the origin must be within
		// 24 blocks of the killer's center. The killer must also be in the owner's world and be a
		// valid target.
		if (!isServerCaster(owner) || killer == null || cloneOrigin == null
				|| killer.field_70170_p != owner.field_70170_p
				|| !ChidoriTechniqueSupport.isFinite(cloneOrigin)
				|| !isValidTarget(owner, killer)
				|| cloneOrigin.func_72436_e(targetCenter(killer)) > WOOD_ARM_EXTENSION_RANGE
						* WOOD_ARM_EXTENSION_RANGE) {
			return null;
		}
		SenjuJutsuEntities.WoodArmExtensionEntity arm = new SenjuJutsuEntities.WoodArmExtensionEntity(
				SenjuJutsuEntities.WOOD_ARM_EXTENSION, owner.field_70170_p);
		arm.configureRetaliation(owner, cloneOrigin, killer, seed);
		// If the world refuses the entity, it is also removed through func_70106_y before null is
		// returned.
		if (!owner.field_70170_p.func_217376_c(arm)) {
			arm.func_70106_y();
			return null;
		}
		return arm;
	}

	static AimResult resolveAim(LivingEntity caster, @Nullable LivingEntity preferredTarget) {
		if (!isServerCaster(caster)) {
			throw new IllegalArgumentException("Wood Arm aim requires a live server caster.");
		}
		Vector3d start = ChidoriTechniqueSupport.getHandCenter(caster, 1.0F);
		// A locked preferred target wins outright; the forward scan runs only when it fails.
		LivingEntity trackingTarget = isLockablePreferredTarget(caster, preferredTarget, start)
				? preferredTarget : findForwardTrackingTarget(caster, start);
		// The free-aim end uses the normalized look vector, falling back to +Z when normalization
		// fails.
		Vector3d direction = ChidoriTechniqueSupport.safeNormalize(caster.func_70040_Z(), new Vector3d(0.0D, 0.0D, 1.0D));
		Vector3d end = trackingTarget == null
				? start.func_178787_e(direction.func_186678_a(WOOD_ARM_EXTENSION_RANGE))
				: targetCenter(trackingTarget);
		return new AimResult(start, end, trackingTarget);
	}

	@Nullable
	static LivingEntity findForwardTrackingTarget(LivingEntity caster, Vector3d castStart) {
		if (!isServerCaster(caster) || !ChidoriTechniqueSupport.isFinite(castStart)) return null;
		Vector3d look =
				ChidoriTechniqueSupport.safeNormalize(caster.func_70040_Z(), new Vector3d(0.0D, 0.0D, 1.0D));
		Vector3d maximumEnd = castStart.func_178787_e(look.func_186678_a(WOOD_ARM_EXTENSION_RANGE));
		AxisAlignedBB search =
				new AxisAlignedBB(castStart, maximumEnd).func_186662_g(WOOD_ARM_TARGET_QUERY_GROW);
		// The grown box spans the cast start to the farthest reachable point, so it covers the
		// whole cone plus margin.
		List<LivingEntity> candidates = MultipartCombatTargets.livingEntities(caster.field_70170_p, search,
				target -> isValidTarget(caster, target));
		LivingEntity best = null;
		double bestScore = Double.POSITIVE_INFINITY;
		Vector3d eye = caster.func_174824_e(1.0F);
		for (LivingEntity candidate : candidates) {
			Vector3d center = targetCenter(candidate);
			Vector3d offset = center.func_178788_d(castStart);
			// Movement-root targets measure range with MultipartCombatTargets.distanceSquared
			// instead of the center offset. Candidates nearer than 0.01 or beyond 24 are skipped.
			double distance = MultipartCombatTargets.isMovementRoot(candidate)
					? Math.sqrt(MultipartCombatTargets.distanceSquared(candidate, castStart))
					: offset.func_72433_c();
			if (distance < 0.01D || distance > WOOD_ARM_EXTENSION_RANGE) continue;
			Vector3d aimPoint = visibleTargetAimPoint(
					caster.field_70170_p, caster, candidate, castStart, eye, look);
			if (aimPoint == null) continue;
			// Angle from the look direction dominates; distance, then UUID, break ties.
			double cosine = targetAimCosine(eye, aimPoint, look);
			// The distance term is at most 1, so a cosine gain of just 0.001 outweighs any
			// distance. Example: cosine 0.95 at 12 blocks scores 50 + 0.5 = 50.5, while cosine
			// 0.96 at 24 blocks scores 40 + 1 = 41 and wins.
			double score = (1.0D - cosine) * 1_000.0D + distance / WOOD_ARM_EXTENSION_RANGE;
			if (score < bestScore - 1.0E-9D || (Math.abs(score - bestScore) <= 1.0E-9D
					&& (best == null || candidate.func_110124_au().compareTo(best.func_110124_au()) < 0))) {
				best = candidate;
				bestScore = score;
			}
		}
		return best;
	}

	/**
	 * Tries every bounding box of the target and returns the visible point with the highest cosine
	 * from the eye, or null if none is visible. For movement roots, boxes that do not touch the
	 * 24-block sphere around the cast start are skipped.
	 */
	private static Vector3d visibleTargetAimPoint(
			World world, LivingEntity caster, LivingEntity target, Vector3d castStart, Vector3d eye, Vector3d look) {
		Vector3d best = null;
		for (AxisAlignedBB surface : MultipartCombatTargets.bounds(target)) {
			if (MultipartCombatTargets.isMovementRoot(target)
					&& !JutsuEffectContext.sphereIntersects(
							castStart, WOOD_ARM_EXTENSION_RANGE, surface)) {
				continue;
			}
			Vector3d point = visibleTargetAimPoint(world, caster, surface, eye, look);
			if (point != null && (best == null
					|| targetAimCosine(eye, point, look) > targetAimCosine(eye, best, look))) {
				best = point;
			}
		}
		return best;
	}

	/**
	 * Range is measured from the hand start, but the cone and visibility are measured from the
	 * eye.
	 */
	private static boolean isLockablePreferredTarget(LivingEntity caster, LivingEntity target, Vector3d castStart) {
		if (!isValidTarget(caster, target)) return false;
		Vector3d center = targetCenter(target);
		Vector3d offset = center.func_178788_d(castStart);
		double distance = MultipartCombatTargets.isMovementRoot(target)
				? Math.sqrt(MultipartCombatTargets.distanceSquared(target, castStart))
				: offset.func_72433_c();
		Vector3d look =
				ChidoriTechniqueSupport.safeNormalize(caster.func_70040_Z(), new Vector3d(0.0D, 0.0D, 1.0D));
		Vector3d eye = caster.func_174824_e(1.0F);
		Vector3d aimPoint = visibleTargetAimPoint(caster.field_70170_p, caster, target, castStart, eye, look);
		return distance >= 0.01D && distance <= WOOD_ARM_EXTENSION_RANGE && aimPoint != null
				&& targetAimCosine(eye, aimPoint, look) >= WOOD_ARM_TARGET_CONE_COSINE;
	}

	/**
	 * Returns where the look ray enters the box if it hits within maxDistance. Otherwise it
	 * returns a box point near the ray; unlike the visibility check, it never returns null.
	 */
	static Vector3d targetAimPoint(
			Vector3d start, Vector3d look, AxisAlignedBB bounds, double maxDistance) {
		if (!ChidoriTechniqueSupport.isFinite(start) || !ChidoriTechniqueSupport.isFinite(look)
				|| bounds == null || !Double.isFinite(maxDistance) || maxDistance <= 0.0D) {
			throw new IllegalArgumentException("Wood Arm target aim geometry is incomplete or invalid.");
		}
		Vector3d direction = ChidoriTechniqueSupport.safeNormalize(look, new Vector3d(0.0D, 0.0D, 1.0D));
		Vector3d rayEnd = start.func_178787_e(direction.func_186678_a(maxDistance));
		Optional<Vector3d> direct = bounds.func_216365_b(start, rayEnd);
		if (direct.isPresent()) return direct.get();
		// The ray misses the box: iterate towards the box point closest to the ray.
		Vector3d center = new Vector3d(
				(bounds.field_72340_a + bounds.field_72336_d) * 0.5D,
				(bounds.field_72338_b + bounds.field_72337_e) * 0.5D,
				(bounds.field_72339_c + bounds.field_72334_f) * 0.5D);
		// Projects the box center onto the ray, clamped to the segment from 0 to maxDistance.
		double alongRay = clamp(center.func_178788_d(start).func_72430_b(direction), 0.0D, maxDistance);
		Vector3d closest = center;
		// Four rounds alternate between clamping the ray point into the box and projecting the
		// result back onto the ray, each moving toward the box point nearest the ray.
		for (int iteration = 0; iteration < 4; iteration++) {
			Vector3d pointOnRay = start.func_178787_e(direction.func_186678_a(alongRay));
			closest = clampToBox(pointOnRay, bounds);
			alongRay = clamp(closest.func_178788_d(start).func_72430_b(direction), 0.0D, maxDistance);
		}
		return closest;
	}

	/**
	 * Samples 16 points: the ray-nearest point, the box center, six face centers and eight
	 * corners. bestCosine starts at the cone cosine, so only in-cone points can win. Ties within
	 * 1e-12 go to the closer point.
	 */
	@Nullable
	private static Vector3d visibleTargetAimPoint(
			World world, Entity source, AxisAlignedBB bounds, Vector3d start, Vector3d look) {
		Vector3d nearest = targetAimPoint(start, look, bounds, WOOD_ARM_EXTENSION_RANGE);
		double centerX = (bounds.field_72340_a + bounds.field_72336_d) * 0.5D;
		double centerY = (bounds.field_72338_b + bounds.field_72337_e) * 0.5D;
		double centerZ = (bounds.field_72339_c + bounds.field_72334_f) * 0.5D;
		Vector3d[] candidates = {
			nearest,
			new Vector3d(centerX, centerY, centerZ),
			new Vector3d(centerX, bounds.field_72337_e, centerZ),
			new Vector3d(centerX, bounds.field_72338_b, centerZ),
			new Vector3d(bounds.field_72340_a, centerY, centerZ),
			new Vector3d(bounds.field_72336_d, centerY, centerZ),
			new Vector3d(centerX, centerY, bounds.field_72339_c),
			new Vector3d(centerX, centerY, bounds.field_72334_f),
			new Vector3d(bounds.field_72340_a, bounds.field_72338_b, bounds.field_72339_c),
			new Vector3d(bounds.field_72340_a, bounds.field_72337_e, bounds.field_72339_c),
			new Vector3d(bounds.field_72336_d, bounds.field_72338_b, bounds.field_72339_c),
			new Vector3d(bounds.field_72336_d, bounds.field_72337_e, bounds.field_72339_c),
			new Vector3d(bounds.field_72340_a, bounds.field_72338_b, bounds.field_72334_f),
			new Vector3d(bounds.field_72340_a, bounds.field_72337_e, bounds.field_72334_f),
			new Vector3d(bounds.field_72336_d, bounds.field_72338_b, bounds.field_72334_f),
			new Vector3d(bounds.field_72336_d, bounds.field_72337_e, bounds.field_72334_f)
		};
		Vector3d best = null;
		double bestCosine = WOOD_ARM_TARGET_CONE_COSINE;
		double bestDistanceSquared = Double.POSITIVE_INFINITY;
		for (Vector3d candidate : candidates) {
			double cosine = targetAimCosine(start, candidate, look);
			double distanceSquared = start.func_72436_e(candidate);
			// Points below the cone or behind blocks are skipped before scoring.
			if (cosine + 1.0E-12D < WOOD_ARM_TARGET_CONE_COSINE
					|| !hasLineOfEffect(world, source, start, candidate)) {
				continue;
			}
			if (cosine < bestCosine - 1.0E-12D || (Math.abs(cosine - bestCosine) <= 1.0E-12D
					&& distanceSquared >= bestDistanceSquared)) {
				continue;
			}
			best = candidate;
			bestCosine = cosine;
			bestDistanceSquared = distanceSquared;
		}
		return best;
	}

	private static Vector3d clampToBox(Vector3d point, AxisAlignedBB bounds) {
		return new Vector3d(
				clamp(point.field_72450_a, bounds.field_72340_a, bounds.field_72336_d),
				clamp(point.field_72448_b, bounds.field_72338_b, bounds.field_72337_e),
				clamp(point.field_72449_c, bounds.field_72339_c, bounds.field_72334_f));
	}

	private static double clamp(double value, double minimum, double maximum) {
		return Math.max(minimum, Math.min(maximum, value));
	}

	/**
	 * Non-finite input yields -1, which always fails the cone test. A target within 0.01 returns
	 * 1, treating it as dead ahead.
	 */
	static double targetAimCosine(Vector3d start, Vector3d targetCenter, Vector3d look) {
		if (!ChidoriTechniqueSupport.isFinite(start) || !ChidoriTechniqueSupport.isFinite(targetCenter)
				|| !ChidoriTechniqueSupport.isFinite(look)) {
			return -1.0D;
		}
		Vector3d offset = targetCenter.func_178788_d(start);
		double distance = offset.func_72433_c();
		if (distance < 0.01D) return 1.0D;
		return offset.func_72430_b(ChidoriTechniqueSupport.safeNormalize(look, new Vector3d(0.0D, 0.0D, 1.0D))) / distance;
	}

	/**
	 * The center is the entity position raised on Y by half of func_213302_cg().
	 */
	static Vector3d targetCenter(LivingEntity target) {
		if (target == null) throw new IllegalArgumentException("Wood Arm target is required.");
		return target.func_213303_ch().func_72441_c(0.0D, target.func_213302_cg() * 0.5D, 0.0D);
	}

	static boolean isValidTarget(LivingEntity caster, LivingEntity target) {
		return ChidoriTechniqueSupport.isValidTarget(caster, target);
	}

	/**
	 * The protection check runs first, even for an otherwise invalid target; any protection blocks
	 * the pull.
	 */
	static boolean canPullTarget(LivingEntity caster, LivingEntity target) {
		if (PretaChakraAbsorptionSystem.tryProtectTarget(
				target, caster, WOOD_ARM_EXTENSION_REQUIREMENT_ID)) {
			return false;
		}
		return isValidTarget(caster, target)
				&& CombatControlStatusSystem.canApplyControlFrom(caster, target);
	}

	/**
	 * Raid entities skip the control check and instead require mayRetainRaidDamage. For them,
	 * validity is tested before protection is tried. Other targets use canPullTarget.
	 */
	static boolean canAcquireWoodArmImpact(LivingEntity caster, LivingEntity target) {
		if (!(target instanceof TailedBeastRaidEntity)) return canPullTarget(caster, target);
		return isValidTarget(caster, target)
				&& !PretaChakraAbsorptionSystem.tryProtectTarget(
						target, caster, WOOD_ARM_EXTENSION_REQUIREMENT_ID)
				&& CombatControlStatusSystem.mayRetainRaidDamage(caster, target);
	}

	/**
	 * Unlike the initial pull, holding a target requires the caster to still own a full stun
	 * tagged with the wood_arm_extension requirement id.
	 */
	static boolean canMaintainPullTarget(LivingEntity caster, LivingEntity target) {
		if (PretaChakraAbsorptionSystem.tryProtectTarget(
				target, caster, WOOD_ARM_EXTENSION_REQUIREMENT_ID)) return false;
		return isValidTarget(caster, target) && CombatControlStatusSystem.canMaintainOwnedFullStunFrom(
				caster, target, WOOD_ARM_EXTENSION_REQUIREMENT_ID);
	}

	/**
	 * Only collider block shapes block the ray; fluids are ignored. Null world or endpoints count
	 * as blocked.
	 */
	static boolean hasLineOfEffect(World world, Entity source, Vector3d start, Vector3d end) {
		if (world == null || start == null || end == null) return false;
		BlockRayTraceResult hit = world.func_217299_a(new RayTraceContext(
				start, end, RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, source));
		return hit == null || hit.func_216346_c() == RayTraceResult.Type.MISS;
	}

	/**
	 * Rejects a null caster or world, a world whose field_72995_K flag is set, and a caster that
	 * fails func_70089_S or has field_70128_L or func_175149_v set.
	 */
	private static boolean isServerCaster(LivingEntity caster) {
		return caster != null && caster.field_70170_p != null && !caster.field_70170_p.field_72995_K
				&& caster.func_70089_S() && !caster.field_70128_L && !caster.func_175149_v();
	}

	/**
	 * Immutable aim triple. A null trackingTarget means the end is a fixed point along the look
	 * vector rather than a target center.
	 */
	static final class AimResult {
		private final Vector3d start;
		private final Vector3d end;
		@Nullable
		private final LivingEntity trackingTarget;

		private AimResult(Vector3d start, Vector3d end, @Nullable LivingEntity trackingTarget) {
			this.start = start;
			this.end = end;
			this.trackingTarget = trackingTarget;
		}
	}
}
