/*
 * Fires the two Kamui projectile variants and resolves what happens when they hit. Player casts go
 * through castProjectile, which pays the chakra and cooldown from the requirement. It then spawns
 * an arrow-based projectile that cannot be picked up. The Obito variant teleports its live owner
 * onto the block it strikes. The Hatake variant starts a scheduled pulse sequence that damages the
 * struck entity in stages. tickProjectile runs each tick to re-apply the projectile settings and
 * to remove the projectile on the server once its age reaches the variant's lifetime.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.Collections;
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
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

public final class KamuiJutsuCastHelper {
	public static final String OBITO_REQUIREMENT_ID = "obito_kamui";
	public static final String HATAKE_REQUIREMENT_ID = "hatake_kamui";
	public static final double OBITO_DEFAULT_CHAKRA_COST = 150.0D;
	public static final double HATAKE_DEFAULT_CHAKRA_COST = 500.0D;
	public static final int DEFAULT_COOLDOWN_TICKS = 300;
	public static final float PROJECTILE_SPEED = 2.0F;
	/**
	 * The Obito projectile does no damage. Its effect comes only from the teleport in
	 * applyObitoBlockImpact.
	 */
	public static final double OBITO_PROJECTILE_DAMAGE = 0.0D;
	public static final double HATAKE_PROJECTILE_DAMAGE = 12.0D;
	public static final int PROJECTILE_KNOCKBACK = 0;
	/**
	 * Lifetimes are counted in ticks and compared with the projectile's age in tickProjectile: 200
	 * ticks for Obito, 100 for Hatake.
	 */
	public static final int OBITO_PROJECTILE_MAX_LIFE_TICKS = 200;
	public static final int HATAKE_PROJECTILE_MAX_LIFE_TICKS = 100;
	/**
	 * The first pulse runs 10 ticks after impact, and each later pulse runs 10 ticks after the one
	 * before.
	 */
	private static final int KAKASHI_PULSE_INTERVAL_TICKS = 10;
	/**
	 * These three arrays are indexed by pulse stage. The damage array's length (4) sets how many
	 * stages run, so the other two arrays must be at least that long. Damage totals 25+25+15+15 =
	 * 80, and the spread narrows from 2.0 down to 0.1.
	 */
	private static final int[] KAKASHI_PARTICLE_COUNTS = {100, 100, 100, 140};
	private static final double[] KAKASHI_PARTICLE_SPREADS = {2.0D, 1.0D, 0.4D, 0.1D};
	private static final float[] KAKASHI_DAMAGE_SEQUENCE = {25.0F, 25.0F, 15.0F, 15.0F};

	private KamuiJutsuCastHelper() {
	}

	public static boolean castObitoKamui(JutsuCastContext context) {
		return castProjectile(context, OBITO_REQUIREMENT_ID, true);
	}

	public static boolean castHatakeKamui(JutsuCastContext context) {
		return castProjectile(context, HATAKE_REQUIREMENT_ID, false);
	}

	/**
	 * Validation throws rather than returning null. If the given direction cannot be normalized,
	 * the caster's look vector is used instead. The projectile starts at the caster, 0.1 below the
	 * caster's reported height.
	 */
	public static KamuiProjectiles.ObitoKamuiProjectile spawnObitoProjectile(World world, LivingEntity caster, Vector3d direction,
			float speed, double damage, int knockback, float inaccuracy) {
		validateObitoCast(world, caster);
		Vector3d safeDirection = LightningBallCastHelper.safeNormalize(direction, caster.func_70040_Z());
		KamuiProjectiles.ObitoKamuiProjectile projectile = new KamuiProjectiles.ObitoKamuiProjectile(
				KamuiProjectiles.OBITO_KAMUI, caster, world);
		configureProjectile(projectile, caster, damage, knockback);
		projectile.func_70107_b(caster.func_226277_ct_(), caster.func_226280_cw_() - 0.1D, caster.func_226281_cx_());
		projectile.func_70186_c(safeDirection.field_72450_a, safeDirection.field_72448_b, safeDirection.field_72449_c, speed,
				inaccuracy);
		world.func_217376_c(projectile);
		return projectile;
	}

	public static KamuiProjectiles.HatakeKamuiProjectile spawnHatakeProjectile(World world, LivingEntity caster, Vector3d direction,
			float speed, double damage, int knockback, float inaccuracy) {
		validateHatakeCast(world, caster);
		Vector3d safeDirection = LightningBallCastHelper.safeNormalize(direction, caster.func_70040_Z());
		KamuiProjectiles.HatakeKamuiProjectile projectile = new KamuiProjectiles.HatakeKamuiProjectile(
				KamuiProjectiles.HATAKE_KAMUI, caster, world);
		configureProjectile(projectile, caster, damage, knockback);
		projectile.func_70107_b(caster.func_226277_ct_(), caster.func_226280_cw_() - 0.1D, caster.func_226281_cx_());
		projectile.func_70186_c(safeDirection.field_72450_a, safeDirection.field_72448_b, safeDirection.field_72449_c, speed,
				inaccuracy);
		world.func_217376_c(projectile);
		return projectile;
	}

	/**
	 * Unlike the direction-based spawners, this one uses the fixed damage and knockback constants
	 * and aims with an inaccuracy of 12 through shootAtTarget.
	 */
	public static KamuiProjectiles.ObitoKamuiProjectile spawnObitoAtTarget(LivingEntity caster, LivingEntity target) {
		validateTargetCast(caster, target, "Obito Kamui");
		validateObitoRegistration();
		KamuiProjectiles.ObitoKamuiProjectile projectile = new KamuiProjectiles.ObitoKamuiProjectile(
				KamuiProjectiles.OBITO_KAMUI, caster, caster.field_70170_p);
		configureProjectile(projectile, caster, OBITO_PROJECTILE_DAMAGE, PROJECTILE_KNOCKBACK);
		shootAtTarget(projectile, caster, target, PROJECTILE_SPEED, 12.0F);
		caster.field_70170_p.func_217376_c(projectile);
		return projectile;
	}

	public static KamuiProjectiles.HatakeKamuiProjectile spawnHatakeAtTarget(LivingEntity caster, LivingEntity target) {
		validateTargetCast(caster, target, "Hatake Kamui");
		validateHatakeRegistration();
		KamuiProjectiles.HatakeKamuiProjectile projectile = new KamuiProjectiles.HatakeKamuiProjectile(
				KamuiProjectiles.HATAKE_KAMUI, caster, caster.field_70170_p);
		configureProjectile(projectile, caster, HATAKE_PROJECTILE_DAMAGE, PROJECTILE_KNOCKBACK);
		shootAtTarget(projectile, caster, target, PROJECTILE_SPEED, 12.0F);
		caster.field_70170_p.func_217376_c(projectile);
		return projectile;
	}

	/**
	 * This only acts on the server. If the owner is no longer live, the projectile is left in
	 * place and later ticks will skip it. An anchored owner has the projectile removed with no
	 * teleport.
	 */
	public static void applyObitoBlockImpact(KamuiProjectiles.ObitoKamuiProjectile projectile, double x, double y, double z) {
		if (projectile == null || projectile.field_70170_p == null || projectile.field_70170_p.field_72995_K) {
			return;
		}
		if (!(projectile.field_70170_p instanceof ServerWorld)) {
			projectile.func_70106_y();
			return;
		}
		Entity owner = JutsuOwnerLifecycle.getLiveProjectileOwner(projectile);
		if (owner == null) {
			return;
		}
		if (DeepForestEmergenceCastHelper.isCastingAnchored(owner)) {
			projectile.func_70106_y();
			return;
		}
		// The owner lands 2 above the impact point and the shockwave appears 3 above it. For
		// example, an impact at y=64 puts the owner at 66 and the shockwave at 67.
		double targetY = y + 2.0D;
		// A player is moved through their connection and keeps their rotation. Any other entity is
		// moved directly.
		if (owner instanceof ServerPlayerEntity) {
			((ServerPlayerEntity) owner).field_71135_a.func_175089_a(x, targetY, z, owner.field_70177_z, owner.field_70125_A,
					Collections.emptySet());
		} else {
			owner.func_70634_a(x, targetY, z);
		}
		spawnShockwave((ServerWorld) projectile.field_70170_p, x, y + 3.0D, z, 15, 0.1D);
		projectile.field_70170_p.func_184148_a((PlayerEntity) null, x, targetY, z, SoundEvents.field_187534_aX,
				SoundCategory.PLAYERS, 0.78F, 0.78F + projectile.field_70170_p.field_73012_v.nextFloat() * 0.12F);
		projectile.func_70106_y();
	}

	/**
	 * A null or invalid target still removes the projectile, but no shockwave, sound or pulses
	 * happen.
	 */
	public static void applyHatakeEntityImpact(KamuiProjectiles.HatakeKamuiProjectile projectile, Entity target) {
		if (projectile == null || projectile.field_70170_p == null || projectile.field_70170_p.field_72995_K) {
			return;
		}
		if (!(projectile.field_70170_p instanceof ServerWorld)) {
			projectile.func_70106_y();
			return;
		}
		Entity owner = JutsuOwnerLifecycle.getLiveProjectileOwner(projectile);
		if (owner == null) {
			return;
		}
		if (target == null) {
			projectile.func_70106_y();
			return;
		}
		if (isValidTarget(owner, target)) {
			ServerWorld serverWorld = (ServerWorld) projectile.field_70170_p;
			double x = projectile.func_226277_ct_();
			double y = projectile.func_226278_cu_();
			double z = projectile.func_226281_cx_();
			spawnShockwave(serverWorld, x, y, z, 100, 3.0D);
			serverWorld.func_184148_a((PlayerEntity) null, x, y, z, SoundEvents.field_187534_aX, SoundCategory.PLAYERS, 0.85F,
					0.58F + serverWorld.field_73012_v.nextFloat() * 0.1F);
			// The pulses store the target by UUID and the impact position by value. Every pulse
			// shockwave therefore appears where the projectile hit, even if the target moves. The
			// sequence is scheduled under the owner's UUID.
			new HatakeKamuiPulseSequence(target.func_110124_au(), x, y, z).start(serverWorld, owner.func_110124_au());
		}
		projectile.func_70106_y();
	}

	public static void tickObitoProjectile(KamuiProjectiles.ObitoKamuiProjectile projectile) {
		tickProjectile(projectile, OBITO_PROJECTILE_MAX_LIFE_TICKS);
	}

	public static void tickHatakeProjectile(KamuiProjectiles.HatakeKamuiProjectile projectile) {
		tickProjectile(projectile, HATAKE_PROJECTILE_MAX_LIFE_TICKS);
	}

	/**
	 * Only the Obito variant checks for anchoring, and it suppresses the generic message when it
	 * refuses. The chakra cost and cooldown come from the requirement, not from the constants
	 * above. The cooldown is set only after the projectile has spawned.
	 */
	private static boolean castProjectile(JutsuCastContext context, String requirementId, boolean obito) {
		JutsuCastContext castContext = JutsuCastContext.require(context,
				(obito ? "Obito Kamui" : "Hatake Kamui") + " cast", requirementId);
		ServerPlayerEntity player = castContext.getPlayer();
		if (obito && DeepForestEmergenceCastHelper.isCastingAnchored(player)) {
			castContext.suppressFailureMessage();
			return false;
		}
		if (!castContext.spendChakra(castContext.getRequirement().getChakraCost())) {
			return false;
		}
		if (obito) {
			spawnObitoProjectile(player.field_70170_p, player, player.func_70040_Z(), PROJECTILE_SPEED,
					OBITO_PROJECTILE_DAMAGE, PROJECTILE_KNOCKBACK, 0.0F);
		} else {
			spawnHatakeProjectile(player.field_70170_p, player, player.func_70040_Z(), PROJECTILE_SPEED,
					HATAKE_PROJECTILE_DAMAGE, PROJECTILE_KNOCKBACK, 0.0F);
		}
		player.field_70170_p.func_184148_a((PlayerEntity) null, player.func_226277_ct_(), player.func_226280_cw_(),
				player.func_226281_cx_(), SoundEvents.field_187534_aX, SoundCategory.PLAYERS, 0.6F,
				0.72F + player.func_70681_au().nextFloat() * 0.12F);
		castContext.setCooldown(castContext.getRequirement().getCooldownTicks());
		return true;
	}

	/**
	 * A null projectile throws. The shooter, the flags, damage and knockback are set here, and
	 * pickup is disallowed so the projectile cannot be collected as an item.
	 */
	private static void configureProjectile(AbstractArrowEntity projectile, Entity shooter, double damage, int knockback) {
		if (projectile == null) {
			throw new IllegalArgumentException("Kamui projectile cannot be null.");
		}
		projectile.func_212361_a(shooter);
		projectile.func_174810_b(true);
		projectile.func_70243_d(false);
		projectile.func_189654_d(true);
		projectile.func_70239_b(damage);
		projectile.func_70240_a(knockback);
		projectile.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
	}

	/**
	 * On the server, a projectile with no live owner returns early, so neither its settings nor
	 * its lifetime are enforced that tick. The lifetime removal happens only on the server, and
	 * only once age is at least maxLifeTicks.
	 */
	private static void tickProjectile(AbstractArrowEntity projectile, int maxLifeTicks) {
		if (projectile == null || projectile.field_70170_p == null) {
			return;
		}
		if (!projectile.field_70170_p.field_72995_K && JutsuOwnerLifecycle.getLiveProjectileOwner(projectile) == null) {
			return;
		}
		projectile.func_189654_d(true);
		projectile.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
		if (!projectile.field_70170_p.field_72995_K && projectile.field_70173_aa >= maxLifeTicks) {
			projectile.func_70106_y();
		}
	}

	/**
	 * The aim is the horizontal offset to the target plus a vertical term. That term runs from the
	 * projectile's current height to 1.1 below the target's eye-offset height, raised by 0.2 × the
	 * horizontal distance to arc the shot. For example, deltaX 3 and deltaZ 4 give a distance of
	 * 5, which adds 1.0 to the vertical term.
	 */
	private static void shootAtTarget(AbstractArrowEntity projectile, LivingEntity caster, LivingEntity target, float speed,
			float inaccuracy) {
		double targetY = target.func_226278_cu_() + target.func_70047_e() - 1.1D;
		double deltaX = target.func_226277_ct_() - caster.func_226277_ct_();
		double deltaZ = target.func_226281_cx_() - caster.func_226281_cx_();
		projectile.func_70186_c(deltaX,
				targetY - projectile.func_226278_cu_() + MathHelper.func_76133_a(deltaX * deltaX + deltaZ * deltaZ) * 0.2D, deltaZ,
				speed, inaccuracy);
	}

	/**
	 * The spread is clamped to between 0.05 and 16 and sent as the burst scale: 3.0 stays 3.0,
	 * while 0.01 becomes 0.05. The count is not used as a particle count here. It is only XORed
	 * into the random seed.
	 */
	private static void spawnShockwave(ServerWorld world, double x, double y, double z, int count, double spread) {
		float scale = (float) Math.max(0.05D, Math.min(16.0D, spread));
		JutsuVisualBurstNetwork.send(world, 33,
				new Vector3d(x, y, z), new Vector3d(0.0D, 1.0D, 0.0D), scale, 24, world.field_73012_v.nextInt() ^ count, 96.0D);
	}

	/**
	 * A target is rejected if it is null, if it is the owner, or if it fails the entity-state
	 * checks. A living target is also rejected when the village PvP protection blocks it, and that
	 * check may notify.
	 */
	private static boolean isValidTarget(Entity owner, Entity target) {
		return target != null && target != owner && target.func_70089_S() && !target.func_175149_v()
				&& (!(target instanceof LivingEntity)
						|| !ShinobiPartyRelations.shouldBlockVillagePvpProtectionAndNotify(owner, (LivingEntity) target));
	}

	/**
	 * Registration is checked first, so a missing entity type throws IllegalStateException before
	 * the world and caster are examined.
	 */
	private static void validateObitoCast(World world, LivingEntity caster) {
		validateObitoRegistration();
		if (world == null || caster == null || world.field_72995_K) {
			throw new IllegalArgumentException("Obito Kamui casts require a server world and caster.");
		}
	}

	private static void validateHatakeCast(World world, LivingEntity caster) {
		validateHatakeRegistration();
		if (world == null || caster == null || world.field_72995_K) {
			throw new IllegalArgumentException("Hatake Kamui casts require a server world and caster.");
		}
	}

	private static void validateObitoRegistration() {
		if (KamuiProjectiles.OBITO_KAMUI == null) {
			throw new IllegalStateException("Obito Kamui projectile entity type is not registered.");
		}
	}

	private static void validateHatakeRegistration() {
		if (KamuiProjectiles.HATAKE_KAMUI == null) {
			throw new IllegalStateException("Hatake Kamui projectile entity type is not registered.");
		}
	}

	/**
	 * This throws for a null caster or target, a caster with no world, a client-side world, or a
	 * caster targeting itself.
	 */
	private static void validateTargetCast(LivingEntity caster, LivingEntity target, String label) {
		if (caster == null || target == null || caster.field_70170_p == null || caster.field_70170_p.field_72995_K
				|| caster == target) {
			throw new IllegalArgumentException(label + " target casts require a server caster and target.");
		}
	}

	// Repeated shockwave and damage pulses on the hit target, one stage per interval.
	private static final class HatakeKamuiPulseSequence implements JutsuTaskScheduler.Task {
		private final UUID targetId;
		private final double x;
		private final double y;
		private final double z;
		/**
		 * The stage runs from 0 up to the damage array's length. It is advanced only after a pulse
		 * has been applied.
		 */
		private int stage;

		private HatakeKamuiPulseSequence(UUID targetId, double x, double y, double z) {
			this.targetId = targetId;
			this.x = x;
			this.y = y;
			this.z = z;
		}

		/**
		 * Scheduling waits one interval before the first run, so the first pulse lands 10 ticks
		 * after impact.
		 */
		private void start(ServerWorld world, UUID ownerId) {
			JutsuTaskScheduler.schedule(world, ownerId, KAKASHI_PULSE_INTERVAL_TICKS, this);
		}

		/**
		 * The target is looked up by UUID on each run. If it is missing or no longer valid, the
		 * method returns -1, which ends the sequence. Otherwise the return value is the delay
		 * before the next run. For example, stage 0 deals 25 and returns 10, and stage 3 deals 15,
		 * reaches stage 4 and returns -1. That gives four pulses at 10, 20, 30 and 40 ticks after
		 * impact.
		 */
		@Override
		public int run(ServerWorld world, Entity owner) {
			Entity target = world.func_217461_a(this.targetId);
			if (target == null || !isValidTarget(owner, target)) {
				return -1;
			}
			int particleCount = KAKASHI_PARTICLE_COUNTS[this.stage];
			double spread = KAKASHI_PARTICLE_SPREADS[this.stage];
			spawnShockwave(world, this.x, this.y, this.z, particleCount, spread);
			ShinobiDamageFeedbackAttribution.attack(owner, target,
					ElementalJutsuDamage.forRequirement(HATAKE_REQUIREMENT_ID, owner),
					KAKASHI_DAMAGE_SEQUENCE[this.stage]);
			this.stage++;
			return this.stage >= KAKASHI_DAMAGE_SEQUENCE.length ? -1 : KAKASHI_PULSE_INTERVAL_TICKS;
		}
	}
}
