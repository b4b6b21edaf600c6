/*
 * Runs a lightning field that follows a living owner, fires chain zaps from orbiting orbs at
 * nearby valid targets, and removes itself when the owner is gone or its lifetime ends. spawn
 * configures the entity on the server. Synced entity data carries orb count, duration, seed and
 * last-zap state to clients, which compute orb positions with the same deterministic offset
 * function. Each server tick the field re-centres on the owner and prunes its hit memory. Orbs due
 * to fire share one spatial index of candidates, and each shot walks a chain of up to three
 * targets. Zap visuals go out as a validated packet, either to a single private viewer or to
 * players within 96 blocks.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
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
import net.mcreator.iceeramen.systems.missions.ShinobiNpcFriendlyFireSystem;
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
import net.minecraftforge.fml.network.NetworkEvent;
import net.minecraftforge.fml.network.NetworkHooks;
import net.minecraftforge.fml.network.PacketDistributor;

@IceeramenModElements.ModElement.Tag
public class LightningBallFieldEntities extends IceeramenModElements.ModElement {
	/**
	 * Default orb count used by spawn and as the synced default. It must stay within
	 * 1..MAX_ORB_COUNT or requireOrbCount throws.
	 */
	public static final int ORB_COUNT = 7;
	/**
	 * Default lifetime in ticks. requireDurationTicks rejects anything below a fifth of this,
	 * which is 20 ticks.
	 */
	public static final int DURATION_TICKS = 100;
	/**
	 * No orb fires until the field's age reaches this many ticks.
	 */
	public static final int ARMING_TICKS = 8;
	/**
	 * Maximum distance from an orb to its first target. Candidate collection searches a box
	 * inflated by 2.5 times this, which is 25 blocks.
	 */
	public static final double ZAP_RANGE = 10.0D;
	/**
	 * Maximum hop distance from one struck target to the next in a chain.
	 */
	public static final double CHAIN_RANGE = 5.0D;
	/**
	 * Hops allowed after the first target, so one shot strikes at most three entities. It also
	 * sizes the per-shot exclusion array.
	 */
	public static final int MAX_CHAIN_JUMPS = 2;
	/**
	 * A target damaged by this field takes no more damage from it until this many ticks have
	 * passed. The hit record is dropped once it is more than three times this old.
	 */
	public static final int TARGET_REHIT_GRACE_TICKS = 4;
	/**
	 * Damage for the first target of a shot. CHAIN_ZAP_DAMAGE applies to every later hop.
	 */
	public static final float PRIMARY_ZAP_DAMAGE = 1.35F;
	public static final float CHAIN_ZAP_DAMAGE = 0.85F;
	/**
	 * Duration and amplifier passed to StatusController.applyMovementSlow on every successful zap.
	 */
	public static final int SLOWNESS_TICKS = 32;
	public static final int SLOWNESS_AMPLIFIER = 1;
	/**
	 * Upper bound for the orb count, and the exclusive upper bound for the last-zap orb index.
	 */
	private static final int MAX_ORB_COUNT = 12;
	/**
	 * Type id passed to the compound's tag-type check so that any numeric NBT tag is accepted for
	 * a required int.
	 */
	private static final int TAG_ANY_NUMERIC = 99;
	private static final double TWO_PI = Math.PI * 2.0D;
	/**
	 * Entity type for the field: a 0.25 by 0.25 box, tracking range 96, update interval 10 and no
	 * velocity updates. Clients build it through the packet constructor.
	 */
	public static final EntityType<LightningOrbFieldEntity> LIGHTNING_ORB_FIELD = (EntityType) EntityType.Builder
			.<LightningOrbFieldEntity>func_220322_a(LightningOrbFieldEntity::new, EntityClassification.MISC)
			.setShouldReceiveVelocityUpdates(false).setTrackingRange(96).setUpdateInterval(10)
			.setCustomClientFactory(LightningOrbFieldEntity::new).func_220321_a(0.25f, 0.25f)
			.func_206830_a("lightning_orb_field").setRegistryName("lightning_orb_field");

	/**
	 * Registers the zap packet under message id 93 with its encode, decode and handle methods. On
	 * the client only, it also registers the renderer's model handler.
	 */
	public LightningBallFieldEntities(IceeramenModElements instance) {
		super(instance, 2400);
		this.elements.addNetworkMessage(93, LightningZapS2CPacket.class, LightningZapS2CPacket::encode, LightningZapS2CPacket::decode,
				LightningZapS2CPacket::handle);
		// DistExecutor keeps the renderer classes from being touched on a dedicated server.
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> registerClientRenderers());
	}

	private static void registerClientRenderers() {
		FMLJavaModLoadingContext.get().getModEventBus().register(new LightningBallFieldRenderer.ModelRegisterHandler());
	}

	@Override
	public void initElements() {
		// Registration goes through a supplier that returns the static entity type.
		this.elements.entities.add((Supplier<EntityType<?>>) () -> LIGHTNING_ORB_FIELD);
	}

	/**
	 * Throws unless the world is non-null and server-side and the owner is live, server-side and
	 * in that same world. It then configures the field with the default orb count and duration,
	 * adds it to the world and returns it.
	 */
	public static LightningOrbFieldEntity spawn(World world, LivingEntity owner, int visualSeed) {
		if (world == null)
			throw new IllegalArgumentException("Lightning Ball field spawn requires a world.");
		if (world.field_72995_K)
			throw new IllegalStateException("Lightning Ball field spawn requires server-side execution.");
		LivingEntity requiredOwner = requireEntityOwner(owner, "Lightning Ball field spawn");
		if (requiredOwner.field_70170_p != world)
			throw new IllegalStateException("Lightning Ball field spawn requires the owner and field world to match.");
		LightningOrbFieldEntity field = new LightningOrbFieldEntity(LIGHTNING_ORB_FIELD, world);
		field.configure(requiredOwner, ORB_COUNT, DURATION_TICKS, visualSeed);
		world.func_217376_c(field);
		return field;
	}

	/**
	 * Deterministic for a given index, count, age and seed, so server firing positions and client
	 * rendering agree at the same age. Slots are spread evenly round the circle, each with up to
	 * 0.54 rad of phase jitter. Angular speed is 0.034..0.052 rad per tick, radius is 2.65..4.03
	 * plus a sine wobble of ±0.18, and height is -0.32..1.60 plus a bob of ±0.18. The z axis adds
	 * a further ±0.22 bend, so each orbit is slightly elliptical.
	 */
	public static Vector3d getOrbOffset(int index, int orbCount, float aliveTicks, int visualSeed) {
		int requiredOrbCount = requireOrbCount(orbCount, "orb offset");
		// floorMod wraps any index, including negative ones, into range. For example, index 9 with
		// 7 orbs lands in slot 2, giving baseT 2/7.
		double baseT = Math.floorMod(index, requiredOrbCount) / (double) requiredOrbCount;
		double phase = (baseT * TWO_PI) + (random01(visualSeed, index, 1.0D) * 0.54D);
		double angleSpeed = 0.034D + (random01(visualSeed, index, 2.0D) * 0.018D);
		double angle = phase + (aliveTicks * angleSpeed);
		double radius = 2.65D + (random01(visualSeed, index, 3.0D) * 1.38D) + (Math.sin((aliveTicks * 0.053D) + index) * 0.18D);
		double height = -0.32D + (random01(visualSeed, index, 4.0D) * 1.92D);
		double bob = Math
				.sin((aliveTicks * (0.13D + (random01(visualSeed, index, 5.0D) * 0.04D))) + (random01(visualSeed, index, 6.0D) * TWO_PI))
				* 0.18D;
		double radiusBend = Math.sin((aliveTicks * 0.037D) + (random01(visualSeed, index, 7.0D) * TWO_PI)) * 0.22D;
		return new Vector3d(Math.cos(angle) * radius, height + bob, Math.sin(angle) * (radius + radiusBend));
	}

	// Deterministic pseudo-random value in [0, 1) derived from seed, index and salt.
	public static double random01(int seed, int index, double salt) {
		// Takes the fractional part of a scaled sine. getOrbOffset uses salts 1 to 7 to get
		// independent values for the same orb.
		double value = Math.sin((seed * 12.9898D) + (index * 78.233D) + (salt * 37.719D)) * 43758.5453D;
		return value - Math.floor(value);
	}

	/**
	 * Server-authoritative field entity. Configuration lives in synced data parameters, while
	 * owner identity and per-target hit timing live in plain fields. It ignores gravity and block
	 * collision and cannot be collided with or pushed.
	 */
	public static class LightningOrbFieldEntity extends Entity implements IEntityAdditionalSpawnData, ElementalJutsuEntity {
		/**
		 * Each parameter is registered with its default in func_70088_a and read back through the
		 * validating getters.
		 */
		private static final DataParameter<Integer> OWNER_ID = EntityDataManager.func_187226_a(LightningOrbFieldEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> ORBS = EntityDataManager.func_187226_a(LightningOrbFieldEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> DURATION = EntityDataManager.func_187226_a(LightningOrbFieldEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> VISUAL_SEED = EntityDataManager.func_187226_a(LightningOrbFieldEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> LAST_ZAP_ORB = EntityDataManager.func_187226_a(LightningOrbFieldEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> LAST_ZAP_TICK = EntityDataManager.func_187226_a(LightningOrbFieldEntity.class, DataSerializers.field_187192_b);

		/**
		 * The UUID identifies the owner. ownerId is a cached entity id, -1 until configured, and
		 * is refreshed whenever the owner is resolved.
		 */
		private UUID ownerUuid;
		private int ownerId = -1;
		/**
		 * Maps each target UUID to the field age at which this field last damaged it. It lives
		 * only on the server and is not saved.
		 */
		private final Map<UUID, Integer> recentHits = new HashMap<>();

		/**
		 * Client factory constructor. The packet argument is not read here, because the real state
		 * arrives through readSpawnData.
		 */
		public LightningOrbFieldEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(LIGHTNING_ORB_FIELD, world);
		}

		public LightningOrbFieldEntity(EntityType<? extends LightningOrbFieldEntity> type, World world) {
			super((EntityType) type, world);
			// Turns off block collision and gravity and skips frustum culling for this entity.
			this.field_70145_X = true;
			this.field_70158_ak = true;
			this.func_189654_d(true);
		}

		/**
		 * Validates the owner and stores its id and UUID. It writes the orb count and duration
		 * through the range checks, so a bad value throws before the field is added. It resets the
		 * last zap to orb -1 at tick -20 and places the field at the owner's field centre.
		 */
		public void configure(LivingEntity owner, int orbCount, int duration, int visualSeed) {
			LivingEntity requiredOwner = requireEntityOwner(owner, "Lightning Ball field configuration");
			this.ownerId = requiredOwner.func_145782_y();
			this.ownerUuid = requiredOwner.func_110124_au();
			this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
			this.field_70180_af.func_187227_b(ORBS, requireOrbCount(orbCount, "configuration"));
			this.field_70180_af.func_187227_b(DURATION, requireDurationTicks(duration, "configuration"));
			this.field_70180_af.func_187227_b(VISUAL_SEED, visualSeed);
			this.field_70180_af.func_187227_b(LAST_ZAP_ORB, -1);
			this.field_70180_af.func_187227_b(LAST_ZAP_TICK, -20);
			Vector3d center = getOwnerFieldCenter(requiredOwner);
			this.func_70107_b(center.field_72450_a, center.field_72448_b, center.field_72449_c);
		}

		@Override
		protected void func_70088_a() {
			this.field_70180_af.func_187214_a(OWNER_ID, -1);
			this.field_70180_af.func_187214_a(ORBS, ORB_COUNT);
			this.field_70180_af.func_187214_a(DURATION, DURATION_TICKS);
			this.field_70180_af.func_187214_a(VISUAL_SEED, 1);
			this.field_70180_af.func_187214_a(LAST_ZAP_ORB, -1);
			this.field_70180_af.func_187214_a(LAST_ZAP_TICK, -20);
		}

		@Override
		public void func_70071_h_() {
			super.func_70071_h_();
			this.field_70145_X = true;
			this.func_189654_d(true);
			this.field_70143_R = 0.0F;

			if (this.field_70170_p.field_72995_K)
				return;

			LivingEntity owner = this.getOwnerLiving();
			// The field dissipates when the owner cannot be resolved, is dead, or the age has
			// reached the synced duration.
			if (owner == null || !owner.func_70089_S() || this.field_70173_aa >= this.getDurationTicks()) {
				dissipate();
				return;
			}

			// Following first means orb positions for this tick are measured from the owner's
			// current centre. Pruning first means the grace checks see a trimmed map.
			followOwner(owner);
			pruneRecentHits();

			// The candidate index is built at most once per tick and only if some orb is due to
			// fire. All orbs firing that tick share it.
			if (this.field_70173_aa >= ARMING_TICKS) {
				int orbCount = this.getOrbCount();
				ZapCandidateIndex zapCandidates = null;
				for (int i = 0; i < orbCount; i++) {
					if (!shouldOrbFire(i))
						continue;
					if (zapCandidates == null)
						zapCandidates = collectZapCandidates(owner);
					fireOrb(owner, i, zapCandidates);
				}
			}

			// Every 18 ticks an ambient sound plays at the field. It goes only to the private
			// viewer when one exists, and to the world unless the field counts as a private
			// source, in which case nothing is played.
			if (this.field_70173_aa % 18 == 0) {
				Vector3d center = this.func_213303_ch();
				float pitch = 1.76F + this.field_70146_Z.nextFloat() * 0.08F;
				ServerPlayerEntity privateViewer = ClanMissionSystem.getItachiNightPrivateViewerForSource(this);
				if (privateViewer != null) {
					privateViewer.field_71135_a.func_147359_a(new SPlaySoundEffectPacket(SoundEvents.field_206939_L, SoundCategory.PLAYERS,
							center.field_72450_a, center.field_72448_b, center.field_72449_c, 0.04F, pitch));
				} else if (!ClanMissionSystem.isItachiNightPrivateSource(this)) {
					this.field_70170_p.func_184148_a(null, center.field_72450_a, center.field_72448_b, center.field_72449_c,
							SoundEvents.field_206939_L, SoundCategory.PLAYERS, 0.04F, pitch);
				}
			}
		}

		/**
		 * Zeroes motion and teleports to the owner's field centre, so the field never drifts
		 * between ticks.
		 */
		private void followOwner(LivingEntity owner) {
			Vector3d target = getOwnerFieldCenter(owner);
			this.func_213317_d(Vector3d.field_186680_a);
			this.func_70107_b(target.field_72450_a, target.field_72448_b, target.field_72449_c);
		}

		/**
		 * Each orb gets a cooldown of 8..14 ticks and a phase offset. For example, with seed 1 and
		 * index 0 the cooldown is 8 + 1 = 9 and the offset is 1, so the orb fires when (age + 1) %
		 * 9 == 0, at ages 8, 17, 26 and so on.
		 */
		private boolean shouldOrbFire(int index) {
			int cooldown = 8 + Math.floorMod(this.getVisualSeed() + index * 5, 7);
			int offset = Math.floorMod((index * 3) + this.getVisualSeed(), cooldown);
			return Math.floorMod(this.field_70173_aa + offset, cooldown) == 0;
		}

		/**
		 * The broad phase keeps only targets that pass isValidTarget and that the mission system
		 * allows this field to affect. Range and line of sight are checked later in findNearest.
		 */
		private ZapCandidateIndex collectZapCandidates(LivingEntity owner) {
			double searchRange = ZAP_RANGE * 2.5D;
			return new ZapCandidateIndex(this.field_70170_p.func_175647_a(LivingEntity.class, this.func_174813_aQ().func_186662_g(searchRange),
					candidate -> isValidTarget(owner, candidate) && ClanMissionSystem.canAffect(this, candidate)));
		}

		/**
		 * The orb position uses partial tick 0, so on the server it is the field's current
		 * position plus the offset. The cache holds every target struck in this shot, so a chain
		 * never revisits one. The last-zap data is updated only when a first target exists.
		 */
		private void fireOrb(LivingEntity owner, int orbIndex, ZapCandidateIndex zapCandidates) {
			Vector3d orb = getOrbWorldPosition(orbIndex, 0.0F);
			LivingEntity[] hitEntityCache = new LivingEntity[MAX_CHAIN_JUMPS + 1];
			LivingEntity first = zapCandidates.findNearest(this, owner, orb, ZAP_RANGE, hitEntityCache, 0);
			if (first == null)
				return;

			this.field_70180_af.func_187227_b(LAST_ZAP_ORB, orbIndex);
			this.field_70180_af.func_187227_b(LAST_ZAP_TICK, this.field_70173_aa);

			Vector3d from = orb;
			LivingEntity target = first;
			// The shot's visual seed mixes the field seed, orb index and age, and each hop further
			// XORs in jump * 331.
			int visualSeed = this.getVisualSeed() ^ (orbIndex * 92821) ^ (this.field_70173_aa * 31);
			for (int jump = 0; jump <= MAX_CHAIN_JUMPS && target != null; jump++) {
				hitEntityCache[jump] = target;
				// The chain continues even when applyZap skips damage because of the grace period,
				// so visuals and later hops still happen.
				Vector3d to = getTargetCenter(target);
				float damage = jump == 0 ? PRIMARY_ZAP_DAMAGE : CHAIN_ZAP_DAMAGE;
				applyZap(owner, target, from, damage, jump);
				spawnZapVisuals(from, to, visualSeed ^ (jump * 331), jump == 0, target);
				// The next hop searches from the centre of the target just struck.
				from = to;
				target = zapCandidates.findNearest(this, owner, from, CHAIN_RANGE, hitEntityCache, jump + 1);
			}
		}

		/**
		 * Skips targets still inside the rehit grace window. The invulnerability timer is cleared
		 * so rapid zaps register, and it is restored if the damage is refused. On success, motion
		 * is rebuilt from the pre-damage value plus a small horizontal push away from the source:
		 * 0.055 for the first target, 0.032 for chain hops, with 0.018 upward. Only after that are
		 * the slow applied and the hit time recorded.
		 */
		private void applyZap(LivingEntity owner, LivingEntity target, Vector3d sourcePoint, float damage, int jump) {
			if (target == null || !canHitTargetNow(target))
				return;
			DamageSource damageSource = ElementalJutsuDamage.lightningBall(owner);
			int previousHitTime = target.field_70172_ad;
			Vector3d previousMotion = target.func_213322_ci();
			target.field_70172_ad = 0;
			boolean damaged = target.func_70097_a(damageSource, damage);
			if (!damaged) {
				target.field_70172_ad = previousHitTime;
				return;
			}
			Vector3d pressure = target.func_213303_ch().func_178788_d(sourcePoint);
			pressure = new Vector3d(pressure.field_72450_a, 0.0D, pressure.field_72449_c);
			// If the target is almost straight above or below the source, the horizontal vector
			// cannot be normalised, so only the pre-damage motion is restored.
			if (pressure.func_189985_c() > 0.00001D) {
				pressure = pressure.func_72432_b().func_186678_a(jump == 0 ? 0.055D : 0.032D);
				target.func_213317_d(previousMotion.func_72441_c(pressure.field_72450_a, 0.018D, pressure.field_72449_c));
				// Flags the changed velocity for sending to clients.
				target.field_70133_I = true;
			} else {
				target.func_213317_d(previousMotion);
			}
			StatusController.applyMovementSlow(target, SLOWNESS_TICKS, SLOWNESS_AMPLIFIER, "lightning_release_lightning_ball");
			this.recentHits.put(target.func_110124_au(), this.field_70173_aa);
		}

		/**
		 * Primary beams use a larger radius and louder, lower-pitched impact sounds than chain
		 * beams. The target radius comes from the target's width. Either path sends the same set:
		 * a zap packet lasting 10 ticks, an impact sound at the origin, a lightning sound at the
		 * endpoint and a visual burst at the endpoint.
		 */
		private void spawnZapVisuals(Vector3d from, Vector3d to, int seed, boolean primary, LivingEntity target) {
			if (this.field_70170_p instanceof ServerWorld && from != null && to != null) {
				ServerWorld serverWorld = (ServerWorld) this.field_70170_p;
				float radius = primary ? 1.0F : 0.72F;
				float targetRadius = target == null ? 0.9F
						: LightningZapVisualSafety.targetRadiusForWidth(target.func_213311_cf());
				float impactVolume = primary ? 0.165F : 0.11F;
				float impactPitch = primary ? 1.82F : 1.96F;
				float lightningVolume = primary ? 0.09F : 0.06F;
				float lightningPitch = 1.92F + this.field_70146_Z.nextFloat() * 0.12F;
				// Falls back to straight up when the origin and endpoint coincide.
				Vector3d direction = WindReleaseCastHelper.safeNormalize(to.func_178788_d(from), new Vector3d(0.0D, 1.0D, 0.0D));
				ServerPlayerEntity privateViewer = ClanMissionSystem.getItachiNightPrivateViewerForSource(this);
				if (privateViewer != null) {
					sendZapTo(privateViewer, from, to, radius, targetRadius, 10, primary, seed);
					privateViewer.field_71135_a.func_147359_a(new SPlaySoundEffectPacket(SoundEvents.field_187752_dd, SoundCategory.PLAYERS,
							from.field_72450_a, from.field_72448_b, from.field_72449_c, impactVolume, impactPitch));
					privateViewer.field_71135_a.func_147359_a(new SPlaySoundEffectPacket(SoundEvents.field_206940_M, SoundCategory.PLAYERS,
							to.field_72450_a, to.field_72448_b, to.field_72449_c, lightningVolume, lightningPitch));
					JutsuVisualBurstNetwork.sendTo(privateViewer, 20, to, direction,
							primary ? 1.0F : 0.72F, primary ? 0 : 1, seed);
				} else if (!ClanMissionSystem.isItachiNightPrivateSource(this)) {
					sendZap(serverWorld, from, to, radius, targetRadius, 10, primary, seed);
					serverWorld.func_184148_a(null, from.field_72450_a, from.field_72448_b, from.field_72449_c, SoundEvents.field_187752_dd,
							SoundCategory.PLAYERS, impactVolume, impactPitch);
					serverWorld.func_184148_a(null, to.field_72450_a, to.field_72448_b, to.field_72449_c, SoundEvents.field_206940_M,
							SoundCategory.PLAYERS, lightningVolume, lightningPitch);
					JutsuVisualBurstNetwork.send(serverWorld, 20, to, direction,
							primary ? 1.0F : 0.72F, primary ? 0 : 1, seed, 96.0D);
				}
			}
		}

		/**
		 * Casts a block-collider ray that ignores fluids. It counts as clear when the ray misses,
		 * or when the hit lies within 1.2 blocks (1.44 squared) of the endpoint, so a target
		 * standing against a wall is not blocked by that wall.
		 */
		private boolean hasLineOfSight(Entity owner, Vector3d from, Vector3d to) {
			BlockRayTraceResult result = this.field_70170_p
					.func_217299_a(new RayTraceContext(from, to, RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE,
							owner == null ? this : owner));
			return result == null || result.func_216346_c() == RayTraceResult.Type.MISS
					|| result.func_216347_e().func_72436_e(to) <= 1.44D;
		}

		/**
		 * A hit recorded at age 10 blocks further damage until age 14. A target with no record can
		 * always be hit.
		 */
		private boolean canHitTargetNow(LivingEntity target) {
			Integer last = this.recentHits.get(target.func_110124_au());
			return last == null || this.field_70173_aa - last >= TARGET_REHIT_GRACE_TICKS;
		}

		/**
		 * Runs only every 4 ticks and drops entries more than 12 ticks old, well past the grace
		 * window.
		 */
		private void pruneRecentHits() {
			if (Math.floorMod(this.field_70173_aa, TARGET_REHIT_GRACE_TICKS) != 0)
				return;
			this.recentHits.entrySet().removeIf(entry -> this.field_70173_aa - entry.getValue() > TARGET_REHIT_GRACE_TICKS * 3);
		}

		/**
		 * On the server, sends a final burst and sound at the field centre, using the same
		 * private-viewer rule as zaps. The entity is then removed.
		 */
		private void dissipate() {
			if (!this.field_70170_p.field_72995_K) {
				Vector3d center = this.func_213303_ch();
				ServerWorld serverWorld = (ServerWorld) this.field_70170_p;
				int visualSeed = this.getVisualSeed() ^ this.field_70173_aa;
				ServerPlayerEntity privateViewer = ClanMissionSystem.getItachiNightPrivateViewerForSource(this);
				if (privateViewer != null) {
					JutsuVisualBurstNetwork.sendTo(privateViewer, 21, center,
							new Vector3d(0.0D, 1.0D, 0.0D), 0.55F, 0, visualSeed);
					privateViewer.field_71135_a.func_147359_a(new SPlaySoundEffectPacket(SoundEvents.field_206940_M, SoundCategory.PLAYERS,
							center.field_72450_a, center.field_72448_b, center.field_72449_c, 0.14F, 1.68F));
				} else if (!ClanMissionSystem.isItachiNightPrivateSource(this)) {
					JutsuVisualBurstNetwork.send(serverWorld, 21, center,
							new Vector3d(0.0D, 1.0D, 0.0D), 0.55F, 0, visualSeed, 96.0D);
					this.field_70170_p.func_184148_a(null, center.field_72450_a, center.field_72448_b, center.field_72449_c,
							SoundEvents.field_206940_M, SoundCategory.PLAYERS, 0.14F, 1.68F);
				}
			}
			this.func_70106_y();
		}

		/**
		 * Also runs on the client through getClientOwnerAnchorOffset. Whenever the owner resolves,
		 * it keeps the cached id and the synced OWNER_ID pointing at that entity.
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
		 * Each getter revalidates its synced value and throws on an out-of-range one. The visual
		 * seed accepts any int.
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
		 * Age including the partial tick, for smooth client animation.
		 */
		public float getAge(float partialTicks) {
			return this.field_70173_aa + partialTicks;
		}

		/**
		 * Lifetime fraction clamped to 0..1. For example, age 50 of 100 gives 0.5.
		 */
		public float getLifeProgress(float partialTicks) {
			return MathHelper.func_76131_a(this.getAge(partialTicks) / this.getDurationTicks(), 0.0F, 1.0F);
		}

		/**
		 * The client interpolates between the previous and current positions, while the server
		 * uses the current position directly.
		 */
		public Vector3d getOrbWorldPosition(int index, float partialTicks) {
			Vector3d base = this.field_70170_p.field_72995_K ? this.getInterpolatedPosition(partialTicks) : this.func_213303_ch();
			return base.func_178787_e(this.getOrbLocalPosition(index, partialTicks));
		}

		public Vector3d getOrbLocalPosition(int index, float partialTicks) {
			return getOrbOffset(index, this.getOrbCount(), this.getAge(partialTicks), this.getVisualSeed());
		}

		private Vector3d getInterpolatedPosition(float partialTicks) {
			double x = MathHelper.func_219803_d(partialTicks, this.field_70142_S, this.func_226277_ct_());
			double y = MathHelper.func_219803_d(partialTicks, this.field_70137_T, this.func_226278_cu_());
			double z = MathHelper.func_219803_d(partialTicks, this.field_70136_U, this.func_226281_cx_());
			return new Vector3d(x, y, z);
		}

		/**
		 * Returns the vector from the field's interpolated position to the owner's interpolated
		 * field centre. It is zero on the server or when there is no live owner.
		 */
		public Vector3d getClientOwnerAnchorOffset(float partialTicks) {
			if (!this.field_70170_p.field_72995_K)
				return Vector3d.field_186680_a;
			LivingEntity owner = this.getOwnerLiving();
			if (owner == null || !owner.func_70089_S())
				return Vector3d.field_186680_a;
			Vector3d ownerCenter = getInterpolatedOwnerFieldCenter(owner, partialTicks);
			return ownerCenter.func_178788_d(this.getInterpolatedPosition(partialTicks));
		}

		private static Vector3d getInterpolatedOwnerFieldCenter(LivingEntity owner, float partialTicks) {
			double x = MathHelper.func_219803_d(partialTicks, owner.field_70142_S, owner.func_226277_ct_());
			// Uses the same 0.62 height fraction as getOwnerFieldCenter.
			double y = MathHelper.func_219803_d(partialTicks, owner.field_70137_T, owner.func_226278_cu_()) + (owner.func_213302_cg() * 0.62D);
			double z = MathHelper.func_219803_d(partialTicks, owner.field_70136_U, owner.func_226281_cx_());
			return new Vector3d(x, y, z);
		}

		public ElementalJutsuEntity.Element getJutsuElement() {
			return ElementalJutsuEntity.Element.LIGHTNING;
		}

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
		 * The render box is inflated by 14 blocks around the small hitbox, which takes in the
		 * orbits that extend a few blocks out.
		 */
		@Override
		public AxisAlignedBB func_184177_bl() {
			return this.func_174813_aQ().func_186662_g(14.0D);
		}

		/**
		 * Compares a squared distance, so the field renders within 160 blocks.
		 */
		@Override
		public boolean func_70112_a(double distance) {
			double range = 160.0D;
			return distance < range * range;
		}

		/**
		 * The Forge spawning packet makes writeSpawnData and readSpawnData run.
		 */
		@Override
		public IPacket<?> func_213297_N() {
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		/**
		 * The field order must match readSpawnData exactly: varint owner id, a true marker, the
		 * UUID, then varints for orb count, duration, seed, last orb and last tick. It throws if
		 * the owner was never configured.
		 */
		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			UUID owner = requireOwnerUuid(this.ownerUuid, "Lightning Ball field spawn data");
			buffer.func_150787_b(requireOwnerId(this.ownerId, "spawn write"));
			buffer.writeBoolean(true);
			buffer.func_179252_a(owner);
			buffer.func_150787_b(this.getOrbCount());
			buffer.func_150787_b(this.getDurationTicks());
			buffer.func_150787_b(this.getVisualSeed());
			buffer.func_150787_b(this.getLastZapOrb());
			buffer.func_150787_b(this.getLastZapTick());
		}

		@Override
		public void readSpawnData(PacketBuffer buffer) {
			int readOwnerId = requireOwnerId(buffer.func_150792_a(), "spawn packet");
			if (!buffer.readBoolean())
				throw new IllegalStateException("Lightning Ball field spawn packet is missing owner UUID.");
			UUID readOwnerUuid = requireOwnerUuid(buffer.func_179253_g(), "Lightning Ball field spawn packet");
			int orbCount = requireOrbCount(buffer.func_150792_a(), "spawn packet");
			int duration = requireDurationTicks(buffer.func_150792_a(), "spawn packet");
			int visualSeed = buffer.func_150792_a();
			int lastZapOrb = requireLastZapOrb(buffer.func_150792_a(), "spawn packet");
			int lastZapTick = requireLastZapTick(buffer.func_150792_a(), "spawn packet");
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Lightning Ball field spawn data");
			this.ownerId = readOwnerId;
			this.ownerUuid = readOwnerUuid;
			this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
			this.field_70180_af.func_187227_b(ORBS, orbCount);
			this.field_70180_af.func_187227_b(DURATION, duration);
			this.field_70180_af.func_187227_b(VISUAL_SEED, visualSeed);
			this.field_70180_af.func_187227_b(LAST_ZAP_ORB, lastZapOrb);
			this.field_70180_af.func_187227_b(LAST_ZAP_TICK, lastZapTick);
		}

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
		}

		@Override
		protected void func_213281_b(CompoundNBT compound) {
			compound.func_74768_a("OwnerId", requireOwnerId(this.ownerId, "save write"));
			if (this.ownerUuid != null)
				compound.func_186854_a("Owner", this.ownerUuid);
			compound.func_74768_a("OrbCount", this.getOrbCount());
			compound.func_74768_a("Duration", this.getDurationTicks());
			compound.func_74768_a("VisualSeed", this.getVisualSeed());
			compound.func_74768_a("LastZapOrb", this.getLastZapOrb());
			compound.func_74768_a("LastZapTick", this.getLastZapTick());
		}
	}

	/**
	 * Skips silently when the packet cannot be built. Otherwise it sends it individually to each
	 * player within 96 blocks of the beam midpoint.
	 */
	private static void sendZap(ServerWorld world, Vector3d from, Vector3d to, float chainRadius, float targetRadius, int duration,
			boolean primary, int seed) {
		LightningZapS2CPacket packet = createOutboundZapPacket(from, to, chainRadius, targetRadius, duration, primary, seed);
		if (packet == null)
			return;
		Vector3d midpoint = from.func_178787_e(to).func_186678_a(0.5D);
		double rangeSquared = 96.0D * 96.0D;
		for (ServerPlayerEntity player : world
				.func_217490_a(candidate -> candidate.func_213303_ch().func_72436_e(midpoint) <= rangeSquared)) {
			IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player), packet);
		}
	}

	/**
	 * Single-player variant used for the private viewer. It does nothing for a null player or an
	 * unbuildable packet.
	 */
	private static void sendZapTo(ServerPlayerEntity player, Vector3d from, Vector3d to, float chainRadius, float targetRadius, int duration,
			boolean primary, int seed) {
		if (player == null)
			return;
		LightningZapS2CPacket packet = createOutboundZapPacket(from, to, chainRadius, targetRadius, duration, primary, seed);
		if (packet == null)
			return;
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player), packet);
	}

	/**
	 * Radii are passed through the sanitiser with defaults of 1.0 and 0.9. Any argument the packet
	 * constructor still rejects yields null, so visuals are skipped rather than throwing inside
	 * the entity tick.
	 */
	private static LightningZapS2CPacket createOutboundZapPacket(Vector3d from, Vector3d to, float chainRadius, float targetRadius, int duration,
			boolean primary, int seed) {
		try {
			return new LightningZapS2CPacket(from, to, LightningZapVisualSafety.sanitizeOutboundRadius(chainRadius, 1.0F),
					LightningZapVisualSafety.sanitizeOutboundRadius(targetRadius, 0.9F), duration, primary, seed);
		} catch (IllegalArgumentException ignored) {
			return null;
		}
	}

	/**
	 * Immutable server-to-client zap message. The constructor's checks run both when building
	 * outbound packets and when decoding.
	 */
	public static final class LightningZapS2CPacket {
		private final Vector3d from;
		private final Vector3d to;
		private final float chainRadius;
		private final float targetRadius;
		private final int duration;
		private final boolean primary;
		private final int seed;

		public LightningZapS2CPacket(Vector3d from, Vector3d to, float chainRadius, float targetRadius, int duration, boolean primary, int seed) {
			this.from = requirePacketVector(from, "origin");
			this.to = requirePacketVector(to, "endpoint");
			// Rejects endpoints more than 64 blocks apart, since 4096 is 64 squared.
			if (this.from.func_72436_e(this.to) > 4096.0D) {
				throw new IllegalArgumentException("Lightning zap endpoints exceed the bounded distance.");
			}
			this.chainRadius = requirePacketRadius(chainRadius, "chain radius");
			this.targetRadius = requirePacketRadius(targetRadius, "target radius");
			// Duration must be 1..20 ticks; sendZap and sendZapTo pass 10.
			if (duration < 1 || duration > 20) {
				throw new IllegalArgumentException("Lightning zap duration must be 1-20 ticks: " + duration);
			}
			this.duration = duration;
			this.primary = primary;
			this.seed = seed;
		}

		/**
		 * Writes six doubles, two floats, a varint duration, a boolean and an int seed. decode
		 * must read them in the same order.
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
		 * Decoding goes through the constructor, so out-of-range values throw, and leftover bytes
		 * are rejected afterwards.
		 */
		public static LightningZapS2CPacket decode(PacketBuffer buffer) {
			LightningZapS2CPacket message = new LightningZapS2CPacket(new Vector3d(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
					new Vector3d(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()), buffer.readFloat(), buffer.readFloat(),
					buffer.func_150792_a(), buffer.readBoolean(), buffer.readInt());
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Lightning zap packet");
			return message;
		}

		/**
		 * Work is queued onto the main thread and the effect is spawned only on the client dist.
		 */
		public static void handle(LightningZapS2CPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> LightningZapClientEffect
					.spawn(message.from, message.to, message.chainRadius, message.targetRadius, message.duration, message.primary, message.seed)));
			context.setPacketHandled(true);
		}

		/**
		 * Rejects null, NaN or infinite components, and any coordinate whose magnitude exceeds
		 * 31,000,000.
		 */
		private static Vector3d requirePacketVector(Vector3d vector, String label) {
			if (vector == null || !Double.isFinite(vector.field_72450_a) || !Double.isFinite(vector.field_72448_b)
					|| !Double.isFinite(vector.field_72449_c) || Math.abs(vector.field_72450_a) > 31_000_000.0D
					|| Math.abs(vector.field_72448_b) > 31_000_000.0D || Math.abs(vector.field_72449_c) > 31_000_000.0D) {
				throw new IllegalArgumentException("Lightning zap " + label + " must be finite and inside world bounds.");
			}
			return vector;
		}

		/**
		 * The range check itself lives in LightningZapVisualSafety.isPacketRadius.
		 */
		private static float requirePacketRadius(float radius, String label) {
			if (!LightningZapVisualSafety.isPacketRadius(radius)) {
				throw new IllegalArgumentException("Lightning zap " + label + " must be 0.05-8: " + radius);
			}
			return radius;
		}
	}

	/**
	 * A uniform grid of 5-block cells, each holding candidates together with their position in the
	 * collected list. It lets each nearest-target query scan only nearby cells.
	 */
	private static final class ZapCandidateIndex {
		private static final double CELL_SIZE = 5.0D;
		/**
		 * Keeps the low 21 bits of each cell coordinate. Negative coordinates keep their
		 * two's-complement low bits.
		 */
		private static final long CELL_MASK = (1L << 21L) - 1L;
		private final Map<Long, List<IndexedTarget>> cells = new HashMap<>();

		private ZapCandidateIndex(List<LivingEntity> targets) {
			for (int i = 0; i < targets.size(); i++) {
				LivingEntity target = targets.get(i);
				long key = cellKey(target.func_226277_ct_(), target.func_226278_cu_(), target.func_226281_cx_());
				this.cells.computeIfAbsent(key, ignored -> new ArrayList<>()).add(new IndexedTarget(target, i));
			}
		}

		/**
		 * Scans a cube of cells with ringCount = ceil(range / 5) + 1, which is 3 (343 cells) for
		 * ZAP_RANGE and 2 (125 cells) for CHAIN_RANGE. Validity is checked again because earlier
		 * zaps this tick may have killed a target. The result is the closest candidate in range
		 * with line of sight, or null.
		 */
		private LivingEntity findNearest(LightningOrbFieldEntity field, LivingEntity owner, Vector3d origin, double range,
				LivingEntity[] excluded, int excludedCount) {
			int centerX = MathHelper.func_76128_c(origin.field_72450_a / CELL_SIZE);
			int centerY = MathHelper.func_76128_c(origin.field_72448_b / CELL_SIZE);
			int centerZ = MathHelper.func_76128_c(origin.field_72449_c / CELL_SIZE);
			int ringCount = MathHelper.func_76143_f(range / CELL_SIZE) + 1;
			LivingEntity best = null;
			double bestDistance = Double.MAX_VALUE;
			int bestOrder = Integer.MAX_VALUE;
			for (int x = centerX - ringCount; x <= centerX + ringCount; x++) {
				for (int y = centerY - ringCount; y <= centerY + ringCount; y++) {
					for (int z = centerZ - ringCount; z <= centerZ + ringCount; z++) {
						List<IndexedTarget> targets = this.cells.get(cellKey(x, y, z));
						if (targets == null)
							continue;
						for (IndexedTarget indexedTarget : targets) {
							LivingEntity target = indexedTarget.target;
							if (isExcluded(target, excluded, excludedCount) || target.field_70170_p != field.field_70170_p
									|| !isValidTarget(owner, target))
								continue;
							// Squared distance from the target's position at its feet to the
							// origin. Line of sight, by contrast, is traced to the body centre.
							double distance = target.func_70092_e(origin.field_72450_a, origin.field_72448_b, origin.field_72449_c);
							// Ties on distance fall back to the original collection order.
							if (distance > range * range
									|| !(distance < bestDistance || distance == bestDistance && indexedTarget.order < bestOrder))
								continue;
							// Raycasts run only for candidates that would beat the current best,
							// which limits their number.
							if (!field.hasLineOfSight(owner, origin, getTargetCenter(target)))
								continue;
							best = target;
							bestDistance = distance;
							bestOrder = indexedTarget.order;
						}
					}
				}
			}
			return best;
		}

		/**
		 * Compares by identity over only the first excludedCount slots, so later slots are
		 * ignored.
		 */
		private static boolean isExcluded(LivingEntity target, LivingEntity[] excluded, int excludedCount) {
			for (int i = 0; i < excludedCount; i++) {
				if (excluded[i] == target)
					return true;
			}
			return false;
		}

		/**
		 * Floors each coordinate divided by 5. For example, x = -0.5 falls in cell -1 and x = 12
		 * in cell 2.
		 */
		private static long cellKey(double x, double y, double z) {
			return cellKey(MathHelper.func_76128_c(x / CELL_SIZE), MathHelper.func_76128_c(y / CELL_SIZE), MathHelper.func_76128_c(z / CELL_SIZE));
		}

		// Packs three 21-bit cell coordinates into a single long key.
		private static long cellKey(int x, int y, int z) {
			// x occupies bits 42-62, y bits 21-41 and z bits 0-20.
			return ((x & CELL_MASK) << 42L) | ((y & CELL_MASK) << 21L) | (z & CELL_MASK);
		}
	}

	/**
	 * order is the target's index in the collected list and breaks distance ties in findNearest.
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
	 * Throws IllegalArgumentException for null, and IllegalStateException for an owner with no
	 * world, a client-side owner or a dead owner.
	 */
	static LivingEntity requireEntityOwner(LivingEntity owner, String source) {
		if (owner == null)
			throw new IllegalArgumentException(source + " requires a jutsu owner.");
		if (owner.field_70170_p == null || owner.field_70170_p.field_72995_K) {
			throw new IllegalStateException(source + " requires a server-side jutsu owner.");
		}
		if (!owner.func_70089_S())
			throw new IllegalStateException(source + " requires a live jutsu owner.");
		return owner;
	}

	static UUID requireOwnerUuid(UUID ownerUuid, String source) {
		if (ownerUuid == null)
			throw new IllegalStateException(source + " is missing jutsu owner metadata.");
		return ownerUuid;
	}

	/**
	 * Returns null without a UUID. On a server it tries a UUID lookup first, then falls back to
	 * the cached entity id and accepts that entity only if its UUID matches. The final liveness
	 * check is left to JutsuOwnerLifecycle.
	 */
	static LivingEntity resolveOwnerLiving(World world, int ownerId, UUID ownerUuid) {
		if (ownerUuid == null)
			return null;
		if (world instanceof ServerWorld) {
			LivingEntity byUuid = JutsuOwnerLifecycle.findLiveLivingOwner((ServerWorld) world, ownerUuid);
			if (byUuid != null)
				return byUuid;
		}
		Entity byId = world == null || ownerId < 0 ? null : world.func_73045_a(ownerId);
		if (!ownerUuid.equals(byId == null ? null : byId.func_110124_au()))
			return null;
		return JutsuOwnerLifecycle.getLiveLivingOwner(world, byId);
	}

	/**
	 * Returns null when the compound is null or has no Owner entry.
	 */
	static UUID readOptionalOwnerUuid(CompoundNBT compound) {
		return compound != null && compound.func_186855_b("Owner") ? compound.func_186857_a("Owner") : null;
	}

	static int requireOwnerId(int ownerId, String source) {
		if (ownerId < 0)
			throw new IllegalStateException("Invalid Lightning Ball field owner id from " + source + ": " + ownerId);
		return ownerId;
	}

	/**
	 * Accepts only 1 to 12 orbs.
	 */
	static int requireOrbCount(int count, String source) {
		if (count < 1 || count > MAX_ORB_COUNT) {
			throw new IllegalStateException("Invalid Lightning Ball field orb count from " + source + ": " + count);
		}
		return count;
	}

	/**
	 * Only a lower bound of 20 ticks is enforced; there is no upper bound.
	 */
	static int requireDurationTicks(int duration, String source) {
		if (duration < DURATION_TICKS / 5) {
			throw new IllegalStateException("Invalid Lightning Ball field duration from " + source + ": " + duration);
		}
		return duration;
	}

	/**
	 * -1 means no zap yet. Otherwise the value must be an orb index from 0 to 11.
	 */
	static int requireLastZapOrb(int orb, String source) {
		if (orb < -1 || orb >= MAX_ORB_COUNT) {
			throw new IllegalStateException("Invalid Lightning Ball last zap orb from " + source + ": " + orb);
		}
		return orb;
	}

	/**
	 * -20 is the initial value written before any zap.
	 */
	static int requireLastZapTick(int tick, String source) {
		if (tick < -20) {
			throw new IllegalStateException("Invalid Lightning Ball last zap tick from " + source + ": " + tick);
		}
		return tick;
	}

	/**
	 * The key must be present and hold a numeric tag, or this throws; the compound must not be
	 * null.
	 */
	static int readRequiredInt(CompoundNBT compound, String key) {
		if (!compound.func_150297_b(key, TAG_ANY_NUMERIC))
			throw new IllegalStateException("Lightning Ball field saved data is missing numeric " + key + ".");
		return compound.func_74762_e(key);
	}

	/**
	 * Point 62% of the owner's height above its feet, used as the field's anchor.
	 */
	public static Vector3d getOwnerFieldCenter(LivingEntity owner) {
		return owner.func_213303_ch().func_72441_c(0.0D, owner.func_213302_cg() * 0.62D, 0.0D);
	}

	/**
	 * Point 56% of the target's height above its feet, used as the beam endpoint and the
	 * line-of-sight goal.
	 */
	public static Vector3d getTargetCenter(LivingEntity target) {
		return target.func_213303_ch().func_72441_c(0.0D, target.func_213302_cg() * 0.56D, 0.0D);
	}

	/**
	 * Rejects null, dead or spectating targets and the owner itself. With a non-null owner it also
	 * rejects teammates, and it rejects any pair the NPC friendly-fire system blocks.
	 */
	public static boolean isValidTarget(Entity owner, LivingEntity target) {
		if (target == null || !target.func_70089_S() || target == owner || target.func_175149_v())
			return false;
		if (target instanceof PlayerEntity && ((PlayerEntity) target).func_175149_v())
			return false;
		return (owner == null || !owner.func_184191_r(target))
				&& !ShinobiNpcFriendlyFireSystem.shouldBlockNpcInteraction(owner, target);
	}
}
