/*
 * Defines and registers a flame-wave entity that sweeps a widening cone of fire forward from its
 * caster, damaging each living target once and drawing layered particles. The server resolves the
 * owner every tick and re-aims origin, end and direction from the owner's current aim. It pushes
 * those vectors through synced entity data, and the client reads them back to place particles. How
 * far the wave has spread is not stored: it comes from the entity's age divided by its duration,
 * eased, and scaled to 15 blocks. The spawn packet and saved data carry the same owner, vectors,
 * seed and duration. Every path into the synced state goes through the same finite-value and
 * direction checks.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.mcreator.iceeramen.particle.DestroyerFlameChakraParticle;
import net.mcreator.iceeramen.particle.DestroyerFlameEmberParticle;
import net.mcreator.iceeramen.particle.DestroyerFlameSmallFlameParticle;
import net.mcreator.iceeramen.particle.DestroyerFlameSmokeParticle;
import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.network.play.server.SPlaySoundEffectPacket;
import net.minecraft.util.DamageSource;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

public final class DestroyerFlameProjectiles {
	/**
	 * Built once when the class loads, so every reference to this field shares the single
	 * registered type.
	 */
	public static final EntityType<DestroyerFlameWave> DESTROYER_FLAME_WAVE = registerDestroyerFlameWave();

	private DestroyerFlameProjectiles() {
	}

	/**
	 * The builder chain ends in a registry-name call whose declared return type is wider than the
	 * entity type, so the result is cast back.
	 */
	@SuppressWarnings("unchecked")
	private static EntityType<DestroyerFlameWave> registerDestroyerFlameWave() {
		// The tracking range of 96 matches the render-distance check further down. Velocity
		// updates are off because each tick sets the position directly from the synced origin. The
		// client factory routes spawn messages to the packet constructor.
		return (EntityType<DestroyerFlameWave>) EntityType.Builder
				.<DestroyerFlameWave>func_220322_a(DestroyerFlameWave::new, EntityClassification.MISC)
				.setShouldReceiveVelocityUpdates(false)
				.setTrackingRange(96)
				.setUpdateInterval(3)
				.setCustomClientFactory(DestroyerFlameWave::new)
				.func_220321_a(1.0F, 1.0F)
				.func_206830_a("destroyer_flame_wave")
				.setRegistryName("destroyer_flame_wave");
	}

	/**
	 * Geometry shared by the damage scan and the particle placement. The wave is a cone along the
	 * direction whose radius grows with distance, and the damage test runs over a window that
	 * trails the current front by up to 4.25 blocks.
	 */
	static final class AdvancingDamageVolume {
		private static final double MIN_FRONT = 0.0;
		/**
		 * Lets the damage window reach 0.85 blocks past the current front, so targets just ahead
		 * of the leading edge are also caught.
		 */
		private static final double LEADING_MARGIN = 0.85;
		private static final double RANGE_MARGIN = 0.75;
		/**
		 * Extra padding on the broadphase box, so it still covers targets whose allowance for
		 * their own size pushes them past the cone radius.
		 */
		private static final double BROADPHASE_TARGET_MARGIN = 2.4;

		private AdvancingDamageVolume() {
		}

		/**
		 * Picks where this tick's scan begins. The previous front is kept only if it is finite and
		 * lies between front minus 4.25 and the current front. Example with a current front of 10:
		 * the floor is 5.75, so a NaN or 4 gives 5.75, and 8 gives 8.
		 */
		static double validatedScanStart(double previousFront, double currentFront) {
			double minimumFront = Math.max(MIN_FRONT, currentFront - 4.25);
			if (!Double.isFinite(previousFront) || previousFront < minimumFront || previousFront > currentFront) {
				return minimumFront;
			}
			return previousFront;
		}

		/**
		 * Caps the leading edge at 15.75, which is the 15-block reach plus 0.75. A front of 15.5
		 * gives min(15.75, 16.35) = 15.75.
		 */
		static double scanEnd(double currentFront) {
			return Math.min(15.75,
					currentFront + LEADING_MARGIN);
		}

		/**
		 * Builds an axis-aligned box spanning the cone axis from scan start to scan end, then pads
		 * it on every side by the widest cone radius in that range plus the broadphase margin. It
		 * is only a coarse candidate filter; the exact cone test happens per target.
		 */
		static AxisAlignedBB createBounds(Vector3d origin, Vector3d direction, double scanStart, double currentFront) {
			double scanEnd = scanEnd(currentFront);
			Vector3d startCenter = origin.func_178787_e(direction.func_186678_a(scanStart));
			Vector3d endCenter = origin.func_178787_e(direction.func_186678_a(scanEnd));
			// Uses the radius at scanEnd because the radius only grows with distance, so it is the
			// largest radius anywhere in the span.
			double radius = radiusAt(scanEnd) + BROADPHASE_TARGET_MARGIN;
			return new AxisAlignedBB(
					Math.min(startCenter.field_72450_a, endCenter.field_72450_a),
					Math.min(startCenter.field_72448_b, endCenter.field_72448_b),
					Math.min(startCenter.field_72449_c, endCenter.field_72449_c),
					Math.max(startCenter.field_72450_a, endCenter.field_72450_a),
					Math.max(startCenter.field_72448_b, endCenter.field_72448_b),
					Math.max(startCenter.field_72449_c, endCenter.field_72449_c))
					.func_186662_g(radius);
		}

		/**
		 * Grows linearly from 1.35 at the origin to 5.6 at 15 blocks, then stays flat. At 7.5
		 * blocks the progress is 0.5, giving 1.35 + 2.125 = 3.475.
		 */
		static double radiusAt(double distance) {
			double widthProgress = MathHelper.func_151237_a(distance / 15.0, 0.0, 1.0);
			return 1.35 + 4.25 * widthProgress;
		}
	}

	/**
	 * Created on the server through configure or saved data, and on the client from the spawn
	 * packet. Its position, hit list and damage front are all driven by the server tick.
	 */
	public static class DestroyerFlameWave extends Entity implements IEntityAdditionalSpawnData {
		/**
		 * Each vector is split into three float parameters, because the synced-data system has no
		 * vector type for these. The float precision is why the coordinate checks reject anything
		 * beyond the float range.
		 */
		private static final DataParameter<Optional<UUID>> OWNER_UUID = EntityDataManager
				.func_187226_a(DestroyerFlameWave.class, DataSerializers.field_187203_m);
		private static final DataParameter<Float> ORIGIN_X = EntityDataManager.func_187226_a(DestroyerFlameWave.class,
				DataSerializers.field_187193_c);
		private static final DataParameter<Float> ORIGIN_Y = EntityDataManager.func_187226_a(DestroyerFlameWave.class,
				DataSerializers.field_187193_c);
		private static final DataParameter<Float> ORIGIN_Z = EntityDataManager.func_187226_a(DestroyerFlameWave.class,
				DataSerializers.field_187193_c);
		private static final DataParameter<Float> END_X = EntityDataManager.func_187226_a(DestroyerFlameWave.class,
				DataSerializers.field_187193_c);
		private static final DataParameter<Float> END_Y = EntityDataManager.func_187226_a(DestroyerFlameWave.class,
				DataSerializers.field_187193_c);
		private static final DataParameter<Float> END_Z = EntityDataManager.func_187226_a(DestroyerFlameWave.class,
				DataSerializers.field_187193_c);
		private static final DataParameter<Float> DIR_X = EntityDataManager.func_187226_a(DestroyerFlameWave.class,
				DataSerializers.field_187193_c);
		private static final DataParameter<Float> DIR_Y = EntityDataManager.func_187226_a(DestroyerFlameWave.class,
				DataSerializers.field_187193_c);
		private static final DataParameter<Float> DIR_Z = EntityDataManager.func_187226_a(DestroyerFlameWave.class,
				DataSerializers.field_187193_c);
		private static final DataParameter<Integer> VISUAL_SEED = EntityDataManager
				.func_187226_a(DestroyerFlameWave.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> DURATION = EntityDataManager
				.func_187226_a(DestroyerFlameWave.class, DataSerializers.field_187192_b);
		/**
		 * The NBT type id that matches any numeric tag, so saved ints and floats are accepted
		 * whatever numeric type they were written as.
		 */
		private static final int TAG_ANY_NUMERIC = 99;
		private static final double MAX_SYNCED_COORDINATE = Float.MAX_VALUE;
		private static final double MIN_DIRECTION_LENGTH_SQ = 1.0E-6;

		/**
		 * Entity ids already damaged by this wave, making each target take the hit at most once
		 * during its life.
		 */
		private final Set<Integer> hitEntityIds = new HashSet<>();
		/**
		 * NaN means no earlier front is known, which sends validatedScanStart to its fallback
		 * start of front minus 4.25.
		 */
		private double previousDamageFront = Double.NaN;

		public DestroyerFlameWave(FMLPlayMessages.SpawnEntity packet, World world) {
			this(DestroyerFlameProjectiles.DESTROYER_FLAME_WAVE, world);
		}

		/**
		 * No-clip, skipping the view-frustum check and no gravity keep the wave from colliding or
		 * falling, and stop it being culled while its cone extends far from its position.
		 */
		public DestroyerFlameWave(EntityType<? extends DestroyerFlameWave> type, World world) {
			super(type, world);
			this.field_70145_X = true;
			this.field_70158_ak = true;
			this.func_189654_d(true);
		}

		/**
		 * Server-side setup. It throws if the owner is null, client-side, dead or in another
		 * world, if either point is non-finite or outside float range, or if end equals origin.
		 * The stored direction is normalized.
		 */
		public void configure(LivingEntity owner, Vector3d origin, Vector3d end, int visualSeed, int durationTicks) {
			LivingEntity requiredOwner = requireOwner(owner, "configuration");
			if (requiredOwner.field_70170_p != this.field_70170_p) {
				throw new IllegalStateException(
						"Destroyer Flame wave configuration requires the owner and wave world to match.");
			}
			Vector3d requiredOrigin = requireSyncedVector(origin, "configuration origin");
			Vector3d requiredEnd = requireSyncedVector(end, "configuration end");
			Vector3d direction = requireDirection(requiredEnd.func_178788_d(requiredOrigin),
					"configuration direction");

			this.field_70180_af.func_187227_b(OWNER_UUID, Optional.of(requiredOwner.func_110124_au()));
			setSyncedVector(ORIGIN_X, ORIGIN_Y, ORIGIN_Z, requiredOrigin, "configuration origin");
			setSyncedVector(END_X, END_Y, END_Z, requiredEnd, "configuration end");
			setSyncedVector(DIR_X, DIR_Y, DIR_Z, direction, "configuration direction");
			this.field_70180_af.func_187227_b(VISUAL_SEED, visualSeed);
			this.field_70180_af
					.func_187227_b(DURATION, requireDurationTicks(durationTicks, "configuration"));
			// Starting the front at 0 lets the first damage tick scan from the origin rather than
			// from the fallback start.
			this.previousDamageFront = 0.0;
			this.func_70107_b(requiredOrigin.field_72450_a, requiredOrigin.field_72448_b,
					requiredOrigin.field_72449_c);
		}

		@Override
		protected void func_70088_a() {
			// Defaults give a unit +Z direction and a 22-tick duration. Those defaults keep the
			// getters valid before configure or spawn data fill the real values in.
			this.field_70180_af.func_187214_a(OWNER_UUID, Optional.empty());
			this.field_70180_af.func_187214_a(ORIGIN_X, 0.0F);
			this.field_70180_af.func_187214_a(ORIGIN_Y, 0.0F);
			this.field_70180_af.func_187214_a(ORIGIN_Z, 0.0F);
			this.field_70180_af.func_187214_a(END_X, 0.0F);
			this.field_70180_af.func_187214_a(END_Y, 0.0F);
			this.field_70180_af.func_187214_a(END_Z, 1.0F);
			this.field_70180_af.func_187214_a(DIR_X, 0.0F);
			this.field_70180_af.func_187214_a(DIR_Y, 0.0F);
			this.field_70180_af.func_187214_a(DIR_Z, 1.0F);
			this.field_70180_af.func_187214_a(VISUAL_SEED, 0);
			this.field_70180_af.func_187214_a(DURATION, 22);
		}

		@Override
		public void func_70071_h_() {
			// Hunt cancellation runs before the generic lifecycle check, so a hunt wave whose
			// caster is gone is unregistered from the clan mission system as it is removed.
			if (cancelInvalidHuntCast()) {
				return;
			}
			if (JutsuProjectileLifecycle.removeIfInvalid(this)) {
				unregisterHuntEntity();
				return;
			}
			super.func_70071_h_();
			// Reapplied after the base tick on every tick, so no-clip, no gravity and a zero fall
			// distance hold even if the base tick changed them.
			this.field_70145_X = true;
			this.func_189654_d(true);
			this.field_70143_R = 0.0F;

			if (this.field_70170_p.field_72995_K) {
				spawnClientWaveParticles();
			} else {
				// The owner must resolve to a live living entity each tick. Otherwise the wave is
				// removed before it aims or deals damage.
				Entity owner = resolveServerOwner((ServerWorld) this.field_70170_p);
				if (!(owner instanceof LivingEntity)) {
					removeHuntAware();
					return;
				}
				// Re-aiming comes before damage, so this tick's damage cone uses the owner's
				// current aim.
				updateWaveAim((LivingEntity) owner);
				applyWaveDamage(owner);
				// With the default 22 ticks, the front reaches full length at tick 22 and the wave
				// is removed once its age passes 24.
				if (this.field_70173_aa > getDurationTicks() + 2) {
					removeHuntAware();
				}
			}
		}

		/**
		 * Removes a hunt-cast wave once it is no longer the current hunt jutsu or its caster is gone, dead,
		 * rooted or silenced.
		 */
		private boolean cancelInvalidHuntCast() {
			// Only server-side hunt-jutsu waves are checked. Every other wave returns false here
			// and falls through to the normal lifecycle path.
			if (this.field_70170_p == null || this.field_70170_p.field_72995_K || !ClanMissionSystem.isHuntJutsuEntity(this)) {
				return false;
			}
			Entity caster = this.field_70170_p instanceof ServerWorld
					? resolveServerOwner((ServerWorld) this.field_70170_p)
					: null;
			// The wave is cancelled if it is no longer the current hunt jutsu, or if its caster is
			// not a living entity, is dead, is rooted, or is silenced.
			if (!ClanMissionSystem.isCurrentHuntJutsuEntity(this) || !(caster instanceof LivingEntity)
					|| !caster.func_70089_S() || CombatControlStatusSystem.isMovementRooted(caster)
					|| CombatControlStatusSystem.isJutsuSilenced(caster)) {
				removeHuntAware();
				return true;
			}
			return false;
		}

		/**
		 * Unregistering comes before removal, so the hunt registry never holds a removed wave.
		 */
		private void removeHuntAware() {
			unregisterHuntEntity();
			this.func_70106_y();
		}

		private void unregisterHuntEntity() {
			// Only the server keeps hunt registrations, so the client skips the registry.
			if (!this.field_70170_p.field_72995_K && ClanMissionSystem.isHuntJutsuEntity(this)) {
				ClanMissionSystem.unregisterHuntJutsuEntity(this);
			}
		}

		/**
		 * Recomputes the aim from the owner each tick and sets the end exactly 15 blocks out. Any
		 * end passed to configure is overwritten from the first server tick on.
		 */
		private void updateWaveAim(LivingEntity owner) {
			Vector3d direction = DestroyerFlameCastHelper.getWaveAimDirection(owner);
			Vector3d origin = DestroyerFlameCastHelper.getWaveOrigin(owner, direction);
			Vector3d end = origin
					.func_178787_e(direction.func_186678_a(15.0));
			setSyncedVector(ORIGIN_X, ORIGIN_Y, ORIGIN_Z, origin, "live aim origin");
			setSyncedVector(END_X, END_Y, END_Z, end, "live aim end");
			setSyncedVector(DIR_X, DIR_Y, DIR_Z, direction, "live aim direction");
			this.func_70107_b(origin.field_72450_a, origin.field_72448_b, origin.field_72449_c);
		}

		/**
		 * The damage test runs in three stages: a broadphase box, an along-axis window check, then
		 * a radial check against the cone radius at that distance.
		 */
		private void applyWaveDamage(Entity owner) {
			if (!(this.field_70170_p instanceof ServerWorld)) {
				return;
			}
			ServerWorld serverWorld = (ServerWorld) this.field_70170_p;
			Vector3d origin = getOriginVec();
			Vector3d direction = getDirectionVec();
			// Cubic ease-out of the progress. At 11 of 22 ticks, progress is 0.5 and easeOut gives
			// 1 - 0.5^3 = 0.875, so the front is 13.125 blocks. minFront is then 8.875.
			double front = 15.0 * easeOut(getProgress(0.0F));
			double minFront = Math.max(0.0,
					front - 4.25);
			// scanStart only shapes the broadphase box. The per-target window below uses minFront
			// and the capped leading edge.
			double scanStart = AdvancingDamageVolume.validatedScanStart(this.previousDamageFront, front);
			AxisAlignedBB bounds = AdvancingDamageVolume.createBounds(origin, direction, scanStart, front);
			DamageSource source = DestroyerFlameCastHelper.fireDamage(owner);

			for (LivingEntity target : this.field_70170_p.func_175647_a(LivingEntity.class, bounds,
					candidate -> candidate != owner && candidate.func_70089_S() && !candidate.func_175149_v())) {
				// Targets hit earlier, and targets the clan mission system says this wave may not
				// affect, are skipped.
				if (this.hitEntityIds.contains(Integer.valueOf(target.func_145782_y())) || !ClanMissionSystem.canAffect(this, target)) {
					continue;
				}
				// Aims at 52% of the target's height rather than its feet. For a 1.8-tall target
				// that is 0.936 above its base.
				Vector3d center = target.func_213303_ch().func_72441_c(0.0,
						target.func_213302_cg() * 0.52, 0.0);
				Vector3d local = center.func_178788_d(origin);
				// The dot product with the unit direction gives the target's distance along the
				// cone axis.
				double along = local.func_72430_b(direction);
				// Accepts only targets inside the trailing window: no more than 4.25 behind the
				// front, no further than 0.85 ahead of it, and never past 15.75.
				if (along < minFront || along > front + AdvancingDamageVolume.LEADING_MARGIN
						|| along > 15.75) {
					continue;
				}
				// The offset from the axis, found by removing the along-axis part from the local
				// vector.
				Vector3d radial = local.func_178788_d(direction.func_186678_a(along));
				// Widens the cone by the target's own size. For a 0.6-wide, 1.8-tall target,
				// max(0.33, 0.504) = 0.504 is added to the cone radius.
				double targetAllowance = Math.max(target.func_213311_cf() * 0.55,
						target.func_213302_cg() * 0.28);
				double damageRadius = AdvancingDamageVolume.radiusAt(Math.max(0.0, along))
						+ targetAllowance;
				// Squared lengths are compared, which avoids a square root.
				if (radial.func_189985_c() > damageRadius * damageRadius) {
					continue;
				}
				// The id is recorded before damage is applied, so the target cannot be hit again
				// later in this wave even if the damage call does nothing.
				this.hitEntityIds.add(Integer.valueOf(target.func_145782_y()));
				target.func_70097_a(source, 24.0F);
				JutsuNaturalDamageTracker.tagFire(target, owner, "iceeramen_destroyer_flame");
				// Sets the target burning for 8 seconds on top of the 24 damage.
				target.func_70015_d(8);

				// Moves the impact point 0.22 blocks back toward the caster from the target's
				// center. The impact motion points back along the wave and tilts 0.25 upward.
				Vector3d hit = center.func_178788_d(direction
						.func_186678_a(0.22));
				DestroyerFlameCastHelper.spawnContactImpact(serverWorld, hit.field_72450_a, hit.field_72448_b,
						hit.field_72449_c, direction.func_186678_a(-1.0).func_72441_c(0.0, 0.25, 0.0), 0.9F, this);
				// Randomized pitch between 1.18 and 1.38, at a fixed volume of 0.35.
				float pitch = 1.18F + serverWorld.field_73012_v.nextFloat() * 0.2F;
				ServerPlayerEntity privateViewer = ClanMissionSystem.getHuntPrivateViewer(this);
				// A hunt-jutsu wave sends its sound only to the private viewer, and plays none if
				// there is no viewer. Any other wave plays its sound in the world for nearby
				// players.
				if (ClanMissionSystem.isHuntJutsuEntity(this)) {
					if (privateViewer != null) {
						privateViewer.field_71135_a.func_147359_a(new SPlaySoundEffectPacket(
								SoundEvents.field_187616_bj, SoundCategory.PLAYERS, hit.field_72450_a,
								hit.field_72448_b, hit.field_72449_c, 0.35F, pitch));
					}
				} else {
					serverWorld.func_184148_a((PlayerEntity) null, hit.field_72450_a, hit.field_72448_b, hit.field_72449_c,
							SoundEvents.field_187616_bj, SoundCategory.PLAYERS, 0.35F, pitch);
				}
			}
			// The next tick resumes scanning from the front reached in this one.
			this.previousDamageFront = front;
		}

		/**
		 * Client-only visuals in four layers: chakra motes, small flames, embers, and smoke on
		 * alternate ticks. Each layer spends a visual budget and skips a particle whenever the
		 * budget call returns false.
		 */
		private void spawnClientWaveParticles() {
			int duration = getDurationTicks();
			// Particles are drawn only from age 2 through duration + 1; with 22 ticks that is ages
			// 2 to 23.
			if (this.field_70173_aa <= 1 || this.field_70173_aa >= duration + 2) {
				return;
			}
			Vector3d origin = getOriginVec();
			Vector3d direction = getDirectionVec();
			Vector3d right = getRightVec(direction);
			Vector3d up = getUpVec(direction, right);
			float progress = getProgress(0.0F);
			double front = 15.0 * easeOut(progress);
			// Skips the very first sliver of growth, when the cone is too short to draw.
			if (front <= 0.08) {
				return;
			}

			int seed = getVisualSeed();
			Vector3d center = origin.func_178787_e(direction.func_186678_a(front));
			// Leading-edge samples fall at most 5.015 blocks behind the front, or within the whole
			// cone while it is shorter than that.
			double advancingDepth = Math.min(front, 5.015);
			// Spawns 44 to 52 motes. The first three quarters, for example 33 of 44, cluster near
			// the front; the rest scatter between 8% and 94% of the front distance.
			int chakraCount = 44 + this.field_70146_Z.nextInt(9);
			int frontSamples = chakraCount * 3 / 4;
			for (int i = 0; i < chakraCount; i++) {
				double distance = i < frontSamples
						? Math.max(0.05, front - this.field_70146_Z.nextDouble() * advancingDepth)
						: Math.max(0.05, front * (0.08 + this.field_70146_Z.nextDouble() * 0.86));
				double radius = AdvancingDamageVolume.radiusAt(distance);
				double radialFraction;
				// Every sixth mote sits in a ring at 78% to 98% of the radius to outline the cone
				// edge. Scaling the other distances by the square root of a uniform value spreads
				// them evenly over the disc area.
				if (i % 6 == 0) {
					radialFraction = 0.78 + this.field_70146_Z.nextDouble() * 0.20;
				} else {
					radialFraction = Math.sqrt(this.field_70146_Z.nextDouble()) * 0.94;
				}
				double angle = this.field_70146_Z.nextDouble() * Math.PI * 2.0;
				Vector3d radial = right.func_186678_a(Math.cos(angle) * radius * radialFraction)
						.func_178787_e(up.func_186678_a(Math.sin(angle) * radius * radialFraction));
				Vector3d pos = origin.func_178787_e(direction.func_186678_a(distance)).func_178787_e(radial);
				// Each budget key mixes the visual seed, the age and the loop index. The other
				// layers use different multipliers and offsets, so their keys differ from these.
				if (!JutsuVisualBudget.tryConsumeFidelityCritical(this.field_70170_p, pos,
						seed * 31 + this.field_70173_aa * 131 + i)) {
					continue;
				}
				// If the radial offset is almost zero, normalizing it is not meaningful, so the
				// perpendicular up vector is used as the outward direction instead.
				Vector3d radialDirection = radial.func_189985_c() < 1.0E-6 ? up : radial.func_72432_b();
				Vector3d velocity = direction.func_186678_a(0.10 + this.field_70146_Z.nextDouble() * 0.12)
						.func_178787_e(radialDirection.func_186678_a(0.012 + this.field_70146_Z.nextDouble() * 0.04))
						.func_178787_e(up.func_186678_a((this.field_70146_Z.nextDouble() - 0.32) * 0.025));
				// Motes grow with distance, from about 0.92 at the origin to about 1.64 at 15
				// blocks, plus up to 0.34 of random size.
				float scale = 0.92F + (float) (distance / 15.0) * 0.72F
						+ this.field_70146_Z.nextFloat() * 0.34F;
				// The scale is set just before the spawn call and put back to 1.0 right after it,
				// so it brackets only this one spawn.
				DestroyerFlameChakraParticle.setNextScale(scale);
				// Addition binds tighter than the bitwise and, so the parity of index plus age
				// plus seed picks between the orange and red variants.
				this.field_70170_p.func_195594_a((i + this.field_70173_aa + seed & 1) == 0
						? DestroyerFlameChakraParticle.orangeParticle : DestroyerFlameChakraParticle.redParticle, pos.field_72450_a,
						pos.field_72448_b, pos.field_72449_c, velocity.field_72450_a,
						velocity.field_72448_b, velocity.field_72449_c);
				DestroyerFlameChakraParticle.setNextScale(1.0F);
			}

			// Spawns 13 to 17 small flames between 18% and 100% of the front distance, held within
			// 88% of the cone radius.
			int flameCount = 13 + this.field_70146_Z.nextInt(5);
			for (int i = 0; i < flameCount; i++) {
				double distance = Math.max(0.08, front * (0.18 + this.field_70146_Z.nextDouble() * 0.82));
				double radius = AdvancingDamageVolume.radiusAt(distance)
						* Math.sqrt(this.field_70146_Z.nextDouble()) * 0.88;
				double angle = this.field_70146_Z.nextDouble() * Math.PI * 2.0;
				Vector3d radial = right.func_186678_a(Math.cos(angle) * radius)
						.func_178787_e(up.func_186678_a(Math.sin(angle) * radius));
				Vector3d pos = origin.func_178787_e(direction.func_186678_a(distance)).func_178787_e(radial);
				if (!JutsuVisualBudget.tryConsumeAmbient(this.field_70170_p, pos,
						seed * 31 + this.field_70173_aa * 163 + 192 + i)) {
					continue;
				}
				Vector3d velocity = direction.func_186678_a(0.06 + this.field_70146_Z.nextDouble() * 0.07)
						.func_178787_e(up.func_186678_a(0.018 + this.field_70146_Z.nextDouble() * 0.04));
				DestroyerFlameSmallFlameParticle.setNextScale(0.68F + this.field_70146_Z.nextFloat() * 0.34F);
				this.field_70170_p.func_195594_a(DestroyerFlameSmallFlameParticle.particle, pos.field_72450_a,
						pos.field_72448_b, pos.field_72449_c, velocity.field_72450_a, velocity.field_72448_b,
						velocity.field_72449_c);
				DestroyerFlameSmallFlameParticle.setNextScale(1.0F);
			}

			// Spawns 7 to 10 embers in the same leading band as the front-weighted motes. They get
			// the fastest forward and outward speeds.
			int emberCount = 7 + this.field_70146_Z.nextInt(4);
			for (int i = 0; i < emberCount; i++) {
				double distance = Math.max(0.08, front - this.field_70146_Z.nextDouble() * advancingDepth);
				double radius = AdvancingDamageVolume.radiusAt(distance)
						* Math.sqrt(this.field_70146_Z.nextDouble());
				double angle = this.field_70146_Z.nextDouble() * Math.PI * 2.0;
				Vector3d radial = right.func_186678_a(Math.cos(angle) * radius)
						.func_178787_e(up.func_186678_a(Math.sin(angle) * radius));
				Vector3d pos = origin.func_178787_e(direction.func_186678_a(distance)).func_178787_e(radial);
				if (!JutsuVisualBudget.tryConsumeAmbient(this.field_70170_p, pos,
						seed * 31 + this.field_70173_aa * 181 + 256 + i)) {
					continue;
				}
				Vector3d radialDirection = radial.func_189985_c() < 1.0E-6 ? up : radial.func_72432_b();
				Vector3d velocity = direction.func_186678_a(0.12 + this.field_70146_Z.nextDouble() * 0.13)
						.func_178787_e(radialDirection.func_186678_a(0.035 + this.field_70146_Z.nextDouble() * 0.08));
				DestroyerFlameEmberParticle.setNextScale(1.05F + this.field_70146_Z.nextFloat() * 0.55F);
				this.field_70170_p.func_195594_a(DestroyerFlameEmberParticle.particle, pos.field_72450_a,
						pos.field_72448_b, pos.field_72449_c, velocity.field_72450_a, velocity.field_72448_b,
						velocity.field_72449_c);
				DestroyerFlameEmberParticle.setNextScale(1.0F);
			}

			// Three smoke puffs are added on each even age after 5, placed between 34% and 96% of
			// the front distance.
			if (this.field_70173_aa > 5 && this.field_70173_aa % 2 == 0) {
				for (int i = 0; i < 3; i++) {
					double distance = Math.max(0.15, front * (0.34 + this.field_70146_Z.nextDouble() * 0.62));
					double radius = AdvancingDamageVolume.radiusAt(distance)
							* Math.sqrt(this.field_70146_Z.nextDouble()) * 0.82;
					double angle = this.field_70146_Z.nextDouble() * Math.PI * 2.0;
					Vector3d pos = origin.func_178787_e(direction.func_186678_a(distance))
							.func_178787_e(right.func_186678_a(Math.cos(angle) * radius))
							.func_178787_e(up.func_186678_a(Math.sin(angle) * radius));
					if (!JutsuVisualBudget.tryConsumeAmbient(this.field_70170_p, pos,
							seed * 31 + this.field_70173_aa * 197 + 320 + i)) {
						continue;
					}
					DestroyerFlameSmokeParticle.setNextScale(0.78F + this.field_70146_Z.nextFloat() * 0.36F);
					Vector3d velocity = direction.func_186678_a(0.025)
							.func_178787_e(up.func_186678_a(0.025 + this.field_70146_Z.nextDouble() * 0.025));
					this.field_70170_p.func_195594_a(DestroyerFlameSmokeParticle.particle, pos.field_72450_a,
							pos.field_72448_b, pos.field_72449_c, velocity.field_72450_a, velocity.field_72448_b,
							velocity.field_72449_c);
					DestroyerFlameSmokeParticle.setNextScale(1.0F);
				}
			}
		}

		/**
		 * Clamps progress to 0..1 and applies a cubic ease-out, so the wave moves fast at first
		 * and slows as it nears full length.
		 */
		private static double easeOut(float progress) {
			return 1.0 - Math.pow(1.0 - MathHelper.func_76131_a(progress, 0.0F, 1.0F), 3.0);
		}

		@Override
		public IPacket<?> func_213297_N() {
			// Uses the platform's spawning packet, which lets the extra spawn data below reach the
			// client.
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			UUID owner = requireOwnerUUID("Destroyer Flame spawn data");
			buffer.writeBoolean(true);
			buffer.func_179252_a(owner);
			Vector3d origin = getOriginVec();
			Vector3d end = getEndVec();
			Vector3d direction = getDirectionVec();
			buffer.writeDouble(origin.field_72450_a);
			buffer.writeDouble(origin.field_72448_b);
			buffer.writeDouble(origin.field_72449_c);
			buffer.writeDouble(end.field_72450_a);
			buffer.writeDouble(end.field_72448_b);
			buffer.writeDouble(end.field_72449_c);
			buffer.writeDouble(direction.field_72450_a);
			buffer.writeDouble(direction.field_72448_b);
			buffer.writeDouble(direction.field_72449_c);
			buffer.writeInt(getVisualSeed());
			buffer.func_150787_b(getDurationTicks());
		}

		@Override
		public void readSpawnData(PacketBuffer buffer) {
			if (!buffer.readBoolean()) {
				throw new IllegalStateException("Destroyer Flame spawn packet is missing owner UUID.");
			}
			UUID ownerUuid = requirePacketOwnerUUID(buffer.func_179253_g(), "spawn packet");
			Vector3d origin = readPacketVector(buffer, "spawn packet origin");
			Vector3d end = readPacketVector(buffer, "spawn packet end");
			Vector3d direction = requireDirection(readPacketVector(buffer, "spawn packet direction"),
					"spawn packet direction");
			int visualSeed = buffer.readInt();
			int duration = requireDurationTicks(buffer.func_150792_a(), "spawn packet");
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Destroyer Flame spawn data");

			this.field_70180_af.func_187227_b(OWNER_UUID, Optional.of(ownerUuid));
			setSyncedVector(ORIGIN_X, ORIGIN_Y, ORIGIN_Z, origin, "spawn packet origin");
			setSyncedVector(END_X, END_Y, END_Z, end, "spawn packet end");
			setSyncedVector(DIR_X, DIR_Y, DIR_Z, direction, "spawn packet direction");
			this.field_70180_af.func_187227_b(VISUAL_SEED, visualSeed);
			this.field_70180_af.func_187227_b(DURATION, duration);
			this.func_70107_b(origin.field_72450_a, origin.field_72448_b, origin.field_72449_c);
		}

		@Override
		protected void func_70037_a(CompoundNBT compound) {
			if (compound.func_186855_b("OwnerUUID")) {
				this.field_70180_af.func_187227_b(OWNER_UUID,
						Optional.of(compound.func_186857_a("OwnerUUID")));
			} else {
				this.field_70180_af.func_187227_b(OWNER_UUID, Optional.empty());
			}
			setSyncedVector(ORIGIN_X, ORIGIN_Y, ORIGIN_Z,
					readSavedVector(compound, "OriginX", "OriginY", "OriginZ", "saved data origin"),
					"saved data origin");
			setSyncedVector(END_X, END_Y, END_Z,
					readSavedVector(compound, "EndX", "EndY", "EndZ", "saved data end"),
					"saved data end");
			setSyncedVector(DIR_X, DIR_Y, DIR_Z,
					requireDirection(readSavedVector(compound, "DirX", "DirY", "DirZ", "saved data direction"),
					"saved data direction"), "saved data direction");
			this.field_70180_af.func_187227_b(VISUAL_SEED,
					readRequiredInt(compound, "VisualSeed"));
			this.field_70180_af.func_187227_b(DURATION,
					requireDurationTicks(readRequiredInt(compound, "Duration"), "saved data"));
			// The damage front is not saved, so after a reload the scan restarts from its fallback
			// start.
			this.previousDamageFront = Double.NaN;
		}

		@Override
		protected void func_213281_b(CompoundNBT compound) {
			UUID owner = getOwnerUUID();
			if (owner != null) {
				compound.func_186854_a("OwnerUUID", owner);
			}
			compound.func_74776_a("OriginX", (float) getOriginVec().field_72450_a);
			compound.func_74776_a("OriginY", (float) getOriginVec().field_72448_b);
			compound.func_74776_a("OriginZ", (float) getOriginVec().field_72449_c);
			compound.func_74776_a("EndX", (float) getEndVec().field_72450_a);
			compound.func_74776_a("EndY", (float) getEndVec().field_72448_b);
			compound.func_74776_a("EndZ", (float) getEndVec().field_72449_c);
			compound.func_74776_a("DirX", (float) getDirectionVec().field_72450_a);
			compound.func_74776_a("DirY", (float) getDirectionVec().field_72448_b);
			compound.func_74776_a("DirZ", (float) getDirectionVec().field_72449_c);
			compound.func_74768_a("VisualSeed", getVisualSeed());
			compound.func_74768_a("Duration", getDurationTicks());
		}

		public UUID getOwnerUUID() {
			return this.field_70180_af.func_187225_a(OWNER_UUID).orElse(null);
		}

		private UUID requireOwnerUUID(String source) {
			UUID ownerId = getOwnerUUID();
			if (ownerId == null) {
				throw new IllegalStateException(source + " is missing jutsu owner metadata.");
			}
			return ownerId;
		}

		private static UUID requirePacketOwnerUUID(UUID ownerId, String source) {
			if (ownerId == null) {
				throw new IllegalStateException("Destroyer Flame wave " + source + " is missing jutsu owner UUID.");
			}
			return ownerId;
		}

		/**
		 * Returns whatever the lifecycle lookup finds for the stored owner id. Callers treat any
		 * result that is not a living entity as a missing owner.
		 */
		private Entity resolveServerOwner(ServerWorld world) {
			UUID ownerId = getOwnerUUID();
			return JutsuOwnerLifecycle.findLiveOwner(world, ownerId);
		}

		public Vector3d getOriginVec() {
			return requireSyncedVector(new Vector3d(this.field_70180_af.func_187225_a(ORIGIN_X).floatValue(),
					this.field_70180_af.func_187225_a(ORIGIN_Y).floatValue(),
					this.field_70180_af.func_187225_a(ORIGIN_Z).floatValue()), "runtime origin");
		}

		public Vector3d getEndVec() {
			return requireSyncedVector(new Vector3d(this.field_70180_af.func_187225_a(END_X).floatValue(),
					this.field_70180_af.func_187225_a(END_Y).floatValue(),
					this.field_70180_af.func_187225_a(END_Z).floatValue()), "runtime end");
		}

		/**
		 * Re-normalizes and re-validates on every read, so a zero direction throws instead of
		 * being used.
		 */
		public Vector3d getDirectionVec() {
			return requireDirection(new Vector3d(this.field_70180_af.func_187225_a(DIR_X).floatValue(),
					this.field_70180_af.func_187225_a(DIR_Y).floatValue(),
					this.field_70180_af.func_187225_a(DIR_Z).floatValue()), "runtime direction");
		}

		public int getVisualSeed() {
			return this.field_70180_af.func_187225_a(VISUAL_SEED).intValue();
		}

		/**
		 * Validated on read, so the division in getProgress never divides by zero.
		 */
		public int getDurationTicks() {
			return requireDurationTicks(this.field_70180_af.func_187225_a(DURATION), "runtime state");
		}

		/**
		 * Age plus partial ticks over the duration, clamped to 0..1. At age 11 of 22 this gives
		 * 0.5.
		 */
		public float getProgress(float partialTicks) {
			return MathHelper.func_76131_a((this.field_70173_aa + partialTicks) / getDurationTicks(),
					0.0F, 1.0F);
		}

		/**
		 * Uses world up as the reference for the cross product unless the direction is within
		 * about 20 degrees of vertical (|y| of 0.94 or more). In that case it uses +X, so the
		 * cross product stays well away from zero.
		 */
		private Vector3d getRightVec(Vector3d direction) {
			Vector3d reference = Math.abs(direction.field_72448_b) < 0.94 ? new Vector3d(0.0, 1.0, 0.0)
					: new Vector3d(1.0, 0.0, 0.0);
			Vector3d right = direction.func_72431_c(reference);
			return DestroyerFlameCastHelper.safeNormalize(right, new Vector3d(1.0, 0.0, 0.0));
		}

		/**
		 * The cross product of right and direction completes a perpendicular frame around the
		 * axis, used to place particles on rings.
		 */
		private Vector3d getUpVec(Vector3d direction, Vector3d right) {
			return DestroyerFlameCastHelper.safeNormalize(right.func_72431_c(direction),
					new Vector3d(0.0, 1.0, 0.0));
		}

		@Override
		public AxisAlignedBB func_184177_bl() {
			Vector3d origin = getOriginVec();
			Vector3d end = getEndVec();
			double grow = 7.6;
			return new AxisAlignedBB(Math.min(origin.field_72450_a, end.field_72450_a),
					Math.min(origin.field_72448_b, end.field_72448_b),
					Math.min(origin.field_72449_c, end.field_72449_c),
					Math.max(origin.field_72450_a, end.field_72450_a),
					Math.max(origin.field_72448_b, end.field_72448_b),
					Math.max(origin.field_72449_c, end.field_72449_c)).func_186662_g(grow);
		}

		@Override
		public boolean func_70112_a(double distance) {
			double range = 96.0;
			return distance < range * range;
		}

		@Override
		public boolean func_70067_L() {
			return false;
		}

		@Override
		public boolean func_70104_M() {
			return false;
		}

		@Override
		public boolean func_70097_a(DamageSource source, float amount) {
			return false;
		}

		private static LivingEntity requireOwner(LivingEntity owner, String source) {
			if (owner == null) {
				throw new IllegalArgumentException(
						"Destroyer Flame wave " + source + " requires a jutsu owner.");
			}
			if (owner.field_70170_p == null || owner.field_70170_p.field_72995_K) {
				throw new IllegalStateException(
						"Destroyer Flame wave " + source + " requires a server-side jutsu owner.");
			}
			if (!owner.func_70089_S()) {
				throw new IllegalStateException(
						"Destroyer Flame wave " + source + " requires a live jutsu owner.");
			}
			return owner;
		}

		/**
		 * Validates the whole vector, then converts each component to a float before storing it. A
		 * failure throws and leaves the parameters unchanged.
		 */
		private void setSyncedVector(DataParameter<Float> xKey, DataParameter<Float> yKey, DataParameter<Float> zKey,
				Vector3d vector, String source) {
			Vector3d requiredVector = requireSyncedVector(vector, source);
			this.field_70180_af.func_187227_b(xKey,
					requireSyncedCoordinate(requiredVector.field_72450_a, source + " X"));
			this.field_70180_af.func_187227_b(yKey,
					requireSyncedCoordinate(requiredVector.field_72448_b, source + " Y"));
			this.field_70180_af.func_187227_b(zKey,
					requireSyncedCoordinate(requiredVector.field_72449_c, source + " Z"));
		}

		private static Vector3d readPacketVector(PacketBuffer buffer, String source) {
			return requireSyncedVector(new Vector3d(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
					source);
		}

		private static Vector3d readSavedVector(CompoundNBT compound, String xKey, String yKey, String zKey,
				String source) {
			return requireSyncedVector(
					new Vector3d(readRequiredFloat(compound, xKey), readRequiredFloat(compound, yKey),
							readRequiredFloat(compound, zKey)),
					source);
		}

		/**
		 * Rejects null vectors and any component that is NaN, infinite, or beyond the float range.
		 */
		private static Vector3d requireSyncedVector(Vector3d vector, String source) {
			if (vector == null) {
				throw new IllegalStateException(
						"Destroyer Flame wave " + source + " is missing vector metadata.");
			}
			requireSyncedCoordinate(vector.field_72450_a, source + " X");
			requireSyncedCoordinate(vector.field_72448_b, source + " Y");
			requireSyncedCoordinate(vector.field_72449_c, source + " Z");
			return vector;
		}

		/**
		 * A squared length below 1e-6, which is a length below 0.001, counts as no direction. The
		 * result is normalized to unit length.
		 */
		private static Vector3d requireDirection(Vector3d direction, String source) {
			Vector3d requiredDirection = requireSyncedVector(direction, source);
			double lengthSq = requiredDirection.func_189985_c();
			if (!Double.isFinite(lengthSq) || lengthSq < MIN_DIRECTION_LENGTH_SQ) {
				throw new IllegalStateException(
						"Destroyer Flame wave " + source + " is missing a valid direction.");
			}
			return requiredDirection.func_72432_b();
		}

		/**
		 * Values up to Float.MAX_VALUE in magnitude stay finite when cast, so the returned float
		 * is always finite.
		 */
		private static float requireSyncedCoordinate(double value, String source) {
			if (!Double.isFinite(value) || Math.abs(value) > MAX_SYNCED_COORDINATE) {
				throw new IllegalStateException("Invalid Destroyer Flame wave coordinate from "
						+ source + ": " + value);
			}
			return (float) value;
		}

		/**
		 * Zero or negative durations are rejected because the progress divides by the duration.
		 */
		private static int requireDurationTicks(int durationTicks, String source) {
			if (durationTicks < 1) {
				throw new IllegalStateException("Invalid Destroyer Flame wave duration from "
						+ source + ": " + durationTicks);
			}
			return durationTicks;
		}

		private static int readRequiredInt(CompoundNBT compound, String key) {
			if (!compound.func_150297_b(key, TAG_ANY_NUMERIC)) {
				throw new IllegalStateException(
						"Destroyer Flame wave saved data is missing numeric " + key + ".");
			}
			return compound.func_74762_e(key);
		}

		/**
		 * The float is checked again after reading, since a finite stored number can still convert
		 * to infinity when narrowed to float.
		 */
		private static float readRequiredFloat(CompoundNBT compound, String key) {
			if (!compound.func_150297_b(key, TAG_ANY_NUMERIC)) {
				throw new IllegalStateException(
						"Destroyer Flame wave saved data is missing numeric " + key + ".");
			}
			float value = compound.func_74760_g(key);
			if (!Float.isFinite(value)) {
				throw new IllegalStateException(
						"Invalid Destroyer Flame wave saved coordinate " + key + ": " + value);
			}
			return value;
		}
	}
}
