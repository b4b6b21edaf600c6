/*
 * Picks the living entity a server-side player is aiming at within a range. It returns the nearest
 * candidate whose center lies close enough to the look line and can be reached by an unobstructed
 * block trace from the eye. Candidates come from a box swept along the look direction, filtered by
 * the collision rules and the caller's predicate. A movement-root target is tested part by part.
 * The aim radius grows with target width, lock assist and hitbox scale.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;

public final class AimedTargetingSupport {
	private static final double TARGET_QUERY_GROW = 1.35D;
	private static final double TARGET_MIN_RADIUS = 0.55D;
	private static final double TARGET_WIDTH_RADIUS_SCALE = 0.72D;

	private AimedTargetingSupport() {
	}

	public static LivingEntity findTarget(ServerPlayerEntity caster, double range, double assist, double hitboxScale,
			Predicate<LivingEntity> allowed) {
		// Caster and predicate checks run before the range check, so an unusable caster yields
		// null even when the range is invalid.
		if (caster == null || !(caster.field_70170_p instanceof ServerWorld)
				|| caster.field_70128_L || !caster.func_70089_S() || allowed == null) {
			return null;
		}
		if (!Double.isFinite(range) || range <= 0.0D)
			throw new IllegalArgumentException("Aimed target range must be finite and positive: " + range + '.');
		Vector3d eye = caster.func_174824_e(1.0F);
		Vector3d look = caster.func_70040_Z();
		// A near-zero look vector falls back to +Z here, whereas isWithinAimAllowance rejects it
		// with an exception.
		if (look.func_189985_c() < 0.0001D)
			look = new Vector3d(0.0D, 0.0D, 1.0D);
		else
			look = look.func_72432_b();
		// Sweeps the caster's box along look times range, then grows it on every side by 1.35
		// times hitboxScale.
		AxisAlignedBB search = caster.func_174813_aQ()
				.func_72321_a(look.field_72450_a * range, look.field_72448_b * range, look.field_72449_c * range)
				.func_186662_g(targetQueryGrow(hitboxScale));
		List<LivingEntity> candidates = MultipartCombatTargets.livingEntities(caster.field_70170_p, search,
				entity -> !JutsuCollisionRules.shouldSkipDirectTarget(caster, entity) && allowed.test(entity));
		LivingEntity best = null;
		// Starts above range, and a candidate replaces best only when its eye distance is strictly
		// smaller. On a tie, the earlier candidate is kept.
		double bestD = range + 1.0D;
		for (LivingEntity target : candidates) {
			// Each part is tested with its own center and its larger horizontal extent, and the
			// whole target is ranked by its nearest passing part. The continue skips the
			// single-body test below.
			if (MultipartCombatTargets.isMovementRoot(target)) {
				for (AxisAlignedBB bounds : MultipartCombatTargets.bounds(target)) {
					Vector3d center = bounds.func_189972_c();
					double width = Math.max(bounds.func_216364_b(), bounds.func_216362_d());
					if (isWithinAimAllowance(eye, look, center, range, width, assist, hitboxScale)
							&& hasLineOfSight(caster, eye, center)) {
						double d = eye.func_72438_d(center);
						if (d < bestD) {
							bestD = d;
							best = target;
						}
					}
				}
				continue;
			}
			// Aims at a point 0.58 of func_213302_cg above the entity position, not its feet.
			Vector3d center = target.func_213303_ch().func_72441_c(0.0D, target.func_213302_cg() * 0.58F, 0.0D);
			if (isWithinAimAllowance(eye, look, center, range, target.func_213311_cf(), assist, hitboxScale)
					&& hasLineOfSight(caster, target)) {
				double d = eye.func_72438_d(center);
				if (d < bestD) {
					bestD = d;
					best = target;
				}
			}
		}
		return best;
	}

	static boolean isWithinAimAllowance(Vector3d eye, Vector3d look, Vector3d center, double range, double width,
			double assist, double hitboxScale) {
		if (!isFinite(eye) || !isFinite(look) || !isFinite(center)) {
			throw new IllegalArgumentException("Aimed target geometry must contain finite vectors.");
		}
		if (!Double.isFinite(range) || range <= 0.0D)
			throw new IllegalArgumentException("Aimed target range must be finite and positive: " + range + '.');
		if (look.func_189985_c() < 0.0001D)
			throw new IllegalArgumentException("Aimed target look direction must be non-zero.");
		Vector3d direction = look.func_72432_b();
		// Distance of the center along the aim line. A negative value means behind the eye, and a
		// value past range is out of reach.
		double projection = center.func_178788_d(eye).func_72430_b(direction);
		if (projection < 0.0D || projection > range)
			return false;
		Vector3d pathPoint = eye.func_178787_e(direction.func_186678_a(projection));
		double radius = targetRadius(width, assist, hitboxScale);
		// Compares squared distances from the center to its point on the aim line, avoiding a
		// square root.
		return center.func_72436_e(pathPoint) <= radius * radius;
	}

	public static boolean hasLineOfSight(LivingEntity caster, LivingEntity target) {
		if (caster == null || target == null || caster.field_70170_p == null
				|| caster.field_70170_p != target.field_70170_p)
			return false;
		Vector3d eye = caster.func_174824_e(1.0F);
		if (MultipartCombatTargets.isMovementRoot(target)) {
			// A multipart target counts as visible if any one part's center can be traced to.
			return MultipartCombatTargets.anyBounds(target,
					bounds -> hasLineOfSight(caster, eye, bounds.func_189972_c()));
		}
		return hasLineOfSight(caster, eye, target.func_174824_e(1.0F));
	}

	public static boolean hasLineOfSight(LivingEntity caster, Vector3d start, Vector3d end) {
		RayTraceResult block = caster.field_70170_p.func_217299_a(new RayTraceContext(start, end,
				RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, caster));
		// Only block colliders stop the trace, since fluids are ignored.
		return block == null || block.func_216346_c() == RayTraceResult.Type.MISS;
	}

	public static double targetQueryGrow(double hitboxScale) {
		return TARGET_QUERY_GROW * requirePositiveHitboxScale(hitboxScale);
	}

	public static double targetRadius(double width, double assist, double hitboxScale) {
		if (!Double.isFinite(width) || width < 0.0D)
			throw new IllegalArgumentException("Aimed target width must be finite and non-negative: " + width + '.');
		if (!Double.isFinite(assist))
			throw new IllegalArgumentException("Aimed target lock assist must be finite: " + assist + '.');
		// Example: width 0.6 gives 0.432, which is raised to the 0.55 floor. Adding assist 0.2
		// gives 0.75, and hitboxScale 1.5 makes it 1.125. A negative assist adds nothing.
		double base = Math.max(TARGET_MIN_RADIUS, width * TARGET_WIDTH_RADIUS_SCALE) + Math.max(0.0D, assist);
		return base * requirePositiveHitboxScale(hitboxScale);
	}

	private static double requirePositiveHitboxScale(double hitboxScale) {
		if (!Double.isFinite(hitboxScale) || hitboxScale <= 0.0D) {
			throw new IllegalArgumentException("Aimed target hitbox scale must be finite and positive: "
					+ hitboxScale + '.');
		}
		return hitboxScale;
	}

	private static boolean isFinite(Vector3d value) {
		return value != null && Double.isFinite(value.field_72450_a) && Double.isFinite(value.field_72448_b)
				&& Double.isFinite(value.field_72449_c);
	}
}
