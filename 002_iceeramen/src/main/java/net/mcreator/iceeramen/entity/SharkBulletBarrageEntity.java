/*
 * Sets up a stationary barrage entity tied to a living owner, which fires a fixed series of pulses
 * through SharkBulletCastHelper and draws 24 seeded water arcs. configure writes the owner,
 * direction, range, duration and visual seed into synced DataParameters and moves the entity to
 * the helper's origin. The same values travel in the spawn packet and in NBT, and the require*
 * checks validate them again at every read. Where field_72995_K is false, func_70071_h_ finds the
 * live owner, refreshes the aim and fires at most one pulse per call on a schedule kept in
 * nextPulseTick. Where it is true, the same call draws particles along seeded Bezier paths and
 * spends a particle budget that each call shares across the arcs.
 */
package net.mcreator.iceeramen.entity;

import java.util.Optional;
import java.util.UUID;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.renderer.SharkBulletBarrageRenderer;
import net.mcreator.iceeramen.entity.renderer.WaterBurstClientEffects;
import net.mcreator.iceeramen.particle.SharkBulletFoamParticle;
import net.mcreator.iceeramen.particle.SharkBulletSprayParticle;
import net.mcreator.iceeramen.particle.SharkBulletWakeParticle;
import net.mcreator.iceeramen.particle.SharkBulletWaterTrailParticle;
import net.mcreator.iceeramen.systems.jutsu.JutsuEffectContext;
import net.mcreator.iceeramen.systems.jutsu.JutsuOwnerLifecycle;
import net.mcreator.iceeramen.systems.jutsu.JutsuVisualBudget;
import net.mcreator.iceeramen.systems.jutsu.SharkBulletCastHelper;
import net.mcreator.iceeramen.systems.jutsuforge.NatureJutsuCastUpgradeData;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.DamageSource;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

/**
 * Mod element with id 744. Its constructor registers the renderer's model handler on the mod event
 * bus only when running on Dist.CLIENT, so SharkBulletRenderer code is only reached on the client.
 */
@IceeramenModElements.ModElement.Tag
public class SharkBulletBarrageEntity extends IceeramenModElements.ModElement {
	public SharkBulletBarrageEntity(IceeramenModElements instance) {
		super(instance, 744);
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> registerClientRenderers());
	}

	private static void registerClientRenderers() {
		FMLJavaModLoadingContext.get().getModEventBus().register(new SharkBulletBarrageRenderer.ModelRegisterHandler());
	}

	@Override
	public void initElements() {
		// Hands the registry a supplier that reads the static entity field below at call time.
		elements.entities.add(() -> entity);
	}

	/**
	 * Velocity updates are off. Within this class the position changes only through func_70107_b
	 * in configure and updateBarrageAim. The custom client factory sends spawns to the packet
	 * constructor, and readSpawnData then fills in the state.
	 */
	public static EntityType entity = (EntityType) EntityType.Builder.<CustomEntity>func_220322_a(CustomEntity::new, EntityClassification.MISC)
			.setShouldReceiveVelocityUpdates(false).setTrackingRange(96).setUpdateInterval(3).setCustomClientFactory(CustomEntity::new)
			.func_220321_a(1F, 1F).func_206830_a("shark_bullet_barrage").setRegistryName("shark_bullet_barrage");

	/**
	 * Every value both sides need (owner, duration, seed, direction, range) lives in a synced
	 * DataParameter. nextPulseTick is a plain field that only the pulse schedule uses, and it is
	 * saved to NBT.
	 */
	public static class CustomEntity extends Entity implements IEntityAdditionalSpawnData {
		/**
		 * Stays empty until configure, readSpawnData or NBT loading sets it. While it is empty,
		 * writeSpawnData throws.
		 */
		private static final DataParameter<Optional<UUID>> OWNER_UUID = EntityDataManager.func_187226_a(CustomEntity.class,
				DataSerializers.field_187203_m);
		private static final DataParameter<Integer> DURATION = EntityDataManager.func_187226_a(CustomEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> VISUAL_SEED = EntityDataManager.func_187226_a(CustomEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Float> DIR_X = EntityDataManager.func_187226_a(CustomEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> DIR_Y = EntityDataManager.func_187226_a(CustomEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> DIR_Z = EntityDataManager.func_187226_a(CustomEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> RANGE = EntityDataManager.func_187226_a(CustomEntity.class, DataSerializers.field_187193_c);

		/**
		 * Passed as the type argument to func_150297_b in readRequiredInt and readRequiredFloat. A
		 * key must exist and pass that check, or loading throws.
		 */
		private static final int TAG_ANY_NUMERIC = 99;
		/**
		 * Arc indices 0 to 23 drive each arc's start tick, its path style (arc % 9) and all of its
		 * seeded noise.
		 */
		private static final int ARC_COUNT = 24;
		/**
		 * Twelve of the 24 arcs. These get leap and arrival splashes and the denser emitHeroWake
		 * trail; the others use emitGhostWake.
		 */
		private static final int[] HERO_ARCS = new int[] {0, 2, 4, 7, 8, 10, 13, 16, 17, 19, 21, 22};
		/**
		 * Local ages an arc takes to go from its start point to its end point. An arc stays
		 * visible for 3 more after it arrives.
		 */
		private static final float ARC_TRAVEL_TICKS = 11F;

		/**
		 * Age at which the next pulse fires. It starts at 6, grows by 4 per pulse, and the
		 * schedule stops once it reaches 38. On load it must lie between 6 and 38.
		 */
		private int nextPulseTick = 6;

		/**
		 * The packet argument is unused here; the barrage state arrives separately through
		 * readSpawnData.
		 */
		public CustomEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(entity, world);
		}

		/**
		 * Sets field_70145_X, field_70158_ak and func_189654_d(true) at construction.
		 * func_70071_h_ sets the first and last again on every update.
		 */
		public CustomEntity(EntityType<? extends CustomEntity> type, World world) {
			super(type, world);
			this.field_70145_X = true;
			this.field_70158_ak = true;
			this.func_189654_d(true);
		}

		/**
		 * Throws IllegalArgumentException when there is no owner. Throws IllegalStateException for
		 * a zero-length or non-finite direction, a duration under 1 or a range that is not
		 * positive. The stored direction is the one SharkBulletCastHelper.aimedDirection returns,
		 * not the raw argument.
		 */
		public void configure(LivingEntity owner, Vector3d direction, float range, int duration, int seed) {
			if (owner == null)
				throw new IllegalArgumentException("Shark Bullet Barrage requires a casting owner");
			Vector3d safeDirection = requireDirection(direction, "configuration");
			// Runs after the direction check, so a bad direction throws before any upgrade data is
			// captured for this entity.
			NatureJutsuCastUpgradeData.capture(this, owner, "water_release_shark_bullet");
			this.field_70180_af.func_187227_b(OWNER_UUID, Optional.of(owner.func_110124_au()));
			this.field_70180_af.func_187227_b(DURATION, requireDurationTicks(duration, "configuration"));
			this.field_70180_af.func_187227_b(VISUAL_SEED, seed);
			this.field_70180_af.func_187227_b(DIR_X, (float) safeDirection.field_72450_a);
			this.field_70180_af.func_187227_b(DIR_Y, (float) safeDirection.field_72448_b);
			this.field_70180_af.func_187227_b(DIR_Z, (float) safeDirection.field_72449_c);
			this.field_70180_af.func_187227_b(RANGE, requireRange(range, "configuration"));
			// The origin is computed from the checked direction, so it matches the stored DIR
			// values.
			Vector3d origin = SharkBulletCastHelper.getBarrageOrigin(owner, safeDirection);
			this.func_70107_b(origin.field_72450_a, origin.field_72448_b, origin.field_72449_c);
		}

		/**
		 * Starting values before configure runs: empty owner, duration 46, seed 0, direction (0,
		 * 0, 1) and range 20. With duration 46, the check in func_70071_h_ ends the barrage once
		 * age passes 48, which is at age 49.
		 */
		@Override
		protected void func_70088_a() {
			this.field_70180_af.func_187214_a(OWNER_UUID, Optional.empty());
			this.field_70180_af.func_187214_a(DURATION, 46);
			this.field_70180_af.func_187214_a(VISUAL_SEED, 0);
			this.field_70180_af.func_187214_a(DIR_X, 0F);
			this.field_70180_af.func_187214_a(DIR_Y, 0F);
			this.field_70180_af.func_187214_a(DIR_Z, 1F);
			this.field_70180_af.func_187214_a(RANGE, 20F);
		}

		@Override
		public void func_70071_h_() {
			// The try-with-resources closes the JutsuEffectContext scope on every exit, including
			// the early returns below.
			try (JutsuEffectContext.Scope ignored = JutsuEffectContext.enterNativeArea(this)) {
				// When the area context cancels this entity, the rest of the update is skipped for
				// this call, super.func_70071_h_ included.
				if (JutsuEffectContext.cancelCurrentNativeArea(this))
					return;
				super.func_70071_h_();
				// Set again after super.func_70071_h_, so the constructor's flags, plus the reset
				// func_213317_d and field_70143_R, hold at the end of every update.
				this.field_70145_X = true;
				this.func_189654_d(true);
				this.func_213317_d(Vector3d.field_186680_a);
				this.field_70143_R = 0F;
				// Only particle drawing runs where field_72995_K is true. The owner lookup, aim
				// refresh, pulses and ending run only where it is false.
				if (this.field_70170_p.field_72995_K) {
					spawnClientArcParticles();
				}
				if (!this.field_70170_p.field_72995_K) {
					LivingEntity owner = getOwnerEntity();
					// getOwnerEntity returns null when there is no UUID, outside a ServerWorld, or
					// when JutsuOwnerLifecycle finds no live owner. Any of these, or func_70089_S
					// returning false, ends the barrage at once.
					if (owner == null || !owner.func_70089_S()) {
						this.func_70106_y();
						return;
					}
					// The aim is refreshed before the pulse, so a pulse in this same call reads
					// the latest direction and range through the getters.
					SharkBulletCastHelper.refreshBarrageAim(this, owner);
					// Pulses fire every 4 ticks from tick 6 up to (but not including) tick 38
					if (this.field_70173_aa >= this.nextPulseTick && this.nextPulseTick < 38) {
						// Turns the schedule into 0-based indices: tick 6 gives 0, tick 10 gives
						// 1, and the last, tick 34, gives 7, for eight pulses in all. Only one
						// pulse fires per call even when age has passed several scheduled ticks,
						// so a barrage loaded at age 20 with nextPulseTick 6 catches up one pulse
						// per update.
						int pulseIndex = (this.nextPulseTick - 6) / 4;
						SharkBulletCastHelper.applyBarragePulse(this.field_70170_p, owner, this.func_213303_ch(), getLockedDirection(), getRange(),
								getVisualSeed(), pulseIndex, this);
						this.nextPulseTick += 4;
					}
					// Uses the same duration + 2 bound as spawnClientArcParticles. A duration
					// under 38 cuts the schedule short: with duration 20, pulses fire at 6, 10,
					// 14, 18 and 22, and the barrage ends at 23.
					if (this.field_70173_aa > getDurationTicks() + 2)
						this.func_70106_y();
				}
			}
		}

		@Override
		public IPacket<?> func_213297_N() {
			// Forge spawn packet, which makes writeSpawnData run when the entity is sent.
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			// Throws when configure never set an owner, so an unconfigured barrage cannot be sent.
			UUID ownerUuid = requireOwnerUuid(getOwnerUuid(), "spawn packet write");
			// The order here must match readSpawnData exactly: presence flag, UUID, duration
			// through func_150787_b, seed, three direction floats, then range.
			buffer.writeBoolean(true);
			buffer.func_179252_a(ownerUuid);
			buffer.func_150787_b(getDurationTicks());
			buffer.writeInt(getVisualSeed());
			Vector3d direction = getLockedDirection();
			buffer.writeFloat((float) direction.field_72450_a);
			buffer.writeFloat((float) direction.field_72448_b);
			buffer.writeFloat((float) direction.field_72449_c);
			buffer.writeFloat(getRange());
		}

		@Override
		public void readSpawnData(PacketBuffer buffer) {
			// writeSpawnData writes true here, so false means the buffer did not come from it.
			if (!buffer.readBoolean())
				throw new IllegalStateException("Shark Bullet Barrage spawn packet is missing owner UUID");
			// Each field is read and checked into a local first. The synced values are set only
			// after the trailing-byte check, so a rejected packet leaves the defaults untouched.
			UUID ownerUuid = requireOwnerUuid(buffer.func_179253_g(), "spawn packet");
			int duration = requireDurationTicks(buffer.func_150792_a(), "spawn packet");
			int seed = buffer.readInt();
			Vector3d direction = requireDirection(new Vector3d(buffer.readFloat(), buffer.readFloat(), buffer.readFloat()), "spawn packet");
			float range = requireRange(buffer.readFloat(), "spawn packet");
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Shark Bullet Barrage spawn data");
			this.field_70180_af.func_187227_b(OWNER_UUID, Optional.of(ownerUuid));
			this.field_70180_af.func_187227_b(DURATION, duration);
			this.field_70180_af.func_187227_b(VISUAL_SEED, seed);
			this.field_70180_af.func_187227_b(DIR_X, (float) direction.field_72450_a);
			this.field_70180_af.func_187227_b(DIR_Y, (float) direction.field_72448_b);
			this.field_70180_af.func_187227_b(DIR_Z, (float) direction.field_72449_c);
			this.field_70180_af.func_187227_b(RANGE, range);
		}

		@Override
		protected void func_70037_a(CompoundNBT compound) {
			// The owner is optional in saved data, and without it the barrage loads with an empty
			// owner. Every other key is required and checked, and a missing or invalid one throws
			// rather than falling back to a default.
			this.field_70180_af.func_187227_b(OWNER_UUID,
					compound.func_186855_b("Owner") ? Optional.of(compound.func_186857_a("Owner")) : Optional.empty());
			this.field_70180_af.func_187227_b(DURATION, requireDurationTicks(readRequiredInt(compound, "Duration"), "save data"));
			this.field_70180_af.func_187227_b(VISUAL_SEED, readRequiredInt(compound, "VisualSeed"));
			Vector3d direction = requireDirection(new Vector3d(readRequiredFloat(compound, "DirX"), readRequiredFloat(compound, "DirY"),
					readRequiredFloat(compound, "DirZ")), "save data");
			this.field_70180_af.func_187227_b(DIR_X, (float) direction.field_72450_a);
			this.field_70180_af.func_187227_b(DIR_Y, (float) direction.field_72448_b);
			this.field_70180_af.func_187227_b(DIR_Z, (float) direction.field_72449_c);
			this.field_70180_af.func_187227_b(RANGE, requireRange(readRequiredFloat(compound, "Range"), "save data"));
			// Values outside 6 to 38 throw. 38 itself is accepted and means the schedule has
			// finished.
			this.nextPulseTick = requireNextPulseTick(readRequiredInt(compound, "NextPulseTick"), "save data");
		}

		@Override
		protected void func_213281_b(CompoundNBT compound) {
			Optional<UUID> ownerUuid = getOwnerUuid();
			// The owner is written only when present, matching the optional read in func_70037_a.
			if (ownerUuid.isPresent())
				compound.func_186854_a("Owner", ownerUuid.get());
			compound.func_74768_a("Duration", getDurationTicks());
			compound.func_74768_a("VisualSeed", getVisualSeed());
			Vector3d direction = getLockedDirection();
			compound.func_74776_a("DirX", (float) direction.field_72450_a);
			compound.func_74776_a("DirY", (float) direction.field_72448_b);
			compound.func_74776_a("DirZ", (float) direction.field_72449_c);
			compound.func_74776_a("Range", getRange());
			compound.func_74768_a("NextPulseTick", this.nextPulseTick);
		}

		public Optional<UUID> getOwnerUuid() {
			return this.field_70180_af.func_187225_a(OWNER_UUID);
		}

		/**
		 * Returns null whenever field_70170_p is not a ServerWorld, as well as when no UUID is set
		 * or no live owner is found.
		 */
		public LivingEntity getOwnerEntity() {
			Optional<UUID> ownerUuid = getOwnerUuid();
			if (ownerUuid.isPresent() && this.field_70170_p instanceof ServerWorld)
				return JutsuOwnerLifecycle.findLiveLivingOwner((ServerWorld) this.field_70170_p, ownerUuid.get());
			return null;
		}

		/**
		 * Each getter checks the synced value again on every read, so a bad value throws where it
		 * is used instead of being drawn or pulsed with.
		 */
		public int getDurationTicks() {
			return requireDurationTicks(this.field_70180_af.func_187225_a(DURATION), "runtime state");
		}

		public int getVisualSeed() {
			return this.field_70180_af.func_187225_a(VISUAL_SEED);
		}

		/**
		 * Returns the stored floats after they pass through requireDirection, and so through
		 * aimedDirection again, not the floats as stored.
		 */
		public Vector3d getLockedDirection() {
			return requireDirection(new Vector3d(this.field_70180_af.func_187225_a(DIR_X), this.field_70180_af.func_187225_a(DIR_Y),
					this.field_70180_af.func_187225_a(DIR_Z)), "runtime state");
		}

		public float getRange() {
			return requireRange(this.field_70180_af.func_187225_a(RANGE), "runtime state");
		}

		/**
		 * The origin and direction are checked before anything is written; the range is checked as
		 * it is stored, and then the entity moves to the origin.
		 */
		public void updateBarrageAim(Vector3d origin, Vector3d direction, float range) {
			Vector3d safeOrigin = requireVector(origin, "live aim origin");
			Vector3d safeDirection = requireDirection(direction, "live aim direction");
			this.field_70180_af.func_187227_b(DIR_X, (float) safeDirection.field_72450_a);
			this.field_70180_af.func_187227_b(DIR_Y, (float) safeDirection.field_72448_b);
			this.field_70180_af.func_187227_b(DIR_Z, (float) safeDirection.field_72449_c);
			this.field_70180_af.func_187227_b(RANGE, requireRange(range, "live aim range"));
			this.func_70107_b(safeOrigin.field_72450_a, safeOrigin.field_72448_b, safeOrigin.field_72449_c);
		}

		/**
		 * Does nothing once field_70128_L is set or where field_72995_K is true, so repeated
		 * suppression calls have no further effect.
		 */
		public void cancelByAreaSuppression() {
			if (!this.field_70170_p.field_72995_K && !this.field_70128_L) {
				this.func_213317_d(Vector3d.field_186680_a);
				this.func_70106_y();
			}
		}

		/**
		 * Fraction of the full duration elapsed, clamped to 0 to 1. Duration is at least 1, so the
		 * division is defined. Example: age 23 with partialTicks 0 and duration 46 gives 0.5.
		 */
		public float getProgress(float partialTicks) {
			return MathHelper.func_76131_a((this.field_70173_aa + partialTicks) / getDurationTicks(), 0F, 1F);
		}

		/**
		 * Fraction of the 32-unit pulse window that starts at age 6, rising from 0 at age 6 to 1
		 * at age 38, the same span nextPulseTick covers. Example: age 22 gives (22 - 6) / 32 =
		 * 0.5.
		 */
		public float getFiringProgress(float partialTicks) {
			return MathHelper.func_76131_a((this.field_70173_aa + partialTicks - 6F) / 32F, 0F, 1F);
		}

		/**
		 * Throws when the key is missing or fails the TAG_ANY_NUMERIC check, so partial save data
		 * cannot load quietly.
		 */
		private static int readRequiredInt(CompoundNBT compound, String key) {
			if (!compound.func_150297_b(key, TAG_ANY_NUMERIC))
				throw new IllegalStateException("Shark Bullet Barrage save data is missing numeric " + key);
			return compound.func_74762_e(key);
		}

		private static float readRequiredFloat(CompoundNBT compound, String key) {
			if (!compound.func_150297_b(key, TAG_ANY_NUMERIC))
				throw new IllegalStateException("Shark Bullet Barrage save data is missing numeric " + key);
			return compound.func_74760_g(key);
		}

		/**
		 * Two overloads, one for the synced Optional and one for the raw UUID read from a packet.
		 * Both throw and name the source.
		 */
		private static UUID requireOwnerUuid(Optional<UUID> ownerUuid, String source) {
			if (!ownerUuid.isPresent())
				throw new IllegalStateException("Shark Bullet Barrage is missing owner UUID for " + source);
			return ownerUuid.get();
		}

		private static UUID requireOwnerUuid(UUID ownerUuid, String source) {
			if (ownerUuid == null)
				throw new IllegalStateException("Shark Bullet Barrage is missing owner UUID for " + source);
			return ownerUuid;
		}

		/**
		 * There is only a lower bound; any duration of 1 or more is accepted.
		 */
		private static int requireDurationTicks(int duration, String source) {
			if (duration < 1)
				throw new IllegalStateException("Invalid Shark Bullet Barrage duration from " + source + ": " + duration);
			return duration;
		}

		private static int requireNextPulseTick(int nextPulseTick, String source) {
			int maxPulseTick = 38;
			if (nextPulseTick < 6 || nextPulseTick > maxPulseTick) {
				throw new IllegalStateException(
						"Invalid Shark Bullet Barrage next pulse tick from " + source + ": " + nextPulseTick);
			}
			return nextPulseTick;
		}

		/**
		 * Rejects null, any non-finite component, and squared length below 0.000001 (length below
		 * 0.001), then hands the vector to aimedDirection. Example: (0, 0, 0.0005) has squared
		 * length 2.5e-7 and throws.
		 */
		private static Vector3d requireDirection(Vector3d direction, String source) {
			// The ternary keeps func_189985_c from being called on null. The null case is then
			// rejected by the first test below.
			double lengthSquared = direction == null ? 0D : direction.func_189985_c();
			if (direction == null || !Double.isFinite(direction.field_72450_a) || !Double.isFinite(direction.field_72448_b)
					|| !Double.isFinite(direction.field_72449_c) || !Double.isFinite(lengthSquared) || lengthSquared < 0.000001D) {
				throw new IllegalStateException("Invalid Shark Bullet Barrage direction from " + source);
			}
			return SharkBulletCastHelper.aimedDirection(direction);
		}

		/**
		 * Only checks that the vector exists and its components are finite. Unlike
		 * requireDirection, it allows zero and returns the vector unchanged.
		 */
		private static Vector3d requireVector(Vector3d vector, String source) {
			if (vector == null || !Double.isFinite(vector.field_72450_a) || !Double.isFinite(vector.field_72448_b)
					|| !Double.isFinite(vector.field_72449_c)) {
				throw new IllegalStateException("Invalid Shark Bullet Barrage vector from " + source);
			}
			return vector;
		}

		/**
		 * Rejects NaN, infinities, zero and negative ranges.
		 */
		private static float requireRange(float range, String source) {
			if (!Float.isFinite(range) || range <= 0F)
				throw new IllegalStateException("Invalid Shark Bullet Barrage range from " + source + ": " + range);
			return range;
		}

		/**
		 * Box from the entity position to end, which is the position plus the locked direction
		 * times range, grown by 8.5 on every side to hold the arcs' sideways and raised offsets.
		 * Example: if the locked direction is (0, 0, 1), position (0, 0, 0) with range 20 gives
		 * (-8.5, -8.5, -8.5) to (8.5, 8.5, 28.5).
		 */
		@Override
		public AxisAlignedBB func_184177_bl() {
			Vector3d origin = this.func_213303_ch();
			Vector3d end = origin.func_178787_e(getLockedDirection().func_186678_a(getRange()));
			double grow = 8.5D;
			return new AxisAlignedBB(Math.min(origin.field_72450_a, end.field_72450_a), Math.min(origin.field_72448_b, end.field_72448_b),
					Math.min(origin.field_72449_c, end.field_72449_c), Math.max(origin.field_72450_a, end.field_72450_a),
					Math.max(origin.field_72448_b, end.field_72448_b), Math.max(origin.field_72449_c, end.field_72449_c)).func_186662_g(grow);
		}

		@Override
		public boolean func_70112_a(double distance) {
			// The argument is compared with 180 * 180 = 32400, so it is treated as a squared
			// distance.
			double range = 180D;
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

		/**
		 * Returns false for every damage source and amount.
		 */
		@Override
		public boolean func_70097_a(DamageSource source, float amount) {
			return false;
		}

		/**
		 * Builds a frame from the locked direction and walks the 24 arcs in index order with one
		 * budget of 46 particles per call. Once the budget is spent the call returns, so
		 * lower-numbered arcs are served first. Outside ages 6 to duration + 2, nothing is drawn.
		 */
		private void spawnClientArcParticles() {
			float age = this.field_70173_aa;
			if (age < 6F || age > getDurationTicks() + 2)
				return;
			Vector3d forward = getLockedDirection();
			Vector3d right = rightFrom(forward);
			Vector3d up = safeNormalize(forward.func_72431_c(right));
			int seed = getVisualSeed();
			int budget = 46;
			for (int arc = 0; arc < ARC_COUNT; arc++) {
				// Start times are spread 4/3 apart from 6, so arc 23 starts near 36.7 and the
				// starts span the 32-unit pulse window.
				float localAge = age - getArcStartTick(seed, arc);
				// Splashes are tried before the travel-window skip. JutsuVisualBudget limits them,
				// not the local budget.
				if (isHeroArc(arc))
					spawnArcSplashes(forward, right, up, arc, seed, localAge);
				// An arc is drawn from its start until 3 after arrival, that is, for local ages 0
				// to 14.
				if (localAge < 0F || localAge > ARC_TRAVEL_TICKS + 3F)
					continue;
				// Eased progress. At local age 5.5 the raw fraction 0.5 stays 0.5; at 2.75 the
				// fraction 0.25 becomes 0.15625.
				float progress = smooth(MathHelper.func_76131_a(localAge / ARC_TRAVEL_TICKS, 0F, 1F));
				BezierPath path = buildClientArcPath(forward, right, up, getRange(), arc, seed);
				Vector3d center = cubic(path.p0, path.p1, path.p2, path.p3, progress);
				Vector3d tangent = safeNormalize(cubicTangent(path.p0, path.p1, path.p2, path.p3, progress));
				Vector3d side = rightFrom(tangent);
				Vector3d normal = safeNormalize(tangent.func_72431_c(side));
				// Sideways wobble of at most 0.12, applied only to the ghost-wake position. Hero
				// arcs sample the path directly.
				double wave = Math.sin(localAge * 0.75F + arc * 0.82F + seed * 0.001F) * 0.12D;
				Vector3d position = this.func_213303_ch().func_178787_e(center).func_178787_e(side.func_186678_a(wave));
				if (isHeroArc(arc)) {
					budget = emitHeroWake(this.func_213303_ch(), path, tangent, side, normal, arc, seed, localAge, budget);
				} else if (budget > 4 && (this.field_70173_aa + arc) % 2 == 0) {
					budget = emitGhostWake(position, tangent, side, normal, arc, seed, budget);
				}
				if (budget <= 0)
					return;
			}
		}

		/**
		 * Fires one splash when the arc launches (local age 0 up to 1) and one when it arrives (11
		 * up to 12). Each window is one unit wide, so whole-number ages land in it at most once
		 * per arc.
		 */
		private void spawnArcSplashes(Vector3d forward, Vector3d right, Vector3d up, int arc, int seed, float localAge) {
			boolean leap = localAge >= 0F && localAge < 1F;
			boolean arrive = localAge >= ARC_TRAVEL_TICKS && localAge < ARC_TRAVEL_TICKS + 1F;
			if (!leap && !arrive)
				return;
			BezierPath path = buildClientArcPath(forward, right, up, getRange(), arc, seed);
			float at = leap ? 0F : 1F;
			Vector3d point = this.func_213303_ch().func_178787_e(cubic(path.p0, path.p1, path.p2, path.p3, at));
			Vector3d tangent = safeNormalize(cubicTangent(path.p0, path.p1, path.p2, path.p3, at));
			// The key differs per arc and between leap and arrival, and a refused request skips
			// the splash entirely.
			if (!JutsuVisualBudget.tryConsumeAmbient(this.field_70170_p, point, seed + arc * 7 + (leap ? 1 : 2)))
				return;
			int profile = leap ? 4 : 2;
			// Leap splashes point along the path. Arrival splashes point mostly upward, tilted
			// back against the direction of travel by the -0.6 tangent term.
			Vector3d axis = leap ? tangent : safeNormalize(tangent.func_186678_a(-0.6D).func_72441_c(0D, 1D, 0D));
			float size = leap ? 0.9F : 1.05F;
			// Java binds * before ^, so this is seed ^ (arc * -1640531535) ^ a constant for leap
			// or arrival. The multiplication wraps on overflow.
			int burstSeed = seed ^ arc * -1640531535 ^ (leap ? 0x51 : 0x77);
			// Copied to a local so the client-only lambda can capture it.
			World world = this.field_70170_p;
			DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
					() -> () -> WaterBurstClientEffects.spawnIn(world, profile, point, axis, size, burstSeed));
		}

		/**
		 * Draws up to 11 particles: at most 7 trail flakes from 4 trailing samples, one foam
		 * crest, two spray drops on alternating calls and one wake particle on every fifth call.
		 * Returns what is left of the budget for the next arc.
		 */
		private int emitHeroWake(Vector3d origin, BezierPath path, Vector3d tangent, Vector3d side, Vector3d normal, int arc, int seed,
				float localAge, int budget) {
			if (budget <= 0)
				return budget;
			for (int sample = 0; sample < 4 && budget > 0; sample++) {
				// Each sample looks further back along the arc by a per-arc spacing of 0.70 to
				// 0.88. Example: local age 5 with spacing 0.79 gives history ages 4.72, 3.93, 3.14
				// and 2.35. A sample that would fall before launch is skipped.
				float historyAge = localAge - 0.28F - sample * (0.70F + (float) random01(seed, arc, 70) * 0.18F);
				if (historyAge < 0F)
					continue;
				float historyProgress = smooth(MathHelper.func_76131_a(historyAge / ARC_TRAVEL_TICKS, 0F, 1F));
				Vector3d historyCenter = origin.func_178787_e(cubic(path.p0, path.p1, path.p2, path.p3, historyProgress));
				Vector3d historyTangent = safeNormalize(cubicTangent(path.p0, path.p1, path.p2, path.p3, historyProgress));
				Vector3d historySide = rightFrom(historyTangent);
				Vector3d historyNormal = safeNormalize(historyTangent.func_72431_c(historySide));
				// The tail sits behind the sampled point, 0.26 back for sample 0 and 0.18 further
				// for each older sample.
				Vector3d tail = historyCenter.func_178788_d(historyTangent.func_186678_a(0.26D + sample * 0.18D))
						.func_178787_e(historyNormal.func_186678_a(0.015D));
				// Samples 0 to 2 emit two flakes and sample 3 emits one. The loop header takes one
				// from the budget for each flake.
				int flakes = sample < 3 ? 2 : 1;
				for (int flake = 0; flake < flakes && budget > 0; flake++, budget--) {
					double sideJitter = (random01(seed, arc + sample * 5 + flake, 72) - 0.5D) * (0.34D + sample * 0.08D);
					double upJitter = (random01(seed, arc + sample * 5 + flake, 73) - 0.5D) * 0.12D;
					Vector3d point = tail.func_178787_e(historySide.func_186678_a(sideJitter))
							.func_178787_e(historyNormal.func_186678_a(upJitter));
					double backSpeed = 0.025D + random01(seed, arc + sample * 5 + flake, 74) * 0.025D;
					double sideSpeed = (random01(seed, arc + sample * 5 + flake, 75) - 0.5D) * 0.035D;
					double lift = -0.012D + (random01(seed, arc + sample * 5 + flake, 76) - 0.5D) * 0.008D;
					Vector3d velocity = historyTangent.func_186678_a(-backSpeed).func_178787_e(historySide.func_186678_a(sideSpeed))
							.func_178787_e(historyNormal.func_186678_a(lift));
					this.field_70170_p.func_195594_a(SharkBulletWaterTrailParticle.particle, point.field_72450_a, point.field_72448_b,
							point.field_72449_c, velocity.field_72450_a, velocity.field_72448_b, velocity.field_72449_c);
				}
			}
			float currentProgress = smooth(MathHelper.func_76131_a(localAge / ARC_TRAVEL_TICKS, 0F, 1F));
			Vector3d position = origin.func_178787_e(cubic(path.p0, path.p1, path.p2, path.p3, currentProgress));
			if (budget > 0) {
				// Foam crest placed 0.54 ahead of the current point along the tangent.
				Vector3d crest = position.func_178787_e(tangent.func_186678_a(0.54D)).func_178787_e(normal.func_186678_a(0.04D))
						.func_178787_e(side.func_186678_a((random01(seed, arc, 80) - 0.5D) * 0.18D));
				Vector3d foamVelocity = tangent.func_186678_a(-0.012D).func_178787_e(side.func_186678_a(0.014D))
						.func_178787_e(normal.func_186678_a(0.004D));
				this.field_70170_p.func_195594_a(SharkBulletFoamParticle.particle, crest.field_72450_a, crest.field_72448_b,
						crest.field_72449_c, foamVelocity.field_72450_a, foamVelocity.field_72448_b, foamVelocity.field_72449_c);
				budget--;
			}
			if (budget > 0 && (this.field_70173_aa + arc) % 2 == 0) {
				for (int i = 0; i < 2 && budget > 0; i++, budget--) {
					// The sign is a fixed +1 or -1 times a seeded coin flip drawn separately for
					// each drop, so the two drops can land on the same side.
					double sideSign = (i == 0 ? 1D : -1D) * (random01(seed, arc + i, 54) > 0.5D ? 1D : -1D);
					Vector3d spray = position.func_178787_e(side.func_186678_a(sideSign * (0.26D + random01(seed, arc + i, 55) * 0.14D)))
							.func_178788_d(tangent.func_186678_a(0.12D + i * 0.12D));
					Vector3d sprayVelocity = side.func_186678_a(sideSign * 0.032D).func_178788_d(tangent.func_186678_a(0.018D))
							.func_178787_e(normal.func_186678_a(0.012D + random01(seed, arc + i, 56) * 0.008D));
					this.field_70170_p.func_195594_a(SharkBulletSprayParticle.particle, spray.field_72450_a, spray.field_72448_b, spray.field_72449_c,
							sprayVelocity.field_72450_a, sprayVelocity.field_72448_b, sprayVelocity.field_72449_c);
				}
			}
			// One wake particle on one call in five, about 0.62 behind the current point with a
			// small sine wobble.
			if (budget > 0 && (this.field_70173_aa + arc) % 5 == 2) {
				Vector3d wake = position.func_178788_d(tangent.func_186678_a(0.62D + Math.sin(localAge * 0.7F) * 0.06D))
						.func_178787_e(side.func_186678_a((random01(seed, arc, 57) - 0.5D) * 0.28D));
				Vector3d wakeVelocity = tangent.func_186678_a(-0.006D).func_178787_e(side.func_186678_a(0.01D))
						.func_178787_e(normal.func_186678_a(0.002D));
				this.field_70170_p.func_195594_a(SharkBulletWakeParticle.particle, wake.field_72450_a, wake.field_72448_b, wake.field_72449_c,
						wakeVelocity.field_72450_a, wakeVelocity.field_72448_b, wakeVelocity.field_72449_c);
				budget--;
			}
			return budget;
		}

		/**
		 * Lighter trail for non-hero arcs: one trail particle, one drip if budget remains, and
		 * foam on every fourth call while more than 4 remain. Returns the remaining budget.
		 */
		private int emitGhostWake(Vector3d position, Vector3d tangent, Vector3d side, Vector3d normal, int arc, int seed, int budget) {
			Vector3d tail = position.func_178788_d(tangent.func_186678_a(0.58D + random01(seed, arc, 61) * 0.42D))
					.func_178787_e(side.func_186678_a((random01(seed, arc, 62) - 0.5D) * 0.32D))
					.func_178787_e(normal.func_186678_a(0.01D));
			Vector3d trailVelocity = tangent.func_186678_a(-0.018D).func_178787_e(side.func_186678_a((random01(seed, arc, 64) - 0.5D) * 0.025D))
					.func_178787_e(normal.func_186678_a(-0.006D + (random01(seed, arc, 66) - 0.5D) * 0.004D));
			this.field_70170_p.func_195594_a(SharkBulletWaterTrailParticle.particle, tail.field_72450_a, tail.field_72448_b, tail.field_72449_c,
					trailVelocity.field_72450_a, trailVelocity.field_72448_b, trailVelocity.field_72449_c);
			budget--;
			if (budget > 0) {
				Vector3d drip = tail.func_178788_d(tangent.func_186678_a(0.18D + random01(seed, arc, 67) * 0.24D))
						.func_178787_e(side.func_186678_a((random01(seed, arc, 68) - 0.5D) * 0.26D));
				Vector3d dripVelocity = tangent.func_186678_a(-0.022D).func_178787_e(side.func_186678_a((random01(seed, arc, 69) - 0.5D) * 0.018D))
						.func_178787_e(normal.func_186678_a(-0.008D));
				this.field_70170_p.func_195594_a(SharkBulletWaterTrailParticle.particle, drip.field_72450_a, drip.field_72448_b, drip.field_72449_c,
						dripVelocity.field_72450_a, dripVelocity.field_72448_b, dripVelocity.field_72449_c);
				budget--;
			}
			if (budget > 4 && (this.field_70173_aa + arc) % 4 == 0) {
				Vector3d foam = tail.func_178787_e(tangent.func_186678_a(0.36D))
						.func_178787_e(side.func_186678_a((random01(seed, arc, 63) - 0.5D) * 0.24D));
				Vector3d foamVelocity = tangent.func_186678_a(0.018D).func_178787_e(normal.func_186678_a(0.002D));
				this.field_70170_p.func_195594_a(SharkBulletFoamParticle.particle, foam.field_72450_a, foam.field_72448_b, foam.field_72449_c,
						foamVelocity.field_72450_a, foamVelocity.field_72448_b, foamVelocity.field_72449_c);
				budget--;
			}
			return budget;
		}

		/**
		 * The jitter is (r - 0.5) * 0.58, at most 0.29 either way, so neighbouring starts, which
		 * are 4/3 apart, keep their order. Example: arc 3 starts between 9.71 and 10.29.
		 */
		private static float getArcStartTick(int seed, int arc) {
			float spacing = 1.3333334F;
			return 6F + arc * spacing + (float) (random01(seed, arc, 2) - 0.5D) * 0.58F;
		}

		private static boolean isHeroArc(int arc) {
			for (int heroArc : HERO_ARCS) {
				if (heroArc == arc)
					return true;
			}
			return false;
		}

		/**
		 * Returns control points in the forward/right/up frame, relative to the entity position.
		 * Each arc starts 0.45 to 1.35 ahead and ends at 74% to 95% of range, but never nearer
		 * than 8. style = arc % 9 picks one of nine shapes, so arcs 0, 9 and 18 share style 0 but
		 * get different noise through the arc index.
		 */
		private static BezierPath buildClientArcPath(Vector3d forward, Vector3d right, Vector3d up, float range, int arc, int seed) {
			int style = arc % 9;
			// +1 for styles 1, 3, 6 and 8 and -1 otherwise. Only style 5, style 6 and the default
			// (reached only by style 8) read it, so style 5 always uses -1.
			double sideSign = style == 1 || style == 3 || style == 6 || style == 8 ? 1D : -1D;
			double sideStart;
			double sideEnd;
			double heightStart;
			double heightEnd;
			double controlSide;
			double controlLift;
			switch (style) {
			// Styles 0 and 1 mirror each other: they start high and 5.2 to 6.0 to one side, then
			// end near the centre line. Styles 2 and 3 start slightly below the entity and 4.5 to
			// 5.2 out.
			case 0:
				sideStart = -5.2D - random01(seed, arc, 5) * 0.8D;
				sideEnd = -0.6D + random01(seed, arc, 6) * 1.0D;
				heightStart = 1.3D + random01(seed, arc, 7) * 0.7D;
				heightEnd = 0.14D + random01(seed, arc, 8) * 0.36D;
				controlSide = 1.8D;
				controlLift = 0.44D;
				break;
			case 1:
				sideStart = 5.2D + random01(seed, arc, 9) * 0.8D;
				sideEnd = -0.4D + random01(seed, arc, 10) * 1.0D;
				heightStart = 1.3D + random01(seed, arc, 11) * 0.7D;
				heightEnd = 0.14D + random01(seed, arc, 12) * 0.36D;
				controlSide = -1.8D;
				controlLift = 0.44D;
				break;
			case 2:
				sideStart = -4.5D - random01(seed, arc, 13) * 0.7D;
				sideEnd = 0.7D + random01(seed, arc, 14) * 1.0D;
				heightStart = -0.28D + random01(seed, arc, 15) * 0.18D;
				heightEnd = -0.1D + random01(seed, arc, 16) * 0.26D;
				controlSide = 2.6D;
				controlLift = 0.26D;
				break;
			case 3:
				sideStart = 4.5D + random01(seed, arc, 17) * 0.7D;
				sideEnd = -1.7D + random01(seed, arc, 18) * 1.0D;
				heightStart = -0.28D + random01(seed, arc, 19) * 0.18D;
				heightEnd = -0.1D + random01(seed, arc, 20) * 0.26D;
				controlSide = -2.6D;
				controlLift = 0.26D;
				break;
			// Style 4 starts within 0.7 of the centre line and rises from below the entity to
			// above it.
			case 4:
				sideStart = (random01(seed, arc, 21) - 0.5D) * 1.4D;
				sideEnd = (random01(seed, arc, 22) - 0.5D) * 1.9D;
				heightStart = -0.36D + random01(seed, arc, 23) * 0.18D;
				heightEnd = 0.26D + random01(seed, arc, 24) * 0.32D;
				controlSide = (random01(seed, arc, 25) - 0.5D) * 1.1D;
				controlLift = 0.42D;
				break;
			case 5:
				sideStart = sideSign * (3.0D + random01(seed, arc, 26) * 2.0D);
				sideEnd = -sideSign * (0.6D + random01(seed, arc, 27) * 1.5D);
				heightStart = 0.42D + random01(seed, arc, 28) * 0.58D;
				heightEnd = 0.08D + random01(seed, arc, 29) * 0.32D;
				controlSide = -sideStart * 0.32D;
				controlLift = 0.34D;
				break;
			case 6:
				sideStart = sideSign * (3.8D + random01(seed, arc, 30) * 1.8D);
				sideEnd = sideSign * (0.2D + random01(seed, arc, 31) * 1.0D);
				heightStart = 0.6D + random01(seed, arc, 32) * 0.75D;
				heightEnd = 0.0D + random01(seed, arc, 33) * 0.3D;
				controlSide = -sideSign * 1.4D;
				controlLift = 0.38D;
				break;
			case 7:
				sideStart = (random01(seed, arc, 30) - 0.5D) * 1.2D;
				sideEnd = (random01(seed, arc, 31) - 0.5D) * 0.62D;
				heightStart = -0.16D + random01(seed, arc, 32) * 0.28D;
				heightEnd = -0.04D + random01(seed, arc, 33) * 0.22D;
				controlSide = (random01(seed, arc, 39) - 0.5D) * 0.48D;
				controlLift = 0.18D;
				break;
			default:
				sideStart = sideSign * (0.55D + random01(seed, arc, 40) * 0.95D);
				sideEnd = -sideSign * (random01(seed, arc, 41) * 0.55D);
				heightStart = 0.08D + random01(seed, arc, 42) * 0.5D;
				heightEnd = -0.02D + random01(seed, arc, 43) * 0.24D;
				controlSide = -sideSign * (0.2D + random01(seed, arc, 44) * 0.46D);
				controlLift = 0.24D;
				break;
			}
			double startForward = 0.45D + random01(seed, arc, 34) * 0.90D;
			// Example: range 20 with noise 0.5 gives 20 * 0.845 = 16.9, while range 5 gives the
			// minimum of 8.
			double endForward = Math.max(8D, range * (0.74D + random01(seed, arc, 35) * 0.21D));
			Vector3d p0 = right.func_186678_a(sideStart).func_178787_e(up.func_186678_a(heightStart)).func_178787_e(forward.func_186678_a(startForward));
			Vector3d p3 = right.func_186678_a(sideEnd).func_178787_e(up.func_186678_a(heightEnd)).func_178787_e(forward.func_186678_a(endForward));
			// The inner control points sit at 20-28% and 58-72% of the end distance. p1 is pushed
			// by controlSide, and p2 carries 0.54 of it, which bends the curve.
			Vector3d p1 = right.func_186678_a(sideStart * 0.78D + controlSide)
					.func_178787_e(up.func_186678_a(heightStart + controlLift)).func_178787_e(forward.func_186678_a(endForward * (0.20D + random01(seed, arc, 36) * 0.08D)));
			Vector3d p2 = right.func_186678_a(sideEnd + controlSide * 0.54D)
					.func_178787_e(up.func_186678_a(heightEnd + controlLift * (0.42D + random01(seed, arc, 37) * 0.36D)))
					.func_178787_e(forward.func_186678_a(endForward * (0.58D + random01(seed, arc, 38) * 0.14D)));
			return new BezierPath(p0, p1, p2, p3);
		}

		/**
		 * Cubic Bezier in Bernstein form: t = 0 returns p0 and t = 1 returns p3.
		 */
		private static Vector3d cubic(Vector3d p0, Vector3d p1, Vector3d p2, Vector3d p3, float t) {
			double u = 1D - t;
			double tt = (double) t * t;
			double uu = u * u;
			double uuu = uu * u;
			double ttt = tt * t;
			return p0.func_186678_a(uuu).func_178787_e(p1.func_186678_a(3D * uu * t)).func_178787_e(p2.func_186678_a(3D * u * tt))
					.func_178787_e(p3.func_186678_a(ttt));
		}

		/**
		 * Derivative of the curve, not normalized; at t = 0 it equals 3 * (p1 - p0). Callers pass
		 * it through safeNormalize.
		 */
		private static Vector3d cubicTangent(Vector3d p0, Vector3d p1, Vector3d p2, Vector3d p3, float t) {
			double u = 1D - t;
			return p1.func_178788_d(p0).func_186678_a(3D * u * u).func_178787_e(p2.func_178788_d(p1).func_186678_a(6D * u * t))
					.func_178787_e(p3.func_178788_d(p2).func_186678_a(3D * t * t));
		}

		/**
		 * Builds (z, 0, -x) from the horizontal direction and falls back to (1, 0, 0) when that is
		 * near zero. Example: if horizontalDirection yields (0, 0, 1), right is (1, 0, 0).
		 */
		private static Vector3d rightFrom(Vector3d forward) {
			Vector3d planar = SharkBulletCastHelper.horizontalDirection(forward);
			Vector3d right = new Vector3d(planar.field_72449_c, 0D, -planar.field_72450_a);
			if (right.func_189985_c() < 0.000001D)
				right = new Vector3d(1D, 0D, 0D);
			return right.func_72432_b();
		}

		/**
		 * Smoothstep 3t^2 - 2t^3 on the clamped input, so progress starts and ends with zero
		 * slope.
		 */
		private static float smooth(float progress) {
			float t = MathHelper.func_76131_a(progress, 0F, 1F);
			return t * t * (3F - 2F * t);
		}

		// Deterministic xorshift-based noise in [0, 1] so every client draws the same arcs for a seed
		private static double random01(int seed, int index, int salt) {
			// The multiplications overflow and wrap as part of the mixing. The final mask keeps 24
			// bits and divides by 2^24 - 1, so both 0 and 1 can come out.
			int value = seed ^ index * 73428767 ^ salt * 912931;
			value ^= value << 13;
			value ^= value >>> 17;
			value ^= value << 5;
			return (value & 0xFFFFFF) / 16777215D;
		}

		/**
		 * Returns (0, 0, 1) for null or for a squared length under 0.000001, so callers get a
		 * direction in every case.
		 */
		private static Vector3d safeNormalize(Vector3d vector) {
			if (vector == null || vector.func_189985_c() < 0.000001D)
				return new Vector3d(0D, 0D, 1D);
			return vector.func_72432_b();
		}

		/**
		 * The four control points of one arc, relative to the entity position. They are rebuilt
		 * from the seed on each use, so nothing is kept between calls.
		 */
		private static class BezierPath {
			private final Vector3d p0;
			private final Vector3d p1;
			private final Vector3d p2;
			private final Vector3d p3;

			private BezierPath(Vector3d p0, Vector3d p1, Vector3d p2, Vector3d p3) {
				this.p0 = p0;
				this.p1 = p1;
				this.p2 = p2;
				this.p3 = p3;
			}
		}
	}
}
