/*
 * Defines the ice jutsu entities and the shared helpers they rely on. An Ice Spear channel entity
 * re-reads its owner's aim every six ticks, charges chakra and places or refreshes ground patches,
 * or ceiling patches that hang, fall and shatter; an upgraded patch variant strikes once when
 * cast. The Demonic Ice Mirrors controller is a multipart dome that pins its owner above it, traps
 * valid targets inside, soaks damage as a durable barrier with its own health, and fires homing
 * spike entities at trapped targets every three ticks. All gameplay runs on the logical server;
 * clients get state through synced data parameters and strictly validated spawn packets, and saved
 * data is read back through the same validators.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.renderer.IceDragonRenderer;
import net.mcreator.iceeramen.entity.renderer.IceJutsuEntityRenderer;
import net.mcreator.iceeramen.entity.renderer.IceNeedlesRenderer;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import java.util.List;
import java.util.UUID;
import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
import net.minecraft.world.World;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;
import net.mcreator.iceeramen.systems.progression.MovementSlowCoordinator;
import net.mcreator.iceeramen.systems.progression.StatusController;
import net.minecraft.block.BlockState;
import net.minecraft.network.play.server.SPlaySoundEffectPacket;
import net.minecraft.util.DamageSource;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.server.ServerWorld;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import net.minecraftforge.entity.PartEntity;
import java.util.ArrayList;
import java.util.Iterator;
import net.mcreator.iceeramen.systems.bosses.tailedbeast.TailedBeastRaidEntity;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.minecraft.potion.EffectInstance;
import net.minecraft.potion.Effects;
import net.minecraft.util.math.EntityRayTraceResult;
import net.minecraft.entity.MoverType;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcFriendlyFireSystem;
import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.util.Direction;
import net.minecraft.util.registry.Registry;

/**
 * Registers the ice jutsu entity types, hooks up their client renderers and casts the upgraded
 * Ice Spear field.
 */
@IceeramenModElements.ModElement.Tag
public class IceJutsuEntities extends IceeramenModElements.ModElement {

	/**
	 * Immutable aim result: a point on a surface plus whether that surface was hit from below,
	 * i.e. a ceiling. The channel compares the flag before blending two targets, and patches use
	 * it to pick the falling entity type and the hang-then-fall behaviour.
	 */
	static final class SurfaceTarget {
		private final Vector3d center;
		private final boolean ceiling;

		private SurfaceTarget(Vector3d center, boolean ceiling) {
			// A null center becomes the shared zero vector, so every SurfaceTarget has a non-null
			// center; requireSurfaceTarget still rejects non-finite coordinates before a target is
			// used.
			this.center = center == null ? Vector3d.field_186680_a : center;
			this.ceiling = ceiling;
		}
	}

	private static final int NPC_COMBAT_SLOT = 0;
	/**
	 * Upper bound on the requirement id string in every spawn packet; the writer and the reader
	 * pass the same limit, so both sides agree on what length is acceptable.
	 */
	private static final int REQUIREMENT_ID_PACKET_MAX_LENGTH = 128;

	public static final double ICE_SPEAR_START_COST = 75D;
	/**
	 * The pulse cost is charged by the channel on every pulse after the first. Over a full
	 * 160-tick channel the pulses fall on held ticks 0, 6, ..., 156, which is 27 pulses; 26 of
	 * them are charged, 39 chakra in total.
	 */
	public static final double ICE_SPEAR_PULSE_COST = 1.5D;
	/**
	 * Hard cap on the channel length; requireChannelHeldTicks uses the same value as the valid
	 * range for saved and synced held ticks.
	 */
	public static final int ICE_SPEAR_MAX_CHANNEL_TICKS = 160;
	/**
	 * Shorter cap for channels marked by the clan mission system; with it, pulses happen at held
	 * ticks 0 through 30, six in total, before the channel finishes at tick 36.
	 */
	private static final int ITACHI_ANBU_ICE_SPEAR_CHANNEL_TICKS = 36;
	public static final int ICE_SPEAR_PULSE_INTERVAL_TICKS = 6;
	/**
	 * On finish the cooldown is the base plus two ticks per held tick, with held clamped to
	 * 1..160, so it ranges from 162 to 480, which equals the listed maximum. For example, 40 held
	 * ticks give 160 + 80 = 240 ticks.
	 */
	public static final int ICE_SPEAR_BASE_COOLDOWN_TICKS = 160;
	public static final int ICE_SPEAR_HELD_COOLDOWN_TICKS = 2;
	public static final int ICE_SPEAR_MAX_COOLDOWN_TICKS = 480;
	/**
	 * Range of the aim ray cast from the owner's eyes. The radius is the horizontal half-width of
	 * an unupgraded patch, and the vertical range is its reach above a standing patch or below a
	 * falling one.
	 */
	public static final double ICE_SPEAR_RANGE = 25D;
	public static final double ICE_SPEAR_RADIUS = 3D;
	public static final double ICE_SPEAR_VERTICAL_RANGE = 3.25D;
	/**
	 * Standing contact deals 5 with slow amplifier 2; a falling ceiling patch deals 8 with
	 * amplifier 3.
	 */
	public static final float ICE_SPEAR_DAMAGE = 5F;
	public static final float FALLING_ICE_SPEAR_DAMAGE = 8F;
	public static final int ICE_SPEAR_SLOW_TICKS = 35;
	/**
	 * A ground patch is removed after 140 ticks without a refresh. Its visual sink starts at age
	 * 110 and ends at 140, the last 30 ticks given by the sink constant.
	 */
	public static final int ICE_SPEAR_PATCH_LIFETIME_TICKS = 140;
	public static final int ICE_SPEAR_PATCH_SINK_TICKS = 30;
	/**
	 * Per-target gap between patch hits, tracked through a tick stored in the target's persistent
	 * data; the cooldown check compares against the literal 12, which matches this value.
	 */
	public static final int ICE_SPEAR_PATCH_HIT_COOLDOWN_TICKS = 12;
	/**
	 * Upgraded fields deal their damage once and then live this many ticks; their visual sink runs
	 * from age 28 to 40 so it ends with the entity.
	 */
	public static final int UPGRADED_ICE_SPEAR_FIELD_LIFETIME_TICKS = 40;
	/**
	 * A ceiling patch hangs for 14 ticks before it starts falling, and a falling patch shatters on
	 * impact or at the latest after 80 falling ticks.
	 */
	public static final int ICE_SPEAR_CEILING_TELEGRAPH_TICKS = 14;
	public static final int ICE_SPEAR_FALLING_MAX_TICKS = 80;
	public static final int ICE_SPEAR_SHATTER_PARTICLE_COUNT = 32;
	public static final int ICE_SPEAR_SHATTER_LIFETIME_TICKS = 34;
	/**
	 * Falling motion: each tick adds -0.065 to vertical speed, damps horizontal speed by 0.98 and
	 * caps the drop at -1.45 blocks per tick. Starting from -0.12, the cap is reached after about
	 * 21 ticks, since (1.45 - 0.12) / 0.065 is roughly 20.5.
	 */
	public static final double ICE_SPEAR_FALL_GRAVITY = 0.065D;
	/**
	 * Horizontal distance within which an existing patch of the same owner is refreshed instead of
	 * spawning a new one; isReusablePatch compares against its square, 1.5625.
	 */
	public static final double ICE_SPEAR_PATCH_REFRESH_DISTANCE = 1.25D;
	// Per-tick blend of 0.48 toward the pulse target, compounded over one pulse interval.
	private static final double ICE_SPEAR_PULSE_TARGET_BLEND = 1D - Math.pow(0.52D, ICE_SPEAR_PULSE_INTERVAL_TICKS);
	/**
	 * Mirror upkeep charges 60 chakra on every 20th active tick, i.e. once a second, and only for
	 * player owners; active tick 0 is skipped, so the first charge falls at tick 20.
	 */
	public static final double DEMONIC_ICE_MIRRORS_CHAKRA_PER_SECOND = 60D;
	public static final int DEMONIC_ICE_MIRRORS_CHAKRA_INTERVAL_TICKS = 20;
	/**
	 * Player-cast mirrors last 200 active ticks and others 180. Saved data may hold up to 600
	 * under the legacy bound and is clamped down to 200 on load.
	 */
	public static final int DEMONIC_ICE_MIRRORS_LIFETIME_TICKS = 200;
	public static final int DEMONIC_ICE_MIRRORS_COOLDOWN_TICKS = 800;
	private static final int DEMONIC_ICE_MIRRORS_LEGACY_LIFETIME_TICKS = 600;
	private static final double DEMONIC_ICE_MIRRORS_SHELL_THICKNESS = 0.13D;
	/**
	 * Small controller hitbox; the dome surface that takes hits is made of separate part entities.
	 */
	private static final float DEMONIC_ICE_MIRRORS_CONTROLLER_SIZE = 0.25F;
	/**
	 * Mirror health is synced and must stay within 0..80. Heat damage is scaled by 1.25, so 10
	 * fire damage after normalization becomes 12.5.
	 */
	public static final float DEMONIC_ICE_MIRRORS_MAX_HEALTH = 80F;
	public static final float DEMONIC_ICE_MIRRORS_HEAT_DAMAGE_MULTIPLIER = 1.25F;
	/**
	 * Dome footprint and height. The owner is pinned 6.7 + 0.15 = 6.85 blocks above the mirror
	 * center, on top of the dome.
	 */
	public static final double DEMONIC_ICE_MIRRORS_RADIUS = 5.65D;
	public static final double DEMONIC_ICE_MIRRORS_COLLISION_HALF_EXTENT = DEMONIC_ICE_MIRRORS_RADIUS;
	public static final double DEMONIC_ICE_MIRRORS_HEIGHT = 6.7D;
	/**
	 * Two overlapping mirrors of different owners trigger a chakra comparison after 60 consecutive
	 * ticks of overlap.
	 */
	public static final int DEMONIC_ICE_MIRRORS_OVERLAP_BREAK_TICKS = 60;
	/**
	 * Volleys fire on active ticks divisible by 3, four spikes each, so a trapped target can
	 * receive up to 80 spikes over a 200-tick mirror.
	 */
	public static final int DEMONIC_ICE_MIRRORS_FIRE_INTERVAL_TICKS = 3;
	/**
	 * The owner's client lock is resent every 20 active ticks and lasts 40, twice the resend
	 * interval, so it outlives the gap until the next resend.
	 */
	public static final int DEMONIC_ICE_MIRRORS_LOCK_REFRESH_TICKS = 20;
	public static final int DEMONIC_ICE_MIRRORS_CLIENT_LOCK_TICKS = DEMONIC_ICE_MIRRORS_LOCK_REFRESH_TICKS * 2;
	/**
	 * Spikes are removed at age 20 on both sides; on the server a spike also gives up after 8
	 * ticks or as soon as a move takes it farther from its target.
	 */
	public static final int DEMONIC_ICE_MIRROR_SPIKE_LIFETIME_TICKS = 20;
	public static final int DEMONIC_ICE_MIRROR_SPIKE_MISS_TICKS = 8;
	/**
	 * Spike speed in blocks per tick. requireSpikeMotion accepts speeds up to twice this, 2.3, by
	 * comparing the squared length against 4 × 1.3225 = 5.29.
	 */
	public static final double DEMONIC_ICE_MIRROR_SPIKE_SPEED = 1.15D;
	public static final float DEMONIC_ICE_MIRROR_SPIKE_DAMAGE = 1F;
	public static final int DEMONIC_ICE_MIRROR_SPIKES_PER_VOLLEY = 4;
	private static final String ICE_SPEAR_LAST_HIT_KEY = "iceeramen_ice_spear_last_hit";
	/**
	 * NBT tag type ids for the type-checked presence test; 99 matches any numeric tag type, so
	 * ints, doubles and the like all pass the same check.
	 */
	private static final int TAG_BYTE = 1;
	private static final int TAG_STRING = 8;
	private static final int TAG_ANY_NUMERIC = 99;

	/**
	 * Entity types carry custom client factories so the Forge spawn packet and its extra spawn
	 * data are used. Stationary types skip velocity updates, while the falling patch and the spike
	 * receive them and sync every 2 ticks because they move.
	 */
	public static final EntityType<IceSpikeChannelEntity> ICE_SPIKE_CHANNEL = (EntityType<IceSpikeChannelEntity>) (Object) EntityType.Builder
		.<IceSpikeChannelEntity>func_220322_a(IceSpikeChannelEntity::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(false).setTrackingRange(96)
		.setUpdateInterval(3).setCustomClientFactory(IceSpikeChannelEntity::new).func_220321_a(0.25f, 0.25f).func_206830_a("ice_spike_channel")
		.setRegistryName("ice_spike_channel");
	/**
	 * The stationary and falling patch types share one class; the shared client factory reads the
	 * type id back from the packet so the client instance is built with the matching type.
	 */
	public static final EntityType<IceSpikePatchEntity> ICE_SPIKE_PATCH = (EntityType<IceSpikePatchEntity>) (Object) EntityType.Builder
		.<IceSpikePatchEntity>func_220322_a(IceSpikePatchEntity::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(false).setTrackingRange(96)
		.setUpdateInterval(10).setCustomClientFactory(IceJutsuEntities::createIceSpikePatchClient).func_220321_a(0.25f, 0.25f).func_206830_a("ice_spike_patch")
		.setRegistryName("ice_spike_patch");
	public static final EntityType<IceSpikePatchEntity> ICE_SPIKE_FALLING_PATCH = (EntityType<IceSpikePatchEntity>) (Object) EntityType.Builder
		.<IceSpikePatchEntity>func_220322_a(IceSpikePatchEntity::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(true).setTrackingRange(96)
		.setUpdateInterval(2).setCustomClientFactory(IceJutsuEntities::createIceSpikePatchClient).func_220321_a(0.25f, 0.25f)
		.func_206830_a("ice_spike_falling_patch").setRegistryName("ice_spike_falling_patch");
	public static final EntityType<IceSpikeShatterEntity> ICE_SPIKE_SHATTER = (EntityType<IceSpikeShatterEntity>) (Object) EntityType.Builder
		.<IceSpikeShatterEntity>func_220322_a(IceSpikeShatterEntity::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(false).setTrackingRange(96)
		.setUpdateInterval(10).setCustomClientFactory(IceSpikeShatterEntity::new).func_220321_a(0.25f, 0.25f).func_206830_a("ice_spike_shatter")
		.setRegistryName("ice_spike_shatter");
	/**
	 * The mirror controller uses the 0.25 controller size as its hitbox; its dome is represented
	 * by part entities created in the constructor.
	 */
	public static final EntityType<DemonicIceMirrorsEntity> DEMONIC_ICE_MIRRORS = (EntityType<DemonicIceMirrorsEntity>) (Object) EntityType.Builder
		.<DemonicIceMirrorsEntity>func_220322_a(DemonicIceMirrorsEntity::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(false).setTrackingRange(96)
		.setUpdateInterval(10).setCustomClientFactory(DemonicIceMirrorsEntity::new).func_220321_a(DEMONIC_ICE_MIRRORS_CONTROLLER_SIZE, DEMONIC_ICE_MIRRORS_CONTROLLER_SIZE).func_206830_a("demonic_ice_mirrors")
		.setRegistryName("demonic_ice_mirrors");
	public static final EntityType<DemonicIceMirrorSpikeEntity> DEMONIC_ICE_MIRROR_SPIKE = (EntityType<DemonicIceMirrorSpikeEntity>) (Object) EntityType.Builder
		.<DemonicIceMirrorSpikeEntity>func_220322_a(DemonicIceMirrorSpikeEntity::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(true).setTrackingRange(96)
		.setUpdateInterval(2).setCustomClientFactory(DemonicIceMirrorSpikeEntity::new).func_220321_a(0.45f, 0.45f).func_206830_a("demonic_ice_mirror_spike")
		.setRegistryName("demonic_ice_mirror_spike");

	/**
	 * Renderer registration is only run on the physical client through DistExecutor, so a
	 * dedicated server never loads the renderer classes.
	 */
	public IceJutsuEntities(IceeramenModElements instance) {
		super(instance, 2008);
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> IceJutsuEntities::registerClientRenderers);
	}

	/**
	 * Tier-scaled Ice Spear values, delegated to {@link KekkeiJutsuCombatProfiles}.
	 */
	public static double upgradedIceSpearFieldWidth(int boundedTier) {
		return KekkeiJutsuCombatProfiles.iceSpearFieldWidth(boundedTier);
	}

	public static float upgradedIceSpearDamage(int boundedTier) {
		return KekkeiJutsuCombatProfiles.iceSpearDamage(boundedTier);
	}

	public static int upgradedIceSpearStatusDurationTicks(int boundedTier) {
		return KekkeiJutsuCombatProfiles.iceSpearStatusDurationTicks(boundedTier);
	}

	public static double upgradedIceSpearMovementReduction(int boundedTier) {
		return KekkeiJutsuCombatProfiles.iceSpearMovementReduction(boundedTier);
	}

	public static int upgradedIceSpearMiningFatigueAmplifier(int boundedTier) {
		return KekkeiJutsuCombatProfiles.iceSpearMiningFatigueAmplifier(boundedTier);
	}

	@Override
	public void initElements() {
		// Suppliers for all eight entity types, including the needle and dragon projectiles held
		// in their own classes, are handed to the mod element list for registration.
		elements.entities.add(() -> ICE_SPIKE_CHANNEL);
		elements.entities.add(() -> ICE_SPIKE_PATCH);
		elements.entities.add(() -> ICE_SPIKE_FALLING_PATCH);
		elements.entities.add(() -> ICE_SPIKE_SHATTER);
		elements.entities.add(() -> DEMONIC_ICE_MIRRORS);
		elements.entities.add(() -> DEMONIC_ICE_MIRROR_SPIKE);
		elements.entities.add(() -> IceNeedlesProjectiles.ICE_NEEDLES);
		elements.entities.add(() -> IceDragonProjectiles.ICE_DRAGON);
	}

	/**
	 * Each model handler is registered on the mod event bus so it receives the client-side
	 * registration events for its renderer.
	 */
	private static void registerClientRenderers() {
		FMLJavaModLoadingContext.get().getModEventBus().register(new IceJutsuEntityRenderer.ModelRegisterHandler());
		FMLJavaModLoadingContext.get().getModEventBus().register(new IceNeedlesRenderer.ModelRegisterHandler());
		FMLJavaModLoadingContext.get().getModEventBus().register(new IceDragonRenderer.ModelRegisterHandler());
	}

	/**
	 * Spawns an upgraded Ice Spear field centred on the owner. Only valid on the logical server with a
	 * non-zero tier.
	 */
	public static void castUpgradedIceSpearField(LivingEntity owner, int tier) {
		// The tier check throws for values outside 0..3 before anything else, and a tier of 0, a
		// missing world or a client world falls through to the exception below. The patch is
		// centred on the owner's position as a ground target, so its tick takes the upgraded
		// branch, which is checked before the ceiling branch.
		LivingEntity requiredOwner = requireEntityOwner(owner, "Upgraded Ice Spear field cast");
		int boundedTier = requireKekkeiTier(tier, "Upgraded Ice Spear field cast");
		if (boundedTier != 0 && requiredOwner.field_70170_p != null && !requiredOwner.field_70170_p.field_72995_K) {
			Vector3d center = requiredOwner.func_213303_ch();
			IceSpikePatchEntity patch = new IceSpikePatchEntity(ICE_SPIKE_PATCH, requiredOwner.field_70170_p);
			// Visual seed: a random value below 8192 plus 71 times the owner's entity id.
			patch.configureUpgraded(requiredOwner, new SurfaceTarget(center, false),
					requiredOwner.func_70681_au().nextInt(8192) + requiredOwner.func_145782_y() * 71, boundedTier);
			requiredOwner.field_70170_p.func_217376_c(patch);
			return;
		}
		throw new IllegalArgumentException("Upgraded Ice Spear field cast requires a logical-server Tier I-III owner.");
	}

  /**
   * Invisible, server-driven controller of one Ice Spear channel. configure stores the owner, slot
   * and requirement and picks the first target; each server tick then checks stop conditions,
   * re-aims on every pulse, charges chakra and places or refreshes a patch, and finish applies the
   * channel cooldown and removes the entity. requestStop only sets a flag handled in the next
   * tick, while cancelImmediately finishes within the call.
   */
  public static class IceSpikeChannelEntity extends Entity implements IEntityAdditionalSpawnData, JutsuCollisionTransparent {
    /**
     * Synced owner entity id; -1 until configured, then kept current by getOwnerLiving.
     */
    private static final DataParameter<Integer> OWNER_ID = EntityDataManager.func_187226_a(IceSpikeChannelEntity.class,
            DataSerializers.field_187192_b);

    /**
     * The owner is kept as a UUID, which is authoritative and saved, and as an entity id for quick
     * lookup, refreshed on every successful resolve.
     */
    private UUID ownerUuid;
    private int ownerId = -1;
    private int slot;
    private String requirementId;
    /**
     * Set by requestStop and acted on at the start of the next server tick; it is also saved, so a
     * pending stop survives a reload.
     */
    private boolean stopRequested;
    private int heldTicks;
    /**
     * Current aimed surface; the channel entity's own position follows its center.
     */
    private SurfaceTarget fieldTarget;
    /**
     * Entity id of the most recently spawned patch, -1 when none, letting the next pulse try its
     * own patch before any world search.
     */
    private int lastPatchId = -1;
    private SurfaceTarget lastPatchTarget;

    public IceSpikeChannelEntity(FMLPlayMessages.SpawnEntity packet, World world) {
      this(ICE_SPIKE_CHANNEL, world);
    }

    public IceSpikeChannelEntity(EntityType<? extends IceSpikeChannelEntity> type, World world) {
      super(type, world);
      // No clipping and no gravity: the channel just sits on the aimed point and is re-pinned each
      // tick.
      this.field_70145_X = true;
      this.field_70158_ak = true;
      this.func_189654_d(true);
    }

    /**
     * Must run before the entity is added to the world, because the spawn packet and the save both
     * throw when owner UUID, slot or requirement id are missing.
     */
    public void configure(LivingEntity owner, int slot, String requirementId) {
      LivingEntity requiredOwner = requireEntityOwner(owner,
              "Ice Spike channel configuration");
      this.ownerId = requiredOwner.func_145782_y();
      this.ownerUuid = requiredOwner.func_110124_au();
      this.slot = requireNormalCombatSlot(slot, "Ice Spike channel configuration");
      this.requirementId = IceJutsuCastHelper.requireRequirementId(requirementId,
              "Ice Spike channel configuration");
      this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
      // Marks the channel for the clan mission system; the tick later asks the same system whether
      // the 36-tick cap applies.
      ClanMissionSystem.markItachiAnbuJutsuEntity(this, requiredOwner);
      // Initial target order: the aimed surface, else the floor found from 3 above to 8 below the
      // owner, else the channel's own current position as a ground target.
      SurfaceTarget target = resolveAimedSurface(requiredOwner);
      if (target == null) {
        Vector3d fallback = snapToFloor(requiredOwner.field_70170_p,
                requiredOwner.func_213303_ch(), 3, 8);
        if (fallback != null) {
          target = new SurfaceTarget(fallback, false);
        }
      }
      this.setFieldTarget(target == null
              ? new SurfaceTarget(this.func_213303_ch(), false) : target, true);
    }

    @Override
    protected void func_70088_a() {
      this.field_70180_af.func_187214_a(OWNER_ID, -1);
    }

    @Override
    public void func_70071_h_() {
      // The scope is closed in the finally block below; if closing also fails while an earlier
      // failure is in flight, the close failure is attached as suppressed instead of replacing it.
      JutsuEffectContext.Scope iceeramenAreaScope = JutsuEffectContext.enterNativeArea(this);
      Throwable failure = null;
      try {
        // An area that cancels native jutsu effects skips the whole tick, including the held-tick
        // counter, so time spent cancelled does not count toward the cap or the cooldown.
        if (JutsuEffectContext.cancelCurrentNativeArea(this)) return;
        super.func_70071_h_();
        // Re-asserted every tick after the base tick, so clipping and gravity stay off whatever
        // the base tick changed.
        this.field_70145_X = true;
        this.func_189654_d(true);
        this.field_70143_R = 0.0F;
      // Clients only run the base tick; targeting, chakra and patches are server-only.
      if (this.field_70170_p.field_72995_K) return;
      LivingEntity owner = this.getOwnerLiving();
      // An owner that cannot be resolved leaves nothing to apply a cooldown to, so the channel is
      // simply removed; a resolved but dead owner still goes through finish.
      if (owner == null) {
        this.func_70106_y();
        return;
      }
      if (!owner.func_70089_S()) {
        this.finish(owner);
        return;
      }
      // Stop conditions are checked before this tick's pulse, so a full 160-tick channel pulses
      // for the last time at held tick 156. Because && binds tighter than ||, the 36-tick cap
      // applies only to channels the clan mission system reports.
      if (this.stopRequested
              || this.heldTicks >= ICE_SPEAR_MAX_CHANNEL_TICKS
              || ClanMissionSystem.isItachiAnbuProjectile(this)
              && this.heldTicks >= ITACHI_ANBU_ICE_SPEAR_CHANNEL_TICKS) {
        this.finish(owner);
        return;
      }
      // Pulses occur when heldTicks is a multiple of 6, starting with tick 0 straight after
      // configure.
      if (this.fieldTarget != null
              && this.heldTicks % ICE_SPEAR_PULSE_INTERVAL_TICKS == 0) {
        SurfaceTarget desired = resolveAimedSurface(owner);
        // A new aim is blended toward rather than snapped to, and a failed aim keeps the previous
        // target for this pulse.
        if (desired != null) this.setFieldTarget(this.smoothFieldTarget(desired), false);

        // The first pulse is free; players pay from the second pulse on, and a failed payment ends
        // the channel through finish, with its cooldown. Non-player owners never pay.
        if (this.heldTicks > 0
                && owner instanceof ServerPlayerEntity) {
          if (!JutsuCombatService.spendModernChakraThrottled(
                  (ServerPlayerEntity) owner, ICE_SPEAR_PULSE_COST,
                  "ice spear channel upkeep")) {
            this.finish(owner);
            return;
          }
        }

        // Ground targets refresh a nearby patch; ceiling targets spawn a new falling-type patch
        // unless one is still hanging there.
        this.placeOrRefreshPatch(owner, this.fieldTarget);
      }

        // Incremented after the pulse, so at the next tick's stop check heldTicks equals the
        // number of completed ticks.
        this.heldTicks++;
      } catch (Throwable t) { failure = t; throw t; } finally { if (iceeramenAreaScope != null) { if (failure != null) { try { iceeramenAreaScope.close(); } catch (Throwable close) { failure.addSuppressed(close); } } else iceeramenAreaScope.close(); } }
    }

    /**
     * Deferred stop: finish runs in the next server tick and uses the held ticks reached so far
     * for the cooldown.
     */
    public void requestStop() {
      this.stopRequested = true;
    }

    /**
     * Compares UUIDs, so ownership holds even if the owner's entity id has changed.
     */
    public boolean isOwnedBy(Entity owner) {
      return owner != null && this.ownerUuid != null
              && this.ownerUuid.equals(owner.func_110124_au());
    }

    /**
     * Server-only and ignored once the entity is removed; unlike requestStop it finishes within
     * this call.
     */
    public void cancelImmediately() {
      if (this.field_70170_p == null || this.field_70170_p.field_72995_K || this.field_70128_L) return;
      LivingEntity owner = this.getOwnerLiving();
      if (owner == null) {
        this.func_70106_y();
      } else {
        this.finish(owner);
      }
    }

    /**
     * Keeps the field steady between pulses. A change of surface kind or a jump of more than 8
     * blocks (64 squared) snaps to the new target; otherwise the center moves most of the way.
     * Example: from x = 0 toward x = 4, the blend 1 - 0.52^6 ≈ 0.980 moves x to about 3.92.
     */
    private SurfaceTarget smoothFieldTarget(SurfaceTarget desired) {
      if (this.fieldTarget == null || this.fieldTarget.ceiling != desired.ceiling
              || this.fieldTarget.center.func_72436_e(desired.center) > 64.0D) return desired;
      Vector3d blended = this.fieldTarget.center.func_178787_e(desired.center
              .func_178788_d(this.fieldTarget.center)
              .func_186678_a(ICE_SPEAR_PULSE_TARGET_BLEND));
      return new SurfaceTarget(blended, desired.ceiling);
    }

    /**
     * The target is validated before it is stored, so a bad one throws and leaves the previous
     * target in place; the channel entity is then moved onto the center.
     */
    private void setFieldTarget(SurfaceTarget target, boolean snap) {
      this.fieldTarget = requireSurfaceTarget(target,
              "Ice Spike channel field target");
      this.func_70107_b(this.fieldTarget.center.field_72450_a,
              this.fieldTarget.center.field_72448_b,
              this.fieldTarget.center.field_72449_c);
    }

    /**
     * A standing patch found nearby is refreshed and nothing is spawned. For a ceiling target, a
     * found patch that is still hanging blocks a new spawn; one already falling does not, so a
     * fresh ceiling patch is placed while the old one drops.
     */
    private void placeOrRefreshPatch(LivingEntity owner, SurfaceTarget target) {
      IceSpikePatchEntity existing = this.findReusablePatch(owner, target);
      if (existing != null) {
        if (!target.ceiling) {
          existing.refresh();
          return;
        }
        if (!existing.isFalling()) return;
      }

      EntityType<IceSpikePatchEntity> patchType = target.ceiling
              ? ICE_SPIKE_FALLING_PATCH : ICE_SPIKE_PATCH;
      IceSpikePatchEntity patch = new IceSpikePatchEntity(patchType, this.field_70170_p);
      // Seed mixes a random value below 8192 with the owner id and the held ticks, so successive
      // patches look different.
      patch.configure(owner, target,
              this.field_70146_Z.nextInt(0x2000)
                      + owner.func_145782_y() * 71 + this.heldTicks * 17);
      this.field_70170_p.func_217376_c(patch);
      // Remembered so the next pulse can try this patch before searching.
      this.lastPatchId = patch.func_145782_y();
      this.lastPatchTarget = target;
    }

    /**
     * Lookup order: the remembered last patch, then the contact scheduler's registry for this
     * world, then a box search 1.25 blocks wide horizontally and 1.5 vertically around the target.
     * Among box hits the lowest entity id wins, which makes the choice repeatable.
     */
    private IceSpikePatchEntity findReusablePatch(LivingEntity owner, SurfaceTarget target) {
      IceSpikePatchEntity last = this.getLastPatch();
      if (isReusablePatch(last, owner.func_110124_au(), target)) return last;

      if (this.field_70170_p instanceof net.minecraft.world.server.ServerWorld) {
        SpikeFieldContactScheduler.StationaryField registered =
                SpikeFieldContactScheduler.findReusable(
                        (net.minecraft.world.server.ServerWorld) this.field_70170_p,
                        owner.func_110124_au(), SpikeFieldContactScheduler.Family.ICE,
                        target.center, false, ICE_SPEAR_PATCH_REFRESH_DISTANCE);
        // The registry is queried with the owner UUID, the ICE family, the target center, false
        // and the 1.25 distance, and its result is returned as is.
        if (registered instanceof IceSpikePatchEntity) return (IceSpikePatchEntity) registered;
      }

      AxisAlignedBB search = new AxisAlignedBB(target.center, target.center)
              .func_72314_b(ICE_SPEAR_PATCH_REFRESH_DISTANCE, 1.5D, ICE_SPEAR_PATCH_REFRESH_DISTANCE);
      List<IceSpikePatchEntity> candidates = this.field_70170_p.func_175647_a(
              IceSpikePatchEntity.class, search,
              patch -> isReusablePatch(patch, owner.func_110124_au(), target));
      candidates.sort((left, right) -> Integer.compare(
              left.func_145782_y(), right.func_145782_y()));
      return candidates.isEmpty() ? null : candidates.get(0);
    }

    /**
     * Reusable means alive, unupgraded, the same owner UUID, the same surface kind, not already
     * falling when the target is a ceiling, and within 1.25 blocks horizontally (1.5625 squared);
     * height is not compared.
     */
    private static boolean isReusablePatch(IceSpikePatchEntity patch, UUID ownerId,
            SurfaceTarget target) {
      if (patch == null || !patch.func_70089_S() || patch.getUpgradeTier() != 0
              || patch.ownerUuid == null || !patch.ownerUuid.equals(ownerId)
              || patch.isCeiling() != target.ceiling) return false;
      if (target.ceiling && patch.isFalling()) return false;
      return horizontalDistanceSq(patch.getFieldCenter(), target.center) <= 1.5625D;
    }

    /**
     * Resolves the remembered id; a dead or different entity clears both remembered fields so
     * later pulses fall back to the search paths.
     */
    private IceSpikePatchEntity getLastPatch() {
      if (this.lastPatchId <= 0) return null;
      Entity entity = this.field_70170_p.func_73045_a(this.lastPatchId);
      if (entity instanceof IceSpikePatchEntity && entity.func_70089_S()) {
        return (IceSpikePatchEntity) entity;
      }
      this.lastPatchId = -1;
      this.lastPatchTarget = null;
      return null;
    }

    /**
     * Players get the release animation and the channel cooldown of 160 + 2 × held ticks, with
     * held clamped to 1..160, so even an immediate cancel costs 162 ticks. The cast helper is
     * cleared for every owner before removal.
     */
    private void finish(LivingEntity owner) {
      if (owner instanceof ServerPlayerEntity) {
        ServerPlayerEntity player = (ServerPlayerEntity) owner;
        int held = MathHelper.func_76125_a(this.heldTicks, 1, ICE_SPEAR_MAX_CHANNEL_TICKS);
        IceeMenuNetwork.sendCombatSlotAnimation(player, this.slot, 2);
        JutsuCombatService.finishModernChannel(player,
                IceJutsuCastHelper.requireRequirementId(this.requirementId, "Ice Spike channel finish"), this.slot,
                ICE_SPEAR_BASE_COOLDOWN_TICKS + ICE_SPEAR_HELD_COOLDOWN_TICKS * held);
      }

      IceJutsuCastHelper.clearShatteringIceSpear(owner, this);
      this.func_70106_y();
    }

    /**
     * Every successful resolve rewrites the synced id, so an owner that came back with a new
     * entity id is followed on clients too.
     */
    private LivingEntity getOwnerLiving() {
      LivingEntity owner = resolveOwnerLiving(this.field_70170_p, this.ownerId, this.ownerUuid);
      if (owner != null) {
        this.ownerId = owner.func_145782_y();
        this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
      }
      return owner;
    }

    /**
     * Neither collidable nor pushable, so the channel never blocks or is shoved by other entities.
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
     * Uses the Forge spawn packet so that writeSpawnData and readSpawnData carry the extra state
     * to clients.
     */
    @Override
    public IPacket<?> func_213297_N() {
      return NetworkHooks.getEntitySpawningPacket(this);
    }

    /**
     * Field order must match readSpawnData exactly: owner id, a true presence flag, owner UUID,
     * slot, requirement id, held ticks, target x, y, z and the ceiling flag. The reader rejects
     * trailing bytes, so any new field must be added on both sides.
     */
    @Override
    public void writeSpawnData(PacketBuffer buffer) {
      UUID owner = requireOwnerUuid(this.ownerUuid,
              "Ice Spike channel spawn data");
      buffer.func_150787_b(requireEntityId(this.ownerId,
              "Ice Spike channel spawn data owner id"));
      // The presence flag is always true here; readRequiredOwnerUuid throws if it reads false.
      buffer.writeBoolean(true);
      buffer.func_179252_a(owner);
      buffer.func_150787_b(requireNormalCombatSlot(this.slot,
              "Ice Spike channel spawn data"));
      buffer.func_211400_a(IceJutsuCastHelper.requireRequirementId(this.requirementId,
              "Ice Spike channel spawn data"), REQUIREMENT_ID_PACKET_MAX_LENGTH);
      buffer.func_150787_b(requireChannelHeldTicks(this.heldTicks,
              "Ice Spike channel spawn data held ticks"));
      // A channel without a target sends its own position as a ground target, so the packet always
      // holds a surface.
      SurfaceTarget target = requireSurfaceTarget(this.fieldTarget == null
              ? new SurfaceTarget(this.func_213303_ch(), false) : this.fieldTarget,
              "Ice Spike channel spawn data field target");
      buffer.writeDouble(target.center.field_72450_a);
      buffer.writeDouble(target.center.field_72448_b);
      buffer.writeDouble(target.center.field_72449_c);
      buffer.writeBoolean(target.ceiling);
    }

    /**
     * Everything is read and validated into locals first and assigned only afterwards, so a
     * malformed packet throws without leaving the entity half-updated.
     */
    @Override
    public void readSpawnData(PacketBuffer buffer) {
      int readOwnerId = requireEntityId(buffer.func_150792_a(),
              "Ice Spike channel spawn data owner id");
      UUID readOwnerUuid = readRequiredOwnerUuid(buffer,
              "Ice Spike channel spawn data");
      int readSlot = requireNormalCombatSlot(buffer.func_150792_a(),
              "Ice Spike channel spawn data");
      String readRequirementId = IceJutsuCastHelper.requireRequirementId(buffer.func_150789_c(REQUIREMENT_ID_PACKET_MAX_LENGTH),
              "Ice Spike channel spawn data");
      int readHeldTicks = requireChannelHeldTicks(buffer.func_150792_a(),
              "Ice Spike channel spawn data held ticks");
      SurfaceTarget readTarget = new SurfaceTarget(
              requireFiniteVector(new Vector3d(buffer.readDouble(), buffer.readDouble(),
                      buffer.readDouble()), "Ice Spike channel spawn data field target"),
              buffer.readBoolean());
      StrictPacketValidator.requireNoTrailingBytes(buffer,
              "Ice Spike channel spawn data");
      this.ownerId = readOwnerId;
      this.ownerUuid = readOwnerUuid;
      this.slot = readSlot;
      this.requirementId = readRequirementId;
      this.heldTicks = readHeldTicks;
      this.field_70180_af.func_187227_b(OWNER_ID,
              this.ownerId);
      this.setFieldTarget(readTarget, true);
    }

    /**
     * Every field is required and type-checked except the owner UUID; a missing or invalid value
     * throws instead of falling back to a default.
     */
    @Override
    protected void func_70037_a(CompoundNBT compound) {
      this.ownerId = requireEntityId(readRequiredSavedInt(compound,
              "OwnerId", "Ice Spike channel saved data"),
              "Ice Spike channel saved data owner id");
      this.ownerUuid = readOptionalSavedOwnerUuid(compound);
      this.slot = requireNormalCombatSlot(readRequiredSavedInt(compound,
              "Slot", "Ice Spike channel saved data"),
              "Ice Spike channel saved data");
      this.requirementId = IceJutsuCastHelper.requireRequirementId(readRequiredSavedString(compound,
              "RequirementId", "Ice Spike channel saved data"),
              "Ice Spike channel saved data");
      this.stopRequested = readRequiredSavedBoolean(compound,
              "StopRequested", "Ice Spike channel saved data");
      this.heldTicks = requireChannelHeldTicks(readRequiredSavedInt(compound,
              "HeldTicks", "Ice Spike channel saved data"),
              "Ice Spike channel saved data held ticks");
      // -1 means no remembered patch; 0 and other negative ids are rejected.
      this.lastPatchId = requireOptionalPositiveEntityId(readRequiredSavedInt(compound,
              "LastPatchId", "Ice Spike channel saved data"),
              "Ice Spike channel saved data last patch id");
      this.field_70180_af.func_187227_b(OWNER_ID,
              this.ownerId);
      this.setFieldTarget(new SurfaceTarget(readRequiredSavedVector(compound,
              "Field", "Ice Spike channel saved data"), readRequiredSavedBoolean(
              compound, "Ceiling", "Ice Spike channel saved data")), true);
      // The last-patch position and flag are read only when a patch id is stored; last-patch
      // fields without an id are treated as corrupt data and throw.
      if (this.lastPatchId > 0) {
        this.lastPatchTarget = new SurfaceTarget(readRequiredSavedVector(compound,
                "LastPatch", "Ice Spike channel saved data"), readRequiredSavedBoolean(compound,
                "LastPatchCeiling", "Ice Spike channel saved data"));
      } else {
        if (hasAnyVectorField(compound, "LastPatch")
                || compound.func_74764_b("LastPatchCeiling")) {
          throw new IllegalStateException("Ice Spike channel saved data has last patch "
                  + "metadata without a live patch id.");
        }
        this.lastPatchTarget = null;
      }
    }

    /**
     * Writes the keys the loader requires, passing values through the same validators, so an
     * invalid state fails when saving rather than on the next load.
     */
    @Override
    protected void func_213281_b(CompoundNBT compound) {
      compound.func_74768_a("OwnerId", requireEntityId(this.ownerId,
              "Ice Spike channel saved data owner id"));
      // The owner UUID is optional on disk and loads as null when absent.
      if (this.ownerUuid != null) compound.func_186854_a("Owner", this.ownerUuid);
      compound.func_74768_a("Slot",
              requireNormalCombatSlot(this.slot, "Ice Spike channel saved data"));
      compound.func_74778_a("RequirementId",
              IceJutsuCastHelper.requireRequirementId(this.requirementId, "Ice Spike channel saved data"));
      compound.func_74757_a("StopRequested", this.stopRequested);
      compound.func_74768_a("HeldTicks",
              requireChannelHeldTicks(this.heldTicks,
                      "Ice Spike channel saved data held ticks"));
      // -1 is written when no patch is remembered, which the loader accepts.
      compound.func_74768_a("LastPatchId",
              requireOptionalPositiveEntityId(this.lastPatchId,
                      "Ice Spike channel saved data last patch id"));
      SurfaceTarget target = requireSurfaceTarget(this.fieldTarget == null
              ? new SurfaceTarget(this.func_213303_ch(), false) : this.fieldTarget,
              "Ice Spike channel saved data field target");
      compound.func_74780_a("FieldX", target.center.field_72450_a);
      compound.func_74780_a("FieldY", target.center.field_72448_b);
      compound.func_74780_a("FieldZ", target.center.field_72449_c);
      compound.func_74757_a("Ceiling", target.ceiling);
      // Last-patch fields are written only when a target is remembered; the loader requires them
      // whenever the stored id is positive, and both are set and cleared together.
      if (this.lastPatchTarget != null) {
        SurfaceTarget lastTarget = requireSurfaceTarget(this.lastPatchTarget,
                "Ice Spike channel saved data last patch target");
        compound.func_74780_a("LastPatchX", lastTarget.center.field_72450_a);
        compound.func_74780_a("LastPatchY", lastTarget.center.field_72448_b);
        compound.func_74780_a("LastPatchZ", lastTarget.center.field_72449_c);
        compound.func_74757_a("LastPatchCeiling", lastTarget.ceiling);
      }
    }

    /**
     * Render box grown by one block around the tiny hitbox.
     */
    @Override
    public AxisAlignedBB func_184177_bl() {
      return this.func_174813_aQ().func_186662_g(1.0D);
    }
  }

  /**
   * One patch of ice spikes with three modes chosen on each server tick. An upgraded field strikes
   * once and expires after 40 ticks; a ground patch lives 140 ticks from its last refresh and hits
   * through applyStationaryContact; a ceiling patch hangs 14 ticks, then falls, damaging what is
   * below until it shatters. Owner, seed, anchor, surface kind, falling state and tier are synced
   * through data parameters so the client can draw and animate it.
   */
  public static class IceSpikePatchEntity extends Entity
          implements IEntityAdditionalSpawnData, JutsuCollisionTransparent,
          SpikeFieldContactScheduler.StationaryField {
    /**
     * Synced rendering state. The center is sent as floats, so the client's anchor is rounded,
     * while the server keeps the exact double in the center field.
     */
    private static final DataParameter<Integer> OWNER_ID = EntityDataManager.func_187226_a(IceSpikePatchEntity.class,
            DataSerializers.field_187192_b);
    private static final DataParameter<Integer> VISUAL_SEED = EntityDataManager.func_187226_a(IceSpikePatchEntity.class,
            DataSerializers.field_187192_b);
    /**
     * World game time of the last refresh, cast to int; the visual age is the current game time
     * minus this value.
     */
    private static final DataParameter<Integer> REFRESH_TICK = EntityDataManager.func_187226_a(IceSpikePatchEntity.class,
            DataSerializers.field_187192_b);
    private static final DataParameter<Float> CENTER_X = EntityDataManager.func_187226_a(IceSpikePatchEntity.class,
            DataSerializers.field_187193_c);
    private static final DataParameter<Float> CENTER_Y = EntityDataManager.func_187226_a(IceSpikePatchEntity.class,
            DataSerializers.field_187193_c);
    private static final DataParameter<Float> CENTER_Z = EntityDataManager.func_187226_a(IceSpikePatchEntity.class,
            DataSerializers.field_187193_c);
    private static final DataParameter<Boolean> CEILING = EntityDataManager.func_187226_a(IceSpikePatchEntity.class,
            DataSerializers.field_187198_h);
    private static final DataParameter<Boolean> FALLING = EntityDataManager.func_187226_a(IceSpikePatchEntity.class,
            DataSerializers.field_187198_h);
    private static final DataParameter<Integer> UPGRADE_TIER = EntityDataManager.func_187226_a(IceSpikePatchEntity.class,
            DataSerializers.field_187192_b);

    private UUID ownerUuid;
    private int ownerId = -1;
    /**
     * Server-side counter: ticks since refresh for ground and upgraded patches, and hanging ticks
     * for a ceiling patch.
     */
    private int ticksSinceRefresh;
    /**
     * Ticks spent falling, capped at 80 and validated against the same range in saves and packets.
     */
    private int fallingTicks;
    /**
     * Set once the upgraded strike has run; it is saved and synced, so a reload does not strike
     * again.
     */
    private boolean upgradedImpactApplied;
    /**
     * The shared zero vector acts as an unset marker. Checks compare it by reference, so a real
     * center computed at the origin still counts as set.
     */
    private Vector3d center = Vector3d.field_186680_a;
    /**
     * Center before the last move, used to interpolate the drawn position.
     */
    private Vector3d previousCenter = Vector3d.field_186680_a;

    public IceSpikePatchEntity(FMLPlayMessages.SpawnEntity packet, World world) {
      this(ICE_SPIKE_PATCH, world);
    }

    public IceSpikePatchEntity(EntityType<? extends IceSpikePatchEntity> type, World world) {
      super(type, world);
      this.field_70145_X = true;
      this.field_70158_ak = false;
      this.func_189654_d(true);
    }

    /**
     * A null target uses the entity's current position as a ground target. configure resets the
     * tier to 0, so configureUpgraded must write the tier after calling it.
     */
    public void configure(LivingEntity owner, SurfaceTarget target, int seed) {
        LivingEntity requiredOwner = requireEntityOwner(owner, "Ice Spike patch configuration");
        this.ownerId = requiredOwner.func_145782_y();
        this.ownerUuid = requiredOwner.func_110124_au();
        this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
        this.field_70180_af.func_187227_b(VISUAL_SEED, seed);
        // A null target counts as a ground patch.
        this.field_70180_af.func_187227_b(CEILING, target != null && target.ceiling);
        this.field_70180_af.func_187227_b(FALLING, false);
        this.field_70180_af.func_187227_b(UPGRADE_TIER, 0);
        this.setCenter(requireFiniteVector(target == null ? this.func_213303_ch() : target.center,
                "Ice Spike patch configuration center"), true);
        // REFRESH_TICK is stamped with the world game time before refresh() runs.
        this.field_70180_af.func_187227_b(REFRESH_TICK, (int) this.field_70170_p.func_82737_E());
        ClanMissionSystem.markItachiAnbuJutsuEntity(this, requiredOwner);
        this.refresh();
      }

    /**
     * Runs the normal configuration, then writes the tier; a tier of 0 passes the range check but
     * is rejected right after.
     */
    public void configureUpgraded(LivingEntity owner, SurfaceTarget target, int seed, int tier) {
      this.configure(owner, target, seed);
      this.field_70180_af.func_187227_b(UPGRADE_TIER,
              requireKekkeiTier(tier, "Upgraded Ice Spike patch configuration"));
        if (this.getUpgradeTier() == 0) {
          throw new IllegalArgumentException("Upgraded Ice Spike patch configuration requires Tier I-III.");
        }
        this.upgradedImpactApplied = false;
    }

		/**
		 * Registers defaults: OWNER_ID -1 and VISUAL_SEED 1 until configure, a packet or a save
		 * sets them.
		 */
		protected void func_70088_a() {
			this.field_70180_af.func_187214_a(OWNER_ID, -1);
			this.field_70180_af.func_187214_a(VISUAL_SEED, 1);
			this.field_70180_af.func_187214_a(REFRESH_TICK, 0);
			this.field_70180_af.func_187214_a(CENTER_X, 0.0F);
			this.field_70180_af.func_187214_a(CENTER_Y, 0.0F);
			this.field_70180_af.func_187214_a(CENTER_Z, 0.0F);
			this.field_70180_af.func_187214_a(CEILING, false);
			this.field_70180_af.func_187214_a(FALLING, false);
			this.field_70180_af.func_187214_a(UPGRADE_TIER, 0);
		}

		@Override
		public void func_70071_h_() {
			// The try-with-resources closes the effect scope on every exit, including the early
			// returns.
			try (JutsuEffectContext.Scope ignored = JutsuEffectContext.enterNativeArea(this)) {
				if (JutsuEffectContext.cancelCurrentNativeArea(this))
					return;
				super.func_70071_h_();
				// Restores the local center from the synced anchor when it is still at the unset
				// marker.
				if (this.center == null || this.center == Vector3d.field_186680_a)
					this.center = this.getPatchCenterVec();

				// Clients simulate only a falling patch's motion locally, so the drop looks smooth
				// between server updates.
				if (this.field_70170_p.field_72995_K) {
					if (this.isFalling())
						this.tickClientFallingPatch();
					return;
				}

				LivingEntity owner = this.getOwnerLiving();
				// An invalid owner or patch state removes the patch before any mode runs.
				if (JutsuProjectileLifecycle.removeIfInvalid(this, owner))
					return;
				// Mode priority: an upgrade tier overrides the ceiling flag, and ceiling overrides
				// ground.
				if (this.getUpgradeTier() > 0) {
					this.tickUpgradedField(owner);
				} else if (this.isCeiling()) {
					this.tickCeilingPatch();
				} else {
					this.tickGroundPatch();
				}
			}
		}

		/**
		 * Restarts a ground patch's lifetime and visual age. Ceiling patches ignore it, so their
		 * hanging timer and the refresh tick stamped in configure keep running.
		 */
		public void refresh() {
			if (!this.isCeiling()) {
				this.ticksSinceRefresh = 0;
				this.field_70180_af.func_187227_b(REFRESH_TICK, (int) this.field_70170_p.func_82737_E());
			}
		}

		/**
		 * Reads the synced float anchor; used when the local center is unset.
		 */
		public Vector3d getPatchCenterVec() {
			return new Vector3d(this.field_70180_af.func_187225_a(CENTER_X).floatValue(),
					this.field_70180_af.func_187225_a(CENTER_Y).floatValue(),
					this.field_70180_af.func_187225_a(CENTER_Z).floatValue());
		}

		/**
		 * Linear blend from the previous to the current center by the partial tick clamped to
		 * 0..1; with no previous center or a partial tick of 0 it returns the current center
		 * unchanged.
		 */
		public Vector3d getRenderPatchCenterVec(float partialTicks) {
			Vector3d current = this.center != null && this.center != Vector3d.field_186680_a ? this.center : this.getPatchCenterVec();
			if (this.previousCenter == null || this.previousCenter == Vector3d.field_186680_a || partialTicks <= 0.0F)
				return current;
			return this.previousCenter.func_178787_e(
					current.func_178788_d(this.previousCenter).func_186678_a(MathHelper.func_76131_a(partialTicks, 0.0F, 1.0F)));
		}

		public int getVisualSeed() {
			return this.field_70180_af.func_187225_a(VISUAL_SEED).intValue();
		}

		public boolean isCeiling() {
			return this.field_70180_af.func_187225_a(CEILING).booleanValue();
		}

		public boolean isFalling() {
			return this.field_70180_af.func_187225_a(FALLING).booleanValue();
		}

		public int getUpgradeTier() {
			return requireKekkeiTier(this.field_70180_af.func_187225_a(UPGRADE_TIER).intValue(),
					"Ice Spike patch upgrade tier");
		}

		/**
		 * Unupgraded patches use the 3-block radius; upgraded ones use half of the tier's field
		 * width from the combat profile.
		 */
		public double getFieldRadius() {
			int tier = this.getUpgradeTier();
			return tier == 0 ? ICE_SPEAR_RADIUS : upgradedIceSpearFieldWidth(tier) * 0.5D;
		}

		public int getVisualFieldSpikeCount() {
			return KekkeiJutsuCombatProfiles.iceSpearFieldSpikeCount(this.getUpgradeTier());
		}

		/**
		 * Visual age in ticks from the synced refresh tick plus the partial tick, clamped to
		 * 0..140. Because REFRESH_TICK is rebased on spawn and load, this age carries over to
		 * clients and across reloads.
		 */
		public float getAgeSinceRefresh(float partialTicks) {
			return MathHelper.func_76131_a((float) ((int) this.field_70170_p.func_82737_E() - this.field_70180_af.func_187225_a(REFRESH_TICK).intValue()) + partialTicks,
					0.0F, 140.0F);
		}

		/**
		 * Ceiling patches never sink. Upgraded fields sink over ages 28 to 40, so age 34 gives
		 * 0.5; ground patches sink over ages 110 to 140, so age 125 gives 0.5.
		 */
		public float getSinkProgress(float partialTicks) {
			if (this.isCeiling())
				return 0.0F;
			float lifetimeAge = this.getAgeSinceRefresh(partialTicks);
			if (this.getUpgradeTier() > 0)
				return MathHelper.func_76131_a((lifetimeAge - 28.0F) / 12.0F, 0.0F, 1.0F);
			return MathHelper.func_76131_a((lifetimeAge - 110.0F) / 30.0F, 0.0F, 1.0F);
		}
		/**
		 * Strikes on its first server tick only, then counts to 40 and removes itself; the count
		 * starts at 0 because configure refreshed the patch.
		 */
		private void tickUpgradedField(LivingEntity owner) {
			this.field_70145_X = true;
			this.func_189654_d(true);
			this.field_70143_R = 0.0F;
			if (!this.upgradedImpactApplied) {
				this.upgradedImpactApplied = true;
				this.damageUpgradedField(owner);
			}
			if (this.ticksSinceRefresh >= UPGRADED_ICE_SPEAR_FIELD_LIFETIME_TICKS) {
				this.func_70106_y();
				return;
			}
			this.ticksSinceRefresh++;
		}

		/**
		 * Collects living targets in a box from 0.35 below to 3.25 above the center, then keeps
		 * only those within the circular radius and with a line of effect into the cylinder.
		 * Damage, status duration, movement reduction and mining fatigue all come from the tier's
		 * profile, and nothing happens without a live owner.
		 */
		private void damageUpgradedField(LivingEntity owner) {
			int tier = this.getUpgradeTier();
			if (tier <= 0 || owner == null || !owner.func_70089_S())
				return;
			Vector3d patchCenter = this.getFieldCenter();
			double radius = this.getFieldRadius();
			AxisAlignedBB area = new AxisAlignedBB(patchCenter.field_72450_a - radius, patchCenter.field_72448_b - 0.35D,
					patchCenter.field_72449_c - radius, patchCenter.field_72450_a + radius, patchCenter.field_72448_b + ICE_SPEAR_VERTICAL_RANGE,
					patchCenter.field_72449_c + radius);
			List<LivingEntity> targets = MultipartCombatTargets.livingEntities(this.field_70170_p, area,
					target -> isValidTarget(owner, target));
			float damage = upgradedIceSpearDamage(tier);
			int duration = upgradedIceSpearStatusDurationTicks(tier);
			double movementReduction = upgradedIceSpearMovementReduction(tier);
			int miningFatigueAmplifier = upgradedIceSpearMiningFatigueAmplifier(tier);
			for (LivingEntity target : targets) {
				double horizontalDistance = MultipartCombatTargets.horizontalDistanceSquared(target, patchCenter);
				if (horizontalDistance > radius * radius || !JutsuRadialCombat.hasAreaLineOfEffect(this.field_70170_p, patchCenter, target,
						surface -> JutsuAreaIntersection.cylinder(patchCenter, radius, area.field_72338_b, area.field_72337_e, surface)))
					continue;
				// The target's hurt cooldown is cleared so a recent hit does not swallow this one,
				// and restored if the damage is refused.
				int previousHurtResistantTime = target.field_70172_ad;
				target.field_70172_ad = 0;
				if (!target.func_70097_a(this.getDamageSource(owner), damage)) {
					target.field_70172_ad = previousHurtResistantTime;
					continue;
				}
				// A per-tier slow source key, shared by the slow and the mining fatigue.
				String slowSource = "ice_spear_upgrade:tier_" + tier;
				MovementSlowCoordinator.apply(target, slowSource, movementReduction, duration);
				StatusController.applyMiningFatigue(target, duration, miningFatigueAmplifier, slowSource);
			}
		}
		/**
		 * Stays alive while refreshed at least every 140 ticks; the channel refreshes every 6
		 * ticks while it aims here. This tick only ages and registers the patch; contact damage
		 * comes from applyStationaryContact, the StationaryField hook.
		 */
		private void tickGroundPatch() {
			this.field_70145_X = true;
			this.func_189654_d(true);
			this.field_70143_R = 0.0F;
			if (this.ticksSinceRefresh >= ICE_SPEAR_PATCH_LIFETIME_TICKS) {
				this.func_70106_y();
				return;
			}
			this.ticksSinceRefresh++;
			SpikeFieldContactScheduler.register(this);
		}

		/**
		 * Hanging phase: registered with the contact scheduler and counting 14 ticks before
		 * falling. Falling phase: gravity motion, a destination check, moving the center and
		 * damaging what is below each tick, until impact or 80 falling ticks shatter it.
		 */
		private void tickCeilingPatch() {
			if (!this.isFalling()) {
				this.field_70145_X = true;
				this.func_189654_d(true);
				this.field_70143_R = 0.0F;
				SpikeFieldContactScheduler.register(this);
				if (this.ticksSinceRefresh >= ICE_SPEAR_CEILING_TELEGRAPH_TICKS) {
					this.beginFalling();
				} else {
					this.ticksSinceRefresh++;
				}
				return;
			}

			this.field_70145_X = true;
			this.func_189654_d(true);
			this.field_70143_R = 0.0F;
			Vector3d motion = this.func_213322_ci().func_72441_c(0.0D, -ICE_SPEAR_FALL_GRAVITY, 0.0D);
			// Horizontal damping of 0.98 and a terminal drop of 1.45 blocks per tick.
			this.func_213293_j(motion.field_72450_a * 0.98D, Math.max(motion.field_72448_b, -1.45D), motion.field_72449_c * 0.98D);
			Vector3d nextCenter = this.func_213303_ch().func_178787_e(this.func_213322_ci());
			// The next position is checked before the move; an invalid destination removes the
			// patch.
			if (JutsuProjectileLifecycle.removeIfDestinationInvalid(this, nextCenter))
				return;
			// The synced anchor is left alone while falling; clients run their own copy of the
			// fall.
			this.setCenter(nextCenter, false);
			if (this.fallingTicks < ICE_SPEAR_FALLING_MAX_TICKS)
				this.fallingTicks++;
			// Damage runs on the impact tick too, and the impact flag makes the knockback push
			// targets down.
			boolean impact = this.hasFallingImpact() || this.fallingTicks >= ICE_SPEAR_FALLING_MAX_TICKS;
			this.damageContacts(true, impact);
			if (impact) {
				this.shatterAndRemove();
			}
		}

		/**
		 * Mirrors the server's fall so the client can draw it between updates. A near-zero motion,
		 * as before the first velocity update arrives, is replaced by the -0.12 starting speed.
		 */
		private void tickClientFallingPatch() {
			this.field_70145_X = true;
			this.func_189654_d(true);
			this.field_70143_R = 0.0F;
			Vector3d motion = this.func_213322_ci();
			if (motion.func_189985_c() < 1.0E-5D) {
				motion = new Vector3d(0.0D, -0.12D, 0.0D);
			}
			motion = motion.func_72441_c(0.0D, -ICE_SPEAR_FALL_GRAVITY, 0.0D);
			this.func_213293_j(motion.field_72450_a * 0.98D, Math.max(motion.field_72448_b, -1.45D), motion.field_72449_c * 0.98D);
			this.setCenter(this.func_213303_ch().func_178787_e(this.func_213322_ci()), false);
			if (this.fallingTicks < ICE_SPEAR_FALLING_MAX_TICKS) {
				this.fallingTicks++;
			}
		}

		/**
		 * The synced flag switches clients to the falling path; the starting drop is 0.12 blocks
		 * per tick.
		 */
		private void beginFalling() {
			this.field_70180_af.func_187227_b(FALLING, true);
			this.fallingTicks = 0;
			this.field_70145_X = true;
			this.func_189654_d(true);
			this.func_213293_j(0.0D, -0.12D, 0.0D);
		}

		/**
		 * Impact effects go to center y - 3.25 + 0.38, just above the bottom of the falling
		 * contact area. A patch with a private viewer sends the burst and sound only to that
		 * player; otherwise the burst goes to players within 96 blocks and the sound plays in the
		 * world. Removal happens on either side.
		 */
		private void shatterAndRemove() {
			Vector3d patchCenter = this.center == null ? this.getPatchCenterVec() : this.center;
			if (!this.field_70170_p.field_72995_K && this.field_70170_p instanceof ServerWorld) {
				double impactY = patchCenter.field_72448_b - ICE_SPEAR_VERTICAL_RANGE + 0.38D;
				ServerWorld serverWorld = (ServerWorld) this.field_70170_p;
				Vector3d impact = new Vector3d(patchCenter.field_72450_a, impactY, patchCenter.field_72449_c);
				// Burst seed, varied by how long the fall lasted.
				int seed = this.getVisualSeed() * 31 + this.fallingTicks * 17;
				// Pitch between 1.28 and 1.46.
				float pitch = 1.28F + this.field_70146_Z.nextFloat() * 0.18F;
				ServerPlayerEntity privateViewer = ClanMissionSystem.getItachiAnbuPrivateViewer(this);
				if (privateViewer != null) {
					JutsuVisualBurstNetwork.sendTo(privateViewer, 30, impact, new Vector3d(0.0D, 1.0D, 0.0D),
							1.0F, 0, seed);
					privateViewer.field_71135_a
							.func_147359_a(new SPlaySoundEffectPacket(SoundEvents.field_187561_bM, SoundCategory.HOSTILE,
									patchCenter.field_72450_a, impactY, patchCenter.field_72449_c, 0.65F, pitch));
				} else {
					JutsuVisualBurstNetwork.send(serverWorld, 30, impact, new Vector3d(0.0D, 1.0D, 0.0D),
							1.0F, 0, seed, 96.0D);
					serverWorld.func_184148_a(null, patchCenter.field_72450_a, impactY, patchCenter.field_72449_c,
							SoundEvents.field_187561_bM,
							SoundCategory.PLAYERS, 0.65F, pitch);
				}
			}
			this.func_70106_y();
		}

		/**
		 * Impact means the block 3.25 below the center, the bottom of the falling contact area, is
		 * loaded, not air and has a non-empty collision shape. Over open space the patch keeps
		 * falling until the 80-tick limit.
		 */
		private boolean hasFallingImpact() {
			Vector3d patchCenter = this.center == null ? this.getPatchCenterVec() : this.center;
			BlockPos impactPos = new BlockPos(MathHelper.func_76128_c(patchCenter.field_72450_a),
					MathHelper.func_76128_c(patchCenter.field_72448_b - ICE_SPEAR_VERTICAL_RANGE), MathHelper.func_76128_c(patchCenter.field_72449_c));
			if (this.field_70170_p == null || !this.field_70170_p.func_175667_e(impactPos) || this.field_70170_p.func_175623_d(impactPos))
				return false;
			BlockState impactState = this.field_70170_p.func_180495_p(impactPos);
			return !impactState.func_196952_d(this.field_70170_p, impactPos).func_197766_b();
		}

		/**
		 * Validates before storing. The previous center becomes the old value, or the new one on
		 * the first call, so interpolation starts still. Only anchor-synchronizing calls write the
		 * float data parameters; the entity position always follows.
		 */
		private void setCenter(Vector3d center, boolean synchronizeAnchor) {
			Vector3d safeCenter = requireFiniteVector(center, "Ice Spike patch center");
			if (this.center != null && this.center != Vector3d.field_186680_a) {
				this.previousCenter = this.center;
			} else {
				this.previousCenter = safeCenter;
			}
			this.center = safeCenter;
			if (synchronizeAnchor) {
				this.field_70180_af.func_187227_b(CENTER_X, (float) safeCenter.field_72450_a);
				this.field_70180_af.func_187227_b(CENTER_Y, (float) safeCenter.field_72448_b);
				this.field_70180_af.func_187227_b(CENTER_Z, (float) safeCenter.field_72449_c);
			}
			this.func_70107_b(safeCenter.field_72450_a, safeCenter.field_72448_b, safeCenter.field_72449_c);
		}

		/**
		 * Falling uses a box from 3.25 below to 0.65 above the center, standing patches one from
		 * 0.35 below to 3.25 above; both are trimmed to the circular radius, the 12-tick
		 * per-target cooldown and line of effect. Falling hits deal 8 with slow amplifier 3,
		 * others 5 with amplifier 2.
		 */
		private void damageContacts(boolean falling, boolean impact) {
			LivingEntity owner = this.getOwnerLiving();
			// A missing or dead owner removes the patch, since the damage source needs an owner.
			if (owner == null || !owner.func_70089_S()) {
				this.func_70106_y();
				return;
			}

			Vector3d patchCenter = this.center == null ? this.getPatchCenterVec() : this.center;
			double minY = falling ? patchCenter.field_72448_b - ICE_SPEAR_VERTICAL_RANGE : patchCenter.field_72448_b - 0.35D;
			double maxY = falling ? patchCenter.field_72448_b + 0.65D : patchCenter.field_72448_b + ICE_SPEAR_VERTICAL_RANGE;
			double fieldRadius = this.getFieldRadius();
			AxisAlignedBB area = new AxisAlignedBB(patchCenter.field_72450_a - fieldRadius, minY,
					patchCenter.field_72449_c - fieldRadius, patchCenter.field_72450_a + fieldRadius, maxY,
					patchCenter.field_72449_c + fieldRadius);
			List<LivingEntity> targets = MultipartCombatTargets.livingEntities(this.field_70170_p, area,
					target -> isValidTarget(owner, target));
			long now = this.field_70170_p.func_82737_E();
			for (LivingEntity target : targets) {
				double horizontalDistance = MultipartCombatTargets.horizontalDistanceSquared(target, patchCenter);
				CompoundNBT targetData = target.getPersistentData();
				if (horizontalDistance > fieldRadius * fieldRadius || isIceSpearPatchHitOnCooldown(targetData, now)
						|| !JutsuRadialCombat.hasAreaLineOfEffect(this.field_70170_p, patchCenter, target,
								surface -> JutsuAreaIntersection.cylinder(patchCenter, fieldRadius, minY, maxY, surface)))
					continue;
				int previousHurtResistantTime = target.field_70172_ad;
				target.field_70172_ad = 0;
				boolean damaged = target.func_70097_a(this.getDamageSource(owner), falling ? FALLING_ICE_SPEAR_DAMAGE : ICE_SPEAR_DAMAGE);
				if (!damaged) {
					target.field_70172_ad = previousHurtResistantTime;
					continue;
				}
				// Stores the hit tick under the key the cooldown check reads.
				targetData.func_74772_a("iceeramen_ice_spear_last_hit", now);
				StatusController.applyMovementSlow(target, ICE_SPEAR_SLOW_TICKS, falling ? 3 : 2, "ice_shattering_ice_spear");
				Vector3d motion = target.func_213322_ci();
				// Falling or impact hits cut horizontal speed to a quarter and push down by at
				// least 0.15; other hits cut it to 35% and lift by at least 0.18.
				if (falling || impact) {
					target.func_213293_j(motion.field_72450_a * 0.25D, Math.min(motion.field_72448_b, -0.15D), motion.field_72449_c * 0.25D);
				} else {
					target.func_213293_j(motion.field_72450_a * 0.35D, Math.max(motion.field_72448_b, 0.18D), motion.field_72449_c * 0.35D);
				}
				// Flags the target so its changed motion is sent to clients.
				target.field_70133_I = true;
			}
		}

		/**
		 * Returns true while the stored last hit is less than 12 ticks old, removing expired or
		 * future entries. Example: a hit stored at tick 100 blocks ticks 100 to 111 and is cleared
		 * at 112. A stored value that is non-numeric, fractional, negative or beyond long range
		 * throws instead of being ignored.
		 */
		private static boolean isIceSpearPatchHitOnCooldown(CompoundNBT targetData, long now) {
			if (!targetData.func_74764_b("iceeramen_ice_spear_last_hit"))
				return false;
			if (!targetData.func_150297_b("iceeramen_ice_spear_last_hit", TAG_ANY_NUMERIC)) {
				throw new IllegalStateException("Ice Spear patch last-hit tick must be numeric.");
			}
			double value = targetData.func_74769_h("iceeramen_ice_spear_last_hit");
			if (!Double.isFinite(value) || Math.floor(value) != value || value < 0.0D
					|| value > Long.MAX_VALUE) {
				throw new IllegalStateException(
						"Ice Spear patch last-hit tick must be a non-negative whole tick in long range: " + value + ".");
			}
			long lastHitTick = targetData.func_74763_f("iceeramen_ice_spear_last_hit");
			// A stored tick later than the current world time is dropped and counts as no
			// cooldown.
			if (lastHitTick > now) {
				targetData.func_82580_o("iceeramen_ice_spear_last_hit");
				return false;
			}
			if (now - lastHitTick >= 12L) {
				targetData.func_82580_o("iceeramen_ice_spear_last_hit");
				return false;
			}
			return true;
		}
		private DamageSource getDamageSource(LivingEntity owner) {
			return ElementalJutsuDamage.forRequirement("ice_shattering_ice_spear", owner);
		}

		/**
		 * StationaryField hooks for the contact scheduler: the entity itself, the owner UUID, the
		 * ICE family and the requirement id.
		 */
		@Override
		public Entity getFieldEntity() {
			return this;
		}

		@Override
		public UUID getFieldOwnerId() {
			return this.ownerUuid;
		}

		@Override
		public SpikeFieldContactScheduler.Family getFieldFamily() {
			return SpikeFieldContactScheduler.Family.ICE;
		}

		@Override
		public String getFieldRequirementId() {
			return "ice_shattering_ice_spear";
		}

		/**
		 * Removes the patch unless already removed.
		 */
		@Override
		public void cancelByDeepForest() {
			if (!this.field_70128_L)
				this.func_70106_y();
		}

		@Override
		public Vector3d getFieldCenter() {
			return this.center != null && this.center != Vector3d.field_186680_a ? this.center : this.getPatchCenterVec();
		}

		/**
		 * The same vertical band as a standing patch, 0.35 below to 3.25 above the center,
		 * whatever the surface kind.
		 */
		@Override
		public AxisAlignedBB getContactBounds() {
			Vector3d patchCenter = this.getFieldCenter();
			double fieldRadius = this.getFieldRadius();
			return new AxisAlignedBB(patchCenter.field_72450_a - fieldRadius, patchCenter.field_72448_b - 0.35D,
					patchCenter.field_72449_c - fieldRadius, patchCenter.field_72450_a + fieldRadius,
					patchCenter.field_72448_b + ICE_SPEAR_VERTICAL_RANGE, patchCenter.field_72449_c + fieldRadius);
		}

		@Override
		public boolean isCeilingField() {
			return this.isCeiling();
		}

		/**
		 * Ceiling patches count as moving even while they still hang.
		 */
		@Override
		public boolean isMovingField() {
			return this.isCeiling() || this.isFalling();
		}

		/**
		 * Contact hook with the same hit rules as damageContacts for a standing patch: bounds
		 * overlap, circular radius, 12-tick cooldown and line of effect into the contact cylinder.
		 * Returns true only when damage was applied. Upgraded fields return false because they
		 * strike once in their own tick, and a missing or dead owner removes the patch.
		 */
		@Override
		public boolean applyStationaryContact(LivingEntity target, long gameTime) {
			if (this.getUpgradeTier() > 0) {
				return false;
			}
			LivingEntity owner = this.getOwnerLiving();
			if (owner != null && owner.func_70089_S()) {
				// Any part of a multipart target may overlap the contact box.
				if (target != null && MultipartCombatTargets.anyBounds(target, this.getContactBounds()::func_72326_a)
						&& IceJutsuEntities.isValidTarget(owner, target)) {
					Vector3d patchCenter = getFieldCenter();
					double dx = target.func_226277_ct_() - patchCenter.field_72450_a;
					double dz = target.func_226281_cx_() - patchCenter.field_72449_c;
					CompoundNBT targetData = target.getPersistentData();
					double fieldRadius = this.getFieldRadius();
					if (!(MultipartCombatTargets.horizontalDistanceSquared(target, patchCenter)
							> fieldRadius * fieldRadius) && !isIceSpearPatchHitOnCooldown(targetData, gameTime)) {
						if (!JutsuRadialCombat.hasAreaLineOfEffect(this.field_70170_p, patchCenter, target,
								surface -> this.getContactBounds().func_72326_a(surface)
										&& JutsuAreaIntersection.cylinder(patchCenter, fieldRadius,
												this.getContactBounds().field_72338_b,
												this.getContactBounds().field_72337_e, surface))) {
							return false;
						}
						// Bypass the hurt cooldown for this hit, restoring it if the damage is rejected.
						int previousHurtResistantTime = target.field_70172_ad;
						target.field_70172_ad = 0;
						if (!target.func_70097_a(getDamageSource(owner), ICE_SPEAR_DAMAGE)) {
							target.field_70172_ad = previousHurtResistantTime;
							return false;
						}
						targetData.func_74772_a("iceeramen_ice_spear_last_hit", gameTime);
						StatusController.applyMovementSlow(target, ICE_SPEAR_SLOW_TICKS, 2, "ice_shattering_ice_spear");
						Vector3d motion = target.func_213322_ci();
						target.func_213293_j(motion.field_72450_a * 0.35, Math.max(motion.field_72448_b, 0.18),
								motion.field_72449_c * 0.35);
						target.field_70133_I = true;
						return true;
					}
					return false;
				}
				return false;
			}
			this.func_70106_y();
			return false;
		}

		/**
		 * Leaves the contact scheduler on removal so a dead field is not kept registered; clients
		 * never registered, since registration runs only in server ticks.
		 */
		@Override
		public void func_70106_y() {
			if (!this.field_70170_p.field_72995_K) {
				SpikeFieldContactScheduler.unregister(this);
			}
			super.func_70106_y();
		}

		/**
		 * Same resolution as the channel: UUID first, then id, refreshing the synced owner id on
		 * success.
		 */
		private LivingEntity getOwnerLiving() {
			LivingEntity owner = IceJutsuEntities.resolveOwnerLiving(this.field_70170_p, this.ownerId, this.ownerUuid);
			if (owner != null) {
				this.ownerId = owner.func_145782_y();
				this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
			}
			return owner;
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
		public IPacket<?> func_213297_N() {
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		/**
		 * Order must match readSpawnData: owner id, presence flag, owner UUID, seed, ticks since
		 * refresh, visual age, falling ticks, center, ceiling, falling, tier and the impact flag.
		 * A change here needs the same change on the reading side.
		 */
		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			UUID owner = IceJutsuEntities.requireOwnerUuid(this.ownerUuid, "Ice Spike patch spawn data");
			buffer.func_150787_b(IceJutsuEntities.requireEntityId(this.ownerId, "Ice Spike patch spawn data owner id"));
			buffer.writeBoolean(true);
			buffer.func_179252_a(owner);
			buffer.func_150787_b(this.field_70180_af.func_187225_a(VISUAL_SEED));
			buffer.func_150787_b(IceJutsuEntities.requirePatchTicksSinceRefresh(this.ticksSinceRefresh,
					"Ice Spike patch spawn data refresh ticks"));
			// The visual age is sent separately so the receiver can rebase REFRESH_TICK against
			// its own world game time.
			buffer.func_150787_b(IceJutsuEntities.requirePatchVisualAge((int) this.getAgeSinceRefresh(0.0F),
					"Ice Spike patch spawn data visual age"));
			buffer.func_150787_b(IceJutsuEntities.requireFallingTicks(this.fallingTicks,
					"Ice Spike patch spawn data falling ticks"));
			Vector3d patchCenter = IceJutsuEntities.requireFiniteVector(
					this.center == null ? this.func_213303_ch() : this.center, "Ice Spike patch spawn data center");
			buffer.writeDouble(patchCenter.field_72450_a);
			buffer.writeDouble(patchCenter.field_72448_b);
			buffer.writeDouble(patchCenter.field_72449_c);
			buffer.writeBoolean(this.isCeiling());
			buffer.writeBoolean(this.isFalling());
			buffer.func_150787_b(this.getUpgradeTier());
			buffer.writeBoolean(this.upgradedImpactApplied);
		}

		/**
		 * Reads and validates into locals, rejects trailing bytes, then assigns, so a malformed
		 * packet leaves the entity untouched.
		 */
		@Override
		public void readSpawnData(PacketBuffer buffer) {
			int readOwnerId = IceJutsuEntities.requireEntityId(buffer.func_150792_a(),
					"Ice Spike patch spawn data owner id");
			UUID readOwnerUuid = IceJutsuEntities.readRequiredOwnerUuid(buffer, "Ice Spike patch spawn data");
			int readVisualSeed = buffer.func_150792_a();
			int readTicksSinceRefresh = IceJutsuEntities.readPatchTicksSinceRefresh(buffer.func_150792_a(),
					"Ice Spike patch spawn data refresh ticks");
			int visualAge = IceJutsuEntities.readPatchVisualAge(buffer.func_150792_a(),
					"Ice Spike patch spawn data visual age");
			int readFallingTicks = IceJutsuEntities.requireFallingTicks(buffer.func_150792_a(),
					"Ice Spike patch spawn data falling ticks");
			Vector3d readCenter = IceJutsuEntities.requireFiniteVector(new Vector3d(buffer.readDouble(),
					buffer.readDouble(), buffer.readDouble()), "Ice Spike patch spawn data center");
			boolean readCeiling = buffer.readBoolean();
			boolean readFalling = buffer.readBoolean();
			int readUpgradeTier = IceJutsuEntities.requireKekkeiTier(buffer.func_150792_a(),
					"Ice Spike patch spawn data upgrade tier");
			boolean readUpgradedImpactApplied = buffer.readBoolean();
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Ice Spike patch spawn data");
			this.ownerId = readOwnerId;
			this.ownerUuid = readOwnerUuid;
			this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
			this.field_70180_af.func_187227_b(VISUAL_SEED, readVisualSeed);
			this.ticksSinceRefresh = readTicksSinceRefresh;
			this.fallingTicks = readFallingTicks;
			// Also writes the synced float anchor, so the client has a center to fall back to.
			this.setCenter(readCenter, true);
			this.field_70180_af.func_187227_b(CEILING, readCeiling);
			this.field_70180_af.func_187227_b(FALLING, readFalling);
			this.field_70180_af.func_187227_b(UPGRADE_TIER, readUpgradeTier);
			this.upgradedImpactApplied = readUpgradedImpactApplied;
			// Rebase the refresh tick so the received visual age carries over to this side.
			this.field_70180_af.func_187227_b(REFRESH_TICK, (int) this.field_70170_p.func_82737_E() - visualAge);
		}

		/**
		 * Every field is required except the owner UUID and the two upgrade fields; the refresh
		 * count and visual age go through the read variants that tolerate 141.
		 */
		@Override
		protected void func_70037_a(CompoundNBT compound) {
			this.ownerId = IceJutsuEntities.requireEntityId(IceJutsuEntities.readRequiredSavedInt(compound, "OwnerId",
					"Ice Spike patch saved data"), "Ice Spike patch saved data owner id");
			this.ownerUuid = IceJutsuEntities.readOptionalSavedOwnerUuid(compound);
			this.ticksSinceRefresh = IceJutsuEntities.readPatchTicksSinceRefresh(
					IceJutsuEntities.readRequiredSavedInt(compound, "TicksSinceRefresh", "Ice Spike patch saved data"),
					"Ice Spike patch saved data refresh ticks");
			int visualAge = IceJutsuEntities.readPatchVisualAge(IceJutsuEntities.readRequiredSavedInt(compound,
					"VisualAge", "Ice Spike patch saved data"), "Ice Spike patch saved data visual age");
			this.fallingTicks = IceJutsuEntities.requireFallingTicks(IceJutsuEntities.readRequiredSavedInt(compound,
					"FallingTicks", "Ice Spike patch saved data"), "Ice Spike patch saved data falling ticks");
			this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
			this.field_70180_af.func_187227_b(VISUAL_SEED,
					IceJutsuEntities.readRequiredSavedInt(compound, "VisualSeed", "Ice Spike patch saved data"));
			this.field_70180_af.func_187227_b(CEILING,
					IceJutsuEntities.readRequiredSavedBoolean(compound, "Ceiling", "Ice Spike patch saved data"));
			this.field_70180_af.func_187227_b(FALLING,
					IceJutsuEntities.readRequiredSavedBoolean(compound, "Falling", "Ice Spike patch saved data"));
			// Older saves may lack the upgrade fields; they default to an unupgraded patch.
			int savedUpgradeTier = compound.func_150297_b("UpgradeTier", TAG_ANY_NUMERIC)
					? IceJutsuEntities.requireKekkeiTier(compound.func_74762_e("UpgradeTier"),
							"Ice Spike patch saved data upgrade tier")
					: 0;
			// A present UpgradeTier of the wrong tag type is rejected rather than read as 0; the
			// impact flag gets the same check next.
			if (compound.func_74764_b("UpgradeTier") && !compound.func_150297_b("UpgradeTier", TAG_ANY_NUMERIC)) {
				throw new IllegalStateException("Ice Spike patch saved data upgrade tier must be numeric.");
			}
			if (compound.func_74764_b("UpgradedImpactApplied") && !compound.func_150297_b("UpgradedImpactApplied", TAG_BYTE)) {
				throw new IllegalStateException("Ice Spike patch saved data upgraded-impact flag must be a byte.");
			}
			this.field_70180_af.func_187227_b(UPGRADE_TIER, savedUpgradeTier);
			// An absent flag reads as false.
			this.upgradedImpactApplied = compound.func_150297_b("UpgradedImpactApplied", TAG_BYTE)
					&& compound.func_74767_n("UpgradedImpactApplied");
			this.setCenter(IceJutsuEntities.readRequiredSavedVector(compound, "Center", "Ice Spike patch saved data"),
					true);
			// The same rebase as in readSpawnData. For example, with a game time of 1000 after
			// load and a saved visual age of 40, REFRESH_TICK becomes 960, so the visuals resume
			// 40 ticks in.
			this.field_70180_af.func_187227_b(REFRESH_TICK, (int) this.field_70170_p.func_82737_E() - visualAge);
		}

		/**
		 * Writes every key the loader requires, including the visual age derived from the refresh
		 * tick, so the age can be rebased on load.
		 */
		@Override
		protected void func_213281_b(CompoundNBT compound) {
			compound.func_74768_a("OwnerId",
					IceJutsuEntities.requireEntityId(this.ownerId, "Ice Spike patch saved data owner id"));
			if (this.ownerUuid != null) {
				compound.func_186854_a("Owner", this.ownerUuid);
			}
			compound.func_74768_a("TicksSinceRefresh",
					IceJutsuEntities.requirePatchTicksSinceRefresh(this.ticksSinceRefresh,
							"Ice Spike patch saved data refresh ticks"));
			compound.func_74768_a("VisualAge",
					IceJutsuEntities.requirePatchVisualAge((int) this.getAgeSinceRefresh(0.0F),
							"Ice Spike patch saved data visual age"));
			compound.func_74768_a("FallingTicks",
					IceJutsuEntities.requireFallingTicks(this.fallingTicks, "Ice Spike patch saved data falling ticks"));
			compound.func_74768_a("VisualSeed", this.field_70180_af.func_187225_a(VISUAL_SEED));
			compound.func_74757_a("Ceiling", this.isCeiling());
			compound.func_74757_a("Falling", this.isFalling());
			compound.func_74768_a("UpgradeTier", this.getUpgradeTier());
			compound.func_74757_a("UpgradedImpactApplied", this.upgradedImpactApplied);
			Vector3d patchCenter = IceJutsuEntities.requireFiniteVector(
					this.center == null ? this.func_213303_ch() : this.center, "Ice Spike patch saved data center");
			compound.func_74780_a("CenterX", patchCenter.field_72450_a);
			compound.func_74780_a("CenterY", patchCenter.field_72448_b);
			compound.func_74780_a("CenterZ", patchCenter.field_72449_c);
		}

		/**
		 * Render box 8 blocks around the hitbox.
		 */
		@Override
		public AxisAlignedBB func_184177_bl() {
			return this.func_174813_aQ().func_186662_g(8.0D);
		}

		/**
		 * Rendered at distances below 128 blocks (16384 squared).
		 */
		@Override
		public boolean func_70112_a(double distance) {
			return distance < 16384.0D;
		}
  }

	/**
	 * Short-lived visual marker: it holds a seed and a center, syncs them for rendering and
	 * removes itself after 34 ticks of age. It deals no damage and has no owner.
	 */
	public static class IceSpikeShatterEntity extends Entity implements IEntityAdditionalSpawnData,
			JutsuCollisionTransparent {
		private static final DataParameter<Integer> VISUAL_SEED = EntityDataManager.func_187226_a(IceSpikeShatterEntity.class,
				DataSerializers.field_187192_b);
		private static final DataParameter<Float> CENTER_X = EntityDataManager.func_187226_a(IceSpikeShatterEntity.class,
				DataSerializers.field_187193_c);
		private static final DataParameter<Float> CENTER_Y = EntityDataManager.func_187226_a(IceSpikeShatterEntity.class,
				DataSerializers.field_187193_c);
		private static final DataParameter<Float> CENTER_Z = EntityDataManager.func_187226_a(IceSpikeShatterEntity.class,
				DataSerializers.field_187193_c);

		private Vector3d center = Vector3d.field_186680_a;

		public IceSpikeShatterEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(IceJutsuEntities.ICE_SPIKE_SHATTER, world);
		}

		public IceSpikeShatterEntity(EntityType<? extends IceSpikeShatterEntity> type, World world) {
			super(type, world);
			this.field_70145_X = true;
			this.field_70158_ak = true;
			this.func_189654_d(true);
		}

		/**
		 * A null center uses the current position.
		 */
		public void configure(Vector3d center, int seed) {
			this.field_70180_af.func_187227_b(VISUAL_SEED, seed);
			this.setCenter(center == null ? this.func_213303_ch() : center);
		}

		@Override
		protected void func_70088_a() {
			this.field_70180_af.func_187214_a(VISUAL_SEED, 1);
			this.field_70180_af.func_187214_a(CENTER_X, 0.0F);
			this.field_70180_af.func_187214_a(CENTER_Y, 0.0F);
			this.field_70180_af.func_187214_a(CENTER_Z, 0.0F);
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
				this.field_70143_R = 0.0F;
				// Age-based expiry runs on both sides.
				if (this.field_70173_aa >= ICE_SPEAR_SHATTER_LIFETIME_TICKS) {
					this.func_70106_y();
				}
			}
		}

		/**
		 * Local center first, otherwise the synced floats.
		 */
		public Vector3d getShatterCenterVec() {
			return this.center != null && this.center != Vector3d.field_186680_a ? this.center
					: new Vector3d(this.field_70180_af.func_187225_a(CENTER_X),
							this.field_70180_af.func_187225_a(CENTER_Y),
							this.field_70180_af.func_187225_a(CENTER_Z));
		}

		public int getVisualSeed() {
			return this.field_70180_af.func_187225_a(VISUAL_SEED);
		}

		private void setCenter(Vector3d center) {
			Vector3d safeCenter = IceJutsuEntities.requireFiniteVector(center, "Ice Spike shatter center");
			this.center = safeCenter;
			this.field_70180_af.func_187227_b(CENTER_X, (float) safeCenter.field_72450_a);
			this.field_70180_af.func_187227_b(CENTER_Y, (float) safeCenter.field_72448_b);
			this.field_70180_af.func_187227_b(CENTER_Z, (float) safeCenter.field_72449_c);
			this.func_70107_b(safeCenter.field_72450_a, safeCenter.field_72448_b, safeCenter.field_72449_c);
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
		public IPacket<?> func_213297_N() {
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		/**
		 * Seed, then center; readSpawnData reads the same order and rejects extra bytes.
		 */
		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			buffer.func_150787_b(this.getVisualSeed());
			Vector3d effectCenter = this.center == null ? this.func_213303_ch() : this.center;
			buffer.writeDouble(effectCenter.field_72450_a);
			buffer.writeDouble(effectCenter.field_72448_b);
			buffer.writeDouble(effectCenter.field_72449_c);
		}

		@Override
		public void readSpawnData(PacketBuffer buffer) {
			int readVisualSeed = buffer.func_150792_a();
			Vector3d readCenter = IceJutsuEntities.requireFiniteVector(new Vector3d(buffer.readDouble(),
					buffer.readDouble(), buffer.readDouble()), "Ice Spike shatter spawn data center");
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Ice Spike shatter spawn data");
			this.field_70180_af.func_187227_b(VISUAL_SEED, readVisualSeed);
			this.setCenter(readCenter);
		}

		@Override
		protected void func_70037_a(CompoundNBT compound) {
			this.field_70180_af.func_187227_b(VISUAL_SEED,
					IceJutsuEntities.readRequiredSavedInt(compound, "VisualSeed", "Ice Spike shatter saved data"));
			this.setCenter(IceJutsuEntities.readRequiredSavedVector(compound, "Center", "Ice Spike shatter saved data"));
		}

		@Override
		protected void func_213281_b(CompoundNBT compound) {
			compound.func_74768_a("VisualSeed", this.getVisualSeed());
			Vector3d effectCenter = this.center == null ? this.func_213303_ch() : this.center;
			compound.func_74780_a("CenterX", effectCenter.field_72450_a);
			compound.func_74780_a("CenterY", effectCenter.field_72448_b);
			compound.func_74780_a("CenterZ", effectCenter.field_72449_c);
		}

		@Override
		public AxisAlignedBB func_184177_bl() {
			return this.func_174813_aQ().func_186662_g(8.0D);
		}

		@Override
		public boolean func_70112_a(double distance) {
			return distance < 16384.0D;
		}
	}

	/**
	 * Controller of the ice mirror dome. configure records owner state, pins the owner above the
	 * dome and registers with the mirror registry; each server tick charges upkeep, captures and
	 * clamps targets, resolves duels with overlapping mirrors and fires spike volleys. Hits on
	 * parts or beams go through func_70097_a as a durable barrier with its own health. finish and
	 * the removal override restore the owner and release trapped players.
	 */
	public static class DemonicIceMirrorsEntity extends Entity implements IEntityAdditionalSpawnData, DurableJutsuBarrier {
		private static final DataParameter<Integer> OWNER_ID = EntityDataManager.func_187226_a(DemonicIceMirrorsEntity.class,
				DataSerializers.field_187192_b);
		private static final DataParameter<Integer> VISUAL_SEED = EntityDataManager.func_187226_a(DemonicIceMirrorsEntity.class,
				DataSerializers.field_187192_b);
		private static final DataParameter<Float> HEALTH = EntityDataManager.func_187226_a(DemonicIceMirrorsEntity.class,
				DataSerializers.field_187193_c);
		private static final DataParameter<Float> CENTER_X = EntityDataManager.func_187226_a(DemonicIceMirrorsEntity.class,
				DataSerializers.field_187193_c);
		private static final DataParameter<Float> CENTER_Y = EntityDataManager.func_187226_a(DemonicIceMirrorsEntity.class,
				DataSerializers.field_187193_c);
		private static final DataParameter<Float> CENTER_Z = EntityDataManager.func_187226_a(DemonicIceMirrorsEntity.class,
				DataSerializers.field_187193_c);

		private UUID ownerUuid;
		private int ownerId = -1;
		private int slot;
		private String requirementId;
		/**
		 * Whether the owner was invisible for reasons no other system manages; if so, restoreOwner
		 * leaves the invisibility on.
		 */
		private boolean ownerWasInvisible;
		/**
		 * The owner's no-gravity flag before the jutsu, restored afterwards and sent with the
		 * client lock.
		 */
		private boolean ownerWasNoGravity;
		private boolean stopRequested;
		private int activeTicks;
		/**
		 * 200 for players, 180 for others; set in configure and clamped on load.
		 */
		private int maxLifetimeTicks = DEMONIC_ICE_MIRRORS_LIFETIME_TICKS;
		/**
		 * Rotates which trapped target gets each volley's first spike.
		 */
		private int volleyCursor;
		/**
		 * Duel tracking: the overlapping mirror's id and how many consecutive ticks it has
		 * overlapped.
		 */
		private int overlappingMirrorId = -1;
		private int overlappingMirrorTicks;
		/**
		 * Overlap scan cache, refreshed at most every 5 active ticks; the UUID guards against a
		 * reused entity id.
		 */
		private int cachedOverlapMirrorId = -1;
		private UUID cachedOverlapMirrorUuid;
		private int overlapScanTick = Integer.MIN_VALUE;
		private Vector3d center = Vector3d.field_186680_a;
		private Vector3d previousCenter = Vector3d.field_186680_a;
		/**
		 * Ids of entities currently trapped; players among them receive containment messages.
		 */
		private final Set<Integer> containedEntityIds = new HashSet<>();
		/**
		 * Boundary candidates, cached for 2 active ticks to limit entity searches.
		 */
		private List<LivingEntity> cachedBoundaryCandidates = Collections.emptyList();
		private int boundaryCandidateRefreshTick = Integer.MIN_VALUE;
		/**
		 * Damage keys accepted during acceptedDamageTick; cleared when the game time moves on.
		 */
		private final Set<String> acceptedDamageKeys = new HashSet<>();
		private long acceptedDamageTick = Long.MIN_VALUE;
		/**
		 * Per caster, the game tick before which that caster's skilled mist damage is ignored.
		 */
		private final Map<UUID, Long> mistNextDamage = new HashMap<>();
		/**
		 * Dome part entities created with the controller; their ids follow directly after the
		 * controller's.
		 */
		private final DemonicIceMirrorPartEntity[] mirrorParts;
		/**
		 * Center the parts were last laid out for; the same center again skips relayout.
		 */
		private Vector3d positionedShellCenter;

		public DemonicIceMirrorsEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(IceJutsuEntities.DEMONIC_ICE_MIRRORS, world);
		}

		public DemonicIceMirrorsEntity(EntityType<? extends DemonicIceMirrorsEntity> type, World world) {
			super(type, world);
			this.field_70145_X = true;
			this.field_70158_ak = false;
			this.func_189654_d(true);
			this.mirrorParts = new DemonicIceMirrorPartEntity[DemonicIceMirrorShellGeometry.PART_COUNT];
			for (int i = 0; i < this.mirrorParts.length; i++) {
				this.mirrorParts[i] = new DemonicIceMirrorPartEntity(this, "dome_" + i);
			}
			// Reserve a contiguous id block: the controller first, then one id per shell part.
			this.func_145769_d(DemonicIceMirrorsEntity.field_213331_b.getAndAdd(this.mirrorParts.length + 1) + 1);
		}

		/**
		 * Any later id assignment renumbers the parts to follow the controller.
		 */
		@Override
		public void func_145769_d(int entityId) {
			super.func_145769_d(entityId);
			this.synchronizePartEntityIds(entityId);
		}

		/**
		 * Order matters: the owner's invisibility and gravity are captured before protectOwner
		 * changes them, so they can be restored exactly.
		 */
		public void configure(LivingEntity owner, int slot, String requirementId) {
			LivingEntity requiredOwner = requireEntityOwner(owner, "Demonic Ice Mirrors configuration");
			this.ownerId = requiredOwner.func_145782_y();
			this.ownerUuid = requiredOwner.func_110124_au();
			this.slot = requireNormalCombatSlot(slot, "Demonic Ice Mirrors configuration");
			this.requirementId = IceJutsuCastHelper.requireRequirementId(requirementId,
					"Demonic Ice Mirrors configuration");
			this.maxLifetimeTicks = requiredOwner instanceof ServerPlayerEntity ? DEMONIC_ICE_MIRRORS_LIFETIME_TICKS : 180;
			this.ownerWasInvisible = captureUnmanagedOwnerInvisibility(requiredOwner);
			this.ownerWasNoGravity = requiredOwner.func_189652_ae();
			this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
			this.field_70180_af.func_187227_b(HEALTH, DEMONIC_ICE_MIRRORS_MAX_HEALTH);
			// Visual seed from the owner id, the owner's age and a random value below 8192.
			this.field_70180_af.func_187227_b(VISUAL_SEED,
					requiredOwner.func_145782_y() * 149 + requiredOwner.field_70173_aa * 17 + this.field_70146_Z.nextInt(8192));
			Vector3d ownerPosition = requiredOwner.func_213303_ch();
			this.setMirrorCenter(ownerPosition);
			this.protectOwner(requiredOwner);
			DemonicIceMirrorRegistry.register(this);
			if (requiredOwner.field_70170_p instanceof ServerWorld) {
				requiredOwner.field_70170_p.func_184148_a(null, ownerPosition.field_72450_a, ownerPosition.field_72448_b + 1D,
						ownerPosition.field_72449_c, SoundEvents.field_187567_bP, SoundCategory.PLAYERS, 0.72F, 0.72F);
			}
		}

		@Override
		protected void func_70088_a() {
			this.field_70180_af.func_187214_a(OWNER_ID, -1);
			this.field_70180_af.func_187214_a(VISUAL_SEED, 1);
			this.field_70180_af.func_187214_a(HEALTH, DEMONIC_ICE_MIRRORS_MAX_HEALTH);
			this.field_70180_af.func_187214_a(CENTER_X, 0F);
			this.field_70180_af.func_187214_a(CENTER_Y, 0F);
			this.field_70180_af.func_187214_a(CENTER_Z, 0F);
		}

		@Override
		public void func_70071_h_() {
			try (JutsuEffectContext.Scope iceeramenAreaScope = JutsuEffectContext.enterNativeArea(this)) {
				if (JutsuEffectContext.cancelCurrentNativeArea(this)) {
					return;
				}
				// The controller is pulled back onto the mirror center before the base tick,
				// undoing any drift.
				this.synchronizeControllerPositionToCenter();
				super.func_70071_h_();
				this.field_70145_X = true;
				this.func_189654_d(true);
				this.field_70143_R = 0F;
				// Parts are laid out on both sides; clients stop after that.
				this.positionShellParts();
				if (this.field_70170_p.field_72995_K) {
					return;
				}
				// Re-registered every server tick, so the registry holds the mirror even after a
				// reload.
				DemonicIceMirrorRegistry.register(this);
				LivingEntity owner = this.getOwnerLiving();
				// A lost or dead owner ends the mirror; only a player owner gets the cooldown on
				// this path.
				if (owner == null || !owner.func_70089_S()) {
					this.finish(owner, owner instanceof ServerPlayerEntity);
					return;
				}
				// A stop request, the lifetime cap or health at 0 ends it with the cooldown.
				if (this.stopRequested || this.activeTicks >= this.maxLifetimeTicks || this.getMirrorHealth() <= 0F) {
					this.finish(owner, true);
					return;
				}
				// Pinning runs every tick so the owner cannot drift off the anchor.
				this.protectOwner(owner);
				// Chakra upkeep is charged once per second for players.
				if (this.activeTicks > 0 && this.activeTicks % DEMONIC_ICE_MIRRORS_CHAKRA_INTERVAL_TICKS == 0 && owner instanceof ServerPlayerEntity
						&& !JutsuCombatService.spendModernChakraThrottled((ServerPlayerEntity) owner,
								DEMONIC_ICE_MIRRORS_CHAKRA_PER_SECOND, "demonic ice mirrors upkeep")) {
					this.finish(owner, true);
					return;
				}
				// Capture and clamping run before the duel, and a mirror broken in the duel
				// returns before firing.
				this.updateContainedEntities(owner);
				if (this.resolveMirrorDuel(owner)) {
					return;
				}
				// Volleys on active ticks 0, 3, 6 and so on; with no trapped targets nothing is
				// spawned.
				if (this.activeTicks % DEMONIC_ICE_MIRRORS_FIRE_INTERVAL_TICKS == 0) {
					this.fireSpikeVolley(owner);
				}
				this.activeTicks++;
			}
		}

		/**
		 * Returns false when the hit does not concern the barrier: inactive, bad amount, no live
		 * owner, the owner's own hit, or a hit not legal against the owner. Returns true once the
		 * barrier takes the hit, including hits dropped by the mist throttle or the per-tick
		 * dedupe, so callers treat them as absorbed.
		 */
		@Override
		public boolean func_70097_a(DamageSource source, float amount) {
			if (!this.isDurableBarrierDamageActive() || source == null || !Float.isFinite(amount) || amount <= 0F) {
				return false;
			}
			LivingEntity owner = this.getOwnerLiving();
			if (owner == null || !owner.func_70089_S()) {
				return false;
			}
			Entity attacker = source.func_76346_g();
			if (attacker != null && attacker == owner) {
				return false;
			}
			// Player owners use the wall legality rules; other owners use the clan mission damage
			// rule.
			if (owner instanceof ServerPlayerEntity
					? !YamatoWoodLockingWallCastHelper.isWallDamageLegal(source, (ServerPlayerEntity) owner)
					: !ClanMissionSystem.canDamage(source.func_76346_g(), source.func_76364_f(), owner)) {
				return false;
			}
			float normalizedAmount = DurableJutsuBarrierDamageRules.normalizeOffensiveDamage(source, amount);
			// Example: 10 normalized fire damage becomes 12.5; other damage is taken as
			// normalized.
			float mirrorDamage = ElementalJutsuDamage.isFireLavaOrBoil(source) ? normalizedAmount * DEMONIC_ICE_MIRRORS_HEAT_DAMAGE_MULTIPLIER
					: normalizedAmount;
			if (!Float.isFinite(mirrorDamage) || mirrorDamage <= 0F) {
				return false;
			}
			boolean skilledMist = "iceeramen_skilled_mist".equals(source.func_76355_l());
			long now = this.field_70170_p.func_82737_E();
			UUID mistCaster = attacker == null ? null : attacker.func_110124_au();
			// Skilled mist damage from the same caster is throttled per caster.
			if (skilledMist && mistCaster != null && this.mistNextDamage.getOrDefault(mistCaster, 0L) > now) {
				return true;
			}
			// Both the shared barrier claim and this mirror's per-tick key must accept the hit;
			// otherwise it is absorbed without losing health.
			if (!DurableJutsuBarrierDamageContext.claim(this) || !this.claimDamage(source, mirrorDamage)) {
				return true;
			}
			if (skilledMist && mistCaster != null) {
				// Expired entries are pruned on each accepted mist hit, then the caster is blocked
				// for 2 ticks: a hit at tick 100 blocks that caster's mist until tick 102.
				this.mistNextDamage.values().removeIf(until -> until <= now);
				this.mistNextDamage.put(mistCaster, now + 2L);
			}
			float nextHealth = DurableJutsuBarrierDamageRules.remainingHealth(this.getMirrorHealth(), mirrorDamage);
			this.setMirrorHealth(nextHealth);
			if (this.field_70170_p instanceof ServerWorld) {
				this.field_70170_p.func_184148_a(null, this.func_226277_ct_(), this.func_226278_cu_() + 1D, this.func_226281_cx_(),
						SoundEvents.field_187565_bO, SoundCategory.PLAYERS, 0.65F,
						0.72F + this.field_70146_Z.nextFloat() * 0.22F);
			}
			// Reaching 0 health ends the jutsu at once, with the cooldown.
			if (nextHealth <= 0F) {
				this.finish(owner, true);
			}
			return true;
		}

		/**
		 * Active only on the server while alive, not stopping and with health left.
		 */
		@Override
		public boolean isDurableBarrierDamageActive() {
			return !this.field_70170_p.field_72995_K && this.func_70089_S() && !this.field_70128_L && !this.stopRequested
					&& this.getMirrorHealth() > 0F;
		}

		@Override
		public AxisAlignedBB getDurableBarrierSearchBounds() {
			return this.getMirrorBounds();
		}

		/**
		 * Beam tests use the dome geometry directly rather than the part boxes.
		 */
		@Override
		public boolean intersectsDamageBeam(Vector3d start, Vector3d end, double startRadius, double endRadius) {
			return this.isDurableBarrierDamageActive() && DemonicIceMirrorShellGeometry.intersectsDamageBeam(
					this.getMirrorCenterVec(), start, end, startRadius, endRadius);
		}

		@Override
		public boolean attackDurableBarrier(DamageSource source, float authoredDamage) {
			return this.func_70097_a(source, authoredDamage);
		}

		/**
		 * Unlike the channel, the mirror finishes within this call on the server.
		 */
		public void requestStop() {
			this.stopRequested = true;
			if (!this.field_70170_p.field_72995_K && this.func_70089_S()) {
				this.finish(this.getOwnerLiving(), true);
			}
		}

		public Vector3d getMirrorCenterVec() {
			if (this.center != null && this.center != Vector3d.field_186680_a) {
				return this.center;
			}
			return new Vector3d(this.field_70180_af.func_187225_a(CENTER_X), this.field_70180_af.func_187225_a(CENTER_Y),
					this.field_70180_af.func_187225_a(CENTER_Z));
		}

		public Vector3d getRenderMirrorCenterVec(float partialTicks) {
			Vector3d current = this.getMirrorCenterVec();
			if (this.previousCenter == null || this.previousCenter == Vector3d.field_186680_a || partialTicks <= 0F) {
				return current;
			}
			return this.previousCenter.func_178787_e(current.func_178788_d(this.previousCenter)
					.func_186678_a(MathHelper.func_76131_a(partialTicks, 0F, 1F)));
		}

		public float getMirrorHealth() {
			return this.field_70180_af.func_187225_a(HEALTH);
		}

		/**
		 * Rises from 0 to 1 over the first 18 ticks of the entity's age; at age 9 it is 0.5.
		 */
		public float getActivationProgress(float partialTicks) {
			return MathHelper.func_76131_a((this.field_70173_aa + partialTicks) / 18.0F, 0F, 1F);
		}

		public int getVisualSeed() {
			return this.field_70180_af.func_187225_a(VISUAL_SEED);
		}

		@Override
		public ElementalJutsuEntity.Element getJutsuElement() {
			return ElementalJutsuEntity.Element.ICE;
		}

		@Override
		public UUID getJutsuOwnerUuid() {
			return this.ownerUuid;
		}

		@Override
		public void dispelJutsu(Entity source) {
			LivingEntity owner = this.getOwnerLiving();
			this.finish(owner, true);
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
		public boolean isMultipartEntity() {
			return true;
		}

		@Override
		public PartEntity<?>[] getParts() {
			return this.mirrorParts;
		}

		/**
		 * Part i gets id parent + i + 1; the null check covers calls made before the part array
		 * exists.
		 */
		private void synchronizePartEntityIds(int parentEntityId) {
			if (this.mirrorParts == null) {
				return;
			}
			for (int index = 0; index < this.mirrorParts.length; index++) {
				this.mirrorParts[index].func_145769_d(parentEntityId + index + 1);
			}
		}

		/**
		 * Only parts of this mirror forward damage, which then goes through the same barrier
		 * rules.
		 */
		public boolean attackEntityPartFrom(DemonicIceMirrorPartEntity part, DamageSource source, float amount) {
			return part != null && part.getParent() == this && this.func_70097_a(source, amount);
		}

		/**
		 * The controller is snapped to the center before the spawn packet captures its position.
		 */
		@Override
		public IPacket<?> func_213297_N() {
			this.synchronizeControllerPositionToCenter();
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		/**
		 * Order must match readSpawnData. The lifetime cap itself is not sent; the reader checks
		 * active ticks against 200.
		 */
		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			UUID owner = requireOwnerUuid(this.ownerUuid, "Demonic Ice Mirrors spawn data");
			buffer.func_150787_b(requireEntityId(this.ownerId, "Demonic Ice Mirrors spawn data owner id"));
			buffer.writeBoolean(true);
			buffer.func_179252_a(owner);
			buffer.func_150787_b(requireNormalCombatSlot(this.slot, "Demonic Ice Mirrors spawn data"));
			buffer.func_211400_a(IceJutsuCastHelper.requireRequirementId(this.requirementId,
					"Demonic Ice Mirrors spawn data"), REQUIREMENT_ID_PACKET_MAX_LENGTH);
			buffer.writeBoolean(this.ownerWasInvisible);
			buffer.func_150787_b(requireMirrorActiveTicks(this.activeTicks, this.maxLifetimeTicks,
					"Demonic Ice Mirrors spawn data active ticks"));
			buffer.func_150787_b(this.getVisualSeed());
			buffer.writeFloat(requireMirrorHealth(this.getMirrorHealth(), "Demonic Ice Mirrors spawn data health"));
			Vector3d mirrorCenter = requireFiniteVector(this.getMirrorCenterVec(),
					"Demonic Ice Mirrors spawn data center");
			buffer.writeDouble(mirrorCenter.field_72450_a);
			buffer.writeDouble(mirrorCenter.field_72448_b);
			buffer.writeDouble(mirrorCenter.field_72449_c);
		}

		@Override
		public void readSpawnData(PacketBuffer buffer) {
			int readOwnerId = requireEntityId(buffer.func_150792_a(), "Demonic Ice Mirrors spawn data owner id");
			UUID readOwnerUuid = readRequiredOwnerUuid(buffer, "Demonic Ice Mirrors spawn data");
			int readSlot = requireNormalCombatSlot(buffer.func_150792_a(), "Demonic Ice Mirrors spawn data");
			String readRequirementId = IceJutsuCastHelper.requireRequirementId(buffer.func_150789_c(REQUIREMENT_ID_PACKET_MAX_LENGTH),
					"Demonic Ice Mirrors spawn data");
			boolean readOwnerWasInvisible = buffer.readBoolean();
			int readActiveTicks = requireMirrorActiveTicks(buffer.func_150792_a(), DEMONIC_ICE_MIRRORS_LIFETIME_TICKS,
					"Demonic Ice Mirrors spawn data active ticks");
			int readVisualSeed = buffer.func_150792_a();
			float readHealth = requireMirrorHealth(buffer.readFloat(), "Demonic Ice Mirrors spawn data health");
			Vector3d readCenter = requireFiniteVector(new Vector3d(buffer.readDouble(), buffer.readDouble(),
					buffer.readDouble()), "Demonic Ice Mirrors spawn data center");
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Demonic Ice Mirrors spawn data");
			this.ownerId = readOwnerId;
			this.ownerUuid = readOwnerUuid;
			this.slot = readSlot;
			this.requirementId = readRequirementId;
			this.ownerWasInvisible = readOwnerWasInvisible;
			this.activeTicks = readActiveTicks;
			this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
			this.field_70180_af.func_187227_b(VISUAL_SEED, readVisualSeed);
			this.field_70180_af.func_187227_b(HEALTH, readHealth);
			this.setMirrorCenter(readCenter);
		}

		/**
		 * All fields are required except the owner UUID, and lifetimes are checked against the
		 * legacy 600 bound before clamping.
		 */
		@Override
		protected void func_70037_a(CompoundNBT compound) {
			this.ownerId = requireEntityId(
					readRequiredSavedInt(compound, "OwnerId", "Demonic Ice Mirrors saved data"),
					"Demonic Ice Mirrors saved data owner id");
			this.ownerUuid = readOptionalSavedOwnerUuid(compound);
			this.slot = requireNormalCombatSlot(readRequiredSavedInt(compound, "Slot", "Demonic Ice Mirrors saved data"),
					"Demonic Ice Mirrors saved data");
			this.requirementId = IceJutsuCastHelper.requireRequirementId(
					readRequiredSavedString(compound, "RequirementId", "Demonic Ice Mirrors saved data"),
					"Demonic Ice Mirrors saved data");
			this.ownerWasInvisible = readRequiredSavedBoolean(compound, "OwnerWasInvisible",
					"Demonic Ice Mirrors saved data");
			this.ownerWasNoGravity = readRequiredSavedBoolean(compound, "OwnerWasNoGravity",
					"Demonic Ice Mirrors saved data");
			this.stopRequested = readRequiredSavedBoolean(compound, "StopRequested",
					"Demonic Ice Mirrors saved data");
			int savedMaxLifetime = requireLegacyMirrorLifetimeTicks(
					readRequiredSavedInt(compound, "MaxLifetimeTicks", "Demonic Ice Mirrors saved data"),
					"Demonic Ice Mirrors saved data max lifetime ticks");
			int savedActiveTicks = requireLegacyMirrorActiveTicks(
					readRequiredSavedInt(compound, "ActiveTicks", "Demonic Ice Mirrors saved data"),
					savedMaxLifetime, "Demonic Ice Mirrors saved data active ticks");
			// Older saves may carry longer lifetimes; clamp them to the current limit.
			this.maxLifetimeTicks = Math.min(savedMaxLifetime, DEMONIC_ICE_MIRRORS_LIFETIME_TICKS);
			// Example: a save with max 600 and active 450 loads as max 200 and active 200, so it
			// finishes on its next tick.
			this.activeTicks = Math.min(savedActiveTicks, this.maxLifetimeTicks);
			this.volleyCursor = requireMirrorVolleyCursor(
					readRequiredSavedInt(compound, "VolleyCursor", "Demonic Ice Mirrors saved data"),
					"Demonic Ice Mirrors saved data volley cursor");
			this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
			this.field_70180_af.func_187227_b(VISUAL_SEED,
					readRequiredSavedInt(compound, "VisualSeed", "Demonic Ice Mirrors saved data"));
			this.field_70180_af.func_187227_b(HEALTH,
					requireMirrorHealth(readRequiredSavedFloat(compound, "Health", "Demonic Ice Mirrors saved data"),
							"Demonic Ice Mirrors saved data health"));
			this.setMirrorCenter(
					readRequiredSavedVector(compound, "Center", "Demonic Ice Mirrors saved data"));
		}

		@Override
		protected void func_213281_b(CompoundNBT compound) {
			compound.func_74768_a("OwnerId", requireEntityId(this.ownerId, "Demonic Ice Mirrors saved data owner id"));
			if (this.ownerUuid != null) {
				compound.func_186854_a("Owner", this.ownerUuid);
			}
			compound.func_74768_a("Slot", requireNormalCombatSlot(this.slot, "Demonic Ice Mirrors saved data"));
			compound.func_74778_a("RequirementId",
					IceJutsuCastHelper.requireRequirementId(this.requirementId, "Demonic Ice Mirrors saved data"));
			compound.func_74757_a("OwnerWasInvisible", this.ownerWasInvisible);
			compound.func_74757_a("OwnerWasNoGravity", this.ownerWasNoGravity);
			compound.func_74757_a("StopRequested", this.stopRequested);
			compound.func_74768_a("ActiveTicks", requireMirrorActiveTicks(this.activeTicks, this.maxLifetimeTicks,
					"Demonic Ice Mirrors saved data active ticks"));
			compound.func_74768_a("MaxLifetimeTicks", requireMirrorLifetimeTicks(this.maxLifetimeTicks,
					"Demonic Ice Mirrors saved data max lifetime ticks"));
			compound.func_74768_a("VolleyCursor", requireMirrorVolleyCursor(this.volleyCursor,
					"Demonic Ice Mirrors saved data volley cursor"));
			compound.func_74768_a("VisualSeed", this.getVisualSeed());
			compound.func_74776_a("Health",
					requireMirrorHealth(this.getMirrorHealth(), "Demonic Ice Mirrors saved data health"));
			Vector3d mirrorCenter = requireFiniteVector(this.getMirrorCenterVec(),
					"Demonic Ice Mirrors saved data center");
			compound.func_74780_a("CenterX", mirrorCenter.field_72450_a);
			compound.func_74780_a("CenterY", mirrorCenter.field_72448_b);
			compound.func_74780_a("CenterZ", mirrorCenter.field_72449_c);
		}

		/**
		 * Cleanup for every removal path: the registry entry goes on both sides, and on the server
		 * trapped players are released, the owner restored and the cast helper cleared.
		 */
		@Override
		public void func_70106_y() {
			DemonicIceMirrorRegistry.unregister(this);
			if (!field_70170_p.field_72995_K) {
				for (Integer id : containedEntityIds) {
					syncContained(field_70170_p.func_73045_a(id), false);
				}
				containedEntityIds.clear();
				LivingEntity owner = getOwnerLiving();
				if (owner != null) {
					restoreOwner(owner);
					IceJutsuCastHelper.clearDemonicIceMirrors(owner, this);
				}
			}
			super.func_70106_y();
		}

		public void cancelByAreaSuppression() {
			if (!field_70128_L) {
				finish(getOwnerLiving(), true);
			}
		}

		/**
		 * On the server: restore the owner, send the slot animation and, when asked, the cooldown
		 * configured for the requirement, clear the cast helper and play the break sound. Removal
		 * then runs the override above, so restoreOwner runs a second time on this path.
		 */
		private void finish(LivingEntity owner, boolean applyCooldown) {
			if (!field_70170_p.field_72995_K) {
				restoreOwner(owner);
				if (owner instanceof ServerPlayerEntity) {
					ServerPlayerEntity player = (ServerPlayerEntity) owner;
					IceeMenuNetwork.sendCombatSlotAnimation(player, slot, 2);
					if (applyCooldown) {
						String requirementId = IceJutsuCastHelper.requireRequirementId(this.requirementId,
								"Demonic Ice Mirrors finish");
						JutsuCombatService.finishModernChannel(player, requirementId, slot,
								IceJutsuCastHelper.requireCooldownTicks(requirementId, "Demonic Ice Mirrors finish"));
					}
				}
				IceJutsuCastHelper.clearDemonicIceMirrors(owner, this);
				if (field_70170_p instanceof ServerWorld) {
					Vector3d mirrorCenter = getMirrorCenterVec();
					field_70170_p.func_184148_a(null, mirrorCenter.field_72450_a, mirrorCenter.field_72448_b + 1.0,
							mirrorCenter.field_72449_c, SoundEvents.field_187561_bM, SoundCategory.PLAYERS, 0.72F,
							0.82F);
				}
			}
			func_70106_y();
		}

		/**
		 * Makes the owner invisible, weightless and still, and holds them at the anchor 6.85
		 * blocks above the center. Players also get the client lock every 20 active ticks and a
		 * position correction on the first tick or when more than 0.8 blocks (0.64 squared) away.
		 */
		private void protectOwner(LivingEntity owner) {
			if (owner == null) {
				return;
			}
			Vector3d ownerAnchor = getOwnerAnchorVec();
			owner.func_82142_c(true);
			owner.func_189654_d(true);
			owner.func_213317_d(Vector3d.field_186680_a);
			owner.field_70143_R = 0.0F;
			if (owner instanceof ServerPlayerEntity) {
				ServerPlayerEntity player = (ServerPlayerEntity) owner;
				double distanceSq = getDistanceSq(player, ownerAnchor);
				player.func_70107_b(ownerAnchor.field_72450_a, ownerAnchor.field_72448_b, ownerAnchor.field_72449_c);
				if (activeTicks % DEMONIC_ICE_MIRRORS_LOCK_REFRESH_TICKS == 0) {
					DemonicIceMirrorsControlNetwork.sendLock(player, DEMONIC_ICE_MIRRORS_CLIENT_LOCK_TICKS, ownerWasNoGravity);
				}
				if (activeTicks <= 0 || distanceSq > 0.64D) {
					player.field_71135_a.func_147364_a(ownerAnchor.field_72450_a, ownerAnchor.field_72448_b,
							ownerAnchor.field_72449_c, player.field_70177_z, player.field_70125_A);
				}
			} else {
				owner.func_70107_b(ownerAnchor.field_72450_a, ownerAnchor.field_72448_b, ownerAnchor.field_72449_c);
			}
			owner.field_70133_I = true;
		}

		/**
		 * True only when the owner is invisible and either no listed system accounts for it or the
		 * invisibility baseline marks it as preserved.
		 */
		private static boolean captureUnmanagedOwnerInvisibility(LivingEntity owner) {
			boolean managed = StatusController.isActive(owner, "stealth")
					|| StatusController.hasManagedStealthVisibility(owner)
					|| CrowCloneConcealmentSystem.hasManagedInvisibility(owner)
					|| YamatoWoodClonePassiveSystem.hasManagedProtectionVisibility(owner)
					|| hasInvisibilityPotion(owner);
			return owner.func_82150_aj() && (!managed || JutsuInvisibilityBaseline.isPreserved(owner));
		}

		public boolean preservesUnmanagedInvisibility() {
			return ownerWasInvisible;
		}

		private static boolean hasInvisibilityPotion(LivingEntity owner) {
			EffectInstance potion = owner.func_70660_b(Effects.field_76441_p);
			return potion != null && potion.func_76459_b() > 0;
		}

		/**
		 * Invisibility is removed only if it was not there before and no stealth, clone,
		 * concealment or potion source still needs it; gravity returns to its saved value and
		 * players get a clear message.
		 */
		private void restoreOwner(LivingEntity owner) {
			if (owner == null) {
				return;
			}
			if (!ownerWasInvisible && !YamatoWoodClonePassiveSystem.isProtected(owner)
					&& !CrowCloneConcealmentSystem.isConcealed(owner)
					&& !StatusController.isActive(owner, "stealth")
					&& !hasInvisibilityPotion(owner)) {
				owner.func_82142_c(false);
			}
			owner.func_189654_d(ownerWasNoGravity);
			owner.field_70143_R = 0.0F;
			if (owner instanceof ServerPlayerEntity) {
				DemonicIceMirrorsControlNetwork.sendClear((ServerPlayerEntity) owner);
			}
		}

		/**
		 * Scans a box grown by 2, 1.5 and 2 around the dome, cached for 2 ticks, and captures
		 * valid targets touching the interior with 0.35 padding. Then it walks the trapped set:
		 * valid ones are clamped back inside and players resynced every 20 ticks; invalid or
		 * vanished ones are released and dropped.
		 */
		private void updateContainedEntities(LivingEntity owner) {
			AxisAlignedBB scan = getMirrorBounds().func_72314_b(2.0D, 1.5D, 2.0D);
			if (boundaryCandidateRefreshTick == Integer.MIN_VALUE
					|| activeTicks - boundaryCandidateRefreshTick >= 2) {
				cachedBoundaryCandidates = MultipartCombatTargets.livingEntities(field_70170_p, scan,
						candidate -> isBoundaryCandidate(owner, candidate));
				boundaryCandidateRefreshTick = activeTicks;
			}
			for (LivingEntity candidate : cachedBoundaryCandidates) {
				// Cached entries are rechecked, since they may be a tick old.
				if (candidate.field_70170_p != field_70170_p || !candidate.func_70089_S()
						|| !MultipartCombatTargets.anyBounds(candidate, scan::func_72326_a)
						|| !isBoundaryCandidate(owner, candidate)) {
					continue;
				}
				// add returns false for entities already trapped, so the capture message is sent
				// once.
				if (isInsideMirror(candidate, 0.35D) && containedEntityIds.add(candidate.func_145782_y())) {
					syncContained(candidate, true);
				}
			}
			Iterator<Integer> iterator = containedEntityIds.iterator();
			while (iterator.hasNext()) {
				int entityId = iterator.next();
				Entity contained = field_70170_p.func_73045_a(entityId);
				if (contained instanceof LivingEntity && isBoundaryCandidate(owner, (LivingEntity) contained)) {
					if (activeTicks % 20 == 0) {
						syncContained(contained, true);
					}
					clampEntityInside((LivingEntity) contained);
				} else {
					syncContained(contained, false);
					iterator.remove();
				}
			}
		}

		/**
		 * Targets are trapped entities still inside with 0.45 padding and still valid. Four spikes
		 * go round-robin from the cursor: with three targets and cursor 1 they go to targets 1, 2,
		 * 0 and 1, and the cursor moves to 2.
		 */
		private void fireSpikeVolley(LivingEntity owner) {
			List<LivingEntity> targets = new ArrayList<>(containedEntityIds.size());
			for (Integer entityId : containedEntityIds) {
				Entity candidate = entityId == null ? null : field_70170_p.func_73045_a(entityId);
				if (!(candidate instanceof LivingEntity)) {
					continue;
				}
				LivingEntity living = (LivingEntity) candidate;
				if (living.field_70170_p == field_70170_p && isInsideMirror(living, 0.45D)
						&& isValidTarget(owner, living)) {
					targets.add(living);
				}
			}
			if (targets.isEmpty()) {
				return;
			}
			int shots = DEMONIC_ICE_MIRROR_SPIKES_PER_VOLLEY;
			for (int index = 0; index < shots; index++) {
				LivingEntity target = targets.get((volleyCursor + index) % targets.size());
				spawnHomingSpike(owner, target, index, shots);
			}
			volleyCursor = (volleyCursor + 1) % Math.max(1, targets.size());
		}

		// After 60 ticks of overlap with another owner's mirror, the side with less chakra breaks.
		private boolean resolveMirrorDuel(LivingEntity owner) {
			// Returns true only when this mirror broke, so the caller stops the tick. The winner
			// breaks the other and continues; equal chakra breaks neither and the count keeps
			// growing; a different overlapping mirror restarts the count at 1.
			DemonicIceMirrorsEntity other = findOverlappingMirror(owner);
			if (other == null) {
				overlappingMirrorId = -1;
				overlappingMirrorTicks = 0;
				return false;
			}
			if (overlappingMirrorId == other.func_145782_y()) {
				overlappingMirrorTicks++;
			} else {
				overlappingMirrorId = other.func_145782_y();
				overlappingMirrorTicks = 1;
			}
			if (overlappingMirrorTicks < DEMONIC_ICE_MIRRORS_OVERLAP_BREAK_TICKS) {
				return false;
			}
			LivingEntity otherOwner = other.getOwnerLiving();
			if (otherOwner == null || otherOwner == owner) {
				return false;
			}
			double chakra = ShinobiBuildSystem.getEffectiveStat(owner, "chakra");
			double otherChakra = ShinobiBuildSystem.getEffectiveStat(otherOwner, "chakra");
			if (chakra == otherChakra) {
				return false;
			}
			if (chakra > otherChakra) {
				other.breakFromMirrorDuel(owner);
				return false;
			}
			breakFromMirrorDuel(otherOwner);
			return true;
		}

		/**
		 * Between scans, every 5 active ticks, the cached mirror is revalidated and reused. The
		 * registry searches bounds grown by 0.05 for a mirror of another owner; one without a live
		 * owner counts as none.
		 */
		private DemonicIceMirrorsEntity findOverlappingMirror(LivingEntity owner) {
			DemonicIceMirrorsEntity cached = getCachedOverlappingMirror(owner);
			if (overlapScanTick != Integer.MIN_VALUE && activeTicks - overlapScanTick < 5) {
				return cached;
			}
			overlapScanTick = activeTicks;
			AxisAlignedBB bounds = getMirrorBounds();
			DemonicIceMirrorsEntity best = DemonicIceMirrorRegistry.findNearestOverlap(this,
					bounds.func_186662_g(0.05D), owner.func_110124_au());
			if (best != null && best.getOwnerLiving() == null) {
				best = null;
			}
			cachedOverlapMirrorId = best == null ? -1 : best.func_145782_y();
			cachedOverlapMirrorUuid = best == null ? null : best.func_110124_au();
			return best;
		}

		/**
		 * A cached id whose entity is gone, replaced, dead, this mirror or owned by the same owner
		 * yields null.
		 */
		private DemonicIceMirrorsEntity getCachedOverlappingMirror(LivingEntity owner) {
			if (cachedOverlapMirrorId < 0 || cachedOverlapMirrorUuid == null) {
				return null;
			}
			Entity cached = field_70170_p.func_73045_a(cachedOverlapMirrorId);
			if (!(cached instanceof DemonicIceMirrorsEntity)
					|| !cachedOverlapMirrorUuid.equals(cached.func_110124_au())
					|| !cached.func_70089_S()) {
				cachedOverlapMirrorId = -1;
				cachedOverlapMirrorUuid = null;
				return null;
			}
			DemonicIceMirrorsEntity mirror = (DemonicIceMirrorsEntity) cached;
			LivingEntity mirrorOwner = mirror.getOwnerLiving();
			return mirror == this || mirrorOwner == null || mirrorOwner == owner
					? null
					: mirror;
		}

		/**
		 * Server-only. Sends at least the maximum health as damage through the normal barrier
		 * path, attributed to the winning owner.
		 */
		private void breakFromMirrorDuel(Entity source) {
			if (field_70170_p.field_72995_K || !func_70089_S()) {
				return;
			}
			func_70097_a(ElementalJutsuDamage.forRequirement("ice_demonic_ice_mirrors", source),
					Math.max(getMirrorHealth(), DEMONIC_ICE_MIRRORS_MAX_HEALTH));
		}

		/**
		 * Each shot gets its own sector of 360 / volley size degrees with a random offset inside
		 * it; with 4 shots, index 2 lands between 180 and 270 degrees. Height is random between
		 * 1.15 above the center and 0.25 below the dome top, and the origin sits 0.25 inside the
		 * shell radius there.
		 */
		private void spawnHomingSpike(LivingEntity owner, LivingEntity target, int volleyIndex, int volleySize) {
			Vector3d mirrorCenter = getMirrorCenterVec();
			double sideStep = Math.PI * 2.0D / Math.max(1, volleySize);
			double angle = sideStep * (volleyIndex + field_70146_Z.nextDouble());
			double heightBand = field_70146_Z.nextDouble();
			double sourceY = mirrorCenter.field_72448_b + MathHelper.func_219799_g((float) heightBand, 1.15F,
					(float) DemonicIceMirrorShellGeometry.HEIGHT - 0.25F);
			double sourceRadius = DemonicIceMirrorShellGeometry.radiusAt(sourceY - mirrorCenter.field_72448_b)
					- 0.25D;
			Vector3d origin = new Vector3d(mirrorCenter.field_72450_a + Math.cos(angle) * sourceRadius, sourceY,
					mirrorCenter.field_72449_c + Math.sin(angle) * sourceRadius);
			DemonicIceMirrorSpikeEntity spike = new DemonicIceMirrorSpikeEntity(DEMONIC_ICE_MIRROR_SPIKE, field_70170_p);
			// Seed varies with the mirror seed, active tick, volley index and a random value below
			// 4096.
			spike.configure(owner, target, origin, slot, requirementId,
					getVisualSeed() * 37 + activeTicks * 19 + volleyIndex * 211 + field_70146_Z.nextInt(4096));
			field_70170_p.func_217376_c(spike);
		}

		private boolean isInsideMirror(LivingEntity target, double padding) {
			if (target == null) {
				return false;
			}
			return MultipartCombatTargets.anyBounds(target, surface ->
					DemonicIceMirrorShellGeometry.intersectsInterior(getMirrorCenterVec(), surface, padding));
		}

		private boolean isFarOutsideMirror(LivingEntity target) {
			if (target == null) {
				return true;
			}
			return !MultipartCombatTargets.anyBounds(target, surface ->
					surface.func_72326_a(getMirrorBounds().func_72314_b(3.0D, 4.0D, 3.0D)));
		}

		/**
		 * Skipped for raid bosses and held entities. The shell geometry supplies a correction;
		 * corrections of 1e-5 blocks or less (1e-10 squared) are ignored. Players move through the
		 * call that also updates their client, others are set directly.
		 */
		private void clampEntityInside(LivingEntity target) {
			if (target instanceof TailedBeastRaidEntity || ChibakuTenseiSystem.isHeld(target)) {
				return;
			}
			Vector3d correction = DemonicIceMirrorShellGeometry.containmentCorrection(
					getMirrorCenterVec(), target.func_174813_aQ());
			if (correction.func_189985_c() <= 1.0E-10D) {
				return;
			}
			Vector3d next = target.func_213303_ch().func_178787_e(correction);
			target.func_213317_d(DemonicIceMirrorShellGeometry.containedMotion(
					target.func_213322_ci(), correction));
			if (target instanceof ServerPlayerEntity) {
				ServerPlayerEntity player = (ServerPlayerEntity) target;
				player.func_70634_a(next.field_72450_a, next.field_72448_b, next.field_72449_c);
			} else {
				target.func_70107_b(next.field_72450_a, next.field_72448_b, next.field_72449_c);
			}
			target.field_70133_I = true;
			target.field_70143_R = 0.0F;
		}

		private AxisAlignedBB getMirrorBounds() {
			return DemonicIceMirrorShellGeometry.bounds(getMirrorCenterVec());
		}

		@Override
		public AxisAlignedBB func_184177_bl() {
			return getMirrorBounds().func_186662_g(2.0D);
		}

		public AxisAlignedBB getCollisionBoundsForRegistry() {
			return getDurableBarrierSearchBounds();
		}

		/**
		 * Rendered up to 160 blocks away (25600 squared).
		 */
		public boolean func_70112_a(double distance) {
			return distance < 256.0D * 100.0D;
		}

		/**
		 * Recomputes part boxes only when the center changed; equals compares by value here.
		 */
		private void positionShellParts() {
			Vector3d center = getMirrorCenterVec();
			if (center.equals(positionedShellCenter)) {
				return;
			}
			positionedShellCenter = center;
			AxisAlignedBB[] bounds = DemonicIceMirrorShellGeometry.createShellBounds(getMirrorCenterVec());
			for (int i = 0; i < mirrorParts.length; i++) {
				mirrorParts[i].setPartBounds(bounds[i]);
			}
		}

		/**
		 * Returns a hit on the struck dome part, or null on a miss.
		 */
		public EntityRayTraceResult traceShell(Vector3d start, Vector3d end, double radius) {
			DemonicIceMirrorShellGeometry.Hit hit = DemonicIceMirrorShellGeometry.firstHit(
					getMirrorCenterVec(), start, end, radius, radius);
			return hit == null ? null : new EntityRayTraceResult(mirrorParts[hit.part], hit.point);
		}

		/**
		 * Only players get a message; other entities need no client update.
		 */
		private void syncContained(Entity entity, boolean captured) {
			if (entity instanceof ServerPlayerEntity) {
				DemonicIceMirrorsControlNetwork.sendContainment((ServerPlayerEntity) entity, this, captured);
			}
		}

		private Vector3d getOwnerAnchorVec() {
			Vector3d mirrorCenter = getMirrorCenterVec();
			return new Vector3d(mirrorCenter.field_72450_a,
					mirrorCenter.field_72448_b + DEMONIC_ICE_MIRRORS_HEIGHT + 0.15D,
					mirrorCenter.field_72449_c);
		}

		private double getDistanceSq(Entity entity, Vector3d position) {
			double dx = entity.func_226277_ct_() - position.field_72450_a;
			double dy = entity.func_226278_cu_() - position.field_72448_b;
			double dz = entity.func_226281_cx_() - position.field_72449_c;
			return dx * dx + dy * dy + dz * dz;
		}

		/**
		 * Validates first; the previous center becomes the old one, or the new one on the first
		 * call. The synced floats and controller position follow, and parts are relaid once they
		 * exist.
		 */
		private void setMirrorCenter(Vector3d center) {
			Vector3d safeCenter = requireFiniteVector(center, "Demonic Ice Mirrors center");
			if (this.center == null || this.center == Vector3d.field_186680_a) {
				previousCenter = safeCenter;
			} else {
				previousCenter = this.center;
			}
			this.center = safeCenter;
			field_70180_af.func_187227_b(CENTER_X, (float) safeCenter.field_72450_a);
			field_70180_af.func_187227_b(CENTER_Y, (float) safeCenter.field_72448_b);
			field_70180_af.func_187227_b(CENTER_Z, (float) safeCenter.field_72449_c);
			synchronizeControllerPositionToCenter();
			if (mirrorParts != null) {
				positionShellParts();
			}
		}

		/**
		 * Moves the controller only when it is off center by more than 1e-4 blocks (1e-8 squared)
		 * or at a non-finite position.
		 */
		private void synchronizeControllerPositionToCenter() {
			Vector3d mirrorCenter = getMirrorCenterVec();
			double dx = func_226277_ct_() - mirrorCenter.field_72450_a;
			double dy = func_226278_cu_() - mirrorCenter.field_72448_b;
			double dz = func_226281_cx_() - mirrorCenter.field_72449_c;
			if (!Double.isFinite(func_226277_ct_()) || !Double.isFinite(func_226278_cu_())
					|| !Double.isFinite(func_226281_cx_()) || dx * dx + dy * dy + dz * dz > 1.0E-8D) {
				func_70107_b(mirrorCenter.field_72450_a, mirrorCenter.field_72448_b,
						mirrorCenter.field_72449_c);
			}
		}

		// Accepts each distinct hit (type, source, context, amount) only once per game tick.
		private boolean claimDamage(DamageSource source, float amount) {
			long gameTime = field_70170_p.func_82737_E();
			if (gameTime != acceptedDamageTick) {
				acceptedDamageTick = gameTime;
				acceptedDamageKeys.clear();
			}
			Entity immediate = source.func_76364_f();
			Entity trueSource = source.func_76346_g();
			// Immediate source first, then the true source, else 0.
			int sourceId = immediate != null ? immediate.func_145782_y()
					: trueSource != null ? trueSource.func_145782_y() : 0;
			LivingEntity owner = getOwnerLiving();
			int contextId = ShinobiDamageFeedbackAttribution.getCurrentDamageContextIdentity(source,
					owner != null ? owner : this);
			// Example key: damage type, source id 42, context 7 and the amount's float bits. A
			// second identical hit in the same tick is refused; a hit with a different amount is
			// not.
			String key = source.func_76355_l() + ':' + sourceId + ':' + contextId + ':'
					+ Float.floatToIntBits(amount);
			return acceptedDamageKeys.add(key);
		}

		private void setMirrorHealth(float health) {
			field_70180_af.func_187227_b(HEALTH, requireMirrorHealth(health, "Demonic Ice Mirrors health"));
		}

		private LivingEntity getOwnerLiving() {
			LivingEntity owner = resolveOwnerLiving(field_70170_p, ownerId, ownerUuid);
			if (owner != null) {
				ownerId = owner.func_145782_y();
				field_70180_af.func_187227_b(OWNER_ID, ownerId);
			}
			return owner;
		}
	}

	/**
	 * Homing spike fired by the mirrors. The server steers it toward its target's center at 1.15
	 * blocks per tick, stops it at blocks, damages the target for 1 on contact and drops it after
	 * 8 ticks or once it moves away; every spike vanishes at age 20. A Kamui rift can relocate it,
	 * after which it picks a new target ahead or flies straight.
	 */
	public static class DemonicIceMirrorSpikeEntity extends Entity implements IEntityAdditionalSpawnData,
			ElementalJutsuEntity, KamuiRiftRelocatable {
		private static final DataParameter<Integer> OWNER_ID = EntityDataManager
				.func_187226_a(DemonicIceMirrorSpikeEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> TARGET_ID = EntityDataManager
				.func_187226_a(DemonicIceMirrorSpikeEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> VISUAL_SEED = EntityDataManager
				.func_187226_a(DemonicIceMirrorSpikeEntity.class, DataSerializers.field_187192_b);
		/**
		 * After a rift the spike waits up to 3 ticks. A new target must lie ahead by at least half
		 * its distance, a 60-degree cone around the heading.
		 */
		private static final int KAMUI_RIFT_HOLD_TICKS = 3;
		private static final double KAMUI_RIFT_MIN_FORWARD = 0.5;
		// squared client-side jump distance treated as a teleport that restarts the lifetime
		private static final double CLIENT_TELEPORT_DISTANCE_SQ = 1024.0;

		private UUID ownerUuid;
		private int ownerId = -1;
		private UUID targetUuid;
		private int targetId = -1;
		private int slot;
		private String requirementId;
		/**
		 * Resolved entities cached and revalidated on each use.
		 */
		private LivingEntity cachedOwner;
		private LivingEntity cachedTarget;
		/**
		 * Set once relocated; with no target UUID it means free flight.
		 */
		private boolean kamuiRiftRelocated;
		private int kamuiRiftHoldTicks;
		/**
		 * Client-side position of the previous tick; tracking starts after the first client tick.
		 */
		private Vector3d clientLastPosition = Vector3d.field_186680_a;
		private boolean clientPositionTracked;

		public DemonicIceMirrorSpikeEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(DEMONIC_ICE_MIRROR_SPIKE, world);
		}

		public DemonicIceMirrorSpikeEntity(EntityType<? extends DemonicIceMirrorSpikeEntity> type, World world) {
			super(type, world);
			this.field_70158_ak = true;
			this.func_189654_d(true);
		}

		/**
		 * Initial motion points at the target's center, 55% of its height up, at spike speed; a
		 * coincident origin falls back to +Z. The motion must pass requireSpikeMotion.
		 */
		public void configure(LivingEntity owner, LivingEntity target, Vector3d origin, int slot, String requirementId, int seed) {
			owner = requireEntityOwner(owner, "Demonic Ice Mirror spike configuration");
			target = requireEntityTarget(target, "Demonic Ice Mirror spike configuration");
			this.ownerId = owner.func_145782_y();
			this.ownerUuid = owner.func_110124_au();
			this.targetId = target.func_145782_y();
			this.targetUuid = target.func_110124_au();
			this.slot = requireNormalCombatSlot(slot, "Demonic Ice Mirror spike configuration");
			this.requirementId = IceJutsuCastHelper.requireRequirementId(requirementId, "Demonic Ice Mirror spike configuration");
			this.field_70180_af.func_187227_b(OWNER_ID, Integer.valueOf(this.ownerId));
			this.field_70180_af.func_187227_b(TARGET_ID, Integer.valueOf(this.targetId));
			this.field_70180_af.func_187227_b(VISUAL_SEED, Integer.valueOf(seed));
			Vector3d start = requireFiniteVector(origin == null ? this.func_213303_ch() : origin, "Demonic Ice Mirror spike configuration origin");
			this.func_70107_b(start.field_72450_a, start.field_72448_b, start.field_72449_c);
			Vector3d targetCenter = target.func_213303_ch().func_72441_c(0.0D, target.func_213302_cg() * 0.55D, 0.0D);
			this.func_213317_d(requireSpikeMotion(safeNormalize(targetCenter.func_178788_d(start), new Vector3d(0.0D, 0.0D, 1.0D)).func_186678_a(DEMONIC_ICE_MIRROR_SPIKE_SPEED),
					"Demonic Ice Mirror spike configuration motion"));
		}

		@Override
		protected void func_70088_a() {
			this.field_70180_af.func_187214_a(OWNER_ID, -1);
			this.field_70180_af.func_187214_a(TARGET_ID, -1);
			this.field_70180_af.func_187214_a(VISUAL_SEED, 1);
		}

		@Override
		public void func_70071_h_() {
			try (JutsuEffectContext.Scope ignored = JutsuEffectContext.enterNativeArea(this)) {
				if (JutsuEffectContext.cancelCurrentNativeArea(this)) {
					return;
				}
				super.func_70071_h_();
				this.field_70145_X = true;
				this.func_189654_d(true);
				this.field_70143_R = 0.0F;
				// Client-only teleport check, active once a previous client position exists.
				if (this.field_70170_p.field_72995_K && clientPositionTracked
						&& this.func_213303_ch().func_72436_e(clientLastPosition) > CLIENT_TELEPORT_DISTANCE_SQ) {
					this.field_70173_aa = 0;
				}
				if (this.field_70173_aa >= DEMONIC_ICE_MIRROR_SPIKE_LIFETIME_TICKS) {
					this.func_70106_y();
					return;
				}
				// Clients just move by the synced motion and record the position.
				if (this.field_70170_p.field_72995_K) {
					this.func_213315_a(MoverType.SELF, this.func_213322_ci());
					clientLastPosition = this.func_213303_ch();
					clientPositionTracked = true;
					return;
				}

				LivingEntity owner = getOwnerLiving();
				if (JutsuProjectileLifecycle.removeIfInvalid(this, owner)) {
					return;
				}
				// Held in place while a rift is pending, up to 3 ticks, then it proceeds.
				if (holdForKamuiRift()) {
					return;
				}
				LivingEntity target = getTargetLiving();
				// A relocated spike without a target searches every tick and flies straight until
				// one appears.
				if (kamuiRiftRelocated && targetUuid == null) {
					target = acquireKamuiRiftTarget(owner);
					if (target == null) {
						tickKamuiRiftUnlockedFlight();
						return;
					}
				}
				// An unresolved or no longer valid target ends the spike.
				if (target == null || !isValidTarget(owner, target)) {
					this.func_70106_y();
					return;
				}

				Vector3d start = this.func_213303_ch();
				Vector3d targetCenter = getTargetCenter(target);
				Vector3d desired = targetCenter.func_178788_d(start);
				// Re-aimed every tick unless already at the target center; the previous motion
				// direction is the normalize fallback.
				if (desired.func_189985_c() > 1.0E-4D) {
					this.func_213317_d(safeNormalize(desired, this.func_213322_ci()).func_186678_a(DEMONIC_ICE_MIRROR_SPIKE_SPEED));
				}
				Vector3d motion = this.func_213322_ci();
				if (motion.func_189985_c() < 1.0E-4D) {
					this.func_70106_y();
					return;
				}
				Vector3d end = start.func_178787_e(motion);
				if (JutsuProjectileLifecycle.removeIfDestinationInvalid(this, end)) {
					return;
				}
				if (holdForKamuiRift()) {
					return;
				}
				// A block hit places the spike at the hit point and removes it without damage.
				BlockRayTraceResult blockHit = this.field_70170_p.func_217299_a(new RayTraceContext(start, end, RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, this));
				if (blockHit != null && blockHit.func_216346_c() == RayTraceResult.Type.BLOCK) {
					this.func_70107_b(blockHit.func_216347_e().field_72450_a, blockHit.func_216347_e().field_72448_b, blockHit.func_216347_e().field_72449_c);
					this.func_70106_y();
					return;
				}
				this.func_213315_a(MoverType.SELF, motion);
				// Any contact ends the spike, whether or not damage went through.
				if (damageTargetOnPath(owner, target, start, this.func_213303_ch())) {
					return;
				}
				// Compares squared distances before and after the move; moving away means the
				// target was passed.
				double beforeDistanceSq = desired.func_189985_c();
				double afterDistanceSq = targetCenter.func_178788_d(this.func_213303_ch()).func_189985_c();
				if (this.field_70173_aa >= DEMONIC_ICE_MIRROR_SPIKE_MISS_TICKS || afterDistanceSq > beforeDistanceSq) {
					this.func_70106_y();
				}
			}
		}

		/**
		 * Only live spikes younger than 20 ticks can be rifted.
		 */
		@Override
		public boolean isKamuiRiftable() {
			return this.func_70089_S() && this.field_70173_aa < DEMONIC_ICE_MIRROR_SPIKE_LIFETIME_TICKS;
		}

		private boolean holdForKamuiRift() {
			if (!kamuiRiftRelocated && kamuiRiftHoldTicks < KAMUI_RIFT_HOLD_TICKS && KamuiRift.hasRifted(this)) {
				kamuiRiftHoldTicks++;
				return true;
			}
			return false;
		}

		/**
		 * Server only. Motion keeps the rift direction at spike speed, or the current heading when
		 * the direction is near zero; age restarts and the old target is dropped. If a target
		 * ahead is found, motion aims at it from the rift origin instead.
		 */
		@Override
		public boolean relocateForKamuiRift(LivingEntity caster, Vector3d origin, Vector3d direction, double speed) {
			if (this.field_70170_p.field_72995_K || !this.func_70089_S()) {
				return false;
			}
			Vector3d flight = safeNormalize(direction, safeNormalize(this.func_213322_ci(), new Vector3d(0.0D, 0.0D, 1.0D)));
			kamuiRiftRelocated = true;
			this.field_70173_aa = 0;
			setKamuiRiftTarget(null);
			this.func_213317_d(requireSpikeMotion(flight.func_186678_a(DEMONIC_ICE_MIRROR_SPIKE_SPEED), "Demonic Ice Mirror spike Kamui Rift motion"));
			LivingEntity target = acquireKamuiRiftTarget(caster);
			if (target != null) {
				this.func_213317_d(requireSpikeMotion(safeNormalize(getTargetCenter(target).func_178788_d(origin), flight).func_186678_a(DEMONIC_ICE_MIRROR_SPIKE_SPEED),
						"Demonic Ice Mirror spike Kamui Rift motion"));
			}
			return true;
		}

		/**
		 * Searches within reach = 1.15 × remaining miss ticks + 1, which is 10.2 blocks at age 0.
		 * Candidates must be within 60 degrees of the heading; the score is the squared sideways
		 * offset plus 5% of the squared distance. Example: a target 4 ahead and 1 aside scores 1 +
		 * 0.85 = 1.85; lowest wins.
		 */
		private LivingEntity acquireKamuiRiftTarget(LivingEntity owner) {
			if (owner == null) {
				return null;
			}
			Vector3d start = this.func_213303_ch();
			Vector3d heading = safeNormalize(this.func_213322_ci(), new Vector3d(0.0D, 0.0D, 1.0D));
			int ticksLeft = Math.max(1, DEMONIC_ICE_MIRROR_SPIKE_MISS_TICKS - this.field_70173_aa);
			double reach = DEMONIC_ICE_MIRROR_SPIKE_SPEED * ticksLeft + 1.0D;
			LivingEntity best = null;
			double bestScore = Double.MAX_VALUE;
			for (LivingEntity candidate : MultipartCombatTargets.livingEntities(this.field_70170_p, new AxisAlignedBB(start, start).func_186662_g(reach),
					entity -> isValidTarget(owner, entity))) {
				Vector3d toTarget = getTargetCenter(candidate).func_178788_d(start);
				double distanceSquared = toTarget.func_189985_c();
				if (distanceSquared < 1.0E-6D || distanceSquared > reach * reach) {
					continue;
				}
				double along = toTarget.func_72430_b(heading);
				if (along < KAMUI_RIFT_MIN_FORWARD * Math.sqrt(distanceSquared)) {
					continue;
				}
				double score = Math.max(0.0D, distanceSquared - along * along) + distanceSquared * 0.05D;
				if (score < bestScore) {
					bestScore = score;
					best = candidate;
				}
			}
			if (best != null) {
				setKamuiRiftTarget(best);
			}
			return best;
		}

		/**
		 * Keeps cache, UUID, id and the synced id in step; null clears them all, meaning free
		 * flight.
		 */
		private void setKamuiRiftTarget(LivingEntity target) {
			this.cachedTarget = target;
			this.targetUuid = target == null ? null : target.func_110124_au();
			this.targetId = target == null ? -1 : target.func_145782_y();
			this.field_70180_af.func_187227_b(TARGET_ID, Integer.valueOf(this.targetId));
		}

		/**
		 * Straight flight with the same destination and block checks as homing flight; it ends at
		 * 8 ticks of age.
		 */
		private void tickKamuiRiftUnlockedFlight() {
			Vector3d start = this.func_213303_ch();
			Vector3d motion = this.func_213322_ci();
			if (motion.func_189985_c() < 1.0E-4D) {
				this.func_70106_y();
				return;
			}
			Vector3d end = start.func_178787_e(motion);
			if (JutsuProjectileLifecycle.removeIfDestinationInvalid(this, end)) {
				return;
			}
			BlockRayTraceResult blockHit = this.field_70170_p.func_217299_a(new RayTraceContext(start, end, RayTraceContext.BlockMode.COLLIDER,
					RayTraceContext.FluidMode.NONE, this));
			if (blockHit != null && blockHit.func_216346_c() == RayTraceResult.Type.BLOCK) {
				this.func_70107_b(blockHit.func_216347_e().field_72450_a, blockHit.func_216347_e().field_72448_b, blockHit.func_216347_e().field_72449_c);
				this.func_70106_y();
				return;
			}
			this.func_213315_a(MoverType.SELF, motion);
			if (this.field_70173_aa >= DEMONIC_ICE_MIRROR_SPIKE_MISS_TICKS) {
				this.func_70106_y();
			}
		}

		/**
		 * Drawing direction: toward a live target, otherwise along the motion, otherwise +Z.
		 */
		public Vector3d getRenderMotion() {
			LivingEntity target = getTargetLiving();
			if (target != null && target.func_70089_S()) {
				return safeNormalize(getTargetCenter(target).func_178788_d(this.func_213303_ch()), this.func_213322_ci());
			}
			return safeNormalize(this.func_213322_ci(), new Vector3d(0.0D, 0.0D, 1.0D));
		}

		public int getVisualSeed() {
			return this.field_70180_af.func_187225_a(VISUAL_SEED);
		}

		@Override
		public Element getJutsuElement() {
			return Element.ICE;
		}

		@Override
		public UUID getJutsuOwnerUuid() {
			return ownerUuid;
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
		public IPacket<?> func_213297_N() {
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		/**
		 * Order must match readSpawnData. An unlocked relocated spike sends target id -1 and a
		 * false target flag; every other spike must have a target.
		 */
		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			UUID owner = requireOwnerUuid(ownerUuid, "Demonic Ice Mirror spike spawn data");
			UUID target = kamuiRiftRelocated && targetUuid == null
					? null
					: requireTargetUuid(targetUuid, "Demonic Ice Mirror spike spawn data");
			buffer.func_150787_b(requireEntityId(ownerId, "Demonic Ice Mirror spike spawn data owner id"));
			buffer.writeBoolean(true);
			buffer.func_179252_a(owner);
			buffer.func_150787_b(target == null ? -1 : requireEntityId(targetId, "Demonic Ice Mirror spike spawn data target id"));
			buffer.writeBoolean(target != null);
			if (target != null) {
				buffer.func_179252_a(target);
			}
			buffer.func_150787_b(requireNormalCombatSlot(slot, "Demonic Ice Mirror spike spawn data"));
			buffer.func_211400_a(IceJutsuCastHelper.requireRequirementId(requirementId, "Demonic Ice Mirror spike spawn data"), REQUIREMENT_ID_PACKET_MAX_LENGTH);
			buffer.func_150787_b(getVisualSeed());
			Vector3d motion = requireSpikeMotion(this.func_213322_ci(), "Demonic Ice Mirror spike spawn data motion");
			buffer.writeDouble(motion.field_72450_a);
			buffer.writeDouble(motion.field_72448_b);
			buffer.writeDouble(motion.field_72449_c);
			buffer.writeBoolean(kamuiRiftRelocated);
		}

		@Override
		public void readSpawnData(PacketBuffer buffer) {
			int readOwnerId = requireEntityId(buffer.func_150792_a(), "Demonic Ice Mirror spike spawn data owner id");
			UUID readOwnerUuid = readRequiredOwnerUuid(buffer, "Demonic Ice Mirror spike spawn data");
			int rawTargetId = buffer.func_150792_a();
			boolean readHasTarget = buffer.readBoolean();
			UUID readTargetUuid = readHasTarget ? requireTargetUuid(buffer.func_179253_g(), "Demonic Ice Mirror spike spawn data") : null;
			int readSlot = requireNormalCombatSlot(buffer.func_150792_a(), "Demonic Ice Mirror spike spawn data");
			String readRequirementId = IceJutsuCastHelper.requireRequirementId(buffer.func_150789_c(REQUIREMENT_ID_PACKET_MAX_LENGTH), "Demonic Ice Mirror spike spawn data");
			int readVisualSeed = buffer.func_150792_a();
			Vector3d readMotion = requireSpikeMotion(new Vector3d(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
					"Demonic Ice Mirror spike spawn data motion");
			boolean readKamuiRiftRelocated = buffer.readBoolean();
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Demonic Ice Mirror spike spawn data");
			int readTargetId = requireSpikeTargetId(rawTargetId, readHasTarget, readKamuiRiftRelocated, "Demonic Ice Mirror spike spawn data");
			ownerId = readOwnerId;
			ownerUuid = readOwnerUuid;
			targetId = readTargetId;
			targetUuid = readTargetUuid;
			slot = readSlot;
			requirementId = readRequirementId;
			kamuiRiftRelocated = readKamuiRiftRelocated;
			this.field_70180_af.func_187227_b(OWNER_ID, Integer.valueOf(ownerId));
			this.field_70180_af.func_187227_b(TARGET_ID, Integer.valueOf(targetId));
			this.field_70180_af.func_187227_b(VISUAL_SEED, Integer.valueOf(readVisualSeed));
			this.func_213317_d(readMotion);
		}

		/**
		 * The only target-less form accepted is a relocated spike with id -1; otherwise a target
		 * must be present with a non-negative id.
		 */
		private static int requireSpikeTargetId(int targetId, boolean hasTarget, boolean kamuiRiftRelocated, String source) {
			if (!hasTarget && kamuiRiftRelocated && targetId == -1) {
				return -1;
			}
			if (!hasTarget) {
				throw new IllegalStateException(source + " is missing jutsu target metadata.");
			}
			return requireEntityId(targetId, source + " target id");
		}

		/**
		 * KamuiRiftRelocated is optional and reads false when absent; a target id of -1 is
		 * accepted only for a relocated spike with no stored target.
		 */
		@Override
		protected void func_70037_a(CompoundNBT compound) {
			this.ownerId = requireEntityId(readRequiredSavedInt(compound, "OwnerId", "Demonic Ice Mirror spike saved data"), "Demonic Ice Mirror spike saved data owner id");
			this.ownerUuid = readOptionalSavedOwnerUuid(compound);
			this.kamuiRiftRelocated = compound.func_74767_n("KamuiRiftRelocated");
			this.targetUuid = readOptionalSavedTargetUuid(compound);
			int savedTargetId = readRequiredSavedInt(compound, "TargetId", "Demonic Ice Mirror spike saved data");
			this.targetId = kamuiRiftRelocated && targetUuid == null && savedTargetId == -1
					? -1
					: requireEntityId(savedTargetId, "Demonic Ice Mirror spike saved data target id");
			this.slot = requireNormalCombatSlot(readRequiredSavedInt(compound, "Slot", "Demonic Ice Mirror spike saved data"),
					"Demonic Ice Mirror spike saved data");
			this.requirementId = IceJutsuCastHelper.requireRequirementId(
					readRequiredSavedString(compound, "RequirementId", "Demonic Ice Mirror spike saved data"),
					"Demonic Ice Mirror spike saved data");
			this.field_70180_af.func_187227_b(OWNER_ID, Integer.valueOf(this.ownerId));
			this.field_70180_af.func_187227_b(TARGET_ID, Integer.valueOf(this.targetId));
			this.field_70180_af.func_187227_b(VISUAL_SEED,
					Integer.valueOf(readRequiredSavedInt(compound, "VisualSeed", "Demonic Ice Mirror spike saved data")));
			this.func_213317_d(requireSpikeMotion(
					readRequiredSavedVector(compound, "Motion", "Demonic Ice Mirror spike saved data"),
					"Demonic Ice Mirror spike saved data motion"));
		}

		@Override
		protected void func_213281_b(CompoundNBT compound) {
			compound.func_74768_a("OwnerId", requireEntityId(ownerId, "Demonic Ice Mirror spike saved data owner id"));
			if (ownerUuid != null)
				compound.func_186854_a("Owner", ownerUuid);
			// Mirrors the loader's rule: only an unlocked relocated spike may store -1 as its
			// target id.
			boolean unlockedKamuiRift = kamuiRiftRelocated && targetUuid == null;
			compound.func_74768_a("TargetId", unlockedKamuiRift ? -1
					: requireEntityId(targetId, "Demonic Ice Mirror spike saved data target id"));
			if (targetUuid != null)
				compound.func_186854_a("Target", targetUuid);
			if (kamuiRiftRelocated)
				compound.func_74757_a("KamuiRiftRelocated", true);
			compound.func_74768_a("Slot", requireNormalCombatSlot(slot, "Demonic Ice Mirror spike saved data"));
			compound.func_74778_a("RequirementId", IceJutsuCastHelper.requireRequirementId(requirementId, "Demonic Ice Mirror spike saved data"));
			compound.func_74768_a("VisualSeed", getVisualSeed());
			Vector3d motion = requireSpikeMotion(this.func_213322_ci(), "Demonic Ice Mirror spike saved data motion");
			compound.func_74780_a("MotionX", motion.field_72450_a);
			compound.func_74780_a("MotionY", motion.field_72448_b);
			compound.func_74780_a("MotionZ", motion.field_72449_c);
		}

		@Override
		public AxisAlignedBB func_184177_bl() {
			return this.func_174813_aQ().func_186662_g(2.0D);
		}

		/**
		 * Contact means the start point lies in the target's box grown by 0.42, or this tick's
		 * movement segment crosses it. The hurt cooldown is cleared for the 1-damage hit and
		 * restored if refused; the spike is removed either way.
		 */
		private boolean damageTargetOnPath(LivingEntity owner, LivingEntity target, Vector3d start, Vector3d end) {
			if (target == null || !isValidTarget(owner, target)) {
				return false;
			}
			AxisAlignedBB targetBounds = target.func_174813_aQ().func_186662_g(0.42D);
			if (!targetBounds.func_72318_a(start) && !targetBounds.func_216365_b(start, end).isPresent()) {
				return false;
			}
			int previousHurtResistantTime = target.field_70172_ad;
			target.field_70172_ad = 0;
			boolean damaged = target.func_70097_a(ElementalJutsuDamage.forRequirement(requirementId, owner), 1.0F);
			if (!damaged) {
				target.field_70172_ad = previousHurtResistantTime;
				this.func_70106_y();
				return true;
			}
			this.func_70106_y();
			return true;
		}

		private static Vector3d getTargetCenter(LivingEntity target) {
			return target.func_213303_ch().func_72441_c(0.0D, target.func_213302_cg() * 0.55D, 0.0D);
		}

		/**
		 * The cached owner is reused while alive, in this world and matching the UUID; otherwise
		 * the usual resolve runs, and the synced id is rewritten only when it changed.
		 */
		private LivingEntity getOwnerLiving() {
			if (cachedOwner != null && cachedOwner.func_70089_S() && cachedOwner.field_70170_p == field_70170_p
					&& ownerUuid != null && ownerUuid.equals(cachedOwner.func_110124_au())) {
				return cachedOwner;
			}
			LivingEntity owner = IceJutsuEntities.resolveOwnerLiving(field_70170_p, ownerId, ownerUuid);
			if (owner != null) {
				cachedOwner = owner;
				// Keep the synced id in step with the resolved owner
				if (ownerId != owner.func_145782_y()) {
					ownerId = owner.func_145782_y();
					field_70180_af.func_187227_b(OWNER_ID, ownerId);
				}
			}
			return owner;
		}

		/**
		 * Resolution order: cache, entity id with a UUID match, then on the server a UUID lookup,
		 * which also refreshes the synced target id.
		 */
		private LivingEntity getTargetLiving() {
			if (targetUuid == null) {
				return null;
			}
			if (cachedTarget != null && cachedTarget.func_70089_S() && cachedTarget.field_70170_p == field_70170_p
					&& targetUuid.equals(cachedTarget.func_110124_au())) {
				return cachedTarget;
			}
			Entity byId = targetId < 0 ? null : field_70170_p.func_73045_a(targetId);
			if (byId instanceof LivingEntity && targetUuid.equals(byId.func_110124_au()) && byId.func_70089_S()) {
				cachedTarget = (LivingEntity) byId;
				return cachedTarget;
			}
			if (!field_70170_p.field_72995_K && field_70170_p instanceof ServerWorld) {
				Entity byUuid = ((ServerWorld) field_70170_p).func_217461_a(targetUuid);
				if (byUuid instanceof LivingEntity && byUuid.func_70089_S()) {
					cachedTarget = (LivingEntity) byUuid;
					if (targetId != byUuid.func_145782_y()) {
						targetId = byUuid.func_145782_y();
						field_70180_af.func_187227_b(TARGET_ID, targetId);
					}
					return cachedTarget;
				}
			}
			return null;
		}
	}

	/**
	 * Casts a 25-block ray from the eyes along the look vector, falling back to a slightly
	 * downward +Z direction when the look vector is near zero. A block hit becomes a surface; if
	 * that fails or nothing is hit, a floor is searched from 4 above to 12 below the hit or ray
	 * end. Returns null if none is found.
	 */
	static SurfaceTarget resolveAimedSurface(LivingEntity owner) {
		if (owner == null || owner.field_70170_p == null) {
			return null;
		}
		Vector3d eye = owner.func_174824_e(1.0F);
		Vector3d fallbackLook = new Vector3d(0.0d, -0.16d, 1.0d);
		Vector3d direction = safeNormalize(owner.func_70040_Z(), fallbackLook);
		Vector3d end = eye.func_178787_e(direction.func_186678_a(ICE_SPEAR_RANGE));
		RayTraceContext context = new RayTraceContext(eye, end,
				RayTraceContext.BlockMode.COLLIDER,
				RayTraceContext.FluidMode.NONE, owner);
		BlockRayTraceResult rayTrace = owner.field_70170_p.func_217299_a(context);
		if (rayTrace != null && rayTrace.func_216346_c() == RayTraceResult.Type.BLOCK) {
			SurfaceTarget hitSurface = surfaceFromBlockHit(owner.field_70170_p, rayTrace);
			if (hitSurface != null) {
				return hitSurface;
			}
		}
		Vector3d fallbackPoint = rayTrace != null && rayTrace.func_216346_c() == RayTraceResult.Type.BLOCK
				? rayTrace.func_216347_e() : end;
		Vector3d supportedFloor = snapToFloor(owner.field_70170_p, fallbackPoint, 4, 12);
		return supportedFloor == null ? null : new SurfaceTarget(supportedFloor, false);
	}

	/**
	 * A top-face hit gives a floor at the block's top, at the hit's x and z; a bottom-face hit
	 * gives a ceiling at the block's lower edge. Side hits, or faces without open space beyond,
	 * snap to a floor from 3 above to 10 below the hit.
	 */
	private static SurfaceTarget surfaceFromBlockHit(World world, BlockRayTraceResult rayTrace) {
		BlockPos pos = rayTrace.func_216350_a();
		Direction face = rayTrace.func_216354_b();
		Vector3d hitVec = rayTrace.func_216347_e();
		if (face == Direction.UP) {
			BlockPos above = pos.func_177984_a();
			if (isValidFloorSupport(world, pos, above)) {
				return new SurfaceTarget(new Vector3d(hitVec.field_72450_a, above.func_177956_o(), hitVec.field_72449_c), false);
			}
		} else if (face == Direction.DOWN) {
			BlockPos below = pos.func_177977_b();
			if (isValidCeilingSupport(world, pos, below)) {
				return new SurfaceTarget(new Vector3d(hitVec.field_72450_a, pos.func_177956_o(), hitVec.field_72449_c), true);
			}
		}
		Vector3d snappedFloor = snapToFloor(world, hitVec, 3, 10);
		return snappedFloor == null ? null : new SurfaceTarget(snappedFloor, false);
	}

	/**
	 * Scans downward and the first match wins, so the highest floor in range is chosen. Example:
	 * start y 70.4 with ranges 3 and 8 scans y = 73 down to 62 and returns the first y whose block
	 * below is solid and whose own cell is open, keeping x and z. Ranges below 1 count as 1.
	 */
	static Vector3d snapToFloor(World world, Vector3d start, int upRange, int downRange) {
		if (world == null || start == null) {
			return null;
		}
		int baseX = MathHelper.func_76128_c(start.field_72450_a);
		int baseZ = MathHelper.func_76128_c(start.field_72449_c);
		int startY = MathHelper.func_76128_c(start.field_72448_b) + Math.max(1, upRange);
		int endY = MathHelper.func_76128_c(start.field_72448_b) - Math.max(1, downRange);
		for (int y = startY; y >= endY; --y) {
			BlockPos support = new BlockPos(baseX, y - 1, baseZ);
			BlockPos space = new BlockPos(baseX, y, baseZ);
			if (isValidFloorSupport(world, support, space)) {
				return new Vector3d(start.field_72450_a, y, start.field_72449_c);
			}
		}
		return null;
	}

	/**
	 * Both positions must be loaded; the support must not be air and must have a non-empty
	 * collision shape, while the space above must have an empty one.
	 */
	static boolean isValidFloorSupport(World world, BlockPos support, BlockPos space) {
		if (world == null || !world.func_175667_e(support) || !world.func_175667_e(space)
				|| world.func_175623_d(support)) {
			return false;
		}
		BlockState supportState = world.func_180495_p(support);
		BlockState spaceState = world.func_180495_p(space);
		return !supportState.func_196952_d(world, support).func_197766_b()
				&& spaceState.func_196952_d(world, space).func_197766_b();
	}

	/**
	 * The same test as for floors, with the open space below the ceiling block.
	 */
	private static boolean isValidCeilingSupport(World world, BlockPos ceilingBlock, BlockPos space) {
		if (world == null || !world.func_175667_e(ceilingBlock) || !world.func_175667_e(space)
				|| world.func_175623_d(ceilingBlock)) {
			return false;
		}
		BlockState ceilingState = world.func_180495_p(ceilingBlock);
		BlockState spaceState = world.func_180495_p(space);
		return !ceilingState.func_196952_d(world, ceilingBlock).func_197766_b()
				&& spaceState.func_196952_d(world, space).func_197766_b();
	}

	/**
	 * Rejects null, dead, the owner itself, targets skipped by collision rules, targets the owner
	 * may not affect, teammates, village PvP protection (which also notifies) and blocked NPC
	 * interactions, and spectator players. A null owner skips the owner-based checks but not the
	 * NPC check.
	 */
	static boolean isValidTarget(LivingEntity owner, LivingEntity target) {
		if (target == null || !target.func_70089_S() || target == owner) {
			return false;
		}
		if (JutsuCollisionRules.shouldSkipDirectTarget(owner, target)) {
			return false;
		}
		if (owner != null && !ClanMissionSystem.canAffect(owner, target)) {
			return false;
		}
		if (owner != null && owner.func_184191_r(target)
				|| owner != null
						&& ShinobiPartyRelations
								.shouldBlockVillagePvpProtectionAndNotify(owner, target)
				|| ShinobiNpcFriendlyFireSystem.shouldBlockNpcInteraction(owner, target)) {
			return false;
		}
		return !(target instanceof PlayerEntity) || !((PlayerEntity) target).func_175149_v();
	}

	/**
	 * Capture uses exactly the target rules, so anything the mirror may hit can be trapped.
	 */
	private static boolean isBoundaryCandidate(LivingEntity owner, LivingEntity target) {
		return isValidTarget(owner, target);
	}

	/**
	 * Argument checks throw IllegalArgumentException; the state checks below throw
	 * IllegalStateException with the given context.
	 */
	static LivingEntity requireEntityOwner(LivingEntity owner, String jutsuName) {
		if (owner == null) {
			throw new IllegalArgumentException(jutsuName + " requires a jutsu owner.");
		}
		return owner;
	}

	static LivingEntity requireEntityTarget(LivingEntity target, String jutsuName) {
		if (target == null) {
			throw new IllegalArgumentException(jutsuName + " requires a jutsu target.");
		}
		return target;
	}

	static UUID requireOwnerUuid(UUID owner, String context) {
		if (owner == null) {
			throw new IllegalStateException(context + " is missing jutsu owner metadata.");
		}
		return owner;
	}

	/**
	 * Packets carry a presence flag before each UUID; a false flag is rejected.
	 */
	static UUID readRequiredOwnerUuid(PacketBuffer buffer, String context) {
		if (!buffer.readBoolean()) {
			throw new IllegalStateException(context + " is missing jutsu owner metadata.");
		}
		return requireOwnerUuid(buffer.func_179253_g(), context);
	}

	static UUID readRequiredTargetUuid(PacketBuffer buffer, String context) {
		if (!buffer.readBoolean()) {
			throw new IllegalStateException(context + " is missing jutsu target metadata.");
		}
		return requireTargetUuid(buffer.func_179253_g(), context);
	}

	static UUID readRequiredSavedOwnerUuid(CompoundNBT tag, String context) {
		if (!tag.func_186855_b("Owner")) {
			throw new IllegalStateException(context + " is missing jutsu owner metadata.");
		}
		return tag.func_186857_a("Owner");
	}

	/**
	 * Builds the client patch with the type the packet names, so a falling patch arrives as the
	 * falling type; any other type id throws.
	 */
	private static IceSpikePatchEntity createIceSpikePatchClient(FMLPlayMessages.SpawnEntity packet, World world) {
		EntityType<?> type = Registry.field_212629_r.func_148745_a(packet.getTypeId());
		if (type == ICE_SPIKE_PATCH || type == ICE_SPIKE_FALLING_PATCH) {
			return new IceSpikePatchEntity((EntityType<? extends IceSpikePatchEntity>) type, world);
		}
		throw new IllegalArgumentException("Ice Spike patch received an unexpected entity type id: "
				+ packet.getTypeId());
	}

	static UUID readOptionalSavedOwnerUuid(CompoundNBT tag) {
		return tag != null && tag.func_186855_b("Owner") ? tag.func_186857_a("Owner") : null;
	}

	static UUID readOptionalSavedTargetUuid(CompoundNBT tag) {
		return tag != null && tag.func_186855_b("Target") ? tag.func_186857_a("Target") : null;
	}

	static UUID readRequiredSavedTargetUuid(CompoundNBT tag, String context) {
		if (!tag.func_186855_b("Target")) {
			throw new IllegalStateException(context + " is missing jutsu target metadata.");
		}
		return tag.func_186857_a("Target");
	}

	/**
	 * Any numeric tag type is accepted and read as an int.
	 */
	static int readRequiredSavedInt(CompoundNBT tag, String key, String context) {
		if (!tag.func_150297_b(key, TAG_ANY_NUMERIC)) {
			throw new IllegalStateException(context + " is missing numeric field " + key + ".");
		}
		return tag.func_74762_e(key);
	}

	static float readRequiredSavedFloat(CompoundNBT tag, String key, String context) {
		if (!tag.func_150297_b(key, TAG_ANY_NUMERIC)) {
			throw new IllegalStateException(context + " is missing numeric field " + key + ".");
		}
		float value = tag.func_74760_g(key);
		if (!Float.isFinite(value)) {
			throw new IllegalStateException(context + " has non-finite numeric field " + key + ".");
		}
		return value;
	}

	static double readRequiredSavedDouble(CompoundNBT tag, String key, String context) {
		if (!tag.func_150297_b(key, TAG_ANY_NUMERIC)) {
			throw new IllegalStateException(context + " is missing numeric field " + key + ".");
		}
		double value = tag.func_74769_h(key);
		if (!Double.isFinite(value)) {
			throw new IllegalStateException(context + " has non-finite numeric field " + key + ".");
		}
		return value;
	}

	static boolean readRequiredSavedBoolean(CompoundNBT tag, String key, String context) {
		if (!tag.func_150297_b(key, TAG_BYTE)) {
			throw new IllegalStateException(context + " is missing boolean field " + key + ".");
		}
		return tag.func_74767_n(key);
	}

	static String readRequiredSavedString(CompoundNBT tag, String key, String context) {
		if (!tag.func_150297_b(key, TAG_STRING)) {
			throw new IllegalStateException(context + " is missing string field " + key + ".");
		}
		return tag.func_74779_i(key);
	}

	/**
	 * Vectors are stored as prefixX, prefixY and prefixZ doubles; all three are required and must
	 * be finite.
	 */
	static Vector3d readRequiredSavedVector(CompoundNBT tag, String prefix, String context) {
		return requireFiniteVector(new Vector3d(readRequiredSavedDouble(tag, prefix + "X", context),
				readRequiredSavedDouble(tag, prefix + "Y", context),
				readRequiredSavedDouble(tag, prefix + "Z", context)),
				context + " vector " + prefix);
	}

	/**
	 * True when any single component is present, so partial vectors are caught.
	 */
	static boolean hasAnyVectorField(CompoundNBT tag, String prefix) {
		return tag.func_74764_b(prefix + "X") || tag.func_74764_b(prefix + "Y")
				|| tag.func_74764_b(prefix + "Z");
	}

	/**
	 * Accepts 0 and up.
	 */
	static int requireEntityId(int entityId, String context) {
		if (entityId < 0) {
			throw new IllegalStateException(context + " has invalid entity id " + entityId + ".");
		}
		return entityId;
	}

	static int requireOptionalPositiveEntityId(int entityId, String context) {
		if (entityId != -1 && entityId <= 0) {
			throw new IllegalStateException(context + " has invalid entity id " + entityId + ".");
		}
		return entityId;
	}

	/**
	 * Tiers 0 to 3; 0 means unupgraded.
	 */
	static int requireKekkeiTier(int tier, String context) {
		if (tier < 0 || tier > 3) {
			throw new IllegalStateException(context + " has invalid Kekkei Jutsu upgrade tier " + tier + ".");
		}
		return tier;
	}

	/**
	 * Slot 0 is allowed alongside the build system's normal slots.
	 */
	static int requireNormalCombatSlot(int slot, String context) {
		if (slot != 0 && !ShinobiBuildSystem.isNormalSlot(slot)) {
			throw new IllegalStateException(context + " has invalid jutsu slot " + slot + ".");
		}
		return slot;
	}

	static int requireChannelHeldTicks(int heldTicks, String context) {
		if (heldTicks < 0 || heldTicks > ICE_SPEAR_MAX_CHANNEL_TICKS) {
			throw new IllegalStateException(context + " has invalid held tick count " + heldTicks + ".");
		}
		return heldTicks;
	}

	static int requirePatchTicksSinceRefresh(int ticksSinceRefresh, String context) {
		if (ticksSinceRefresh < 0 || ticksSinceRefresh > ICE_SPEAR_PATCH_LIFETIME_TICKS) {
			throw new IllegalStateException(context + " has invalid refresh tick count " + ticksSinceRefresh + ".");
		}
		return ticksSinceRefresh;
	}

	static int readPatchTicksSinceRefresh(int ticksSinceRefresh, String context) {
		// A stored count one past the limit is clamped back to the limit
		if (ticksSinceRefresh == 141) {
			return ICE_SPEAR_PATCH_LIFETIME_TICKS;
		}
		return requirePatchTicksSinceRefresh(ticksSinceRefresh, context);
	}

	static int requirePatchVisualAge(int visualAge, String context) {
		if (visualAge < 0 || visualAge > ICE_SPEAR_PATCH_LIFETIME_TICKS) {
			throw new IllegalStateException(context + " has invalid visual age tick count " + visualAge + ".");
		}
		return visualAge;
	}

	static int readPatchVisualAge(int visualAge, String context) {
		if (visualAge == 141) {
			return ICE_SPEAR_PATCH_LIFETIME_TICKS;
		}
		return requirePatchVisualAge(visualAge, context);
	}

	// Spreads contact scans over alternate ticks by entity id parity
	static boolean shouldScanStationaryContacts(int entityId, long gameTime) {
		// Example: entity 7, which is odd, scans on odd game ticks and entity 8 on even ones.
		return (entityId & 1) == ((int) gameTime & 1);
	}

	static int requireFallingTicks(int fallingTicks, String context) {
		if (fallingTicks < 0 || fallingTicks > ICE_SPEAR_FALLING_MAX_TICKS) {
			throw new IllegalStateException(context + " has invalid falling tick count " + fallingTicks + ".");
		}
		return fallingTicks;
	}

	/**
	 * The lifetime is checked first, so a bad cap throws with the lifetime context.
	 */
	static int requireMirrorActiveTicks(int activeTicks, int maxLifetimeTicks, String context) {
		if (activeTicks < 0 || activeTicks > requireMirrorLifetimeTicks(maxLifetimeTicks, context + " lifetime")) {
			throw new IllegalStateException(context + " has invalid active tick count " + activeTicks + ".");
		}
		return activeTicks;
	}

	static int requireMirrorLifetimeTicks(int maxLifetimeTicks, String context) {
		if (maxLifetimeTicks < 1 || maxLifetimeTicks > DEMONIC_ICE_MIRRORS_LIFETIME_TICKS) {
			throw new IllegalStateException(context + " has invalid lifetime tick count " + maxLifetimeTicks + ".");
		}
		return maxLifetimeTicks;
	}

	/**
	 * Legacy bounds allow lifetimes up to 600 so older saves can load before clamping.
	 */
	static int requireLegacyMirrorLifetimeTicks(int maxLifetimeTicks, String context) {
		if (maxLifetimeTicks < 1 || maxLifetimeTicks > DEMONIC_ICE_MIRRORS_LEGACY_LIFETIME_TICKS) {
			throw new IllegalStateException(context + " has invalid legacy lifetime tick count " + maxLifetimeTicks + ".");
		}
		return maxLifetimeTicks;
	}

	static int requireLegacyMirrorActiveTicks(int activeTicks, int savedMaxLifetimeTicks, String context) {
		int lifetime = requireLegacyMirrorLifetimeTicks(savedMaxLifetimeTicks, context + " lifetime");
		if (activeTicks < 0 || activeTicks > lifetime) {
			throw new IllegalStateException(context + " has invalid legacy active tick count " + activeTicks + ".");
		}
		return activeTicks;
	}

	/**
	 * Accepts 0 to 1024.
	 */
	static int requireMirrorVolleyCursor(int volleyCursor, String context) {
		if (volleyCursor < 0 || volleyCursor > 1024) {
			throw new IllegalStateException(context + " has invalid volley cursor " + volleyCursor + ".");
		}
		return volleyCursor;
	}

	static float requireMirrorHealth(float mirrorHealth, String context) {
		if (!Float.isFinite(mirrorHealth) || mirrorHealth < 0.0f
				|| mirrorHealth > DEMONIC_ICE_MIRRORS_MAX_HEALTH) {
			throw new IllegalStateException(context + " has invalid mirror health " + mirrorHealth + ".");
		}
		return mirrorHealth;
	}

	static Vector3d requireFiniteVector(Vector3d vec, String context) {
		if (vec == null || !Double.isFinite(vec.field_72450_a)
				|| !Double.isFinite(vec.field_72448_b)
				|| !Double.isFinite(vec.field_72449_c)) {
			throw new IllegalStateException(context + " has non-finite vector data.");
		}
		return vec;
	}

	/**
	 * Rejects speeds below 0.001 (1e-6 squared) and above 2.3, twice the spike speed.
	 */
	static Vector3d requireSpikeMotion(Vector3d motion, String context) {
		Vector3d vec = requireFiniteVector(motion, context);
		double speedSq = vec.func_189985_c();
		double maxSpeedSq = DEMONIC_ICE_MIRROR_SPIKE_SPEED * DEMONIC_ICE_MIRROR_SPIKE_SPEED;
		if (speedSq < 1.0E-6d || speedSq > maxSpeedSq * 4.0d) {
			throw new IllegalStateException(context + " has invalid spike motion vector.");
		}
		return vec;
	}

	static SurfaceTarget requireSurfaceTarget(SurfaceTarget surface, String context) {
		if (surface == null) {
			throw new IllegalStateException(context + " is missing surface target metadata.");
		}
		requireFiniteVector(surface.center, context + " center");
		return surface;
	}

	/**
	 * A null UUID resolves to nothing. On the server the UUID lookup wins; otherwise, or if it
	 * finds nothing, the entity with the stored id counts only when its UUID matches, and then
	 * still passes the live-owner check.
	 */
	static LivingEntity resolveOwnerLiving(World world, int ownerId, UUID ownerUuid) {
		if (ownerUuid == null) {
			return null;
		}
		if (world instanceof ServerWorld) {
			LivingEntity ownerByUuid = JutsuOwnerLifecycle.findLiveLivingOwner((ServerWorld) world, ownerUuid);
			if (ownerByUuid != null) {
				return ownerByUuid;
			}
		}
		Entity byId = world == null || ownerId < 0 ? null : world.func_73045_a(ownerId);
		UUID byIdUuid = byId == null ? null : byId.func_110124_au();
		if (!ownerUuid.equals(byIdUuid)) {
			return null;
		}
		return JutsuOwnerLifecycle.getLiveLivingOwner(world, byId);
	}

	static UUID requireTargetUuid(UUID targetUuid, String context) {
		if (targetUuid == null) {
			throw new IllegalStateException(context + " is missing jutsu target metadata.");
		}
		return targetUuid;
	}

	/**
	 * Vectors shorter than 0.001 use the normalized fallback, or +Z when the fallback is null too.
	 */
	static Vector3d safeNormalize(Vector3d source, Vector3d fallback) {
		if (source == null || source.func_189985_c() < 1.0E-6d) {
			return fallback == null ? new Vector3d(0.0d, 0.0d, 1.0d) : fallback.func_72432_b();
		}
		return source.func_72432_b();
	}

	/**
	 * Ignores height; used by patch reuse.
	 */
	private static double horizontalDistanceSq(Vector3d a, Vector3d b) {
		double dx = a.field_72450_a - b.field_72450_a;
		double dz = a.field_72449_c - b.field_72449_c;
		return dx * dx + dz * dz;
	}

}
