/*
 * Casts two crystal jutsu on the server: a fan of twelve traced shards and a rooting projectile.
 * Each cast entry point checks the context and spends chakra, returning false if that fails; it
 * then fires the effect, sets the cooldown and plays sounds. The shard burst traces every shard
 * against blocks and then living targets, counts hits per target, and only after all shards are
 * traced applies summed damage and a small push. The projectile's impact handler roots and
 * silences a valid living target and, when that succeeds, schedules a nested task that re-applies
 * a shorter root at fixed intervals while the same control is still active.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;

import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.entity.projectile.AbstractArrowEntity;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

public final class CrystalJutsuCastHelper {
	public static final String SHURIKEN_WILD_DANCE_REQUIREMENT_ID = "crystal_release_shuriken_wild_dance";
	public static final String CRIMSON_FRUIT_REQUIREMENT_ID = "crystal_release_crimson_fruit";
	public static final double SHURIKEN_WILD_DANCE_CHAKRA_COST = 30.0D;
	public static final int SHURIKEN_WILD_DANCE_COOLDOWN_TICKS = 200;
	public static final int SHURIKEN_WILD_DANCE_SHARD_COUNT = 12;
	public static final float SHURIKEN_WILD_DANCE_DAMAGE_PER_SHARD = 3.0F;
	public static final double SHURIKEN_WILD_DANCE_RANGE = 27.0D;
	public static final double SHURIKEN_WILD_DANCE_HIT_RADIUS = 0.55D;
	public static final double SHURIKEN_WILD_DANCE_SIDE_SPREAD = 0.065D;
	public static final double SHURIKEN_WILD_DANCE_VERTICAL_SPREAD = 0.085D;

	public static final double CRIMSON_FRUIT_CHAKRA_COST = 10.0D;
	public static final int CRIMSON_FRUIT_COOLDOWN_TICKS = 150;
	public static final int CRIMSON_FRUIT_ROOT_TICKS = 100;
	public static final int CRIMSON_FRUIT_PULSE_INTERVAL_TICKS = 20;
	public static final int CRIMSON_FRUIT_PULSE_COUNT = 2;
	public static final int PROJECTILE_MAX_LIFE_TICKS = 200;
	public static final float PROJECTILE_SPEED = 2.0F;

	/**
	 * Source tag passed to every root-and-silence call here; the pulse task uses it to check that
	 * the control it refreshes came from this jutsu.
	 */
	private static final String CRYSTAL_CONTROL_SOURCE = "crystal_crimson_fruit";

	private CrystalJutsuCastHelper() {
	}

	public static boolean castShurikenWildDance(JutsuCastContext context) {
		JutsuCastContext castContext = JutsuCastContext.require(context,
				"Shuriken Wild Dance cast", SHURIKEN_WILD_DANCE_REQUIREMENT_ID);
		ServerPlayerEntity player = castContext.getPlayer();
		// Chakra is spent first; on failure nothing is fired and no cooldown is set.
		if (!castContext.spendChakra(SHURIKEN_WILD_DANCE_CHAKRA_COST)) {
			return false;
		}
		// The seed is drawn from the player's random, so each cast gets a different shard jitter
		// and different trail seeds.
		fireShurikenWildDanceBurst((ServerWorld) player.field_70170_p, player,
				player.func_70681_au().nextInt());
		castContext.setCooldown(SHURIKEN_WILD_DANCE_COOLDOWN_TICKS);
		// Pitch is 1.36 plus up to 0.14, so it falls between 1.36 and 1.50.
		player.field_70170_p.func_184148_a(null, player.func_226277_ct_(), player.func_226280_cw_(),
				player.func_226281_cx_(), SoundEvents.field_187561_bM, SoundCategory.PLAYERS,
				0.72F, 1.36F + player.func_70681_au().nextFloat() * 0.14F);
		player.field_70170_p.func_184148_a(null, player.func_226277_ct_(), player.func_226280_cw_(),
				player.func_226281_cx_(), SoundEvents.field_187737_v,
				SoundCategory.PLAYERS, 0.48F,
				1.22F + player.func_70681_au().nextFloat() * 0.16F);
		return true;
	}

	public static boolean castCrimsonFruit(JutsuCastContext context) {
		JutsuCastContext castContext = JutsuCastContext.require(context,
				"Crimson Fruit cast", CRIMSON_FRUIT_REQUIREMENT_ID);
		ServerPlayerEntity player = castContext.getPlayer();
		if (!castContext.spendChakra(CRIMSON_FRUIT_CHAKRA_COST)) {
			return false;
		}
		// Fired along the look vector at PROJECTILE_SPEED with zero inaccuracy; the spawn throws
		// if the entity type is unregistered or the world is client-side.
		spawnCrimsonFruitProjectile(player.field_70170_p, player,
				player.func_70040_Z(), PROJECTILE_SPEED, 0.0F);
		castContext.setCooldown(CRIMSON_FRUIT_COOLDOWN_TICKS);
		player.field_70170_p.func_184148_a(null, player.func_226277_ct_(), player.func_226280_cw_(),
				player.func_226281_cx_(), SoundEvents.field_187737_v,
				SoundCategory.PLAYERS, 0.62F, 1.15F);
		return true;
	}

	/**
	 * Throws IllegalArgumentException unless it gets a server world and a caster. visualSeed
	 * drives the shard jitter, mixed with the caster's UUID, and the per-shard trail seeds, so the
	 * same seed and caster give the same fan.
	 */
	public static void fireShurikenWildDanceBurst(ServerWorld world,
			LivingEntity caster, int visualSeed) {
		validateShurikenWildDanceCast(world, caster);
		Vector3d forward = WaterDragonCastHelper.safeNormalize(
				caster.func_70040_Z(), new Vector3d(0.0D, 0.0D, 1.0D));
		// Shards start 0.45 blocks ahead of the eye position and 0.08 below it.
		Vector3d origin = caster.func_174824_e(1.0F)
				.func_178787_e(forward.func_186678_a(0.45D)).func_178786_a(0.0D, 0.08D, 0.0D);
		// right is forward's x and z rotated into a horizontal perpendicular. It is zero when
		// looking straight up or down, which selects the +X fallback. up is then right crossed
		// with forward, completing the frame.
		Vector3d right = WaterDragonCastHelper.safeNormalize(
				new Vector3d(-forward.field_72449_c, 0.0D, forward.field_72450_a),
				new Vector3d(1.0D, 0.0D, 0.0D));
		Vector3d up = WaterDragonCastHelper.safeNormalize(right.func_72431_c(forward),
				new Vector3d(0.0D, 1.0D, 0.0D));
		// XOR with the UUID's low bits gives each caster its own pattern for a given seed.
		Random pattern = new Random(
				visualSeed ^ caster.func_110124_au().getLeastSignificantBits());
		// Insertion-ordered map from target to the number of shards that hit it; damage is applied
		// once per target, in first-hit order.
		Map<LivingEntity, Integer> hits = new LinkedHashMap<>();

		spawnShurikenRelease(world, origin, forward);
		for (int shard = 0; shard < SHURIKEN_WILD_DANCE_SHARD_COUNT; shard++) {
			Vector3d direction = getShurikenShardDirection(forward, right, up,
					shard, pattern);
			// A shard stops at the first block within 27 blocks, and targets are only searched up
			// to that point.
			Vector3d end = clipShardEnd(world, caster, origin, direction);
			LivingEntity target = findShardTarget(world, caster, origin, end);
			if (target != null) {
				Integer count = hits.get(target);
				hits.put(target, count == null ? 1 : count + 1);
				// The trail end moves to 55% of the target's height above its feet, so the visual
				// meets the body rather than the raw ray point.
				end = target.func_213303_ch().func_72441_c(0.0D,
						target.func_213302_cg() * 0.55F, 0.0D);
				spawnShurikenImpact(world, end);
			}
			// Offsetting the seed by 31 per shard keeps the trails within one cast from matching.
			spawnShurikenTrail(world, origin, end, visualSeed + shard * 31);
		}

		for (Map.Entry<LivingEntity, Integer> entry : hits.entrySet()) {
			LivingEntity target = entry.getKey();
			int hitCount = entry.getValue().intValue();
			// Example: 4 of the 12 shards on one target give a single attack of 12.0 rather than
			// four of 3.0.
			float damage = SHURIKEN_WILD_DANCE_DAMAGE_PER_SHARD * hitCount;
			boolean damaged = ShinobiDamageFeedbackAttribution.attack(caster,
					target, ElementalJutsuDamage.forRequirement(
							SHURIKEN_WILD_DANCE_REQUIREMENT_ID, caster),
					damage);
			if (damaged) {
				// The push is 0.18 along the caster-to-target direction, falling back to forward
				// when both share a position. The vertical part becomes 0.06 plus a fifth of the
				// push's own vertical part.
				Vector3d push = WaterDragonCastHelper
						.safeNormalize(
								target.func_213303_ch().func_178788_d(caster.func_213303_ch()),
								forward)
						.func_186678_a(0.18D);
				target.func_70024_g(push.field_72450_a,
						0.06D + push.field_72448_b * 0.2D, push.field_72449_c);
				// Flags the velocity change so the added motion is synchronized.
				target.field_70133_I = true;
			}
		}
	}

	/**
	 * A zero direction falls back to the shooter's look vector; validation throws for a null or
	 * client-side world, a null shooter, or an unregistered type.
	 */
	public static CrystalJutsuProjectiles.CrimsonFruitProjectile spawnCrimsonFruitProjectile(
			World world, LivingEntity shooter, Vector3d direction, float speed,
			float inaccuracy) {
		validateCrimsonFruitCast(world, shooter);
		Vector3d safeDirection = WaterDragonCastHelper
				.safeNormalize(direction, shooter.func_70040_Z());
		CrystalJutsuProjectiles.CrimsonFruitProjectile projectile = new CrystalJutsuProjectiles.CrimsonFruitProjectile(
				CrystalJutsuProjectiles.CRIMSON_FRUIT, shooter, world);
		// Set silent, non-critical, with zero base damage and knockback, and pickup disallowed.
		projectile.func_212361_a(shooter);
		projectile.func_174810_b(true);
		projectile.func_70243_d(false);
		projectile.func_70239_b(0.0D);
		projectile.func_70240_a(0);
		projectile.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
		// Starts at the shooter's x and z, 0.1 below eye height.
		projectile.func_70107_b(shooter.func_226277_ct_(), shooter.func_226280_cw_() - 0.1D,
				shooter.func_226281_cx_());
		projectile.func_70186_c(safeDirection.field_72450_a, safeDirection.field_72448_b,
				safeDirection.field_72449_c, speed, inaccuracy);
		world.func_217376_c(projectile);
		return projectile;
	}

	/**
	 * Acts only on the server with a live owner, and otherwise returns without removing the
	 * projectile. Once there is a live owner the projectile is removed whether or not the hit
	 * entity was a valid target.
	 */
	public static void applyCrimsonFruitEntityImpact(
			CrystalJutsuProjectiles.CrimsonFruitProjectile projectile,
			Entity directTarget) {
		if (projectile == null || projectile.field_70170_p == null
				|| projectile.field_70170_p.field_72995_K) {
			return;
		}
		Entity owner = JutsuOwnerLifecycle.getLiveProjectileOwner(projectile);
		if (owner == null) {
			return;
		}
		if (directTarget instanceof LivingEntity
				&& isValidTarget(owner, (LivingEntity) directTarget)) {
			LivingEntity livingTarget = (LivingEntity) directTarget;
			// Roots and silences for 100 ticks, anchored at the target's current position.
			boolean controlled = CombatControlStatusSystem.tryRootAndSilenceFrom(
					owner, livingTarget, CRIMSON_FRUIT_ROOT_TICKS,
					livingTarget.func_213303_ch(), CRYSTAL_CONTROL_SOURCE);
			// A count of 180 becomes a visual scale of 4.5 (180 / 40).
			spawnCrimsonFruitParticles(projectile.field_70170_p, projectile.func_226277_ct_(),
					projectile.func_226278_cu_(), projectile.func_226281_cx_(), 180);
			// Pulses are scheduled only when control was applied; they keep the impact point, not
			// the target's position.
			if (controlled) {
				new DelayedCrimsonFruitPulse(livingTarget.func_110124_au(),
						projectile.func_226277_ct_(), projectile.func_226278_cu_(),
						projectile.func_226281_cx_())
								.start((ServerWorld) projectile.field_70170_p,
										owner.func_110124_au());
			}
		}
		projectile.func_70106_y();
	}

	public static void tickCrimsonFruitProjectile(
			CrystalJutsuProjectiles.CrimsonFruitProjectile projectile) {
		if (projectile == null || projectile.field_70170_p == null) {
			return;
		}
		// On the server, once the owner is not live the method returns here, so the lifetime check
		// below is skipped; pickup is forced to DISALLOWED on every other tick on both sides.
		if (!projectile.field_70170_p.field_72995_K
				&& JutsuOwnerLifecycle.getLiveProjectileOwner(projectile) == null) {
			return;
		}
		projectile.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
		// The server removes the projectile once it has existed 200 ticks.
		if (!projectile.field_70170_p.field_72995_K
				&& projectile.field_70173_aa >= PROJECTILE_MAX_LIFE_TICKS) {
			projectile.func_70106_y();
		}
	}

	/**
	 * Center is 5.5, so lanes run from -5.5 to 5.5 and side offsets from -0.3575 to 0.3575, plus
	 * up to ±0.0175 jitter. Vertical offsets cycle -1, 0, 1 times 0.085, jittered by up to
	 * ±0.0225. Offsets are added to forward in the right/up frame and then normalized. Two draws
	 * per shard, side then vertical, keep the fan reproducible from the seed.
	 */
	private static Vector3d getShurikenShardDirection(Vector3d forward,
			Vector3d right, Vector3d up, int shard, Random pattern) {
		double center = (SHURIKEN_WILD_DANCE_SHARD_COUNT - 1) * 0.5D;
		double lane = shard - center;
		double side = lane * SHURIKEN_WILD_DANCE_SIDE_SPREAD
				+ (pattern.nextDouble() - 0.5D) * 0.035D;
		double vertical = ((shard % 3) - 1) * SHURIKEN_WILD_DANCE_VERTICAL_SPREAD
				+ (pattern.nextDouble() - 0.5D) * 0.045D;
		return WaterDragonCastHelper
				.safeNormalize(
						forward.func_178787_e(right.func_186678_a(side))
								.func_178787_e(up.func_186678_a(vertical)),
						forward);
	}

	/**
	 * Traces colliding block shapes and ignores fluids, so shards pass through water; returns the
	 * block hit point or the full 27-block end.
	 */
	private static Vector3d clipShardEnd(ServerWorld world,
			LivingEntity caster, Vector3d origin, Vector3d direction) {
		Vector3d maxEnd = origin.func_178787_e(direction.func_186678_a(SHURIKEN_WILD_DANCE_RANGE));
		BlockRayTraceResult blockResult = world.func_217299_a(new RayTraceContext(origin,
				maxEnd, RayTraceContext.BlockMode.COLLIDER,
				RayTraceContext.FluidMode.NONE, caster));
		return blockResult != null && blockResult.func_216346_c() != RayTraceResult.Type.MISS
				? blockResult.func_216347_e()
				: maxEnd;
	}

	private static LivingEntity findShardTarget(ServerWorld world,
			Entity owner, Vector3d origin, Vector3d end) {
		// A broad box over the segment, grown by 1.15, comes before the exact 0.55-radius ray
		// test.
		AxisAlignedBB search = new AxisAlignedBB(origin, end).func_186662_g(1.15D);
		LivingEntity closest = null;
		double closestDistance = Double.MAX_VALUE;
		for (LivingEntity candidate : MultipartCombatTargets
				.livingEntities(world, search,
						(target) -> isValidTarget(owner, target))) {
			// Suppressed candidates are skipped, so the shard can reach a target behind them.
			if (DeepForestAreaControlSystem.isTargetSuppressed(world, candidate,
					owner)) {
				continue;
			}
			Optional<Vector3d> hit = Optional.ofNullable(MultipartCombatTargets
					.rayHit(candidate, origin, end,
							SHURIKEN_WILD_DANCE_HIT_RADIUS));
			if (!hit.isPresent()) {
				continue;
			}
			// Squared distance to the hit point is enough to pick the nearest, and each shard hits
			// at most one target.
			double distance = origin.func_72436_e(hit.get());
			if (distance < closestDistance) {
				closestDistance = distance;
				closest = candidate;
			}
		}
		return closest;
	}

	private static void spawnShurikenRelease(ServerWorld world, Vector3d origin,
			Vector3d forward) {
		JutsuVisualBurstNetwork.send(world, 25, origin,
				forward, 1.0F, 0, world.field_73012_v.nextInt(), 64.0D);
	}

	private static void spawnShurikenTrail(ServerWorld world, Vector3d origin,
			Vector3d end, int seed) {
		// The trail length goes out as the burst scale, clamped to 0.05..32; a block hit 10 blocks
		// away sends 10.0. A zero-length segment uses +Z as its direction.
		double distance = origin.func_72438_d(end);
		Vector3d segment = end.func_178788_d(origin);
		Vector3d direction = WaterDragonCastHelper.safeNormalize(segment,
				new Vector3d(0.0D, 0.0D, 1.0D));
		JutsuVisualBurstNetwork.send(world, 26, origin,
				direction, (float) MathHelper.func_151237_a(distance, 0.05D, 32.0D), 0,
				seed, 64.0D);
	}

	private static void spawnShurikenImpact(ServerWorld world, Vector3d point) {
		JutsuVisualBurstNetwork.send(world, 27, point,
				new Vector3d(0.0D, 1.0D, 0.0D), 1.0F, 0,
				world.field_73012_v.nextInt(), 64.0D);
	}

	private static void spawnCrimsonFruitParticles(World world, double x,
			double y, double z, int count) {
		if (world instanceof ServerWorld) {
			ServerWorld serverWorld = (ServerWorld) world;
			// Scale is count / 40 clamped to 0.25..8, so 160 gives 4.0; client worlds get nothing.
			float scale = Math.max(0.25F,
					Math.min(8.0F, count / 40.0F));
			JutsuVisualBurstNetwork.send(serverWorld, 33, new Vector3d(x, y, z),
					new Vector3d(0.0D, 1.0D, 0.0D), scale, 20,
					serverWorld.field_73012_v.nextInt(), 64.0D);
		}
	}

	/**
	 * The checks short-circuit, so the party PvP check runs only for living non-spectators, other
	 * than the owner, that pass the collision rules.
	 */
	private static boolean isValidTarget(Entity owner, LivingEntity target) {
		return target != null && target != owner && target.func_70089_S()
				&& !target.func_175149_v()
				&& !JutsuCollisionRules.shouldSkipDirectTarget(owner, target)
				&& !ShinobiPartyRelations
						.shouldBlockVillagePvpProtectionAndNotify(owner, target);
	}

	private static void validateShurikenWildDanceCast(World world,
			LivingEntity caster) {
		// Client-side or wrong world types are rejected by exception rather than by a false
		// return.
		if (!(world instanceof ServerWorld) || caster == null
				|| world.field_72995_K) {
			throw new IllegalArgumentException(
					"Shuriken Wild Dance casts require a server world and caster.");
		}
	}

	private static void validateCrimsonFruitCast(World world,
			LivingEntity caster) {
		if (CrystalJutsuProjectiles.CRIMSON_FRUIT == null) {
			throw new IllegalStateException("Crimson Fruit projectile entity type is not registered.");
		}
		if (world == null || caster == null || world.field_72995_K) {
			throw new IllegalArgumentException(
					"Crimson Fruit casts require a server world and caster.");
		}
	}

	/**
	 * Follows a successful Crimson Fruit hit: it refreshes a shorter root while this source's
	 * control is still active, and stops after CRIMSON_FRUIT_PULSE_COUNT runs.
	 */
	private static final class DelayedCrimsonFruitPulse
			implements JutsuTaskScheduler.AreaTask {
		private final UUID targetId;
		private final double x;
		private final double y;
		private final double z;
		/**
		 * Counts completed runs and is compared with CRIMSON_FRUIT_PULSE_COUNT after each one.
		 */
		private int pulses;

		@Override
		public JutsuEffectContext.Phase getEffectPhase() {
			return JutsuEffectContext.Phase.DIRECT;
		}

		private DelayedCrimsonFruitPulse(UUID targetId, double x, double y,
				double z) {
			this.targetId = targetId;
			this.x = x;
			this.y = y;
			this.z = z;
		}

		private void start(ServerWorld world, UUID ownerId) {
			// The first run is delayed by one interval, so the runs land 20 and 40 ticks after
			// impact.
			JutsuTaskScheduler.schedule(world, ownerId,
					CRIMSON_FRUIT_PULSE_INTERVAL_TICKS, this);
		}

		@Override
		public int run(ServerWorld world, Entity owner) {
			// The target is looked up by UUID on every run; if it is missing or dead, only the
			// particles play.
			Entity target = world.func_217461_a(this.targetId);
			if (target instanceof LivingEntity && target.func_70089_S()
					&& CombatControlStatusSystem
							.isRootAndSilenceRefreshFrom(owner, target,
									CRYSTAL_CONTROL_SOURCE)) {
				// The refresh lasts max(10, 100 / 3) = 33 ticks, using integer division.
				CombatControlStatusSystem.tryRootAndSilenceFrom(owner, target,
						Math.max(10, CRIMSON_FRUIT_ROOT_TICKS / 3),
						target.func_213303_ch(), CRYSTAL_CONTROL_SOURCE);
			}
			spawnCrimsonFruitParticles(world, this.x, this.y, this.z, 160);
			this.pulses++;
			// -1 ends the scheduled task
			return this.pulses >= CRIMSON_FRUIT_PULSE_COUNT
					? -1
					: CRIMSON_FRUIT_PULSE_INTERVAL_TICKS;
		}

		@Override
		public String getAreaRequirementId() {
			return CRIMSON_FRUIT_REQUIREMENT_ID;
		}

		@Override
		public AxisAlignedBB getAreaBounds(ServerWorld world, Entity owner) {
			// Without a loaded target the area is a 1.5-block cube around the impact point; with
			// one, it is the target's box grown by 0.25.
			Entity target = world.func_217461_a(this.targetId);
			return target == null
					? new AxisAlignedBB(this.x, this.y, this.z, this.x, this.y,
							this.z)
							.func_186662_g(0.75D)
					: target.func_174813_aQ().func_186662_g(0.25D);
		}
	}

}
