package net.mcreator.iceeramen.systems.jutsu;
import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.renderer.KekkeiJutsuEntityRenderer;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

@IceeramenModElements.ModElement.Tag
public class KekkeiJutsuEntities extends IceeramenModElements.ModElement {
	public static final double BOIL_EFFECT_SPEED_MULTIPLIER = 2.00D;
	public static final float BOIL_DAMAGE_MULTIPLIER = 0.85F;
	public static final int STEAM_PLUME_TICKS = 13;
	public static final int STEAM_NORMAL_WAVE_INTERVAL_TICKS = 6;
	public static final int STEAM_NORMAL_WAVE_LIFETIME_TICKS = 7;
	public static final int STEAM_NORMAL_WAVE_COUNT = 3;
	public static final int SKILLED_MIST_MAX_CHANNEL_TICKS = 100;
	public static final int SKILLED_MIST_COOLDOWN_SCALE = 4;
	/**
	 * The base (96) and max (416) are stated in unscaled ticks times SKILLED_MIST_COOLDOWN_SCALE.
	 * The held portion is scaled the same way in skilledMistCooldownTicksForHeldTicks.
	 */
	public static final int SKILLED_MIST_BASE_COOLDOWN_TICKS = 24 * SKILLED_MIST_COOLDOWN_SCALE;
	public static final double SKILLED_MIST_HELD_COOLDOWN_MULTIPLIER = 0.80D;
	public static final int SKILLED_MIST_MAX_COOLDOWN_TICKS = 104 * SKILLED_MIST_COOLDOWN_SCALE;
	public static final double SKILLED_MIST_CHAKRA_PER_TICK = 5.2D;
	public static final int SKILLED_MIST_CLOUD_TICKS = 200;
	public static final int SKILLED_MIST_DAMAGE_INTERVAL_TICKS = 2;
	public static final float SKILLED_MIST_DAMAGE_MULTIPLIER = 0.85F;
	public static final float SKILLED_MIST_BALANCE_MULTIPLIER = 0.25F;
	/**
	 * This is SKILLED_MIST_DAMAGE_MULTIPLIER squared (0.85 * 0.85). SKILLED_MIST_MAX_BASE_DAMAGE
	 * is 78 hits * 0.7225. Both are literals and will not follow changes to the multiplier or hit
	 * count.
	 */
	public static final float SKILLED_MIST_DAMAGE_PER_HIT = 0.7225F;
	public static final double SKILLED_MIST_RANGE_MULTIPLIER = 0.85D;
	/**
	 * These reach values are written out, so changing SKILLED_MIST_RANGE_MULTIPLIER does not
	 * update them. For example, 6.8 = 8 * 0.85 and 17.0 = 20 * 0.85.
	 */
	public static final double SKILLED_MIST_PROJECTED_RANGE = 6.8D;
	public static final double SKILLED_MIST_MAX_VISUAL_REACH = 13.939999999999998D;
	public static final double SKILLED_MIST_NPC_MAX_CAST_RANGE = 17.0D;
	public static final double SKILLED_MIST_START_RADIUS = 1.1D;
	public static final double SKILLED_MIST_END_RADIUS = 5.0D;
	public static final int SKILLED_MIST_VOLUME_LIFETIME_TICKS = 58;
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
	public static final int DUST_BEAM_COOLDOWN_TICKS = 20 * 40;
	public static final int DUST_BEAM_NPC_COOLDOWN_TICKS = DUST_BEAM_COOLDOWN_TICKS / 2;
	public static final double DUST_BEAM_NEUTRAL_CHAKRA_PER_SECOND = 50.0D / 2.0D;
	public static final double GOLDEN_WHEEL_NEUTRAL_CHAKRA_PER_SECOND = 60.0D / 2.0D;
	public static final double DUST_BEAM_AUTHORED_CHAKRA_PER_SECOND = 22.727272727272727D;
	public static final double GOLDEN_WHEEL_AUTHORED_CHAKRA_PER_SECOND = 27.27272727272727D;
	/**
	 * Per-tick cost is the per-second figure divided by 20, e.g. 22.727 / 20 = 1.136. The authored
	 * per-second values equal the neutral ones divided by 1.1 (25 / 1.1, 30 / 1.1).
	 */
	public static final double DUST_BEAM_CHAKRA_PER_TICK = 1.1363636363636362D;
	public static final double GOLDEN_WHEEL_CHAKRA_PER_TICK = 1.3636363636363635D;
	public static final double DUST_BEAM_RANGE = 30.0D;
	public static final double DUST_BEAM_RADIUS = 2.025D;
	public static final double DUST_TIER_TWO_BEAM_RADIUS = 1.5D;
	public static final double DUST_TIER_TWO_LATERAL_OFFSET = 1.5D;
	public static final double DUST_TIER_THREE_BEAM_RADIUS = 1.35D;
	public static final double DUST_TIER_THREE_LATERAL_OFFSET = 2.0D;
	public static final double DUST_TIER_THREE_TOP_OFFSET = 2.0D;
	public static final double DUST_DRILL_BASE_RADIUS = 2.4D;
	public static final double DUST_DRILL_TIP_RADIUS = 0.56D;
	public static final int DUST_BEAM_WAIT_TICKS = 40;
	public static final int DUST_BEAM_EXTEND_TICKS = 10;
	/**
	 * 160 ticks is four damage phases of DUST_BEAM_DAMAGE_PHASE_TICKS (40) each.
	 */
	public static final int DUST_BEAM_ACTIVE_MAX_TICKS = 20 * 8;
	public static final int DUST_BEAM_ACTIVE_START_OFFSET_TICKS = 2;
	public static final float DUST_BEAM_INTERRUPT_DAMAGE = 50.0F;
	public static final int DUST_BEAM_DAMAGE_INTERVAL_TICKS = 3;
	public static final int DUST_BEAM_DAMAGE_PHASE_TICKS = 40;
	public static final int DUST_BEAM_FIRST_PHASE_PULSES = 14;
	public static final int DUST_BEAM_LATER_PHASE_PULSES = DUST_BEAM_FIRST_PHASE_PULSES - 1;
	/**
	 * 14 + 13 * 3 = 53 pulses in total.
	 */
	public static final int DUST_BEAM_TOTAL_DAMAGE_PULSES =
			DUST_BEAM_FIRST_PHASE_PULSES + DUST_BEAM_LATER_PHASE_PULSES * 3;
	/**
	 * Each phase's total (160, 128, 96, 80) is spread over its pulse count. Those totals sum to
	 * 464, matching DUST_BEAM_MAX_DAMAGE_PER_TARGET, so a change to any phase total must be
	 * mirrored there.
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
	public static final float DUST_BEAM_MAX_DAMAGE_PER_TARGET = 464.0F;
	public static final float GOLDEN_WHEEL_DAMAGE_PER_HIT = (float) (72.0D / 12.0D);
	public static final int DUST_BEAM_NPC_CHANNEL_TICKS = DUST_BEAM_COOLDOWN_TICKS / 4;
	public static final double DUST_CUBE_PROJECTILE_RANGE = 12.0D;
	public static final double DUST_CUBE_PROJECTILE_SPEED = 1.35D;
	public static final double DUST_CUBE_COLLISION_RADIUS = 0.58D;
	public static final double DUST_CUBE_TRACKING_RANGE = 12.0D;
	public static final double DUST_CUBE_TRACKING_STRENGTH = 0.10D;
	public static final double DUST_CUBE_EXPLOSION_RADIUS = 2.5D;
	public static final float DUST_CUBE_EXPLOSION_DAMAGE = 24.0F;
	public static final int DUST_CUBE_EXPLOSION_TICKS = 10;
	public static final int DUST_CUBE_MAX_LIFETIME_TICKS = 30;
	public static final float DUST_CUBE_PROJECTILE_SCALE = 0.34F;
	public static final int DUST_CUBE_BARRAGE_MAX_TICKS = 2 * 20;
	public static final int DUST_CUBE_BARRAGE_INTERVAL_TICKS = 8;
	public static final int DUST_CUBE_BARRAGE_MAX_CUBES = 6;
	private static final String SKILLED_MIST_NEXT_DAMAGE_PREFIX =
			"iceeramen_skilled_mist_next_";
	private static final int REQUIREMENT_ID_PACKET_MAX_LENGTH = 128;
	private static final int TAG_BYTE = 1;
	private static final int TAG_STRING = 8;
	private static final int TAG_LIST = 9;
	private static final int TAG_COMPOUND = 10;
	/**
	 * Tag type ids as used by the NBT API. 99 is the wildcard that matches any numeric tag type in
	 * contains checks.
	 */
	private static final int TAG_ANY_NUMERIC = 99;
	/**
	 * The id passed to func_206830_a and the registry name must stay identical, or the type is
	 * registered under one name and built under another.
	 */
	public static final EntityType<SteamPlumeEntity> STEAM_PLUME = (EntityType) (EntityType
			.Builder.<SteamPlumeEntity>func_220322_a(SteamPlumeEntity::new, EntityClassification.MISC)
					.setShouldReceiveVelocityUpdates(false).setTrackingRange(96)
					.setUpdateInterval(3).setCustomClientFactory(SteamPlumeEntity::new)
					.func_220321_a(1f, 1f)).func_206830_a("kg_steam_plume").setRegistryName("kg_steam_plume");
	public static final EntityType<MistChannelEntity> MIST_CHANNEL =
			(EntityType) (EntityType.Builder.<MistChannelEntity>func_220322_a(MistChannelEntity::new,
					EntityClassification.MISC).setShouldReceiveVelocityUpdates(false)
							.setTrackingRange(96).setUpdateInterval(3)
							.setCustomClientFactory(MistChannelEntity::new).func_220321_a(1f, 1f))
									.func_206830_a("kg_mist_channel").setRegistryName("kg_mist_channel");
	/**
	 * The mist cloud syncs less often (every 10 ticks) and has a larger 2.5-block hitbox than the
	 * other types.
	 */
	public static final EntityType<MistCloudEntity> MIST_CLOUD =
			(EntityType) (EntityType.Builder.<MistCloudEntity>func_220322_a(MistCloudEntity::new,
					EntityClassification.MISC).setShouldReceiveVelocityUpdates(false)
							.setTrackingRange(96).setUpdateInterval(10)
							.setCustomClientFactory(MistCloudEntity::new).func_220321_a(2.5f, 2.5f))
									.func_206830_a("kg_mist_cloud").setRegistryName("kg_mist_cloud");
	public static final EntityType<DustCubeBarrageEntity> DUST_CUBE_BARRAGE = (EntityType) (EntityType.Builder
			.<DustCubeBarrageEntity>func_220322_a(DustCubeBarrageEntity::new, EntityClassification.MISC)
					.setShouldReceiveVelocityUpdates(false).setTrackingRange(96)
					.setUpdateInterval(3).setCustomClientFactory(DustCubeBarrageEntity::new)
					.func_220321_a(0.1f, 0.1f)).func_206830_a("kg_dust_cube_barrage")
							.setRegistryName("kg_dust_cube_barrage");
	/**
	 * Only the dust cube receives velocity updates and syncs every 2 ticks, because it is the one
	 * type here that moves as a tracked projectile.
	 */
	public static final EntityType<DustCubeEntity> DUST_CUBE =
			(EntityType) (EntityType.Builder.<DustCubeEntity>func_220322_a(DustCubeEntity::new,
					EntityClassification.MISC).setShouldReceiveVelocityUpdates(true)
							.setTrackingRange(96).setUpdateInterval(2)
							.setCustomClientFactory(DustCubeEntity::new).func_220321_a(1f, 1f))
									.func_206830_a("kg_dust_cube").setRegistryName("kg_dust_cube");
	public static final EntityType<DustBeamEntity> DUST_BEAM =
			(EntityType) (EntityType.Builder.<DustBeamEntity>func_220322_a(DustBeamEntity::new,
					EntityClassification.MISC).setShouldReceiveVelocityUpdates(false)
							.setTrackingRange(96).setUpdateInterval(3)
							.setCustomClientFactory(DustBeamEntity::new).func_220321_a(1f, 1f))
									.func_206830_a("kg_dust_beam").setRegistryName("kg_dust_beam");

	public KekkeiJutsuEntities(IceeramenModElements instance) {
		super(instance, 2001);
		// The nested supplier keeps the renderer class from being loaded on a dedicated server,
		// where client classes are absent.
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> registerClientRenderers());
	}

	private static void registerClientRenderers() {
		FMLJavaModLoadingContext.get().getModEventBus()
				.register(new KekkeiJutsuEntityRenderer.ModelRegisterHandler());
	}

	@Override
	public void initElements() {
		// Suppliers defer reading the static types until the element list is consumed during
		// registration.
		this.elements.entities.add(() -> STEAM_PLUME);
		this.elements.entities.add(() -> MIST_CHANNEL);
		this.elements.entities.add(() -> MIST_CLOUD);
		this.elements.entities.add(() -> DUST_CUBE_BARRAGE);
		this.elements.entities.add(() -> DUST_CUBE);
		this.elements.entities.add(() -> DUST_BEAM);
	}

	/**
	 * Maps how long Skilled Mist was held to its cooldown. Input outside
	 * 0..SKILLED_MIST_MAX_CHANNEL_TICKS is rejected rather than clamped. Examples: 0 held gives
	 * 96, 1 gives ceil(0.8) = 1 and so 100, 10 gives 96 + 8 * 4 = 128, and 100 gives 96 + 80 * 4 =
	 * 416.
	 */
	static int skilledMistCooldownTicksForHeldTicks(int heldTicks) {
		if (heldTicks < 0 || heldTicks > SKILLED_MIST_MAX_CHANNEL_TICKS) {
			throw new IllegalArgumentException(
					"Skilled Mist held ticks must be between 0 and "
							+ SKILLED_MIST_MAX_CHANNEL_TICKS + ", got " + heldTicks + ".");
		}
		int heldCooldown = (int) Math.ceil(heldTicks * SKILLED_MIST_HELD_COOLDOWN_MULTIPLIER);
		// At a full 100-tick channel the uncapped value is exactly SKILLED_MIST_MAX_COOLDOWN_TICKS
		// (416). If the multiplier or scale is raised, this cap starts to bite before a full
		// channel.
		return Math.min(SKILLED_MIST_MAX_COOLDOWN_TICKS,
				SKILLED_MIST_BASE_COOLDOWN_TICKS + heldCooldown * SKILLED_MIST_COOLDOWN_SCALE);
	}

}
