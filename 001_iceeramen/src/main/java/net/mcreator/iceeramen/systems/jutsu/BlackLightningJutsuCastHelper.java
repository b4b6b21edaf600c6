/*
 * Casts the two Black Lightning jutsu on the server and drives their projectiles afterwards. A
 * cast first passes JutsuCastContext.require, then spends chakra, spawns one primary projectile at
 * the shooter's position, sets the cooldown and plays a sound. Lightning Bolt also schedules a
 * delayed volley of further bolts through JutsuTaskScheduler. The projectile classes call back
 * into the impact and tick methods. A bolt hitting a living target spawns a burst of hit
 * projectiles, while a thunder cloud impact roots its target and schedules eight area pulses at
 * the impact point. Impacts and server-side ticks stop early when JutsuOwnerLifecycle reports no
 * live owner.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.UUID;

import net.mcreator.iceeramen.particle.BlackStormParticleParticle;
import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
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

public final class BlackLightningJutsuCastHelper {
	public static final String THUNDER_CLOUD_REQUIREMENT_ID = "black_lightning_thunder_cloud_inner_wave";
	public static final String LIGHTNING_BOLT_REQUIREMENT_ID = "black_lightning_lightning_bolt";
	/**
	 * Chakra is spent before anything spawns, and cooldowns are in ticks.
	 */
	public static final double THUNDER_CLOUD_CHAKRA_COST = 250.0D;
	public static final double LIGHTNING_BOLT_CHAKRA_COST = 200.0D;
	public static final int THUNDER_CLOUD_COOLDOWN_TICKS = 75;
	public static final int LIGHTNING_BOLT_COOLDOWN_TICKS = 400;
	/**
	 * The tick methods compare these lifetimes against field_70173_aa and remove the projectile
	 * once it is reached.
	 */
	public static final int PRIMARY_PROJECTILE_MAX_LIFE_TICKS = 100;
	public static final int HIT_PROJECTILE_MAX_LIFE_TICKS = 60;
	public static final float PRIMARY_PROJECTILE_SPEED = 2.0F;
	public static final float LIGHTNING_BOLT_VOLLEY_SPEED = 1.0F;
	public static final float LIGHTNING_BOLT_DAMAGE = 5.0F;
	public static final int LIGHTNING_BOLT_VOLLEY_COUNT = 10;
	public static final int LIGHTNING_BOLT_VOLLEY_INTERVAL_TICKS = 10;
	public static final int LIGHTNING_BOLT_HIT_BURST_COUNT = 15;
	public static final float LIGHTNING_BOLT_HIT_SPEED = 0.05F;
	public static final float LIGHTNING_BOLT_HIT_INACCURACY = 500.0F;
	public static final float THUNDER_CLOUD_DAMAGE = 5.0F;
	public static final int THUNDER_CLOUD_KNOCKBACK = 5;
	public static final int THUNDER_CLOUD_CONTROL_TICKS = 100;
	/**
	 * With a 5-tick interval and eight table entries, the pulses land at 5, 10, … 40 ticks after
	 * impact.
	 */
	public static final int THUNDER_CLOUD_PULSE_INTERVAL_TICKS = 5;
	/**
	 * A half-width: each pulse searches a cube 10 blocks across, centred on the impact point.
	 */
	public static final double THUNDER_CLOUD_RADIUS = 5.0D;

	/**
	 * Tag passed to every rootAndSilence call made here.
	 */
	private static final String BLACK_LIGHTNING_CONTROL_SOURCE = "black_lightning";
	// Damage per pulse; zero-damage pulses still root targets and show the normal cloud effect.
	private static final float[] THUNDER_CLOUD_PULSE_DAMAGE = { 0.0F, 25.0F, 0.0F, 0.0F, 10.0F, 0.0F, 0.0F, 5.0F };

	private BlackLightningJutsuCastHelper() {
	}

	/**
	 * Returns false only when the chakra spend fails, and then nothing spawns and no cooldown is
	 * set. On success it fires one bolt at speed 2 now and schedules 10 more at speed 1, one every
	 * 10 ticks, so 11 bolts land over 100 ticks.
	 */
	public static boolean castLightningBolt(JutsuCastContext context) {
		JutsuCastContext castContext = JutsuCastContext.require(context, "Lightning Bolt cast", LIGHTNING_BOLT_REQUIREMENT_ID);
		ServerPlayerEntity player = castContext.getPlayer();

		if (!castContext.spendChakra(LIGHTNING_BOLT_CHAKRA_COST))
			return false;

		spawnLightningBoltProjectile(player.field_70170_p, player, player.func_70040_Z(), PRIMARY_PROJECTILE_SPEED,
				LIGHTNING_BOLT_DAMAGE, 0, 0.0F);
		// The volley is scheduled by caster UUID, so each later bolt fires from the caster's
		// position and look vector at that run, not at cast time.
		new DelayedLightningBoltVolley(LIGHTNING_BOLT_VOLLEY_COUNT).start((ServerWorld) player.field_70170_p, player.func_110124_au());
		castContext.setCooldown(LIGHTNING_BOLT_COOLDOWN_TICKS);
		playCastSound(player.field_70170_p, player.func_226277_ct_(), player.func_226280_cw_(), player.func_226281_cx_(), 0.75F, 0.82F);
		return true;
	}

	/**
	 * Fires a single projectile carrying knockback 5. All later area effects come from
	 * applyThunderCloudEntityImpact.
	 */
	public static boolean castThunderCloudInnerWave(JutsuCastContext context) {
		JutsuCastContext castContext = JutsuCastContext.require(context, "Thunder Cloud Inner Wave cast", THUNDER_CLOUD_REQUIREMENT_ID);
		ServerPlayerEntity player = castContext.getPlayer();

		if (!castContext.spendChakra(THUNDER_CLOUD_CHAKRA_COST))
			return false;

		spawnThunderCloudProjectile(player.field_70170_p, player, player.func_70040_Z(), PRIMARY_PROJECTILE_SPEED,
				THUNDER_CLOUD_DAMAGE, THUNDER_CLOUD_KNOCKBACK, 0.0F);
		castContext.setCooldown(THUNDER_CLOUD_COOLDOWN_TICKS);
		playCastSound(player.field_70170_p, player.func_226277_ct_(), player.func_226280_cw_(), player.func_226281_cx_(), 0.92F, 0.55F);
		return true;
	}

	/**
	 * Throws IllegalStateException if the entity type is unregistered, and
	 * IllegalArgumentException for a null world or caster or when field_72995_K is set. The
	 * shooter's own look vector is the fallback given to safeNormalize.
	 */
	public static BlackLightningProjectiles.LightningBoltProjectile spawnLightningBoltProjectile(World world, LivingEntity shooter,
			Vector3d direction, float speed, float damage, int knockback, float inaccuracy) {
		validateLightningBoltCast(world, shooter);
		Vector3d safeDirection = LightningBallCastHelper.safeNormalize(direction, shooter.func_70040_Z());

		BlackLightningProjectiles.LightningBoltProjectile projectile = new BlackLightningProjectiles.LightningBoltProjectile(
				BlackLightningProjectiles.LIGHTNING_BOLT, shooter, world);
		configurePrimaryProjectile(projectile, shooter, damage, knockback);
		// The spawn height is 0.1 below the shooter's func_226280_cw_ coordinate.
		projectile.func_70107_b(shooter.func_226277_ct_(), shooter.func_226280_cw_() - 0.1D, shooter.func_226281_cx_());
		projectile.func_70186_c(safeDirection.field_72450_a, safeDirection.field_72448_b, safeDirection.field_72449_c, speed, inaccuracy);
		world.func_217376_c(projectile);
		return projectile;
	}

	/**
	 * Mirrors spawnLightningBoltProjectile, differing only in entity type and validation.
	 */
	public static BlackLightningProjectiles.ThunderCloudInnerWaveProjectile spawnThunderCloudProjectile(World world,
			LivingEntity shooter, Vector3d direction, float speed, float damage, int knockback, float inaccuracy) {
		validateThunderCloudCast(world, shooter);
		Vector3d safeDirection = LightningBallCastHelper.safeNormalize(direction, shooter.func_70040_Z());

		BlackLightningProjectiles.ThunderCloudInnerWaveProjectile projectile = new BlackLightningProjectiles.ThunderCloudInnerWaveProjectile(
				BlackLightningProjectiles.THUNDER_CLOUD_INNER_WAVE, shooter, world);
		configurePrimaryProjectile(projectile, shooter, damage, knockback);
		projectile.func_70107_b(shooter.func_226277_ct_(), shooter.func_226280_cw_() - 0.1D, shooter.func_226281_cx_());
		projectile.func_70186_c(safeDirection.field_72450_a, safeDirection.field_72448_b, safeDirection.field_72449_c, speed, inaccuracy);
		world.func_217376_c(projectile);
		return projectile;
	}

	/**
	 * Applies no damage itself; the projectile's own damage comes from configurePrimaryProjectile.
	 * A non-living target only removes the projectile without a burst.
	 */
	public static void applyLightningBoltEntityImpact(BlackLightningProjectiles.LightningBoltProjectile projectile, Entity directTarget) {
		if (projectile == null || projectile.field_70170_p == null || projectile.field_70170_p.field_72995_K)
			return;

		Entity owner = JutsuOwnerLifecycle.getLiveProjectileOwner(projectile);
		if (owner == null)
			return;

		if (directTarget instanceof LivingEntity) {
			spawnLightningBoltHitBurst(projectile.field_70170_p, owner, (LivingEntity) directTarget);
		}

		projectile.func_70106_y();
	}

	public static void applyThunderCloudEntityImpact(BlackLightningProjectiles.ThunderCloudInnerWaveProjectile projectile,
			Entity directTarget) {
		if (projectile == null || projectile.field_70170_p == null || projectile.field_70170_p.field_72995_K)
			return;

		Entity owner = JutsuOwnerLifecycle.getLiveProjectileOwner(projectile);
		if (owner == null)
			return;

		// The position is captured before the projectile is removed, because the pulse sequence
		// keeps using it afterwards.
		double x = projectile.func_226277_ct_();
		double y = projectile.func_226278_cu_();
		double z = projectile.func_226281_cx_();

		// The direct hit roots for 100 ticks, while each later pulse re-roots for only 25.
		if (directTarget instanceof LivingEntity && isValidTarget(owner, (LivingEntity) directTarget)) {
			CombatControlStatusSystem.rootAndSilence(directTarget, THUNDER_CLOUD_CONTROL_TICKS, directTarget.func_213303_ch(), BLACK_LIGHTNING_CONTROL_SOURCE);
		}

		// A count of 100 gives a visual scale of 100 / 40 = 2.5.
		spawnThunderCloudParticles(projectile.field_70170_p, x, y, z, false, 100);
		// This cast is reached only after the field_72995_K early return above.
		new ThunderCloudPulseSequence(x, y, z).start((ServerWorld) projectile.field_70170_p, owner.func_110124_au());
		projectile.func_70106_y();
	}

	/**
	 * Reapplies the flags from configurePrimaryProjectile on every tick. On the server, an
	 * ownerless bolt returns before the trail and the expiry check. Otherwise it spawns 5 trail
	 * particles per tick and is removed at 100 ticks.
	 */
	public static void tickLightningBoltProjectile(BlackLightningProjectiles.LightningBoltProjectile projectile) {
		if (projectile == null || projectile.field_70170_p == null)
			return;

		projectile.func_189654_d(true);
		projectile.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;

		if (!projectile.field_70170_p.field_72995_K && JutsuOwnerLifecycle.getLiveProjectileOwner(projectile) == null)
			return;

		JutsuClientParticleTrail.spawn(projectile, BlackStormParticleParticle.particle, 5, 0.10D, 0.04D);

		if (!projectile.field_70170_p.field_72995_K && projectile.field_70173_aa >= PRIMARY_PROJECTILE_MAX_LIFE_TICKS) {
			projectile.func_70106_y();
		}
	}

	/**
	 * Same flow as the primary bolt, but with 1 trail particle and a 60-tick lifetime.
	 */
	public static void tickLightningBoltHitProjectile(BlackLightningProjectiles.LightningBoltHitProjectile projectile) {
		if (projectile == null || projectile.field_70170_p == null)
			return;

		projectile.func_189654_d(true);
		projectile.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;

		if (!projectile.field_70170_p.field_72995_K && JutsuOwnerLifecycle.getLiveProjectileOwner(projectile) == null)
			return;

		JutsuClientParticleTrail.spawn(projectile, BlackStormParticleParticle.particle, 1, 0.08D, 0.03D);

		if (!projectile.field_70170_p.field_72995_K && projectile.field_70173_aa >= HIT_PROJECTILE_MAX_LIFE_TICKS) {
			projectile.func_70106_y();
		}
	}

	/**
	 * Same owner gate and 100-tick expiry as the bolt, but with no particle trail.
	 */
	public static void tickThunderCloudProjectile(
			BlackLightningProjectiles.ThunderCloudInnerWaveProjectile projectile) {
		if (projectile == null || projectile.field_70170_p == null)
			return;

		projectile.func_189654_d(true);
		projectile.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;

		if (!projectile.field_70170_p.field_72995_K && JutsuOwnerLifecycle.getLiveProjectileOwner(projectile) == null)
			return;

		if (!projectile.field_70170_p.field_72995_K && projectile.field_70173_aa >= PRIMARY_PROJECTILE_MAX_LIFE_TICKS) {
			projectile.func_70106_y();
		}
	}

	/**
	 * Stores the shooter, damage and knockback on the projectile and disallows pickup. It throws
	 * on a null projectile rather than returning.
	 */
	private static void configurePrimaryProjectile(AbstractArrowEntity projectile, Entity shooter, float damage, int knockback) {
		if (projectile == null)
			throw new IllegalArgumentException("Black Lightning projectile cannot be null.");

		projectile.func_212361_a(shooter);
		projectile.func_174810_b(true);
		projectile.func_70243_d(false);
		projectile.func_189654_d(true);
		projectile.func_70239_b(damage);
		projectile.func_70240_a(knockback);
		projectile.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
	}

	/**
	 * The registration check runs before the world check, so an unregistered type throws even when
	 * field_72995_K is set. All 15 projectiles start at the target, aim along the target's look
	 * vector at speed 0.05 with inaccuracy 500, and are attributed to the caster with knockback 1.
	 */
	private static void spawnLightningBoltHitBurst(World world, Entity owner, LivingEntity target) {
		if (BlackLightningProjectiles.LIGHTNING_BOLT_HIT == null)
			throw new IllegalStateException("Lightning Bolt hit projectile entity type is not registered.");

		if (world == null || world.field_72995_K || target == null)
			return;

		Vector3d look = target.func_70040_Z();
		for (int i = 0; i < LIGHTNING_BOLT_HIT_BURST_COUNT; i++) {
			BlackLightningProjectiles.LightningBoltHitProjectile projectile = new BlackLightningProjectiles.LightningBoltHitProjectile(
					BlackLightningProjectiles.LIGHTNING_BOLT_HIT, world);
			configurePrimaryProjectile(projectile, owner, LIGHTNING_BOLT_DAMAGE, 1);
			projectile.func_70107_b(target.func_226277_ct_(), target.func_226280_cw_() - 0.1D, target.func_226281_cx_());
			projectile.func_70186_c(look.field_72450_a, look.field_72448_b, look.field_72449_c, LIGHTNING_BOLT_HIT_SPEED, LIGHTNING_BOLT_HIT_INACCURACY);
			world.func_217376_c(projectile);
		}
	}

	/**
	 * Each damaging pulse uses the blackStorm variant with count 140, giving scale 3.5. A zero
	 * pulse uses 90, giving scale 2.25.
	 */
	private static void applyThunderCloudPulse(ServerWorld world, Entity owner, double x, double y, double z, float damage,
			boolean blackStorm) {
		spawnThunderCloudParticles(world, x, y, z, blackStorm, blackStorm ? 140 : 90);
		AxisAlignedBB bounds = new AxisAlignedBB(x - THUNDER_CLOUD_RADIUS, y - THUNDER_CLOUD_RADIUS, z - THUNDER_CLOUD_RADIUS,
				x + THUNDER_CLOUD_RADIUS, y + THUNDER_CLOUD_RADIUS, z + THUNDER_CLOUD_RADIUS);

		for (LivingEntity target : world.func_175647_a(LivingEntity.class, bounds,
				candidate -> isValidTarget(owner, candidate))) {
			// Math.max(10, 25) is 25, so every pulse roots each valid target for 25 ticks at its
			// current position.
			CombatControlStatusSystem.rootAndSilence(target, Math.max(10, 25), target.func_213303_ch(), BLACK_LIGHTNING_CONTROL_SOURCE);
			// Zero-damage pulses skip the attack entirely, so only table entries above zero reach
			// ShinobiDamageFeedbackAttribution.
			if (damage > 0.0F) {
				ShinobiDamageFeedbackAttribution.attack(owner, target, ElementalJutsuDamage.storm(owner), damage);
			}
		}
	}

	/**
	 * Scale is count / 40, clamped to the range 0.5 to 4.0. For example, 20 gives 0.5, 140 gives
	 * 3.5 and 200 gives 4.0. Worlds that are not a ServerWorld send nothing.
	 */
	private static void spawnThunderCloudParticles(World world, double x, double y, double z, boolean blackStorm, int count) {
		if (world instanceof ServerWorld) {
			ServerWorld serverWorld = (ServerWorld) world;
			int variant = blackStorm ? 7 : 6;
			float scale = Math.max(0.5F, Math.min(4.0F, count / 40.0F));
			JutsuVisualBurstNetwork.send(serverWorld, 33, new Vector3d(x, y, z),
					new Vector3d(0.0D, 1.0D, 0.0D), scale, variant, serverWorld.field_73012_v.nextInt(), 96.0D);
		}
	}

	/**
	 * Does nothing when the world is null.
	 */
	private static void playCastSound(World world, double x, double y, double z, float volume, float pitch) {
		if (world == null)
			return;

		world.func_184148_a((PlayerEntity) null, x, y, z, SoundEvents.field_187754_de,
				SoundCategory.PLAYERS, volume, pitch);
	}

	/**
	 * Rejects null, the owner itself, and any entity failing func_70089_S or passing
	 * func_175149_v.
	 */
	private static boolean isValidTarget(Entity owner, LivingEntity target) {
		return target != null && target != owner && target.func_70089_S() && !target.func_175149_v();
	}

	private static void validateLightningBoltCast(World world, LivingEntity caster) {
		if (BlackLightningProjectiles.LIGHTNING_BOLT == null)
			throw new IllegalStateException("Lightning Bolt projectile entity type is not registered.");
		if (world == null || caster == null || world.field_72995_K)
			throw new IllegalArgumentException("Lightning Bolt casts require a server world and caster.");
	}

	private static void validateThunderCloudCast(World world, LivingEntity caster) {
		if (BlackLightningProjectiles.THUNDER_CLOUD_INNER_WAVE == null)
			throw new IllegalStateException("Thunder Cloud Inner Wave projectile entity type is not registered.");
		if (world == null || caster == null || world.field_72995_K)
			throw new IllegalArgumentException("Thunder Cloud Inner Wave casts require a server world and caster.");
	}

	/**
	 * The remaining count starts at LIGHTNING_BOLT_VOLLEY_COUNT. With 10, the runs occur at ticks
	 * 10, 20, … 100 after start, and the tenth run returns -1.
	 */
	private static final class DelayedLightningBoltVolley implements JutsuTaskScheduler.Task {
		private int remaining;

		private DelayedLightningBoltVolley(int count) {
			this.remaining = count;
		}

		private void start(ServerWorld world, UUID casterId) {
			JutsuTaskScheduler.schedule(world, casterId, LIGHTNING_BOLT_VOLLEY_INTERVAL_TICKS, this);
		}

		@Override
		public int run(ServerWorld world, Entity caster) {
			// A caster that is not a LivingEntity ends the volley at once.
			if (!(caster instanceof LivingEntity))
				return -1;

			LivingEntity livingCaster = (LivingEntity) caster;
			spawnLightningBoltProjectile(world, livingCaster, livingCaster.func_70040_Z(),
					LIGHTNING_BOLT_VOLLEY_SPEED, LIGHTNING_BOLT_DAMAGE, 1, 0.0F);
			remaining--;
			return remaining <= 0 ? -1 : LIGHTNING_BOLT_VOLLEY_INTERVAL_TICKS;
		}
	}

	/**
	 * The stage indexes THUNDER_CLOUD_PULSE_DAMAGE, so the sequence lasts exactly as many runs as
	 * the table has entries. Here that is eight, with damage 25, 10 and 5 at stages 1, 4 and 7,
	 * for a total of 40.
	 */
	private static final class ThunderCloudPulseSequence implements JutsuTaskScheduler.Task {
		private final double x;
		private final double y;
		private final double z;
		private int stage;

		private ThunderCloudPulseSequence(double x, double y, double z) {
			this.x = x;
			this.y = y;
			this.z = z;
		}

		private void start(ServerWorld world, UUID ownerId) {
			JutsuTaskScheduler.schedule(world, ownerId, THUNDER_CLOUD_PULSE_INTERVAL_TICKS, this);
		}

		@Override
		public int run(ServerWorld world, Entity owner) {
			float damage = THUNDER_CLOUD_PULSE_DAMAGE[stage];
			// A pulse counts as blackStorm exactly when its damage is above zero.
			applyThunderCloudPulse(world, owner, x, y, z, damage, damage > 0.0F);
			stage++;
			return stage >= THUNDER_CLOUD_PULSE_DAMAGE.length ? -1 : THUNDER_CLOUD_PULSE_INTERVAL_TICKS;
		}
	}
}
