/*
 * Defines six entity types for kekkei genkai jutsu and their behaviour: a steam plume, a held
 * Skilled Mist stream, a drifting mist cloud, a dust cube barrage controller, a homing dust cube
 * and a held beam with three profiles. Every one of them extends BaseKekkeiEntity, which holds the
 * caster's entity id and UUID, the slot, the requirement id and a synced aim direction, and writes
 * these first in spawn packets and saves so subclasses can append their own fields after them.
 * Server ticks resolve the owner, validate state, charge player upkeep and apply damage through
 * the static helpers at the end of the class. Client ticks only follow the owner and emit
 * particles. Channels end through finish methods that pass a cooldown to JutsuCombatService and
 * clear the caster's record through KekkeiJutsuCastHelper.
 */
package net.mcreator.iceeramen.systems.jutsu;
import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.renderer.KekkeiJutsuEntityRenderer;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.mcreator.iceeramen.particle.BoilVacuumSmokeParticle;
import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;
import java.util.Iterator;
import java.util.function.Predicate;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.ListNBT;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.world.server.ServerWorld;
import java.util.Collections;
import net.minecraft.entity.MoverType;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.util.DamageSource;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcCombatBrain;
import net.minecraft.entity.MobEntity;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcFriendlyFireSystem;
import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.mcreator.iceeramen.systems.jutsuforge.KekkeiJutsuUpgradeService;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;

/**
 * Mod element that adds the six entity types to the mod's entity list and, on the client,
 * registers their renderers.
 */
@IceeramenModElements.ModElement.Tag
public class KekkeiJutsuEntities extends IceeramenModElements.ModElement {
	/**
	 * Tuning constants. Several are only read by code outside this class, and some values are
	 * repeated by local constants in the nested entities.
	 */
	public static final double BOIL_EFFECT_SPEED_MULTIPLIER = 2.00D;
	public static final float BOIL_DAMAGE_MULTIPLIER = 0.85F;
	/**
	 * Ticks over which the steam plume radius grows from 1.2 to 5.4. A plume that dispels water
	 * and ice also lives exactly this long; any other plume lives 20 ticks.
	 */
	public static final int STEAM_PLUME_TICKS = 13;
	public static final int STEAM_NORMAL_WAVE_INTERVAL_TICKS = 6;
	public static final int STEAM_NORMAL_WAVE_LIFETIME_TICKS = 7;
	public static final int STEAM_NORMAL_WAVE_COUNT = 3;
	/**
	 * Longest time a player may hold Skilled Mist. skilledMistCooldownTicksForHeldTicks rejects
	 * larger values, and MistChannelEntity finishes a player channel at this count.
	 */
	public static final int SKILLED_MIST_MAX_CHANNEL_TICKS = 100;
	public static final int SKILLED_MIST_COOLDOWN_SCALE = 4;
	/**
	 * Cooldowns are written in units and multiplied by the scale of 4. The base is therefore 24 ×
	 * 4 = 96 ticks and the cap is 104 × 4 = 416 ticks.
	 */
	public static final int SKILLED_MIST_BASE_COOLDOWN_TICKS = 24 * SKILLED_MIST_COOLDOWN_SCALE;
	public static final double SKILLED_MIST_HELD_COOLDOWN_MULTIPLIER = 0.80D;
	public static final int SKILLED_MIST_MAX_COOLDOWN_TICKS = 104 * SKILLED_MIST_COOLDOWN_SCALE;
	/**
	 * Per-tick upkeep for a held mist. MistChannelEntity charges the same 5.2 through its own
	 * constant, so a full 100-tick hold costs 520 chakra.
	 */
	public static final double SKILLED_MIST_CHAKRA_PER_TICK = 5.2D;
	public static final int SKILLED_MIST_CLOUD_TICKS = 200;
	public static final int SKILLED_MIST_DAMAGE_INTERVAL_TICKS = 2;
	public static final float SKILLED_MIST_DAMAGE_MULTIPLIER = 0.85F;
	public static final float SKILLED_MIST_BALANCE_MULTIPLIER = 0.25F;
	public static final float SKILLED_MIST_DAMAGE_PER_HIT = 0.7225F;
	public static final double SKILLED_MIST_RANGE_MULTIPLIER = 0.85D;
	public static final double SKILLED_MIST_PROJECTED_RANGE = 6.8D;
	public static final double SKILLED_MIST_MAX_VISUAL_REACH = 13.939999999999998D;
	public static final double SKILLED_MIST_NPC_MAX_CAST_RANGE = 17.0D;
	public static final double SKILLED_MIST_START_RADIUS = 1.1D;
	public static final double SKILLED_MIST_END_RADIUS = 5.0D;
	public static final int SKILLED_MIST_VOLUME_LIFETIME_TICKS = 58;
	/**
	 * 78 hits at SKILLED_MIST_DAMAGE_PER_HIT give 78 × 0.7225 = 56.355, which is the value of
	 * SKILLED_MIST_MAX_BASE_DAMAGE.
	 */
	public static final int SKILLED_MIST_MAX_DAMAGE_HITS = 78;
	public static final float SKILLED_MIST_MAX_BASE_DAMAGE = 56.355003F;
	private static final double SKILLED_MIST_VOLUME_START_DISTANCE = 0.14D;
	static final double SKILLED_MIST_VOLUME_END_DISTANCE = 7.6499999999999995D;
	private static final double SKILLED_MIST_VOLUME_BACK_SPEED = 0.22D;
	static final double SKILLED_MIST_VOLUME_FRONT_SPEED = 0.47600000000000003D;
	private static final double SKILLED_MIST_VOLUME_RADIAL_SPEED_FACTOR = 0.047D;
	private static final double SKILLED_MIST_VOLUME_VERTICAL_RATIO = 0.68D;
	private static final double SKILLED_MIST_PARTICLE_DRAG = 0.925D;
	private static final int SKILLED_MIST_MAX_VOLUME_SAMPLES = 31;
	public static final double SKILLED_MIST_CLOUD_DAMAGE_RADIUS = 5.5D;
	/**
	 * Players get a cooldown of 20 × 40 = 800 ticks when a beam finishes. The NPC cooldown is half
	 * of that, and the default NPC channel is a quarter, 200 ticks, which is also the held-tick
	 * ceiling the beam enforces.
	 */
	public static final int DUST_BEAM_COOLDOWN_TICKS = 20 * 40;
	public static final int DUST_BEAM_NPC_COOLDOWN_TICKS = DUST_BEAM_COOLDOWN_TICKS / 2;
	public static final double DUST_BEAM_NEUTRAL_CHAKRA_PER_SECOND = 50.0D / 2.0D;
	public static final double GOLDEN_WHEEL_NEUTRAL_CHAKRA_PER_SECOND = 60.0D / 2.0D;
	public static final double DUST_BEAM_AUTHORED_CHAKRA_PER_SECOND = 22.727272727272727D;
	public static final double GOLDEN_WHEEL_AUTHORED_CHAKRA_PER_SECOND = 27.27272727272727D;
	/**
	 * Per-tick upkeep is the per-second figure divided by 20, for example 22.7272… / 20 ≈ 1.1364
	 * for the dust beam. BeamProfile reads these per-tick values.
	 */
	public static final double DUST_BEAM_CHAKRA_PER_TICK = 1.1363636363636362D;
	public static final double GOLDEN_WHEEL_CHAKRA_PER_TICK = 1.3636363636363635D;
	public static final double DUST_BEAM_RANGE = 30.0D;
	/**
	 * Radius of a Golden Wheel beam. Dust cylinder radii come from KekkeiJutsuCombatProfiles by
	 * upgrade tier, and the drill uses the base and tip radii below.
	 */
	public static final double DUST_BEAM_RADIUS = 2.025D;
	public static final double DUST_TIER_TWO_BEAM_RADIUS = 1.5D;
	public static final double DUST_TIER_TWO_LATERAL_OFFSET = 1.5D;
	public static final double DUST_TIER_THREE_BEAM_RADIUS = 1.35D;
	public static final double DUST_TIER_THREE_LATERAL_OFFSET = 2.0D;
	public static final double DUST_TIER_THREE_TOP_OFFSET = 2.0D;
	/**
	 * The drill tapers from 2.4 at its origin to 0.56 at full range. getDrillRadiusAt interpolates
	 * between the two along the segment.
	 */
	public static final double DUST_DRILL_BASE_RADIUS = 2.4D;
	public static final double DUST_DRILL_TIP_RADIUS = 0.56D;
	/**
	 * The server beam length stays at 1 block through held tick 40. After that it grows by a tenth
	 * of the range per tick and reaches the full 30 blocks at tick 50.
	 */
	public static final int DUST_BEAM_WAIT_TICKS = 40;
	public static final int DUST_BEAM_EXTEND_TICKS = 10;
	/**
	 * Both the NPC channel length and the held-tick cap in DustBeamEntity use the value 200.
	 */
	public static final int DUST_BEAM_ACTIVE_MAX_TICKS = 20 * 8;
	public static final int DUST_BEAM_ACTIVE_START_OFFSET_TICKS = 2;
	/**
	 * Damage a beam may absorb while channelling. recordInterruptionDamage caps its total here and
	 * breaks the beam when the total reaches it.
	 */
	public static final float DUST_BEAM_INTERRUPT_DAMAGE = 50.0F;
	public static final int DUST_BEAM_DAMAGE_INTERVAL_TICKS = 3;
	public static final int DUST_BEAM_DAMAGE_PHASE_TICKS = 40;
	/**
	 * Damage comes in 40-tick phases with one pulse every 3 ticks. Active ticks 0..39 give 14
	 * pulses and each later phase gives 13, for 14 + 13 × 3 = 53 pulses in total.
	 */
	public static final int DUST_BEAM_FIRST_PHASE_PULSES = 14;
	public static final int DUST_BEAM_LATER_PHASE_PULSES = DUST_BEAM_FIRST_PHASE_PULSES - 1;
	public static final int DUST_BEAM_TOTAL_DAMAGE_PULSES =
			DUST_BEAM_FIRST_PHASE_PULSES + DUST_BEAM_LATER_PHASE_PULSES * 3;
	/**
	 * Each phase budget is divided by its pulse count. 160 / 14 = 80 / 7 ≈ 11.43 and 128 / 13 = 64
	 * / 6.5 ≈ 9.85, the same values getDustBeamDamagePerHit returns for those phases.
	 */
	public static final float DUST_BEAM_PHASE_ONE_DAMAGE = 160.0F / DUST_BEAM_FIRST_PHASE_PULSES;
	public static final float DUST_BEAM_PHASE_TWO_DAMAGE = 128.0F / DUST_BEAM_LATER_PHASE_PULSES;
	public static final float DUST_BEAM_PHASE_THREE_DAMAGE = 96.0F / DUST_BEAM_LATER_PHASE_PULSES;
	public static final float DUST_BEAM_PHASE_FOUR_DAMAGE = 80.0F / DUST_BEAM_LATER_PHASE_PULSES;
	public static final float DUST_BEAM_TIER_ONE_DAMAGE = 13.283019F;
	public static final float DUST_BEAM_TIER_TWO_DAMAGE = 14.490566F;
	public static final float DUST_BEAM_TIER_THREE_DAMAGE = 15.698113F;
	public static final int GOLDEN_WHEEL_DAMAGE_INTERVAL_TICKS = 3;
	public static final int GOLDEN_WHEEL_APERTURE_FADE_TICKS = 8;
	private static final int DUST_BEAM_DISPEL_INTERVAL_TICKS = 4;
	private static final double DURABLE_BARRIER_CONTROLLER_SEARCH_PADDING = 8.0D;
	private static final int DUST_BEAM_CLASH_SCAN_INTERVAL_TICKS = 2;
	private static final int DUST_BEAM_ENDPOINT_PARTICLE_INTERVAL_TICKS = 4;
	/**
	 * Equals the four phase budgets added together: 160 + 128 + 96 + 80 = 464.
	 */
	public static final float DUST_BEAM_MAX_DAMAGE_PER_TARGET = 464.0F;
	public static final float GOLDEN_WHEEL_DAMAGE_PER_HIT = (float) (72.0D / 12.0D);
	public static final int DUST_BEAM_NPC_CHANNEL_TICKS = DUST_BEAM_COOLDOWN_TICKS / 4;
	/**
	 * At 1.35 blocks per tick a cube covers its 12-block range in nine steps. The last step is
	 * only 12 − 8 × 1.35 = 1.2 blocks, well within the 30-tick lifetime.
	 */
	public static final double DUST_CUBE_PROJECTILE_RANGE = 12.0D;
	public static final double DUST_CUBE_PROJECTILE_SPEED = 1.35D;
	public static final double DUST_CUBE_COLLISION_RADIUS = 0.58D;
	public static final double DUST_CUBE_TRACKING_RANGE = 12.0D;
	public static final double DUST_CUBE_TRACKING_STRENGTH = 0.10D;
	/**
	 * One blast per cube. detonate searches a cube of ±2.5 around the impact point and then
	 * applies a distance test to each target.
	 */
	public static final double DUST_CUBE_EXPLOSION_RADIUS = 2.5D;
	public static final float DUST_CUBE_EXPLOSION_DAMAGE = 24.0F;
	public static final int DUST_CUBE_EXPLOSION_TICKS = 10;
	public static final int DUST_CUBE_MAX_LIFETIME_TICKS = 30;
	public static final float DUST_CUBE_PROJECTILE_SCALE = 0.34F;
	/**
	 * Barrage cubes fire on held ticks 8, 16, 24, 32 and 40 of the 40-tick window, which is five
	 * shots. The six-cube cap is reached only when configure is given a starting count of at least
	 * one.
	 */
	public static final int DUST_CUBE_BARRAGE_MAX_TICKS = 2 * 20;
	public static final int DUST_CUBE_BARRAGE_INTERVAL_TICKS = 8;
	public static final int DUST_CUBE_BARRAGE_MAX_CUBES = 6;
	/**
	 * Prefix of the per-owner cooldown entries stored in each target's persistent data.
	 * getSkilledMistNextDamageKey adds the owner's entity id, and isSkilledMistTargetOnCooldown
	 * rejects keys that lack the prefix.
	 */
	private static final String SKILLED_MIST_NEXT_DAMAGE_PREFIX =
			"iceeramen_skilled_mist_next_";
	/**
	 * Upper bound for the requirement id string in spawn packets. Writing and reading use the same
	 * bound, so a longer id fails on both sides.
	 */
	private static final int REQUIREMENT_ID_PACKET_MAX_LENGTH = 128;
	/**
	 * NBT tag type ids passed to the type checks below. 99 matches any numeric tag, so ints,
	 * floats and doubles all pass a numeric check.
	 */
	private static final int TAG_BYTE = 1;
	private static final int TAG_STRING = 8;
	private static final int TAG_LIST = 9;
	private static final int TAG_COMPOUND = 10;
	private static final int TAG_ANY_NUMERIC = 99;
	/**
	 * Steam plume type. Velocity updates are off because the server moves it onto the owner every
	 * tick. The client builds the entity from the spawn packet through the packet constructor.
	 */
	public static final EntityType<SteamPlumeEntity> STEAM_PLUME = (EntityType) (EntityType
			.Builder.<SteamPlumeEntity>func_220322_a(SteamPlumeEntity::new, EntityClassification.MISC)
					.setShouldReceiveVelocityUpdates(false).setTrackingRange(96)
					.setUpdateInterval(3).setCustomClientFactory(SteamPlumeEntity::new)
					.func_220321_a(1f, 1f)).func_206830_a("kg_steam_plume").setRegistryName("kg_steam_plume");
	/**
	 * Mist channel type. Like the plume, it follows the owner by position rather than by velocity.
	 */
	public static final EntityType<MistChannelEntity> MIST_CHANNEL =
			(EntityType) (EntityType.Builder.<MistChannelEntity>func_220322_a(MistChannelEntity::new,
					EntityClassification.MISC).setShouldReceiveVelocityUpdates(false)
							.setTrackingRange(96).setUpdateInterval(3)
							.setCustomClientFactory(MistChannelEntity::new).func_220321_a(1f, 1f))
									.func_206830_a("kg_mist_channel").setRegistryName("kg_mist_channel");
	/**
	 * Mist cloud type. It has a larger 2.5 box and the slowest update interval here, 10.
	 */
	public static final EntityType<MistCloudEntity> MIST_CLOUD =
			(EntityType) (EntityType.Builder.<MistCloudEntity>func_220322_a(MistCloudEntity::new,
					EntityClassification.MISC).setShouldReceiveVelocityUpdates(false)
							.setTrackingRange(96).setUpdateInterval(10)
							.setCustomClientFactory(MistCloudEntity::new).func_220321_a(2.5f, 2.5f))
									.func_206830_a("kg_mist_cloud").setRegistryName("kg_mist_cloud");
	/**
	 * Barrage controller type. Its box is tiny because it has no collision or damage of its own.
	 */
	public static final EntityType<DustCubeBarrageEntity> DUST_CUBE_BARRAGE = (EntityType) (EntityType.Builder
			.<DustCubeBarrageEntity>func_220322_a(DustCubeBarrageEntity::new, EntityClassification.MISC)
					.setShouldReceiveVelocityUpdates(false).setTrackingRange(96)
					.setUpdateInterval(3).setCustomClientFactory(DustCubeBarrageEntity::new)
					.func_220321_a(0.1f, 0.1f)).func_206830_a("kg_dust_cube_barrage")
							.setRegistryName("kg_dust_cube_barrage");
	/**
	 * Dust cube type. It is the only type here with velocity updates on and the shortest update
	 * interval, 2, because it moves up to 1.35 blocks per tick.
	 */
	public static final EntityType<DustCubeEntity> DUST_CUBE =
			(EntityType) (EntityType.Builder.<DustCubeEntity>func_220322_a(DustCubeEntity::new,
					EntityClassification.MISC).setShouldReceiveVelocityUpdates(true)
							.setTrackingRange(96).setUpdateInterval(2)
							.setCustomClientFactory(DustCubeEntity::new).func_220321_a(1f, 1f))
									.func_206830_a("kg_dust_cube").setRegistryName("kg_dust_cube");
	/**
	 * Dust beam type. It is used by all three beam profiles; the profile travels in spawn data.
	 */
	public static final EntityType<DustBeamEntity> DUST_BEAM =
			(EntityType) (EntityType.Builder.<DustBeamEntity>func_220322_a(DustBeamEntity::new,
					EntityClassification.MISC).setShouldReceiveVelocityUpdates(false)
							.setTrackingRange(96).setUpdateInterval(3)
							.setCustomClientFactory(DustBeamEntity::new).func_220321_a(1f, 1f))
									.func_206830_a("kg_dust_beam").setRegistryName("kg_dust_beam");

	/**
	 * 2001 is passed to the mod element base. Renderer registration runs only on the client
	 * distribution, so a dedicated server does not load the renderer classes.
	 */
	public KekkeiJutsuEntities(IceeramenModElements instance) {
		super(instance, 2001);
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> registerClientRenderers());
	}

	/**
	 * Registers the renderer model handler on the mod event bus.
	 */
	private static void registerClientRenderers() {
		FMLJavaModLoadingContext.get().getModEventBus()
				.register(new KekkeiJutsuEntityRenderer.ModelRegisterHandler());
	}

	/**
	 * Adds each entity type to the element's entity list as a supplier, in declaration order.
	 */
	@Override
	public void initElements() {
		this.elements.entities.add(() -> STEAM_PLUME);
		this.elements.entities.add(() -> MIST_CHANNEL);
		this.elements.entities.add(() -> MIST_CLOUD);
		this.elements.entities.add(() -> DUST_CUBE_BARRAGE);
		this.elements.entities.add(() -> DUST_CUBE);
		this.elements.entities.add(() -> DUST_BEAM);
	}

	/**
	 * Turns held ticks into a cooldown: ceil(held × 0.8) units, times 4, added to the 96-tick base
	 * and capped at 416. For 50 held ticks, 40 units give 96 + 160 = 256. For the full 100, 80
	 * units give 96 + 320 = 416, exactly the cap. For 0 the result is 96. Values outside 0..100
	 * throw, so callers must pass a bounded count.
	 */
	static int skilledMistCooldownTicksForHeldTicks(int heldTicks) {
		if (heldTicks < 0 || heldTicks > SKILLED_MIST_MAX_CHANNEL_TICKS) {
			throw new IllegalArgumentException(
					"Skilled Mist held ticks must be between 0 and "
							+ SKILLED_MIST_MAX_CHANNEL_TICKS + ", got " + heldTicks + ".");
		}
		// Rounding up means part of a unit still counts as a whole one; 3 held ticks give
		// ceil(2.4) = 3.
		int heldCooldown = (int) Math.ceil(heldTicks * SKILLED_MIST_HELD_COOLDOWN_MULTIPLIER);
		return Math.min(SKILLED_MIST_MAX_COOLDOWN_TICKS,
				SKILLED_MIST_BASE_COOLDOWN_TICKS + heldCooldown * SKILLED_MIST_COOLDOWN_SCALE);
	}

	/**
	 * Shared state of every kekkei jutsu entity: owner entity id and UUID, jutsu slot, requirement
	 * id, and an aim direction kept both locally and in three synced floats. configureBase must
	 * run before the entity is spawned or saved, because writeSpawnData and the save method throw
	 * when the owner UUID or requirement id is missing. Subclasses append extra spawn data after
	 * the base fields and read it back through readBaseSpawnData followed by applyBaseSpawnData.
	 */
	public static abstract class BaseKekkeiEntity extends Entity implements IEntityAdditionalSpawnData, ElementalJutsuEntity {
		/**
		 * The direction components are synced as floats, so getJutsuDirection on the client
		 * follows server aim changes without a new spawn packet.
		 */
		private static final DataParameter<Float> DIR_X = EntityDataManager.func_187226_a(BaseKekkeiEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> DIR_Y = EntityDataManager.func_187226_a(BaseKekkeiEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> DIR_Z = EntityDataManager.func_187226_a(BaseKekkeiEntity.class, DataSerializers.field_187193_c);
		private UUID ownerUuid;
		/**
		 * Cached entity id of the owner, -1 until configured. getOwnerLiving overwrites it
		 * whenever the UUID resolves to a live entity.
		 */
		private int ownerId = -1;
		private int slot;
		private String requirementId;
		/**
		 * Full-precision local copy of the aim. It is the fallback when the synced floats
		 * normalise to near zero.
		 */
		protected Vector3d direction = new Vector3d(0.0D, 0.0D, 1.0D);

		/**
		 * The flags set here are set again by the base tick every update.
		 */
		protected BaseKekkeiEntity(EntityType<? extends BaseKekkeiEntity> type, World world) {
			super(type, world);
			this.field_70145_X = true;
			this.field_70158_ak = true;
			this.func_189654_d(true);
		}

		/**
		 * Validates and stores the shared fields. A null owner, a non-finite or near-zero
		 * direction, a slot that is neither 0 nor a normal build slot, or a bad requirement id
		 * throws. The final call marks the entity for ClanMissionSystem with its owner.
		 */
		protected void configureBase(LivingEntity owner, Vector3d origin, Vector3d direction, int slot, String requirementId) {
			LivingEntity requiredOwner = requireEntityOwner(owner, "Kekkei jutsu entity configuration");
			this.ownerId = requiredOwner.func_145782_y();
			this.ownerUuid = requiredOwner.func_110124_au();
			this.setJutsuDirection(requireDirection(direction, "Kekkei jutsu entity configuration direction"));
			this.slot = requireKekkeiSlot(slot, "Kekkei jutsu entity configuration");
			this.requirementId = KekkeiJutsuCastHelper.requireRequirementId(requirementId, "Kekkei jutsu entity configuration");
			// A null origin places the entity at the zero vector instead of throwing.
			Vector3d safeOrigin = origin == null ? Vector3d.field_186680_a : origin;
			this.func_70107_b(safeOrigin.field_72450_a, safeOrigin.field_72448_b, safeOrigin.field_72449_c);
			ClanMissionSystem.markItachiAnbuJutsuEntity(this, requiredOwner);
		}

		/**
		 * Registers the synced direction with a default of +Z, matching the local default.
		 */
		@Override
		protected void func_70088_a() {
			this.field_70180_af.func_187214_a(DIR_X, 0.0F);
			this.field_70180_af.func_187214_a(DIR_Y, 0.0F);
			this.field_70180_af.func_187214_a(DIR_Z, 1.0F);
		}

		/**
		 * Each tick runs inside a native-area scope; if the scope cancels this entity, the method
		 * returns before the superclass update. Afterwards the constructor's flags are forced
		 * again and field_70143_R is zeroed, so every subclass tick starts from the same state.
		 * Subclasses call this from inside their own scope, so the cancel check can run twice in
		 * one tick.
		 */
		@Override
		public void func_70071_h_() {
			try (JutsuEffectContext.Scope ignored = JutsuEffectContext.enterNativeArea(this)) {
				if (JutsuEffectContext.cancelCurrentNativeArea(this))
					return;
				super.func_70071_h_();
				this.field_70145_X = true;
				this.func_189654_d(true);
				this.field_70143_R = 0.0F;
			}
		}

		/**
		 * Uses Forge's spawning packet so that writeSpawnData and readSpawnData carry the extra
		 * fields to the client.
		 */
		@Override
		public IPacket<?> func_213297_N() {
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		/**
		 * Layout: owner id as var-int, a presence flag always written as true, the owner UUID,
		 * slot as var-int, the requirement id of at most 128 characters, then three direction
		 * doubles. readBaseSpawnData reads in the same order and subclass overrides append after
		 * it, so the two sides must stay in step. Throws if the owner UUID was never set.
		 */
		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			UUID owner = requireOwnerUuid(this.ownerUuid, "Kekkei jutsu entity spawn data");
			buffer.func_150787_b(this.ownerId);
			buffer.writeBoolean(true);
			buffer.func_179252_a(owner);
			buffer.func_150787_b(this.slot);
			// The requirement id is checked again here, so an invalid id fails on the server
			// before any packet is sent.
			buffer.func_211400_a(KekkeiJutsuCastHelper.requireRequirementId(this.requirementId, "Kekkei jutsu entity spawn data"), REQUIREMENT_ID_PACKET_MAX_LENGTH);
			Vector3d syncedDirection = this.getJutsuDirection();
			buffer.writeDouble(syncedDirection.field_72450_a);
			buffer.writeDouble(syncedDirection.field_72448_b);
			buffer.writeDouble(syncedDirection.field_72449_c);
		}

		/**
		 * Reads and validates every field and rejects leftover bytes before applying anything, so
		 * a malformed packet leaves the entity unchanged.
		 */
		@Override
		public void readSpawnData(PacketBuffer buffer) {
			BaseSpawnData data = this.readBaseSpawnData(buffer, "Kekkei jutsu entity spawn data");
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Kekkei jutsu entity spawn data");
			this.applyBaseSpawnData(data);
		}

		/**
		 * Each field is checked as it is read. A negative owner id, a false presence flag, an
		 * invalid slot, a bad requirement id, or a direction that is non-finite or of near-zero
		 * length throws, with the source name in the message. The BaseSpawnData constructor then
		 * repeats the same checks.
		 */
		protected final BaseSpawnData readBaseSpawnData(PacketBuffer buffer, String source) {
			StrictPacketValidator.requirePayload(buffer, source + " buffer");
			int readOwnerId = requireEntityId(buffer.func_150792_a(), source + " owner id");
			UUID readOwnerUuid = readRequiredOwnerUuid(buffer, source);
			int readSlot = requireKekkeiSlot(buffer.func_150792_a(), source);
			String readRequirementId = KekkeiJutsuCastHelper.requireRequirementId(buffer.func_150789_c(REQUIREMENT_ID_PACKET_MAX_LENGTH), source);
			Vector3d readDirection = requireDirection(new Vector3d(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()), source + " direction");
			return new BaseSpawnData(readOwnerId, readOwnerUuid, readSlot, readRequirementId, readDirection);
		}

		/**
		 * Copies the validated snapshot into the entity. The direction goes through
		 * setJutsuDirection so that the synced floats change too.
		 */
		protected final void applyBaseSpawnData(BaseSpawnData data) {
			if (data == null)
				throw new IllegalArgumentException("Kekkei base spawn data cannot be null.");
			this.ownerId = data.ownerId;
			this.ownerUuid = data.ownerUuid;
			this.slot = data.slot;
			this.requirementId = data.requirementId;
			this.setJutsuDirection(data.direction);
		}

		/**
		 * Owner id, Slot, RequirementId and DirX/DirY/DirZ are required and throw if missing or
		 * invalid. The Owner UUID alone is optional and may load as null, in which case
		 * resolveOwnerLiving and getOwnerLiving return null.
		 */
		@Override
		protected void func_70037_a(CompoundNBT compound) {
			this.ownerId = requireEntityId(readRequiredSavedInt(compound, "OwnerId", "Kekkei jutsu entity saved data"), "Kekkei jutsu entity saved data owner id");
			this.ownerUuid = readOptionalSavedOwnerUuid(compound);
			this.slot = requireKekkeiSlot(readRequiredSavedInt(compound, "Slot", "Kekkei jutsu entity saved data"), "Kekkei jutsu entity saved data");
			this.requirementId = KekkeiJutsuCastHelper.requireRequirementId(readRequiredSavedString(compound, "RequirementId", "Kekkei jutsu entity saved data"), "Kekkei jutsu entity saved data");
			this.setJutsuDirection(readRequiredSavedDirection(compound, "Dir", "Kekkei jutsu entity saved data"));
		}

		/**
		 * Writes the keys the load method reads and leaves out Owner when no UUID is set. The
		 * requirement id is checked again and throws if invalid.
		 */
		@Override
		protected void func_213281_b(CompoundNBT compound) {
			compound.func_74768_a("OwnerId", this.ownerId);
			if (this.ownerUuid != null) {
				compound.func_186854_a("Owner", this.ownerUuid);
			}
			compound.func_74768_a("Slot", this.slot);
			compound.func_74778_a("RequirementId", KekkeiJutsuCastHelper.requireRequirementId(this.requirementId, "Kekkei jutsu entity saved data"));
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

		public int getJutsuOwnerEntityId() {
			return this.ownerId;
		}

		/**
		 * Rebuilds the direction from the synced floats and normalises it. If they are near zero
		 * it uses the local direction, and failing that +Z.
		 */
		public Vector3d getJutsuDirection() {
			Vector3d synced = new Vector3d(this.field_70180_af.func_187225_a(DIR_X).floatValue(),
					this.field_70180_af.func_187225_a(DIR_Y).floatValue(),
					this.field_70180_af.func_187225_a(DIR_Z).floatValue());
			return safeNormalize(synced, this.direction);
		}

		/**
		 * Normalises first, falling back to +Z, then stores the result locally and in all three
		 * synced floats, so server and client agree after the next data sync.
		 */
		protected void setJutsuDirection(Vector3d direction) {
			this.direction = safeNormalize(direction, new Vector3d(0.0D, 0.0D, 1.0D));
			this.field_70180_af.func_187227_b(DIR_X, (float) this.direction.field_72450_a);
			this.field_70180_af.func_187227_b(DIR_Y, (float) this.direction.field_72448_b);
			this.field_70180_af.func_187227_b(DIR_Z, (float) this.direction.field_72449_c);
		}

		public LivingEntity getRenderOwner() {
			return this.getOwnerLiving();
		}

		/**
		 * Resolves the owner through resolveOwnerLiving. On success the cached id is updated, so
		 * the id lookup keeps matching when the same UUID is found on an entity with a new id.
		 */
		protected LivingEntity getOwnerLiving() {
			LivingEntity owner = resolveOwnerLiving(this.field_70170_p, this.ownerId, this.ownerUuid);
			if (owner != null) {
				this.ownerId = owner.func_145782_y();
			}
			return owner;
		}

		/**
		 * The aim origin is raised by 0.78 of the owner's func_70047_e value and pushed 0.72
		 * blocks along the normalised look. Without an owner it is the entity's own position.
		 */
		protected Vector3d getOwnerAimOrigin(LivingEntity owner) {
			return owner == null ? this.func_213303_ch()
					: owner.func_213303_ch().func_72441_c(0.0D, owner.func_70047_e() * 0.78D, 0.0D)
							.func_178787_e(safeNormalize(owner.func_70040_Z(), this.direction).func_186678_a(0.72D));
		}

		/**
		 * Uses the owner's normalised look, or the current direction when there is no owner or the
		 * look has near-zero length.
		 */
		protected Vector3d getOwnerAimDirection(LivingEntity owner) {
			return safeNormalize(owner == null ? this.direction : owner.func_70040_Z(), this.direction);
		}

		/**
		 * Immutable snapshot of the base spawn fields. Its constructor checks every field again,
		 * so an instance exists only with valid data.
		 */
		protected static final class BaseSpawnData {
			private final int ownerId;
			private final UUID ownerUuid;
			private final int slot;
			private final String requirementId;
			private final Vector3d direction;

			private BaseSpawnData(int ownerId, UUID ownerUuid, int slot, String requirementId, Vector3d direction) {
				this.ownerId = requireEntityId(ownerId, "Kekkei base spawn data owner id");
				this.ownerUuid = requireOwnerUuid(ownerUuid, "Kekkei base spawn data");
				this.slot = requireKekkeiSlot(slot, "Kekkei base spawn data");
				this.requirementId = KekkeiJutsuCastHelper.requireRequirementId(requirementId,
						"Kekkei base spawn data");
				this.direction = requireDirection(direction, "Kekkei base spawn data direction");
			}
		}
	}

	/**
	 * Short steam burst centred on the caster. Each server tick it moves to 0.48 of the owner's
	 * func_213302_cg height and takes their aim. In the water-and-ice variant it also dispels,
	 * inside a growing box, jutsu that ElementalJutsuDispelPolicy lets STEAM hard-dispel, and
	 * draws smoke on the client. The DESTROYS_WATER_ICE flag is synced, sent in spawn data and
	 * saved.
	 */
	public static class SteamPlumeEntity extends BaseKekkeiEntity {
		private static final DataParameter<Boolean> DESTROYS_WATER_ICE =
				EntityDataManager.func_187226_a(SteamPlumeEntity.class, DataSerializers.field_187198_h);

		public SteamPlumeEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(STEAM_PLUME, world);
		}

		public SteamPlumeEntity(EntityType<? extends SteamPlumeEntity> type, World world) {
			super(type, world);
		}

		/**
		 * The plume always uses slot 0 and the requirement id boil_steam_explosion. The flag
		 * controls both dispelling and lifetime.
		 */
		public void configure(LivingEntity owner, boolean destroysWaterIce) {
			LivingEntity requiredOwner = requireEntityOwner(owner, "Steam Plume configuration");
			Vector3d origin = requiredOwner.func_213303_ch().func_72441_c(0.0D, requiredOwner.func_213302_cg() * 0.48D, 0.0D);
			this.configureBase(requiredOwner, origin, requiredOwner.func_70040_Z(), 0, "boil_steam_explosion");
			this.setDestroysWaterIce(destroysWaterIce);
		}

		@Override
		public ElementalJutsuEntity.Element getJutsuElement() {
			return ElementalJutsuEntity.Element.STEAM;
		}

		/**
		 * Removes the plume unless field_70128_L is already set, so repeated suppression calls
		 * remove it only once.
		 */
		public void cancelByAreaSuppression() {
			if (!this.field_70128_L)
				this.func_70106_y();
		}

		@Override
		protected void func_70088_a() {
			super.func_70088_a();
			this.field_70180_af.func_187214_a(DESTROYS_WATER_ICE, false);
		}

		/**
		 * Server order matters: resolve the owner, drop the plume if the owner or its destination
		 * is invalid, then move and re-aim before working out the radius, so the dispel box is
		 * centred on where the owner is now. The radius is 1.2 at age 0, 1.2 + 6.5 / 13 × 4.2 =
		 * 3.3 at age 6.5, and 5.4 from age 13 on.
		 */
		@Override
		public void func_70071_h_() {
			try (JutsuEffectContext.Scope ignored = JutsuEffectContext.enterNativeArea(this)) {
				if (JutsuEffectContext.cancelCurrentNativeArea(this))
					return;
				super.func_70071_h_();
				// The client only draws particles. Movement, dispelling and removal all happen on
				// the server.
				if (this.field_70170_p.field_72995_K) {
					this.emitClientSteamParticles();
					return;
				}
				LivingEntity owner = this.getOwnerLiving();
				// On a true result the lifecycle check has already dealt with the entity, so the
				// tick stops at once. This also guarantees a non-null owner below.
				if (JutsuProjectileLifecycle.removeIfInvalid(this, owner)) {
					return;
				}
				Vector3d ownerCenter = owner.func_213303_ch()
						.func_72441_c(0.0D, owner.func_213302_cg() * 0.48D, 0.0D);
				// Checked before moving, so the plume is never placed at a destination the
				// lifecycle rejects.
				if (JutsuProjectileLifecycle.removeIfDestinationInvalid(this, ownerCenter)) {
					return;
				}
				this.func_70107_b(ownerCenter.field_72450_a, ownerCenter.field_72448_b,
						ownerCenter.field_72449_c);
				// Re-aiming each tick lets the client smoke follow the caster's look through the
				// synced direction.
				this.setJutsuDirection(this.getOwnerAimDirection(owner));

				// The plume grows over its first 13 ticks.
				double radius = 1.2D + Math.min(this.field_70173_aa, STEAM_PLUME_TICKS) / 13.0D * 4.2D;
				// Only the water-and-ice variant dispels. The box is the entity's own box grown by
				// the current radius.
				if (this.destroysWaterIceJutsu()) {
					dispelMarkedJutsu(this.field_70170_p, this, ElementalJutsuEntity.Element.STEAM,
							this.func_174813_aQ().func_186662_g(radius));
				}
				// Lifetime is counted from spawn age: 13 ticks for the dispelling variant and 20
				// for the other.
				if (this.field_70173_aa >= this.getPlumeLifeTicks()) {
					this.func_70106_y();
				}
			}
		}

		public boolean destroysWaterIceJutsu() {
			return this.field_70180_af.func_187225_a(DESTROYS_WATER_ICE);
		}

		/**
		 * Client copy of the server radius curve, interpolated with partial ticks so the visual
		 * grows smoothly between ticks.
		 */
		public float getVisualRadius(float partialTicks) {
			float age = Math.min(this.field_70173_aa + partialTicks, 13.0F);
			return 1.2F + age / 13.0F * 4.2F;
		}

		/**
		 * Returns 13 ticks for the dispelling variant and 20 otherwise.
		 */
		private int getPlumeLifeTicks() {
			return this.destroysWaterIceJutsu() ? STEAM_PLUME_TICKS : 20;
		}

		/**
		 * Appends the flag after the base fields; readSpawnData expects it in that position.
		 */
		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			super.writeSpawnData(buffer);
			buffer.writeBoolean(this.destroysWaterIceJutsu());
		}

		/**
		 * Reads the flag before the trailing-byte check and only then applies the base data and
		 * the flag together.
		 */
		@Override
		public void readSpawnData(PacketBuffer buffer) {
			BaseSpawnData baseData = this.readBaseSpawnData(buffer, "Steam Plume spawn data");
			boolean readDestroysWaterIce = buffer.readBoolean();
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Steam Plume spawn data");
			this.applyBaseSpawnData(baseData);
			this.setDestroysWaterIce(readDestroysWaterIce);
		}

		/**
		 * DestroysWaterIce is required in saves; a missing byte tag throws.
		 */
		@Override
		protected void func_70037_a(CompoundNBT compound) {
			super.func_70037_a(compound);
			this.setDestroysWaterIce(readRequiredSavedBoolean(compound, "DestroysWaterIce",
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
		 * Draws a cone of smoke along the aim, only for the dispelling variant. Sideways spread
		 * and forward reach widen as life goes from 0 to 1 over 13 ticks, with 22 puffs per tick
		 * for the first 7 ticks and 14 after that. Each puff gets an alpha of 50..87, placed in
		 * the top byte of the packed colour passed to BoilVacuumSmokeParticle.
		 */
		private void emitClientSteamParticles() {
			if (!this.destroysWaterIceJutsu()) {
				return;
			}
			Vector3d direction = safeNormalize(this.getJutsuDirection(), new Vector3d(0.0D, 0.0D, 1.0D));
			Vector3d right = safeRight(direction);
			// right × direction completes a frame across the aim, so offsets can be placed around
			// the axis.
			Vector3d up = safeNormalize(right.func_72431_c(direction), new Vector3d(0.0D, 1.0D, 0.0D));
			float life = MathHelper.func_76131_a(this.field_70173_aa / 13.0F, 0.0F, 1.0F);
			// Ages 0..6 draw 22 puffs per tick; from age 7 on, 14.
			int count = this.field_70173_aa < 7 ? 22 : 14;
			for (int i = 0; i < count; i++) {
				double angle = this.field_70146_Z.nextDouble() * Math.PI * 2.0D;
				double side = 0.32D + this.field_70146_Z.nextDouble() * (1.35D + life * 2.4D);
				double forward = 0.25D + this.field_70146_Z.nextDouble() * (1.25D + life * 4.4D);
				// Subtracting 0.42 from a 0..1 random value gives −0.42..0.58, which tilts the
				// vertical offset upward.
				double vertical = (this.field_70146_Z.nextDouble() - 0.42D) * (0.80D + life * 1.1D);
				Vector3d radial = right.func_186678_a(Math.cos(angle) * side)
						.func_178787_e(up.func_186678_a(Math.sin(angle) * side * 0.48D + vertical));
				Vector3d position = this.func_213303_ch()
						.func_178787_e(direction.func_186678_a(forward * 0.45D))
						.func_178787_e(radial.func_186678_a(0.45D));
				Vector3d velocity = direction.func_186678_a(0.44D + this.field_70146_Z.nextDouble() * 0.52D)
						.func_178787_e(radial.func_186678_a(0.05D + this.field_70146_Z.nextDouble() * 0.056D))
						.func_178787_e(up.func_186678_a(0.016D + this.field_70146_Z.nextDouble() * 0.036D));
				// The alpha is shifted into the top byte below, and the fixed colour fills the
				// lower bytes.
				int alpha = 50 + this.field_70146_Z.nextInt(38);
				float scale = 0.92F + this.field_70146_Z.nextFloat() * 1.25F + life * 0.45F;
				int age = 18 + this.field_70146_Z.nextInt(13);
				this.field_70170_p.func_195594_a(BoilVacuumSmokeParticle.smoke((alpha << 24) | 0x00F7F5F4,
						scale, age, 240, 0.001F + this.field_70146_Z.nextFloat() * 0.004F),
						position.field_72450_a, position.field_72448_b, position.field_72449_c,
						velocity.field_72450_a, velocity.field_72448_b, velocity.field_72449_c);
			}
		}
	}

	/**
	 * Held Skilled Mist stream. While channelling it follows the owner's aim, charges player
	 * upkeep each tick, and on every second held tick records a cone-shaped MistVolumeSample and
	 * damages targets inside the recorded history. When the channel finishes, a synced dissipating
	 * state keeps the damage going until every sample has aged out at 58 ticks, and then the
	 * entity removes itself. Players get a cooldown based on held time; NPC channels run for the
	 * fixed count given to configureNpc.
	 */
	public static class MistChannelEntity extends BaseKekkeiEntity {
		private static final DataParameter<Boolean> DISSIPATING =
				EntityDataManager.func_187226_a(MistChannelEntity.class, DataSerializers.field_187198_h);
		/**
		 * Set by requestStop. The next server tick finishes the channel instead of charging
		 * upkeep.
		 */
		private boolean stopRequested;
		/**
		 * Held ticks so far, from 0 up to the channel maximum. It sets the sampling rhythm and the
		 * cooldown.
		 */
		private int heldTicks;
		/**
		 * 0 marks a player channel, which uses the 100-tick maximum; NPC channels hold 1..100.
		 */
		private int npcChannelTicks;
		/**
		 * Upgrade tier taken at configure time, 0..3. Above 0, each hit that lands also applies
		 * Skilled Mist vulnerability.
		 */
		private int upgradeTier;
		/**
		 * Recorded cone samples, oldest first. Their union is the damage and flush area.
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
		 * Player cast. The origin sits 0.62 of the owner's func_213302_cg height up and 0.75
		 * blocks along the look, and the channel starts in the non-dissipating state.
		 */
		public void configure(LivingEntity owner, int slot, String requirementId) {
			LivingEntity requiredOwner = requireEntityOwner(owner, "Skilled Mist channel configuration");
			Vector3d direction = requiredOwner.func_70040_Z();
			Vector3d origin = this.getSkilledMistOrigin(requiredOwner, direction);
			this.configureBase(requiredOwner, origin, direction, slot, requirementId);
			this.npcChannelTicks = 0;
			this.upgradeTier = snapshotUpgradeTier(requiredOwner, requirementId);
			this.setDissipating(false);
		}

		/**
		 * NPC cast. channelTicks must be 1..100, the slot and requirement id are fixed to 0 and
		 * boil_skilled_mist, and the tier is taken for that id. Without a target the owner's look
		 * is used.
		 */
		public void configureNpc(LivingEntity owner, LivingEntity target, int channelTicks) {
			LivingEntity requiredOwner = requireEntityOwner(owner, "Skilled Mist NPC channel configuration");
			// Aim at the target's mid-body when there is one, otherwise along the owner's look.
			Vector3d targetPoint = target == null ? null
					: target.func_213303_ch().func_72441_c(0.0D, target.func_213302_cg() * 0.5D, 0.0D);
			Vector3d bodyOrigin = requiredOwner.func_213303_ch()
					.func_72441_c(0.0D, requiredOwner.func_213302_cg() * 0.62D, 0.0D);
			Vector3d direction = targetPoint == null ? requiredOwner.func_70040_Z()
					: targetPoint.func_178788_d(bodyOrigin);
			Vector3d origin = this.getSkilledMistOrigin(requiredOwner, direction);
			this.configureBase(requiredOwner, origin, direction, 0, "boil_skilled_mist");
			this.npcChannelTicks = requireSkilledMistNpcChannelTicks(channelTicks, "Skilled Mist NPC channel configuration");
			this.upgradeTier = snapshotUpgradeTier(requiredOwner, "boil_skilled_mist");
			this.setDissipating(false);
		}
		/**
		 * Local copies of outer constants. MAX_CHANNEL_TICKS equals
		 * SKILLED_MIST_MAX_CHANNEL_TICKS, and the four distance values equal the
		 * SKILLED_MIST_VOLUME_* start, back-speed, end and front-speed values.
		 */
		private static final int MAX_CHANNEL_TICKS = 100;
		private static final int SAMPLE_INTERVAL_TICKS = 2;
		/**
		 * 19.333… × 3 rounds to 58 ticks. A sample counts as expired once its age reaches this
		 * value.
		 */
		private static final int SAMPLE_LIFETIME_TICKS = (int) Math.round(19.333333333333336D * 3.0D);
		private static final int MAX_MIST_VOLUME_SAMPLES = 31;
		/**
		 * Upkeep per held tick for players, equal to SKILLED_MIST_CHAKRA_PER_TICK.
		 */
		private static final double IDLE_MAINTENANCE_CHAKRA_PER_TICK = 5.2D;
		/**
		 * Spacing argument passed to the cone geometry and intersection helpers.
		 */
		private static final double SAMPLE_SPACING_DISTANCE = 0.68D;
		private static final double MIST_START_BASE_DISTANCE = 0.14D;
		private static final double MIST_START_EXPANSION_DISTANCE = 0.22D;
		private static final double MIST_END_BASE_DISTANCE = 7.6499999999999995D;
		private static final double MIST_END_EXPANSION_DISTANCE = 0.47600000000000003D;

		@Override
		public Element getJutsuElement() {
			return Element.BOIL;
		}
		/**
		 * Only sets the flag. The server tick does the finishing, so cooldown and cleanup always
		 * go through finishChannel.
		 */
		public void requestStop() {
			this.stopRequested = true;
		}

		/**
		 * Unlike finishChannel, this drops the recorded volumes and removes the entity at once, so
		 * no lingering mist damage follows. The cooldown is applied only if the channel was not
		 * already dissipating, which avoids charging it twice after a normal finish.
		 */
		public void cancelImmediately() {
			this.stopRequested = true;
			if (!this.field_70170_p.field_72995_K && this.func_70089_S()) {
				LivingEntity owner = this.getOwnerLiving();
				if (owner instanceof ServerPlayerEntity && !this.isDissipating()) {
					int cooldown = KekkeiJutsuEntities.skilledMistCooldownTicksForHeldTicks(this.heldTicks);

					JutsuCombatService.finishModernChannel((ServerPlayerEntity) owner, this.getRequirementId(), this.getSlot(),
							cooldown);
				}

				// Clearing runs even for a non-player owner, so NPC channel records are released
				// as well.
				KekkeiJutsuCastHelper.clearSkilledMistChannel(owner, this);
				this.mistVolumes.clear();
				this.setDissipating(true);
				this.func_70106_y();
			}
		}

		/**
		 * Order: both sides follow the owner unless dissipating, then the client draws particles
		 * and stops. The server removes the channel if the owner is gone and then ages the
		 * samples. While dissipating it keeps damaging until the list is empty. Otherwise it
		 * finishes on a stop request or at the maximum, charges player upkeep, and only then
		 * increments heldTicks, so sampling and damage run on held ticks 2, 4, … 100.
		 */
		@Override
		public void func_70071_h_() {
			try (JutsuEffectContext.Scope iceeramenAreaScope = JutsuEffectContext.enterNativeArea(this)) {
				if (JutsuEffectContext.cancelCurrentNativeArea(this)) {
					return;
				}

				super.func_70071_h_();
				LivingEntity owner = this.getOwnerLiving();

				// A dissipating mist stays where it stopped. Samples keep their own origins, so
				// this position matters only while channelling.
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

				// A missing owner skips finishChannel, so no cooldown is applied; only the caster
				// record is cleared.
				if (owner == null || !owner.func_70089_S()) {
					KekkeiJutsuCastHelper.clearSkilledMistChannel(owner, this);
					this.func_70106_y();
					return;
				}

				// Ageing runs before sampling. A new sample starts at age 0 and is removed when it
				// reaches 58, so at one sample per two ticks about 29 are alive at a time.
				this.tickMistVolumes();

				if (this.isDissipating()) {
					if (this.mistVolumes.isEmpty()) {
						this.func_70106_y();
						return;
					}
					// While dissipating, damage follows entity age rather than held ticks, because
					// held ticks no longer advance.
					if (this.field_70173_aa % SKILLED_MIST_DAMAGE_INTERVAL_TICKS == 0) {
						this.damageSkilledMistTargets(owner);
					}
					return;
				}

				// Players get 100 held ticks; NPCs get their configured count.
				int maxHeldTicks = this.getMaxHeldTicks();
				if (this.stopRequested || this.heldTicks >= maxHeldTicks) {
					this.finishChannel(owner);
					return;
				}

				// Only players pay upkeep. A failed charge finishes the channel with the cooldown
				// for the ticks held so far.
				if (owner instanceof ServerPlayerEntity && !JutsuCombatService.spendModernChakraThrottled(
						(ServerPlayerEntity) owner, IDLE_MAINTENANCE_CHAKRA_PER_TICK, "skilled mist upkeep")) {
					this.finishChannel(owner);
					return;
				}

				this.heldTicks++;
				// Recording comes before damage, so the new sample already counts in the same
				// pulse.
				if (this.heldTicks % SAMPLE_INTERVAL_TICKS == 0) {
					this.recordMistVolume();
					this.damageSkilledMistTargets(owner);
				}
			}
		}

		public int getHeldTicks() {
			return this.heldTicks;
		}

		public boolean isDissipating() {
			return this.field_70180_af.func_187225_a(DISSIPATING);
		}
		/**
		 * Does nothing once dissipating. Gives players the cooldown for the ticks held so far,
		 * clears the caster's channel record and switches to dissipating. The entity is removed at
		 * once only when no samples exist; otherwise the tick removes it when they have expired.
		 */
		private void finishChannel(LivingEntity owner) {
			if (this.isDissipating()) {
				return;
			}

			if (owner instanceof ServerPlayerEntity) {
				int cooldown = KekkeiJutsuEntities.skilledMistCooldownTicksForHeldTicks(this.heldTicks);

				JutsuCombatService.finishModernChannel((ServerPlayerEntity) owner, this.getRequirementId(), this.getSlot(),
						cooldown);
			}

			KekkeiJutsuCastHelper.clearSkilledMistChannel(owner, this);
			this.setDissipating(true);

			// With samples left, the entity stays so the dissipating branch of the tick can keep
			// damaging.
			if (this.mistVolumes.isEmpty()) {
				this.func_70106_y();
			}
		}

		/**
		 * Restores channel state and checks it against the saved NPC channel length: held ticks
		 * may not exceed that length, or 100 for a player channel. UpgradeTier is optional and
		 * defaults to 0. MistVolumes is required, holds at most 31 entries, and each entry is
		 * range-checked by MistVolumeSample.fromNbt.
		 */
		@Override
		protected void func_70037_a(CompoundNBT compound) {
			super.func_70037_a(compound);
			this.stopRequested = KekkeiJutsuEntities.readRequiredSavedBoolean(compound, "StopRequested",
					"Skilled Mist channel saved data");
			int savedNpcChannelTicks = requireSkilledMistSavedChannelTicks(
					KekkeiJutsuEntities.readRequiredSavedInt(compound, "NpcChannelTicks",
							"Skilled Mist channel saved data"),
					"Skilled Mist channel saved data");
			this.heldTicks = requireSkilledMistHeldTicks(
					KekkeiJutsuEntities.readRequiredSavedInt(compound, "HeldTicks", "Skilled Mist channel saved data"),
					savedNpcChannelTicks, "Skilled Mist channel saved data");
			this.npcChannelTicks = savedNpcChannelTicks;
			// Saves without an UpgradeTier load as tier 0, meaning no vulnerability on hit.
			this.upgradeTier = compound.func_150297_b("UpgradeTier",
					TAG_ANY_NUMERIC) ? KekkeiJutsuEntities.requireKekkeiUpgradeTier(compound.func_74762_e("UpgradeTier"),
							"Skilled Mist channel saved data") : 0;
			this.setDissipating(KekkeiJutsuEntities.readRequiredSavedBoolean(compound, "Dissipating",
					"Skilled Mist channel saved data"));

			// A missing list throws even when empty history would have been valid, so every save
			// must write the key.
			if (!compound.func_150297_b("MistVolumes", TAG_LIST)) {
				throw new IllegalStateException("Skilled Mist channel saved data is missing mist volume history.");
			}
			ListNBT savedVolumes = compound.func_150295_c("MistVolumes", TAG_COMPOUND);
			// Same cap as recordMistVolume, so a loaded list can't exceed what a running channel
			// keeps.
			if (savedVolumes.size() > MAX_MIST_VOLUME_SAMPLES) {
				throw new IllegalStateException("Skilled Mist channel saved data has too many mist volume samples: "
						+ savedVolumes.size() + ".");
			}
			this.mistVolumes.clear();
			for (int i = 0; i < savedVolumes.size(); i++) {
				this.mistVolumes.add(MistVolumeSample.fromNbt(savedVolumes.func_150305_b(i)));
			}
		}

		/**
		 * Checks everything again before writing, so an inconsistent state throws instead of
		 * producing a save the load method would reject.
		 */
		@Override
		protected void func_213281_b(CompoundNBT compound) {
			super.func_213281_b(compound);
			compound.func_74757_a("StopRequested", this.stopRequested);
			int savedNpcChannelTicks = requireSkilledMistSavedChannelTicks(this.npcChannelTicks,
					"Skilled Mist channel saved data");
			compound.func_74768_a("HeldTicks", requireSkilledMistHeldTicks(this.heldTicks, savedNpcChannelTicks,
					"Skilled Mist channel saved data"));
			compound.func_74768_a("NpcChannelTicks", savedNpcChannelTicks);
			compound.func_74768_a("UpgradeTier",
					KekkeiJutsuEntities.requireKekkeiUpgradeTier(this.upgradeTier, "Skilled Mist channel saved data"));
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

		/**
		 * Ages every sample by one tick and removes those that reach 58.
		 */
		private void tickMistVolumes() {
			Iterator<MistVolumeSample> iterator = this.mistVolumes.iterator();
			while (iterator.hasNext()) {
				if (iterator.next().tickAndExpired()) {
					iterator.remove();
				}
			}
		}

		/**
		 * When 31 samples are stored, drops the oldest first, then records one at the current
		 * position and synced direction with age 0.
		 */
		private void recordMistVolume() {
			while (this.mistVolumes.size() >= MAX_MIST_VOLUME_SAMPLES) {
				this.mistVolumes.remove(0);
			}
			this.mistVolumes.add(new MistVolumeSample(this.func_213303_ch(), this.getJutsuDirection(), 0));
		}

		/**
		 * One damage pulse. Candidates come from the union box of all samples and are filtered to
		 * valid targets inside at least one sample's cone. Inside the barrier pulse each target is
		 * skipped if DeepForest suppresses it or its per-owner cooldown is running. Otherwise line
		 * of effect is checked from the nearest sample axis point, a 2-tick cooldown is written,
		 * and the hit lands without knockback. The same cone volumes then go to
		 * DemonicIceMirrorAreaDamage.
		 */
		private void damageSkilledMistTargets(LivingEntity owner) {
			if (this.mistVolumes.isEmpty()) {
				return;
			}

			AxisAlignedBB area = this.getMistVolumeBounds();

			try (JutsuEffectContext.Scope mistScope = JutsuEffectContext.enterDirect(this.getRequirementId(),
					this.func_110124_au(), owner)) {
				List<LivingEntity> targets = MultipartCombatTargets.livingEntities(this.field_70170_p, area,
						target -> KekkeiJutsuEntities.isValidTarget(owner, target) && this.isInsideMistHistory(target));
				long now = this.field_70170_p.func_82737_E();
				// The key includes the owner's entity id, so mists from two casters don't block
				// each other on the same target.
				String key = KekkeiJutsuEntities.getSkilledMistNextDamageKey(owner, "Skilled Mist channel damage");

				DurableJutsuBarrierDamageContext.runPulse(this, now, () -> {
					for (LivingEntity target : targets) {
						if (DeepForestAreaControlSystem.isTargetSuppressed((ServerWorld) this.field_70170_p, target, owner)) {
							continue;
						}

						if (KekkeiJutsuEntities.isSkilledMistTargetOnCooldown(target.getPersistentData(), key, now,
								"Skilled Mist channel target cooldown")) {
							continue;
						}

						// A null origin means no sample contains the target any more, and the
						// target is skipped.
						Vector3d origin = this.findNearestMistLineOfEffectOrigin(target);
						if (origin != null && JutsuRadialCombat.hasAreaLineOfEffect(this.field_70170_p, origin,
								target)) {
							// The cooldown is written before damage is attempted, so a target that
							// resists the hit is still held for 2 ticks.
							target.getPersistentData().func_74772_a(key, now + 2L);
							boolean damaged = KekkeiJutsuEntities.damageWithoutKnockback(owner, target, SKILLED_MIST_DAMAGE_PER_HIT,
									ElementalJutsuDamage.skilledMist(owner));
							// Vulnerability is applied only when the hit landed and the tier taken
							// at cast is above 0.
							if (damaged && this.upgradeTier > 0) {
								KekkeiJutsuVulnerabilityService.applySkilledMistVulnerability(target, this.upgradeTier);
							}
						}
					}
					// Each sample becomes one cone running from its current start to end distance,
					// with the start and end radii of its current age.
					List<DemonicIceMirrorAreaGeometry.Volume> volumes = new ArrayList<>();
					for (MistVolumeSample sample : this.mistVolumes) {
						double start = sample.getStartDistance();
						double end = sample.getEndDistance();
						volumes.add(DemonicIceMirrorAreaGeometry.cone(
								sample.origin.func_178787_e(sample.direction.func_186678_a(start)), sample.direction,
								end - start, sample.getRadius(0), sample.getRadius(1), SAMPLE_SPACING_DISTANCE));
					}
					// Mirror-area damage uses the same per-hit value and the union box, but the
					// cone list rather than the per-target checks above.
					DemonicIceMirrorAreaDamage.damage(owner, this.getRequirementId(),
							ElementalJutsuDamage.skilledMist(owner), SKILLED_MIST_DAMAGE_PER_HIT, area, volumes);
				});
			}
		}

		/**
		 * The channel has a flushable area only while samples exist, including during dissipation.
		 */
		public boolean hasInkFlushArea() {
			return !this.mistVolumes.isEmpty();
		}

		public AxisAlignedBB getInkFlushAreaBounds() {
			return this.mistVolumes.isEmpty() ? this.func_174813_aQ() : this.getMistVolumeBounds();
		}

		/**
		 * Builds one elliptical-cone predicate per sample from the sample's values at call time.
		 * The returned predicate is true when any of them intersects the candidate box, and later
		 * changes to the samples don't affect it.
		 */
		public Predicate<AxisAlignedBB> getInkFlushIntersection() {
			List<Predicate<AxisAlignedBB>> shapes = new ArrayList<>();
			for (MistVolumeSample sample : this.mistVolumes) {
				double start = sample.getStartDistance();
				double end = sample.getEndDistance();
				Vector3d origin = sample.origin.func_178787_e(sample.direction.func_186678_a(start));
				Vector3d direction = sample.direction;
				double radiusStart = sample.getRadius(0.0D);
				double radiusEnd = sample.getRadius(1.0D);
				shapes.add((Predicate<AxisAlignedBB>) candidate -> JutsuAreaIntersection.ellipticalCone(origin,
						direction, end - start, radiusStart, radiusEnd, SAMPLE_SPACING_DISTANCE, candidate));
			}
			return candidate -> {
				for (Predicate<AxisAlignedBB> shape : shapes) {
					if (shape.test(candidate)) {
						return true;
					}
				}
				return false;
			};
		}

		/**
		 * Union of every sample's box. Both callers check the list is non-empty first, since with
		 * no samples the bounds keep their infinite starting values.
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
		/**
		 * True when any sample's cone contains the target's mid-body point.
		 */
		private boolean isInsideMistHistory(LivingEntity target) {
			for (MistVolumeSample sample : this.mistVolumes) {
				if (sample.contains(target)) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Among the samples that contain the target, picks the axis point closest to the centre of
		 * the target's box. Returns null when none contain it.
		 */
		private Vector3d findNearestMistLineOfEffectOrigin(LivingEntity target) {
			Vector3d targetCenter = target.func_174813_aQ().func_189972_c();
			Vector3d nearest = null;
			double nearestDistanceSquared = Double.POSITIVE_INFINITY;

			for (MistVolumeSample sample : this.mistVolumes) {
				if (!sample.contains(target)) {
					continue;
				}
				Vector3d samplePoint = sample.nearestAxisPoint(targetCenter);
				double distanceSquared = targetCenter.func_72436_e(samplePoint);
				if (distanceSquared < nearestDistanceSquared) {
					nearest = samplePoint;
					nearestDistanceSquared = distanceSquared;
				}
			}

			return nearest;
		}
		/**
		 * Places the stream 0.62 of the owner's func_213302_cg height up and 0.75 blocks along the
		 * direction. A direction of near-zero length falls back to the owner's look.
		 */
		private Vector3d getSkilledMistOrigin(LivingEntity owner, Vector3d direction) {
			LivingEntity requiredOwner = KekkeiJutsuEntities.requireEntityOwner(owner, "Skilled Mist origin");
			Vector3d safeDirection = KekkeiJutsuEntities.safeNormalize(direction, requiredOwner.func_70040_Z());
			return requiredOwner.func_213303_ch().func_72441_c(0.0D, requiredOwner.func_213302_cg() * 0.62D, 0.0D)
					.func_178787_e(safeDirection.func_186678_a(0.75D));
		}

		/**
		 * For NPC channels the stored count is checked again, so a corrupted value throws instead
		 * of changing the channel length.
		 */
		private int getMaxHeldTicks() {
			int channelTicks = requireSkilledMistSavedChannelTicks(this.npcChannelTicks,
					"Skilled Mist channel runtime state");
			return channelTicks > 0
					? requireSkilledMistNpcChannelTicks(channelTicks, "Skilled Mist channel runtime state")
					: MAX_CHANNEL_TICKS;
		}

		/**
		 * NPC counts must be 1..100; 0 is kept to mean a player channel.
		 */
		private static int requireSkilledMistNpcChannelTicks(int channelTicks, String source) {
			if (channelTicks <= 0 || channelTicks > MAX_CHANNEL_TICKS) {
				throw new IllegalStateException(source + " has invalid NPC channel ticks " + channelTicks + ".");
			}
			return channelTicks;
		}

		/**
		 * Saved counts also allow 0, the player marker.
		 */
		private static int requireSkilledMistSavedChannelTicks(int channelTicks, String source) {
			if (channelTicks < 0 || channelTicks > MAX_CHANNEL_TICKS) {
				throw new IllegalStateException(source + " has invalid channel ticks " + channelTicks + ".");
			}
			return channelTicks;
		}

		/**
		 * Held ticks are bounded by the channel length, or by 100 when the length is 0.
		 */
		private static int requireSkilledMistHeldTicks(int heldTicks, int channelTicks, String source) {
			int maxHeldTicks = channelTicks > 0 ? channelTicks : MAX_CHANNEL_TICKS;
			if (heldTicks < 0 || heldTicks > maxHeldTicks) {
				throw new IllegalStateException(source + " has invalid held ticks " + heldTicks + ".");
			}
			return heldTicks;
		}

		/**
		 * One recorded cone of mist: the origin and direction fixed when it was recorded, plus an
		 * age. The start distance, end distance and radius all grow with age through
		 * getParticleTravelFactor, so older samples reach further and are wider.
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

			private boolean tickAndExpired() {
				this.ageTicks++;
				return this.ageTicks >= SAMPLE_LIFETIME_TICKS;
			}

			/**
			 * Box over the cone's start and end points, grown by the end radius plus 1.5, so a
			 * target touching the wide end falls inside.
			 */
			private AxisAlignedBB getBounds() {
				Vector3d start = this.origin.func_178787_e(this.direction.func_186678_a(this.getStartDistance()));
				Vector3d end = this.origin.func_178787_e(this.direction.func_186678_a(this.getEndDistance()));
				double radius = this.getRadius(1.0D) + 1.5D;
				return new AxisAlignedBB(start, end).func_186662_g(radius);
			}

			/**
			 * Tests the target's mid-body point against an elliptical cross-section. The
			 * horizontal radius is getRadius(progress) plus half the target's width; the vertical
			 * radius is 0.68 of that radius plus 0.35 of the target's height. Example at age 0,
			 * for a target 0.6 wide and 1.8 tall, 4 blocks along: progress ≈ 3.86 / 7.51 ≈ 0.51,
			 * radius ≈ 3.1, giving limits of about 3.4 horizontally and 2.7 vertically.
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

				// Along the axis the point may go past either end by the larger padding, then it
				// is clamped to the cone before the radius is taken.
				if (along < startDistance - axialPadding || along > endDistance + axialPadding) {
					return false;
				}

				double clampedAlong = MathHelper.func_151237_a(along, startDistance, endDistance);
				// The 0.001 floor guards the division if start and end were ever equal.
				double progress = (clampedAlong - startDistance) / Math.max(0.001D, endDistance - startDistance);
				double horizontalRadius = this.getRadius(progress) + horizontalPadding;
				double verticalRadius = this.getRadius(progress) * SKILLED_MIST_VOLUME_VERTICAL_RATIO + verticalPadding;
				Vector3d axisPoint = this.origin.func_178787_e(this.direction.func_186678_a(clampedAlong));
				Vector3d radial = center.func_178788_d(axisPoint);
				Vector3d right = KekkeiJutsuEntities.safeRight(this.direction);
				Vector3d up = KekkeiJutsuEntities
						.safeNormalize(right.func_72431_c(this.direction), new Vector3d(0.0D, 1.0D, 0.0D));
				// Normalised offsets along right and up. A sum of squares at most 1 means inside
				// the ellipse.
				double horizontal = radial.func_72430_b(right) / Math.max(0.001D, horizontalRadius);
				double vertical = radial.func_72430_b(up) / Math.max(0.001D, verticalRadius);
				return horizontal * horizontal + vertical * vertical <= 1.0D;
			}

			/**
			 * Projects the point onto the axis and clamps it between the current start and end
			 * distances.
			 */
			private Vector3d nearestAxisPoint(Vector3d point) {
				double along = point.func_178788_d(this.origin).func_72430_b(this.direction);
				return this.origin.func_178787_e(this.direction.func_186678_a(
						MathHelper.func_151237_a(along, this.getStartDistance(), this.getEndDistance())));
			}

			private double getStartDistance() {
				return MIST_START_BASE_DISTANCE
						+ MIST_START_EXPANSION_DISTANCE * this.getParticleTravelFactor();
			}

			private double getEndDistance() {
				return MIST_END_BASE_DISTANCE
						+ MIST_END_EXPANSION_DISTANCE * this.getParticleTravelFactor();
			}

			/**
			 * The radius grows linearly from 1.1 at the start to 1.1 + 3.9 = 5.0 at the end, and
			 * the whole cone scales by 1 + 0.047 × travel factor. An old sample with a factor near
			 * 13.3 is about 1.63 times as wide.
			 */
			private double getRadius(double progress) {
				double baseRadius = SKILLED_MIST_START_RADIUS + 3.9D * MathHelper.func_151237_a(progress, 0.0D, 1.0D);
				return baseRadius * (1.0D + SKILLED_MIST_VOLUME_RADIAL_SPEED_FACTOR * this.getParticleTravelFactor());
			}

			// Summed drift of a particle slowing by a factor of 0.925 each tick, up to the sample's age.
			private double getParticleTravelFactor() {
				// The geometric sum is divided by 1 − 0.925 = 0.075. Age 0 gives 0, age 10 about
				// 7.2, and the value approaches 13.3 with age. The start distance 0.14 + 0.22 ×
				// factor and end distance 7.65 + 0.476 × factor therefore move from 0.14..7.65 at
				// age 0 towards about 3.1..14.0.
				return (1.0D - Math.pow(SKILLED_MIST_PARTICLE_DRAG, this.ageTicks)) / 0.07499999999999996D;
			}

			/**
			 * The age is checked again when saving, so an expired sample throws instead of being
			 * written.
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
			 * All seven fields are required. Origin and direction must be finite, the direction
			 * must have non-zero length, and the age must be below 58.
			 */
			private static MistVolumeSample fromNbt(CompoundNBT compound) {
				Vector3d origin = new Vector3d(
						KekkeiJutsuEntities.readRequiredSavedDouble(compound, "OriginX",
								"Skilled Mist volume saved data"),
						KekkeiJutsuEntities.readRequiredSavedDouble(compound, "OriginY",
								"Skilled Mist volume saved data"),
						KekkeiJutsuEntities.readRequiredSavedDouble(compound, "OriginZ",
								"Skilled Mist volume saved data"));
				Vector3d direction = KekkeiJutsuEntities.readRequiredSavedDirection(compound, "Dir",
						"Skilled Mist volume saved data");
				int age = requireMistVolumeAge(
						KekkeiJutsuEntities.readRequiredSavedInt(compound, "Age", "Skilled Mist volume saved data"));
				return new MistVolumeSample(origin, direction, age);
			}

			private static int requireMistVolumeAge(int ageTicks) {
				if (ageTicks < 0 || ageTicks >= SAMPLE_LIFETIME_TICKS) {
					throw new IllegalStateException("Skilled Mist volume has invalid age " + ageTicks + ".");
				}
				return ageTicks;
			}
		}

		/**
		 * Draws the stream on the client. Life ramps over 14 ticks, with 34 puffs per tick for the
		 * first 12 ticks and 24 after. Spread grows with forward distance, so the smoke widens
		 * away from the caster.
		 */
		private void emitClientSkilledMistParticles() {
			Vector3d direction = safeNormalize(getJutsuDirection(), new Vector3d(0.0, 0.0, 1.0));
			Vector3d right = safeRight(direction);
			Vector3d up = safeNormalize(right.func_72431_c(direction), new Vector3d(0.0, 1.0, 0.0));
			float life = MathHelper.func_76131_a(field_70173_aa / 14.0F, 0.0F, 1.0F);
			int count = field_70173_aa < 12 ? 34 : 24;
			for (int i = 0; i < count; i++) {
				double angle = field_70146_Z.nextDouble() * Math.PI * 2.0;
				// Raising a 0..1 random value to the power 0.66 shifts results towards 1, which
				// thickens the far end. The reach at full life is 0.14 + 9.0 × 0.85 ≈ 7.79 blocks.
				double forward = 0.14 + Math.pow(field_70146_Z.nextDouble(), 0.66) * (3.6 + life * 5.4) * 0.85;
				double spread = 0.32 + forward * (0.30 + field_70146_Z.nextDouble() * 0.30);
				double lift = (field_70146_Z.nextDouble() - 0.42) * (0.58 + forward * 0.30);
				Vector3d radial = right.func_186678_a(Math.cos(angle) * spread)
						.func_178787_e(up.func_186678_a(Math.sin(angle) * spread * 0.58 + lift));
				Vector3d position = func_213303_ch().func_178787_e(direction.func_186678_a(forward)).func_178787_e(radial);
				Vector3d velocity = direction.func_186678_a(0.22 + field_70146_Z.nextDouble() * 0.256)
						.func_178787_e(radial.func_186678_a(0.028 + field_70146_Z.nextDouble() * 0.038))
						.func_178787_e(up.func_186678_a(0.004 + field_70146_Z.nextDouble() * 0.024));
				// Alpha is 42..79 and goes into the top byte of the packed colour.
				int alpha = 42 + field_70146_Z.nextInt(38);
				float scale = 1.28F + field_70146_Z.nextFloat() * 2.08F + life * 0.82F;
				int age = 34 + field_70146_Z.nextInt(24);
				field_70170_p.func_195594_a(
						BoilVacuumSmokeParticle.smoke(alpha << 24 | 0xf1f8f4, scale, age, 240,
								0.0006F + field_70146_Z.nextFloat() * 0.0024F),
						position.field_72450_a, position.field_72448_b, position.field_72449_c, velocity.field_72450_a,
						velocity.field_72448_b, velocity.field_72449_c);
			}
		}
	}

	/**
	 * Free-floating Skilled Mist cloud that a channel can keep refreshing. Within 2 ticks of a
	 * refresh it skips its own movement; after that it drifts with a downward pull and steps up
	 * over obstacles. It damages around itself every 2 ticks and removes itself 200 ticks after
	 * the last refresh, fading its alpha over the final 18.
	 */
	public static class MistCloudEntity extends BaseKekkeiEntity {
		private static final DataParameter<Integer> LAST_CHANNEL_REFRESH_TICK = EntityDataManager.func_187226_a(MistCloudEntity.class,
				DataSerializers.field_187192_b);

		public MistCloudEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(MIST_CLOUD, world);
		}

		public MistCloudEntity(EntityType<? extends MistCloudEntity> type, World world) {
			super(type, world);
		}

		/**
		 * The first drift is 0.30 blocks per tick along the direction, with vertical motion cut to
		 * 22% and never below −0.006. The refresh tick is set to the current age.
		 */
		public void configure(LivingEntity owner, Vector3d origin, Vector3d direction, int slot, String requirementId) {
			configureBase(owner, origin, direction, slot, requirementId);
			Vector3d motion = safeNormalize(direction, new Vector3d(0.0, 0.0, 1.0)).func_186678_a(0.30);
			func_213293_j(motion.field_72450_a, Math.max(-0.006, motion.field_72448_b * 0.22), motion.field_72449_c);
			setLastChannelRefreshTick(field_70173_aa, "Skilled Mist cloud configuration");
			enableMistPhysics();
		}

		@Override
		protected void func_70088_a() {
			super.func_70088_a();
			field_70180_af.func_187214_a(LAST_CHANNEL_REFRESH_TICK, 0);
		}

		@Override
		public ElementalJutsuEntity.Element getJutsuElement() {
			return ElementalJutsuEntity.Element.BOIL;
		}

		public void cancelByAreaSuppression() {
			if (!field_70128_L) {
				func_70106_y();
			}
		}

		/**
		 * Same as configure, but slower (0.24 with 18% vertical) and without switching to mist
		 * physics, because the tick decides that from the refresh age.
		 */
		public void refreshFromChannel(LivingEntity owner, Vector3d origin, Vector3d direction, int slot, String requirementId) {
			configureBase(owner, origin, direction, slot, requirementId);
			Vector3d motion = safeNormalize(direction, new Vector3d(0.0, 0.0, 1.0)).func_186678_a(0.24);
			func_213293_j(motion.field_72450_a, Math.max(-0.006, motion.field_72448_b * 0.18), motion.field_72449_c);
			setLastChannelRefreshTick(field_70173_aa, "Skilled Mist cloud refresh");
		}

		@Override
		public void func_70071_h_() {
			try (JutsuEffectContext.Scope iceeramenAreaScope = JutsuEffectContext.enterNativeArea(this)) {
				if (JutsuEffectContext.cancelCurrentNativeArea(this)) {
					return;
				}
				super.func_70071_h_();
				if (field_70170_p.field_72995_K) {
					return;
				}
				LivingEntity owner = getOwnerLiving();
				if (JutsuProjectileLifecycle.removeIfInvalid(this, owner)) {
					return;
				}
				// Within 2 ticks of a refresh the cloud is held in place; after that it moves
				// itself, and the tick stops if the move removed it.
				if (isBeingRefreshedByChannel()) {
					field_70145_X = true;
					func_189654_d(true);
					field_70143_R = 0.0F;
				} else {
					enableMistPhysics();
					Vector3d motion = func_213322_ci();
					if (!moveMistCloud(motion)) {
						return;
					}
				}
				if (field_70173_aa % SKILLED_MIST_DAMAGE_INTERVAL_TICKS == 0) {
					damageMistTargets();
				}
				// Lifetime is counted from the last refresh, not from spawn, so a channel that
				// keeps refreshing keeps the cloud alive.
				if (getTicksSinceLastRefresh(0.0F) >= 200.0F) {
					func_70106_y();
				}
			}
		}

		/**
		 * Uses whole ticks; a refresh on this tick or the two before counts as active.
		 */
		private boolean isBeingRefreshedByChannel() {
			return getTicksSinceLastRefresh(0.0F) <= 2.0F;
		}

		/**
		 * Only a cloud its channel no longer holds exposes a flushable area.
		 */
		public boolean hasInkFlushArea() {
			return !isBeingRefreshedByChannel();
		}

		private void enableMistPhysics() {
			field_70145_X = false;
			func_189654_d(false);
			field_70138_W = 1.05F;
			field_70143_R = 0.0F;
		}

		/**
		 * Applies the motion plus a 0.026 downward pull. If a horizontal collision leaves less
		 * than 42% of the intended horizontal travel, it tries a 0.42 step up and then 92% of the
		 * horizontal motion. Example: 0.30 intended but only 0.10 moved, and 0.10 < 0.126, so the
		 * step-up runs. Each planned destination is checked first, and false is returned if the
		 * check removed the entity.
		 */
		private boolean moveMistCloud(Vector3d motion) {
			Vector3d before = func_213303_ch();
			Vector3d attempted = new Vector3d(motion.field_72450_a, motion.field_72448_b - 0.026, motion.field_72449_c);
			if (JutsuProjectileLifecycle.removeIfDestinationInvalid(this, before.func_178787_e(attempted))) {
				return false;
			}
			func_213315_a(MoverType.SELF, attempted);
			Vector3d after = func_213303_ch();
			double intendedHorizontal = Math.sqrt(attempted.field_72450_a * attempted.field_72450_a
					+ attempted.field_72449_c * attempted.field_72449_c);
			double actualHorizontal = Math.sqrt((after.field_72450_a - before.field_72450_a) * (after.field_72450_a - before.field_72450_a)
					+ (after.field_72449_c - before.field_72449_c) * (after.field_72449_c - before.field_72449_c));
			// Blocked sideways: try stepping up over the obstacle before continuing forward
			if (field_70123_F && intendedHorizontal > 0.001 && actualHorizontal < intendedHorizontal * 0.42) {
				Vector3d stepUp = new Vector3d(0.0, 0.42, 0.0);
				if (JutsuProjectileLifecycle.removeIfDestinationInvalid(this, func_213303_ch().func_178787_e(stepUp))) {
					return false;
				}
				func_213315_a(MoverType.SELF, stepUp);
				Vector3d stepForward = new Vector3d(motion.field_72450_a * 0.92, 0.0, motion.field_72449_c * 0.92);
				if (JutsuProjectileLifecycle.removeIfDestinationInvalid(this, func_213303_ch().func_178787_e(stepForward))) {
					return false;
				}
				func_213315_a(MoverType.SELF, stepForward);
			}
			// Unless field_70122_E or field_70124_G is set, vertical motion drops by 0.018 per
			// tick within −0.16..0.08; otherwise it is zeroed. Horizontal motion keeps 98.6% per
			// tick, so about half remains after 50 ticks.
			double nextY = (!field_70122_E && !field_70124_G) ? MathHelper.func_151237_a(motion.field_72448_b - 0.018, -0.16, 0.08) : 0.0;
			func_213293_j(motion.field_72450_a * 0.986, nextY, motion.field_72449_c * 0.986);
			return true;
		}

		/**
		 * Removes the cloud if its owner is gone. Collects valid targets within 5.5 blocks of its
		 * box; if preflightTargets reports true for them, the cloud removes itself instead of
		 * damaging. Otherwise each target that is off cooldown, not suppressed and in line of
		 * effect from the cloud's position takes a knockback-free hit and a 2-tick cooldown.
		 */
		private void damageMistTargets() {
			LivingEntity owner = getOwnerLiving();
			if (owner == null || !owner.func_70089_S()) {
				func_70106_y();
				return;
			}
			AxisAlignedBB area = func_174813_aQ().func_186662_g(SKILLED_MIST_CLOUD_DAMAGE_RADIUS);
			List<LivingEntity> targets = MultipartCombatTargets.livingEntities(field_70170_p, area,
					target -> isValidTarget(owner, target));
			long now = field_70170_p.func_82737_E();
			String key = getSkilledMistNextDamageKey(owner, "Skilled Mist cloud damage");
			Vector3d lineOfEffectOrigin = func_213303_ch();
			// The preflight filter reads the stored expiry directly, while the loop below applies
			// the full validation and clamping of isSkilledMistTargetOnCooldown.
			if (JutsuEffectContext.preflightTargets(targets,
					target -> target.getPersistentData().func_74763_f(key) <= now
							&& !DeepForestAreaControlSystem.isTargetSuppressed((ServerWorld) field_70170_p, target, owner)
							&& JutsuRadialCombat.hasAreaLineOfEffect(field_70170_p, lineOfEffectOrigin, target))) {
				func_70106_y();
				return;
			}
			DurableJutsuBarrierDamageContext.runPulse(this, now, () -> {
				for (LivingEntity target : targets) {
					if (field_70170_p instanceof ServerWorld
							&& DeepForestAreaControlSystem.isTargetSuppressed((ServerWorld) field_70170_p, target, owner)
							|| isSkilledMistTargetOnCooldown(target.getPersistentData(), key, now,
									"Skilled Mist cloud target cooldown")
							|| !JutsuRadialCombat.hasAreaLineOfEffect(field_70170_p, lineOfEffectOrigin, target)) {
						continue;
					}
					// The cooldown shares the owner-keyed entry with the channel, so channel and
					// cloud hits from one caster don't stack within 2 ticks.
					target.getPersistentData().func_74772_a(key, now + 2L);
					damageWithoutKnockback(owner, target, SKILLED_MIST_DAMAGE_PER_HIT, ElementalJutsuDamage.skilledMist(owner));
				}
				// The mirror-area pass receives the whole search box as a single volume, centred
				// on the cloud's position.
				DemonicIceMirrorAreaDamage.damage(owner, getRequirementId(), ElementalJutsuDamage.skilledMist(owner), SKILLED_MIST_DAMAGE_PER_HIT, area,
						Collections.singletonList(DemonicIceMirrorAreaGeometry.box(area, lineOfEffectOrigin)));
			});
		}

		/**
		 * Alpha is a fade-in over the first 6 ticks of age times a fade-out starting 18 ticks
		 * before the 200-tick expiry. At 191 ticks since refresh the fade-out is (200 − 191) / 18
		 * = 0.5.
		 */
		public float getMistAlpha(float partialTicks) {
			float age = field_70173_aa + partialTicks;
			float fadeIn = MathHelper.func_76131_a(age / 6.0F, 0.0F, 1.0F);
			float fadeOut = MathHelper.func_76131_a((200.0F - getTicksSinceLastRefresh(partialTicks)) / 18.0F, 0.0F, 1.0F);
			return fadeIn * fadeOut;
		}

		/**
		 * Ticks since the last refresh, floored at 0.
		 */
		private float getTicksSinceLastRefresh(float partialTicks) {
			return Math.max(0.0F, field_70173_aa + partialTicks - getLastChannelRefreshTick("Skilled Mist cloud runtime state"));
		}

		/**
		 * The saved refresh tick is capped at the loaded age, so the elapsed time can't go
		 * negative. A missing or negative value throws.
		 */
		@Override
		protected void func_70037_a(CompoundNBT compound) {
			super.func_70037_a(compound);
			setLastChannelRefreshTick(Math.min(field_70173_aa,
					readRequiredSavedInt(compound, "LastChannelRefreshTick", "Skilled Mist cloud saved data")),
					"Skilled Mist cloud saved data");
		}

		@Override
		protected void func_213281_b(CompoundNBT compound) {
			super.func_213281_b(compound);
			compound.func_74768_a("LastChannelRefreshTick", getLastChannelRefreshTick("Skilled Mist cloud saved data"));
		}

		private void setLastChannelRefreshTick(int refreshTick, String source) {
			field_70180_af.func_187227_b(LAST_CHANNEL_REFRESH_TICK, requireLastChannelRefreshTick(refreshTick, source));
		}

		private int getLastChannelRefreshTick(String source) {
			return requireLastChannelRefreshTick(field_70180_af.func_187225_a(LAST_CHANNEL_REFRESH_TICK), source);
		}

		private static int requireLastChannelRefreshTick(int refreshTick, String source) {
			// Any negative tick is rejected, including on reads from the synced value.
			if (refreshTick < 0) {
				throw new IllegalStateException(source + " has invalid last channel refresh tick " + refreshTick + ".");
			}
			return refreshTick;
		}
	}

	/**
	 * Controller for a held dust-cube barrage. It does no damage itself: each server tick it moves
	 * to the owner's aim origin, and every 8 held ticks it asks KekkeiJutsuCastHelper to fire one
	 * cube. It finishes on a stop request, after 40 held ticks, after six cubes, when the owner is
	 * gone, or when a shot fails, each time through finishBarrage.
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
		 * cubesFired counts shots made before this controller existed and must be 0..6.
		 */
		public void configure(LivingEntity owner, int slot, String requirementId, int cubesFired) {
			LivingEntity requiredOwner = requireEntityOwner(owner, "Dust Cube barrage configuration");
			configureBase(requiredOwner, requiredOwner.func_213303_ch(), requiredOwner.func_70040_Z(), slot, requirementId);
			this.cubesFired = requireDustCubeBarrageCubesFired(cubesFired, "Dust Cube barrage configuration");
		}

		@Override
		public ElementalJutsuEntity.Element getJutsuElement() {
			return ElementalJutsuEntity.Element.DUST;
		}

		public void requestStop() {
			stopRequested = true;
		}

		/**
		 * Finishes at once on the server instead of waiting for the next tick.
		 */
		public void cancelImmediately() {
			stopRequested = true;
			if (!field_70170_p.field_72995_K && func_70089_S()) {
				finishBarrage();
			}
		}

		@Override
		public void func_70071_h_() {
			try (JutsuEffectContext.Scope iceeramenAreaScope = JutsuEffectContext.enterNativeArea(this)) {
				if (JutsuEffectContext.cancelCurrentNativeArea(this)) {
					return;
				}
				super.func_70071_h_();
				LivingEntity owner = getOwnerLiving();
				// The client only tracks the owner so the renderer draws at the aim point.
				if (field_70170_p.field_72995_K) {
					if (owner != null && owner.func_70089_S()) {
						setJutsuDirection(getOwnerAimDirection(owner));
						Vector3d origin = getOwnerAimOrigin(owner);
						func_70107_b(origin.field_72450_a, origin.field_72448_b, origin.field_72449_c);
					}
					return;
				}
				if (owner == null || !owner.func_70089_S()) {
					finishBarrage();
					return;
				}
				setJutsuDirection(getOwnerAimDirection(owner));
				Vector3d origin = getOwnerAimOrigin(owner);
				func_70107_b(origin.field_72450_a, origin.field_72448_b, origin.field_72449_c);
				// Checked before incrementing, so a stop request takes effect without firing
				// another cube.
				if (stopRequested || heldTicks >= DUST_CUBE_BARRAGE_MAX_TICKS || cubesFired >= DUST_CUBE_BARRAGE_MAX_CUBES) {
					finishBarrage();
					return;
				}
				heldTicks++;
				// Fire one cube every 8 held ticks
				if (heldTicks % DUST_CUBE_BARRAGE_INTERVAL_TICKS == 0 && cubesFired < DUST_CUBE_BARRAGE_MAX_CUBES) {
					if (!KekkeiJutsuCastHelper.fireDustCubeBarrageShot(owner, getSlot(), getRequirementId())) {
						finishBarrage();
						return;
					}
					cubesFired++;
				}
				// Checked again after firing, so the sixth cube or the 40th tick ends the barrage
				// in the same tick.
				if (heldTicks >= DUST_CUBE_BARRAGE_MAX_TICKS || cubesFired >= DUST_CUBE_BARRAGE_MAX_CUBES) {
					finishBarrage();
				}
			}
		}

		/**
		 * Clears the caster's barrage record before removal.
		 */
		private void finishBarrage() {
			KekkeiJutsuCastHelper.finishDustCubeBarrage(getOwnerLiving(), this);
			func_70106_y();
		}

		@Override
		protected void func_70037_a(CompoundNBT compound) {
			super.func_70037_a(compound);
			stopRequested = readRequiredSavedBoolean(compound, "StopRequested", "Dust Cube barrage saved data");
			heldTicks = requireDustCubeBarrageHeldTicks(
					readRequiredSavedInt(compound, "HeldTicks", "Dust Cube barrage saved data"), "Dust Cube barrage saved data");
			cubesFired = requireDustCubeBarrageCubesFired(
					readRequiredSavedInt(compound, "CubesFired", "Dust Cube barrage saved data"), "Dust Cube barrage saved data");
		}

		@Override
		protected void func_213281_b(CompoundNBT compound) {
			super.func_213281_b(compound);
			compound.func_74757_a("StopRequested", stopRequested);
			compound.func_74768_a("HeldTicks", requireDustCubeBarrageHeldTicks(heldTicks, "Dust Cube barrage saved data"));
			compound.func_74768_a("CubesFired", requireDustCubeBarrageCubesFired(cubesFired, "Dust Cube barrage saved data"));
		}

		/**
		 * Saved held ticks must be 0..40 and cubes fired 0..6.
		 */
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
	 * Homing dust cube. Each server tick it steers a little towards the best target, moves up to
	 * 1.35 blocks, and detonates at the first block or target hit, at 12 blocks of travel, or at
	 * 30 ticks of age. Detonation freezes it for 10 ticks while the blast renders, and damages
	 * every valid target within 2.5 blocks once. The client predicts straight flight from the
	 * synced direction, and a Kamui rift can relocate the cube and restart its travel.
	 */
	public static class DustCubeEntity extends BaseKekkeiEntity implements KamuiRiftRelocatable {
		private static final DataParameter<Boolean> DETONATED = EntityDataManager.func_187226_a(DustCubeEntity.class,
				DataSerializers.field_187198_h);
		private static final int KAMUI_RIFT_HOLD_TICKS = 3;
		/**
		 * 32 blocks squared. A larger jump between client ticks is treated as a relocation.
		 */
		private static final double CLIENT_TELEPORT_DISTANCE_SQ = 1024.0;
		/**
		 * Blocks travelled, 0..12. It is sent in spawn data and saved.
		 */
		private double traveledDistance;
		private int detonationTicks;
		private boolean kamuiRiftRelocated;
		/**
		 * Ticks spent paused after rifting, at most 3.
		 */
		private int kamuiRiftHoldTicks;
		private Vector3d clientLastPosition = Vector3d.field_186680_a;
		private boolean clientPositionTracked;

		public DustCubeEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(KekkeiJutsuEntities.DUST_CUBE, world);
		}

		public DustCubeEntity(EntityType<? extends DustCubeEntity> type, World world) {
			super(type, world);
		}

		/**
		 * Launches from 0.76 of the owner's func_70047_e value up and 0.62 blocks forward, aimed
		 * at the target point if one is given and otherwise along the look, at 1.35 blocks per
		 * tick.
		 */
		public void configure(LivingEntity owner, Vector3d target, int slot, String requirementId) {
			LivingEntity requiredOwner = requireEntityOwner(owner, "Dust Cube projectile configuration");
			Vector3d fallbackDirection = requiredOwner.func_70040_Z();
			Vector3d origin = getLaunchPosition(requiredOwner, fallbackDirection);
			Vector3d aimDirection = target == null ? fallbackDirection : target.func_178788_d(origin);
			configureBase(requiredOwner, origin, aimDirection, slot, requirementId);
			func_213317_d(getJutsuDirection().func_186678_a(DUST_CUBE_PROJECTILE_SPEED));
		}

		@Override
		public ElementalJutsuEntity.Element getJutsuElement() {
			return ElementalJutsuEntity.Element.DUST;
		}

		@Override
		protected void func_70088_a() {
			super.func_70088_a();
			field_70180_af.func_187214_a(DETONATED, false);
		}

		/**
		 * After the base fields come motion, distance travelled, the detonated flag and detonation
		 * ticks, in the order readSpawnData reads them.
		 */
		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			super.writeSpawnData(buffer);
			Vector3d syncedMotion = requireFiniteVector(func_213322_ci(), "Dust Cube spawn data motion");
			buffer.writeDouble(syncedMotion.field_72450_a);
			buffer.writeDouble(syncedMotion.field_72448_b);
			buffer.writeDouble(syncedMotion.field_72449_c);
			buffer.writeDouble(requireDustCubeTraveledDistance(traveledDistance, "Dust Cube spawn data"));
			buffer.writeBoolean(isDetonated());
			buffer.writeInt(requireDustCubeDetonationTicks(detonationTicks, "Dust Cube spawn data"));
		}

		@Override
		public void readSpawnData(PacketBuffer buffer) {
			BaseKekkeiEntity.BaseSpawnData baseData = readBaseSpawnData(buffer, "Dust Cube spawn data");
			Vector3d syncedMotion = requireFiniteVector(
					new Vector3d(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
					"Dust Cube spawn data motion");
			double syncedTraveledDistance = requireDustCubeTraveledDistance(buffer.readDouble(), "Dust Cube spawn data");
			boolean syncedDetonated = buffer.readBoolean();
			int syncedDetonationTicks = requireDustCubeDetonationTicks(buffer.readInt(), "Dust Cube spawn data");
			// A cube that has not detonated must carry zero detonation ticks; the load method
			// enforces the same rule.
			if (!syncedDetonated && syncedDetonationTicks != 0) {
				throw new IllegalStateException(
						"Dust Cube spawn data has detonation ticks without a detonation state.");
			}
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Dust Cube spawn data");
			applyBaseSpawnData(baseData);
			func_213317_d(syncedMotion);
			traveledDistance = syncedTraveledDistance;
			detonationTicks = syncedDetonationTicks;
			field_70180_af.func_187227_b(DETONATED, syncedDetonated);
		}

		/**
		 * Each server tick steers, checks range and lifetime, plans the step, checks the
		 * destination, then sweeps for a hit. The rift hold is checked twice: before steering and
		 * again just before the hit sweep.
		 */
		@Override
		public void func_70071_h_() {
			try (JutsuEffectContext.Scope iceeramenAreaScope = JutsuEffectContext.enterNativeArea(this)) {
				if (JutsuEffectContext.cancelCurrentNativeArea(this)) {
					return;
				}
				super.func_70071_h_();
				LivingEntity owner = null;
				if (!field_70170_p.field_72995_K) {
					owner = getOwnerLiving();
					if (JutsuProjectileLifecycle.removeIfInvalid(this, owner)) {
						return;
					}
				}
				// A detonated cube stands still and counts its explosion ticks. Only the server
				// removes it, at 10.
				if (isDetonated()) {
					func_213317_d(Vector3d.field_186680_a);
					detonationTicks++;
					if (!field_70170_p.field_72995_K && detonationTicks >= DUST_CUBE_EXPLOSION_TICKS) {
						func_70106_y();
					}
					return;
				}
				if (field_70170_p.field_72995_K) {
					tickClientProjectileMotion();
					return;
				}
				if (holdForKamuiRift())
					return;
				Vector3d start = func_213303_ch();
				Vector3d direction = getTrackedDirection(owner, start, getJutsuDirection());
				setJutsuDirection(direction);
				// Example: after eight full steps it has travelled 10.8, so the remaining 1.2
				// becomes the step and the cube detonates at exactly 12.
				double remaining = DUST_CUBE_PROJECTILE_RANGE - traveledDistance;
				if (remaining <= 0.0 || field_70173_aa >= DUST_CUBE_MAX_LIFETIME_TICKS) {
					detonate(start);
					return;
				}
				double stepLength = Math.min(DUST_CUBE_PROJECTILE_SPEED, remaining);
				Vector3d intended = start.func_178787_e(direction.func_186678_a(stepLength));
				if (JutsuProjectileLifecycle.removeIfDestinationInvalid(this, intended))
					return;
				if (holdForKamuiRift())
					return;
				Vector3d hitPoint = findProjectileHit(owner, start, intended);
				if (hitPoint != null) {
					detonate(hitPoint);
					return;
				}
				// Travel is capped at 12 so the saved value stays within its validator's range.
				traveledDistance = Math.min(DUST_CUBE_PROJECTILE_RANGE, traveledDistance + stepLength);
				func_70107_b(intended.field_72450_a, intended.field_72448_b, intended.field_72449_c);
				func_213317_d(direction.func_186678_a(DUST_CUBE_PROJECTILE_SPEED));
				if (traveledDistance >= DUST_CUBE_PROJECTILE_RANGE)
					detonate(func_213303_ch());
			}
		}

		/**
		 * Aims at the target's aim point plus half of its motion. Blending 0.9 of the current
		 * heading with 0.1 of the desired one turns the cube at most about 6° per tick, when the
		 * target is off to the side.
		 */
		private Vector3d getTrackedDirection(LivingEntity owner, Vector3d start, Vector3d currentDirection) {
			Vector3d current = safeNormalize(currentDirection, new Vector3d(0, 0, 1));
			LivingEntity target = findTrackingTarget(owner, start, current);
			if (target == null)
				return current;
			Vector3d targetCenter = MultipartCombatTargets.aimPoint(target, start, 0.5)
					.func_178787_e(target.func_213322_ci().func_186678_a(0.5));
			Vector3d desired = safeNormalize(targetCenter.func_178788_d(start), current);
			// Steer gently: mostly keep the current heading, blend in a little of the desired one.
			return safeNormalize(current.func_186678_a(0.9).func_178787_e(desired.func_186678_a(DUST_CUBE_TRACKING_STRENGTH)), current);
		}

		/**
		 * Scores every surface point of each valid candidate up to 12 blocks away and within about
		 * 75.5° of the heading: score = lateral² + 0.05 × distance². A point 10 blocks ahead and 1
		 * off-axis scores about 6, beating one 4 ahead and 3 off-axis at 10.25, so targets near
		 * the axis win over close ones.
		 */
		private LivingEntity findTrackingTarget(LivingEntity owner, Vector3d start, Vector3d direction) {
			AxisAlignedBB trackingArea = func_174813_aQ().func_186662_g(DUST_CUBE_TRACKING_RANGE);
			LivingEntity bestTarget = null;
			double bestScore = Double.MAX_VALUE;
			for (LivingEntity candidate : MultipartCombatTargets.livingEntities(field_70170_p, trackingArea,
					entity -> isValidTarget(owner, entity))) {
				for (AxisAlignedBB surface : MultipartCombatTargets.bounds(candidate)) {
					Vector3d center = MultipartCombatTargets.surfacePoint(candidate, surface, 0.5);
					Vector3d toTarget = center.func_178788_d(start);
					double distanceSquared = toTarget.func_189985_c();
					// 144 is 12 squared, the tracking range. Points almost at the cube's position
					// are skipped to avoid dividing by zero.
					if (distanceSquared < 1.0E-6 || distanceSquared > 144.0)
						continue;
					double distance = Math.sqrt(distanceSquared);
					double forward = direction
							.func_72430_b(toTarget.func_186678_a(1.0 / distance));
					// A cosine of at least 0.25 keeps targets roughly ahead.
					if (forward < 0.25)
						continue;
					double along = toTarget.func_72430_b(direction);
					double lateralSquared = Math.max(0.0, distanceSquared - along * along);
					double score = lateralSquared + distanceSquared * 0.05;
					if (score < bestScore) {
						bestScore = score;
						bestTarget = candidate;
					}
				}
			}
			return bestTarget;
		}

		private void tickClientProjectileMotion() {
			Vector3d position = func_213303_ch();
			// A large jump between ticks means the cube was relocated; restart the client-side flight.
			if (clientPositionTracked && position.func_72436_e(clientLastPosition) > CLIENT_TELEPORT_DISTANCE_SQ) {
				traveledDistance = 0.0;
				field_70173_aa = 0;
			}
			advanceClientProjectileMotion();
			clientLastPosition = func_213303_ch();
			clientPositionTracked = true;
		}

		/**
		 * Moves the client copy along the synced direction by the server's step rule, so the
		 * predicted cube stops at 12 blocks or 30 ticks.
		 */
		private void advanceClientProjectileMotion() {
			Vector3d direction = getJutsuDirection();
			double remaining = DUST_CUBE_PROJECTILE_RANGE - traveledDistance;
			if (remaining <= 0.0 || field_70173_aa >= DUST_CUBE_MAX_LIFETIME_TICKS) {
				func_213317_d(Vector3d.field_186680_a);
				return;
			}
			double stepLength = Math.min(DUST_CUBE_PROJECTILE_SPEED, remaining);
			Vector3d motion = direction.func_186678_a(DUST_CUBE_PROJECTILE_SPEED);
			Vector3d delta = direction.func_186678_a(stepLength);
			traveledDistance += stepLength;
			func_213317_d(motion);
			func_70107_b(func_226277_ct_() + delta.field_72450_a, func_226278_cu_() + delta.field_72448_b,
					func_226281_cx_() + delta.field_72449_c);
		}

		/**
		 * Returns the nearest contact along start→end, or null for a clear step. The first block
		 * collision is taken, then any closer target. Movement-root targets use
		 * MultipartCombatTargets.rayHit with radius 0.58; other targets use their mid-body point
		 * projected onto the segment.
		 */
		private Vector3d findProjectileHit(LivingEntity owner, Vector3d start, Vector3d end) {
			double segmentLength = start.func_72438_d(end);
			double bestDistance = segmentLength + 1.0;
			Vector3d bestPoint = null;
			BlockRayTraceResult blockHit = field_70170_p.func_217299_a(new RayTraceContext(start, end,
					RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, this));
			if (blockHit != null && blockHit.func_216346_c() != RayTraceResult.Type.MISS) {
				bestPoint = blockHit.func_216347_e();
				bestDistance = MathHelper.func_151237_a(bestPoint.func_72438_d(start), 0.0, segmentLength);
			}
			// The search box is grown around the step so targets whose centres lie off the segment
			// are still collected.
			AxisAlignedBB pathBox = new AxisAlignedBB(start, end).func_186662_g(0.9299999999999999);
			for (LivingEntity target : MultipartCombatTargets.livingEntities(field_70170_p, pathBox,
					entity -> isValidTarget(owner, entity))) {
				if (MultipartCombatTargets.isMovementRoot(target)) {
					Vector3d contact = MultipartCombatTargets.rayHit(target, start, end, DUST_CUBE_COLLISION_RADIUS);
					if (contact != null && start.func_72438_d(contact) < bestDistance) {
						bestDistance = start.func_72438_d(contact);
						bestPoint = contact;
					}
					continue;
				}
				Vector3d center = target.func_213303_ch().func_72441_c(0.0, target.func_213302_cg() * 0.5, 0.0);
				double along = projectDistanceToSegment(center, start, end);
				if (along < 0.0 || along > segmentLength || along >= bestDistance)
					continue;
				Vector3d closest = start.func_178787_e(end.func_178788_d(start).func_72432_b().func_186678_a(along));
				// A non-root target is hit when its centre lies within 0.58 plus half its width of
				// the closest segment point.
				if (center.func_72438_d(closest) <= DUST_CUBE_COLLISION_RADIUS + target.func_213311_cf() * 0.5) {
					bestDistance = along;
					bestPoint = closest;
				}
			}
			return bestPoint;
		}

		/**
		 * Runs once per cube. A DeepForest-suppressed impact removes the cube without a blast.
		 * Otherwise the cube pins itself at the impact point and sets the synced flag; on the
		 * server it applies one 24-damage blast. An absorbing area scope removes the cube instead,
		 * and jutsu that DUST may hard-dispel in the box are dispelled before damage.
		 */
		private void detonate(Vector3d point) {
			if (isDetonated())
				return;
			Vector3d center = point == null ? func_213303_ch() : point;
			LivingEntity owner = getOwnerLiving();
			// The suppression check runs before the flag is set, so a suppressed cube never shows
			// a detonation.
			if (field_70170_p instanceof ServerWorld
					&& DeepForestAreaControlSystem.isAreaImpactSuppressed((ServerWorld) field_70170_p, center,
							"dust_primitive_world_cube", owner)) {
				func_70106_y();
				return;
			}
			func_70107_b(center.field_72450_a, center.field_72448_b, center.field_72449_c);
			func_213317_d(Vector3d.field_186680_a);
			detonationTicks = 0;
			field_70180_af.func_187227_b(DETONATED, true);
			if (field_70170_p.field_72995_K)
				return;
			if (owner == null || !owner.func_70089_S()) {
				func_70106_y();
				return;
			}
			double radius = DUST_CUBE_EXPLOSION_RADIUS;
			AxisAlignedBB area = new AxisAlignedBB(center.field_72450_a - radius, center.field_72448_b - radius,
					center.field_72449_c - radius, center.field_72450_a + radius, center.field_72448_b + radius,
					center.field_72449_c + radius);
			try (JutsuEffectContext.Scope cubeScope = JutsuEffectContext.enterArea((ServerWorld) field_70170_p,
					getRequirementId(), func_110124_au(), owner, area, center,
					candidate -> JutsuEffectContext.sphereIntersects(center, radius, candidate))) {
				// If the current area scope absorbs the blast, the cube is removed with no dispel
				// or damage.
				if (JutsuEffectContext.current().tryAbsorb()) {
					func_70106_y();
					return;
				}
				dispelMarkedJutsu(field_70170_p, this, ElementalJutsuEntity.Element.DUST, area);
				for (LivingEntity target : MultipartCombatTargets.livingEntities(field_70170_p, area,
						entity -> isValidTarget(owner, entity))) {
					Vector3d targetCenter = target.func_213303_ch().func_72441_c(0.0, target.func_213302_cg() * 0.5,
							0.0);
					// Movement roots are tested by squared distance against 2.5²; others by centre
					// distance within 2.5 plus half their width. Each target also needs line of
					// effect from the blast centre.
					boolean inside = MultipartCombatTargets.isMovementRoot(target)
							? !(MultipartCombatTargets.distanceSquared(target, center) > radius * radius)
							: !(targetCenter.func_72438_d(center) > radius + target.func_213311_cf() * 0.5);
					if (inside && JutsuRadialCombat.hasAreaLineOfEffect(field_70170_p, center, target)) {
						damage(owner, target, DUST_CUBE_EXPLOSION_DAMAGE,
								ElementalJutsuDamage.forRequirement(getRequirementId(), owner));
					}
				}
			}
		}

		/**
		 * Used by rift relocation, so a relocated cube gets a full 12 blocks and 30 ticks again.
		 */
		void resetTravelForKamuiRift() {
			traveledDistance = 0.0;
			field_70173_aa = 0;
		}

		@Override
		public boolean isKamuiRiftable() {
			return func_70089_S() && !isDetonated();
		}

		/**
		 * After rifting, pauses for up to 3 server ticks, unless the cube has already been
		 * relocated.
		 */
		private boolean holdForKamuiRift() {
			if (kamuiRiftRelocated || kamuiRiftHoldTicks >= KAMUI_RIFT_HOLD_TICKS)
				return false;
			if (!KamuiRift.hasRifted(this))
				return false;
			kamuiRiftHoldTicks++;
			return true;
		}

		/**
		 * Server only. Rejects dead or detonated cubes, then sends the cube along the new
		 * direction at 1.35 blocks per tick with its travel reset.
		 */
		@Override
		public boolean relocateForKamuiRift(LivingEntity caster, Vector3d origin, Vector3d direction, double speed) {
			if (field_70170_p.field_72995_K || !func_70089_S() || isDetonated())
				return false;
			Vector3d flight = safeNormalize(direction, getJutsuDirection());
			kamuiRiftRelocated = true;
			resetTravelForKamuiRift();
			setJutsuDirection(flight);
			func_213317_d(flight.func_186678_a(DUST_CUBE_PROJECTILE_SPEED));
			return true;
		}

		public boolean isDetonated() {
			return field_70180_af.func_187225_a(DETONATED);
		}

		public float getDetonationAge(float partialTicks) {
			return detonationTicks + partialTicks;
		}

		public float getProjectileHalfSize(float partialTicks) {
			return DUST_CUBE_PROJECTILE_SCALE;
		}

		public Vector3d getTargetVec() {
			return func_213303_ch();
		}

		public boolean isTargetLocked() {
			return isDetonated();
		}

		/**
		 * After detonation the size grows from 0.34 to 0.34 + 2.5 = 2.84 over the 10 explosion
		 * ticks, and is at least 0.2.
		 */
		public float getCurrentSize(float partialTicks) {
			return isDetonated() ? Math.max(0.2f, DUST_CUBE_PROJECTILE_SCALE + getExplosionProgress(partialTicks) * 2.5f)
					: getProjectileHalfSize(partialTicks);
		}

		public float getExplosionProgress(float partialTicks) {
			return MathHelper.func_76131_a(getDetonationAge(partialTicks) / 10.0f, 0.0f, 1.0f);
		}

		private static Vector3d getLaunchPosition(LivingEntity owner, Vector3d fallbackDirection) {
			LivingEntity requiredOwner = requireEntityOwner(owner, "Dust Cube launch position");
			Vector3d direction = safeNormalize(requiredOwner.func_70040_Z(), fallbackDirection);
			return requiredOwner.func_213303_ch().func_72441_c(0.0, requiredOwner.func_70047_e() * 0.76, 0.0)
					.func_178787_e(direction.func_186678_a(0.62));
		}

		/**
		 * Travel, detonation ticks and the flag are required and checked against each other.
		 * KamuiRiftRelocated is optional and reads as false when absent.
		 */
		@Override
		protected void func_70037_a(CompoundNBT compound) {
			super.func_70037_a(compound);
			double savedTraveledDistance = requireDustCubeTraveledDistance(
					readRequiredSavedDouble(compound, "TraveledDistance", "Dust Cube saved data"),
					"Dust Cube saved data");
			int savedDetonationTicks = requireDustCubeDetonationTicks(
					readRequiredSavedInt(compound, "DetonationTicks", "Dust Cube saved data"),
					"Dust Cube saved data");
			boolean detonated = readRequiredSavedBoolean(compound, "Detonated", "Dust Cube saved data");
			if (!detonated && savedDetonationTicks != 0) {
				throw new IllegalStateException(
						"Dust Cube saved data has detonation ticks without a detonation state.");
			}
			traveledDistance = savedTraveledDistance;
			detonationTicks = savedDetonationTicks;
			field_70180_af.func_187227_b(DETONATED, detonated);
			kamuiRiftRelocated = compound.func_74767_n("KamuiRiftRelocated");
		}

		@Override
		protected void func_213281_b(CompoundNBT compound) {
			super.func_213281_b(compound);
			compound.func_74780_a("TraveledDistance",
					requireDustCubeTraveledDistance(traveledDistance, "Dust Cube saved data"));
			compound.func_74768_a("DetonationTicks",
					requireDustCubeDetonationTicks(detonationTicks, "Dust Cube saved data"));
			compound.func_74757_a("Detonated", isDetonated());
			if (kamuiRiftRelocated)
				compound.func_74757_a("KamuiRiftRelocated", true);
		}

		/**
		 * Allows an overshoot up to 12.000001 for rounding, then clamps to 12.
		 */
		private static double requireDustCubeTraveledDistance(double distance, String source) {
			if (!Double.isFinite(distance) || distance < 0.0 || distance > 12.000001) {
				throw new IllegalStateException(source + " has invalid traveled distance " + distance + ".");
			}
			return Math.min(distance, DUST_CUBE_PROJECTILE_RANGE);
		}

		private static int requireDustCubeDetonationTicks(int ticks, String source) {
			if (ticks < 0 || ticks > DUST_CUBE_EXPLOSION_TICKS) {
				throw new IllegalStateException(source + " has invalid detonation ticks " + ticks + ".");
			}
			return ticks;
		}
	}

	/**
	 * Channelled beam with three profiles: the dust cylinder, which has up to three parallel
	 * components depending on upgrade tier; the tapering dust drill; and the Golden Wheel, which
	 * holds a five-orb reservation. The server charges for 42 held ticks, then extends to 30
	 * blocks, dispels, scans for clashes and damages on fixed intervals, while the client only
	 * follows the owner's aim. It ends through finishBeam, or through finishFromClash when
	 * DustBeamClashService drives it; a Golden Wheel fades its aperture for 8 ticks before
	 * removal.
	 */
	public static class DustBeamEntity extends BaseKekkeiEntity {
		/**
		 * Synced length at which the beam meets a block, 0.4..30. The client uses it to cut the
		 * beam at walls.
		 */
		private static final DataParameter<Float> BLOCK_HIT_LENGTH = EntityDataManager
				.func_187226_a(DustBeamEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> CLASH_LENGTH = EntityDataManager.func_187226_a(DustBeamEntity.class,
				DataSerializers.field_187193_c);
		private static final DataParameter<Boolean> CLASH_CONTROLLED = EntityDataManager
				.func_187226_a(DustBeamEntity.class, DataSerializers.field_187198_h);
		/**
		 * -1 means no fade; 0..8 counts the Golden Wheel aperture fade.
		 */
		private static final DataParameter<Integer> GOLDEN_APERTURE_FADE = EntityDataManager
				.func_187226_a(DustBeamEntity.class, DataSerializers.field_187192_b);
		private BeamProfile beamProfile = BeamProfile.DUST_CYLINDER;
		private TenseiganTruthSeekingOrbSystem.Reservation goldenWheelOrbReservation;
		private int goldenWheelOrbMask;
		private boolean goldenWheelReservationResolved;
		private boolean stopRequested;
		/**
		 * Damage taken while channelling, capped at 50. Reaching 50 breaks the beam.
		 */
		private float interruptionDamageTaken;
		private int heldTicks;
		private int upgradeTier;
		/**
		 * NPC channel length, 50..200 ticks, 200 by default.
		 */
		private int npcChannelTicks = DUST_BEAM_NPC_CHANNEL_TICKS;
		private int npcTargetId = -1;
		private UUID npcTargetUuid;
		/**
		 * Positive while clash-controlled and 0 otherwise; load and save enforce this pairing.
		 */
		private int clashSessionId;
		/**
		 * The last block trace, reused by resolveBlockHitLength when nothing that matters has
		 * changed.
		 */
		private Vector3d cachedBlockTraceOrigin;
		private Vector3d cachedBlockTraceDirection;
		private double cachedBlockTraceLength = DUST_BEAM_RANGE;
		private int cachedBlockTraceTick = Integer.MIN_VALUE;

		public DustBeamEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(KekkeiJutsuEntities.DUST_BEAM, world);
		}

		public DustBeamEntity(EntityType<? extends DustBeamEntity> type, World world) {
			super(type, world);
		}

		public void configure(LivingEntity owner, int slot, String requirementId, boolean drillVariant) {
			configure(owner, slot, requirementId, drillVariant ? BeamProfile.DUST_DRILL : BeamProfile.DUST_CYLINDER);
		}

		/**
		 * Golden Wheel is refused here because it needs a reservation; configureGoldenWheel
		 * handles it.
		 */
		public void configure(LivingEntity owner, int slot, String requirementId, BeamProfile beamProfile) {
			BeamProfile requiredProfile = requireBeamProfile(beamProfile,
					"Dust Beam configuration");
			if (requiredProfile == BeamProfile.GOLDEN_WHEEL) {
				throw new IllegalArgumentException("Golden Wheel must be configured with an orb reservation.");
			}
			configureProfile(owner, slot, requirementId, requiredProfile);
		}

		/**
		 * Origin at 0.74 of the owner's func_70047_e value. Only the dust cylinder takes an
		 * upgrade tier; the other profiles keep 0, which requireDustBeamUpgradeTier requires of
		 * them.
		 */
		private void configureProfile(LivingEntity owner, int slot, String requirementId,
				BeamProfile beamProfile) {
			LivingEntity requiredOwner = KekkeiJutsuEntities.requireEntityOwner(owner,
					"Dust Beam configuration");
			Vector3d origin = requiredOwner.func_213303_ch().func_72441_c(0.0, requiredOwner.func_70047_e() * 0.74, 0.0);
			configureBase(requiredOwner, origin, requiredOwner.func_70040_Z(), slot, requirementId);
			this.beamProfile = requireBeamProfile(beamProfile,
					"Dust Beam configuration");
			this.upgradeTier = this.beamProfile == BeamProfile.DUST_CYLINDER
					? KekkeiJutsuEntities.snapshotUpgradeTier(requiredOwner, requirementId) : 0;
		}

		/**
		 * Requires a reservation owned by this caster, holding exactly five orb indices, and still
		 * active. The mask must then have exactly five bits set.
		 */
		public void configureGoldenWheel(LivingEntity owner, int slot, String requirementId,
				TenseiganTruthSeekingOrbSystem.Reservation reservation) {
			LivingEntity requiredOwner = KekkeiJutsuEntities.requireEntityOwner(owner,
					"Golden Wheel configuration");
			if (reservation == null || !requiredOwner.func_110124_au().equals(reservation.getOwnerId())
					|| reservation.getOrbIndices().length != 5
					|| !TenseiganTruthSeekingOrbSystem.isReservationActive(requiredOwner, reservation)) {
				throw new IllegalArgumentException("Golden Wheel configuration requires its active five-orb reservation.");
			}
			configureProfile(requiredOwner, slot, requirementId, BeamProfile.GOLDEN_WHEEL);
			goldenWheelOrbReservation = reservation;
			goldenWheelOrbMask = requireGoldenWheelOrbMask(reservation.getOrbMask(), true,
					"Golden Wheel configuration");
			goldenWheelReservationResolved = false;
		}

		public void setNpcChannelTicks(int ticks) {
			npcChannelTicks = requireDustBeamNpcChannelTicks(ticks,
					"Dust Beam NPC channel configuration");
		}

		public void setNpcTarget(LivingEntity target) {
			npcTargetId = target == null ? -1 : target.func_145782_y();
			npcTargetUuid = target == null ? null : target.func_110124_au();
		}

		@Override
		public ElementalJutsuEntity.Element getJutsuElement() {
			return beamProfile.getElement();
		}

		/**
		 * Returns false for every element, so dispel passes leave beams alone.
		 */
		@Override
		public boolean canBeDispelledBy(ElementalJutsuEntity.Element element) {
			return false;
		}

		/**
		 * A server beam registers with DustBeamRegistry when it enters the world and removes
		 * itself if registration is refused. Leaving the world unregisters it.
		 */
		@Override
		public void onAddedToWorld() {
			super.onAddedToWorld();
			if (!field_70170_p.field_72995_K && !DustBeamRegistry.register(this)) {
				func_70106_y();
			}
		}

		@Override
		public void onRemovedFromWorld() {
			DustBeamRegistry.unregister(this);
			super.onRemovedFromWorld();
		}

		@Override
		protected void func_70088_a() {
			super.func_70088_a();
			field_70180_af.func_187214_a(BLOCK_HIT_LENGTH, 30.0f);
			field_70180_af.func_187214_a(CLASH_LENGTH, 0.0f);
			field_70180_af.func_187214_a(CLASH_CONTROLLED, false);
			field_70180_af.func_187214_a(GOLDEN_APERTURE_FADE, -1);
		}

		/**
		 * Ignored while the aperture fades. Outside a clash the beam finishes at once; in a clash
		 * the flag makes isClashReady return false and the clash service settles it.
		 */
		public void requestStop() {
			if (isGoldenWheelApertureFading()) {
				return;
			}
			stopRequested = true;
			if (!field_70170_p.field_72995_K && func_70089_S() && !DustBeamClashService.isBeamParticipant(this)) {
				finishBeam();
			}
		}

		public void cancelImmediately() {
			requestStop();
		}

		/**
		 * Returns true only when this hit brings the total to 50. Example: 30 then 25 caps at 50
		 * and ends the beam; for a clash participant the owner's clash is cancelled instead.
		 */
		public boolean recordInterruptionDamage(float damage) {
			if (field_70170_p.field_72995_K || field_70128_L || !func_70089_S()
					|| stopRequested || isGoldenWheelApertureFading() || !Float.isFinite(damage)
					|| damage <= 0.0f) {
				return false;
			}
			interruptionDamageTaken = Math.min(DUST_BEAM_INTERRUPT_DAMAGE, interruptionDamageTaken + damage);
			if (interruptionDamageTaken < DUST_BEAM_INTERRUPT_DAMAGE) {
				return false;
			}
			LivingEntity owner = getOwnerLiving();
			if (owner != null && DustBeamClashService.isBeamParticipant(this)) {
				DustBeamClashService.cancelForOwner(owner);
			} else {
				finishBeam();
			}
			return true;
		}

		/**
		 * A fading Golden Wheel only advances its fade, and the client only updates its pose. The
		 * server clears stale clash control, then finishes on a dead owner, an invalid Golden
		 * Wheel state, the NPC channel length, 200 held ticks, a stop request or failed player
		 * upkeep. Otherwise it increments heldTicks, re-aims, and runs the scheduled work. Clash
		 * participants stop after the validity checks because the clash service drives them.
		 */
		@Override
		public void func_70071_h_() {
			super.func_70071_h_();
			if (isGoldenWheelApertureFading()) {
				if (!field_70170_p.field_72995_K) {
					int fadeTicks = field_70180_af.func_187225_a(GOLDEN_APERTURE_FADE) + 1;
					field_70180_af.func_187227_b(GOLDEN_APERTURE_FADE, fadeTicks);
					if (fadeTicks >= GOLDEN_WHEEL_APERTURE_FADE_TICKS) {
						func_70106_y();
					}
				}
				return;
			}
			if (field_70170_p.field_72995_K) {
				updateClientBeamPose();
				return;
			}
			boolean clashParticipant = DustBeamClashService.isBeamParticipant(this);
			// Clash control without live participation is left-over state, so it is cleared.
			if (isClashControlled() && !clashParticipant) {
				clearClashControl();
			}
			LivingEntity owner = getOwnerLiving();
			if (owner == null || !owner.func_70089_S()) {
				finishBeam();
				return;
			}
			if (isGoldenWheel() && !isGoldenWheelStateValid(owner)) {
				if (clashParticipant) {
					DustBeamClashService.cancelForOwner(owner);
				} else {
					finishBeam();
				}
				return;
			}
			if (clashParticipant) {
				return;
			}
			// NPCs stop at their channel length; every owner stops at 200 held ticks, matching
			// requireDustBeamHeldTicks.
			if (!(owner instanceof ServerPlayerEntity) && heldTicks >= npcChannelTicks) {
				finishBeam();
				return;
			}
			// Checked before the increment, so heldTicks never goes above 200 and the active
			// damage tick stays at most 158.
			if (heldTicks >= 200) {
				finishBeam();
				return;
			}
			if (stopRequested) {
				finishBeam();
				return;
			}
			if (owner instanceof ServerPlayerEntity && !JutsuCombatService.spendModernChakraThrottled(
					(ServerPlayerEntity) owner, beamProfile.getChakraPerTick(), "beam upkeep")) {
				finishBeam();
				return;
			}
			heldTicks++;
			Vector3d origin;
			if (owner instanceof ServerPlayerEntity) {
				origin = getOwnerAimOrigin(owner);
				setJutsuDirection(getOwnerAimDirection(owner));
			} else {
				// NPCs take their aim from getNpcAimDirection, with lead and wobble, and the
				// origin is pushed 0.72 blocks along it.
				setJutsuDirection(getNpcAimDirection(owner));
				origin = owner.func_213303_ch().func_72441_c(0.0, owner.func_70047_e() * 0.74, 0.0)
						.func_178787_e(this.direction.func_186678_a(0.72));
			}
			Vector3d beamDirection = getJutsuDirection();
			double range = getBeamRange();
			double radius = getDamageRadius();
			// The beam charges for 42 ticks before it can dispel, clash, hit or glow at its endpoint.
			boolean activeReady = heldTicks >= 42;
			// Schedules by held tick once charged: dispel every 4, clash scan every 2, endpoint
			// glow every 4. Damage follows the profile interval counted from tick 42, so a dust
			// beam first hits at 42, then at 45, 48 and so on.
			boolean dispelDue = activeReady && beamProfile.dispelsJutsu() && heldTicks % DUST_BEAM_DISPEL_INTERVAL_TICKS == 0;
			boolean clashDue = activeReady && heldTicks % DUST_BEAM_CLASH_SCAN_INTERVAL_TICKS == 0;
			int activeDamageTicks = heldTicks - 42;
			boolean damageDue = activeDamageTicks >= 0
					&& activeDamageTicks % beamProfile.getDamageIntervalTicks() == 0;
			boolean endpointDue = activeReady && heldTicks % DUST_BEAM_ENDPOINT_PARTICLE_INTERVAL_TICKS == 0;
			// A fresh block trace is forced on any tick that uses the beam length. A negative
			// result means the destination check removed the beam.
			double blockHitLength = resolveBlockHitLength(origin, beamDirection, range,
					dispelDue || clashDue || damageDue || endpointDue);
			if (blockHitLength < 0) {
				finishBeam();
				return;
			}
			setBlockHitLength(blockHitLength);
			// The active length is the growing server length cut at the nearest block; held tick
			// 45 gives min(15, block-hit length).
			double activeLength = Math.min(getCurrentServerBeamLength(), blockHitLength);
			Vector3d end = origin.func_178787_e(beamDirection.func_186678_a(activeLength));
			func_70107_b(origin.field_72450_a, origin.field_72448_b, origin.field_72449_c);
			try (JutsuEffectContext.Scope iceeramenAreaScope =
					JutsuEffectContext.enterNativeArea(this)) {
				if (JutsuEffectContext.cancelCurrentNativeArea(this)) {
					return;
				}
				AxisAlignedBB area = null;
				AxisAlignedBB plannedDamageArea = damageDue
						? getBeamComponentBounds(origin, beamDirection, activeLength, radius + 1.0)
						: null;
				List<LivingEntity> damageTargets = damageDue
						? MultipartCombatTargets.livingEntities(field_70170_p,
								plannedDamageArea, target -> KekkeiJutsuEntities.isValidTarget(owner, target)
										&& isInsideDamageVolume(target, origin, end))
						: Collections.emptyList();
				// If preflightTargets reports true for the candidates, the beam cancels itself
				// before any effect is applied.
				if (JutsuEffectContext.preflightTargets(damageTargets,
						target -> JutsuRadialCombat.hasAreaLineOfEffect(field_70170_p,
								origin, target))) {
					cancelImmediately();
					return;
				}
				if (activeReady) {
					if (dispelDue) {
						area = getBeamComponentBounds(origin, beamDirection,
								activeLength, radius + 1.0);
						KekkeiJutsuEntities.dispelMarkedJutsuInBeamComponents(field_70170_p, this,
								ElementalJutsuEntity.Element.DUST, origin, end,
								radius + 0.8, area);
					}
					if (clashDue) {
						DustBeamClashService.tryStartClash(this, owner, origin, beamDirection,
								activeLength, radius);
						// Starting a clash hands control to the clash service, so the rest of the
						// tick is skipped.
						if (DustBeamClashService.isBeamParticipant(this)) {
							return;
						}
					}
				}
				if (damageDue) {
					if (area == null) {
						area = plannedDamageArea;
					}
					AxisAlignedBB damageArea = area;
					// Damage per pulse comes from the profile at this active tick and tier, for
					// example 80/7 ≈ 11.43 during active ticks 0..39 for an unupgraded cylinder.
					float authoredDamage = beamProfile.getDamagePerHit(activeDamageTicks,
							getUpgradeTier());
					DamageSource barrierDamageSource = ElementalJutsuDamage
							.forRequirement(getRequirementId(), owner);
					// Barrier hits use the drill's taper from 2.4 to 0.56, or the beam radius for
					// the other profiles.
					double beamStartRadius = isDrillVariant() ? DUST_DRILL_BASE_RADIUS : radius;
					double beamEndRadius = isDrillVariant() ? DUST_DRILL_TIP_RADIUS : radius;
					List<DurableJutsuBarrier> durableBarriers =
							KekkeiJutsuEntities.findPotentialDurableBarriers(field_70170_p, this, damageArea);
					// The barrier pulse is keyed by heldTicks; each pulse damages targets in line
					// of effect and then any barriers the beam crosses.
					DurableJutsuBarrierDamageContext.runPulse(this, heldTicks, () -> {
						for (LivingEntity target : damageTargets) {
							if (!JutsuRadialCombat.hasAreaLineOfEffect(field_70170_p,
									origin, target)) {
								continue;
							}
							KekkeiJutsuEntities.damage(owner, target, authoredDamage,
									ElementalJutsuDamage.forRequirement(getRequirementId(),
											owner));
						}
						damageDurableBarriersInBeam(durableBarriers, barrierDamageSource,
								authoredDamage, origin, end, beamStartRadius, beamEndRadius);
					});
				}
				// The glow appears only once the beam tip has reached a block short of full range.
				if (endpointDue && field_70170_p instanceof ServerWorld && hasReachedBlockCollision(activeLength, blockHitLength, range)) {
					spawnEndpointGlow((ServerWorld) field_70170_p, origin, beamDirection, activeLength);
				}
			}
		}

		/**
		 * The client pose mirrors the server: players use their aim origin and look, other owners
		 * the NPC aim.
		 */
		private void updateClientBeamPose() {
			LivingEntity owner = getOwnerLiving();
			if (owner == null || !owner.func_70089_S()) {
				return;
			}
			Vector3d origin;
			if (owner instanceof PlayerEntity) {
				origin = getOwnerAimOrigin(owner);
				setJutsuDirection(getOwnerAimDirection(owner));
			} else {
				setJutsuDirection(getNpcAimDirection(owner));
				origin = owner.func_213303_ch().func_72441_c(0.0, owner.func_70047_e() * 0.74, 0.0)
						.func_178787_e(direction.func_186678_a(0.72));
			}
			func_70107_b(origin.field_72450_a, origin.field_72448_b, origin.field_72449_c);
		}

		/**
		 * Deferred while a clash owns the beam or the aperture fades. Releases the Golden Wheel
		 * reservation once, gives players the 800-tick cooldown plus sibling beam cooldowns,
		 * clears the caster's beam record, then removes or fades the entity.
		 */
		private void finishBeam() {
			if (DustBeamClashService.isBeamParticipant(this)) {
				return;
			}
			if (isGoldenWheelApertureFading()) {
				return;
			}
			LivingEntity owner = getOwnerLiving();
			finishGoldenWheelReservation(owner);
			if (owner instanceof ServerPlayerEntity) {
				JutsuCombatService.finishModernChannel((ServerPlayerEntity) owner,
						getRequirementId(), getSlot(), DUST_BEAM_COOLDOWN_TICKS);
				KekkeiJutsuCastHelper.applySiblingBeamCooldowns((ServerPlayerEntity) owner,
						getRequirementId());
			}
			KekkeiJutsuCastHelper.clearDustBeam(owner, this);
			finishOrRemoveVisual();
		}

		/**
		 * Path used by the clash service. applyCooldown decides whether players get the cooldowns.
		 */
		public void finishFromClash(boolean applyCooldown) {
			if (isGoldenWheelApertureFading()) {
				return;
			}
			LivingEntity owner = getOwnerLiving();
			finishGoldenWheelReservation(owner);
			clearClashControl();
			if (applyCooldown && owner instanceof ServerPlayerEntity) {
				JutsuCombatService.finishModernChannel((ServerPlayerEntity) owner,
						getRequirementId(), getSlot(), DUST_BEAM_COOLDOWN_TICKS);
				KekkeiJutsuCastHelper.applySiblingBeamCooldowns((ServerPlayerEntity) owner,
						getRequirementId());
			}
			KekkeiJutsuCastHelper.clearDustBeam(owner, this);
			finishOrRemoveVisual();
		}

		/**
		 * A Golden Wheel switches to the fade state with zero motion instead of being removed now;
		 * the tick removes it after 8 fade ticks.
		 */
		private void finishOrRemoveVisual() {
			if (!isGoldenWheel()) {
				func_70106_y();
				return;
			}
			stopRequested = true;
			func_213317_d(Vector3d.field_186680_a);
			field_70180_af.func_187227_b(GOLDEN_APERTURE_FADE, 0);
		}

		public boolean isDrillVariant() {
			return beamProfile == BeamProfile.DUST_DRILL;
		}

		public boolean isGoldenWheel() {
			return beamProfile == BeamProfile.GOLDEN_WHEEL;
		}

		public boolean isGoldenWheelApertureFading() {
			return isGoldenWheel() && field_70180_af.func_187225_a(GOLDEN_APERTURE_FADE) >= 0;
		}

		/**
		 * Alpha is 1 − (fade + partial) / 8, so fade tick 4 gives 0.5.
		 */
		public float getGoldenWheelApertureFadeAlpha(float partialTicks) {
			if (!isGoldenWheelApertureFading()) {
				return 1.0f;
			}
			return MathHelper.func_76131_a(
					1.0f - (field_70180_af.func_187225_a(GOLDEN_APERTURE_FADE) + partialTicks) / 8.0f, 0.0f,
					1.0f);
		}

		public BeamProfile getBeamProfile() {
			return beamProfile;
		}

		public int getUpgradeTier() {
			return KekkeiJutsuEntities.requireKekkeiUpgradeTier(upgradeTier,
					"Dust Beam runtime upgrade tier");
		}

		/**
		 * Only the dust cylinder can have more than one component; the count comes from
		 * KekkeiJutsuCombatProfiles.
		 */
		public int getBeamComponentCount() {
			if (beamProfile != BeamProfile.DUST_CYLINDER) {
				return 1;
			}
			return KekkeiJutsuEntities.getDustCylinderComponentCount(getUpgradeTier());
		}

		public double getBeamComponentRadius() {
			if (beamProfile != BeamProfile.DUST_CYLINDER) {
				return getDamageRadius();
			}
			return KekkeiJutsuEntities.getDustCylinderComponentRadius(getUpgradeTier());
		}

		public Vector3d getBeamComponentOffset(int componentIndex) {
			return getBeamComponentOffset(componentIndex, getJutsuDirection());
		}

		public Vector3d getBeamComponentOrigin(int componentIndex) {
			return getBeamOrigin().func_178787_e(getBeamComponentOffset(componentIndex));
		}

		/**
		 * Largest sideways offset by tier: 1.5 at tier 2, 2.0 at tier 3, and 0 otherwise.
		 */
		public double getMaxBeamComponentOffset() {
			switch (getUpgradeTier()) {
				case 2:
					return DUST_TIER_TWO_LATERAL_OFFSET;
				case 3:
					return Math.max(DUST_TIER_THREE_LATERAL_OFFSET, DUST_TIER_THREE_TOP_OFFSET);
				default:
					return 0.0;
			}
		}

		Vector3d getBeamComponentOrigin(Vector3d centralOrigin, Vector3d beamDirection, int componentIndex) {
			return KekkeiJutsuEntities.requireFiniteVector(centralOrigin, "Dust Beam component origin")
					.func_178787_e(getBeamComponentOffset(componentIndex, beamDirection));
		}

		/**
		 * With two components they sit 1.5 blocks to either side. With more, the first two sit 2.0
		 * to either side and every further index sits 2.0 above. An index outside the count
		 * throws.
		 */
		private Vector3d getBeamComponentOffset(int componentIndex, Vector3d beamDirection) {
			int count = getBeamComponentCount();
			if (componentIndex < 0 || componentIndex >= count) {
				throw new IndexOutOfBoundsException("Dust Beam component index must be between 0 and "
						+ (count - 1) + ": " + componentIndex + '.');
			}
			if (count == 1) {
				return Vector3d.field_186680_a;
			}
			Vector3d direction = KekkeiJutsuEntities.safeNormalize(beamDirection, new Vector3d(0.0, 0.0, 1.0));
			Vector3d right = KekkeiJutsuEntities.safeRight(direction);
			if (count == 2) {
				double signedOffset = componentIndex == 0 ? -DUST_TIER_TWO_LATERAL_OFFSET : DUST_TIER_TWO_LATERAL_OFFSET;
				return right.func_186678_a(signedOffset);
			}
			if (componentIndex < 2) {
				double signedOffset = componentIndex == 0 ? -DUST_TIER_THREE_LATERAL_OFFSET : DUST_TIER_THREE_LATERAL_OFFSET;
				return right.func_186678_a(signedOffset);
			}
			Vector3d up = KekkeiJutsuEntities.safeNormalize(right.func_72431_c(direction), new Vector3d(0.0, 1.0, 0.0));
			return up.func_186678_a(DUST_TIER_THREE_TOP_OFFSET);
		}

		public int getBeamProfileId() {
			return beamProfile.getNetworkId();
		}

		public int getGoldenWheelOrbMask() {
			return goldenWheelOrbMask;
		}

		TenseiganTruthSeekingOrbSystem.Reservation getGoldenWheelOrbReservation() {
			return goldenWheelOrbReservation;
		}

		/**
		 * The aperture centre sits 0.08 blocks behind the beam origin.
		 */
		public Vector3d getGoldenWheelApertureCenter() {
			requireGoldenWheelProfile("Golden Wheel aperture center");
			return func_213303_ch().func_178788_d(getGoldenWheelApertureDirection().func_186678_a(0.08));
		}

		public Vector3d getGoldenWheelApertureDirection() {
			requireGoldenWheelProfile("Golden Wheel aperture direction");
			return KekkeiJutsuEntities.safeNormalize(getJutsuDirection(), new Vector3d(0.0, 0.0, 1.0));
		}

		/**
		 * The right axis is the horizontal perpendicular (x, z) → (−z, x). For a vertical beam
		 * that vector is zero and +X is used.
		 */
		public Vector3d getGoldenWheelApertureRight() {
			Vector3d direction = getGoldenWheelApertureDirection();
			return KekkeiJutsuEntities.safeNormalize(new Vector3d(-direction.field_72449_c, 0.0, direction.field_72450_a),
					new Vector3d(1.0, 0.0, 0.0));
		}

		public Vector3d getGoldenWheelApertureUp() {
			Vector3d direction = getGoldenWheelApertureDirection();
			return KekkeiJutsuEntities.safeNormalize(getGoldenWheelApertureRight().func_72431_c(direction),
					new Vector3d(0.0, 1.0, 0.0));
		}

		public Vector3d getGoldenWheelApertureWorldTarget(int apertureIndex) {
			return getGoldenWheelApertureWorldTarget(apertureIndex, 0.0F);
		}

		/**
		 * Five points on a circle of radius 0.54, 72° apart. Index 0 starts at −90°, on the
		 * negative up side, and the whole ring turns by the orbit phase; index 1 sits at −18° plus
		 * the phase.
		 */
		public Vector3d getGoldenWheelApertureWorldTarget(int apertureIndex, float partialTicks) {
			if (apertureIndex < 0 || apertureIndex >= 5)
				throw new IndexOutOfBoundsException(
						"Golden Wheel aperture index must be between 0 and 4: " + apertureIndex + ".");
			double angle = Math.PI * 2.0D * apertureIndex / 5.0D - Math.PI / 2.0D + getGoldenWheelApertureOrbitPhase(partialTicks);
			return getGoldenWheelApertureCenter()
					.func_178787_e(getGoldenWheelApertureRight().func_186678_a(Math.cos(angle) * 0.54D))
					.func_178787_e(getGoldenWheelApertureUp().func_186678_a(Math.sin(angle) * 0.54D));
		}

		/**
		 * The phase grows linearly with age plus partial ticks clamped to 0..1.
		 */
		public double getGoldenWheelApertureOrbitPhase(float partialTicks) {
			requireGoldenWheelProfile("Golden Wheel aperture orbit phase");
			float lifecycleTicks = Math.max(0.0F, this.field_70173_aa + MathHelper.func_76131_a(partialTicks, 0.0F, 1.0F));
			return lifecycleTicks * 0.5654866776461628D;
		}

		public LivingEntity getBeamOwner() {
			return getOwnerLiving();
		}

		public Vector3d getBeamOrigin() {
			return func_213303_ch();
		}

		/**
		 * Flushable only while alive, not fading, and clash-ready.
		 */
		public boolean hasInkFlushArea() {
			return !this.field_70128_L && !isGoldenWheelApertureFading() && isClashReady();
		}

		public AxisAlignedBB getInkFlushAreaBounds() {
			return getBeamComponentBounds(getBeamOrigin(), getJutsuDirection(), getCurrentBeamLengthForClash(), getDamageRadius());
		}

		/**
		 * For each component: a cone of the current length from the start radius to the end radius
		 * (the drill tip, or the same radius), plus spheres at both ends.
		 */
		public Predicate<AxisAlignedBB> getInkFlushIntersection() {
			Vector3d axis = safeNormalize(getJutsuDirection(), new Vector3d(0.0D, 0.0D, 1.0D));
			double length = getCurrentBeamLengthForClash();
			double startRadius = getDamageRadius();
			double endRadius = isDrillVariant() ? DUST_DRILL_TIP_RADIUS : startRadius;
			Vector3d[] starts = new Vector3d[getBeamComponentCount()];
			for (int i = 0; i < starts.length; i++)
				starts[i] = getBeamComponentOrigin(getBeamOrigin(), axis, i);
			return candidate -> {
				for (Vector3d start : starts)
					if (JutsuAreaIntersection.cone(start, axis, length, startRadius, endRadius, candidate)
							|| JutsuEffectContext.sphereIntersects(start, startRadius, candidate)
							|| JutsuEffectContext.sphereIntersects(start.func_178787_e(axis.func_186678_a(length)), endRadius, candidate))
						return true;
				return false;
			};
		}

		/**
		 * Ready after the 42-tick charge, without a stop request, and not under clash control.
		 */
		public boolean isClashReady() {
			return this.heldTicks >= 42 && !this.stopRequested && !isClashControlled();
		}

		public double getCurrentBeamLengthForClash() {
			return Math.min(getCurrentServerBeamLength(), getBlockHitLength());
		}

		public double getClashRadius() {
			return getDamageRadius();
		}

		public boolean isClashControlled() {
			return this.field_70180_af.func_187225_a(CLASH_CONTROLLED);
		}

		/**
		 * Validates every argument before storing anything: the session id must be positive and
		 * the length 0.4..30.
		 */
		public void applyClashControl(int sessionId, Vector3d origin, Vector3d direction, double length) {
			int requiredSessionId = requireDustBeamClashSessionId(sessionId, true, "Dust Beam clash control");
			Vector3d requiredOrigin = requireFiniteVector(origin, "Dust Beam clash control origin");
			Vector3d requiredDirection = requireDirection(direction, "Dust Beam clash control direction");
			double requiredLength = requireDustBeamLength(length, "Dust Beam clash control length");
			this.clashSessionId = requiredSessionId;
			func_70107_b(requiredOrigin.field_72450_a, requiredOrigin.field_72448_b, requiredOrigin.field_72449_c);
			setJutsuDirection(requiredDirection);
			this.field_70180_af.func_187227_b(CLASH_LENGTH, (float) requiredLength);
			this.field_70180_af.func_187227_b(CLASH_CONTROLLED, true);
		}

		private void clearClashControl() {
			this.clashSessionId = 0;
			this.field_70180_af.func_187227_b(CLASH_LENGTH, 0.0F);
			this.field_70180_af.func_187227_b(CLASH_CONTROLLED, false);
		}

		/**
		 * Client length: the clash length when clash-controlled; otherwise 1 block up to age 40,
		 * then growing to 30 by age 50, cut at the synced block-hit length. Age 45 gives 15
		 * blocks. It uses entity age, while the server uses held ticks.
		 */
		public float getBeamLength(float partialTicks) {
			if (isClashControlled()) {
				return MathHelper.func_76131_a(this.field_70180_af.func_187225_a(CLASH_LENGTH), 0.4F, (float) getBeamRange());
			}
			float age = this.field_70173_aa + partialTicks;
			if (age <= 40.0F)
				return 1.0F;
			double extendedLength = MathHelper.func_151237_a((age - 40.0F) / 10.0F * getBeamRange(), 1.0D, getBeamRange());
			return (float) MathHelper.func_151237_a(Math.min(extendedLength, getBlockHitLength()), 0.4D, getBeamRange());
		}

		/**
		 * The radius grows from 45% to 100% of the damage radius over 40 ticks; age 20 gives
		 * 72.5%.
		 */
		public float getBeamRadius(float partialTicks) {
			float age = this.field_70173_aa + partialTicks;
			float charge = MathHelper.func_76131_a(age / 40.0F, 0.0F, 1.0F);
			return (float) (getDamageRadius() * (0.45D + charge * 0.55D));
		}

		public float getChargeProgress(float partialTicks) {
			return MathHelper.func_76131_a((this.field_70173_aa + partialTicks) / 40.0F, 0.0F, 1.0F);
		}

		public double getBeamRange() {
			return DUST_BEAM_RANGE;
		}

		/**
		 * Sends one burst per component at its tip. Drill tips take the taper radius at the tip,
		 * and the radius is clamped to 0.05..32.
		 */
		private void spawnEndpointGlow(ServerWorld serverWorld, Vector3d origin, Vector3d direction, double activeLength) {
			if (serverWorld == null || origin == null)
				return;
			Vector3d dir = safeNormalize(direction, new Vector3d(0.0D, 0.0D, 1.0D));
			double length = MathHelper.func_151237_a(activeLength, 0.4D, getBeamRange());

			for (int componentIndex = 0; componentIndex < getBeamComponentCount(); componentIndex++) {
				Vector3d start = getBeamComponentOrigin(origin, dir, componentIndex);
				Vector3d tip = start.func_178787_e(dir.func_186678_a(length));
				double radius = isDrillVariant() ? getDrillRadiusAt(tip, start, start.func_178787_e(dir.func_186678_a(getBeamRange())))
						: getBeamComponentRadius();
				// The seed mixes entity id, age and component index, so bursts differ between
				// beams, ticks and components.
				int seed = (func_145782_y() * 73428767) ^ (this.field_70173_aa * 92821) ^ (componentIndex * 8191);
				JutsuVisualBurstNetwork.send(serverWorld, 28, tip, dir, (float) MathHelper.func_151237_a(radius, 0.05D, 32.0D),
						this.beamProfile.getNetworkId(), seed, 96.0D);
			}
		}

		/**
		 * True when a block stops the beam at least 0.12 short of range and the active length is
		 * within 0.18 of that point.
		 */
		private boolean hasReachedBlockCollision(double activeLength, double blockHitLength, double range) {
			return blockHitLength < range - 0.12D && activeLength >= blockHitLength - 0.18D;
		}

		/**
		 * The cached length is reused only when no fresh trace is forced, it is from this or the
		 * previous held tick, the origin has moved at most 0.1 blocks, and the direction has
		 * turned at most about 1.8° (dot ≥ 0.9995). Otherwise each component is traced to full
		 * range and the shortest hit, clamped to 0.4..30, is kept.
		 */
		private double resolveBlockHitLength(Vector3d origin, Vector3d direction, double range, boolean forceFresh) {
			Vector3d dir = safeNormalize(direction, new Vector3d(0.0D, 0.0D, 1.0D));
			if (!forceFresh && this.cachedBlockTraceOrigin != null && this.cachedBlockTraceDirection != null && this.cachedBlockTraceTick != Integer.MIN_VALUE
					&& this.heldTicks - this.cachedBlockTraceTick <= 1 && this.cachedBlockTraceOrigin.func_72436_e(origin) <= 0.01D
					&& this.cachedBlockTraceDirection.func_72430_b(dir) >= 0.9995D)
				return this.cachedBlockTraceLength;
			double shortestLength = range;
			for (int componentIndex = 0; componentIndex < getBeamComponentCount(); componentIndex++) {
				Vector3d componentOrigin = getBeamComponentOrigin(origin, dir, componentIndex);
				Vector3d componentEnd = componentOrigin.func_178787_e(dir.func_186678_a(range));
				// If any component's far end fails the destination check, -1 tells the tick to
				// finish the beam.
				if (JutsuProjectileLifecycle.removeIfDestinationInvalid(this, componentEnd))
					return -1.0D;
				BlockRayTraceResult blockHit = this.field_70170_p.func_217299_a(new RayTraceContext(componentOrigin, componentEnd,
						RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, this));
				if (blockHit != null && blockHit.func_216346_c() != RayTraceResult.Type.MISS)
					shortestLength = Math.min(shortestLength,
							MathHelper.func_151237_a(blockHit.func_216347_e().func_72438_d(componentOrigin), 0.4D, range));
			}
			cacheBlockTrace(origin, dir, shortestLength);
			return this.cachedBlockTraceLength;
		}

		private void cacheBlockTrace(Vector3d origin, Vector3d direction, double length) {
			this.cachedBlockTraceOrigin = origin;
			this.cachedBlockTraceDirection = direction;
			this.cachedBlockTraceLength = length;
			this.cachedBlockTraceTick = this.heldTicks;
		}

		/**
		 * Server length from heldTicks: 1 block through tick 40, then 3 more blocks per tick,
		 * reaching 30 at tick 50.
		 */
		private double getCurrentServerBeamLength() {
			if (this.heldTicks <= DUST_BEAM_WAIT_TICKS)
				return 1.0D;
			return MathHelper.func_151237_a((this.heldTicks - DUST_BEAM_WAIT_TICKS) / 10.0D * getBeamRange(), 1.0D, getBeamRange());
		}

		private double getBlockHitLength() {
			return MathHelper.func_76131_a(this.field_70180_af.func_187225_a(BLOCK_HIT_LENGTH), 0.4F, (float) getBeamRange());
		}

		/**
		 * Writes the synced value only when it changes by more than 0.001, to limit sync traffic.
		 * The length must be 0.4..30.
		 */
		private void setBlockHitLength(double length) {
			float next = (float) requireDustBeamLength(length, "Dust Beam block-hit length");
			if (Math.abs(this.field_70180_af.func_187225_a(BLOCK_HIT_LENGTH).floatValue() - next) > 0.001F)
				this.field_70180_af.func_187227_b(BLOCK_HIT_LENGTH, next);
		}

		/**
		 * 2.4 for the drill, a tiered value from KekkeiJutsuCombatProfiles for the cylinder, and
		 * 2.025 for the Golden Wheel.
		 */
		private double getDamageRadius() {
			return isDrillVariant() ? DUST_DRILL_BASE_RADIUS : this.beamProfile == BeamProfile.DUST_CYLINDER ? getDustCylinderComponentRadius(getUpgradeTier()) : DUST_BEAM_RADIUS;
		}

		/**
		 * Leads the target by four ticks of its motion at 0.58 of its func_213302_cg height and
		 * adds wobble. A MobEntity owner is also turned towards that point. Without a live target
		 * the current direction is kept.
		 */
		private Vector3d getNpcAimDirection(LivingEntity owner) {
			LivingEntity target = getNpcTarget();
			if (target != null && target.func_70089_S()) {
				Vector3d origin = owner.func_213303_ch().func_72441_c(0.0D, owner.func_70047_e() * 0.74D, 0.0D);
				Vector3d targetCenter = target.func_213303_ch().func_72441_c(0.0D, target.func_213302_cg() * 0.58D, 0.0D)
						.func_178787_e(target.func_213322_ci().func_186678_a(4.0D));
				targetCenter = applyNpcAimVariance(owner, target, origin, targetCenter);
				if (owner instanceof MobEntity)
					((MobEntity) owner).func_70671_ap().func_75650_a(targetCenter.field_72450_a, targetCenter.field_72448_b,
							targetCenter.field_72449_c, 45.0F, 45.0F);
				return safeNormalize(targetCenter.func_178788_d(origin), owner.func_70040_Z());
			}
			return safeNormalize(getJutsuDirection(), owner.func_70040_Z());
		}

		/**
		 * Amplitude is 0.2 + 0.016 × distance, clamped to 0.26..0.68, and ×1.18 for dust
		 * specialists: 0.52 at 20 blocks, 0.26 at 3 blocks. Sideways wobble follows sin(phase);
		 * vertical wobble follows cos(0.77 × phase) at 55% of the amplitude. The phase mixes owner
		 * age with this entity's id, so two beams differ.
		 */
		private Vector3d applyNpcAimVariance(LivingEntity owner, LivingEntity target, Vector3d origin, Vector3d targetCenter) {
			Vector3d direction = safeNormalize(targetCenter.func_178788_d(origin), owner.func_70040_Z());
			Vector3d right = safeNormalize(new Vector3d(direction.field_72449_c, 0.0D, -direction.field_72450_a),
					new Vector3d(1.0D, 0.0D, 0.0D));
			Vector3d up = safeNormalize(right.func_72431_c(direction), new Vector3d(0.0D, 1.0D, 0.0D));
			double distance = Math.sqrt(Math.max(0.0D, owner.func_70068_e(target)));
			double amplitude = MathHelper.func_151237_a(0.2D + distance * 0.016D, 0.26D, 0.68D);
			if (owner instanceof ShinobiNpcEntity.CustomEntity
					&& ShinobiNpcCombatBrain.isDustSpecialist((ShinobiNpcEntity.CustomEntity) owner))
				amplitude *= 1.18D;
			double phase = owner.field_70173_aa * 0.21D + func_145782_y() * 0.73D;
			return targetCenter.func_178787_e(right.func_186678_a(Math.sin(phase) * amplitude))
					.func_178787_e(up.func_186678_a(Math.cos(phase * 0.77D) * amplitude * 0.55D));
		}

		/**
		 * Looks the target up by id first and accepts it only when the UUID matches. On the server
		 * it falls back to the UUID and updates the stored id.
		 */
		private LivingEntity getNpcTarget() {
			Entity byId = this.npcTargetId < 0 ? null : this.field_70170_p.func_73045_a(this.npcTargetId);
			if (byId instanceof LivingEntity
					&& (this.npcTargetUuid == null || this.npcTargetUuid.equals(byId.func_110124_au())))
				return (LivingEntity) byId;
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
		 * Tests the target's mid-body point, padded by half the target's width.
		 */
		private boolean isInsideDamageVolume(LivingEntity target, Vector3d origin, Vector3d end) {
			Vector3d center = target.func_213303_ch().func_72441_c(0.0D, target.func_213302_cg() * 0.5D, 0.0D);
			return intersectsBeamComponents(center, target.func_213311_cf() * 0.5D, origin, end);
		}

		/**
		 * True when the point lies within a component's radius plus padding of that component's
		 * segment. For the drill the radius is taken where the point projects onto the segment.
		 */
		private boolean intersectsBeamComponents(Vector3d point, double targetPadding, Vector3d centralOrigin, Vector3d centralEnd) {
			Vector3d direction = safeNormalize(centralEnd.func_178788_d(centralOrigin), getJutsuDirection());
			double length = centralOrigin.func_72438_d(centralEnd);
			for (int componentIndex = 0; componentIndex < getBeamComponentCount(); componentIndex++) {
				Vector3d start = getBeamComponentOrigin(centralOrigin, direction, componentIndex);
				Vector3d end = start.func_178787_e(direction.func_186678_a(length));
				double allowedRadius = isDrillVariant() ? getDrillRadiusAt(point, start, end) : getBeamComponentRadius();
				if (distanceToSegment(point, start, end) <= allowedRadius + targetPadding)
					return true;
			}
			return false;
		}

		/**
		 * Union of the component boxes, each grown by the given radius. With no components it is a
		 * box around the origin.
		 */
		private AxisAlignedBB getBeamComponentBounds(Vector3d centralOrigin, Vector3d direction, double length, double growRadius) {
			AxisAlignedBB bounds = null;
			for (int componentIndex = 0; componentIndex < getBeamComponentCount(); componentIndex++) {
				Vector3d start = getBeamComponentOrigin(centralOrigin, direction, componentIndex);
				Vector3d end = start.func_178787_e(direction.func_186678_a(length));
				AxisAlignedBB component = new AxisAlignedBB(start, end).func_186662_g(growRadius);
				bounds = bounds == null ? component : bounds.func_111270_a(component);
			}
			return bounds == null ? new AxisAlignedBB(centralOrigin, centralOrigin).func_186662_g(growRadius) : bounds;
		}

		/**
		 * Each barrier takes at most one hit per pulse, from the first component that intersects
		 * it.
		 */
		private void damageDurableBarriersInBeam(List<DurableJutsuBarrier> barriers, DamageSource damageSource,
				float authoredDamage, Vector3d centralStart, Vector3d centralEnd, double startRadius, double endRadius) {
			if (barriers == null || barriers.isEmpty())
				return;
			Vector3d direction = safeNormalize(centralEnd.func_178788_d(centralStart), getJutsuDirection());
			double length = centralStart.func_72438_d(centralEnd);
			for (DurableJutsuBarrier barrier : barriers) {
				if (barrier == null || !barrier.isDurableBarrierDamageActive())
					continue;
				for (int componentIndex = 0; componentIndex < getBeamComponentCount(); componentIndex++) {
					Vector3d start = getBeamComponentOrigin(centralStart, direction, componentIndex);
					Vector3d end = start.func_178787_e(direction.func_186678_a(length));
					if (barrier.intersectsDamageBeam(start, end, startRadius, endRadius)) {
						barrier.attackDurableBarrier(damageSource, authoredDamage);
						break;
					}
				}
			}
		}

		// Drill radius tapers linearly from 2.4 at the origin to 0.56 at the end.
		private static double getDrillRadiusAt(Vector3d point, Vector3d origin, Vector3d end) {
			Vector3d segment = end.func_178788_d(origin);
			double lengthSq = segment.func_189985_c();
			if (lengthSq < 1.0E-6D)
				return DUST_DRILL_BASE_RADIUS;
			// The projection t is clamped to 0..1; t = 0.5 gives 2.4 − 0.92 = 1.48. A segment of
			// near-zero length returns the base radius.
			double t = MathHelper.func_151237_a(point.func_178788_d(origin).func_72430_b(segment) / lengthSq, 0.0D, 1.0D);
			return DUST_DRILL_BASE_RADIUS + -1.8399999999999999D * t;
		}

		/**
		 * Appends profile id, tier and orb mask as var-ints after the base fields.
		 */
		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			super.writeSpawnData(buffer);
			buffer.func_150787_b(this.beamProfile.getNetworkId());
			buffer.func_150787_b(requireDustBeamUpgradeTier(this.upgradeTier, this.beamProfile, "Dust Beam spawn data"));
			buffer.func_150787_b(requireGoldenWheelOrbMask(this.goldenWheelOrbMask, isGoldenWheel(), "Dust Beam spawn data"));
		}

		/**
		 * Validates the profile id, a tier that only the cylinder may raise, and an orb mask that
		 * fits the profile, and only then applies anything.
		 */
		@Override
		public void readSpawnData(PacketBuffer buffer) {
			BaseSpawnData baseData = readBaseSpawnData(buffer, "Dust Beam spawn data");
			BeamProfile readBeamProfile = BeamProfile.fromNetworkId(buffer.func_150792_a(), "Dust Beam spawn data");
			int readUpgradeTier = requireDustBeamUpgradeTier(buffer.func_150792_a(), readBeamProfile,
					"Dust Beam spawn data");
			int readGoldenWheelOrbMask = requireGoldenWheelOrbMask(buffer.func_150792_a(),
					readBeamProfile == BeamProfile.GOLDEN_WHEEL, "Dust Beam spawn data");
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Dust Beam spawn data");
			applyBaseSpawnData(baseData);
			this.beamProfile = readBeamProfile;
			this.upgradeTier = readUpgradeTier;
			this.goldenWheelOrbMask = readGoldenWheelOrbMask;
		}

		/**
		 * Besides the profile, the load requires StopRequested, HeldTicks, NpcChannelTicks,
		 * NpcTargetId, ClashControlled, ClashSessionId, ClashLength and BlockHitLength.
		 * UpgradeTier, GoldenWheelOrbMask, InterruptionDamageTaken and the aperture fade are
		 * optional, with defaults of 0, 0, 0 and -1.
		 */
		@Override
		protected void func_70037_a(CompoundNBT compound) {
			super.func_70037_a(compound);
			boolean legacyDrillVariant = readRequiredSavedBoolean(compound, "DrillVariant",
					"Dust Beam saved data");
			// Older saves carry only the drill flag; newer ones store the profile id as well.
			this.beamProfile = compound.func_150297_b("BeamProfile", TAG_ANY_NUMERIC)
					? BeamProfile.fromNetworkId(compound.func_74762_e("BeamProfile"),
							"Dust Beam saved data")
					: legacyDrillVariant ? BeamProfile.DUST_DRILL : BeamProfile.DUST_CYLINDER;
			// The drill flag must agree with the profile that was read, so a mismatched save
			// throws.
			if (legacyDrillVariant != isDrillVariant()) {
				throw new IllegalStateException(
						"Dust Beam saved data has conflicting profile and legacy drill metadata.");
			}
			this.upgradeTier = requireDustBeamUpgradeTier(compound.func_150297_b("UpgradeTier", TAG_ANY_NUMERIC)
					? compound.func_74762_e("UpgradeTier")
					: 0, this.beamProfile, "Dust Beam saved data");
			this.goldenWheelOrbMask = requireGoldenWheelOrbMask(
					compound.func_150297_b("GoldenWheelOrbMask", TAG_ANY_NUMERIC)
							? compound.func_74762_e("GoldenWheelOrbMask")
							: 0,
					isGoldenWheel(), "Dust Beam saved data");
			if (isGoldenWheel()) {
				if (!compound.func_150297_b("GoldenWheelOrbReservation", TAG_COMPOUND)) {
					throw new IllegalStateException(
							"Golden Wheel saved data is missing its orb reservation.");
				}
				this.goldenWheelOrbReservation = TenseiganTruthSeekingOrbSystem.Reservation
						.fromNbt(compound.func_74775_l("GoldenWheelOrbReservation"));
				if (!this.goldenWheelOrbReservation.getOwnerId().equals(getJutsuOwnerUuid())
						|| this.goldenWheelOrbReservation.getOrbMask() != this.goldenWheelOrbMask) {
					throw new IllegalStateException(
							"Golden Wheel saved data has mismatched orb reservation metadata.");
				}
				this.goldenWheelReservationResolved = readRequiredSavedBoolean(compound,
						"GoldenWheelReservationResolved", "Golden Wheel saved data");
			}
			this.stopRequested = readRequiredSavedBoolean(compound, "StopRequested",
					"Dust Beam saved data");
			this.interruptionDamageTaken = compound.func_150297_b("InterruptionDamageTaken", TAG_ANY_NUMERIC)
					? requireDustBeamInterruptionDamage(
							compound.func_74760_g("InterruptionDamageTaken"),
							"Dust Beam saved data")
					: 0.0F;
			this.heldTicks = requireDustBeamHeldTicks(
					readRequiredSavedInt(compound, "HeldTicks", "Dust Beam saved data"),
					"Dust Beam saved data");
			this.npcChannelTicks = requireDustBeamNpcChannelTicks(
					readRequiredSavedInt(compound, "NpcChannelTicks",
							"Dust Beam saved data"),
					"Dust Beam saved data");
			this.npcTargetId = requireDustBeamNpcTargetId(
					readRequiredSavedInt(compound, "NpcTargetId",
							"Dust Beam saved data"),
					"Dust Beam saved data");
			this.npcTargetUuid = readSavedNpcTargetUuid(compound, this.npcTargetId, "Dust Beam saved data");
			boolean clashControlled = readRequiredSavedBoolean(compound, "ClashControlled",
					"Dust Beam saved data");
			this.clashSessionId = requireDustBeamClashSessionId(
					readRequiredSavedInt(compound, "ClashSessionId", "Dust Beam saved data"),
					clashControlled, "Dust Beam saved data");
			double clashLength = requireDustBeamClashLength(
					readRequiredSavedDouble(compound, "ClashLength", "Dust Beam saved data"),
					clashControlled, "Dust Beam saved data");
			this.field_70180_af.func_187227_b(CLASH_CONTROLLED, clashControlled);
			this.field_70180_af.func_187227_b(CLASH_LENGTH, (float) clashLength);
			int apertureFadeTicks = compound.func_150297_b("GoldenWheelApertureFadeTicks", TAG_ANY_NUMERIC)
					? compound.func_74762_e("GoldenWheelApertureFadeTicks")
					: -1;
			// Fade ticks must be -1 (no fade) or 0..8.
			if (apertureFadeTicks < -1 || apertureFadeTicks > GOLDEN_WHEEL_APERTURE_FADE_TICKS) {
				throw new IllegalStateException(
						"Dust Beam saved data has invalid Golden Wheel aperture fade ticks "
								+ apertureFadeTicks + ".");
			}
			this.field_70180_af.func_187227_b(GOLDEN_APERTURE_FADE, apertureFadeTicks);
			setBlockHitLength(
					readRequiredSavedDouble(compound, "BlockHitLength", "Dust Beam saved data"));
		}

		/**
		 * Writes the same fields, checking each one again. An NPC target id and UUID must both be
		 * present or both absent, or the save throws.
		 */
		@Override
		protected void func_213281_b(CompoundNBT compound) {
			super.func_213281_b(compound);
			compound.func_74768_a("BeamProfile", this.beamProfile.getNetworkId());
			compound.func_74757_a("DrillVariant", isDrillVariant());
			compound.func_74768_a("UpgradeTier", requireDustBeamUpgradeTier(this.upgradeTier,
					this.beamProfile, "Dust Beam saved data"));
			compound.func_74768_a("GoldenWheelOrbMask", requireGoldenWheelOrbMask(
					this.goldenWheelOrbMask, isGoldenWheel(), "Dust Beam saved data"));
			if (isGoldenWheel()) {
				if (this.goldenWheelOrbReservation == null) {
					throw new IllegalStateException(
							"Golden Wheel saved data requires an orb reservation.");
				}
				compound.func_218657_a("GoldenWheelOrbReservation",
						this.goldenWheelOrbReservation.toNbt());
				compound.func_74757_a("GoldenWheelReservationResolved",
						this.goldenWheelReservationResolved);
			}
			compound.func_74757_a("StopRequested", this.stopRequested);
			compound.func_74776_a("InterruptionDamageTaken", requireDustBeamInterruptionDamage(
					this.interruptionDamageTaken, "Dust Beam saved data"));
			compound.func_74768_a("HeldTicks",
					requireDustBeamHeldTicks(this.heldTicks, "Dust Beam saved data"));
			compound.func_74768_a("NpcChannelTicks", requireDustBeamNpcChannelTicks(
					this.npcChannelTicks, "Dust Beam saved data"));
			int savedNpcTargetId = requireDustBeamNpcTargetId(this.npcTargetId,
					"Dust Beam saved data");
			compound.func_74768_a("NpcTargetId", savedNpcTargetId);
			// A target id of 0 or more requires the UUID; -1 requires that there is none.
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
			boolean clashControlled = isClashControlled();
			compound.func_74768_a("ClashSessionId", requireDustBeamClashSessionId(this.clashSessionId,
					clashControlled, "Dust Beam saved data"));
			compound.func_74757_a("ClashControlled", clashControlled);
			compound.func_74776_a("ClashLength",
					(float) requireDustBeamClashLength(
							this.field_70180_af.func_187225_a(CLASH_LENGTH).floatValue(),
							clashControlled, "Dust Beam saved data"));
			compound.func_74768_a("GoldenWheelApertureFadeTicks",
					this.field_70180_af.func_187225_a(GOLDEN_APERTURE_FADE).intValue());
			compound.func_74780_a("BlockHitLength", requireDustBeamLength(
					this.field_70180_af.func_187225_a(BLOCK_HIT_LENGTH).floatValue(),
					"Dust Beam saved data"));
		}

		/**
		 * Held ticks must be 0..200, matching the tick's cap.
		 */
		private static int requireDustBeamHeldTicks(int heldTicks, String source) {
			if (heldTicks < 0 || heldTicks > 200) {
				throw new IllegalStateException(
						source + " has invalid held ticks " + heldTicks + ".");
			}
			return heldTicks;
		}

		private static float requireDustBeamInterruptionDamage(float damage, String source) {
			if (!Float.isFinite(damage) || damage < 0.0F
					|| damage > DUST_BEAM_INTERRUPT_DAMAGE) {
				throw new IllegalStateException(
						source + " has invalid accumulated interruption damage " + damage + ".");
			}
			return damage;
		}

		/**
		 * NPC channels last 50..200 ticks.
		 */
		private static int requireDustBeamNpcChannelTicks(int ticks, String source) {
			if (ticks < 50 || ticks > 200) {
				throw new IllegalStateException(source + " has invalid NPC channel ticks " + ticks + ".");
			}
			return ticks;
		}

		private static int requireDustBeamNpcTargetId(int targetId, String source) {
			if (targetId < -1) {
				throw new IllegalStateException(source + " has invalid NPC target id " + targetId + ".");
			}
			return targetId;
		}

		/**
		 * Id and UUID must appear together; either one alone throws.
		 */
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

		/**
		 * Clash control requires a positive session id; without it the id must be 0.
		 */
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
		 * Without clash control the length must be zero within 1e-6.
		 */
		private double requireDustBeamClashLength(double length, boolean clashControlled, String source) {
			if (!clashControlled) {
				if (Double.isFinite(length) && Math.abs(length) <= 0.000001D) {
					return 0.0D;
				}
				throw new IllegalStateException(source + " has clash length without clash control.");
			}
			return requireDustBeamLength(length, source + " clash length");
		}

		private double requireDustBeamLength(double length, String source) {
			if (!Double.isFinite(length) || length < 0.4D || length > getBeamRange()) {
				throw new IllegalStateException(source + " has invalid beam length " + length + ".");
			}
			return length;
		}

		private static BeamProfile requireBeamProfile(BeamProfile beamProfile, String source) {
			if (beamProfile == null) {
				throw new IllegalArgumentException(source + " requires a beam profile.");
			}
			return beamProfile;
		}

		private static int requireDustBeamUpgradeTier(int tier, BeamProfile profile, String source) {
			int requiredTier = requireKekkeiUpgradeTier(tier, source);
			if (profile != BeamProfile.DUST_CYLINDER && requiredTier != 0) {
				throw new IllegalStateException(source + " may only upgrade the Dust Cylinder profile, received "
						+ profile + " Tier " + requiredTier + ".");
			}
			return requiredTier;
		}

		/**
		 * False on the client, after the reservation is resolved, or when the orb system, the
		 * reservation or Tenseigan chakra mode is not active.
		 */
		private boolean isGoldenWheelStateValid(LivingEntity owner) {
			if (owner == null || owner.field_70170_p == null || owner.field_70170_p.field_72995_K
					|| this.goldenWheelReservationResolved || this.goldenWheelOrbReservation == null
					|| !TenseiganTruthSeekingOrbSystem.isActive(owner)
					|| !TenseiganTruthSeekingOrbSystem.isReservationActive(owner, this.goldenWheelOrbReservation)) {
				return false;
			}
			return TenseiganChakraModeSystem.isActive(owner);
		}

		/**
		 * Resolves at most once. The flag is set even with a null owner, so later finish calls do
		 * nothing.
		 */
		private void finishGoldenWheelReservation(LivingEntity owner) {
			if (!isGoldenWheel() || this.goldenWheelReservationResolved) {
				return;
			}
			this.goldenWheelReservationResolved = true;
			if (owner != null && this.goldenWheelOrbReservation != null) {
				TenseiganTruthSeekingOrbSystem.finishReservation(owner, this.goldenWheelOrbReservation);
			}
		}

		private void requireGoldenWheelProfile(String source) {
			if (!isGoldenWheel()) {
				throw new IllegalStateException(source + " is only available to Golden Wheel beams.");
			}
		}

		// A Golden Wheel holds exactly five orbs; any other profile holds none.
		private static int requireGoldenWheelOrbMask(int orbMask, boolean goldenWheel, String source) {
			int validMask = 255;
			// Only the low 8 bits may be set. 0b00011111 (31) passes for a Golden Wheel,
			// 0b00001111 (15) has four bits and throws, and any non-zero mask throws for the other
			// profiles.
			if ((orbMask & ~validMask) != 0
					|| goldenWheel && Integer.bitCount(orbMask) != 5
					|| !goldenWheel && orbMask != 0) {
				throw new IllegalArgumentException(source + " has invalid Golden Wheel orb mask "
						+ orbMask + ".");
			}
			return orbMask;
		}

		/**
		 * Each profile carries a network id, element, dispel ability, base damage, damage interval
		 * and chakra per tick. The ids 0, 1 and 2 are sent in spawn data and saves, so they must
		 * stay stable.
		 */
		public enum BeamProfile {
			DUST_CYLINDER(0, Element.DUST, true, 11.428572F, DUST_BEAM_DAMAGE_INTERVAL_TICKS, DUST_BEAM_CHAKRA_PER_TICK),
			DUST_DRILL(1, Element.DUST, true, 11.428572F, DUST_BEAM_DAMAGE_INTERVAL_TICKS, DUST_BEAM_CHAKRA_PER_TICK),
			GOLDEN_WHEEL(2, Element.NONE, false, GOLDEN_WHEEL_DAMAGE_PER_HIT, GOLDEN_WHEEL_DAMAGE_INTERVAL_TICKS, GOLDEN_WHEEL_CHAKRA_PER_TICK);

			private final int networkId;
			private final Element element;
			private final boolean dispelsJutsu;
			private final float damagePerHit;
			private final int damageIntervalTicks;
			private final double chakraPerTick;

			BeamProfile(int networkId, Element element, boolean dispelsJutsu, float damagePerHit,
					int damageIntervalTicks, double chakraPerTick) {
				this.networkId = networkId;
				this.element = element;
				this.dispelsJutsu = dispelsJutsu;
				this.damagePerHit = damagePerHit;
				this.damageIntervalTicks = damageIntervalTicks;
				this.chakraPerTick = chakraPerTick;
			}

			public int getNetworkId() {
				return this.networkId;
			}

			public Element getElement() {
				return this.element;
			}

			public boolean dispelsJutsu() {
				return this.dispelsJutsu;
			}

			/**
			 * The Golden Wheel deals a flat 6 per hit, an upgraded cylinder uses the profile
			 * table, and the drill and tier-0 cylinder use the phased schedule.
			 */
			public float getDamagePerHit(int activeDamageTicks, int upgradeTier) {
				if (this == GOLDEN_WHEEL) {
					return this.damagePerHit;
				}
				if (this == DUST_CYLINDER && upgradeTier > 0) {
					return getUpgradedDustCylinderDamagePerHit(upgradeTier);
				}
				return getDustBeamDamagePerHit(activeDamageTicks);
			}

			public float getDamagePerHit(int activeDamageTicks) {
				return getDamagePerHit(activeDamageTicks, 0);
			}

			public int getDamageIntervalTicks() {
				return this.damageIntervalTicks;
			}

			public double getChakraPerTick() {
				return this.chakraPerTick;
			}

			/**
			 * Searches the values in order; an unknown id throws.
			 */
			public static BeamProfile fromNetworkId(int networkId, String source) {
				for (BeamProfile profile : values()) {
					if (profile.networkId == networkId) {
						return profile;
					}
				}
				throw new IllegalArgumentException(source + " has unknown beam profile id " + networkId + ".");
			}
		}
	}

	/**
	 * Phase schedule by active damage tick: below 40 gives 80/7 ≈ 11.43, below 80 gives 64/6.5 ≈
	 * 9.85, below 120 gives 48/6.5 ≈ 7.38, and otherwise 40/6.5 ≈ 6.15. Ticks outside 0..159
	 * throw; the beam's 200-tick cap keeps it at 158 or below.
	 */
	public static float getDustBeamDamagePerHit(int activeDamageTicks) {
		if (activeDamageTicks < 0 || activeDamageTicks >= DUST_BEAM_ACTIVE_MAX_TICKS) {
			throw new IllegalArgumentException(
					"Dust Beam active damage tick must be between 0 and 159: " + activeDamageTicks + ".");
		}
		if (activeDamageTicks < DUST_BEAM_DAMAGE_PHASE_TICKS) {
			return 80.0F / 7.0F;
		}
		if (activeDamageTicks < 80) {
			return 64.0F / 6.5F;
		}
		if (activeDamageTicks < 120) {
			return 48.0F / 6.5F;
		}
		return 40.0F / 6.5F;
	}

	/**
	 * These three delegate the tiered cylinder values to KekkeiJutsuCombatProfiles.
	 */
	public static float getUpgradedDustCylinderDamagePerHit(int tier) {
		return KekkeiJutsuCombatProfiles.dustCylinderDamagePerHit(tier);
	}

	public static int getDustCylinderComponentCount(int tier) {
		return KekkeiJutsuCombatProfiles.dustCylinderComponentCount(tier);
	}

	public static double getDustCylinderComponentRadius(int tier) {
		return KekkeiJutsuCombatProfiles.dustCylinderComponentRadius(tier);
	}

	/**
	 * Returns the first block hit along the caster's normalised look, starting from their
	 * func_70047_e value above their position and reaching up to range; with no hit it returns the
	 * far end. With no caster it returns the fallback origin, or zero.
	 */
	private static Vector3d rayTraceTarget(LivingEntity caster, double range, Vector3d fallbackOrigin,
			Vector3d fallbackDirection) {
		if (caster == null) {
			return fallbackOrigin == null ? Vector3d.field_186680_a : fallbackOrigin;
		}
		Vector3d eye = caster.func_213303_ch().func_72441_c(0.0D, caster.func_70047_e(), 0.0D);
		Vector3d direction = safeNormalize(caster.func_70040_Z(), fallbackDirection);
		Vector3d end = eye.func_178787_e(direction.func_186678_a(range));
		BlockRayTraceResult blockHit = caster.field_70170_p
				.func_217299_a(new RayTraceContext(eye, end, RayTraceContext.BlockMode.COLLIDER,
						RayTraceContext.FluidMode.NONE, caster));
		if (blockHit != null && blockHit.func_216346_c() != RayTraceResult.Type.MISS) {
			return blockHit.func_216347_e();
		}
		return end;
	}

	/**
	 * Rejects null, dead targets and the owner itself, then targets that collision rules skip.
	 * With an owner it also rejects NPC friendly-fire blocks, village PvP protection, clan-mission
	 * restrictions and targets for which owner.func_184191_r holds. Players are rejected when
	 * func_175149_v holds.
	 */
	static boolean isValidTarget(LivingEntity owner, LivingEntity target) {
		if (target == null || !target.func_70089_S() || target == owner) {
			return false;
		}
		if (JutsuCollisionRules.shouldSkipDirectTarget(owner, target)) {
			return false;
		}
		if (owner != null && ShinobiNpcFriendlyFireSystem.shouldBlockNpcInteraction(owner, target)) {
			return false;
		}
		if (owner != null && ShinobiPartyRelations.shouldBlockVillagePvpProtectionAndNotify(owner, target)) {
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
	 * The key is the prefix plus the owner's entity id; ids of 0 or less throw.
	 */
	private static String getSkilledMistNextDamageKey(LivingEntity owner, String source) {
		LivingEntity requiredOwner = requireEntityOwner(owner, source);
		int ownerId = requiredOwner.func_145782_y();
		if (ownerId <= 0) {
			throw new IllegalStateException(
					source + " requires a positive owner entity id, received " + ownerId + ".");
		}
		return "iceeramen_skilled_mist_next_" + ownerId;
	}

	/**
	 * The stored value must be a whole, non-negative numeric tick. Example with now = 100: expiry
	 * 150 is rewritten to 102 and returns true; 101 or 102 returns true unchanged; 100 or less is
	 * removed and returns false.
	 */
	private static boolean isSkilledMistTargetOnCooldown(CompoundNBT data, String key, long now, String source) {
		if (key == null || !key.startsWith("iceeramen_skilled_mist_next_")) {
			throw new IllegalArgumentException(source + " received invalid target cooldown key: " + key);
		}
		if (!data.func_74764_b(key)) {
			return false;
		}
		if (!data.func_150297_b(key, TAG_ANY_NUMERIC)) {
			throw new IllegalStateException(source + " must store a numeric expiry tick.");
		}
		double value = data.func_74769_h(key);
		// The value is read as a double first, so fractional, negative or non-finite values are
		// caught before the long read.
		if (!Double.isFinite(value) || Math.floor(value) != value || value < 0.0D
				|| value > Long.MAX_VALUE) {
			throw new IllegalStateException(
					source + " must be a non-negative whole tick in long range: " + value + ".");
		}
		long expiresAt = data.func_74763_f(key);
		// Expiry ticks further out than the cooldown window are clamped back to it.
		if (expiresAt > now && expiresAt - now > 2L) {
			data.func_74772_a(key, now + 2L);
			return true;
		}
		if (expiresAt <= now) {
			data.func_82580_o(key);
			return false;
		}
		return true;
	}

	/**
	 * Skips null targets and amounts of 0 or less, and lets PretaChakraAbsorptionSystem stop the
	 * hit. Otherwise it zeroes field_70172_ad before attacking through
	 * ShinobiDamageFeedbackAttribution and restores the old value when the attack reports no
	 * damage.
	 */
	static boolean damage(LivingEntity owner, LivingEntity target, float amount, DamageSource source) {
		if (target == null || amount <= 0)
			return false;
		if (PretaChakraAbsorptionSystem.tryProtectTarget(target, source))
			return false;
		int previousHurtResistantTime = target.field_70172_ad;
		target.field_70172_ad = 0;
		boolean damaged = ShinobiDamageFeedbackAttribution.attack(owner, target, source, amount);
		if (!damaged)
			target.field_70172_ad = previousHurtResistantTime;
		return damaged;
	}

	/**
	 * Restores the target's motion and its field_70133_I flag in finally, so the hit leaves
	 * movement unchanged even if the attack throws.
	 */
	static boolean damageWithoutKnockback(LivingEntity owner, LivingEntity target, float amount, DamageSource source) {
		if (target == null || amount <= 0)
			return false;
		Vector3d previousMotion = target.func_213322_ci();
		boolean previousVelocityChanged = target.field_70133_I;
		boolean damaged = false;
		try {
			damaged = damage(owner, target, amount, source);
			return damaged;
		} finally {
			target.func_213317_d(previousMotion);
			target.field_70133_I = previousVelocityChanged;
		}
	}

	/**
	 * Takes the effective tier for a requirement at cast time and checks it is 0..3. Later tier
	 * changes don't reach a running jutsu.
	 */
	private static int snapshotUpgradeTier(LivingEntity owner, String requirementId) {
		return requireKekkeiUpgradeTier(
				KekkeiJutsuUpgradeService.getEffectiveTier(owner, requirementId),
				"Kekkei jutsu cast upgrade tier");
	}

	/**
	 * Tiers above 3 or below 0 throw with the source name in the message.
	 */
	private static int requireKekkeiUpgradeTier(int tier, String source) {
		if (tier < 0 || tier > 3)
			throw new IllegalStateException(source + " must be between 0 and 3: " + tier + ".");
		return tier;
	}

	static LivingEntity requireEntityOwner(LivingEntity owner, String source) {
		if (owner == null)
			throw new IllegalArgumentException(source + " requires a jutsu owner.");
		return owner;
	}

	static UUID requireOwnerUuid(UUID ownerUuid, String source) {
		if (ownerUuid == null)
			throw new IllegalStateException(source + " is missing jutsu owner metadata.");
		return ownerUuid;
	}

	/**
	 * Server worlds look up by UUID first. Otherwise, or if that fails, the id is used only when
	 * the entity found carries the same UUID, so a reused id can't resolve to the wrong owner.
	 */
	static LivingEntity resolveOwnerLiving(World world, int ownerId, UUID ownerUuid) {
		if (ownerUuid == null)
			return null;
		if (world instanceof ServerWorld) {
			LivingEntity byUuid = JutsuOwnerLifecycle.findLiveLivingOwner((ServerWorld)world, ownerUuid);
			if (byUuid != null)
				return byUuid;
		}
		Entity byId = world != null && ownerId >= 0 ? world.func_73045_a(ownerId) : null;
		return ownerUuid.equals(byId == null ? null : byId.func_110124_au())
				? JutsuOwnerLifecycle.getLiveLivingOwner(world, byId)
				: null;
	}

	/**
	 * Reads the presence flag that writeSpawnData writes; a false flag throws.
	 */
	static UUID readRequiredOwnerUuid(PacketBuffer buffer, String source) {
		if (!buffer.readBoolean())
			throw new IllegalStateException(source + " is missing jutsu owner metadata.");
		return buffer.func_179253_g();
	}

	static UUID readRequiredSavedOwnerUuid(CompoundNBT compound, String source) {
		if (!compound.func_186855_b("Owner"))
			throw new IllegalStateException(source + " is missing jutsu owner metadata.");
		return compound.func_186857_a("Owner");
	}

	/**
	 * Returns null when the compound is null or has no Owner.
	 */
	static UUID readOptionalSavedOwnerUuid(CompoundNBT compound) {
		return compound != null && compound.func_186855_b("Owner") ? compound.func_186857_a("Owner") : null;
	}

	/**
	 * Type id 99 accepts any numeric tag, so a value saved as another numeric type still loads.
	 */
	static int readRequiredSavedInt(CompoundNBT compound, String key, String source) {
		if (!compound.func_150297_b(key, TAG_ANY_NUMERIC))
			throw new IllegalStateException(source + " is missing numeric field " + key + ".");
		return compound.func_74762_e(key);
	}

	/**
	 * Also rejects NaN and infinities.
	 */
	static double readRequiredSavedDouble(CompoundNBT compound, String key, String source) {
		if (!compound.func_150297_b(key, TAG_ANY_NUMERIC))
			throw new IllegalStateException(source + " is missing numeric field " + key + ".");
		double value = compound.func_74769_h(key);
		if (!Double.isFinite(value))
			throw new IllegalStateException(source + " has non-finite numeric field " + key + ".");
		return value;
	}

	static boolean readRequiredSavedBoolean(CompoundNBT compound, String key, String source) {
		if (!compound.func_150297_b(key, TAG_BYTE))
			throw new IllegalStateException(source + " is missing boolean field " + key + ".");
		return compound.func_74767_n(key);
	}

	static String readRequiredSavedString(CompoundNBT compound, String key, String source) {
		if (!compound.func_150297_b(key, TAG_STRING))
			throw new IllegalStateException(source + " is missing string field " + key + ".");
		return compound.func_74779_i(key);
	}

	static Vector3d readRequiredSavedDirection(CompoundNBT compound, String prefix, String source) {
		return requireDirection(new Vector3d(readRequiredSavedDouble(compound, prefix + "X", source),
				readRequiredSavedDouble(compound, prefix + "Y", source),
				readRequiredSavedDouble(compound, prefix + "Z", source)), source + " direction");
	}

	static int requireEntityId(int entityId, String source) {
		if (entityId < 0)
			throw new IllegalStateException(source + " is invalid: " + entityId + ".");
		return entityId;
	}

	/**
	 * Slot 0 is allowed alongside the normal build slots.
	 */
	static int requireKekkeiSlot(int slot, String source) {
		if (slot != 0 && !ShinobiBuildSystem.isNormalSlot(slot))
			throw new IllegalStateException(source + " has invalid jutsu slot " + slot + ".");
		return slot;
	}

	/**
	 * Returns the normalised vector; a squared length below 1e-6 throws.
	 */
	static Vector3d requireDirection(Vector3d vector, String source) {
		if (vector == null || !Double.isFinite(vector.field_72450_a)
				|| !Double.isFinite(vector.field_72448_b)
				|| !Double.isFinite(vector.field_72449_c)
				|| vector.func_189985_c() < 1.0E-6)
			throw new IllegalStateException(source + " is missing a finite direction vector.");
		return vector.func_72432_b();
	}

	static Vector3d requireFiniteVector(Vector3d vector, String source) {
		if (vector == null || !Double.isFinite(vector.field_72450_a)
				|| !Double.isFinite(vector.field_72448_b) || !Double.isFinite(vector.field_72449_c))
			throw new IllegalStateException(source + " is missing a finite vector.");
		return vector;
	}

	/**
	 * Tries the vector, then the fallback, then +Z.
	 */
	static Vector3d safeNormalize(Vector3d vector, Vector3d fallback) {
		if (vector != null && !(vector.func_189985_c() < 1.0E-6))
			return vector.func_72432_b();
		if (fallback != null && !(fallback.func_189985_c() < 1.0E-6))
			return fallback.func_72432_b();
		return new Vector3d(0, 0, 1);
	}

	/**
	 * Delegates the right axis of an aim to KekkeiJutsuAimBasis.
	 */
	static Vector3d safeRight(Vector3d direction) {
		return KekkeiJutsuAimBasis.right(direction);
	}

	/**
	 * Server only. Every elemental jutsu in the box except the source is skipped when DeepForest
	 * covers it or it is protected from this source; otherwise it is dispelled when the policy
	 * allows a hard dispel by the element.
	 */
	private static void dispelMarkedJutsu(World world, Entity source, ElementalJutsuEntity.Element dispelElement, AxisAlignedBB box) {
		if (world == null || world.field_72995_K)
			return;
		for (Entity entity : world.func_175647_a(Entity.class, box,
				entity -> entity != source && entity instanceof ElementalJutsuEntity)) {
			ElementalJutsuEntity jutsu = (ElementalJutsuEntity)entity;
			if (isJutsuProtectedByDeepForest(world, source, jutsu)
					|| shouldProtectJutsuFromDispel(world, source, jutsu))
				continue;
			if (ElementalJutsuDispelPolicy.canHardDispel(jutsu, dispelElement))
				jutsu.dispelJutsu(source);
		}
	}

	/**
	 * Like dispelMarkedJutsu, but the candidate's mid-body point must also be within radius plus
	 * half its width of the segment.
	 */
	private static void dispelMarkedJutsuInBeam(World world, Entity source, ElementalJutsuEntity.Element dispelElement,
			Vector3d start, Vector3d end, double radius, AxisAlignedBB box) {
		if (world == null || world.field_72995_K)
			return;
		for (Entity entity : world.func_175647_a(Entity.class, box,
				entity -> entity != source && entity instanceof ElementalJutsuEntity)) {
			Vector3d center = entity.func_213303_ch().func_72441_c(0, entity.func_213302_cg() * 0.5, 0);
			if (distanceToSegment(center, start, end) > radius + entity.func_213311_cf() * 0.5)
				continue;
			ElementalJutsuEntity jutsu = (ElementalJutsuEntity)entity;
			if (isJutsuProtectedByDeepForest(world, source, jutsu)
					|| shouldProtectJutsuFromDispel(world, source, jutsu))
				continue;
			if (ElementalJutsuDispelPolicy.canHardDispel(jutsu, dispelElement))
				jutsu.dispelJutsu(source);
		}
	}

	/**
	 * A single-component beam uses the plain segment test; a multi-component beam tests every
	 * component. The tick passes damage radius + 0.8, and the cylinder's damage radius equals its
	 * component radius, so the extra padding comes to 0.8.
	 */
	private static void dispelMarkedJutsuInBeamComponents(World world, DustBeamEntity source,
			ElementalJutsuEntity.Element dispelElement, Vector3d centralStart, Vector3d centralEnd, double radius,
			AxisAlignedBB box) {
		if (world == null || world.field_72995_K || source == null)
			return;
		if (source.getBeamComponentCount() == 1) {
			dispelMarkedJutsuInBeam(world, source, dispelElement, centralStart, centralEnd, radius, box);
			return;
		}
		// The padding is floored at 0, so a requested radius below the component radius adds
		// nothing.
		double extraPadding = Math.max(0.0D, radius - source.getBeamComponentRadius());
		for (Entity entity : world.func_175647_a(Entity.class, box,
				candidate -> candidate != source && candidate instanceof ElementalJutsuEntity)) {
			Vector3d center = entity.func_213303_ch().func_72441_c(0, entity.func_213302_cg() * 0.5, 0);
			if (!source.intersectsBeamComponents(center,
					entity.func_213311_cf() * 0.5 + extraPadding,
					centralStart, centralEnd))
				continue;
			ElementalJutsuEntity jutsu = (ElementalJutsuEntity) entity;
			if (isJutsuProtectedByDeepForest(world, source, jutsu)
					|| shouldProtectJutsuFromDispel(world, source, jutsu))
				continue;
			if (ElementalJutsuDispelPolicy.canHardDispel(jutsu, dispelElement))
				jutsu.dispelJutsu(source);
		}
	}

	/**
	 * Protected when the candidate's box intersects any DeepForest area, with this source passed
	 * to the check.
	 */
	private static boolean isJutsuProtectedByDeepForest(World world, Entity source, ElementalJutsuEntity candidate) {
		return world instanceof ServerWorld
				&& candidate instanceof Entity
				&& DeepForestAreaControlSystem.intersectsAny((ServerWorld)world,
					((Entity)candidate).func_174813_aQ(), null, null, source);
	}

	/**
	 * Protects jutsu of the same owner and jutsu whose owners are blocked from NPC interaction
	 * with each other. Without both owner UUIDs nothing is protected.
	 */
	static boolean shouldProtectJutsuFromDispel(World world, Entity source, ElementalJutsuEntity candidate) {
		if (!(world instanceof ServerWorld) || source == null || candidate == null)
			return false;
		UUID sourceOwnerId = source instanceof ElementalJutsuEntity ? ((ElementalJutsuEntity)source).getJutsuOwnerUuid() : null;
		UUID candidateOwnerId = candidate.getJutsuOwnerUuid();
		if (sourceOwnerId == null || candidateOwnerId == null)
			return false;
		if (sourceOwnerId.equals(candidateOwnerId))
			return true;
		ServerWorld serverWorld = (ServerWorld) world;
		Entity sourceOwner = serverWorld.func_217461_a(sourceOwnerId);
		Entity candidateOwner = serverWorld.func_217461_a(candidateOwnerId);
		return sourceOwner != null && candidateOwner != null
				&& ShinobiNpcFriendlyFireSystem.shouldBlockNpcInteraction(sourceOwner, candidateOwner);
	}

	/**
	 * Searches 8 blocks beyond the beam box for barriers. A barrier is kept when it is active and
	 * its own bounds, grown by 1e-6 so that touching counts, meet the beam box.
	 */
	private static List<DurableJutsuBarrier> findPotentialDurableBarriers(World world, Entity pulseSource,
			AxisAlignedBB beamBounds) {
		List<DurableJutsuBarrier> barriers = new ArrayList<>();
		if (world == null || world.field_72995_K || pulseSource == null || beamBounds == null)
			return barriers;
		AxisAlignedBB controllerSearch = beamBounds.func_186662_g(DURABLE_BARRIER_CONTROLLER_SEARCH_PADDING);
		for (Entity entity : world.func_175647_a(Entity.class, controllerSearch,
				candidate -> candidate != pulseSource && candidate instanceof DurableJutsuBarrier)) {
			DurableJutsuBarrier barrier = (DurableJutsuBarrier) entity;
			AxisAlignedBB shellBounds = barrier.getDurableBarrierSearchBounds();
			if (barrier.isDurableBarrierDamageActive()
					&& shellBounds != null
					&& shellBounds.func_186662_g(1.0E-6D).func_72326_a(beamBounds))
				barriers.add(barrier);
		}
		return barriers;
	}

	/**
	 * Hits each active barrier that the single segment intersects.
	 */
	private static void damageDurableBarriersInBeam(List<DurableJutsuBarrier> barriers, DamageSource damageSource,
			float authoredDamage, Vector3d start, Vector3d end, double startRadius, double endRadius) {
		if (barriers == null || barriers.isEmpty())
			return;
		for (DurableJutsuBarrier barrier : barriers) {
			if (barrier != null && barrier.isDurableBarrierDamageActive()
					&& barrier.intersectsDamageBeam(start, end, startRadius, endRadius))
				barrier.attackDurableBarrier(damageSource, authoredDamage);
		}
	}

	/**
	 * Clamped projection. For start (0,0,0), end (10,0,0) and point (12,3,0), t clamps to 1 and
	 * the distance is √(4 + 9) ≈ 3.6.
	 */
	private static double distanceToSegment(Vector3d point, Vector3d start, Vector3d end) {
		Vector3d segment = end.func_178788_d(start);
		double lengthSq = segment.func_189985_c();
		if (lengthSq < 1.0E-6)
			return point.func_72438_d(start);
		double t = MathHelper.func_151237_a(point.func_178788_d(start).func_72430_b(segment) / lengthSq, 0.0D, 1.0D);
		return point.func_72438_d(start.func_178787_e(segment.func_186678_a(t)));
	}

	/**
	 * Distance along the segment to the clamped projection. Point (4,3,0) on (0,0,0)→(10,0,0)
	 * gives 4; a point behind the start gives 0.
	 */
	private static double projectDistanceToSegment(Vector3d point, Vector3d start, Vector3d end) {
		Vector3d segment = end.func_178788_d(start);
		double lengthSq = segment.func_189985_c();
		if (lengthSq < 1.0E-6)
			return 0.0;
		double t = MathHelper.func_151237_a(point.func_178788_d(start).func_72430_b(segment) / lengthSq, 0.0D, 1.0D);
		return Math.sqrt(lengthSq) * t;
	}
}
