/*
 * Runs a lightning jutsu field on the server, where a ring of up to twelve orbs follows its owner
 * and, on a fixed cadence, each live orb zaps the nearest valid target and chains to nearby ones
 * before popping. The field entity keeps its config and progress in synced data parameters (owner
 * id, orb count, duration, seed, last zap, spent-orb bitmask). Server ticks plan a chain with a
 * spatial grid index, apply damage, then send a batched visual packet. Clients rebuild orb
 * positions from the shared seed and fade spent orbs. Shared static validators guard save data,
 * spawn data and both packet types.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.renderer.LightningBallFieldRenderer;
import net.mcreator.iceeramen.entity.renderer.LightningZapClientEffect;
import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
import net.mcreator.iceeramen.systems.dungeons.run.isolation.DungeonIsolation;
import net.mcreator.iceeramen.systems.jutsuforge.NatureJutsuCastUpgradeData;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcFriendlyFireSystem;
import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.mcreator.iceeramen.systems.progression.StatusController;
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
import net.minecraft.network.play.server.SPlaySoundEffectPacket;
import net.minecraft.util.DamageSource;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkDirection;
import net.minecraftforge.fml.network.NetworkEvent;
import net.minecraftforge.fml.network.NetworkHooks;
import net.minecraftforge.fml.network.PacketDistributor;

@IceeramenModElements.ModElement.Tag
public class LightningBallFieldEntities extends IceeramenModElements.ModElement {
	/**
	 * Default orb count given to spawn; the tick loop consumes at most one orb per fire tick, and
	 * only when a hop lands.
	 */
	public static final int ORB_COUNT = 7;
	public static final int DURATION_TICKS = 100;
	public static final int ARMING_TICKS = 8;
	/**
	 * Primary-hop reach from the orb; later hops use CHAIN_RANGE from the previous target's
	 * center.
	 */
	public static final double ZAP_RANGE = 10D;
	public static final double CHAIN_RANGE = 5D;
	public static final int MAX_CHAIN_JUMPS = 2;
	/**
	 * A target hit at tick t can be hit again from tick t+4 onward, per canHitTargetNow.
	 */
	public static final int TARGET_REHIT_GRACE_TICKS = 4;
	/**
	 * With ARMING_TICKS 8 this gives fire ticks 8, 20, 32, 44, 56, 68, 80 and 92 in a 100-tick
	 * life, so there are eight chances to spend seven orbs.
	 */
	public static final int FIRE_INTERVAL_TICKS = 12;
	/**
	 * Used both as the client fade length of a spent orb and as the server delay between the last
	 * zap and dissipating once every orb is spent.
	 */
	public static final int ORB_POP_TICKS = 6;
	public static final float PRIMARY_ZAP_DAMAGE = 1.60F;
	public static final float CHAIN_ZAP_DAMAGE = 0.80F;
	public static final int SLOWNESS_TICKS = 32;
	public static final int SLOWNESS_AMPLIFIER = 1;

	/**
	 * Upper bound on orbs, and so on the bits of the spent mask and the size of the client fade
	 * array.
	 */
	private static final int MAX_ORB_COUNT = 12;
	/**
	 * NBT type id accepted by readRequiredInt for any numeric tag type.
	 */
	private static final int TAG_ANY_NUMERIC = 99;
	private static final double TWO_PI = Math.PI * 2.0D;

	/**
	 * Registered entity type: tracked out to 96, refreshed every 10 ticks, no velocity updates,
	 * and built through the same constructor on the client via the custom factory.
	 */
	public static final EntityType<LightningOrbFieldEntity> LIGHTNING_ORB_FIELD =
			(EntityType) (Object) EntityType.Builder.func_220322_a(LightningOrbFieldEntity::new, EntityClassification.MISC)
					.setShouldReceiveVelocityUpdates(false).setTrackingRange(96).setUpdateInterval(10)
					.setCustomClientFactory(LightningOrbFieldEntity::new).func_220321_a(0.25F, 0.25F)
					.func_206830_a("lightning_orb_field").setRegistryName("lightning_orb_field");

	/**
	 * Registers both client-bound zap packets under fixed message ids; these ids must match on
	 * both sides or the packets decode as the wrong message.
	 */
	public LightningBallFieldEntities(IceeramenModElements instance) {
		super(instance, 2400);
		elements.addNetworkMessage(93, LightningZapS2CPacket.class,
				LightningZapS2CPacket::encode,
				LightningZapS2CPacket::decode,
				LightningZapS2CPacket::handle,
				NetworkDirection.PLAY_TO_CLIENT);
		elements.addNetworkMessage(148, LightningZapBatchS2CPacket.class,
				LightningZapBatchS2CPacket::encode,
				LightningZapBatchS2CPacket::decode,
				LightningZapBatchS2CPacket::handle,
				NetworkDirection.PLAY_TO_CLIENT);
		// Renderer model registration is deferred to the client dist only, so a dedicated server
		// never loads the renderer class.
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> LightningBallFieldEntities::registerClientRenderers);
	}

	private static void registerClientRenderers() {
		FMLJavaModLoadingContext.get().getModEventBus().register(new LightningBallFieldRenderer.ModelRegisterHandler());
	}

	@Override
	public void initElements() {
		elements.entities.add(() -> LIGHTNING_ORB_FIELD);
	}

	/**
	 * Server-only factory: checks world and owner, configures the field on the owner's field
	 * center, and adds it to the world. Throws instead of returning null on any bad input.
	 */
	public static LightningOrbFieldEntity spawn(World world, LivingEntity owner, int seed) {
		if (world == null) {
			throw new IllegalArgumentException("Lightning Ball field spawn requires a world.");
		}
		if (world.field_72995_K) {
			throw new IllegalStateException("Lightning Ball field spawn requires server-side execution.");
		}

		LivingEntity requiredOwner = requireEntityOwner(owner, "Lightning Ball field spawn");
		// The owner's world must be the same instance as the target world; a field in another
		// dimension would lose its owner on the next tick.
		if (requiredOwner.field_70170_p != world) {
			throw new IllegalStateException("Lightning Ball field spawn requires the owner and field world to match.");
		}

		LightningOrbFieldEntity field = new LightningOrbFieldEntity(LIGHTNING_ORB_FIELD, world);
		field.configure(requiredOwner, ORB_COUNT, DURATION_TICKS, seed);
		world.func_217376_c(field);
		return field;
	}

	/**
	 * Deterministic orbit offset for an orb, so server and client compute the same position from
	 * index, count, age and seed alone. Example: index 2 of 7 gives slot 2/7, a base angle near
	 * 1.80 rad plus up to 0.54 rad of seeded jitter, then it advances 0.034 to 0.052 rad per tick.
	 */
	public static Vector3d getOrbOffset(int index, int count, float age, int seed) {
		int requiredCount = requireOrbCount(count, "orb offset");
		// floorMod keeps negative or oversized indices inside the ring, so index -1 of 7 maps to
		// slot 6.
		double slot = (double) Math.floorMod(index, requiredCount) / requiredCount;
		double baseAngle = slot * TWO_PI + random01(seed, index, 1.0D) * 0.54D;
		double orbitSpeed = 0.034D + random01(seed, index, 2.0D) * 0.018D;
		double angle = baseAngle + age * orbitSpeed;
		// Radius is seeded between 2.65 and 4.03 blocks, with a slow ±0.18 wobble; height band
		// runs from -0.32 to 1.60 plus a ±0.18 bob.
		double radius = 2.65D + random01(seed, index, 3.0D) * 1.38D
				+ Math.sin(age * 0.053D + index) * 0.18D;
		double heightBand = -0.32D + random01(seed, index, 4.0D) * 1.92D;
		double bob = Math.sin(age * (0.13D + random01(seed, index, 5.0D) * 0.04D)
				+ random01(seed, index, 6.0D) * TWO_PI) * 0.18D;
		double skew = Math.sin(age * 0.037D + random01(seed, index, 7.0D) * TWO_PI) * 0.22D;
		return new Vector3d(
				Math.cos(angle) * radius,
				heightBand + bob,
				Math.sin(angle) * (radius + skew));
	}

	/**
	 * Seeded pseudo-random value in [0, 1): a sine of a mixed input is scaled, then only its
	 * fractional part is kept. Different salts give each orb property its own value for the same
	 * seed and index.
	 */
	public static double random01(int seed, int index, double salt) {
		double value = Math.sin(seed * 12.9898D + index * 78.233D + salt * 37.719D) * 43758.5453D;
		return value - Math.floor(value);
	}

	/**
	 * The orb field itself. The server owns every gameplay decision; the client only reads synced
	 * parameters and tracks when each orb became spent for its fade.
	 */
	public static class LightningOrbFieldEntity extends Entity implements IEntityAdditionalSpawnData, ElementalJutsuEntity {
		private static final DataParameter<Integer> OWNER_ID =
				EntityDataManager.func_187226_a(LightningOrbFieldEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> ORBS =
				EntityDataManager.func_187226_a(LightningOrbFieldEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> DURATION =
				EntityDataManager.func_187226_a(LightningOrbFieldEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> VISUAL_SEED =
				EntityDataManager.func_187226_a(LightningOrbFieldEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> LAST_ZAP_ORB =
				EntityDataManager.func_187226_a(LightningOrbFieldEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> LAST_ZAP_TICK =
				EntityDataManager.func_187226_a(LightningOrbFieldEntity.class, DataSerializers.field_187192_b);
		/**
		 * Bit i set means orb i has fired; the mask only grows while the field lives, and it
		 * drives getNextLiveOrb and the client fade.
		 */
		private static final DataParameter<Integer> SPENT_MASK =
				EntityDataManager.func_187226_a(LightningOrbFieldEntity.class, DataSerializers.field_187192_b);

		/**
		 * Server-side owner identity; the UUID is the durable key and ownerId is a cache refreshed
		 * by getOwnerLiving.
		 */
		private UUID ownerUuid;
		private int ownerId = -1;
		/**
		 * Target UUID to the tick of its last landed hit, used for the re-hit grace and pruned
		 * every few ticks.
		 */
		private final Map<UUID, Integer> recentHits = new HashMap<>();
		/**
		 * Client-only tick at which each orb was seen becoming spent; Integer.MAX_VALUE marks "not
		 * spent".
		 */
		private final int[] clientSpentAge = newSpentAges();

		/**
		 * Client spawn path; the real state arrives later through readSpawnData.
		 */
		public LightningOrbFieldEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(LIGHTNING_ORB_FIELD, world);
		}

		/**
		 * The two settings made here are re-applied in every tick after the base update.
		 */
		public LightningOrbFieldEntity(EntityType<? extends LightningOrbFieldEntity> type, World world) {
			super((EntityType) type, world);
			this.field_70145_X = true;
			this.field_70158_ak = true;
			this.func_189654_d(true);
		}

		/**
		 * Binds the field to its owner and resets all synced progress. The owner must pass
		 * requireEntityOwner, and orb count and duration are validated before they are stored.
		 */
		public void configure(LivingEntity owner, int orbCount, int duration, int seed) {
			LivingEntity requiredOwner = requireEntityOwner(owner, "Lightning Ball field configuration");
			// Captures cast upgrade data for this jutsu so that later damage scaling in applyZap
			// reads the same key.
			NatureJutsuCastUpgradeData.capture(
					this,
					requiredOwner,
					"lightning_release_lightning_ball");
			this.ownerId = requiredOwner.func_145782_y();
			this.ownerUuid = requiredOwner.func_110124_au();
			this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
			this.field_70180_af.func_187227_b(ORBS, requireOrbCount(orbCount, "configuration"));
			this.field_70180_af.func_187227_b(DURATION, requireDurationTicks(duration, "configuration"));
			this.field_70180_af.func_187227_b(VISUAL_SEED, seed);
			this.field_70180_af.func_187227_b(LAST_ZAP_ORB, -1);
			// -20 is the lowest value requireLastZapTick accepts and stands for "no zap yet".
			this.field_70180_af.func_187227_b(LAST_ZAP_TICK, -20);
			this.field_70180_af.func_187227_b(SPENT_MASK, 0);
			// Placing the field on the owner's center now avoids a first-tick jump before
			// followOwner runs.
			Vector3d center = getOwnerFieldCenter(requiredOwner);
			this.func_70107_b(center.field_72450_a, center.field_72448_b, center.field_72449_c);
		}

		/**
		 * Default values for every synced parameter; they must pass the same validators, since
		 * getters read them before configure or spawn data may run.
		 */
		@Override
		protected void func_70088_a() {
			this.field_70180_af.func_187214_a(OWNER_ID, -1);
			this.field_70180_af.func_187214_a(ORBS, ORB_COUNT);
			this.field_70180_af.func_187214_a(DURATION, DURATION_TICKS);
			this.field_70180_af.func_187214_a(VISUAL_SEED, 1);
			this.field_70180_af.func_187214_a(LAST_ZAP_ORB, -1);
			this.field_70180_af.func_187214_a(LAST_ZAP_TICK, -20);
			this.field_70180_af.func_187214_a(SPENT_MASK, 0);
		}

		/**
		 * On the client, reacts to spent-mask changes by stamping the tick at which each newly
		 * spent orb appeared, which getOrbPresence then uses for the fade.
		 */
		@Override
		public void func_184206_a(DataParameter<?> key) {
			super.func_184206_a(key);
			// Only client worlds and only the spent-mask key matter; every other change just runs
			// the base handling.
			if (this.field_70170_p == null || !this.field_70170_p.field_72995_K || !SPENT_MASK.equals(key)) {
				return;
			}
			int mask = getSpentMask();
			for (int i = 0; i < MAX_ORB_COUNT; i++) {
				boolean spent = (mask & (1 << i)) != 0;
				// An orb already stamped keeps its first time, so repeated syncs of the same mask
				// do not restart its fade.
				if (spent && this.clientSpentAge[i] == Integer.MAX_VALUE) {
					this.clientSpentAge[i] = this.field_70173_aa;
				} else if (!spent) {
					this.clientSpentAge[i] = Integer.MAX_VALUE;
				}
			}
		}

		/**
		 * Per-tick server logic inside an effect-context scope, which the try-with-resources
		 * closes on every return path.
		 */
		@Override
		public void func_70071_h_() {
			try (JutsuEffectContext.Scope iceeramenAreaScope =
					JutsuEffectContext.enterNativeArea(this)) {
			// An area cancel ends the tick before the base update and before any damage.
			if (JutsuEffectContext.cancelCurrentNativeArea(this)) {
				return;
			}
			super.func_70071_h_();
			// Re-applied after the base update in case it changed these values.
			this.field_70145_X = true;
			this.func_189654_d(true);
			this.field_70143_R = 0.0F;

			if (this.field_70170_p.field_72995_K) {
				return;
			}

			LivingEntity owner = getOwnerLiving();
			// Lost, dead owner or reaching the duration ends the field; with DURATION_TICKS 100 it
			// dissipates on tick 100.
			if (owner == null || !owner.func_70089_S() || this.field_70173_aa >= getDurationTicks()) {
				dissipate();
				return;
			}

			followOwner(owner);
			// Pruning runs before planning so stale entries do not block re-hits.
			pruneRecentHits();

			// When no orb is left, the field waits until ORB_POP_TICKS have passed since the last
			// zap so the final pop can play, then dissipates.
			int nextOrb = getNextLiveOrb();
			if (nextOrb < 0) {
				if (this.field_70173_aa - getLastZapTick() >= ORB_POP_TICKS) {
					dissipate();
					return;
				}
			} else if (isFireTick(this.field_70173_aa)) {
				List<ZapPlan> plans = new ArrayList<>(1);
				plans.add(resolveOrb(owner, nextOrb, collectZapCandidates(owner)));
				if (!executeZapPlans(owner, plans)) {
					return;
				}
			}

			// Ambient crackle every 18 ticks at a slightly varied pitch of 1.76 to 1.84.
			if (this.field_70173_aa % 18 == 0) {
				Vector3d center = func_213303_ch();
				float pitch = 1.76F + this.field_70146_Z.nextFloat() * 0.08F;
				// Shared routing rule in this class: with a private viewer only that player gets
				// the effect, a private source without a viewer gets nothing, and otherwise it
				// goes to the world.
				ServerPlayerEntity privateViewer = ClanMissionSystem.getItachiNightPrivateViewerForSource(
						this);
				if (privateViewer != null) {
					privateViewer.field_71135_a.func_147359_a(new SPlaySoundEffectPacket(
							SoundEvents.field_206939_L,
							SoundCategory.PLAYERS,
							center.field_72450_a,
							center.field_72448_b,
							center.field_72449_c,
							0.04F,
							pitch));
				} else if (!ClanMissionSystem.isItachiNightPrivateSource(
						this)) {
					this.field_70170_p.func_184148_a(null, center.field_72450_a, center.field_72448_b, center.field_72449_c,
							SoundEvents.field_206939_L, SoundCategory.PLAYERS, 0.04F, pitch);
				}
			}
			}
		}

		/**
		 * Zeroes motion and snaps the field to the owner's center every tick, so it never drifts.
		 */
		private void followOwner(LivingEntity owner) {
			Vector3d target = getOwnerFieldCenter(owner);
			this.func_213317_d(Vector3d.field_186680_a);
			this.func_70107_b(target.field_72450_a, target.field_72448_b, target.field_72449_c);
		}

		/**
		 * Lowest-index orb whose bit is clear, or -1 when every one of the configured orbs is
		 * spent. Example: mask 0b0111 with 7 orbs returns 3.
		 */
		public int getNextLiveOrb() {
			int mask = getSpentMask();
			int count = getOrbCount();
			for (int i = 0; i < count; i++) {
				if ((mask & (1 << i)) == 0) {
					return i;
				}
			}
			return -1;
		}

		public boolean isOrbSpent(int index) {
			return (getSpentMask() & (1 << index)) != 0;
		}

		/**
		 * Client fade factor of an orb: 1 while live, then falling linearly to 0 over
		 * ORB_POP_TICKS. Example: spent at age 20 and drawn at 23.0 gives since 3, so presence is
		 * 1 - 3/6 = 0.5.
		 */
		public float getOrbPresence(int index, float partialTicks) {
			if (index < 0 || index >= MAX_ORB_COUNT || !isOrbSpent(index)) {
				return 1.0F;
			}
			int spentAge = this.clientSpentAge[index];
			if (spentAge == Integer.MAX_VALUE) {
				return 1.0F;
			}
			// Spawn data stamps already-spent orbs with Integer.MIN_VALUE / 2, which makes since
			// huge and clamps presence to 0 without overflowing.
			float since = getAge(partialTicks) - spentAge;
			return 1.0F - MathHelper.func_76131_a(since / ORB_POP_TICKS, 0.0F, 1.0F);
		}

		public int getSpentMask() {
			return this.field_70180_af.func_187225_a(SPENT_MASK);
		}

		/**
		 * Collects living entities within ZAP_RANGE + 15 of the field box that pass target rules
		 * and the mission filter, then indexes them by grid cell for the chain search.
		 */
		private ZapCandidateIndex collectZapCandidates(LivingEntity owner) {
			// The extra 15 blocks cover the orb's offset from the field and two chain jumps beyond
			// the primary target.
			double reach = ZAP_RANGE + 15.0D;
			return new ZapCandidateIndex(MultipartCombatTargets.livingEntities(
					this.field_70170_p,
					this.func_174813_aQ().func_186662_g(reach),
					entity -> isValidTarget(owner, entity)
							&& ClanMissionSystem.canAffect(this, entity)));
		}

		/**
		 * Plans one orb's chain: the primary target is the nearest valid entity within 10 of the
		 * orb, then each hop searches within 5 of the previous target's center, skipping earlier
		 * targets. Stops at the first hop with no target, so a plan holds zero to three targets.
		 */
		private ZapPlan resolveOrb(LivingEntity owner, int index, ZapCandidateIndex zapCandidates) {
			Vector3d orb = getOrbWorldPosition(index, 0.0F);
			// Each chosen target fills the next slot, and findNearest checks only the first jump
			// slots, so a target cannot be hit twice in one chain.
			LivingEntity[] excluded = new LivingEntity[MAX_CHAIN_JUMPS + 1];
			List<LivingEntity> targets = new ArrayList<>(MAX_CHAIN_JUMPS + 1);
			List<Vector3d> endpoints = new ArrayList<>(MAX_CHAIN_JUMPS + 1);
			Vector3d from = orb;
			// Inclusive bound gives MAX_CHAIN_JUMPS + 1 hops in total: one primary and two chain
			// jumps.
			for (int jump = 0; jump <= MAX_CHAIN_JUMPS; jump++) {
				LivingEntity target = zapCandidates.findNearest(
						this, owner, from, jump == 0 ? ZAP_RANGE : CHAIN_RANGE, excluded, jump);
				if (target == null) {
					break;
				}
				excluded[jump] = target;
				targets.add(target);
				from = getTargetCenter(target);
				endpoints.add(from);
			}
			return new ZapPlan(index, orb, targets, endpoints);
		}

		/**
		 * Runs a preflight check over every planned target before any damage. If it returns true
		 * the field is cancelled and false is returned; otherwise every plan fires and true is
		 * returned.
		 */
		boolean executeZapPlans(LivingEntity owner, List<ZapPlan> plans) {
			List<LivingEntity> endpoints = new ArrayList<>();
			for (ZapPlan plan : plans) {
				endpoints.addAll(plan.targets);
			}
			if (JutsuEffectContext.preflightTargets(endpoints, this::canHitTargetNow)) {
				cancelByAreaSuppression();
				return false;
			}
			for (ZapPlan plan : plans) {
				fireOrb(owner, plan);
			}
			return true;
		}

		/**
		 * Applies each planned hop in order and builds the matching visual hops. Orb state changes
		 * and visuals only follow when at least one hop lands.
		 */
		private void fireOrb(LivingEntity owner, ZapPlan plan) {
			int index = plan.index;
			Vector3d orb = plan.origin;
			// Seed mixes the field seed with orb index and tick, so visuals differ per orb and per
			// firing.
			int seed = getVisualSeed() ^ (index * 92821) ^ (this.field_70173_aa * 31);
			Vector3d from = orb;
			List<LightningZapHop> visualHops = new ArrayList<>(MAX_CHAIN_JUMPS + 1);
			int lastSuccessfulHop = -1;
			boolean visualPlanValid = true;
			for (int jump = 0; jump < plan.targets.size(); jump++) {
				LivingEntity previous = plan.targets.get(jump);
				Vector3d to = plan.endpoints.get(jump);
				float damage = jump == 0 ? PRIMARY_ZAP_DAMAGE : CHAIN_ZAP_DAMAGE;
				// Each hop's damage comes from the previous point, so knockback pushes away from
				// the orb on the primary hop and away from the prior target on chain hops.
				boolean hit = applyZap(owner, previous, from, damage, jump);
				if (hit) {
					lastSuccessfulHop = jump;
				}
				// A hop that fails visual validation drops the whole visual chain, but damage on
				// later hops still goes ahead.
				if (visualPlanValid) {
					LightningZapHop hop = createOutboundZapHop(
							to,
							LightningZapVisualSafety.targetRadiusForWidth(previous.func_213311_cf()),
							hit);
					if (hop == null) {
						visualPlanValid = false;
						visualHops.clear();
					} else {
						visualHops.add(hop);
					}
				}
				from = to;
			}
			// Only a landed hit spends the orb; a plan whose hops all miss leaves the orb live for
			// the next fire tick.
			if (lastSuccessfulHop >= 0) {
				this.field_70180_af.func_187227_b(LAST_ZAP_ORB, index);
				this.field_70180_af.func_187227_b(LAST_ZAP_TICK, this.field_70173_aa);
				this.field_70180_af.func_187227_b(SPENT_MASK, getSpentMask() | (1 << index));
				if (visualPlanValid) {
					// Trailing missed hops are cut off. Example: hits on hops 0 and 2 with a miss
					// on 1 sends all three hops flagged true, false, true; a miss on hop 2 alone
					// sends two.
					spawnZapVisuals(orb, visualHops.subList(0, lastSuccessfulHop + 1), seed);
				}
				spawnOrbPop(orb, seed);
			}
		}

		/**
		 * Damages one target and returns whether the hit landed. A landed hit adds a small push,
		 * applies a movement slow and records the hit for the grace check.
		 */
		private boolean applyZap(LivingEntity owner, LivingEntity target, Vector3d sourcePoint, float damage, int jump) {
			if (target == null || !canHitTargetNow(target)) {
				return false;
			}
			DamageSource source = ElementalJutsuDamage.lightningBall(owner);
			int previousHurtResistantTime = target.field_70172_ad;
			Vector3d previousMotion = target.func_213322_ci();
			// Hurt-resistance is cleared so the zap can land on a recently damaged target; a
			// rejected hit puts the old value back.
			target.field_70172_ad = 0;
			boolean hit = target.func_70097_a(source, NatureJutsuCastUpgradeData.scaleDamage(
					this,
					"lightning_release_lightning_ball",
					damage));
			if (!hit) {
				target.field_70172_ad = previousHurtResistantTime;
				return false;
			}
			// Push is horizontal only, away from the source point: 0.055 for primary hops, 0.032
			// for chains, with 0.018 added upward. A target exactly above or below keeps its old
			// motion, which avoids normalizing a zero vector.
			Vector3d pressure = target.func_213303_ch().func_178788_d(sourcePoint);
			pressure = new Vector3d(pressure.field_72450_a, 0.0D, pressure.field_72449_c);
			if (pressure.func_189985_c() > 0.00001D) {
				pressure = pressure.func_72432_b().func_186678_a(jump == 0 ? 0.055D : 0.032D);
				target.func_213317_d(previousMotion.func_72441_c(pressure.field_72450_a,
						0.018D, pressure.field_72449_c));
				target.field_70133_I = true;
			} else {
				target.func_213317_d(previousMotion);
			}
			StatusController.applyMovementSlow(
					target,
					SLOWNESS_TICKS,
					SLOWNESS_AMPLIFIER,
					"lightning_release_lightning_ball");
			// Recorded only after success, so a miss never starts the grace period.
			this.recentHits.put(target.func_110124_au(), this.field_70173_aa);
			return true;
		}

		/**
		 * Builds one batch packet for the chain and routes it by the private-viewer rule; a batch
		 * that fails validation is silently skipped.
		 */
		private void spawnZapVisuals(Vector3d origin, List<LightningZapHop> hops, int seed) {
			if (!(this.field_70170_p instanceof ServerWorld)) {
				return;
			}
			ServerWorld serverWorld = (ServerWorld) this.field_70170_p;
			LightningZapBatchS2CPacket packet = createOutboundZapBatchPacket(
					origin,
					hops,
					10,
					seed);
			if (packet == null) {
				return;
			}
			ServerPlayerEntity privateViewer = ClanMissionSystem.getItachiNightPrivateViewerForSource(this);
			if (privateViewer != null) {
				sendZapBatchTo(privateViewer, packet);
			} else if (!ClanMissionSystem.isItachiNightPrivateSource(this)) {
				sendZapBatch(serverWorld, packet);
			}
		}

		/**
		 * True when the target has no recorded hit or at least TARGET_REHIT_GRACE_TICKS have
		 * passed. Example: hit at tick 20 blocks ticks 21 to 23 and allows 24.
		 */
		private boolean canHitTargetNow(LivingEntity target) {
			Integer last = this.recentHits.get(target.func_110124_au());
			return last == null || this.field_70173_aa - last >= TARGET_REHIT_GRACE_TICKS;
		}

		/**
		 * Pop burst at a spent orb's position, routed like the other effects; the public send is
		 * limited to 96 blocks.
		 */
		private void spawnOrbPop(Vector3d orb, int seed) {
			if (!(this.field_70170_p instanceof ServerWorld)) {
				return;
			}
			ServerWorld serverWorld = (ServerWorld) this.field_70170_p;
			ServerPlayerEntity privateViewer = ClanMissionSystem.getItachiNightPrivateViewerForSource(this);
			if (privateViewer != null) {
				JutsuVisualBurstNetwork.sendTo(
						privateViewer,
						21,
						orb,
						new Vector3d(0.0D, 1.0D, 0.0D),
						0.30F,
						0,
						seed);
			} else if (!ClanMissionSystem.isItachiNightPrivateSource(
					this)) {
				JutsuVisualBurstNetwork.send(
						serverWorld,
						21,
						orb,
						new Vector3d(0.0D, 1.0D, 0.0D),
						0.30F,
						0,
						seed,
						96.0D);
			}
		}

		/**
		 * Runs only every fourth tick and drops entries older than 12 ticks; any such entry is far
		 * past the 4-tick grace, so removing it never changes canHitTargetNow.
		 */
		private void pruneRecentHits() {
			if (Math.floorMod(this.field_70173_aa, TARGET_REHIT_GRACE_TICKS) != 0) {
				return;
			}
			this.recentHits.entrySet().removeIf(entry -> this.field_70173_aa - entry.getValue() > TARGET_REHIT_GRACE_TICKS * 3);
		}

		/**
		 * Entry for area suppression; the liveness check keeps a removed field from sending its
		 * dissipation effects twice.
		 */
		public void cancelByAreaSuppression() {
			if (!this.field_70128_L) {
				dissipate();
			}
		}

		/**
		 * Plays the end burst and sound, server side only, by the private-viewer rule, then
		 * removes the entity; the removal also runs on the client.
		 */
		private void dissipate() {
			if (!this.field_70170_p.field_72995_K) {
				Vector3d center = func_213303_ch();
				ServerWorld serverWorld = (ServerWorld) this.field_70170_p;
				int seed = getVisualSeed() ^ this.field_70173_aa;
				ServerPlayerEntity privateViewer = ClanMissionSystem.getItachiNightPrivateViewerForSource(
						this);
				if (privateViewer != null) {
					JutsuVisualBurstNetwork.sendTo(
							privateViewer,
							21,
							center,
							new Vector3d(0.0D, 1.0D, 0.0D),
							0.55F,
							0,
							seed);
					privateViewer.field_71135_a.func_147359_a(new SPlaySoundEffectPacket(
							SoundEvents.field_206940_M,
							SoundCategory.PLAYERS,
							center.field_72450_a,
							center.field_72448_b,
							center.field_72449_c,
							0.14F,
							1.68F));
				} else if (!ClanMissionSystem.isItachiNightPrivateSource(
						this)) {
					JutsuVisualBurstNetwork.send(
							serverWorld,
							21,
							center,
							new Vector3d(0.0D, 1.0D, 0.0D),
							0.55F,
							0,
							seed,
							96.0D);
					this.field_70170_p.func_184148_a(null, center.field_72450_a, center.field_72448_b, center.field_72449_c,
							SoundEvents.field_206940_M, SoundCategory.PLAYERS, 0.14F, 1.68F);
				}
			}
			this.func_70106_y();
		}

		/**
		 * Resolves the owner by UUID first, then by cached id, and re-syncs OWNER_ID when the
		 * resolved entity's id differs.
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
		 * Getters validate synced values on every read, so a bad value from sync or save throws at
		 * use instead of spreading.
		 */
		public int getOwnerEntityId() {
			return requireOwnerId(this.field_70180_af.func_187225_a(OWNER_ID), "runtime state");
		}

		public int getOrbCount() {
			return requireOrbCount(this.field_70180_af.func_187225_a(ORBS), "runtime state");
		}

		public int getDurationTicks() {
			return requireDurationTicks(this.field_70180_af.func_187225_a(DURATION), "runtime state");
		}

		public int getVisualSeed() {
			return this.field_70180_af.func_187225_a(VISUAL_SEED);
		}

		public int getLastZapOrb() {
			return requireLastZapOrb(this.field_70180_af.func_187225_a(LAST_ZAP_ORB), "runtime state");
		}

		public int getLastZapTick() {
			return requireLastZapTick(this.field_70180_af.func_187225_a(LAST_ZAP_TICK), "runtime state");
		}

		/**
		 * Age including the partial tick, the time base for orb motion and fades.
		 */
		public float getAge(float partialTicks) {
			return this.field_70173_aa + partialTicks;
		}

		public float getLifeProgress(float partialTicks) {
			return MathHelper.func_76131_a(getAge(partialTicks) / getDurationTicks(), 0.0F, 1.0F);
		}

		/**
		 * The client draws from the interpolated field position, the server from its exact
		 * position; both add the same seeded orbit offset.
		 */
		public Vector3d getOrbWorldPosition(int index, float partialTicks) {
			Vector3d base = this.field_70170_p.field_72995_K ? getInterpolatedPosition(partialTicks) : func_213303_ch();
			return base.func_178787_e(getOrbLocalPosition(index, partialTicks));
		}

		/**
		 * Count and seed come from synced data, so both sides compute identical offsets at the
		 * same age.
		 */
		public Vector3d getOrbLocalPosition(int index, float partialTicks) {
			return getOrbOffset(index, getOrbCount(), getAge(partialTicks), getVisualSeed());
		}

		/**
		 * Linear blend from the previous tick's position to the current one.
		 */
		private Vector3d getInterpolatedPosition(float partialTicks) {
			double x = MathHelper.func_219803_d(partialTicks, this.field_70142_S, func_226277_ct_());
			double y = MathHelper.func_219803_d(partialTicks, this.field_70137_T, func_226278_cu_());
			double z = MathHelper.func_219803_d(partialTicks, this.field_70136_U, func_226281_cx_());
			return new Vector3d(x, y, z);
		}

		/**
		 * Client-only gap between the owner's interpolated field center and the field's
		 * interpolated position. It lets a caller draw the orbs on the owner between the entity's
		 * position updates; it is zero on the server or without a live owner.
		 */
		public Vector3d getClientOwnerAnchorOffset(float partialTicks) {
			if (!this.field_70170_p.field_72995_K) {
				return Vector3d.field_186680_a;
			}
			LivingEntity owner = getOwnerLiving();
			if (owner == null || !owner.func_70089_S()) {
				return Vector3d.field_186680_a;
			}
			// The 0.62 height factor matches getOwnerFieldCenter, so the gap is zero once both
			// positions agree.
			return getInterpolatedOwnerFieldCenter(owner, partialTicks).func_178788_d(getInterpolatedPosition(partialTicks));
		}

		private static Vector3d getInterpolatedOwnerFieldCenter(LivingEntity owner, float partialTicks) {
			double x = MathHelper.func_219803_d(partialTicks, owner.field_70142_S, owner.func_226277_ct_());
			double y = MathHelper.func_219803_d(partialTicks, owner.field_70137_T, owner.func_226278_cu_()) + owner.func_213302_cg() * 0.62D;
			double z = MathHelper.func_219803_d(partialTicks, owner.field_70136_U, owner.func_226281_cx_());
			return new Vector3d(x, y, z);
		}

		@Override
		public ElementalJutsuEntity.Element getJutsuElement() {
			return ElementalJutsuEntity.Element.LIGHTNING;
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

		/**
		 * The box returned here is the entity box grown by 14 in every direction, wider than the
		 * roughly 4.2-block reach of the orbs.
		 */
		@Override
		public AxisAlignedBB func_184177_bl() {
			return this.func_174813_aQ().func_186662_g(14.0D);
		}

		/**
		 * The argument is compared against 160 squared, so it is treated as a squared distance.
		 */
		@Override
		public boolean func_70112_a(double distance) {
			double range = 160.0D;
			return distance < range * range;
		}

		@Override
		public IPacket<?> func_213297_N() {
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		/**
		 * Spawn data layout: owner id, a presence flag, owner UUID, then six varints.
		 * readSpawnData must read the same fields in the same order.
		 */
		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			UUID owner = requireOwnerUuid(this.ownerUuid, "Lightning Ball field spawn data");
			buffer.func_150787_b(requireOwnerId(this.ownerId, "spawn write"));
			// Always true here; readSpawnData rejects a false flag, so the UUID is always present.
			buffer.writeBoolean(true);
			buffer.func_179252_a(owner);
			buffer.func_150787_b(getOrbCount());
			buffer.func_150787_b(getDurationTicks());
			buffer.func_150787_b(getVisualSeed());
			buffer.func_150787_b(getLastZapOrb());
			buffer.func_150787_b(getLastZapTick());
			buffer.func_150787_b(getSpentMask());
		}

		/**
		 * Validates every field and rejects trailing bytes before any state is applied, so a
		 * malformed packet leaves the entity untouched.
		 */
		@Override
		public void readSpawnData(PacketBuffer buffer) {
			int ownerId = requireOwnerId(buffer.func_150792_a(), "spawn packet");
			if (!buffer.readBoolean()) {
				throw new IllegalStateException("Lightning Ball field spawn packet is missing owner UUID.");
			}
			UUID ownerUuid = requireOwnerUuid(buffer.func_179253_g(), "Lightning Ball field spawn packet");
			int orbCount = requireOrbCount(buffer.func_150792_a(), "spawn packet");
			int durationTicks = requireDurationTicks(buffer.func_150792_a(), "spawn packet");
			int visualSeed = buffer.func_150792_a();
			int lastZapOrb = requireLastZapOrb(buffer.func_150792_a(), "spawn packet");
			int lastZapTick = requireLastZapTick(buffer.func_150792_a(), "spawn packet");
			int spentMask = requireSpentMask(buffer.func_150792_a(), "spawn packet");
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Lightning Ball field spawn data");
			this.ownerId = ownerId;
			this.ownerUuid = ownerUuid;
			this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
			this.field_70180_af.func_187227_b(ORBS, orbCount);
			this.field_70180_af.func_187227_b(DURATION, durationTicks);
			this.field_70180_af.func_187227_b(VISUAL_SEED, visualSeed);
			this.field_70180_af.func_187227_b(LAST_ZAP_ORB, lastZapOrb);
			this.field_70180_af.func_187227_b(LAST_ZAP_TICK, lastZapTick);
			this.field_70180_af.func_187227_b(SPENT_MASK, spentMask);
			// Orbs already spent at spawn are stamped far in the past so they render fully popped
			// instead of replaying their fade.
			for (int i = 0; i < MAX_ORB_COUNT; i++) {
				this.clientSpentAge[i] = (spentMask & (1 << i)) != 0 ? Integer.MIN_VALUE / 2 : Integer.MAX_VALUE;
			}
		}

		/**
		 * Loads saved state; every key is required except Owner, which may be missing, and
		 * SpentMask, which reads as zero when absent.
		 */
		@Override
		protected void func_70037_a(CompoundNBT compound) {
			this.ownerId = requireOwnerId(readRequiredInt(compound, "OwnerId"), "saved data");
			this.ownerUuid = readOptionalOwnerUuid(compound);
			this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
			this.field_70180_af.func_187227_b(ORBS, requireOrbCount(readRequiredInt(compound, "OrbCount"), "saved data"));
			this.field_70180_af.func_187227_b(DURATION, requireDurationTicks(readRequiredInt(compound, "Duration"), "saved data"));
			this.field_70180_af.func_187227_b(VISUAL_SEED, readRequiredInt(compound, "VisualSeed"));
			this.field_70180_af.func_187227_b(LAST_ZAP_ORB, requireLastZapOrb(readRequiredInt(compound, "LastZapOrb"), "saved data"));
			this.field_70180_af.func_187227_b(LAST_ZAP_TICK, requireLastZapTick(readRequiredInt(compound, "LastZapTick"), "saved data"));
			// A missing owner UUID makes resolveOwnerLiving return null, so such a field
			// dissipates on its first server tick.
			this.field_70180_af.func_187227_b(SPENT_MASK, requireSpentMask(compound.func_74762_e("SpentMask"), "saved data"));
		}

		/**
		 * Writes state under the same keys the loader reads; the owner UUID is written only when
		 * set.
		 */
		@Override
		protected void func_213281_b(CompoundNBT compound) {
			compound.func_74768_a("OwnerId", requireOwnerId(this.ownerId, "save write"));
			if (this.ownerUuid != null) {
				compound.func_186854_a("Owner", this.ownerUuid);
			}
			compound.func_74768_a("OrbCount", getOrbCount());
			compound.func_74768_a("Duration", getDurationTicks());
			compound.func_74768_a("VisualSeed", getVisualSeed());
			compound.func_74768_a("LastZapOrb", getLastZapOrb());
			compound.func_74768_a("LastZapTick", getLastZapTick());
			compound.func_74768_a("SpentMask", getSpentMask());
		}
	}

	/**
	 * Sends one standalone zap segment to players within 96 blocks of its midpoint, filtered by
	 * the dungeon instance found at that midpoint; an invalid packet is dropped.
	 */
	private static void sendZap(ServerWorld world, Vector3d from, Vector3d to, float chainRadius,
			float targetRadius, int duration, boolean primary, int seed) {
		LightningZapS2CPacket packet = createOutboundZapPacket(
				from,
				to,
				chainRadius,
				targetRadius,
				duration,
				primary,
				seed);
		if (packet == null) {
			return;
		}
		Vector3d midpoint = from.func_178787_e(to).func_186678_a(0.5D);
		double rangeSquared = 96.0D * 96.0D;
		// A null instance means the midpoint is in no isolated area, so every nearby player
		// qualifies.
		String instance = DungeonIsolation.sourceAt(world, null,
				midpoint.field_72450_a, midpoint.field_72448_b, midpoint.field_72449_c);
		for (ServerPlayerEntity player : world.func_217490_a(candidate ->
				candidate.func_213303_ch().func_72436_e(midpoint) <= rangeSquared
						&& (instance == null || DungeonIsolation.receives(candidate, instance)))) {
			IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player), packet);
		}
	}

	/**
	 * Sends a single lightning segment visual to players near its midpoint.
	 */
	public static void spawnExternalZap(ServerWorld world, Vector3d from, Vector3d to, float chainRadius,
			float targetRadius, int duration, boolean primary, int seed) {
		// A null world is rejected here; coordinates, radii and duration are checked when the
		// packet is built.
		if (world == null) {
			throw new IllegalArgumentException("External lightning zap requires a server world.");
		}
		sendZap(world, from, to, chainRadius, targetRadius, duration, primary, seed);
	}

	/**
	 * Builds a visual hop with its radius sanitized against a 0.9 limit; a validation failure
	 * gives null, so callers can skip visuals without breaking the tick.
	 */
	private static LightningZapHop createOutboundZapHop(
			Vector3d endpoint, float targetRadius, boolean successful) {
		try {
			return new LightningZapHop(
					endpoint,
					LightningZapVisualSafety.sanitizeOutboundRadius(
							targetRadius, 0.9F),
					successful);
		} catch (IllegalArgumentException ignored) {
			return null;
		}
	}

	/**
	 * Same null-on-failure wrapping for batch packets, whose constructor throws on bad hop counts,
	 * durations or distances.
	 */
	private static LightningZapBatchS2CPacket createOutboundZapBatchPacket(
			Vector3d origin, List<LightningZapHop> hops, int duration, int seed) {
		try {
			return new LightningZapBatchS2CPacket(origin, hops, duration, seed);
		} catch (IllegalArgumentException ignored) {
			return null;
		}
	}

	/**
	 * Sends the batch to each player in range of a landed hop whose dungeon isolation lets them
	 * receive at the batch origin.
	 */
	private static void sendZapBatch(ServerWorld world, LightningZapBatchS2CPacket packet) {
		if (world == null || packet == null) {
			return;
		}
		for (ServerPlayerEntity player : world.func_217490_a(candidate ->
				isZapBatchInRange(candidate, packet)
						&& DungeonIsolation.canReceive(candidate, packet.getOrigin()))) {
			sendZapBatchTo(player, packet);
		}
	}

	/**
	 * A player qualifies when within 96 blocks of the midpoint or endpoint of any successful hop;
	 * missed hops still advance the segment start.
	 */
	private static boolean isZapBatchInRange(ServerPlayerEntity player,
			LightningZapBatchS2CPacket packet) {
		if (player == null || packet == null) {
			return false;
		}
		double range = 96.0D;
		double rangeSquared = range * range;
		Vector3d playerPosition = player.func_213303_ch();
		Vector3d from = packet.getOrigin();
		for (LightningZapHop hop : packet.getHops()) {
			Vector3d to = hop.getEndpoint();
			if (hop.wasSuccessful()) {
				Vector3d midpoint = from.func_178787_e(to).func_186678_a(0.5D);
				if (playerPosition.func_72436_e(midpoint) <= rangeSquared
						|| playerPosition.func_72436_e(to) <= rangeSquared) {
					return true;
				}
			}
			from = to;
		}
		return false;
	}

	/**
	 * Sends to one player; null inputs are ignored.
	 */
	private static void sendZapBatchTo(ServerPlayerEntity player,
			LightningZapBatchS2CPacket packet) {
		if (player == null || packet == null) {
			return;
		}
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player), packet);
	}

	/**
	 * Builds a single-segment packet, sanitizing the chain radius against 1.0 and the target
	 * radius against 0.9; any validation failure gives null.
	 */
	private static LightningZapS2CPacket createOutboundZapPacket(Vector3d from, Vector3d to,
			float chainRadius, float targetRadius, int duration, boolean primary, int seed) {
		try {
			return new LightningZapS2CPacket(
					from,
					to,
					LightningZapVisualSafety.sanitizeOutboundRadius(
							chainRadius, 1.0F),
					LightningZapVisualSafety.sanitizeOutboundRadius(
							targetRadius, 0.9F),
					duration,
					primary,
					seed);
		} catch (IllegalArgumentException ignored) {
			return null;
		}
	}

	/**
	 * One validated segment end of a chain; its start is the batch origin or the previous hop's
	 * endpoint.
	 */
	public static final class LightningZapHop {
		private final Vector3d endpoint;
		private final float targetRadius;
		private final boolean successful;

		public LightningZapHop(Vector3d endpoint, float targetRadius, boolean successful) {
			this.endpoint = LightningZapVisualSafety.requirePacketVector(endpoint, "endpoint");
			this.targetRadius = LightningZapVisualSafety.requirePacketRadius(
					targetRadius, "target radius");
			this.successful = successful;
		}

		Vector3d getEndpoint() {
			return this.endpoint;
		}

		float getTargetRadius() {
			return this.targetRadius;
		}

		boolean wasSuccessful() {
			return this.successful;
		}
	}

	/**
	 * Validated chain of one to three hops from a shared origin. The constructor enforces limits
	 * on both send and receive, because decode rebuilds the packet through it.
	 */
	public static final class LightningZapBatchS2CPacket {
		public static final int MAX_HOPS = 3;

		private final Vector3d origin;
		private final List<LightningZapHop> hops;
		private final int duration;
		private final int seed;

		public LightningZapBatchS2CPacket(Vector3d origin, List<LightningZapHop> hops, int duration, int seed) {
			this.origin = LightningZapVisualSafety.requirePacketVector(origin, "batch origin");
			if (hops == null) {
				throw new IllegalArgumentException("Lightning zap batch hops are required.");
			}
			// Count is checked before the per-hop loop, so an oversized list never gets walked.
			requireHopCount(hops.size());
			if (duration < 1 || duration > 20) {
				throw new IllegalArgumentException("Lightning zap batch duration must be 1-20 ticks: " + duration);
			}

			// Hops are copied into a new list wrapped as unmodifiable, so later changes to the
			// caller's list do not reach the packet.
			List<LightningZapHop> copy = new ArrayList<>(hops.size());
			Vector3d from = this.origin;
			boolean anySuccessful = false;
			for (LightningZapHop hop : hops) {
				if (hop == null) {
					throw new IllegalArgumentException("Lightning zap batch cannot contain a null hop.");
				}
				// 4096 is 64 squared, so each segment, measured from the previous endpoint, may be
				// at most 64 blocks long.
				if (from.func_72436_e(hop.endpoint) > 4096.0D) {
					throw new IllegalArgumentException(
							"Lightning zap batch endpoints exceed the bounded distance.");
				}
				copy.add(hop);
				anySuccessful |= hop.successful;
				from = hop.endpoint;
			}
			// A batch with no landed hop is rejected; fireOrb's trimmed list always ends on a
			// successful hop, so it passes.
			if (!anySuccessful) {
				throw new IllegalArgumentException(
						"Lightning zap batch requires at least one successful hop.");
			}

			this.hops = Collections.unmodifiableList(copy);
			this.duration = duration;
			this.seed = seed;
		}

		Vector3d getOrigin() {
			return this.origin;
		}

		List<LightningZapHop> getHops() {
			return this.hops;
		}

		int getDuration() {
			return this.duration;
		}

		int getSeed() {
			return this.seed;
		}

		/**
		 * Wire layout: hop count, duration, seed, origin, then per hop its endpoint, radius and
		 * success flag. decode reads it in the same order.
		 */
		public static void encode(LightningZapBatchS2CPacket message, PacketBuffer buffer) {
			StrictPacketValidator.requirePayload(message, "Lightning zap batch packet");
			buffer.func_150787_b(message.hops.size());
			buffer.func_150787_b(message.duration);
			buffer.writeInt(message.seed);
			buffer.writeDouble(message.origin.field_72450_a);
			buffer.writeDouble(message.origin.field_72448_b);
			buffer.writeDouble(message.origin.field_72449_c);
			for (LightningZapHop hop : message.hops) {
				buffer.writeDouble(hop.endpoint.field_72450_a);
				buffer.writeDouble(hop.endpoint.field_72448_b);
				buffer.writeDouble(hop.endpoint.field_72449_c);
				buffer.writeFloat(hop.targetRadius);
				buffer.writeBoolean(hop.successful);
			}
		}

		public static LightningZapBatchS2CPacket decode(PacketBuffer buffer) {
			// Validating the count before allocating caps the list at MAX_HOPS whatever the wire
			// value.
			int hopCount = requireHopCount(buffer.func_150792_a());
			int duration = buffer.func_150792_a();
			int seed = buffer.readInt();
			Vector3d origin = new Vector3d(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
			List<LightningZapHop> hops = new ArrayList<>(hopCount);
			for (int index = 0; index < hopCount; index++) {
				hops.add(new LightningZapHop(
						new Vector3d(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
						buffer.readFloat(),
						buffer.readBoolean()));
			}
			// The decoded packet goes through the full constructor checks, then trailing bytes are
			// rejected, so only a complete, valid payload is handed to the client.
			LightningZapBatchS2CPacket packet = new LightningZapBatchS2CPacket(
					origin, hops, duration, seed);
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Lightning zap batch packet");
			return packet;
		}

		/**
		 * Defers spawning the effect to the main thread via enqueueWork and runs it only on the
		 * client dist.
		 */
		public static void handle(LightningZapBatchS2CPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
					() -> () -> JutsuVisualBurstClient.spawnLightningZapBatch(message)));
			context.setPacketHandled(true);
		}

		/**
		 * Shared bound for encode-side and decode-side hop counts: 1 to MAX_HOPS.
		 */
		private static int requireHopCount(int count) {
			if (count < 1 || count > MAX_HOPS) {
				throw new IllegalArgumentException(
						"Lightning zap batch hop count must be 1-" + MAX_HOPS + ": " + count);
			}
			return count;
		}
	}

	/**
	 * Single lightning segment with two radii, a duration and a primary flag; used by
	 * spawnExternalZap rather than by the orb field.
	 */
	public static final class LightningZapS2CPacket {
		private final Vector3d from;
		private final Vector3d to;
		private final float chainRadius;
		private final float targetRadius;
		private final int duration;
		private final boolean primary;
		private final int seed;

		public LightningZapS2CPacket(Vector3d from, Vector3d to, float chainRadius, float targetRadius,
				int duration, boolean primary, int seed) {
			this.from = LightningZapVisualSafety.requirePacketVector(from, "origin");
			this.to = LightningZapVisualSafety.requirePacketVector(to, "endpoint");
			// Same 64-block segment limit as the batch packet.
			if (this.from.func_72436_e(this.to) > 4096.0D) {
				throw new IllegalArgumentException("Lightning zap endpoints exceed the bounded distance.");
			}
			this.chainRadius = LightningZapVisualSafety.requirePacketRadius(
					chainRadius, "chain radius");
			this.targetRadius = LightningZapVisualSafety.requirePacketRadius(
					targetRadius, "target radius");
			if (duration < 1 || duration > 20) {
				throw new IllegalArgumentException("Lightning zap duration must be 1-20 ticks: " + duration);
			}
			this.duration = duration;
			this.primary = primary;
			this.seed = seed;
		}

		/**
		 * Field order here must match the argument order read in decode.
		 */
		public static void encode(LightningZapS2CPacket message, PacketBuffer buffer) {
			StrictPacketValidator.requirePayload(message, "Lightning zap packet");
			buffer.writeDouble(message.from.field_72450_a);
			buffer.writeDouble(message.from.field_72448_b);
			buffer.writeDouble(message.from.field_72449_c);
			buffer.writeDouble(message.to.field_72450_a);
			buffer.writeDouble(message.to.field_72448_b);
			buffer.writeDouble(message.to.field_72449_c);
			buffer.writeFloat(message.chainRadius);
			buffer.writeFloat(message.targetRadius);
			buffer.func_150787_b(message.duration);
			buffer.writeBoolean(message.primary);
			buffer.writeInt(message.seed);
		}

		/**
		 * Reads arguments in declaration order and builds through the validating constructor, then
		 * rejects trailing bytes.
		 */
		public static LightningZapS2CPacket decode(PacketBuffer buffer) {
			LightningZapS2CPacket packet = new LightningZapS2CPacket(
					new Vector3d(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
					new Vector3d(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
					buffer.readFloat(),
					buffer.readFloat(),
					buffer.func_150792_a(),
					buffer.readBoolean(),
					buffer.readInt());
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Lightning zap packet");
			return packet;
		}

		/**
		 * Hands the decoded values to the client effect on the main thread, client dist only.
		 */
		public static void handle(LightningZapS2CPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
					() -> () -> LightningZapClientEffect.spawn(
							message.from,
							message.to,
							message.chainRadius,
							message.targetRadius,
							message.duration,
							message.primary,
							message.seed)));
			context.setPacketHandled(true);
		}
	}

	/**
	 * Immutable result of resolveOrb: the orb index, its world origin, and parallel lists where
	 * endpoints.get(i) is the center of targets.get(i).
	 */
	static final class ZapPlan {
		final int index;
		final Vector3d origin;
		final List<LivingEntity> targets;
		final List<Vector3d> endpoints;

		ZapPlan(int index, Vector3d origin, List<LivingEntity> targets, List<Vector3d> endpoints) {
			// Lists must pair up one to one and hold at most three entries, which fireOrb relies
			// on when it indexes both.
			if (targets.size() != endpoints.size() || targets.size() > MAX_CHAIN_JUMPS + 1) {
				throw new IllegalArgumentException(
						"A lightning chain requires matching bounded targets and endpoints.");
			}
			this.index = index;
			this.origin = origin;
			this.targets = Collections.unmodifiableList(new ArrayList<>(targets));
			this.endpoints = Collections.unmodifiableList(new ArrayList<>(endpoints));
		}
	}

	/**
	 * Uniform grid over candidate feet positions for nearest-target queries, so each search scans
	 * only nearby cells instead of every candidate.
	 */
	private static final class ZapCandidateIndex {
		/**
		 * Cells are as wide as the chain range, so a chain search covers a small fixed block of
		 * cells.
		 */
		private static final double CELL_SIZE = CHAIN_RANGE;
		/**
		 * 21 bits per axis; keys are exact within 2^21 cells (about 10.5 million blocks) per axis
		 * and wrap beyond that.
		 */
		private static final long CELL_MASK = (1L << 21) - 1L;

		private final Map<Long, List<IndexedTarget>> cells = new HashMap<>();

		/**
		 * Order records each candidate's position in the source list and breaks distance ties in
		 * findNearest.
		 */
		private ZapCandidateIndex(List<LivingEntity> targets) {
			for (int index = 0; index < targets.size(); index++) {
				LivingEntity target = targets.get(index);
				long key = cellKey(
						target.func_226277_ct_(),
						target.func_226278_cu_(),
						target.func_226281_cx_());
				this.cells.computeIfAbsent(key, ignored -> new ArrayList<>())
						.add(new IndexedTarget(target, index));
			}
		}

		/**
		 * Scans a cube of cells around the origin and returns the closest candidate within range
		 * that is not excluded, is in the field's world, still passes target rules and has area
		 * line of effect; returns null if none.
		 */
		private LivingEntity findNearest(LightningOrbFieldEntity field, LivingEntity owner,
				Vector3d origin, double range, LivingEntity[] excluded, int excludedCount) {
			int originX = MathHelper.func_76128_c(origin.field_72450_a / CELL_SIZE);
			int originY = MathHelper.func_76128_c(origin.field_72448_b / CELL_SIZE);
			int originZ = MathHelper.func_76128_c(origin.field_72449_c / CELL_SIZE);
			// The extra ring covers candidates whose feet lie in a neighbouring cell. Example:
			// range 10 gives ceil(10/5)+1 = 3, a 7x7x7 scan; range 5 gives 2, a 5x5x5 scan.
			int cellRadius = MathHelper.func_76143_f(range / CELL_SIZE) + 1;
			LivingEntity best = null;
			double bestDistance = Double.MAX_VALUE;
			int bestOrder = Integer.MAX_VALUE;
			for (int x = originX - cellRadius; x <= originX + cellRadius; x++) {
				for (int y = originY - cellRadius; y <= originY + cellRadius; y++) {
					for (int z = originZ - cellRadius; z <= originZ + cellRadius; z++) {
						List<IndexedTarget> targets = this.cells.get(cellKey(x, y, z));
						if (targets == null) {
							continue;
						}
						for (IndexedTarget indexed : targets) {
							LivingEntity target = indexed.target;
							// Validity is checked again here because a target hit by an earlier
							// hop may have died since the snapshot was taken.
							if (isExcluded(target, excluded, excludedCount)
									|| target.field_70170_p != field.field_70170_p
									|| !isValidTarget(owner, target)) {
								continue;
							}
							double distance = target.func_70092_e(
									origin.field_72450_a, origin.field_72448_b, origin.field_72449_c);
							// Distance runs from the origin to the target's position, squared
							// against range squared; equal distances favour the earlier candidate,
							// so results do not depend on map iteration order.
							if (distance <= range * range && (distance < bestDistance
									|| distance == bestDistance && indexed.order < bestOrder)
									&& JutsuRadialCombat.hasAreaLineOfEffect(
											field.field_70170_p, origin, target)) {
								best = target;
								bestDistance = distance;
								bestOrder = indexed.order;
							}
						}
					}
				}
			}
			return best;
		}

		/**
		 * Identity check over the first count slots of the exclusion array, which holds at most
		 * three entries.
		 */
		private static boolean isExcluded(LivingEntity target, LivingEntity[] excluded,
				int count) {
			for (int index = 0; index < count; index++) {
				if (excluded[index] == target) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Floors each coordinate divided by cell size before packing, so negative coordinates fall
		 * into the correct cell.
		 */
		private static long cellKey(double x, double y, double z) {
			return cellKey(
					MathHelper.func_76128_c(x / CELL_SIZE),
					MathHelper.func_76128_c(y / CELL_SIZE),
					MathHelper.func_76128_c(z / CELL_SIZE));
		}

		/**
		 * Masking keeps the low 21 bits of each two's-complement index, so -1 becomes 2^21 - 1 and
		 * stays apart from positive indices in range.
		 */
		private static long cellKey(int x, int y, int z) {
			return ((x & CELL_MASK) << 42)
					| ((y & CELL_MASK) << 21)
					| (z & CELL_MASK);
		}
	}

	/**
	 * Pairs a candidate with its insertion order, which serves as the tie-breaker.
	 */
	private static final class IndexedTarget {
		private final LivingEntity target;
		private final int order;

		private IndexedTarget(LivingEntity target, int order) {
			this.target = target;
			this.order = order;
		}
	}

	/**
	 * Requires a non-null owner in a server world that is still alive; anything else throws with
	 * the source label in the message.
	 */
	static LivingEntity requireEntityOwner(LivingEntity owner, String source) {
		if (owner == null) {
			throw new IllegalArgumentException(source + " requires a jutsu owner.");
		}
		if (owner.field_70170_p == null || owner.field_70170_p.field_72995_K) {
			throw new IllegalStateException(source + " requires a server-side jutsu owner.");
		}
		if (!owner.func_70089_S()) {
			throw new IllegalStateException(source + " requires a live jutsu owner.");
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
	 * Finds a live owner by UUID through the lifecycle helper when on a server; otherwise, or on a
	 * miss, falls back to the entity id, accepted only if its UUID matches.
	 */
	static LivingEntity resolveOwnerLiving(World world, int ownerId, UUID ownerUuid) {
		if (ownerUuid == null) {
			return null;
		}
		// Client worlds skip the UUID lookup and rely on the synced id alone.
		if (world instanceof ServerWorld) {
			LivingEntity byUuid = JutsuOwnerLifecycle.findLiveLivingOwner((ServerWorld) world, ownerUuid);
			if (byUuid != null) {
				return byUuid;
			}
		}

		// A negative id or a null world skips the id lookup, and the null UUID then fails the
		// equals check.
		Entity byId = world != null && ownerId >= 0 ? world.func_73045_a(ownerId) : null;
		return ownerUuid.equals(byId == null ? null : byId.func_110124_au())
				? JutsuOwnerLifecycle.getLiveLivingOwner(world, byId) : null;
	}

	/**
	 * Returns null when the compound is null or has no Owner UUID.
	 */
	static UUID readOptionalOwnerUuid(CompoundNBT compound) {
		return compound != null && compound.func_186855_b("Owner")
				? compound.func_186857_a("Owner") : null;
	}

	/**
	 * Range validators share one style: they return the value unchanged or throw
	 * IllegalStateException naming the source.
	 */
	static int requireOwnerId(int ownerId, String source) {
		if (ownerId < 0) {
			throw new IllegalStateException(
					"Invalid Lightning Ball field owner id from " + source + ": " + ownerId);
		}
		return ownerId;
	}

	/**
	 * Valid orb counts are 1 to 12, within the width of the spent mask and the fade array.
	 */
	static int requireOrbCount(int count, String source) {
		if (count < 1 || count > MAX_ORB_COUNT) {
			throw new IllegalStateException(
					"Invalid Lightning Ball field orb count from " + source + ": " + count);
		}
		return count;
	}

	/**
	 * Only a lower bound of 20 ticks is enforced.
	 */
	static int requireDurationTicks(int duration, String source) {
		if (duration < 20) {
			throw new IllegalStateException(
					"Invalid Lightning Ball field duration from " + source + ": " + duration);
		}
		return duration;
	}

	/**
	 * -1 means no orb has zapped yet; otherwise a valid orb index below MAX_ORB_COUNT.
	 */
	static int requireLastZapOrb(int orb, String source) {
		if (orb < -1 || orb >= MAX_ORB_COUNT) {
			throw new IllegalStateException(
					"Invalid Lightning Ball last zap orb from " + source + ": " + orb);
		}
		return orb;
	}

	/**
	 * Only bits 0 to 11 may be set, so the mask is below 4096 and never negative.
	 */
	static int requireSpentMask(int mask, String source) {
		if (mask < 0 || mask >= (1 << MAX_ORB_COUNT)) {
			throw new IllegalStateException(
					"Invalid Lightning Ball spent orb mask from " + source + ": " + mask);
		}
		return mask;
	}

	/**
	 * True on the first armed tick and every FIRE_INTERVAL_TICKS after it. Example: tick 20 gives
	 * (20 - 8) mod 12 = 0, so it fires; tick 7 is before arming.
	 */
	public static boolean isFireTick(int ticksExisted) {
		return ticksExisted >= ARMING_TICKS && Math.floorMod(ticksExisted - ARMING_TICKS, FIRE_INTERVAL_TICKS) == 0;
	}

	/**
	 * Every slot starts at Integer.MAX_VALUE, the "not spent" marker that onDataChanged and
	 * getOrbPresence test for.
	 */
	private static int[] newSpentAges() {
		int[] ages = new int[MAX_ORB_COUNT];
		Arrays.fill(ages, Integer.MAX_VALUE);
		return ages;
	}

	/**
	 * -20 is the default "never zapped" value; any real zap tick is zero or more.
	 */
	static int requireLastZapTick(int tick, String source) {
		if (tick < -20) {
			throw new IllegalStateException(
					"Invalid Lightning Ball last zap tick from " + source + ": " + tick);
		}
		return tick;
	}

	/**
	 * Throws if the key is missing or not numeric, instead of letting the getter quietly return
	 * zero.
	 */
	static int readRequiredInt(CompoundNBT compound, String key) {
		if (!compound.func_150297_b(key, TAG_ANY_NUMERIC)) {
			throw new IllegalStateException(
					"Lightning Ball field saved data is missing numeric " + key + ".");
		}
		return compound.func_74762_e(key);
	}

	/**
	 * Field center sits at 62% of the owner's height above its feet; for a height of 1.8 that is
	 * about 1.12.
	 */
	public static Vector3d getOwnerFieldCenter(LivingEntity owner) {
		return owner.func_213303_ch().func_72441_c(0.0D, owner.func_213302_cg() * 0.62D, 0.0D);
	}

	/**
	 * Chain endpoints aim at 56% of the target's height, just below the matching point on the
	 * owner.
	 */
	public static Vector3d getTargetCenter(LivingEntity target) {
		return target.func_213303_ch().func_72441_c(0.0D, target.func_213302_cg() * 0.56D, 0.0D);
	}

	/**
	 * Rejects null, dead, the owner itself and flagged entities, then defers to collision and
	 * player checks. A null owner is allowed and skips the owner's relation and party checks.
	 */
	public static boolean isValidTarget(Entity owner, LivingEntity target) {
		if (target == null || !target.func_70089_S() || target == owner || target.func_175149_v()) {
			return false;
		}
		if (JutsuCollisionRules.shouldSkipDirectTarget(owner, target)) {
			return false;
		}
		if (target instanceof PlayerEntity && ((PlayerEntity) target).func_175149_v()) {
			return false;
		}
		// The NPC friendly-fire check runs even with a null owner, receiving null as its first
		// argument.
		return (owner == null || !owner.func_184191_r(target))
				&& (owner == null || !ShinobiPartyRelations.shouldBlockVillagePvpProtectionAndNotify(owner, target))
				&& !ShinobiNpcFriendlyFireSystem.shouldBlockNpcInteraction(owner, target);
	}
}
