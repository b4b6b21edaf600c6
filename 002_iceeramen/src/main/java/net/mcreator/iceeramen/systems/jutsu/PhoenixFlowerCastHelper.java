/*
 * Casts a fire technique that fires three timed bursts of four small projectiles that steer
 * lightly toward a target, and supplies the hooks those projectiles use for steering, direct hits,
 * splash damage and impact effects. The cast entry points check their preconditions, then hand a
 * volley task to JutsuTaskScheduler; each run of that task calls spawnBurst for one burst until
 * all three are out. Every burst draws its spread, speeds and sounds from Random instances seeded
 * by the cast seed plus burst and lane indices, so one seed always gives the same pattern. The
 * static per-world TARGET_POSES cache is the only shared mutable state. It gives every projectile
 * of a cast the same aim point within a tick. Casters tied to clan missions route sounds and
 * visual bursts to a single private viewer instead of broadcasting them.
 */
package net.mcreator.iceeramen.systems.jutsu;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;
import java.util.WeakHashMap;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
import net.mcreator.iceeramen.systems.jutsuforge.NatureJutsuCastUpgradeData;
import net.mcreator.iceeramen.systems.jutsuforge.NatureJutsuUpgradeService;
import net.mcreator.iceeramen.systems.jutsuforge.NatureJutsuUpgradeTier;
import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.entity.projectile.AbstractArrowEntity;
import net.minecraft.network.play.server.SPlaySoundEffectPacket;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.IWorld;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

public final class PhoenixFlowerCastHelper {
	public static final String REQUIREMENT_ID = "fire_phoenix_flower";
	public static final int BURST_COUNT = 3;
	public static final int SHOTS_PER_BURST = 4;
	/**
	 * Twelve projectiles per cast: three bursts of four lanes each.
	 */
	public static final int SHOT_COUNT = BURST_COUNT * SHOTS_PER_BURST;
	/**
	 * Tick offsets of each burst from the cast: the first burst fires after 3 ticks, then the task
	 * asks to run again after 7 - 3 = 4 ticks and then after 12 - 7 = 5 ticks. The length of this
	 * array, not BURST_COUNT, decides how many bursts the volley tasks fire.
	 */
	public static final int[] BURST_DELAYS = {3, 7, 12};
	public static final double CHAKRA_COST = 35.0D;
	public static final int COOLDOWN_TICKS = 140;
	public static final float PROJECTILE_DAMAGE = 1.0F;
	public static final float SPLASH_DAMAGE = 0.2F;
	public static final double SPLASH_RADIUS = 3.0D;
	public static final int DIRECT_FIRE_SECONDS = 4;
	public static final int MAX_LIFE_TICKS = 18;
	private static final float PROJECTILE_SPEED = 2.48F;

	/**
	 * Per-shot offsets in randomDiskSpread fall in a ring between MIN_SPREAD_RADIUS and
	 * SPREAD_RADIUS, added to the look direction before normalizing. Larger values widen the cone.
	 */
	private static final double SPREAD_RADIUS = 0.31D;
	private static final double MIN_SPREAD_RADIUS = 0.055D;
	/**
	 * Maximum shift of a whole burst's centre, so each burst of a cast is offset slightly
	 * differently.
	 */
	private static final double BURST_CENTER_DRIFT_RADIUS = 0.055D;

	// Aim-target search and per-tick steering tuning.
	private static final double TRACKING_RANGE = 30.0D;
	/**
	 * How far the view-ray search box is grown on each side; the cone search grows by
	 * TRACKING_CONE_GROW so that off-axis entities can be found.
	 */
	private static final double TRACKING_DIRECT_GROW = 1.0D;
	private static final double TRACKING_CONE_GROW = 7.0D;
	/**
	 * Largest angle in radians (about 47 degrees) between the view axis and a candidate that
	 * findConeTarget still accepts.
	 */
	private static final double TRACKING_MAX_ANGLE = 0.82D;
	/**
	 * Steering weight added toward the target each tick when far away; up to TRACKING_CLOSE_BONUS
	 * more is added as the projectile closes in.
	 */
	private static final double TRACKING_BASE_STRENGTH = 0.39936D;
	private static final double TRACKING_CLOSE_BONUS = 0.33792D;
	private static final double TRACKING_WEAVE = 0.055D;
	/**
	 * Keyed weakly by world so that a world's pose frame does not keep the world reachable; the
	 * map holds at most one frame per world.
	 */
	private static final Map<World, TargetPoseFrame> TARGET_POSES = new WeakHashMap<>();
	private static final double TRACKING_TIGHTEN_START = 8.0D;
	private static final double TRACKING_TIGHTEN_END = 1.5D;
	/**
	 * Within 2.25 blocks of the release point a shot aims straight at the target's centre. Between
	 * 2.25 and 3.25 the aim blends toward the spread direction. Beyond 3.25 the spread direction
	 * is used unchanged.
	 */
	private static final double POINT_BLANK_FULL_AIM_RANGE = 2.25D;
	private static final double POINT_BLANK_AIM_FADE_RANGE = 3.25D;
	private static final double TWO_PI = 6.283185307179586D;

	private PhoenixFlowerCastHelper() {
	}

	/**
	 * Player cast: the requirement check comes first, then chakra is spent. If chakra can't be
	 * paid, nothing is scheduled, no cooldown is set and false is returned. The volley picks its
	 * tracking target from the player's aim at each burst, so no target is passed here.
	 */
	public static boolean cast(JutsuCastContext context) {
		JutsuCastContext castContext = JutsuCastContext.require(context, "Phoenix Flower cast",
				REQUIREMENT_ID);
		ServerPlayerEntity player = castContext.getPlayer();
		if (!castContext.spendChakra(CHAKRA_COST))
			return false;
		// One seed per cast drives every burst's pattern, lane spread, speed and projectile
		// visuals.
		int castSeed = player.func_70681_au().nextInt();
		scheduleVolley(player, castSeed, null);
		castContext.setCooldown(COOLDOWN_TICKS);
		player.field_70170_p.func_184148_a(null, player.func_226277_ct_(), player.func_226280_cw_(),
				player.func_226281_cx_(), SoundEvents.field_187616_bj, SoundCategory.PLAYERS, 0.85F,
				0.82F + player.func_70681_au().nextFloat() * 0.22F);
		return true;
	}

	/**
	 * NPC cast without chakra or cooldown handling. It only refuses a null caster or a caster
	 * whose world is not a ServerWorld. The given target is stored by UUID and looked up again at
	 * every burst.
	 */
	public static boolean castNpc(LivingEntity npc, LivingEntity target) {
		if (npc == null || npc.field_70170_p == null || npc.field_70170_p.field_72995_K
				|| !(npc.field_70170_p instanceof ServerWorld))
			return false;
		scheduleVolley(npc, npc.func_70681_au().nextInt(), target);
		ServerPlayerEntity nightViewer = ClanMissionSystem.getItachiNightActorPrivateViewer(npc);
		// Itachi night actors play the cast sound only to their private viewer. With no viewer
		// there is no sound at all. Every other NPC plays it to everyone nearby.
		if (npc instanceof ShinobiNpcEntity.CustomEntity
				&& ClanMissionSystem.isItachiNightActor((ShinobiNpcEntity.CustomEntity) npc)) {
			if (nightViewer != null) {
				sendPrivateSound(nightViewer, npc.func_226277_ct_(), npc.func_226280_cw_(), npc.func_226281_cx_(),
						SoundEvents.field_187616_bj, 0.85F, 0.82F + npc.func_70681_au().nextFloat() * 0.22F);
			}
		} else {
			npc.field_70170_p.func_184148_a(null, npc.func_226277_ct_(), npc.func_226280_cw_(), npc.func_226281_cx_(),
					SoundEvents.field_187616_bj, SoundCategory.PLAYERS, 0.85F,
					0.82F + npc.func_70681_au().nextFloat() * 0.22F);
		}
		return true;
	}

	/**
	 * Mission variant: Sai's volley is tied to an attempt id from ClanMissionSystem and always
	 * tracks the owner player. With no active attempt, or a caster outside a ServerWorld, nothing
	 * happens and false is returned. The cast sound goes only to the owner.
	 */
	public static boolean castSeveringBondsNpc(ShinobiNpcEntity.CustomEntity sai, ServerPlayerEntity owner) {
		UUID attemptId = ClanMissionSystem.getSeveringSaiJutsuAttemptId(sai, owner);
		if (attemptId == null || !(sai.field_70170_p instanceof ServerWorld))
			return false;
		int castSeed = sai.func_70681_au().nextInt();
		new DelayedSeveringPhoenixFlowerVolley(castSeed, owner.func_110124_au(), attemptId)
				.start((ServerWorld) sai.field_70170_p, sai.func_110124_au());
		sendPrivateSound(owner, sai.func_226277_ct_(), sai.func_226280_cw_(), sai.func_226281_cx_(),
				SoundEvents.field_187616_bj, 0.85F, 0.82F + sai.func_70681_au().nextFloat() * 0.22F);
		return true;
	}

	/**
	 * Same flow as castSeveringBondsNpc, but for the Itachi hunt mission. The volley passes
	 * huntForItachi = true so projectiles register with the hunt bookkeeping.
	 */
	public static boolean castHuntForItachiNpc(ShinobiNpcEntity.CustomEntity itachi, ServerPlayerEntity owner) {
		UUID attemptId = ClanMissionSystem.getHuntJutsuAttemptId(itachi, owner);
		if (attemptId == null || !(itachi.field_70170_p instanceof ServerWorld))
			return false;
		int castSeed = itachi.func_70681_au().nextInt();
		new DelayedHuntPhoenixFlowerVolley(castSeed, owner.func_110124_au(), attemptId)
				.start((ServerWorld) itachi.field_70170_p, itachi.func_110124_au());
		sendPrivateSound(owner, itachi.func_226277_ct_(), itachi.func_226280_cw_(), itachi.func_226281_cx_(),
				SoundEvents.field_187616_bj, 0.85F, 0.82F + itachi.func_70681_au().nextFloat() * 0.22F);
		return true;
	}

	/**
	 * Looks up the caster's upgrade tier once here, so all three bursts use the tier the caster
	 * had at cast time. Only the target's UUID is kept; the volley must look the entity up again
	 * at each burst.
	 */
	private static void scheduleVolley(LivingEntity casterEntity, int castSeed, LivingEntity trackingTarget) {
		if (!(casterEntity.field_70170_p instanceof ServerWorld))
			return;
		UUID targetId = (trackingTarget == null) ? null : trackingTarget.func_110124_au();
		NatureJutsuUpgradeTier castTier = NatureJutsuUpgradeService.getEffectiveTier(casterEntity, REQUIREMENT_ID);
		new DelayedPhoenixFlowerVolley(castSeed, targetId, castTier)
				.start((ServerWorld) casterEntity.field_70170_p, casterEntity.func_110124_au());
	}

	/**
	 * Scheduled task that fires one burst per run. nextBurst counts bursts already fired. One
	 * collision group is shared by all twelve projectiles of the volley.
	 */
	private static final class DelayedPhoenixFlowerVolley implements JutsuTaskScheduler.Task {
		private final int castSeed;
		private final UUID targetId;
		private final NatureJutsuUpgradeTier castTier;
		private final PhoenixFlowerProjectiles.PhoenixCollisionGroup collisionGroup =
				new PhoenixFlowerProjectiles.PhoenixCollisionGroup();
		private int nextBurst;

		private DelayedPhoenixFlowerVolley(int castSeed, UUID targetId, NatureJutsuUpgradeTier castTier) {
			this.castSeed = castSeed;
			this.targetId = targetId;
			// A null tier falls back to TIER_0, so spawnBurst never sees null.
			this.castTier = castTier == null ? NatureJutsuUpgradeTier.TIER_0 : castTier;
		}

		private void start(ServerWorld world, UUID casterId) {
			// The first run is delayed by the first offset, so nothing spawns on the cast tick
			// itself.
			JutsuTaskScheduler.schedule(world, casterId, BURST_DELAYS[0], this);
		}

		@Override
		public int run(ServerWorld world, Entity caster) {
			if (!(caster instanceof LivingEntity)) {
				return -1;
			}
			// Player casters re-aim at every burst, so turning between bursts retargets the later
			// shots. Other casters use the stored target, which may resolve to null; a null target
			// gives untracked shots.
			LivingEntity trackingTarget = caster instanceof ServerPlayerEntity
					? findAimedTarget((ServerPlayerEntity) caster)
					: resolveTarget(world);
			spawnBurst(world, (LivingEntity) caster, this.nextBurst, this.castSeed, trackingTarget, this.castTier,
					this.collisionGroup);
			this.nextBurst++;
			// After the third burst nextBurst is 3, which equals the array length, so -1 is
			// returned. Otherwise the gap to the next offset is returned, e.g. 4 after the first
			// burst.
			return this.nextBurst >= BURST_DELAYS.length
					? -1
					: BURST_DELAYS[this.nextBurst] - BURST_DELAYS[this.nextBurst - 1];
		}

		private LivingEntity resolveTarget(ServerWorld world) {
			if (this.targetId == null) {
				return null;
			}
			Entity target = world.func_217461_a(this.targetId);
			// A missing or dead target gives null rather than an error, and the burst then fires
			// straight along the spread.
			return target instanceof LivingEntity && target.func_70089_S() ? (LivingEntity) target : null;
		}
	}

	/**
	 * Sai mission volley. Before every burst it re-checks that the owner is online and that the
	 * attempt is still valid, so an ended attempt cancels the remaining bursts.
	 */
	private static final class DelayedSeveringPhoenixFlowerVolley implements JutsuTaskScheduler.Task {
		private final int castSeed;
		private final UUID ownerId;
		private final UUID attemptId;
		private final PhoenixFlowerProjectiles.PhoenixCollisionGroup collisionGroup =
				new PhoenixFlowerProjectiles.PhoenixCollisionGroup();
		private int nextBurst;

		private DelayedSeveringPhoenixFlowerVolley(int castSeed, UUID ownerId, UUID attemptId) {
			this.castSeed = castSeed;
			this.ownerId = ownerId;
			this.attemptId = attemptId;
		}

		private void start(ServerWorld world, UUID casterId) {
			JutsuTaskScheduler.schedule(world, casterId, BURST_DELAYS[0], this);
		}

		@Override
		public int run(ServerWorld world, Entity caster) {
			// The owner is looked up by UUID from the server's player list each run; a logged-out
			// owner stops the volley.
			ServerPlayerEntity owner = world.func_73046_m().func_184103_al().func_177451_a(this.ownerId);
			if (!(caster instanceof ShinobiNpcEntity.CustomEntity) || owner == null
					|| !ClanMissionSystem.isValidSeveringSaiJutsuCast(
							(ShinobiNpcEntity.CustomEntity) caster, owner, this.attemptId)) {
				return -1;
			}
			// The owner is both the tracking target and the private receiver of sounds and
			// visuals. The tier is fixed at TIER_0 regardless of any upgrades.
			spawnBurst(world, (LivingEntity) caster, this.nextBurst, this.castSeed, owner,
					(ShinobiNpcEntity.CustomEntity) caster, this.attemptId, false,
					NatureJutsuUpgradeTier.TIER_0, this.collisionGroup);
			this.nextBurst++;
			return this.nextBurst >= BURST_DELAYS.length
					? -1
					: BURST_DELAYS[this.nextBurst] - BURST_DELAYS[this.nextBurst - 1];
		}
	}

	/**
	 * Hunt mission volley, identical to the Sai volley except that validation and entity
	 * registration use the hunt checks.
	 */
	private static final class DelayedHuntPhoenixFlowerVolley implements JutsuTaskScheduler.Task {
		private final int castSeed;
		private final UUID ownerId;
		private final UUID attemptId;
		private final PhoenixFlowerProjectiles.PhoenixCollisionGroup collisionGroup =
				new PhoenixFlowerProjectiles.PhoenixCollisionGroup();
		private int nextBurst;

		private DelayedHuntPhoenixFlowerVolley(int castSeed, UUID ownerId, UUID attemptId) {
			this.castSeed = castSeed;
			this.ownerId = ownerId;
			this.attemptId = attemptId;
		}

		private void start(ServerWorld world, UUID casterId) {
			JutsuTaskScheduler.schedule(world, casterId, BURST_DELAYS[0], this);
		}

		@Override
		public int run(ServerWorld world, Entity caster) {
			ServerPlayerEntity owner = world.func_73046_m().func_184103_al().func_177451_a(this.ownerId);
			if (!(caster instanceof ShinobiNpcEntity.CustomEntity) || owner == null
					|| !ClanMissionSystem.isValidHuntItachiJutsuCast(
							(ShinobiNpcEntity.CustomEntity) caster, owner, this.attemptId)) {
				return -1;
			}
			spawnBurst(world, (LivingEntity) caster, this.nextBurst, this.castSeed, owner,
					(ShinobiNpcEntity.CustomEntity) caster, this.attemptId, true,
					NatureJutsuUpgradeTier.TIER_0, this.collisionGroup);
			this.nextBurst++;
			return this.nextBurst >= BURST_DELAYS.length
					? -1
					: BURST_DELAYS[this.nextBurst] - BURST_DELAYS[this.nextBurst - 1];
		}
	}

	/**
	 * These overloads fill in defaults for the full spawnBurst: the shooter's current tier, a new
	 * collision group of its own and no private mission routing.
	 */
	private static void spawnBurst(World world, LivingEntity shooter, int burstIndex, int castSeed,
			LivingEntity trackingTarget) {
		spawnBurst(world, shooter, burstIndex, castSeed, trackingTarget,
				NatureJutsuUpgradeService.getEffectiveTier(shooter, REQUIREMENT_ID));
	}

	private static void spawnBurst(World world, LivingEntity shooter, int burstIndex, int castSeed,
			LivingEntity trackingTarget, NatureJutsuUpgradeTier castTier) {
		spawnBurst(world, shooter, burstIndex, castSeed, trackingTarget, castTier,
				new PhoenixFlowerProjectiles.PhoenixCollisionGroup());
	}

	private static void spawnBurst(World world, LivingEntity shooter, int burstIndex, int castSeed,
			LivingEntity trackingTarget, NatureJutsuUpgradeTier castTier,
			PhoenixFlowerProjectiles.PhoenixCollisionGroup collisionGroup) {
		spawnBurst(world, shooter, burstIndex, castSeed, trackingTarget, null, null, false,
				castTier, collisionGroup);
	}

	/**
	 * Spawns one burst of four projectiles. It builds a look-based frame (look, right, up), sends
	 * the release pulse, and then places and launches each lane. Last comes the whistle sound,
	 * routed privately or publicly. A non-null privateCaster switches spawning to mission
	 * registration, with huntForItachi choosing hunt or Sai bookkeeping.
	 */
	private static void spawnBurst(World world, LivingEntity shooter, int burstIndex, int castSeed,
			LivingEntity trackingTarget, ShinobiNpcEntity.CustomEntity privateCaster, UUID privateAttemptId,
			boolean huntForItachi, NatureJutsuUpgradeTier castTier,
			PhoenixFlowerProjectiles.PhoenixCollisionGroup collisionGroup) {
		if (world.field_72995_K)
			return;
		// Seeded per burst, so the centre drift, the release pulse's random value and the sound
		// pitch repeat for the same cast seed and burst. The multipliers keep bursts of one cast
		// from sharing a seed.
		Random pattern = new Random(castSeed * 31L + (burstIndex * 9973L));
		double centerAngle = pattern.nextDouble() * TWO_PI;
		// Burst centre offset inside a disk of radius 0.055, expressed in the right/up frame built
		// below.
		double centerRadius = pattern.nextDouble() * BURST_CENTER_DRIFT_RADIUS;
		double centerX = Math.cos(centerAngle) * centerRadius;
		double centerY = Math.sin(centerAngle) * centerRadius;
		Vector3d look = shooter.func_70040_Z().func_72432_b();
		// Sideways axis (-z, 0, x) lies in the horizontal plane at right angles to the look
		// direction. Looking straight up or down makes it near zero length, so a fixed x axis is
		// used instead to avoid normalizing a zero vector.
		Vector3d right = new Vector3d(-look.field_72449_c, 0.0D, look.field_72450_a);
		if (right.func_189985_c() < 1.0E-4D) {
			right = new Vector3d(1.0D, 0.0D, 0.0D);
		} else {
			right = right.func_72432_b();
		}
		// The up axis is the cross product of right and look, so together they form an orthogonal
		// frame; the same near-zero fallback applies.
		Vector3d up = right.func_72431_c(look);
		if (up.func_189985_c() < 1.0E-4D) {
			up = new Vector3d(0.0D, 1.0D, 0.0D);
		} else {
			up = up.func_72432_b();
		}
		if (world instanceof ServerWorld) {
			spawnReleasePulse((ServerWorld) world, shooter, look, burstIndex, pattern);
		}
		for (int laneIndex = 0; laneIndex < SHOTS_PER_BURST; laneIndex++) {
			// Global shot index 0..11, e.g. burst 2 lane 1 gives 9. It is passed to the projectile
			// visuals and varies the tracking weave.
			int shotIndex = burstIndex * SHOTS_PER_BURST + laneIndex;
			PhoenixFlowerProjectiles.PhoenixFlowerProjectile projectile = new PhoenixFlowerProjectiles.PhoenixFlowerProjectile(
					PhoenixFlowerProjectiles.PHOENIX_FLOWER, shooter, world);
			configureProjectile(projectile, shooter, shotIndex, castSeed, castTier);
			projectile.setPhoenixTarget(trackingTarget);
			double[] spread = randomDiskSpread(castSeed, burstIndex, laneIndex, centerX, centerY);
			// Each shot starts 0.08 below the shooter's reference height and 0.55 along the look.
			// It is then nudged by a scaled-down copy of its own spread (0.42 sideways, 0.34
			// vertical), so the shots begin close together and fan out as they fly.
			Vector3d release = new Vector3d(shooter.func_226277_ct_(), shooter.func_226280_cw_() - 0.08D,
					shooter.func_226281_cx_()).func_178787_e(look.func_186678_a(0.55D))
							.func_178787_e(right.func_186678_a(spread[0] * 0.42D))
							.func_178787_e(up.func_186678_a(spread[1] * 0.34D));
			// The launch direction is look plus the full spread offset in the right/up frame,
			// normalized. With an offset of (0.2, 0) the shot leans about 11 degrees to the right.
			Vector3d direction = look.func_178787_e(right.func_186678_a(spread[0])).func_178787_e(
					up.func_186678_a(spread[1])).func_72432_b();
			// Near targets override the spread so that point-blank shots don't fan past them.
			direction = applyPointBlankAimAssist(release, direction, trackingTarget);
			projectile.func_70107_b(release.field_72450_a, release.field_72448_b, release.field_72449_c);
			// The origin is read back from the projectile after positioning, so it matches the
			// position that was actually set.
			projectile.setPhoenixOrigin(projectile.func_226277_ct_(), projectile.func_226278_cu_(),
					projectile.func_226281_cx_());
			projectile.func_70186_c(direction.field_72450_a, direction.field_72448_b,
					direction.field_72449_c, getProjectileSpeed(castSeed, burstIndex, laneIndex), 0.0F);
			if (privateCaster != null) {
				// Mission projectiles are only spawned at a player target. With any other target
				// the lane is skipped entirely.
				if (!(trackingTarget instanceof ServerPlayerEntity)) {
					continue;
				}
				ServerPlayerEntity target = (ServerPlayerEntity) trackingTarget;
				// Registration has to succeed before the projectile enters the world; a rejected
				// registration skips the lane.
				boolean registered = huntForItachi
						? ClanMissionSystem.registerHuntJutsuEntity(privateCaster, target, projectile,
								privateAttemptId)
						: ClanMissionSystem.registerSeveringSaiJutsuEntity(privateCaster, target, projectile,
								privateAttemptId);
				if (!registered) {
					continue;
				}
				// If the world refuses the entity, its registration is removed again so the
				// mission bookkeeping does not keep a projectile that never spawned.
				if (world.func_217376_c(projectile)) {
					projectile.setPhoenixCollisionGroup(collisionGroup);
				} else if (huntForItachi) {
					ClanMissionSystem.unregisterHuntJutsuEntity(projectile);
				} else {
					ClanMissionSystem.unregisterSeveringSaiJutsuEntity(projectile);
				}
			} else {
				// The collision group is attached only to projectiles that were actually added to
				// the world.
				if (world.func_217376_c(projectile)) {
					projectile.setPhoenixCollisionGroup(collisionGroup);
				}
			}
		}
		// Burst sound routing: night actors play it to their private viewer only, or to nobody.
		// Mission casts play it only to the target player. Everything else plays it in the world.
		ServerPlayerEntity nightViewer = ClanMissionSystem.getItachiNightActorPrivateViewer(shooter);
		boolean nightCast = shooter instanceof ShinobiNpcEntity.CustomEntity
				&& ClanMissionSystem.isItachiNightActor((ShinobiNpcEntity.CustomEntity) shooter);
		if (nightCast) {
			if (nightViewer != null) {
				sendPrivateSound(nightViewer, shooter.func_226277_ct_(), shooter.func_226280_cw_(),
						shooter.func_226281_cx_(), SoundEvents.field_187606_E, 0.38F,
						1.18F + pattern.nextFloat() * 0.22F);
			}
		} else if (trackingTarget instanceof ServerPlayerEntity && privateCaster != null) {
			sendPrivateSound((ServerPlayerEntity) trackingTarget, shooter.func_226277_ct_(), shooter.func_226280_cw_(),
					shooter.func_226281_cx_(), SoundEvents.field_187606_E, 0.38F,
					1.18F + pattern.nextFloat() * 0.22F);
		} else {
			world.func_184148_a(null, shooter.func_226277_ct_(), shooter.func_226280_cw_(), shooter.func_226281_cx_(),
					SoundEvents.field_187606_E, SoundCategory.PLAYERS, 0.38F,
					1.18F + pattern.nextFloat() * 0.22F);
		}
	}

	/**
	 * Returns the spread direction unless a living target's centre (half its height up) is closer
	 * than the fade range. Example: at 2.75 blocks the direct weight is (3.25 - 2.75) / (3.25 -
	 * 2.25) = 0.5, so the result is the normalized average of the spread and direct directions.
	 */
	private static Vector3d applyPointBlankAimAssist(Vector3d release, Vector3d spreadDirection,
			LivingEntity trackingTarget) {
		if (trackingTarget == null || !trackingTarget.func_70089_S()) {
			return spreadDirection;
		}
		Vector3d targetCenter = trackingTarget.func_213303_ch()
				.func_72441_c(0.0D, trackingTarget.func_213302_cg() * 0.5D, 0.0D);
		Vector3d toTarget = targetCenter.func_178788_d(release);
		double distance = toTarget.func_72433_c();
		// The tiny lower bound avoids dividing by a zero distance when the release point sits on
		// the target's centre.
		if (distance < 1.0E-5D || distance >= POINT_BLANK_AIM_FADE_RANGE) {
			return spreadDirection;
		}
		Vector3d directDirection = toTarget.func_186678_a(1.0D / distance);
		if (distance <= POINT_BLANK_FULL_AIM_RANGE) {
			return directDirection;
		}
		double directWeight = (POINT_BLANK_AIM_FADE_RANGE - distance)
				/ (POINT_BLANK_AIM_FADE_RANGE - POINT_BLANK_FULL_AIM_RANGE);
		Vector3d blended = spreadDirection.func_186678_a(1.0D - directWeight)
				.func_178787_e(directDirection.func_186678_a(directWeight));
		// Opposite spread and direct directions can cancel out when blended; the direct direction
		// is then used rather than normalizing a near-zero vector.
		return blended.func_189985_c() < 1.0E-6D ? directDirection : blended.func_72432_b();
	}

	/**
	 * Prefer something actually in front of the crosshair: a direct ray hit through
	 * the view axis first, then a tight view-cone fallback. Returns null if nothing
	 * is in front.
	 */
	private static LivingEntity findAimedTarget(ServerPlayerEntity player) {
		if (!(player.field_70170_p instanceof ServerWorld))
			return null;
		ServerWorld world = (ServerWorld) player.field_70170_p;
		Vector3d eyePos = player.func_213303_ch().func_72441_c(0.0D, player.func_70047_e(), 0.0D);
		Vector3d look = player.func_70040_Z().func_72432_b();
		LivingEntity directTarget = findDirectTarget(world, player, eyePos, look);
		if (directTarget != null) {
			return directTarget;
		}
		return findConeTarget(world, player, eyePos, look);
	}

	/** Nearest non-player entity whose hitboxes are hit by the view ray. */
	private static LivingEntity findDirectTarget(ServerWorld world, ServerPlayerEntity player, Vector3d eyePos,
			Vector3d look) {
		// The ray spans TRACKING_RANGE (30 blocks) from the eye along the look direction. The box
		// around it is grown by 1 block so entities touching the ray are included in the query.
		Vector3d endPos = eyePos.func_178787_e(look.func_186678_a(TRACKING_RANGE));
		AxisAlignedBB searchBox = new AxisAlignedBB(eyePos, endPos).func_186662_g(TRACKING_DIRECT_GROW);
		List<LivingEntity> entities = MultipartCombatTargets.indexedLivingEntities(world, searchBox,
				(candidate) -> {
			// Players, the caster and dead entities are never chosen as aim targets, and neither
			// is anything JutsuCollisionRules tells the code to skip.
			if (!candidate.func_70089_S() || candidate == player || candidate instanceof PlayerEntity) {
				return false;
			}
			if (JutsuCollisionRules.shouldSkipDirectTarget(player, candidate)) {
				return false;
			}
					return true;
				});
		LivingEntity closest = null;
		// Starts just past the range, so any ray hit within range replaces it. The nearest hit
		// point along the ray wins, measured from the eye rather than from entity centres.
		double closestDistance = TRACKING_RANGE + 1.0D;
		for (Entity entity : entities) {
			Optional<Vector3d> hit = Optional
					.ofNullable(MultipartCombatTargets.rayHit(entity, eyePos, endPos, 0.3D));
			if (hit.isPresent()) {
				double distance = eyePos.func_72438_d(hit.get());
				if (distance < closestDistance) {
					closestDistance = distance;
					closest = (LivingEntity) entity;
				}
			}
		}
		return closest;
	}

	/** Fallback: nearest/most-central entity within a tight view cone (distance + angle). */
	private static LivingEntity findConeTarget(ServerWorld world, ServerPlayerEntity player, Vector3d eyePos,
			Vector3d look) {
		Vector3d endPos = eyePos.func_178787_e(look.func_186678_a(TRACKING_RANGE));
		// Same 30-block ray, but grown by 7 blocks so entities beside the view axis can be scored.
		AxisAlignedBB searchBox = new AxisAlignedBB(eyePos, endPos).func_186662_g(TRACKING_CONE_GROW);
		List<LivingEntity> entities = MultipartCombatTargets.indexedLivingEntities(world, searchBox,
				(candidate) -> {
			if (candidate == player || !candidate.func_70089_S() || candidate instanceof PlayerEntity) {
				return false;
			}
			if (JutsuCollisionRules.shouldSkipDirectTarget(player, candidate)) {
				return false;
			}
					return true;
				});
		LivingEntity bestTarget = null;
		double bestScore = Double.MAX_VALUE;
		for (LivingEntity candidate : entities) {
			Vector3d toTarget = MultipartCombatTargets.aimPoint(candidate, eyePos, 0.5D)
					.func_178788_d(eyePos);
			double distance = toTarget.func_72433_c();
			// The aim point comes from MultipartCombatTargets, so multipart entities are measured
			// to that point rather than to their origin.
			if (distance > TRACKING_RANGE || distance < 1.0E-5D) {
				continue;
			}
			double dot = look.func_72430_b(toTarget.func_186678_a(1.0D / distance));
			// The dot product is clamped before acos, because rounding can push it just past ±1
			// and acos then gives NaN.
			dot = Math.max(-1.0D, Math.min(1.0D, dot));
			double angle = Math.acos(dot);
			if (angle > TRACKING_MAX_ANGLE) {
				continue;
			}
			// Each radian off-axis costs 20 blocks. Example: an entity 10 blocks away at 0.1 rad
			// scores 12, and beats one 5 blocks away at 0.5 rad, which scores 15.
			double score = distance + angle * 20.0D;
			if (score < bestScore) {
				bestScore = score;
				bestTarget = candidate;
			}
		}
		return bestTarget;
	}

	/**
	 * Small, distance-scaled direction steer for one tick.
	 */
	public static void applyLightTracking(PhoenixFlowerProjectiles.PhoenixFlowerProjectile projectile) {
		// Steering only runs from age 2 through age 16 (MAX_LIFE_TICKS - 2). Shots leave on their
		// spread path first and are left alone in their last ticks.
		if (projectile.field_70173_aa < 2 || projectile.field_70173_aa > MAX_LIFE_TICKS - 2)
			return;
		LivingEntity target = projectile.getPhoenixTarget();
		if (target == null || !target.func_70089_S())
			return;
		Vector3d motion = projectile.func_213322_ci();
		// The server uses the per-tick shared pose, so every projectile of a cast aims at the same
		// point. Elsewhere the target's current centre is read directly.
		Vector3d targetPosition = projectile.field_70170_p.field_72995_K
				? target.func_213303_ch().func_72441_c(0.0D, target.func_213302_cg() * 0.5D, 0.0D)
				: getSharedTargetPose(projectile, target);
		Vector3d trackedMotion = calculateLightTrackingMotion(projectile.func_213303_ch(), motion,
				targetPosition, projectile.field_70173_aa, projectile.getShotIndex(),
				projectile.getTrackingVariance(), projectile.getTrackingWeaveScale(),
				projectile.getTrackingPhaseOffset());
		// A reference comparison: calculateLightTrackingMotion returns the same motion object
		// whenever it declines to steer, and then the motion is not set again.
		if (trackedMotion == motion)
			return;
		projectile.func_213317_d(trackedMotion);
	}

	/**
	 * Turns the current motion toward the target and keeps its speed. It adds a weighted unit
	 * vector toward the target and a small sinusoidal weave, then normalizes and rescales to the
	 * original speed. The input motion is returned unchanged if the projectile is stopped, sits on
	 * the target or is moving away from it.
	 */
	static Vector3d calculateLightTrackingMotion(Vector3d projectilePosition, Vector3d motion,
			Vector3d targetPosition, int projectileAge, int shotIndex, double trackingVariance,
			double trackingWeaveScale, double trackingPhaseOffset) {
		double speed = motion.func_72433_c();
		if (speed < 1.0E-5D)
			return motion;
		Vector3d motionDir = motion.func_186678_a(1.0D / speed);
		Vector3d toTarget = targetPosition.func_178788_d(projectilePosition);
		double distance = toTarget.func_72433_c();
		if (distance < 1.0E-5D)
			return motion;
		Vector3d toTargetDir = toTarget.func_186678_a(1.0D / distance);
		// Targets behind the projectile's flight direction are ignored, so a shot that has passed
		// its target flies on instead of turning back.
		if (motionDir.func_72430_b(toTargetDir) <= 0.0D)
			return motion;
		// Falloff runs from 0 at 1.5 blocks to 1 at 8 blocks: at 4.75 blocks it is (4.75 - 1.5) /
		// 6.5 = 0.5.
		double falloff = MathHelper.func_151237_a((distance - TRACKING_TIGHTEN_END) / 6.5D, 0.0D, 1.0D);
		// Pull strength grows as the shot closes in. At 8 blocks or more it is 0.39936 times the
		// variance; at 1.5 blocks or less it is 0.73728; at 4.75 blocks with variance 1 it is
		// 0.39936 + 0.5 × 0.33792 = 0.56832.
		double trackingStrength =
				(TRACKING_BASE_STRENGTH + (1.0D - falloff) * TRACKING_CLOSE_BONUS) * trackingVariance;
		// A frame perpendicular to the line toward the target for the weave, with the same
		// fallbacks as spawnBurst when that line is vertical.
		Vector3d right = toTargetDir.func_72431_c(new Vector3d(0.0D, 1.0D, 0.0D));
		if (right.func_189985_c() < 1.0E-5D) {
			right = new Vector3d(1.0D, 0.0D, 0.0D);
		} else {
			right = right.func_72432_b();
		}
		Vector3d up = right.func_72431_c(toTargetDir);
		if (up.func_189985_c() < 1.0E-5D) {
			up = new Vector3d(0.0D, 1.0D, 0.0D);
		} else {
			up = up.func_72432_b();
		}
		double phase = (projectileAge + trackingPhaseOffset) * 0.32D;
		// The weave scales with falloff, so it fades to nothing within 1.5 blocks and close shots
		// fly straight in. The shot index and phase offset keep shots of one burst from weaving in
		// step.
		double weaveScale = trackingWeaveScale * falloff;
		Vector3d weave = right.func_186678_a(Math.sin(phase) * TRACKING_WEAVE * weaveScale).func_178787_e(up
				.func_186678_a(Math.sin(phase * 1.3D + shotIndex) * TRACKING_WEAVE * 0.7D * weaveScale));
		Vector3d newMotion = motionDir.func_178787_e(toTargetDir.func_186678_a(trackingStrength))
				.func_178787_e(weave);
		if (newMotion.func_189985_c() < 1.0E-5D)
			return motion;
		// Only the direction changes; the magnitude is put back to the speed measured on entry.
		return newMotion.func_72432_b().func_186678_a(speed);
	}

	/**
	 * Caches the target's centre once per world tick for each cast and target pair. All shots of a
	 * cast then steer at one snapshot, whichever order they update in and even if the target moves
	 * during the tick. The frame is cleared when the world's game time moves on.
	 */
	private static Vector3d getSharedTargetPose(PhoenixFlowerProjectiles.PhoenixFlowerProjectile projectile,
			LivingEntity target) {
		long tick = projectile.field_70170_p.func_82737_E();
		TargetPoseFrame frame = TARGET_POSES.get(projectile.field_70170_p);
		if (frame == null) {
			frame = new TargetPoseFrame(tick);
			TARGET_POSES.put(projectile.field_70170_p, frame);
		} else if (frame.tick != tick) {
			frame.reset(tick);
		}

		// The key puts the cast seed in the high 32 bits and the target's entity id in the low 32
		// bits. The mask stops a negative id from sign-extending over the seed bits.
		long key = ((long) projectile.getCastSeed() << 32)
				^ ((long) target.func_145782_y() & 4294967295L);
		Vector3d pose = frame.poses.get(key);
		if (pose == null) {
			pose = target.func_213303_ch().func_72441_c(0.0D, target.func_213302_cg() * 0.5D, 0.0D);
			frame.poses.put(key, pose);
		}
		return pose;
	}

	/**
	 * One tick's worth of cached poses for a world. reset reuses the map instead of allocating a
	 * new one each tick.
	 */
	private static final class TargetPoseFrame {
		private long tick;
		private final Long2ObjectOpenHashMap<Vector3d> poses = new Long2ObjectOpenHashMap<>();

		private TargetPoseFrame(long tick) {
			this.tick = tick;
		}

		private void reset(long tick) {
			this.tick = tick;
			this.poses.clear();
		}
	}

	/**
	 * Per-shot offset in the right/up frame: the burst centre plus a fan and lift pattern, plus a
	 * random point in a ring. It is seeded from cast, burst and lane, so it repeats for the same
	 * cast.
	 */
	private static double[] randomDiskSpread(int castSeed, int burstIndex, int laneIndex, double centerX,
			double centerY) {
		long seed = (castSeed * 341873128712L) ^ (burstIndex * 132897987541L) ^ (laneIndex * 42317861L);
		Random shotPattern = new Random(seed);
		double angle = shotPattern.nextDouble() * TWO_PI;
		// The square root of a uniform value spreads points evenly over the ring's area instead of
		// bunching them near the inner edge. The radius ranges from 0.055 to 0.31.
		double radius =
				MIN_SPREAD_RADIUS + Math.sqrt(shotPattern.nextDouble()) * (SPREAD_RADIUS - MIN_SPREAD_RADIUS);
		// Lanes fan left to right. In burst 0 the offsets are -0.1125, -0.0375, 0.0375 and 0.1125,
		// and later bursts widen by 0.014 per step of the lane multiplier.
		double fan = (laneIndex - 1.5D) * (0.075D + 0.014D * burstIndex);
		// Even lanes sit lower and odd lanes higher by 0.035. The whole burst rises by 0.018 per
		// burst: burst 0 is offset -0.018 and burst 2 +0.018. The vertical random part is squashed
		// to 82%.
		double lift = (laneIndex % 2 == 0 ? -0.035D : 0.035D) + (burstIndex - 1.0D) * 0.018D;
		return new double[] {centerX + fan + Math.cos(angle) * radius,
				centerY + lift + Math.sin(angle) * radius * 0.82D};
	}

	/**
	 * Launch speed is 2.48 ± 0.12 plus 0.025 per burst index. For burst 2 the range is about 2.41
	 * to 2.65, so later bursts tend to fly slightly faster.
	 */
	private static float getProjectileSpeed(int castSeed, int burstIndex, int laneIndex) {
		long seed = castSeed * 92837111L ^ (burstIndex * 3917L) ^ (laneIndex * 271L);
		Random random = new Random(seed);
		return PROJECTILE_SPEED + (random.nextFloat() - 0.5F) * 0.24F + burstIndex * 0.025F;
	}

	public static void configureProjectile(PhoenixFlowerProjectiles.PhoenixFlowerProjectile projectile, Entity shooter,
			int shotIndex, int castSeed) {
		configureProjectile(projectile, shooter, shotIndex, castSeed,
				NatureJutsuUpgradeService.getEffectiveTier(shooter, REQUIREMENT_ID));
	}

	/**
	 * Sets the shooter as owner, captures the cast tier so later damage scaling can read it from
	 * the projectile, and sets the authored direct damage. The remaining calls set the arrow flags
	 * the projectile uses. Pickup is disallowed, so a landed shot can't be collected.
	 */
	private static void configureProjectile(PhoenixFlowerProjectiles.PhoenixFlowerProjectile projectile,
			Entity shooter, int shotIndex, int castSeed, NatureJutsuUpgradeTier castTier) {
		projectile.func_212361_a(shooter);
		NatureJutsuCastUpgradeData.capture(projectile, REQUIREMENT_ID, castTier);
		projectile.setAuthoredDirectDamage(PROJECTILE_DAMAGE);
		projectile.func_70240_a(0);
		projectile.func_174810_b(true);
		projectile.func_70243_d(false);
		projectile.func_189654_d(true);
		projectile.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
		projectile.setPhoenixVisual(shotIndex, castSeed);
	}

	/**
	 * Convenience overloads. With no owner, the direct-hit scope gets a random source UUID; with
	 * one entity given, it acts as both owner and source.
	 */
	public static void applyDirectHit(Entity target) {
		applyDirectHit(target, null, null, false);
	}

	public static void applyDirectHit(Entity target, Entity owner) {
		applyDirectHit(target, owner, owner, false);
	}

	public static void applyDirectHit(Entity target, Entity owner, Entity source) {
		applyDirectHit(target, owner, source, false);
	}

	/**
	 * Opens a direct-effect scope before any checks, so even an early return passes through the
	 * scope's close. Living targets are only ignited when the caller reports that direct damage
	 * landed and ClanMissionSystem lets the source affect them. A non-living target is ignited
	 * without that damage check.
	 */
	public static void applyDirectHit(Entity target, Entity owner, Entity source, boolean directDamageLanded) {
		try (JutsuEffectContext.Scope direct = JutsuEffectContext.enterDirect(
				REQUIREMENT_ID,
				source == null ? UUID.randomUUID() : source.func_110124_au(),
				owner)) {
			if (target == null) {
				return;
			}
			if (target instanceof LivingEntity && !ClanMissionSystem.canAffect(source, (LivingEntity) target)) {
				return;
			}
			if (target instanceof LivingEntity && !directDamageLanded) {
				return;
			}
			// Sets the target on fire for 4 seconds, attributed to the owner under this damage
			// key.
			JutsuNaturalDamageTracker.ignite(target, owner, "iceeramen_phoenix_flower", DIRECT_FIRE_SECONDS);
			if (target instanceof LivingEntity && target.field_70170_p instanceof ServerWorld) {
				// Flame burst at the contact point on the hit entity.
				spawnEntityContactFlames((ServerWorld) target.field_70170_p, (LivingEntity) target, source);
			}
		}
	}

	/**
	 * The owner also stands in as the source when no separate source is given.
	 */
	public static void applySplashDamage(World world, double x, double y, double z, Entity owner, Entity directHit) {
		applySplashDamage(world, x, y, z, owner, directHit, owner);
	}

	public static void applySplashDamage(World world, double x, double y, double z, Entity owner, Entity directHit,
			Entity source) {
		if (!(world instanceof ServerWorld)) {
			return;
		}
		// Splash needs an owner both to attribute damage and to filter out allies, so an ownerless
		// impact deals none.
		if (owner == null) {
			return;
		}
		ServerWorld serverWorld = (ServerWorld) world;
		Vector3d impactCenter = new Vector3d(x, y, z);
		// Area-control zones can cancel the whole splash before any scope is opened.
		if (DeepForestAreaControlSystem.isAreaImpactSuppressed(serverWorld, impactCenter, REQUIREMENT_ID, owner)) {
			return;
		}
		try (JutsuEffectContext.Scope splash = JutsuEffectContext.enterSphere(
				serverWorld,
				REQUIREMENT_ID,
				source == null ? owner : source,
				impactCenter,
				SPLASH_RADIUS)) {
			// If the sphere scope reports the effect absorbed, no target is damaged.
			if (JutsuEffectContext.current().tryAbsorb()) {
				return;
			}
			// A 3-block box around the impact point for the entity query. isValidSplashTarget then
			// trims it to the actual 3-block sphere.
			AxisAlignedBB area = new AxisAlignedBB(x, y, z, x, y, z).func_186662_g(SPLASH_RADIUS);
			List<LivingEntity> targets = MultipartCombatTargets.indexedLivingEntities(world, area,
					(candidate) -> isValidSplashTarget(candidate, owner, directHit, source, x, y, z));
			for (LivingEntity target : targets) {
				if (DeepForestAreaControlSystem.isTargetSuppressed(serverWorld, target, owner)
						|| !JutsuRadialCombat.hasAreaLineOfEffect(world, impactCenter, target)) {
					continue;
				}
				// An area-suppressed target ends the whole splash, so targets later in the list
				// are not damaged either.
				if (JutsuEffectContext.isCurrentAreaSuppressed(target)) {
					return;
				}
				// The hurt-resistance timer is cleared so the small splash can land on an entity
				// that was just hit. When the attack reports no damage, the old timer is put back
				// so the attempt does not remove existing protection.
				int previousHurtResistantTime = target.field_70172_ad;
				target.field_70172_ad = 0;
				boolean damaged = ShinobiDamageFeedbackAttribution.attack(
						owner,
						target,
						ElementalJutsuDamage.forRequirement(REQUIREMENT_ID, owner),
						NatureJutsuCastUpgradeData.scaleDamage(source, REQUIREMENT_ID, SPLASH_DAMAGE));
				if (!damaged) {
					target.field_70172_ad = previousHurtResistantTime;
				}
			}
		}
	}

	/**
	 * Rejects the owner, the entity already hit directly, spectators, team allies, targets
	 * protected by village PvP rules (this check may notify) and targets the mission rules
	 * exclude. The last test is the squared distance check: 9 for the 3-block radius.
	 */
	private static boolean isValidSplashTarget(LivingEntity target, Entity owner, Entity directHit, Entity source,
			double x, double y, double z) {
		if (target == null || !target.func_70089_S() || target == owner || target == directHit) {
			return false;
		}
		if (target instanceof PlayerEntity && ((PlayerEntity) target).func_175149_v()) {
			return false;
		}
		if (owner != null && target.func_184191_r(owner)) {
			return false;
		}
		if (ShinobiPartyRelations.shouldBlockVillagePvpProtectionAndNotify(owner, target)) {
			return false;
		}
		if (!ClanMissionSystem.canAffect(source, target)) {
			return false;
		}
		return target.func_70092_e(x, y, z) <= SPLASH_RADIUS * SPLASH_RADIUS;
	}

	public static void spawnImpact(IWorld world, double x, double y, double z) {
		spawnImpact(world, x, y, z, (Vector3d) null);
	}

	public static void spawnImpact(IWorld world, double x, double y, double z, Vector3d impactDirection) {
		spawnImpact(world, x, y, z, impactDirection, null);
	}

	/**
	 * Impact visual and sound. The impact direction is normalized, falling back to straight up.
	 * Mission and night projectiles send both only to their private viewer, or to nobody if there
	 * is none. Other impacts are broadcast within 96 blocks.
	 */
	public static void spawnImpact(IWorld world, double x, double y, double z, Vector3d impactDirection,
			Entity source) {
		if (world instanceof ServerWorld) {
			ServerWorld serverWorld = (ServerWorld) world;
			Random random = serverWorld.field_73012_v;
			Vector3d sprayDirection = normalizeImpactDirection(impactDirection);
			boolean huntEffect = ClanMissionSystem.isHuntJutsuEntity(source);
			boolean nightEffect = ClanMissionSystem.isItachiNightEffect(source);
			boolean privateEffect = ClanMissionSystem.isSeveringSaiJutsuEntity(source)
					|| huntEffect
					|| nightEffect;
			// The viewer is chosen in priority order: night, then hunt, then Sai. It only matters
			// when privateEffect is true.
			ServerPlayerEntity privateViewer = nightEffect
					? ClanMissionSystem.getItachiNightPrivateViewer(source)
					: huntEffect
					? ClanMissionSystem.getHuntPrivateViewer(source)
					: ClanMissionSystem.getSeveringSaiPrivateViewer(source);
			if (privateEffect) {
				if (privateViewer != null) {
					JutsuVisualBurstNetwork.sendTo(privateViewer, 16,
							new Vector3d(x, y, z), sprayDirection, 1.0F, 0, random.nextInt());
					sendPrivateSound(privateViewer, x, y, z, SoundEvents.field_187616_bj, 0.45F,
							1.25F + serverWorld.field_73012_v.nextFloat() * 0.25F);
				}
			} else {
				JutsuVisualBurstNetwork.send(serverWorld, 16,
						new Vector3d(x, y, z), sprayDirection, 1.0F, 0, random.nextInt(),
						96.0D);
				serverWorld.func_184148_a(null, x, y, z, SoundEvents.field_187616_bj,
						SoundCategory.PLAYERS, 0.45F, 1.25F + serverWorld.field_73012_v.nextFloat() * 0.25F);
			}
		}
	}

	/**
	 * Null or near-zero directions become straight up, so the visual always gets a unit vector.
	 */
	private static Vector3d normalizeImpactDirection(Vector3d direction) {
		if (direction == null || direction.func_189985_c() < 1.0E-5D) {
			return new Vector3d(0.0D, 1.0D, 0.0D);
		}
		return direction.func_72432_b();
	}

	/**
	 * Burst release visual, 0.58 along the look from the same lowered origin the shots use. The
	 * burst index goes along as a parameter, clamped to 0..255. The pattern Random is passed in,
	 * so it draws from the burst's seeded sequence.
	 */
	private static void spawnReleasePulse(ServerWorld world, LivingEntity shooter, Vector3d look, int burstIndex,
			Random random) {
		Vector3d origin = new Vector3d(shooter.func_226277_ct_(), shooter.func_226280_cw_() - 0.08D,
				shooter.func_226281_cx_()).func_178787_e(look.func_186678_a(0.58D));
		ServerPlayerEntity huntViewer = ClanMissionSystem.getHuntPrivateViewer(shooter);
		ServerPlayerEntity nightViewer = ClanMissionSystem.getItachiNightActorPrivateViewer(shooter);
		// Viewer priority is night actor first, then hunt, then Sai. Fated-brothers actors count
		// as hunt actors here.
		ServerPlayerEntity privateViewer = (nightViewer != null)
				? nightViewer
				: (huntViewer != null ? huntViewer : ClanMissionSystem.getSeveringSaiPrivateViewer(shooter));
		boolean huntEffect = shooter instanceof ShinobiNpcEntity.CustomEntity
				&& (ClanMissionSystem.isHuntForItachiActor((ShinobiNpcEntity.CustomEntity) shooter)
						|| ClanMissionSystem.isFatedBrothersActor((ShinobiNpcEntity.CustomEntity) shooter));
		boolean nightEffect = shooter instanceof ShinobiNpcEntity.CustomEntity
				&& ClanMissionSystem.isItachiNightActor((ShinobiNpcEntity.CustomEntity) shooter);
		// A caster with the Sai severing-bonds template also counts as private, even outside an
		// active attempt.
		boolean privateEffect = huntEffect || nightEffect || shooter instanceof ShinobiNpcEntity.CustomEntity
				&& "sasuke_severing_bonds_sai".equals(((ShinobiNpcEntity.CustomEntity) shooter).getTemplateId());
		if (privateEffect) {
			if (privateViewer != null) {
				JutsuVisualBurstNetwork.sendTo(privateViewer, 17, origin,
						look, 1.0F, Math.max(0, Math.min(255, burstIndex)), random.nextInt());
			}
		} else {
			JutsuVisualBurstNetwork.send(world, 17, origin, look, 1.0F,
					Math.max(0, Math.min(255, burstIndex)), random.nextInt(),
					64.0D);
		}
	}

	/**
	 * Contact flame visual at 52% of the target's height. Its scale is the larger of the target's
	 * width and half its height, clamped to 0.5..4, so large entities get larger flames. Private
	 * routing follows the same rules as spawnImpact.
	 */
	private static void spawnEntityContactFlames(ServerWorld world, LivingEntity target, Entity source) {
		Vector3d center = target.func_213303_ch().func_72441_c(0.0D, target.func_213302_cg() * 0.52D, 0.0D);
		float scale = MathHelper.func_76131_a(
				Math.max(target.func_213311_cf(), target.func_213302_cg() * 0.5F), 0.5F, 4.0F);
		boolean huntEffect = ClanMissionSystem.isHuntJutsuEntity(source);
		boolean nightEffect = ClanMissionSystem.isItachiNightEffect(source);
		ServerPlayerEntity privateViewer = nightEffect
				? ClanMissionSystem.getItachiNightPrivateViewer(source)
				: huntEffect
				? ClanMissionSystem.getHuntPrivateViewer(source)
				: ClanMissionSystem.getSeveringSaiPrivateViewer(source);
		boolean privateEffect = ClanMissionSystem.isSeveringSaiJutsuEntity(source) || huntEffect || nightEffect;
		if (privateEffect) {
			if (privateViewer != null) {
				JutsuVisualBurstNetwork.sendTo(privateViewer, 18, center,
						new Vector3d(0.0D, 1.0D, 0.0D), scale, 0, world.field_73012_v.nextInt());
			}
		} else {
			JutsuVisualBurstNetwork.send(world, 18, center,
					new Vector3d(0.0D, 1.0D, 0.0D), scale, 0, world.field_73012_v.nextInt(),
					64.0D);
		}
	}

	/**
	 * Sends the sound packet to one player only; other players do not hear it. A null viewer is
	 * ignored.
	 */
	private static void sendPrivateSound(ServerPlayerEntity viewer, double x, double y, double z, SoundEvent sound,
			float volume, float pitch) {
		if (viewer != null) {
			viewer.field_71135_a.func_147359_a(new SPlaySoundEffectPacket(sound, SoundCategory.PLAYERS,
					x, y, z, volume, pitch));
		}
	}

}
