/*
 * Registers and implements an entity that cannot be collided with, pushed or damaged, which sweeps
 * a widening fire cone along its owner's aim and can then burn in place. Server code must call
 * configure with a live owner before the entity is spawned. Each server tick of the advancing
 * phase re-aims the cone from the owner, grows its front with a cubic ease-out over the synced
 * duration and hits each target at most once; afterwards the entity either removes itself or
 * switches to a lingering phase whose length comes from the captured upgrade tier. The lingering
 * phase keeps the last aim fixed and damages everything inside the full cone every
 * LINGER_PULSE_INTERVAL ticks. Geometry and pulse timing live in the three nested helper classes,
 * and the state the client needs for particles is held in synced data parameters, carried by the
 * spawn packet and saved NBT, and checked by require* methods that throw instead of repairing bad
 * values.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.mcreator.iceeramen.particle.DestroyerFlameChakraParticle;
import net.mcreator.iceeramen.particle.DestroyerFlameEmberParticle;
import net.mcreator.iceeramen.particle.DestroyerFlameSmallFlameParticle;
import net.mcreator.iceeramen.particle.DestroyerFlameSmokeParticle;
import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
import net.mcreator.iceeramen.systems.jutsuforge.NatureJutsuCastUpgradeData;
import net.mcreator.iceeramen.systems.jutsuforge.NatureJutsuUpgradeEffects;
import net.mcreator.iceeramen.systems.jutsuforge.NatureJutsuUpgradeTier;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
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

/**
 * Holder for the wave entity type and the package-private geometry and cadence helpers; the
 * private constructor keeps it from being instantiated.
 */
public final class DestroyerFlameProjectiles {
	/**
	 * Built once when this class is first loaded; every server spawn and the client factory use
	 * this same instance.
	 */
	public static final EntityType<DestroyerFlameWave> DESTROYER_FLAME_WAVE = registerDestroyerFlameWave();

	private DestroyerFlameProjectiles() {
	}

	private static EntityType<DestroyerFlameWave> registerDestroyerFlameWave() {
		// Velocity updates are disabled because the wave never moves by motion: the server sets
		// its position directly to the cone origin. The client factory goes through the packet
		// constructor, the entity box is 1 by 1, and the same id is used for the builder and the
		// registry name.
		return (EntityType) EntityType.Builder.<DestroyerFlameWave>func_220322_a(DestroyerFlameWave::new, EntityClassification.MISC)
				.setShouldReceiveVelocityUpdates(false).setTrackingRange(96).setUpdateInterval(3).setCustomClientFactory(DestroyerFlameWave::new).func_220321_a(1.0F, 1.0F)
				.func_206830_a("destroyer_flame_wave").setRegistryName("destroyer_flame_wave");
	}

	/**
	 * Geometry of the growing cone during the advancing phase: the axial interval scanned in one
	 * tick, its broadphase box, and the cone radius at a given axial distance.
	 */
	static final class AdvancingDamageVolume {
		/**
		 * Floor for the scan start, so the scan never reaches behind the origin.
		 */
		private static final double MIN_FRONT = 0.0D;
		/**
		 * How far past the current front a target still counts as touched.
		 */
		private static final double LEADING_MARGIN = 0.85D;
		/**
		 * How far past WAVE_LENGTH a target can sit on the axis and still count, so the far cap is
		 * 15.75 once the front reaches 15.
		 */
		private static final double RANGE_MARGIN = 0.75D;
		/**
		 * Added to the cone radius when growing the broadphase box; for the full cone this gives
		 * 5.6 + 2.4 = 8.0.
		 */
		private static final double BROADPHASE_TARGET_MARGIN = 2.4D;

		private AdvancingDamageVolume() {
		}

		/**
		 * Returns the previous front when it is a usable start, otherwise the start of the
		 * trailing band. For a current front of 10 the band starts at 5.75: a previous front of 7
		 * is kept, while NaN, 3 or 12 all return 5.75. NaN is the value set when lingering starts
		 * and after loading.
		 */
		static double validatedScanStart(double previousFront, double currentFront) {
			double minimumFront = Math.max(MIN_FRONT, currentFront - 4.25D);
			if (!Double.isFinite(previousFront) || previousFront < minimumFront || previousFront > currentFront)
				return minimumFront;
			return previousFront;
		}

		/**
		 * End of the scanned interval, capped at the cone end plus its margin: a front of 5 gives
		 * 5.85 and a front of 15 gives min(15.75, 15.85) = 15.75.
		 */
		static double scanEnd(double currentFront) {
			return Math.min(DestroyerFlameWave.WAVE_LENGTH + RANGE_MARGIN, currentFront + LEADING_MARGIN);
		}

		/**
		 * Broadphase box for the interval scanned this tick, grown by the cone
		 * radius at the scan end plus a target margin.
		 */
		static AxisAlignedBB createBounds(Vector3d origin, Vector3d direction, double scanStart, double currentFront) {
			// The radius at the scan end is used because radiusAt only grows with distance, so it
			// is the widest point of the interval.
			double scanEnd = scanEnd(currentFront);
			Vector3d startCenter = origin.func_178787_e(direction.func_186678_a(scanStart));
			Vector3d endCenter = origin.func_178787_e(direction.func_186678_a(scanEnd));
			double radius = radiusAt(scanEnd) + BROADPHASE_TARGET_MARGIN;
			// The box spans the two axis points and is then grown equally on every side, which
			// also pads it along the axis. With a scan end of 15.75, radiusAt gives 5.6 and the
			// box grows by 8.0.
			return new AxisAlignedBB(Math.min(startCenter.field_72450_a, endCenter.field_72450_a),
					Math.min(startCenter.field_72448_b, endCenter.field_72448_b),
					Math.min(startCenter.field_72449_c, endCenter.field_72449_c),
					Math.max(startCenter.field_72450_a, endCenter.field_72450_a),
					Math.max(startCenter.field_72448_b, endCenter.field_72448_b),
					Math.max(startCenter.field_72449_c, endCenter.field_72449_c)).func_186662_g(radius);
		}

		/**
		 * Linear cone radius, 1.35 at the origin widening to 5.6 at WAVE_LENGTH; distances are
		 * clamped first, so 7.5 gives 1.35 + 4.25 * 0.5 = 3.475 and 20 gives 5.6.
		 */
		static double radiusAt(double distance) {
			double widthProgress = MathHelper.func_151237_a(distance / DestroyerFlameWave.WAVE_LENGTH, 0.0D, 1.0D);
			return 1.35D + 4.25D * widthProgress;
		}
	}

	/**
	 * Geometry of the full, stationary cone used by lingering pulses.
	 */
	static final class LingeringDamageVolume {
		/**
		 * Extra axial reach past WAVE_LENGTH, the same 0.75 as RANGE_MARGIN of the advancing
		 * volume.
		 */
		private static final double AXIAL_MARGIN = 0.75D;
		private static final double BROADPHASE_TARGET_MARGIN = 2.4D;

		private LingeringDamageVolume() {
		}

		static AxisAlignedBB createBounds(Vector3d origin, Vector3d direction) {
			Vector3d end = origin.func_178787_e(direction.func_186678_a(DestroyerFlameWave.WAVE_LENGTH));
			// The fixed 8.0 equals the widest cone radius 5.6 plus the 2.4 broadphase margin of
			// the advancing volume.
			double radius = 8.0D;
			return new AxisAlignedBB(Math.min(origin.field_72450_a, end.field_72450_a),
					Math.min(origin.field_72448_b, end.field_72448_b),
					Math.min(origin.field_72449_c, end.field_72449_c),
					Math.max(origin.field_72450_a, end.field_72450_a),
					Math.max(origin.field_72448_b, end.field_72448_b),
					Math.max(origin.field_72449_c, end.field_72449_c)).func_186662_g(radius);
		}

		/**
		 * Checks whether a target center lies inside the stationary flame cone,
		 * widened by an allowance taken from the target's width and height.
		 */
		static boolean contains(Vector3d origin, Vector3d direction, Vector3d center,
				float targetWidth, float targetHeight) {
			// The projection below gives a distance in blocks only when direction has unit length;
			// getDirectionVec always returns a normalised vector.
			Vector3d local = center.func_178788_d(origin);
			double along = local.func_72430_b(direction);
			// The cone is widened by the larger of 55% of the width and 28% of the height: a 0.6
			// by 1.8 target gets max(0.33, 0.504) = 0.504.
			double targetAllowance = Math.max(targetWidth * 0.55D, targetHeight * 0.28D);
			// Points behind the origin or more than 15.75 along the axis are outside.
			if (along < 0.0D || along > DestroyerFlameWave.WAVE_LENGTH + AXIAL_MARGIN) return false;
			// Removing the axial part leaves the perpendicular offset from the axis.
			Vector3d radial = local.func_178788_d(direction.func_186678_a(along));
			// Between 15 and 15.75 along the axis the clamp holds the radius at its 5.6 maximum.
			double damageRadius = AdvancingDamageVolume.radiusAt(
					MathHelper.func_151237_a(along, 0.0D, DestroyerFlameWave.WAVE_LENGTH)) + targetAllowance;
			// Squared lengths are compared, so no square root is needed.
			return radial.func_189985_c() <= damageRadius * damageRadius;
		}
	}

	/**
	 * Pulse timing for the lingering phase: the delay counts down from LINGER_PULSE_INTERVAL to 1,
	 * a pulse fires on the tick it reads 1, and it then wraps back, so with an interval of 10
	 * damage lands on every tenth lingering tick, the first on the tenth.
	 */
	static final class LingeringCadence {
		private LingeringCadence() {
		}

		/**
		 * Only a delay of exactly 1 pulses; a delay outside 1..LINGER_PULSE_INTERVAL throws
		 * instead of counting as no pulse.
		 */
		static boolean pulsesThisTick(int pulseDelay) {
			return requireActivePulseDelay(pulseDelay) == 1;
		}

		/**
		 * 1 wraps to LINGER_PULSE_INTERVAL and anything else counts down: 10, 9, ..., 1, 10.
		 */
		static int nextPulseDelay(int pulseDelay) {
			int requiredDelay = requireActivePulseDelay(pulseDelay);
			return requiredDelay == 1 ? DestroyerFlameWave.LINGER_PULSE_INTERVAL : requiredDelay - 1;
		}

		/**
		 * Used only while lingering, where at least one tick must remain; the caller removes the
		 * wave when this returns 0.
		 */
		static int nextRemainingTicks(int remainingTicks) {
			if (remainingTicks < 1) {
				throw new IllegalArgumentException(
						"Active Destroyer Flame lingering time must be positive: " + remainingTicks);
			}
			return remainingTicks - 1;
		}

		/**
		 * Zero is valid in stored state for the advancing phase but not for an active pulse, so
		 * this check is stricter than requirePulseStateTicks.
		 */
		private static int requireActivePulseDelay(int pulseDelay) {
			if (pulseDelay < 1 || pulseDelay > DestroyerFlameWave.LINGER_PULSE_INTERVAL) {
				throw new IllegalArgumentException(
						"Destroyer Flame pulse delay must be between 1 and " +
								DestroyerFlameWave.LINGER_PULSE_INTERVAL + ": " + pulseDelay);
			}
			return pulseDelay;
		}
	}

	/**
	 * The wave entity. The server owns all phase changes and damage; client copies only render
	 * particles from the synced values.
	 */
	public static class DestroyerFlameWave extends Entity implements IEntityAdditionalSpawnData {
		/**
		 * Values stored in the PHASE parameter; requirePhase rejects any other value.
		 */
		private static final int PHASE_ADVANCING = 0;
		private static final int PHASE_LINGERING = 1;
		/**
		 * Axial length of the cone in blocks; both damage volumes, the front, the aim end and all
		 * particle spreads scale from it.
		 */
		private static final double WAVE_LENGTH = 15.0D;
		/**
		 * Ticks between lingering damage pulses, also the upper bound for the stored pulse delay.
		 */
		private static final int LINGER_PULSE_INTERVAL = 10;

		/**
		 * Owner UUID, empty until configure, readSpawnData or a save that has an owner sets it.
		 */
		private static final DataParameter<Optional<UUID>> OWNER_UUID = EntityDataManager.func_187226_a(DestroyerFlameWave.class, DataSerializers.field_187203_m);
		/**
		 * Origin, end and direction are synced as floats, so every double stored into them first
		 * passes requireSyncedCoordinate; the direction is renormalised whenever it is read back.
		 */
		private static final DataParameter<Float> ORIGIN_X = EntityDataManager.func_187226_a(DestroyerFlameWave.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> ORIGIN_Y = EntityDataManager.func_187226_a(DestroyerFlameWave.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> ORIGIN_Z = EntityDataManager.func_187226_a(DestroyerFlameWave.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> END_X = EntityDataManager.func_187226_a(DestroyerFlameWave.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> END_Y = EntityDataManager.func_187226_a(DestroyerFlameWave.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> END_Z = EntityDataManager.func_187226_a(DestroyerFlameWave.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> DIR_X = EntityDataManager.func_187226_a(DestroyerFlameWave.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> DIR_Y = EntityDataManager.func_187226_a(DestroyerFlameWave.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> DIR_Z = EntityDataManager.func_187226_a(DestroyerFlameWave.class, DataSerializers.field_187193_c);

		/**
		 * Seed mixed into the particle budget keys and the orange/red colour choice.
		 */
		private static final DataParameter<Integer> VISUAL_SEED = EntityDataManager.func_187226_a(DestroyerFlameWave.class, DataSerializers.field_187192_b);
		/**
		 * Advancing length in ticks; must stay at least 1 because getProgress divides by it.
		 */
		private static final DataParameter<Integer> DURATION = EntityDataManager.func_187226_a(DestroyerFlameWave.class, DataSerializers.field_187192_b);
		/**
		 * Phase and the three counters below form the state that validatePhaseState cross-checks
		 * on load and on spawn.
		 */
		private static final DataParameter<Integer> PHASE = EntityDataManager.func_187226_a(DestroyerFlameWave.class, DataSerializers.field_187192_b);
		/**
		 * Ticks spent advancing; it reaches duration + 3 when lingering starts and stays there.
		 */
		private static final DataParameter<Integer> ADVANCING_AGE = EntityDataManager.func_187226_a(DestroyerFlameWave.class, DataSerializers.field_187192_b);
		/**
		 * Lingering ticks left, 0 while advancing.
		 */
		private static final DataParameter<Integer> LINGER_REMAINING = EntityDataManager.func_187226_a(DestroyerFlameWave.class, DataSerializers.field_187192_b);
		/**
		 * Ticks until the next lingering pulse: 0 while advancing, 1..LINGER_PULSE_INTERVAL while
		 * lingering.
		 */
		private static final DataParameter<Integer> LINGER_PULSE_DELAY = EntityDataManager.func_187226_a(DestroyerFlameWave.class, DataSerializers.field_187192_b);
		/**
		 * Type 99 makes the key checks accept any numeric NBT type; 9 and 10 are the list and
		 * compound tag ids.
		 */
		private static final int TAG_ANY_NUMERIC = 99;
		private static final int TAG_LIST = 9;
		private static final int TAG_COMPOUND = 10;
		/**
		 * Bound on remembered hit targets, enforced while damaging, saving and loading.
		 */
		private static final int MAX_PERSISTED_INITIAL_HITS = 4096;
		private static final String INITIAL_HIT_TARGETS_KEY = "InitialHitTargets";
		private static final String INITIAL_HIT_TARGET_UUID_KEY = "UUID";
		/**
		 * Largest magnitude whose cast to float stays finite.
		 */
		private static final double MAX_SYNCED_COORDINATE = Float.MAX_VALUE;
		/**
		 * Squared-length floor for a usable direction, a length of 0.001.
		 */
		private static final double MIN_DIRECTION_LENGTH_SQ = 1.0E-6D;
		/**
		 * Upper bound for stored lingering ticks, taken from the tier V linger time; stored counts
		 * above it are rejected.
		 */
		private static final int MAX_LINGER_TICKS = NatureJutsuUpgradeEffects.destroyerFlameLingerTicks(
				NatureJutsuUpgradeTier.TIER_V);

		/**
		 * UUIDs already hit by the advancing wave; kept only on the server, never synced, and
		 * saved under INITIAL_HIT_TARGETS_KEY.
		 */
		private final Set<UUID> initialHitTargetUuids = new HashSet<>();
		/**
		 * Front reached on the previous damage tick, used as the next scan start; NaN means
		 * unknown and makes validatedScanStart fall back to the trailing band.
		 */
		private double previousDamageFront = Double.NaN;

		/**
		 * Client constructor used by the custom client factory; the packet is ignored here because
		 * readSpawnData fills in the state afterwards.
		 */
		public DestroyerFlameWave(FMLPlayMessages.SpawnEntity packet, World world) {
			this(DestroyerFlameProjectiles.DESTROYER_FLAME_WAVE, world);
		}

		/**
		 * Sets no-clip, the frustum-check skip and no gravity; the tick reapplies no-clip and no
		 * gravity after the base tick.
		 */
		public DestroyerFlameWave(EntityType<? extends DestroyerFlameWave> type, World world) {
			super((EntityType) type, world);
			this.field_70145_X = true;
			this.field_70158_ak = true;
			this.func_189654_d(true);
		}

		/**
		 * Server-side setup before spawning: owner, vectors and direction are checked, the owner's
		 * upgrade tier is captured, and all synced state is reset to a fresh advancing wave at age
		 * 0. Invalid input throws rather than being clamped.
		 */
		public void configure(LivingEntity owner, Vector3d origin, Vector3d end, int visualSeed, int durationTicks) {
			LivingEntity requiredOwner = requireOwner(owner, "configuration");
			// Owner and wave must share a world because the owner is later looked up by UUID in
			// the wave's world.
			if (requiredOwner.field_70170_p != this.field_70170_p) {
				throw new IllegalStateException("Destroyer Flame wave configuration requires the owner and wave world to match.");
			}
			Vector3d requiredOrigin = requireSyncedVector(origin, "configuration origin");
			Vector3d requiredEnd = requireSyncedVector(end, "configuration end");
			// Direction is end minus origin, normalised; an end equal to the origin throws.
			Vector3d direction = requireDirection(requiredEnd.func_178788_d(requiredOrigin), "configuration direction");

			// Stored under the key that getCapturedTier reads back for damage and linger time.
			NatureJutsuCastUpgradeData.capture(this, requiredOwner, "fire_destroyer_flame");
			this.field_70180_af.func_187227_b(OWNER_UUID, Optional.of(requiredOwner.func_110124_au()));
			setSyncedVector(ORIGIN_X, ORIGIN_Y, ORIGIN_Z, requiredOrigin, "configuration origin");
			setSyncedVector(END_X, END_Y, END_Z, requiredEnd, "configuration end");
			setSyncedVector(DIR_X, DIR_Y, DIR_Z, direction, "configuration direction");
			this.field_70180_af.func_187227_b(VISUAL_SEED, visualSeed);
			this.field_70180_af.func_187227_b(DURATION, requireDurationTicks(durationTicks, "configuration"));
			this.field_70180_af.func_187227_b(PHASE, PHASE_ADVANCING);
			this.field_70180_af.func_187227_b(ADVANCING_AGE, 0);
			this.field_70180_af.func_187227_b(LINGER_REMAINING, 0);
			this.field_70180_af.func_187227_b(LINGER_PULSE_DELAY, 0);
			// Zero instead of NaN so the first damage tick scans from the origin: with a front of
			// 2, validatedScanStart(0, 2) keeps 0.
			this.previousDamageFront = 0.0D;
			// The entity position follows the cone origin.
			this.func_70107_b(requiredOrigin.field_72450_a, requiredOrigin.field_72448_b, requiredOrigin.field_72449_c);
		}

		/**
		 * Defaults used before configure or a load: end and direction point along +Z and the
		 * duration is 22, so the runtime getters pass their checks even on an unconfigured entity.
		 */
		@Override
		protected void func_70088_a() {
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
			this.field_70180_af.func_187214_a(PHASE, PHASE_ADVANCING);
			this.field_70180_af.func_187214_a(ADVANCING_AGE, 0);
			this.field_70180_af.func_187214_a(LINGER_REMAINING, 0);
			this.field_70180_af.func_187214_a(LINGER_PULSE_DELAY, 0);
		}

		/**
		 * Per-tick order: area-effect context checks, hunt checks, generic lifecycle removal, the
		 * base tick, then either client particles or server phase logic. Each early return skips
		 * every later step for that tick.
		 */
		@Override
		public void func_70071_h_() {
			// Try-with-resources closes the scope on every return path.
			try (JutsuEffectContext.Scope iceeramenAreaScope = JutsuEffectContext.enterNativeArea(this)) {
				if (JutsuEffectContext.cancelCurrentNativeArea(this)) return;
				if (cancelInvalidHuntCast()) return;
				// Lifecycle removal also drops the hunt registration, as removeHuntAware does.
				if (JutsuProjectileLifecycle.removeIfInvalid(this)) {
					unregisterHuntEntity();
					return;
				}
				// No-clip, no gravity and zero fall distance are reapplied after the base tick on
				// every tick.
				super.func_70071_h_();
				this.field_70145_X = true;
				this.func_189654_d(true);
				this.field_70143_R = 0.0F;

				// The client only draws particles from synced state; phase changes and damage
				// happen on the server.
				if (this.field_70170_p.field_72995_K) {
					if (isLingering()) spawnClientLingeringParticles();
					else spawnClientWaveParticles();
					return;
				}

				// The owner is resolved by UUID every tick; a missing or non-living owner removes
				// the wave in either phase.
				Entity owner = resolveServerOwner((ServerWorld) this.field_70170_p);
				if (!(owner instanceof LivingEntity)) {
					removeHuntAware();
					return;
				}
				if (isLingering()) {
					tickLingering(owner);
					return;
				}

				tickAdvancing((LivingEntity) owner);
			}
		}

		/**
		 * Advances age, re-aims from the owner, deals damage, and after the last advancing tick
		 * either starts lingering or removes the wave. With a duration of 22 the wave advances on
		 * ages 1 through 24; age 25 still deals advancing damage and then switches phase.
		 */
		private void tickAdvancing(LivingEntity owner) {
			// The bound allows up to duration + 3, the age at which the switch below happens.
			int advancingAge = requireAdvancingAge(getAdvancingAgeTicks() + 1, getDurationTicks(),
					"runtime advancing phase");
			this.field_70180_af.func_187227_b(ADVANCING_AGE, advancingAge);

			// Aim is updated before damage, so this tick's damage uses the owner's current aim.
			updateWaveAim(owner);
			applyWaveDamage(owner);

			// The wave keeps advancing until two ticks past its configured duration.
			if (advancingAge <= getDurationTicks() + 2) {
				return;
			}

			// A tier with no linger time removes the wave right after the advancing phase.
			NatureJutsuUpgradeTier tier = getCapturedTier();
			int lingerTicks = NatureJutsuUpgradeEffects.destroyerFlameLingerTicks(tier);
			if (lingerTicks <= 0) {
				removeHuntAware();
				return;
			}

			beginLingering(lingerTicks);
		}

		/**
		 * Switches to lingering with the full linger time and a full pulse delay, so the first
		 * pulse lands on the tenth lingering tick. updateWaveAim is no longer called after this,
		 * so the cone stays where it was last aimed.
		 */
		private void beginLingering(int lingerTicks) {
			this.field_70180_af.func_187227_b(PHASE, PHASE_LINGERING);
			this.field_70180_af.func_187227_b(LINGER_REMAINING,
					requireLingerRemaining(lingerTicks, "lingering phase start"));
			this.field_70180_af.func_187227_b(LINGER_PULSE_DELAY, LINGER_PULSE_INTERVAL);
			// The advancing scan front has no use once lingering.
			this.previousDamageFront = Double.NaN;
			Vector3d origin = getOriginVec();
			this.func_70107_b(origin.field_72450_a, origin.field_72448_b, origin.field_72449_c);
		}

		/**
		 * Runs one lingering tick: an optional pulse, then both counters step down; the wave is
		 * removed when its time runs out.
		 */
		private void tickLingering(Entity owner) {
			int remaining = getLingeringRemainingTicks();
			// Remove the wave if the captured tier no longer allows the remaining linger time.
			int capturedTierLingerTicks = NatureJutsuUpgradeEffects.destroyerFlameLingerTicks(getCapturedTier());
			// Also removes a loaded wave whose remaining time exceeds what its tier grants.
			if (capturedTierLingerTicks <= 0 || remaining > capturedTierLingerTicks) {
				removeHuntAware();
				return;
			}

			int pulseDelay = getTicksUntilNextLingerPulse();
			// The pulse uses the delay read this tick, before the counters change.
			if (LingeringCadence.pulsesThisTick(pulseDelay)) applyLingeringDamage(owner);

			pulseDelay = LingeringCadence.nextPulseDelay(pulseDelay);
			remaining = LingeringCadence.nextRemainingTicks(remaining);
			// When remaining reaches 0 the wave is removed without writing the counters, so this
			// method never stores a lingering remaining of 0.
			if (remaining <= 0) {
				removeHuntAware();
				return;
			}

			// Remaining and delay both drop by one each tick, with the delay wrapping 1 to 10, so
			// the modulo rule checked by validatePhaseState holds: 40 and 10 become 37 and 7 three
			// ticks later.
			this.field_70180_af.func_187227_b(LINGER_REMAINING,
					requireLingerRemaining(remaining, "runtime lingering phase"));
			this.field_70180_af.func_187227_b(LINGER_PULSE_DELAY,
					requirePulseDelay(pulseDelay, "runtime lingering phase"));
		}

		/**
		 * Server-side guard for waves registered as hunt jutsu entities. Such a wave survives only
		 * while it is the current hunt entity and its caster is a living, alive entity that is
		 * neither rooted nor silenced; otherwise it is removed and the tick stops. Non-hunt waves
		 * and client copies always pass.
		 */
		private boolean cancelInvalidHuntCast() {
			if (this.field_70170_p == null || this.field_70170_p.field_72995_K ||
					!ClanMissionSystem.isHuntJutsuEntity(this)) {
				return false;
			}

			// Caster stays null outside a ServerWorld, which fails the check below.
			Entity caster = this.field_70170_p instanceof ServerWorld ?
					resolveServerOwner((ServerWorld) this.field_70170_p) : null;
			if (ClanMissionSystem.isCurrentHuntJutsuEntity(this) &&
					caster instanceof LivingEntity && caster.func_70089_S() &&
					!CombatControlStatusSystem.isMovementRooted(caster) &&
					!CombatControlStatusSystem.isJutsuSilenced(caster)) {
				return false;
			}

			removeHuntAware();
			return true;
		}

		/**
		 * Unregisters before removal so the hunt registry is updated in the same call.
		 */
		private void removeHuntAware() {
			unregisterHuntEntity();
			this.func_70106_y();
		}

		/** Removes the wave on the server when area suppression cancels it. */
		public void cancelByAreaSuppression() {
			// Guarded so client copies and already-removed waves ignore repeated cancellation.
			if (!this.field_70170_p.field_72995_K && !this.field_70128_L) {
				removeHuntAware();
			}
		}

		/** Bounds covering the wave from its origin up to the current front. */
		public AxisAlignedBB getAreaControlBounds() {
			Vector3d origin = getOriginVec();
			Vector3d direction = getDirectionVec();
			double front = getInkFlushFrontRange();
			// A scan start of 0 makes the box span origin to front rather than one tick's
			// interval; the front is floored at 0.05 so an age-0 wave still has a box. While
			// lingering the front is 15, giving the full cone grown by 8.0.
			return AdvancingDamageVolume.createBounds(origin, direction, 0.0D, Math.max(0.05D, front));
		}

		/**
		 * The full length while lingering, otherwise eased progress times 15: progress 0.5 gives
		 * 15 * 0.875 = 13.125.
		 */
		public double getInkFlushFrontRange() {
			return isLingering() ? DestroyerFlameWave.WAVE_LENGTH : DestroyerFlameWave.WAVE_LENGTH * easeOut(getProgress(0.0F));
		}

		/**
		 * Only server-side hunt entities are unregistered; otherwise this does nothing.
		 */
		private void unregisterHuntEntity() {
			if (!this.field_70170_p.field_72995_K && ClanMissionSystem.isHuntJutsuEntity(this)) {
				ClanMissionSystem.unregisterHuntJutsuEntity(this);
			}
		}

		/**
		 * Recomputes origin and direction from the owner each advancing tick and rewrites the
		 * synced end as 15 blocks along that direction, replacing the end passed to configure.
		 */
		private void updateWaveAim(LivingEntity owner) {
			Vector3d direction = DestroyerFlameCastHelper.getWaveAimDirection(owner);
			Vector3d origin = DestroyerFlameCastHelper.getWaveOrigin(owner, direction);
			Vector3d end = origin.func_178787_e(direction.func_186678_a(DestroyerFlameWave.WAVE_LENGTH));

			setSyncedVector(ORIGIN_X, ORIGIN_Y, ORIGIN_Z, origin, "live aim origin");
			setSyncedVector(END_X, END_Y, END_Z, end, "live aim end");
			setSyncedVector(DIR_X, DIR_Y, DIR_Z, direction, "live aim direction");
			this.func_70107_b(origin.field_72450_a, origin.field_72448_b, origin.field_72449_c);
		}

		/**
		 * Hits targets touching the advancing band, once each. A first pass collects admissible
		 * targets and shows them to JutsuEffectContext.preflightTargets; a true result cancels the
		 * wave before anyone is damaged. A second pass damages them, records their UUIDs, and
		 * spawns impact particles and sound.
		 */
		private void applyWaveDamage(Entity owner) {
			if (!(this.field_70170_p instanceof ServerWorld)) {
				return;
			}

			ServerWorld serverWorld = (ServerWorld) this.field_70170_p;
			Vector3d origin = getOriginVec();
			Vector3d direction = getDirectionVec();
			// Progress is read without partial ticks, so on the server the front moves in
			// whole-tick steps.
			double eased = easeOut(getProgress(0.0F));
			double front = WAVE_LENGTH * eased;
			// The contact band starts 4.25 behind the front, so a target the front jumped past
			// this tick is still caught: a front of 10 gives a band from 5.75 to 10.85.
			double minFront = Math.max(0.0D, front - 4.25D);
			// The scan start only places the broadphase box; contact is tested against the band
			// above.
			double scanStart = AdvancingDamageVolume.validatedScanStart(previousDamageFront, front);
			AxisAlignedBB bounds = AdvancingDamageVolume.createBounds(origin, direction, scanStart, front);
			DamageSource source = DestroyerFlameCastHelper.fireDamage(owner);
			// Base damage 18 scaled by the captured tier through the initial damage curve.
			float initialDamage = NatureJutsuUpgradeEffects.damageAt(18.0F, getCapturedTier(),
					NatureJutsuUpgradeEffects.DamageCurve.DESTROYER_FLAME_INITIAL);

			// Candidates exclude the owner, dead entities and spectators.
			List<LivingEntity> targets = MultipartCombatTargets.livingEntities(this.field_70170_p, bounds,
					candidate -> candidate != owner && candidate.func_70089_S() && !candidate.func_175149_v());
			List<LivingEntity> admittedTargets = new ArrayList<>();
			// Only as many new targets are admitted as the remembered-hit cap still allows; once
			// 4096 UUIDs are stored nobody new is hit.
			int remainingHits = Math.max(0, MAX_PERSISTED_INITIAL_HITS - initialHitTargetUuids.size());
			for (LivingEntity target : targets) {
				if (admittedTargets.size() >= remainingHits) break;
				if (initialHitTargetUuids.contains(target.func_110124_au())) continue;
				if (!ClanMissionSystem.canAffect(this, target)) continue;
				if (advancingContact(target, origin, direction, minFront, front) == null) continue;
				if (JutsuRadialCombat.hasAreaLineOfEffect(this.field_70170_p, origin, target)) {
					admittedTargets.add(target);
				}
			}
			// A cancelled tick returns here, so previousDamageFront keeps its old value.
			if (JutsuEffectContext.preflightTargets(admittedTargets)) {
				cancelByAreaSuppression();
				return;
			}
			// The first-pass checks are repeated; since the UUID is added before damage, a target
			// listed twice is also hit only once.
			for (LivingEntity target : admittedTargets) {
				if (initialHitTargetUuids.size() >= MAX_PERSISTED_INITIAL_HITS) break;
				if (initialHitTargetUuids.contains(target.func_110124_au())) continue;
				if (!ClanMissionSystem.canAffect(this, target)) continue;

				Vector3d center = advancingContact(target, origin, direction, minFront, front);
				if (center == null) continue;
				if (!JutsuRadialCombat.hasAreaLineOfEffect(this.field_70170_p, origin, target)) continue;
				// The advancing wave hits each target at most once.
				initialHitTargetUuids.add(target.func_110124_au());
				// Ignition is applied only when the target accepted the damage.
				boolean damaged = target.func_70097_a(source, initialDamage);
				if (damaged) {
					JutsuNaturalDamageTracker.ignite(target, owner, "iceeramen_destroyer_flame", 8);
				}

				// The impact point is pulled 0.22 back toward the origin, and the spray points
				// back at the caster with a small upward tilt.
				Vector3d hit = center.func_178788_d(direction.func_186678_a(0.22D));
				DestroyerFlameCastHelper.spawnContactImpact(serverWorld, hit.field_72450_a, hit.field_72448_b,
						hit.field_72449_c, direction.func_186678_a(-1.0D).func_72441_c(0.0D, 0.25D, 0.0D), 0.9F, this);
				// Random pitch between 1.18 and 1.38.
				float pitch = 1.18F + this.field_70170_p.field_73012_v.nextFloat() * 0.20F;
				ServerPlayerEntity privateViewer = ClanMissionSystem.getHuntPrivateViewer(this);
				// Hunt waves send the sound only to the hunt's private viewer by a direct packet
				// and play nothing when there is none.
				if (ClanMissionSystem.isHuntJutsuEntity(this)) {
					if (privateViewer != null) {
						privateViewer.field_71135_a.func_147359_a(new SPlaySoundEffectPacket(SoundEvents.field_187616_bj,
								SoundCategory.PLAYERS, hit.field_72450_a, hit.field_72448_b, hit.field_72449_c,
								0.35F, pitch));
					}
				} else {
					// Outside hunts the impact sound is played at the hit position for everyone nearby.
					serverWorld.func_184148_a(null, hit.field_72450_a, hit.field_72448_b, hit.field_72449_c,
							SoundEvents.field_187616_bj, SoundCategory.PLAYERS, 0.35F, pitch);
				}
			}

			// Remembering the front lets the next tick's broadphase start where this one ended.
			previousDamageFront = front;
		}

		/**
		 * Tests each body box of a possibly multipart target and returns the centre of the first
		 * one inside the advancing band and cone, or null. The centre is the box's horizontal
		 * centre at 52% of its height, so a 1.8-high box at y 64 is tested at y 64.936.
		 */
		private Vector3d advancingContact(Entity target, Vector3d origin, Vector3d direction,
				double minFront, double front) {
			for (AxisAlignedBB body : MultipartCombatTargets.bounds(target)) {
				Vector3d center = new Vector3d(body.func_189972_c().field_72450_a,
						body.field_72338_b + body.func_216360_c() * 0.52D, body.func_189972_c().field_72449_c);
				Vector3d local = center.func_178788_d(origin);
				double along = local.func_72430_b(direction);
				// Rejected when behind the band, more than 0.85 past the front, or more than 15.75
				// along the axis.
				if (along < minFront || along > front + AdvancingDamageVolume.LEADING_MARGIN || along > WAVE_LENGTH + AdvancingDamageVolume.RANGE_MARGIN) {
					continue;
				}

				Vector3d radial = local.func_178788_d(direction.func_186678_a(along));
				// Allowance uses the larger horizontal box size, as the lingering check does.
				double targetAllowance = Math.max(Math.max(body.func_216364_b(), body.func_216362_d()) * 0.55D,
						body.func_216360_c() * 0.28D);
				// The radius follows the target's own axial distance, not the front: a target 6
				// blocks out is tested against 3.05 plus its allowance.
				double damageRadius = AdvancingDamageVolume.radiusAt(Math.max(0.0D, along)) + targetAllowance;
				if (radial.func_189985_c() > damageRadius * damageRadius) {
					continue;
				}
				return center;
			}
			return null;
		}

		/**
		 * Same per-part centre as advancingContact, tested against the full stationary cone;
		 * returns the first matching centre or null.
		 */
		private Vector3d lingeringContact(Entity target, Vector3d origin, Vector3d direction) {
			for (AxisAlignedBB body : MultipartCombatTargets.bounds(target)) {
				Vector3d center = new Vector3d(body.func_189972_c().field_72450_a,
						body.field_72338_b + body.func_216360_c() * 0.52D, body.func_189972_c().field_72449_c);
				if (LingeringDamageVolume.contains(origin, direction, center,
						(float) Math.max(body.func_216364_b(), body.func_216362_d()),
						(float) body.func_216360_c())) {
					return center;
				}
			}
			return null;
		}

		/**
		 * One lingering pulse over the whole cone. The preflight gets every broadphase candidate
		 * plus a filter matching the checks below, and a true result cancels the wave before
		 * anyone is damaged. Targets are not remembered, so every pulse can hit the same target
		 * again.
		 */
		private void applyLingeringDamage(Entity owner) {
			if (!(this.field_70170_p instanceof ServerWorld)) return;

			ServerWorld serverWorld = (ServerWorld) this.field_70170_p;
			Vector3d origin = getOriginVec();
			Vector3d direction = getDirectionVec();
			AxisAlignedBB bounds = LingeringDamageVolume.createBounds(origin, direction);
			DamageSource source = DestroyerFlameCastHelper.fireDamage(owner);
			float tickDamage = NatureJutsuUpgradeEffects.destroyerFlameTickDamage(getCapturedTier());
			List<LivingEntity> targets = MultipartCombatTargets.livingEntities(this.field_70170_p, bounds,
					candidate -> candidate != owner && candidate.func_70089_S() && !candidate.func_175149_v());
			if (JutsuEffectContext.preflightTargets(targets, target -> ClanMissionSystem.canAffect(this, target)
					&& lingeringContact(target, origin, direction) != null
					&& JutsuRadialCombat.hasAreaLineOfEffect(this.field_70170_p, origin, target))) {
				cancelByAreaSuppression();
				return;
			}
			for (LivingEntity target : targets) {
				if (!ClanMissionSystem.canAffect(this, target)) continue;
				Vector3d center = lingeringContact(target, origin, direction);
				if (center == null) continue;
				if (!JutsuRadialCombat.hasAreaLineOfEffect(this.field_70170_p, origin, target)) continue;

				// Bypass hurt invulnerability for this pulse, then restore it.
				int previousHurtResistantTime = target.field_70172_ad;
				boolean damaged;
				try {
					target.field_70172_ad = 0;
					damaged = target.func_70097_a(source, tickDamage);
				} finally {
					// The finally block restores the timer even if the damage call throws, and any
					// timer the damage call set is replaced by the earlier value.
					target.field_70172_ad = previousHurtResistantTime;
				}
				// Impact particles only for targets that accepted damage; lingering pulses play no
				// sound.
				if (!damaged) continue;
				// Smaller pull-back and strength than the advancing impact: 0.18 and 0.65 against
				// 0.22 and 0.9.
				Vector3d hit = center.func_178788_d(direction.func_186678_a(0.18D));
				DestroyerFlameCastHelper.spawnContactImpact(serverWorld, hit.field_72450_a, hit.field_72448_b,
						hit.field_72449_c, direction.func_186678_a(-1.0D).func_72441_c(0.0D, 0.18D, 0.0D), 0.65F, this);
			}
		}

		/**
		 * Client particles for the advancing cone: chakra, small flames, embers and periodic
		 * smoke, all inside the cone radius at sampled distances. Each particle must first win a
		 * slot from JutsuVisualBudget, keyed by seed, tick and index, with different multipliers
		 * and offsets per particle group.
		 */
		private void spawnClientWaveParticles() {
			int advancingAge = getAdvancingAgeTicks();
			// Draws only for ages 2 through duration + 1; with a duration of 22 that is ages 2 to
			// 23.
			if (advancingAge <= 1 || advancingAge >= getDurationTicks() + 2) {
				return;
			}

			Vector3d origin = getOriginVec();
			Vector3d direction = getDirectionVec();
			Vector3d right = getRightVec(direction);
			Vector3d up = getUpVec(direction, right);
			float progress = getProgress(0.0F);
			double eased = easeOut(progress);
			double front = WAVE_LENGTH * eased;
			// Skips the first ticks, while the front is still within 0.08 of the origin.
			if (front <= 0.08D) {
				return;
			}

			int seed = getVisualSeed();
			Vector3d frontCenter = origin.func_178787_e(direction.func_186678_a(front));
			// Depth of the band behind the front used by front-heavy samples, capped at 5.015
			// blocks.
			double advancingDepth = Math.min(front, 5.015D);
			int chakraCount = 44 + this.field_70146_Z.nextInt(9);
			// Three quarters of the chakra samples, rounded down: 48 samples give 36 near the
			// front.
			int frontSamples = chakraCount * 3 / 4;
			for (int i = 0; i < chakraCount; i++) {
				double distance;
				if (i < frontSamples) {
					// Most samples sit just behind the advancing front.
					distance = Math.max(0.05D, front - this.field_70146_Z.nextDouble() * advancingDepth);
				} else {
					// The rest fill the column between the origin and the front.
					distance = Math.max(0.05D, front * (0.08D + this.field_70146_Z.nextDouble() * 0.86D));
				}
				// Uses the damage cone's radius function, so particles fill the same volume that
				// deals damage.
				double radius = AdvancingDamageVolume.radiusAt(distance);
				double radialFraction;
				if (i % 6 == 0) {
					// Every sixth sample is placed near the rim.
					radialFraction = 0.78D + this.field_70146_Z.nextDouble() * 0.20D;
				} else {
					// The square root spreads the other samples evenly over the disc area instead
					// of bunching them at the axis, and 0.94 keeps them inside the rim.
					radialFraction = Math.sqrt(this.field_70146_Z.nextDouble()) * 0.94D;
				}
				double angle = this.field_70146_Z.nextDouble() * Math.PI * 2.0D;
				Vector3d radial = right.func_186678_a(Math.cos(angle) * radius * radialFraction)
						.func_178787_e(up.func_186678_a(Math.sin(angle) * radius * radialFraction));
				Vector3d pos = origin.func_178787_e(direction.func_186678_a(distance)).func_178787_e(radial);
				// Chakra samples use the fidelity-critical budget; flames, embers and smoke below
				// use the ambient budget.
				if (!JutsuVisualBudget.tryConsumeFidelityCritical(this.field_70170_p, pos,
						seed * 31 + this.field_70173_aa * 131 + i)) {
					continue;
				}
				// Falls back to up when a sample lies on the axis, so a zero vector is never
				// normalised.
				Vector3d radialDirection = radial.func_189985_c() < 1.0E-6D ? up : radial.func_72432_b();
				Vector3d velocity = direction.func_186678_a(0.10D + this.field_70146_Z.nextDouble() * 0.12D)
						.func_178787_e(radialDirection.func_186678_a(0.012D + this.field_70146_Z.nextDouble() * 0.040D))
						.func_178787_e(up.func_186678_a((this.field_70146_Z.nextDouble() - 0.32D) * 0.025D));
				// Scale grows toward the far end: about 0.92 at the origin to about 1.64 at 15
				// blocks, plus up to 0.34 random.
				float scale = 0.92F + (float) (distance / WAVE_LENGTH) * 0.72F + this.field_70146_Z.nextFloat() * 0.34F;
				// Orange and red chakra particles alternate.
				DestroyerFlameChakraParticle.setNextScale(scale);
				// The & applies after the additions, so the parity of index + tick + seed picks
				// the colour.
				this.field_70170_p.func_195594_a((i + this.field_70173_aa + seed & 1) == 0
						? DestroyerFlameChakraParticle.orangeParticle
						: DestroyerFlameChakraParticle.redParticle,
						pos.field_72450_a, pos.field_72448_b, pos.field_72449_c,
						velocity.field_72450_a, velocity.field_72448_b, velocity.field_72449_c);
				// Resets the static scale so later spawns of this particle use 1.0.
				DestroyerFlameChakraParticle.setNextScale(1.0F);
			}

			// 13 to 17 small flames spread between 18% and 100% of the front.
			int flameCount = 13 + this.field_70146_Z.nextInt(5);
			for (int i = 0; i < flameCount; i++) {
				double distance = Math.max(0.08D, front * (0.18D + this.field_70146_Z.nextDouble() * 0.82D));
				double radius = AdvancingDamageVolume.radiusAt(distance) * Math.sqrt(this.field_70146_Z.nextDouble()) * 0.88D;
				double angle = this.field_70146_Z.nextDouble() * Math.PI * 2.0D;
				Vector3d radial = right.func_186678_a(Math.cos(angle) * radius)
						.func_178787_e(up.func_186678_a(Math.sin(angle) * radius));
				Vector3d pos = origin.func_178787_e(direction.func_186678_a(distance)).func_178787_e(radial);
				if (!JutsuVisualBudget.tryConsumeAmbient(this.field_70170_p, pos,
						seed * 31 + this.field_70173_aa * 163 + 192 + i)) {
					continue;
				}
				Vector3d velocity = direction.func_186678_a(0.06D + this.field_70146_Z.nextDouble() * 0.07D)
						.func_178787_e(up.func_186678_a(0.018D + this.field_70146_Z.nextDouble() * 0.040D));
				DestroyerFlameSmallFlameParticle.setNextScale(0.68F + this.field_70146_Z.nextFloat() * 0.34F);
				this.field_70170_p.func_195594_a(DestroyerFlameSmallFlameParticle.particle, pos.field_72450_a, pos.field_72448_b,
						pos.field_72449_c, velocity.field_72450_a, velocity.field_72448_b, velocity.field_72449_c);
				DestroyerFlameSmallFlameParticle.setNextScale(1.0F);
			}

			// 7 to 10 embers in the same band behind the front as the chakra samples, with faster
			// outward drift.
			int emberCount = 7 + this.field_70146_Z.nextInt(4);
			for (int i = 0; i < emberCount; i++) {
				double distance = Math.max(0.08D, front - this.field_70146_Z.nextDouble() * advancingDepth);
				double radius = AdvancingDamageVolume.radiusAt(distance) * Math.sqrt(this.field_70146_Z.nextDouble());
				double angle = this.field_70146_Z.nextDouble() * Math.PI * 2.0D;
				Vector3d radial = right.func_186678_a(Math.cos(angle) * radius)
						.func_178787_e(up.func_186678_a(Math.sin(angle) * radius));
				Vector3d pos = origin.func_178787_e(direction.func_186678_a(distance)).func_178787_e(radial);
				if (!JutsuVisualBudget.tryConsumeAmbient(this.field_70170_p, pos,
						seed * 31 + this.field_70173_aa * 181 + 256 + i)) {
					continue;
				}
				Vector3d radialDirection = radial.func_189985_c() < 1.0E-6D ? up : radial.func_72432_b();
				Vector3d velocity = direction.func_186678_a(0.12D + this.field_70146_Z.nextDouble() * 0.13D)
						.func_178787_e(radialDirection.func_186678_a(0.035D + this.field_70146_Z.nextDouble() * 0.080D));
				DestroyerFlameEmberParticle.setNextScale(1.05F + this.field_70146_Z.nextFloat() * 0.55F);
				this.field_70170_p.func_195594_a(DestroyerFlameEmberParticle.particle, pos.field_72450_a, pos.field_72448_b,
						pos.field_72449_c, velocity.field_72450_a, velocity.field_72448_b, velocity.field_72449_c);
				DestroyerFlameEmberParticle.setNextScale(1.0F);
			}

			// A few smoke puffs every other tick, away from the origin.
			if (this.field_70173_aa > 5 && this.field_70173_aa % 2 == 0) {
				for (int i = 0; i < 3; i++) {
					double distance = Math.max(0.15D, front * (0.34D + this.field_70146_Z.nextDouble() * 0.62D));
					double radius = AdvancingDamageVolume.radiusAt(distance) * Math.sqrt(this.field_70146_Z.nextDouble()) * 0.82D;
					double angle = this.field_70146_Z.nextDouble() * Math.PI * 2.0D;
					Vector3d pos = origin.func_178787_e(direction.func_186678_a(distance))
							.func_178787_e(right.func_186678_a(Math.cos(angle) * radius))
							.func_178787_e(up.func_186678_a(Math.sin(angle) * radius));
					if (JutsuVisualBudget.tryConsumeAmbient(this.field_70170_p, pos,
							seed * 31 + this.field_70173_aa * 197 + 320 + i)) {
						DestroyerFlameSmokeParticle.setNextScale(0.78F + this.field_70146_Z.nextFloat() * 0.36F);
						Vector3d velocity = direction.func_186678_a(0.025D)
								.func_178787_e(up.func_186678_a(0.025D + this.field_70146_Z.nextDouble() * 0.025D));
						// Smoke is drawn depthless when npcSmoke is true, and the flag is cleared
						// right after.
						DestroyerFlameSmokeParticle.setDepthless(npcSmoke());
						this.field_70170_p.func_195594_a(DestroyerFlameSmokeParticle.particle, pos.field_72450_a, pos.field_72448_b,
								pos.field_72449_c, velocity.field_72450_a, velocity.field_72448_b, velocity.field_72449_c);
						DestroyerFlameSmokeParticle.setDepthless(false);
						DestroyerFlameSmokeParticle.setNextScale(1.0F);
					}
				}
			}
		}

		/**
		 * Client particles for the lingering cone: the same kinds as the advancing wave, spread
		 * uniformly over the full 15 blocks and drifting upward. Budget keys use a seed multiplier
		 * of 37 and tick multipliers and offsets of their own.
		 */
		private void spawnClientLingeringParticles() {
			// Repeats the caller's phase check and also skips when no lingering time remains.
			if (!isLingering() || getLingeringRemainingTicks() <= 0) return;

			Vector3d origin = getOriginVec();
			Vector3d direction = getDirectionVec();
			Vector3d right = getRightVec(direction);
			Vector3d up = getUpVec(direction, right);
			int seed = getVisualSeed();

			int chakraCount = 30 + this.field_70146_Z.nextInt(7);
			for (int i = 0; i < chakraCount; i++) {
				// Distances range from 0.08 to 15.
				double distance = 0.08D + this.field_70146_Z.nextDouble() * (WAVE_LENGTH - 0.08D);
				double radius = AdvancingDamageVolume.radiusAt(distance) * Math.sqrt(this.field_70146_Z.nextDouble()) * 0.96D;
				double angle = this.field_70146_Z.nextDouble() * Math.PI * 2.0D;
				Vector3d radial = right.func_186678_a(Math.cos(angle) * radius)
						.func_178787_e(up.func_186678_a(Math.sin(angle) * radius));
				Vector3d pos = origin.func_178787_e(direction.func_186678_a(distance)).func_178787_e(radial);
				if (!JutsuVisualBudget.tryConsumeFidelityCritical(this.field_70170_p, pos,
						seed * 37 + this.field_70173_aa * 211 + i)) {
					continue;
				}
				Vector3d velocity = up.func_186678_a(0.018D + this.field_70146_Z.nextDouble() * 0.045D)
						.func_178787_e(direction.func_186678_a((this.field_70146_Z.nextDouble() - 0.5D) * 0.025D));
				// Scale grows from about 0.86 near the origin to about 1.44 at the far end, plus
				// up to 0.28 random.
				float scale = 0.86F + (float) (distance / WAVE_LENGTH) * 0.58F + this.field_70146_Z.nextFloat() * 0.28F;
				DestroyerFlameChakraParticle.setNextScale(scale);
				this.field_70170_p.func_195594_a((i + this.field_70173_aa + seed & 1) == 0
						? DestroyerFlameChakraParticle.orangeParticle
						: DestroyerFlameChakraParticle.redParticle,
						pos.field_72450_a, pos.field_72448_b, pos.field_72449_c,
						velocity.field_72450_a, velocity.field_72448_b, velocity.field_72449_c);
				DestroyerFlameChakraParticle.setNextScale(1.0F);
			}

			int flameCount = 11 + this.field_70146_Z.nextInt(5);
			for (int i = 0; i < flameCount; i++) {
				double distance = 0.08D + this.field_70146_Z.nextDouble() * (WAVE_LENGTH - 0.08D);
				double radius = AdvancingDamageVolume.radiusAt(distance) * Math.sqrt(this.field_70146_Z.nextDouble()) * 0.88D;
				double angle = this.field_70146_Z.nextDouble() * Math.PI * 2.0D;
				Vector3d pos = origin.func_178787_e(direction.func_186678_a(distance))
						.func_178787_e(right.func_186678_a(Math.cos(angle) * radius))
						.func_178787_e(up.func_186678_a(Math.sin(angle) * radius));
				if (!JutsuVisualBudget.tryConsumeAmbient(this.field_70170_p, pos,
						seed * 37 + this.field_70173_aa * 223 + 96 + i)) {
					continue;
				}
				DestroyerFlameSmallFlameParticle.setNextScale(0.70F + this.field_70146_Z.nextFloat() * 0.38F);
				Vector3d velocity = up.func_186678_a(0.025D + this.field_70146_Z.nextDouble() * 0.045D);
				this.field_70170_p.func_195594_a(DestroyerFlameSmallFlameParticle.particle, pos.field_72450_a, pos.field_72448_b,
						pos.field_72449_c, velocity.field_72450_a, velocity.field_72448_b, velocity.field_72449_c);
				DestroyerFlameSmallFlameParticle.setNextScale(1.0F);
			}

			int emberCount = 5 + this.field_70146_Z.nextInt(4);
			for (int i = 0; i < emberCount; i++) {
				double distance = 0.15D + this.field_70146_Z.nextDouble() * (WAVE_LENGTH - 0.15D);
				double radius = AdvancingDamageVolume.radiusAt(distance) * Math.sqrt(this.field_70146_Z.nextDouble());
				double angle = this.field_70146_Z.nextDouble() * Math.PI * 2.0D;
				Vector3d pos = origin.func_178787_e(direction.func_186678_a(distance))
						.func_178787_e(right.func_186678_a(Math.cos(angle) * radius))
						.func_178787_e(up.func_186678_a(Math.sin(angle) * radius));
				if (!JutsuVisualBudget.tryConsumeAmbient(this.field_70170_p, pos,
						seed * 37 + this.field_70173_aa * 239 + 160 + i)) {
					continue;
				}
				DestroyerFlameEmberParticle.setNextScale(0.92F + this.field_70146_Z.nextFloat() * 0.48F);
				Vector3d velocity = up.func_186678_a(0.035D + this.field_70146_Z.nextDouble() * 0.065D)
						.func_178787_e(direction.func_186678_a((this.field_70146_Z.nextDouble() - 0.5D) * 0.040D));
				this.field_70170_p.func_195594_a(DestroyerFlameEmberParticle.particle, pos.field_72450_a, pos.field_72448_b,
						pos.field_72449_c, velocity.field_72450_a, velocity.field_72448_b, velocity.field_72449_c);
				DestroyerFlameEmberParticle.setNextScale(1.0F);
			}

			// Smoke every other tick; unlike the advancing wave there is no minimum age.
			if (this.field_70173_aa % 2 == 0) {
				for (int i = 0; i < 3; i++) {
					double distance = 0.20D + this.field_70146_Z.nextDouble() * (WAVE_LENGTH - 0.20D);
					double radius = AdvancingDamageVolume.radiusAt(distance) * Math.sqrt(this.field_70146_Z.nextDouble()) * 0.82D;
					double angle = this.field_70146_Z.nextDouble() * Math.PI * 2.0D;
					Vector3d pos = origin.func_178787_e(direction.func_186678_a(distance))
							.func_178787_e(right.func_186678_a(Math.cos(angle) * radius))
							.func_178787_e(up.func_186678_a(Math.sin(angle) * radius));
					if (JutsuVisualBudget.tryConsumeAmbient(this.field_70170_p, pos,
							seed * 37 + this.field_70173_aa * 251 + 224 + i)) {
						DestroyerFlameSmokeParticle.setNextScale(0.72F + this.field_70146_Z.nextFloat() * 0.34F);
						Vector3d velocity = up.func_186678_a(0.020D + this.field_70146_Z.nextDouble() * 0.035D);
						DestroyerFlameSmokeParticle.setDepthless(npcSmoke());
						this.field_70170_p.func_195594_a(DestroyerFlameSmokeParticle.particle, pos.field_72450_a, pos.field_72448_b,
								pos.field_72449_c, velocity.field_72450_a, velocity.field_72448_b, velocity.field_72449_c);
						DestroyerFlameSmokeParticle.setDepthless(false);
						DestroyerFlameSmokeParticle.setNextScale(1.0F);
					}
				}
			}
		}

		/**
		 * True when an owner UUID is known but no player with that UUID is in this world; false
		 * when there is no owner UUID.
		 */
		private boolean npcSmoke() {
			UUID owner = getOwnerUUID();
			return owner != null && this.field_70170_p.func_217371_b(owner) == null;
		}

		/**
		 * Cubic ease-out 1 - (1 - p)^3 with p clamped to 0..1: p 0.2 gives 0.488 and p 0.5 gives
		 * 0.875, so the front covers most of its length early.
		 */
		private static double easeOut(float progress) {
			return 1.0D - Math.pow(1.0D - MathHelper.func_76131_a(progress, 0.0F, 1.0F), 3.0D);
		}

		/**
		 * Uses the Forge spawn packet so writeSpawnData and readSpawnData carry the wave state to
		 * clients.
		 */
		@Override
		public IPacket<?> func_213297_N() {
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		/**
		 * Field order must match readSpawnData exactly: a presence flag, the owner UUID, origin,
		 * end and direction as nine doubles, the seed as an int, then duration, phase, age,
		 * remaining and pulse delay as var-ints. Throws for a wave that has no owner.
		 */
		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			UUID owner = requireOwnerUUID("Destroyer Flame spawn data");
			// Always true; the reader rejects false.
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
			buffer.func_150787_b(getPhase());
			buffer.func_150787_b(getAdvancingAgeTicks());
			buffer.func_150787_b(getLingeringRemainingTicks());
			buffer.func_150787_b(getTicksUntilNextLingerPulse());
		}

		/**
		 * Reads and checks every field, including the cross-field phase rules and the absence of
		 * trailing bytes, before writing any synced value, so a malformed packet throws and leaves
		 * entity state untouched.
		 */
		@Override
		public void readSpawnData(PacketBuffer buffer) {
			if (!buffer.readBoolean()) {
				throw new IllegalStateException("Destroyer Flame spawn packet is missing owner UUID.");
			}
			UUID ownerUuid = requirePacketOwnerUUID(buffer.func_179253_g(), "spawn packet");
			Vector3d origin = readPacketVector(buffer, "spawn packet origin");
			Vector3d end = readPacketVector(buffer, "spawn packet end");
			// Direction is renormalised after reading.
			Vector3d direction = requireDirection(readPacketVector(buffer, "spawn packet direction"),
					"spawn packet direction");
			int visualSeed = buffer.readInt();
			int duration = requireDurationTicks(buffer.func_150792_a(), "spawn packet");
			int phase = requirePhase(buffer.func_150792_a(), "spawn packet");
			int advancingAge = requireAdvancingAge(buffer.func_150792_a(), duration, "spawn packet");
			int lingerRemaining = requireLingerStateTicks(buffer.func_150792_a(), "spawn packet");
			int pulseDelay = requirePulseStateTicks(buffer.func_150792_a(), "spawn packet");
			// Cross-checks phase against its counters after each field passed its own range check.
			validatePhaseState(phase, advancingAge, duration, lingerRemaining, pulseDelay, "spawn packet");
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Destroyer Flame spawn data");

			this.field_70180_af.func_187227_b(OWNER_UUID, Optional.of(ownerUuid));
			setSyncedVector(ORIGIN_X, ORIGIN_Y, ORIGIN_Z, origin, "spawn packet origin");
			setSyncedVector(END_X, END_Y, END_Z, end, "spawn packet end");
			setSyncedVector(DIR_X, DIR_Y, DIR_Z, direction, "spawn packet direction");
			this.field_70180_af.func_187227_b(VISUAL_SEED, visualSeed);
			this.field_70180_af.func_187227_b(DURATION, duration);
			this.field_70180_af.func_187227_b(PHASE, phase);
			this.field_70180_af.func_187227_b(ADVANCING_AGE, advancingAge);
			this.field_70180_af.func_187227_b(LINGER_REMAINING, lingerRemaining);
			this.field_70180_af.func_187227_b(LINGER_PULSE_DELAY, pulseDelay);
			// Places the client copy at the origin.
			this.func_70107_b(origin.field_72450_a, origin.field_72448_b, origin.field_72449_c);
		}

		/**
		 * Loads saved state. The owner is optional, but vectors, seed and duration are required
		 * and throw when absent or invalid. The four phase keys are all-or-nothing: if any is
		 * present all must be and must pass validatePhaseState; if none is present the wave loads
		 * as a fresh advancing wave at age 0.
		 */
		@Override
		protected void func_70037_a(CompoundNBT compound) {
			if (compound.func_186855_b("OwnerUUID")) {
				this.field_70180_af.func_187227_b(OWNER_UUID, Optional.of(compound.func_186857_a("OwnerUUID")));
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
							"saved data direction"),
					"saved data direction");
			this.field_70180_af.func_187227_b(VISUAL_SEED, readRequiredInt(compound, "VisualSeed"));
			int duration = requireDurationTicks(readRequiredInt(compound, "Duration"), "saved data");
			this.field_70180_af.func_187227_b(DURATION, duration);
			boolean hasPhaseState = compound.func_150297_b("Phase", TAG_ANY_NUMERIC) ||
					compound.func_150297_b("AdvancingAge", TAG_ANY_NUMERIC) ||
					compound.func_150297_b("LingerRemaining", TAG_ANY_NUMERIC) ||
					compound.func_150297_b("LingerPulseDelay", TAG_ANY_NUMERIC);
			int phase = PHASE_ADVANCING;
			int advancingAge = 0;
			int lingerRemaining = 0;
			int pulseDelay = 0;
			if (hasPhaseState) {
				phase = requirePhase(readRequiredInt(compound, "Phase"), "saved data");
				advancingAge = requireAdvancingAge(readRequiredInt(compound, "AdvancingAge"), duration,
						"saved data");
				lingerRemaining = requireLingerStateTicks(readRequiredInt(compound, "LingerRemaining"),
						"saved data");
				pulseDelay = requirePulseStateTicks(readRequiredInt(compound, "LingerPulseDelay"), "saved data");
				validatePhaseState(phase, advancingAge, duration, lingerRemaining, pulseDelay, "saved data");
			}
			this.field_70180_af.func_187227_b(PHASE, phase);
			this.field_70180_af.func_187227_b(ADVANCING_AGE, advancingAge);
			this.field_70180_af.func_187227_b(LINGER_REMAINING, lingerRemaining);
			this.field_70180_af.func_187227_b(LINGER_PULSE_DELAY, pulseDelay);
			readInitialHitTargets(compound);
			// The scanned front is not saved; the next damage tick re-bounds its scan start.
			this.previousDamageFront = Double.NaN;
		}

		/**
		 * Saves the fields readAdditional reads; vectors are written as floats, the owner key is
		 * left out when there is no owner, and the hit list is always written, possibly empty.
		 */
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
			compound.func_74768_a("Phase", getPhase());
			compound.func_74768_a("AdvancingAge", getAdvancingAgeTicks());
			compound.func_74768_a("LingerRemaining", getLingeringRemainingTicks());
			compound.func_74768_a("LingerPulseDelay", getTicksUntilNextLingerPulse());
			writeInitialHitTargets(compound);
		}

		/** Restores the targets already hit by the advancing wave. */
		private void readInitialHitTargets(CompoundNBT compound) {
			// Clears first so a load never merges with earlier hits. A missing key means no hits;
			// a non-list value, non-compound elements, more than 4096 entries or an entry without
			// a UUID throws.
			this.initialHitTargetUuids.clear();
			if (!compound.func_74764_b(INITIAL_HIT_TARGETS_KEY)) {
				return;
			}
			if (!compound.func_150297_b(INITIAL_HIT_TARGETS_KEY, TAG_LIST)) {
				throw new IllegalStateException("Destroyer Flame wave saved initial-hit data is not a list.");
			}
			ListNBT savedTargets = (ListNBT) compound.func_74781_a(INITIAL_HIT_TARGETS_KEY);
			// An empty list is accepted whatever element type it reports.
			if (savedTargets == null || (!savedTargets.isEmpty() && savedTargets.func_230528_d__() != TAG_COMPOUND)) {
				throw new IllegalStateException(
						"Destroyer Flame wave saved initial-hit list has an invalid element type.");
			}
			if (savedTargets.size() > MAX_PERSISTED_INITIAL_HITS) {
				throw new IllegalStateException(
						"Destroyer Flame wave saved initial-hit data exceeds the bounded target limit.");
			}
			for (int index = 0; index < savedTargets.size(); index++) {
				CompoundNBT savedTarget = savedTargets.func_150305_b(index);
				if (!savedTarget.func_186855_b(INITIAL_HIT_TARGET_UUID_KEY)) {
					throw new IllegalStateException(
							"Destroyer Flame wave saved initial-hit data is missing a target UUID.");
				}
				// Duplicate UUIDs collapse into one set entry.
				initialHitTargetUuids.add(savedTarget.func_186857_a(INITIAL_HIT_TARGET_UUID_KEY));
			}
		}

		/**
		 * Writes one compound per UUID; HashSet has no fixed order, so the saved order can differ
		 * between saves.
		 */
		private void writeInitialHitTargets(CompoundNBT compound) {
			if (initialHitTargetUuids.size() > MAX_PERSISTED_INITIAL_HITS) {
				throw new IllegalStateException(
						"Destroyer Flame wave initial-hit data exceeds the bounded target limit.");
			}
			ListNBT savedTargets = new ListNBT();
			for (UUID targetUuid : initialHitTargetUuids) {
				CompoundNBT savedTarget = new CompoundNBT();
				savedTarget.func_186854_a(INITIAL_HIT_TARGET_UUID_KEY, targetUuid);
				savedTargets.add(savedTarget);
			}
			compound.func_218657_a(INITIAL_HIT_TARGETS_KEY, savedTargets);
		}

		/**
		 * Null when the owner parameter is empty.
		 */
		public UUID getOwnerUUID() {
			return this.field_70180_af.func_187225_a(OWNER_UUID).orElse(null);
		}

		/**
		 * Used where a wave without an owner cannot go on, such as building spawn data.
		 */
		private UUID requireOwnerUUID(String source) {
			UUID ownerId = getOwnerUUID();
			if (ownerId == null) {
				throw new IllegalStateException(source + " is missing jutsu owner metadata.");
			}
			return ownerId;
		}

		/**
		 * Guards the UUID just read from a spawn packet.
		 */
		private static UUID requirePacketOwnerUUID(UUID ownerId, String source) {
			if (ownerId == null) {
				throw new IllegalStateException("Destroyer Flame wave " + source +
						" is missing jutsu owner UUID.");
			}
			return ownerId;
		}

		/**
		 * Callers treat any result that is not a LivingEntity, including null, as a missing owner.
		 */
		private Entity resolveServerOwner(ServerWorld world) {
			UUID ownerId = getOwnerUUID();
			return JutsuOwnerLifecycle.findLiveOwner(world, ownerId);
		}

		/**
		 * Reads the tier stored by configure under the same key.
		 */
		private NatureJutsuUpgradeTier getCapturedTier() {
			return NatureJutsuCastUpgradeData.getCapturedTier(this, "fire_destroyer_flame");
		}

		/**
		 * Each vector getter rechecks the stored floats and throws on bad data rather than
		 * returning it.
		 */
		public Vector3d getOriginVec() {
			return requireSyncedVector(new Vector3d(this.field_70180_af.func_187225_a(ORIGIN_X),
					this.field_70180_af.func_187225_a(ORIGIN_Y),
					this.field_70180_af.func_187225_a(ORIGIN_Z)), "runtime origin");
		}

		public Vector3d getEndVec() {
			return requireSyncedVector(new Vector3d(this.field_70180_af.func_187225_a(END_X),
					this.field_70180_af.func_187225_a(END_Y),
					this.field_70180_af.func_187225_a(END_Z)), "runtime end");
		}

		/**
		 * Renormalised on every read, since float components may not give exactly unit length.
		 */
		public Vector3d getDirectionVec() {
			return requireDirection(new Vector3d(this.field_70180_af.func_187225_a(DIR_X),
					this.field_70180_af.func_187225_a(DIR_Y),
					this.field_70180_af.func_187225_a(DIR_Z)), "runtime direction");
		}

		public int getVisualSeed() {
			return this.field_70180_af.func_187225_a(VISUAL_SEED);
		}

		/**
		 * Checked on read, so a duration below 1 throws instead of reaching the division in
		 * getProgress.
		 */
		public int getDurationTicks() {
			return requireDurationTicks(this.field_70180_af.func_187225_a(DURATION), "runtime state");
		}

		private int getPhase() {
			return requirePhase(this.field_70180_af.func_187225_a(PHASE), "runtime state");
		}

		public boolean isLingering() {
			return getPhase() == PHASE_LINGERING;
		}

		/**
		 * Bounded by the current duration plus 3.
		 */
		public int getAdvancingAgeTicks() {
			return requireAdvancingAge(this.field_70180_af.func_187225_a(ADVANCING_AGE),
					getDurationTicks(), "runtime state");
		}

		/**
		 * Between 0 and MAX_LINGER_TICKS.
		 */
		public int getLingeringRemainingTicks() {
			return requireLingerStateTicks(this.field_70180_af.func_187225_a(LINGER_REMAINING), "runtime state");
		}

		/**
		 * Between 0 and LINGER_PULSE_INTERVAL; 0 only while advancing.
		 */
		public int getTicksUntilNextLingerPulse() {
			return requirePulseStateTicks(this.field_70180_af.func_187225_a(LINGER_PULSE_DELAY), "runtime state");
		}

		/**
		 * Fraction of the advancing duration elapsed, clamped to 0..1: age 11 of 22 with no
		 * partial ticks gives 0.5, and ages past the duration stay at 1.
		 */
		public float getProgress(float partialTicks) {
			return MathHelper.func_76131_a((getAdvancingAgeTicks() + partialTicks) / getDurationTicks(), 0.0F, 1.0F);
		}

		/**
		 * Perpendicular to the direction, using world up as reference unless the direction is
		 * within about 20 degrees of vertical (|y| >= 0.94), where the cross product with up would
		 * be tiny and +X is used instead.
		 */
		private Vector3d getRightVec(Vector3d direction) {
			Vector3d reference = Math.abs(direction.field_72448_b) < 0.94D ? new Vector3d(0.0D, 1.0D, 0.0D) : new Vector3d(1.0D, 0.0D, 0.0D);
			Vector3d right = direction.func_72431_c(reference);
			return DestroyerFlameCastHelper.safeNormalize(right, new Vector3d(1.0D, 0.0D, 0.0D));
		}

		/**
		 * right × direction is perpendicular to both, giving the second axis of the cone's
		 * cross-section.
		 */
		private Vector3d getUpVec(Vector3d direction, Vector3d right) {
			return DestroyerFlameCastHelper.safeNormalize(right.func_72431_c(direction), new Vector3d(0.0D, 1.0D, 0.0D));
		}

		/**
		 * Render box from origin to end, grown by 7.6, more than the 5.6 maximum cone radius.
		 */
		@Override
		public AxisAlignedBB func_184177_bl() {
			Vector3d origin = getOriginVec();
			Vector3d end = getEndVec();
			double grow = 7.6D;
			return new AxisAlignedBB(Math.min(origin.field_72450_a, end.field_72450_a), Math.min(origin.field_72448_b, end.field_72448_b),
					Math.min(origin.field_72449_c, end.field_72449_c), Math.max(origin.field_72450_a, end.field_72450_a),
					Math.max(origin.field_72448_b, end.field_72448_b), Math.max(origin.field_72449_c, end.field_72449_c))
					.func_186662_g(grow);
		}

		/**
		 * The argument is a squared distance, so it is compared against 96 squared (9216): the
		 * wave renders within 96 blocks.
		 */
		@Override
		public boolean func_70112_a(double distance) {
			double range = 96.0D;
			return distance < range * range;
		}

		/**
		 * Cannot be hit through collision.
		 */
		@Override
		public boolean func_70067_L() {
			return false;
		}

		/**
		 * Never pushed by other entities.
		 */
		@Override
		public boolean func_70104_M() {
			return false;
		}

		/**
		 * Refuses all incoming damage, so attacks cannot destroy the wave.
		 */
		@Override
		public boolean func_70097_a(DamageSource source, float amount) {
			return false;
		}

		/**
		 * A null owner is an argument error; a client-side, worldless or dead owner is a state
		 * error.
		 */
		private static LivingEntity requireOwner(LivingEntity owner, String source) {
			if (owner == null) {
				throw new IllegalArgumentException("Destroyer Flame wave " + source +
						" requires a jutsu owner.");
			}
			if (owner.field_70170_p == null || owner.field_70170_p.field_72995_K) {
				throw new IllegalStateException("Destroyer Flame wave " + source +
						" requires a server-side jutsu owner.");
			}
			if (!owner.func_70089_S()) {
				throw new IllegalStateException("Destroyer Flame wave " + source +
						" requires a live jutsu owner.");
			}
			return owner;
		}

		/**
		 * Checks the whole vector once, then each component again while narrowing it to float for
		 * storage.
		 */
		private void setSyncedVector(DataParameter<Float> xKey, DataParameter<Float> yKey, DataParameter<Float> zKey,
				Vector3d vector, String source) {
			Vector3d requiredVector = requireSyncedVector(vector, source);
			this.field_70180_af.func_187227_b(xKey, requireSyncedCoordinate(requiredVector.field_72450_a, source + " X"));
			this.field_70180_af.func_187227_b(yKey, requireSyncedCoordinate(requiredVector.field_72448_b, source + " Y"));
			this.field_70180_af.func_187227_b(zKey, requireSyncedCoordinate(requiredVector.field_72449_c, source + " Z"));
		}

		/**
		 * Reads x, y and z in that order, matching writeSpawnData.
		 */
		private static Vector3d readPacketVector(PacketBuffer buffer, String source) {
			return requireSyncedVector(new Vector3d(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
					source);
		}

		/**
		 * Each component must be present as a numeric tag and finite.
		 */
		private static Vector3d readSavedVector(CompoundNBT compound, String xKey, String yKey, String zKey,
				String source) {
			return requireSyncedVector(new Vector3d(readRequiredFloat(compound, xKey),
					readRequiredFloat(compound, yKey),
					readRequiredFloat(compound, zKey)), source);
		}

		/**
		 * Returns the same vector after checking each component; nothing is clamped.
		 */
		private static Vector3d requireSyncedVector(Vector3d vector, String source) {
			if (vector == null) {
				throw new IllegalStateException("Destroyer Flame wave " + source +
						" is missing vector metadata.");
			}
			requireSyncedCoordinate(vector.field_72450_a, source + " X");
			requireSyncedCoordinate(vector.field_72448_b, source + " Y");
			requireSyncedCoordinate(vector.field_72449_c, source + " Z");
			return vector;
		}

		/**
		 * Rejects non-finite lengths and lengths below 0.001, and returns the unit vector.
		 */
		private static Vector3d requireDirection(Vector3d direction, String source) {
			Vector3d requiredDirection = requireSyncedVector(direction, source);
			double lengthSq = requiredDirection.func_189985_c();
			if (!Double.isFinite(lengthSq) || lengthSq < MIN_DIRECTION_LENGTH_SQ) {
				throw new IllegalStateException("Destroyer Flame wave " + source +
						" is missing a valid direction.");
			}
			return requiredDirection.func_72432_b();
		}

		/**
		 * Rejects NaN, infinities and magnitudes beyond the float range, then narrows to float.
		 */
		private static float requireSyncedCoordinate(double value, String source) {
			if (!Double.isFinite(value) || Math.abs(value) > MAX_SYNCED_COORDINATE) {
				throw new IllegalStateException("Invalid Destroyer Flame wave coordinate from " + source +
						": " + value);
			}
			return (float) value;
		}

		/**
		 * Duration must be at least 1 tick.
		 */
		private static int requireDurationTicks(int durationTicks, String source) {
			if (durationTicks < 1) {
				throw new IllegalStateException("Invalid Destroyer Flame wave duration from " + source + ": " +
						durationTicks);
			}
			return durationTicks;
		}

		private static int requirePhase(int phase, String source) {
			if (phase != PHASE_ADVANCING && phase != PHASE_LINGERING) {
				throw new IllegalStateException("Invalid Destroyer Flame wave phase from " + source + ": " + phase);
			}
			return phase;
		}

		/**
		 * Age may reach duration + 3, the value held while lingering: with a duration of 22 the
		 * range is 0 to 25.
		 */
		private static int requireAdvancingAge(int age, int durationTicks, String source) {
			int maximumAge = requireDurationTicks(durationTicks, source) + 3;
			if (age < 0 || age > maximumAge) {
				throw new IllegalStateException("Invalid Destroyer Flame advancing age from " + source + ": " + age);
			}
			return age;
		}

		/**
		 * Range for stored lingering time, where 0 is valid while advancing.
		 */
		private static int requireLingerStateTicks(int ticks, String source) {
			if (ticks < 0 || ticks > MAX_LINGER_TICKS) {
				throw new IllegalStateException(
						"Invalid Destroyer Flame lingering duration from " + source + ": " + ticks);
			}
			return ticks;
		}

		/**
		 * Lingering-phase form of the check: 0 is rejected because a lingering wave must have time
		 * left.
		 */
		private static int requireLingerRemaining(int ticks, String source) {
			int requiredTicks = requireLingerStateTicks(ticks, source);
			if (requiredTicks == 0) {
				throw new IllegalStateException(
						"Destroyer Flame lingering phase has no remaining time from " + source + ".");
			}
			return requiredTicks;
		}

		/**
		 * Range for the stored pulse delay, where 0 is valid while advancing.
		 */
		private static int requirePulseStateTicks(int ticks, String source) {
			if (ticks < 0 || ticks > LINGER_PULSE_INTERVAL) {
				throw new IllegalStateException(
						"Invalid Destroyer Flame lingering pulse delay from " + source + ": " + ticks);
			}
			return ticks;
		}

		/**
		 * Lingering-phase form of the check: 0 is rejected.
		 */
		private static int requirePulseDelay(int ticks, String source) {
			int requiredTicks = requirePulseStateTicks(ticks, source);
			if (requiredTicks == 0) {
				throw new IllegalStateException(
						"Destroyer Flame lingering phase has no pulse delay from " + source + ".");
			}
			return requiredTicks;
		}

		/**
		 * An advancing wave needs age at most duration + 2 and both lingering counters at 0. A
		 * lingering wave needs age exactly duration + 3, time left, and a pulse delay equal to
		 * remaining modulo LINGER_PULSE_INTERVAL with 0 read as 10: remaining 37 needs delay 7,
		 * remaining 30 needs delay 10.
		 */
		private static void validatePhaseState(int phase, int advancingAge, int durationTicks,
				int lingerRemaining, int pulseDelay, String source) {
			if (phase == PHASE_ADVANCING) {
				if (advancingAge > durationTicks + 2 || lingerRemaining != 0 || pulseDelay != 0) {
					throw new IllegalStateException(
							"Invalid advancing Destroyer Flame phase state from " + source + ".");
				}
				return;
			}

			requireLingerRemaining(lingerRemaining, source);
			requirePulseDelay(pulseDelay, source);
			int expectedPulseDelay = lingerRemaining % LINGER_PULSE_INTERVAL;
			if (expectedPulseDelay == 0) expectedPulseDelay = LINGER_PULSE_INTERVAL;
			if (advancingAge != durationTicks + 3 || pulseDelay != expectedPulseDelay) {
				throw new IllegalStateException(
						"Invalid lingering Destroyer Flame phase cadence from " + source + ".");
			}
		}

		/**
		 * Any numeric tag type is accepted and read back as an int.
		 */
		private static int readRequiredInt(CompoundNBT compound, String key) {
			if (!compound.func_150297_b(key, TAG_ANY_NUMERIC)) {
				throw new IllegalStateException("Destroyer Flame wave saved data is missing numeric " + key + ".");
			}
			return compound.func_74762_e(key);
		}

		/**
		 * Also rejects NaN and infinite floats.
		 */
		private static float readRequiredFloat(CompoundNBT compound, String key) {
			if (!compound.func_150297_b(key, TAG_ANY_NUMERIC)) {
				throw new IllegalStateException("Destroyer Flame wave saved data is missing numeric " + key + ".");
			}
			float value = compound.func_74760_g(key);
			if (!Float.isFinite(value)) {
				throw new IllegalStateException("Invalid Destroyer Flame wave saved coordinate " + key +
						": " + value);
			}
			return value;
		}
	}
}
