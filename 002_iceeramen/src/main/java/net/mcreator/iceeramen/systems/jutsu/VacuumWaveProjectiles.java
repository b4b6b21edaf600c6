/*
 * Defines and registers an entity type for a no-pickup wind projectile built on the vanilla arrow
 * base, with velocity updates on, tracking range 96 and update interval 3. Each projectile keeps
 * local copies of its visual seed, flight ticks, origin and direction, and mirrors them into
 * registered synced data entries; the getters read the synced values back, validate them and
 * overwrite the local copies. The caster is remembered by entity id and UUID and re-resolved on
 * demand, and a redirect can hand the projectile to a new owner. Extra spawn data is written and
 * read in one fixed field order, and the same state is saved to and loaded from NBT. Each tick
 * runs a lifecycle check, the inherited arrow tick and then WindReleaseCastHelper.tickVacuumWave.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.UUID;

import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.projectile.AbstractArrowEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.math.EntityRayTraceResult;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

public final class VacuumWaveProjectiles {
	/**
	 * Built once during class initialisation; the spawn-packet constructor and the client factory
	 * both depend on this field.
	 */
	public static final EntityType<VacuumWaveProjectile> VACUUM_WAVE = registerVacuumWave();

	private VacuumWaveProjectiles() {
	}

	private static EntityType<VacuumWaveProjectile> registerVacuumWave() {
		// The double cast through EntityType<?> gives the builder result the typed field's type;
		// setCustomClientFactory routes client-side creation through the constructor that takes
		// the spawn packet.
		return (EntityType<VacuumWaveProjectile>) (EntityType<?>) EntityType.Builder
				.<VacuumWaveProjectile>func_220322_a(VacuumWaveProjectile::new, EntityClassification.MISC)
				.setShouldReceiveVelocityUpdates(true).setTrackingRange(96).setUpdateInterval(3)
				.setCustomClientFactory(VacuumWaveProjectile::new).func_220321_a(1.25F, 1.25F)
				.func_206830_a("projectile_vacuum_wave").setRegistryName("projectile_vacuum_wave");
	}

	public static class VacuumWaveProjectile extends AbstractArrowEntity
			implements IEntityAdditionalSpawnData, RedirectableJutsuProjectile {
		/**
		 * Six of these eight entries are floats, so origin and direction are narrowed when synced;
		 * requireVector rejects components too large for a float before they get here.
		 */
		private static final DataParameter<Integer> VISUAL_SEED = EntityDataManager
				.<Integer>func_187226_a(VacuumWaveProjectile.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> FLIGHT_TICKS = EntityDataManager
				.<Integer>func_187226_a(VacuumWaveProjectile.class, DataSerializers.field_187192_b);
		private static final DataParameter<Float> DIR_X = EntityDataManager.<Float>func_187226_a(VacuumWaveProjectile.class,
				DataSerializers.field_187193_c);
		private static final DataParameter<Float> DIR_Y = EntityDataManager.<Float>func_187226_a(VacuumWaveProjectile.class,
				DataSerializers.field_187193_c);
		private static final DataParameter<Float> DIR_Z = EntityDataManager.<Float>func_187226_a(VacuumWaveProjectile.class,
				DataSerializers.field_187193_c);
		private static final DataParameter<Float> ORIGIN_X = EntityDataManager
				.<Float>func_187226_a(VacuumWaveProjectile.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> ORIGIN_Y = EntityDataManager
				.<Float>func_187226_a(VacuumWaveProjectile.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> ORIGIN_Z = EntityDataManager
				.<Float>func_187226_a(VacuumWaveProjectile.class, DataSerializers.field_187193_c);

		/**
		 * Zero means unset; getVisualSeed then falls back to the synced entry.
		 */
		private int visualSeed;
		/**
		 * tick increments this only when the world flag it checks is set; otherwise it changes
		 * only through prepareVacuumWave, redirectJutsuProjectile, loading and spawn data.
		 */
		public int flightTicks;
		private Vector3d origin = Vector3d.field_186680_a;
		/**
		 * Unit +Z default, matching the DIR_Z default of 1, so an unconfigured projectile still
		 * has a direction that requireDirection accepts.
		 */
		private Vector3d windDirection = new Vector3d(0.0D, 0.0D, 1.0D);
		/**
		 * -1 marks "no caster id"; requireCasterId rejects any negative id wherever one is written
		 * or read.
		 */
		private int casterId = -1;
		private UUID casterUuid;
		private UUID targetUuid;
		/**
		 * Records entities already struck so each one is handled once; hasHit, markHit and
		 * getPierceHits all go through it.
		 */
		private final WindReleaseCastHelper.HitMemory hitMemory = new WindReleaseCastHelper.HitMemory();

		/**
		 * The packet argument is not read; the type always comes from the static VACUUM_WAVE
		 * field.
		 */
		public VacuumWaveProjectile(FMLPlayMessages.SpawnEntity packet, World world) {
			super(VacuumWaveProjectiles.VACUUM_WAVE, world);
			// Every constructor disallows pickup, and tick sets it again each tick.
			this.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
		}

		public VacuumWaveProjectile(EntityType<? extends VacuumWaveProjectile> type, World world) {
			super(type, world);
			this.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
		}

		public VacuumWaveProjectile(EntityType<? extends VacuumWaveProjectile> type, double x, double y, double z,
				World world) {
			super(type, x, y, z, world);
			this.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
		}

		public VacuumWaveProjectile(EntityType<? extends VacuumWaveProjectile> type, LivingEntity entity, World world) {
			super(type, entity, world);
			this.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
		}

		@Override
		protected void func_70088_a() {
			// The parent's entries must be registered first; the defaults here only matter until
			// prepareVacuumWave, loading or spawn data overwrite them.
			super.func_70088_a();
			this.field_70180_af.func_187214_a(VISUAL_SEED, 0);
			this.field_70180_af.func_187214_a(FLIGHT_TICKS, 0);
			this.field_70180_af.func_187214_a(DIR_X, 0.0F);
			this.field_70180_af.func_187214_a(DIR_Y, 0.0F);
			this.field_70180_af.func_187214_a(DIR_Z, 1.0F);
			this.field_70180_af.func_187214_a(ORIGIN_X, 0.0F);
			this.field_70180_af.func_187214_a(ORIGIN_Y, 0.0F);
			this.field_70180_af.func_187214_a(ORIGIN_Z, 0.0F);
		}

		public void setVacuumWaveVisual(int seed) {
			this.visualSeed = seed;
			// Both copies are written so getVisualSeed has an answer whichever copy is consulted.
			this.field_70180_af.func_187227_b(VISUAL_SEED, seed);
		}

		public int getVisualSeed() {
			// Because zero counts as unset, a seed of 0 always reads the synced entry.
			return this.visualSeed != 0 ? this.visualSeed : this.field_70180_af.func_187225_a(VISUAL_SEED);
		}

		public void prepareVacuumWave(LivingEntity caster, LivingEntity target, Vector3d origin, Vector3d direction,
				float velocity, float inaccuracy) {
			// A missing caster or one from another world throws IllegalArgumentException; every
			// later check throws IllegalStateException.
			if (caster == null || caster.field_70170_p != this.field_70170_p) {
				throw new IllegalArgumentException(
						"Vacuum Wave projectile requires a caster in the projectile world.");
			}
			this.casterId = requireCasterId(caster.func_145782_y(), "configuration");
			this.casterUuid = caster.func_110124_au();
			// The target is optional and stored only as a UUID.
			this.targetUuid = target == null ? null : target.func_110124_au();
			this.origin = requireVector(origin, "configuration origin");
			// The direction comes back normalised, e.g. (0, 0, 2) is stored as (0, 0, 1); a
			// near-zero direction throws.
			this.windDirection = requireDirection(direction, "configuration direction");
			// Speed and inaccuracy are only checked here; their returned values are not used, and
			// the originals go to the launch call below.
			requireLaunchSpeed(velocity, "configuration");
			requireLaunchInaccuracy(inaccuracy, "configuration");
			// Resets both the local and the synced flight age, so a reused projectile starts again
			// from zero.
			this.flightTicks = 0;
			this.field_70180_af.func_187227_b(FLIGHT_TICKS, 0);
			this.syncOriginAndDirection();
			this.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
			this.func_189654_d(true);
			this.func_203045_n(true);
			// Starts 0.32 blocks along the normalised direction; e.g. origin (10, 64, 5) with
			// direction (1, 0, 0) places it at (10.32, 64, 5).
			this.func_70107_b(origin.field_72450_a + this.windDirection.field_72450_a * 0.32D,
					origin.field_72448_b + this.windDirection.field_72448_b * 0.32D,
					origin.field_72449_c + this.windDirection.field_72449_c * 0.32D);
			this.func_70186_c(this.windDirection.field_72450_a, this.windDirection.field_72448_b,
					this.windDirection.field_72449_c, velocity, inaccuracy);
			this.setRotationFromDirection(this.windDirection);
			// Two inherited flags are set as the last step, after position, motion and rotation
			// have been applied.
			this.field_70160_al = true;
			this.field_70133_I = true;
		}

		private void syncOriginAndDirection() {
			// Re-validating here means any invalid local state throws before anything is synced,
			// which is why load and readSpawnData call this last.
			this.windDirection = requireDirection(this.windDirection, "local direction");
			this.origin = requireVector(this.origin, "local origin");
			this.field_70180_af.func_187227_b(DIR_X, (float) this.windDirection.field_72450_a);
			this.field_70180_af.func_187227_b(DIR_Y, (float) this.windDirection.field_72448_b);
			this.field_70180_af.func_187227_b(DIR_Z, (float) this.windDirection.field_72449_c);
			this.field_70180_af.func_187227_b(ORIGIN_X, (float) this.origin.field_72450_a);
			this.field_70180_af.func_187227_b(ORIGIN_Y, (float) this.origin.field_72448_b);
			this.field_70180_af.func_187227_b(ORIGIN_Z, (float) this.origin.field_72449_c);
		}

		public Vector3d getWindDirection() {
			// Reads the synced floats, not the local field, and replaces the local copy with the
			// normalised result; a synced zero vector throws.
			Vector3d synced = new Vector3d(
					this.field_70180_af.func_187225_a(DIR_X),
					this.field_70180_af.func_187225_a(DIR_Y),
					this.field_70180_af.func_187225_a(DIR_Z));
			this.windDirection = requireDirection(synced, "synced direction");
			return this.windDirection;
		}

		public Vector3d getOrigin() {
			// Same pattern as getWindDirection, but the origin is only checked, not normalised.
			this.origin = requireVector(new Vector3d(
					this.field_70180_af.func_187225_a(ORIGIN_X),
					this.field_70180_af.func_187225_a(ORIGIN_Y),
					this.field_70180_af.func_187225_a(ORIGIN_Z)), "synced origin");
			return this.origin;
		}

		public float getFlightAge(float partialTicks) {
			// Takes the larger of the local and synced tick counts so the copy that lags behind
			// does not hold the age back; e.g. local 5, synced 7 and partialTicks 0.5 give 7.5.
			int age = Math.max(requireNonNegativeTicks(this.flightTicks, "local flight ticks"),
					requireNonNegativeTicks(
							this.field_70180_af.func_187225_a(FLIGHT_TICKS), "synced flight ticks"));
			return age + partialTicks;
		}

		public boolean hasHit(Entity entity) {
			return this.hitMemory.contains(entity);
		}

		public void markHit(Entity entity) {
			// The synced tick count is pushed only when add reports true, so a repeated hit on the
			// same entity does not re-sync.
			if (this.hitMemory.add(entity)) {
				this.field_70180_af.func_187227_b(FLIGHT_TICKS,
						requireNonNegativeTicks(this.flightTicks, "hit state"));
			}
		}

		public int getPierceHits() {
			return this.hitMemory.size();
		}

		public LivingEntity getVacuumWaveCaster() {
			// Resolution order is the current owner, then a UUID lookup when the world is a
			// ServerWorld, then the stored entity id; each success refreshes casterId and
			// casterUuid.
			LivingEntity caster = rememberLiveCaster(this.func_234616_v_());
			if (caster != null) {
				return caster;
			}
			if (this.casterUuid != null && this.field_70170_p instanceof ServerWorld) {
				caster = rememberLiveCaster(((ServerWorld) this.field_70170_p).func_217461_a(this.casterUuid));
				if (caster != null) {
					return caster;
				}
			}
			Entity stored = this.field_70170_p != null && this.casterId >= 0
					? this.field_70170_p.func_73045_a(this.casterId) : null;
			// Entity ids can be reused, so an id match whose UUID differs from the stored one
			// yields no caster.
			if (stored != null && this.casterUuid != null && !this.casterUuid.equals(stored.func_110124_au())) {
				return null;
			}
			return rememberLiveCaster(stored);
		}

		@Override
		public Entity getJutsuProjectileOwner() {
			return this.getVacuumWaveCaster();
		}

		@Override
		public boolean redirectJutsuProjectile(LivingEntity newOwner, Vector3d direction, double speed) {
			// Returns false without changing anything for a null owner, an owner in another world,
			// the checked world flag, or a speed that is not finite or not above zero.
			if (newOwner == null || newOwner.field_70170_p != this.field_70170_p || this.field_70170_p.field_72995_K
					|| !Double.isFinite(speed) || speed <= 0.0D) {
				return false;
			}
			// From here on state is overwritten; a direction that requireDirection rejects throws
			// after casterId has already been updated.
			this.casterId = requireCasterId(newOwner.func_145782_y(), "Silver Wheel redirect");
			this.casterUuid = newOwner.func_110124_au();
			this.targetUuid = null;
			this.func_212361_a(newOwner);
			// The new flight starts from the current position, and the target is dropped.
			this.origin = this.func_213303_ch();
			this.windDirection = requireDirection(direction, "Silver Wheel redirect direction");
			this.flightTicks = 0;
			this.field_70180_af.func_187227_b(FLIGHT_TICKS, 0);
			this.syncOriginAndDirection();
			this.func_189654_d(true);
			this.func_203045_n(true);
			// The motion is the normalised direction scaled by the result of the MathHelper call
			// with 0.9 and 3.8 as its other two arguments.
			this.func_213317_d(this.windDirection.func_186678_a(MathHelper.func_151237_a(speed, 0.9D, 3.8D)));
			this.setRotationFromDirection(this.windDirection);
			this.field_70133_I = true;
			return true;
		}

		private LivingEntity rememberLiveCaster(Entity candidate) {
			// Rejects anything that is not a living entity, fails either of the two alive checks,
			// or is in another world.
			if (!(candidate instanceof LivingEntity) || !candidate.func_70089_S() || candidate.field_70128_L
					|| candidate.field_70170_p != this.field_70170_p) {
				return null;
			}
			LivingEntity caster = (LivingEntity) candidate;
			this.casterId = caster.func_145782_y();
			this.casterUuid = caster.func_110124_au();
			// The owner is reassigned only when it differs, so repeated lookups do not keep
			// resetting it.
			if (this.func_234616_v_() != caster) {
				this.func_212361_a(caster);
			}
			return caster;
		}

		public boolean hasLandedInGround() {
			return this.field_70254_i;
		}

		public IPacket<?> func_213297_N() {
			// Building the spawn packet with NetworkHooks is what makes writeSpawnData and
			// readSpawnData run.
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		@Override
		public void func_213281_b(CompoundNBT compound) {
			// Called with 14.0 before the parent writes; load calls it again after the parent
			// reads, so the value is the same either way.
			this.func_70239_b(14.0D);
			super.func_213281_b(compound);
			compound.func_74768_a("VacuumWaveVisualSeed", this.getVisualSeed());
			compound.func_74768_a("VacuumWaveFlightTicks",
					requireNonNegativeTicks(this.flightTicks, "save flight ticks"));
			// Origin and direction are saved from the synced values via the getters, which throw
			// if they are invalid, as full doubles.
			Vector3d origin = this.getOrigin();
			compound.func_74780_a("VacuumWaveOriginX", origin.field_72450_a);
			compound.func_74780_a("VacuumWaveOriginY", origin.field_72448_b);
			compound.func_74780_a("VacuumWaveOriginZ", origin.field_72449_c);
			Vector3d direction = this.getWindDirection();
			compound.func_74780_a("VacuumWaveDirectionX", direction.field_72450_a);
			compound.func_74780_a("VacuumWaveDirectionY", direction.field_72448_b);
			compound.func_74780_a("VacuumWaveDirectionZ", direction.field_72449_c);
			// A negative id is left out, so loading keeps casterId at whatever it already was.
			if (this.casterId >= 0) {
				compound.func_74768_a("VacuumWaveCasterId", this.casterId);
			}
			if (this.casterUuid != null) {
				compound.func_186854_a("VacuumWaveCaster", this.casterUuid);
			}
			if (this.targetUuid != null) {
				compound.func_186854_a("VacuumWaveTarget", this.targetUuid);
			}
		}

		@Override
		public void func_70037_a(CompoundNBT compound) {
			// Every key is optional: a missing key keeps the current value, except the two UUIDs,
			// which become null when absent.
			super.func_70037_a(compound);
			this.func_70239_b(14.0D);
			if (compound.func_74764_b("VacuumWaveVisualSeed")) {
				this.setVacuumWaveVisual(compound.func_74762_e("VacuumWaveVisualSeed"));
			}
			if (compound.func_74764_b("VacuumWaveFlightTicks")) {
				// Negative saved ticks are raised to 0, e.g. -3 loads as 0.
				this.flightTicks = Math.max(0, compound.func_74762_e("VacuumWaveFlightTicks"));
			}
			if (hasSavedVector(compound, "VacuumWaveOrigin")) {
				this.origin = new Vector3d(compound.func_74769_h("VacuumWaveOriginX"),
						compound.func_74769_h("VacuumWaveOriginY"), compound.func_74769_h("VacuumWaveOriginZ"));
			}
			if (hasSavedVector(compound, "VacuumWaveDirection")) {
				Vector3d savedDirection = new Vector3d(compound.func_74769_h("VacuumWaveDirectionX"),
						compound.func_74769_h("VacuumWaveDirectionY"),
						compound.func_74769_h("VacuumWaveDirectionZ"));
				// A saved direction with squared length at or below 1e-6 is ignored and the
				// current direction is kept; otherwise it is normalised.
				if (savedDirection.func_189985_c() > 1.0e-6D) {
					this.windDirection = savedDirection.func_72432_b();
				}
			}
			if (compound.func_74764_b("VacuumWaveCasterId")) {
				int savedCasterId = compound.func_74762_e("VacuumWaveCasterId");
				// A negative saved id is stored as the -1 "no id" marker.
				this.casterId = savedCasterId >= 0 ? savedCasterId : -1;
			}
			this.casterUuid = compound.func_186855_b("VacuumWaveCaster")
					? compound.func_186857_a("VacuumWaveCaster") : null;
			this.targetUuid = compound.func_186855_b("VacuumWaveTarget")
					? compound.func_186857_a("VacuumWaveTarget") : null;
			// Pushes the loaded origin and direction to the synced entries; a non-finite saved
			// origin throws here.
			this.syncOriginAndDirection();
		}

		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			// The field order here must match readSpawnData exactly: seed, ticks, three origin
			// doubles, three direction doubles, caster id, a presence flag and caster UUID, then a
			// target flag and an optional target UUID.
			buffer.writeInt(this.getVisualSeed());
			buffer.func_150787_b(requireNonNegativeTicks(this.flightTicks, "spawn write"));
			buffer.writeDouble(this.getOrigin().field_72450_a);
			buffer.writeDouble(this.getOrigin().field_72448_b);
			buffer.writeDouble(this.getOrigin().field_72449_c);
			Vector3d direction = this.getWindDirection();
			buffer.writeDouble(direction.field_72450_a);
			buffer.writeDouble(direction.field_72448_b);
			buffer.writeDouble(direction.field_72449_c);
			// Without a caster id, the projectile's own id (at least 0) and its own UUID are
			// written instead, so the reader's required id and UUID checks pass.
			int spawnCasterId = this.casterId >= 0 ? this.casterId : Math.max(0, this.func_145782_y());
			UUID spawnCasterUuid = this.casterUuid != null ? this.casterUuid : this.func_110124_au();
			buffer.func_150787_b(requireCasterId(spawnCasterId, "spawn write"));
			// Always true, since a caster UUID is always written after it.
			buffer.writeBoolean(true);
			buffer.func_179252_a(spawnCasterUuid);
			buffer.writeBoolean(this.targetUuid != null);
			if (this.targetUuid != null) {
				buffer.func_179252_a(this.targetUuid);
			}
		}

		@Override
		public void readSpawnData(PacketBuffer buffer) {
			// Everything is read into locals and fully validated, including the trailing-byte
			// check, before any field is assigned, so a malformed packet throws and leaves this
			// entity unchanged.
			int visualSeed = buffer.readInt();
			int flightTicks = requireNonNegativeTicks(buffer.func_150792_a(), "spawn packet");
			Vector3d origin = requireVector(
					new Vector3d(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()), "spawn packet origin");
			Vector3d direction = requireDirection(
					new Vector3d(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
					"spawn packet direction");
			int casterId = requireCasterId(buffer.func_150792_a(), "spawn packet");
			if (!buffer.readBoolean()) {
				throw new IllegalStateException("Vacuum Wave spawn packet is missing caster UUID.");
			}
			UUID casterUuid = requireUuid(buffer.func_179253_g(), "spawn packet caster UUID");
			UUID targetUuid = buffer.readBoolean()
					? requireUuid(buffer.func_179253_g(), "spawn packet target UUID") : null;
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Vacuum Wave spawn data");
			this.setVacuumWaveVisual(visualSeed);
			this.flightTicks = flightTicks;
			this.origin = origin;
			this.windDirection = direction;
			this.casterId = casterId;
			this.casterUuid = casterUuid;
			this.targetUuid = targetUuid;
			this.syncOriginAndDirection();
		}

		/**
		 * The helpers below throw IllegalStateException with the source label, so the message
		 * names the path that produced the bad value.
		 */
		private static UUID requireUuid(UUID uuid, String source) {
			if (uuid == null) {
				throw new IllegalStateException("Vacuum Wave " + source + " is missing.");
			}
			return uuid;
		}

		private static int requireCasterId(int casterId, String source) {
			if (casterId < 0) {
				throw new IllegalStateException(
						"Invalid Vacuum Wave caster id from " + source + ": " + casterId);
			}
			return casterId;
		}

		private static int requireNonNegativeTicks(int ticks, String source) {
			if (ticks < 0) {
				throw new IllegalStateException(
						"Invalid Vacuum Wave flight ticks from " + source + ": " + ticks);
			}
			return ticks;
		}

		private static float requireLaunchSpeed(float velocity, String source) {
			if (!Float.isFinite(velocity) || velocity <= 0.0F) {
				throw new IllegalStateException(
						"Invalid Vacuum Wave launch speed from " + source + ": " + velocity);
			}
			return velocity;
		}

		private static float requireLaunchInaccuracy(float inaccuracy, String source) {
			if (!Float.isFinite(inaccuracy) || inaccuracy < 0.0F) {
				throw new IllegalStateException(
						"Invalid Vacuum Wave launch inaccuracy from " + source + ": " + inaccuracy);
			}
			return inaccuracy;
		}

		private static Vector3d requireVector(Vector3d vector, String source) {
			// Rejects null and non-finite components first, then anything beyond Float.MAX_VALUE,
			// because the synced entries are floats; e.g. a component of 1e39 is refused.
			if (vector == null || !Double.isFinite(vector.field_72450_a)
					|| !Double.isFinite(vector.field_72448_b) || !Double.isFinite(vector.field_72449_c)) {
				throw new IllegalStateException("Invalid Vacuum Wave vector from " + source);
			}
			if (Math.abs(vector.field_72450_a) > Float.MAX_VALUE
					|| Math.abs(vector.field_72448_b) > Float.MAX_VALUE
					|| Math.abs(vector.field_72449_c) > Float.MAX_VALUE) {
				throw new IllegalStateException(
						"Vacuum Wave vector from " + source + " cannot be represented by synced float state.");
			}
			return vector;
		}

		private static Vector3d requireDirection(Vector3d direction, String source) {
			// A null direction gets NaN here, so the finiteness check alone would already reject
			// it.
			double lengthSquared = direction == null ? Double.NaN : direction.func_189985_c();
			if (direction == null || !Double.isFinite(direction.field_72450_a)
					|| !Double.isFinite(direction.field_72448_b) || !Double.isFinite(direction.field_72449_c)
					|| !Double.isFinite(lengthSquared) || lengthSquared <= 1.0e-6D) {
				throw new IllegalStateException("Invalid Vacuum Wave direction from " + source);
			}
			// The threshold 1e-6 on the squared length means any vector of length 0.001 or less is
			// refused; the accepted vector is returned normalised.
			return direction.func_72432_b();
		}

		@OnlyIn(Dist.CLIENT)
		public ItemStack getItem() {
			// No item is shown for this projectile.
			return ItemStack.field_190927_a;
		}

		@Override
		protected ItemStack func_184550_j() {
			// Empty stack, so there is never an item to hand back.
			return ItemStack.field_190927_a;
		}

		@Override
		public void func_70100_b_(PlayerEntity entity) {
		}

		@Override
		protected void func_184548_a(LivingEntity entity) {
			// Reads an int from the struck entity and writes it back one lower, never below zero;
			// e.g. 3 becomes 2 and 0 stays 0.
			entity.func_85034_r(Math.max(0, entity.func_85035_bI() - 1));
		}

		@Override
		public void func_213868_a(EntityRayTraceResult entityRayTraceResult) {
			// Skips under the checked world flag, for non-living targets and for targets already
			// hit; super is never called, so none of the inherited entity-hit handling runs.
			if (this.field_70170_p.field_72995_K
					|| !(entityRayTraceResult.func_216348_a() instanceof LivingEntity)
					|| this.hasHit(entityRayTraceResult.func_216348_a())) {
				return;
			}
			// The impact is placed at the projectile's current position and aimed opposite the
			// synced direction.
			WindReleaseCastHelper.spawnVacuumImpact(this.field_70170_p, this.func_226277_ct_(), this.func_226278_cu_(),
					this.func_226281_cx_(), this.getWindDirection().func_186678_a(-1.0D), 1.0F);
			this.markHit(entityRayTraceResult.func_216348_a());
		}

		@Override
		public void func_70071_h_() {
			// These settings come first so they are in place for the lifecycle check and the
			// inherited tick.
			this.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
			this.func_189654_d(true);
			this.func_203045_n(true);
			// If the lifecycle check removes the projectile, nothing else runs this tick.
			if (JutsuProjectileLifecycle.removeIfInvalid(this)) {
				return;
			}
			super.func_70071_h_();
			// Re-apply no-gravity and no-clip after the vanilla arrow tick.
			this.func_189654_d(true);
			this.func_203045_n(true);
			if (this.field_70170_p.field_72995_K) {
				// Only this branch advances the local age; the sync below then publishes the local
				// count, which throws if it has gone negative.
				this.flightTicks++;
			}
			// The helper runs after the inherited tick, so it sees this tick's position and the
			// updated age.
			WindReleaseCastHelper.tickVacuumWave(this);
			this.field_70180_af.func_187227_b(FLIGHT_TICKS,
					requireNonNegativeTicks(this.flightTicks, "tick state"));
		}

		private static boolean hasSavedVector(CompoundNBT compound, String prefix) {
			// All three axis keys must be present; a null compound counts as absent.
			return compound != null && compound.func_74764_b(prefix + "X")
					&& compound.func_74764_b(prefix + "Y") && compound.func_74764_b(prefix + "Z");
		}

		private void setRotationFromDirection(Vector3d direction) {
			// Uses the normalised direction: the horizontal length comes from x and z, the two
			// angles come from MathHelper calls on (x, z) and (y, horizontal), and both angles are
			// then copied into two more inherited fields.
			Vector3d look = requireDirection(direction, "rotation");
			float horizontal = MathHelper.func_76133_a(look.field_72450_a * look.field_72450_a
					+ look.field_72449_c * look.field_72449_c);
			this.field_70177_z = (float) (MathHelper.func_181159_b(look.field_72450_a, look.field_72449_c)
					* 57.2957763671875D);
			this.field_70125_A = (float) (MathHelper.func_181159_b(look.field_72448_b, horizontal)
					* 57.2957763671875D);
			this.field_70126_B = this.field_70177_z;
			this.field_70127_C = this.field_70125_A;
		}
	}
}
