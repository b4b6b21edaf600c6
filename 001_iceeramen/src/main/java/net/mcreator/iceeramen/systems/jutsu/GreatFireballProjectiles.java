/*
 * Registers and implements a charged fireball projectile that hovers in front of its caster for up
 * to 12 ticks and then launches toward an optional target or along the caster's look direction.
 * Charge state (visual seed, charge ticks, released flag) is mirrored into synced entity data so
 * client particle effects follow the server. The same state is also saved to NBT and sent in the
 * spawn packet with the caster's id and UUID. Each tick either advances the charge or runs arrow
 * flight, and server-side checks through ClanMissionSystem, JutsuOwnerLifecycle and
 * JutsuProjectileLifecycle discard the projectile once its caster, hunt registration or lifetime
 * is no longer valid. For a fresh projectile, prepareGreatFireballCharge must run before spawning,
 * because writeSpawnData throws without a caster id and UUID.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.UUID;

import net.mcreator.iceeramen.particle.GreatFireballEmberParticle;
import net.mcreator.iceeramen.particle.GreatFireballFlameParticle;
import net.mcreator.iceeramen.particle.GreatFireballSmokeParticle;
import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.entity.projectile.AbstractArrowEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.network.play.server.SPlaySoundEffectPacket;
import net.minecraft.util.Direction;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.BlockRayTraceResult;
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

public final class GreatFireballProjectiles {
	/**
	 * The private constructor leaves the class as a holder for the entity type and its entity
	 * class.
	 */
	private GreatFireballProjectiles() {
	}

	/**
	 * Built in the static initializer; every constructor passes or receives this type, so it must
	 * exist before any projectile is created.
	 */
	public static final EntityType<GreatFireballProjectile> GREAT_FIREBALL = registerGreatFireball();

	@SuppressWarnings("unchecked")
	private static EntityType<GreatFireballProjectile> registerGreatFireball() {
		// Tracking range 96 with updates every 3 ticks and velocity updates on, so clients see the
		// flight. The custom client factory routes through the packet constructor, so
		// readSpawnData receives the extra spawn data. The box size is 2.35 by 2.35.
		return (EntityType<GreatFireballProjectile>) EntityType.Builder.<GreatFireballProjectile>func_220322_a(
						GreatFireballProjectile::new, EntityClassification.MISC)
				.setShouldReceiveVelocityUpdates(true)
				.setTrackingRange(96)
				.setUpdateInterval(3)
				.setCustomClientFactory(GreatFireballProjectile::new)
				.func_220321_a(2.35f, 2.35f)
				.func_206830_a("projectile_great_fireball")
				.setRegistryName("projectile_great_fireball");
	}

	public static class GreatFireballProjectile extends AbstractArrowEntity implements IEntityAdditionalSpawnData {
		/**
		 * Synced parameters let the client read the seed, charge ticks and released flag; the
		 * getters below read these, not the plain fields.
		 */
		private static final DataParameter<Integer> VISUAL_SEED = EntityDataManager.func_187226_a(
				GreatFireballProjectile.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> CHARGE_TICKS = EntityDataManager.func_187226_a(
				GreatFireballProjectile.class, DataSerializers.field_187192_b);
		private static final DataParameter<Boolean> RELEASED = EntityDataManager.func_187226_a(
				GreatFireballProjectile.class, DataSerializers.field_187198_h);
		/**
		 * Sentinel for "no caster id"; requireChargeCasterId rejects it and any lower value.
		 */
		private static final int NO_CHARGE_CASTER_ID = -1;
		private static final String NBT_VISUAL_SEED = "GreatFireballVisualSeed";
		private static final String NBT_CHARGE_TICKS = "GreatFireballChargeTicks";
		private static final String NBT_RELEASED = "GreatFireballReleased";
		private static final String NBT_LAUNCH_SPEED = "GreatFireballLaunchSpeed";
		private static final String NBT_LAUNCH_INACCURACY = "GreatFireballLaunchInaccuracy";
		private static final String NBT_FLIGHT_TICKS = "GreatFireballFlightTicks";
		private static final String NBT_CHARGE_CASTER_ID = "GreatFireballChargeCasterId";
		private static final String NBT_CHARGE_CASTER_UUID = "GreatFireballChargeCaster";
		private static final String NBT_CHARGE_TARGET_UUID = "GreatFireballChargeTarget";

		/**
		 * These three mirror the synced values when set, but reads go through the data manager.
		 */
		private int greatFireballSeed = 0;
		private int chargeTicks = 0;
		private boolean released = false;
		/**
		 * Default used only until prepareGreatFireballCharge or a saved compound supplies a finite
		 * positive speed.
		 */
		private float launchSpeed = 1.35f;
		private float launchInaccuracy = 0.0f;
		private int flightTicks = 0;
		/**
		 * Cached caster reference; the id and UUID below let resolveChargeCaster find the caster
		 * again when this reference is missing or no longer live, for example after loading.
		 */
		private Entity chargeCaster = null;
		private int chargeCasterId = NO_CHARGE_CASTER_ID;
		private UUID chargeCasterUuid = null;
		private UUID chargeTargetUuid = null;

		/**
		 * Client-side constructor used by the custom client factory; the packet is ignored here
		 * because its extra data arrives through readSpawnData. Every constructor forces pickup to
		 * DISALLOWED.
		 */
		public GreatFireballProjectile(FMLPlayMessages.SpawnEntity packet, World world) {
			super(GREAT_FIREBALL, world);
			this.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
		}

		public GreatFireballProjectile(EntityType<? extends GreatFireballProjectile> type, World world) {
			super(type, world);
			this.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
		}

		public GreatFireballProjectile(EntityType<? extends GreatFireballProjectile> type, double x, double y, double z,
				World world) {
			super(type, x, y, z, world);
			this.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
		}

		public GreatFireballProjectile(EntityType<? extends GreatFireballProjectile> type, LivingEntity entity,
				World world) {
			super(type, entity, world);
			this.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
		}

		@Override
		protected void func_70088_a() {
			// Defaults of seed 0, charge 0 and not released mean a new projectile starts in the
			// charging state.
			super.func_70088_a();
			this.field_70180_af.func_187214_a(VISUAL_SEED, 0);
			this.field_70180_af.func_187214_a(CHARGE_TICKS, 0);
			this.field_70180_af.func_187214_a(RELEASED, false);
		}

		/**
		 * Writes both the field and the synced value so clients get the same seed for their
		 * particle patterns.
		 */
		public void setGreatFireballVisual(int visualSeed) {
			this.greatFireballSeed = visualSeed;
			this.field_70180_af.func_187227_b(VISUAL_SEED, visualSeed);
		}

		public int getGreatFireballSeed() {
			return this.field_70180_af.func_187225_a(VISUAL_SEED);
		}

		/**
		 * Every check runs before any state changes, so a bad call throws and leaves the
		 * projectile untouched. The caster must be live, server-side and in this projectile's
		 * world. The target may be null, but otherwise it must be live and share that world. Speed
		 * must be finite and above zero, and inaccuracy finite and zero or more. The projectile is
		 * then reset to charge 0 with motion zeroed and placed 1.05 blocks ahead of the caster.
		 */
		public void prepareGreatFireballCharge(LivingEntity caster, LivingEntity target, float speed, float inaccuracy) {
			LivingEntity requiredCaster = requireChargeCaster(caster, "charge setup");
			if (requiredCaster.field_70170_p != this.field_70170_p) {
				throw new IllegalStateException(
						"Great Fireball charge setup requires the caster and projectile world to match.");
			}
			LivingEntity requiredTarget = requireOptionalChargeTarget(
					target, requiredCaster.field_70170_p, "charge setup");
			this.launchSpeed = requireLaunchSpeed(speed, "charge setup");
			this.launchInaccuracy = requireLaunchInaccuracy(inaccuracy, "charge setup");
			this.chargeCaster = requiredCaster;
			this.chargeCasterId = requireChargeCasterId(requiredCaster.func_145782_y(), "charge setup");
			this.chargeCasterUuid = requireChargeCasterUuid(requiredCaster.func_110124_au(), "charge setup");
			// Only the target's UUID is kept; it is looked up again at release, and only on a
			// ServerWorld.
			this.chargeTargetUuid = requiredTarget == null ? null : requiredTarget.func_110124_au();
			this.flightTicks = 0;
			this.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
			this.setChargeTicks(0);
			this.setReleased(false);
			this.func_203045_n(true);
			this.func_189654_d(true);
			this.func_213293_j(0.0, 0.0, 0.0);
			this.updateChargePosition(requiredCaster, 1.05);
		}

		/**
		 * Charging and released are exact opposites, both read from synced data so client and
		 * server agree.
		 */
		public boolean isCharging() {
			return !this.isReleased();
		}

		public boolean isReleased() {
			return this.field_70180_af.func_187225_a(RELEASED);
		}

		/**
		 * Prefers the stored caster UUID, falls back to the owner's UUID, and returns null when
		 * neither exists.
		 */
		public UUID getChargeCasterUuid() {
			if (this.chargeCasterUuid != null)
				return this.chargeCasterUuid;
			Entity owner = this.func_234616_v_();
			return owner == null ? null : owner.func_110124_au();
		}

		/**
		 * Also flips the arrow flag that stays on while charging and off once released.
		 */
		public void setReleased(boolean released) {
			this.released = released;
			this.field_70180_af.func_187227_b(RELEASED, released);
			this.func_203045_n(!released);
		}

		/**
		 * Validates the synced value against 0..12 and throws if it is outside that range.
		 */
		public int getChargeTicks() {
			return requireChargeTicks(
					this.field_70180_af.func_187225_a(CHARGE_TICKS), "runtime state");
		}

		public void setChargeTicks(int ticks) {
			this.chargeTicks = requireChargeTicks(ticks, "charge update");
			this.field_70180_af.func_187227_b(CHARGE_TICKS, this.chargeTicks);
		}

		/**
		 * Progress spans 12 ticks. The larger of the synced charge ticks and the entity's age is
		 * used, so client progress keeps moving between sync updates. Example: charge 3, age 5,
		 * partial 0.5 gives 5.5 / 12 ≈ 0.46. A released ball always reports 1.
		 */
		public float getChargeProgress(float partialTicks) {
			if (this.isReleased())
				return 1.0f;
			float localTicks = Math.max((float) this.getChargeTicks(), (float) this.field_70173_aa);
			return MathHelper.func_76131_a((localTicks + partialTicks) / 12.0f, 0.0f, 1.0f);
		}

		/**
		 * Stays 0 while charging; after release it is flightTicks plus the partial tick, never
		 * negative.
		 */
		public float getFlightAge(float partialTicks) {
			if (!this.isReleased())
				return 0.0f;
			return Math.max(0.0f, this.flightTicks + partialTicks);
		}

		/**
		 * Does nothing if already released. The given caster is used only if it is a live
		 * LivingEntity; otherwise the stored caster is resolved, and with none the projectile is
		 * discarded. The ball is moved to 1.75 blocks ahead, aimed at the target or the caster's
		 * look, marked fully charged and released, and shot with the stored speed and inaccuracy.
		 */
		public void releaseFromCaster(Entity caster) {
			if (this.isReleased())
				return;
			Entity releaseCaster = caster instanceof LivingEntity && caster.func_70089_S() ? caster
					: this.resolveChargeCaster();
			if (!(releaseCaster instanceof LivingEntity)) {
				this.removeHuntAware();
				return;
			}
			// A zero look vector falls back to +Z so launch always has a direction.
			Vector3d look = safeNormalize(((LivingEntity) releaseCaster).func_70040_Z(), new Vector3d(0.0, 0.0, 1.0));
			this.updateChargePosition(releaseCaster, 1.75);
			Vector3d launchDirection = this.getTargetLaunchDirection(look);
			this.flightTicks = 0;
			this.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
			this.setChargeTicks(12);
			this.setReleased(true);
			this.field_70254_i = false;
			this.field_70249_b = 0;
			this.func_189654_d(true);
			this.func_203045_n(false);
			this.func_213293_j(0.0, 0.0, 0.0);
			this.func_70186_c(launchDirection.field_72450_a, launchDirection.field_72448_b, launchDirection.field_72449_c,
					this.launchSpeed, this.launchInaccuracy);
			this.setRotationFromDirection(launchDirection);
			this.field_70160_al = true;
			this.field_70133_I = true;
			// Server only. A night private viewer takes priority over a hunt private viewer, and
			// such a viewer alone hears the sound. With no viewer the sound goes to the world,
			// unless the source is a night private source, which stays silent. Pitch ranges from
			// 0.92 to 1.08.
			if (!this.field_70170_p.field_72995_K) {
				ServerPlayerEntity nightViewer = ClanMissionSystem.getItachiNightPrivateViewerForSource(this);
				ServerPlayerEntity privateViewer = nightViewer != null ? nightViewer
						: ClanMissionSystem.getHuntPrivateViewer(this);
				float pitch = 0.92f + this.field_70146_Z.nextFloat() * 0.16f;
				if (privateViewer != null) {
					privateViewer.field_71135_a.func_147359_a(new SPlaySoundEffectPacket(SoundEvents.field_187606_E,
							SoundCategory.PLAYERS, this.func_226277_ct_(), this.func_226278_cu_(),
							this.func_226281_cx_(), 0.72f, pitch));
				} else if (!ClanMissionSystem.isItachiNightPrivateSource(this)) {
					this.field_70170_p.func_184148_a(null, this.func_226277_ct_(), this.func_226278_cu_(),
							this.func_226281_cx_(), SoundEvents.field_187606_E, SoundCategory.PLAYERS,
							0.72f, pitch);
				}
			}
		}

		@Override
		public IPacket<?> func_213297_N() {
			// Uses Forge's spawn packet so writeSpawnData and readSpawnData carry the charge state
			// to clients.
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		@Override
		public void func_213281_b(CompoundNBT compound) {
			// Flight ticks are clamped to zero or more. The caster id and both UUIDs are written
			// only when present, which the read side expects.
			super.func_213281_b(compound);
			compound.func_74768_a(NBT_VISUAL_SEED, this.getGreatFireballSeed());
			compound.func_74768_a(NBT_CHARGE_TICKS, this.getChargeTicks());
			compound.func_74757_a(NBT_RELEASED, this.isReleased());
			compound.func_74776_a(NBT_LAUNCH_SPEED, this.launchSpeed);
			compound.func_74776_a(NBT_LAUNCH_INACCURACY, this.launchInaccuracy);
			compound.func_74768_a(NBT_FLIGHT_TICKS, Math.max(0, this.flightTicks));
			if (this.chargeCasterId != NO_CHARGE_CASTER_ID)
				compound.func_74768_a(NBT_CHARGE_CASTER_ID, this.chargeCasterId);
			if (this.chargeCasterUuid != null)
				compound.func_186854_a(NBT_CHARGE_CASTER_UUID, this.chargeCasterUuid);
			if (this.chargeTargetUuid != null)
				compound.func_186854_a(NBT_CHARGE_TARGET_UUID, this.chargeTargetUuid);
		}

		@Override
		public void func_70037_a(CompoundNBT compound) {
			// Saved values that fail validation are skipped, leaving the current or default value.
			// Charge ticks outside 0..12, a non-finite or non-positive speed, and a negative or
			// non-finite inaccuracy are all ignored. A missing released key means charging. A
			// missing caster id resets to the sentinel, and missing UUIDs become null. The caster
			// reference is not restored; resolveChargeCaster finds it later from the id or UUID.
			super.func_70037_a(compound);
			if (compound.func_74764_b(NBT_VISUAL_SEED))
				this.setGreatFireballVisual(compound.func_74762_e(NBT_VISUAL_SEED));
			if (compound.func_74764_b(NBT_CHARGE_TICKS)) {
				int savedChargeTicks = compound.func_74762_e(NBT_CHARGE_TICKS);
				if (savedChargeTicks >= 0 && savedChargeTicks <= 12)
					this.setChargeTicks(savedChargeTicks);
			}
			this.setReleased(compound.func_74764_b(NBT_RELEASED) && compound.func_74767_n(NBT_RELEASED));
			if (compound.func_74764_b(NBT_LAUNCH_SPEED)) {
				float savedLaunchSpeed = compound.func_74760_g(NBT_LAUNCH_SPEED);
				if (Float.isFinite(savedLaunchSpeed) && savedLaunchSpeed > 0.0f)
					this.launchSpeed = savedLaunchSpeed;
			}
			if (compound.func_74764_b(NBT_LAUNCH_INACCURACY)) {
				float savedInaccuracy = compound.func_74760_g(NBT_LAUNCH_INACCURACY);
				if (Float.isFinite(savedInaccuracy) && savedInaccuracy >= 0.0f)
					this.launchInaccuracy = savedInaccuracy;
			}
			if (compound.func_74764_b(NBT_FLIGHT_TICKS))
				this.flightTicks = Math.max(0, compound.func_74762_e(NBT_FLIGHT_TICKS));
			this.chargeCasterId = compound.func_74764_b(NBT_CHARGE_CASTER_ID)
					? compound.func_74762_e(NBT_CHARGE_CASTER_ID) : NO_CHARGE_CASTER_ID;
			this.chargeCasterUuid = compound.func_186855_b(NBT_CHARGE_CASTER_UUID)
					? compound.func_186857_a(NBT_CHARGE_CASTER_UUID) : null;
			this.chargeTargetUuid = compound.func_186855_b(NBT_CHARGE_TARGET_UUID)
					? compound.func_186857_a(NBT_CHARGE_TARGET_UUID) : null;
		}

		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			UUID casterUuid = requireChargeCasterUuid(
					this.chargeCasterUuid, "spawn write");
			buffer.writeInt(this.getGreatFireballSeed());
			buffer.writeInt(this.getChargeTicks());
			buffer.writeBoolean(this.isReleased());
			buffer.func_150787_b(requireChargeCasterId(
					this.chargeCasterId, "spawn write"));
			buffer.writeBoolean(true);
			buffer.func_179252_a(casterUuid);
		}

		@Override
		public void readSpawnData(PacketBuffer additionalData) {
			int visualSeed = additionalData.readInt();
			int chargeTicks = requireChargeTicks(
					additionalData.readInt(), "spawn packet");
			boolean released = additionalData.readBoolean();
			int casterId = requireChargeCasterId(
					additionalData.func_150792_a(), "spawn packet");
			if (!additionalData.readBoolean())
				throw new IllegalStateException("Great Fireball spawn packet is missing charge caster UUID.");
			UUID casterUuid = requireChargeCasterUuid(
					additionalData.func_179253_g(), "spawn packet");
			StrictPacketValidator.requireNoTrailingBytes(
					additionalData, "Great Fireball spawn data");
			this.setGreatFireballVisual(visualSeed);
			this.setChargeTicks(chargeTicks);
			this.setReleased(released);
			this.chargeCasterId = casterId;
			this.chargeCasterUuid = casterUuid;
		}

		@OnlyIn(Dist.CLIENT)
		public ItemStack getItem() {
			return ItemStack.field_190927_a;
		}

		@Override
		protected ItemStack func_184550_j() {
			return ItemStack.field_190927_a;
		}

		@Override
		public void func_70100_b_(PlayerEntity entity) {
		}

		@Override
		protected void func_184548_a(LivingEntity entity) {
			super.func_184548_a(entity);
			// Undo the stuck-arrow count the base hit adds.
			entity.func_85034_r(entity.func_85035_bI() - 1);
		}

		@Override
		public void func_213868_a(EntityRayTraceResult entityRayTraceResult) {
			if (this.isCharging())
				return;
			if (!this.field_70170_p.field_72995_K
					&& JutsuOwnerLifecycle.getLiveProjectileOwner(this) == null)
				return;
			if (!this.field_70170_p.field_72995_K
					&& ClanMissionSystem.isHuntJutsuEntity(this)
					&& (!(entityRayTraceResult.func_216348_a() instanceof LivingEntity)
					|| !ClanMissionSystem.canAffect(this,
					(LivingEntity) entityRayTraceResult.func_216348_a()))) {
				return;
			}
			// The direction is captured before the base hit handling runs, so it reflects the
			// incoming velocity: reversed and normalized, or straight up when the speed is about
			// zero. Example: velocity (0, 0, 2) gives (0, 0, -1).
			Vector3d impactDirection = this.func_213322_ci().func_189985_c() > 0.00001
					? this.func_213322_ci().func_72432_b().func_186678_a(-1.0)
					: new Vector3d(0.0, 1.0, 0.0);
			super.func_213868_a(entityRayTraceResult);
			Entity hitEntity = entityRayTraceResult.func_216348_a();
			if (!this.field_70170_p.field_72995_K) {
				GreatFireballCastHelper.applyEntityImpact(this.field_70170_p, this.func_226277_ct_(),
						this.func_226278_cu_(), this.func_226281_cx_(), this.func_234616_v_(), hitEntity,
						impactDirection, this);
				this.removeHuntAware();
			}
		}

		@Override
		public void func_230299_a_(BlockRayTraceResult blockRayTraceResult) {
			if (this.isCharging())
				return;
			super.func_230299_a_(blockRayTraceResult);
			if (!this.field_70170_p.field_72995_K) {
				Vector3d hit = blockRayTraceResult.func_216347_e();
				Direction face = blockRayTraceResult.func_216354_b();
				Vector3d impactDirection = new Vector3d(face.func_82601_c(), face.func_96559_d(), face.func_82599_e());
				GreatFireballCastHelper.applyBlockImpact(this.field_70170_p, hit.field_72450_a, hit.field_72448_b,
						hit.field_72449_c, this.func_234616_v_(), impactDirection, this);
				this.removeHuntAware();
			}
		}

		@Override
		public void func_70071_h_() {
			if (this.cancelInvalidHuntCast())
				return;
			if (this.isCharging()) {
				this.tickCharge();
				return;
			}
			if (!this.field_70170_p.field_72995_K
					&& JutsuOwnerLifecycle.getLiveProjectileOwner(this) == null) {
				this.removeHuntAware();
				return;
			}

			this.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
			this.func_203045_n(false);
			if (JutsuProjectileLifecycle.removeIfInvalid(this)) {
				this.unregisterHuntEntity();
				return;
			}
			super.func_70071_h_();
			this.func_189654_d(true);
			this.flightTicks++;

			// Clients draw the trail; the server removes the ball once it is stuck or has flown
			// more than 44 ticks.
			if (this.field_70170_p.field_72995_K) {
				this.spawnClientTrail();
			} else if (this.field_70254_i || this.flightTicks > 44) {
				this.removeHuntAware();
			}
		}

		/**
		 * Holds the ball still. Motion is zeroed both before and after repositioning, and fall
		 * distance is reset.
		 */
		private void tickCharge() {
			this.func_203045_n(true);
			this.func_189654_d(true);
			this.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
			this.func_213293_j(0.0, 0.0, 0.0);

			Entity caster = this.resolveChargeCaster();
			if (caster instanceof LivingEntity && caster.func_70089_S())
				this.updateChargePosition(caster, 1.05);
			this.field_70254_i = false;
			this.field_70249_b = 0;
			this.func_213293_j(0.0, 0.0, 0.0);
			this.field_70143_R = 0.0f;

			// The client only follows the caster and draws charge particles; charge ticks advance
			// on the server and reach clients through synced data.
			if (this.field_70170_p.field_72995_K) {
				if (caster instanceof LivingEntity)
					this.updateChargePosition(caster, 1.05);
				this.spawnClientChargeTrail();
				return;
			}

			// Charge rises by one per server tick, capped at 12. On reaching 12 the ball moves to
			// the 1.75 offset and releases in the same tick, so from 0 the release happens on the
			// twelfth tick. Without a live caster the projectile is removed.
			if (caster instanceof LivingEntity && caster.func_70089_S()) {
				int nextCharge = Math.min(12, this.getChargeTicks() + 1);
				this.setChargeTicks(nextCharge);
				this.updateChargePosition(caster, nextCharge >= 12 ? 1.75 : 1.05);
				if (nextCharge >= 12)
					this.releaseFromCaster(caster);
			} else {
				this.removeHuntAware();
			}
		}

		/**
		 * Returns true, after removing the projectile, only on the server and only for hunt
		 * projectiles. The cast is cancelled if it is no longer the current hunt entity, or if its
		 * caster is missing, dead, rooted or silenced. While charging the caster is the resolved
		 * charge caster; after release it is the live owner.
		 */
		private boolean cancelInvalidHuntCast() {
			if (this.field_70170_p == null || this.field_70170_p.field_72995_K
					|| !ClanMissionSystem.isHuntJutsuEntity(this)) {
				return false;
			}
			Entity caster = this.isCharging() ? this.resolveChargeCaster()
					: JutsuOwnerLifecycle.getLiveProjectileOwner(this);
			if (ClanMissionSystem.isCurrentHuntJutsuEntity(this)
					&& caster instanceof LivingEntity
					&& caster.func_70089_S()
					&& !CombatControlStatusSystem.isMovementRooted(caster)
					&& !CombatControlStatusSystem.isJutsuSilenced(caster)) {
				return false;
			}
			this.removeHuntAware();
			return true;
		}

		/**
		 * Drops the hunt registration together with the entity.
		 */
		private void removeHuntAware() {
			this.unregisterHuntEntity();
			this.func_70106_y();
		}

		private void unregisterHuntEntity() {
			if (!this.field_70170_p.field_72995_K && ClanMissionSystem.isHuntJutsuEntity(this))
				ClanMissionSystem.unregisterHuntJutsuEntity(this);
		}

		/**
		 * Motion length is floored at 0.05 so the division is defined when the ball is nearly
		 * still. The seed's low five bits shift the swirl phase. "early" ramps trail size: at
		 * flight tick 1, 1/5 clamps up to 0.35; at tick 2 it is 0.4, giving trailScale 0.568; it
		 * reaches 1 at tick 5.
		 */
		private void spawnClientTrail() {
			Vector3d motion = this.func_213322_ci();
			double motionLength = Math.max(0.05, motion.func_72433_c());
			Vector3d direction = motion.func_186678_a(1.0 / motionLength);
			int seed = this.getGreatFireballSeed();
			int flightTicks = Math.max(0, this.flightTicks);
			double age = flightTicks + (seed & 31) * 0.11;
			float early = MathHelper.func_76131_a(flightTicks / 5.0f, 0.35f, 1.0f);
			float trailScale = 1.42f * early;

			for (int i = 0; i < 3; i++) {
				double back = 0.72 + i * 0.34 + this.field_70146_Z.nextDouble() * 0.16;
				double angle = age * 0.38 + i * 2.7;
				double swirl = (0.28 + this.field_70146_Z.nextDouble() * 0.14) * early;
				double x = this.func_226277_ct_() - direction.field_72450_a * back + Math.sin(angle) * swirl;
				double y = this.func_226278_cu_() - direction.field_72448_b * back + Math.cos(angle * 0.7) * swirl * 0.55;
				double z = this.func_226281_cx_() - direction.field_72449_c * back + Math.cos(angle) * swirl;
				// Particle scale is shared static state, so it is set just before each spawn and
				// reset to 1 after.
				GreatFireballFlameParticle.setNextScale(trailScale);
				this.field_70170_p.func_195594_a(GreatFireballFlameParticle.particle, x, y, z,
						-direction.field_72450_a * 0.085 + (this.field_70146_Z.nextDouble() - 0.5) * 0.05,
						-direction.field_72448_b * 0.055 + 0.016,
						-direction.field_72449_c * 0.085 + (this.field_70146_Z.nextDouble() - 0.5) * 0.05);
				GreatFireballFlameParticle.setNextScale(1.0f);
			}

			// Embers appear every other tick, with the seed's low two bits choosing which ticks.
			if ((flightTicks + (seed & 3)) % 2 == 0) {
				GreatFireballEmberParticle.setNextScale(1.45f * early);
				this.field_70170_p.func_195594_a(GreatFireballEmberParticle.particle,
						this.func_226277_ct_() - direction.field_72450_a * 0.85,
						this.func_226278_cu_() - direction.field_72448_b * 0.85,
						this.func_226281_cx_() - direction.field_72449_c * 0.85,
						-direction.field_72450_a * 0.058 + (this.field_70146_Z.nextDouble() - 0.5) * 0.07,
						0.016 + this.field_70146_Z.nextDouble() * 0.04,
						-direction.field_72449_c * 0.058 + (this.field_70146_Z.nextDouble() - 0.5) * 0.07);
				GreatFireballEmberParticle.setNextScale(1.0f);
			}

			// Smoke starts after tick 5 and appears every third tick, offset by the seed's low
			// three bits.
			if (flightTicks > 5 && (flightTicks + (seed & 7)) % 3 == 0) {
				GreatFireballSmokeParticle.setNextScale(0.95f * early);
				this.field_70170_p.func_195594_a(GreatFireballSmokeParticle.particle,
						this.func_226277_ct_() - direction.field_72450_a * 1.25,
						this.func_226278_cu_() - direction.field_72448_b * 1.25,
						this.func_226281_cx_() - direction.field_72449_c * 1.25,
						-direction.field_72450_a * 0.028, 0.02, -direction.field_72449_c * 0.028);
				GreatFireballSmokeParticle.setNextScale(1.0f);
			}
		}

		/**
		 * Two flame particles sit on opposite sides (i × π apart) of a ring square to the look
		 * direction. The radius grows from 0.18 to 0.36 with charge, and the vertical part is
		 * squashed to 0.62. When looking straight up the side vector is zero, so it falls back to
		 * +X.
		 */
		private void spawnClientChargeTrail() {
			Entity caster = this.resolveChargeCaster();
			Vector3d look = caster instanceof LivingEntity
					? safeNormalize(((LivingEntity) caster).func_70040_Z(), new Vector3d(0.0, 0.0, 1.0))
					: safeNormalize(this.func_70040_Z(), new Vector3d(0.0, 0.0, 1.0));
			float charge = this.getChargeProgress(0.0f);
			float scale = 0.42f + charge * 0.78f;
			double swirlRadius = 0.18 + charge * 0.18;
			double phase = this.field_70173_aa * 0.42 + (this.getGreatFireballSeed() & 31) * 0.19;
			Vector3d side = safeNormalize(new Vector3d(-look.field_72449_c, 0.0, look.field_72450_a), new Vector3d(1.0, 0.0, 0.0));
			Vector3d up = safeNormalize(side.func_72431_c(look), new Vector3d(0.0, 1.0, 0.0));
			for (int i = 0; i < 2; i++) {
				double angle = phase + i * Math.PI;
				Vector3d offset = side.func_186678_a(Math.cos(angle) * swirlRadius)
						.func_178787_e(up.func_186678_a(Math.sin(angle) * swirlRadius * 0.62));
				GreatFireballFlameParticle.setNextScale(scale);
				this.field_70170_p.func_195594_a(GreatFireballFlameParticle.particle,
						this.func_226277_ct_() + offset.field_72450_a,
						this.func_226278_cu_() + offset.field_72448_b,
						this.func_226281_cx_() + offset.field_72449_c,
						-look.field_72450_a * 0.018 + offset.field_72450_a * 0.025,
						-look.field_72448_b * 0.012 + 0.012,
						-look.field_72449_c * 0.018 + offset.field_72449_c * 0.025);
				GreatFireballFlameParticle.setNextScale(1.0f);
			}
			// An ember is added every third tick, shifted by the seed's low two bits, and grows
			// with charge.
			if ((this.field_70173_aa + (this.getGreatFireballSeed() & 3)) % 3 == 0) {
				GreatFireballEmberParticle.setNextScale(0.68f + charge * 0.44f);
				this.field_70170_p.func_195594_a(GreatFireballEmberParticle.particle,
						this.func_226277_ct_(),
						this.func_226278_cu_(),
						this.func_226281_cx_(),
						(this.field_70146_Z.nextDouble() - 0.5) * 0.035,
						0.016 + this.field_70146_Z.nextDouble() * 0.018,
						(this.field_70146_Z.nextDouble() - 0.5) * 0.035);
				GreatFireballEmberParticle.setNextScale(1.0f);
			}
		}

		/**
		 * For living casters the height is eye level minus 0.12, nudged by look pitch; other
		 * entities use 72% of their height above their feet. Only the look's x and z scale the
		 * forward offset. Example: look (0, -0.6, 0.8) at offset 1.05 moves the ball 0.84 blocks
		 * along z.
		 */
		private void updateChargePosition(Entity caster, double forwardOffset) {
			Vector3d look = caster instanceof LivingEntity
					? safeNormalize(((LivingEntity) caster).func_70040_Z(), new Vector3d(0.0, 0.0, 1.0))
					: safeNormalize(this.func_70040_Z(), new Vector3d(0.0, 0.0, 1.0));
			double y = caster instanceof LivingEntity
					? ((LivingEntity) caster).func_226280_cw_() - 0.12 + look.field_72448_b * 0.12
					: caster.func_226278_cu_() + caster.func_213302_cg() * 0.72;
			this.func_70107_b(caster.func_226277_ct_() + look.field_72450_a * forwardOffset, y,
					caster.func_226281_cx_() + look.field_72449_c * forwardOffset);
			this.setRotationFromDirection(look);
		}

		/**
		 * Aims 0.85 below the target's eye height. Without a resolvable target it uses the
		 * fallback look.
		 */
		private Vector3d getTargetLaunchDirection(Vector3d fallback) {
			LivingEntity target = this.resolveChargeTarget();
			if (target != null) {
				Vector3d aim = new Vector3d(target.func_226277_ct_() - this.func_226277_ct_(),
						target.func_226278_cu_() + target.func_70047_e() - 0.85 - this.func_226278_cu_(),
						target.func_226281_cx_() - this.func_226281_cx_());
				return safeNormalize(aim, fallback);
			}
			return safeNormalize(fallback, new Vector3d(0.0, 0.0, 1.0));
		}

		/**
		 * Lookup works only on a ServerWorld, so clients always get null; dead or non-living
		 * matches also return null.
		 */
		private LivingEntity resolveChargeTarget() {
			if (this.chargeTargetUuid == null || !(this.field_70170_p instanceof ServerWorld))
				return null;
			Entity entity = ((ServerWorld) this.field_70170_p).func_217461_a(this.chargeTargetUuid);
			return entity instanceof LivingEntity && entity.func_70089_S() ? (LivingEntity) entity : null;
		}

		/**
		 * Resolution order: the cached reference, then the id (which must match the stored UUID
		 * when one is known), then a server UUID search, then the owner. Each success refreshes
		 * the cached fields, and null means no live caster was found.
		 */
		private Entity resolveChargeCaster() {
			if (JutsuOwnerLifecycle.getLiveLivingOwner(
					this.field_70170_p, this.chargeCaster) != null) {
				return this.chargeCaster;
			}

			Entity byId = this.chargeCasterId != NO_CHARGE_CASTER_ID && this.field_70170_p != null
					? this.field_70170_p.func_73045_a(this.chargeCasterId)
					: null;
			if (JutsuOwnerLifecycle.getLiveLivingOwner(this.field_70170_p, byId) != null
					&& (this.chargeCasterUuid == null || this.chargeCasterUuid.equals(byId.func_110124_au()))) {
				this.chargeCaster = byId;
				return byId;
			}

			if (this.chargeCasterUuid != null
					&& this.field_70170_p instanceof ServerWorld) {
				Entity byUuid = JutsuOwnerLifecycle.findLiveLivingOwner(
						(ServerWorld) this.field_70170_p, this.chargeCasterUuid);
				if (byUuid != null) {
					this.chargeCaster = byUuid;
					this.chargeCasterId = byUuid.func_145782_y();
					return byUuid;
				}
			}

			Entity owner = this.func_234616_v_();
			if (JutsuOwnerLifecycle.getLiveLivingOwner(this.field_70170_p, owner) != null) {
				this.chargeCaster = owner;
				this.chargeCasterId = owner.func_145782_y();
				this.chargeCasterUuid = owner.func_110124_au();
				return owner;
			}
			return null;
		}

		/**
		 * Yaw is atan2(x, z) and pitch is atan2(y, horizontal length), converted to degrees by
		 * 180/π. The previous angles are set equal so there is no blend from an old rotation.
		 * Example: direction (1, 0, 0) gives yaw 90 and pitch 0.
		 */
		private void setRotationFromDirection(Vector3d direction) {
			Vector3d look = safeNormalize(direction, new Vector3d(0.0, 0.0, 1.0));
			float horizontal = MathHelper.func_76133_a(look.field_72450_a * look.field_72450_a
					+ look.field_72449_c * look.field_72449_c);
			this.field_70177_z = (float) (MathHelper.func_181159_b(look.field_72450_a, look.field_72449_c) * 57.2957763671875);
			this.field_70125_A = (float) (MathHelper.func_181159_b(look.field_72448_b, horizontal) * 57.2957763671875);
			this.field_70126_B = this.field_70177_z;
			this.field_70127_C = this.field_70125_A;
		}

		/**
		 * Squared length below 1e-6 counts as zero. The fallback is then normalized, and if it is
		 * also unusable the result is +Z, so the result is never null.
		 */
		private static Vector3d safeNormalize(Vector3d value, Vector3d fallback) {
			if (value == null || value.func_189985_c() < 1.0E-6)
				return fallback == null || fallback.func_189985_c() < 1.0E-6 ? new Vector3d(0.0, 0.0, 1.0)
						: fallback.func_72432_b();
			return value.func_72432_b();
		}

		/**
		 * Null throws IllegalArgumentException; a client-side or missing world, or a dead caster,
		 * throws IllegalStateException.
		 */
		private static LivingEntity requireChargeCaster(LivingEntity caster, String source) {
			if (caster == null)
				throw new IllegalArgumentException("Great Fireball " + source + " requires a caster.");
			if (caster.field_70170_p == null || caster.field_70170_p.field_72995_K)
				throw new IllegalStateException("Great Fireball " + source + " requires a server-side caster.");
			if (!caster.func_70089_S())
				throw new IllegalStateException("Great Fireball " + source + " requires a live caster.");
			return caster;
		}

		private static LivingEntity requireOptionalChargeTarget(
				LivingEntity target, World casterWorld, String source) {
			if (target == null)
				return null;
			if (target.field_70170_p != casterWorld)
				throw new IllegalStateException("Great Fireball " + source
						+ " requires target and caster worlds to match.");
			if (!target.func_70089_S())
				throw new IllegalStateException("Great Fireball " + source + " requires a live target.");
			return target;
		}

		private static float requireLaunchSpeed(float speed, String source) {
			if (!Float.isFinite(speed) || speed <= 0.0f)
				throw new IllegalStateException("Invalid Great Fireball launch speed from " + source + ": " + speed);
			return speed;
		}

		private static float requireLaunchInaccuracy(float inaccuracy, String source) {
			if (!Float.isFinite(inaccuracy) || inaccuracy < 0.0f)
				throw new IllegalStateException("Invalid Great Fireball launch inaccuracy from " + source + ": " + inaccuracy);
			return inaccuracy;
		}

		/**
		 * 12 is both the full charge length and the largest valid value.
		 */
		private static int requireChargeTicks(int ticks, String source) {
			if (ticks < 0 || ticks > 12)
				throw new IllegalStateException("Invalid Great Fireball charge ticks from " + source + ": " + ticks);
			return ticks;
		}

		/**
		 * Entity ids of zero or more pass. The -1 sentinel is reported as missing, and anything
		 * lower as invalid.
		 */
		private static int requireChargeCasterId(int casterId, String source) {
			if (casterId == NO_CHARGE_CASTER_ID)
				throw new IllegalStateException("Great Fireball " + source + " is missing charge caster id.");
			if (casterId < NO_CHARGE_CASTER_ID)
				throw new IllegalStateException("Invalid Great Fireball charge caster id from "
						+ source + ": " + casterId);
			return casterId;
		}

		private static UUID requireChargeCasterUuid(UUID casterUuid, String source) {
			if (casterUuid == null)
				throw new IllegalStateException("Great Fireball " + source + " is missing charge caster UUID.");
			return casterUuid;
		}
	}
}
