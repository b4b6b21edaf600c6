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

public final class KuramaBossEntity extends MonsterEntity {
	public static final float MAX_PHASE_HEALTH = 1000.0F;

	public static final double TARGET_RANGE = 128.0D;
	public static final int RESET_WITHOUT_TARGET_TICKS = 600;

	public static final int NBT_VERSION = 3;

	private static final int TAILFALL_FIRST_IMPACT_AUTHORED_TICK = 54;
	private static final int TAILFALL_IMPACT_INTERVAL_AUTHORED_TICKS = 2;
	private static final int TAILFALL_ZONE_COUNT = 9;
	/**
	 * One bit per tailfall zone. With 9 zones this is (1 << 9) - 1 = 511.
	 */
	private static final long TAILFALL_ALL_EVENTS_MASK = (1L << TAILFALL_ZONE_COUNT) - 1L;
	private static final double TAILFALL_IMPACT_SHAKE_RADIUS = 28.0D;
	private static final float TAILFALL_IMPACT_SHAKE_STRENGTH = 0.24F;
	private static final int TAILFALL_IMPACT_SHAKE_DURATION_TICKS = 5;

	private static final int DEATH_COLLAPSE_RUNTIME_TICK = KuramaBossTuning.runtimeTicksForAuthored(50.0D);
	private static final int DEATH_DISSOLVE_RUNTIME_TICK = KuramaBossTuning.runtimeTicksForAuthored(90.0D);
	private static final int DEATH_REMOVE_RUNTIME_TICK = KuramaBossTuning.runtimeTicksForAuthored(110.0D);

	private static final double REWARD_ELIGIBILITY_RADIUS = 64.0D;
	private static final long REWARD_DAMAGE_UNITS_PER_HEALTH = 1000L;
	/**
	 * 2998 health at 1000 units per health. Once the recorded total reaches this, further damage
	 * earns no reward units.
	 */
	private static final long REWARD_ENCOUNTER_DAMAGE_UNITS = 2998000L;
	private static final int REWARD_SETTLEMENT_RETRY_TICKS = 20;
	private static final int TARGET_LOSS_RECOVERY_TICKS = 2;
	private static final String PREDATORS_JUDGMENT_CAPTURE_SOURCE =
		"kurama_predators_judgment_capture";

	private static final String WORLD_BOSS_SUSPENDED_KEY =
		"iceeramen_kurama_world_boss_suspended";
	private static final String WORLD_BOSS_DEEP_SUSPENDED_KEY =
		"iceeramen_kurama_world_boss_deep_suspended";
	private static final int WORLD_BOSS_RECOVERY_VERSION = 1;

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
	private static final DataParameter<Integer> GRABBED_TARGET_ID =
		EntityDataManager.func_187226_a(KuramaBossEntity.class, DataSerializers.field_187192_b);
	private static final DataParameter<Integer> SKYFALL_LANDING_TICK =
		EntityDataManager.func_187226_a(KuramaBossEntity.class, DataSerializers.field_187192_b);
	private static final DataParameter<Boolean> REWARD_SETTLED =
		EntityDataManager.func_187226_a(KuramaBossEntity.class, DataSerializers.field_187198_h);

	/**
	 * Index 0 is blank so the phase number, 1 to 3, indexes the name directly.
	 */
	private static final String[] PHASE_NAMES = {
		"", "Kurama, the Nine-Tails", "Kurama, Calamity Unbound",
		"Kurama, Wrath Incarnate"
	};

	private final ServerBossInfo bossInfo = new ServerBossInfo(
		new StringTextComponent(PHASE_NAMES[1]),
		BossInfo.Color.YELLOW, BossInfo.Overlay.PROGRESS);

	private final KuramaBossPartEntity headPart;
	private final KuramaBossPartEntity leftForelimbPart;
	private final KuramaBossPartEntity rightForelimbPart;
	private final KuramaBossPartEntity leftHindlimbPart;
	private final KuramaBossPartEntity rightHindlimbPart;
	private final KuramaBossPartEntity leftTailFanPart;
	private final KuramaBossPartEntity centerTailFanPart;
	private final KuramaBossPartEntity rightTailFanPart;
	private final KuramaBossPartEntity[] parts;

	private final EnumMap<KuramaBossAction, Integer> cooldowns =
		new EnumMap<KuramaBossAction, Integer>(KuramaBossAction.class);
	private final Map<UUID, ThreatRecord> threat = new HashMap<UUID, ThreatRecord>();
	private final Map<UUID, ReachabilityRecord> reachability =
		new HashMap<UUID, ReachabilityRecord>();
	private final Map<UUID, Integer> actionHitCounts = new LinkedHashMap<UUID, Integer>();
	private final Map<String, Vector3d> previousSockets = new HashMap<String, Vector3d>();
	private final List<Vector3d> tailfallZones =
		new ArrayList<Vector3d>(TAILFALL_ZONE_COUNT);
	private final KuramaBossRewardState rewardState =
		new KuramaBossRewardState(UUID.randomUUID());

	@Nullable private KuramaRigSampler rigSampler;
	private boolean rigLoadAttempted;
	private boolean initialStateEstablished;
	private boolean introComplete;
	private boolean returningToAnchor;
	private boolean dormantWaiting;
	private boolean cleanupInProgress;
	private int phasePlayerCount = 1;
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
	private int plannedActionId = -1;
	private int plannedVisualSeed;
	private int encounterEpoch = 1;
	private int previousCombatAction = -1;
	private int secondPreviousCombatAction = -1;
	private long actionEventMask;
	private int suspendedActionElapsed = -1;
	private int lastProcessedActionId = -1;
	private int lastProcessedActionElapsed;

	private boolean managedPersistenceStateCoherent = true;
	private boolean pendingTailfallWarningRestore;
	private int restoredTailfallElapsed;
	private boolean pendingActionVfxRestore;
	private int restoredActionElapsed;
	private boolean skipRestoredRootMotionTick;
	private boolean pendingDeathDissolveRestore;

	private Vector3d anchor = Vector3d.field_186680_a;
	private Vector3d actionOrigin = Vector3d.field_186680_a;
	private UUID cataclysmAreaId;
	private Vector3d previousTickPosition = Vector3d.field_186680_a;
	private Vector3d lastRepathTarget = Vector3d.field_186680_a;
	private Vector3d plannedEndpoint = Vector3d.field_186680_a;
	private double previousPursuitSurfaceDistance = Double.NaN;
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
	private long lastRewardSettlementAttemptTick = Long.MIN_VALUE;
	private boolean pendingRewardStateReset;
	private boolean administrativeTerminal;

	private boolean forceTargetScan;
	private boolean reconcilingCombatTargets;

	public KuramaBossEntity(FMLPlayMessages.SpawnEntity packet, World world) {
		this(KuramaBossEntities.KURAMA_BOSS, world);
	}

	public KuramaBossEntity(EntityType<? extends KuramaBossEntity> type, World world) {
		super(type, world);
		this.field_70728_aV = 0;
		this.field_70158_ak = false;
		this.field_70138_W = 1.25F;
		// A negative water cost makes the pathfinder treat water as impassable.
		func_184644_a(PathNodeType.WATER, -1.0F);
		this.field_70765_h = new KuramaMovementController(this);
		// Marks the boss persistent so it does not despawn.
		func_110163_bv();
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
		this.parts = new KuramaBossPartEntity[] {
			headPart, leftForelimbPart, rightForelimbPart, leftHindlimbPart,
			rightHindlimbPart, leftTailFanPart, centerTailFanPart, rightTailFanPart
		};
		// Seeds the previous position with the spawn position, so the first movement comparison
		// does not measure from the origin.
		this.previousTickPosition = func_213303_ch();
	}

	private KuramaBossPartEntity part(
		String name, KuramaBossEncounterRules.HitZone zone, float width, float height) {
		return new KuramaBossPartEntity(this, name, zone, width, height);
	}

	@Override
	protected void func_70088_a() {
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
	 * No vanilla goals are registered.
	 */
	@Override
	protected void func_184651_r() {
	}

	public boolean isMultipartEntity() { return true; }
	@Override public PartEntity<?>[] getParts() { return this.parts; }

	public boolean attackEntityPartFrom(
		KuramaBossPartEntity part, DamageSource source, float amount) {
		// Rejects parts that belong to another boss.
		if (part == null || part.getParent() != this) return false;
		return attackScaled(source, amount, part.getHitZone());
	}

	@Override
	public boolean func_70097_a(DamageSource source, float amount) {
		return attackScaled(source, amount, KuramaBossEncounterRules.HitZone.TORSO);
	}

	private boolean attackScaled(
		DamageSource source, float amount, KuramaBossEncounterRules.HitZone zone) {
		// Damage is handled only on the server. Zero, negative or null-source hits are ignored.
		if (source == null || amount <= 0.0F || this.field_70170_p.field_72995_K
			|| isEncounterInvulnerable(source))
			return false;
		// During SKYFALL_CRUSH, fall damage is cancelled and the fall distance is cleared, so the
		// landing builds no damage.
		if (source == DamageSource.field_76379_h
			&& getAction() == KuramaBossAction.SKYFALL_CRUSH) {
			this.field_70143_R = 0.0F;
			return false;
		}
		// Out-of-world and soul-removal damage skip phase, player-count and hit-zone scaling and
		// apply at full value.
		float scaled =
			source == DamageSource.field_76380_i
				|| ElementalJutsuDamage.isSoulRemoval(source)
				? amount
				: KuramaBossEncounterRules.scaleIncomingDamage(
					amount, this.phasePlayerCount, zone);
		Entity attacker = source.func_76346_g();
		// Threat is added before the vanilla damage call and is at least 1. An attacker is still
		// recorded when scaling reduces the hit to zero or the hit is later rejected.
		if (attacker instanceof LivingEntity && isEligibleTarget((LivingEntity) attacker))
			addThreat((LivingEntity) attacker, Math.max(1.0F, scaled));
		// A hit scaled to zero or below never reaches the vanilla damage path.
		return scaled > 0.0F && super.func_70097_a(source, scaled);
	}

	@Override
	protected void func_70665_d(DamageSource damageSrc, float damageAmount) {
		// Health is read before the vanilla update so the difference can be credited afterwards.
		float before = func_110143_aJ();
		super.func_70665_d(damageSrc, damageAmount);
		KuramaBossEncounterRules.PhaseGateResult phaseGate =
			enforcePhaseBoundary(damageSrc);
		// When the phase gate holds the boss at 1 health, credit stops at 1 and overkill is not
		// counted. For example, health 40 hit for 100 credits 39.
		float rewardedHealthAfter = phaseGate.protectsCurrentLife()
			? 1.0F : func_110143_aJ();
		recordRewardDamage(damageSrc, Math.max(0.0F, before - rewardedHealthAfter));
		// The world boss system is told about the change while the boss lives, while rewards are
		// frozen, or when the gate kept it alive. A plain death with open rewards is not reported
		// here.
		if (func_70089_S() || this.rewardState.isFrozen()
			|| phaseGate.protectsCurrentLife())
			KuramaWorldBossSystem.onManagedBossStateChanged(this);
	}

	private KuramaBossEncounterRules.PhaseGateResult enforcePhaseBoundary(
		@Nullable DamageSource source) {
		KuramaBossEncounterRules.PhaseGateResult result =
			KuramaBossEncounterRules.evaluatePhaseGate(
				getPhase(), this.pendingPhase, func_110143_aJ(),
				source == DamageSource.field_76380_i);
		if (!result.protectsCurrentLife()) return result;
		// Pulls the boss back from lethal damage. Health is set to 1, and the dead flag and death
		// timer are cleared so no death sequence continues.
		func_70606_j(1.0F);
		this.field_70729_aU = false;
		this.field_70725_aQ = 0;
		// Only START_TRANSITION advances the phase. Other protecting results just hold the boss at
		// 1 health.
		if (result == KuramaBossEncounterRules.PhaseGateResult.START_TRANSITION)
			beginPhaseTransition(getPhase() + 1);
		updateBossBarStyle();
		return result;
	}

	/**
	 * Server only. Returns true only when the phase gate kept the boss alive. Frozen reward state
	 * means the death is allowed to stand.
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
	 * Undoes a death that landed below phase 3. This requires the server side, an entity not yet
	 * removed or terminal, and health at or below 0.
	 */
	public boolean recoverPrematurePhaseBoundary() {
		if (this.field_70170_p.field_72995_K || this.field_70128_L
			|| this.administrativeTerminal || getPhase() >= 3
			|| func_110143_aJ() > 0.0F)
			return false;
		if (this.rewardState.isFrozen()) {
			// If the frozen reward state refuses to reopen, the death stands. When it reopens, the
			// synced settled flag and the retry timer are reset so settlement can run again.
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
		if (this.field_70170_p.field_72995_K
			|| !(this.field_70170_p instanceof ServerWorld)
			|| appliedDamage <= 0.0F || !Float.isFinite(appliedDamage)
			|| this.rewardState.isFrozen())
			return;
		// Converts health to integer units with a floor of 1, so tiny hits still count. For
		// example, 2.5 health is 2500 units and 0.0002 health is 1 unit. The result is then
		// clamped to what remains of the encounter cap.
		long damageUnits =
			Math.max(1L, Math.round((double) appliedDamage
				* (double) REWARD_DAMAGE_UNITS_PER_HEALTH));
		long remaining = Math.max(
			0L, REWARD_ENCOUNTER_DAMAGE_UNITS
				- this.rewardState.getTotalDamageUnits());
		damageUnits = Math.min(damageUnits, remaining);
		if (damageUnits <= 0L) return;
		ServerWorld serverWorld = (ServerWorld) this.field_70170_p;
		ServerPlayerEntity contributor =
			EnhancedClanBossSystem.resolveContributionPlayer(source, this, serverWorld);
		// Damage from an ineligible or unresolved player is still recorded, under a null id. It
		// still uses up the encounter cap.
		this.rewardState.recordDamage(
			isRewardEligible(contributor) ? contributor.func_110124_au() : null,
			damageUnits);
	}

	/**
	 * Eligibility needs the same world, a valid target, and being within 64 blocks of both the
	 * boss's surface and the anchor point.
	 */
	private boolean isRewardEligible(@Nullable ServerPlayerEntity player) {
		return player != null && player.field_70170_p == this.field_70170_p
			&& KuramaBossEntity.isEligibleTarget(player)
			&& EnhancedClanBossSystem.surfaceDistance(this, player)
				<= REWARD_ELIGIBILITY_RADIUS
			&& surfaceDistanceToPoint(player, this.anchor) <= REWARD_ELIGIBILITY_RADIUS;
	}

	private List<UUID> collectRewardEligiblePlayers() {
		List<UUID> players = new ArrayList<UUID>();
		if (!(this.field_70170_p instanceof ServerWorld)) return players;
		for (ServerPlayerEntity player : ((ServerWorld) this.field_70170_p).func_217369_A())
			if (isRewardEligible(player))
				players.add(player.func_110124_au());
		// Sorted by string form so the list order does not depend on the server's player list
		// order.
		Collections.sort(players, new Comparator<UUID>() {
			@Override public int compare(UUID first, UUID second) {
				return first.toString().compareTo(second.toString());
			}
		});
		return players;
	}

	/**
	 * Distance from a point to the nearest point of the entity's box. It is 0 inside the box, and
	 * infinite for null input. A point at x = 5 against a box spanning x 0..2 gives a gap of 3.
	 */
	private static double surfaceDistanceToPoint(Entity entity, Vector3d point) {
		if (entity == null || point == null) return Double.POSITIVE_INFINITY;
		AxisAlignedBB bounds = entity.func_174813_aQ();
		double dx = pointIntervalGap(point.field_72450_a, bounds.field_72340_a, bounds.field_72336_d);
		double dy = pointIntervalGap(point.field_72448_b, bounds.field_72338_b, bounds.field_72337_e);
		double dz = pointIntervalGap(point.field_72449_c, bounds.field_72339_c, bounds.field_72334_f);
		return Math.sqrt(dx * dx + dy * dy + dz * dz);
	}

	private static double pointIntervalGap(double point, double minimum, double maximum) {
		return point < minimum ? minimum - point : point > maximum ? point - maximum : 0.0D;
	}

	/**
	 * Damage-based threat per player. It keeps a recent and a running total together with the tick
	 * of the last hit.
	 */
	private static final class ThreatRecord {
		private double recent;
		private double total;
		private long lastDamageTick;
	}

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
	 * Caps turning at 15.6 degrees per tick and slows the boss on sharper turns. A 39.6 degree
	 * request scales speed by 1 - 24/120 = 0.8; anything past 57.6 degrees bottoms out at the 0.65
	 * floor.
	 */
	private static final class KuramaMovementController extends MovementController {
		private final KuramaBossEntity boss;

		private KuramaMovementController(KuramaBossEntity boss) {
			super(boss);
			this.boss = boss;
		}

		@Override
		public void func_75641_c() {
			// Yaw is read before the vanilla update so the requested turn can be measured and
			// clamped afterwards.
			float previousYaw = this.boss.field_70177_z;
			super.func_75641_c();
			float requestedYaw = this.boss.field_70177_z;
			float turnMagnitude =
				Math.abs(MathHelper.func_76142_g(requestedYaw - previousYaw));
			this.boss.field_70177_z =
				func_75639_a(previousYaw, requestedYaw, 15.6F);
			// Body yaw follows the clamped head yaw so the two never split during a limited turn.
			this.boss.field_70761_aq = this.boss.field_70177_z;
			if (turnMagnitude > 15.6F) {
				float turnScale =
					MathHelper.func_76131_a(
						1.0F - (turnMagnitude - 15.6F) / 120.0F, 0.65F, 1.0F);
				this.boss.func_70659_e(this.boss.func_70689_ay() * turnScale);
			}
		}
	}

}
