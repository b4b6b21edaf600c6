/*
 * Implements the lava-element jutsu entities: a channel that follows its owner and fires Scorching
 * Stream Rock projectiles, the rocks themselves, short-lived impact visuals, and the Quicklime
 * Congealing projectile with the ground splat it leaves. A cast starts at a channel's configure
 * and fireInitialRock, or at a Quicklime configure; after that, each server tick of a projectile
 * sweeps one straight segment against blocks, entities and barrier shells. A rock hit then
 * detonates, sticks to the ground and pulses, or (for Quicklime) spawns a splat that roots
 * targets. Upgrade tier 0 to 3 is stored on the channel and on each rock, and the static tier
 * helpers turn it into counts, speed, scale, damage and radii. Every spawn-data and saved-data
 * reader checks all fields before applying any of them and throws IllegalStateException on bad
 * input, so a bad packet or save leaves the entity unchanged.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.renderer.LavaJutsuEntityRenderer;
import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.StatusController;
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
import net.minecraft.util.Direction;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.EntityRayTraceResult;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.entity.PartEntity;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

/**
 * Mod element that registers the five entity types below. Time constants are in ticks (20 per
 * second) and distances are in blocks.
 */
@IceeramenModElements.ModElement.Tag
public class LavaJutsuEntities extends IceeramenModElements.ModElement {
	/**
	 * Chakra charged for each rock fired, the first one included. The throttled spender is used
	 * only when the owner is a server player, so other owners fire for free.
	 */
	public static final double SCORCHING_STREAM_ROCK_COST = 65.0D;
	/**
	 * Cooldown handed to finishModernChannel when the channel ends, and only if at least one rock
	 * actually left the channel.
	 */
	public static final int SCORCHING_STREAM_ROCK_COOLDOWN_TICKS = 600;
	public static final int SCORCHING_STREAM_ROCK_MAX_ROCKS = 3;
	public static final int SCORCHING_STREAM_ROCK_INTERVAL_TICKS = 20;
	public static final int SCORCHING_STREAM_ROCK_MAX_CHANNEL_TICKS = 80;
	/**
	 * Compared against the rock's own ticks-existed counter, not the channel's, so each rock gets
	 * its full flight time whenever it was fired.
	 */
	public static final int SCORCHING_STREAM_ROCK_LIFETIME_TICKS = 400;
	/**
	 * Base blocks moved per tick. scorchingStreamRockSpeed multiplies it by the tier's speed
	 * multiplier, so a multiplier of 1.5 gives about 2.37 blocks per tick and 0.5 gives 0.79.
	 */
	public static final double SCORCHING_STREAM_ROCK_SPEED = 1.58D;
	/**
	 * Multiplied by the rock's current visual scale to give its sweep radius. At the untiered top
	 * scale of 3.0 that is 2.04 blocks.
	 */
	public static final double SCORCHING_STREAM_ROCK_COLLISION_RADIUS = 0.68D;
	/**
	 * Radius of the detonation damage sphere for every tier. The same value is sent as the radius
	 * of the explosion impact visual.
	 */
	public static final double SCORCHING_STREAM_ROCK_AOE_RADIUS = 12.0D;
	/**
	 * Ground pulse radius for tiers 0 and 1. getGroundEruptionRadius switches to 10 for tier 2 and
	 * 18 for tier 3.
	 */
	public static final double SCORCHING_STREAM_ROCK_GROUND_ERUPTION_RADIUS = 5.0D;
	/**
	 * Damage for a target at the blast center. A target at distance d from a radius r blast takes
	 * edge + (center - edge) * (1 - d / r); for example, 6 blocks from a 12-block explosion gives
	 * 8 + 20 * 0.5 = 18.
	 */
	public static final float SCORCHING_STREAM_ROCK_CENTER_DAMAGE = 28.0F;
	public static final float SCORCHING_STREAM_ROCK_EDGE_DAMAGE = 8.0F;
	/**
	 * Passed to the ignite call after every hit that lands, explosion and ground pulse alike.
	 */
	public static final int SCORCHING_STREAM_ROCK_BURN_SECONDS = 6;
	/**
	 * Length of the grounded phase for tiers 0 to 2. Tier 3 uses 7 * 20 = 140 ticks, through
	 * scorchingStreamRockGroundActiveTicks.
	 */
	public static final int SCORCHING_STREAM_ROCK_GROUND_ACTIVE_TICKS = 120;
	/**
	 * A grounded rock pulses on each multiple of this tick count, but only while still under its
	 * active ticks.
	 */
	public static final int SCORCHING_STREAM_ROCK_GROUND_ERUPTION_INTERVAL_TICKS = 20;
	/**
	 * Lifetime of a ground-eruption impact visual, chosen in
	 * ScorchingStreamRockImpactEntity.getLifetimeTicks.
	 */
	public static final int SCORCHING_STREAM_ROCK_GROUND_ERUPTION_TICKS = 24;
	/**
	 * Slow applied by a ground pulse, and only to targets that the same pulse damaged.
	 */
	public static final int SCORCHING_STREAM_ROCK_GROUND_SLOW_TICKS = 100;
	/**
	 * Lifetime of an explosion impact visual, chosen in getLifetimeTicks.
	 */
	public static final int SCORCHING_STREAM_ROCK_IMPACT_TICKS = 36;
	/**
	 * Radius and duration passed with every impact's camera-shake message. Only the shake strength
	 * differs between explosion and ground eruption.
	 */
	public static final double SCORCHING_STREAM_ROCK_CAMERA_SHAKE_RADIUS = 12.0D;
	public static final int SCORCHING_STREAM_ROCK_CAMERA_SHAKE_TICKS = 12;
	public static final int SCORCHING_STREAM_ROCK_TIER_ONE_MAX_ROCKS = 6;
	public static final int SCORCHING_STREAM_ROCK_TIER_ONE_INTERVAL_TICKS = 4;
	public static final int SCORCHING_STREAM_ROCK_TIER_ONE_CHANNEL_TICKS = 40;
	public static final float SCORCHING_STREAM_ROCK_TIER_ONE_SCALE_MULTIPLIER = 0.50F;
	public static final double SCORCHING_STREAM_ROCK_TIER_ONE_SPEED_MULTIPLIER = 1.50D;
	public static final int SCORCHING_STREAM_ROCK_TIER_TWO_MAX_ROCKS = 1;
	public static final float SCORCHING_STREAM_ROCK_TIER_TWO_SCALE_MULTIPLIER = 2.0F;
	public static final double SCORCHING_STREAM_ROCK_TIER_TWO_SPEED_MULTIPLIER = 0.50D;
	/**
	 * With tier 2, this is the exact damage given to the direct target, bypassing the falloff
	 * formula. Other targets in the blast still use falloff.
	 */
	public static final float SCORCHING_STREAM_ROCK_TIER_TWO_DIRECT_DAMAGE = 60.0F;
	public static final float SCORCHING_STREAM_ROCK_TIER_TWO_IMPACT_EDGE_DAMAGE = 9.6F;
	/**
	 * Tier 2 ground pulse damage, falling linearly from center to edge over the 10-block tier-2
	 * ground radius.
	 */
	public static final float SCORCHING_STREAM_ROCK_TIER_TWO_GROUND_CENTER_DAMAGE = 67.2F;
	public static final float SCORCHING_STREAM_ROCK_TIER_TWO_GROUND_EDGE_DAMAGE = 19.2F;
	public static final double SCORCHING_STREAM_ROCK_TIER_TWO_GROUND_RADIUS = 10.0D;
	public static final int SCORCHING_STREAM_ROCK_TIER_THREE_MAX_ROCKS = 8;
	public static final int SCORCHING_STREAM_ROCK_TIER_THREE_CHANNEL_TICKS = 140;
	/**
	 * With tier 3, the direct target takes exactly this damage. The same value is the falloff
	 * center for everyone else, with edge damage staying at 8.
	 */
	public static final float SCORCHING_STREAM_ROCK_TIER_THREE_DIRECT_DAMAGE = 35.0F;
	/**
	 * Tier 3 pulse damage is used as both center and edge, so every target inside the 18-block
	 * radius takes a flat 12.
	 */
	public static final float SCORCHING_STREAM_ROCK_TIER_THREE_PULSE_DAMAGE = 12.0F;
	public static final double SCORCHING_STREAM_ROCK_TIER_THREE_GROUND_RADIUS = 18.0D;
	public static final int SCORCHING_STREAM_ROCK_TIER_THREE_EXTRA_PULSES = 1;
	/**
	 * Duration of the full stun on an upgraded direct hit. It is also the delay before the
	 * scheduled fatigue and slow apply, so those start as the stun ends.
	 */
	public static final int SCORCHING_STREAM_ROCK_DIRECT_STUN_TICKS = 10;
	public static final int SCORCHING_STREAM_ROCK_DIRECT_FATIGUE_TICKS = 80;
	public static final int SCORCHING_STREAM_ROCK_DIRECT_FATIGUE_AMPLIFIER = 4;
	public static final int SCORCHING_STREAM_ROCK_DIRECT_SLOW_AMPLIFIER = 1;
	/**
	 * Slow durations for the delayed debuff. DelayedScorchingStreamRockDirectDebuffs accepts only
	 * these two values.
	 */
	public static final int SCORCHING_STREAM_ROCK_TIER_TWO_DIRECT_SLOW_TICKS = 100;
	public static final int SCORCHING_STREAM_ROCK_TIER_THREE_DIRECT_SLOW_TICKS = 160;
	/**
	 * Source keys handed to the status systems so each effect from this jutsu is tagged with its
	 * origin.
	 */
	private static final String SCORCHING_STREAM_ROCK_DIRECT_STUN_SOURCE = "lava_release_scorching_stream_rock:direct_stun";
	private static final String SCORCHING_STREAM_ROCK_DIRECT_DEBUFF_SOURCE = "lava_release_scorching_stream_rock:direct_debuffs";
	private static final String SCORCHING_STREAM_ROCK_GROUND_SLOW_SOURCE = "lava_release_scorching_stream_rock:ground_slow";

	public static final double QUICKLIME_CONGEALING_COST = 90.0D;
	/**
	 * 880 ticks, written as seconds times 20.
	 */
	public static final int QUICKLIME_CONGEALING_COOLDOWN_TICKS = 44 * 20;
	/**
	 * At 600 ticks in flight the projectile lays a splat on the ground below itself instead of
	 * flying on.
	 */
	public static final int QUICKLIME_CONGEALING_PROJECTILE_LIFETIME_TICKS = 30 * 20;
	public static final double QUICKLIME_CONGEALING_SPEED = 1.25D;
	/**
	 * Taken off the vertical motion every tick, while horizontal motion is multiplied by 0.992.
	 * Flight therefore arcs downward and slowly loses range.
	 */
	public static final double QUICKLIME_CONGEALING_GRAVITY = 0.045D;
	/**
	 * Fixed sweep radius; unlike the rock's radius it does not scale with visuals.
	 */
	public static final double QUICKLIME_CONGEALING_COLLISION_RADIUS = 0.93D;
	/**
	 * Splat radius. requireQuicklimeSplatRadius accepts only this value (within 0.0001) from
	 * configure, packets and saves.
	 */
	public static final double QUICKLIME_CONGEALING_SPLAT_RADIUS = 5.0D;
	/**
	 * A splat is active for 120 ticks and then fades for 200, giving 320 ticks in total; the tick
	 * method removes it once its age reaches the total.
	 */
	public static final int QUICKLIME_CONGEALING_SPLAT_TICKS = 6 * 20;
	public static final int QUICKLIME_CONGEALING_SPLAT_FADE_TICKS = 10 * 20;
	public static final int QUICKLIME_CONGEALING_SPLAT_TOTAL_TICKS = QUICKLIME_CONGEALING_SPLAT_TICKS + QUICKLIME_CONGEALING_SPLAT_FADE_TICKS;
	public static final int QUICKLIME_CONGEALING_SPLAT_INTERVAL_TICKS = 5;
	/**
	 * Splat target scans run every 5 ticks, offset by entity id so that many splats do not all
	 * scan on the same tick.
	 */
	public static final int QUICKLIME_CONGEALING_CONTROL_SCAN_INTERVAL_TICKS = 5;
	/**
	 * Root-and-silence duration applied once per target by each splat.
	 */
	public static final int QUICKLIME_CONGEALING_CONTROL_TICKS = 40;
	/**
	 * Standard NBT type ids: 9 is the list tag, and 99 matches any numeric tag when passed to
	 * contains(key, type).
	 */
	private static final int TAG_LIST = 9;
	private static final int TAG_ANY_NUMERIC = 99;
	/**
	 * Discriminators for the impact visual, synced to the client and checked by
	 * requireScorchingStreamRockImpactType. No other value is accepted.
	 */
	public static final int IMPACT_TYPE_EXPLOSION = 0;
	public static final int IMPACT_TYPE_GROUND_ERUPTION = 1;
	/**
	 * The channel does not receive velocity updates, because the server moves it onto its owner
	 * every tick. It is tracked to 96 blocks and re-sent every 3 ticks; the client factory routes
	 * the spawn message to the packet constructor.
	 */
	public static final EntityType<LavaJutsuEntities.ScorchingStreamRockChannelEntity> SCORCHING_STREAM_ROCK_CHANNEL = (EntityType<LavaJutsuEntities.ScorchingStreamRockChannelEntity>) EntityType.Builder
			.<LavaJutsuEntities.ScorchingStreamRockChannelEntity>func_220322_a(LavaJutsuEntities.ScorchingStreamRockChannelEntity::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(false).setTrackingRange(96)
			.setUpdateInterval(3).setCustomClientFactory(LavaJutsuEntities.ScorchingStreamRockChannelEntity::new).func_220321_a(0.25F, 0.25F).func_206830_a("lava_scorching_stream_rock_channel")
			.setRegistryName("lava_scorching_stream_rock_channel");
	/**
	 * Rocks receive velocity updates every 2 ticks. The client prediction in
	 * tickClientVisualPosition falls back to this synced motion when the direction is degenerate.
	 */
	public static final EntityType<LavaJutsuEntities.ScorchingStreamRockEntity> SCORCHING_STREAM_ROCK = (EntityType<LavaJutsuEntities.ScorchingStreamRockEntity>) EntityType.Builder
			.<LavaJutsuEntities.ScorchingStreamRockEntity>func_220322_a(LavaJutsuEntities.ScorchingStreamRockEntity::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(true).setTrackingRange(96)
			.setUpdateInterval(2).setCustomClientFactory(LavaJutsuEntities.ScorchingStreamRockEntity::new).func_220321_a(1.45F, 1.45F).func_206830_a("lava_scorching_stream_rock")
			.setRegistryName("lava_scorching_stream_rock");
	/**
	 * Impact visuals never move after configure, so velocity updates are off and the update
	 * interval is a relaxed 10 ticks.
	 */
	public static final EntityType<LavaJutsuEntities.ScorchingStreamRockImpactEntity> SCORCHING_STREAM_ROCK_IMPACT = (EntityType<LavaJutsuEntities.ScorchingStreamRockImpactEntity>) EntityType.Builder
			.<LavaJutsuEntities.ScorchingStreamRockImpactEntity>func_220322_a(LavaJutsuEntities.ScorchingStreamRockImpactEntity::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(false).setTrackingRange(96)
			.setUpdateInterval(10).setCustomClientFactory(LavaJutsuEntities.ScorchingStreamRockImpactEntity::new).func_220321_a(2.0F, 2.0F).func_206830_a("lava_scorching_stream_rock_impact")
			.setRegistryName("lava_scorching_stream_rock_impact");
	/**
	 * The Quicklime projectile is tracked to 64 blocks. With velocity updates off, the client
	 * integrates its own arc in tickClientPredictedFlight.
	 */
	public static final EntityType<LavaJutsuEntities.QuicklimeProjectileEntity> QUICKLIME_PROJECTILE = (EntityType<LavaJutsuEntities.QuicklimeProjectileEntity>) EntityType.Builder
			.<LavaJutsuEntities.QuicklimeProjectileEntity>func_220322_a(LavaJutsuEntities.QuicklimeProjectileEntity::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(false).setTrackingRange(64)
			.setUpdateInterval(3).setCustomClientFactory(LavaJutsuEntities.QuicklimeProjectileEntity::new).func_220321_a(1.35F, 1.35F).func_206830_a("lava_quicklime_projectile")
			.setRegistryName("lava_quicklime_projectile");
	/**
	 * Hitbox 10 blocks wide to match twice the 5-block splat radius, and 0.35 tall so it lies flat
	 * on a surface.
	 */
	public static final EntityType<LavaJutsuEntities.QuicklimeSplatEntity> QUICKLIME_SPLAT = (EntityType<LavaJutsuEntities.QuicklimeSplatEntity>) EntityType.Builder
			.<LavaJutsuEntities.QuicklimeSplatEntity>func_220322_a(LavaJutsuEntities.QuicklimeSplatEntity::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(false).setTrackingRange(96).setUpdateInterval(10)
			.setCustomClientFactory(LavaJutsuEntities.QuicklimeSplatEntity::new).func_220321_a(10.0F, 0.35F).func_206830_a("lava_quicklime_splat").setRegistryName("lava_quicklime_splat");

	/**
	 * Renderer registration runs only on the physical client, through DistExecutor, so the
	 * dedicated server never loads the client renderer class.
	 */
	public LavaJutsuEntities(IceeramenModElements instance) {
		super(instance, 2502);
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> registerClientRenderers());
	}

	/**
	 * Adds the renderer's model handler to the mod event bus so it receives model registration
	 * events.
	 */
	private static void registerClientRenderers() {
		FMLJavaModLoadingContext.get().getModEventBus().register(new LavaJutsuEntityRenderer.ModelRegisterHandler());
	}

	@Override
	public void initElements() {
		this.elements.entities.add(() -> SCORCHING_STREAM_ROCK_CHANNEL);
		this.elements.entities.add(() -> SCORCHING_STREAM_ROCK);
		this.elements.entities.add(() -> SCORCHING_STREAM_ROCK_IMPACT);
		this.elements.entities.add(() -> QUICKLIME_PROJECTILE);
		this.elements.entities.add(() -> QUICKLIME_SPLAT);
	}

	/**
	 * The tier helpers below hand the tier to KekkeiJutsuCombatProfiles, which holds the per-tier
	 * tables. These wrappers give the nested entities one local entry point.
	 */
	static int scorchingStreamRockMaximumRocks(int upgradeTier) {
		return KekkeiJutsuCombatProfiles.scorchingStreamRockMaximumRocks(upgradeTier);
	}

	static int scorchingStreamRockIntervalTicks(int upgradeTier) {
		return KekkeiJutsuCombatProfiles.scorchingStreamRockIntervalTicks(upgradeTier);
	}

	static int scorchingStreamRockMaximumChannelTicks(int upgradeTier) {
		return KekkeiJutsuCombatProfiles.scorchingStreamRockMaximumChannelTicks(upgradeTier);
	}

	/**
	 * Scales the base speed by the profile's multiplier; for example, 1.58 * 0.5 = 0.79 blocks per
	 * tick.
	 */
	static double scorchingStreamRockSpeed(int upgradeTier) {
		return SCORCHING_STREAM_ROCK_SPEED * KekkeiJutsuCombatProfiles.scorchingStreamRockSpeedMultiplier(upgradeTier);
	}

	static float scorchingStreamRockScaleMultiplier(int upgradeTier) {
		return KekkeiJutsuCombatProfiles.scorchingStreamRockScaleMultiplier(upgradeTier);
	}

	static int scorchingStreamRockGroundPulseCount(int upgradeTier) {
		return KekkeiJutsuCombatProfiles.scorchingStreamRockGroundPulseCount(upgradeTier);
	}

	/**
	 * Public so the impact entity and its spawners apply the same radius rule as the combat
	 * profile.
	 */
	public static boolean isScorchingStreamRockImpactRadius(float radius, int impactType) {
		return KekkeiJutsuCombatProfiles.isScorchingStreamRockImpactRadius(radius, impactType);
	}

	/**
	 * Validates the tier before choosing, so a bad tier throws instead of silently falling back to
	 * 120. For example, tier 3 gives 140 ticks and tiers 0 to 2 give 120.
	 */
	private static int scorchingStreamRockGroundActiveTicks(int upgradeTier) {
		return requireScorchingStreamRockUpgradeTier(upgradeTier, "Scorching Stream Rock ground-duration profile") == 3
				? 7 * 20
				: SCORCHING_STREAM_ROCK_GROUND_ACTIVE_TICKS;
	}

	/**
	 * A missing UpgradeTier key reads as tier 0, so saves written without the key load as the base
	 * profile. A present but non-numeric or out-of-range value throws.
	 */
	private static int readOptionalScorchingStreamRockUpgradeTier(CompoundNBT data, String source) {
		if (data == null || !data.func_74764_b("UpgradeTier")) {
			return 0;
		}
		if (!data.func_150297_b("UpgradeTier", TAG_ANY_NUMERIC)) {
			throw new IllegalStateException(source + " has a non-numeric UpgradeTier field.");
		}
		return requireScorchingStreamRockUpgradeTier(data.func_74762_e("UpgradeTier"), source);
	}

	/**
	 * The only accepted tiers are 0 to 3. The source string names the caller in the exception
	 * message.
	 */
	private static int requireScorchingStreamRockUpgradeTier(int upgradeTier, String source) {
		if (upgradeTier < 0 || upgradeTier > 3) {
			throw new IllegalStateException(source + " has invalid upgrade tier " + upgradeTier + ".");
		}
		return upgradeTier;
	}

	/**
	 * Invisible, non-colliding entity that follows its owner and fires rocks on a tier-dependent
	 * schedule until a stop request, owner death, the rock cap or the channel time limit ends it.
	 * The server ends it through finish, which runs once.
	 */
	public static class ScorchingStreamRockChannelEntity extends KekkeiJutsuEntities.BaseKekkeiEntity {
		/**
		 * Set by requestStop and saved to disk, so a stop asked for just before a save is still
		 * honored on the first tick after loading.
		 */
		private boolean stopRequested;
		/**
		 * Guards finish so the cooldown, slot animation and cast-helper cleanup run at most once.
		 */
		private boolean finished;
		/**
		 * Ticks the channel has been held, counted up before each firing check and capped at the
		 * tier's maximum channel ticks by the validators.
		 */
		private int heldTicks;
		/**
		 * Number of rocks already spawned. It also serves as the index passed to each new rock to
		 * vary its visual seed.
		 */
		private int rocksFired;
		private int upgradeTier;

		/**
		 * The spawn packet itself is ignored here; the channel's fields arrive afterward through
		 * readSpawnData.
		 */
		public ScorchingStreamRockChannelEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(LavaJutsuEntities.SCORCHING_STREAM_ROCK_CHANNEL, world);
		}

		public ScorchingStreamRockChannelEntity(EntityType<? extends LavaJutsuEntities.ScorchingStreamRockChannelEntity> type, World world) {
			super(type, world);
		}

		/**
		 * Starts a channel at tier 0.
		 */
		public void configure(LivingEntity owner, int slot, String requirementId) {
			configure(owner, slot, requirementId, 0);
		}

		/**
		 * The owner is checked first, so a null owner throws before any state is written. The
		 * channel starts at 72% of eye height, nudged 0.35 blocks along the look direction; a zero
		 * look vector falls back to +Z.
		 */
		public void configure(LivingEntity owner, int slot, String requirementId, int upgradeTier) {
			owner = KekkeiJutsuEntities.requireEntityOwner(owner, "Scorching Stream Rock channel configuration");
			this.upgradeTier = requireScorchingStreamRockUpgradeTier(upgradeTier, "Scorching Stream Rock channel configuration");
			Vector3d direction = LavaJutsuEntities.safeNormalize(owner.func_70040_Z(), new Vector3d(0.0D, 0.0D, 1.0D));
			Vector3d origin = owner.func_213303_ch().func_72441_c(0.0D, owner.func_70047_e() * 0.72D, 0.0D)
					.func_178787_e(direction.func_186678_a(0.35D));
			this.configureBase(owner, origin, direction, slot, requirementId);
		}

		@Override
		public ElementalJutsuEntity.Element getJutsuElement() {
			return ElementalJutsuEntity.Element.LAVA;
		}

		/**
		 * Fires rock 0 immediately on the server so the cast responds on the first tick; it
		 * returns false on the client or when the first rock cannot be fired (owner gone, cap
		 * reached or chakra refused).
		 */
		public boolean fireInitialRock() {
			return !this.field_70170_p.field_72995_K && this.tryFireNextRock();
		}

		/**
		 * Server tick order matters. The channel first snaps to the owner and re-aims, so rocks
		 * launch from the current pose. It then honors a stop request, counts the tick, and fires
		 * on each interval multiple. After firing, it finishes early when the cap or the time
		 * limit has just been reached, so no idle tick follows the last rock.
		 */
		@Override
		public void func_70071_h_() {
			try (JutsuEffectContext.Scope iceeramenAreaScope = JutsuEffectContext.enterNativeArea(this)) {
				// When the native area context cancels this entity, the whole tick is skipped,
				// base-class tick included.
				if (JutsuEffectContext.cancelCurrentNativeArea(this)) {
				return;
				}
			super.func_70071_h_();
				// Clients only run the base tick. Firing, cooldowns and removal are server-side,
				// and a finished channel is inert until removal completes.
				if (this.field_70170_p.field_72995_K || this.finished) {
					return;
				}
				LivingEntity owner = this.getOwnerLiving();
				// A missing or dead owner ends the channel without a cooldown.
				if (owner == null || !owner.func_70089_S()) {
					this.finish(owner, false);
					return;
				}
				this.func_70107_b(owner.func_226277_ct_(), owner.func_226278_cu_() + owner.func_70047_e() * 0.72D, owner.func_226281_cx_());
				this.setJutsuDirection(getOwnerAimDirection(owner));
				if (this.stopRequested) {
					this.finish(owner, true);
					return;
				}
				// heldTicks is counted up before the checks. For example, with a 20-tick interval
				// and a 3-rock cap: rock 0 fires from fireInitialRock, rock 1 at tick 20 and rock
				// 2 at tick 40, and then the check below finishes the channel on that same tick.
				this.heldTicks++;
				int maximumRocks = LavaJutsuEntities.scorchingStreamRockMaximumRocks(this.upgradeTier);
				int maximumChannelTicks = LavaJutsuEntities.scorchingStreamRockMaximumChannelTicks(this.upgradeTier);
				int intervalTicks = LavaJutsuEntities.scorchingStreamRockIntervalTicks(this.upgradeTier);
				// Catches a channel that already reached its limits before this tick's firing
				// check, for example one loaded with rocksFired at the cap.
				if (this.rocksFired >= maximumRocks || this.heldTicks > maximumChannelTicks) {
					this.finish(owner, true);
					return;
				}
				// Fires only on interval multiples. If a scheduled rock cannot be fired, for
				// example because chakra ran out, the channel ends with the cooldown, provided
				// earlier rocks went out.
				if (this.heldTicks % intervalTicks == 0 && this.heldTicks <= maximumChannelTicks) {
					if (!this.tryFireNextRock()) {
						this.finish(owner, true);
						return;
					}
				}
				// Uses >= on held ticks so the channel ends exactly on its last allowed tick,
				// which keeps heldTicks within the range its validator accepts.
				if (this.rocksFired >= maximumRocks || this.heldTicks >= maximumChannelTicks) {
					this.finish(owner, true);
				}
			}
		}

		/**
		 * The flag is set on both sides. Only the server finishes at once; a client copy keeps the
		 * flag until the server removes the entity.
		 */
		public void requestStop() {
			this.stopRequested = true;
			if (!this.field_70170_p.field_72995_K) {
				this.finish(this.getOwnerLiving(), true);
			}
		}

		/**
		 * Server-side stops go through finish so the cast helper is cleared. Client copies are
		 * just removed, because cooldowns and cast state are not tracked there.
		 */
		public void forceStop(boolean applyCooldown) {
			if (!this.field_70170_p.field_72995_K) {
				this.finish(this.getOwnerLiving(), applyCooldown);
			} else {
				this.func_70106_y();
			}
		}

		/**
		 * Returns false without side effects when the owner is gone or the cap is reached.
		 * Otherwise it charges player owners, spawns and configures one rock, plays the launch
		 * sound, sends the launch visual, and only then counts the rock.
		 */
		private boolean tryFireNextRock() {
			LivingEntity owner = this.getOwnerLiving();
			if (owner == null || !owner.func_70089_S() || this.rocksFired >= LavaJutsuEntities.scorchingStreamRockMaximumRocks(this.upgradeTier)) {
				return false;
			}
			// The throttled spender returning false stops firing for this channel, and the caller
			// then finishes it.
			if (owner instanceof ServerPlayerEntity
					&& !JutsuCombatService.spendModernChakraThrottled((ServerPlayerEntity) owner, LavaJutsuEntities.SCORCHING_STREAM_ROCK_COST, "scorching stream rock upkeep")) {
				return false;
			}
			LavaJutsuEntities.ScorchingStreamRockEntity rock = new LavaJutsuEntities.ScorchingStreamRockEntity(LavaJutsuEntities.SCORCHING_STREAM_ROCK, this.field_70170_p);
			// Passing rocksFired as the rock index gives each rock in one channel a different
			// seed, even when two fire on the same game tick.
			rock.configure(owner, this.getSlot(), this.getRequirementId(), this.rocksFired, this.upgradeTier);
			this.field_70170_p.func_217376_c(rock);
			// Pitch is derived from the rock's seed, giving a value from 0.78 up to just under
			// 1.03 that is the same on any machine using that seed.
			float pitch = 0.78F + (float) LavaJutsuEntities.random01(rock.getVisualSeed(), 2, 19.0D) * 0.25F;
			// When ClanMissionSystem returns a private viewer for the rock, the sound packet and
			// launch visual go only to that player. Otherwise the sound plays in the world and the
			// visual goes to players within 64 blocks.
			ServerPlayerEntity privateViewer = ClanMissionSystem.getItachiAnbuPrivateViewer(rock);
			if (privateViewer != null) {
				privateViewer.field_71135_a.func_147359_a(new SPlaySoundEffectPacket(SoundEvents.field_187616_bj, SoundCategory.HOSTILE, owner.func_226277_ct_(),
						owner.func_226280_cw_(), owner.func_226281_cx_(), 0.55F, pitch));
			} else {
				this.field_70170_p.func_184148_a(null, owner.func_226277_ct_(), owner.func_226280_cw_(), owner.func_226281_cx_(), SoundEvents.field_187616_bj,
						SoundCategory.PLAYERS, 0.55F, pitch);
			}
			if (this.field_70170_p instanceof ServerWorld) {
				Vector3d origin = rock.func_213303_ch();
				ServerWorld serverWorld = (ServerWorld) this.field_70170_p;
				if (privateViewer != null) {
					JutsuVisualBurstNetwork.sendTo(privateViewer, 33, origin, rock.getJutsuDirection(), 1.0F, 26, rock.getVisualSeed());
				} else {
					JutsuVisualBurstNetwork.send(serverWorld, 33, origin, rock.getJutsuDirection(), 1.0F, 26, rock.getVisualSeed(),
							64.0D);
				}
			}
			// Counted only after the rock is in the world, so a refused chakra charge never uses
			// up one of the cap's slots.
			this.rocksFired++;
			return true;
		}

		/**
		 * Runs once per channel. It sends the slot animation to a player owner, applies the
		 * cooldown only when asked and at least one rock was fired, clears the owner's record of
		 * this channel in LavaJutsuCastHelper, then removes the entity.
		 */
		private void finish(LivingEntity owner, boolean applyCooldown) {
			if (this.finished) {
				return;
			}
			this.finished = true;
			if (owner instanceof ServerPlayerEntity) {
				ServerPlayerEntity player = (ServerPlayerEntity) owner;
				IceeMenuNetwork.sendCombatSlotAnimation(player, this.getSlot(), 2);
				if (applyCooldown && this.rocksFired > 0) {
					JutsuCombatService.finishModernChannel(player, this.getRequirementId(), this.getSlot(), LavaJutsuEntities.SCORCHING_STREAM_ROCK_COOLDOWN_TICKS);
				}
			}
			// Runs for every finish, including a null owner, so LavaJutsuCastHelper can drop its
			// reference to this channel.
			LavaJutsuCastHelper.clearScorchingStreamRock(owner, this);
			this.func_70106_y();
		}

		/**
		 * Neither collidable nor pushable, so the channel never blocks attacks or gets shoved away
		 * from its owner.
		 */
		@Override
		public boolean func_70067_L() {
			return false;
		}

		@Override
		public boolean func_70104_M() {
			return false;
		}

		/**
		 * Field order here must match readSpawnData exactly: tier, held ticks, rocks fired, all as
		 * var-ints after the base data. Each is checked against the tier's limits before writing.
		 */
		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			super.writeSpawnData(buffer);
			buffer.func_150787_b(requireScorchingStreamRockUpgradeTier(this.upgradeTier, "Scorching Stream Rock channel spawn data"));
			buffer.func_150787_b(requireScorchingStreamRockHeldTicks(this.heldTicks, this.upgradeTier, "Scorching Stream Rock channel spawn data"));
			buffer.func_150787_b(requireScorchingStreamRockRocksFired(this.rocksFired, this.upgradeTier, "Scorching Stream Rock channel spawn data"));
		}

		@Override
		public void readSpawnData(PacketBuffer buffer) {
			KekkeiJutsuEntities.BaseKekkeiEntity.BaseSpawnData baseData = this.readBaseSpawnData(buffer, "Scorching Stream Rock channel spawn data");
			int upgradeTier = requireScorchingStreamRockUpgradeTier(buffer.func_150792_a(), "Scorching Stream Rock channel spawn data");
			int heldTicks = requireScorchingStreamRockHeldTicks(buffer.func_150792_a(), upgradeTier, "Scorching Stream Rock channel spawn data");
			int rocksFired = requireScorchingStreamRockRocksFired(buffer.func_150792_a(), upgradeTier, "Scorching Stream Rock channel spawn data");
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Scorching Stream Rock channel spawn data");
			this.applyBaseSpawnData(baseData);
			this.upgradeTier = upgradeTier;
			this.heldTicks = heldTicks;
			this.rocksFired = rocksFired;
		}

		@Override
		protected void func_70037_a(CompoundNBT compound) {
			super.func_70037_a(compound);
			this.upgradeTier = readOptionalScorchingStreamRockUpgradeTier(compound, "Scorching Stream Rock channel saved data");
			this.stopRequested = KekkeiJutsuEntities.readRequiredSavedBoolean(compound, "StopRequested", "Scorching Stream Rock channel saved data");
			this.heldTicks = requireScorchingStreamRockHeldTicks(KekkeiJutsuEntities.readRequiredSavedInt(compound, "HeldTicks", "Scorching Stream Rock channel saved data"), this.upgradeTier,
					"Scorching Stream Rock channel saved data");
			this.rocksFired = requireScorchingStreamRockRocksFired(KekkeiJutsuEntities.readRequiredSavedInt(compound, "RocksFired", "Scorching Stream Rock channel saved data"), this.upgradeTier,
					"Scorching Stream Rock channel saved data");
		}

		@Override
		protected void func_213281_b(CompoundNBT compound) {
			super.func_213281_b(compound);
			compound.func_74757_a("StopRequested", this.stopRequested);
			compound.func_74768_a("UpgradeTier",
					requireScorchingStreamRockUpgradeTier(this.upgradeTier, "Scorching Stream Rock channel saved data"));
			compound.func_74768_a("HeldTicks", requireScorchingStreamRockHeldTicks(this.heldTicks, this.upgradeTier, "Scorching Stream Rock channel saved data"));
			compound.func_74768_a("RocksFired", requireScorchingStreamRockRocksFired(this.rocksFired, this.upgradeTier, "Scorching Stream Rock channel saved data"));
		}

		public int getUpgradeTier() {
			return requireScorchingStreamRockUpgradeTier(this.upgradeTier, "Scorching Stream Rock channel runtime state");
		}

		/**
		 * Accepts 0 up to the tier's maximum channel ticks, inclusive.
		 */
		private static int requireScorchingStreamRockHeldTicks(int heldTicks, int upgradeTier, String source) {
			int maximum = LavaJutsuEntities.scorchingStreamRockMaximumChannelTicks(upgradeTier);
			if (heldTicks < 0 || heldTicks > maximum) {
				throw new IllegalStateException(source + " has invalid held ticks " + heldTicks + ".");
			}
			return heldTicks;
		}

		/**
		 * Accepts 0 up to the tier's rock cap, inclusive. Because finish runs as soon as the cap
		 * is reached, the cap itself is a valid saved value.
		 */
		private static int requireScorchingStreamRockRocksFired(int rocksFired, int upgradeTier, String source) {
			int maximum = LavaJutsuEntities.scorchingStreamRockMaximumRocks(upgradeTier);
			if (rocksFired < 0 || rocksFired > maximum) {
				throw new IllegalStateException(source + " has invalid rocks fired " + rocksFired + ".");
			}
			return rocksFired;
		}
	}

	/**
	 * Lava boulder projectile. It flies straight at a tier-dependent speed and, depending on tier
	 * and what it hits, either detonates into a falloff damage sphere or sticks to a floor and
	 * pulses ground eruptions. The client draws it at a position predicted ahead of the network
	 * updates.
	 */
	public static class ScorchingStreamRockEntity extends KekkeiJutsuEntities.BaseKekkeiEntity {
		/**
		 * Visual values are synced so every client renders the same boulder. All of them are
		 * derived from the seed in configure and range-checked in the getters below.
		 */
		private static final DataParameter<Integer> VISUAL_SEED = EntityDataManager.func_187226_a(LavaJutsuEntities.ScorchingStreamRockEntity.class,
				DataSerializers.field_187192_b);
		private static final DataParameter<Float> VISUAL_SCALE = EntityDataManager.func_187226_a(LavaJutsuEntities.ScorchingStreamRockEntity.class,
				DataSerializers.field_187193_c);
		private static final DataParameter<Float> SPIN_SPEED = EntityDataManager.func_187226_a(LavaJutsuEntities.ScorchingStreamRockEntity.class,
				DataSerializers.field_187193_c);
		private static final DataParameter<Float> SPIN_DIRECTION = EntityDataManager.func_187226_a(LavaJutsuEntities.ScorchingStreamRockEntity.class,
				DataSerializers.field_187193_c);
		private static final DataParameter<Float> TRAIL_SCALE = EntityDataManager.func_187226_a(LavaJutsuEntities.ScorchingStreamRockEntity.class,
				DataSerializers.field_187193_c);
		private static final DataParameter<Float> GLOW_STRENGTH = EntityDataManager.func_187226_a(LavaJutsuEntities.ScorchingStreamRockEntity.class,
				DataSerializers.field_187193_c);
		/**
		 * DETONATED and GROUNDED are the two terminal phases. Tick order checks DETONATED first,
		 * and a saved rock may never have DETONATED set.
		 */
		private static final DataParameter<Boolean> DETONATED = EntityDataManager.func_187226_a(LavaJutsuEntities.ScorchingStreamRockEntity.class,
				DataSerializers.field_187198_h);
		private static final DataParameter<Boolean> GROUNDED = EntityDataManager.func_187226_a(LavaJutsuEntities.ScorchingStreamRockEntity.class,
				DataSerializers.field_187198_h);

		/**
		 * Counts ticks spent on the ground. It must stay 0 while not grounded and may not exceed
		 * the tier's active ground ticks.
		 */
		private int groundEruptionTicks;
		private int upgradeTier;
		/**
		 * Entities near the path, refreshed at most every 2 ticks by getCollisionCandidates. The
		 * refresh tick starts at Integer.MIN_VALUE so that the first lookup always refreshes.
		 */
		private List<Entity> cachedCollisionCandidates = Collections.emptyList();
		private int collisionCandidateRefreshTick = Integer.MIN_VALUE;
		/**
		 * Client-only prediction state. The previous and current predicted positions are
		 * interpolated by getClientVisualPosition, and the flag tells the first client tick to
		 * seed both positions.
		 */
		private Vector3d previousClientVisualPosition;
		private Vector3d clientVisualPosition;
		private boolean clientVisualPositionInitialized;

		public ScorchingStreamRockEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(LavaJutsuEntities.SCORCHING_STREAM_ROCK, world);
		}

		public ScorchingStreamRockEntity(EntityType<? extends LavaJutsuEntities.ScorchingStreamRockEntity> type, World world) {
			super(type, world);
		}

		/**
		 * Starts a rock at tier 0.
		 */
		public void configure(LivingEntity owner, int slot, String requirementId, int rockIndex) {
			configure(owner, slot, requirementId, rockIndex, 0);
		}

		/**
		 * Aims from the owner's look vector with a small spread derived from the seed, offsets the
		 * spawn point the same way, writes all synced visuals, and finally sets motion at the
		 * tier's speed.
		 */
		public void configure(LivingEntity owner, int slot, String requirementId, int rockIndex, int upgradeTier) {
			owner = KekkeiJutsuEntities.requireEntityOwner(owner, "Scorching Stream Rock projectile configuration");
			this.upgradeTier = requireScorchingStreamRockUpgradeTier(upgradeTier, "Scorching Stream Rock projectile configuration");
			int seed = LavaJutsuEntities.createVisualSeed(owner, rockIndex);
			Vector3d baseDirection = LavaJutsuEntities.safeNormalize(owner.func_70040_Z(), new Vector3d(0.0D, 0.0D, 1.0D));
			Vector3d right = LavaJutsuEntities.safeRight(baseDirection);
			// right and up form a frame around the look direction. For a level look along +Z,
			// right is (-1,0,0) and up is (0,1,0).
			Vector3d up = LavaJutsuEntities.safeNormalize(right.func_72431_c(baseDirection), new Vector3d(0.0D, 1.0D, 0.0D));
			// The spread from a seed value r in [0,1) is (r - 0.5) scaled: at most ±0.10 sideways
			// and ±0.06 vertically before normalizing. For example, r = 0.9 gives a 0.08 sideways
			// tilt.
			double sideSpread = (LavaJutsuEntities.random01(seed, 1, 11.0D) - 0.5D) * 0.20D;
			double verticalSpread = (LavaJutsuEntities.random01(seed, 2, 13.0D) - 0.5D) * 0.12D;
			Vector3d direction = LavaJutsuEntities.safeNormalize(baseDirection.func_178787_e(right.func_186678_a(sideSpread)).func_178787_e(up.func_186678_a(verticalSpread)), baseDirection);
			// The spawn point is at 76% of eye height and 0.82 blocks ahead, jittered by up to
			// ±0.16 right and ±0.07 up, so the rocks of one channel do not stack.
			Vector3d origin = owner.func_213303_ch().func_72441_c(0.0D, owner.func_70047_e() * 0.76D, 0.0D)
					.func_178787_e(direction.func_186678_a(0.82D))
					.func_178787_e(right.func_186678_a((LavaJutsuEntities.random01(seed, 3, 17.0D) - 0.5D) * 0.32D))
					.func_178787_e(up.func_186678_a((LavaJutsuEntities.random01(seed, 4, 23.0D) - 0.5D) * 0.14D));
			this.configureBase(owner, origin, direction, slot, requirementId);
			this.field_70180_af.func_187227_b(VISUAL_SEED, seed);
			// Base scale runs from 2.55 up to 3.0 and is multiplied by the tier's scale
			// multiplier. requireScorchingStreamRockVisualScale checks this same band.
			float baseVisualScale = 3.0F - (float) LavaJutsuEntities.random01(seed, 5, 29.0D) * 0.45F;
			this.field_70180_af.func_187227_b(VISUAL_SCALE, baseVisualScale * scorchingStreamRockScaleMultiplier(this.upgradeTier));
			// Spin speed falls in [16, 38), trail scale in [0.86, 1.44) and glow in [0.76, 1.32).
			// These match the ranges their validators accept.
			this.field_70180_af.func_187227_b(SPIN_SPEED, 16.0F + (float) LavaJutsuEntities.random01(seed, 6, 31.0D) * 22.0F);
			// The seed's lowest bit picks the spin direction, so it is either +1 or -1.
			this.field_70180_af.func_187227_b(SPIN_DIRECTION, (seed & 1) == 0 ? 1.0F : -1.0F);
			this.field_70180_af.func_187227_b(TRAIL_SCALE, 0.86F + (float) LavaJutsuEntities.random01(seed, 7, 37.0D) * 0.58F);
			this.field_70180_af.func_187227_b(GLOW_STRENGTH, 0.76F + (float) LavaJutsuEntities.random01(seed, 8, 41.0D) * 0.56F);
			this.func_213317_d(direction.func_186678_a(this.getProjectileSpeed()));
		}

		@Override
		public ElementalJutsuEntity.Element getJutsuElement() {
			return ElementalJutsuEntity.Element.LAVA;
		}

		@Override
		protected void func_70088_a() {
			super.func_70088_a();
			// Registers the synced parameters with placeholder values, which configure or
			// readSpawnData overwrite before the rock is used.
			this.field_70180_af.func_187214_a(VISUAL_SEED, 1);
			this.field_70180_af.func_187214_a(VISUAL_SCALE, 1.0F);
			this.field_70180_af.func_187214_a(SPIN_SPEED, 24.0F);
			this.field_70180_af.func_187214_a(SPIN_DIRECTION, 1.0F);
			this.field_70180_af.func_187214_a(TRAIL_SCALE, 1.0F);
			this.field_70180_af.func_187214_a(GLOW_STRENGTH, 1.0F);
			this.field_70180_af.func_187214_a(DETONATED, false);
			this.field_70180_af.func_187214_a(GROUNDED, false);
		}

		@Override
		public void func_70071_h_() {
			try (JutsuEffectContext.Scope iceeramenAreaScope = JutsuEffectContext.enterNativeArea(this)) {
				if (JutsuEffectContext.cancelCurrentNativeArea(this)) {
				return;
				}
			super.func_70071_h_();
				// The client never simulates hits; it only advances the predicted render position.
				if (this.field_70170_p.field_72995_K) {
					this.tickClientVisualPosition();
					return;
				}
				// A detonated rock waiting for removal is held still and does nothing further.
				if (this.field_70180_af.func_187225_a(DETONATED)) {
					this.func_213317_d(Vector3d.field_186680_a);
					return;
				}
				LivingEntity liveOwner = null;
				if (!this.field_70170_p.field_72995_K) {
					liveOwner = this.getOwnerLiving();
					// JutsuProjectileLifecycle decides whether the owner or rock is no longer
					// valid and removes the rock itself; the tick just stops.
					if (JutsuProjectileLifecycle.removeIfInvalid(this, liveOwner)) {
						return;
					}
				}
				// A grounded rock stays still and delegates to tickGroundEruption, which ends it
				// after its active ticks.
				if (this.isGrounded()) {
					this.func_213317_d(Vector3d.field_186680_a);
					if (!this.field_70170_p.field_72995_K) {
						this.tickGroundEruption();
					}
					return;
				}
				// When the lifetime
				// runs out, a rock still in flight detonates where it is, with no direct target.
				if (this.field_70173_aa >= SCORCHING_STREAM_ROCK_LIFETIME_TICKS) {
					this.detonate(this.func_213303_ch(), null);
					return;
				}
				// Uses the stored jutsu direction, then the current motion, then +Z, so a zero
				// vector never reaches the step calculation.
				Vector3d direction = LavaJutsuEntities.safeNormalize(this.getJutsuDirection(),
						LavaJutsuEntities.safeNormalize(this.func_213322_ci(), new Vector3d(0.0D, 0.0D, 1.0D)));
				Vector3d start = this.func_213303_ch();
				double projectileSpeed = this.getProjectileSpeed();
				Vector3d end = start.func_178787_e(direction.func_186678_a(projectileSpeed));
				// Stops before sweeping when JutsuProjectileLifecycle rejects the next position
				// and removes the rock.
				if (JutsuProjectileLifecycle.removeIfDestinationInvalid(this, end)) {
					return;
				}
				ProjectileHit hit = this.findProjectileHit(liveOwner, start, end);
				if (hit != null) {
					// A hit on a block's top face counts as ground. Tier 1 rocks detonate there
					// instead of sticking. Hits on walls and ceilings are not ground and go to
					// detonation with no direct target.
					if (hit.ground) {
						if (this.upgradeTier == 1) {
							this.detonate(hit.point, null);
						} else {
							this.stickToGround(hit.point);
						}
					} else {
						// Barrier shell parts take the direct-hit damage first. Only a living hit
						// entity becomes the direct target of the blast.
						this.damageBarrierPartOnDirectHit(liveOwner, hit.entity);
						this.detonate(hit.point, hit.entity instanceof LivingEntity ? (LivingEntity) hit.entity : null);
					}
					return;
				}
				// With no hit, the rock moves to the segment end and re-applies the same direction
				// and speed, so the flight stays straight and constant.
				this.func_70107_b(end.field_72450_a, end.field_72448_b, end.field_72449_c);
				this.setJutsuDirection(direction);
				this.func_213317_d(direction.func_186678_a(projectileSpeed));
			}
		}

		/**
		 * Each client tick shifts the current predicted position into the previous slot and steps
		 * the prediction one speed-length along the flight direction. Detonated or grounded rocks
		 * follow the server position exactly.
		 */
		private void tickClientVisualPosition() {
			Vector3d authoritativePosition = this.func_213303_ch();
			if (!this.clientVisualPositionInitialized) {
				this.previousClientVisualPosition = authoritativePosition;
				this.clientVisualPosition = authoritativePosition;
				this.clientVisualPositionInitialized = true;
			} else {
				this.previousClientVisualPosition = this.clientVisualPosition;
			}
			if (this.field_70180_af.func_187225_a(DETONATED) || this.isGrounded()) {
				this.clientVisualPosition = authoritativePosition;
				return;
			}

			// Predict ahead along the flight path; snap back once the prediction drifts more than 7 blocks.
			Vector3d direction = LavaJutsuEntities.safeNormalize(this.getJutsuDirection(),
					LavaJutsuEntities.safeNormalize(this.func_213322_ci(), new Vector3d(0.0D, 0.0D, 1.0D)));
			Vector3d predictedPosition = this.clientVisualPosition.func_178787_e(direction.func_186678_a(this.getProjectileSpeed()));
			this.clientVisualPosition = predictedPosition.func_72436_e(authoritativePosition) > 49.0D
					? authoritativePosition
					: predictedPosition;
		}

		/**
		 * Lerps between the previous and current predictions by the frame fraction, clamped to
		 * [0,1]. Before the first client tick, or on the server, it returns the standard
		 * interpolated entity position.
		 */
		public Vector3d getClientVisualPosition(float partialTicks) {
			if (this.field_70170_p.field_72995_K && this.clientVisualPositionInitialized) {
				double alpha = MathHelper.func_151237_a(partialTicks, 0.0D, 1.0D);
				return new Vector3d(
						MathHelper.func_219803_d(alpha, this.previousClientVisualPosition.field_72450_a, this.clientVisualPosition.field_72450_a),
						MathHelper.func_219803_d(alpha, this.previousClientVisualPosition.field_72448_b, this.clientVisualPosition.field_72448_b),
						MathHelper.func_219803_d(alpha, this.previousClientVisualPosition.field_72449_c, this.clientVisualPosition.field_72449_c));
			}
			return getInterpolatedPosition(this, partialTicks);
		}

		/**
		 * The difference between the predicted and standard positions, so a renderer already
		 * placed at the entity position can add it as an offset.
		 */
		public Vector3d getClientVisualRenderOffset(float partialTicks) {
			return this.getClientVisualPosition(partialTicks).func_178788_d(getInterpolatedPosition(this, partialTicks));
		}

		/**
		 * The standard render position: a lerp from last tick's coordinates to the current ones.
		 */
		private static Vector3d getInterpolatedPosition(Entity entity, float partialTicks) {
			double alpha = MathHelper.func_151237_a(partialTicks, 0.0D, 1.0D);
			return new Vector3d(
					MathHelper.func_219803_d(alpha, entity.field_70142_S, entity.func_226277_ct_()),
					MathHelper.func_219803_d(alpha, entity.field_70137_T, entity.func_226278_cu_()),
					MathHelper.func_219803_d(alpha, entity.field_70136_U, entity.func_226281_cx_()));
		}

		/**
		 * Picks the nearest contact along start→end. A block hit is taken first, any entity whose
		 * inflated box is entered nearer replaces it, and a barrier-shell hit found within the
		 * current best distance replaces both. The result is null when nothing is hit.
		 */
		private ProjectileHit findProjectileHit(LivingEntity owner, Vector3d start, Vector3d end) {
			double segmentLength = start.func_72438_d(end);
			// Starting one block beyond the segment length means any entity intersection on the
			// segment beats the no-block case.
			double bestDistance = segmentLength + 1.0D;
			Vector3d bestPoint = null;
			boolean bestGround = false;
			Entity bestEntity = null;
			BlockRayTraceResult blockHit = this.field_70170_p.func_217299_a(
					new RayTraceContext(start, end, RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, this));
			if (blockHit != null && blockHit.func_216346_c() != RayTraceResult.Type.MISS) {
				bestPoint = blockHit.func_216347_e();
				// Block hit distance is clamped to the segment so that the entity comparison uses
				// a consistent scale.
				bestDistance = MathHelper.func_151237_a(bestPoint.func_72438_d(start), 0.0D, segmentLength);
				bestGround = blockHit.func_216354_b() == Direction.UP;
				bestEntity = null;
			}
			// The sweep radius grows with visual scale. An extra 0.65 blocks widens the box used
			// to search for barrier shells.
			double collisionRadius = SCORCHING_STREAM_ROCK_COLLISION_RADIUS * this.getVisualScale();
			double sweepRadius = collisionRadius + 0.65D;
			AxisAlignedBB pathBox = new AxisAlignedBB(start, end).func_186662_g(sweepRadius);
			List<Entity> candidates = this.getCollisionCandidates(owner, start, end,
					LavaJutsuEntities.directionFrom(start, end), collisionRadius);
			for (Entity candidate : candidates) {
				// The cached list can be up to a tick old, so each candidate's liveness and
				// filters are checked again before testing it.
				if (!this.isPotentialCollisionEntity(owner, candidate))
					continue;
				// Treats the rock as a sphere of collisionRadius moving along the segment and
				// returns the first point where it touches the candidate's box, or null.
				Vector3d hit = LavaBarrierSweepGeometry.firstIntersection(candidate.func_174813_aQ(), collisionRadius, start, end);
				if (hit == null)
					continue;
				double distance = hit.func_72438_d(start);
				if (distance < bestDistance) {
					bestDistance = distance;
					bestPoint = hit;
					bestGround = false;
					bestEntity = candidate;
				}
			}
			// The best distance so far is passed as the limit, so any shell hit returned is taken
			// as the nearest contact.
			BarrierShellHit barrierShellHit = LavaJutsuEntities.findNearestBarrierShellHit(this.field_70170_p, pathBox, collisionRadius, start, end, bestDistance);
			if (barrierShellHit != null) {
				bestPoint = barrierShellHit.point;
				bestGround = false;
				bestEntity = barrierShellHit.part;
			}
			return bestPoint == null ? null : new ProjectileHit(bestPoint, bestGround, bestEntity);
		}

		/**
		 * Refreshes when the cache is empty or at least 2 ticks old. The search box reaches one
		 * extra step past end, so targets the rock will reach on the next tick are already in the
		 * list when the cache is reused.
		 */
		private List<Entity> getCollisionCandidates(LivingEntity owner, Vector3d start, Vector3d end,
				Vector3d direction, double collisionRadius) {
			if (this.collisionCandidateRefreshTick == Integer.MIN_VALUE
					|| this.field_70173_aa - this.collisionCandidateRefreshTick >= 2) {
				Vector3d futureEnd = end.func_178787_e(direction.func_186678_a(this.getProjectileSpeed()));
				AxisAlignedBB refreshBounds = new AxisAlignedBB(start, futureEnd)
						.func_186662_g(collisionRadius + 0.65D);
				this.cachedCollisionCandidates = WideEntitySearch.within(this.field_70170_p,
						Entity.class, refreshBounds, entity -> this.isPotentialCollisionEntity(owner, entity));
				this.collisionCandidateRefreshTick = this.field_70173_aa;
			}
			return this.cachedCollisionCandidates;
		}

		/**
		 * Only ice-mirror and wood-wall shell parts are damaged here, with the tier's direct-hit
		 * damage. A null owner skips it, because the damage source needs the owner.
		 */
		private void damageBarrierPartOnDirectHit(LivingEntity owner, Entity hitEntity) {
			if (owner == null) {
				return;
			}
			if (hitEntity instanceof DemonicIceMirrorPartEntity
					|| hitEntity instanceof WoodLockingWallPartEntity) {
				hitEntity.func_70097_a(ElementalJutsuDamage.forRequirement(this.getRequirementId(), owner), this.getDirectHitDamage());
			}
		}

		/**
		 * Shared filter for the cache and the per-tick check. It rejects self, the owner, dead
		 * entities, barrier parent entities, this jutsu's own entities, same-owner elemental
		 * jutsu, and projectiles the lava passes through. Living entities must also be valid
		 * targets for the owner.
		 */
		private boolean isPotentialCollisionEntity(LivingEntity owner, Entity entity) {
			if (entity == null || entity == this || !entity.func_70089_S() || entity == owner) {
				return false;
			}
			if (JutsuCollisionRules.shouldSkipDirectTarget(owner, entity)) {
				return false;
			}
			// Parent barrier entities are skipped because their shell parts are handled by
			// findNearestBarrierShellHit.
			if (entity instanceof IceJutsuEntities.DemonicIceMirrorsEntity
					|| entity instanceof YamatoWoodLockingWallEntities.WoodLockingWallEntity) {
				return false;
			}
			if (entity instanceof ScorchingStreamRockChannelEntity || entity instanceof ScorchingStreamRockEntity
					|| entity instanceof ScorchingStreamRockImpactEntity) {
				return false;
			}
			if (isSameOwnerElementalJutsu(owner, entity) || isApprovedPenetratedProjectile(entity)) {
				return false;
			}
			return !(entity instanceof LivingEntity) || KekkeiJutsuEntities.isValidTarget(owner, (LivingEntity) entity);
		}

		/**
		 * Runs once. The point is checked first; an area-suppressed detonation removes the rock
		 * with no effect. Otherwise it marks DETONATED, pins the rock to the point, and on the
		 * server spawns the impact visual, plays two sounds, damages the sphere, applies upgraded
		 * control to a direct target that was hurt, and removes the rock.
		 */
		private void detonate(Vector3d point, LivingEntity directTarget) {
			if (this.field_70180_af.func_187225_a(DETONATED)) {
				return;
			}
			Vector3d center = requireLavaHitPoint(point, "Scorching Stream Rock detonation point");
			// DeepForestAreaControlSystem can veto area impacts at this point, and in that case
			// the rock vanishes silently.
			if (DeepForestAreaControlSystem.isAreaImpactSuppressed(this.field_70170_p, center, this.getRequirementId(),
					this)) {
				this.func_70106_y();
				return;
			}
			this.field_70180_af.func_187227_b(DETONATED, true);
			this.func_70107_b(center.field_72450_a, center.field_72448_b, center.field_72449_c);
			this.func_213317_d(Vector3d.field_186680_a);
			if (!this.field_70170_p.field_72995_K) {
				LivingEntity owner = this.getOwnerLiving();
				LavaJutsuEntities.spawnImpact(this.field_70170_p, center, (float) SCORCHING_STREAM_ROCK_AOE_RADIUS, this.getVisualSeed(), LavaJutsuEntities.IMPACT_TYPE_EXPLOSION, this);
				LavaJutsuEntities.playEffectSound(this.field_70170_p, this, center.field_72450_a, center.field_72448_b, center.field_72449_c,
						SoundEvents.field_187539_bB, 0.78F, 0.72F + (float) LavaJutsuEntities.random01(this.getVisualSeed(), 10, 43.0D) * 0.18F);
				LavaJutsuEntities.playEffectSound(this.field_70170_p, this, center.field_72450_a, center.field_72448_b, center.field_72449_c,
						SoundEvents.field_187662_cZ, 0.95F, 0.74F + (float) LavaJutsuEntities.random01(this.getVisualSeed(), 11, 47.0D) * 0.36F);
				Set<UUID> damagedTargets = this.damageImpactArea(owner, center, directTarget,
						collectAreaTargets(owner, center, SCORCHING_STREAM_ROCK_AOE_RADIUS));
				// Upgraded control applies only when the direct target actually took damage, so an
				// invulnerable or absorbed target is not stunned.
				if (directTarget != null && damagedTargets.contains(directTarget.func_110124_au())) {
					try (JutsuEffectContext.Scope ignored = JutsuEffectContext.enterDirect(
							this.getRequirementId(), this.func_110124_au(), owner)) {
						this.applyUpgradedDirectHitControl(owner, directTarget);
					}
				}
			}
			this.func_70106_y();
		}

		/**
		 * Does nothing if the rock is already detonated or grounded. Otherwise it raises the rest
		 * point 0.08 above the hit so pulses come from just above the surface, flattens the
		 * direction, and fires the first pulse at once on the server. A suppressed area removes
		 * the rock instead.
		 */
		private void stickToGround(Vector3d point) {
			if (this.field_70180_af.func_187225_a(DETONATED) || this.isGrounded()) {
				return;
			}
			Vector3d center = requireLavaHitPoint(point, "Scorching Stream Rock ground impact point").func_72441_c(0.0D, 0.08D, 0.0D);
			if (DeepForestAreaControlSystem.isAreaImpactSuppressed(this.field_70170_p, center, this.getRequirementId(),
					this)) {
				this.func_70106_y();
				return;
			}
			this.field_70180_af.func_187227_b(GROUNDED, true);
			// Ground ticks restart at 0 here, which is what requireScorchingStreamRockGroundTicks
			// needs once GROUNDED is true.
			this.groundEruptionTicks = 0;
			this.func_70107_b(center.field_72450_a, center.field_72448_b, center.field_72449_c);
			this.func_213317_d(Vector3d.field_186680_a);
			this.setJutsuDirection(new Vector3d(this.getJutsuDirection().field_72450_a, 0.0D, this.getJutsuDirection().field_72449_c));
			if (!this.field_70170_p.field_72995_K) {
				this.pulseGroundEruption(center);
			}
		}

		/**
		 * Counts up, pulses on interval multiples while under the active ticks, then removes the
		 * rock. With 120 active ticks and a 20-tick interval, pulses fire at 20, 40, 60, 80 and
		 * 100, giving six with the landing pulse; at 140 ticks there are seven.
		 */
		private void tickGroundEruption() {
			Vector3d center = this.func_213303_ch();
			this.groundEruptionTicks++;
			int activeTicks = scorchingStreamRockGroundActiveTicks(this.upgradeTier);
			if (this.groundEruptionTicks < activeTicks
					&& this.groundEruptionTicks % SCORCHING_STREAM_ROCK_GROUND_ERUPTION_INTERVAL_TICKS == 0) {
				this.pulseGroundEruption(center);
			}
			if (this.groundEruptionTicks >= activeTicks) {
				this.func_70106_y();
			}
		}

		/**
		 * Each pulse opens a cylinder effect context (1 below, 2.5 above); if something absorbs
		 * it, the rock is removed. Otherwise it collects targets, spawns a ground-eruption visual,
		 * plays a sound, applies falloff damage, then slows the targets that were hit.
		 */
		private void pulseGroundEruption(Vector3d center) {
			Vector3d requiredCenter = requireLavaHitPoint(center, "Scorching Stream Rock ground eruption center");
			LivingEntity owner = this.getOwnerLiving();
			double radius = this.getGroundEruptionRadius();
			try (JutsuEffectContext.Scope ignored = JutsuEffectContext.enterCylinder(
					(net.minecraft.world.server.ServerWorld) this.field_70170_p, this.getRequirementId(), this,
					requiredCenter, radius, 1.0D, 2.5D)) {
				if (JutsuEffectContext.current().tryAbsorb()) {
					this.func_70106_y();
					return;
				}
				List<LivingEntity> targets = collectAreaTargets(owner, requiredCenter, radius);
				// The seed is offset by 31 per ground tick so that each pulse's visual varies.
				LavaJutsuEntities.spawnImpact(this.field_70170_p, requiredCenter,
						(float) radius, this.getVisualSeed() + this.groundEruptionTicks * 31,
						LavaJutsuEntities.IMPACT_TYPE_GROUND_ERUPTION, this);
				LavaJutsuEntities.playEffectSound(this.field_70170_p, this, requiredCenter.field_72450_a, requiredCenter.field_72448_b, requiredCenter.field_72449_c,
						SoundEvents.field_187662_cZ, 1.05F, 0.64F + (float) LavaJutsuEntities.random01(this.getVisualSeed(), 12 + this.groundEruptionTicks, 67.0D) * 0.26F);
				Set<UUID> damagedTargets = this.damageArea(owner, requiredCenter, radius, targets);
				this.applyGroundEruptionSlowness(owner, requiredCenter, targets, damagedTargets);
			}
		}

		/**
		 * The same box the pulses use, a horizontal square of the ground radius reaching 1 block
		 * down and 2.5 up, exposed so other systems can match the affected area.
		 */
		public AxisAlignedBB getInkFlushAreaBounds() {
			double radius = this.getGroundEruptionRadius();
			Vector3d center = this.func_213303_ch();
			return new AxisAlignedBB(
					center.field_72450_a - radius,
					center.field_72448_b - 1.0D,
					center.field_72449_c - radius,
					center.field_72450_a + radius,
					center.field_72448_b + 2.5D,
					center.field_72449_c + radius);
		}

		/**
		 * Slows only targets that this pulse damaged, that have a bounds part inside the pulse
		 * box, and whose horizontal distance is within the ground radius, so the box's square
		 * corners are excluded.
		 */
		private void applyGroundEruptionSlowness(LivingEntity owner, Vector3d center,
				List<LivingEntity> targets, Set<UUID> damagedTargets) {
			double radius = this.getGroundEruptionRadius();
			AxisAlignedBB area = new AxisAlignedBB(
					center.field_72450_a - radius,
					center.field_72448_b - 1.0D,
					center.field_72449_c - radius,
					center.field_72450_a + radius,
					center.field_72448_b + 2.5D,
					center.field_72449_c + radius);
			for (LivingEntity target : targets) {
				if (KekkeiJutsuEntities.isValidTarget(owner, target)
						&& damagedTargets != null && damagedTargets.contains(target.func_110124_au())
						&& MultipartCombatTargets.anyBounds(target, area::func_72326_a)) {
					target.func_213303_ch().func_72441_c(0.0D, target.func_213302_cg() * 0.5D, 0.0D);
					double horizontalSq = MultipartCombatTargets.horizontalDistanceSquared(target, center);
					if (horizontalSq <= radius * radius) {
						StatusController.applyMovementSlow(target,
								SCORCHING_STREAM_ROCK_GROUND_SLOW_TICKS,
								SCORCHING_STREAM_ROCK_DIRECT_SLOW_AMPLIFIER,
								SCORCHING_STREAM_ROCK_GROUND_SLOW_SOURCE);
					}
				}
			}
		}

		/**
		 * A cube of the radius around the center. damageArea later applies the exact distance and
		 * line-of-effect checks.
		 */
		private List<LivingEntity> collectAreaTargets(LivingEntity owner, Vector3d center, double radius) {
			AxisAlignedBB area = new AxisAlignedBB(
					center.field_72450_a - radius,
					center.field_72448_b - radius,
					center.field_72449_c - radius,
					center.field_72450_a + radius,
					center.field_72448_b + radius,
					center.field_72449_c + radius);
			return MultipartCombatTargets.indexedLivingEntities(this.field_70170_p, area,
					entity -> KekkeiJutsuEntities.isValidTarget(owner, entity));
		}

		/**
		 * Ground pulses have no direct or exact target, so every target gets tier falloff damage
		 * between the pulse center and edge values.
		 */
		private Set<UUID> damageArea(LivingEntity owner, Vector3d center, double radius, List<LivingEntity> targets) {
			return this.damageArea(owner, center, radius, targets,
					this.getGroundPulseCenterDamage(), this.getGroundPulseEdgeDamage(), null, 0.0F, null);
		}

		/**
		 * Tiers 2 and 3 give the direct target exactly the direct-hit damage; for example, a tier
		 * 2 direct hit takes 60 instead of a falloff value. Tiers 0 and 1 leave the direct target
		 * on falloff with 28 at the center.
		 */
		private Set<UUID> damageImpactArea(LivingEntity owner, Vector3d center, LivingEntity directTarget,
				List<LivingEntity> targets) {
			boolean exactUpgradedDirectDamage = this.upgradeTier >= 2;
			return this.damageArea(owner, center, SCORCHING_STREAM_ROCK_AOE_RADIUS, targets,
					this.getDirectHitDamage(), this.getImpactEdgeDamage(),
					exactUpgradedDirectDamage ? directTarget : null, this.getDirectHitDamage(), directTarget);
		}

		/**
		 * Damages each valid target within radius that has line of effect. Those actually hurt are
		 * ignited and knocked outward, and their UUIDs are returned so callers can limit follow-up
		 * effects to them.
		 */
		private Set<UUID> damageArea(LivingEntity owner, Vector3d center, double radius,
				List<LivingEntity> targets, float centerDamage, float edgeDamage,
				LivingEntity exactDamageTarget, float exactDamage, LivingEntity directHitTarget) {
			Set<UUID> damagedTargets = new HashSet<>();
			JutsuEffectContext.Context areaContext = JutsuEffectContext.sphere(
					(net.minecraft.world.server.ServerWorld) this.field_70170_p, this,
					ElementalJutsuDamage.forRequirement(this.getRequirementId(), owner), center, radius);
			// If an absorber takes the area, only the direct-hit target, when there is one, is
			// still processed; everyone else is skipped.
			boolean areaAbsorbed = areaContext.tryAbsorb();
			for (LivingEntity target : targets) {
				if (areaAbsorbed && target != directHitTarget) {
					continue;
				}
				if (!KekkeiJutsuEntities.isValidTarget(owner, target)) {
					continue;
				}
				Vector3d targetCenter = target.func_213303_ch().func_72441_c(0.0D, target.func_213302_cg() * 0.5D, 0.0D);
				// Movement-root multipart targets use their own part distance. Others use the
				// distance to their center minus half their width, so a wide target is caught by
				// its edge; the result never goes below 0.
				double distance = MultipartCombatTargets.isMovementRoot(target)
						? Math.sqrt(MultipartCombatTargets.distanceSquared(target, center))
						: Math.max(0.0D, targetCenter.func_72438_d(center) - target.func_213311_cf() * 0.5D);
				if (distance > radius) {
					continue;
				}
				if (!JutsuRadialCombat.hasAreaLineOfEffect(this.field_70170_p, center, target,
						surface -> JutsuEffectContext.sphereIntersects(center, radius, surface))) {
					continue;
				}
				// For example, a target 2.5 blocks from the center of a 5-block pulse has falloff
				// 0.5 and, at tier 0, takes 8 + 20 * 0.5 = 18 damage.
				float falloff = 1.0F - MathHelper.func_76131_a((float) (distance / radius), 0.0F, 1.0F);
				float damage = target == exactDamageTarget
						? exactDamage
						: edgeDamage + (centerDamage - edgeDamage) * falloff;
				// The direct target is hit inside a direct-effect scope and everyone else inside
				// the area scope, so reactions can tell a direct hit from splash.
				try (JutsuEffectContext.Scope ignored = target == directHitTarget
						? JutsuEffectContext.enterDirect(this.getRequirementId(), this.func_110124_au(), owner)
						: JutsuEffectContext.enter(areaContext)) {
					// Clearing hurt-resistance lets repeated pulses and overlapping rocks land. If
					// the damage is refused, the old value is restored so this call leaves no
					// opening for other damage.
					int previousHurtResistantTime = target.field_70172_ad;
					target.field_70172_ad = 0;
					if (target.func_70097_a(ElementalJutsuDamage.forRequirement(this.getRequirementId(), owner), damage)) {
						damagedTargets.add(target.func_110124_au());
						JutsuNaturalDamageTracker.ignite(target, owner,
								ElementalJutsuDamage.requirementDamageType(this.getRequirementId()), SCORCHING_STREAM_ROCK_BURN_SECONDS);
						applyOutwardKnockback(target, center, falloff);
					} else {
						target.field_70172_ad = previousHurtResistantTime;
					}
				}
			}
			return damagedTargets;
		}

		/**
		 * Tier 2 and above only, and only on a server world. It tries a full stun now and
		 * schedules fatigue and slow for when the stun ends. Tier 3 gets the longer 160-tick slow;
		 * tier 2 gets 100.
		 */
		private void applyUpgradedDirectHitControl(LivingEntity owner, LivingEntity target) {
			if (owner == null || target == null || this.upgradeTier < 2
					|| !(this.field_70170_p instanceof ServerWorld)) {
				return;
			}
			CombatControlStatusSystem.tryFullStunFrom(owner, target, SCORCHING_STREAM_ROCK_DIRECT_STUN_TICKS,
					target.func_213303_ch(), SCORCHING_STREAM_ROCK_DIRECT_STUN_SOURCE);
			int slowTicks = this.upgradeTier == 3
					? SCORCHING_STREAM_ROCK_TIER_THREE_DIRECT_SLOW_TICKS
					: SCORCHING_STREAM_ROCK_TIER_TWO_DIRECT_SLOW_TICKS;
			JutsuTaskScheduler.schedule((ServerWorld) this.field_70170_p, target.func_110124_au(),
					SCORCHING_STREAM_ROCK_DIRECT_STUN_TICKS,
					new DelayedScorchingStreamRockDirectDebuffs(target.func_110124_au(), slowTicks));
		}

		/**
		 * Tier 2 is 60, tier 3 is 35, and tiers 0 and 1 use the 28 base center damage.
		 */
		private float getDirectHitDamage() {
			if (this.upgradeTier == 2) {
				return SCORCHING_STREAM_ROCK_TIER_TWO_DIRECT_DAMAGE;
			}
			return this.upgradeTier == 3
					? SCORCHING_STREAM_ROCK_TIER_THREE_DIRECT_DAMAGE
					: SCORCHING_STREAM_ROCK_CENTER_DAMAGE;
		}

		/**
		 * Only tier 2 raises the explosion edge damage, to 9.6; every other tier keeps 8.
		 */
		private float getImpactEdgeDamage() {
			return this.upgradeTier == 2
					? SCORCHING_STREAM_ROCK_TIER_TWO_IMPACT_EDGE_DAMAGE
					: SCORCHING_STREAM_ROCK_EDGE_DAMAGE;
		}

		/**
		 * Ground radius for each tier: 5 for tiers 0 and 1, 10 for tier 2, 18 for tier 3.
		 */
		private double getGroundEruptionRadius() {
			if (this.upgradeTier == 2) {
				return SCORCHING_STREAM_ROCK_TIER_TWO_GROUND_RADIUS;
			}
			return this.upgradeTier == 3
					? SCORCHING_STREAM_ROCK_TIER_THREE_GROUND_RADIUS
					: SCORCHING_STREAM_ROCK_GROUND_ERUPTION_RADIUS;
		}

		private float getGroundPulseCenterDamage() {
			if (this.upgradeTier == 2) {
				return SCORCHING_STREAM_ROCK_TIER_TWO_GROUND_CENTER_DAMAGE;
			}
			return this.upgradeTier == 3
					? SCORCHING_STREAM_ROCK_TIER_THREE_PULSE_DAMAGE
					: SCORCHING_STREAM_ROCK_CENTER_DAMAGE;
		}

		private float getGroundPulseEdgeDamage() {
			if (this.upgradeTier == 2) {
				return SCORCHING_STREAM_ROCK_TIER_TWO_GROUND_EDGE_DAMAGE;
			}
			return this.upgradeTier == 3
					? SCORCHING_STREAM_ROCK_TIER_THREE_PULSE_DAMAGE
					: SCORCHING_STREAM_ROCK_EDGE_DAMAGE;
		}

		private double getProjectileSpeed() {
			return scorchingStreamRockSpeed(this.upgradeTier);
		}

		/**
		 * Pushes away from the blast center with horizontal strength 0.22 + 0.28 * falloff and
		 * lift 0.10 + 0.10 * falloff; at the center that is 0.5 and 0.2. A target exactly at the
		 * center falls back to straight up and gets no horizontal push.
		 */
		private static void applyOutwardKnockback(LivingEntity target, Vector3d center, float falloff) {
			Vector3d targetCenter = target.func_213303_ch().func_72441_c(0.0D, target.func_213302_cg() * 0.5D, 0.0D);
			Vector3d away = LavaJutsuEntities.safeNormalize(targetCenter.func_178788_d(center), new Vector3d(0.0D, 0.25D, 0.0D));
			double strength = 0.22D + 0.28D * MathHelper.func_76131_a(falloff, 0.0F, 1.0F);
			target.func_70024_g(away.field_72450_a * strength, 0.10D + 0.10D * falloff, away.field_72449_c * strength);
			// Marks velocity as changed so the push is sent to the client.
			target.field_70133_I = true;
		}

		public int getVisualSeed() {
			return this.field_70180_af.func_187225_a(VISUAL_SEED);
		}

		public int getUpgradeTier() {
			return requireScorchingStreamRockUpgradeTier(this.upgradeTier,
					"Scorching Stream Rock projectile runtime state");
		}

		public float getVisualScale() {
			// The visual getters validate on every read, so a synced value outside its configured
			// band throws instead of rendering oddly.
			return requireScorchingStreamRockVisualScale(this.field_70180_af.func_187225_a(VISUAL_SCALE),
					this.upgradeTier, "Scorching Stream Rock projectile runtime state");
		}

		public float getSpinSpeed() {
			return requireScorchingStreamRockSpinSpeed(this.field_70180_af.func_187225_a(SPIN_SPEED),
					"Scorching Stream Rock projectile runtime state");
		}

		public float getSpinDirection() {
			return requireScorchingStreamRockSpinDirection(this.field_70180_af.func_187225_a(SPIN_DIRECTION),
					"Scorching Stream Rock projectile runtime state");
		}

		public float getTrailScale() {
			return requireScorchingStreamRockTrailScale(this.field_70180_af.func_187225_a(TRAIL_SCALE),
					"Scorching Stream Rock projectile runtime state");
		}

		public float getGlowStrength() {
			return requireScorchingStreamRockGlowStrength(this.field_70180_af.func_187225_a(GLOW_STRENGTH),
					"Scorching Stream Rock projectile runtime state");
		}

		/**
		 * Clears the cache so the next sweep refreshes its candidates, needed after a rift moves
		 * the rock off its previous path.
		 */
		void invalidateCollisionCacheForKamuiRift() {
			this.cachedCollisionCandidates = Collections.emptyList();
			this.collisionCandidateRefreshTick = Integer.MIN_VALUE;
		}

		public boolean isGrounded() {
			return this.field_70180_af.func_187225_a(GROUNDED);
		}

		public boolean isDetonated() {
			return this.field_70180_af.func_187225_a(DETONATED);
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
		public AxisAlignedBB func_184177_bl() {
			return this.func_174813_aQ().func_186662_g(4.0D + this.getVisualScale() * 5.0D);
		}

		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			super.writeSpawnData(buffer);
			buffer.func_150787_b(requireScorchingStreamRockUpgradeTier(this.upgradeTier,
					"Scorching Stream Rock projectile spawn data"));
			buffer.func_150787_b(this.getVisualSeed());
			buffer.writeFloat(this.getVisualScale());
			buffer.writeFloat(this.getSpinSpeed());
			buffer.writeFloat(this.getSpinDirection());
			buffer.writeFloat(this.getTrailScale());
			buffer.writeFloat(this.getGlowStrength());
			buffer.writeBoolean(this.isGrounded());
			buffer.func_150787_b(requireScorchingStreamRockGroundTicks(this.groundEruptionTicks,
					this.isGrounded(), this.upgradeTier, "Scorching Stream Rock projectile spawn data"));
		}

		@Override
		public void readSpawnData(PacketBuffer buffer) {
			KekkeiJutsuEntities.BaseKekkeiEntity.BaseSpawnData baseData = this.readBaseSpawnData(buffer,
					"Scorching Stream Rock projectile spawn data");
			int upgradeTier = requireScorchingStreamRockUpgradeTier(buffer.func_150792_a(),
					"Scorching Stream Rock projectile spawn data");
			int visualSeed = buffer.func_150792_a();
			float visualScale = requireScorchingStreamRockVisualScale(buffer.readFloat(), upgradeTier,
					"Scorching Stream Rock projectile spawn data");
			float spinSpeed = requireScorchingStreamRockSpinSpeed(buffer.readFloat(),
					"Scorching Stream Rock projectile spawn data");
			float spinDirection = requireScorchingStreamRockSpinDirection(buffer.readFloat(),
					"Scorching Stream Rock projectile spawn data");
			float trailScale = requireScorchingStreamRockTrailScale(buffer.readFloat(),
					"Scorching Stream Rock projectile spawn data");
			float glowStrength = requireScorchingStreamRockGlowStrength(buffer.readFloat(),
					"Scorching Stream Rock projectile spawn data");
			boolean grounded = buffer.readBoolean();
			int groundEruptionTicks = requireScorchingStreamRockGroundTicks(buffer.func_150792_a(), grounded,
					upgradeTier, "Scorching Stream Rock projectile spawn data");
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Scorching Stream Rock projectile spawn data");
			this.applyBaseSpawnData(baseData);
			this.upgradeTier = upgradeTier;
			this.field_70180_af.func_187227_b(VISUAL_SEED, visualSeed);
			this.field_70180_af.func_187227_b(VISUAL_SCALE, visualScale);
			this.field_70180_af.func_187227_b(SPIN_SPEED, spinSpeed);
			this.field_70180_af.func_187227_b(SPIN_DIRECTION, spinDirection);
			this.field_70180_af.func_187227_b(TRAIL_SCALE, trailScale);
			this.field_70180_af.func_187227_b(GLOW_STRENGTH, glowStrength);
			this.groundEruptionTicks = groundEruptionTicks;
			this.field_70180_af.func_187227_b(GROUNDED, grounded);
		}

		@Override
		protected void func_70037_a(CompoundNBT compound) {
			super.func_70037_a(compound);
			this.upgradeTier = readOptionalScorchingStreamRockUpgradeTier(compound,
					"Scorching Stream Rock projectile saved data");
			this.field_70180_af.func_187227_b(VISUAL_SEED, KekkeiJutsuEntities.readRequiredSavedInt(compound, "VisualSeed",
					"Scorching Stream Rock projectile saved data"));
			this.field_70180_af.func_187227_b(VISUAL_SCALE,
					requireScorchingStreamRockVisualScale(readRequiredSavedFloat(compound, "VisualScale",
							"Scorching Stream Rock projectile saved data"), this.upgradeTier,
							"Scorching Stream Rock projectile saved data"));
			this.field_70180_af.func_187227_b(SPIN_SPEED,
					requireScorchingStreamRockSpinSpeed(readRequiredSavedFloat(compound, "SpinSpeed",
							"Scorching Stream Rock projectile saved data"), "Scorching Stream Rock projectile saved data"));
			this.field_70180_af.func_187227_b(SPIN_DIRECTION,
					requireScorchingStreamRockSpinDirection(readRequiredSavedFloat(compound, "SpinDirection",
							"Scorching Stream Rock projectile saved data"), "Scorching Stream Rock projectile saved data"));
			this.field_70180_af.func_187227_b(TRAIL_SCALE,
					requireScorchingStreamRockTrailScale(readRequiredSavedFloat(compound, "TrailScale",
							"Scorching Stream Rock projectile saved data"), "Scorching Stream Rock projectile saved data"));
			this.field_70180_af.func_187227_b(GLOW_STRENGTH,
					requireScorchingStreamRockGlowStrength(readRequiredSavedFloat(compound, "GlowStrength",
							"Scorching Stream Rock projectile saved data"), "Scorching Stream Rock projectile saved data"));
			boolean detonated = requireScorchingStreamRockNotPersistedAsDetonated(
					KekkeiJutsuEntities.readRequiredSavedBoolean(compound, "Detonated", "Scorching Stream Rock projectile saved data"),
					"Scorching Stream Rock projectile saved data");
			boolean grounded = KekkeiJutsuEntities.readRequiredSavedBoolean(compound, "Grounded",
					"Scorching Stream Rock projectile saved data");
			this.groundEruptionTicks = requireScorchingStreamRockGroundTicks(
					KekkeiJutsuEntities.readRequiredSavedInt(compound, "GroundEruptionTicks", "Scorching Stream Rock projectile saved data"),
					grounded, this.upgradeTier, "Scorching Stream Rock projectile saved data");
			this.field_70180_af.func_187227_b(DETONATED, detonated);
			this.field_70180_af.func_187227_b(GROUNDED, grounded);
		}

		@Override
		protected void func_213281_b(CompoundNBT compound) {
			super.func_213281_b(compound);
			compound.func_74768_a("UpgradeTier",
					requireScorchingStreamRockUpgradeTier(this.upgradeTier,
							"Scorching Stream Rock projectile saved data"));
			compound.func_74768_a("VisualSeed", this.getVisualSeed());
			compound.func_74776_a("VisualScale", this.getVisualScale());
			compound.func_74776_a("SpinSpeed", this.getSpinSpeed());
			compound.func_74776_a("SpinDirection", this.getSpinDirection());
			compound.func_74776_a("TrailScale", this.getTrailScale());
			compound.func_74776_a("GlowStrength", this.getGlowStrength());
			compound.func_74757_a("Detonated", requireScorchingStreamRockNotPersistedAsDetonated(
					this.field_70180_af.func_187225_a(DETONATED), "Scorching Stream Rock projectile saved data"));
			compound.func_74757_a("Grounded", this.isGrounded());
			compound.func_74768_a("GroundEruptionTicks",
					requireScorchingStreamRockGroundTicks(this.groundEruptionTicks, this.isGrounded(),
							this.upgradeTier, "Scorching Stream Rock projectile saved data"));
		}

		/**
		 * Reads any numeric tag as a double and rejects values beyond float range before
		 * narrowing.
		 */
		private static float readRequiredSavedFloat(CompoundNBT compound, String key, String source) {
			double value = KekkeiJutsuEntities.readRequiredSavedDouble(compound, key, source);
			if (value < -Float.MAX_VALUE || value > Float.MAX_VALUE) {
				throw new IllegalStateException(source + " has non-float numeric field " + key + ".");
			}
			return (float) value;
		}

		/**
		 * Accepts 2.55 to 3.0 times the tier's scale multiplier. For example, a 2.0 multiplier
		 * allows 5.1 to 6.0.
		 */
		private static float requireScorchingStreamRockVisualScale(float visualScale, int upgradeTier,
				String source) {
			float multiplier = scorchingStreamRockScaleMultiplier(upgradeTier);
			return requireFloatRange(visualScale, 2.55F * multiplier,
					3.0F * multiplier, source + " visual scale");
		}

		private static float requireScorchingStreamRockSpinSpeed(float spinSpeed, String source) {
			return requireFloatRange(spinSpeed, 16.0F, 38.0F, source + " spin speed");
		}

		/**
		 * Accepts only values within 0.0001 of ±1 and snaps them to exactly -1 or +1.
		 */
		private static float requireScorchingStreamRockSpinDirection(float spinDirection, String source) {
			if (!Float.isFinite(spinDirection) || Math.abs(Math.abs(spinDirection) - 1.0F) > 0.0001F) {
				throw new IllegalStateException(source + " has invalid spin direction " + spinDirection + ".");
			}
			return spinDirection < 0.0F ? -1.0F : 1.0F;
		}

		private static float requireScorchingStreamRockTrailScale(float trailScale, String source) {
			return requireFloatRange(trailScale, 0.86F, 1.44F, source + " trail scale");
		}

		private static float requireScorchingStreamRockGlowStrength(float glowStrength, String source) {
			return requireFloatRange(glowStrength, 0.76F, 1.32F, source + " glow strength");
		}

		/**
		 * Allows a 0.0001 tolerance for float rounding, then clamps into the exact range.
		 * Non-finite values always throw.
		 */
		private static float requireFloatRange(float value, float min, float max, String source) {
			float epsilon = 0.0001F;
			if (!Float.isFinite(value) || value < min - epsilon || value > max + epsilon) {
				throw new IllegalStateException(source + " is invalid: " + value + ".");
			}
			return MathHelper.func_76131_a(value, min, max);
		}

		/**
		 * Allows 0 up to the tier's active ground ticks, and requires 0 whenever the rock is not
		 * grounded.
		 */
		private static int requireScorchingStreamRockGroundTicks(int groundEruptionTicks, boolean grounded,
				int upgradeTier, String source) {
			int maximum = scorchingStreamRockGroundActiveTicks(upgradeTier);
			if (groundEruptionTicks < 0 || groundEruptionTicks > maximum) {
				throw new IllegalStateException(source + " has invalid ground eruption ticks "
						+ groundEruptionTicks + ".");
			}
			if (!grounded && groundEruptionTicks != 0) {
				throw new IllegalStateException(source + " has ground eruption ticks without grounded state.");
			}
			return groundEruptionTicks;
		}

		private static boolean requireScorchingStreamRockNotPersistedAsDetonated(boolean detonated, String source) {
			if (detonated) {
				throw new IllegalStateException(source + " cannot persist a detonated projectile.");
			}
			return false;
		}
	}

	/**
	 * Scheduled task that applies the fatigue and slow of an upgraded direct hit after the stun
	 * delay. It returns -1 on every path.
	 */
	private static final class DelayedScorchingStreamRockDirectDebuffs implements JutsuTaskScheduler.Task {
		private final UUID targetId;
		private final int slowTicks;

		/**
		 * Requires a target UUID and accepts only the two slow durations that
		 * applyUpgradedDirectHitControl uses.
		 */
		private DelayedScorchingStreamRockDirectDebuffs(UUID targetId, int slowTicks) {
			if (targetId == null || (slowTicks != SCORCHING_STREAM_ROCK_TIER_TWO_DIRECT_SLOW_TICKS
					&& slowTicks != SCORCHING_STREAM_ROCK_TIER_THREE_DIRECT_SLOW_TICKS)) {
				throw new IllegalArgumentException(
						"Scorching Stream Rock delayed debuffs require a target and an authored slow duration.");
			}
			this.targetId = targetId;
			this.slowTicks = slowTicks;
		}

		@Override
		public int run(ServerWorld world, Entity target) {
			if (!(target instanceof LivingEntity) || !targetId.equals(target.func_110124_au())) {
				return -1;
			}
			LivingEntity living = (LivingEntity) target;
			if (!living.func_70089_S() || living.field_70128_L
					|| CombatControlBurstSystem.blocksIncomingControl(living)) {
				return -1;
			}
			StatusController.applyMiningFatigue(living,
					SCORCHING_STREAM_ROCK_DIRECT_FATIGUE_TICKS,
					SCORCHING_STREAM_ROCK_DIRECT_FATIGUE_AMPLIFIER,
					SCORCHING_STREAM_ROCK_DIRECT_DEBUFF_SOURCE);
			StatusController.applyMovementSlow(living, slowTicks,
					SCORCHING_STREAM_ROCK_DIRECT_SLOW_AMPLIFIER,
					SCORCHING_STREAM_ROCK_DIRECT_DEBUFF_SOURCE);
			return -1;
		}
	}

	/**
	 * Arcing Quicklime projectile. The server integrates motion with drag and gravity each tick
	 * and sweeps the step for contacts; a contact, or timeout, produces a QuicklimeSplatEntity. It
	 * can be held and relocated once by a Kamui rift, and the client replays the same motion
	 * formula for display.
	 */
	public static class QuicklimeProjectileEntity extends KekkeiJutsuEntities.BaseKekkeiEntity implements KamuiRiftRelocatable {
		private static final DataParameter<Integer> VISUAL_SEED = EntityDataManager.func_187226_a(LavaJutsuEntities.QuicklimeProjectileEntity.class,
				DataSerializers.field_187192_b);
		/**
		 * Upper bound accepted for distanceTraveled by requireQuicklimeDistanceTraveled in
		 * runtime, spawn and saved data.
		 */
		private static final double MAX_TRACKED_DISTANCE = 17550.0D;
		/**
		 * Maximum number of ticks the projectile pauses after being rifted, before it resumes on
		 * its own.
		 */
		private static final int KAMUI_RIFT_HOLD_TICKS = 3;

		/**
		 * Identifies this cast and is passed on to the splat. Saves without it fall back to the
		 * entity's own UUID.
		 */
		private UUID castUuid;
		/**
		 * Validated as finite wherever it is set or saved; it is reset to the rift origin on
		 * relocation.
		 */
		private Vector3d launchOrigin = Vector3d.field_186680_a;
		private double distanceTraveled;
		/**
		 * Limits relocation to one rift, and is saved only when true.
		 */
		private boolean kamuiRiftRelocated;
		private int kamuiRiftHoldTicks;

		public QuicklimeProjectileEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(LavaJutsuEntities.QUICKLIME_PROJECTILE, world);
		}

		public QuicklimeProjectileEntity(EntityType<? extends LavaJutsuEntities.QuicklimeProjectileEntity> type, World world) {
			super(type, world);
		}

			/**
			 * Aims along the owner's current look vector.
			 */
			public void configure(LivingEntity owner, int slot, String requirementId) {
				LivingEntity requiredOwner = KekkeiJutsuEntities.requireEntityOwner(owner, "Quicklime projectile configuration");
				this.configure(owner, slot, requirementId, requiredOwner.func_70040_Z());
			}

			/**
			 * The aim falls back to the owner's look vector when baseAimDirection is degenerate.
			 * Spread is small (at most ±0.035 sideways and ±0.0225 vertically), and the launch
			 * point sits at 76% of eye height, 0.76 blocks ahead and 0.12 to the right.
			 */
			public void configure(LivingEntity owner, int slot, String requirementId, Vector3d baseAimDirection) {
				LivingEntity requiredOwner = KekkeiJutsuEntities.requireEntityOwner(owner, "Quicklime projectile configuration");
				// The index 73 + slot * 11 keeps casts from different slots on one tick from
				// sharing a seed.
				int seed = LavaJutsuEntities.createVisualSeed(requiredOwner, 73 + slot * 11);
				Vector3d baseDirection = LavaJutsuEntities.safeNormalize(baseAimDirection, requiredOwner.func_70040_Z());
				Vector3d right = LavaJutsuEntities.safeRight(baseDirection);
				Vector3d up = LavaJutsuEntities.safeNormalize(right.func_72431_c(baseDirection), new Vector3d(0.0D, 1.0D, 0.0D));
				double sideSpread = (LavaJutsuEntities.random01(seed, 1, 101.0D) - 0.5D) * 0.07D;
				double verticalSpread = (LavaJutsuEntities.random01(seed, 2, 103.0D) - 0.5D) * 0.045D;
				Vector3d direction = LavaJutsuEntities.safeNormalize(
						baseDirection.func_178787_e(right.func_186678_a(sideSpread)).func_178787_e(up.func_186678_a(verticalSpread)),
							baseDirection);
					Vector3d origin = requiredOwner.func_213303_ch().func_72441_c(0.0D, requiredOwner.func_70047_e() * 0.76D, 0.0D)
							.func_178787_e(direction.func_186678_a(0.76D))
							.func_178787_e(right.func_186678_a(0.12D));
					// A fresh random UUID per configure, so each cast's splat has its own
					// identity.
					this.castUuid = UUID.randomUUID();
					this.launchOrigin = requireQuicklimeLaunchOrigin(origin,
							"Quicklime projectile configuration");
					this.configureBase(requiredOwner, origin, direction, slot, requirementId);
					this.field_70180_af.func_187227_b(VISUAL_SEED, seed);
					this.func_213317_d(requireQuicklimeMotion(direction.func_186678_a(QUICKLIME_CONGEALING_SPEED),
							"Quicklime projectile configuration"));
			}

			@Override
			public ElementalJutsuEntity.Element getJutsuElement() {
				return ElementalJutsuEntity.Element.LAVA;
			}

			@Override
			protected void func_70088_a() {
				super.func_70088_a();
				this.field_70180_af.func_187214_a(VISUAL_SEED, 1);
			}

			@Override
			public void func_70071_h_() {
				try (JutsuEffectContext.Scope iceeramenAreaScope = JutsuEffectContext.enterNativeArea(this)) {
					if (JutsuEffectContext.cancelCurrentNativeArea(this)) {
					return;
					}
				super.func_70071_h_();
					if (this.field_70170_p.field_72995_K) {
						this.tickClientPredictedFlight();
						return;
					}
					LivingEntity owner = this.getOwnerLiving();
					// Only a missing owner removes the projectile here; a dead owner is handled by
					// the validity check and by the timeout splat.
					if (owner == null) {
						this.func_70106_y();
						return;
					}
					if (this.holdForKamuiRift()) {
						return;
					}
					if (this.field_70173_aa >= QUICKLIME_CONGEALING_PROJECTILE_LIFETIME_TICKS) {
						this.spawnSplatAtTimeout();
						return;
					}
					if (JutsuProjectileLifecycle.removeIfInvalid(this, owner)) {
						return;
					}

					Vector3d motion = this.func_213322_ci();
					// A near-zero motion is replaced by the stored direction at launch speed, so
					// the projectile cannot stall in place.
					if (motion.func_189985_c() < 0.000001D) {
						motion = LavaJutsuEntities.safeNormalize(this.getJutsuDirection(), new Vector3d(0.0D, 0.0D, 1.0D))
								.func_186678_a(QUICKLIME_CONGEALING_SPEED);
					}
					Vector3d direction = LavaJutsuEntities.safeNormalize(motion,
							LavaJutsuEntities.safeNormalize(this.getJutsuDirection(), new Vector3d(0.0D, 0.0D, 1.0D)));
					Vector3d start = this.func_213303_ch();
					Vector3d end = start.func_178787_e(motion);
					if (JutsuProjectileLifecycle.removeIfDestinationInvalid(this, end)) {
						return;
					}
					// Checked again after the step is computed, so a rift triggered during this
					// tick stops the sweep before any hit is resolved.
					if (this.holdForKamuiRift()) {
						return;
					}
					QuicklimeHit hit = this.findQuicklimeHit(owner, start, end);
					if (hit != null) {
						this.resolveHit(owner, hit);
						return;
					}

					// The added distance is the straight step length; exceeding
					// MAX_TRACKED_DISTANCE throws.
					this.distanceTraveled = requireQuicklimeDistanceTraveled(
							this.distanceTraveled + start.func_72438_d(end), "Quicklime projectile runtime state");
					this.func_70107_b(end.field_72450_a, end.field_72448_b, end.field_72449_c);
					this.setJutsuDirection(direction);
					// Drag of 0.992 per tick on horizontal motion and 0.045 gravity on vertical;
					// for example, motion (1.25, 0, 0) becomes (1.24, -0.045, 0).
					this.func_213317_d(new Vector3d(motion.field_72450_a * 0.992D, motion.field_72448_b - QUICKLIME_CONGEALING_GRAVITY,
							motion.field_72449_c * 0.992D));
				}
			}

			/**
			 * Runs the server's motion update without collision, so the client arc follows the
			 * server's until the next position sync.
			 */
			private void tickClientPredictedFlight() {
				Vector3d motion = this.func_213322_ci();
				if (motion.func_189985_c() < 0.000001D) {
					motion = LavaJutsuEntities.safeNormalize(this.getJutsuDirection(), new Vector3d(0.0D, 0.0D, 1.0D))
							.func_186678_a(QUICKLIME_CONGEALING_SPEED);
				}
				Vector3d direction = LavaJutsuEntities.safeNormalize(motion,
						LavaJutsuEntities.safeNormalize(this.getJutsuDirection(), new Vector3d(0.0D, 0.0D, 1.0D)));
				Vector3d start = this.func_213303_ch();
				Vector3d end = start.func_178787_e(motion);
				this.distanceTraveled = requireQuicklimeDistanceTraveled(
						this.distanceTraveled + start.func_72438_d(end), "Quicklime projectile runtime state");
				this.func_70107_b(end.field_72450_a, end.field_72448_b, end.field_72449_c);
				this.setJutsuDirection(direction);
				this.func_213317_d(new Vector3d(motion.field_72450_a * 0.992D, motion.field_72448_b - QUICKLIME_CONGEALING_GRAVITY,
						motion.field_72449_c * 0.992D));
			}

			/**
			 * Same nearest-contact rule as the rock sweep, with a fixed radius. Block hits keep
			 * their face, entity hits use UP as the face, and a barrier-shell hit within the
			 * current best distance wins.
			 */
			private QuicklimeHit findQuicklimeHit(LivingEntity owner, Vector3d start, Vector3d end) {
				double segmentLength = start.func_72438_d(end);
				double bestDistance = segmentLength + 1.0D;
				QuicklimeHit best = null;
				BlockRayTraceResult blockHit = this.field_70170_p.func_217299_a(
						new RayTraceContext(start, end, RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, this));
				if (blockHit != null && blockHit.func_216346_c() != RayTraceResult.Type.MISS) {
					Vector3d point = blockHit.func_216347_e();
					bestDistance = MathHelper.func_151237_a(point.func_72438_d(start), 0.0D, segmentLength);
					best = new QuicklimeHit(point, blockHit.func_216354_b(), null, null);
				}

				double collisionRadius = QUICKLIME_CONGEALING_COLLISION_RADIUS;
				double sweepRadius = collisionRadius + 0.65D;
				AxisAlignedBB pathBox = new AxisAlignedBB(start, end).func_186662_g(sweepRadius);
				// Queries the world directly each tick rather than caching, since this projectile
				// is slower and sweeps a smaller box.
				List<Entity> candidates = this.field_70170_p.func_175647_a(Entity.class, pathBox,
						entity -> this.isQuicklimeCollisionEntity(owner, entity));
				for (Entity candidate : candidates) {
					Vector3d hit = LavaBarrierSweepGeometry.firstIntersection(candidate.func_174813_aQ(), collisionRadius, start, end);
					if (hit == null)
						continue;
					double distance = hit.func_72438_d(start);
					if (distance < bestDistance) {
						bestDistance = distance;
						// Non-living candidates produce a hit with no target, so they resolve like
						// a surface hit at the contact point.
						best = new QuicklimeHit(hit, Direction.UP, candidate instanceof LivingEntity ? (LivingEntity) candidate : null, null);
					}
				}
				BarrierShellHit barrierShellHit = LavaJutsuEntities.findNearestBarrierShellHit(this.field_70170_p, pathBox, collisionRadius, start, end, bestDistance);
				if (barrierShellHit != null) {
					best = new QuicklimeHit(barrierShellHit.point, Direction.UP, null, barrierShellHit.part);
				}
				return best;
			}

			/**
			 * Same exclusions as the rock filter, plus Quicklime's own projectile and splat
			 * entities.
			 */
			private boolean isQuicklimeCollisionEntity(LivingEntity owner, Entity entity) {
				if (entity == null || entity == this || !entity.func_70089_S() || entity == owner) {
					return false;
				}
				if (JutsuCollisionRules.shouldSkipDirectTarget(owner, entity)) {
					return false;
				}
				if (entity instanceof IceJutsuEntities.DemonicIceMirrorsEntity
						|| entity instanceof YamatoWoodLockingWallEntities.WoodLockingWallEntity) {
					return false;
				}
				if (entity instanceof QuicklimeProjectileEntity || entity instanceof QuicklimeSplatEntity
						|| entity instanceof ScorchingStreamRockChannelEntity
						|| entity instanceof ScorchingStreamRockEntity
						|| entity instanceof ScorchingStreamRockImpactEntity) {
					return false;
				}
				if (isSameOwnerElementalJutsu(owner, entity) || isApprovedPenetratedProjectile(entity)) {
					return false;
				}
				return !(entity instanceof LivingEntity) || KekkeiJutsuEntities.isValidTarget(owner, (LivingEntity) entity);
			}

			/**
			 * A wood-wall shell part absorbs the projectile, with no splat. A living target gets a
			 * splat on the ground beneath it, controlled at once; any other hit gets a splat on
			 * the struck face, raised 0.035 off the surface. Suppressed areas remove the
			 * projectile silently. Otherwise the impact sound plays and the projectile is removed.
			 */
			private void resolveHit(LivingEntity owner, QuicklimeHit hit) {
				boolean absorbedByWoodWall = hit.barrierPart instanceof WoodLockingWallPartEntity;
				if (!absorbedByWoodWall) {
					if (hit.target != null) {
						// The ground search starts at 18% of the target's height, so the splat
						// lands under the target rather than at the contact point.
						Vector3d ground = findGroundUnder(hit.target.func_213303_ch().func_72441_c(0.0D, hit.target.func_213302_cg() * 0.18D, 0.0D));
						if (DeepForestAreaControlSystem.isAreaImpactSuppressed(this.field_70170_p, ground,
								this.getRequirementId(), owner)) {
							this.func_70106_y();
							return;
						}
						LavaJutsuEntities.spawnQuicklimeSplat(this.field_70170_p, owner, ground, Direction.UP, this.getVisualSeed(), this.getCastUuid(), hit.target);
					} else {
						Direction face = hit.face;
						Vector3d center = hit.point.func_178787_e(LavaJutsuEntities.faceNormal(face).func_186678_a(0.035D));
						if (DeepForestAreaControlSystem.isAreaImpactSuppressed(this.field_70170_p, center,
								this.getRequirementId(), owner)) {
							this.func_70106_y();
							return;
						}
						LavaJutsuEntities.spawnQuicklimeSplat(this.field_70170_p, owner, center, face, this.getVisualSeed(), this.getCastUuid(), null);
					}
				}
				this.field_70170_p.func_184148_a(null, hit.point.field_72450_a, hit.point.field_72448_b, hit.point.field_72449_c,
						SoundEvents.field_187886_fs, SoundCategory.PLAYERS, 0.9F, 0.75F + (float) LavaJutsuEntities.random01(this.getVisualSeed(), 6, 107.0D) * 0.22F);
				this.func_70106_y();
			}

			/**
			 * Lays a splat on the ground below the projectile's final position. If the owner is
			 * gone or dead, or the area is suppressed, the projectile is just removed.
			 */
			private void spawnSplatAtTimeout() {
				LivingEntity owner = this.getOwnerLiving();
				if (owner == null || !owner.func_70089_S()) {
					this.func_70106_y();
					return;
				}
				Vector3d center = this.findGroundUnder(this.func_213303_ch());
				if (DeepForestAreaControlSystem.isAreaImpactSuppressed(this.field_70170_p, center, this.getRequirementId(), owner)) {
					this.func_70106_y();
					return;
				}
				LavaJutsuEntities.spawnQuicklimeSplat(this.field_70170_p, owner, center, Direction.UP, this.getVisualSeed(), this.getCastUuid(), null);
				this.field_70170_p.func_184148_a(null, center.field_72450_a, center.field_72448_b, center.field_72449_c, SoundEvents.field_187886_fs,
						SoundCategory.PLAYERS, 0.78F, 0.68F + (float) LavaJutsuEntities.random01(this.getVisualSeed(), 7, 109.0D) * 0.20F);
				this.func_70106_y();
			}

			/**
			 * Casts 8 blocks down from 0.35 above the origin and returns the hit point raised
			 * 0.035. With no block below, it returns the origin itself, so a splat can form in
			 * mid-air.
			 */
			private Vector3d findGroundUnder(Vector3d origin) {
				Vector3d requiredOrigin = KekkeiJutsuEntities.requireFiniteVector(origin,
						"Quicklime projectile ground lookup origin");
				Vector3d start = requiredOrigin.func_72441_c(0.0D, 0.35D, 0.0D);
				Vector3d end = start.func_72441_c(0.0D, -8.0D, 0.0D);
				BlockRayTraceResult hit = this.field_70170_p.func_217299_a(
						new RayTraceContext(start, end, RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, this));
				if (hit == null || hit.func_216346_c() == RayTraceResult.Type.MISS) {
					return requiredOrigin;
				}
				return hit.func_216347_e().func_72441_c(0.0D, 0.035D, 0.0D);
			}

			@Override
			public boolean isKamuiRiftable() {
				return this.func_70089_S();
			}

			/**
			 * Returns true, pausing the projectile, for up to 3 ticks after KamuiRift reports this
			 * entity as rifted. A projectile that has already been relocated never pauses again.
			 */
			private boolean holdForKamuiRift() {
				if (this.kamuiRiftRelocated || this.kamuiRiftHoldTicks >= KAMUI_RIFT_HOLD_TICKS
						|| !KamuiRift.hasRifted(this)) {
					return false;
				}
				this.kamuiRiftHoldTicks++;
				return true;
			}

			@Override
			public boolean relocateForKamuiRift(LivingEntity caster, Vector3d origin, Vector3d direction, double speed) {
				if (this.field_70170_p.field_72995_K || !this.func_70089_S()) {
					return false;
				}
				Vector3d flight = LavaJutsuEntities.safeNormalize(direction,
						LavaJutsuEntities.safeNormalize(this.getJutsuDirection(), new Vector3d(0.0D, 0.0D, 1.0D)));
				this.kamuiRiftRelocated = true;
				this.field_70173_aa = 0;
				this.launchOrigin = requireQuicklimeLaunchOrigin(origin,
						"Quicklime projectile Kamui Rift origin");
				this.distanceTraveled = 0.0D;
				this.setJutsuDirection(flight);
				this.func_213317_d(requireQuicklimeMotion(flight.func_186678_a(QUICKLIME_CONGEALING_SPEED),
						"Quicklime projectile Kamui Rift motion"));
				return true;
			}

			public int getVisualSeed() {
				return this.field_70180_af.func_187225_a(VISUAL_SEED);
			}

			public UUID getCastUuid() {
				return requireQuicklimeCastUuid(this.castUuid, "Quicklime projectile runtime state");
			}

			public Vector3d getLaunchOrigin() {
				return requireQuicklimeLaunchOrigin(this.launchOrigin, "Quicklime projectile runtime state");
			}

			/**
			 * Age over the 600-tick lifetime, clamped to [0,1].
			 */
			public float getProgress(float partialTicks) {
				return MathHelper.func_76131_a((this.field_70173_aa + partialTicks) / (float) QUICKLIME_CONGEALING_PROJECTILE_LIFETIME_TICKS, 0.0F, 1.0F);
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
			public AxisAlignedBB func_184177_bl() {
				return this.func_174813_aQ().func_186662_g(6.0D);
			}

			@Override
			public void writeSpawnData(PacketBuffer buffer) {
				super.writeSpawnData(buffer);
				buffer.func_179252_a(this.getCastUuid());
				buffer.func_150787_b(this.getVisualSeed());
				Vector3d requiredOrigin = requireQuicklimeLaunchOrigin(this.launchOrigin,
						"Quicklime projectile spawn data");
				buffer.writeDouble(requiredOrigin.field_72450_a);
				buffer.writeDouble(requiredOrigin.field_72448_b);
				buffer.writeDouble(requiredOrigin.field_72449_c);
				buffer.writeDouble(requireQuicklimeDistanceTraveled(this.distanceTraveled,
						"Quicklime projectile spawn data"));
				Vector3d motion = requireQuicklimeMotion(this.func_213322_ci(),
						"Quicklime projectile spawn data");
				buffer.writeDouble(motion.field_72450_a);
				buffer.writeDouble(motion.field_72448_b);
				buffer.writeDouble(motion.field_72449_c);
			}

			@Override
			public void readSpawnData(PacketBuffer buffer) {
				KekkeiJutsuEntities.BaseKekkeiEntity.BaseSpawnData baseData = this.readBaseSpawnData(buffer,
						"Quicklime projectile spawn data");
				UUID castUuid = requireQuicklimeCastUuid(buffer.func_179253_g(),
						"Quicklime projectile spawn data");
				int visualSeed = buffer.func_150792_a();
				Vector3d launchOrigin = requireQuicklimeLaunchOrigin(new Vector3d(buffer.readDouble(),
						buffer.readDouble(), buffer.readDouble()), "Quicklime projectile spawn data");
				double distanceTraveled = requireQuicklimeDistanceTraveled(buffer.readDouble(),
						"Quicklime projectile spawn data");
				Vector3d motion = requireQuicklimeMotion(new Vector3d(buffer.readDouble(),
						buffer.readDouble(), buffer.readDouble()), "Quicklime projectile spawn data");
				StrictPacketValidator.requireNoTrailingBytes(buffer, "Quicklime projectile spawn data");
				this.applyBaseSpawnData(baseData);
				this.castUuid = castUuid;
				this.field_70180_af.func_187227_b(VISUAL_SEED, visualSeed);
				this.launchOrigin = launchOrigin;
				this.distanceTraveled = distanceTraveled;
				this.func_213317_d(motion);
			}

			@Override
			protected void func_70037_a(CompoundNBT compound) {
				super.func_70037_a(compound);
				this.castUuid = readQuicklimeCastUuid(compound, this.func_110124_au(),
						"Quicklime projectile saved data");
				this.field_70180_af.func_187227_b(VISUAL_SEED, KekkeiJutsuEntities.readRequiredSavedInt(compound,
						"VisualSeed", "Quicklime projectile saved data"));
				this.launchOrigin = readRequiredQuicklimeLaunchOrigin(compound, "Quicklime projectile saved data");
				this.distanceTraveled = requireQuicklimeDistanceTraveled(KekkeiJutsuEntities.readRequiredSavedDouble(
						compound, "DistanceTraveled", "Quicklime projectile saved data"),
						"Quicklime projectile saved data");
				this.kamuiRiftRelocated = compound.func_74767_n("KamuiRiftRelocated");
			}

			@Override
			protected void func_213281_b(CompoundNBT compound) {
				super.func_213281_b(compound);
				compound.func_186854_a("CastUuid", this.getCastUuid());
				compound.func_74768_a("VisualSeed", this.getVisualSeed());
				Vector3d requiredOrigin = requireQuicklimeLaunchOrigin(this.launchOrigin,
						"Quicklime projectile saved data");
				compound.func_74780_a("LaunchX", requiredOrigin.field_72450_a);
				compound.func_74780_a("LaunchY", requiredOrigin.field_72448_b);
				compound.func_74780_a("LaunchZ", requiredOrigin.field_72449_c);
				compound.func_74780_a("DistanceTraveled", requireQuicklimeDistanceTraveled(
						this.distanceTraveled, "Quicklime projectile saved data"));
				if (this.kamuiRiftRelocated) {
					compound.func_74757_a("KamuiRiftRelocated", true);
				}
			}

			private static Vector3d requireQuicklimeLaunchOrigin(Vector3d origin, String source) {
				return KekkeiJutsuEntities.requireFiniteVector(origin, source + " launch origin");
			}

			private static Vector3d readRequiredQuicklimeLaunchOrigin(CompoundNBT compound, String source) {
				return requireQuicklimeLaunchOrigin(new Vector3d(
						KekkeiJutsuEntities.readRequiredSavedDouble(compound, "LaunchX", source),
						KekkeiJutsuEntities.readRequiredSavedDouble(compound, "LaunchY", source),
						KekkeiJutsuEntities.readRequiredSavedDouble(compound, "LaunchZ", source)), source);
			}

			/**
			 * Rejects non-finite vectors and any motion with squared length below 1e-6.
			 */
			private static Vector3d requireQuicklimeMotion(Vector3d motion, String source) {
				Vector3d requiredMotion = KekkeiJutsuEntities.requireFiniteVector(motion, source + " motion");
				if (requiredMotion.func_189985_c() < 0.000001D) {
					throw new IllegalStateException(source + " has missing projectile motion.");
				}
				return requiredMotion;
			}

			private static double requireQuicklimeDistanceTraveled(double distanceTraveled, String source) {
				if (!Double.isFinite(distanceTraveled) || distanceTraveled < 0.0D
						|| distanceTraveled > MAX_TRACKED_DISTANCE) {
					throw new IllegalStateException(source + " has invalid tracked distance "
							+ distanceTraveled + ".");
				}
				return distanceTraveled;
			}
		}

	/**
	 * Flat ground patch that lasts 320 ticks (120 active plus 200 fading). Every 5 ticks it roots
	 * and silences new valid targets inside its cylinder, each at most once per splat, and it
	 * lifts that control from all of them if cancelled.
	 */
	public static class QuicklimeSplatEntity extends KekkeiJutsuEntities.BaseKekkeiEntity {
		private static final DataParameter<Integer> VISUAL_SEED = EntityDataManager.func_187226_a(LavaJutsuEntities.QuicklimeSplatEntity.class,
				DataSerializers.field_187192_b);
		private static final DataParameter<Float> RADIUS = EntityDataManager.func_187226_a(LavaJutsuEntities.QuicklimeSplatEntity.class,
				DataSerializers.field_187193_c);
		private static final DataParameter<Integer> FACE_INDEX = EntityDataManager.func_187226_a(LavaJutsuEntities.QuicklimeSplatEntity.class,
				DataSerializers.field_187192_b);

		private UUID castUuid;
		/**
		 * UUIDs of targets already handled, including ones whose control was intercepted or
		 * blocked, so that no target is tried twice. It is saved so a reload does not re-root
		 * them.
		 */
		private final Set<UUID> controlledTargetIds = new HashSet<>();

		public QuicklimeSplatEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(LavaJutsuEntities.QUICKLIME_SPLAT, world);
		}

		public QuicklimeSplatEntity(EntityType<? extends LavaJutsuEntities.QuicklimeSplatEntity> type, World world) {
			super(type, world);
		}

			/**
			 * Requirement id and slot 0 are fixed here, and the direction is the surface normal of
			 * the face. Radius and face index are validated before they are synced.
			 */
			public void configure(LivingEntity owner, Vector3d center, Direction face, int seed, UUID castUuid) {
				LivingEntity requiredOwner = KekkeiJutsuEntities.requireEntityOwner(owner, "Quicklime splat configuration");
				Direction requiredFace = requireQuicklimeSplatFace(face,
						"Quicklime splat configuration");
				Vector3d requiredCenter = requireQuicklimeSplatCenter(center,
						"Quicklime splat configuration");
				this.castUuid = requireQuicklimeCastUuid(castUuid, "Quicklime splat configuration");
				this.configureBase(requiredOwner, requiredCenter, LavaJutsuEntities.faceNormal(requiredFace),
						0, "lava_release_quicklime_congealing");
				this.field_70180_af.func_187227_b(VISUAL_SEED, seed);
				this.field_70180_af.func_187227_b(RADIUS, requireQuicklimeSplatRadius(
						(float) QUICKLIME_CONGEALING_SPLAT_RADIUS, "Quicklime splat configuration"));
				this.field_70180_af.func_187227_b(FACE_INDEX, requireQuicklimeSplatFaceIndex(
						requiredFace.ordinal(), "Quicklime splat configuration"));
			}

			@Override
			public ElementalJutsuEntity.Element getJutsuElement() {
				return ElementalJutsuEntity.Element.LAVA;
			}

			@Override
			protected void func_70088_a() {
				super.func_70088_a();
				this.field_70180_af.func_187214_a(VISUAL_SEED, 1);
				this.field_70180_af.func_187214_a(RADIUS, (float) QUICKLIME_CONGEALING_SPLAT_RADIUS);
				this.field_70180_af.func_187214_a(FACE_INDEX, Direction.UP.ordinal());
			}

			@Override
			public void func_70071_h_() {
				try (JutsuEffectContext.Scope iceeramenAreaScope = JutsuEffectContext.enterNativeArea(this)) {
					if (JutsuEffectContext.cancelCurrentNativeArea(this)) {
					return;
					}
				super.func_70071_h_();
				if (this.field_70170_p.field_72995_K) {
					return;
				}
				LivingEntity owner = this.getOwnerLiving();
					if (owner == null || !owner.func_70089_S() || this.field_70173_aa >= QUICKLIME_CONGEALING_SPLAT_TOTAL_TICKS) {
						this.func_70106_y();
						return;
					}
					// floorMod keeps the offset non-negative, so the stagger still works for any
					// entity id.
					if (Math.floorMod(this.field_70173_aa + this.func_145782_y(), QUICKLIME_CONGEALING_CONTROL_SCAN_INTERVAL_TICKS) == 0) {
						this.scanForNewTargets(owner);
					}
				}
			}

			/**
			 * Server only and once: later calls on a removed splat return immediately. It clears
			 * this jutsu's root and silence from each controlled target that can still be found by
			 * UUID, then empties the set and removes the splat.
			 */
			public void cancelImmediately() {
				if (!(this.field_70170_p instanceof net.minecraft.world.server.ServerWorld) || this.field_70128_L) {
					return;
				}
				UUID ownerId = this.getJutsuOwnerUuid();
				if (ownerId != null) {
					net.minecraft.world.server.ServerWorld serverWorld = (net.minecraft.world.server.ServerWorld) this.field_70170_p;
					for (UUID targetId : this.controlledTargetIds) {
						Entity target = serverWorld.func_217461_a(targetId);
						if (target != null) {
							CombatControlStatusSystem.clearRootAndSilenceFrom(target, ownerId,
									"lava_release_quicklime_congealing");
						}
					}
				}
				this.controlledTargetIds.clear();
				this.func_70106_y();
			}

			private void scanForNewTargets(LivingEntity owner) {
				// The search box is the radius wide and runs 2.5 blocks below to 3.5 above. A
				// candidate needs horizontal distance within the radius, no prior control by this
				// splat, no DeepForest suppression, and line of effect to the cylinder.
				Vector3d center = this.func_213303_ch();
				double radius = this.getRadius();
				AxisAlignedBB area = new AxisAlignedBB(center.field_72450_a - radius, center.field_72448_b - 2.5D,
						center.field_72449_c - radius, center.field_72450_a + radius, center.field_72448_b + 3.5D,
						center.field_72449_c + radius);
				for (LivingEntity target : MultipartCombatTargets.livingEntities(this.field_70170_p, area,
						entity -> KekkeiJutsuEntities.isValidTarget(owner, entity))) {
					if (this.field_70170_p instanceof net.minecraft.world.server.ServerWorld
							&& DeepForestAreaControlSystem.isTargetSuppressed(
							(net.minecraft.world.server.ServerWorld) this.field_70170_p, target, owner)) {
						continue;
					}
					target.func_213303_ch().func_72441_c(0.0D, target.func_213302_cg() * 0.5D, 0.0D);
					double horizontalSq = MultipartCombatTargets.horizontalDistanceSquared(target, center);
					if (horizontalSq <= radius * radius && !this.controlledTargetIds.contains(target.func_110124_au())
							&& JutsuRadialCombat.hasAreaLineOfEffect(this.field_70170_p, center, target,
							surface -> JutsuAreaIntersection.cylinder(center, radius, area.field_72338_b,
									area.field_72337_e, surface))) {
						this.controlTargetOnce(owner, target);
					}
				}
			}

			/**
			 * Wraps each control attempt in the splat's cylinder context. An absorbing effect
			 * cancels the whole splat and returns false.
			 */
			private boolean controlTargetOnce(LivingEntity owner, LivingEntity target) {
				if (this.field_70128_L || !(this.field_70170_p instanceof net.minecraft.world.server.ServerWorld)) {
					return false;
				}
				try (JutsuEffectContext.Scope ignored = JutsuEffectContext.enterCylinder(
						(net.minecraft.world.server.ServerWorld) this.field_70170_p,
						this.getRequirementId(), this, this.func_213303_ch(), this.getRadius(),
						2.5D, 3.5D)) {
					if (JutsuEffectContext.current().tryAbsorb()) {
						this.cancelImmediately();
						return false;
					}
					return this.controlTargetOnceInArea(owner, target);
				}
			}

			/**
			 * Returns true when the target is now done for this splat. If the wood-clone passive
			 * blocks the control, or an interception consumes the attempt, the target is still
			 * recorded so it is not retried. Only a failed root attempt leaves it unrecorded, so a
			 * later scan can try again.
			 */
			private boolean controlTargetOnceInArea(LivingEntity owner, LivingEntity target) {
				if (owner == null || target == null || !KekkeiJutsuEntities.isValidTarget(owner, target)) {
					return false;
				}
				if (target.field_70170_p instanceof net.minecraft.world.server.ServerWorld
						&& DeepForestAreaControlSystem.isTargetSuppressed(
						(net.minecraft.world.server.ServerWorld) target.field_70170_p, target, owner)) {
					return false;
				}
				UUID targetUuid = target.func_110124_au();
				if (targetUuid == null || this.controlledTargetIds.contains(targetUuid)) {
					return false;
				}
				// Whether this attempt would newly acquire root and silence decides the path: only
				// an acquisition is offered to the wood-clone interception. Otherwise a block
				// check alone can consume the attempt.
				boolean acquisition = CombatControlStatusSystem.wouldAcquireRootAndSilenceBeforeWoodClone(
						owner, target, QUICKLIME_CONGEALING_CONTROL_TICKS,
						"lava_release_quicklime_congealing");
				if (!acquisition
						&& YamatoWoodClonePassiveSystem.isHostileControlBlocked(owner, target)) {
					this.controlledTargetIds.add(targetUuid);
					return true;
				}
				YamatoWoodClonePassiveSystem.HardControlInterception interception = acquisition
						? YamatoWoodClonePassiveSystem.tryInterceptHardControl(owner, target,
								"lava_release_quicklime_congealing")
						: YamatoWoodClonePassiveSystem.HardControlInterception.NOT_APPLICABLE;
				if (interception.consumesControlAttempt()) {
					this.controlledTargetIds.add(targetUuid);
					return true;
				}
				if (!CombatControlStatusSystem.tryRootAndSilenceFromAfterAcceptedHardControl(owner,
						target, QUICKLIME_CONGEALING_CONTROL_TICKS, target.func_213303_ch(),
						"lava_release_quicklime_congealing")) {
					return false;
				}
				this.controlledTargetIds.add(targetUuid);
				return true;
			}

			public int getVisualSeed() {
				return this.field_70180_af.func_187225_a(VISUAL_SEED);
			}

			public UUID getCastUuid() {
				return requireQuicklimeCastUuid(this.castUuid, "Quicklime splat runtime state");
			}

			public float getRadius() {
				return requireQuicklimeSplatRadius(this.field_70180_af.func_187225_a(RADIUS),
						"Quicklime splat runtime state");
			}

			/**
			 * The face index is validated before indexing Direction.values(), so a bad synced
			 * value throws rather than going out of bounds.
			 */
			public Direction getSplatFace() {
				Direction[] values = Direction.values();
				int index = requireQuicklimeSplatFaceIndex(this.field_70180_af.func_187225_a(FACE_INDEX),
						"Quicklime splat runtime state");
				return values[index];
			}

			public float getProgress(float partialTicks) {
				return MathHelper.func_76131_a((this.field_70173_aa + partialTicks) / (float) QUICKLIME_CONGEALING_SPLAT_TOTAL_TICKS, 0.0F, 1.0F);
			}

			/**
			 * Fade runs from the end of the 120 active ticks over 200 ticks; for example, at age
			 * 220 it is 0.5, and before age 120 it stays 0.
			 */
			public float getFadeProgress(float partialTicks) {
				float fadeAge = this.field_70173_aa + partialTicks - QUICKLIME_CONGEALING_SPLAT_TICKS;
				return MathHelper.func_76131_a(fadeAge / (float) QUICKLIME_CONGEALING_SPLAT_FADE_TICKS, 0.0F, 1.0F);
			}

			public boolean isFading() {
				return this.field_70173_aa >= QUICKLIME_CONGEALING_SPLAT_TICKS;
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
			public AxisAlignedBB func_184177_bl() {
				double radius = this.getRadius() + 2.5D;
				return this.func_174813_aQ().func_72314_b(radius, 4.0D, radius);
			}

			@Override
			public void writeSpawnData(PacketBuffer buffer) {
				super.writeSpawnData(buffer);
				buffer.func_179252_a(this.getCastUuid());
				buffer.func_150787_b(this.getVisualSeed());
				buffer.writeFloat(this.getRadius());
				buffer.func_150787_b(requireQuicklimeSplatFaceIndex(
						this.field_70180_af.func_187225_a(FACE_INDEX), "Quicklime splat spawn data"));
			}

			@Override
			public void readSpawnData(PacketBuffer buffer) {
				KekkeiJutsuEntities.BaseKekkeiEntity.BaseSpawnData baseData = this.readBaseSpawnData(buffer,
						"Quicklime splat spawn data");
				UUID castUuid = requireQuicklimeCastUuid(buffer.func_179253_g(),
						"Quicklime splat spawn data");
				int visualSeed = buffer.func_150792_a();
				float radius = requireQuicklimeSplatRadius(buffer.readFloat(),
						"Quicklime splat spawn data");
				int faceIndex = requireQuicklimeSplatFaceIndex(buffer.func_150792_a(),
						"Quicklime splat spawn data");
				StrictPacketValidator.requireNoTrailingBytes(buffer, "Quicklime splat spawn data");
				this.applyBaseSpawnData(baseData);
				this.castUuid = castUuid;
				this.field_70180_af.func_187227_b(VISUAL_SEED, visualSeed);
				this.field_70180_af.func_187227_b(RADIUS, radius);
				this.field_70180_af.func_187227_b(FACE_INDEX, faceIndex);
			}

			@Override
			protected void func_70037_a(CompoundNBT compound) {
				super.func_70037_a(compound);
				this.castUuid = readQuicklimeCastUuid(compound, this.func_110124_au(),
						"Quicklime splat saved data");
				this.field_70180_af.func_187227_b(VISUAL_SEED, KekkeiJutsuEntities.readRequiredSavedInt(compound,
						"VisualSeed", "Quicklime splat saved data"));
				this.field_70180_af.func_187227_b(RADIUS, requireQuicklimeSplatRadius(readRequiredSavedFloat(
						compound, "Radius", "Quicklime splat saved data"), "Quicklime splat saved data"));
				this.field_70180_af.func_187227_b(FACE_INDEX, requireQuicklimeSplatFaceIndex(
						KekkeiJutsuEntities.readRequiredSavedInt(compound, "FaceIndex", "Quicklime splat saved data"),
						"Quicklime splat saved data"));
				this.readControlledTargetIds(compound);
			}

			@Override
			protected void func_213281_b(CompoundNBT compound) {
				super.func_213281_b(compound);
				compound.func_186854_a("CastUuid", this.getCastUuid());
				compound.func_74768_a("VisualSeed", this.getVisualSeed());
				compound.func_74776_a("Radius", this.getRadius());
				compound.func_74768_a("FaceIndex", requireQuicklimeSplatFaceIndex(
						this.field_70180_af.func_187225_a(FACE_INDEX), "Quicklime splat saved data"));
				compound.func_218657_a("ControlledTargets", this.writeControlledTargetIds());
			}

			/**
			 * The set is cleared first, so loading replaces rather than merges. A missing list
			 * means no targets. A wrong tag type, a non-compound entry, a missing UUID or a
			 * duplicate UUID throws.
			 */
			private void readControlledTargetIds(CompoundNBT compound) {
				this.controlledTargetIds.clear();
				if (compound == null || !compound.func_74764_b("ControlledTargets")) {
					return;
				}
				if (!compound.func_150297_b("ControlledTargets", TAG_LIST)) {
					throw new IllegalStateException(
							"Quicklime splat saved data controlled target ids must be a list.");
				}
				ListNBT savedTargets = (ListNBT) compound.func_74781_a("ControlledTargets");
				for (int index = 0; index < savedTargets.size(); index++) {
					if (!(savedTargets.get(index) instanceof CompoundNBT)) {
						throw new IllegalStateException("Quicklime splat saved data controlled target "
								+ index + " is not a compound.");
					}
					CompoundNBT savedTarget = (CompoundNBT) savedTargets.get(index);
					if (!savedTarget.func_186855_b("Target")) {
						throw new IllegalStateException("Quicklime splat saved data controlled target "
								+ index + " is missing a UUID.");
					}
					UUID targetUuid = savedTarget.func_186857_a("Target");
					if (!this.controlledTargetIds.add(targetUuid)) {
						throw new IllegalStateException("Quicklime splat saved data contains duplicate "
								+ "controlled target " + targetUuid + ".");
					}
				}
			}

			/**
			 * Sorted so the same set always saves in the same order.
			 */
			private ListNBT writeControlledTargetIds() {
				List<UUID> sortedTargets = new ArrayList<>(this.controlledTargetIds);
				Collections.sort(sortedTargets);
				ListNBT savedTargets = new ListNBT();
				for (UUID targetUuid : sortedTargets) {
					CompoundNBT savedTarget = new CompoundNBT();
					savedTarget.func_186854_a("Target", targetUuid);
					savedTargets.add(savedTarget);
				}
				return savedTargets;
			}

			private static Vector3d requireQuicklimeSplatCenter(Vector3d center, String source) {
				return KekkeiJutsuEntities.requireFiniteVector(center, source + " center");
			}

			private static Direction requireQuicklimeSplatFace(Direction face, String source) {
				if (face == null) {
					throw new IllegalStateException(source + " is missing a surface face.");
				}
				return face;
			}

			private static float readRequiredSavedFloat(CompoundNBT compound, String key, String source) {
				double value = KekkeiJutsuEntities.readRequiredSavedDouble(compound, key, source);
				if (value < -Float.MAX_VALUE || value > Float.MAX_VALUE) {
					throw new IllegalStateException(source + " has non-float numeric field " + key + ".");
				}
				return (float) value;
			}

			private static float requireQuicklimeSplatRadius(float radius, String source) {
				float expectedRadius = (float) QUICKLIME_CONGEALING_SPLAT_RADIUS;
				if (!Float.isFinite(radius) || Math.abs(radius - expectedRadius) > 0.0001F) {
					throw new IllegalStateException(source + " has invalid radius " + radius + ".");
				}
				return radius;
			}

			/**
			 * Accepts only indices valid for Direction.values().
			 */
			private static int requireQuicklimeSplatFaceIndex(int faceIndex, String source) {
				if (faceIndex < 0 || faceIndex >= Direction.values().length) {
					throw new IllegalStateException(source + " has invalid face index "
							+ faceIndex + ".");
				}
				return faceIndex;
			}
		}

	/**
	 * Purely visual, non-colliding, gravity-free marker for an explosion or ground eruption. It is
	 * removed on the server after 36 or 24 ticks, and its radius must satisfy the combat profile's
	 * rule for its type.
	 */
	public static class ScorchingStreamRockImpactEntity extends Entity implements IEntityAdditionalSpawnData, ElementalJutsuEntity {
		private static final DataParameter<Float> RADIUS = EntityDataManager.func_187226_a(LavaJutsuEntities.ScorchingStreamRockImpactEntity.class,
				DataSerializers.field_187193_c);
		private static final DataParameter<Integer> VISUAL_SEED = EntityDataManager.func_187226_a(LavaJutsuEntities.ScorchingStreamRockImpactEntity.class,
				DataSerializers.field_187192_b);
		private static final DataParameter<Integer> IMPACT_TYPE = EntityDataManager.func_187226_a(LavaJutsuEntities.ScorchingStreamRockImpactEntity.class,
				DataSerializers.field_187192_b);

		public ScorchingStreamRockImpactEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(LavaJutsuEntities.SCORCHING_STREAM_ROCK_IMPACT, world);
		}

		public ScorchingStreamRockImpactEntity(EntityType<? extends LavaJutsuEntities.ScorchingStreamRockImpactEntity> type, World world) {
			super(type, world);
			// noClip, frustum-check bypass and no gravity are set here and, for noClip and
			// gravity, again every tick, so the marker never moves and stays rendered even when
			// off to the side.
			this.field_70145_X = true;
			this.field_70158_ak = true;
			this.func_189654_d(true);
		}

		/**
		 * Checks the center and type first, because the radius rule depends on the type; then sets
		 * the position and the synced fields.
		 */
		public void configure(Vector3d center, float radius, int seed, int impactType) {
			Vector3d requiredCenter = requireScorchingStreamRockImpactCenter(center,
					"Scorching Stream Rock impact configuration");
			int requiredImpactType = requireScorchingStreamRockImpactType(impactType,
					"Scorching Stream Rock impact configuration");
			this.func_70107_b(requiredCenter.field_72450_a, requiredCenter.field_72448_b, requiredCenter.field_72449_c);
			this.field_70180_af.func_187227_b(RADIUS, requireScorchingStreamRockImpactRadius(radius,
					requiredImpactType, "Scorching Stream Rock impact configuration"));
			this.field_70180_af.func_187227_b(VISUAL_SEED, seed);
			this.field_70180_af.func_187227_b(IMPACT_TYPE, requiredImpactType);
		}

		@Override
		protected void func_70088_a() {
			this.field_70180_af.func_187214_a(RADIUS, 1.0F);
			this.field_70180_af.func_187214_a(VISUAL_SEED, 1);
			this.field_70180_af.func_187214_a(IMPACT_TYPE, IMPACT_TYPE_EXPLOSION);
		}

		@Override
		public void func_70071_h_() {
			try (JutsuEffectContext.Scope iceeramenAreaScope = JutsuEffectContext.enterNativeArea(this)) {
				if (JutsuEffectContext.cancelCurrentNativeArea(this)) {
				return;
				}
			super.func_70071_h_();
				this.field_70145_X = true;
				this.func_189654_d(true);
				if (!this.field_70170_p.field_72995_K && this.field_70173_aa >= this.getLifetimeTicks()) {
					this.func_70106_y();
				}
			}
		}

		/**
		 * Validates the synced radius against the synced type on every read.
		 */
		public float getRadius() {
			return requireScorchingStreamRockImpactRadius(this.field_70180_af.func_187225_a(RADIUS),
					this.getImpactType(), "Scorching Stream Rock impact runtime state");
		}

		public int getVisualSeed() {
			return this.field_70180_af.func_187225_a(VISUAL_SEED);
		}

		public int getImpactType() {
			return requireScorchingStreamRockImpactType(this.field_70180_af.func_187225_a(IMPACT_TYPE),
					"Scorching Stream Rock impact runtime state");
		}

		public boolean isGroundEruption() {
			return this.getImpactType() == IMPACT_TYPE_GROUND_ERUPTION;
		}

		/**
		 * Age over the type's lifetime, clamped to [0,1], for render animation.
		 */
		public float getProgress(float partialTicks) {
			return MathHelper.func_76131_a((this.field_70173_aa + partialTicks) / (float) this.getLifetimeTicks(), 0.0F, 1.0F);
		}

		@Override
		public ElementalJutsuEntity.Element getJutsuElement() {
			return ElementalJutsuEntity.Element.LAVA;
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
		public AxisAlignedBB func_184177_bl() {
			return this.func_174813_aQ().func_186662_g((double) this.getRadius());
		}

		@Override
		public IPacket<?> func_213297_N() {
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			int impactType = this.getImpactType();
			buffer.writeFloat(requireScorchingStreamRockImpactRadius(
					this.field_70180_af.func_187225_a(RADIUS), impactType,
					"Scorching Stream Rock impact spawn data"));
			buffer.func_150787_b(this.getVisualSeed());
			buffer.func_150787_b(impactType);
		}

		@Override
		public void readSpawnData(PacketBuffer buffer) {
			float radius = buffer.readFloat();
			int visualSeed = buffer.func_150792_a();
			int impactType = requireScorchingStreamRockImpactType(buffer.func_150792_a(),
					"Scorching Stream Rock impact spawn data");
			float readRadius = requireScorchingStreamRockImpactRadius(radius, impactType,
					"Scorching Stream Rock impact spawn data");
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Scorching Stream Rock impact spawn data");
			this.field_70180_af.func_187227_b(RADIUS, readRadius);
			this.field_70180_af.func_187227_b(VISUAL_SEED, visualSeed);
			this.field_70180_af.func_187227_b(IMPACT_TYPE, impactType);
		}

		@Override
		protected void func_70037_a(CompoundNBT compound) {
			int impactType = requireScorchingStreamRockImpactType(KekkeiJutsuEntities.readRequiredSavedInt(compound, "ImpactType",
					"Scorching Stream Rock impact saved data"),
					"Scorching Stream Rock impact saved data");
			this.field_70180_af.func_187227_b(RADIUS, requireScorchingStreamRockImpactRadius(
					readRequiredSavedFloat(compound, "Radius", "Scorching Stream Rock impact saved data"),
					impactType, "Scorching Stream Rock impact saved data"));
			this.field_70180_af.func_187227_b(VISUAL_SEED, KekkeiJutsuEntities.readRequiredSavedInt(compound,
					"VisualSeed", "Scorching Stream Rock impact saved data"));
			this.field_70180_af.func_187227_b(IMPACT_TYPE, impactType);
		}

		@Override
		protected void func_213281_b(CompoundNBT compound) {
			int impactType = this.getImpactType();
			compound.func_74776_a("Radius", requireScorchingStreamRockImpactRadius(
					this.field_70180_af.func_187225_a(RADIUS), impactType,
					"Scorching Stream Rock impact saved data"));
			compound.func_74768_a("VisualSeed", this.getVisualSeed());
			compound.func_74768_a("ImpactType", impactType);
		}

		/**
		 * Throws for an unknown type instead of choosing a default lifetime.
		 */
		private int getLifetimeTicks() {
			int impactType = this.getImpactType();
			if (impactType == IMPACT_TYPE_GROUND_ERUPTION) {
				return SCORCHING_STREAM_ROCK_GROUND_ERUPTION_TICKS;
			}
			if (impactType == IMPACT_TYPE_EXPLOSION) {
				return SCORCHING_STREAM_ROCK_IMPACT_TICKS;
			}
			throw new IllegalStateException("Scorching Stream Rock impact runtime state has invalid impact type "
					+ impactType + ".");
		}

		private static Vector3d requireScorchingStreamRockImpactCenter(Vector3d center, String source) {
			return KekkeiJutsuEntities.requireFiniteVector(center, source + " center");
		}

		private static float readRequiredSavedFloat(CompoundNBT compound, String key, String source) {
			double value = KekkeiJutsuEntities.readRequiredSavedDouble(compound, key, source);
			if (value < -Float.MAX_VALUE || value > Float.MAX_VALUE) {
				throw new IllegalStateException(source + " has non-float numeric field " + key + ".");
			}
			return (float) value;
		}

		private static int requireScorchingStreamRockImpactType(int impactType, String source) {
			if (impactType != IMPACT_TYPE_EXPLOSION && impactType != IMPACT_TYPE_GROUND_ERUPTION) {
				throw new IllegalStateException(source + " has invalid impact type "
						+ impactType + ".");
			}
			return impactType;
		}

		/**
		 * Delegates to isScorchingStreamRockImpactRadius, so the rule lives in the combat profile.
		 */
		private static float requireScorchingStreamRockImpactRadius(float radius, int impactType,
				String source) {
			if (!isScorchingStreamRockImpactRadius(radius, impactType)) {
				throw new IllegalStateException(source + " has invalid radius " + radius
						+ " for impact type " + impactType + ".");
			}
			return radius;
		}
	}

	/**
	 * Public entry with no source entity, so the visual and shake always go to nearby players
	 * rather than a private viewer.
	 */
	public static void spawnImpact(World world, Vector3d center, float radius, int seed, int impactType) {
		spawnImpact(world, center, radius, seed, impactType, null);
	}

	/**
	 * Sends a sound only to the private viewer, when ClanMissionSystem returns one for the effect
	 * entity; otherwise it plays a world sound. A null world with no viewer plays nothing.
	 */
	private static void playEffectSound(World world, Entity effect, double x, double y, double z,
			SoundEvent sound, float volume, float pitch) {
		ServerPlayerEntity privateViewer = ClanMissionSystem.getItachiAnbuPrivateViewer(effect);
		if (privateViewer != null) {
			privateViewer.field_71135_a.func_147359_a(new SPlaySoundEffectPacket(sound,
					SoundCategory.HOSTILE, x, y, z, volume, pitch));
		} else if (world != null) {
			world.func_184148_a(null, x, y, z, sound, SoundCategory.PLAYERS, volume, pitch);
		}
	}

	/**
	 * Server only; a null world throws. It validates the center, type and radius, sends the impact
	 * visual to the private viewer or to players within 96 blocks, then sends the camera shake the
	 * same way. Ground eruptions shake with 0.62 strength, explosions with 1.05.
	 */
	private static void spawnImpact(World world, Vector3d center, float radius, int seed, int impactType, Entity source) {
		if (world == null) {
			throw new IllegalStateException("Scorching Stream Rock impact spawn requires a world.");
		}
		if (world.field_72995_K) {
			return;
		}
		Vector3d requiredCenter = ScorchingStreamRockImpactEntity.requireScorchingStreamRockImpactCenter(
				center, "Scorching Stream Rock impact spawn");
		int requiredImpactType = ScorchingStreamRockImpactEntity.requireScorchingStreamRockImpactType(
				impactType, "Scorching Stream Rock impact spawn");
		float requiredRadius = ScorchingStreamRockImpactEntity.requireScorchingStreamRockImpactRadius(
				radius, requiredImpactType, "Scorching Stream Rock impact spawn");
		ServerPlayerEntity privateViewer = ClanMissionSystem.getItachiAnbuPrivateViewer(source);
		if (world instanceof ServerWorld) {
			if (privateViewer != null) {
				JutsuVisualBurstNetwork.sendTo(privateViewer, 34, requiredCenter, new Vector3d(0.0D, 1.0D, 0.0D),
						requiredRadius, requiredImpactType, seed);
			} else {
				JutsuVisualBurstNetwork.send((ServerWorld) world, 34, requiredCenter,
						new Vector3d(0.0D, 1.0D, 0.0D), requiredRadius, requiredImpactType, seed, 96.0D);
			}
		}
		float shakeStrength = requiredImpactType == IMPACT_TYPE_GROUND_ERUPTION ? 0.62F : 1.05F;
		if (privateViewer != null) {
			LavaJutsuImpactNetwork.sendImpactShakeTo(privateViewer, requiredCenter,
					SCORCHING_STREAM_ROCK_CAMERA_SHAKE_RADIUS, shakeStrength,
					SCORCHING_STREAM_ROCK_CAMERA_SHAKE_TICKS, seed);
		} else {
			LavaJutsuImpactNetwork.sendImpactShake(world, requiredCenter,
					SCORCHING_STREAM_ROCK_CAMERA_SHAKE_RADIUS, shakeStrength,
					SCORCHING_STREAM_ROCK_CAMERA_SHAKE_TICKS, seed);
		}
	}

	/**
	 * Server only; a null world throws. Does nothing in a suppressed area. After configuring the
	 * splat, it controls the initial target only if the world accepted the entity and it was not
	 * removed on insertion.
	 */
	public static void spawnQuicklimeSplat(World world, LivingEntity owner, Vector3d center, Direction face,
			int seed, UUID castUuid, LivingEntity initialTarget) {
		if (world == null) {
			throw new IllegalStateException("Quicklime splat spawn requires a world.");
		}
		if (world.field_72995_K) {
			return;
		}
		if (DeepForestAreaControlSystem.isAreaImpactSuppressed(world, center,
				"lava_release_quicklime_congealing", owner)) {
			return;
		}
		QuicklimeSplatEntity splat = new QuicklimeSplatEntity(QUICKLIME_SPLAT, world);
		splat.configure(owner, center, face, seed, requireQuicklimeCastUuid(castUuid,
				"Quicklime splat spawn"));
		boolean accepted = world.func_217376_c(splat);
		if (accepted && !splat.field_70128_L && initialTarget != null) {
			splat.controlTargetOnce(owner, initialTarget);
		}
	}

	private static UUID requireQuicklimeCastUuid(UUID castUuid, String source) {
		if (castUuid == null) {
			throw new IllegalStateException(source + " is missing a cast UUID.");
		}
		return castUuid;
	}

	/**
	 * A missing CastUuid key falls back to the supplied entity UUID. A present key that is not a
	 * UUID throws.
	 */
	private static UUID readQuicklimeCastUuid(CompoundNBT compound, UUID legacyEntityUuid, String source) {
		if (compound == null || !compound.func_74764_b("CastUuid")) {
			return requireQuicklimeCastUuid(legacyEntityUuid, source + " legacy fallback");
		}
		if (!compound.func_186855_b("CastUuid")) {
			throw new IllegalStateException(source + " has a malformed cast UUID.");
		}
		return requireQuicklimeCastUuid(compound.func_186857_a("CastUuid"), source);
	}

	/**
	 * Unit axis vector for a block face; a null face throws.
	 */
	private static Vector3d faceNormal(Direction face) {
		face = requireLavaHitFace(face, "Lava surface face");
		return new Vector3d(face.func_82601_c(), face.func_96559_d(), face.func_82599_e());
	}

	/**
	 * Returns true for wind, water and ice elemental entities and for the listed projectile
	 * classes. The lava collision filters skip these, so lava passes through them.
	 */
	private static boolean isApprovedPenetratedProjectile(Entity entity) {
		if (entity instanceof ElementalJutsuEntity) {
			ElementalJutsuEntity.Element element = ((ElementalJutsuEntity) entity).getJutsuElement();
			if (element == ElementalJutsuEntity.Element.WIND
					|| element == ElementalJutsuEntity.Element.WATER
					|| element == ElementalJutsuEntity.Element.ICE) {
				return true;
			}
		}
		return entity instanceof HyugaJutsuEntities.AirPalmBlastEntity
				|| entity instanceof BreakthroughProjectiles.BreakthroughController
				|| entity instanceof VacuumWaveProjectiles.VacuumWaveProjectile
				|| entity instanceof WaterDragonProjectiles.WaterDragonProjectile
				|| entity instanceof IceDragonProjectiles.IceDragonProjectile
				|| entity instanceof IceNeedlesProjectiles.IceNeedlesProjectile;
	}

	/**
	 * True when the entity is an elemental jutsu owned by this owner's UUID, which keeps an
	 * owner's own jutsu from blocking their lava.
	 */
	private static boolean isSameOwnerElementalJutsu(LivingEntity owner, Entity entity) {
		if (owner == null || !(entity instanceof ElementalJutsuEntity)) {
			return false;
		}
		return owner.func_110124_au().equals(((ElementalJutsuEntity) entity).getJutsuOwnerUuid());
	}

	/**
	 * Mixes the owner's entity id, UUID hash and game time with the index. The same owner gets
	 * different seeds on different ticks, and different rocks in one tick differ by index.
	 */
	private static int createVisualSeed(LivingEntity owner, int rockIndex) {
		owner = KekkeiJutsuEntities.requireEntityOwner(owner, "Lava jutsu visual seed");
		int ownerSeed = owner.func_145782_y() * 92821 + owner.func_110124_au().hashCode();
		long time = owner.field_70170_p.func_82737_E();
		return (int) (time * 31L) ^ ownerSeed ^ rockIndex * 13791 ^ 0x4C415641;
	}

	/**
	 * Normalizes the vector unless its squared length is below 1e-6. It then falls back to the
	 * normalized fallback, or to +Z when both are degenerate.
	 */
	private static Vector3d safeNormalize(Vector3d vector, Vector3d fallback) {
		if (vector == null || vector.func_189985_c() < 0.000001D) {
			if (fallback == null || fallback.func_189985_c() < 0.000001D) {
				return new Vector3d(0.0D, 0.0D, 1.0D);
			}
			return fallback.func_72432_b();
		}
		return vector.func_72432_b();
	}

	/**
	 * Horizontal vector perpendicular to the direction, (-z, 0, x), normalized. A vertical
	 * direction gives a zero result and falls back to +X.
	 */
	private static Vector3d safeRight(Vector3d direction) {
		Vector3d right = new Vector3d(-direction.field_72449_c, 0.0D, direction.field_72450_a);
		if (right.func_189985_c() < 0.000001D) {
			right = new Vector3d(1.0D, 0.0D, 0.0D);
		}
		return right.func_72432_b();
	}

	/**
	 * Finds the nearest contact with an ice-mirror shell or a wood-wall part within
	 * maximumDistance of start; it returns null when there is none and throws on null or negative
	 * arguments. Mirrors are searched from a registry in a widened box. Walls must be alive,
	 * committed, above zero health and not in state 2.
	 */
	private static BarrierShellHit findNearestBarrierShellHit(World world, AxisAlignedBB pathBox,
			double collisionRadius, Vector3d start, Vector3d end, double maximumDistance) {
		if (world == null || pathBox == null || start == null || end == null
				|| !Double.isFinite(collisionRadius) || collisionRadius < 0.0D
				|| !Double.isFinite(maximumDistance) || maximumDistance < 0.0D) {
			throw new IllegalArgumentException("Lava barrier-shell collision requires a world, path bounds, "
					+ "finite non-negative radius and distance, and endpoints.");
		}
		List<Entity> shellParts = new ArrayList<>();
		AxisAlignedBB mirrorParentSearchBox = pathBox.func_72314_b(5.65D, 6.7D, 5.65D);
		List<IceJutsuEntities.DemonicIceMirrorsEntity> mirrors =
				DemonicIceMirrorRegistry.findPotential(world, mirrorParentSearchBox);
		EntityRayTraceResult mirrorHit = null;
		// Mirror hits are compared by squared distance against the squared limit, and only
		// collidable hit entities count.
		double mirrorDistance = maximumDistance * maximumDistance;
		for (IceJutsuEntities.DemonicIceMirrorsEntity mirror : mirrors) {
			EntityRayTraceResult hit = mirror.traceShell(start, end, collisionRadius);
			if (hit != null && hit.func_216348_a().func_70067_L()
					&& start.func_72436_e(hit.func_216347_e()) < mirrorDistance) {
				mirrorHit = hit;
				mirrorDistance = start.func_72436_e(hit.func_216347_e());
			}
		}
		AxisAlignedBB woodParentSearchBox = pathBox.func_72314_b(4.746D, 5.628D, 4.746D);
		List<YamatoWoodLockingWallEntities.WoodLockingWallEntity> walls =
				WideEntitySearch.within(world,
						YamatoWoodLockingWallEntities.WoodLockingWallEntity.class, woodParentSearchBox,
						wall -> wall != null && wall.func_70089_S() && wall.isCastCommitted()
								&& wall.getWallHealth() > 0.0F
								&& wall.getWallState() != 2);
		for (YamatoWoodLockingWallEntities.WoodLockingWallEntity wall : walls) {
			for (PartEntity<?> shellPart : wall.getParts()) {
				if (shellPart instanceof WoodLockingWallPartEntity && shellPart.func_70067_L()
						&& !JutsuCollisionRules.shouldIgnoreForJutsuCollision(shellPart)) {
					shellParts.add(shellPart);
				}
			}
		}
		LavaBarrierSweepGeometry.Hit<Entity> nearest = LavaBarrierSweepGeometry.findNearest(shellParts,
				Entity::func_174813_aQ, collisionRadius, start, end, maximumDistance);
		// Ties between a mirror and a wood-wall hit go to the wood wall, because the mirror must
		// be strictly nearer.
		if (mirrorHit != null && (nearest == null
				|| mirrorDistance < start.func_72436_e(nearest.point))) {
			return new BarrierShellHit(mirrorHit.func_216347_e(), mirrorHit.func_216348_a());
		}
		return nearest == null ? null : new BarrierShellHit(nearest.point, nearest.candidate);
	}

	private static double square(double value) {
		return value * value;
	}

	/**
	 * Cheap deterministic value in [0,1): the fractional part of a large multiple of a sine of the
	 * seed, index and salt. Equal inputs give equal results on server and client.
	 */
	private static double random01(int seed, int index, double salt) {
		double value = Math.sin(seed * 12.9898D + index * 78.233D + salt * 37.719D) * 43758.5453D;
		return value - Math.floor(value);
	}

	/**
	 * Sweep result for a rock. The point is validated as finite. ground is true only for a block's
	 * top face, and entity is null for block hits.
	 */
	private static final class ProjectileHit {
		private final Vector3d point;
		private final boolean ground;
		private final Entity entity;

		private ProjectileHit(Vector3d point, boolean ground, Entity entity) {
			this.point = requireLavaHitPoint(point, "Scorching Stream Rock projectile hit point");
			this.ground = ground;
			this.entity = entity;
		}
	}

	/**
	 * Unit direction from start to end, or +Z when the points coincide.
	 */
	private static Vector3d directionFrom(Vector3d start, Vector3d end) {
		return safeNormalize(end.func_178788_d(start), new Vector3d(0.0D, 0.0D, 1.0D));
	}

	/**
	 * A shell hit must carry an ice-mirror or wood-wall part; any other entity throws.
	 */
	private static final class BarrierShellHit {
		private final Vector3d point;
		private final Entity part;

		private BarrierShellHit(Vector3d point, Entity part) {
			this.point = requireLavaHitPoint(point, "Lava barrier-shell hit point");
			if (!(part instanceof DemonicIceMirrorPartEntity)
					&& !(part instanceof WoodLockingWallPartEntity)) {
				throw new IllegalArgumentException("Lava barrier-shell hit requires a supported shell part.");
			}
			this.part = part;
		}
	}

	/**
	 * Contact for the Quicklime projectile. The point and face are required, the target is set
	 * only for living hits, and a barrier part, if any, must be a supported shell part.
	 */
	private static final class QuicklimeHit {
		private final Vector3d point;
		private final Direction face;
		private final LivingEntity target;
		private final Entity barrierPart;

		private QuicklimeHit(Vector3d point, Direction face, LivingEntity target, Entity barrierPart) {
			this.point = requireLavaHitPoint(point, "Quicklime projectile hit point");
			this.face = requireLavaHitFace(face, "Quicklime projectile hit face");
			this.target = target;
			if (barrierPart != null && !(barrierPart instanceof DemonicIceMirrorPartEntity)
					&& !(barrierPart instanceof WoodLockingWallPartEntity)) {
				throw new IllegalArgumentException("Quicklime barrier hit requires a supported shell part.");
			}
			this.barrierPart = barrierPart;
		}
	}

	/**
	 * Requires a finite point; KekkeiJutsuEntities.requireFiniteVector performs the check.
	 */
	private static Vector3d requireLavaHitPoint(Vector3d point, String source) {
		return KekkeiJutsuEntities.requireFiniteVector(point, source);
	}

	private static Direction requireLavaHitFace(Direction face, String source) {
		if (face == null) {
			throw new IllegalStateException(source + " is missing.");
		}
		return face;
	}
}
