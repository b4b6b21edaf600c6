/*
 * Casts the two mud-release jutsu, Bedrock Coffin and Mudslide, for players and NPCs, and resolves
 * what their projectiles do. Player casts go through a JutsuCastContext that checks the
 * requirement, spends chakra and sets a cooldown. NPC casts skip all of that and aim at a target
 * instead. Both paths spawn a gravity-free projectile that cannot be picked up, and its tick and
 * impact hooks call back into this class. A coffin hit roots and silences the target, then
 * schedules two delayed crushes. A mudslide hit fires one pulse at once and schedules four wider
 * ones through JutsuTaskScheduler, keyed to the owner's UUID.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.UUID;

import net.mcreator.iceeramen.particle.MuddyEarthParticlesParticle;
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

public final class MudJutsuCastHelper {
	public static final String BEDROCK_COFFIN_REQUIREMENT_ID = "mud_release_bedrock_coffin";
	public static final String MUDSLIDE_REQUIREMENT_ID = "mud_release_mudslide";
	public static final double BEDROCK_COFFIN_CHAKRA_COST = 150D;
	public static final double MUDSLIDE_CHAKRA_COST = 200D;
	public static final int BEDROCK_COFFIN_COOLDOWN_TICKS = 75;
	public static final int MUDSLIDE_COOLDOWN_TICKS = 150;
	public static final float BEDROCK_COFFIN_PROJECTILE_DAMAGE = 5F;
	public static final float MUDSLIDE_PROJECTILE_DAMAGE = 5F;
	public static final float PROJECTILE_SPEED = 2.0F;
	public static final int PROJECTILE_MAX_LIFE_TICKS = 160;
	public static final int BEDROCK_COFFIN_CONTROL_TICKS = 80;
	/**
	 * The first crush lands 20 ticks after impact and the second 20 ticks after that, so both fall
	 * within the 80-tick control window.
	 */
	public static final int BEDROCK_COFFIN_FIRST_CRUSH_DELAY_TICKS = 20;
	public static final int BEDROCK_COFFIN_SECOND_CRUSH_DELAY_TICKS = 20;
	public static final float BEDROCK_COFFIN_FIRST_CRUSH_DAMAGE = 25F;
	public static final float BEDROCK_COFFIN_SECOND_CRUSH_DAMAGE = 20F;
	public static final double BEDROCK_COFFIN_BLOCK_RADIUS = 3D;
	public static final int MUDSLIDE_PULSE_DELAY_TICKS = 10;
	public static final float MUDSLIDE_PULSE_DAMAGE = 8F;

	private static final String MUD_CONTROL_SOURCE = "mud_release";
	/**
	 * Horizontal half-widths indexed by pulse number 0 to 4; each pairs with the vertical
	 * half-height at the same index below.
	 */
	private static final double[] MUDSLIDE_PULSE_RADII = {0.75D, 2.0D, 3.0D, 5.0D, 10.0D};
	/**
	 * The last pulse reaches 10 blocks outward but only 2 up and down, so it sweeps a wide, flat
	 * area instead of a tall cube.
	 */
	private static final double[] MUDSLIDE_VERTICAL_RADII = {0.75D, 2.0D, 3.0D, 5.0D, 2.0D};

	private MudJutsuCastHelper() {
	}

	/**
	 * Returns false with no projectile, cooldown or sound when chakra cannot be spent. The
	 * cooldown is set only after a successful spawn. Inaccuracy 0 keeps player shots exactly on
	 * the look vector.
	 */
	public static boolean castBedrockCoffin(JutsuCastContext context) {
		JutsuCastContext castContext = JutsuCastContext.require(context, "Bedrock Coffin cast",
				BEDROCK_COFFIN_REQUIREMENT_ID);
		ServerPlayerEntity player = castContext.getPlayer();
		if (!castContext.spendChakra(BEDROCK_COFFIN_CHAKRA_COST)) {
			return false;
		}
		spawnBedrockCoffinProjectile(player.field_70170_p, player, player.func_70040_Z(),
				BEDROCK_COFFIN_PROJECTILE_DAMAGE, 0F);
		castContext.setCooldown(BEDROCK_COFFIN_COOLDOWN_TICKS);
		playCastSound(player.field_70170_p, player.func_226277_ct_(), player.func_226280_cw_(),
				player.func_226281_cx_(), 0.82F, 0.72F);
		return true;
	}

	public static boolean castMudslide(JutsuCastContext context) {
		JutsuCastContext castContext = JutsuCastContext.require(context, "Mudslide cast", MUDSLIDE_REQUIREMENT_ID);
		ServerPlayerEntity player = castContext.getPlayer();
		if (!castContext.spendChakra(MUDSLIDE_CHAKRA_COST)) {
			return false;
		}
		spawnMudslideProjectile(player.field_70170_p, player, player.func_70040_Z(), MUDSLIDE_PROJECTILE_DAMAGE, 0F);
		castContext.setCooldown(MUDSLIDE_COOLDOWN_TICKS);
		playCastSound(player.field_70170_p, player.func_226277_ct_(), player.func_226280_cw_(),
				player.func_226281_cx_(), 1.0F, 0.62F);
		return true;
	}

	/**
	 * The NPC variant costs no chakra, sets no cooldown and plays no sound. It returns false only
	 * for a null caster, a missing world or the client side. Inaccuracy 8 spreads the shot, and a
	 * null target falls back to the caster's look direction.
	 */
	public static boolean castBedrockCoffinNpc(LivingEntity caster, LivingEntity target) {
		if (caster == null || caster.field_70170_p == null || caster.field_70170_p.field_72995_K) {
			return false;
		}
		spawnBedrockCoffinProjectile(caster.field_70170_p, caster, getTargetDirection(caster, target),
				BEDROCK_COFFIN_PROJECTILE_DAMAGE, 8.0F);
		return true;
	}

	public static boolean castMudslideNpc(LivingEntity caster, LivingEntity target) {
		if (caster == null || caster.field_70170_p == null || caster.field_70170_p.field_72995_K) {
			return false;
		}
		// Uses literal damage 5 and a slightly tighter spread of 7.
		spawnMudslideProjectile(caster.field_70170_p, caster, getTargetDirection(caster, target), 5.0F, 7.0F);
		return true;
	}

	/**
	 * A non-living target is ignored and the projectile keeps flying. An invalid living target
	 * (the owner, a dead entity or a spectator) just discards the projectile. A valid hit roots
	 * and silences the target for 80 ticks at its current position, and bursts at 45% of its
	 * height. It then hands the target's UUID to a crush sequence.
	 */
	public static void applyBedrockCoffinEntityImpact(MudJutsuProjectiles.BedrockCoffinProjectile projectile,
			Entity target) {
		if (projectile == null || projectile.field_70170_p.field_72995_K || !(target instanceof LivingEntity)) {
			return;
		}
		Entity owner = JutsuOwnerLifecycle.getLiveProjectileOwner(projectile);
		// With no live owner the projectile is left in place; the tick hook also stops updating it
		// server-side.
		if (owner == null) {
			return;
		}
		LivingEntity living = (LivingEntity) target;
		if (!isValidMudTarget(owner, living)) {
			projectile.func_70106_y();
			return;
		}
		Vector3d anchor = living.func_213303_ch();
		CombatControlStatusSystem.rootAndSilence(living, BEDROCK_COFFIN_CONTROL_TICKS, anchor, MUD_CONTROL_SOURCE);
		spawnBedrockCoffinImpact(projectile.field_70170_p, anchor.field_72450_a,
				anchor.field_72448_b + living.func_213302_cg() * 0.45D, anchor.field_72449_c, 1.0F);
		// The crush is scheduled under the owner's UUID so the scheduler can supply the owner
		// entity to each run, which is used as the damage source.
		new DelayedBedrockCoffinCrush(living.func_110124_au()).start((ServerWorld) projectile.field_70170_p,
				owner.func_110124_au());
		projectile.func_70106_y();
	}

	/**
	 * A block hit roots every valid entity within a 6×6×6 box centred on the hit for 40 ticks,
	 * half the direct-hit duration. It schedules no crushes and uses a smaller 0.72 burst.
	 */
	public static void applyBedrockCoffinBlockImpact(MudJutsuProjectiles.BedrockCoffinProjectile projectile, double x,
			double y, double z) {
		if (projectile == null || projectile.field_70170_p.field_72995_K) {
			return;
		}
		Entity owner = JutsuOwnerLifecycle.getLiveProjectileOwner(projectile);
		if (owner == null) {
			return;
		}
		if (projectile.field_70170_p instanceof ServerWorld) {
			AxisAlignedBB bounds = new AxisAlignedBB(x - BEDROCK_COFFIN_BLOCK_RADIUS, y - BEDROCK_COFFIN_BLOCK_RADIUS,
					z - BEDROCK_COFFIN_BLOCK_RADIUS, x + BEDROCK_COFFIN_BLOCK_RADIUS, y + BEDROCK_COFFIN_BLOCK_RADIUS,
					z + BEDROCK_COFFIN_BLOCK_RADIUS);
			for (LivingEntity target : projectile.field_70170_p.func_175647_a(LivingEntity.class, bounds,
					candidate -> isValidMudTarget(owner, candidate))) {
				CombatControlStatusSystem.rootAndSilence(target, 40, target.func_213303_ch(), MUD_CONTROL_SOURCE);
			}
		}
		spawnBedrockCoffinImpact(projectile.field_70170_p, x, y, z, 0.72F);
		projectile.func_70106_y();
	}

	public static void tickBedrockCoffinProjectile(MudJutsuProjectiles.BedrockCoffinProjectile projectile) {
		if (projectile == null) {
			return;
		}
		// Server side: stop ticking once the owner is no longer alive
		if (!projectile.field_70170_p.field_72995_K && JutsuOwnerLifecycle.getLiveProjectileOwner(projectile) == null) {
			return;
		}
		// Pickup and gravity are reapplied each tick so the projectile flies straight and can
		// never be collected.
		projectile.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
		projectile.func_189654_d(true);
		JutsuClientParticleTrail.spawn(projectile, MuddyEarthParticlesParticle.particle, 3, 0.20D, 0.018D);
		// Only the server enforces the 160-tick lifetime; the client keeps drawing the trail until
		// the removal reaches it.
		if (!projectile.field_70170_p.field_72995_K && projectile.field_70173_aa > PROJECTILE_MAX_LIFE_TICKS) {
			projectile.func_70106_y();
		}
	}

	/**
	 * The pulses centre on the projectile's own position, not on the struck entity's.
	 */
	public static void applyMudslideEntityImpact(MudJutsuProjectiles.MudslideProjectile projectile, Entity directTarget) {
		if (projectile == null || projectile.field_70170_p.field_72995_K) {
			return;
		}
		applyMudslideImpact(projectile, projectile.func_226277_ct_(), projectile.func_226278_cu_(),
				projectile.func_226281_cx_());
	}

	public static void applyMudslideBlockImpact(MudJutsuProjectiles.MudslideProjectile projectile, double x, double y,
			double z) {
		if (projectile == null || projectile.field_70170_p.field_72995_K) {
			return;
		}
		applyMudslideImpact(projectile, x, y, z);
	}

	public static void tickMudslideProjectile(MudJutsuProjectiles.MudslideProjectile projectile) {
		if (projectile == null) {
			return;
		}
		// Server side: stop ticking once the owner is no longer alive
		if (!projectile.field_70170_p.field_72995_K && JutsuOwnerLifecycle.getLiveProjectileOwner(projectile) == null) {
			return;
		}
		projectile.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
		projectile.func_189654_d(true);
		JutsuClientParticleTrail.spawn(projectile, MuddyEarthParticlesParticle.particle, 3, 0.18D, 0.03D);
		if (!projectile.field_70170_p.field_72995_K && projectile.field_70173_aa > PROJECTILE_MAX_LIFE_TICKS) {
			projectile.func_70106_y();
		}
	}

	/**
	 * The direction is normalised with the caster's look vector passed as fallback. The projectile
	 * starts 0.1 below eye height at speed 2.0, and is silent and non-critical.
	 */
	private static void spawnBedrockCoffinProjectile(World world, LivingEntity caster, Vector3d direction, float damage,
			float inaccuracy) {
		if (world == null || world.field_72995_K || caster == null) {
			return;
		}
		Vector3d safeDirection = WaterDragonCastHelper.safeNormalize(direction, caster.func_70040_Z());
		MudJutsuProjectiles.BedrockCoffinProjectile projectile = new MudJutsuProjectiles.BedrockCoffinProjectile(
				MudJutsuProjectiles.BEDROCK_COFFIN, caster, world);
		projectile.func_212361_a(caster);
		projectile.func_174810_b(true);
		projectile.func_70243_d(false);
		projectile.func_70239_b(damage);
		// Knockback strength 0 here versus 1 for Mudslide, since the coffin holds targets in place
		// instead of shoving them.
		projectile.func_70240_a(0);
		projectile.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
		projectile.func_70107_b(caster.func_226277_ct_(), caster.func_226280_cw_() - 0.1D, caster.func_226281_cx_());
		projectile.func_70186_c(safeDirection.field_72450_a, safeDirection.field_72448_b, safeDirection.field_72449_c,
				PROJECTILE_SPEED, inaccuracy);
		world.func_217376_c(projectile);
	}

	private static void spawnMudslideProjectile(World world, LivingEntity caster, Vector3d direction, float damage,
			float inaccuracy) {
		if (world == null || world.field_72995_K || caster == null) {
			return;
		}
		Vector3d safeDirection = WaterDragonCastHelper.safeNormalize(direction, caster.func_70040_Z());
		MudJutsuProjectiles.MudslideProjectile projectile = new MudJutsuProjectiles.MudslideProjectile(
				MudJutsuProjectiles.MUDSLIDE, caster, world);
		projectile.func_212361_a(caster);
		projectile.func_174810_b(true);
		projectile.func_70243_d(false);
		projectile.func_70239_b(damage);
		projectile.func_70240_a(1);
		projectile.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
		projectile.func_70107_b(caster.func_226277_ct_(), caster.func_226280_cw_() - 0.1D, caster.func_226281_cx_());
		projectile.func_70186_c(safeDirection.field_72450_a, safeDirection.field_72448_b, safeDirection.field_72449_c,
				PROJECTILE_SPEED, inaccuracy);
		world.func_217376_c(projectile);
	}

	/**
	 * Pulse 0 fires immediately and the scheduled sequence starts at index 1, so five pulses fire
	 * in total. The projectile is removed even when the world is not a ServerWorld, but not when
	 * the owner is gone.
	 */
	private static void applyMudslideImpact(MudJutsuProjectiles.MudslideProjectile projectile, double x, double y,
			double z) {
		Entity owner = JutsuOwnerLifecycle.getLiveProjectileOwner(projectile);
		if (owner == null) {
			return;
		}
		if (projectile.field_70170_p instanceof ServerWorld) {
			ServerWorld world = (ServerWorld) projectile.field_70170_p;
			applyMudslidePulse(world, owner, x, y, z, 0);
			new MudslidePulseSequence(x, y, z).start(world, owner.func_110124_au());
		}
		projectile.func_70106_y();
	}

	/**
	 * The index is clamped to 0..4, so an out-of-range call reuses the nearest pulse's size. Every
	 * valid target inside the box takes 8 mud damage and a push, so an entity near the centre can
	 * be struck by each of the five pulses. For example, pulse 4 covers a 20×4×20 box and pushes
	 * with strength 0.22 + 10 × 0.025 = 0.47, while pulse 0 pushes with 0.22 + 0.75 × 0.025 ≈
	 * 0.239.
	 */
	private static void applyMudslidePulse(ServerWorld world, Entity owner, double x, double y, double z,
			int pulseIndex) {
		int index = Math.max(0, Math.min(pulseIndex, MUDSLIDE_PULSE_RADII.length - 1));
		double radius = MUDSLIDE_PULSE_RADII[index];
		double verticalRadius = MUDSLIDE_VERTICAL_RADII[index];
		// The visual scale is clamped to 0.05..16, and the random seed is XORed with the pulse
		// index so successive bursts differ.
		JutsuVisualBurstNetwork.send(world, 33, new Vector3d(x, y, z), new Vector3d(0.0D, 1.0D, 0.0D),
				(float) Math.max(0.05D, Math.min(16.0D, radius)), 10, world.field_73012_v.nextInt() ^ index, 96.0D);
		AxisAlignedBB bounds = new AxisAlignedBB(x - radius, y - verticalRadius, z - radius, x + radius,
				y + verticalRadius, z + radius);
		for (LivingEntity target : world.func_175647_a(LivingEntity.class, bounds,
				candidate -> isValidMudTarget(owner, candidate))) {
			target.func_70097_a(ElementalJutsuDamage.mud(owner), MUDSLIDE_PULSE_DAMAGE);
			// Push targets horizontally away from the pulse centre, with a slight lift
			Vector3d push = target.func_213303_ch().func_178788_d(new Vector3d(x, y, z));
			// Only the horizontal offset is normalised, with the target's look vector as fallback
			// when it stands exactly at the centre. A fixed 0.08 lift is added after scaling.
			Vector3d safePush = WaterDragonCastHelper
					.safeNormalize(new Vector3d(push.field_72450_a, 0.0D, push.field_72449_c), target.func_70040_Z())
					.func_186678_a(0.22D + radius * 0.025D).func_72441_c(0.0D, 0.08D, 0.0D);
			// The push is added to the existing motion rather than replacing it.
			target.func_213317_d(target.func_213322_ci().func_178787_e(safePush));
			// Flags the velocity as changed so the new motion is sent to clients.
			target.field_70133_I = true;
		}
	}

	private static void spawnBedrockCoffinImpact(World world, double x, double y, double z, float scale) {
		if (world instanceof ServerWorld) {
			ServerWorld serverWorld = (ServerWorld) world;
			JutsuVisualBurstNetwork.send(serverWorld, 33, new Vector3d(x, y, z), new Vector3d(0.0D, 1.0D, 0.0D),
					Math.max(0.05F, Math.min(16.0F, scale)), 11, serverWorld.field_73012_v.nextInt(), 96.0D);
			serverWorld.func_184148_a((PlayerEntity) null, x, y, z, SoundEvents.field_187581_bW, SoundCategory.PLAYERS,
					0.88F * scale, 0.52F);
		}
	}

	/**
	 * Each crush re-roots the target for max(10, 80 / 3) = 26 ticks (integer division). That
	 * outlasts the 20-tick gap, so the target stays held between crushes. A dead or null target is
	 * skipped without sound or burst.
	 */
	private static void spawnBedrockCoffinCrush(ServerWorld world, Entity owner, LivingEntity target, float damage,
			float scale) {
		if (target == null || !target.func_70089_S()) {
			return;
		}
		double x = target.func_226277_ct_();
		double y = target.func_226278_cu_() + target.func_213302_cg() * 0.46D;
		double z = target.func_226281_cx_();
		target.func_70097_a(ElementalJutsuDamage.mud(owner), damage);
		CombatControlStatusSystem.rootAndSilence(target, Math.max(10, BEDROCK_COFFIN_CONTROL_TICKS / 3),
				target.func_213303_ch(), MUD_CONTROL_SOURCE);
		JutsuVisualBurstNetwork.send(world, 33, new Vector3d(x, y, z), new Vector3d(0.0D, 1.0D, 0.0D),
				Math.max(0.05F, Math.min(16.0F, scale)), 11, world.field_73012_v.nextInt(), 96.0D);
		world.func_184148_a((PlayerEntity) null, x, y, z, SoundEvents.field_187835_fT, SoundCategory.PLAYERS,
				0.72F * scale, 0.58F);
	}

	private static void playCastSound(World world, double x, double y, double z, float volume, float pitch) {
		if (world != null) {
			world.func_184148_a((PlayerEntity) null, x, y, z, SoundEvents.field_187587_bZ, SoundCategory.PLAYERS,
					volume, pitch);
		}
	}

	/**
	 * Aims from 75% of the caster's eye height to 55% of the target's eye height. The result is
	 * not normalised here; the spawn methods do that.
	 */
	private static Vector3d getTargetDirection(LivingEntity caster, LivingEntity target) {
		return target == null ? caster.func_70040_Z()
				: target.func_213303_ch().func_72441_c(0.0D, target.func_70047_e() * 0.55D, 0.0D)
						.func_178788_d(caster.func_213303_ch().func_72441_c(0.0D, caster.func_70047_e() * 0.75D, 0.0D));
	}

	/**
	 * Excludes the caster itself, dead entities and spectators; used both as the area-query filter
	 * and for direct hits.
	 */
	private static boolean isValidMudTarget(Entity owner, LivingEntity target) {
		return target != null && target != owner && target.func_70089_S() && !target.func_175149_v();
	}

	/**
	 * Looks the target up by UUID on every run instead of holding a reference, and ends the
	 * sequence if it is missing or dead. run returns the delay before its next call, or -1 to
	 * stop. Stage 0 deals 25 damage and asks for 20 more ticks; the next run deals 20 and stops.
	 */
	private static final class DelayedBedrockCoffinCrush implements JutsuTaskScheduler.Task {
		private final UUID targetId;
		private int stage;

		private DelayedBedrockCoffinCrush(UUID targetId) {
			this.targetId = targetId;
		}

		private void start(ServerWorld world, UUID ownerId) {
			JutsuTaskScheduler.schedule(world, ownerId, BEDROCK_COFFIN_FIRST_CRUSH_DELAY_TICKS, this);
		}

		@Override
		public int run(ServerWorld world, Entity owner) {
			Entity target = world.func_217461_a(targetId);
			if (!(target instanceof LivingEntity) || !target.func_70089_S()) {
				return -1;
			}
			if (stage == 0) {
				MudJutsuCastHelper.spawnBedrockCoffinCrush(world, owner, (LivingEntity) target,
						BEDROCK_COFFIN_FIRST_CRUSH_DAMAGE, 1.0F);
				stage = 1;
				return BEDROCK_COFFIN_SECOND_CRUSH_DELAY_TICKS;
			}
			MudJutsuCastHelper.spawnBedrockCoffinCrush(world, owner, (LivingEntity) target,
					BEDROCK_COFFIN_SECOND_CRUSH_DAMAGE, 0.76F);
			return -1;
		}
	}

	private static final class MudslidePulseSequence implements JutsuTaskScheduler.Task {
		private final double x;
		private final double y;
		private final double z;
		// Pulse 0 is applied immediately on impact
		private int pulseIndex = 1;

		private MudslidePulseSequence(double x, double y, double z) {
			this.x = x;
			this.y = y;
			this.z = z;
		}

		private void start(ServerWorld world, UUID ownerId) {
			JutsuTaskScheduler.schedule(world, ownerId, MUDSLIDE_PULSE_DELAY_TICKS, this);
		}

		/**
		 * Runs pulses 1 to 4 at 10, 20, 30 and 40 ticks after impact. It stops once the index
		 * reaches the array length of 5.
		 */
		@Override
		public int run(ServerWorld world, Entity owner) {
			MudJutsuCastHelper.applyMudslidePulse(world, owner, x, y, z, pulseIndex);
			pulseIndex++;
			return pulseIndex >= MUDSLIDE_PULSE_RADII.length ? -1 : MUDSLIDE_PULSE_DELAY_TICKS;
		}
	}
}
