/*
 * Casts two mud jutsu, Bedrock Coffin and Mudslide, for players and NPCs by spawning non-pickup
 * projectiles, then resolves their hits on the server. Player casts go through JutsuCastContext,
 * which gates chakra and cooldown; NPC casts skip both and aim at a target with added inaccuracy.
 * Bedrock Coffin roots and silences what it hits and, when the hard control on a direct hit lands,
 * schedules a two-stage crush through JutsuTaskScheduler. Mudslide applies one pulse at the impact
 * point at once and schedules four more, widening ones. Each area effect runs inside a
 * JutsuEffectContext scope so it can be absorbed before any target is touched.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.UUID;

import net.mcreator.iceeramen.particle.MuddyEarthParticlesParticle;
import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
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

	public static final double BEDROCK_COFFIN_CHAKRA_COST = 150.0D;
	public static final double MUDSLIDE_CHAKRA_COST = 200.0D;
	/**
	 * Evaluates to 150 ticks, which is 7.5 seconds at 20 ticks per second.
	 */
	public static final int BEDROCK_COFFIN_COOLDOWN_TICKS = 6 * 25;
	/**
	 * Evaluates to 300 ticks.
	 */
	public static final int MUDSLIDE_COOLDOWN_TICKS = 15 * 20;

	public static final float BEDROCK_COFFIN_PROJECTILE_DAMAGE = 5.0F;
	public static final float MUDSLIDE_PROJECTILE_DAMAGE = 5.0F;
	public static final float PROJECTILE_SPEED = 2.0F;
	/**
	 * Evaluates to 160 ticks; the server side of the tick handlers removes a projectile once its
	 * age exceeds this.
	 */
	public static final int PROJECTILE_MAX_LIFE_TICKS = 8 * 20;
	/**
	 * 80 ticks of root and silence, attempted only on a direct entity hit whose triggering damage
	 * was accepted.
	 */
	public static final int BEDROCK_COFFIN_CONTROL_TICKS = 4 * 20;
	/**
	 * The first crush lands 20 ticks after the direct-hit control and the second 20 ticks after
	 * that, so both fall inside the 80-tick control window.
	 */
	public static final int BEDROCK_COFFIN_FIRST_CRUSH_DELAY_TICKS = 20;
	public static final int BEDROCK_COFFIN_SECOND_CRUSH_DELAY_TICKS = 20;
	public static final float BEDROCK_COFFIN_FIRST_CRUSH_DAMAGE = 25.0F;
	public static final float BEDROCK_COFFIN_SECOND_CRUSH_DAMAGE = 20.0F;
	/**
	 * Half-width of the cube searched on a block hit, giving a 6 by 6 by 6 box around the impact.
	 */
	public static final double BEDROCK_COFFIN_BLOCK_RADIUS = 3.0D;
	public static final int MUDSLIDE_PULSE_DELAY_TICKS = 10;
	public static final float MUDSLIDE_PULSE_DAMAGE = 8.0F;
	/**
	 * Pulse i uses horizontal radius [i] and vertical radius [i]; index 0 is the immediate pulse
	 * and 1 to 4 are scheduled. The last pulse is 20 wide but only 4 tall, a flat ring.
	 */
	private static final double[] MUDSLIDE_PULSE_RADII = new double[] { 0.75D, 2.0D, 3.0D, 5.0D, 10.0D };
	private static final double[] MUDSLIDE_VERTICAL_RADII = new double[] { 0.75D, 2.0D, 3.0D, 5.0D, 2.0D };

	/**
	 * Source tag passed with every root and silence this class applies.
	 */
	static final String MUD_CONTROL_SOURCE = "mud_release";

	private MudJutsuCastHelper() {
	}

	/**
	 * Chakra is spent before anything else, so a failed spend returns false with no projectile,
	 * cooldown or sound. The cooldown is set only after a successful spend, and inaccuracy 0 fires
	 * exactly along the look vector.
	 */
	public static boolean castBedrockCoffin(JutsuCastContext context) {
		JutsuCastContext castContext = JutsuCastContext.require(context, "Bedrock Coffin cast", BEDROCK_COFFIN_REQUIREMENT_ID);
		ServerPlayerEntity player = castContext.getPlayer();
		if (!castContext.spendChakra(BEDROCK_COFFIN_CHAKRA_COST)) {
			return false;
		}

		spawnBedrockCoffinProjectile(player.field_70170_p, player, player.func_70040_Z(), BEDROCK_COFFIN_PROJECTILE_DAMAGE, 0.0F);
		castContext.setCooldown(BEDROCK_COFFIN_COOLDOWN_TICKS);
		playCastSound(player.field_70170_p, player.func_226277_ct_(), player.func_226280_cw_(), player.func_226281_cx_(), 0.82F, 0.72F);
		return true;
	}

	/**
	 * Same order of steps as Bedrock Coffin, with 200 chakra, a 300-tick cooldown and a louder,
	 * lower-pitched cast sound.
	 */
	public static boolean castMudslide(JutsuCastContext context) {
		JutsuCastContext castContext = JutsuCastContext.require(context, "Mudslide cast", MUDSLIDE_REQUIREMENT_ID);
		ServerPlayerEntity player = castContext.getPlayer();
		if (!castContext.spendChakra(MUDSLIDE_CHAKRA_COST)) {
			return false;
		}

		spawnMudslideProjectile(player.field_70170_p, player, player.func_70040_Z(), MUDSLIDE_PROJECTILE_DAMAGE, 0.0F);
		castContext.setCooldown(MUDSLIDE_COOLDOWN_TICKS);
		playCastSound(player.field_70170_p, player.func_226277_ct_(), player.func_226280_cw_(), player.func_226281_cx_(), 1.0F, 0.62F);
		return true;
	}

	/**
	 * No chakra or cooldown; returns false only for a null caster, a caster with no world, or a
	 * client-side world. Aims at the target through getTargetDirection with inaccuracy 8.
	 */
	public static boolean castBedrockCoffinNpc(LivingEntity caster, LivingEntity target) {
		if (caster == null || caster.field_70170_p == null || caster.field_70170_p.field_72995_K) {
			return false;
		}
		spawnBedrockCoffinProjectile(caster.field_70170_p, caster, getTargetDirection(caster, target), BEDROCK_COFFIN_PROJECTILE_DAMAGE, 8.0F);
		return true;
	}

	/**
	 * Same as the Bedrock Coffin NPC cast, with slightly less spread, inaccuracy 7.
	 */
	public static boolean castMudslideNpc(LivingEntity caster, LivingEntity target) {
		if (caster == null || caster.field_70170_p == null || caster.field_70170_p.field_72995_K) {
			return false;
		}
		spawnMudslideProjectile(caster.field_70170_p, caster, getTargetDirection(caster, target), MUDSLIDE_PROJECTILE_DAMAGE, 7.0F);
		return true;
	}

	/**
	 * An invalid target (the owner, dead, spectating or party-protected) consumes the projectile
	 * with no effect. Hard control is attempted only when triggeringDamageAccepted is true, and
	 * the crush is scheduled only if that control succeeded, so a rejected hit still shows the
	 * burst but never crushes.
	 */
	public static void applyBedrockCoffinEntityImpact(MudJutsuProjectiles.BedrockCoffinProjectile projectile, Entity target,
			boolean triggeringDamageAccepted) {
		if (projectile == null || projectile.field_70170_p.field_72995_K || !(target instanceof LivingEntity)) {
			return;
		}
		Entity owner = JutsuOwnerLifecycle.getLiveProjectileOwner(projectile);
		if (owner == null) {
			return;
		}
		LivingEntity living = (LivingEntity) target;
		if (!isValidMudTarget(owner, living)) {
			projectile.func_70106_y();
			return;
		}

		// The position at impact serves both as the control anchor and as the burst point, raised
		// by 45% of the target's height.
		Vector3d anchor = living.func_213303_ch();
		boolean controlled = triggeringDamageAccepted
				&& CombatControlStatusSystem.tryRootAndSilenceFromAfterAcceptedHardControl(owner, living,
						BEDROCK_COFFIN_CONTROL_TICKS, anchor, MUD_CONTROL_SOURCE);
		spawnBedrockCoffinImpact(projectile.field_70170_p, anchor.field_72450_a, anchor.field_72448_b + living.func_213302_cg() * 0.45D,
				anchor.field_72449_c, 1.0F);
		if (controlled) {
			// The crush task keeps only the target's UUID and is scheduled under the owner's UUID.
			new DelayedBedrockCoffinCrush(living.func_110124_au()).start((ServerWorld) projectile.field_70170_p, owner.func_110124_au());
		}
		projectile.func_70106_y();
	}

	/**
	 * Roots and silences every valid, unsuppressed target with line of effect within the cube for
	 * 40 ticks, half the direct-hit duration, through the unconditional tryRootAndSilenceFrom; a
	 * block hit never crushes.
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
			ServerWorld serverWorld = (ServerWorld) projectile.field_70170_p;
			Vector3d impactCenter = new Vector3d(x, y, z);
			AxisAlignedBB bounds = new AxisAlignedBB(x - BEDROCK_COFFIN_BLOCK_RADIUS, y - BEDROCK_COFFIN_BLOCK_RADIUS,
					z - BEDROCK_COFFIN_BLOCK_RADIUS, x + BEDROCK_COFFIN_BLOCK_RADIUS, y + BEDROCK_COFFIN_BLOCK_RADIUS,
					z + BEDROCK_COFFIN_BLOCK_RADIUS);
			// The projectile is the effect source here; try-with-resources closes the scope even
			// on the early absorb return.
			try (JutsuEffectContext.Scope ignored = JutsuEffectContext.enterArea(serverWorld,
					BEDROCK_COFFIN_REQUIREMENT_ID, projectile, bounds, impactCenter)) {
				// An absorbed area effect consumes the projectile without any visuals.
				if (JutsuEffectContext.current().tryAbsorb()) {
					projectile.func_70106_y();
					return;
				}
				for (LivingEntity target : MultipartCombatTargets.livingEntities(projectile.field_70170_p, bounds,
						candidate -> isValidMudTarget(owner, candidate))) {
					// Targets in a deep-forest suppression zone for this owner, or without line of
					// effect from the impact centre, are skipped while the loop continues.
					if (DeepForestAreaControlSystem.isTargetSuppressed(serverWorld, target, owner)
							|| !JutsuRadialCombat.hasAreaLineOfEffect(projectile.field_70170_p, impactCenter, target)) {
						continue;
					}
					CombatControlStatusSystem.tryRootAndSilenceFrom(owner, target, 40, target.func_213303_ch(), MUD_CONTROL_SOURCE);
				}
			}
		}
		// Also reached when the world is not a ServerWorld, where the helper does nothing; scale
		// 0.72 makes it smaller and quieter than the 1.0 entity burst.
		spawnBedrockCoffinImpact(projectile.field_70170_p, x, y, z, 0.72F);
		projectile.func_70106_y();
	}

	/**
	 * Runs on both sides each tick: the client side draws the particle trail, the server side
	 * returns early when the owner is gone and otherwise removes the projectile once its age
	 * passes 160 ticks.
	 */
	public static void tickBedrockCoffinProjectile(MudJutsuProjectiles.BedrockCoffinProjectile projectile) {
		if (projectile == null) {
			return;
		}
		if (!projectile.field_70170_p.field_72995_K && JutsuOwnerLifecycle.getLiveProjectileOwner(projectile) == null) {
			return;
		}
		// Reset every tick so the projectile stays unpickable whatever changes it later.
		projectile.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
		projectile.func_189654_d(true);
		JutsuClientParticleTrail.spawn(projectile, MuddyEarthParticlesParticle.particle, 3, 0.2D, 0.018D);
		if (!projectile.field_70170_p.field_72995_K && projectile.field_70173_aa > PROJECTILE_MAX_LIFE_TICKS) {
			projectile.func_70106_y();
		}
	}

	/**
	 * directTarget is not used: an entity hit bursts at the projectile's own position, so both
	 * impact kinds share applyMudslideImpact.
	 */
	public static void applyMudslideEntityImpact(MudJutsuProjectiles.MudslideProjectile projectile, Entity directTarget) {
		if (projectile == null || projectile.field_70170_p.field_72995_K) {
			return;
		}
		applyMudslideImpact(projectile, projectile.func_226277_ct_(), projectile.func_226278_cu_(), projectile.func_226281_cx_());
	}

	public static void applyMudslideBlockImpact(MudJutsuProjectiles.MudslideProjectile projectile, double x, double y, double z) {
		if (projectile == null || projectile.field_70170_p.field_72995_K) {
			return;
		}
		applyMudslideImpact(projectile, x, y, z);
	}

	/**
	 * Same lifecycle as tickBedrockCoffinProjectile, with a different trail spread.
	 */
	public static void tickMudslideProjectile(MudJutsuProjectiles.MudslideProjectile projectile) {
		if (projectile == null) {
			return;
		}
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
	 * Server-side only. The projectile starts 0.10 below the caster's eye height and is fired at
	 * speed 2.0 with the given spread.
	 */
	private static void spawnBedrockCoffinProjectile(World world, LivingEntity caster, Vector3d direction, float damage,
			float inaccuracy) {
		if (world == null || world.field_72995_K || caster == null) {
			return;
		}
		// The caster's look vector is passed as the fallback direction.
		Vector3d safeDirection = WaterDragonCastHelper.safeNormalize(direction, caster.func_70040_Z());
		MudJutsuProjectiles.BedrockCoffinProjectile projectile = new MudJutsuProjectiles.BedrockCoffinProjectile(
				MudJutsuProjectiles.BEDROCK_COFFIN, caster, world);
		projectile.func_212361_a(caster);
		projectile.func_174810_b(true);
		projectile.func_70243_d(false);
		projectile.func_70239_b(damage);
		projectile.func_70240_a(0);
		projectile.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
		projectile.func_70107_b(caster.func_226277_ct_(), caster.func_226280_cw_() - 0.10D, caster.func_226281_cx_());
		projectile.func_70186_c(safeDirection.field_72450_a, safeDirection.field_72448_b, safeDirection.field_72449_c,
				PROJECTILE_SPEED, inaccuracy);
		world.func_217376_c(projectile);
	}

	/**
	 * Mirrors spawnBedrockCoffinProjectile except for the projectile type and the value passed to
	 * func_70240_a, 1 instead of 0.
	 */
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
		projectile.func_70107_b(caster.func_226277_ct_(), caster.func_226280_cw_() - 0.10D, caster.func_226281_cx_());
		projectile.func_70186_c(safeDirection.field_72450_a, safeDirection.field_72448_b, safeDirection.field_72449_c,
				PROJECTILE_SPEED, inaccuracy);
		world.func_217376_c(projectile);
	}

	/**
	 * A suppressed area impact removes the projectile with no pulse. Otherwise pulse 0 runs at
	 * once and a sequence holding the impact point schedules pulses 1 to 4. Every path past the
	 * owner check removes the projectile.
	 */
	private static void applyMudslideImpact(MudJutsuProjectiles.MudslideProjectile projectile, double x, double y, double z) {
		Entity owner = JutsuOwnerLifecycle.getLiveProjectileOwner(projectile);
		if (owner == null) {
			return;
		}
		if (projectile.field_70170_p instanceof ServerWorld) {
			ServerWorld world = (ServerWorld) projectile.field_70170_p;
			if (DeepForestAreaControlSystem.isAreaImpactSuppressed(world, new Vector3d(x, y, z),
					MUDSLIDE_REQUIREMENT_ID, owner)) {
				projectile.func_70106_y();
				return;
			}
			// The first pulse hits at once; the remaining pulses follow on a schedule.
			applyMudslidePulse(world, owner, x, y, z, 0);
			new MudslidePulseSequence(x, y, z).start(world, owner.func_110124_au());
		}
		projectile.func_70106_y();
	}

	/**
	 * pulseIndex is clamped to 0..4, so an out-of-range index reuses the nearest ring. Example:
	 * index 4 gives radius 10 and vertical radius 2, a 20 by 4 by 20 box. Each valid target with
	 * line of effect takes 8 damage and is knocked back only if that damage was accepted.
	 */
	private static void applyMudslidePulse(ServerWorld world, Entity owner, double x, double y, double z, int pulseIndex) {
		int index = Math.max(0, Math.min(pulseIndex, MUDSLIDE_PULSE_RADII.length - 1));
		double radius = MUDSLIDE_PULSE_RADII[index];
		double verticalRadius = MUDSLIDE_VERTICAL_RADII[index];
		Vector3d center = new Vector3d(x, y, z);
		JutsuVisualBurstNetwork.send(world, 33, center, new Vector3d(0.0D, 1.0D, 0.0D),
				(float) Math.max(0.05D, Math.min(16.0D, radius)), 10, world.field_73012_v.nextInt() ^ index, 96.0D);
		AxisAlignedBB bounds = new AxisAlignedBB(x - radius, y - verticalRadius, z - radius, x + radius, y + verticalRadius,
				z + radius);
		try (JutsuEffectContext.Scope ignored = JutsuEffectContext.enterArea(world, MUDSLIDE_REQUIREMENT_ID, owner,
				bounds, center)) {
			// An absorbed pulse skips all damage, but the visual burst above has already been
			// sent.
			if (JutsuEffectContext.current().tryAbsorb()) {
				return;
			}
			for (LivingEntity target : MultipartCombatTargets.livingEntities(world, bounds,
					candidate -> isValidMudTarget(owner, candidate))) {
				if (!JutsuRadialCombat.hasAreaLineOfEffect(world, center, target)) {
					continue;
				}
				boolean damaged = target.func_70097_a(ElementalJutsuDamage.forRequirement(MUDSLIDE_REQUIREMENT_ID, owner),
						MUDSLIDE_PULSE_DAMAGE);
				if (!damaged) {
					continue;
				}
				// Push horizontally away from the center with a slight lift, stronger for wider pulses.
				Vector3d push = target.func_213303_ch().func_178788_d(center);
				Vector3d safePush = WaterDragonCastHelper.safeNormalize(new Vector3d(push.field_72450_a, 0.0D, push.field_72449_c),
						target.func_70040_Z()).func_186678_a(0.22D + radius * 0.025D).func_72441_c(0.0D, 0.08D, 0.0D);
				target.func_213317_d(target.func_213322_ci().func_178787_e(safePush));
				// Flags the velocity as changed so the new motion reaches clients.
				target.field_70133_I = true;
			}
		}
	}

	/**
	 * Burst and sound happen only on a ServerWorld; volume is 0.88 times scale, so a block hit at
	 * 0.72 is quieter than an entity hit at 1.0.
	 */
	private static void spawnBedrockCoffinImpact(World world, double x, double y, double z, float scale) {
		if (world instanceof ServerWorld) {
			ServerWorld serverWorld = (ServerWorld) world;
			JutsuVisualBurstNetwork.send(serverWorld, 33, new Vector3d(x, y, z),
					new Vector3d(0.0D, 1.0D, 0.0D), Math.max(0.05F, Math.min(16.0F, scale)), 11, serverWorld.field_73012_v.nextInt(), 96.0D);
			serverWorld.func_184148_a((PlayerEntity) null, x, y, z, SoundEvents.field_187581_bW,
					SoundCategory.PLAYERS, 0.88F * scale, 0.52F);
		}
	}

	/**
	 * Skips null or dead targets. Only if the damage is accepted is the target rooted and silenced
	 * again for max(10, 20 + 6) = 26 ticks, which outlasts the 20-tick gap to the second crush.
	 * Burst and sound play either way.
	 */
	private static void spawnBedrockCoffinCrush(ServerWorld world, Entity owner, LivingEntity target, float damage, float scale) {
		if (target == null || !target.func_70089_S()) {
			return;
		}
		double x = target.func_226277_ct_();
		double y = target.func_226278_cu_() + target.func_213302_cg() * 0.46D;
		double z = target.func_226281_cx_();
		boolean damaged = target.func_70097_a(ElementalJutsuDamage.forRequirement(BEDROCK_COFFIN_REQUIREMENT_ID, owner),
				damage);
		if (damaged) {
			CombatControlStatusSystem.rootAndSilence(target, Math.max(10, BEDROCK_COFFIN_SECOND_CRUSH_DELAY_TICKS + 6),
					target.func_213303_ch(), MUD_CONTROL_SOURCE);
		}
		JutsuVisualBurstNetwork.send(world, 33, new Vector3d(x, y, z),
				new Vector3d(0.0D, 1.0D, 0.0D), Math.max(0.05F, Math.min(16.0F, scale)), 11, world.field_73012_v.nextInt(), 96.0D);
		world.func_184148_a((PlayerEntity) null, x, y, z, SoundEvents.field_187835_fT, SoundCategory.PLAYERS,
				0.72F * scale, 0.58F);
	}

	/**
	 * pulseIndex starts at 1 because applyMudslideImpact has already applied pulse 0.
	 */
	private static final class MudslidePulseSequence implements JutsuTaskScheduler.AreaTask {
		private final double x;
		private final double y;
		private final double z;
		private int pulseIndex = 1;

		private MudslidePulseSequence(double x, double y, double z) {
			this.x = x;
			this.y = y;
			this.z = z;
		}

		private void start(ServerWorld world, UUID ownerId) {
			JutsuTaskScheduler.schedule(world, ownerId, MUDSLIDE_PULSE_DELAY_TICKS, this);
		}

		@Override
		public String getAreaRequirementId() {
			return MUDSLIDE_REQUIREMENT_ID;
		}

		/**
		 * Reports the union of every pulse: the last and widest horizontal radius, 10, and the
		 * largest vertical radius, 5, giving a 20 by 10 by 20 box.
		 */
		@Override
		public AxisAlignedBB getAreaBounds(ServerWorld world, Entity owner) {
			double horizontalRadius = MUDSLIDE_PULSE_RADII[MUDSLIDE_PULSE_RADII.length - 1];
			double verticalRadius = 0.0D;
			for (double candidate : MUDSLIDE_VERTICAL_RADII) {
				verticalRadius = Math.max(verticalRadius, candidate);
			}
			return new AxisAlignedBB(x - horizontalRadius, y - verticalRadius, z - horizontalRadius,
					x + horizontalRadius, y + verticalRadius, z + horizontalRadius);
		}

		/**
		 * Returns the delay before the next run, or -1 after the last. Trace: runs with index 1,
		 * 2, 3 and 4; after 4 the counter reaches 5, the array length, so it returns -1.
		 */
		@Override
		public int run(ServerWorld world, Entity owner) {
			applyMudslidePulse(world, owner, x, y, z, pulseIndex);
			pulseIndex++;
			return pulseIndex >= MUDSLIDE_PULSE_RADII.length ? -1 : MUDSLIDE_PULSE_DELAY_TICKS;
		}
	}

	/**
	 * The target is looked up by UUID on each run rather than held as an entity reference.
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
			// Ends the sequence when the target cannot be found in this world or is dead, so a
			// target that died after the first crush gets no second one.
			Entity target = world.func_217461_a(targetId);
			if (!(target instanceof LivingEntity) || !target.func_70089_S()) {
				return -1;
			}
			// Stage 0 deals 25 at full scale and asks to run again in 20 ticks; stage 1 deals 20
			// at scale 0.76 and ends.
			if (stage == 0) {
				spawnBedrockCoffinCrush(world, owner, (LivingEntity) target, BEDROCK_COFFIN_FIRST_CRUSH_DAMAGE, 1.0F);
				stage = 1;
				return BEDROCK_COFFIN_SECOND_CRUSH_DELAY_TICKS;
			}
			spawnBedrockCoffinCrush(world, owner, (LivingEntity) target, BEDROCK_COFFIN_SECOND_CRUSH_DAMAGE, 0.76F);
			return -1;
		}
	}

	private static void playCastSound(World world, double x, double y, double z, float volume, float pitch) {
		if (world != null) {
			world.func_184148_a((PlayerEntity) null, x, y, z, SoundEvents.field_187587_bZ, SoundCategory.PLAYERS,
					volume, pitch);
		}
	}

	/**
	 * Aims from 75% of the caster's eye height to 55% of the target's eye height, each offset
	 * above the entity's position; a null target falls back to the look vector. The result is not
	 * normalized here but by the spawners.
	 */
	private static Vector3d getTargetDirection(LivingEntity caster, LivingEntity target) {
		if (target == null) {
			return caster.func_70040_Z();
		}
		return target.func_213303_ch().func_72441_c(0.0D, target.func_70047_e() * 0.55D, 0.0D)
				.func_178788_d(caster.func_213303_ch().func_72441_c(0.0D, caster.func_70047_e() * 0.75D, 0.0D));
	}

	/**
	 * Rejects null, the owner itself, dead or spectating entities, and pairs the party rule
	 * blocks; short-circuiting means that last check, which also notifies, runs only after the
	 * others pass.
	 */
	private static boolean isValidMudTarget(Entity owner, LivingEntity target) {
		return target != null && target != owner && target.func_70089_S() && !target.func_175149_v()
				&& !ShinobiPartyRelations.shouldBlockVillagePvpProtectionAndNotify(owner, target);
	}
}
