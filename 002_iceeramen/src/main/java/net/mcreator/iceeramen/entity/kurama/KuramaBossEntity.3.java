package net.mcreator.iceeramen.entity.kurama;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.monster.MonsterEntity;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.BossInfo;
import net.minecraft.world.Difficulty;
import net.minecraft.world.server.ServerBossInfo;

/**
 * Boss entity whose phase, current action, action clock, locked aim and grab are held in synced
 * data parameters, while planning, cooldowns and persistence bookkeeping stay in server-side
 * fields.
 */
public final class KuramaBossEntity extends MonsterEntity {
	private static final DataParameter<Integer> PHASE = EntityDataManager.func_187226_a(KuramaBossEntity.class,
			DataSerializers.field_187192_b);
	private static final DataParameter<Integer> ACTION_ID = EntityDataManager.func_187226_a(KuramaBossEntity.class,
			DataSerializers.field_187192_b);
	private static final DataParameter<Integer> ACTION_START_TICK = EntityDataManager.func_187226_a(
			KuramaBossEntity.class, DataSerializers.field_187192_b);
	private static final DataParameter<Float> LOCKED_X = EntityDataManager.func_187226_a(KuramaBossEntity.class, DataSerializers.field_187193_c);
	private static final DataParameter<Float> LOCKED_Y = EntityDataManager.func_187226_a(KuramaBossEntity.class, DataSerializers.field_187193_c);
	private static final DataParameter<Float> LOCKED_Z = EntityDataManager.func_187226_a(KuramaBossEntity.class, DataSerializers.field_187193_c);
	private static final DataParameter<Float> LOCKED_YAW = EntityDataManager.func_187226_a(
			KuramaBossEntity.class, DataSerializers.field_187193_c);
	private static final DataParameter<Integer> VISUAL_SEED = EntityDataManager.func_187226_a(KuramaBossEntity.class,
			DataSerializers.field_187192_b);
	private static final DataParameter<Integer> GRABBED_TARGET_ID = EntityDataManager.func_187226_a(KuramaBossEntity.class,
			DataSerializers.field_187192_b);
	private static final DataParameter<Integer> SKYFALL_LANDING_TICK = EntityDataManager.func_187226_a(
			KuramaBossEntity.class, DataSerializers.field_187192_b);

	private final ServerBossInfo bossInfo = new ServerBossInfo(new StringTextComponent(PHASE_NAMES[1]), BossInfo.Color.YELLOW,
			BossInfo.Overlay.PROGRESS);
	private final EnumMap<KuramaBossAction, Integer> cooldowns = new EnumMap<>(KuramaBossAction.class);
	/**
	 * Per-entity hit counts for the current action, in first-hit order; cleared whenever an action
	 * starts or finishes.
	 */
	private final Map<UUID, Integer> actionHitCounts = new LinkedHashMap<>();
	private final Map<String, Vector3d> previousSockets = new HashMap<>();
	private boolean initialStateEstablished;
	private boolean introComplete;
	private boolean returningToAnchor;
	private int phasePlayerCount = 1;
	private int pendingPhase;
	private int recoveryTicks;
	private int stuckTicks;
	private int actionsOnPressureTarget;
	private int facingReadyTicks;
	private int actionSetupTicks;
	private int combatActivityTicks;
	private int pursuitStallTicks;
	private int rootClipTicks;
	/**
	 * -1 means no action is planned; startAction and clearCombatCommitment both reset it to -1.
	 */
	private int plannedActionId = -1;
	private int plannedVisualSeed;
	private int encounterEpoch = 1;
	private int previousCombatAction = -1;
	private int secondPreviousCombatAction = -1;
	private long actionEventMask;
	/**
	 * -1 means no frozen clock; the live clock is used instead.
	 */
	private int suspendedActionElapsed = -1;
	private int lastProcessedActionId = -1;
	private int lastProcessedActionElapsed;
	private boolean managedPersistenceStateCoherent = true;
	private boolean pendingTailfallWarningRestore;
	private int restoredTailfallElapsed;
	private boolean pendingActionVfxRestore;
	private int restoredActionElapsed;
	private boolean skipRestoredRootMotionTick;
	private Vector3d anchor = Vector3d.field_186680_a;
	private Vector3d actionOrigin = Vector3d.field_186680_a;
	private UUID cataclysmAreaId;
	private Vector3d previousTickPosition = Vector3d.field_186680_a;
	private Vector3d plannedEndpoint = Vector3d.field_186680_a;
	private boolean rootMotionStopped;
	@Nullable
	private UUID committedTargetUuid;
	@Nullable
	private UUID pressureTargetUuid;

	/**
	 * Latest processed elapsed tick, at or before the live clock, whose event mask is
	 * consistent with the current action; walks back until one is found.
	 */
	private int processedActionElapsedForPersistence() {
		int liveElapsed = this.liveActionElapsedTicks();
		// A stored elapsed value is trusted only for the same action id, and is clamped to
		// 0..live, so a stale value can never run ahead of the clock.
		int candidate = this.lastProcessedActionId == this.getActionId()
				? Math.min(liveElapsed, Math.max(0, this.lastProcessedActionElapsed)) : 0;
		KuramaBossAction action = this.getAction();
		int landingTick = this.field_70180_af.func_187225_a(SKYFALL_LANDING_TICK);
		// Walks back one tick at a time until both the elapsed value and the event mask pass the
		// checks; the first match is the latest coherent checkpoint.
		for (int elapsed = candidate; elapsed >= 0; elapsed--) {
			if (isValidPersistedActionElapsed(action, elapsed, landingTick)
					&& isPersistedEventMaskConsistent(action, elapsed, this.actionEventMask, landingTick, false))
				return elapsed;
		}
		// Reached only when even tick 0 disagrees with the event mask.
		throw new IllegalStateException("Kurama action clock and event mask are not checkpoint-coherent.");
	}

	public void discardWorldBossLifecycleWithoutReward() {
		this.suspendWorldBossLifecycle();
		bossInfo.func_186758_d(false);
		this.func_70106_y();
	}

	public int getActionStartGameTick() {
		return this.field_70180_af.func_187225_a(ACTION_START_TICK);
	}

	public int getActionElapsedTicks() {
		// While suspended the clock stays frozen at the saved value, if one was saved.
		return this.isWorldBossLifecycleSuspended() && this.suspendedActionElapsed >= 0 ? this.suspendedActionElapsed
				: this.liveActionElapsedTicks();
	}

	public float getActionElapsedTicks(float partialTicks) {
		// No partial-tick interpolation while suspended, so a frozen clip does not creep forward
		// between ticks.
		float interpolation = this.isWorldBossLifecycleSuspended() ? 0F : partialTicks;
		return Math.max(0F, this.getActionElapsedTicks() + interpolation);
	}

	/**
	 * Action elapsed time floored to whole authored ticks.
	 */
	public int getActionAuthoredElapsedTicks() {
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

	public String getAnimationClipName() {
		// Skyfall picks its clip from the clock: authored ticks 0-29 jump, 30-59 fall start, then
		// the fall loop until the runtime clock reaches the landing tick.
		if (this.getAction() != KuramaBossAction.SKYFALL_CRUSH)
			return this.getAction().getClipName();
		int runtimeElapsed = this.getActionElapsedTicks();
		int authoredElapsed = this.getActionAuthoredElapsedTicks();
		int landing = this.field_70180_af.func_187225_a(SKYFALL_LANDING_TICK);
		if (authoredElapsed < 30)
			return "cloudjump";
		if (authoredElapsed < 60)
			return "cloudjumpfallstart";
		// The landing tick is on the runtime clock, not the authored one, and -1 means it has not
		// landed yet.
		return landing >= 0 && runtimeElapsed >= landing ? "cloudjumpfallend" : "cloudjumpfallloop";
	}

	public float getAnimationTimeSeconds(float partialTicks) {
		float runtimeElapsed = this.getActionElapsedTicks(partialTicks);
		float authoredElapsed = this.getActionAuthoredElapsedTicks(partialTicks);
		KuramaBossAction action = this.getAction();
		if (action == KuramaBossAction.SKYFALL_CRUSH) {
			int landing = this.field_70180_af.func_187225_a(SKYFALL_LANDING_TICK);
			if (authoredElapsed < 30F)
				return authoredElapsed / 20F;
			if (authoredElapsed < 60F)
				return (authoredElapsed - 30F) / 20F;
			if (landing >= 0 && runtimeElapsed >= landing) // Clip clock starts at actual downward impact.
				return Math.min(1F, (float) KuramaBossTuning.authoredTicks(runtimeElapsed - landing) / 20F);
			// Ten-tick fall loop: authored 67 gives 7 % 10 = 7, which is 0.35 s.
			return (authoredElapsed - 60F) % 10F / 20F;
		}
		float seconds = authoredElapsed / 20F;
		if (action.isLooping()) {
			float duration = action.getDurationTicks() / 20F;
			// A zero duration would make float modulo return NaN, so it is pinned to 0.
			seconds = duration <= 0F ? 0F : seconds % duration;
		}
		return seconds;
	}

	/**
	 * Consumed root displacement for the current action clock; zero for actions
	 * without server root motion.
	 */
	public Vector3d getConsumedRootMotion(float partialTicks) {
		KuramaBossAction action = this.getAction();
		if (!isServerRootMotionAction(action))
			return Vector3d.field_186680_a;
		// Root motion is sampled on the runtime clock and then converted to authored seconds, so
		// it stays in step with the clip.
		double runtimeElapsedTicks = (double) this.getActionElapsedTicks() + partialTicks;
		Vector3d authored = KuramaBossTuning.scaleModelVector(
				sampleActionRootDisplacement(KuramaBossTuning.authoredTicks(runtimeElapsedTicks) / 20D));
		return projectServerConsumedRoot(action, authored);
	}

	/** Mouth socket in world coordinates, falling back to a fixed point ahead of the boss. */
	public Vector3d getMouthSocketWorld(float partialTicks) {
		Vector3d model = sampleModelSocket("p_driver", partialTicks);
		if (model != null)
			return animatedModelToWorld(model, partialTicks);
		Vector3d forward = yawForward(this.field_70177_z);
		// Fallback point is 3.8 scaled units ahead of the boss and 3.0 up.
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
		if (entity instanceof TailedBeastBombEntity) {
			UUID owner = ((TailedBeastBombEntity) entity).getOwnerId();
			// A null owner id never matches, because UUID.equals(null) is false.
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
		// Runs on the server both before and after the base living tick.
		if (!field_70170_p.field_72995_K)
			recoverPrematurePhaseBoundary();
		super.func_70636_d();
		if (this.func_70027_ad())
			this.func_70066_B();
		if (this.func_184218_aH())
			this.func_184210_p();
		// Clients only move the parts; all decisions below are made on the server.
		if (field_70170_p.field_72995_K) {
			updatePartPositions();
			return;
		}
		recoverPrematurePhaseBoundary();
		// On Peaceful, a boss carrying either world-boss tag is suspended rather than removed.
		if (field_70170_p.func_175659_aa() == Difficulty.PEACEFUL && (this.getPersistentData()
				.func_74764_b("iceeramen_kurama_world_boss")
				|| this.getPersistentData().func_74764_b("iceeramen_kurama_world_boss_generation")))
			this.suspendWorldBossLifecycle();
		// While suspended: no target, no path, no velocity, bar hidden, and no timers tick.
		if (this.isWorldBossLifecycleSuspended()) {
			this.func_70624_b(null);
			this.func_70661_as().func_75499_g();
			this.func_213317_d(Vector3d.field_186680_a);
			updatePartPositions();
			bossInfo.func_186758_d(false);
			return;
		}
		// The first live server tick sets up phase 1, full health and the forced intro.
		if (!this.initialStateEstablished && this.func_70089_S())
			this.establishFreshEncounter();
		if (!this.func_70089_S() || this.field_70128_L) {
			updatePartPositions();
			return;
		}
		this.restorePendingActionVfx();
		tickCooldowns();
		this.resolvePersistedGrab();
		reconcileCombatTargets();
		LivingEntity utilityTarget = selectUtilityTarget();
		LivingEntity committedTarget = resolveCommittedTarget();
		// While a commitment exists, the committed target is used even when it resolves to null;
		// the utility pick is used only when nothing is committed.
		LivingEntity target = this.committedTargetUuid == null ? utilityTarget
				: committedTarget;
		updatePressureCounters(target);
		tickTargetlessLifecycle(utilityTarget);
		tickPursuitProgress(target);
		tickCombatActivity(target);
		tickStuckState(target);
		tickActionState(target);
		// Reconciles again because the action tick can start, finish or clear a commitment.
		reconcileCombatTargets();
		// Marks the clock as processed only after this tick's action events have run.
		markActionClockProcessed();
		tickGrabAttachment();
		updatePartPositions();
		// Health fraction is clamped to 0..1 for the bar.
		bossInfo.func_186735_a(MathHelper.func_76131_a(this.func_110143_aJ() / this.func_110138_aP(), 0F, 1F));
		previousTickPosition = this.func_213303_ch();
	}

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
		KuramaBossAction action = this.getAction();
		int runtimeElapsed = this.getActionElapsedTicks();
		if (action == KuramaBossAction.INTRO) {
			func_70661_as().func_75499_g();
			func_213317_d(Vector3d.field_186680_a);
			// introComplete is set before finishAction, which reads the action being finished.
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
			// Body and head yaw are pinned to the locked facing, so root motion follows the aim
			// chosen at start.
			this.field_70177_z = this.getLockedFacing();
			this.field_70761_aq = this.field_70177_z;
			this.field_70759_as = this.field_70177_z;
			applyAuthoredRootMotion(action, runtimeElapsed);
			// Root motion can end or replace the action; stop here so the old action's logic does
			// not run.
			if (getAction() != action)
				return;
			tickCombatAction(action, runtimeElapsed, resolveCommittedTarget());
			if (isActionComplete(action, runtimeElapsed)) {
				// A pending phase change replaces the normal finish, and the action is then not
				// counted against the pressure target.
				if (pendingPhase > getPhase())
					finishPhaseTransition();
				else {
					recordCompletedPressureAction(action);
					finishAction();
				}
			}
			return;
		}
		if (recoveryTicks > 0) {
			recoveryTicks--;
			func_70661_as().func_75499_g();
			setLocomotionAction(false);
			if (target != null)
				faceTarget(target);
			// The commitment is cleared on the tick recovery reaches zero.
			if (recoveryTicks == 0)
				clearCombatCommitment();
			return;
		}
		if (this.returningToAnchor) {
			tickReturnToAnchor();
			return;
		}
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
		// After 30 stuck ticks: try an escape action first, then keep pursuing only if the pursuit
		// has also stalled 30 ticks and the target is in sight, otherwise mark the target
		// unreachable.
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
		KuramaBossAction selected = chooseAction(target);
		if (selected != null)
			beginActionSetup(selected, target, plannedEndpoint);
		else
			moveTowardTarget(target);
	}
	private boolean isActionComplete(KuramaBossAction action, int runtimeElapsed) {
		if (action == KuramaBossAction.SKYFALL_CRUSH) {
			int landing = this.field_70180_af.func_187225_a(SKYFALL_LANDING_TICK);
			// Skyfall ends 20 authored ticks after landing; with no landing (-1) it falls back to
			// the full duration.
			return landing >= 0 ? runtimeElapsed >= landing + KuramaBossTuning.runtimeTicksForAuthored(20D)
					: runtimeElapsed >= action.getRuntimeDurationTicks();
		}
		return runtimeElapsed >= action.getRuntimeDurationTicks();
	}
	private void finishAction() {
		KuramaBossAction completed = this.getAction();
		this.removeActionTelegraphs(completed);
		this.releaseGrabbedTarget();
		// Recovery length depends on the phase; a value of 0 clears the commitment straight away
		// below.
		recoveryTicks = completed.getRecoveryTicks(this.getPhase());
		this.field_70180_af.func_187227_b(ACTION_ID, KuramaBossAction.IDLE.getId());
		this.field_70180_af.func_187227_b(ACTION_START_TICK, (int) this.field_70170_p.func_82737_E());
		this.resetProcessedActionClock();
		// -1 marks the landing tick as unset.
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
		// Counted only when the committed target is also the pressure target; cataclysm never
		// counts.
		if (completed != null && completed.isCombatAction() && completed != KuramaBossAction.CATACLYSM
				&& this.committedTargetUuid != null && this.committedTargetUuid.equals(this.pressureTargetUuid))
			this.actionsOnPressureTarget++;
	}
	private void startAction(KuramaBossAction action, @Nullable LivingEntity target, boolean forced) {
		if (action == null)
			return;
		// Forced starts skip both the phase and cooldown checks.
		if (!forced && (!action.isAvailableInPhase(getPhase()) || getCooldown(action) > 0))
			return;
		KuramaBossAction interrupted = getAction();
		// Telegraphs of the previous action are removed only when the action changes.
		if (interrupted != action)
			removeActionTelegraphs(interrupted);
		// The cooldown starts when the action begins, not when it ends.
		if (action.isCombatAction() && action.getCooldownTicks() > 0)
			cooldowns.put(action, action.getCooldownTicks());
		// Cataclysm is left out of the recent-action history and never changes the committed
		// target.
		if (action.isCombatAction() && action != KuramaBossAction.CATACLYSM) {
			this.secondPreviousCombatAction = this.previousCombatAction;
			this.previousCombatAction = action.getId();
			if (target != null)
				this.committedTargetUuid = target.func_110124_au();
		}
		// The planned endpoint and seed are used only for an unforced start of the action that was
		// planned.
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
		// Reusing the planned seed keeps the visuals the same as during setup.
		this.field_70180_af.func_187227_b(VISUAL_SEED, usesPlannedEndpoint ? this.plannedVisualSeed
				: this.field_70146_Z.nextInt());
		this.field_70180_af.func_187227_b(SKYFALL_LANDING_TICK, -1);
		// Aim point, in order of preference: the planned endpoint, otherwise the target's
		// mid-height, and with no target a point 12 blocks ahead.
		Vector3d locked = usesPlannedEndpoint ? this.plannedEndpoint
				: target == null ? this.func_213303_ch()
						.func_178787_e(yawForward(this.field_70177_z).func_186678_a(12D))
						: target.func_213303_ch().func_72441_c(0D, target.func_213302_cg() * 0.5D, 0D);
		// Facing turns toward the aim point, falling back to the current yaw.
		this.setLockedTarget(locked, yawTo(this.func_213303_ch(), locked, this.field_70177_z));
		// The plan is used up here, so each plan drives at most one start.
		this.plannedActionId = -1;
		this.plannedVisualSeed = 0;
		this.facingReadyTicks = 0;
		this.actionSetupTicks = 0;
		rebuildTailfallZones();
		onActionStarted(action);
	}

	private void clearCombatCommitment() {
		committedTargetUuid = null;
		plannedActionId = -1;
		plannedVisualSeed = 0;
		plannedEndpoint = Vector3d.field_186680_a;
		plannedEndpoint = Vector3d.field_186680_a;
		facingReadyTicks = 0;
		actionSetupTicks = 0;
	}

}
