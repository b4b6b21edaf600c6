/*
 * Registers six jutsu entity types and runs them on both sides: a steam burst that follows its
 * owner, a channelled mist that keeps a rolling history of cone volumes and damages what lies
 * inside them, a drifting mist cloud, a cube barrage that fires cube projectiles on an interval,
 * the homing cube projectiles that explode, and a charging beam that grows to the first block it
 * hits and can be handed to a clash service. Every entity shares a base that stores the owner id
 * and UUID, a slot, a requirement id and a synced unit direction. Most of these fields are checked
 * whenever they are configured, sent in spawn packets, or saved and loaded as NBT, and bad data
 * throws. Server ticks handle damage, chakra upkeep, cooldowns and removal, while client ticks
 * only reposition and emit particles. The static helpers at the end supply target filtering, the
 * per-owner mist hit cooldown, NBT readers and vector math for all six entities.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.entity.renderer.KekkeiJutsuEntityRenderer;
import net.mcreator.iceeramen.particle.BoilVacuumSmokeParticle;
import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcCombatBrain;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.MobEntity;
import net.minecraft.entity.MoverType;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.DamageSource;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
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
 * Holds the tuning constants and the built entity types, and hands those types to the mod element
 * list in initElements.
 */
@IceeramenModElements.ModElement.Tag
public class KekkeiJutsuEntities extends IceeramenModElements.ModElement {
	public static final double BOIL_EFFECT_SPEED_MULTIPLIER = 2.0;

	/**
	 * Growth time of the steam burst: its radius climbs from 1.2 to 5.4 over these ticks, and a
	 * water/ice-dispelling burst is removed once its age reaches this value.
	 */
	public static final int STEAM_PLUME_TICKS = 13;
	public static final int STEAM_NORMAL_WAVE_INTERVAL_TICKS = 6;
	public static final int STEAM_NORMAL_WAVE_LIFETIME_TICKS = 7;
	public static final int STEAM_NORMAL_WAVE_COUNT = 3;

	/**
	 * Upper bound on held ticks for a player channel, and also the largest NPC channel length that
	 * configureNpc and the saved-data checks accept.
	 */
	public static final int SKILLED_MIST_MAX_CHANNEL_TICKS = 200;
	public static final int SKILLED_MIST_BASE_COOLDOWN_TICKS = 64;
	/**
	 * Equals the base cooldown plus a full 200-tick hold times 0.8 (64 + 160), so the cap is only
	 * reached at the longest possible hold.
	 */
	public static final int SKILLED_MIST_MAX_COOLDOWN_TICKS = 220 + 4;
	/**
	 * Each held tick adds 0.8 cooldown ticks, rounded up: a 100-tick hold gives 64 + 80 = 144
	 * ticks.
	 */
	public static final double SKILLED_MIST_HELD_COOLDOWN_MULTIPLIER = 0.8;
	/**
	 * Spent every held tick, but only when the owner is a server player; NPC owners channel for
	 * free.
	 */
	public static final double SKILLED_MIST_CHAKRA_PER_TICK = 2.0;
	/**
	 * The cloud is removed this many ticks after its last refresh from a channel, not after it
	 * spawns.
	 */
	public static final int SKILLED_MIST_CLOUD_TICKS = 200;
	/**
	 * Both the damage cadence and the length of the per-target hit cooldown written into a
	 * target's persistent data.
	 */
	public static final int SKILLED_MIST_DAMAGE_INTERVAL_TICKS = 2;
	public static final float SKILLED_MIST_DAMAGE_PER_HIT = 4.0F;
	public static final double SKILLED_MIST_PROJECTED_RANGE = 8.0;
	public static final double SKILLED_MIST_MAX_VISUAL_REACH = SKILLED_MIST_PROJECTED_RANGE * 2.05;
	/**
	 * Cone radius at the near end of a mist sample; it widens linearly to the end radius at the
	 * far end, and both scale with sample age.
	 */
	public static final double SKILLED_MIST_START_RADIUS = 1.1;
	public static final double SKILLED_MIST_END_RADIUS = 5.0;
	/**
	 * A sample is valid at ages 0 to 57 and is dropped on the tick its age reaches 58.
	 */
	public static final int SKILLED_MIST_VOLUME_LIFETIME_TICKS = 58;
	/**
	 * At age 0 a sample spans 0.14 to 9.0 blocks along its direction; both ends then move outward
	 * by their speed times the travel factor.
	 */
	private static final double SKILLED_MIST_VOLUME_START_DISTANCE = 0.14;
	private static final double SKILLED_MIST_VOLUME_END_DISTANCE = 9.0;
	private static final double SKILLED_MIST_VOLUME_BACK_SPEED = 0.22;
	private static final double SKILLED_MIST_VOLUME_FRONT_SPEED = 0.56;
	/**
	 * Radius growth per unit of travel factor: at a factor of 10 the cone is 1.47 times as wide.
	 */
	private static final double SKILLED_MIST_VOLUME_RADIAL_SPEED_FACTOR = 0.047;
	/**
	 * Vertical semi-axis of the cone's elliptic cross-section as a fraction of its horizontal
	 * radius.
	 */
	private static final double SKILLED_MIST_VOLUME_VERTICAL_RATIO = 0.68;
	/**
	 * Ratio of the geometric series behind the travel factor; the factor approaches 1 / (1 -
	 * 0.925) = 13.33 but never reaches it.
	 */
	private static final double SKILLED_MIST_PARTICLE_DRAG = 0.925;
	/**
	 * Caps the live sample list and the saved sample list; loading a list longer than this throws.
	 */
	private static final int SKILLED_MIST_MAX_VOLUME_SAMPLES = 31;
	/**
	 * Amount by which the cloud's own box is grown to find damage candidates.
	 */
	public static final double SKILLED_MIST_CLOUD_DAMAGE_RADIUS = 5.5;

	/**
	 * Applied when a player's beam finishes by itself, and by finishFromClash when that call asks
	 * for a cooldown.
	 */
	public static final int DUST_BEAM_COOLDOWN_TICKS = 400;
	public static final double DUST_BEAM_CHAKRA_PER_TICK = 2.0;
	public static final double DUST_BEAM_RANGE = 30.0;
	/**
	 * Radius of the plain beam; the drill variant instead tapers from its base radius to its tip
	 * radius along the beam.
	 */
	public static final double DUST_BEAM_RADIUS = 2.025;
	public static final double DUST_DRILL_BASE_RADIUS = 2.4;
	public static final double DUST_DRILL_TIP_RADIUS = 0.56;
	/**
	 * Charge phase: during the first 40 held ticks the beam stays 1 block long and deals no
	 * damage.
	 */
	public static final int DUST_BEAM_WAIT_TICKS = 40;
	/**
	 * After the charge the beam reaches full range in 10 ticks: 45 held ticks give (5 / 10) × 30 =
	 * 15 blocks.
	 */
	public static final int DUST_BEAM_EXTEND_TICKS = 10;
	/**
	 * The beam ends once held ticks reach wait plus active max, 40 + 160 = 200.
	 */
	public static final int DUST_BEAM_ACTIVE_MAX_TICKS = 160;
	public static final int DUST_BEAM_DAMAGE_INTERVAL_TICKS = 2;
	private static final int DUST_BEAM_DISPEL_INTERVAL_TICKS = 4;
	private static final int DUST_BEAM_CLASH_SCAN_INTERVAL_TICKS = 2;
	private static final int DUST_BEAM_ENDPOINT_PARTICLE_INTERVAL_TICKS = 4;
	public static final float DUST_BEAM_DAMAGE_PER_HIT = 10.0F;
	/**
	 * Default NPC beam length; it equals the 200-tick hard cap, the top of the range
	 * setNpcChannelTicks accepts.
	 */
	public static final int DUST_BEAM_NPC_CHANNEL_TICKS = 200;

	/**
	 * At 1.35 blocks a step a cube needs nine server steps to use its 12 blocks of range: eight
	 * full steps cover 10.8, and the ninth is cut to 1.2.
	 */
	public static final double DUST_CUBE_PROJECTILE_RANGE = 12.0;
	public static final double DUST_CUBE_PROJECTILE_SPEED = 1.35;
	public static final double DUST_CUBE_COLLISION_RADIUS = 0.58;
	/**
	 * Half-size of the box searched for homing candidates; candidates farther than this from the
	 * cube are ignored.
	 */
	public static final double DUST_CUBE_TRACKING_RANGE = 12.0;
	/**
	 * Share of the target direction mixed in each tick; the other 90% keeps the current heading.
	 */
	public static final double DUST_CUBE_TRACKING_STRENGTH = 0.10;
	public static final double DUST_CUBE_EXPLOSION_RADIUS = 2.5;
	public static final float DUST_CUBE_EXPLOSION_DAMAGE = 24.0F;
	/**
	 * Ticks a detonated cube stays in place to play its blast before the server removes it.
	 */
	public static final int DUST_CUBE_EXPLOSION_TICKS = 10;
	/**
	 * A cube that is still flying at this age detonates where it is.
	 */
	public static final int DUST_CUBE_MAX_LIFETIME_TICKS = 30;
	public static final float DUST_CUBE_PROJECTILE_SCALE = 0.34F;
	public static final int DUST_CUBE_BARRAGE_MAX_TICKS = 40;
	/**
	 * With no cubes fired at the start, shots come at held ticks 8, 16, 24, 32 and 40, so five
	 * cubes before the 40-tick limit ends the barrage.
	 */
	public static final int DUST_CUBE_BARRAGE_INTERVAL_TICKS = 8;
	/**
	 * Can only be reached when configure starts the barrage with cubes already counted.
	 */
	public static final int DUST_CUBE_BARRAGE_MAX_CUBES = 6;

	/**
	 * The owner's entity id is appended to this prefix to form the key of the next-allowed-hit
	 * tick in each target's persistent data, so different owners track hits separately.
	 */
	private static final String SKILLED_MIST_NEXT_DAMAGE_PREFIX = "iceeramen_skilled_mist_next_";
	/**
	 * Longest requirement id written to or read from a spawn packet; a longer string fails the
	 * read.
	 */
	private static final int REQUIREMENT_ID_PACKET_MAX_LENGTH = 128;
	/**
	 * NBT tag type ids passed to the type-checked contains test; 99 matches any numeric tag type.
	 */
	private static final int TAG_BYTE = 1;
	private static final int TAG_STRING = 8;
	private static final int TAG_LIST = 9;
	private static final int TAG_COMPOUND = 10;
	private static final int TAG_ANY_NUMERIC = 99;

	/**
	 * Every type uses the packet constructor as its client factory, which is why each entity class
	 * has a constructor taking a spawn message. Velocity updates are off, so clients place these
	 * entities from position updates and their own ticks.
	 */
	public static final EntityType<SteamPlumeEntity> STEAM_PLUME = (EntityType<SteamPlumeEntity>) EntityType.Builder
			.<SteamPlumeEntity>func_220322_a(SteamPlumeEntity::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(false)
			.setTrackingRange(96).setUpdateInterval(3).setCustomClientFactory(SteamPlumeEntity::new)
			.func_220321_a(1f, 1f).func_206830_a("kg_steam_plume").setRegistryName("kg_steam_plume");
	public static final EntityType<MistChannelEntity> MIST_CHANNEL = (EntityType<MistChannelEntity>) EntityType.Builder
			.<MistChannelEntity>func_220322_a(MistChannelEntity::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(false)
			.setTrackingRange(96).setUpdateInterval(3).setCustomClientFactory(MistChannelEntity::new)
			.func_220321_a(1f, 1f).func_206830_a("kg_mist_channel").setRegistryName("kg_mist_channel");
	/**
	 * The cloud has a larger box than the others, and the damage search inflates that box, and its
	 * update interval is 10 instead of 3.
	 */
	public static final EntityType<MistCloudEntity> MIST_CLOUD = (EntityType<MistCloudEntity>) EntityType.Builder
			.<MistCloudEntity>func_220322_a(MistCloudEntity::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(false)
			.setTrackingRange(96).setUpdateInterval(10).setCustomClientFactory(MistCloudEntity::new)
			.func_220321_a(2.5f, 2.5f).func_206830_a("kg_mist_cloud").setRegistryName("kg_mist_cloud");
	public static final EntityType<DustCubeBarrageEntity> DUST_CUBE_BARRAGE = (EntityType<DustCubeBarrageEntity>) EntityType.Builder
			.<DustCubeBarrageEntity>func_220322_a(DustCubeBarrageEntity::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(false)
			.setTrackingRange(96).setUpdateInterval(3)
			.setCustomClientFactory(DustCubeBarrageEntity::new).func_220321_a(0.1f, 0.1f)
			.func_206830_a("kg_dust_cube_barrage").setRegistryName("kg_dust_cube_barrage");
	/**
	 * The only type with velocity updates and the shortest update interval, since its client tick
	 * predicts motion from the synced direction.
	 */
	public static final EntityType<DustCubeEntity> DUST_CUBE = (EntityType<DustCubeEntity>) EntityType.Builder
			.<DustCubeEntity>func_220322_a(DustCubeEntity::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(true)
			.setTrackingRange(96).setUpdateInterval(2).setCustomClientFactory(DustCubeEntity::new)
			.func_220321_a(1f, 1f).func_206830_a("kg_dust_cube").setRegistryName("kg_dust_cube");
	public static final EntityType<DustBeamEntity> DUST_BEAM = (EntityType<DustBeamEntity>) EntityType.Builder
			.<DustBeamEntity>func_220322_a(DustBeamEntity::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(false)
			.setTrackingRange(96).setUpdateInterval(3).setCustomClientFactory(DustBeamEntity::new)
			.func_220321_a(1f, 1f).func_206830_a("kg_dust_beam").setRegistryName("kg_dust_beam");

	/**
	 * The renderer hook is wrapped for the client so a dedicated server never runs
	 * registerClientRenderers.
	 */
	public KekkeiJutsuEntities(IceeramenModElements instance) {
		super(instance, 2001);
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> registerClientRenderers());
	}

	private static void registerClientRenderers() {
		FMLJavaModLoadingContext.get().getModEventBus().register(new KekkeiJutsuEntityRenderer.ModelRegisterHandler());
	}

	@Override
	public void initElements() {
		// Suppliers return the already-built static types, so each type is created once when the
		// class loads.
		elements.entities.add(() -> STEAM_PLUME);
		elements.entities.add(() -> MIST_CHANNEL);
		elements.entities.add(() -> MIST_CLOUD);
		elements.entities.add(() -> DUST_CUBE_BARRAGE);
		elements.entities.add(() -> DUST_CUBE);
		elements.entities.add(() -> DUST_BEAM);
	}

	/**
	 * Base for all six entities: it owns owner lookup, the synced direction, and the spawn-packet
	 * and NBT layout that every subclass extends by appending its own fields after the base
	 * fields.
	 */
	public abstract static class BaseKekkeiEntity extends Entity implements IEntityAdditionalSpawnData, ElementalJutsuEntity {
		/**
		 * Direction components synced to clients as floats; the defaults make a fresh entity face
		 * (0, 0, 1).
		 */
		private static final DataParameter<Float> DIR_X = EntityDataManager.func_187226_a(BaseKekkeiEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> DIR_Y = EntityDataManager.func_187226_a(BaseKekkeiEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> DIR_Z = EntityDataManager.func_187226_a(BaseKekkeiEntity.class, DataSerializers.field_187193_c);

		/**
		 * The UUID identifies the owner; the int id is a faster lookup key that getOwnerLiving
		 * refreshes whenever the UUID lookup succeeds. An id of -1 means none has been set.
		 */
		private UUID ownerUuid;
		private int ownerId = -1;
		private int slot;
		private String requirementId;
		/**
		 * Local copy of the last direction written; getJutsuDirection falls back to it when the
		 * synced floats are near zero.
		 */
		protected Vector3d direction = new Vector3d(0, 0, 1);

		/**
		 * Sets the same non-solid, no-gravity flags that the base tick reasserts every tick.
		 */
		protected BaseKekkeiEntity(EntityType<? extends BaseKekkeiEntity> type, World world) {
			super(type, world);
			this.field_70145_X = true;
			this.field_70158_ak = true;
			this.func_189654_d(true);
		}

		/**
		 * Must run before the entity is added to the world, because writeSpawnData needs the owner
		 * UUID and requirement id. A null owner, zero or non-finite direction, bad slot or bad
		 * requirement id throws before any field is set; a null origin places the entity at the
		 * world origin.
		 */
		protected void configureBase(LivingEntity owner, Vector3d origin, Vector3d direction, int slot, String requirementId) {
			LivingEntity requiredOwner = KekkeiJutsuEntities.requireEntityOwner(owner, "Kekkei jutsu entity configuration");
			this.ownerId = requiredOwner.func_145782_y();
			this.ownerUuid = requiredOwner.func_110124_au();
			this.setJutsuDirection(KekkeiJutsuEntities.requireDirection(direction,
					"Kekkei jutsu entity configuration direction"));
			this.slot = KekkeiJutsuEntities.requireKekkeiSlot(slot, "Kekkei jutsu entity configuration");
			this.requirementId = KekkeiJutsuCastHelper.requireRequirementId(requirementId,
					"Kekkei jutsu entity configuration");
			Vector3d safeOrigin = origin == null ? Vector3d.field_186680_a : origin;
			this.func_70107_b(safeOrigin.field_72450_a, safeOrigin.field_72448_b, safeOrigin.field_72449_c);
			// The clan mission system receives the entity and its owner after every base field is
			// set.
			ClanMissionSystem.markItachiAnbuJutsuEntity(this, requiredOwner);
		}

		/**
		 * Registers the synced direction with defaults; subclasses call this first and then add
		 * their own parameters.
		 */
		@Override
		protected void func_70088_a() {
			this.field_70180_af.func_187214_a(DIR_X, 0.0F);
			this.field_70180_af.func_187214_a(DIR_Y, 0.0F);
			this.field_70180_af.func_187214_a(DIR_Z, 1.0F);
		}

		@Override
		public void func_70071_h_() {
			// Runs the normal entity tick first so the flags below override whatever it changed;
			// MistCloudEntity switches physics back on after calling this.
			super.func_70071_h_();
			// Keep every entity owned by this base non-solid and weightless.
			this.field_70145_X = true;
			this.func_189654_d(true);
			this.field_70143_R = 0.0F;
		}

		/**
		 * Uses the Forge spawn packet so the writeSpawnData and readSpawnData pair below runs.
		 */
		@Override
		public IPacket<?> func_213297_N() {
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		/**
		 * Layout: varint owner id, a presence flag that is always true, owner UUID, varint slot,
		 * requirement id string, then three direction doubles. Subclasses append their fields
		 * after these and must read them back in the same order.
		 */
		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			UUID owner = KekkeiJutsuEntities.requireOwnerUuid(this.ownerUuid, "Kekkei jutsu entity spawn data");
			buffer.func_150787_b(this.ownerId);
			buffer.writeBoolean(true);
			buffer.func_179252_a(owner);
			buffer.func_150787_b(this.slot);
			buffer.func_211400_a(KekkeiJutsuCastHelper.requireRequirementId(this.requirementId,
					"Kekkei jutsu entity spawn data"),
					REQUIREMENT_ID_PACKET_MAX_LENGTH);
			Vector3d syncedDirection = this.getJutsuDirection();
			buffer.writeDouble(syncedDirection.field_72450_a);
			buffer.writeDouble(syncedDirection.field_72448_b);
			buffer.writeDouble(syncedDirection.field_72449_c);
		}

		/**
		 * Reads everything into locals and checks for leftover bytes before changing any field, so
		 * a malformed packet throws without half-applying.
		 */
		@Override
		public void readSpawnData(PacketBuffer buffer) {
			BaseSpawnData data = this.readBaseSpawnData(buffer, "Kekkei jutsu entity spawn data");
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Kekkei jutsu entity spawn data");
			this.applyBaseSpawnData(data);
		}

		/**
		 * Reads the fields in exactly the order writeBaseSpawnData writes them; the owner flag
		 * must be true and the direction must be finite and non-zero.
		 */
		protected final BaseSpawnData readBaseSpawnData(PacketBuffer buffer, String source) {
			StrictPacketValidator.requirePayload(buffer, source + " buffer");
			int readOwnerId = KekkeiJutsuEntities.requireEntityId(buffer.func_150792_a(), source + " owner id");
			UUID readOwnerUuid = KekkeiJutsuEntities.readRequiredOwnerUuid(buffer, source);
			int readSlot = KekkeiJutsuEntities.requireKekkeiSlot(buffer.func_150792_a(), source);
			String readRequirementId = KekkeiJutsuCastHelper.requireRequirementId(
					buffer.func_150789_c(REQUIREMENT_ID_PACKET_MAX_LENGTH), source);
			Vector3d readDirection = KekkeiJutsuEntities.requireDirection(
					new Vector3d(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
					source + " direction");
			return new BaseSpawnData(readOwnerId, readOwnerUuid, readSlot, readRequirementId, readDirection);
		}

		/**
		 * Copies already-checked data onto the entity and pushes the direction into the synced
		 * parameters.
		 */
		protected final void applyBaseSpawnData(BaseSpawnData data) {
			if (data == null) {
				throw new IllegalArgumentException("Kekkei base spawn data cannot be null.");
			}
			this.ownerId = data.ownerId;
			this.ownerUuid = data.ownerUuid;
			this.slot = data.slot;
			this.requirementId = data.requirementId;
			this.setJutsuDirection(data.direction);
		}

		/**
		 * Unlike spawn data, the saved owner UUID is optional: if it is missing the UUID stays
		 * null and getOwnerLiving returns null, which each subclass tick treats as a missing
		 * owner. The other fields are required and throw when absent or out of range.
		 */
		@Override
		protected void func_70037_a(CompoundNBT compound) {
			this.ownerId = KekkeiJutsuEntities.requireEntityId(KekkeiJutsuEntities.readRequiredSavedInt(compound, "OwnerId",
					"Kekkei jutsu entity saved data"), "Kekkei jutsu entity saved data owner id");
			this.ownerUuid = KekkeiJutsuEntities.readOptionalSavedOwnerUuid(compound);
			this.slot = KekkeiJutsuEntities.requireKekkeiSlot(KekkeiJutsuEntities.readRequiredSavedInt(compound, "Slot",
					"Kekkei jutsu entity saved data"), "Kekkei jutsu entity saved data");
			this.requirementId = KekkeiJutsuCastHelper.requireRequirementId(
					KekkeiJutsuEntities.readRequiredSavedString(compound, "RequirementId",
							"Kekkei jutsu entity saved data"),
					"Kekkei jutsu entity saved data");
			this.setJutsuDirection(KekkeiJutsuEntities.readRequiredSavedDirection(compound, "Dir",
					"Kekkei jutsu entity saved data"));
		}

		/**
		 * The owner UUID is written only when present, which matches the optional read above.
		 */
		@Override
		protected void func_213281_b(CompoundNBT compound) {
			compound.func_74768_a("OwnerId", this.ownerId);
			// The direction is saved under DirX, DirY and DirZ, the names that
			// readRequiredSavedDirection builds from the "Dir" prefix.
			if (this.ownerUuid != null) {
				compound.func_186854_a("Owner", this.ownerUuid);
			}
			compound.func_74768_a("Slot", this.slot);
			compound.func_74778_a("RequirementId", KekkeiJutsuCastHelper.requireRequirementId(this.requirementId,
					"Kekkei jutsu entity saved data"));
			Vector3d syncedDirection = this.getJutsuDirection();
			compound.func_74780_a("DirX", syncedDirection.field_72450_a);
			compound.func_74780_a("DirY", syncedDirection.field_72448_b);
			compound.func_74780_a("DirZ", syncedDirection.field_72449_c);
		}

		public int getSlot() {
			return this.slot;
		}

		public String getRequirementId() {
			return this.requirementId;
		}

		@Override
		public UUID getJutsuOwnerUuid() {
			return this.ownerUuid;
		}

		/**
		 * Reads the synced floats so clients see the server's aim; if they are near zero the local
		 * field is used, and if that is also near zero the result is (0, 0, 1).
		 */
		public Vector3d getJutsuDirection() {
			Vector3d synced = new Vector3d((double) this.field_70180_af.func_187225_a(DIR_X),
					(double) this.field_70180_af.func_187225_a(DIR_Y), (double) this.field_70180_af.func_187225_a(DIR_Z));
			return KekkeiJutsuEntities.safeNormalize(synced, this.direction);
		}

		/**
		 * A null or near-zero input becomes (0, 0, 1), so the synced direction is always a unit
		 * vector.
		 */
		protected void setJutsuDirection(Vector3d direction) {
			this.direction = KekkeiJutsuEntities.safeNormalize(direction, new Vector3d(0, 0, 1));
			this.field_70180_af.func_187227_b(DIR_X, (float) this.direction.field_72450_a);
			this.field_70180_af.func_187227_b(DIR_Y, (float) this.direction.field_72448_b);
			this.field_70180_af.func_187227_b(DIR_Z, (float) this.direction.field_72449_c);
		}

		public LivingEntity getRenderOwner() {
			return this.getOwnerLiving();
		}

		/**
		 * Caches the resolved owner's current entity id so later id lookups stay in step with the
		 * UUID.
		 */
		protected LivingEntity getOwnerLiving() {
			LivingEntity owner = KekkeiJutsuEntities.resolveOwnerLiving(this.field_70170_p, this.ownerId, this.ownerUuid);
			if (owner != null) {
				this.ownerId = owner.func_145782_y();
			}
			return owner;
		}

		/**
		 * Starts 0.78 of the owner's eye height above the owner's position and 0.72 blocks along
		 * the look vector; with no owner it returns the entity's own position.
		 */
		protected Vector3d getOwnerAimOrigin(LivingEntity owner) {
			return owner == null ? this.func_213303_ch()
					: owner.func_213303_ch().func_72441_c(0.0D, owner.func_70047_e() * 0.78D, 0.0D)
							.func_178787_e(KekkeiJutsuEntities.safeNormalize(owner.func_70040_Z(), this.direction).func_186678_a(0.72D));
		}

		/**
		 * The owner's look vector, normalized, falling back to the stored direction.
		 */
		protected Vector3d getOwnerAimDirection(LivingEntity owner) {
			return KekkeiJutsuEntities.safeNormalize(owner == null ? this.direction : owner.func_70040_Z(), this.direction);
		}

		/**
		 * Immutable carrier for decoded base spawn fields; its constructor repeats every check, so
		 * an instance always holds valid data.
		 */
		protected static final class BaseSpawnData {
			private final int ownerId;
			private final UUID ownerUuid;
			private final int slot;
			private final String requirementId;
			private final Vector3d direction;

			private BaseSpawnData(int ownerId, UUID ownerUuid, int slot, String requirementId, Vector3d direction) {
				this.ownerId = KekkeiJutsuEntities.requireEntityId(ownerId, "Kekkei base spawn data owner id");
				this.ownerUuid = KekkeiJutsuEntities.requireOwnerUuid(ownerUuid, "Kekkei base spawn data");
				this.slot = KekkeiJutsuEntities.requireKekkeiSlot(slot, "Kekkei base spawn data");
				this.requirementId = KekkeiJutsuCastHelper.requireRequirementId(requirementId, "Kekkei base spawn data");
				this.direction = KekkeiJutsuEntities.requireDirection(direction, "Kekkei base spawn data direction");
			}
		}
	}

	/**
	 * Steam burst anchored at its owner's body: each server tick it moves to the owner, takes the
	 * owner's aim, and in dispelling mode removes nearby jutsu marked as dispellable by steam.
	 */
	public static class SteamPlumeEntity extends BaseKekkeiEntity {
		private static final DataParameter<Boolean> DESTROYS_WATER_ICE = EntityDataManager.func_187226_a(SteamPlumeEntity.class,
				DataSerializers.field_187198_h);

		public SteamPlumeEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(STEAM_PLUME, world);
		}

		public SteamPlumeEntity(EntityType<? extends SteamPlumeEntity> type, World world) {
			super(type, world);
		}

		/**
		 * Always uses slot 0 and a fixed requirement id, and starts at 0.48 of the owner's height
		 * so it matches where the tick keeps it.
		 */
		public void configure(LivingEntity owner, boolean destroysWaterIce) {
			LivingEntity requiredOwner = KekkeiJutsuEntities.requireEntityOwner(owner, "Steam Plume configuration");
			Vector3d origin = requiredOwner.func_213303_ch().func_72441_c(0.0D, requiredOwner.func_213302_cg() * 0.48D, 0.0D);
			this.configureBase(requiredOwner, origin, requiredOwner.func_70040_Z(), 0, "boil_steam_explosion");
			this.setDestroysWaterIce(destroysWaterIce);
		}

		@Override
		public ElementalJutsuEntity.Element getJutsuElement() {
			return ElementalJutsuEntity.Element.STEAM;
		}

		@Override
		protected void func_70088_a() {
			super.func_70088_a();
			this.field_70180_af.func_187214_a(DESTROYS_WATER_ICE, false);
		}

		/**
		 * Clients only draw particles. On the server, the owner and the destination go through the
		 * lifecycle helper before the entity moves, so an invalid owner or position removes it
		 * first.
		 */
		@Override
		public void func_70071_h_() {
			super.func_70071_h_();
			if (this.field_70170_p.field_72995_K) {
				this.emitClientSteamParticles();
				return;
			}
			LivingEntity owner = this.getOwnerLiving();
			if (JutsuProjectileLifecycle.removeIfInvalid(this, owner)) {
				return;
			}
			Vector3d ownerCenter = owner.func_213303_ch().func_72441_c(0.0D, owner.func_213302_cg() * 0.48D, 0.0D);
			if (JutsuProjectileLifecycle.removeIfDestinationInvalid(this, ownerCenter)) {
				return;
			}
			this.func_70107_b(ownerCenter.field_72450_a, ownerCenter.field_72448_b, ownerCenter.field_72449_c);
			this.setJutsuDirection(this.getOwnerAimDirection(owner));
			// Radius grows with age and stops at 13 ticks: at age 6 it is 1.2 + (6 / 13) × 4.2 ≈
			// 3.14, and from age 13 on it is 5.4.
			double radius = 1.2D + (Math.min(this.field_70173_aa, STEAM_PLUME_TICKS) / (double) STEAM_PLUME_TICKS) * 4.2D;
			// The dispel box is the entity's own box grown by the current radius on every side.
			if (this.destroysWaterIceJutsu()) {
				KekkeiJutsuEntities.dispelMarkedJutsu(this.field_70170_p, this, ElementalJutsuEntity.Element.STEAM,
						this.func_174813_aQ().func_186662_g(radius));
			}
			if (this.field_70173_aa >= this.getPlumeLifeTicks()) {
				this.func_70106_y();
			}
		}

		public boolean destroysWaterIceJutsu() {
			return this.field_70180_af.func_187225_a(DESTROYS_WATER_ICE);
		}

		/**
		 * The same growth curve as the server tick, in floats and with partial ticks so the
		 * renderer can interpolate.
		 */
		public float getVisualRadius(float partialTicks) {
			float age = Math.min(this.field_70173_aa + partialTicks, STEAM_PLUME_TICKS);
			return 1.2F + (age / STEAM_PLUME_TICKS) * 4.2F;
		}

		/**
		 * Non-dispelling bursts last a fixed 20 ticks.
		 */
		private int getPlumeLifeTicks() {
			// Water/ice-dispelling plumes end together with their visual growth.
			return this.destroysWaterIceJutsu() ? STEAM_PLUME_TICKS : 20;
		}

		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			super.writeSpawnData(buffer);
			buffer.writeBoolean(this.destroysWaterIceJutsu());
		}

		@Override
		public void readSpawnData(PacketBuffer buffer) {
			BaseSpawnData baseData = this.readBaseSpawnData(buffer, "Steam Plume spawn data");
			boolean readDestroysWaterIce = buffer.readBoolean();
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Steam Plume spawn data");
			this.applyBaseSpawnData(baseData);
			this.setDestroysWaterIce(readDestroysWaterIce);
		}

		@Override
		protected void func_70037_a(CompoundNBT compound) {
			super.func_70037_a(compound);
			this.setDestroysWaterIce(KekkeiJutsuEntities.readRequiredSavedBoolean(compound, "DestroysWaterIce",
					"Steam Plume saved data"));
		}

		@Override
		protected void func_213281_b(CompoundNBT compound) {
			super.func_213281_b(compound);
			compound.func_74757_a("DestroysWaterIce", this.destroysWaterIceJutsu());
		}

		private void setDestroysWaterIce(boolean destroysWaterIce) {
			this.field_70180_af.func_187227_b(DESTROYS_WATER_ICE, destroysWaterIce);
		}

		/**
		 * Spawns 22 particles a tick for the first 7 ticks and 14 after, in a cone along the
		 * synced direction that widens with life (age over 13, clamped to 0..1). Each particle's
		 * alpha, 50 to 87, is packed into the top byte of the colour; its scale is at least 0.92,
		 * and its lifetime is 18 to 30 ticks.
		 */
		private void emitClientSteamParticles() {
			// Only the water/ice-dispelling plume emits the steam burst.
			if (!this.destroysWaterIceJutsu()) {
				return;
			}
			Vector3d direction = KekkeiJutsuEntities.safeNormalize(this.getJutsuDirection(), new Vector3d(0, 0, 1));
			// Right and up form a frame around the direction so the ring offsets can be placed
			// across it.
			Vector3d right = KekkeiJutsuEntities.safeRight(direction);
			Vector3d up = KekkeiJutsuEntities.safeNormalize(right.func_72431_c(direction), new Vector3d(0, 1, 0));
			float life = MathHelper.func_76131_a(this.field_70173_aa / (float) STEAM_PLUME_TICKS, 0.0F, 1.0F);
			int count = this.field_70173_aa < 7 ? 22 : 14;
			for (int i = 0; i < count; i++) {
				double angle = this.field_70146_Z.nextDouble() * Math.PI * 2.0D;
				double side = 0.32D + this.field_70146_Z.nextDouble() * (1.35D + life * 2.4D);
				double forward = 0.25D + this.field_70146_Z.nextDouble() * (1.25D + life * 4.4D);
				double vertical = (this.field_70146_Z.nextDouble() - 0.42D) * (0.80D + life * 1.10D);
				Vector3d radial = right.func_186678_a(Math.cos(angle) * side)
						.func_178787_e(up.func_186678_a(Math.sin(angle) * side * 0.48D + vertical));
				Vector3d position = this.func_213303_ch().func_178787_e(direction.func_186678_a(forward * 0.45D))
						.func_178787_e(radial.func_186678_a(0.45D));
				Vector3d velocity = direction.func_186678_a(0.44D + this.field_70146_Z.nextDouble() * 0.52D)
						.func_178787_e(radial.func_186678_a(0.050D + this.field_70146_Z.nextDouble() * 0.056D))
						.func_178787_e(up.func_186678_a(0.016D + this.field_70146_Z.nextDouble() * 0.036D));
				int alpha = 50 + this.field_70146_Z.nextInt(38);
				float scale = 0.92F + this.field_70146_Z.nextFloat() * 1.25F + life * 0.45F;
				int age = 18 + this.field_70146_Z.nextInt(13);
				this.field_70170_p.func_195594_a(BoilVacuumSmokeParticle.smoke((alpha << 24) | 0xF7F5F4, scale, age,
						240, 0.001F + this.field_70146_Z.nextFloat() * 0.004F), position.field_72450_a, position.field_72448_b,
						position.field_72449_c, velocity.field_72450_a, velocity.field_72448_b, velocity.field_72449_c);
			}
		}
	}

	/**
	 * Held mist breath: while channelled it follows the owner and every second held tick records a
	 * cone sample and damages targets inside any live sample. When the channel ends it switches to
	 * dissipating and waits for its samples to expire before removing itself.
	 */
	public static class MistChannelEntity extends BaseKekkeiEntity {
		private static final DataParameter<Boolean> DISSIPATING = EntityDataManager.func_187226_a(MistChannelEntity.class,
				DataSerializers.field_187198_h);

		/**
		 * Set by requestStop from outside the tick and read at the next server tick, which then
		 * finishes the channel.
		 */
		private boolean stopRequested;
		/**
		 * Upkeep ticks paid so far; it drives the cooldown, the sample cadence and the stop limit.
		 */
		private int heldTicks;
		/**
		 * Zero means the 200-tick player limit applies; a positive value is an NPC channel length
		 * from 1 to 200.
		 */
		private int npcChannelTicks;
		/**
		 * Oldest sample first; recordMistVolume removes from the front when the cap is reached.
		 */
		private final List<MistVolumeSample> mistVolumes = new ArrayList<>();

		public MistChannelEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(MIST_CHANNEL, world);
		}

		public MistChannelEntity(EntityType<? extends MistChannelEntity> type, World world) {
			super(type, world);
		}

		@Override
		protected void func_70088_a() {
			super.func_70088_a();
			this.field_70180_af.func_187214_a(DISSIPATING, false);
		}

		/**
		 * Player setup: aims along the look vector and leaves npcChannelTicks at 0 so the 200-tick
		 * limit applies.
		 */
		public void configure(LivingEntity owner, int slot, String requirementId) {
			LivingEntity requiredOwner = KekkeiJutsuEntities.requireEntityOwner(owner,
					"Skilled Mist channel configuration");
			Vector3d direction = requiredOwner.func_70040_Z();
			Vector3d origin = this.getSkilledMistOrigin(requiredOwner, direction);
			this.configureBase(requiredOwner, origin, direction, slot, requirementId);
			this.npcChannelTicks = 0;
			this.setDissipating(false);
		}

		/**
		 * NPC setup: aims from 0.62 of the owner's height at the target's mid-height, or along the
		 * look vector when there is no target. Channel ticks outside 1..200 throw.
		 */
		public void configureNpc(LivingEntity owner, LivingEntity target, int channelTicks) {
			LivingEntity requiredOwner = KekkeiJutsuEntities.requireEntityOwner(owner,
					"Skilled Mist NPC channel configuration");
			Vector3d targetPoint = target == null ? null
					: target.func_213303_ch().func_72441_c(0.0D, target.func_213302_cg() * 0.5D, 0.0D);
			Vector3d bodyOrigin = requiredOwner.func_213303_ch().func_72441_c(0.0D, requiredOwner.func_213302_cg() * 0.62D, 0.0D);
			Vector3d direction = targetPoint == null ? requiredOwner.func_70040_Z() : targetPoint.func_178788_d(bodyOrigin);
			Vector3d origin = this.getSkilledMistOrigin(requiredOwner, direction);
			this.configureBase(requiredOwner, origin, direction, 0, "boil_skilled_mist");
			this.npcChannelTicks = requireSkilledMistNpcChannelTicks(channelTicks,
					"Skilled Mist NPC channel configuration");
			this.setDissipating(false);
		}

		@Override
		public ElementalJutsuEntity.Element getJutsuElement() {
			return ElementalJutsuEntity.Element.BOIL;
		}

		public void requestStop() {
			this.stopRequested = true;
		}

		/**
		 * While channelling, the entity follows the owner's aim on both sides. Samples keep their
		 * own origin and direction, so once dissipating they stay where they were recorded even
		 * though the entity no longer moves.
		 */
		@Override
		public void func_70071_h_() {
			super.func_70071_h_();
			LivingEntity owner = this.getOwnerLiving();
			if (owner != null && !this.isDissipating()) {
				Vector3d direction = this.getOwnerAimDirection(owner);
				Vector3d origin = this.getSkilledMistOrigin(owner, direction);
				this.func_70107_b(origin.field_72450_a, origin.field_72448_b, origin.field_72449_c);
				this.setJutsuDirection(direction);
			}
			if (this.field_70170_p.field_72995_K) {
				if (!this.isDissipating()) {
					this.emitClientSkilledMistParticles();
				}
				return;
			}
			// A missing or dead owner clears the channel record and removes the entity
			// immediately, skipping dissipation.
			if (owner == null || !owner.func_70089_S()) {
				KekkeiJutsuCastHelper.clearSkilledMistChannel(owner, this);
				this.func_70106_y();
				return;
			}
			// Samples age before anything else, so a sample recorded this tick starts at age 0 and
			// the oldest are dropped first.
			this.tickMistVolumes();
			// During dissipation damage follows the entity's age parity, since heldTicks no longer
			// advances.
			if (this.isDissipating()) {
				if (this.mistVolumes.isEmpty()) {
					this.func_70106_y();
				} else if (this.field_70173_aa % SKILLED_MIST_DAMAGE_INTERVAL_TICKS == 0) {
					this.damageSkilledMistTargets(owner);
				}
				return;
			}
			// Limits are checked before chakra is spent, so a channel at its limit does not pay
			// for one more tick.
			int maxHeldTicks = this.getMaxHeldTicks();
			if (this.stopRequested || this.heldTicks >= maxHeldTicks) {
				this.finishChannel(owner);
				return;
			}
			// A failed chakra payment ends the channel and no held tick is counted for it.
			if (owner instanceof ServerPlayerEntity && !JutsuCombatService.spendModernChakraThrottled((ServerPlayerEntity) owner,
					SKILLED_MIST_CHAKRA_PER_TICK, "skilled mist upkeep")) {
				this.finishChannel(owner);
				return;
			}
			this.heldTicks++;
			// Samples and damage happen on even held ticks: held tick 2 records the first sample.
			if (this.heldTicks % SKILLED_MIST_DAMAGE_INTERVAL_TICKS == 0) {
				this.recordMistVolume();
				this.damageSkilledMistTargets(owner);
			}
		}

		public int getHeldTicks() {
			return this.heldTicks;
		}

		public boolean isDissipating() {
			return this.field_70180_af.func_187225_a(DISSIPATING);
		}

		/**
		 * Safe to call more than once: only the first call applies the cooldown, clears the
		 * channel and starts dissipating. The cooldown is min(224, 64 + ceil(held × 0.8)): 50 held
		 * ticks give 104.
		 */
		private void finishChannel(LivingEntity owner) {
			if (this.isDissipating()) {
				return;
			}
			if (owner instanceof ServerPlayerEntity) {
				int cooldown = Math.min(SKILLED_MIST_MAX_COOLDOWN_TICKS,
						SKILLED_MIST_BASE_COOLDOWN_TICKS + (int) Math.ceil(this.heldTicks * SKILLED_MIST_HELD_COOLDOWN_MULTIPLIER));
				JutsuCombatService.finishModernChannel((ServerPlayerEntity) owner, this.getRequirementId(), this.getSlot(),
						cooldown);
			}
			KekkeiJutsuCastHelper.clearSkilledMistChannel(owner, this);
			this.setDissipating(true);
			// With no samples there is nothing left to drift, so the entity is removed at once.
			if (this.mistVolumes.isEmpty()) {
				this.func_70106_y();
			}
		}

		/**
		 * npcChannelTicks is read before heldTicks because the allowed held range depends on it: 0
		 * allows up to 200, a positive value allows up to that value.
		 */
		@Override
		protected void func_70037_a(CompoundNBT compound) {
			super.func_70037_a(compound);
			this.stopRequested = KekkeiJutsuEntities.readRequiredSavedBoolean(compound, "StopRequested",
					"Skilled Mist channel saved data");
			int savedNpcChannelTicks = requireSkilledMistSavedChannelTicks(
					KekkeiJutsuEntities.readRequiredSavedInt(compound, "NpcChannelTicks", "Skilled Mist channel saved data"),
					"Skilled Mist channel saved data");
			this.heldTicks = requireSkilledMistHeldTicks(
					KekkeiJutsuEntities.readRequiredSavedInt(compound, "HeldTicks", "Skilled Mist channel saved data"),
					savedNpcChannelTicks, "Skilled Mist channel saved data");
			this.npcChannelTicks = savedNpcChannelTicks;
			this.setDissipating(KekkeiJutsuEntities.readRequiredSavedBoolean(compound, "Dissipating",
					"Skilled Mist channel saved data"));
			// The sample list is required even when empty; a missing list throws, and more than 31
			// entries throw.
			if (!compound.func_150297_b("MistVolumes", TAG_LIST)) {
				throw new IllegalStateException("Skilled Mist channel saved data is missing mist volume history.");
			}
			ListNBT savedVolumes = compound.func_150295_c("MistVolumes", TAG_COMPOUND);
			if (savedVolumes.size() > SKILLED_MIST_MAX_VOLUME_SAMPLES) {
				throw new IllegalStateException("Skilled Mist channel saved data has too many mist volume samples: "
						+ savedVolumes.size() + ".");
			}
			this.mistVolumes.clear();
			for (int i = 0; i < savedVolumes.size(); i++) {
				this.mistVolumes.add(MistVolumeSample.fromNbt(savedVolumes.func_150305_b(i)));
			}
		}

		/**
		 * Runs the same range checks as the load path, so saving throws instead of writing state
		 * that could not be read back.
		 */
		@Override
		protected void func_213281_b(CompoundNBT compound) {
			super.func_213281_b(compound);
			compound.func_74757_a("StopRequested", this.stopRequested);
			int savedNpcChannelTicks = requireSkilledMistSavedChannelTicks(this.npcChannelTicks,
					"Skilled Mist channel saved data");
			compound.func_74768_a("HeldTicks", requireSkilledMistHeldTicks(this.heldTicks,
					savedNpcChannelTicks, "Skilled Mist channel saved data"));
			compound.func_74768_a("NpcChannelTicks", savedNpcChannelTicks);
			compound.func_74757_a("Dissipating", this.isDissipating());
			ListNBT savedVolumes = new ListNBT();
			for (MistVolumeSample sample : this.mistVolumes) {
				savedVolumes.add(sample.toNbt());
			}
			compound.func_218657_a("MistVolumes", savedVolumes);
		}

		private void setDissipating(boolean dissipating) {
			this.field_70180_af.func_187227_b(DISSIPATING, dissipating);
		}

		private void tickMistVolumes() {
			Iterator<MistVolumeSample> iterator = this.mistVolumes.iterator();
			while (iterator.hasNext()) {
				if (iterator.next().tickAndExpired()) {
					iterator.remove();
				}
			}
		}

		/**
		 * Drops the oldest samples until there is room, so the list never holds more than 31
		 * entries.
		 */
		private void recordMistVolume() {
			while (this.mistVolumes.size() >= SKILLED_MIST_MAX_VOLUME_SAMPLES) {
				this.mistVolumes.remove(0);
			}
			this.mistVolumes.add(new MistVolumeSample(this.func_213303_ch(), this.getJutsuDirection(), 0));
		}

		/**
		 * Finds candidates inside the union box of all samples, then keeps only those inside at
		 * least one sample's cone, and skips any whose per-owner hit cooldown has not expired.
		 */
		private void damageSkilledMistTargets(LivingEntity owner) {
			if (this.mistVolumes.isEmpty()) {
				return;
			}
			AxisAlignedBB area = this.getMistVolumeBounds();
			List<LivingEntity> targets = this.field_70170_p.func_175647_a(LivingEntity.class, area,
					candidate -> isValidTarget(owner, candidate) && this.isInsideMistHistory(candidate));
			long now = this.field_70170_p.func_82737_E();
			// Throws when the owner's entity id is not positive, so the key always names a real
			// owner.
			String key = KekkeiJutsuEntities.getSkilledMistNextDamageKey(owner, "Skilled Mist channel damage");
			for (LivingEntity target : targets) {
				if (KekkeiJutsuEntities.isSkilledMistTargetOnCooldown(target.getPersistentData(), key, now,
						"Skilled Mist channel target cooldown")) {
					continue;
				}
				// Records now + 2 as the next allowed hit before dealing damage, so a second mist
				// from the same owner in the same tick skips this target.
				target.getPersistentData().func_74772_a(key, now + SKILLED_MIST_DAMAGE_INTERVAL_TICKS);
				damage(owner, target, SKILLED_MIST_DAMAGE_PER_HIT, ElementalJutsuDamage.skilledMist(owner));
			}
		}

		/**
		 * Union of the per-sample boxes. Callers check the list is non-empty first; an empty list
		 * would leave the infinities in place.
		 */
		private AxisAlignedBB getMistVolumeBounds() {
			double minX = Double.POSITIVE_INFINITY;
			double minY = Double.POSITIVE_INFINITY;
			double minZ = Double.POSITIVE_INFINITY;
			double maxX = Double.NEGATIVE_INFINITY;
			double maxY = Double.NEGATIVE_INFINITY;
			double maxZ = Double.NEGATIVE_INFINITY;
			for (MistVolumeSample sample : this.mistVolumes) {
				AxisAlignedBB bounds = sample.getBounds();
				minX = Math.min(minX, bounds.field_72340_a);
				minY = Math.min(minY, bounds.field_72338_b);
				minZ = Math.min(minZ, bounds.field_72339_c);
				maxX = Math.max(maxX, bounds.field_72336_d);
				maxY = Math.max(maxY, bounds.field_72337_e);
				maxZ = Math.max(maxZ, bounds.field_72334_f);
			}
			return new AxisAlignedBB(minX, minY, minZ, maxX, maxY, maxZ);
		}

		private boolean isInsideMistHistory(LivingEntity target) {
			for (MistVolumeSample sample : this.mistVolumes) {
				if (sample.contains(target)) {
					return true;
				}
			}
			return false;
		}

		/**
		 * A point 0.62 of the owner's height above its position and 0.75 blocks along the
		 * direction; a zero direction falls back to the look vector.
		 */
		private Vector3d getSkilledMistOrigin(LivingEntity owner, Vector3d direction) {
			LivingEntity requiredOwner = KekkeiJutsuEntities.requireEntityOwner(owner, "Skilled Mist origin");
			Vector3d safeDirection = KekkeiJutsuEntities.safeNormalize(direction, requiredOwner.func_70040_Z());
			return requiredOwner.func_213303_ch().func_72441_c(0.0D, requiredOwner.func_213302_cg() * 0.62D, 0.0D)
					.func_178787_e(safeDirection.func_186678_a(0.75D));
		}

		/**
		 * A positive NPC length replaces the 200-tick player limit; both values are checked again
		 * here so corrupted state throws.
		 */
		private int getMaxHeldTicks() {
			int channelTicks = requireSkilledMistSavedChannelTicks(this.npcChannelTicks,
					"Skilled Mist channel runtime state");
			return channelTicks > 0
					? requireSkilledMistNpcChannelTicks(channelTicks, "Skilled Mist channel runtime state")
					: SKILLED_MIST_MAX_CHANNEL_TICKS;
		}

		/**
		 * NPC lengths must be 1..200; zero is rejected here because zero means player.
		 */
		private static int requireSkilledMistNpcChannelTicks(int channelTicks, String source) {
			if (channelTicks <= 0 || channelTicks > SKILLED_MIST_MAX_CHANNEL_TICKS) {
				throw new IllegalStateException(source + " has invalid NPC channel ticks " + channelTicks + ".");
			}
			return channelTicks;
		}

		/**
		 * Stored lengths may be 0..200, where 0 stands for a player channel.
		 */
		private static int requireSkilledMistSavedChannelTicks(int channelTicks, String source) {
			if (channelTicks < 0 || channelTicks > SKILLED_MIST_MAX_CHANNEL_TICKS) {
				throw new IllegalStateException(source + " has invalid channel ticks " + channelTicks + ".");
			}
			return channelTicks;
		}

		/**
		 * Held ticks may not exceed the channel's own limit: with npcChannelTicks 80, a held value
		 * of 81 throws.
		 */
		private static int requireSkilledMistHeldTicks(int heldTicks, int channelTicks, String source) {
			int maxHeldTicks = channelTicks > 0 ? channelTicks : SKILLED_MIST_MAX_CHANNEL_TICKS;
			if (heldTicks < 0 || heldTicks > maxHeldTicks) {
				throw new IllegalStateException(source + " has invalid held ticks " + heldTicks + ".");
			}
			return heldTicks;
		}

		/**
		 * One cone of mist recorded at a moment of the channel; its length and width grow with age
		 * through the travel factor, so older samples reach farther.
		 */
		private static final class MistVolumeSample {
			private final Vector3d origin;
			private final Vector3d direction;
			private int ageTicks;

			private MistVolumeSample(Vector3d origin, Vector3d direction, int ageTicks) {
				this.origin = KekkeiJutsuEntities.requireFiniteVector(origin, "Skilled Mist volume origin");
				this.direction = KekkeiJutsuEntities.requireDirection(direction, "Skilled Mist volume direction");
				this.ageTicks = requireMistVolumeAge(ageTicks);
			}

			/**
			 * Ages first and then compares: a sample at age 57 reaches 58 on this call and is
			 * reported as expired.
			 */
			private boolean tickAndExpired() {
				return ++this.ageTicks >= SKILLED_MIST_VOLUME_LIFETIME_TICKS;
			}

			/**
			 * Box from the cone's start point to its end point, grown by the end radius plus 1.5,
			 * so it contains the whole cone and a margin.
			 */
			private AxisAlignedBB getBounds() {
				Vector3d start = this.origin.func_178787_e(this.direction.func_186678_a(this.getStartDistance()));
				Vector3d end = this.origin.func_178787_e(this.direction.func_186678_a(this.getEndDistance()));
				double radius = this.getRadius(1.0D) + 1.5D;
				return new AxisAlignedBB(start, end).func_186662_g(radius);
			}

			/**
			 * Target centre test. The centre's distance along the axis must lie within the cone's
			 * ends, extended by padding taken from the target's size. The offset from the axis
			 * point at that distance, measured across the right and up axes, must fall inside an
			 * ellipse whose horizontal radius is the cone radius plus half the target width, and
			 * whose vertical radius is 0.68 of the cone radius plus 0.35 of the target height.
			 */
			private boolean contains(LivingEntity target) {
				Vector3d center = target.func_213303_ch().func_72441_c(0.0D, target.func_213302_cg() * 0.5D, 0.0D);
				Vector3d fromOrigin = center.func_178788_d(this.origin);
				double along = fromOrigin.func_72430_b(this.direction);
				double startDistance = this.getStartDistance();
				double endDistance = this.getEndDistance();
				double horizontalPadding = target.func_213311_cf() * 0.5D;
				double verticalPadding = target.func_213302_cg() * 0.35D;
				double axialPadding = Math.max(horizontalPadding, verticalPadding);
				if (along < startDistance - axialPadding || along > endDistance + axialPadding) {
					return false;
				}
				// The axial position is clamped to the cone's ends so a target in the padding zone
				// is tested against the end cross-section.
				double clampedAlong = MathHelper.func_151237_a(along, startDistance, endDistance);
				// The 0.001 floor keeps the division finite even if the ends were ever to meet.
				double progress = (clampedAlong - startDistance) / Math.max(0.001D, endDistance - startDistance);
				double horizontalRadius = this.getRadius(progress) + horizontalPadding;
				double verticalRadius = this.getRadius(progress) * SKILLED_MIST_VOLUME_VERTICAL_RATIO + verticalPadding;
				Vector3d axisPoint = this.origin.func_178787_e(this.direction.func_186678_a(clampedAlong));
				Vector3d radial = center.func_178788_d(axisPoint);
				Vector3d right = KekkeiJutsuEntities.safeRight(this.direction);
				Vector3d up = KekkeiJutsuEntities
						.safeNormalize(right.func_72431_c(this.direction), new Vector3d(0, 1, 0));
				double horizontal = radial.func_72430_b(right) / Math.max(0.001D, horizontalRadius);
				double vertical = radial.func_72430_b(up) / Math.max(0.001D, verticalRadius);
				return horizontal * horizontal + vertical * vertical <= 1.0D;
			}

			private double getStartDistance() {
				return SKILLED_MIST_VOLUME_START_DISTANCE + SKILLED_MIST_VOLUME_BACK_SPEED * this.getParticleTravelFactor();
			}

			private double getEndDistance() {
				return SKILLED_MIST_VOLUME_END_DISTANCE + SKILLED_MIST_VOLUME_FRONT_SPEED * this.getParticleTravelFactor();
			}

			private double getRadius(double progress) {
				double baseRadius = SKILLED_MIST_START_RADIUS + (SKILLED_MIST_END_RADIUS - SKILLED_MIST_START_RADIUS)
						* MathHelper.func_151237_a(progress, 0.0D, 1.0D);
				return baseRadius * (1.0D + SKILLED_MIST_VOLUME_RADIAL_SPEED_FACTOR * this.getParticleTravelFactor());
			}

			/**
			 * Sum 1 + 0.925 + … + 0.925^(age-1): 0 at age 0, and about 13.18 at age 57. At that
			 * age the cone spans about 3.04 to 16.38 blocks and is 1.62 times as wide.
			 */
			private double getParticleTravelFactor() {
				return (1.0D - Math.pow(SKILLED_MIST_PARTICLE_DRAG, this.ageTicks))
						/ (1.0D - SKILLED_MIST_PARTICLE_DRAG);
			}

			/**
			 * Saves the age through the same 0..57 check used on load, so an expired sample cannot
			 * be saved.
			 */
			private CompoundNBT toNbt() {
				CompoundNBT compound = new CompoundNBT();
				compound.func_74780_a("OriginX", this.origin.field_72450_a);
				compound.func_74780_a("OriginY", this.origin.field_72448_b);
				compound.func_74780_a("OriginZ", this.origin.field_72449_c);
				compound.func_74780_a("DirX", this.direction.field_72450_a);
				compound.func_74780_a("DirY", this.direction.field_72448_b);
				compound.func_74780_a("DirZ", this.direction.field_72449_c);
				compound.func_74768_a("Age", requireMistVolumeAge(this.ageTicks));
				return compound;
			}

			/**
			 * The direction is rebuilt from DirX, DirY and DirZ and must be finite and non-zero;
			 * the origin coordinates must be finite.
			 */
			private static MistVolumeSample fromNbt(CompoundNBT compound) {
				Vector3d origin = new Vector3d(
						KekkeiJutsuEntities.readRequiredSavedDouble(compound, "OriginX", "Skilled Mist volume saved data"),
						KekkeiJutsuEntities.readRequiredSavedDouble(compound, "OriginY", "Skilled Mist volume saved data"),
						KekkeiJutsuEntities.readRequiredSavedDouble(compound, "OriginZ", "Skilled Mist volume saved data"));
				Vector3d direction = KekkeiJutsuEntities.readRequiredSavedDirection(compound, "Dir",
						"Skilled Mist volume saved data");
				int age = requireMistVolumeAge(
						KekkeiJutsuEntities.readRequiredSavedInt(compound, "Age", "Skilled Mist volume saved data"));
				return new MistVolumeSample(origin, direction, age);
			}

			private static int requireMistVolumeAge(int ageTicks) {
				if (ageTicks < 0 || ageTicks >= SKILLED_MIST_VOLUME_LIFETIME_TICKS) {
					throw new IllegalStateException(
							"Skilled Mist volume has invalid age " + ageTicks + ".");
				}
				return ageTicks;
			}
		}

		/**
		 * Client-only cone of 34 particles a tick for the first 12 ticks and 24 after, with spread
		 * growing with forward distance. The forward distance uses a 0.66 power of a random
		 * number, which makes distances near the far end more likely than a linear pick would.
		 * Alpha is 42 to 79 and lifetime 34 to 57 ticks.
		 */
		private void emitClientSkilledMistParticles() {
			Vector3d direction = KekkeiJutsuEntities.safeNormalize(this.getJutsuDirection(), new Vector3d(0, 0, 1));
			Vector3d right = KekkeiJutsuEntities.safeRight(direction);
			Vector3d up = KekkeiJutsuEntities.safeNormalize(right.func_72431_c(direction), new Vector3d(0, 1, 0));
			float life = MathHelper.func_76131_a(this.field_70173_aa / 14.0F, 0.0F, 1.0F);
			int count = this.field_70173_aa < 12 ? 34 : 24;
			for (int i = 0; i < count; i++) {
				double angle = this.field_70146_Z.nextDouble() * Math.PI * 2.0D;
				double forward = 0.14D + Math.pow(this.field_70146_Z.nextDouble(), 0.66D) * (3.6D + life * 5.4D);
				double spread = 0.32D + forward * (0.30D + this.field_70146_Z.nextDouble() * 0.30D);
				double lift = (this.field_70146_Z.nextDouble() - 0.42D) * (0.58D + forward * 0.30D);
				Vector3d radial = right.func_186678_a(Math.cos(angle) * spread)
						.func_178787_e(up.func_186678_a(Math.sin(angle) * spread * 0.58D + lift));
				Vector3d position = this.func_213303_ch().func_178787_e(direction.func_186678_a(forward)).func_178787_e(radial);
				Vector3d velocity = direction.func_186678_a(0.22D + this.field_70146_Z.nextDouble() * 0.34D)
						.func_178787_e(radial.func_186678_a(0.028D + this.field_70146_Z.nextDouble() * 0.038D))
						.func_178787_e(up.func_186678_a(0.004D + this.field_70146_Z.nextDouble() * 0.024D));
				int alpha = 42 + this.field_70146_Z.nextInt(38);
				float scale = 1.28F + this.field_70146_Z.nextFloat() * 2.08F + life * 0.82F;
				int age = 34 + this.field_70146_Z.nextInt(24);
				this.field_70170_p.func_195594_a(BoilVacuumSmokeParticle.smoke((alpha << 24) | 0xF1F8F4, scale, age,
						240, 0.0006F + this.field_70146_Z.nextFloat() * 0.0024F), position.field_72450_a,
						position.field_72448_b, position.field_72449_c, velocity.field_72450_a, velocity.field_72448_b,
						velocity.field_72449_c);
			}
		}
	}

	/**
	 * Drifting mist that damages targets near it. Within 2 ticks of a refresh it hangs in place;
	 * otherwise it falls and slides with collision. It is removed 200 ticks after its last
	 * refresh.
	 */
	public static class MistCloudEntity extends BaseKekkeiEntity {
		/**
		 * Age at the last configure or refresh, synced so the client fade-out matches the server's
		 * removal timing.
		 */
		private static final DataParameter<Integer> LAST_CHANNEL_REFRESH_TICK = EntityDataManager.func_187226_a(MistCloudEntity.class,
				DataSerializers.field_187192_b);

		public MistCloudEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(MIST_CLOUD, world);
		}

		public MistCloudEntity(EntityType<? extends MistCloudEntity> type, World world) {
			super(type, world);
		}

		/**
		 * Starts drifting at 0.30 blocks a tick along the direction. The vertical part is scaled
		 * by 0.22 and floored at -0.006: aiming straight down gives -0.066, which becomes -0.006.
		 */
		public void configure(LivingEntity owner, Vector3d origin, Vector3d direction, int slot, String requirementId) {
			this.configureBase(owner, origin, direction, slot, requirementId);
			Vector3d motion = KekkeiJutsuEntities.safeNormalize(direction, new Vector3d(0, 0, 1)).func_186678_a(0.30D);
			this.func_213293_j(motion.field_72450_a, Math.max(-0.006D, motion.field_72448_b * 0.22D), motion.field_72449_c);
			this.setLastChannelRefreshTick(this.field_70173_aa, "Skilled Mist cloud configuration");
			this.enableMistPhysics();
		}

		@Override
		protected void func_70088_a() {
			super.func_70088_a();
			this.field_70180_af.func_187214_a(LAST_CHANNEL_REFRESH_TICK, 0);
		}

		@Override
		public ElementalJutsuEntity.Element getJutsuElement() {
			return ElementalJutsuEntity.Element.BOIL;
		}

		/**
		 * Same as configure with slower motion (0.24, vertical scale 0.18), and it does not switch
		 * physics on, since a fresh refresh keeps the cloud held anyway.
		 */
		public void refreshFromChannel(LivingEntity owner, Vector3d origin, Vector3d direction, int slot, String requirementId) {
			this.configureBase(owner, origin, direction, slot, requirementId);
			Vector3d motion = KekkeiJutsuEntities.safeNormalize(direction, new Vector3d(0, 0, 1)).func_186678_a(0.24D);
			this.func_213293_j(motion.field_72450_a, Math.max(-0.006D, motion.field_72448_b * 0.18D), motion.field_72449_c);
			this.setLastChannelRefreshTick(this.field_70173_aa, "Skilled Mist cloud refresh");
		}

		/**
		 * The client does nothing beyond the base tick; the renderer reads getMistAlpha.
		 */
		@Override
		public void func_70071_h_() {
			super.func_70071_h_();
			if (this.field_70170_p.field_72995_K) {
				return;
			}
			LivingEntity owner = this.getOwnerLiving();
			if (JutsuProjectileLifecycle.removeIfInvalid(this, owner)) {
				return;
			}
			// The base tick has already switched physics off; these lines repeat that while a
			// refresh is recent.
			if (this.isBeingRefreshedByChannel()) {
				this.field_70145_X = true;
				this.func_189654_d(true);
				this.field_70143_R = 0.0F;
			} else {
				// Collision and gravity go back on each tick, because the base tick switched them
				// off again.
				this.enableMistPhysics();
				Vector3d motion = this.func_213322_ci();
				if (!this.moveMistCloud(motion)) {
					return;
				}
			}
			// Damage follows age parity, so every second tick of the cloud's life.
			if (this.field_70173_aa % SKILLED_MIST_DAMAGE_INTERVAL_TICKS == 0) {
				this.damageMistTargets();
			}
			// The lifetime counts from the last refresh, so a cloud refreshed at age 500 survives
			// until age 700.
			if (this.getTicksSinceLastRefresh(0.0F) >= SKILLED_MIST_CLOUD_TICKS) {
				this.func_70106_y();
			}
		}

		/**
		 * Within 2 ticks of the last refresh the cloud is treated as still attached to a channel.
		 */
		private boolean isBeingRefreshedByChannel() {
			return this.getTicksSinceLastRefresh(0.0F) <= 2.0F;
		}

		private void enableMistPhysics() {
			this.field_70145_X = false;
			this.func_189654_d(false);
			this.field_70138_W = 1.05F;
			this.field_70143_R = 0.0F;
		}

		/**
		 * Moves with 0.026 extra fall. If a horizontal collision leaves less than 42% of the
		 * intended horizontal travel, the cloud steps up 0.42 and then forward by 92% of its
		 * horizontal motion. Each move's destination is checked first, and returns false if the
		 * lifecycle helper removed the entity.
		 */
		private boolean moveMistCloud(Vector3d motion) {
			Vector3d before = this.func_213303_ch();
			Vector3d attempted = new Vector3d(motion.field_72450_a, motion.field_72448_b - 0.026D, motion.field_72449_c);
			if (JutsuProjectileLifecycle.removeIfDestinationInvalid(this, before.func_178787_e(attempted))) {
				return false;
			}
			this.func_213315_a(MoverType.SELF, attempted);
			Vector3d after = this.func_213303_ch();
			double intendedHorizontal = Math.sqrt(attempted.field_72450_a * attempted.field_72450_a
					+ attempted.field_72449_c * attempted.field_72449_c);
			double actualHorizontal = Math.sqrt((after.field_72450_a - before.field_72450_a) * (after.field_72450_a - before.field_72450_a)
					+ (after.field_72449_c - before.field_72449_c) * (after.field_72449_c - before.field_72449_c));
			if (this.field_70123_F && intendedHorizontal > 0.001D && actualHorizontal < intendedHorizontal * 0.42D) {
				Vector3d stepUp = new Vector3d(0.0D, 0.42D, 0.0D);
				if (JutsuProjectileLifecycle.removeIfDestinationInvalid(this, this.func_213303_ch().func_178787_e(stepUp))) {
					return false;
				}
				this.func_213315_a(MoverType.SELF, stepUp);
				Vector3d stepForward = new Vector3d(motion.field_72450_a * 0.92D, 0.0D, motion.field_72449_c * 0.92D);
				if (JutsuProjectileLifecycle.removeIfDestinationInvalid(this, this.func_213303_ch().func_178787_e(stepForward))) {
					return false;
				}
				this.func_213315_a(MoverType.SELF, stepForward);
			}
			// The next vertical speed is zeroed on ground or after a vertical collision; otherwise
			// it loses 0.018 a tick, clamped to -0.16..0.08, so from rest it falls -0.018, then
			// -0.036, and so on down to -0.16.
			double nextY = (this.field_70122_E || this.field_70124_G) ? 0.0D
					: MathHelper.func_151237_a(motion.field_72448_b - 0.018D, -0.16D, 0.08D);
			// Horizontal speed decays by 1.4% a tick.
			this.func_213293_j(motion.field_72450_a * 0.986D, nextY, motion.field_72449_c * 0.986D);
			return true;
		}

		/**
		 * A missing or dead owner removes the cloud here, not in the main tick. Targets share the
		 * channel's per-owner key, so a target standing in both the channel and the cloud is hit
		 * once per interval.
		 */
		private void damageMistTargets() {
			LivingEntity owner = this.getOwnerLiving();
			if (owner == null || !owner.func_70089_S()) {
				this.func_70106_y();
				return;
			}
			AxisAlignedBB area = this.func_174813_aQ().func_186662_g(SKILLED_MIST_CLOUD_DAMAGE_RADIUS);
			List<LivingEntity> targets = this.field_70170_p.func_175647_a(LivingEntity.class, area,
					candidate -> isValidTarget(owner, candidate));
			long now = this.field_70170_p.func_82737_E();
			String key = KekkeiJutsuEntities.getSkilledMistNextDamageKey(owner, "Skilled Mist cloud damage");
			for (LivingEntity target : targets) {
				if (KekkeiJutsuEntities.isSkilledMistTargetOnCooldown(target.getPersistentData(), key, now,
						"Skilled Mist cloud target cooldown")) {
					continue;
				}
				target.getPersistentData().func_74772_a(key, now + SKILLED_MIST_DAMAGE_INTERVAL_TICKS);
				damage(owner, target, SKILLED_MIST_DAMAGE_PER_HIT, ElementalJutsuDamage.skilledMist(owner));
			}
		}

		/**
		 * Fades in over the first 6 ticks of age and out over the last 18 ticks before removal:
		 * 190 ticks after a refresh the alpha is 10 / 18 ≈ 0.56.
		 */
		public float getMistAlpha(float partialTicks) {
			float age = this.field_70173_aa + partialTicks;
			float fadeIn = MathHelper.func_76131_a(age / 6.0F, 0.0F, 1.0F);
			float fadeOut = MathHelper
					.func_76131_a((SKILLED_MIST_CLOUD_TICKS - this.getTicksSinceLastRefresh(partialTicks)) / 18.0F, 0.0F, 1.0F);
			return fadeIn * fadeOut;
		}

		/**
		 * Clamped at zero so a refresh tick ahead of the current age cannot give a negative count.
		 */
		private float getTicksSinceLastRefresh(float partialTicks) {
			return Math.max(0.0F,
					this.field_70173_aa + partialTicks
							- getLastChannelRefreshTick("Skilled Mist cloud runtime state"));
		}

		@Override
		protected void func_70037_a(CompoundNBT compound) {
			super.func_70037_a(compound);
			// The saved refresh tick is capped at the current age, so a loaded cloud never treats
			// its refresh as lying in the future.
			this.setLastChannelRefreshTick(Math.min(this.field_70173_aa,
					KekkeiJutsuEntities.readRequiredSavedInt(compound, "LastChannelRefreshTick",
							"Skilled Mist cloud saved data")), "Skilled Mist cloud saved data");
		}

		@Override
		protected void func_213281_b(CompoundNBT compound) {
			super.func_213281_b(compound);
			compound.func_74768_a("LastChannelRefreshTick",
					getLastChannelRefreshTick("Skilled Mist cloud saved data"));
		}

		private void setLastChannelRefreshTick(int refreshTick, String source) {
			this.field_70180_af.func_187227_b(LAST_CHANNEL_REFRESH_TICK, requireLastChannelRefreshTick(refreshTick, source));
		}

		private int getLastChannelRefreshTick(String source) {
			return requireLastChannelRefreshTick(this.field_70180_af.func_187225_a(LAST_CHANNEL_REFRESH_TICK), source);
		}

		/**
		 * Only negative values are rejected; zero is the default before configure runs.
		 */
		private static int requireLastChannelRefreshTick(int refreshTick, String source) {
			if (refreshTick < 0) {
				throw new IllegalStateException(source + " has invalid last channel refresh tick " + refreshTick + ".");
			}
			return refreshTick;
		}
	}

	/**
	 * Invisible controller that stays at the owner's aim point and, on the server, asks the cast
	 * helper to fire a cube every 8 held ticks until it is stopped, 40 ticks pass, the cube cap is
	 * hit, or a shot fails.
	 */
	public static class DustCubeBarrageEntity extends BaseKekkeiEntity {
		private boolean stopRequested;
		private int heldTicks;
		private int cubesFired;

		public DustCubeBarrageEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(DUST_CUBE_BARRAGE, world);
		}

		public DustCubeBarrageEntity(EntityType<? extends DustCubeBarrageEntity> type, World world) {
			super(type, world);
		}

		/**
		 * cubesFired is the count already used when the barrage starts; values outside 0..6 throw.
		 */
		public void configure(LivingEntity owner, int slot, String requirementId, int cubesFired) {
			LivingEntity requiredOwner = KekkeiJutsuEntities.requireEntityOwner(owner,
					"Dust Cube barrage configuration");
			this.configureBase(requiredOwner, requiredOwner.func_213303_ch(), requiredOwner.func_70040_Z(), slot,
					requirementId);
			this.cubesFired = requireDustCubeBarrageCubesFired(cubesFired, "Dust Cube barrage configuration");
		}

		@Override
		public ElementalJutsuEntity.Element getJutsuElement() {
			return ElementalJutsuEntity.Element.DUST;
		}

		public void requestStop() {
			this.stopRequested = true;
		}

		/**
		 * The client only follows a live owner. The server ends the barrage when the owner is
		 * gone, or when a stop was requested or a limit was reached before this tick counts.
		 */
		@Override
		public void func_70071_h_() {
			super.func_70071_h_();
			LivingEntity owner = this.getOwnerLiving();
			if (this.field_70170_p.field_72995_K) {
				if (owner != null && owner.func_70089_S()) {
					this.setJutsuDirection(this.getOwnerAimDirection(owner));
					Vector3d origin = this.getOwnerAimOrigin(owner);
					this.func_70107_b(origin.field_72450_a, origin.field_72448_b, origin.field_72449_c);
				}
				return;
			}
			if (owner == null || !owner.func_70089_S()) {
				this.finishBarrage();
				return;
			}
			this.setJutsuDirection(this.getOwnerAimDirection(owner));
			Vector3d origin = this.getOwnerAimOrigin(owner);
			this.func_70107_b(origin.field_72450_a, origin.field_72448_b, origin.field_72449_c);
			if (this.stopRequested || this.heldTicks >= DUST_CUBE_BARRAGE_MAX_TICKS
					|| this.cubesFired >= DUST_CUBE_BARRAGE_MAX_CUBES) {
				this.finishBarrage();
				return;
			}
			this.heldTicks++;
			// The fire check also tests the cube cap, so a barrage at its cap never calls the
			// helper again.
			if (this.heldTicks % DUST_CUBE_BARRAGE_INTERVAL_TICKS == 0 && this.cubesFired < DUST_CUBE_BARRAGE_MAX_CUBES) {
				// A refused shot ends the barrage at once instead of waiting for the next
				// interval.
				if (!KekkeiJutsuCastHelper.fireDustCubeBarrageShot(owner, this.getSlot(), this.getRequirementId())) {
					this.finishBarrage();
					return;
				}
				this.cubesFired++;
			}
			// Finishing in the same tick as the last shot means the barrage never stays alive for
			// a tick with nothing to do.
			if (this.heldTicks >= DUST_CUBE_BARRAGE_MAX_TICKS || this.cubesFired >= DUST_CUBE_BARRAGE_MAX_CUBES) {
				this.finishBarrage();
			}
		}

		/**
		 * The owner may be null here; the cast helper receives whatever getOwnerLiving returns.
		 */
		private void finishBarrage() {
			KekkeiJutsuCastHelper.finishDustCubeBarrage(this.getOwnerLiving(), this);
			this.func_70106_y();
		}

		/**
		 * Loads the stop flag, held ticks (0..40) and cube count (0..6), throwing when either
		 * count is out of range.
		 */
		@Override
		protected void func_70037_a(CompoundNBT compound) {
			super.func_70037_a(compound);
			this.stopRequested = KekkeiJutsuEntities.readRequiredSavedBoolean(compound, "StopRequested",
					"Dust Cube barrage saved data");
			this.heldTicks = requireDustCubeBarrageHeldTicks(
					KekkeiJutsuEntities.readRequiredSavedInt(compound, "HeldTicks", "Dust Cube barrage saved data"),
					"Dust Cube barrage saved data");
			this.cubesFired = requireDustCubeBarrageCubesFired(
					KekkeiJutsuEntities.readRequiredSavedInt(compound, "CubesFired", "Dust Cube barrage saved data"),
					"Dust Cube barrage saved data");
		}

		@Override
		protected void func_213281_b(CompoundNBT compound) {
			super.func_213281_b(compound);
			compound.func_74757_a("StopRequested", this.stopRequested);
			compound.func_74768_a("HeldTicks",
					requireDustCubeBarrageHeldTicks(this.heldTicks, "Dust Cube barrage saved data"));
			compound.func_74768_a("CubesFired", requireDustCubeBarrageCubesFired(this.cubesFired,
					"Dust Cube barrage saved data"));
		}

		private static int requireDustCubeBarrageHeldTicks(int heldTicks, String source) {
			if (heldTicks < 0 || heldTicks > DUST_CUBE_BARRAGE_MAX_TICKS) {
				throw new IllegalStateException(source + " has invalid held ticks " + heldTicks + ".");
			}
			return heldTicks;
		}

		private static int requireDustCubeBarrageCubesFired(int cubesFired, String source) {
			if (cubesFired < 0 || cubesFired > DUST_CUBE_BARRAGE_MAX_CUBES) {
				throw new IllegalStateException(source + " has invalid cubes fired " + cubesFired + ".");
			}
			return cubesFired;
		}
	}

	/**
	 * Cube projectile. The server steps it along its homing direction, tests blocks and entities
	 * on each step, and detonates on a hit, at full range or at age 30. Clients predict its flight
	 * from the synced direction and keep a detonated cube in place while the blast plays.
	 */
	public static class DustCubeEntity extends BaseKekkeiEntity {
		/**
		 * Synced so clients switch from flight to the explosion visual at the same moment as the
		 * server.
		 */
		private static final DataParameter<Boolean> DETONATED = EntityDataManager.func_187226_a(DustCubeEntity.class,
				DataSerializers.field_187198_h);

		/**
		 * Distance flown, kept in 0..12 by the checks on every save, load and spawn packet.
		 */
		private double traveledDistance;
		/**
		 * Ticks since detonation, 0..10; it is non-zero only while detonated.
		 */
		private int detonationTicks;

		public DustCubeEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(DUST_CUBE, world);
		}

		public DustCubeEntity(EntityType<? extends DustCubeEntity> type, World world) {
			super(type, world);
		}

		/**
		 * Launches from in front of the owner's chest, aimed at the given point, or along the look
		 * vector when the point is null. A target point equal to the launch point throws in
		 * configureBase.
		 */
		public void configure(LivingEntity owner, Vector3d target, int slot, String requirementId) {
			LivingEntity requiredOwner = KekkeiJutsuEntities.requireEntityOwner(owner, "Dust Cube projectile configuration");
			Vector3d fallbackDirection = requiredOwner.func_70040_Z();
			Vector3d origin = getLaunchPosition(requiredOwner, fallbackDirection);
			Vector3d aimDirection = target == null ? fallbackDirection : target.func_178788_d(origin);
			this.configureBase(requiredOwner, origin, aimDirection, slot, requirementId);
			this.func_213317_d(this.getJutsuDirection().func_186678_a(DUST_CUBE_PROJECTILE_SPEED));
		}

		@Override
		public ElementalJutsuEntity.Element getJutsuElement() {
			return ElementalJutsuEntity.Element.DUST;
		}

		@Override
		protected void func_70088_a() {
			super.func_70088_a();
			this.field_70180_af.func_187214_a(DETONATED, false);
		}

		/**
		 * Appends motion, distance flown, the detonated flag and detonation ticks after the base
		 * fields, so a cube that starts tracking mid-flight or mid-blast shows the right state.
		 */
		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			super.writeSpawnData(buffer);
			Vector3d syncedMotion = KekkeiJutsuEntities.requireFiniteVector(this.func_213322_ci(),
					"Dust Cube spawn data motion");
			buffer.writeDouble(syncedMotion.field_72450_a);
			buffer.writeDouble(syncedMotion.field_72448_b);
			buffer.writeDouble(syncedMotion.field_72449_c);
			buffer.writeDouble(requireDustCubeTraveledDistance(this.traveledDistance,
					"Dust Cube spawn data"));
			buffer.writeBoolean(this.isDetonated());
			buffer.writeInt(requireDustCubeDetonationTicks(this.detonationTicks,
					"Dust Cube spawn data"));
		}

		@Override
		public void readSpawnData(PacketBuffer buffer) {
			BaseSpawnData baseData = this.readBaseSpawnData(buffer, "Dust Cube spawn data");
			Vector3d syncedMotion = KekkeiJutsuEntities.requireFiniteVector(
					new Vector3d(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
					"Dust Cube spawn data motion");
			double syncedTraveledDistance = requireDustCubeTraveledDistance(buffer.readDouble(), "Dust Cube spawn data");
			boolean syncedDetonated = buffer.readBoolean();
			int syncedDetonationTicks = requireDustCubeDetonationTicks(buffer.readInt(),
					"Dust Cube spawn data");
			// A cube that has not detonated must have zero detonation ticks; the read rejects
			// anything else before applying.
			if (!syncedDetonated && syncedDetonationTicks != 0) {
				throw new IllegalStateException("Dust Cube spawn data has detonation ticks without a detonation state.");
			}
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Dust Cube spawn data");
			this.applyBaseSpawnData(baseData);
			this.func_213317_d(syncedMotion);
			this.traveledDistance = syncedTraveledDistance;
			this.detonationTicks = syncedDetonationTicks;
			this.field_70180_af.func_187227_b(DETONATED, syncedDetonated);
		}

		/**
		 * Owner checks run only on the server. The detonated branch runs on both sides, so both
		 * advance the blast timer, but only the server removes the entity.
		 */
		@Override
		public void func_70071_h_() {
			super.func_70071_h_();
			LivingEntity owner = null;
			if (!this.field_70170_p.field_72995_K) {
				owner = this.getOwnerLiving();
				if (JutsuProjectileLifecycle.removeIfInvalid(this, owner)) {
					return;
				}
			}
			if (this.isDetonated()) {
				this.func_213317_d(Vector3d.field_186680_a);
				this.detonationTicks++;
				if (!this.field_70170_p.field_72995_K && this.detonationTicks >= DUST_CUBE_EXPLOSION_TICKS) {
					this.func_70106_y();
				}
				return;
			}
			if (this.field_70170_p.field_72995_K) {
				this.tickClientProjectileMotion();
				return;
			}
			Vector3d start = this.func_213303_ch();
			// Homing runs before the range check, so the direction stored for clients is updated
			// even on the tick the cube detonates.
			Vector3d direction = this.getTrackedDirection(owner, start, this.getJutsuDirection());
			this.setJutsuDirection(direction);
			double remaining = DUST_CUBE_PROJECTILE_RANGE - this.traveledDistance;
			// Range is used up first in normal flight: nine steps cover 12 blocks long before the
			// 30-tick age limit.
			if (remaining <= 0.0D || this.field_70173_aa >= DUST_CUBE_MAX_LIFETIME_TICKS) {
				this.detonate(start);
				return;
			}
			double stepLength = Math.min(DUST_CUBE_PROJECTILE_SPEED, remaining);
			Vector3d intended = start.func_178787_e(direction.func_186678_a(stepLength));
			// The lifecycle helper may remove the cube when the next position is not allowed; in
			// that case the tick stops here.
			if (JutsuProjectileLifecycle.removeIfDestinationInvalid(this, intended)) {
				return;
			}
			// The hit test covers the whole step from start to intended, so a fast cube cannot
			// pass through a thin target between ticks.
			Vector3d hitPoint = this.findProjectileHit(owner, start, intended);
			if (hitPoint != null) {
				this.detonate(hitPoint);
				return;
			}
			// Distance is measured from the real step, which is shorter than the speed on the
			// final step.
			this.traveledDistance += start.func_72438_d(intended);
			this.func_70107_b(intended.field_72450_a, intended.field_72448_b, intended.field_72449_c);
			this.func_213317_d(direction.func_186678_a(DUST_CUBE_PROJECTILE_SPEED));
			if (this.traveledDistance >= DUST_CUBE_PROJECTILE_RANGE) {
				this.detonate(this.func_213303_ch());
			}
		}

		/**
		 * Mixes 90% of the current heading with 10% of the direction to a chosen target, aiming at
		 * its mid-height led by half its velocity. Turning is gradual: a target at right angles to
		 * the heading swings it by about 6 degrees a tick.
		 */
		private Vector3d getTrackedDirection(LivingEntity owner, Vector3d start, Vector3d currentDirection) {
			Vector3d current = KekkeiJutsuEntities.safeNormalize(currentDirection, new Vector3d(0, 0, 1));
			LivingEntity target = this.findTrackingTarget(owner, start, current);
			if (target == null) {
				return current;
			}
			Vector3d targetCenter = target.func_213303_ch().func_72441_c(0.0D, target.func_213302_cg() * 0.5D, 0.0D)
					.func_178787_e(target.func_213322_ci().func_186678_a(0.5D));
			Vector3d desired = KekkeiJutsuEntities.safeNormalize(targetCenter.func_178788_d(start), current);
			return KekkeiJutsuEntities.safeNormalize(current.func_186678_a(1.0D - DUST_CUBE_TRACKING_STRENGTH)
					.func_178787_e(desired.func_186678_a(DUST_CUBE_TRACKING_STRENGTH)), current);
		}

		/**
		 * Keeps candidates within 12 blocks and with a forward cosine of at least 0.25 (within
		 * about 75 degrees of the heading). It picks the lowest lateral² + 0.05 × distance², which
		 * favours targets near the line of flight: one 10 blocks dead ahead scores 5, and one 4
		 * ahead and 2 to the side also scores 4 + 1 = 5.
		 */
		private LivingEntity findTrackingTarget(LivingEntity owner, Vector3d start, Vector3d direction) {
			AxisAlignedBB trackingArea = this.func_174813_aQ().func_186662_g(DUST_CUBE_TRACKING_RANGE);
			LivingEntity bestTarget = null;
			double bestScore = Double.MAX_VALUE;
			for (LivingEntity candidate : this.field_70170_p.func_175647_a(LivingEntity.class, trackingArea,
					entity -> isValidTarget(owner, entity))) {
				Vector3d center = candidate.func_213303_ch().func_72441_c(0.0D, candidate.func_213302_cg() * 0.5D, 0.0D);
				Vector3d toTarget = center.func_178788_d(start);
				double distanceSquared = toTarget.func_189985_c();
				if (distanceSquared < 0.000001D || distanceSquared > DUST_CUBE_TRACKING_RANGE * DUST_CUBE_TRACKING_RANGE) {
					continue;
				}
				double distance = Math.sqrt(distanceSquared);
				double forward = direction.func_72430_b(toTarget.func_186678_a(1.0D / distance));
				if (forward < 0.25D) {
					continue;
				}
				double along = toTarget.func_72430_b(direction);
				double lateralSquared = Math.max(0.0D, distanceSquared - along * along);
				double score = lateralSquared + distanceSquared * 0.05D;
				if (score < bestScore) {
					bestScore = score;
					bestTarget = candidate;
				}
			}
			return bestTarget;
		}

		/**
		 * Client prediction only: no hit tests, no homing; it stops moving once range or the age
		 * limit runs out, and the server's position updates correct any drift.
		 */
		private void tickClientProjectileMotion() {
			Vector3d direction = this.getJutsuDirection();
			double remaining = DUST_CUBE_PROJECTILE_RANGE - this.traveledDistance;
			if (remaining <= 0.0D || this.field_70173_aa >= DUST_CUBE_MAX_LIFETIME_TICKS) {
				this.func_213317_d(Vector3d.field_186680_a);
				return;
			}
			double stepLength = Math.min(DUST_CUBE_PROJECTILE_SPEED, remaining);
			Vector3d motion = direction.func_186678_a(DUST_CUBE_PROJECTILE_SPEED);
			Vector3d delta = direction.func_186678_a(stepLength);
			this.traveledDistance += stepLength;
			this.func_213317_d(motion);
			this.func_70107_b(this.func_226277_ct_() + delta.field_72450_a, this.func_226278_cu_() + delta.field_72448_b,
					this.func_226281_cx_() + delta.field_72449_c);
		}

		/**
		 * Returns the nearest hit point on the step. A block hit along the ray sets the first
		 * bound. Then any valid target whose centre projects onto the segment before that bound,
		 * and lies within 0.58 plus half its width of the segment, becomes the new nearest. Null
		 * means the step is clear.
		 */
		private Vector3d findProjectileHit(LivingEntity owner, Vector3d start, Vector3d end) {
			double segmentLength = start.func_72438_d(end);
			double bestDistance = segmentLength + 1.0D;
			Vector3d bestPoint = null;
			BlockRayTraceResult blockHit = this.field_70170_p.func_217299_a(new RayTraceContext(start, end,
					RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, this));
			if (blockHit != null && blockHit.func_216346_c() != RayTraceResult.Type.MISS) {
				bestPoint = blockHit.func_216347_e();
				bestDistance = MathHelper.func_151237_a(bestPoint.func_72438_d(start), 0.0D, segmentLength);
			}
			// The search box is grown by 0.35 beyond the collision radius so targets whose centres
			// sit just outside it are still considered.
			AxisAlignedBB pathBox = new AxisAlignedBB(start, end).func_186662_g(0.35D + DUST_CUBE_COLLISION_RADIUS);
			for (LivingEntity target : this.field_70170_p.func_175647_a(LivingEntity.class, pathBox,
					entity -> isValidTarget(owner, entity))) {
				Vector3d center = target.func_213303_ch().func_72441_c(0.0D, target.func_213302_cg() * 0.5D, 0.0D);
				double along = projectDistanceToSegment(center, start, end);
				if (along < 0.0D || along > segmentLength || along >= bestDistance) {
					continue;
				}
				Vector3d closest = start.func_178787_e(end.func_178788_d(start).func_72432_b().func_186678_a(along));
				if (center.func_72438_d(closest) <= DUST_CUBE_COLLISION_RADIUS + target.func_213311_cf() * 0.5D) {
					bestDistance = along;
					bestPoint = closest;
				}
			}
			return bestPoint;
		}

		/**
		 * Only the first call has any effect. On both sides it pins the cube and sets the flag. On
		 * the server it then removes the cube if the owner is gone, or else dispels
		 * dust-dispellable jutsu and damages targets in the blast.
		 */
		private void detonate(Vector3d point) {
			if (this.isDetonated()) {
				return;
			}
			Vector3d center = point == null ? this.func_213303_ch() : point;
			this.func_70107_b(center.field_72450_a, center.field_72448_b, center.field_72449_c);
			this.func_213317_d(Vector3d.field_186680_a);
			this.detonationTicks = 0;
			this.field_70180_af.func_187227_b(DETONATED, true);
			if (this.field_70170_p.field_72995_K) {
				return;
			}
			LivingEntity owner = this.getOwnerLiving();
			if (owner == null || !owner.func_70089_S()) {
				this.func_70106_y();
				return;
			}
			// Candidates come from a 5-block cube around the centre, but damage needs the target's
			// centre within 2.5 plus half its width, so corners of the box are excluded.
			double radius = DUST_CUBE_EXPLOSION_RADIUS;
			AxisAlignedBB area = new AxisAlignedBB(center.field_72450_a - radius, center.field_72448_b - radius,
					center.field_72449_c - radius, center.field_72450_a + radius, center.field_72448_b + radius,
					center.field_72449_c + radius);
			KekkeiJutsuEntities.dispelMarkedJutsu(this.field_70170_p, this, ElementalJutsuEntity.Element.DUST, area);
			for (LivingEntity target : this.field_70170_p.func_175647_a(LivingEntity.class, area,
					entity -> isValidTarget(owner, entity))) {
				Vector3d targetCenter = target.func_213303_ch().func_72441_c(0.0D, target.func_213302_cg() * 0.5D, 0.0D);
				if (targetCenter.func_72438_d(center) <= radius + target.func_213311_cf() * 0.5D) {
					damage(owner, target, DUST_CUBE_EXPLOSION_DAMAGE,
							ElementalJutsuDamage.forRequirement(this.getRequirementId(), owner));
				}
			}
		}

		public boolean isDetonated() {
			return this.field_70180_af.func_187225_a(DETONATED);
		}

		/**
		 * Renderer accessors below: the detonation age has no clamp, but the explosion progress
		 * clamps it to 0..1.
		 */
		public float getDetonationAge(float partialTicks) {
			return this.detonationTicks + partialTicks;
		}

		public float getProjectileHalfSize(float partialTicks) {
			return DUST_CUBE_PROJECTILE_SCALE;
		}

		public Vector3d getTargetVec() {
			return this.func_213303_ch();
		}

		public boolean isTargetLocked() {
			return this.isDetonated();
		}

		/**
		 * While flying the size is 0.34; after detonation it grows with progress: halfway through
		 * the blast it is 0.34 + 0.5 × 2.5 = 1.59.
		 */
		public float getCurrentSize(float partialTicks) {
			return this.isDetonated()
					? Math.max(0.2F,
							DUST_CUBE_PROJECTILE_SCALE + this.getExplosionProgress(partialTicks)
									* (float) DUST_CUBE_EXPLOSION_RADIUS)
					: this.getProjectileHalfSize(partialTicks);
		}

		public float getExplosionProgress(float partialTicks) {
			return MathHelper.func_76131_a(this.getDetonationAge(partialTicks) / DUST_CUBE_EXPLOSION_TICKS, 0.0F, 1.0F);
		}

		/**
		 * 0.76 of the owner's eye height above its position and 0.62 blocks along the look vector.
		 */
		private static Vector3d getLaunchPosition(LivingEntity owner, Vector3d fallbackDirection) {
			LivingEntity requiredOwner = KekkeiJutsuEntities.requireEntityOwner(owner, "Dust Cube launch position");
			Vector3d direction = KekkeiJutsuEntities.safeNormalize(requiredOwner.func_70040_Z(), fallbackDirection);
			return requiredOwner.func_213303_ch().func_72441_c(0.0D, requiredOwner.func_70047_e() * 0.76D, 0.0D)
					.func_178787_e(direction.func_186678_a(0.62D));
		}

		/**
		 * Loads distance flown (finite, 0..12), detonation ticks (0..10) and the flag, and rejects
		 * non-zero ticks on an undetonated cube.
		 */
		@Override
		protected void func_70037_a(CompoundNBT compound) {
			super.func_70037_a(compound);
			double savedTraveledDistance = requireDustCubeTraveledDistance(
					KekkeiJutsuEntities.readRequiredSavedDouble(compound, "TraveledDistance", "Dust Cube saved data"),
					"Dust Cube saved data");
			int savedDetonationTicks = requireDustCubeDetonationTicks(
					KekkeiJutsuEntities.readRequiredSavedInt(compound, "DetonationTicks", "Dust Cube saved data"),
					"Dust Cube saved data");
			boolean detonated = KekkeiJutsuEntities.readRequiredSavedBoolean(compound, "Detonated", "Dust Cube saved data");
			if (!detonated && savedDetonationTicks != 0) {
				throw new IllegalStateException("Dust Cube saved data has detonation ticks without a detonation state.");
			}
			this.traveledDistance = savedTraveledDistance;
			this.detonationTicks = savedDetonationTicks;
			this.field_70180_af.func_187227_b(DETONATED, detonated);
		}

		@Override
		protected void func_213281_b(CompoundNBT compound) {
			super.func_213281_b(compound);
			compound.func_74780_a("TraveledDistance", requireDustCubeTraveledDistance(
					this.traveledDistance, "Dust Cube saved data"));
			compound.func_74768_a("DetonationTicks",
					requireDustCubeDetonationTicks(this.detonationTicks, "Dust Cube saved data"));
			compound.func_74757_a("Detonated", this.isDetonated());
		}

		/**
		 * Rejects NaN, infinity, negatives and anything past the 12-block range.
		 */
		private static double requireDustCubeTraveledDistance(double distance, String source) {
			if (!Double.isFinite(distance) || distance < 0.0D || distance > DUST_CUBE_PROJECTILE_RANGE) {
				throw new IllegalStateException(source + " has invalid traveled distance " + distance + ".");
			}
			return distance;
		}

		private static int requireDustCubeDetonationTicks(int ticks, String source) {
			if (ticks < 0 || ticks > DUST_CUBE_EXPLOSION_TICKS) {
				throw new IllegalStateException(source + " has invalid detonation ticks " + ticks + ".");
			}
			return ticks;
		}
	}

	/**
	 * Channelled beam. It charges for 40 held ticks, then extends over 10 ticks up to the first
	 * block in its path, damaging and dispelling along the way. While a clash service session owns
	 * it, the beam's own tick stands aside.
	 */
	public static class DustBeamEntity extends BaseKekkeiEntity {
		/**
		 * Distance to the first block hit, synced so the client beam stops at walls; it defaults
		 * to the full 30-block range.
		 */
		private static final DataParameter<Float> BLOCK_HIT_LENGTH = EntityDataManager.func_187226_a(DustBeamEntity.class,
				DataSerializers.field_187193_c);
		/**
		 * Length and flag written by applyClashControl; while the flag is set the client draws the
		 * clash length instead of its own growth curve.
		 */
		private static final DataParameter<Float> CLASH_LENGTH = EntityDataManager.func_187226_a(DustBeamEntity.class,
				DataSerializers.field_187193_c);
		private static final DataParameter<Boolean> CLASH_CONTROLLED = EntityDataManager.func_187226_a(DustBeamEntity.class,
				DataSerializers.field_187198_h);

		/**
		 * Sent in the spawn packet; it switches the damage shape to a taper and scales the
		 * endpoint glow.
		 */
		private boolean drillVariant;
		private boolean stopRequested;
		private int heldTicks;
		/**
		 * Only NPC owners are limited by this; player beams end by stop request, chakra or the
		 * 200-tick cap.
		 */
		private int npcChannelTicks = DUST_BEAM_NPC_CHANNEL_TICKS;
		/**
		 * Target id with a UUID check: the id is trusted only when the entity found under it
		 * carries the stored UUID.
		 */
		private int npcTargetId = -1;
		private UUID npcTargetUuid;
		/**
		 * Positive only while a clash controls the beam; zero otherwise, and the save and load
		 * checks enforce that pairing.
		 */
		private int clashSessionId;
		/**
		 * Last block trace, reused when the beam has moved less than 0.1 blocks, turned less than
		 * about 1.8 degrees, and the trace is at most one held tick old.
		 */
		private Vector3d cachedBlockTraceOrigin;
		private Vector3d cachedBlockTraceDirection;
		private double cachedBlockTraceLength = DUST_BEAM_RANGE;
		private int cachedBlockTraceTick = Integer.MIN_VALUE;

		public DustBeamEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(DUST_BEAM, world);
		}

		public DustBeamEntity(EntityType<? extends DustBeamEntity> type, World world) {
			super(type, world);
		}

		/**
		 * Starts 0.74 of the owner's eye height above the owner's position and aims along the look
		 * vector.
		 */
		public void configure(LivingEntity owner, int slot, String requirementId, boolean drillVariant) {
			LivingEntity requiredOwner = KekkeiJutsuEntities.requireEntityOwner(owner, "Dust Beam configuration");
			Vector3d origin = requiredOwner.func_213303_ch().func_72441_c(0.0D, requiredOwner.func_70047_e() * 0.74D, 0.0D);
			this.configureBase(requiredOwner, origin, requiredOwner.func_70040_Z(), slot, requirementId);
			this.drillVariant = drillVariant;
		}

		/**
		 * Accepted lengths are 50..200: at least the charge plus the extension, at most the hard
		 * cap.
		 */
		public void setNpcChannelTicks(int ticks) {
			this.npcChannelTicks = requireDustBeamNpcChannelTicks(ticks, "Dust Beam NPC channel configuration");
		}

		/**
		 * A null target clears both the id (to -1) and the UUID, keeping the pair that the save
		 * checks require.
		 */
		public void setNpcTarget(LivingEntity target) {
			this.npcTargetId = target == null ? -1 : target.func_145782_y();
			this.npcTargetUuid = target == null ? null : target.func_110124_au();
		}

		@Override
		public ElementalJutsuEntity.Element getJutsuElement() {
			return ElementalJutsuEntity.Element.DUST;
		}

		@Override
		protected void func_70088_a() {
			super.func_70088_a();
			this.field_70180_af.func_187214_a(BLOCK_HIT_LENGTH, (float) DUST_BEAM_RANGE);
			this.field_70180_af.func_187214_a(CLASH_LENGTH, 0.0F);
			this.field_70180_af.func_187214_a(CLASH_CONTROLLED, false);
		}

		public void requestStop() {
			this.stopRequested = true;
		}

		/**
		 * Server order matters. Stale clash control is cleared first, and an absent owner finishes
		 * the beam. A live clash then skips the rest. After that come the NPC limit, the hard cap,
		 * a stop request and chakra upkeep, each of which ends the beam. Only then does the held
		 * tick count, the pose update and the block trace run, followed by dispel, clash scan,
		 * damage and the endpoint glow.
		 */
		@Override
		public void func_70071_h_() {
			super.func_70071_h_();
			if (this.field_70170_p.field_72995_K) {
				this.updateClientBeamPose();
				return;
			}
			boolean clashParticipant = DustBeamClashService.isBeamParticipant(this);
			// Clash control whose session the service no longer knows about is dropped before
			// anything else reads it.
			if (this.isClashControlled() && !clashParticipant) {
				this.clearClashControl();
			}
			LivingEntity owner = this.getOwnerLiving();
			if (owner == null || !owner.func_70089_S()) {
				this.finishBeam();
				return;
			}
			// While the clash service owns the beam it sets the pose and length, so this tick
			// neither finishes nor advances it.
			if (clashParticipant) {
				return;
			}
			if (!(owner instanceof ServerPlayerEntity) && this.heldTicks >= this.npcChannelTicks) {
				this.finishBeam();
				return;
			}
			// Hard cap of 200 held ticks for every owner.
			if (this.heldTicks >= DUST_BEAM_WAIT_TICKS + DUST_BEAM_ACTIVE_MAX_TICKS) {
				this.finishBeam();
				return;
			}
			if (this.stopRequested) {
				this.finishBeam();
				return;
			}
			if (owner instanceof ServerPlayerEntity && !JutsuCombatService.spendModernChakraThrottled((ServerPlayerEntity) owner,
					DUST_BEAM_CHAKRA_PER_TICK, "dust beam upkeep")) {
				this.finishBeam();
				return;
			}
			this.heldTicks++;
			Vector3d origin;
			// Players aim from their look; NPCs aim at their target through getNpcAimDirection,
			// and the origin is built after so it sits in front of the new direction.
			if (owner instanceof ServerPlayerEntity) {
				origin = this.getOwnerAimOrigin(owner);
				this.setJutsuDirection(this.getOwnerAimDirection(owner));
			} else {
				this.setJutsuDirection(this.getNpcAimDirection(owner));
				origin = owner.func_213303_ch().func_72441_c(0.0D, owner.func_70047_e() * 0.74D, 0.0D)
						.func_178787_e(this.direction.func_186678_a(0.72D));
			}
			Vector3d beamDirection = this.getJutsuDirection();
			double range = this.getBeamRange();
			double radius = this.getDamageRadius();
			// Active work starts two ticks after the charge, at held tick 42, so damage falls on
			// 42, 44, 46 and so on.
			boolean activeReady = this.heldTicks >= DUST_BEAM_WAIT_TICKS + 2;
			boolean dispelDue = activeReady && this.heldTicks % DUST_BEAM_DISPEL_INTERVAL_TICKS == 0;
			boolean clashDue = activeReady && this.heldTicks % DUST_BEAM_CLASH_SCAN_INTERVAL_TICKS == 0;
			int activeDamageTicks = this.heldTicks - (DUST_BEAM_WAIT_TICKS + 2);
			boolean damageDue = activeDamageTicks >= 0 && activeDamageTicks % DUST_BEAM_DAMAGE_INTERVAL_TICKS == 0;
			boolean endpointDue = activeReady && this.heldTicks % DUST_BEAM_ENDPOINT_PARTICLE_INTERVAL_TICKS == 0;
			// Any tick with scheduled work forces a fresh trace; other ticks may reuse the cache.
			// A negative result means the lifecycle helper removed the beam, which is then
			// finished.
			double blockHitLength = this.resolveBlockHitLength(origin, beamDirection, range,
					dispelDue || clashDue || damageDue || endpointDue);
			if (blockHitLength < 0.0D) {
				this.finishBeam();
				return;
			}
			this.setBlockHitLength(blockHitLength);
			// The beam's working length is the smaller of its growth and the block distance: at
			// held tick 45 with a wall 8 blocks away, growth gives 15 and the length is 8.
			double activeLength = Math.min(this.getCurrentServerBeamLength(), blockHitLength);
			Vector3d end = origin.func_178787_e(beamDirection.func_186678_a(activeLength));
			this.func_70107_b(origin.field_72450_a, origin.field_72448_b, origin.field_72449_c);
			AxisAlignedBB area = null;
			if (activeReady) {
				// The dispel test uses a radius 0.8 beyond the damage radius, inside a box grown
				// by radius + 1, and the damage pass on the same tick reuses that box.
				if (dispelDue) {
					area = new AxisAlignedBB(origin, end).func_186662_g(radius + 1.0D);
					KekkeiJutsuEntities.dispelMarkedJutsuInBeam(this.field_70170_p, this, ElementalJutsuEntity.Element.DUST, origin,
							end, radius + 0.8D, area);
				}
				if (clashDue) {
					DustBeamClashService.tryStartClash(this, owner, origin, beamDirection, activeLength, radius);
					// A clash that started this tick takes over immediately, so no damage is
					// dealt.
					if (DustBeamClashService.isBeamParticipant(this)) {
						return;
					}
				}
			}
			if (damageDue) {
				if (area == null) {
					area = new AxisAlignedBB(origin, end).func_186662_g(radius + 1.0D);
				}
				for (LivingEntity target : this.field_70170_p.func_175647_a(LivingEntity.class, area,
						entity -> isValidTarget(owner, entity) && this.isInsideDamageVolume(entity, origin, end))) {
					damage(owner, target, DUST_BEAM_DAMAGE_PER_HIT,
							ElementalJutsuDamage.forRequirement(this.getRequirementId(), owner));
				}
			}
			// The glow appears only when the tip actually sits at a block, not in open air at full
			// range.
			if (endpointDue && this.field_70170_p instanceof ServerWorld
					&& this.hasReachedBlockCollision(activeLength, blockHitLength, range)) {
				this.spawnEndpointGlow((ServerWorld) this.field_70170_p, origin, beamDirection, activeLength);
			}
		}

		/**
		 * Client pose only: the same owner-following math as the server, without timers, so the
		 * beam stays attached between server updates.
		 */
		private void updateClientBeamPose() {
			LivingEntity owner = this.getOwnerLiving();
			if (owner == null || !owner.func_70089_S()) {
				return;
			}
			Vector3d origin;
			if (owner instanceof PlayerEntity) {
				origin = this.getOwnerAimOrigin(owner);
				this.setJutsuDirection(this.getOwnerAimDirection(owner));
			} else {
				this.setJutsuDirection(this.getNpcAimDirection(owner));
				origin = owner.func_213303_ch()
						.func_72441_c(0.0D, owner.func_70047_e() * 0.74D, 0.0D)
						.func_178787_e(this.direction.func_186678_a(0.72D));
			}
			this.func_70107_b(origin.field_72450_a, origin.field_72448_b, origin.field_72449_c);
		}

		/**
		 * Does nothing while a clash owns the beam; the clash ends it through finishFromClash.
		 */
		private void finishBeam() {
			if (DustBeamClashService.isBeamParticipant(this)) {
				return;
			}
			LivingEntity owner = this.getOwnerLiving();
			if (owner instanceof ServerPlayerEntity) {
				JutsuCombatService.finishModernChannel((ServerPlayerEntity) owner, this.getRequirementId(), this.getSlot(),
						DUST_BEAM_COOLDOWN_TICKS);
			}
			KekkeiJutsuCastHelper.clearDustBeam(owner, this);
			this.func_70106_y();
		}

		/**
		 * Entry point for the clash service: drops clash control first, applies the cooldown only
		 * when asked, then clears the cast record and removes the beam.
		 */
		public void finishFromClash(boolean applyCooldown) {
			LivingEntity owner = this.getOwnerLiving();
			this.clearClashControl();
			if (applyCooldown && owner instanceof ServerPlayerEntity) {
				JutsuCombatService.finishModernChannel((ServerPlayerEntity) owner, this.getRequirementId(), this.getSlot(),
						DUST_BEAM_COOLDOWN_TICKS);
			}
			KekkeiJutsuCastHelper.clearDustBeam(owner, this);
			this.func_70106_y();
		}

		public boolean isDrillVariant() {
			return this.drillVariant;
		}

		public LivingEntity getBeamOwner() {
			return this.getOwnerLiving();
		}

		public Vector3d getBeamOrigin() {
			return this.func_213303_ch();
		}

		/**
		 * Ready once active work has started (held 42), while no stop is pending and no clash
		 * already controls it.
		 */
		public boolean isClashReady() {
			return this.heldTicks >= DUST_BEAM_WAIT_TICKS + 2 && !this.stopRequested
					&& !this.isClashControlled();
		}

		public double getCurrentBeamLengthForClash() {
			return Math.min(this.getCurrentServerBeamLength(), this.getBlockHitLength());
		}

		public double getClashRadius() {
			return this.getDamageRadius();
		}

		public boolean isClashControlled() {
			return this.field_70180_af.func_187225_a(CLASH_CONTROLLED);
		}

		/**
		 * Every argument is checked before any field changes: the session id must be positive, the
		 * origin finite, the direction non-zero and the length 0.4..30.
		 */
		public void applyClashControl(int sessionId, Vector3d origin, Vector3d direction, double length) {
			int requiredSessionId = requireDustBeamClashSessionId(sessionId, true,
					"Dust Beam clash control");
			Vector3d requiredOrigin = KekkeiJutsuEntities.requireFiniteVector(origin, "Dust Beam clash control origin");
			Vector3d requiredDirection = KekkeiJutsuEntities.requireDirection(direction,
					"Dust Beam clash control direction");
			double requiredLength = this.requireDustBeamLength(length, "Dust Beam clash control length");
			this.clashSessionId = requiredSessionId;
			this.func_70107_b(requiredOrigin.field_72450_a, requiredOrigin.field_72448_b, requiredOrigin.field_72449_c);
			this.setJutsuDirection(requiredDirection);
			this.field_70180_af.func_187227_b(CLASH_LENGTH, (float) requiredLength);
			this.field_70180_af.func_187227_b(CLASH_CONTROLLED, true);
		}

		private void clearClashControl() {
			this.clashSessionId = 0;
			this.field_70180_af.func_187227_b(CLASH_LENGTH, 0.0F);
			this.field_70180_af.func_187227_b(CLASH_CONTROLLED, false);
		}

		/**
		 * Client length follows the entity's age rather than held ticks. It stays 1 block through
		 * the charge, and 2.5 ticks after the charge it is 0.25 × 30 = 7.5, capped by the synced
		 * block distance and kept within 0.4..30.
		 */
		public float getBeamLength(float partialTicks) {
			if (this.isClashControlled()) {
				return MathHelper.func_76131_a(this.field_70180_af.func_187225_a(CLASH_LENGTH), 0.4F, (float) this.getBeamRange());
			}
			float age = this.field_70173_aa + partialTicks;
			if (age <= DUST_BEAM_WAIT_TICKS) {
				return 1.0F;
			}
			double extendedLength = MathHelper.func_151237_a(
					((age - DUST_BEAM_WAIT_TICKS) / (float) DUST_BEAM_EXTEND_TICKS) * this.getBeamRange(), 1.0D,
					this.getBeamRange());
			return (float) MathHelper.func_151237_a(Math.min(extendedLength, this.getBlockHitLength()), 0.4D, this.getBeamRange());
		}

		/**
		 * Grows from 45% to 100% of the damage radius over the charge.
		 */
		public float getBeamRadius(float partialTicks) {
			float age = this.field_70173_aa + partialTicks;
			float charge = MathHelper.func_76131_a(age / DUST_BEAM_WAIT_TICKS, 0.0F, 1.0F);
			return (float) (this.getDamageRadius() * (0.45D + charge * 0.55D));
		}

		public float getChargeProgress(float partialTicks) {
			return MathHelper.func_76131_a((this.field_70173_aa + partialTicks) / DUST_BEAM_WAIT_TICKS, 0.0F, 1.0F);
		}

		public double getBeamRange() {
			return DUST_BEAM_RANGE;
		}

		/**
		 * Sends a visual burst at the tip to clients within 96 blocks. For the drill the radius is
		 * the taper value at the tip, measured along the full 30-block beam.
		 */
		private void spawnEndpointGlow(ServerWorld serverWorld, Vector3d origin, Vector3d direction, double activeLength) {
			if (serverWorld == null || origin == null) {
				return;
			}
			Vector3d dir = KekkeiJutsuEntities.safeNormalize(direction, new Vector3d(0, 0, 1));
			Vector3d tip = origin.func_178787_e(dir.func_186678_a(MathHelper.func_151237_a(activeLength, 0.4D, this.getBeamRange())));
			double radius = this.drillVariant
					? getDrillRadiusAt(tip, origin, origin.func_178787_e(dir.func_186678_a(this.getBeamRange())))
					: DUST_BEAM_RADIUS;
			int seed = this.func_145782_y() * 73428767 ^ this.field_70173_aa * 92821;
			JutsuVisualBurstNetwork.send(serverWorld, 28, tip, dir,
					(float) MathHelper.func_151237_a(radius, 0.05D, 32.0D), this.drillVariant ? 1 : 0, seed, 96.0D);
		}

		/**
		 * True when a block cuts the beam short by more than 0.12 and the working length has
		 * reached within 0.18 of it: a wall at 10 blocks counts once the length is 9.82 or more.
		 */
		private boolean hasReachedBlockCollision(double activeLength, double blockHitLength, double range) {
			return blockHitLength < range - 0.12D && activeLength >= blockHitLength - 0.18D;
		}

		/**
		 * The traced length is clamped to 0.4..range, so a block right at the origin still gives a
		 * 0.4-block beam.
		 */
		private double resolveBlockHitLength(Vector3d origin, Vector3d direction, double range, boolean forceFresh) {
			Vector3d dir = KekkeiJutsuEntities.safeNormalize(direction, new Vector3d(0, 0, 1));
			if (!forceFresh && this.cachedBlockTraceOrigin != null && this.cachedBlockTraceDirection != null
					&& this.cachedBlockTraceTick != Integer.MIN_VALUE
					&& this.heldTicks - this.cachedBlockTraceTick <= 1
					&& this.cachedBlockTraceOrigin.func_72436_e(origin) <= 0.01D
					&& this.cachedBlockTraceDirection.func_72430_b(dir) >= 0.9995D) {
				return this.cachedBlockTraceLength;
			}
			Vector3d end = origin.func_178787_e(dir.func_186678_a(range));
			// Returns -1 to tell the tick that the lifecycle helper removed the beam because of
			// the end point.
			if (JutsuProjectileLifecycle.removeIfDestinationInvalid(this, end)) {
				return -1.0D;
			}
			BlockRayTraceResult blockHit = this.field_70170_p.func_217299_a(new RayTraceContext(origin, end,
					RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, this));
			if (blockHit != null && blockHit.func_216346_c() != RayTraceResult.Type.MISS) {
				this.cacheBlockTrace(origin, dir,
						MathHelper.func_151237_a(blockHit.func_216347_e().func_72438_d(origin), 0.4D, range));
				return this.cachedBlockTraceLength;
			}
			this.cacheBlockTrace(origin, dir, range);
			return this.cachedBlockTraceLength;
		}

		private void cacheBlockTrace(Vector3d origin, Vector3d direction, double length) {
			this.cachedBlockTraceOrigin = origin;
			this.cachedBlockTraceDirection = direction;
			this.cachedBlockTraceLength = length;
			this.cachedBlockTraceTick = this.heldTicks;
		}

		/**
		 * Server growth by held ticks: 1 block through tick 40, then range × (held - 40) / 10,
		 * reaching 30 at tick 50.
		 */
		private double getCurrentServerBeamLength() {
			if (this.heldTicks <= DUST_BEAM_WAIT_TICKS) {
				return 1.0D;
			}
			return MathHelper.func_151237_a(((this.heldTicks - DUST_BEAM_WAIT_TICKS) / (double) DUST_BEAM_EXTEND_TICKS)
					* this.getBeamRange(), 1.0D, this.getBeamRange());
		}

		private double getBlockHitLength() {
			return MathHelper.func_76131_a(this.field_70180_af.func_187225_a(BLOCK_HIT_LENGTH), 0.4F, (float) this.getBeamRange());
		}

		/**
		 * Skips writing when the change is 0.001 or less, so tiny float drift does not resend the
		 * value.
		 */
		private void setBlockHitLength(double length) {
			float next = (float) this.requireDustBeamLength(length, "Dust Beam block-hit length");
			if (Math.abs(this.field_70180_af.func_187225_a(BLOCK_HIT_LENGTH) - next) > 0.001F) {
				this.field_70180_af.func_187227_b(BLOCK_HIT_LENGTH, next);
			}
		}

		private double getDamageRadius() {
			return this.drillVariant ? DUST_DRILL_BASE_RADIUS : DUST_BEAM_RADIUS;
		}

		/**
		 * Aims at 0.58 of the target's height plus four ticks of its velocity, then adds a wobble,
		 * and turns a mob owner's head toward the point. With no live target it keeps the current
		 * direction.
		 */
		private Vector3d getNpcAimDirection(LivingEntity owner) {
			LivingEntity target = this.getNpcTarget();
			if (target == null || !target.func_70089_S()) {
				return KekkeiJutsuEntities.safeNormalize(this.getJutsuDirection(), owner.func_70040_Z());
			}
			Vector3d origin = owner.func_213303_ch().func_72441_c(0.0D, owner.func_70047_e() * 0.74D, 0.0D);
			Vector3d targetCenter = target.func_213303_ch().func_72441_c(0.0D, target.func_213302_cg() * 0.58D, 0.0D)
					.func_178787_e(target.func_213322_ci().func_186678_a(4.0D));
			targetCenter = this.applyNpcAimVariance(owner, target, origin, targetCenter);
			if (owner instanceof MobEntity) {
				((MobEntity) owner).func_70671_ap().func_75650_a(targetCenter.field_72450_a, targetCenter.field_72448_b,
						targetCenter.field_72449_c, 45.0F, 45.0F);
			}
			return KekkeiJutsuEntities.safeNormalize(targetCenter.func_178788_d(origin), owner.func_70040_Z());
		}

		/**
		 * Wobble amplitude is 0.20 + 0.016 × distance, clamped to 0.26..0.68. At 20 blocks that is
		 * 0.52, and a dust specialist multiplies it by 1.18 after the clamp, giving about 0.61.
		 * The phase mixes the owner's age with this entity's id, so two beams from one owner sway
		 * out of step.
		 */
		private Vector3d applyNpcAimVariance(LivingEntity owner, LivingEntity target, Vector3d origin,
				Vector3d targetCenter) {
			Vector3d direction = KekkeiJutsuEntities.safeNormalize(targetCenter.func_178788_d(origin), owner.func_70040_Z());
			// Horizontal perpendicular of the direction; a vertical direction falls back to the x
			// axis.
			Vector3d right = KekkeiJutsuEntities.safeNormalize(new Vector3d(direction.field_72449_c, 0.0D, -direction.field_72450_a),
					new Vector3d(1, 0, 0));
			Vector3d up = KekkeiJutsuEntities.safeNormalize(right.func_72431_c(direction), new Vector3d(0, 1, 0));
			double distance = Math.sqrt(Math.max(0.0D, owner.func_70068_e(target)));
			double amplitude = MathHelper.func_151237_a(0.20D + distance * 0.016D, 0.26D, 0.68D);
			if (owner instanceof ShinobiNpcEntity.CustomEntity
					&& ShinobiNpcCombatBrain.isDustSpecialist((ShinobiNpcEntity.CustomEntity) owner)) {
				amplitude *= 1.18D;
			}
			double phase = owner.field_70173_aa * 0.21D + this.func_145782_y() * 0.73D;
			return targetCenter
					.func_178787_e(right.func_186678_a(Math.sin(phase) * amplitude))
					.func_178787_e(up.func_186678_a(Math.cos(phase * 0.77D) * amplitude * 0.55D));
		}

		/**
		 * Looks up by id first and accepts the result only if its UUID matches. Otherwise the
		 * server looks up the UUID and re-caches the id. Clients without a match get null.
		 */
		private LivingEntity getNpcTarget() {
			Entity byId = this.npcTargetId < 0 ? null : this.field_70170_p.func_73045_a(this.npcTargetId);
			if (byId instanceof LivingEntity
					&& (this.npcTargetUuid == null || this.npcTargetUuid.equals(byId.func_110124_au()))) {
				return (LivingEntity) byId;
			}
			if (!this.field_70170_p.field_72995_K && this.field_70170_p instanceof ServerWorld && this.npcTargetUuid != null) {
				Entity byUuid = ((ServerWorld) this.field_70170_p).func_217461_a(this.npcTargetUuid);
				if (byUuid instanceof LivingEntity) {
					this.npcTargetId = byUuid.func_145782_y();
					return (LivingEntity) byUuid;
				}
			}
			return null;
		}

		/**
		 * The plain beam is a capsule around the segment; the drill uses the taper radius at the
		 * target's projection, plus half the target's width in both cases.
		 */
		private boolean isInsideDamageVolume(LivingEntity target, Vector3d origin, Vector3d end) {
			Vector3d center = target.func_213303_ch().func_72441_c(0.0D, target.func_213302_cg() * 0.5D, 0.0D);
			if (!this.drillVariant) {
				return distanceToSegment(center, origin, end) <= DUST_BEAM_RADIUS + target.func_213311_cf() * 0.5D;
			}
			double allowedRadius = getDrillRadiusAt(center, origin, end) + target.func_213311_cf() * 0.5D;
			return distanceToSegment(center, origin, end) <= allowedRadius;
		}

		/**
		 * Linear taper from 2.4 at the origin to 0.56 at the end: halfway it is 2.4 - 0.5 × 1.84 =
		 * 1.48. Points beyond either end use the end values.
		 */
		private static double getDrillRadiusAt(Vector3d point, Vector3d origin, Vector3d end) {
			Vector3d segment = end.func_178788_d(origin);
			double lengthSq = segment.func_189985_c();
			if (lengthSq < 0.000001D) {
				return DUST_DRILL_BASE_RADIUS;
			}
			double t = MathHelper.func_151237_a(point.func_178788_d(origin).func_72430_b(segment) / lengthSq, 0.0D, 1.0D);
			return DUST_DRILL_BASE_RADIUS + (DUST_DRILL_TIP_RADIUS - DUST_DRILL_BASE_RADIUS) * t;
		}

		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			super.writeSpawnData(buffer);
			buffer.writeBoolean(this.drillVariant);
		}

		@Override
		public void readSpawnData(PacketBuffer buffer) {
			BaseSpawnData baseData = this.readBaseSpawnData(buffer, "Dust Beam spawn data");
			boolean readDrillVariant = buffer.readBoolean();
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Dust Beam spawn data");
			this.applyBaseSpawnData(baseData);
			this.drillVariant = readDrillVariant;
		}

		/**
		 * Loads every field with range checks. The NPC target id and UUID must both be present or
		 * both absent. The clash flag, session id and clash length must agree. The block distance
		 * must be 0.4..30.
		 */
		@Override
		protected void func_70037_a(CompoundNBT compound) {
			super.func_70037_a(compound);
			this.drillVariant = KekkeiJutsuEntities.readRequiredSavedBoolean(compound, "DrillVariant",
					"Dust Beam saved data");
			this.stopRequested = KekkeiJutsuEntities.readRequiredSavedBoolean(compound, "StopRequested",
					"Dust Beam saved data");
			this.heldTicks = requireDustBeamHeldTicks(
					KekkeiJutsuEntities.readRequiredSavedInt(compound, "HeldTicks", "Dust Beam saved data"),
					"Dust Beam saved data");
			this.npcChannelTicks = requireDustBeamNpcChannelTicks(
					KekkeiJutsuEntities.readRequiredSavedInt(compound, "NpcChannelTicks", "Dust Beam saved data"),
					"Dust Beam saved data");
			this.npcTargetId = requireDustBeamNpcTargetId(
					KekkeiJutsuEntities.readRequiredSavedInt(compound, "NpcTargetId", "Dust Beam saved data"),
					"Dust Beam saved data");
			this.npcTargetUuid = readSavedNpcTargetUuid(compound, this.npcTargetId,
					"Dust Beam saved data");
			boolean clashControlled = KekkeiJutsuEntities.readRequiredSavedBoolean(compound, "ClashControlled",
					"Dust Beam saved data");
			this.clashSessionId = requireDustBeamClashSessionId(
					KekkeiJutsuEntities.readRequiredSavedInt(compound, "ClashSessionId", "Dust Beam saved data"),
					clashControlled, "Dust Beam saved data");
			double clashLength = this.requireDustBeamClashLength(
					KekkeiJutsuEntities.readRequiredSavedDouble(compound, "ClashLength", "Dust Beam saved data"),
					clashControlled, "Dust Beam saved data");
			this.field_70180_af.func_187227_b(CLASH_CONTROLLED, clashControlled);
			this.field_70180_af.func_187227_b(CLASH_LENGTH, (float) clashLength);
			this.setBlockHitLength(KekkeiJutsuEntities.readRequiredSavedDouble(compound, "BlockHitLength",
					"Dust Beam saved data"));
		}

		/**
		 * Repeats the load-time pairing checks before writing, so invalid state throws instead of
		 * being saved.
		 */
		@Override
		protected void func_213281_b(CompoundNBT compound) {
			super.func_213281_b(compound);
			compound.func_74757_a("DrillVariant", this.drillVariant);
			compound.func_74757_a("StopRequested", this.stopRequested);
			compound.func_74768_a("HeldTicks",
					requireDustBeamHeldTicks(this.heldTicks, "Dust Beam saved data"));
			compound.func_74768_a("NpcChannelTicks",
					requireDustBeamNpcChannelTicks(this.npcChannelTicks, "Dust Beam saved data"));
			int savedNpcTargetId = requireDustBeamNpcTargetId(this.npcTargetId,
					"Dust Beam saved data");
			compound.func_74768_a("NpcTargetId", savedNpcTargetId);
			if (savedNpcTargetId >= 0) {
				if (this.npcTargetUuid == null) {
					throw new IllegalStateException(
							"Dust Beam saved data has an NPC target id without target UUID metadata.");
				}
				compound.func_186854_a("NpcTarget", this.npcTargetUuid);
			} else if (this.npcTargetUuid != null) {
				throw new IllegalStateException(
						"Dust Beam saved data has NPC target UUID metadata without a target id.");
			}
			boolean clashControlled = this.isClashControlled();
			compound.func_74768_a("ClashSessionId",
					requireDustBeamClashSessionId(this.clashSessionId, clashControlled,
							"Dust Beam saved data"));
			compound.func_74757_a("ClashControlled", clashControlled);
			compound.func_74776_a("ClashLength",
					(float) this.requireDustBeamClashLength(this.field_70180_af.func_187225_a(CLASH_LENGTH),
							clashControlled, "Dust Beam saved data"));
			compound.func_74780_a("BlockHitLength",
					this.requireDustBeamLength(this.field_70180_af.func_187225_a(BLOCK_HIT_LENGTH),
							"Dust Beam saved data"));
		}

		private static int requireDustBeamHeldTicks(int heldTicks, String source) {
			if (heldTicks < 0 || heldTicks > DUST_BEAM_WAIT_TICKS + DUST_BEAM_ACTIVE_MAX_TICKS) {
				throw new IllegalStateException(source + " has invalid held ticks " + heldTicks + ".");
			}
			return heldTicks;
		}

		private static int requireDustBeamNpcChannelTicks(int ticks, String source) {
			if (ticks < DUST_BEAM_WAIT_TICKS + DUST_BEAM_EXTEND_TICKS || ticks > DUST_BEAM_WAIT_TICKS + DUST_BEAM_ACTIVE_MAX_TICKS) {
				throw new IllegalStateException(source + " has invalid NPC channel ticks " + ticks + ".");
			}
			return ticks;
		}

		/**
		 * -1 means no target; any lower value throws.
		 */
		private static int requireDustBeamNpcTargetId(int targetId, String source) {
			if (targetId < -1) {
				throw new IllegalStateException(source + " has invalid NPC target id " + targetId + ".");
			}
			return targetId;
		}

		private static UUID readSavedNpcTargetUuid(CompoundNBT compound, int targetId, String source) {
			boolean hasTargetUuid = compound.func_186855_b("NpcTarget");
			if (targetId >= 0 && !hasTargetUuid) {
				throw new IllegalStateException(source + " has an NPC target id without target UUID metadata.");
			}
			if (targetId < 0 && hasTargetUuid) {
				throw new IllegalStateException(source + " has NPC target UUID metadata without a target id.");
			}
			return hasTargetUuid ? compound.func_186857_a("NpcTarget") : null;
		}

		private static int requireDustBeamClashSessionId(int sessionId, boolean clashControlled, String source) {
			if (clashControlled && sessionId <= 0) {
				throw new IllegalStateException(source + " has clash control without a valid clash session id.");
			}
			if (!clashControlled && sessionId != 0) {
				throw new IllegalStateException(source + " has a clash session id without clash control.");
			}
			return sessionId;
		}

		/**
		 * Without clash control the stored length must be zero (within 1e-6); with control it must
		 * be a valid beam length.
		 */
		private double requireDustBeamClashLength(double length, boolean clashControlled, String source) {
			if (clashControlled) {
				return this.requireDustBeamLength(length, source + " clash length");
			}
			if (Double.isFinite(length) && Math.abs(length) <= 0.000001D) {
				return 0.0D;
			}
			throw new IllegalStateException(source + " has clash length without clash control.");
		}

		private double requireDustBeamLength(double length, String source) {
			if (!Double.isFinite(length) || length < 0.4D || length > this.getBeamRange()) {
				throw new IllegalStateException(source + " has invalid beam length " + length + ".");
			}
			return length;
		}
	}

	private static Vector3d rayTraceTarget(LivingEntity caster, double range, Vector3d fallbackOrigin, Vector3d fallbackDirection) {
		if (caster == null) {
			return fallbackOrigin == null ? Vector3d.field_186680_a : fallbackOrigin;
		}
		Vector3d eye = caster.func_213303_ch().func_72441_c(0.0D, caster.func_70047_e(), 0.0D);
		Vector3d direction = safeNormalize(caster.func_70040_Z(), fallbackDirection);
		Vector3d end = eye.func_178787_e(direction.func_186678_a(range));
		BlockRayTraceResult blockHit = caster.field_70170_p.func_217299_a(new RayTraceContext(eye, end, RayTraceContext.BlockMode.COLLIDER,
				RayTraceContext.FluidMode.NONE, caster));
		if (blockHit != null && blockHit.func_216346_c() != RayTraceResult.Type.MISS) {
			return blockHit.func_216347_e();
		}
		return end;
	}

	/**
	 * Rejects null or dead targets, the owner itself, targets the clan mission rules say the owner
	 * cannot affect, targets matched by the owner's own relation check, and players for whom the
	 * flag tested in the last line is set. A null owner skips the two owner checks.
	 */
	static boolean isValidTarget(LivingEntity owner, LivingEntity target) {
		if (target == null || !target.func_70089_S() || target == owner) {
			return false;
		}
		if (owner != null && !ClanMissionSystem.canAffect(owner, target)) {
			return false;
		}
		if (owner != null && owner.func_184191_r(target)) {
			return false;
		}
		return !(target instanceof PlayerEntity) || !((PlayerEntity) target).func_175149_v();
	}

	/**
	 * Key is the prefix plus the owner's entity id, so owner id 57 gives the prefix followed by
	 * 57.
	 */
	private static String getSkilledMistNextDamageKey(LivingEntity owner, String source) {
		LivingEntity requiredOwner = requireEntityOwner(owner, source);
		int ownerId = requiredOwner.func_145782_y();
		if (ownerId <= 0) {
			throw new IllegalStateException(source + " requires a positive owner entity id, received " + ownerId + ".");
		}
		return SKILLED_MIST_NEXT_DAMAGE_PREFIX + ownerId;
	}

	/**
	 * Throws on a foreign key or a stored value that is not a whole, non-negative, finite number.
	 * An expiry at or before now is removed and reports no cooldown. An expiry more than 2 ticks
	 * ahead is cut back to now + 2: with now 100, a stored 150 becomes 102 and still blocks this
	 * hit.
	 */
	private static boolean isSkilledMistTargetOnCooldown(CompoundNBT data, String key, long now, String source) {
		if (key == null || !key.startsWith(SKILLED_MIST_NEXT_DAMAGE_PREFIX)) {
			throw new IllegalArgumentException(source + " received invalid target cooldown key: " + key);
		}
		if (!data.func_74764_b(key)) {
			return false;
		}
		if (!data.func_150297_b(key, TAG_ANY_NUMERIC)) {
			throw new IllegalStateException(source + " must store a numeric expiry tick.");
		}
		double value = data.func_74769_h(key);
		if (!Double.isFinite(value) || Math.floor(value) != value || value < 0.0D || value > Long.MAX_VALUE) {
			throw new IllegalStateException(source + " must be a non-negative whole tick in long range: " + value + ".");
		}
		long expiresAt = data.func_74763_f(key);
		if (expiresAt <= now) {
			data.func_82580_o(key);
			return false;
		}
		if (expiresAt - now > SKILLED_MIST_DAMAGE_INTERVAL_TICKS) {
			data.func_74772_a(key, now + SKILLED_MIST_DAMAGE_INTERVAL_TICKS);
		}
		return true;
	}

	/**
	 * Zero or negative amounts and null targets are ignored.
	 */
	static void damage(LivingEntity owner, LivingEntity target, float amount, DamageSource source) {
		if (target == null || amount <= 0.0F) {
			return;
		}
		// Reset invulnerability frames so every jutsu damage tick lands.
		target.field_70172_ad = 0;
		target.func_70097_a(source, amount);
	}

	static LivingEntity requireEntityOwner(LivingEntity owner, String source) {
		if (owner == null) {
			throw new IllegalArgumentException(source + " requires a jutsu owner.");
		}
		return owner;
	}

	static UUID requireOwnerUuid(UUID ownerUuid, String source) {
		if (ownerUuid == null) {
			throw new IllegalStateException(source + " is missing jutsu owner metadata.");
		}
		return ownerUuid;
	}

	/**
	 * With no UUID there is no owner. The server first looks the UUID up through the lifecycle
	 * helper. Otherwise the id is used only when the entity found under it has the same UUID, and
	 * that entity goes through the helper's live check.
	 */
	static LivingEntity resolveOwnerLiving(World world, int ownerId, UUID ownerUuid) {
		if (ownerUuid == null) {
			return null;
		}
		if (world instanceof ServerWorld) {
			LivingEntity byUuid = JutsuOwnerLifecycle.findLiveLivingOwner((ServerWorld) world, ownerUuid);
			if (byUuid != null) {
				return byUuid;
			}
		}
		Entity byId = world == null || ownerId < 0 ? null : world.func_73045_a(ownerId);
		return ownerUuid.equals(byId == null ? null : byId.func_110124_au()) ? JutsuOwnerLifecycle.getLiveLivingOwner(world, byId)
				: null;
	}

	/**
	 * Reads the presence flag written by writeSpawnData; a false flag throws before the UUID is
	 * read.
	 */
	static UUID readRequiredOwnerUuid(PacketBuffer buffer, String source) {
		if (!buffer.readBoolean()) {
			throw new IllegalStateException(source + " is missing jutsu owner metadata.");
		}
		return buffer.func_179253_g();
	}

	static UUID readRequiredSavedOwnerUuid(CompoundNBT compound, String source) {
		if (!compound.func_186855_b("Owner")) {
			throw new IllegalStateException(source + " is missing jutsu owner metadata.");
		}
		return compound.func_186857_a("Owner");
	}

	/**
	 * Returns null for a null compound or a missing UUID, instead of throwing.
	 */
	static UUID readOptionalSavedOwnerUuid(CompoundNBT compound) {
		return compound != null && compound.func_186855_b("Owner") ? compound.func_186857_a("Owner") : null;
	}

	/**
	 * Accepts any numeric tag type and reads it as an int.
	 */
	static int readRequiredSavedInt(CompoundNBT compound, String key, String source) {
		if (!compound.func_150297_b(key, TAG_ANY_NUMERIC)) {
			throw new IllegalStateException(source + " is missing numeric field " + key + ".");
		}
		return compound.func_74762_e(key);
	}

	/**
	 * Any numeric tag is read as a double, and NaN or infinity throws.
	 */
	static double readRequiredSavedDouble(CompoundNBT compound, String key, String source) {
		if (!compound.func_150297_b(key, TAG_ANY_NUMERIC)) {
			throw new IllegalStateException(source + " is missing numeric field " + key + ".");
		}
		double value = compound.func_74769_h(key);
		if (!Double.isFinite(value)) {
			throw new IllegalStateException(source + " has non-finite numeric field " + key + ".");
		}
		return value;
	}

	static boolean readRequiredSavedBoolean(CompoundNBT compound, String key, String source) {
		if (!compound.func_150297_b(key, TAG_BYTE)) {
			throw new IllegalStateException(source + " is missing boolean field " + key + ".");
		}
		return compound.func_74767_n(key);
	}

	static String readRequiredSavedString(CompoundNBT compound, String key, String source) {
		if (!compound.func_150297_b(key, TAG_STRING)) {
			throw new IllegalStateException(source + " is missing string field " + key + ".");
		}
		return compound.func_74779_i(key);
	}

	/**
	 * Reads prefix + X, Y and Z and returns the normalized vector; a zero or non-finite result
	 * throws.
	 */
	static Vector3d readRequiredSavedDirection(CompoundNBT compound, String prefix, String source) {
		return requireDirection(new Vector3d(
				readRequiredSavedDouble(compound, prefix + "X", source),
				readRequiredSavedDouble(compound, prefix + "Y", source),
				readRequiredSavedDouble(compound, prefix + "Z", source)),
				source + " direction");
	}

	static int requireEntityId(int entityId, String source) {
		if (entityId < 0) {
			throw new IllegalStateException(source + " is invalid: " + entityId + ".");
		}
		return entityId;
	}

	/**
	 * Slot 0 is always accepted; other values must pass the build system's slot check.
	 */
	static int requireKekkeiSlot(int slot, String source) {
		if (slot != 0 && !ShinobiBuildSystem.isNormalSlot(slot)) {
			throw new IllegalStateException(source + " has invalid jutsu slot " + slot + ".");
		}
		return slot;
	}

	/**
	 * Throws on null, non-finite or near-zero vectors; otherwise returns the vector scaled to unit
	 * length.
	 */
	static Vector3d requireDirection(Vector3d vector, String source) {
		if (vector == null || !Double.isFinite(vector.field_72450_a) || !Double.isFinite(vector.field_72448_b)
				|| !Double.isFinite(vector.field_72449_c) || vector.func_189985_c() < 0.000001D) {
			throw new IllegalStateException(source + " is missing a finite direction vector.");
		}
		return vector.func_72432_b();
	}

	static Vector3d requireFiniteVector(Vector3d vector, String source) {
		if (vector == null || !Double.isFinite(vector.field_72450_a) || !Double.isFinite(vector.field_72448_b)
				|| !Double.isFinite(vector.field_72449_c)) {
			throw new IllegalStateException(source + " is missing a finite vector.");
		}
		return vector;
	}

	/**
	 * Vectors with squared length under 1e-6 count as zero: the input is used if usable, then the
	 * fallback, then (0, 0, 1).
	 */
	static Vector3d safeNormalize(Vector3d vector, Vector3d fallback) {
		if (vector != null && !(vector.func_189985_c() < 0.000001D)) {
			return vector.func_72432_b();
		}
		return fallback != null && !(fallback.func_189985_c() < 0.000001D) ? fallback.func_72432_b()
				: new Vector3d(0.0D, 0.0D, 1.0D);
	}

	/**
	 * Horizontal perpendicular: a direction of (0, 0, 1) gives (-1, 0, 0). A vertical direction
	 * has no horizontal part and falls back to (1, 0, 0).
	 */
	private static Vector3d safeRight(Vector3d direction) {
		Vector3d right = new Vector3d(-direction.field_72449_c, 0.0D, direction.field_72450_a);
		if (right.func_189985_c() < 0.000001D) {
			right = new Vector3d(1.0D, 0.0D, 0.0D);
		}
		return right.func_72432_b();
	}

	/**
	 * Server-side only; every entity in the box other than the source that implements the jutsu
	 * interface is asked whether the element can dispel it.
	 */
	private static void dispelMarkedJutsu(World world, Entity source, ElementalJutsuEntity.Element dispelElement, AxisAlignedBB box) {
		if (world == null || world.field_72995_K) {
			return;
		}
		for (Entity entity : world.func_175647_a(Entity.class, box,
				candidate -> candidate != source && candidate instanceof ElementalJutsuEntity)) {
			ElementalJutsuEntity jutsu = (ElementalJutsuEntity) entity;
			if (jutsu.canBeDispelledBy(dispelElement)) {
				jutsu.dispelJutsu(source);
			}
		}
	}

	/**
	 * Like dispelMarkedJutsu, but a candidate must also have its centre within radius plus half
	 * its width of the beam segment.
	 */
	private static void dispelMarkedJutsuInBeam(World world, Entity source, ElementalJutsuEntity.Element dispelElement,
			Vector3d start, Vector3d end, double radius, AxisAlignedBB box) {
		if (world == null || world.field_72995_K) {
			return;
		}
		for (Entity entity : world.func_175647_a(Entity.class, box,
				candidate -> candidate != source && candidate instanceof ElementalJutsuEntity)) {
			Vector3d center = entity.func_213303_ch().func_72441_c(0.0D, entity.func_213302_cg() * 0.5D, 0.0D);
			if (distanceToSegment(center, start, end) > radius + entity.func_213311_cf() * 0.5D) {
				continue;
			}
			ElementalJutsuEntity jutsu = (ElementalJutsuEntity) entity;
			if (jutsu.canBeDispelledBy(dispelElement)) {
				jutsu.dispelJutsu(source);
			}
		}
	}

	/**
	 * Distance to the nearest point on the segment, with the projection clamped to the ends; a
	 * near-zero segment measures to its start.
	 */
	private static double distanceToSegment(Vector3d point, Vector3d start, Vector3d end) {
		Vector3d segment = end.func_178788_d(start);
		double lengthSq = segment.func_189985_c();
		if (lengthSq < 0.000001D) {
			return point.func_72438_d(start);
		}
		double t = MathHelper.func_151237_a(point.func_178788_d(start).func_72430_b(segment) / lengthSq, 0.0D, 1.0D);
		return point.func_72438_d(start.func_178787_e(segment.func_186678_a(t)));
	}

	/**
	 * Distance along the segment to the clamped projection, so points behind the start give 0 and
	 * points past the end give the full length.
	 */
	private static double projectDistanceToSegment(Vector3d point, Vector3d start, Vector3d end) {
		Vector3d segment = end.func_178788_d(start);
		double lengthSq = segment.func_189985_c();
		if (lengthSq < 0.000001D) {
			return 0.0D;
		}
		double t = MathHelper.func_151237_a(point.func_178788_d(start).func_72430_b(segment) / lengthSq, 0.0D, 1.0D);
		return Math.sqrt(lengthSq) * t;
	}
}
