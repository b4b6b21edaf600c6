package net.mcreator.iceeramen.entity.kurama;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;
import net.mcreator.iceeramen.systems.bosses.EnhancedClanBossSystem;
import net.mcreator.iceeramen.systems.bosses.KuramaWorldBossSystem;
import net.mcreator.iceeramen.systems.jutsu.ElementalJutsuDamage;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.ai.controller.MovementController;
import net.minecraft.entity.monster.MonsterEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.pathfinding.PathNodeType;
import net.minecraft.util.DamageSource;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.BossInfo;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerBossInfo;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.entity.PartEntity;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraft.entity.CreatureAttribute;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.potion.EffectInstance;
import net.minecraft.potion.Effects;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.SoundEvents;
import net.minecraft.world.Difficulty;
import net.minecraftforge.common.util.ITeleporter;
import net.minecraft.util.SoundCategory;
import net.minecraft.pathfinding.Path;
import net.minecraft.util.math.BlockPos;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.jutsu.TsuchigumoExplosionProtectionSystem;
import net.minecraft.entity.item.ArmorStandEntity;
import net.minecraft.entity.passive.AnimalEntity;
import java.util.Iterator;
import net.mcreator.iceeramen.systems.jutsu.LavaJutsuImpactNetwork;
import net.mcreator.iceeramen.systems.jutsu.JutsuEffectContext;
import net.mcreator.iceeramen.systems.jutsu.JutsuRadialCombat;
import net.mcreator.iceeramen.systems.jutsu.MultipartCombatTargets;
import net.mcreator.iceeramen.systems.jutsu.SaiInkFlushSystem;
import net.mcreator.iceeramen.systems.jutsu.YamatoWoodClonePassiveSystem;
import net.mcreator.iceeramen.systems.jutsu.YamatoWoodLockingWallCastHelper;
import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.mcreator.iceeramen.systems.jutsu.DeepForestAreaControlSystem;
import net.mcreator.iceeramen.systems.jutsu.JutsuAreaEffectRegistry;
import java.util.Random;
import net.minecraft.entity.MoverType;
import net.mcreator.iceeramen.systems.economy.BossDropEconomyService;
import net.mcreator.iceeramen.systems.economy.EconomyLedger;

public final class KuramaBossEntity extends MonsterEntity {
	/**
	 * Upper bound that isValidWorldBossRecoverySnapshot accepts for a persisted health value; a
	 * snapshot whose health is above this is rejected.
	 */
	public static final float MAX_PHASE_HEALTH = 1000.0F;

	/**
	 * Horizontal reach of the target search box and the reference distance in scoreTarget; the
	 * literal 16384 used in the range checks is this value squared (128 × 128).
	 */
	public static final double TARGET_RANGE = 128.0D;
	public static final int RESET_WITHOUT_TARGET_TICKS = 600;

	/**
	 * Written as KuramaVersion on save. Loading accepts only 1, 2 or 3, treats anything below 3 as
	 * legacy authored-tick timing that must be migrated, and reads several counters and UUIDs only
	 * from version 2 on.
	 */
	public static final int NBT_VERSION = 3;

	/**
	 * Zone i of the tailfall lands at authored tick 54 + 2 × i, so the nine zones land at authored
	 * ticks 54, 56, …, 70; tailfallImpactTick maps these to runtime ticks.
	 */
	private static final int TAILFALL_FIRST_IMPACT_AUTHORED_TICK = 54;
	private static final int TAILFALL_IMPACT_INTERVAL_AUTHORED_TICKS = 2;
	private static final int TAILFALL_ZONE_COUNT = 9;
	/**
	 * Low nine bits set, (1 << 9) − 1 = 511, one per zone. tickTailfall keeps running past the
	 * last impact tick until all nine of these bits are present in actionEventMask.
	 */
	private static final long TAILFALL_ALL_EVENTS_MASK = (1L << TAILFALL_ZONE_COUNT) - 1L;
	private static final double TAILFALL_IMPACT_SHAKE_RADIUS = 28.0D;
	private static final float TAILFALL_IMPACT_SHAKE_STRENGTH = 0.24F;
	private static final int TAILFALL_IMPACT_SHAKE_DURATION_TICKS = 5;

	/**
	 * Death timeline in runtime ticks mapped by KuramaBossTuning from authored ticks 50, 90 and
	 * 110. func_70609_aI switches to CORPSE at the first, spawns the dissolve effect at the
	 * second, and removes the boss at the third once rewards are settled.
	 */
	private static final int DEATH_COLLAPSE_RUNTIME_TICK = KuramaBossTuning.runtimeTicksForAuthored(50.0D);
	private static final int DEATH_DISSOLVE_RUNTIME_TICK = KuramaBossTuning.runtimeTicksForAuthored(90.0D);
	private static final int DEATH_REMOVE_RUNTIME_TICK = KuramaBossTuning.runtimeTicksForAuthored(110.0D);

	/**
	 * A player earns reward credit or participant status only while within this surface distance
	 * of both the boss body and its anchor point.
	 */
	private static final double REWARD_ELIGIBILITY_RADIUS = 64.0D;
	/**
	 * Each point of health removed is recorded as 1000 damage units, so 2.5 damage becomes 2500
	 * units. Rounding still keeps at least 1 unit for any positive amount.
	 */
	private static final long REWARD_DAMAGE_UNITS_PER_HEALTH = 1000L;
	/**
	 * Upper limit on units recorded for one encounter, equal to 2998 health worth of units;
	 * recordRewardDamage clips each new amount to whatever room remains under this total.
	 */
	private static final long REWARD_ENCOUNTER_DAMAGE_UNITS = 2998000L;
	private static final int REWARD_SETTLEMENT_RETRY_TICKS = 20;
	/**
	 * Minimum recovery forced by invalidateCombatTarget when losing a target interrupts a setup or
	 * a non-combat action, so the boss pauses two ticks before choosing again.
	 */
	private static final int TARGET_LOSS_RECOVERY_TICKS = 2;
	private static final String PREDATORS_JUDGMENT_CAPTURE_SOURCE =
		"kurama_predators_judgment_capture";

	private static final String WORLD_BOSS_SUSPENDED_KEY =
		"iceeramen_kurama_world_boss_suspended";
	private static final String WORLD_BOSS_DEEP_SUSPENDED_KEY =
		"iceeramen_kurama_world_boss_deep_suspended";
	private static final int WORLD_BOSS_RECOVERY_VERSION = 1;

	/**
	 * Synchronized parameters read by animation and rendering helpers: phase, current action and
	 * its start game tick, locked target point and yaw, visual seed, grabbed entity id, skyfall
	 * landing runtime tick, and whether rewards are settled.
	 */
	private static final DataParameter<Integer> PHASE =
		EntityDataManager.func_187226_a(KuramaBossEntity.class, DataSerializers.field_187192_b);
	private static final DataParameter<Integer> ACTION_ID =
		EntityDataManager.func_187226_a(KuramaBossEntity.class, DataSerializers.field_187192_b);
	private static final DataParameter<Integer> ACTION_START_TICK =
		EntityDataManager.func_187226_a(KuramaBossEntity.class, DataSerializers.field_187192_b);
	private static final DataParameter<Float> LOCKED_X =
		EntityDataManager.func_187226_a(KuramaBossEntity.class, DataSerializers.field_187193_c);
	private static final DataParameter<Float> LOCKED_Y =
		EntityDataManager.func_187226_a(KuramaBossEntity.class, DataSerializers.field_187193_c);
	private static final DataParameter<Float> LOCKED_Z =
		EntityDataManager.func_187226_a(KuramaBossEntity.class, DataSerializers.field_187193_c);
	private static final DataParameter<Float> LOCKED_YAW =
		EntityDataManager.func_187226_a(KuramaBossEntity.class, DataSerializers.field_187193_c);
	private static final DataParameter<Integer> VISUAL_SEED =
		EntityDataManager.func_187226_a(KuramaBossEntity.class, DataSerializers.field_187192_b);
	/**
	 * Entity id of the grabbed target, or -1 when nothing is held; getGrabbedTarget also requires
	 * the action to be PREDATORS_JUDGMENT before it resolves this id.
	 */
	private static final DataParameter<Integer> GRABBED_TARGET_ID =
		EntityDataManager.func_187226_a(KuramaBossEntity.class, DataSerializers.field_187192_b);
	/**
	 * Runtime elapsed tick at which the skyfall touched down, or -1 before landing; animation,
	 * completion and event-mask checks all branch on whether it is set.
	 */
	private static final DataParameter<Integer> SKYFALL_LANDING_TICK =
		EntityDataManager.func_187226_a(KuramaBossEntity.class, DataSerializers.field_187192_b);
	/**
	 * Mirrors rewardState.isSettled() for both sides; func_70609_aI holds the corpse one tick
	 * short of removal until this becomes true.
	 */
	private static final DataParameter<Boolean> REWARD_SETTLED =
		EntityDataManager.func_187226_a(KuramaBossEntity.class, DataSerializers.field_187198_h);

	/**
	 * Indexed directly by the phase number 1 to 3; index 0 is an empty placeholder so getPhase
	 * values map without an offset.
	 */
	private static final String[] PHASE_NAMES = {
		"", "Kurama, the Nine-Tails", "Kurama, Calamity Unbound",
		"Kurama, Wrath Incarnate"
	};

	/**
	 * Boss bar starts with the phase 1 name in yellow; updateBossBarStyle changes name and color
	 * per phase, and the tick refreshes its progress from health.
	 */
	private final ServerBossInfo bossInfo = new ServerBossInfo(
		new StringTextComponent(PHASE_NAMES[1]),
		BossInfo.Color.YELLOW, BossInfo.Overlay.PROGRESS);

	/**
	 * Eight hit boxes repositioned every tick from rig sockets in updatePartPositions; each
	 * carries a hit zone that selects the damage scaling in attackEntityPartFrom.
	 */
	private final KuramaBossPartEntity headPart;
	private final KuramaBossPartEntity leftForelimbPart;
	private final KuramaBossPartEntity rightForelimbPart;
	private final KuramaBossPartEntity leftHindlimbPart;
	private final KuramaBossPartEntity rightHindlimbPart;
	private final KuramaBossPartEntity leftTailFanPart;
	private final KuramaBossPartEntity centerTailFanPart;
	private final KuramaBossPartEntity rightTailFanPart;
	private final KuramaBossPartEntity[] parts;

	/**
	 * Remaining cooldown ticks per action. tickCooldowns decrements each entry once per tick and
	 * removes it when it reaches zero, so an absent key means ready.
	 */
	private final EnumMap<KuramaBossAction, Integer> cooldowns =
		new EnumMap<KuramaBossAction, Integer>(KuramaBossAction.class);
	/**
	 * Threat per attacker UUID. Entries are created on first damage, their recent part decays
	 * every 100 ticks, and they are dropped after 1200 ticks without damage or when the target is
	 * invalidated.
	 */
	private final Map<UUID, ThreatRecord> threat = new HashMap<UUID, ThreatRecord>();
	/**
	 * Cached route verdicts per target UUID; hasReachablePressureRoute reuses an entry for up to
	 * 20 ticks, and tickCooldowns drops entries older than 200 ticks.
	 */
	private final Map<UUID, ReachabilityRecord> reachability =
		new HashMap<UUID, ReachabilityRecord>();
	/**
	 * Hits landed per target during the current action, compared against each attack's
	 * maximumHits. The map is cleared at every action start and finish, and its insertion order is
	 * the order written to ActionHits.
	 */
	private final Map<UUID, Integer> actionHitCounts = new LinkedHashMap<UUID, Integer>();
	/**
	 * Last world position of each swept node (and "body_contact"), so a sweep covers the path
	 * travelled since the previous tick; cleared whenever an action starts or ends.
	 */
	private final Map<String, Vector3d> previousSockets = new HashMap<String, Vector3d>();
	/**
	 * World points of the nine tailfall impact zones for the current locked target and seed; empty
	 * when any zone had no valid ground.
	 */
	private final List<Vector3d> tailfallZones =
		new ArrayList<Vector3d>(TAILFALL_ZONE_COUNT);
	/**
	 * Damage ledger for the encounter, created with a random encounter id; resetRewardEncounter
	 * later swaps in the managed generation id when the world-boss keys are present.
	 */
	private final KuramaBossRewardState rewardState =
		new KuramaBossRewardState(UUID.randomUUID());

	/**
	 * Loaded lazily by getRigSampler at most once; stays null if loading threw, and every sampler
	 * user then falls back to fixed offsets or zero motion.
	 */
	@Nullable private KuramaRigSampler rigSampler;
	private boolean rigLoadAttempted;
	private boolean initialStateEstablished;
	private boolean introComplete;
	private boolean returningToAnchor;
	private boolean dormantWaiting;
	private boolean cleanupInProgress;
	/**
	 * Number of eligible players used to scale incoming damage; snapshotted at encounter start, on
	 * each phase change and when a dormant boss finds a target.
	 */
	private int phasePlayerCount = 1;
	/**
	 * Zero when no transition runs; otherwise the phase that the current ROAR or CATACLYSM
	 * transition action leads to once it completes.
	 */
	private int pendingPhase;
	private int recoveryTicks;
	private int noTargetTicks;
	private int stuckTicks;
	private int returnTicks;
	private int nullPathTicks;
	private int noPathTicks;
	private int noProgressTicks;
	private int meleePressureTicks;
	private int targetPressureTicks;
	private int actionsOnPressureTarget;
	private int facingReadyTicks;
	private int actionSetupTicks;
	private int combatActivityTicks;
	private int pursuitStallTicks;
	private int rootClipTicks;
	/**
	 * Id of the action being set up, or -1 when the boss is not in setup; tickActionState hands
	 * control to tickActionSetup whenever this is non-negative.
	 */
	private int plannedActionId = -1;
	private int plannedVisualSeed;
	/**
	 * Bumped on reset and on death, wrapping from Integer.MAX_VALUE back to 1, and mixed into
	 * computePlannedVisualSeed so a new encounter gets new seeds.
	 */
	private int encounterEpoch = 1;
	/**
	 * The last two combat actions (CATACLYSM excluded), -1 for none; they feed the planner's
	 * repetition penalty and the planned seed.
	 */
	private int previousCombatAction = -1;
	private int secondPreviousCombatAction = -1;
	/**
	 * Bit i is set once timed event i of the current action has fired; cleared at every action
	 * start and finish, and checked against the elapsed clock when saving and loading.
	 */
	private long actionEventMask;
	/**
	 * Elapsed ticks frozen at suspension, or -1 when the clock runs live; getActionElapsedTicks
	 * returns this value while the lifecycle is suspended.
	 */
	private int suspendedActionElapsed = -1;
	/**
	 * Action id and elapsed tick seen by the last complete tick, so persistence can pick an
	 * elapsed value whose events have all been processed.
	 */
	private int lastProcessedActionId = -1;
	private int lastProcessedActionElapsed;

	/**
	 * Cleared whenever loading had to repair or normalize state; createWorldBossRecoverySnapshot
	 * refuses to checkpoint while this is false.
	 */
	private boolean managedPersistenceStateCoherent = true;
	private boolean pendingTailfallWarningRestore;
	private int restoredTailfallElapsed;
	private boolean pendingActionVfxRestore;
	private int restoredActionElapsed;
	private boolean skipRestoredRootMotionTick;
	private boolean pendingDeathDissolveRestore;

	/**
	 * Home point set at encounter start or when idle is restored; rewards require players near it,
	 * and a reset boss walks back to it.
	 */
	private Vector3d anchor = Vector3d.field_186680_a;
	private Vector3d actionOrigin = Vector3d.field_186680_a;
	/**
	 * Area identity for the current cataclysm, created lazily by cataclysmAreaIdentity and cleared
	 * at every action start, so each cataclysm uses one id for all three rings.
	 */
	private UUID cataclysmAreaId;
	private Vector3d previousTickPosition = Vector3d.field_186680_a;
	private Vector3d lastRepathTarget = Vector3d.field_186680_a;
	private Vector3d plannedEndpoint = Vector3d.field_186680_a;
	/**
	 * NaN means no previous pursuit distance sample exists for the current pursuit target.
	 */
	private double previousPursuitSurfaceDistance = Double.NaN;
	/**
	 * Long.MIN_VALUE means no repath has happened yet, which moveTowardTarget turns into an
	 * effectively infinite wait so the first call repaths.
	 */
	private long lastRepathGameTick = Long.MIN_VALUE;
	private boolean rootMotionStopped;
	private boolean directSteeringActive;
	@Nullable private UUID committedTargetUuid;
	@Nullable private UUID pressureTargetUuid;
	@Nullable private UUID temporarilyUnreachableTargetUuid;
	@Nullable private UUID pursuitTargetUuid;
	private long unreachableTargetUntilTick;
	@Nullable private UUID pendingGrabUuid;
	private int pendingGrabResolveTicks;
	/**
	 * Long.MIN_VALUE lets the first non-immediate settlement attempt run at once; afterwards
	 * retries are spaced 20 ticks apart.
	 */
	private long lastRewardSettlementAttemptTick = Long.MIN_VALUE;
	private boolean pendingRewardStateReset;
	/**
	 * Set when death came from DamageSource.field_76380_i, marking a terminal outcome that freezes
	 * the ledger with no killer and so pays no rewards.
	 */
	private boolean administrativeTerminal;

	/**
	 * Set when a target is invalidated, so the next selectUtilityTarget scans right away instead
	 * of waiting for its five-tick cadence.
	 */
	private boolean forceTargetScan;
	/**
	 * Guards reconcileCombatTargets against re-entry, since invalidateCombatTarget can call
	 * finishAction, which releases grabs and may lead back into reconciliation.
	 */
	private boolean reconcilingCombatTargets;

	/**
	 * Spawn-packet constructor; delegates to the main constructor with the registered boss type.
	 */
	public KuramaBossEntity(FMLPlayMessages.SpawnEntity packet, World world) {
		this(KuramaBossEntities.KURAMA_BOSS, world);
	}

	/**
	 * Sets up the entity before any tick: fixes several inherited fields, gives water path nodes a
	 * -1 value, installs the turn-limited movement controller, and builds the hit-box parts.
	 */
	public KuramaBossEntity(EntityType<? extends KuramaBossEntity> type, World world) {
		super(type, world);
		this.field_70728_aV = 0;
		this.field_70158_ak = false;
		this.field_70138_W = 1.25F;
		func_184644_a(PathNodeType.WATER, -1.0F);
		this.field_70765_h = new KuramaMovementController(this);
		func_110163_bv();
		// Head, limb and tail-fan parts with their widths and heights; the zone passed with each
		// part is what attackEntityPartFrom later hands to damage scaling.
		this.headPart = part("head", KuramaBossEncounterRules.HitZone.HEAD, 3.375F, 3.0F);
		this.leftForelimbPart =
			part("left_forelimb", KuramaBossEncounterRules.HitZone.LIMB, 2.25F, 3.375F);
		this.rightForelimbPart =
			part("right_forelimb", KuramaBossEncounterRules.HitZone.LIMB, 2.25F, 3.375F);
		this.leftHindlimbPart =
			part("left_hindlimb", KuramaBossEncounterRules.HitZone.LIMB, 2.4F, 3.375F);
		this.rightHindlimbPart =
			part("right_hindlimb", KuramaBossEncounterRules.HitZone.LIMB, 2.4F, 3.375F);
		this.leftTailFanPart =
			part("left_tail_fan", KuramaBossEncounterRules.HitZone.TAIL, 4.125F, 3.75F);
		this.centerTailFanPart =
			part("center_tail_fan", KuramaBossEncounterRules.HitZone.TAIL, 4.125F, 3.75F);
		this.rightTailFanPart =
			part("right_tail_fan", KuramaBossEncounterRules.HitZone.TAIL, 4.125F, 3.75F);
		// Fixed order returned by getParts; updatePartPositions positions each part by field, so
		// this order does not affect placement.
		this.parts = new KuramaBossPartEntity[] {
			headPart, leftForelimbPart, rightForelimbPart, leftHindlimbPart,
			rightHindlimbPart, leftTailFanPart, centerTailFanPart, rightTailFanPart
		};
		// Seeds the previous position so the first tick's movement and progress checks compare
		// against the spawn point.
		this.previousTickPosition = func_213303_ch();
	}

	/**
	 * Builds one part owned by this boss with the given name, hit zone and box size.
	 */
	private KuramaBossPartEntity part(
		String name, KuramaBossEncounterRules.HitZone zone, float width, float height) {
		return new KuramaBossPartEntity(this, name, zone, width, height);
	}

	@Override
	protected void func_70088_a() {
		// Registers each synchronized parameter with its starting value: phase 1, INTRO at start
		// tick 0, zero locked point and yaw, seed 0, no grab (-1), no landing (-1) and rewards not
		// settled.
		super.func_70088_a();
		this.field_70180_af.func_187214_a(PHASE, 1);
		this.field_70180_af.func_187214_a(ACTION_ID, KuramaBossAction.INTRO.getId());
		this.field_70180_af.func_187214_a(ACTION_START_TICK, 0);
		this.field_70180_af.func_187214_a(LOCKED_X, 0.0F);
		this.field_70180_af.func_187214_a(LOCKED_Y, 0.0F);
		this.field_70180_af.func_187214_a(LOCKED_Z, 0.0F);
		this.field_70180_af.func_187214_a(LOCKED_YAW, 0.0F);
		this.field_70180_af.func_187214_a(VISUAL_SEED, 0);
		this.field_70180_af.func_187214_a(GRABBED_TARGET_ID, -1);
		this.field_70180_af.func_187214_a(SKYFALL_LANDING_TICK, -1);
		this.field_70180_af.func_187214_a(REWARD_SETTLED, false);
	}

	/**
	 * Overridden with an empty body, so nothing from the superclass version is added; all behavior
	 * comes from the tick pipeline in func_70636_d.
	 */
	@Override
	protected void func_184651_r() {
	}

	public boolean isMultipartEntity() { return true; }
	@Override public PartEntity<?>[] getParts() { return this.parts; }

	/**
	 * Entry for damage taken through a part; a hit on a part not owned by this boss is ignored,
	 * otherwise the part's own hit zone decides the scaling.
	 */
	public boolean attackEntityPartFrom(
		KuramaBossPartEntity part, DamageSource source, float amount) {
		if (part == null || part.getParent() != this) return false;
		return attackScaled(source, amount, part.getHitZone());
	}

	/**
	 * Damage that reaches the main body directly is scaled as a TORSO hit.
	 */
	@Override
	public boolean func_70097_a(DamageSource source, float amount) {
		return attackScaled(source, amount, KuramaBossEncounterRules.HitZone.TORSO);
	}

	/**
	 * Shared damage path. It rejects off-server calls, empty or negative amounts and invulnerable
	 * states, scales the amount, credits threat to eligible attackers, and only then applies
	 * damage through the superclass.
	 */
	private boolean attackScaled(
		DamageSource source, float amount, KuramaBossEncounterRules.HitZone zone) {
		if (source == null || amount <= 0.0F || this.field_70170_p.field_72995_K
			|| isEncounterInvulnerable(source))
			return false;
		// A DamageSource.field_76379_h hit is ignored while SKYFALL_CRUSH runs, and field_70143_R
		// is reset to zero at the same time.
		if (source == DamageSource.field_76379_h
			&& getAction() == KuramaBossAction.SKYFALL_CRUSH) {
			this.field_70143_R = 0.0F;
			return false;
		}
		// DamageSource.field_76380_i and soul-removal damage keep their raw amount; everything
		// else is divided according to the phase player count and hit zone.
		float scaled =
			source == DamageSource.field_76380_i
				|| ElementalJutsuDamage.isSoulRemoval(source)
				? amount
				: KuramaBossEncounterRules.scaleIncomingDamage(
					amount, this.phasePlayerCount, zone);
		Entity attacker = source.func_76346_g();
		// Threat is credited at least 1 per hit, so an attack scaled to zero still draws
		// attention.
		if (attacker instanceof LivingEntity && isEligibleTarget((LivingEntity) attacker))
			addThreat((LivingEntity) attacker, Math.max(1.0F, scaled));
		// Only a positive scaled amount reaches the superclass, so a hit scaled to zero is
		// refused.
		return scaled > 0.0F && super.func_70097_a(source, scaled);
	}

	@Override
	protected void func_70665_d(DamageSource damageSrc, float damageAmount) {
		// Health is read before applying so the amount credited to rewards is what was actually
		// removed.
		float before = func_110143_aJ();
		super.func_70665_d(damageSrc, damageAmount);
		// The phase gate runs after damage is applied. If it protects this life, health is back at
		// 1, and the rewarded amount stops at 1 instead of the overshoot. Example: health 5 and a
		// 20 damage hit give a credit of 4 health, which is 4000 units.
		KuramaBossEncounterRules.PhaseGateResult phaseGate =
			enforcePhaseBoundary(damageSrc);
		float rewardedHealthAfter = phaseGate.protectsCurrentLife()
			? 1.0F : func_110143_aJ();
		recordRewardDamage(damageSrc, Math.max(0.0F, before - rewardedHealthAfter));
		// The world boss system is told about the change while the boss is alive, once rewards are
		// frozen, or when a phase boundary just caught it.
		if (func_70089_S() || this.rewardState.isFrozen()
			|| phaseGate.protectsCurrentLife())
			KuramaWorldBossSystem.onManagedBossStateChanged(this);
	}

	private KuramaBossEncounterRules.PhaseGateResult enforcePhaseBoundary(
		@Nullable DamageSource source) {
		// Asks the encounter rules whether this health reading crosses a phase boundary; only
		// field_76380_i damage is flagged specially.
		KuramaBossEncounterRules.PhaseGateResult result =
			KuramaBossEncounterRules.evaluatePhaseGate(
				getPhase(), this.pendingPhase, func_110143_aJ(),
				source == DamageSource.field_76380_i);
		// When life is protected, the boss is put back to 1 health and its death flag and death
		// counter are cleared, so an in-progress death is undone.
		if (!result.protectsCurrentLife()) return result;
		func_70606_j(1.0F);
		this.field_70729_aU = false;
		this.field_70725_aQ = 0;
		// Only START_TRANSITION begins the next phase; other protecting results just hold the boss
		// at 1 health, for example during a running transition.
		if (result == KuramaBossEncounterRules.PhaseGateResult.START_TRANSITION)
			beginPhaseTransition(getPhase() + 1);
		updateBossBarStyle();
		return result;
	}

	/**
	 * Called from the death path to veto a death that crossed only a phase boundary; it does
	 * nothing off the server or after the reward is frozen.
	 */
	public boolean tryPreventPrematureDeath(@Nullable DamageSource source) {
		if (this.field_70170_p.field_72995_K || this.rewardState.isFrozen())
			return false;
		KuramaBossEncounterRules.PhaseGateResult result = enforcePhaseBoundary(source);
		if (result.protectsCurrentLife()) {
			KuramaWorldBossSystem.onManagedBossStateChanged(this);
			return true;
		}
		return false;
	}

	/**
	 * Catches a phase 1 or 2 boss that reached zero health without passing the gate. A frozen
	 * reward is reopened and its settled flag and retry timer cleared, then the boundary is
	 * enforced so the fight resumes at 1 health.
	 */
	public boolean recoverPrematurePhaseBoundary() {
		if (this.field_70170_p.field_72995_K || this.field_70128_L
			|| this.administrativeTerminal || getPhase() >= 3
			|| func_110143_aJ() > 0.0F)
			return false;
		if (this.rewardState.isFrozen()) {
			if (!this.rewardState.reopenPrematureDeath()) return false;
			this.field_70180_af.func_187227_b(REWARD_SETTLED, false);
			this.lastRewardSettlementAttemptTick = Long.MIN_VALUE;
		}
		KuramaBossEncounterRules.PhaseGateResult result = enforcePhaseBoundary(null);
		if (!result.protectsCurrentLife()) return false;
		this.field_70729_aU = false;
		KuramaWorldBossSystem.onManagedBossStateChanged(this);
		return true;
	}

	private void recordRewardDamage(DamageSource source, float appliedDamage) {
		// Reward damage is recorded only on a server world, for finite positive amounts, and only
		// before the ledger is frozen.
		if (this.field_70170_p.field_72995_K
			|| !(this.field_70170_p instanceof ServerWorld)
			|| appliedDamage <= 0.0F || !Float.isFinite(appliedDamage)
			|| this.rewardState.isFrozen())
			return;
		// Health is converted to units with rounding, never less than 1. Example: 0.0004 damage
		// rounds to 0 and is raised to 1 unit.
		long damageUnits =
			Math.max(1L, Math.round((double) appliedDamage
				* (double) REWARD_DAMAGE_UNITS_PER_HEALTH));
		long remaining = Math.max(
			0L, REWARD_ENCOUNTER_DAMAGE_UNITS
				- this.rewardState.getTotalDamageUnits());
		// Units are clipped to the remaining encounter budget, so once 2,998,000 units are
		// recorded further damage adds nothing.
		damageUnits = Math.min(damageUnits, remaining);
		if (damageUnits <= 0L) return;
		ServerWorld serverWorld = (ServerWorld) this.field_70170_p;
		ServerPlayerEntity contributor =
			EnhancedClanBossSystem.resolveContributionPlayer(source, this, serverWorld);
		// Damage from an ineligible or unresolved contributor is still recorded under a null id,
		// so totals track all damage while only eligible players gain a share.
		this.rewardState.recordDamage(
			isRewardEligible(contributor) ? contributor.func_110124_au() : null,
			damageUnits);
	}

	private boolean isRewardEligible(@Nullable ServerPlayerEntity player) {
		// A contributor must be in the same world, be an eligible target, and be within 64 blocks
		// of both the boss surface and the anchor.
		return player != null && player.field_70170_p == this.field_70170_p
			&& KuramaBossEntity.isEligibleTarget(player)
			&& EnhancedClanBossSystem.surfaceDistance(this, player)
				<= REWARD_ELIGIBILITY_RADIUS
			&& surfaceDistanceToPoint(player, this.anchor) <= REWARD_ELIGIBILITY_RADIUS;
	}

	/**
	 * Every eligible player in the world is collected as a participant, sorted by UUID string so
	 * the frozen participant list has a fixed order.
	 */
	private List<UUID> collectRewardEligiblePlayers() {
		List<UUID> players = new ArrayList<UUID>();
		if (!(this.field_70170_p instanceof ServerWorld)) return players;
		for (ServerPlayerEntity player : ((ServerWorld) this.field_70170_p).func_217369_A())
			if (isRewardEligible(player))
				players.add(player.func_110124_au());
		Collections.sort(players, new Comparator<UUID>() {
			@Override public int compare(UUID first, UUID second) {
				return first.toString().compareTo(second.toString());
			}
		});
		return players;
	}

	/**
	 * Distance from a point to the nearest point of the entity's box, zero when inside, or
	 * infinity for null input. Example: point x 10 against a box spanning x 8 to 9 gives dx 1.
	 */
	private static double surfaceDistanceToPoint(Entity entity, Vector3d point) {
		if (entity == null || point == null) return Double.POSITIVE_INFINITY;
		AxisAlignedBB bounds = entity.func_174813_aQ();
		double dx = pointIntervalGap(point.field_72450_a, bounds.field_72340_a, bounds.field_72336_d);
		double dy = pointIntervalGap(point.field_72448_b, bounds.field_72338_b, bounds.field_72337_e);
		double dz = pointIntervalGap(point.field_72449_c, bounds.field_72339_c, bounds.field_72334_f);
		return Math.sqrt(dx * dx + dy * dy + dz * dz);
	}

	/**
	 * Gap from a value to a closed interval, zero inside it; used once per axis by
	 * surfaceDistanceToPoint.
	 */
	private static double pointIntervalGap(double point, double minimum, double maximum) {
		return point < minimum ? minimum - point : point > maximum ? point - maximum : 0.0D;
	}

	/**
	 * Per-attacker threat. recent grows by 4 × damage and is multiplied by 0.65 every 100 ticks;
	 * total only grows; lastDamageTick drives decay in scoring and pruning.
	 */
	private static final class ThreatRecord {
		private double recent;
		private double total;
		private long lastDamageTick;
	}

	/**
	 * Immutable route verdict taken at checkedTick for a target at targetPosition; reused while
	 * under 20 ticks old and while the target has moved less than 3 blocks.
	 */
	private static final class ReachabilityRecord {
		private final long checkedTick;
		private final Vector3d targetPosition;
		private final boolean reachable;

		private ReachabilityRecord(
			long checkedTick, Vector3d targetPosition, boolean reachable) {
			this.checkedTick = checkedTick;
			this.targetPosition = targetPosition;
			this.reachable = reachable;
		}
	}

	/**
	 * Movement controller that caps how far the boss turns per update and slows it on sharp turns,
	 * so its large body swings round gradually.
	 */
	private static final class KuramaMovementController extends MovementController {
		private final KuramaBossEntity boss;

		private KuramaMovementController(KuramaBossEntity boss) {
			super(boss);
			this.boss = boss;
		}

		@Override
		public void func_75641_c() {
			// The yaw is read before the superclass update so the size of the requested turn can
			// be measured afterwards.
			float previousYaw = this.boss.field_70177_z;
			super.func_75641_c();
			float requestedYaw = this.boss.field_70177_z;
			float turnMagnitude =
				Math.abs(MathHelper.func_76142_g(requestedYaw - previousYaw));
			// The applied yaw is limited with func_75639_a at 15.6 degrees per update, and
			// field_70761_aq is copied from the limited value.
			this.boss.field_70177_z =
				func_75639_a(previousYaw, requestedYaw, 15.6F);
			this.boss.field_70761_aq = this.boss.field_70177_z;
			// Sharp turns also cut speed. Example: a requested 75.6 degree turn gives 1 − 60/120 =
			// 0.5, clamped up to 0.65; a 30 degree turn gives 1 − 14.4/120 = 0.88.
			if (turnMagnitude > 15.6F) {
				float turnScale =
					MathHelper.func_76131_a(
						1.0F - (turnMagnitude - 15.6F) / 120.0F, 0.65F, 1.0F);
				this.boss.func_70659_e(this.boss.func_70689_ay() * turnScale);
			}
		}
	}

	/**
	 * A managed world boss (either persistent key present) on PEACEFUL difficulty refuses every
	 * damage source, including field_76380_i.
	 */
	private boolean isEncounterInvulnerable(DamageSource source) {
		boolean managedPeaceful = this.field_70170_p.func_175659_aa() == Difficulty.PEACEFUL && (this.getPersistentData().func_74764_b("iceeramen_kurama_world_boss") || this.getPersistentData().func_74764_b("iceeramen_kurama_world_boss_generation"));
		if (managedPeaceful) {
			return true;
		}
		// Otherwise every source except field_76380_i is refused during INTRO, during a pending
		// phase transition, while DYING or CORPSE, or when the boss is not alive.
		return source != DamageSource.field_76380_i && (getAction() == KuramaBossAction.INTRO || pendingPhase != 0 || getAction() == KuramaBossAction.DYING || getAction() == KuramaBossAction.CORPSE || !this.func_70089_S());
	}

	@Override
	public boolean func_180431_b(DamageSource source) {
		return isEncounterInvulnerable(source) || super.func_180431_b(source);
	}

	@Override
	public boolean func_70687_e(EffectInstance effect) {
		if (effect != null && (effect.func_188419_a() == Effects.field_76421_d || effect.func_188419_a() == Effects.field_188424_y))
			return false;
		return super.func_70687_e(effect);
	}

	/**
	 * Both of these overrides pass 0 to the superclass func_241209_g_, whatever the requested
	 * value.
	 */
	@Override
	public void func_70015_d(int seconds) {
		super.func_241209_g_(0);
	}

	@Override
	public void func_241209_g_(int ticks) {
		super.func_241209_g_(0);
	}

	public boolean func_90999_ad() {
		return false;
	}

	/**
	 * Empty body, so calls with a strength and x/z ratio have no effect on the boss.
	 */
	@Override
	public void func_233627_a_(float strength, double ratioX, double ratioZ) {
	}

	/**
	 * This and the following overrides return constant values, so these inherited checks never
	 * pass for the boss.
	 */
	@Override
	public boolean func_70104_M() {
		return false;
	}

	@Override
	public boolean func_184220_m(Entity entityIn) {
		return false;
	}

	@Override
	public boolean func_184205_a(Entity entityIn, boolean force) {
		return false;
	}

	protected boolean func_184228_n(Entity entityIn) {
		return false;
	}

	@Override
	public boolean func_70067_L() {
		return !isWorldBossLifecycleSuspended() && this.func_70089_S() && getAction() != KuramaBossAction.DYING && getAction() != KuramaBossAction.CORPSE;
	}

	@Override
	public AxisAlignedBB func_184177_bl() {
		return KuramaBossTuning.renderBounds(this.func_226277_ct_(), this.func_226278_cu_(), this.func_226281_cx_(), getAction() == KuramaBossAction.INTRO);
	}

	public boolean func_213397_c(double distanceToClosestPlayer) {
		return false;
	}

	public boolean func_213392_I() {
		return true;
	}

	@Override
	public boolean func_184222_aU() {
		return false;
	}

	/**
	 * Both dimension-change entries return the boss itself and do nothing else.
	 */
	public Entity func_241206_a_(ServerWorld server) {
		return this;
	}

	public Entity changeDimension(ServerWorld server, ITeleporter teleporter) {
		return this;
	}

	/**
	 * Two inherited reward-related checks are disabled: one returns false and the other returns 0
	 * for any player.
	 */
	protected boolean func_146066_aG() {
		return false;
	}

	protected int func_70693_a(PlayerEntity player) {
		return 0;
	}

	public CreatureAttribute func_70668_bt() {
		return CreatureAttribute.field_223222_a_;
	}

	/**
	 * No sound for two of the sound hooks, and one fixed sound for the third.
	 */
	protected SoundEvent func_184639_G() {
		return null;
	}

	@Nullable
	protected SoundEvent func_184601_bQ(DamageSource source) {
		return null;
	}

	protected SoundEvent func_184615_bR() {
		return SoundEvents.field_187522_aL;
	}

	@Override
	public void func_184178_b(ServerPlayerEntity player) {
		super.func_184178_b(player);
		this.bossInfo.func_186760_a(player);
	}

	@Override
	public void func_184203_c(ServerPlayerEntity player) {
		super.func_184203_c(player);
		this.bossInfo.func_186761_b(player);
	}

	/**
	 * The synchronized phase is clamped to 1..3 before validation, so corrupt data can never index
	 * PHASE_NAMES out of range.
	 */
	public int getPhase() {
		return KuramaBossEncounterRules.requirePhase(MathHelper.func_76125_a(this.field_70180_af.func_187225_a(PHASE), 1, 3));
	}

	public int getPhasePlayerCount() {
		return this.phasePlayerCount;
	}

	/**
	 * Divisor the encounter rules derive from the phase player count for scaling damage.
	 */
	public float getPhaseDamageDivisor() {
		return KuramaBossEncounterRules.damageDivisorForPlayers(this.phasePlayerCount);
	}

	public int getActionId() {
		return this.field_70180_af.func_187225_a(ACTION_ID);
	}

	/**
	 * Resolves the synchronized action id to its enum constant.
	 */
	public KuramaBossAction getAction() {
		return KuramaBossAction.byId(getActionId());
	}

	public boolean hasFrozenRewardOutcome() {
		return rewardState.isFrozen();
	}

	public boolean hasAdministrativeTerminalOutcome() {
		return administrativeTerminal;
	}

	public boolean isRewardSettlementComplete() {
		return rewardState.isSettled();
	}

	public long getRewardLethalGameTick() {
		return rewardState.getLethalGameTick();
	}

	public UUID getRewardEncounterId() {
		return rewardState.getEncounterId();
	}

	/**
	 * Captures the actor's full saved state as a validated recovery checkpoint. Server side only.
	 */
	public CompoundNBT createWorldBossRecoverySnapshot() {
		// Snapshots exist only on the server and only while the persisted state is coherent;
		// otherwise this throws rather than hand out a checkpoint that could not be restored.
		if (this.field_70170_p.field_72995_K)
			throw new IllegalStateException("Kurama world-boss recovery state is server-owned.");
		if (!this.managedPersistenceStateCoherent)
			throw new IllegalStateException("Kurama cannot checkpoint an incoherent managed persistence state.");
		// Serializes through the normal save path, stamps recovery version 1, and validates the
		// result against the current encounter id before returning it.
		CompoundNBT snapshot = new CompoundNBT();
		this.func_213281_b(snapshot);
		snapshot.func_74768_a("KuramaWorldBossRecoveryVersion", 1);
		if (!isValidWorldBossRecoverySnapshot(snapshot, getRewardEncounterId()))
			throw new IllegalStateException("Kurama produced an invalid world-boss recovery snapshot.");
		return snapshot;
	}

	/**
	 * Restores a checkpoint only onto authoritative actor state for the same administrative generation.
	 */
	public void restoreWorldBossRecoverySnapshot(UUID expectedGenerationId, @Nullable CompoundNBT snapshot) {
		// The boss must carry the world boss flag and a generation UUID equal to the expected one;
		// anything else means the snapshot is aimed at another boss.
		if (this.field_70170_p.field_72995_K || expectedGenerationId == null || !this.getPersistentData().func_74767_n("iceeramen_kurama_world_boss")
				|| !this.getPersistentData().func_186855_b("iceeramen_kurama_world_boss_generation")
				|| !expectedGenerationId.equals(this.getPersistentData().func_186857_a("iceeramen_kurama_world_boss_generation")))
			throw new IllegalArgumentException("Recovered Kurama is missing its authoritative generation.");
		if (snapshot == null)
			throw new IllegalArgumentException("Active Kurama recovery requires a coherent actor snapshot.");
		CompoundNBT detached = snapshot.func_74737_b();
		// The snapshot must pass the same validation used when it was created, tied to the
		// expected generation.
		if (!isValidWorldBossRecoverySnapshot(detached, expectedGenerationId))
			throw new IllegalArgumentException("Kurama recovery snapshot is invalid or belongs to another generation.");
		// Loading may repair or normalize the state; if it left the state incoherent, or the
		// reward encounter id no longer matches the generation, restoration fails loudly.
		this.func_70037_a(detached);
		if (!this.managedPersistenceStateCoherent)
			throw new IllegalStateException("Recovered Kurama snapshot could not produce a coherent encounter state.");
		if (!expectedGenerationId.equals(getRewardEncounterId()))
			throw new IllegalStateException("Recovered Kurama reward identity changed generations.");
		// A frozen reward forces zero health and, unless already terminal, moves the boss into
		// DYING with a fresh clock; a live reward must not come with terminal actor state.
		if (hasFrozenRewardOutcome()) {
			this.func_70606_j(0.0F);
			if (getAction() != KuramaBossAction.DYING && getAction() != KuramaBossAction.CORPSE) {
				this.field_70180_af.func_187227_b(ACTION_ID, KuramaBossAction.DYING.getId());
				this.field_70180_af.func_187227_b(ACTION_START_TICK, (int) this.field_70170_p.func_82737_E());
				resetProcessedActionClock();
			}
		} else if (!this.func_70089_S() || getAction() == KuramaBossAction.DYING || getAction() == KuramaBossAction.CORPSE)
			throw new IllegalStateException("Active Kurama recovery snapshot contains terminal actor state.");
		// Resets the previous position so movement counters do not see the restore as a jump, then
		// refreshes the bar.
		this.previousTickPosition = this.func_213303_ch();
		updateBossBarStyle();
	}

	public boolean isManagedPersistenceStateCoherent() {
		return this.managedPersistenceStateCoherent;
	}

	/** Initializes the encounter once, only for the authoritative managed world boss on the server. */
	public void establishManagedWorldBossEncounter() {
		// Only the managed world boss whose generation UUID equals its reward encounter id may
		// start the public encounter.
		if (this.field_70170_p.field_72995_K || !this.getPersistentData().func_74767_n("iceeramen_kurama_world_boss")
				|| !this.getPersistentData().func_186855_b("iceeramen_kurama_world_boss_generation")
				|| !this.getPersistentData().func_186857_a("iceeramen_kurama_world_boss_generation").equals(this.getRewardEncounterId()))
			throw new IllegalStateException("Only the authoritative managed Kurama can initialize the public encounter.");
		// Only the first call on a boss whose state is not yet established starts a fresh
		// encounter; later calls do nothing.
		if (!initialStateEstablished)
			establishFreshEncounter();
	}

	public static boolean isValidWorldBossRecoverySnapshot(@Nullable CompoundNBT snapshot, @Nullable UUID expectedGenerationId) {
		// Structural checks first. NBT type 99 accepts any numeric tag, 1 a byte, 9 a list and 10
		// a compound; ManagedPersistenceCoherent may be absent but must not be false if present.
		if (snapshot == null || expectedGenerationId == null || !snapshot.func_150297_b("KuramaWorldBossRecoveryVersion", 99)
				|| snapshot.func_74762_e("KuramaWorldBossRecoveryVersion") != 1
				|| !snapshot.func_150297_b("KuramaVersion", 99)
				|| snapshot.func_150297_b("ManagedPersistenceCoherent", 1) && !snapshot.func_74767_n("ManagedPersistenceCoherent")
				|| !snapshot.func_150297_b("Health", 99) || !snapshot.func_150297_b("Phase", 99)
				|| !snapshot.func_150297_b("PendingPhase", 99) || !snapshot.func_150297_b("Action", 99)
				|| !snapshot.func_150297_b("ActionElapsed", 99) || !snapshot.func_150297_b("ActionEventMask", 99)
				|| !snapshot.func_150297_b("KuramaReward", 10))
			return false;
		// Only the three known save versions pass; anything else is rejected.
		int version = snapshot.func_74762_e("KuramaVersion");
		if (version != 1 && version != 2 && version != 3)
			return false;
		// The reward compound must carry this generation as its encounter id and survive a trial
		// restore.
		CompoundNBT reward = snapshot.func_74775_l("KuramaReward");
		if (!reward.func_186855_b("Encounter") || !expectedGenerationId.equals(reward.func_186857_a("Encounter"))
				|| !isValidPersistedRewardSnapshot(reward, expectedGenerationId))
			return false;

		float health = snapshot.func_74760_g("Health");
		int phase = snapshot.func_74762_e("Phase");
		int pendingPhase = snapshot.func_74762_e("PendingPhase");
		int actionId = snapshot.func_74762_e("Action");
		// Health must be finite and within 0..1000, phase within 1..3, pending phase within 0..3,
		// and the action id must be known.
		if (!Float.isFinite(health) || health < 0.0F || health > MAX_PHASE_HEALTH || phase < 1 || phase > 3
				|| pendingPhase < 0 || pendingPhase > 3 || !KuramaBossAction.isKnownId(actionId))
			return false;
		KuramaBossAction action = KuramaBossAction.byId(actionId);
		// A frozen elapsed value, when saved, takes priority over the live one, mirroring the read
		// order in func_70037_a.
		int elapsed = snapshot.func_150297_b("SuspendedActionElapsed", 99) ? snapshot.func_74762_e("SuspendedActionElapsed") : snapshot.func_74762_e("ActionElapsed");
		int landingTick = snapshot.func_150297_b("SkyfallLanding", 99) ? snapshot.func_74762_e("SkyfallLanding") : -1;
		long eventMask = snapshot.func_74763_f("ActionEventMask");
		boolean legacy = version < 3;

		boolean frozenReward = reward.func_74767_n("Frozen");
		boolean administrativeTerminal = snapshot.func_74767_n("AdministrativeTerminal");
		// A phase 1 or 2 boss that is dead, dying or frozen, and neither administratively terminal
		// nor settled, is accepted at once, because loading rewrites it into a fresh transition.
		boolean repairablePhaseBoundary = phase < 3 && !administrativeTerminal && !reward.func_74767_n("Settled")
				&& (health <= 0.0F || snapshot.func_74765_d("DeathTime") > 0 || frozenReward);
		if (repairablePhaseBoundary)
			return true;
		// Terminal means an administrative end, a frozen reward, or a phase 3 boss that is dead or
		// dying.
		boolean terminal = administrativeTerminal || frozenReward || phase >= 3 && (health <= 0.0F || snapshot.func_74765_d("DeathTime") > 0);
		boolean recognizableTransition = !terminal && isRecognizablePersistedTransition(phase, pendingPhase, action);
		// Elapsed and mask are checked with the legacy or current rules; a mismatch is tolerated
		// only for a recognizable ROAR or CATACLYSM transition, which loading restarts from zero.
		boolean elapsedValid = elapsed >= 0 && (legacy ? action.isValidLegacyPersistedElapsed(elapsed) : isValidPersistedActionElapsed(action, elapsed, landingTick));
		boolean maskValid = elapsedValid && isPersistedEventMaskConsistent(action, elapsed, eventMask, landingTick, legacy);
		if ((!elapsedValid || !maskValid) && !recognizableTransition)
			return false;

		// Pending phase and action must pair up: no pending phase, 1→2 with ROAR, or 2→3 with
		// CATACLYSM.
		if (!isValidPersistedTransition(phase, pendingPhase, action))
			return false;
		// An INTRO action saved after the intro had completed, or a non-terminal DYING or CORPSE,
		// is contradictory and rejected.
		if (action == KuramaBossAction.INTRO && snapshot.func_74767_n("IntroComplete"))
			return false;
		if (!terminal && (action == KuramaBossAction.DYING || action == KuramaBossAction.CORPSE))
			return false;
		boolean transitionAction = pendingPhase != 0;
		// A running combat action needs phase availability, finite locked and origin vectors and
		// yaw. From version 2 it must not be root-stopped, and outside a transition it needs its
		// committed target when one is required.
		if (action.isCombatAction()) {
			if (!action.isAvailableInPhase(phase) || !hasFiniteVector(snapshot, "Locked") || !hasFiniteVector(snapshot, "ActionOrigin")
					|| !snapshot.func_150297_b("LockedYaw", 99) || !Float.isFinite(snapshot.func_74760_g("LockedYaw"))
					|| (version >= 2 && snapshot.func_74767_n("RootMotionStopped"))
					|| (version >= 2 && !transitionAction && requiresLiveCommittedTarget(action, elapsed) && !snapshot.func_186855_b("CommittedTarget")))
				return false;
		}
		// A non-terminal phase 1 or 2 boss at 1 health or less must be mid-transition. Example:
		// phase 2, pending 0, health 1 is rejected.
		if (!terminal && pendingPhase <= phase && phase != 3 && health <= 1.0F)
			return false;
		return true;
	}

	private static boolean isValidPersistedRewardSnapshot(CompoundNBT reward, UUID expectedGenerationId) {
		try {
			// Field presence and types are checked first; each list must be empty or hold
			// compounds.
			if (!reward.func_150297_b("TotalDamageUnits", 99) || !reward.func_150297_b("Frozen", 1)
					|| !reward.func_150297_b("Settled", 1) || !reward.func_150297_b("LethalGameTick", 99)
					|| !reward.func_150297_b("Contributions", 9) || !reward.func_150297_b("Participants", 9))
				return false;
			ListNBT contributionRows = (ListNBT) reward.func_74781_a("Contributions");
			ListNBT participantRows = (ListNBT) reward.func_74781_a("Participants");
			if (contributionRows == null || participantRows == null
					|| (!contributionRows.isEmpty() && contributionRows.func_230528_d__() != 10)
					|| (!participantRows.isEmpty() && participantRows.func_230528_d__() != 10))
				return false;
			// Rows are limited to 64 contributors and 5 participants, and then a scratch ledger is
			// restored with them; any RuntimeException marks the reward invalid.
			Map<UUID, Long> contributions = readRewardRows(contributionRows, 64);
			Map<UUID, Long> participants = readRewardRows(participantRows, 5);
			KuramaBossRewardState validation = new KuramaBossRewardState(expectedGenerationId);
			validation.restore(expectedGenerationId, reward.func_74763_f("TotalDamageUnits"), contributions,
					reward.func_74767_n("Frozen"), reward.func_186855_b("FinalKiller") ? reward.func_186857_a("FinalKiller") : null,
					reward.func_74763_f("LethalGameTick"), participants, reward.func_74767_n("Settled"));
			return true;
		} catch (RuntimeException invalidReward) {
			return false;
		}
	}

	/**
	 * Separates ledger entries of the managed world boss from those of any other instance of this
	 * boss.
	 */
	private String rewardSiteId() {
		return this.getPersistentData().func_74767_n("iceeramen_kurama_world_boss") ? "kurama_world" : "kurama";
	}

	/**
	 * The suspension flag lives in persistent data, so it survives saving and can be set or
	 * cleared by outside systems.
	 */
	public boolean isWorldBossLifecycleSuspended() {
		return getPersistentData().func_74767_n("iceeramen_kurama_world_boss_suspended");
	}

	/** Pauses the boss without tearing down its telegraphs, grabs or effects. */
	public void suspendWorldBossLifecycleLocal() {
		// The elapsed clock is captured first so it freezes before anything else changes; then the
		// target, path and velocity are cleared, two entity flags are set, and the bar is hidden.
		captureSuspendedActionElapsed();
		getPersistentData().func_74757_a("iceeramen_kurama_world_boss_suspended", true);
		func_70624_b(null);
		this.func_70661_as().func_75499_g();
		this.func_213317_d(Vector3d.field_186680_a);
		this.func_94061_f(true);
		this.func_184224_h(true);
		bossInfo.func_186758_d(false);
	}

	public void suspendWorldBossLifecycle() {
		// The deep part runs once per suspension: it fades the action's telegraphs, drops any
		// grab, removes owned effects and cancels pending restores, then records the deep flag so
		// repeated calls skip it.
		suspendWorldBossLifecycleLocal();
		if (!getPersistentData().func_74767_n("iceeramen_kurama_world_boss_deep_suspended")) {
			KuramaBossAction active = getAction();
			removeActionTelegraphs(active);
			releaseGrabbedTarget();
			removeOwnedEffects();
			previousSockets.clear();
			pendingTailfallWarningRestore = false;
			restoredTailfallElapsed = 0;
			pendingActionVfxRestore = false;
			restoredActionElapsed = 0;
			skipRestoredRootMotionTick = false;
			this.getPersistentData().func_74757_a("iceeramen_kurama_world_boss_deep_suspended", true);
		}
	}

	public void resumeWorldBossLifecycle() {
		// Reads both flags and the frozen clock before clearing them, since the restore decisions
		// below depend on them.
		boolean wasSuspended = isWorldBossLifecycleSuspended();
		boolean wasDeepSuspended = getPersistentData().func_74767_n("iceeramen_kurama_world_boss_deep_suspended");
		int frozenElapsed = suspendedActionElapsed >= 0 ? suspendedActionElapsed : liveActionElapsedTicks();
		getPersistentData().func_82580_o("iceeramen_kurama_world_boss_suspended");
		getPersistentData().func_82580_o("iceeramen_kurama_world_boss_deep_suspended");
		this.func_94061_f(false);
		this.func_184224_h(false);
		bossInfo.func_186758_d(true);
		// The start tick is shifted so elapsed continues from where it froze. Example: frozen at
		// 40 with game time 1000 gives a start tick of 960.
		if (wasSuspended)
			this.field_70180_af.func_187227_b(ACTION_START_TICK, (int) this.field_70170_p.func_82737_E() - frozenElapsed);
		// After a deep suspension removed the effects, a live combat or intro action schedules its
		// warnings to respawn on the next tick; tailfall zones are rebuilt first so their warnings
		// have points.
		if (wasDeepSuspended && this.func_70089_S() && !hasFrozenRewardOutcome()) {
			KuramaBossAction action = getAction();
			if (action.isCombatAction() || action == KuramaBossAction.INTRO) {
				pendingActionVfxRestore = true;
				restoredActionElapsed = frozenElapsed;
				if (action == KuramaBossAction.NINEFOLD_TAILFALL) {
					rebuildTailfallZones();
					pendingTailfallWarningRestore = true;
					restoredTailfallElapsed = frozenElapsed;
				}
			}
		}
		clearSuspendedActionElapsed();
	}

	/** Shifts the action clock past the suspension without resuming the rest of the lifecycle. */
	public void resumeWorldBossClockForCheckpoint() {
		// Shifts the action clock past the suspension and clears only the suspension flag, leaving
		// the deep flag and entity flags as they are.
		if (!isWorldBossLifecycleSuspended())
			return;
		int frozenElapsed = suspendedActionElapsed >= 0 ? suspendedActionElapsed : processedActionElapsedForPersistence();
		getPersistentData().func_82580_o("iceeramen_kurama_world_boss_suspended");
		this.field_70180_af.func_187227_b(ACTION_START_TICK, (int) this.field_70170_p.func_82737_E() - frozenElapsed);
		clearSuspendedActionElapsed();
	}

	private void captureSuspendedActionElapsed() {
		// Captures only when nothing is frozen yet, so repeated suspensions keep the first frozen
		// value.
		if (suspendedActionElapsed < 0)
			suspendedActionElapsed = processedActionElapsedForPersistence();
	}

	private void clearSuspendedActionElapsed() {
		suspendedActionElapsed = -1;
	}

	private int liveActionElapsedTicks() {
		// Live elapsed derived from the start tick, never below zero.
		return Math.max(0, (int) this.field_70170_p.func_82737_E() - getActionStartGameTick());
	}

	/**
	 * Used whenever the action changes, so persistence starts from elapsed 0 of the new action.
	 */
	private void resetProcessedActionClock() {
		lastProcessedActionId = getActionId();
		lastProcessedActionElapsed = 0;
	}

	private void markActionClockProcessed() {
		lastProcessedActionId = getActionId();
		lastProcessedActionElapsed = liveActionElapsedTicks();
	}

	/**
	 * Latest processed elapsed tick, at or before the live clock, whose event mask is
	 * consistent with the current action; walks back until one is found.
	 */
	private int processedActionElapsedForPersistence() {
		int liveElapsed = this.liveActionElapsedTicks();
		int candidate = this.lastProcessedActionId == this.getActionId()
				? Math.min(liveElapsed, Math.max(0, this.lastProcessedActionElapsed)) : 0;
		KuramaBossAction action = this.getAction();
		int landingTick = this.field_70180_af.func_187225_a(SKYFALL_LANDING_TICK);
		for (int elapsed = candidate; elapsed >= 0; elapsed--) {
			if (isValidPersistedActionElapsed(action, elapsed, landingTick)
					&& isPersistedEventMaskConsistent(action, elapsed, this.actionEventMask, landingTick, false))
				return elapsed;
		}
		// Reaching here means even elapsed 0 disagrees with the mask, so the clock cannot be
		// saved.
		throw new IllegalStateException("Kurama action clock and event mask are not checkpoint-coherent.");
	}

	/**
	 * Deep-suspends (tearing down telegraphs, grabs and owned effects), hides the bar and removes
	 * the boss without settling rewards.
	 */
	public void discardWorldBossLifecycleWithoutReward() {
		this.suspendWorldBossLifecycle();
		bossInfo.func_186758_d(false);
		this.func_70106_y();
	}

	public int getActionStartGameTick() {
		return this.field_70180_af.func_187225_a(ACTION_START_TICK);
	}

	public int getActionElapsedTicks() {
		// While suspended with a frozen value, elapsed stays fixed at that value; otherwise it is
		// the live value.
		return this.isWorldBossLifecycleSuspended() && this.suspendedActionElapsed >= 0 ? this.suspendedActionElapsed
				: this.liveActionElapsedTicks();
	}

	public float getActionElapsedTicks(float partialTicks) {
		// Partial ticks are ignored while suspended so interpolated animation does not creep ahead
		// of the frozen clock.
		float interpolation = this.isWorldBossLifecycleSuspended() ? 0F : partialTicks;
		return Math.max(0F, this.getActionElapsedTicks() + interpolation);
	}

	/**
	 * Action elapsed time floored to whole authored ticks.
	 */
	public int getActionAuthoredElapsedTicks() {
		// Whole authored ticks for the current elapsed runtime ticks, as floored by
		// KuramaBossTuning.
		return KuramaBossTuning.authoredTickFloor(this.getActionElapsedTicks());
	}

	public float getActionAuthoredElapsedTicks(float partialTicks) {
		return (float) KuramaBossTuning.authoredTicks(this.getActionElapsedTicks(partialTicks));
	}

	public int getVisualSeed() {
		return this.field_70180_af.func_187225_a(VISUAL_SEED);
	}

	public int getEncounterEpoch() {
		return this.encounterEpoch;
	}

	public int getGrabbedTargetId() {
		return this.field_70180_af.func_187225_a(GRABBED_TARGET_ID);
	}

	public Vector3d getLockedTarget() {
		return new Vector3d(this.field_70180_af.func_187225_a(LOCKED_X),
				this.field_70180_af.func_187225_a(LOCKED_Y),
				this.field_70180_af.func_187225_a(LOCKED_Z));
	}

	/** Alias of {@link #getLockedTarget()}. */
	public Vector3d getLockedTargetPosition() {
		return this.getLockedTarget();
	}

	public float getLockedFacing() {
		return this.field_70180_af.func_187225_a(LOCKED_YAW);
	}

	/**
	 * SKYFALL_CRUSH uses four clips chosen by time: cloudjump before authored tick 30,
	 * cloudjumpfallstart before 60, then cloudjumpfallloop until the runtime landing tick is
	 * reached, then cloudjumpfallend.
	 */
	public String getAnimationClipName() {
		if (this.getAction() != KuramaBossAction.SKYFALL_CRUSH)
			return this.getAction().getClipName();
		int runtimeElapsed = this.getActionElapsedTicks();
		int authoredElapsed = this.getActionAuthoredElapsedTicks();
		int landing = this.field_70180_af.func_187225_a(SKYFALL_LANDING_TICK);
		if (authoredElapsed < 30)
			return "cloudjump";
		if (authoredElapsed < 60)
			return "cloudjumpfallstart";
		return landing >= 0 && runtimeElapsed >= landing ? "cloudjumpfallend" : "cloudjumpfallloop";
	}

	public float getAnimationTimeSeconds(float partialTicks) {
		float runtimeElapsed = this.getActionElapsedTicks(partialTicks);
		float authoredElapsed = this.getActionAuthoredElapsedTicks(partialTicks);
		KuramaBossAction action = this.getAction();
		// Skyfall segments restart their clip clock. Example: authored 47 plays cloudjumpfallstart
		// at (47 − 30)/20 = 0.85 s; the fall loop repeats every 10 authored ticks, so authored 73
		// gives 0.15 s.
		if (action == KuramaBossAction.SKYFALL_CRUSH) {
			int landing = this.field_70180_af.func_187225_a(SKYFALL_LANDING_TICK);
			if (authoredElapsed < 30F)
				return authoredElapsed / 20F;
			if (authoredElapsed < 60F)
				return (authoredElapsed - 30F) / 20F;
			// After landing, time runs from the landing tick and is capped at 1 s.
			if (landing >= 0 && runtimeElapsed >= landing) // Clip clock starts at actual downward impact.
				return Math.min(1F, (float) KuramaBossTuning.authoredTicks(runtimeElapsed - landing) / 20F);
			return (authoredElapsed - 60F) % 10F / 20F;
		}
		float seconds = authoredElapsed / 20F;
		// Looping actions wrap time by their duration in seconds, and a zero duration yields time
		// 0.
		if (action.isLooping()) {
			float duration = action.getDurationTicks() / 20F;
			seconds = duration <= 0F ? 0F : seconds % duration;
		}
		return seconds;
	}

	/**
	 * Consumed root displacement for the current action clock; zero for actions
	 * without server root motion.
	 */
	public Vector3d getConsumedRootMotion(float partialTicks) {
		// The root offset the server has already applied to the entity position for this action;
		// animatedModelToWorld subtracts it so sockets are not displaced twice.
		KuramaBossAction action = this.getAction();
		if (!isServerRootMotionAction(action))
			return Vector3d.field_186680_a;
		double runtimeElapsedTicks = (double) this.getActionElapsedTicks() + partialTicks;
		Vector3d authored = KuramaBossTuning.scaleModelVector(
				sampleActionRootDisplacement(KuramaBossTuning.authoredTicks(runtimeElapsedTicks) / 20D));
		return projectServerConsumedRoot(action, authored);
	}

	/** Mouth socket in world coordinates, falling back to a fixed point ahead of the boss. */
	public Vector3d getMouthSocketWorld(float partialTicks) {
		// Uses the rig's p_driver node when sampling succeeds; otherwise a point 3.8 scaled units
		// ahead of the yaw and 3.0 up.
		Vector3d model = sampleModelSocket("p_driver", partialTicks);
		if (model != null)
			return animatedModelToWorld(model, partialTicks);
		Vector3d forward = yawForward(this.field_70177_z);
		return this.func_213303_ch().func_178787_e(forward.func_186678_a(KuramaBossTuning.scale(3.8)))
				.func_72441_c(0D, KuramaBossTuning.scale(3.0), 0D);
	}

	/** Alias of {@link #getMouthSocketWorld(float)}. */
	public Vector3d getPDriverWorldPosition(float partialTicks) {
		return this.getMouthSocketWorld(partialTicks);
	}

	/**
	 * True for bombs and VFX entities whose owner id is this boss's UUID.
	 */
	public boolean isOwnedEffectTarget(Entity entity) {
		// Bombs and effect entities count as owned when their owner id equals this boss's UUID;
		// any other entity type never counts.
		if (entity instanceof TailedBeastBombEntity) {
			UUID owner = ((TailedBeastBombEntity) entity).getOwnerId();
			return this.func_110124_au().equals(owner);
		}
		if (entity instanceof KuramaBossVfxEntity) {
			UUID owner = ((KuramaBossVfxEntity) entity).getOwnerId();
			return this.func_110124_au().equals(owner);
		}
		return false;
	}

	@Override
	public void func_70636_d() {
		// The premature-death check runs once before and once after the inherited update, so a
		// zero-health state produced during the update is caught in the same tick.
		if (!field_70170_p.field_72995_K)
			recoverPrematurePhaseBoundary();
		super.func_70636_d();
		// Two inherited states are cleared every tick, one when func_70027_ad is true and one when
		// func_184218_aH is true.
		if (this.func_70027_ad())
			this.func_70066_B();
		if (this.func_184218_aH())
			this.func_184210_p();
		// Off the server only the hit-box parts follow the animation; all decisions are made on
		// the server.
		if (field_70170_p.field_72995_K) {
			updatePartPositions();
			return;
		}
		recoverPrematurePhaseBoundary();
		// A managed world boss on PEACEFUL difficulty is suspended in full, deep suspension
		// included.
		if (field_70170_p.func_175659_aa() == Difficulty.PEACEFUL && (this.getPersistentData()
				.func_74764_b("iceeramen_kurama_world_boss")
				|| this.getPersistentData().func_74764_b("iceeramen_kurama_world_boss_generation")))
			this.suspendWorldBossLifecycle();
		// While suspended the boss holds still with no target, path or velocity, and its bar stays
		// hidden; parts still follow the frozen pose.
		if (this.isWorldBossLifecycleSuspended()) {
			this.func_70624_b(null);
			this.func_70661_as().func_75499_g();
			this.func_213317_d(Vector3d.field_186680_a);
			updatePartPositions();
			bossInfo.func_186758_d(false);
			return;
		}
		// An unloaded-and-new boss starts its encounter here on its first live server tick.
		if (!this.initialStateEstablished && this.func_70089_S())
			this.establishFreshEncounter();
		if (!this.func_70089_S() || this.field_70128_L) {
			updatePartPositions();
			return;
		}
		// Pending warning restores run first so respawned warnings match this tick's clock.
		this.restorePendingActionVfx();
		tickCooldowns();
		this.resolvePersistedGrab();
		// Targets are reconciled before selection so stale references are cleared before anything
		// is scored.
		reconcileCombatTargets();
		LivingEntity utilityTarget = selectUtilityTarget();
		LivingEntity committedTarget = resolveCommittedTarget();
		// Once a target is committed only that target is used, which may be null if it vanished;
		// otherwise the utility pick is used.
		LivingEntity target = this.committedTargetUuid == null ? utilityTarget
				: committedTarget;
		// Counters are updated in this order because tickStuckState reads the pursuit stall and
		// combat activity set just before it, and tickActionState reads the stuck value.
		updatePressureCounters(target);
		tickTargetlessLifecycle(utilityTarget);
		tickPursuitProgress(target);
		tickCombatActivity(target);
		tickStuckState(target);
		tickActionState(target);
		// Reconciled again because actions run this tick may have captured, released or changed
		// targets.
		reconcileCombatTargets();
		// Marks the clock as processed only after all action logic ran, so a save never claims
		// events that have not fired yet.
		markActionClockProcessed();
		tickGrabAttachment();
		updatePartPositions();
		// Bar progress is health over maximum health, clamped to 0..1.
		bossInfo.func_186735_a(MathHelper.func_76131_a(this.func_110143_aJ() / this.func_110138_aP(), 0F, 1F));
		previousTickPosition = this.func_213303_ch();
	}

	/**
	 * Starts a new encounter at the current position: anchor and origin here, phase 1, full
	 * health, player count snapshot, then a forced INTRO with a sound and bar refresh.
	 */
	private void establishFreshEncounter() {
		this.clearSuspendedActionElapsed();
		this.managedPersistenceStateCoherent = true;
		this.initialStateEstablished = true;
		this.anchor = this.func_213303_ch();
		this.actionOrigin = this.anchor;
		this.introComplete = false;
		this.phasePlayerCount = snapshotEligiblePlayers();
		this.field_70180_af.func_187227_b(PHASE, 1);
		this.func_70606_j(this.func_110138_aP());
		startAction(KuramaBossAction.INTRO, null, true);
		field_70170_p.func_184148_a(null, this.func_226277_ct_(), this.func_226278_cu_(), this.func_226281_cx_(),
				SoundEvents.field_219650_fj, SoundCategory.HOSTILE, 2.8F, 0.48F);
		updateBossBarStyle();
	}

	private void tickActionState(@Nullable LivingEntity target) {
		// Branches in priority order: intro, terminal states, running combat action, recovery,
		// return to anchor, no target, setup in progress, stuck escape, and finally a new choice
		// or movement.
		KuramaBossAction action = this.getAction();
		int runtimeElapsed = this.getActionElapsedTicks();
		// INTRO holds the boss in place until its runtime duration ends, then marks the intro
		// complete and idles.
		if (action == KuramaBossAction.INTRO) {
			func_70661_as().func_75499_g();
			func_213317_d(Vector3d.field_186680_a);
			if (runtimeElapsed >= action.getRuntimeDurationTicks()) {
				introComplete = true;
				finishAction();
			}
			return;
		}
		if (action == KuramaBossAction.DYING || action == KuramaBossAction.CORPSE)
			return;
		if (action.isCombatAction()) {
			// Combat actions stop navigation and hold the locked facing while root motion plays.
			func_70661_as().func_75499_g();
			this.field_70177_z = this.getLockedFacing();
			this.field_70761_aq = this.field_70177_z;
			this.field_70759_as = this.field_70177_z;
			// Root motion runs before the action's events so hit sweeps use the position the boss
			// reaches this tick.
			applyAuthoredRootMotion(action, runtimeElapsed);
			// Root motion can end the action when the body is blocked, so the rest is skipped once
			// the action has changed.
			if (getAction() != action)
				return;
			tickCombatAction(action, runtimeElapsed, resolveCommittedTarget());
			// A completed transition action finishes the phase change; any other completed action
			// counts toward pressure on its target and then idles.
			if (isActionComplete(action, runtimeElapsed)) {
				if (pendingPhase > getPhase())
					finishPhaseTransition();
				else {
					recordCompletedPressureAction(action);
					finishAction();
				}
			}
			return;
		}
		// During recovery the boss stands still, may turn toward the target, and drops its
		// commitment on the last recovery tick.
		if (recoveryTicks > 0) {
			recoveryTicks--;
			func_70661_as().func_75499_g();
			setLocomotionAction(false);
			if (target != null)
				faceTarget(target);
			if (recoveryTicks == 0)
				clearCombatCommitment();
			return;
		}
		if (this.returningToAnchor) {
			tickReturnToAnchor();
			return;
		}
		// Without a target, any pending setup is abandoned and the boss idles in place.
		if (target == null) {
			if (plannedActionId >= 0)
				clearCombatCommitment();
			func_70661_as().func_75499_g();
			setLocomotionAction(false);
			return;
		}
		if (plannedActionId >= 0) {
			tickActionSetup(target);
			return;
		}
		// After 30 stuck ticks it tries a blocked-escape leap. Failing that, it keeps walking only
		// if pursuit has stalled for 30 ticks and the target is visible; otherwise the target is
		// benched as unreachable.
		if (stuckTicks >= 30) {
			KuramaBossAction escape = chooseBlockedEscape(target);
			if (escape != null)
				beginActionSetup(escape, target, plannedEndpoint);
			else if (this.pursuitStallTicks >= 30 && this.func_70635_at().func_75522_a(target))
				moveTowardTarget(target);
			else
				markTargetTemporarilyUnreachable(target);
			return;
		}
		faceTarget(target);
		// A chosen action goes into setup with the endpoint chooseAction stored; no choice means
		// the boss keeps closing in.
		KuramaBossAction selected = chooseAction(target);
		if (selected != null)
			beginActionSetup(selected, target, plannedEndpoint);
		else
			moveTowardTarget(target);
	}
	/**
	 * Skyfall ends 20 authored ticks after its recorded landing, or at its normal duration if it
	 * never landed; every other action ends at its runtime duration.
	 */
	private boolean isActionComplete(KuramaBossAction action, int runtimeElapsed) {
		if (action == KuramaBossAction.SKYFALL_CRUSH) {
			int landing = this.field_70180_af.func_187225_a(SKYFALL_LANDING_TICK);
			return landing >= 0 ? runtimeElapsed >= landing + KuramaBossTuning.runtimeTicksForAuthored(20D)
					: runtimeElapsed >= action.getRuntimeDurationTicks();
		}
		return runtimeElapsed >= action.getRuntimeDurationTicks();
	}
	/**
	 * Ends the current action into IDLE. It fades telegraphs, drops any grab, clears per-action
	 * state and sets recovery for the phase; a zero recovery drops the commitment at once,
	 * otherwise it is dropped when recovery reaches zero.
	 */
	private void finishAction() {
		KuramaBossAction completed = this.getAction();
		this.removeActionTelegraphs(completed);
		this.releaseGrabbedTarget();
		recoveryTicks = completed.getRecoveryTicks(this.getPhase());
		this.field_70180_af.func_187227_b(ACTION_ID, KuramaBossAction.IDLE.getId());
		this.field_70180_af.func_187227_b(ACTION_START_TICK, (int) this.field_70170_p.func_82737_E());
		this.resetProcessedActionClock();
		this.field_70180_af.func_187227_b(SKYFALL_LANDING_TICK, -1);
		actionEventMask = 0L;
		this.pendingTailfallWarningRestore = false;
		this.restoredTailfallElapsed = 0;
		this.pendingActionVfxRestore = false;
		this.restoredActionElapsed = 0;
		this.skipRestoredRootMotionTick = false;
		actionHitCounts.clear();
		previousSockets.clear();
		rootClipTicks = 0;
		rootMotionStopped = false;
		if (recoveryTicks == 0)
			this.clearCombatCommitment();
	}

	/** Counts completed combat actions (except cataclysm) against the current pressure target. */
	private void recordCompletedPressureAction(KuramaBossAction completed) {
		// Counts only when the committed target is the pressure target; two such counts let
		// selectUtilityTarget rotate to another player.
		if (completed != null && completed.isCombatAction() && completed != KuramaBossAction.CATACLYSM
				&& this.committedTargetUuid != null && this.committedTargetUuid.equals(this.pressureTargetUuid))
			this.actionsOnPressureTarget++;
	}
	/**
	 * Starts an action and resets all per-action state, then the clock, seed, locked point and
	 * tailfall zones, and finally spawns the start warnings.
	 */
	private void startAction(KuramaBossAction action, @Nullable LivingEntity target, boolean forced) {
		if (action == null)
			return;
		// Unforced starts respect phase availability and cooldown; forced starts (intro and
		// transitions) bypass both.
		if (!forced && (!action.isAvailableInPhase(getPhase()) || getCooldown(action) > 0))
			return;
		KuramaBossAction interrupted = getAction();
		// Switching actions fades the telegraphs of the interrupted one so its warnings do not
		// outlive it.
		if (interrupted != action)
			removeActionTelegraphs(interrupted);
		if (action.isCombatAction() && action.getCooldownTicks() > 0)
			cooldowns.put(action, action.getCooldownTicks());
		// CATACLYSM is left out of the action history and never sets a committed target.
		if (action.isCombatAction() && action != KuramaBossAction.CATACLYSM) {
			this.secondPreviousCombatAction = this.previousCombatAction;
			this.previousCombatAction = action.getId();
			if (target != null)
				this.committedTargetUuid = target.func_110124_au();
		}
		// The planned endpoint and seed are reused only when this start comes from the matching
		// setup, so the preflighted path is the one played.
		boolean usesPlannedEndpoint = !forced && this.plannedActionId == action.getId();
		this.func_70661_as().func_75499_g();
		this.actionOrigin = this.func_213303_ch();
		this.cataclysmAreaId = null;
		this.actionEventMask = 0L;
		this.pendingTailfallWarningRestore = false;
		this.restoredTailfallElapsed = 0;
		this.pendingActionVfxRestore = false;
		this.restoredActionElapsed = 0;
		this.skipRestoredRootMotionTick = false;
		this.actionHitCounts.clear();
		this.previousSockets.clear();
		this.rootClipTicks = 0;
		this.rootMotionStopped = false;
		this.combatActivityTicks = 0;
		this.field_70180_af.func_187227_b(ACTION_ID, action.getId());
		this.field_70180_af.func_187227_b(ACTION_START_TICK, (int) this.field_70170_p.func_82737_E());
		this.resetProcessedActionClock();
		this.field_70180_af.func_187227_b(VISUAL_SEED, usesPlannedEndpoint ? this.plannedVisualSeed
				: this.field_70146_Z.nextInt());
		this.field_70180_af.func_187227_b(SKYFALL_LANDING_TICK, -1);
		// The locked point is the planned endpoint, else the target center at half height, else 12
		// blocks ahead of the current yaw.
		Vector3d locked = usesPlannedEndpoint ? this.plannedEndpoint
				: target == null ? this.func_213303_ch()
						.func_178787_e(yawForward(this.field_70177_z).func_186678_a(12D))
						: target.func_213303_ch().func_72441_c(0D, target.func_213302_cg() * 0.5D, 0D);
		this.setLockedTarget(locked, yawTo(this.func_213303_ch(), locked, this.field_70177_z));
		this.plannedActionId = -1;
		this.plannedVisualSeed = 0;
		this.facingReadyTicks = 0;
		this.actionSetupTicks = 0;
		// Tailfall zones are rebuilt from the new locked point and seed before onActionStarted,
		// which spawns warnings from them.
		rebuildTailfallZones();
		onActionStarted(action);
	}

	/**
	 * Drops the committed target and any action setup so the next decision starts fresh.
	 */
	private void clearCombatCommitment() {
		committedTargetUuid = null;
		plannedActionId = -1;
		plannedVisualSeed = 0;
		plannedEndpoint = Vector3d.field_186680_a;
		plannedEndpoint = Vector3d.field_186680_a;
		facingReadyTicks = 0;
		actionSetupTicks = 0;
	}

	private void reconcileCombatTargets() {
		// Runs on the server only, and not while already running, because invalidation can call
		// finishAction, which reaches back into target handling.
		if (field_70170_p.field_72995_K || reconcilingCombatTargets) {
			return;
		}
		reconcilingCombatTargets = true;
		try {
			LivingEntity current = func_70638_az();
			if (current != null && (!isEligibleTarget(current) || current.field_70170_p != field_70170_p)) {
				invalidateCombatTarget(current.func_110124_au());
			}
			// A grab restored from a save keeps its UUID while its resolve window is open and no
			// entity id is bound yet, so the committed target is not dropped before that entity
			// loads.
			boolean awaitingPersistedGrab = pendingGrabUuid != null && pendingGrabResolveTicks > 0
					&& getGrabbedTargetId() < 0;
			if (committedTargetUuid != null
					&& !(awaitingPersistedGrab && committedTargetUuid.equals(pendingGrabUuid))
					&& resolveEligibleTarget(committedTargetUuid) == null) {
				invalidateCombatTarget(committedTargetUuid);
			}
			if (pendingGrabUuid != null && !awaitingPersistedGrab
					&& resolveEligibleTarget(pendingGrabUuid) == null) {
				invalidateCombatTarget(pendingGrabUuid);
			}
			LivingEntity grabbed = getGrabbedTarget();
			// A held entity that stopped being eligible or changed world is invalidated, which
			// also ends a running judgment.
			if (grabbed != null && (!isEligibleTarget(grabbed) || grabbed.field_70170_p != field_70170_p)) {
				invalidateCombatTarget(grabbed.func_110124_au());
			}
		} finally {
			reconcilingCombatTargets = false;
		}
	}

	/**
	 * Forgets everything tied to a target that is no longer usable, stops movement, and decides
	 * whether the current action or setup survives.
	 */
	private void invalidateCombatTarget(@Nullable UUID invalidTargetId) {
		KuramaBossAction action = getAction();
		// A null id counts as invalidating the commitment; setups interrupted that way trigger a
		// short recovery further down.
		boolean invalidatedCommitment = invalidTargetId == null || invalidTargetId.equals(committedTargetUuid);
		boolean interruptedSetup = invalidatedCommitment && plannedActionId >= 0;
		LivingEntity current = func_70638_az();
		// The attack target is cleared if it is the invalid one, if the id is null, or if it is
		// itself no longer eligible or in another world.
		if (current == null || invalidTargetId == null || invalidTargetId.equals(current.func_110124_au())
				|| !isEligibleTarget(current) || current.field_70170_p != field_70170_p) {
			func_70624_b(null);
		}
		if (invalidTargetId != null) {
			threat.remove(invalidTargetId);
			reachability.remove(invalidTargetId);
			actionHitCounts.remove(invalidTargetId);
			if (invalidTargetId.equals(pressureTargetUuid)) {
				resetPressureFor(null);
			}
			if (invalidTargetId.equals(temporarilyUnreachableTargetUuid)) {
				temporarilyUnreachableTargetUuid = null;
				unreachableTargetUntilTick = 0L;
			}
			if (invalidTargetId.equals(pursuitTargetUuid)) {
				pursuitTargetUuid = null;
				previousPursuitSurfaceDistance = Double.NaN;
				pursuitStallTicks = 0;
			}
			if (invalidTargetId.equals(pendingGrabUuid)) {
				pendingGrabUuid = null;
				pendingGrabResolveTicks = 0;
			}
		}
		func_70661_as().func_75499_g();
		// Movement is stopped by clearing the path and pointing the move controller at the boss's
		// own position with speed 0.
		func_70605_aq().func_75642_a(func_226277_ct_(), func_226278_cu_(), func_226281_cx_(), 0.0D);
		directSteeringActive = false;
		if (!action.isCombatAction() && action != KuramaBossAction.INTRO && action != KuramaBossAction.DYING
				&& action != KuramaBossAction.CORPSE) {
			setLocomotionAction(false);
		}
		resetMovementPressure();
		facingReadyTicks = 0;
		actionSetupTicks = 0;
		// Forces an immediate rescan so a replacement can be picked on the next selection.
		forceTargetScan = true;
		if (!invalidatedCommitment) {
			return;
		}
		committedTargetUuid = null;
		plannedActionId = -1;
		plannedVisualSeed = 0;
		// Actions that need their target cannot go on: the judgment ends at once, and the bomb
		// ends if it has not reached authored tick 18, where its aim locks.
		if (action == KuramaBossAction.PREDATORS_JUDGMENT) {
			releaseGrabbedTarget();
			finishAction();
			return;
		}
		if (action == KuramaBossAction.TAILED_BEAST_BOMB
				&& KuramaBossTuning.authoredTickFloor(getActionElapsedTicks()) < 18) {
			finishAction();
			return;
		}
		// An interrupted setup or a non-combat state gets at least two recovery ticks; a running
		// combat action other than those above plays on without its target.
		if (interruptedSetup || !action.isCombatAction()) {
			plannedEndpoint = Vector3d.field_186680_a;
			recoveryTicks = Math.max(recoveryTicks, TARGET_LOSS_RECOVERY_TICKS);
		}
	}

	/**
	 * Spawns the start warnings and sounds for an action on the server; warning lifetimes equal
	 * the runtime tick of the matching impact, so they expire as it lands.
	 */
	private void onActionStarted(KuramaBossAction action) {
		if (!(field_70170_p instanceof ServerWorld)) {
			return;
		}
		ServerWorld serverWorld = (ServerWorld) field_70170_p;
		if (action == KuramaBossAction.INTRO) {
			KuramaBossVfxEntity.spawn(serverWorld, 13, actionOrigin,
					actionOrigin.func_72441_c(0.0D, 9.600000000000001D, 0.0D), 6.0F,
					action.getRuntimeDurationTicks(), getVisualSeed(), this);
		} else if (action == KuramaBossAction.NINEFOLD_TAILFALL) {
			// One warning per zone, lasting until that zone's own impact tick and seeded per zone,
			// so a later restore can find the same effect.
			for (int i = 0; i < tailfallZones.size(); i++) {
				Vector3d zone = tailfallZones.get(i);
				KuramaBossVfxEntity.spawn(serverWorld, 1, zone,
						zone.func_72441_c(0.0D, 0.1D, 0.0D), 2.35F, tailfallImpactTick(i),
						tailfallVisualSeed(getVisualSeed(), i), this);
			}
		} else if (action == KuramaBossAction.CATACLYSM) {
			// Three rings at authored ticks 64, 76 and 86 with radii 5, 9 and 13; seeds step by
			// 101 per ring, the same formula used by the rupture and its restore.
			int[] ticks = new int[] {
					KuramaBossTuning.runtimeTicksForAuthored(64.0D),
					KuramaBossTuning.runtimeTicksForAuthored(76.0D),
					KuramaBossTuning.runtimeTicksForAuthored(86.0D)};
			float[] radii = new float[] {5.0F, 9.0F, 13.0F};
			for (int i = 0; i < ticks.length; i++) {
				KuramaBossVfxEntity.spawn(serverWorld, 3, actionOrigin,
						actionOrigin.func_72441_c(0.0D, 0.1D, 0.0D), radii[i], ticks[i], getVisualSeed() + i * 101, this);
			}
		} else if (action == KuramaBossAction.POUNCE) {
			// Pounce and skyfall mark their landing point with a warning that lasts until authored
			// tick 35 or 90.
			Vector3d landing = getLockedTarget();
			KuramaBossVfxEntity.spawn(serverWorld, 8, landing,
					landing.func_72441_c(0.0D, 0.1D, 0.0D), 9.0F,
					KuramaBossTuning.runtimeTicksForAuthored(35.0D),
					getVisualSeed(), this);
			serverWorld.func_184148_a(null, func_226277_ct_(), func_226278_cu_(), func_226281_cx_(),
					SoundEvents.field_187524_aN, SoundCategory.HOSTILE, 1.8F, 0.72F);
		} else if (action == KuramaBossAction.SKYFALL_CRUSH) {
			Vector3d landing = getLockedTarget();
			KuramaBossVfxEntity.spawn(serverWorld, 9, landing,
					landing.func_72441_c(0.0D, 0.1D, 0.0D), 14.0F,
					KuramaBossTuning.runtimeTicksForAuthored(90.0D),
					getVisualSeed(), this);
			serverWorld.func_184148_a(null, func_226277_ct_(), func_226278_cu_(), func_226281_cx_(),
					SoundEvents.field_187524_aN, SoundCategory.HOSTILE, 2.2F, 0.58F);
		} else if (action == KuramaBossAction.CYCLONE_CHARGE) {
			serverWorld.func_184148_a(null, func_226277_ct_(), func_226278_cu_(), func_226281_cx_(),
					SoundEvents.field_187524_aN, SoundCategory.HOSTILE, 2.0F, 0.68F);
		}
		// Roar and cataclysm share two start sounds; the roar's first is pitched higher.
		if (action == KuramaBossAction.ROAR || action == KuramaBossAction.CATACLYSM) {
			serverWorld.func_184148_a(null, func_226277_ct_(), func_226278_cu_(), func_226281_cx_(),
					SoundEvents.field_187525_aO, SoundCategory.HOSTILE,
					3.5F, action == KuramaBossAction.ROAR ? 0.58F : 0.42F);
			serverWorld.func_184148_a(null, func_226277_ct_(), func_226278_cu_(), func_226281_cx_(),
					SoundEvents.field_219650_fj, SoundCategory.HOSTILE, 2.2F, 0.55F);
		}
		if (action == KuramaBossAction.ROAR) {
			KuramaBossVfxEntity.spawn(serverWorld, 14, actionOrigin,
					actionOrigin.func_72441_c(0.0D, 0.1D, 0.0D), 13.0F,
					KuramaBossTuning.runtimeTicksForAuthored(54.0D),
					getVisualSeed(), this);
		}
	}

	/**
	 * The clock restarts only when switching between walk and idle, so the walk loop is not
	 * restarted every tick.
	 */
	private void setLocomotionAction(boolean walking) {
		KuramaBossAction desired = walking ? KuramaBossAction.WALK : KuramaBossAction.IDLE;
		if (getAction() != desired) {
			field_70180_af.func_187227_b(ACTION_ID, desired.getId());
			field_70180_af.func_187227_b(ACTION_START_TICK, (int) field_70170_p.func_82737_E());
			resetProcessedActionClock();
		}
	}

	/**
	 * Moves toward the target by direct steering when a clear heading exists, otherwise by
	 * throttled path requests.
	 */
	private void moveTowardTarget(LivingEntity target) {
		double surfaceDistance = surfaceDistanceTo(target);
		// Within 5.5 blocks the boss stops, unless it has been stuck for 10 ticks, when it
		// repositions anyway.
		boolean watchdogReposition = surfaceDistance <= 5.5D && stuckTicks >= 10;
		if (surfaceDistance <= 5.5D && !watchdogReposition) {
			func_70661_as().func_75499_g();
			directSteeringActive = false;
			setLocomotionAction(false);
			return;
		}
		// Side-step headings are tried only when repositioning or stuck for 10 ticks; otherwise
		// just the straight heading is tested.
		Vector3d directHeading = findDirectHeading(target, watchdogReposition || stuckTicks >= 10);
		if (directHeading != null) {
			func_70661_as().func_75499_g();
			// After 10 stalled pursuit ticks the waypoint moves from 4 to 6 blocks ahead and speed
			// rises from 1.25 to 1.875.
			boolean catchup = pursuitStallTicks >= 10;
			Vector3d waypoint = func_213303_ch().func_178787_e(directHeading
					.func_186678_a(catchup ? 6.0D : 4.0D));
			func_70605_aq().func_75642_a(waypoint.field_72450_a, func_226278_cu_(), waypoint.field_72449_c,
					1.25D * (catchup ? 1.5D : 1.0D));
			directSteeringActive = true;
			// Successful direct steering eases both path-failure counters down by 2 per tick.
			nullPathTicks = Math.max(0, nullPathTicks - 2);
			noPathTicks = Math.max(0, noPathTicks - 2);
			setLocomotionAction(true);
		} else {
			directSteeringActive = false;
			long now = field_70170_p.func_82737_E();
			// With no earlier repath the wait counts as Integer.MAX_VALUE, so the first call
			// always asks the planner with a maximal gap.
			int ticksSince = lastRepathGameTick == Long.MIN_VALUE ? Integer.MAX_VALUE
					: (int) Math.min(Integer.MAX_VALUE, Math.max(0L, now - lastRepathGameTick));
			double targetMovementSquared = target.func_213303_ch().func_72436_e(lastRepathTarget);
			if (KuramaCombatPlanner.shouldRepath(ticksSince, targetMovementSquared)) {
				// A refused path counts toward nullPathTicks; an accepted one resets it.
				boolean pathAccepted = func_70661_as().func_75497_a(target, 1.25D);
				lastRepathGameTick = now;
				lastRepathTarget = target.func_213303_ch();
				if (!pathAccepted) {
					nullPathTicks++;
				} else {
					nullPathTicks = 0;
				}
			}
			// The walk animation plays only while the navigator holds a path.
			setLocomotionAction(!func_70661_as().func_75500_f());
		}
	}

	/**
	 * Benches the target for 100 ticks. It drops the cached route, stops movement, clears the
	 * attack target and commitment, and resets the movement counters so selection looks elsewhere.
	 */
	private void markTargetTemporarilyUnreachable(LivingEntity target) {
		if (target == null) {
			return;
		}
		temporarilyUnreachableTargetUuid = target.func_110124_au();
		unreachableTargetUntilTick = field_70170_p.func_82737_E() + 100L;
		reachability.remove(target.func_110124_au());
		func_70661_as().func_75499_g();
		func_70605_aq().func_75642_a(func_226277_ct_(), func_226278_cu_(), func_226281_cx_(), 0.0D);
		directSteeringActive = false;
		func_70624_b(null);
		clearCombatCommitment();
		resetMovementPressure();
		setLocomotionAction(false);
	}

	@Nullable
	private Vector3d findDirectHeading(LivingEntity target, boolean allowSideSteps) {
		Vector3d targetPoint = target.func_213303_ch();
		if (pursuitStallTicks >= 10) {
			targetPoint = targetPoint.func_178787_e(observedTargetLead(target, 8, 5.0D));
		}
		Vector3d desired = horizontalDirection(func_213303_ch(), targetPoint, yawForward(field_70177_z));
		// Offsets come from a seed mixed from the visual seed and both UUIDs, so the side-step
		// order is the same for this pair until the seed changes.
		double[] offsets = allowSideSteps
				? KuramaCombatPlanner.deterministicHeadingOffsets(getVisualSeed()
						^ target.func_110124_au().getLeastSignificantBits() ^ func_110124_au().getMostSignificantBits())
				: new double[] {0.0D};
		for (double offset : offsets) {
			Vector3d heading = rotateHorizontal(desired, offset);
			if (isSweptMovementClear(heading, 1.35D, target)) {
				return heading;
			}
		}
		return null;
	}

	/**
	 * Predicts horizontal travel over the lookahead from the last tick's position change, or from
	 * velocity when the entity barely moved. Each axis is clamped; example: 0.3 per tick for 8
	 * ticks gives 2.4, and 0.8 per tick gives 6.4 clamped to 5.
	 */
	private Vector3d observedTargetLead(LivingEntity target, int lookaheadTicks, double maximumDistance) {
		if (target == null || lookaheadTicks <= 0 || maximumDistance <= 0.0D) {
			return Vector3d.field_186680_a;
		}
		Vector3d observed = new Vector3d(target.func_226277_ct_() - target.field_70169_q, 0.0D,
				target.func_226281_cx_() - target.field_70166_s);
		Vector3d motion = new Vector3d(target.func_213322_ci().field_72450_a, 0.0D,
				target.func_213322_ci().field_72449_c);
		Vector3d perTick = observed.func_189985_c() >= 1.0E-6 ? observed : motion;
		double x = MathHelper.func_151237_a(perTick.field_72450_a * lookaheadTicks, -maximumDistance, maximumDistance);
		double z = MathHelper.func_151237_a(perTick.field_72449_c * lookaheadTicks, -maximumDistance, maximumDistance);
		return new Vector3d(x, 0.0D, z);
	}

	/**
	 * True when some attack or approach can reach the target. A verdict is reused for up to 20
	 * ticks while the target has moved less than 3 blocks (9 squared).
	 */
	private boolean hasReachablePressureRoute(LivingEntity target) {
		long now = field_70170_p.func_82737_E();
		ReachabilityRecord cached = reachability.get(target.func_110124_au());
		if (cached != null && now - cached.checkedTick < 20L
				&& target.func_213303_ch().func_72436_e(cached.targetPosition) < 9.0D) {
			return cached.reachable;
		}
		double surfaceDistance = surfaceDistanceTo(target);
		// A visible target 14 to 60 blocks away is reachable by bomb once the phase allows
		// TAILED_BEAST_BOMB.
		boolean bombPressure = getPhase() >= KuramaBossAction.TAILED_BEAST_BOMB.getMinimumPhase()
				&& func_70635_at().func_75522_a(target) && surfaceDistance >= 14.0D
				&& surfaceDistance <= 60.0D;
		boolean movementAttackPressure = hasMovementAttackPressureRoute(target, surfaceDistance);
		boolean reachable = bombPressure || movementAttackPressure
				|| hasCollisionSafeStraightApproach(target);
		// The navigator is asked only after every cheaper test fails, and its path counts only
		// when func_224771_h reports true.
		if (!reachable) {
			Path route = func_70661_as().func_75494_a(target, 0);
			reachable = route != null && route.func_224771_h();
		}
		reachability.put(target.func_110124_au(), new ReachabilityRecord(now, target.func_213303_ch(), reachable));
		return reachable;
	}

	/**
	 * A target 5.25 to 18 blocks away is reachable by pounce when a landing point passes
	 * preflight. Skyfall is considered when the target is over 5 blocks higher, the boss is stuck,
	 * or it is 18 to 36 away, reusing any landing already found.
	 */
	private boolean hasMovementAttackPressureRoute(LivingEntity target, double surfaceDistance) {
		Vector3d endpoint = null;
		if (surfaceDistance >= 5.25D && surfaceDistance <= 18.0D) {
			endpoint = findSafeLandingNearTarget(target);
			if (endpoint != null && preflightPounce(endpoint, target)) {
				return true;
			}
		}
		boolean skyfallResponse = getPhase() >= KuramaBossAction.SKYFALL_CRUSH.getMinimumPhase()
				&& (target.func_226278_cu_() - func_226278_cu_() > 5.0D
						|| stuckTicks >= 30
						|| surfaceDistance >= 18.0D && surfaceDistance <= 36.0D);
		if (!skyfallResponse) {
			return false;
		}
		endpoint = endpoint != null ? endpoint : findSafeLandingNearTarget(target);
		return endpoint != null && preflightSkyfall(endpoint, target);
	}

	/**
	 * Walks the boss box toward the target in steps of 1.25 blocks until it would stop short.
	 * Example: target width 0.6 gives a stop distance of 4.21875 + 0.3 + 5.5 = 10.01875, so from
	 * 20 blocks it travels 9.98125 in nine samples.
	 */
	private boolean hasCollisionSafeStraightApproach(LivingEntity target) {
		Vector3d start = func_213303_ch();
		Vector3d direction = horizontalDirection(start, target.func_213303_ch(), yawForward(field_70177_z));
		double deltaX = target.func_226277_ct_() - func_226277_ct_();
		double deltaZ = target.func_226281_cx_() - func_226281_cx_();
		double centerDistance = Math.sqrt(deltaX * deltaX + deltaZ * deltaZ);
		double stopDistance = 4.21875D + target.func_213311_cf() * 0.5D + 5.5D;
		double travel = Math.max(0.0D, centerDistance - stopDistance);
		if (travel <= 0.0D) {
			return true;
		}
		double distance = Math.min(1.25D, travel);
		while (true) {
			double sampled = distance;
			AxisAlignedBB bounds = func_174813_aQ().func_191194_a(direction.func_186678_a(sampled));
			BlockPos center = new BlockPos(bounds.func_189972_c());
			// Each sample must be loaded, inside the world border, free of collisions (ignoring
			// the target) and standing on a firm footprint.
			if (!field_70170_p.isAreaLoaded(center, 1) || !field_70170_p.func_175723_af().func_177746_a(center)
					|| !field_70170_p.func_234865_b_(this, bounds, entity -> entity != target && !func_70028_i(entity))
					|| !hasStableFootprint(bounds)) {
				return false;
			}
			if (sampled >= travel) {
				return true;
			}
			distance = Math.min(distance + 1.25D, travel);
		}
	}

	/**
	 * Tests one step of movement. The swept box joins the current and destination boxes and is
	 * widened by 0.02 horizontally, so thin obstacles between them are still caught.
	 */
	private boolean isSweptMovementClear(Vector3d heading, double distance, @Nullable LivingEntity allowedTarget) {
		if (heading == null || heading.func_189985_c() < 1.0E-8) {
			return false;
		}
		Vector3d delta = new Vector3d(heading.field_72450_a, 0.0D, heading.field_72449_c).func_72432_b()
				.func_186678_a(distance);
		AxisAlignedBB destination = func_174813_aQ().func_191194_a(delta);
		AxisAlignedBB swept = func_174813_aQ().func_111270_a(destination).func_72314_b(0.02D, 0.0D, 0.02D);
		BlockPos destinationPos = new BlockPos(destination.func_189972_c());
		return field_70170_p.isAreaLoaded(destinationPos, 1)
				&& field_70170_p.func_175723_af().func_177746_a(destinationPos)
				&& field_70170_p.func_234865_b_(this, swept,
						entity -> entity != allowedTarget && !func_70028_i(entity))
				&& hasStableFootprint(destination);
	}

	/**
	 * Samples a 3 by 3 grid inset 0.2 from the box edges. A point counts when both blocks are
	 * loaded, the block below has a collision shape, and neither block holds fluid; at least
	 * max(7, (9 × 3 + 3) / 4) = 7 of 9 must count.
	 */
	private boolean hasStableFootprint(AxisAlignedBB bounds) {
		int supported = 0;
		int samples = 0;
		for (int xIndex = 0; xIndex < 3; xIndex++) {
			for (int zIndex = 0; zIndex < 3; zIndex++) {
				double x = MathHelper.func_219803_d(xIndex / 2.0D, bounds.field_72340_a + 0.2D,
						bounds.field_72336_d - 0.2D);
				double z = MathHelper.func_219803_d(zIndex / 2.0D, bounds.field_72339_c + 0.2D,
						bounds.field_72334_f - 0.2D);
				BlockPos ground = new BlockPos(x, bounds.field_72338_b - 0.08D, z);
				BlockPos feet = new BlockPos(x, bounds.field_72338_b + 0.08D, z);
				samples++;
				if (field_70170_p.func_175667_e(ground) && field_70170_p.func_175667_e(feet)
						&& !field_70170_p.func_180495_p(ground).func_196952_d(field_70170_p, ground).func_197766_b()
						&& field_70170_p.func_180495_p(ground).func_204520_s().func_206888_e()
						&& field_70170_p.func_180495_p(feet).func_204520_s().func_206888_e()) {
					supported++;
				}
			}
		}
		return supported >= Math.max(7, (samples * 3 + 3) / 4);
	}

    /**
     * Rotates a direction in the x-z plane by the given degrees and drops y. Example: (1, 0, 0)
     * rotated by 90 gives (0, 0, 1).
     */
    private static net.minecraft.util.math.vector.Vector3d rotateHorizontal(net.minecraft.util.math.vector.Vector3d direction, double degrees) {
        double radians = Math.toRadians(degrees);
        double cosine = Math.cos(radians);
        double sine = Math.sin(radians);
        return new net.minecraft.util.math.vector.Vector3d(
                direction.field_72450_a * cosine - direction.field_72449_c * sine,
                0.0,
                direction.field_72450_a * sine + direction.field_72449_c * cosine);
    }

    /**
     * Horizontal gap between the two boxes as computed by the planner, so melee ranges are
     * measured from body edges rather than centers.
     */
    private double surfaceDistanceTo(Entity target) {
        net.minecraft.util.math.AxisAlignedBB self = this.func_174813_aQ();
        net.minecraft.util.math.AxisAlignedBB other = target.func_174813_aQ();
        return KuramaCombatPlanner.horizontalSurfaceDistance(
                self.field_72340_a, self.field_72336_d, self.field_72339_c, self.field_72334_f,
                other.field_72340_a, other.field_72336_d, other.field_72339_c, other.field_72334_f);
    }

    /**
     * Clears every stall, path and pursuit counter and the repath memory, so the next pursuit is
     * judged from scratch.
     */
    private void resetMovementPressure() {
        this.nullPathTicks = 0;
        this.noPathTicks = 0;
        this.noProgressTicks = 0;
        this.combatActivityTicks = 0;
        this.stuckTicks = 0;
        this.pursuitStallTicks = 0;
        this.previousPursuitSurfaceDistance = Double.NaN;
        this.pursuitTargetUuid = null;
        this.lastRepathGameTick = Long.MIN_VALUE;
        this.lastRepathTarget = this.func_213303_ch();
    }

    /**
     * Walks back to the anchor until within 1.5 blocks (2.25 squared). After 200 ticks of walking
     * it tries a teleport next to the anchor.
     */
    private void tickReturnToAnchor() {
        double distanceSq = this.func_213303_ch().func_72436_e(this.anchor);
        if (distanceSq <= 2.25) {
            this.returningToAnchor = false;
            this.returnTicks = 0;
            this.func_70661_as().func_75499_g();
            this.setLocomotionAction(false);
        } else {
            ++this.returnTicks;
            this.func_70661_as().func_75492_a(
                    this.anchor.field_72450_a, this.anchor.field_72448_b, this.anchor.field_72449_c,
                    1.05);
            this.setLocomotionAction(true);
            if (this.returnTicks >= 200 && this.tryTeleportNearAnchor()) {
                this.returningToAnchor = false;
                this.returnTicks = 0;
                this.func_70661_as().func_75499_g();
                this.setLocomotionAction(false);
            }
        }
    }

    /**
     * Searches rings of radius 0 to 3 at heights 0 to 3 above the anchor, visiting only each
     * ring's outer cells. A cell needs a loaded area, to be inside the border, a qualifying block
     * below and room for the boss box; on failure the next try comes 40 ticks later.
     */
    private boolean tryTeleportNearAnchor() {
        BlockPos anchorPos = new BlockPos(this.anchor);
        for (int radius = 0; radius <= 3; ++radius) {
            for (int y = 0; y <= 3; ++y) {
                for (int x = -radius; x <= radius; ++x) {
                    for (int z = -radius; z <= radius; ++z) {
                        if (radius > 0 && Math.abs(x) != radius && Math.abs(z) != radius) continue;
                        BlockPos position = anchorPos.func_177982_a(x, y, z);
                        if (!this.field_70170_p.isAreaLoaded(position, 1)) continue;
                        if (!this.field_70170_p.func_175723_af().func_177746_a(position)) continue;
                        if (!this.field_70170_p.func_180495_p(position.func_177977_b()).func_185904_a().func_76220_a()) continue;
                        net.minecraft.util.math.vector.Vector3d candidate = new net.minecraft.util.math.vector.Vector3d(
                                position.func_177958_n() + 0.5,
                                position.func_177956_o(),
                                position.func_177952_p() + 0.5);
                        net.minecraft.util.math.AxisAlignedBB shifted = this.func_174813_aQ()
                                .func_191194_a(candidate.func_178788_d(this.func_213303_ch()));
                        if (!this.field_70170_p.func_226665_a__(this, shifted)) continue;
                        this.func_70634_a(candidate.field_72450_a, candidate.field_72448_b, candidate.field_72449_c);
                        this.func_213317_d(net.minecraft.util.math.vector.Vector3d.field_186680_a);
                        return true;
                    }
                }
            }
        }
        // Retry the teleport search again shortly instead of waiting the full return timeout.
        this.returnTicks = 160;
        return false;
    }

    @Nullable
    private LivingEntity selectUtilityTarget() {
        // A committed target overrides selection, even when it has just vanished and resolves to
        // null.
        LivingEntity committed = this.resolveCommittedTarget();
        if (this.committedTargetUuid != null) {
            return committed;
        }
        LivingEntity current = this.func_70638_az();
        // The current target is dropped when it became ineligible, changed world, left the 128
        // block range or is benched as unreachable.
        if (current != null
                && (!isEligibleTarget(current) || current.field_70170_p != this.field_70170_p
                || this.func_70068_e(current) > 16384.0
                || this.isTemporarilyUnreachable(current))) {
            UUID invalidTarget = current.func_110124_au();
            this.invalidateCombatTarget(invalidTarget);
            current = null;
        }
        boolean forceProbe = this.forceTargetScan;
        // A full scan runs on every fifth value of field_70173_aa, or at once when forced; between
        // scans the current target is kept.
        if (!forceProbe && this.field_70173_aa % 5 != 0) {
            return current;
        }
        this.forceTargetScan = false;
        LivingEntity bestAlternative = null;
        LivingEntity bestPlayerAlt = null;
        double currentScore = current == null ? 0.0 : this.scoreTarget(current);
        double bestScore = -Double.MAX_VALUE;
        double bestPlayerScore = -Double.MAX_VALUE;
        net.minecraft.util.math.AxisAlignedBB search = this.func_174813_aQ().func_72314_b(TARGET_RANGE, 48.0, TARGET_RANGE);
        List<LivingEntity> candidates = this.field_70170_p.func_175647_a(LivingEntity.class, search,
                candidate -> isEligibleTarget(candidate)
                        && candidate.field_70170_p == this.field_70170_p
                        && this.func_70068_e(candidate) <= 16384.0
                        && !this.isTemporarilyUnreachable(candidate));
        for (LivingEntity candidate : candidates) {
            if (candidate == current) continue;
            boolean consistentRouteExists = this.hasReachablePressureRoute(candidate);
            double surfaceDistance = this.surfaceDistanceTo(candidate);
            boolean directVisiblePlayer = KuramaCombatPlanner.canAcquireWithoutNavigation(
                    candidate instanceof PlayerEntity,
                    this.func_70635_at().func_75522_a(candidate),
                    surfaceDistance);
            // A candidate needs a reachable route or, for a visible player, the planner's
            // permission to acquire without navigation; the planner's route penalty is added to
            // its score.
            if (!consistentRouteExists && !directVisiblePlayer) continue;
            double routeAdjustedScore = this.scoreTarget(candidate)
                    + KuramaCombatPlanner.routeScorePenalty(consistentRouteExists);
            if (bestAlternative == null || routeAdjustedScore > bestScore) {
                bestAlternative = candidate;
                bestScore = routeAdjustedScore;
            }
            if (candidate instanceof PlayerEntity && (bestPlayerAlt == null || routeAdjustedScore > bestPlayerScore)) {
                bestPlayerAlt = candidate;
                bestPlayerScore = routeAdjustedScore;
            }
        }
        // With no current target the best candidate is adopted directly.
        if (current == null && bestAlternative != null) {
            this.func_70624_b(bestAlternative);
            this.resetPressureFor(bestAlternative);
            return bestAlternative;
        }
        // After two actions on the same target or 160 ticks of pressure, the boss may rotate to
        // the best-scoring player if the planner agrees.
        boolean shouldRotate = this.actionsOnPressureTarget >= 2 || this.targetPressureTicks >= 160;
        if (shouldRotate && bestPlayerAlt != null
                && KuramaCombatPlanner.shouldSwitchTarget(
                currentScore, bestPlayerScore, this.actionsOnPressureTarget, this.targetPressureTicks, true)) {
            this.func_70624_b(bestPlayerAlt);
            this.resetPressureFor(bestPlayerAlt);
            return bestPlayerAlt;
        }
        // Otherwise it switches only when the planner judges the best alternative clearly better,
        // with no pressure counts passed.
        if (bestAlternative != null
                && KuramaCombatPlanner.shouldSwitchTarget(
                currentScore, bestScore, 0, 0, true)) {
            this.func_70624_b(bestAlternative);
            this.resetPressureFor(bestAlternative);
            return bestAlternative;
        }
        return current;
    }

    @Nullable
    private LivingEntity resolveCommittedTarget() {
        // Re-resolves the committed UUID each call, so a target that left or became ineligible
        // reads as null.
        return this.resolveEligibleTarget(this.committedTargetUuid);
    }

    @Nullable
    private LivingEntity resolveEligibleTarget(@Nullable UUID targetId) {
        // Looks the UUID up on the server world and returns it only if it is a living, eligible
        // entity in the same world.
        if (targetId == null || !(this.field_70170_p instanceof ServerWorld)) {
            return null;
        }
        ServerWorld serverWorld = (ServerWorld) this.field_70170_p;
        Entity entity = serverWorld.func_217461_a(targetId);
        return entity instanceof LivingEntity
                && isEligibleTarget((LivingEntity) entity)
                && entity.field_70170_p == this.field_70170_p
                ? (LivingEntity) entity : null;
    }

    /**
     * Expired or absent benching clears the stored UUID; otherwise only the benched target reports
     * true.
     */
    private boolean isTemporarilyUnreachable(LivingEntity candidate) {
        if (this.temporarilyUnreachableTargetUuid == null
                || this.field_70170_p.func_82737_E() >= this.unreachableTargetUntilTick) {
            this.temporarilyUnreachableTargetUuid = null;
            return false;
        }
        return this.temporarilyUnreachableTargetUuid.equals(candidate.func_110124_au());
    }

    /**
     * Counts ticks spent on one target and ticks in melee range; a new target resets both, and
     * melee pressure decays by 2 per tick outside 5.5 blocks.
     */
    private void updatePressureCounters(@Nullable LivingEntity target) {
        if (target == null) {
            this.pressureTargetUuid = null;
            this.targetPressureTicks = 0;
            this.meleePressureTicks = 0;
            return;
        }
        if (!target.func_110124_au().equals(this.pressureTargetUuid)) {
            this.resetPressureFor(target);
        }
        ++this.targetPressureTicks;
        if (this.surfaceDistanceTo(target) <= 5.5) {
            ++this.meleePressureTicks;
        } else {
            this.meleePressureTicks = Math.max(0, this.meleePressureTicks - 2);
        }
    }

    private void resetPressureFor(@Nullable LivingEntity target) {
        this.pressureTargetUuid = target == null ? null : target.func_110124_au();
        this.targetPressureTicks = 0;
        this.actionsOnPressureTarget = 0;
        this.meleePressureTicks = 0;
    }

    /**
     * Scores nearness, threat, being a player and visibility. Example: a visible player 28 blocks
     * away with no threat scores (128 − 28) × 0.24 + 30 = 54; total threat 20 and recent 80 aged
     * 120 ticks add 7 + 40.
     */
    private double scoreTarget(LivingEntity target) {
        double distance = this.surfaceDistanceTo(target);
        ThreatRecord record = this.threat.get(target.func_110124_au());
        double score = Math.max(0.0, TARGET_RANGE - distance) * 0.24;
        if (record != null) {
            long age = Math.max(0L, this.field_70170_p.func_82737_E() - record.lastDamageTick);
            score += record.total * 0.35 + record.recent * Math.max(0.0, 1.0 - age / 240.0);
        }
        if (target instanceof PlayerEntity) {
            score += 30.0;
        }
        if (!this.func_70635_at().func_75522_a(target)) {
            score -= 12.0;
        }
        return score;
    }

    /**
     * Recent threat grows by four times the damage, total by the damage; an attacker becomes the
     * target only when the boss has none.
     */
    private void addThreat(LivingEntity attacker, float damage) {
        ThreatRecord record = this.threat.get(attacker.func_110124_au());
        if (record == null) {
            record = new ThreatRecord();
            this.threat.put(attacker.func_110124_au(), record);
        }
        record.recent += damage * 4.0;
        record.total += damage;
        record.lastDamageTick = this.field_70170_p.func_82737_E();
        LivingEntity current = this.func_70638_az();
        if (current == null) {
            this.func_70624_b(attacker);
        }
    }

    public static boolean isEligibleTarget(@Nullable LivingEntity target) {
        // Excludes dead entities, those for which func_175149_v is true, other instances of this
        // boss, animals, armor stands, and anything the explosion protection system marks
        // untargetable.
        if (target == null || !target.func_70089_S() || target.func_175149_v() || target instanceof KuramaBossEntity
                || target instanceof AnimalEntity
                || target instanceof ArmorStandEntity
                || TsuchigumoExplosionProtectionSystem.isUntargetable(target)) {
            return false;
        }
        // A player qualifies unless its field_75098_d ability flag is set; among other entities
        // only ShinobiNpcEntity.CustomEntity qualifies.
        if (target instanceof PlayerEntity) {
            return !((PlayerEntity) target).field_71075_bZ.field_75098_d;
        }
        return target instanceof ShinobiNpcEntity.CustomEntity;
    }

    public static boolean isEligibleExecutionTarget(@Nullable LivingEntity target) {
        // Execution also needs func_184222_aU to be true, a width up to 3, a height up to 5, and
        // health the encounter rules accept for execution.
        return isEligibleTarget(target)
                && target.func_184222_aU()
                && target.func_213311_cf() <= 3.0F
                && target.func_213302_cg() <= 5.0F
                && KuramaBossEncounterRules.isExecutionHealthEligible(
                        target.func_110143_aJ(), target.func_110138_aP());
    }

    private boolean isWithinExecutionJawReach(LivingEntity target) {
        if (!isEligibleExecutionTarget(target)) {
            return false;
        }
        // Predicts where the mouth would be after turning toward the target, 3.8 scaled units
        // ahead and 3.0 up, and tests contact from there.
        float targetYaw = yawTo(this.func_213303_ch(), target.func_174813_aQ().func_189972_c(), this.field_70177_z);
        net.minecraft.util.math.vector.Vector3d predictedMouth = this.func_213303_ch()
                .func_178787_e(yawForward(targetYaw).func_186678_a(KuramaBossTuning.scale(3.8)))
                .func_72441_c(0.0, KuramaBossTuning.scale(3.0), 0.0);
        return this.isMouthContactReachable(predictedMouth, target);
    }

    private KuramaBossAction chooseAction(LivingEntity target) {
        long decisionTick = this.field_70170_p.func_82737_E();
        // A first context assumes a clear route so cheap feasibility and scoring can filter
        // actions before any route is simulated.
        KuramaCombatPlanner.ActionContext preliminary = this.buildActionContext(target, true, 0.0, 3, 0);
        KuramaBossAction selected = null;
        double bestScore = -Double.MAX_VALUE;
        net.minecraft.util.math.vector.Vector3d selectedEndpoint =
                net.minecraft.util.math.vector.Vector3d.field_186680_a;
        for (KuramaBossAction action : KuramaBossAction.values()) {
            // CATACLYSM is reserved for phase transitions and never chosen here; actions on
            // cooldown or not yet unlocked are skipped.
            if (!action.isCombatAction() || action == KuramaBossAction.CATACLYSM) continue;
            if (!action.isAvailableInPhase(this.getPhase()) || this.getCooldown(action) > 0) continue;
            if (!KuramaCombatPlanner.isActionFeasible(action, preliminary)) continue;
            // Score is base value plus a penalty for the two previous actions plus seeded jitter
            // for this tick, so ties break the same way for the same seed and tick.
            double score = KuramaCombatPlanner.actionBaseScore(action, preliminary)
                    + KuramaCombatPlanner.recentActionPenalty(
                    action, this.previousCombatAction, this.secondPreviousCombatAction)
                    + KuramaCombatPlanner.tieBreakJitter(
                    this.getVisualSeed(), action.getId(), decisionTick);
            // Only an action whose score beats the best so far is preflighted, which skips costly
            // route checks for losing candidates.
            if (!Double.isFinite(score) || score <= bestScore) continue;
            net.minecraft.util.math.vector.Vector3d endpoint = this.planEndpointForAction(action, target);
            if (endpoint == null) continue;
            boolean routeClear = this.isActionRouteClear(action, target, endpoint);
            KuramaCombatPlanner.ActionContext context = this.buildActionContext(target, routeClear, 0.0, 3, 0);
            if (KuramaCombatPlanner.isActionFeasible(action, context)) {
                selected = action;
                bestScore = score;
                selectedEndpoint = endpoint;
            }
        }
        // The endpoint of the winner is stored for beginActionSetup, or the zero vector when
        // nothing was feasible.
        this.plannedEndpoint = selectedEndpoint;
        return selected;
    }

    @Nullable
    private KuramaBossAction chooseBlockedEscape(LivingEntity target) {
        KuramaBossAction selected = null;
        Vector3d selectedEndpoint = Vector3d.field_186680_a;
        double bestScore = -Double.MAX_VALUE;
        for (KuramaBossAction action : new KuramaBossAction[]{
                KuramaBossAction.POUNCE, KuramaBossAction.SKYFALL_CRUSH
        }) {
            if (!action.isAvailableInPhase(this.getPhase()) || this.getCooldown(action) > 0) {
                continue;
            }
            Vector3d endpoint = this.planEndpointForAction(action, target);
            if (endpoint == null || !this.isActionRouteClear(action, target, endpoint)) {
                continue;
            }
            KuramaCombatPlanner.ActionContext context =
                    this.buildActionContext(target, true, 0.0, 3, 0);
            if (!KuramaCombatPlanner.isActionFeasible(action, context)) {
                continue;
            }
            double score = KuramaCombatPlanner.actionBaseScore(action, context)
                    + KuramaCombatPlanner.recentActionPenalty(
                    action, this.previousCombatAction, this.secondPreviousCombatAction);
            if (score > bestScore) {
                selected = action;
                selectedEndpoint = endpoint;
                bestScore = score;
            }
        }
        this.plannedEndpoint = selectedEndpoint;
        return selected;
    }

    /**
     * Gathers distance, facing, visibility, route, height gap, nearby eligible targets within
     * 7.21875, stuck ticks, a melee-pressure flag at 80 ticks, and jaw reach into the planner's
     * context.
     */
    private KuramaCombatPlanner.ActionContext buildActionContext(
            LivingEntity target,
            boolean routeClear,
            double facingErrorDegrees,
            int facingTicks,
            int setupTicks
    ) {
        double surfaceDistance = this.surfaceDistanceTo(target);
        int clusteredTargets = this.countClusteredTargets(this.func_213303_ch(), 7.21875);
        return new KuramaCombatPlanner.ActionContext(
                surfaceDistance,
                facingErrorDegrees,
                facingTicks,
                setupTicks,
                this.func_70635_at().func_75522_a(target),
                routeClear,
                target.func_226278_cu_() - this.func_226278_cu_(),
                clusteredTargets,
                this.stuckTicks,
                this.meleePressureTicks >= 80,
                this.isWithinExecutionJawReach(target)
        );
    }

    @Nullable
    private Vector3d planEndpointForAction(KuramaBossAction action, LivingEntity target) {
        Vector3d targetCenter = target.func_213303_ch().func_72441_c(
                0.0, target.func_213302_cg() * 0.5, 0.0);
        // Leaps land on a landing point near the target; the cyclone circles the target's center.
        if (action == KuramaBossAction.POUNCE) {
            return this.findSafeLandingNearTarget(target);
        }
        if (action == KuramaBossAction.SKYFALL_CRUSH) {
            return this.findSafeLandingNearTarget(target);
        }
        if (action == KuramaBossAction.CYCLONE_CHARGE) {
            return targetCenter;
        }
        // The tailfall targets the center only if all nine zones found ground with the seed this
        // setup would use; otherwise the action is not plannable.
        if (action == KuramaBossAction.NINEFOLD_TAILFALL) {
            int seed = computePlannedVisualSeed(action, target);
            List<Vector3d> zones = buildTailfallZones(targetCenter, seed);
            return zones.size() == TAILFALL_ZONE_COUNT ? targetCenter : null;
        }
        return targetCenter;
    }

    /**
     * Simulates the chosen action's movement before committing; actions without root motion always
     * pass.
     */
    private boolean isActionRouteClear(
            KuramaBossAction action, LivingEntity target, Vector3d endpoint
    ) {
        switch (action) {
            case POUNCE:
                return preflightPounce(endpoint, target);
            case CYCLONE_CHARGE:
                return preflightCycloneArc(target, endpoint);
            case SKYFALL_CRUSH:
                return preflightSkyfall(endpoint, target);
            case PREDATORS_JUDGMENT:
            case CLAW_SWEEP:
            case RENDING_BITE: {
                float yaw = yawTo(this.func_213303_ch(), endpoint, this.field_70177_z);
                return preflightAuthoredRoot(action, yaw, target);
            }
            // Reuses the stored seed during setup so the zones tested match those that will be
            // spawned.
            case NINEFOLD_TAILFALL: {
                int seed = plannedActionId == action.getId()
                        ? plannedVisualSeed : computePlannedVisualSeed(action, target);
                return buildTailfallZones(endpoint, seed).size() == TAILFALL_ZONE_COUNT;
            }
            default:
                return true;
        }
    }

    /**
     * Rig root displacement for a clip at a time in seconds; zero when the rig is absent or
     * sampling throws.
     */
    private Vector3d sampleRootDisplacement(String clipName, double seconds) {
        KuramaRigSampler rig = this.getRigSampler();
        if (rig == null) {
            return Vector3d.field_186680_a;
        }
        try {
            return rig.getRootDisplacement(clipName, seconds, false);
        } catch (RuntimeException ignored) {
            return Vector3d.field_186680_a;
        }
    }

    /**
     * Predicts the target 10 ticks ahead (capped at 6 blocks) and tries points on a circle of
     * radius 4.21875 + half width + 1.25 on the side facing the boss. Example: width 0.6 gives
     * 5.76875; the first offset that passes isSafeLanding wins.
     */
    @Nullable
    private Vector3d findSafeLandingNearTarget(LivingEntity target) {
        Vector3d predictedMotion = this.observedTargetLead(target, 10, 6.0);
        Vector3d center = target.func_213303_ch().func_178787_e(predictedMotion);
        Vector3d approach = horizontalDirection(center, this.func_213303_ch(),
                yawForward(this.field_70177_z).func_186678_a(-1.0));
        double radius = 4.21875 + target.func_213311_cf() * 0.5 + 1.25;
        double[] offsets = KuramaCombatPlanner.deterministicHeadingOffsets(
                this.getVisualSeed() ^ target.func_110124_au().getLeastSignificantBits());
        for (double offset : offsets) {
            Vector3d direction = rotateHorizontal(approach, offset);
            double x = center.field_72450_a + direction.field_72450_a * radius;
            double z = center.field_72449_c + direction.field_72449_c * radius;
            // Ground is searched from 6 blocks above the predicted center; with no ground the
            // preferred height is kept and isSafeLanding decides.
            double y = this.findTelegraphGroundY(x, center.field_72448_b + 6.0, z);
            Vector3d candidate = new Vector3d(x, y, z);
            if (this.isSafeLanding(candidate, target)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * The landing must pass first, then the box is stepped along the warped pounce path for each
     * runtime tick up to authored tick 35.
     */
    private boolean preflightPounce(Vector3d endpoint, LivingEntity allowedTarget) {
        if (!this.isSafeLanding(endpoint, allowedTarget)) {
            return false;
        }
        int landingRuntimeTick = KuramaBossTuning.runtimeTicksForAuthored(35.0);
        AxisAlignedBB previous = this.func_174813_aQ();
        for (int runtimeTick = 1; runtimeTick <= landingRuntimeTick; ++runtimeTick) {
            double authoredElapsed = KuramaBossTuning.authoredTicks(runtimeTick);
            Vector3d position = pounceWarpPosition(this.func_213303_ch(), endpoint, authoredElapsed);
            AxisAlignedBB bounds = this.func_174813_aQ().func_191194_a(position.func_178788_d(this.func_213303_ch()));
            if (!isPreflightStepClear(previous, bounds, allowedTarget, false)) {
                return false;
            }
            previous = bounds;
        }
        return true;
    }

    /**
     * Targetless ticks before resetEncounter runs; also the upper clamp for the persisted
     * NoTargetTicks.
     */
    private static final int NO_TARGET_DESPAWN_TICKS = 600;

    /**
     * Horizontal motion eases with smoothstep and vertical motion is linear plus the rig's jump
     * height above its proportional end height. Example: progress 0.25 gives a horizontal share of
     * 0.15625 while progress 0.5 gives 0.5.
     */
    private Vector3d pounceWarpPosition(Vector3d start, Vector3d endpoint, double authoredElapsed) {
        double clampedElapsed = MathHelper.func_151237_a(authoredElapsed, 0.0D, 35.0D);
        double progress = clampedElapsed / 35.0D;
        double smooth = progress * progress * (3.0D - 2.0D * progress);
        Vector3d authored = sampleRootDisplacement("pounce", clampedElapsed / 20.0D);
        Vector3d authoredEnd = sampleRootDisplacement("pounce", 1.75D);
        double authoredHeight = Math.max(0.0D,
                KuramaBossTuning.scale(authored.field_72448_b - authoredEnd.field_72448_b * progress));
        double x = MathHelper.func_219803_d(smooth, start.field_72450_a, endpoint.field_72450_a);
        double y = MathHelper.func_219803_d(progress, start.field_72448_b, endpoint.field_72448_b) + authoredHeight;
        double z = MathHelper.func_219803_d(smooth, start.field_72449_c, endpoint.field_72449_c);
        return new Vector3d(x, y, z);
    }

    /**
     * A landing point must be finite, and the boss box moved there must be loaded, inside the
     * border, free of collisions other than the allowed target, and well supported.
     */
    private boolean isSafeLanding(Vector3d endpoint, @Nullable LivingEntity allowedTarget) {
        if (endpoint == null || !Double.isFinite(endpoint.field_72450_a) || !Double.isFinite(endpoint.field_72448_b)
                || !Double.isFinite(endpoint.field_72449_c))
            return false;
        Vector3d offset = endpoint.func_178788_d(func_213303_ch());
        AxisAlignedBB destination = func_174813_aQ().func_191194_a(offset);
        BlockPos center = new BlockPos(destination.func_189972_c());
        return field_70170_p.isAreaLoaded(center, 1)
                && field_70170_p.func_175723_af().func_177746_a(center)
                && field_70170_p.func_234865_b_(this, destination,
                entity -> entity != allowedTarget && !func_70028_i(entity))
                && hasStableFootprint(destination);
    }

    /**
     * Replays the clip's consumed root offsets, rotated by the planned yaw, one runtime tick at a
     * time; any blocked step fails the action.
     */
    private boolean preflightAuthoredRoot(KuramaBossAction action, float yaw, @Nullable LivingEntity allowedTarget) {
        int finalRuntimeTick = action.getRuntimeDurationTicks();
        String clip = action.getClipName();
        AxisAlignedBB previous = func_174813_aQ();
        for (int runtimeTick = 1; runtimeTick <= finalRuntimeTick; runtimeTick++) {
            Vector3d authored = projectServerConsumedRoot(action, KuramaBossTuning.scaleModelVector(
                    sampleRootDisplacement(clip, KuramaBossTuning.authoredTicks(runtimeTick) / 20.0D)));
            Vector3d offset = modelVectorToWorld(authored, yaw);
            AxisAlignedBB sample = func_174813_aQ().func_191194_a(offset);
            if (!isPreflightStepClear(previous, sample, allowedTarget, false))
                return false;
            previous = sample;
        }
        return true;
    }

    /**
     * Steps the box along the skyfall arc for every runtime tick up to authored tick 90, after
     * checking the landing.
     */
    private boolean preflightSkyfall(Vector3d endpoint, LivingEntity allowedTarget) {
        if (!isSafeLanding(endpoint, allowedTarget))
            return false;
        int maximumRuntimeTick = KuramaBossTuning.runtimeTicksForAuthored(90.0D);
        AxisAlignedBB previous = func_174813_aQ();
        for (int runtimeTick = 1; runtimeTick <= maximumRuntimeTick; runtimeTick++) {
            Vector3d position = skyfallWarpPosition(
                    func_213303_ch(), endpoint, KuramaBossTuning.authoredTicks(runtimeTick));
            AxisAlignedBB bounds = func_174813_aQ().func_191194_a(
                    position.func_178788_d(func_213303_ch()));
            if (!isPreflightStepClear(previous, bounds, allowedTarget, false))
                return false;
            previous = bounds;
        }
        return true;
    }

    /**
     * Uses the same seeded spin direction the action will use, checks runtime ticks from authored
     * 10 to 50, and also needs footing on each step because the charge stays on the ground.
     */
    private boolean preflightCycloneArc(LivingEntity target, Vector3d center) {
        double direction = cycloneDirection(
                computePlannedVisualSeed(KuramaBossAction.CYCLONE_CHARGE, target));
        int firstRuntimeTick = KuramaBossTuning.runtimeTicksForAuthored(10.0D);
        int finalRuntimeTick = KuramaBossTuning.runtimeTicksForAuthored(50.0D);
        AxisAlignedBB previous = func_174813_aQ();
        for (int runtimeTick = firstRuntimeTick; runtimeTick <= finalRuntimeTick; runtimeTick++) {
            Vector3d position = cycloneArcPosition(
                    func_213303_ch(), center, KuramaBossTuning.authoredTicks(runtimeTick), direction);
            AxisAlignedBB bounds = func_174813_aQ().func_191194_a(
                    position.func_178788_d(func_213303_ch()));
            if (!isPreflightStepClear(previous, bounds, target, true))
                return false;
            previous = bounds;
        }
        return true;
    }

    /**
     * A step passes when its center is loaded and inside the border, the box swept from the
     * previous step is free of collisions other than the allowed target, and, when asked, the
     * footprint is firm.
     */
    private boolean isPreflightStepClear(AxisAlignedBB previous, AxisAlignedBB current,
                                         @Nullable Entity allowedTarget, boolean requireStableFootprint) {
        BlockPos center = new BlockPos(current.func_189972_c());
        AxisAlignedBB swept = previous.func_111270_a(current).func_72314_b(0.02D, 0.0D, 0.02D);
        return field_70170_p.isAreaLoaded(center, 1)
                && field_70170_p.func_175723_af().func_177746_a(center)
                && field_70170_p.func_234865_b_(this, swept,
                entity -> entity != allowedTarget && !func_70028_i(entity))
                && (!requireStableFootprint || hasStableFootprint(current));
    }

    /**
     * Circles the center from the start point while spiralling in to radius 4.96875 over the first
     * 42 percent of authored ticks 10 to 50, turning 270 degrees in total. Example: authored 30
     * gives progress 0.5, full inward radius, and a 135 degree turn.
     */
    private Vector3d cycloneArcPosition(Vector3d start, Vector3d center, double authoredElapsed, double direction) {
        Vector3d radial = new Vector3d(start.field_72450_a - center.field_72450_a, 0.0D,
                start.field_72449_c - center.field_72449_c);
        // When starting within 1 block of the center, a radius of 6.21875 behind the locked facing
        // is used so there is a direction to rotate.
        if (radial.func_189985_c() < 1.0D)
            radial = yawForward(getLockedFacing()).func_186678_a(-6.21875D);
        double progress = MathHelper.func_151237_a((authoredElapsed - 10.0D) / 40.0D, 0.0D, 1.0D);
        double inwardProgress = MathHelper.func_151237_a(progress / 0.42D, 0.0D, 1.0D);
        inwardProgress = inwardProgress * inwardProgress * (3.0D - 2.0D * inwardProgress);
        double radius = MathHelper.func_219803_d(inwardProgress, radial.func_72433_c(), 4.96875D);
        Vector3d rotated = rotateHorizontal(radial.func_72432_b().func_186678_a(radius), direction * progress * 270.0D);
        return new Vector3d(center.field_72450_a + rotated.field_72450_a, start.field_72448_b,
                center.field_72449_c + rotated.field_72449_c);
    }

    /**
     * Eases horizontally, interpolates height linearly, and adds a sine arc peaking at scaled 6.5
     * halfway, at authored tick 45.
     */
    private Vector3d skyfallWarpPosition(Vector3d start, Vector3d endpoint, double authoredElapsed) {
        double progress = MathHelper.func_151237_a(authoredElapsed, 0.0D, 90.0D) / 90.0D;
        double smooth = progress * progress * (3.0D - 2.0D * progress);
        double x = MathHelper.func_219803_d(smooth, start.field_72450_a, endpoint.field_72450_a);
        double y = MathHelper.func_219803_d(progress, start.field_72448_b, endpoint.field_72448_b)
                + KuramaBossTuning.scale(6.5D) * Math.sin(progress * Math.PI);
        double z = MathHelper.func_219803_d(smooth, start.field_72449_c, endpoint.field_72449_c);
        return new Vector3d(x, y, z);
    }

    /**
     * Spin direction comes from the lowest bit of the boss UUID mixed with the seed, so one seed
     * always spins the same way.
     */
    private double cycloneDirection(int visualSeed) {
        long mixed = func_110124_au().getLeastSignificantBits() ^ ((long) visualSeed * -7046029254386353131L);
        return (mixed & 1L) == 0L ? 1.0D : -1.0D;
    }

    /**
     * Enters setup: stores the action, a deterministic seed, the endpoint and the committed
     * target, then halts and idles while turning.
     */
    private void beginActionSetup(KuramaBossAction action, LivingEntity target, Vector3d endpoint) {
        plannedActionId = action.getId();
        plannedVisualSeed = computePlannedVisualSeed(action, target);
        plannedEndpoint = endpoint;
        committedTargetUuid = target.func_110124_au();
        facingReadyTicks = 0;
        actionSetupTicks = 0;
        func_70661_as().func_75499_g();
        directSteeringActive = false;
        func_213293_j(0.0D, func_213322_ci().field_72448_b, 0.0D);
        setLocomotionAction(false);
    }

    private void tickActionSetup(LivingEntity target) {
        // Setup is dropped if the planned id is not a combat action or the target is unusable.
        KuramaBossAction action = KuramaBossAction.byId(plannedActionId);
        if (!action.isCombatAction() || target == null || !isEligibleTarget(target)) {
            clearCombatCommitment();
            return;
        }
        actionSetupTicks++;
        // Claw and bite keep the endpoint chosen at planning; every other action re-plans it each
        // tick so leaps follow a moving target.
        Vector3d refreshedEndpoint = action == KuramaBossAction.CLAW_SWEEP
                || action == KuramaBossAction.RENDING_BITE ? plannedEndpoint
                : planEndpointForAction(action, target);
        if (refreshedEndpoint == null) {
            restartCombatDecision(target);
            return;
        }
        plannedEndpoint = refreshedEndpoint;
        float desiredYaw = yawTo(func_213303_ch(), plannedEndpoint, field_70177_z);
        // Turns at most 23.4 degrees per tick and counts consecutive ticks within 10 degrees of
        // the endpoint.
        field_70177_z = limitAngle(field_70177_z, desiredYaw, 23.4F);
        field_70761_aq = field_70177_z;
        field_70759_as = field_70177_z;
        double facingError = Math.abs(MathHelper.func_76142_g(desiredYaw - field_70177_z));
        if (facingError <= 10.0D)
            facingReadyTicks++;
        else
            facingReadyTicks = 0;
        boolean routeClear = isActionRouteClear(action, target, plannedEndpoint);
        KuramaCombatPlanner.ActionContext context = buildActionContext(target, routeClear,
                facingError, facingReadyTicks, actionSetupTicks);
        // If setup itself became infeasible the decision restarts; if the action is now feasible
        // it starts with the planned endpoint and seed.
        if (!KuramaCombatPlanner.isActionSetupFeasible(action, context)) {
            restartCombatDecision(target);
            return;
        }
        boolean commitFeasible = KuramaCombatPlanner.isActionFeasible(action, context);
        if (commitFeasible) {
            startAction(action, target, false);
            return;
        }
        // Being facing-ready but still not feasible means waiting will not help, so a new decision
        // is made.
        if (KuramaCombatPlanner.isFacingReady(facingError, facingReadyTicks)) {
            restartCombatDecision(target);
            return;
        }
        // A setup that runs too long either benches a stuck leap's target or raises stuckTicks to
        // the setup length and drops the plan.
        if (KuramaCombatPlanner.shouldAbandonSetup(actionSetupTicks)) {
            if (stuckTicks >= 30 && (action == KuramaBossAction.POUNCE
                    || action == KuramaBossAction.SKYFALL_CRUSH)) {
                markTargetTemporarilyUnreachable(target);
            } else {
                stuckTicks = Math.max(stuckTicks, actionSetupTicks);
                clearCombatCommitment();
            }
        }
    }

    /**
     * Carries the accumulated setup ticks into the replacement, so repeated restarts still reach
     * the abandon threshold and fall back to walking.
     */
    private void restartCombatDecision(LivingEntity target) {
        int accumulatedSetupTicks = actionSetupTicks;
        clearCombatCommitment();
        if (KuramaCombatPlanner.shouldAbandonSetup(accumulatedSetupTicks)) {
            stuckTicks = Math.max(stuckTicks, accumulatedSetupTicks);
            moveTowardTarget(target);
            return;
        }
        KuramaBossAction replacement = chooseAction(target);
        if (replacement != null) {
            beginActionSetup(replacement, target, plannedEndpoint);
            actionSetupTicks = accumulatedSetupTicks;
        } else {
            moveTowardTarget(target);
        }
    }

    /**
     * Mixes both UUIDs, the action, the encounter epoch and the last two actions into one int, so
     * a setup's preflight and the started action share the same seed.
     */
    private int computePlannedVisualSeed(KuramaBossAction action, LivingEntity target) {
        long mixed = func_110124_au().getMostSignificantBits()
                ^ func_110124_au().getLeastSignificantBits();
        mixed ^= target.func_110124_au().getMostSignificantBits();
        mixed ^= Long.rotateLeft(target.func_110124_au().getLeastSignificantBits(), 19);
        mixed ^= action.getId() * -7046029254386353131L;
        mixed ^= (long) encounterEpoch << 32;
        mixed ^= previousCombatAction * -4658895280553007687L;
        mixed ^= secondPreviousCombatAction * -7723592293110705685L;
        mixed ^= mixed >>> 30;
        mixed *= -4658895280553007687L;
        mixed ^= mixed >>> 27;
        return (int) (mixed ^ (mixed >>> 32));
    }

    /**
     * Counts eligible targets in a cube of the given half-size, used as the clustered-targets
     * input to planning.
     */
    private int countClusteredTargets(Vector3d center, double radius) {
        AxisAlignedBB bounds = new AxisAlignedBB(center.field_72450_a - radius, center.field_72448_b - radius,
                center.field_72449_c - radius, center.field_72450_a + radius, center.field_72448_b + radius,
                center.field_72449_c + radius);
        return field_70170_p.func_175647_a(LivingEntity.class, bounds,
                KuramaBossEntity::isEligibleTarget).size();
    }

    /**
     * Pending transitions never count as targetless, and a dormant boss waits forever; otherwise
     * 600 targetless ticks after the intro reset the encounter.
     */
    private void tickTargetlessLifecycle(@Nullable LivingEntity target) {
        if (pendingPhase != 0) {
            noTargetTicks = 0;
            return;
        }
        if (target == null && getAction() != KuramaBossAction.INTRO) {
            if (dormantWaiting)
                return;
            if (++noTargetTicks >= NO_TARGET_DESPAWN_TICKS)
                resetEncounter();
            return;
        }
        // A dormant boss wakes when a target appears and recounts players for damage scaling.
        if (target != null && dormantWaiting) {
            dormantWaiting = false;
            phasePlayerCount = snapshotEligiblePlayers();
        }
        noTargetTicks = 0;
    }

    /**
     * Full reset for an abandoned fight: it bumps the epoch, starts a new reward encounter, clears
     * effects, grabs and memory, returns to phase 1 at full health, and walks home dormant.
     */
    private void resetEncounter() {
        clearSuspendedActionElapsed();
        managedPersistenceStateCoherent = true;
        noTargetTicks = 0;
        encounterEpoch = encounterEpoch == Integer.MAX_VALUE ? 1 : encounterEpoch + 1;
        resetRewardEncounter();
        releaseGrabbedTarget();
        removeOwnedEffects();
        threat.clear();
        reachability.clear();
        cooldowns.clear();
        actionHitCounts.clear();
        actionEventMask = 0L;
        pendingTailfallWarningRestore = false;
        restoredTailfallElapsed = 0;
        pendingActionVfxRestore = false;
        restoredActionElapsed = 0;
        skipRestoredRootMotionTick = false;
        tailfallZones.clear();
        func_70624_b(null);
        clearCombatCommitment();
        resetMovementPressure();
        resetPressureFor(null);
        temporarilyUnreachableTargetUuid = null;
        unreachableTargetUntilTick = 0L;
        pendingPhase = 0;
        phasePlayerCount = 1;
        field_70180_af.func_187227_b(PHASE, 1);
        func_70606_j(func_110138_aP());
        introComplete = true;
        returningToAnchor = true;
        returnTicks = 0;
        dormantWaiting = true;
        recoveryTicks = 0;
        field_70180_af.func_187227_b(ACTION_ID, KuramaBossAction.IDLE.getId());
        field_70180_af.func_187227_b(ACTION_START_TICK, (int) field_70170_p.func_82737_E());
        resetProcessedActionClock();
        updateBossBarStyle();
        KuramaWorldBossSystem.onManagedBossStateChanged(this);
    }

    private void resetRewardEncounter() {
        // A managed world boss reuses its generation UUID as the encounter id; any other boss
        // draws a random one.
        UUID nextEncounterId = getPersistentData().func_74767_n("iceeramen_kurama_world_boss")
                && getPersistentData().func_186855_b("iceeramen_kurama_world_boss_generation")
                ? getPersistentData().func_186857_a("iceeramen_kurama_world_boss_generation")
                : UUID.randomUUID();
        rewardState.reset(nextEncounterId);
        administrativeTerminal = false;
        lastRewardSettlementAttemptTick = Long.MIN_VALUE;
        pendingRewardStateReset = false;
        field_70180_af.func_187227_b(REWARD_SETTLED, false);
    }

    /**
     * Counts ticks, capped at 30, in which the boss should be moving freely but moved less than
     * 0.05 blocks (0.0025 squared); deliberate states reset the count.
     */
    private void tickCombatActivity(@Nullable LivingEntity target) {
        boolean deliberateState = target == null || getAction().isCombatAction()
                || recoveryTicks > 0 || plannedActionId >= 0 || returningToAnchor;
        if (!deliberateState && !(func_213303_ch().func_72436_e(previousTickPosition) >= 0.0025D))
            combatActivityTicks = Math.min(30, combatActivityTicks + 1);
        else
            combatActivityTicks = 0;
    }

    /**
     * While chasing beyond 5.5 blocks, feeds successive surface distances to the planner to grow
     * or relax pursuitStallTicks; a new target only records its first distance.
     */
    private void tickPursuitProgress(@Nullable LivingEntity target) {
        boolean activelyPursuing = target != null && !getAction().isCombatAction()
                && recoveryTicks == 0 && plannedActionId < 0 && !returningToAnchor
                && surfaceDistanceTo(target) > 5.5D;
        if (!activelyPursuing) {
            pursuitStallTicks = 0;
            previousPursuitSurfaceDistance = Double.NaN;
            pursuitTargetUuid = target == null ? null : target.func_110124_au();
            return;
        }
        UUID targetId = target.func_110124_au();
        double currentDistance = surfaceDistanceTo(target);
        if (!targetId.equals(pursuitTargetUuid)) {
            pursuitTargetUuid = targetId;
            previousPursuitSurfaceDistance = currentDistance;
            pursuitStallTicks = 0;
            return;
        }
        pursuitStallTicks = KuramaCombatPlanner.nextPursuitStallTicks(previousPursuitSurfaceDistance,
                currentDistance, pursuitStallTicks, true);
        previousPursuitSurfaceDistance = currentDistance;
    }

    private void tickStuckState(@Nullable LivingEntity target) {
        // During setup stuckness is the largest of the activity and path counters, without pursuit
        // stall.
        if (plannedActionId >= 0) {
            stuckTicks = Math.max(combatActivityTicks, Math.max(nullPathTicks, Math.max(noPathTicks, noProgressTicks)));
            return;
        }
        boolean expectsMovement = target != null && !getAction().isCombatAction()
            && recoveryTicks == 0 && plannedActionId < 0 && !returningToAnchor
            && surfaceDistanceTo(target) > 5.5D;
        // Outside pursuit the path and progress counters decay by one per tick before stuckTicks
        // is recomputed.
        if (!expectsMovement) {
            // Not chasing: let the path and progress counters decay.
            noPathTicks = Math.max(0, noPathTicks - 1);
            noProgressTicks = Math.max(0, noProgressTicks - 1);
            stuckTicks = Math.max(combatActivityTicks,
                Math.max(nullPathTicks, Math.max(noPathTicks, noProgressTicks)));
            return;
        }
        // A missing path only counts while the navigator, not direct steering, drives movement.
        if (!directSteeringActive && func_70661_as().func_75500_f()) noPathTicks++;
        else noPathTicks = Math.max(0, noPathTicks - 1);
        // Under 0.05 blocks of movement counts as no progress; real movement lowers the count by
        // 2.
        if (func_213303_ch().func_72436_e(previousTickPosition) < 0.0025D) noProgressTicks++;
        else noProgressTicks = Math.max(0, noProgressTicks - 2);
        stuckTicks = Math.max(combatActivityTicks, Math.max(pursuitStallTicks,
            Math.max(nullPathTicks, Math.max(noPathTicks, noProgressTicks))));
    }

    /**
     * Decrements cooldowns and removes finished ones. Every 100 values of field_70173_aa it also
     * multiplies recent threat by 0.65 and drops threat entries older than 1200 ticks.
     */
    private void tickCooldowns() {
        Iterator<Map.Entry<KuramaBossAction, Integer>> iterator = cooldowns.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<KuramaBossAction, Integer> entry = iterator.next();
            int reduced = entry.getValue() == null ? 0 : entry.getValue() - 1;
            if (reduced <= 0) iterator.remove(); else entry.setValue(reduced);
        }
        if (field_70173_aa % 100 == 0) {
            long now = field_70170_p.func_82737_E();
            for (Iterator<Map.Entry<UUID, ThreatRecord>> it = threat.entrySet().iterator(); it.hasNext();) {
                ThreatRecord t = it.next().getValue(); t.recent *= 0.65D;
                if (now - t.lastDamageTick > 1_200L) it.remove();
            }
            // Route checks older than 200 ticks are dropped.
            for (Iterator<Map.Entry<UUID, ReachabilityRecord>> it = reachability.entrySet().iterator(); it.hasNext();) {
                if (now - it.next().getValue().checkedTick > 200L) it.remove();
            }
        }
    }

    public int getCooldown(KuramaBossAction action) {
        Integer value = cooldowns.get(action); return value == null ? 0 : Math.max(0, value);
    }

    /**
     * Counts eligible players within 128 blocks, stopping at 4, then clamps through the encounter
     * rules; non-server worlds count as 1.
     */
    private int snapshotEligiblePlayers() {
        if (!(field_70170_p instanceof ServerWorld)) return 1;
        int count = 0;
        for (ServerPlayerEntity player : ((ServerWorld) field_70170_p).func_217369_A()) {
            if (isEligibleTarget(player) && player.func_70068_e(this) <= 16_384.0D && ++count >= 4) break;
        }
        return KuramaBossEncounterRules.clampEligiblePlayerCount(count);
    }

    /**
     * Phase 2 is reached through ROAR and phase 3 through CATACLYSM, each started by force with no
     * target after dropping any grab and commitment.
     */
    private void beginPhaseTransition(int nextPhase) {
        pendingPhase = KuramaBossEncounterRules.requirePhase(nextPhase);
        releaseGrabbedTarget();
        clearCombatCommitment();
        KuramaBossAction transition = nextPhase == 2 ? KuramaBossAction.ROAR : KuramaBossAction.CATACLYSM;
        startAction(transition, null, true);
    }

    private void finishPhaseTransition() {
        // pendingPhase is cleared before finishAction so the completed transition counts as
        // finished, then the phase, player count and full health are applied.
        int next = KuramaBossEncounterRules.requirePhase(pendingPhase);
        pendingPhase = 0;
        field_70180_af.func_187227_b(PHASE, next);
        phasePlayerCount = snapshotEligiblePlayers();
        func_70606_j(func_110138_aP());
        finishAction();
        updateBossBarStyle();
        KuramaWorldBossSystem.onManagedBossStateChanged(this);
    }

    /**
     * Sets the phase name and color (yellow, red, purple) and progress, using a maximum health of
     * at least 1 so the division is defined.
     */
    private void updateBossBarStyle() {
        int phase = getPhase();
        bossInfo.func_186739_a(new StringTextComponent(PHASE_NAMES[phase]));
        bossInfo.func_186745_a(phase == 1 ? BossInfo.Color.YELLOW : phase == 2 ? BossInfo.Color.RED : BossInfo.Color.PURPLE);
        bossInfo.func_186735_a(MathHelper.func_76131_a(func_110143_aJ() / Math.max(1.0F, func_110138_aP()), 0.0F, 1.0F));
    }

    /**
     * Turns at most 15.6 degrees toward the target and keeps body and head yaw matched.
     */
    private void faceTarget(LivingEntity target) {
        float yaw = yawTo(func_213303_ch(), target.func_213303_ch(), field_70177_z);
        field_70177_z = limitAngle(field_70177_z, yaw, 15.6F);
        field_70761_aq = field_70177_z;
        field_70759_as = field_70177_z;
    }

    /**
     * Moves current toward target along the wrapped difference by at most maximumChange. Example:
     * 170 toward −170 wraps to +20, clamped to 15.6, giving 185.6.
     */
    private static float limitAngle(float current, float target, float maximumChange) {
        float delta = MathHelper.func_76142_g(target - current);
        return current + MathHelper.func_76131_a(delta, -maximumChange, maximumChange);
    }

    /**
     * Yaw from origin to target in the x-z plane, or the fallback when the two are horizontally
     * closer than 1e-4.
     */
    private static float yawTo(Vector3d origin, Vector3d target, float fallback) {
        double x = target.field_72450_a - origin.field_72450_a;
        double z = target.field_72449_c - origin.field_72449_c;
        return x * x + z * z < 1.0e-8D ? fallback
            : (float) (MathHelper.func_181159_b(-x, z) * 57.2957763671875D);
    }

    /**
     * Clamps each coordinate into float range before storing it in the synchronized float fields.
     */
    private void setLockedTarget(Vector3d target, float yaw) {
        field_70180_af.func_187227_b(LOCKED_X, checkedFloat(target.field_72450_a));
        field_70180_af.func_187227_b(LOCKED_Y, checkedFloat(target.field_72448_b));
        field_70180_af.func_187227_b(LOCKED_Z, checkedFloat(target.field_72449_c));
        field_70180_af.func_187227_b(LOCKED_YAW, yaw);
    }

    private static float checkedFloat(double value) {
        return (float) MathHelper.func_151237_a(value, -Float.MAX_VALUE, Float.MAX_VALUE);
    }

    /**
     * Fires each action's timed events by authored tick; the bit numbers used here are the ones
     * isPersistedEventMaskConsistent expects at save and load.
     */
    private void tickCombatAction(KuramaBossAction action, int runtimeElapsed, @Nullable LivingEntity target) {
        int authoredElapsed = KuramaBossTuning.authoredTickFloor(runtimeElapsed);
        switch (action) {
            case CLAW_SWEEP:
                if (fireEventAtAuthoredTick(0, runtimeElapsed, 10)) field_70170_p.func_184148_a(null,
                    func_226277_ct_(), func_226278_cu_() + 1.0D, func_226281_cx_(),
                    SoundEvents.field_187730_dW, SoundCategory.HOSTILE, 2.0F, 0.62F);
                // Both claws sweep between authored ticks 10 and 19, hitting each target at most
                // once over the action.
                if (KuramaBossTuning.isInsideAuthoredWindow(runtimeElapsed, 10, 19)) {
                    damageSweptSocket("leftfingers", 2.625D, 18.0F, 1, action, 1.70D);
                    damageSweptSocket("rightfingers", 2.625D, 18.0F, 1, action, 1.70D);
                }
                break;
            // The bite strikes at authored 10 (bit 0) and 46 (bit 1), with two hits allowed per
            // target; on other ticks only the jaw position is recorded so the second sweep starts
            // from the latest pose.
            case RENDING_BITE:
                if (fireEventAtAuthoredTick(0, runtimeElapsed, 10)) {
                    damageSweptSocket("lowerjaw", 3.375D, 12.0F, 2, action, 0.65D);
                    field_70170_p.func_184148_a(null, func_226277_ct_(), func_226278_cu_() + 2.0D, func_226281_cx_(),
                        SoundEvents.field_219632_dv, SoundCategory.HOSTILE, 1.6F, 0.78F);
                } else if (fireEventAtAuthoredTick(1, runtimeElapsed, 46)) {
                    damageSweptSocket("lowerjaw", 3.75D, 20.0F, 2, action, 1.0D);
                    field_70170_p.func_184148_a(null, func_226277_ct_(), func_226278_cu_() + 2.0D, func_226281_cx_(),
                        SoundEvents.field_219644_fd, SoundCategory.HOSTILE, 2.2F, 0.56F);
                    field_70170_p.func_184148_a(null, func_226277_ct_(), func_226278_cu_() + 2.0D, func_226281_cx_(),
                        SoundEvents.field_219632_dv, SoundCategory.HOSTILE, 1.25F, 0.48F);
                    if (field_70170_p instanceof ServerWorld) LavaJutsuImpactNetwork.sendImpactShake(
                        field_70170_p, getMouthSocketWorld(0.0F), 16.0D, 0.12F, 3, getVisualSeed() ^ 0x524950);
                }
                else previousSockets.put("lowerjaw", getSocketWorld("lowerjaw", 0.0F));
                break;
            case PREDATORS_JUDGMENT:
                tickExecution(runtimeElapsed, authoredElapsed, target);
                break;
            case NINEFOLD_TAILFALL:
                tickTailfall(runtimeElapsed);
                break;
            case SKYFALL_CRUSH:
                tickSkyfall(runtimeElapsed, authoredElapsed);
                break;
            case TAILED_BEAST_BOMB:
                tickBomb(runtimeElapsed, authoredElapsed, target);
                break;
            case CYCLONE_CHARGE:
                // The body sweeps between authored ticks 10 and 50, and the final burst fires once
                // at 50.
                if (KuramaBossTuning.isInsideAuthoredWindow(runtimeElapsed, 10, 50)) damageSweptBody(
                    4.96875D, 15.0F, 1, action, 1.45D);
                if (fireEventAtAuthoredTick(0, runtimeElapsed, 50)) {
                    damageCycloneFinalBurst();
                    if (field_70170_p instanceof ServerWorld) {
                        ServerWorld serverWorld = (ServerWorld)field_70170_p;
                        Vector3d origin = func_213303_ch();
                        KuramaBossVfxEntity.spawn(serverWorld, 10, origin, origin.func_72441_c(0.0D, 0.1D, 0.0D),
                            7.0F, 24, getVisualSeed(), this);
                        LavaJutsuImpactNetwork.sendImpactShake(serverWorld, origin, 30.0D, 0.35F, 7,
                            getVisualSeed());
                    }
                    field_70170_p.func_184148_a(null, func_226277_ct_(), func_226278_cu_(), func_226281_cx_(),
                        SoundEvents.field_187539_bB, SoundCategory.HOSTILE, 2.0F, 0.72F);
                    field_70170_p.func_184148_a(null, func_226277_ct_(), func_226278_cu_() + 1.0D, func_226281_cx_(),
                        SoundEvents.field_187730_dW, SoundCategory.HOSTILE, 2.0F, 0.54F);
                }
                break;
            case CATACLYSM:
                // Three rupture rings at authored 64, 76 and 86 use bits 0 to 2, matching the
                // three warnings spawned at start.
                if (fireEventAtAuthoredTick(0, runtimeElapsed, 64)) { damageRuptureRing(5.0D, action); spawnCataclysmRupture(0, 5.0D); }
                if (fireEventAtAuthoredTick(1, runtimeElapsed, 76)) { damageRuptureRing(9.0D, action); spawnCataclysmRupture(1, 9.0D); }
                if (fireEventAtAuthoredTick(2, runtimeElapsed, 86)) { damageRuptureRing(13.0D, action); spawnCataclysmRupture(2, 13.0D); }
                break;
            case POUNCE:
                // The pounce lands at authored tick 35, fading its landing warning and hitting a 9
                // block radius.
                if (fireEventAtAuthoredTick(0, runtimeElapsed, 35)) {
                    fadeOwnedMode(8, 4);
                    spawnShockwave(func_213303_ch(), 9.0F, 24, getVisualSeed());
                    damageRadius(func_213303_ch(), 9.0D, 30.0F, 15.0F, action, 1, 1.80D);
                    if (field_70170_p instanceof ServerWorld) {
                        LavaJutsuImpactNetwork.sendImpactShake(field_70170_p, func_213303_ch(), 28.0D, 0.28F,
                            6, getVisualSeed());
                    }
                    field_70170_p.func_184148_a(null, func_226277_ct_(), func_226278_cu_(), func_226281_cx_(),
                        SoundEvents.field_187539_bB, SoundCategory.HOSTILE, 2.4F, 0.72F);
                    field_70170_p.func_184148_a(null, func_226277_ct_(), func_226278_cu_(), func_226281_cx_(),
                        SoundEvents.field_219648_fh, SoundCategory.HOSTILE, 2.6F, 0.54F);
                }
                break;
            case ROAR:
                // The roar blast fires at authored tick 54 over 13 blocks and fades its warning.
                if (fireEventAtAuthoredTick(0, runtimeElapsed, 54)) {
                    fadeOwnedMode(14, 4);
                    damageRadius(func_213303_ch(), 13.0D, 8.0F, 8.0F, action, 1, 2.35D);
                    if (field_70170_p instanceof ServerWorld) {
                        ServerWorld serverWorld = (ServerWorld)field_70170_p;
                        Vector3d origin = func_213303_ch();
                        KuramaBossVfxEntity.spawn(serverWorld, 6, origin,
                            origin.func_178787_e(yawForward(getLockedFacing())), 13.0F, 28, getVisualSeed(), this);
                        LavaJutsuImpactNetwork.sendImpactShake(serverWorld, origin, 42.0D, 0.55F, 12, getVisualSeed());
                    }
                    field_70170_p.func_184148_a(null, func_226277_ct_(), func_226278_cu_(), func_226281_cx_(),
                        SoundEvents.field_219650_fj, SoundCategory.HOSTILE, 3.4F, 0.48F);
                    field_70170_p.func_184148_a(null, func_226277_ct_(), func_226278_cu_(), func_226281_cx_(),
                        SoundEvents.field_187525_aO, SoundCategory.HOSTILE, 2.2F, 0.62F);
                    field_70170_p.func_184148_a(null, func_226277_ct_(), func_226278_cu_(), func_226281_cx_(),
                        SoundEvents.field_187539_bB, SoundCategory.HOSTILE, 1.25F, 0.52F);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The aim follows the target at 55 percent of its height until authored tick 18, freezes
     * there, then the bomb launches from the mouth toward the frozen point at 26.
     */
    private void tickBomb(int runtimeElapsed, int authoredElapsed, @Nullable LivingEntity target) {
        if (authoredElapsed < 18 && target != null && isEligibleTarget(target)) {
            Vector3d lock = target.func_213303_ch().func_72441_c(0.0D,
                target.func_213302_cg() * 0.55D, 0.0D);
            setLockedTarget(lock, yawTo(func_213303_ch(), lock, field_70177_z));
        }
        if (fireEventAtAuthoredTick(0, runtimeElapsed, 18)) {
            field_70177_z = getLockedFacing();
            field_70170_p.func_184148_a(null, func_226277_ct_(), func_226278_cu_(), func_226281_cx_(),
                SoundEvents.field_187525_aO, SoundCategory.HOSTILE, 2.4F, 0.72F);
        }
        if (fireEventAtAuthoredTick(1, runtimeElapsed, 26) && field_70170_p instanceof ServerWorld) {
            Vector3d origin = getMouthSocketWorld(0.0F);
            Vector3d direction = getLockedTarget().func_178788_d(origin);
            // If the locked point sits at the mouth, the bomb flies straight along the locked
            // facing instead.
            if (direction.func_189985_c() < 1.0e-8D) direction = yawForward(getLockedFacing());
            TailedBeastBombEntity.launch((ServerWorld) field_70170_p, this, origin,
                direction.func_72432_b(), getVisualSeed());
        }
    }
    /** Lands the skyfall once grounded (or by authored tick 90) and plays the landing impact. */
    private void tickSkyfall(int runtimeElapsed, int authoredElapsed) {
        // Bit 0 is set at authored tick 60. Landing needs authored tick 65 and either
        // field_70122_E true or authored tick 90; its runtime tick is stored once and bit 1 plays
        // the impact.
        if (KuramaBossTuning.hasReachedAuthoredTick(runtimeElapsed, 60)) fireEvent(0);
        if (field_70180_af.func_187225_a(SKYFALL_LANDING_TICK).intValue() < 0
                && authoredElapsed >= 65 && (field_70122_E || authoredElapsed >= 90)) {
            field_70180_af.func_187227_b(SKYFALL_LANDING_TICK, runtimeElapsed);
            func_213317_d(Vector3d.field_186680_a);
            if (fireEvent(1)) {
                fadeOwnedMode(9, 4);
                spawnShockwave(func_213303_ch(), 14.0F, 30, getVisualSeed());
                damageRadius(func_213303_ch(), 14.0D, 32.0F, 16.0F, KuramaBossAction.SKYFALL_CRUSH,
                    1, 2.10D);
                if (field_70170_p instanceof ServerWorld) {
                    LavaJutsuImpactNetwork.sendImpactShake(field_70170_p, func_213303_ch(), 36.0D,
                        0.65F, 10, getVisualSeed());
                }
                field_70170_p.func_184148_a(null, func_226277_ct_(), func_226278_cu_(), func_226281_cx_(),
                    SoundEvents.field_187539_bB, SoundCategory.HOSTILE, 3.5F, 0.62F);
                field_70170_p.func_184148_a(null, func_226277_ct_(), func_226278_cu_(), func_226281_cx_(),
                    SoundEvents.field_219648_fh, SoundCategory.HOSTILE, 3.0F, 0.46F);
                field_70170_p.func_184148_a(null, func_226277_ct_(), func_226278_cu_(), func_226281_cx_(),
                    SoundEvents.field_187523_aM, SoundCategory.HOSTILE, 1.6F, 0.72F);
            }
        }
    }

	private void tickTailfall(int runtimeElapsed) {
		// Impacts are checked only between the first and last zone ticks, or later while any
		// zone's bit is still unset.
		int firstRuntimeImpact = tailfallImpactTick(0);
		int lastRuntimeImpact = tailfallImpactTick(8);
		if (runtimeElapsed < firstRuntimeImpact || runtimeElapsed > lastRuntimeImpact) {
			// Past the last impact tick, keep resolving until all nine zone events have fired.
			if (runtimeElapsed < firstRuntimeImpact || (actionEventMask & TAILFALL_ALL_EVENTS_MASK) == TAILFALL_ALL_EVENTS_MASK) {
				return;
			}
		}
		if (tailfallZones.isEmpty()) {
			return;
		}
		// Zone i uses event bit i, so every zone lands exactly once even when several ticks are
		// processed late.
		for (int zoneIndex = 0; zoneIndex < tailfallZones.size(); zoneIndex++) {
			int authoredImpactTick = TAILFALL_FIRST_IMPACT_AUTHORED_TICK + zoneIndex * TAILFALL_IMPACT_INTERVAL_AUTHORED_TICKS;
			if (fireEventAtAuthoredTick(zoneIndex, runtimeElapsed, authoredImpactTick))
				resolveTailfallImpact(zoneIndex);
		}
	}

	/**
	 * Spawns the zone's impact effect, shake and sounds on the server, then deals 12 damage within
	 * 2.35 blocks, up to two hits per target across all zones.
	 */
	private void resolveTailfallImpact(int zoneIndex) {
		Vector3d zone = tailfallZones.get(zoneIndex);
		if (field_70170_p instanceof ServerWorld serverWorld) {
			int seed = tailfallVisualSeed(getVisualSeed(), zoneIndex);
			KuramaBossVfxEntity.spawn(serverWorld, 2, zone, zone.func_72441_c(0.0D, 3.0D, 0.0D), 2.35F, 20, seed, this);
			LavaJutsuImpactNetwork.sendImpactShake(serverWorld, zone, TAILFALL_IMPACT_SHAKE_RADIUS, TAILFALL_IMPACT_SHAKE_STRENGTH, TAILFALL_IMPACT_SHAKE_DURATION_TICKS, seed);
			serverWorld.func_184148_a(null, zone.field_72450_a, zone.field_72448_b, zone.field_72449_c,
					SoundEvents.field_187539_bB, SoundCategory.HOSTILE, 1.55F, 0.58F);
			serverWorld.func_184148_a(null, zone.field_72450_a, zone.field_72448_b + 0.35D, zone.field_72449_c,
					SoundEvents.field_187606_E, SoundCategory.HOSTILE, 0.82F, 0.54F);
		}
		damageRadius(zone, 2.35D, 12.0F, 12.0F, KuramaBossAction.NINEFOLD_TAILFALL, 2, 0.90D);
	}

	/**
	 * The capture window is authored ticks 40 to 48. After passing interception checks the target
	 * takes 5 percent of its maximum health and is captured; at 88 the held target takes 50
	 * percent, and from 89 it is released.
	 */
	private void tickExecution(int runtimeElapsed, int authoredElapsed, @Nullable LivingEntity selectedTarget) {
		LivingEntity grabbed = getGrabbedTarget();
		if (grabbed == null && authoredElapsed >= 40 && authoredElapsed <= 48) {
			Vector3d mouth = getMouthSocketWorld(0.0F);
			LivingEntity candidate = selectedTarget;
			Vector3d targetCenter = candidate == null ? mouth : candidate.func_213303_ch().func_72441_c(0.0D,
					candidate.func_213302_cg() * 0.5D, 0.0D);
			// Capture needs the selected target in this world, eligible for execution and within
			// mouth contact.
			if (candidate != null && candidate.field_70170_p == field_70170_p && isEligibleExecutionTarget(candidate)
					&& isMouthContactReachable(mouth, candidate)) {
				var placementInterception = YamatoWoodClonePassiveSystem.tryInterceptDamagingJutsuHardControl(this,
						candidate, "kurama_predators_judgment_capture");
				// A control attempt consumed by the wood clone system ends this tick's capture
				// attempt without damage.
				if (placementInterception.consumesControlAttempt())
					return;
				DamageSource judgmentDamage = ElementalJutsuDamage.kuramaAttack("kurama_predators_judgment", this);
				boolean damaged = ShinobiDamageFeedbackAttribution.attack(this, candidate, judgmentDamage,
						KuramaBossTuning.scaleOutgoingDamage(candidate.func_110138_aP() * 0.05F));
				// No capture happens if the bite did not land, the target is protected, or the
				// damaging-control transaction consumed it.
				if (!damaged || YamatoWoodClonePassiveSystem.isProtected(candidate)
						|| YamatoWoodClonePassiveSystem.consumeDamagingControlTransactionOutcome(candidate,
								judgmentDamage, "kurama_predators_judgment_capture") || !captureTarget(candidate))
					return;
				if (field_70170_p instanceof ServerWorld serverWorld)
					KuramaBossVfxEntity.spawn(serverWorld, 11, mouth, targetCenter, 2.0F, 14, getVisualSeed(),
							this);
				field_70170_p.func_184148_a(null, mouth.field_72450_a, mouth.field_72448_b, mouth.field_72449_c,
						SoundEvents.field_219632_dv, SoundCategory.HOSTILE, 2.0F, 0.60F);
				field_70170_p.func_184148_a(null, mouth.field_72450_a, mouth.field_72448_b, mouth.field_72449_c,
						SoundEvents.field_219644_fd, SoundCategory.HOSTILE, 1.35F, 0.72F);
			}
		}
		grabbed = getGrabbedTarget();
		if (grabbed != null && grabbed.func_70089_S() && grabbed.field_70170_p == field_70170_p
				&& fireEventAtAuthoredTick(0, runtimeElapsed, 88)) {
			Vector3d mouth = getMouthSocketWorld(0.0F);
			Vector3d targetCenter = grabbed.func_213303_ch().func_72441_c(0.0D, grabbed.func_213302_cg() * 0.5D,
					0.0D);
			grabbed.func_70097_a(ElementalJutsuDamage.kuramaExecution(this),
					KuramaBossTuning.scaleOutgoingDamage(grabbed.func_110138_aP() * 0.50F));
			if (field_70170_p instanceof ServerWorld serverWorld) {
				KuramaBossVfxEntity.spawn(serverWorld, 12, mouth, targetCenter, 4.0F, 20, getVisualSeed(), this);
				LavaJutsuImpactNetwork.sendImpactShake(serverWorld, targetCenter, 32.0D, 0.55F, 10,
						getVisualSeed());
			}
			field_70170_p.func_184148_a(null, mouth.field_72450_a, mouth.field_72448_b, mouth.field_72449_c,
					SoundEvents.field_219644_fd, SoundCategory.HOSTILE, 2.8F, 0.44F);
			field_70170_p.func_184148_a(null, mouth.field_72450_a, mouth.field_72448_b, mouth.field_72449_c,
					SoundEvents.field_187539_bB, SoundCategory.HOSTILE, 1.8F, 0.58F);
		}
		if (authoredElapsed >= 89)
			releaseGrabbedTarget();
	}

	/**
	 * Re-checks execution eligibility and mouth reach, then binds the entity id and UUID so
	 * getGrabbedTarget can verify the hold, and snaps the target into the mouth right away.
	 */
	private boolean captureTarget(LivingEntity target) {
		if (!isEligibleExecutionTarget(target) || target.field_70170_p != field_70170_p
				|| !isMouthContactReachable(getMouthSocketWorld(0.0F), target))
			return false;
		field_70180_af.func_187227_b(GRABBED_TARGET_ID, target.func_145782_y());
		pendingGrabUuid = target.func_110124_au();
		pendingGrabResolveTicks = 0;
		tickGrabAttachment();
		return true;
	}

	/**
	 * Contact needs the nearest point of the target box within about 2.4 blocks of the mouth (5.76
	 * squared) and a clear line of effect.
	 */
	private boolean isMouthContactReachable(Vector3d mouth, LivingEntity target) {
		AxisAlignedBB targetBounds = target.func_174813_aQ();
		var closest = closestPoint(mouth, targetBounds);
		return closest.func_72436_e(mouth) <= 5.760000000000002D && hasClearContactRay(mouth, target);
	}

	/**
	 * Pins the held target under the mouth each tick with zero velocity; death, a world change,
	 * the action ending or either Yamato blocking check releases it.
	 */
	private void tickGrabAttachment() {
		LivingEntity grabbed = getGrabbedTarget();
		if (grabbed == null) {
			if (getGrabbedTargetId() >= 0)
				releaseGrabbedTarget();
			return;
		}
		if (!grabbed.func_70089_S() || grabbed.field_70170_p != field_70170_p
				|| getAction() != KuramaBossAction.PREDATORS_JUDGMENT) {
			releaseGrabbedTarget();
			return;
		}
		if (YamatoWoodLockingWallCastHelper.isOutsideEffectBlocked(this, grabbed)) {
			releaseGrabbedTarget();
			return;
		}
		if (YamatoWoodClonePassiveSystem.isHostileControlBlocked(this, grabbed)) {
			releaseGrabbedTarget();
			return;
		}
		Vector3d mouth = getMouthSocketWorld(0.0F);
		grabbed.func_70634_a(mouth.field_72450_a, mouth.field_72448_b - grabbed.func_213302_cg() * 0.45D,
				mouth.field_72449_c);
		grabbed.func_213317_d(Vector3d.field_186680_a);
		grabbed.field_70133_I = true;
		grabbed.field_70143_R = 0.0F;
	}

	@Nullable
	private LivingEntity getGrabbedTarget() {
		int id = getGrabbedTargetId();
		if (id < 0)
			return null;
		Entity entity = field_70170_p.func_73045_a(id);
		if (!(entity instanceof LivingEntity target) || getAction() != KuramaBossAction.PREDATORS_JUDGMENT)
			return null;
		UUID expectedTarget = pendingGrabUuid != null ? pendingGrabUuid : committedTargetUuid;
		return expectedTarget == null || !expectedTarget.equals(target.func_110124_au())
				|| target.field_70170_p != field_70170_p || !isEligibleExecutionTarget(target) ? null : target;
	}

	/**
	 * Gives a held target a small upward push on release, then clears the id and pending grab
	 * state.
	 */
	private void releaseGrabbedTarget() {
		LivingEntity grabbed = getGrabbedTarget();
		if (grabbed != null) {
			grabbed.func_213317_d(grabbed.func_213322_ci().func_72441_c(0.0D, 0.16D, 0.0D));
			grabbed.field_70133_I = true;
		}
		field_70180_af.func_187227_b(GRABBED_TARGET_ID, -1);
		pendingGrabUuid = null;
		pendingGrabResolveTicks = 0;
	}

	/**
	 * Binds a grab restored from a save once its UUID resolves to an executable entity during the
	 * judgment.
	 */
	private void resolvePersistedGrab() {
		if (pendingGrabUuid == null || !(field_70170_p instanceof ServerWorld serverWorld)
				|| getGrabbedTargetId() >= 0)
			return;
		Entity resolved = serverWorld.func_217461_a(pendingGrabUuid);
		if (resolved instanceof LivingEntity target && isEligibleExecutionTarget(target)
				&& getAction() == KuramaBossAction.PREDATORS_JUDGMENT) {
			field_70180_af.func_187227_b(GRABBED_TARGET_ID, resolved.func_145782_y());
			pendingGrabUuid = null;
			pendingGrabResolveTicks = 0;
			return;
		}
		// Keep waiting for the persisted target while resolve ticks remain; then drop the
		// grab and end the action.
		if (--pendingGrabResolveTicks <= 0) {
			pendingGrabUuid = null;
			field_70180_af.func_187227_b(GRABBED_TARGET_ID, -1);
			if (getAction() == KuramaBossAction.PREDATORS_JUDGMENT)
				finishAction();
		}
	}

	private void damageSweptSocket(String nodeName, double radius, float damage, int maximumHits,
			KuramaBossAction action, double knockback) {
		// Builds a box from the node's previous and current world points, grown by the radius, so
		// fast swings do not skip targets between ticks.
		Vector3d current = getSocketWorld(nodeName, 0.0F);
		Vector3d previous = previousSockets.put(nodeName, current);
		if (previous == null)
			previous = current;
		AxisAlignedBB bounds = new AxisAlignedBB(
				Math.min(previous.field_72450_a, current.field_72450_a),
				Math.min(previous.field_72448_b, current.field_72448_b),
				Math.min(previous.field_72449_c, current.field_72449_c),
				Math.max(previous.field_72450_a, current.field_72450_a),
				Math.max(previous.field_72448_b, current.field_72448_b),
				Math.max(previous.field_72449_c, current.field_72449_c))
				.func_186662_g(radius);
		// Each sweep opens a direct effect scope with a fresh random id; targets need line of
		// effect from either end of the swept segment.
		try (var ignored = JutsuEffectContext.enterDirect(action.getSourceId(), UUID.randomUUID(), this)) {
			for (LivingEntity target : MultipartCombatTargets.livingEntities(field_70170_p, bounds,
					KuramaBossEntity::isEligibleTarget))
				if (JutsuRadialCombat.hasAreaLineOfEffect(field_70170_p, previous, target, bounds::func_72326_a)
						|| JutsuRadialCombat.hasAreaLineOfEffect(field_70170_p, current, target,
								bounds::func_72326_a))
					tryDamageTarget(target, damage, maximumHits, action, current, knockback);
		}
	}

	private void damageSweptBody(double radius, float damage, int maximumHits,
			KuramaBossAction action, double knockback) {
		// Same swept box as the socket sweep, using the body's mid-height point under the
		// "body_contact" key.
		Vector3d current = func_213303_ch().func_72441_c(0.0D, func_213302_cg() * 0.5D, 0.0D);
		Vector3d previous = previousSockets.put("body_contact", current);
		if (previous == null)
			previous = current;
		AxisAlignedBB bounds = new AxisAlignedBB(
				Math.min(previous.field_72450_a, current.field_72450_a),
				Math.min(previous.field_72448_b, current.field_72448_b),
				Math.min(previous.field_72449_c, current.field_72449_c),
				Math.max(previous.field_72450_a, current.field_72450_a),
				Math.max(previous.field_72448_b, current.field_72448_b),
				Math.max(previous.field_72449_c, current.field_72449_c))
				.func_186662_g(radius);
		try (var ignored = JutsuEffectContext.enterDirect(action.getSourceId(), UUID.randomUUID(), this)) {
			for (LivingEntity target : MultipartCombatTargets.livingEntities(field_70170_p, bounds,
					KuramaBossEntity::isEligibleTarget))
				if (JutsuRadialCombat.hasAreaLineOfEffect(field_70170_p, previous, target, bounds::func_72326_a)
						|| JutsuRadialCombat.hasAreaLineOfEffect(field_70170_p, current, target,
								bounds::func_72326_a))
					tryDamageTarget(target, damage, maximumHits, action, current, knockback);
		}
	}

	private boolean hasClearContactRay(Vector3d origin, LivingEntity target) {
		return JutsuRadialCombat.hasAreaLineOfEffect(field_70170_p, origin, target);
	}

	/**
	 * Clamps the point into the box on each axis, giving the nearest point of the box.
	 */
	private static Vector3d closestPoint(Vector3d point, AxisAlignedBB bounds) {
		return new Vector3d(
				MathHelper.func_151237_a(point.field_72450_a, bounds.field_72340_a, bounds.field_72336_d),
				MathHelper.func_151237_a(point.field_72448_b, bounds.field_72338_b, bounds.field_72337_e),
				MathHelper.func_151237_a(point.field_72449_c, bounds.field_72339_c, bounds.field_72334_f));
	}

	private void damageRadius(Vector3d origin, double radius, float centerDamage, float edgeDamage,
			KuramaBossAction action, int maximumHits, double knockback) {
		// Radial damage is skipped off the server and where area impacts are suppressed at the
		// origin.
		if (!(field_70170_p instanceof ServerWorld) || action == null
				|| isAreaImpactSuppressed(origin, action))
			return;
		AxisAlignedBB bounds = new AxisAlignedBB(origin.field_72450_a - radius, origin.field_72448_b - radius,
				origin.field_72449_c - radius, origin.field_72450_a + radius, origin.field_72448_b + radius,
				origin.field_72449_c + radius);
		// The roar enters a direct effect scope; every other action enters a sphere scope
		// around the origin.
		JutsuEffectContext.Scope areaScope = action == KuramaBossAction.ROAR
				? JutsuEffectContext.enterDirect(action.getSourceId(), UUID.randomUUID(), this)
				: JutsuEffectContext.enterSphere((ServerWorld) field_70170_p,
						action.getSourceId(), this, origin, radius);
		try (var ignored = areaScope) {
			// An absorbed scope cancels the whole blast before any target is hit.
			if (JutsuEffectContext.current().tryAbsorb())
				return;
			for (LivingEntity target : MultipartCombatTargets.livingEntities(field_70170_p, bounds,
					KuramaBossEntity::isEligibleTarget)) {
				Vector3d body = target.func_213303_ch().func_72441_c(0.0D, target.func_213302_cg() * 0.5D, 0.0D);
				// Targets beyond the radius, measured from their center with a 0.5 factor, are
				// skipped, and so are those without line of effect inside the sphere.
				double distance = Math.sqrt(
						MultipartCombatTargets.centerDistanceSquared(target, origin, 0.50D));
				if (distance > radius)
					continue;
				if (!JutsuRadialCombat.hasAreaLineOfEffect(field_70170_p, origin, target,
						surface -> JutsuEffectContext.sphereIntersects(origin, radius, surface)))
					continue;
				// Damage falls off from the center to the edge value; knockback shrinks linearly
				// to 60 percent at the edge, so a pounce's 1.80 becomes 1.08.
				float damage = KuramaBossEncounterRules.quadraticFalloff(distance, radius, centerDamage, edgeDamage);
				tryDamageTarget(target, damage, maximumHits, action, origin,
						knockback * (1.0D - (distance / radius) * 0.40D));
			}
		}
	}

	private void spawnCataclysmRupture(int index, double radius) {
		// A rupture already consumed by the ink flush system for this cataclysm's area id shows no
		// visuals or sounds.
		if (field_70170_p instanceof ServerWorld sai
				&& SaiInkFlushSystem.isEffectConsumed(sai, cataclysmAreaIdentity()))
			return;
		int seed = getVisualSeed() + index * 101;
		// Later ruptures shake harder and wider: strength 0.22, 0.30, 0.38, radius 22, 30, 38, and
		// 5, 6, 7 ticks.
		float strength = index == 0 ? 0.22F : index == 1 ? 0.30F : 0.38F;
		double shakeRadius = index == 0 ? 22.0D : index == 1 ? 30.0D : 38.0D;
		int shakeDuration = 5 + index;
		if (field_70170_p instanceof ServerWorld serverWorld) {
			// Later ruptures shake harder and wider and sound louder and deeper.
			KuramaBossVfxEntity.spawn(serverWorld, 7, actionOrigin, actionOrigin.func_72441_c(0.0D, 6.0D, 0.0D),
					(float) radius, 22, seed, this);
			LavaJutsuImpactNetwork.sendImpactShake(serverWorld, actionOrigin, shakeRadius, strength,
					shakeDuration, seed);
		}
		// Volume grows by 22 percent per ring while pitch drops, so the third ring is loudest and
		// deepest.
		float scale = 1.0F + index * 0.22F;
		field_70170_p.func_184148_a(null, actionOrigin.field_72450_a, actionOrigin.field_72448_b,
				actionOrigin.field_72449_c, SoundEvents.field_187539_bB, SoundCategory.HOSTILE,
				1.35F * scale, 0.72F - index * 0.08F);
		field_70170_p.func_184148_a(null, actionOrigin.field_72450_a, actionOrigin.field_72448_b,
				actionOrigin.field_72449_c, SoundEvents.field_187606_E, SoundCategory.HOSTILE,
				0.70F * scale, 0.62F - index * 0.05F);
	}
    /**
     * Hits targets standing in a band 1.75 blocks either side of the ring radius, skipping the
     * axis lanes, with up to three 10 damage hits per target across all three rings.
     */
    private void damageRuptureRing(double radius, KuramaBossAction action) {
        Vector3d origin = this.actionOrigin;
        if (!(this.field_70170_p instanceof ServerWorld) || action == null) return;
        if (isAreaImpactSuppressed(origin, action)) return;
        // The search box extends 2 blocks past the ring horizontally and from 3 below to 4 above
        // the origin, matching the height limits in ruptureRingIntersects.
        AxisAlignedBB bounds = new AxisAlignedBB(
                origin.field_72450_a - radius - 2.0, origin.field_72448_b - 3.0, origin.field_72449_c - radius - 2.0,
                origin.field_72450_a + radius + 2.0, origin.field_72448_b + 4.0, origin.field_72449_c + radius + 2.0);
        try (JutsuEffectContext.Scope ignored = JutsuEffectContext.enterArea((ServerWorld)this.field_70170_p, action.getSourceId(),
                cataclysmAreaIdentity(), this, bounds, origin,
                candidate -> ruptureRingIntersects(origin, radius, candidate))) {
            if (JutsuEffectContext.current().tryAbsorb()) return;
            for (LivingEntity target : MultipartCombatTargets.livingEntities(this.field_70170_p, bounds, KuramaBossEntity::isEligibleTarget)) {
                double dx = target.func_226277_ct_() - origin.field_72450_a;
                double dz = target.func_226281_cx_() - origin.field_72449_c;
                double horizontal = Math.sqrt(dx * dx + dz * dz);
                // Multipart roots are tested per box against the ring shape; other targets use
                // their center's horizontal distance and the lane check.
                boolean overlap = MultipartCombatTargets.isMovementRoot(target)
                        ? MultipartCombatTargets.anyBounds(target, surface -> ruptureRingIntersects(origin, radius, surface))
                        : Math.abs(horizontal - radius) <= 1.75 && !isCataclysmSafeLane(dx, dz);
                if (overlap && JutsuRadialCombat.hasAreaLineOfEffect(this.field_70170_p, origin, target)) {
                    tryDamageTarget(target, 10.0F, 3, action, origin, 1.1);
                }
            }
        }
    }

    /**
     * One random area id per cataclysm, created on first use, so all three rings and the ink flush
     * check share it.
     */
    private UUID cataclysmAreaIdentity() {
        if (this.cataclysmAreaId == null) {
            this.cataclysmAreaId = UUID.randomUUID();
        }
        return this.cataclysmAreaId;
    }

    /**
     * Final 12 damage burst within 7 blocks of the boss, up to two hits per target.
     */
    private void damageCycloneFinalBurst() {
        Vector3d origin = func_213303_ch();
        if (!(this.field_70170_p instanceof ServerWorld) || isAreaImpactSuppressed(origin, KuramaBossAction.CYCLONE_CHARGE)) return;
        double radius = 7.0;
        AxisAlignedBB bounds = new AxisAlignedBB(
                origin.field_72450_a - radius, origin.field_72448_b - radius, origin.field_72449_c - radius,
                origin.field_72450_a + radius, origin.field_72448_b + radius, origin.field_72449_c + radius);
        try (JutsuEffectContext.Scope ignored = JutsuEffectContext.enterSphere((ServerWorld)this.field_70170_p,
                KuramaBossAction.CYCLONE_CHARGE.getSourceId(), this, origin, radius)) {
            if (JutsuEffectContext.current().tryAbsorb()) return;
            for (LivingEntity target : MultipartCombatTargets.livingEntities(this.field_70170_p, bounds, KuramaBossEntity::isEligibleTarget)) {
                target.func_213303_ch().func_72441_c(0.0, target.func_213302_cg() * 0.5, 0.0);
                if (MultipartCombatTargets.centerDistanceSquared(target, origin, 0.5) <= radius * radius
                        && JutsuRadialCombat.hasAreaLineOfEffect(this.field_70170_p, origin, target)) {
                    int previousHurtResistantTime = target.field_70172_ad;
                    // Hurt resistance is zeroed so targets just hit by the sweep can still take
                    // the burst; it is put back if the burst did not land.
                    target.field_70172_ad = 0;
                    if (!tryDamageTarget(target, 12.0F, 2, KuramaBossAction.CYCLONE_CHARGE, origin, 1.6)) {
                        target.field_70172_ad = previousHurtResistantTime;
                    }
                }
            }
        }
    }

    /**
     * Tests whether a box touches the ring band [radius − 1.75, radius + 1.75] outside the axis
     * lanes. Each quadrant's part of the box is clipped to the wedge between lanes (slope tan
     * 0.12) and its distance range is compared with the band.
     */
    static boolean ruptureRingIntersects(Vector3d origin, double radius, AxisAlignedBB bounds) {
        if (origin == null || bounds == null || !Double.isFinite(radius) || radius < 0.0
                || bounds.field_72337_e < origin.field_72448_b - 3.0 || bounds.field_72338_b > origin.field_72448_b + 4.0) return false;
        double inner = Math.max(0.0, radius - 1.75);
        double outer = radius + 1.75;
        double slope = Math.tan(0.12);
        for (int signX : new int[] { -1, 1 }) for (int signZ : new int[] { -1, 1 }) {
            double x0 = Math.max(0.0, signX > 0 ? bounds.field_72340_a - origin.field_72450_a : origin.field_72450_a - bounds.field_72336_d);
            double x1 = signX > 0 ? bounds.field_72336_d - origin.field_72450_a : origin.field_72450_a - bounds.field_72340_a;
            double z0 = Math.max(0.0, signZ > 0 ? bounds.field_72339_c - origin.field_72449_c : origin.field_72449_c - bounds.field_72334_f);
            double z1 = signZ > 0 ? bounds.field_72334_f - origin.field_72449_c : origin.field_72449_c - bounds.field_72339_c;
            // Quadrants where the box is absent, or lies wholly outside the outer circle or inside
            // the inner one, are skipped.
            if (x1 < x0 || z1 < z0 || x0 * x0 + z0 * z0 > outer * outer || x1 * x1 + z1 * z1 < inner * inner) continue;
            List<Vector3d> polygon = new ArrayList<>();
            polygon.add(new Vector3d(x0, 0.0, z0)); polygon.add(new Vector3d(x1, 0.0, z0));
            polygon.add(new Vector3d(x1, 0.0, z1)); polygon.add(new Vector3d(x0, 0.0, z1));
            polygon = clipRuptureWedge(clipRuptureWedge(polygon, -slope, 1.0), 1.0, -slope);
            if (polygon.isEmpty()) continue;
            double minimum = Double.POSITIVE_INFINITY;
            double maximum = 0.0;
            // The minimum is the nearest point on each edge to the origin and the maximum the
            // farthest corner; overlap exists when these straddle the band.
            for (int point = 0; point < polygon.size(); point++) {
                Vector3d a = polygon.get(point);
                Vector3d b = polygon.get((point + 1) % polygon.size());
                Vector3d edge = b.func_178788_d(a);
                double t = edge.func_189985_c() < 1.0e-12
                        ? 0.0 : MathHelper.func_151237_a(-a.func_72430_b(edge) / edge.func_189985_c(), 0.0, 1.0);
                minimum = Math.min(minimum, a.func_178787_e(edge.func_186678_a(t)).func_189985_c());
                maximum = Math.max(maximum, a.func_189985_c());
            }
            if (minimum <= outer * outer && maximum >= inner * inner) return true;
        }
        return false;
    }

    /**
     * Clips a polygon to the half-plane a·x + b·z > 0, adding crossing points where an edge
     * changes side, in the manner of Sutherland–Hodgman.
     */
    private static List<Vector3d> clipRuptureWedge(List<Vector3d> polygon, double a, double b) {
        List<Vector3d> result = new ArrayList<>();
        for (int index = 0; index < polygon.size(); index++) {
            Vector3d previous = polygon.get((index + polygon.size() - 1) % polygon.size());
            Vector3d current = polygon.get(index);
            double p = a * previous.field_72450_a + b * previous.field_72449_c;
            double q = a * current.field_72450_a + b * current.field_72449_c;
            boolean previousInside = p > 1.0e-10;
            boolean currentInside = q > 1.0e-10;
            if (previousInside != currentInside) {
                result.add(previous.func_178787_e(current.func_178788_d(previous).func_186678_a(p / (p - q))));
            }
            if (currentInside) {
                result.add(current);
            }
        }
        return result;
    }

    /**
     * Safe lanes run along the four horizontal axes, within 0.12 radians on either side.
     */
    private static boolean isCataclysmSafeLane(double dx, double dz) {
        // Folds the angle into the distance from the nearest axis. Example: dx 1, dz 0.05 is 2.86
        // degrees off the x axis, within 6.88, so the target is in a lane; a 45 degree diagonal is
        // not.
        double degrees = Math.toDegrees(Math.atan2(dz, dx));
        double fromAxis = Math.abs((((degrees + 45.0) % 90.0) + 90.0) % 90.0 - 45.0);
        return fromAxis <= Math.toDegrees(0.12);
    }

    /**
     * Counts a hit only when damage landed. Knockback pushes horizontally away from the origin and
     * upward by min(0.75, 0.18 + 0.22 × knockback); for 1.8 that is 0.576.
     */
    private boolean tryDamageTarget(LivingEntity target, float damage, int maximumHits,
                                    KuramaBossAction action, Vector3d origin, double knockback) {
        if (target == null || action == null) return false;
        // Area-effect actions skip targets the deep forest system currently suppresses for this
        // boss.
        if (this.field_70170_p instanceof ServerWorld && JutsuAreaEffectRegistry.isAreaEffect(action.getSourceId())
                && DeepForestAreaControlSystem.isTargetSuppressed((ServerWorld)this.field_70170_p, target, this)) return false;
        int prior = this.actionHitCounts.containsKey(target.func_110124_au())
                ? this.actionHitCounts.get(target.func_110124_au()) : 0;
        if (!KuramaBossEncounterRules.acceptsCappedHit(prior, maximumHits)) return false;

        DamageSource source = ElementalJutsuDamage.kuramaAttack(action.getSourceId(), this);
        if (!target.func_70097_a(source, KuramaBossTuning.scaleOutgoingDamage(damage))) return false;
        this.actionHitCounts.put(target.func_110124_au(), prior + 1);
        Vector3d away = target.func_213303_ch().func_178788_d(origin);
        // A target exactly at the origin is pushed along the boss's facing instead.
        if (away.func_189985_c() < 1.0e-8) away = yawForward(this.field_70177_z);
        away = new Vector3d(away.field_72450_a, 0.0, away.field_72449_c).func_72432_b();
        target.func_70024_g(
                away.field_72450_a * knockback,
                Math.min(0.75, 0.18 + knockback * 0.22),
                away.field_72449_c * knockback);
        target.field_70133_I = true;
        return true;
    }

    /**
     * True when the deep forest system suppresses this area-effect action at the origin on a
     * server world.
     */
    private boolean isAreaImpactSuppressed(Vector3d origin, KuramaBossAction action) {
        return this.field_70170_p instanceof ServerWorld && action != null
                && JutsuAreaEffectRegistry.isAreaEffect(action.getSourceId())
                && DeepForestAreaControlSystem.isAreaImpactSuppressed((ServerWorld)this.field_70170_p, origin, action.getSourceId(), this);
    }

    private boolean fireEvent(int bit) {
        // Bits 0 to 62 are allowed; returns true only the first time a bit is set during the
        // action.
        if (bit < 0 || bit >= 63) throw new IllegalArgumentException("Kurama action event bit is out of range: " + bit + '.');
        long mask = 1L << bit;
        if ((this.actionEventMask & mask) != 0L) return false;
        this.actionEventMask |= mask; return true;
    }

    private boolean fireEventAtAuthoredTick(int bit, int runtimeElapsed, int authoredEventTick) {
        // An event fires on the first tick at or after its authored tick and never again for the
        // action.
        return KuramaBossTuning.hasReachedAuthoredTick(runtimeElapsed, authoredEventTick) && fireEvent(bit);
    }

    private void spawnShockwave(Vector3d origin, float radius, int duration, int seed) {
        if (this.field_70170_p instanceof ServerWorld)
            KuramaBossVfxEntity.spawn((ServerWorld)this.field_70170_p, 4, origin, origin.func_72441_c(0, 0.1, 0), radius, duration, seed, this);
    }

    /**
     * Fades this boss's effects of one mode over the given ticks.
     */
    private void fadeOwnedMode(int mode, int fadeTicks) {
        if (this.field_70170_p instanceof ServerWorld)
            KuramaBossVfxEntity.fadeOwnedMode((ServerWorld)this.field_70170_p, this, mode, fadeTicks);
    }

    /** Fades the warning effects that belong to the given action. */
    private void removeActionTelegraphs(KuramaBossAction action) {
        // Modes match those spawned in onActionStarted: 8 pounce, 9 skyfall, 1 tailfall, 3
        // cataclysm, 14 roar.
        if (action == KuramaBossAction.POUNCE) {
            fadeOwnedMode(8, 4);
        } else if (action == KuramaBossAction.SKYFALL_CRUSH) {
            fadeOwnedMode(9, 4);
        } else if (action == KuramaBossAction.NINEFOLD_TAILFALL) {
            fadeOwnedMode(1, 4);
        } else if (action == KuramaBossAction.CATACLYSM) {
            fadeOwnedMode(3, 4);
        } else if (action == KuramaBossAction.ROAR) {
            fadeOwnedMode(14, 4);
        }
    }

    private void rebuildTailfallZones() {
        // Recomputed from the current locked point and seed; the list becomes empty if any zone
        // lacks ground.
        this.tailfallZones.clear(); this.tailfallZones.addAll(buildTailfallZones(getLockedTarget(), getVisualSeed()));
    }

    private void restorePendingActionVfx() {
        // Without a full restore pending, only tailfall warnings may still be waiting.
        if (!this.pendingActionVfxRestore) {
            if (this.pendingTailfallWarningRestore) restorePendingTailfallWarnings();
            return;
        }
        if (!(this.field_70170_p instanceof ServerWorld)) {
            this.pendingActionVfxRestore = false;
            this.restoredActionElapsed = 0;
            return;
        }
        KuramaBossAction action = getAction();
        // Re-anchors the start tick to the restored elapsed before respawning warnings, so their
        // remaining lifetimes line up.
        this.field_70180_af.func_187227_b(
                ACTION_START_TICK,
                (int)this.field_70170_p.func_82737_E() - this.restoredActionElapsed);
        // For root-motion actions restored mid-play, the next applyAuthoredRootMotion call is
        // skipped once.
        this.skipRestoredRootMotionTick = this.restoredActionElapsed > 0
                && isServerRootMotionAction(action);
        switch (action) {
            case POUNCE:
                restoreLandingWarning(8, 9.0F,
                        KuramaBossTuning.runtimeTicksForAuthored(35.0), 0);
                break;
            case SKYFALL_CRUSH:
                // A skyfall that already landed has no warning to restore.
                if ((int)this.field_70180_af.func_187225_a(SKYFALL_LANDING_TICK) < 0) {
                    restoreLandingWarning(9, 14.0F,
                            KuramaBossTuning.runtimeTicksForAuthored(90.0), 1);
                }
                break;
            case NINEFOLD_TAILFALL:
                restorePendingTailfallWarnings();
                break;
            case ROAR:
                restoreRoarWarning();
                break;
            case CATACLYSM:
                restoreCataclysmWarnings();
                break;
            case INTRO:
                restoreIntroEmergence();
                break;
            default:
                break;
        }
        this.pendingActionVfxRestore = false;
        this.restoredActionElapsed = 0;
    }

    /**
     * Respawns the intro effect for its remaining time unless the intro finished or a matching
     * owned effect still exists within 192 blocks.
     */
    private void restoreIntroEmergence() {
        if (this.introComplete) return;
        int remaining = KuramaBossAction.INTRO.getRuntimeDurationTicks() - this.restoredActionElapsed;
        if (remaining <= 0) return;
        ServerWorld serverWorld = (ServerWorld)this.field_70170_p;
        List<KuramaBossVfxEntity> existing = serverWorld.func_217357_a(
                KuramaBossVfxEntity.class, func_174813_aQ().func_186662_g(192.0));
        if (hasMatchingOwnedVfx(existing, func_110124_au(), 13, this.actionOrigin, getVisualSeed())) return;
        KuramaBossVfxEntity.spawn(serverWorld, 13, this.actionOrigin,
                this.actionOrigin.func_72441_c(0.0, 9.600000000000001, 0.0), 6.0F,
                remaining, getVisualSeed(), this);
    }

    /**
     * Respawns each cataclysm ring warning whose impact is still ahead and whose event bit is
     * clear, skipping rings that still have a matching effect.
     */
    private void restoreCataclysmWarnings() {
        final int[] ticks = {
                KuramaBossTuning.runtimeTicksForAuthored(64.0),
                KuramaBossTuning.runtimeTicksForAuthored(76.0),
                KuramaBossTuning.runtimeTicksForAuthored(86.0) };
        final float[] radii = { 5.0F, 9.0F, 13.0F };
        ServerWorld serverWorld = (ServerWorld)this.field_70170_p;
        UUID ownerId = func_110124_au();
        List<KuramaBossVfxEntity> existing = serverWorld.func_217357_a(
                KuramaBossVfxEntity.class, func_174813_aQ().func_186662_g(192.0));
        for (int i = 0; i < ticks.length; i++) {
            int remaining = ticks[i] - this.restoredActionElapsed;
            int seed = getVisualSeed() + i * 101;
            if (remaining <= 0 || (this.actionEventMask & (1L << i)) != 0L) continue;
            if (hasMatchingOwnedVfx(existing, ownerId, 3, this.actionOrigin, seed)) continue;
            KuramaBossVfxEntity.spawn(serverWorld, 3, this.actionOrigin,
                    this.actionOrigin.func_72441_c(0, 0.1, 0), radii[i], remaining, seed, this);
        }
    }

    /**
     * Respawns the roar warning for its remaining time if the blast has not fired and no matching
     * effect exists.
     */
    private void restoreRoarWarning() {
        int impactTick = KuramaBossTuning.runtimeTicksForAuthored(54.0);
        int remaining = impactTick - this.restoredActionElapsed;
        if (remaining <= 0 || (this.actionEventMask & 1L) != 0L) return;
        ServerWorld serverWorld = (ServerWorld)this.field_70170_p;
        List<KuramaBossVfxEntity> existing = serverWorld.func_217357_a(
                KuramaBossVfxEntity.class, func_174813_aQ().func_186662_g(192.0));
        if (hasMatchingOwnedVfx(existing, func_110124_au(), 14,
                this.actionOrigin, getVisualSeed())) return;
        KuramaBossVfxEntity.spawn(serverWorld, 14, this.actionOrigin,
                this.actionOrigin.func_72441_c(0, 0.1, 0), 13.0F,
                remaining, getVisualSeed(), this);
    }

    /**
     * Respawns a landing warning at the locked point for the ticks left before its impact, unless
     * its bit is set or a matching effect remains.
     */
    private void restoreLandingWarning(int mode, float radius, int impactTick, int eventBit) {
        int remaining = impactTick - this.restoredActionElapsed;
        if (remaining <= 0 || (this.actionEventMask & (1L << eventBit)) != 0L) return;
        ServerWorld serverWorld = (ServerWorld)this.field_70170_p;
        Vector3d landing = getLockedTarget();
        List<KuramaBossVfxEntity> existing = serverWorld.func_217357_a(
                KuramaBossVfxEntity.class, func_174813_aQ().func_186662_g(192.0));
        if (hasMatchingOwnedVfx(existing, func_110124_au(), mode, landing,
                getVisualSeed())) return;
        KuramaBossVfxEntity.spawn(serverWorld, mode, landing,
                landing.func_72441_c(0, 0.1, 0), radius, remaining,
                getVisualSeed(), this);
    }

    /**
     * Re-spawns the warnings of the tailfall zones whose impact has not happened yet, rebuilding the
     * zones first when they are incomplete.
     */
    private void restorePendingTailfallWarnings() {
        // Gives up if no restore is pending, the world is not a server world, or the action is no
        // longer the tailfall.
        if (!this.pendingTailfallWarningRestore
                || !(this.field_70170_p instanceof ServerWorld)
                || getAction() != KuramaBossAction.NINEFOLD_TAILFALL) {
            this.pendingTailfallWarningRestore = false;
            return;
        }
        // Zones are rebuilt if incomplete, and the restore is dropped if they still cannot all
        // find ground.
        if (this.tailfallZones.size() != TAILFALL_ZONE_COUNT) {
            rebuildTailfallZones();
            if (this.tailfallZones.size() != TAILFALL_ZONE_COUNT) {
                this.pendingTailfallWarningRestore = false;
                return;
            }
        }
        // Re-anchors the clock so the remaining lifetimes below match the restored elapsed.
        this.field_70180_af.func_187227_b(
                ACTION_START_TICK,
                (int)this.field_70170_p.func_82737_E() - this.restoredTailfallElapsed);

        ServerWorld serverWorld = (ServerWorld)this.field_70170_p;
        UUID ownerId = func_110124_au();
        List<KuramaBossVfxEntity> existing = serverWorld.func_217357_a(
                KuramaBossVfxEntity.class, func_174813_aQ().func_186662_g(192.0));
        for (int i = 0; i < TAILFALL_ZONE_COUNT; i++) {
            int impactTick = tailfallImpactTick(i);
            int remaining = impactTick - this.restoredTailfallElapsed;
            long eventBit = 1L << i;
            // Zones already hit or past their tick are skipped, and so are zones whose warning
            // still exists.
            if (remaining <= 0 || (this.actionEventMask & eventBit) != 0L) continue;
            Vector3d zone = this.tailfallZones.get(i);
            int seed = tailfallVisualSeed(getVisualSeed(), i);
            if (hasMatchingTailfallWarning(existing, ownerId, zone, seed)) continue;
            KuramaBossVfxEntity.spawn(
                    serverWorld, 1, zone, zone.func_72441_c(0, 0.1, 0),
                    2.35F, remaining, seed, this);
        }
        this.pendingTailfallWarningRestore = false;
    }

	/**
	 * A warning matches on mode 1, seed, owner and an origin within 0.25 blocks (0.0625 squared).
	 */
	private static boolean hasMatchingTailfallWarning(List<KuramaBossVfxEntity> effects, UUID ownerId, Vector3d zone, int seed) {
		for (KuramaBossVfxEntity effect : effects)
			if (effect.getMode() == 1 && seed == effect.getVisualSeed()
					&& ownerId.equals(effect.getOwnerId()) && effect.getOrigin().func_72436_e(zone) < 0.0625D)
				return true;
		return false;
	}

	/**
	 * Same match as above for any mode.
	 */
	private static boolean hasMatchingOwnedVfx(List<KuramaBossVfxEntity> effects, UUID ownerId, int mode, Vector3d origin,
			int seed) {
		for (KuramaBossVfxEntity effect : effects)
			if (mode == effect.getMode() && seed == effect.getVisualSeed() && ownerId.equals(effect.getOwnerId())
					&& effect.getOrigin().func_72436_e(origin) < 0.0625D)
				return true;
		return false;
	}

	/**
	 * Runtime tick of zone i's impact; zone 0 is authored tick 54 and zone 8 authored tick 70.
	 */
	private static int tailfallImpactTick(int zoneIndex) {
		return KuramaBossTuning.runtimeTicksForAuthored(TAILFALL_FIRST_IMPACT_AUTHORED_TICK + zoneIndex * TAILFALL_IMPACT_INTERVAL_AUTHORED_TICKS);
	}

	/**
	 * Each zone's seed is the action seed plus 31 × the zone index, used by both the warning and
	 * the impact so restores can match them.
	 */
	private static int tailfallVisualSeed(int actionSeed, int zoneIndex) {
		return actionSeed + zoneIndex * 31;
	}

	/**
	 * Places nine zones 40 degrees apart with up to 0.17 radians of jitter, 2.5 to 9 blocks from
	 * the center, from a Random seeded by the visual seed; if any zone lacks valid ground the
	 * whole list is empty.
	 */
	private List<Vector3d> buildTailfallZones(Vector3d center, int seed) {
		List<Vector3d> zones = new ArrayList<>(TAILFALL_ZONE_COUNT);
		Random deterministic = new Random(seed ^ 0x6a09e667f3bcc909L);
		for (int i = 0; i < TAILFALL_ZONE_COUNT; i++) {
			double angle = Math.PI * 2.0D * i / 9.0D
					+ (deterministic.nextDouble() - 0.5D) * 0.34D;
			double distance = 2.5D + deterministic.nextDouble() * 6.5D;
			double x = center.field_72450_a + Math.cos(angle) * distance;
			double z = center.field_72449_c + Math.sin(angle) * distance;
			Double groundY = findValidTelegraphGroundY(x, center.field_72448_b, z);
			if (groundY == null)
				return Collections.emptyList();
			zones.add(new Vector3d(x, groundY.doubleValue(), z));
		}
		return zones;
	}

	/**
	 * Valid ground height, or the preferred height when none is found.
	 */
	private double findTelegraphGroundY(double x, double preferredY, double z) {
		Double groundY = findValidTelegraphGroundY(x, preferredY, z);
		return groundY == null ? preferredY : groundY.doubleValue();
	}

	/**
	 * Scans down from six above to eighteen below the preferred block, within world limits. A spot
	 * needs an empty, fluid-free feet block over a collidable, fluid-free ground block, and
	 * returns y + 0.03. Example: preferred 64 scans 70 down to 46.
	 */
	@Nullable
	private Double findValidTelegraphGroundY(double x, double preferredY, double z) {
		final int blockX = MathHelper.func_76128_c(x);
		final int blockZ = MathHelper.func_76128_c(z);
		int top = Math.min(this.field_70170_p.func_217301_I() - 2, MathHelper.func_76128_c(preferredY) + 6);
		int bottom = Math.max(1, MathHelper.func_76128_c(preferredY) - 18);
		for (int y = top; y >= bottom; y--) {
			BlockPos feet = new BlockPos(blockX, y, blockZ);
			BlockPos ground = feet.func_177977_b();
			if (!this.field_70170_p.func_175667_e(feet) || !this.field_70170_p.func_175667_e(ground))
				continue;
			if (this.field_70170_p.func_180495_p(feet).func_196952_d(this.field_70170_p, feet).func_197766_b()
					&& this.field_70170_p.func_180495_p(feet).func_204520_s().func_206888_e()
					&& !this.field_70170_p.func_180495_p(ground).func_196952_d(this.field_70170_p, ground).func_197766_b()
					&& this.field_70170_p.func_180495_p(ground).func_204520_s().func_206888_e())
				return y + 0.03D;
		}
		return null;
	}

	private void applyAuthoredRootMotion(KuramaBossAction action, int runtimeElapsed) {
		// Root motion applies only to root-motion actions after tick 0 and stops for good once
		// clipping stopped it.
		if (!isServerRootMotionAction(action) || runtimeElapsed <= 0 || this.rootMotionStopped)
			return;
		if (this.skipRestoredRootMotionTick) {
			this.skipRestoredRootMotionTick = false;
			return;
		}
		double authoredElapsed = KuramaBossTuning.authoredTicks(runtimeElapsed);
		// Leaps and the cyclone move toward an absolute point on their path from actionOrigin each
		// tick, so small clipping errors do not accumulate; their windows run slightly past the
		// authored end (36.3, 91.3, 51.3).
		if (action == KuramaBossAction.POUNCE) {
			if (authoredElapsed <= 36.3D) {
				Vector3d desired = pounceWarpPosition(this.actionOrigin, getLockedTarget(), authoredElapsed);
				applyCollisionClippedRootDelta(action, desired.func_178788_d(func_213303_ch()));
				func_213317_d(Vector3d.field_186680_a);
			}
			return;
		}
		if (action == KuramaBossAction.SKYFALL_CRUSH) {
			if (authoredElapsed <= 91.3D
					&& this.field_70180_af.func_187225_a(SKYFALL_LANDING_TICK).intValue() < 0) {
				Vector3d desired = skyfallWarpPosition(this.actionOrigin, getLockedTarget(), authoredElapsed);
				applyCollisionClippedRootDelta(action, desired.func_178788_d(func_213303_ch()));
				func_213317_d(Vector3d.field_186680_a);
			}
			return;
		}
		if (action == KuramaBossAction.CYCLONE_CHARGE) {
			if (authoredElapsed < 10.0D
					|| authoredElapsed > 51.3D)
				return;
			double direction = cycloneDirection(getVisualSeed());
			Vector3d desired = cycloneArcPosition(this.actionOrigin, getLockedTarget(), authoredElapsed, direction);
			applyCollisionClippedRootDelta(action, desired.func_178788_d(func_213303_ch()));
			return;
		}
		// Other actions apply the rig's per-tick root delta, rotated by the locked facing,
		// provided the encounter rules accept the delta as usable.
		double currentSeconds = authoredElapsed / 20.0D;
		double previousSeconds = KuramaBossTuning.authoredTicks(runtimeElapsed - 1) / 20.0D;
		Vector3d current = sampleActionRootDisplacement(currentSeconds);
		Vector3d previous = sampleActionRootDisplacement(previousSeconds);
		Vector3d localDelta = projectServerConsumedRoot(action,
				KuramaBossTuning.scaleModelVector(current.func_178788_d(previous)));
		if (!KuramaBossEncounterRules.isUsableRootDelta(localDelta.field_72450_a, localDelta.field_72448_b, localDelta.field_72449_c))
			return;
		applyCollisionClippedRootDelta(action, modelVectorToWorld(localDelta, this.getLockedFacing()));
	}

	/**
	 * Moves by the requested delta and measures the share actually made along it horizontally.
	 * Example: asking (1, 0, 0) and moving (0.3, 0, 0) is 0.3, below 0.45, so it counts as
	 * clipped; three clipped ticks in a row stop root motion and end the action.
	 */
	private void applyCollisionClippedRootDelta(KuramaBossAction action, Vector3d requestedWorldDelta) {
		if (requestedWorldDelta == null || requestedWorldDelta.func_189985_c() < 1.0E-10D)
			return;
		Vector3d before = func_213303_ch();
		func_213315_a(MoverType.SELF, requestedWorldDelta);
		Vector3d actual = func_213303_ch().func_178788_d(before);
		double requestedHorizontal = requestedWorldDelta.field_72450_a * requestedWorldDelta.field_72450_a
				+ requestedWorldDelta.field_72449_c * requestedWorldDelta.field_72449_c;
		double progress = requestedHorizontal <= 1.0E-8D ? 1.0D
				: (actual.field_72450_a * requestedWorldDelta.field_72450_a
						+ actual.field_72449_c * requestedWorldDelta.field_72449_c) / requestedHorizontal;
		if (requestedHorizontal > 1.0E-6D && progress < 0.45D)
			this.rootClipTicks++;
		else
			this.rootClipTicks = Math.max(0, this.rootClipTicks - 1);
		if (this.rootClipTicks < 3)
			return;
		this.rootMotionStopped = true;
		func_213317_d(Vector3d.field_186680_a);
		releaseGrabbedTarget();
		finishAction();
	}

	/**
	 * The six actions whose movement the server drives from root motion; all others stay in place.
	 */
	private static boolean isServerRootMotionAction(KuramaBossAction action) {
		return action == KuramaBossAction.CLAW_SWEEP || action == KuramaBossAction.RENDING_BITE
				|| action == KuramaBossAction.POUNCE || action == KuramaBossAction.CYCLONE_CHARGE
				|| action == KuramaBossAction.PREDATORS_JUDGMENT || action == KuramaBossAction.SKYFALL_CRUSH;
	}

	/**
	 * Claw, bite, cyclone and judgment keep the authored root unchanged except for vertical
	 * motion.
	 */
	private static Vector3d projectServerConsumedRoot(KuramaBossAction action, Vector3d authored) {
		if (authored == null)
			return Vector3d.field_186680_a;
		if (action != KuramaBossAction.CLAW_SWEEP && action != KuramaBossAction.RENDING_BITE
				&& action != KuramaBossAction.CYCLONE_CHARGE && action != KuramaBossAction.PREDATORS_JUDGMENT)
			return authored;
		// These actions consume only the horizontal root component; elevation stays in the model pose.
		return new Vector3d(authored.field_72450_a, 0.0D, authored.field_72449_c);
	}

	/**
	 * Samples the current action's clip root. Skyfall chains cloudjump for 30 authored ticks, then
	 * cloudjumpfallstart from cloudjump's 1.5 second end, holding the fallstart end after 60
	 * ticks.
	 */
	private Vector3d sampleActionRootDisplacement(double seconds) {
		KuramaRigSampler rig = getRigSampler();
		if (rig == null)
			return Vector3d.field_186680_a;
		try {
			if (getAction() != KuramaBossAction.SKYFALL_CRUSH)
				return rig.getRootDisplacement(getAction().getClipName(), seconds, false);
			double ticks = seconds * 20.0D;
			if (ticks <= 30.0D)
				return rig.getRootDisplacement("cloudjump", seconds, false);
			Vector3d takeoff = rig.getRootDisplacement("cloudjump", 1.5D, false);
			if (ticks <= 60.0D)
				return takeoff.func_178787_e(rig.getRootDisplacement("cloudjumpfallstart", seconds - 1.5D, false));
			return takeoff.func_178787_e(rig.getRootDisplacement("cloudjumpfallstart", 1.5D, false));
		} catch (RuntimeException ignored) {
			return Vector3d.field_186680_a;
		}
	}

	@Nullable
	private KuramaRigSampler getRigSampler() {
		// The bundled rig is tried once per entity; failure is remembered as null and not retried.
		if (!this.rigLoadAttempted) {
			this.rigLoadAttempted = true;
			try {
				this.rigSampler = KuramaRigSampler.getBundled();
			} catch (RuntimeException ignored) {
				this.rigSampler = null;
			}
		}
		return this.rigSampler;
	}

	@Nullable
	private Vector3d sampleModelSocket(String nodeName, float partialTicks) {
		KuramaRigSampler rig = getRigSampler();
		if (rig == null)
			return null;
		try {
			return rig.sample(getAnimationClipName(), getAnimationTimeSeconds(partialTicks), getAction().isLooping())
					.getWorldPosition(nodeName);
		} catch (RuntimeException ignored) {
			return null;
		}
	}

	/**
	 * Falls back to the mouth point when the node cannot be sampled.
	 */
	private Vector3d getSocketWorld(String nodeName, float partialTicks) {
		Vector3d model = sampleModelSocket(nodeName, partialTicks);
		return model == null ? getMouthSocketWorld(partialTicks) : animatedModelToWorld(model, partialTicks);
	}

	/**
	 * Shifts the model point by a fixed offset, scales it and rotates it by the current yaw around
	 * the entity position, with no root-motion correction.
	 */
	private Vector3d modelToWorld(Vector3d modelPosition) {
		modelPosition = modelPosition.func_72441_c(0.02474625D, -0.025566875D, -1.660475625D);
		return func_213303_ch().func_178787_e(modelVectorToWorld(KuramaBossTuning.scaleModelVector(modelPosition), this.field_70177_z));
	}

	/**
	 * Like modelToWorld, but subtracts the root motion already applied to the entity position so
	 * the socket is not moved twice.
	 */
	private Vector3d animatedModelToWorld(Vector3d modelPosition, float partialTicks) {
		modelPosition = modelPosition.func_72441_c(0.02474625D, -0.025566875D, -1.660475625D);
		Vector3d local = KuramaBossTuning.scaleModelVector(modelPosition)
				.func_178788_d(getConsumedRootMotion(partialTicks));
		return func_213303_ch().func_178787_e(modelVectorToWorld(local, this.field_70177_z));
	}

	/**
	 * Rotates a model vector by 180 − yaw around the vertical axis. Example: yaw 0 turns (x, y, z)
	 * into (−x, y, −z); yaw 90 gives (z, y, −x).
	 */
	private static Vector3d modelVectorToWorld(Vector3d local, float entityYaw) {
		double radians = Math.toRadians(180.0D - entityYaw);
		double cosine = Math.cos(radians);
		double sine = Math.sin(radians);
		return new Vector3d(local.field_72450_a * cosine + local.field_72449_c * sine, local.field_72448_b,
				-local.field_72450_a * sine + local.field_72449_c * cosine);
	}

	/**
	 * Unit horizontal vector for a yaw. Example: yaw 0 gives (0, 0, 1) and yaw 90 gives (−1, 0,
	 * 0).
	 */
	private static Vector3d yawForward(float yaw) {
		double radians = Math.toRadians(yaw);
		return new Vector3d(-Math.sin(radians), 0.0D, Math.cos(radians));
	}

	/**
	 * Unit horizontal direction from origin to target, or the fallback when they are within 1e-4
	 * horizontally.
	 */
	private static Vector3d horizontalDirection(Vector3d origin, Vector3d target, Vector3d fallback) {
		Vector3d horizontal = new Vector3d(target.field_72450_a - origin.field_72450_a, 0.0D,
				target.field_72449_c - origin.field_72449_c);
		return horizontal.func_189985_c() < 1.0E-8D ? fallback : horizontal.func_72432_b();
	}

	/**
	 * Places the head and limb parts on their rig sockets (or fixed fallback offsets), then sorts
	 * the nine tail tips along the boss's right axis and centers one fan part on each group of
	 * three.
	 */
	private void updatePartPositions() {
		positionPart(this.headPart, "head", new Vector3d(0.0D, 2.8D, -3.2D));
		positionPart(this.leftForelimbPart, "leftfingers", new Vector3d(1.7D, 0.9D, -1.8D));
		positionPart(this.rightForelimbPart, "rightfingers", new Vector3d(-1.7D, 0.9D, -1.8D));
		positionPart(this.leftHindlimbPart, "leftankle", new Vector3d(1.7D, 0.8D, 1.5D));
		positionPart(this.rightHindlimbPart, "rightankle", new Vector3d(-1.7D, 0.8D, 1.5D));
		List<Vector3d> tails = new ArrayList<>(9);
		for (int index = 2; index <= 10; index++) {
			Vector3d model = sampleModelSocket("taildown" + index, 0.0F);
			tails.add(model == null ? modelToWorld(new Vector3d((index - 6) * 0.45D, 2.1D, 4.2D))
					: animatedModelToWorld(model, 0.0F));
		}
		Vector3d right = modelVectorToWorld(new Vector3d(1.0D, 0.0D, 0.0D), this.field_70177_z);
		final Vector3d center = func_213303_ch();
		Collections.sort(tails, new Comparator<Vector3d>() {
			@Override
			public int compare(Vector3d first, Vector3d second) {
				return Double.compare(first.func_178788_d(center).func_72430_b(right),
						second.func_178788_d(center).func_72430_b(right));
			}
		});
		setPartPosition(this.leftTailFanPart, average(tails, 0, 3));
		setPartPosition(this.centerTailFanPart, average(tails, 3, 6));
		setPartPosition(this.rightTailFanPart, average(tails, 6, 9));
	}

	private void positionPart(KuramaBossPartEntity part, String node, Vector3d fallbackModel) {
		Vector3d model = sampleModelSocket(node, 0.0F);
		setPartPosition(part, model == null ? modelToWorld(fallbackModel) : animatedModelToWorld(model, 0.0F));
	}

	/**
	 * Centers the part vertically on the point by lowering it half its height.
	 */
	private void setPartPosition(KuramaBossPartEntity part, Vector3d position) {
		part.func_70107_b(position.field_72450_a, position.field_72448_b - part.func_213302_cg() * 0.5D, position.field_72449_c);
	}

	/**
	 * Mean of points from start up to end, with a divisor of at least 1 so an empty range gives
	 * zero.
	 */
	private static Vector3d average(List<Vector3d> points, int start, int end) {
		Vector3d sum = Vector3d.field_186680_a;
		for (int index = start; index < end; index++)
			sum = sum.func_178787_e(points.get(index));
		return sum.func_186678_a(1.0D / Math.max(1, end - start));
	}

	/**
	 * Removes this boss's bombs and effect entities within 192 blocks, guarded so removal that
	 * calls back in does not loop.
	 */
	private void removeOwnedEffects() {
		if (this.field_70170_p.field_72995_K || this.cleanupInProgress)
			return;
		this.cleanupInProgress = true;
		try {
			AxisAlignedBB bounds = func_174813_aQ().func_186662_g(192.0D);
			List<Entity> owned = this.field_70170_p.func_175647_a(Entity.class, bounds,
					entity -> entity != this && isOwnedEffectTarget(entity));
			for (Entity entity : owned)
				entity.func_70106_y();
		} finally {
			this.cleanupInProgress = false;
		}
	}

	@Override
	public void func_70645_a(DamageSource cause) {
		// A death that only crossed a phase boundary is vetoed first, and a second call while
		// already dying or a corpse does nothing.
		if (tryPreventPrematureDeath(cause))
			return;
		if (getAction() == KuramaBossAction.DYING || getAction() == KuramaBossAction.CORPSE)
			return;
		ServerPlayerEntity killer = null;
		// Death from DamageSource.field_76380_i is an administrative end with no reward; any other
		// death needs a reward-eligible killer, otherwise the boss is held at 1 health and
		// survives.
		boolean forcedNoRewardTerminal = cause == DamageSource.field_76380_i;
		this.administrativeTerminal = forcedNoRewardTerminal;
		if (!this.field_70170_p.field_72995_K && this.field_70170_p instanceof ServerWorld) {
			killer = EnhancedClanBossSystem.resolveContributionPlayer(cause, this, (ServerWorld) this.field_70170_p);
			if (!forcedNoRewardTerminal && !this.isRewardEligible(killer)) {
				func_70606_j(1.0F);
				bossInfo.func_186735_a(MathHelper.func_76131_a(func_110143_aJ() / Math.max(1.0F, func_110138_aP()),
						0.0F, 1.0F));
				return;
			}
		}
		super.func_70645_a(cause);
		// If the inherited death did not set field_70729_aU, a zero-health boss is restored to 1
		// health and nothing more happens.
		if (!this.field_70729_aU) {
			if (func_110143_aJ() <= 0.0F) {
				func_70606_j(1.0F);
				bossInfo.func_186735_a(MathHelper.func_76131_a(func_110143_aJ() / Math.max(1.0F, func_110138_aP()),
						0.0F, 1.0F));
			}
			return;
		}
		// The ledger freezes with the killer and participants at this game tick; without a killer
		// it freezes with no participants.
		if (!this.field_70170_p.field_72995_K)
			this.rewardState.freeze(killer == null ? null : killer.func_110124_au(),
					killer == null ? Collections.emptyList() : this.collectRewardEligiblePlayers(),
					this.field_70170_p.func_82737_E());
		// The epoch is bumped and all combat state and owned effects are cleared before the boss
		// switches to DYING with a fresh clock.
		this.encounterEpoch = this.encounterEpoch == Integer.MAX_VALUE ? 1 : this.encounterEpoch + 1;
		this.pendingPhase = 0;
		this.releaseGrabbedTarget();
		this.clearCombatCommitment();
		this.actionEventMask = 0L;
		this.removeOwnedEffects();
		func_70661_as().func_75499_g();
		this.field_70180_af.func_187227_b(ACTION_ID, KuramaBossAction.DYING.getId());
		this.field_70180_af.func_187227_b(ACTION_START_TICK, (int) this.field_70170_p.func_82737_E());
		this.resetProcessedActionClock();
		bossInfo.func_186735_a(0.0F);
		// A frozen ledger notifies the world boss system and tries settlement at once.
		if (!this.field_70170_p.field_72995_K && this.rewardState.isFrozen()) {
			KuramaWorldBossSystem.onManagedBossStateChanged(this);
			this.attemptRewardSettlement(true);
		}
	}

protected void func_70609_aI() {
 // A suspended world boss freezes its death sequence: no counter increase, settlement or removal.
 if (!field_70170_p.field_72995_K && isWorldBossLifecycleSuspended()) {
 func_213317_d(Vector3d.field_186680_a);
 updatePartPositions();
 bossInfo.func_186758_d(false);
 return;
 }
 // The death counter advances first, then settlement is retried at its 20 tick spacing.
 ++field_70725_aQ;
 if (!field_70170_p.field_72995_K) {
 attemptRewardSettlement(false);
 }
 func_213317_d(Vector3d.field_186680_a);
 updatePartPositions();

 // At the collapse tick the boss switches to CORPSE with a fresh clock and plays a shake and
 // sounds.
 if (field_70725_aQ == DEATH_COLLAPSE_RUNTIME_TICK) {
 field_70180_af.func_187227_b(ACTION_ID, KuramaBossAction.CORPSE.getId());
 field_70180_af.func_187227_b(ACTION_START_TICK,
 (int) field_70170_p.func_82737_E());
 resetProcessedActionClock();
 if (!field_70170_p.field_72995_K && field_70170_p instanceof ServerWorld) {
 Vector3d collapse = func_213303_ch().func_72441_c(0.0D, 1.0D, 0.0D);
 LavaJutsuImpactNetwork.sendImpactShake(
 field_70170_p, collapse, 32.0D, 0.35F, 8,
 getVisualSeed() ^ 0x434F5250);
 field_70170_p.func_184148_a(null, collapse.field_72450_a,
 collapse.field_72448_b, collapse.field_72449_c,
 SoundEvents.field_187539_bB, SoundCategory.HOSTILE,
 1.4F, 0.48F);
 field_70170_p.func_184148_a(null, collapse.field_72450_a,
 collapse.field_72448_b, collapse.field_72449_c,
 SoundEvents.field_187525_aO, SoundCategory.HOSTILE,
 0.85F, 0.42F);
 }
 }
 // The dissolve spawns at its tick or once after a load that landed inside the dissolve window.
 if (field_70725_aQ == DEATH_DISSOLVE_RUNTIME_TICK
 || pendingDeathDissolveRestore) {
 if (!field_70170_p.field_72995_K
 && field_70170_p instanceof ServerWorld) {
 // Lifetime is shortened by the ticks already past the dissolve point, never below 1. Example: 10
 // ticks late gives 35.
 int dissolveElapsed =
 Math.max(0, field_70725_aQ - DEATH_DISSOLVE_RUNTIME_TICK);
 spawnDeathDissolve(Math.max(1, 45 - dissolveElapsed));
 }
 pendingDeathDissolveRestore = false;
 }
 if (field_70725_aQ >= DEATH_REMOVE_RUNTIME_TICK) {
 // Hold the corpse until the rewards are settled.
 if (!field_70180_af.func_187225_a(REWARD_SETTLED)) {
 field_70725_aQ = DEATH_REMOVE_RUNTIME_TICK - 1;
 return;
 }
 removeOwnedEffects();
 bossInfo.func_186758_d(false);
 func_70106_y();
 }
 }

 /**
  * Settles the frozen ledger once. An existing terminal record marks it settled, a killer with
  * damage settles payouts, and anything else cancels; retries are spaced 20 ticks apart unless
  * immediate.
  */
 private void attemptRewardSettlement(boolean immediate) {
 if (field_70170_p.field_72995_K
 || !(field_70170_p instanceof ServerWorld)
 || !rewardState.isFrozen()
 || rewardState.isSettled()) {
 return;
 }
 long now = field_70170_p.func_82737_E();
 if (!immediate && lastRewardSettlementAttemptTick != Long.MIN_VALUE
 && now - lastRewardSettlementAttemptTick < 20L) {
 return;
 }
 lastRewardSettlementAttemptTick = now;
 ServerWorld serverWorld = (ServerWorld) field_70170_p;
 try {
 EconomyLedger.PersistentBossTerminalSnapshot terminal =
 BossDropEconomyService.getPersistentBossRewardTerminal(
 serverWorld.func_73046_m(),
 rewardState.getEncounterId(), rewardSiteId());
 if (terminal != null) {
 markRewardSettled();
 return;
 }
 UUID killerId = rewardState.getFinalKillerId();
 if (killerId != null && rewardState.getTotalDamageUnits() > 0L) {
 List<EconomyLedger.PersistentBossParticipantRow> participants =
 new ArrayList<>();
 for (Map.Entry<UUID, Long> entry :
 rewardState.getFrozenParticipants().entrySet()) {
 participants.add(new EconomyLedger.PersistentBossParticipantRow(
 entry.getKey(), entry.getValue()));
 }
 terminal = BossDropEconomyService.settlePersistentBossRewards(
 serverWorld.func_73046_m(),
 rewardState.getEncounterId(), rewardSiteId(), killerId,
 rewardState.getTotalDamageUnits(), participants,
 rewardState.getLethalGameTick());
 } else {
 terminal = BossDropEconomyService.cancelPersistentBossRewardTerminal(
 serverWorld.func_73046_m(),
 rewardState.getEncounterId(), rewardSiteId(), null,
 rewardState.getLethalGameTick());
 }
 if (terminal != null) markRewardSettled();
 } catch (EconomyLedger.EconomyException exception) {
 // Storage failures and read-only states are treated as transient and retried later; any other
 // error cancels the reward.
 if (!isTransientRewardSettlementFailure(exception)) {
 cancelRewardAfterDeterministicFailure(serverWorld);
 }
 } catch (RuntimeException deterministicFailure) {
 cancelRewardAfterDeterministicFailure(serverWorld);
 }
 }

 /**
  * Cancels the encounter unless a terminal record already exists; if even that fails, settlement
  * stays open for the next retry.
  */
 private void cancelRewardAfterDeterministicFailure(ServerWorld world) {
 try {
 EconomyLedger.PersistentBossTerminalSnapshot terminal =
 BossDropEconomyService.getPersistentBossRewardTerminal(
 world.func_73046_m(), rewardState.getEncounterId(),
 rewardSiteId());
 if (terminal == null) {
 terminal = BossDropEconomyService.cancelPersistentBossRewardTerminal(
 world.func_73046_m(), rewardState.getEncounterId(),
 rewardSiteId(), null, rewardState.getLethalGameTick());
 }
 if (terminal != null) {
 markRewardSettled();
 }
 } catch (EconomyLedger.EconomyException ignored) {
 // Left unsettled; the boss stays alive and settlement is retried later.
 } catch (RuntimeException ignored) {
 // Same as above for unexpected failures.
 }
 }

 /**
  * Marks the ledger and the synchronized flag settled and tells the world boss system the lethal
  * tick.
  */
 private void markRewardSettled() {
 rewardState.markSettled();
 field_70180_af.func_187227_b(REWARD_SETTLED, true);
 KuramaWorldBossSystem.onRewardSettlementComplete(
 this, rewardState.getLethalGameTick());
 }

 /**
  * STORAGE_FAILURE and READ_ONLY are the only codes treated as transient.
  */
 private static boolean isTransientRewardSettlementFailure(
 EconomyLedger.EconomyException exception) {
 return exception != null && (
 exception.getCode() == EconomyLedger.ErrorCode.STORAGE_FAILURE
 || exception.getCode() == EconomyLedger.ErrorCode.READ_ONLY);
 }

 /**
  * Spawns the dissolve effect two blocks above the position with no owner, so owned-effect removal
  * leaves it alone.
  */
 private void spawnDeathDissolve(int duration) {
 Vector3d origin = func_213303_ch().func_72441_c(0.0D, 2.0D, 0.0D);
 KuramaBossVfxEntity.spawn((ServerWorld) field_70170_p, 5,
 origin, origin.func_72441_c(0.0D, 6.0D, 0.0D), 10.5F, duration,
 getVisualSeed(), null);
 }

protected boolean func_225511_J_() {
 // True only when neither world boss key is present in persistent data.
 return !getPersistentData().func_74764_b("iceeramen_kurama_world_boss")
 && !getPersistentData().func_74764_b(
 "iceeramen_kurama_world_boss_generation");
 }

 @Override
public void func_213281_b(CompoundNBT compound) {
 // A live boss reconciles its targets before saving so departed entities are not written out.
 if (!field_70170_p.field_72995_K
 && !rewardState.isFrozen() && !administrativeTerminal
 && getAction() != KuramaBossAction.DYING
 && getAction() != KuramaBossAction.CORPSE) {
 reconcileCombatTargets();
 }
 super.func_213281_b(compound);
 compound.func_74768_a("KuramaVersion", NBT_VERSION);
 compound.func_74757_a("ManagedPersistenceCoherent",
 managedPersistenceStateCoherent);
 compound.func_74768_a("Phase", getPhase());
 compound.func_74768_a("PhasePlayers", phasePlayerCount);
 compound.func_74768_a("Action", getActionId());
 // The frozen elapsed, or else the latest processed elapsed consistent with the mask, is saved, so
 // events are never recorded ahead of the clock.
 int persistedActionElapsed = suspendedActionElapsed >= 0
 ? suspendedActionElapsed : processedActionElapsedForPersistence();
 compound.func_74768_a("ActionElapsed", persistedActionElapsed);
 // The frozen value is also written under its own key while suspended, so loading knows the clock
 // was stopped.
 if (isWorldBossLifecycleSuspended() || suspendedActionElapsed >= 0) {
 compound.func_74768_a("SuspendedActionElapsed",
 persistedActionElapsed);
 }
 compound.func_74768_a("VisualSeed", getVisualSeed());
 compound.func_74772_a("ActionEventMask", actionEventMask);
 compound.func_74768_a("PendingPhase", pendingPhase);
 compound.func_74768_a("Recovery", recoveryTicks);
 compound.func_74768_a("NoTargetTicks", noTargetTicks);
 compound.func_74768_a("EncounterEpoch", encounterEpoch);
 compound.func_74757_a("AdministrativeTerminal", administrativeTerminal);
 compound.func_74757_a("IntroComplete", introComplete);
 compound.func_74757_a("Returning", returningToAnchor);
 compound.func_74757_a("DormantWaiting", dormantWaiting);
 writeRewardState(compound);
 compound.func_74768_a("ReturnTicks", returnTicks);
 compound.func_74768_a("NullPathTicks", nullPathTicks);
 compound.func_74768_a("NoPathTicks", noPathTicks);
 compound.func_74768_a("NoProgressTicks", noProgressTicks);
 compound.func_74768_a("MeleePressureTicks", meleePressureTicks);
 compound.func_74768_a("TargetPressureTicks", targetPressureTicks);
 compound.func_74768_a("ActionsOnPressureTarget", actionsOnPressureTarget);
 compound.func_74768_a("FacingReadyTicks", facingReadyTicks);
 compound.func_74768_a("ActionSetupTicks", actionSetupTicks);
 compound.func_74768_a("CombatActivityTicks", combatActivityTicks);
 compound.func_74768_a("RootClipTicks", rootClipTicks);
 compound.func_74757_a("RootMotionStopped", rootMotionStopped);
 compound.func_74768_a("PlannedAction", plannedActionId);
 compound.func_74768_a("PlannedVisualSeed", plannedVisualSeed);
 putVector(compound, "Anchor", anchor);
 putVector(compound, "ActionOrigin", actionOrigin);
 putVector(compound, "PlannedEndpoint", plannedEndpoint);
 putVector(compound, "LastRepathTarget", lastRepathTarget);
 if (committedTargetUuid != null) {
 compound.func_186854_a("CommittedTarget", committedTargetUuid);
 }
 if (pressureTargetUuid != null) {
 compound.func_186854_a("PressureTarget", pressureTargetUuid);
 }
 // Benching is saved as ticks remaining, not an absolute tick, so it survives changes in game
 // time.
 if (temporarilyUnreachableTargetUuid != null) {
 compound.func_186854_a("UnreachableTarget",
 temporarilyUnreachableTargetUuid);
 compound.func_74772_a("UnreachableRemaining",
 Math.max(0L, unreachableTargetUntilTick
 - field_70170_p.func_82737_E()));
 }
 compound.func_74776_a("LockedYaw", getLockedFacing());
 putVector(compound, "Locked", getLockedTarget());
 compound.func_74768_a("PreviousAction", previousCombatAction);
 compound.func_74768_a("SecondPreviousAction",
 secondPreviousCombatAction);
 compound.func_74768_a("SkyfallLanding",
 field_70180_af.func_187225_a(SKYFALL_LANDING_TICK));
 /* Persist only still-positive cooldowns. */
 CompoundNBT cooldownTag = new CompoundNBT();
 // Only positive cooldowns are saved, keyed by the action's enum name.
 for (Map.Entry<KuramaBossAction, Integer> entry : cooldowns.entrySet()) {
 if (entry.getValue() != null && entry.getValue() > 0) {
 cooldownTag.func_74768_a(entry.getKey().name(), entry.getValue());
 }
 }
 compound.func_218657_a("Cooldowns", cooldownTag);
 /* Persist the per-target hit counts of the current action. */
 ListNBT hits = new ListNBT();
 for (Map.Entry<UUID, Integer> entry : actionHitCounts.entrySet()) {
 CompoundNBT hit = new CompoundNBT();
 hit.func_186854_a("Target", entry.getKey());
 hit.func_74768_a("Count", entry.getValue());
 hits.add(hit);
 }
 compound.func_218657_a("ActionHits", hits);
 // The held target's UUID is saved; a grab still waiting to resolve saves its pending UUID
 // instead.
 LivingEntity grabbed = getGrabbedTarget();
 if (grabbed != null) {
 compound.func_186854_a("Grabbed", grabbed.func_110124_au());
 } else if (pendingGrabUuid != null) {
 compound.func_186854_a("Grabbed", pendingGrabUuid);
 }
 }

 /**
  * Saves the ledger under KuramaReward: encounter id, totals, flags, lethal tick, optional killer
  * and two row lists.
  */
 private void writeRewardState(CompoundNBT root) {
 CompoundNBT reward = new CompoundNBT();
 reward.func_186854_a("Encounter", rewardState.getEncounterId());
 reward.func_74772_a("TotalDamageUnits", rewardState.getTotalDamageUnits());
 reward.func_74757_a("Frozen", rewardState.isFrozen());
 reward.func_74757_a("Settled", rewardState.isSettled());
 reward.func_74772_a("LethalGameTick", rewardState.getLethalGameTick());
 if (rewardState.getFinalKillerId() != null)
 reward.func_186854_a("FinalKiller", rewardState.getFinalKillerId());
 reward.func_218657_a("Contributions",
 writeRewardRows(rewardState.getContributionDamage()));
 reward.func_218657_a("Participants",
 writeRewardRows(rewardState.getFrozenParticipants()));
 root.func_218657_a("KuramaReward", reward);
 }

 /**
  * One compound per entry with Player and DamageUnits.
  */
 private static ListNBT writeRewardRows(Map<UUID, Long> values) {
 ListNBT rows = new ListNBT();
 for (Map.Entry<UUID, Long> entry : values.entrySet()) {
 CompoundNBT row = new CompoundNBT();
 row.func_186854_a("Player", entry.getKey());
 row.func_74772_a("DamageUnits", entry.getValue());
 rows.add(row);
 }
 return rows;
 }

 private void readRewardState(CompoundNBT root) {
 pendingRewardStateReset = false;
 // An absent or malformed reward compound does not stop loading; the ledger is reset instead.
 if (!root.func_150297_b("KuramaReward", 10)) {
 /* A missing or unreadable reward tag never stops the boss from
  loading; the reward state is reset instead. */
 recoverUnreadableRewardState(root);
 return;
 }
 try {
 CompoundNBT reward = root.func_74775_l("KuramaReward");
 if (!reward.func_186855_b("Encounter")) {
 throw new IllegalArgumentException("Missing Kurama reward encounter UUID.");
 }
 // Rows are read with limits of 64 contributors and 5 participants; a killer is restored only when
 // the ledger was frozen.
 Map<UUID, Long> contributions =
 readRewardRows(reward.func_150295_c("Contributions", 10), 64);
 Map<UUID, Long> participants =
 readRewardRows(reward.func_150295_c("Participants", 10), 5);
 boolean frozen = reward.func_74767_n("Frozen");
 rewardState.restore(reward.func_186857_a("Encounter"),
 reward.func_74763_f("TotalDamageUnits"), contributions, frozen,
 frozen && reward.func_186855_b("FinalKiller")
 ? reward.func_186857_a("FinalKiller") : null,
 reward.func_74763_f("LethalGameTick"), participants,
 reward.func_74767_n("Settled"));
 lastRewardSettlementAttemptTick = Long.MIN_VALUE;
 field_70180_af.func_187227_b(REWARD_SETTLED, rewardState.isSettled());
 } catch (RuntimeException invalidRewardState) {
 recoverUnreadableRewardState(root);
 }
 }

 /**
  * Keeps the saved encounter id when readable, else draws a random one, and clears settlement.
  */
 private void recoverUnreadableRewardState(CompoundNBT root) {
 UUID encounterId = null;
 if (root != null && root.func_150297_b("KuramaReward", 10)) {
 CompoundNBT reward = root.func_74775_l("KuramaReward");
 if (reward.func_186855_b("Encounter")) {
 encounterId = reward.func_186857_a("Encounter");
 }
 }
 rewardState.reset(encounterId == null ? UUID.randomUUID() : encounterId);
 lastRewardSettlementAttemptTick = Long.MIN_VALUE;
 field_70180_af.func_187227_b(REWARD_SETTLED, false);
 /* An already dying boss freezes without a killer so the reward is
  cancelled; otherwise the reset is deferred. */
 if (field_70725_aQ > 0) {
 rewardState.freeze(null, Collections.emptyList(),
  field_70170_p.func_82737_E());
 } else {
 pendingRewardStateReset = true;
 }
 }

 /**
  * Each row needs a Player UUID and positive units; too many rows or a duplicate UUID throws,
  * which callers treat as invalid data.
  */
 private static Map<UUID, Long> readRewardRows(ListNBT rows,
 int maximumRows) {
 if (rows.size() > maximumRows) {
 throw new IllegalArgumentException(
 "Too many persisted Kurama reward rows.");
 }
 Map<UUID, Long> result = new LinkedHashMap<>();
 for (int index = 0; index < rows.size(); ++index) {
 CompoundNBT row = rows.func_150305_b(index);
 if (!row.func_186855_b("Player")
 || row.func_74763_f("DamageUnits") <= 0L) {
 throw new IllegalArgumentException(
 "Malformed persisted Kurama reward row.");
 }
 UUID playerId = row.func_186857_a("Player");
 if (result.put(playerId, row.func_74763_f("DamageUnits"))
 != null) {
 throw new IllegalArgumentException(
 "Duplicate persisted Kurama reward row.");
 }
 }
 return result;
 }

    @Override
    public void func_70037_a(CompoundNBT compound) {
        super.func_70037_a(compound);
        func_70066_B();
        // Coherence starts from the saved flag (an absent flag counts as true) and is cleared by
        // every repair below.
        managedPersistenceStateCoherent =
                !compound.func_150297_b("ManagedPersistenceCoherent", 1)
                        || compound.func_74767_n("ManagedPersistenceCoherent");
        int version = compound.func_150297_b("KuramaVersion", 99)
                ? compound.func_74762_e("KuramaVersion")
                : 0;
        // Unknown versions load as the idle fallback and are marked incoherent.
        if (version != 1 && version != 2 && version != 3) {
            managedPersistenceStateCoherent = false;
            restoreSafePersistedIdle();
            return;
        }
        boolean legacyAuthoredPersistence = version < 3;
        // Legacy saves store the death counter in authored ticks, so it is migrated to runtime
        // ticks.
        if (legacyAuthoredPersistence && field_70725_aQ > 0) {
            field_70725_aQ = KuramaBossTuning.migrateLegacyAuthoredTicks(field_70725_aQ);
        }

        // An out-of-range phase is clamped and marks the state incoherent.
        int rawPhase = compound.func_74762_e("Phase");
        if (rawPhase < 1 || rawPhase > 3) {
            managedPersistenceStateCoherent = false;
        }
        int phase = MathHelper.func_76125_a(rawPhase, 1, 3);
        field_70180_af.func_187227_b(PHASE, phase);
        phasePlayerCount = KuramaBossEncounterRules.clampEligiblePlayerCount(
                compound.func_74762_e("PhasePlayers"));
        administrativeTerminal = compound.func_74767_n("AdministrativeTerminal");
        // The ledger is read before terminal decisions because a frozen or settled ledger changes
        // how death state is treated.
        readRewardState(compound);
            boolean persistedZeroHealth = func_110143_aJ() <= 0.0F;
        // A phase 1 or 2 boss saved dead, dying or frozen, and not administratively ended or
        // settled, is repaired into the matching transition at 1 health, reopening a frozen
        // ledger.
        boolean repairPersistedPhaseBoundary = phase < 3 && !administrativeTerminal
                && !rewardState.isSettled()
                && (persistedZeroHealth || field_70725_aQ > 0
                || rewardState.isFrozen());
            if (repairPersistedPhaseBoundary) {
                field_70725_aQ = 0;
                field_70729_aU = false;
                pendingDeathDissolveRestore = false;
                if (rewardState.isFrozen()) {
                    rewardState.reopenPrematureDeath();
                    field_70180_af.func_187227_b(REWARD_SETTLED, false);
                    lastRewardSettlementAttemptTick = Long.MIN_VALUE;
                }
            } else if ((administrativeTerminal || phase >= 3)
                        && (persistedZeroHealth || field_70725_aQ > 0)
                        && !rewardState.isFrozen()) {
                    // A phase 3 or administratively ended boss saved dead or dying freezes the
                    // ledger with no killer if it was not frozen, and cancels any pending reset.
                    rewardState.freeze(null, Collections.emptyList(), field_70170_p.func_82737_E());
                    pendingRewardStateReset = false;
                }
        // Restores the dissolve effect when the counter already sits between the dissolve and
        // removal ticks.
        pendingDeathDissolveRestore = !repairPersistedPhaseBoundary
                && field_70725_aQ >= DEATH_DISSOLVE_RUNTIME_TICK
                && field_70725_aQ < DEATH_REMOVE_RUNTIME_TICK;
            boolean persistedTerminalState = rewardState.isFrozen() || administrativeTerminal
                    || phase >= 3 && (field_70725_aQ > 0 || persistedZeroHealth);

        int persistedActionId = compound.func_74762_e("Action");
        KuramaBossAction action = KuramaBossAction.byId(persistedActionId);
        // A frozen elapsed value is preferred, matching the save order.
        int rawElapsed = compound.func_150297_b("SuspendedActionElapsed", 99)
                ? compound.func_74762_e("SuspendedActionElapsed")
                : compound.func_74762_e("ActionElapsed");
        int elapsed = rawElapsed;
        long persistedEventMask = compound.func_74763_f("ActionEventMask");
        int persistedLandingTick = compound.func_150297_b("SkyfallLanding", 99)
                ? compound.func_74762_e("SkyfallLanding")
                : -1;
        boolean savedIntroComplete = compound.func_74767_n("IntroComplete");
        int rawPendingPhase = compound.func_74762_e("PendingPhase");
        // An out-of-range pending phase is clamped and marks the state incoherent.
        if (rawPendingPhase < 0 || rawPendingPhase > 3) {
            managedPersistenceStateCoherent = false;
        }
        int restoredPendingPhase = MathHelper.func_76125_a(rawPendingPhase, 0, 3);
        // A repaired boundary forces the next phase with ROAR or CATACLYSM starting at elapsed 0,
        // with no events or landing, and the intro treated as complete.
        if (repairPersistedPhaseBoundary) {
            restoredPendingPhase = phase + 1;
            action = transitionActionFor(phase, restoredPendingPhase);
            persistedActionId = action.getId();
                rawElapsed = 0;
            elapsed = 0;
            persistedEventMask = 0L;
            persistedLandingTick = -1;
            savedIntroComplete = true;
            }
        boolean recognizablePersistedTransition = !persistedTerminalState
            && isRecognizablePersistedTransition(phase, restoredPendingPhase, action);
        // The action is normalized when elapsed is negative or invalid, the id is unknown, or a
        // live boss was saved dying or as a corpse.
        boolean actionNormalized = rawElapsed < 0
                || !KuramaBossAction.isKnownId(persistedActionId)
                || (legacyAuthoredPersistence
                        ? !action.isValidLegacyPersistedElapsed(elapsed)
                        : !isValidPersistedActionElapsed(action, elapsed, persistedLandingTick))
                || !persistedTerminalState
                        && (action == KuramaBossAction.DYING
                                || action == KuramaBossAction.CORPSE);
        if (action == KuramaBossAction.INTRO && savedIntroComplete) {
            actionNormalized = true;
        }
        // A mask that disagrees with the elapsed clock also normalizes the action.
        if (!actionNormalized && !isPersistedEventMaskConsistent(
                action, elapsed, persistedEventMask, persistedLandingTick,
                legacyAuthoredPersistence)) {
            actionNormalized = true;
        }
        // Legacy elapsed and landing ticks are migrated to runtime ticks; looping actions use the
        // loop migration.
        if (!actionNormalized && legacyAuthoredPersistence) {
            elapsed = action.isLooping()
                    ? KuramaBossTuning.migrateLegacyLoopElapsed(
                            elapsed, action.getDurationTicks())
                    : KuramaBossTuning.migrateLegacyAuthoredTicks(elapsed);
            if (persistedLandingTick >= 0) {
                persistedLandingTick = KuramaBossTuning.migrateLegacyAuthoredTicks(persistedLandingTick);
            }
        }
        // Looping actions rebase their elapsed within one loop.
        if (!actionNormalized && action.isLooping()) {
            elapsed = KuramaBossTuning.rebaseRuntimeLoopElapsed(
                    elapsed, action.getDurationTicks());
        }
        // The committed target is only persisted from version 2 on; actions that need a
        // live committed target are reset when it is missing outside a phase transition.
        committedTargetUuid = version >= 2 && compound.func_186855_b("CommittedTarget")
                ? compound.func_186857_a("CommittedTarget")
                : null;
        // An impossible pending phase and action pairing normalizes the action.
        boolean validPendingState = isValidPersistedTransition(phase, restoredPendingPhase, action);
        boolean transitionAction = restoredPendingPhase != 0 && validPendingState;
        if (!validPendingState) {
            actionNormalized = true;
        }
        // Judgments, and bombs before authored tick 18, need a committed target unless they are
        // transitions.
        if (version >= 2 && requiresLiveCommittedTarget(action, elapsed)
            && committedTargetUuid == null && !transitionAction) {
                actionNormalized = true;
            }
        // Combat actions also need phase availability, finite locked and origin vectors and yaw,
        // and, from version 2, not to be root-stopped.
        if (action.isCombatAction() && (!action.isAvailableInPhase(phase)
            || !hasFiniteVector(compound, "Locked")
                    || !hasFiniteVector(compound, "ActionOrigin")
                    || !Float.isFinite(compound.func_74760_g("LockedYaw")))) {
                actionNormalized = true;
            }
        if (version >= 2 && compound.func_74767_n("RootMotionStopped")
            && action.isCombatAction()) {
            actionNormalized = true;
        }
            // A normalized but recognizable transition restarts it from zero at 1 health instead
            // of idling, with no committed target.
            boolean repairedPersistedTransition = repairPersistedPhaseBoundary
                || (actionNormalized && recognizablePersistedTransition);
            if (repairedPersistedTransition) {
            action = transitionActionFor(phase, restoredPendingPhase);
                elapsed = 0;
            persistedEventMask = 0L;
            persistedLandingTick = -1;
            committedTargetUuid = null;
                actionNormalized = false;
                func_70606_j(1.0F);
            }
        // Any other normalized state falls back to IDLE with no pending phase or commitment,
        // marked incoherent.
        if (actionNormalized) {
            managedPersistenceStateCoherent = false;
            action = KuramaBossAction.IDLE;
            elapsed = 0;
            restoredPendingPhase = 0;
            committedTargetUuid = null;
        }
        // Terminal states replay as DYING or, past the collapse tick, CORPSE, with elapsed derived
        // from the death counter and zero health.
        if (persistedTerminalState) {
            boolean collapsed = field_70725_aQ >= DEATH_COLLAPSE_RUNTIME_TICK;
            action = collapsed ? KuramaBossAction.CORPSE : KuramaBossAction.DYING;
            elapsed = collapsed
                    ? Math.max(0, field_70725_aQ - DEATH_COLLAPSE_RUNTIME_TICK)
                    : Math.max(0, field_70725_aQ);
            actionNormalized = false;
            restoredPendingPhase = 0;
            committedTargetUuid = null;
            persistedEventMask = 0L;
            func_70606_j(0.0F);
        } else if (restoredPendingPhase > phase) {
            // A pending transition holds the boss at 1 health.
            func_70606_j(1.0F);
        }
        field_70180_af.func_187227_b(ACTION_ID, action.getId());
        // The start tick is placed so the live elapsed equals the restored value; the processed
        // clock matches it.
        field_70180_af.func_187227_b(
                ACTION_START_TICK, (int) field_70170_p.func_82737_E() - elapsed);
        lastProcessedActionId = action.getId();
        lastProcessedActionElapsed = elapsed;
        field_70180_af.func_187227_b(VISUAL_SEED, compound.func_74762_e("VisualSeed"));
        actionEventMask = actionNormalized ? 0L : persistedEventMask;
        pendingPhase = restoredPendingPhase;
        int persistedRecovery = Math.max(0, compound.func_74762_e("Recovery"));
        if (legacyAuthoredPersistence) {
            persistedRecovery = KuramaBossTuning.migrateLegacyAuthoredTicks(persistedRecovery);
        }
        // Recovery is clamped to the longest recovery any action has in this phase, and zeroed for
        // repaired transitions.
        recoveryTicks = repairedPersistedTransition ? 0
                : MathHelper.func_76125_a(persistedRecovery,
                        0, maximumRecoveryTicks(phase));
        noTargetTicks = MathHelper.func_76125_a(
                compound.func_74762_e("NoTargetTicks"), 0, NO_TARGET_DESPAWN_TICKS);
        // A missing or non-positive epoch becomes 1.
        encounterEpoch = Math.max(1, compound.func_150297_b("EncounterEpoch", 99)
                ? compound.func_74762_e("EncounterEpoch")
                : 1);
        introComplete = action != KuramaBossAction.INTRO || savedIntroComplete;
        // Return and dormant flags apply only outside combat actions.
        returningToAnchor = !action.isCombatAction() && compound.func_74767_n("Returning");
        dormantWaiting = !action.isCombatAction() && compound.func_74767_n("DormantWaiting");
        returnTicks = MathHelper.func_76125_a(compound.func_74762_e("ReturnTicks"), 0, 200);
            // From version 2, movement and pressure counters are restored with clamps close to the
            // limits the planner uses.
            if (version >= 2) {
            nullPathTicks = MathHelper.func_76125_a(
                    compound.func_74762_e("NullPathTicks"), 0, 30);
            noPathTicks = MathHelper.func_76125_a(
                    compound.func_74762_e("NoPathTicks"), 0, 30);
            noProgressTicks = MathHelper.func_76125_a(
                    compound.func_74762_e("NoProgressTicks"), 0, 30);
            meleePressureTicks = MathHelper.func_76125_a(
                    compound.func_74762_e("MeleePressureTicks"), 0, 240);
            targetPressureTicks = MathHelper.func_76125_a(
                    compound.func_74762_e("TargetPressureTicks"), 0, 240);
            actionsOnPressureTarget = MathHelper.func_76125_a(
                    compound.func_74762_e("ActionsOnPressureTarget"), 0, 3);
            facingReadyTicks = MathHelper.func_76125_a(
                    compound.func_74762_e("FacingReadyTicks"), 0, 3);
            actionSetupTicks = MathHelper.func_76125_a(
                    compound.func_74762_e("ActionSetupTicks"), 0, 15);
            combatActivityTicks = MathHelper.func_76125_a(
                    compound.func_74762_e("CombatActivityTicks"), 0, 30);
            rootClipTicks = MathHelper.func_76125_a(
                compound.func_74762_e("RootClipTicks"), 0, 2);
                rootMotionStopped = false;
                plannedActionId = compound.func_150297_b("PlannedAction", 99)
                        ? compound.func_74762_e("PlannedAction")
                        : -1;
                plannedVisualSeed = compound.func_74762_e("PlannedVisualSeed");
                pressureTargetUuid = compound.func_186855_b("PressureTarget")
                        ? compound.func_186857_a("PressureTarget")
                        : null;
                temporarilyUnreachableTargetUuid = compound.func_186855_b("UnreachableTarget")
                        ? compound.func_186857_a("UnreachableTarget")
                        : null;
                // The benching deadline is rebuilt from the saved remaining ticks and the current
                // game time.
                unreachableTargetUntilTick = KuramaBossPersistenceBounds
                        .restoreUnreachableTargetDeadline(
                                field_70170_p.func_82737_E(),
                                compound.func_74763_f("UnreachableRemaining"));
            } else {
                // Version 1 saves lack these fields, so movement pressure starts over.
                plannedActionId = -1;
                plannedVisualSeed = 0;
            committedTargetUuid = null;
                pressureTargetUuid = null;
                temporarilyUnreachableTargetUuid = null;
                resetMovementPressure();
            }
            // A normalized action also drops any setup, pressure target and recovery.
            if (actionNormalized) {
                plannedActionId = -1;
                plannedVisualSeed = 0;
                pressureTargetUuid = null;
                facingReadyTicks = 0;
                actionSetupTicks = 0;
                recoveryTicks = 0;
            }

        anchor = readVector(compound, "Anchor", func_213303_ch());
            // A repaired transition starts from the current position; otherwise saved vectors are
            // used, falling back to the position when absent or not finite.
            actionOrigin = repairedPersistedTransition ? func_213303_ch()
                : readVector(compound, "ActionOrigin", func_213303_ch());
            plannedEndpoint = version >= 2
                    ? readVector(compound, "PlannedEndpoint", func_213303_ch())
                    : func_213303_ch();
            lastRepathTarget = version >= 2
                    ? readVector(compound, "LastRepathTarget", func_213303_ch())
                    : func_213303_ch();
        Vector3d locked = readVector(compound, "Locked", func_213303_ch());
        float lockedYaw = compound.func_74760_g("LockedYaw");
        // A finite saved yaw is wrapped, otherwise the current yaw is used.
        setLockedTarget(locked, Float.isFinite(lockedYaw)
                ? MathHelper.func_76142_g(lockedYaw) : field_70177_z);
            // Only known combat actions other than CATACLYSM are kept in the history.
            previousCombatAction = sanitizeCombatActionId(compound.func_150297_b("PreviousAction", 99)
                    ? compound.func_74762_e("PreviousAction") : -1);
            secondPreviousCombatAction = sanitizeCombatActionId(compound.func_150297_b("SecondPreviousAction", 99)
                ? compound.func_74762_e("SecondPreviousAction") : -1);

        int landingTick = persistedLandingTick;
        int minimumLandingTick = KuramaBossTuning.runtimeTicksForAuthored(65.0);
        int maximumLandingTick = KuramaBossTuning.runtimeTicksForAuthored(90.0);
        // A landing tick is kept only for skyfall, between authored ticks 65 and 90 in runtime
        // terms, and not after the elapsed clock.
        boolean validLanding = action == KuramaBossAction.SKYFALL_CRUSH
                && landingTick >= minimumLandingTick
                && landingTick <= maximumLandingTick
                && landingTick <= elapsed;
        field_70180_af.func_187227_b(SKYFALL_LANDING_TICK, validLanding ? landingTick : -1);

        cooldowns.clear();
            CompoundNBT cooldownTag = compound.func_74775_l("Cooldowns");
        for (KuramaBossAction candidate : KuramaBossAction.values()) {
            int persistedCooldown = Math.max(0, cooldownTag.func_74762_e(candidate.name()));
            if (legacyAuthoredPersistence) {
                persistedCooldown
                        = KuramaBossTuning.migrateLegacyAuthoredTicks(persistedCooldown);
            }
            // Cooldowns are migrated for legacy saves, clamped per action, and dropped for
            // normalized or repaired actions.
            int remaining = actionNormalized || repairedPersistedTransition
                    ? 0 : candidate.clampPersistedCooldown(persistedCooldown);
            if (remaining > 0) {
                cooldowns.put(candidate, remaining);
            }
        }

        actionHitCounts.clear();
        reachability.clear();
            ListNBT hits = compound.func_150295_c("ActionHits", 10);
            // Hit counts are restored only for an action that continues unchanged, at most 64
            // rows, each clamped to 0..2.
            for (int i = 0; !actionNormalized && !repairedPersistedTransition
                    && i < hits.size() && i < 64; i++) {
            CompoundNBT hit = hits.func_150305_b(i);
            if (hit.func_186855_b("Target")) {
                actionHitCounts.put(hit.func_186857_a("Target"),
                        MathHelper.func_76125_a(hit.func_74762_e("Count"), 0, 2));
            }
        }

        int restoredAuthoredElapsed = KuramaBossTuning.authoredTickFloor(elapsed);
        // A grab is restored only inside the judgment's authored window 40 to 88 and only for the
        // committed target; binding waits up to 20 ticks in resolvePersistedGrab.
        boolean validPersistedGrabWindow = action == KuramaBossAction.PREDATORS_JUDGMENT
            && restoredAuthoredElapsed >= 40 && restoredAuthoredElapsed <= 88;
            UUID restoredGrab = compound.func_186855_b("Grabbed")
            ? compound.func_186857_a("Grabbed") : null;
        pendingGrabUuid = validPersistedGrabWindow
                && restoredGrab != null
                && restoredGrab.equals(committedTargetUuid)
                ? restoredGrab
                : null;
        pendingGrabResolveTicks = pendingGrabUuid == null ? 0 : 20;
        field_70180_af.func_187227_b(GRABBED_TARGET_ID, -1);

            KuramaBossAction planned = KuramaBossAction.byId(plannedActionId);
            // A saved setup is dropped unless it is a plannable combat action for this phase, with
            // a committed target, no running combat action, no recovery and a finite endpoint.
            if (plannedActionId >= 0 && (!KuramaBossAction.isKnownId(plannedActionId)
                        || planned.getId() != plannedActionId || !planned.isCombatAction()
                || planned == KuramaBossAction.CATACLYSM
                        || !planned.isAvailableInPhase(phase)
                    || committedTargetUuid == null || action.isCombatAction()
                    || recoveryTicks > 0 || !hasFiniteVector(compound, "PlannedEndpoint"))) {
                plannedActionId = -1;
                plannedVisualSeed = 0;
                plannedEndpoint = Vector3d.field_186680_a;
            }

        if (pendingRewardStateReset && !persistedTerminalState) {
            // A pending reward reset outside a terminal state falls back to a safe idle
            // at full health.
            managedPersistenceStateCoherent = false;
            restoreSafePersistedIdle();
            func_70606_j(func_110138_aP());
            updateBossBarStyle();
            return;
        }
        // A normalized live boss at 1 health or less is healed to full, since no transition is
        // running to carry it past the boundary.
        if (actionNormalized && !persistedTerminalState && func_110143_aJ() <= 1.0F) {
            func_70606_j(func_110138_aP());
        }
        initialStateEstablished = true;
        previousTickPosition = func_213303_ch();
        updateBossBarStyle();
        // Tailfall zones are rebuilt for a restored tailfall and its warnings scheduled for the
        // next tick.
        tailfallZones.clear();
        if (action == KuramaBossAction.NINEFOLD_TAILFALL) {
            rebuildTailfallZones();
            pendingTailfallWarningRestore = true;
                restoredTailfallElapsed = elapsed;
        } else {
            pendingTailfallWarningRestore = false;
            restoredTailfallElapsed = 0;
        }
        // Warnings for a restored combat or intro action are respawned on the next tick at the
        // restored elapsed.
        pendingActionVfxRestore = !actionNormalized
                && (action.isCombatAction() || action == KuramaBossAction.INTRO);
        restoredActionElapsed = pendingActionVfxRestore ? elapsed : 0;
        skipRestoredRootMotionTick = false;
        // A suspended boss keeps its clock frozen at the restored elapsed.
        suspendedActionElapsed = isWorldBossLifecycleSuspended() ? elapsed : -1;
        if (managedPersistenceStateCoherent) {
            // Validate a copy so the recovery version marker is not written into the loaded tag.
            CompoundNBT validationSnapshot = compound.func_74737_b();
            validationSnapshot.func_74768_a("KuramaWorldBossRecoveryVersion", 1);
            if (!isValidWorldBossRecoverySnapshot(validationSnapshot, getRewardEncounterId())) {
                managedPersistenceStateCoherent = false;
            }
        }
        // A live boss reconciles its targets right after loading.
        if (!field_70170_p.field_72995_K && !persistedTerminalState) {
            reconcileCombatTargets();
        }
    }

	/**
	 * Idle fallback used for unreadable or inconsistent saves. It starts a new reward encounter,
	 * returns to phase 1 in IDLE at the current position, clears all combat and movement memory,
	 * and heals only if health was zero.
	 */
	private void restoreSafePersistedIdle() {
		clearSuspendedActionElapsed();
		resetRewardEncounter();
		this.field_70180_af.func_187227_b(PHASE, 1);
		this.field_70180_af.func_187227_b(ACTION_ID, KuramaBossAction.IDLE.getId());
		this.field_70180_af.func_187227_b(ACTION_START_TICK, (int) this.field_70170_p.func_82737_E());
		resetProcessedActionClock();
		this.field_70180_af.func_187227_b(VISUAL_SEED, 0);
		this.field_70180_af.func_187227_b(SKYFALL_LANDING_TICK, -1);
		this.field_70180_af.func_187227_b(GRABBED_TARGET_ID, -1);
		this.phasePlayerCount = 1;
		this.pendingPhase = 0;
		this.recoveryTicks = 0;
		this.noTargetTicks = 0;
		this.encounterEpoch = 1;
		this.introComplete = true;
		this.initialStateEstablished = true;
		this.returningToAnchor = false;
		this.dormantWaiting = false;
		this.returnTicks = 0;
		this.actionEventMask = 0L;
		this.pendingTailfallWarningRestore = false;
		this.restoredTailfallElapsed = 0;
		this.pendingActionVfxRestore = false;
		this.restoredActionElapsed = 0;
		this.skipRestoredRootMotionTick = false;
		this.pendingDeathDissolveRestore = false;
		this.field_70725_aQ = 0;
		this.administrativeTerminal = false;
		this.cooldowns.clear();
		this.threat.clear();
		this.reachability.clear();
		this.actionHitCounts.clear();
		this.previousSockets.clear();
		this.tailfallZones.clear();
		clearCombatCommitment();
		resetMovementPressure();
		resetPressureFor(null);
		this.temporarilyUnreachableTargetUuid = null;
		this.unreachableTargetUntilTick = 0L;
		this.pendingGrabUuid = null;
		this.pendingGrabResolveTicks = 0;
		this.previousCombatAction = -1;
		this.secondPreviousCombatAction = -1;
		this.rootClipTicks = 0;
		this.rootMotionStopped = false;
		this.anchor = this.func_213303_ch();
		this.actionOrigin = this.anchor;
		this.previousTickPosition = this.anchor;
		this.lastRepathTarget = this.anchor;
		setLockedTarget(this.anchor.func_178787_e(yawForward(this.field_70177_z).func_186678_a(12.0D)), this.field_70177_z);
		if (this.func_110143_aJ() <= 0.0F) {
			this.func_70606_j(this.func_110138_aP());
		}
		updateBossBarStyle();
	}

	/**
	 * Valid pairings are no pending phase, phase 1 to 2 with ROAR, or phase 2 to 3 with CATACLYSM.
	 */
	private static boolean isValidPersistedTransition(int phase, int pendingPhase, KuramaBossAction action) {
		return pendingPhase == 0
				|| phase == 1 && pendingPhase == 2 && action == KuramaBossAction.ROAR
				|| phase == 2 && pendingPhase == 3 && action == KuramaBossAction.CATACLYSM;
	}

	/**
	 * Same as isValidPersistedTransition without the no-pending case, so only an actual transition
	 * counts.
	 */
	private static boolean isRecognizablePersistedTransition(int phase, int pendingPhase,
			KuramaBossAction action) {
		return phase == 1 && pendingPhase == 2 && action == KuramaBossAction.ROAR
				|| phase == 2 && pendingPhase == 3 && action == KuramaBossAction.CATACLYSM;
	}

	/**
	 * Maps the two legal transitions to their actions and throws for anything else; callers reach
	 * it only with a valid pair.
	 */
	private static KuramaBossAction transitionActionFor(int phase, int pendingPhase) {
		if (phase == 1 && pendingPhase == 2) {
			return KuramaBossAction.ROAR;
		}
		if (phase == 2 && pendingPhase == 3) {
			return KuramaBossAction.CATACLYSM;
		}
		throw new IllegalArgumentException("Unrecognized persisted Kurama phase transition.");
	}

	/**
	 * A landed skyfall is valid until 20 authored ticks after landing; other actions use their own
	 * persisted-elapsed rule.
	 */
	private static boolean isValidPersistedActionElapsed(KuramaBossAction action, int runtimeElapsed,
			int skyfallLandingTick) {
		if (action == KuramaBossAction.SKYFALL_CRUSH && skyfallLandingTick >= 0) {
			int endingTick = skyfallLandingTick + KuramaBossTuning.runtimeTicksForAuthored(20.0D);
			return runtimeElapsed >= 0 && runtimeElapsed < endingTick;
		}
		return action.isValidPersistedElapsed(runtimeElapsed);
	}

	/**
	 * The judgment always needs its target; the bomb needs it only while aiming, before authored
	 * tick 18.
	 */
	private static boolean requiresLiveCommittedTarget(KuramaBossAction action, int runtimeElapsed) {
		if (action == KuramaBossAction.PREDATORS_JUDGMENT) {
			return true;
		}
		return action == KuramaBossAction.TAILED_BEAST_BOMB
				&& KuramaBossTuning.authoredTickFloor(Math.max(0, runtimeElapsed)) < 18;
	}

	private static boolean isPersistedEventMaskConsistent(KuramaBossAction action, int elapsed,
			long eventMask, int skyfallLandingTick, boolean legacyAuthoredPersistence) {
		// Builds the mask each action must have at this elapsed and requires an exact match.
		// Example: RENDING_BITE at authored tick 20 expects 1, so a saved mask of 3 fails.
		int authoredElapsed = legacyAuthoredPersistence ? elapsed : KuramaBossTuning.authoredTickFloor(elapsed);
		long expected = 0L;
		switch (action) {
			case POUNCE:
				expected = authoredElapsed >= 35 ? 1L : 0L;
				break;
			case PREDATORS_JUDGMENT:
				// The judgment may hold only bit 0, and only from authored tick 88, since the
				// execution fires only when a target is held.
				return (eventMask & ~1L) == 0L && ((eventMask & 1L) == 0L || authoredElapsed >= 88);
			case CYCLONE_CHARGE:
				expected = authoredElapsed >= 50 ? 1L : 0L;
				break;
			case SKYFALL_CRUSH:
				// A stored landing must lie between authored ticks 65 and 90 and not after
				// elapsed; past authored tick 90 a landing must exist.
				if (skyfallLandingTick != -1) {
					if (legacyAuthoredPersistence) {
						if (skyfallLandingTick < 65 || skyfallLandingTick > 90
								|| skyfallLandingTick > elapsed) {
							return false;
						}
					} else if (skyfallLandingTick < KuramaBossTuning.runtimeTicksForAuthored(65.0D)
							|| skyfallLandingTick > KuramaBossTuning.runtimeTicksForAuthored(90.0D)
							|| skyfallLandingTick > elapsed) {
						return false;
					}
				}
				if (authoredElapsed >= 90 && skyfallLandingTick < 0) {
					return false;
				}
				expected = authoredElapsed >= 60 ? 1L : 0L;
				if (skyfallLandingTick >= 0) {
					expected |= 2L;
				}
				break;
			case CLAW_SWEEP:
				expected = authoredElapsed >= 10 ? 1L : 0L;
				break;
			case RENDING_BITE:
				expected = (authoredElapsed >= 10 ? 1L : 0L) | (authoredElapsed >= 46 ? 2L : 0L);
				break;
			case NINEFOLD_TAILFALL:
				for (int zoneIndex = 0; zoneIndex < TAILFALL_ZONE_COUNT; zoneIndex++) {
					int authoredImpact = TAILFALL_FIRST_IMPACT_AUTHORED_TICK + zoneIndex * TAILFALL_IMPACT_INTERVAL_AUTHORED_TICKS;
					if (authoredElapsed >= authoredImpact) {
						expected |= 1L << zoneIndex;
					}
				}
				break;
			case ROAR:
				expected = authoredElapsed >= 54 ? 1L : 0L;
				break;
			case CATACLYSM:
				expected = (authoredElapsed >= 64 ? 1L : 0L)
						| (authoredElapsed >= 76 ? 2L : 0L) | (authoredElapsed >= 86 ? 4L : 0L);
				break;
			case TAILED_BEAST_BOMB:
				expected = (authoredElapsed >= 18 ? 1L : 0L) | (authoredElapsed >= 26 ? 2L : 0L);
				break;
			default:
				break;
		}
		return eventMask == expected;
	}

	/**
	 * Longest recovery among actions available in the phase, the upper clamp for restored
	 * recovery.
	 */
	private static int maximumRecoveryTicks(int phase) {
		int maximum = 0;
		for (KuramaBossAction candidate : KuramaBossAction.values()) {
			if (candidate.isAvailableInPhase(phase)) {
				maximum = Math.max(maximum, candidate.getRecoveryTicks(phase));
			}
		}
		return maximum;
	}

	/**
	 * Returns the id only for a known combat action other than CATACLYSM, else -1.
	 */
	private static int sanitizeCombatActionId(int actionId) {
		if (!KuramaBossAction.isKnownId(actionId)) {
			return -1;
		}
		KuramaBossAction action = KuramaBossAction.byId(actionId);
		return action.isCombatAction() && action != KuramaBossAction.CATACLYSM ? actionId : -1;
	}

	/**
	 * True when X, Y and Z numeric tags under the prefix all exist and are finite.
	 */
	private static boolean hasFiniteVector(CompoundNBT compound, String prefix) {
		if (!compound.func_150297_b(prefix + "X", 99) || !compound.func_150297_b(prefix + "Y", 99)
				|| !compound.func_150297_b(prefix + "Z", 99)) {
			return false;
		}
		return Double.isFinite(compound.func_74769_h(prefix + "X"))
				&& Double.isFinite(compound.func_74769_h(prefix + "Y"))
				&& Double.isFinite(compound.func_74769_h(prefix + "Z"));
	}

	/**
	 * Writes a vector as three doubles named prefix plus X, Y and Z.
	 */
	private static void putVector(CompoundNBT compound, String prefix, Vector3d value) {
		compound.func_74780_a(prefix + "X", value.field_72450_a);
		compound.func_74780_a(prefix + "Y", value.field_72448_b);
		compound.func_74780_a(prefix + "Z", value.field_72449_c);
	}

	/**
	 * Reads a vector written by putVector, returning the fallback when any component is absent or
	 * not finite.
	 */
	private static Vector3d readVector(CompoundNBT compound, String prefix, Vector3d fallback) {
		if (!compound.func_150297_b(prefix + "X", 99) || !compound.func_150297_b(prefix + "Y", 99)
				|| !compound.func_150297_b(prefix + "Z", 99)) {
			return fallback;
		}
		double x = compound.func_74769_h(prefix + "X");
		double y = compound.func_74769_h(prefix + "Y");
		double z = compound.func_74769_h(prefix + "Z");
		return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z)
				? new Vector3d(x, y, z)
				: fallback;
	}

}
