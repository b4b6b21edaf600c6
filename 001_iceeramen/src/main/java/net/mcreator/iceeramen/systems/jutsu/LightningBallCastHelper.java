/*
 * Casts the Lightning Ball jutsu for players and NPCs by spawning a field through
 * LightningBallFieldEntities. It also spawns and configures the Lightning Ball projectile and
 * handles its impacts. An entity or block impact plays impact visuals and then runs
 * IMPACT_PULSE_COUNT area pulses: the first is applied at once and the rest by a
 * DelayedImpactPulseSequence on JutsuTaskScheduler. All pulses of one impact share an
 * ImpactPulseState. Most steps re-resolve the owner through JutsuOwnerLifecycle.getLiveOwner and
 * stop when it returns null. Direction vectors pass through safeNormalize, so a null or near-zero
 * vector falls back to a fixed axis.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.mcreator.iceeramen.entity.LightningStyleVfxEntity;
import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.mcreator.iceeramen.systems.progression.StatusController;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.entity.projectile.AbstractArrowEntity;
import net.minecraft.network.play.server.SPlaySoundEffectPacket;
import net.minecraft.util.DamageSource;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

public final class LightningBallCastHelper {

	/**
	 * Used as the requirement key for the cast context and as the tag on every movement slow this
	 * class applies.
	 */
	public static final String REQUIREMENT_ID = "lightning_release_lightning_ball";
	public static final double CHAKRA_COST = 45.0D;
	public static final int COOLDOWN_TICKS = 100;
	/**
	 * Only spawnProjectileAtTarget uses this value; spawnProjectile takes its damage from the
	 * caller.
	 */
	public static final float DIRECT_DAMAGE = 5.0F;
	public static final float AOE_DAMAGE = 4.5F;
	/**
	 * Bounds both the box query and the spherical distance check in applyPulse, and divides the
	 * distance in the knockback falloff.
	 */
	public static final double AOE_RADIUS = 3.75D;
	public static final int SLOWNESS_TICKS = 80;
	public static final int SLOWNESS_AMPLIFIER = 2;
	public static final int FIELD_ORB_COUNT = 7;
	public static final int FIELD_DURATION_TICKS = 100;
	public static final double FIELD_ZAP_RANGE = 10.0D;
	public static final double FIELD_CHAIN_RANGE = 5.0D;
	public static final int FIELD_CHAIN_JUMPS = 2;
	public static final float FIELD_PRIMARY_DAMAGE = 1.35F;
	public static final float FIELD_CHAIN_DAMAGE = 0.85F;
	public static final int FIELD_SLOWNESS_TICKS = 32;
	/**
	 * With a count of 3, startImpactEvent applies one pulse itself and schedules a task for the
	 * other two, spaced by this interval.
	 */
	public static final int IMPACT_PULSE_INTERVAL_TICKS = 3;
	public static final int IMPACT_PULSE_COUNT = 3;
	/**
	 * Damage per pulse per target; if all three pulses land, one target takes 4.5 in total.
	 */
	public static final float IMPACT_PULSE_DAMAGE = 1.5F;
	public static final int IMPACT_VFX_DURATION = 22;
	public static final int PULSE_VFX_DURATION = 10;
	/**
	 * At the center the horizontal push is 0.42; from a distance of about 2.44 outward the falloff
	 * floor of 0.35 holds it at 0.147.
	 */
	public static final double IMPACT_KNOCKBACK = 0.42D;
	public static final double IMPACT_KNOCKBACK_MIN_FALLOFF = 0.35D;
	public static final int MAX_LIFE_TICKS = 60;
	public static final float PROJECTILE_SPEED = 2.6F;

	private LightningBallCastHelper() {
	}

	/**
	 * The context goes through JutsuCastContext.require with this jutsu's requirement id before
	 * the player is read from it.
	 */
	public static boolean cast(JutsuCastContext context) {
		JutsuCastContext castContext = JutsuCastContext.require(context, "Lightning Ball cast", REQUIREMENT_ID);
		ServerPlayerEntity player = castContext.getPlayer();
		if (!player.func_70089_S() || player.field_70128_L)
			return false;
		// Chakra is spent before anything spawns, so a failed spend returns false with no field,
		// cooldown or visuals.
		if (!castContext.spendChakra(CHAKRA_COST))
			return false;
		// The third argument is a fresh int from the caster's own random source.
		LightningBallFieldEntities.spawn(player.field_70170_p, player, player.func_70681_au().nextInt());
		// The cooldown is set only after the spend has succeeded and the field has been spawned.
		castContext.setCooldown(COOLDOWN_TICKS);
		spawnFieldCastVfx((ServerWorld) player.field_70170_p, player);
		return true;
	}

	/**
	 * Unlike cast, this spends no chakra and sets no cooldown; a null target only skips turning,
	 * and the field still spawns.
	 */
	public static boolean castNpc(LivingEntity caster, LivingEntity target) {
		if (caster == null || caster.field_70170_p == null || caster.field_70170_p.field_72995_K || !caster.func_70089_S()
				|| caster.field_70128_L)
			return false;
		if (target != null)
			faceTarget(caster, target);
		LightningBallFieldEntities.spawn(caster.field_70170_p, caster, caster.func_70681_au().nextInt());
		spawnFieldCastVfx((ServerWorld) caster.field_70170_p, caster);
		return true;
	}

	/**
	 * The angle from MathHelper.func_181159_b(dz, dx) is converted from radians to degrees and
	 * shifted by -90 to give the yaw.
	 */
	private static void faceTarget(LivingEntity caster, LivingEntity target) {
		double dx = target.func_226277_ct_() - caster.func_226277_ct_();
		double dz = target.func_226281_cx_() - caster.func_226281_cx_();
		float yaw = (float) (MathHelper.func_181159_b(dz, dx) * (180F / (float) Math.PI)) - 90F;
		// The same yaw goes into all six fields so none of them keeps an older value.
		caster.field_70177_z = yaw;
		caster.field_70759_as = yaw;
		caster.field_70761_aq = yaw;
		caster.field_70126_B = yaw;
		caster.field_70758_at = yaw;
		caster.field_70760_ar = yaw;
	}

	/**
	 * Speed, damage, knockback and inaccuracy all come from the caller; a degenerate look vector
	 * falls back to +z.
	 */
	public static LightningBallProjectiles.LightningBallProjectile spawnProjectile(World world, LivingEntity shooter, int visualSeed,
			float speed, float damage, int knockback, float inaccuracy) {
		LightningBallProjectiles.LightningBallProjectile projectile = new LightningBallProjectiles.LightningBallProjectile(
				LightningBallProjectiles.LIGHTNING_BALL, shooter, world);
		configureProjectile(projectile, shooter, visualSeed, damage, knockback);
		Vector3d look = safeNormalize(shooter.func_70040_Z(), new Vector3d(0.0D, 0.0D, 1.0D));
		// The spawn point is 0.72 blocks ahead horizontally, 0.12 below the func_226280_cw_
		// height, and only 0.08 of the look's vertical part; a look of (1, 0, 0) gives x + 0.72.
		projectile.func_70107_b(shooter.func_226277_ct_() + look.field_72450_a * 0.72D,
				shooter.func_226280_cw_() - 0.12D + look.field_72448_b * 0.08D,
				shooter.func_226281_cx_() + look.field_72449_c * 0.72D);
		projectile.func_70186_c(look.field_72450_a, look.field_72448_b, look.field_72449_c, speed, inaccuracy);
		world.func_217376_c(projectile);
		return projectile;
	}

	/**
	 * Aims from 0.82 of the shooter's func_70047_e height to 0.62 of the target's, with fixed
	 * DIRECT_DAMAGE, knockback 0, PROJECTILE_SPEED and inaccuracy 5.0.
	 */
	public static LightningBallProjectiles.LightningBallProjectile spawnProjectileAtTarget(World world, LivingEntity shooter,
			LivingEntity target, int visualSeed) {
		LightningBallProjectiles.LightningBallProjectile projectile = new LightningBallProjectiles.LightningBallProjectile(
				LightningBallProjectiles.LIGHTNING_BALL, shooter, world);
		configureProjectile(projectile, shooter, visualSeed, DIRECT_DAMAGE, 0);

		Vector3d start = shooter.func_213303_ch().func_72441_c(0.0D, shooter.func_70047_e() * 0.82D, 0.0D);
		Vector3d aim = target.func_213303_ch().func_72441_c(0.0D, target.func_70047_e() * 0.62D, 0.0D).func_178788_d(start);
		// If shooter and target points coincide, the shooter's look vector is used instead.
		Vector3d direction = safeNormalize(aim, shooter.func_70040_Z());
		// The start is pushed 0.65 horizontally but only 0.08 of the direction's vertical part, so
		// the projectile starts near the start height.
		projectile.func_70107_b(start.field_72450_a + direction.field_72450_a * 0.65D,
				start.field_72448_b + direction.field_72448_b * 0.08D,
				start.field_72449_c + direction.field_72449_c * 0.65D);
		projectile.func_70186_c(direction.field_72450_a, direction.field_72448_b, direction.field_72449_c, PROJECTILE_SPEED, 5.0F);
		world.func_217376_c(projectile);
		return projectile;
	}

	public static void configureProjectile(LightningBallProjectiles.LightningBallProjectile projectile, Entity owner, int visualSeed,
			float damage, int knockback) {
		projectile.func_212361_a(owner);
		projectile.func_70239_b(damage);
		projectile.func_70240_a(knockback);
		projectile.func_174810_b(true);
		projectile.func_70243_d(false);
		projectile.func_189654_d(true);
		// DISALLOWED pickup status means the projectile cannot be collected as an arrow item.
		projectile.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
		projectile.setLightningBallVisual(visualSeed);
	}

	public static void applyEntityImpact(World world, double x, double y, double z, Entity owner, Entity directTarget, Vector3d impactDirection) {
		Entity liveOwner = JutsuOwnerLifecycle.getLiveOwner(world, owner);
		if (liveOwner == null)
			return;
		// Only a LivingEntity with a non-null world that fails the field_72995_K check is slowed
		// directly; the area pulses still run for any target.
		if (directTarget instanceof LivingEntity && directTarget.field_70170_p != null && !directTarget.field_70170_p.field_72995_K)
			StatusController.applyMovementSlow((LivingEntity) directTarget, SLOWNESS_TICKS, SLOWNESS_AMPLIFIER, REQUIREMENT_ID);
		// A scale of 1.0 gives a 3.75 impact effect; block impacts use 0.9, giving 3.375.
		startImpactEvent(world, x, y, z, liveOwner, impactDirection, 1.0F);
	}

	public static void applyBlockImpact(World world, double x, double y, double z, Entity owner, Vector3d impactDirection) {
		Entity liveOwner = JutsuOwnerLifecycle.getLiveOwner(world, owner);
		if (liveOwner == null)
			return;
		startImpactEvent(world, x, y, z, liveOwner, impactDirection, 0.9F);
	}

	/**
	 * Non-server worlds return before anything spawns, and the owner is checked again because
	 * callers may reach this from other paths.
	 */
	private static void startImpactEvent(World world, double x, double y, double z, Entity owner, Vector3d impactDirection, float scale) {
		if (!(world instanceof ServerWorld))
			return;
		ServerWorld serverWorld = (ServerWorld) world;
		Entity liveOwner = JutsuOwnerLifecycle.getLiveOwner(world, owner);
		if (liveOwner == null)
			return;
		// Without a usable impact direction the visuals and the knockback fallback point straight
		// up.
		Vector3d direction = safeNormalize(impactDirection, new Vector3d(0.0D, 1.0D, 0.0D));
		Vector3d center = new Vector3d(x, y, z);
		// A fresh state per impact means the push-once rule and pulse numbering apply within one
		// impact only; a second impact can push the same target again.
		ImpactPulseState state = new ImpactPulseState();
		spawnImpact(serverWorld, x, y, z, direction, scale);
		// This call takes pulse index 0; the scheduled task, built with a remaining count of 2,
		// produces indices 1 and 2.
		applyPulse(serverWorld, center, liveOwner, direction, state);
		// The first pulse fires immediately; the remaining pulses run through the task scheduler.
		new DelayedImpactPulseSequence(center, direction, state, IMPACT_PULSE_COUNT - 1)
				.start(serverWorld, liveOwner.func_110124_au());
	}

	/**
	 * Each pulse re-checks the owner, so pulses stop once JutsuOwnerLifecycle gives no live owner.
	 */
	private static void applyPulse(ServerWorld world, Vector3d center, Entity owner, Vector3d direction, ImpactPulseState state) {
		if (world == null || center == null || state == null)
			return;
		Entity liveOwner = JutsuOwnerLifecycle.getLiveOwner(world, owner);
		if (liveOwner == null)
			return;
		// The damage source is rebuilt from the live owner on every pulse.
		DamageSource source = lightningDamage(liveOwner);
		// The post-increment gives this pulse the old count: 0, then 1, then 2 across one impact.
		int pulseIndex = state.pulsesApplied++;
		spawnPulseVisual(world, center, direction, pulseIndex, state.visualSeed);

		AxisAlignedBB bounds = new AxisAlignedBB(center.field_72450_a - AOE_RADIUS, center.field_72448_b - AOE_RADIUS,
				center.field_72449_c - AOE_RADIUS, center.field_72450_a + AOE_RADIUS, center.field_72448_b + AOE_RADIUS,
				center.field_72449_c + AOE_RADIUS);
		// The box is only a coarse query; the owner is excluded here and the exact radius check
		// follows.
		for (LivingEntity target : world.func_175647_a(LivingEntity.class, bounds,
				entity -> entity != liveOwner && entity.func_70089_S() && !entity.func_175149_v())) {
			double distanceSq = target.func_70092_e(center.field_72450_a, center.field_72448_b, center.field_72449_c);
			// Box corners reach about 6.5 blocks away, so an entity offset by (3, 3, 0) has a
			// squared distance of 18, which exceeds 14.06, and is skipped.
			if (distanceSq > AOE_RADIUS * AOE_RADIUS)
				continue;
			// Slow and shock visuals follow only a landed hit, while the push below happens even
			// when the hit is rejected.
			if (attackBypassingLocalIFrames(target, source, IMPACT_PULSE_DAMAGE)) {
				StatusController.applyMovementSlow(target, SLOWNESS_TICKS, SLOWNESS_AMPLIFIER, REQUIREMENT_ID);
				spawnTargetShock(world, target, center, pulseIndex);
			}
			// Each target is pushed back only once per impact.
			if (state.pushedTargets.add(target.func_110124_au()))
				applyPressureKnockback(target, center, direction, Math.sqrt(distanceSq));
		}
	}

	// Clears hurt resistance so every pulse can land; restores it if the hit was rejected.
	private static boolean attackBypassingLocalIFrames(LivingEntity target, DamageSource source, float damage) {
		// On success the counter is not restored, so whatever value the attack left stays in
		// place.
		int previousHurtResistantTime = target.field_70172_ad;
		target.field_70172_ad = 0;
		boolean hit = target.func_70097_a(source, damage);
		if (!hit)
			target.field_70172_ad = previousHurtResistantTime;
		return hit;
	}

	// Horizontal push away from the center, weaker further out but never below the minimum falloff.
	private static void applyPressureKnockback(LivingEntity target, Vector3d center, Vector3d fallback, double distance) {
		// The vertical part is dropped so the push is horizontal apart from the small lift below.
		Vector3d away = target.func_213303_ch().func_178788_d(center);
		away = new Vector3d(away.field_72450_a, 0.0D, away.field_72449_c);
		// A target on the exact center uses the impact direction's horizontal part instead, and
		// safeNormalize picks +z if that is also zero.
		if (away.func_189985_c() < 0.000001D)
			away = new Vector3d(fallback.field_72450_a, 0.0D, fallback.field_72449_c);
		// At a distance of 1.875 the falloff is 0.5, giving a push of 0.21 and a lift of 0.04; at
		// 3.0 it floors at 0.35, giving 0.147 and 0.028.
		double falloff = Math.max(IMPACT_KNOCKBACK_MIN_FALLOFF, 1.0D - distance / AOE_RADIUS);
		Vector3d push = safeNormalize(away, new Vector3d(0.0D, 0.0D, 1.0D)).func_186678_a(IMPACT_KNOCKBACK * falloff);
		target.func_70024_g(push.field_72450_a, 0.08D * falloff, push.field_72449_c);
		target.field_70133_I = true;
	}

	/**
	 * Shared between the immediate pulse and the scheduled task; its seed comes from a new Random
	 * rather than the world's.
	 */
	private static final class ImpactPulseState {
		private final int visualSeed = new Random().nextInt();
		private int pulsesApplied;
		private final Set<UUID> pushedTargets = new HashSet<UUID>();
	}

	/**
	 * Holds the impact geometry and shared state so later pulses hit the same center even if the
	 * owner moves.
	 */
	private static final class DelayedImpactPulseSequence implements JutsuTaskScheduler.Task {
		private final Vector3d center;
		private final Vector3d direction;
		private final ImpactPulseState state;
		private int remaining;

		private DelayedImpactPulseSequence(Vector3d center, Vector3d direction, ImpactPulseState state, int remaining) {
			this.center = center;
			this.direction = direction;
			this.state = state;
			this.remaining = remaining;
		}

		/**
		 * The task is registered under the owner's UUID, and each run receives an owner entity
		 * that applyPulse checks again.
		 */
		private void start(ServerWorld world, java.util.UUID ownerId) {
			JutsuTaskScheduler.schedule(world, ownerId, IMPACT_PULSE_INTERVAL_TICKS, this);
		}

		@Override
		public int run(ServerWorld world, Entity owner) {
			applyPulse(world, center, owner, direction, state);
			remaining--;
			// Starting from 2, the first run leaves 1 and asks for another interval; the second
			// leaves 0 and returns -1.
			return remaining <= 0 ? -1 : IMPACT_PULSE_INTERVAL_TICKS;
		}
	}

	private static void spawnPulseVisual(ServerWorld world, Vector3d center, Vector3d direction, int pulseIndex, int visualSeed) {
		if (world == null || center == null)
			return;
		// Indices are clamped to 0..2, so radius scales run 1.0, 0.92, 0.84 and durations 10, 9,
		// 8; the floor of 6 is never reached.
		int safePulse = Math.max(0, Math.min(2, pulseIndex));
		float radiusScale = 1.0F - safePulse * 0.08F;
		int duration = Math.max(6, PULSE_VFX_DURATION - safePulse);
		Vector3d safeDirection = safeNormalize(direction, new Vector3d(0.0D, 1.0D, 0.0D));
		// The effect radius is 3.75 times the scale, so 3.75, 3.45 and 3.15 across the pulses; the
		// world random makes each entity seed unique.
		LightningStyleVfxEntity.spawn(world, 6, center,
				center.func_178787_e(safeDirection), 3.75F * radiusScale, duration,
				visualSeed ^ (safePulse * 9176) ^ world.field_73012_v.nextInt());
		// Volume falls with the pulse index, 0.14, 0.1225 then 0.105, and pitch is randomized
		// between 1.64 and 1.88.
		world.func_184148_a(null, center.field_72450_a, center.field_72448_b, center.field_72449_c, SoundEvents.field_187752_dd,
				SoundCategory.PLAYERS, (0.28F - safePulse * 0.035F) * 0.5F, 1.64F + world.field_73012_v.nextFloat() * 0.24F);
		// This seed leaves out the world random, so it follows only from the state's seed and the
		// pulse index.
		JutsuVisualBurstNetwork.send(world, 19, center, safeDirection, radiusScale,
				safePulse, visualSeed ^ (safePulse * 9176), 96.0D);
	}

	private static void spawnTargetShock(ServerWorld world, LivingEntity target, Vector3d impactCenter, int pulseIndex) {
		if (world == null || target == null || impactCenter == null)
			return;
		// The effect points from the impact center toward the target, or along the target's look
		// if they coincide.
		Vector3d away = safeNormalize(target.func_213303_ch().func_178788_d(impactCenter), target.func_70040_Z());
		int safePulse = Math.max(0, Math.min(2, pulseIndex));
		// The effect sits at 0.45 of func_213302_cg, never below 0.35; a value of 1.8 gives an
		// offset of 0.81 and a size of 1.8 after the 0.5 to 4.0 clamp.
		Vector3d center = target.func_213303_ch().func_72441_c(0.0D, Math.max(0.35D, target.func_213302_cg() * 0.45D), 0.0D);
		JutsuVisualBurstNetwork.send(world, 20, center, away,
				MathHelper.func_76131_a(target.func_213302_cg(), 0.5F, 4.0F), safePulse, world.field_73012_v.nextInt(), 64.0D);
	}

	public static void spawnImpact(World world, double x, double y, double z, Vector3d impactDirection, float scale) {
		if (!(world instanceof ServerWorld))
			return;
		ServerWorld serverWorld = (ServerWorld) world;
		Random random = serverWorld.field_73012_v;
		Vector3d direction = safeNormalize(impactDirection, new Vector3d(0.0D, 1.0D, 0.0D));
		Vector3d origin = new Vector3d(x, y, z);
		// Only the network burst is nudged 0.035 along the direction; the effect entity uses the
		// raw point.
		double impactX = x + direction.field_72450_a * 0.035D;
		double impactY = y + direction.field_72448_b * 0.035D;
		double impactZ = z + direction.field_72449_c * 0.035D;
		LightningStyleVfxEntity.spawn(serverWorld, 5, origin,
				origin.func_178787_e(direction), 3.75F * scale, IMPACT_VFX_DURATION, random.nextInt());
		JutsuVisualBurstNetwork.send(serverWorld, 21,
				new Vector3d(impactX, impactY, impactZ), direction,
				MathHelper.func_76131_a(scale, 0.05F, 16.0F), 0,
				random.nextInt(), 96.0D);
		// Volumes scale with the impact scale: 0.34 and 0.11 at 1.0, and 0.306 and 0.099 for a
		// block impact at 0.9.
		serverWorld.func_184148_a(null, x, y, z, SoundEvents.field_187752_dd, SoundCategory.PLAYERS,
				0.34F * scale, 1.12F + random.nextFloat() * 0.18F);
		serverWorld.func_184148_a(null, x, y, z, SoundEvents.field_206940_M, SoundCategory.PLAYERS,
				0.11F * scale, 1.86F + random.nextFloat() * 0.16F);
	}

	private static void spawnMuzzle(ServerWorld world, LivingEntity shooter) {
		Vector3d look = safeNormalize(shooter.func_70040_Z(), new Vector3d(0.0D, 0.0D, 1.0D));
		double x = shooter.func_226277_ct_() + look.field_72450_a * 0.58D;
		double y = shooter.func_226280_cw_() - 0.08D + look.field_72448_b * 0.08D;
		double z = shooter.func_226281_cx_() + look.field_72449_c * 0.58D;
		Vector3d origin = new Vector3d(x, y, z);
		LightningStyleVfxEntity.spawn(world, 4, origin,
				origin.func_178787_e(look), 1.25F, 9, world.field_73012_v.nextInt());
		JutsuVisualBurstNetwork.send(world, 22, origin, look, 1.0F, 0,
				world.field_73012_v.nextInt(), 64.0D);
	}

	private static void spawnFieldCastVfx(ServerWorld world, LivingEntity caster) {
		if (world == null || caster == null)
			return;
		Vector3d center = LightningBallFieldEntities.getOwnerFieldCenter(caster);
		// This effect entity is spawned before the viewer check, so it appears in every branch.
		LightningStyleVfxEntity.spawn(world, 9, center,
				center.func_72441_c(0.0D, 1.0D, 0.0D), 4.6F, 14, world.field_73012_v.nextInt());
		// The pitches and seed are drawn before the branch, so the world random advances the same
		// way in every branch.
		float powerPitch = 1.84F + world.field_73012_v.nextFloat() * 0.12F;
		float impactPitch = 1.7F + world.field_73012_v.nextFloat() * 0.18F;
		int seed = world.field_73012_v.nextInt();
		// A private viewer gets the cues sent to it alone; any other private source stays silent.
		ServerPlayerEntity privateViewer = ClanMissionSystem.getItachiNightPrivateViewerForSource(caster);
		if (privateViewer != null) {
			privateViewer.field_71135_a.func_147359_a(new SPlaySoundEffectPacket(SoundEvents.field_206941_N,
					SoundCategory.PLAYERS, center.field_72450_a, center.field_72448_b, center.field_72449_c, 0.18F, powerPitch));
			privateViewer.field_71135_a.func_147359_a(new SPlaySoundEffectPacket(SoundEvents.field_187752_dd,
					SoundCategory.PLAYERS, center.field_72450_a, center.field_72448_b, center.field_72449_c, 0.24F, impactPitch));
			// sendTo takes no range, so only that viewer receives the burst.
			JutsuVisualBurstNetwork.sendTo(privateViewer, 23, center,
					new Vector3d(0.0D, 1.0D, 0.0D), 1.0F, 0, seed);
		} else if (!ClanMissionSystem.isItachiNightPrivateSource(caster)) {
			world.func_184148_a(null, center.field_72450_a, center.field_72448_b, center.field_72449_c, SoundEvents.field_206941_N,
					SoundCategory.PLAYERS, 0.18F, powerPitch);
			world.func_184148_a(null, center.field_72450_a, center.field_72448_b, center.field_72449_c, SoundEvents.field_187752_dd,
					SoundCategory.PLAYERS, 0.24F, impactPitch);
			// The public burst goes out with a range of 96.
			JutsuVisualBurstNetwork.send(world, 23, center,
					new Vector3d(0.0D, 1.0D, 0.0D), 1.0F, 0, seed, 96.0D);
		}
	}

	/**
	 * Every pulse builds its source through this, with the live owner as the attacker.
	 */
	public static DamageSource lightningDamage(Entity owner) {
		return ElementalJutsuDamage.lightningBall(owner);
	}

	public static Vector3d safeNormalize(Vector3d value, Vector3d fallback) {
		// A null value or a func_189985_c() under 0.000001 falls back; a null or equally short
		// fallback yields unit +z, so zero with a null fallback gives (0, 0, 1).
		if (value == null || value.func_189985_c() < 0.000001D)
			return fallback != null && !(fallback.func_189985_c() < 0.000001D) ? fallback.func_72432_b() : new Vector3d(0.0D, 0.0D, 1.0D);
		return value.func_72432_b();
	}
}
