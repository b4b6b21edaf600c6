/*
 * Registers four entity types for the Uzumaki jutsu: an orb held in the hand, a heal-transfer
 * effect, a chain projectile, and a clone mob with its attributes. Each custom entity is a state
 * machine driven on the server. Its state, entity ids, target UUID and geometry live in synced
 * data parameters, so renderers on the client read the same values. Every state change goes
 * through setState, which restarts a phase clock; phase ages taken from that clock drive timeouts
 * on the server and progress values for rendering. Saved data and spawn data are checked strictly
 * by the static require/read helpers at the bottom, and the static finders let cast code locate an
 * owner's live orb or chains by owner UUID.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.ShadowCloneEntity;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.entity.renderer.ShadowCloneRenderer;
import net.mcreator.iceeramen.entity.renderer.UzumakiJutsuEntityRenderer;
import net.mcreator.iceeramen.entity.renderer.UzumakiSupportJutsuEntityRenderer;
import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementRegistry;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.mcreator.iceeramen.systems.progression.TailedBeastDefinitionRegistry;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.MobEntity;
import net.minecraft.entity.MoverType;
import net.minecraft.entity.ai.attributes.AttributeModifierMap;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.DamageSource;
import net.minecraft.util.Hand;
import net.minecraft.util.HandSide;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.SoundEvents;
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
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Mod element that owns the jutsu entity types, their attribute registration and the client
 * renderer hookup, plus the shared geometry and validation helpers used by the nested entity
 * classes.
 */
@IceeramenModElements.ModElement.Tag
public class UzumakiJutsuEntities extends IceeramenModElements.ModElement {

	/**
	 * Used both when writing and when reading requirement ids in spawn data; both sides must use
	 * the same limit or reading the string fails.
	 */
	private static final int REQUIREMENT_ID_PACKET_MAX_LENGTH = 128;

	public static final double RASENGAN_COST = 150.0D;
	public static final int RASENGAN_CHARGE_TICKS = 60;
	public static final int RASENGAN_IMPACT_HOLD_TICKS = 16;
	public static final int RASENGAN_IMPACT_DISSOLVE_TICKS = 14;
	/**
	 * Cooldown applied when the orb is cast with slot 0, in tryKamuiRiftContact and
	 * beginImpactInternal.
	 */
	public static final int RASENGAN_DIRECT_COOLDOWN_TICKS = 440;
	/**
	 * Cooldown for a slot cast (slot > 0): 440 * 2 = 880 ticks.
	 */
	public static final int RASENGAN_COOLDOWN_TICKS = RASENGAN_DIRECT_COOLDOWN_TICKS * 2;
	public static final int RASENGAN_SCRIPTED_NPC_COOLDOWN_TICKS = RASENGAN_DIRECT_COOLDOWN_TICKS;
	public static final int RASENGAN_LUNGE_TICKS = 6;
	public static final double RASENGAN_LUNGE_RANGE = 16.0D;
	/**
	 * Hitbox scale handed to the aimed-target search, so a target is found when the aim passes
	 * near it rather than exactly through it.
	 */
	public static final double RASENGAN_TARGETING_HITBOX_SCALE = 4.0D;
	public static final double RASENGAN_LUNGE_TRACKING_RANGE = 24.0D;
	/**
	 * Gap left between owner and target boxes when stepTowardContact plans each lunge step.
	 */
	public static final double RASENGAN_LUNGE_STANDOFF = 0.05D;
	/**
	 * Added to the owner's half width and half height when sweeping the moved path against the
	 * target box, so a near pass still counts as contact.
	 */
	public static final double RASENGAN_LUNGE_SWEEP_EXPANSION = 0.35D;
	/**
	 * Contact damage plus burst damage is 28.125 + 84.375 = 112.5, the same amount dealt by the
	 * rift strike in tryKamuiRiftContact.
	 */
	public static final float RASENGAN_CONTACT_DAMAGE = 28.125F;
	public static final float RASENGAN_BURST_DAMAGE = 84.375F;
	public static final double RASENGAN_KNOCKBACK_HORIZONTAL = 2.35D;
	public static final double RASENGAN_KNOCKBACK_VERTICAL = 0.46D;
	/**
	 * An NPC holder waits this many ticks in ARMED before contact checks begin.
	 */
	private static final int NPC_RASENGAN_ARMED_TICKS = 8;
	/**
	 * An NPC holder that stays ARMED longer than this drops the orb without a cooldown.
	 */
	private static final int NPC_RASENGAN_MAX_ARMED_TICKS = 54;
	private static final double NPC_RASENGAN_LOST_TARGET_RANGE = 18.0D;
	/**
	 * Horizontal grow of the target box for the NPC contact test; also the base radius of the
	 * center-of-mass sphere test.
	 */
	private static final double NPC_RASENGAN_CONTACT_RADIUS = 0.88D;

	public static final double HEAL_BITE_COST = 75.0D;
	public static final double HEAL_BITE_LOW_HEALTH_SURCHARGE = 10.0D;
	public static final int HEAL_BITE_PRIME_TICKS = 100;
	public static final int HEAL_BITE_SUCCESS_COOLDOWN_TICKS = 1600;
	public static final int HEAL_BITE_EXHAUSTION_TICKS = 30;
	public static final float HEAL_BITE_BASE_HEAL = 50.0F;
	public static final float HEAL_BITE_MAX_HEAL = 100.0F;
	/**
	 * Length of the TRANSFER phase; the transfer entity removes itself once its phase age reaches
	 * this.
	 */
	public static final int HEAL_BITE_TRANSFER_TICKS = 16;
	/**
	 * Length of the FIZZLE phase before the entity removes itself.
	 */
	public static final int HEAL_BITE_FIZZLE_TICKS = 12;

	public static final double UZUMAKI_CHAINS_COST = 100.0D;
	public static final double UZUMAKI_CHAINS_RANGE = 30.0D;
	public static final int UZUMAKI_CHAINS_STARTUP_TICKS = 4;
	/**
	 * Travel speed follows as range / travel ticks = 30 / 8 = 3.75 blocks per tick, so an
	 * unblocked chain reaches full range on its last travel tick.
	 */
	public static final int UZUMAKI_CHAINS_TRAVEL_TICKS = 8;
	/**
	 * Root-and-silence duration asked for on a hit, and the length of the BOUND phase before it
	 * moves on.
	 */
	public static final int UZUMAKI_CHAINS_BIND_TICKS = 60;
	public static final int UZUMAKI_CHAINS_MISS_STUN_TICKS = 25;
	public static final int UZUMAKI_CHAINS_HIT_COOLDOWN_TICKS = 720;
	public static final int UZUMAKI_CHAINS_MISS_COOLDOWN_TICKS = 400;
	public static final float UZUMAKI_CHAINS_DAMAGE = 20.0F;
	/**
	 * Named fraction for the target chakra drain; the drain amount itself comes from the balance
	 * helper.
	 */
	public static final double UZUMAKI_CHAINS_TARGET_CHAKRA_DRAIN_FRACTION = 0.10D;
	public static final int UZUMAKI_CHAINS_PULL_TICKS = 40;
	public static final double UZUMAKI_CHAINS_PULL_ANCHOR_DISTANCE = 1.75D;
	/**
	 * Pull anchor distances in front of the owner, tried by the anchor selector; the first entry
	 * is the nominal 1.75-block distance.
	 */
	private static final double[] UZUMAKI_CHAINS_PULL_ANCHOR_CANDIDATES = {UZUMAKI_CHAINS_PULL_ANCHOR_DISTANCE,
			2.00D, 1.50D};
	public static final int UZUMAKI_CHAINS_FADE_TICKS = 10;

	public static final double SHADOW_CLONE_BASE_COST = 20.0D;
	public static final double SHADOW_CLONE_EXTRA_COST = 5.0D;
	public static final int SHADOW_CLONE_TICKS_PER_EXTRA = 8;
	public static final int SHADOW_CLONE_MAX_ACTIVE = 10;
	public static final int SHADOW_CLONE_HITS = 3;
	public static final int SHADOW_CLONE_MATURE_TICKS = 200;
	/**
	 * Worked values: spawn cooldown 200, scripted NPC cooldown 200 / 2 = 100, all-gone cooldown
	 * 200 * 2 = 400 ticks.
	 */
	public static final int SHADOW_CLONE_SPAWN_COOLDOWN_TICKS = SHADOW_CLONE_MATURE_TICKS;
	public static final int SHADOW_CLONE_SCRIPTED_NPC_COOLDOWN_TICKS = SHADOW_CLONE_SPAWN_COOLDOWN_TICKS / 2;
	public static final int SHADOW_CLONE_COMMAND_COOLDOWN_TICKS = 200;
	public static final int SHADOW_CLONE_ALL_GONE_COOLDOWN_TICKS = SHADOW_CLONE_SPAWN_COOLDOWN_TICKS * 2;

	/**
	 * NBT tag ids: 1 is byte (booleans), 8 is string, and 99 makes the contains check accept any
	 * numeric tag type.
	 */
	private static final int TAG_BYTE = 1;
	private static final int TAG_STRING = 8;
	private static final int TAG_ANY_NUMERIC = 99;

	/**
	 * Orb entity type: no velocity updates since the server sets its position every tick, update
	 * interval 1 so the hand-following stays smooth, and a client factory that builds through the
	 * spawn-packet constructor so readSpawnData runs.
	 */
	public static final EntityType<RasenganEntity> RASENGAN = (EntityType) EntityType.Builder.<RasenganEntity>func_220322_a(RasenganEntity::new, EntityClassification.MISC)
			.setShouldReceiveVelocityUpdates(false).setTrackingRange(96).setUpdateInterval(1).setCustomClientFactory(RasenganEntity::new)
			.func_220321_a(1.2F, 1.2F).func_206830_a("uzumaki_rasengan").setRegistryName("uzumaki_rasengan");
	/**
	 * Transfer effect type; updates every 3 ticks and builds on the client through the
	 * spawn-packet constructor.
	 */
	public static final EntityType<HealBiteTransferEntity> HEAL_BITE_TRANSFER = (EntityType) EntityType.Builder
			.<HealBiteTransferEntity>func_220322_a(HealBiteTransferEntity::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(false)
			.setTrackingRange(96).setUpdateInterval(3).setCustomClientFactory(HealBiteTransferEntity::new).func_220321_a(1.2F, 1.2F)
			.func_206830_a("uzumaki_heal_bite_transfer").setRegistryName("uzumaki_heal_bite_transfer");
	/**
	 * Chain entity type with a small 0.6 box; its render box is widened separately to span the
	 * whole chain.
	 */
	public static final EntityType<UzumakiChainsEntity> UZUMAKI_CHAINS = (EntityType) EntityType.Builder
			.<UzumakiChainsEntity>func_220322_a(UzumakiChainsEntity::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(false)
			.setTrackingRange(96).setUpdateInterval(3).setCustomClientFactory(UzumakiChainsEntity::new).func_220321_a(0.6F, 0.6F)
			.func_206830_a("uzumaki_chains").setRegistryName("uzumaki_chains");
	/**
	 * Clone type is a MONSTER-class mob with velocity updates, a player-sized 0.6 x 1.95 box, and
	 * attributes supplied by EntityAttributesRegisterHandler.
	 */
	public static final EntityType<ShadowCloneEntity> SHADOW_CLONE = (EntityType) EntityType.Builder
			.<ShadowCloneEntity>func_220322_a(ShadowCloneEntity::new, EntityClassification.MONSTER).setShouldReceiveVelocityUpdates(true)
			.setTrackingRange(64).setUpdateInterval(2).setCustomClientFactory(ShadowCloneEntity::new).func_220321_a(0.6F, 1.95F)
			.func_206830_a("uzumaki_shadow_clone").setRegistryName("uzumaki_shadow_clone");

	/**
	 * Registers the attribute handler on the mod event bus on both sides; renderer registration
	 * only runs on the client dist.
	 */
	public UzumakiJutsuEntities(IceeramenModElements instance) {
		super(instance, 2007);
		FMLJavaModLoadingContext.get().getModEventBus().register(new EntityAttributesRegisterHandler());
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> registerClientRenderers());
	}

	/**
	 * True when any non-removed orb owned by this entity lies within 64 blocks of the owner's box;
	 * unlike findActiveOwnedRasengan this also counts orbs in IMPACT or DISSOLVE. Always false on
	 * the client, for a removed owner, or with no world.
	 */
	public static boolean hasActiveRasengan(LivingEntity owner) {
		if (owner == null || owner.field_70170_p == null || owner.field_70170_p.field_72995_K || owner.field_70128_L)
			return false;
		java.util.UUID ownerUuid = owner.func_110124_au();
		// Matching is by stored owner UUID, not entity id, so an orb still counts after the
		// owner's entity id changes.
		return !WideEntitySearch.within(owner.field_70170_p, RasenganEntity.class,
				owner.func_174813_aQ().func_186662_g(64.0D), rasengan -> !rasengan.field_70128_L && ownerUuid.equals(rasengan.getJutsuOwnerUuid()))
				.isEmpty();
	}

	/**
	 * Returns the first owned orb still in CHARGING, ARMED or LUNGING within 64 blocks, in the
	 * order the search returns them; null when there is none or when called on the client.
	 */
	@Nullable
	public static RasenganEntity findActiveOwnedRasengan(LivingEntity owner) {
		if (owner == null || owner.field_70170_p == null || owner.field_70170_p.field_72995_K || owner.field_70128_L)
			return null;
		java.util.UUID ownerUuid = owner.func_110124_au();
		List<RasenganEntity> matches = WideEntitySearch.within(owner.field_70170_p, RasenganEntity.class,
				owner.func_174813_aQ().func_186662_g(64.0D),
				rasengan -> !rasengan.field_70128_L && !rasengan.isFinished() && ownerUuid.equals(rasengan.getJutsuOwnerUuid()));
		return matches.isEmpty() ? null : matches.get(0);
	}

	/**
	 * Same owner-UUID search for chains over a 32-block grow; any non-removed chain counts,
	 * including bound, tethered and fading ones.
	 */
	public static boolean hasActiveUzumakiChains(LivingEntity owner) {
		if (owner == null || owner.field_70170_p == null || owner.field_70170_p.field_72995_K || owner.field_70128_L)
			return false;
		java.util.UUID ownerUuid = owner.func_110124_au();
		return !WideEntitySearch.within(owner.field_70170_p, UzumakiChainsEntity.class,
				owner.func_174813_aQ().func_186662_g(32.0D), chains -> !chains.field_70128_L && ownerUuid.equals(chains.getJutsuOwnerUuid()))
				.isEmpty();
	}

	/**
	 * Precondition for configureNpc: server side, same world, owner alive, valid target, within 30
	 * blocks (compared as squared distance, 900) and visible; configureNpc throws when this is
	 * false.
	 */
	public static boolean canConfigureNpcChains(LivingEntity owner, LivingEntity target) {
		return owner != null && target != null && owner.field_70170_p != null && !owner.field_70170_p.field_72995_K
				&& owner.field_70170_p == target.field_70170_p && owner.func_70089_S() && !owner.field_70128_L
				&& isValidTarget(owner, target) && owner.func_70068_e(target) <= UZUMAKI_CHAINS_RANGE * UZUMAKI_CHAINS_RANGE
				&& AimedTargetingSupport.hasLineOfSight(owner, target);
	}

	/**
	 * Returns the first owned chain still in STARTUP or TRAVEL, because isFinished treats every
	 * later state as finished; null when none or on the client.
	 */
	@Nullable
	public static UzumakiChainsEntity findActiveOwnedUzumakiChains(LivingEntity owner) {
		if (owner == null || owner.field_70170_p == null || owner.field_70170_p.field_72995_K || owner.field_70128_L)
			return null;
		java.util.UUID ownerUuid = owner.func_110124_au();
		List<UzumakiChainsEntity> matches = WideEntitySearch.within(owner.field_70170_p, UzumakiChainsEntity.class,
				owner.func_174813_aQ().func_186662_g(32.0D),
				chains -> !chains.field_70128_L && !chains.isFinished() && ownerUuid.equals(chains.getJutsuOwnerUuid()));
		return matches.isEmpty() ? null : matches.get(0);
	}

	/**
	 * Client-only hookup: model registration handlers on the mod bus and the held-orb render
	 * handler on the Forge event bus.
	 */
	private static void registerClientRenderers() {
		FMLJavaModLoadingContext.get().getModEventBus().register(new UzumakiJutsuEntityRenderer.ModelRegisterHandler());
		FMLJavaModLoadingContext.get().getModEventBus().register(new UzumakiSupportJutsuEntityRenderer.ModelRegisterHandler());
		FMLJavaModLoadingContext.get().getModEventBus().register(new ShadowCloneRenderer.ModelRegisterHandler());
		MinecraftForge.EVENT_BUS.register(new UzumakiJutsuEntityRenderer.RasenganHeldRenderHandler());
	}

	/**
	 * Supplies the four entity types to the element registry through suppliers, read when
	 * registration happens.
	 */
	@Override
	public void initElements() {
		elements.entities.add((Supplier<EntityType<?>>) () -> RASENGAN);
		elements.entities.add((Supplier<EntityType<?>>) () -> HEAL_BITE_TRANSFER);
		elements.entities.add((Supplier<EntityType<?>>) () -> UZUMAKI_CHAINS);
		elements.entities.add((Supplier<EntityType<?>>) () -> SHADOW_CLONE);
	}

	/**
	 * Builds the clone attribute map from the base mob attributes: movement speed 0.32, max health
	 * 3.0, armor 0, attack damage 1.0, follow range 32.
	 */
	private static class EntityAttributesRegisterHandler {

		@SubscribeEvent
		public void onEntityAttributeCreation(EntityAttributeCreationEvent event) {
			AttributeModifierMap.MutableAttribute attributes = MobEntity.func_233666_p_();
			attributes = attributes.func_233815_a_(Attributes.field_233821_d_, 0.32D);
			attributes = attributes.func_233815_a_(Attributes.field_233818_a_, 3.0D);
			attributes = attributes.func_233815_a_(Attributes.field_233826_i_, 0.0D);
			attributes = attributes.func_233815_a_(Attributes.field_233823_f_, 1.0D);
			attributes = attributes.func_233815_a_(Attributes.field_233819_b_, 32.0D);
			event.put(SHADOW_CLONE, attributes.func_233813_a_());
		}
	}

	/**
	 * Orb state machine on the server: CHARGING at the hand for 60 ticks, then ARMED; a player
	 * owner then lunges (LUNGING, at most 6 ticks) and an NPC owner chases until contact; impact
	 * holds 16 ticks (IMPACT), applies the burst, then DISSOLVE runs 14 ticks before removal.
	 * Every failure path drops back to ARMED or removes the entity without a cooldown.
	 */
	public static class RasenganEntity extends Entity implements IEntityAdditionalSpawnData {
		/**
		 * State values are synced and also written to saved data and spawn data, so changing them
		 * breaks stored entities; LUNGING is 4 even though it comes before IMPACT in the flow.
		 */
		public static final int STATE_CHARGING = 0;
		public static final int STATE_ARMED = 1;
		public static final int STATE_IMPACT = 2;
		public static final int STATE_DISSOLVE = 3;
		public static final int STATE_LUNGING = 4;

		/**
		 * Synced owner id; getOwnerEntity rewrites it whenever the owner resolves to a new entity
		 * id.
		 */
		private static final DataParameter<Integer> OWNER_ID = EntityDataManager.func_187226_a(RasenganEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> TARGET_ID = EntityDataManager.func_187226_a(RasenganEntity.class, DataSerializers.field_187192_b);
		/**
		 * Target UUID is synced next to the id so the client can check that an entity found by id
		 * really is the target.
		 */
		private static final DataParameter<java.util.Optional<java.util.UUID>> TARGET_UUID = EntityDataManager
				.func_187226_a(RasenganEntity.class, DataSerializers.field_187203_m);
		private static final DataParameter<Integer> STATE = EntityDataManager.func_187226_a(RasenganEntity.class, DataSerializers.field_187192_b);
		/**
		 * Seed for render randomness, also XORed with the target id for the impact shake.
		 */
		private static final DataParameter<Integer> VISUAL_SEED = EntityDataManager.func_187226_a(RasenganEntity.class, DataSerializers.field_187192_b);
		/**
		 * Impact point, written once in beginImpactInternal and held for IMPACT and DISSOLVE
		 * rendering and positioning.
		 */
		private static final DataParameter<Float> HIT_X = EntityDataManager.func_187226_a(RasenganEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> HIT_Y = EntityDataManager.func_187226_a(RasenganEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> HIT_Z = EntityDataManager.func_187226_a(RasenganEntity.class, DataSerializers.field_187193_c);
		/**
		 * Normalized look direction; defaults to +Z so getLookDirection never sees a zero vector.
		 */
		private static final DataParameter<Float> LOOK_X = EntityDataManager.func_187226_a(RasenganEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> LOOK_Y = EntityDataManager.func_187226_a(RasenganEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> LOOK_Z = EntityDataManager.func_187226_a(RasenganEntity.class, DataSerializers.field_187193_c);

		/**
		 * Owner UUID is the owner's identity; ownerId is only a cached lookup key refreshed by
		 * getOwnerEntity.
		 */
		private java.util.UUID ownerUuid;
		private java.util.UUID targetUuid;
		private int ownerId = -1;
		private int targetId = -1;
		/**
		 * Slot 0 means a direct cast with the 440-tick cooldown; any other valid slot gives the
		 * doubled cooldown.
		 */
		private int slot;
		private String requirementId;
		/**
		 * Set once the burst has run so a loaded IMPACT entity does not burst a second time.
		 */
		private boolean burstApplied;
		/**
		 * Combo damage handler attached by the combo beginImpact overload; cleared before or
		 * during the burst so it is used at most once.
		 */
		private NamikazeComboDamage namikazeComboDamage;
		/**
		 * True for NPC casts: the orb then pursues its fixed target and impacts on contact instead
		 * of lunging.
		 */
		private boolean npcAutoImpact;
		/**
		 * Lunge steps already taken, 0 to 6; reset whenever the orb returns to ARMED.
		 */
		private int lungeAge;
		/**
		 * Owner tick at which a lunge retry was queued, or -1 for none; the retry runs on a later
		 * owner tick.
		 */
		private int pendingPlayerLungeRetryOwnerTick = -1;
		/**
		 * Tick count at which the current state began; phase ages are measured from it, and
		 * loading stores a negative value so a restored age carries on.
		 */
		private int phaseStartTick;
		/**
		 * Client only: the state read from spawn data and whether the next matching STATE sync
		 * should leave the restored phase age alone.
		 */
		private int clientSpawnPhaseState = -1;
		private boolean clientIgnoresMatchingSpawnState;

		/**
		 * Client factory constructor; the packet is not read here because Forge passes the extra
		 * spawn data to readSpawnData.
		 */
		public RasenganEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(RASENGAN, world);
		}

		/**
		 * No clipping, no frustum culling and no gravity; tick reapplies the clipping and gravity
		 * flags every tick.
		 */
		public RasenganEntity(EntityType<? extends RasenganEntity> type, World world) {
			super(type, world);
			this.field_70145_X = true;
			this.field_70158_ak = true;
			this.func_189654_d(true);
		}

		/**
		 * Validates owner, entity id, UUID, slot and requirement id (each throws on bad input),
		 * then clears every per-cast field so a reused entity carries nothing from a previous
		 * cast. Seed example: owner id 10 at tick 100 gives 10 * 73471 + 100 * 37 = 738410; larger
		 * values wrap as int arithmetic.
		 */
		public void configure(LivingEntity owner, int slot, String requirementId) {
			LivingEntity requiredOwner = requireLivingOwner(owner, "Rasengan configuration");
			this.ownerId = requireEntityId(requiredOwner.func_145782_y(), "Rasengan configuration owner id");
			this.ownerUuid = requireOwnerUuid(requiredOwner.func_110124_au(), "Rasengan configuration");
			this.slot = requireRasenganSlot(slot, "Rasengan configuration");
			this.requirementId = requireRequirementId(requirementId, "Rasengan configuration");
			this.targetId = -1;
			this.targetUuid = null;
			this.burstApplied = false;
			this.namikazeComboDamage = null;
			this.npcAutoImpact = false;
			this.lungeAge = 0;
			this.pendingPlayerLungeRetryOwnerTick = -1;
			this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
			this.field_70180_af.func_187227_b(TARGET_ID, -1);
			this.field_70180_af.func_187227_b(TARGET_UUID, java.util.Optional.empty());
			this.field_70180_af.func_187227_b(VISUAL_SEED, requiredOwner.func_145782_y() * 73471 + requiredOwner.field_70173_aa * 37);
			// Entering CHARGING also restarts the phase clock that counts the 60 charge ticks.
			setState(STATE_CHARGING);
			updateLook(requiredOwner.func_70040_Z());
			// Snaps to the owner's hand at once so the first synced position is already correct.
			setPositionToHand(requiredOwner);
		}

		/**
		 * configure runs first because it resets the target fields; the target is set only
		 * afterwards, and a dead or null target throws.
		 */
		public void configureNpcAutoImpact(LivingEntity owner, LivingEntity target, int slot, String requirementId) {
			configure(owner, slot, requirementId);
			if (target == null || !target.func_70089_S())
				throw new IllegalArgumentException("NPC Rasengan auto-impact requires a live target.");
			this.npcAutoImpact = true;
			this.targetId = requireEntityId(target.func_145782_y(), "NPC Rasengan auto-impact target id");
			this.targetUuid = target.func_110124_au();
			this.field_70180_af.func_187227_b(TARGET_ID, this.targetId);
			this.field_70180_af.func_187227_b(TARGET_UUID, java.util.Optional.ofNullable(this.targetUuid));
		}

		/**
		 * Registers synced defaults: no owner or target (-1, empty UUID), CHARGING, a zero seed
		 * and hit point, and a +Z look.
		 */
		@Override
		protected void func_70088_a() {
			this.field_70180_af.func_187214_a(OWNER_ID, -1);
			this.field_70180_af.func_187214_a(TARGET_ID, -1);
			this.field_70180_af.func_187214_a(TARGET_UUID, java.util.Optional.empty());
			this.field_70180_af.func_187214_a(STATE, STATE_CHARGING);
			this.field_70180_af.func_187214_a(VISUAL_SEED, 0);
			this.field_70180_af.func_187214_a(HIT_X, 0.0F);
			this.field_70180_af.func_187214_a(HIT_Y, 0.0F);
			this.field_70180_af.func_187214_a(HIT_Z, 0.0F);
			this.field_70180_af.func_187214_a(LOOK_X, 0.0F);
			this.field_70180_af.func_187214_a(LOOK_Y, 0.0F);
			this.field_70180_af.func_187214_a(LOOK_Z, 1.0F);
		}

		/**
		 * Clipping, gravity and fall distance are reset each tick before the client returns, so
		 * both sides keep the orb weightless; only the server runs the state logic below.
		 */
		@Override
		public void func_70071_h_() {
			super.func_70071_h_();
			this.field_70145_X = true;
			this.func_189654_d(true);
			this.field_70143_R = 0.0F;
			if (this.field_70170_p.field_72995_K)
				return;
			int state = getState();
			// While held, the orb follows the owner's look and hand every tick; a missing or dead
			// owner ends the cast with no cooldown.
			if (state == STATE_CHARGING || state == STATE_ARMED) {
				LivingEntity owner = getOwnerLiving();
				if (owner == null || !owner.func_70089_S()) {
					forceRemoveNoCooldown();
					return;
				}
				updateLook(owner.func_70040_Z());
				setPositionToHand(owner);
				// maintainNpcRasenganTarget may already have removed the entity; returning here
				// keeps the charge and impact checks off a removed orb.
				if (npcAutoImpact && !maintainNpcRasenganTarget(owner, state))
					return;
				// Charging ends at 60 ticks; a player owner starts the lunge on that same tick,
				// while an NPC simply stays ARMED.
				if (state == STATE_CHARGING && getPhaseAge(0.0F) >= RASENGAN_CHARGE_TICKS) {
					setState(STATE_ARMED);
					if (owner instanceof ServerPlayerEntity && !npcAutoImpact)
						beginTrackedPlayerLunge((ServerPlayerEntity) owner);
				} else if (state == STATE_ARMED && owner instanceof ServerPlayerEntity && !npcAutoImpact && pendingPlayerLungeRetryOwnerTick >= 0
						&& owner.field_70173_aa != pendingPlayerLungeRetryOwnerTick) {
					pendingPlayerLungeRetryOwnerTick = -1;
					beginTrackedPlayerLunge((ServerPlayerEntity) owner);
				} else if (state == STATE_ARMED && npcAutoImpact && getPhaseAge(0.0F) >= NPC_RASENGAN_ARMED_TICKS) {
					LivingEntity target = getTargetLiving();
					if (target != null && target.func_70089_S() && hasNpcRasenganContact(owner, target)) {
						owner.func_184609_a(Hand.MAIN_HAND);
						beginNpcImpact(owner, target);
					}
				}
			} else if (state == STATE_LUNGING) {
				LivingEntity owner = getOwnerLiving();
				if (!(owner instanceof ServerPlayerEntity) || !owner.func_70089_S()) {
					forceRemoveNoCooldown();
					return;
				}
				tickTrackedPlayerLunge((ServerPlayerEntity) owner);
			} else if (state == STATE_IMPACT) {
				// The orb stays pinned to the recorded impact point through the hold.
				func_70107_b(getHitPosition().field_72450_a, getHitPosition().field_72448_b, getHitPosition().field_72449_c);
				// The burst runs once, at 16 ticks; applyBurstAndLaunch returns false only after
				// it has removed the entity, so nothing further runs.
				if (!burstApplied && getPhaseAge(0.0F) >= RASENGAN_IMPACT_HOLD_TICKS) {
					burstApplied = true;
					if (!applyBurstAndLaunch())
						return;
					setState(STATE_DISSOLVE);
				} else if (burstApplied) {
					setState(STATE_DISSOLVE);
				}
			} else if (state == STATE_DISSOLVE && getPhaseAge(0.0F) >= RASENGAN_IMPACT_DISSOLVE_TICKS) {
				func_70106_y();
			}
		}

		/**
		 * Player impact finishes the channel and applies the cooldown; beginImpactInternal skips
		 * its line-of-sight check on this path.
		 */
		public boolean beginImpact(ServerPlayerEntity owner, LivingEntity target) {
			return beginImpactInternal(requirePlayerOwner(owner, "Rasengan impact"), target, true);
		}

		/**
		 * Combo impact: refuses unless the orb is ARMED, owned by this player in the same world,
		 * is the named requirement, and the post-teleport contact is valid. The combo is attached
		 * before impact so contact damage routes through it, and the finally block detaches it
		 * unless impact started and a burst is still pending; the result is true only in that
		 * case.
		 */
		boolean beginImpact(ServerPlayerEntity owner, LivingEntity target, NamikazeComboDamage combo) {
			if (combo == null || this.namikazeComboDamage != null || owner == null || owner.field_70170_p != this.field_70170_p
					|| this.field_70128_L || this.ownerUuid == null || !isArmed()
					|| !this.ownerUuid.equals(owner.func_110124_au())
					|| !"naruto_uzumaki_rasengan".equals(this.requirementId)
					|| !NamikazePrimedHandFollowUp.isValidPostTeleportContact(owner, target))
				return false;
			this.namikazeComboDamage = combo;
			boolean activated = false;
			try {
				activated = beginImpact(owner, target);
				return activated && combo.hasPendingBurst();
			} finally {
				if (!activated || !combo.hasPendingBurst())
					this.namikazeComboDamage = null;
			}
		}

		/**
		 * NPC impact requires line of sight and does not finish a player channel, so no cooldown
		 * is applied here.
		 */
		public boolean beginNpcImpact(LivingEntity owner, LivingEntity target) {
			return beginImpactInternal(requireLivingOwner(owner, "NPC Rasengan impact"), target, false);
		}

		/**
		 * Records the owner's current tick so tick retries the lunge on a later tick; refused on
		 * the client, for another owner, outside ARMED, or while the owner is casting anchored.
		 */
		public boolean queueTrackedPlayerLungeRetry(ServerPlayerEntity owner) {
			if (owner == null || owner.field_70170_p != this.field_70170_p || this.ownerUuid == null || this.field_70170_p.field_72995_K
					|| getState() != STATE_ARMED || !this.ownerUuid.equals(owner.func_110124_au())
					|| DeepForestEmergenceCastHelper.isCastingAnchored(owner))
				return false;
			this.pendingPlayerLungeRetryOwnerTick = owner.field_70173_aa;
			return true;
		}

		/**
		 * Picks the aimed target; with none, it tries a rift contact against an aimed rift user
		 * within lunge range. With a target it locks id and UUID, clears any pending retry, resets
		 * the step count and enters LUNGING.
		 */
		private boolean beginTrackedPlayerLunge(ServerPlayerEntity owner) {
			if (owner == null || this.field_70170_p.field_72995_K || getState() != STATE_ARMED
					|| DeepForestEmergenceCastHelper.isCastingAnchored(owner))
				return false;
			LivingEntity target = acquirePlayerLungeTarget(owner);
			if (target == null) {
				return tryKamuiRiftContact(owner, KamuiRift.findAimedRiftUser(owner, RASENGAN_LUNGE_RANGE, 1.0D));
			}
			this.pendingPlayerLungeRetryOwnerTick = -1;
			this.targetId = target.func_145782_y();
			this.targetUuid = target.func_110124_au();
			this.field_70180_af.func_187227_b(TARGET_ID, this.targetId);
			this.field_70180_af.func_187227_b(TARGET_UUID, java.util.Optional.of(this.targetUuid));
			this.lungeAge = 0;
			owner.func_184609_a(Hand.MAIN_HAND);
			setState(STATE_LUNGING);
			return true;
		}

		/**
		 * Aimed search within 16 blocks using the widened hitbox, accepting only candidates that
		 * pass isValidTarget.
		 */
		@Nullable
		private LivingEntity acquirePlayerLungeTarget(ServerPlayerEntity owner) {
			return AimedTargetingSupport.findTarget(owner, RASENGAN_LUNGE_RANGE, 0.0D, RASENGAN_TARGETING_HITBOX_SCALE,
					candidate -> isValidTarget(owner, candidate));
		}

		/**
		 * Runs one lunge step per tick, moving the player toward the locked target; every failed
		 * check returns the orb to ARMED with the target cleared.
		 */
		private void tickTrackedPlayerLunge(ServerPlayerEntity owner) {
			if (DeepForestEmergenceCastHelper.isCastingAnchored(owner)) {
				returnToArmedFallback(owner);
				return;
			}
			LivingEntity target = getTargetLiving();
			// A phased player target is handled as a rift contact when the rift allows one, which
			// ends the cast.
			if (target instanceof PlayerEntity && KamuiPhasing.isPhased(target)
					&& tryKamuiRiftContact(owner, (PlayerEntity) target))
				return;
			// The lock breaks if the target is no longer valid, is beyond 24 blocks (compared
			// squared, 576), or cannot be seen.
			if (target == null || !isValidTarget(owner, target)
					|| owner.func_70068_e(target) > RASENGAN_LUNGE_TRACKING_RANGE * RASENGAN_LUNGE_TRACKING_RANGE
					|| !AimedTargetingSupport.hasLineOfSight(owner, target)) {
				returnToArmedFallback(owner);
				return;
			}
			// Steps left including this one: the first step has 6 and the last has 1, which lets
			// stepTowardContact spread the remaining gap over the remaining steps.
			int remaining = RASENGAN_LUNGE_TICKS - this.lungeAge;
			if (remaining <= 0) {
				returnToArmedFallback(owner);
				return;
			}

			Vector3d startPosition = owner.func_213303_ch();
			Vector3d startCenter = startPosition.func_72441_c(0.0D, owner.func_213302_cg() * 0.5D, 0.0D);
			Vector3d desiredDelta = TrackedTargetLungeSupport.stepTowardContact(owner.func_174813_aQ(), target.func_174813_aQ(), remaining,
					RASENGAN_LUNGE_STANDOFF);
			// A non-finite step would corrupt the player's position, so the lunge is abandoned.
			if (!ChidoriTechniqueSupport.isFinite(desiredDelta)) {
				returnToArmedFallback(owner);
				return;
			}
			Vector3d desiredPosition = startPosition.func_178787_e(desiredDelta);
			// The destination block is taken at mid-body height; the border, full-bounds,
			// loaded-block and loaded-area checks keep the move inside loaded, bordered space.
			BlockPos destinationBlock = new BlockPos(desiredPosition.field_72450_a,
					desiredPosition.field_72448_b + owner.func_213302_cg() * 0.5D, desiredPosition.field_72449_c);
			AxisAlignedBB desiredBounds = owner.func_174813_aQ().func_191194_a(desiredDelta);
			if (!this.field_70170_p.func_175723_af().func_177746_a(destinationBlock)
					|| !ChidoriTechniqueSupport.isFullyInsideWorldBorder(this.field_70170_p, desiredBounds)
					|| !this.field_70170_p.func_175667_e(destinationBlock)
					|| !this.field_70170_p.isAreaLoaded(destinationBlock, 1)) {
				returnToArmedFallback(owner);
				return;
			}
			Vector3d desiredCenter = startCenter.func_178787_e(desiredDelta);
			// Ray from body center to the planned center against block colliders only, ignoring
			// fluids, with the owner as the context entity.
			net.minecraft.util.math.BlockRayTraceResult blockHit = this.field_70170_p.func_217299_a(new net.minecraft.util.math.RayTraceContext(startCenter,
					desiredCenter, net.minecraft.util.math.RayTraceContext.BlockMode.COLLIDER, net.minecraft.util.math.RayTraceContext.FluidMode.NONE,
					owner));
			boolean blocked = blockHit != null && blockHit.func_216346_c() != net.minecraft.util.math.RayTraceResult.Type.MISS;
			Vector3d allowedDelta = desiredDelta;
			// When blocked, the step is shortened to stop 0.15 short of the hit, never below 0: a
			// 3-block step hitting at 2.0 becomes 1.85. Near-zero steps skip this so no zero
			// vector is normalized.
			if (blocked && desiredDelta.func_189985_c() > 1.0E-9D) {
				Vector3d direction = desiredDelta.func_72432_b();
				double hitDistance = Math.max(0.0D, startCenter.func_72438_d(blockHit.func_216347_e()) - 0.15D);
				allowedDelta = direction.func_186678_a(Math.min(desiredDelta.func_72433_c(), hitDistance));
			}

			AxisAlignedBB allowedBounds = owner.func_174813_aQ();
			// Moves with player collision rules, zeroes motion and marks velocity changed, then
			// teleports the connection to the result so the client matches the server.
			owner.func_213315_a(MoverType.PLAYER, allowedDelta);
			owner.func_213317_d(Vector3d.field_186680_a);
			owner.field_70133_I = true;
			Vector3d endPosition = owner.func_213303_ch();
			owner.field_71135_a.func_147364_a(endPosition.field_72450_a, endPosition.field_72448_b, endPosition.field_72449_c, owner.field_70177_z,
					owner.field_70125_A);
			// The orb is re-attached to the hand at the new position.
			setPositionToHand(owner);
			// Actual displacement can be shorter than allowed because move resolves collisions;
			// the contact sweep uses the real path.
			Vector3d actualDelta = endPosition.func_178788_d(startPosition);
			Vector3d actualCenter = startCenter.func_178787_e(actualDelta);
			// Sweeps the body center along the real path, inflated by half width and half height
			// plus 0.35, against the target's box.
			Optional<ChidoriDashCollision.Contact> contact = ChidoriDashCollision.traceTarget(startCenter, actualCenter, target.func_174813_aQ(),
					owner.func_213311_cf() * 0.5D + RASENGAN_LUNGE_SWEEP_EXPANSION, owner.func_213302_cg() * 0.5D + RASENGAN_LUNGE_SWEEP_EXPANSION);
			// Impact is only allowed on the final step (remaining 1) with contact and line of
			// effect to the contact point; contact on an earlier step keeps moving.
			if (remaining == 1 && contact.isPresent()
					&& SenjuJutsuCastHelper.hasLineOfEffect(this.field_70170_p, owner, startCenter, contact.get().bodyContact)) {
				beginImpactInternal(owner, target, true);
				return;
			}
			// The lunge ends back in ARMED when blocked, when movement fell short of the allowed
			// step beyond a 1e-8 tolerance, or after 6 steps.
			this.lungeAge++;
			if (blocked || actualDelta.func_189985_c() + 1.0E-8D < allowedDelta.func_189985_c() || this.lungeAge >= RASENGAN_LUNGE_TICKS)
				returnToArmedFallback(owner);
		}

		/**
		 * NONE leaves the lunge logic to continue. Any other outcome swings, plays the swallow
		 * cue, deals 112.5 rift damage only for STRIKE, applies the cooldown (880 for a slot cast,
		 * 440 for slot 0) and removes the orb.
		 */
		private boolean tryKamuiRiftContact(ServerPlayerEntity owner, @Nullable PlayerEntity riftUser) {
			KamuiRift.ContactOutcome outcome = KamuiRift.contactOutcome(owner, riftUser);
			if (outcome == KamuiRift.ContactOutcome.NONE)
				return false;
			owner.func_184609_a(Hand.MAIN_HAND);
			KamuiRift.swallowCue(owner, riftUser);
			if (outcome == KamuiRift.ContactOutcome.STRIKE) {
				KamuiRift.strike(owner, "naruto_uzumaki_rasengan", ElementalJutsuDamage.uzumakiRasengan(owner), 112.5F,
						15, 0, null);
			}
			int cooldown = this.slot > 0 ? RASENGAN_COOLDOWN_TICKS : RASENGAN_DIRECT_COOLDOWN_TICKS;
			JutsuCombatService.finishModernChannel(owner, requireRequirementId(this.requirementId, "Rasengan Kamui Rift cooldown"), this.slot, cooldown);
			cancelImmediately();
			return true;
		}

		/**
		 * Returns to ARMED with target, retry and step count cleared; setState restarts the phase
		 * clock, and the orb snaps back to the hand.
		 */
		private void returnToArmedFallback(ServerPlayerEntity owner) {
			this.pendingPlayerLungeRetryOwnerTick = -1;
			this.targetId = -1;
			this.targetUuid = null;
			this.field_70180_af.func_187227_b(TARGET_ID, -1);
			this.field_70180_af.func_187227_b(TARGET_UUID, java.util.Optional.empty());
			this.lungeAge = 0;
			setState(STATE_ARMED);
			setPositionToHand(owner);
		}

		/**
		 * Shared impact path. Needs server side, an ARMED or LUNGING orb, a valid target, line of
		 * sight when no player channel is finished, and NPC authorization. It records ids and the
		 * hit point, applies contact damage unless a clone interception consumes the control
		 * attempt, roots on accepted damage, sends the shake, applies any cooldown, detaches from
		 * the cast helper and enters IMPACT.
		 */
		private boolean beginImpactInternal(LivingEntity owner, LivingEntity target, boolean finishPlayerChannel) {
			if (this.field_70170_p.field_72995_K)
				return false;
			LivingEntity requiredOwner = requireLivingOwner(owner, "Rasengan impact");
			int state = getState();
			if (target == null || (state != STATE_ARMED && state != STATE_LUNGING) || !isValidTarget(requiredOwner, target)
					|| (!finishPlayerChannel && !AimedTargetingSupport.hasLineOfSight(requiredOwner, target))
					|| !isAuthorizedNpcAutoImpact(requiredOwner, target))
				return false;
			// Hit point at 58% of target height above its feet, e.g. 1.8 tall gives 1.044 up.
			Vector3d hit = target.func_213303_ch().func_72441_c(0.0D, target.func_213302_cg() * 0.58F, 0.0D);
			// Owner and target ids are re-validated and re-synced because the owner may have
			// changed entity id since configure.
			this.ownerId = requireEntityId(requiredOwner.func_145782_y(), "Rasengan impact owner id");
			this.ownerUuid = requireOwnerUuid(requiredOwner.func_110124_au(), "Rasengan impact");
			this.targetId = requireEntityId(target.func_145782_y(), "Rasengan impact target id");
			this.targetUuid = target.func_110124_au();
			this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
			this.field_70180_af.func_187227_b(TARGET_ID, this.targetId);
			this.field_70180_af.func_187227_b(TARGET_UUID, java.util.Optional.ofNullable(this.targetUuid));
			setHitPosition(hit);
			// Look points from owner feet to target feet; if they coincide it falls back to the
			// owner's look.
			updateLook(safeNormalize(target.func_213303_ch().func_178788_d(requiredOwner.func_213303_ch()), requiredOwner.func_70040_Z()));
			func_70107_b(hit.field_72450_a, hit.field_72448_b, hit.field_72449_c);
			// The interception is only tried when the hit would apply root-and-silence before a
			// wood clone; otherwise it does not apply.
			YamatoWoodClonePassiveSystem.HardControlInterception interception = CombatControlStatusSystem
					.wouldAcquireRootAndSilenceBeforeWoodClone(requiredOwner, target, 16, "naruto_uzumaki_rasengan")
							? YamatoWoodClonePassiveSystem.tryInterceptDamagingJutsuHardControl(requiredOwner, target, "naruto_uzumaki_rasengan")
							: YamatoWoodClonePassiveSystem.HardControlInterception.NOT_APPLICABLE;
			DamageSource contactDamage = ElementalJutsuDamage.uzumakiRasengan(requiredOwner);
			boolean contactDamaged = false;
			// A consumed control attempt skips contact damage, but the impact still proceeds to
			// IMPACT below.
			if (!interception.consumesControlAttempt()) {
				// With a combo, the combo decides the contact amount and the damage is observed
				// for follow-up before being dealt.
				if (this.namikazeComboDamage != null) {
					contactDamaged = this.namikazeComboDamage.applyContact(requiredOwner.func_110124_au(), target.func_110124_au(),
							RASENGAN_CONTACT_DAMAGE,
							amount -> NamikazePrimedHandFollowUp.observeDamage(target, () -> dealRasenganDamage(target, amount, contactDamage)));
				} else {
					contactDamaged = dealRasenganDamage(target, RASENGAN_CONTACT_DAMAGE, contactDamage);
				}
			}
			// Root-and-silence for 16 ticks is only attempted when the contact damage actually
			// landed.
			if (contactDamaged) {
				CombatControlStatusSystem.tryRootAndSilenceFromAfterAcceptedHardControl(requiredOwner, target, 16, target.func_213303_ch(),
						"naruto_uzumaki_rasengan", contactDamage);
			}
			ServerPlayerEntity privateViewer = getPrivateSeveringViewer(requiredOwner);
			// Orbs of a severing-bonds NPC send their shake only to that NPC's owning player in
			// this world; all others broadcast within 12 blocks.
			if (isPrivateSeveringOwner(requiredOwner)) {
				if (privateViewer != null)
					LavaJutsuImpactNetwork.sendImpactShakeTo(privateViewer, hit, 12.0D, 0.38F, 8,
							getVisualSeed() ^ target.func_145782_y());
			} else {
				LavaJutsuImpactNetwork.sendImpactShake(this.field_70170_p, hit, 12.0D, 0.38F, 8, getVisualSeed() ^ target.func_145782_y());
			}
			// Only the player path finishes the channel; slot 0 gives 440 ticks and any other slot
			// 880.
			if (finishPlayerChannel && requiredOwner instanceof ServerPlayerEntity) {
				int cooldown = this.slot > 0 ? RASENGAN_COOLDOWN_TICKS : RASENGAN_DIRECT_COOLDOWN_TICKS;
				JutsuCombatService.finishModernChannel((ServerPlayerEntity) requiredOwner,
						requireRequirementId(this.requirementId, "Rasengan impact cooldown"), this.slot, cooldown);
			}
			// The cast helper stops tracking this orb as held before it enters IMPACT.
			UzumakiJutsuCastHelper.clearRasengan(requiredOwner, this);
			setState(STATE_IMPACT);
			return true;
		}

		/**
		 * Same as cancelImmediately; neither applies a cooldown.
		 */
		public void forceRemoveNoCooldown() {
			cancelImmediately();
		}

		/**
		 * Server-side and idempotent: returns at once on the client or if already removed. Drops
		 * the combo, lifts root-and-silence this owner put on the target during IMPACT, detaches
		 * from the cast helper, then removes.
		 */
		public void cancelImmediately() {
			if (this.field_70170_p == null || this.field_70170_p.field_72995_K || this.field_70128_L)
				return;
			this.namikazeComboDamage = null;
			if (getState() == STATE_IMPACT && this.ownerUuid != null) {
				LivingEntity target = getTargetLiving();
				if (target != null) {
					CombatControlStatusSystem.clearRootAndSilenceFrom(target, this.ownerUuid, "naruto_uzumaki_rasengan");
				}
			}
			LivingEntity owner = getOwnerLiving();
			if (owner != null)
				UzumakiJutsuCastHelper.clearRasengan(owner, this);
			func_70106_y();
		}

		/**
		 * Finished means past the point of use: IMPACT, DISSOLVE or removed.
		 */
		public boolean isFinished() {
			return getState() == STATE_IMPACT || getState() == STATE_DISSOLVE || this.field_70128_L;
		}

		public boolean isArmed() {
			return getState() == STATE_ARMED;
		}

		public boolean isLunging() {
			return getState() == STATE_LUNGING;
		}

		/**
		 * While ARMED or LUNGING, the player's melee input belongs to the orb.
		 */
		public boolean consumesPlayerMeleeInput() {
			return isArmed() || isLunging();
		}

		public int getState() {
			return this.field_70180_af.func_187225_a(STATE);
		}

		public int getOwnerEntityId() {
			return this.field_70180_af.func_187225_a(OWNER_ID);
		}

		public int getVisualSeed() {
			return this.field_70180_af.func_187225_a(VISUAL_SEED);
		}

		public int getVisualTargetId() {
			return this.field_70180_af.func_187225_a(TARGET_ID);
		}

		/**
		 * Charge fraction over 60 ticks including partial ticks, e.g. 30 ticks gives 0.5; any
		 * state past charging reports 1.
		 */
		public float getChargeProgress(float partialTicks) {
			if (getState() != STATE_CHARGING)
				return 1.0F;
			return MathHelper.func_76131_a(getPhaseAge(partialTicks) / RASENGAN_CHARGE_TICKS, 0.0F, 1.0F);
		}

		/**
		 * Outside IMPACT, DISSOLVE reports a full hold and every earlier state 0.
		 */
		public float getImpactProgress(float partialTicks) {
			if (getState() != STATE_IMPACT)
				return getState() == STATE_DISSOLVE ? 1.0F : 0.0F;
			return MathHelper.func_76131_a(getPhaseAge(partialTicks) / RASENGAN_IMPACT_HOLD_TICKS, 0.0F, 1.0F);
		}

		public float getDissolveProgress(float partialTicks) {
			if (getState() != STATE_DISSOLVE)
				return 0.0F;
			return MathHelper.func_76131_a(getPhaseAge(partialTicks) / RASENGAN_IMPACT_DISSOLVE_TICKS, 0.0F, 1.0F);
		}

		/**
		 * Age = tick count + partial tick - phase start, floored at 0; with a stored phase start
		 * of -phaseAge, tick count t gives age t + phaseAge.
		 */
		public float getPhaseAge(float partialTicks) {
			return Math.max(0.0F, this.field_70173_aa + partialTicks - this.phaseStartTick);
		}

		/**
		 * Whole phase age for saving and spawn data: ARMED is capped at 600, and every other state
		 * must be within its own limit or this throws.
		 */
		private int getPersistedPhaseAge() {
			int state = getState();
			int age = Math.max(0, net.minecraft.util.math.MathHelper.func_76141_d(getPhaseAge(0.0F)));
			if (state == STATE_ARMED)
				return Math.min(age, 600);
			return requireRasenganPhaseAge(state, age, "Rasengan runtime phase age");
		}

		/**
		 * On the client every other STATE change restarts the phase clock, so render progress
		 * starts at zero for the new state.
		 */
		@Override
		public void func_184206_a(DataParameter<?> key) {
			super.func_184206_a(key);
			if (this.field_70170_p != null && this.field_70170_p.field_72995_K && key == STATE) {
				int synchronizedState = this.field_70180_af.func_187225_a(STATE);
				// The first state sync after spawning repeats the spawn packet's state; keep the restored phase age.
				if (this.clientIgnoresMatchingSpawnState && synchronizedState == this.clientSpawnPhaseState) {
					this.clientIgnoresMatchingSpawnState = false;
					return;
				}
				this.clientIgnoresMatchingSpawnState = false;
				this.phaseStartTick = this.field_70173_aa;
			}
		}

		/**
		 * Normalizes the synced look, falling back to +Z when it is near zero.
		 */
		public Vector3d getLookDirection() {
			return safeNormalize(new Vector3d(this.field_70180_af.func_187225_a(LOOK_X), this.field_70180_af.func_187225_a(LOOK_Y),
					this.field_70180_af.func_187225_a(LOOK_Z)), new Vector3d(0.0D, 0.0D, 1.0D));
		}

		public Vector3d getHitPosition() {
			return new Vector3d(this.field_70180_af.func_187225_a(HIT_X), this.field_70180_af.func_187225_a(HIT_Y),
					this.field_70180_af.func_187225_a(HIT_Z));
		}

		/**
		 * Impact and dissolve render at the hit point; earlier states at the owner's interpolated
		 * hand, or at the orb's own interpolated position when no living owner resolves.
		 */
		public Vector3d getRenderAnchor(float partialTicks) {
			int state = getState();
			if (state == STATE_IMPACT || state == STATE_DISSOLVE)
				return getHitPosition();
			Entity owner = getOwnerEntity();
			if (owner instanceof LivingEntity)
				return getHandCenter((LivingEntity) owner, partialTicks);
			return new Vector3d(MathHelper.func_219803_d(partialTicks, this.field_70142_S, this.func_226277_ct_()),
					MathHelper.func_219803_d(partialTicks, this.field_70137_T, this.func_226278_cu_()),
					MathHelper.func_219803_d(partialTicks, this.field_70136_U, this.func_226281_cx_()));
		}

		/**
		 * Offset from the orb's interpolated position to its render anchor, for drawing in
		 * entity-local space.
		 */
		public Vector3d getRenderLocalOffset(float partialTicks) {
			Vector3d entityPos = new Vector3d(MathHelper.func_219803_d(partialTicks, this.field_70142_S, this.func_226277_ct_()),
					MathHelper.func_219803_d(partialTicks, this.field_70137_T, this.func_226278_cu_()),
					MathHelper.func_219803_d(partialTicks, this.field_70136_U, this.func_226281_cx_()));
			return getRenderAnchor(partialTicks).func_178788_d(entityPos);
		}

		public LivingEntity getOwnerLiving() {
			Entity owner = getOwnerEntity();
			return owner instanceof LivingEntity ? (LivingEntity) owner : null;
		}

		@Nullable
		public java.util.UUID getJutsuOwnerUuid() {
			return this.ownerUuid;
		}

		/**
		 * Reads saved data strictly: a missing or wrongly typed required field throws. The owner
		 * UUID is optional here though spawn data requires it; a positive target id without a
		 * target UUID is rejected.
		 */
		@Override
		protected void func_70037_a(CompoundNBT compound) {
			this.ownerId = requireEntityId(readRequiredSavedInt(compound, "OwnerId", "Rasengan saved data"), "Rasengan saved data owner id");
			this.ownerUuid = readOptionalSavedOwnerUuid(compound);
			this.targetId = requireOptionalEntityId(readRequiredSavedInt(compound, "TargetId", "Rasengan saved data"),
					"Rasengan saved data target id");
			this.targetUuid = compound.func_186855_b("Target") ? compound.func_186857_a("Target") : null;
			if (this.targetId > 0 && this.targetUuid == null)
				throw new IllegalStateException("Rasengan saved target id is missing its target UUID.");
			this.slot = requireRasenganSlot(readRequiredSavedInt(compound, "Slot", "Rasengan saved data"), "Rasengan saved data");
			this.requirementId = requireRequirementId(readRequiredSavedString(compound, "RequirementId", "Rasengan saved data"),
					"Rasengan saved data");
			this.burstApplied = readRequiredSavedBoolean(compound, "BurstApplied", "Rasengan saved data");
			// An absent NpcAutoImpact flag reads as false.
			this.npcAutoImpact = compound.func_150297_b("NpcAutoImpact", TAG_BYTE) && compound.func_74767_n("NpcAutoImpact");
			// LungeAge defaults to 0 when absent and must lie in 0 to 6.
			this.lungeAge = requireBoundedInt(readOptionalSavedWholeInt(compound, "LungeAge", 0, "Rasengan saved data"), 0,
					RASENGAN_LUNGE_TICKS, "Rasengan saved data lunge age");
			int state = requireRasenganState(readRequiredSavedInt(compound, "State", "Rasengan saved data"), "Rasengan saved data");
			// A combo is only restored for a non-NPC IMPACT orb of the named requirement whose
			// burst has not run, with both UUIDs known and the saved flag set.
			this.namikazeComboDamage = state == STATE_IMPACT && !this.burstApplied && !this.npcAutoImpact && this.ownerUuid != null
					&& this.targetUuid != null && "naruto_uzumaki_rasengan".equals(this.requirementId)
					&& compound.func_150297_b("NamikazeComboBurst", TAG_BYTE) && compound.func_74767_n("NamikazeComboBurst")
							? NamikazeComboDamage.restorePendingBurst(this.ownerUuid, this.targetUuid)
							: null;
			// Lunging, impacting and NPC orbs all resolve their target by UUID, so they cannot
			// load without one.
			if ((state == STATE_LUNGING || state == STATE_IMPACT || this.npcAutoImpact) && this.targetUuid == null) {
				throw new IllegalStateException("Tracked Rasengan saved data is missing its target UUID.");
			}
			// PhaseStartTick must exist and be non-negative, but its value is discarded; the age
			// comes from PhaseAge, which defaults to 0.
			requireNonNegativeInt(readRequiredSavedInt(compound, "PhaseStartTick", "Rasengan saved data"),
					"Rasengan saved data legacy phase start tick");
			int phaseAge = requireRasenganPhaseAge(state, readOptionalSavedWholeInt(compound, "PhaseAge", 0, "Rasengan saved data"),
					"Rasengan saved data phase age");
			// The step count and phase age advance together during a lunge, so the loader requires
			// them to match.
			if (state == STATE_LUNGING && this.lungeAge != phaseAge)
				throw new IllegalStateException("Tracked Rasengan saved lunge age does not match its phase age.");
			this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
			this.field_70180_af.func_187227_b(TARGET_ID, this.targetId);
			this.field_70180_af.func_187227_b(TARGET_UUID, java.util.Optional.ofNullable(this.targetUuid));
			this.field_70180_af.func_187227_b(STATE, state);
			// A negative phase start makes getPhaseAge continue from the saved age.
			this.phaseStartTick = -phaseAge;
			this.field_70180_af.func_187227_b(VISUAL_SEED, readRequiredSavedInt(compound, "VisualSeed", "Rasengan saved data"));
			setHitPosition(readRequiredSavedVector(compound, "Hit", "Rasengan saved data"));
			updateLook(requireDirection(readRequiredSavedVector(compound, "Look", "Rasengan saved data"),
					"Rasengan saved data look direction"));
		}

		/**
		 * Writes the owner UUID only when known; PhaseStartTick is clamped to 0 or more so the
		 * reader's non-negative check passes.
		 */
		@Override
		protected void func_213281_b(CompoundNBT compound) {
			compound.func_74768_a("OwnerId", this.ownerId);
			if (this.ownerUuid != null)
				compound.func_186854_a("Owner", this.ownerUuid);
			compound.func_74768_a("TargetId", this.targetId);
			if (this.targetUuid != null)
				compound.func_186854_a("Target", this.targetUuid);
			compound.func_74768_a("Slot", this.slot);
			compound.func_74778_a("RequirementId", requireRequirementId(this.requirementId, "Rasengan saved data"));
			compound.func_74757_a("BurstApplied", this.burstApplied);
			// The combo flag is written only when a combo burst is still pending in IMPACT, the
			// one case the reader restores.
			compound.func_74757_a("NamikazeComboBurst",
					getState() == STATE_IMPACT && !this.burstApplied && this.namikazeComboDamage != null
							&& this.namikazeComboDamage.hasPendingBurst());
			compound.func_74757_a("NpcAutoImpact", this.npcAutoImpact);
			compound.func_74768_a("LungeAge", this.lungeAge);
			compound.func_74768_a("State", getState());
			compound.func_74768_a("PhaseStartTick", Math.max(0, this.phaseStartTick));
			compound.func_74768_a("PhaseAge", getPersistedPhaseAge());
			compound.func_74768_a("VisualSeed", getVisualSeed());
			compound.func_74776_a("HitX", this.field_70180_af.func_187225_a(HIT_X));
			compound.func_74776_a("HitY", this.field_70180_af.func_187225_a(HIT_Y));
			compound.func_74776_a("HitZ", this.field_70180_af.func_187225_a(HIT_Z));
			compound.func_74776_a("LookX", this.field_70180_af.func_187225_a(LOOK_X));
			compound.func_74776_a("LookY", this.field_70180_af.func_187225_a(LOOK_Y));
			compound.func_74776_a("LookZ", this.field_70180_af.func_187225_a(LOOK_Z));
		}

		/**
		 * Field order must match readSpawnData exactly. The owner-present flag is always true
		 * because a missing owner UUID throws first.
		 */
		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			java.util.UUID owner = requireOwnerUuid(this.ownerUuid, "Rasengan spawn data");
			buffer.func_150787_b(this.ownerId);
			buffer.writeBoolean(true);
			buffer.func_179252_a(owner);
			buffer.func_150787_b(this.targetId);
			buffer.writeBoolean(this.targetUuid != null);
			if (this.targetUuid != null)
				buffer.func_179252_a(this.targetUuid);
			buffer.func_150787_b(this.slot);
			buffer.func_211400_a(requireRequirementId(this.requirementId, "Rasengan spawn data"), REQUIREMENT_ID_PACKET_MAX_LENGTH);
			buffer.func_150787_b(getState());
			buffer.func_150787_b(getPersistedPhaseAge());
			buffer.func_150787_b(getVisualSeed());
			buffer.writeFloat(this.field_70180_af.func_187225_a(HIT_X));
			buffer.writeFloat(this.field_70180_af.func_187225_a(HIT_Y));
			buffer.writeFloat(this.field_70180_af.func_187225_a(HIT_Z));
			buffer.writeFloat(this.field_70180_af.func_187225_a(LOOK_X));
			buffer.writeFloat(this.field_70180_af.func_187225_a(LOOK_Y));
			buffer.writeFloat(this.field_70180_af.func_187225_a(LOOK_Z));
		}

		/**
		 * Mirrors writeSpawnData field for field, validating ids, slot, requirement id, state and
		 * phase age, and rejects any trailing bytes.
		 */
		@Override
		public void readSpawnData(PacketBuffer buffer) {
			this.ownerId = requireEntityId(buffer.func_150792_a(), "Rasengan spawn data owner id");
			this.ownerUuid = readRequiredOwnerUuid(buffer, "Rasengan spawn data");
			this.targetId = requireOptionalEntityId(buffer.func_150792_a(), "Rasengan spawn data target id");
			this.targetUuid = buffer.readBoolean() ? buffer.func_179253_g() : null;
			if (this.targetId > 0 && this.targetUuid == null)
				throw new IllegalStateException("Rasengan spawn target id is missing its target UUID.");
			this.slot = requireRasenganSlot(buffer.func_150792_a(), "Rasengan spawn data");
			this.requirementId = requireRequirementId(buffer.func_150789_c(REQUIREMENT_ID_PACKET_MAX_LENGTH), "Rasengan spawn data");
			this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
			this.field_70180_af.func_187227_b(TARGET_ID, this.targetId);
			this.field_70180_af.func_187227_b(TARGET_UUID, java.util.Optional.ofNullable(this.targetUuid));
			int state = requireRasenganState(buffer.func_150792_a(), "Rasengan spawn data");
			int phaseAge = requireRasenganPhaseAge(state, buffer.func_150792_a(), "Rasengan spawn data phase age");
			if ((state == STATE_LUNGING || state == STATE_IMPACT) && this.targetUuid == null)
				throw new IllegalStateException("Tracked Rasengan spawn data is missing its target UUID.");
			this.field_70180_af.func_187227_b(STATE, state);
			this.phaseStartTick = -phaseAge;
			// Marks the spawn state on the client so the first matching STATE sync keeps the
			// restored phase age.
			if (this.field_70170_p != null && this.field_70170_p.field_72995_K) {
				this.clientSpawnPhaseState = state;
				this.clientIgnoresMatchingSpawnState = true;
			}
			this.field_70180_af.func_187227_b(VISUAL_SEED, buffer.func_150792_a());
			setHitPosition(requireFiniteVector(new Vector3d(buffer.readFloat(), buffer.readFloat(), buffer.readFloat()),
					"Rasengan spawn data hit position"));
			updateLook(requireDirection(new Vector3d(buffer.readFloat(), buffer.readFloat(), buffer.readFloat()),
					"Rasengan spawn data look direction"));
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Rasengan spawn data");
		}

		/**
		 * Not collidable and not pushable, so the orb never blocks or shoves entities.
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
		 * Forge spawn packet, needed for writeSpawnData and readSpawnData to run.
		 */
		@Override
		public IPacket<?> func_213297_N() {
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		/**
		 * Render box grown by 3 so the orb still draws when its anchor sits at the hand rather
		 * than the entity position.
		 */
		@Override
		public AxisAlignedBB func_184177_bl() {
			return this.func_174813_aQ().func_186662_g(3.0D);
		}

		/**
		 * Renders within 96 blocks; the distance passed in is squared.
		 */
		@Override
		public boolean func_70112_a(double distance) {
			return distance < 96.0D * 96.0D;
		}

		/**
		 * Every state change restarts the phase clock; the STATE sync makes the client restart its
		 * own clock too.
		 */
		private void setState(int state) {
			this.field_70180_af.func_187227_b(STATE, state);
			this.phaseStartTick = this.field_70173_aa;
		}

		/**
		 * Places the orb at the hand using the owner's current position (partial tick 1).
		 */
		private void setPositionToHand(LivingEntity owner) {
			Vector3d hand = getHandCenter(owner, 1.0F);
			func_70107_b(hand.field_72450_a, hand.field_72448_b, hand.field_72449_c);
		}

		private void setHitPosition(Vector3d hit) {
			this.field_70180_af.func_187227_b(HIT_X, (float) hit.field_72450_a);
			this.field_70180_af.func_187227_b(HIT_Y, (float) hit.field_72448_b);
			this.field_70180_af.func_187227_b(HIT_Z, (float) hit.field_72449_c);
		}

		/**
		 * Keeps an NPC orb on its target; returns false after removing the orb. A rooted or
		 * silenced owner also stops its navigation and motion first.
		 */
		private boolean maintainNpcRasenganTarget(LivingEntity owner, int state) {
			if (CombatControlStatusSystem.isMovementRooted(owner) || CombatControlStatusSystem.isJutsuSilenced(owner)) {
				if (owner instanceof MobEntity)
					((MobEntity) owner).func_70661_as().func_75499_g();
				owner.func_213317_d(Vector3d.field_186680_a);
				forceRemoveNoCooldown();
				return false;
			}
			LivingEntity target = getTargetLiving();
			// The target must still resolve, live, be valid and be allowed by the severing-bonds
			// rule.
			if (target == null || !target.func_70089_S() || !isValidTarget(owner, target)
					|| !isAuthorizedNpcAutoImpact(owner, target)) {
				forceRemoveNoCooldown();
				return false;
			}
			// Target beyond 18 blocks (compared squared, 324) ends the cast.
			if (owner.func_70068_e(target) > NPC_RASENGAN_LOST_TARGET_RANGE * NPC_RASENGAN_LOST_TARGET_RANGE) {
				forceRemoveNoCooldown();
				return false;
			}
			// Gives up after more than 54 ARMED ticks without contact.
			if (state == STATE_ARMED && getPhaseAge(0.0F) > NPC_RASENGAN_MAX_ARMED_TICKS) {
				forceRemoveNoCooldown();
				return false;
			}
			pursueNpcRasenganTarget(owner, target, state);
			return true;
		}

		/**
		 * Faces the target and paths toward it, faster while ARMED (1.34) than while charging
		 * (1.15); stops pathing once the hand reaches it. Non-mob owners are not steered.
		 */
		private void pursueNpcRasenganTarget(LivingEntity owner, LivingEntity target, int state) {
			if (owner instanceof MobEntity) {
				MobEntity mob = (MobEntity) owner;
				mob.func_70625_a(target, 45.0F, 45.0F);
				mob.func_70671_ap().func_75651_a(target, 45.0F, 45.0F);
				if (!hasNpcRasenganContact(owner, target))
					mob.func_70661_as().func_75497_a(target, state == STATE_ARMED ? 1.34D : 1.15D);
				else
					mob.func_70661_as().func_75499_g();
			}
		}

		/**
		 * Contact requires line of sight, then either the hand inside the target box grown by 0.88
		 * sideways and 0.6336 vertically, or the hand within a sphere at 56% of target height.
		 * Sphere radius is 0.88 + max(0.22, width * 0.34); width 0.6 gives 0.204, raised to 0.22,
		 * so 1.10.
		 */
		private boolean hasNpcRasenganContact(LivingEntity owner, LivingEntity target) {
			if (!AimedTargetingSupport.hasLineOfSight(owner, target))
				return false;
			Vector3d hand = getHandCenter(owner, 1.0F);
			AxisAlignedBB contactBox = target.func_174813_aQ().func_72314_b(NPC_RASENGAN_CONTACT_RADIUS, 0.6335999999999999D,
					NPC_RASENGAN_CONTACT_RADIUS);
			if (contactBox.func_72318_a(hand))
				return true;
			Vector3d centerMass = target.func_213303_ch().func_72441_c(0.0D, target.func_213302_cg() * 0.56F, 0.0D);
			double radius = NPC_RASENGAN_CONTACT_RADIUS + Math.max(0.22D, target.func_213311_cf() * 0.34F);
			return hand.func_72436_e(centerMass) <= radius * radius;
		}

		/**
		 * Stores a normalized look, +Z when the input is near zero.
		 */
		private void updateLook(Vector3d look) {
			Vector3d safe = safeNormalize(look, new Vector3d(0.0D, 0.0D, 1.0D));
			this.field_70180_af.func_187227_b(LOOK_X, (float) safe.field_72450_a);
			this.field_70180_af.func_187227_b(LOOK_Y, (float) safe.field_72448_b);
			this.field_70180_af.func_187227_b(LOOK_Z, (float) safe.field_72449_c);
		}

		/**
		 * Builds the damage source from the owner as currently resolved; a missing owner yields a
		 * null source, which makes the other overload remove the orb.
		 */
		private boolean dealRasenganDamage(LivingEntity target, float amount) {
			LivingEntity owner = getOwnerLiving();
			return dealRasenganDamage(target, amount, owner == null ? null : ElementalJutsuDamage.uzumakiRasengan(owner));
		}

		/**
		 * Returns false without damage for a dead or null target or a non-positive amount; a
		 * missing owner or source removes the orb.
		 */
		private boolean dealRasenganDamage(LivingEntity target, float amount, DamageSource damage) {
			if (target == null || amount <= 0.0F || !target.func_70089_S())
				return false;
			LivingEntity owner = getOwnerLiving();
			if (owner == null || !owner.func_70089_S() || damage == null) {
				func_70106_y();
				return false;
			}
			// Hurt-resistant time is zeroed so contact and burst, 16 ticks apart, both land; it is
			// restored when the attack fails so a miss leaves the target unchanged.
			int previousHurtResistantTime = target.field_70172_ad;
			target.field_70172_ad = 0;
			boolean damaged = ShinobiDamageFeedbackAttribution.attack(owner, target, damage, amount);
			if (!damaged)
				target.field_70172_ad = previousHurtResistantTime;
			return damaged;
		}

		/**
		 * Runs the burst once. Returns false only after removing the orb: a dead target cancels
		 * (lifting control), a dead owner just removes, and failed authorization or combo checks
		 * cancel.
		 */
		private boolean applyBurstAndLaunch() {
			LivingEntity target = getTargetLiving();
			if (target == null || !target.func_70089_S()) {
				forceRemoveNoCooldown();
				return false;
			}
			LivingEntity owner = getOwnerLiving();
			if (owner == null || !owner.func_70089_S()) {
				func_70106_y();
				return false;
			}
			if (!isAuthorizedNpcAutoImpact(owner, target)) {
				forceRemoveNoCooldown();
				return false;
			}
			// The combo is detached before use so it can apply at most once even if this path
			// fails.
			NamikazeComboDamage combo = this.namikazeComboDamage;
			this.namikazeComboDamage = null;
			if (combo != null && (!(owner instanceof ServerPlayerEntity) || owner.field_70170_p != this.field_70170_p
					|| target.field_70170_p != this.field_70170_p
					|| !FlyingThunderGodKunaiCastHelper.isOwnerStillAuthorized((ServerPlayerEntity) owner)
					|| !FlyingThunderGodKunaiCastHelper.isUsableTarget(owner, target))) {
				forceRemoveNoCooldown();
				return false;
			}
			// Burst of 84.375 dealt directly or through the combo, which may change the amount.
			boolean burstDamaged = combo == null ? dealRasenganDamage(target, RASENGAN_BURST_DAMAGE)
					: combo.applyBurst(owner.func_110124_au(), target.func_110124_au(), RASENGAN_BURST_DAMAGE,
							amount -> NamikazePrimedHandFollowUp.observeDamage(target, () -> dealRasenganDamage(target, amount)));
			// Knockback is horizontal from owner to target, falling back to the horizontal look,
			// then to +Z.
			Vector3d direction = target.func_213303_ch().func_178788_d(owner.func_213303_ch());
			direction = safeNormalize(new Vector3d(direction.field_72450_a, 0.0D, direction.field_72449_c),
					safeNormalize(new Vector3d(getLookDirection().field_72450_a, 0.0D, getLookDirection().field_72449_c),
							new Vector3d(0.0D, 0.0D, 1.0D)));
			// The burst visual plays whether or not the damage landed.
			spawnRasenganWhirlpoolBurst(direction);
			// Launch only after landed damage: 2.35 along the horizontal direction, and upward
			// speed of at least 0.46 while keeping any larger current upward motion.
			if (burstDamaged) {
				target.func_213293_j(direction.field_72450_a * RASENGAN_KNOCKBACK_HORIZONTAL,
						Math.max(target.func_213322_ci().field_72448_b, RASENGAN_KNOCKBACK_VERTICAL),
						direction.field_72449_c * RASENGAN_KNOCKBACK_HORIZONTAL);
				target.field_70133_I = true;
				target.field_70143_R = 0.0F;
			}
			return true;
		}

		/**
		 * Always true except for an NPC auto-impact cast by a severing-bonds NPC actor, which may
		 * only hit targets the clan mission system allows.
		 */
		private boolean isAuthorizedNpcAutoImpact(LivingEntity owner, LivingEntity target) {
			return !this.npcAutoImpact || !(owner instanceof ShinobiNpcEntity.CustomEntity)
					|| !ClanMissionSystem.isSeveringBondsActor((ShinobiNpcEntity.CustomEntity) owner)
					|| ClanMissionSystem.canAffect(owner, target);
		}

		/**
		 * Sends the burst visual from the hit point, aimed along the knockback direction tilted up
		 * by 0.22 before normalizing; private to the owning player for severing-bonds NPCs,
		 * otherwise broadcast within 96 blocks.
		 */
		private void spawnRasenganWhirlpoolBurst(Vector3d direction) {
			if (!(this.field_70170_p instanceof ServerWorld))
				return;
			ServerWorld serverWorld = (ServerWorld) this.field_70170_p;
			Vector3d hit = getHitPosition();
			Vector3d forward = safeNormalize(direction.func_72441_c(0.0D, 0.22D, 0.0D),
					safeNormalize(getLookDirection(), new Vector3d(0.0D, 0.0D, 1.0D)));
			LivingEntity owner = getOwnerLiving();
			ServerPlayerEntity privateViewer = getPrivateSeveringViewer(owner);
			if (isPrivateSeveringOwner(owner)) {
				if (privateViewer != null)
					JutsuVisualBurstNetwork.sendTo(privateViewer, 15, hit, forward, 1.0F,
							0, getVisualSeed());
			} else {
				JutsuVisualBurstNetwork.send(serverWorld, 15, hit, forward, 1.0F, 0,
						getVisualSeed(), 96.0D);
			}
		}

		private boolean isPrivateSeveringOwner(@Nullable LivingEntity owner) {
			return owner instanceof ShinobiNpcEntity.CustomEntity
					&& ClanMissionSystem.isSeveringBondsActor((ShinobiNpcEntity.CustomEntity) owner);
		}

		/**
		 * The owning player of a severing-bonds NPC, found by UUID and only when in this world;
		 * null otherwise.
		 */
		@Nullable
		private ServerPlayerEntity getPrivateSeveringViewer(@Nullable LivingEntity owner) {
			if (!isPrivateSeveringOwner(owner) || !(this.field_70170_p instanceof ServerWorld))
				return null;
			java.util.UUID viewerId = ((ShinobiNpcEntity.CustomEntity) owner).getOwnerUUID();
			ServerPlayerEntity viewer = viewerId == null ? null
					: ((ServerWorld) this.field_70170_p).func_73046_m().func_184103_al().func_177451_a(viewerId);
			return viewer != null && viewer.field_70170_p == this.field_70170_p ? viewer : null;
		}

		/**
		 * Resolves the target: takes the synced id, fills the UUID from synced data when unset,
		 * accepts the id's entity only if its UUID matches, and on the server falls back to a UUID
		 * lookup that re-syncs the id.
		 */
		private LivingEntity getTargetLiving() {
			if (this.field_70170_p == null)
				return null;
			int syncedTargetId = this.field_70180_af.func_187225_a(TARGET_ID);
			if (syncedTargetId != this.targetId)
				this.targetId = syncedTargetId;
			java.util.UUID expectedTarget = this.targetUuid;
			if (expectedTarget == null) {
				expectedTarget = this.field_70180_af.func_187225_a(TARGET_UUID).orElse(null);
				this.targetUuid = expectedTarget;
			}
			Entity byId = this.targetId <= 0 ? null : this.field_70170_p.func_73045_a(this.targetId);
			if (byId instanceof LivingEntity && expectedTarget != null && expectedTarget.equals(byId.func_110124_au()))
				return (LivingEntity) byId;
			if (!this.field_70170_p.field_72995_K && this.field_70170_p instanceof ServerWorld && this.targetUuid != null) {
				Entity byUuid = ((ServerWorld) this.field_70170_p).func_217461_a(this.targetUuid);
				if (byUuid instanceof LivingEntity) {
					this.targetId = byUuid.func_145782_y();
					this.field_70180_af.func_187227_b(TARGET_ID, this.targetId);
					return (LivingEntity) byUuid;
				}
			}
			return null;
		}

		/**
		 * Resolves the owner and re-syncs its current entity id so the client looks up the right
		 * entity.
		 */
		private Entity getOwnerEntity() {
			Entity owner = resolveOwnerEntity(this.field_70170_p, this.ownerId, this.ownerUuid);
			if (owner != null) {
				this.ownerId = owner.func_145782_y();
				this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
			}
			return owner;
		}
	}

	/**
	 * Short visual for a heal transfer, run on the server. PRIMED is removed on its next tick;
	 * TRANSFER sits at the midpoint between caster and target chests for 16 ticks; FIZZLE follows
	 * the owner's chest for 12 ticks. Its phase start is kept in a synced parameter.
	 */
	public static class HealBiteTransferEntity extends Entity implements IEntityAdditionalSpawnData {
		public static final int STATE_PRIMED = 0;
		public static final int STATE_TRANSFER = 1;
		public static final int STATE_FIZZLE = 2;

		private static final DataParameter<Integer> OWNER_ID = EntityDataManager.func_187226_a(HealBiteTransferEntity.class,
				DataSerializers.field_187192_b);
		private static final DataParameter<Integer> TARGET_ID = EntityDataManager.func_187226_a(HealBiteTransferEntity.class,
				DataSerializers.field_187192_b);
		private static final DataParameter<Integer> STATE = EntityDataManager.func_187226_a(HealBiteTransferEntity.class,
				DataSerializers.field_187192_b);
		/**
		 * Phase start tick is synced so the client reads the same reference value the server set.
		 */
		private static final DataParameter<Integer> PHASE_START_TICK = EntityDataManager.func_187226_a(HealBiteTransferEntity.class,
				DataSerializers.field_187192_b);
		private static final DataParameter<Integer> VISUAL_SEED = EntityDataManager.func_187226_a(HealBiteTransferEntity.class,
				DataSerializers.field_187192_b);

		private java.util.UUID ownerUuid;
		private int ownerId = -1;
		private int targetId = -1;
		/**
		 * Slot -1 marks a passive transfer; otherwise it must be a normal combat slot.
		 */
		private int slot;
		private String requirementId;

		public HealBiteTransferEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(HEAL_BITE_TRANSFER, world);
		}

		public HealBiteTransferEntity(EntityType<? extends HealBiteTransferEntity> type, World world) {
			super(type, world);
			this.field_70145_X = true;
			this.field_70158_ak = true;
			this.func_189654_d(true);
		}

		/**
		 * Passive transfer skips priming: sets slot -1 and the fixed requirement id, seeds visuals
		 * (id * 51437 + tick * 43), then runs completeTransfer at once.
		 */
		public void configurePassiveTransfer(ServerPlayerEntity owner, LivingEntity target) {
			ServerPlayerEntity requiredOwner = requirePlayerOwner(owner, "Heal Bite passive transfer");
			this.slot = -1;
			this.requirementId = "red_hair_uzumaki_heal_bite";
			this.field_70180_af.func_187227_b(VISUAL_SEED, requiredOwner.func_145782_y() * 51437 + requiredOwner.field_70173_aa * 43);
			completeTransfer(requiredOwner, target);
		}

		/**
		 * Defaults: no owner or target, PRIMED, phase start 0, zero seed.
		 */
		@Override
		protected void func_70088_a() {
			this.field_70180_af.func_187214_a(OWNER_ID, -1);
			this.field_70180_af.func_187214_a(TARGET_ID, -1);
			this.field_70180_af.func_187214_a(STATE, STATE_PRIMED);
			this.field_70180_af.func_187214_a(PHASE_START_TICK, 0);
			this.field_70180_af.func_187214_a(VISUAL_SEED, 0);
		}

		@Override
		public void func_70071_h_() {
			super.func_70071_h_();
			this.field_70145_X = true;
			this.func_189654_d(true);
			this.field_70143_R = 0.0F;
			if (this.field_70170_p.field_72995_K)
				return;
			int state = getState();
			// PRIMED is never kept on the server; an entity still primed on its next tick is
			// removed.
			if (state == STATE_PRIMED) {
				forceRemoveNoCooldown();
			} else if (state == STATE_TRANSFER) {
				// TRANSFER keeps the entity at the current midpoint so its render box follows both
				// chests.
				setPositionToAnchor(getRenderMidpoint(1.0F));
				if (getPhaseAge(0.0F) >= HEAL_BITE_TRANSFER_TICKS)
					func_70106_y();
			} else if (state == STATE_FIZZLE) {
				// FIZZLE follows the owner's chest only while the owner lives; otherwise it stays
				// put until it expires.
				LivingEntity owner = getOwnerLiving();
				if (owner != null && owner.func_70089_S())
					setPositionToAnchor(getChestCenter(owner, 1.0F));
				if (getPhaseAge(0.0F) >= HEAL_BITE_FIZZLE_TICKS)
					func_70106_y();
			}
		}

		/**
		 * Client calls do nothing and a null owner throws; a null target returns silently, leaving
		 * the entity PRIMED so the next tick removes it. Otherwise ids are set and synced, the
		 * entity moves to the chest midpoint, the transfer sound plays and TRANSFER begins.
		 */
		public void completeTransfer(ServerPlayerEntity owner, LivingEntity target) {
			if (this.field_70170_p.field_72995_K)
				return;
			ServerPlayerEntity requiredOwner = requirePlayerOwner(owner, "Heal Bite transfer");
			if (target == null)
				return;
			this.ownerId = requiredOwner.func_145782_y();
			this.ownerUuid = requiredOwner.func_110124_au();
			this.targetId = target.func_145782_y();
			this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
			this.field_70180_af.func_187227_b(TARGET_ID, this.targetId);
			setPositionToAnchor(midpoint(getChestCenter(requiredOwner, 1.0F), getChestCenter(target, 1.0F)));
			playTransferSound(requiredOwner, target);
			setState(STATE_TRANSFER);
		}

		/**
		 * Detaches from the cast helper when the owner resolves, then removes; no cooldown is
		 * applied.
		 */
		public void forceRemoveNoCooldown() {
			LivingEntity owner = getOwnerLiving();
			if (owner != null)
				UzumakiJutsuCastHelper.clearHealBite(owner, this);
			func_70106_y();
		}

		public boolean isPrimed() {
			return getState() == STATE_PRIMED && !this.field_70128_L;
		}

		/**
		 * Both TRANSFER and FIZZLE count as finished, as does removal.
		 */
		public boolean isFinished() {
			return getState() == STATE_TRANSFER || getState() == STATE_FIZZLE || this.field_70128_L;
		}

		public int getState() {
			return this.field_70180_af.func_187225_a(STATE);
		}

		public int getSlot() {
			return this.slot;
		}

		public String getRequirementId() {
			return this.requirementId;
		}

		public int getVisualSeed() {
			return this.field_70180_af.func_187225_a(VISUAL_SEED);
		}

		public java.util.UUID getJutsuOwnerUuid() {
			return this.ownerUuid;
		}

		/**
		 * Priming fraction over 100 ticks, not limited to the PRIMED state.
		 */
		public float getPrimeProgress(float partialTicks) {
			return MathHelper.func_76131_a(getPhaseAge(partialTicks) / HEAL_BITE_PRIME_TICKS, 0.0F, 1.0F);
		}

		public float getTransferProgress(float partialTicks) {
			return getState() == STATE_TRANSFER ? MathHelper.func_76131_a(getPhaseAge(partialTicks) / HEAL_BITE_TRANSFER_TICKS, 0.0F, 1.0F) : 0.0F;
		}

		public float getFizzleProgress(float partialTicks) {
			return getState() == STATE_FIZZLE ? MathHelper.func_76131_a(getPhaseAge(partialTicks) / HEAL_BITE_FIZZLE_TICKS, 0.0F, 1.0F) : 0.0F;
		}

		/**
		 * Age from the synced phase start, floored at 0.
		 */
		public float getPhaseAge(float partialTicks) {
			return Math.max(0.0F,
					this.field_70173_aa + partialTicks - this.field_70180_af.func_187225_a(PHASE_START_TICK).intValue());
		}

		/**
		 * Falls back to the entity's own interpolated position when the owner does not resolve.
		 */
		public Vector3d getCasterAnchor(float partialTicks) {
			LivingEntity owner = getOwnerLiving();
			if (owner != null)
				return getChestCenter(owner, partialTicks);
			return getInterpolatedPosition(partialTicks);
		}

		public Vector3d getTargetAnchor(float partialTicks) {
			LivingEntity target = getTargetLiving();
			if (target != null)
				return getChestCenter(target, partialTicks);
			return getInterpolatedPosition(partialTicks);
		}

		/**
		 * Only TRANSFER renders between the two chests; other states render at the caster.
		 */
		public Vector3d getRenderMidpoint(float partialTicks) {
			if (getState() == STATE_TRANSFER)
				return midpoint(getCasterAnchor(partialTicks), getTargetAnchor(partialTicks));
			return getCasterAnchor(partialTicks);
		}

		public Vector3d getRenderLocalOffset(float partialTicks) {
			return getRenderMidpoint(partialTicks).func_178788_d(getInterpolatedPosition(partialTicks));
		}

		public LivingEntity getOwnerLiving() {
			Entity owner = getOwnerEntity();
			return owner instanceof LivingEntity ? (LivingEntity) owner : null;
		}

		/**
		 * Target lookup by id only, without the UUID check the other entities use.
		 */
		public LivingEntity getTargetLiving() {
			Entity target = this.targetId > 0 && this.field_70170_p != null ? this.field_70170_p.func_73045_a(this.targetId) : null;
			return target instanceof LivingEntity ? (LivingEntity) target : null;
		}

		/**
		 * Strict read: required fields must exist with numeric or string types, state must be 0 to
		 * 2 and phase start non-negative; the owner UUID is optional.
		 */
		@Override
		protected void func_70037_a(CompoundNBT compound) {
			this.ownerId = requireEntityId(readRequiredSavedInt(compound, "OwnerId", "Heal Bite saved data"),
					"Heal Bite saved data owner id");
			this.ownerUuid = readOptionalSavedOwnerUuid(compound);
			this.targetId = requireOptionalEntityId(readRequiredSavedInt(compound, "TargetId", "Heal Bite saved data"),
					"Heal Bite saved data target id");
			this.slot = requireHealBiteSlot(readRequiredSavedInt(compound, "Slot", "Heal Bite saved data"), "Heal Bite saved data");
			this.requirementId = requireRequirementId(readRequiredSavedString(compound, "RequirementId", "Heal Bite saved data"),
					"Heal Bite saved data");
			this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
			this.field_70180_af.func_187227_b(TARGET_ID, this.targetId);
			this.field_70180_af.func_187227_b(STATE, requireHealBiteState(readRequiredSavedInt(compound, "State", "Heal Bite saved data"),
					"Heal Bite saved data"));
			this.field_70180_af.func_187227_b(PHASE_START_TICK,
					requireNonNegativeInt(readRequiredSavedInt(compound, "PhaseStartTick", "Heal Bite saved data"),
							"Heal Bite saved data phase start tick"));
			this.field_70180_af.func_187227_b(VISUAL_SEED, readRequiredSavedInt(compound, "VisualSeed", "Heal Bite saved data"));
		}

		/**
		 * No target UUID is stored; the target is kept by entity id alone.
		 */
		@Override
		protected void func_213281_b(CompoundNBT compound) {
			compound.func_74768_a("OwnerId", this.ownerId);
			if (this.ownerUuid != null)
				compound.func_186854_a("Owner", this.ownerUuid);
			compound.func_74768_a("TargetId", this.targetId);
			compound.func_74768_a("Slot", this.slot);
			compound.func_74778_a("RequirementId", requireRequirementId(this.requirementId, "Heal Bite saved data"));
			compound.func_74768_a("State", getState());
			compound.func_74768_a("PhaseStartTick", this.field_70180_af.func_187225_a(PHASE_START_TICK));
			compound.func_74768_a("VisualSeed", getVisualSeed());
		}

		/**
		 * Field order must match readSpawnData; a missing owner UUID throws before anything is
		 * written.
		 */
		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			java.util.UUID owner = requireOwnerUuid(this.ownerUuid, "Heal Bite spawn data");
			buffer.func_150787_b(this.ownerId);
			buffer.writeBoolean(true);
			buffer.func_179252_a(owner);
			buffer.func_150787_b(this.targetId);
			buffer.func_150787_b(this.slot);
			buffer.func_211400_a(requireRequirementId(this.requirementId, "Heal Bite spawn data"), REQUIREMENT_ID_PACKET_MAX_LENGTH);
			buffer.func_150787_b(getState());
			buffer.func_150787_b(this.field_70180_af.func_187225_a(PHASE_START_TICK));
			buffer.func_150787_b(getVisualSeed());
		}

		/**
		 * Mirrors writeSpawnData and rejects trailing bytes.
		 */
		@Override
		public void readSpawnData(PacketBuffer buffer) {
			this.ownerId = requireEntityId(buffer.func_150792_a(), "Heal Bite spawn data owner id");
			this.ownerUuid = readRequiredOwnerUuid(buffer, "Heal Bite spawn data");
			this.targetId = requireOptionalEntityId(buffer.func_150792_a(), "Heal Bite spawn data target id");
			this.slot = requireHealBiteSlot(buffer.func_150792_a(), "Heal Bite spawn data");
			this.requirementId = requireRequirementId(buffer.func_150789_c(REQUIREMENT_ID_PACKET_MAX_LENGTH), "Heal Bite spawn data");
			this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
			this.field_70180_af.func_187227_b(TARGET_ID, this.targetId);
			this.field_70180_af.func_187227_b(STATE, requireHealBiteState(buffer.func_150792_a(), "Heal Bite spawn data"));
			this.field_70180_af.func_187227_b(PHASE_START_TICK,
					requireNonNegativeInt(buffer.func_150792_a(), "Heal Bite spawn data phase start tick"));
			this.field_70180_af.func_187227_b(VISUAL_SEED, buffer.func_150792_a());
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Heal Bite spawn data");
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
		 * Render box grown by 8 so anchors drawn at the chests, away from the entity's own
		 * position, stay visible.
		 */
		@Override
		public AxisAlignedBB func_184177_bl() {
			return this.func_174813_aQ().func_186662_g(8.0D);
		}

		@Override
		public boolean func_70112_a(double distance) {
			return distance < 96.0D * 96.0D;
		}

		/**
		 * Writing the phase start into the synced parameter restarts the clock on both sides.
		 */
		private void setState(int state) {
			this.field_70180_af.func_187227_b(STATE, state);
			this.field_70180_af.func_187227_b(PHASE_START_TICK, this.field_70173_aa);
		}

		/**
		 * A null anchor keeps the current position.
		 */
		private void setPositionToAnchor(Vector3d anchor) {
			Vector3d safe = anchor == null ? func_213303_ch() : anchor;
			func_70107_b(safe.field_72450_a, safe.field_72448_b, safe.field_72449_c);
		}

		private Vector3d getInterpolatedPosition(float partialTicks) {
			return new Vector3d(MathHelper.func_219803_d(partialTicks, this.field_70142_S, this.func_226277_ct_()),
					MathHelper.func_219803_d(partialTicks, this.field_70137_T, this.func_226278_cu_()),
					MathHelper.func_219803_d(partialTicks, this.field_70136_U, this.func_226281_cx_()));
		}

		private void playPrimeSound(LivingEntity owner) {
			owner.field_70170_p.func_184148_a(null, owner.func_226277_ct_(), owner.func_226280_cw_(), owner.func_226281_cx_(), SoundEvents.field_190021_aL,
					SoundCategory.PLAYERS, 0.38F, 1.28F);
		}

		/**
		 * The transfer sound plays at the target's eye height.
		 */
		private void playTransferSound(LivingEntity owner, LivingEntity target) {
			target.field_70170_p.func_184148_a(null, target.func_226277_ct_(), target.func_226280_cw_(), target.func_226281_cx_(),
					SoundEvents.field_187604_bf, SoundCategory.PLAYERS, 0.55F, 1.55F);
		}

		private void playFizzleSound(LivingEntity owner) {
			owner.field_70170_p.func_184148_a(null, owner.func_226277_ct_(), owner.func_226280_cw_(), owner.func_226281_cx_(),
					SoundEvents.field_187646_bt, SoundCategory.PLAYERS, 0.32F, 1.65F);
		}

		private Entity getOwnerEntity() {
			Entity owner = resolveOwnerEntity(this.field_70170_p, this.ownerId, this.ownerUuid);
			if (owner != null) {
				this.ownerId = owner.func_145782_y();
				this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
			}
			return owner;
		}
	}

	/**
	 * Chain projectile on the server. STARTUP follows the owner's chest for 4 ticks, TRAVEL
	 * extends the end point up to 30 blocks over 8 ticks (homing on a locked target), a hit binds
	 * or fades and a block or timeout misses. MISS lasts 25 ticks and FADE 10 before removal; hits
	 * on a jinchuriki add a tether (LASSO, then SEALING) with its own 400-tick window.
	 */
	public static class UzumakiChainsEntity extends Entity implements IEntityAdditionalSpawnData {
		/**
		 * Values are range-checked as 0 to 6 on load, so new states must go at the end and update
		 * that check.
		 */
		public static final int STATE_STARTUP = 0;
		public static final int STATE_TRAVEL = 1;
		public static final int STATE_BOUND = 2;
		public static final int STATE_MISS = 3;
		public static final int STATE_FADE = 4;
		public static final int STATE_LASSO = 5;
		public static final int STATE_SEALING = 6;

		private static final DataParameter<Integer> OWNER_ID = EntityDataManager.func_187226_a(UzumakiChainsEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> TARGET_ID = EntityDataManager.func_187226_a(UzumakiChainsEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<java.util.Optional<java.util.UUID>> TARGET_UUID = EntityDataManager.func_187226_a(UzumakiChainsEntity.class,
				DataSerializers.field_187203_m);
		private static final DataParameter<Integer> STATE = EntityDataManager.func_187226_a(UzumakiChainsEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> VISUAL_SEED = EntityDataManager.func_187226_a(UzumakiChainsEntity.class, DataSerializers.field_187192_b);
		/**
		 * Chain start, end and direction are synced; the entity sits at the midpoint of start and
		 * end.
		 */
		private static final DataParameter<Float> START_X = EntityDataManager.func_187226_a(UzumakiChainsEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> START_Y = EntityDataManager.func_187226_a(UzumakiChainsEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> START_Z = EntityDataManager.func_187226_a(UzumakiChainsEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> END_X = EntityDataManager.func_187226_a(UzumakiChainsEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> END_Y = EntityDataManager.func_187226_a(UzumakiChainsEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> END_Z = EntityDataManager.func_187226_a(UzumakiChainsEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> DIR_X = EntityDataManager.func_187226_a(UzumakiChainsEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> DIR_Y = EntityDataManager.func_187226_a(UzumakiChainsEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> DIR_Z = EntityDataManager.func_187226_a(UzumakiChainsEntity.class, DataSerializers.field_187193_c);
		/**
		 * Set while a jinchuriki tether is active; LASSO and SEALING require it on load.
		 */
		private static final DataParameter<Boolean> JIN_TETHER = EntityDataManager.func_187226_a(UzumakiChainsEntity.class, DataSerializers.field_187198_h);
		/**
		 * Tether ticks already spent before the current phase, so tether progress keeps running
		 * across BOUND and LASSO.
		 */
		private static final DataParameter<Integer> TETHER_OFFSET = EntityDataManager.func_187226_a(UzumakiChainsEntity.class, DataSerializers.field_187192_b);
		/**
		 * Empty when no beast is being sealed; kept after a sealed finish so FADE can show full
		 * sealing progress.
		 */
		private static final DataParameter<String> SEALING_BEAST_ID = EntityDataManager.func_187226_a(UzumakiChainsEntity.class, DataSerializers.field_187194_d);

		private java.util.UUID ownerUuid;
		private java.util.UUID targetUuid;
		private int ownerId = -1;
		private int targetId = -1;
		private int slot;
		private String requirementId;
		private int phaseStartTick;
		private int clientSpawnPhaseState = -1;
		private boolean clientIgnoresMatchingSpawnState;
		/**
		 * Last target position and game time it was sampled, used to estimate target velocity for
		 * homing.
		 */
		private Vector3d lastTrackingPosition;
		private long lastTrackingSampleTick;
		/**
		 * Absolute game time at which the tether expires; at most 400 ticks ahead.
		 */
		private long tetherUntil;
		/**
		 * True when the binding hit was a low-health hunt hit; SEALING requires it.
		 */
		private boolean sealReady;

		public UzumakiChainsEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(UZUMAKI_CHAINS, world);
		}

		public UzumakiChainsEntity(EntityType<? extends UzumakiChainsEntity> type, World world) {
			super(type, world);
			this.field_70145_X = true;
			this.field_70158_ak = true;
			this.func_189654_d(true);
		}

		/**
		 * Player cast: the slot must be a normal combat slot and the locked target may be null, in
		 * which case the chain flies along the look.
		 */
		public void configure(ServerPlayerEntity owner, int slot, String requirementId) {
			ServerPlayerEntity requiredOwner = requirePlayerOwner(owner, "Uzumaki Chains configuration");
			LivingEntity trackingTarget = UzumakiChainsTargetingSupport.findTarget(requiredOwner);
			configureOwner(requiredOwner, requireNormalCombatSlot(slot, "Uzumaki Chains configuration"), requirementId, trackingTarget);
		}

		/**
		 * NPC cast always uses slot 0 and a required target; invalid input throws.
		 */
		public void configureNpc(LivingEntity owner, LivingEntity target, String requirementId) {
			if (!canConfigureNpcChains(owner, target))
				throw new IllegalArgumentException("NPC Uzumaki Chains requires a live visible hostile target in range.");
			configureOwner(owner, 0, requirementId, target);
		}

		/**
		 * Sets ids, slot and seed (id * 93371 + tick * 29), then places start and end together at
		 * the chain start, aimed at the target's chest or along the look. The first velocity
		 * sample is taken here so travel has a baseline; the sound plays and STARTUP begins.
		 */
		private void configureOwner(LivingEntity requiredOwner, int slot, String requirementId, @Nullable LivingEntity trackingTarget) {
			this.ownerId = requiredOwner.func_145782_y();
			this.ownerUuid = requiredOwner.func_110124_au();
			this.targetId = trackingTarget == null ? -1 : trackingTarget.func_145782_y();
			this.targetUuid = trackingTarget == null ? null : trackingTarget.func_110124_au();
			this.slot = slot;
			this.requirementId = requireRequirementId(requirementId, "Uzumaki Chains configuration");
			this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
			this.field_70180_af.func_187227_b(TARGET_ID, this.targetId);
			this.field_70180_af.func_187227_b(TARGET_UUID, java.util.Optional.ofNullable(this.targetUuid));
			this.field_70180_af.func_187227_b(VISUAL_SEED, requiredOwner.func_145782_y() * 93371 + requiredOwner.field_70173_aa * 29);
			Vector3d start = getChainsStart(requiredOwner, 1.0F);
			Vector3d look = trackingTarget == null ? safeNormalize(requiredOwner.func_70040_Z(), new Vector3d(0.0D, 0.0D, 1.0D))
					: safeNormalize(getChestCenter(trackingTarget, 1.0F).func_178788_d(start), requiredOwner.func_70040_Z());
			setStartPosition(start);
			setEndPosition(start);
			setDirection(look);
			sampleTrackingVelocity(trackingTarget);
			func_70107_b(start.field_72450_a, start.field_72448_b, start.field_72449_c);
			requiredOwner.field_70170_p.func_184148_a(null, requiredOwner.func_226277_ct_(), requiredOwner.func_226280_cw_(),
					requiredOwner.func_226281_cx_(), getUzumakiChainsSound(), SoundCategory.PLAYERS, 0.82F, 0.82F);
			setState(STATE_STARTUP);
		}

		/**
		 * Defaults: no owner or target, STARTUP, zero start and end, +Z direction, no tether,
		 * empty beast id.
		 */
		@Override
		protected void func_70088_a() {
			this.field_70180_af.func_187214_a(OWNER_ID, -1);
			this.field_70180_af.func_187214_a(TARGET_ID, -1);
			this.field_70180_af.func_187214_a(TARGET_UUID, java.util.Optional.empty());
			this.field_70180_af.func_187214_a(STATE, STATE_STARTUP);
			this.field_70180_af.func_187214_a(VISUAL_SEED, 0);
			this.field_70180_af.func_187214_a(START_X, 0.0F);
			this.field_70180_af.func_187214_a(START_Y, 0.0F);
			this.field_70180_af.func_187214_a(START_Z, 0.0F);
			this.field_70180_af.func_187214_a(END_X, 0.0F);
			this.field_70180_af.func_187214_a(END_Y, 0.0F);
			this.field_70180_af.func_187214_a(END_Z, 0.0F);
			this.field_70180_af.func_187214_a(DIR_X, 0.0F);
			this.field_70180_af.func_187214_a(DIR_Y, 0.0F);
			this.field_70180_af.func_187214_a(DIR_Z, 1.0F);
			this.field_70180_af.func_187214_a(JIN_TETHER, false);
			this.field_70180_af.func_187214_a(TETHER_OFFSET, 0);
			this.field_70180_af.func_187214_a(SEALING_BEAST_ID, "");
		}

		/**
		 * Weightless and clipping on both sides; only the server runs the state logic. A missing
		 * or dead owner cancels, and an invalid lifecycle removes the chain and detaches it from
		 * the cast helper.
		 */
		@Override
		public void func_70071_h_() {
			super.func_70071_h_();
			this.field_70145_X = true;
			this.func_189654_d(true);
			this.field_70143_R = 0.0F;
			if (this.field_70170_p.field_72995_K)
				return;
			LivingEntity owner = getOwnerLiving();
			if (owner == null || !owner.func_70089_S()) {
				forceRemoveNoCooldown();
				return;
			}
			if (JutsuProjectileLifecycle.removeIfInvalid(this, owner)) {
				UzumakiJutsuCastHelper.clearUzumakiChains(owner, this);
				return;
			}

			int state = getState();
			if (state == STATE_STARTUP) {
				Vector3d start = getChainsStart(owner, 1.0F);
				setStartPosition(start);
				setEndPosition(start);
				// A chain that had a locked target and can no longer resolve it misses instead of
				// falling back to free aim.
				boolean hadTrackingLock = this.targetUuid != null;
				LivingEntity trackingTarget = resolveTrackingTarget(owner);
				if (hadTrackingLock && trackingTarget == null) {
					missAt(owner, start);
					return;
				}
				setDirection(trackingTarget == null ? safeNormalize(owner.func_70040_Z(), new Vector3d(0.0D, 0.0D, 1.0D))
						: safeNormalize(getChestCenter(trackingTarget, 1.0F).func_178788_d(start), owner.func_70040_Z()));
				sampleTrackingVelocity(trackingTarget);
				func_70107_b(start.field_72450_a, start.field_72448_b, start.field_72449_c);
				// After 4 ticks the chain starts travelling from where startup left it.
				if (getPhaseAge(0.0F) >= UZUMAKI_CHAINS_STARTUP_TICKS)
					setState(STATE_TRAVEL);
			} else if (state == STATE_TRAVEL) {
				advanceTravel(owner);
			} else if (state == STATE_BOUND) {
				tickBound(owner);
			} else if (state == STATE_LASSO || state == STATE_SEALING) {
				tickTether(owner);
			} else if (state == STATE_MISS) {
				// MISS and FADE stay at the midpoint; false means the lifecycle check has removed
				// the chain.
				if (!setPositionToMidpoint())
					return;
				if (getPhaseAge(0.0F) >= UZUMAKI_CHAINS_MISS_STUN_TICKS)
					setState(STATE_FADE);
			} else if (state == STATE_FADE) {
				if (!setPositionToMidpoint())
					return;
				if (getPhaseAge(0.0F) >= UZUMAKI_CHAINS_FADE_TICKS)
					func_70106_y();
			}
		}

		/**
		 * One travel step. The age is read before any state change so the 8-tick timeout uses this
		 * tick's age.
		 */
		private void advanceTravel(LivingEntity owner) {
			float age = getPhaseAge(0.0F);
			boolean hadTrackingLock = this.targetUuid != null;
			LivingEntity trackingTarget = resolveTrackingTarget(owner);
			if (hadTrackingLock && trackingTarget == null) {
				missAt(owner, getEndPosition());
				return;
			}
			// With a lock the chain start follows the owner; without one it stays where it was
			// launched.
			Vector3d start = trackingTarget == null ? getStartPosition() : getChainsStart(owner, 1.0F);
			Vector3d direction = getDirection();
			Vector3d segmentStart = getEndPosition();
			// 30 / 8 = 3.75 blocks per tick.
			double speed = UZUMAKI_CHAINS_RANGE / UZUMAKI_CHAINS_TRAVEL_TICKS;
			Vector3d step = direction.func_186678_a(speed);
			// Homing bends the step toward the target's chest, leading by the sampled velocity,
			// and keeps the step length at the travel speed.
			if (trackingTarget != null) {
				step = UzumakiChainsHomingGeometry.trackingStep(segmentStart, step, getChestCenter(trackingTarget, 1.0F),
						sampleTrackingVelocity(trackingTarget), speed);
				direction = safeNormalize(step, direction);
				setStartPosition(start);
				setDirection(direction);
			}
			Vector3d desiredEnd = segmentStart.func_178787_e(step);
			Vector3d reach = desiredEnd.func_178788_d(start);
			// Caps reach at 30 blocks from the start: an end 31.75 blocks out is pulled back to
			// exactly 30 along the same line.
			if (reach.func_189985_c() > UZUMAKI_CHAINS_RANGE * UZUMAKI_CHAINS_RANGE)
				desiredEnd = start.func_178787_e(reach.func_72432_b().func_186678_a(UZUMAKI_CHAINS_RANGE));

			// An unavailable destination removes the chain without a cooldown.
			if (JutsuProjectileLifecycle.removeIfDestinationUnavailable(this, desiredEnd)) {
				UzumakiJutsuCastHelper.clearUzumakiChains(owner, this);
				return;
			}

			// Two rays: one from the chain start to the new end (the line back to the caster) and
			// one along this tick's segment.
			net.minecraft.util.math.BlockRayTraceResult tetherRay = this.field_70170_p
					.func_217299_a(new net.minecraft.util.math.RayTraceContext(start, desiredEnd,
							net.minecraft.util.math.RayTraceContext.BlockMode.COLLIDER, net.minecraft.util.math.RayTraceContext.FluidMode.NONE, this));
			net.minecraft.util.math.BlockRayTraceResult blockRay = this.field_70170_p
					.func_217299_a(new net.minecraft.util.math.RayTraceContext(segmentStart, desiredEnd,
							net.minecraft.util.math.RayTraceContext.BlockMode.COLLIDER, net.minecraft.util.math.RayTraceContext.FluidMode.NONE, this));
			boolean blockHit = blockRay != null && blockRay.func_216346_c() == net.minecraft.util.math.RayTraceResult.Type.BLOCK;
			// The line to the caster is blocked and either this segment is clear or its block hit
			// lies at or behind the segment start (dot product 0 or less), so the chain misses at
			// the obstruction nearest the caster.
			if (tetherRay != null && tetherRay.func_216346_c() == net.minecraft.util.math.RayTraceResult.Type.BLOCK && (!blockHit
					|| tetherRay.func_216347_e().func_178788_d(segmentStart).func_72430_b(desiredEnd.func_178788_d(segmentStart)) <= 0.0D)) {
				missAt(owner, tetherRay.func_216347_e());
				return;
			}
			Vector3d blockPoint = blockHit ? blockRay.func_216347_e() : desiredEnd;
			// An invalid destination removes the chain and detaches it from the helper.
			if (JutsuProjectileLifecycle.removeIfDestinationInvalid(this, segmentStart, blockPoint)) {
				UzumakiJutsuCastHelper.clearUzumakiChains(owner, this);
				return;
			}
			// A segment block hit at or behind the segment start cannot be reached by moving
			// forward, so it is a miss there.
			if (blockHit && blockPoint.func_178788_d(segmentStart).func_72430_b(desiredEnd.func_178788_d(segmentStart)) <= 0.0D) {
				missAt(owner, blockPoint);
				return;
			}
			// Squared distance to the block, or to the end when clear; entity hits farther than
			// this are ignored.
			double blockDistance = segmentStart.func_72436_e(blockPoint);
			TargetHit hit = findEntityHit(owner, segmentStart, blockPoint, blockDistance);
			if (hit != null) {
				bindTarget(owner, hit.target, hit.hitPosition);
				return;
			}
			// No entity before the block, so the chain misses at the block.
			if (blockHit) {
				missAt(owner, blockPoint);
				return;
			}

			setEndPosition(desiredEnd);
			if (!setPositionToMidpoint()) {
				UzumakiJutsuCastHelper.clearUzumakiChains(owner, this);
				return;
			}
			// Timeout: still flying after 8 travel ticks is a miss at the current end.
			if (age >= UZUMAKI_CHAINS_TRAVEL_TICKS)
				missAt(owner, desiredEnd);
		}

		/**
		 * Picks the entity whose ray hit is nearest the segment start, within maxDistanceSq plus
		 * 0.001. The search box is the segment grown by 0.85, ray hits inflate targets by 0.35,
		 * and a locked chain accepts only its locked target.
		 */
		private TargetHit findEntityHit(LivingEntity owner, Vector3d segmentStart, Vector3d segmentEnd, double maxDistanceSq) {
			AxisAlignedBB searchBox = new AxisAlignedBB(segmentStart, segmentEnd).func_186662_g(0.85D);
			List<LivingEntity> targets = MultipartCombatTargets.livingEntities(this.field_70170_p, searchBox,
					candidate -> isValidTarget(owner, candidate) && (this.targetUuid == null || this.targetUuid.equals(candidate.func_110124_au())));
			LivingEntity best = null;
			Vector3d bestHit = null;
			double bestDistance = maxDistanceSq + 1.0E-3D;
			for (LivingEntity target : targets) {
				Optional<Vector3d> hit = Optional.ofNullable(MultipartCombatTargets.rayHit(target, segmentStart, segmentEnd, 0.35D));
				if (!hit.isPresent())
					continue;
				double distance = segmentStart.func_72436_e(hit.get());
				if (distance < bestDistance) {
					bestDistance = distance;
					best = target;
					bestHit = hit.get();
				}
			}
			return best == null ? null : new TargetHit(best, bestHit == null ? segmentEnd : bestHit);
		}

		/**
		 * Validates the hit, lets a wood clone or chakra protection turn it into a miss, then
		 * deals damage. Only damage that lands binds: it roots, re-locks the target, sets the
		 * cooldown, drains chakra and enters BOUND, or FADE when the root failed.
		 */
		private void bindTarget(LivingEntity owner, LivingEntity target, Vector3d hitPosition) {
			if (target == null || !isValidTarget(owner, target) || !AimedTargetingSupport.hasLineOfSight(owner, target)) {
				missAt(owner, hitPosition);
				return;
			}
			YamatoWoodClonePassiveSystem.HardControlInterception interception = CombatControlStatusSystem
					.wouldAcquireRootAndSilenceBeforeWoodClone(owner, target, UZUMAKI_CHAINS_BIND_TICKS, "uzumaki_chains")
							? YamatoWoodClonePassiveSystem.tryInterceptDamagingJutsuHardControl(owner, target, "uzumaki_chains")
							: YamatoWoodClonePassiveSystem.HardControlInterception.NOT_APPLICABLE;
			if (interception.consumesControlAttempt()) {
				missAt(owner, hitPosition);
				return;
			}
			if (PretaChakraAbsorptionSystem.tryProtectTarget(target, owner, this.requirementId)) {
				missAt(owner, hitPosition);
				return;
			}
			DamageSource chainsDamage = ElementalJutsuDamage.uzumakiChains(owner);
			boolean jinchuriki = UzumakiChainsJinchurikiSystem.isJinchuriki(target);
			boolean sealingHit = jinchuriki && UzumakiChainsSealingSystem.isLowHealthHuntHit(owner, target);
			// Jinchuriki targets take ten times the damage, 200; a sealing hit or a target already
			// sealing takes 0.1 instead.
			float damage = UZUMAKI_CHAINS_DAMAGE * (jinchuriki ? 10.0F : 1.0F);
			if (sealingHit || UzumakiChainsSealingSystem.isSealing(target))
				damage = 0.1F;
			float healthBefore = target.func_110143_aJ();
			float absorptionBefore = target.func_110139_bj();
			boolean attackReported;
			// The damage guard is open only for this attack and closes even if it throws.
			try (UzumakiChainsSealingSystem.DamageGuard guard = UzumakiChainsSealingSystem.protectImpact(target, sealingHit)) {
				attackReported = ShinobiDamageFeedbackAttribution.attack(owner, target, chainsDamage, damage);
			}
			// Acceptance combines the reported result with a health or absorption drop measured
			// around the attack.
			boolean damageAccepted = WoodArmPullGeometry.wasDamageAccepted(attackReported,
					YamatoWoodClonePassiveSystem.didLivingDamageLand(healthBefore, absorptionBefore, target));
			if (!damageAccepted) {
				missAt(owner, hitPosition);
				return;
			}
			// Root-and-silence for 60 ticks at the target's position; its success picks BOUND or
			// FADE below.
			boolean controlAcquired = CombatControlStatusSystem.tryRootAndSilenceFromAfterAcceptedHardControl(owner, target,
					UZUMAKI_CHAINS_BIND_TICKS, target.func_213303_ch(), "uzumaki_chains", chainsDamage);

			this.targetId = target.func_145782_y();
			this.targetUuid = target.func_110124_au();
			this.field_70180_af.func_187227_b(TARGET_ID, this.targetId);
			this.field_70180_af.func_187227_b(TARGET_UUID, java.util.Optional.of(this.targetUuid));
			setStartPosition(getChainsStart(owner, 1.0F));
			Vector3d targetAnchor = getChestCenter(target, 1.0F);
			setEndPosition(targetAnchor);
			// Losing the midpoint here means the lifecycle removed the chain, so only the helper
			// is cleared.
			if (!setPositionToMidpoint()) {
				UzumakiJutsuCastHelper.clearUzumakiChains(owner, this);
				return;
			}
			// Hit cooldown 720 ticks, doubled for a jinchuriki.
			finishPlayerChannel(owner, UZUMAKI_CHAINS_HIT_COOLDOWN_TICKS, jinchuriki ? 2 : 1);
			if (jinchuriki)
				UzumakiChainsJinchurikiSystem.sealOnAcceptedHit(owner, (ServerPlayerEntity) target);
			transferTargetChakra(owner, target);
			target.field_70170_p.func_184148_a(null, target.func_226277_ct_(), target.func_226280_cw_(), target.func_226281_cx_(), getUzumakiChainsSound(),
					SoundCategory.PLAYERS, 0.92F, 0.66F);
			setState(controlAcquired ? STATE_BOUND : STATE_FADE);
			// A living jinchuriki gets a 400-tick tether from now; without the root it goes
			// straight to LASSO.
			if (jinchuriki && target.func_70089_S()) {
				this.sealReady = sealingHit;
				this.tetherUntil = this.field_70170_p.func_82737_E() + 400L;
				this.field_70180_af.func_187227_b(JIN_TETHER, true);
				this.field_70180_af.func_187227_b(TETHER_OFFSET, 0);
				if (!controlAcquired)
					setState(STATE_LASSO);
				UzumakiChainsSealingSystem.attach(this, (ServerPlayerEntity) target);
			}
		}

		/**
		 * Pins the end at the miss point (or keeps the current end for null), applies the 400-tick
		 * miss cooldown, plays the miss sound and enters MISS.
		 */
		private void missAt(LivingEntity owner, Vector3d endpoint) {
			Vector3d safeEndpoint = endpoint == null ? getEndPosition() : endpoint;
			setEndPosition(safeEndpoint);
			if (!setPositionToMidpoint()) {
				UzumakiJutsuCastHelper.clearUzumakiChains(owner, this);
				return;
			}
			finishPlayerChannel(owner, UZUMAKI_CHAINS_MISS_COOLDOWN_TICKS);
			owner.field_70170_p.func_184148_a(null, owner.func_226277_ct_(), owner.func_226280_cw_(), owner.func_226281_cx_(), getUzumakiChainsSound(),
					SoundCategory.PLAYERS, 0.68F, 1.12F);
			setState(STATE_MISS);
		}

		private void finishPlayerChannel(LivingEntity owner, int cooldownTicks) {
			finishPlayerChannel(owner, cooldownTicks, 1);
		}

		/**
		 * Estimates target velocity from the previous sample over the elapsed game ticks and
		 * stores this sample; a null target clears the history and returns zero.
		 */
		private Vector3d sampleTrackingVelocity(@Nullable LivingEntity target) {
			if (target == null) {
				this.lastTrackingPosition = null;
				return Vector3d.field_186680_a;
			}
			long now = this.field_70170_p.func_82737_E();
			Vector3d position = target.func_213303_ch();
			Vector3d velocity = NamikazeKunaiHomingGeometry.observedVelocity(this.lastTrackingPosition, position,
					now - this.lastTrackingSampleTick);
			this.lastTrackingPosition = position;
			this.lastTrackingSampleTick = now;
			return velocity;
		}

		/**
		 * Players finish through the cast helper with the multiplier; a custom NPC only has its
		 * remaining cooldown multiplied when the multiplier exceeds 1. Other owners get nothing.
		 */
		private void finishPlayerChannel(LivingEntity owner, int cooldownTicks, int cooldownMultiplier) {
			if (owner instanceof ServerPlayerEntity) {
				UzumakiJutsuCastHelper.finishUzumakiChains((ServerPlayerEntity) owner, this, cooldownTicks, cooldownMultiplier);
			} else if (cooldownMultiplier > 1 && owner instanceof ShinobiNpcEntity.CustomEntity) {
				((ShinobiNpcEntity.CustomEntity) owner).multiplyRemainingJutsuCooldown(this.requirementId, cooldownMultiplier);
			}
		}

		/**
		 * BOUND tick: a dead tether ends, protection or an invalid target lifts the root and
		 * fades, otherwise the target is pulled and the chain redrawn.
		 */
		private void tickBound(LivingEntity owner) {
			if (this.field_70180_af.func_187225_a(JIN_TETHER) && !isLiveTether()) {
				finishTether(false);
				return;
			}
			LivingEntity target = getTargetLiving();
			if (target != null && PretaChakraAbsorptionSystem.tryProtectTarget(target, owner, this.requirementId)) {
				clearBoundControl(target);
				setState(STATE_FADE);
				return;
			}
			if (target == null || !target.func_70089_S() || !isValidTarget(owner, target)) {
				clearBoundControl(target);
				setState(STATE_FADE);
				return;
			}

			// Pull uses the whole ticks spent bound.
			pullBoundTarget(owner, target, MathHelper.func_76141_d(getPhaseAge(0.0F)));
			setStartPosition(getChainsStart(owner, 1.0F));
			setEndPosition(getChestCenter(target, 1.0F));
			if (!setPositionToMidpoint())
				return;
			// At 60 ticks a tethered chain moves to LASSO; the offset records tether time already
			// used, e.g. 340 ticks left gives 400 - 340 = 60, so tether progress continues from
			// 60/400.
			if (getPhaseAge(0.0F) >= UZUMAKI_CHAINS_BIND_TICKS) {
				if (this.field_70180_af.func_187225_a(JIN_TETHER)) {
					this.field_70180_af.func_187227_b(TETHER_OFFSET, 400 - remainingTetherTicks());
					setState(STATE_LASSO);
				} else {
					setState(STATE_FADE);
				}
			}
		}

		/**
		 * LASSO and SEALING tick: ends the tether when it is no longer live, when SEALING finds
		 * the target not sealing, or when the target is protected. Otherwise it redraws and, if
		 * the midpoint check removed the chain, detaches from the sealing system.
		 */
		private void tickTether(LivingEntity owner) {
			LivingEntity target = getTargetLiving();
			if (!isLiveTether() || (getState() == STATE_SEALING && !UzumakiChainsSealingSystem.isSealing(target))
					|| target != null && PretaChakraAbsorptionSystem.tryProtectTarget(target, owner, this.requirementId)) {
				finishTether(false);
				return;
			}
			setStartPosition(getChainsStart(owner, 1.0F));
			setEndPosition(getChestCenter(target, 1.0F));
			if (!setPositionToMidpoint())
				UzumakiChainsSealingSystem.detached(this);
		}

		/**
		 * Live means: not removed, tether flag set, in BOUND, LASSO or SEALING, owner and target
		 * alive in this world, target valid, still a jinchuriki, not escaped, in sight, and either
		 * SEALING or ticks left on the tether. SEALING ignores the 400-tick window.
		 */
		public boolean isLiveTether() {
			if (this.field_70128_L || !this.field_70180_af.func_187225_a(JIN_TETHER)
					|| ((getState() != STATE_BOUND && getState() != STATE_LASSO) && getState() != STATE_SEALING))
				return false;
			LivingEntity owner = getOwnerLiving();
			LivingEntity target = getTargetLiving();
			return owner != null && owner.func_70089_S() && !owner.field_70128_L && target != null && target.func_70089_S()
					&& owner.field_70170_p == target.field_70170_p && owner.field_70170_p == this.field_70170_p && isValidTarget(owner, target)
					&& UzumakiChainsJinchurikiSystem.isJinchuriki(target)
					&& !UzumakiChainsLassoGeometry.hasEscaped(target.func_213303_ch(), owner.func_213303_ch())
					&& AimedTargetingSupport.hasLineOfSight(owner, target)
					&& (getState() == STATE_SEALING || remainingTetherTicks() > 0);
		}

		public boolean isSealReady() {
			return this.sealReady;
		}

		/**
		 * Ticks left on the tether, clamped to 0 to 400.
		 */
		public int remainingTetherTicks() {
			return (int) Math.max(0L, Math.min(400L, this.tetherUntil - this.field_70170_p.func_82737_E()));
		}

		/**
		 * Throws on an unknown beast id or a tether that is not live; otherwise records the beast
		 * and enters SEALING.
		 */
		public void beginSealing(String beastId) {
			if (!TailedBeastDefinitionRegistry.isKnownId(beastId) || !isLiveTether())
				throw new IllegalArgumentException("Invalid Chains sealing start.");
			this.field_70180_af.func_187227_b(SEALING_BEAST_ID, beastId);
			setState(STATE_SEALING);
		}

		public void finishTether(boolean sealed) {
			finishTether(sealed, true);
		}

		/**
		 * No-op once removed or already fading. Keeps the beast id on a sealed finish so FADE
		 * reports full sealing progress; then clears the tether, fades and detaches from the
		 * sealing system.
		 */
		public void finishTether(boolean sealed, boolean clearInitialControl) {
			if (this.field_70128_L || getState() == STATE_FADE)
				return;
			if (clearInitialControl)
				clearBoundControl(getTargetLiving());
			if (!sealed)
				this.field_70180_af.func_187227_b(SEALING_BEAST_ID, "");
			this.field_70180_af.func_187227_b(JIN_TETHER, false);
			setState(STATE_FADE);
			UzumakiChainsSealingSystem.detached(this);
		}

		public String getSealingBeastId() {
			return this.field_70180_af.func_187225_a(SEALING_BEAST_ID);
		}

		/**
		 * Sealing fraction over 1200 ticks; 1 once fading with a beast id kept, 0 with none.
		 */
		public float getSealingProgress(float partialTicks) {
			if (getSealingBeastId().isEmpty())
				return 0.0F;
			return getState() == STATE_FADE ? 1.0F
					: MathHelper.func_76131_a(getPhaseAge(partialTicks) / 1200.0F, 0.0F, 1.0F);
		}

		/**
		 * Tether fraction is (offset + phase age) / 400, clamped to 0 to 1.
		 */
		public float getTetherProgress(float partialTicks) {
			return MathHelper.func_76131_a((this.field_70180_af.func_187225_a(TETHER_OFFSET) + getPhaseAge(partialTicks))
					/ 400.0F, 0.0F, 1.0F);
		}

		/**
		 * Pulls only after the first tick and only while this owner's root is the one being
		 * refreshed. It does not move the target directly; it moves the root anchor toward a
		 * checked step toward the pull anchor.
		 */
		private void pullBoundTarget(LivingEntity owner, LivingEntity target, int elapsedTicks) {
			if (elapsedTicks <= 0 || !CombatControlStatusSystem.isRootAndSilenceRefreshFrom(owner, target, "uzumaki_chains"))
				return;
			Vector3d anchor = computePullAnchor(owner, target);
			if (anchor == null)
				return;
			Vector3d current = target.func_213303_ch();
			WoodArmPullGeometry.PullStep pullStep = WoodArmPullGeometry.advanceUnderFullStun(current, anchor, true, elapsedTicks,
					UZUMAKI_CHAINS_PULL_TICKS);
			if (pullStep.getResult() != WoodArmPullGeometry.PullStep.Result.PULL)
				return;
			Vector3d staged = WoodArmPullGeometry.selectSafeStagedStep(current, pullStep.getNextPosition(), anchor,
					candidate -> isPullPathSafe(target, current, candidate));
			if (staged == null)
				return;
			CombatControlStatusSystem.moveRootAndSilenceAnchorTowardFrom(owner, target, staged, "uzumaki_chains");
		}

		/**
		 * Anchor in front of the owner along the horizontal look; when the look is vertical or
		 * non-finite it uses the yaw instead. Candidates at 1.75, 2.0 and 1.5 blocks must have
		 * line of effect from the target's center and pass the position check.
		 */
		@Nullable
		private Vector3d computePullAnchor(LivingEntity owner, LivingEntity target) {
			Vector3d look = owner.func_70040_Z();
			Vector3d horizontal = new Vector3d(look.field_72450_a, 0.0D, look.field_72449_c);
			if (!ChidoriTechniqueSupport.isFinite(horizontal) || horizontal.func_189985_c() < 1.0E-6D) {
				float yaw = owner.field_70177_z * ((float) Math.PI / 180F);
				horizontal = new Vector3d(-MathHelper.func_76126_a(yaw), 0.0D, MathHelper.func_76134_b(yaw));
			}
			horizontal = ChidoriTechniqueSupport.safeNormalize(horizontal, new Vector3d(0.0D, 0.0D, 1.0D));
			// Center height is 45% of target height capped at 0.8: 1.8 tall gives 0.81, capped to
			// 0.8.
			Vector3d targetCenter = target.func_213303_ch().func_72441_c(0.0D, Math.min(0.8D, target.func_213302_cg() * 0.45D), 0.0D);
			double centerOffset = Math.min(0.8D, target.func_213302_cg() * 0.45D);
			return WoodArmPullGeometry.selectNearestSafeAnchor(owner.func_213303_ch(), horizontal, UZUMAKI_CHAINS_PULL_ANCHOR_CANDIDATES, candidate -> {
				Vector3d candidateCenter = candidate.func_72441_c(0.0D, centerOffset, 0.0D);
				return SenjuJutsuCastHelper.hasLineOfEffect(target.field_70170_p, owner, targetCenter, candidateCenter)
						&& RinneganJutsuEntities.isSafePosition(target, candidate);
			});
		}

		/**
		 * Samples the path about every 0.18 blocks, excluding the start: a 1-block move gives
		 * ceil(5.56) = 6 samples. Any failing sample rejects the step.
		 */
		private boolean isPullPathSafe(LivingEntity target, Vector3d start, Vector3d end) {
			Vector3d delta = end.func_178788_d(start);
			int samples = Math.max(1,
					net.minecraft.util.math.MathHelper.func_76143_f(Math.sqrt(delta.func_189985_c()) / 0.18D));
			for (int sample = 1; sample <= samples; sample++) {
				Vector3d position = start.func_178787_e(delta.func_186678_a(sample / (double) samples));
				if (!RinneganJutsuEntities.isSafePosition(target, position))
					return false;
			}
			return true;
		}

		/**
		 * Lifts only the root-and-silence this owner applied, and does nothing without a target or
		 * owner UUID.
		 */
		private void clearBoundControl(@Nullable LivingEntity target) {
			if (target == null || this.ownerUuid == null)
				return;
			CombatControlStatusSystem.clearRootAndSilenceFrom(target, this.ownerUuid, "uzumaki_chains");
		}

		/**
		 * Uses the registered chain sound, or a vanilla sound when it is not registered.
		 */
		private static SoundEvent getUzumakiChainsSound() {
			SoundEvent sound = ForgeRegistries.SOUND_EVENTS
					.getValue(new ResourceLocation("iceeramen", "uzumaki_chains"));
			return sound == null ? SoundEvents.field_232695_bC_ : sound;
		}

		public void forceRemoveNoCooldown() {
			cancelImmediately();
		}

		/**
		 * Server-side and idempotent. Lifts this owner's root when bound or tethered, detaches
		 * from the sealing system and the cast helper, and removes, without any cooldown.
		 */
		public void cancelImmediately() {
			if (this.field_70170_p == null || this.field_70170_p.field_72995_K || this.field_70128_L)
				return;
			if ((getState() == STATE_BOUND || this.field_70180_af.func_187225_a(JIN_TETHER)) && this.ownerUuid != null) {
				LivingEntity target = getTargetLiving();
				if (target != null) {
					CombatControlStatusSystem.clearRootAndSilenceFrom(target, this.ownerUuid, "uzumaki_chains");
				}
			}
			UzumakiChainsSealingSystem.detached(this);
			LivingEntity owner = getOwnerLiving();
			if (owner != null)
				UzumakiJutsuCastHelper.clearUzumakiChains(owner, this);
			func_70106_y();
		}

		/**
		 * Everything after TRAVEL counts as finished, so the finders only return chains that are
		 * still starting or flying.
		 */
		public boolean isFinished() {
			return getState() == STATE_BOUND || getState() == STATE_LASSO || getState() == STATE_SEALING || getState() == STATE_MISS
					|| getState() == STATE_FADE || this.field_70128_L;
		}

		public int getState() {
			return this.field_70180_af.func_187225_a(STATE);
		}

		public int getSlot() {
			return this.slot;
		}

		public String getRequirementId() {
			return this.requirementId;
		}

		public int getVisualSeed() {
			return this.field_70180_af.func_187225_a(VISUAL_SEED);
		}

		public java.util.UUID getJutsuOwnerUuid() {
			return this.ownerUuid;
		}

		public Vector3d getStartPosition() {
			return new Vector3d(this.field_70180_af.func_187225_a(START_X), this.field_70180_af.func_187225_a(START_Y),
					this.field_70180_af.func_187225_a(START_Z));
		}

		public Vector3d getEndPosition() {
			return new Vector3d(this.field_70180_af.func_187225_a(END_X), this.field_70180_af.func_187225_a(END_Y),
					this.field_70180_af.func_187225_a(END_Z));
		}

		public Vector3d getDirection() {
			return safeNormalize(new Vector3d(this.field_70180_af.func_187225_a(DIR_X), this.field_70180_af.func_187225_a(DIR_Y),
					this.field_70180_af.func_187225_a(DIR_Z)), new Vector3d(0.0D, 0.0D, 1.0D));
		}

		/**
		 * Later states report startup as complete.
		 */
		public float getStartupProgress(float partialTicks) {
			return getState() == STATE_STARTUP ? MathHelper.func_76131_a(getPhaseAge(partialTicks) / UZUMAKI_CHAINS_STARTUP_TICKS, 0.0F, 1.0F) : 1.0F;
		}

		/**
		 * STARTUP reports 0 and every state past TRAVEL reports 1.
		 */
		public float getTravelProgress(float partialTicks) {
			if (getState() != STATE_TRAVEL)
				return getState() == STATE_STARTUP ? 0.0F : 1.0F;
			return MathHelper.func_76131_a(getPhaseAge(partialTicks) / UZUMAKI_CHAINS_TRAVEL_TICKS, 0.0F, 1.0F);
		}

		public float getBoundProgress(float partialTicks) {
			return getState() == STATE_BOUND ? MathHelper.func_76131_a(getPhaseAge(partialTicks) / UZUMAKI_CHAINS_BIND_TICKS, 0.0F, 1.0F) : 0.0F;
		}

		public float getMissProgress(float partialTicks) {
			return getState() == STATE_MISS ? MathHelper.func_76131_a(getPhaseAge(partialTicks) / UZUMAKI_CHAINS_MISS_STUN_TICKS, 0.0F, 1.0F) : 0.0F;
		}

		public float getFadeProgress(float partialTicks) {
			return getState() == STATE_FADE ? MathHelper.func_76131_a(getPhaseAge(partialTicks) / UZUMAKI_CHAINS_FADE_TICKS, 0.0F, 1.0F) : 0.0F;
		}

		/**
		 * Same phase-age rule as the orb: floored at 0, continuing from a negative stored start
		 * after load.
		 */
		public float getPhaseAge(float partialTicks) {
			return Math.max(0.0F, this.field_70173_aa + partialTicks - this.phaseStartTick);
		}

		/**
		 * On the client, a STATE change other than the first matching sync restarts the phase
		 * clock.
		 */
		@Override
		public void func_184206_a(DataParameter<?> key) {
			super.func_184206_a(key);
			if (this.field_70170_p != null && this.field_70170_p.field_72995_K && key == STATE) {
				int synchronizedState = this.field_70180_af.func_187225_a(STATE);
				// The first state sync after spawning repeats the spawn packet's state; keep the restored phase age.
				if (this.clientIgnoresMatchingSpawnState && synchronizedState == this.clientSpawnPhaseState) {
					this.clientIgnoresMatchingSpawnState = false;
					return;
				}
				this.clientIgnoresMatchingSpawnState = false;
				this.phaseStartTick = this.field_70173_aa;
			}
		}

		/**
		 * Start follows the owner's chest while bound or tethered, and while fading with a
		 * resolvable target; otherwise the synced start is used. Returned relative to the entity's
		 * interpolated position.
		 */
		public Vector3d getRenderLocalStart(float partialTicks) {
			Vector3d start = getStartPosition();
			int state = getState();
			if (state == STATE_BOUND || state == STATE_LASSO || state == STATE_SEALING
					|| (state == STATE_FADE && getTargetLiving() != null)) {
				LivingEntity owner = getOwnerLiving();
				if (owner != null)
					start = getChainsStart(owner, partialTicks);
			}
			return start.func_178788_d(getInterpolatedPosition(partialTicks));
		}

		/**
		 * End follows the target's chest in the attached states and fade when the target resolves.
		 */
		public Vector3d getRenderLocalEnd(float partialTicks) {
			Vector3d end = getEndPosition();
			int state = getState();
			LivingEntity target = getTargetLiving();
			if ((state == STATE_BOUND || state == STATE_LASSO || state == STATE_SEALING || state == STATE_FADE) && target != null)
				end = getChestCenter(target, partialTicks);
			return end.func_178788_d(getInterpolatedPosition(partialTicks));
		}

		/**
		 * Same resolution as the orb: the synced id is accepted only with a matching UUID, and on
		 * the server a UUID lookup re-syncs the id.
		 */
		public LivingEntity getTargetLiving() {
			if (this.field_70170_p == null)
				return null;
			int syncedTargetId = this.field_70180_af.func_187225_a(TARGET_ID);
			if (syncedTargetId != this.targetId)
				this.targetId = syncedTargetId;
			java.util.UUID expectedTarget = this.targetUuid;
			if (expectedTarget == null) {
				expectedTarget = this.field_70180_af.func_187225_a(TARGET_UUID).orElse(null);
				this.targetUuid = expectedTarget;
			}
			Entity byId = this.targetId <= 0 ? null : this.field_70170_p.func_73045_a(this.targetId);
			if (byId instanceof LivingEntity && expectedTarget != null && expectedTarget.equals(byId.func_110124_au()))
				return (LivingEntity) byId;
			if (!this.field_70170_p.field_72995_K && this.field_70170_p instanceof ServerWorld && this.targetUuid != null) {
				Entity byUuid = ((ServerWorld) this.field_70170_p).func_217461_a(this.targetUuid);
				if (byUuid instanceof LivingEntity) {
					this.targetId = byUuid.func_145782_y();
					this.field_70180_af.func_187227_b(TARGET_ID, this.targetId);
					return (LivingEntity) byUuid;
				}
			}
			return null;
		}

		/**
		 * Null means no lock, or a lock that broke: target invalid, beyond 30 blocks or out of
		 * sight. Callers tell the two apart by whether a target UUID was set.
		 */
		@Nullable
		private LivingEntity resolveTrackingTarget(LivingEntity owner) {
			if (this.targetUuid == null)
				return null;
			LivingEntity target = getTargetLiving();
			if (target == null || !isValidTarget(owner, target)
					|| owner.func_70068_e(target) > UZUMAKI_CHAINS_RANGE * UZUMAKI_CHAINS_RANGE
					|| !AimedTargetingSupport.hasLineOfSight(owner, target))
				return null;
			return target;
		}

		public LivingEntity getOwnerLiving() {
			Entity owner = getOwnerEntity();
			return owner instanceof LivingEntity ? (LivingEntity) owner : null;
		}

		public ServerPlayerEntity getOwnerPlayer() {
			Entity owner = getOwnerEntity();
			return owner instanceof ServerPlayerEntity ? (ServerPlayerEntity) owner : null;
		}

		/**
		 * Strict read. The slot check allows 0 for NPC chains, attached states need a target UUID,
		 * PhaseStartTick is checked but discarded, and the tether snapshot is validated after the
		 * state is set because its checks read the state.
		 */
		@Override
		protected void func_70037_a(CompoundNBT compound) {
			this.ownerId = requireEntityId(readRequiredSavedInt(compound, "OwnerId", "Uzumaki Chains saved data"), "Uzumaki Chains saved data owner id");
			this.ownerUuid = readOptionalSavedOwnerUuid(compound);
			this.targetId = requireOptionalEntityId(readRequiredSavedInt(compound, "TargetId", "Uzumaki Chains saved data"),
					"Uzumaki Chains saved data target id");
			this.targetUuid = compound.func_186855_b("Target") ? compound.func_186857_a("Target") : null;
			if (this.targetId > 0 && this.targetUuid == null)
				throw new IllegalStateException("Uzumaki Chains saved target id is missing its target UUID.");
			this.slot = requireRasenganSlot(readRequiredSavedInt(compound, "Slot", "Uzumaki Chains saved data"), "Uzumaki Chains saved data");
			this.requirementId = requireRequirementId(readRequiredSavedString(compound, "RequirementId", "Uzumaki Chains saved data"),
					"Uzumaki Chains saved data");
			int state = requireUzumakiChainsState(readRequiredSavedInt(compound, "State", "Uzumaki Chains saved data"), "Uzumaki Chains saved data");
			if ((state == STATE_BOUND || state == STATE_LASSO || state == STATE_SEALING) && this.targetUuid == null)
				throw new IllegalStateException("Bound Uzumaki Chains saved data is missing its target UUID.");
			requireNonNegativeInt(readRequiredSavedInt(compound, "PhaseStartTick", "Uzumaki Chains saved data"),
					"Uzumaki Chains saved data legacy phase start tick");
			int phaseAge = requireUzumakiChainsPhaseAge(state, readOptionalSavedWholeInt(compound, "PhaseAge", 0, "Uzumaki Chains saved data"),
					"Uzumaki Chains saved data phase age");
			this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
			this.field_70180_af.func_187227_b(TARGET_ID, this.targetId);
			this.field_70180_af.func_187227_b(TARGET_UUID, java.util.Optional.ofNullable(this.targetUuid));
			this.field_70180_af.func_187227_b(STATE, state);
			this.phaseStartTick = -phaseAge;
			this.field_70180_af.func_187227_b(VISUAL_SEED, readRequiredSavedInt(compound, "VisualSeed", "Uzumaki Chains saved data"));
			setStartPosition(readRequiredSavedVector(compound, "Start", "Uzumaki Chains saved data"));
			setEndPosition(readRequiredSavedVector(compound, "End", "Uzumaki Chains saved data"));
			setDirection(requireDirection(readRequiredSavedVector(compound, "Dir", "Uzumaki Chains saved data"),
					"Uzumaki Chains saved data direction"));
			readTetherSnapshot(readOptionalTetherBoolean(compound, "JinTether"), readOptionalTetherOffset(compound),
					readOptionalTetherUntil(compound), readOptionalTetherBoolean(compound, "SealReady"), readOptionalSealingBeast(compound));
		}

		/**
		 * Stores the tether expiry as absolute game time and the phase start clamped to 0 or more.
		 */
		@Override
		protected void func_213281_b(CompoundNBT compound) {
			compound.func_74768_a("OwnerId", this.ownerId);
			if (this.ownerUuid != null)
				compound.func_186854_a("Owner", this.ownerUuid);
			compound.func_74768_a("TargetId", this.targetId);
			if (this.targetUuid != null)
				compound.func_186854_a("Target", this.targetUuid);
			compound.func_74768_a("Slot", this.slot);
			compound.func_74778_a("RequirementId", requireRequirementId(this.requirementId, "Uzumaki Chains saved data"));
			compound.func_74757_a("JinTether", this.field_70180_af.func_187225_a(JIN_TETHER));
			compound.func_74768_a("TetherOffset", this.field_70180_af.func_187225_a(TETHER_OFFSET));
			compound.func_74772_a("TetherUntil", this.tetherUntil);
			compound.func_74757_a("SealReady", this.sealReady);
			compound.func_74778_a("SealingBeast", getSealingBeastId());
			compound.func_74768_a("State", getState());
			compound.func_74768_a("PhaseStartTick", Math.max(0, this.phaseStartTick));
			compound.func_74768_a("PhaseAge", net.minecraft.util.math.MathHelper.func_76141_d(getPhaseAge(0.0F)));
			compound.func_74768_a("VisualSeed", getVisualSeed());
			compound.func_74776_a("StartX", this.field_70180_af.func_187225_a(START_X));
			compound.func_74776_a("StartY", this.field_70180_af.func_187225_a(START_Y));
			compound.func_74776_a("StartZ", this.field_70180_af.func_187225_a(START_Z));
			compound.func_74776_a("EndX", this.field_70180_af.func_187225_a(END_X));
			compound.func_74776_a("EndY", this.field_70180_af.func_187225_a(END_Y));
			compound.func_74776_a("EndZ", this.field_70180_af.func_187225_a(END_Z));
			compound.func_74776_a("DirX", this.field_70180_af.func_187225_a(DIR_X));
			compound.func_74776_a("DirY", this.field_70180_af.func_187225_a(DIR_Y));
			compound.func_74776_a("DirZ", this.field_70180_af.func_187225_a(DIR_Z));
		}

		/**
		 * Order must match readSpawnData. The tether is sent as ticks remaining rather than
		 * absolute time so the client can rebase it on its own clock; the beast id is limited to
		 * 32 characters.
		 */
		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			java.util.UUID owner = requireOwnerUuid(this.ownerUuid, "Uzumaki Chains spawn data");
			buffer.func_150787_b(this.ownerId);
			buffer.writeBoolean(true);
			buffer.func_179252_a(owner);
			buffer.func_150787_b(this.targetId);
			buffer.writeBoolean(this.targetUuid != null);
			if (this.targetUuid != null)
				buffer.func_179252_a(this.targetUuid);
			buffer.func_150787_b(this.slot);
			buffer.func_211400_a(requireRequirementId(this.requirementId, "Uzumaki Chains spawn data"), REQUIREMENT_ID_PACKET_MAX_LENGTH);
			buffer.writeBoolean(this.field_70180_af.func_187225_a(JIN_TETHER));
			buffer.func_150787_b(this.field_70180_af.func_187225_a(TETHER_OFFSET));
			buffer.func_150787_b(remainingTetherTicks());
			buffer.writeBoolean(this.sealReady);
			buffer.func_211400_a(getSealingBeastId(), 32);
			buffer.func_150787_b(getState());
			buffer.func_150787_b(net.minecraft.util.math.MathHelper.func_76141_d(getPhaseAge(0.0F)));
			buffer.func_150787_b(getVisualSeed());
			buffer.writeFloat(this.field_70180_af.func_187225_a(START_X));
			buffer.writeFloat(this.field_70180_af.func_187225_a(START_Y));
			buffer.writeFloat(this.field_70180_af.func_187225_a(START_Z));
			buffer.writeFloat(this.field_70180_af.func_187225_a(END_X));
			buffer.writeFloat(this.field_70180_af.func_187225_a(END_Y));
			buffer.writeFloat(this.field_70180_af.func_187225_a(END_Z));
			buffer.writeFloat(this.field_70180_af.func_187225_a(DIR_X));
			buffer.writeFloat(this.field_70180_af.func_187225_a(DIR_Y));
			buffer.writeFloat(this.field_70180_af.func_187225_a(DIR_Z));
		}

		@Override
		public void readSpawnData(PacketBuffer buffer) {
			this.ownerId = requireEntityId(buffer.func_150792_a(), "Uzumaki Chains spawn data owner id");
			this.ownerUuid = readRequiredOwnerUuid(buffer, "Uzumaki Chains spawn data");
			this.targetId = requireOptionalEntityId(buffer.func_150792_a(), "Uzumaki Chains spawn data target id");
			this.targetUuid = buffer.readBoolean() ? buffer.func_179253_g() : null;
			if (this.targetId > 0 && this.targetUuid == null)
				throw new IllegalStateException("Uzumaki Chains spawn target id is missing its target UUID.");
			this.slot = requireRasenganSlot(buffer.func_150792_a(), "Uzumaki Chains spawn data");
			this.requirementId = requireRequirementId(buffer.func_150789_c(REQUIREMENT_ID_PACKET_MAX_LENGTH), "Uzumaki Chains spawn data");
			boolean jinTether = buffer.readBoolean();
			// Offset and remaining ticks must both be 0 to 400.
			int tetherOffset = requireBoundedInt(buffer.func_150792_a(), 0, 400, "Chains tether offset");
			int tetherRemaining = requireBoundedInt(buffer.func_150792_a(), 0, 400, "Chains tether remaining");
			boolean ready = buffer.readBoolean();
			String sealingBeast = buffer.func_150789_c(32);
			this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
			this.field_70180_af.func_187227_b(TARGET_ID, this.targetId);
			this.field_70180_af.func_187227_b(TARGET_UUID, java.util.Optional.ofNullable(this.targetUuid));
			int state = requireUzumakiChainsState(buffer.func_150792_a(), "Uzumaki Chains spawn data");
			int phaseAge = requireUzumakiChainsPhaseAge(state, buffer.func_150792_a(), "Uzumaki Chains spawn data phase age");
			if ((state == STATE_BOUND || state == STATE_LASSO || state == STATE_SEALING) && this.targetUuid == null)
				throw new IllegalStateException("Bound Uzumaki Chains spawn data is missing its target UUID.");
			this.field_70180_af.func_187227_b(STATE, state);
			this.phaseStartTick = -phaseAge;
			if (this.field_70170_p != null && this.field_70170_p.field_72995_K) {
				this.clientSpawnPhaseState = state;
				this.clientIgnoresMatchingSpawnState = true;
			}
			this.field_70180_af.func_187227_b(VISUAL_SEED, buffer.func_150792_a());
			setStartPosition(requireFiniteVector(new Vector3d(buffer.readFloat(), buffer.readFloat(), buffer.readFloat()),
					"Uzumaki Chains spawn data start"));
			setEndPosition(requireFiniteVector(new Vector3d(buffer.readFloat(), buffer.readFloat(), buffer.readFloat()),
					"Uzumaki Chains spawn data end"));
			setDirection(requireDirection(new Vector3d(buffer.readFloat(), buffer.readFloat(), buffer.readFloat()),
					"Uzumaki Chains spawn data direction"));
			// Expiry rebased onto the client's game time.
			readTetherSnapshot(jinTether, tetherOffset, this.field_70170_p.func_82737_E() + tetherRemaining, ready, sealingBeast);
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Uzumaki Chains spawn data");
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
		 * Render box spans start to end grown by 2, so a long chain stays visible when its
		 * midpoint is off screen.
		 */
		@Override
		public AxisAlignedBB func_184177_bl() {
			return new AxisAlignedBB(getStartPosition(), getEndPosition()).func_186662_g(2.0D);
		}

		/**
		 * Rejects: offset outside 0 to 400, negative expiry, unknown beast id, LASSO or SEALING
		 * without the tether flag, SEALING without a beast or without the ready flag, and a beast
		 * id outside SEALING or FADE.
		 */
		private void readTetherSnapshot(boolean jin, int offset, long until, boolean ready, String beast) {
			if (offset < 0 || offset > 400 || until < 0L
					|| (!beast.isEmpty() && !TailedBeastDefinitionRegistry.isKnownId(beast))
					|| ((getState() == STATE_LASSO || getState() == STATE_SEALING) && !jin)
					|| (getState() == STATE_SEALING && (beast.isEmpty() || !ready))
					|| (!beast.isEmpty() && getState() != STATE_SEALING && getState() != STATE_FADE)) {
				throw new IllegalStateException("Malformed Chains tether/sealing snapshot.");
			}
			this.field_70180_af.func_187227_b(JIN_TETHER, jin);
			this.field_70180_af.func_187227_b(TETHER_OFFSET, offset);
			this.field_70180_af.func_187227_b(SEALING_BEAST_ID, beast);
			this.tetherUntil = until;
			this.sealReady = ready;
		}

		/**
		 * Absent reads as false; present must be a byte tag holding exactly 0 or 1.
		 */
		private static boolean readOptionalTetherBoolean(CompoundNBT compound, String key) {
			if (!compound.func_74764_b(key))
				return false;
			if (!compound.func_150297_b(key, TAG_BYTE) || compound.func_74771_c(key) < 0 || compound.func_74771_c(key) > 1)
				throw new IllegalStateException("Malformed Chains boolean field " + key + ".");
			return compound.func_74767_n(key);
		}

		/**
		 * Absent reads as 0; present must be tag id 3, the NBT int type.
		 */
		private static int readOptionalTetherOffset(CompoundNBT compound) {
			if (!compound.func_74764_b("TetherOffset"))
				return 0;
			if (!compound.func_150297_b("TetherOffset", 3))
				throw new IllegalStateException("Malformed Chains tether offset.");
			return compound.func_74762_e("TetherOffset");
		}

		/**
		 * Absent reads as 0; present must be tag id 4, the NBT long type.
		 */
		private static long readOptionalTetherUntil(CompoundNBT compound) {
			if (!compound.func_74764_b("TetherUntil"))
				return 0L;
			if (!compound.func_150297_b("TetherUntil", 4))
				throw new IllegalStateException("Malformed Chains tether expiry.");
			return compound.func_74763_f("TetherUntil");
		}

		/**
		 * Absent reads as empty; present must be a string tag.
		 */
		private static String readOptionalSealingBeast(CompoundNBT compound) {
			if (!compound.func_74764_b("SealingBeast"))
				return "";
			return readRequiredSavedString(compound, "SealingBeast", "Chains tether saved data");
		}

		/**
		 * Renders within 128 blocks, compared squared.
		 */
		@Override
		public boolean func_70112_a(double distance) {
			return distance < 128.0D * 128.0D;
		}

		private void setState(int state) {
			this.field_70180_af.func_187227_b(STATE, state);
			this.phaseStartTick = this.field_70173_aa;
		}

		/**
		 * A null start becomes the origin; a null end in setEndPosition falls back to the start.
		 */
		private void setStartPosition(Vector3d start) {
			Vector3d safe = start == null ? Vector3d.field_186680_a : start;
			this.field_70180_af.func_187227_b(START_X, (float) safe.field_72450_a);
			this.field_70180_af.func_187227_b(START_Y, (float) safe.field_72448_b);
			this.field_70180_af.func_187227_b(START_Z, (float) safe.field_72449_c);
		}

		private void setEndPosition(Vector3d end) {
			Vector3d safe = end == null ? getStartPosition() : end;
			this.field_70180_af.func_187227_b(END_X, (float) safe.field_72450_a);
			this.field_70180_af.func_187227_b(END_Y, (float) safe.field_72448_b);
			this.field_70180_af.func_187227_b(END_Z, (float) safe.field_72449_c);
		}

		/**
		 * Stored normalized, +Z when near zero.
		 */
		private void setDirection(Vector3d direction) {
			Vector3d safe = safeNormalize(direction, new Vector3d(0.0D, 0.0D, 1.0D));
			this.field_70180_af.func_187227_b(DIR_X, (float) safe.field_72450_a);
			this.field_70180_af.func_187227_b(DIR_Y, (float) safe.field_72448_b);
			this.field_70180_af.func_187227_b(DIR_Z, (float) safe.field_72449_c);
		}

		/**
		 * Moves to the midpoint unless the lifecycle check removes the chain, in which case it
		 * returns false and callers stop.
		 */
		private boolean setPositionToMidpoint() {
			Vector3d middle = midpoint(getStartPosition(), getEndPosition());
			if (JutsuProjectileLifecycle.removeIfDestinationInvalid(this, middle))
				return false;
			func_70107_b(middle.field_72450_a, middle.field_72448_b, middle.field_72449_c);
			return true;
		}

		private Vector3d getInterpolatedPosition(float partialTicks) {
			return new Vector3d(MathHelper.func_219803_d(partialTicks, this.field_70142_S, this.func_226277_ct_()),
					MathHelper.func_219803_d(partialTicks, this.field_70137_T, this.func_226278_cu_()),
					MathHelper.func_219803_d(partialTicks, this.field_70136_U, this.func_226281_cx_()));
		}

		/**
		 * Re-syncs the owner's current entity id when it resolves.
		 */
		private Entity getOwnerEntity() {
			Entity owner = resolveOwnerEntity(this.field_70170_p, this.ownerId, this.ownerUuid);
			if (owner != null) {
				this.ownerId = owner.func_145782_y();
				this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
			}
			return owner;
		}

		/**
		 * Only player targets lose chakra; the amount comes from the balance helper using the
		 * current chakra (negative read as 0), and only what was really drained goes back, to a
		 * player owner only.
		 */
		private static void transferTargetChakra(LivingEntity owner, LivingEntity target) {
			if (owner == null || !(target instanceof PlayerEntity))
				return;
			double current = Math.max(0.0D, JutsuCombatService.getRawChakra(target, "uzumaki_chains target current chakra"));
			double requested = UzumakiJutsuEntities.uzumakiChainsDrainForCurrentChakra(current);
			double drained = JutsuCombatService.drainPlayerRawChakraAmount(target, requested, "uzumaki_chains target drain");
			if (drained > 0.0D && owner instanceof ServerPlayerEntity)
				JutsuCombatService.restorePlayerRawChakra((ServerPlayerEntity) owner, drained, "uzumaki_chains caster transfer");
		}

		/**
		 * Pairs the chosen target with the ray hit point used to bind or miss.
		 */
		private static final class TargetHit {
			private final LivingEntity target;
			private final Vector3d hitPosition;

			private TargetHit(LivingEntity target, Vector3d hitPosition) {
				this.target = target;
				this.hitPosition = hitPosition;
			}
		}
	}

	/**
	 * Package-level access to the drain formula.
	 */
	static double uzumakiChainsDrainForCurrentChakra(double currentChakra) {
		return UzumakiChainsBalance.drainForCurrentChakra(currentChakra);
	}

	/**
	 * All three entity types share the same target rule.
	 */
	public static boolean isValidTarget(LivingEntity owner, LivingEntity target) {
		return ChidoriTechniqueSupport.isValidTarget(owner, target);
	}

	/**
	 * Heal targets must be alive, not the caster, and not spectating players.
	 */
	public static boolean isValidHealBiteTarget(LivingEntity owner, LivingEntity target) {
		return target != null && target.func_70089_S() && target != owner && (!(target instanceof PlayerEntity) || !((PlayerEntity) target).func_175149_v());
	}

	/**
	 * Hand point in world space at the given partial tick: interpolated feet, raised to 66% of eye
	 * height plus 0.02 (eye 1.62 gives 1.089), then 0.42 forward and 0.42 to the side. Forward is
	 * 90% body yaw and 10% flat look; left-handed players mirror the side.
	 */
	public static Vector3d getHandCenter(LivingEntity owner, float partialTicks) {
		if (owner == null)
			return Vector3d.field_186680_a;
		double x = MathHelper.func_219803_d(partialTicks, owner.field_70142_S, owner.func_226277_ct_());
		double y = MathHelper.func_219803_d(partialTicks, owner.field_70137_T, owner.func_226278_cu_());
		double z = MathHelper.func_219803_d(partialTicks, owner.field_70136_U, owner.func_226281_cx_());
		Vector3d look = safeNormalize(owner.func_70676_i(partialTicks), new Vector3d(0.0D, 0.0D, 1.0D));
		float bodyYaw = MathHelper.func_219799_g(partialTicks, owner.field_70760_ar, owner.field_70761_aq);
		float yawRadians = bodyYaw * ((float) Math.PI / 180F);
		Vector3d bodyForward = safeNormalize(new Vector3d(-MathHelper.func_76126_a(yawRadians), 0.0D, MathHelper.func_76134_b(yawRadians)),
				new Vector3d(0.0D, 0.0D, 1.0D));
		// Perpendicular to the body forward on the horizontal plane: yaw 0 faces +Z, giving (-1,
		// 0, 0).
		Vector3d right = safeNormalize(new Vector3d(-bodyForward.field_72449_c, 0.0D, bodyForward.field_72450_a), new Vector3d(1.0D, 0.0D, 0.0D));
		double handSide = owner instanceof PlayerEntity && ((PlayerEntity) owner).func_184591_cq() == HandSide.LEFT ? -1.0D : 1.0D;
		Vector3d flatLook = safeNormalize(new Vector3d(look.field_72450_a, 0.0D, look.field_72449_c), bodyForward);
		Vector3d palmForward = safeNormalize(bodyForward.func_186678_a(0.90D).func_178787_e(flatLook.func_186678_a(0.10D)), bodyForward);
		double height = owner.func_70047_e() * 0.66D + 0.02D;
		return new Vector3d(x, y, z).func_72441_c(0.0D, height, 0.0D).func_178787_e(palmForward.func_186678_a(0.42D))
				.func_178787_e(right.func_186678_a(0.42D * handSide));
	}

	/**
	 * Interpolated feet raised 58% of height: 1.8 tall gives 1.044.
	 */
	public static Vector3d getChestCenter(LivingEntity owner, float partialTicks) {
		if (owner == null)
			return Vector3d.field_186680_a;
		double x = MathHelper.func_219803_d(partialTicks, owner.field_70142_S, owner.func_226277_ct_());
		double y = MathHelper.func_219803_d(partialTicks, owner.field_70137_T, owner.func_226278_cu_());
		double z = MathHelper.func_219803_d(partialTicks, owner.field_70136_U, owner.func_226281_cx_());
		return new Vector3d(x, y + owner.func_213302_cg() * 0.58F, z);
	}

	/**
	 * Chest point moved 0.28 along body yaw and 0.05 up, where chains leave the body.
	 */
	public static Vector3d getChainsStart(LivingEntity owner, float partialTicks) {
		if (owner == null)
			return Vector3d.field_186680_a;
		Vector3d chest = getChestCenter(owner, partialTicks);
		Vector3d look = safeNormalize(owner.func_70676_i(partialTicks), new Vector3d(0.0D, 0.0D, 1.0D));
		float bodyYaw = MathHelper.func_219799_g(partialTicks, owner.field_70760_ar, owner.field_70761_aq);
		float yawRadians = bodyYaw * ((float) Math.PI / 180F);
		Vector3d bodyForward = safeNormalize(new Vector3d(-MathHelper.func_76126_a(yawRadians), 0.0D, MathHelper.func_76134_b(yawRadians)), look);
		return chest.func_178787_e(bodyForward.func_186678_a(0.28D)).func_72441_c(0.0D, 0.05D, 0.0D);
	}

	/**
	 * Player-only paths throw IllegalArgumentException; other owner checks throw
	 * IllegalStateException.
	 */
	private static ServerPlayerEntity requirePlayerOwner(ServerPlayerEntity owner, String source) {
		if (owner == null)
			throw new IllegalArgumentException(source + " requires a player jutsu owner.");
		return owner;
	}

	private static LivingEntity requireLivingOwner(LivingEntity owner, String source) {
		if (owner == null)
			throw new IllegalStateException(source + " is missing a resolved jutsu owner.");
		return owner;
	}

	private static java.util.UUID requireOwnerUuid(java.util.UUID ownerUuid, String source) {
		if (ownerUuid == null)
			throw new IllegalStateException(source + " is missing jutsu owner metadata.");
		return ownerUuid;
	}

	/**
	 * No UUID means no owner. On a server world the live owner is found by UUID first; otherwise
	 * the entity with the cached id counts only if its UUID matches and it is a live owner.
	 */
	private static Entity resolveOwnerEntity(World world, int ownerId, @Nullable java.util.UUID ownerUuid) {
		if (ownerUuid == null)
			return null;
		if (world instanceof ServerWorld) {
			Entity byUuid = JutsuOwnerLifecycle.findLiveOwner((ServerWorld) world, ownerUuid);
			if (byUuid != null)
				return byUuid;
		}
		Entity byId = world == null || ownerId < 0 ? null : world.func_73045_a(ownerId);
		return ownerUuid.equals(byId == null ? null : byId.func_110124_au()) ? JutsuOwnerLifecycle.getLiveOwner(world, byId) : null;
	}

	/**
	 * Reads the presence flag written before the owner UUID and throws when it is false.
	 */
	private static java.util.UUID readRequiredOwnerUuid(PacketBuffer buffer, String source) {
		if (!buffer.readBoolean())
			throw new IllegalStateException(source + " is missing jutsu owner metadata.");
		return buffer.func_179253_g();
	}

	private static java.util.UUID readRequiredSavedOwnerUuid(CompoundNBT compound, String source) {
		if (!compound.func_186855_b("Owner"))
			throw new IllegalStateException(source + " is missing jutsu owner metadata.");
		return compound.func_186857_a("Owner");
	}

	/**
	 * Null compound or absent Owner reads as null.
	 */
	@Nullable
	private static java.util.UUID readOptionalSavedOwnerUuid(@Nullable CompoundNBT compound) {
		return compound != null && compound.func_186855_b("Owner") ? compound.func_186857_a("Owner") : null;
	}

	/**
	 * Any numeric tag type is accepted and read as an int; absence throws.
	 */
	private static int readRequiredSavedInt(CompoundNBT compound, String key, String source) {
		if (!compound.func_150297_b(key, TAG_ANY_NUMERIC))
			throw new IllegalStateException(source + " is missing numeric field " + key + ".");
		return compound.func_74762_e(key);
	}

	/**
	 * Reads as double and requires a whole value in int range: 12.0 gives 12, 12.5 throws; absence
	 * gives the fallback.
	 */
	private static int readOptionalSavedWholeInt(CompoundNBT compound, String key, int fallback, String source) {
		if (!compound.func_150297_b(key, TAG_ANY_NUMERIC))
			return fallback;
		double value = compound.func_74769_h(key);
		if (!Double.isFinite(value) || value != Math.rint(value) || value < Integer.MIN_VALUE || value > Integer.MAX_VALUE)
			throw new IllegalStateException(source + " has non-whole numeric field " + key + ".");
		return (int) value;
	}

	/**
	 * Rejects NaN and infinite floats.
	 */
	private static float readRequiredSavedFloat(CompoundNBT compound, String key, String source) {
		if (!compound.func_150297_b(key, TAG_ANY_NUMERIC))
			throw new IllegalStateException(source + " is missing numeric field " + key + ".");
		float value = compound.func_74760_g(key);
		if (!Float.isFinite(value))
			throw new IllegalStateException(source + " has non-finite numeric field " + key + ".");
		return value;
	}

	/**
	 * Booleans must be stored as byte tags.
	 */
	private static boolean readRequiredSavedBoolean(CompoundNBT compound, String key, String source) {
		if (!compound.func_150297_b(key, TAG_BYTE))
			throw new IllegalStateException(source + " is missing boolean field " + key + ".");
		return compound.func_74767_n(key);
	}

	private static String readRequiredSavedString(CompoundNBT compound, String key, String source) {
		if (!compound.func_150297_b(key, TAG_STRING))
			throw new IllegalStateException(source + " is missing string field " + key + ".");
		return compound.func_74779_i(key);
	}

	/**
	 * Reads prefix + X, Y and Z, e.g. Hit becomes HitX, HitY, HitZ, and requires all three to be
	 * finite.
	 */
	private static Vector3d readRequiredSavedVector(CompoundNBT compound, String prefix, String source) {
		return requireFiniteVector(new Vector3d(readRequiredSavedFloat(compound, prefix + "X", source), readRequiredSavedFloat(compound, prefix + "Y", source),
				readRequiredSavedFloat(compound, prefix + "Z", source)), source + " vector " + prefix);
	}

	/**
	 * Required ids must be 0 or more; optional ids also accept -1 for none.
	 */
	private static int requireEntityId(int entityId, String source) {
		if (entityId < 0)
			throw new IllegalStateException(source + " is invalid: " + entityId + ".");
		return entityId;
	}

	private static int requireOptionalEntityId(int entityId, String source) {
		if (entityId < -1)
			throw new IllegalStateException(source + " is invalid: " + entityId + ".");
		return entityId;
	}

	private static int requireNormalCombatSlot(int slot, String source) {
		if (!ShinobiBuildSystem.isNormalSlot(slot))
			throw new IllegalStateException(source + " has invalid jutsu slot " + slot + ".");
		return slot;
	}

	/**
	 * Slot 0 is allowed for direct and NPC casts, besides the normal slots.
	 */
	private static int requireRasenganSlot(int slot, String source) {
		if (slot != 0 && !ShinobiBuildSystem.isNormalSlot(slot))
			throw new IllegalStateException(source + " has invalid jutsu slot " + slot + ".");
		return slot;
	}

	private static int requireRasenganState(int state, String source) {
		if (state != RasenganEntity.STATE_CHARGING && state != RasenganEntity.STATE_ARMED && state != RasenganEntity.STATE_IMPACT
				&& state != RasenganEntity.STATE_DISSOLVE && state != RasenganEntity.STATE_LUNGING)
			throw new IllegalStateException(source + " has invalid Rasengan state " + state + ".");
		return state;
	}

	/**
	 * Upper bounds per state: 60 charging, 6 lunging, 16 impact, 14 dissolve, and 600 for ARMED.
	 */
	private static int requireRasenganPhaseAge(int state, int phaseAge, String source) {
		int maximum = state == RasenganEntity.STATE_CHARGING ? RASENGAN_CHARGE_TICKS
				: state == RasenganEntity.STATE_LUNGING ? RASENGAN_LUNGE_TICKS
						: state == RasenganEntity.STATE_IMPACT ? RASENGAN_IMPACT_HOLD_TICKS
								: state == RasenganEntity.STATE_DISSOLVE ? RASENGAN_IMPACT_DISSOLVE_TICKS : 600;
		return requireBoundedInt(phaseAge, 0, maximum, source);
	}

	/**
	 * Inclusive bounds; the message reports the range and the value.
	 */
	private static int requireBoundedInt(int value, int minimum, int maximum, String source) {
		if (value < minimum || value > maximum)
			throw new IllegalStateException(source + " is outside " + minimum + "-" + maximum + ": " + value + ".");
		return value;
	}

	/**
	 * -1 marks a passive transfer; anything else must be a normal slot.
	 */
	private static int requireHealBiteSlot(int slot, String source) {
		return slot == -1 ? slot : requireNormalCombatSlot(slot, source);
	}

	/**
	 * Only 0 to 2 are Heal Bite states.
	 */
	private static int requireHealBiteState(int state, String source) {
		if (state < HealBiteTransferEntity.STATE_PRIMED || state > HealBiteTransferEntity.STATE_FIZZLE)
			throw new IllegalStateException(source + " has invalid Heal Bite state " + state + ".");
		return state;
	}

	/**
	 * Only 0 to 6 are chain states.
	 */
	private static int requireUzumakiChainsState(int state, String source) {
		if (state < UzumakiChainsEntity.STATE_STARTUP || state > UzumakiChainsEntity.STATE_SEALING)
			throw new IllegalStateException(source + " has invalid Uzumaki Chains state " + state + ".");
		return state;
	}

	/**
	 * Upper bounds: 4 startup, 8 travel, 60 bound, 25 miss, 400 lasso, 1200 sealing, 10 fade.
	 */
	private static int requireUzumakiChainsPhaseAge(int state, int phaseAge, String source) {
		int maximum = state == UzumakiChainsEntity.STATE_STARTUP ? UZUMAKI_CHAINS_STARTUP_TICKS
				: state == UzumakiChainsEntity.STATE_TRAVEL ? UZUMAKI_CHAINS_TRAVEL_TICKS
						: state == UzumakiChainsEntity.STATE_BOUND ? UZUMAKI_CHAINS_BIND_TICKS
								: state == UzumakiChainsEntity.STATE_MISS ? UZUMAKI_CHAINS_MISS_STUN_TICKS
										: state == UzumakiChainsEntity.STATE_LASSO ? 400
												: state == UzumakiChainsEntity.STATE_SEALING ? 1200
														: UZUMAKI_CHAINS_FADE_TICKS;
		return requireBoundedInt(phaseAge, 0, maximum, source);
	}

	private static int requireNonNegativeInt(int value, String source) {
		if (value < 0)
			throw new IllegalStateException(source + " is invalid: " + value + ".");
		return value;
	}

	/**
	 * Must be finite with squared length at least 1e-6 (length 0.001); returned normalized.
	 */
	private static Vector3d requireDirection(Vector3d direction, String source) {
		Vector3d finite = requireFiniteVector(direction, source);
		if (finite.func_189985_c() < 1.0E-6D)
			throw new IllegalStateException(source + " is missing direction metadata.");
		return finite.func_72432_b();
	}

	/**
	 * Null and any non-finite component are rejected.
	 */
	private static Vector3d requireFiniteVector(Vector3d vector, String source) {
		if (vector == null || !Double.isFinite(vector.field_72450_a) || !Double.isFinite(vector.field_72448_b) || !Double.isFinite(vector.field_72449_c))
			throw new IllegalStateException(source + " has non-finite vector metadata.");
		return vector;
	}

	/**
	 * Must be non-empty and registered in the requirement registry.
	 */
	private static String requireRequirementId(String requirementId, String source) {
		if (requirementId == null || requirementId.isEmpty())
			throw new IllegalStateException(source + " requires a modern jutsu requirement id.");
		if (net.mcreator.iceeramen.systems.progression.JutsuRequirementRegistry.get(requirementId) == null)
			throw new IllegalStateException(source + " received unregistered jutsu requirement id " + requirementId + ".");
		return requirementId;
	}

	/**
	 * A null first point becomes the origin and a null second point equals the first.
	 */
	private static Vector3d midpoint(Vector3d first, Vector3d second) {
		Vector3d a = first == null ? Vector3d.field_186680_a : first;
		Vector3d b = second == null ? a : second;
		return new Vector3d((a.field_72450_a + b.field_72450_a) * 0.5D, (a.field_72448_b + b.field_72448_b) * 0.5D, (a.field_72449_c + b.field_72449_c) * 0.5D);
	}

	/**
	 * Squared length below 1e-6 returns the normalized fallback, or +Z when the fallback is also
	 * null.
	 */
	static Vector3d safeNormalize(Vector3d value, Vector3d fallback) {
		if (value == null || value.func_189985_c() < 1.0E-6D)
			return fallback == null ? new Vector3d(0.0D, 0.0D, 1.0D) : fallback.func_72432_b();
		return value.func_72432_b();
	}
}
