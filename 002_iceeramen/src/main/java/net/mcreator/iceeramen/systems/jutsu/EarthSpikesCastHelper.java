/*
 * Casts the Earth Spikes technique: chakra is spent, a projectile is fired, and when it hits, a
 * timed spike field is placed on nearby ground. A player cast fires along the player's look
 * direction. The target-aimed path fires from any living shooter toward a chosen entity. Both
 * spawn paths share configureProjectile, which records the owner, captured upgrade data, direct
 * damage and field pulse damage on the projectile. The impact overload chains fill in the default
 * pulse damage and tier 0, then reach the private spawnImpactField. That method needs a server
 * world, a live owner and a ground spot found by probing offsets around the hit.
 * stabilizeDirectImpactTarget takes a hit target's motion from before the hit and limits how much
 * the hit can push it away from the field.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.mcreator.iceeramen.entity.EarthSpikeFieldEntity;
import net.mcreator.iceeramen.systems.jutsuforge.NatureJutsuCastUpgradeData;
import net.mcreator.iceeramen.systems.jutsuforge.NatureJutsuUpgradeTier;
import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.mcreator.iceeramen.systems.progression.StatusController;
import net.minecraft.block.BlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.entity.projectile.AbstractArrowEntity;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

public final class EarthSpikesCastHelper {
	/**
	 * The same id gates the cast context, keys upgrade data captured on both projectile and field,
	 * and tags the movement slow.
	 */
	public static final String REQUIREMENT_ID = "earth_release_earth_spikes";
	public static final double CHAKRA_COST = 70D;
	public static final int COOLDOWN_TICKS = 250;
	public static final int NPC_COOLDOWN_TICKS = 125;
	public static final float DIRECT_DAMAGE = 8F;
	public static final float PROJECTILE_SPEED = 2.35F;
	public static final double PROJECTILE_RANGE = 32D;
	public static final int MAX_LIFE_TICKS = 80;
	public static final int PROJECTILE_KNOCKBACK = 0;
	public static final double FIELD_RADIUS = 5.25D;
	public static final int FIELD_DURATION_TICKS = 48;
	public static final int FIELD_PULSE_INTERVAL_TICKS = 8;
	public static final float FIELD_PULSE_DAMAGE = 1.5F;
	public static final double FIELD_VERTICAL_RANGE = 2.25D;
	public static final int FIELD_SLOWNESS_TICKS = 28;

	// Horizontal offsets probed around the impact point when looking for ground to place the field on
	private static final double[][] FIELD_GROUND_SEARCH_OFFSETS = new double[][] {{0D, 0D}, {0.42D, 0D}, {-0.42D, 0D},
			{0D, 0.42D}, {0D, -0.42D}, {0.42D, 0.42D}, {-0.42D, 0.42D}, {0.42D, -0.42D}, {-0.42D, -0.42D},
			{0.82D, 0D}, {-0.82D, 0D}, {0D, 0.82D}, {0D, -0.82D}, {1.18D, 0D}, {-1.18D, 0D}, {0D, 1.18D},
			{0D, -1.18D}};

	private EarthSpikesCastHelper() {
	}

	/**
	 * Returns false only when the chakra spend fails, so nothing is spawned, cooled down or played
	 * in that case; otherwise it always spawns one projectile and returns true.
	 */
	public static boolean cast(JutsuCastContext context) {
		JutsuCastContext castContext = JutsuCastContext.require(context, "Earth Spikes cast",
				REQUIREMENT_ID);
		ServerPlayerEntity player = castContext.getPlayer();
		if (!castContext.spendChakra(CHAKRA_COST)) {
			return false;
		}

		// Zero inaccuracy sends a player's shot exactly along the look direction, and zero
		// knockback comes from PROJECTILE_KNOCKBACK.
		spawnProjectile(player.field_70170_p, player, player.func_70681_au().nextInt(), PROJECTILE_SPEED,
				DIRECT_DAMAGE, PROJECTILE_KNOCKBACK, 0F);
		// Cooldown is set only after a successful spend and spawn, so a cast without enough chakra
		// costs no cooldown.
		castContext.setCooldown(COOLDOWN_TICKS);
		// Pitch varies between 0.82 and 0.96 from the player's random source.
		player.field_70170_p.func_184148_a(null, player.func_226277_ct_(), player.func_226278_cu_(),
				player.func_226281_cx_(), SoundEvents.field_187835_fT, SoundCategory.PLAYERS, 0.72F,
				0.82F + player.func_70681_au().nextFloat() * 0.14F);
		return true;
	}

	/**
	 * A zero or null look vector falls back to +Z. The spike appears 0.62 ahead horizontally and
	 * 0.18 below the func_226280_cw_ height. For example, a look of (0,0,1) at height 65.62 spawns
	 * it at z+0.62 and y 65.44.
	 */
	public static EarthSpikesProjectiles.EarthSpikesProjectile spawnProjectile(World world, LivingEntity shooter,
			int visualSeed, float speed, float damage, int knockback, float inaccuracy) {
		EarthSpikesProjectiles.EarthSpikesProjectile projectile = new EarthSpikesProjectiles.EarthSpikesProjectile(
				EarthSpikesProjectiles.EARTH_SPIKES, shooter, world);
		configureProjectile(projectile, shooter, damage, knockback);
		Vector3d look = safeNormalize(shooter.func_70040_Z(), new Vector3d(0D, 0D, 1D));
		projectile.func_70107_b(shooter.func_226277_ct_() + look.field_72450_a * 0.62D,
				shooter.func_226280_cw_() - 0.18D + look.field_72448_b * 0.08D,
				shooter.func_226281_cx_() + look.field_72449_c * 0.62D);
		// Recorded after positioning, so range is measured from the actual spawn point rather than
		// the shooter; moving this above the position call would record the wrong origin.
		projectile.setRangeOrigin(projectile.func_213303_ch());
		projectile.func_70186_c(look.field_72450_a, look.field_72448_b, look.field_72449_c, speed, inaccuracy);
		world.func_217376_c(projectile);
		return projectile;
	}

	public static EarthSpikesProjectiles.EarthSpikesProjectile spawnProjectileAtTarget(World world,
			LivingEntity shooter, LivingEntity target, int visualSeed) {
		return spawnProjectileAtTarget(world, shooter, target, visualSeed, DIRECT_DAMAGE, FIELD_PULSE_DAMAGE);
	}

	public static EarthSpikesProjectiles.EarthSpikesProjectile spawnProjectileAtTarget(World world,
			LivingEntity shooter, LivingEntity target, int visualSeed, float directDamage, float fieldPulseDamage) {
		// Aims from 0.82 of the shooter's func_70047_e height to 0.45 of the target's, so a value
		// of 1.62 starts the shot 1.33 above the shooter's feet. If both points coincide, the
		// shooter's look is used instead. Speed is always PROJECTILE_SPEED with a fixed spread of
		// 4.
		EarthSpikesProjectiles.EarthSpikesProjectile projectile = new EarthSpikesProjectiles.EarthSpikesProjectile(
				EarthSpikesProjectiles.EARTH_SPIKES, shooter, world);
		configureProjectile(projectile, shooter, directDamage, PROJECTILE_KNOCKBACK, fieldPulseDamage);
		Vector3d start = shooter.func_213303_ch().func_72441_c(0D, shooter.func_70047_e() * 0.82D, 0D);
		Vector3d targetCenter = target.func_213303_ch().func_72441_c(0D, target.func_70047_e() * 0.45D, 0D);
		Vector3d aim = targetCenter.func_178788_d(start);
		Vector3d direction = safeNormalize(aim, shooter.func_70040_Z());
		projectile.func_70107_b(start.field_72450_a + direction.field_72450_a * 0.62D,
				start.field_72448_b + direction.field_72448_b * 0.08D,
				start.field_72449_c + direction.field_72449_c * 0.62D);
		projectile.setRangeOrigin(projectile.func_213303_ch());
		projectile.func_70186_c(direction.field_72450_a, direction.field_72448_b, direction.field_72449_c,
				PROJECTILE_SPEED, 4F);
		world.func_217376_c(projectile);
		return projectile;
	}

	public static void configureProjectile(EarthSpikesProjectiles.EarthSpikesProjectile projectile, Entity shooter,
			float damage, int knockback) {
		configureProjectile(projectile, shooter, damage, knockback, FIELD_PULSE_DAMAGE);
	}

	/**
	 * Every spawn path funnels through here, so owner, captured upgrade tier and both damage
	 * values are set before the projectile enters the world. Pickup is disallowed so the spike can
	 * never be collected like an arrow.
	 */
	public static void configureProjectile(EarthSpikesProjectiles.EarthSpikesProjectile projectile, Entity shooter,
			float damage, int knockback, float fieldPulseDamage) {
		projectile.func_212361_a(shooter);
		NatureJutsuCastUpgradeData.capture(projectile, shooter, REQUIREMENT_ID);
		projectile.setAuthoredDirectDamage(damage);
		projectile.func_70240_a(knockback);
		projectile.setImpactFieldPulseDamage(fieldPulseDamage);
		projectile.func_174810_b(true);
		projectile.func_70243_d(false);
		projectile.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
		projectile.func_189654_d(true);
	}

	public static Vector3d applyEntityImpact(World world, double x, double y, double z, Entity owner,
			Entity directTarget, Vector3d impactNormal) {
		return applyEntityImpact(world, x, y, z, owner, directTarget, impactNormal, FIELD_PULSE_DAMAGE);
	}

	public static Vector3d applyEntityImpact(World world, double x, double y, double z, Entity owner,
			Entity directTarget, Vector3d impactNormal, float fieldPulseDamage) {
		return applyEntityImpact(world, x, y, z, owner, directTarget, impactNormal, fieldPulseDamage,
				NatureJutsuUpgradeTier.TIER_0);
	}

	/**
	 * Entity hits place the field at the exact hit point. Block hits instead nudge the point off
	 * the face first. The returned center, null when no field spawned, matches what
	 * stabilizeDirectImpactTarget accepts as fieldCenter.
	 */
	public static Vector3d applyEntityImpact(World world, double x, double y, double z, Entity owner,
			Entity directTarget, Vector3d impactNormal, float fieldPulseDamage,
			NatureJutsuUpgradeTier capturedTier) {
		return spawnImpactField(world, x, y, z, owner, impactNormal, fieldPulseDamage, capturedTier);
	}

	public static void applyBlockImpact(World world, double x, double y, double z, Entity owner, Vector3d impactNormal) {
		applyBlockImpact(world, x, y, z, owner, impactNormal, FIELD_PULSE_DAMAGE);
	}

	public static void applyBlockImpact(World world, double x, double y, double z, Entity owner, Vector3d impactNormal,
			float fieldPulseDamage) {
		applyBlockImpact(world, x, y, z, owner, impactNormal, fieldPulseDamage, NatureJutsuUpgradeTier.TIER_0);
	}

	/**
	 * A missing or degenerate normal defaults to straight up. The point is pushed 0.06 along the
	 * normal, so a hit on a top face at y 64.0 probes from 64.06, just above the surface. The
	 * field center is discarded here.
	 */
	public static void applyBlockImpact(World world, double x, double y, double z, Entity owner, Vector3d impactNormal,
			float fieldPulseDamage, NatureJutsuUpgradeTier capturedTier) {
		Vector3d normal = safeNormalize(impactNormal, new Vector3d(0D, 1D, 0D));
		spawnImpactField(world, x + normal.field_72450_a * 0.06D, y + normal.field_72448_b * 0.06D,
				z + normal.field_72449_c * 0.06D, owner, normal, fieldPulseDamage, capturedTier);
	}

	public static Vector3d spawnImpactField(World world, double x, double y, double z, Entity owner,
			Vector3d impactNormal) {
		return spawnImpactField(world, x, y, z, owner, impactNormal, FIELD_PULSE_DAMAGE);
	}

	public static Vector3d spawnImpactField(World world, double x, double y, double z, Entity owner,
			Vector3d impactNormal, float fieldPulseDamage) {
		return spawnImpactField(world, x, y, z, owner, impactNormal, fieldPulseDamage, NatureJutsuUpgradeTier.TIER_0);
	}

	/**
	 * Returns null without spawning when the world is client-side, the owner is no longer live, or
	 * no ground is found near the point. A null captured tier is stored as TIER_0.
	 */
	private static Vector3d spawnImpactField(World world, double x, double y, double z, Entity owner,
			Vector3d impactNormal, float fieldPulseDamage, NatureJutsuUpgradeTier capturedTier) {
		if (!(world instanceof ServerWorld)) {
			return null;
		}
		ServerWorld serverWorld = (ServerWorld)world;
		Entity liveOwner = JutsuOwnerLifecycle.getLiveOwner(world, owner);
		if (liveOwner == null) {
			return null;
		}
		Vector3d center = snapToNearbyGround(world, new Vector3d(x, y, z));
		if (center == null) {
			return null;
		}
		// Normalized again because the public overloads pass the caller's normal through
		// unchecked.
		Vector3d normal = safeNormalize(impactNormal, new Vector3d(0D, 1D, 0D));
		EarthSpikeFieldEntity.CustomEntity field = EarthSpikeFieldEntity.spawn(serverWorld, liveOwner, center, normal,
				(float)FIELD_RADIUS, FIELD_DURATION_TICKS, serverWorld.field_73012_v.nextInt(), fieldPulseDamage);
		NatureJutsuCastUpgradeData.capture(field, REQUIREMENT_ID,
				capturedTier == null ? NatureJutsuUpgradeTier.TIER_0 : capturedTier);
		spawnImpactDust(serverWorld, center, normal);
		serverWorld.func_184148_a(null, center.field_72450_a, center.field_72448_b, center.field_72449_c,
				SoundEvents.field_187835_fT, SoundCategory.PLAYERS, 1.18F,
				0.62F + serverWorld.field_73012_v.nextFloat() * 0.12F);
		// The second sound plays 0.2 higher than the first.
		serverWorld.func_184148_a(null, center.field_72450_a, center.field_72448_b + 0.2D, center.field_72449_c,
				SoundEvents.field_187581_bW, SoundCategory.PLAYERS, 0.86F,
				0.78F + serverWorld.field_73012_v.nextFloat() * 0.18F);
		return center;
	}

	// Slows the directly hit target and caps how much of its horizontal motion points away from the field center
	public static void stabilizeDirectImpactTarget(Entity target, Vector3d fieldCenter, Vector3d motionBefore) {
		// Nothing happens for non-living targets or when no field was spawned. The slow is applied
		// only when the world exists and its field_72995_K flag is false.
		if (!(target instanceof LivingEntity) || fieldCenter == null) {
			return;
		}
		LivingEntity livingTarget = (LivingEntity)target;
		if (livingTarget.field_70170_p != null && !livingTarget.field_70170_p.field_72995_K) {
			StatusController.applyMovementSlow(livingTarget, FIELD_SLOWNESS_TICKS, 0, REQUIREMENT_ID);
		}

		Vector3d before = motionBefore == null ? Vector3d.field_186680_a : motionBefore;
		Vector3d away = new Vector3d(livingTarget.func_226277_ct_() - fieldCenter.field_72450_a, 0D,
				livingTarget.func_226281_cx_() - fieldCenter.field_72449_c);
		// A target standing almost exactly over the center has no usable outward direction, so
		// only the slow applies.
		if (away.func_189985_c() < 0.000001D) {
			return;
		}
		away = away.func_72432_b();

		Vector3d after = livingTarget.func_213322_ci();
		double beforeOutward = before.field_72450_a * away.field_72450_a
				+ before.field_72449_c * away.field_72449_c;
		double afterOutward = after.field_72450_a * away.field_72450_a
				+ after.field_72449_c * away.field_72449_c;
		// The outward speed allowed after the hit is the earlier outward speed, floored at zero,
		// plus 0.018. For example, moving inward at -0.1 and knocked out at 0.4 gives an allowance
		// of 0.018, so 0.382 is removed along the outward axis. Vertical and sideways motion stay
		// untouched.
		double allowedOutward = Math.max(0D, beforeOutward) + 0.018D;
		if (afterOutward > allowedOutward) {
			Vector3d adjusted = after.func_178788_d(away.func_186678_a(afterOutward - allowedOutward));
			livingTarget.func_213293_j(adjusted.field_72450_a, adjusted.field_72448_b, adjusted.field_72449_c);
			livingTarget.field_70133_I = true;
		}
	}

	/**
	 * Sends one visual burst at the field center oriented along the normal, with a fresh random
	 * seed per impact.
	 */
	private static void spawnImpactDust(ServerWorld world, Vector3d center, Vector3d normal) {
		JutsuVisualBurstNetwork.send(world, 12, center, normal, 1F, 0, world.field_73012_v.nextInt(),
				96D);
	}

	/**
	 * Each offset's ground is scored as squared horizontal offset plus 0.08 per block of vertical
	 * difference, and the lowest score wins. Ground 3 blocks below the center scores 0.24. Ground
	 * level with the point at offset 0.42 scores 0.1764, so the offset spot wins. Strict less-than
	 * keeps the earlier offset on ties, favouring the unshifted point. Returns null when no offset
	 * finds ground.
	 */
	private static Vector3d snapToNearbyGround(World world, Vector3d point) {
		if (world == null) {
			return null;
		}
		Vector3d best = null;
		double bestScore = Double.MAX_VALUE;
		for (int i = 0; i < FIELD_GROUND_SEARCH_OFFSETS.length; i++) {
			double offsetX = FIELD_GROUND_SEARCH_OFFSETS[i][0];
			double offsetZ = FIELD_GROUND_SEARCH_OFFSETS[i][1];
			Vector3d candidate = findGroundAt(world, point.field_72450_a + offsetX, point.field_72448_b,
					point.field_72449_c + offsetZ);
			if (candidate == null) {
				continue;
			}
			double horizontal = offsetX * offsetX + offsetZ * offsetZ;
			double vertical = Math.abs(candidate.field_72448_b - point.field_72448_b) * 0.08D;
			double score = horizontal + vertical;
			if (score < bestScore) {
				bestScore = score;
				best = candidate;
			}
		}
		return best;
	}

	/**
	 * Scans ten levels from floor(y+3) down to floor(y-6) and returns the highest level whose
	 * block below is solid and whose own block has no collision. The returned y is that level, so
	 * the field sits on the floor block's top face while x and z keep their fractions. For y 64.06
	 * the scan runs from 67 down to 58.
	 */
	private static Vector3d findGroundAt(World world, double x, double y, double z) {
		int baseX = (int)Math.floor(x);
		int baseZ = (int)Math.floor(z);
		int top = (int)Math.floor(y + 3D);
		int bottom = (int)Math.floor(y - 6D);
		for (int yy = top; yy >= bottom; yy--) {
			BlockPos floor = new BlockPos(baseX, yy - 1, baseZ);
			BlockPos space = new BlockPos(baseX, yy, baseZ);
			if (isValidFieldSupport(world, floor, space)) {
				return new Vector3d(x, yy, z);
			}
		}
		return null;
	}

	/**
	 * Both positions must pass func_175667_e. The floor must not be air and must have a collision
	 * shape, and the space above must have none.
	 */
	private static boolean isValidFieldSupport(World world, BlockPos floor, BlockPos space) {
		if (world == null || !world.func_175667_e(floor) || !world.func_175667_e(space)) {
			return false;
		}
		if (world.func_175623_d(floor)) {
			return false;
		}
		BlockState floorState = world.func_180495_p(floor);
		BlockState spaceState = world.func_180495_p(space);
		return !floorState.func_196952_d(world, floor).func_197766_b()
				&& spaceState.func_196952_d(world, space).func_197766_b();
	}

	/**
	 * The threshold is on squared length, so vectors shorter than 0.001 return the fallback as
	 * given, without normalizing it.
	 */
	private static Vector3d safeNormalize(Vector3d value, Vector3d fallback) {
		return value != null && value.func_189985_c() > 0.000001D ? value.func_72432_b() : fallback;
	}

}
