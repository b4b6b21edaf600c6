/*
 * Applies server-side area effects for jutsu: explosions, fixed-damage spheres, cylindrical ground
 * fields, two-phase radial rings, and clipping of a swept area's length against blocks. Explosion
 * and fixed-damage entry points all go through apply and applyInPulse, which build one union box,
 * enter a JutsuEffectContext scope, let tryAbsorb or preflightTargets cancel the pulse, and then
 * damage each eligible target through attackAreaTarget. Line of effect is decided by block ray
 * traces from the center to sample points on each hitbox. Several paths zero a target's
 * field_70172_ad before attacking and restore it under their own rules. Relation checks combine
 * party, mission, village and NPC friendly-fire rules into the admission and hostility predicates
 * at the end.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
import net.mcreator.iceeramen.systems.exams.LoreChuninExamCombatPolicy;
import net.mcreator.iceeramen.systems.facilities.MiningFacilityDamageReceiverEntity;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcFriendlyFireSystem;
import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.mcreator.iceeramen.systems.party.VillagePvpProtectionService;
import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionEngine;
import net.minecraft.enchantment.ProtectionEnchantment;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.entity.projectile.ProjectileEntity;
import net.minecraft.util.DamageSource;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

/**
 * A stateless holder of static helpers; the private constructor keeps it from being instantiated.
 */
public final class JutsuRadialCombat {
    /**
     * A shared empty array that the fixed-damage-only entry points pass as explosion centers, so
     * applyInPulse sees length zero and sets hasExplosion to false.
     */
    private static final Vector3d[] NO_EXPLOSION_CENTERS = new Vector3d[0];
	/**
	 * Fractions of a hitbox's vertical span at which sight rays are aimed. The array length of
	 * three is also the denominator in sampleBoundsExposure and in the one-sample fallback
	 * exposure of 1/3 in applyExplosionComponent.
	 */
	private static final double[] LOS_HEIGHT_FRACTIONS = {0.15D, 0.50D, 0.85D};
	/**
	 * How far edge samples move inward from each face, as a fraction of the box width or depth; a
	 * box 0.6 wide gets an inset of 0.108 on each side.
	 */
	private static final double LOS_EDGE_INSET_FRACTION = 0.18D;

    private JutsuRadialCombat() {
    }

	/**
	 * Overload whose shape predicate accepts every hitbox, so only the effect-context intersection
	 * in exposureBounds can drop a multipart surface.
	 */
	public static boolean hasAreaLineOfEffect(World world, Vector3d center, LivingEntity target) {
		return hasAreaLineOfEffect(world, center, target, bounds -> true);
	}

	/**
	 * Returns false unless the world's field_72995_K flag is false, all inputs are non-null and
	 * the target is in this same world; only then does it trace any rays, so a client-side call
	 * never reaches the block traces.
	 */
	public static boolean hasAreaLineOfEffect(World world, Vector3d center, LivingEntity target,
			Predicate<AxisAlignedBB> shape) {
		return world != null && !world.field_72995_K && center != null && target != null && target.field_70170_p == world
						&& hasAnyAreaSampleExposure(world, center, target, shape);
	}

	/**
	 * Returns a mutable copy of the target's hitboxes. Only for multipart movement roots are
	 * surfaces removed: those failing the shape, or those outside the current area context when
	 * one is active. If every surface is removed, the list is empty, no sample is traced, and the
	 * target counts as unexposed.
	 */
	private static List<AxisAlignedBB> exposureBounds(LivingEntity target, Predicate<AxisAlignedBB> shape) {
		List<AxisAlignedBB> surfaces = new java.util.ArrayList<>(MultipartCombatTargets.bounds(target));
		if (MultipartCombatTargets.isMovementRoot(target)) {
			JutsuEffectContext.Context context = JutsuEffectContext.current();
			surfaces.removeIf(bounds -> !shape.test(bounds)
					|| (context != null && context.isArea() && !context.intersects(bounds)));
		}
		return surfaces;
	}

	/**
	 * Shortens a swept area to where blocks stop it. Any null, non-finite or negative input, or a
	 * near-zero direction, returns 0. A central ray plus eight rim rays (four axes, two signs) are
	 * traced from the start ring to the end ring. One clear ray returns the full range. Otherwise
	 * the farthest hit, measured along forward, is raised to minimumRange and capped at
	 * maximumRange. Example: max 10, min 2, farthest hit at 5 gives 5; if every hit lies at 1, the
	 * result is 2.
	 */
	public static double clipAreaRange(World world, Entity context, Vector3d origin, Vector3d direction,
			double maximumRange, double startRadius, double endRadius, double minimumRange) {
		if (world == null || context == null || origin == null || direction == null || !isFiniteVector(origin)
				|| !isFiniteVector(direction) || direction.func_189985_c() < 1.0e-8D || !Double.isFinite(maximumRange)
				|| maximumRange < 0.0D || !Double.isFinite(startRadius) || startRadius < 0.0D
				|| !Double.isFinite(endRadius) || endRadius < 0.0D || !Double.isFinite(minimumRange)
				|| minimumRange < 0.0D) {
			return 0.0D;
		}
		// The magnitude guard above ensures the direction is not near zero, so rescaling it to
		// unit length is well defined.
		Vector3d forward = direction.func_72432_b();
		Vector3d endCenter = origin.func_178787_e(forward.func_186678_a(maximumRange));
		BlockRayTraceResult centerTrace = traceAreaBlocks(world, origin, endCenter, context);
		if (centerTrace.func_216346_c() == RayTraceResult.Type.MISS) {
			return maximumRange;
		}
		// Projects the hit point onto forward and floors it at 0, so a hit that lands behind the
		// origin cannot produce a negative length.
		double farthestBlockedAlong = Math.max(0.0D,
				centerTrace.func_216347_e().func_178788_d(origin).func_72430_b(forward));
		// Uses world up as the reference unless forward is almost vertical, in which case it uses
		// world X, so the cross product never collapses to a near-zero vector.
		Vector3d reference = Math.abs(forward.field_72448_b) < 0.95D ? new Vector3d(0.0D, 1.0D, 0.0D) : new Vector3d(1.0D, 0.0D, 0.0D);
		Vector3d right = forward.func_72431_c(reference).func_72432_b();
		Vector3d up = right.func_72431_c(forward).func_72432_b();
		// Right, up and the two diagonals; with the sign loop below, these give eight rim rays
		// spaced evenly around the swept area.
		Vector3d[] axes = {right, up, right.func_178787_e(up).func_72432_b(), right.func_178788_d(up).func_72432_b()};
		for (Vector3d axis : axes) {
			// sign takes the values -1 and +1 only, which offsets each ray to both sides of the
			// center line.
			for (int sign = -1; sign <= 1; sign += 2) {
				Vector3d start = origin.func_178787_e(axis.func_186678_a(startRadius * sign));
				Vector3d end = endCenter.func_178787_e(axis.func_186678_a(endRadius * sign));
				BlockRayTraceResult trace = traceAreaBlocks(world, start, end, context);
				if (trace.func_216346_c() == RayTraceResult.Type.MISS) {
					// If any single rim ray is clear, part of the area reaches full length, so the
					// area is not shortened.
					return maximumRange;
				}
				farthestBlockedAlong = Math.max(farthestBlockedAlong,
						trace.func_216347_e().func_178788_d(origin).func_72430_b(forward));
			}
		}
		// The blocked length never drops below minimumRange and never exceeds maximumRange,
		// whatever the trace positions.
		return clamp(Math.max(minimumRange, farthestBlockedAlong), 0.0D, maximumRange);
	}

	/**
	 * An immutable pair of a target and its distance, recorded when collectPreparedRadialTargets
	 * runs. The distance is not refreshed later, and applyPreparedRadialHit recomputes the
	 * distance itself.
	 */
	public static final class PreparedRadialTarget {
		private final LivingEntity target;
		private final double distance;

		private PreparedRadialTarget(LivingEntity target, double distance) {
			this.target = target;
			this.distance = distance;
		}

		/**
		 * The public factory rejects a null target and a negative or non-finite distance. The
		 * private constructor used during collection skips this check because its distance comes
		 * from sqrt of a value floored at 0.
		 */
		public static PreparedRadialTarget from(LivingEntity target, double capturedDistance) {
			if (target == null) {
				throw new IllegalArgumentException("A prepared radial target requires a live entity reference.");
			}
			requireFiniteNonNegative(capturedDistance, "prepared radial target distance");
			return new PreparedRadialTarget(target, capturedDistance);
		}

		public LivingEntity getTarget() {
			return this.target;
		}

		public double getDistance() {
			return this.distance;
		}
	}

	/**
	 * Per-target veto for applyGroundFieldDamage, asked only after the geometry, relation, sight
	 * and protection checks pass; returning false skips the target without attacking it and
	 * without counting a hit.
	 */
	@FunctionalInterface
	public interface BeforeGroundFieldDamage {
		boolean allow(LivingEntity target);
	}

	/**
	 * Per-target follow-up hook. In ground fields it runs only after a successful attack. In the
	 * composed pulse it also runs when Crow protection skipped the damage, provided the wood wall
	 * did not block the target.
	 */
	@FunctionalInterface
	public interface AfterSuccessfulFixedDamage {
		void apply(LivingEntity target);
	}

    /**
     * A single-center explosion with no fixed damage. The radius is strength times 2, so strength
     * 3 reaches 6 blocks. The owner is taken from the explosion source because no damage owner or
     * source is given.
     */
    public static void applyExplosion(ServerWorld world, Entity explosionSource, Vector3d center, float strength) {
        apply(world, explosionSource, new Vector3d[]{center}, strength, null, null, 0D, null, 0F, false,
                false, null);
    }

    /**
     * All centers share one pulse: one union box, one absorb check and one preflight. A target
     * within range of several centers takes one explosion component per center, so overlapping
     * blasts stack.
     */
    public static void applyExplosionBatch(ServerWorld world, Entity explosionSource, Vector3d[] centers,
                                           float strength) {
        apply(world, explosionSource, centers, strength, null, null, 0D, null, 0F, false,
                false, null);
    }

    /**
     * A fixed-damage sphere with no explosion. The target's field_70172_ad is left as it is.
     */
    public static void applyFixedDamage(ServerWorld world, Entity damageOwner, Vector3d center, double radius,
                                        DamageSource source, float damage, boolean excludeOwner,
                                        AfterSuccessfulFixedDamage afterDamage) {
        apply(world, null, NO_EXPLOSION_CENTERS, 0F, damageOwner, center, radius,
                source, damage, excludeOwner, false, afterDamage);
    }

    /**
     * Same sphere, but each target's field_70172_ad is set to 0 before its attack and restored to
     * the earlier value only if that attack fails.
     */
    public static void applyFixedDamageBypassingLocalHurtResistance(ServerWorld world, Entity damageOwner,
                                                                    Vector3d center, double radius,
                                                                    DamageSource source, float damage,
                                                                    boolean excludeOwner,
                                                                    AfterSuccessfulFixedDamage afterDamage) {
        apply(world, null, NO_EXPLOSION_CENTERS, 0F, damageOwner, center, radius,
                source, damage, excludeOwner, true, afterDamage);
    }

    /**
     * Periodic damage with no origin point passed on to attackAreaTarget.
     */
    public static boolean applyFixedPeriodicDamage(ServerWorld world, Entity damageOwner, LivingEntity target,
                                                   DamageSource source, float damage) {
        return applyFixedPeriodicDamage(world, damageOwner, target, source, damage, null);
    }

	/**
	 * Damages one target directly. There is no radius, no line-of-sight test and no relation
	 * filter here beyond what attackAreaTarget applies. Null inputs, a target in another world, or
	 * a dead target return false before the damage check, which throws on a non-positive value.
	 */
	public static boolean applyFixedPeriodicDamage(ServerWorld world, Entity damageOwner, LivingEntity target,
												 DamageSource source, float damage, Vector3d origin) {
		if (world == null || world.field_72995_K || damageOwner == null
				|| target == null || source == null || target.field_70170_p != world
				|| !target.func_70089_S() || target.field_70128_L) {
			return false;
		}
		requireFinitePositive(damage, "fixed periodic damage");
		Entity effectiveDamageOwner = resolveCombatSource(world, damageOwner);
		// Unlike the prepared and bypass paths, the finally block below restores field_70172_ad
		// even after a successful hit.
		int previousHurtResistantTime = target.field_70172_ad;
		target.field_70172_ad = 0;
		try {
			return attackAreaTarget(effectiveDamageOwner, target, source, damage, origin);
		} finally {
			target.field_70172_ad = previousHurtResistantTime;
		}
	}

	/**
	 * An explosion and a fixed sphere in one pulse; their centers and their owners may differ.
	 */
	public static void applyComposed(ServerWorld world, Entity explosionSource, Vector3d explosionCenter,
									 float explosionStrength, Entity damageOwner, Vector3d damageCenter,
									 double damageRadius, DamageSource damageSource, float fixedDamage,
									 boolean excludeDamageOwner, AfterSuccessfulFixedDamage afterDamage) {
		apply(world, explosionSource, new Vector3d[]{explosionCenter}, explosionStrength, damageOwner,
				damageCenter, damageRadius, damageSource, fixedDamage, excludeDamageOwner,
				false, afterDamage);
	}

	/**
	 * Collects the living entities inside the given radius that a later prepared radial hit may affect,
	 * together with their distance from the center.
	 */
	public static List<PreparedRadialTarget> collectPreparedRadialTargets(ServerWorld world, Entity damageOwner,
			Vector3d center, double maxRadius) {
		// Null or client-side inputs return an empty list quietly; only a bad radius throws, via
		// requireFinitePositive.
		if (world == null || world.field_72995_K || damageOwner == null || center == null) {
			return new java.util.ArrayList<>(0);
		}
		requireFinitePositive(maxRadius, "prepared radial maximum radius");
        Entity effectiveDamageOwner = resolveCombatSource(world, damageOwner);
        // If the center point is suppressed, nothing is collected, so the later hits have no
        // targets.
        if (DeepForestAreaControlSystem.isPointSuppressed(world, center, null, null, effectiveDamageOwner)) {
            return new java.util.ArrayList<>(0);
        }

		// A cube around the center used as the coarse entity query; the squared-distance test
		// below trims it to a sphere.
		AxisAlignedBB bounds = new AxisAlignedBB(
				center.field_72450_a - maxRadius, center.field_72448_b - maxRadius, center.field_72449_c - maxRadius,
				center.field_72450_a + maxRadius, center.field_72448_b + maxRadius, center.field_72449_c + maxRadius);
		// If an active area context absorbs the effect, collection stops with an empty list before
		// any entity query.
		if (JutsuEffectContext.isArea() && JutsuEffectContext.current().tryAbsorb()) {
			return new java.util.ArrayList<>(0);
		}
		List<LivingEntity> candidates = MultipartCombatTargets.livingEntities(world, bounds,
				target -> target != null && target.func_70089_S() && !target.func_175149_v());
		List<PreparedRadialTarget> prepared = new java.util.ArrayList<>(candidates.size());
		double maxRadiusSquared = maxRadius * maxRadius;
		for (LivingEntity target : candidates) {
			// The owner is not excluded here, because canAffectPreparedRadialTarget accepts the
			// owner. Line of sight is not tested at collection time; it is tested when each hit
			// lands.
			if (!canAffectPreparedRadialTarget(effectiveDamageOwner, target)
					|| CrowGenjutsuDefenseSystem.isJutsuDamageProtected(target)
					|| DeepForestAreaControlSystem.isTargetSuppressed(world, target, effectiveDamageOwner)) {
				continue;
			}
			// Multipart bodies and facility receivers are measured to their nearest box point,
			// other entities to their position.
			double distanceSquared = radialDistanceSquared(target, center);
			if (distanceSquared <= maxRadiusSquared) {
				// The floor at 0 keeps sqrt from producing NaN if rounding gives a tiny negative
				// value.
				prepared.add(new PreparedRadialTarget(target, Math.sqrt(Math.max(0D, distanceSquared))));
			}
		}
		return prepared;
	}

	/**
	 * A null wrapper returns false. Only the wrapped entity is passed on; the distance is measured
	 * again against current positions.
	 */
	public static boolean applyPreparedRadialHit(ServerWorld world, Entity damageOwner, Vector3d center,
			double maxRadius, double safeCoreRadius, PreparedRadialTarget preparedTarget,
			DamageSource damageSource, float fixedDamage, double horizontalKnockback, double upwardKnockback) {
		return preparedTarget != null && applyPreparedRadialHit(world, damageOwner, center, maxRadius,
				safeCoreRadius, preparedTarget.getTarget(), damageSource, fixedDamage,
				horizontalKnockback, upwardKnockback);
	}

	/**
	 * Hits one target in a ring between safeCoreRadius and maxRadius. Example: core 2, max 6; a
	 * target 1.5 away or 7 away is skipped, one 4 away is hit. Every filter runs again because the
	 * target may have moved, died or changed relation since it was collected.
	 */
	public static boolean applyPreparedRadialHit(ServerWorld world, Entity damageOwner, Vector3d center,
			double maxRadius, double safeCoreRadius, LivingEntity target,
			DamageSource damageSource, float fixedDamage, double horizontalKnockback, double upwardKnockback) {
		if (world == null || world.field_72995_K || damageOwner == null || center == null || target == null
				|| damageSource == null) {
			return false;
		}
		requireFiniteNonNegative(maxRadius, "prepared radial impact-front radius");
		requireFiniteNonNegative(safeCoreRadius, "prepared radial safe-core radius");
		requireFinitePositive(fixedDamage, "prepared radial damage");
		requireFiniteNonNegative(horizontalKnockback, "prepared radial horizontal knockback");
		requireFiniteNonNegative(upwardKnockback, "prepared radial upward knockback");

		// An explicit non-area phase context is reused as it is; otherwise a new sphere context is
		// built, so absorb and intersection rules apply to this single hit.
		JutsuEffectContext.Context explicitPhase = JutsuEffectContext.current();
		JutsuEffectContext.Context areaContext = explicitPhase != null && !explicitPhase.isArea()
				? explicitPhase
				: JutsuEffectContext.sphere(world, damageOwner, damageSource, center, maxRadius);
		// The try-with-resources scope leaves the context on every return path, including the
		// early false returns.
		try (JutsuEffectContext.Scope ignored = JutsuEffectContext.enter(areaContext)) {
			if (areaContext.tryAbsorb()) {
				return false;
			}
			Entity effectiveDamageOwner = resolveCombatSource(world, damageOwner);
			if (target.field_70170_p != world || !target.func_70089_S() || target.func_175149_v()
					|| !canAffectPreparedRadialTarget(effectiveDamageOwner, target)
					|| CrowGenjutsuDefenseSystem.isJutsuDamageProtected(target)
					|| DeepForestAreaControlSystem.isPointSuppressed(world, center, null, null, effectiveDamageOwner)
					|| DeepForestAreaControlSystem.isTargetSuppressed(world, target, effectiveDamageOwner)) {
				return false;
			}
			// Both bounds are compared as squares; the test is inclusive at maxRadius and at
			// safeCoreRadius.
			double distanceSquared = radialDistanceSquared(target, center);
			if (distanceSquared > maxRadius * maxRadius
					|| distanceSquared < safeCoreRadius * safeCoreRadius
					|| !hasAreaLineOfEffect(world, center.func_72441_c(0.0D, 0.16D, 0.0D), target)) {
				return false;
			}
			// Facility receivers take the structure damage source built for the resolved owner
			// instead of the caller's source.
			DamageSource appliedSource = target instanceof MiningFacilityDamageReceiverEntity
					? ElementalJutsuDamage.facilityStructure(effectiveDamageOwner) : damageSource;
			// field_70172_ad is zeroed so this hit is attempted regardless of the earlier value.
			// It is restored only on a miss; after a hit, the value is whatever the attack left.
			int previousHurtResistantTime = target.field_70172_ad;
			target.field_70172_ad = 0;
			boolean hit = attackAreaTarget(effectiveDamageOwner, target, appliedSource, fixedDamage, center);
			if (!hit) {
				target.field_70172_ad = previousHurtResistantTime;
				return false;
			}
			// Facility receivers are never knocked back; every other target hit is pushed away
			// from the center.
			if (!(target instanceof MiningFacilityDamageReceiverEntity)) {
				applyRadialKnockback(target, center, horizontalKnockback, upwardKnockback);
			}
			return true;
		}
	}

	/**
	 * Damages and pushes away every valid living entity inside a cylindrical ground field.
	 * The vertical and horizontal extents are checked separately.
	 */
	public static int applyGroundFieldDamage(ServerWorld world, Entity damageOwner, Vector3d center,
				   double horizontalRadius, double verticalHalfHeight, DamageSource damageSource,
				   float fixedDamage, double horizontalKnockback, double upwardKnockback) {
		// Ground field with no veto hook and no follow-up hook.
		return applyGroundFieldDamage(world, damageOwner, center, horizontalRadius, verticalHalfHeight,
				damageSource, fixedDamage, horizontalKnockback, upwardKnockback, null, null);
	}

	public static int applyGroundFieldDamage(ServerWorld world, Entity damageOwner, Vector3d center,
				   double horizontalRadius, double verticalHalfHeight, DamageSource damageSource,
				   float fixedDamage, double horizontalKnockback, double upwardKnockback,
				   BeforeGroundFieldDamage beforeDamage, AfterSuccessfulFixedDamage afterDamage) {
		// Null or client-side inputs return 0 hits; the numeric checks after this throw instead.
		if (world == null || world.field_72995_K || damageOwner == null || center == null
				|| damageSource == null) {
			return 0;
			}
		requireFinitePositive(horizontalRadius, "ground-field horizontal radius");
		requireFinitePositive(verticalHalfHeight, "ground-field vertical half-height");
		requireFinitePositive(fixedDamage, "ground-field damage");
		requireFiniteNonNegative(horizontalKnockback, "ground-field horizontal knockback");
		requireFiniteNonNegative(upwardKnockback, "ground-field upward knockback");
        if (DeepForestAreaControlSystem.isPointSuppressed(world, center, null, null, damageOwner)) {
            return 0;
        }
		// The query box for the cylinder: a 2r by 2r footprint and a total height of twice
		// verticalHalfHeight.
		AxisAlignedBB bounds = new AxisAlignedBB(
				center.field_72450_a - horizontalRadius, center.field_72448_b - verticalHalfHeight,
				center.field_72449_c - horizontalRadius,
				center.field_72450_a + horizontalRadius, center.field_72448_b + verticalHalfHeight,
				center.field_72449_c + horizontalRadius);
		// A surface intersects when its XZ point nearest the center lies within horizontalRadius;
		// Y is not tested because the bounds already limit height. Example: center at origin,
		// radius 3, box x 2..4 and z -1..1 gives nearX 2, nearZ 0, 4 ≤ 9, so it intersects.
		JutsuEffectContext.Context areaContext = pulseContext(world, damageOwner, damageSource, bounds, center)
				.withIntersection(candidate -> {
					double nearX = Math.max(candidate.field_72340_a,
							Math.min(center.field_72450_a, candidate.field_72336_d)) - center.field_72450_a;
					double nearZ = Math.max(candidate.field_72339_c,
							Math.min(center.field_72449_c, candidate.field_72334_f)) - center.field_72449_c;
					return nearX * nearX + nearZ * nearZ <= horizontalRadius * horizontalRadius;
				});
		try (JutsuEffectContext.Scope ignored = JutsuEffectContext.enter(areaContext)) {
			if (areaContext.tryAbsorb()) {
				return 0;
			}
			List<LivingEntity> targets = MultipartCombatTargets.livingEntities(world, bounds,
					target -> target != null && target.func_70089_S() && !target.func_175149_v());
			Vector3d sightOrigin = center.func_72441_c(0.0D, 0.16D, 0.0D);
			// Preflight uses canAffectComposedTargetWithoutNotification, which calls
			// shouldBlockHostilePlayerInteraction. The damage loop uses
			// canDamageGroundFieldTarget, which reaches the AndNotify variant. When preflight
			// returns true, no target is damaged and the count is 0.
			if (JutsuEffectContext.preflightTargets(targets,
					target -> target != damageOwner
							&& isWithinGroundFieldTarget(target, center, horizontalRadius, verticalHalfHeight)
							&& canAffectComposedTargetWithoutNotification(damageOwner, target)
							&& hasAreaLineOfEffect(world, sightOrigin, target)
							&& !CrowGenjutsuDefenseSystem.isJutsuDamageProtected(target)
							&& !DeepForestAreaControlSystem.isTargetSuppressed(world, target, damageOwner))) {
				return 0;
			}

			// Counts only targets whose attack succeeded; vetoed, protected or failed targets are
			// not counted.
			int hits = 0;
			for (LivingEntity target : targets) {
				double dx = target.func_226277_ct_() - center.field_72450_a;
				double dz = target.func_226281_cx_() - center.field_72449_c;
				// Geometry, relation, sight and protection checks come first.
				// PretaChakraAbsorptionSystem, the beforeDamage veto and the attack itself run
				// last, so they are reached only for targets that would otherwise be hit.
				if (target == damageOwner
						|| !isWithinGroundFieldTarget(target, center, horizontalRadius, verticalHalfHeight)
						|| !canDamageGroundFieldTarget(damageOwner, target)
						|| !hasAreaLineOfEffect(world, sightOrigin, target)
						|| CrowGenjutsuDefenseSystem.isJutsuDamageProtected(target)
						|| DeepForestAreaControlSystem.isTargetSuppressed(world, target, damageOwner)
						|| PretaChakraAbsorptionSystem.tryProtectCurrentTarget(target)
						|| (beforeDamage != null && !beforeDamage.allow(target))
						|| !attackAreaTarget(damageOwner, target, damageSource, fixedDamage, center)) {
					continue;
				}

				// The push points away from the center in XZ and is added to the current motion.
				// Example: dx 3, dz 4, knockback 0.5 gives a push of (0.3, upward, 0.4). A target
				// within 1e-6 of the center axis gets only the upward part.
				if (!(target instanceof MiningFacilityDamageReceiverEntity)) {
					double horizontalLength = Math.sqrt(dx * dx + dz * dz);
					double pushX = horizontalLength < 1.0e-6D ? 0.0D : (dx / horizontalLength) * horizontalKnockback;
					double pushZ = horizontalLength < 1.0e-6D ? 0.0D : (dz / horizontalLength) * horizontalKnockback;
					target.func_213317_d(target.func_213322_ci().func_72441_c(pushX, upwardKnockback, pushZ));
					target.field_70133_I = true;
				}
				// Runs only after a successful attack, and before the hit is counted.
				if (afterDamage != null) {
					afterDamage.apply(target);
				}
				hits++;
			}
			return hits;
		}
	}

	/**
	 * Every explosion and fixed-sphere entry point passes through here, so each pulse runs inside
	 * DurableJutsuBarrierDamageContext.runAreaImpact.
	 */
	private static void apply(ServerWorld world, Entity explosionSource, Vector3d[] explosionCenters,
							  float explosionStrength, Entity damageOwner, Vector3d damageCenter,
							  double damageRadius, DamageSource damageSource, float fixedDamage,
							  boolean excludeDamageOwner, boolean bypassLocalHurtResistance,
							  AfterSuccessfulFixedDamage afterDamage) {
		DurableJutsuBarrierDamageContext.runAreaImpact(() -> applyInPulse(world, explosionSource,
				explosionCenters, explosionStrength, damageOwner, damageCenter, damageRadius,
				damageSource, fixedDamage, excludeDamageOwner, bypassLocalHurtResistance, afterDamage));
	}

    private static void applyInPulse(ServerWorld world, Entity explosionSource, Vector3d[] explosionCenters,
                                     float explosionStrength, Entity damageOwner, Vector3d damageCenter,
                                     double damageRadius, DamageSource damageSource, float fixedDamage,
                                     boolean excludeDamageOwner, boolean bypassLocalHurtResistance,
                                     AfterSuccessfulFixedDamage afterDamage) {

        // A null world, or one whose field_72995_K flag is set, makes the whole pulse a no-op.
        if (world == null || world.field_72995_K) return;
        // The owner falls back from the explicit damageOwner to the damage source's entity and is
        // then resolved to its responsible living entity. The explosion source in turn defaults to
        // that owner.
        Entity effectiveDamageOwner = resolveCombatSource(world, damageOwner == null ? damageSourceEntity(damageSource) : damageOwner);
        Entity effectiveExplosionSource = resolveCombatSource(world, explosionSource == null ? effectiveDamageOwner : explosionSource);

        // A strength of 3 gives a radius of 6. Zero or negative strength gives 0, which disables
        // the explosion part.
        double explosionRadius = Math.max(0D, explosionStrength * 2D);
        // The infinite starting values make the first contributing center or sphere set the union
        // box; only unsuppressed centers extend it.
        double minX = Double.POSITIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        double maxZ = Double.NEGATIVE_INFINITY;
        boolean hasExplosion = explosionRadius > 0D && explosionCenters != null && explosionCenters.length > 0;
        if (hasExplosion) {
            for (Vector3d center : explosionCenters) {
                if (center != null && !DeepForestAreaControlSystem.isPointSuppressed(world, center, null, null, effectiveExplosionSource)) {
                    minX = Math.min(minX, center.field_72450_a - explosionRadius);
                    minY = Math.min(minY, center.field_72448_b - explosionRadius);
                    minZ = Math.min(minZ, center.field_72449_c - explosionRadius);
                    maxX = Math.max(maxX, center.field_72450_a + explosionRadius);
                    maxY = Math.max(maxY, center.field_72448_b + explosionRadius);
                    maxZ = Math.max(maxZ, center.field_72449_c + explosionRadius);
                }
            }
        }
        // Fixed damage needs a center, a positive radius and damage, a source, and an unsuppressed
        // center point.
        boolean hasFixedDamage = damageCenter != null && damageRadius > 0D
                && damageSource != null && fixedDamage > 0F
                && !DeepForestAreaControlSystem.isPointSuppressed(world, damageCenter, null, null, effectiveDamageOwner);
        if (hasFixedDamage) {
            minX = Math.min(minX, damageCenter.field_72450_a - damageRadius);
            minY = Math.min(minY, damageCenter.field_72448_b - damageRadius);
            minZ = Math.min(minZ, damageCenter.field_72449_c - damageRadius);
            maxX = Math.max(maxX, damageCenter.field_72450_a + damageRadius);
            maxY = Math.max(maxY, damageCenter.field_72448_b + damageRadius);
            maxZ = Math.max(maxZ, damageCenter.field_72449_c + damageRadius);
        }
        // If nothing contributed (every explosion center suppressed and no fixed damage), minX is
        // still infinite and the pulse ends without sound or visuals.
        if (minX == Double.POSITIVE_INFINITY) return;

        AxisAlignedBB bounds = new AxisAlignedBB(minX, minY, minZ, maxX, maxY, maxZ);
        // The context owner uses the raw explosionSource or damageOwner rather than the resolved
        // ones; its center is the damage center, or the middle of the union box when there is
        // none.
        JutsuEffectContext.Context areaContext = pulseContext(world, explosionSource == null
                ? damageOwner : explosionSource, damageSource, bounds, damageCenter == null
                ? bounds.func_189972_c() : damageCenter).withIntersection(candidate -> {
            if (hasFixedDamage && JutsuEffectContext.sphereIntersects(
                    damageCenter, damageRadius, candidate)) {
                return true;
            }
            if (hasExplosion) {
                for (Vector3d explosionCenter : explosionCenters) {
                    if (explosionCenter != null && JutsuEffectContext.sphereIntersects(
                            explosionCenter, explosionRadius, candidate)) {
                        return true;
                    }
                }
            }
            return false;
        });
        try (JutsuEffectContext.Scope ignored = JutsuEffectContext.enter(areaContext)) {
            // If the context absorbs the pulse, everything stops, including the explosion cue.
            if (areaContext.tryAbsorb()) return;
            List<LivingEntity> targets = MultipartCombatTargets.livingEntities(world, bounds,
                    target -> target != null && target.func_70089_S() && !target.func_175149_v());
            // A target passes preflight if it would qualify for the fixed sphere or for at least
            // one unsuppressed explosion center within range and in sight.
            if (JutsuEffectContext.preflightTargets(targets, target -> {
                if (hasFixedDamage
                        && (!excludeDamageOwner || target != effectiveDamageOwner)
                        && canAffectComposedTargetWithoutNotification(effectiveDamageOwner, target)
                        && !DeepForestAreaControlSystem.isTargetSuppressed(world, target, effectiveDamageOwner)
                        && isTargetWithinRadius(target, damageCenter, damageRadius)
                        && hasAreaLineOfEffect(world, damageCenter, target, surface ->
                        JutsuEffectContext.sphereIntersects(damageCenter, damageRadius, surface))) {
                    return true;
                }
                if (hasExplosion
                        && !target.func_180427_aV()
                        && canAffectComposedTargetWithoutNotification(effectiveExplosionSource, target)
                        && !DeepForestAreaControlSystem.isTargetSuppressed(world, target, effectiveExplosionSource)) {
                    for (Vector3d explosionCenter : explosionCenters) {
                        if (explosionCenter == null
                                || DeepForestAreaControlSystem.isPointSuppressed(world, explosionCenter, null, null, effectiveExplosionSource)
                                || !isTargetWithinRadius(target, explosionCenter, explosionRadius)) {
                            continue;
                        }
                        if (hasAreaLineOfEffect(world, explosionCenter, target, surface ->
                                JutsuEffectContext.sphereIntersects(explosionCenter, explosionRadius, surface))) {
                            return true;
                        }
                    }
                }
                return false;
            })) {
                return;
            }

            // The explosion damage source is built from the living owner found by
            // resolveExplosionOwner, which may be null for non-living, non-projectile sources.
            DamageSource explosionDamage = hasExplosion
                    ? DamageSource.func_188405_b(resolveExplosionOwner(effectiveExplosionSource))
                    : null;
            // Facility structure damage is credited to the damage owner, or else to the explosion
            // owner; if neither exists, facility targets fall back to the normal sources.
            Entity facilityOwner = effectiveDamageOwner != null ? effectiveDamageOwner : resolveExplosionOwner(effectiveExplosionSource);
            DamageSource facilityDamage = facilityOwner == null
                    ? null
                    : ElementalJutsuDamage.facilityStructure(facilityOwner);
            // Each target takes its explosion components first and its fixed damage second, so the
            // fixed branch re-tests func_70089_S after the explosions may already have damaged it.
            for (LivingEntity target : targets) {
                // Crow protection is read once per target. It suppresses damage in both branches
                // but not the knockback or afterDamage that follow when the wall does not block.
                boolean jutsuDamageBlocked = CrowGenjutsuDefenseSystem.isJutsuDamageProtected(target);
                boolean explosionAffectAllowed = hasExplosion
                        && canAffectComposedTarget(effectiveExplosionSource, target);
                if (hasExplosion
                        && explosionAffectAllowed
                        && !target.func_180427_aV()
                        && !DeepForestAreaControlSystem.isTargetSuppressed(world, target, effectiveExplosionSource)) {
                    // One component per unsuppressed center; applyExplosionComponent itself skips
                    // centers that are out of range or not in sight.
                    for (Vector3d center : explosionCenters) {
                        if (center == null
                                || DeepForestAreaControlSystem.isPointSuppressed(world, center, null, null, effectiveExplosionSource)) {
                            continue;
                        }
                        applyExplosionComponent(world, target, center, explosionRadius, effectiveExplosionSource,
                                target instanceof MiningFacilityDamageReceiverEntity && facilityDamage != null
                                        ? facilityDamage
                                        : explosionDamage, jutsuDamageBlocked);
                    }
                }
                // The fixed branch admits the owner unless excludeDamageOwner is set, and it
                // requires a radius and sight test against the sphere-shaped surfaces.
                if (hasFixedDamage
                        && !DeepForestAreaControlSystem.isTargetSuppressed(world, target, effectiveDamageOwner)
                        && target.func_70089_S()
                        && (!excludeDamageOwner || target != effectiveDamageOwner)
                        && isTargetWithinRadius(target, damageCenter, damageRadius)
                        && hasAreaLineOfEffect(world, damageCenter, target, surface ->
                        JutsuEffectContext.sphereIntersects(damageCenter, damageRadius, surface))
                        && canAffectComposedTarget(effectiveDamageOwner, target)) {
                    // When the Preta protection takes the target, both the damage and the
                    // afterDamage hook are skipped.
                    if (!PretaChakraAbsorptionSystem.tryProtectCurrentTarget(target)) {
                        // When the wood wall blocks the target, the damage is still attempted, but
                        // afterDamage is withheld.
                        boolean wallBlocked = YamatoWoodLockingWallCastHelper.isOutsideEffectBlocked(
                                effectiveDamageOwner, target, damageCenter);
                        boolean secondaryAllowed = !wallBlocked;
                        if (!jutsuDamageBlocked) {
                            DamageSource appliedSource = target instanceof MiningFacilityDamageReceiverEntity && facilityDamage != null
                                    ? facilityDamage
                                    : damageSource;
                            // field_70172_ad is zeroed only in bypass mode and restored only after
                            // a miss, the same rule as in applyPreparedRadialHit.
                            int previousHurtResistantTime = target.field_70172_ad;
							if (bypassLocalHurtResistance) {
								target.field_70172_ad = 0;
							}
							boolean hit = attackAreaTarget(effectiveDamageOwner, target, appliedSource, fixedDamage, damageCenter);
							if (bypassLocalHurtResistance && !hit) {
								target.field_70172_ad = previousHurtResistantTime;
							}
							secondaryAllowed = hit && !wallBlocked;
						}
						if (secondaryAllowed && afterDamage != null) {
							afterDamage.apply(target);
						}
                    }
                }
            }
            // The cue plays once per unsuppressed center after all damage, whether or not any
            // target was hit.
            if (hasExplosion) {
                for (Vector3d center : explosionCenters) {
                    if (center != null
                            && !DeepForestAreaControlSystem.isPointSuppressed(world, center, null, null, effectiveExplosionSource)) {
                        emitExplosionCue(world, center);
                    }
                }
            }
        }
    }

    /**
     * The value received as diameter is explosionRadius from applyInPulse, and distance is divided
     * by it. Example: radius 6, target 3 away, full exposure gives impact 0.5 and damage 16.
     */
    private static void applyExplosionComponent(ServerWorld world, LivingEntity target, Vector3d center,
                                                double diameter, Entity damageOwner, DamageSource source,
                                                boolean damageBlocked) {
        boolean facility = target instanceof MiningFacilityDamageReceiverEntity;
        double distanceSquared = radialDistanceSquared(target, center);
        // A normalized distance above 1 is out of range; exactly 1 gives impact 0, which still
        // deals 1 damage.
        double normalizedDistance = Math.sqrt(distanceSquared) / diameter;
        if (normalizedDistance > 1.0D) return;
        double dx = target.func_226277_ct_() - center.field_72450_a;
        double dy = target.func_226280_cw_() - center.field_72448_b;
        double dz = target.func_226281_cx_() - center.field_72449_c;
        double directionLength = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Facility receivers skip normalization and may sit at zero distance; they are never
        // pushed, so the unnormalized direction is never used for them.
        if (!facility && directionLength == 0.0D) return;
        if (!facility) {
            dx /= directionLength;
            dy /= directionLength;
            dz /= directionLength;
        }

		Predicate<AxisAlignedBB> blastShape = surface -> JutsuEffectContext.sphereIntersects(
				center, diameter, surface);
		// Exposure is the largest fraction of clear height samples over the target's hitboxes.
		double exposure = sampleExposure(world, center, target, damageOwner, blastShape);
		if (exposure <= 0.0D) {
			if (!hasAnyAreaEdgeExposure(world, center, target, blastShape)) {
				return;
			}
			// If every center-column sample is blocked but one inset edge sample is clear, the
			// target still counts as one-third exposed.
			exposure = 1.0D / LOS_HEIGHT_FRACTIONS.length;
		}
        if (PretaChakraAbsorptionSystem.tryProtectCurrentTarget(target)) return;
        // Impact falls linearly with distance and scales with exposure: half range with two of
        // three samples clear gives 0.5 × 2/3 ≈ 0.33.
        double impact = (1.0D - normalizedDistance) * exposure;
        boolean wallBlocked = YamatoWoodLockingWallCastHelper.isOutsideEffectBlocked(damageOwner, target, center);
        boolean secondaryAllowed = !wallBlocked;
        // When Crow protection blocks damage, secondaryAllowed depends only on the wall; otherwise
        // it also requires the attack to have landed.
        if (!damageBlocked) {
            secondaryAllowed = attackAreaTarget(damageOwner, target, source,
                    calculateExplosionDamage(impact, diameter), center) && !wallBlocked;
        }
        // Only the push uses the impact value passed through ProtectionEnchantment.func_92092_a;
        // the damage above uses the unreduced impact.
        double reducedImpact = ProtectionEnchantment.func_92092_a(target, impact);
        if (secondaryAllowed && !facility && reducedImpact != 0.0D) {
            target.func_213317_d(target.func_213322_ci().func_72441_c(
                    dx * reducedImpact, dy * reducedImpact, dz * reducedImpact));
            target.field_70133_I = true;
        }
	}

	/**
	 * Reuses an explicit non-area phase as it is; otherwise builds a fresh area context for this
	 * pulse's box and center.
	 */
	private static JutsuEffectContext.Context pulseContext(ServerWorld world, Entity owner,
			DamageSource source, AxisAlignedBB bounds, Vector3d center) {
		JutsuEffectContext.Context phase = JutsuEffectContext.current();
		return phase != null && !phase.isArea()
				? phase : JutsuEffectContext.area(world, owner, source, bounds, center);
	}

	/**
	 * Applies area damage to one target inside the current effect context, entering a direct
	 * context for the source when none is active.
	 */
	static boolean attackAreaTarget(Entity damageOwner, LivingEntity target, DamageSource source,
			float damage, Vector3d origin) {
		// A target whose world is not a ServerWorld is never attacked.
		if (!(target.field_70170_p instanceof ServerWorld)) {
			return false;
		}
		// With no active context, the context recorded on the damage source is used, if there is
		// one.
		JutsuEffectContext.Context areaContext = JutsuEffectContext.current();
		if (areaContext == null) {
			areaContext = ElementalJutsuDamage.effectContext(source);
		}
		// An empty requirement from the damage source falls back to source.func_76355_l().
		String requirement = ElementalJutsuDamage.requirementFromDamageSource(source);
		if (requirement.isEmpty()) {
			requirement = source.func_76355_l();
		}
		// If there is still no context, a direct one is entered with a fresh random UUID, so every
		// such attack counts as its own separate effect.
		try (JutsuEffectContext.Scope ignored = areaContext == null
				? JutsuEffectContext.enterDirect(requirement, UUID.randomUUID(), damageOwner)
				: JutsuEffectContext.enter(areaContext)) {
			// Reading current again makes the variable refer to the entered context in both
			// branches of the scope.
			areaContext = JutsuEffectContext.current();
			if (areaContext.tryAbsorb()) {
				return false;
			}
			if (PretaChakraAbsorptionSystem.tryProtectCurrentTarget(target)) {
				return false;
			}
			// The source is tagged with the active context before the attack runs.
			ElementalJutsuDamage.markEffectContext(source, areaContext);
			// Player targets can have the damage taken by the wood wall helper, which returns
			// false; otherwise the result of ShinobiDamageFeedbackAttribution decides whether the
			// hit landed.
			return WoodLockingWallDamageOrigin.attack(target, source, origin, () -> {
				if (target instanceof ServerPlayerEntity
						&& YamatoWoodLockingWallCastHelper.absorbOutsideDamage(
						(ServerPlayerEntity) target, source, damage, damageOwner, origin)) {
					return false;
				}
				return ShinobiDamageFeedbackAttribution.attack(
						damageOwner, target, source, damage);
			});
		}
	}

	/**
	 * A suppressed target counts as fully hidden. Otherwise the best hitbox wins, and the loop
	 * stops early at 1.0 because no box can score higher.
	 */
	private static double sampleExposure(World world, Vector3d center, LivingEntity target,
			Entity damageOwner, Predicate<AxisAlignedBB> shape) {
		boolean facility = target instanceof MiningFacilityDamageReceiverEntity;
		if (world instanceof ServerWorld && DeepForestAreaControlSystem.isTargetSuppressed(
				(ServerWorld) world, target, damageOwner)) {
			return 0.0D;
		}
		double exposure = 0.0D;
		for (AxisAlignedBB bounds : exposureBounds(target, shape)) {
			exposure = Math.max(exposure, sampleBoundsExposure(world, center, target, bounds, facility));
			if (exposure == 1.0D) {
				break;
			}
		}
		return exposure;
	}

	/**
	 * Regular targets are sampled on the box's central vertical line; facility receivers on the
	 * box point nearest the center in XZ, so a wide structure is traced on its near side.
	 */
	private static double sampleBoundsExposure(World world, Vector3d center, LivingEntity target,
			AxisAlignedBB bounds, boolean facility) {
		double sampleX = facility ? clamp(center.field_72450_a, bounds.field_72340_a, bounds.field_72336_d)
				: (bounds.field_72340_a + bounds.field_72336_d) * 0.5D;
		double sampleZ = facility ? clamp(center.field_72449_c, bounds.field_72339_c, bounds.field_72334_f)
				: (bounds.field_72339_c + bounds.field_72334_f) * 0.5D;
		int visibleSamples = 0;
		for (double heightFraction : LOS_HEIGHT_FRACTIONS) {
			Vector3d sample = new Vector3d(sampleX, bounds.field_72338_b
					+ (bounds.field_72337_e - bounds.field_72338_b) * heightFraction, sampleZ);
			if (isAreaSampleExposed(world, center, sample, target)) {
				visibleSamples++;
			}
		}
		// Two clear samples out of three give 0.666…; none give 0.0.
		return (double) visibleSamples / LOS_HEIGHT_FRACTIONS.length;
	}

	/**
	 * The boolean form used by hasAreaLineOfEffect; it returns true on the first clear ray and
	 * falls back to edge samples only for non-facility targets.
	 */
	private static boolean hasAnyAreaSampleExposure(World world, Vector3d center, LivingEntity target,
		Predicate<AxisAlignedBB> shape) {
		boolean facility = target instanceof MiningFacilityDamageReceiverEntity;
	for (AxisAlignedBB bounds : exposureBounds(target, shape)) {
			if (hasAnyBoundsSampleExposure(world, center, target, bounds, facility)) {
				return true;
			}
		}
	// Facility receivers get no edge fallback; a blocked center column means no line of effect.
	return !facility && hasAnyAreaEdgeExposure(world, center, target, shape);
	}

	private static boolean hasAnyBoundsSampleExposure(World world, Vector3d center, LivingEntity target,
			AxisAlignedBB bounds, boolean facility) {
		double sampleX = facility ? clamp(center.field_72450_a, bounds.field_72340_a, bounds.field_72336_d)
				: (bounds.field_72340_a + bounds.field_72336_d) * 0.5D;
		double sampleZ = facility ? clamp(center.field_72449_c, bounds.field_72339_c, bounds.field_72334_f)
				: (bounds.field_72339_c + bounds.field_72334_f) * 0.5D;
		double height = bounds.field_72337_e - bounds.field_72338_b;
		// Traces the same three heights as LOS_HEIGHT_FRACTIONS, starting at mid height, and stops
		// at the first clear ray.
		return isAreaSampleExposed(world, center,
				new Vector3d(sampleX, bounds.field_72338_b + height * 0.50D, sampleZ), target)
			|| isAreaSampleExposed(world, center,
				new Vector3d(sampleX, bounds.field_72338_b + height * 0.85D, sampleZ), target)
			|| isAreaSampleExposed(world, center,
				new Vector3d(sampleX, bounds.field_72338_b + height * 0.15D, sampleZ), target);
	}

	/**
	 * Fallback visibility check: samples four inset points at mid height of every exposed
	 * hitbox. Facility receivers never use it.
	 */
	private static boolean hasAnyAreaEdgeExposure(World world, Vector3d center, LivingEntity target,
			Predicate<AxisAlignedBB> shape) {
		if (target instanceof MiningFacilityDamageReceiverEntity) {
			return false;
		}
		for (AxisAlignedBB bounds : exposureBounds(target, shape)) {
			if (hasAnyBoundsEdgeExposure(world, center, target, bounds)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Traces four corner points at mid height, each moved inward by the inset; for a box with x
	 * from 0 to 1, the sampled x values are 0.18 and 0.82.
	 */
	private static boolean hasAnyBoundsEdgeExposure(World world, Vector3d center, LivingEntity target,
			AxisAlignedBB bounds) {
		double insetX = (bounds.field_72336_d - bounds.field_72340_a) * LOS_EDGE_INSET_FRACTION;
		double insetZ = (bounds.field_72334_f - bounds.field_72339_c) * LOS_EDGE_INSET_FRACTION;
		double torsoY = bounds.field_72338_b + (bounds.field_72337_e - bounds.field_72338_b) * 0.50D;
		for (int xIndex = 0; xIndex < 2; xIndex++) {
			double edgeX = xIndex == 0 ? bounds.field_72340_a + insetX : bounds.field_72336_d - insetX;
			for (int zIndex = 0; zIndex < 2; zIndex++) {
				double edgeZ = zIndex == 0 ? bounds.field_72339_c + insetZ : bounds.field_72334_f - insetZ;
				if (isAreaSampleExposed(world, center, new Vector3d(edgeX, torsoY, edgeZ), target)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * A sample counts as exposed when the block trace from the center to it misses; entities along
	 * the way are not considered.
	 */
	private static boolean isAreaSampleExposed(World world, Vector3d center, Vector3d sample, LivingEntity target) {
		RayTraceResult trace = traceAreaBlocks(world, center, sample, target);
		return trace.func_216346_c() == RayTraceResult.Type.MISS;
	}

	/**
	 * Traces block collision shapes only and ignores fluids (COLLIDER and FluidMode.NONE), with
	 * the given entity as the trace context.
	 */
	private static BlockRayTraceResult traceAreaBlocks(World world, Vector3d start, Vector3d end, Entity context) {
		return world.func_217299_a(new RayTraceContext(start, end, RayTraceContext.BlockMode.COLLIDER,
				RayTraceContext.FluidMode.NONE, context));
	}

	/**
	 * Multipart bodies use MultipartCombatTargets distance and facility receivers their nearest
	 * box point; other entities use their position, so a large mob whose body reaches the sphere
	 * but whose position lies outside is excluded.
	 */
	private static boolean isTargetWithinRadius(LivingEntity target, Vector3d center, double radius) {
		if (MultipartCombatTargets.isMovementRoot(target)) {
			return MultipartCombatTargets.distanceSquared(target, center) <= radius * radius;
		}
		if (target instanceof MiningFacilityDamageReceiverEntity) {
			return distanceSquaredToBounds(center, target.func_174813_aQ()) <= radius * radius;
		}
		return isWithinRadius(target.func_226277_ct_() - center.field_72450_a,
				target.func_226278_cu_() - center.field_72448_b, target.func_226281_cx_() - center.field_72449_c, radius);
	}

	/**
	 * The same split as isTargetWithinRadius, but returned as a squared distance; regular entities
	 * are measured with func_70092_e.
	 */
	private static double radialDistanceSquared(LivingEntity target, Vector3d center) {
		if (MultipartCombatTargets.isMovementRoot(target)) {
			return MultipartCombatTargets.distanceSquared(target, center);
		}
		return target instanceof MiningFacilityDamageReceiverEntity
				? distanceSquaredToBounds(center, target.func_174813_aQ())
				: target.func_70092_e(center.field_72450_a, center.field_72448_b, center.field_72449_c);
	}

	/**
	 * The horizontal push has length horizontalKnockback in XZ plus a fixed upward part, all added
	 * to the current motion; there is no falloff with distance.
	 */
	private static void applyRadialKnockback(LivingEntity target, Vector3d center,
											 double horizontalKnockback, double upwardKnockback) {
		double dx = target.func_226277_ct_() - center.field_72450_a;
		double dz = target.func_226281_cx_() - center.field_72449_c;
		double horizontalLength = Math.sqrt(dx * dx + dz * dz);
		double pushX = horizontalLength < 1.0e-6D ? 0.0D : (dx / horizontalLength) * horizontalKnockback;
		double pushZ = horizontalLength < 1.0e-6D ? 0.0D : (dz / horizontalLength) * horizontalKnockback;
		target.func_213317_d(target.func_213322_ci().func_72441_c(pushX, upwardKnockback, pushZ));
		target.field_70133_I = true;
	}

	/**
	 * Tests whether the target lies inside the cylinder around the center: multipart bodies and
	 * facility receivers by their closest bounds point, other entities by their position.
	 */
	public static boolean isWithinGroundFieldTarget(LivingEntity target, Vector3d center,
													double horizontalRadius, double verticalHalfHeight) {
		if (MultipartCombatTargets.isMovementRoot(target)) {
			// A multipart body is inside when any one of its hitboxes has its point nearest the
			// center within the cylinder.
			return MultipartCombatTargets.anyBounds(target, bounds -> isWithinGroundField(
					clamp(center.field_72450_a, bounds.field_72340_a, bounds.field_72336_d) - center.field_72450_a,
					clamp(center.field_72448_b, bounds.field_72338_b, bounds.field_72337_e) - center.field_72448_b,
					clamp(center.field_72449_c, bounds.field_72339_c, bounds.field_72334_f) - center.field_72449_c,
					horizontalRadius, verticalHalfHeight));
		}
		if (!(target instanceof MiningFacilityDamageReceiverEntity)) {
			return isWithinGroundField(target.func_226277_ct_() - center.field_72450_a,
					target.func_226278_cu_() - center.field_72448_b,
					target.func_226281_cx_() - center.field_72449_c,
					horizontalRadius, verticalHalfHeight);
		}
		// Example: center at (0,0,0) and box x from 2 to 4 give closestX 2, so radius 2 includes
		// the box and radius 1.9 does not.
		AxisAlignedBB bounds = target.func_174813_aQ();
		double closestX = clamp(center.field_72450_a, bounds.field_72340_a, bounds.field_72336_d);
		double closestY = clamp(center.field_72448_b, bounds.field_72338_b, bounds.field_72337_e);
		double closestZ = clamp(center.field_72449_c, bounds.field_72339_c, bounds.field_72334_f);
		return isWithinGroundField(closestX - center.field_72450_a, closestY - center.field_72448_b,
				closestZ - center.field_72449_c, horizontalRadius, verticalHalfHeight);
	}

	/**
	 * Squared distance from the point to the closest point of the bounds; zero when inside.
	 */
	static double distanceSquaredToBounds(Vector3d point, AxisAlignedBB bounds) {
		// Example: point (5,0,0) and box x from 0 to 2, y and z from -1 to 1, give dx 3 and a
		// result of 9.
		if (point == null || bounds == null) {
			throw new IllegalArgumentException("Point-to-bounds distance requires both inputs.");
		}
		double dx = point.field_72450_a - clamp(point.field_72450_a, bounds.field_72340_a, bounds.field_72336_d);
		double dy = point.field_72448_b - clamp(point.field_72448_b, bounds.field_72338_b, bounds.field_72337_e);
		double dz = point.field_72449_c - clamp(point.field_72449_c, bounds.field_72339_c, bounds.field_72334_f);
		return dx * dx + dy * dy + dz * dz;
	}

	/**
	 * If minimum exceeds maximum, the outer max returns minimum.
	 */
	private static double clamp(double value, double minimum, double maximum) {
		return Math.max(minimum, Math.min(maximum, value));
	}

	/**
	 * A null vector counts as not finite.
	 */
	private static boolean isFiniteVector(Vector3d value) {
		return value != null && Double.isFinite(value.field_72450_a) && Double.isFinite(value.field_72448_b)
				&& Double.isFinite(value.field_72449_c);
	}

    /**
     * Excludes the owner, players for which func_184812_l_ is true, and targets for which the
     * owner's func_184191_r is true, then runs the notifying composed check. A null owner skips
     * the func_184191_r test.
     */
    public static boolean canDamageGroundFieldTarget(Entity owner, LivingEntity target) {
		return target != null
				&& target != owner
                && (!(target instanceof PlayerEntity) || !((PlayerEntity) target).func_184812_l_())
				&& (owner == null || !owner.func_184191_r(target))
				&& canAffectComposedTarget(owner, target);
	}

    /**
     * Full admission check for a newly acquired hostile target: owner, direct collision,
     * target liveness and spectator state, Crow protection, and PvP/mission policy.
     */
    public static boolean canAffectHostileTarget(Entity owner, LivingEntity target) {
        // canDamageGroundFieldTarget comes last, so its notifying relation check runs only for
        // targets that passed every other test.
        return owner != null
                && target != null
                && target != owner
                && target.func_70089_S()
                && !target.func_175149_v()
                && !JutsuCollisionRules.shouldSkipDirectTarget(owner, target)
                && !CrowGenjutsuDefenseSystem.isJutsuDamageProtected(target)
                && canDamageGroundFieldTarget(owner, target);
    }

	/**
	 * A false result means "not shown friendly", not hostile: null inputs, different or non-server
	 * worlds, and unresolvable responsible entities all return false.
	 */
	public static boolean isFriendlyOrProtectedByCombatRelation(Entity source, LivingEntity target) {
		if (source == null || target == null
			|| source.field_70170_p == null || source.field_70170_p != target.field_70170_p
			|| !(target.field_70170_p instanceof ServerWorld)) {
			return false;
		}
		ServerWorld world = (ServerWorld) target.field_70170_p;
		LivingEntity responsibleSource = ShinobiPartyRelations.resolveResponsibleLivingEntity(source, world);
		LivingEntity responsibleTarget = ShinobiPartyRelations.resolveResponsibleLivingEntity(target, world);
		if (responsibleSource == null || responsibleTarget == null) {
			return false;
		}
		// Self-hits, hits on the responsible entity, and a shared responsible entity all count as
		// friendly.
		if (source == target || responsibleSource == target || responsibleSource == responsibleTarget) {
			return true;
		}
		if (responsibleSource.func_184191_r(responsibleTarget)
				|| JutsuCollisionRules.shouldIgnoreForJutsuCollision(responsibleSource, responsibleTarget)) {
			return true;
		}
		boolean sourceIsPveNpc = ShinobiPartyRelations.isPveCombatNpcSource(source, world);
		boolean targetIsPveNpc = ShinobiPartyRelations.isPveCombatNpcSource(target, world);
		// The player-based rules (same player, same party, exam decision within the same village)
		// apply only when neither side is a PvE combat NPC source.
		if (!sourceIsPveNpc && !targetIsPveNpc) {
			UUID sourcePlayerId = ShinobiPartyRelations.resolveResponsiblePlayerId(source, world);
			UUID targetPlayerId = ShinobiPartyRelations.resolveResponsiblePlayerId(target, world);
			if (sourcePlayerId != null && targetPlayerId != null
				&& sourcePlayerId.equals(targetPlayerId)) {
				return true;
			}
			if (ShinobiPartyRelations.areSameWorldResponsiblePlayersInSameParty(source, target)) {
				return true;
			}
			ServerPlayerEntity sourcePlayer = ShinobiPartyRelations.resolveResponsiblePlayer(source, world);
			ServerPlayerEntity targetPlayer = ShinobiPartyRelations.resolveResponsiblePlayer(target, world);
			// A negative exam decision protects the pair only when both resolved players are in
			// the same canonical village.
			if (LoreChuninExamCombatPolicy.decision(source, target) < 0
					&& VillagePvpProtectionService.areInSameCanonicalVillage(sourcePlayer, targetPlayer)) {
				return true;
			}
		}
		// The last test lets the NPC friendly-fire rules protect the pair.
		return ShinobiNpcFriendlyFireSystem.shouldBlockNpcInteraction(responsibleSource, responsibleTarget);
	}

	/**
	 * Not the exact complement of isFriendlyOrProtectedByCombatRelation. Here an unresolvable
	 * responsible entity falls back to the source itself, and the same-player and party rules are
	 * replaced by shouldBlockHostilePlayerInteraction.
	 */
	public static boolean isHostileByCombatRelation(Entity source, LivingEntity target) {
		if (source == null || target == null || source == target
			|| source.field_70170_p == null || source.field_70170_p != target.field_70170_p
			|| !(target.field_70170_p instanceof ServerWorld)) {
		return false;
		}
		ServerWorld world = (ServerWorld) target.field_70170_p;
		LivingEntity responsible = ShinobiPartyRelations.resolveResponsibleLivingEntity(source, world);
		// Rules are checked against the responsible entity, so a summon or projectile inherits its
		// owner's relations.
		Entity effectiveSource = responsible == null ? source : responsible;
		return effectiveSource != target
				&& !effectiveSource.func_184191_r(target)
				&& !JutsuCollisionRules.shouldIgnoreForJutsuCollision(effectiveSource, target)
				&& !ShinobiPartyRelations.shouldBlockHostilePlayerInteraction(effectiveSource, target)
				&& !ShinobiNpcFriendlyFireSystem.shouldBlockNpcInteraction(effectiveSource, target)
				&& ClanMissionSystem.canAffect(effectiveSource, target)
				&& VillageMissionEngine.canDamage(effectiveSource, target);
	}

	/**
	 * Unlike the ground-field check, this admits the owner itself, so a prepared radial hit can
	 * include its caster. Targets for which func_190530_aW is true and mission coordinators are
	 * always rejected.
	 */
	private static boolean canAffectPreparedRadialTarget(Entity owner, LivingEntity target) {
		if (target == null || target.func_190530_aW()
				|| VillageMissionEngine.isMissionCoordinator(target)) {
			return false;
		}
		// The owner skips the relation checks below; any other target must pass func_184191_r and
		// the notifying composed check.
		if (target == owner) {
			return true;
		}
		return (owner == null || !owner.func_184191_r(target))
				&& canAffectComposedTarget(owner, target);
	}

	/**
	 * NaN and infinities fail isFinite; zero is rejected here but accepted by
	 * requireFiniteNonNegative.
	 */
	private static void requireFinitePositive(double value, String label) {
		if (!Double.isFinite(value) || value <= 0.0D) {
			throw new IllegalArgumentException(label + " must be positive and finite: " + value);
		}
	}

	/**
	 * Accepts 0, so zero knockback or a safe core of 0 is valid.
	 */
	private static void requireFiniteNonNegative(double value, String label) {
		if (!Double.isFinite(value) || value < 0.0D) {
			throw new IllegalArgumentException(label + " must be non-negative and finite: " + value);
		}
	}

	/**
	 * Living sources are returned as they are; projectiles yield their living owner, and anything
	 * else yields null.
	 */
	private static LivingEntity resolveExplosionOwner(Entity source) {
		if (source instanceof LivingEntity) {
			return (LivingEntity) source;
		}
		if (source instanceof ProjectileEntity) {
			Entity owner = ((ProjectileEntity) source).func_234616_v_();
			return owner instanceof LivingEntity ? (LivingEntity) owner : null;
		}
		return null;
	}

	/**
	 * Prefers the source's func_76346_g entity and falls back to func_76364_f.
	 */
	private static Entity damageSourceEntity(DamageSource source) {
		if (source == null) {
			return null;
		}
		Entity entity = source.func_76346_g();
		return entity == null ? source.func_76364_f() : entity;
	}

	/**
	 * If no responsible living entity is found, the source itself is returned, which may be null.
	 */
	private static Entity resolveCombatSource(ServerWorld world, Entity source) {
		LivingEntity responsible = ShinobiPartyRelations.resolveResponsibleLivingEntity(source, world);
		return responsible == null ? source : responsible;
	}

	/**
	 * Notifying variant: it calls shouldBlockHostilePlayerInteractionAndNotify and is used on the
	 * paths that actually apply damage.
	 */
	private static boolean canAffectComposedTarget(Entity source, LivingEntity target) {
		return !target.func_190530_aW()
				&& !VillageMissionEngine.isMissionCoordinator(target)
				&& !ShinobiPartyRelations.shouldBlockHostilePlayerInteractionAndNotify(source, target)
				&& !ShinobiNpcFriendlyFireSystem.shouldBlockNpcInteraction(source, target)
				&& ClanMissionSystem.canAffect(source, target)
				&& villageMissionAllows(source, target);
	}

	/**
	 * Same rules as canAffectComposedTarget, with the non-notifying player check; used by
	 * preflight predicates.
	 */
	private static boolean canAffectComposedTargetWithoutNotification(Entity source, LivingEntity target) {
		return !target.func_190530_aW()
				&& !VillageMissionEngine.isMissionCoordinator(target)
				&& !ShinobiPartyRelations.shouldBlockHostilePlayerInteraction(source, target)
				&& !ShinobiNpcFriendlyFireSystem.shouldBlockNpcInteraction(source, target)
				&& ClanMissionSystem.canAffect(source, target)
				&& villageMissionAllows(source, target);
	}

	/**
	 * A null source passes, so the village-mission rule applies only when there is a source to
	 * judge.
	 */
	private static boolean villageMissionAllows(Entity source, LivingEntity target) {
		return source == null || VillageMissionEngine.canDamage(source, target);
	}

	private static void emitExplosionCue(ServerWorld world, Vector3d center) {
		// The difference of two random floats lies in (-1, 1), so the pitch stays between about
		// 0.56 and 0.84.
		float pitch = (1.0F + (world.field_73012_v.nextFloat() - world.field_73012_v.nextFloat()) * 0.2F) * 0.7F;
		world.func_184148_a(null, center.field_72450_a, center.field_72448_b, center.field_72449_c,
				SoundEvents.field_187539_bB, SoundCategory.BLOCKS, 4.0F, pitch);
		JutsuVisualBurstNetwork.send(world, 33, center,
				new Vector3d(0.0D, 1.0D, 0.0D), 0.125F, 22, world.field_73012_v.nextInt(), 64.0D);
	}

	static float calculateExplosionDamage(double impact, double diameter) {
		// The value is truncated to an integer before widening to float. Example: impact 0.5 and
		// diameter 6 give (0.25+0.5)/2 × 7 × 6 + 1 = 16.75, returned as 16; impact 0 always yields
		// 1.
		return (int) (((impact * impact + impact) / 2.0D * 7.0D * diameter + 1.0D));
    }

	static boolean isWithinRadius(double dx, double dy, double dz, double radius) {
		// Inclusive sphere test on squares; offsets (3,4,0) with radius 5 lie exactly on the edge
		// and pass.
		return dx * dx + dy * dy + dz * dz <= radius * radius;
	}

	static boolean isWithinGroundField(double dx, double dy, double dz, double horizontalRadius,
									   double verticalHalfHeight) {
		// The vertical and horizontal tests are independent: dy 1.5 with half-height 1 fails even
		// at zero horizontal offset.
		return Math.abs(dy) <= verticalHalfHeight
				&& dx * dx + dz * dz <= horizontalRadius * horizontalRadius;
	}
}
