/*
 * Builds six entity types for two ice techniques and checks their spawn packets and saved NBT with
 * shared static helpers. IceSpikeChannelEntity follows its owner's aim. Every 6 ticks it charges
 * chakra and places or refreshes an IceSpikePatchEntity. Ground patches register with
 * SpikeFieldContactScheduler and expose applyStationaryContact for hits; ceiling patches hang,
 * fall and shatter. DemonicIceMirrorsEntity pins its owner above a five-part shell, keeps living
 * entities inside and pays upkeep. It also duels overlapping mirrors and fires
 * DemonicIceMirrorSpikeEntity volleys at trapped targets. Owned entities need configure on the
 * server before spawning, and patch hits share one last-hit tick in each target's persistent data.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.renderer.IceDragonRenderer;
import net.mcreator.iceeramen.entity.renderer.IceJutsuEntityRenderer;
import net.mcreator.iceeramen.entity.renderer.IceNeedlesRenderer;
import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.mcreator.iceeramen.systems.progression.StatusController;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.block.BlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.MoverType;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.network.play.server.SPlaySoundEffectPacket;
import net.minecraft.util.DamageSource;
import net.minecraft.util.Direction;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.registry.Registry;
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
 * The constructor and initElements tie this element to IceeramenModElements; everything else is
 * the nested entity classes and the static helpers they share.
 */
@IceeramenModElements.ModElement.Tag
public class IceJutsuEntities extends IceeramenModElements.ModElement {
	/**
	 * requireNormalCombatSlot accepts this slot value even when ShinobiBuildSystem.isNormalSlot
	 * rejects it, so entities configured with slot 0 still pass every spawn-data and save-data
	 * slot check.
	 */
	private static final int NPC_COMBAT_SLOT = 0;
	/**
	 * Upper bound on the requirement id string written with func_211400_a and read with
	 * func_150789_c. Both sides use this constant, so changing it changes the wire format of every
	 * owned entity here.
	 */
	private static final int REQUIREMENT_ID_PACKET_MAX_LENGTH = 128;

	public static final double ICE_SPEAR_START_COST = 75.0;
	/**
	 * Chakra charged per channel pulse after the first. Pulses fall at held ticks 0, 6, ..., 156,
	 * which is 27 pulses with 26 of them charged, so a full 160-tick channel costs at most 39
	 * chakra in upkeep.
	 */
	public static final double ICE_SPEAR_PULSE_COST = 1.5;
	/**
	 * Hard cap on channel length. finish clamps held ticks to it, and requireChannelHeldTicks
	 * rejects larger values in spawn data and saves, so raising it also raises the largest count
	 * those checks accept.
	 */
	public static final int ICE_SPEAR_MAX_CHANNEL_TICKS = 160;
	/**
	 * Shorter limit used when ClanMissionSystem.isItachiAnbuProjectile is true for the channel. At
	 * 36 held ticks that channel finishes even if no stop was requested.
	 */
	private static final int ITACHI_ANBU_ICE_SPEAR_CHANNEL_TICKS = 36;
	/**
	 * Pulse spacing. Re-aiming, upkeep and patch placement run only when heldTicks is a multiple
	 * of this value, which is also the exponent in ICE_SPEAR_PULSE_TARGET_BLEND.
	 */
	public static final int ICE_SPEAR_PULSE_INTERVAL_TICKS = 6;
	/**
	 * finish adds the clamped held ticks to this base, so cooldowns run from 81 (one held tick) to
	 * 240 (160 held ticks); 240 equals ICE_SPEAR_MAX_COOLDOWN_TICKS.
	 */
	public static final int ICE_SPEAR_BASE_COOLDOWN_TICKS = 80;
	public static final int ICE_SPEAR_MAX_COOLDOWN_TICKS = 240;
	/**
	 * Length of the ray resolveAimedSurface casts from the owner's eye along the look direction.
	 */
	public static final double ICE_SPEAR_RANGE = 25.0;
	/**
	 * Horizontal radius of a patch. Damage first needs a square box of this half width and then a
	 * circular dx*dx+dz*dz test, so the corners of the box never hit.
	 */
	public static final double ICE_SPEAR_RADIUS = 3.0;
	/**
	 * Vertical reach of a patch. Ground patches hit up to this far above their center and falling
	 * patches up to this far below it; hasFallingImpact probes the block this far under the
	 * center.
	 */
	public static final double ICE_SPEAR_VERTICAL_RANGE = 3.25;
	public static final float ICE_SPEAR_DAMAGE = 5.0F;
	/**
	 * Damage for hits from falling ceiling patches, used by damageContacts when falling is true.
	 * Ground hits and scheduler contacts use ICE_SPEAR_DAMAGE.
	 */
	public static final float FALLING_ICE_SPEAR_DAMAGE = 8.0F;
	/**
	 * Slow duration passed to StatusController.applyMovementSlow on each landed patch hit. The
	 * amplifier is 3 for falling hits and 2 otherwise.
	 */
	public static final int ICE_SPEAR_SLOW_TICKS = 35;
	/**
	 * Ground patch lifetime, counted from the last refresh. Each channel pulse that reuses the
	 * patch resets it, so a patch under a steady aim can outlast this value.
	 */
	public static final int ICE_SPEAR_PATCH_LIFETIME_TICKS = 140;
	/**
	 * Final stretch of the lifetime in which getSinkProgress rises from 0 to 1. It stays 0 until
	 * age 110; age 125 gives (125 - 110) / 30 = 0.5, and age 140 gives 1.
	 */
	public static final int ICE_SPEAR_PATCH_SINK_TICKS = 30;
	/**
	 * Minimum game-time gap between patch hits on one target. The last hit is stored in the
	 * target's persistent data, so the gap holds across all patches and both damage paths.
	 */
	public static final int ICE_SPEAR_PATCH_HIT_COOLDOWN_TICKS = 12;
	/**
	 * Number of updates a ceiling patch waits, registered and counting ticksSinceRefresh.
	 * beginFalling runs on the update after that.
	 */
	public static final int ICE_SPEAR_CEILING_TELEGRAPH_TICKS = 14;
	/**
	 * Falling cap. fallingTicks stops here, reaching it forces an impact, and requireFallingTicks
	 * rejects larger values in spawn data and saves.
	 */
	public static final int ICE_SPEAR_FALLING_MAX_TICKS = 80;
	public static final int ICE_SPEAR_SHATTER_PARTICLE_COUNT = 32;
	/**
	 * IceSpikeShatterEntity ends itself once its age reaches this value.
	 */
	public static final int ICE_SPEAR_SHATTER_LIFETIME_TICKS = 34;
	/**
	 * Downward acceleration added on each falling update, before 0.98 horizontal drag and a -1.45
	 * vertical floor. Starting at -0.12, vertical speed goes -0.185, -0.25, -0.315 and so on.
	 */
	public static final double ICE_SPEAR_FALL_GRAVITY = 0.065;
	/**
	 * Reuse radius for patches. A patch centered within this horizontal distance of the new target
	 * is refreshed instead of a new one being spawned; the box search also allows 1.5 vertically.
	 */
	public static final double ICE_SPEAR_PATCH_REFRESH_DISTANCE = 1.25;
	/**
	 * Fraction of the gap to the new aim that smoothFieldTarget closes per pulse. 0.52 to the 6th
	 * power is about 0.0198, so the blend is about 0.980, the same as keeping 52% of the gap on
	 * each of the six ticks between pulses.
	 */
	private static final double ICE_SPEAR_PULSE_TARGET_BLEND = 1.0 - Math.pow(0.52, ICE_SPEAR_PULSE_INTERVAL_TICKS);
	/**
	 * Upkeep charged to player owners each time activeTicks reaches a positive multiple of
	 * DEMONIC_ICE_MIRRORS_CHAKRA_INTERVAL_TICKS. A failed payment ends the mirror with cooldown.
	 */
	public static final double DEMONIC_ICE_MIRRORS_CHAKRA_PER_SECOND = 40.0;
	public static final int DEMONIC_ICE_MIRRORS_CHAKRA_INTERVAL_TICKS = 20;
	/**
	 * Lifetime for player owners; configure gives other owners 180. requireMirrorLifetimeTicks
	 * rejects anything above this value in spawn data and saves.
	 */
	public static final int DEMONIC_ICE_MIRRORS_LIFETIME_TICKS = 200;
	public static final int DEMONIC_ICE_MIRRORS_COOLDOWN_TICKS = 400;
	/**
	 * Larger bound accepted only while loading saves. func_70037_a then caps the loaded lifetime
	 * and active ticks to DEMONIC_ICE_MIRRORS_LIFETIME_TICKS.
	 */
	private static final int DEMONIC_ICE_MIRRORS_LEGACY_LIFETIME_TICKS = 600;
	/**
	 * Depth of each wall and roof part box built by positionShellParts.
	 */
	private static final double DEMONIC_ICE_MIRRORS_SHELL_THICKNESS = 0.75;
	private static final float DEMONIC_ICE_MIRRORS_CONTROLLER_SIZE = 0.25F;
	/**
	 * Starting and maximum shell health. requireMirrorHealth rejects anything above it, and
	 * breakFromMirrorDuel deals at least this much.
	 */
	public static final float DEMONIC_ICE_MIRRORS_MAX_HEALTH = 80.0F;
	/**
	 * Half width of the mirror box. With a center at x = 100 the box runs from 94.35 to 105.65,
	 * 11.3 blocks across, and the same holds on z.
	 */
	public static final double DEMONIC_ICE_MIRRORS_RADIUS = 5.65;
	public static final double DEMONIC_ICE_MIRRORS_COLLISION_HALF_EXTENT = DEMONIC_ICE_MIRRORS_RADIUS;
	/**
	 * Box height, measured up from the center Y; the owner anchor sits 0.15 above the top.
	 */
	public static final double DEMONIC_ICE_MIRRORS_HEIGHT = 6.7;
	/**
	 * Number of consecutive updates a mirror must overlap the same rival before resolveMirrorDuel
	 * compares the owners' chakra.
	 */
	public static final int DEMONIC_ICE_MIRRORS_OVERLAP_BREAK_TICKS = 60;
	/**
	 * A volley fires when activeTicks is a multiple of this value, including 0, so a full 200-tick
	 * mirror with trapped targets fires on 67 updates.
	 */
	public static final int DEMONIC_ICE_MIRRORS_FIRE_INTERVAL_TICKS = 3;
	/**
	 * protectOwner resends the client lock when activeTicks is a multiple of this value. With
	 * DEMONIC_ICE_MIRRORS_CLIENT_LOCK_TICKS at 40, each send covers two intervals.
	 */
	public static final int DEMONIC_ICE_MIRRORS_LOCK_REFRESH_TICKS = 20;
	public static final int DEMONIC_ICE_MIRRORS_CLIENT_LOCK_TICKS = 40;
	/**
	 * Absolute age limit of a mirror spike.
	 */
	public static final int DEMONIC_ICE_MIRROR_SPIKE_LIFETIME_TICKS = 20;
	/**
	 * Age after which a spike that has moved without hitting ends, even while still closing on its
	 * target.
	 */
	public static final int DEMONIC_ICE_MIRROR_SPIKE_MISS_TICKS = 8;
	/**
	 * Spike speed in blocks per update. requireSpikeMotion accepts squared speeds up to four times
	 * its square, so speeds up to 2.3 per update.
	 */
	public static final double DEMONIC_ICE_MIRROR_SPIKE_SPEED = 1.15;
	public static final float DEMONIC_ICE_MIRROR_SPIKE_DAMAGE = 1.0F;
	/**
	 * Spikes per volley. spawnHomingSpike gives each spike its own quarter of the circle, and
	 * fireSpikeVolley hands them out round-robin across trapped targets.
	 */
	public static final int DEMONIC_ICE_MIRROR_SPIKES_PER_VOLLEY = 4;
	/**
	 * Persistent-data key holding the game time of the last patch hit on a living entity.
	 */
	private static final String ICE_SPEAR_LAST_HIT_KEY = "iceeramen_ice_spear_last_hit";
	/**
	 * NBT type ids checked with func_150297_b: the saved-data readers use TAG_BYTE for booleans
	 * and TAG_STRING for strings.
	 */
	private static final int TAG_BYTE = 1;
	private static final int TAG_STRING = 8;
	// Type id 99 matches any numeric NBT tag.
	private static final int TAG_ANY_NUMERIC = 99;

	/**
	 * Channel controller type with a 0.25 box, update interval 3, the packet constructor as client
	 * factory and velocity updates off. The server places this entity with func_70107_b rather
	 * than giving it motion.
	 */
	public static final EntityType<IceSpikeChannelEntity> ICE_SPIKE_CHANNEL = (EntityType<IceSpikeChannelEntity>) EntityType.Builder
			.<IceSpikeChannelEntity>func_220322_a(IceSpikeChannelEntity::new, EntityClassification.MISC)
			.setShouldReceiveVelocityUpdates(false).setTrackingRange(96).setUpdateInterval(3)
			.setCustomClientFactory(IceSpikeChannelEntity::new).func_220321_a(0.25F, 0.25F)
			.func_206830_a("ice_spike_channel").setRegistryName("ice_spike_channel");
	/**
	 * Ground patch type. Its client factory reads the packet's type id, so the same factory serves
	 * both patch types.
	 */
	public static final EntityType<IceSpikePatchEntity> ICE_SPIKE_PATCH = (EntityType<IceSpikePatchEntity>) EntityType.Builder
			.<IceSpikePatchEntity>func_220322_a(IceSpikePatchEntity::new, EntityClassification.MISC)
			.setShouldReceiveVelocityUpdates(false).setTrackingRange(96).setUpdateInterval(10)
			.setCustomClientFactory(IceJutsuEntities::createIceSpikePatchClient).func_220321_a(0.25F, 0.25F)
			.func_206830_a("ice_spike_patch").setRegistryName("ice_spike_patch");
	/**
	 * Falling patch type, with velocity updates on and update interval 2. The server sets its
	 * motion on each falling update, while the client runs its own fall in tickClientFallingPatch.
	 */
	public static final EntityType<IceSpikePatchEntity> ICE_SPIKE_FALLING_PATCH = (EntityType<IceSpikePatchEntity>) EntityType.Builder
			.<IceSpikePatchEntity>func_220322_a(IceSpikePatchEntity::new, EntityClassification.MISC)
			.setShouldReceiveVelocityUpdates(true).setTrackingRange(96).setUpdateInterval(2)
			.setCustomClientFactory(IceJutsuEntities::createIceSpikePatchClient).func_220321_a(0.25F, 0.25F)
			.func_206830_a("ice_spike_falling_patch").setRegistryName("ice_spike_falling_patch");
	/**
	 * Visual shatter type with a client instance built from the packet and the same 0.25 box.
	 */
	public static final EntityType<IceSpikeShatterEntity> ICE_SPIKE_SHATTER = (EntityType<IceSpikeShatterEntity>) EntityType.Builder
			.<IceSpikeShatterEntity>func_220322_a(IceSpikeShatterEntity::new, EntityClassification.MISC)
			.setShouldReceiveVelocityUpdates(false).setTrackingRange(96).setUpdateInterval(10)
			.setCustomClientFactory(IceSpikeShatterEntity::new).func_220321_a(0.25F, 0.25F)
			.func_206830_a("ice_spike_shatter").setRegistryName("ice_spike_shatter");
	/**
	 * Mirror controller type. Its box is only 0.25, and the shell's real extent comes from its
	 * five part entities.
	 */
	public static final EntityType<DemonicIceMirrorsEntity> DEMONIC_ICE_MIRRORS = (EntityType<DemonicIceMirrorsEntity>) EntityType.Builder
			.<DemonicIceMirrorsEntity>func_220322_a(DemonicIceMirrorsEntity::new, EntityClassification.MISC)
			.setShouldReceiveVelocityUpdates(false).setTrackingRange(96).setUpdateInterval(10)
			.setCustomClientFactory(DemonicIceMirrorsEntity::new).func_220321_a(0.25F, 0.25F)
			.func_206830_a("demonic_ice_mirrors").setRegistryName("demonic_ice_mirrors");
	/**
	 * Spike type with a 0.45 box, velocity updates on and update interval 2 for its homing motion.
	 */
	public static final EntityType<DemonicIceMirrorSpikeEntity> DEMONIC_ICE_MIRROR_SPIKE = (EntityType<DemonicIceMirrorSpikeEntity>) EntityType.Builder
			.<DemonicIceMirrorSpikeEntity>func_220322_a(DemonicIceMirrorSpikeEntity::new, EntityClassification.MISC)
			.setShouldReceiveVelocityUpdates(true).setTrackingRange(96).setUpdateInterval(2)
			.setCustomClientFactory(DemonicIceMirrorSpikeEntity::new).func_220321_a(0.45F, 0.45F)
			.func_206830_a("demonic_ice_mirror_spike").setRegistryName("demonic_ice_mirror_spike");

	/**
	 * Registers this element under id 2008. DistExecutor runs registerClientRenderers only on the
	 * client, so the renderer classes are not touched on a dedicated server.
	 */
	public IceJutsuEntities(IceeramenModElements instance) {
		super(instance, 2008);
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> registerClientRenderers());
	}

	/**
	 * Adds the model registration handlers of three renderers to the mod event bus.
	 */
	private static void registerClientRenderers() {
		FMLJavaModLoadingContext.get().getModEventBus().register(new IceJutsuEntityRenderer.ModelRegisterHandler());
		FMLJavaModLoadingContext.get().getModEventBus().register(new IceNeedlesRenderer.ModelRegisterHandler());
		FMLJavaModLoadingContext.get().getModEventBus().register(new IceDragonRenderer.ModelRegisterHandler());
	}

	/**
	 * Hands a supplier for each entity type to the element list. The last two types are defined by
	 * IceNeedlesProjectiles and IceDragonProjectiles, not here.
	 */
	@Override
	public void initElements() {
		elements.entities.add((Supplier<EntityType<?>>) () -> ICE_SPIKE_CHANNEL);
		elements.entities.add((Supplier<EntityType<?>>) () -> ICE_SPIKE_PATCH);
		elements.entities.add((Supplier<EntityType<?>>) () -> ICE_SPIKE_FALLING_PATCH);
		elements.entities.add((Supplier<EntityType<?>>) () -> ICE_SPIKE_SHATTER);
		elements.entities.add((Supplier<EntityType<?>>) () -> DEMONIC_ICE_MIRRORS);
		elements.entities.add((Supplier<EntityType<?>>) () -> DEMONIC_ICE_MIRROR_SPIKE);
		elements.entities.add((Supplier<EntityType<?>>) () -> IceNeedlesProjectiles.ICE_NEEDLES);
		elements.entities.add((Supplier<EntityType<?>>) () -> IceDragonProjectiles.ICE_DRAGON);
	}

	/**
	 * Invisible, server-driven controller of an ice spear channel. It holds the smoothed field
	 * target and counts held ticks. It also remembers the last patch it placed, so later pulses
	 * refresh that patch instead of stacking new ones.
	 */
	public static class IceSpikeChannelEntity extends Entity implements IEntityAdditionalSpawnData, JutsuCollisionTransparent {
		/**
		 * Synced owner id, rewritten whenever ownerId changes so both sides see the same value.
		 */
		private static final DataParameter<Integer> OWNER_ID = EntityDataManager.func_187226_a(IceSpikeChannelEntity.class, DataSerializers.field_187192_b);
		private UUID ownerUuid;
		/**
		 * Stays -1 until configure, readSpawnData or a load sets it. requireEntityId rejects
		 * negative ids when writing, so an unconfigured channel cannot be sent or saved.
		 */
		private int ownerId = -1;
		private int slot;
		private String requirementId;
		/**
		 * Set by requestStop and saved, so a stop requested before a save still ends the channel
		 * after loading.
		 */
		private boolean stopRequested;
		/**
		 * Incremented once per server update, after the pulse logic. It drives pulse timing, the
		 * stop limits and the cooldown added in finish.
		 */
		private int heldTicks;
		/**
		 * Current smoothed surface target. setFieldTarget keeps the entity's position equal to its
		 * center.
		 */
		private SurfaceTarget fieldTarget;
		/**
		 * Entity id of the last spawned patch, -1 when there is none. getLastPatch clears it
		 * together with lastPatchTarget once that patch is gone.
		 */
		private int lastPatchId = -1;
		/**
		 * Target the last patch was spawned for. It is saved only while lastPatchId is positive,
		 * and the loader enforces that pairing.
		 */
		private SurfaceTarget lastPatchTarget;

		/**
		 * Client construction from the spawn packet. The extra state comes from readSpawnData, not
		 * from this packet argument.
		 */
		public IceSpikeChannelEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(ICE_SPIKE_CHANNEL, world);
		}

		/**
		 * Sets field_70145_X, field_70158_ak and func_189654_d(true); func_70071_h_ re-applies the
		 * first and the last on each update.
		 */
		public IceSpikeChannelEntity(EntityType<? extends IceSpikeChannelEntity> type, World world) {
			super((EntityType<?>) type, world);
			this.field_70145_X = true;
			this.field_70158_ak = true;
			this.func_189654_d(true);
		}

		/**
		 * Must run on the server before the channel is added to the world; it fixes the owner,
		 * slot, requirement id and first target. The target falls back from the aimed surface to a
		 * floor within 3 above and 8 below the owner's feet, and then to the channel's own
		 * position as a ground target.
		 */
		public void configure(LivingEntity owner, int slot, String requirementId) {
			LivingEntity requiredOwner = requireEntityOwner(owner, "Ice Spike channel configuration");
			this.ownerId = requiredOwner.func_145782_y();
			this.ownerUuid = requiredOwner.func_110124_au();
			this.slot = requireNormalCombatSlot(slot, "Ice Spike channel configuration");
			this.requirementId = IceJutsuCastHelper.requireRequirementId(requirementId, "Ice Spike channel configuration");
			this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
			// Passes the channel and its owner to ClanMissionSystem; func_70071_h_ later asks
			// ClanMissionSystem.isItachiAnbuProjectile about this same entity.
			ClanMissionSystem.markItachiAnbuJutsuEntity(this, requiredOwner);
			SurfaceTarget target = resolveAimedSurface(requiredOwner);
			if (target == null) {
				Vector3d fallback = snapToFloor(requiredOwner.field_70170_p, requiredOwner.func_213303_ch(), 3, 8);
				if (fallback != null)
					target = new SurfaceTarget(fallback, false);
			}
			// The first target is placed directly, without smoothing, so the pulse at held tick 0
			// places a patch where the owner aims.
			this.setFieldTarget(target == null ? new SurfaceTarget(this.func_213303_ch(), false) : target, true);
		}

		@Override
		protected void func_70088_a() {
			this.field_70180_af.func_187214_a(OWNER_ID, -1);
		}

		/**
		 * Server update order: resolve the owner, check the stop limits, pulse every 6 held ticks,
		 * then count the tick. The limit check comes first, so a channel at 160 held ticks
		 * finishes before it can pulse again.
		 */
		@Override
		public void func_70071_h_() {
			super.func_70071_h_();
			// These flags are re-applied, and field_70143_R reset to 0, on every update before the
			// client returns.
			this.field_70145_X = true;
			this.func_189654_d(true);
			this.field_70143_R = 0.0F;
			// The client stops here; owner checks, chakra, patches and finishing run only on the
			// server.
			if (this.field_70170_p.field_72995_K)
				return;
			LivingEntity owner = this.getOwnerLiving();
			// An owner that cannot be resolved ends the channel without finish, so no cooldown,
			// animation or cast-helper cleanup runs for it.
			if (owner == null) {
				this.func_70106_y();
				return;
			}
			// A resolved but dead owner goes through finish, which still gives a player owner the
			// cooldown.
			if (!owner.func_70089_S()) {
				this.finish(owner);
				return;
			}
			// Ends on a stop request, the 160-tick cap, or the 36-tick cap for channels
			// ClanMissionSystem reports. Such a channel pulses at held ticks 0 through 30 and
			// finishes at 36.
			if (this.stopRequested || this.heldTicks >= ICE_SPEAR_MAX_CHANNEL_TICKS
					|| ClanMissionSystem.isItachiAnbuProjectile(this)
							&& this.heldTicks >= ITACHI_ANBU_ICE_SPEAR_CHANNEL_TICKS) {
				this.finish(owner);
				return;
			}
			// Pulses at held ticks 0, 6, 12 and so on; a null fieldTarget skips pulses entirely.
			if (this.fieldTarget != null && this.heldTicks % ICE_SPEAR_PULSE_INTERVAL_TICKS == 0) {
				SurfaceTarget desired = resolveAimedSurface(owner);
				// When the aim resolves to no surface, the previous target is kept and the patch
				// there is refreshed.
				if (desired != null)
					this.setFieldTarget(this.smoothFieldTarget(desired), false);
				// Nothing is charged at held tick 0, and only player owners pay. A failed payment
				// finishes the channel before any patch is placed on that pulse.
				if (this.heldTicks > 0 && owner instanceof ServerPlayerEntity && !JutsuCombatService
						.spendModernChakraThrottled((ServerPlayerEntity) owner, ICE_SPEAR_PULSE_COST, "ice spear channel upkeep")) {
					this.finish(owner);
					return;
				}
				this.placeOrRefreshPatch(owner, this.fieldTarget);
			}
			// Counted only on updates that did not finish, so heldTicks stays within the 0 to 160
			// range requireChannelHeldTicks accepts.
			this.heldTicks++;
		}

		/**
		 * Only raises a flag. The channel finishes on its next server update, where finish sends
		 * the animation and the cooldown.
		 */
		public void requestStop() {
			this.stopRequested = true;
		}

		/**
		 * Returns the new target as is when there is no previous target, when it switches between
		 * floor and ceiling, or when it jumps more than 8 blocks (squared distance 64). Otherwise
		 * it moves most of the way: from x 0 toward x 4 on the same floor the result is about x
		 * 3.92.
		 */
		private SurfaceTarget smoothFieldTarget(SurfaceTarget desired) {
			if (this.fieldTarget == null || this.fieldTarget.ceiling != desired.ceiling
					|| this.fieldTarget.center.func_72436_e(desired.center) > 64.0) {
				return desired;
			}
			Vector3d blended = this.fieldTarget.center
					.func_178787_e(desired.center.func_178788_d(this.fieldTarget.center)
							.func_186678_a(ICE_SPEAR_PULSE_TARGET_BLEND));
			return new SurfaceTarget(blended, desired.ceiling);
		}

		/**
		 * Validates that the center is finite and moves the entity onto it, so the channel sits at
		 * the target center.
		 */
		private void setFieldTarget(SurfaceTarget target, boolean snap) {
			this.fieldTarget = requireSurfaceTarget(target, "Ice Spike channel field target");
			this.func_70107_b(this.fieldTarget.center.field_72450_a, this.fieldTarget.center.field_72448_b,
					this.fieldTarget.center.field_72449_c);
		}

		/**
		 * Ground targets refresh the existing patch's lifetime. A ceiling target whose patch is
		 * still hanging does nothing and lets the telegraph run out; a falling or absent patch
		 * leads to a new patch of the matching type.
		 */
		private void placeOrRefreshPatch(LivingEntity owner, SurfaceTarget target) {
			// Reuse a nearby patch of this owner instead of spawning another one.
			IceSpikePatchEntity existing = this.findReusablePatch(owner, target);
			if (existing != null) {
				if (!target.ceiling) {
					existing.refresh();
					return;
				}
				if (!existing.isFalling())
					return;
			}
			EntityType<IceSpikePatchEntity> patchType = target.ceiling ? ICE_SPIKE_FALLING_PATCH : ICE_SPIKE_PATCH;
			IceSpikePatchEntity patch = new IceSpikePatchEntity(patchType, this.field_70170_p);
			// The visual seed mixes a random 0 to 8191 with owner id times 71 and held ticks times
			// 17. Owner id 10 at held tick 12 adds 710 + 204 = 914 to the random part.
			patch.configure(owner, target, this.field_70146_Z.nextInt(8192) + owner.func_145782_y() * 71 + this.heldTicks * 17);
			this.field_70170_p.func_217376_c(patch);
			// Stored only after spawning, so the next pulse can find this patch through
			// getLastPatch without a search.
			this.lastPatchId = patch.func_145782_y();
			this.lastPatchTarget = target;
		}

		/**
		 * Looks for a reusable patch in order of cost: the remembered last patch, then
		 * SpikeFieldContactScheduler's registry on a server world, then a box search 1.25 wide and
		 * 1.5 high around the target. Among box hits the lowest entity id wins, so repeated pulses
		 * pick the same patch.
		 */
		private IceSpikePatchEntity findReusablePatch(LivingEntity owner, SurfaceTarget target) {
			IceSpikePatchEntity last = this.getLastPatch();
			if (isReusablePatch(last, owner.func_110124_au(), target))
				return last;
			if (this.field_70170_p instanceof ServerWorld) {
				SpikeFieldContactScheduler.StationaryField registered = SpikeFieldContactScheduler.findReusable((ServerWorld) this.field_70170_p,
						owner.func_110124_au(), SpikeFieldContactScheduler.Family.ICE, target.center, false, ICE_SPEAR_PATCH_REFRESH_DISTANCE);
				if (registered instanceof IceSpikePatchEntity)
					return (IceSpikePatchEntity) registered;
			}
			AxisAlignedBB search = new AxisAlignedBB(target.center, target.center).func_72314_b(ICE_SPEAR_PATCH_REFRESH_DISTANCE, 1.5,
					ICE_SPEAR_PATCH_REFRESH_DISTANCE);
			List<IceSpikePatchEntity> candidates = this.field_70170_p.func_175647_a(IceSpikePatchEntity.class, search,
					patch -> isReusablePatch(patch, owner.func_110124_au(), target));
			candidates.sort((left, right) -> Integer.compare(left.func_145782_y(), right.func_145782_y()));
			return candidates.isEmpty() ? null : candidates.get(0);
		}

		/**
		 * A patch qualifies only if it is alive, has the same owner UUID and the same floor or
		 * ceiling kind, is not already falling for a ceiling target, and lies within 1.25 blocks
		 * horizontally. Height is not checked here; the box search bounds it, but the last-patch
		 * path does not.
		 */
		private static boolean isReusablePatch(IceSpikePatchEntity patch, UUID ownerId, SurfaceTarget target) {
			if (patch == null || !patch.func_70089_S() || patch.ownerUuid == null || !patch.ownerUuid.equals(ownerId)
					|| patch.isCeiling() != target.ceiling)
				return false;
			if (target.ceiling && patch.isFalling())
				return false;
			return horizontalDistanceSq(patch.getFieldCenter(), target.center) <= ICE_SPEAR_PATCH_REFRESH_DISTANCE
					* ICE_SPEAR_PATCH_REFRESH_DISTANCE;
		}

		/**
		 * Resolves lastPatchId through the world. A missing or dead patch clears both the id and
		 * its target, keeping them paired for saving.
		 */
		private IceSpikePatchEntity getLastPatch() {
			if (this.lastPatchId <= 0)
				return null;
			Entity entity = this.field_70170_p.func_73045_a(this.lastPatchId);
			if (entity instanceof IceSpikePatchEntity && entity.func_70089_S())
				return (IceSpikePatchEntity) entity;
			this.lastPatchId = -1;
			this.lastPatchTarget = null;
			return null;
		}

		/**
		 * Ends the channel. A player owner gets slot animation 2 and a cooldown of 80 plus held
		 * ticks clamped to 1..160, so 40 held ticks give 120 and a zero count still counts as 1.
		 * The cast helper's ice spear state is then cleared before the entity ends.
		 */
		private void finish(LivingEntity owner) {
			if (owner instanceof ServerPlayerEntity) {
				ServerPlayerEntity player = (ServerPlayerEntity) owner;
				int held = MathHelper.func_76125_a(this.heldTicks, 1, ICE_SPEAR_MAX_CHANNEL_TICKS);
				IceeMenuNetwork.sendCombatSlotAnimation(player, this.slot, 2);
				JutsuCombatService.finishModernChannel(player, IceJutsuCastHelper.requireRequirementId(this.requirementId, "Ice Spike channel finish"),
						this.slot, ICE_SPEAR_BASE_COOLDOWN_TICKS + held);
			}
			IceJutsuCastHelper.clearShatteringIceSpear(owner, this);
			this.func_70106_y();
		}

		/**
		 * Resolves the owner by UUID first on a server, otherwise by the synced id. It then copies
		 * the current id back into ownerId and OWNER_ID in case it changed.
		 */
		private LivingEntity getOwnerLiving() {
			LivingEntity owner = resolveOwnerLiving(this.field_70170_p, this.ownerId, this.ownerUuid);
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

		/**
		 * Uses NetworkHooks.getEntitySpawningPacket, which carries the IEntityAdditionalSpawnData
		 * written by writeSpawnData.
		 */
		@Override
		public IPacket<?> func_213297_N() {
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		/**
		 * Wire order, matched exactly by readSpawnData: owner id, a true flag, owner UUID, slot,
		 * requirement id of at most 128 chars, held ticks, target x, y, z and the ceiling flag. It
		 * throws instead of writing when the owner UUID or any field is invalid.
		 */
		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			UUID owner = requireOwnerUuid(this.ownerUuid, "Ice Spike channel spawn data");
			buffer.func_150787_b(requireEntityId(this.ownerId, "Ice Spike channel spawn data owner id"));
			// Always true; readRequiredOwnerUuid rejects a false flag as missing owner metadata.
			buffer.writeBoolean(true);
			buffer.func_179252_a(owner);
			buffer.func_150787_b(requireNormalCombatSlot(this.slot, "Ice Spike channel spawn data"));
			buffer.func_211400_a(IceJutsuCastHelper.requireRequirementId(this.requirementId, "Ice Spike channel spawn data"),
					REQUIREMENT_ID_PACKET_MAX_LENGTH);
			buffer.func_150787_b(requireChannelHeldTicks(this.heldTicks, "Ice Spike channel spawn data held ticks"));
			// A missing target is sent as the channel's own position, as a floor target.
			SurfaceTarget target = requireSurfaceTarget(this.fieldTarget == null ? new SurfaceTarget(this.func_213303_ch(), false) : this.fieldTarget,
					"Ice Spike channel spawn data field target");
			buffer.writeDouble(target.center.field_72450_a);
			buffer.writeDouble(target.center.field_72448_b);
			buffer.writeDouble(target.center.field_72449_c);
			buffer.writeBoolean(target.ceiling);
		}

		/**
		 * Reads and validates every field into locals first and rejects trailing bytes, so a
		 * malformed packet throws before any field of this entity changes.
		 */
		@Override
		public void readSpawnData(PacketBuffer buffer) {
			int readOwnerId = requireEntityId(buffer.func_150792_a(), "Ice Spike channel spawn data owner id");
			UUID readOwnerUuid = readRequiredOwnerUuid(buffer, "Ice Spike channel spawn data");
			int readSlot = requireNormalCombatSlot(buffer.func_150792_a(), "Ice Spike channel spawn data");
			String readRequirementId = IceJutsuCastHelper.requireRequirementId(buffer.func_150789_c(REQUIREMENT_ID_PACKET_MAX_LENGTH),
					"Ice Spike channel spawn data");
			int readHeldTicks = requireChannelHeldTicks(buffer.func_150792_a(),
					"Ice Spike channel spawn data held ticks");
			SurfaceTarget readTarget = new SurfaceTarget(
					requireFiniteVector(new Vector3d(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
							"Ice Spike channel spawn data field target"),
					buffer.readBoolean());
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Ice Spike channel spawn data");
			this.ownerId = readOwnerId;
			this.ownerUuid = readOwnerUuid;
			this.slot = readSlot;
			this.requirementId = readRequirementId;
			this.heldTicks = readHeldTicks;
			this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
			this.setFieldTarget(readTarget, true);
		}

		/**
		 * Loads with strict required keys; only Owner is optional. LastPatchId must be -1 or
		 * positive, and the LastPatch vector and LastPatchCeiling are required when it is
		 * positive.
		 */
		@Override
		protected void func_70037_a(CompoundNBT compound) {
			this.ownerId = requireEntityId(
					readRequiredSavedInt(compound, "OwnerId", "Ice Spike channel saved data"),
					"Ice Spike channel saved data owner id");
			this.ownerUuid = readOptionalSavedOwnerUuid(compound);
			this.slot = requireNormalCombatSlot(readRequiredSavedInt(compound, "Slot",
					"Ice Spike channel saved data"), "Ice Spike channel saved data");
			this.requirementId = IceJutsuCastHelper.requireRequirementId(
					readRequiredSavedString(compound, "RequirementId", "Ice Spike channel saved data"),
					"Ice Spike channel saved data");
			this.stopRequested = readRequiredSavedBoolean(compound, "StopRequested",
					"Ice Spike channel saved data");
			this.heldTicks = requireChannelHeldTicks(
					readRequiredSavedInt(compound, "HeldTicks", "Ice Spike channel saved data"),
					"Ice Spike channel saved data held ticks");
			this.lastPatchId = requireOptionalPositiveEntityId(
					readRequiredSavedInt(compound, "LastPatchId", "Ice Spike channel saved data"),
					"Ice Spike channel saved data last patch id");
			this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
			this.setFieldTarget(new SurfaceTarget(
					readRequiredSavedVector(compound, "Field", "Ice Spike channel saved data"),
					readRequiredSavedBoolean(compound, "Ceiling", "Ice Spike channel saved data")), true);
			if (this.lastPatchId > 0) {
				this.lastPatchTarget = new SurfaceTarget(
						readRequiredSavedVector(compound, "LastPatch", "Ice Spike channel saved data"),
						readRequiredSavedBoolean(compound, "LastPatchCeiling", "Ice Spike channel saved data"));
			} else if (hasAnyVectorField(compound, "LastPatch")
					|| compound.func_74764_b("LastPatchCeiling")) {
				// Last-patch keys found beside an id of -1 are treated as corrupt data, not
				// ignored.
				throw new IllegalStateException(
						"Ice Spike channel saved data has last patch metadata without a live patch id.");
			} else {
				this.lastPatchTarget = null;
			}
		}

		/**
		 * Writes the same keys the loader requires and validates each one; an out-of-range value
		 * throws instead of being saved.
		 */
		@Override
		protected void func_213281_b(CompoundNBT compound) {
			compound.func_74768_a("OwnerId", requireEntityId(this.ownerId,
					"Ice Spike channel saved data owner id"));
			// Owner is written only when known, matching readOptionalSavedOwnerUuid. A channel
			// loaded without it resolves no owner and ends on its first server update.
			if (this.ownerUuid != null)
				compound.func_186854_a("Owner", this.ownerUuid);
			compound.func_74768_a("Slot",
					requireNormalCombatSlot(this.slot, "Ice Spike channel saved data"));
			compound.func_74778_a("RequirementId",
					IceJutsuCastHelper.requireRequirementId(this.requirementId, "Ice Spike channel saved data"));
			compound.func_74757_a("StopRequested", this.stopRequested);
			compound.func_74768_a("HeldTicks", requireChannelHeldTicks(this.heldTicks,
					"Ice Spike channel saved data held ticks"));
			compound.func_74768_a("LastPatchId", requireOptionalPositiveEntityId(this.lastPatchId,
					"Ice Spike channel saved data last patch id"));
			SurfaceTarget target = requireSurfaceTarget(
					this.fieldTarget == null ? new SurfaceTarget(this.func_213303_ch(), false) : this.fieldTarget,
					"Ice Spike channel saved data field target");
			compound.func_74780_a("FieldX", target.center.field_72450_a);
			compound.func_74780_a("FieldY", target.center.field_72448_b);
			compound.func_74780_a("FieldZ", target.center.field_72449_c);
			compound.func_74757_a("Ceiling", target.ceiling);
			// The last-patch position is saved only when a target is present; the loader requires
			// it whenever LastPatchId is positive.
			if (this.lastPatchTarget != null) {
				SurfaceTarget lastTarget = requireSurfaceTarget(this.lastPatchTarget,
						"Ice Spike channel saved data last patch target");
				compound.func_74780_a("LastPatchX", lastTarget.center.field_72450_a);
				compound.func_74780_a("LastPatchY", lastTarget.center.field_72448_b);
				compound.func_74780_a("LastPatchZ", lastTarget.center.field_72449_c);
				compound.func_74757_a("LastPatchCeiling", lastTarget.ceiling);
			}
		}

		@Override
		public AxisAlignedBB func_184177_bl() {
			return this.func_174813_aQ().func_186662_g(1.0);
		}
	}

	/**
	 * Spike field placed by a channel. A ground patch counts ticksSinceRefresh up to 140 while
	 * registering with SpikeFieldContactScheduler. A ceiling patch registers while hanging, then
	 * falls under its own motion, damages through damageContacts, and shatters on impact or after
	 * 80 falling updates.
	 */
	public static class IceSpikePatchEntity extends Entity implements IEntityAdditionalSpawnData, JutsuCollisionTransparent,
			SpikeFieldContactScheduler.StationaryField {
		/**
		 * Synced state for rendering: owner, visual seed, the tick of the last refresh, the center
		 * as floats, and the ceiling and falling flags.
		 */
		private static final DataParameter<Integer> OWNER_ID = EntityDataManager.func_187226_a(IceSpikePatchEntity.class,
				DataSerializers.field_187192_b);
		private static final DataParameter<Integer> VISUAL_SEED = EntityDataManager.func_187226_a(IceSpikePatchEntity.class,
				DataSerializers.field_187192_b);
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
		private UUID ownerUuid;
		private int ownerId = -1;
		/**
		 * Server counter: the lifetime for ground patches and the telegraph delay for ceiling
		 * ones.
		 */
		private int ticksSinceRefresh;
		/**
		 * Updates spent falling, capped at 80; it also feeds the shatter seed.
		 */
		private int fallingTicks;
		/**
		 * The shared Vector3d.field_186680_a instance marks an unset center. Checks compare by
		 * reference, so a computed vector at the origin still counts as set.
		 */
		private Vector3d center = Vector3d.field_186680_a;
		/**
		 * Center before the last setCenter call, used for render interpolation.
		 */
		private Vector3d previousCenter = Vector3d.field_186680_a;

		public IceSpikePatchEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(ICE_SPIKE_PATCH, world);
		}

		/**
		 * Same flags as the channel, except that field_70158_ak is false.
		 */
		public IceSpikePatchEntity(EntityType<? extends IceSpikePatchEntity> type, World world) {
			super((EntityType<?>) type, world);
			this.field_70145_X = true;
			this.field_70158_ak = false;
			this.func_189654_d(true);
		}

		/**
		 * Server setup: owner, seed, ceiling flag from the target, a center synced to clients, and
		 * REFRESH_TICK set to the current age. refresh then resets ticksSinceRefresh for ground
		 * patches; ceiling patches keep theirs at 0 for the telegraph.
		 */
		public void configure(LivingEntity owner, SurfaceTarget target, int seed) {
			LivingEntity requiredOwner = requireEntityOwner(owner, "Ice Spike patch configuration");
			this.ownerId = requiredOwner.func_145782_y();
			this.ownerUuid = requiredOwner.func_110124_au();
			this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
			this.field_70180_af.func_187227_b(VISUAL_SEED, seed);
			// A null target gives a ground patch at the entity's current position.
			this.field_70180_af.func_187227_b(CEILING, target != null && target.ceiling);
			this.field_70180_af.func_187227_b(FALLING, false);
			this.setCenter(
					requireFiniteVector(target == null ? this.func_213303_ch() : target.center, "Ice Spike patch configuration center"),
					true);
			this.field_70180_af.func_187227_b(REFRESH_TICK, this.field_70173_aa);
			ClanMissionSystem.markItachiAnbuJutsuEntity(this, requiredOwner);
			this.refresh();
		}

		@Override
		protected void func_70088_a() {
			this.field_70180_af.func_187214_a(OWNER_ID, -1);
			this.field_70180_af.func_187214_a(VISUAL_SEED, 1);
			this.field_70180_af.func_187214_a(REFRESH_TICK, 0);
			this.field_70180_af.func_187214_a(CENTER_X, 0.0F);
			this.field_70180_af.func_187214_a(CENTER_Y, 0.0F);
			this.field_70180_af.func_187214_a(CENTER_Z, 0.0F);
			this.field_70180_af.func_187214_a(CEILING, false);
			this.field_70180_af.func_187214_a(FALLING, false);
		}

		/**
		 * Rebuilds a missing center from the synced floats, and on the client animates only
		 * falling patches. On the server, JutsuProjectileLifecycle.removeIfInvalid may end the
		 * patch before the ceiling or ground logic runs.
		 */
		@Override
		public void func_70071_h_() {
			super.func_70071_h_();
			if (this.center == null || this.center == Vector3d.field_186680_a) {
				this.center = this.getPatchCenterVec();
			}
			if (this.field_70170_p.field_72995_K) {
				if (this.isFalling())
					this.tickClientFallingPatch();
				return;
			}
			LivingEntity owner = this.getOwnerLiving();
			if (JutsuProjectileLifecycle.removeIfInvalid(this, owner))
				return;
			if (this.isCeiling())
				this.tickCeilingPatch();
			else
				this.tickGroundPatch();
		}

		/**
		 * Resets the lifetime and the synced refresh tick for ground patches only, so channel
		 * pulses cannot stretch a ceiling patch's telegraph.
		 */
		public void refresh() {
			if (!this.isCeiling()) {
				this.ticksSinceRefresh = 0;
				this.field_70180_af.func_187227_b(REFRESH_TICK, this.field_70173_aa);
			}
		}

		/**
		 * Center rebuilt from the synced floats. A float holds about seven significant digits, so
		 * near coordinate 10000 the fractional part is only good to about a thousandth.
		 */
		public Vector3d getPatchCenterVec() {
			return new Vector3d(this.field_70180_af.func_187225_a(CENTER_X).floatValue(),
					this.field_70180_af.func_187225_a(CENTER_Y).floatValue(),
					this.field_70180_af.func_187225_a(CENTER_Z).floatValue());
		}

		/**
		 * Interpolates linearly from previousCenter to center by partialTicks clamped to 0..1:
		 * previous y 70, current y 69.5 and partial 0.4 give y 69.8. With no previous center, or a
		 * partial of 0 or less, the current center is returned.
		 */
		public Vector3d getRenderPatchCenterVec(float partialTicks) {
			Vector3d interpolationCenter = this.center != null && this.center != Vector3d.field_186680_a
					? this.center
					: this.getPatchCenterVec();
			if (this.previousCenter == null || this.previousCenter == Vector3d.field_186680_a || partialTicks <= 0.0F) {
				return interpolationCenter;
			}
			return this.previousCenter.func_178787_e(interpolationCenter.func_178788_d(this.previousCenter)
					.func_186678_a(MathHelper.func_76131_a(partialTicks, 0.0F, 1.0F)));
		}

		public int getVisualSeed() {
			return this.field_70180_af.func_187225_a(VISUAL_SEED);
		}

		public boolean isCeiling() {
			return this.field_70180_af.func_187225_a(CEILING);
		}

		public boolean isFalling() {
			return this.field_70180_af.func_187225_a(FALLING);
		}

		/**
		 * Age since the last refresh, from field_70173_aa plus partial ticks minus the synced
		 * REFRESH_TICK, clamped to 0..140. Because readSpawnData rebases REFRESH_TICK, a new
		 * client instance reads the same age as the server.
		 */
		public float getAgeSinceRefresh(float partialTicks) {
			return MathHelper.func_76131_a(
					(float) this.field_70173_aa + partialTicks - this.field_70180_af.func_187225_a(REFRESH_TICK).intValue(), 0.0F,
					(float) ICE_SPEAR_PATCH_LIFETIME_TICKS);
		}

		/**
		 * Ceiling patches never sink; ground patches sink over the last 30 of the 140 ticks.
		 */
		public float getSinkProgress(float partialTicks) {
			if (this.isCeiling())
				return 0.0F;
			float lifetimeAge = this.getAgeSinceRefresh(partialTicks);
			return MathHelper.func_76131_a(
					(lifetimeAge - (float) (ICE_SPEAR_PATCH_LIFETIME_TICKS - ICE_SPEAR_PATCH_SINK_TICKS))
							/ (float) ICE_SPEAR_PATCH_SINK_TICKS,
					0.0F, 1.0F);
		}

		/**
		 * Ends once 140 updates pass without a refresh; until then the patch registers with the
		 * scheduler on each update.
		 */
		private void tickGroundPatch() {
			this.field_70145_X = true;
			this.func_189654_d(true);
			this.field_70143_R = 0.0F;
			if (this.ticksSinceRefresh >= ICE_SPEAR_PATCH_LIFETIME_TICKS) {
				this.func_70106_y();
			} else {
				this.ticksSinceRefresh++;
				SpikeFieldContactScheduler.register(this);
			}
		}

		/**
		 * Hanging phase: registered with the scheduler and counting to 14, then beginFalling.
		 * Falling phase: integrates its own motion, moves its center, and checks the destination
		 * and impact. It damages before shattering, so the impact update still hits.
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
			Vector3d motion = this.func_213322_ci().func_72441_c(0.0, -ICE_SPEAR_FALL_GRAVITY, 0.0);
			this.func_213293_j(motion.field_72450_a * 0.98, Math.max(motion.field_72448_b, -1.45), motion.field_72449_c * 0.98);
			// The next center is the current position plus the motion just set.
			// removeIfDestinationInvalid may end the patch before it moves there.
			Vector3d nextCenter = this.func_213303_ch().func_178787_e(this.func_213322_ci());
			if (JutsuProjectileLifecycle.removeIfDestinationInvalid(this, nextCenter))
				return;
			// Passing false leaves the synced CENTER floats at the start point; the client
			// advances its own copy in tickClientFallingPatch.
			this.setCenter(nextCenter, false);
			if (this.fallingTicks < ICE_SPEAR_FALLING_MAX_TICKS)
				this.fallingTicks++;
			// An impact comes from solid ground at the probe or from reaching 80 falling updates,
			// whichever happens first.
			boolean impact = this.hasFallingImpact() || this.fallingTicks >= ICE_SPEAR_FALLING_MAX_TICKS;
			// falling = true selects the downward window and 8 damage, and knocks hit targets
			// downward.
			this.damageContacts(true, impact);
			if (impact)
				this.shatterAndRemove();
		}

		/**
		 * Client copy of the fall, using the same gravity, drag and cap. If no motion has arrived
		 * yet, it starts from the -0.12 used by beginFalling; it performs no impact or damage
		 * checks.
		 */
		private void tickClientFallingPatch() {
			this.field_70145_X = true;
			this.func_189654_d(true);
			this.field_70143_R = 0.0F;
			Vector3d motion = this.func_213322_ci();
			if (motion.func_189985_c() < 0.00001)
				motion = new Vector3d(0.0, -0.12, 0.0);
			motion = motion.func_72441_c(0.0, -ICE_SPEAR_FALL_GRAVITY, 0.0);
			this.func_213293_j(motion.field_72450_a * 0.98, Math.max(motion.field_72448_b, -1.45), motion.field_72449_c * 0.98);
			this.setCenter(this.func_213303_ch().func_178787_e(this.func_213322_ci()), false);
			if (this.fallingTicks < ICE_SPEAR_FALLING_MAX_TICKS)
				this.fallingTicks++;
		}

		/**
		 * Switches to the falling phase, syncs the FALLING flag and starts the motion at 0.12
		 * downward.
		 */
		private void beginFalling() {
			this.field_70180_af.func_187227_b(FALLING, true);
			this.fallingTicks = 0;
			this.field_70145_X = true;
			this.func_189654_d(true);
			this.func_213293_j(0.0, -0.12, 0.0);
		}

		/**
		 * Server only: sends burst type 30 and a sound at 3.25 - 0.38 = 2.87 below the center. If
		 * ClanMissionSystem names a private viewer, only that player receives them, with the sound
		 * in HOSTILE. Otherwise the burst goes through JutsuVisualBurstNetwork.send with range
		 * argument 96 and the sound plays in the world under PLAYERS.
		 */
		private void shatterAndRemove() {
			Vector3d patchCenter = this.center == null ? this.getPatchCenterVec() : this.center;
			if (!this.field_70170_p.field_72995_K && this.field_70170_p instanceof ServerWorld) {
				double impactY = patchCenter.field_72448_b - ICE_SPEAR_VERTICAL_RANGE + 0.38;
				ServerWorld serverWorld = (ServerWorld) this.field_70170_p;
				Vector3d impact = new Vector3d(patchCenter.field_72450_a, impactY, patchCenter.field_72449_c);
				// Seed is the visual seed times 31 plus falling ticks times 17; seed 5 after 20
				// falling updates gives 155 + 340 = 495.
				int seed = this.getVisualSeed() * 31 + this.fallingTicks * 17;
				float pitch = 1.28F + this.field_70146_Z.nextFloat() * 0.18F;
				ServerPlayerEntity privateViewer = ClanMissionSystem.getItachiAnbuPrivateViewer(this);
				if (privateViewer != null) {
					JutsuVisualBurstNetwork.sendTo(privateViewer, 30, impact, new Vector3d(0.0, 1.0, 0.0), 1.0F, 0, seed);
					privateViewer.field_71135_a.func_147359_a(new SPlaySoundEffectPacket(SoundEvents.field_187561_bM,
							SoundCategory.HOSTILE, patchCenter.field_72450_a, impactY, patchCenter.field_72449_c, 0.65F, pitch));
				} else {
					JutsuVisualBurstNetwork.send(serverWorld, 30, impact, new Vector3d(0.0, 1.0, 0.0), 1.0F, 0, seed,
							96.0);
					serverWorld.func_184148_a(null, patchCenter.field_72450_a, impactY, patchCenter.field_72449_c,
							SoundEvents.field_187561_bM, SoundCategory.PLAYERS, 0.65F, pitch);
				}
			}
			this.func_70106_y();
		}

		/**
		 * Probes the block that contains the point 3.25 below the center. Unloaded or air blocks
		 * never count. Any other block counts when its shape fails the same func_197766_b test
		 * that isValidFloorSupport applies to a floor block.
		 */
		private boolean hasFallingImpact() {
			Vector3d patchCenter = this.center == null ? this.getPatchCenterVec() : this.center;
			BlockPos impactPos = new BlockPos(MathHelper.func_76128_c(patchCenter.field_72450_a),
					MathHelper.func_76128_c(patchCenter.field_72448_b - ICE_SPEAR_VERTICAL_RANGE),
					MathHelper.func_76128_c(patchCenter.field_72449_c));
			if (this.field_70170_p == null || !this.field_70170_p.func_175667_e(impactPos)
					|| this.field_70170_p.func_175623_d(impactPos))
				return false;
			BlockState impactState = this.field_70170_p.func_180495_p(impactPos);
			return !impactState.func_196952_d(this.field_70170_p, impactPos).func_197766_b();
		}

		/**
		 * Moves the center and the entity position. previousCenter takes the old center, or the
		 * new one when the old is unset, so the first render frame does not slide from the origin.
		 * Only synchronizeAnchor writes the synced floats.
		 */
		private void setCenter(Vector3d center, boolean synchronizeAnchor) {
			Vector3d safeCenter = requireFiniteVector(center, "Ice Spike patch center");
			if (this.center != null && this.center != Vector3d.field_186680_a)
				this.previousCenter = this.center;
			else
				this.previousCenter = safeCenter;
			this.center = safeCenter;
			if (synchronizeAnchor) {
				this.field_70180_af.func_187227_b(CENTER_X, (float) safeCenter.field_72450_a);
				this.field_70180_af.func_187227_b(CENTER_Y, (float) safeCenter.field_72448_b);
				this.field_70180_af.func_187227_b(CENTER_Z, (float) safeCenter.field_72449_c);
			}
			this.func_70107_b(safeCenter.field_72450_a, safeCenter.field_72448_b, safeCenter.field_72449_c);
		}

		/**
		 * Hits each valid target within the vertical window and the 3-block circle that is off
		 * cooldown; a patch whose owner is gone or dead ends instead. The window runs from center
		 * -3.25 to +0.65 when falling and from -0.35 to +3.25 otherwise.
		 */
		private void damageContacts(boolean falling, boolean impact) {
			LivingEntity owner = this.getOwnerLiving();
			if (owner == null || !owner.func_70089_S()) {
				this.func_70106_y();
				return;
			}
			Vector3d patchCenter = this.center == null ? this.getPatchCenterVec() : this.center;
			double minY = falling ? patchCenter.field_72448_b - ICE_SPEAR_VERTICAL_RANGE : patchCenter.field_72448_b - 0.35;
			double maxY = falling ? patchCenter.field_72448_b + 0.65 : patchCenter.field_72448_b + ICE_SPEAR_VERTICAL_RANGE;
			AxisAlignedBB area = new AxisAlignedBB(patchCenter.field_72450_a - ICE_SPEAR_RADIUS, minY,
					patchCenter.field_72449_c - ICE_SPEAR_RADIUS, patchCenter.field_72450_a + ICE_SPEAR_RADIUS, maxY,
					patchCenter.field_72449_c + ICE_SPEAR_RADIUS);
			List<LivingEntity> targets = this.field_70170_p.func_175647_a(LivingEntity.class, area,
					candidate -> isValidTarget(owner, candidate));
			// Game time, not entity age, is the cooldown clock, so the stored value means the same
			// thing to every patch.
			long now = this.field_70170_p.func_82737_E();
			for (LivingEntity target : targets) {
				double dx = target.func_226277_ct_() - patchCenter.field_72450_a;
				double dz = target.func_226281_cx_() - patchCenter.field_72449_c;
				CompoundNBT targetData = target.getPersistentData();
				if (dx * dx + dz * dz > ICE_SPEAR_RADIUS * ICE_SPEAR_RADIUS
						|| isIceSpearPatchHitOnCooldown(targetData, now))
					continue;
				// Hurt resistance is zeroed so this hit is not absorbed by other recent damage. If
				// the hit is still refused, the old value is put back and no cooldown or slow is
				// recorded.
				int previousHurtResistantTime = target.field_70172_ad;
				target.field_70172_ad = 0;
				boolean damaged = target.func_70097_a(this.getDamageSource(owner),
						falling ? FALLING_ICE_SPEAR_DAMAGE : ICE_SPEAR_DAMAGE);
				if (!damaged) {
					target.field_70172_ad = previousHurtResistantTime;
					continue;
				}
				// The cooldown mark and the slow follow only a landed hit; falling hits slow with
				// amplifier 3 and ground hits with 2.
				targetData.func_74772_a(ICE_SPEAR_LAST_HIT_KEY, now);
				StatusController.applyMovementSlow(target, ICE_SPEAR_SLOW_TICKS, falling ? 3 : 2,
						"ice_shattering_ice_spear");
				Vector3d motion = target.func_213322_ci();
				// Falling or impact hits keep 25% of horizontal speed and force at least 0.15
				// downward. Ground hits keep 35% and lift to at least 0.18 upward.
				if (falling || impact) {
					target.func_213293_j(motion.field_72450_a * 0.25, Math.min(motion.field_72448_b, -0.15),
							motion.field_72449_c * 0.25);
				} else {
					target.func_213293_j(motion.field_72450_a * 0.35, Math.max(motion.field_72448_b, 0.18),
							motion.field_72449_c * 0.35);
				}
				target.field_70133_I = true;
			}
		}

		/**
		 * True while the last recorded hit is less than 12 game ticks old. The stored tag must be
		 * numeric, whole, non-negative and within long range, or this throws. A tick in the future
		 * or an expired one is deleted and gives false: with a last hit at 1000, now 1010 is on
		 * cooldown and now 1012 clears it.
		 */
		private static boolean isIceSpearPatchHitOnCooldown(CompoundNBT targetData, long now) {
			if (!targetData.func_74764_b(ICE_SPEAR_LAST_HIT_KEY))
				return false;
			if (!targetData.func_150297_b(ICE_SPEAR_LAST_HIT_KEY, TAG_ANY_NUMERIC))
				throw new IllegalStateException("Ice Spear patch last-hit tick must be numeric.");
			// Read as a double first, so fractional or oversized values are caught before the long
			// read.
			double value = targetData.func_74769_h(ICE_SPEAR_LAST_HIT_KEY);
			if (!Double.isFinite(value) || Math.floor(value) != value || value < 0.0
					|| value > Long.MAX_VALUE) {
				throw new IllegalStateException("Ice Spear patch last-hit tick must be a non-negative whole tick in long range: "
						+ value + ".");
			}
			long lastHitTick = targetData.func_74763_f(ICE_SPEAR_LAST_HIT_KEY);
			if (lastHitTick > now) {
				targetData.func_82580_o(ICE_SPEAR_LAST_HIT_KEY);
				return false;
			}
			if (now - lastHitTick >= ICE_SPEAR_PATCH_HIT_COOLDOWN_TICKS) {
				targetData.func_82580_o(ICE_SPEAR_LAST_HIT_KEY);
				return false;
			}
			return true;
		}

		/**
		 * Damage source built by ElementalJutsuDamage from the ice_shattering_ice_spear
		 * requirement and the owner.
		 */
		private DamageSource getDamageSource(LivingEntity owner) {
			return ElementalJutsuDamage.forRequirement("ice_shattering_ice_spear", owner);
		}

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

		/**
		 * Live center when set, else the synced floats. Scheduler reuse matching and the contact
		 * bounds both use it.
		 */
		@Override
		public Vector3d getFieldCenter() {
			return this.center != null && this.center != Vector3d.field_186680_a ? this.center : this.getPatchCenterVec();
		}

		/**
		 * Ground-shaped contact box, 3 blocks out horizontally and from -0.35 to +3.25 vertically.
		 * applyStationaryContact uses it even for hanging ceiling patches.
		 */
		@Override
		public AxisAlignedBB getContactBounds() {
			Vector3d patchCenter = this.getFieldCenter();
			return new AxisAlignedBB(patchCenter.field_72450_a - ICE_SPEAR_RADIUS, patchCenter.field_72448_b - 0.35,
					patchCenter.field_72449_c - ICE_SPEAR_RADIUS, patchCenter.field_72450_a + ICE_SPEAR_RADIUS,
					patchCenter.field_72448_b + ICE_SPEAR_VERTICAL_RANGE, patchCenter.field_72449_c + ICE_SPEAR_RADIUS);
		}

		@Override
		public boolean isCeilingField() {
			return this.isCeiling();
		}

		/**
		 * True for any ceiling patch, hanging or falling, and false for ground patches.
		 */
		@Override
		public boolean isMovingField() {
			return this.isCeiling() || this.isFalling();
		}

		/**
		 * Scheduler-facing hit on one target. It uses the ground damage, slow and lift whatever
		 * the patch kind, returns true only for a landed hit, and ends the patch if its owner is
		 * gone.
		 */
		@Override
		public boolean applyStationaryContact(LivingEntity target, long gameTime) {
			LivingEntity owner = this.getOwnerLiving();
			if (owner == null || !owner.func_70089_S()) {
				this.func_70106_y();
				return false;
			}
			// The box test comes first, then the targeting rules, then the same circle and
			// cooldown check as damageContacts.
			if (target == null || !this.getContactBounds().func_72326_a(target.func_174813_aQ())
					|| !isValidTarget(owner, target))
				return false;
			Vector3d patchCenter = this.getFieldCenter();
			double dx = target.func_226277_ct_() - patchCenter.field_72450_a;
			double dz = target.func_226281_cx_() - patchCenter.field_72449_c;
			CompoundNBT targetData = target.getPersistentData();
			if (dx * dx + dz * dz > ICE_SPEAR_RADIUS * ICE_SPEAR_RADIUS
					|| isIceSpearPatchHitOnCooldown(targetData, gameTime)) {
				return false;
			}
			int previousHurtResistantTime = target.field_70172_ad;
			target.field_70172_ad = 0;
			if (!target.func_70097_a(this.getDamageSource(owner), ICE_SPEAR_DAMAGE)) {
				target.field_70172_ad = previousHurtResistantTime;
				return false;
			}
			targetData.func_74772_a(ICE_SPEAR_LAST_HIT_KEY, gameTime);
			StatusController.applyMovementSlow(target, ICE_SPEAR_SLOW_TICKS, 2, "ice_shattering_ice_spear");
			Vector3d motion = target.func_213322_ci();
			target.func_213293_j(motion.field_72450_a * 0.35, Math.max(motion.field_72448_b, 0.18),
					motion.field_72449_c * 0.35);
			target.field_70133_I = true;
			return true;
		}

		/**
		 * Unregisters from the scheduler on the server before the base removal, so any removal
		 * path drops the field from it.
		 */
		@Override
		public void func_70106_y() {
			if (!this.field_70170_p.field_72995_K)
				SpikeFieldContactScheduler.unregister(this);
			super.func_70106_y();
		}

		private LivingEntity getOwnerLiving() {
			LivingEntity owner = resolveOwnerLiving(this.field_70170_p, this.ownerId, this.ownerUuid);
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
		 * Wire order: owner id, true, owner UUID, seed, ticksSinceRefresh, visual age, falling
		 * ticks, center x, y, z, ceiling, falling. The visual age is sent instead of REFRESH_TICK
		 * because REFRESH_TICK is measured against this instance's own field_70173_aa.
		 */
		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			UUID owner = requireOwnerUuid(this.ownerUuid, "Ice Spike patch spawn data");
			buffer.func_150787_b(requireEntityId(this.ownerId, "Ice Spike patch spawn data owner id"));
			buffer.writeBoolean(true);
			buffer.func_179252_a(owner);
			buffer.func_150787_b(this.field_70180_af.func_187225_a(VISUAL_SEED));
			buffer.func_150787_b(requirePatchTicksSinceRefresh(this.ticksSinceRefresh,
					"Ice Spike patch spawn data refresh ticks"));
			buffer.func_150787_b(
					requirePatchVisualAge((int) this.getAgeSinceRefresh(0.0F), "Ice Spike patch spawn data visual age"));
			buffer.func_150787_b(requireFallingTicks(this.fallingTicks, "Ice Spike patch spawn data falling ticks"));
			Vector3d patchCenter = requireFiniteVector(this.center == null ? this.func_213303_ch() : this.center,
					"Ice Spike patch spawn data center");
			buffer.writeDouble(patchCenter.field_72450_a);
			buffer.writeDouble(patchCenter.field_72448_b);
			buffer.writeDouble(patchCenter.field_72449_c);
			buffer.writeBoolean(this.isCeiling());
			buffer.writeBoolean(this.isFalling());
		}

		/**
		 * Rebuilds REFRESH_TICK as the client's field_70173_aa minus the sent age. An age of 50
		 * arriving at client age 0 stores -50, and getAgeSinceRefresh then reads 50.
		 */
		@Override
		public void readSpawnData(PacketBuffer buffer) {
			int readOwnerId = requireEntityId(buffer.func_150792_a(),
					"Ice Spike patch spawn data owner id");
			UUID readOwnerUuid = readRequiredOwnerUuid(buffer, "Ice Spike patch spawn data");
			int readVisualSeed = buffer.func_150792_a();
			// The reader accepts 141 and clamps it to 140; requirePatchTicksSinceRefresh handles
			// every other value.
			int readTicksSinceRefresh = readPatchTicksSinceRefresh(buffer.func_150792_a(),
					"Ice Spike patch spawn data refresh ticks");
			int visualAge = readPatchVisualAge(buffer.func_150792_a(),
					"Ice Spike patch spawn data visual age");
			int readFallingTicks = requireFallingTicks(buffer.func_150792_a(),
					"Ice Spike patch spawn data falling ticks");
			Vector3d readCenter = requireFiniteVector(
					new Vector3d(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
					"Ice Spike patch spawn data center");
			boolean readCeiling = buffer.readBoolean();
			boolean readFalling = buffer.readBoolean();
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Ice Spike patch spawn data");
			this.ownerId = readOwnerId;
			this.ownerUuid = readOwnerUuid;
			this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
			this.field_70180_af.func_187227_b(VISUAL_SEED, readVisualSeed);
			this.ticksSinceRefresh = readTicksSinceRefresh;
			this.fallingTicks = readFallingTicks;
			this.setCenter(readCenter, true);
			this.field_70180_af.func_187227_b(CEILING, readCeiling);
			this.field_70180_af.func_187227_b(FALLING, readFalling);
			this.field_70180_af.func_187227_b(REFRESH_TICK, this.field_70173_aa - visualAge);
		}

		/**
		 * Same rebasing as readSpawnData: REFRESH_TICK becomes field_70173_aa minus the saved
		 * VisualAge.
		 */
		@Override
		protected void func_70037_a(CompoundNBT compound) {
			this.ownerId = requireEntityId(
					readRequiredSavedInt(compound, "OwnerId", "Ice Spike patch saved data"),
					"Ice Spike patch saved data owner id");
			this.ownerUuid = readOptionalSavedOwnerUuid(compound);
			this.ticksSinceRefresh = readPatchTicksSinceRefresh(
					readRequiredSavedInt(compound, "TicksSinceRefresh", "Ice Spike patch saved data"),
					"Ice Spike patch saved data refresh ticks");
			int visualAge = readPatchVisualAge(
					readRequiredSavedInt(compound, "VisualAge", "Ice Spike patch saved data"),
					"Ice Spike patch saved data visual age");
			this.fallingTicks = requireFallingTicks(
					readRequiredSavedInt(compound, "FallingTicks", "Ice Spike patch saved data"),
					"Ice Spike patch saved data falling ticks");
			this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
			this.field_70180_af.func_187227_b(VISUAL_SEED,
					readRequiredSavedInt(compound, "VisualSeed", "Ice Spike patch saved data"));
			this.field_70180_af.func_187227_b(CEILING,
					readRequiredSavedBoolean(compound, "Ceiling", "Ice Spike patch saved data"));
			this.field_70180_af.func_187227_b(FALLING,
					readRequiredSavedBoolean(compound, "Falling", "Ice Spike patch saved data"));
			this.setCenter(readRequiredSavedVector(compound, "Center", "Ice Spike patch saved data"), true);
			this.field_70180_af.func_187227_b(REFRESH_TICK, this.field_70173_aa - visualAge);
		}

		/**
		 * Saves the age rather than the raw refresh tick, along with the counters, seed, flags and
		 * the double-precision center.
		 */
		@Override
		protected void func_213281_b(CompoundNBT compound) {
			compound.func_74768_a("OwnerId", requireEntityId(this.ownerId,
					"Ice Spike patch saved data owner id"));
			if (this.ownerUuid != null)
				compound.func_186854_a("Owner", this.ownerUuid);
			compound.func_74768_a("TicksSinceRefresh", requirePatchTicksSinceRefresh(this.ticksSinceRefresh,
					"Ice Spike patch saved data refresh ticks"));
			compound.func_74768_a("VisualAge", requirePatchVisualAge((int) this.getAgeSinceRefresh(0.0F),
					"Ice Spike patch saved data visual age"));
			compound.func_74768_a("FallingTicks", requireFallingTicks(this.fallingTicks,
					"Ice Spike patch saved data falling ticks"));
			compound.func_74768_a("VisualSeed", this.field_70180_af.func_187225_a(VISUAL_SEED));
			compound.func_74757_a("Ceiling", this.isCeiling());
			compound.func_74757_a("Falling", this.isFalling());
			Vector3d patchCenter = requireFiniteVector(this.center == null ? this.func_213303_ch() : this.center,
					"Ice Spike patch saved data center");
			compound.func_74780_a("CenterX", patchCenter.field_72450_a);
			compound.func_74780_a("CenterY", patchCenter.field_72448_b);
			compound.func_74780_a("CenterZ", patchCenter.field_72449_c);
		}

		@Override
		public AxisAlignedBB func_184177_bl() {
			return this.func_174813_aQ().func_186662_g(8.0);
		}

		/**
		 * Accepts squared distances below 128 squared, so 128 blocks.
		 */
		@Override
		public boolean func_70112_a(double distance) {
			return distance < 128.0 * 128.0;
		}
	}

	/**
	 * Short-lived visual entity: a fixed center and seed synced to the client, no owner, and an
	 * end at age 34.
	 */
	public static class IceSpikeShatterEntity extends Entity implements IEntityAdditionalSpawnData, JutsuCollisionTransparent {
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
			this(ICE_SPIKE_SHATTER, world);
		}

		public IceSpikeShatterEntity(EntityType<? extends IceSpikeShatterEntity> type, World world) {
			super((EntityType<?>) type, world);
			this.field_70145_X = true;
			this.field_70158_ak = true;
			this.func_189654_d(true);
		}

		/**
		 * A null center falls back to the current position; setCenter rejects non-finite values.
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

		/**
		 * Re-applies the flags on each update and ends at age 34 on both sides.
		 */
		@Override
		public void func_70071_h_() {
			super.func_70071_h_();
			this.field_70145_X = true;
			this.func_189654_d(true);
			this.field_70143_R = 0.0F;
			if (this.field_70173_aa >= ICE_SPEAR_SHATTER_LIFETIME_TICKS) {
				this.func_70106_y();
			}
		}

		/**
		 * Uses the live center when set, else the synced floats.
		 */
		public Vector3d getShatterCenterVec() {
			return this.center != null && this.center != Vector3d.field_186680_a ? this.center
					: new Vector3d(this.field_70180_af.func_187225_a(CENTER_X).floatValue(),
							this.field_70180_af.func_187225_a(CENTER_Y).floatValue(),
							this.field_70180_af.func_187225_a(CENTER_Z).floatValue());
		}

		public int getVisualSeed() {
			return this.field_70180_af.func_187225_a(VISUAL_SEED);
		}

		/**
		 * Unlike the patch version, this writes the synced floats on every call.
		 */
		private void setCenter(Vector3d center) {
			Vector3d safeCenter = requireFiniteVector(center, "Ice Spike shatter center");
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
		 * Sends only the seed and the center; readSpawnData rejects any trailing bytes.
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
			Vector3d readCenter = requireFiniteVector(
					new Vector3d(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
					"Ice Spike shatter spawn data center");
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Ice Spike shatter spawn data");
			this.field_70180_af.func_187227_b(VISUAL_SEED, readVisualSeed);
			this.setCenter(readCenter);
		}

		@Override
		protected void func_70037_a(CompoundNBT compound) {
			this.field_70180_af.func_187227_b(VISUAL_SEED,
					readRequiredSavedInt(compound, "VisualSeed", "Ice Spike shatter saved data"));
			this.setCenter(readRequiredSavedVector(compound, "Center", "Ice Spike shatter saved data"));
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
			return this.func_174813_aQ().func_186662_g(8.0);
		}

		@Override
		public boolean func_70112_a(double distance) {
			return distance < 128.0 * 128.0;
		}
	}

	/**
	 * Controller of the mirror dome. Five part entities form four walls and a roof around an
	 * open-bottomed box. On the server it pins the owner above the roof, traps living entities
	 * inside and pays upkeep. It takes damage into one shared health pool, settles overlaps with
	 * rival mirrors and fires spike volleys every 3 active ticks.
	 */
	public static class DemonicIceMirrorsEntity extends Entity implements IEntityAdditionalSpawnData, ElementalJutsuEntity {
		private static final DataParameter<Integer> OWNER_ID = EntityDataManager.func_187226_a(DemonicIceMirrorsEntity.class,
				DataSerializers.field_187192_b);
		private static final DataParameter<Integer> VISUAL_SEED = EntityDataManager.func_187226_a(DemonicIceMirrorsEntity.class,
				DataSerializers.field_187192_b);
		/**
		 * Shell health synced for rendering; damage to any part feeds into it.
		 */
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
		 * Owner flags captured by configure before protectOwner changes them, so restoreOwner can
		 * put them back.
		 */
		private boolean ownerWasInvisible;
		private boolean ownerWasNoGravity;
		private boolean stopRequested;
		private int activeTicks;
		/**
		 * 200 for player owners and 180 for others from configure; a load can lower it further.
		 */
		private int maxLifetimeTicks = DEMONIC_ICE_MIRRORS_LIFETIME_TICKS;
		/**
		 * Rotating start index for assigning volley spikes to targets.
		 */
		private int volleyCursor;
		/**
		 * Rival mirror currently overlapping, and the run of consecutive updates it has
		 * overlapped.
		 */
		private int overlappingMirrorId = -1;
		private int overlappingMirrorTicks;
		// Result of the last overlap scan, reused for up to five ticks.
		private int cachedOverlapMirrorId = -1;
		private UUID cachedOverlapMirrorUuid;
		/**
		 * Integer.MIN_VALUE means no scan has run yet, which forces a scan on the first call.
		 */
		private int overlapScanTick = Integer.MIN_VALUE;
		private Vector3d center = Vector3d.field_186680_a;
		private Vector3d previousCenter = Vector3d.field_186680_a;
		/**
		 * Ids of entities that have entered the mirror. They stay clamped inside until they stop
		 * resolving to a living boundary candidate, even if they were pushed far away.
		 */
		private final Set<Integer> containedEntityIds = new HashSet<>();
		/**
		 * Boundary candidates from the last box search, refreshed every 2 active ticks to limit
		 * world queries.
		 */
		private List<LivingEntity> cachedBoundaryCandidates = Collections.emptyList();
		private int boundaryCandidateRefreshTick = Integer.MIN_VALUE;
		private final DemonicIceMirrorPartEntity northWall;
		private final DemonicIceMirrorPartEntity southWall;
		private final DemonicIceMirrorPartEntity westWall;
		private final DemonicIceMirrorPartEntity eastWall;
		private final DemonicIceMirrorPartEntity roof;
		/**
		 * Parts in id order: indexes 0..4 receive controller id + 1..5.
		 */
		private final DemonicIceMirrorPartEntity[] mirrorParts;

		public DemonicIceMirrorsEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(DEMONIC_ICE_MIRRORS, world);
		}

		/**
		 * Builds the five parts before reserving ids, so the id assignment can map them. If the
		 * shared counter field_213331_b holds 100, getAndAdd(6) leaves 106; the controller gets
		 * 101 and the parts get 102 to 106.
		 */
		public DemonicIceMirrorsEntity(EntityType<? extends DemonicIceMirrorsEntity> type, World world) {
			super((EntityType<?>) type, world);
			this.field_70145_X = true;
			this.field_70158_ak = false;
			this.func_189654_d(true);
			this.northWall = new DemonicIceMirrorPartEntity(this, "north_wall");
			this.southWall = new DemonicIceMirrorPartEntity(this, "south_wall");
			this.westWall = new DemonicIceMirrorPartEntity(this, "west_wall");
			this.eastWall = new DemonicIceMirrorPartEntity(this, "east_wall");
			this.roof = new DemonicIceMirrorPartEntity(this, "roof");
			this.mirrorParts = new DemonicIceMirrorPartEntity[] {this.northWall, this.southWall, this.westWall,
					this.eastWall, this.roof};
			// Reserve a contiguous id block so the parts' ids directly follow the controller's.
			this.func_145769_d(field_213331_b.getAndAdd(this.mirrorParts.length + 1) + 1);
		}

		/**
		 * Any later id change, such as the client applying the id from the spawn packet, re-maps
		 * the parts to follow it.
		 */
		@Override
		public void func_145769_d(int entityId) {
			super.func_145769_d(entityId);
			synchronizePartEntityIds(entityId);
		}

		/**
		 * Server setup before spawning. It captures the owner's flags first, then sets full health
		 * and a seed, centers the box at the owner's feet, pins the owner and registers with
		 * DemonicIceMirrorRegistry.
		 */
		public void configure(LivingEntity owner, int slot, String requirementId) {
			LivingEntity requiredOwner = requireEntityOwner(owner, "Demonic Ice Mirrors configuration");
			this.ownerId = requiredOwner.func_145782_y();
			this.ownerUuid = requiredOwner.func_110124_au();
			this.slot = requireNormalCombatSlot(slot, "Demonic Ice Mirrors configuration");
			this.requirementId = IceJutsuCastHelper.requireRequirementId(requirementId, "Demonic Ice Mirrors configuration");
			this.maxLifetimeTicks = requiredOwner instanceof ServerPlayerEntity ? DEMONIC_ICE_MIRRORS_LIFETIME_TICKS
					: 180;
			this.ownerWasInvisible = requiredOwner.func_82150_aj();
			this.ownerWasNoGravity = requiredOwner.func_189652_ae();
			this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
			this.field_70180_af.func_187227_b(HEALTH, DEMONIC_ICE_MIRRORS_MAX_HEALTH);
			// Seed is owner id times 149 plus owner age times 17 plus a random 0..8191.
			this.field_70180_af.func_187227_b(VISUAL_SEED,
					requiredOwner.func_145782_y() * 149 + requiredOwner.field_70173_aa * 17 + this.field_70146_Z.nextInt(8192));
			Vector3d ownerPosition = requiredOwner.func_213303_ch();
			this.setMirrorCenter(ownerPosition);
			this.protectOwner(requiredOwner);
			DemonicIceMirrorRegistry.register(this);
			if (requiredOwner.field_70170_p instanceof ServerWorld) {
				requiredOwner.field_70170_p.func_184148_a(null, ownerPosition.field_72450_a, ownerPosition.field_72448_b + 1.0,
						ownerPosition.field_72449_c, SoundEvents.field_187567_bP, SoundCategory.PLAYERS, 0.72F, 0.72F);
			}
		}

		@Override
		protected void func_70088_a() {
			this.field_70180_af.func_187214_a(OWNER_ID, -1);
			this.field_70180_af.func_187214_a(VISUAL_SEED, 1);
			this.field_70180_af.func_187214_a(HEALTH, DEMONIC_ICE_MIRRORS_MAX_HEALTH);
			this.field_70180_af.func_187214_a(CENTER_X, 0.0F);
			this.field_70180_af.func_187214_a(CENTER_Y, 0.0F);
			this.field_70180_af.func_187214_a(CENTER_Z, 0.0F);
		}

		/**
		 * Positions the controller and parts on both sides. On the server it re-registers and ends
		 * on a missing or dead owner, a stop, the lifetime or zero health. It then pins the owner,
		 * pays upkeep every 20 active ticks after the first, updates trapped entities, settles
		 * duels, fires every 3 active ticks and counts.
		 */
		@Override
		public void func_70071_h_() {
			// Runs before super, so the base update already sees the controller at the mirror
			// center.
			this.synchronizeControllerPositionToCenter();
			super.func_70071_h_();
			this.field_70145_X = true;
			this.func_189654_d(true);
			this.field_70143_R = 0.0F;
			this.positionShellParts();
			if (this.field_70170_p.field_72995_K) {
				return;
			}
			// Registered on each server update, which also covers mirrors restored from saves
			// where configure never ran.
			DemonicIceMirrorRegistry.register(this);
			LivingEntity owner = this.getOwnerLiving();
			if (owner == null || !owner.func_70089_S()) {
				// A null owner is not a ServerPlayerEntity, so it ends without cooldown; a dead
				// player owner still gets one.
				this.finish(owner, owner instanceof ServerPlayerEntity);
				return;
			}
			// A stop, the lifetime limit and a drained shell all finish with cooldown.
			if (this.stopRequested || this.activeTicks >= this.maxLifetimeTicks || this.getMirrorHealth() <= 0.0F) {
				this.finish(owner, true);
				return;
			}
			this.protectOwner(owner);
			// Pays at activeTicks 20, 40, 60 and so on. A 200-tick player mirror pays at 20
			// through 180, nine times, for 360 chakra.
			if (this.activeTicks > 0 && this.activeTicks % DEMONIC_ICE_MIRRORS_CHAKRA_INTERVAL_TICKS == 0
					&& owner instanceof ServerPlayerEntity) {
				if (!JutsuCombatService.spendModernChakraThrottled((ServerPlayerEntity) owner,
						DEMONIC_ICE_MIRRORS_CHAKRA_PER_SECOND, "demonic ice mirrors upkeep")) {
					this.finish(owner, true);
					return;
				}
			}
			this.updateContainedEntities(owner);
			// A true result means this mirror has just been broken, so it neither fires nor
			// counts.
			if (resolveMirrorDuel(owner)) {
				return;
			}
			if (this.activeTicks % DEMONIC_ICE_MIRRORS_FIRE_INTERVAL_TICKS == 0) {
				this.fireSpikeVolley(owner);
			}
			// Counted only after a full update, so a finishing mirror does not advance past its
			// limit.
			this.activeTicks++;
		}

		/**
		 * Server-only damage into the shared health. Hits from the owner, and hits
		 * ClanMissionSystem.canDamage refuses, are rejected. An 80-health shell hit for 30 drops
		 * to 50, and reaching 0 finishes the mirror with cooldown.
		 */
		@Override
		public boolean func_70097_a(DamageSource source, float amount) {
			if (this.field_70170_p.field_72995_K || !this.func_70089_S() || source == null || amount <= 0.0F) {
				return false;
			}
			LivingEntity owner = this.getOwnerLiving();
			Entity attacker = source.func_76346_g();
			if (attacker != null && attacker == owner) {
				return false;
			}
			if (owner != null && !ClanMissionSystem.canDamage(source.func_76346_g(), source.func_76364_f(), owner)) {
				return false;
			}
			float nextHealth = Math.max(0.0F, this.getMirrorHealth() - amount);
			this.setMirrorHealth(nextHealth);
			if (this.field_70170_p instanceof ServerWorld) {
				this.field_70170_p.func_184148_a(null, this.func_226277_ct_(), this.func_226278_cu_() + 1.0, this.func_226281_cx_(),
						SoundEvents.field_187565_bO, SoundCategory.PLAYERS, 0.65F, 0.72F + this.field_70146_Z.nextFloat() * 0.22F);
			}
			if (nextHealth <= 0.0F) {
				this.finish(owner, true);
			}
			return true;
		}

		/**
		 * Unlike the channel, the mirror stops at once on the server instead of on its next
		 * update.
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
			return new Vector3d(this.field_70180_af.func_187225_a(CENTER_X).floatValue(),
					this.field_70180_af.func_187225_a(CENTER_Y).floatValue(),
					this.field_70180_af.func_187225_a(CENTER_Z).floatValue());
		}

		/**
		 * Interpolates from previousCenter to the current center, as getRenderPatchCenterVec does
		 * for patches.
		 */
		public Vector3d getRenderMirrorCenterVec(float partialTicks) {
			Vector3d current = this.getMirrorCenterVec();
			if (this.previousCenter == null || this.previousCenter == Vector3d.field_186680_a || partialTicks <= 0.0F) {
				return current;
			}
			return this.previousCenter.func_178787_e(current.func_178788_d(this.previousCenter)
					.func_186678_a(MathHelper.func_76131_a(partialTicks, 0.0F, 1.0F)));
		}

		public float getMirrorHealth() {
			return this.field_70180_af.func_187225_a(HEALTH);
		}

		/**
		 * Rises linearly over the first 18 ticks of age: age 9 gives 0.5, and age 18 or more gives
		 * 1.
		 */
		public float getActivationProgress(float partialTicks) {
			return MathHelper.func_76131_a(((float) this.field_70173_aa + partialTicks) / 18.0F, 0.0F, 1.0F);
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

		/**
		 * Any dispel ends the mirror with cooldown; the source argument is not used.
		 */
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

		/**
		 * The shell is made of independently targetable part entities.
		 */
		public boolean isMultipartEntity() {
			return true;
		}

		/**
		 * Returns the internal array itself, not a copy.
		 */
		@Override
		public PartEntity<?>[] getParts() {
			return this.mirrorParts;
		}

		private void synchronizePartEntityIds(int parentEntityId) {
			// The base constructor may assign an ID before the part array has been
			// initialized. The assignment in the constructor repeats the mapping.
			if (this.mirrorParts == null)
				return;
			for (int index = 0; index < this.mirrorParts.length; index++) {
				this.mirrorParts[index].func_145769_d(parentEntityId + index + 1);
			}
		}

		/**
		 * Damage to a part belonging to this controller goes into the shared health through
		 * func_70097_a; parts of another controller are refused.
		 */
		public boolean attackEntityPartFrom(DemonicIceMirrorPartEntity part, DamageSource source, float amount) {
			return part != null && part.getParent() == this && this.func_70097_a(source, amount);
		}

		/**
		 * Moves the controller onto the center first, so the spawn packet carries the mirror's
		 * position.
		 */
		@Override
		public IPacket<?> func_213297_N() {
			this.synchronizeControllerPositionToCenter();
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		/**
		 * Wire order: owner id, true, owner UUID, slot, requirement id, owner-was-invisible,
		 * active ticks, seed, health, center x, y, z. The no-gravity flag and the lifetime stay on
		 * the server.
		 */
		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			UUID owner = requireOwnerUuid(this.ownerUuid, "Demonic Ice Mirrors spawn data");
			buffer.func_150787_b(requireEntityId(this.ownerId, "Demonic Ice Mirrors spawn data owner id"));
			buffer.writeBoolean(true);
			buffer.func_179252_a(owner);
			buffer.func_150787_b(requireNormalCombatSlot(this.slot, "Demonic Ice Mirrors spawn data"));
			buffer.func_211400_a(IceJutsuCastHelper.requireRequirementId(this.requirementId, "Demonic Ice Mirrors spawn data"),
					REQUIREMENT_ID_PACKET_MAX_LENGTH);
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

		/**
		 * Client read. Active ticks are checked against the 200-tick player limit because the
		 * lifetime itself is not sent.
		 */
		@Override
		public void readSpawnData(PacketBuffer buffer) {
			int readOwnerId = requireEntityId(
					buffer.func_150792_a(), "Demonic Ice Mirrors spawn data owner id");
			UUID readOwnerUuid = readRequiredOwnerUuid(buffer, "Demonic Ice Mirrors spawn data");
			int readSlot = requireNormalCombatSlot(
					buffer.func_150792_a(), "Demonic Ice Mirrors spawn data");
			String readRequirementId = IceJutsuCastHelper.requireRequirementId(
					buffer.func_150789_c(REQUIREMENT_ID_PACKET_MAX_LENGTH), "Demonic Ice Mirrors spawn data");
			boolean readOwnerWasInvisible = buffer.readBoolean();
			int readActiveTicks = requireMirrorActiveTicks(
					buffer.func_150792_a(), DEMONIC_ICE_MIRRORS_LIFETIME_TICKS,
					"Demonic Ice Mirrors spawn data active ticks");
			int readVisualSeed = buffer.func_150792_a();
			float readHealth = requireMirrorHealth(
					buffer.readFloat(), "Demonic Ice Mirrors spawn data health");
			Vector3d readCenter = requireFiniteVector(
					new Vector3d(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
					"Demonic Ice Mirrors spawn data center");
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
		 * Loads legacy-sized values of up to 600 ticks, then caps them. A save with lifetime 600
		 * and 450 active ticks loads as 200 and 200, so the mirror finishes on its first update.
		 */
		@Override
		protected void func_70037_a(CompoundNBT compound) {
			this.ownerId = requireEntityId(
					readRequiredSavedInt(compound, "OwnerId", "Demonic Ice Mirrors saved data"),
					"Demonic Ice Mirrors saved data owner id");
			this.ownerUuid = readOptionalSavedOwnerUuid(compound);
			this.slot = requireNormalCombatSlot(readRequiredSavedInt(compound, "Slot",
					"Demonic Ice Mirrors saved data"), "Demonic Ice Mirrors saved data");
			this.requirementId = IceJutsuCastHelper.requireRequirementId(
					readRequiredSavedString(compound, "RequirementId", "Demonic Ice Mirrors saved data"),
					"Demonic Ice Mirrors saved data");
			this.ownerWasInvisible = readRequiredSavedBoolean(compound, "OwnerWasInvisible",
					"Demonic Ice Mirrors saved data");
			this.ownerWasNoGravity = readRequiredSavedBoolean(compound, "OwnerWasNoGravity",
					"Demonic Ice Mirrors saved data");
			this.stopRequested = readRequiredSavedBoolean(compound, "StopRequested",
					"Demonic Ice Mirrors saved data");
			int savedMaxLifetime = requireLegacyMirrorLifetimeTicks(readRequiredSavedInt(compound,
					"MaxLifetimeTicks", "Demonic Ice Mirrors saved data"),
					"Demonic Ice Mirrors saved data max lifetime ticks");
			int savedActiveTicks = requireLegacyMirrorActiveTicks(readRequiredSavedInt(compound,
					"ActiveTicks", "Demonic Ice Mirrors saved data"), savedMaxLifetime,
					"Demonic Ice Mirrors saved data active ticks");
			// Saves may carry a longer lifetime than the current limit; cap both values to it.
			this.maxLifetimeTicks = Math.min(savedMaxLifetime, DEMONIC_ICE_MIRRORS_LIFETIME_TICKS);
			this.activeTicks = Math.min(savedActiveTicks, this.maxLifetimeTicks);
			this.volleyCursor = requireMirrorVolleyCursor(
					readRequiredSavedInt(compound, "VolleyCursor", "Demonic Ice Mirrors saved data"),
					"Demonic Ice Mirrors saved data volley cursor");
			this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
			this.field_70180_af.func_187227_b(VISUAL_SEED,
					readRequiredSavedInt(compound, "VisualSeed", "Demonic Ice Mirrors saved data"));
			this.field_70180_af.func_187227_b(HEALTH, requireMirrorHealth(
					readRequiredSavedFloat(compound, "Health", "Demonic Ice Mirrors saved data"),
					"Demonic Ice Mirrors saved data health"));
			this.setMirrorCenter(readRequiredSavedVector(compound, "Center",
					"Demonic Ice Mirrors saved data"));
		}

		/**
		 * Saves under the current limits; requireMirrorLifetimeTicks would throw on anything above
		 * 200, which the capped load prevents.
		 */
		@Override
		protected void func_213281_b(CompoundNBT compound) {
			compound.func_74768_a("OwnerId", requireEntityId(this.ownerId,
					"Demonic Ice Mirrors saved data owner id"));
			if (this.ownerUuid != null)
				compound.func_186854_a("Owner", this.ownerUuid);
			compound.func_74768_a("Slot",
					requireNormalCombatSlot(this.slot, "Demonic Ice Mirrors saved data"));
			compound.func_74778_a("RequirementId",
					IceJutsuCastHelper.requireRequirementId(this.requirementId, "Demonic Ice Mirrors saved data"));
			compound.func_74757_a("OwnerWasInvisible", this.ownerWasInvisible);
			compound.func_74757_a("OwnerWasNoGravity", this.ownerWasNoGravity);
			compound.func_74757_a("StopRequested", this.stopRequested);
			compound.func_74768_a("ActiveTicks", requireMirrorActiveTicks(this.activeTicks,
					this.maxLifetimeTicks, "Demonic Ice Mirrors saved data active ticks"));
			compound.func_74768_a("MaxLifetimeTicks", requireMirrorLifetimeTicks(this.maxLifetimeTicks,
					"Demonic Ice Mirrors saved data max lifetime ticks"));
			compound.func_74768_a("VolleyCursor", requireMirrorVolleyCursor(this.volleyCursor,
					"Demonic Ice Mirrors saved data volley cursor"));
			compound.func_74768_a("VisualSeed", this.getVisualSeed());
			compound.func_74776_a("Health", requireMirrorHealth(this.getMirrorHealth(),
					"Demonic Ice Mirrors saved data health"));
			Vector3d mirrorCenter = requireFiniteVector(this.getMirrorCenterVec(),
					"Demonic Ice Mirrors saved data center");
			compound.func_74780_a("CenterX", mirrorCenter.field_72450_a);
			compound.func_74780_a("CenterY", mirrorCenter.field_72448_b);
			compound.func_74780_a("CenterZ", mirrorCenter.field_72449_c);
		}

		@Override
		public AxisAlignedBB func_184177_bl() {
			return this.getMirrorBounds().func_186662_g(2.0);
		}

		@Override
		public boolean func_70112_a(double distance) {
			return distance < 160.0 * 160.0;
		}

		/**
		 * Unregisters on both sides. On the server it also restores the owner and clears the cast
		 * helper's mirror state, so removal paths that skip finish still release the owner.
		 */
		@Override
		public void func_70106_y() {
			DemonicIceMirrorRegistry.unregister(this);
			if (!this.field_70170_p.field_72995_K) {
				LivingEntity owner = this.getOwnerLiving();
				if (owner != null) {
					this.restoreOwner(owner);
					IceJutsuCastHelper.clearDemonicIceMirrors(owner, this);
				}
			}
			super.func_70106_y();
		}

		/**
		 * On the server, restores the owner and sends slot animation 2 to a player owner. When
		 * applyCooldown is set, that player also gets a cooldown from
		 * IceJutsuCastHelper.requireCooldownTicks. It then clears the cast-helper state and plays
		 * a closing sound; func_70106_y repeats the restore and clear for an owner it can resolve.
		 */
		private void finish(LivingEntity owner, boolean applyCooldown) {
			if (!this.field_70170_p.field_72995_K) {
				this.restoreOwner(owner);
				if (owner instanceof ServerPlayerEntity) {
					ServerPlayerEntity player = (ServerPlayerEntity) owner;
					IceeMenuNetwork.sendCombatSlotAnimation(player, this.slot, 2);
					if (applyCooldown) {
						String requirementId = IceJutsuCastHelper.requireRequirementId(this.requirementId,
								"Demonic Ice Mirrors finish");
						JutsuCombatService.finishModernChannel(player, requirementId, this.slot,
								IceJutsuCastHelper.requireCooldownTicks(requirementId, "Demonic Ice Mirrors finish"));
					}
				}
				IceJutsuCastHelper.clearDemonicIceMirrors(owner, this);
				if (this.field_70170_p instanceof ServerWorld) {
					Vector3d mirrorCenter = this.getMirrorCenterVec();
					this.field_70170_p.func_184148_a(null, mirrorCenter.field_72450_a, mirrorCenter.field_72448_b + 1.0,
							mirrorCenter.field_72449_c, SoundEvents.field_187561_bM, SoundCategory.PLAYERS, 0.72F, 0.82F);
				}
			}
			this.func_70106_y();
		}

		/**
		 * Makes the owner invisible and weightless, with zero motion, at an anchor 0.15 above the
		 * roof. A player owner is moved on each update and gets a client lock every 20 active
		 * ticks. A position correction through func_147364_a follows on the first update or once
		 * the player drifts more than 0.8 blocks (0.64 squared).
		 */
		private void protectOwner(LivingEntity owner) {
			if (owner == null) {
				return;
			}
			Vector3d ownerAnchor = this.getOwnerAnchorVec();
			owner.func_82142_c(true);
			owner.func_189654_d(true);
			owner.func_213317_d(Vector3d.field_186680_a);
			owner.field_70143_R = 0.0F;
			if (owner instanceof ServerPlayerEntity) {
				ServerPlayerEntity player = (ServerPlayerEntity) owner;
				// Distance is measured before the move, so drift since the last update is caught.
				double distanceSq = getDistanceSq(player, ownerAnchor);
				player.func_70107_b(ownerAnchor.field_72450_a, ownerAnchor.field_72448_b, ownerAnchor.field_72449_c);
				if (this.activeTicks % DEMONIC_ICE_MIRRORS_LOCK_REFRESH_TICKS == 0) {
					DemonicIceMirrorsControlNetwork.sendLock(player, DEMONIC_ICE_MIRRORS_CLIENT_LOCK_TICKS,
							this.ownerWasNoGravity);
				}
				if (this.activeTicks <= 0 || distanceSq > 0.64) {
					player.field_71135_a.func_147364_a(ownerAnchor.field_72450_a, ownerAnchor.field_72448_b,
							ownerAnchor.field_72449_c, player.field_70177_z, player.field_70125_A);
				}
			} else {
				owner.func_70107_b(ownerAnchor.field_72450_a, ownerAnchor.field_72448_b, ownerAnchor.field_72449_c);
			}
			owner.field_70133_I = true;
		}

		/**
		 * Clears invisibility only if the owner was visible when configured, restores the captured
		 * gravity flag and resets field_70143_R. It then tells a player's client to release the
		 * lock.
		 */
		private void restoreOwner(LivingEntity owner) {
			if (owner == null) {
				return;
			}
			if (!this.ownerWasInvisible) {
				owner.func_82142_c(false);
			}
			owner.func_189654_d(this.ownerWasNoGravity);
			owner.field_70143_R = 0.0F;
			if (owner instanceof ServerPlayerEntity) {
				DemonicIceMirrorsControlNetwork.sendClear((ServerPlayerEntity) owner);
			}
		}

		/**
		 * Searches a box 2 blocks wider and 1.5 taller than the mirror for boundary candidates and
		 * caches the result for 2 active ticks. It records any candidate touching the mirror with
		 * 0.35 padding and clamps every recorded entity back inside. Candidates skip the team and
		 * ClanMissionSystem checks, so allies can be trapped even though they are not targeted.
		 */
		private void updateContainedEntities(LivingEntity owner) {
			AxisAlignedBB scan = this.getMirrorBounds().func_72314_b(2.0, 1.5, 2.0);
			if (this.boundaryCandidateRefreshTick == Integer.MIN_VALUE
					|| this.activeTicks - this.boundaryCandidateRefreshTick >= 2) {
				this.cachedBoundaryCandidates = this.field_70170_p.func_175647_a(LivingEntity.class, scan,
						candidate -> isBoundaryCandidate(owner, candidate));
				this.boundaryCandidateRefreshTick = this.activeTicks;
			}
			for (LivingEntity target : this.cachedBoundaryCandidates) {
				// Cached entries are checked again, since they may have died, changed world or
				// left the scan box after the search.
				if (target.field_70170_p != this.field_70170_p || !target.func_70089_S()
						|| !scan.func_72326_a(target.func_174813_aQ()) || !isBoundaryCandidate(owner, target)) {
					continue;
				}
				if (this.isInsideMirror(target, 0.35)) {
					this.containedEntityIds.add(target.func_145782_y());
				}
				if (this.containedEntityIds.contains(target.func_145782_y())) {
					this.clampEntityInside(target);
				}
			}
			// Drops ids that no longer resolve to a living boundary candidate; the rest are
			// clamped even when they are outside the scan box.
			Iterator<Integer> iterator = this.containedEntityIds.iterator();
			while (iterator.hasNext()) {
				int entityId = iterator.next();
				Entity entity = this.field_70170_p.func_73045_a(entityId);
				if (!(entity instanceof LivingEntity) || !isBoundaryCandidate(owner, (LivingEntity) entity)) {
					iterator.remove();
				} else {
					this.clampEntityInside((LivingEntity) entity);
				}
			}
		}

		/**
		 * Collects recorded entities still within 0.45 of the box that are valid targets, then
		 * sends 4 spikes round-robin from volleyCursor. With 3 targets and cursor 1 the spikes go
		 * to targets 1, 2, 0, 1 and the cursor becomes 2; with one target all four go to it.
		 */
		private void fireSpikeVolley(LivingEntity owner) {
			List<LivingEntity> targets = new ArrayList<>(this.containedEntityIds.size());
			for (Integer entityId : this.containedEntityIds) {
				Entity candidate = entityId == null ? null : this.field_70170_p.func_73045_a(entityId);
				if (candidate instanceof LivingEntity) {
					LivingEntity target = (LivingEntity) candidate;
					if (target.field_70170_p == this.field_70170_p && this.isInsideMirror(target, 0.45)
							&& isValidTarget(owner, target)) {
						targets.add(target);
					}
				}
			}
			if (targets.isEmpty()) {
				return;
			}
			int shots = DEMONIC_ICE_MIRROR_SPIKES_PER_VOLLEY;
			for (int index = 0; index < shots; index++) {
				LivingEntity target = targets.get((this.volleyCursor + index) % targets.size());
				this.spawnHomingSpike(owner, target, index, shots);
			}
			this.volleyCursor = (this.volleyCursor + 1) % Math.max(1, targets.size());
		}

		/**
		 * Counts consecutive updates overlapping the same rival. From 60 on, the owner with the
		 * higher effective chakra breaks the rival; ties, unresolved owners and a shared owner
		 * change nothing. Returns true only when this mirror was the one broken.
		 */
		private boolean resolveMirrorDuel(LivingEntity owner) {
			DemonicIceMirrorsEntity other = this.findOverlappingMirror(owner);
			if (other == null) {
				this.overlappingMirrorId = -1;
				this.overlappingMirrorTicks = 0;
				return false;
			}
			if (this.overlappingMirrorId == other.func_145782_y()) {
				this.overlappingMirrorTicks++;
			} else {
				this.overlappingMirrorId = other.func_145782_y();
				this.overlappingMirrorTicks = 1;
			}
			if (this.overlappingMirrorTicks < DEMONIC_ICE_MIRRORS_OVERLAP_BREAK_TICKS) {
				return false;
			}
			LivingEntity otherOwner = other.getOwnerLiving();
			if (otherOwner == null || otherOwner == owner) {
				return false;
			}
			// Each mirror runs this comparison in its own update, so whichever reaches 60 first
			// breaks the weaker one.
			double chakra = ShinobiBuildSystem.getEffectiveStat(owner, "chakra");
			double otherChakra = ShinobiBuildSystem.getEffectiveStat(otherOwner, "chakra");
			if (chakra == otherChakra) {
				return false;
			}
			if (chakra > otherChakra) {
				other.breakFromMirrorDuel(owner);
				return false;
			}
			this.breakFromMirrorDuel(otherOwner);
			return true;
		}

		/**
		 * Reuses the cached rival between scans, which run at most every 5 active ticks. A scan
		 * asks DemonicIceMirrorRegistry for the nearest overlap with the bounds grown by 0.05, and
		 * drops a rival whose owner cannot be resolved.
		 */
		private DemonicIceMirrorsEntity findOverlappingMirror(LivingEntity owner) {
			DemonicIceMirrorsEntity cached = this.getCachedOverlappingMirror(owner);
			if (this.overlapScanTick != Integer.MIN_VALUE && this.activeTicks - this.overlapScanTick < 5) {
				return cached;
			}
			this.overlapScanTick = this.activeTicks;
			AxisAlignedBB bounds = this.getMirrorBounds();
			DemonicIceMirrorsEntity best = DemonicIceMirrorRegistry.findNearestOverlap(this,
					bounds.func_186662_g(0.05), owner.func_110124_au());
			if (best != null && best.getOwnerLiving() == null) {
				best = null;
			}
			this.cachedOverlapMirrorId = best == null ? -1 : best.func_145782_y();
			this.cachedOverlapMirrorUuid = best == null ? null : best.func_110124_au();
			return best;
		}

		/**
		 * Checks the cached rival's id, UUID and liveness, and rejects this mirror itself or a
		 * rival with the same owner or none.
		 */
		private DemonicIceMirrorsEntity getCachedOverlappingMirror(LivingEntity owner) {
			if (this.cachedOverlapMirrorId < 0 || this.cachedOverlapMirrorUuid == null)
				return null;
			Entity cached = this.field_70170_p.func_73045_a(this.cachedOverlapMirrorId);
			if (!(cached instanceof DemonicIceMirrorsEntity)
					|| !this.cachedOverlapMirrorUuid.equals(cached.func_110124_au()) || !cached.func_70089_S()) {
				this.cachedOverlapMirrorId = -1;
				this.cachedOverlapMirrorUuid = null;
				return null;
			}
			DemonicIceMirrorsEntity mirror = (DemonicIceMirrorsEntity) cached;
			LivingEntity mirrorOwner = mirror.getOwnerLiving();
			return mirror == this || mirrorOwner == null || mirrorOwner == owner ? null : mirror;
		}

		/**
		 * Deals at least the maximum health to this mirror, in the winning owner's name, so it
		 * reaches 0 unless ClanMissionSystem.canDamage refuses that owner.
		 */
		private void breakFromMirrorDuel(Entity source) {
			if (!this.field_70170_p.field_72995_K && this.func_70089_S()) {
				this.func_70097_a(ElementalJutsuDamage.forRequirement("ice_demonic_ice_mirrors", source),
						Math.max(this.getMirrorHealth(), DEMONIC_ICE_MIRRORS_MAX_HEALTH));
			}
		}

		/**
		 * Picks a random angle inside this spike's quarter of the circle (index 2 of 4 lands
		 * between pi and 1.5 pi) at radius 4.633 from the center. The height is set between 1.15
		 * and 5.85 above the base through func_219799_g, and the spike is aimed at the target.
		 */
		private void spawnHomingSpike(LivingEntity owner, LivingEntity target, int volleyIndex, int volleySize) {
			Vector3d mirrorCenter = this.getMirrorCenterVec();
			double sideStep = Math.PI * 2.0 / Math.max(1, volleySize);
			double angle = sideStep * (volleyIndex + this.field_70146_Z.nextDouble());
			double sourceRadius = 4.633;
			double heightBand = this.field_70146_Z.nextDouble();
			double sourceY = mirrorCenter.field_72448_b
					+ MathHelper.func_219799_g((float) heightBand, 1.15F, 5.85F);
			Vector3d origin = new Vector3d(
					mirrorCenter.field_72450_a + Math.cos(angle) * sourceRadius,
					sourceY,
					mirrorCenter.field_72449_c + Math.sin(angle) * sourceRadius);
			DemonicIceMirrorSpikeEntity spike = new DemonicIceMirrorSpikeEntity(DEMONIC_ICE_MIRROR_SPIKE,
					this.field_70170_p);
			// The seed mixes the mirror seed, active ticks, the volley index and a random 0..4095,
			// so spikes in one volley differ.
			spike.configure(owner, target, origin, this.slot, this.requirementId,
					this.getVisualSeed() * 37 + this.activeTicks * 19 + volleyIndex * 211
							+ this.field_70146_Z.nextInt(4096));
			this.field_70170_p.func_217376_c(spike);
		}

		/**
		 * Touching the box grown by the padding counts as inside.
		 */
		private boolean isInsideMirror(LivingEntity target, double padding) {
			if (target == null) {
				return false;
			}
			return target.func_174813_aQ().func_72326_a(this.getMirrorBounds().func_186662_g(padding));
		}

		/**
		 * True for null, or for an entity box that does not touch the mirror grown by 3 sideways
		 * and 4 vertically.
		 */
		private boolean isFarOutsideMirror(LivingEntity target) {
			if (target == null) {
				return true;
			}
			return !target.func_174813_aQ().func_72326_a(this.getMirrorBounds().func_72314_b(3.0, 4.0, 3.0));
		}

		/**
		 * Clamps the entity's feet inside the box with a margin of half its width (at least 0.25)
		 * plus 0.08, and keeps its top below the roof. Outward motion is zeroed, other horizontal
		 * motion is cut to 32%, and vertical motion is limited to ±0.05 when the height was
		 * clamped. With minX 94.35 and width 0.6 the lowest x is 94.73, so an entity at 94.5
		 * moving -0.2 ends at 94.73 with zero x motion.
		 */
		private void clampEntityInside(LivingEntity target) {
			AxisAlignedBB mirrorBounds = this.getMirrorBounds();
			AxisAlignedBB targetBox = target.func_174813_aQ();
			double entityHalfWidth = Math.max(0.25,
					Math.max(targetBox.func_216364_b(), targetBox.func_216362_d()) * 0.5);
			double nextX = MathHelper.func_151237_a(target.func_226277_ct_(),
					mirrorBounds.field_72340_a + entityHalfWidth + 0.08,
					mirrorBounds.field_72336_d - entityHalfWidth - 0.08);
			double nextY = MathHelper.func_151237_a(target.func_226278_cu_(),
					mirrorBounds.field_72338_b,
					mirrorBounds.field_72337_e - Math.max(0.25, target.func_213302_cg()));
			double nextZ = MathHelper.func_151237_a(target.func_226281_cx_(),
					mirrorBounds.field_72339_c + entityHalfWidth + 0.08,
					mirrorBounds.field_72334_f - entityHalfWidth - 0.08);
			boolean moved = Math.abs(nextX - target.func_226277_ct_()) > 0.001
					|| Math.abs(nextY - target.func_226278_cu_()) > 0.001
					|| Math.abs(nextZ - target.func_226281_cx_()) > 0.001;
			// Nothing changes when the entity is already within 0.001 of the clamped point on
			// every axis.
			if (!moved) {
				return;
			}
			Vector3d motion = target.func_213322_ci();
			double motionX = (nextX < target.func_226277_ct_() && motion.field_72450_a > 0.0)
					|| (nextX > target.func_226277_ct_() && motion.field_72450_a < 0.0) ? 0.0 : motion.field_72450_a * 0.32;
			double motionY = Math.abs(nextY - target.func_226278_cu_()) > 0.001
					? MathHelper.func_151237_a(motion.field_72448_b, -0.05, 0.05) : motion.field_72448_b;
			double motionZ = (nextZ < target.func_226281_cx_() && motion.field_72449_c > 0.0)
					|| (nextZ > target.func_226281_cx_() && motion.field_72449_c < 0.0) ? 0.0 : motion.field_72449_c * 0.32;
			target.func_213293_j(motionX, motionY, motionZ);
			// Players are moved through func_70634_a and other entities through func_70107_b.
			if (target instanceof ServerPlayerEntity) {
				((ServerPlayerEntity) target).func_70634_a(nextX, nextY, nextZ);
			} else {
				target.func_70107_b(nextX, nextY, nextZ);
			}
			target.field_70133_I = true;
		}

		/**
		 * The box reaches 6.7 up from the center Y and 5.65 out on x and z.
		 */
		private AxisAlignedBB getMirrorBounds() {
			Vector3d mirrorCenter = this.getMirrorCenterVec();
			return new AxisAlignedBB(mirrorCenter.field_72450_a - DEMONIC_ICE_MIRRORS_COLLISION_HALF_EXTENT,
					mirrorCenter.field_72448_b,
					mirrorCenter.field_72449_c - DEMONIC_ICE_MIRRORS_COLLISION_HALF_EXTENT,
					mirrorCenter.field_72450_a + DEMONIC_ICE_MIRRORS_COLLISION_HALF_EXTENT,
					mirrorCenter.field_72448_b + DEMONIC_ICE_MIRRORS_HEIGHT,
					mirrorCenter.field_72449_c + DEMONIC_ICE_MIRRORS_COLLISION_HALF_EXTENT);
		}

		public AxisAlignedBB getCollisionBoundsForRegistry() {
			return this.getMirrorBounds();
		}

		/**
		 * North and south parts span the full width at the z edges, and west and east fit between
		 * them, so no corner is covered twice. The roof is the top 0.75 across the whole box.
		 */
		private void positionShellParts() {
			AxisAlignedBB bounds = this.getMirrorBounds();
			double thickness = DEMONIC_ICE_MIRRORS_SHELL_THICKNESS;
			this.northWall.setPartBounds(new AxisAlignedBB(bounds.field_72340_a, bounds.field_72338_b, bounds.field_72339_c,
					bounds.field_72336_d, bounds.field_72337_e, bounds.field_72339_c + thickness));
			this.southWall.setPartBounds(new AxisAlignedBB(bounds.field_72340_a, bounds.field_72338_b, bounds.field_72334_f - thickness,
					bounds.field_72336_d, bounds.field_72337_e, bounds.field_72334_f));
			this.westWall.setPartBounds(new AxisAlignedBB(bounds.field_72340_a, bounds.field_72338_b, bounds.field_72339_c + thickness,
					bounds.field_72340_a + thickness, bounds.field_72337_e, bounds.field_72334_f - thickness));
			this.eastWall.setPartBounds(new AxisAlignedBB(bounds.field_72336_d - thickness, bounds.field_72338_b, bounds.field_72339_c + thickness,
					bounds.field_72336_d, bounds.field_72337_e, bounds.field_72334_f - thickness));
			this.roof.setPartBounds(new AxisAlignedBB(bounds.field_72340_a, bounds.field_72337_e - thickness, bounds.field_72339_c,
					bounds.field_72336_d, bounds.field_72337_e, bounds.field_72334_f));
		}

		/**
		 * Owner anchor 6.85 above the center, just over the roof top at 6.7.
		 */
		private Vector3d getOwnerAnchorVec() {
			Vector3d mirrorCenter = this.getMirrorCenterVec();
			return new Vector3d(mirrorCenter.field_72450_a, mirrorCenter.field_72448_b + DEMONIC_ICE_MIRRORS_HEIGHT + 0.15,
					mirrorCenter.field_72449_c);
		}

		private double getDistanceSq(Entity entity, Vector3d position) {
			double dx = entity.func_226277_ct_() - position.field_72450_a;
			double dy = entity.func_226278_cu_() - position.field_72448_b;
			double dz = entity.func_226281_cx_() - position.field_72449_c;
			return dx * dx + dy * dy + dz * dz;
		}

		/**
		 * Updates previousCenter as the patch's setCenter does, syncs the floats, moves the
		 * controller and, once the parts exist, lays out the shell again.
		 */
		private void setMirrorCenter(Vector3d center) {
			Vector3d safeCenter = requireFiniteVector(center, "Demonic Ice Mirrors center");
			if (this.center != null && this.center != Vector3d.field_186680_a)
				this.previousCenter = this.center;
			else
				this.previousCenter = safeCenter;
			this.center = safeCenter;
			this.field_70180_af.func_187227_b(CENTER_X, (float) safeCenter.field_72450_a);
			this.field_70180_af.func_187227_b(CENTER_Y, (float) safeCenter.field_72448_b);
			this.field_70180_af.func_187227_b(CENTER_Z, (float) safeCenter.field_72449_c);
			this.synchronizeControllerPositionToCenter();
			if (this.mirrorParts != null) {
				this.positionShellParts();
			}
		}

		/**
		 * Moves the controller only when its position is non-finite or more than 0.0001 blocks
		 * (1e-8 squared) from the center.
		 */
		private void synchronizeControllerPositionToCenter() {
			Vector3d mirrorCenter = this.getMirrorCenterVec();
			double dx = this.func_226277_ct_() - mirrorCenter.field_72450_a;
			double dy = this.func_226278_cu_() - mirrorCenter.field_72448_b;
			double dz = this.func_226281_cx_() - mirrorCenter.field_72449_c;
			if (!Double.isFinite(this.func_226277_ct_()) || !Double.isFinite(this.func_226278_cu_())
					|| !Double.isFinite(this.func_226281_cx_()) || dx * dx + dy * dy + dz * dz > 1.0E-8) {
				this.func_70107_b(mirrorCenter.field_72450_a, mirrorCenter.field_72448_b, mirrorCenter.field_72449_c);
			}
		}

		/**
		 * Validated write; a value outside 0..80 throws.
		 */
		private void setMirrorHealth(float health) {
			this.field_70180_af.func_187227_b(HEALTH,
					requireMirrorHealth(health, "Demonic Ice Mirrors health"));
		}

		private LivingEntity getOwnerLiving() {
			LivingEntity owner = resolveOwnerLiving(this.field_70170_p, this.ownerId, this.ownerUuid);
			if (owner != null) {
				this.ownerId = owner.func_145782_y();
				this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
			}
			return owner;
		}
	}

	/**
	 * Homing spike. Each server update re-aims it at the target's center at 1.15 speed, stops it
	 * at blocks, and damages the target when its path crosses the target's box. It ends on a hit
	 * or a refused hit, at age 20, once age reaches 8 without a hit, or when a move leaves it
	 * farther from the target.
	 */
	public static class DemonicIceMirrorSpikeEntity extends Entity implements IEntityAdditionalSpawnData, ElementalJutsuEntity {
		private static final DataParameter<Integer> OWNER_ID = EntityDataManager.func_187226_a(DemonicIceMirrorSpikeEntity.class,
				DataSerializers.field_187192_b);
		private static final DataParameter<Integer> TARGET_ID = EntityDataManager.func_187226_a(DemonicIceMirrorSpikeEntity.class,
				DataSerializers.field_187192_b);
		private static final DataParameter<Integer> VISUAL_SEED = EntityDataManager.func_187226_a(DemonicIceMirrorSpikeEntity.class,
				DataSerializers.field_187192_b);
		private UUID ownerUuid;
		private UUID targetUuid;
		private int ownerId = -1;
		private int targetId = -1;
		private int slot;
		private String requirementId;
		// The controller creates these in a burst. Cache the two server-side
		// identity lookups so every spike does not independently search the
		// server world for its owner/target every tick.
		private LivingEntity cachedOwner;
		private LivingEntity cachedTarget;

		public DemonicIceMirrorSpikeEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(DEMONIC_ICE_MIRROR_SPIKE, world);
		}

		public DemonicIceMirrorSpikeEntity(EntityType<? extends DemonicIceMirrorSpikeEntity> type, World world) {
			super((EntityType<?>) type, world);
			this.field_70158_ak = true;
			this.func_189654_d(true);
		}

		/**
		 * Aims from the origin toward 55% of the target's height at 1.15 speed; if the start and
		 * the aim point coincide, it falls back to +Z.
		 */
		public void configure(LivingEntity owner, LivingEntity target, Vector3d origin, int slot, String requirementId,
				int seed) {
			LivingEntity requiredOwner = requireEntityOwner(owner,
					"Demonic Ice Mirror spike configuration");
			LivingEntity requiredTarget = requireEntityTarget(target,
					"Demonic Ice Mirror spike configuration");
			this.ownerId = requiredOwner.func_145782_y();
			this.ownerUuid = requiredOwner.func_110124_au();
			this.targetId = requiredTarget.func_145782_y();
			this.targetUuid = requiredTarget.func_110124_au();
			this.slot = requireNormalCombatSlot(slot, "Demonic Ice Mirror spike configuration");
			this.requirementId = IceJutsuCastHelper.requireRequirementId(requirementId,
					"Demonic Ice Mirror spike configuration");
			this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
			this.field_70180_af.func_187227_b(TARGET_ID, this.targetId);
			this.field_70180_af.func_187227_b(VISUAL_SEED, seed);
			Vector3d start = requireFiniteVector(origin == null ? this.func_213303_ch() : origin,
					"Demonic Ice Mirror spike configuration origin");
			this.func_70107_b(start.field_72450_a, start.field_72448_b, start.field_72449_c);
			Vector3d targetCenter = requiredTarget.func_213303_ch().func_72441_c(0.0,
					((double) requiredTarget.func_213302_cg()) * 0.55, 0.0);
			this.func_213317_d(requireSpikeMotion(safeNormalize(targetCenter.func_178788_d(start), new Vector3d(0.0, 0.0, 1.0))
					.func_186678_a(DEMONIC_ICE_MIRROR_SPIKE_SPEED),
					"Demonic Ice Mirror spike configuration motion"));
		}

		@Override
		protected void func_70088_a() {
			this.field_70180_af.func_187214_a(OWNER_ID, -1);
			this.field_70180_af.func_187214_a(TARGET_ID, -1);
			this.field_70180_af.func_187214_a(VISUAL_SEED, 1);
		}

		/**
		 * The client only advances by the current motion. The server resolves the owner and
		 * target, re-aims, traces blocks, moves and checks for a hit.
		 */
		@Override
		public void func_70071_h_() {
			super.func_70071_h_();
			this.field_70145_X = true;
			this.func_189654_d(true);
			this.field_70143_R = 0.0F;
			if (this.field_70173_aa >= DEMONIC_ICE_MIRROR_SPIKE_LIFETIME_TICKS) {
				this.func_70106_y();
				return;
			}
			if (this.field_70170_p.field_72995_K) {
				// Predict movement on the client between server updates.
				this.func_213315_a(MoverType.SELF, this.func_213322_ci());
				return;
			}
			LivingEntity owner = this.getOwnerLiving();
			if (JutsuProjectileLifecycle.removeIfInvalid(this, owner))
				return;
			LivingEntity target = this.getTargetLiving();
			if (target == null || !isValidTarget(owner, target)) {
				this.func_70106_y();
				return;
			}
			Vector3d start = this.func_213303_ch();
			Vector3d targetCenter = getTargetCenter(target);
			Vector3d desired = targetCenter.func_178788_d(start);
			// Re-aims only when more than 0.01 blocks from the target center; otherwise the
			// previous motion is kept.
			if (desired.func_189985_c() > 0.0001) {
				this.func_213317_d(safeNormalize(desired, this.func_213322_ci())
						.func_186678_a(DEMONIC_ICE_MIRROR_SPIKE_SPEED));
			}
			Vector3d motion = this.func_213322_ci();
			// A motion too small to move the spike counts as spent.
			if (motion.func_189985_c() < 0.0001) {
				this.func_70106_y();
				return;
			}
			Vector3d end = start.func_178787_e(motion);
			if (JutsuProjectileLifecycle.removeIfDestinationInvalid(this, end))
				return;
			// Block trace from the current position to the planned end. A hit moves the spike onto
			// the hit point and ends it.
			BlockRayTraceResult blockHit = this.field_70170_p.func_217299_a(new RayTraceContext(start, end,
					RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, this));
			if (blockHit != null && blockHit.func_216346_c() == RayTraceResult.Type.BLOCK) {
				this.func_70107_b(blockHit.func_216347_e().field_72450_a, blockHit.func_216347_e().field_72448_b,
						blockHit.func_216347_e().field_72449_c);
				this.func_70106_y();
				return;
			}
			this.func_213315_a(MoverType.SELF, motion);
			// The hit test covers the segment actually travelled, from the start to the position
			// after func_213315_a.
			if (this.damageTargetOnPath(owner, target, start, this.func_213303_ch()))
				return;
			// Despawn once the spike moves away from its target or its miss window has passed.
			double beforeDistanceSq = desired.func_189985_c();
			double afterDistanceSq = targetCenter.func_178788_d(this.func_213303_ch()).func_189985_c();
			// A spike 3 blocks away before the move and 3.2 after has overshot, so it ends.
			if (this.field_70173_aa >= DEMONIC_ICE_MIRROR_SPIKE_MISS_TICKS
					|| afterDistanceSq > beforeDistanceSq) {
				this.func_70106_y();
			}
		}

		/**
		 * Direction toward a live target for rendering, else the current motion direction, else
		 * +Z.
		 */
		public Vector3d getRenderMotion() {
			LivingEntity target = this.getTargetLiving();
			if (target != null && target.func_70089_S()) {
				return safeNormalize(getTargetCenter(target).func_178788_d(this.func_213303_ch()),
						this.func_213322_ci());
			}
			return safeNormalize(this.func_213322_ci(), new Vector3d(0.0, 0.0, 1.0));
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
		 * Wire order: owner id, true, owner UUID, target id, true, target UUID, slot, requirement
		 * id, seed, motion x, y, z. The position is not part of this data.
		 */
		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			UUID owner = requireOwnerUuid(this.ownerUuid, "Demonic Ice Mirror spike spawn data");
			UUID target = requireTargetUuid(this.targetUuid, "Demonic Ice Mirror spike spawn data");
			buffer.func_150787_b(requireEntityId(this.ownerId,
					"Demonic Ice Mirror spike spawn data owner id"));
			buffer.writeBoolean(true);
			buffer.func_179252_a(owner);
			buffer.func_150787_b(requireEntityId(this.targetId,
					"Demonic Ice Mirror spike spawn data target id"));
			buffer.writeBoolean(true);
			buffer.func_179252_a(target);
			buffer.func_150787_b(
					requireNormalCombatSlot(this.slot, "Demonic Ice Mirror spike spawn data"));
			buffer.func_211400_a(IceJutsuCastHelper.requireRequirementId(this.requirementId,
					"Demonic Ice Mirror spike spawn data"), REQUIREMENT_ID_PACKET_MAX_LENGTH);
			buffer.func_150787_b(this.getVisualSeed());
			Vector3d motion = requireSpikeMotion(this.func_213322_ci(),
					"Demonic Ice Mirror spike spawn data motion");
			buffer.writeDouble(motion.field_72450_a);
			buffer.writeDouble(motion.field_72448_b);
			buffer.writeDouble(motion.field_72449_c);
		}

		/**
		 * Validates every field, including the motion speed, before assigning any; trailing bytes
		 * throw.
		 */
		@Override
		public void readSpawnData(PacketBuffer buffer) {
			int readOwnerId = requireEntityId(buffer.func_150792_a(),
					"Demonic Ice Mirror spike spawn data owner id");
			UUID readOwnerUuid = readRequiredOwnerUuid(buffer, "Demonic Ice Mirror spike spawn data");
			int readTargetId = requireEntityId(buffer.func_150792_a(),
					"Demonic Ice Mirror spike spawn data target id");
			UUID readTargetUuid = readRequiredTargetUuid(buffer, "Demonic Ice Mirror spike spawn data");
			int readSlot = requireNormalCombatSlot(buffer.func_150792_a(),
					"Demonic Ice Mirror spike spawn data");
			String readRequirementId = IceJutsuCastHelper.requireRequirementId(
					buffer.func_150789_c(REQUIREMENT_ID_PACKET_MAX_LENGTH),
					"Demonic Ice Mirror spike spawn data");
			int readVisualSeed = buffer.func_150792_a();
			Vector3d readMotion = requireSpikeMotion(new Vector3d(buffer.readDouble(), buffer.readDouble(),
					buffer.readDouble()), "Demonic Ice Mirror spike spawn data motion");
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Demonic Ice Mirror spike spawn data");
			this.ownerId = readOwnerId;
			this.ownerUuid = readOwnerUuid;
			this.targetId = readTargetId;
			this.targetUuid = readTargetUuid;
			this.slot = readSlot;
			this.requirementId = readRequirementId;
			this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
			this.field_70180_af.func_187227_b(TARGET_ID, this.targetId);
			this.field_70180_af.func_187227_b(VISUAL_SEED, readVisualSeed);
			this.func_213317_d(readMotion);
		}

		/**
		 * The loader treats Owner and Target as optional but requires a valid motion. A spike
		 * without Target resolves no target and ends on its first server update.
		 */
		@Override
		protected void func_70037_a(CompoundNBT compound) {
			this.ownerId = requireEntityId(
					readRequiredSavedInt(compound, "OwnerId", "Demonic Ice Mirror spike saved data"),
					"Demonic Ice Mirror spike saved data owner id");
			this.ownerUuid = readOptionalSavedOwnerUuid(compound);
			this.targetId = requireEntityId(
					readRequiredSavedInt(compound, "TargetId", "Demonic Ice Mirror spike saved data"),
					"Demonic Ice Mirror spike saved data target id");
			this.targetUuid = readOptionalSavedTargetUuid(compound);
			this.slot = requireNormalCombatSlot(readRequiredSavedInt(compound, "Slot",
					"Demonic Ice Mirror spike saved data"), "Demonic Ice Mirror spike saved data");
			this.requirementId = IceJutsuCastHelper.requireRequirementId(
					readRequiredSavedString(compound, "RequirementId",
							"Demonic Ice Mirror spike saved data"), "Demonic Ice Mirror spike saved data");
			this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
			this.field_70180_af.func_187227_b(TARGET_ID, this.targetId);
			this.field_70180_af.func_187227_b(VISUAL_SEED,
					readRequiredSavedInt(compound, "VisualSeed", "Demonic Ice Mirror spike saved data"));
			this.func_213317_d(requireSpikeMotion(readRequiredSavedVector(compound, "Motion",
					"Demonic Ice Mirror spike saved data"), "Demonic Ice Mirror spike saved data motion"));
		}

		@Override
		protected void func_213281_b(CompoundNBT compound) {
			compound.func_74768_a("OwnerId", requireEntityId(this.ownerId,
					"Demonic Ice Mirror spike saved data owner id"));
			if (this.ownerUuid != null)
				compound.func_186854_a("Owner", this.ownerUuid);
			compound.func_74768_a("TargetId", requireEntityId(this.targetId,
					"Demonic Ice Mirror spike saved data target id"));
			if (this.targetUuid != null)
				compound.func_186854_a("Target", this.targetUuid);
			compound.func_74768_a("Slot",
					requireNormalCombatSlot(this.slot, "Demonic Ice Mirror spike saved data"));
			compound.func_74778_a("RequirementId", IceJutsuCastHelper.requireRequirementId(this.requirementId,
					"Demonic Ice Mirror spike saved data"));
			compound.func_74768_a("VisualSeed", this.getVisualSeed());
			Vector3d motion = requireSpikeMotion(this.func_213322_ci(),
					"Demonic Ice Mirror spike saved data motion");
			compound.func_74780_a("MotionX", motion.field_72450_a);
			compound.func_74780_a("MotionY", motion.field_72448_b);
			compound.func_74780_a("MotionZ", motion.field_72449_c);
		}

		@Override
		public AxisAlignedBB func_184177_bl() {
			return this.func_174813_aQ().func_186662_g(2.0);
		}

		/**
		 * Grows the target box by 0.42 and counts a hit when the start is inside it or the segment
		 * crosses it. Hurt resistance is zeroed for the hit and restored if the hit is refused;
		 * either way the spike ends and returns true.
		 */
		private boolean damageTargetOnPath(LivingEntity owner, LivingEntity target, Vector3d start, Vector3d end) {
			if (target == null || !isValidTarget(owner, target)) {
				return false;
			}
			AxisAlignedBB targetBounds = target.func_174813_aQ().func_186662_g(0.42);
			if (!targetBounds.func_72318_a(start) && !targetBounds.func_216365_b(start, end).isPresent()) {
				return false;
			}
			int previousHurtResistantTime = target.field_70172_ad;
			target.field_70172_ad = 0;
			boolean damaged = target.func_70097_a(ElementalJutsuDamage.forRequirement(requirementId, owner),
					DEMONIC_ICE_MIRROR_SPIKE_DAMAGE);
			if (!damaged) {
				target.field_70172_ad = previousHurtResistantTime;
				this.func_70106_y();
				return true;
			}
			this.func_70106_y();
			return true;
		}

		/**
		 * 55% of the target's height above its feet, the same point configure aims at.
		 */
		private static Vector3d getTargetCenter(LivingEntity target) {
			return target.func_213303_ch().func_72441_c(0.0, ((double) target.func_213302_cg()) * 0.55, 0.0);
		}

		/**
		 * Returns the cached owner while it is alive, in this world and carries the stored UUID.
		 * Otherwise it resolves again and resyncs OWNER_ID only when the id changed.
		 */
		private LivingEntity getOwnerLiving() {
			if (this.cachedOwner != null && this.cachedOwner.func_70089_S()
					&& this.cachedOwner.field_70170_p == this.field_70170_p && this.ownerUuid != null
					&& this.ownerUuid.equals(this.cachedOwner.func_110124_au())) {
				return this.cachedOwner;
			}
			LivingEntity owner = resolveOwnerLiving(this.field_70170_p, this.ownerId, this.ownerUuid);
			if (owner != null) {
				this.cachedOwner = owner;
				if (this.ownerId != owner.func_145782_y()) {
					this.ownerId = owner.func_145782_y();
					this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
				}
			}
			return owner;
		}

		/**
		 * Tries the cache first, then the synced id with a matching UUID, then, on a server world,
		 * a UUID lookup that also resyncs TARGET_ID. A client has only the id path.
		 */
		private LivingEntity getTargetLiving() {
			if (this.targetUuid == null) {
				return null;
			}
			if (this.cachedTarget != null && this.cachedTarget.func_70089_S()
					&& this.cachedTarget.field_70170_p == this.field_70170_p
					&& this.targetUuid.equals(this.cachedTarget.func_110124_au())) {
				return this.cachedTarget;
			}
			Entity byId = this.targetId < 0 ? null : this.field_70170_p.func_73045_a(this.targetId);
			if (byId instanceof LivingEntity && this.targetUuid.equals(byId.func_110124_au()) && byId.func_70089_S()) {
				this.cachedTarget = (LivingEntity) byId;
				return this.cachedTarget;
			}
			if (!this.field_70170_p.field_72995_K && this.field_70170_p instanceof ServerWorld) {
				Entity byUuid = ((ServerWorld) this.field_70170_p).func_217461_a(this.targetUuid);
				if (byUuid instanceof LivingEntity && byUuid.func_70089_S()) {
					this.cachedTarget = (LivingEntity) byUuid;
					if (this.targetId != byUuid.func_145782_y()) {
						this.targetId = byUuid.func_145782_y();
						this.field_70180_af.func_187227_b(TARGET_ID, this.targetId);
					}
					return this.cachedTarget;
				}
			}
			return null;
		}
	}

	/**
	 * Casts a 25-block collider ray from the eye along the look direction, falling back to a
	 * slightly downward +Z. A block hit becomes a floor or ceiling target. Otherwise a floor is
	 * searched 4 above and 12 below the hit point, or below the ray end on a miss.
	 */
	static SurfaceTarget resolveAimedSurface(LivingEntity owner) {
		if (owner == null || owner.field_70170_p == null) {
			return null;
		}
		Vector3d eye = owner.func_174824_e(1.0F);
		Vector3d direction = safeNormalize(owner.func_70040_Z(), new Vector3d(0.0, -0.16, 1.0));
		Vector3d end = eye.func_178787_e(direction.func_186678_a(ICE_SPEAR_RANGE));
		BlockRayTraceResult hit = owner.field_70170_p.func_217299_a(new RayTraceContext(eye, end,
				RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, owner));
		if (hit != null && hit.func_216346_c() == RayTraceResult.Type.BLOCK) {
			SurfaceTarget surface = surfaceFromBlockHit(owner.field_70170_p, hit);
			if (surface != null)
				return surface;
		}
		Vector3d snapped = snapToFloor(owner.field_70170_p, hit != null && hit.func_216346_c() == RayTraceResult.Type.BLOCK ? hit.func_216347_e() : end,
				4, 12);
		return snapped == null ? null : new SurfaceTarget(snapped, false);
	}

	/**
	 * An up face gives a floor at the top of the hit block, and a down face gives a ceiling at the
	 * hit block's lower face. Side faces, or faces whose neighbouring space fails the support
	 * test, fall back to a floor search 3 above and 10 below the hit point.
	 */
	private static SurfaceTarget surfaceFromBlockHit(World world, BlockRayTraceResult hit) {
		BlockPos pos = hit.func_216350_a();
		Direction face = hit.func_216354_b();
		Vector3d hitVec = hit.func_216347_e();
		if (face == Direction.UP) {
			BlockPos space = pos.func_177984_a();
			if (isValidFloorSupport(world, pos, space)) {
				return new SurfaceTarget(new Vector3d(hitVec.field_72450_a, space.func_177956_o(),
						hitVec.field_72449_c), false);
			}
		} else if (face == Direction.DOWN) {
			BlockPos space = pos.func_177977_b();
			if (isValidCeilingSupport(world, pos, space)) {
				return new SurfaceTarget(new Vector3d(hitVec.field_72450_a, pos.func_177956_o(),
						hitVec.field_72449_c), true);
			}
		}
		Vector3d floor = snapToFloor(world, hitVec, 3, 10);
		return floor == null ? null : new SurfaceTarget(floor, false);
	}

	/**
	 * Scans down from floor(y) + max(1, searchUp) to floor(y) - max(1, searchDown) and keeps the
	 * original x and z. It returns the first y whose block below gives support and whose own block
	 * is open. From y 70.4 with 3 up and 8 down it scans 73 to 62, and finding none gives null.
	 */
	static Vector3d snapToFloor(World world, Vector3d position, int searchUp, int searchDown) {
		if (world == null || position == null) {
			return null;
		}
		int baseX = MathHelper.func_76128_c(position.field_72450_a);
		int baseZ = MathHelper.func_76128_c(position.field_72449_c);
		int top = MathHelper.func_76128_c(position.field_72448_b) + Math.max(1, searchUp);
		int bottom = MathHelper.func_76128_c(position.field_72448_b) - Math.max(1, searchDown);
		for (int y = top; y >= bottom; y--) {
			BlockPos floor = new BlockPos(baseX, y - 1, baseZ);
			BlockPos space = new BlockPos(baseX, y, baseZ);
			if (isValidFloorSupport(world, floor, space)) {
				return new Vector3d(position.field_72450_a, y, position.field_72449_c);
			}
		}
		return null;
	}

	/**
	 * Both blocks must be loaded and the floor must not be air. The floor's shape from
	 * func_196952_d must fail func_197766_b, and the space's shape must pass it.
	 */
	static boolean isValidFloorSupport(World world, BlockPos floor, BlockPos space) {
		if (world == null || !world.func_175667_e(floor) || !world.func_175667_e(space)
				|| world.func_175623_d(floor)) {
			return false;
		}
		BlockState floorState = world.func_180495_p(floor);
		BlockState spaceState = world.func_180495_p(space);
		return !floorState.func_196952_d(world, floor).func_197766_b()
				&& spaceState.func_196952_d(world, space).func_197766_b();
	}

	/**
	 * Same test as for floors, with the supporting block above the open space.
	 */
	private static boolean isValidCeilingSupport(World world, BlockPos ceiling, BlockPos space) {
		if (world == null || !world.func_175667_e(ceiling) || !world.func_175667_e(space)
				|| world.func_175623_d(ceiling)) {
			return false;
		}
		BlockState ceilingState = world.func_180495_p(ceiling);
		BlockState spaceState = world.func_180495_p(space);
		return !ceilingState.func_196952_d(world, ceiling).func_197766_b()
				&& spaceState.func_196952_d(world, space).func_197766_b();
	}

	/**
	 * Rejects null, dead targets, the owner itself, targets ClanMissionSystem.canAffect forbids,
	 * targets for which the owner's func_184191_r is true, and players with func_175149_v true. A
	 * null owner skips the owner-based checks.
	 */
	static boolean isValidTarget(LivingEntity owner, LivingEntity target) {
		if (target == null || !target.func_70089_S() || target == owner)
			return false;
		if (owner != null && !ClanMissionSystem.canAffect(owner, target)) {
			return false;
		}
		if (owner != null && owner.func_184191_r(target)) {
			return false;
		}
		return !(target instanceof PlayerEntity) || !((PlayerEntity) target).func_175149_v();
	}

	/**
	 * Looser than isValidTarget: it keeps the liveness, owner and func_175149_v checks but drops
	 * the ClanMissionSystem and func_184191_r ones.
	 */
	private static boolean isBoundaryCandidate(LivingEntity owner, LivingEntity target) {
		if (target == null || !target.func_70089_S() || target == owner)
			return false;
		return !(target instanceof PlayerEntity) || !((PlayerEntity) target).func_175149_v();
	}

	/**
	 * Configuration-time checks throw IllegalArgumentException; the data checks below throw
	 * IllegalStateException.
	 */
	static LivingEntity requireEntityOwner(LivingEntity owner, String source) {
		if (owner == null)
			throw new IllegalArgumentException(source + " requires a jutsu owner.");
		return owner;
	}

	static LivingEntity requireEntityTarget(LivingEntity target, String source) {
		if (target == null)
			throw new IllegalArgumentException(source + " requires a jutsu target.");
		return target;
	}

	static UUID requireOwnerUuid(UUID ownerUuid, String source) {
		if (ownerUuid == null)
			throw new IllegalStateException(source + " is missing jutsu owner metadata.");
		return ownerUuid;
	}

	/**
	 * Reads the presence flag and then the UUID, the pair every writeSpawnData here writes after
	 * the owner id.
	 */
	static UUID readRequiredOwnerUuid(PacketBuffer buffer, String source) {
		if (!buffer.readBoolean())
			throw new IllegalStateException(source + " is missing jutsu owner metadata.");
		return requireOwnerUuid(buffer.func_179253_g(), source);
	}

	static UUID readRequiredTargetUuid(PacketBuffer buffer, String source) {
		if (!buffer.readBoolean())
			throw new IllegalStateException(source + " is missing jutsu target metadata.");
		return requireTargetUuid(buffer.func_179253_g(), source);
	}

	/**
	 * Strict form of readOptionalSavedOwnerUuid that throws when Owner is absent.
	 */
	static UUID readRequiredSavedOwnerUuid(CompoundNBT compound, String source) {
		if (!compound.func_186855_b("Owner"))
			throw new IllegalStateException(source + " is missing jutsu owner metadata.");
		return compound.func_186857_a("Owner");
	}

	// Ground and falling patches share this client factory; use the type named by the spawn packet.
	private static IceSpikePatchEntity createIceSpikePatchClient(FMLPlayMessages.SpawnEntity packet, World world) {
		// Looks up the type by the packet's numeric id in the entity type registry; any type other
		// than the two patch types throws.
		EntityType<?> packetType = (EntityType<?>) Registry.field_212629_r.func_148745_a(packet.getTypeId());
		if (packetType != ICE_SPIKE_PATCH && packetType != ICE_SPIKE_FALLING_PATCH) {
			throw new IllegalArgumentException("Ice Spike patch received an unexpected entity type id: "
					+ packet.getTypeId());
		}
		return new IceSpikePatchEntity((EntityType<? extends IceSpikePatchEntity>) packetType, world);
	}

	/**
	 * A null compound or a missing Owner gives null. Entities loaded that way cannot resolve an
	 * owner and cannot write spawn data.
	 */
	static UUID readOptionalSavedOwnerUuid(CompoundNBT compound) {
		return compound != null && compound.func_186855_b("Owner") ? compound.func_186857_a("Owner") : null;
	}

	static UUID readOptionalSavedTargetUuid(CompoundNBT compound) {
		return compound != null && compound.func_186855_b("Target") ? compound.func_186857_a("Target") : null;
	}

	static UUID readRequiredSavedTargetUuid(CompoundNBT compound, String source) {
		if (!compound.func_186855_b("Target"))
			throw new IllegalStateException(source + " is missing jutsu target metadata.");
		return compound.func_186857_a("Target");
	}

	/**
	 * Any numeric tag type passes, and the value is then read as an int through func_74762_e; a
	 * missing key throws with the key name.
	 */
	static int readRequiredSavedInt(CompoundNBT compound, String key, String source) {
		if (!compound.func_150297_b(key, TAG_ANY_NUMERIC))
			throw new IllegalStateException(source + " is missing numeric field " + key + ".");
		return compound.func_74762_e(key);
	}

	/**
	 * Also rejects NaN and infinite floats.
	 */
	static float readRequiredSavedFloat(CompoundNBT compound, String key, String source) {
		if (!compound.func_150297_b(key, TAG_ANY_NUMERIC))
			throw new IllegalStateException(source + " is missing numeric field " + key + ".");
		float value = compound.func_74760_g(key);
		if (!Float.isFinite(value))
			throw new IllegalStateException(source + " has non-finite numeric field " + key + ".");
		return value;
	}

	static double readRequiredSavedDouble(CompoundNBT compound, String key, String source) {
		if (!compound.func_150297_b(key, TAG_ANY_NUMERIC))
			throw new IllegalStateException(source + " is missing numeric field " + key + ".");
		double value = compound.func_74769_h(key);
		if (!Double.isFinite(value))
			throw new IllegalStateException(source + " has non-finite numeric field " + key + ".");
		return value;
	}

	/**
	 * Requires tag type TAG_BYTE for booleans.
	 */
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

	/**
	 * Reads prefix + X, Y and Z, so the prefix Center reads CenterX, CenterY and CenterZ; a
	 * non-finite result is rejected.
	 */
	static Vector3d readRequiredSavedVector(CompoundNBT compound, String prefix, String source) {
		return requireFiniteVector(new Vector3d(
					readRequiredSavedDouble(compound, prefix + "X", source),
					readRequiredSavedDouble(compound, prefix + "Y", source),
					readRequiredSavedDouble(compound, prefix + "Z", source)),
				source + " vector " + prefix);
	}

	/**
	 * True if any one of the three coordinate keys exists, which lets the channel loader spot
	 * partial last-patch data.
	 */
	static boolean hasAnyVectorField(CompoundNBT compound, String prefix) {
		return compound.func_74764_b(prefix + "X") || compound.func_74764_b(prefix + "Y")
				|| compound.func_74764_b(prefix + "Z");
	}

	/**
	 * 0 is allowed here; requireOptionalPositiveEntityId is the stricter variant.
	 */
	static int requireEntityId(int entityId, String source) {
		if (entityId < 0)
			throw new IllegalStateException(source + " has invalid entity id " + entityId + ".");
		return entityId;
	}

	/**
	 * Accepts -1 as none, or any positive id: 0 and -5 throw, while -1 and 7 pass.
	 */
	static int requireOptionalPositiveEntityId(int entityId, String source) {
		if (entityId != -1 && entityId <= 0)
			throw new IllegalStateException(source + " has invalid entity id " + entityId + ".");
		return entityId;
	}

	/**
	 * Accepts slot 0 or any slot ShinobiBuildSystem.isNormalSlot allows.
	 */
	static int requireNormalCombatSlot(int slot, String source) {
		if (slot == NPC_COMBAT_SLOT || ShinobiBuildSystem.isNormalSlot(slot))
			return slot;
		throw new IllegalStateException(source + " has invalid jutsu slot " + slot + ".");
	}

	/**
	 * 0 to 160 inclusive, the range heldTicks stays in.
	 */
	static int requireChannelHeldTicks(int ticks, String source) {
		if (ticks < 0 || ticks > ICE_SPEAR_MAX_CHANNEL_TICKS)
			throw new IllegalStateException(source + " has invalid held tick count " + ticks + ".");
		return ticks;
	}

	static int requirePatchTicksSinceRefresh(int ticks, String source) {
		if (ticks < 0 || ticks > ICE_SPEAR_PATCH_LIFETIME_TICKS)
			throw new IllegalStateException(source + " has invalid refresh tick count " + ticks + ".");
		return ticks;
	}

	static int readPatchTicksSinceRefresh(int ticks, String source) {
		// A value one tick past the lifetime is clamped to the lifetime; every other
		// value is validated strictly.
		return ticks == ICE_SPEAR_PATCH_LIFETIME_TICKS + 1
				? ICE_SPEAR_PATCH_LIFETIME_TICKS
				: requirePatchTicksSinceRefresh(ticks, source);
	}

	/**
	 * 0 to 140, matching the clamp in getAgeSinceRefresh.
	 */
	static int requirePatchVisualAge(int ticks, String source) {
		if (ticks < 0 || ticks > ICE_SPEAR_PATCH_LIFETIME_TICKS)
			throw new IllegalStateException(source + " has invalid visual age tick count " + ticks + ".");
		return ticks;
	}

	/**
	 * Same one-tick allowance as readPatchTicksSinceRefresh, here for the visual age.
	 */
	static int readPatchVisualAge(int ticks, String source) {
		return ticks == ICE_SPEAR_PATCH_LIFETIME_TICKS + 1
				? ICE_SPEAR_PATCH_LIFETIME_TICKS
				: requirePatchVisualAge(ticks, source);
	}

	/**
	 * Scans contacts on ticks whose parity matches the entity id's parity.
	 */
	static boolean shouldScanStationaryContacts(int entityId, long gameTime) {
		// Id 7 scans on odd game times and id 8 on even ones, so each field scans every other
		// tick.
		return (entityId & 1) == ((int) gameTime & 1);
	}

	/**
	 * 0 to 80 inclusive.
	 */
	static int requireFallingTicks(int ticks, String source) {
		if (ticks < 0 || ticks > ICE_SPEAR_FALLING_MAX_TICKS)
			throw new IllegalStateException(source + " has invalid falling tick count " + ticks + ".");
		return ticks;
	}

	/**
	 * Validates the lifetime first (1..200), then the ticks against it, so a 180-tick mirror
	 * rejects 190.
	 */
	static int requireMirrorActiveTicks(int ticks, int maxLifetimeTicks, String source) {
		if (ticks < 0
				|| ticks > requireMirrorLifetimeTicks(maxLifetimeTicks, source + " lifetime"))
			throw new IllegalStateException(source + " has invalid active tick count " + ticks + ".");
		return ticks;
	}

	static int requireMirrorLifetimeTicks(int ticks, String source) {
		if (ticks < 1 || ticks > DEMONIC_ICE_MIRRORS_LIFETIME_TICKS)
			throw new IllegalStateException(source + " has invalid lifetime tick count " + ticks + ".");
		return ticks;
	}

	/**
	 * Saved lifetimes may run up to the legacy limit of 600 ticks.
	 */
	static int requireLegacyMirrorLifetimeTicks(int ticks, String source) {
		if (ticks < 1 || ticks > DEMONIC_ICE_MIRRORS_LEGACY_LIFETIME_TICKS)
			throw new IllegalStateException(source + " has invalid legacy lifetime tick count " + ticks + ".");
		return ticks;
	}

	/**
	 * Legacy variant that allows ticks up to the saved lifetime, itself at most 600.
	 */
	static int requireLegacyMirrorActiveTicks(int ticks, int savedMaxLifetimeTicks, String source) {
		int maximum = requireLegacyMirrorLifetimeTicks(savedMaxLifetimeTicks, source + " lifetime");
		if (ticks < 0 || ticks > maximum)
			throw new IllegalStateException(source + " has invalid legacy active tick count "
					+ ticks + ".");
		return ticks;
	}

	/**
	 * Saved volley cursors must lie in 0..1024; fireSpikeVolley keeps the cursor below the target
	 * count.
	 */
	static int requireMirrorVolleyCursor(int cursor, String source) {
		if (cursor < 0 || cursor > 1024)
			throw new IllegalStateException(source + " has invalid volley cursor " + cursor + ".");
		return cursor;
	}

	/**
	 * Must be finite and within 0..80.
	 */
	static float requireMirrorHealth(float health, String source) {
		if (!Float.isFinite(health) || health < 0.0F || health > DEMONIC_ICE_MIRRORS_MAX_HEALTH)
			throw new IllegalStateException(source + " has invalid mirror health " + health + ".");
		return health;
	}

	/**
	 * Null counts as non-finite and throws.
	 */
	static Vector3d requireFiniteVector(Vector3d vector, String source) {
		if (vector == null || !Double.isFinite(vector.field_72450_a)
				|| !Double.isFinite(vector.field_72448_b) || !Double.isFinite(vector.field_72449_c))
			throw new IllegalStateException(source + " has non-finite vector data.");
		return vector;
	}

	static Vector3d requireSpikeMotion(Vector3d motion, String source) {
		Vector3d finite = requireFiniteVector(motion, source);
		double speedSq = finite.func_189985_c();
		// 1.15 squared is 1.3225, so squared speeds from 0.000001 to 5.29 pass, meaning speeds
		// between 0.001 and 2.3.
		double expectedSpeedSq = DEMONIC_ICE_MIRROR_SPIKE_SPEED * DEMONIC_ICE_MIRROR_SPIKE_SPEED;
		// Reject near-zero motion and speeds beyond twice the spike speed.
		if (speedSq < 0.000001 || speedSq > expectedSpeedSq * 4.0)
			throw new IllegalStateException(source + " has invalid spike motion vector.");
		return finite;
	}

	/**
	 * Requires a target with a finite center; the ceiling flag needs no check.
	 */
	static SurfaceTarget requireSurfaceTarget(SurfaceTarget target, String source) {
		if (target == null)
			throw new IllegalStateException(source + " is missing surface target metadata.");
		requireFiniteVector(target.center, source + " center");
		return target;
	}

	/**
	 * A null UUID resolves to nothing. A server world looks up the live owner by UUID through
	 * JutsuOwnerLifecycle. Otherwise, or if that fails, the synced id is used, only when that
	 * entity carries the same UUID, and passed through JutsuOwnerLifecycle.getLiveLivingOwner.
	 */
	static LivingEntity resolveOwnerLiving(World world, int ownerId, UUID ownerUuid) {
		if (ownerUuid == null) {
			return null;
		}
		if (world instanceof ServerWorld) {
			LivingEntity byUuid = JutsuOwnerLifecycle.findLiveLivingOwner((ServerWorld) world, ownerUuid);
			if (byUuid != null)
				return byUuid;
		}
		Entity byId = world == null || ownerId < 0 ? null : world.func_73045_a(ownerId);
		return ownerUuid.equals(byId == null ? null : byId.func_110124_au())
				? JutsuOwnerLifecycle.getLiveLivingOwner(world, byId) : null;
	}

	static UUID requireTargetUuid(UUID targetUuid, String source) {
		if (targetUuid == null)
			throw new IllegalStateException(source + " is missing jutsu target metadata.");
		return targetUuid;
	}

	/**
	 * Vectors shorter than 0.001 (squared 0.000001) are replaced by the normalized fallback, or by
	 * +Z when there is none.
	 */
	static Vector3d safeNormalize(Vector3d value, Vector3d fallback) {
		if (value == null || value.func_189985_c() < 0.000001) {
			return fallback == null ? new Vector3d(0.0, 0.0, 1.0) : fallback.func_72432_b();
		}
		return value.func_72432_b();
	}

	/**
	 * Squared distance on x and z only.
	 */
	private static double horizontalDistanceSq(Vector3d a, Vector3d b) {
		double dx = a.field_72450_a - b.field_72450_a;
		double dz = a.field_72449_c - b.field_72449_c;
		return dx * dx + dz * dz;
	}

	/**
	 * Immutable floor-or-ceiling aim point. A null center is stored as Vector3d.field_186680_a,
	 * which requireSurfaceTarget accepts as a finite point.
	 */
	static final class SurfaceTarget {
		private final Vector3d center;
		private final boolean ceiling;

		private SurfaceTarget(Vector3d center, boolean ceiling) {
			this.center = center == null ? Vector3d.field_186680_a : center;
			this.ceiling = ceiling;
		}
	}
}
