/*
 * Registers an entity type for a stationary spike field and builds its instances, checking every
 * input as it goes. The static spawn methods check their arguments, configure a CustomEntity and
 * add it to the server world. The entity keeps all of its configuration in synced data parameters,
 * so the server and client read the same values. On each server tick it resolves its owner and,
 * while inside its duration, registers with SpikeFieldContactScheduler. The scheduler then calls
 * shouldProcessContact, applyStationaryContact and onContactPass to apply damage pulses and send
 * dust bursts. Save data and spawn packets pass back through the same checks in configureVisual.
 */
package net.mcreator.iceeramen.entity;

import java.util.Optional;
import java.util.UUID;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.renderer.EarthSpikeFieldRenderer;
import net.mcreator.iceeramen.systems.jutsu.ElementalJutsuDamage;
import net.mcreator.iceeramen.systems.jutsu.JutsuCollisionTransparent;
import net.mcreator.iceeramen.systems.jutsu.JutsuOwnerLifecycle;
import net.mcreator.iceeramen.systems.jutsu.JutsuRadialCombat;
import net.mcreator.iceeramen.systems.jutsu.JutsuVisualBurstNetwork;
import net.mcreator.iceeramen.systems.jutsu.SpikeFieldContactScheduler;
import net.mcreator.iceeramen.systems.jutsuforge.NatureJutsuCastUpgradeData;
import net.mcreator.iceeramen.systems.progression.StatusController;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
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

@IceeramenModElements.ModElement.Tag
public class EarthSpikeFieldEntity extends IceeramenModElements.ModElement {

	public EarthSpikeFieldEntity(IceeramenModElements instance) {
		super(instance, 2405);
		// The renderer handler is registered on the mod event bus only on the client; a dedicated
		// server never loads the renderer class.
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> EarthSpikeFieldEntity::registerClientRenderers);
	}

	private static void registerClientRenderers() {
		FMLJavaModLoadingContext.get().getModEventBus().register(new EarthSpikeFieldRenderer.ModelRegisterHandler());
	}

	@Override
	public void initElements() {
		elements.entities.add(() -> entity);
	}

	/**
	 * Uses the maximum pulse damage of 1.5, which is also the upper bound that requirePulseDamage
	 * accepts.
	 */
	public static CustomEntity spawn(ServerWorld world, Entity owner, Vector3d origin, Vector3d normal, float radius, int durationTicks,
			int seed) {
		return spawn(world, owner, origin, normal, radius, durationTicks, seed, 1.5F);
	}

	/**
	 * Throws on a null world or owner before any entity is built. Other bad inputs throw inside
	 * configure, so the field is only added to the world once every value has passed its check.
	 */
	public static CustomEntity spawn(ServerWorld world, Entity owner, Vector3d origin, Vector3d normal, float radius, int durationTicks,
			int seed, float pulseDamage) {
		if (world == null)
			throw new IllegalArgumentException("Earth Spike field spawn requires a server world.");
		if (owner == null)
			throw new IllegalArgumentException("Earth Spike field spawn requires an owner.");
		CustomEntity field = new CustomEntity(entity, world);
		field.configure(owner, origin, normal, radius, durationTicks, seed, pulseDamage);
		world.func_217376_c(field);
		return field;
	}

	private static Vector3d requireVector(Vector3d vector, String source) {
		if (vector == null || !Double.isFinite(vector.field_72450_a) || !Double.isFinite(vector.field_72448_b)
				|| !Double.isFinite(vector.field_72449_c))
			throw new IllegalArgumentException(source + " requires a finite position vector.");
		return vector;
	}

	/**
	 * Returns the normal scaled to unit length. Vectors with squared length at or below 1e-6
	 * (length 0.001 or less) are rejected, so normalizing never divides by a near-zero length.
	 */
	private static Vector3d requireNormal(Vector3d normal, String source) {
		double magnitudeSquared = normal == null ? 0.0D : normal.func_189985_c();
		if (normal == null || !Double.isFinite(normal.field_72450_a) || !Double.isFinite(normal.field_72448_b)
				|| !Double.isFinite(normal.field_72449_c) || !Double.isFinite(magnitudeSquared) || magnitudeSquared <= 1.0E-6D)
			throw new IllegalArgumentException(source + " requires a finite non-zero normal vector.");
		return normal.func_72432_b();
	}

	/**
	 * The bounds are the largest finite float, so the later cast can never turn a finite double
	 * into infinity.
	 */
	private static float requireFloatCoordinate(double coordinate, String source) {
		if (!Double.isFinite(coordinate) || coordinate < -3.4028234663852886E38D || coordinate > 3.4028234663852886E38D)
			throw new IllegalStateException("Invalid Earth Spike field coordinate from " + source + ": " + coordinate);
		return (float) coordinate;
	}

	private static int requireDurationTicks(int durationTicks, String source) {
		if (durationTicks < 1)
			throw new IllegalStateException("Invalid Earth Spike field duration from " + source + ": " + durationTicks);
		return durationTicks;
	}

	private static float requireRadius(float radius, String source) {
		if (!Float.isFinite(radius) || radius <= 0.0F)
			throw new IllegalStateException("Invalid Earth Spike field radius from " + source + ": " + radius);
		return radius;
	}

	/**
	 * Accepts the closed range 0 to 1.5. Zero is allowed, so a field can pulse without dealing
	 * damage.
	 */
	private static float requirePulseDamage(float pulseDamage, String source) {
		if (Float.isNaN(pulseDamage) || Float.isInfinite(pulseDamage) || pulseDamage < 0.0F || pulseDamage > 1.5F)
			throw new IllegalStateException("Invalid Earth Spike field pulse damage from " + source + ": " + pulseDamage);
		return pulseDamage;
	}

	private static int requireOwnerId(int ownerId, String source) {
		if (ownerId < 0)
			throw new IllegalStateException("Invalid Earth Spike field owner id from " + source + ": " + ownerId);
		return ownerId;
	}

	/**
	 * Each readRequired helper accepts a key of any numeric tag type and throws when the key is
	 * absent. A zero from a missing key therefore can't pass as a saved value.
	 */
	private static int readRequiredInt(CompoundNBT compound, String key) {
		if (!compound.func_150297_b(key, TAG_ANY_NUMERIC))
			throw new IllegalStateException("Earth Spike field save is missing numeric " + key + ".");
		return compound.func_74762_e(key);
	}

	private static float readRequiredFloat(CompoundNBT compound, String key) {
		if (!compound.func_150297_b(key, TAG_ANY_NUMERIC))
			throw new IllegalStateException("Earth Spike field save is missing numeric " + key + ".");
		return compound.func_74760_g(key);
	}

	private static double readRequiredDouble(CompoundNBT compound, String key) {
		if (!compound.func_150297_b(key, TAG_ANY_NUMERIC))
			throw new IllegalStateException("Earth Spike field save is missing numeric " + key + ".");
		return compound.func_74769_h(key);
	}

	/**
	 * Clients get no velocity updates because the field never moves. Tracking range is 96 and
	 * updates are sent every 10 ticks. The client factory routes the spawn packet to the packet
	 * constructor.
	 */
	public static EntityType entity = (EntityType.Builder.func_220322_a(CustomEntity::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(false)
			.setTrackingRange(96).setUpdateInterval(10).setCustomClientFactory(CustomEntity::new).func_220321_a(1.0F, 1.0F).func_206830_a("earth_spike_field").setRegistryName("earth_spike_field"));

	private static final int TAG_ANY_NUMERIC = 99;

	/**
	 * The field's state lives entirely in data parameters except contactOwner, which is refreshed
	 * each server tick and used as a cache by applyStationaryContact.
	 */
	public static class CustomEntity extends Entity implements IEntityAdditionalSpawnData, JutsuCollisionTransparent, SpikeFieldContactScheduler.StationaryField {
		private static final DataParameter<Integer> DURATION = EntityDataManager.func_187226_a(CustomEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> VISUAL_SEED = EntityDataManager.func_187226_a(CustomEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> OWNER_ID = EntityDataManager.func_187226_a(CustomEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Optional<UUID>> OWNER_UUID = EntityDataManager.func_187226_a(CustomEntity.class, DataSerializers.field_187203_m);
		private static final DataParameter<Float> ORIGIN_X = EntityDataManager.func_187226_a(CustomEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> ORIGIN_Y = EntityDataManager.func_187226_a(CustomEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> ORIGIN_Z = EntityDataManager.func_187226_a(CustomEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> NORMAL_X = EntityDataManager.func_187226_a(CustomEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> NORMAL_Y = EntityDataManager.func_187226_a(CustomEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> NORMAL_Z = EntityDataManager.func_187226_a(CustomEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> RADIUS = EntityDataManager.func_187226_a(CustomEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> PULSE_DAMAGE = EntityDataManager.func_187226_a(CustomEntity.class, DataSerializers.field_187193_c);
		private Entity contactOwner;

		/**
		 * Builds a bare entity from the registered type. Its real values arrive afterwards through
		 * readSpawnData.
		 */
		public CustomEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(entity, world);
		}

		/**
		 * Collision with blocks and gravity are switched off here, and tick switches them off
		 * again every tick.
		 */
		public CustomEntity(EntityType<? extends CustomEntity> type, World world) {
			super(type, world);
			this.field_70145_X = true;
			this.field_70158_ak = false;
			this.func_189654_d(true);
		}

		public void configure(Entity owner, Vector3d origin, Vector3d normal, float radius, int durationTicks, int visualSeed) {
			configure(owner, origin, normal, radius, durationTicks, visualSeed, 1.5F);
		}

		public void configure(Entity owner, Vector3d origin, Vector3d normal, float radius, int durationTicks, int visualSeed, float pulseDamage) {
			if (owner == null)
				throw new IllegalArgumentException("Earth Spike field configure requires an owner.");
			configureVisual(origin, normal, radius, durationTicks, visualSeed, pulseDamage);
			this.field_70180_af.func_187227_b(OWNER_ID, owner.func_145782_y());
			this.field_70180_af.func_187227_b(OWNER_UUID, Optional.of(owner.func_110124_au()));
		}

		/**
		 * Checks origin and normal in full before any data parameter is written. It also moves the
		 * entity to the origin at double precision, while the synced copy holds floats.
		 */
		private void configureVisual(Vector3d origin, Vector3d normal, float radius, int durationTicks, int visualSeed, float pulseDamage) {
			Vector3d safeOrigin = requireVector(origin, "Earth Spike field origin");
			Vector3d safeNormal = requireNormal(normal, "Earth Spike field normal");
			float originX = requireFloatCoordinate(safeOrigin.field_72450_a, "Earth Spike field origin x");
			float originY = requireFloatCoordinate(safeOrigin.field_72448_b, "Earth Spike field origin y");
			float originZ = requireFloatCoordinate(safeOrigin.field_72449_c, "Earth Spike field origin z");
			float normalX = requireFloatCoordinate(safeNormal.field_72450_a, "Earth Spike field normal x");
			float normalY = requireFloatCoordinate(safeNormal.field_72448_b, "Earth Spike field normal y");
			float normalZ = requireFloatCoordinate(safeNormal.field_72449_c, "Earth Spike field normal z");

			this.field_70180_af.func_187227_b(DURATION, requireDurationTicks(durationTicks, "configuration"));
			this.field_70180_af.func_187227_b(VISUAL_SEED, visualSeed);
			this.field_70180_af.func_187227_b(ORIGIN_X, originX);
			this.field_70180_af.func_187227_b(ORIGIN_Y, originY);
			this.field_70180_af.func_187227_b(ORIGIN_Z, originZ);
			this.field_70180_af.func_187227_b(NORMAL_X, normalX);
			this.field_70180_af.func_187227_b(NORMAL_Y, normalY);
			this.field_70180_af.func_187227_b(NORMAL_Z, normalZ);
			this.field_70180_af.func_187227_b(RADIUS, requireRadius(radius, "configuration"));
			this.field_70180_af.func_187227_b(PULSE_DAMAGE, requirePulseDamage(pulseDamage, "configuration"));
			func_70107_b(safeOrigin.field_72450_a, safeOrigin.field_72448_b, safeOrigin.field_72449_c);
		}

		/**
		 * These defaults cover the time before configure or a load runs: a 48-tick duration, an
		 * upward normal, a radius of 5.25, damage of 1.5 and an owner id of -1 meaning unset.
		 */
		@Override
		protected void func_70088_a() {
			this.field_70180_af.func_187214_a(DURATION, 48);
			this.field_70180_af.func_187214_a(VISUAL_SEED, 0);
			this.field_70180_af.func_187214_a(OWNER_ID, -1);
			this.field_70180_af.func_187214_a(OWNER_UUID, Optional.empty());
			this.field_70180_af.func_187214_a(ORIGIN_X, 0.0F);
			this.field_70180_af.func_187214_a(ORIGIN_Y, 0.0F);
			this.field_70180_af.func_187214_a(ORIGIN_Z, 0.0F);
			this.field_70180_af.func_187214_a(NORMAL_X, 0.0F);
			this.field_70180_af.func_187214_a(NORMAL_Y, 1.0F);
			this.field_70180_af.func_187214_a(NORMAL_Z, 0.0F);
			this.field_70180_af.func_187214_a(RADIUS, 5.25F);
			this.field_70180_af.func_187214_a(PULSE_DAMAGE, 1.5F);
		}

		/**
		 * Ticks counted after super.func_70071_h_() include the current tick. With a duration of
		 * 48, the field registers for contact on ticks 1 through 48 and is removed on tick 52, the
		 * first tick above 51. A missing owner removes the field at once. The client side only
		 * runs the base tick.
		 */
		@Override
		public void func_70071_h_() {
			super.func_70071_h_();
			this.field_70145_X = true;
			this.func_189654_d(true);
			this.field_70143_R = 0.0F;

			if (!this.field_70170_p.field_72995_K) {
				this.contactOwner = getOwnerEntity();
				if (this.contactOwner == null) {
					this.func_70106_y();
					return;
				}
				if (this.field_70173_aa <= getDurationTicks())
					SpikeFieldContactScheduler.register(this);
				if (this.field_70173_aa > getDurationTicks() + 3)
					this.func_70106_y();
			}
		}

		/**
		 * Unregisters from the scheduler before the base removal, so no contact pass runs against
		 * a removed field.
		 */
		@Override
		public void func_70106_y() {
			SpikeFieldContactScheduler.unregister(this);
			super.func_70106_y();
		}

		@Override
		public boolean applyStationaryContact(LivingEntity target, long scheduledTick) {
			Entity owner = this.contactOwner != null ? this.contactOwner : getOwnerEntity();
			if (owner == null || target == null || !target.func_70089_S() || target == owner
					|| target instanceof PlayerEntity && ((PlayerEntity) target).func_175149_v())
				return false;
			Vector3d origin = getOriginVec();
			double radius = getRadius();
			if (!target.func_174813_aQ().func_72326_a(getContactBounds()))
				return false;
			double dx = target.func_226277_ct_() - origin.field_72450_a;
			double dz = target.func_226281_cx_() - origin.field_72449_c;
			if (dx * dx + dz * dz > radius * radius)
				return false;
			if (!JutsuRadialCombat.hasAreaLineOfEffect(this.field_70170_p, origin, target))
				return false;
			Vector3d previousMotion = target.func_213322_ci();
			// Clear invulnerability frames so every pulse can land, then restore them afterwards.
			int previousHurtTime = target.field_70172_ad;
			target.field_70172_ad = 0;
			boolean hurt = target.func_70097_a(getDamageSource(owner),
					NatureJutsuCastUpgradeData.scaleDamage(this, "earth_release_earth_spikes", getPulseDamage()));
			if (hurt) {
				// Taking the minimum keeps the invulnerability that the hit set from running
				// longer than what the target had before this pulse.
				target.field_70172_ad = Math.min(target.field_70172_ad, previousHurtTime);
				StatusController.applyMovementSlow(target, 28, 0, "earth_release_earth_spikes");
				suppressOutwardPulseKnockback(target, origin, previousMotion);
			} else {
				// A failed hit puts back the exact earlier value, so a rejected pulse leaves the
				// target unchanged.
				target.field_70172_ad = previousHurtTime;
			}
			return hurt;
		}

		@Override
		public Entity getFieldEntity() {
			return this;
		}

		@Override
		public UUID getFieldOwnerId() {
			return getOwnerUuid().orElse(null);
		}

		@Override
		public SpikeFieldContactScheduler.Family getFieldFamily() {
			return SpikeFieldContactScheduler.Family.EARTH;
		}

		@Override
		public String getFieldRequirementId() {
			return "earth_release_earth_spikes";
		}

		/**
		 * The removed check keeps repeated cancels from removing and unregistering the field
		 * twice.
		 */
		@Override
		public void cancelByDeepForest() {
			if (!this.field_70128_L)
				this.func_70106_y();
		}

		@Override
		public net.minecraft.util.math.vector.Vector3d getFieldCenter() {
			return getOriginVec();
		}

		/**
		 * The box is square, 2×radius wide and 4.5 tall, centred on the stored origin rather than
		 * on the entity position.
		 */
		@Override
		public net.minecraft.util.math.AxisAlignedBB getContactBounds() {
			Vector3d origin = getOriginVec();
			double radius = (double) getRadius();
			return new net.minecraft.util.math.AxisAlignedBB(origin.field_72450_a - radius, origin.field_72448_b - 2.25D, origin.field_72449_c - radius,
					origin.field_72450_a + radius, origin.field_72448_b + 2.25D, origin.field_72449_c + radius);
		}

		@Override
		public boolean isCeilingField() {
			return false;
		}

		@Override
		public boolean isMovingField() {
			return false;
		}

		/**
		 * Pulses fire on tick 1 and then every 8 ticks while inside the duration. With 48 ticks
		 * this gives ticks 1, 9, 17, 25, 33 and 41, which is six pulses.
		 */
		@Override
		public boolean shouldProcessContact(long scheduledTick) {
			return this.field_70173_aa == 1 || this.field_70173_aa <= getDurationTicks() && (this.field_70173_aa - 1) % 8 == 0;
		}

		/**
		 * Returning false means success against a target doesn't stop other fields of the same
		 * family from hitting it in the same pass.
		 */
		@Override
		public boolean deduplicateSuccessfulTargetsByFamily() {
			return false;
		}

		@Override
		public void onContactPass(long scheduledTick) {
			spawnPulseDust();
		}

		/**
		 * Works only on horizontal motion along the unit direction from origin to target. Outward
		 * speed after the hit is capped at the larger of the earlier outward speed and zero, plus
		 * 0.035. For example, earlier -0.1 and now 0.4 gives a cap of 0.035, so 0.365 is taken off
		 * along that direction and vertical motion is kept. A target standing on the centre is
		 * left alone because the direction is undefined there.
		 */
		private void suppressOutwardPulseKnockback(LivingEntity target, Vector3d origin, Vector3d previousMotion) {
			Vector3d outward = new Vector3d(target.func_226277_ct_() - origin.field_72450_a, 0.0D, target.func_226281_cx_() - origin.field_72449_c);
			if (outward.func_189985_c() < 1.0E-6D)
				return;
			outward = outward.func_72432_b();
			Vector3d currentMotion = target.func_213322_ci();
			double previousOutward = previousMotion.field_72450_a * outward.field_72450_a + previousMotion.field_72449_c * outward.field_72449_c;
			double currentOutward = currentMotion.field_72450_a * outward.field_72450_a + currentMotion.field_72449_c * outward.field_72449_c;
			double allowedOutward = Math.max(0.0D, previousOutward) + 0.035D;
			if (currentOutward > allowedOutward) {
				Vector3d adjusted = currentMotion.func_178788_d(outward.func_186678_a(currentOutward - allowedOutward));
				target.func_213293_j(adjusted.field_72450_a, adjusted.field_72448_b, adjusted.field_72449_c);
				// Flags the changed velocity so the new motion is sent to clients.
				target.field_70133_I = true;
			}
		}

		/**
		 * Scale is radius over the default 5.25, with a floor of 0.25: radius 5.25 gives 1.0 and
		 * radius 1 gives 0.25. Mixing tick count times 31 into the seed gives each pulse a
		 * different burst pattern.
		 */
		private void spawnPulseDust() {
			if (!(this.field_70170_p instanceof ServerWorld))
				return;
			ServerWorld serverWorld = (ServerWorld) this.field_70170_p;
			Vector3d origin = getOriginVec();
			float scale = Math.max(0.25F, getRadius() / 5.25F);
			JutsuVisualBurstNetwork.send(serverWorld, 13, origin, getNormalVec(), scale, 0,
					getVisualSeed() ^ this.field_70173_aa * 31, 96.0D);
		}

		private DamageSource getDamageSource(Entity owner) {
			return ElementalJutsuDamage.earthSpikes(owner);
		}

		public Entity getOwnerEntity() {
			return resolveOwnerEntity();
		}

		/**
		 * Looks up by entity id first and accepts that entity only if the stored UUID, when there
		 * is one, matches it. Otherwise the server searches by UUID and writes the found entity's
		 * current id back, so later lookups succeed by id. On the client only the id lookup is
		 * possible.
		 */
		private Entity resolveOwnerEntity() {
			int ownerId = this.field_70180_af.func_187225_a(OWNER_ID);
			Optional<UUID> ownerUuid = getOwnerUuid();
			Entity byId = ownerId >= 0 && this.field_70170_p != null ? this.field_70170_p.func_73045_a(ownerId) : null;
			if (byId != null && (!ownerUuid.isPresent() || ownerUuid.get().equals(byId.func_110124_au())))
				return JutsuOwnerLifecycle.getLiveOwner(this.field_70170_p, byId);
			if (ownerUuid.isPresent() && this.field_70170_p instanceof ServerWorld) {
				Entity byUuid = JutsuOwnerLifecycle.findLiveOwner((ServerWorld) this.field_70170_p, ownerUuid.get());
				if (byUuid != null) {
					this.field_70180_af.func_187227_b(OWNER_ID, byUuid.func_145782_y());
					return byUuid;
				}
			}
			return null;
		}

		public Optional<UUID> getOwnerUuid() {
			return this.field_70180_af.func_187225_a(OWNER_UUID);
		}

		@Override
		public IPacket<?> func_213297_N() {
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		/**
		 * The field order here must match readSpawnData exactly. The owner UUID is preceded by a
		 * presence flag, and an unset owner id of -1 throws rather than being sent.
		 */
		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			buffer.func_150787_b(getDurationTicks());
			buffer.writeInt(getVisualSeed());
			buffer.func_150787_b(requireOwnerId(this.field_70180_af.func_187225_a(OWNER_ID), "spawn write"));
			Optional<UUID> ownerUuid = getOwnerUuid();
			buffer.writeBoolean(ownerUuid.isPresent());
			if (ownerUuid.isPresent())
				buffer.func_179252_a(ownerUuid.get());
			Vector3d origin = getOriginVec();
			Vector3d normal = getNormalVec();
			buffer.writeDouble(origin.field_72450_a);
			buffer.writeDouble(origin.field_72448_b);
			buffer.writeDouble(origin.field_72449_c);
			buffer.writeDouble(normal.field_72450_a);
			buffer.writeDouble(normal.field_72448_b);
			buffer.writeDouble(normal.field_72449_c);
			buffer.writeFloat(getRadius());
			buffer.writeFloat(getPulseDamage());
		}

		/**
		 * Every value is read and checked, and the buffer must be fully used, before
		 * configureVisual writes anything. Origin and normal go through configureVisual's checks,
		 * and the normal is normalized again.
		 */
		@Override
		public void readSpawnData(PacketBuffer buffer) {
			int duration = requireDurationTicks(buffer.func_150792_a(), "spawn data");
			int visualSeed = buffer.readInt();
			int ownerId = requireOwnerId(buffer.func_150792_a(), "spawn data");
			Optional<UUID> ownerUuid = buffer.readBoolean() ? Optional.of(buffer.func_179253_g()) : Optional.empty();
			Vector3d origin = new Vector3d(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
			Vector3d normal = new Vector3d(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
			float radius = requireRadius(buffer.readFloat(), "spawn data");
			float pulseDamage = requirePulseDamage(buffer.readFloat(), "spawn data");
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Earth Spike field spawn data");
			configureVisual(origin, normal, radius, duration, visualSeed, pulseDamage);
			this.field_70180_af.func_187227_b(OWNER_ID, ownerId);
			this.field_70180_af.func_187227_b(OWNER_UUID, ownerUuid);
		}

		/**
		 * Every key is required except PulseDamage, which falls back to 1.5, and OwnerUUID, which
		 * becomes empty when absent. A negative owner id in the save throws.
		 */
		@Override
		protected void func_70037_a(CompoundNBT compound) {
			Vector3d origin = new Vector3d(readRequiredDouble(compound, "OriginX"), readRequiredDouble(compound, "OriginY"),
					readRequiredDouble(compound, "OriginZ"));
			Vector3d normal = new Vector3d(readRequiredDouble(compound, "NormalX"), readRequiredDouble(compound, "NormalY"),
					readRequiredDouble(compound, "NormalZ"));
			float pulseDamage = compound.func_150297_b("PulseDamage", TAG_ANY_NUMERIC)
					? requirePulseDamage(compound.func_74760_g("PulseDamage"), "save data") : 1.5F;
			configureVisual(origin, normal, readRequiredFloat(compound, "Radius"), readRequiredInt(compound, "Duration"),
					readRequiredInt(compound, "VisualSeed"), pulseDamage);
			this.field_70180_af.func_187227_b(OWNER_ID, requireOwnerId(readRequiredInt(compound, "OwnerId"), "save data"));
			this.field_70180_af.func_187227_b(OWNER_UUID, compound.func_186855_b("OwnerUUID") ? Optional.of(compound.func_186857_a("OwnerUUID")) : Optional.empty());
		}

		/**
		 * Throws if the owner id is still the default -1, so a field saved before configure ran
		 * fails here instead of writing an unset owner.
		 */
		@Override
		protected void func_213281_b(CompoundNBT compound) {
			Vector3d origin = getOriginVec();
			Vector3d normal = getNormalVec();
			int ownerId = requireOwnerId(this.field_70180_af.func_187225_a(OWNER_ID), "save write");
			compound.func_74768_a("Duration", getDurationTicks());
			compound.func_74768_a("VisualSeed", getVisualSeed());
			compound.func_74768_a("OwnerId", ownerId);
			Optional<UUID> ownerUuid = getOwnerUuid();
			if (ownerUuid.isPresent())
				compound.func_186854_a("OwnerUUID", ownerUuid.get());
			compound.func_74780_a("OriginX", origin.field_72450_a);
			compound.func_74780_a("OriginY", origin.field_72448_b);
			compound.func_74780_a("OriginZ", origin.field_72449_c);
			compound.func_74780_a("NormalX", normal.field_72450_a);
			compound.func_74780_a("NormalY", normal.field_72448_b);
			compound.func_74780_a("NormalZ", normal.field_72449_c);
			compound.func_74776_a("Radius", getRadius());
			compound.func_74776_a("PulseDamage", getPulseDamage());
		}

		/**
		 * Each getter below checks the synced value again on every read, so a bad value on either
		 * side throws at use rather than spreading.
		 */
		public int getDurationTicks() {
			return requireDurationTicks(this.field_70180_af.func_187225_a(DURATION), "runtime state");
		}

		public int getVisualSeed() {
			return this.field_70180_af.func_187225_a(VISUAL_SEED);
		}

		public float getRadius() {
			return requireRadius(this.field_70180_af.func_187225_a(RADIUS), "runtime state");
		}

		public float getPulseDamage() {
			return requirePulseDamage(this.field_70180_af.func_187225_a(PULSE_DAMAGE), "runtime state");
		}

		public Vector3d getOriginVec() {
			return requireVector(new Vector3d(this.field_70180_af.func_187225_a(ORIGIN_X), this.field_70180_af.func_187225_a(ORIGIN_Y),
					this.field_70180_af.func_187225_a(ORIGIN_Z)), "Earth Spike field stored origin");
		}

		public Vector3d getNormalVec() {
			Vector3d normal = new Vector3d(this.field_70180_af.func_187225_a(NORMAL_X), this.field_70180_af.func_187225_a(NORMAL_Y),
					this.field_70180_af.func_187225_a(NORMAL_Z));
			return requireNormal(normal, "Earth Spike field stored normal");
		}

		/**
		 * Gives the fraction of the duration that has passed, clamped to 0 to 1. For example, tick
		 * 24 with partial 0.5 over 48 ticks gives about 0.51.
		 */
		public float getProgress(float partialTicks) {
			return MathHelper.func_76131_a((this.field_70173_aa + partialTicks) / getDurationTicks(), 0.0F, 1.0F);
		}

		/**
		 * Reaches past the radius by 1.5 on each horizontal side and spans from 1.5 below to 5
		 * above the origin, so raised spikes stay inside the render box.
		 */
		@Override
		public AxisAlignedBB func_184177_bl() {
			Vector3d origin = getOriginVec();
			double radius = getRadius() + 1.5D;
			return new AxisAlignedBB(origin.field_72450_a - radius, origin.field_72448_b - 1.5D, origin.field_72449_c - radius, origin.field_72450_a + radius,
					origin.field_72448_b + 5.0D, origin.field_72449_c + radius);
		}

		/**
		 * The incoming distance is squared, so the range is squared too. The range is at least 96
		 * blocks and grows to 16 times the radius: radius 5.25 gives 84, which is raised to 96,
		 * and radius 8 gives 128.
		 */
		@Override
		public boolean func_70112_a(double distance) {
			double range = Math.max(96.0D, getRadius() * 16.0D);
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
		 * The field itself never takes damage, and the two overrides above keep it out of
		 * collision and pushing.
		 */
		@Override
		public boolean func_70097_a(DamageSource source, float amount) {
			return false;
		}
	}
}
