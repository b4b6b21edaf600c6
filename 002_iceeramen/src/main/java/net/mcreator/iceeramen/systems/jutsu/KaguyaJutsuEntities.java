/*
 * Runs the bone-spike area attack and registers its entity types. A channel entity follows the
 * ground point its owner aims at. Every few ticks it places a new ground patch entity or refreshes
 * the last one, and patches damage, slow and bleed the targets standing on them. Patches do not
 * scan for targets on their own: each server tick they register with SpikeFieldContactScheduler,
 * which calls back applyStationaryContact. Channel and patch resolve their owner the same way, by
 * UUID first and then by entity id. Both check every saved, loaded and packet-sent value through
 * the static require and read helpers, which throw on anything out of range. Two further entity
 * types only remove themselves on the server.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.UUID;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.renderer.AllKillingAshBonesRenderer;
import net.mcreator.iceeramen.entity.renderer.KaguyaJutsuEntityRenderer;
import net.mcreator.iceeramen.entity.renderer.RabbitHairNeedleRenderer;
import net.mcreator.iceeramen.entity.renderer.YomotsuHirasakaRenderer;
import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.mcreator.iceeramen.systems.progression.StatusController;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.block.BlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.DamageSource;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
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
 * Entities for the Kaguya jutsu: the bone-spike channel, its ground patches, and
 * placeholder bullet entities that remove themselves on the server.
 */
@IceeramenModElements.ModElement.Tag
public class KaguyaJutsuEntities extends IceeramenModElements.ModElement {
	/**
	 * With an 80-tick channel and a pulse every 6 held ticks, pulses fall on held ticks 0, 6, ...,
	 * 78, which is 14 pulses. On each pulse an aimed channel owned by a server player is charged
	 * the pulse cost.
	 */
	public static final double BONE_SPIKES_START_COST = 90.0D;
	public static final double BONE_SPIKES_PULSE_COST = 2.0D;
	public static final int BONE_SPIKES_MAX_CHANNEL_TICKS = 80;
	public static final int BONE_SPIKES_PULSE_INTERVAL_TICKS = 6;
	/**
	 * finish computes the cooldown as min(320, 180 + 2 * max(1, heldTicks)). For example, 40 held
	 * ticks give 260, and a full 80 would give 340, which is capped to 320.
	 */
	public static final int BONE_SPIKES_BASE_COOLDOWN_TICKS = 180;
	public static final int BONE_SPIKES_HELD_COOLDOWN_TICKS = 2;
	public static final int BONE_SPIKES_MAX_COOLDOWN_TICKS = 320;
	/**
	 * Range is the length of the aim ray from the owner's eyes. Radius sets the half-width of a
	 * patch's contact box and also the 9.0 circle check, which is 3 squared.
	 */
	public static final double BONE_SPIKES_RANGE = 25.0D;
	public static final double BONE_SPIKES_RADIUS = 3.0D;
	public static final double BONE_SPIKES_VERTICAL_RANGE = 3.1D;
	public static final float BONE_SPIKES_DAMAGE = 4.0F;
	public static final int BONE_SPIKES_BLEED_TICKS = 60;
	public static final int BONE_SPIKES_SLOW_TICKS = 18;
	public static final int BONE_SPIKES_NPC_BURST_TICKS = 26;
	/**
	 * A patch lives 100 ticks after its last refresh and sinks during the final 20. A target can
	 * be hit again only 10 ticks after its last hit. A channel whose center has moved 1.25 blocks
	 * or less horizontally refreshes its patch instead of spawning a new one.
	 */
	public static final int BONE_SPIKE_PATCH_LIFETIME_TICKS = 100;
	public static final int BONE_SPIKE_PATCH_SINK_TICKS = 20;
	public static final int BONE_SPIKE_PATCH_HIT_COOLDOWN_TICKS = 10;
	public static final double BONE_SPIKE_PATCH_REFRESH_DISTANCE = 1.25D;
	/**
	 * The key lives in each target's persistent data and is the same for every patch, so the
	 * 10-tick hit cooldown is counted per target across overlapping patches, not per patch.
	 */
	private static final String BONE_SPIKE_LAST_HIT_KEY = "iceeramen_kaguya_bone_spikes_last_hit";
	/**
	 * NBT tag type ids used by the typed contains checks. The value 99 makes the check accept any
	 * numeric tag type.
	 */
	private static final int TAG_BYTE = 1;
	private static final int TAG_STRING = 8;
	private static final int TAG_ANY_NUMERIC = 99;
	/**
	 * The same limit is used when the requirement id is written to and read from spawn packets, so
	 * both sides agree on the longest string allowed.
	 */
	private static final int REQUIREMENT_ID_PACKET_MAX_LENGTH = 128;
	public static final double FINGER_BULLETS_START_COST = 90.0D;
	public static final double FINGER_BULLETS_SHOT_COST = 2.0D;
	public static final int FINGER_BULLETS_MAX_CHANNEL_TICKS = 80;
	public static final int FINGER_BULLETS_BASE_COOLDOWN_TICKS = 180;
	public static final int FINGER_BULLETS_MAX_COOLDOWN_TICKS = 320;
	/**
	 * Each type has a custom client factory, so the client builds the entity through its packet
	 * constructor and then fills it in through readSpawnData where that is implemented. Velocity
	 * updates are off because these entities are placed by code rather than moved by physics.
	 */
	public static final EntityType<BoneSpikeChannelEntity> BONE_SPIKE_CHANNEL = (EntityType<BoneSpikeChannelEntity>) (Object) EntityType.Builder
			.<BoneSpikeChannelEntity>func_220322_a(BoneSpikeChannelEntity::new, EntityClassification.MISC)
			.setShouldReceiveVelocityUpdates(false).setTrackingRange(96).setUpdateInterval(3)
			.setCustomClientFactory(BoneSpikeChannelEntity::new).func_220321_a(0.25F, 0.25F)
			.func_206830_a("kaguya_bone_spike_channel").setRegistryName("kaguya_bone_spike_channel");
	public static final EntityType<BoneSpikePatchEntity> BONE_SPIKE_PATCH = (EntityType<BoneSpikePatchEntity>) (Object) EntityType.Builder
			.<BoneSpikePatchEntity>func_220322_a(BoneSpikePatchEntity::new, EntityClassification.MISC)
			.setShouldReceiveVelocityUpdates(false).setTrackingRange(96).setUpdateInterval(10)
			.setCustomClientFactory(BoneSpikePatchEntity::new).func_220321_a(0.25F, 0.25F).func_206830_a("kaguya_bone_spike_patch")
			.setRegistryName("kaguya_bone_spike_patch");
	public static final EntityType<FingerBulletBarrageEntity> FINGER_BULLET_BARRAGE = (EntityType<FingerBulletBarrageEntity>) (Object) EntityType.Builder
			.<FingerBulletBarrageEntity>func_220322_a(FingerBulletBarrageEntity::new, EntityClassification.MISC)
			.setShouldReceiveVelocityUpdates(false).setTrackingRange(64).setUpdateInterval(3)
			.setCustomClientFactory(FingerBulletBarrageEntity::new).func_220321_a(0.5F, 0.5F)
			.func_206830_a("kaguya_finger_bullet_barrage").setRegistryName("kaguya_finger_bullet_barrage");
	public static final EntityType<BoneBulletEntity> BONE_BULLET = (EntityType<BoneBulletEntity>) (Object) EntityType.Builder
			.<BoneBulletEntity>func_220322_a(BoneBulletEntity::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(false)
			.setTrackingRange(64).setUpdateInterval(3).setCustomClientFactory(BoneBulletEntity::new).func_220321_a(0.35F, 0.35F)
			.func_206830_a("kaguya_bone_bullet").setRegistryName("kaguya_bone_bullet");

	/**
	 * Renderer registration runs only on the physical client through DistExecutor, so the renderer
	 * classes are never loaded on a dedicated server.
	 */
	public KaguyaJutsuEntities(IceeramenModElements instance) {
		super(instance, 2006);
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> registerClientRenderers());
	}

	private static void registerClientRenderers() {
		FMLJavaModLoadingContext.get().getModEventBus()
				.register(new KaguyaJutsuEntityRenderer.ModelRegisterHandler());
		FMLJavaModLoadingContext.get().getModEventBus()
				.register(new AllKillingAshBonesRenderer.ModelRegisterHandler());
		FMLJavaModLoadingContext.get().getModEventBus()
				.register(new YomotsuHirasakaRenderer.ModelRegisterHandler());
		FMLJavaModLoadingContext.get().getModEventBus()
				.register(new RabbitHairNeedleRenderer.ModelRegisterHandler());
	}

	/**
	 * Registers seven entity-type suppliers: the four built here and three defined in
	 * KaguyaProjectiles.
	 */
	@Override
	public void initElements() {
		elements.entities.add(() -> BONE_SPIKE_CHANNEL);
		elements.entities.add(() -> BONE_SPIKE_PATCH);
		elements.entities.add(() -> FINGER_BULLET_BARRAGE);
		elements.entities.add(() -> BONE_BULLET);
		elements.entities.add(() -> net.mcreator.iceeramen.systems.jutsu.KaguyaProjectiles.ASH_KILLING_BONE);
		elements.entities.add(() -> net.mcreator.iceeramen.systems.jutsu.KaguyaProjectiles.YOMOTSU_HIRASAKA);
		elements.entities.add(() -> net.mcreator.iceeramen.systems.jutsu.KaguyaProjectiles.RABBIT_HAIR_NEEDLE);
	}

	/**
	 * Server-side controller of one bone-spike cast. It keeps the field center, either following
	 * the owner's aim or fixed, counts held ticks up to the maximum duration and drops patches on
	 * the pulse ticks. It ends through finish, or it is simply removed when no owner can be found.
	 */
	public static class BoneSpikeChannelEntity extends Entity implements IEntityAdditionalSpawnData, JutsuCollisionTransparent {
		/**
		 * The owner's entity id is synced so clients can read it. -1 means no owner is known yet.
		 */
		private static final DataParameter<Integer> OWNER_ID = EntityDataManager
				.<Integer>func_187226_a(BoneSpikeChannelEntity.class, DataSerializers.field_187192_b);
		/**
		 * ownerUuid is the identity that counts when resolving the owner. ownerId is only a cached
		 * lookup key, and getOwnerLiving updates it. Slot 0 is valid only together with
		 * noCooldown, and lastPatchId is -1 whenever lastPatchCenter is null.
		 */
		private UUID ownerUuid;
		private int ownerId = -1;
		private int slot;
		private String requirementId;
		private boolean stopRequested;
		private boolean fixedCenter;
		private boolean noCooldown;
		private int heldTicks;
		private int fixedDuration = BONE_SPIKES_MAX_CHANNEL_TICKS;
		private Vector3d fieldCenter;
		private int lastPatchId = -1;
		private Vector3d lastPatchCenter;

		/**
		 * The packet argument is not read here. The client's state arrives afterwards through
		 * readSpawnData.
		 */
		public BoneSpikeChannelEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(BONE_SPIKE_CHANNEL, world);
		}

		/**
		 * Turns on noclip and frustum-culling bypass and turns off gravity. The tick sets noclip
		 * and no-gravity again every tick after the superclass tick runs.
		 */
		public BoneSpikeChannelEntity(EntityType<? extends BoneSpikeChannelEntity> type, World world) {
			super(type, world);
			this.field_70145_X = true;
			this.field_70158_ak = true;
			this.func_189654_d(true);
		}

		/**
		 * Aimed setup. The slot is checked with noCooldown false, so it must be a normal build
		 * slot. The center is taken from the owner's aim. If that finds no ground, the owner's own
		 * position is snapped with 3 blocks searched up and 8 down, and if that fails too the
		 * entity's current position is used.
		 */
		public void configure(LivingEntity owner, int slot, String requirementId) {
			LivingEntity requiredOwner = requireEntityOwner(owner, "Kaguya Bone Spike channel configuration");
			this.ownerId = requiredOwner.func_145782_y();
			this.ownerUuid = requiredOwner.func_110124_au();
			this.slot = requireChannelSlot(slot, false, "Kaguya Bone Spike channel configuration");
			this.requirementId = KaguyaJutsuCastHelper.requireRequirementId(requirementId,
					"Kaguya Bone Spike channel configuration");
			this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
			Vector3d center = resolveAimedGround(requiredOwner);
			if (center == null) {
				center = snapToGround(requiredOwner.field_70170_p, requiredOwner.func_213303_ch(), 3, 8);
			}
			setFieldCenter(center == null ? this.func_213303_ch() : center, true);
		}

		/**
		 * Fixed setup for casts without a combat slot. noCooldown must be true so that slot 0
		 * passes requireChannelSlot. The duration must be 6 to 80 ticks. The given center is
		 * snapped with 5 blocks searched up and 10 down, and is kept as given when no ground is
		 * found.
		 */
		public void configureFixed(LivingEntity owner, Vector3d center, int durationTicks, boolean noCooldown,
				String requirementId) {
			LivingEntity requiredOwner = requireEntityOwner(owner, "Kaguya Bone Spike fixed channel configuration");
			if (!noCooldown) {
				throw new IllegalArgumentException(
						"Kaguya Bone Spike fixed channel configuration requires noCooldown because no combat slot is supplied.");
			}
			this.ownerId = requiredOwner.func_145782_y();
			this.ownerUuid = requiredOwner.func_110124_au();
			this.slot = 0;
			this.requirementId = KaguyaJutsuCastHelper.requireRequirementId(requirementId,
					"Kaguya Bone Spike fixed channel configuration");
			this.fixedCenter = true;
			this.noCooldown = noCooldown;
			this.fixedDuration = requireFixedDuration(durationTicks, "Kaguya Bone Spike fixed channel configuration");
			this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
			Vector3d snapped = snapToGround(requiredOwner.field_70170_p, center, 5, 10);
			this.setFieldCenter(snapped == null ? center : snapped, true);
		}

		/**
		 * Compares UUIDs only, so the check holds even after the owner's entity id has changed. It
		 * returns false while the UUID is unset.
		 */
		public boolean isOwnedBy(Entity owner) {
			return owner != null && ownerUuid != null && ownerUuid.equals(owner.func_110124_au());
		}

		/**
		 * Runs only on the server and only on an entity that is not yet removed. With a live owner
		 * it goes through finish, so a cancelled player channel still gets its cooldown and clears
		 * its finger bullets.
		 */
		public void cancelImmediately() {
			if (this.field_70170_p == null || this.field_70170_p.field_72995_K || this.field_70128_L) {
				return;
			}
			LivingEntity owner = this.getOwnerLiving();
			if (owner == null) {
				this.func_70106_y();
				return;
			}
			finish(owner);
		}

		@Override
		protected void func_70088_a() {
			this.field_70180_af.func_187214_a(OWNER_ID, -1);
		}

		/**
		 * Order on the server each tick: resolve the owner, check the end conditions, move the
		 * center, then pulse on every sixth held tick and only then count the tick. Clients return
		 * before any of this, so all gameplay runs on the server.
		 */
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
				if (this.field_70170_p.field_72995_K) {
					return;
				}
				LivingEntity owner = this.getOwnerLiving();
				// A missing owner removes the channel without finish, so no cooldown is applied.
				// An owner who is present but dead goes through finish.
				if (owner == null) {
					this.func_70106_y();
					return;
				}
				if (!owner.func_70089_S()) {
					finish(owner);
					return;
				}
				// heldTicks is checked before it is increased, so an 80-tick channel finishes on
				// the tick after heldTicks reaches 80.
				if (this.stopRequested || this.heldTicks >= this.getMaxDuration()) {
					finish(owner);
					return;
				}
				// A fixed channel passes its own center back into smoothing with a blend of 1.0,
				// so the center stays where it is. An aimed channel follows resolveAimedGround and
				// keeps its old center when that returns null.
				Vector3d desired = this.fixedCenter ? this.fieldCenter : resolveAimedGround(owner);
				if (desired != null) {
					this.setFieldCenter(this.smoothFieldCenter(desired), false);
				}
				if (this.fieldCenter != null && this.heldTicks % BONE_SPIKES_PULSE_INTERVAL_TICKS == 0) {
					// Only aimed channels owned by a server player pay upkeep. If the throttled
					// chakra spend fails, the channel finishes at once and no patch is placed on
					// that pulse.
					if (!this.fixedCenter && owner instanceof ServerPlayerEntity
							&& !JutsuCombatService.spendModernChakraThrottled((ServerPlayerEntity) owner,
									BONE_SPIKES_PULSE_COST,
									"bone spikes channel upkeep")) {
						finish(owner);
						return;
					}
					placeOrRefreshPatch(owner, this.fieldCenter);
				}
				this.heldTicks++;
			}
		}

		/**
		 * Only sets a flag. The next server tick sees it and calls finish, so the cooldown and
		 * cleanup still happen.
		 */
		public void requestStop() {
			this.stopRequested = true;
		}

		private int getMaxDuration() {
			return this.fixedCenter ? this.fixedDuration : BONE_SPIKES_MAX_CHANNEL_TICKS;
		}

		/**
		 * Jumps longer than 8 blocks (64 squared) snap straight to the target. Shorter moves go
		 * 48% of the way each tick: from x=0 toward x=5 gives 2.4, while toward x=10 (distance 10)
		 * jumps to 10.
		 */
		private Vector3d smoothFieldCenter(Vector3d desired) {
			if (this.fieldCenter == null || this.fieldCenter.func_72436_e(desired) > 8.0D * 8.0D) {
				return desired;
			}
			double blend = this.fixedCenter ? 1.0D : 0.48D;
			return this.fieldCenter.func_178787_e(desired.func_178788_d(this.fieldCenter).func_186678_a(blend));
		}

		/**
		 * Checks that the center is finite and moves the entity onto it, so the entity's position
		 * always matches the field center. The snap argument does not change what happens.
		 */
		private void setFieldCenter(Vector3d center, boolean snap) {
			this.fieldCenter = requireFiniteVector(center, "Kaguya Bone Spike channel field center");
			this.func_70107_b(this.fieldCenter.field_72450_a, this.fieldCenter.field_72448_b, this.fieldCenter.field_72449_c);
		}

		/**
		 * Refreshes the previous patch while the new center stays within 1.25 blocks horizontally
		 * of where it was placed (squared distance of at most 1.5625, height ignored). Otherwise
		 * it spawns a new patch and remembers that patch's id and center.
		 */
		private void placeOrRefreshPatch(LivingEntity owner, Vector3d center) {
			BoneSpikePatchEntity existing = this.getLastPatch();
			if (existing != null && this.lastPatchCenter != null
					&& horizontalDistanceSq(this.lastPatchCenter, center) <= BONE_SPIKE_PATCH_REFRESH_DISTANCE
							* BONE_SPIKE_PATCH_REFRESH_DISTANCE) {
				existing.refresh();
				return;
			}
			BoneSpikePatchEntity patch = new BoneSpikePatchEntity(BONE_SPIKE_PATCH, this.field_70170_p);
			// The visual seed mixes a random 0..8191 value with the owner id and held ticks. For
			// example, random 100, owner id 10 and held tick 12 give 100 + 710 + 204 = 1014.
			patch.configure(owner, center, this.field_70146_Z.nextInt(8192) + owner.func_145782_y() * 71 + this.heldTicks * 17);
			this.field_70170_p.func_217376_c(patch);
			this.lastPatchId = patch.func_145782_y();
			this.lastPatchCenter = center;
		}

		/**
		 * If the remembered patch no longer exists or is dead, both remembered fields are cleared,
		 * so the next pulse spawns a fresh patch.
		 */
		private BoneSpikePatchEntity getLastPatch() {
			if (this.lastPatchId <= 0) {
				return null;
			}
			Entity entity = this.field_70170_p.func_73045_a(this.lastPatchId);
			if (entity instanceof BoneSpikePatchEntity && entity.func_70089_S()) {
				return (BoneSpikePatchEntity) entity;
			}
			this.lastPatchId = -1;
			this.lastPatchCenter = null;
			return null;
		}

		/**
		 * The cooldown is sent through finishModernChannel only for a server-player owner on a
		 * channel that has a cooldown. Fixed channels always skip this step.
		 */
		private void finish(LivingEntity owner) {
			if (!this.noCooldown && owner instanceof ServerPlayerEntity) {
				int cooldown = Math.min(BONE_SPIKES_MAX_COOLDOWN_TICKS,
						BONE_SPIKES_BASE_COOLDOWN_TICKS
								+ BONE_SPIKES_HELD_COOLDOWN_TICKS * Math.max(1, this.heldTicks));
				JutsuCombatService.finishModernChannel((ServerPlayerEntity) owner,
						KaguyaJutsuCastHelper.requireRequirementId(requirementId,
								"Kaguya Bone Spike channel finish"),
						slot, cooldown);
			}
			// Runs on every finish whether or not a cooldown was applied, before the channel
			// removes itself.
			KaguyaJutsuCastHelper.clearFingerBullets(owner, this);
			this.func_70106_y();
		}

		/**
		 * Looks up the owner through resolveOwnerLiving and, on success, stores the owner's
		 * current entity id in both the field and the synced parameter, so saves and spawn packets
		 * carry a current id.
		 */
		private LivingEntity getOwnerLiving() {
			LivingEntity owner = resolveOwnerLiving(this.field_70170_p, ownerId, ownerUuid);
			if (owner != null) {
				ownerId = owner.func_145782_y();
				this.field_70180_af.func_187227_b(OWNER_ID, ownerId);
			}
			return owner;
		}

		/**
		 * The channel can't be hit or pushed, so it takes no part in entity collision.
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
		 * Uses the Forge spawn packet so that writeSpawnData and readSpawnData carry the extra
		 * state.
		 */
		@Override
		public IPacket<?> func_213297_N() {
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		/**
		 * The write order must match readSpawnData exactly: owner id, a presence flag, UUID, slot,
		 * requirement id, held ticks, fixedCenter, noCooldown, fixed duration, then center x, y
		 * and z. Every value is checked first, so an invalid state throws instead of being sent.
		 */
		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			UUID owner = requireOwnerUuid(ownerUuid, "Kaguya Bone Spike channel spawn data");
			buffer.func_150787_b(requireEntityId(ownerId, "Kaguya Bone Spike channel spawn data owner id"));
			// The flag is always written as true, and readRequiredOwnerUuid rejects false.
			buffer.writeBoolean(true);
			buffer.func_179252_a(owner);
			buffer.func_150787_b(requireChannelSlot(slot, noCooldown,
					"Kaguya Bone Spike channel spawn data"));
			buffer.func_211400_a(KaguyaJutsuCastHelper.requireRequirementId(requirementId,
					"Kaguya Bone Spike channel spawn data"),
					REQUIREMENT_ID_PACKET_MAX_LENGTH);
			buffer.func_150787_b(requireHeldTicks(heldTicks, getMaxDuration(),
					"Kaguya Bone Spike channel spawn data held ticks"));
			buffer.writeBoolean(fixedCenter);
			buffer.writeBoolean(noCooldown);
			buffer.func_150787_b(requireFixedDuration(fixedDuration,
					"Kaguya Bone Spike channel spawn data fixed duration"));
			Vector3d center = requireFiniteVector(
					fieldCenter == null ? this.func_213303_ch() : fieldCenter,
					"Kaguya Bone Spike channel spawn data center");
			buffer.writeDouble(center.field_72450_a);
			buffer.writeDouble(center.field_72448_b);
			buffer.writeDouble(center.field_72449_c);
		}

		/**
		 * Reads everything into local variables and checks it before assigning anything. A
		 * malformed packet throws and leaves the entity's fields as they were.
		 */
		@Override
		public void readSpawnData(PacketBuffer buffer) {
			int readOwnerId = requireEntityId(buffer.func_150792_a(), "Kaguya Bone Spike channel spawn data owner id");
			UUID readOwnerUuid = readRequiredOwnerUuid(buffer, "Kaguya Bone Spike channel spawn data");
			int savedSlot = buffer.func_150792_a();
			String readRequirementId = KaguyaJutsuCastHelper.requireRequirementId(
					buffer.func_150789_c(REQUIREMENT_ID_PACKET_MAX_LENGTH),
					"Kaguya Bone Spike channel spawn data");
			int savedHeldTicks = buffer.func_150792_a();
			boolean readFixedCenter = buffer.readBoolean();
			boolean readNoCooldown = buffer.readBoolean();
			int readFixedDuration = requireFixedDuration(buffer.func_150792_a(),
					"Kaguya Bone Spike channel spawn data fixed duration");
			// The slot is checked only after noCooldown has been read, and held ticks only after
			// the duration limit is known, because both checks depend on those values.
			int readSlot = requireChannelSlot(savedSlot, readNoCooldown,
					"Kaguya Bone Spike channel spawn data");
			int maxDuration = readFixedCenter ? readFixedDuration : BONE_SPIKES_MAX_CHANNEL_TICKS;
			int readHeldTicks = requireHeldTicks(savedHeldTicks, maxDuration,
					"Kaguya Bone Spike channel spawn data held ticks");
			Vector3d readCenter = requireFiniteVector(new Vector3d(buffer.readDouble(),
					buffer.readDouble(), buffer.readDouble()), "Kaguya Bone Spike channel spawn data center");
			// The packet must be used up exactly. Extra bytes throw before any field is assigned.
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Kaguya Bone Spike channel spawn data");

			this.ownerId = readOwnerId;
			this.ownerUuid = readOwnerUuid;
			this.requirementId = readRequirementId;
			this.fixedCenter = readFixedCenter;
			this.noCooldown = readNoCooldown;
			this.fixedDuration = readFixedDuration;
			this.slot = readSlot;
			this.heldTicks = readHeldTicks;
			this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
			this.setFieldCenter(readCenter, true);
		}

		/**
		 * Keys are read in an order that respects the dependencies: NoCooldown comes before Slot
		 * is checked, and FixedCenter and FixedDuration come before HeldTicks, because
		 * getMaxDuration reads them.
		 */
		@Override
		protected void func_70037_a(CompoundNBT compound) {
			this.ownerId = requireEntityId(readRequiredSavedInt(compound, "OwnerId",
					"Kaguya Bone Spike channel saved data"),
					"Kaguya Bone Spike channel saved data owner id");
			// Owner is optional on load. Without it ownerUuid stays null, resolveOwnerLiving
			// returns null, and the next server tick removes the channel.
			this.ownerUuid = readOptionalSavedOwnerUuid(compound);
			int savedSlot = readRequiredSavedInt(compound, "Slot",
					"Kaguya Bone Spike channel saved data");
			this.requirementId = KaguyaJutsuCastHelper.requireRequirementId(readRequiredSavedString(compound,
					"RequirementId", "Kaguya Bone Spike channel saved data"),
					"Kaguya Bone Spike channel saved data");
			this.stopRequested = readRequiredSavedBoolean(compound, "StopRequested",
					"Kaguya Bone Spike channel saved data");
			this.fixedCenter = readRequiredSavedBoolean(compound, "FixedCenter",
					"Kaguya Bone Spike channel saved data");
			this.noCooldown = readRequiredSavedBoolean(compound, "NoCooldown",
					"Kaguya Bone Spike channel saved data");
			this.fixedDuration = requireFixedDuration(readRequiredSavedInt(compound, "FixedDuration",
					"Kaguya Bone Spike channel saved data"),
					"Kaguya Bone Spike channel saved data fixed duration");
			this.slot = requireChannelSlot(savedSlot, noCooldown, "Kaguya Bone Spike channel saved data");
			this.heldTicks = requireHeldTicks(readRequiredSavedInt(compound, "HeldTicks",
					"Kaguya Bone Spike channel saved data"), this.getMaxDuration(),
					"Kaguya Bone Spike channel saved data held ticks");
			this.lastPatchId = requireOptionalPositiveEntityId(readRequiredSavedInt(compound, "LastPatchId",
					"Kaguya Bone Spike channel saved data"),
					"Kaguya Bone Spike channel saved data last patch id");
			this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
			this.setFieldCenter(readRequiredSavedVector(compound, "Field",
					"Kaguya Bone Spike channel saved data"), true);
			// LastPatch coordinates are required when a patch id is stored and rejected when none
			// is, which keeps the id and center paired as the runtime code keeps them.
			if (lastPatchId > 0) {
				this.lastPatchCenter = readRequiredSavedVector(compound, "LastPatch",
						"Kaguya Bone Spike channel saved data");
			} else if (hasAnyVectorField(compound, "LastPatch")) {
				throw new IllegalStateException(
						"Kaguya Bone Spike channel saved data has last patch coordinates without a live patch id.");
			} else {
				this.lastPatchCenter = null;
			}
		}

		/**
		 * Owner and the LastPatch coordinates are written only when present, matching the optional
		 * reads in the load method. The field center falls back to the entity position if it is
		 * unset.
		 */
		@Override
		protected void func_213281_b(CompoundNBT compound) {
			compound.func_74768_a("OwnerId",
					requireEntityId(ownerId, "Kaguya Bone Spike channel saved data owner id"));
			if (ownerUuid != null) {
				compound.func_186854_a("Owner", ownerUuid);
			}
			compound.func_74768_a("Slot", requireChannelSlot(slot, noCooldown,
					"Kaguya Bone Spike channel saved data"));
			compound.func_74778_a("RequirementId", KaguyaJutsuCastHelper.requireRequirementId(requirementId,
					"Kaguya Bone Spike channel saved data"));
			compound.func_74757_a("StopRequested", stopRequested);
			compound.func_74757_a("FixedCenter", fixedCenter);
			compound.func_74757_a("NoCooldown", noCooldown);
			compound.func_74768_a("HeldTicks", requireHeldTicks(heldTicks, this.getMaxDuration(),
					"Kaguya Bone Spike channel saved data held ticks"));
			compound.func_74768_a("FixedDuration", requireFixedDuration(fixedDuration,
					"Kaguya Bone Spike channel saved data fixed duration"));
			compound.func_74768_a("LastPatchId", requireOptionalPositiveEntityId(lastPatchId,
					"Kaguya Bone Spike channel saved data last patch id"));
			Vector3d center = requireFiniteVector(fieldCenter == null ? this.func_213303_ch() : fieldCenter,
					"Kaguya Bone Spike channel saved data field center");
			compound.func_74780_a("FieldX", center.field_72450_a);
			compound.func_74780_a("FieldY", center.field_72448_b);
			compound.func_74780_a("FieldZ", center.field_72449_c);
			if (lastPatchCenter != null) {
				Vector3d patchCenter = requireFiniteVector(lastPatchCenter,
						"Kaguya Bone Spike channel saved data last patch center");
				compound.func_74780_a("LastPatchX", patchCenter.field_72450_a);
				compound.func_74780_a("LastPatchY", patchCenter.field_72448_b);
				compound.func_74780_a("LastPatchZ", patchCenter.field_72449_c);
			}
		}

		/**
		 * Grows the render bounding box by 1 block on each side of the tiny 0.25 collision box.
		 */
		@Override
		public AxisAlignedBB func_184177_bl() {
			return this.func_174813_aQ().func_186662_g(1.0D);
		}

		/**
		 * The argument is a squared distance, so comparing it with 64 squared renders the channel
		 * within 64 blocks.
		 */
		@Override
		public boolean func_70112_a(double distance) {
			return distance < 64.0D * 64.0D;
		}
	}

	/**
	 * One ground disc of bone spikes. It stays alive while its owner lives and it is refreshed at
	 * least every 100 ticks. Its contact damage runs through the SpikeFieldContactScheduler
	 * callbacks. Clients work out its age and sink animation from the synced refresh tick.
	 */
	public static class BoneSpikePatchEntity extends Entity
			implements IEntityAdditionalSpawnData, JutsuCollisionTransparent,
			SpikeFieldContactScheduler.StationaryField {
		/**
		 * Owner id, visual seed, refresh game time and center are synced for client rendering. The
		 * center is synced as floats, so clients see a less precise center than the server's
		 * double-precision field.
		 */
		private static final DataParameter<Integer> OWNER_ID = EntityDataManager
				.<Integer>func_187226_a(BoneSpikePatchEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> VISUAL_SEED = EntityDataManager
				.<Integer>func_187226_a(BoneSpikePatchEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> REFRESH_TICK = EntityDataManager
				.<Integer>func_187226_a(BoneSpikePatchEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Float> CENTER_X = EntityDataManager
				.<Float>func_187226_a(BoneSpikePatchEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> CENTER_Y = EntityDataManager
				.<Float>func_187226_a(BoneSpikePatchEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> CENTER_Z = EntityDataManager
				.<Float>func_187226_a(BoneSpikePatchEntity.class, DataSerializers.field_187193_c);
		/**
		 * center starts as the shared zero constant. The tick compares against that exact instance
		 * to tell whether a real center has been set.
		 */
		private UUID ownerUuid;
		private int ownerId = -1;
		private int ticksSinceRefresh;
		private Vector3d center = Vector3d.field_186680_a;

		public BoneSpikePatchEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(BONE_SPIKE_PATCH, world);
		}

		/**
		 * Unlike the channel, a patch does not bypass frustum culling and relies on its enlarged
		 * render box instead.
		 */
		public BoneSpikePatchEntity(EntityType<? extends BoneSpikePatchEntity> type, World world) {
			super(type, world);
			this.field_70145_X = true;
			this.field_70158_ak = false;
			this.func_189654_d(true);
		}

		/**
		 * Stores the owner and the seed, places the patch on the given center and calls refresh,
		 * which starts the 100-tick lifetime and writes the refresh game time for clients.
		 */
		public void configure(LivingEntity owner, Vector3d center, int seed) {
			LivingEntity requiredOwner = requireEntityOwner(owner, "Kaguya Bone Spike patch configuration");
			this.ownerId = requiredOwner.func_145782_y();
			this.ownerUuid = requiredOwner.func_110124_au();
			this.field_70180_af.func_187227_b(OWNER_ID, ownerId);
			this.field_70180_af.func_187227_b(VISUAL_SEED, seed);
			this.setCenter(requireFiniteVector(center, "Kaguya Bone Spike patch configuration center"));
			this.refresh();
		}

		public boolean isOwnedBy(Entity owner) {
			return owner != null && ownerUuid != null && ownerUuid.equals(owner.func_110124_au());
		}

		/**
		 * Runs only on the server for a patch that is not yet removed. It removes the patch, and
		 * the removal override unregisters it from the scheduler.
		 */
		public void cancelImmediately() {
			if (this.field_70170_p == null || this.field_70170_p.field_72995_K || this.field_70128_L) {
				return;
			}
			this.func_70106_y();
		}

		@Override
		protected void func_70088_a() {
			this.field_70180_af.func_187214_a(OWNER_ID, -1);
			this.field_70180_af.func_187214_a(VISUAL_SEED, 1);
			this.field_70180_af.func_187214_a(REFRESH_TICK, 0);
			this.field_70180_af.func_187214_a(CENTER_X, 0.0F);
			this.field_70180_af.func_187214_a(CENTER_Y, 0.0F);
			this.field_70180_af.func_187214_a(CENTER_Z, 0.0F);
		}

		/**
		 * Each tick on the server the patch checks its owner, then its lifetime, then counts the
		 * tick and registers itself with the contact scheduler. Clients only restore the center
		 * and return.
		 */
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
				// This is an identity check against the default constant, so a center that is
				// really at the origin but was set through setCenter is not rebuilt.
				if (this.center == null || this.center == Vector3d.field_186680_a) {
					this.center = this.getPatchCenterVec();
				}
				if (this.field_70170_p.field_72995_K) {
					return;
				}
				LivingEntity owner = this.getOwnerLiving();
				if (owner == null || !owner.func_70089_S()) {
					this.func_70106_y();
					return;
				}
				// Refreshes from the channel reset the counter to 0, so a patch under a steady
				// channel keeps living. Once refreshes stop, it lasts about 100 more server ticks.
				if (this.ticksSinceRefresh >= BONE_SPIKE_PATCH_LIFETIME_TICKS) {
					this.func_70106_y();
					return;
				}
				this.ticksSinceRefresh++;
				// Registration repeats every tick, so the scheduler keeps the patch only while it
				// is still being ticked.
				SpikeFieldContactScheduler.register(this);
			}
		}

		public void refresh() {
			this.ticksSinceRefresh = 0;
			// The world game time at refresh is synced so the client can compute the age itself
			// instead of receiving it every tick.
			this.field_70180_af.func_187227_b(REFRESH_TICK, (int) this.field_70170_p.func_82737_E());
		}

		public Vector3d getPatchCenterVec() {
			return new Vector3d(this.field_70180_af.func_187225_a(CENTER_X), this.field_70180_af.func_187225_a(CENTER_Y),
					this.field_70180_af.func_187225_a(CENTER_Z));
		}

		public int getVisualSeed() {
			return this.field_70180_af.func_187225_a(VISUAL_SEED);
		}

		/**
		 * Age is the current game time minus the synced refresh tick, plus the partial tick,
		 * clamped to 0..100. For example, refresh tick 970 at game time 1000 with partial 0.5
		 * gives 30.5.
		 */
		public float getAgeSinceRefresh(float partialTicks) {
			return MathHelper.func_76131_a((float) ((int) this.field_70170_p.func_82737_E() - this.field_70180_af.func_187225_a(REFRESH_TICK)) + partialTicks, 0.0F,
					(float) BONE_SPIKE_PATCH_LIFETIME_TICKS);
		}

		/**
		 * Maps the last 20 ticks of the lifetime onto 0..1. Age 80 gives 0, age 90 gives (90 - 80)
		 * / 20 = 0.5, and age 100 or more gives 1.
		 */
		public float getSinkProgress(float partialTicks) {
			return MathHelper.func_76131_a(
					(this.getAgeSinceRefresh(partialTicks) - (float) (BONE_SPIKE_PATCH_LIFETIME_TICKS - BONE_SPIKE_PATCH_SINK_TICKS))
							/ (float) BONE_SPIKE_PATCH_SINK_TICKS,
					0.0F, 1.0F);
		}

		/**
		 * Keeps the double-precision center on the server, pushes its float copy into the synced
		 * parameters and moves the entity onto it.
		 */
		private void setCenter(Vector3d center) {
			this.center = requireFiniteVector(center, "Kaguya Bone Spike patch center");
			this.field_70180_af.func_187227_b(CENTER_X, (float) center.field_72450_a);
			this.field_70180_af.func_187227_b(CENTER_Y, (float) center.field_72448_b);
			this.field_70180_af.func_187227_b(CENTER_Z, (float) center.field_72449_c);
			this.func_70107_b(center.field_72450_a, center.field_72448_b, center.field_72449_c);
		}

		/**
		 * Called by the scheduler for a single candidate target. It applies one hit and returns
		 * true only when the damage lands. A dead or missing owner removes the patch.
		 */
		private boolean damageContact(LivingEntity target, long now) {
				LivingEntity owner = this.getOwnerLiving();
				if (owner == null || !owner.func_70089_S()) {
					this.func_70106_y();
					return false;
				}
				Vector3d patchCenter = this.center == null ? this.getPatchCenterVec() : this.center;
				// The contact box runs 3 blocks out horizontally and from 0.35 below to 3.1 above
				// the center, the same box that getContactBounds reports.
				AxisAlignedBB area = new AxisAlignedBB(
						patchCenter.field_72450_a - BONE_SPIKES_RADIUS,
						patchCenter.field_72448_b - 0.35D,
						patchCenter.field_72449_c - BONE_SPIKES_RADIUS,
						patchCenter.field_72450_a + BONE_SPIKES_RADIUS,
						patchCenter.field_72448_b + BONE_SPIKES_VERTICAL_RANGE,
						patchCenter.field_72449_c + BONE_SPIKES_RADIUS);
				if (target == null || !area.func_72326_a(target.func_174813_aQ()) || !isValidTarget(owner, target)) {
					return false;
				}
				double dx = target.func_226277_ct_() - patchCenter.field_72450_a;
				double dz = target.func_226281_cx_() - patchCenter.field_72449_c;
				CompoundNBT targetData = target.getPersistentData();
				// The box corners are cut off by a circle of radius 3 around the center. A target
				// at dx=2.5, dz=2.5 is inside the box but 12.5 > 9, so it is skipped.
				if (dx * dx + dz * dz > 9.0D || isBoneSpikePatchHitOnCooldown(targetData, now)) {
					return false;
				}
				if (!JutsuRadialCombat.hasAreaLineOfEffect(this.field_70170_p, patchCenter, target)) {
					return false;
				}
				// Hurt resistance is set to 0 so that the hit is not swallowed by invulnerability
				// frames left from other damage. It is set back only when the attack is refused,
				// and on success the attack sets it.
				int previousHurtResistantTime = target.field_70172_ad;
				target.field_70172_ad = 0;
				if (!target.func_70097_a(this.getDamageSource(owner), BONE_SPIKES_DAMAGE)) {
					target.field_70172_ad = previousHurtResistantTime;
					return false;
				}
				// The hit is recorded in game time before the side effects run, so overlapping
				// patches in the same tick are blocked by the 10-tick cooldown.
				targetData.func_74772_a(BONE_SPIKE_LAST_HIT_KEY, now);
				StatusController.applyMovementSlow(target,
						BONE_SPIKES_SLOW_TICKS, 3, "kaguya_finger_bullets");
				KaguyaBleedStatusSystem.apply(owner, target, BONE_SPIKES_BLEED_TICKS, 0);
				// Horizontal motion is cut to 35% and vertical motion is raised to at least 0.18.
				// For example, (1, -0.5, 0) becomes (0.35, 0.18, 0). The velocity-changed flag
				// makes the new motion reach the client.
				Vector3d motion = target.func_213322_ci();
				target.func_213293_j(motion.field_72450_a * 0.35D, Math.max(motion.field_72448_b, 0.18D), motion.field_72449_c * 0.35D);
				target.field_70133_I = true;
				return true;
			}

		/**
		 * These overrides describe the patch to SpikeFieldContactScheduler: its owner UUID, the
		 * BONE family, its requirement id, and a stationary, non-ceiling field whose contacts come
		 * back through applyStationaryContact.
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
			return SpikeFieldContactScheduler.Family.BONE;
		}

		/**
		 * The same requirement id string is passed as the slow source in damageContact.
		 */
		@Override
		public String getFieldRequirementId() {
			return "kaguya_finger_bullets";
		}

		@Override
		public void cancelByDeepForest() {
			this.cancelImmediately();
		}

		/**
		 * Falls back to the synced center while the center field still holds the default constant.
		 */
		@Override
		public Vector3d getFieldCenter() {
			return this.center == null || this.center == Vector3d.field_186680_a ? this.getPatchCenterVec() : this.center;
		}

		@Override
		public AxisAlignedBB getContactBounds() {
			Vector3d patchCenter = this.getFieldCenter();
			return new AxisAlignedBB(
					patchCenter.field_72450_a - BONE_SPIKES_RADIUS,
					patchCenter.field_72448_b - 0.35D,
					patchCenter.field_72449_c - BONE_SPIKES_RADIUS,
					patchCenter.field_72450_a + BONE_SPIKES_RADIUS,
					patchCenter.field_72448_b + BONE_SPIKES_VERTICAL_RANGE,
					patchCenter.field_72449_c + BONE_SPIKES_RADIUS);
		}

		@Override
		public boolean isCeilingField() {
			return false;
		}

		@Override
		public boolean isMovingField() {
			return false;
		}

		@Override
		public boolean applyStationaryContact(LivingEntity target, long gameTime) {
			return this.damageContact(target, gameTime);
		}

		/**
		 * Unregisters from the scheduler only on the server, where it registered, before the
		 * normal removal.
		 */
		@Override
		public void func_70106_y() {
			if (!this.field_70170_p.field_72995_K) {
				SpikeFieldContactScheduler.unregister(this);
			}
			super.func_70106_y();
		}

		/**
		 * Reports true only while fewer than 10 ticks have passed since the recorded hit. Last hit
		 * 500 with now 505 is on cooldown, while now 510 removes the key and returns false.
		 */
		private static boolean isBoneSpikePatchHitOnCooldown(CompoundNBT targetData, long now) {
			if (!targetData.func_74764_b(BONE_SPIKE_LAST_HIT_KEY)) {
				return false;
			}
			if (!targetData.func_150297_b(BONE_SPIKE_LAST_HIT_KEY, TAG_ANY_NUMERIC)) {
				throw new IllegalStateException("Kaguya Bone Spike patch last-hit tick must be numeric.");
			}
			double value = targetData.func_74769_h(BONE_SPIKE_LAST_HIT_KEY);
			// The stored value is read as a double first so that malformed data, such as a
			// fraction, a negative value or a number beyond long range, throws instead of being
			// truncated by the long read.
			if (!Double.isFinite(value) || Math.floor(value) != value || value < 0.0D || value > Long.MAX_VALUE) {
				throw new IllegalStateException("Kaguya Bone Spike patch last-hit tick must be a non-negative whole tick in long range: "
						+ value + ".");
			}
			long lastHitTick = targetData.func_74763_f(BONE_SPIKE_LAST_HIT_KEY);
			// A recorded tick later than now is treated as stale and dropped, so the target can be
			// hit at once.
			if (lastHitTick > now) {
				targetData.func_82580_o(BONE_SPIKE_LAST_HIT_KEY);
				return false;
			}
			if (now - lastHitTick >= BONE_SPIKE_PATCH_HIT_COOLDOWN_TICKS) {
				targetData.func_82580_o(BONE_SPIKE_LAST_HIT_KEY);
				return false;
			}
			return true;
		}

		private DamageSource getDamageSource(LivingEntity owner) {
			return ElementalJutsuDamage.kaguyaBoneSpikes(owner);
		}

		private LivingEntity getOwnerLiving() {
			LivingEntity owner = resolveOwnerLiving(this.field_70170_p, ownerId, ownerUuid);
			if (owner != null) {
				ownerId = owner.func_145782_y();
				this.field_70180_af.func_187227_b(OWNER_ID, ownerId);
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
		 * Write order must match readSpawnData: owner id, presence flag, UUID, visual seed, ticks
		 * since refresh, then center x, y and z.
		 */
		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			UUID owner = requireOwnerUuid(ownerUuid, "Kaguya Bone Spike patch spawn data");
			buffer.func_150787_b(requireEntityId(ownerId,
					"Kaguya Bone Spike patch spawn data owner id"));
			buffer.writeBoolean(true);
			buffer.func_179252_a(owner);
			buffer.func_150787_b(this.field_70180_af.func_187225_a(VISUAL_SEED));
			buffer.func_150787_b(requireRefreshTicks(ticksSinceRefresh,
					"Kaguya Bone Spike patch spawn data refresh ticks"));
			Vector3d patchCenter = requireFiniteVector(
					center == null ? this.func_213303_ch() : center,
					"Kaguya Bone Spike patch spawn data center");
			buffer.writeDouble(patchCenter.field_72450_a);
			buffer.writeDouble(patchCenter.field_72448_b);
			buffer.writeDouble(patchCenter.field_72449_c);
		}

		/**
		 * All values are read and checked into local variables before assignment, and trailing
		 * bytes throw, so a bad packet leaves the patch unchanged.
		 */
		@Override
		public void readSpawnData(PacketBuffer buffer) {
			int readOwnerId = requireEntityId(buffer.func_150792_a(),
					"Kaguya Bone Spike patch spawn data owner id");
			UUID readOwnerUuid = readRequiredOwnerUuid(buffer,
					"Kaguya Bone Spike patch spawn data");
			int readVisualSeed = buffer.func_150792_a();
			int readTicksSinceRefresh = readRefreshTicks(buffer.func_150792_a(),
					"Kaguya Bone Spike patch spawn data refresh ticks");
			Vector3d readCenter = requireFiniteVector(new Vector3d(buffer.readDouble(),
					buffer.readDouble(), buffer.readDouble()),
					"Kaguya Bone Spike patch spawn data center");
			StrictPacketValidator.requireNoTrailingBytes(buffer,
					"Kaguya Bone Spike patch spawn data");

			this.ownerId = readOwnerId;
			this.ownerUuid = readOwnerUuid;
			this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
			this.field_70180_af.func_187227_b(VISUAL_SEED, readVisualSeed);
			this.ticksSinceRefresh = readTicksSinceRefresh;
			this.setCenter(readCenter);
			// The client rebuilds the refresh tick from the world game time, so the age continues
			// from where the server was. For example, game time 1000 with 30 ticks since refresh
			// stores 970, giving age 30.
			this.field_70180_af.func_187227_b(REFRESH_TICK, (int) this.field_70170_p.func_82737_E() - this.ticksSinceRefresh);
		}

		/**
		 * Owner is optional, as in the channel. The synced refresh tick is rebuilt from the loaded
		 * world's game time, so the age carries on from the saved tick count.
		 */
		@Override
		protected void func_70037_a(CompoundNBT compound) {
			this.ownerId = requireEntityId(readRequiredSavedInt(compound, "OwnerId",
					"Kaguya Bone Spike patch saved data"),
					"Kaguya Bone Spike patch saved data owner id");
			this.ownerUuid = readOptionalSavedOwnerUuid(compound);
			this.ticksSinceRefresh = readRefreshTicks(readRequiredSavedInt(compound, "TicksSinceRefresh",
					"Kaguya Bone Spike patch saved data"),
					"Kaguya Bone Spike patch saved data refresh ticks");
			this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
			this.field_70180_af.func_187227_b(VISUAL_SEED, readRequiredSavedInt(compound, "VisualSeed",
					"Kaguya Bone Spike patch saved data"));
			this.setCenter(readRequiredSavedVector(compound, "Center",
					"Kaguya Bone Spike patch saved data"));
			this.field_70180_af.func_187227_b(REFRESH_TICK, (int) this.field_70170_p.func_82737_E() - this.ticksSinceRefresh);
		}

		@Override
		protected void func_213281_b(CompoundNBT compound) {
			compound.func_74768_a("OwnerId", requireEntityId(ownerId,
					"Kaguya Bone Spike patch saved data owner id"));
			if (ownerUuid != null) {
				compound.func_186854_a("Owner", ownerUuid);
			}
			compound.func_74768_a("TicksSinceRefresh", requireRefreshTicks(ticksSinceRefresh,
					"Kaguya Bone Spike patch saved data refresh ticks"));
			compound.func_74768_a("VisualSeed", this.field_70180_af.func_187225_a(VISUAL_SEED));
			Vector3d patchCenter = requireFiniteVector(
					center == null ? this.func_213303_ch() : center,
					"Kaguya Bone Spike patch saved data center");
			compound.func_74780_a("CenterX", patchCenter.field_72450_a);
			compound.func_74780_a("CenterY", patchCenter.field_72448_b);
			compound.func_74780_a("CenterZ", patchCenter.field_72449_c);
		}

		/**
		 * Grows the render box by 8 blocks (radius 3 plus 5), so spikes spread over the 3-block
		 * disc are not culled by the tiny 0.25 entity box.
		 */
		@Override
		public AxisAlignedBB func_184177_bl() {
			return this.func_174813_aQ().func_186662_g(BONE_SPIKES_RADIUS + 5.0D);
		}

		/**
		 * The argument is a squared distance, so the patch renders within 128 blocks.
		 */
		@Override
		public boolean func_70112_a(double distance) {
			return distance < 128.0D * 128.0D;
		}
	}

	/**
	 * Holds no data and saves nothing. On the server it removes itself on its first tick that is
	 * not cancelled by the effect context.
	 */
	public static class FingerBulletBarrageEntity extends Entity {
		public FingerBulletBarrageEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(FINGER_BULLET_BARRAGE, world);
		}

		public FingerBulletBarrageEntity(EntityType<? extends FingerBulletBarrageEntity> type, World world) {
			super(type, world);
			this.field_70145_X = true;
			this.field_70158_ak = true;
			this.func_189654_d(true);
		}

		@Override
		protected void func_70088_a() {
		}

		/**
		 * Removal happens only on the server. A client copy goes away when the server's removal is
		 * tracked to it.
		 */
		@Override
		public void func_70071_h_() {
			try (JutsuEffectContext.Scope iceeramenAreaScope = JutsuEffectContext.enterNativeArea(this)) {
				if (JutsuEffectContext.cancelCurrentNativeArea(this)) {
					return;
				}
				super.func_70071_h_();
				if (!this.field_70170_p.field_72995_K) {
					this.func_70106_y();
				}
			}
		}

		@Override
		protected void func_70037_a(CompoundNBT compound) {
		}

		@Override
		protected void func_213281_b(CompoundNBT compound) {
		}

		@Override
		public IPacket<?> func_213297_N() {
			return NetworkHooks.getEntitySpawningPacket(this);
		}
	}

	/**
	 * Works like FingerBulletBarrageEntity: no data, no save, and removal on its first server
	 * tick.
	 */
	public static class BoneBulletEntity extends Entity {
		public BoneBulletEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(BONE_BULLET, world);
		}

		public BoneBulletEntity(EntityType<? extends BoneBulletEntity> type, World world) {
			super(type, world);
			this.field_70145_X = true;
			this.field_70158_ak = true;
			this.func_189654_d(true);
		}

		@Override
		protected void func_70088_a() {
		}

		@Override
		public void func_70071_h_() {
			try (JutsuEffectContext.Scope iceeramenAreaScope = JutsuEffectContext.enterNativeArea(this)) {
				if (JutsuEffectContext.cancelCurrentNativeArea(this)) {
					return;
				}
				super.func_70071_h_();
				if (!this.field_70170_p.field_72995_K) {
					this.func_70106_y();
				}
			}
		}

		@Override
		protected void func_70037_a(CompoundNBT compound) {
		}

		@Override
		protected void func_213281_b(CompoundNBT compound) {
		}

		@Override
		public IPacket<?> func_213297_N() {
			return NetworkHooks.getEntitySpawningPacket(this);
		}
	}

	/**
	 * Casts a block ray 25 blocks along the owner's normalized look direction, ignoring fluids,
	 * and snaps the block hit (or the ray end on a miss) to ground, searching 4 blocks up and 12
	 * down. It returns null when no owner, world or ground is found.
	 */
	static Vector3d resolveAimedGround(LivingEntity owner) {
		if (owner == null || owner.field_70170_p == null) {
			return null;
		}
		Vector3d eye = owner.func_174824_e(1.0F);
		// A zero look vector falls back to a forward, slightly downward direction, which is
		// normalized before use.
		Vector3d direction = safeNormalize(owner.func_70040_Z(), new Vector3d(0.0D, -0.16D, 1.0D));
		Vector3d end = eye.func_178787_e(direction.func_186678_a(BONE_SPIKES_RANGE));
		BlockRayTraceResult hit = owner.field_70170_p.func_217299_a(new RayTraceContext(eye, end,
				RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, owner));
		Vector3d candidate = hit != null && hit.func_216346_c() == RayTraceResult.Type.BLOCK
				? hit.func_216347_e()
				: end;
		return snapToGround(owner.field_70170_p, candidate, 4, 12);
	}

	/**
	 * Searches the column at floored x and z from top to bottom and returns the first height where
	 * the block below has collision and the block itself does not, keeping the original x and z.
	 * For y 64.7 with 4 up and 12 down it scans 68 down to 52. Search sizes below 1 count as 1.
	 */
	static Vector3d snapToGround(World world, Vector3d position, int searchUp, int searchDown) {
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
			if (isValidSpikeSupport(world, floor, space)) {
				return new Vector3d(position.field_72450_a, y, position.field_72449_c);
			}
		}
		return null;
	}

	/**
	 * A spot is valid only when both blocks are loaded, the floor block is not air and has a
	 * collision shape, and the space block has an empty collision shape.
	 */
	static boolean isValidSpikeSupport(World world, BlockPos floor, BlockPos space) {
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
	 * Rejects null, dead or owner targets, teammates, targets protected by the party and village
	 * PvP rules (that check may notify players), and spectator players. A null owner skips the
	 * team and party checks.
	 */
	static boolean isValidTarget(LivingEntity owner, LivingEntity target) {
		if (target == null || !target.func_70089_S() || target == owner) {
			return false;
		}
		if (owner != null && owner.func_184191_r(target)) {
			return false;
		}
		if (owner != null && ShinobiPartyRelations.shouldBlockVillagePvpProtectionAndNotify(owner, target)) {
			return false;
		}
		return !(target instanceof PlayerEntity) || !((PlayerEntity) target).func_175149_v();
	}

	/**
	 * Squared lengths under 1e-6 count as zero and use the fallback, normalized, or +Z when no
	 * fallback is given.
	 */
	static Vector3d safeNormalize(Vector3d value, Vector3d fallback) {
		if (value == null || value.func_189985_c() < 1.0E-6D) {
			return fallback == null ? new Vector3d(0.0D, 0.0D, 1.0D) : fallback.func_72432_b();
		}
		return value.func_72432_b();
	}

	/**
	 * Throws IllegalArgumentException on a null owner, for configuration calls. The metadata
	 * checks below throw IllegalStateException instead.
	 */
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
	 * Reads the presence flag written by writeSpawnData before the UUID, and rejects a packet
	 * whose flag is false.
	 */
	static UUID readRequiredOwnerUuid(PacketBuffer buffer, String source) {
		if (!buffer.readBoolean()) {
			throw new IllegalStateException(source + " is missing jutsu owner metadata.");
		}
		return buffer.func_179253_g();
	}

	/**
	 * The strict form of readOptionalSavedOwnerUuid, which throws when the Owner UUID is absent.
	 */
	static UUID readRequiredSavedOwnerUuid(CompoundNBT compound, String source) {
		if (!compound.func_186855_b("Owner")) {
			throw new IllegalStateException(source + " is missing jutsu owner metadata.");
		}
		return compound.func_186857_a("Owner");
	}

	static UUID readOptionalSavedOwnerUuid(CompoundNBT compound) {
		return compound != null && compound.func_186855_b("Owner") ? compound.func_186857_a("Owner") : null;
	}

	/**
	 * The typed contains check accepts any numeric tag, so saves that hold a short or long still
	 * load through the int read.
	 */
	static int readRequiredSavedInt(CompoundNBT compound, String key, String source) {
		if (!compound.func_150297_b(key, TAG_ANY_NUMERIC)) {
			throw new IllegalStateException(source + " is missing numeric field " + key + ".");
		}
		return compound.func_74762_e(key);
	}

	/**
	 * Accepts any numeric tag and also rejects NaN and infinity, so saved positions are always
	 * finite.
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

	/**
	 * Booleans are stored as byte tags, so only a byte tag passes.
	 */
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
	 * Reads prefix plus X, Y and Z, each required and finite. For example, "Field" reads FieldX,
	 * FieldY and FieldZ.
	 */
	static Vector3d readRequiredSavedVector(CompoundNBT compound, String prefix, String source) {
		return requireFiniteVector(new Vector3d(
				readRequiredSavedDouble(compound, prefix + "X", source),
				readRequiredSavedDouble(compound, prefix + "Y", source),
				readRequiredSavedDouble(compound, prefix + "Z", source)),
				source + " vector " + prefix);
	}

	/**
	 * True if any one of the three coordinate keys is present. Used to reject partial or orphaned
	 * LastPatch data.
	 */
	static boolean hasAnyVectorField(CompoundNBT compound, String prefix) {
		return compound.func_74764_b(prefix + "X") || compound.func_74764_b(prefix + "Y") || compound.func_74764_b(prefix + "Z");
	}

	/**
	 * Accepts 0 and up. Negative ids such as the -1 "unknown" value throw.
	 */
	static int requireEntityId(int entityId, String source) {
		if (entityId < 0) {
			throw new IllegalStateException(source + " has invalid entity id " + entityId + ".");
		}
		return entityId;
	}

	/**
	 * Accepts -1, meaning no patch, or any id above 0. Both 0 and other negatives such as -5
	 * throw.
	 */
	static int requireOptionalPositiveEntityId(int entityId, String source) {
		if (entityId != -1 && entityId <= 0) {
			throw new IllegalStateException(source + " has invalid entity id " + entityId + ".");
		}
		return entityId;
	}

	/**
	 * Slot 0 is allowed only when noCooldown is true. Any other slot, including 0 with a cooldown,
	 * must pass ShinobiBuildSystem.isNormalSlot.
	 */
	static int requireChannelSlot(int slot, boolean noCooldown, String source) {
		if (noCooldown && slot == 0) {
			return slot;
		}
		if (!ShinobiBuildSystem.isNormalSlot(slot)) {
			throw new IllegalStateException(source + " has invalid jutsu slot " + slot + ".");
		}
		return slot;
	}

	/**
	 * The range is inclusive, 0..maxDuration, because a channel can hold exactly maxDuration ticks
	 * for one tick before it finishes.
	 */
	static int requireHeldTicks(int ticks, int maxDuration, String source) {
		if (ticks < 0 || ticks > maxDuration) {
			throw new IllegalStateException(source + " has invalid held tick count " + ticks + ".");
		}
		return ticks;
	}

	/**
	 * A fixed duration must cover at least one pulse interval (6) and may not exceed the 80-tick
	 * channel maximum.
	 */
	static int requireFixedDuration(int ticks, String source) {
		if (ticks < BONE_SPIKES_PULSE_INTERVAL_TICKS || ticks > BONE_SPIKES_MAX_CHANNEL_TICKS) {
			throw new IllegalStateException(source + " has invalid fixed duration " + ticks + ".");
		}
		return ticks;
	}

	/**
	 * Ticks since refresh must lie within the 100-tick lifetime, inclusive.
	 */
	static int requireRefreshTicks(int ticks, String source) {
		if (ticks < 0 || ticks > BONE_SPIKE_PATCH_LIFETIME_TICKS) {
			throw new IllegalStateException(source + " has invalid refresh tick count " + ticks + ".");
		}
		return ticks;
	}

	static int readRefreshTicks(int ticks, String source) {
		// A value one tick past the lifetime is clamped to the lifetime.
		if (ticks == BONE_SPIKE_PATCH_LIFETIME_TICKS + 1) {
			return BONE_SPIKE_PATCH_LIFETIME_TICKS;
		}
		return requireRefreshTicks(ticks, source);
	}

	/**
	 * Compares the low bit of the entity id with the low bit of the game time, so each entity
	 * passes on every other tick. Even ids pass on even ticks and odd ids on odd ticks.
	 */
	static boolean shouldScanStationaryContacts(int entityId, long gameTime) {
		return (entityId & 1) == ((int) gameTime & 1);
	}

	/**
	 * Checks that the vector is non-null and that all three components are finite, and returns the
	 * same instance.
	 */
	static Vector3d requireFiniteVector(Vector3d vector, String source) {
		if (vector == null || !Double.isFinite(vector.field_72450_a) || !Double.isFinite(vector.field_72448_b)
				|| !Double.isFinite(vector.field_72449_c)) {
			throw new IllegalStateException(source + " has non-finite vector data.");
		}
		return vector;
	}

	/**
	 * On a server world the UUID lookup comes first. Otherwise, or when that finds no one, the
	 * entity at the cached id is accepted only if its UUID matches, so an id reused by another
	 * entity is not taken as the owner. A null UUID always gives null.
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
		return ownerUuid.equals(byId == null ? null : byId.func_110124_au())
				? JutsuOwnerLifecycle.getLiveLivingOwner(world, byId) : null;
	}

	/**
	 * Squared distance in the x-z plane only. Height differences never affect patch refresh
	 * decisions.
	 */
	private static double horizontalDistanceSq(Vector3d a, Vector3d b) {
		double dx = a.field_72450_a - b.field_72450_a;
		double dz = a.field_72449_c - b.field_72449_c;
		return dx * dx + dz * dz;
	}
}
