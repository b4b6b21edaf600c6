/*
 * Runs two wind techniques on the server, a fast piercing wave projectile and a channelled cone of
 * pushing wind, and draws their particle trails on the client side. Player casts go through
 * JutsuCastContext or a chakra spend, read the caster's upgrade tier and spawn a
 * VacuumWaveProjectiles or BreakthroughProjectiles entity. The tier is recorded on that entity, so
 * later damage uses the tier the cast was made with. tickVacuumWave and tickBreakthrough take a
 * spawned entity and run its block and entity hits, tier-scaled damage, pushes and, for the cone,
 * projectile reflection. The player's live cone is tracked by entity id under one persistent-data
 * key, which the cast, stop, cancel and lookup methods read or clear, and extra wave shots run
 * through JutsuTaskScheduler at ten-tick gaps.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.mcreator.iceeramen.particle.WindAirRopeParticle;
import net.mcreator.iceeramen.particle.WindAirSmokeParticle;
import net.mcreator.iceeramen.systems.jutsuforge.NatureJutsuCastUpgradeData;
import net.mcreator.iceeramen.systems.jutsuforge.NatureJutsuUpgradeEffects;
import net.mcreator.iceeramen.systems.jutsuforge.NatureJutsuUpgradeService;
import net.mcreator.iceeramen.systems.jutsuforge.NatureJutsuUpgradeTier;
import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.entity.projectile.AbstractArrowEntity;
import net.minecraft.entity.projectile.ProjectileEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.DamageSource;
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

/**
 * Static-only holder for both techniques' tuning values, spawn paths, per-tick combat logic and
 * particle helpers; the private constructor keeps it from being instantiated.
 */
public final class WindReleaseCastHelper {

	/**
	 * Requirement ids key the cast context check, the effective-tier lookup, the tier captured on
	 * each spawned entity and the damage source, so each must match the id the upgrade and
	 * requirement systems use.
	 */
	public static final String VACUUM_WAVE_REQUIREMENT_ID = "wind_release_vacuum_wave";
	public static final String BREAKTHROUGH_REQUIREMENT_ID = "wind_release_breakthrough";

	public static final double VACUUM_WAVE_CHAKRA_COST = 45.0D;
	public static final int VACUUM_WAVE_COOLDOWN_TICKS = 120;
	/**
	 * The only base damage validateVacuumWaveProjectileParameters accepts; the damage actually
	 * dealt is this value scaled by the captured tier when a hit lands.
	 */
	public static final float VACUUM_WAVE_DAMAGE = 14.0F;
	public static final int VACUUM_WAVE_KNOCKBACK = 1;
	public static final float VACUUM_WAVE_SPEED = 3.25F;
	/**
	 * tickVacuumWave ends a wave once it is more than 30 blocks from its recorded origin or has
	 * lived more than 46 flight ticks, whichever comes first.
	 */
	public static final double VACUUM_WAVE_RANGE = 30.0D;
	public static final int VACUUM_WAVE_MAX_LIFE_TICKS = 46;
	/**
	 * A wave stops after its second landed hit, so it can damage at most two targets; HIT_RADIUS
	 * is the extra reach around the swept path, and the broad search box adds a further 0.85 to
	 * it.
	 */
	public static final int VACUUM_WAVE_MAX_PIERCES = 2;
	public static final double VACUUM_WAVE_HIT_RADIUS = 1.35D;

	/**
	 * Spent once per player cast through spendChakra, before the controller is spawned.
	 */
	public static final double BREAKTHROUGH_CHAKRA_COST = 65.0D;
	public static final int BREAKTHROUGH_COOLDOWN_TICKS = 180;
	/**
	 * BREAKTHROUGH_DAMAGE is set as the controller's base damage, while targets actually take
	 * BREAKTHROUGH_PULSE_DAMAGE, scaled by tier, at most once per
	 * BREAKTHROUGH_PULSE_INTERVAL_TICKS each.
	 */
	public static final float BREAKTHROUGH_DAMAGE = 5.0F;
	public static final float BREAKTHROUGH_PULSE_DAMAGE = 1.0F;
	public static final int BREAKTHROUGH_PULSE_INTERVAL_TICKS = 10;
	public static final double BREAKTHROUGH_RANGE = 8.0D;
	/**
	 * Active tick limits: 24 for the default spawnBreakthrough overload, 100 for combat-bar player
	 * casts and 50 for NPC casts; after a stop, the server calls func_70106_y once fadeTicks
	 * passes 5.
	 */
	public static final int BREAKTHROUGH_DURATION_TICKS = 24;
	public static final int BREAKTHROUGH_VISUAL_RAMP_TICKS = 12;
	public static final int BREAKTHROUGH_MAX_CHANNEL_TICKS = 100;
	public static final int BREAKTHROUGH_NPC_CHANNEL_TICKS = 50;
	public static final int BREAKTHROUGH_FADE_TICKS = 5;
	/**
	 * Hit-cone radii: the cone widens linearly from 0.72 at the origin to 4.15 at the active
	 * range, and clipRange uses the same pair when shortening the cone against blocks.
	 */
	public static final double BREAKTHROUGH_START_RADIUS = 0.72D;
	public static final double BREAKTHROUGH_END_RADIUS = 4.15D;
	/**
	 * Visual-only vortex shape read by breakthroughVortexConeRadius; the throat and end radii
	 * bound the drawn funnel and the power bends how quickly it flares.
	 */
	public static final double BREAKTHROUGH_VORTEX_THROAT_RADIUS = 0.48D;
	public static final double BREAKTHROUGH_VORTEX_END_RADIUS = 4.15D;
	public static final double BREAKTHROUGH_VORTEX_CONE_POWER = 1.25D;
	public static final double BREAKTHROUGH_VORTEX_THROAT_FORWARD_TIGHTNESS =
			0.18D;
	/**
	 * Reflected projectiles move at their incoming speed times 1.12, clamped to [0.85, 3.60]: 0.5
	 * becomes 0.85, 2.0 becomes 2.24 and 4.0 becomes 3.60.
	 */
	private static final double BREAKTHROUGH_PROJECTILE_REFLECT_MIN_SPEED =
			0.85D;
	private static final double BREAKTHROUGH_PROJECTILE_REFLECT_MAX_SPEED =
			3.60D;
	private static final double BREAKTHROUGH_PROJECTILE_REFLECT_BOOST =
			1.12D;
	/**
	 * Persistent-data key holding the entity id of the player's current cone controller; a stored
	 * value is always positive, so 0 from the getter means absent.
	 */
	private static final String ACTIVE_BREAKTHROUGH_ENTITY_KEY =
			"iceeramen_active_breakthrough_entity";
	/**
	 * Tag type code passed with the key to func_150297_b; its name marks it as matching any
	 * numeric tag.
	 */
	private static final int TAG_ANY_NUMERIC = 99;
	private static final double TWO_PI = Math.PI * 2.0D;

	private WindReleaseCastHelper() {
		// Utility class.
	}

	/**
	 * Player cast path: the requirement is checked through JutsuCastContext.require, then chakra
	 * is spent, the first wave fires at once, extra tier shots are scheduled, the cooldown is set
	 * and a sound and muzzle burst play. The only false return shown here comes from a failed
	 * chakra spend.
	 */
	public static boolean castVacuumWave(JutsuCastContext context) {
		JutsuCastContext castContext =
				JutsuCastContext.require(context, "Wind Vacuum Wave cast",
						VACUUM_WAVE_REQUIREMENT_ID);
		ServerPlayerEntity player = castContext.getPlayer();

		// Spending comes first, so a failed spend leaves no projectile, no volley and no cooldown.
		if (!castContext.spendChakra(castContext.getRequirement().getChakraCost())) {
			return false;
		}

		// The tier is read once and handed to the first shot and to the volley, so every wave of
		// one cast carries the same tier even if upgrades change during the volley.
		NatureJutsuUpgradeTier castTier =
				NatureJutsuUpgradeService.getEffectiveTier(
						player, VACUUM_WAVE_REQUIREMENT_ID);
		// The first wave uses castSeed as is; each follow-up shot derives its own seed from it,
		// keeping one cast's visuals related but distinct.
		int castSeed = player.func_70681_au().nextInt();
		spawnVacuumWave(player.field_70170_p, player, null, castSeed,
				VACUUM_WAVE_SPEED, VACUUM_WAVE_DAMAGE,
				VACUUM_WAVE_KNOCKBACK, 0.0F, castTier);

		// A count of 1 skips the volley; any larger count must pass the volley constructor's check
		// of matching the tier and lying in 2..6, or it throws.
		int shotCount = NatureJutsuUpgradeEffects.vacuumWaveShotCount(
				castTier);
		if (shotCount > 1) {
			// The world is cast to ServerWorld here, which holds because this path only runs for a
			// ServerPlayerEntity on the server.
			new DelayedVacuumWaveVolley(castSeed, castTier, shotCount)
					.start((ServerWorld) player.field_70170_p,
							player.func_110124_au());
		}

		// The cooldown comes from the requirement, not from VACUUM_WAVE_COOLDOWN_TICKS, and is set
		// only after the first wave has spawned.
		castContext.setCooldown(castContext.getRequirement().getCooldownTicks());

		player.field_70170_p.func_184148_a(null, player.func_226277_ct_(),
				player.func_226280_cw_(), player.func_226281_cx_(),
				SoundEvents.field_187730_dW, SoundCategory.PLAYERS, 0.86F,
				1.62F + player.func_70681_au().nextFloat() * 0.18F);
		// The muzzle burst takes a fresh random seed, independent of castSeed.
		spawnVacuumMuzzle((ServerWorld) player.field_70170_p, player,
				player.func_70040_Z(), player.func_70681_au().nextInt());
		return true;
	}

	/**
	 * Combat-bar entry point: a player cast whose channel may last up to
	 * BREAKTHROUGH_MAX_CHANNEL_TICKS.
	 */
	public static boolean castBreakthroughCombatBar(Entity entity) {
		return castBreakthroughPlayer(entity, BREAKTHROUGH_MAX_CHANNEL_TICKS);
	}

	/**
	 * Returns false, spending nothing, for a non-player, for the field_72995_K side or when a cone
	 * is already active; it returns false after spending if spawnBreakthrough yields null.
	 */
	private static boolean castBreakthroughPlayer(Entity entity,
			int maxActiveTicks) {
		if (!(entity instanceof ServerPlayerEntity)
				|| entity.field_70170_p.field_72995_K) {
			return false;
		}

		ServerPlayerEntity player = (ServerPlayerEntity) entity;
		// At most one live, non-fading cone per player; getActiveBreakthrough also clears a stale
		// key as it checks, so a dead or fading controller never blocks a recast.
		if (getActiveBreakthrough(player) != null) {
			return false;
		}
		if (!spendChakra(player, BREAKTHROUGH_CHAKRA_COST)) {
			return false;
		}
		BreakthroughProjectiles.BreakthroughController controller =
				spawnBreakthrough(player.field_70170_p, player, null,
						player.func_70681_au().nextInt(), maxActiveTicks);
		if (controller == null) {
			return false;
		}

		// The id is stored only after a successful spawn, so stopBreakthroughChannel and the next
		// cast can find this controller.
		setStoredActiveEntityId(player, ACTIVE_BREAKTHROUGH_ENTITY_KEY,
				controller.func_145782_y(),
				"Wind Breakthrough active state");
		player.field_70170_p.func_184148_a(null, player.func_226277_ct_(),
				player.func_226280_cw_(), player.func_226281_cx_(),
				SoundEvents.field_187524_aN, SoundCategory.PLAYERS, 0.72F,
				1.36F + player.func_70681_au().nextFloat() * 0.18F);
		spawnBreakthroughMuzzle((ServerWorld) player.field_70170_p, player,
				player.func_70040_Z(), player.func_70681_au().nextInt());
		return true;
	}

	/**
	 * Asks the tracked controller to stop and then removes the key regardless, so the player's
	 * state is cleared even when no live controller is found; non-player entities and the
	 * field_72995_K side are ignored.
	 */
	public static void stopBreakthroughChannel(Entity entity) {
		if (!(entity instanceof ServerPlayerEntity)
				|| entity.field_70170_p.field_72995_K) {
			return;
		}

		ServerPlayerEntity player = (ServerPlayerEntity) entity;
		BreakthroughProjectiles.BreakthroughController active =
				getActiveBreakthrough(player);
		if (active != null) {
			active.requestBreakthroughStop();
		}
		player.getPersistentData().func_82580_o(
				ACTIVE_BREAKTHROUGH_ENTITY_KEY);
	}

	/**
	 * Clears the key first, then checks every loaded entity in the player's server world and
	 * cancels each controller the player owns, including fading ones and any the key no longer
	 * points at. Matches are collected into an array before any is cancelled, so the loop never
	 * walks the entity stream while cancellation may change it.
	 */
	public static void cancelBreakthroughImmediately(
			ServerPlayerEntity player) {
		// Throws IllegalArgumentException for a null player, a player without a world, or the
		// field_72995_K side.
		requireServerPlayer(player, "Wind Breakthrough exclusive cancel");
		player.getPersistentData().func_82580_o(
				ACTIVE_BREAKTHROUGH_ENTITY_KEY);
		Entity[] loaded = player.func_71121_q().getEntities()
				.filter(loadedEntity -> loadedEntity
						instanceof BreakthroughProjectiles
							.BreakthroughController)
				.toArray(Entity[]::new);
		for (Entity entity : loaded) {
			BreakthroughProjectiles.BreakthroughController controller =
					(BreakthroughProjectiles.BreakthroughController) entity;
			if (controller.isOwnedBy(player)) {
				controller.cancelImmediately();
			}
		}
	}

	/**
	 * Resolves the stored id to a controller, returning null and removing the key when the id is
	 * missing, the entity is not a controller, it fails func_70089_S, or it is already fading.
	 */
	private static BreakthroughProjectiles.BreakthroughController
			getActiveBreakthrough(ServerPlayerEntity player) {
		int entityId = getStoredActiveEntityId(player,
				ACTIVE_BREAKTHROUGH_ENTITY_KEY,
				"Wind Breakthrough active lookup");
		if (entityId == 0) {
			return null;
		}

		Entity entity = player.field_70170_p.func_73045_a(entityId);
		if (!(entity instanceof BreakthroughProjectiles.BreakthroughController)
				|| !entity.func_70089_S()) {
			player.getPersistentData().func_82580_o(
					ACTIVE_BREAKTHROUGH_ENTITY_KEY);
			return null;
		}
		BreakthroughProjectiles.BreakthroughController controller =
				(BreakthroughProjectiles.BreakthroughController) entity;
		if (controller.isBreakthroughFading()) {
			player.getPersistentData().func_82580_o(
					ACTIVE_BREAKTHROUGH_ENTITY_KEY);
			return null;
		}
		return controller;
	}

	/**
	 * Returns 0 when the key is absent; throws IllegalStateException when the key holds a
	 * non-numeric tag or a value of 0 or less, neither of which setStoredActiveEntityId ever
	 * writes.
	 */
	private static int getStoredActiveEntityId(ServerPlayerEntity player,
			String key, String source) {
		requireServerPlayer(player, source);
		CompoundNBT data = player.getPersistentData();
		if (!data.func_74764_b(key)) {
			return 0;
		}
		if (!data.func_150297_b(key, TAG_ANY_NUMERIC)) {
			throw new IllegalStateException(source
					+ " must store a numeric entity id.");
		}
		int entityId = data.func_74762_e(key);
		if (entityId <= 0) {
			throw new IllegalStateException(source
					+ " contains invalid entity id " + entityId + ".");
		}
		return entityId;
	}

	/**
	 * Rejects ids of 0 or less so that 0 can safely mean "none" to the getter.
	 */
	private static void setStoredActiveEntityId(ServerPlayerEntity player,
			String key, int entityId, String source) {
		requireServerPlayer(player, source);
		if (entityId <= 0) {
			throw new IllegalArgumentException(source
					+ " requires a positive entity id, received " + entityId
					+ ".");
		}
		player.getPersistentData().func_74768_a(key, entityId);
	}

	/**
	 * Shared precondition for every persistent-data access: a non-null player whose world is
	 * present and not on the field_72995_K side.
	 */
	private static void requireServerPlayer(ServerPlayerEntity player,
			String source) {
		if (player == null || player.field_70170_p == null
				|| player.field_70170_p.field_72995_K) {
			throw new IllegalArgumentException(source
					+ " requires a server player with a world.");
		}
	}

	/**
	 * NPC wave cast with no chakra, cooldown or active-id bookkeeping; once the guard passes,
	 * spawn problems show up as exceptions from the validators rather than a false return.
	 */
	public static boolean castVacuumWaveNpc(LivingEntity caster, LivingEntity target) {
		if (!canNpcCastWindRelease(caster, target)) return false;

		VacuumWaveProjectiles.VacuumWaveProjectile projectile = spawnVacuumWaveAtTarget(caster.field_70170_p, caster, target, caster.func_70681_au().nextInt());
		return projectile != null;
	}

	/**
	 * NPC cone cast for BREAKTHROUGH_NPC_CHANNEL_TICKS, aimed at the target, with no chakra spend
	 * and no stored active id.
	 */
	public static boolean castBreakthroughNpc(LivingEntity caster, LivingEntity target) {
		if (!canNpcCastWindRelease(caster, target)) return false;

		BreakthroughProjectiles.BreakthroughController controller = spawnBreakthrough(caster.field_70170_p, caster, target, caster.func_70681_au().nextInt(), BREAKTHROUGH_NPC_CHANNEL_TICKS);
		return controller != null;
	}

	/**
	 * Requires both entities non-null, the caster's world present and not on the field_72995_K
	 * side, both passing func_70089_S with field_70128_L unset, and both in the same world object.
	 */
	private static boolean canNpcCastWindRelease(LivingEntity caster, LivingEntity target) {
		return caster != null && target != null && caster.field_70170_p != null && !caster.field_70170_p.field_72995_K && caster.func_70089_S() && !caster.field_70128_L && target.func_70089_S()
				&& !target.field_70128_L && target.field_70170_p == caster.field_70170_p;
	}

	/**
	 * Public overload that reads the shooter's current effective tier before delegating to the
	 * tier-taking spawn.
	 */
	public static VacuumWaveProjectiles.VacuumWaveProjectile spawnVacuumWave(
			World world, LivingEntity shooter, LivingEntity target, int visualSeed,
			float speed, float damage, int knockback, float inaccuracy) {
		NatureJutsuUpgradeTier castTier =
				NatureJutsuUpgradeService.getEffectiveTier(
						shooter, VACUUM_WAVE_REQUIREMENT_ID);
		return spawnVacuumWave(world, shooter, target, visualSeed, speed,
				damage, knockback, inaccuracy, castTier);
	}

	/**
	 * Fires the follow-up waves of one cast from the scheduler; nextShotOrdinal starts at 1
	 * because castVacuumWave already fired shot 0. For shotCount 3, the first run fires ordinal 1
	 * and returns 10, and the second fires ordinal 2 and returns -1, giving three waves in all.
	 */
	private static final class DelayedVacuumWaveVolley
			implements JutsuTaskScheduler.Task {

		private final int castSeed;
		private final NatureJutsuUpgradeTier castTier;
		private final int shotCount;
		private int nextShotOrdinal = 1;

		private DelayedVacuumWaveVolley(int castSeed,
				NatureJutsuUpgradeTier castTier, int shotCount) {
			this.castSeed = castSeed;
			// A null tier is treated as TIER_0 before the count check, so the count must match
			// TIER_0's count in that case.
			this.castTier = castTier == null
					? NatureJutsuUpgradeTier.TIER_0 : castTier;
			int expected = NatureJutsuUpgradeEffects.vacuumWaveShotCount(
					this.castTier);
			if (shotCount != expected || shotCount < 2 || shotCount > 6) {
				throw new IllegalArgumentException(
						"Invalid Vacuum Wave delayed-volley shot count: "
								+ shotCount);
			}
			this.shotCount = shotCount;
		}

		private void start(ServerWorld world, UUID casterId) {
			// The first follow-up is scheduled 10 ticks after the cast, the same gap run returns
			// between later shots.
			JutsuTaskScheduler.schedule(world, casterId, 10, this);
		}

		@Override
		public int run(ServerWorld world, Entity owner) {
			if (!(owner instanceof LivingEntity) || !owner.func_70089_S()
					|| owner.field_70128_L || owner.field_70170_p != world) {
				return -1;
			}

			LivingEntity caster = (LivingEntity) owner;
			// Each ordinal adds a fixed multiple to castSeed, so ordinal 1 and ordinal 2 get
			// different seeds; int overflow just wraps, which is harmless for a visual seed.
			int visualSeed = castSeed + nextShotOrdinal * 0x045D9F3B;
			// Each follow-up has no target and zero inaccuracy, so it flies along the caster's
			// look at run time and tracks where the player is facing.
			spawnVacuumWave(world, caster, null, visualSeed,
					VACUUM_WAVE_SPEED, VACUUM_WAVE_DAMAGE,
					VACUUM_WAVE_KNOCKBACK, 0.0F, castTier);
			spawnVacuumMuzzle(world, caster, caster.func_70040_Z(), visualSeed);
			world.func_184148_a(null, caster.func_226277_ct_(),
					caster.func_226280_cw_(), caster.func_226281_cx_(),
					SoundEvents.field_187730_dW, SoundCategory.PLAYERS, 0.72F,
					1.68F + caster.func_70681_au().nextFloat() * 0.14F);

			nextShotOrdinal++;
			// Incrementing first means the check compares shots already fired, counting the
			// initial one, against shotCount.
			return nextShotOrdinal >= shotCount ? -1 : 10;
		}
	}

	/**
	 * Core wave spawn: validates world, shooter and parameters, starts at the mouth origin, aims
	 * at the target's body or along the look, then builds, configures, prepares and only then
	 * passes the projectile to func_217376_c. Invalid input throws instead of returning null.
	 */
	private static VacuumWaveProjectiles.VacuumWaveProjectile spawnVacuumWave(
			World world, LivingEntity shooter, LivingEntity target, int visualSeed,
			float speed, float damage, int knockback, float inaccuracy,
			NatureJutsuUpgradeTier castTier) {
		World serverWorld = requireVacuumWaveServerWorld(world);
		LivingEntity safeShooter =
				requireVacuumWaveShooter(shooter, serverWorld);
		validateVacuumWaveProjectileParameters(speed, damage, knockback,
				inaccuracy);

		Vector3d start = getMouthOrigin(safeShooter);
		// The target aim point is its position raised by 55% of its height; the vector is taken
		// from the mouth start, not from the shooter's position.
		Vector3d direction = target == null ? safeShooter.func_70040_Z()
				: target.func_213303_ch().func_72441_c(0.0D, target.func_213302_cg() * 0.55F, 0.0D).func_178788_d(start);
		// If the target sits at the start point and the vector is near zero, the shooter's look is
		// used instead.
		direction = safeNormalize(direction, safeShooter.func_70040_Z());

		VacuumWaveProjectiles.VacuumWaveProjectile projectile =
				new VacuumWaveProjectiles.VacuumWaveProjectile(
						validateVacuumWaveRegistration(), safeShooter,
						serverWorld);
		configureVacuumWave(projectile, safeShooter, visualSeed, damage,
				knockback, castTier);
		projectile.prepareVacuumWave(safeShooter, target, start, direction,
				speed, inaccuracy);
		serverWorld.func_217376_c(projectile);
		return projectile;
	}

	/**
	 * NPC helper that uses the standard speed, damage and knockback with inaccuracy 4.0, so NPC
	 * shots spread instead of tracking perfectly.
	 */
	public static VacuumWaveProjectiles.VacuumWaveProjectile spawnVacuumWaveAtTarget(World world, LivingEntity shooter, LivingEntity target, int visualSeed) {
		return spawnVacuumWave(world, shooter, target, visualSeed, VACUUM_WAVE_SPEED, VACUUM_WAVE_DAMAGE, VACUUM_WAVE_KNOCKBACK, 4.0F);
	}

	/**
	 * Public overload that looks up the shooter's current tier and captures it on the projectile.
	 */
	public static void configureVacuumWave(VacuumWaveProjectiles.VacuumWaveProjectile projectile,
			Entity shooter, int visualSeed, float damage, int knockback) {
		configureVacuumWave(projectile, shooter, visualSeed, damage,
				knockback, NatureJutsuUpgradeService.getEffectiveTier(
						shooter, VACUUM_WAVE_REQUIREMENT_ID));
	}

	/**
	 * Sets the owner, captures the tier under the wave requirement id, sets base damage from
	 * VACUUM_WAVE_DAMAGE, the given knockback, the boolean flags, no pickup, and the visual seed.
	 */
	private static void configureVacuumWave(
			VacuumWaveProjectiles.VacuumWaveProjectile projectile,
			Entity shooter, int visualSeed, float damage, int knockback,
			NatureJutsuUpgradeTier castTier) {
		projectile.func_212361_a(shooter);
		NatureJutsuCastUpgradeData.capture(projectile,
				VACUUM_WAVE_REQUIREMENT_ID, castTier);
		projectile.func_70239_b(VACUUM_WAVE_DAMAGE);
		projectile.func_70240_a(knockback);
		projectile.func_174810_b(true);
		projectile.func_70243_d(false);
		projectile.func_189654_d(true);
		projectile.func_203045_n(true);
		projectile.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
		projectile.setVacuumWaveVisual(visualSeed);
	}

	/**
	 * Throws if the entity type is null or has no registry name, so a spawn before registration
	 * fails at once.
	 */
	private static EntityType<VacuumWaveProjectiles.VacuumWaveProjectile>
			validateVacuumWaveRegistration() {
		if (VacuumWaveProjectiles.VACUUM_WAVE == null
				|| VacuumWaveProjectiles.VACUUM_WAVE.getRegistryName()
						== null) {
			throw new IllegalStateException(
					"Vacuum Wave projectile entity type is not registered.");
		}
		return VacuumWaveProjectiles.VACUUM_WAVE;
	}

	/**
	 * Null worlds throw IllegalArgumentException and worlds on the field_72995_K side throw
	 * IllegalStateException.
	 */
	private static World requireVacuumWaveServerWorld(World world) {
		if (world == null) {
			throw new IllegalArgumentException(
					"Vacuum Wave projectile spawn requires a world.");
		}
		if (world.field_72995_K) {
			throw new IllegalStateException(
					"Vacuum Wave projectile spawn requires server-side execution.");
		}
		return world;
	}

	/**
	 * The shooter must be non-null, in exactly the given world and pass func_70089_S.
	 */
	private static LivingEntity requireVacuumWaveShooter(
			LivingEntity shooter, World world) {
		if (shooter == null) {
			throw new IllegalArgumentException(
					"Vacuum Wave projectile spawn requires a shooter.");
		}
		if (shooter.field_70170_p != world) {
			throw new IllegalStateException(
					"Vacuum Wave projectile spawn requires the shooter and projectile world to match.");
		}
		if (!shooter.func_70089_S()) {
			throw new IllegalStateException(
					"Vacuum Wave projectile spawn requires a live shooter.");
		}
		return shooter;
	}

	/**
	 * Speed must be finite and above 0, knockback 0 or more, and inaccuracy finite and 0 or more;
	 * NaN fails the finiteness checks. Damage must equal VACUUM_WAVE_DAMAGE exactly, because the
	 * per-tier change is applied at hit time from the captured tier, not by callers.
	 */
	private static void validateVacuumWaveProjectileParameters(
			float speed, float damage, int knockback, float inaccuracy) {
		if (!Float.isFinite(speed) || speed <= 0.0F) {
			throw new IllegalArgumentException(
					"Vacuum Wave projectile speed must be positive and finite: "
							+ speed);
		}
		if (!Float.isFinite(damage)
				|| Float.compare(damage, VACUUM_WAVE_DAMAGE) != 0) {
			throw new IllegalArgumentException(
					"Vacuum Wave projectile damage must equal the authored base "
							+ VACUUM_WAVE_DAMAGE + ": " + damage);
		}
		if (knockback < 0) {
			throw new IllegalArgumentException(
					"Vacuum Wave projectile knockback must be non-negative: "
							+ knockback);
		}
		if (!Float.isFinite(inaccuracy) || inaccuracy < 0.0F) {
			throw new IllegalArgumentException(
					"Vacuum Wave projectile inaccuracy must be non-negative and finite: "
							+ inaccuracy);
		}
	}

	/**
	 * Same registration guard as the wave: a null type or a missing registry name throws.
	 */
	private static EntityType<BreakthroughProjectiles.BreakthroughController>
			validateBreakthroughRegistration() {
		if (BreakthroughProjectiles.BREAKTHROUGH == null
				|| BreakthroughProjectiles.BREAKTHROUGH
						.getRegistryName() == null) {
			throw new IllegalStateException(
					"Breakthrough controller entity type is not registered.");
		}
		return BreakthroughProjectiles.BREAKTHROUGH;
	}

	/**
	 * Default overload with BREAKTHROUGH_DURATION_TICKS as the active limit.
	 */
	public static BreakthroughProjectiles.BreakthroughController spawnBreakthrough(
			World world, LivingEntity caster, LivingEntity target,
			int visualSeed) {
		return spawnBreakthrough(world, caster, target, visualSeed,
				BREAKTHROUGH_DURATION_TICKS);
	}

	/**
	 * Spawns a cone controller whose reach comes from the caster's tier, clipped against blocks.
	 * When the clipped range is more than 0.35 short of the maximum, an impact burst marks where
	 * the wind hits. With a maximum of 8 and a clip at 5, 5 is below 7.65, so a burst appears 5
	 * blocks along the direction; a clip at 7.8 gives no burst.
	 */
	public static BreakthroughProjectiles.BreakthroughController spawnBreakthrough(
			World world, LivingEntity caster, LivingEntity target,
			int visualSeed, int maxActiveTicks) {
		World serverWorld = requireBreakthroughServerWorld(world);
		LivingEntity safeCaster =
				requireBreakthroughCaster(caster, serverWorld);
		NatureJutsuUpgradeTier castTier =
				NatureJutsuUpgradeService.getEffectiveTier(
						safeCaster, BREAKTHROUGH_REQUIREMENT_ID);
		double maximumRange =
				NatureJutsuUpgradeEffects.breakthroughRange(castTier);

		// The origin sits 0.18 past the mouth point along the normalized look, falling back to +Z
		// when the look is near zero.
		Vector3d origin = getMouthOrigin(safeCaster)
				.func_178787_e(safeNormalize(safeCaster.func_70040_Z(),
						new Vector3d(0.0D, 0.0D, 1.0D)).func_186678_a(0.18D));
		// The cone aims at half the target's height, a little lower than the wave's 55% point.
		Vector3d direction = target == null ? safeCaster.func_70040_Z()
				: target.func_213303_ch().func_72441_c(0.0D, target.func_213302_cg() * 0.50F, 0.0D).func_178788_d(origin);
		direction = safeNormalize(direction, safeCaster.func_70040_Z());

		// The clipped distance is narrowed to float here and stored on the controller, and the
		// burst check below compares that float with the double maximum.
		float clippedRange = (float) clipRange(serverWorld, safeCaster, origin, direction, maximumRange);

		BreakthroughProjectiles.BreakthroughController controller =
				new BreakthroughProjectiles.BreakthroughController(
						validateBreakthroughRegistration(), safeCaster,
						serverWorld);
		configureBreakthrough(controller, safeCaster, visualSeed, castTier);
		controller.prepareBreakthrough(safeCaster, target, origin, direction,
				clippedRange, maxActiveTicks);
		serverWorld.func_217376_c(controller);

		if (clippedRange < maximumRange - 0.35D) {
			Vector3d end = origin.func_178787_e(direction.func_186678_a(clippedRange));
			spawnBreakthroughImpact(serverWorld, end.field_72450_a, end.field_72448_b, end.field_72449_c, direction.func_186678_a(-1.0D), 0.72F);
		}
		return controller;
	}

	/**
	 * Same world guard as the wave: null throws IllegalArgumentException and the field_72995_K
	 * side throws IllegalStateException.
	 */
	private static World requireBreakthroughServerWorld(World world) {
		if (world == null) {
			throw new IllegalArgumentException(
					"Breakthrough spawn requires a world.");
		}
		if (world.field_72995_K) {
			throw new IllegalStateException(
					"Breakthrough spawn requires server-side execution.");
		}
		return world;
	}

	/**
	 * The caster must be non-null, in exactly this world and pass func_70089_S.
	 */
	private static LivingEntity requireBreakthroughCaster(
			LivingEntity caster, World world) {
		if (caster == null) {
			throw new IllegalArgumentException(
					"Breakthrough spawn requires a caster.");
		}
		if (caster.field_70170_p != world) {
			throw new IllegalStateException(
					"Breakthrough spawn requires the caster and controller world to match.");
		}
		if (!caster.func_70089_S()) {
			throw new IllegalStateException(
					"Breakthrough spawn requires a live caster.");
		}
		return caster;
	}

	/**
	 * Public overload that reads the caster's current tier before configuring.
	 */
	public static void configureBreakthrough(
			BreakthroughProjectiles.BreakthroughController controller,
			Entity caster, int visualSeed) {
		configureBreakthrough(controller, caster, visualSeed,
				NatureJutsuUpgradeService.getEffectiveTier(
						caster, BREAKTHROUGH_REQUIREMENT_ID));
	}

	/**
	 * Sets the owner, captures the tier under the cone requirement id, base damage
	 * BREAKTHROUGH_DAMAGE, zero knockback, the same flags as the wave, no pickup, and the visual
	 * seed.
	 */
	private static void configureBreakthrough(
			BreakthroughProjectiles.BreakthroughController controller,
			Entity caster, int visualSeed, NatureJutsuUpgradeTier castTier) {
		controller.func_212361_a(caster);
		NatureJutsuCastUpgradeData.capture(controller,
				BREAKTHROUGH_REQUIREMENT_ID, castTier);
		controller.func_70239_b(BREAKTHROUGH_DAMAGE);
		controller.func_70240_a(0);
		controller.func_174810_b(true);
		controller.func_70243_d(false);
		controller.func_189654_d(true);
		controller.func_203045_n(true);
		controller.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
		controller.setBreakthroughVisual(visualSeed);
	}

	/**
	 * Per-tick wave logic. Pickup and the two flags are set again every tick, and on the
	 * field_72995_K side only the trail is drawn. On the server, a missing caster ends the wave.
	 * Otherwise flightTicks advances, the path from the previous to the current position is traced
	 * for blocks and then entities, and range, lifetime and grounding are checked last.
	 */
	public static void tickVacuumWave(VacuumWaveProjectiles.VacuumWaveProjectile projectile) {
		projectile.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
		projectile.func_189654_d(true);
		projectile.func_203045_n(true);

		if (projectile.field_70170_p.field_72995_K) {
			spawnVacuumClientTrail(projectile);
			return;
		}

		LivingEntity owner = projectile.getVacuumWaveCaster();
		if (owner == null) {
			projectile.func_70106_y();
			return;
		}
		projectile.flightTicks++;

		Vector3d start = new Vector3d(projectile.field_70169_q, projectile.field_70167_r, projectile.field_70166_s);
		Vector3d end = projectile.func_213303_ch();
		Vector3d direction = safeNormalize(projectile.getWindDirection(), projectile.func_213322_ci());

		// The ray runs 0.45 past the current position, so a block just ahead is struck this tick
		// and the wave never visibly enters it; fluids are ignored.
		BlockRayTraceResult blockHit = projectile.field_70170_p.func_217299_a(new RayTraceContext(start, end.func_178787_e(direction.func_186678_a(0.45D)), RayTraceContext.BlockMode.COLLIDER,
				RayTraceContext.FluidMode.NONE, projectile));
		// A block hit plays the impact at the hit point, facing back along the flight, then calls
		// func_70106_y before any entity is tested, so a wall shields targets behind it on the
		// same tick.
		if (blockHit != null && blockHit.func_216346_c() == RayTraceResult.Type.BLOCK) {
			Vector3d hit = blockHit.func_216347_e();
			spawnVacuumImpact(projectile.field_70170_p, hit.field_72450_a, hit.field_72448_b, hit.field_72449_c, direction.func_186678_a(-1.0D), 0.90F);
			projectile.func_70106_y();
			return;
		}

		applyVacuumWaveHits(projectile, owner, start, end, direction);

		// Distance is measured from the recorded origin, not summed along the path, so a wave at
		// 30.1 blocks or on flight tick 47 is ended even if it hit nothing.
		if (projectile.getOrigin().func_72438_d(projectile.func_213303_ch()) > VACUUM_WAVE_RANGE || projectile.flightTicks > VACUUM_WAVE_MAX_LIFE_TICKS
				|| projectile.hasLandedInGround()) {
			projectile.func_70106_y();
		}
	}

	/**
	 * Per-tick cone logic. Motion is zeroed every tick so the controller stays put while its
	 * origin is re-aimed instead. On the field_72995_K side only the life or fade counter
	 * advances, keeping visual timing in step, and the trail is drawn. On the server a fading cone
	 * only counts down.
	 */
	public static void tickBreakthrough(
			BreakthroughProjectiles.BreakthroughController controller) {
		controller.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
		controller.func_189654_d(true);
		controller.func_203045_n(true);
		controller.func_213293_j(0.0D, 0.0D, 0.0D);

		if (controller.field_70170_p.field_72995_K) {
			if (controller.isBreakthroughFading()) {
				controller.fadeTicks++;
			} else {
				controller.lifeTicks++;
			}
			spawnBreakthroughClientTrail(controller);
			return;
		}
		if (controller.isBreakthroughFading()) {
			controller.fadeTicks++;
			// func_70106_y is called once fadeTicks exceeds BREAKTHROUGH_FADE_TICKS, on the sixth
			// fading tick.
			if (controller.fadeTicks > BREAKTHROUGH_FADE_TICKS) {
				controller.func_70106_y();
			}
			return;
		}

		LivingEntity caster = refreshBreakthroughAim(controller);
		if (caster == null || !caster.func_70089_S()
				|| controller.lifeTicks >= controller.getMaxActiveTicks()) {
			controller.requestBreakthroughStop();
			return;
		}
		controller.lifeTicks++;
		applyBreakthroughPressure(controller, caster);
	}

	/**
	 * Re-aims the cone each tick from the caster's current mouth point, toward a live target or
	 * along the look. The range comes from the tier captured at cast time, not the caster's
	 * current tier, and is clipped against blocks again. Returns null when the caster is missing
	 * or fails func_70089_S.
	 */
	private static LivingEntity refreshBreakthroughAim(
			BreakthroughProjectiles.BreakthroughController controller) {
		LivingEntity caster = controller.getBreakthroughCaster();
		if (caster == null || !caster.func_70089_S()) {
			return null;
		}
		Vector3d origin = getMouthOrigin(caster).func_178787_e(
				safeNormalize(caster.func_70040_Z(),
						new Vector3d(0.0D, 0.0D, 1.0D))
						.func_186678_a(0.18D));
		LivingEntity target = controller.getBreakthroughTarget();
		// A target that has died or gone falls back to the caster's look, so NPC cones keep
		// blowing where the caster faces.
		Vector3d direction = target != null && target.func_70089_S()
				? target.func_213303_ch().func_72441_c(0.0D,
						target.func_213302_cg() * 0.50F, 0.0D)
						.func_178788_d(origin) : caster.func_70040_Z();
		direction = safeNormalize(direction, caster.func_70040_Z());
		NatureJutsuUpgradeTier castTier = NatureJutsuCastUpgradeData
				.getCapturedTier(controller,
						BREAKTHROUGH_REQUIREMENT_ID);
		double maximumRange =
				NatureJutsuUpgradeEffects.breakthroughRange(castTier);
		float clippedRange = (float) clipRange(controller.field_70170_p,
				caster, origin, direction, maximumRange);
		controller.updateBreakthroughAim(origin, direction, clippedRange);
		return caster;
	}

	/**
	 * Hits every valid, not-yet-hit living entity whose nearest part comes within reach of this
	 * tick's swept segment and has line of effect from the closest point on that segment. A landed
	 * hit marks the target, pushes it and plays an impact, and the second mark ends the wave.
	 */
	private static void applyVacuumWaveHits(VacuumWaveProjectiles.VacuumWaveProjectile projectile, LivingEntity owner, Vector3d start, Vector3d end, Vector3d direction) {
		// The broad box spans the segment padded by 1.35 + 0.85 = 2.2 blocks on every side, wide
		// enough for the per-part distance test below.
		AxisAlignedBB bounds = new AxisAlignedBB(
				Math.min(start.field_72450_a, end.field_72450_a),
				Math.min(start.field_72448_b, end.field_72448_b),
				Math.min(start.field_72449_c, end.field_72449_c),
				Math.max(start.field_72450_a, end.field_72450_a),
				Math.max(start.field_72448_b, end.field_72448_b),
				Math.max(start.field_72449_c, end.field_72449_c)
		).func_186662_g(VACUUM_WAVE_HIT_RADIUS + 0.85D);

		// The scope wraps the whole loop in try-with-resources, so every damage call inside is
		// tagged with this wave's id and owner, and it is closed even on the early return.
		try (JutsuEffectContext.Scope ignored = JutsuEffectContext.enterDirect(
				VACUUM_WAVE_REQUIREMENT_ID,
				projectile.func_110124_au(), owner)) {
		for (LivingEntity target : MultipartCombatTargets.livingEntities(
				projectile.field_70170_p, bounds,
				candidate -> isValidTarget(owner, candidate)
						&& !projectile.hasHit(candidate))) {
			// A target counts when any part's box centre lies within 1.35 plus half the larger of
			// func_216364_b and func_216362_d of the segment, so bigger parts are reached from
			// further out.
			if (!MultipartCombatTargets.anyBounds(target,
					box -> distanceToSegment(box.func_189972_c(), start,
							end) <= VACUUM_WAVE_HIT_RADIUS
									+ Math.max(box.func_216364_b(),
											box.func_216362_d()) * 0.5D)) {
				continue;
			}
			// Projects the nearest part's centre onto the segment, clamped to its ends. With start
			// (0,0,0), end (3,0,0) and centre (2,1,0), the dot product 6 over length² 9 gives
			// 0.667, so the origin is (2,0,0). A centre behind the start clamps to the start, and
			// a near-zero segment uses the start directly.
			Vector3d segment = end.func_178788_d(start);
			double segmentLengthSquared = segment.func_189985_c();
			Vector3d targetCenter = MultipartCombatTargets.nearestBounds(
					target, start).func_189972_c();
			double segmentFraction = segmentLengthSquared < 1.0E-8D ? 0.0D
					: MathHelper.func_151237_a(
							targetCenter.func_178788_d(start)
									.func_72430_b(segment)
									/ segmentLengthSquared, 0.0D, 1.0D);
			Vector3d lineOfEffectOrigin = start.func_178787_e(
					segment.func_186678_a(segmentFraction));
			if (!JutsuRadialCombat.hasAreaLineOfEffect(projectile.field_70170_p,
					lineOfEffectOrigin, target)) {
				continue;
			}
			// Damage is tier-scaled from the captured tier; a rejected attack leaves the target
			// unmarked, so it can still be hit on a later tick of this flight.
			if (!attackBypassingLocalIFrames(target,
					ElementalJutsuDamage.forRequirement(
							VACUUM_WAVE_REQUIREMENT_ID, owner),
					NatureJutsuUpgradeEffects.damageAt(
							VACUUM_WAVE_DAMAGE,
							NatureJutsuCastUpgradeData.getCapturedTier(
									projectile, VACUUM_WAVE_REQUIREMENT_ID),
							NatureJutsuUpgradeEffects.DamageCurve
									.VACUUM_WAVE_HIT))) {
				continue;
			}
			// The target is marked before the push, so the pierce count below includes this hit.
			projectile.markHit(target);
			// The push is 0.28 along the flight with a 0.055 lift, fixed regardless of tier.
			Vector3d push = direction.func_186678_a(0.28D).func_72441_c(0.0D, 0.055D, 0.0D);
			target.func_70024_g(push.field_72450_a, push.field_72448_b, push.field_72449_c);
			target.field_70133_I = true;
			spawnVacuumImpact(projectile.field_70170_p, target.func_226277_ct_(), target.func_226278_cu_() + target.func_213302_cg() * 0.55F, target.func_226281_cx_(), direction.func_186678_a(-1.0D), 1.0F);
			// Reaching two hits calls func_70106_y and returns right away, so later candidates on
			// this tick are skipped.
			if (projectile.getPierceHits() >= VACUUM_WAVE_MAX_PIERCES) {
				projectile.func_70106_y();
				return;
			}
		}
		}
	}

	/**
	 * Applies one tick of cone pressure: finds candidates in a box around the origin, keeps those
	 * inside the growing cone with line of effect, pulses damage every 10 ticks per target, and
	 * pushes only targets whose last pulse landed. Projectiles inside the cone are then reflected
	 * under the same effect scope.
	 */
	private static void applyBreakthroughPressure(BreakthroughProjectiles.BreakthroughController controller, LivingEntity caster) {
		Vector3d origin = controller.getOrigin();
		Vector3d direction = controller.getWindDirection();
		float ageProgress = controller.getVisualProgress(0.0F);
		// The active range grows with visual progress. At range 8 and progress 1 the search
		// half-width is 8 + 4.15 + 1 = 13.15, and at progress 0 it is 2.8 + 5.15 = 7.95; the
		// vertical half-height is fixed at 4.5.
		double activeRange = breakthroughActiveRange(
				controller.getBreakthroughRange(), ageProgress);
		// Pad the search box by the cone's end radius so wide cone edges are included.
		double search = activeRange + BREAKTHROUGH_END_RADIUS + 1.0D;
		AxisAlignedBB bounds = new AxisAlignedBB(origin.field_72450_a - search, origin.field_72448_b - 4.5D, origin.field_72449_c - search, origin.field_72450_a + search,
				origin.field_72448_b + 4.5D, origin.field_72449_c + search);

		// A missing live owner stops the cone before any damage, so no hit is ever credited to a
		// missing owner.
		Entity owner = JutsuOwnerLifecycle.getLiveOwner(controller.field_70170_p, caster);
		if (owner == null) {
			controller.requestBreakthroughStop();
			return;
		}
		try (JutsuEffectContext.Scope ignored = JutsuEffectContext.enterDirect(
				BREAKTHROUGH_REQUIREMENT_ID,
				controller.func_110124_au(), owner)) {
		// Each candidate must share the world, have a part that touches the box, pass
		// isValidTarget and lie inside the cone, checked in that order.
		for (LivingEntity target : controller.getLivingCandidates(bounds)) {
			if (target.field_70170_p != controller.field_70170_p
					|| !MultipartCombatTargets.anyBounds(target,
							bounds::func_72326_a)
					|| !isValidTarget(owner, target)
					|| !isInsideBreakthrough(origin, direction, activeRange,
							target)) {
				continue;
			}
			// Multipart roots use their first part that is both in the cone and visible from the
			// origin; null means no part qualifies, and the target is skipped this tick.
			Vector3d center = breakthroughContact(controller.field_70170_p,
					origin, direction, activeRange, target);
			if (center == null) {
				continue;
			}
			// Forward distance is clamped at 0, so rangeFactor is 1 at or behind the origin and
			// falls linearly to 0 at the active range; forward 2 with range 8 gives 0.75.
			double forward = Math.max(0.0D, center.func_178788_d(origin).func_72430_b(direction));
			// A blocked line revokes the target's authorization, so it is not pushed again until a
			// later pulse lands.
			if (!JutsuRadialCombat.hasAreaLineOfEffect(
					controller.field_70170_p, origin, target)) {
				controller.setPressureAuthorized(target, false);
				continue;
			}
			double rangeFactor = Math.max(0.0D, 1.0D - forward / Math.max(1.0D, activeRange));
			boolean wallBlocked =
					YamatoWoodLockingWallCastHelper.isOutsideEffectBlocked(
							owner, target);

			// Every BREAKTHROUGH_PULSE_INTERVAL_TICKS the target takes a tier-scaled pulse, and
			// its push authorization becomes "damage landed and not wall-blocked". Between pulses
			// a wall block still revokes it, so a target that resisted or hid behind the wall is
			// not pushed on free ticks.
			if (controller.shouldPulseTarget(target,
					BREAKTHROUGH_PULSE_INTERVAL_TICKS)) {
				boolean damaged = attackBypassingLocalIFrames(target,
						ElementalJutsuDamage.forRequirement(
								BREAKTHROUGH_REQUIREMENT_ID, owner),
						NatureJutsuUpgradeEffects.damageAt(
								BREAKTHROUGH_PULSE_DAMAGE,
								NatureJutsuCastUpgradeData.getCapturedTier(
										controller,
										BREAKTHROUGH_REQUIREMENT_ID),
								NatureJutsuUpgradeEffects.DamageCurve
										.BREAKTHROUGH_PULSE));
				controller.setPressureAuthorized(target,
						damaged && !wallBlocked);
			} else if (wallBlocked) {
				controller.setPressureAuthorized(target, false);
			}
			if (wallBlocked
					|| !controller.isPressureAuthorized(target)) {
				continue;
			}

			// Push strength scales with nearness: forward 0.18 + 0.38·rangeFactor and lift 0.045 +
			// 0.12·rangeFactor, so rangeFactor 0.75 gives 0.465 forward and 0.135 up.
			Vector3d push = direction.func_186678_a(0.18D + 0.38D * rangeFactor)
					.func_72441_c(0.0D, 0.045D + 0.12D * rangeFactor, 0.0D);
			target.func_70066_B();
			target.func_70024_g(push.field_72450_a, push.field_72448_b, push.field_72449_c);
			target.field_70133_I = true;
		}
		// Projectiles are handled after living targets, inside the same scope and with the same
		// box and active range.
		disruptProjectiles(controller, origin, direction, activeRange,
				bounds, owner);
		}
	}

	/**
	 * Reflects each candidate projectile that shares the world, touches the box, passes
	 * isReflectableProjectile and whose centre lies in the cone. The cone test is padded by the
	 * larger of func_213311_cf and func_213302_cg, so big projectiles are caught at the edges.
	 */
	private static void disruptProjectiles(
			BreakthroughProjectiles.BreakthroughController controller,
			Vector3d origin, Vector3d direction, double activeRange,
			AxisAlignedBB bounds, Entity caster) {
		for (ProjectileEntity projectile :
				controller.getProjectileCandidates(bounds)) {
			if (projectile.field_70170_p != controller.field_70170_p
					|| !bounds.func_72326_a(projectile.func_174813_aQ())
					|| !isReflectableProjectile(
							projectile, controller, caster)) {
				continue;
			}
			Vector3d center = projectile.func_213303_ch()
					.func_72441_c(0.0D, projectile.func_213302_cg() * 0.5F,
							0.0D);
			float collisionPadding = Math.max(projectile.func_213311_cf(),
					projectile.func_213302_cg());
			if (!isPointInsideBreakthrough(origin, direction, activeRange,
					center, collisionPadding)) {
				continue;
			}

			reflectProjectile(controller, projectile, caster, center, direction);
		}
	}

	/**
	 * Excludes null or dead projectiles, the controller itself, any other cone controller, and a
	 * charging GreatFireball or WaterDragon. Of the rest, only projectiles the caster owns, by
	 * identity or UUID, are spared; a null caster or an unowned projectile can always be
	 * reflected.
	 */
	private static boolean isReflectableProjectile(
			ProjectileEntity projectile,
			BreakthroughProjectiles.BreakthroughController controller,
			Entity caster) {
		if (projectile == null || projectile == controller
				|| !projectile.func_70089_S()) {
			return false;
		}

		if (projectile
				instanceof BreakthroughProjectiles.BreakthroughController) {
			return false;
		}

		if (projectile instanceof GreatFireballProjectiles.GreatFireballProjectile
				&& ((GreatFireballProjectiles.GreatFireballProjectile) projectile).isCharging()) {
			return false;
		}

		if (projectile instanceof WaterDragonProjectiles.WaterDragonProjectile
				&& ((WaterDragonProjectiles.WaterDragonProjectile) projectile).isCharging()) {
			return false;
		}

		Entity projectileOwner = projectile.func_234616_v_();
		return caster == null || projectileOwner == null
				|| !sameEntity(caster, projectileOwner);
	}

	/**
	 * Sends the projectile back at its original owner's body, or along the wind when that owner is
	 * missing or fails func_70089_S. It sets the clamped reflected speed, makes the caster the new
	 * owner, applies arrow-specific settings and plays a reflection cue.
	 */
	private static void reflectProjectile(
			BreakthroughProjectiles.BreakthroughController controller,
			ProjectileEntity projectile, Entity caster,
			Vector3d projectileCenter, Vector3d windDirection) {
		// The owner is read before func_212361_a changes it, which is what lets the reflection aim
		// back at the shooter.
		Entity originalOwner = projectile.func_234616_v_();
		Vector3d fallback = safeNormalize(windDirection,
				new Vector3d(0.0D, 0.0D, 1.0D));
		Vector3d target = getEntityCenter(originalOwner);
		Vector3d reflectDirection = target == null ? fallback
				: safeNormalize(target.func_178788_d(projectileCenter),
						fallback);
		double currentSpeed = projectile.func_213322_ci().func_72433_c();
		double reflectedSpeed = MathHelper.func_151237_a(
				currentSpeed * BREAKTHROUGH_PROJECTILE_REFLECT_BOOST,
				BREAKTHROUGH_PROJECTILE_REFLECT_MIN_SPEED,
				BREAKTHROUGH_PROJECTILE_REFLECT_MAX_SPEED);
		Vector3d reflectedMotion =
				reflectDirection.func_186678_a(reflectedSpeed);

		if (caster != null) {
			projectile.func_212361_a(caster);
		}
		// Arrows also lose pickup and get func_203045_n(false), where spawned wind entities use
		// true; other projectiles only get func_189654_d(true).
		if (projectile instanceof AbstractArrowEntity) {
			AbstractArrowEntity arrow = (AbstractArrowEntity) projectile;
			arrow.field_70251_a =
					AbstractArrowEntity.PickupStatus.DISALLOWED;
			arrow.func_189654_d(true);
			arrow.func_203045_n(false);
		} else {
			projectile.func_189654_d(true);
		}
		projectile.func_213317_d(reflectedMotion);
		projectile.field_70160_al = true;
		projectile.field_70133_I = true;
		spawnProjectileReflectionCue(controller.field_70170_p,
				projectileCenter, reflectDirection);
	}

	/**
	 * Entities match by reference or by equal UUID; both arguments must be non-null, which the
	 * only caller ensures.
	 */
	private static boolean sameEntity(Entity first, Entity second) {
		return first == second
				|| first.func_110124_au().equals(second.func_110124_au());
	}

	/**
	 * Returns the point at 55% of the entity's height, or null when the entity is null or fails
	 * func_70089_S.
	 */
	private static Vector3d getEntityCenter(Entity entity) {
		if (entity == null || !entity.func_70089_S()) {
			return null;
		}
		return entity.func_213303_ch().func_72441_c(0.0D,
				entity.func_213302_cg() * 0.55F, 0.0D);
	}

	/**
	 * Only a ServerWorld sends the network burst and plays the sound, so a client world does
	 * nothing here.
	 */
	private static void spawnProjectileReflectionCue(World world,
			Vector3d center, Vector3d direction) {
		if (!(world instanceof ServerWorld)) {
			return;
		}
		ServerWorld serverWorld = (ServerWorld) world;
		Random random = serverWorld.field_73012_v;
		Vector3d normalized = safeNormalize(direction,
				new Vector3d(0.0D, 0.0D, 1.0D));
		JutsuVisualBurstNetwork.send(serverWorld, 5, center, normalized, 1.0F,
				0, random.nextInt(), 64.0D);
		serverWorld.func_184148_a(null, center.field_72450_a,
				center.field_72448_b, center.field_72449_c,
				SoundEvents.field_187730_dW, SoundCategory.PLAYERS, 0.52F,
				1.62F + random.nextFloat() * 0.18F);
	}

	/**
	 * Multipart roots count when any part box meets the cone; other entities are tested as a
	 * single point at 52% of their height, padded by func_213311_cf.
	 */
	private static boolean isInsideBreakthrough(Vector3d origin, Vector3d direction, double range, LivingEntity target) {
		if (MultipartCombatTargets.isMovementRoot(target)) {
			return MultipartCombatTargets.anyBounds(target,
					surface -> JutsuAreaIntersection.cone(origin, direction,
							range, BREAKTHROUGH_START_RADIUS,
							BREAKTHROUGH_END_RADIUS, surface));
		}
		return isPointInsideBreakthrough(origin, direction, range,
				target.func_213303_ch().func_72441_c(0.0D,
						target.func_213302_cg() * 0.52F, 0.0D),
				target.func_213311_cf());
	}

	/**
	 * Non-root entities use their half-height point without a line test, since the caller already
	 * checks line of effect to the whole target.
	 */
	private static Vector3d breakthroughContact(World world, Vector3d origin,
			Vector3d direction, double range, LivingEntity target) {
		if (!MultipartCombatTargets.isMovementRoot(target)) {
			return target.func_213303_ch().func_72441_c(0.0D,
					target.func_213302_cg() * 0.5F, 0.0D);
		}
		for (AxisAlignedBB surface : MultipartCombatTargets.bounds(target)) {
			if (JutsuAreaIntersection.cone(origin, direction, range,
					BREAKTHROUGH_START_RADIUS,
					BREAKTHROUGH_END_RADIUS, surface)
					&& JutsuRadialCombat.hasAreaLineOfEffect(world, origin,
							target, surface::equals)) {
				return surface.func_189972_c();
			}
		}
		return null;
	}

	/**
	 * A point is inside when its forward distance lies in [-0.35, range + width] and its distance
	 * from the axis is within the cone radius at that depth plus half the width. With range 8,
	 * forward 4 and width 0.6, progress 0.5 gives radius 2.435, so the limit is 2.735² ≈ 7.48; a
	 * side offset of 2.5 (6.25) is inside.
	 */
	private static boolean isPointInsideBreakthrough(Vector3d origin, Vector3d direction, double range, Vector3d point,
			float width) {
		Vector3d offset = point.func_178788_d(origin);
		double forward = offset.func_72430_b(direction);
		if (forward < -0.35D || forward > range + width) {
			return false;
		}
		double sideSq = Math.max(0.0D, offset.func_189985_c() - forward * forward);
		// Dividing by at least 1 avoids a near-zero range blowing up progress; a cone shorter than
		// one block therefore never reaches its full end radius.
		double progress = Math.max(0.0D, Math.min(1.0D, forward / Math.max(1.0D, range)));
		double radius = BREAKTHROUGH_START_RADIUS + (BREAKTHROUGH_END_RADIUS - BREAKTHROUGH_START_RADIUS) * progress;
		return sideSq <= (radius + width * 0.5D) * (radius + width * 0.5D);
	}

	/**
	 * Sends an impact burst and plays a sound scaled by scale on a ServerWorld only; a near-zero
	 * direction falls back to straight up.
	 */
	public static void spawnVacuumImpact(World world, double x, double y, double z, Vector3d impactDirection, float scale) {
		if (!(world instanceof ServerWorld)) return;
		ServerWorld serverWorld = (ServerWorld) world;
		Random random = serverWorld.field_73012_v;
		Vector3d direction = safeNormalize(impactDirection, new Vector3d(0.0D, 1.0D, 0.0D));
		Vector3d center = new Vector3d(x, y, z);
		JutsuVisualBurstNetwork.send(serverWorld, 1,
				center, direction, scale, 0, random.nextInt(), 96.0D);
		serverWorld.func_184148_a(null, x, y, z, SoundEvents.field_187730_dW, SoundCategory.PLAYERS, 0.62F * scale,
				1.42F + random.nextFloat() * 0.24F);
	}

	/**
	 * Same pattern as spawnVacuumImpact, with its own burst id and sound; non-server worlds return
	 * at once.
	 */
	public static void spawnBreakthroughImpact(World world, double x, double y, double z, Vector3d impactDirection, float scale) {
		if (!(world instanceof ServerWorld)) return;
		ServerWorld serverWorld = (ServerWorld) world;
		Random random = serverWorld.field_73012_v;
		Vector3d direction = safeNormalize(impactDirection, new Vector3d(0.0D, 1.0D, 0.0D));
		JutsuVisualBurstNetwork.send(serverWorld, 2,
				new Vector3d(x, y, z), direction, scale, 0,
				random.nextInt(), 96.0D);
		serverWorld.func_184148_a(null, x, y, z, SoundEvents.field_187524_aN, SoundCategory.PLAYERS, 0.58F * scale,
				1.0F + random.nextFloat() * 0.18F);
	}

	/**
	 * Muzzle bursts start at the mouth point and fall back to the caster's look when the given
	 * direction is near zero.
	 */
	private static void spawnVacuumMuzzle(ServerWorld world, LivingEntity caster, Vector3d castDirection, int seed) {
		Vector3d origin = getMouthOrigin(caster);
		Vector3d direction = safeNormalize(castDirection, caster.func_70040_Z());
		JutsuVisualBurstNetwork.send(world, 3,
				origin, direction, 1.0F, 0, seed, 64.0D);
	}

	private static void spawnBreakthroughMuzzle(ServerWorld world, LivingEntity caster, Vector3d castDirection, int seed) {
		Vector3d origin = getMouthOrigin(caster);
		Vector3d direction = safeNormalize(castDirection, caster.func_70040_Z());
		JutsuVisualBurstNetwork.send(world, 4,
				origin, direction, 1.0F, 0, seed, 64.0D);
	}

	/**
	 * Client trail for the wave, built in a frame of direction, right and up. The phase advances
	 * with flightTicks and is offset by the seed's low six bits, so two waves on the same tick do
	 * not swirl in step. Every particle first asks JutsuVisualBudget with a key from the seed
	 * times 31 plus a block offset (0, 64, 128, 192, 256 and up). Each block stays under 64
	 * entries, so keys never overlap within one seed.
	 */
	private static void spawnVacuumClientTrail(VacuumWaveProjectiles.VacuumWaveProjectile projectile) {
		Vector3d direction = safeNormalize(projectile.getWindDirection(), projectile.func_213322_ci());
		Vector3d right = right(direction);
		Vector3d up = safeNormalize(right.func_72431_c(direction), new Vector3d(0.0D, 1.0D, 0.0D));
		double phase = projectile.flightTicks * 0.64D + (projectile.getVisualSeed() & 63) * 0.071D;
		Vector3d head = projectile.func_213303_ch().func_178787_e(direction.func_186678_a(0.26D));
		Random random = projectile.field_70170_p.field_73012_v;

		emitVacuumCoreLine(projectile, head, direction, right, up, phase, random);
		emitVacuumMachRings(projectile, head, direction, right, up, phase, random);

		for (int i = 0; i < 20; i++) {
			if (!JutsuVisualBudget.tryConsumeFidelityCritical(
					projectile.field_70170_p, head,
					projectile.getVisualSeed() * 31 + i)) {
				continue;
			}
			// Twenty points sweep an arc from -2.25 to +2.25 radians around the head; widen is 0
			// at the middle and 1 at the ends, so the arc's tips sit up to 0.10 further back.
			double t = i / 19.0D;
			double angle = -2.25D + t * 4.50D + Math.sin(phase + i * 0.53D) * 0.08D;
			double widen = Math.abs(t - 0.5D) * 2.0D;
			Vector3d offset = right.func_186678_a(Math.sin(angle) * (0.56D))
					.func_178787_e(up.func_186678_a(Math.cos(angle) * 0.30D))
					.func_178788_d(direction.func_186678_a(0.02D + widen * 0.08D));
			Vector3d jitter = right.func_186678_a((random.nextDouble() - 0.5D) * 0.035D)
					.func_178787_e(up.func_186678_a((random.nextDouble() - 0.5D) * 0.030D));
			Vector3d position = head.func_178787_e(offset).func_178787_e(jitter);
			Vector3d velocity = direction.func_186678_a(0.075D + random.nextDouble() * 0.110D)
					.func_178787_e(offset.func_186678_a(0.012D))
					.func_178787_e(jitter.func_186678_a(0.08D));
			projectile.field_70170_p.func_195594_a(
					randomWindSmoke(random, 76, 130, 0.62F, 1.45F, 8, 15, 0x000000,
							0.0F, 0.0025F),
					position.field_72450_a, position.field_72448_b, position.field_72449_c,
					velocity.field_72450_a, velocity.field_72448_b, velocity.field_72449_c);
		}

		for (int i = 0; i < 18; i++) {
			if (!JutsuVisualBudget.tryConsumeFidelityCritical(
					projectile.field_70170_p, head,
					projectile.getVisualSeed() * 31 + 64 + i)) {
				continue;
			}
			// Eighteen random puffs fall 0.08 to 1.23 blocks behind the head in a tight ring of
			// radius 0.09 to 0.27, flattened vertically by 0.72.
			double t = 0.08D + random.nextDouble() * 1.15D;
			double angle = phase * 1.36D + i * 1.37D + random.nextDouble() * 0.46D;
			double radius = 0.09D + random.nextDouble() * 0.18D;
			Vector3d offset = right.func_186678_a(Math.cos(angle) * radius)
					.func_178787_e(up.func_186678_a(Math.sin(angle) * radius * 0.72D));
			Vector3d position = head.func_178788_d(direction.func_186678_a(t)).func_178787_e(offset);
			Vector3d velocity = direction.func_186678_a(0.050D + random.nextDouble() * 0.100D)
					.func_178787_e(offset.func_186678_a(0.018D));
			projectile.field_70170_p.func_195594_a(
					randomWindSmoke(random, 56, 110, 0.46F, 1.05F, 8, 16, 0x000000,
							0.0F, 0.0025F),
					position.field_72450_a, position.field_72448_b, position.field_72449_c,
					velocity.field_72450_a, velocity.field_72448_b, velocity.field_72449_c);
		}

		for (int i = 0; i < 24; i++) {
			if (!JutsuVisualBudget.tryConsumeFidelityCritical(
					projectile.field_70170_p, head,
					projectile.getVisualSeed() * 31 + 128 + i)) {
				continue;
			}
			// The tail reaches 0.32 to 2.52 blocks back and narrows with distance: taper is 0.878
			// at t 0.32 and bottoms out at 0.12 beyond about 2.3 blocks.
			double t = 0.32D + random.nextDouble() * 2.20D;
			double taper = Math.max(0.12D, 1.0D - t * 0.38D);
			double angle = phase * 1.18D + i * 1.71D + random.nextDouble() * 0.70D;
			Vector3d offset = right.func_186678_a(Math.cos(angle) * (0.080D + t * 0.10D) * taper)
					.func_178787_e(up.func_186678_a(Math.sin(angle) * (0.055D + t * 0.065D) * taper));
			Vector3d position = head.func_178788_d(direction.func_186678_a(t)).func_178787_e(offset);
			Vector3d velocity = direction.func_186678_a(0.032D + random.nextDouble() * 0.085D)
					.func_178787_e(offset.func_186678_a(0.014D));
			projectile.field_70170_p.func_195594_a(
					randomWindSmoke(random, 36, 82, 0.38F, 0.95F, 10, 20, 0x000000,
							0.0F, 0.0032F),
					position.field_72450_a, position.field_72448_b, position.field_72449_c,
					velocity.field_72450_a, velocity.field_72448_b, velocity.field_72449_c);
		}
	}

	/**
	 * Eighteen evenly spaced points form a spiral core up to 1.72 blocks behind the head; the
	 * radius follows a sine bump, 0.055 at the ends and 0.135 in the middle.
	 */
	private static void emitVacuumCoreLine(
			VacuumWaveProjectiles.VacuumWaveProjectile projectile,
			Vector3d head, Vector3d direction, Vector3d right, Vector3d up,
			double phase, Random random) {
		for (int i = 0; i < 18; i++) {
			if (!JutsuVisualBudget.tryConsumeFidelityCritical(
					projectile.field_70170_p, head,
					projectile.getVisualSeed() * 31 + 192 + i)) {
				continue;
			}
			double t = i / 17.0D;
			double back = t * 1.72D;
			double angle = phase * 1.80D + i * 2.13D;
			double radius = 0.055D + 0.080D * Math.sin(t * Math.PI);
			Vector3d offset = right.func_186678_a(Math.cos(angle) * radius)
					.func_178787_e(up.func_186678_a(Math.sin(angle) * radius * 0.65D));
			Vector3d position = head.func_178788_d(direction.func_186678_a(back))
					.func_178787_e(offset);
			Vector3d velocity = direction.func_186678_a(0.090D + random.nextDouble() * 0.080D)
					.func_178787_e(offset.func_186678_a(0.020D));
			projectile.field_70170_p.func_195594_a(
					randomWindSmoke(random, 104, 168, 0.18F, 0.46F, 7, 13,
							0x000000, 0.0F, 0.0014F),
					position.field_72450_a, position.field_72448_b,
					position.field_72449_c, velocity.field_72450_a,
					velocity.field_72448_b, velocity.field_72449_c);
		}
	}

	/**
	 * Three expanding rings of 30, 40 and 50 points with radii 1.40, 2.10 and 2.80 sit 0.28 ahead,
	 * level with and 0.28 behind the head. Each is squashed vertically by 0.76 and spins at its
	 * own phase rate.
	 */
	private static void emitVacuumMachRings(
			VacuumWaveProjectiles.VacuumWaveProjectile projectile,
			Vector3d head, Vector3d direction, Vector3d right, Vector3d up,
			double phase, Random random) {
		for (int ring = 0; ring < 3; ring++) {
			int count = 30 + ring * 10;
			double radius = 1.40D + ring * 0.70D;
			double forwardOffset = 0.28D - ring * 0.28D;
			for (int i = 0; i < count; i++) {
				if (!JutsuVisualBudget.tryConsumeFidelityCritical(
						projectile.field_70170_p, head,
						projectile.getVisualSeed() * 31 + 256 + ring * 64 + i)) {
					continue;
				}
				double angle = i * TWO_PI / count
						+ phase * (1.35D + ring * 0.18D);
				Vector3d radial = right.func_186678_a(Math.cos(angle) * radius)
						.func_178787_e(up.func_186678_a(Math.sin(angle) * radius * 0.76D));
				Vector3d jitter = right.func_186678_a((random.nextDouble() - 0.5D) * 0.035D)
						.func_178787_e(up.func_186678_a((random.nextDouble() - 0.5D) * 0.035D));
				Vector3d position = head.func_178787_e(direction.func_186678_a(forwardOffset))
						.func_178787_e(radial).func_178787_e(jitter);
				Vector3d velocity = direction.func_186678_a(0.090D + random.nextDouble() * 0.065D)
						.func_178787_e(radial.func_186678_a(0.012D))
						.func_178787_e(jitter.func_186678_a(0.080D));
				projectile.field_70170_p.func_195594_a(
						randomWindSmoke(random, 46, 90, 0.24F, 0.58F, 7, 13,
								0x000000, 0.0F, 0.0018F),
						position.field_72450_a, position.field_72448_b,
						position.field_72449_c, velocity.field_72450_a,
						velocity.field_72448_b, velocity.field_72449_c);
			}
		}
	}

	/**
	 * Client trail for the cone; it draws nothing once fade alpha is 0.035 or lower. The nozzle
	 * sits up to 0.74 blocks, and at most a quarter of the active range, ahead of the origin, and
	 * the drawn length is at least 0.05. Alpha bounds follow the fade: at full alpha they are
	 * 76..138, at 0.5 they are 38..69, and at 0.1 the floors give 18..19.
	 */
	private static void spawnBreakthroughClientTrail(BreakthroughProjectiles.BreakthroughController controller) {
		Vector3d origin = controller.getOrigin();
		Vector3d direction = controller.getWindDirection();
		Vector3d right = right(direction);
		Vector3d up = safeNormalize(right.func_72431_c(direction), new Vector3d(0.0D, 1.0D, 0.0D));
		float progress = controller.getVisualProgress(0.0F);
		float fadeAlpha = controller.getFadeAlpha(0.0F);
		if (fadeAlpha <= 0.035F) {
			return;
		}
		double activeRange = breakthroughActiveRange(
				controller.getBreakthroughRange(), progress);
		int seed = controller.getVisualSeed();
		double age = controller.getLifeAge(0.0F);
		double agePhase = age * 1.12D + (seed & 127) * 0.041D;
		Random random = controller.field_70170_p.field_73012_v;

		double nozzleOffset = Math.min(0.74D, activeRange * 0.25D);
		Vector3d nozzle = origin.func_178787_e(direction.func_186678_a(nozzleOffset));
		double range = Math.max(0.05D, activeRange - nozzleOffset);
		int minAlpha = Math.max(18, (int) (76.0F * fadeAlpha));
		int maxAlpha = Math.max(minAlpha + 1, (int) (138.0F * fadeAlpha));

		// Fourteen lanes of 34 samples plus the rib bands below are the per-tick maximum; the
		// budget calls decide how many actually appear.
		int bands = 14;
		int samplesPerBand = 34;
		for (int lane = 0; lane < bands; lane++) {
			emitBreakthroughVortexLane(controller, nozzle, direction, right, up,
					range, progress, fadeAlpha, seed, agePhase, random, lane,
					bands, samplesPerBand, minAlpha, maxAlpha);
		}

		emitBreakthroughRibBands(controller, nozzle, direction, right, up, range,
				progress, fadeAlpha, seed, agePhase, random);
	}

	/**
	 * Draws one spiral lane as rope segments between consecutive vortex samples. Lanes 0 to 7 are
	 * primary, spin forward, run slightly wider and add a halo rope; lanes 8 to 13 spin the other
	 * way and are narrower and dimmer (alpha ×0.72 and ×0.76). Every even sample may add a small
	 * smoke puff.
	 */
	private static void emitBreakthroughVortexLane(
			BreakthroughProjectiles.BreakthroughController controller,
			Vector3d nozzle,
			Vector3d direction,
			Vector3d right,
			Vector3d up,
			double range,
			float progress,
			float fadeAlpha,
			int seed,
			double agePhase,
			Random random,
			int lane,
			int bands,
			int samplesPerBand,
			int minAlpha,
			int maxAlpha) {
		boolean primary = lane < 8;
		double lanePhase = lane * TWO_PI / bands
				+ deterministicNoise(seed, lane, 0, 1) * 0.035D;
		double spinDirection = primary ? 1.0D : -1.0D;
		double laneWidth = primary ? 1.03D + (lane % 3) * 0.035D : 0.90D + (lane % 3) * 0.030D;
		int laneMinAlpha = primary ? minAlpha : Math.max(4, (int) (minAlpha * 0.72D));
		int laneMaxAlpha = primary ? maxAlpha : Math.max(laneMinAlpha + 1, (int) (maxAlpha * 0.76D));

		for (int sample = 0; sample < samplesPerBand; sample++) {
			int particleKey = seed * 31 + lane * 67 + sample;
			if (!JutsuVisualBudget.tryConsumeFidelityCritical(
					controller.field_70170_p, nozzle, particleKey)) {
				continue;
			}

			// Sample positions are clamped away from both ends: sample 0 gets t0 0.025 and t1
			// 0.035, and sample 33 gets t0 ≈ 0.978 with t1 capped at 0.995, so no segment sits
			// exactly on the nozzle or the tip.
			double t0 = Math.max(0.025D, Math.min(0.985D,
					(sample + 0.25D) / samplesPerBand));
			double t1 = Math.max(0.035D, Math.min(0.995D,
					(sample + 1.18D) / samplesPerBand));
			VortexSample start = breakthroughVortexSample(nozzle, direction,
					right, up, range, progress, seed, agePhase, lane, sample,
					t0, primary, spinDirection, lanePhase, laneWidth);
			VortexSample end = breakthroughVortexSample(nozzle, direction,
					right, up, range, progress, seed, agePhase, lane,
					sample + 1, t1, primary, spinDirection, lanePhase,
					laneWidth);

			Vector3d center = start.position.func_178787_e(end.position)
					.func_186678_a(0.5D);
			Vector3d segment = end.position.func_178788_d(start.position);
			double segmentLength = segment.func_72433_c();
			Vector3d segmentAxis = safeNormalize(segment, start.velocity);
			Vector3d ropeVelocity = segmentAxis.func_186678_a(0.24D + t0 * 0.18D)
					.func_178787_e(start.velocity.func_186678_a(0.20D));
			// Ropes are 1.55× the chord length, clamped to 0.58..1.38 for primary lanes and
			// 0.48..1.12 for secondary ones, so neighbouring segments overlap into a continuous
			// strand.
			float ropeLength = (float) MathHelper.func_151237_a(
					segmentLength * 1.55D, primary ? 0.58D : 0.48D,
					primary ? 1.38D : 1.12D);
			float coreWidth = primary ? 0.24F : 0.17F;
			float haloWidth = primary ? 0.44F : 0.30F;
			int ageTicks = 7 + random.nextInt(4) + (int) (t0 * 3.0D);

			controller.field_70170_p.func_195594_a(
					randomWindRope(random, laneMinAlpha, laneMaxAlpha,
							coreWidth * 0.82F, coreWidth * 1.12F,
							ropeLength * 0.88F, ropeLength * 1.12F,
							ageTicks, ageTicks + 3, 0x000000, 0.0F,
							0.0012F),
					center.field_72450_a, center.field_72448_b,
					center.field_72449_c, ropeVelocity.field_72450_a,
					ropeVelocity.field_72448_b, ropeVelocity.field_72449_c);

			// Halo and puff keys add 12000 and 24000 to the lane key, which stays below about 940,
			// so the three particle kinds never share a budget key within one seed.
			if (primary && JutsuVisualBudget.tryConsumeFidelityCritical(
					controller.field_70170_p, center, particleKey + 12000)) {
				controller.field_70170_p.func_195594_a(
						randomWindRope(random,
								Math.max(8, (int) (laneMinAlpha * 0.48D)),
								Math.max(9, (int) (laneMaxAlpha * 0.55D)),
								haloWidth * 0.82F, haloWidth * 1.08F,
								ropeLength * 0.78F, ropeLength,
								ageTicks, ageTicks + 2, 0x000000, 0.0F,
								0.0010F),
						center.field_72450_a, center.field_72448_b,
						center.field_72449_c, ropeVelocity.field_72450_a * 0.92D,
						ropeVelocity.field_72448_b * 0.92D,
						ropeVelocity.field_72449_c * 0.92D);
			}

			if ((sample & 1) == 0 && JutsuVisualBudget
					.tryConsumeFidelityCritical(controller.field_70170_p,
							center, particleKey + 24000)) {
				Vector3d puffOffset = start.tangent.func_186678_a(
						deterministicNoise(seed, lane, sample, 9) * 0.035D)
						.func_178787_e(start.radial.func_186678_a(
								deterministicNoise(seed, lane, sample, 10)
										* 0.006D));
				Vector3d puffPosition = center.func_178787_e(puffOffset);
				controller.field_70170_p.func_195594_a(
						randomWindSmoke(random,
								Math.max(5, (int) (laneMinAlpha * 0.32D)),
								Math.max(6, (int) (laneMaxAlpha * 0.42D)),
								0.060F, primary ? 0.140F : 0.120F,
								6, 10, 0x000000, 0.0F, 0.0011F),
						puffPosition.field_72450_a,
						puffPosition.field_72448_b,
						puffPosition.field_72449_c,
						ropeVelocity.field_72450_a * 0.86D,
						ropeVelocity.field_72448_b * 0.86D,
						ropeVelocity.field_72449_c * 0.86D);
			}
		}
	}

	/**
	 * Draws ten rings of 64 chord segments along the funnel at t = (ring + 0.45)/10. Even and odd
	 * rings twist in opposite directions, and each segment sits at the midpoint between two
	 * neighbouring angles, so the rings read as banding across the spiral lanes.
	 */
	private static void emitBreakthroughRibBands(
			BreakthroughProjectiles.BreakthroughController controller,
			Vector3d nozzle,
			Vector3d direction,
			Vector3d right,
			Vector3d up,
			double range,
			float progress,
			float fadeAlpha,
			int seed,
			double agePhase,
			Random random) {
		int ringCount = 10;
		int points = 64;
		for (int ring = 0; ring < ringCount; ring++) {
			double t = (ring + 0.45D) / ringCount;
			double radius = breakthroughVortexConeRadius(t, progress)
					* (0.96D + 0.04D * Math.sin(t * Math.PI * 9.0D
					+ agePhase * 0.12D));
			double twist = agePhase * ((ring & 1) == 0 ? 1.0D : -1.0D)
					+ t * Math.PI * 2.0D * 8.5D;
			for (int i = 0; i < points; i++) {
				if (!JutsuVisualBudget.tryConsumeFidelityCritical(
						controller.field_70170_p, nozzle,
						seed * 31 + 36000 + ring * points + i)) {
					continue;
				}
				double angle = twist + i * TWO_PI / points;
				double nextAngle = twist + (i + 1) * TWO_PI / points;
				Vector3d radial = right.func_186678_a(Math.cos(angle) * radius)
						.func_178787_e(up.func_186678_a(Math.sin(angle)
								* radius * 0.82D));
				Vector3d nextRadial = right.func_186678_a(
						Math.cos(nextAngle) * radius)
						.func_178787_e(up.func_186678_a(
								Math.sin(nextAngle) * radius * 0.82D));
				Vector3d tangent = safeNormalize(
						nextRadial.func_178788_d(radial), right);
				Vector3d position = nozzle.func_178787_e(
						direction.func_186678_a(range * t))
						.func_178787_e(radial.func_178787_e(nextRadial)
								.func_186678_a(0.5D));
				Vector3d velocity = direction.func_186678_a(0.34D + t * 0.26D)
						.func_178787_e(tangent.func_186678_a(0.10D))
						.func_178787_e(radial.func_186678_a(-0.014D));
				// Segment length is 1.35× the chord, kept between 0.28 and 0.82 so small rings
				// near the throat still show and wide rings do not smear.
				float segmentLength = (float) MathHelper.func_151237_a(
						radial.func_72438_d(nextRadial) * 1.35D, 0.28D, 0.82D);
				controller.field_70170_p.func_195594_a(
						randomWindRope(random,
								Math.max(7, (int) (28.0F * fadeAlpha)),
								Math.max(8, (int) (70.0F * fadeAlpha)),
								0.090F, 0.170F,
								segmentLength * 0.88F, segmentLength * 1.12F,
								6, 10, 0x000000, 0.0F, 0.0011F),
						position.field_72450_a, position.field_72448_b,
						position.field_72449_c, velocity.field_72450_a,
						velocity.field_72448_b, velocity.field_72449_c);
			}
		}
	}

	/**
	 * Computes one point on a lane's spiral and the motion at that point. The radius is the funnel
	 * radius times a ripple of 0.88..1.00, blended toward the lane width as t grows. The angle
	 * turns 8.9 times over the full length in the lane's spin direction. Jitter comes from
	 * deterministicNoise, so the same seed, lane and sample give the same offset every tick.
	 */
	private static VortexSample breakthroughVortexSample(
			Vector3d nozzle, Vector3d direction, Vector3d right, Vector3d up,
			double range, float progress, int seed, double agePhase, int lane,
			int sample, double t, boolean primary, double spinDirection,
			double lanePhase, double laneWidth) {
		double ribWeight = 0.94D + 0.06D * Math.sin(
				t * Math.PI * 8.8D + lanePhase);
		double laneWidthInfluence = 0.28D + 0.72D * smoothstep(t);
		double coneRadius = breakthroughVortexConeRadius(t, progress);
		double radius = coneRadius * ribWeight
				* (1.0D + (laneWidth - 1.0D) * laneWidthInfluence);
		double angle = lanePhase + spinDirection
				* (agePhase + t * Math.PI * 2.0D * 8.9D)
				+ Math.sin(agePhase * 0.17D + lane) * 0.08D;
		double cos = Math.cos(angle);
		double sin = Math.sin(angle);
		Vector3d radial = right.func_186678_a(cos * radius)
				.func_178787_e(up.func_186678_a(sin * radius * 0.82D));
		Vector3d tangent = safeNormalize(
				right.func_186678_a(-sin * spinDirection)
						.func_178787_e(up.func_186678_a(
								cos * 0.82D * spinDirection)),
				right);
		Vector3d jitter = right.func_186678_a(
				deterministicNoise(seed, lane, sample, 3) * 0.004D)
				.func_178787_e(up.func_186678_a(
						deterministicNoise(seed, lane, sample, 4) * 0.004D))
				.func_178787_e(direction.func_186678_a(
						deterministicNoise(seed, lane, sample, 5) * 0.008D));
		Vector3d position = nozzle.func_178787_e(
				direction.func_186678_a(range * t)).func_178787_e(radial)
				.func_178787_e(jitter);
		Vector3d velocity = direction.func_186678_a(0.48D + t * 0.42D)
				.func_178787_e(tangent.func_186678_a(primary ? 0.34D : 0.27D))
				.func_178787_e(radial.func_186678_a(-0.026D))
				.func_178787_e(jitter.func_186678_a(0.050D));
		return new VortexSample(position, velocity, radial, tangent);
	}

	/**
	 * Holds the throat radius for the first 9.9% of the length, then flares with an eased power
	 * curve; the result is scaled from 72% to 100% as progress goes 0 to 1. At t ≈ 0.5495 the cone
	 * parameter is 0.5, 0.5^1.25 ≈ 0.420, smoothstep gives ≈ 0.382 and the radius is ≈ 1.88 at
	 * full progress.
	 */
	private static double breakthroughVortexConeRadius(double t,
			float progress) {
		double clampedT = MathHelper.func_151237_a(t, 0.0D, 1.0D);
		double throatHold = 0.099D;
		double coneT = MathHelper.func_151237_a(
				(clampedT - throatHold) / Math.max(0.001D, 1.0D - throatHold),
				0.0D, 1.0D);
		double eased = smoothstep(Math.pow(coneT, BREAKTHROUGH_VORTEX_CONE_POWER));
		double radius = BREAKTHROUGH_VORTEX_THROAT_RADIUS
				+ (BREAKTHROUGH_VORTEX_END_RADIUS - BREAKTHROUGH_VORTEX_THROAT_RADIUS)
				* eased;
		return radius * (0.72D + progress * 0.28D);
	}

	/**
	 * Cubic ease on [0, 1] after clamping: 0 maps to 0, 0.5 to 0.5 and 1 to 1, with zero slope at
	 * both ends.
	 */
	private static double smoothstep(double value) {
		double x = MathHelper.func_151237_a(value, 0.0D, 1.0D);
		return x * x * (3.0D - 2.0D * x);
	}

	/**
	 * Picks a point uniformly over a disc of the given radius across the direction, using the
	 * square root of a random value so points do not bunch at the centre, plus an along-axis
	 * offset of ±forwardJitter/2.
	 */
	static Vector3d randomImpactOffset(Random random, Vector3d direction,
			double radius, double forwardJitter) {
		Vector3d base = safeNormalize(direction,
				new Vector3d(0.0D, 0.0D, 1.0D));
		Vector3d right = right(base);
		Vector3d up = safeNormalize(right.func_72431_c(base),
				new Vector3d(0.0D, 1.0D, 0.0D));
		double angle = random.nextDouble() * TWO_PI;
		double disk = Math.sqrt(random.nextDouble()) * radius;
		return right.func_186678_a(Math.cos(angle) * disk)
				.func_178787_e(up.func_186678_a(Math.sin(angle) * disk))
				.func_178787_e(base.func_186678_a(
						(random.nextDouble() - 0.5D) * forwardJitter));
	}

	/**
	 * Hash-style noise in [-1, 1]: the int inputs are widened to long by the long constants, mixed
	 * with xor, shift and multiply steps, and the low 16 bits are mapped so that 0 gives -1 and
	 * 65535 gives 1.
	 */
	private static double deterministicNoise(int seed, int lane, int sample, int salt) {
		long value = seed * 341_873_128_712L ^ lane * 132_897_987_541L
				^ sample * 42_317_861L ^ salt * 73_428_767L;
		value ^= value >> 13;
		value *= 1_274_126_177L;
		value ^= value >> 16;
		return (value & 0xFFFFL) / 32_767.5D - 1.0D;
	}

	/**
	 * Random smoke settings within the given bounds. Alpha is drawn from min..max inclusive and
	 * clamped to 0..255; if max is below min, the range falls back to 1 and min alone is used.
	 * Alpha goes in the top byte over full RGB, and min 76, max 130 draws from 55 values. Scale
	 * always gets at least a 0.01 spread, and age spans min..max inclusive.
	 */
	static WindAirSmokeParticle.Data randomWindSmoke(Random random, int minAlpha, int maxAlpha, float minScale, float maxScale, int minAge, int maxAge, int brightness, float minFloatSpeed, float maxFloatSpeed) {
		int alphaRange = Math.max(1, maxAlpha - minAlpha + 1);
		int alpha = Math.max(0, Math.min(255, minAlpha + random.nextInt(alphaRange)));
		float scale = minScale + random.nextFloat() * Math.max(0.01F, maxScale - minScale);
		int age = minAge + random.nextInt(Math.max(1, maxAge - minAge + 1));
		float floatSpeed = minFloatSpeed + random.nextFloat() * Math.max(0.0F, maxFloatSpeed - minFloatSpeed);
		return WindAirSmokeParticle.smoke((alpha << 24) | 0x00FFFFFF, scale, age, brightness, floatSpeed);
	}

	/**
	 * Same drawing rules as randomWindSmoke, for width and length instead of a single scale; both
	 * get at least a 0.01 spread.
	 */
	static WindAirRopeParticle.Data randomWindRope(
			Random random, int minAlpha, int maxAlpha,
			float minWidth, float maxWidth,
			float minLength, float maxLength,
			int minAge, int maxAge, int brightness,
			float minFloatSpeed, float maxFloatSpeed) {
		int alphaRange = Math.max(1, maxAlpha - minAlpha + 1);
		int alpha = Math.max(
				0, Math.min(255, minAlpha + random.nextInt(alphaRange)));
		float width = minWidth + random.nextFloat()
				* Math.max(0.01F, maxWidth - minWidth);
		float length = minLength + random.nextFloat()
				* Math.max(0.01F, maxLength - minLength);
		int age = minAge + random.nextInt(Math.max(1, maxAge - minAge + 1));
		float floatSpeed = minFloatSpeed + random.nextFloat()
				* Math.max(0.0F, maxFloatSpeed - minFloatSpeed);
		return WindAirRopeParticle.rope(
				(alpha << 24) | 0x00FFFFFF, width, length, age,
				brightness, floatSpeed);
	}

	/**
	 * Immutable result of breakthroughVortexSample: the world position, motion, the radial offset
	 * from the axis and the unit tangent of the spin.
	 */
	private static final class VortexSample {

		private final Vector3d position;
		private final Vector3d velocity;
		private final Vector3d radial;
		private final Vector3d tangent;

		private VortexSample(Vector3d position, Vector3d velocity,
				Vector3d radial, Vector3d tangent) {
			this.position = position;
			this.velocity = velocity;
			this.radial = radial;
			this.tangent = tangent;
		}
	}

	/**
	 * Random velocity inside a cone around the direction tilted by upwardBias; the disc offset is
	 * added to the unit base and then normalized, so coneRadius 1 spreads up to about 45°. Speed
	 * is minSpeed plus up to speedJitter.
	 */
	static Vector3d randomConeVelocity(Random random, Vector3d direction, double minSpeed, double speedJitter, double coneRadius, double upwardBias) {
		Vector3d base = safeNormalize(direction.func_72441_c(0.0D, upwardBias, 0.0D), new Vector3d(0.0D, 1.0D, 0.0D));
		Vector3d right = right(base);
		Vector3d up = safeNormalize(right.func_72431_c(base), new Vector3d(0.0D, 1.0D, 0.0D));
		double angle = random.nextDouble() * TWO_PI;
		double radius = Math.sqrt(random.nextDouble()) * coneRadius;
		Vector3d side = right.func_186678_a(Math.cos(angle) * radius).func_178787_e(up.func_186678_a(Math.sin(angle) * radius));
		return safeNormalize(base.func_178787_e(side), base).func_186678_a(minSpeed + random.nextDouble() * speedJitter);
	}

	/**
	 * The caster's position raised by func_70047_e() - 0.12 and moved 0.68 along the normalized
	 * look, falling back to +Z; both techniques start their effects here.
	 */
	public static Vector3d getMouthOrigin(LivingEntity caster) {
		Vector3d look = safeNormalize(caster.func_70040_Z(), new Vector3d(0.0D, 0.0D, 1.0D));
		return caster.func_213303_ch().func_72441_c(0.0D, caster.func_70047_e() - 0.12D, 0.0D).func_178787_e(look.func_186678_a(0.68D));
	}

	/**
	 * Clips the cone's reach against blocks using the hit-cone start and end radii and a 0.85
	 * value passed straight to JutsuRadialCombat.clipAreaRange.
	 */
	public static double clipRange(World world, Entity caster, Vector3d origin,
			Vector3d direction, double maxRange) {
		return JutsuRadialCombat.clipAreaRange(world, caster, origin,
				direction, maxRange, BREAKTHROUGH_START_RADIUS, BREAKTHROUGH_END_RADIUS, 0.85D);
	}

	/**
	 * Horizontal perpendicular of the direction, (-z, 0, x) normalized; (0,0,1) gives (-1,0,0). A
	 * straight up or down direction gives a zero vector and falls back to +X.
	 */
	public static Vector3d right(Vector3d direction) {
		return safeNormalize(new Vector3d(-direction.field_72449_c, 0.0D, direction.field_72450_a), new Vector3d(1.0D, 0.0D, 0.0D));
	}

	/**
	 * Vectors with squared length below 1e-6 (length under 0.001) are replaced by the normalized
	 * fallback, or by +Z when the fallback is also null or near zero, so callers always get a unit
	 * vector.
	 */
	public static Vector3d safeNormalize(Vector3d value, Vector3d fallback) {
		if (value == null || value.func_189985_c() < 1.0E-6D) {
			return fallback != null && !(fallback.func_189985_c() < 1.0E-6D) ? fallback.func_72432_b() : new Vector3d(0.0D, 0.0D, 1.0D);
		}
		return value.func_72432_b();
	}

	/**
	 * A target must be live by func_70089_S, not func_175149_v, not the owner itself, not passing
	 * through by Kamui, and not matched by func_184191_r against the owner. Because &&
	 * short-circuits, the party protection check, which may notify, runs only when every earlier
	 * condition has passed.
	 */
	private static boolean isValidTarget(Entity owner, LivingEntity target) {
		return target != null && target.func_70089_S()
				&& !target.func_175149_v() && target != owner
				&& !KamuiPhasing.isDirectPassThrough(target)
				&& (owner == null || !owner.func_184191_r(target))
				&& !ShinobiPartyRelations
						.shouldBlockVillagePvpProtectionAndNotify(
								owner, target);
	}

	/**
	 * Active reach grows from 35% of the maximum at progress 0 to 100% at progress 1, with
	 * progress clamped first: 8 blocks gives 2.8, 5.4 at 0.5 and 8. A non-finite or non-positive
	 * maximum throws.
	 */
	static double breakthroughActiveRange(float maximumRange, float progress) {
		if (!Float.isFinite(maximumRange) || maximumRange <= 0.0F) {
			throw new IllegalArgumentException(
					"Breakthrough active range requires a finite positive "
							+ "maximum: " + maximumRange);
		}
		return maximumRange * (0.35D
				+ MathHelper.func_76131_a(progress, 0.0F, 1.0F) * 0.65D);
	}

	/**
	 * Distance from a point to segment ab, found by clamping the projection parameter to [0, 1]; a
	 * segment shorter than 0.001 is treated as the point a.
	 */
	private static double distanceToSegment(Vector3d point, Vector3d a, Vector3d b) {
		Vector3d ab = b.func_178788_d(a);
		double lengthSq = ab.func_189985_c();
		if (lengthSq < 1.0E-6D) return point.func_72438_d(a);
		double t = Math.max(0.0D, Math.min(1.0D, point.func_178788_d(a).func_72430_b(ab) / lengthSq));
		return point.func_72438_d(a.func_178787_e(ab.func_186678_a(t)));
	}

	/**
	 * Attacks with the target's hurt-resistance time cleared; if the attack
	 * does not land, the previous hurt-resistance time is restored.
	 */
	private static boolean attackBypassingLocalIFrames(
			LivingEntity target, DamageSource source, float damage) {
		int previousHurtResistantTime = target.field_70172_ad;
		target.field_70172_ad = 0;
		boolean hit = target.func_70097_a(source, damage);
		if (!hit) {
			target.field_70172_ad = previousHurtResistantTime;
		}
		return hit;
	}

	private static DamageSource windDamage(Entity owner) {
		return ElementalJutsuDamage.wind(owner);
	}

	/**
	 * Spends chakra through the throttled service call under the "breakthrough upkeep" label; here
	 * it charges the one-time cast cost.
	 */
	private static boolean spendChakra(ServerPlayerEntity player, double cost) {
		return JutsuCombatService.spendModernChakraThrottled(player, cost, "breakthrough upkeep");
	}

	/**
	 * Set of entity ids; add returns false for null or an id already present, and ids are never
	 * removed, so memory grows for as long as one instance lives.
	 */
	public static final class HitMemory {

		private final Set<Integer> ids = new HashSet<Integer>();

		public boolean add(Entity entity) {
			return entity != null && ids.add(entity.func_145782_y());
		}

		public boolean contains(Entity entity) {
			return entity != null && ids.contains(entity.func_145782_y());
		}

		public int size() {
			return ids.size();
		}
	}

	public static final class PulseMemory {

		private final Map<Integer, Integer> lastPulseTicks = new HashMap<Integer, Integer>();

		/**
		 * The first call for an entity pulses and records the tick; later calls pulse only once at
		 * least intervalTicks have passed. With an interval of 10, a pulse at tick 0 allows the
		 * next at tick 10 but not at tick 9. A null entity never pulses.
		 */
		public boolean shouldPulse(Entity entity, int currentTick, int intervalTicks) {
			if (entity == null) return false;
			int id = entity.func_145782_y();
			Integer lastTick = lastPulseTicks.get(id);
			if (lastTick != null && currentTick - lastTick.intValue() < intervalTicks) {
				return false;
			}
			lastPulseTicks.put(id, currentTick);
			return true;
		}
	}
}
