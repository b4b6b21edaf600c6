/*
 * Casts the Earth Spikes jutsu and turns each projectile impact into a ground-anchored spike
 * field. cast spends chakra, fires one projectile and starts the cooldown. When that projectile
 * hits, it calls applyEntityImpact or applyBlockImpact, which lead to spawnImpactField.
 * spawnImpactField searches a small pattern of points for standable ground, spawns the field
 * entity there, and plays dust and sound. For a direct entity hit, stabilizeDirectImpactTarget
 * then slows the target and limits how far the hit can push it away from the field center.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.mcreator.iceeramen.entity.EarthSpikeFieldEntity;
import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.mcreator.iceeramen.systems.progression.StatusController;
import net.minecraft.block.BlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.entity.projectile.AbstractArrowEntity;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

public final class EarthSpikesCastHelper {
	public static final String REQUIREMENT_ID = "earth_release_earth_spikes";
	public static final double CHAKRA_COST = 70.0;
	public static final int COOLDOWN_TICKS = 125;
	public static final float DIRECT_DAMAGE = 8.0F;
	public static final float PROJECTILE_SPEED = 2.35F;
	public static final double PROJECTILE_RANGE = 32.0;
	public static final int MAX_LIFE_TICKS = 80;
	public static final int PROJECTILE_KNOCKBACK = 0;
	public static final double FIELD_RADIUS = 5.25;
	public static final int FIELD_DURATION_TICKS = 48;
	public static final int FIELD_PULSE_INTERVAL_TICKS = 8;
	public static final float FIELD_PULSE_DAMAGE = 1.5F;
	public static final double FIELD_VERTICAL_RANGE = 2.25;
	public static final int FIELD_SLOWNESS_TICKS = 28;

	/**
	 * Horizontal (x, z) offsets tried around the impact point when looking for ground: the point
	 * itself, then rings at 0.42, 0.82 and 1.18. Array order only matters for ties, because
	 * snapToNearbyGround keeps the first candidate with the strictly lowest score.
	 */
	private static final double[][] FIELD_GROUND_SEARCH_OFFSETS = new double[][] {
			new double[] {0.0, 0.0},
			new double[] {0.42, 0.0}, new double[] {-0.42, 0.0}, new double[] {0.0, 0.42}, new double[] {0.0, -0.42},
			new double[] {0.42, 0.42}, new double[] {-0.42, 0.42}, new double[] {0.42, -0.42}, new double[] {-0.42, -0.42},
			new double[] {0.82, 0.0}, new double[] {-0.82, 0.0}, new double[] {0.0, 0.82}, new double[] {0.0, -0.82},
			new double[] {1.18, 0.0}, new double[] {-1.18, 0.0}, new double[] {0.0, 1.18}, new double[] {0.0, -1.18}
	};

	private EarthSpikesCastHelper() {
	}

	public static boolean cast(JutsuCastContext context) {
		JutsuCastContext castContext = JutsuCastContext.require(context, "Earth Spikes cast", REQUIREMENT_ID);
		ServerPlayerEntity player = castContext.getPlayer();
		// Chakra is checked and spent before anything spawns; on failure the method returns false
		// with no projectile, sound or cooldown.
		if (!castContext.spendChakra(CHAKRA_COST)) {
			return false;
		}

		// Inaccuracy is 0, so the player's shot flies straight along the look vector.
		spawnProjectile(player.field_70170_p, player, player.func_70681_au().nextInt(), PROJECTILE_SPEED, DIRECT_DAMAGE, PROJECTILE_KNOCKBACK, 0.0F);
		castContext.setCooldown(COOLDOWN_TICKS);
		player.field_70170_p.func_184148_a((PlayerEntity) null, player.func_226277_ct_(), player.func_226278_cu_(), player.func_226281_cx_(),
				SoundEvents.field_187835_fT, SoundCategory.PLAYERS, 0.72F, 0.82F + player.func_70681_au().nextFloat() * 0.14F);
		return true;
	}

	public static EarthSpikesProjectiles.EarthSpikesProjectile spawnProjectile(World world, LivingEntity shooter, int visualSeed, float speed, float damage,
			int knockback, float inaccuracy) {
		EarthSpikesProjectiles.EarthSpikesProjectile projectile = new EarthSpikesProjectiles.EarthSpikesProjectile(EarthSpikesProjectiles.EARTH_SPIKES, shooter, world);
		configureProjectile(projectile, shooter, damage, knockback);

		Vector3d look = safeNormalize(shooter.func_70040_Z(), new Vector3d(0.0, 0.0, 1.0));
		projectile.func_70107_b(shooter.func_226277_ct_() + look.field_72450_a * 0.62,
				shooter.func_226280_cw_() - 0.18 + look.field_72448_b * 0.08,
				shooter.func_226281_cx_() + look.field_72449_c * 0.62);
		projectile.setRangeOrigin(projectile.func_213303_ch());
		projectile.func_70186_c(look.field_72450_a, look.field_72448_b, look.field_72449_c, speed, inaccuracy);
		world.func_217376_c(projectile);
		return projectile;
	}

	public static EarthSpikesProjectiles.EarthSpikesProjectile spawnProjectileAtTarget(World world, LivingEntity shooter, LivingEntity target, int visualSeed) {
		return spawnProjectileAtTarget(world, shooter, target, visualSeed, DIRECT_DAMAGE, FIELD_PULSE_DAMAGE);
	}

	public static EarthSpikesProjectiles.EarthSpikesProjectile spawnProjectileAtTarget(World world, LivingEntity shooter, LivingEntity target, int visualSeed,
			float directDamage, float fieldPulseDamage) {
		EarthSpikesProjectiles.EarthSpikesProjectile projectile = new EarthSpikesProjectiles.EarthSpikesProjectile(EarthSpikesProjectiles.EARTH_SPIKES, shooter, world);
		configureProjectile(projectile, shooter, directDamage, PROJECTILE_KNOCKBACK, fieldPulseDamage);

		// Aims from 0.82 of the shooter's eye height toward 0.45 of the target's eye height,
		// roughly mid-body, so the shot does not skim over shorter targets.
		Vector3d start = shooter.func_213303_ch().func_72441_c(0.0, shooter.func_70047_e() * 0.82, 0.0);
		Vector3d targetCenter = target.func_213303_ch().func_72441_c(0.0, target.func_70047_e() * 0.45, 0.0);
		Vector3d aim = targetCenter.func_178788_d(start);
		// If shooter and target points coincide, the aim vector is near zero and the shooter's own
		// look vector is used instead.
		Vector3d direction = safeNormalize(aim, shooter.func_70040_Z());

		projectile.func_70107_b(start.field_72450_a + direction.field_72450_a * 0.62,
				start.field_72448_b + direction.field_72448_b * 0.08,
				start.field_72449_c + direction.field_72449_c * 0.62);
		projectile.setRangeOrigin(projectile.func_213303_ch());
		// Target-aimed shots always use the default speed with a fixed inaccuracy of 4.0, unlike
		// spawnProjectile, which takes both from its caller.
		projectile.func_70186_c(direction.field_72450_a, direction.field_72448_b, direction.field_72449_c, PROJECTILE_SPEED, 4.0F);
		world.func_217376_c(projectile);
		return projectile;
	}

	public static void configureProjectile(EarthSpikesProjectiles.EarthSpikesProjectile projectile, Entity shooter, float damage, int knockback) {
		configureProjectile(projectile, shooter, damage, knockback, FIELD_PULSE_DAMAGE);
	}

	public static void configureProjectile(EarthSpikesProjectiles.EarthSpikesProjectile projectile, Entity shooter, float damage, int knockback,
			float fieldPulseDamage) {
		projectile.func_212361_a(shooter);
		projectile.func_70239_b(damage);
		projectile.func_70240_a(knockback);
		// setImpactFieldPulseDamage throws IllegalArgumentException for NaN, infinite or negative
		// values, so a bad damage value fails here, before the projectile is added to the world.
		projectile.setImpactFieldPulseDamage(fieldPulseDamage);
		projectile.func_174810_b(true);
		projectile.func_70243_d(false);
		// Pickup is also disallowed in every constructor; it is set again here for projectiles
		// built elsewhere.
		projectile.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
		projectile.func_189654_d(true);
	}

	public static Vector3d applyEntityImpact(World world, double x, double y, double z, Entity owner, Entity directTarget, Vector3d impactNormal) {
		return applyEntityImpact(world, x, y, z, owner, directTarget, impactNormal, FIELD_PULSE_DAMAGE);
	}

	/**
	 * Returns the field center from spawnImpactField, or null when no field spawned. The
	 * projectile passes this center to stabilizeDirectImpactTarget.
	 */
	public static Vector3d applyEntityImpact(World world, double x, double y, double z, Entity owner, Entity directTarget, Vector3d impactNormal,
			float fieldPulseDamage) {
		return spawnImpactField(world, x, y, z, owner, impactNormal, fieldPulseDamage);
	}

	public static void applyBlockImpact(World world, double x, double y, double z, Entity owner, Vector3d impactNormal) {
		applyBlockImpact(world, x, y, z, owner, impactNormal, FIELD_PULSE_DAMAGE);
	}

	public static void applyBlockImpact(World world, double x, double y, double z, Entity owner, Vector3d impactNormal, float fieldPulseDamage) {
		Vector3d normal = safeNormalize(impactNormal, new Vector3d(0.0, 1.0, 0.0));
		// The hit point is pushed 0.06 out along the face normal so the ground search starts just
		// outside the struck face. For example, a hit on a top face at y = 64.0 with normal (0, 1,
		// 0) searches from y = 64.06.
		spawnImpactField(world, x + normal.field_72450_a * 0.06, y + normal.field_72448_b * 0.06, z + normal.field_72449_c * 0.06, owner, normal,
				fieldPulseDamage);
	}

	public static Vector3d spawnImpactField(World world, double x, double y, double z, Entity owner, Vector3d impactNormal) {
		return spawnImpactField(world, x, y, z, owner, impactNormal, FIELD_PULSE_DAMAGE);
	}

	public static Vector3d spawnImpactField(World world, double x, double y, double z, Entity owner, Vector3d impactNormal, float fieldPulseDamage) {
		// Fields only spawn on the server. Null is returned when the world is not a ServerWorld,
		// when the owner is no longer live, or when no ground is found nearby. Callers must handle
		// null.
		if (!(world instanceof ServerWorld)) {
			return null;
		}
		ServerWorld serverWorld = (ServerWorld) world;
		Entity liveOwner = JutsuOwnerLifecycle.getLiveOwner(world, owner);
		if (liveOwner == null) {
			return null;
		}
		// The field sits on the snapped ground point, not the raw hit point, so a hit in mid-air
		// or on a wall still places spikes on a floor within the search window.
		Vector3d center = snapToNearbyGround(world, new Vector3d(x, y, z));
		if (center == null) {
			return null;
		}
		Vector3d normal = safeNormalize(impactNormal, new Vector3d(0.0, 1.0, 0.0));

		EarthSpikeFieldEntity.spawn(serverWorld, liveOwner, center, normal, (float) FIELD_RADIUS, FIELD_DURATION_TICKS,
				serverWorld.field_73012_v.nextInt(), fieldPulseDamage);
		spawnImpactDust(serverWorld, center, normal);
		serverWorld.func_184148_a((PlayerEntity) null, center.field_72450_a, center.field_72448_b, center.field_72449_c, SoundEvents.field_187835_fT,
				SoundCategory.PLAYERS, 1.18F, 0.62F + serverWorld.field_73012_v.nextFloat() * 0.12F);
		serverWorld.func_184148_a((PlayerEntity) null, center.field_72450_a, center.field_72448_b + 0.2, center.field_72449_c, SoundEvents.field_187581_bW,
				SoundCategory.PLAYERS, 0.86F, 0.78F + serverWorld.field_73012_v.nextFloat() * 0.18F);
		return center;
	}

	public static void stabilizeDirectImpactTarget(Entity target, Vector3d fieldCenter, Vector3d motionBefore) {
		// Does nothing for non-living targets or when no field spawned, since there is no center
		// to push away from.
		if (!(target instanceof LivingEntity) || fieldCenter == null) {
			return;
		}
		LivingEntity livingTarget = (LivingEntity) target;
		if (livingTarget.field_70170_p != null && !livingTarget.field_70170_p.field_72995_K) {
			// The slow is applied only on the server side; the velocity cap below runs on both
			// sides.
			StatusController.applyMovementSlow(livingTarget, FIELD_SLOWNESS_TICKS, 0, REQUIREMENT_ID);
		}

		Vector3d before = motionBefore == null ? Vector3d.field_186680_a : motionBefore;
		Vector3d away = new Vector3d(livingTarget.func_226277_ct_() - fieldCenter.field_72450_a, 0.0,
				livingTarget.func_226281_cx_() - fieldCenter.field_72449_c);
		// A target standing exactly on the field center has no defined outward direction, so its
		// velocity is left as is.
		if (away.func_189985_c() < 1.0E-6) {
			return;
		}
		away = away.func_72432_b();
		Vector3d after = livingTarget.func_213322_ci();
		double beforeOutward = before.field_72450_a * away.field_72450_a + before.field_72449_c * away.field_72449_c;
		double afterOutward = after.field_72450_a * away.field_72450_a + after.field_72449_c * away.field_72449_c;
		// Caps the target's horizontal speed away from the center at its outward speed before the
		// hit, plus 0.018. Example: before-outward 0 and after-outward 0.4 gives an allowed value
		// of 0.018, so 0.382 times the away vector is removed. Inward or vertical motion is never
		// reduced.
		double allowedOutward = Math.max(0.0, beforeOutward) + 0.018;
		if (afterOutward > allowedOutward) {
			Vector3d adjusted = after.func_178788_d(away.func_186678_a(afterOutward - allowedOutward));
			livingTarget.func_213293_j(adjusted.field_72450_a, adjusted.field_72448_b, adjusted.field_72449_c);
			// field_70133_I is set only when the velocity was actually changed here.
			livingTarget.field_70133_I = true;
		}
	}

	/**
	 * Sent with a 96.0 value and a fresh random seed taken from the world's random.
	 */
	private static void spawnImpactDust(ServerWorld world, Vector3d center, Vector3d normal) {
		// 12 is the visual burst type id for the earth spikes impact
		JutsuVisualBurstNetwork.send(world, 12, center, normal, 1.0F, 0, world.field_73012_v.nextInt(), 96.0);
	}

	private static Vector3d snapToNearbyGround(World world, Vector3d point) {
		if (world == null) {
			return null;
		}
		Vector3d best = null;
		double bestScore = Double.MAX_VALUE;
		for (int i = 0; i < FIELD_GROUND_SEARCH_OFFSETS.length; i++) {
			double offsetX = FIELD_GROUND_SEARCH_OFFSETS[i][0];
			double offsetZ = FIELD_GROUND_SEARCH_OFFSETS[i][1];
			Vector3d candidate = findGroundAt(world, point.field_72450_a + offsetX, point.field_72448_b, point.field_72449_c + offsetZ);
			if (candidate == null) {
				continue;
			}
			// Score is the squared horizontal offset plus 0.08 per block of height difference, so
			// nearby ground is preferred strongly over level ground. Example: ground 3 blocks
			// below the center point scores 0.24, while ground at the same height 0.42 away scores
			// 0.1764 and wins.
			double horizontal = offsetX * offsetX + offsetZ * offsetZ;
			double vertical = Math.abs(candidate.field_72448_b - point.field_72448_b) * 0.08;
			double score = horizontal + vertical;
			if (score < bestScore) {
				bestScore = score;
				best = candidate;
			}
		}
		// Null only when none of the 17 offsets finds support.
		return best;
	}

	private static Vector3d findGroundAt(World world, double x, double y, double z) {
		int baseX = (int) Math.floor(x);
		int baseZ = (int) Math.floor(z);
		// Scans down from 3 blocks above to 6 blocks below the point, ten levels in all. Because
		// the scan is top-down, the highest valid surface in that window is chosen, not the one
		// closest to y. Example: y = 64.06 scans yy = 67 down to 58.
		int top = (int) Math.floor(y + 3.0);
		int bottom = (int) Math.floor(y - 6.0);
		for (int yy = top; yy >= bottom; yy--) {
			BlockPos floor = new BlockPos(baseX, yy - 1, baseZ);
			BlockPos space = new BlockPos(baseX, yy, baseZ);
			if (isValidFieldSupport(world, floor, space)) {
				// Returns yy as the height, which is the top face of the floor block; x and z keep
				// their fractional values.
				return new Vector3d(x, yy, z);
			}
		}
		return null;
	}

	private static boolean isValidFieldSupport(World world, BlockPos floor, BlockPos space) {
		// Both blocks must pass the func_175667_e check, and the floor must not be air by
		// func_175623_d, before any block state is read.
		if (world == null || !world.func_175667_e(floor) || !world.func_175667_e(space) || world.func_175623_d(floor)) {
			return false;
		}
		BlockState floorState = world.func_180495_p(floor);
		BlockState spaceState = world.func_180495_p(space);
		// Valid support means the floor's collision shape is non-empty and the space above has an
		// empty collision shape, so the field has something to stand on and open room above it.
		return !floorState.func_196952_d(world, floor).func_197766_b() && spaceState.func_196952_d(world, space).func_197766_b();
	}

	private static Vector3d safeNormalize(Vector3d value, Vector3d fallback) {
		// The fallback is returned as given and is not normalized, so callers must pass unit
		// vectors as fallbacks.
		return value != null && value.func_189985_c() > 1.0E-6 ? value.func_72432_b() : fallback;
	}
}
