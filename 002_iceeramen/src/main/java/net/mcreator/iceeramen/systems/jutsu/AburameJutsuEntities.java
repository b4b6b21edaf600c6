/*
 * Defines two Aburame insect-swarm jutsu entities and the shared static helpers they use.
 * KikaichuSwarmEntity is a channeled beam that the owner steers each update; it spends chakra,
 * grows in, hits along a curved path and then dissolves. ChakraDrainSwarmEntity is a cloud that
 * runs through four phases: it gathers behind the owner, launches to a ray-traced point, pulses
 * targets and then returns. Each update, both entities resolve their owner from a stored UUID and
 * entity id, pass targets through isValidTarget and the gates in applyAburamePulse, and keep
 * per-target hit cooldowns. Both write their state to synced data parameters, spawn packets and
 * saved NBT, and they validate every field strictly when reading it back.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.renderer.AburameJutsuEntityRenderer;
import net.mcreator.iceeramen.entity.renderer.KikaichuSphereBugRenderer;
import net.mcreator.iceeramen.entity.renderer.KikaichuSphereRenderer;
import net.mcreator.iceeramen.systems.missions.ArenaPvpMissionSystem;
import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.mcreator.iceeramen.util.StrictPacketValidator;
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
 * Mod element that owns the two swarm entity types, registers all four Aburame entity suppliers
 * and, in the client environment, hooks the three renderer model handlers onto the mod event bus.
 */
@IceeramenModElements.ModElement.Tag
public class AburameJutsuEntities extends IceeramenModElements.ModElement {
	/**
	 * Kikaichu channel timeline in ticks: the channel lasts at most 80 held ticks, the reveal
	 * starts after 15 held ticks and takes 9 more, and the dissolve lasts 18 ticks from the tick
	 * it begins.
	 */
	public static final int KIKAICHU_SWARM_MAX_CHANNEL_TICKS = 80;
	public static final int KIKAICHU_SWARM_CHARGE_TICKS = 15;
	public static final int KIKAICHU_SWARM_REVEAL_TICKS = 9;
	/**
	 * The channel cooldown is base + held × heldTicks, capped at the max; 40 held ticks give 200 +
	 * 2 × 40 = 280, and 80 held ticks reach the cap of 360.
	 */
	public static final int KIKAICHU_SWARM_BASE_COOLDOWN_TICKS = 200;
	public static final int KIKAICHU_SWARM_HELD_COOLDOWN_TICKS = 2;
	public static final int KIKAICHU_SWARM_MAX_COOLDOWN_TICKS = 360;
	public static final int KIKAICHU_SWARM_DISSOLVE_TICKS = 18;
	/**
	 * Each held tick a player owner pays 2.0 chakra, so a full 80-tick channel asks for up to 160
	 * chakra in upkeep.
	 */
	public static final double KIKAICHU_SWARM_CHAKRA_PER_TICK = 2.0;
	public static final double KIKAICHU_SWARM_RANGE = 24.0;
	public static final double KIKAICHU_SWARM_RADIUS = 1.45;
	/**
	 * Hits fire when heldTicks is a multiple of 10 and the reveal has started, so the first
	 * possible hit is at heldTicks 20 and the last at 80, with a 10-tick lockout per target.
	 */
	public static final int KIKAICHU_SWARM_HIT_INTERVAL_TICKS = 10;
	public static final float KIKAICHU_SWARM_DAMAGE = 8.0F;
	public static final double KIKAICHU_SWARM_CHAKRA_DRAIN = 32.0;

	/**
	 * Chakra drain phase lengths: 30 gather + 12 launch + 100 active + 18 return give 160 ticks
	 * from configure to finish when nothing interrupts.
	 */
	public static final int CHAKRA_DRAIN_SWARM_GATHER_TICKS = 30;
	public static final int CHAKRA_DRAIN_SWARM_LAUNCH_TICKS = 12;
	public static final int CHAKRA_DRAIN_SWARM_ACTIVE_TICKS = 100;
	public static final int CHAKRA_DRAIN_SWARM_RETURN_TICKS = 18;
	public static final int CHAKRA_DRAIN_SWARM_COOLDOWN_TICKS = 400;
	public static final int CHAKRA_DRAIN_SWARM_HIT_INTERVAL_TICKS = 10;
	public static final double CHAKRA_DRAIN_SWARM_CAST_COST = 90.0;
	public static final double CHAKRA_DRAIN_SWARM_RANGE = 25.0;

	public static final double CHAKRA_DRAIN_SWARM_GATHER_RADIUS = 1.5;
	public static final double CHAKRA_DRAIN_SWARM_ACTIVE_RADIUS = 8.0;
	public static final float CHAKRA_DRAIN_SWARM_DAMAGE = 5.0F;
	public static final double CHAKRA_DRAIN_SWARM_CHAKRA_DRAIN = 90.0;
	/**
	 * Share of the chakra actually drained from a player target that goes back to a player owner;
	 * draining 90 restores 45.
	 */
	public static final double ABURAME_CHAKRA_RETURN_FRACTION = 0.5;
	/**
	 * Phase ids stored in the synced PHASE value; they run in this numeric order, and
	 * requireChakraDrainPhase accepts only the range 0 to 3.
	 */
	public static final int CHAKRA_DRAIN_SWARM_PHASE_GATHER = 0;
	public static final int CHAKRA_DRAIN_SWARM_PHASE_LAUNCH = 1;
	public static final int CHAKRA_DRAIN_SWARM_PHASE_ACTIVE = 2;
	public static final int CHAKRA_DRAIN_SWARM_PHASE_RETURN = 3;

	/**
	 * Slot value accepted alongside the normal slots 1 to 6 by requireNormalCombatSlot.
	 */
	private static final int NPC_COMBAT_SLOT = 0;
	/**
	 * NBT tag type ids passed to the type check when reading required saved fields; 99 lets any
	 * numeric tag type satisfy the check.
	 */
	private static final int TAG_BYTE = 1;
	private static final int TAG_STRING = 8;
	private static final int TAG_ANY_NUMERIC = 99;
	/**
	 * One length bound, used both when the requirement id is written to the spawn buffer and when
	 * it is read back, so both sides agree on the limit.
	 */
	private static final int REQUIREMENT_ID_PACKET_MAX_LENGTH = 128;

	/**
	 * Kikaichu entity type: velocity updates are turned off, tracking range is 96 with an update
	 * interval of 3, and the custom client factory routes spawn packets to the packet constructor.
	 */
	public static final EntityType<KikaichuSwarmEntity> KIKAICHU_SWARM = (EntityType<KikaichuSwarmEntity>) (Object) EntityType.Builder
			.<KikaichuSwarmEntity>func_220322_a(KikaichuSwarmEntity::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(false)
			.setTrackingRange(96).setUpdateInterval(3).setCustomClientFactory(KikaichuSwarmEntity::new).func_220321_a(1.0F, 1.0F)
			.func_206830_a("aburame_kikaichu_swarm").setRegistryName("aburame_kikaichu_swarm");

	public static final EntityType<ChakraDrainSwarmEntity> CHAKRA_DRAIN_SWARM = (EntityType<ChakraDrainSwarmEntity>) (Object) EntityType.Builder
			.<ChakraDrainSwarmEntity>func_220322_a(ChakraDrainSwarmEntity::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(false)
			.setTrackingRange(96).setUpdateInterval(3).setCustomClientFactory(ChakraDrainSwarmEntity::new).func_220321_a(1.0F, 1.0F)
			.func_206830_a("aburame_chakra_drain_swarm").setRegistryName("aburame_chakra_drain_swarm");

	/**
	 * Passes 2002 to the mod element base and registers renderer handlers only when running in the
	 * client environment.
	 */
	public AburameJutsuEntities(IceeramenModElements instance) {
		super(instance, 2002);
		// 렌더러 모델 등록은 클라이언트에서만 수행한다.
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> AburameJutsuEntities::registerClientRenderers);
	}

	// 클라이언트 전용 렌더러 클래스는 이 메서드 안에서만 참조한다.
	private static void registerClientRenderers() {
		FMLJavaModLoadingContext.get().getModEventBus().register(new AburameJutsuEntityRenderer.ModelRegisterHandler());
		FMLJavaModLoadingContext.get().getModEventBus().register(new KikaichuSphereRenderer.ModelRegisterHandler());
		FMLJavaModLoadingContext.get().getModEventBus().register(new KikaichuSphereBugRenderer.ModelRegisterHandler());
	}

	/**
	 * Registers suppliers for four entity types: the two swarms defined here and the two sphere
	 * projectiles held in KikaichuSphereProjectiles.
	 */
	@Override
	public void initElements() {
		elements.entities.add(() -> KIKAICHU_SWARM);
		elements.entities.add(() -> CHAKRA_DRAIN_SWARM);
		elements.entities.add(() -> KikaichuSphereProjectiles.KIKAICHU_SPHERE);
		elements.entities.add(() -> KikaichuSphereProjectiles.KIKAICHU_SPHERE_BUG);
	}

	/**
	 * Channeled beam entity. The server steers it each update and writes direction, length, impact
	 * and dissolve state to synced data; the other side only rebuilds its direction history from
	 * the synced direction so buildRenderPath can curve.
	 */
	public static class KikaichuSwarmEntity extends Entity implements IEntityAdditionalSpawnData {
		/**
		 * Number of past directions kept; buildRenderPath spreads them along the beam so the tip
		 * follows the oldest direction.
		 */
		private static final int HISTORY_SIZE = 28;
		/**
		 * Synced values read by the render helpers on both sides: the current unit direction, the
		 * beam length, the last impact offset and tick, and the dissolve state.
		 */
		private static final DataParameter<Float> DIR_X = EntityDataManager.<Float>func_187226_a(KikaichuSwarmEntity.class,
				DataSerializers.field_187193_c);
		private static final DataParameter<Float> DIR_Y = EntityDataManager.<Float>func_187226_a(KikaichuSwarmEntity.class,
				DataSerializers.field_187193_c);
		private static final DataParameter<Float> DIR_Z = EntityDataManager.<Float>func_187226_a(KikaichuSwarmEntity.class,
				DataSerializers.field_187193_c);
		private static final DataParameter<Float> SWARM_LENGTH = EntityDataManager.<Float>func_187226_a(KikaichuSwarmEntity.class,
				DataSerializers.field_187193_c);
		private static final DataParameter<Float> IMPACT_X = EntityDataManager.<Float>func_187226_a(KikaichuSwarmEntity.class,
				DataSerializers.field_187193_c);
		private static final DataParameter<Float> IMPACT_Y = EntityDataManager.<Float>func_187226_a(KikaichuSwarmEntity.class,
				DataSerializers.field_187193_c);
		private static final DataParameter<Float> IMPACT_Z = EntityDataManager.<Float>func_187226_a(KikaichuSwarmEntity.class,
				DataSerializers.field_187193_c);
		/**
		 * The default of -1000 stands for "no impact yet"; getImpactAge then returns 1000, and
		 * requireImpactTick accepts this value besides non-negative ticks.
		 */
		private static final DataParameter<Integer> IMPACT_TICK = EntityDataManager.<Integer>func_187226_a(KikaichuSwarmEntity.class,
				DataSerializers.field_187192_b);
		/**
		 * -1 means not dissolving; any value of 0 or more is the func_70173_aa count at which the
		 * dissolve began, and isDissolving tests exactly that.
		 */
		private static final DataParameter<Integer> DISSOLVE_TICK = EntityDataManager.<Integer>func_187226_a(KikaichuSwarmEntity.class,
				DataSerializers.field_187192_b);
		/**
		 * Reveal progress captured by beginDissolve, so a fading beam keeps the length it had
		 * revealed.
		 */
		private static final DataParameter<Float> DISSOLVE_REVEAL_PROGRESS = EntityDataManager.<Float>func_187226_a(KikaichuSwarmEntity.class,
				DataSerializers.field_187193_c);

		/**
		 * The owner is found by UUID first and by entity id second; ownerId is refreshed whenever
		 * a lookup succeeds.
		 */
		private UUID ownerUuid;
		private int ownerId = -1;
		private int slot;
		private String requirementId;
		/**
		 * Once set, the next server update begins the dissolve; requestStop and beginDissolve both
		 * set it.
		 */
		private boolean stopRequested;
		/**
		 * Counts server updates that passed every upkeep check; it drives the reveal, the hit
		 * schedule and the cooldown length, and saved data accepts only 0 to 80.
		 */
		private int heldTicks;
		private Vector3d direction = new Vector3d(0.0D, 0.0D, 1.0D);
		/**
		 * Newest direction sits at index 0, and directionHistoryCount records how many slots are
		 * filled, up to 28.
		 */
		private final Vector3d[] directionHistory = new Vector3d[HISTORY_SIZE];
		private int directionHistoryCount;
		/**
		 * Entity id to remaining lockout ticks; entries drop out once they count down to 0.
		 */
		private final Map<Integer, Integer> hitCooldowns = new HashMap<>();

		/**
		 * Spawn-packet constructor used by the custom client factory; owner and path state arrive
		 * afterwards through readSpawnData.
		 */
		public KikaichuSwarmEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(KIKAICHU_SWARM, world);
		}

		public KikaichuSwarmEntity(EntityType<? extends KikaichuSwarmEntity> type, World world) {
			super((EntityType) type, world);
			this.field_70145_X = true;
			this.field_70158_ak = true;
			this.func_189654_d(true);
		}

		/**
		 * Must run before the entity is spawned, because writeSpawnData needs ownerUuid. It takes
		 * the owner's func_70040_Z vector as the first direction, places the entity at the aim
		 * origin, seeds one history entry and starts with a length of 1.
		 */
		public void configure(LivingEntity owner, int slot, String requirementId) {
			LivingEntity requiredOwner = requireEntityOwner(owner, "Kikaichu Swarm configuration");
			Vector3d initialDirection = safeNormalize(requiredOwner.func_70040_Z(), this.direction);
			Vector3d origin = getAimOrigin(requiredOwner, initialDirection);
			this.ownerId = requiredOwner.func_145782_y();
			this.ownerUuid = requiredOwner.func_110124_au();
			this.slot = slot;
			this.requirementId = AburameJutsuCastHelper.requireRequirementId(requirementId, "Kikaichu Swarm configuration");
			this.setSwarmDirection(initialDirection);
			this.pushDirection(initialDirection);
			this.setSwarmLength(1.0F);
			this.func_70107_b(origin.field_72450_a, origin.field_72448_b, origin.field_72449_c);
		}

		/**
		 * Defaults match the sentinels used elsewhere: direction +Z, length 1, impact tick -1000
		 * and dissolve tick -1.
		 */
		@Override
		protected void func_70088_a() {
			this.field_70180_af.func_187214_a(DIR_X, 0.0F);
			this.field_70180_af.func_187214_a(DIR_Y, 0.0F);
			this.field_70180_af.func_187214_a(DIR_Z, 1.0F);
			this.field_70180_af.func_187214_a(SWARM_LENGTH, 1.0F);
			this.field_70180_af.func_187214_a(IMPACT_X, 0.0F);
			this.field_70180_af.func_187214_a(IMPACT_Y, 0.0F);
			this.field_70180_af.func_187214_a(IMPACT_Z, 0.0F);
			this.field_70180_af.func_187214_a(IMPACT_TICK, -1000);
			this.field_70180_af.func_187214_a(DISSOLVE_TICK, -1);
			this.field_70180_af.func_187214_a(DISSOLVE_REVEAL_PROGRESS, 0.0F);
		}

		/**
		 * Server order each update: resolve the owner; if dissolving, call func_70106_y once 18
		 * ticks of dissolve age have passed; otherwise begin the dissolve on a missing owner, a
		 * stop request, 80 held ticks or failed chakra upkeep; then steer, measure the length,
		 * move and hit.
		 */
		@Override
		public void func_70071_h_() {
			try (JutsuEffectContext.Scope nativeAreaScope = JutsuEffectContext.enterNativeArea(this)) {
				// When the effect context cancels this entity's area, the whole update is skipped,
				// including the base class update.
				if (JutsuEffectContext.cancelCurrentNativeArea(this))
					return;
				super.func_70071_h_();
				this.field_70145_X = true;
				this.func_189654_d(true);
				this.field_70143_R = 0.0F;

				// On the side where the world's field_72995_K is set, only the synced direction is
				// pushed into the history, and only while not dissolving, so the rendered trail
				// freezes once the fade starts.
				if (this.field_70170_p.field_72995_K) {
				if (!this.isDissolving())
					this.pushDirection(this.getSwarmDirection());
				return;
				}

				LivingEntity owner = this.getOwnerLiving();
				// A dissolving swarm does no steering and no hits; it only waits out the dissolve
				// ticks.
				if (this.isDissolving()) {
					if (this.getDissolveAge(0.0F) >= KIKAICHU_SWARM_DISSOLVE_TICKS)
						this.func_70106_y();
					return;
				}
				if (owner == null || !owner.func_70089_S()) {
					this.beginDissolve(owner);
					return;
				}
				// heldTicks is checked before it is incremented, so the update that would push it
				// past 80 dissolves instead.
				if (this.stopRequested || this.heldTicks >= KIKAICHU_SWARM_MAX_CHANNEL_TICKS) {
					this.beginDissolve(owner);
					return;
				}
				// Only player owners pay upkeep; other owners channel until a stop request or the
				// 80-tick limit.
				if (owner instanceof ServerPlayerEntity && !JutsuCombatService.spendModernChakraThrottled((ServerPlayerEntity) owner,
						KIKAICHU_SWARM_CHAKRA_PER_TICK, "kikaichu swarm upkeep")) {
					this.beginDissolve(owner);
					return;
				}

				// Steering eases 26 % of the way toward the look vector each update; going from
				// (0,0,1) toward (1,0,0) gives (0.26,0,0.74), which normalizes to about
				// (0.33,0,0.94).
				this.heldTicks++;
				Vector3d desired = safeNormalize(owner.func_70040_Z(), this.direction);
				this.direction = safeNormalize(this.direction.func_178787_e(desired.func_178788_d(this.direction).func_186678_a(0.26D)), desired);
				this.setSwarmDirection(this.direction);
				this.pushDirection(this.direction);

				Vector3d origin = getAimOrigin(owner, this.direction);
				// A negative length means calculateLength already began the dissolve because the
				// end point was rejected, so the update ends without moving.
				double length = calculateLength(owner, origin, this.direction, KIKAICHU_SWARM_RANGE);
				if (length < 0.0D)
					return;
				this.setSwarmLength((float) length);
				this.func_70107_b(origin.field_72450_a, origin.field_72448_b, origin.field_72449_c);

				// A second effect-context scope wraps the cooldown countdown and the hits, so a
				// cancel at this point still leaves the new direction and length in place.
				try (JutsuEffectContext.Scope revealArea = JutsuEffectContext.enterNativeArea(this)) {
					if (JutsuEffectContext.cancelCurrentNativeArea(this))
						return;
					this.tickHitCooldowns();
					float revealProgress = this.getServerRevealProgress();
					// Hits start once the swarm has begun to reveal and repeat every hit interval.
					if (revealProgress > 0.01F && this.heldTicks % KIKAICHU_SWARM_HIT_INTERVAL_TICKS == 0)
						this.damageAlongSwarm(owner, revealProgress);
				}
			}
		}

		/**
		 * Has no effect until the next server update, which then begins the dissolve through the
		 * stop branch.
		 */
		public void requestStop() {
			this.stopRequested = true;
		}

		/**
		 * Matches on UUID only; an entity id match alone is not enough.
		 */
		public boolean isOwnedBy(Entity owner) {
			return owner != null && this.ownerUuid != null && this.ownerUuid.equals(owner.func_110124_au());
		}

		/**
		 * Ends the channel at once on the server: the dissolve bookkeeping runs so the cooldown
		 * and the cast helper record are applied, then func_70106_y is called without waiting for
		 * the fade.
		 */
		public void cancelImmediately() {
			if (this.field_70170_p == null || this.field_70170_p.field_72995_K || this.field_70128_L)
				return;
			LivingEntity owner = this.getOwnerLiving();
			if (!this.isDissolving())
				this.beginDissolve(owner);
			this.hitCooldowns.clear();
			this.func_70106_y();
		}

		public int getHeldTicks() {
			return this.heldTicks;
		}

		/**
		 * Rebuilds the direction from the three synced floats and normalizes it, falling back to
		 * the local direction if the synced vector is near zero.
		 */
		public Vector3d getSwarmDirection() {
			Vector3d synced = new Vector3d(this.field_70180_af.func_187225_a(DIR_X), this.field_70180_af.func_187225_a(DIR_Y),
					this.field_70180_af.func_187225_a(DIR_Z));
			return safeNormalize(synced, this.direction);
		}

		public float getSwarmLength() {
			return this.field_70180_af.func_187225_a(SWARM_LENGTH);
		}

		/**
		 * Grows from 58 % to 100 % of the 1.45 radius over the first 8 ticks of func_70173_aa plus
		 * partialTicks; at age 0 it is about 0.84, and from age 8 on it is 1.45.
		 */
		public float getVisualRadius(float partialTicks) {
			float age = this.field_70173_aa + partialTicks;
			float grow = smoothstep(MathHelper.func_76131_a(age / 8.0F, 0.0F, 1.0F));
			return (float) KIKAICHU_SWARM_RADIUS * (0.58F + grow * 0.42F);
		}

		/**
		 * Fades in over 6 units of channel render time; that time stops at the dissolve tick, so
		 * the alpha does not drop again while dissolving.
		 */
		public float getVisualAlpha(float partialTicks) {
			float age = this.getChannelRenderTime(partialTicks);
			return smoothstep(MathHelper.func_76131_a(age / 6.0F, 0.0F, 1.0F));
		}

		public boolean isDissolving() {
			return this.field_70180_af.func_187225_a(DISSOLVE_TICK) >= 0;
		}

		/**
		 * Eased fraction of the 18-tick dissolve; it is 0 while not dissolving and reaches 1 at a
		 * dissolve age of 18.
		 */
		public float getDissolveProgress(float partialTicks) {
			return this.isDissolving()
					? smoothstep(MathHelper.func_76131_a(this.getDissolveAge(partialTicks) / (float) KIKAICHU_SWARM_DISSOLVE_TICKS, 0.0F, 1.0F))
					: 0.0F;
		}

		/** Trim progress of the dissolve, starting one tick after the dissolve begins. */
		public float getDissolveTrimProgress(float partialTicks) {
			if (!this.isDissolving())
				return 0.0F;
			// Trimming lags the dissolve by one tick and spans the remaining 17; at a dissolve age
			// of 9.5 the raw value is 8.5 / 17 = 0.5, which smoothstep keeps at 0.5.
			float trimAge = Math.max(0.0F, this.getDissolveAge(partialTicks) - 1.0F);
			float trimTicks = Math.max(1.0F, (float) KIKAICHU_SWARM_DISSOLVE_TICKS - 1.0F);
			return smoothstep(MathHelper.func_76131_a(trimAge / trimTicks, 0.0F, 1.0F));
		}

		/** While dissolving, never drops below the reveal progress frozen when the dissolve began. */
		public float getFrozenRevealProgress(float fallback) {
			// Both inputs are clamped to 0..1, and the frozen value acts as a floor only while
			// dissolving.
			float frozen = MathHelper.func_76131_a(this.field_70180_af.func_187225_a(DISSOLVE_REVEAL_PROGRESS), 0.0F, 1.0F);
			return this.isDissolving() ? Math.max(frozen, MathHelper.func_76131_a(fallback, 0.0F, 1.0F))
					: MathHelper.func_76131_a(fallback, 0.0F, 1.0F);
		}

		/**
		 * Returns the dissolve tick itself once dissolving, which freezes any animation driven by
		 * it; before that it is func_70173_aa plus partialTicks.
		 */
		public float getChannelRenderTime(float partialTicks) {
			int dissolveTick = this.field_70180_af.func_187225_a(DISSOLVE_TICK);
			return dissolveTick >= 0 ? (float) dissolveTick : this.field_70173_aa + partialTicks;
		}

		/**
		 * Ticks since the dissolve began, never negative, and 0 while not dissolving.
		 */
		public float getDissolveAge(float partialTicks) {
			int dissolveTick = this.field_70180_af.func_187225_a(DISSOLVE_TICK);
			return dissolveTick < 0 ? 0.0F : Math.max(0.0F, this.field_70173_aa + partialTicks - dissolveTick);
		}

		public Vector3d getImpactOffset() {
			return new Vector3d(this.field_70180_af.func_187225_a(IMPACT_X), this.field_70180_af.func_187225_a(IMPACT_Y),
					this.field_70180_af.func_187225_a(IMPACT_Z));
		}

		/**
		 * With the -1000 sentinel this returns a large age of 1000, so any effect that fades with
		 * impact age stays off.
		 */
		public float getImpactAge(float partialTicks) {
			int impactTick = this.field_70180_af.func_187225_a(IMPACT_TICK);
			if (impactTick < 0)
				return 1000.0F;
			return Math.max(0.0F, this.field_70173_aa + partialTicks - impactTick);
		}

		/**
		 * Builds segments + 1 points relative to the entity, starting at the origin; each step has
		 * length swarmLength / segments (a 24 length and 16 segments give 1.5), and each step
		 * follows an older history direction the farther it is from the origin.
		 */
		public Vector3d[] buildRenderPath(int segments) {
			Vector3d[] points = new Vector3d[segments + 1];
			points[0] = Vector3d.field_186680_a;
			double length = Math.max(0.2D, this.getSwarmLength());
			double step = length / Math.max(1, segments);
			Vector3d cursor = Vector3d.field_186680_a;
			for (int i = 1; i <= segments; i++) {
				float t = (float) (i - 1) / (float) Math.max(1, segments - 1);
				// t runs from 0 at the first step to 1 at the last, mapped onto history slots 0 to
				// 27 and capped at the filled count; with an empty history the index is -1 and the
				// synced direction is used instead.
				int historyIndex = Math.min(this.directionHistoryCount - 1, Math.max(0, (int) (t * (float) (HISTORY_SIZE - 1))));
				Vector3d historyDirection = historyIndex < 0 || this.directionHistory[historyIndex] == null ? this.getSwarmDirection()
						: this.directionHistory[historyIndex];
				cursor = cursor
						.func_178787_e(safeNormalize(historyDirection, this.getSwarmDirection()).func_186678_a(step));
				points[i] = cursor;
			}
			return points;
		}

		/**
		 * The local direction field and the three synced floats always hold the same normalized
		 * vector.
		 */
		private void setSwarmDirection(Vector3d direction) {
			this.direction = safeNormalize(direction, this.direction);
			this.field_70180_af.func_187227_b(DIR_X, (float) this.direction.field_72450_a);
			this.field_70180_af.func_187227_b(DIR_Y, (float) this.direction.field_72448_b);
			this.field_70180_af.func_187227_b(DIR_Z, (float) this.direction.field_72449_c);
		}

		/**
		 * Synced length is clamped to 0.2 to 24, the same range requireKikaichuSwarmLength
		 * enforces when reading it back.
		 */
		private void setSwarmLength(float length) {
			this.field_70180_af.func_187227_b(SWARM_LENGTH, MathHelper.func_76131_a(length, 0.2F, (float) KIKAICHU_SWARM_RANGE));
		}

		/**
		 * Shifts every entry one slot older, dropping the oldest, then stores the normalized
		 * direction at slot 0.
		 */
		private void pushDirection(Vector3d dir) {
			Vector3d safe = safeNormalize(dir, this.direction);
			for (int i = HISTORY_SIZE - 1; i > 0; i--)
				this.directionHistory[i] = this.directionHistory[i - 1];
			this.directionHistory[0] = safe;
			this.directionHistoryCount = Math.min(HISTORY_SIZE, this.directionHistoryCount + 1);
		}

		/**
		 * Traces blocks only, ignoring fluids, from origin to origin + dir × range. A block hit
		 * returns its distance with a floor of 0.35 (a hit 0.1 away gives 0.35); no hit returns
		 * the full range; a rejected end point begins the dissolve and returns -1.
		 */
		private double calculateLength(LivingEntity owner, Vector3d origin, Vector3d dir, double range) {
			Vector3d end = origin.func_178787_e(dir.func_186678_a(range));
			if (JutsuProjectileLifecycle.removeIfDestinationInvalid(this, end)) {
				this.beginDissolve(owner);
				return -1.0D;
			}
			BlockRayTraceResult ray = this.field_70170_p
					.func_217299_a(new RayTraceContext(origin, end, RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, this));
			if (ray != null && ray.func_216346_c() == RayTraceResult.Type.BLOCK)
				return Math.max(0.35D, ray.func_216347_e().func_72438_d(origin));
			return range;
		}

		/**
		 * Zero until 15 held ticks, then eased over 9 ticks; at 19 held ticks the raw value is 4/9
		 * ≈ 0.44, which smoothstep turns into about 0.42, and from 24 held ticks on it is 1.
		 */
		private float getServerRevealProgress() {
			return smoothstep(MathHelper.func_76131_a((this.heldTicks - KIKAICHU_SWARM_CHARGE_TICKS) / (float) KIKAICHU_SWARM_REVEAL_TICKS, 0.0F, 1.0F));
		}

		/**
		 * The area exists only while the entity has not been flagged by field_70128_L, is not
		 * dissolving and has revealed more than 1 %, which is the same threshold used for hits.
		 */
		public boolean hasInkFlushArea() {
			return !this.field_70128_L && !this.isDissolving() && this.getServerRevealProgress() > 0.01F;
		}

		/**
		 * Bounds of the revealed 16-segment path, including the entity position, grown by the beam
		 * radius.
		 */
		public AxisAlignedBB getInkFlushAreaBounds() {
			return getPathBox(this.func_213303_ch(), trimPathToReveal(this.buildRenderPath(16), this.getServerRevealProgress()))
					.func_186662_g(KIKAICHU_SWARM_RADIUS);
		}

		/**
		 * Captures the origin and the trimmed path when called, so the returned test reflects the
		 * beam at that moment; it passes when any segment capsule of radius 1.45 meets the
		 * candidate box.
		 */
		public Predicate<AxisAlignedBB> getInkFlushIntersection() {
			Vector3d origin = this.func_213303_ch();
			Vector3d[] path = trimPathToReveal(this.buildRenderPath(16), this.getServerRevealProgress());
			return candidate -> {
				for (int i = 1; i < path.length; i++) {
					if (JutsuAreaIntersection.capsule(origin.func_178787_e(path[i - 1]), origin.func_178787_e(path[i]), KIKAICHU_SWARM_RADIUS, candidate))
						return true;
				}
				return false;
			};
		}

		/**
		 * Builds the revealed path and gathers valid living targets in a box around it. If the
		 * preflight over candidates that are not suppressed, not locked out and in contact reports
		 * true, the swarm is cancelled; otherwise each such target is locked out for 10 ticks,
		 * pulsed, tugged if the pulse took effect, and its contact point becomes the synced
		 * impact.
		 */
		private void damageAlongSwarm(LivingEntity owner, float revealProgress) {
			Vector3d[] localPath = trimPathToReveal(this.buildRenderPath(16), revealProgress);
			if (localPath.length < 2)
				return;
			Vector3d origin = this.func_213303_ch();
			// Padding is the radius plus 1.8 (3.25 in all) so the box query does not miss targets
			// whose centers lie just beyond the capsule.
			AxisAlignedBB box = getPathBox(origin, localPath).func_186662_g(KIKAICHU_SWARM_RADIUS + 1.8D);
			List<LivingEntity> targets = MultipartCombatTargets.livingEntities(this.field_70170_p, box, target -> isValidTarget(owner, target));
			// The predicate repeats the per-target filters used in the loop, so the preflight sees
			// the same set of targets that would be hit.
			if (JutsuEffectContext.preflightTargets(targets, candidate -> {
				if (DeepForestAreaControlSystem.isTargetSuppressed((net.minecraft.world.server.ServerWorld) this.field_70170_p, candidate, owner)
						|| this.hitCooldowns.getOrDefault(candidate.func_145782_y(), 0).intValue() > 0)
					return false;
				NearestPoint candidateContact = swarmContact(this.field_70170_p, candidate, origin, localPath);
				return candidateContact != null;
			})) {
				this.cancelImmediately();
				return;
			}
			for (LivingEntity target : targets) {
				// A suppressed target or one still in its 10-tick lockout is skipped; the lockout
				// is keyed by entity id.
				if (this.field_70170_p instanceof ServerWorld
						&& DeepForestAreaControlSystem.isTargetSuppressed((ServerWorld) this.field_70170_p, target, owner)
						|| this.hitCooldowns.getOrDefault(target.func_145782_y(), 0).intValue() > 0)
					continue;
				NearestPoint nearest = swarmContact(this.field_70170_p, target, origin, localPath);
				if (nearest == null || !JutsuRadialCombat.hasAreaLineOfEffect(this.field_70170_p, nearest.point, target))
					continue;
				// The lockout is stored before the pulse, so a target is locked out even when the
				// pulse is blocked.
				this.hitCooldowns.put(target.func_145782_y(), KIKAICHU_SWARM_HIT_INTERVAL_TICKS);
				boolean affected = applyAburamePulse(owner, target, KIKAICHU_SWARM_CHAKRA_DRAIN, KIKAICHU_SWARM_DAMAGE,
						ElementalJutsuDamage.kikaichuSwarm(owner), "kikaichu swarm chakra return");
				if (affected)
					tugTarget(owner, target);
				// The offset is stored relative to the entity position; when several targets are
				// hit in one update, the last one wins.
				this.syncImpact(nearest.point.func_178788_d(this.func_213303_ch()));
			}
		}

		/**
		 * Decrements every entry and then removes those at 0 or below; a lockout of 10 set at held
		 * tick 20 expires during the countdown at held tick 30, in time for that tick's hits.
		 */
		private void tickHitCooldowns() {
			if (this.hitCooldowns.isEmpty())
				return;
			this.hitCooldowns.replaceAll((id, ticks) -> ticks - 1);
			this.hitCooldowns.entrySet().removeIf(entry -> entry.getValue() <= 0);
		}

		/**
		 * Axis-aligned bounds of the origin and every path point, offset by the origin; a path
		 * with no points gives a zero-size box at the origin.
		 */
		private static AxisAlignedBB getPathBox(Vector3d origin, Vector3d[] localPath) {
			double minX = origin.field_72450_a;
			double minY = origin.field_72448_b;
			double minZ = origin.field_72449_c;
			double maxX = origin.field_72450_a;
			double maxY = origin.field_72448_b;
			double maxZ = origin.field_72449_c;
			for (Vector3d local : localPath) {
				Vector3d point = origin.func_178787_e(local);
				minX = Math.min(minX, point.field_72450_a);
				minY = Math.min(minY, point.field_72448_b);
				minZ = Math.min(minZ, point.field_72449_c);
				maxX = Math.max(maxX, point.field_72450_a);
				maxY = Math.max(maxY, point.field_72448_b);
				maxZ = Math.max(maxZ, point.field_72449_c);
			}
			return new AxisAlignedBB(minX, minY, minZ, maxX, maxY, maxZ);
		}

		/**
		 * Cuts the path at a fraction of its points. With 17 points and progress 0.583, scaled is
		 * 9.33, so points 0 to 9 are kept and the end lies a third of the way from point 9 to
		 * point 10, giving 11 points; at progress 0 both points are the start.
		 */
		private static Vector3d[] trimPathToReveal(Vector3d[] path, float revealProgress) {
			if (path.length < 2)
				return path;
			float progress = MathHelper.func_76131_a(revealProgress, 0.0F, 1.0F);
			if (progress >= 0.999F)
				return path;
			double scaled = (double) progress * (path.length - 1);
			int fullIndex = Math.min(path.length - 2, Math.max(0, (int) Math.floor(scaled)));
			double local = scaled - fullIndex;
			Vector3d end = path[fullIndex].func_186678_a(1.0D - local).func_178787_e(path[fullIndex + 1].func_186678_a(local));
			Vector3d[] trimmed = new Vector3d[Math.max(2, fullIndex + 2)];
			for (int i = 0; i <= fullIndex; i++)
				trimmed[i] = path[i];
			trimmed[trimmed.length - 1] = end;
			return trimmed;
		}

		/**
		 * Contact for ordinary targets is the nearest path point to the body center (0.52 of
		 * func_213302_cg up), allowed within 1.45 + max(0.55 × func_213311_cf, 0.32), e.g. 1.78
		 * when that width value is 0.6, and it must also pass the line-of-effect check.
		 */
		private static NearestPoint swarmContact(net.minecraft.world.World world, LivingEntity target, Vector3d origin, Vector3d[] path) {
			if (!MultipartCombatTargets.isMovementRoot(target)) {
				Vector3d center = target.func_213303_ch().func_72441_c(0.0D, target.func_213302_cg() * 0.52D, 0.0D);
				NearestPoint nearest = nearestPointOnPath(center, origin, path);
				double allowed = KIKAICHU_SWARM_RADIUS + Math.max(target.func_213311_cf() * 0.55D, 0.32D);
				return nearest.distance <= allowed && JutsuRadialCombat.hasAreaLineOfEffect(world, nearest.point, target) ? nearest : null;
			}
			// For movement-root targets, each bound from MultipartCombatTargets is grown by the
			// radius and tested against every segment; a segment start inside the box counts as
			// contact, otherwise its clip point does, and the line-of-effect check is limited to
			// that same bound.
			for (AxisAlignedBB surface : MultipartCombatTargets.bounds(target)) {
				AxisAlignedBB expanded = surface.func_186662_g(KIKAICHU_SWARM_RADIUS);
				for (int i = 1; i < path.length; i++) {
					Vector3d start = origin.func_178787_e(path[i - 1]);
					Vector3d end = origin.func_178787_e(path[i]);
					Vector3d contact = expanded.func_72318_a(start) ? start
							: expanded.func_216365_b(start, end).orElse(null);
					if (contact != null && JutsuRadialCombat.hasAreaLineOfEffect(world, contact, target, surface::equals))
						return new NearestPoint(contact, 0.0D);
				}
			}
			return null;
		}

		/**
		 * Scans every segment and keeps the closest point; with fewer than two points it returns
		 * the origin with a distance of Double.MAX_VALUE, which fails any allowed distance.
		 */
		private static NearestPoint nearestPointOnPath(Vector3d point, Vector3d origin, Vector3d[] localPath) {
			NearestPoint best = new NearestPoint(origin, Double.MAX_VALUE);
			for (int i = 0; i < localPath.length - 1; i++) {
				Vector3d start = origin.func_178787_e(localPath[i]);
				Vector3d end = origin.func_178787_e(localPath[i + 1]);
				Vector3d nearest = nearestPointOnSegment(point, start, end);
				double distance = point.func_72438_d(nearest);
				if (distance < best.distance)
					best = new NearestPoint(nearest, distance);
			}
			return best;
		}

		/**
		 * Projects the point onto the segment and clamps it to the ends; for start (0,0,0), end
		 * (4,0,0) and point (1,3,0), t = 4/16 = 0.25, giving (1,0,0). Segments shorter than 0.001
		 * return the start.
		 */
		private static Vector3d nearestPointOnSegment(Vector3d point, Vector3d start, Vector3d end) {
			Vector3d segment = end.func_178788_d(start);
			double lengthSq = segment.func_189985_c();
			if (lengthSq < 1.0E-6D)
				return start;
			double t = MathHelper.func_151237_a(point.func_178788_d(start).func_72430_b(segment) / lengthSq, 0.0D, 1.0D);
			return start.func_178787_e(segment.func_186678_a(t));
		}

		/**
		 * A null offset is stored as zero; the impact tick is set to the current func_70173_aa so
		 * getImpactAge restarts from 0.
		 */
		private void syncImpact(Vector3d offset) {
			Vector3d safe = offset == null ? Vector3d.field_186680_a : offset;
			this.field_70180_af.func_187227_b(IMPACT_X, (float) safe.field_72450_a);
			this.field_70180_af.func_187227_b(IMPACT_Y, (float) safe.field_72448_b);
			this.field_70180_af.func_187227_b(IMPACT_Z, (float) safe.field_72449_c);
			this.field_70180_af.func_187227_b(IMPACT_TICK, this.field_70173_aa);
		}

		/**
		 * Runs once per swarm: it freezes the reveal, stamps the dissolve tick, clears lockouts,
		 * ends the channel with a cooldown for player owners, and clears the cast helper record
		 * even when the owner is null.
		 */
		private void beginDissolve(LivingEntity owner) {
			if (this.isDissolving())
				return;
			this.stopRequested = true;
			this.hitCooldowns.clear();
			this.field_70180_af.func_187227_b(DISSOLVE_REVEAL_PROGRESS, this.getServerRevealProgress());
			this.field_70180_af.func_187227_b(DISSOLVE_TICK, this.field_70173_aa);
			if (owner instanceof ServerPlayerEntity) {
				// max(1, heldTicks) makes even an instant cancel cost 202 ticks, and the cap keeps
				// long channels at 360.
				int cooldown = Math.min(KIKAICHU_SWARM_MAX_COOLDOWN_TICKS,
						KIKAICHU_SWARM_BASE_COOLDOWN_TICKS + KIKAICHU_SWARM_HELD_COOLDOWN_TICKS * Math.max(1, this.heldTicks));
				JutsuCombatService.finishModernChannel((ServerPlayerEntity) owner,
						AburameJutsuCastHelper.requireRequirementId(this.requirementId, "Kikaichu Swarm finish"), this.slot, cooldown);
			}
			AburameJutsuCastHelper.clearKikaichuSwarm(owner, this);
		}

		/**
		 * Refreshes the cached entity id from a successful lookup so later id-based lookups stay
		 * current.
		 */
		private LivingEntity getOwnerLiving() {
			LivingEntity owner = resolveOwnerLiving(this.field_70170_p, this.ownerId, this.ownerUuid);
			if (owner != null)
				this.ownerId = owner.func_145782_y();
			return owner;
		}

		@Override
		public IPacket<?> func_213297_N() {
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		/**
		 * Spawn layout: owner id, a true flag, owner UUID, slot, requirement id (up to 128
		 * characters), three direction doubles, and the length float; readSpawnData expects
		 * exactly this order and nothing after it.
		 */
		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			UUID owner = requireOwnerUuid(this.ownerUuid, "Kikaichu Swarm spawn data");
			buffer.func_150787_b(this.ownerId);
			buffer.writeBoolean(true);
			buffer.func_179252_a(owner);
			buffer.func_150787_b(this.slot);
			buffer.func_211400_a(
					AburameJutsuCastHelper.requireRequirementId(this.requirementId, "Kikaichu Swarm spawn data"),
					REQUIREMENT_ID_PACKET_MAX_LENGTH);
			Vector3d syncedDirection = this.getSwarmDirection();
			buffer.writeDouble(syncedDirection.field_72450_a);
			buffer.writeDouble(syncedDirection.field_72448_b);
			buffer.writeDouble(syncedDirection.field_72449_c);
			buffer.writeFloat(this.getSwarmLength());
		}

		/**
		 * Every field is validated as it is read, and a bad value throws. The direction is
		 * normalized before use, and the first history entry is seeded so the beam renders
		 * straight until new directions arrive.
		 */
		@Override
		public void readSpawnData(PacketBuffer buffer) {
			this.ownerId = requireOwnerEntityId(buffer.func_150792_a(), "Kikaichu Swarm spawn data owner id");
			this.ownerUuid = readRequiredOwnerUuid(buffer, "Kikaichu Swarm spawn data");
			this.slot = requireNormalCombatSlot(buffer.func_150792_a(), "Kikaichu Swarm spawn data");
			this.requirementId = AburameJutsuCastHelper.requireRequirementId(
					buffer.func_150789_c(REQUIREMENT_ID_PACKET_MAX_LENGTH), "Kikaichu Swarm spawn data");
			this.setSwarmDirection(requireDirection(new Vector3d(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
					"Kikaichu Swarm spawn data direction"));
			this.setSwarmLength(requireKikaichuSwarmLength(buffer.readFloat(), "Kikaichu Swarm spawn data"));
			this.pushDirection(this.getSwarmDirection());
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Kikaichu Swarm spawn data");
		}

		/**
		 * Missing or malformed saved fields throw, except the owner UUID, which is optional;
		 * without it owner resolution returns null and the next server update begins the dissolve.
		 */
		@Override
		protected void func_70037_a(CompoundNBT compound) {
			this.ownerId = requireOwnerEntityId(readRequiredSavedInt(compound, "OwnerId", "Kikaichu Swarm saved data"),
					"Kikaichu Swarm saved data");
			this.ownerUuid = readOptionalSavedOwnerUuid(compound);
			this.slot = requireNormalCombatSlot(readRequiredSavedInt(compound, "Slot", "Kikaichu Swarm saved data"),
					"Kikaichu Swarm saved data");
			this.requirementId = AburameJutsuCastHelper.requireRequirementId(
					readRequiredSavedString(compound, "RequirementId", "Kikaichu Swarm saved data"),
					"Kikaichu Swarm saved data");
			this.stopRequested = readRequiredSavedBoolean(compound, "StopRequested", "Kikaichu Swarm saved data");
			this.heldTicks = requireHeldTicks(
					readRequiredSavedInt(compound, "HeldTicks", "Kikaichu Swarm saved data"), "Kikaichu Swarm saved data");
			this.setSwarmDirection(requireDirection(readRequiredSavedVector(compound, "Dir", "Kikaichu Swarm saved data"),
					"Kikaichu Swarm saved data"));
			this.setSwarmLength(requireKikaichuSwarmLength(
					readRequiredSavedFloat(compound, "SwarmLength", "Kikaichu Swarm saved data"), "Kikaichu Swarm saved data"));
			Vector3d impactOffset = readRequiredSavedVector(compound, "Impact", "Kikaichu Swarm saved data");
			this.field_70180_af.func_187227_b(IMPACT_X, (float) impactOffset.field_72450_a);
			this.field_70180_af.func_187227_b(IMPACT_Y, (float) impactOffset.field_72448_b);
			this.field_70180_af.func_187227_b(IMPACT_Z, (float) impactOffset.field_72449_c);
			this.field_70180_af.func_187227_b(IMPACT_TICK, requireImpactTick(
					readRequiredSavedInt(compound, "ImpactTick", "Kikaichu Swarm saved data"), "Kikaichu Swarm saved data"));
			// The saved dissolve tick is capped at the current func_70173_aa count, so a tick
			// later than that count is pulled back to it.
			this.field_70180_af.func_187227_b(DISSOLVE_TICK, Math.min(requireDissolveTick(
					readRequiredSavedInt(compound, "DissolveTick", "Kikaichu Swarm saved data"), "Kikaichu Swarm saved data"),
					this.field_70173_aa));
			this.field_70180_af.func_187227_b(DISSOLVE_REVEAL_PROGRESS, requireUnitProgress(
					readRequiredSavedFloat(compound, "DissolveRevealProgress", "Kikaichu Swarm saved data"),
					"Kikaichu Swarm saved data"));
		}

		/**
		 * Saves the direction, length and impact from the synced values rather than the local
		 * fields, under the same keys the load path reads.
		 */
		@Override
		protected void func_213281_b(CompoundNBT compound) {
			compound.func_74768_a("OwnerId", this.ownerId);
			if (this.ownerUuid != null)
				compound.func_186854_a("Owner", this.ownerUuid);
			compound.func_74768_a("Slot", this.slot);
			compound.func_74778_a("RequirementId",
					AburameJutsuCastHelper.requireRequirementId(this.requirementId, "Kikaichu Swarm saved data"));
			compound.func_74757_a("StopRequested", this.stopRequested);
			compound.func_74768_a("HeldTicks", this.heldTicks);
			Vector3d syncedDirection = this.getSwarmDirection();
			compound.func_74780_a("DirX", syncedDirection.field_72450_a);
			compound.func_74780_a("DirY", syncedDirection.field_72448_b);
			compound.func_74780_a("DirZ", syncedDirection.field_72449_c);
			compound.func_74776_a("SwarmLength", this.getSwarmLength());
			compound.func_74776_a("ImpactX", this.field_70180_af.func_187225_a(IMPACT_X));
			compound.func_74776_a("ImpactY", this.field_70180_af.func_187225_a(IMPACT_Y));
			compound.func_74776_a("ImpactZ", this.field_70180_af.func_187225_a(IMPACT_Z));
			compound.func_74768_a("ImpactTick", this.field_70180_af.func_187225_a(IMPACT_TICK));
			compound.func_74768_a("DissolveTick", this.field_70180_af.func_187225_a(DISSOLVE_TICK));
			compound.func_74776_a("DissolveRevealProgress", this.field_70180_af.func_187225_a(DISSOLVE_REVEAL_PROGRESS));
		}

		/**
		 * Extends the box to at least 32 in each horizontal direction, or the length plus 8 if
		 * larger, with 55 % of that vertically; a length of 24 gives 32 horizontally and 17.6
		 * vertically.
		 */
		@Override
		public AxisAlignedBB func_184177_bl() {
			double radius = Math.max(32.0D, this.getSwarmLength() + 8.0D);
			return new AxisAlignedBB(this.func_226277_ct_() - radius, this.func_226278_cu_() - radius * 0.55D, this.func_226281_cx_() - radius,
					this.func_226277_ct_() + radius, this.func_226278_cu_() + radius * 0.55D, this.func_226281_cx_() + radius);
		}

		@Override
		public boolean func_70112_a(double distance) {
			return distance < 25600.0D;
		}

		@Override
		public boolean func_70067_L() {
			return false;
		}

		@Override
		public boolean func_70104_M() {
			return false;
		}
	}

	/**
	 * Four-phase cloud entity: gather, launch, active, return. The server sets the synced phase,
	 * centers and travel direction; start and target are mirrored into local fields that drive the
	 * lerps, and a rift can restart the launch from a new origin.
	 */
	public static class ChakraDrainSwarmEntity extends Entity implements IEntityAdditionalSpawnData, KamuiRiftRelocatable {
		/**
		 * Synced phase and tick count plus five vectors (current, start, target and return
		 * centers, and travel direction), all of which also go into spawn data and saved data.
		 */
		private static final DataParameter<Integer> PHASE = EntityDataManager.<Integer>func_187226_a(ChakraDrainSwarmEntity.class,
				DataSerializers.field_187192_b);
		private static final DataParameter<Integer> PHASE_TICKS = EntityDataManager.<Integer>func_187226_a(ChakraDrainSwarmEntity.class,
				DataSerializers.field_187192_b);
		private static final DataParameter<Float> CENTER_X = EntityDataManager.<Float>func_187226_a(ChakraDrainSwarmEntity.class,
				DataSerializers.field_187193_c);
		private static final DataParameter<Float> CENTER_Y = EntityDataManager.<Float>func_187226_a(ChakraDrainSwarmEntity.class,
				DataSerializers.field_187193_c);
		private static final DataParameter<Float> CENTER_Z = EntityDataManager.<Float>func_187226_a(ChakraDrainSwarmEntity.class,
				DataSerializers.field_187193_c);
		private static final DataParameter<Float> START_X = EntityDataManager.<Float>func_187226_a(ChakraDrainSwarmEntity.class,
				DataSerializers.field_187193_c);
		private static final DataParameter<Float> START_Y = EntityDataManager.<Float>func_187226_a(ChakraDrainSwarmEntity.class,
				DataSerializers.field_187193_c);
		private static final DataParameter<Float> START_Z = EntityDataManager.<Float>func_187226_a(ChakraDrainSwarmEntity.class,
				DataSerializers.field_187193_c);
		private static final DataParameter<Float> TARGET_X = EntityDataManager.<Float>func_187226_a(ChakraDrainSwarmEntity.class,
				DataSerializers.field_187193_c);
		private static final DataParameter<Float> TARGET_Y = EntityDataManager.<Float>func_187226_a(ChakraDrainSwarmEntity.class,
				DataSerializers.field_187193_c);
		private static final DataParameter<Float> TARGET_Z = EntityDataManager.<Float>func_187226_a(ChakraDrainSwarmEntity.class,
				DataSerializers.field_187193_c);
		private static final DataParameter<Float> RETURN_X = EntityDataManager.<Float>func_187226_a(ChakraDrainSwarmEntity.class,
				DataSerializers.field_187193_c);
		private static final DataParameter<Float> RETURN_Y = EntityDataManager.<Float>func_187226_a(ChakraDrainSwarmEntity.class,
				DataSerializers.field_187193_c);
		private static final DataParameter<Float> RETURN_Z = EntityDataManager.<Float>func_187226_a(ChakraDrainSwarmEntity.class,
				DataSerializers.field_187193_c);
		private static final DataParameter<Float> DIR_X = EntityDataManager.<Float>func_187226_a(ChakraDrainSwarmEntity.class,
				DataSerializers.field_187193_c);
		private static final DataParameter<Float> DIR_Y = EntityDataManager.<Float>func_187226_a(ChakraDrainSwarmEntity.class,
				DataSerializers.field_187193_c);
		private static final DataParameter<Float> DIR_Z = EntityDataManager.<Float>func_187226_a(ChakraDrainSwarmEntity.class,
				DataSerializers.field_187193_c);

		private UUID ownerUuid;
		private int ownerId = -1;
		private int slot;
		private String requirementId;
		/**
		 * Local tick count for the current phase, mirrored into PHASE_TICKS by advancePhaseTick
		 * and setSwarmPhase.
		 */
		private int phaseTicks;
		/**
		 * launchStart and targetCenter are also updated by setStartCenter and setTargetCenter;
		 * returnStart is set only when the return begins, on a rift, or on load.
		 */
		private Vector3d launchStart = Vector3d.field_186680_a;
		private Vector3d targetCenter = Vector3d.field_186680_a;
		private Vector3d returnStart = Vector3d.field_186680_a;
		/**
		 * After a rift the return anchor stays at the rift target instead of following the owner.
		 */
		private boolean kamuiRifted;
		private final Map<Integer, Integer> hitCooldowns = new HashMap<>();

		public ChakraDrainSwarmEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(CHAKRA_DRAIN_SWARM, world);
		}

		public ChakraDrainSwarmEntity(EntityType<? extends ChakraDrainSwarmEntity> type, World world) {
			super((EntityType) type, world);
			this.field_70145_X = true;
			this.field_70158_ak = true;
			this.func_189654_d(true);
		}

		/**
		 * Must run before spawning, because writeSpawnData needs ownerUuid. It puts every center
		 * on the gather point behind the owner and starts the gather phase at tick 0.
		 */
		public void configure(LivingEntity owner, int slot, String requirementId) {
			LivingEntity requiredOwner = requireEntityOwner(owner, "Chakra Drain Swarm configuration");
			Vector3d direction = safeNormalize(requiredOwner.func_70040_Z(), new Vector3d(0.0D, 0.0D, 1.0D));
			Vector3d center = getGatherCenter(requiredOwner, direction);
			this.ownerId = requiredOwner.func_145782_y();
			this.ownerUuid = requiredOwner.func_110124_au();
			this.slot = slot;
			this.requirementId = AburameJutsuCastHelper.requireRequirementId(requirementId, "Chakra Drain Swarm configuration");
			this.launchStart = center;
			this.targetCenter = center;
			this.returnStart = center;
			this.setTravelDirection(direction);
			this.setCloudCenter(center);
			this.setStartCenter(center);
			this.setTargetCenter(center);
			this.setReturnCenter(center);
			this.setSwarmPhase(CHAKRA_DRAIN_SWARM_PHASE_GATHER);
		}

		public boolean isOwnedBy(Entity owner) {
			return owner != null && this.ownerUuid != null && this.ownerUuid.equals(owner.func_110124_au());
		}

		public UUID getJutsuOwnerUuid() {
			return this.ownerUuid;
		}

		/**
		 * Without a resolvable owner, only func_70106_y is called; with one, finish also clears
		 * the cast helper record.
		 */
		public void cancelImmediately() {
			if (this.field_70170_p == null || this.field_70170_p.field_72995_K || this.field_70128_L)
				return;
			LivingEntity owner = this.getOwnerLiving();
			if (owner == null) {
				this.func_70106_y();
				return;
			}
			this.finish(owner);
		}

		@Override
		protected void func_70088_a() {
			this.field_70180_af.func_187214_a(PHASE, CHAKRA_DRAIN_SWARM_PHASE_GATHER);
			this.field_70180_af.func_187214_a(PHASE_TICKS, 0);
			this.field_70180_af.func_187214_a(CENTER_X, 0.0F);
			this.field_70180_af.func_187214_a(CENTER_Y, 0.0F);
			this.field_70180_af.func_187214_a(CENTER_Z, 0.0F);
			this.field_70180_af.func_187214_a(START_X, 0.0F);
			this.field_70180_af.func_187214_a(START_Y, 0.0F);
			this.field_70180_af.func_187214_a(START_Z, 0.0F);
			this.field_70180_af.func_187214_a(TARGET_X, 0.0F);
			this.field_70180_af.func_187214_a(TARGET_Y, 0.0F);
			this.field_70180_af.func_187214_a(TARGET_Z, 0.0F);
			this.field_70180_af.func_187214_a(RETURN_X, 0.0F);
			this.field_70180_af.func_187214_a(RETURN_Y, 0.0F);
			this.field_70180_af.func_187214_a(RETURN_Z, 0.0F);
			this.field_70180_af.func_187214_a(DIR_X, 0.0F);
			this.field_70180_af.func_187214_a(DIR_Y, 0.0F);
			this.field_70180_af.func_187214_a(DIR_Z, 1.0F);
		}

		/**
		 * The server resolves the owner, lets JutsuProjectileLifecycle reject the swarm, then runs
		 * the handler for the current phase; an unknown phase id finishes the swarm. The other
		 * side returns right after the base update.
		 */
		@Override
		public void func_70071_h_() {
			try (JutsuEffectContext.Scope nativeAreaScope = JutsuEffectContext.enterNativeArea(this)) {
				if (JutsuEffectContext.cancelCurrentNativeArea(this))
					return;
				super.func_70071_h_();
				this.field_70145_X = true;
				this.func_189654_d(true);
				this.field_70143_R = 0.0F;
				if (this.field_70170_p.field_72995_K)
					return;

				LivingEntity owner = this.getOwnerLiving();
				// When rejected with no owner, the helper record is cleared with a null owner,
				// since finish needs one.
				if (JutsuProjectileLifecycle.removeIfInvalid(this, owner)) {
					if (owner == null)
						AburameJutsuCastHelper.clearChakraDrainSwarm(null, this);
					else
						this.finish(owner);
					return;
				}
				// Each phase handler advances its own tick count and calls setSwarmPhase to move
				// on, which resets the count to 0.
				int phase = this.getSwarmPhase();
				if (phase == CHAKRA_DRAIN_SWARM_PHASE_GATHER)
					this.tickGather(owner);
				else if (phase == CHAKRA_DRAIN_SWARM_PHASE_LAUNCH)
					this.tickLaunch(owner);
				else if (phase == CHAKRA_DRAIN_SWARM_PHASE_ACTIVE)
					this.tickActive(owner);
				else if (phase == CHAKRA_DRAIN_SWARM_PHASE_RETURN)
					this.tickReturn(owner);
				else
					this.finish(owner);
			}
		}

		/**
		 * While gathering, the direction eases toward the look vector by 18 % to 26 % per update,
		 * the cloud eases toward the gather point, and start, target and return track it; at 30
		 * ticks the target is ray-traced and the launch begins.
		 */
		private void tickGather(LivingEntity owner) {
			Vector3d desiredDirection = safeNormalize(owner.func_70040_Z(), this.getTravelDirection());
			float gatherProgress = smootherstep(MathHelper.func_76131_a((float) this.phaseTicks / (float) CHAKRA_DRAIN_SWARM_GATHER_TICKS, 0.0F, 1.0F));
			Vector3d direction = safeNormalize(this.getTravelDirection()
					.func_178787_e(desiredDirection.func_178788_d(this.getTravelDirection()).func_186678_a(0.18D + gatherProgress * 0.08D)),
					desiredDirection);
			Vector3d desiredCenter = getGatherCenter(owner, direction);
			Vector3d currentCenter = this.getCloudCenter();
			// On the first two updates the cloud snaps to the gather point; after that it closes
			// 16 % to 26 % of the gap per update as progress rises.
			double follow = this.phaseTicks <= 1 ? 1.0D : 0.16D + gatherProgress * 0.1D;
			Vector3d center = currentCenter.func_178787_e(desiredCenter.func_178788_d(currentCenter).func_186678_a(follow));
			// Past about phaseTicks 18 of 30 (smootherstep(0.6) ≈ 0.683) the cloud oscillates
			// along the travel direction with a 10-tick period, with an amplitude of up to 0.16
			// that ramps in from 0.
			if (gatherProgress > 0.66F) {
				// Near the end of gathering the cloud pulses back and forth along the travel direction.
				double pulse = Math.sin(this.phaseTicks / (double) CHAKRA_DRAIN_SWARM_GATHER_TICKS
						* Math.PI * 6.0D) * 0.16D * smoothstep(MathHelper.func_76131_a((gatherProgress - 0.66F) / 0.34F, 0.0F, 1.0F));
				center = center.func_178787_e(direction.func_186678_a(pulse));
			}
			this.setTravelDirection(direction);
			if (!this.moveCloudCenter(owner, center))
				return;
			this.setStartCenter(center);
			this.setTargetCenter(center);
			this.setReturnCenter(AburameJutsuEntities.getReturnCenter(owner));
			this.advancePhaseTick();
			// A null target means resolveTarget already finished the swarm, so the phase is left
			// unchanged.
			if (this.phaseTicks >= CHAKRA_DRAIN_SWARM_GATHER_TICKS) {
				this.launchStart = center;
				Vector3d resolvedTarget = this.resolveTarget(owner);
				if (resolvedTarget == null)
					return;
				this.targetCenter = resolvedTarget;
				this.setStartCenter(this.launchStart);
				this.setTargetCenter(this.targetCenter);
				this.setTravelDirection(this.targetCenter.func_178788_d(this.launchStart));
				this.setSwarmPhase(CHAKRA_DRAIN_SWARM_PHASE_LAUNCH);
			}
		}

		/**
		 * The cloud follows launchStart → targetCenter, eased by smootherstep over 12 ticks, so at
		 * tick 6 it is at the midpoint; at tick 12 it snaps to the target and becomes active.
		 */
		private void tickLaunch(LivingEntity owner) {
			this.advancePhaseTick();
			float progress = smootherstep(MathHelper.func_76131_a((float) this.phaseTicks / (float) CHAKRA_DRAIN_SWARM_LAUNCH_TICKS, 0.0F, 1.0F));
			Vector3d center = lerp(this.launchStart, this.targetCenter, progress);
			this.setReturnCenter(this.returnAnchor(owner));
			this.setTravelDirection(this.targetCenter.func_178788_d(this.launchStart));
			if (!this.moveCloudCenter(owner, center))
				return;
			if (this.phaseTicks >= CHAKRA_DRAIN_SWARM_LAUNCH_TICKS) {
				if (!this.moveCloudCenter(owner, this.targetCenter))
					return;
				this.setSwarmPhase(CHAKRA_DRAIN_SWARM_PHASE_ACTIVE);
			}
		}

		/**
		 * The cloud holds at the target for 100 ticks while the return center keeps tracking the
		 * anchor; lockouts count down every tick.
		 */
		private void tickActive(LivingEntity owner) {
			this.advancePhaseTick();
			this.tickHitCooldowns();
			if (!this.moveCloudCenter(owner, this.targetCenter))
				return;
			this.setReturnCenter(this.returnAnchor(owner));
			// Pulses land at active ticks 10, 20, …, 100, giving ten pulses; a target hit at tick
			// 10 becomes eligible again at tick 20.
			if (this.phaseTicks % CHAKRA_DRAIN_SWARM_HIT_INTERVAL_TICKS == 0)
				this.damageInsideCloud(owner);
			if (this.phaseTicks >= CHAKRA_DRAIN_SWARM_ACTIVE_TICKS) {
				this.returnStart = this.targetCenter;
				this.setStartCenter(this.returnStart);
				this.setSwarmPhase(CHAKRA_DRAIN_SWARM_PHASE_RETURN);
			}
		}

		/**
		 * The return end is re-read every update, so the cloud chases a moving owner (or stays
		 * aimed at the fixed rift target) while easing from returnStart over 18 ticks.
		 */
		private void tickReturn(LivingEntity owner) {
			this.advancePhaseTick();
			Vector3d returnEnd = this.returnAnchor(owner);
			this.setReturnCenter(returnEnd);
			this.setTravelDirection(returnEnd.func_178788_d(this.returnStart));
			float progress = smootherstep(MathHelper.func_76131_a((float) this.phaseTicks / (float) CHAKRA_DRAIN_SWARM_RETURN_TICKS, 0.0F, 1.0F));
			if (!this.moveCloudCenter(owner, lerp(this.returnStart, returnEnd, progress)))
				return;
			if (this.phaseTicks >= CHAKRA_DRAIN_SWARM_RETURN_TICKS)
				this.finish(owner);
		}

		/**
		 * Opens an effect area scope described by this cloud's bounds and sphere test, then works
		 * like damageAlongSwarm against a sphere of radius 8: a true preflight cancels the swarm,
		 * otherwise each eligible target is locked out and pulsed, without a tug.
		 */
		private void damageInsideCloud(LivingEntity owner) {
			Vector3d center = this.getCloudCenter();
			try (JutsuEffectContext.Scope area = JutsuEffectContext.enterArea((net.minecraft.world.server.ServerWorld) this.field_70170_p,
					"shino_aburame_chakra_drain_insect", this.func_110124_au(), owner, getInkFlushAreaBounds(), center,
					getInkFlushIntersection())) {
				if (JutsuEffectContext.cancelCurrentNativeArea(this)) {
					return;
				}
				// A cube of half-size 9 around the cloud center, one more than the active radius.
				AxisAlignedBB box = new AxisAlignedBB(center.field_72450_a - CHAKRA_DRAIN_SWARM_ACTIVE_RADIUS - 1.0D,
						center.field_72448_b - CHAKRA_DRAIN_SWARM_ACTIVE_RADIUS - 1.0D,
						center.field_72449_c - CHAKRA_DRAIN_SWARM_ACTIVE_RADIUS - 1.0D,
						center.field_72450_a + CHAKRA_DRAIN_SWARM_ACTIVE_RADIUS + 1.0D,
						center.field_72448_b + CHAKRA_DRAIN_SWARM_ACTIVE_RADIUS + 1.0D,
						center.field_72449_c + CHAKRA_DRAIN_SWARM_ACTIVE_RADIUS + 1.0D);
				List<LivingEntity> targets = MultipartCombatTargets.livingEntities(this.field_70170_p, box, target -> isValidTarget(owner, target));
				if (JutsuEffectContext.preflightTargets(targets, candidate -> {
					if (DeepForestAreaControlSystem.isTargetSuppressed((net.minecraft.world.server.ServerWorld) this.field_70170_p, candidate, owner)
							|| this.hitCooldowns.getOrDefault(candidate.func_145782_y(), 0).intValue() > 0)
						return false;
					Vector3d candidateCenter = candidate.func_213303_ch().func_72441_c(0.0D, candidate.func_213302_cg() * 0.52D, 0.0D);
					double candidateAllowed = CHAKRA_DRAIN_SWARM_ACTIVE_RADIUS + Math.max(candidate.func_213311_cf() * 0.55D, 0.32D);
					// Movement-root targets use MultipartCombatTargets.distanceSquared against 8²;
					// others compare their center (0.52 up) with 8 + max(0.55 × func_213311_cf,
					// 0.32), e.g. 8.33 when that width value is 0.6.
					return (MultipartCombatTargets.isMovementRoot(candidate)
							? MultipartCombatTargets.distanceSquared(candidate, center) <= CHAKRA_DRAIN_SWARM_ACTIVE_RADIUS * CHAKRA_DRAIN_SWARM_ACTIVE_RADIUS
							: candidateCenter.func_72436_e(center) <= candidateAllowed * candidateAllowed)
							&& JutsuRadialCombat.hasAreaLineOfEffect(this.field_70170_p, center, candidate);
				})) {
					this.cancelImmediately();
					return;
				}
				for (LivingEntity target : targets) {
					if (this.field_70170_p instanceof ServerWorld
							&& DeepForestAreaControlSystem.isTargetSuppressed((ServerWorld) this.field_70170_p, target, owner)
							|| this.hitCooldowns.getOrDefault(target.func_145782_y(), 0).intValue() > 0)
						continue;
					Vector3d targetCenter = target.func_213303_ch().func_72441_c(0.0D, target.func_213302_cg() * 0.52D, 0.0D);
					double allowed = CHAKRA_DRAIN_SWARM_ACTIVE_RADIUS + Math.max(target.func_213311_cf() * 0.55D, 0.32D);
					if ((MultipartCombatTargets.isMovementRoot(target)
							? MultipartCombatTargets.distanceSquared(target, center) > CHAKRA_DRAIN_SWARM_ACTIVE_RADIUS * CHAKRA_DRAIN_SWARM_ACTIVE_RADIUS
							: targetCenter.func_72436_e(center) > allowed * allowed)
							|| !JutsuRadialCombat.hasAreaLineOfEffect(this.field_70170_p, center, target))
						continue;
					// As with the beam, the lockout is set before the pulse and holds even when
					// the pulse is blocked.
					this.hitCooldowns.put(target.func_145782_y(), CHAKRA_DRAIN_SWARM_HIT_INTERVAL_TICKS);
					applyAburamePulse(owner, target, CHAKRA_DRAIN_SWARM_CHAKRA_DRAIN, CHAKRA_DRAIN_SWARM_DAMAGE,
							ElementalJutsuDamage.chakraDrainSwarm(owner), "chakra drain swarm chakra return");
				}
			}
		}

		/**
		 * Cube around the current cloud center with a half-size of 8, matching the sphere test
		 * below.
		 */
		public AxisAlignedBB getInkFlushAreaBounds() {
			Vector3d center = this.getCloudCenter();
			return new AxisAlignedBB(center, center).func_186662_g(CHAKRA_DRAIN_SWARM_ACTIVE_RADIUS);
		}

		public Predicate<AxisAlignedBB> getInkFlushIntersection() {
			Vector3d center = this.getCloudCenter();
			return candidate -> JutsuEffectContext.sphereIntersects(center, CHAKRA_DRAIN_SWARM_ACTIVE_RADIUS, candidate);
		}

		/**
		 * Clears the cast helper record before func_70106_y, so the owner's record of this swarm
		 * is cleared whenever finish runs.
		 */
		private void finish(LivingEntity owner) {
			AburameJutsuCastHelper.clearChakraDrainSwarm(owner, this);
			this.func_70106_y();
		}

		/**
		 * Aims from 0.72 of the owner's func_70047_e value along the look vector for 25 units; a
		 * block hit gives the hit point raised 1.15, otherwise the far end; a rejected end point
		 * finishes the swarm and returns null.
		 */
		private Vector3d resolveTarget(LivingEntity owner) {
			Vector3d direction = safeNormalize(owner.func_70040_Z(), this.getTravelDirection());
			Vector3d origin = owner.func_213303_ch().func_72441_c(0.0D, owner.func_70047_e() * 0.72D, 0.0D);
			Vector3d end = origin.func_178787_e(direction.func_186678_a(CHAKRA_DRAIN_SWARM_RANGE));
			if (JutsuProjectileLifecycle.removeIfDestinationInvalid(this, end)) {
				this.finish(owner);
				return null;
			}
			BlockRayTraceResult ray = this.field_70170_p
					.func_217299_a(new RayTraceContext(origin, end, RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, this));
			if (ray != null && ray.func_216346_c() == RayTraceResult.Type.BLOCK)
				return ray.func_216347_e().func_72441_c(0.0D, 1.15D, 0.0D);
			return end;
		}

		/**
		 * A rift is offered only during the launch phase on the server, even though
		 * relocateForKamuiRift also accepts the active phase.
		 */
		@Override
		public boolean isKamuiRiftable() {
			return !this.field_70128_L && this.field_70170_p != null && !this.field_70170_p.field_72995_K
					&& this.getSwarmPhase() == CHAKRA_DRAIN_SWARM_PHASE_LAUNCH;
		}

		/**
		 * Accepts only the owner, a non-zero direction, and the launch or active phase. It then
		 * traces 25 units from the given origin, restarts the launch from that origin toward the
		 * hit point (raised 1.15) or the far end, and returns true.
		 */
		@Override
		public boolean relocateForKamuiRift(LivingEntity caster, Vector3d origin, Vector3d direction, double speed) {
			int phase = this.getSwarmPhase();
			if (this.field_70128_L || this.field_70170_p == null || this.field_70170_p.field_72995_K
					|| !this.isOwnedBy(caster) || origin == null || direction == null
					|| direction.func_189985_c() < 1.0E-8D
					|| (phase != CHAKRA_DRAIN_SWARM_PHASE_LAUNCH
							&& phase != CHAKRA_DRAIN_SWARM_PHASE_ACTIVE)) {
				return false;
			}
			Vector3d heading = direction.func_72432_b();
			Vector3d end = origin.func_178787_e(heading.func_186678_a(CHAKRA_DRAIN_SWARM_RANGE));
			if (JutsuProjectileLifecycle.removeIfDestinationUnavailable(this, end))
				return false;
			BlockRayTraceResult ray = this.field_70170_p.func_217299_a(new RayTraceContext(origin, end,
					RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, this));
			Vector3d target = ray != null && ray.func_216346_c() == RayTraceResult.Type.BLOCK
					? ray.func_216347_e().func_72441_c(0.0D, 1.15D, 0.0D) : end;
			// Clears lockouts so targets near the new location can be hit at once, and fixes the
			// return anchor to the new target.
			this.kamuiRifted = true;
			this.hitCooldowns.clear();
			this.setCloudCenter(origin);
			this.setStartCenter(origin);
			this.setTargetCenter(target);
			this.returnStart = target;
			this.setReturnCenter(target);
			this.setTravelDirection(safeNormalize(target.func_178788_d(origin), heading));
			this.setSwarmPhase(CHAKRA_DRAIN_SWARM_PHASE_LAUNCH);
			return true;
		}

		/**
		 * Without a rift the cloud returns to 0.58 of the owner's func_213302_cg above the owner.
		 */
		private Vector3d returnAnchor(LivingEntity owner) {
			return this.kamuiRifted ? this.targetCenter : AburameJutsuEntities.getReturnCenter(owner);
		}

		private void tickHitCooldowns() {
			if (this.hitCooldowns.isEmpty())
				return;
			this.hitCooldowns.replaceAll((id, ticks) -> ticks - 1);
			this.hitCooldowns.entrySet().removeIf(entry -> entry.getValue() <= 0);
		}

		/**
		 * The local count and the synced copy are updated together, so the render side's progress
		 * matches the server's.
		 */
		private void advancePhaseTick() {
			this.phaseTicks++;
			this.field_70180_af.func_187227_b(PHASE_TICKS, this.phaseTicks);
		}

		/**
		 * Resets the tick count in both places whenever the phase changes.
		 */
		private void setSwarmPhase(int phase) {
			this.phaseTicks = 0;
			this.field_70180_af.func_187227_b(PHASE, phase);
			this.field_70180_af.func_187227_b(PHASE_TICKS, 0);
		}

		public int getSwarmPhase() {
			return this.field_70180_af.func_187225_a(PHASE);
		}

		public int getPhaseTicks() {
			return this.field_70180_af.func_187225_a(PHASE_TICKS);
		}

		/**
		 * Fraction of the current phase including partialTicks, clamped to 0..1; active tick 50
		 * with partialTicks 0.5 gives 50.5 / 100 = 0.505, and any unknown phase uses the return
		 * length.
		 */
		public float getPhaseProgress(float partialTicks) {
			int phase = this.getSwarmPhase();
			int duration = phase == CHAKRA_DRAIN_SWARM_PHASE_GATHER ? CHAKRA_DRAIN_SWARM_GATHER_TICKS
					: phase == CHAKRA_DRAIN_SWARM_PHASE_LAUNCH ? CHAKRA_DRAIN_SWARM_LAUNCH_TICKS
							: phase == CHAKRA_DRAIN_SWARM_PHASE_ACTIVE ? CHAKRA_DRAIN_SWARM_ACTIVE_TICKS
									: CHAKRA_DRAIN_SWARM_RETURN_TICKS;
			return MathHelper.func_76131_a((this.getPhaseTicks() + partialTicks) / Math.max(1, duration), 0.0F, 1.0F);
		}

		public Vector3d getCloudCenter() {
			return new Vector3d(this.field_70180_af.func_187225_a(CENTER_X), this.field_70180_af.func_187225_a(CENTER_Y),
					this.field_70180_af.func_187225_a(CENTER_Z));
		}

		public Vector3d getStartCenter() {
			return new Vector3d(this.field_70180_af.func_187225_a(START_X), this.field_70180_af.func_187225_a(START_Y),
					this.field_70180_af.func_187225_a(START_Z));
		}

		public Vector3d getTargetCenter() {
			return new Vector3d(this.field_70180_af.func_187225_a(TARGET_X), this.field_70180_af.func_187225_a(TARGET_Y),
					this.field_70180_af.func_187225_a(TARGET_Z));
		}

		public Vector3d getReturnCenter() {
			return new Vector3d(this.field_70180_af.func_187225_a(RETURN_X), this.field_70180_af.func_187225_a(RETURN_Y),
					this.field_70180_af.func_187225_a(RETURN_Z));
		}

		public Vector3d getTravelDirection() {
			return safeNormalize(new Vector3d(this.field_70180_af.func_187225_a(DIR_X), this.field_70180_af.func_187225_a(DIR_Y),
					this.field_70180_af.func_187225_a(DIR_Z)), new Vector3d(0.0D, 0.0D, 1.0D));
		}

		/**
		 * Moves the entity itself to the center as well as syncing it; a null center goes to zero.
		 */
		private void setCloudCenter(Vector3d center) {
			Vector3d safe = center == null ? Vector3d.field_186680_a : center;
			this.field_70180_af.func_187227_b(CENTER_X, (float) safe.field_72450_a);
			this.field_70180_af.func_187227_b(CENTER_Y, (float) safe.field_72448_b);
			this.field_70180_af.func_187227_b(CENTER_Z, (float) safe.field_72449_c);
			this.func_70107_b(safe.field_72450_a, safe.field_72448_b, safe.field_72449_c);
		}

		/**
		 * Finishes the swarm and returns false when JutsuProjectileLifecycle rejects the point, so
		 * callers must stop the update on false.
		 */
		private boolean moveCloudCenter(LivingEntity owner, Vector3d center) {
			if (JutsuProjectileLifecycle.removeIfDestinationInvalid(this, center)) {
				this.finish(owner);
				return false;
			}
			this.setCloudCenter(center);
			return true;
		}

		/**
		 * Also overwrites the local launchStart, so during gathering launchStart follows the
		 * cloud.
		 */
		private void setStartCenter(Vector3d center) {
			Vector3d safe = center == null ? Vector3d.field_186680_a : center;
			this.launchStart = safe;
			this.field_70180_af.func_187227_b(START_X, (float) safe.field_72450_a);
			this.field_70180_af.func_187227_b(START_Y, (float) safe.field_72448_b);
			this.field_70180_af.func_187227_b(START_Z, (float) safe.field_72449_c);
		}

		private void setTargetCenter(Vector3d center) {
			Vector3d safe = center == null ? Vector3d.field_186680_a : center;
			this.targetCenter = safe;
			this.field_70180_af.func_187227_b(TARGET_X, (float) safe.field_72450_a);
			this.field_70180_af.func_187227_b(TARGET_Y, (float) safe.field_72448_b);
			this.field_70180_af.func_187227_b(TARGET_Z, (float) safe.field_72449_c);
		}

		private void setReturnCenter(Vector3d center) {
			Vector3d safe = center == null ? Vector3d.field_186680_a : center;
			this.field_70180_af.func_187227_b(RETURN_X, (float) safe.field_72450_a);
			this.field_70180_af.func_187227_b(RETURN_Y, (float) safe.field_72448_b);
			this.field_70180_af.func_187227_b(RETURN_Z, (float) safe.field_72449_c);
		}

		/**
		 * Falls back to the current synced direction when the new one is near zero, as happens
		 * when start and end coincide.
		 */
		private void setTravelDirection(Vector3d direction) {
			Vector3d safe = safeNormalize(direction, this.getTravelDirection());
			this.field_70180_af.func_187227_b(DIR_X, (float) safe.field_72450_a);
			this.field_70180_af.func_187227_b(DIR_Y, (float) safe.field_72448_b);
			this.field_70180_af.func_187227_b(DIR_Z, (float) safe.field_72449_c);
		}

		private LivingEntity getOwnerLiving() {
			LivingEntity owner = resolveOwnerLiving(this.field_70170_p, this.ownerId, this.ownerUuid);
			if (owner != null)
				this.ownerId = owner.func_145782_y();
			return owner;
		}

		@Override
		public IPacket<?> func_213297_N() {
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		/**
		 * Spawn layout: owner id, a true flag, owner UUID, slot, requirement id, phase, phase
		 * ticks, then center, start, target, return and direction as three doubles each. The rift
		 * flag is not included.
		 */
		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			UUID owner = requireOwnerUuid(this.ownerUuid, "Chakra Drain Swarm spawn data");
			buffer.func_150787_b(this.ownerId);
			buffer.writeBoolean(true);
			buffer.func_179252_a(owner);
			buffer.func_150787_b(this.slot);
			buffer.func_211400_a(
					AburameJutsuCastHelper.requireRequirementId(this.requirementId, "Chakra Drain Swarm spawn data"),
					REQUIREMENT_ID_PACKET_MAX_LENGTH);
			buffer.func_150787_b(this.getSwarmPhase());
			buffer.func_150787_b(this.getPhaseTicks());
			writeVector(buffer, this.getCloudCenter());
			writeVector(buffer, this.getStartCenter());
			writeVector(buffer, this.getTargetCenter());
			writeVector(buffer, this.getReturnCenter());
			writeVector(buffer, this.getTravelDirection());
		}

		/**
		 * Reads the same order, checks phase ticks against the limit for the decoded phase, and
		 * rejects non-finite vectors, a zero direction and any trailing bytes.
		 */
		@Override
		public void readSpawnData(PacketBuffer buffer) {
			this.ownerId = requireOwnerEntityId(buffer.func_150792_a(), "Chakra Drain Swarm spawn data owner id");
			this.ownerUuid = readRequiredOwnerUuid(buffer, "Chakra Drain Swarm spawn data");
			this.slot = requireNormalCombatSlot(buffer.func_150792_a(), "Chakra Drain Swarm spawn data");
			this.requirementId = AburameJutsuCastHelper.requireRequirementId(
					buffer.func_150789_c(REQUIREMENT_ID_PACKET_MAX_LENGTH), "Chakra Drain Swarm spawn data");
			int phase = requireChakraDrainPhase(buffer.func_150792_a(), "Chakra Drain Swarm spawn data");
			this.field_70180_af.func_187227_b(PHASE, phase);
			this.phaseTicks = requireChakraDrainPhaseTicks(buffer.func_150792_a(), phase, "Chakra Drain Swarm spawn data");
			this.field_70180_af.func_187227_b(PHASE_TICKS, this.phaseTicks);
			this.setCloudCenter(requireFiniteVector(readVector(buffer), "Chakra Drain Swarm spawn data center"));
			this.setStartCenter(requireFiniteVector(readVector(buffer), "Chakra Drain Swarm spawn data start"));
			this.setTargetCenter(requireFiniteVector(readVector(buffer), "Chakra Drain Swarm spawn data target"));
			this.setReturnCenter(requireFiniteVector(readVector(buffer), "Chakra Drain Swarm spawn data return"));
			this.setTravelDirection(requireDirection(readVector(buffer), "Chakra Drain Swarm spawn data direction"));
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Chakra Drain Swarm spawn data");
		}

		/**
		 * Phase ticks are checked against the saved phase before either is applied; a missing
		 * owner UUID is allowed and leaves the swarm ownerless.
		 */
		@Override
		protected void func_70037_a(CompoundNBT compound) {
			this.ownerId = requireOwnerEntityId(readRequiredSavedInt(compound, "OwnerId", "Chakra Drain Swarm saved data"),
					"Chakra Drain Swarm saved data");
			this.ownerUuid = readOptionalSavedOwnerUuid(compound);
			this.slot = requireNormalCombatSlot(readRequiredSavedInt(compound, "Slot", "Chakra Drain Swarm saved data"),
					"Chakra Drain Swarm saved data");
			this.requirementId = AburameJutsuCastHelper.requireRequirementId(
					readRequiredSavedString(compound, "RequirementId", "Chakra Drain Swarm saved data"),
					"Chakra Drain Swarm saved data");
			int phase = requireChakraDrainPhase(readRequiredSavedInt(compound, "Phase", "Chakra Drain Swarm saved data"),
					"Chakra Drain Swarm saved data");
			this.phaseTicks = requireChakraDrainPhaseTicks(readRequiredSavedInt(compound, "PhaseTicks", "Chakra Drain Swarm saved data"),
					phase, "Chakra Drain Swarm saved data");
			this.field_70180_af.func_187227_b(PHASE, phase);
			this.field_70180_af.func_187227_b(PHASE_TICKS, this.phaseTicks);
			this.setCloudCenter(readRequiredSavedVector(compound, "Center", "Chakra Drain Swarm saved data"));
			this.setStartCenter(readRequiredSavedVector(compound, "Start", "Chakra Drain Swarm saved data"));
			// returnStart takes the saved start, which also holds the return origin once the
			// return phase has begun.
			this.returnStart = this.launchStart;
			this.setTargetCenter(readRequiredSavedVector(compound, "Target", "Chakra Drain Swarm saved data"));
			this.setReturnCenter(readRequiredSavedVector(compound, "Return", "Chakra Drain Swarm saved data"));
			this.setTravelDirection(requireDirection(readRequiredSavedVector(compound, "Dir", "Chakra Drain Swarm saved data"),
					"Chakra Drain Swarm saved data"));
			// Unlike the other fields, the rift flag is read without the required-field check.
			this.kamuiRifted = compound.func_74767_n("KamuiRifted");
		}

		/**
		 * Saves the synced vectors under the prefix keys read by readRequiredSavedVector, plus the
		 * rift flag.
		 */
		@Override
		protected void func_213281_b(CompoundNBT compound) {
			compound.func_74768_a("OwnerId", this.ownerId);
			if (this.ownerUuid != null)
				compound.func_186854_a("Owner", this.ownerUuid);
			compound.func_74768_a("Slot", this.slot);
			compound.func_74778_a("RequirementId",
					AburameJutsuCastHelper.requireRequirementId(this.requirementId, "Chakra Drain Swarm saved data"));
			compound.func_74768_a("Phase", this.getSwarmPhase());
			compound.func_74768_a("PhaseTicks", this.phaseTicks);
			putVector(compound, "Center", this.getCloudCenter());
			putVector(compound, "Start", this.getStartCenter());
			putVector(compound, "Target", this.getTargetCenter());
			putVector(compound, "Return", this.getReturnCenter());
			putVector(compound, "Dir", this.getTravelDirection());
			compound.func_74757_a("KamuiRifted", this.kamuiRifted);
		}

		/**
		 * Cube of half-size 41 (range 25 + 16) around the entity.
		 */
		@Override
		public AxisAlignedBB func_184177_bl() {
			double radius = CHAKRA_DRAIN_SWARM_RANGE + 16.0D;
			return new AxisAlignedBB(this.func_226277_ct_() - radius, this.func_226278_cu_() - radius, this.func_226281_cx_() - radius,
					this.func_226277_ct_() + radius, this.func_226278_cu_() + radius, this.func_226281_cx_() + radius);
		}

		@Override
		public boolean func_70112_a(double distance) {
			return distance < 36864.0D;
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
		 * Vector helpers for spawn data and saved data; the read order matches the write order: x,
		 * y, z.
		 */
		private static void writeVector(PacketBuffer buffer, Vector3d vector) {
			buffer.writeDouble(vector.field_72450_a);
			buffer.writeDouble(vector.field_72448_b);
			buffer.writeDouble(vector.field_72449_c);
		}

		private static Vector3d readVector(PacketBuffer buffer) {
			return new Vector3d(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
		}

		private static void putVector(CompoundNBT compound, String prefix, Vector3d vector) {
			compound.func_74780_a(prefix + "X", vector.field_72450_a);
			compound.func_74780_a(prefix + "Y", vector.field_72448_b);
			compound.func_74780_a(prefix + "Z", vector.field_72449_c);
		}
	}

	/**
	 * Guards configure: a null owner throws before any field is set.
	 */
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
	 * With a null UUID there is no owner. On a ServerWorld the UUID lookup comes first; otherwise
	 * the cached entity id is used, and only if that entity has the same UUID.
	 */
	static LivingEntity resolveOwnerLiving(World world, int ownerId, UUID ownerUuid) {
		if (ownerUuid == null)
			return null;
		if (world instanceof net.minecraft.world.server.ServerWorld) {
			LivingEntity byUuid = JutsuOwnerLifecycle.findLiveLivingOwner((net.minecraft.world.server.ServerWorld) world, ownerUuid);
			if (byUuid != null)
				return byUuid;
		}
		Entity byId = world == null || ownerId < 0 ? null : world.func_73045_a(ownerId);
		return ownerUuid.equals(byId == null ? null : byId.func_110124_au())
				? JutsuOwnerLifecycle.getLiveLivingOwner(world, byId)
				: null;
	}

	/**
	 * Pairs with the true flag written before the UUID in writeSpawnData; a false flag throws.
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
	 * Returns null for a null compound or a missing key instead of throwing.
	 */
	static UUID readOptionalSavedOwnerUuid(CompoundNBT compound) {
		return compound != null && compound.func_186855_b("Owner") ? compound.func_186857_a("Owner") : null;
	}

	/**
	 * Any numeric tag satisfies the check, so a value saved with another numeric type still loads.
	 */
	static int readRequiredSavedInt(CompoundNBT compound, String key, String source) {
		if (!compound.func_150297_b(key, TAG_ANY_NUMERIC))
			throw new IllegalStateException(source + " is missing numeric field " + key + ".");
		return compound.func_74762_e(key);
	}

	/**
	 * Also rejects NaN and infinities.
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
	 * Reads prefix + X, Y and Z as doubles, each required and finite.
	 */
	static Vector3d readRequiredSavedVector(CompoundNBT compound, String prefix, String source) {
		return requireFiniteVector(new Vector3d(
				readRequiredSavedDouble(compound, prefix + "X", source),
				readRequiredSavedDouble(compound, prefix + "Y", source),
				readRequiredSavedDouble(compound, prefix + "Z", source)), source + " vector " + prefix);
	}

	static int requireOwnerEntityId(int ownerId, String source) {
		if (ownerId < 0)
			throw new IllegalStateException(source + " has invalid owner entity id " + ownerId + ".");
		return ownerId;
	}

	/**
	 * Accepts 0 and 1 to 6; any other value throws.
	 */
	static int requireNormalCombatSlot(int slot, String source) {
		if (slot != NPC_COMBAT_SLOT && (slot < 1 || slot > 6))
			throw new IllegalStateException(source + " has invalid jutsu slot " + slot + ".");
		return slot;
	}

	/**
	 * Matches the channel limit: 0 to 80 held ticks.
	 */
	static int requireHeldTicks(int heldTicks, String source) {
		if (heldTicks < 0 || heldTicks > KIKAICHU_SWARM_MAX_CHANNEL_TICKS)
			throw new IllegalStateException(source + " has invalid held tick count " + heldTicks + ".");
		return heldTicks;
	}

	static int requireChakraDrainPhase(int phase, String source) {
		if (phase < CHAKRA_DRAIN_SWARM_PHASE_GATHER || phase > CHAKRA_DRAIN_SWARM_PHASE_RETURN)
			throw new IllegalStateException(source + " has invalid phase " + phase + ".");
		return phase;
	}

	/**
	 * Each phase allows from 0 up to its own length; launch allows 0 to 12, active 0 to 100.
	 */
	static int requireChakraDrainPhaseTicks(int phaseTicks, int phase, String source) {
		int maxTicks = phase == CHAKRA_DRAIN_SWARM_PHASE_GATHER ? CHAKRA_DRAIN_SWARM_GATHER_TICKS
				: phase == CHAKRA_DRAIN_SWARM_PHASE_LAUNCH ? CHAKRA_DRAIN_SWARM_LAUNCH_TICKS
						: phase == CHAKRA_DRAIN_SWARM_PHASE_ACTIVE ? CHAKRA_DRAIN_SWARM_ACTIVE_TICKS
								: CHAKRA_DRAIN_SWARM_RETURN_TICKS;
		if (phaseTicks < 0 || phaseTicks > maxTicks)
			throw new IllegalStateException(
					source + " has invalid phase tick count " + phaseTicks + " for phase " + phase + ".");
		return phaseTicks;
	}

	static double requireNonNegativeFiniteDouble(double value, String source, String key) {
		if (!Double.isFinite(value) || value < 0.0D)
			throw new IllegalStateException(source + " has invalid " + key + " value " + value + ".");
		return value;
	}

	/**
	 * Accepts the -1000 sentinel or any tick of 0 or more.
	 */
	static int requireImpactTick(int impactTick, String source) {
		if (impactTick != -1000 && impactTick < 0)
			throw new IllegalStateException(source + " has invalid impact tick " + impactTick + ".");
		return impactTick;
	}

	/**
	 * Accepts -1 (not dissolving) or any tick of 0 or more.
	 */
	static int requireDissolveTick(int dissolveTick, String source) {
		if (dissolveTick < -1)
			throw new IllegalStateException(source + " has invalid dissolve tick " + dissolveTick + ".");
		return dissolveTick;
	}

	static float requireUnitProgress(float progress, String source) {
		if (!Float.isFinite(progress) || progress < 0.0F || progress > 1.0F)
			throw new IllegalStateException(source + " has invalid progress " + progress + ".");
		return progress;
	}

	/**
	 * Same 0.2 to 24 range as the clamp in setSwarmLength.
	 */
	static float requireKikaichuSwarmLength(float length, String source) {
		if (!Float.isFinite(length) || length < 0.2F || length > (float) KIKAICHU_SWARM_RANGE)
			throw new IllegalStateException(source + " has invalid swarm length " + length + ".");
		return length;
	}

	/**
	 * Rejects vectors with a squared length below 1e-6 and returns the normalized vector.
	 */
	static Vector3d requireDirection(Vector3d direction, String source) {
		Vector3d finite = requireFiniteVector(direction, source);
		if (finite.func_189985_c() < 1.0E-6D)
			throw new IllegalStateException(source + " has invalid zero direction.");
		return finite.func_72432_b();
	}

	static Vector3d requireFiniteVector(Vector3d vector, String source) {
		if (vector == null || !Double.isFinite(vector.field_72450_a) || !Double.isFinite(vector.field_72448_b)
				|| !Double.isFinite(vector.field_72449_c))
			throw new IllegalStateException(source + " has non-finite vector metadata.");
		return vector;
	}

	/**
	 * Starts at the owner position raised 0.72 of its func_70047_e value and pushes 0.72 along the
	 * direction; a null owner gives the zero vector.
	 */
	static Vector3d getAimOrigin(LivingEntity owner, Vector3d direction) {
		if (owner == null)
			return Vector3d.field_186680_a;
		Vector3d safeDirection = safeNormalize(direction, owner.func_70040_Z());
		return owner.func_213303_ch().func_72441_c(0.0D, owner.func_70047_e() * 0.72D, 0.0D)
				.func_178787_e(safeDirection.func_186678_a(0.72D));
	}

	/**
	 * Excludes null, the owner itself, targets whose func_70089_S is false, collision-rule skips,
	 * targets on the owner's side by func_184191_r, village-protected targets, and players whose
	 * func_175149_v is true.
	 */
	static boolean isValidTarget(LivingEntity owner, LivingEntity target) {
		if (target == null || !target.func_70089_S() || target == owner)
			return false;
		if (JutsuCollisionRules.shouldSkipDirectTarget(owner, target))
			return false;
		if (owner != null && owner.func_184191_r(target))
			return false;
		if (owner != null && ShinobiPartyRelations.shouldBlockVillagePvpProtectionAndNotify(owner, target))
			return false;
		return !(target instanceof PlayerEntity) || !((PlayerEntity) target).func_175149_v();
	}

	/**
	 * Zeroes the target's field_70172_ad before the attack and restores the old value if the
	 * attack fails, so a blocked pulse leaves it unchanged; a null target or an amount of 0 or
	 * less returns false.
	 */
	static boolean damage(LivingEntity owner, LivingEntity target, float amount, DamageSource source) {
		if (target == null || amount <= 0.0F)
			return false;
		int previousHurtResistantTime = target.field_70172_ad;
		target.field_70172_ad = 0;
		boolean damaged = ShinobiDamageFeedbackAttribution.attack(owner, target, source, amount);
		if (!damaged)
			target.field_70172_ad = previousHurtResistantTime;
		return damaged;
	}

	/**
	 * Only server players have chakra drained; any other target returns 0.
	 */
	static double drainChakraAmount(LivingEntity target, double amount) {
		if (!(target instanceof ServerPlayerEntity))
			return 0.0D;
		return JutsuCombatService.drainPlayerRawChakraAmount(target, amount, "chakra_drain_swarm target drain");
	}

	/**
	 * Returns false if any gate blocks the target. A player target then loses up to
	 * playerChakraDrain and the call returns true even if nothing was drained; any other target
	 * takes npcDamage through damage.
	 */
	static boolean applyAburamePulse(LivingEntity owner, LivingEntity target, double playerChakraDrain, float npcDamage,
			DamageSource damageSource, String returnSource) {
		if (TsukuyomiFieldSystem.isTrapped(target))
			return false;
		if (JutsuEffectContext.isCurrentAreaSuppressed(target)
				|| PretaChakraAbsorptionSystem.tryProtectTarget(target, damageSource))
			return false;
		if (target != null && target.field_70170_p instanceof net.minecraft.world.server.ServerWorld
				&& DeepForestAreaControlSystem.isTargetSuppressed(
						(net.minecraft.world.server.ServerWorld) target.field_70170_p, target, owner))
			return false;
		if (ShinobiPartyRelations.shouldBlockVillagePvpProtectionAndNotify(owner, target))
			return false;
		if (YamatoWoodLockingWallCastHelper.isOutsideEffectBlocked(owner, target))
			return false;
		// A real drain is reported to the arena mission system and half of it goes back to a
		// player owner; the Kikaichu drain of 32 returns 16.
		if (target instanceof ServerPlayerEntity) {
			double drained = drainChakraAmount(target, playerChakraDrain);
			if (drained > 0.0D)
				ArenaPvpMissionSystem.onArenaChakraDrained(owner, (ServerPlayerEntity) target, damageSource, drained);
			if (owner instanceof ServerPlayerEntity && drained > 0.0D) {
				JutsuCombatService.restorePlayerRawChakra((ServerPlayerEntity) owner,
						drained * ABURAME_CHAKRA_RETURN_FRACTION, returnSource);
			}
			return true;
		}
		return damage(owner, target, npcDamage, damageSource);
	}

	/**
	 * Adds a small horizontal push of 0.08 toward the owner and a lift of 0.025; when the target
	 * stands directly above or below the owner, the owner's func_70040_Z vector decides the
	 * direction.
	 */
	static void tugTarget(LivingEntity owner, LivingEntity target) {
		if (owner == null || target == null)
			return;
		if (target.field_70170_p instanceof net.minecraft.world.server.ServerWorld && DeepForestAreaControlSystem.isTargetSuppressed(
				(net.minecraft.world.server.ServerWorld) target.field_70170_p, target, owner))
			return;
		if (ShinobiPartyRelations.shouldBlockVillagePvpProtectionAndNotify(owner, target))
			return;
		Vector3d towardOwner = owner.func_213303_ch().func_178788_d(target.func_213303_ch());
		Vector3d tug = safeNormalize(new Vector3d(towardOwner.field_72450_a, 0.0D, towardOwner.field_72449_c), owner.func_70040_Z())
				.func_186678_a(0.08D);
		target.func_213317_d(target.func_213322_ci().func_72441_c(tug.field_72450_a, 0.025D, tug.field_72449_c));
		target.field_70133_I = true;
	}

	/**
	 * Vectors with a squared length below 1e-6 are replaced by the normalized fallback, or by +Z
	 * when the fallback is also near zero or null.
	 */
	static Vector3d safeNormalize(Vector3d vector, Vector3d fallback) {
		if (vector == null || vector.func_189985_c() < 1.0E-6D) {
			if (fallback == null || fallback.func_189985_c() < 1.0E-6D)
				return new Vector3d(0.0D, 0.0D, 1.0D);
			return fallback.func_72432_b();
		}
		return vector.func_72432_b();
	}

	/**
	 * Only the horizontal part of the direction counts: looking at (0,0.5,0.866) gives a flat
	 * (0,0,1), so the point is 1.35 behind the owner at 0.62 of its func_213302_cg.
	 */
	static Vector3d getGatherCenter(LivingEntity owner, Vector3d direction) {
		if (owner == null)
			return Vector3d.field_186680_a;
		Vector3d flat = new Vector3d(direction == null ? 0.0D : direction.field_72450_a, 0.0D,
				direction == null ? 1.0D : direction.field_72449_c);
		Vector3d behind = safeNormalize(flat, new Vector3d(0.0D, 0.0D, 1.0D)).func_186678_a(-1.35D);
		return owner.func_213303_ch().func_72441_c(0.0D, owner.func_213302_cg() * 0.62D, 0.0D).func_178787_e(behind);
	}

	/**
	 * Point 0.58 of the owner's func_213302_cg above its position; a null owner gives the zero
	 * vector.
	 */
	static Vector3d getReturnCenter(LivingEntity owner) {
		if (owner == null)
			return Vector3d.field_186680_a;
		return owner.func_213303_ch().func_72441_c(0.0D, owner.func_213302_cg() * 0.58D, 0.0D);
	}

	/**
	 * Progress is clamped to 0..1 first, so overshooting ticks never pass the end point.
	 */
	static Vector3d lerp(Vector3d start, Vector3d end, double progress) {
		double clamped = MathHelper.func_151237_a(progress, 0.0D, 1.0D);
		return start.func_186678_a(1.0D - clamped).func_178787_e(end.func_186678_a(clamped));
	}

	/**
	 * 3x² − 2x³ on the clamped input; 0.25 maps to 0.156 and 0.5 to 0.5.
	 */
	private static float smoothstep(float progress) {
		float value = MathHelper.func_76131_a(progress, 0.0F, 1.0F);
		return value * value * (3.0F - 2.0F * value);
	}

	/**
	 * 6x⁵ − 15x⁴ + 10x³, which also flattens the slope of the curve at both ends; 0.6 maps to
	 * about 0.683.
	 */
	private static float smootherstep(float progress) {
		float value = MathHelper.func_76131_a(progress, 0.0F, 1.0F);
		return value * value * value * (value * (value * 6.0F - 15.0F) + 10.0F);
	}

	/**
	 * Contact point in world coordinates together with its distance from the tested point;
	 * multipart contacts use a distance of 0.
	 */
	private static final class NearestPoint {
		private final Vector3d point;
		private final double distance;

		private NearestPoint(Vector3d point, double distance) {
			this.point = point;
			this.distance = distance;
		}
	}
}
