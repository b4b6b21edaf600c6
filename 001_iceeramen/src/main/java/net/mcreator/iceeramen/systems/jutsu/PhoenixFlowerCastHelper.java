/*
 * Fires a fire-jutsu volley of three bursts with four projectiles each, for a player or an NPC
 * caster. A cast spends resources where needed, then hands a volley task to JutsuTaskScheduler.
 * The task fires the bursts at tick offsets 3, 7 and 12, and each shot's spread and speed come
 * from seeded Random instances built from the cast seed and the burst and lane indices. While
 * projectiles fly, applyLightTracking steers them toward a target position that all shots of one
 * cast share within a tick. Hit handlers apply fire, splash damage and visual bursts. When
 * ClanMissionSystem marks the caster or projectile as part of a private mission, sounds and
 * visuals go only to one viewing player; otherwise they are broadcast.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;
import java.util.WeakHashMap;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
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
	public static final int SHOT_COUNT = BURST_COUNT * SHOTS_PER_BURST;
	/**
	 * Offsets in ticks of each burst from the cast. The volley tasks stop on this array's length,
	 * not on BURST_COUNT, so both must stay at three. Each task's return value is the difference
	 * between consecutive entries: 4, then 5.
	 */
	public static final int[] BURST_DELAYS = {3, 7, 12};
	public static final double CHAKRA_COST = 35.0D;
	public static final int COOLDOWN_TICKS = 70;
	public static final float PROJECTILE_DAMAGE = 1.0F;
	public static final float SPLASH_DAMAGE = 0.2F;
	public static final double SPLASH_RADIUS = 3.0D;
	public static final int DIRECT_FIRE_SECONDS = 4;
	/**
	 * applyLightTracking steers only while the projectile's age is between 2 and MAX_LIFE_TICKS -
	 * 2, which is 16.
	 */
	public static final int MAX_LIFE_TICKS = 18;

	private static final float PROJECTILE_SPEED = 2.48F;
	private static final double SPREAD_RADIUS = 0.31D;
	/**
	 * The seeded disk spread radius runs from this minimum up to 0.055 + 0.255 = 0.31, which
	 * matches SPREAD_RADIUS.
	 */
	private static final double MIN_SPREAD_RADIUS = 0.055D;
	private static final double BURST_CENTER_DRIFT_RADIUS = 0.055D;
	private static final double TRACKING_RANGE = 30.0D;
	private static final double TRACKING_DIRECT_GROW = 1.0D;
	private static final double TRACKING_CONE_GROW = 7.0D;
	/**
	 * This is a limit in radians on the angle between the look vector and a candidate, used by the
	 * cone search.
	 */
	private static final double TRACKING_MAX_ANGLE = 0.82D;
	private static final double TRACKING_BASE_STRENGTH = 0.39936D;
	/**
	 * Close in, tracking strength is 0.39936 + 0.33792 = 0.73728 before the per-projectile
	 * variance. From 8 blocks out it is the base 0.39936 alone.
	 */
	private static final double TRACKING_CLOSE_BONUS = 0.33792D;
	private static final double TRACKING_WEAVE = 0.055D;
	private static final double TRACKING_TIGHTEN_START = 8.0D;
	private static final double TRACKING_TIGHTEN_END = 1.5D;
	private static final double POINT_BLANK_FULL_AIM_RANGE = 2.25D;
	/**
	 * Within 2.25 blocks of release a shot aims straight at the target. Between 2.25 and 3.25 the
	 * aim blends linearly back to the spread direction.
	 */
	private static final double POINT_BLANK_AIM_FADE_RANGE = 3.25D;
	private static final double TWO_PI = Math.PI * 2.0D;
	/**
	 * Holds one pose frame per world. The weak keys let a world's entry drop once the world is no
	 * longer referenced.
	 */
	private static final Map<World, TargetPoseFrame> TARGET_POSES = new WeakHashMap<>();

	private PhoenixFlowerCastHelper() {
	}

	/**
	 * Chakra is spent before anything else. A failed spend returns false, with no volley, no
	 * cooldown and no sound.
	 */
	public static boolean cast(JutsuCastContext context) {
		JutsuCastContext castContext = JutsuCastContext.require(context, "Phoenix Flower cast", REQUIREMENT_ID);
		ServerPlayerEntity player = castContext.getPlayer();

		if (!castContext.spendChakra(CHAKRA_COST)) {
			return false;
		}

		// One seed per cast fixes the spread, speed and pulse pattern of all twelve shots.
		int castSeed = player.func_70681_au().nextInt();
		// This target only seeds the task. Player volleys re-run findAimedTarget on every burst,
		// so the player can re-aim between bursts.
		LivingEntity trackingTarget = findAimedTarget(player);
		scheduleVolley(player, castSeed, trackingTarget);
		castContext.setCooldown(COOLDOWN_TICKS);
		// The pitch is randomized between 0.82 and 1.04.
		player.field_70170_p.func_184148_a(null, player.func_226277_ct_(), player.func_226280_cw_(), player.func_226281_cx_(), SoundEvents.field_187616_bj, SoundCategory.PLAYERS, 0.85F, 0.82F + player.func_70681_au().nextFloat() * 0.22F);

		return true;
	}

	public static boolean castNpc(LivingEntity npc, LivingEntity target) {
		// Returns false for a null NPC, a missing world, or a world whose remote flag is set. No
		// volley or sound happens in those cases.
		if (npc == null || npc.field_70170_p == null || npc.field_70170_p.field_72995_K) {
			return false;
		}
		if (!(npc.field_70170_p instanceof ServerWorld)) {
			return false;
		}

		scheduleVolley(npc, npc.func_70681_au().nextInt(), target);
		ServerPlayerEntity nightViewer = ClanMissionSystem.getItachiNightActorPrivateViewer(npc);
		// For a night-actor NPC, the cast sound goes only to its private viewer. If there is no
		// viewer, nobody hears it.
		if (npc instanceof ShinobiNpcEntity.CustomEntity && ClanMissionSystem.isItachiNightActor((ShinobiNpcEntity.CustomEntity) npc)) {
			if (nightViewer != null) {
				sendPrivateSound(nightViewer, npc.func_226277_ct_(), npc.func_226280_cw_(), npc.func_226281_cx_(), SoundEvents.field_187616_bj, 0.85F, 0.82F + npc.func_70681_au().nextFloat() * 0.22F);
			}
		} else {
			npc.field_70170_p.func_184148_a(null, npc.func_226277_ct_(), npc.func_226280_cw_(), npc.func_226281_cx_(), SoundEvents.field_187616_bj, SoundCategory.PLAYERS, 0.85F, 0.82F + npc.func_70681_au().nextFloat() * 0.22F);
		}
		return true;
	}

	public static boolean castSeveringBondsNpc(ShinobiNpcEntity.CustomEntity sai, ServerPlayerEntity owner) {
		// ClanMissionSystem supplies the attempt id that every later burst must revalidate. A null
		// id aborts the cast with false.
		UUID attemptId = ClanMissionSystem.getSeveringSaiJutsuAttemptId(sai, owner);
		if (attemptId == null || !(sai.field_70170_p instanceof ServerWorld)) {
			return false;
		}

		int castSeed = sai.func_70681_au().nextInt();
		// The owner is both the tracking target and the validation subject for this volley.
		new DelayedSeveringPhoenixFlowerVolley(castSeed, owner.func_110124_au(), attemptId).start((ServerWorld) sai.field_70170_p, sai.func_110124_au());
		// This sound is always sent privately to the owner, never to the world.
		sendPrivateSound(owner, sai.func_226277_ct_(), sai.func_226280_cw_(), sai.func_226281_cx_(), SoundEvents.field_187616_bj, 0.85F, 0.82F + sai.func_70681_au().nextFloat() * 0.22F);
		return true;
	}

	public static boolean castHuntForItachiNpc(ShinobiNpcEntity.CustomEntity itachi, ServerPlayerEntity owner) {
		// This mirrors castSeveringBondsNpc, but uses the hunt attempt id, the hunt task and hunt
		// validation.
		UUID attemptId = ClanMissionSystem.getHuntJutsuAttemptId(itachi, owner);
		if (attemptId == null || !(itachi.field_70170_p instanceof ServerWorld)) {
			return false;
		}

		int castSeed = itachi.func_70681_au().nextInt();
		new DelayedHuntPhoenixFlowerVolley(castSeed, owner.func_110124_au(), attemptId).start((ServerWorld) itachi.field_70170_p, itachi.func_110124_au());
		sendPrivateSound(owner, itachi.func_226277_ct_(), itachi.func_226280_cw_(), itachi.func_226281_cx_(), SoundEvents.field_187616_bj, 0.85F, 0.82F + itachi.func_70681_au().nextFloat() * 0.22F);
		return true;
	}

	/**
	 * Only the target's UUID is kept, so each burst resolves it again. A target that has died or
	 * is no longer found gives untracked shots instead of a stale reference.
	 */
	private static void scheduleVolley(LivingEntity casterEntity, int castSeed, LivingEntity trackingTarget) {
		if (!(casterEntity.field_70170_p instanceof ServerWorld)) {
			return;
		}

		UUID targetId = trackingTarget == null ? null : trackingTarget.func_110124_au();
		new DelayedPhoenixFlowerVolley(castSeed, targetId).start((ServerWorld) casterEntity.field_70170_p, casterEntity.func_110124_au());
	}

	/**
	 * A generic volley task. It holds mutable burst progress, so each cast needs its own instance.
	 */
	private static final class DelayedPhoenixFlowerVolley implements JutsuTaskScheduler.Task {
		private final int castSeed;
		private final UUID targetId;
		/**
		 * This is the index of the burst that the next run call fires, from 0 to 2.
		 */
		private int nextBurst;

		private DelayedPhoenixFlowerVolley(int castSeed, UUID targetId) {
			this.castSeed = castSeed;
			this.targetId = targetId;
		}

		private void start(ServerWorld world, UUID casterId) {
			JutsuTaskScheduler.schedule(world, casterId, BURST_DELAYS[0], this);
		}

		@Override
		public int run(ServerWorld world, Entity caster) {
			// A caster that is not a LivingEntity ends the task with -1, and no further bursts
			// fire.
			if (!(caster instanceof LivingEntity)) {
				return -1;
			}

			LivingEntity trackingTarget = caster instanceof ServerPlayerEntity ? findAimedTarget((ServerPlayerEntity) caster) : resolveTarget(world);
			spawnBurst(world, (LivingEntity) caster, nextBurst, castSeed, trackingTarget);
			nextBurst++;
			// After burst 0, nextBurst is 1 and the task returns 7 - 3 = 4. After burst 1 it
			// returns 12 - 7 = 5. After burst 2, nextBurst is 3 and reaches the array length, so
			// it returns -1.
			return nextBurst >= BURST_DELAYS.length ? -1 : BURST_DELAYS[nextBurst] - BURST_DELAYS[nextBurst - 1];
		}

		private LivingEntity resolveTarget(ServerWorld world) {
			if (targetId == null) {
				return null;
			}
			Entity target = world.func_217461_a(targetId);
			// Non-living or dead targets resolve to null, so that burst flies without tracking or
			// point-blank aim.
			return target instanceof LivingEntity && target.func_70089_S() ? (LivingEntity) target : null;
		}
	}

	/**
	 * A volley task for the severing mission. Each burst first checks that the owner is online and
	 * the attempt is still valid. If either check fails, the remaining bursts are dropped.
	 */
	private static final class DelayedSeveringPhoenixFlowerVolley implements JutsuTaskScheduler.Task {
		private final int castSeed;
		private final UUID ownerId;
		private final UUID attemptId;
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
			// Looks up the owner by UUID among the server's online players. An offline owner
			// yields null and ends the task.
			ServerPlayerEntity owner = world.func_73046_m().func_184103_al().func_177451_a(ownerId);
			if (!(caster instanceof ShinobiNpcEntity.CustomEntity) || owner == null || !ClanMissionSystem.isValidSeveringSaiJutsuCast((ShinobiNpcEntity.CustomEntity) caster, owner, attemptId)) {
				return -1;
			}

			// Passes the owner as the tracking target and the caster and attempt id as the private
			// marker. The false flag selects severing registration rather than hunt registration.
			spawnBurst(world, (LivingEntity) caster, nextBurst, castSeed, owner, (ShinobiNpcEntity.CustomEntity) caster, attemptId, false);
			nextBurst++;
			return nextBurst >= BURST_DELAYS.length ? -1 : BURST_DELAYS[nextBurst] - BURST_DELAYS[nextBurst - 1];
		}
	}

	/**
	 * A copy of the severing task that validates through isValidHuntItachiJutsuCast and passes
	 * true so projectiles register under the hunt marker.
	 */
	private static final class DelayedHuntPhoenixFlowerVolley implements JutsuTaskScheduler.Task {
		private final int castSeed;
		private final UUID ownerId;
		private final UUID attemptId;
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
			ServerPlayerEntity owner = world.func_73046_m().func_184103_al().func_177451_a(ownerId);
			if (!(caster instanceof ShinobiNpcEntity.CustomEntity) || owner == null || !ClanMissionSystem.isValidHuntItachiJutsuCast((ShinobiNpcEntity.CustomEntity) caster, owner, attemptId)) {
				return -1;
			}

			spawnBurst(world, (LivingEntity) caster, nextBurst, castSeed, owner, (ShinobiNpcEntity.CustomEntity) caster, attemptId, true);
			nextBurst++;
			return nextBurst >= BURST_DELAYS.length ? -1 : BURST_DELAYS[nextBurst] - BURST_DELAYS[nextBurst - 1];
		}
	}

	/**
	 * The public-path overload. With no private caster, every projectile is added to the world
	 * without mission registration.
	 */
	private static void spawnBurst(World world, LivingEntity shooter, int burstIndex, int castSeed, LivingEntity trackingTarget) {
		spawnBurst(world, shooter, burstIndex, castSeed, trackingTarget, null, null, false);
	}

	private static void spawnBurst(World world, LivingEntity shooter, int burstIndex, int castSeed, LivingEntity trackingTarget, ShinobiNpcEntity.CustomEntity privateCaster, UUID privateAttemptId, boolean huntForItachi) {
		if (world.field_72995_K) {
			return;
		}

		// Seeding with cast seed and burst index makes the drift centre reproducible. The same
		// Random later feeds the release pulse and the burst sound pitch, so reordering these
		// draws changes all three.
		Random pattern = new Random(castSeed * 31L + burstIndex * 9973L);
		double centerAngle = pattern.nextDouble() * TWO_PI;
		// The whole burst's aim centre drifts by up to 0.055 in a random direction.
		double centerRadius = pattern.nextDouble() * BURST_CENTER_DRIFT_RADIUS;
		double centerX = Math.cos(centerAngle) * centerRadius;
		double centerY = Math.sin(centerAngle) * centerRadius;
		Vector3d look = shooter.func_70040_Z().func_72432_b();
		// This horizontal vector is perpendicular to look, (-z, 0, x). It vanishes when the caster
		// looks straight up or down, which is why a +X fallback follows.
		Vector3d right = new Vector3d(-look.field_72449_c, 0.0D, look.field_72450_a);
		if (right.func_189985_c() < 0.0001D) {
			right = new Vector3d(1.0D, 0.0D, 0.0D);
		} else {
			right = right.func_72432_b();
		}
		// The cross product of right and look gives the local up axis for the spread plane. It
		// falls back to world up if that product degenerates.
		Vector3d up = right.func_72431_c(look);
		if (up.func_189985_c() < 0.0001D) {
			up = new Vector3d(0.0D, 1.0D, 0.0D);
		} else {
			up = up.func_72432_b();
		}

		if (world instanceof ServerWorld) {
			spawnReleasePulse((ServerWorld) world, shooter, look, burstIndex, pattern);
		}

		for (int laneIndex = 0; laneIndex < SHOTS_PER_BURST; laneIndex++) {
			// Shot indices run from 0 to 11 across the volley. For example, burst 2, lane 3 gives
			// 2 * 4 + 3 = 11.
			int shotIndex = burstIndex * SHOTS_PER_BURST + laneIndex;
			PhoenixFlowerProjectiles.PhoenixFlowerProjectile projectile = new PhoenixFlowerProjectiles.PhoenixFlowerProjectile(PhoenixFlowerProjectiles.PHOENIX_FLOWER, shooter, world);
			configureProjectile(projectile, shooter, shotIndex, castSeed);
			projectile.setPhoenixTarget(trackingTarget);

			double[] spread = randomDiskSpread(castSeed, burstIndex, laneIndex, centerX, centerY);
			// Shots leave 0.08 below eye height and 0.55 ahead. The muzzle is offset by the spread
			// scaled down (0.42 sideways, 0.34 up), so the release points cluster tighter than the
			// directions.
			Vector3d release = new Vector3d(shooter.func_226277_ct_(), shooter.func_226280_cw_() - 0.08D, shooter.func_226281_cx_())
					.func_178787_e(look.func_186678_a(0.55D))
					.func_178787_e(right.func_186678_a(spread[0] * 0.42D))
					.func_178787_e(up.func_186678_a(spread[1] * 0.34D));
			// The direction is look plus the 2D spread offset in the right/up plane, normalized. A
			// spread component of 0.3 tilts the shot noticeably off centre.
			Vector3d direction = look.func_178787_e(right.func_186678_a(spread[0]))
					.func_178787_e(up.func_186678_a(spread[1]))
					.func_72432_b();
			// At close range this replaces the spread with a direct line to the target, so fanned
			// shots do not miss an adjacent target.
			direction = applyPointBlankAimAssist(release, direction, trackingTarget);

			projectile.func_70107_b(release.field_72450_a, release.field_72448_b, release.field_72449_c);
			// The origin is read back from the projectile after positioning it, so it records the
			// final spawn coordinates.
			projectile.setPhoenixOrigin(projectile.func_226277_ct_(), projectile.func_226278_cu_(), projectile.func_226281_cx_());
			// Inaccuracy is 0, so all scatter comes from the seeded spread and speed.
			projectile.func_70186_c(direction.field_72450_a, direction.field_72448_b, direction.field_72449_c, getProjectileSpeed(castSeed, burstIndex, laneIndex), 0.0F);
			// Public casts count as registered. Private casts register only when the target is a
			// ServerPlayerEntity and ClanMissionSystem accepts the projectile. Otherwise the
			// projectile is never added to the world.
			boolean registeredPrivateMarker = privateCaster == null;
			if (!registeredPrivateMarker && trackingTarget instanceof ServerPlayerEntity) {
				registeredPrivateMarker = huntForItachi
						? ClanMissionSystem.registerHuntJutsuEntity(privateCaster, (ServerPlayerEntity) trackingTarget, projectile, privateAttemptId)
						: ClanMissionSystem.registerSeveringSaiJutsuEntity(privateCaster, (ServerPlayerEntity) trackingTarget, projectile, privateAttemptId);
			}
			// The world add runs only for registered projectiles. If a private projectile fails to
			// be added, its mission registration is undone.
			if (registeredPrivateMarker && !world.func_217376_c(projectile) && privateCaster != null) {
				if (huntForItachi) {
					ClanMissionSystem.unregisterHuntJutsuEntity(projectile);
				} else {
					ClanMissionSystem.unregisterSeveringSaiJutsuEntity(projectile);
				}
			}
		}

		// The burst sound goes three ways: to the night viewer only, to the private target player
		// only, or to the whole world. A night cast with no viewer stays silent.
		ServerPlayerEntity nightViewer = ClanMissionSystem.getItachiNightActorPrivateViewer(shooter);
		boolean nightCast = shooter instanceof ShinobiNpcEntity.CustomEntity && ClanMissionSystem.isItachiNightActor((ShinobiNpcEntity.CustomEntity) shooter);
		if (nightCast) {
			if (nightViewer != null) {
				sendPrivateSound(nightViewer, shooter.func_226277_ct_(), shooter.func_226280_cw_(), shooter.func_226281_cx_(), SoundEvents.field_187606_E, 0.38F, 1.18F + pattern.nextFloat() * 0.22F);
			}
		} else if (trackingTarget instanceof ServerPlayerEntity && privateCaster != null) {
			sendPrivateSound((ServerPlayerEntity) trackingTarget, shooter.func_226277_ct_(), shooter.func_226280_cw_(), shooter.func_226281_cx_(), SoundEvents.field_187606_E, 0.38F, 1.18F + pattern.nextFloat() * 0.22F);
		} else {
			world.func_184148_a(null, shooter.func_226277_ct_(), shooter.func_226280_cw_(), shooter.func_226281_cx_(), SoundEvents.field_187606_E, SoundCategory.PLAYERS, 0.38F, 1.18F + pattern.nextFloat() * 0.22F);
		}
	}

	/**
	 * Returns the spread direction unless a live target's centre is closer than 3.25 blocks to the
	 * release point. For example, at 2.75 blocks the weight is (3.25 - 2.75) / 1.0 = 0.5, an even
	 * mix. At 2.25 or less the shot aims fully at the target.
	 */
	private static Vector3d applyPointBlankAimAssist(Vector3d release, Vector3d spreadDirection, LivingEntity trackingTarget) {
		if (trackingTarget == null || !trackingTarget.func_70089_S()) {
			return spreadDirection;
		}

		// The target point is the centre of the target's height, the same point tracking uses.
		Vector3d targetCenter = trackingTarget.func_213303_ch().func_72441_c(0.0D, trackingTarget.func_213302_cg() * 0.5D, 0.0D);
		Vector3d toTarget = targetCenter.func_178788_d(release);
		double distance = toTarget.func_72433_c();
		if (distance < 0.00001D || distance >= POINT_BLANK_AIM_FADE_RANGE) {
			return spreadDirection;
		}

		Vector3d directDirection = toTarget.func_186678_a(1.0D / distance);
		if (distance <= POINT_BLANK_FULL_AIM_RANGE) {
			return directDirection;
		}

		double directWeight = (POINT_BLANK_AIM_FADE_RANGE - distance) / (POINT_BLANK_AIM_FADE_RANGE - POINT_BLANK_FULL_AIM_RANGE);
		Vector3d blended = spreadDirection.func_186678_a(1.0D - directWeight).func_178787_e(directDirection.func_186678_a(directWeight));
		// If the spread and direct vectors cancel out, the blend has almost no length. In that
		// case the direct direction is used rather than normalizing a near-zero vector.
		return blended.func_189985_c() < 0.000001D ? directDirection : blended.func_72432_b();
	}

	/**
	 * Tries an exact ray hit first and falls back to the cone search. Both searches skip players
	 * and dead entities, so a player's volley only tracks non-player targets.
	 */
	private static LivingEntity findAimedTarget(ServerPlayerEntity player) {
		if (!(player.field_70170_p instanceof ServerWorld)) {
			return null;
		}

		ServerWorld world = (ServerWorld) player.field_70170_p;
		Vector3d eyePos = player.func_213303_ch().func_72441_c(0.0D, player.func_70047_e(), 0.0D);
		Vector3d look = player.func_70040_Z().func_72432_b();
		LivingEntity directTarget = findDirectTarget(world, player, eyePos, look);
		return directTarget != null ? directTarget : findConeTarget(world, player, eyePos, look);
	}

	private static LivingEntity findDirectTarget(ServerWorld world, ServerPlayerEntity player, Vector3d eyePos, Vector3d look) {
		Vector3d endPos = eyePos.func_178787_e(look.func_186678_a(TRACKING_RANGE));
		// The 30-block look segment's bounding box is grown by 1 block to collect candidates
		// cheaply before the exact test below.
		AxisAlignedBB searchBox = new AxisAlignedBB(eyePos, endPos).func_186662_g(TRACKING_DIRECT_GROW);
		List<Entity> entities = world.func_175674_a(player, searchBox,
				candidate -> candidate instanceof LivingEntity && candidate.func_70089_S() && candidate != player && !(candidate instanceof PlayerEntity));

		LivingEntity closest = null;
		// This starts just beyond the 30-block range, so any hit on the segment can win.
		double closestDistance = TRACKING_RANGE + 1.0D;
		for (Entity entity : entities) {
			// Each candidate's box is grown by 0.3 before clipping against the segment, and the
			// nearest entry point picks the target.
			Optional<Vector3d> hit = entity.func_174813_aQ().func_186662_g(0.3D).func_216365_b(eyePos, endPos);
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

	private static LivingEntity findConeTarget(ServerWorld world, ServerPlayerEntity player, Vector3d eyePos, Vector3d look) {
		Vector3d endPos = eyePos.func_178787_e(look.func_186678_a(TRACKING_RANGE));
		// The search box is grown by 7 blocks so entities off the look line still reach the angle
		// test.
		AxisAlignedBB searchBox = new AxisAlignedBB(eyePos, endPos).func_186662_g(TRACKING_CONE_GROW);
		List<LivingEntity> entities = world.func_175647_a(LivingEntity.class, searchBox,
				nearby -> nearby != player && nearby.func_70089_S() && !(nearby instanceof PlayerEntity));

		LivingEntity bestTarget = null;
		double bestScore = Double.MAX_VALUE;
		for (LivingEntity candidate : entities) {
			Vector3d toTarget = candidate.func_213303_ch().func_72441_c(0.0D, candidate.func_213302_cg() * 0.5D, 0.0D).func_178788_d(eyePos);
			double distance = toTarget.func_72433_c();
			if (distance > TRACKING_RANGE || distance < 0.00001D) {
				continue;
			}

			double dot = look.func_72430_b(toTarget.func_186678_a(1.0D / distance));
			// The dot product is clamped because rounding can push it slightly past ±1, where acos
			// would return NaN.
			dot = Math.max(-1.0D, Math.min(1.0D, dot));
			double angle = Math.acos(dot);
			if (angle > TRACKING_MAX_ANGLE) {
				continue;
			}

			// Each radian of angle costs 20 blocks of distance. For example, a candidate at 10
			// blocks and 0.1 rad scores 12 and beats one at 5 blocks and 0.5 rad, which scores 15.
			double score = distance + angle * 20.0D;
			if (score < bestScore) {
				bestScore = score;
				bestTarget = candidate;
			}
		}

		return bestTarget;
	}

	/**
	 * Turns a projectile's motion toward its target without changing speed. It runs only on the
	 * server and only for ages 2 to 16, and it skips when there is no live target or no motion.
	 */
	public static void applyLightTracking(PhoenixFlowerProjectiles.PhoenixFlowerProjectile projectile) {
		if (projectile.field_70170_p.field_72995_K || projectile.field_70173_aa < 2 || projectile.field_70173_aa > MAX_LIFE_TICKS - 2) {
			return;
		}

		LivingEntity target = projectile.getPhoenixTarget();
		if (target == null || !target.func_70089_S()) {
			return;
		}

		Vector3d motion = projectile.func_213322_ci();
		double speed = motion.func_72433_c();
		if (speed < 0.00001D) {
			return;
		}

		Vector3d motionDir = motion.func_186678_a(1.0D / speed);
		Vector3d targetPos = getSharedTargetPose(projectile, target);
		Vector3d toTarget = targetPos.func_178788_d(projectile.func_213303_ch());
		double distance = toTarget.func_72433_c();
		if (distance < 0.00001D) {
			return;
		}

		Vector3d toTargetDir = toTarget.func_186678_a(1.0D / distance);
		// Targets at or behind the projectile's heading are not chased, so a shot that has passed
		// its target never turns back.
		if (motionDir.func_72430_b(toTargetDir) <= 0.0D) {
			return;
		}

		// The falloff is 0 at 1.5 blocks or less and 1 at 8 or more. At 4.75 blocks it is 0.5,
		// giving a strength of 0.39936 + 0.5 * 0.33792 = 0.56832 times the projectile's variance.
		double falloff = MathHelper.func_151237_a((distance - 1.5D) / 6.5D, 0.0D, 1.0D);
		double trackingStrength = (TRACKING_BASE_STRENGTH + (1.0D - falloff) * TRACKING_CLOSE_BONUS) * projectile.getTrackingVariance();
		// The side axis is built from the target direction and world up. It degenerates when the
		// target is straight above or below, hence the +X fallback.
		Vector3d right = toTargetDir.func_72431_c(new Vector3d(0.0D, 1.0D, 0.0D));
		if (right.func_189985_c() < 0.00001D) {
			right = new Vector3d(1.0D, 0.0D, 0.0D);
		} else {
			right = right.func_72432_b();
		}
		Vector3d up = right.func_72431_c(toTargetDir);
		if (up.func_189985_c() < 0.00001D) {
			up = new Vector3d(0.0D, 1.0D, 0.0D);
		} else {
			up = up.func_72432_b();
		}

		// Each projectile's phase offset and shot index keep the twelve shots from weaving in
		// step. Scaling by falloff makes the weave vanish as they close in.
		double phase = (projectile.field_70173_aa + projectile.getTrackingPhaseOffset()) * 0.32D;
		double weaveScale = projectile.getTrackingWeaveScale() * falloff;
		Vector3d weave = right.func_186678_a(Math.sin(phase) * TRACKING_WEAVE * weaveScale)
				.func_178787_e(up.func_186678_a(Math.sin(phase * 1.3D + projectile.getShotIndex()) * TRACKING_WEAVE * 0.7D * weaveScale));

		// A scaled target direction and the weave are added to the unit heading. Normalizing and
		// rescaling by the old speed below turns the shot without speeding it up.
		Vector3d newMotion = motionDir.func_178787_e(toTargetDir.func_186678_a(trackingStrength)).func_178787_e(weave);
		if (newMotion.func_189985_c() < 0.00001D) {
			return;
		}

		projectile.func_213317_d(newMotion.func_72432_b().func_186678_a(speed));
		projectile.field_70133_I = true;
	}

	/**
	 * Returns the target's centre as first seen during this world tick for this cast and target.
	 * Every projectile of that cast then steers at the same point that tick. The frame is replaced
	 * when the game time moves on.
	 */
	private static Vector3d getSharedTargetPose(PhoenixFlowerProjectiles.PhoenixFlowerProjectile projectile, LivingEntity target) {
		long tick = projectile.field_70170_p.func_82737_E();
		TargetPoseFrame frame = TARGET_POSES.get(projectile.field_70170_p);
		if (frame == null || frame.tick != tick) {
			frame = new TargetPoseFrame(tick);
			TARGET_POSES.put(projectile.field_70170_p, frame);
		}

		// The key puts the cast seed in the high 32 bits and the target's entity id in the low 32
		// bits, so different casts at the same target keep separate poses.
		long key = ((long) projectile.getCastSeed() << 32) ^ (target.func_145782_y() & 0xffffffffL);
		Vector3d pose = frame.poses.get(key);
		if (pose == null) {
			pose = target.func_213303_ch().func_72441_c(0.0D, target.func_213302_cg() * 0.5D, 0.0D);
			frame.poses.put(key, pose);
		}
		return pose;
	}

	/**
	 * The cached target centres for one world at one game tick, keyed by cast seed and entity id.
	 */
	private static final class TargetPoseFrame {
		private final long tick;
		private final Map<Long, Vector3d> poses = new HashMap<>();

		private TargetPoseFrame(long tick) {
			this.tick = tick;
		}
	}

	/**
	 * Returns the right/up offsets for one shot as a seeded random point in an annulus, plus a
	 * lane fan, a lift and the burst's drift centre.
	 */
	private static double[] randomDiskSpread(int castSeed, int burstIndex, int laneIndex, double centerX, double centerY) {
		long seed = (long) castSeed * 341873128712L ^ (long) burstIndex * 132897987541L ^ (long) laneIndex * 42317861L;
		Random shotPattern = new Random(seed);
		double angle = shotPattern.nextDouble() * TWO_PI;
		// Taking the square root spreads points evenly by area. The radius runs from 0.055 to
		// 0.31.
		double radius = MIN_SPREAD_RADIUS + Math.sqrt(shotPattern.nextDouble()) * 0.255D;
		// Lanes 0 to 3 map to -1.5, -0.5, 0.5 and 1.5 times the step. In burst 0 the step is
		// 0.075, so lanes sit at ±0.1125 and ±0.0375, and later bursts fan wider.
		double fan = (laneIndex - (SHOTS_PER_BURST - 1) / 2.0D) * (0.075D + burstIndex * 0.014D);
		// Even lanes sit 0.035 lower and odd lanes 0.035 higher. Bursts are shifted by (burst - 1)
		// * 0.018, so burst 0 is lowest and burst 2 highest.
		double lift = (laneIndex % 2 == 0 ? -0.035D : 0.035D) + (burstIndex - (BURST_COUNT - 1) / 2.0D) * 0.018D;
		// The vertical random component is squashed to 82 percent, making the disk wider than it
		// is tall.
		return new double[] {centerX + fan + Math.cos(angle) * radius, centerY + lift + Math.sin(angle) * radius * 0.82D};
	}

	private static float getProjectileSpeed(int castSeed, int burstIndex, int laneIndex) {
		long seed = (long) castSeed * 92837111L ^ (long) burstIndex * 3917L ^ (long) laneIndex * 271L;
		Random random = new Random(seed);
		// The speed is 2.48 ± 0.12 from the seed, plus 0.025 per burst index, so burst 2 averages
		// 2.53.
		return PROJECTILE_SPEED + (random.nextFloat() - 0.5F) * 0.24F + burstIndex * 0.025F;
	}

	/**
	 * Sets the shooter, PROJECTILE_DAMAGE as base damage, disallowed pickup and the seeded visual.
	 * It is used both for volley shots and by outside callers.
	 */
	public static void configureProjectile(PhoenixFlowerProjectiles.PhoenixFlowerProjectile projectile, Entity shooter, int shotIndex, int castSeed) {
		projectile.func_212361_a(shooter);
		projectile.func_70239_b(PROJECTILE_DAMAGE);
		projectile.func_70240_a(0);
		projectile.func_174810_b(true);
		projectile.func_70243_d(false);
		projectile.func_189654_d(true);
		projectile.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
		projectile.setPhoenixVisual(shotIndex, castSeed);
	}

	public static void applyDirectHit(Entity target) {
		applyDirectHit(target, null);
	}

	public static void applyDirectHit(Entity target, Entity owner) {
		applyDirectHit(target, owner, owner);
	}

	/**
	 * Living targets must pass ClanMissionSystem.canAffect for the source. Non-living targets skip
	 * that gate and are still set alight for DIRECT_FIRE_SECONDS.
	 */
	public static void applyDirectHit(Entity target, Entity owner, Entity source) {
		if (target == null) {
			return;
		}
		if (target instanceof LivingEntity && !ClanMissionSystem.canAffect(source, (LivingEntity) target)) {
			return;
		}
		if (target instanceof LivingEntity) {
			// The fire is tagged with the owner before the target is ignited.
			JutsuNaturalDamageTracker.tagFire((LivingEntity) target, owner, "iceeramen_phoenix_flower");
		}
		target.func_70015_d(DIRECT_FIRE_SECONDS);
		if (target instanceof LivingEntity && target.field_70170_p instanceof ServerWorld) {
			spawnEntityContactFlames((ServerWorld) target.field_70170_p, (LivingEntity) target, source);
		}
	}

	public static void applySplashDamage(World world, double x, double y, double z, Entity owner, Entity directHit) {
		applySplashDamage(world, x, y, z, owner, directHit, owner);
	}

	public static void applySplashDamage(World world, double x, double y, double z, Entity owner, Entity directHit, Entity source) {
		// Does nothing without a server world or an owner, because the owner is needed for the
		// damage source and fire tagging.
		if (!(world instanceof ServerWorld) || owner == null) {
			return;
		}

		// A cube of half-size 3 collects candidates. The filter then applies the exact 3-block
		// sphere check.
		AxisAlignedBB area = new AxisAlignedBB(x, y, z, x, y, z).func_186662_g(SPLASH_RADIUS);
		List<LivingEntity> targets = world.func_175647_a(LivingEntity.class, area,
				splashTarget -> isValidSplashTarget(splashTarget, owner, directHit, source, x, y, z));

		for (LivingEntity target : targets) {
			JutsuNaturalDamageTracker.tagFire(target, owner, "iceeramen_phoenix_flower");
			// The hurt-timer field is set to 0 so the small splash hit still lands on a target
			// struck moments before.
			target.field_70172_ad = 0;
			target.func_70097_a(ElementalJutsuDamage.phoenixFlower(owner), SPLASH_DAMAGE);
		}
	}

	/**
	 * Excludes dead entities, the owner, the direct-hit entity, spectators, the owner's teammates
	 * and anything canAffect rejects. It then compares squared distance against 9.
	 */
	private static boolean isValidSplashTarget(LivingEntity target, Entity owner, Entity directHit, Entity source, double x, double y, double z) {
		if (target == null || !target.func_70089_S() || target == owner || target == directHit) {
			return false;
		}
		if (target instanceof PlayerEntity && ((PlayerEntity) target).func_175149_v()) {
			return false;
		}
		if (owner != null && target.func_184191_r(owner)) {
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
	 * Sends visual 16 and a short sound at the impact point. Private mission projectiles show
	 * these only to their viewer, so nothing is shown when there is no viewer. Public impacts
	 * broadcast within 96 blocks.
	 */
	public static void spawnImpact(IWorld world, double x, double y, double z, Vector3d impactDirection, Entity source) {
		if (!(world instanceof ServerWorld)) {
			return;
		}
		ServerWorld serverWorld = (ServerWorld) world;
		Random random = serverWorld.field_73012_v;
		Vector3d sprayDirection = normalizeImpactDirection(impactDirection);
		boolean huntEffect = ClanMissionSystem.isHuntJutsuEntity(source);
		boolean nightEffect = ClanMissionSystem.isItachiNightEffect(source);
		boolean privateEffect = ClanMissionSystem.isSeveringSaiJutsuEntity(source) || huntEffect || nightEffect;
		ServerPlayerEntity privateViewer = nightEffect ? ClanMissionSystem.getItachiNightPrivateViewer(source) : huntEffect ? ClanMissionSystem.getHuntPrivateViewer(source) : ClanMissionSystem.getSeveringSaiPrivateViewer(source);
		if (privateEffect) {
			if (privateViewer != null) {
				JutsuVisualBurstNetwork.sendTo(privateViewer, 16, new Vector3d(x, y, z), sprayDirection, 1.0F, 0, random.nextInt());
				sendPrivateSound(privateViewer, x, y, z, SoundEvents.field_187616_bj, 0.45F, 1.25F + serverWorld.field_73012_v.nextFloat() * 0.25F);
			}
		} else {
			JutsuVisualBurstNetwork.send(serverWorld, 16, new Vector3d(x, y, z), sprayDirection, 1.0F, 0,
					random.nextInt(), 96.0D);
			serverWorld.func_184148_a(null, x, y, z, SoundEvents.field_187616_bj, SoundCategory.PLAYERS, 0.45F, 1.25F + serverWorld.field_73012_v.nextFloat() * 0.25F);
		}
	}

	/**
	 * A missing or near-zero direction defaults to straight up.
	 */
	private static Vector3d normalizeImpactDirection(Vector3d direction) {
		if (direction == null || direction.func_189985_c() < 0.00001D) {
			return new Vector3d(0.0D, 1.0D, 0.0D);
		}
		return direction.func_72432_b();
	}

	/**
	 * Draws from the burst's pattern Random, so it must run at the same point in spawnBurst to
	 * keep patterns reproducible. The viewer priority is night, then hunt, then severing.
	 */
	private static void spawnReleasePulse(ServerWorld world, LivingEntity shooter, Vector3d look, int burstIndex, Random random) {
		Vector3d origin = new Vector3d(shooter.func_226277_ct_(), shooter.func_226280_cw_() - 0.08D, shooter.func_226281_cx_())
				.func_178787_e(look.func_186678_a(0.58D));
		ServerPlayerEntity huntViewer = ClanMissionSystem.getHuntPrivateViewer(shooter);
		ServerPlayerEntity nightViewer = ClanMissionSystem.getItachiNightActorPrivateViewer(shooter);
		ServerPlayerEntity privateViewer = nightViewer != null ? nightViewer : huntViewer != null ? huntViewer : ClanMissionSystem.getSeveringSaiPrivateViewer(shooter);
		boolean huntEffect = shooter instanceof ShinobiNpcEntity.CustomEntity && (ClanMissionSystem.isHuntForItachiActor((ShinobiNpcEntity.CustomEntity) shooter) || ClanMissionSystem.isFatedBrothersActor((ShinobiNpcEntity.CustomEntity) shooter));
		boolean nightEffect = shooter instanceof ShinobiNpcEntity.CustomEntity && ClanMissionSystem.isItachiNightActor((ShinobiNpcEntity.CustomEntity) shooter);
		// Private if the NPC is a hunt, fated-brothers or night actor, or if its template id
		// equals the severing literal.
		boolean privateEffect = huntEffect || nightEffect || shooter instanceof ShinobiNpcEntity.CustomEntity && "sasuke_severing_bonds_sai".equals(((ShinobiNpcEntity.CustomEntity) shooter).getTemplateId());
		if (privateEffect) {
			if (privateViewer != null) {
				JutsuVisualBurstNetwork.sendTo(privateViewer, 17, origin, look, 1.0F,
						Math.max(0, Math.min(255, burstIndex)), random.nextInt());
			}
			return;
		}
		JutsuVisualBurstNetwork.send(world, 17, origin, look, 1.0F,
				Math.max(0, Math.min(255, burstIndex)), random.nextInt(), 64.0D);
	}

	private static void spawnEntityContactFlames(ServerWorld world, LivingEntity target, Entity source) {
		Vector3d center = target.func_213303_ch().func_72441_c(0.0D, target.func_213302_cg() * 0.52D, 0.0D);
		// Flame scale is the larger of width and half height, clamped to 0.5 to 4. For example,
		// width 0.6 and height 1.8 give 0.9.
		float scale = MathHelper.func_76131_a(Math.max(target.func_213311_cf(), target.func_213302_cg() * 0.5F), 0.5F, 4.0F);
		boolean huntEffect = ClanMissionSystem.isHuntJutsuEntity(source);
		boolean nightEffect = ClanMissionSystem.isItachiNightEffect(source);
		ServerPlayerEntity privateViewer = nightEffect ? ClanMissionSystem.getItachiNightPrivateViewer(source) : huntEffect ? ClanMissionSystem.getHuntPrivateViewer(source) : ClanMissionSystem.getSeveringSaiPrivateViewer(source);
		boolean privateEffect = ClanMissionSystem.isSeveringSaiJutsuEntity(source) || huntEffect || nightEffect;
		if (privateEffect) {
			if (privateViewer != null) {
				JutsuVisualBurstNetwork.sendTo(privateViewer, 18, center,
						new Vector3d(0.0D, 1.0D, 0.0D), scale, 0, world.field_73012_v.nextInt());
			}
			return;
		}
		JutsuVisualBurstNetwork.send(world, 18, center,
				new Vector3d(0.0D, 1.0D, 0.0D), scale, 0, world.field_73012_v.nextInt(),
				64.0D);
	}

	/**
	 * Writes a sound packet to one player's connection only, so no other client hears it. A null
	 * viewer is ignored.
	 */
	private static void sendPrivateSound(ServerPlayerEntity viewer, double x, double y, double z,
			SoundEvent sound, float volume, float pitch) {
		if (viewer != null) {
			viewer.field_71135_a.func_147359_a(new SPlaySoundEffectPacket(
					sound, SoundCategory.PLAYERS, x, y, z, volume, pitch));
		}
	}
}
