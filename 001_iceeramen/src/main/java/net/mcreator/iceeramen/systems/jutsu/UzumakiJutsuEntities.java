/*
 * Defines and registers four entity types for Uzumaki jutsu: a Rasengan held in the hand, a Heal
 * Bite transfer effect, an Uzumaki Chains projectile and a Shadow Clone mob. The first three are
 * server-driven state machines. Each stores its phase in synced DataParameter entries, stamps the
 * phase start with the entity's tick count, and advances when the phase age passes a tick
 * constant. Each keeps its owner by UUID and re-resolves the live entity through
 * resolveOwnerEntity. Saved NBT and spawn packets pass through the shared require and read helpers
 * at the bottom of the class, which throw IllegalStateException on missing or out-of-range data.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.ShadowCloneEntity;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.entity.renderer.ShadowCloneRenderer;
import net.mcreator.iceeramen.entity.renderer.UzumakiJutsuEntityRenderer;
import net.mcreator.iceeramen.entity.renderer.UzumakiSupportJutsuEntityRenderer;
import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementRegistry;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.MobEntity;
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
import net.minecraft.util.Hand;
import net.minecraft.util.HandSide;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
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
 * Entity types for the Uzumaki jutsu: Rasengan, Heal Bite transfer, Uzumaki Chains and Shadow Clone.
 */
@IceeramenModElements.ModElement.Tag
public class UzumakiJutsuEntities extends IceeramenModElements.ModElement {
	/**
	 * The same limit is passed to the write and read calls for the requirement id in all three
	 * spawn payloads, so both sides of the connection agree on the string bound.
	 */
	private static final int REQUIREMENT_ID_PACKET_MAX_LENGTH = 128;

	/**
	 * Rasengan tuning; values named TICKS are compared against phase ages in ticks. The two
	 * cooldowns are 20 * 11 = 220 and 20 * 22 = 440 ticks; beginImpactInternal uses 440 for a
	 * positive slot and 220 for slot 0.
	 */
	public static final double RASENGAN_COST = 150.0D;
	public static final int RASENGAN_CHARGE_TICKS = 60;
	public static final int RASENGAN_IMPACT_HOLD_TICKS = 16;
	public static final int RASENGAN_IMPACT_DISSOLVE_TICKS = 14;
	public static final int RASENGAN_DIRECT_COOLDOWN_TICKS = 20 * 11;
	public static final int RASENGAN_COOLDOWN_TICKS = 20 * 22;
	public static final float RASENGAN_CONTACT_DAMAGE = 8.0F;
	public static final float RASENGAN_BURST_DAMAGE = 24.0F;
	public static final double RASENGAN_KNOCKBACK_HORIZONTAL = 2.35D;
	public static final double RASENGAN_KNOCKBACK_VERTICAL = 0.46D;
	/**
	 * NPC auto-impact limits: contact checks start 8 ticks into ARMED, the attempt is dropped
	 * after 54 armed ticks or when the owner is more than 18 blocks from the target (compared as
	 * 324 against a squared distance), and 0.88 widens the contact test.
	 */
	private static final int NPC_RASENGAN_ARMED_TICKS = 8;
	private static final int NPC_RASENGAN_MAX_ARMED_TICKS = 54;
	private static final double NPC_RASENGAN_LOST_TARGET_RANGE = 18.0D;
	private static final double NPC_RASENGAN_CONTACT_RADIUS = 0.88D;

	/**
	 * Of this group, only the prime, transfer, fizzle and expire-cooldown values are read by
	 * HealBiteTransferEntity. An unused prime fizzles after 100 ticks with an 80-tick cooldown,
	 * and the transfer and fizzle phases last 16 and 12 ticks before removal.
	 */
	public static final double HEAL_BITE_COST = 75.0D;
	public static final double HEAL_BITE_LOW_HEALTH_SURCHARGE = 10.0D;
	public static final int HEAL_BITE_PRIME_TICKS = 100;
	public static final int HEAL_BITE_SUCCESS_COOLDOWN_TICKS = 10 * 60;
	public static final int HEAL_BITE_EXPIRE_COOLDOWN_TICKS = 80;
	public static final int HEAL_BITE_EXHAUSTION_TICKS = 30;
	public static final float HEAL_BITE_BASE_HEAL = 20.0F;
	public static final float HEAL_BITE_MAX_HEAL = 40.0F;
	public static final int HEAL_BITE_TRANSFER_TICKS = 16;
	public static final int HEAL_BITE_FIZZLE_TICKS = 12;

	/**
	 * The travel phase spends 8 ticks covering the 12-block range, which is 1.5 blocks per tick. A
	 * bind lasts 60 ticks and a miss lingers 25 ticks before a 10-tick fade. A hit costs a
	 * 360-tick cooldown and a miss costs 200.
	 */
	public static final double UZUMAKI_CHAINS_COST = 100.0D;
	public static final double UZUMAKI_CHAINS_RANGE = 12.0D;
	public static final int UZUMAKI_CHAINS_STARTUP_TICKS = 4;
	public static final int UZUMAKI_CHAINS_TRAVEL_TICKS = 8;
	public static final int UZUMAKI_CHAINS_BIND_TICKS = 60;
	public static final int UZUMAKI_CHAINS_MISS_STUN_TICKS = 25;
	public static final int UZUMAKI_CHAINS_HIT_COOLDOWN_TICKS = 360;
	public static final int UZUMAKI_CHAINS_MISS_COOLDOWN_TICKS = 200;
	/**
	 * Per-second rates are scaled by this interval in applyBoundPulse: 20 / 20.0 = 1 second, so
	 * each pulse deals 2.0 damage and drains 5.0 from a player target.
	 */
	public static final int UZUMAKI_CHAINS_DOT_INTERVAL_TICKS = 20;
	public static final float UZUMAKI_CHAINS_DAMAGE_PER_SECOND = 2.0F;
	public static final double UZUMAKI_CHAINS_TARGET_CHAKRA_DRAIN_PER_SECOND = 5.0D;
	public static final int UZUMAKI_CHAINS_FADE_TICKS = 10;


	public static final double SHADOW_CLONE_BASE_COST = 20.0D;
	public static final double SHADOW_CLONE_EXTRA_COST = 5.0D;
	public static final int SHADOW_CLONE_TICKS_PER_EXTRA = 8;
	public static final int SHADOW_CLONE_MAX_ACTIVE = 10;
	public static final int SHADOW_CLONE_HITS = 3;
	public static final int SHADOW_CLONE_MATURE_TICKS = 10 * 20;
	public static final int SHADOW_CLONE_SPAWN_COOLDOWN_TICKS = 5 * 20;
	public static final int SHADOW_CLONE_COMMAND_COOLDOWN_TICKS = 10 * 20;
	public static final int SHADOW_CLONE_ALL_GONE_COOLDOWN_TICKS = 20 * 20;


	// NBT tag type ids used when validating saved data.
	private static final int TAG_BYTE = 1;
	private static final int TAG_STRING = 8;
	/**
	 * Shared by readRequiredSavedInt and readRequiredSavedFloat as the tag type passed to the key
	 * check before each numeric read.
	 */
	private static final int TAG_ANY_NUMERIC = 99;

	/**
	 * Rasengan updates every tick (interval 1) where the chains and heal effects use 3. Its
	 * tracking range of 96 matches the 96 * 96 bound in func_70112_a. The custom client factory
	 * goes through the packet constructor, which ignores the packet and leaves the state to
	 * readSpawnData.
	 */
	public static final EntityType<RasenganEntity> RASENGAN = (EntityType<RasenganEntity>) EntityType.Builder
			.<RasenganEntity>func_220322_a(RasenganEntity::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(false)
			.setTrackingRange(96).setUpdateInterval(1).setCustomClientFactory(RasenganEntity::new).func_220321_a(1.20F, 1.20F)
			.func_206830_a("uzumaki_rasengan").setRegistryName("uzumaki_rasengan");
	/**
	 * Registered like RASENGAN but with update interval 3; the client rebuilds its owner, target,
	 * state and phase from readSpawnData.
	 */
	public static final EntityType<HealBiteTransferEntity> HEAL_BITE_TRANSFER = (EntityType<HealBiteTransferEntity>) EntityType.Builder
			.<HealBiteTransferEntity>func_220322_a(HealBiteTransferEntity::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(false)
			.setTrackingRange(96).setUpdateInterval(3).setCustomClientFactory(HealBiteTransferEntity::new).func_220321_a(1.20F, 1.20F)
			.func_206830_a("uzumaki_heal_bite_transfer").setRegistryName("uzumaki_heal_bite_transfer");
	/**
	 * Chains use a smaller 0.60F pair in func_220321_a than the other two effect entities, and
	 * update every 3 ticks.
	 */
	public static final EntityType<UzumakiChainsEntity> UZUMAKI_CHAINS = (EntityType<UzumakiChainsEntity>) EntityType.Builder
			.<UzumakiChainsEntity>func_220322_a(UzumakiChainsEntity::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(false)
			.setTrackingRange(96).setUpdateInterval(3).setCustomClientFactory(UzumakiChainsEntity::new).func_220321_a(0.60F, 0.60F)
			.func_206830_a("uzumaki_chains").setRegistryName("uzumaki_chains");

	/**
	 * The clone is the only type here in the MONSTER classification with velocity updates turned
	 * on. Its attribute map is supplied by EntityAttributesRegisterHandler.
	 */
	public static final EntityType<ShadowCloneEntity> SHADOW_CLONE = (EntityType<ShadowCloneEntity>) EntityType.Builder
			.<ShadowCloneEntity>func_220322_a(ShadowCloneEntity::new, EntityClassification.MONSTER).setShouldReceiveVelocityUpdates(true)
			.setTrackingRange(64).setUpdateInterval(2).setCustomClientFactory(ShadowCloneEntity::new).func_220321_a(0.60F, 1.95F)
			.func_206830_a("uzumaki_shadow_clone").setRegistryName("uzumaki_shadow_clone");


	/**
	 * Runs on both sides: the attribute handler goes on the mod event bus for every distribution,
	 * while renderer registration is routed through DistExecutor.
	 */
	public UzumakiJutsuEntities(IceeramenModElements instance) {
		super(instance, 2007);
		FMLJavaModLoadingContext.get().getModEventBus().register(new EntityAttributesRegisterHandler());
		// The method reference is evaluated only when running on Dist.CLIENT, so
		// registerClientRenderers is not invoked on a dedicated server.
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> UzumakiJutsuEntities::registerClientRenderers);
	}

	private static void registerClientRenderers() {
		// Keep renderer classes out of dedicated-server class loading.
		FMLJavaModLoadingContext.get().getModEventBus().register(new UzumakiJutsuEntityRenderer.ModelRegisterHandler());
		FMLJavaModLoadingContext.get().getModEventBus().register(new UzumakiSupportJutsuEntityRenderer.ModelRegisterHandler());
		FMLJavaModLoadingContext.get().getModEventBus().register(new ShadowCloneRenderer.ModelRegisterHandler());
		// Unlike the three model handlers above, the held-Rasengan render handler goes on the
		// game-wide MinecraftForge.EVENT_BUS rather than the mod bus.
		MinecraftForge.EVENT_BUS.register(new UzumakiJutsuEntityRenderer.RasenganHeldRenderHandler());
	}

	@Override
	public void initElements() {
		// Suppliers of the four static types are handed to the shared elements list; the types
		// themselves are built once, in the static initializers above.
		elements.entities.add(() -> RASENGAN);
		elements.entities.add(() -> HEAL_BITE_TRANSFER);
		elements.entities.add(() -> UZUMAKI_CHAINS);
		elements.entities.add(() -> SHADOW_CLONE);
	}

	/**
	 * Subscribed on the mod bus by the constructor. It answers EntityAttributeCreationEvent, which
	 * must supply a map for SHADOW_CLONE before any clone can exist.
	 */
	private static class EntityAttributesRegisterHandler {
		@SubscribeEvent
		public void onEntityAttributeCreation(EntityAttributeCreationEvent event) {
			// Starts from the MobEntity base map and overrides five attributes with the values
			// below; each call returns the builder, which is reassigned.
			AttributeModifierMap.MutableAttribute ammma = MobEntity.func_233666_p_();
			ammma = ammma.func_233815_a_(Attributes.field_233821_d_, 0.32D);
			ammma = ammma.func_233815_a_(Attributes.field_233818_a_, 3.0D);
			ammma = ammma.func_233815_a_(Attributes.field_233826_i_, 0.0D);
			ammma = ammma.func_233815_a_(Attributes.field_233823_f_, 1.0D);
			ammma = ammma.func_233815_a_(Attributes.field_233819_b_, 32.0D);
			// Only SHADOW_CLONE gets a map: the three jutsu effect types extend Entity directly,
			// not a living class.
			event.put(SHADOW_CLONE, ammma.func_233813_a_());
		}
	}

	// === Rasengan projectile ===
	public static class RasenganEntity extends Entity implements IEntityAdditionalSpawnData {
		/**
		 * Codes 0 to 3 are contiguous; requireRasenganState accepts exactly this range, so a new
		 * state must extend it.
		 */
		public static final int STATE_CHARGING = 0;
		public static final int STATE_ARMED = 1;
		public static final int STATE_IMPACT = 2;
		public static final int STATE_DISSOLVE = 3;

		/**
		 * Owner and target ids start at -1 for none. Hit and look are split into float components
		 * because each axis is its own synced entry.
		 */
		private static final DataParameter<Integer> OWNER_ID = EntityDataManager.<Integer>func_187226_a(RasenganEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> TARGET_ID = EntityDataManager.<Integer>func_187226_a(RasenganEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> STATE = EntityDataManager.<Integer>func_187226_a(RasenganEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> PHASE_START_TICK = EntityDataManager.<Integer>func_187226_a(RasenganEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> VISUAL_SEED = EntityDataManager.<Integer>func_187226_a(RasenganEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Float> HIT_X = EntityDataManager.<Float>func_187226_a(RasenganEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> HIT_Y = EntityDataManager.<Float>func_187226_a(RasenganEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> HIT_Z = EntityDataManager.<Float>func_187226_a(RasenganEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> LOOK_X = EntityDataManager.<Float>func_187226_a(RasenganEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> LOOK_Y = EntityDataManager.<Float>func_187226_a(RasenganEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> LOOK_Z = EntityDataManager.<Float>func_187226_a(RasenganEntity.class, DataSerializers.field_187193_c);

		/**
		 * ownerUuid is what resolveOwnerEntity matches on; ownerId is a cache that getOwnerEntity
		 * rewrites. targetId -1 means no target. Slot 0 marks a cast that picks the shorter
		 * cooldown.
		 */
		private UUID ownerUuid;
		private int ownerId = -1;
		private int targetId = -1;
		private int slot;
		private String requirementId;
		private boolean burstApplied;
		private boolean npcAutoImpact;

		/**
		 * The spawn packet is ignored; all state comes from readSpawnData afterwards.
		 */
		public RasenganEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(UzumakiJutsuEntities.RASENGAN, world);
		}

		/**
		 * The same three flags are set in the constructors of all three effect entities, and tick
		 * re-applies two of them.
		 */
		public RasenganEntity(EntityType<? extends RasenganEntity> type, World world) {
			super(type, world);
			this.field_70145_X = true;
			this.field_70158_ak = true;
			this.func_189654_d(true);
		}

		/**
		 * Every input is checked before use, and each require call throws before its field is
		 * assigned. The target and both flags are reset, and setState stamps PHASE_START_TICK, so
		 * a reconfigured entity restarts charging from age 0 at the owner's hand.
		 */
		public void configure(LivingEntity owner, int slot, String requirementId) {
			LivingEntity requiredOwner = requireLivingOwner(owner, "Rasengan configuration");
			this.ownerId = requireEntityId(requiredOwner.func_145782_y(), "Rasengan configuration owner id");
			this.ownerUuid = requireOwnerUuid(requiredOwner.func_110124_au(), "Rasengan configuration");
			this.slot = requireRasenganSlot(slot, "Rasengan configuration");
			this.requirementId = requireRequirementId(requirementId, "Rasengan configuration");
			this.targetId = -1;
			this.burstApplied = false;
			this.npcAutoImpact = false;
			this.field_70180_af.func_187227_b(OWNER_ID, ownerId);
			this.field_70180_af.func_187227_b(TARGET_ID, -1);
			// The seed mixes the owner's entity id with its tick count, so two casts by the same
			// owner on different ticks get different seeds.
			this.field_70180_af.func_187227_b(VISUAL_SEED, requiredOwner.func_145782_y() * 73471 + requiredOwner.field_70173_aa * 37);
			this.setState(STATE_CHARGING);
			this.updateLook(requiredOwner.func_70040_Z());
			this.setPositionToHand(requiredOwner);
		}

		/**
		 * configure has already been applied when the target check runs, so a dead or null target
		 * throws after the owner fields are set.
		 */
		public void configureNpcAutoImpact(LivingEntity owner, LivingEntity target, int slot, String requirementId) {
			configure(owner, slot, requirementId);
			if (target == null || !target.func_70089_S()) {
				throw new IllegalArgumentException("NPC Rasengan auto-impact requires a live target.");
			}
			this.npcAutoImpact = true;
			this.targetId = requireEntityId(target.func_145782_y(), "NPC Rasengan auto-impact target id");
			this.field_70180_af.func_187227_b(TARGET_ID, targetId);
		}

		/**
		 * Defaults: no owner or target, CHARGING, and a look of +Z so getLookDirection has a
		 * usable vector before configure runs.
		 */
		@Override
		protected void func_70088_a() {
			this.field_70180_af.func_187214_a(OWNER_ID, -1);
			this.field_70180_af.func_187214_a(TARGET_ID, -1);
			this.field_70180_af.func_187214_a(STATE, STATE_CHARGING);
			this.field_70180_af.func_187214_a(PHASE_START_TICK, 0);
			this.field_70180_af.func_187214_a(VISUAL_SEED, 0);
			this.field_70180_af.func_187214_a(HIT_X, 0.0F);
			this.field_70180_af.func_187214_a(HIT_Y, 0.0F);
			this.field_70180_af.func_187214_a(HIT_Z, 0.0F);
			this.field_70180_af.func_187214_a(LOOK_X, 0.0F);
			this.field_70180_af.func_187214_a(LOOK_Y, 0.0F);
			this.field_70180_af.func_187214_a(LOOK_Z, 1.0F);
		}

		/**
		 * Each state does its work and tests the phase age against its tick constant. A change of
		 * state restamps the phase start, so every later constant is measured from that moment.
		 */
		@Override
		public void func_70071_h_() {
			super.func_70071_h_();
			// The collision flag and the gravity flag are restored each tick and the fall value
			// zeroed, so they hold whatever changed them since the previous tick.
			this.field_70145_X = true;
			this.func_189654_d(true);
			this.field_70143_R = 0.0F;
			// The state machine below does not run when field_72995_K is set; that side only
			// renders from the synced data.
			if (this.field_70170_p.field_72995_K) {
				return;
			}

			int state = this.getState();
			// While charging or armed the orb needs an owner; a missing owner, or one failing
			// func_70089_S, removes the orb through forceRemoveNoCooldown, which sets no cooldown.
			if (state == STATE_CHARGING || state == STATE_ARMED) {
				LivingEntity owner = this.getOwnerLiving();
				if (owner == null || !owner.func_70089_S()) {
					forceRemoveNoCooldown();
					return;
				}
				updateLook(owner.func_70040_Z());
				this.setPositionToHand(owner);
				// maintainNpcRasenganTarget returns false only after it has already removed the
				// entity, so nothing further may run this tick.
				if (npcAutoImpact && !maintainNpcRasenganTarget(owner, state)) {
					return;
				}
				// The else-if keeps the switch to ARMED and the NPC contact check on separate
				// ticks. Example: charging starts at tick 100, ARMED begins at tick 160, and the
				// NPC may strike from tick 168.
				if (state == STATE_CHARGING && this.getPhaseAge(0.0F) >= RASENGAN_CHARGE_TICKS) {
					this.setState(STATE_ARMED);
				} else if (state == STATE_ARMED && npcAutoImpact && this.getPhaseAge(0.0F) >= NPC_RASENGAN_ARMED_TICKS) {
					LivingEntity target = this.getTargetLiving();
					// On contact the owner swings its main hand and tries to impact. If
					// beginNpcImpact refuses, the orb stays ARMED and the 54-tick limit still
					// applies.
					if (target != null && target.func_70089_S() && hasNpcRasenganContact(owner, target)) {
						owner.func_184609_a(Hand.MAIN_HAND);
						beginNpcImpact(owner, target);
					}
				}
			} else if (state == STATE_IMPACT) {
				// During IMPACT the orb is held at the synced hit point instead of following the
				// hand.
				this.func_70107_b(this.getHitPosition().field_72450_a, this.getHitPosition().field_72448_b, this.getHitPosition().field_72449_c);
				// The burst fires once, 16 ticks into IMPACT. A failed burst has already removed
				// the entity, so burstApplied and the state are left alone.
				if (!this.burstApplied && this.getPhaseAge(0.0F) >= RASENGAN_IMPACT_HOLD_TICKS) {
					if (!applyBurstAndLaunch()) {
						return;
					}
					this.burstApplied = true;
					this.setState(STATE_DISSOLVE);
				}
			} else if (state == STATE_DISSOLVE) {
				// DISSOLVE only waits out 14 ticks, then func_70106_y is called.
				if (this.getPhaseAge(0.0F) >= RASENGAN_IMPACT_DISSOLVE_TICKS) {
					this.func_70106_y();
				}
			}
		}

		/**
		 * Player entry point: a null player throws IllegalArgumentException here, and a successful
		 * impact also finishes the player's channel and applies the cooldown.
		 */
		public boolean beginImpact(ServerPlayerEntity owner, LivingEntity target) {
			return beginImpactInternal(requirePlayerOwner(owner, "Rasengan impact"), target, true);
		}

		public boolean beginNpcImpact(LivingEntity owner, LivingEntity target) {
			return beginImpactInternal(requireLivingOwner(owner, "NPC Rasengan impact"), target, false);
		}

		/**
		 * Shared by the player and NPC paths. A false return means nothing changed: the orb must
		 * be ARMED and the target must pass isValidTarget and the mission check. On success the
		 * orb is retargeted, contact damage lands, the owner's channel ends, and the state moves
		 * to IMPACT.
		 */
		private boolean beginImpactInternal(LivingEntity owner, LivingEntity target, boolean finishPlayerChannel) {
			if (this.field_70170_p.field_72995_K) {
				return false;
			}
			LivingEntity requiredOwner = requireLivingOwner(owner, "Rasengan impact");
			if (target == null || this.getState() != STATE_ARMED || !isValidTarget(requiredOwner, target)
					|| !isAuthorizedNpcAutoImpact(requiredOwner, target)) {
				return false;
			}

			// The hit point sits at 0.58 of the target's func_213302_cg above its position, the
			// same factor getChestCenter uses.
			Vector3d hit = target.func_213303_ch().func_72441_c(0.0D, target.func_213302_cg() * 0.58F, 0.0D);
			// Ids and UUID are rewritten from the owner passed in, so later ticks resolve the
			// owner that actually struck.
			this.ownerId = requireEntityId(requiredOwner.func_145782_y(), "Rasengan impact owner id");
			this.ownerUuid = requireOwnerUuid(requiredOwner.func_110124_au(), "Rasengan impact");
			this.targetId = requireEntityId(target.func_145782_y(), "Rasengan impact target id");
			this.field_70180_af.func_187227_b(OWNER_ID, ownerId);
			this.field_70180_af.func_187227_b(TARGET_ID, targetId);
			this.setHitPosition(hit);
			// Look points from owner to target; if the two positions coincide, the owner's own
			// look is used instead.
			this.updateLook(safeNormalize(target.func_213303_ch().func_178788_d(requiredOwner.func_213303_ch()), requiredOwner.func_70040_Z()));
			this.func_70107_b(hit.field_72450_a, hit.field_72448_b, hit.field_72449_c);
			// Contact damage lands first. The target is then rooted and silenced for 16 ticks,
			// which matches RASENGAN_IMPACT_HOLD_TICKS, so it stays in place until the burst.
			this.dealRasenganDamage(target, RASENGAN_CONTACT_DAMAGE);
			CombatControlStatusSystem.rootAndSilenceFrom(requiredOwner, target, 16, target.func_213303_ch(), "naruto_uzumaki_rasengan");
			ServerPlayerEntity privateViewer = getPrivateSeveringViewer(requiredOwner);
			// A severing-bonds NPC owner sends the shake only to its linked player, and only when
			// that player is in this world; every other owner sends the shake through the
			// world-wide call.
			if (isPrivateSeveringOwner(requiredOwner)) {
				if (privateViewer != null) {
					LavaJutsuImpactNetwork.sendImpactShakeTo(privateViewer, hit,
							12.0D, 0.38F, 8, getVisualSeed() ^ target.func_145782_y());
				}
			} else {
				LavaJutsuImpactNetwork.sendImpactShake(this.field_70170_p,
						hit, 12.0D, 0.38F, 8, getVisualSeed() ^ target.func_145782_y());
			}

			// NPC impacts skip this block. Example: a player cast from slot 3 gets 440 ticks (22
			// seconds), while slot 0 gets 220 ticks.
			if (finishPlayerChannel && requiredOwner instanceof ServerPlayerEntity) {
				int cooldown = this.slot > 0 ? RASENGAN_COOLDOWN_TICKS : RASENGAN_DIRECT_COOLDOWN_TICKS;
				JutsuCombatService.finishModernChannel((ServerPlayerEntity) requiredOwner, requireRequirementId(this.requirementId, "Rasengan impact cooldown"), this.slot, cooldown);
			}
			// The cast helper is cleared before the state changes. isFinished is true from here
			// on.
			UzumakiJutsuCastHelper.clearRasengan(requiredOwner, this);
			this.setState(STATE_IMPACT);
			return true;
		}

		/**
		 * Detaches the orb from the owner's cast helper and removes it without calling
		 * finishModernChannel, so no cooldown is set on this path.
		 */
		public void forceRemoveNoCooldown() {
			LivingEntity owner = this.getOwnerLiving();
			if (owner != null) {
				UzumakiJutsuCastHelper.clearRasengan(owner, this);
			}
			this.func_70106_y();
		}

		/**
		 * True for IMPACT, DISSOLVE or a removed entity, so an impacted orb counts as finished
		 * while it is still dissolving.
		 */
		public boolean isFinished() {
			return this.getState() == STATE_IMPACT || this.getState() == STATE_DISSOLVE || this.field_70128_L;
		}

		public boolean isArmed() {
			return this.getState() == STATE_ARMED;
		}

		public int getState() {
			return this.field_70180_af.func_187225_a(STATE);
		}

		public int getVisualSeed() {
			return this.field_70180_af.func_187225_a(VISUAL_SEED);
		}

		/**
		 * Any state other than CHARGING reports 1. Example: 30.5 ticks into charging gives 30.5 /
		 * 60 ≈ 0.51, clamped to 0 to 1.
		 */
		public float getChargeProgress(float partialTicks) {
			if (this.getState() != STATE_CHARGING) {
				return 1.0F;
			}
			return MathHelper.func_76131_a(this.getPhaseAge(partialTicks) / (float) RASENGAN_CHARGE_TICKS, 0.0F, 1.0F);
		}

		/**
		 * Reports 0 before impact and 1 once dissolving, so the value only rises across the two
		 * phases.
		 */
		public float getImpactProgress(float partialTicks) {
			if (this.getState() != STATE_IMPACT) {
				return this.getState() == STATE_DISSOLVE ? 1.0F : 0.0F;
			}
			return MathHelper.func_76131_a(this.getPhaseAge(partialTicks) / (float) RASENGAN_IMPACT_HOLD_TICKS, 0.0F, 1.0F);
		}

		public float getDissolveProgress(float partialTicks) {
			if (this.getState() != STATE_DISSOLVE) {
				return 0.0F;
			}
			return MathHelper.func_76131_a(this.getPhaseAge(partialTicks) / (float) RASENGAN_IMPACT_DISSOLVE_TICKS, 0.0F, 1.0F);
		}

		/**
		 * Ticks since the last setState plus the render fraction, floored at 0. Example: tick
		 * count 130, phase start 100, partialTicks 0.5 gives 30.5.
		 */
		public float getPhaseAge(float partialTicks) {
			return Math.max(0.0F, (float) this.field_70173_aa + partialTicks - this.field_70180_af.func_187225_a(PHASE_START_TICK));
		}

		/**
		 * A stored look whose func_189985_c falls under 1.0E-6 reads back as +Z.
		 */
		public Vector3d getLookDirection() {
			return safeNormalize(new Vector3d(this.field_70180_af.func_187225_a(LOOK_X), this.field_70180_af.func_187225_a(LOOK_Y), this.field_70180_af.func_187225_a(LOOK_Z)), new Vector3d(0.0D, 0.0D, 1.0D));
		}

		public Vector3d getHitPosition() {
			return new Vector3d(this.field_70180_af.func_187225_a(HIT_X), this.field_70180_af.func_187225_a(HIT_Y), this.field_70180_af.func_187225_a(HIT_Z));
		}

		/**
		 * After impact the anchor is the fixed hit point; before it, the owner's interpolated
		 * hand. If the owner cannot be resolved, the orb's own interpolated position is used.
		 */
		public Vector3d getRenderAnchor(float partialTicks) {
			int state = this.getState();
			if (state == STATE_IMPACT || state == STATE_DISSOLVE) {
				return this.getHitPosition();
			}
			Entity owner = this.getOwnerEntity();
			if (owner instanceof LivingEntity) {
				return getHandCenter((LivingEntity) owner, partialTicks);
			}
			return new Vector3d(MathHelper.func_219803_d(partialTicks, this.field_70142_S, this.func_226277_ct_()), MathHelper.func_219803_d(partialTicks, this.field_70137_T, this.func_226278_cu_()), MathHelper.func_219803_d(partialTicks, this.field_70136_U, this.func_226281_cx_()));
		}

		/**
		 * The renderer draws relative to the entity, so the anchor is returned as an offset from
		 * the orb's interpolated position.
		 */
		public Vector3d getRenderLocalOffset(float partialTicks) {
			Vector3d entityPos = new Vector3d(MathHelper.func_219803_d(partialTicks, this.field_70142_S, this.func_226277_ct_()), MathHelper.func_219803_d(partialTicks, this.field_70137_T, this.func_226278_cu_()), MathHelper.func_219803_d(partialTicks, this.field_70136_U, this.func_226281_cx_()));
			return getRenderAnchor(partialTicks).func_178788_d(entityPos);
		}

		/**
		 * Resolution goes through getOwnerEntity, which also rewrites OWNER_ID when the owner is
		 * found.
		 */
		public LivingEntity getOwnerLiving() {
			Entity owner = this.getOwnerEntity();
			return owner instanceof LivingEntity ? (LivingEntity) owner : null;
		}

		@Nullable
		public UUID getJutsuOwnerUuid() {
			return ownerUuid;
		}

		/**
		 * Every key except Owner and NpcAutoImpact is required: a missing or invalid one throws
		 * IllegalStateException. A missing Owner leaves ownerUuid null, which makes
		 * resolveOwnerEntity return null.
		 */
		@Override
		protected void func_70037_a(CompoundNBT compound) {
			this.ownerId = requireEntityId(readRequiredSavedInt(compound, "OwnerId", "Rasengan saved data"), "Rasengan saved data owner id");
			this.ownerUuid = readOptionalSavedOwnerUuid(compound);
			this.targetId = requireOptionalEntityId(readRequiredSavedInt(compound, "TargetId", "Rasengan saved data"), "Rasengan saved data target id");
			this.slot = requireRasenganSlot(readRequiredSavedInt(compound, "Slot", "Rasengan saved data"), "Rasengan saved data");
			this.requirementId = requireRequirementId(readRequiredSavedString(compound, "RequirementId", "Rasengan saved data"), "Rasengan saved data");
			this.burstApplied = readRequiredSavedBoolean(compound, "BurstApplied", "Rasengan saved data");
			// Data without an NpcAutoImpact byte loads as a player-style orb.
			this.npcAutoImpact = compound.func_150297_b("NpcAutoImpact", TAG_BYTE) && compound.func_74767_n("NpcAutoImpact");
			this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
			this.field_70180_af.func_187227_b(TARGET_ID, this.targetId);
			this.field_70180_af.func_187227_b(STATE, requireRasenganState(readRequiredSavedInt(compound, "State", "Rasengan saved data"), "Rasengan saved data"));
			this.field_70180_af.func_187227_b(PHASE_START_TICK, requireNonNegativeInt(readRequiredSavedInt(compound, "PhaseStartTick", "Rasengan saved data"), "Rasengan saved data phase start tick"));
			// A freshly loaded entity may have a lower tick count than the saved phase start.
			// Raising the count to at least that start makes the phase age begin at 0 immediately
			// instead of staying clamped until the count catches up.
			this.field_70173_aa = Math.max(this.field_70173_aa, this.field_70180_af.func_187225_a(PHASE_START_TICK));
			this.field_70180_af.func_187227_b(VISUAL_SEED, readRequiredSavedInt(compound, "VisualSeed", "Rasengan saved data"));
			this.setHitPosition(readRequiredSavedVector(compound, "Hit", "Rasengan saved data"));
			this.updateLook(requireDirection(readRequiredSavedVector(compound, "Look", "Rasengan saved data"), "Rasengan saved data look direction"));
		}

		/**
		 * Key names must match the reader: Hit and Look are written as HitX, HitY, HitZ and LookX,
		 * LookY, LookZ, which readRequiredSavedVector rebuilds from the prefix. Owner is omitted
		 * when the UUID is null.
		 */
		@Override
		protected void func_213281_b(CompoundNBT compound) {
			compound.func_74768_a("OwnerId", this.ownerId);
			if (this.ownerUuid != null) {
				compound.func_186854_a("Owner", this.ownerUuid);
			}
			compound.func_74768_a("TargetId", this.targetId);
			compound.func_74768_a("Slot", this.slot);
			compound.func_74778_a("RequirementId", requireRequirementId(this.requirementId, "Rasengan saved data"));
			compound.func_74757_a("BurstApplied", this.burstApplied);
			compound.func_74757_a("NpcAutoImpact", this.npcAutoImpact);
			compound.func_74768_a("State", this.getState());
			compound.func_74768_a("PhaseStartTick", this.field_70180_af.func_187225_a(PHASE_START_TICK));
			compound.func_74768_a("VisualSeed", this.getVisualSeed());
			compound.func_74776_a("HitX", this.field_70180_af.func_187225_a(HIT_X));
			compound.func_74776_a("HitY", this.field_70180_af.func_187225_a(HIT_Y));
			compound.func_74776_a("HitZ", this.field_70180_af.func_187225_a(HIT_Z));
			compound.func_74776_a("LookX", this.field_70180_af.func_187225_a(LOOK_X));
			compound.func_74776_a("LookY", this.field_70180_af.func_187225_a(LOOK_Y));
			compound.func_74776_a("LookZ", this.field_70180_af.func_187225_a(LOOK_Z));
		}

		/**
		 * The write order must match readSpawnData field for field. The literal true precedes the
		 * UUID because readRequiredOwnerUuid reads that flag first, and writing throws if no owner
		 * UUID is set.
		 */
		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			UUID owner = requireOwnerUuid(this.ownerUuid, "Rasengan spawn data");
			buffer.func_150787_b(this.ownerId);
			buffer.writeBoolean(true);
			buffer.func_179252_a(owner);
			buffer.func_150787_b(this.targetId);
			buffer.func_150787_b(this.slot);
			buffer.func_211400_a(requireRequirementId(this.requirementId, "Rasengan spawn data"), REQUIREMENT_ID_PACKET_MAX_LENGTH);
			buffer.func_150787_b(this.getState());
			buffer.func_150787_b(this.field_70180_af.func_187225_a(PHASE_START_TICK));
			buffer.func_150787_b(this.getVisualSeed());
			buffer.writeFloat(this.field_70180_af.func_187225_a(HIT_X));
			buffer.writeFloat(this.field_70180_af.func_187225_a(HIT_Y));
			buffer.writeFloat(this.field_70180_af.func_187225_a(HIT_Z));
			buffer.writeFloat(this.field_70180_af.func_187225_a(LOOK_X));
			buffer.writeFloat(this.field_70180_af.func_187225_a(LOOK_Y));
			buffer.writeFloat(this.field_70180_af.func_187225_a(LOOK_Z));
		}

		/**
		 * Each value is checked as it is read, and requireNoTrailingBytes makes any extra or
		 * misaligned payload throw instead of being ignored.
		 */
		@Override
		public void readSpawnData(PacketBuffer buffer) {
			this.ownerId = requireEntityId(buffer.func_150792_a(), "Rasengan spawn data owner id");
			this.ownerUuid = readRequiredOwnerUuid(buffer, "Rasengan spawn data");
			this.targetId = requireOptionalEntityId(buffer.func_150792_a(), "Rasengan spawn data target id");
			this.slot = requireRasenganSlot(buffer.func_150792_a(), "Rasengan spawn data");
			this.requirementId = requireRequirementId(buffer.func_150789_c(REQUIREMENT_ID_PACKET_MAX_LENGTH), "Rasengan spawn data");
			this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
			this.field_70180_af.func_187227_b(TARGET_ID, this.targetId);
			this.field_70180_af.func_187227_b(STATE, requireRasenganState(buffer.func_150792_a(), "Rasengan spawn data"));
			this.field_70180_af.func_187227_b(PHASE_START_TICK, requireNonNegativeInt(buffer.func_150792_a(), "Rasengan spawn data phase start tick"));
			this.field_70173_aa = Math.max(this.field_70173_aa, this.field_70180_af.func_187225_a(PHASE_START_TICK));
			this.field_70180_af.func_187227_b(VISUAL_SEED, buffer.func_150792_a());
			// The hit point only has to be finite; the look also passes requireDirection, which
			// rejects a zero vector and normalizes it.
			this.setHitPosition(requireFiniteVector(new Vector3d(buffer.readFloat(), buffer.readFloat(), buffer.readFloat()), "Rasengan spawn data hit position"));
			this.updateLook(requireDirection(new Vector3d(buffer.readFloat(), buffer.readFloat(), buffer.readFloat()), "Rasengan spawn data look direction"));
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Rasengan spawn data");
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

		@Override
		public AxisAlignedBB func_184177_bl() {
			// The box from func_174813_aQ is widened by 3.0 on every side; the heal and chains
			// entities use 8.0 and 16.0.
			return this.func_174813_aQ().func_186662_g(3.0D);
		}

		@Override
		public boolean func_70112_a(double distance) {
			// The argument is compared with 96 squared (9216), matching the tracking range of 96.
			return distance < 96.0D * 96.0D;
		}

		/**
		 * Every phase timer measures from the tick count stamped here, so state changes must go
		 * through this method.
		 */
		private void setState(int state) {
			this.field_70180_af.func_187227_b(STATE, state);
			this.field_70180_af.func_187227_b(PHASE_START_TICK, this.field_70173_aa);
		}

		/**
		 * partialTicks 1.0 takes the owner's current position rather than an interpolated one.
		 */
		private void setPositionToHand(LivingEntity owner) {
			Vector3d hand = getHandCenter(owner, 1.0F);
			this.func_70107_b(hand.field_72450_a, hand.field_72448_b, hand.field_72449_c);
		}

		private void setHitPosition(Vector3d hit) {
			this.field_70180_af.func_187227_b(HIT_X, (float) hit.field_72450_a);
			this.field_70180_af.func_187227_b(HIT_Y, (float) hit.field_72448_b);
			this.field_70180_af.func_187227_b(HIT_Z, (float) hit.field_72449_c);
		}

		/**
		 * A root or silence on the NPC owner, a lost or invalid target, or an expired armed
		 * window tears the jutsu down immediately; otherwise the owner keeps pursuing.
		 */
		private boolean maintainNpcRasenganTarget(LivingEntity owner, int state) {
			// A rooted or silenced NPC stops its navigation and its motion is zeroed before the
			// orb is removed, so it does not keep running toward the target.
			if (CombatControlStatusSystem.isMovementRooted(owner) || CombatControlStatusSystem.isJutsuSilenced(owner)) {
				if (owner instanceof MobEntity) {
					((MobEntity) owner).func_70661_as().func_75499_g();
				}
				owner.func_213317_d(Vector3d.field_186680_a);
				forceRemoveNoCooldown();
				return false;
			}
			// The target is re-checked each tick, including the mission rule, so a target that
			// becomes invalid mid-charge ends the attempt.
			LivingEntity target = this.getTargetLiving();
			if (target == null || !target.func_70089_S() || !isValidTarget(owner, target)
					|| !isAuthorizedNpcAutoImpact(owner, target)) {
				forceRemoveNoCooldown();
				return false;
			}
			// Squared distance against 18 * 18 = 324.
			if (owner.func_70068_e(target) > NPC_RASENGAN_LOST_TARGET_RANGE * NPC_RASENGAN_LOST_TARGET_RANGE) {
				forceRemoveNoCooldown();
				return false;
			}
			// Give up once the armed window has run out.
			if (state == STATE_ARMED && this.getPhaseAge(0.0F) > NPC_RASENGAN_MAX_ARMED_TICKS) {
				forceRemoveNoCooldown();
				return false;
			}
			// Pursuit runs only after every check passes; this is the only path that returns true.
			pursueNpcRasenganTarget(owner, target, state);
			return true;
		}

		/**
		 * Only MobEntity owners are steered: they face the target within 45 degrees per tick and
		 * stop when in contact. Otherwise they path toward the target at speed 1.34 while armed or
		 * 1.15 while charging.
		 */
		private void pursueNpcRasenganTarget(LivingEntity owner, LivingEntity target, int state) {
			if (!(owner instanceof MobEntity)) {
				return;
			}
			MobEntity mob = (MobEntity) owner;
			mob.func_70625_a(target, 45.0F, 45.0F);
			mob.func_70671_ap().func_75651_a(target, 45.0F, 45.0F);
			if (hasNpcRasenganContact(owner, target)) {
				mob.func_70661_as().func_75499_g();
				return;
			}
			mob.func_70661_as().func_75497_a(target, state == STATE_ARMED ? 1.34D : 1.15D);
		}

		/**
		 * Contact succeeds if the hand point lies in the target's widened box or inside a sphere
		 * around its body.
		 */
		private boolean hasNpcRasenganContact(LivingEntity owner, LivingEntity target) {
			Vector3d hand = getHandCenter(owner, 1.0F);
			// The box grows by 0.88 horizontally and by about 0.634 vertically on each side.
			AxisAlignedBB contactBox = target.func_174813_aQ().func_72314_b(
					NPC_RASENGAN_CONTACT_RADIUS, 0.6335999999999999D, NPC_RASENGAN_CONTACT_RADIUS);
			if (contactBox.func_72318_a(hand)) {
				return true;
			}
			// Otherwise test a sphere around the target's center mass.
			Vector3d centerMass = target.func_213303_ch().func_72441_c(0.0D, target.func_213302_cg() * 0.56F, 0.0D);
			// The radius scales with func_213311_cf but is at least 0.22 past the base. Example:
			// 0.6 * 0.34 = 0.204, so 0.22 applies, giving 1.10 and a squared bound of 1.21.
			double radius = NPC_RASENGAN_CONTACT_RADIUS + Math.max(0.22D, target.func_213311_cf() * 0.34F);
			return hand.func_72436_e(centerMass) <= radius * radius;
		}

		/**
		 * Stored normalized; a degenerate input falls back to +Z.
		 */
		private void updateLook(Vector3d look) {
			Vector3d safe = safeNormalize(look, new Vector3d(0.0D, 0.0D, 1.0D));
			this.field_70180_af.func_187227_b(LOOK_X, (float) safe.field_72450_a);
			this.field_70180_af.func_187227_b(LOOK_Y, (float) safe.field_72448_b);
			this.field_70180_af.func_187227_b(LOOK_Z, (float) safe.field_72449_c);
		}

		/**
		 * Skips a null target, a non-positive amount or a target failing func_70089_S. A missing
		 * owner removes the orb through func_70106_y without clearing the cast helper.
		 */
		private void dealRasenganDamage(LivingEntity target, float amount) {
			if (target == null || amount <= 0.0F || !target.func_70089_S()) {
				return;
			}
			LivingEntity owner = this.getOwnerLiving();
			if (owner == null || !owner.func_70089_S()) {
				this.func_70106_y();
				return;
			}
			// target.field_70172_ad is zeroed just before each of the two damage calls, contact
			// and burst.
			target.field_70172_ad = 0;
			target.func_70097_a(ElementalJutsuDamage.uzumakiRasengan(owner), amount);
		}

		/**
		 * Returns false when the burst cannot happen, after having already removed the entity; the
		 * tick then leaves burstApplied unset. The damage source is built from the resolved owner,
		 * so a missing owner stops the burst.
		 */
		private boolean applyBurstAndLaunch() {
			LivingEntity target = this.getTargetLiving();
			if (target == null || !target.func_70089_S()) {
				forceRemoveNoCooldown();
				return false;
			}
			LivingEntity owner = this.getOwnerLiving();
			if (owner == null || !owner.func_70089_S()) {
				this.func_70106_y();
				return false;
			}
			if (!isAuthorizedNpcAutoImpact(owner, target)) {
				forceRemoveNoCooldown();
				return false;
			}
			dealRasenganDamage(target, RASENGAN_BURST_DAMAGE);
			// The launch direction is the horizontal part of owner-to-target. If that is
			// degenerate, the flattened look is used, then +Z.
			Vector3d direction = target.func_213303_ch().func_178788_d(owner.func_213303_ch());
			direction = safeNormalize(new Vector3d(direction.field_72450_a, 0.0D, direction.field_72449_c), safeNormalize(new Vector3d(this.getLookDirection().field_72450_a, 0.0D, this.getLookDirection().field_72449_c), new Vector3d(0.0D, 0.0D, 1.0D)));
			spawnRasenganWhirlpoolBurst(direction);
			// Example: a target due east gets velocity (2.35, at least 0.46, 0). A faster upward
			// speed already present is kept by the max.
			target.func_213293_j(direction.field_72450_a * RASENGAN_KNOCKBACK_HORIZONTAL, Math.max(target.func_213322_ci().field_72448_b, RASENGAN_KNOCKBACK_VERTICAL), direction.field_72449_c * RASENGAN_KNOCKBACK_HORIZONTAL);
			target.field_70133_I = true;
			target.field_70143_R = 0.0F;
			return true;
		}

		/**
		 * Auto impacts of a severing-bonds mission NPC may only hit targets the mission allows;
		 * every other owner is authorized.
		 */
		private boolean isAuthorizedNpcAutoImpact(LivingEntity owner, LivingEntity target) {
			return !npcAutoImpact || !(owner instanceof ShinobiNpcEntity.CustomEntity)
					|| !ClanMissionSystem.isSeveringBondsActor((ShinobiNpcEntity.CustomEntity) owner)
					|| ClanMissionSystem.canAffect(owner, target);
		}

		/**
		 * Burst visuals follow the same private or public rule as the impact shake, going to the
		 * linked viewer only or to the world within 96 blocks.
		 */
		private void spawnRasenganWhirlpoolBurst(Vector3d direction) {
			if (!(this.field_70170_p instanceof ServerWorld)) {
				return;
			}
			ServerWorld serverWorld = (ServerWorld) this.field_70170_p;
			Vector3d hit = getHitPosition();
			// The burst axis is the launch direction tilted upward. Example: (1, 0, 0) plus 0.22
			// up normalizes to about (0.977, 0.215, 0).
			Vector3d forward = safeNormalize(direction.func_72441_c(0.0D, 0.22D, 0.0D), safeNormalize(getLookDirection(),
					new Vector3d(0.0D, 0.0D, 1.0D)));
			LivingEntity owner = this.getOwnerLiving();
			ServerPlayerEntity privateViewer = getPrivateSeveringViewer(owner);
			if (isPrivateSeveringOwner(owner)) {
				if (privateViewer != null) {
					JutsuVisualBurstNetwork.sendTo(privateViewer, 15, hit, forward,
							1.0F, 0, getVisualSeed());
				}
				// A private owner returns here even without a viewer, so nobody sees that burst.
				return;
			}
			JutsuVisualBurstNetwork.send(serverWorld, 15, hit, forward, 1.0F, 0,
					getVisualSeed(), 96.0D);
		}

		/**
		 * A severing-bonds actor is a ShinobiNpcEntity.CustomEntity that ClanMissionSystem reports
		 * as such; its visuals go only to the player linked to it.
		 */
		private boolean isPrivateSeveringOwner(@Nullable LivingEntity owner) {
			return owner instanceof ShinobiNpcEntity.CustomEntity
					&& ClanMissionSystem.isSeveringBondsActor((ShinobiNpcEntity.CustomEntity) owner);
		}

		@Nullable
		private ServerPlayerEntity getPrivateSeveringViewer(@Nullable LivingEntity owner) {
			if (!isPrivateSeveringOwner(owner) || !(this.field_70170_p instanceof ServerWorld)) {
				return null;
			}
			// The viewer is the player whose UUID the NPC returns from getOwnerUUID, looked up on
			// this world's server.
			UUID viewerId = ((ShinobiNpcEntity.CustomEntity) owner).getOwnerUUID();
			ServerPlayerEntity viewer = viewerId == null ? null
					: ((ServerWorld) this.field_70170_p).func_73046_m().func_184103_al().func_177451_a(viewerId);
			// Only a viewer in this entity's world gets the private visuals.
			return viewer != null && viewer.field_70170_p == this.field_70170_p ? viewer : null;
		}

		/**
		 * Ids of zero or below resolve to no target.
		 */
		private LivingEntity getTargetLiving() {
			Entity entity = this.targetId <= 0 ? null : this.field_70170_p.func_73045_a(this.targetId);
			return entity instanceof LivingEntity ? (LivingEntity) entity : null;
		}

		/**
		 * The UUID decides the owner; when it resolves, the cached id and OWNER_ID are updated to
		 * the entity found, which keeps the client pointing at the current instance.
		 */
		private Entity getOwnerEntity() {
			Entity owner = resolveOwnerEntity(this.field_70170_p, this.ownerId, this.ownerUuid);
			if (owner != null) {
				this.ownerId = owner.func_145782_y();
				this.field_70180_af.func_187227_b(OWNER_ID, ownerId);
			}
			return owner;
		}
	}

	// === Heal Bite transferable medical channel ===
	public static class HealBiteTransferEntity extends Entity implements IEntityAdditionalSpawnData {
		/**
		 * requireHealBiteState accepts exactly 0 to 2.
		 */
		public static final int STATE_PRIMED = 0;
		public static final int STATE_TRANSFER = 1;
		public static final int STATE_FIZZLE = 2;

		private static final DataParameter<Integer> OWNER_ID = EntityDataManager.<Integer>func_187226_a(HealBiteTransferEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> TARGET_ID = EntityDataManager.<Integer>func_187226_a(HealBiteTransferEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> STATE = EntityDataManager.<Integer>func_187226_a(HealBiteTransferEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> PHASE_START_TICK = EntityDataManager.<Integer>func_187226_a(HealBiteTransferEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> VISUAL_SEED = EntityDataManager.<Integer>func_187226_a(HealBiteTransferEntity.class, DataSerializers.field_187192_b);

		/**
		 * Same owner model as the Rasengan: the UUID resolves the owner and the id is a cache;
		 * targetId stays -1 until completeTransfer.
		 */
		private UUID ownerUuid;
		private int ownerId = -1;
		private int targetId = -1;
		private int slot;
		private String requirementId;

		public HealBiteTransferEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(UzumakiJutsuEntities.HEAL_BITE_TRANSFER, world);
		}

		public HealBiteTransferEntity(EntityType<? extends HealBiteTransferEntity> type, World world) {
			super(type, world);
			this.field_70145_X = true;
			this.field_70158_ak = true;
			this.func_189654_d(true);
		}

		/**
		 * Binds a player caster, stores slot and requirement id, then enters PRIMED at the chest
		 * with a sound. The slot is stored as given here, while saved data and spawn data require
		 * a normal combat slot.
		 */
		public void configurePrime(ServerPlayerEntity owner, int slot, String requirementId) {
			ServerPlayerEntity requiredOwner = requirePlayerOwner(owner, "Heal Bite prime configuration");
			this.ownerId = requiredOwner.func_145782_y();
			this.ownerUuid = requiredOwner.func_110124_au();
			this.targetId = -1;
			this.slot = slot;
			this.requirementId = requireRequirementId(requirementId, "Heal Bite prime configuration");
			this.field_70180_af.func_187227_b(OWNER_ID, ownerId);
			this.field_70180_af.func_187227_b(TARGET_ID, -1);
			// The seed is derived from the owner's id and tick count, so separate casts get
			// different seeds.
			this.field_70180_af.func_187227_b(VISUAL_SEED, requiredOwner.func_145782_y() * 51437 + requiredOwner.field_70173_aa * 43);
			this.setState(STATE_PRIMED);
			this.setPositionToAnchor(getChestCenter(requiredOwner, 1.0F));
			this.playPrimeSound(requiredOwner);
		}

		@Override
		protected void func_70088_a() {
			this.field_70180_af.func_187214_a(OWNER_ID, -1);
			this.field_70180_af.func_187214_a(TARGET_ID, -1);
			this.field_70180_af.func_187214_a(STATE, STATE_PRIMED);
			this.field_70180_af.func_187214_a(PHASE_START_TICK, 0);
			this.field_70180_af.func_187214_a(VISUAL_SEED, 0);
		}

		/**
		 * Server-only timers: a prime expires after 100 ticks, and the transfer and fizzle visuals
		 * remove the entity after 16 and 12 ticks.
		 */
		@Override
		public void func_70071_h_() {
			super.func_70071_h_();
			this.field_70145_X = true;
			this.func_189654_d(true);
			this.field_70143_R = 0.0F;
			if (this.field_70170_p.field_72995_K) {
				return;
			}

			int state = this.getState();
			// A primed effect needs a player owner that passes func_70089_S; otherwise it is
			// removed with no cooldown.
			if (state == STATE_PRIMED) {
				LivingEntity owner = this.getOwnerLiving();
				if (!(owner instanceof ServerPlayerEntity) || !owner.func_70089_S()) {
					forceRemoveNoCooldown();
					return;
				}
				this.setPositionToAnchor(getChestCenter(owner, 1.0F));
				// An unused prime turns into a fizzle with the 80-tick expire cooldown applied
				// through finishHealBite.
				if (this.getPhaseAge(0.0F) >= HEAL_BITE_PRIME_TICKS) {
					fizzleWithCooldown((ServerPlayerEntity) owner, HEAL_BITE_EXPIRE_COOLDOWN_TICKS);
				}
			} else if (state == STATE_TRANSFER) {
				// During TRANSFER the entity sits at the midpoint of the caster's and target's
				// chests, recomputed each tick.
				this.setPositionToAnchor(getRenderMidpoint(1.0F));
				if (this.getPhaseAge(0.0F) >= HEAL_BITE_TRANSFER_TICKS) {
					this.func_70106_y();
				}
			} else if (state == STATE_FIZZLE) {
				// A fizzle keeps tracking its owner while one resolves, and stays where it is
				// otherwise.
				LivingEntity owner = this.getOwnerLiving();
				if (owner != null && owner.func_70089_S()) {
					this.setPositionToAnchor(getChestCenter(owner, 1.0F));
				}
				if (this.getPhaseAge(0.0F) >= HEAL_BITE_FIZZLE_TICKS) {
					this.func_70106_y();
				}
			}
		}

		/**
		 * Does nothing when field_72995_K is set, or when the target is null, though a null owner
		 * still throws. Ids are refreshed, the effect moves to the chest midpoint, the sound plays
		 * at the target, and TRANSFER starts. Neither healing nor a cooldown is applied here.
		 */
		public void completeTransfer(ServerPlayerEntity owner, LivingEntity target) {
			if (this.field_70170_p.field_72995_K) {
				return;
			}
			ServerPlayerEntity requiredOwner = requirePlayerOwner(owner, "Heal Bite transfer");
			if (target == null) {
				return;
			}
			this.ownerId = requiredOwner.func_145782_y();
			this.ownerUuid = requiredOwner.func_110124_au();
			this.targetId = target.func_145782_y();
			this.field_70180_af.func_187227_b(OWNER_ID, ownerId);
			this.field_70180_af.func_187227_b(TARGET_ID, targetId);
			this.setPositionToAnchor(midpoint(getChestCenter(requiredOwner, 1.0F), getChestCenter(target, 1.0F)));
			this.playTransferSound(requiredOwner, target);
			this.setState(STATE_TRANSFER);
		}

		/**
		 * finishHealBite is told the cooldown before the state changes, so the owner's record is
		 * closed when FIZZLE begins.
		 */
		public void fizzleWithCooldown(ServerPlayerEntity owner, int cooldownTicks) {
			if (this.field_70170_p.field_72995_K) {
				return;
			}
			ServerPlayerEntity requiredOwner = requirePlayerOwner(owner, "Heal Bite fizzle");
			this.ownerId = requiredOwner.func_145782_y();
			this.ownerUuid = requiredOwner.func_110124_au();
			this.field_70180_af.func_187227_b(OWNER_ID, ownerId);
			this.setPositionToAnchor(getChestCenter(requiredOwner, 1.0F));
			this.playFizzleSound(requiredOwner);
			UzumakiJutsuCastHelper.finishHealBite(requiredOwner, this, cooldownTicks);
			this.setState(STATE_FIZZLE);
		}

		/**
		 * Detaches from the cast helper and removes the entity without a cooldown.
		 */
		public void forceRemoveNoCooldown() {
			LivingEntity owner = this.getOwnerLiving();
			if (owner != null) {
				UzumakiJutsuCastHelper.clearHealBite(owner, this);
			}
			this.func_70106_y();
		}

		/**
		 * A removed entity is not primed even while its state still reads PRIMED.
		 */
		public boolean isPrimed() {
			return this.getState() == STATE_PRIMED && !this.field_70128_L;
		}

		/**
		 * Any outcome, including a removed entity, counts as finished.
		 */
		public boolean isFinished() {
			return this.getState() == STATE_TRANSFER || this.getState() == STATE_FIZZLE || this.field_70128_L;
		}

		public int getState() {
			return this.field_70180_af.func_187225_a(STATE);
		}

		public int getSlot() {
			return slot;
		}

		public String getRequirementId() {
			return requirementId;
		}

		public int getVisualSeed() {
			return this.field_70180_af.func_187225_a(VISUAL_SEED);
		}

		/**
		 * Not gated on state. Example: 50 ticks into a prime gives 50 / 100 = 0.5.
		 */
		public float getPrimeProgress(float partialTicks) {
			return MathHelper.func_76131_a(this.getPhaseAge(partialTicks) / (float) HEAL_BITE_PRIME_TICKS, 0.0F, 1.0F);
		}

		public float getTransferProgress(float partialTicks) {
			if (this.getState() != STATE_TRANSFER) {
				return 0.0F;
			}
			return MathHelper.func_76131_a(this.getPhaseAge(partialTicks) / (float) HEAL_BITE_TRANSFER_TICKS, 0.0F, 1.0F);
		}

		public float getFizzleProgress(float partialTicks) {
			if (this.getState() != STATE_FIZZLE) {
				return 0.0F;
			}
			return MathHelper.func_76131_a(this.getPhaseAge(partialTicks) / (float) HEAL_BITE_FIZZLE_TICKS, 0.0F, 1.0F);
		}

		public float getPhaseAge(float partialTicks) {
			return Math.max(0.0F, (float) this.field_70173_aa + partialTicks - this.field_70180_af.func_187225_a(PHASE_START_TICK));
		}

		/**
		 * Both anchors fall back to the entity's own interpolated position when the owner or
		 * target cannot be resolved.
		 */
		public Vector3d getCasterAnchor(float partialTicks) {
			LivingEntity owner = this.getOwnerLiving();
			if (owner != null) {
				return getChestCenter(owner, partialTicks);
			}
			return getInterpolatedPosition(partialTicks);
		}

		public Vector3d getTargetAnchor(float partialTicks) {
			LivingEntity target = this.getTargetLiving();
			if (target != null) {
				return getChestCenter(target, partialTicks);
			}
			return getInterpolatedPosition(partialTicks);
		}

		/**
		 * Only TRANSFER spans caster and target; the other states draw at the caster.
		 */
		public Vector3d getRenderMidpoint(float partialTicks) {
			if (this.getState() == STATE_TRANSFER) {
				return midpoint(getCasterAnchor(partialTicks), getTargetAnchor(partialTicks));
			}
			return getCasterAnchor(partialTicks);
		}

		public Vector3d getRenderLocalOffset(float partialTicks) {
			return getRenderMidpoint(partialTicks).func_178788_d(getInterpolatedPosition(partialTicks));
		}

		public LivingEntity getOwnerLiving() {
			Entity owner = this.getOwnerEntity();
			return owner instanceof LivingEntity ? (LivingEntity) owner : null;
		}

		/**
		 * Ids of zero or below, or a null world, give no target.
		 */
		public LivingEntity getTargetLiving() {
			Entity target = this.targetId > 0 && this.field_70170_p != null ? this.field_70170_p.func_73045_a(this.targetId) : null;
			return target instanceof LivingEntity ? (LivingEntity) target : null;
		}

		/**
		 * Owner and the other keys are handled as in the Rasengan reader, but Slot must pass
		 * requireNormalCombatSlot, so slot 0 is rejected here.
		 */
		@Override
		protected void func_70037_a(CompoundNBT compound) {
			this.ownerId = requireEntityId(readRequiredSavedInt(compound, "OwnerId", "Heal Bite saved data"), "Heal Bite saved data owner id");
			this.ownerUuid = readOptionalSavedOwnerUuid(compound);
			this.targetId = requireOptionalEntityId(readRequiredSavedInt(compound, "TargetId", "Heal Bite saved data"), "Heal Bite saved data target id");
			this.slot = requireNormalCombatSlot(readRequiredSavedInt(compound, "Slot", "Heal Bite saved data"), "Heal Bite saved data");
			this.requirementId = requireRequirementId(readRequiredSavedString(compound, "RequirementId", "Heal Bite saved data"), "Heal Bite saved data");
			this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
			this.field_70180_af.func_187227_b(TARGET_ID, this.targetId);
			this.field_70180_af.func_187227_b(STATE, requireHealBiteState(readRequiredSavedInt(compound, "State", "Heal Bite saved data"), "Heal Bite saved data"));
			this.field_70180_af.func_187227_b(PHASE_START_TICK, requireNonNegativeInt(readRequiredSavedInt(compound, "PhaseStartTick", "Heal Bite saved data"), "Heal Bite saved data phase start tick"));
			this.field_70180_af.func_187227_b(VISUAL_SEED, readRequiredSavedInt(compound, "VisualSeed", "Heal Bite saved data"));
		}

		/**
		 * Stores only ids, slot, requirement id and phase data, since positions are recomputed
		 * from the anchors each tick.
		 */
		@Override
		protected void func_213281_b(CompoundNBT compound) {
			compound.func_74768_a("OwnerId", this.ownerId);
			if (this.ownerUuid != null) {
				compound.func_186854_a("Owner", this.ownerUuid);
			}
			compound.func_74768_a("TargetId", this.targetId);
			compound.func_74768_a("Slot", this.slot);
			compound.func_74778_a("RequirementId", requireRequirementId(this.requirementId, "Heal Bite saved data"));
			compound.func_74768_a("State", this.getState());
			compound.func_74768_a("PhaseStartTick", this.field_70180_af.func_187225_a(PHASE_START_TICK));
			compound.func_74768_a("VisualSeed", this.getVisualSeed());
		}

		/**
		 * The layout must mirror readSpawnData exactly: owner id, the true flag, UUID, target id,
		 * slot, requirement id, state, phase start and seed.
		 */
		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			UUID owner = requireOwnerUuid(this.ownerUuid, "Heal Bite spawn data");
			buffer.func_150787_b(this.ownerId);
			buffer.writeBoolean(true);
			buffer.func_179252_a(owner);
			buffer.func_150787_b(this.targetId);
			buffer.func_150787_b(this.slot);
			buffer.func_211400_a(requireRequirementId(this.requirementId, "Heal Bite spawn data"), REQUIREMENT_ID_PACKET_MAX_LENGTH);
			buffer.func_150787_b(this.getState());
			buffer.func_150787_b(this.field_70180_af.func_187225_a(PHASE_START_TICK));
			buffer.func_150787_b(this.getVisualSeed());
		}

		/**
		 * Reads in write order, validating as it goes, and rejects any bytes left over.
		 */
		@Override
		public void readSpawnData(PacketBuffer buffer) {
			this.ownerId = requireEntityId(buffer.func_150792_a(), "Heal Bite spawn data owner id");
			this.ownerUuid = readRequiredOwnerUuid(buffer, "Heal Bite spawn data");
			this.targetId = requireOptionalEntityId(buffer.func_150792_a(), "Heal Bite spawn data target id");
			this.slot = requireNormalCombatSlot(buffer.func_150792_a(), "Heal Bite spawn data");
			this.requirementId = requireRequirementId(buffer.func_150789_c(REQUIREMENT_ID_PACKET_MAX_LENGTH), "Heal Bite spawn data");
			this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
			this.field_70180_af.func_187227_b(TARGET_ID, this.targetId);
			this.field_70180_af.func_187227_b(STATE, requireHealBiteState(buffer.func_150792_a(), "Heal Bite spawn data"));
			this.field_70180_af.func_187227_b(PHASE_START_TICK, requireNonNegativeInt(buffer.func_150792_a(), "Heal Bite spawn data phase start tick"));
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

		@Override
		public AxisAlignedBB func_184177_bl() {
			// The box from func_174813_aQ is widened by 8.0 on every side.
			return this.func_174813_aQ().func_186662_g(8.0D);
		}

		@Override
		public boolean func_70112_a(double distance) {
			return distance < 96.0D * 96.0D;
		}

		private void setState(int state) {
			this.field_70180_af.func_187227_b(STATE, state);
			this.field_70180_af.func_187227_b(PHASE_START_TICK, this.field_70173_aa);
		}

		/**
		 * A null anchor keeps the current position.
		 */
		private void setPositionToAnchor(Vector3d anchor) {
			Vector3d safe = anchor == null ? this.func_213303_ch() : anchor;
			this.func_70107_b(safe.field_72450_a, safe.field_72448_b, safe.field_72449_c);
		}

		private Vector3d getInterpolatedPosition(float partialTicks) {
			return new Vector3d(MathHelper.func_219803_d(partialTicks, this.field_70142_S, this.func_226277_ct_()), MathHelper.func_219803_d(partialTicks, this.field_70137_T, this.func_226278_cu_()), MathHelper.func_219803_d(partialTicks, this.field_70136_U, this.func_226281_cx_()));
		}

		/**
		 * The three sounds differ only in event, volume and pitch: prime and fizzle play at the
		 * owner, transfer plays at the target.
		 */
		private void playPrimeSound(LivingEntity owner) {
			owner.field_70170_p.func_184148_a(null, owner.func_226277_ct_(), owner.func_226280_cw_(), owner.func_226281_cx_(), SoundEvents.field_190021_aL, SoundCategory.PLAYERS, 0.38F, 1.28F);
		}

		private void playTransferSound(LivingEntity owner, LivingEntity target) {
			target.field_70170_p.func_184148_a(null, target.func_226277_ct_(), target.func_226280_cw_(), target.func_226281_cx_(), SoundEvents.field_187604_bf, SoundCategory.PLAYERS, 0.55F, 1.55F);
		}

		private void playFizzleSound(LivingEntity owner) {
			owner.field_70170_p.func_184148_a(null, owner.func_226277_ct_(), owner.func_226280_cw_(), owner.func_226281_cx_(), SoundEvents.field_187646_bt, SoundCategory.PLAYERS, 0.32F, 1.65F);
		}

		private Entity getOwnerEntity() {
			Entity owner = resolveOwnerEntity(this.field_70170_p, this.ownerId, this.ownerUuid);
			if (owner != null) {
				this.ownerId = owner.func_145782_y();
				this.field_70180_af.func_187227_b(OWNER_ID, ownerId);
			}
			return owner;
		}
	}

	// === Uzumaki Chains bind projectile/status entity ===
	public static class UzumakiChainsEntity extends Entity implements IEntityAdditionalSpawnData {
		/**
		 * requireUzumakiChainsState accepts exactly 0 to 4.
		 */
		public static final int STATE_STARTUP = 0;
		public static final int STATE_TRAVEL = 1;
		public static final int STATE_BOUND = 2;
		public static final int STATE_MISS = 3;
		public static final int STATE_FADE = 4;

		/**
		 * Start, end and direction are synced floats so the client can draw the chain segment and
		 * its travel without server fields.
		 */
		private static final DataParameter<Integer> OWNER_ID = EntityDataManager.<Integer>func_187226_a(UzumakiChainsEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> TARGET_ID = EntityDataManager.<Integer>func_187226_a(UzumakiChainsEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> STATE = EntityDataManager.<Integer>func_187226_a(UzumakiChainsEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> PHASE_START_TICK = EntityDataManager.<Integer>func_187226_a(UzumakiChainsEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> VISUAL_SEED = EntityDataManager.<Integer>func_187226_a(UzumakiChainsEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Float> START_X = EntityDataManager.<Float>func_187226_a(UzumakiChainsEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> START_Y = EntityDataManager.<Float>func_187226_a(UzumakiChainsEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> START_Z = EntityDataManager.<Float>func_187226_a(UzumakiChainsEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> END_X = EntityDataManager.<Float>func_187226_a(UzumakiChainsEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> END_Y = EntityDataManager.<Float>func_187226_a(UzumakiChainsEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> END_Z = EntityDataManager.<Float>func_187226_a(UzumakiChainsEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> DIR_X = EntityDataManager.<Float>func_187226_a(UzumakiChainsEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> DIR_Y = EntityDataManager.<Float>func_187226_a(UzumakiChainsEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> DIR_Z = EntityDataManager.<Float>func_187226_a(UzumakiChainsEntity.class, DataSerializers.field_187193_c);

		private UUID ownerUuid;
		private int ownerId = -1;
		private int targetId = -1;
		private int slot;
		private String requirementId;

		public UzumakiChainsEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(UzumakiJutsuEntities.UZUMAKI_CHAINS, world);
		}

		public UzumakiChainsEntity(EntityType<? extends UzumakiChainsEntity> type, World world) {
			super(type, world);
			this.field_70145_X = true;
			this.field_70158_ak = true;
			this.func_189654_d(true);
		}

		/**
		 * Start and end both begin at the chain origin in front of the chest, with the direction
		 * taken from the owner's look. The startup sound plays before the state is set.
		 */
		public void configure(ServerPlayerEntity owner, int slot, String requirementId) {
			ServerPlayerEntity requiredOwner = requirePlayerOwner(owner, "Uzumaki Chains configuration");
			this.ownerId = requiredOwner.func_145782_y();
			this.ownerUuid = requiredOwner.func_110124_au();
			this.targetId = -1;
			this.slot = slot;
			this.requirementId = requireRequirementId(requirementId, "Uzumaki Chains configuration");
			this.field_70180_af.func_187227_b(OWNER_ID, ownerId);
			this.field_70180_af.func_187227_b(TARGET_ID, -1);
			this.field_70180_af.func_187227_b(VISUAL_SEED, requiredOwner.func_145782_y() * 93371 + requiredOwner.field_70173_aa * 29);
			Vector3d start = getChainsStart(requiredOwner, 1.0F);
			Vector3d look = safeNormalize(requiredOwner.func_70040_Z(), new Vector3d(0.0D, 0.0D, 1.0D));
			this.setStartPosition(start);
			this.setEndPosition(start);
			this.setDirection(look);
			this.func_70107_b(start.field_72450_a, start.field_72448_b, start.field_72449_c);
			requiredOwner.field_70170_p.func_184148_a(null, requiredOwner.func_226277_ct_(), requiredOwner.func_226280_cw_(), requiredOwner.func_226281_cx_(), getUzumakiChainsSound(), SoundCategory.PLAYERS, 0.82F, 0.82F);
			this.setState(STATE_STARTUP);
		}

		@Override
		protected void func_70088_a() {
			this.field_70180_af.func_187214_a(OWNER_ID, -1);
			this.field_70180_af.func_187214_a(TARGET_ID, -1);
			this.field_70180_af.func_187214_a(STATE, STATE_STARTUP);
			this.field_70180_af.func_187214_a(PHASE_START_TICK, 0);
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
		}

		/**
		 * Every tick the owner must be a living player and pass the lifecycle check; then the
		 * current state's step runs.
		 */
		@Override
		public void func_70071_h_() {
			super.func_70071_h_();
			this.field_70145_X = true;
			this.func_189654_d(true);
			this.field_70143_R = 0.0F;
			if (this.field_70170_p.field_72995_K) {
				return;
			}

			// A missing owner, or one failing func_70089_S, removes the chain with no cooldown.
			ServerPlayerEntity owner = this.getOwnerPlayer();
			if (owner == null || !owner.func_70089_S()) {
				forceRemoveNoCooldown();
				return;
			}
			// When the lifecycle check removes the chain, the helper link is cleared here, since
			// that check does not go through forceRemoveNoCooldown.
			if (JutsuProjectileLifecycle.removeIfInvalid(this, owner)) {
				UzumakiJutsuCastHelper.clearUzumakiChains(owner, this);
				return;
			}

			int state = this.getState();
			// Startup re-reads the owner's look every tick, so travel uses the direction from the
			// last startup tick.
			if (state == STATE_STARTUP) {
				Vector3d start = getChainsStart(owner, 1.0F);
				this.setStartPosition(start);
				this.setEndPosition(start);
				this.setDirection(safeNormalize(owner.func_70040_Z(), new Vector3d(0.0D, 0.0D, 1.0D)));
				this.func_70107_b(start.field_72450_a, start.field_72448_b, start.field_72449_c);
				if (this.getPhaseAge(0.0F) >= UZUMAKI_CHAINS_STARTUP_TICKS) {
					this.setState(STATE_TRAVEL);
				}
			} else if (state == STATE_TRAVEL) {
				advanceTravel(owner);
			} else if (state == STATE_BOUND) {
				tickBound(owner);
			} else if (state == STATE_MISS) {
				// A false result means the midpoint failed the lifecycle check; the tick stops
				// without clearing the helper.
				if (!setPositionToMidpoint()) {
					return;
				}
				if (this.getPhaseAge(0.0F) >= UZUMAKI_CHAINS_MISS_STUN_TICKS) {
					this.setState(STATE_FADE);
				}
			} else if (state == STATE_FADE) {
				if (!setPositionToMidpoint()) {
					return;
				}
				if (this.getPhaseAge(0.0F) >= UZUMAKI_CHAINS_FADE_TICKS) {
					this.func_70106_y();
				}
			}
		}

		/**
		 * Each tick sweeps only the slice between the previous and next distances. Example: at age
		 * 4, previous = 12 * 3/8 = 4.5 and next = 12 * 4/8 = 6.0, so the slice spans 4.5 to 6
		 * blocks along the direction.
		 */
		private void advanceTravel(ServerPlayerEntity owner) {
			float age = this.getPhaseAge(0.0F);
			double previousDistance = UZUMAKI_CHAINS_RANGE * MathHelper.func_76131_a(((age - 1.0F) / (float) UZUMAKI_CHAINS_TRAVEL_TICKS), 0.0F, 1.0F);
			double nextDistance = UZUMAKI_CHAINS_RANGE * MathHelper.func_76131_a(age / (float) UZUMAKI_CHAINS_TRAVEL_TICKS, 0.0F, 1.0F);
			Vector3d start = this.getStartPosition();
			Vector3d direction = this.getDirection();
			Vector3d sweepStart = start.func_178787_e(direction.func_186678_a(previousDistance));
			Vector3d desiredEnd = start.func_178787_e(direction.func_186678_a(nextDistance));
			// An invalid destination ends the chain before any ray or entity test.
			if (JutsuProjectileLifecycle.removeIfDestinationInvalid(this, desiredEnd)) {
				UzumakiJutsuCastHelper.clearUzumakiChains(owner, this);
				return;
			}

			// The block ray uses the COLLIDER block mode and skips fluids.
			BlockRayTraceResult blockRay = this.field_70170_p.func_217299_a(new RayTraceContext(sweepStart, desiredEnd, RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, this));
			boolean blockHit = blockRay != null && blockRay.func_216346_c() == RayTraceResult.Type.BLOCK;
			Vector3d blockPoint = blockHit ? blockRay.func_216347_e() : desiredEnd;
			// The entity search is capped at the block point with the same func_72436_e measure,
			// so targets behind a wall are not bound.
			double blockDistance = sweepStart.func_72436_e(blockPoint);
			// Entities are tested before the block result, so a target in front of a wall within
			// this slice wins over the wall.
			TargetHit hit = findEntityHit(owner, sweepStart, blockPoint, blockDistance);
			if (hit != null) {
				bindTarget(owner, hit.target, hit.hitPosition);
				return;
			}

			if (blockHit) {
				missAt(owner, blockPoint);
				return;
			}
			// With no hit, the end extends to the new distance and the entity recentres between
			// start and end.
			this.setEndPosition(desiredEnd);
			if (!setPositionToMidpoint()) {
				UzumakiJutsuCastHelper.clearUzumakiChains(owner, this);
				return;
			}
			// At age 8 the slice reaches the full 12 blocks; if nothing was hit, the chain misses
			// at its tip.
			if (age >= UZUMAKI_CHAINS_TRAVEL_TICKS) {
				missAt(owner, desiredEnd);
			}
		}

		/**
		 * Candidates come from the slice's box widened by 0.85 and must pass isValidTarget. Each
		 * box is widened by 0.35 and intersected with the slice, and the nearest intersection to
		 * the slice start is kept.
		 */
		private TargetHit findEntityHit(ServerPlayerEntity owner, Vector3d segmentStart, Vector3d segmentEnd, double maxDistanceSq) {
			AxisAlignedBB searchBox = new AxisAlignedBB(segmentStart, segmentEnd).func_186662_g(0.85D);
			List<LivingEntity> targets = this.field_70170_p.func_175647_a(LivingEntity.class, searchBox, candidate -> isValidTarget(owner, candidate));
			LivingEntity best = null;
			Vector3d bestHit = null;
			// The 0.001 margin lets a target touching the block point still count.
			double bestDistance = maxDistanceSq + 0.001D;
			for (LivingEntity target : targets) {
				Optional<Vector3d> hit = target.func_174813_aQ().func_186662_g(0.35D).func_216365_b(segmentStart, segmentEnd);
				if (!hit.isPresent()) {
					continue;
				}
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
		 * A target failing func_70089_S turns the hit into a miss at the hit point. Otherwise the
		 * chain is re-anchored owner-to-chest, the target is rooted and silenced for 60 ticks, the
		 * 360-tick cooldown is set, and BOUND starts.
		 */
		private void bindTarget(ServerPlayerEntity owner, LivingEntity target, Vector3d hitPosition) {
			if (target == null || !target.func_70089_S()) {
				missAt(owner, hitPosition);
				return;
			}
			this.targetId = target.func_145782_y();
			this.field_70180_af.func_187227_b(TARGET_ID, targetId);
			this.setStartPosition(getChainsStart(owner, 1.0F));
			Vector3d targetAnchor = getChestCenter(target, 1.0F);
			this.setEndPosition(targetAnchor);
			if (!setPositionToMidpoint()) {
				UzumakiJutsuCastHelper.clearUzumakiChains(owner, this);
				return;
			}
			CombatControlStatusSystem.rootAndSilence(target, UZUMAKI_CHAINS_BIND_TICKS, target.func_213303_ch(), "uzumaki_chains");
			UzumakiJutsuCastHelper.finishUzumakiChains(owner, this, UZUMAKI_CHAINS_HIT_COOLDOWN_TICKS);
			target.field_70170_p.func_184148_a(null, target.func_226277_ct_(), target.func_226280_cw_(), target.func_226281_cx_(), getUzumakiChainsSound(), SoundCategory.PLAYERS, 0.92F, 0.66F);
			this.setState(STATE_BOUND);
		}

		/**
		 * A null endpoint keeps the current end. The 200-tick miss cooldown is applied before MISS
		 * starts, and the sound plays at the owner.
		 */
		private void missAt(ServerPlayerEntity owner, Vector3d endpoint) {
			Vector3d safeEndpoint = endpoint == null ? this.getEndPosition() : endpoint;
			this.setEndPosition(safeEndpoint);
			if (!setPositionToMidpoint()) {
				UzumakiJutsuCastHelper.clearUzumakiChains(owner, this);
				return;
			}
			UzumakiJutsuCastHelper.finishUzumakiChains(owner, this, UZUMAKI_CHAINS_MISS_COOLDOWN_TICKS);
			owner.field_70170_p.func_184148_a(null, owner.func_226277_ct_(), owner.func_226280_cw_(), owner.func_226281_cx_(), getUzumakiChainsSound(), SoundCategory.PLAYERS, 0.68F, 1.12F);
			this.setState(STATE_MISS);
		}


		/**
		 * The chain follows both bodies. Pulses fire when the whole-tick bound age is a positive
		 * multiple of 20, which is checked before the 60-tick end; ages 20, 40 and 60 therefore
		 * all pulse, for 6.0 damage in total.
		 */
		private void tickBound(ServerPlayerEntity owner) {
			LivingEntity target = this.getTargetLiving();
			// A target that disappears or fails func_70089_S ends the bind early by fading.
			if (target == null || !target.func_70089_S()) {
				this.setState(STATE_FADE);
				return;
			}
			this.setStartPosition(getChainsStart(owner, 1.0F));
			this.setEndPosition(getChestCenter(target, 1.0F));
			if (!setPositionToMidpoint()) {
				return;
			}
			int boundAge = MathHelper.func_76141_d(this.getPhaseAge(0.0F));
			if (boundAge > 0 && boundAge % UZUMAKI_CHAINS_DOT_INTERVAL_TICKS == 0) {
				applyBoundPulse(owner, target);
			}
			if (this.getPhaseAge(0.0F) >= UZUMAKI_CHAINS_BIND_TICKS) {
				this.setState(STATE_FADE);
			}
		}

		/**
		 * Damage is scaled by the interval in seconds: 20 / 20.0 = 1.0, giving 2.0 damage and a
		 * 5.0 drain. The drain applies only to ServerPlayerEntity targets.
		 */
		private void applyBoundPulse(ServerPlayerEntity owner, LivingEntity target) {
			float seconds = UZUMAKI_CHAINS_DOT_INTERVAL_TICKS / 20.0F;
			float damage = Math.max(0.0F, UZUMAKI_CHAINS_DAMAGE_PER_SECOND * seconds);
			if (damage > 0.0F) {
				target.func_70097_a(ElementalJutsuDamage.uzumakiChains(owner), damage);
			}
			if (target instanceof ServerPlayerEntity) {
				drainTargetChakra((ServerPlayerEntity) target, UZUMAKI_CHAINS_TARGET_CHAKRA_DRAIN_PER_SECOND * seconds);
			}
		}

		/**
		 * Uses the registered iceeramen:uzumaki_chains sound when present, and the built-in
		 * fallback event otherwise.
		 */
		private static SoundEvent getUzumakiChainsSound() {
			SoundEvent sound = ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("iceeramen", "uzumaki_chains"));
			return sound == null ? SoundEvents.field_232695_bC_ : sound;
		}

		/**
		 * Same no-cooldown removal as the other two types, but the owner must resolve as a player
		 * for the helper link to be cleared.
		 */
		public void forceRemoveNoCooldown() {
			ServerPlayerEntity owner = this.getOwnerPlayer();
			if (owner != null) {
				UzumakiJutsuCastHelper.clearUzumakiChains(owner, this);
			}
			this.func_70106_y();
		}

		/**
		 * BOUND counts as finished along with MISS, FADE and removal.
		 */
		public boolean isFinished() {
			return this.getState() == STATE_BOUND || this.getState() == STATE_MISS || this.getState() == STATE_FADE || this.field_70128_L;
		}

		public int getState() {
			return this.field_70180_af.func_187225_a(STATE);
		}

		public int getSlot() {
			return slot;
		}

		public String getRequirementId() {
			return requirementId;
		}

		public int getVisualSeed() {
			return this.field_70180_af.func_187225_a(VISUAL_SEED);
		}

		public Vector3d getStartPosition() {
			return new Vector3d(this.field_70180_af.func_187225_a(START_X), this.field_70180_af.func_187225_a(START_Y), this.field_70180_af.func_187225_a(START_Z));
		}

		public Vector3d getEndPosition() {
			return new Vector3d(this.field_70180_af.func_187225_a(END_X), this.field_70180_af.func_187225_a(END_Y), this.field_70180_af.func_187225_a(END_Z));
		}

		public Vector3d getDirection() {
			return safeNormalize(new Vector3d(this.field_70180_af.func_187225_a(DIR_X), this.field_70180_af.func_187225_a(DIR_Y), this.field_70180_af.func_187225_a(DIR_Z)), new Vector3d(0.0D, 0.0D, 1.0D));
		}

		public float getStartupProgress(float partialTicks) {
			return this.getState() == STATE_STARTUP ? MathHelper.func_76131_a(this.getPhaseAge(partialTicks) / (float) UZUMAKI_CHAINS_STARTUP_TICKS, 0.0F, 1.0F) : 1.0F;
		}

		/**
		 * Reads 0 during startup and 1 in every state after travel.
		 */
		public float getTravelProgress(float partialTicks) {
			if (this.getState() != STATE_TRAVEL) {
				return this.getState() == STATE_STARTUP ? 0.0F : 1.0F;
			}
			return MathHelper.func_76131_a(this.getPhaseAge(partialTicks) / (float) UZUMAKI_CHAINS_TRAVEL_TICKS, 0.0F, 1.0F);
		}

		public float getBoundProgress(float partialTicks) {
			return this.getState() == STATE_BOUND
					? MathHelper.func_76131_a(this.getPhaseAge(partialTicks) / (float) UZUMAKI_CHAINS_BIND_TICKS, 0.0F, 1.0F) : 0.0F;
		}

		public float getMissProgress(float partialTicks) {
			return this.getState() == STATE_MISS ? MathHelper.func_76131_a(this.getPhaseAge(partialTicks) / (float) UZUMAKI_CHAINS_MISS_STUN_TICKS, 0.0F, 1.0F) : 0.0F;
		}

		public float getFadeProgress(float partialTicks) {
			return this.getState() == STATE_FADE ? MathHelper.func_76131_a(this.getPhaseAge(partialTicks) / (float) UZUMAKI_CHAINS_FADE_TICKS, 0.0F, 1.0F) : 0.0F;
		}

		public float getPhaseAge(float partialTicks) {
			return Math.max(0.0F, (float) this.field_70173_aa + partialTicks - this.field_70180_af.func_187225_a(PHASE_START_TICK));
		}

		/**
		 * While BOUND, or while fading with a live target, the start follows the owner's
		 * interpolated chain origin. Otherwise the stored start is used, and the result is made
		 * relative to the entity for drawing.
		 */
		public Vector3d getRenderLocalStart(float partialTicks) {
			Vector3d start = this.getStartPosition();
			int state = this.getState();
			if (state == STATE_BOUND || (state == STATE_FADE && this.getTargetLiving() != null)) {
				LivingEntity owner = this.getOwnerLiving();
				if (owner != null) {
					start = getChainsStart(owner, partialTicks);
				}
			}
			return start.func_178788_d(getInterpolatedPosition(partialTicks));
		}

		/**
		 * The end follows the target's interpolated chest while bound or fading; a miss uses the
		 * stored end.
		 */
		public Vector3d getRenderLocalEnd(float partialTicks) {
			Vector3d end = this.getEndPosition();
			int state = this.getState();
			LivingEntity target = this.getTargetLiving();
			if ((state == STATE_BOUND || state == STATE_FADE) && target != null) {
				end = getChestCenter(target, partialTicks);
			}
			return end.func_178788_d(getInterpolatedPosition(partialTicks));
		}

		public LivingEntity getTargetLiving() {
			Entity entity = this.targetId > 0 && this.field_70170_p != null ? this.field_70170_p.func_73045_a(this.targetId) : null;
			return entity instanceof LivingEntity ? (LivingEntity) entity : null;
		}

		public LivingEntity getOwnerLiving() {
			Entity owner = this.getOwnerEntity();
			return owner instanceof LivingEntity ? (LivingEntity) owner : null;
		}

		/**
		 * Returns null for a non-player owner, which the tick treats as a missing owner.
		 */
		public ServerPlayerEntity getOwnerPlayer() {
			Entity owner = this.getOwnerEntity();
			return owner instanceof ServerPlayerEntity ? (ServerPlayerEntity) owner : null;
		}

		/**
		 * Start, End and Dir are read from their X, Y and Z keys. Dir must be a usable direction
		 * and is normalized on load.
		 */
		@Override
		protected void func_70037_a(CompoundNBT compound) {
			this.ownerId = requireEntityId(readRequiredSavedInt(compound, "OwnerId", "Uzumaki Chains saved data"), "Uzumaki Chains saved data owner id");
			this.ownerUuid = readOptionalSavedOwnerUuid(compound);
			this.targetId = requireOptionalEntityId(readRequiredSavedInt(compound, "TargetId", "Uzumaki Chains saved data"), "Uzumaki Chains saved data target id");
			this.slot = requireNormalCombatSlot(readRequiredSavedInt(compound, "Slot", "Uzumaki Chains saved data"), "Uzumaki Chains saved data");
			this.requirementId = requireRequirementId(readRequiredSavedString(compound, "RequirementId", "Uzumaki Chains saved data"), "Uzumaki Chains saved data");
			this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
			this.field_70180_af.func_187227_b(TARGET_ID, this.targetId);
			this.field_70180_af.func_187227_b(STATE, requireUzumakiChainsState(readRequiredSavedInt(compound, "State", "Uzumaki Chains saved data"), "Uzumaki Chains saved data"));
			this.field_70180_af.func_187227_b(PHASE_START_TICK, requireNonNegativeInt(readRequiredSavedInt(compound, "PhaseStartTick", "Uzumaki Chains saved data"), "Uzumaki Chains saved data phase start tick"));
			this.field_70180_af.func_187227_b(VISUAL_SEED, readRequiredSavedInt(compound, "VisualSeed", "Uzumaki Chains saved data"));
			this.setStartPosition(readRequiredSavedVector(compound, "Start", "Uzumaki Chains saved data"));
			this.setEndPosition(readRequiredSavedVector(compound, "End", "Uzumaki Chains saved data"));
			this.setDirection(requireDirection(readRequiredSavedVector(compound, "Dir", "Uzumaki Chains saved data"), "Uzumaki Chains saved data direction"));
		}

		@Override
		protected void func_213281_b(CompoundNBT compound) {
			compound.func_74768_a("OwnerId", this.ownerId);
			if (this.ownerUuid != null) {
				compound.func_186854_a("Owner", this.ownerUuid);
			}
			compound.func_74768_a("TargetId", this.targetId);
			compound.func_74768_a("Slot", this.slot);
			compound.func_74778_a("RequirementId", requireRequirementId(this.requirementId, "Uzumaki Chains saved data"));
			compound.func_74768_a("State", this.getState());
			compound.func_74768_a("PhaseStartTick", this.field_70180_af.func_187225_a(PHASE_START_TICK));
			compound.func_74768_a("VisualSeed", this.getVisualSeed());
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
		 * The layout must mirror readSpawnData: the shared header, then start, end and direction
		 * floats.
		 */
		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			UUID owner = requireOwnerUuid(this.ownerUuid, "Uzumaki Chains spawn data");
			buffer.func_150787_b(this.ownerId);
			buffer.writeBoolean(true);
			buffer.func_179252_a(owner);
			buffer.func_150787_b(this.targetId);
			buffer.func_150787_b(this.slot);
			buffer.func_211400_a(requireRequirementId(this.requirementId, "Uzumaki Chains spawn data"), REQUIREMENT_ID_PACKET_MAX_LENGTH);
			buffer.func_150787_b(this.getState());
			buffer.func_150787_b(this.field_70180_af.func_187225_a(PHASE_START_TICK));
			buffer.func_150787_b(this.getVisualSeed());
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

		/**
		 * Start and end must be finite, and the direction must pass requireDirection; trailing
		 * bytes are rejected.
		 */
		@Override
		public void readSpawnData(PacketBuffer buffer) {
			this.ownerId = requireEntityId(buffer.func_150792_a(), "Uzumaki Chains spawn data owner id");
			this.ownerUuid = readRequiredOwnerUuid(buffer, "Uzumaki Chains spawn data");
			this.targetId = requireOptionalEntityId(buffer.func_150792_a(), "Uzumaki Chains spawn data target id");
			this.slot = requireNormalCombatSlot(buffer.func_150792_a(), "Uzumaki Chains spawn data");
			this.requirementId = requireRequirementId(buffer.func_150789_c(REQUIREMENT_ID_PACKET_MAX_LENGTH), "Uzumaki Chains spawn data");
			this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
			this.field_70180_af.func_187227_b(TARGET_ID, this.targetId);
			this.field_70180_af.func_187227_b(STATE, requireUzumakiChainsState(buffer.func_150792_a(), "Uzumaki Chains spawn data"));
			this.field_70180_af.func_187227_b(PHASE_START_TICK, requireNonNegativeInt(buffer.func_150792_a(), "Uzumaki Chains spawn data phase start tick"));
			this.field_70180_af.func_187227_b(VISUAL_SEED, buffer.func_150792_a());
			this.setStartPosition(requireFiniteVector(new Vector3d(buffer.readFloat(), buffer.readFloat(), buffer.readFloat()), "Uzumaki Chains spawn data start"));
			this.setEndPosition(requireFiniteVector(new Vector3d(buffer.readFloat(), buffer.readFloat(), buffer.readFloat()), "Uzumaki Chains spawn data end"));
			this.setDirection(requireDirection(new Vector3d(buffer.readFloat(), buffer.readFloat(), buffer.readFloat()), "Uzumaki Chains spawn data direction"));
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

		@Override
		public AxisAlignedBB func_184177_bl() {
			// The box from func_174813_aQ is widened by 16.0, the largest of the three, since the
			// chain can reach 12 blocks.
			return this.func_174813_aQ().func_186662_g(16.0D);
		}

		@Override
		public boolean func_70112_a(double distance) {
			// 128 squared is 16384, further than the 96 used by the other two types.
			return distance < 128.0D * 128.0D;
		}

		/**
		 * As in the other types, every phase timer measures from the tick count stamped here.
		 */
		private void setState(int state) {
			this.field_70180_af.func_187227_b(STATE, state);
			this.field_70180_af.func_187227_b(PHASE_START_TICK, this.field_70173_aa);
		}

		/**
		 * A null start becomes the origin; a null end in setEndPosition becomes the current start.
		 */
		private void setStartPosition(Vector3d start) {
			Vector3d safe = start == null ? Vector3d.field_186680_a : start;
			this.field_70180_af.func_187227_b(START_X, (float) safe.field_72450_a);
			this.field_70180_af.func_187227_b(START_Y, (float) safe.field_72448_b);
			this.field_70180_af.func_187227_b(START_Z, (float) safe.field_72449_c);
		}

		private void setEndPosition(Vector3d end) {
			Vector3d safe = end == null ? this.getStartPosition() : end;
			this.field_70180_af.func_187227_b(END_X, (float) safe.field_72450_a);
			this.field_70180_af.func_187227_b(END_Y, (float) safe.field_72448_b);
			this.field_70180_af.func_187227_b(END_Z, (float) safe.field_72449_c);
		}

		private void setDirection(Vector3d direction) {
			Vector3d safe = safeNormalize(direction, new Vector3d(0.0D, 0.0D, 1.0D));
			this.field_70180_af.func_187227_b(DIR_X, (float) safe.field_72450_a);
			this.field_70180_af.func_187227_b(DIR_Y, (float) safe.field_72448_b);
			this.field_70180_af.func_187227_b(DIR_Z, (float) safe.field_72449_c);
		}

		/**
		 * Returns false when JutsuProjectileLifecycle.removeIfDestinationInvalid reports true for
		 * the midpoint; the entity is then not moved, and each caller decides whether to clear the
		 * helper.
		 */
		private boolean setPositionToMidpoint() {
			Vector3d middle = midpoint(this.getStartPosition(), this.getEndPosition());
			if (JutsuProjectileLifecycle.removeIfDestinationInvalid(this, middle)) {
				return false;
			}
			this.func_70107_b(middle.field_72450_a, middle.field_72448_b, middle.field_72449_c);
			return true;
		}

		private Vector3d getInterpolatedPosition(float partialTicks) {
			return new Vector3d(MathHelper.func_219803_d(partialTicks, this.field_70142_S, this.func_226277_ct_()), MathHelper.func_219803_d(partialTicks, this.field_70137_T, this.func_226278_cu_()), MathHelper.func_219803_d(partialTicks, this.field_70136_U, this.func_226281_cx_()));
		}

		private Entity getOwnerEntity() {
			Entity owner = resolveOwnerEntity(this.field_70170_p, this.ownerId, this.ownerUuid);
			if (owner != null) {
				this.ownerId = owner.func_145782_y();
				this.field_70180_af.func_187227_b(OWNER_ID, ownerId);
			}
			return owner;
		}


		/**
		 * A null target or a non-positive amount drains nothing.
		 */
		private static void drainTargetChakra(ServerPlayerEntity target, double amount) {
			if (target == null || amount <= 0.0D) {
				return;
			}
			JutsuCombatService.drainPlayerRawChakra(target, amount, "uzumaki_chains target drain");
		}

		/**
		 * Pairs the chosen target with the point where the slice meets its widened box.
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
	 * Rejects, in order: null targets, targets failing func_70089_S, the owner itself, targets
	 * func_184191_r reports for the owner, player-owner cases blocked by ShinobiPartyRelations,
	 * and players for which func_175149_v is true. A null owner skips the two owner-based checks.
	 */
	public static boolean isValidTarget(LivingEntity owner, LivingEntity target) {
		if (target == null || !target.func_70089_S() || target == owner) {
			return false;
		}
		if (owner != null && owner.func_184191_r(target)) {
			return false;
		}
		if (owner instanceof ServerPlayerEntity
				&& ShinobiPartyRelations.shouldBlockHostilePlayerInteraction(owner, target)) {
			return false;
		}
		return !(target instanceof PlayerEntity) || !((PlayerEntity) target).func_175149_v();
	}

	/** Heal Bite may select allies/party members but still rejects spectators and dead entities. */
	public static boolean isValidHealBiteTarget(LivingEntity owner, LivingEntity target) {
		// Unlike isValidTarget, this skips the func_184191_r and party checks, so allies remain
		// selectable.
		return target != null && target.func_70089_S() && target != owner
				&& (!(target instanceof PlayerEntity) || !((PlayerEntity) target).func_175149_v());
	}

	/**
	 * Puts the palm 0.42 ahead of the interpolated body and 0.42 to the side, at func_70047_e *
	 * 0.66 + 0.02 above the feet. Example: func_70047_e of 1.62 gives a height of about 1.089. A
	 * null owner returns the origin.
	 */
	public static Vector3d getHandCenter(LivingEntity owner, float partialTicks) {
		if (owner == null) {
			return Vector3d.field_186680_a;
		}
		double x = MathHelper.func_219803_d(partialTicks, owner.field_70142_S, owner.func_226277_ct_());
		double y = MathHelper.func_219803_d(partialTicks, owner.field_70137_T, owner.func_226278_cu_());
		double z = MathHelper.func_219803_d(partialTicks, owner.field_70136_U, owner.func_226281_cx_());
		Vector3d look = safeNormalize(owner.func_70676_i(partialTicks), new Vector3d(0.0D, 0.0D, 1.0D));
		float bodyYaw = MathHelper.func_219799_g(partialTicks, owner.field_70760_ar, owner.field_70761_aq);
		float yawRadians = bodyYaw * ((float) Math.PI / 180.0F);
		Vector3d bodyForward = safeNormalize(new Vector3d(-MathHelper.func_76126_a(yawRadians), 0.0D, MathHelper.func_76134_b(yawRadians)), new Vector3d(0.0D, 0.0D, 1.0D));
		// The side axis comes from forward (x, z) as (-z, x). Example: forward (0, 0, 1) gives
		// side (-1, 0, 0).
		Vector3d right = safeNormalize(new Vector3d(-bodyForward.field_72449_c, 0.0D, bodyForward.field_72450_a), new Vector3d(1.0D, 0.0D, 0.0D));
		// Players whose func_184591_cq is HandSide.LEFT mirror the side offset.
		double handSide = (owner instanceof PlayerEntity && ((PlayerEntity) owner).func_184591_cq() == HandSide.LEFT) ? -1.0D : 1.0D;
		// The palm follows the body; the look direction only nudges it slightly.
		Vector3d flatLook = safeNormalize(new Vector3d(look.field_72450_a, 0.0D, look.field_72449_c), bodyForward);
		// 90 percent body facing plus 10 percent flattened look; a degenerate mix falls back to
		// body facing.
		Vector3d palmForward = safeNormalize(bodyForward.func_186678_a(0.90D).func_178787_e(flatLook.func_186678_a(0.10D)), bodyForward);
		double height = owner.func_70047_e() * 0.66D + 0.02D;
		return new Vector3d(x, y, z).func_72441_c(0.0D, height, 0.0D)
				.func_178787_e(palmForward.func_186678_a(0.42D)).func_178787_e(right.func_186678_a(0.42D * handSide));
	}

	/**
	 * Uses the interpolated position raised by 0.58 of func_213302_cg; a null owner returns the
	 * origin.
	 */
	public static Vector3d getChestCenter(LivingEntity owner, float partialTicks) {
		if (owner == null) {
			return Vector3d.field_186680_a;
		}
		double x = MathHelper.func_219803_d(partialTicks, owner.field_70142_S, owner.func_226277_ct_());
		double y = MathHelper.func_219803_d(partialTicks, owner.field_70137_T, owner.func_226278_cu_());
		double z = MathHelper.func_219803_d(partialTicks, owner.field_70136_U, owner.func_226281_cx_());
		return new Vector3d(x, y + owner.func_213302_cg() * 0.58F, z);
	}

	/**
	 * Places the chain origin 0.28 ahead of the chest along body facing and 0.05 higher. If the
	 * facing is degenerate, the owner's look is used.
	 */
	public static Vector3d getChainsStart(LivingEntity owner, float partialTicks) {
		if (owner == null) {
			return Vector3d.field_186680_a;
		}
		Vector3d chest = getChestCenter(owner, partialTicks);
		Vector3d look = safeNormalize(owner.func_70676_i(partialTicks), new Vector3d(0.0D, 0.0D, 1.0D));
		float bodyYaw = MathHelper.func_219799_g(partialTicks, owner.field_70760_ar, owner.field_70761_aq);
		float yawRadians = bodyYaw * ((float) Math.PI / 180.0F);
		Vector3d bodyForward = safeNormalize(new Vector3d(-MathHelper.func_76126_a(yawRadians), 0.0D, MathHelper.func_76134_b(yawRadians)), look);
		return chest.func_178787_e(bodyForward.func_186678_a(0.28D)).func_72441_c(0.0D, 0.05D, 0.0D);
	}

	/**
	 * Throws IllegalArgumentException where the other require helpers throw IllegalStateException.
	 */
	private static ServerPlayerEntity requirePlayerOwner(ServerPlayerEntity owner, String source) {
		if (owner == null) {
			throw new IllegalArgumentException(source + " requires a player jutsu owner.");
		}
		return owner;
	}

	private static LivingEntity requireLivingOwner(LivingEntity owner, String source) {
		if (owner == null) {
			throw new IllegalStateException(source + " is missing a resolved jutsu owner.");
		}
		return owner;
	}

	private static UUID requireOwnerUuid(UUID ownerUuid, String source) {
		if (ownerUuid == null) {
			throw new IllegalStateException(source + " is missing jutsu owner metadata.");
		}
		return ownerUuid;
	}

	/**
	 * A null UUID gives no owner. On a ServerWorld the UUID lookup comes first. Otherwise the
	 * cached id is used, but only if the entity at that id carries the same UUID, so a reused id
	 * does not pick up the wrong entity.
	 */
	private static Entity resolveOwnerEntity(World world, int ownerId, UUID ownerUuid) {
		if (ownerUuid == null) {
			return null;
		}
		if (world instanceof ServerWorld) {
			Entity byUuid = JutsuOwnerLifecycle.findLiveOwner((ServerWorld) world, ownerUuid);
			if (byUuid != null) {
				return byUuid;
			}
		}
		Entity byId = world == null || ownerId < 0 ? null : world.func_73045_a(ownerId);
		return ownerUuid.equals(byId == null ? null : byId.func_110124_au())
				? JutsuOwnerLifecycle.getLiveOwner(world, byId) : null;
	}

	/**
	 * Expects the true flag written by every writeSpawnData; a false flag throws before the UUID
	 * is read.
	 */
	private static UUID readRequiredOwnerUuid(PacketBuffer buffer, String source) {
		if (!buffer.readBoolean()) {
			throw new IllegalStateException(source + " is missing jutsu owner metadata.");
		}
		return buffer.func_179253_g();
	}

	/**
	 * Strict form of readOptionalSavedOwnerUuid: it throws when no Owner UUID is stored.
	 */
	private static UUID readRequiredSavedOwnerUuid(CompoundNBT compound, String source) {
		if (!compound.func_186855_b("Owner")) {
			throw new IllegalStateException(source + " is missing jutsu owner metadata.");
		}
		return compound.func_186857_a("Owner");
	}

	/** Returns null when no owner UUID was saved. */
	private static UUID readOptionalSavedOwnerUuid(CompoundNBT compound) {
		return compound != null && compound.func_186855_b("Owner") ? compound.func_186857_a("Owner") : null;
	}

	/**
	 * Missing or non-numeric keys throw with the key name and the source label in the message.
	 */
	private static int readRequiredSavedInt(CompoundNBT compound, String key, String source) {
		if (!compound.func_150297_b(key, TAG_ANY_NUMERIC)) {
			throw new IllegalStateException(source + " is missing numeric field " + key + ".");
		}
		return compound.func_74762_e(key);
	}

	/**
	 * Also rejects NaN and infinite values, so saved vectors are finite before requireFiniteVector
	 * runs.
	 */
	private static float readRequiredSavedFloat(CompoundNBT compound, String key, String source) {
		if (!compound.func_150297_b(key, TAG_ANY_NUMERIC)) {
			throw new IllegalStateException(source + " is missing numeric field " + key + ".");
		}
		float value = compound.func_74760_g(key);
		if (!Float.isFinite(value)) {
			throw new IllegalStateException(source + " has non-finite numeric field " + key + ".");
		}
		return value;
	}

	/**
	 * Needs a byte tag; the NpcAutoImpact read instead does its own check and treats a missing key
	 * as false.
	 */
	private static boolean readRequiredSavedBoolean(CompoundNBT compound, String key, String source) {
		if (!compound.func_150297_b(key, TAG_BYTE)) {
			throw new IllegalStateException(source + " is missing boolean field " + key + ".");
		}
		return compound.func_74767_n(key);
	}

	private static String readRequiredSavedString(CompoundNBT compound, String key, String source) {
		if (!compound.func_150297_b(key, TAG_STRING)) {
			throw new IllegalStateException(source + " is missing string field " + key + ".");
		}
		return compound.func_74779_i(key);
	}

	/**
	 * Reads prefix + X, Y, Z. Example: prefix "Hit" reads HitX, HitY and HitZ.
	 */
	private static Vector3d readRequiredSavedVector(CompoundNBT compound, String prefix, String source) {
		return requireFiniteVector(new Vector3d(readRequiredSavedFloat(compound, prefix + "X", source),
				readRequiredSavedFloat(compound, prefix + "Y", source),
				readRequiredSavedFloat(compound, prefix + "Z", source)), source + " vector " + prefix);
	}

	/**
	 * Required ids must be zero or more.
	 */
	private static int requireEntityId(int entityId, String source) {
		if (entityId < 0) {
			throw new IllegalStateException(source + " is invalid: " + entityId + '.');
		}
		return entityId;
	}

	/**
	 * Allows -1, the no-target value used in every configure method.
	 */
	private static int requireOptionalEntityId(int entityId, String source) {
		if (entityId < -1) {
			throw new IllegalStateException(source + " is invalid: " + entityId + '.');
		}
		return entityId;
	}

	/**
	 * Slot validity is decided by ShinobiBuildSystem.isNormalSlot.
	 */
	private static int requireNormalCombatSlot(int slot, String source) {
		if (!ShinobiBuildSystem.isNormalSlot(slot)) {
			throw new IllegalStateException(source + " has invalid jutsu slot " + slot + '.');
		}
		return slot;
	}

	/**
	 * Accepts 0 in addition to normal slots; beginImpactInternal gives slot 0 the shorter
	 * cooldown.
	 */
	private static int requireRasenganSlot(int slot, String source) {
		if (slot != 0 && !ShinobiBuildSystem.isNormalSlot(slot)) {
			throw new IllegalStateException(source + " has invalid jutsu slot " + slot + '.');
		}
		return slot;
	}

	/**
	 * The bounds are the first and last state constants; the chains and heal checks follow the
	 * same pattern.
	 */
	private static int requireRasenganState(int state, String source) {
		if (state < RasenganEntity.STATE_CHARGING || state > RasenganEntity.STATE_DISSOLVE) {
			throw new IllegalStateException(source + " has invalid Rasengan state " + state + '.');
		}
		return state;
	}

	private static int requireHealBiteState(int state, String source) {
		if (state < HealBiteTransferEntity.STATE_PRIMED || state > HealBiteTransferEntity.STATE_FIZZLE) {
			throw new IllegalStateException(source + " has invalid Heal Bite state " + state + '.');
		}
		return state;
	}

	private static int requireUzumakiChainsState(int state, String source) {
		if (state < UzumakiChainsEntity.STATE_STARTUP || state > UzumakiChainsEntity.STATE_FADE) {
			throw new IllegalStateException(source + " has invalid Uzumaki Chains state " + state + '.');
		}
		return state;
	}

	/**
	 * Phase start ticks must be zero or more.
	 */
	private static int requireNonNegativeInt(int value, String source) {
		if (value < 0) {
			throw new IllegalStateException(source + " is invalid: " + value + '.');
		}
		return value;
	}

	/**
	 * Finite vectors whose func_189985_c falls under 1.0E-6 throw; others are returned normalized.
	 */
	private static Vector3d requireDirection(Vector3d direction, String source) {
		Vector3d finite = requireFiniteVector(direction, source);
		if (finite.func_189985_c() < 1.0E-6D) {
			throw new IllegalStateException(source + " is missing direction metadata.");
		}
		return finite.func_72432_b();
	}

	/**
	 * Null or any NaN or infinite component throws.
	 */
	private static Vector3d requireFiniteVector(Vector3d vector, String source) {
		if (vector == null || !Double.isFinite(vector.field_72450_a) || !Double.isFinite(vector.field_72448_b) || !Double.isFinite(vector.field_72449_c)) {
			throw new IllegalStateException(source + " has non-finite vector metadata.");
		}
		return vector;
	}

	/**
	 * The id must be non-empty and known to JutsuRequirementRegistry; configure, save and spawn
	 * data all pass through here.
	 */
	private static String requireRequirementId(String requirementId, String source) {
		if (requirementId == null || requirementId.isEmpty()) {
			throw new IllegalStateException(source + " requires a modern jutsu requirement id.");
		}
		if (JutsuRequirementRegistry.get(requirementId) == null) {
			throw new IllegalStateException(source + " received unregistered jutsu requirement id " + requirementId + '.');
		}
		return requirementId;
	}

	/**
	 * A null first point is treated as the origin and a null second point as the first. Example:
	 * (0, 0, 0) and (2, 4, 6) give (1, 2, 3).
	 */
	private static Vector3d midpoint(Vector3d first, Vector3d second) {
		Vector3d a = first == null ? Vector3d.field_186680_a : first;
		Vector3d b = second == null ? a : second;
		return new Vector3d((a.field_72450_a + b.field_72450_a) * 0.5D, (a.field_72448_b + b.field_72448_b) * 0.5D, (a.field_72449_c + b.field_72449_c) * 0.5D);
	}

	/**
	 * Null input, or input whose func_189985_c is under 1.0E-6, returns the normalized fallback,
	 * or +Z when the fallback is null too.
	 */
	static Vector3d safeNormalize(Vector3d value, Vector3d fallback) {
		if (value == null || value.func_189985_c() < 1.0E-6D) {
			return fallback == null ? new Vector3d(0.0D, 0.0D, 1.0D) : fallback.func_72432_b();
		}
		return value.func_72432_b();
	}
}
