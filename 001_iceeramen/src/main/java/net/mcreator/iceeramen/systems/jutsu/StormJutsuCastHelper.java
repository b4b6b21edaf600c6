/*
 * Carries out the two storm jutsu, Laser Circus and Black Hunting, for players and NPCs, and
 * applies what their projectiles do on hitting an entity or a block and on each tick. Player casts
 * go through a JutsuCastContext: chakra is spent first, and the projectiles, cooldown and sound
 * follow only if that succeeds. NPC casts skip chakra and cooldown. The projectile classes in
 * StormJutsuProjectiles call back into the impact and tick methods here, and those methods look up
 * a live owner through JutsuOwnerLifecycle and mostly do nothing without one. Black Hunting's
 * extra shots are fired later by a task handed to JutsuTaskScheduler, which is keyed by the
 * caster's UUID.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.List;
import java.util.UUID;

import net.mcreator.iceeramen.particle.BlackStormParticleParticle;
import net.mcreator.iceeramen.particle.StormParticleParticle;
import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.entity.projectile.AbstractArrowEntity;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

public final class StormJutsuCastHelper {
	public static final String LASER_CIRCUS_REQUIREMENT_ID = "storm_release_laser_circus";
	public static final String BLACK_HUNTING_REQUIREMENT_ID = "storm_release_black_hunting";
	/**
	 * Chakra costs go to spendChakra and cooldowns to setCooldown. CONTROL_TICKS values are the
	 * durations passed to CombatControlStatusSystem.rootAndSilence.
	 */
	public static final double LASER_CIRCUS_CHAKRA_COST = 20D;
	public static final int LASER_CIRCUS_COOLDOWN_TICKS = 30;
	/**
	 * Players get the full count of 11, while NPC volleys use Math.max(5, 11 - 6), which is 5.
	 */
	public static final int LASER_CIRCUS_PROJECTILE_COUNT = 11;
	public static final float LASER_CIRCUS_DAMAGE = 10F;
	public static final float LASER_CIRCUS_SPEED = 2F;
	public static final float LASER_CIRCUS_INACCURACY = 10F;
	public static final int LASER_CIRCUS_CONTROL_TICKS = 70;
	/**
	 * These are half-widths of axis-aligned boxes, not sphere radii: a value of 4 gives an 8-unit
	 * cube centred on the impact point, so the corners reach farther than 4 units.
	 */
	public static final double LASER_CIRCUS_BLOCK_RADIUS = 4D;
	public static final double BLACK_HUNTING_CHAKRA_COST = 30D;
	public static final int BLACK_HUNTING_COOLDOWN_TICKS = 50;
	public static final int BLACK_HUNTING_PROJECTILE_COUNT = 4;
	/**
	 * This is the gap between delayed Black Hunting shots; DelayedBlackHuntingBurst raises
	 * anything below 1 to 1.
	 */
	public static final int BLACK_HUNTING_DELAY_TICKS = 10;
	public static final float BLACK_HUNTING_DAMAGE = 5F;
	/**
	 * This damage is dealt to each entity inside the impact box. It is separate from
	 * BLACK_HUNTING_DAMAGE, which goes to the projectile's func_70239_b at spawn.
	 */
	public static final float BLACK_HUNTING_AOE_DAMAGE = 15F;
	public static final float BLACK_HUNTING_SPEED = 2F;
	public static final float BLACK_HUNTING_INACCURACY = 1F;
	public static final int BLACK_HUNTING_CONTROL_TICKS = 80;
	public static final double BLACK_HUNTING_ENTITY_RADIUS = 2D;
	public static final double BLACK_HUNTING_BLOCK_RADIUS = 4D;
	/**
	 * Both tick methods compare the projectile's field_70173_aa counter against this cap on the
	 * server side.
	 */
	public static final int PROJECTILE_MAX_LIFE_TICKS = 200;
	private static final String STORM_CONTROL_SOURCE = "storm_release";

	private StormJutsuCastHelper() {
	}

	public static boolean castLaserCircus(JutsuCastContext context) {
		JutsuCastContext castContext = JutsuCastContext.require(context, "Laser Circus cast",
				LASER_CIRCUS_REQUIREMENT_ID);
		ServerPlayerEntity player = castContext.getPlayer();
		// If the chakra cannot be paid, nothing is spawned, and no cooldown or sound follows.
		if (!castContext.spendChakra(LASER_CIRCUS_CHAKRA_COST)) {
			return false;
		}
		// The whole volley aims along the player's func_70040_Z vector. Spread among the 11
		// projectiles comes only from LASER_CIRCUS_INACCURACY in each shot call.
		spawnLaserCircusVolley(player.field_70170_p, player, player.func_70040_Z(), LASER_CIRCUS_PROJECTILE_COUNT,
				player.func_70681_au().nextInt());
		castContext.setCooldown(LASER_CIRCUS_COOLDOWN_TICKS);
		player.field_70170_p.func_184148_a((PlayerEntity) null, player.func_226277_ct_(), player.func_226280_cw_(), player.func_226281_cx_(), SoundEvents.field_187752_dd,
				SoundCategory.PLAYERS, 0.48F, 1.72F);
		return true;
	}

	public static boolean castBlackHunting(JutsuCastContext context) {
		JutsuCastContext castContext = JutsuCastContext.require(context, "Black Hunting cast",
				BLACK_HUNTING_REQUIREMENT_ID);
		ServerPlayerEntity player = castContext.getPlayer();
		if (!castContext.spendChakra(BLACK_HUNTING_CHAKRA_COST)) {
			return false;
		}
		// This fires the first of 4 projectiles now, and the other 3 follow from the scheduler at
		// 10-tick intervals.
		spawnBlackHuntingBurst(player, BLACK_HUNTING_PROJECTILE_COUNT, BLACK_HUNTING_DELAY_TICKS);
		castContext.setCooldown(BLACK_HUNTING_COOLDOWN_TICKS);
		player.field_70170_p.func_184148_a((PlayerEntity) null, player.func_226277_ct_(), player.func_226280_cw_(), player.func_226281_cx_(), SoundEvents.field_187754_de,
				SoundCategory.PLAYERS, 0.55F, 1.12F);
		return true;
	}

	public static boolean castLaserCircusNpc(LivingEntity caster, LivingEntity target) {
		// NPC casts run only where field_72995_K is false, and return false otherwise so the
		// caller can tell nothing was fired.
		if (caster == null || caster.field_70170_p == null || caster.field_70170_p.field_72995_K) {
			return false;
		}
		// The aim runs from a point at 0.75 of the caster's func_70047_e height to a point at 0.55
		// of the target's, the same vector getTargetDirection builds. Without a target it falls
		// back to the caster's own facing.
		Vector3d direction = target == null
				? caster.func_70040_Z()
				: target.func_213303_ch().func_72441_c(0.0D, target.func_70047_e() * 0.55D, 0.0D)
						.func_178788_d(caster.func_213303_ch().func_72441_c(0.0D, caster.func_70047_e() * 0.75D, 0.0D));
		spawnLaserCircusVolley(caster.field_70170_p, caster, direction,
				Math.max(5, LASER_CIRCUS_PROJECTILE_COUNT - 6), caster.func_70681_au().nextInt());
		return true;
	}

	public static boolean castBlackHuntingNpc(LivingEntity caster, LivingEntity target) {
		if (caster == null || caster.field_70170_p == null || caster.field_70170_p.field_72995_K) {
			return false;
		}
		// Each NPC call fires a single Black Hunting projectile, with no delayed follow-up shots.
		spawnBlackHuntingProjectile(caster.field_70170_p, caster, getTargetDirection(caster, target), caster.func_70681_au().nextInt());
		return true;
	}

	public static void applyLaserEntityImpact(StormJutsuProjectiles.LaserCircusProjectile projectile, Entity target) {
		// Only living targets count; hits on any other entity return here without the projectile
		// being passed to func_70106_y.
		if (projectile == null || projectile.field_70170_p.field_72995_K || !(target instanceof LivingEntity)) {
			return;
		}
		Entity owner = JutsuOwnerLifecycle.getLiveProjectileOwner(projectile);
		if (owner == null) {
			return;
		}
		// If the projectile touches its own owner, nothing happens and the projectile is left in
		// flight.
		if (target == owner) {
			return;
		}
		LivingEntity living = (LivingEntity) target;
		// No damage is applied here. The direct hit gets a 70-tick root-and-silence, then a burst
		// at scale 1.0 is sent and the projectile is passed to func_70106_y.
		CombatControlStatusSystem.rootAndSilence(living, LASER_CIRCUS_CONTROL_TICKS, living.func_213303_ch(),
				STORM_CONTROL_SOURCE);
		spawnLaserImpact(projectile.field_70170_p, projectile.func_226277_ct_(), projectile.func_226278_cu_(), projectile.func_226281_cx_(), 1F);
		projectile.func_70106_y();
	}

	public static void applyLaserBlockImpact(StormJutsuProjectiles.LaserCircusProjectile projectile, double x,
			double y, double z) {
		if (projectile == null || projectile.field_70170_p.field_72995_K) {
			return;
		}
		Entity owner = JutsuOwnerLifecycle.getLiveProjectileOwner(projectile);
		if (owner == null) {
			return;
		}
		// A block hit catches every valid target in an 8-unit cube around the hit point, including
		// ones the laser never touched. These get a 35-tick control, half of the 70 from a direct
		// hit.
		if (projectile.field_70170_p instanceof ServerWorld) {
			List<LivingEntity> entities = projectile.field_70170_p
					.func_175647_a(LivingEntity.class,
							new AxisAlignedBB(x - LASER_CIRCUS_BLOCK_RADIUS, y - LASER_CIRCUS_BLOCK_RADIUS,
							z - LASER_CIRCUS_BLOCK_RADIUS, x + LASER_CIRCUS_BLOCK_RADIUS, y + LASER_CIRCUS_BLOCK_RADIUS,
							z + LASER_CIRCUS_BLOCK_RADIUS),
							entity -> isValidStormTarget(owner, entity));
			for (LivingEntity target : entities) {
				CombatControlStatusSystem.rootAndSilence(target, 35, target.func_213303_ch(), STORM_CONTROL_SOURCE);
			}
		}
		// The block-hit burst uses scale 0.75, smaller than the 1.0 of a direct hit.
		spawnLaserImpact(projectile.field_70170_p, x, y, z, 0.75F);
		projectile.func_70106_y();
	}

	public static void tickLaserProjectile(StormJutsuProjectiles.LaserCircusProjectile projectile) {
		if (projectile == null) {
			return;
		}
		// On the client the body runs whether or not there is an owner. On the server it runs only
		// while the owner is live, so an ownerless server projectile skips the trail and the
		// lifetime check.
		if (projectile.field_70170_p.field_72995_K || JutsuOwnerLifecycle.getLiveProjectileOwner(projectile) != null) {
			projectile.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
			projectile.func_189654_d(true);
			JutsuClientParticleTrail.spawn(projectile, StormParticleParticle.particle, 4, 0.16D, 0.05D);
			// Once the 200-tick cap is passed, the server calls func_70106_y even if nothing was
			// hit.
			if (!projectile.field_70170_p.field_72995_K && projectile.field_70173_aa > PROJECTILE_MAX_LIFE_TICKS) {
				projectile.func_70106_y();
			}
		}
	}

	public static void applyBlackHuntingEntityImpact(StormJutsuProjectiles.BlackHuntingProjectile projectile, Entity directTarget) {
		if (projectile == null || projectile.field_70170_p.field_72995_K) {
			return;
		}
		// The struck entity gets no separate effect. The blast is centred on the projectile's own
		// position with a 2-unit half-width, so the struck entity is affected only if it lies
		// inside that box.
		applyBlackHuntingImpact(projectile, projectile.func_226277_ct_(), projectile.func_226278_cu_(), projectile.func_226281_cx_(),
				BLACK_HUNTING_ENTITY_RADIUS, BLACK_HUNTING_AOE_DAMAGE);
	}

	public static void applyBlackHuntingBlockImpact(StormJutsuProjectiles.BlackHuntingProjectile projectile, double x,
			double y, double z) {
		if (projectile == null || projectile.field_70170_p.field_72995_K) {
			return;
		}
		// Block hits centre on the hit point and use a 4-unit half-width, larger than the 2 used
		// for entity hits.
		applyBlackHuntingImpact(projectile, x, y, z, BLACK_HUNTING_BLOCK_RADIUS, BLACK_HUNTING_AOE_DAMAGE);
	}

	public static void tickBlackHuntingProjectile(StormJutsuProjectiles.BlackHuntingProjectile projectile) {
		if (projectile == null) {
			return;
		}
		if (projectile.field_70170_p.field_72995_K || JutsuOwnerLifecycle.getLiveProjectileOwner(projectile) != null) {
			projectile.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
			projectile.func_189654_d(true);
			JutsuClientParticleTrail.spawn(projectile, BlackStormParticleParticle.particle, 4, 0.30D, 0.08D);
			if (!projectile.field_70170_p.field_72995_K && projectile.field_70173_aa > PROJECTILE_MAX_LIFE_TICKS) {
				projectile.func_70106_y();
			}
		}
	}

	private static void spawnLaserCircusVolley(World world, LivingEntity caster, Vector3d direction, int count, int seed) {
		if (world == null || world.field_72995_K || caster == null) {
			return;
		}
		// safeNormalize falls back to the caster's facing. Every projectile in the volley starts
		// from the same base direction, spawned 0.1 below the caster's func_226280_cw_ height.
		Vector3d safeDirection = LightningBallCastHelper.safeNormalize(direction, caster.func_70040_Z());
		// A count of zero or less spawns nothing.
		for (int i = 0; i < count; i++) {
			StormJutsuProjectiles.LaserCircusProjectile projectile = new StormJutsuProjectiles.LaserCircusProjectile(
					StormJutsuProjectiles.LASER_CIRCUS, caster, world);
			projectile.func_212361_a(caster);
			projectile.func_174810_b(true);
			projectile.func_70243_d(false);
			projectile.func_70239_b(LASER_CIRCUS_DAMAGE);
			projectile.func_70240_a(0);
			projectile.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
			projectile.func_70107_b(caster.func_226277_ct_(), caster.func_226280_cw_() - 0.1, caster.func_226281_cx_());
			projectile.func_70186_c(safeDirection.field_72450_a, safeDirection.field_72448_b, safeDirection.field_72449_c, LASER_CIRCUS_SPEED, LASER_CIRCUS_INACCURACY);
			world.func_217376_c(projectile);
		}
	}

	private static void spawnBlackHuntingBurst(LivingEntity caster, int count, int delayTicks) {
		// A count of zero or less fires nothing and schedules nothing.
		if (caster == null || caster.field_70170_p == null || caster.field_70170_p.field_72995_K || count <= 0) {
			return;
		}
		spawnBlackHuntingProjectile(caster.field_70170_p, caster, caster.func_70040_Z(), caster.func_70681_au().nextInt());
		if (count > 1) {
			// The cast to ServerWorld follows the field_72995_K check above. The task keeps only
			// the caster's UUID, so each later shot aims with the caster's facing at that moment,
			// not at cast time.
			new DelayedBlackHuntingBurst(count - 1, delayTicks).start((ServerWorld) caster.field_70170_p, caster.func_110124_au());
		}
	}

	private static void spawnBlackHuntingProjectile(World world, LivingEntity caster, Vector3d direction, int seed) {
		if (world == null || world.field_72995_K || caster == null) {
			return;
		}
		Vector3d safeDirection = LightningBallCastHelper.safeNormalize(direction, caster.func_70040_Z());
		StormJutsuProjectiles.BlackHuntingProjectile projectile = new StormJutsuProjectiles.BlackHuntingProjectile(
				StormJutsuProjectiles.BLACK_HUNTING, caster, world);
		projectile.func_212361_a(caster);
		projectile.func_174810_b(true);
		projectile.func_70243_d(false);
		projectile.func_70239_b(BLACK_HUNTING_DAMAGE);
		projectile.func_70240_a(1);
		projectile.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
		projectile.func_70107_b(caster.func_226277_ct_(), caster.func_226280_cw_() - 0.1, caster.func_226281_cx_());
		projectile.func_70186_c(safeDirection.field_72450_a, safeDirection.field_72448_b, safeDirection.field_72449_c, BLACK_HUNTING_SPEED, BLACK_HUNTING_INACCURACY);
		world.func_217376_c(projectile);
	}

	private static void applyBlackHuntingImpact(StormJutsuProjectiles.BlackHuntingProjectile projectile, double x,
			double y, double z, double radius, float damage) {
		// With no live owner, the method returns before reaching func_70106_y, so this impact does
		// not end the projectile.
		Entity owner = JutsuOwnerLifecycle.getLiveProjectileOwner(projectile);
		if (owner == null) {
			return;
		}
		if (projectile.field_70170_p instanceof ServerWorld) {
			ServerWorld world = (ServerWorld) projectile.field_70170_p;
			AxisAlignedBB bounds = new AxisAlignedBB(x - radius, y - radius, z - radius, x + radius, y + radius, z + radius);
			// isValidStormTarget excludes the owner, so the caster is never hit by their own blast
			// even when standing inside the box.
			List<LivingEntity> entities = world.func_175647_a(LivingEntity.class, bounds,
					entity -> isValidStormTarget(owner, entity));
			for (LivingEntity target : entities) {
				// Every target in the box takes the full damage (15) whatever its distance from
				// the centre, then gets an 80-tick root-and-silence.
				target.func_70097_a(ElementalJutsuDamage.storm(owner), damage);
				CombatControlStatusSystem.rootAndSilence(target, BLACK_HUNTING_CONTROL_TICKS, target.func_213303_ch(),
						STORM_CONTROL_SOURCE);
			}
			// The burst scale is the radius clamped to 0.05..16, so entity hits send 2 and block
			// hits send 4.
			JutsuVisualBurstNetwork.send(world, 33, new Vector3d(x, y, z),
					new Vector3d(0.0D, 1.0D, 0.0D), (float) Math.max(0.05D, Math.min(16.0D, radius)), 13,
					world.field_73012_v.nextInt(), 96.0D);
		}
		projectile.func_70106_y();
	}

	private static void spawnLaserImpact(World world, double x, double y, double z, float scale) {
		if (world instanceof ServerWorld) {
			ServerWorld serverWorld = (ServerWorld) world;
			// The scale is clamped to 0.05..16 as in the Black Hunting burst; the callers pass 1
			// or 0.75, both already inside that range.
			JutsuVisualBurstNetwork.send(serverWorld, 33, new Vector3d(x, y, z),
					new Vector3d(0.0D, 1.0D, 0.0D), Math.max(0.05F, Math.min(16F, scale)), 14,
					serverWorld.field_73012_v.nextInt(), 96.0D);
		}
	}

	private static Vector3d getTargetDirection(LivingEntity caster, LivingEntity target) {
		return target == null
				? caster.func_70040_Z()
				: target.func_213303_ch().func_72441_c(0.0D, target.func_70047_e() * 0.55D, 0.0D)
						.func_178788_d(caster.func_213303_ch().func_72441_c(0.0D, caster.func_70047_e() * 0.75D, 0.0D));
	}

	private static boolean isValidStormTarget(Entity owner, LivingEntity target) {
		// This rejects the owner and any entity that fails func_70089_S or is flagged by
		// func_175149_v.
		return target != null && target != owner && target.func_70089_S() && !target.func_175149_v();
	}

	/**
	 * This task fires every shot after the first. Each return value from run either ends the task
	 * or sets the delay before the next run.
	 */
	private static final class DelayedBlackHuntingBurst implements JutsuTaskScheduler.Task {
		private final int remainingShots;
		private final int delayTicks;
		private int fired;

		private DelayedBlackHuntingBurst(int remainingShots, int delayTicks) {
			// The clamps keep remainingShots non-negative and the delay at least 1 tick.
			// spawnBlackHuntingBurst only builds this task when count is above 1, so
			// remainingShots is at least 1.
			this.remainingShots = Math.max(0, remainingShots);
			this.delayTicks = Math.max(1, delayTicks);
		}

		private void start(ServerWorld world, UUID casterId) {
			JutsuTaskScheduler.schedule(world, casterId, delayTicks, this);
		}

		@Override
		public int run(ServerWorld world, Entity caster) {
			// If the scheduler passes an entity that is not living, the task ends without firing.
			if (!(caster instanceof LivingEntity)) {
				return -1;
			}
			LivingEntity living = (LivingEntity) caster;
			spawnBlackHuntingProjectile(world, living, living.func_70040_Z(), living.func_70681_au().nextInt());
			// Trace with remainingShots 3 and delay 10: the three runs fire one shot each and
			// return 10, 10 and then -1. With the first run scheduled 10 ticks out, the shots come
			// at 10, 20 and 30 ticks after the cast.
			fired++;
			// -1 ends the task, otherwise the value is the delay until the next shot
			return fired >= remainingShots ? -1 : delayTicks;
		}
	}
}
