package net.mcreator.iceeramen.entity.kurama;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;
import net.minecraft.entity.monster.MonsterEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;

public final class KuramaBossEntity extends MonsterEntity {
    private static final int DEATH_COLLAPSE_RUNTIME_TICK = KuramaBossTuning.runtimeTicksForAuthored(50.0);
    private static final int DEATH_DISSOLVE_RUNTIME_TICK = KuramaBossTuning.runtimeTicksForAuthored(90.0);
    private static final int DEATH_REMOVE_RUNTIME_TICK = KuramaBossTuning.runtimeTicksForAuthored(110.0);

    private static final DataParameter<Integer> PHASE =
            EntityDataManager.func_187226_a(KuramaBossEntity.class, DataSerializers.field_187192_b);
    private static final DataParameter<Integer> ACTION_ID =
            EntityDataManager.func_187226_a(KuramaBossEntity.class, DataSerializers.field_187192_b);
    private static final DataParameter<Integer> ACTION_START_TICK =
            EntityDataManager.func_187226_a(KuramaBossEntity.class, DataSerializers.field_187192_b);
    private static final DataParameter<Integer> VISUAL_SEED =
            EntityDataManager.func_187226_a(KuramaBossEntity.class, DataSerializers.field_187192_b);
    private static final DataParameter<Integer> GRABBED_TARGET_ID =
            EntityDataManager.func_187226_a(KuramaBossEntity.class, DataSerializers.field_187192_b);
    private static final DataParameter<Integer> SKYFALL_LANDING_TICK =
            EntityDataManager.func_187226_a(KuramaBossEntity.class, DataSerializers.field_187192_b);
    private static final DataParameter<Boolean> REWARD_SETTLED =
            EntityDataManager.func_187226_a(KuramaBossEntity.class, DataSerializers.field_187198_h);

    private final EnumMap<KuramaBossAction, Integer> cooldowns = new EnumMap<>(KuramaBossAction.class);
    private final Map<UUID, ReachabilityRecord> reachability = new HashMap<>();
    private final Map<UUID, Integer> actionHitCounts = new LinkedHashMap<>();
    private final List<Vector3d> tailfallZones = new ArrayList<>(9);
    private final KuramaBossRewardState rewardState = new KuramaBossRewardState(UUID.randomUUID());

    private boolean initialStateEstablished;
    private boolean introComplete;
    private boolean returningToAnchor;
    private boolean dormantWaiting;
    private int phasePlayerCount = 1;
    private int pendingPhase;
    private int recoveryTicks;
    private int noTargetTicks;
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
    private Vector3d previousTickPosition = Vector3d.field_186680_a;
    private Vector3d lastRepathTarget = Vector3d.field_186680_a;
    private Vector3d plannedEndpoint = Vector3d.field_186680_a;
    private boolean rootMotionStopped;
    @Nullable
    private UUID committedTargetUuid;
    @Nullable
    private UUID pressureTargetUuid;
    @Nullable
    private UUID temporarilyUnreachableTargetUuid;
    private long unreachableTargetUntilTick;
    @Nullable
    private UUID pendingGrabUuid;
    private int pendingGrabResolveTicks;
    private long lastRewardSettlementAttemptTick = Long.MIN_VALUE;
    private boolean pendingRewardStateReset;
    private boolean administrativeTerminal;

    @Override
    public void func_70037_a(CompoundNBT compound) {
        super.func_70037_a(compound);
        func_70066_B();
        managedPersistenceStateCoherent =
                !compound.func_150297_b("ManagedPersistenceCoherent", 1)
                        || compound.func_74767_n("ManagedPersistenceCoherent");
        // A missing or out-of-range version makes the boss fall back to a safe idle and return
        // before any other field is read. Only versions 1, 2 and 3 are accepted; a missing key
        // reads as 0. Type 99 accepts any numeric tag.
        int version = compound.func_150297_b("KuramaVersion", 99)
                ? compound.func_74762_e("KuramaVersion")
                : 0;
        if (version != 1 && version != 2 && version != 3) {
            managedPersistenceStateCoherent = false;
            restoreSafePersistedIdle();
            return;
        }
        // Versions 1 and 2 stored tick values on the authored timeline. Each tick value read below
        // is therefore migrated to runtime ticks, but only after it has been validated with the
        // legacy rule.
        boolean legacyAuthoredPersistence = version < 3;
        if (legacyAuthoredPersistence && field_70725_aQ > 0) {
            field_70725_aQ = KuramaBossTuning.migrateLegacyAuthoredTicks(field_70725_aQ);
        }

        // A phase outside 1..3 is clamped but marks the state incoherent. For example, a raw 0
        // becomes phase 1 and a raw 7 becomes phase 3.
        int rawPhase = compound.func_74762_e("Phase");
        if (rawPhase < 1 || rawPhase > 3) {
            managedPersistenceStateCoherent = false;
        }
        int phase = MathHelper.func_76125_a(rawPhase, 1, 3);
        field_70180_af.func_187227_b(PHASE, phase);
        phasePlayerCount = KuramaBossEncounterRules.clampEligiblePlayerCount(
                compound.func_74762_e("PhasePlayers"));
        administrativeTerminal = compound.func_74767_n("AdministrativeTerminal");
        // The reward state must be read before the boundary repair below, because the repair
        // depends on isSettled and isFrozen.
        readRewardState(compound);
            boolean persistedZeroHealth = func_110143_aJ() <= 0.0F;
        // The boss showing death evidence before phase 3 is treated as an interrupted phase
        // change, not a death. The repair restarts the transition into phase + 1 and reopens a
        // frozen reward.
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
                    rewardState.freeze(null, Collections.emptyList(), field_70170_p.func_82737_E());
                    pendingRewardStateReset = false;
                }
        // A dissolve effect is only replayed when the saved counter falls in [dissolve tick,
        // remove tick).
        pendingDeathDissolveRestore = !repairPersistedPhaseBoundary
                && field_70725_aQ >= DEATH_DISSOLVE_RUNTIME_TICK
                && field_70725_aQ < DEATH_REMOVE_RUNTIME_TICK;
            // This is computed after the freeze above, so a reward frozen during this load also
            // counts as terminal.
            boolean persistedTerminalState = rewardState.isFrozen() || administrativeTerminal
                    || phase >= 3 && (field_70725_aQ > 0 || persistedZeroHealth);

        int persistedActionId = compound.func_74762_e("Action");
        KuramaBossAction action = KuramaBossAction.byId(persistedActionId);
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
        if (rawPendingPhase < 0 || rawPendingPhase > 3) {
            managedPersistenceStateCoherent = false;
        }
        int restoredPendingPhase = MathHelper.func_76125_a(rawPendingPhase, 0, 3);
        // A repaired boundary discards the saved action entirely and starts the transition action
        // at elapsed 0, with no events and no landing.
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
        // Any one of these resets the action to idle: negative elapsed, an unknown id, an elapsed
        // the action cannot reach, or DYING or CORPSE outside a terminal state.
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
        if (!actionNormalized && !isPersistedEventMaskConsistent(
                action, elapsed, persistedEventMask, persistedLandingTick,
                legacyAuthoredPersistence)) {
            actionNormalized = true;
        }
        // Legacy values are migrated only once they passed the legacy checks. Looping actions keep
        // their position within the loop instead of being scaled as a plain tick count.
        if (!actionNormalized && legacyAuthoredPersistence) {
            elapsed = action.isLooping()
                    ? KuramaBossTuning.migrateLegacyLoopElapsed(
                            elapsed, action.getDurationTicks())
                    : KuramaBossTuning.migrateLegacyAuthoredTicks(elapsed);
            if (persistedLandingTick >= 0) {
                persistedLandingTick = KuramaBossTuning.migrateLegacyAuthoredTicks(persistedLandingTick);
            }
        }
        if (!actionNormalized && action.isLooping()) {
            elapsed = KuramaBossTuning.rebaseRuntimeLoopElapsed(
                    elapsed, action.getDurationTicks());
        }
        // The committed target is only persisted from version 2 on; actions that need a
        // live committed target are reset when it is missing outside a phase transition.
        committedTargetUuid = version >= 2 && compound.func_186855_b("CommittedTarget")
                ? compound.func_186857_a("CommittedTarget")
                : null;
        // An invalid pending phase forces normalization. A valid non-zero one marks the action as
        // part of a phase transition, and that transition is exempt from the committed-target
        // requirement below.
        boolean validPendingState = isValidPersistedTransition(phase, restoredPendingPhase, action);
        boolean transitionAction = restoredPendingPhase != 0 && validPendingState;
        if (!validPendingState) {
            actionNormalized = true;
        }
        if (version >= 2 && requiresLiveCommittedTarget(action, elapsed)
            && committedTargetUuid == null && !transitionAction) {
                actionNormalized = true;
            }
        // A combat action resumes only in a phase that allows it and with finite locked target,
        // origin and yaw. Otherwise root motion would start from unusable positions.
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
            // A recognizable transition that failed validation is restarted from its beginning
            // instead of dropping to idle. Health 1 keeps the boss alive until the next phase
            // takes over.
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
        if (actionNormalized) {
            managedPersistenceStateCoherent = false;
            action = KuramaBossAction.IDLE;
            elapsed = 0;
            restoredPendingPhase = 0;
            committedTargetUuid = null;
        }
        // Terminal state overrides everything above. Take C as the collapse tick: a saved counter
        // below C resumes DYING at that counter, and a counter of C + 7 resumes CORPSE at elapsed
        // 7.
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
            func_70606_j(1.0F);
        }
        field_70180_af.func_187227_b(ACTION_ID, action.getId());
        // The start tick is stored so that game time minus start reproduces elapsed. For example,
        // at game time 1000 with elapsed 40, the start tick is 960.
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
        // Recovery is capped at the phase's maximum and cleared when a transition was rebuilt.
        recoveryTicks = repairedPersistedTransition ? 0
                : MathHelper.func_76125_a(persistedRecovery,
                        0, maximumRecoveryTicks(phase));
        noTargetTicks = MathHelper.func_76125_a(
                compound.func_74762_e("NoTargetTicks"), 0, 600);
        encounterEpoch = Math.max(1, compound.func_150297_b("EncounterEpoch", 99)
                ? compound.func_74762_e("EncounterEpoch")
                : 1);
        introComplete = action != KuramaBossAction.INTRO || savedIntroComplete;
        // Returning and dormant flags only apply while no combat action is running.
        returningToAnchor = !action.isCombatAction() && compound.func_74767_n("Returning");
        dormantWaiting = !action.isCombatAction() && compound.func_74767_n("DormantWaiting");
        returnTicks = MathHelper.func_76125_a(compound.func_74762_e("ReturnTicks"), 0, 200);
            // Counters first saved in version 2 are clamped to their runtime ranges. Version 1
            // saves start them from zero.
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
                unreachableTargetUntilTick = KuramaBossPersistenceBounds
                        .restoreUnreachableTargetDeadline(
                                field_70170_p.func_82737_E(),
                                compound.func_74763_f("UnreachableRemaining"));
            } else {
                plannedActionId = -1;
                plannedVisualSeed = 0;
            committedTargetUuid = null;
                pressureTargetUuid = null;
                temporarilyUnreachableTargetUuid = null;
                resetMovementPressure();
            }
            // A normalized action cannot keep a plan, a pressure target, setup progress or
            // recovery from the discarded state.
            if (actionNormalized) {
                plannedActionId = -1;
                plannedVisualSeed = 0;
                pressureTargetUuid = null;
                facingReadyTicks = 0;
                actionSetupTicks = 0;
                recoveryTicks = 0;
            }

        anchor = readVector(compound, "Anchor", func_213303_ch());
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
        // A non-finite saved yaw falls back to field_70177_z.
        setLockedTarget(locked, Float.isFinite(lockedYaw)
                ? MathHelper.func_76142_g(lockedYaw) : field_70177_z);
            previousCombatAction = sanitizeCombatActionId(compound.func_150297_b("PreviousAction", 99)
                    ? compound.func_74762_e("PreviousAction") : -1);
            secondPreviousCombatAction = sanitizeCombatActionId(compound.func_150297_b("SecondPreviousAction", 99)
                ? compound.func_74762_e("SecondPreviousAction") : -1);

        int landingTick = persistedLandingTick;
        int minimumLandingTick = KuramaBossTuning.runtimeTicksForAuthored(65.0);
        int maximumLandingTick = KuramaBossTuning.runtimeTicksForAuthored(90.0);
        // A landing tick is kept only for SKYFALL_CRUSH, inside the runtime equivalents of
        // authored ticks 65..90, and not later than the restored elapsed. Any other case syncs -1.
        boolean validLanding = action == KuramaBossAction.SKYFALL_CRUSH
                && landingTick >= minimumLandingTick
                && landingTick <= maximumLandingTick
                && landingTick <= elapsed;
        field_70180_af.func_187227_b(SKYFALL_LANDING_TICK, validLanding ? landingTick : -1);

        cooldowns.clear();
            CompoundNBT cooldownTag = compound.func_74775_l("Cooldowns");
        for (KuramaBossAction candidate : KuramaBossAction.values()) {
            // A missing key reads as 0, so actions without a saved cooldown get no map entry. Only
            // positive remainders are stored.
            int persistedCooldown = Math.max(0, cooldownTag.func_74762_e(candidate.name()));
            if (legacyAuthoredPersistence) {
                persistedCooldown
                        = KuramaBossTuning.migrateLegacyAuthoredTicks(persistedCooldown);
            }
            int remaining = actionNormalized || repairedPersistedTransition
                    ? 0 : candidate.clampPersistedCooldown(persistedCooldown);
            if (remaining > 0) {
                cooldowns.put(candidate, remaining);
            }
        }

        actionHitCounts.clear();
        reachability.clear();
            ListNBT hits = compound.func_150295_c("ActionHits", 10);
            // At most 64 hit records are restored, each count clamped to 0..2. None are restored
            // after normalization or a rebuilt transition.
            for (int i = 0; !actionNormalized && !repairedPersistedTransition
                    && i < hits.size() && i < 64; i++) {
            CompoundNBT hit = hits.func_150305_b(i);
            if (hit.func_186855_b("Target")) {
                actionHitCounts.put(hit.func_186857_a("Target"),
                        MathHelper.func_76125_a(hit.func_74762_e("Count"), 0, 2));
            }
        }

        // The grab window is checked in authored ticks, inclusive from 40 to 88. The saved grab is
        // resumed only if it names the committed target.
        int restoredAuthoredElapsed = KuramaBossTuning.authoredTickFloor(elapsed);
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
        // The synced grabbed id is cleared on load. The grab is re-resolved from pendingGrabUuid
        // over up to 20 ticks.
        field_70180_af.func_187227_b(GRABBED_TARGET_ID, -1);

            KuramaBossAction planned = KuramaBossAction.byId(plannedActionId);
            // A plan is dropped in any of these cases:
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
        // A normalized, non-terminal boss left at or below health 1 is restored to full health, so
        // the transition placeholder value does not persist.
        if (actionNormalized && !persistedTerminalState && func_110143_aJ() <= 1.0F) {
            func_70606_j(func_110138_aP());
        }
        initialStateEstablished = true;
        previousTickPosition = func_213303_ch();
        updateBossBarStyle();
        // Tailfall zones are rebuilt only after the anchor and locked target are restored, since
        // the zones are derived from them.
        tailfallZones.clear();
        if (action == KuramaBossAction.NINEFOLD_TAILFALL) {
            rebuildTailfallZones();
            pendingTailfallWarningRestore = true;
                restoredTailfallElapsed = elapsed;
        } else {
            pendingTailfallWarningRestore = false;
            restoredTailfallElapsed = 0;
        }
        pendingActionVfxRestore = !actionNormalized
                && (action.isCombatAction() || action == KuramaBossAction.INTRO);
        restoredActionElapsed = pendingActionVfxRestore ? elapsed : 0;
        skipRestoredRootMotionTick = false;
        // Elapsed is frozen here while the world boss lifecycle is suspended, so the action does
        // not advance during suspension.
        suspendedActionElapsed = isWorldBossLifecycleSuspended() ? elapsed : -1;
        if (managedPersistenceStateCoherent) {
            // Validate a copy so the recovery version marker is not written into the loaded tag.
            CompoundNBT validationSnapshot = compound.func_74737_b();
            validationSnapshot.func_74768_a("KuramaWorldBossRecoveryVersion", 1);
            if (!isValidWorldBossRecoverySnapshot(validationSnapshot, getRewardEncounterId())) {
                managedPersistenceStateCoherent = false;
            }
        }
        // Target reconciliation runs only on the server and only for a living boss.
        if (!field_70170_p.field_72995_K && !persistedTerminalState) {
            reconcileCombatTargets();
        }
    }

}
