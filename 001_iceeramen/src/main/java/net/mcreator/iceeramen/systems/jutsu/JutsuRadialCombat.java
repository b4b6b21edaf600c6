/*
 * Applies jutsu area damage in three forms: explosion-style damage with distance falloff,
 * line-of-sight exposure and knockback; fixed damage inside a sphere; and a cylindrical ground
 * field that returns how many targets it hit. The explosion and sphere entry points all funnel
 * into the private apply, which merges every explosion sphere and the fixed-damage sphere into one
 * box, queries living entities once, and runs each entity through the explosion pass before the
 * fixed pass. Eligibility is delegated to the party, NPC friendly-fire, clan-mission and
 * village-mission systems. Mining facility receivers are measured by the nearest point of their
 * collider, can take a facility-specific damage source, and get no explosion knockback.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.List;

import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
import net.mcreator.iceeramen.systems.facilities.MiningFacilityDamageReceiverEntity;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcFriendlyFireSystem;
import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionEngine;
import net.minecraft.enchantment.ProtectionEnchantment;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.projectile.ProjectileEntity;
import net.minecraft.util.DamageSource;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;

public final class JutsuRadialCombat {
	private JutsuRadialCombat() {}

	/**
	 * Called once per fixed-damage target after every eligibility check passes and before damage;
	 * it still runs for jutsu-protected targets that then take no damage.
	 */
	@FunctionalInterface public interface BeforeFixedDamage { void apply(LivingEntity target); }
	/**
	 * An empty centers array makes apply's explosion flag false, because that flag needs at least
	 * one center.
	 */
	private static final Vector3d[] NO_EXPLOSION_CENTERS = new Vector3d[0];
	/**
	 * Ray heights as fractions of the target box height; exposure is clear rays divided by three,
	 * so it is only ever 0, 1/3, 2/3 or 1.
	 */
	private static final double[] LOS_HEIGHT_FRACTIONS = {0.15, 0.50, 0.85};

	public static void applyExplosion(ServerWorld world, Entity explosionSource, Vector3d center, float strength) {
		// No fixed-damage arguments are passed, so only the explosion component runs.
		apply(world, explosionSource, new Vector3d[] {center}, strength, null, null, 0, null, 0, false, null);
	}

	/**
	 * Null entries are skipped; every other center runs its own damage and knockback pass on each
	 * entity in reach, so overlapping centers can hit one entity several times.
	 */
	public static void applyExplosionBatch(ServerWorld world, Entity explosionSource, Vector3d[] centers, float strength) {
		apply(world, explosionSource, centers, strength, null, null, 0, null, 0, false, null);
	}

	public static void applyFixedDamage(ServerWorld world, Entity damageOwner, Vector3d center, double radius,
			DamageSource source, float damage, boolean excludeOwner, BeforeFixedDamage beforeDamage) {
		// A null explosion source and zero strength give a zero diameter, which disables the
		// explosion component.
		apply(world, null, NO_EXPLOSION_CENTERS, 0, damageOwner, center, radius, source, damage, excludeOwner, beforeDamage);
	}

	public static void applyComposed(ServerWorld world, Entity explosionSource, Vector3d explosionCenter,
			float explosionStrength, Entity damageOwner, Vector3d damageCenter, double damageRadius, DamageSource damageSource,
			float fixedDamage, boolean excludeDamageOwner, BeforeFixedDamage beforeDamage) {
		// Both components share a single entity query and the explosion pass runs first for each
		// target.
		apply(world, explosionSource, new Vector3d[] {explosionCenter}, explosionStrength, damageOwner, damageCenter, damageRadius, damageSource, fixedDamage, excludeDamageOwner, beforeDamage);
	}

	/**
	 * Unlike the sphere paths, the owner is always skipped here, and the return value counts only
	 * targets whose attack call reported success.
	 */
	public static int applyGroundFieldDamage(ServerWorld world, Entity damageOwner, Vector3d center,
			double horizontalRadius, double verticalHalfHeight, DamageSource damageSource, float fixedDamage,
			double horizontalKnockback, double upwardKnockback) {
		// Null inputs return 0 quietly, while bad numeric arguments below throw
		// IllegalArgumentException.
		if (world == null || world.field_72995_K || damageOwner == null || center == null || damageSource == null) return 0;
		requireFinitePositive(horizontalRadius, "ground-field horizontal radius");
		requireFinitePositive(verticalHalfHeight, "ground-field vertical half-height");
		requireFinitePositive(fixedDamage, "ground-field damage");
		requireFiniteNonNegative(horizontalKnockback, "ground-field horizontal knockback");
		requireFiniteNonNegative(upwardKnockback, "ground-field upward knockback");

		// The query box is the cylinder's bounding square prism; corner entities are removed later
		// by isWithinGroundFieldTarget.
		AxisAlignedBB bounds = new AxisAlignedBB(center.field_72450_a - horizontalRadius, center.field_72448_b - verticalHalfHeight, center.field_72449_c - horizontalRadius,
				center.field_72450_a + horizontalRadius, center.field_72448_b + verticalHalfHeight, center.field_72449_c + horizontalRadius);
		List<LivingEntity> candidates = world.func_175647_a(LivingEntity.class, bounds, entity ->
				entity != null && entity.func_70089_S() && !entity.func_175149_v());
		int affected = 0;
		// Line-of-sight rays start 0.16 above the center rather than at it.
		Vector3d origin = center.func_72441_c(0, 0.16, 0);
		for (LivingEntity target : candidates) {
			// These offsets come from the target position even for facilities and are used only to
			// aim the horizontal knockback.
			double dx = target.func_226277_ct_() - center.field_72450_a;
			double dz = target.func_226281_cx_() - center.field_72449_c;
			if (target == damageOwner || !isWithinGroundFieldTarget(target, center, horizontalRadius, verticalHalfHeight)
					|| !canDamageGroundFieldTarget(damageOwner, target) || !hasAnyExposure(world, origin, target)
					|| CrowGenjutsuDefenseSystem.isJutsuDamageProtected(target)) continue;
			// A target whose attack is rejected gets no knockback and is not counted.
			if (!ShinobiDamageFeedbackAttribution.attack(damageOwner, target, damageSource, fixedDamage)) continue;
			if (!(target instanceof MiningFacilityDamageReceiverEntity)) {
				double horizontalDistance = Math.sqrt(dx * dx + dz * dz);
				// A target within 1e-6 horizontally of the center gets only the upward push,
				// avoiding division by zero; e.g. dx 3, dz 4, knockback 0.5 gives pushX 0.3 and
				// pushZ 0.4.
				double pushX = horizontalDistance < 0.000001 ? 0 : dx / horizontalDistance * horizontalKnockback;
				double pushZ = horizontalDistance < 0.000001 ? 0 : dz / horizontalDistance * horizontalKnockback;
				target.func_213317_d(target.func_213322_ci().func_72441_c(pushX, upwardKnockback, pushZ));
				target.field_70133_I = true;
			}
			affected++;
		}
		return affected;
	}

	private static void apply(ServerWorld world, Entity explosionSource, Vector3d[] explosionCenters,
			float explosionStrength, Entity damageOwner, Vector3d damageCenter, double damageRadius, DamageSource source, float amount,
			boolean excludeDamageOwner, BeforeFixedDamage beforeDamage) {
		if (world == null || world.field_72995_K) return;
		// Strength doubles into the diameter, which is both the reach and the damage scale; e.g.
		// strength 3 reaches 6 blocks, and a negative strength clamps to 0 and disables the
		// explosion.
		double explosionDiameter = Math.max(0, explosionStrength * 2.0);
		// Bounds start at the infinities so the first included sphere sets them; if nothing
		// expands them, minX stays positive infinity and the method returns.
		double minX = Double.POSITIVE_INFINITY; double minY = Double.POSITIVE_INFINITY; double minZ = Double.POSITIVE_INFINITY;
		double maxX = Double.NEGATIVE_INFINITY; double maxY = Double.NEGATIVE_INFINITY; double maxZ = Double.NEGATIVE_INFINITY;
		boolean explosion = explosionDiameter > 0 && explosionCenters != null && explosionCenters.length > 0;
		// Each non-null center widens the box by the diameter on every axis; an array of only
		// nulls leaves the bounds untouched.
		if (explosion) for (Vector3d center : explosionCenters) if (center != null) { minX = Math.min(minX, center.field_72450_a - explosionDiameter); minY = Math.min(minY, center.field_72448_b - explosionDiameter); minZ = Math.min(minZ, center.field_72449_c - explosionDiameter); maxX = Math.max(maxX, center.field_72450_a + explosionDiameter); maxY = Math.max(maxY, center.field_72448_b + explosionDiameter); maxZ = Math.max(maxZ, center.field_72449_c + explosionDiameter); }
		// The fixed component needs a center, source, positive radius and positive amount; a null
		// damageOwner is allowed and falls back to the source's entities.
		boolean fixed = damageCenter != null && damageRadius > 0 && source != null && amount > 0;
		if (fixed) { minX = Math.min(minX, damageCenter.field_72450_a - damageRadius); minY = Math.min(minY, damageCenter.field_72448_b - damageRadius); minZ = Math.min(minZ, damageCenter.field_72449_c - damageRadius); maxX = Math.max(maxX, damageCenter.field_72450_a + damageRadius); maxY = Math.max(maxY, damageCenter.field_72448_b + damageRadius); maxZ = Math.max(maxZ, damageCenter.field_72449_c + damageRadius); }
		// Checking minX alone is enough because all six bounds are always set together.
		if (minX == Double.POSITIVE_INFINITY) return;
		AxisAlignedBB bounds = new AxisAlignedBB(minX, minY, minZ, maxX, maxY, maxZ);
		List<LivingEntity> candidates = world.func_175647_a(LivingEntity.class, bounds, entity ->
				entity != null && entity.func_70089_S() && !entity.func_175149_v());
		// The fixed source is damageOwner, else the source's true entity, else its direct entity,
		// then replaced by the party system's responsible living entity when one is found.
		Entity composedFixedSource = resolveCombatSource(world, damageOwner == null ? damageSourceEntity(source) : damageOwner);
		// With no explosion source given, the explosion is attributed to the same resolved entity
		// as the fixed damage.
		Entity composedExplosionSource = resolveCombatSource(world, explosionSource == null ? composedFixedSource : explosionSource);
		// The explosion damage source carries the resolved living owner, which for a projectile is
		// its thrower and may be null.
		DamageSource explosionDamageSource = explosion ? DamageSource.func_188405_b(resolveExplosionOwner(composedExplosionSource)) : null;
		// Facility structures take a dedicated damage source attributed to the responsible owner.
		Entity facilityOwner = composedFixedSource != null ? composedFixedSource : resolveExplosionOwner(composedExplosionSource);
		// Without any owner this stays null, and facilities fall back to the ordinary explosion or
		// fixed source.
		DamageSource facilityStructureDamage = facilityOwner == null ? null : ElementalJutsuDamage.facilityStructure(facilityOwner);
		for (LivingEntity entity : candidates) {
			// Jutsu protection blocks only damage: protected entities still get explosion
			// knockback and still trigger beforeDamage.
			boolean jutsuProtected = CrowGenjutsuDefenseSystem.isJutsuDamageProtected(entity);
			boolean allowExplosion = canAffectComposedTarget(composedExplosionSource, entity);
			if (explosion && allowExplosion && !entity.func_180427_aV()) for (Vector3d explosionCenter : explosionCenters) if (explosionCenter != null) applyExplosionComponent(world, entity, explosionCenter, explosionDiameter,
					entity instanceof MiningFacilityDamageReceiverEntity && facilityStructureDamage != null
							? facilityStructureDamage : explosionDamageSource, jutsuProtected);
			// The same entity check as the candidate filter is repeated because the explosion pass
			// runs first and can change it; exclusion compares against the resolved fixed source,
			// not the raw damageOwner.
			if (fixed && canAffectComposedTarget(composedFixedSource, entity) && entity.func_70089_S() && !(excludeDamageOwner && entity == composedFixedSource)
					&& isTargetWithinRadius(entity, damageCenter, damageRadius)) {
				if (beforeDamage != null) beforeDamage.apply(entity);
				if (!jutsuProtected) {
					DamageSource fixedDamageSource = entity instanceof MiningFacilityDamageReceiverEntity && facilityStructureDamage != null
							? facilityStructureDamage : source;
					ShinobiDamageFeedbackAttribution.attack(composedFixedSource, entity, fixedDamageSource, amount);
				}
			}
		}
		// Cues play after the loop, once per non-null center, even when no entity was hit.
		if (explosion) for (Vector3d explosionCenter : explosionCenters) if (explosionCenter != null) emitExplosionCue(world, explosionCenter);
	}

	private static void applyExplosionComponent(ServerWorld world, LivingEntity target, Vector3d center,
			double diameter, DamageSource explosionDamageSource, boolean jutsuDamageProtected) {
		boolean facilityOwner = target instanceof MiningFacilityDamageReceiverEntity;
		// Facilities use the distance from the center to the nearest point of their collider, so a
		// center inside a large structure counts as distance 0.
		double rawDistanceSquared = facilityOwner
				? distanceSquaredToBounds(center, target.func_174813_aQ())
				: target.func_70092_e(center.field_72450_a, center.field_72448_b, center.field_72449_c);
		double distance = Math.sqrt(rawDistanceSquared);
		// Example: diameter 6 and distance 1.5 give a relative distance of 0.25.
		double relativeDistance = distance / diameter;
		if (relativeDistance > 1) return;

		double dx = target.func_226277_ct_() - center.field_72450_a;
		double dy = target.func_226280_cw_() - center.field_72448_b;
		double dz = target.func_226281_cx_() - center.field_72449_c;
		double magnitude = Math.sqrt(dx * dx + dy * dy + dz * dz);
		// A non-facility standing exactly at the center has no push direction and is skipped
		// entirely, damage included.
		if (!facilityOwner && magnitude == 0) return;
		if (!facilityOwner) {
			dx /= magnitude;
			dy /= magnitude;
			dz /= magnitude;
		}

		double exposureFraction = sampleExposure(world, center, target);
		// Example: relative distance 0.25 with two of three rays clear gives (1 - 0.25) * 2/3 =
		// 0.5.
		double effectiveExposure = (1 - relativeDistance) * exposureFraction;
		if (!jutsuDamageProtected) {
			// With exposure 0.5 and diameter 6 this deals (0.25 + 0.5) / 2 * 7 * 6 + 1 = 16.75,
			// truncated to 16.
			target.func_70097_a(explosionDamageSource, calculateExplosionDamage(effectiveExposure, diameter));
		}
		// Knockback strength is the exposure after the library's protection-enchantment reduction
		// for this target.
		double knockbackAmount = ProtectionEnchantment.func_92092_a(target, effectiveExposure);
		// Facility targets take damage but no knockback.
		if (!facilityOwner && knockbackAmount != 0) {
			target.func_213317_d(target.func_213322_ci().func_72441_c(dx * knockbackAmount, dy * knockbackAmount, dz * knockbackAmount));
			target.field_70133_I = true;
		}
	}

	/** Returns visible fraction across low, middle, and high sample rays. */
	private static double sampleExposure(ServerWorld world, Vector3d center, LivingEntity target) {
		// Ordinary targets are sampled along the vertical centre line of their box; facilities are
		// sampled along the column of their box nearest the explosion center.
		AxisAlignedBB bounds = target.func_174813_aQ();
		int visible = 0;
		boolean facilityOwner = target instanceof MiningFacilityDamageReceiverEntity;
		double sampleX = facilityOwner ? clamp(center.field_72450_a, bounds.field_72340_a, bounds.field_72336_d) : (bounds.field_72340_a + bounds.field_72336_d) * 0.5;
		double sampleZ = facilityOwner ? clamp(center.field_72449_c, bounds.field_72339_c, bounds.field_72334_f) : (bounds.field_72339_c + bounds.field_72334_f) * 0.5;
		for (double fraction : LOS_HEIGHT_FRACTIONS) {
			Vector3d sampleTarget = new Vector3d(sampleX, bounds.field_72338_b + (bounds.field_72337_e - bounds.field_72338_b) * fraction, sampleZ);
			// Only block colliders can block a ray; fluids are ignored, entities are not tested,
			// and the target is passed as the context entity.
			RayTraceResult hit = world.func_217299_a(new RayTraceContext(center, sampleTarget, RayTraceContext.BlockMode.COLLIDER,
					RayTraceContext.FluidMode.NONE, target));
			if (hit.func_216346_c() == RayTraceResult.Type.MISS) visible++;
		}
		return visible / (double) LOS_HEIGHT_FRACTIONS.length;
	}

	/** Structures use their physical collider rather than their center point. */
	private static boolean isTargetWithinRadius(LivingEntity target, Vector3d center, double radius) {
		// A sphere test: facilities by the nearest collider point, everything else by its position
		// offset from the center.
		if (target instanceof MiningFacilityDamageReceiverEntity) {
			return distanceSquaredToBounds(center, target.func_174813_aQ()) <= radius * radius;
		}
		return isWithinRadius(target.func_226277_ct_() - center.field_72450_a, target.func_226278_cu_() - center.field_72448_b, target.func_226281_cx_() - center.field_72449_c, radius);
	}

	/** Structures are tested by the point of their collider closest to the center. */
	private static boolean isWithinGroundFieldTarget(LivingEntity target, Vector3d center, double radius,
			double verticalHalfHeight) {
		if (!(target instanceof MiningFacilityDamageReceiverEntity)) {
			return isWithinGroundField(target.func_226277_ct_() - center.field_72450_a, target.func_226278_cu_() - center.field_72448_b,
					target.func_226281_cx_() - center.field_72449_c, radius, verticalHalfHeight);
		}

		AxisAlignedBB bounds = target.func_174813_aQ();
		// Clamping the center into the box gives the nearest collider point; when the center lies
		// inside the box all three offsets are 0 and the target is in the field.
		double nearestX = clamp(center.field_72450_a, bounds.field_72340_a, bounds.field_72336_d) - center.field_72450_a;
		double nearestY = clamp(center.field_72448_b, bounds.field_72338_b, bounds.field_72337_e) - center.field_72448_b;
		double nearestZ = clamp(center.field_72449_c, bounds.field_72339_c, bounds.field_72334_f) - center.field_72449_c;
		return isWithinGroundField(nearestX, nearestY, nearestZ, radius, verticalHalfHeight);
	}

	/**
	 * Returns 0 for a point inside or on the box; e.g. center (0,0,0) and a box spanning x 2 to 3
	 * that contains 0 on the other axes gives 4.
	 */
	static double distanceSquaredToBounds(Vector3d center, AxisAlignedBB bounds) {
		if (center == null || bounds == null) {
			throw new IllegalArgumentException("Point-to-bounds distance requires both inputs.");
		}
		double dx = center.field_72450_a - clamp(center.field_72450_a, bounds.field_72340_a, bounds.field_72336_d);
		double dy = center.field_72448_b - clamp(center.field_72448_b, bounds.field_72338_b, bounds.field_72337_e);
		double dz = center.field_72449_c - clamp(center.field_72449_c, bounds.field_72339_c, bounds.field_72334_f);
		return dx * dx + dy * dy + dz * dz;
	}

	/**
	 * If minimum exceeds maximum the result is minimum.
	 */
	private static double clamp(double value, double minimum, double maximum) {
		return Math.max(minimum, Math.min(maximum, value));
	}

	/**
	 * One clear ray out of the three is enough to pass.
	 */
	private static boolean hasAnyExposure(ServerWorld world, Vector3d center, LivingEntity target) {
		return sampleExposure(world, center, target) > 0;
	}

	/**
	 * A null owner skips only the owner's own relation check; the party, NPC and clan checks still
	 * receive the null owner.
	 */
	private static boolean canDamageGroundFieldTarget(Entity owner, LivingEntity candidate) {
		return candidate != null && candidate != owner
				&& (owner == null || !owner.func_184191_r(candidate))
				&& !ShinobiPartyRelations.shouldBlockHostilePlayerInteraction(owner, candidate)
				&& !ShinobiNpcFriendlyFireSystem.shouldBlockNpcInteraction(owner, candidate)
				&& ClanMissionSystem.canAffect(owner, candidate);
	}

	/**
	 * NaN and both infinities fail isFinite, and zero fails the positivity test.
	 */
	private static void requireFinitePositive(double value, String label) {
		if (!Double.isFinite(value) || value <= 0) {
			throw new IllegalArgumentException(label + " must be positive and finite: " + value);
		}
	}

	private static void requireFiniteNonNegative(double value, String label) {
		if (!Double.isFinite(value) || value < 0) {
			throw new IllegalArgumentException(label + " must be non-negative and finite: " + value);
		}
	}

	/**
	 * Only a living entity or a projectile whose thrower is living yields an owner; everything
	 * else yields null.
	 */
	private static LivingEntity resolveExplosionOwner(Entity source) {
		if (source instanceof LivingEntity) return (LivingEntity) source;
		if (source instanceof ProjectileEntity) {
			Entity thrower = ((ProjectileEntity) source).func_234616_v_();
			return thrower instanceof LivingEntity ? (LivingEntity) thrower : null;
		}
		return null;
	}

	private static Entity damageSourceEntity(DamageSource source) {
		if (source == null) return null;
		Entity trueSource = source.func_76346_g();
		return trueSource != null ? trueSource : source.func_76364_f();
	}

	/**
	 * Falls back to the given entity, including null, when the party system resolves no
	 * responsible living entity.
	 */
	private static Entity resolveCombatSource(ServerWorld world, Entity source) {
		LivingEntity responsible = ShinobiPartyRelations.resolveResponsibleLivingEntity(source, world);
		return responsible != null ? responsible : source;
	}

	/**
	 * Unlike the ground-field check, this has no owner team check but adds the target's own flag
	 * and the mission-coordinator exclusion.
	 */
	private static boolean canAffectComposedTarget(Entity source, LivingEntity target) {
		return !target.func_190530_aW()
				&& !VillageMissionEngine.isMissionCoordinator(target)
				&& !ShinobiPartyRelations.shouldBlockHostilePlayerInteraction(source, target)
				&& !ShinobiNpcFriendlyFireSystem.shouldBlockNpcInteraction(source, target)
				&& ClanMissionSystem.canAffect(source, target)
				&& villageMissionAllows(source, target);
	}

	/**
	 * With no source, the village mission rule does not restrict damage.
	 */
	private static boolean villageMissionAllows(Entity source, LivingEntity target) {
		return source == null || VillageMissionEngine.canDamage(source, target);
	}

	private static void emitExplosionCue(ServerWorld world, Vector3d center) {
		// The difference of two random floats lies in (-1, 1), so the pitch falls between 0.56 and
		// 0.84.
		float pitch = (1.0F + (world.field_73012_v.nextFloat() - world.field_73012_v.nextFloat()) * 0.2F) * 0.7F;
		world.func_184148_a(null, center.field_72450_a, center.field_72448_b, center.field_72449_c, SoundEvents.field_187539_bB,
				SoundCategory.BLOCKS, 4.0F, pitch);
		// Each cue gets a fresh random integer drawn from the world's random generator.
		JutsuVisualBurstNetwork.send(world, 33, center, new Vector3d(0, 1, 0), 0.125F, 22, world.field_73012_v.nextInt(), 64.0);
	}

	/** Vanilla's explosion damage falloff formula. */
	static float calculateExplosionDamage(double effectiveExposure, double diameter) {
		return (int) ((effectiveExposure * effectiveExposure + effectiveExposure) / 2.0 * 7.0 * diameter + 1.0);
	}

	/**
	 * The boundary is inclusive: a target exactly at the radius counts as inside.
	 */
	static boolean isWithinRadius(double dx, double dy, double dz, double radius) {
		return dx * dx + dy * dy + dz * dz <= radius * radius;
	}

	/** Cylindrical check: a horizontal radius plus a vertical band of the given half-height. */
	static boolean isWithinGroundField(double dx, double dy, double dz, double horizontalRadius, double verticalHalfHeight) {
		// Both bounds are inclusive; e.g. radius 3 and half-height 1 accept offsets (2, 0, 2)
		// since 8 <= 9, but reject dy 1.5.
		return Math.abs(dy) <= verticalHalfHeight && dx * dx + dz * dz <= horizontalRadius * horizontalRadius;
	}
}
