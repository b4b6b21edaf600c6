/*
 * Registers three magnet-element jutsu entity types and implements their server gameplay and
 * client visuals. BlackIronEntity is a steering projectile that, on contact, roots and silences
 * its target, drags it toward the owner, deals damage and chakra drain in pulses and ends with a
 * crush; at upgrade tiers above zero it spawns non-chaining copies that attach to nearby enemies.
 * IronSandAssaultEntity drives two constructs on one entity that launch in turn and explode. A
 * target hit by both gets a longer root, a hammer slam and a sealed IronSandCoatingEntity, which
 * follows it until an expiry age. The server decides hits and writes synced data parameters, while
 * clients read those and smooth positions locally; each entity must be configured before it is
 * added to the world, and each spawn-data writer and reader must keep the same field order.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.Optional;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.renderer.MagnetJutsuEntityRenderer;
import net.mcreator.iceeramen.particle.IronSandWispParticle;
import net.mcreator.iceeramen.systems.bosses.tailedbeast.TailedBeastRaidEntity;
import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
import net.mcreator.iceeramen.systems.kage.KageClanRuntimeSystem;
import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.StatusController;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.MoverType;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.nbt.StringNBT;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.network.FMLPlayMessages;

/**
 * Mod element holding the three entity types; the constructor hooks client renderers and
 * initElements hands the types to the shared element registry.
 */
@IceeramenModElements.ModElement.Tag
public class MagnetJutsuEntities extends IceeramenModElements.ModElement {
	/**
	 * Speed is in blocks per tick and durations are in ticks, so an unsteered Black Iron covers at
	 * most 1.1 × 40 = 44 blocks before tickFlying removes it.
	 */
	public static final double BLACK_IRON_PROJECTILE_SPEED = 1.1D;
	public static final int BLACK_IRON_FLIGHT_TIMEOUT_TICKS = 40;
	public static final int BLACK_IRON_ENCASE_TICKS = 60;
	/**
	 * tickAttached pulses when the attached tick count is a multiple of 4, so the 60-tick encase
	 * pulses at 4, 8, …, 60, fifteen times. Before the owner's multiplier a full encase deals 12
	 * wrap + 15 × 2 pulse + 33 crush = 75 damage and drains up to 15 × 5 = 75 chakra.
	 */
	public static final int BLACK_IRON_PULSE_INTERVAL_TICKS = 4;
	public static final float BLACK_IRON_WRAP_DAMAGE = 12F;
	public static final float BLACK_IRON_HEALTH_DAMAGE_PER_PULSE = 2F;
	public static final float BLACK_IRON_CRUSH_DAMAGE = 33F;
	public static final int BLACK_IRON_SNAP_TICKS = 4;
	public static final int BLACK_IRON_SQUEEZE_TICKS = 8;
	public static final double BLACK_IRON_CHAKRA_DRAIN_PER_PULSE = 5D;
	/**
	 * Equals BLACK_IRON_ENCASE_TICKS / BLACK_IRON_PULSE_INTERVAL_TICKS, 60 / 4.
	 */
	public static final int BLACK_IRON_PULSE_COUNT = 15;
	/**
	 * Pull speed caps the blocks a target is dragged per tick; hold distance is how far in front
	 * of the owner it is dragged to; collision radius widens the swept hit test against the
	 * target.
	 */
	public static final double BLACK_IRON_PULL_SPEED = 0.35D;
	public static final double BLACK_IRON_HOLD_DISTANCE = 1.5D;
	public static final double BLACK_IRON_COLLISION_RADIUS = 0.62D;
	public static final double BLACK_IRON_TIER_ONE_CHAIN_RADIUS = 6.0D;
	public static final double BLACK_IRON_TIER_TWO_CHAIN_RADIUS = 8.0D;
	public static final double BLACK_IRON_TIER_THREE_CHAIN_RADIUS = 10.0D;
	public static final int BLACK_IRON_TIER_ONE_ADDITIONAL_TARGETS = 1;
	public static final int BLACK_IRON_TIER_TWO_ADDITIONAL_TARGETS = 2;
	public static final int BLACK_IRON_TIER_THREE_ADDITIONAL_TARGETS = 3;
	/**
	 * The untracked assault endpoint is clamped to 16 blocks from the owner's eye; a tracked
	 * construct instead flies until it has covered 16 + 10 = 26 blocks. The turn weight 0.3 is
	 * blended with 0.7 of the previous heading each tick.
	 */
	public static final double ASSAULT_RANGE = 16.0D;
	public static final double ASSAULT_PROJECTILE_SPEED = 1.2D;
	public static final double ASSAULT_TRACKING_TURN = 0.3D;
	public static final double ASSAULT_TRACKING_FLIGHT = ASSAULT_RANGE + 10.0D;
	/**
	 * Construct 0 launches once the entity is 8 ticks old and construct 1 at 8 + 10 = 18 ticks.
	 */
	public static final int ASSAULT_GATHER_TICKS = 8;
	public static final int ASSAULT_SECOND_LAUNCH_DELAY_TICKS = 10;
	/**
	 * Base damage before the owner's magnet multiplier: 55 per explosion hit and 65 per hammer
	 * hit.
	 */
	public static final float ASSAULT_EXPLOSION_DAMAGE = 55F;
	public static final float ASSAULT_HAMMER_DAMAGE = 65F;
	public static final double ASSAULT_HAMMER_RADIUS = 3.5D;
	/**
	 * Hammer phase lengths, each counted from 0 by HAMMER_AGE: 12 ticks forming, 3 falling and
	 * then the slam, then 16 resting. Damage therefore lands about 15 ticks after startHammer and
	 * the hammer is done about 31 ticks after it.
	 */
	public static final int ASSAULT_HAMMER_FORM_TICKS = 12;
	public static final int ASSAULT_HAMMER_DROP_TICKS = 3;
	public static final int ASSAULT_HAMMER_REST_TICKS = 16;
	public static final double ASSAULT_HAMMER_HEIGHT = 6.0D;
	/**
	 * Hammer states are synced ints; readSpawnData rejects values outside HAMMER_NONE..HAMMER_DONE
	 * and loading maps them to HAMMER_DONE, so new states must stay inside that range.
	 */
	public static final int HAMMER_NONE = 0;
	public static final int HAMMER_FORMING = 1;
	public static final int HAMMER_FALLING = 2;
	public static final int HAMMER_LANDED = 3;
	public static final int HAMMER_DONE = 4;
	/**
	 * Explosion radius is measured from target centres; stun is the root-and-silence length; a
	 * dual hit adds 40 root ticks for 70 in total; an impacted construct stays in ASSAULT_IMPACT
	 * for 16 ticks before ASSAULT_DONE.
	 */
	public static final double ASSAULT_EXPLOSION_RADIUS = 3.0D;
	public static final int ASSAULT_STUN_TICKS = 30;
	public static final int ASSAULT_DUAL_HIT_EXTRA_ROOT_TICKS = 40;
	public static final int ASSAULT_IMPACT_VISUAL_TICKS = 16;
	public static final double ASSAULT_COLLISION_RADIUS = 0.58D;
	/**
	 * Black Iron PHASE values; attach writes the attached value as the literal 1.
	 */
	private static final int PROJECTILE_FLYING = 0;
	private static final int PROJECTILE_ATTACHED = 1;
	/**
	 * Per-construct assault states, which only ever advance: waiting, flying, impact, done.
	 */
	private static final int ASSAULT_WAITING = 0;
	private static final int ASSAULT_FLYING = 1;
	private static final int ASSAULT_IMPACT = 2;
	private static final int ASSAULT_DONE = 3;
	/**
	 * NBT tag type ids; 99 makes a type check accept any numeric tag, and 8 selects string
	 * elements when FirstHits is read.
	 */
	private static final int TAG_LIST = 9;
	private static final int TAG_STRING = 8;
	private static final int TAG_ANY_NUMERIC = 99;

	/**
	 * Black Iron receives velocity updates because it moves by entity motion; clients build it
	 * from the spawn packet through the custom factory, after which readSpawnData fills its state.
	 */
	public static final EntityType<BlackIronEntity> BLACK_IRON = (EntityType<BlackIronEntity>) EntityType.Builder.<BlackIronEntity>func_220322_a(BlackIronEntity::new, EntityClassification.MISC)
			.setShouldReceiveVelocityUpdates(true).setTrackingRange(96).setUpdateInterval(2).setCustomClientFactory(BlackIronEntity::new).func_220321_a(1.25f, 1.25f)
			.func_206830_a("magnet_black_iron").setRegistryName("magnet_black_iron");
	/**
	 * The assault entity is tiny and gets no velocity updates: its two constructs and the hammer
	 * move only through synced data parameters.
	 */
	public static final EntityType<IronSandAssaultEntity> IRON_SAND_ASSAULT = (EntityType<IronSandAssaultEntity>) EntityType.Builder
			.<IronSandAssaultEntity>func_220322_a(IronSandAssaultEntity::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(false).setTrackingRange(96)
			.setUpdateInterval(2).setCustomClientFactory(IronSandAssaultEntity::new).func_220321_a(0.1f, 0.1f).func_206830_a("magnet_iron_sand_assault")
			.setRegistryName("magnet_iron_sand_assault");
	/**
	 * The coating is sized 1 × 2 and repositions itself onto its target every tick on both sides.
	 */
	public static final EntityType<IronSandCoatingEntity> IRON_SAND_COATING = (EntityType<IronSandCoatingEntity>) EntityType.Builder
			.<IronSandCoatingEntity>func_220322_a(IronSandCoatingEntity::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(false).setTrackingRange(96)
			.setUpdateInterval(3).setCustomClientFactory(IronSandCoatingEntity::new).func_220321_a(1f, 2f).func_206830_a("magnet_iron_sand_coating")
			.setRegistryName("magnet_iron_sand_coating");
	/**
	 * DistExecutor runs the renderer registration only on the physical client, so a dedicated
	 * server never touches renderer classes.
	 */
	public MagnetJutsuEntities(IceeramenModElements instance) {
		super(instance, 2510);
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> registerClientRenderers());
	}
	private static void registerClientRenderers() {
		FMLJavaModLoadingContext.get().getModEventBus().register(new MagnetJutsuEntityRenderer.ModelRegisterHandler());
	}
	/**
	 * Each type is added as a supplier of the static instance built above.
	 */
	@Override
	public void initElements() {
		elements.entities.add(() -> BLACK_IRON);
		elements.entities.add(() -> IRON_SAND_ASSAULT);
		elements.entities.add(() -> IRON_SAND_COATING);
	}

	/**
	 * Tier lookups delegate to KekkeiJutsuCombatProfiles; spawnNonRecursiveChains reads its radius
	 * and extra-target limit through these two methods.
	 */
	static double blackIronChainRadius(int tier) {
		return KekkeiJutsuCombatProfiles.blackIronChainRadius(tier);
	}

	static int blackIronAdditionalTargetLimit(int tier) {
		return KekkeiJutsuCombatProfiles.blackIronAdditionalTargetLimit(tier);
	}

	/**
	 * A null compound or a missing UpgradeTier key loads as tier 0, a present but non-numeric
	 * value throws, and a numeric value must be 0 to 3; a saved 4, for example, throws rather than
	 * being clamped.
	 */
	private static int readOptionalBlackIronUpgradeTier(CompoundNBT compound, String source) {
		if (compound == null || !compound.func_74764_b("UpgradeTier")) {
			return 0;
		}
		if (!compound.func_150297_b("UpgradeTier", TAG_ANY_NUMERIC)) {
			throw new IllegalStateException(source + " has a non-numeric UpgradeTier field.");
		}

		return requireBlackIronUpgradeTier(compound.func_74762_e("UpgradeTier"), source);
	}

	/**
	 * Inclusive range 0..3, enforced on configure, in the getter, on spawn data in both directions
	 * and on saving, so an out-of-range tier fails with the given source in the message.
	 */
	private static int requireBlackIronUpgradeTier(int tier, String source) {
		if (tier < 0 || tier > 3) {
			throw new IllegalStateException(source + " has invalid upgrade tier " + tier + ".");
		}

		return tier;
	}

	/**
	 * Lifecycle: configure on the server, spawn, steer toward the target while flying, attach on a
	 * swept hit, hold and damage while attached, crush at the end of the encase and remove.
	 * Removing it while attached clears the root, silence and chakra-charge block this owner
	 * placed. A Kamui rift may redirect it only while flying, after which it picks a new target
	 * ahead of it.
	 */
	public static class BlackIronEntity extends KekkeiJutsuEntities.BaseKekkeiEntity implements KamuiRiftRelocatable {
		/**
		 * The target's entity id is synced for client lookups; the server resolves the target by
		 * targetUuid and rewrites this id whenever it finds the entity.
		 */
		private static final DataParameter<Integer> TARGET_ID = EntityDataManager.func_187226_a(BlackIronEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> PHASE = EntityDataManager.func_187226_a(BlackIronEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> VISUAL_SEED = EntityDataManager.func_187226_a(BlackIronEntity.class, DataSerializers.field_187192_b);
		/**
		 * Chooses between desert and plain wisp particles.
		 */
		private static final DataParameter<Boolean> DESERT_PALETTE = EntityDataManager.func_187226_a(BlackIronEntity.class, DataSerializers.field_187198_h);
		/**
		 * After a rift is detected the projectile freezes for up to 3 ticks awaiting relocation.
		 * MIN_FORWARD 0.5 is the cosine limit for retargeting, a 60° cone. PULL_RANGE stops a
		 * relocated projectile from dragging targets while the owner is more than 40 blocks away.
		 */
		private static final int KAMUI_RIFT_HOLD_TICKS = 3;
		private static final double KAMUI_RIFT_MIN_FORWARD = 0.5D;
		private static final double KAMUI_RIFT_PULL_RANGE = 40.0D;
		/**
		 * The renderer trail keeps 9 points; a server position jump with squared distance above
		 * 1024, that is 32 blocks, resets client smoothing.
		 */
		public static final int CLIENT_TRAIL_LENGTH = 9;
		private static final double CLIENT_TELEPORT_DISTANCE_SQ = 1024.0D;

		/**
		 * Null only after a rift relocation that has not yet found a target.
		 */
		private java.util.UUID targetUuid;
		/**
		 * Ticks spent attached, counted from 0 at attach; drives pulses, pull pacing and the
		 * crush.
		 */
		private int activeTicks;
		/**
		 * True when attach managed to root and silence the target; a non-raid target without it is
		 * dropped on the next attached tick, and only controlled targets are pulled.
		 */
		private boolean controlApplied;
		
		private boolean kamuiRiftRelocated;
		private int kamuiRiftHoldTicks;
		/**
		 * Copies spawned by spawnNonRecursiveChains get chainable false, so they never chain
		 * again, and chainTriggered makes spreading one-shot per projectile. chainEffectId,
		 * chainOrigin and chainRadius are set only on copies and put them into the area effect of
		 * the chain that made them.
		 */
		private int upgradeTier;
		private boolean chainable;
		private boolean chainTriggered;
		private java.util.UUID chainEffectId;
		private net.minecraft.util.math.vector.Vector3d chainOrigin = net.minecraft.util.math.vector.Vector3d.field_186680_a;
		private double chainRadius;
		/**
		 * Client-only smoothing state, never saved or sent; tickClientVisualTrajectory rebuilds it
		 * from synced data.
		 */
		private net.minecraft.util.math.vector.Vector3d clientPreviousVisualPosition = net.minecraft.util.math.vector.Vector3d.field_186680_a;
		private net.minecraft.util.math.vector.Vector3d clientVisualPosition = net.minecraft.util.math.vector.Vector3d.field_186680_a;
		private net.minecraft.util.math.vector.Vector3d clientLastAuthoritativePosition = net.minecraft.util.math.vector.Vector3d.field_186680_a;
		private net.minecraft.util.math.vector.Vector3d clientVisualDirection = new net.minecraft.util.math.vector.Vector3d(0d, 0d, 1d);
		private boolean clientVisualPositionInitialized;
		private int clientVisualPhase = -1;
		/**
		 * Newest point at the front, capped at CLIENT_TRAIL_LENGTH.
		 */
		private final java.util.ArrayDeque<net.minecraft.util.math.vector.Vector3d> clientTrail = new java.util.ArrayDeque<>();
		private int clientEncaseTicks;
		/**
		 * Client-side constructor used by the spawn packet factory; readSpawnData then fills the
		 * state.
		 */
		public BlackIronEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(BLACK_IRON, world);
		}
		public BlackIronEntity(EntityType<? extends BlackIronEntity> type, World world) {
			super(type, world);
		}

		/**
		 * Tier 0 with chaining allowed, which never chains because spreading requires a tier above
		 * 0.
		 */
		public void configure(LivingEntity owner, LivingEntity target, int slot) {
			this.configure(owner, target, slot, 0, true);
		}

		/**
		 * Throws if the owner is missing or the target is not a valid opponent. The launch
		 * direction runs from the owner's eye to the target's mid-height, falling back to the
		 * owner's look when that vector is degenerate, and the projectile starts one block out
		 * along it. It must run before spawning because spawn data and saving require targetUuid.
		 */
		public void configure(LivingEntity owner, LivingEntity target, int slot, int capturedTier, boolean canChain) {
			LivingEntity requiredOwner = KekkeiJutsuEntities.requireEntityOwner(owner, "Black Iron configuration");
			if (!KekkeiJutsuEntities.isValidTarget(requiredOwner, target)) {
				throw new IllegalArgumentException("Black Iron configuration requires a valid opponent.");
			}

			this.upgradeTier = requireBlackIronUpgradeTier(capturedTier, "Black Iron configuration");
			this.chainable = canChain;
			this.chainTriggered = false;
			net.minecraft.util.math.vector.Vector3d direction = KekkeiJutsuEntities
					.safeNormalize(targetCenter(target).func_178788_d(requiredOwner.func_174824_e(1F)), requiredOwner.func_70040_Z());
			net.minecraft.util.math.vector.Vector3d origin = requiredOwner.func_174824_e(1F).func_178787_e(direction.func_186678_a(1D));
			this.configureBase(requiredOwner, origin, direction, slot, "magnet_black_iron");
			this.targetUuid = target.func_110124_au();
			this.field_70180_af.func_187227_b(TARGET_ID, target.func_145782_y());
			this.field_70180_af.func_187227_b(PHASE, PROJECTILE_FLYING);
			// A fresh random seed per projectile varies the shake and particle patterns.
			this.field_70180_af.func_187227_b(VISUAL_SEED, this.field_70146_Z.nextInt());
			this.field_70180_af.func_187227_b(DESERT_PALETTE, KageClanRuntimeSystem.usesDesertSandPalette(requiredOwner));
			this.func_213317_d(direction.func_186678_a(BLACK_IRON_PROJECTILE_SPEED));
		}

		/**
		 * The removed check keeps repeated cancels from running the removal override, with its
		 * status clearing, more than once.
		 */
		public void cancelByAreaSuppression() {
			if (!this.field_70128_L) {
				this.func_70106_y();
			}
		}

		@Override
		public ElementalJutsuEntity.Element getJutsuElement() {
			return ElementalJutsuEntity.Element.MAGNET;
		}

		/**
		 * -1 stands for no target until configure or readSpawnData sets one.
		 */
		@Override
		protected void func_70088_a() {
			super.func_70088_a();
			this.field_70180_af.func_187214_a(TARGET_ID, -1);
			this.field_70180_af.func_187214_a(PHASE, PROJECTILE_FLYING);
			this.field_70180_af.func_187214_a(VISUAL_SEED, 0);
			this.field_70180_af.func_187214_a(DESERT_PALETTE, Boolean.valueOf(false));
		}

		/**
		 * The whole tick runs inside the control-phase effect scope, so area absorption and
		 * suppression checks see this projectile. Clients only update visuals; the server checks
		 * the owner, the rift hold, retargeting and target validity before running the tick for
		 * the current phase.
		 */
		@Override
		public void func_70071_h_() {
			try (JutsuEffectContext.Scope ignored = enterControlPhase()) {
				// When the current scope is an area (enterControlPhase opens one for chained
				// copies), an absorbing area or a suppressed target removes the projectile;
				// tryAbsorb is evaluated first.
				if (!this.field_70170_p.field_72995_K && JutsuEffectContext.isArea()
						&& (JutsuEffectContext.current().tryAbsorb() || JutsuEffectContext.isCurrentAreaSuppressed(this.getTargetLiving()))) {
					this.func_70106_y();
					return;
				}
				super.func_70071_h_();
				// Clients return before any gameplay logic, so hit detection and damage stay on
				// the server.
				if (this.field_70170_p.field_72995_K) {
					this.tickClientVisualTrajectory();
					this.emitClientSmoke();
					return;
				}
				LivingEntity owner = this.getOwnerLiving();
				LivingEntity target = this.getTargetLiving();
				if (JutsuProjectileLifecycle.removeIfInvalid(this, owner)) {
					this.func_70106_y();
					return;
				}
				if (this.holdForKamuiRift()) {
					return;
				}

				// A relocated projectile with no target searches every tick and, while none is
				// found, flies straight on its own timer.
				if (this.kamuiRiftRelocated && this.targetUuid == null && !this.isAttached()) {
					target = this.acquireKamuiRiftTarget(owner);
					if (target == null) {
						this.tickKamuiRiftUnlockedFlight();
						return;
					}
				}
				// Removes the projectile when the owner or target is gone, invalid, or in another
				// world.
				if (!MagnetJutsuEntities.isLiveTarget(owner, target)) {
					this.func_70106_y();
					return;
				}
				if (this.isAttached()) {
					this.tickAttached(owner, target);
				} else {
					this.tickFlying(owner, target);
				}
			}
		}

		/**
		 * Removes at 40 ticks of age. Each tick the heading becomes 55% old direction plus 45%
		 * direction to the target, renormalised: from heading (1,0,0) toward a target along
		 * (0,0,1) it becomes (0.55,0,0.45) normalised ≈ (0.77,0,0.63), a turn of about 39°.
		 */
		private void tickFlying(LivingEntity owner, LivingEntity target) {
			if (this.field_70173_aa >= BLACK_IRON_FLIGHT_TIMEOUT_TICKS) {
				this.func_70106_y();
				return;
			}
			net.minecraft.util.math.vector.Vector3d start = this.func_213303_ch();
			net.minecraft.util.math.vector.Vector3d desired = KekkeiJutsuEntities.safeNormalize(targetCenter(target).func_178788_d(start), this.getJutsuDirection());
			net.minecraft.util.math.vector.Vector3d direction = KekkeiJutsuEntities
					.safeNormalize(this.getJutsuDirection().func_186678_a(0.55D).func_178787_e(desired.func_186678_a(0.45D)), desired);
			net.minecraft.util.math.vector.Vector3d end = start.func_178787_e(direction.func_186678_a(BLACK_IRON_PROJECTILE_SPEED));
			if (JutsuProjectileLifecycle.removeIfDestinationInvalid(this, end)) {
				return;
			}
			// Repeats the rift hold after the destination test, so a held projectile neither hits
			// nor moves this tick.
			if (this.holdForKamuiRift()) {
				return;
			}
			// Block and target hits are compared by squared distance from the start; a block
			// strictly nearer removes the projectile, and an equal distance counts as a target
			// hit. Only the configured target is tested, so other entities in the path are passed
			// through.
			BlockRayTraceResult blockHit = this.field_70170_p
					.func_217299_a(new RayTraceContext(start, end, RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, this));
			Optional<net.minecraft.util.math.vector.Vector3d> targetHit = Optional
					.ofNullable(MultipartCombatTargets.rayHit(target, start, end, BLACK_IRON_COLLISION_RADIUS));
			double blockDistance = blockHit != null && blockHit.func_216346_c() == RayTraceResult.Type.BLOCK ? start.func_72436_e(blockHit.func_216347_e())
					: Double.POSITIVE_INFINITY;
			double targetDistance = targetHit.isPresent() ? start.func_72436_e(targetHit.get()) : Double.POSITIVE_INFINITY;
			if (blockDistance < targetDistance) {
				this.func_70106_y();
				return;
			}
			if (targetHit.isPresent()) {
				this.attach(owner, target);
				return;
			}
			// Position is set directly rather than moved through physics; motion is set to the
			// same step so the synced velocity matches it.
			this.setJutsuDirection(direction);
			this.func_213317_d(direction.func_186678_a(BLACK_IRON_PROJECTILE_SPEED));
			this.func_70107_b(end.field_72450_a, end.field_72448_b, end.field_72449_c);
		}

		/**
		 * Only alive, still-flying projectiles can be rifted.
		 */
		@Override
		public boolean isKamuiRiftable() {
			return this.func_70089_S() && !this.isAttached();
		}

		/**
		 * Returns true, skipping the rest of the tick, for at most 3 ticks after KamuiRift reports
		 * a rift and before relocation; once relocated it never holds again.
		 */
		private boolean holdForKamuiRift() {
			if (!this.kamuiRiftRelocated && this.kamuiRiftHoldTicks < KAMUI_RIFT_HOLD_TICKS
					&& KamuiRift.hasRifted(this)) {
				this.kamuiRiftHoldTicks++;
				return true;
			}
			return false;
		}

		/**
		 * Server-only and only for a live, unattached projectile. Resets the age so the new flight
		 * gets the full 40-tick timeout, clears the target both locally and in synced data, points
		 * along the given direction at the normal projectile speed and tries to acquire a target
		 * with the caster as owner. Returns true even when no target is found; the tick then keeps
		 * searching.
		 */
		@Override
		public boolean relocateForKamuiRift(LivingEntity caster, net.minecraft.util.math.vector.Vector3d origin,
				net.minecraft.util.math.vector.Vector3d direction, double speed) {
			if (this.field_70170_p.field_72995_K || !this.func_70089_S() || this.isAttached()) {
				return false;
			}
			net.minecraft.util.math.vector.Vector3d flight = KekkeiJutsuEntities.safeNormalize(direction, this.getJutsuDirection());
			this.kamuiRiftRelocated = true;
			this.field_70173_aa = 0;
			this.targetUuid = null;
			this.field_70180_af.func_187227_b(TARGET_ID, -1);
			this.setJutsuDirection(flight);
			this.func_213317_d(flight.func_186678_a(BLACK_IRON_PROJECTILE_SPEED));
			this.acquireKamuiRiftTarget(caster);
			return true;
		}

		/**
		 * Reach is speed times ticks left, at least one tick, so right after relocation it is 1.1
		 * × 40 = 44 blocks. Candidates must be within reach and inside the 60° forward cone. The
		 * score is the squared sideways offset from the flight line plus 5% of the squared
		 * distance: a target 10 blocks dead ahead scores 0 + 5 = 5, one 8 ahead and 3 aside scores
		 * 9 + 3.65 = 12.65, so the first wins.
		 */
		private LivingEntity acquireKamuiRiftTarget(LivingEntity owner) {
			if (owner == null) {
				return null;
			}
			net.minecraft.util.math.vector.Vector3d start = this.func_213303_ch();
			net.minecraft.util.math.vector.Vector3d heading = this.getJutsuDirection();
			int ticksLeft = Math.max(1, BLACK_IRON_FLIGHT_TIMEOUT_TICKS - this.field_70173_aa);
			double reach = BLACK_IRON_PROJECTILE_SPEED * ticksLeft;
			LivingEntity best = null;
			double bestScore = Double.MAX_VALUE;
			for (LivingEntity candidate : MultipartCombatTargets.livingEntities(this.field_70170_p,
					new AxisAlignedBB(start, start).func_186662_g(reach),
					entity -> MagnetJutsuEntities.isLiveTarget(owner, entity))) {
				net.minecraft.util.math.vector.Vector3d toTarget = targetCenter(candidate).func_178788_d(start);
				double distanceSquared = toTarget.func_189985_c();
				// Skips a candidate at the projectile's own point and those in the box corners
				// beyond the reach sphere.
				if (distanceSquared < 1e-6D || distanceSquared > reach * reach) {
					continue;
				}
				double along = toTarget.func_72430_b(heading);
				// along is the forward distance when the heading is unit length, so this keeps
				// targets whose angle from the heading has a cosine of at least 0.5.
				if (along < KAMUI_RIFT_MIN_FORWARD * Math.sqrt(distanceSquared)) {
					continue;
				}
				// The max guards against tiny negative values from rounding.
				double score = Math.max(0.0D, distanceSquared - along * along) + distanceSquared * 0.05D;
				if (score < bestScore) {
					bestScore = score;
					best = candidate;
				}
			}
			if (best != null) {
				this.targetUuid = best.func_110124_au();
				this.field_70180_af.func_187227_b(TARGET_ID, best.func_145782_y());
			}
			return best;
		}

		/**
		 * Straight flight along the stored heading with no homing; a block in the way or the
		 * 40-tick timeout removes it.
		 */
		private void tickKamuiRiftUnlockedFlight() {
			if (this.field_70173_aa >= BLACK_IRON_FLIGHT_TIMEOUT_TICKS) {
				this.func_70106_y();
				return;
			}
			net.minecraft.util.math.vector.Vector3d start = this.func_213303_ch();
			net.minecraft.util.math.vector.Vector3d direction = this.getJutsuDirection();
			net.minecraft.util.math.vector.Vector3d end = start.func_178787_e(direction.func_186678_a(BLACK_IRON_PROJECTILE_SPEED));
			if (JutsuProjectileLifecycle.removeIfDestinationInvalid(this, end)) {
				return;
			}
			BlockRayTraceResult blockHit = this.field_70170_p
					.func_217299_a(new RayTraceContext(start, end, RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, this));
			if (blockHit != null && blockHit.func_216346_c() == RayTraceResult.Type.BLOCK) {
				this.func_70106_y();
				return;
			}
			this.func_213317_d(direction.func_186678_a(BLACK_IRON_PROJECTILE_SPEED));
			this.func_70107_b(end.field_72450_a, end.field_72448_b, end.field_72449_c);
		}

		/**
		 * Opens its own control scope because chained copies call it directly right after
		 * spawning, outside their tick. A suppressed target cancels. Root and silence last 60
		 * ticks; if they fail and raid damage may not be retained, the projectile is removed.
		 * Otherwise it enters the attached phase, stops, snaps to the target's mid-height, blocks
		 * chakra charge, deals wrap damage and may spread chains.
		 */
		private void attach(LivingEntity owner, LivingEntity target) {
			try (JutsuEffectContext.Scope ignored = enterControlPhase()) {
				if (JutsuEffectContext.isCurrentAreaSuppressed(target)) {
					this.func_70106_y();
					return;
				}
				if (target.field_70170_p instanceof ServerWorld
						&& DeepForestAreaControlSystem.isTargetSuppressed((ServerWorld) target.field_70170_p, target, owner)) {
					this.func_70106_y();
					return;
				}
				this.controlApplied = CombatControlStatusSystem.tryRootAndSilenceFrom(owner, target, BLACK_IRON_ENCASE_TICKS, target.func_213303_ch(),
						"magnet_black_iron");
				if (!this.controlApplied && !CombatControlStatusSystem.mayRetainRaidDamage(owner, target)) {
					this.func_70106_y();
					return;
				}
				// The phase changes only after control is accepted, so the earlier removals skip
				// the status clearing in the removal override, which checks the attached phase.
				this.field_70180_af.func_187227_b(PHASE, 1);
				this.activeTicks = 0;
				this.func_213317_d(net.minecraft.util.math.vector.Vector3d.field_186680_a);
				this.func_70107_b(target.func_226277_ct_(), target.func_226278_cu_() + target.func_213302_cg() * 0.5D, target.func_226281_cx_());
				CombatControlStatusSystem.tryBlockChakraChargeFrom(owner, target, BLACK_IRON_ENCASE_TICKS,
						"magnet_black_iron");
				KekkeiJutsuEntities.damage(owner, target, BLACK_IRON_WRAP_DAMAGE * KageClanRuntimeSystem.getMagnetHealthDamageMultiplier(owner),
						ElementalJutsuDamage.forRequirement("magnet_black_iron", owner));
				net.minecraft.util.math.vector.Vector3d center = targetCenter(target);
				MagnetJutsuEffects.sound(this.field_70170_p, owner, center, "magnet_coffin_snap", 1.1F, 0.95F + this.field_70146_Z.nextFloat() * 0.1F);
				MagnetJutsuEffects.shake(this.field_70170_p, owner, center, 10.0D, 0.45F, 6, this.getVisualSeed());
				this.spawnNonRecursiveChains(owner, target);
			}
		}

		/**
		 * Runs at most once per projectile and only for chainable ones above tier 0 on the server;
		 * the flag is set before any work, so a re-entry cannot spread twice. A new effect id
		 * opens an area scope around the primary target, and an absorbing area cancels every
		 * chain.
		 */
		private void spawnNonRecursiveChains(LivingEntity owner, LivingEntity primaryTarget) {
			if (!this.chainable || this.chainTriggered || this.upgradeTier <= 0 || !(this.field_70170_p instanceof ServerWorld)) {
				return;
			}

			this.chainTriggered = true;
			double radius = blackIronChainRadius(this.upgradeTier);
			int maximumTargets = blackIronAdditionalTargetLimit(this.upgradeTier);
			double radiusSquared = radius * radius;
			AxisAlignedBB bounds = primaryTarget.func_174813_aQ().func_186662_g(radius);
			net.minecraft.util.math.vector.Vector3d areaCenter = primaryTarget.func_213303_ch();
			java.util.UUID effect = java.util.UUID.randomUUID();
			try (JutsuEffectContext.Scope ignored = JutsuEffectContext.enterArea((ServerWorld) this.field_70170_p, "magnet_black_iron",
					effect, owner, bounds, areaCenter,
					candidate -> JutsuEffectContext.sphereIntersects(areaCenter, radius, candidate))) {
				if (JutsuEffectContext.current().tryAbsorb()) {
					return;
				}
				// Candidates exclude the primary and must be valid, not suppressed by
				// DeepForestAreaControlSystem, controllable or raid-damage eligible, and within
				// the tier radius of the primary's position as measured by targetDistanceSquared.
				java.util.List<LivingEntity> candidates = new java.util.ArrayList<>(MultipartCombatTargets.livingEntities(this.field_70170_p,
						bounds,
						candidate -> candidate != primaryTarget && KekkeiJutsuEntities.isValidTarget(owner, candidate) && (
								!(candidate.field_70170_p instanceof ServerWorld)
										|| !DeepForestAreaControlSystem.isTargetSuppressed((ServerWorld) candidate.field_70170_p, candidate, owner))
								&& (RinneganJutsuEntities.isControlValidTarget(owner, candidate)
										|| CombatControlStatusSystem.mayRetainRaidDamage(owner, candidate))
								&& MultipartCombatTargets.targetDistanceSquared(candidate, areaCenter) <= radiusSquared));
				// Nearest first, then lower entity id, then UUID, so equal distances give the same
				// order on every run.
				candidates.sort(new java.util.Comparator<LivingEntity>() {
					@Override
					public int compare(LivingEntity left, LivingEntity right) {
						int distance = Double.compare(MultipartCombatTargets.targetDistanceSquared(left, areaCenter),
								MultipartCombatTargets.targetDistanceSquared(right, areaCenter));
						if (distance != 0) {
							return distance;
						}
						int entityId = Integer.compare(left.func_145782_y(), right.func_145782_y());
						return entityId != 0 ? entityId : left.func_110124_au().compareTo(right.func_110124_au());
					}
				});

				// Only successful spawns count toward the limit; candidates without line of effect
				// from the primary's centre, or whose copy fails to spawn, are skipped. With a
				// limit of 2 and three candidates, if the nearest is behind a wall, the second and
				// third get chains.
				int selected = 0;
				net.minecraft.util.math.vector.Vector3d chainOrigin = targetCenter(primaryTarget);
				for (LivingEntity chainedTarget : candidates) {
					if (selected >= maximumTargets) {
						return;
					}
					if (!JutsuRadialCombat.hasAreaLineOfEffect(this.field_70170_p, chainOrigin, chainedTarget)) {
						continue;
					}
					BlackIronEntity chained = new BlackIronEntity(BLACK_IRON, this.field_70170_p);
					// Copies are configured with chaining off, so they cannot spread further.
					chained.configure(owner, chainedTarget, this.getSlot(), this.upgradeTier, false);
					// The copy inherits the relocation flag, so it obeys the same 40-block pull
					// limit.
					chained.kamuiRiftRelocated = this.kamuiRiftRelocated;
					if (!this.field_70170_p.func_217376_c(chained)) {
						chained.func_70106_y();
						continue;
					}

					selected++;
					// These fields are set after spawning and before attach, so attach and every
					// later tick of the copy enter the chain's area scope instead of a direct one.
					chained.chainEffectId = JutsuEffectContext.current().getEffectId();
					chained.chainOrigin = primaryTarget.func_213303_ch();
					chained.chainRadius = radius;
					chained.attach(owner, chainedTarget);
				}
			}
		}

		/**
		 * Checks run in order and any failure removes the projectile: PretaChakraAbsorptionSystem
		 * protection, area suppression, village PvP protection and YamatoWoodLockingWallCastHelper
		 * blocking. TailedBeastRaidEntity targets only need raid damage permission and are never
		 * pulled; all others need controlApplied and isRootAndSilenceRefreshFrom to confirm this
		 * source.
		 */
		private void tickAttached(LivingEntity owner, LivingEntity target) {
			if (PretaChakraAbsorptionSystem.tryProtectTarget(target, owner, "magnet_black_iron")) {
				this.func_70106_y();
				return;
			}
			if (target.field_70170_p instanceof ServerWorld
					&& DeepForestAreaControlSystem.isTargetSuppressed((ServerWorld) target.field_70170_p, target, owner)) {
				this.cancelByAreaSuppression();
				return;
			}
			if (ShinobiPartyRelations.shouldBlockVillagePvpProtectionAndNotify(owner, target)) {
				this.func_70106_y();
				return;
			}
			if (YamatoWoodLockingWallCastHelper.isOutsideEffectBlocked(owner, target)) {
				this.func_70106_y();
				return;
			}
			if (target instanceof TailedBeastRaidEntity) {
				if (!CombatControlStatusSystem.mayRetainRaidDamage(owner, target)) {
					this.func_70106_y();
					return;
				}
			} else if (!this.controlApplied
					|| !CombatControlStatusSystem.isRootAndSilenceRefreshFrom(owner, target, "magnet_black_iron")) {
				this.func_70106_y();
				return;
			}
			// Counted before the pull and pulse, so the first attached tick is 1 and pulses fall
			// on 4, 8, …, 60.
			this.activeTicks++;
			// Compares squared distances: a relocated projectile pulls only while the owner is
			// within 40 blocks, 1600 squared.
			if (!this.kamuiRiftRelocated || owner.func_70068_e(target) <= KAMUI_RIFT_PULL_RANGE * KAMUI_RIFT_PULL_RANGE) {
				this.pullTarget(owner, target);
			}
			// Keeps the projectile at the target's mid-height after any pull.
			this.func_70107_b(target.func_226277_ct_(), target.func_226278_cu_() + target.func_213302_cg() * 0.5D, target.func_226281_cx_());
			if (this.activeTicks % BLACK_IRON_PULSE_INTERVAL_TICKS == 0) {
				boolean damaged = KekkeiJutsuEntities.damage(owner, target,
						BLACK_IRON_HEALTH_DAMAGE_PER_PULSE * KageClanRuntimeSystem.getMagnetHealthDamageMultiplier(owner),
						ElementalJutsuDamage.forRequirement("magnet_black_iron", owner));
				// Chakra is drained only on pulses whose damage actually landed.
				if (damaged) {
					JutsuCombatService.drainPlayerRawChakraAmount(target, BLACK_IRON_CHAKRA_DRAIN_PER_PULSE, "magnet_black_iron");
				}
			}
			// At 60 ticks the crush runs and the projectile is removed, which clears the control
			// statuses.
			if (this.activeTicks >= BLACK_IRON_ENCASE_TICKS) {
				this.crush(owner, target);
				this.func_70106_y();
			}
		}

		/**
		 * Crush damage is 33 times the owner's multiplier, followed by a ground burst under the
		 * target and a stronger shake seeded from the visual seed.
		 */
		private void crush(LivingEntity owner, LivingEntity target) {
			KekkeiJutsuEntities.damage(owner, target, BLACK_IRON_CRUSH_DAMAGE * KageClanRuntimeSystem.getMagnetHealthDamageMultiplier(owner),
					ElementalJutsuDamage.forRequirement("magnet_black_iron", owner));
			net.minecraft.util.math.vector.Vector3d center = targetCenter(target);
			MagnetJutsuEffects.groundBurst(this.field_70170_p, owner, target.func_213303_ch(), 10, this.usesDesertPalette(), null);
			MagnetJutsuEffects.sound(this.field_70170_p, owner, center, "magnet_coffin_crush", 1.2F, 0.95F + this.field_70146_Z.nextFloat() * 0.1F);
			MagnetJutsuEffects.shake(this.field_70170_p, owner, center, 14.0D, 0.8F, 8, this.getVisualSeed() * 31);
		}

		/**
		 * Plays the launch wave sound at the projectile with pitch randomised between 0.95 and
		 * 1.05.
		 */
		void playLaunch(LivingEntity owner) {
			MagnetJutsuEffects.sound(this.field_70170_p, owner, this.func_213303_ch(), "magnet_black_iron_wave", 1.0F, 0.95F + this.field_70146_Z.nextFloat() * 0.1F);
		}

		/**
		 * Raid targets and targets that were never controlled are not moved. The destination is
		 * 1.5 blocks along the owner's look from the owner's feet, and each step is the smaller of
		 * 0.35 and the distance over the ticks left, so the target arrives as the encase ends. At
		 * activeTicks 10 (51 ticks left), 12 blocks away gives 12 / 51 ≈ 0.24 per tick, while 30
		 * blocks is capped at 0.35.
		 */
		private void pullTarget(LivingEntity owner, LivingEntity target) {
			if (target instanceof TailedBeastRaidEntity || !this.controlApplied) {
				return;
			}
			net.minecraft.util.math.vector.Vector3d look = KekkeiJutsuEntities.safeNormalize(owner.func_70040_Z(), this.getJutsuDirection());
			net.minecraft.util.math.vector.Vector3d destination = owner.func_213303_ch().func_178787_e(look.func_186678_a(BLACK_IRON_HOLD_DISTANCE));
			net.minecraft.util.math.vector.Vector3d delta = destination.func_178788_d(target.func_213303_ch());
			double distance = delta.func_72433_c();
			if (distance > 1.0e-6D) {
				int remainingTicks = Math.max(1, BLACK_IRON_ENCASE_TICKS - this.activeTicks + 1);
				double step = Math.min(BLACK_IRON_PULL_SPEED, distance / remainingTicks);
				delta = delta.func_186678_a(step / distance);
			} else {
				delta = net.minecraft.util.math.vector.Vector3d.field_186680_a;
			}
			// Moving as SELF applies collision; velocity is then zeroed and the velocity-changed
			// flag raised, and the root anchor follows the new position so the root holds the
			// target where the pull left it.
			target.func_213315_a(MoverType.SELF, delta);
			target.func_213317_d(net.minecraft.util.math.vector.Vector3d.field_186680_a);
			target.field_70133_I = true;
			CombatControlStatusSystem.updateRootAnchor(target, target.func_213303_ch(), "magnet_black_iron");
		}

		/**
		 * Runs on even ticks only. Wisps spread 1.05 blocks when attached and 0.72 in flight
		 * around the smoothed render position, drifting slightly against the projectile's motion
		 * and upward.
		 */
		private void emitClientSmoke() {
			if (this.field_70173_aa % 2 != 0) {
				return;
			}
			double spread = this.isAttached() ? 1.05D : 0.72D;
			net.minecraft.util.math.vector.Vector3d visualPosition = this.getClientRenderPosition(1.0F);
			double x = visualPosition.field_72450_a + (this.field_70146_Z.nextDouble() - 0.5D) * spread;
			double y = visualPosition.field_72448_b + (this.field_70146_Z.nextDouble() - 0.5D) * spread;
			double z = visualPosition.field_72449_c + (this.field_70146_Z.nextDouble() - 0.5D) * spread;
			net.minecraft.util.math.vector.Vector3d drift = this.func_213322_ci().func_186678_a(-0.055D).func_72441_c(
					(this.field_70146_Z.nextDouble() - 0.5D) * 0.018D, 0.004D + this.field_70146_Z.nextDouble() * 0.012D,
					(this.field_70146_Z.nextDouble() - 0.5D) * 0.018D);
			this.field_70170_p.func_195594_a(this.usesDesertPalette()
					? IronSandWispParticle.desertWisp(0.24F + this.field_70146_Z.nextFloat() * 0.18F, 13 + this.field_70146_Z.nextInt(8),
							0.0008F + this.field_70146_Z.nextFloat() * 0.0018F)
					: IronSandWispParticle.wisp(0.24F + this.field_70146_Z.nextFloat() * 0.18F, 13 + this.field_70146_Z.nextInt(8),
							0.0008F + this.field_70146_Z.nextFloat() * 0.0018F),
					x, y, z, drift.field_72450_a, drift.field_72448_b, drift.field_72449_c);
		}

		/**
		 * Rebuilds the client view each tick, and a server jump beyond 32 blocks resets it. While
		 * attached the visual sits on the target's centre; in flight it predicts one step along a
		 * direction blended 62% old and 38% synced, then corrects toward the server position:
		 * errors beyond 3.575 blocks snap, and errors beyond 1.705 blocks close 35% of the gap,
		 * but only on ticks where the server position changed.
		 */
		private void tickClientVisualTrajectory() {
			net.minecraft.util.math.vector.Vector3d authoritative = this.func_213303_ch();
			int phase = this.field_70180_af.func_187225_a(PHASE).intValue();
			if (this.clientVisualPositionInitialized
					&& authoritative.func_72436_e(this.clientLastAuthoritativePosition) > CLIENT_TELEPORT_DISTANCE_SQ) {
				this.clientVisualPositionInitialized = false;
				this.clientTrail.clear();
			}
			if (!this.clientVisualPositionInitialized) {
				this.clientPreviousVisualPosition = authoritative;
				this.clientVisualPosition = authoritative;
				this.clientLastAuthoritativePosition = authoritative;
				this.clientVisualDirection = this.getJutsuDirection();
				this.clientVisualPhase = phase;
				this.clientVisualPositionInitialized = true;
			}
			this.clientPreviousVisualPosition = this.clientVisualPosition;
			if (phase == PROJECTILE_ATTACHED) {
				LivingEntity target = this.getTargetLiving();
				this.clientVisualPosition = target == null ? authoritative : targetCenter(target);
			} else {
				net.minecraft.util.math.vector.Vector3d synchronizedDirection = this.getJutsuDirection();
				this.clientVisualDirection = KekkeiJutsuEntities.safeNormalize(
						this.clientVisualDirection.func_186678_a(0.62D).func_178787_e(synchronizedDirection.func_186678_a(0.38D)),
						synchronizedDirection);
				net.minecraft.util.math.vector.Vector3d predicted = this.clientVisualPosition.func_178787_e(
						this.clientVisualDirection.func_186678_a(BLACK_IRON_PROJECTILE_SPEED));
				net.minecraft.util.math.vector.Vector3d error = authoritative.func_178788_d(predicted);
				boolean authorityAdvanced = authoritative.func_72436_e(this.clientLastAuthoritativePosition) > 1.0e-6D;
				double hardCorrectionDistance = 3.575D;
				double softCorrectionDistance = 1.7050000000000003D;
				if (error.func_189985_c() > hardCorrectionDistance * hardCorrectionDistance) {
					predicted = authoritative;
				} else if (authorityAdvanced
						&& error.func_189985_c() > softCorrectionDistance * softCorrectionDistance) {
					predicted = predicted.func_178787_e(error.func_186678_a(0.35D));
				}
				this.clientVisualPosition = predicted;
			}
			// On the switch to attached, the previous position moves 55% of the way to the new
			// one, so a 2-block gap becomes 0.9, shortening the interpolated jump; the encase
			// counter restarts.
			if (phase != this.clientVisualPhase) {
				if (phase == PROJECTILE_ATTACHED) {
					this.clientPreviousVisualPosition = this.clientVisualPosition.func_178787_e(
							this.clientPreviousVisualPosition.func_178788_d(this.clientVisualPosition).func_186678_a(0.45D));
					this.clientEncaseTicks = 0;
				}
			}
			// Attached: the two oldest trail points drop per tick, so a full 9-point trail is gone
			// in 5 ticks. Flying: the newest point is pushed, seeded with the previous one when
			// the trail is empty.
			if (phase == PROJECTILE_ATTACHED) {
				this.clientEncaseTicks++;
				this.clientTrail.pollLast();
				this.clientTrail.pollLast();
			} else {
				if (this.clientTrail.isEmpty()) {
					this.clientTrail.addFirst(this.clientPreviousVisualPosition);
				}
				this.clientTrail.addFirst(this.clientVisualPosition);
				while (this.clientTrail.size() > CLIENT_TRAIL_LENGTH) {
					this.clientTrail.pollLast();
				}
			}
			this.clientLastAuthoritativePosition = authoritative;
			this.clientVisualPhase = phase;
		}

		/**
		 * Returns a copy, so the renderer's list is independent of later ticks changing the deque.
		 */
		public java.util.List<net.minecraft.util.math.vector.Vector3d> getClientTrail() {
			return new java.util.ArrayList<>(this.clientTrail);
		}

		/**
		 * Zero when not attached; otherwise encase ticks minus one plus the partial tick, never
		 * negative. readSpawnData sets the counter to activeTicks + 1, so a client learning of a
		 * projectile at activeTicks 20 sees an age of 20 plus the partial tick.
		 */
		public float getClientEncaseAge(float partialTicks) {
			return this.isAttached() ? Math.max(0F, this.clientEncaseTicks - 1 + partialTicks) : 0F;
		}

		/**
		 * Falls back to the entity's real position on the server or before smoothing starts;
		 * otherwise interpolates between the last two smoothed positions with the partial tick
		 * clamped to 0..1.
		 */
		public net.minecraft.util.math.vector.Vector3d getClientRenderPosition(float partialTicks) {
			if (!this.field_70170_p.field_72995_K || !this.clientVisualPositionInitialized) {
				return this.func_213303_ch();
			}
			double alpha = Math.max(0.0D, Math.min(1.0D, partialTicks));
			return this.clientPreviousVisualPosition.func_178787_e(
					this.clientVisualPosition.func_178788_d(this.clientPreviousVisualPosition).func_186678_a(alpha));
		}

		/**
		 * Chained copies re-enter their shared area effect, bounded by the saved origin and
		 * radius; other projectiles use a direct context keyed by their own UUID. The owner is
		 * null on clients.
		 */
		private JutsuEffectContext.Scope enterControlPhase() {
			LivingEntity owner = this.field_70170_p.field_72995_K ? null : this.getOwnerLiving();
			if (this.chainEffectId != null && this.field_70170_p instanceof ServerWorld) {
				net.minecraft.util.math.AxisAlignedBB bounds = new net.minecraft.util.math.AxisAlignedBB(this.chainOrigin, this.chainOrigin)
						.func_186662_g(this.chainRadius);
				return JutsuEffectContext.enterArea((ServerWorld) this.field_70170_p, "magnet_black_iron", this.chainEffectId, owner,
						bounds, this.chainOrigin,
						candidate -> JutsuEffectContext.sphereIntersects(this.chainOrigin, this.chainRadius, candidate));
			}

			return JutsuEffectContext.enterDirect("magnet_black_iron", this.func_110124_au(), owner);
		}

		/**
		 * On the server, removing an attached projectile clears the root, silence and
		 * chakra-charge block this owner applied; it needs both a resolvable target and an owner
		 * UUID.
		 */
		@Override
		public void func_70106_y() {
			try (JutsuEffectContext.Scope ignored = enterControlPhase()) {
				if (!this.field_70170_p.field_72995_K && this.isAttached()) {
					LivingEntity target = this.getTargetLiving();
					java.util.UUID ownerId = this.getJutsuOwnerUuid();
					if (target != null && ownerId != null) {
						CombatControlStatusSystem.clearRootAndSilenceFrom(target, ownerId, "magnet_black_iron");
						CombatControlStatusSystem.clearChakraChargeBlockFrom(target, ownerId,
								"magnet_black_iron");
					}
				}
				super.func_70106_y();
			}
		}

		public boolean isAttached() {
			return this.field_70180_af.func_187225_a(PHASE).intValue() == PROJECTILE_ATTACHED;
		}

		public int getVisualSeed() {
			return this.field_70180_af.func_187225_a(VISUAL_SEED).intValue();
		}

		public boolean usesDesertPalette() {
			return this.field_70180_af.func_187225_a(DESERT_PALETTE).booleanValue();
		}

		/**
		 * Uses resolveLiving, which needs targetUuid. A client with no UUID adopts a live entity
		 * found under the synced id. A found target's id is written back so the synced id follows
		 * the entity.
		 */
		public LivingEntity getTargetLiving() {
			LivingEntity target = MagnetJutsuEntities.resolveLiving(this.field_70170_p, this.field_70180_af.func_187225_a(TARGET_ID), this.targetUuid);
			if (target == null && this.field_70170_p.field_72995_K) {
				net.minecraft.entity.Entity synced = this.field_70170_p.func_73045_a(this.field_70180_af.func_187225_a(TARGET_ID));
				if (synced instanceof LivingEntity && synced.func_70089_S() && !synced.field_70128_L) {
					this.targetUuid = synced.func_110124_au();
					target = (LivingEntity) synced;
				}
			}
			if (target != null) {
				this.field_70180_af.func_187227_b(TARGET_ID, target.func_145782_y());
			}
			return target;
		}

		public int getUpgradeTier() {
			return requireBlackIronUpgradeTier(this.upgradeTier, "Black Iron runtime state");
		}

		public boolean isChainable() {
			return this.chainable;
		}

		/**
		 * Field order must match readSpawnData exactly. The target UUID is preceded by a presence
		 * flag and may be absent only for a relocated projectile without a target; otherwise a
		 * missing UUID throws.
		 */
		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			super.writeSpawnData(buffer);
			buffer.func_150787_b(requireBlackIronUpgradeTier(this.upgradeTier, "Black Iron spawn data"));
			buffer.writeBoolean(this.chainable);
			buffer.writeBoolean(this.chainTriggered);
			java.util.UUID target = this.kamuiRiftRelocated && this.targetUuid == null
					? null
					: requireUuid(this.targetUuid, "Black Iron spawn target");
			buffer.writeBoolean(target != null);
			if (target != null) {
				buffer.func_179252_a(target);
			}
			buffer.func_150787_b(this.field_70180_af.func_187225_a(TARGET_ID));
			buffer.func_150787_b(this.field_70180_af.func_187225_a(PHASE));
			buffer.writeInt(this.field_70180_af.func_187225_a(VISUAL_SEED));
			buffer.func_150787_b(this.activeTicks);
			buffer.writeBoolean(this.usesDesertPalette());
			buffer.writeBoolean(this.kamuiRiftRelocated);
		}

		/**
		 * Reads every field into locals, rejects trailing bytes and validates before applying
		 * anything, so a rejected packet leaves the entity untouched. A missing UUID is allowed
		 * only for a relocated projectile that is not attached.
		 */
		@Override
		public void readSpawnData(PacketBuffer buffer) {
			KekkeiJutsuEntities.BaseKekkeiEntity.BaseSpawnData baseData = this.readBaseSpawnData(buffer, "Black Iron spawn data");
			int readTier = requireBlackIronUpgradeTier(buffer.func_150792_a(), "Black Iron spawn data");
			boolean readChainable = buffer.readBoolean();
			boolean readChainTriggered = buffer.readBoolean();
			java.util.UUID readTarget = buffer.readBoolean() ? buffer.func_179253_g() : null;
			int readTargetId = buffer.func_150792_a();
			int readPhase = buffer.func_150792_a();
			int readSeed = buffer.readInt();
			int readActiveTicks = buffer.func_150792_a();
			boolean desertPalette = buffer.readBoolean();
			boolean readKamuiRiftRelocated = buffer.readBoolean();
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Black Iron spawn data");
			if (readTarget == null && (!readKamuiRiftRelocated || readPhase == PROJECTILE_ATTACHED)) {
				throw new IllegalStateException("Black Iron spawn data requires UUID metadata.");
			}

			this.applyBaseSpawnData(baseData);
			this.upgradeTier = readTier;
			this.chainable = readChainable;
			this.chainTriggered = readChainTriggered;
			this.kamuiRiftRelocated = readKamuiRiftRelocated;
			this.targetUuid = readTarget;
			this.field_70180_af.func_187227_b(TARGET_ID, readTargetId);
			this.field_70180_af.func_187227_b(PHASE, readPhase);
			this.field_70180_af.func_187227_b(VISUAL_SEED, readSeed);
			this.activeTicks = readActiveTicks;
			// Restores the client encase counter for projectiles already attached when the client
			// first learns of them.
			this.clientEncaseTicks = readPhase == PROJECTILE_ATTACHED ? readActiveTicks + 1 : 0;
			this.field_70180_af.func_187227_b(DESERT_PALETTE, desertPalette);
		}

		/**
		 * Target is omitted only for a relocated projectile without a target, and
		 * KamuiRiftRelocated is written only when true because a missing key loads as false. Chain
		 * fields are saved only for chained copies.
		 */
		@Override
		protected void func_213281_b(CompoundNBT compound) {
			super.func_213281_b(compound);
			compound.func_74768_a("UpgradeTier", requireBlackIronUpgradeTier(this.upgradeTier, "Black Iron saved data"));
			compound.func_74757_a("Chainable", this.chainable);
			compound.func_74757_a("ChainTriggered", this.chainTriggered);
			if (!this.kamuiRiftRelocated || this.targetUuid != null) {
				compound.func_186854_a("Target", requireUuid(this.targetUuid, "Black Iron saved target"));
			}
			if (this.kamuiRiftRelocated) {
				compound.func_74757_a("KamuiRiftRelocated", true);
			}
			compound.func_74768_a("TargetId", this.field_70180_af.func_187225_a(TARGET_ID));
			compound.func_74768_a("Phase", this.field_70180_af.func_187225_a(PHASE));
			compound.func_74768_a("VisualSeed", this.field_70180_af.func_187225_a(VISUAL_SEED));
			compound.func_74768_a("ActiveTicks", this.activeTicks);
			compound.func_74757_a("ControlApplied", this.controlApplied);
			if (this.chainEffectId != null) {
				compound.func_186854_a("ChainEffect", this.chainEffectId);
				compound.func_74780_a("ChainOriginX", this.chainOrigin.field_72450_a);
				compound.func_74780_a("ChainOriginY", this.chainOrigin.field_72448_b);
				compound.func_74780_a("ChainOriginZ", this.chainOrigin.field_72449_c);
				compound.func_74780_a("ChainRadius", this.chainRadius);
			}
			compound.func_74757_a("DesertPalette", this.usesDesertPalette());
		}

		/**
		 * A missing Chainable loads as true and a missing ChainTriggered as false; present ones go
		 * through readRequiredSavedBoolean. A chained copy whose origin is not finite or whose
		 * radius lies outside (0, 32] drops its chain link and is removed through the base
		 * removal, skipping this class's status clearing; a radius of 40, for example, removes it.
		 */
		@Override
		protected void func_70037_a(CompoundNBT compound) {
			super.func_70037_a(compound);
			this.upgradeTier = readOptionalBlackIronUpgradeTier(compound, "Black Iron saved data");
			this.chainable = !compound.func_74764_b("Chainable")
					|| KekkeiJutsuEntities.readRequiredSavedBoolean(compound, "Chainable", "Black Iron saved data");
			this.chainTriggered = compound.func_74764_b("ChainTriggered")
					&& KekkeiJutsuEntities.readRequiredSavedBoolean(compound, "ChainTriggered", "Black Iron saved data");
			this.targetUuid = compound.func_186855_b("Target") ? compound.func_186857_a("Target") : null;
			this.kamuiRiftRelocated = compound.func_74767_n("KamuiRiftRelocated");
			this.field_70180_af.func_187227_b(TARGET_ID, compound.func_74762_e("TargetId"));
			this.field_70180_af.func_187227_b(PHASE, compound.func_74762_e("Phase"));
			this.field_70180_af.func_187227_b(VISUAL_SEED, compound.func_74762_e("VisualSeed"));
			this.activeTicks = compound.func_74762_e("ActiveTicks");
			this.controlApplied = compound.func_74767_n("ControlApplied");
			this.chainEffectId = compound.func_186855_b("ChainEffect") ? compound.func_186857_a("ChainEffect") : null;
			if (this.chainEffectId != null) {
				this.chainOrigin = new net.minecraft.util.math.vector.Vector3d(
						compound.func_74769_h("ChainOriginX"), compound.func_74769_h("ChainOriginY"), compound.func_74769_h("ChainOriginZ"));
				this.chainRadius = compound.func_74769_h("ChainRadius");
				if (!SaiInkFlushEntity.finite(this.chainOrigin) || !Double.isFinite(this.chainRadius)
						|| this.chainRadius <= 0.0D || this.chainRadius > 32.0D) {
					this.chainEffectId = null;
					this.controlApplied = false;
					super.func_70106_y();
				}
			}
			this.field_70180_af.func_187227_b(DESERT_PALETTE, compound.func_74767_n("DesertPalette"));
		}
	}

	/**
	 * Two constructs, index 0 and 1, share one entity, and each moves through waiting, flying,
	 * impact and done, with a hammer state machine running alongside. All of it lives in synced
	 * data parameters, and the entity removes itself once both constructs are done and the hammer
	 * is idle or finished.
	 */
	public static class IronSandAssaultEntity extends KekkeiJutsuEntities.BaseKekkeiEntity {
		/**
		 * Per-construct state, float position and impact age, plus hammer state, age and position,
		 * and the endpoint clients use for prediction.
		 */
		private static final DataParameter<Integer> STATE_0 = EntityDataManager.func_187226_a(IronSandAssaultEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> STATE_1 = EntityDataManager.func_187226_a(IronSandAssaultEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Float> POS_0_X = EntityDataManager.func_187226_a(IronSandAssaultEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> POS_0_Y = EntityDataManager.func_187226_a(IronSandAssaultEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> POS_0_Z = EntityDataManager.func_187226_a(IronSandAssaultEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> POS_1_X = EntityDataManager.func_187226_a(IronSandAssaultEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> POS_1_Y = EntityDataManager.func_187226_a(IronSandAssaultEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> POS_1_Z = EntityDataManager.func_187226_a(IronSandAssaultEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Integer> IMPACT_AGE_0 = EntityDataManager.func_187226_a(IronSandAssaultEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> IMPACT_AGE_1 = EntityDataManager.func_187226_a(IronSandAssaultEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> VISUAL_SEED = EntityDataManager.func_187226_a(IronSandAssaultEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Boolean> DESERT_PALETTE = EntityDataManager.func_187226_a(IronSandAssaultEntity.class, DataSerializers.field_187198_h);
		private static final DataParameter<Integer> HAMMER_STATE = EntityDataManager.func_187226_a(IronSandAssaultEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> HAMMER_AGE = EntityDataManager.func_187226_a(IronSandAssaultEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Float> HAMMER_X = EntityDataManager.func_187226_a(IronSandAssaultEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> HAMMER_Y = EntityDataManager.func_187226_a(IronSandAssaultEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> HAMMER_Z = EntityDataManager.func_187226_a(IronSandAssaultEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> END_X = EntityDataManager.func_187226_a(IronSandAssaultEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> END_Y = EntityDataManager.func_187226_a(IronSandAssaultEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> END_Z = EntityDataManager.func_187226_a(IronSandAssaultEntity.class, DataSerializers.field_187193_c);

		/**
		 * hammerTarget is the entity the forming hammer follows; trackedTarget, when set, makes
		 * constructs home on that entity and is cleared once it is lost.
		 */
		private java.util.UUID hammerTarget;
		private java.util.UUID trackedTarget;
		/**
		 * Per-construct smoothed headings, used only while tracking; endpoint keeps full precision
		 * on the server; traveled sums step lengths per construct.
		 */
		private final net.minecraft.util.math.vector.Vector3d[] headings = new net.minecraft.util.math.vector.Vector3d[2];
		private net.minecraft.util.math.vector.Vector3d endpoint = net.minecraft.util.math.vector.Vector3d.field_186680_a;
		private final double[] traveled = new double[2];
		/**
		 * UUIDs that construct 0 damaged and controlled; construct 1 hitting one of them is a dual
		 * hit.
		 */
		private final java.util.Set<java.util.UUID> firstHits = new java.util.HashSet<>();
		/**
		 * Client-only smoothing state per construct, never saved or sent.
		 */
		private final net.minecraft.util.math.vector.Vector3d[] clientPreviousProjectilePositions = {
				net.minecraft.util.math.vector.Vector3d.field_186680_a, net.minecraft.util.math.vector.Vector3d.field_186680_a };
		private final net.minecraft.util.math.vector.Vector3d[] clientProjectilePositions = {
				net.minecraft.util.math.vector.Vector3d.field_186680_a, net.minecraft.util.math.vector.Vector3d.field_186680_a };
		private final net.minecraft.util.math.vector.Vector3d[] clientLastAuthoritativePositions = {
				net.minecraft.util.math.vector.Vector3d.field_186680_a, net.minecraft.util.math.vector.Vector3d.field_186680_a };
		private final int[] clientProjectileStates = { ASSAULT_WAITING, ASSAULT_WAITING };
		private boolean clientProjectilePositionsInitialized;

		public IronSandAssaultEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(IRON_SAND_ASSAULT, world);
		}

		public IronSandAssaultEntity(EntityType<? extends IronSandAssaultEntity> type, World world) {
			super(type, world);
		}

		/**
		 * After the untracked setup, a valid target replaces the endpoint with its mid-height,
		 * which may lie beyond the 16-block clamp, and turns on homing.
		 */
		public void configure(LivingEntity owner, net.minecraft.util.math.vector.Vector3d targetEndpoint, int slot, LivingEntity target) {
			this.configure(owner, targetEndpoint, slot);
			if (target != null && KekkeiJutsuEntities.isValidTarget(owner, target)) {
				this.trackedTarget = target.func_110124_au();
				this.setEndpoint(targetCenter(target));
			}
		}

		/**
		 * The offset runs from the owner's eye to the requested endpoint, or 16 blocks along the
		 * look when none is given, and its length is clamped to 0.5..16: a point 30 blocks away
		 * becomes 16 along the same line, one 0.2 away becomes 0.5. The entity sits at 62% of
		 * owner height, 0.75 ahead; constructs start at shoulder height, 0.15 behind and 1.25 to
		 * each side.
		 */
		public void configure(LivingEntity owner, net.minecraft.util.math.vector.Vector3d targetEndpoint, int slot) {
			LivingEntity requiredOwner = KekkeiJutsuEntities.requireEntityOwner(owner, "Iron Sand Gathering Assault configuration");
			net.minecraft.util.math.vector.Vector3d eye = requiredOwner.func_174824_e(1F);
			net.minecraft.util.math.vector.Vector3d offset = targetEndpoint == null
					? requiredOwner.func_70040_Z().func_186678_a(ASSAULT_RANGE)
					: targetEndpoint.func_178788_d(eye);
			net.minecraft.util.math.vector.Vector3d direction = KekkeiJutsuEntities.safeNormalize(offset, requiredOwner.func_70040_Z());
			double length = Math.min(ASSAULT_RANGE, Math.max(0.5D, offset.func_72433_c()));
			this.setEndpoint(eye.func_178787_e(direction.func_186678_a(length)));
			net.minecraft.util.math.vector.Vector3d right = safeRight(direction);
			net.minecraft.util.math.vector.Vector3d center = requiredOwner.func_213303_ch().func_72441_c(0.0D, requiredOwner.func_213302_cg() * 0.62D, 0.0D)
					.func_178787_e(direction.func_186678_a(0.75D));
			this.configureBase(requiredOwner, center, direction, slot, "magnet_iron_sand_gathering_assault");
			net.minecraft.util.math.vector.Vector3d shoulders = requiredOwner.func_213303_ch()
					.func_72441_c(0.0D, requiredOwner.func_213302_cg() * 0.98D, 0.0D).func_178788_d(direction.func_186678_a(0.15D));
			this.setProjectilePosition(0, shoulders.func_178787_e(right.func_186678_a(-1.25D)));
			this.setProjectilePosition(1, shoulders.func_178787_e(right.func_186678_a(1.25D)));
			this.setState(0, ASSAULT_WAITING);
			this.setState(1, ASSAULT_WAITING);
			this.field_70180_af.func_187227_b(VISUAL_SEED, this.field_70146_Z.nextInt());
			this.field_70180_af.func_187227_b(DESERT_PALETTE, KageClanRuntimeSystem.usesDesertSandPalette(requiredOwner));
		}

		public void cancelByAreaSuppression() {
			if (!this.field_70128_L) {
				this.func_70106_y();
			}
		}

		@Override
		public ElementalJutsuEntity.Element getJutsuElement() {
			return ElementalJutsuEntity.Element.MAGNET;
		}

		@Override
		protected void func_70088_a() {
			super.func_70088_a();
			this.field_70180_af.func_187214_a(STATE_0, ASSAULT_WAITING);
			this.field_70180_af.func_187214_a(STATE_1, ASSAULT_WAITING);
			this.field_70180_af.func_187214_a(POS_0_X, 0F);
			this.field_70180_af.func_187214_a(POS_0_Y, 0F);
			this.field_70180_af.func_187214_a(POS_0_Z, 0F);
			this.field_70180_af.func_187214_a(POS_1_X, 0F);
			this.field_70180_af.func_187214_a(POS_1_Y, 0F);
			this.field_70180_af.func_187214_a(POS_1_Z, 0F);
			this.field_70180_af.func_187214_a(IMPACT_AGE_0, 0);
			this.field_70180_af.func_187214_a(IMPACT_AGE_1, 0);
			this.field_70180_af.func_187214_a(VISUAL_SEED, 0);
			this.field_70180_af.func_187214_a(DESERT_PALETTE, Boolean.valueOf(false));
			this.field_70180_af.func_187214_a(END_X, 0F);
			this.field_70180_af.func_187214_a(END_Y, 0F);
			this.field_70180_af.func_187214_a(END_Z, 0F);
			this.field_70180_af.func_187214_a(HAMMER_STATE, HAMMER_NONE);
			this.field_70180_af.func_187214_a(HAMMER_AGE, 0);
			this.field_70180_af.func_187214_a(HAMMER_X, 0F);
			this.field_70180_af.func_187214_a(HAMMER_Y, 0F);
			this.field_70180_af.func_187214_a(HAMMER_Z, 0F);
		}

		/**
		 * The tick runs in the entity's native area scope and returns if that area is cancelled.
		 * Clients update visuals only. On the server the gather sound plays at age 1, construct
		 * launches follow the gather timings, both constructs and the hammer advance, and removal
		 * waits until both constructs are done and the hammer is idle or done.
		 */
		@Override
		public void func_70071_h_() {
			try (JutsuEffectContext.Scope iceeramenAreaScope = JutsuEffectContext.enterNativeArea(this)) {
				if (JutsuEffectContext.cancelCurrentNativeArea(this)) {
					return;
				}
				super.func_70071_h_();
				if (this.field_70170_p.field_72995_K) {
					this.tickClientVisualTrajectories();
					this.emitClientSmoke();
					return;
				}
				LivingEntity owner = this.getOwnerLiving();
				if (JutsuProjectileLifecycle.removeIfInvalid(this, owner)) {
					return;
				}
				if (this.field_70173_aa == 1) {
					MagnetJutsuEffects.sound(this.field_70170_p, owner, this.func_213303_ch(), "magnet_sand_gather", 1.1F, 0.95F + this.field_70146_Z.nextFloat() * 0.1F);
				}
				if (this.field_70173_aa >= ASSAULT_GATHER_TICKS && this.getState(0) == ASSAULT_WAITING) {
					this.launch(owner, 0);
				}
				if (this.field_70173_aa >= ASSAULT_GATHER_TICKS + ASSAULT_SECOND_LAUNCH_DELAY_TICKS && this.getState(1) == ASSAULT_WAITING) {
					this.launch(owner, 1);
				}
				this.tickConstruct(owner, 0);
				this.tickConstruct(owner, 1);
				this.tickHammer(owner);
				int hammer = this.getHammerState();
				if (this.getState(0) == ASSAULT_DONE && this.getState(1) == ASSAULT_DONE
						&& (hammer == HAMMER_NONE || hammer == HAMMER_DONE)) {
					this.func_70106_y();
				}
			}
		}

		/**
		 * Marks the construct flying and plays its spin sound, pitched higher for construct 1.
		 */
		private void launch(LivingEntity owner, int index) {
			this.setState(index, ASSAULT_FLYING);
			MagnetJutsuEffects.sound(this.field_70170_p, owner, this.getProjectilePosition(index), "magnet_drill_spin", 1F, index == 0 ? 1F : 1.08F);
		}

		/**
		 * Waiting and done constructs do nothing; impacted ones age and finish after 16 ticks. A
		 * flying construct refreshes the endpoint from a tracked target, then either turns 70% old
		 * heading plus 30% toward the endpoint at a fixed 1.2 per tick when tracking, or heads
		 * straight at the endpoint with a step shortened to the remaining distance.
		 */
		private void tickConstruct(LivingEntity owner, int index) {
			int state = this.getState(index);
			if (state == ASSAULT_WAITING || state == ASSAULT_DONE) {
				return;
			}
			if (state == ASSAULT_IMPACT) {
				int age = this.getImpactAge(index) + 1;
				this.setImpactAge(index, age);
				if (age >= ASSAULT_IMPACT_VISUAL_TICKS) {
					this.setState(index, ASSAULT_DONE);
				}
				return;
			}
			net.minecraft.util.math.vector.Vector3d start = this.getProjectilePosition(index);
			LivingEntity tracked = this.trackedLiving(owner);
			if (tracked != null) {
				this.setEndpoint(targetCenter(tracked));
			}
			net.minecraft.util.math.vector.Vector3d remaining = this.endpoint.func_178788_d(start);
			net.minecraft.util.math.vector.Vector3d desired = KekkeiJutsuEntities.safeNormalize(remaining, this.getJutsuDirection());
			net.minecraft.util.math.vector.Vector3d direction;
			double stepLength;
			if (this.trackedTarget != null) {
				net.minecraft.util.math.vector.Vector3d heading = this.headings[index] == null ? desired : this.headings[index];
				direction = KekkeiJutsuEntities.safeNormalize(
						heading.func_186678_a(0.7D).func_178787_e(desired.func_186678_a(ASSAULT_TRACKING_TURN)),
						desired);
				this.headings[index] = direction;
				stepLength = ASSAULT_PROJECTILE_SPEED;
			} else {
				direction = desired;
				stepLength = Math.min(ASSAULT_PROJECTILE_SPEED, remaining.func_72433_c());
			}
			net.minecraft.util.math.vector.Vector3d end = start.func_178787_e(direction.func_186678_a(stepLength));
			// Two destination checks run: first on the unswept end, then on the segment up to any
			// impact point; either one returning true stops this tick.
			if (JutsuProjectileLifecycle.removeIfDestinationUnavailable(this, end)) {
				return;
			}
			Impact impact = this.findImpact(owner, start, end);
			net.minecraft.util.math.vector.Vector3d sweepEnd = impact == null ? end : impact.position;
			if (JutsuProjectileLifecycle.removeIfDestinationInvalid(this, start, sweepEnd)) {
				return;
			}
			if (impact != null) {
				this.explode(owner, index, impact.position);
				return;
			}
			this.traveled[index] += stepLength;
			this.setProjectilePosition(index, end);
			// If tracking is lost mid-flight the budget drops to 16, so a construct that has
			// already flown further detonates on this step.
			double flight = this.trackedTarget != null ? ASSAULT_TRACKING_FLIGHT : ASSAULT_RANGE;
			// A step shorter than the full 1.2 means the endpoint was reached; the 1.19999 margin
			// keeps float noise on a full step from triggering it. For an endpoint 16 blocks away,
			// 13 full steps cover 15.6 and a 0.4 final step detonates there; tracked, the 26-block
			// budget ends after 22 steps (26.4).
			if (stepLength < 1.19999D || this.traveled[index] >= flight - 1e-5D) {
				this.explode(owner, index, end);
			}
		}

		/**
		 * Server only. Once the tracked entity is gone, dead, elsewhere or invalid, trackedTarget
		 * is cleared for good and constructs fly straight to the last endpoint with the 16-block
		 * budget.
		 */
		private LivingEntity trackedLiving(LivingEntity owner) {
			if (this.trackedTarget == null || !(this.field_70170_p instanceof ServerWorld)) {
				return null;
			}
			net.minecraft.entity.Entity entity = ((ServerWorld) this.field_70170_p).func_217461_a(this.trackedTarget);
			if (entity instanceof LivingEntity && entity.func_70089_S()
					&& MagnetJutsuEntities.isLiveTarget(owner, (LivingEntity) entity)) {
				return (LivingEntity) entity;
			}
			this.trackedTarget = null;
			return null;
		}

		/**
		 * Keeps the server's double endpoint and the synced float copy together.
		 */
		private void setEndpoint(net.minecraft.util.math.vector.Vector3d endpoint) {
			this.endpoint = endpoint;
			this.field_70180_af.func_187227_b(END_X, (float) endpoint.field_72450_a);
			this.field_70180_af.func_187227_b(END_Y, (float) endpoint.field_72448_b);
			this.field_70180_af.func_187227_b(END_Z, (float) endpoint.field_72449_c);
		}

		/**
		 * Returns the nearest of a block hit and swept hits on any valid target, compared by
		 * squared distance from start. Candidates come from the segment's box grown by the 0.58
		 * collision radius; null means nothing was hit.
		 */
		private Impact findImpact(LivingEntity owner, net.minecraft.util.math.vector.Vector3d start, net.minecraft.util.math.vector.Vector3d end) {
			BlockRayTraceResult blockHit = this.field_70170_p
					.func_217299_a(new RayTraceContext(start, end, RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, this));
			net.minecraft.util.math.vector.Vector3d bestPoint = blockHit != null
					&& blockHit.func_216346_c() == RayTraceResult.Type.BLOCK ? blockHit.func_216347_e() : null;
			double bestDistance = bestPoint == null ? Double.POSITIVE_INFINITY : start.func_72436_e(bestPoint);
			net.minecraft.util.math.AxisAlignedBB path = new net.minecraft.util.math.AxisAlignedBB(
					Math.min(start.field_72450_a, end.field_72450_a), Math.min(start.field_72448_b, end.field_72448_b),
					Math.min(start.field_72449_c, end.field_72449_c), Math.max(start.field_72450_a, end.field_72450_a),
					Math.max(start.field_72448_b, end.field_72448_b), Math.max(start.field_72449_c, end.field_72449_c))
							.func_186662_g(ASSAULT_COLLISION_RADIUS);
			for (LivingEntity target : MultipartCombatTargets.livingEntities(this.field_70170_p, path,
					candidate -> KekkeiJutsuEntities.isValidTarget(owner, candidate))) {
				Optional<net.minecraft.util.math.vector.Vector3d> hit = Optional
						.ofNullable(MultipartCombatTargets.rayHit(target, start, end, ASSAULT_COLLISION_RADIUS));
				if (!hit.isPresent()) {
					continue;
				}
				net.minecraft.util.math.vector.Vector3d point = hit.orElse(start);
				double distance = start.func_72436_e(point);
				if (distance < bestDistance) {
					bestPoint = point;
					bestDistance = distance;
				}
			}
			return bestPoint == null ? null : new Impact(bestPoint);
		}

		/**
		 * Visuals play even when the impact is suppressed, and then the construct stays in the
		 * impact state to finish them. An absorbing area marks it done at once. Each target within
		 * 3 blocks by centre distance and with line of effect is handled in turn, and a suppressed
		 * target ends the whole explosion.
		 */
		private void explode(LivingEntity owner, int index, net.minecraft.util.math.vector.Vector3d position) {
			this.setProjectilePosition(index, position);
			this.setState(index, ASSAULT_IMPACT);
			this.setImpactAge(index, 0);
			MagnetJutsuEffects.groundBurst(this.field_70170_p, owner, position, 6, this.usesDesertPalette(), this.getJutsuDirection());
			MagnetJutsuEffects.sound(this.field_70170_p, owner, position, "magnet_spear_impact", 1.3F, 0.95F + this.field_70146_Z.nextFloat() * 0.1F);
			MagnetJutsuEffects.shake(this.field_70170_p, owner, position, 18.0D, 0.9F, 8, this.getVisualSeed() + index * 7919);
			if (DeepForestAreaControlSystem.isAreaImpactSuppressed(
					this.field_70170_p, position, "magnet_iron_sand_gathering_assault", owner)) {
				return;
			}
			try (JutsuEffectContext.Scope impact = JutsuEffectContext.enterSphere(
					(ServerWorld) this.field_70170_p, "magnet_iron_sand_gathering_assault",
					this, position, ASSAULT_EXPLOSION_RADIUS)) {
				if (JutsuEffectContext.current().tryAbsorb()) {
					this.setState(index, ASSAULT_DONE);
					return;
				}
				AxisAlignedBB area = new AxisAlignedBB(
						position.field_72450_a - ASSAULT_EXPLOSION_RADIUS, position.field_72448_b - ASSAULT_EXPLOSION_RADIUS,
						position.field_72449_c - ASSAULT_EXPLOSION_RADIUS, position.field_72450_a + ASSAULT_EXPLOSION_RADIUS,
						position.field_72448_b + ASSAULT_EXPLOSION_RADIUS, position.field_72449_c + ASSAULT_EXPLOSION_RADIUS);
				java.util.List<LivingEntity> targets = MultipartCombatTargets.livingEntities(this.field_70170_p, area,
						candidate -> KekkeiJutsuEntities.isValidTarget(owner, candidate)
								&& !DeepForestAreaControlSystem.isTargetSuppressed(
								(ServerWorld) this.field_70170_p, candidate, owner)
								&& MultipartCombatTargets.centerDistanceSquared(candidate, position, 0.5D)
										<= ASSAULT_EXPLOSION_RADIUS * ASSAULT_EXPLOSION_RADIUS);
				for (LivingEntity target : targets) {
					if (!JutsuRadialCombat.hasAreaLineOfEffect(this.field_70170_p, position, target)) {
						continue;
					}
					if (JutsuEffectContext.isCurrentAreaSuppressed(target)) {
						this.setState(index, ASSAULT_DONE);
						return;
					}
					// Wood clone interception is only checked when the root would otherwise land;
					// an intercepted attempt skips damage and control for that target.
					boolean controlEligible =
							CombatControlStatusSystem.wouldAcquireRootAndSilenceBeforeWoodClone(
									owner, target, ASSAULT_STUN_TICKS, "magnet_iron_sand_assault");
					YamatoWoodClonePassiveSystem.HardControlInterception interception = controlEligible
							? YamatoWoodClonePassiveSystem.tryInterceptDamagingJutsuHardControl(
									owner, target, "magnet_iron_sand_assault")
							: YamatoWoodClonePassiveSystem.HardControlInterception.NOT_APPLICABLE;
					if (interception.consumesControlAttempt()) {
						continue;
					}
					net.minecraft.util.DamageSource assaultDamage = ElementalJutsuDamage.forRequirement(
							"magnet_iron_sand_gathering_assault", owner);
					boolean damaged = KekkeiJutsuEntities.damage(owner, target,
							ASSAULT_EXPLOSION_DAMAGE * KageClanRuntimeSystem.getMagnetHealthDamageMultiplier(owner),
							assaultDamage);
					// Targets that take no damage, or that resist the 30-tick root and silence,
					// get no coating and are not recorded as first hits.
					if (!damaged) {
						continue;
					}
					boolean controlled = CombatControlStatusSystem.tryRootAndSilenceFromAfterAcceptedHardControl(
							owner, target, ASSAULT_STUN_TICKS, target.func_213303_ch(),
							"magnet_iron_sand_assault", assaultDamage);
					if (!controlled) {
						continue;
					}
					// Construct 0 damaging and controlling A adds A to firstHits; when construct 1
					// does the same to A, the root runs 30 + 40 = 70 ticks, the coating lasts 70
					// and is sealed, and the hammer starts on A if none has started yet.
					boolean dualHit = index == 1 && this.firstHits.contains(target.func_110124_au());
					int coatingTicks = ASSAULT_STUN_TICKS;
					if (controlled && dualHit) {
						StatusController.applyMovementRoot(target,
								ASSAULT_STUN_TICKS + ASSAULT_DUAL_HIT_EXTRA_ROOT_TICKS,
								"magnet_iron_sand_assault_seal");
						coatingTicks += ASSAULT_DUAL_HIT_EXTRA_ROOT_TICKS;
						this.startHammer(owner, target);
					}
					if (index == 0) {
						this.firstHits.add(target.func_110124_au());
					}
					this.applyCoating(owner, target, coatingTicks, dualHit);
				}
			}
		}
		
		/**
		 * One hammer per assault entity; later dual hits leave it alone.
		 */
		private void startHammer(LivingEntity owner, LivingEntity target) {
			if (this.getHammerState() != HAMMER_NONE) {
				return;
			}
			this.hammerTarget = target.func_110124_au();
			this.setHammerPosition(this.hammerGround(target));
			this.field_70180_af.func_187227_b(HAMMER_AGE, 0);
			this.field_70180_af.func_187227_b(HAMMER_STATE, HAMMER_FORMING);
			MagnetJutsuEffects.sound(this.field_70170_p, owner, this.getHammerPosition().func_72441_c(0D, ASSAULT_HAMMER_HEIGHT, 0D),
					"magnet_sand_gather", 1.2F, 0.78F);
		}

		/**
		 * Age is incremented before the comparison and reset to 0 on each transition. Forming
		 * re-centres on the target's ground each tick for 12 ticks, falling lasts 3 and then
		 * slams, and landed rests 16 before finishing.
		 */
		private void tickHammer(LivingEntity owner) {
			int state = this.getHammerState();
			if (state == HAMMER_NONE || state == HAMMER_DONE) {
				return;
			}
			int age = this.field_70180_af.func_187225_a(HAMMER_AGE).intValue() + 1;
			this.field_70180_af.func_187227_b(HAMMER_AGE, age);
			if (state == HAMMER_FORMING) {
				net.minecraft.entity.Entity target = this.hammerTarget == null ? null : ((ServerWorld) this.field_70170_p).func_217461_a(this.hammerTarget);
				if (target instanceof LivingEntity && target.func_70089_S()) {
					this.setHammerPosition(this.hammerGround((LivingEntity) target));
				}
				if (age >= ASSAULT_HAMMER_FORM_TICKS) {
					this.field_70180_af.func_187227_b(HAMMER_STATE, HAMMER_FALLING);
					this.field_70180_af.func_187227_b(HAMMER_AGE, 0);
				}
			} else if (state == HAMMER_FALLING) {
				if (age >= ASSAULT_HAMMER_DROP_TICKS) {
					this.field_70180_af.func_187227_b(HAMMER_STATE, HAMMER_LANDED);
					this.field_70180_af.func_187227_b(HAMMER_AGE, 0);
					this.slamHammer(owner, this.getHammerPosition());
				}
			} else if (age >= ASSAULT_HAMMER_REST_TICKS) {
				this.field_70180_af.func_187227_b(HAMMER_STATE, HAMMER_DONE);
			}
		}

		/**
		 * Uses the ground found below the target's feet, or the feet themselves when none is
		 * found.
		 */
		private net.minecraft.util.math.vector.Vector3d hammerGround(LivingEntity target) {
			net.minecraft.util.math.vector.Vector3d feet = target.func_213303_ch();
			net.minecraft.util.math.vector.Vector3d ground = MagnetJutsuEffects.groundBelow(this.field_70170_p, feet, target);
			return ground == null ? feet : ground;
		}

		/**
		 * Plays the slam effects, then, unless the area is suppressed, damages valid targets
		 * within 3.5 blocks of a point 0.5 above the ground that have line of effect. An absorbing
		 * area cancels it, a suppressed target stops damage to the rest, and the slam applies no
		 * control.
		 */
		private void slamHammer(LivingEntity owner, net.minecraft.util.math.vector.Vector3d ground) {
			MagnetJutsuEffects.groundBurst(this.field_70170_p, owner, ground.func_72441_c(0D, 0.1D, 0D), 8,
					this.usesDesertPalette(), null);
			MagnetJutsuEffects.sound(this.field_70170_p, owner, ground, "magnet_hammer_slam", 1.6F,
					0.95F + this.field_70146_Z.nextFloat() * 0.08F);
			MagnetJutsuEffects.shake(this.field_70170_p, owner, ground, 26.0D, 1.4F, 14, this.getVisualSeed() * 17);
			if (DeepForestAreaControlSystem.isAreaImpactSuppressed(
					this.field_70170_p, ground, "magnet_iron_sand_gathering_assault", owner)) {
				return;
			}
			net.minecraft.util.math.vector.Vector3d center = ground.func_72441_c(0D, 0.5D, 0D);
			try (JutsuEffectContext.Scope impact = JutsuEffectContext.enterSphere(
					(ServerWorld) this.field_70170_p, "magnet_iron_sand_gathering_assault",
					this, center, ASSAULT_HAMMER_RADIUS)) {
				if (JutsuEffectContext.current().tryAbsorb()) {
					return;
				}
				net.minecraft.util.math.AxisAlignedBB area = new net.minecraft.util.math.AxisAlignedBB(center, center)
						.func_186662_g(ASSAULT_HAMMER_RADIUS);
				java.util.List<LivingEntity> targets = MultipartCombatTargets.livingEntities(this.field_70170_p, area,
						candidate -> KekkeiJutsuEntities.isValidTarget(owner, candidate)
								&& !DeepForestAreaControlSystem.isTargetSuppressed(
										(ServerWorld) this.field_70170_p, candidate, owner)
								&& MultipartCombatTargets.centerDistanceSquared(candidate, center, 0.5D)
										<= ASSAULT_HAMMER_RADIUS * ASSAULT_HAMMER_RADIUS);
				net.minecraft.util.DamageSource hammerDamage = ElementalJutsuDamage.forRequirement(
						"magnet_iron_sand_gathering_assault", owner);
				for (LivingEntity target : targets) {
					if (!JutsuRadialCombat.hasAreaLineOfEffect(this.field_70170_p, center, target)) {
						continue;
					}
					if (JutsuEffectContext.isCurrentAreaSuppressed(target)) {
						return;
					}
					KekkeiJutsuEntities.damage(owner, target,
							ASSAULT_HAMMER_DAMAGE * KageClanRuntimeSystem.getMagnetHealthDamageMultiplier(owner),
							hammerDamage);
				}
			}
		}

		public int getHammerState() {
			return this.field_70180_af.func_187225_a(HAMMER_STATE).intValue();
		}

		public int getHammerAge() {
			return this.field_70180_af.func_187225_a(HAMMER_AGE).intValue();
		}

		/**
		 * Float precision, since the hammer position is synced as floats.
		 */
		public net.minecraft.util.math.vector.Vector3d getHammerPosition() {
			return new net.minecraft.util.math.vector.Vector3d(this.field_70180_af.func_187225_a(HAMMER_X).floatValue(),
					this.field_70180_af.func_187225_a(HAMMER_Y).floatValue(), this.field_70180_af.func_187225_a(HAMMER_Z).floatValue());
		}

		private void setHammerPosition(net.minecraft.util.math.vector.Vector3d position) {
			this.field_70180_af.func_187227_b(HAMMER_X, (float) position.field_72450_a);
			this.field_70180_af.func_187227_b(HAMMER_Y, (float) position.field_72448_b);
			this.field_70180_af.func_187227_b(HAMMER_Z, (float) position.field_72449_c);
		}

		/**
		 * An existing coating within 1.5 blocks of the target's box with the same target UUID is
		 * refreshed instead of stacking a second one, whichever cast made it; otherwise a new
		 * coating is spawned.
		 */
		private void applyCoating(LivingEntity owner, LivingEntity target, int durationTicks, boolean sealed) {
			net.minecraft.util.math.AxisAlignedBB search = target.func_174813_aQ().func_186662_g(1.5D);
			for (IronSandCoatingEntity coating : this.field_70170_p.func_175647_a(IronSandCoatingEntity.class, search,
					entity -> entity.matchesTarget(target.func_110124_au()))) {
				coating.refresh(owner, target, this.func_110124_au(), durationTicks, sealed);
				return;
			}
			IronSandCoatingEntity coating = new IronSandCoatingEntity(IRON_SAND_COATING, this.field_70170_p);
			coating.configure(owner, target, this.func_110124_au(), durationTicks, sealed);
			this.field_70170_p.func_217376_c(coating);
		}

		/**
		 * Flying constructs emit one wisp every third tick, offset by index so they alternate; an
		 * impacted construct bursts ten wisps while its impact age is at most 1.
		 */
		private void emitClientSmoke() {
			for (int index = 0; index < 2; index++) {
				int state = this.getState(index);
				if (state == ASSAULT_FLYING && (this.field_70173_aa + index) % 3 == 0) {
					net.minecraft.util.math.vector.Vector3d point = this.getClientRenderProjectilePosition(index, 1.0F);
					this.field_70170_p.func_195594_a(this.usesDesertPalette()
							? IronSandWispParticle.desertWisp(0.22F + this.field_70146_Z.nextFloat() * 0.16F, 12 + this.field_70146_Z.nextInt(7),
									0.0006F + this.field_70146_Z.nextFloat() * 0.0014F)
							: IronSandWispParticle.wisp(0.22F + this.field_70146_Z.nextFloat() * 0.16F, 12 + this.field_70146_Z.nextInt(7),
									0.0006F + this.field_70146_Z.nextFloat() * 0.0014F),
							point.field_72450_a, point.field_72448_b, point.field_72449_c, (this.field_70146_Z.nextDouble() - 0.5D) * 0.025D,
							0.004D + this.field_70146_Z.nextDouble() * 0.008D, (this.field_70146_Z.nextDouble() - 0.5D) * 0.025D);
				} else if (state == ASSAULT_IMPACT && this.getImpactAge(index) <= 1) {
					net.minecraft.util.math.vector.Vector3d point = this.getClientRenderProjectilePosition(index, 1.0F);
					for (int i = 0; i < 10; i++) {
						this.field_70170_p.func_195594_a(this.usesDesertPalette()
								? IronSandWispParticle.desertWisp(0.34F + this.field_70146_Z.nextFloat() * 0.34F, 16 + this.field_70146_Z.nextInt(10),
										0.0012F + this.field_70146_Z.nextFloat() * 0.0022F)
								: IronSandWispParticle.wisp(0.34F + this.field_70146_Z.nextFloat() * 0.34F, 16 + this.field_70146_Z.nextInt(10),
										0.0012F + this.field_70146_Z.nextFloat() * 0.0022F),
								point.field_72450_a, point.field_72448_b, point.field_72449_c, (this.field_70146_Z.nextDouble() - 0.5D) * 0.23D,
								0.015D + this.field_70146_Z.nextDouble() * 0.13D, (this.field_70146_Z.nextDouble() - 0.5D) * 0.23D);
					}
				}
			}
		}

		/**
		 * Seeds from synced data on first use. Each flying construct predicts a step of up to 1.2
		 * toward the synced endpoint and corrects: beyond 3.6 blocks of error it snaps, and on
		 * ticks where the server position moved a squared error above 3.24, 1.8 blocks, closes 32%
		 * of the gap. Other states show the synced position directly.
		 */
		private void tickClientVisualTrajectories() {
			if (!this.clientProjectilePositionsInitialized) {
				for (int index = 0; index < 2; index++) {
					net.minecraft.util.math.vector.Vector3d authoritative = this.getProjectilePosition(index);
					this.clientPreviousProjectilePositions[index] = authoritative;
					this.clientProjectilePositions[index] = authoritative;
					this.clientLastAuthoritativePositions[index] = authoritative;
					this.clientProjectileStates[index] = this.getState(index);
				}
				this.clientProjectilePositionsInitialized = true;
			}
			for (int index = 0; index < 2; index++) {
				net.minecraft.util.math.vector.Vector3d authoritative = this.getProjectilePosition(index);
				int state = this.getState(index);
				this.clientPreviousProjectilePositions[index] = this.clientProjectilePositions[index];
				if (state == ASSAULT_FLYING) {
					net.minecraft.util.math.vector.Vector3d remaining = this.getEndpoint().func_178788_d(this.clientProjectilePositions[index]);
					double step = Math.min(ASSAULT_PROJECTILE_SPEED, remaining.func_72433_c());
					net.minecraft.util.math.vector.Vector3d predicted = step <= 1.0e-8D ? this.clientProjectilePositions[index]
							: this.clientProjectilePositions[index]
									.func_178787_e(remaining.func_186678_a(step / remaining.func_72433_c()));
					net.minecraft.util.math.vector.Vector3d error = authoritative.func_178788_d(predicted);
					boolean authorityAdvanced = authoritative.func_72436_e(this.clientLastAuthoritativePositions[index]) > 1.0e-6D;
					double hardCorrectionDistance = 3.5999999999999996D;
					if (error.func_189985_c() > hardCorrectionDistance * hardCorrectionDistance) {
						predicted = authoritative;
					} else if (authorityAdvanced
							&& error.func_189985_c() > 3.2399999999999998D) {
						predicted = predicted.func_178787_e(error.func_186678_a(0.32D));
					}
					this.clientProjectilePositions[index] = predicted;
				} else {
					this.clientProjectilePositions[index] = authoritative;
				}
				// On reaching impact or done, the previous position moves 58% toward the synced
				// one, shortening the final interpolated jump.
				if (state != this.clientProjectileStates[index]
						&& (state == ASSAULT_IMPACT || state == ASSAULT_DONE)) {
					this.clientPreviousProjectilePositions[index] = this.clientPreviousProjectilePositions[index]
							.func_178787_e(authoritative.func_178788_d(this.clientPreviousProjectilePositions[index])
									.func_186678_a(0.58D));
				}
				this.clientLastAuthoritativePositions[index] = authoritative;
				this.clientProjectileStates[index] = state;
			}
		}

		/**
		 * Rejects indices other than 0 and 1; on the server or before smoothing starts it returns
		 * the synced position.
		 */
		public net.minecraft.util.math.vector.Vector3d getClientRenderProjectilePosition(int index, float partialTicks) {
			if (index < 0 || index >= 2) {
				throw new IllegalArgumentException("Iron Sand projectile index must be 0 or 1.");
			}
			if (!this.field_70170_p.field_72995_K || !this.clientProjectilePositionsInitialized) {
				return this.getProjectilePosition(index);
			}
			double alpha = Math.max(0.0D, Math.min(1.0D, partialTicks));
			net.minecraft.util.math.vector.Vector3d previous = this.clientPreviousProjectilePositions[index];
			return previous.func_178787_e(this.clientProjectilePositions[index].func_178788_d(previous).func_186678_a(alpha));
		}

		/**
		 * Any index other than 0 reads construct 1.
		 */
		public net.minecraft.util.math.vector.Vector3d getProjectilePosition(int index) {
			return index == 0 ? new net.minecraft.util.math.vector.Vector3d(this.field_70180_af.func_187225_a(POS_0_X).floatValue(),
					this.field_70180_af.func_187225_a(POS_0_Y).floatValue(), this.field_70180_af.func_187225_a(POS_0_Z).floatValue())
					: new net.minecraft.util.math.vector.Vector3d(this.field_70180_af.func_187225_a(POS_1_X).floatValue(),
							this.field_70180_af.func_187225_a(POS_1_Y).floatValue(), this.field_70180_af.func_187225_a(POS_1_Z).floatValue());
		}

		private void setProjectilePosition(int index, net.minecraft.util.math.vector.Vector3d position) {
			if (index == 0) {
				this.field_70180_af.func_187227_b(POS_0_X, (float) position.field_72450_a);
				this.field_70180_af.func_187227_b(POS_0_Y, (float) position.field_72448_b);
				this.field_70180_af.func_187227_b(POS_0_Z, (float) position.field_72449_c);
			} else {
				this.field_70180_af.func_187227_b(POS_1_X, (float) position.field_72450_a);
				this.field_70180_af.func_187227_b(POS_1_Y, (float) position.field_72448_b);
				this.field_70180_af.func_187227_b(POS_1_Z, (float) position.field_72449_c);
			}
		}

		public int getState(int index) {
			return this.field_70180_af.func_187225_a(index == 0 ? STATE_0 : STATE_1).intValue();
		}

		/**
		 * Only a finished construct is hidden; waiting ones are drawn at the shoulders.
		 */
		public boolean isConstructVisible(int index) {
			int state = this.getState(index);
			return state == ASSAULT_WAITING || state == ASSAULT_FLYING || state == ASSAULT_IMPACT;
		}

		public boolean isConstructImpact(int index) {
			return this.getState(index) == ASSAULT_IMPACT;
		}

		public boolean isConstructFlying(int index) {
			return this.getState(index) == ASSAULT_FLYING;
		}

		private void setState(int index, int state) {
			this.field_70180_af.func_187227_b(index == 0 ? STATE_0 : STATE_1, state);
		}

		public int getImpactAge(int index) {
			return this.field_70180_af.func_187225_a(index == 0 ? IMPACT_AGE_0 : IMPACT_AGE_1).intValue();
		}

		private void setImpactAge(int index, int age) {
			this.field_70180_af.func_187227_b(index == 0 ? IMPACT_AGE_0 : IMPACT_AGE_1, age);
		}

		public int getVisualSeed() {
			return this.field_70180_af.func_187225_a(VISUAL_SEED).intValue();
		}

		public boolean usesDesertPalette() {
			return this.field_70180_af.func_187225_a(DESERT_PALETTE).booleanValue();
		}

		/**
		 * Clients read the synced float copy; the server returns its own double.
		 */
		public net.minecraft.util.math.vector.Vector3d getEndpoint() {
			if (this.field_70170_p != null && this.field_70170_p.field_72995_K) {
				return new net.minecraft.util.math.vector.Vector3d(this.field_70180_af.func_187225_a(END_X).floatValue(),
						this.field_70180_af.func_187225_a(END_Y).floatValue(), this.field_70180_af.func_187225_a(END_Z).floatValue());
			}
			return this.endpoint;
		}

		/**
		 * Field order must match readSpawnData. Endpoint and hammer position go as doubles, and
		 * the age is sent so client timers such as the smoke stagger start in step.
		 */
		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			super.writeSpawnData(buffer);
			writeVector(buffer, this.endpoint);
			for (int i = 0; i < 2; i++) {
				writeVector(buffer, this.getProjectilePosition(i));
				buffer.func_150787_b(this.getState(i));
				buffer.func_150787_b(this.getImpactAge(i));
			}
			buffer.writeInt(this.getVisualSeed());
			buffer.writeBoolean(this.usesDesertPalette());
			buffer.func_150787_b(this.getHammerState());
			buffer.func_150787_b(this.getHammerAge());
			writeVector(buffer, this.getHammerPosition());
			buffer.func_150787_b(Math.max(0, this.field_70173_aa));
		}

		/**
		 * Reads into locals, rejects trailing bytes and checks the hammer state range and
		 * non-negative ages before applying anything, so a rejected packet leaves the entity
		 * unchanged.
		 */
		@Override
		public void readSpawnData(PacketBuffer buffer) {
			KekkeiJutsuEntities.BaseKekkeiEntity.BaseSpawnData baseData = this.readBaseSpawnData(buffer, "Iron Sand Gathering Assault spawn data");
			net.minecraft.util.math.vector.Vector3d readEndpoint = readVector(buffer);
			net.minecraft.util.math.vector.Vector3d[] positions = { readVector(buffer), null };
			int state0 = buffer.func_150792_a();
			int impact0 = buffer.func_150792_a();
			positions[1] = readVector(buffer);
			int state1 = buffer.func_150792_a();
			int impact1 = buffer.func_150792_a();
			int seed = buffer.readInt();
			boolean desertPalette = buffer.readBoolean();
			int hammerState = buffer.func_150792_a();
			int hammerAge = buffer.func_150792_a();
			net.minecraft.util.math.vector.Vector3d hammerPosition = readVector(buffer);
			int age = buffer.func_150792_a();
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Iron Sand Gathering Assault spawn data");
			if (hammerState < HAMMER_NONE || hammerState > HAMMER_DONE || hammerAge < 0 || age < 0) {
				throw new IllegalStateException("Iron Sand Gathering Assault spawn data has an invalid hammer or age.");
			}

			this.applyBaseSpawnData(baseData);
			this.setEndpoint(readEndpoint);
			this.setProjectilePosition(0, positions[0]);
			this.setProjectilePosition(1, positions[1]);
			this.setState(0, state0);
			this.setState(1, state1);
			this.setImpactAge(0, impact0);
			this.setImpactAge(1, impact1);
			this.field_70180_af.func_187227_b(VISUAL_SEED, seed);
			this.field_70180_af.func_187227_b(DESERT_PALETTE, desertPalette);
			this.field_70180_af.func_187227_b(HAMMER_STATE, hammerState);
			this.field_70180_af.func_187227_b(HAMMER_AGE, hammerAge);
			this.setHammerPosition(hammerPosition);
			this.field_70173_aa = age;
		}

		/**
		 * Saves the full-precision endpoint, tracking and hammer targets, per-construct state and
		 * distance flown, and firstHits as a list of UUID strings.
		 */
		@Override
		protected void func_213281_b(CompoundNBT compound) {
			super.func_213281_b(compound);
			writeVector(compound, "Endpoint", this.endpoint);
			if (this.trackedTarget != null) {
				compound.func_186854_a("TrackedTarget", this.trackedTarget);
			}
			compound.func_74768_a("HammerState", this.getHammerState());
			compound.func_74768_a("HammerAge", this.getHammerAge());
			writeVector(compound, "Hammer", this.getHammerPosition());
			if (this.hammerTarget != null) {
				compound.func_186854_a("HammerTarget", this.hammerTarget);
			}
			for (int i = 0; i < 2; i++) {
				writeVector(compound, "Projectile" + i, this.getProjectilePosition(i));
				compound.func_74768_a("State" + i, this.getState(i));
				compound.func_74768_a("ImpactAge" + i, this.getImpactAge(i));
				compound.func_74780_a("Traveled" + i, this.traveled[i]);
			}
			compound.func_74768_a("VisualSeed", this.getVisualSeed());
			compound.func_74757_a("DesertPalette", this.usesDesertPalette());
			ListNBT hits = new ListNBT();
			for (java.util.UUID hit : this.firstHits) {
				hits.add(StringNBT.func_229705_a_(hit.toString()));
			}
			compound.func_218657_a("FirstHits", hits);
		}

		/**
		 * An out-of-range hammer state loads as HAMMER_DONE and a negative hammer age as 0.
		 * FirstHits is read as a string list, and a malformed UUID string makes loading throw.
		 */
		@Override
		protected void func_70037_a(CompoundNBT compound) {
			super.func_70037_a(compound);
			this.setEndpoint(readVector(compound, "Endpoint"));
			this.trackedTarget = compound.func_186855_b("TrackedTarget") ? compound.func_186857_a("TrackedTarget") : null;
			int hammerState = compound.func_74762_e("HammerState");
			this.field_70180_af.func_187227_b(HAMMER_STATE, hammerState >= HAMMER_NONE && hammerState <= HAMMER_DONE ? hammerState : HAMMER_DONE);
			this.field_70180_af.func_187227_b(HAMMER_AGE, Math.max(0, compound.func_74762_e("HammerAge")));
			this.setHammerPosition(readVector(compound, "Hammer"));
			this.hammerTarget = compound.func_186855_b("HammerTarget") ? compound.func_186857_a("HammerTarget") : null;
			for (int i = 0; i < 2; i++) {
				this.setProjectilePosition(i, readVector(compound, "Projectile" + i));
				this.setState(i, compound.func_74762_e("State" + i));
				this.setImpactAge(i, compound.func_74762_e("ImpactAge" + i));
				this.traveled[i] = compound.func_74769_h("Traveled" + i);
			}
			this.field_70180_af.func_187227_b(VISUAL_SEED, compound.func_74762_e("VisualSeed"));
			this.field_70180_af.func_187227_b(DESERT_PALETTE, compound.func_74767_n("DesertPalette"));
			this.firstHits.clear();
			ListNBT hits = compound.func_150295_c("FirstHits", TAG_STRING);
			for (int i = 0; i < hits.size(); i++) {
				this.firstHits.add(java.util.UUID.fromString(hits.func_150307_f(i)));
			}
		}

		/**
		 * Holds the impact point returned by findImpact.
		 */
		private static final class Impact {
			private final net.minecraft.util.math.vector.Vector3d position;

			private Impact(net.minecraft.util.math.vector.Vector3d position) {
				this.position = position;
			}
		}
	}

	/**
	 * Follows one target at mid-height until its own age reaches EXPIRE_AGE. SEALED marks a
	 * dual-hit coating whose cancellation also lifts the seal root, and castUuid keys the effect
	 * area the coating runs in.
	 */
	public static class IronSandCoatingEntity extends KekkeiJutsuEntities.BaseKekkeiEntity {
		private static final DataParameter<Integer> TARGET_ID = EntityDataManager.func_187226_a(IronSandCoatingEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> EXPIRE_AGE = EntityDataManager.func_187226_a(IronSandCoatingEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Boolean> SEALED = EntityDataManager.func_187226_a(IronSandCoatingEntity.class, DataSerializers.field_187198_h);
		private static final DataParameter<Integer> VISUAL_SEED = EntityDataManager.func_187226_a(IronSandCoatingEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Boolean> DESERT_PALETTE = EntityDataManager.func_187226_a(IronSandCoatingEntity.class, DataSerializers.field_187198_h);

		private java.util.UUID targetUuid;
		private java.util.UUID castUuid;

		public IronSandCoatingEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(IRON_SAND_COATING, world);
		}

		public IronSandCoatingEntity(EntityType<? extends IronSandCoatingEntity> type, World world) {
			super(type, world);
		}

		/**
		 * EXPIRE_AGE is an absolute age, so a new coating lasts durationTicks from spawn. Both
		 * UUIDs are required and throw when null.
		 */
		public void configure(LivingEntity owner, LivingEntity target, java.util.UUID castId, int durationTicks, boolean sealed) {
			this.configureBase(owner, MagnetJutsuEntities.targetCenter(target), owner.func_70040_Z(), 0, "magnet_iron_sand_gathering_assault");
			this.targetUuid = requireUuid(target.func_110124_au(), "Iron sand coating target");
			this.castUuid = requireUuid(castId, "Iron sand coating cast");
			this.field_70180_af.func_187227_b(TARGET_ID, target.func_145782_y());
			this.field_70180_af.func_187227_b(EXPIRE_AGE, durationTicks);
			this.field_70180_af.func_187227_b(SEALED, sealed);
			this.field_70180_af.func_187227_b(VISUAL_SEED, this.field_70146_Z.nextInt());
			this.field_70180_af.func_187227_b(DESERT_PALETTE, KageClanRuntimeSystem.usesDesertSandPalette(owner));
			ClanMissionSystem.markItachiAnbuJutsuEntity(this, owner);
		}

		@Override
		public ElementalJutsuEntity.Element getJutsuElement() {
			return ElementalJutsuEntity.Element.MAGNET;
		}

		@Override
		protected void func_70088_a() {
			super.func_70088_a();
			this.field_70180_af.func_187214_a(TARGET_ID, -1);
			this.field_70180_af.func_187214_a(EXPIRE_AGE, 0);
			this.field_70180_af.func_187214_a(SEALED, Boolean.valueOf(false));
			this.field_70180_af.func_187214_a(VISUAL_SEED, 0);
			this.field_70180_af.func_187214_a(DESERT_PALETTE, Boolean.valueOf(false));
		}

		/**
		 * A suppressed target or village PvP protection cancels at once; a missing or invalid
		 * target or owner, or reaching the expiry age, removes it on the server while clients just
		 * stop. Clients emit a wisp every 4 ticks, spread over the target's width and height.
		 */
		@Override
		public void func_70071_h_() {
			try (JutsuEffectContext.Scope coating = enterCoatingPhase()) {
				if (!this.field_70170_p.field_72995_K && JutsuEffectContext.isCurrentAreaSuppressed(this.getTargetLiving())) {
					this.cancelImmediately();
					return;
				}
				super.func_70071_h_();
				LivingEntity target = this.getTargetLiving();
				LivingEntity owner = this.getOwnerLiving();
				if (!this.field_70170_p.field_72995_K && target != null && owner != null
						&& ShinobiPartyRelations.shouldBlockVillagePvpProtectionAndNotify(owner, target)) {
					this.cancelImmediately();
					return;
				}
				if (target == null || owner == null || !isLiveTarget(owner, target) || this.field_70173_aa >= this.field_70180_af.func_187225_a(EXPIRE_AGE).intValue()) {
					if (!this.field_70170_p.field_72995_K) {
						this.func_70106_y();
					}
					return;
				}
				this.func_70107_b(target.func_226277_ct_(), target.func_226278_cu_() + target.func_213302_cg() * 0.5D, target.func_226281_cx_());
				if (this.field_70170_p.field_72995_K && this.field_70173_aa % 4 == 0) {
					this.field_70170_p.func_195594_a(this.usesDesertPalette()
							? IronSandWispParticle.desertWisp(0.2F + this.field_70146_Z.nextFloat() * 0.18F, 14 + this.field_70146_Z.nextInt(8),
									0.0007F + this.field_70146_Z.nextFloat() * 0.0014F)
							: IronSandWispParticle.wisp(0.2F + this.field_70146_Z.nextFloat() * 0.18F, 14 + this.field_70146_Z.nextInt(8),
									0.0007F + this.field_70146_Z.nextFloat() * 0.0014F),
							this.func_226277_ct_() + (this.field_70146_Z.nextDouble() - 0.5D) * target.func_213311_cf(),
							this.func_226278_cu_() + (this.field_70146_Z.nextDouble() - 0.5D) * target.func_213302_cg(),
							this.func_226281_cx_() + (this.field_70146_Z.nextDouble() - 0.5D) * target.func_213311_cf(),
							(this.field_70146_Z.nextDouble() - 0.5D) * 0.018D, 0.006D + this.field_70146_Z.nextDouble() * 0.008D,
							(this.field_70146_Z.nextDouble() - 0.5D) * 0.018D);
				}
			}
		}

		/**
		 * Expiry only extends: at age 20 with expiry 30, a 70-tick refresh sets it to 90, while a
		 * 5-tick refresh keeps 30. Sealed can only turn on, and the cast id moves to the newest
		 * cast, which changes the area the coating runs in.
		 */
		public void refresh(LivingEntity owner, LivingEntity target, java.util.UUID castId, int durationTicks, boolean sealed) {
			this.configureBase(owner, MagnetJutsuEntities.targetCenter(target), owner.func_70040_Z(), 0, "magnet_iron_sand_gathering_assault");
			this.targetUuid = requireUuid(target.func_110124_au(), "Iron sand coating target");
			this.castUuid = requireUuid(castId, "Iron sand coating cast");
			this.field_70180_af.func_187227_b(TARGET_ID, target.func_145782_y());
			this.field_70180_af.func_187227_b(EXPIRE_AGE, Math.max(this.field_70180_af.func_187225_a(EXPIRE_AGE).intValue(), this.field_70173_aa + durationTicks));
			if (sealed) {
				this.field_70180_af.func_187227_b(SEALED, true);
			}
			this.field_70180_af.func_187227_b(DESERT_PALETTE, KageClanRuntimeSystem.usesDesertSandPalette(owner));
		}

		/**
		 * Clients and coatings without a cast enter a null context; otherwise the area is keyed by
		 * the cast UUID and bounded by the target's box, or the coating's own when the target is
		 * missing.
		 */
		private JutsuEffectContext.Scope enterCoatingPhase() {
			if (!(this.field_70170_p instanceof ServerWorld) || this.castUuid == null) {
				return JutsuEffectContext.enter(null);
			}

			LivingEntity target = this.getTargetLiving();
			AxisAlignedBB bounds = target == null ? this.func_174813_aQ() : target.func_174813_aQ();
			return JutsuEffectContext.enterArea((ServerWorld) this.field_70170_p,
					"magnet_iron_sand_gathering_assault", this.castUuid, this.getOwnerLiving(), bounds,
					bounds.func_189972_c());
		}

		/**
		 * Server-only and a no-op once removed. The movement root is cleared only if this coating
		 * is sealed and the active root came from the seal source, so roots from elsewhere stay.
		 */
		public void cancelImmediately() {
			try (JutsuEffectContext.Scope coating = enterCoatingPhase()) {
				if (this.field_70170_p == null || this.field_70170_p.field_72995_K || this.field_70128_L) {
					return;
				}

				LivingEntity target = this.getTargetLiving();
				if (this.isSealed() && target != null && StatusController.isActiveFromSource(target,
						"movement_root", "magnet_iron_sand_assault_seal")) {
					StatusController.clear(target, "movement_root");
				}
				this.func_70106_y();
			}
		}

		/**
		 * Null-safe; a coating without a target UUID matches nothing.
		 */
		public boolean matchesTarget(java.util.UUID targetId) {
			return targetId != null && targetId.equals(this.targetUuid);
		}

		/**
		 * Resolves through resolveLiving and writes a found target's id back into the synced id.
		 */
		public LivingEntity getTargetLiving() {
			LivingEntity target = MagnetJutsuEntities.resolveLiving(this.field_70170_p, this.field_70180_af.func_187225_a(TARGET_ID), this.targetUuid);
			if (target != null) {
				this.field_70180_af.func_187227_b(TARGET_ID, target.func_145782_y());
			}
			return target;
		}

		public boolean isSealed() {
			return this.field_70180_af.func_187225_a(SEALED).booleanValue();
		}

		public int getVisualSeed() {
			return this.field_70180_af.func_187225_a(VISUAL_SEED).intValue();
		}

		public boolean usesDesertPalette() {
			return this.field_70180_af.func_187225_a(DESERT_PALETTE).booleanValue();
		}

		/**
		 * Both UUIDs are required and throw when missing; field order must match readSpawnData.
		 */
		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			super.writeSpawnData(buffer);
			buffer.func_179252_a(requireUuid(this.targetUuid, "Iron sand coating spawn target"));
			buffer.func_179252_a(requireUuid(this.castUuid, "Iron sand coating spawn cast"));
			buffer.func_150787_b(this.field_70180_af.func_187225_a(TARGET_ID));
			buffer.func_150787_b(this.field_70180_af.func_187225_a(EXPIRE_AGE));
			buffer.writeBoolean(this.isSealed());
			buffer.writeInt(this.getVisualSeed());
			buffer.writeBoolean(this.usesDesertPalette());
		}

		/**
		 * Reads into locals and rejects trailing bytes before applying anything.
		 */
		@Override
		public void readSpawnData(PacketBuffer buffer) {
			KekkeiJutsuEntities.BaseKekkeiEntity.BaseSpawnData baseData = this.readBaseSpawnData(buffer, "Iron sand coating spawn data");
			java.util.UUID readTarget = buffer.func_179253_g();
			java.util.UUID readCast = buffer.func_179253_g();
			int targetId = buffer.func_150792_a();
			int expireAge = buffer.func_150792_a();
			boolean sealed = buffer.readBoolean();
			int seed = buffer.readInt();
			boolean desertPalette = buffer.readBoolean();
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Iron sand coating spawn data");

			this.applyBaseSpawnData(baseData);
			this.targetUuid = readTarget;
			this.castUuid = readCast;
			this.field_70180_af.func_187227_b(TARGET_ID, targetId);
			this.field_70180_af.func_187227_b(EXPIRE_AGE, expireAge);
			this.field_70180_af.func_187227_b(SEALED, sealed);
			this.field_70180_af.func_187227_b(VISUAL_SEED, seed);
			this.field_70180_af.func_187227_b(DESERT_PALETTE, desertPalette);
		}

		/**
		 * Saving requires both UUIDs; loading leaves a missing one null, so the coating then
		 * cannot find its target or enter its cast area.
		 */
		@Override
		protected void func_213281_b(CompoundNBT compound) {
			super.func_213281_b(compound);
			compound.func_186854_a("Target", requireUuid(this.targetUuid, "Iron sand coating saved target"));
			compound.func_186854_a("Cast", requireUuid(this.castUuid, "Iron sand coating saved cast"));
			compound.func_74768_a("TargetId", this.field_70180_af.func_187225_a(TARGET_ID));
			compound.func_74768_a("ExpireAge", this.field_70180_af.func_187225_a(EXPIRE_AGE));
			compound.func_74757_a("Sealed", this.isSealed());
			compound.func_74768_a("VisualSeed", this.getVisualSeed());
			compound.func_74757_a("DesertPalette", this.usesDesertPalette());
		}

		@Override
		protected void func_70037_a(CompoundNBT compound) {
			super.func_70037_a(compound);
			this.targetUuid = compound.func_186855_b("Target") ? compound.func_186857_a("Target") : null;
			this.castUuid = compound.func_186855_b("Cast") ? compound.func_186857_a("Cast") : null;
			this.field_70180_af.func_187227_b(TARGET_ID, compound.func_74762_e("TargetId"));
			this.field_70180_af.func_187227_b(EXPIRE_AGE, compound.func_74762_e("ExpireAge"));
			this.field_70180_af.func_187227_b(SEALED, compound.func_74767_n("Sealed"));
			this.field_70180_af.func_187227_b(VISUAL_SEED, compound.func_74762_e("VisualSeed"));
			this.field_70180_af.func_187227_b(DESERT_PALETTE, compound.func_74767_n("DesertPalette"));
		}
	}

	/**
	 * Requires both entities, the same world and a valid opponent pairing.
	 */
	private static boolean isLiveTarget(LivingEntity owner, LivingEntity target) {
		return owner != null && target != null && target.field_70170_p == owner.field_70170_p
				&& KekkeiJutsuEntities.isValidTarget(owner, target);
	}

	/**
	 * A null world or UUID gives null. Servers look up by UUID; clients look up by id and then
	 * require the UUID to match, so a stale id now used by another entity resolves to null. Dead
	 * or removed entities also give null.
	 */
	private static LivingEntity resolveLiving(World world, int entityId, java.util.UUID uuid) {
		if (world == null || uuid == null) {
			return null;
		}
		net.minecraft.entity.Entity entity = world instanceof ServerWorld ? ((ServerWorld) world).func_217461_a(uuid)
				: world.func_73045_a(entityId);
		return entity instanceof LivingEntity && uuid.equals(entity.func_110124_au()) && entity.func_70089_S() && !entity.field_70128_L
				? (LivingEntity) entity
				: null;
	}

	/**
	 * Feet position raised by half the entity's height.
	 */
	private static net.minecraft.util.math.vector.Vector3d targetCenter(LivingEntity target) {
		return target.func_213303_ch().func_72441_c(0.0D, target.func_213302_cg() * 0.5D, 0.0D);
	}

	/**
	 * Horizontal perpendicular (−z, 0, x): a heading of (0, 0, 1) gives (−1, 0, 0). Looking
	 * straight up or down yields zero, so it falls back to +X.
	 */
	private static net.minecraft.util.math.vector.Vector3d safeRight(net.minecraft.util.math.vector.Vector3d direction) {
		return KekkeiJutsuEntities.safeNormalize(new net.minecraft.util.math.vector.Vector3d(-direction.field_72449_c, 0.0D, direction.field_72450_a),
				new net.minecraft.util.math.vector.Vector3d(1.0D, 0.0D, 0.0D));
	}

	/**
	 * Throws with the source in the message when null.
	 */
	private static java.util.UUID requireUuid(java.util.UUID value, String source) {
		if (value == null) {
			throw new IllegalStateException(source + " requires UUID metadata.");
		}
		return value;
	}

	/**
	 * Three raw doubles, 24 bytes, read back in the same order by readVector.
	 */
	private static void writeVector(PacketBuffer buffer, net.minecraft.util.math.vector.Vector3d vector) {
		buffer.writeDouble(vector.field_72450_a);
		buffer.writeDouble(vector.field_72448_b);
		buffer.writeDouble(vector.field_72449_c);
	}

	private static net.minecraft.util.math.vector.Vector3d readVector(PacketBuffer buffer) {
		return new net.minecraft.util.math.vector.Vector3d(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
	}

	/**
	 * Stored as doubles under prefix plus X, Y and Z; missing keys read back as 0.
	 */
	private static void writeVector(CompoundNBT compound, String prefix, net.minecraft.util.math.vector.Vector3d vector) {
		compound.func_74780_a(prefix + "X", vector.field_72450_a);
		compound.func_74780_a(prefix + "Y", vector.field_72448_b);
		compound.func_74780_a(prefix + "Z", vector.field_72449_c);
	}

	private static net.minecraft.util.math.vector.Vector3d readVector(CompoundNBT compound, String prefix) {
		return new net.minecraft.util.math.vector.Vector3d(compound.func_74769_h(prefix + "X"), compound.func_74769_h(prefix + "Y"),
				compound.func_74769_h(prefix + "Z"));
	}
}
