/*
 * Defines and registers two owner-bound bug-swarm entities and the shared helpers they use.
 * KikaichuSwarmEntity is held by its owner: each server update it charges chakra, steers toward
 * the owner's look, measures its length to the first block and periodically damages and drains
 * targets along a bent path rebuilt from recent directions. ChakraDrainSwarmEntity runs a fixed
 * four-phase cycle (gather behind the owner, launch to an aimed point, hover and drain, return)
 * and refunds the drained chakra to a player owner when it ends. Both keep their render state in
 * synced data parameters, send a strictly ordered spawn payload, and reject saved or received data
 * that is missing fields or out of range. The static helpers at the bottom hold the validation,
 * owner lookup, target filtering and vector math that both entity classes call.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.renderer.AburameJutsuEntityRenderer;
import net.mcreator.iceeramen.entity.renderer.KikaichuSphereBugRenderer;
import net.mcreator.iceeramen.entity.renderer.KikaichuSphereRenderer;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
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
 * Mod element that owns the two swarm entity types and adds them, along with
 * KikaichuSphereProjectiles' two types, to the element registry's entity list.
 */
@IceeramenModElements.ModElement.Tag
public class AburameJutsuEntities extends IceeramenModElements.ModElement {
	/**
	 * Hard cap on how many updates the Kikaichu swarm can be held; reaching it dissolves the
	 * swarm, and requireHeldTicks rejects saved counts above it.
	 */
	public static final int KIKAICHU_SWARM_MAX_CHANNEL_TICKS = 80;
	public static final int KIKAICHU_SWARM_CHARGE_TICKS = 15;
	/**
	 * Reveal progress is smoothstep((heldTicks - 15) / 9), so nothing is revealed before 15 held
	 * updates and all of it is by 24. Since hits only land when heldTicks is a multiple of 10, the
	 * first hit comes at 20 with progress smoothstep(0.556) ≈ 0.583, which trims the damaging path
	 * to that fraction.
	 */
	public static final int KIKAICHU_SWARM_REVEAL_TICKS = 9;
	/**
	 * Finishing cooldown is min(180, 100 + max(1, heldTicks)): released at 30 held updates it is
	 * 130, at 0 it is 101, and a full 80-update hold reaches the 180 cap.
	 */
	public static final int KIKAICHU_SWARM_BASE_COOLDOWN_TICKS = 100;
	public static final int KIKAICHU_SWARM_MAX_COOLDOWN_TICKS = 180;
	/**
	 * Number of updates between the start of dissolving and the entity's removal; the render
	 * progress helpers also divide by it.
	 */
	public static final int KIKAICHU_SWARM_DISSOLVE_TICKS = 18;
	/**
	 * Charged from a player owner on every server update of the channel; a failed charge dissolves
	 * the swarm at once.
	 */
	public static final double KIKAICHU_SWARM_CHAKRA_PER_TICK = 2.0D;
	public static final double KIKAICHU_SWARM_RANGE = 24.0D;
	/**
	 * Radius used both for the drawn thickness and as the base of the hit distance in
	 * damageAlongSwarm.
	 */
	public static final double KIKAICHU_SWARM_RADIUS = 1.45D;
	public static final int KIKAICHU_SWARM_HIT_INTERVAL_TICKS = 10;
	public static final float KIKAICHU_SWARM_DAMAGE = 8.0F;
	public static final double KIKAICHU_SWARM_CHAKRA_DRAIN = 8.0D;
	/**
	 * The four phase durations add up to one full drain cycle of 30 + 12 + 100 + 18 = 160 updates;
	 * requireChakraDrainPhaseTicks uses the same values as the upper bound for a saved or received
	 * phase tick count.
	 */
	public static final int CHAKRA_DRAIN_SWARM_GATHER_TICKS = 30;
	public static final int CHAKRA_DRAIN_SWARM_LAUNCH_TICKS = 12;
	public static final int CHAKRA_DRAIN_SWARM_ACTIVE_TICKS = 100;
	public static final int CHAKRA_DRAIN_SWARM_RETURN_TICKS = 18;
	public static final int CHAKRA_DRAIN_SWARM_COOLDOWN_TICKS = 200;
	/**
	 * With the active phase lasting 100 updates and hits checked when phaseTicks is 10, 20, ...,
	 * 100, a target that stays in the cloud can be hit up to 10 times.
	 */
	public static final int CHAKRA_DRAIN_SWARM_HIT_INTERVAL_TICKS = 10;
	public static final double CHAKRA_DRAIN_SWARM_CAST_COST = 90.0D;
	public static final double CHAKRA_DRAIN_SWARM_RANGE = 25.0D;
	public static final double CHAKRA_DRAIN_SWARM_GATHER_RADIUS = 1.5D;
	/**
	 * Radius of the spherical hit test around the cloud centre during the active phase; the entity
	 * search box is one block wider on every side.
	 */
	public static final double CHAKRA_DRAIN_SWARM_ACTIVE_RADIUS = 8.0D;
	public static final float CHAKRA_DRAIN_SWARM_DAMAGE = 5.0F;
	public static final double CHAKRA_DRAIN_SWARM_CHAKRA_DRAIN = 10.0D;
	/**
	 * Phase ids are contiguous 0 to 3; requireChakraDrainPhase rejects anything outside this
	 * range, and the entity update ends the swarm if the synced phase holds any other value.
	 */
	public static final int CHAKRA_DRAIN_SWARM_PHASE_GATHER = 0;
	public static final int CHAKRA_DRAIN_SWARM_PHASE_LAUNCH = 1;
	public static final int CHAKRA_DRAIN_SWARM_PHASE_ACTIVE = 2;
	public static final int CHAKRA_DRAIN_SWARM_PHASE_RETURN = 3;
	/**
	 * Slot value accepted in addition to the normal range 1 to 6 by requireNormalCombatSlot.
	 */
	private static final int NPC_COMBAT_SLOT = 0;
	/**
	 * NBT tag type ids for byte, string and the any-numeric wildcard, passed to the tag-type check
	 * before each required read.
	 */
	private static final int TAG_BYTE = 1;
	private static final int TAG_STRING = 8;
	private static final int TAG_ANY_NUMERIC = 99;
	/**
	 * Upper bound used on both sides of the spawn payload for the requirement id string, so the
	 * writer and reader agree on the limit.
	 */
	private static final int REQUIREMENT_ID_PACKET_MAX_LENGTH = 128;

	/**
	 * Both types use a 1x1 size, tracking range 96 and update interval 3, with velocity updates
	 * off because the server places the entity directly with func_70107_b each update instead of
	 * moving it. The custom client factory routes spawn packets to the packet constructor.
	 */
	public static final EntityType<KikaichuSwarmEntity> KIKAICHU_SWARM = (EntityType<KikaichuSwarmEntity>) (Object) EntityType.Builder.<KikaichuSwarmEntity>func_220322_a(KikaichuSwarmEntity::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(false).setTrackingRange(96).setUpdateInterval(3).setCustomClientFactory(KikaichuSwarmEntity::new).func_220321_a(1.0f, 1.0f)
			.func_206830_a("aburame_kikaichu_swarm").setRegistryName("aburame_kikaichu_swarm");
	public static final EntityType<ChakraDrainSwarmEntity> CHAKRA_DRAIN_SWARM = (EntityType<ChakraDrainSwarmEntity>) (Object) EntityType.Builder.<ChakraDrainSwarmEntity>func_220322_a(ChakraDrainSwarmEntity::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(false).setTrackingRange(96).setUpdateInterval(3).setCustomClientFactory(ChakraDrainSwarmEntity::new).func_220321_a(1.0f, 1.0f)
			.func_206830_a("aburame_chakra_drain_swarm").setRegistryName("aburame_chakra_drain_swarm");

	/**
	 * Registers under sort order 2002; the renderer handlers are added to the mod event bus only
	 * when running on the client dist, so a dedicated server never loads the renderer classes.
	 */
	public AburameJutsuEntities(IceeramenModElements instance) {
		super(instance, 2002);
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> AburameJutsuEntities::registerClientRenderers);
	}

	private static void registerClientRenderers() {
		FMLJavaModLoadingContext.get().getModEventBus().register(new AburameJutsuEntityRenderer.ModelRegisterHandler());
		FMLJavaModLoadingContext.get().getModEventBus().register(new KikaichuSphereRenderer.ModelRegisterHandler());
		FMLJavaModLoadingContext.get().getModEventBus().register(new KikaichuSphereBugRenderer.ModelRegisterHandler());
	}

	/**
	 * Adds suppliers rather than the types themselves, so the registry reads each static field
	 * when it consumes the list.
	 */
	@Override
	public void initElements() {
		elements.entities.add(() -> KIKAICHU_SWARM);
		elements.entities.add(() -> CHAKRA_DRAIN_SWARM);
		elements.entities.add(() -> KikaichuSphereProjectiles.KIKAICHU_SPHERE);
		elements.entities.add(() -> KikaichuSphereProjectiles.KIKAICHU_SPHERE_BUG);
	}

	/**
	 * Channelled beam of bugs anchored at the owner's aim origin. Its server side keeps the
	 * authoritative steering direction, held count and hit cooldowns; the synced parameters carry
	 * only what drawing needs (direction, length, last impact and dissolve timing).
	 */
	public static class KikaichuSwarmEntity extends Entity implements IEntityAdditionalSpawnData {
		/**
		 * Number of past directions kept; index 0 is the newest, and buildRenderPath spreads all
		 * 28 along the swarm so the tail lags behind the head.
		 */
		private static final int HISTORY_SIZE = 28;
		/**
		 * Float parameters for the unit direction and length, the last impact offset and the
		 * reveal fraction frozen at dissolve start; the two int parameters store tick-counter
		 * values rather than durations.
		 */
		private static final DataParameter<Float> DIR_X = EntityDataManager.func_187226_a(KikaichuSwarmEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> DIR_Y = EntityDataManager.func_187226_a(KikaichuSwarmEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> DIR_Z = EntityDataManager.func_187226_a(KikaichuSwarmEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> SWARM_LENGTH = EntityDataManager.func_187226_a(KikaichuSwarmEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> IMPACT_X = EntityDataManager.func_187226_a(KikaichuSwarmEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> IMPACT_Y = EntityDataManager.func_187226_a(KikaichuSwarmEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> IMPACT_Z = EntityDataManager.func_187226_a(KikaichuSwarmEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Integer> IMPACT_TICK = EntityDataManager.func_187226_a(KikaichuSwarmEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> DISSOLVE_TICK = EntityDataManager.func_187226_a(KikaichuSwarmEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Float> DISSOLVE_REVEAL_PROGRESS = EntityDataManager.func_187226_a(KikaichuSwarmEntity.class, DataSerializers.field_187193_c);

		/**
		 * Owner identity is kept two ways: the UUID is authoritative, and ownerId is a cached
		 * entity id refreshed by getOwnerLiving; -1 means not yet known.
		 */
		private UUID ownerUuid;
		private int ownerId = -1;
		private int slot;
		private String requirementId;
		/**
		 * Set by requestStop or beginDissolve; the next server update turns it into a dissolve.
		 */
		private boolean stopRequested;
		private int heldTicks;
		/**
		 * Server-side smoothed aim direction; it also serves as the fallback whenever a synced or
		 * supplied direction normalizes to zero.
		 */
		private Vector3d direction = new Vector3d(0.0D, 0.0D, 1.0D);
		private final Vector3d[] directionHistory = new Vector3d[HISTORY_SIZE];
		private int directionHistoryCount;
		/**
		 * Remaining updates before each target, keyed by entity id, can be hit again; it is
		 * cleared when dissolving starts.
		 */
		private final Map<Integer, Integer> hitCooldowns = new HashMap<>();

		/**
		 * The packet argument is ignored; owner and state arrive afterwards through readSpawnData.
		 */
		public KikaichuSwarmEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(KIKAICHU_SWARM, world);
		}

		/**
		 * The three settings made here are reapplied on every update as well, so code elsewhere
		 * that changes them cannot keep them changed.
		 */
		public KikaichuSwarmEntity(EntityType<? extends KikaichuSwarmEntity> type, World world) {
			super(type, world);
			this.field_70145_X = true;
			this.field_70158_ak = true;
			this.func_189654_d(true);
		}

		/**
		 * Must run before the entity is spawned: writeSpawnData and the save method both throw if
		 * ownerUuid or requirementId is still null. It starts the swarm at length 1 at the owner's
		 * aim origin and seeds the history with the initial direction so buildRenderPath has at
		 * least one entry.
		 */
		public void configure(LivingEntity owner, int slot, String requirementId) {
			owner = requireEntityOwner(owner, "Kikaichu Swarm configuration");
			Vector3d initialDirection = safeNormalize(owner.func_70040_Z(), this.direction);
			Vector3d origin = getAimOrigin(owner, initialDirection);
			this.ownerId = owner.func_145782_y();
			this.ownerUuid = owner.func_110124_au();
			this.slot = slot;
			this.requirementId = AburameJutsuCastHelper.requireRequirementId(requirementId, "Kikaichu Swarm configuration");
			this.setSwarmDirection(initialDirection);
			this.pushDirection(initialDirection);
			this.setSwarmLength(1.0F);
			this.func_70107_b(origin.field_72450_a, origin.field_72448_b, origin.field_72449_c);
		}

		/**
		 * IMPACT_TICK starts at -1000, which getImpactAge reports as age 1000 (no impact yet), and
		 * DISSOLVE_TICK starts at -1, which isDissolving reads as not dissolving; the load
		 * validators accept exactly these sentinels.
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
		 * Server update order matters: dissolve handling first, then owner liveness, stop or hold
		 * limit, then the chakra charge, and only after all of those does heldTicks advance and
		 * the swarm move and deal damage.
		 */
		@Override
		public void func_70071_h_() {
			super.func_70071_h_();
			this.field_70145_X = true;
			this.func_189654_d(true);
			this.field_70143_R = 0.0F;

			// When this world flag is set, the update only records the synced direction into the
			// local history that buildRenderPath reads, and stops; history is frozen while
			// dissolving so the drawn shape holds still.
			if (this.field_70170_p.field_72995_K) {
				if (!this.isDissolving()) {
					this.pushDirection(this.getSwarmDirection());
				}
				return;
			}

			LivingEntity owner = this.getOwnerLiving();
			// Once dissolving, the entity only waits until its dissolve age reaches 18 updates and
			// then calls func_70106_y; no steering, charging or damage happens.
			if (this.isDissolving()) {
				if (this.getDissolveAge(0.0F) >= KIKAICHU_SWARM_DISSOLVE_TICKS)
					this.func_70106_y();
				return;
			}
			if (owner == null || !owner.func_70089_S()) {
				this.beginDissolve(owner);
				return;
			}
			// A hold reaching 80 updates ends the channel the same way as an explicit stop, and
			// beginDissolve then derives the cooldown from that count.
			if (this.stopRequested || this.heldTicks >= KIKAICHU_SWARM_MAX_CHANNEL_TICKS) {
				this.beginDissolve(owner);
				return;
			}
			// Only player owners pay upkeep; a non-player owner keeps the swarm until it stops or
			// hits the hold limit.
			if (owner instanceof ServerPlayerEntity
					&& !JutsuCombatService.spendModernChakraThrottled((ServerPlayerEntity) owner, KIKAICHU_SWARM_CHAKRA_PER_TICK, "kikaichu swarm upkeep")) {
				this.beginDissolve(owner);
				return;
			}

			this.heldTicks++;
			Vector3d desired = safeNormalize(owner.func_70040_Z(), this.direction);
			// Steering moves 26% of the way toward the current look and renormalizes. Example:
			// direction (0,0,1) and look (1,0,0) give (0.26,0,0.74), which normalizes to about
			// (0.33,0,0.94), so a sharp turn takes several updates.
			this.direction = safeNormalize(this.direction.func_178787_e(desired.func_178788_d(this.direction).func_186678_a(0.26D)), desired);
			this.setSwarmDirection(this.direction);
			// The server feeds its own history too, because damageAlongSwarm uses the same bent
			// path as the drawn swarm.
			this.pushDirection(this.direction);

			Vector3d origin = getAimOrigin(owner, this.direction);
			// A negative length is the signal that calculateLength has already started a dissolve,
			// so nothing more is done this update.
			double length = this.calculateLength(owner, origin, this.direction, KIKAICHU_SWARM_RANGE);
			if (length < 0.0D)
				return;
			this.setSwarmLength((float) length);
			this.func_70107_b(origin.field_72450_a, origin.field_72448_b, origin.field_72449_c);
			this.tickHitCooldowns();
			// Hits need both some revealed path (above 1%) and a held count that is a multiple of
			// 10.
			float revealProgress = this.getServerRevealProgress();
			if (revealProgress > 0.01F && this.heldTicks % KIKAICHU_SWARM_HIT_INTERVAL_TICKS == 0)
				this.damageAlongSwarm(owner, revealProgress);
		}

		/**
		 * Only sets the flag; the dissolve, the cooldown and owner cleanup happen on the next
		 * server update.
		 */
		public void requestStop() {
			this.stopRequested = true;
		}

		public int getHeldTicks() {
			return heldTicks;
		}

		/**
		 * Reads the synced floats, so it returns the replicated direction on both sides; a zero
		 * vector falls back to the local direction field.
		 */
		public Vector3d getSwarmDirection() {
			Vector3d synced = new Vector3d(this.field_70180_af.func_187225_a(DIR_X), this.field_70180_af.func_187225_a(DIR_Y), this.field_70180_af.func_187225_a(DIR_Z));
			return safeNormalize(synced, this.direction);
		}

		public float getSwarmLength() {
			return this.field_70180_af.func_187225_a(SWARM_LENGTH);
		}

		/**
		 * Grows from 58% to 100% of the 1.45 radius over the first 8 updates of the counter.
		 * Example: at count 0 the radius is about 0.84, from 8 onward it is 1.45.
		 */
		public float getVisualRadius(float partialTicks) {
			float age = this.field_70173_aa + partialTicks;
			float grow = smoothstep(MathHelper.func_76131_a(age / 8.0F, 0.0F, 1.0F));
			return (float) KIKAICHU_SWARM_RADIUS * (0.58F + grow * 0.42F);
		}

		/**
		 * Fades in over 6 updates of channel render time; since that time freezes at the dissolve
		 * tick, the alpha stops changing once dissolving begins.
		 */
		public float getVisualAlpha(float partialTicks) {
			float age = this.getChannelRenderTime(partialTicks);
			return smoothstep(MathHelper.func_76131_a(age / 6.0F, 0.0F, 1.0F));
		}

		public boolean isDissolving() {
			return this.field_70180_af.func_187225_a(DISSOLVE_TICK) >= 0;
		}

		public float getDissolveProgress(float partialTicks) {
			return this.isDissolving() ? smoothstep(MathHelper.func_76131_a(this.getDissolveAge(partialTicks) / KIKAICHU_SWARM_DISSOLVE_TICKS, 0.0F, 1.0F)) : 0.0F;
		}

		/**
		 * Lags the dissolve progress by one update and spreads over the remaining 17, so trimming
		 * starts slightly after the fade.
		 */
		public float getDissolveTrimProgress(float partialTicks) {
			if (!this.isDissolving())
				return 0.0F;
			float trimAge = Math.max(0.0F, this.getDissolveAge(partialTicks) - 1.0F);
			return smoothstep(MathHelper.func_76131_a(trimAge / Math.max(1.0F, KIKAICHU_SWARM_DISSOLVE_TICKS - 1.0F), 0.0F, 1.0F));
		}

		/**
		 * While dissolving, the reveal fraction cannot drop below the value frozen at dissolve
		 * start, so the drawn swarm does not shrink back; otherwise the caller's value is only
		 * clamped to 0 to 1.
		 */
		public float getFrozenRevealProgress(float fallback) {
			float frozen = MathHelper.func_76131_a(this.field_70180_af.func_187225_a(DISSOLVE_REVEAL_PROGRESS), 0.0F, 1.0F);
			return this.isDissolving() ? Math.max(frozen, MathHelper.func_76131_a(fallback, 0.0F, 1.0F)) : MathHelper.func_76131_a(fallback, 0.0F, 1.0F);
		}

		/**
		 * Returns the fixed dissolve tick once dissolving, so any animation driven by this time
		 * stops advancing at that point.
		 */
		public float getChannelRenderTime(float partialTicks) {
			int dissolveTick = this.field_70180_af.func_187225_a(DISSOLVE_TICK);
			return dissolveTick >= 0 ? dissolveTick : this.field_70173_aa + partialTicks;
		}

		/**
		 * Zero when not dissolving; otherwise updates elapsed since the recorded dissolve tick,
		 * never negative.
		 */
		public float getDissolveAge(float partialTicks) {
			int dissolveTick = this.field_70180_af.func_187225_a(DISSOLVE_TICK);
			if (dissolveTick < 0)
				return 0.0F;
			return Math.max(0.0F, this.field_70173_aa + partialTicks - dissolveTick);
		}

		/**
		 * Offset of the latest hit point relative to the entity position, written by syncImpact.
		 */
		public Vector3d getImpactOffset() {
			return new Vector3d(this.field_70180_af.func_187225_a(IMPACT_X), this.field_70180_af.func_187225_a(IMPACT_Y), this.field_70180_af.func_187225_a(IMPACT_Z));
		}

		/**
		 * With no impact recorded the sentinel tick is negative and a large age of 1000 is
		 * returned, so impact effects treat it as long finished.
		 */
		public float getImpactAge(float partialTicks) {
			int impactTick = this.field_70180_af.func_187225_a(IMPACT_TICK);
			if (impactTick < 0)
				return 1000.0F;
			return Math.max(0.0F, this.field_70173_aa + partialTicks - impactTick);
		}

		/**
		 * Returns segments + 1 offsets from the entity position, starting at zero, with each step
		 * length / segments long. Example: length 24 and 16 segments give 1.5-block steps, and the
		 * segment index is spread over history indices 0 to 27 (the second step reads index 1, the
		 * last reads index 27 once the history is full). With an empty history every step uses the
		 * synced direction.
		 */
		public Vector3d[] buildRenderPath(int segments) {
			Vector3d[] points = new Vector3d[segments + 1];
			points[0] = Vector3d.field_186680_a;
			double length = Math.max(0.2D, this.getSwarmLength());
			double step = length / Math.max(1, segments);
			Vector3d cursor = Vector3d.field_186680_a;
			for (int i = 1; i <= segments; i++) {
				float t = (float) (i - 1) / Math.max(1, segments - 1);
				// Older directions bend the tail of the swarm toward where the owner looked before
				int historyIndex = Math.min(this.directionHistoryCount - 1, Math.max(0, (int) (t * (HISTORY_SIZE - 1))));
				Vector3d historyDirection = historyIndex >= 0 && this.directionHistory[historyIndex] != null ? this.directionHistory[historyIndex] : this.getSwarmDirection();
				cursor = cursor.func_178787_e(safeNormalize(historyDirection, this.getSwarmDirection()).func_186678_a(step));
				points[i] = cursor;
			}
			return points;
		}

		/**
		 * Keeps the local field and the three synced floats equal; a zero input keeps the previous
		 * direction.
		 */
		private void setSwarmDirection(Vector3d direction) {
			this.direction = safeNormalize(direction, this.direction);
			this.field_70180_af.func_187227_b(DIR_X, (float) this.direction.field_72450_a);
			this.field_70180_af.func_187227_b(DIR_Y, (float) this.direction.field_72448_b);
			this.field_70180_af.func_187227_b(DIR_Z, (float) this.direction.field_72449_c);
		}

		/**
		 * The stored length is always within 0.2 to 24, the same range requireKikaichuSwarmLength
		 * enforces on load and on receipt.
		 */
		private void setSwarmLength(float length) {
			this.field_70180_af.func_187227_b(SWARM_LENGTH, MathHelper.func_76131_a(length, 0.2F, (float) KIKAICHU_SWARM_RANGE));
		}

		/**
		 * Shifts every entry one place toward the end, dropping the oldest, and puts the new
		 * direction at index 0; the count stops at 28.
		 */
		private void pushDirection(Vector3d dir) {
			Vector3d safe = safeNormalize(dir, this.direction);
			for (int i = HISTORY_SIZE - 1; i > 0; i--)
				this.directionHistory[i] = this.directionHistory[i - 1];
			this.directionHistory[0] = safe;
			this.directionHistoryCount = Math.min(HISTORY_SIZE, this.directionHistoryCount + 1);
		}

		/**
		 * Returns the distance to the first block collider along the aim, at least 0.35, or the
		 * full range when nothing is hit. Fluids are ignored by the ray. If
		 * JutsuProjectileLifecycle rejects the far end point, the swarm starts dissolving and -1
		 * is returned for the caller to stop on.
		 */
		private double calculateLength(LivingEntity owner, Vector3d origin, Vector3d dir, double range) {
			Vector3d end = origin.func_178787_e(dir.func_186678_a(range));
			if (JutsuProjectileLifecycle.removeIfDestinationInvalid(this, end)) {
				this.beginDissolve(owner);
				return -1.0D;
			}
			BlockRayTraceResult ray = this.field_70170_p.func_217299_a(new RayTraceContext(origin, end, RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, this));
			if (ray != null && ray.func_216346_c() == RayTraceResult.Type.BLOCK)
				return Math.max(0.35, ray.func_216347_e().func_72438_d(origin));
			return range;
		}

		/**
		 * Server-only counterpart of the reveal timing, driven by heldTicks rather than the tick
		 * counter, so it is 0 until 15 held updates and 1 from 24 on.
		 */
		private float getServerRevealProgress() {
			return smoothstep(MathHelper.func_76131_a((this.heldTicks - (float) KIKAICHU_SWARM_CHARGE_TICKS) / KIKAICHU_SWARM_REVEAL_TICKS, 0.0F, 1.0F));
		}

		/**
		 * Builds a 16-segment path, trims it to the revealed fraction, and searches a box around
		 * it grown by 3.25. A target is hit when its point at 52% of its height lies within 1.45 +
		 * max(0.55 x width, 0.32) of the path. Example: a target 0.6 wide gives 1.45 + 0.33 =
		 * 1.78.
		 */
		private void damageAlongSwarm(LivingEntity owner, float revealProgress) {
			Vector3d[] localPath = trimPathToReveal(this.buildRenderPath(16), revealProgress);
			// A trimmed path always has at least two points, so this only returns when the built
			// path itself was shorter.
			if (localPath.length < 2)
				return;
			Vector3d origin = this.func_213303_ch();
			AxisAlignedBB box = getPathBox(origin, localPath).func_186662_g(3.25D);
			List<LivingEntity> targets = this.field_70170_p.func_175647_a(LivingEntity.class, box, candidate -> isValidTarget(owner, candidate));

			for (LivingEntity target : targets) {
				// Targets still on cooldown are skipped before the more costly nearest-point
				// search.
				if (this.hitCooldowns.getOrDefault(target.func_145782_y(), 0) > 0)
					continue;

				Vector3d center = target.func_213303_ch().func_72441_c(0.0D, target.func_213302_cg() * 0.52D, 0.0D);
				NearestPoint nearest = nearestPointOnPath(center, origin, localPath);
				double allowed = KIKAICHU_SWARM_RADIUS + Math.max(target.func_213311_cf() * 0.55D, 0.32D);
				if (nearest.distance > allowed)
					continue;

				// The 10-update cooldown lines up with the hit interval: tickHitCooldowns runs
				// first in each update, so a target hit at held count 20 drops to 0 and is removed
				// at 30, in time to be hit again at 30.
				this.hitCooldowns.put(target.func_145782_y(), KIKAICHU_SWARM_HIT_INTERVAL_TICKS);
				damage(owner, target, KIKAICHU_SWARM_DAMAGE, ElementalJutsuDamage.kikaichuSwarm(owner));
				drainChakra(target, KIKAICHU_SWARM_CHAKRA_DRAIN);
				tugTarget(owner, target);
				// Each hit overwrites the synced impact, so with several targets in one pass the
				// last one processed is shown.
				this.syncImpact(nearest.point.func_178788_d(this.func_213303_ch()));
			}
		}

		/**
		 * Decrements every entry by one and drops those that reach zero or below, so a missing key
		 * means the target can be hit.
		 */
		private void tickHitCooldowns() {
			if (this.hitCooldowns.isEmpty())
				return;
			this.hitCooldowns.replaceAll((id, ticks) -> ticks - 1);
			this.hitCooldowns.entrySet().removeIf(entry -> entry.getValue() <= 0);
		}

		/**
		 * Starts from the origin itself so the box covers the anchor even if the path only heads
		 * away from it.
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

		// Cuts the path at the revealed fraction, interpolating the last point inside its segment
		private static Vector3d[] trimPathToReveal(Vector3d[] path, float revealProgress) {
			// Paths of fewer than two points, and progress of 0.999 or more, are returned
			// unchanged. Example with 17 points: progress 0.55 scales to 8.8, keeps points 0 to 8
			// and appends a point 80% of the way from point 8 to point 9, giving 10 points;
			// progress 0 gives two copies of the origin, a zero-length segment.
			if (path.length < 2)
				return path;
			float progress = MathHelper.func_76131_a(revealProgress, 0.0F, 1.0F);
			if (progress >= 0.999F)
				return path;

			double scaled = progress * (double) (path.length - 1);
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
		 * The search starts at the origin with an infinite distance, so a path of fewer than two
		 * points returns a distance no target can pass.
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
		 * Projects the point onto the segment and clamps the parameter to 0 to 1 so the result
		 * stays between the ends; segments shorter than 0.001 (squared length under 1e-6) return
		 * their start, which covers the zero-length segment a trim at progress 0 produces.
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
		 * Records the impact offset together with the current tick count so getImpactAge can time
		 * the effect from this hit.
		 */
		private void syncImpact(Vector3d offset) {
			Vector3d safe = offset == null ? Vector3d.field_186680_a : offset;
			this.field_70180_af.func_187227_b(IMPACT_X, (float) safe.field_72450_a);
			this.field_70180_af.func_187227_b(IMPACT_Y, (float) safe.field_72448_b);
			this.field_70180_af.func_187227_b(IMPACT_Z, (float) safe.field_72449_c);
			this.field_70180_af.func_187227_b(IMPACT_TICK, this.field_70173_aa);
		}

		/**
		 * Runs at most once: the first call freezes the reveal fraction, stamps the dissolve tick,
		 * and, for player owners, finishes the channel with the cooldown from heldTicks. Later
		 * calls return at once, which keeps the cooldown from being applied twice when several
		 * stop conditions meet.
		 */
		private void beginDissolve(LivingEntity owner) {
			if (this.isDissolving())
				return;
			this.stopRequested = true;
			this.hitCooldowns.clear();
			this.field_70180_af.func_187227_b(DISSOLVE_REVEAL_PROGRESS, this.getServerRevealProgress());
			this.field_70180_af.func_187227_b(DISSOLVE_TICK, this.field_70173_aa);
			if (owner instanceof ServerPlayerEntity) {
				int cooldown = Math.min(KIKAICHU_SWARM_MAX_COOLDOWN_TICKS, KIKAICHU_SWARM_BASE_COOLDOWN_TICKS + Math.max(1, this.heldTicks));
				JutsuCombatService.finishModernChannel((ServerPlayerEntity) owner, AburameJutsuCastHelper.requireRequirementId(requirementId, "Kikaichu Swarm finish"), slot, cooldown);
			}
			AburameJutsuCastHelper.clearKikaichuSwarm(owner, this);
		}

		/**
		 * Also refreshes the cached id, since the id an owner has may change while its UUID stays
		 * the same.
		 */
		private LivingEntity getOwnerLiving() {
			LivingEntity owner = resolveOwnerLiving(this.field_70170_p, this.ownerId, this.ownerUuid);
			if (owner != null)
				this.ownerId = owner.func_145782_y();
			return owner;
		}

		/**
		 * Uses the Forge spawn packet so writeSpawnData and readSpawnData carry the extra state.
		 */
		@Override
		public IPacket<?> func_213297_N() {
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		/**
		 * Field order must match readSpawnData exactly: owner id, a presence flag that is always
		 * true, UUID, slot, requirement id, three direction doubles and the length float. Throws
		 * if configure was never called.
		 */
		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			UUID owner = requireOwnerUuid(this.ownerUuid, "Kikaichu Swarm spawn data");
			buffer.func_150787_b(this.ownerId);
			buffer.writeBoolean(true);
			buffer.func_179252_a(owner);
			buffer.func_150787_b(this.slot);
			buffer.func_211400_a(AburameJutsuCastHelper.requireRequirementId(this.requirementId, "Kikaichu Swarm spawn data"), REQUIREMENT_ID_PACKET_MAX_LENGTH);
			Vector3d syncedDirection = this.getSwarmDirection();
			buffer.writeDouble(syncedDirection.field_72450_a);
			buffer.writeDouble(syncedDirection.field_72448_b);
			buffer.writeDouble(syncedDirection.field_72449_c);
			buffer.writeFloat(this.getSwarmLength());
		}

		/**
		 * Each field is checked as it is read and any bad value throws; trailing bytes are also
		 * rejected, so writer and reader must change together. The received direction is pushed
		 * once so the history is not empty on first draw.
		 */
		@Override
		public void readSpawnData(PacketBuffer buffer) {
			this.ownerId = requireOwnerEntityId(buffer.func_150792_a(), "Kikaichu Swarm spawn data owner id");
			this.ownerUuid = readRequiredOwnerUuid(buffer, "Kikaichu Swarm spawn data");
			this.slot = requireNormalCombatSlot(buffer.func_150792_a(), "Kikaichu Swarm spawn data");
			this.requirementId = AburameJutsuCastHelper.requireRequirementId(buffer.func_150789_c(REQUIREMENT_ID_PACKET_MAX_LENGTH), "Kikaichu Swarm spawn data");
			this.setSwarmDirection(requireDirection(new Vector3d(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()), "Kikaichu Swarm spawn data direction"));
			this.setSwarmLength(requireKikaichuSwarmLength(buffer.readFloat(), "Kikaichu Swarm spawn data"));
			this.pushDirection(this.getSwarmDirection());
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Kikaichu Swarm spawn data");
		}

		/**
		 * Every key is required except the owner UUID, which may be absent; a missing or
		 * non-finite field throws rather than taking a default.
		 */
		@Override
		protected void func_70037_a(CompoundNBT compound) {
			this.ownerId = requireOwnerEntityId(readRequiredSavedInt(compound, "OwnerId", "Kikaichu Swarm saved data"), "Kikaichu Swarm saved data");
			this.ownerUuid = readOptionalSavedOwnerUuid(compound);
			this.slot = requireNormalCombatSlot(readRequiredSavedInt(compound, "Slot", "Kikaichu Swarm saved data"), "Kikaichu Swarm saved data");
			this.requirementId = AburameJutsuCastHelper.requireRequirementId(readRequiredSavedString(compound, "RequirementId", "Kikaichu Swarm saved data"), "Kikaichu Swarm saved data");
			this.stopRequested = readRequiredSavedBoolean(compound, "StopRequested", "Kikaichu Swarm saved data");
			this.heldTicks = requireHeldTicks(readRequiredSavedInt(compound, "HeldTicks", "Kikaichu Swarm saved data"), "Kikaichu Swarm saved data");
			this.setSwarmDirection(requireDirection(readRequiredSavedVector(compound, "Dir", "Kikaichu Swarm saved data"), "Kikaichu Swarm saved data"));
			this.setSwarmLength(requireKikaichuSwarmLength(readRequiredSavedFloat(compound, "SwarmLength", "Kikaichu Swarm saved data"), "Kikaichu Swarm saved data"));
			// Impact floats are read back with the double reader, which works because the
			// numeric-tag check accepts float tags.
			Vector3d impactOffset = readRequiredSavedVector(compound, "Impact", "Kikaichu Swarm saved data");
			this.field_70180_af.func_187227_b(IMPACT_X, (float) impactOffset.field_72450_a);
			this.field_70180_af.func_187227_b(IMPACT_Y, (float) impactOffset.field_72448_b);
			this.field_70180_af.func_187227_b(IMPACT_Z, (float) impactOffset.field_72449_c);
			this.field_70180_af.func_187227_b(IMPACT_TICK, requireImpactTick(readRequiredSavedInt(compound, "ImpactTick", "Kikaichu Swarm saved data"), "Kikaichu Swarm saved data"));
			// The stored dissolve tick is capped at the current tick count, so a value ahead of it
			// cannot postpone removal; -1 (not dissolving) stays -1.
			this.field_70180_af.func_187227_b(DISSOLVE_TICK, Math.min(requireDissolveTick(readRequiredSavedInt(compound, "DissolveTick", "Kikaichu Swarm saved data"), "Kikaichu Swarm saved data"), this.field_70173_aa));
			this.field_70180_af.func_187227_b(DISSOLVE_REVEAL_PROGRESS, requireUnitProgress(readRequiredSavedFloat(compound, "DissolveRevealProgress", "Kikaichu Swarm saved data"), "Kikaichu Swarm saved data"));
		}

		/**
		 * Key names mirror the load method; Dir and Impact are written as DirX/DirY/DirZ and
		 * ImpactX/ImpactY/ImpactZ so the prefix-based vector reader finds them.
		 */
		@Override
		protected void func_213281_b(CompoundNBT compound) {
			compound.func_74768_a("OwnerId", this.ownerId);
			if (this.ownerUuid != null)
				compound.func_186854_a("Owner", this.ownerUuid);
			compound.func_74768_a("Slot", this.slot);
			compound.func_74778_a("RequirementId", AburameJutsuCastHelper.requireRequirementId(this.requirementId, "Kikaichu Swarm saved data"));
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
		 * The horizontal half-width is max(32, length + 8); since the length is at most 24 this is
		 * always 32, with a vertical half-height of 32 x 0.55 = 17.6.
		 */
		@Override
		public AxisAlignedBB func_184177_bl() {
			double radius = Math.max(32.0D, this.getSwarmLength() + 8.0D);
			return new AxisAlignedBB(this.func_226277_ct_() - radius, this.func_226278_cu_() - radius * 0.55D, this.func_226281_cx_() - radius, this.func_226277_ct_() + radius, this.func_226278_cu_() + radius * 0.55D, this.func_226281_cx_() + radius);
		}

		/**
		 * Compares against 25600, which is 160 squared.
		 */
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
	 * Cloud that moves through the four phases on the server, syncing its current, start, target
	 * and return centres plus travel direction so drawing can follow the same path. Chakra drained
	 * from targets is summed and refunded once to a player owner when the cloud finishes.
	 */
	public static class ChakraDrainSwarmEntity extends Entity implements IEntityAdditionalSpawnData {
		/**
		 * Phase and phase tick count are synced so getPhaseProgress gives the same progress on
		 * both sides.
		 */
		private static final DataParameter<Integer> PHASE = EntityDataManager.func_187226_a(ChakraDrainSwarmEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> PHASE_TICKS = EntityDataManager.func_187226_a(ChakraDrainSwarmEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Float> CENTER_X = EntityDataManager.func_187226_a(ChakraDrainSwarmEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> CENTER_Y = EntityDataManager.func_187226_a(ChakraDrainSwarmEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> CENTER_Z = EntityDataManager.func_187226_a(ChakraDrainSwarmEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> START_X = EntityDataManager.func_187226_a(ChakraDrainSwarmEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> START_Y = EntityDataManager.func_187226_a(ChakraDrainSwarmEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> START_Z = EntityDataManager.func_187226_a(ChakraDrainSwarmEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> TARGET_X = EntityDataManager.func_187226_a(ChakraDrainSwarmEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> TARGET_Y = EntityDataManager.func_187226_a(ChakraDrainSwarmEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> TARGET_Z = EntityDataManager.func_187226_a(ChakraDrainSwarmEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> RETURN_X = EntityDataManager.func_187226_a(ChakraDrainSwarmEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> RETURN_Y = EntityDataManager.func_187226_a(ChakraDrainSwarmEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> RETURN_Z = EntityDataManager.func_187226_a(ChakraDrainSwarmEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> DIR_X = EntityDataManager.func_187226_a(ChakraDrainSwarmEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> DIR_Y = EntityDataManager.func_187226_a(ChakraDrainSwarmEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> DIR_Z = EntityDataManager.func_187226_a(ChakraDrainSwarmEntity.class, DataSerializers.field_187193_c);

		private UUID ownerUuid;
		private int ownerId = -1;
		private int slot;
		private String requirementId;
		private int phaseTicks;
		/**
		 * Server copies of the start, target and return points; setStartCenter and setTargetCenter
		 * overwrite the first two whenever they write the synced values.
		 */
		private Vector3d launchStart = Vector3d.field_186680_a;
		private Vector3d targetCenter = Vector3d.field_186680_a;
		private Vector3d returnStart = Vector3d.field_186680_a;
		/**
		 * Running total of chakra actually taken from player targets; it is saved so a reload
		 * between hits and finish keeps the refund.
		 */
		private double drainedChakra;
		/**
		 * Guards finish so the refund is paid at most once, even when finish is reached from
		 * several paths or after a reload.
		 */
		private boolean refunded;
		private final Map<Integer, Integer> hitCooldowns = new HashMap<>();

		public ChakraDrainSwarmEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(CHAKRA_DRAIN_SWARM, world);
		}

		public ChakraDrainSwarmEntity(EntityType<? extends ChakraDrainSwarmEntity> type, World world) {
			super(type, world);
			this.field_70145_X = true;
			this.field_70158_ak = true;
			this.func_189654_d(true);
		}

		/**
		 * Every centre starts at the gather point behind the owner, so each interpolation before
		 * launch stays still, and the phase begins at gather with a zero count.
		 */
		public void configure(LivingEntity owner, int slot, String requirementId) {
			owner = requireEntityOwner(owner, "Chakra Drain Swarm configuration");
			Vector3d direction = safeNormalize(owner.func_70040_Z(), new Vector3d(0.0D, 0.0D, 1.0D));
			Vector3d center = getGatherCenter(owner, direction);
			this.ownerId = owner.func_145782_y();
			this.ownerUuid = owner.func_110124_au();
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
		 * Only the server runs the phases. When JutsuProjectileLifecycle reports the swarm
		 * invalid, a missing owner gets only the cleanup call, while a present owner goes through
		 * finish so any drained chakra is still refunded.
		 */
		@Override
		public void func_70071_h_() {
			super.func_70071_h_();
			this.field_70145_X = true;
			this.func_189654_d(true);
			this.field_70143_R = 0.0F;
			if (this.field_70170_p.field_72995_K)
				return;

			LivingEntity owner = this.getOwnerLiving();
			if (JutsuProjectileLifecycle.removeIfInvalid(this, owner)) {
				if (owner == null)
					AburameJutsuCastHelper.clearChakraDrainSwarm(null, this);
				else
					this.finish(owner);
				return;
			}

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

		/**
		 * Steering rate and cloud follow both grow with smootherstep of the gather progress, which
		 * is computed from the count before it advances. Example: at count 15 progress is 0.5, so
		 * the direction moves 22% toward the look and the centre 21% toward its goal; at counts 0
		 * and 1 the centre snaps fully into place.
		 */
		private void tickGather(LivingEntity owner) {
			Vector3d desiredDirection = safeNormalize(owner.func_70040_Z(), this.getTravelDirection());
			float gatherProgress = smootherstep(MathHelper.func_76131_a(this.phaseTicks / (float) CHAKRA_DRAIN_SWARM_GATHER_TICKS, 0.0F, 1.0F));
			Vector3d direction = safeNormalize(this.getTravelDirection().func_178787_e(desiredDirection.func_178788_d(this.getTravelDirection()).func_186678_a(0.18D + gatherProgress * 0.08D)), desiredDirection);
			Vector3d desiredCenter = getGatherCenter(owner, direction);
			Vector3d currentCenter = this.getCloudCenter();
			double follow = this.phaseTicks <= 1 ? 1.0D : 0.16D + gatherProgress * 0.10D;
			Vector3d center = currentCenter.func_178787_e(desiredCenter.func_178788_d(currentCenter).func_186678_a(follow));
			if (gatherProgress > 0.66F) {
				// Near the end of gathering the cloud pulses along the aim direction
				double pulse = Math.sin((this.phaseTicks / (double) CHAKRA_DRAIN_SWARM_GATHER_TICKS) * Math.PI * 6.0D) * 0.16D * smoothstep(MathHelper.func_76131_a((gatherProgress - 0.66F) / 0.34F, 0.0F, 1.0F));
				center = center.func_178787_e(direction.func_186678_a(pulse));
			}
			this.setTravelDirection(direction);
			// Returning early on failure matters because moveCloudCenter has already called
			// finish.
			if (!this.moveCloudCenter(owner, center))
				return;
			this.setStartCenter(center);
			this.setTargetCenter(center);
			this.setReturnCenter(getReturnCenter(owner));
			this.advancePhaseTick();
			// At the end of gathering the launch is fixed once: the start point is frozen and the
			// target is resolved from the owner's look at that moment. A null target means finish
			// has already run.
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
		 * Advances first, so the cloud leaves the start on the first launch update. Example: at
		 * count 6 of 12 smootherstep(0.5) is 0.5, putting the cloud halfway to the target.
		 */
		private void tickLaunch(LivingEntity owner) {
			this.advancePhaseTick();
			float progress = smootherstep(MathHelper.func_76131_a(this.phaseTicks / (float) CHAKRA_DRAIN_SWARM_LAUNCH_TICKS, 0.0F, 1.0F));
			Vector3d center = lerp(this.launchStart, this.targetCenter, progress);
			this.setReturnCenter(getReturnCenter(owner));
			this.setTravelDirection(this.targetCenter.func_178788_d(this.launchStart));
			if (!this.moveCloudCenter(owner, center))
				return;
			// On the last launch update the cloud is placed exactly on the target before the phase
			// switches, so the active phase starts from it.
			if (this.phaseTicks >= CHAKRA_DRAIN_SWARM_LAUNCH_TICKS) {
				if (!this.moveCloudCenter(owner, this.targetCenter))
					return;
				this.setSwarmPhase(CHAKRA_DRAIN_SWARM_PHASE_ACTIVE);
			}
		}

		/**
		 * Cooldowns tick before the damage check each update, so a target hit at count 10 can be
		 * hit again at 20.
		 */
		private void tickActive(LivingEntity owner) {
			this.advancePhaseTick();
			this.tickHitCooldowns();
			if (!this.moveCloudCenter(owner, this.targetCenter))
				return;
			this.setReturnCenter(getReturnCenter(owner));
			if (this.phaseTicks % CHAKRA_DRAIN_SWARM_HIT_INTERVAL_TICKS == 0)
				this.damageInsideCloud(owner);
			// The hit check runs before the switch, so count 100 still deals damage. The target
			// point is copied into the start slot so the synced start and the return path begin
			// where the cloud hovered.
			if (this.phaseTicks >= CHAKRA_DRAIN_SWARM_ACTIVE_TICKS) {
				this.returnStart = this.targetCenter;
				this.setStartCenter(this.returnStart);
				this.setSwarmPhase(CHAKRA_DRAIN_SWARM_PHASE_RETURN);
			}
		}

		/**
		 * The return end follows the owner's current position every update while the start stays
		 * fixed, so the cloud ends on the owner even if the owner moves.
		 */
		private void tickReturn(LivingEntity owner) {
			this.advancePhaseTick();
			Vector3d returnEnd = getReturnCenter(owner);
			this.setReturnCenter(returnEnd);
			this.setTravelDirection(returnEnd.func_178788_d(this.returnStart));
			float progress = smootherstep(MathHelper.func_76131_a(this.phaseTicks / (float) CHAKRA_DRAIN_SWARM_RETURN_TICKS, 0.0F, 1.0F));
			if (!this.moveCloudCenter(owner, lerp(this.returnStart, returnEnd, progress)))
				return;
			if (this.phaseTicks >= CHAKRA_DRAIN_SWARM_RETURN_TICKS)
				this.finish(owner);
		}

		/**
		 * The box is the sphere radius plus one block on each side, and the final test compares
		 * squared distances to avoid a square root. A target counts when its point at 52% of its
		 * height lies within 8 + max(0.55 x width, 0.32) of the centre.
		 */
		private void damageInsideCloud(LivingEntity owner) {
			Vector3d center = this.getCloudCenter();
			AxisAlignedBB box = new AxisAlignedBB(center.field_72450_a - CHAKRA_DRAIN_SWARM_ACTIVE_RADIUS - 1.0D, center.field_72448_b - CHAKRA_DRAIN_SWARM_ACTIVE_RADIUS - 1.0D, center.field_72449_c - CHAKRA_DRAIN_SWARM_ACTIVE_RADIUS - 1.0D,
					center.field_72450_a + CHAKRA_DRAIN_SWARM_ACTIVE_RADIUS + 1.0D, center.field_72448_b + CHAKRA_DRAIN_SWARM_ACTIVE_RADIUS + 1.0D, center.field_72449_c + CHAKRA_DRAIN_SWARM_ACTIVE_RADIUS + 1.0D);
			List<LivingEntity> targets = this.field_70170_p.func_175647_a(LivingEntity.class, box, candidate -> isValidTarget(owner, candidate));

			for (LivingEntity target : targets) {
				if (this.hitCooldowns.getOrDefault(target.func_145782_y(), 0) > 0)
					continue;
				Vector3d targetCenter = target.func_213303_ch().func_72441_c(0.0D, target.func_213302_cg() * 0.52D, 0.0D);
				double allowed = CHAKRA_DRAIN_SWARM_ACTIVE_RADIUS + Math.max(target.func_213311_cf() * 0.55D, 0.32D);
				if (targetCenter.func_72436_e(center) > allowed * allowed)
					continue;
				this.hitCooldowns.put(target.func_145782_y(), CHAKRA_DRAIN_SWARM_HIT_INTERVAL_TICKS);
				damage(owner, target, CHAKRA_DRAIN_SWARM_DAMAGE, ElementalJutsuDamage.chakraDrainSwarm(owner));
				// Adds the amount actually drained, which is 0 for any target that is not a server
				// player.
				this.drainedChakra += drainChakraAmount(target, CHAKRA_DRAIN_SWARM_CHAKRA_DRAIN);
			}
		}

		/**
		 * Pays the refund only for player owners with something drained, marks it paid whether or
		 * not anything was paid, clears the owner's record and calls func_70106_y. It is reached
		 * from the normal return end and from each failure path.
		 */
		private void finish(LivingEntity owner) {
			if (!this.refunded && owner instanceof ServerPlayerEntity && this.drainedChakra > 0.0D) {
				ServerPlayerEntity player = (ServerPlayerEntity) owner;
				JutsuCombatService.restorePlayerRawChakra(player, this.drainedChakra, "chakra_drain_swarm refund");
			}
			this.refunded = true;
			AburameJutsuCastHelper.clearChakraDrainSwarm(owner, this);
			this.func_70106_y();
		}

		/**
		 * Casts a ray 25 blocks along the owner's look from 72% of func_70047_e above its
		 * position. A block hit gives that point raised by 1.15; otherwise the far end is used. A
		 * rejected far end calls finish and returns null.
		 */
		private Vector3d resolveTarget(LivingEntity owner) {
			Vector3d direction = safeNormalize(owner.func_70040_Z(), this.getTravelDirection());
			Vector3d origin = owner.func_213303_ch().func_72441_c(0.0D, owner.func_70047_e() * 0.72D, 0.0D);
			Vector3d end = origin.func_178787_e(direction.func_186678_a(CHAKRA_DRAIN_SWARM_RANGE));
			if (JutsuProjectileLifecycle.removeIfDestinationInvalid(this, end)) {
				this.finish(owner);
				return null;
			}
			BlockRayTraceResult ray = this.field_70170_p.func_217299_a(new RayTraceContext(origin, end, RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, this));
			if (ray != null && ray.func_216346_c() == RayTraceResult.Type.BLOCK)
				return ray.func_216347_e().func_72441_c(0.0D, 1.15D, 0.0D);
			return end;
		}

		private void tickHitCooldowns() {
			if (this.hitCooldowns.isEmpty())
				return;
			this.hitCooldowns.replaceAll((id, ticks) -> ticks - 1);
			this.hitCooldowns.entrySet().removeIf(entry -> entry.getValue() <= 0);
		}

		/**
		 * Keeps the local count and the synced value equal after each increment.
		 */
		private void advancePhaseTick() {
			this.phaseTicks++;
			this.field_70180_af.func_187227_b(PHASE_TICKS, this.phaseTicks);
		}

		/**
		 * Every phase change restarts the count at zero, both locally and in the synced value.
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
		 * Renderer-facing progress from 0 to 1 using the synced count plus the partial tick; any
		 * phase id outside 0 to 2 uses the return duration.
		 */
		public float getPhaseProgress(float partialTicks) {
			int phase = this.getSwarmPhase();
			int duration = phase == CHAKRA_DRAIN_SWARM_PHASE_GATHER ? CHAKRA_DRAIN_SWARM_GATHER_TICKS
					: phase == CHAKRA_DRAIN_SWARM_PHASE_LAUNCH ? CHAKRA_DRAIN_SWARM_LAUNCH_TICKS
							: phase == CHAKRA_DRAIN_SWARM_PHASE_ACTIVE ? CHAKRA_DRAIN_SWARM_ACTIVE_TICKS : CHAKRA_DRAIN_SWARM_RETURN_TICKS;
			return MathHelper.func_76131_a((this.getPhaseTicks() + partialTicks) / Math.max(1, duration), 0.0F, 1.0F);
		}

		public Vector3d getCloudCenter() {
			return new Vector3d(this.field_70180_af.func_187225_a(CENTER_X), this.field_70180_af.func_187225_a(CENTER_Y), this.field_70180_af.func_187225_a(CENTER_Z));
		}

		public Vector3d getStartCenter() {
			return new Vector3d(this.field_70180_af.func_187225_a(START_X), this.field_70180_af.func_187225_a(START_Y), this.field_70180_af.func_187225_a(START_Z));
		}

		public Vector3d getTargetCenter() {
			return new Vector3d(this.field_70180_af.func_187225_a(TARGET_X), this.field_70180_af.func_187225_a(TARGET_Y), this.field_70180_af.func_187225_a(TARGET_Z));
		}

		public Vector3d getReturnCenter() {
			return new Vector3d(this.field_70180_af.func_187225_a(RETURN_X), this.field_70180_af.func_187225_a(RETURN_Y), this.field_70180_af.func_187225_a(RETURN_Z));
		}

		public Vector3d getTravelDirection() {
			// Falls back to +Z when the synced direction is zero, as it can be before any
			// direction is set.
			return safeNormalize(new Vector3d(this.field_70180_af.func_187225_a(DIR_X), this.field_70180_af.func_187225_a(DIR_Y), this.field_70180_af.func_187225_a(DIR_Z)), new Vector3d(0.0D, 0.0D, 1.0D));
		}

		/**
		 * Writes the synced centre and also moves the entity there, so the entity position always
		 * matches the cloud centre.
		 */
		private void setCloudCenter(Vector3d center) {
			Vector3d safe = center == null ? Vector3d.field_186680_a : center;
			this.field_70180_af.func_187227_b(CENTER_X, (float) safe.field_72450_a);
			this.field_70180_af.func_187227_b(CENTER_Y, (float) safe.field_72448_b);
			this.field_70180_af.func_187227_b(CENTER_Z, (float) safe.field_72449_c);
			this.func_70107_b(safe.field_72450_a, safe.field_72448_b, safe.field_72449_c);
		}

		/**
		 * Returns false only after finish has run; every caller returns at once in that case so no
		 * later step touches the finished entity.
		 */
		private boolean moveCloudCenter(LivingEntity owner, Vector3d center) {
			if (JutsuProjectileLifecycle.removeIfDestinationInvalid(this, center)) {
				this.finish(owner);
				return false;
			}
			this.setCloudCenter(center);
			return true;
		}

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
		 * A zero-length input, for example when the target equals the launch start, keeps the
		 * previous direction.
		 */
		private void setTravelDirection(Vector3d direction) {
			Vector3d safe = safeNormalize(direction, this.getTravelDirection());
			this.field_70180_af.func_187227_b(DIR_X, (float) safe.field_72450_a);
			this.field_70180_af.func_187227_b(DIR_Y, (float) safe.field_72448_b);
			this.field_70180_af.func_187227_b(DIR_Z, (float) safe.field_72449_c);
		}

		/**
		 * Also refreshes the cached id, since the id an owner has may change while its UUID stays
		 * the same.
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
		 * Order must match readSpawnData: owner id, presence flag, UUID, slot, requirement id,
		 * phase, phase count, then five vectors in the order cloud, start, target, return,
		 * direction.
		 */
		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			UUID owner = requireOwnerUuid(this.ownerUuid, "Chakra Drain Swarm spawn data");
			buffer.func_150787_b(this.ownerId);
			buffer.writeBoolean(true);
			buffer.func_179252_a(owner);
			buffer.func_150787_b(this.slot);
			buffer.func_211400_a(AburameJutsuCastHelper.requireRequirementId(this.requirementId, "Chakra Drain Swarm spawn data"), REQUIREMENT_ID_PACKET_MAX_LENGTH);
			buffer.func_150787_b(this.getSwarmPhase());
			buffer.func_150787_b(this.getPhaseTicks());
			writeVector(buffer, this.getCloudCenter());
			writeVector(buffer, this.getStartCenter());
			writeVector(buffer, this.getTargetCenter());
			writeVector(buffer, this.getReturnCenter());
			writeVector(buffer, this.getTravelDirection());
		}

		/**
		 * Phase is checked before the count because the count's upper bound depends on the phase;
		 * the positions must be finite, the direction must be non-zero, and trailing bytes are
		 * rejected.
		 */
		@Override
		public void readSpawnData(PacketBuffer buffer) {
			this.ownerId = requireOwnerEntityId(buffer.func_150792_a(), "Chakra Drain Swarm spawn data owner id");
			this.ownerUuid = readRequiredOwnerUuid(buffer, "Chakra Drain Swarm spawn data");
			this.slot = requireNormalCombatSlot(buffer.func_150792_a(), "Chakra Drain Swarm spawn data");
			this.requirementId = AburameJutsuCastHelper.requireRequirementId(buffer.func_150789_c(REQUIREMENT_ID_PACKET_MAX_LENGTH), "Chakra Drain Swarm spawn data");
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
		 * Drained chakra and the refunded flag are restored so a reload neither loses nor repeats
		 * the refund.
		 */
		@Override
		protected void func_70037_a(CompoundNBT compound) {
			this.ownerId = requireOwnerEntityId(readRequiredSavedInt(compound, "OwnerId", "Chakra Drain Swarm saved data"), "Chakra Drain Swarm saved data");
			this.ownerUuid = readOptionalSavedOwnerUuid(compound);
			this.slot = requireNormalCombatSlot(readRequiredSavedInt(compound, "Slot", "Chakra Drain Swarm saved data"), "Chakra Drain Swarm saved data");
			this.requirementId = AburameJutsuCastHelper.requireRequirementId(readRequiredSavedString(compound, "RequirementId", "Chakra Drain Swarm saved data"), "Chakra Drain Swarm saved data");
			int phase = requireChakraDrainPhase(readRequiredSavedInt(compound, "Phase", "Chakra Drain Swarm saved data"), "Chakra Drain Swarm saved data");
			this.phaseTicks = requireChakraDrainPhaseTicks(readRequiredSavedInt(compound, "PhaseTicks", "Chakra Drain Swarm saved data"), phase, "Chakra Drain Swarm saved data");
			this.drainedChakra = requireNonNegativeFiniteDouble(readRequiredSavedDouble(compound, "DrainedChakra", "Chakra Drain Swarm saved data"), "Chakra Drain Swarm saved data", "DrainedChakra");
			this.refunded = readRequiredSavedBoolean(compound, "Refunded", "Chakra Drain Swarm saved data");
			this.field_70180_af.func_187227_b(PHASE, phase);
			this.field_70180_af.func_187227_b(PHASE_TICKS, this.phaseTicks);
			this.setCloudCenter(readRequiredSavedVector(compound, "Center", "Chakra Drain Swarm saved data"));
			this.setStartCenter(readRequiredSavedVector(compound, "Start", "Chakra Drain Swarm saved data"));
			// During the return phase the start slot holds the return start written when the
			// active phase ended, so copying it here lets a reloaded return continue from the same
			// point.
			this.returnStart = this.launchStart;
			this.setTargetCenter(readRequiredSavedVector(compound, "Target", "Chakra Drain Swarm saved data"));
			this.setReturnCenter(readRequiredSavedVector(compound, "Return", "Chakra Drain Swarm saved data"));
			this.setTravelDirection(requireDirection(readRequiredSavedVector(compound, "Dir", "Chakra Drain Swarm saved data"), "Chakra Drain Swarm saved data"));
		}

		/**
		 * Vectors are stored under prefix + X/Y/Z keys, matching readRequiredSavedVector.
		 */
		@Override
		protected void func_213281_b(CompoundNBT compound) {
			compound.func_74768_a("OwnerId", this.ownerId);
			if (this.ownerUuid != null)
				compound.func_186854_a("Owner", this.ownerUuid);
			compound.func_74768_a("Slot", this.slot);
			compound.func_74778_a("RequirementId", AburameJutsuCastHelper.requireRequirementId(this.requirementId, "Chakra Drain Swarm saved data"));
			compound.func_74768_a("Phase", this.getSwarmPhase());
			compound.func_74768_a("PhaseTicks", this.phaseTicks);
			compound.func_74780_a("DrainedChakra", this.drainedChakra);
			compound.func_74757_a("Refunded", this.refunded);
			putVector(compound, "Center", this.getCloudCenter());
			putVector(compound, "Start", this.getStartCenter());
			putVector(compound, "Target", this.getTargetCenter());
			putVector(compound, "Return", this.getReturnCenter());
			putVector(compound, "Dir", this.getTravelDirection());
		}

		/**
		 * Fixed half-size of 8 + 32 + 1 = 41 blocks on every axis.
		 */
		@Override
		public AxisAlignedBB func_184177_bl() {
			double radius = 8.0D + 32.0D + 1.0D;
			return new AxisAlignedBB(this.func_226277_ct_() - radius, this.func_226278_cu_() - radius, this.func_226281_cx_() - radius, this.func_226277_ct_() + radius, this.func_226278_cu_() + radius, this.func_226281_cx_() + radius);
		}

		/**
		 * Compares against 192 squared.
		 */
		@Override
		public boolean func_70112_a(double distance) {
			return distance < 192.0D * 192.0D;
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
		 * Writes x, y, z as doubles in the same order readVector reads them.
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
	 * Throws IllegalArgumentException for a caller error, while the data checks below throw
	 * IllegalStateException for bad saved or received data.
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
	 * A null UUID always resolves to null. On a server world the UUID lookup is tried first; the
	 * cached id is then used only if the entity found under it has the same UUID, so a reused id
	 * cannot hand over ownership.
	 */
	static LivingEntity resolveOwnerLiving(World world, int ownerId, UUID ownerUuid) {
		if (ownerUuid == null)
			return null;
		if (world instanceof ServerWorld) {
			LivingEntity byUuid = JutsuOwnerLifecycle.findLiveLivingOwner((ServerWorld) world, ownerUuid);
			if (byUuid != null)
				return byUuid;
		}
		// Fall back to the cached entity id, but only if it still belongs to the same owner
		Entity byId = world == null || ownerId < 0 ? null : world.func_73045_a(ownerId);
		return ownerUuid.equals(byId == null ? null : byId.func_110124_au()) ? JutsuOwnerLifecycle.getLiveLivingOwner(world, byId) : null;
	}

	/**
	 * Reads the presence flag the writers always set to true; a false flag throws instead of
	 * reading a UUID.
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
	 * Lenient counterpart used by both load methods: an absent owner UUID yields null instead of
	 * an error.
	 */
	static UUID readOptionalSavedOwnerUuid(CompoundNBT compound) {
		return compound != null && compound.func_186855_b("Owner") ? compound.func_186857_a("Owner") : null;
	}

	/**
	 * Any numeric tag type passes the check, so a value saved as another number type is still
	 * read.
	 */
	static int readRequiredSavedInt(CompoundNBT compound, String key, String source) {
		if (!compound.func_150297_b(key, TAG_ANY_NUMERIC))
			throw new IllegalStateException(source + " is missing numeric field " + key + ".");
		return compound.func_74762_e(key);
	}

	/**
	 * Rejects NaN and infinities as well as missing keys.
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
	 * Needs a byte tag, matching how the save methods store booleans.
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
	 * Reads three required finite doubles under prefix + X, Y and Z and names the prefix in the
	 * error.
	 */
	static Vector3d readRequiredSavedVector(CompoundNBT compound, String prefix, String source) {
		return requireFiniteVector(new Vector3d(readRequiredSavedDouble(compound, prefix + "X", source), readRequiredSavedDouble(compound, prefix + "Y", source), readRequiredSavedDouble(compound, prefix + "Z", source)),
				source + " vector " + prefix);
	}

	static int requireOwnerEntityId(int ownerId, String source) {
		if (ownerId < 0)
			throw new IllegalStateException(source + " has invalid owner entity id " + ownerId + ".");
		return ownerId;
	}

	/**
	 * Accepts 0 or 1 to 6; everything else throws.
	 */
	static int requireNormalCombatSlot(int slot, String source) {
		if (slot != NPC_COMBAT_SLOT && (slot < 1 || slot > 6))
			throw new IllegalStateException(source + " has invalid jutsu slot " + slot + ".");
		return slot;
	}

	/**
	 * Range 0 to 80, the same bounds the update loop keeps.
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
	 * Upper bound is the duration of the given phase, so a count equal to the duration is
	 * accepted. Example: phase 1 accepts 0 to 12.
	 */
	static int requireChakraDrainPhaseTicks(int phaseTicks, int phase, String source) {
		int maxTicks = phase == CHAKRA_DRAIN_SWARM_PHASE_GATHER ? CHAKRA_DRAIN_SWARM_GATHER_TICKS
				: phase == CHAKRA_DRAIN_SWARM_PHASE_LAUNCH ? CHAKRA_DRAIN_SWARM_LAUNCH_TICKS
						: phase == CHAKRA_DRAIN_SWARM_PHASE_ACTIVE ? CHAKRA_DRAIN_SWARM_ACTIVE_TICKS : CHAKRA_DRAIN_SWARM_RETURN_TICKS;
		if (phaseTicks < 0 || phaseTicks > maxTicks)
			throw new IllegalStateException(source + " has invalid phase tick count " + phaseTicks + " for phase " + phase + ".");
		return phaseTicks;
	}

	static double requireNonNegativeFiniteDouble(double value, String source, String key) {
		if (!Double.isFinite(value) || value < 0.0D)
			throw new IllegalStateException(source + " has invalid " + key + " value " + value + ".");
		return value;
	}

	/**
	 * Accepts the -1000 "no impact" sentinel or any non-negative tick; other negatives, including
	 * -1, throw.
	 */
	static int requireImpactTick(int impactTick, String source) {
		if (impactTick != -1000 && impactTick < 0)
			throw new IllegalStateException(source + " has invalid impact tick " + impactTick + ".");
		return impactTick;
	}

	/**
	 * Accepts -1 for not dissolving or any tick of 0 or more.
	 */
	static int requireDissolveTick(int dissolveTick, String source) {
		if (dissolveTick < -1)
			throw new IllegalStateException(source + " has invalid dissolve tick " + dissolveTick + ".");
		return dissolveTick;
	}

	/**
	 * Accepts only finite values within 0 to 1 inclusive.
	 */
	static float requireUnitProgress(float progress, String source) {
		if (!Float.isFinite(progress) || progress < 0.0F || progress > 1.0F)
			throw new IllegalStateException(source + " has invalid progress " + progress + ".");
		return progress;
	}

	/**
	 * Same 0.2 to 24 range that setSwarmLength clamps to.
	 */
	static float requireKikaichuSwarmLength(float length, String source) {
		if (!Float.isFinite(length) || length < 0.2F || length > KIKAICHU_SWARM_RANGE)
			throw new IllegalStateException(source + " has invalid swarm length " + length + ".");
		return length;
	}

	/**
	 * Throws on a zero or non-finite vector and otherwise returns it normalized.
	 */
	static Vector3d requireDirection(Vector3d direction, String source) {
		Vector3d finite = requireFiniteVector(direction, source);
		if (finite.func_189985_c() < 1.0E-6D)
			throw new IllegalStateException(source + " has invalid zero direction.");
		return finite.func_72432_b();
	}

	static Vector3d requireFiniteVector(Vector3d vector, String source) {
		if (vector == null || !Double.isFinite(vector.field_72450_a) || !Double.isFinite(vector.field_72448_b) || !Double.isFinite(vector.field_72449_c))
			throw new IllegalStateException(source + " has non-finite vector metadata.");
		return vector;
	}

	/**
	 * Starts at 72% of func_70047_e above the owner's position and steps 0.72 blocks along the
	 * aim; a null owner gives the zero vector.
	 */
	static Vector3d getAimOrigin(LivingEntity owner, Vector3d direction) {
		if (owner == null)
			return Vector3d.field_186680_a;
		Vector3d safeDirection = safeNormalize(direction, owner.func_70040_Z());
		return owner.func_213303_ch().func_72441_c(0.0D, owner.func_70047_e() * 0.72D, 0.0D).func_178787_e(safeDirection.func_186678_a(0.72D));
	}

	/**
	 * Rejects null, the owner itself, targets that fail func_70089_S, targets for which
	 * owner.func_184191_r returns true, and players for which func_175149_v returns true.
	 */
	static boolean isValidTarget(LivingEntity owner, LivingEntity target) {
		if (target == null || !target.func_70089_S() || target == owner)
			return false;
		if (owner != null && owner.func_184191_r(target))
			return false;
		return !(target instanceof PlayerEntity) || !((PlayerEntity) target).func_175149_v();
	}

	/**
	 * Ignores a null target or a non-positive amount; otherwise resets the target's field_70172_ad
	 * to 0 before applying the damage source.
	 */
	static void damage(LivingEntity owner, LivingEntity target, float amount, DamageSource source) {
		if (target == null || amount <= 0.0F)
			return;
		target.field_70172_ad = 0;
		target.func_70097_a(source, amount);
	}

	static void drainChakra(LivingEntity target, double amount) {
		drainChakraAmount(target, amount);
	}

	/**
	 * Only server players hold chakra here, so every other target drains 0.
	 */
	static double drainChakraAmount(LivingEntity target, double amount) {
		if (!(target instanceof ServerPlayerEntity))
			return 0.0D;
		return JutsuCombatService.drainPlayerRawChakraAmount(target, amount, "chakra_drain_swarm target drain");
	}

	/**
	 * Adds a 0.08 horizontal pull toward the owner plus 0.025 upward to the target's current
	 * motion. If the target is directly above or below the owner the horizontal offset is zero, so
	 * the owner's look is used instead and only its x and z parts are applied.
	 */
	static void tugTarget(LivingEntity owner, LivingEntity target) {
		if (owner == null || target == null)
			return;
		Vector3d towardOwner = owner.func_213303_ch().func_178788_d(target.func_213303_ch());
		Vector3d tug = safeNormalize(new Vector3d(towardOwner.field_72450_a, 0.0D, towardOwner.field_72449_c), owner.func_70040_Z()).func_186678_a(0.08D);
		target.func_213317_d(target.func_213322_ci().func_72441_c(tug.field_72450_a, 0.025D, tug.field_72449_c));
		target.field_70133_I = true;
	}

	/**
	 * Anything with squared length under 1e-6 counts as zero; then the fallback is normalized, and
	 * if that is also zero the result is +Z, so this never returns null or a zero vector.
	 */
	static Vector3d safeNormalize(Vector3d vector, Vector3d fallback) {
		if (vector == null || vector.func_189985_c() < 1.0E-6D)
			return fallback == null || fallback.func_189985_c() < 1.0E-6D ? new Vector3d(0.0D, 0.0D, 1.0D) : fallback.func_72432_b();
		return vector.func_72432_b();
	}

	/**
	 * Flattens the aim to the horizontal and sits 1.35 blocks behind the owner at 62% of
	 * func_213302_cg. Example: func_213302_cg 1.8 at (0,64,0) looking along +X gives (-1.35,
	 * 65.116, 0); looking straight up flattens to zero, falls back to +Z and puts the point 1.35
	 * toward -Z.
	 */
	static Vector3d getGatherCenter(LivingEntity owner, Vector3d direction) {
		if (owner == null)
			return Vector3d.field_186680_a;
		Vector3d flat = new Vector3d(direction == null ? 0.0D : direction.field_72450_a, 0.0D, direction == null ? 1.0D : direction.field_72449_c);
		Vector3d behind = safeNormalize(flat, new Vector3d(0.0D, 0.0D, 1.0D)).func_186678_a(-1.35D);
		return owner.func_213303_ch().func_72441_c(0.0D, owner.func_213302_cg() * 0.62D, 0.0D).func_178787_e(behind);
	}

	/**
	 * Point at 58% of func_213302_cg above the owner's position, which the return phase moves
	 * toward.
	 */
	static Vector3d getReturnCenter(LivingEntity owner) {
		if (owner == null)
			return Vector3d.field_186680_a;
		return owner.func_213303_ch().func_72441_c(0.0D, owner.func_213302_cg() * 0.58D, 0.0D);
	}

	/**
	 * Clamps progress to 0 to 1, so the result always lies between the two ends.
	 */
	static Vector3d lerp(Vector3d start, Vector3d end, double progress) {
		double clamped = MathHelper.func_151237_a(progress, 0.0D, 1.0D);
		return start.func_186678_a(1.0D - clamped).func_178787_e(end.func_186678_a(clamped));
	}

	/**
	 * Standard 3t^2 - 2t^3 on the clamped input. Example: 0.25 gives 0.15625, and 0.5 maps to
	 * itself.
	 */
	private static float smoothstep(float progress) {
		float value = MathHelper.func_76131_a(progress, 0.0F, 1.0F);
		return value * value * (3.0F - 2.0F * value);
	}

	/**
	 * Standard 6t^5 - 15t^4 + 10t^3, flatter at both ends than smoothstep. Example: 0.25 gives
	 * about 0.1035.
	 */
	private static float smootherstep(float progress) {
		float value = MathHelper.func_76131_a(progress, 0.0F, 1.0F);
		return value * value * value * (value * (value * 6.0F - 15.0F) + 10.0F);
	}

	/**
	 * Pairs the closest point on a path with its distance so one search returns both.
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
