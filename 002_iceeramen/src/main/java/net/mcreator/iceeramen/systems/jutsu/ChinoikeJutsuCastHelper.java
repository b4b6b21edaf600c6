/*
 * Casts two blood jutsu on the server: each cast spends chakra, fires a gravity-free arrow-style
 * projectile from just below the caster's eyes, sets a cooldown and plays a sound. Blood Dragon
 * adds a scheduled volley of faster-firing follow-up projectiles, and its impacts apply a drowning
 * status to every valid target in a box around the hit point. Exploding Human, on an accepted hit
 * against a valid target, roots and silences it and schedules damage pulses that re-root it.
 * Projectile entity classes call the impact and tick methods here, and both scheduled tasks run
 * through JutsuTaskScheduler under the caster's UUID.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.UUID;

import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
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

public final class ChinoikeJutsuCastHelper {
	public static final String BLOOD_DRAGON_REQUIREMENT_ID = "chinoike_blood_dragon";

	public static final String EXPLODING_HUMAN_REQUIREMENT_ID = "chinoike_exploding_human";
	public static final double BLOOD_DRAGON_CHAKRA_COST = 50.0D;
	public static final double EXPLODING_HUMAN_CHAKRA_COST = 50.0D;
	/**
	 * 20 * 7 + 20 / 2 = 140 + 10 = 150 ticks; the integer division gives exactly 10.
	 */
	public static final int BLOOD_DRAGON_COOLDOWN_TICKS = (20 * 7) + (20 / 2);
	public static final int EXPLODING_HUMAN_COOLDOWN_TICKS = (20 * 7) + (20 / 2);
	/**
	 * Both tick methods discard a projectile on the server once its age reaches 200 ticks.
	 */
	public static final int PROJECTILE_MAX_LIFE_TICKS = 20 * 10;
	public static final float PROJECTILE_SPEED = 2.0F;
	public static final float BLOOD_DRAGON_INITIAL_DAMAGE = 2.0F;
	public static final float BLOOD_DRAGON_VOLLEY_DAMAGE = 5.0F;
	public static final int BLOOD_DRAGON_VOLLEY_COUNT = 5;
	public static final int BLOOD_DRAGON_VOLLEY_INTERVAL_TICKS = 5;
	public static final double BLOOD_DRAGON_ENTITY_RADIUS = 4.0D;
	public static final double BLOOD_DRAGON_BLOCK_RADIUS = 3.0D;
	public static final float EXPLODING_HUMAN_PROJECTILE_DAMAGE = 3.0F;
	public static final int EXPLODING_HUMAN_ROOT_TICKS = 5 * 20;
	public static final int EXPLODING_HUMAN_PULSE_INTERVAL_TICKS = 10;
	static final String EXPLODING_HUMAN_CONTROL_SOURCE = "chinoike_exploding_human";
	/**
	 * One entry per pulse, indexed by the pulse stage, so the array length fixes the pulse count:
	 * five pulses totalling 26 damage.
	 */
	private static final float[] EXPLODING_HUMAN_PULSE_DAMAGE = new float[] { 2.0F, 6.0F, 6.0F, 6.0F, 6.0F };

	private ChinoikeJutsuCastHelper() {
	}

	/**
	 * Returns false only when chakra cannot be spent; in that case nothing is spawned and no
	 * cooldown is set. The context is checked first by require against the Blood Dragon
	 * requirement id.
	 */
	public static boolean castBloodDragon(JutsuCastContext context) {
		JutsuCastContext castContext = JutsuCastContext.require(context, "Blood Dragon cast", BLOOD_DRAGON_REQUIREMENT_ID);
		ServerPlayerEntity player = castContext.getPlayer();
		if (!castContext.spendChakra(BLOOD_DRAGON_CHAKRA_COST))
			return false;
		spawnBloodDragonProjectile(player.field_70170_p, player, player.func_70040_Z(), PROJECTILE_SPEED, BLOOD_DRAGON_INITIAL_DAMAGE, 0, 0.0F);
		// The volley is scheduled under the caster's UUID, so each later shot re-reads the
		// caster's current facing rather than the facing at cast time.
		new DelayedBloodDragonVolley(BLOOD_DRAGON_VOLLEY_COUNT).start((ServerWorld) player.field_70170_p, player.func_110124_au());
		castContext.setCooldown(BLOOD_DRAGON_COOLDOWN_TICKS);
		playCastSound(player.field_70170_p, player.func_226277_ct_(), player.func_226280_cw_(), player.func_226281_cx_(), 0.78F, 0.92F);
		return true;
	}

	/**
	 * Follows the same order as castBloodDragon (chakra, projectile, cooldown, sound) but
	 * schedules nothing; its pulses start only when the projectile lands an accepted hit.
	 */
	public static boolean castExplodingHuman(JutsuCastContext context) {
		JutsuCastContext castContext = JutsuCastContext.require(context, "Exploding Human cast", EXPLODING_HUMAN_REQUIREMENT_ID);
		ServerPlayerEntity player = castContext.getPlayer();
		if (!castContext.spendChakra(EXPLODING_HUMAN_CHAKRA_COST))
			return false;
		spawnExplodingHumanProjectile(player.field_70170_p, player, player.func_70040_Z(), PROJECTILE_SPEED, EXPLODING_HUMAN_PROJECTILE_DAMAGE, 0, 0.0F);
		castContext.setCooldown(EXPLODING_HUMAN_COOLDOWN_TICKS);
		playCastSound(player.field_70170_p, player.func_226277_ct_(), player.func_226280_cw_(), player.func_226281_cx_(), 0.72F, 0.7F);
		return true;
	}

	/**
	 * Throws from validateBloodDragonCast before anything is created when the entity type is unset
	 * or the world is missing or client-side. The direction passes through safeNormalize with the
	 * shooter's own look vector as fallback, and the flags set here are re-applied on every tick.
	 */
	public static ChinoikeProjectiles.BloodDragonProjectile spawnBloodDragonProjectile(World world, LivingEntity shooter, Vector3d direction,
			float speed, float damage, int knockback, float inaccuracy) {
		validateBloodDragonCast(world, shooter);
		Vector3d safeDirection = WaterDragonCastHelper.safeNormalize(direction, shooter.func_70040_Z());
		ChinoikeProjectiles.BloodDragonProjectile projectile = new ChinoikeProjectiles.BloodDragonProjectile(ChinoikeProjectiles.BLOOD_DRAGON,
				shooter, world);
		projectile.func_212361_a(shooter);
		projectile.func_174810_b(true);
		projectile.func_70243_d(false);
		projectile.func_189654_d(true);
		projectile.func_70239_b(damage);
		projectile.func_70240_a(knockback);
		projectile.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
		// Spawn just below the shooter's eye level
		projectile.func_70107_b(shooter.func_226277_ct_(), shooter.func_226280_cw_() - 0.1D, shooter.func_226281_cx_());
		projectile.func_70186_c(safeDirection.field_72450_a, safeDirection.field_72448_b, safeDirection.field_72449_c, speed, inaccuracy);
		world.func_217376_c(projectile);
		return projectile;
	}

	/**
	 * Mirrors spawnBloodDragonProjectile step for step, differing only in its validation and
	 * entity type.
	 */
	public static ChinoikeProjectiles.ExplodingHumanProjectile spawnExplodingHumanProjectile(World world, LivingEntity shooter, Vector3d direction,
			float speed, float damage, int knockback, float inaccuracy) {
		validateExplodingHumanCast(world, shooter);
		Vector3d safeDirection = WaterDragonCastHelper.safeNormalize(direction, shooter.func_70040_Z());
		ChinoikeProjectiles.ExplodingHumanProjectile projectile = new ChinoikeProjectiles.ExplodingHumanProjectile(ChinoikeProjectiles.EXPLODING_HUMAN,
				shooter, world);
		projectile.func_212361_a(shooter);
		projectile.func_174810_b(true);
		projectile.func_70243_d(false);
		projectile.func_189654_d(true);
		projectile.func_70239_b(damage);
		projectile.func_70240_a(knockback);
		projectile.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
		// Spawn just below the shooter's eye level
		projectile.func_70107_b(shooter.func_226277_ct_(), shooter.func_226280_cw_() - 0.1D, shooter.func_226281_cx_());
		projectile.func_70186_c(safeDirection.field_72450_a, safeDirection.field_72448_b, safeDirection.field_72449_c, speed, inaccuracy);
		world.func_217376_c(projectile);
		return projectile;
	}

	/**
	 * Only on the server, and only while the projectile still has a live owner, does it run the
	 * larger entity-hit burst (4-block radius, 180 particles) and then discard the projectile;
	 * otherwise the projectile is left as it is.
	 */
	public static void applyBloodDragonEntityImpact(ChinoikeProjectiles.BloodDragonProjectile projectile, Entity directTarget) {
		if (projectile == null || projectile.field_70170_p == null || projectile.field_70170_p.field_72995_K)
			return;
		Entity owner = JutsuOwnerLifecycle.getLiveProjectileOwner(projectile);
		if (owner == null)
			return;
		applyBloodDragonImpact(projectile.field_70170_p, projectile.func_226277_ct_(), projectile.func_226278_cu_(), projectile.func_226281_cx_(), owner, directTarget,
				BLOOD_DRAGON_ENTITY_RADIUS, 180, 3.0D, 4.0D, 3.0D);
		projectile.func_70106_y();
	}

	/**
	 * Uses the block hit coordinates rather than the projectile position, with a smaller 3-block
	 * radius and 120 particles.
	 */
	public static void applyBloodDragonBlockImpact(ChinoikeProjectiles.BloodDragonProjectile projectile, double x, double y, double z) {
		if (projectile == null || projectile.field_70170_p == null || projectile.field_70170_p.field_72995_K)
			return;
		Entity owner = JutsuOwnerLifecycle.getLiveProjectileOwner(projectile);
		if (owner == null)
			return;
		applyBloodDragonImpact(projectile.field_70170_p, x, y, z, owner, null, BLOOD_DRAGON_BLOCK_RADIUS, 120, 3.0D, 3.0D, 3.0D);
		projectile.func_70106_y();
	}

	/**
	 * On the client the owner check is skipped, and the particle call returns early because the
	 * world is not a ServerWorld. On the server a projectile without a live owner returns before
	 * the lifetime check.
	 */
	public static void tickBloodDragonProjectile(ChinoikeProjectiles.BloodDragonProjectile projectile) {
		if (projectile == null || projectile.field_70170_p == null)
			return;
		if (!projectile.field_70170_p.field_72995_K && JutsuOwnerLifecycle.getLiveProjectileOwner(projectile) == null)
			return;
		projectile.func_189654_d(true);
		projectile.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
		// A count of 5 gives 5 / 32 ≈ 0.16, which spawnBloodParticles clamps up to its 0.25
		// minimum scale.
		spawnBloodParticles(projectile.field_70170_p, projectile.func_226277_ct_(), projectile.func_226278_cu_(), projectile.func_226281_cx_(), 5, 0.5D, 0.5D, 0.5D);
		if (!projectile.field_70170_p.field_72995_K && projectile.field_70173_aa >= PROJECTILE_MAX_LIFE_TICKS)
			projectile.func_70106_y();
	}

	/**
	 * The projectile is discarded on every server path that gets past the owner check, whether or
	 * not the hit applies control.
	 */
	public static void applyExplodingHumanEntityImpact(ChinoikeProjectiles.ExplodingHumanProjectile projectile, Entity directTarget,
			boolean triggeringDamageAccepted) {
		if (projectile == null || projectile.field_70170_p == null || projectile.field_70170_p.field_72995_K)
			return;
		Entity owner = JutsuOwnerLifecycle.getLiveProjectileOwner(projectile);
		if (owner == null)
			return;
		// All three conditions must hold; a rejected damage event, a non-living target or a
		// protected target falls straight through to discarding the projectile.
		if (triggeringDamageAccepted && directTarget instanceof LivingEntity && isValidTarget(owner, (LivingEntity) directTarget)) {
			LivingEntity livingTarget = (LivingEntity) directTarget;
			// A suppressed target stops the jutsu before any control or particles are applied.
			if (DeepForestAreaControlSystem.isTargetSuppressed((ServerWorld) projectile.field_70170_p, livingTarget, owner)) {
				projectile.func_70106_y();
				return;
			}
			boolean controlled = CombatControlStatusSystem.tryRootAndSilenceFromAfterAcceptedHardControl(owner, livingTarget,
					EXPLODING_HUMAN_ROOT_TICKS, livingTarget.func_213303_ch(), EXPLODING_HUMAN_CONTROL_SOURCE);
			spawnBloodParticles(projectile.field_70170_p, projectile.func_226277_ct_(), projectile.func_226278_cu_(), projectile.func_226281_cx_(), 60, 2.0D, 2.0D, 2.0D);
			// Pulses are scheduled only when the root and silence actually took hold, so a
			// resisted hit ends after the particle burst.
			if (controlled)
				new DelayedExplodingHumanDamage(livingTarget.func_110124_au())
						.start((ServerWorld) projectile.field_70170_p, owner.func_110124_au());
		}
		projectile.func_70106_y();
	}

	public static void tickExplodingHumanProjectile(ChinoikeProjectiles.ExplodingHumanProjectile projectile) {
		if (projectile == null || projectile.field_70170_p == null)
			return;
		if (!projectile.field_70170_p.field_72995_K && JutsuOwnerLifecycle.getLiveProjectileOwner(projectile) == null)
			return;
		projectile.func_189654_d(true);
		projectile.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
		if (!projectile.field_70170_p.field_72995_K && projectile.field_70173_aa >= PROJECTILE_MAX_LIFE_TICKS)
			projectile.func_70106_y();
	}

	/**
	 * The owner is resolved again through getLiveOwner, so an owner that has died since the hit
	 * produces no effect.
	 */
	private static void applyBloodDragonImpact(World world, double x, double y, double z, Entity owner, Entity directTarget, double radius,
			int particleCount, double spreadX, double spreadY, double spreadZ) {
		if (world == null || world.field_72995_K)
			return;
		Entity sourceOwner = JutsuOwnerLifecycle.getLiveOwner(world, owner);
		if (sourceOwner == null)
			return;
		Vector3d center = new Vector3d(x, y, z);
		if (world instanceof ServerWorld && DeepForestAreaControlSystem.isAreaImpactSuppressed((ServerWorld) world, center,
				BLOOD_DRAGON_REQUIREMENT_ID, sourceOwner)) {
			return;
		}
		// Builds an axis-aligned cube of half-width radius centred on the impact point; targets
		// are gathered from this box, not from a sphere.
		net.minecraft.util.math.AxisAlignedBB bounds = new net.minecraft.util.math.AxisAlignedBB(x - radius, y - radius, z - radius, x + radius,
				y + radius, z + radius);
		// The scope is closed by try-with-resources even on the early return after absorption;
		// that early return also skips the particles.
		try (JutsuEffectContext.Scope ignored = JutsuEffectContext.enterArea((ServerWorld) world, BLOOD_DRAGON_REQUIREMENT_ID,
				sourceOwner, bounds, center)) {
			if (JutsuEffectContext.current().tryAbsorb())
				return;
			// Each candidate in the box must pass isValidTarget, must not be individually
			// suppressed, and must have area line of effect from the centre before drowning is
			// applied.
			for (LivingEntity target : MultipartCombatTargets.livingEntities(world, bounds,
					candidate -> isValidTarget(sourceOwner, candidate))) {
				if (world instanceof ServerWorld && DeepForestAreaControlSystem.isTargetSuppressed((ServerWorld) world, target, sourceOwner))
					continue;
				if (JutsuRadialCombat.hasAreaLineOfEffect(world, center, target))
					WaterDrowningStatusSystem.apply(target, sourceOwner, "iceeramen_blood_dragon_drowning");
			}
			spawnBloodParticles(world, x, y, z, particleCount, spreadX, spreadY, spreadZ);
		}
	}

	/**
	 * Damage and particles are centred on the target's mid-height. Only a pulse that actually
	 * dealt damage re-roots the target, and particles are sent whether or not it did.
	 */
	private static void spawnExplodingHumanPulse(ServerWorld world, Entity owner, LivingEntity target, float damage, int particleCount) {
		if (target == null || !target.func_70089_S())
			return;
		double x = target.func_226277_ct_();
		double y = target.func_226278_cu_() + target.func_213302_cg() * 0.5D;
		double z = target.func_226281_cx_();
		boolean damaged = ShinobiDamageFeedbackAttribution.attack(owner, target,
				ElementalJutsuDamage.fromDamageType("iceeramen_chinoike_exploding_human", owner), damage);
		if (damaged) CombatControlStatusSystem.rootAndSilence(target,
				Math.max(8, EXPLODING_HUMAN_PULSE_INTERVAL_TICKS * 2),
				target.func_213303_ch(), EXPLODING_HUMAN_CONTROL_SOURCE);
		spawnBloodParticles(world, x, y, z, particleCount, 3.0D, 3.0D, 3.0D);
	}

	/**
	 * Sends one network burst instead of individual particles. Scale is count / 32 clamped to
	 * [0.25, 8], so 60 particles give 1.875 and 180 give 5.625.
	 */
	private static void spawnBloodParticles(World world, double x, double y, double z, int count, double spreadX, double spreadY,
			double spreadZ) {
		if (!(world instanceof ServerWorld))
			return;
		ServerWorld serverWorld = (ServerWorld) world;
		float scale = Math.max(0.25F, Math.min(8.0F, count / 32.0F));
		JutsuVisualBurstNetwork.send(serverWorld, 33,
				new Vector3d(x, y, z), new Vector3d(0.0D, 1.0D, 0.0D), scale, 19,
				serverWorld.field_73012_v.nextInt() ^ Double.valueOf(spreadX + spreadY + spreadZ).hashCode(), 96.0D);
	}

	/**
	 * Passing a null player to the world sound call gives no single player as the source.
	 */
	private static void playCastSound(World world, double x, double y, double z, float volume, float pitch) {
		if (world == null)
			return;
		world.func_184148_a((PlayerEntity) null, x, y, z, SoundEvents.field_187737_v, SoundCategory.PLAYERS, volume, pitch);
	}

	/**
	 * Short-circuit order means the party-relations call runs only for candidates that are
	 * non-null, are not the owner and pass the two entity checks.
	 */
	private static boolean isValidTarget(Entity owner, LivingEntity target) {
		return target != null && target != owner && target.func_70089_S() && !target.func_175149_v()
				&& !ShinobiPartyRelations.shouldBlockVillagePvpProtectionAndNotify(owner, target);
	}

	/**
	 * Fires the follow-up shots of Blood Dragon. Remaining counts down once per run.
	 */
	private static final class DelayedBloodDragonVolley implements JutsuTaskScheduler.AreaTask {
		private int remaining;

		@Override
		public JutsuEffectContext.Phase getEffectPhase() {
			return JutsuEffectContext.Phase.DIRECT;
		}

		private DelayedBloodDragonVolley(int count) {
			this.remaining = count;
		}

		private void start(ServerWorld world, UUID casterId) {
			JutsuTaskScheduler.schedule(world, casterId, BLOOD_DRAGON_VOLLEY_INTERVAL_TICKS, this);
		}

		/**
		 * Each shot uses speed 1.2, damage 5, knockback 1 and inaccuracy 1.0. With a count of 5
		 * the task runs 5 times at 5-tick spacing and then returns -1; a count of 0 or less still
		 * fires once.
		 */
		@Override
		public int run(ServerWorld world, Entity caster) {
			// A caster that is no longer a LivingEntity ends the volley without firing.
			if (!(caster instanceof LivingEntity))
				return -1;
			LivingEntity livingCaster = (LivingEntity) caster;
			spawnBloodDragonProjectile(world, livingCaster, livingCaster.func_70040_Z(), 1.2F, BLOOD_DRAGON_VOLLEY_DAMAGE, 1, 1.0F);
			this.remaining--;
			return this.remaining <= 0 ? -1 : BLOOD_DRAGON_VOLLEY_INTERVAL_TICKS;
		}

		@Override
		public String getAreaRequirementId() {
			return BLOOD_DRAGON_REQUIREMENT_ID;
		}

		@Override
		public net.minecraft.util.math.AxisAlignedBB getAreaBounds(ServerWorld world, Entity owner) {
			// The area is the caster's own bounding box grown by 0.5 on each side.
			return owner.func_174813_aQ().func_186662_g(0.5D);
		}
	}

	/**
	 * Stage indexes EXPLODING_HUMAN_PULSE_DAMAGE and advances once per run.
	 */
	private static final class DelayedExplodingHumanDamage implements JutsuTaskScheduler.AreaTask {
		private final UUID targetId;
		private int stage;

		@Override
		public JutsuEffectContext.Phase getEffectPhase() {
			return JutsuEffectContext.Phase.DIRECT;
		}

		private DelayedExplodingHumanDamage(UUID targetId) {
			this.targetId = targetId;
		}

		private void start(ServerWorld world, UUID ownerId) {
			JutsuTaskScheduler.schedule(world, ownerId, EXPLODING_HUMAN_PULSE_INTERVAL_TICKS, this);
		}

		@Override
		public int run(ServerWorld world, Entity owner) {
			// The target is looked up by UUID on every run, so a target that has unloaded, died or
			// changed type ends the sequence early.
			Entity target = world.func_217461_a(targetId);
			if (!(target instanceof LivingEntity) || !target.func_70089_S())
				return -1;
			// The particle count grows by 30 per stage: 40, 70, 100, 130, 160 for stages 0 to 4.
			int particleCount = 40 + stage * 30;
			spawnExplodingHumanPulse(world, owner, (LivingEntity) target, EXPLODING_HUMAN_PULSE_DAMAGE[stage], particleCount);
			stage++;
			// After stage 4 runs, stage becomes 5, which equals the array length, so the task
			// returns -1 and no out-of-range index is reached.
			return stage >= EXPLODING_HUMAN_PULSE_DAMAGE.length ? -1 : EXPLODING_HUMAN_PULSE_INTERVAL_TICKS;
		}

		@Override
		public String getAreaRequirementId() {
			return EXPLODING_HUMAN_REQUIREMENT_ID;
		}

		@Override
		public net.minecraft.util.math.AxisAlignedBB getAreaBounds(ServerWorld world, Entity owner) {
			// Falls back to the owner's unexpanded box when the target UUID no longer resolves;
			// otherwise it uses the target's box grown by 0.25.
			Entity target = world.func_217461_a(targetId);
			return target == null ? owner.func_174813_aQ() : target.func_174813_aQ().func_186662_g(0.25D);
		}
	}

	/**
	 * The entity-type check comes first and throws IllegalStateException; a null world or caster,
	 * or a client-side world, throws IllegalArgumentException.
	 */
	private static void validateBloodDragonCast(World world, LivingEntity caster) {
		if (ChinoikeProjectiles.BLOOD_DRAGON == null)
			throw new IllegalStateException("Blood Dragon projectile entity type is not registered.");
		if (world == null || caster == null || world.field_72995_K)
			throw new IllegalArgumentException("Blood Dragon casts require a server world and caster.");
	}

	/**
	 * Same checks as validateBloodDragonCast, applied to the Exploding Human entity type.
	 */
	private static void validateExplodingHumanCast(World world, LivingEntity caster) {
		if (ChinoikeProjectiles.EXPLODING_HUMAN == null)
			throw new IllegalStateException("Exploding Human projectile entity type is not registered.");
		if (world == null || caster == null || world.field_72995_K)
			throw new IllegalArgumentException("Exploding Human casts require a server world and caster.");
	}
}
