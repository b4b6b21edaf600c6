/*
 * Runs the server-side lifecycle of Rasenshuriken projectiles: expiry on tick, pulsed area damage
 * on impact, and a delayed volley after the super cast. Each public impact entry point passes a
 * particle array and a damage-pulse array to impact. impact applies the first pulse at once and
 * hands the rest to an ImpactPulse task in JutsuTaskScheduler, keyed by the live owner's id.
 * castSuperTailedBeastRasenshuriken spawns one projectile, then schedules a
 * DelayedProjectileVolley that fires the eight multi variants one at a time. The factory and
 * source-id tables are read at the same index, so their lengths and order must match.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.UUID;

import net.mcreator.iceeramen.particle.LavarepalceparticleParticle;
import net.mcreator.iceeramen.particle.RasenganparticleParticle;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.entity.projectile.AbstractArrowEntity;
import net.minecraft.entity.projectile.ProjectileEntity;
import net.minecraft.particles.IParticleData;
import net.minecraft.particles.ParticleTypes;
import net.minecraft.util.DamageSource;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

public final class RasenshurikenProjectileService {
	/**
	 * Compared against each projectile's field_70173_aa counter in expireAfterLifetime; at 200 or
	 * more the projectile is removed.
	 */
	private static final int PROJECTILE_LIFETIME_TICKS = 200;
	/**
	 * Ticks between impact pulses. With nine pulses, pulse 1 runs 5 ticks after impact and pulse 8
	 * runs 40 ticks after impact.
	 */
	private static final int IMPACT_INTERVAL_TICKS = 5;
	/**
	 * Used both as the delay before the first volley shot and as the gap between shots. With eight
	 * factories, the last shot comes 8 × 22 = 176 ticks after the cast.
	 */
	private static final int SUPER_VOLLEY_INTERVAL_TICKS = 22;
	private static final double IMPACT_RADIUS = 3.0D;

	/**
	 * Every damage array here has nine entries to match the nine-entry particle arrays. impact
	 * rejects any pair whose lengths differ.
	 */
	private static final float[] BASE_BLOCK_DAMAGE = repeated(2.0F, 9);
	private static final float[] BASE_ENTITY_DAMAGE = repeated(1.0F, 9);
	private static final float[] MULTI_DAMAGE = repeated(4.0F, 9);
	/**
	 * Eight pulses of 4 then a final 1, so a target in range for the whole 40 ticks takes 33
	 * damage in total.
	 */
	private static final float[] BOIL_DAMAGE = new float[] {4.0F, 4.0F, 4.0F, 4.0F, 4.0F, 4.0F, 4.0F, 4.0F, 1.0F};
	/**
	 * Three pulses of 10 then six of 5, for a total of 60 damage over the 40-tick span.
	 */
	private static final float[] SUPER_DAMAGE = new float[] {10.0F, 10.0F, 10.0F, 5.0F, 5.0F, 5.0F, 5.0F, 5.0F, 5.0F};

	/**
	 * Beyond their length, particle arrays are only read through their identity in
	 * visualVariantForParticles. Their contents are not read elsewhere in this class.
	 */
	private static final IParticleData[] RASENGAN_PARTICLES = repeated(RasenganparticleParticle.particle, 9);
	private static final IParticleData[] SLIME_PARTICLES = repeated(ParticleTypes.field_197592_C, 9);
	private static final IParticleData[] SMOKE_PARTICLES = repeated(ParticleTypes.field_197594_E, 9);
	private static final IParticleData[] PORTAL_PARTICLES = repeated(ParticleTypes.field_197599_J, 9);
	/**
	 * Shared by the boil, magnet and super impacts, which therefore all fall through to the
	 * default visual variant 33.
	 */
	private static final IParticleData[] CLOUD_PARTICLES = repeated(ParticleTypes.field_197613_f, 9);
	private static final IParticleData[] LAVA_PARTICLES = repeated(LavarepalceparticleParticle.particle, 9);
	/**
	 * Each factory builds a multi variant with 12 damage and knockback 1. DelayedProjectileVolley
	 * walks them in this order.
	 */
	private static final ProjectileFactory[] SUPER_VOLLEY_FACTORIES = new ProjectileFactory[] {
			world -> createGreenMulti(world, 12.0F, 1),
			world -> createInkMulti(world, 12.0F, 1),
			world -> createPinkMulti(world, 12.0F, 1),
			world -> createWaterMulti(world, 12.0F, 1),
			world -> createBoilMulti(world, 12.0F, 1),
			world -> createMatatabiMulti(world, 12.0F, 1),
			world -> createMagnetMulti(world, 12.0F, 1),
			world -> createLavaMulti(world, 12.0F, 1)
	};
	/**
	 * Parallel to SUPER_VOLLEY_FACTORIES. Entry i names the error source for factory i, so adding
	 * a factory needs an id at the same position.
	 */
	private static final String[] SUPER_VOLLEY_SOURCE_IDS = new String[] {
			"Super Tailed Beast Rasenshuriken green volley",
			"Super Tailed Beast Rasenshuriken ink volley",
			"Super Tailed Beast Rasenshuriken pink volley",
			"Super Tailed Beast Rasenshuriken water volley",
			"Super Tailed Beast Rasenshuriken boil volley",
			"Super Tailed Beast Rasenshuriken Matatabi volley",
			"Super Tailed Beast Rasenshuriken magnet volley",
			"Super Tailed Beast Rasenshuriken lava volley"
	};
	private static final IParticleData[] MATATABI_PARTICLES = new IParticleData[] {
			ParticleTypes.field_239811_B_,
			ParticleTypes.field_239811_B_,
			ParticleTypes.field_239811_B_,
			ParticleTypes.field_239811_B_,
			ParticleTypes.field_239811_B_,
			ParticleTypes.field_239811_B_,
			ParticleTypes.field_197613_f,
			ParticleTypes.field_197613_f,
			ParticleTypes.field_197613_f
	};
	private static final IParticleData[] WATER_PARTICLES = new IParticleData[] {
			ParticleTypes.field_218422_X,
			ParticleTypes.field_218422_X,
			ParticleTypes.field_218422_X,
			ParticleTypes.field_218422_X,
			ParticleTypes.field_197613_f,
			ParticleTypes.field_197613_f,
			ParticleTypes.field_197613_f,
			ParticleTypes.field_197613_f,
			ParticleTypes.field_197613_f
	};

	/**
	 * Lets the volley table hold deferred constructors, so each projectile is only built when its
	 * shot runs.
	 */
	private interface ProjectileFactory {
		ProjectileEntity create(World world);
	}

	private RasenshurikenProjectileService() {
	}

	/**
	 * validateProjectile also runs again inside expireAfterLifetime. func_189654_d(true) is
	 * applied on every tick, before the expiry check.
	 */
	public static void tickBaseProjectile(Entity projectile) {
		validateProjectile(projectile, "Rasenshuriken");
		projectile.func_189654_d(true);
		expireAfterLifetime(projectile, "Rasenshuriken");
	}

	/**
	 * Same expiry as the base projectile, but without the func_189654_d call. sourceId only labels
	 * the exception text.
	 */
	public static void tickTimedProjectile(Entity projectile, String sourceId) {
		validateProjectile(projectile, sourceId);
		expireAfterLifetime(projectile, sourceId);
	}

	public static void impactBaseBlock(World world, Entity owner, double x, double y, double z) {
		impact(world, owner, x, y, z, RASENGAN_PARTICLES, BASE_BLOCK_DAMAGE, "Rasenshuriken block impact");
	}

	public static void impactBaseEntity(World world, Entity owner, double x, double y, double z) {
		impact(world, owner, x, y, z, RASENGAN_PARTICLES, BASE_ENTITY_DAMAGE, "Rasenshuriken entity impact");
	}

	public static void impactGreenMulti(World world, Entity owner, double x, double y, double z) {
		impact(world, owner, x, y, z, SLIME_PARTICLES, MULTI_DAMAGE, "Green Rasenshuriken impact");
	}

	public static void impactInkMulti(World world, Entity owner, double x, double y, double z) {
		impact(world, owner, x, y, z, SMOKE_PARTICLES, MULTI_DAMAGE, "Ink Rasenshuriken impact");
	}

	public static void impactPinkMulti(World world, Entity owner, double x, double y, double z) {
		impact(world, owner, x, y, z, PORTAL_PARTICLES, MULTI_DAMAGE, "Pink Rasenshuriken impact");
	}

	public static void impactWaterMulti(World world, Entity owner, double x, double y, double z) {
		impact(world, owner, x, y, z, WATER_PARTICLES, MULTI_DAMAGE, "Water Rasenshuriken impact");
	}

	public static void impactBoilMulti(World world, Entity owner, double x, double y, double z) {
		impact(world, owner, x, y, z, CLOUD_PARTICLES, BOIL_DAMAGE, "Boil Rasenshuriken impact");
	}

	public static void impactMatatabiMulti(World world, Entity owner, double x, double y, double z) {
		impact(world, owner, x, y, z, MATATABI_PARTICLES, MULTI_DAMAGE, "Matatabi Rasenshuriken impact");
	}

	public static void impactMagnetMulti(World world, Entity owner, double x, double y, double z) {
		impact(world, owner, x, y, z, CLOUD_PARTICLES, MULTI_DAMAGE, "Magnet Rasenshuriken impact");
	}

	public static void impactLavaMulti(World world, Entity owner, double x, double y, double z) {
		impact(world, owner, x, y, z, LAVA_PARTICLES, MULTI_DAMAGE, "Lava Rasenshuriken impact");
	}

	public static void impactSuper(World world, Entity owner, double x, double y, double z) {
		impact(world, owner, x, y, z, CLOUD_PARTICLES, SUPER_DAMAGE, "Super Tailed Beast Rasenshuriken impact");
	}

	/**
	 * A null shooter or world throws. When the world's field_72995_K flag is set it returns before
	 * anything is created, so no projectile is spawned and no volley is scheduled.
	 */
	public static void castSuperTailedBeastRasenshuriken(ServerPlayerEntity shooter) {
		if (shooter == null || shooter.field_70170_p == null) {
			throw new IllegalArgumentException("Super Tailed Beast Rasenshuriken requires a server player.");
		}
		if (shooter.field_70170_p.field_72995_K) {
			return;
		}

		// The main shot gets 12 damage with knockback 0. func_70186_c receives 4.0 and 0.0, where
		// volley shots receive 2.35 and 5.0.
		AbstractArrowEntity projectile = createSuper(shooter.field_70170_p, 12.0F, 0);
		projectile.func_212361_a(shooter);
		projectile.func_70107_b(shooter.func_226277_ct_(), shooter.func_226280_cw_() - 0.1D, shooter.func_226281_cx_());
		projectile.func_70186_c(shooter.func_70040_Z().field_72450_a, shooter.func_70040_Z().field_72448_b, shooter.func_70040_Z().field_72449_c, 4.0F, 0.0F);
		// The projectile is added to the world before the volley is scheduled. The volley itself
		// only starts SUPER_VOLLEY_INTERVAL_TICKS later.
		projectile.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
		shooter.field_70170_p.func_217376_c(projectile);
		scheduleSuperTailedBeastVolley(shooter);
	}

	/**
	 * Schedules the volley under the shooter's id. Outside a ServerWorld no volley is scheduled.
	 */
	private static void scheduleSuperTailedBeastVolley(LivingEntity shooter) {
		if (!(shooter.field_70170_p instanceof ServerWorld)) {
			return;
		}
		JutsuTaskScheduler.schedule((ServerWorld)shooter.field_70170_p, shooter.func_110124_au(), SUPER_VOLLEY_INTERVAL_TICKS, new DelayedProjectileVolley());
	}

	/**
	 * Argument checks run before the field_72995_K early return, so bad arrays throw on either
	 * side. A non-ServerWorld with the flag unset throws IllegalStateException.
	 */
	private static void impact(World world, Entity owner, double x, double y, double z, IParticleData[] particles, float[] damagePulses, String sourceId) {
		if (world == null) {
			throw new IllegalArgumentException(sourceId + " requires a world.");
		}
		if (particles == null || damagePulses == null || particles.length != damagePulses.length || damagePulses.length == 0) {
			throw new IllegalArgumentException(sourceId + " requires matching non-empty particle and damage pulses.");
		}
		if (world.field_72995_K) {
			return;
		}
		if (!(world instanceof ServerWorld)) {
			throw new IllegalStateException(sourceId + " requires a ServerWorld.");
		}

		ServerWorld serverWorld = (ServerWorld) world;
		// If getLiveOwner yields null, nothing is sent, damaged or scheduled, including the later
		// pulses.
		Entity liveOwner = JutsuOwnerLifecycle.getLiveOwner(world, owner);
		if (liveOwner == null) {
			return;
		}
		Vector3d damageCenter = new Vector3d(x, y, z);
		// The explosion centre truncates each coordinate toward zero while damage uses the exact
		// point. For example, x = -2.7 becomes -2 here but stays -2.7 in damageCenter.
		Vector3d explosionCenter = new Vector3d((int)x, (int)y, (int)z);
		int visualVariant = visualVariantForParticles(particles);

		// The first pulse hits immediately; the remaining pulses are scheduled.
		JutsuVisualBurstNetwork.send(serverWorld, 33, damageCenter, new Vector3d(0.0D, 1.0D, 0.0D), 1.0F, visualVariant, serverWorld.field_73012_v.nextInt(), 96.0D);
		// Only this first pulse goes through applyComposed with the truncated centre and 5.0F.
		// Later pulses use applyFixedDamage at the exact point.
		JutsuRadialCombat.applyComposed(serverWorld, liveOwner, explosionCenter, 5.0F, liveOwner, damageCenter, IMPACT_RADIUS, DamageSource.field_76377_j, damagePulses[0], false, null);
		// A single-entry damage array ends here with no task. Otherwise the task starts at index 1
		// because index 0 was just applied.
		if (damagePulses.length > 1) {
			new ImpactPulse(x, y, z, visualVariant, damagePulses, 1).start(serverWorld, liveOwner.func_110124_au());
		}
	}

	/**
	 * Receives the owner that the scheduler passes to the task, not the one captured at impact.
	 * Each call sends one visual burst and one fixed-damage hit within IMPACT_RADIUS.
	 */
	private static void runImpactPulse(ServerWorld world, Entity owner, double x, double y, double z, int visualVariant, float damage) {
		Vector3d center = new Vector3d(x, y, z);
		JutsuVisualBurstNetwork.send(world, 33, center, new Vector3d(0.0D, 1.0D, 0.0D), 1.0F, visualVariant, world.field_73012_v.nextInt(), 96.0D);
		JutsuRadialCombat.applyFixedDamage(world, owner, center, IMPACT_RADIUS, DamageSource.field_76377_j, damage, false, null);
	}

	// Maps each particle set to its client visual variant; unknown sets use the default.
	private static int visualVariantForParticles(IParticleData[] particles) {
		// Matching uses reference equality, so an array with identical contents that is not one of
		// these constants gets 33.
		if (particles == RASENGAN_PARTICLES) return 28;
		if (particles == SLIME_PARTICLES) return 29;
		if (particles == SMOKE_PARTICLES) return 30;
		if (particles == PORTAL_PARTICLES) return 31;
		if (particles == WATER_PARTICLES) return 32;
		if (particles == MATATABI_PARTICLES) return 34;
		if (particles == LAVA_PARTICLES) return 35;
		return 33;
	}

	/**
	 * A null shooter throws before the factory runs. A factory returning null throws
	 * IllegalStateException.
	 */
	private static void spawnDelayedProjectile(ServerWorld world, LivingEntity shooter, ProjectileFactory factory, String sourceId) {
		if (shooter == null) {
			throw new IllegalArgumentException(sourceId + " requires a shooter in a world.");
		}

		ProjectileEntity projectile = factory.create(world);
		if (projectile == null) {
			throw new IllegalStateException(sourceId + " projectile factory returned null.");
		}
		projectile.func_212361_a(shooter);
		projectile.func_70107_b(shooter.func_226277_ct_(), shooter.func_226280_cw_() - 0.1D, shooter.func_226281_cx_());
		// Each shot takes its position and direction from the shooter at the moment it fires, so
		// aim can change between volleys.
		projectile.func_70186_c(shooter.func_70040_Z().field_72450_a, shooter.func_70040_Z().field_72448_b, shooter.func_70040_Z().field_72449_c, 2.35F, 5.0F);
		world.func_217376_c(projectile);
	}

	/**
	 * Throws if the entity type constant is null, before any entity is constructed. The same
	 * pattern repeats for each variant below.
	 */
	private static AbstractArrowEntity createGreenMulti(World world, float damage, int knockback) {
		requireEntityType(RasenshurikenProjectiles.GREEN_MULTI, "Green Rasenshuriken");
		return configureArrow(new RasenshurikenProjectiles.GreenMultiProjectile(RasenshurikenProjectiles.GREEN_MULTI, world), damage, knockback);
	}

	private static AbstractArrowEntity createInkMulti(World world, float damage, int knockback) {
		requireEntityType(RasenshurikenProjectiles.INK_MULTI, "Ink Rasenshuriken");
		return configureArrow(new RasenshurikenProjectiles.InkMultiProjectile(RasenshurikenProjectiles.INK_MULTI, world), damage, knockback);
	}

	private static AbstractArrowEntity createPinkMulti(World world, float damage, int knockback) {
		requireEntityType(RasenshurikenProjectiles.PINK_MULTI, "Pink Rasenshuriken");
		return configureArrow(new RasenshurikenProjectiles.PinkMultiProjectile(RasenshurikenProjectiles.PINK_MULTI, world), damage, knockback);
	}

	private static AbstractArrowEntity createWaterMulti(World world, float damage, int knockback) {
		requireEntityType(RasenshurikenProjectiles.WATER_MULTI, "Water Rasenshuriken");
		return configureArrow(new RasenshurikenProjectiles.WaterMultiProjectile(RasenshurikenProjectiles.WATER_MULTI, world), damage, knockback);
	}

	private static AbstractArrowEntity createBoilMulti(World world, float damage, int knockback) {
		requireEntityType(RasenshurikenProjectiles.BOIL_MULTI, "Boil Rasenshuriken");
		return configureArrow(new RasenshurikenProjectiles.BoilMultiProjectile(RasenshurikenProjectiles.BOIL_MULTI, world), damage, knockback);
	}

	private static AbstractArrowEntity createMatatabiMulti(World world, float damage, int knockback) {
		requireEntityType(RasenshurikenProjectiles.MATATABI_MULTI, "Matatabi Rasenshuriken");
		return configureArrow(new RasenshurikenProjectiles.MatatabiMultiProjectile(RasenshurikenProjectiles.MATATABI_MULTI, world), damage, knockback);
	}

	private static AbstractArrowEntity createMagnetMulti(World world, float damage, int knockback) {
		requireEntityType(RasenshurikenProjectiles.MAGNET_MULTI, "Magnet Rasenshuriken");
		return configureArrow(new RasenshurikenProjectiles.MagnetMultiProjectile(RasenshurikenProjectiles.MAGNET_MULTI, world), damage, knockback);
	}

	private static AbstractArrowEntity createLavaMulti(World world, float damage, int knockback) {
		requireEntityType(RasenshurikenProjectiles.LAVA_MULTI, "Lava Rasenshuriken");
		return configureArrow(new RasenshurikenProjectiles.LavaMultiProjectile(RasenshurikenProjectiles.LAVA_MULTI, world), damage, knockback);
	}

	private static AbstractArrowEntity createSuper(World world, float damage, int knockback) {
		requireEntityType(RasenshurikenProjectiles.SUPER_TAILED_BEAST, "Super Tailed Beast Rasenshuriken");
		return configureArrow(new RasenshurikenProjectiles.SuperTailedBeastProjectile(RasenshurikenProjectiles.SUPER_TAILED_BEAST, world), damage, knockback);
	}

	/**
	 * Mutates and returns the same instance so creators can return it directly. It calls
	 * func_70239_b with the damage, func_70240_a with the knockback, and func_174810_b with true.
	 */
	private static AbstractArrowEntity configureArrow(AbstractArrowEntity arrow, float damage, int knockback) {
		arrow.func_70239_b(damage);
		arrow.func_70240_a(knockback);
		arrow.func_174810_b(true);
		return arrow;
	}

	/**
	 * Takes Object so one check covers every projectile type constant.
	 */
	private static void requireEntityType(Object entityType, String sourceId) {
		if (entityType == null) {
			throw new IllegalStateException(sourceId + " projectile entity type is not registered.");
		}
	}

	private static void validateProjectile(Entity projectile, String sourceId) {
		if (projectile == null || projectile.field_70170_p == null) {
			throw new IllegalArgumentException(sourceId + " projectile tick requires a projectile in a world.");
		}
	}

	/**
	 * The removal check is skipped whenever the world's field_72995_K flag is set, whatever the
	 * tick count.
	 */
	private static void expireAfterLifetime(Entity projectile, String sourceId) {
		validateProjectile(projectile, sourceId);
		if (!projectile.field_70170_p.field_72995_K && projectile.field_70173_aa >= PROJECTILE_LIFETIME_TICKS) {
			projectile.func_70106_y();
		}
	}

	/**
	 * Fills every slot with the same value. A count of 0 yields an empty array, which impact
	 * rejects, and a negative count throws NegativeArraySizeException.
	 */
	private static float[] repeated(float value, int count) {
		float[] values = new float[count];
		for (int index = 0; index < count; index++) {
			values[index] = value;
		}
		return values;
	}

	/**
	 * Every slot holds the same particle reference. The resulting arrays matter for their identity
	 * and length, not their contents.
	 */
	private static IParticleData[] repeated(IParticleData particle, int count) {
		IParticleData[] particles = new IParticleData[count];
		for (int index = 0; index < count; index++) {
			particles[index] = particle;
		}
		return particles;
	}

	/**
	 * Holds mutable progress, so each cast needs its own instance, as
	 * scheduleSuperTailedBeastVolley creates.
	 */
	private static final class DelayedProjectileVolley implements JutsuTaskScheduler.Task {
		private int volleyIndex;

		@Override
		public int run(ServerWorld world, Entity owner) {
			// If the owner is not a LivingEntity, the index still advances. That slot is skipped
			// rather than retried.
			if (owner instanceof LivingEntity) {
				spawnDelayedProjectile(world, (LivingEntity) owner, SUPER_VOLLEY_FACTORIES[volleyIndex], SUPER_VOLLEY_SOURCE_IDS[volleyIndex]);
			}
			volleyIndex++;
			// Returns -1 after the eighth run, otherwise the delay for the next shot. With 8
			// factories, runs see indices 0 to 7.
			return volleyIndex >= SUPER_VOLLEY_FACTORIES.length ? -1 : SUPER_VOLLEY_INTERVAL_TICKS;
		}
	}

	/**
	 * Captures the impact point and variant so later pulses land where the first did, even if the
	 * owner moves.
	 */
	private static final class ImpactPulse implements JutsuTaskScheduler.Task {
		private final double x;
		private final double y;
		private final double z;
		private final int visualVariant;
		/**
		 * Holds the shared static damage array, which is only read here.
		 */
		private final float[] damagePulses;
		private int pulseIndex;

		private ImpactPulse(double x, double y, double z, int visualVariant, float[] damagePulses, int pulseIndex) {
			this.x = x;
			this.y = y;
			this.z = z;
			this.visualVariant = visualVariant;
			this.damagePulses = damagePulses;
			this.pulseIndex = pulseIndex;
		}

		/**
		 * The first scheduled run comes IMPACT_INTERVAL_TICKS after the immediate pulse in impact.
		 */
		private void start(ServerWorld world, UUID ownerId) {
			JutsuTaskScheduler.schedule(world, ownerId, IMPACT_INTERVAL_TICKS, this);
		}

		@Override
		public int run(ServerWorld world, Entity owner) {
			runImpactPulse(world, owner, x, y, z, visualVariant, damagePulses[pulseIndex]);
			pulseIndex++;
			// With nine pulses, this returns 5 for indices 1 to 7 and -1 after index 8.
			return pulseIndex >= damagePulses.length ? -1 : IMPACT_INTERVAL_TICKS;
		}
	}
}
