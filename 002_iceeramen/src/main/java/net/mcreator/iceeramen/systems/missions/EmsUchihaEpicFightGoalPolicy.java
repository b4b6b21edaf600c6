/*
 * Filters Epic Fight goal installation per entity and goal class, decides when an NPC may run the
 * animated attack goal or begin a swing, and keeps the EMS world boss's swing state in its
 * persistent NBT. A swing start bumps a sequence counter and writes a per-swing deadline, a series
 * deadline and the target UUID. A damaging hit is credited only when the current sequence differs
 * from the last credited one. Ending a swing or a series removes its own deadline, and removes the
 * target only if the other deadline has also lapsed. Most per-boss behavior is keyed on the
 * template id "ems_uchiha_world_boss".
 */
package net.mcreator.iceeramen.systems.missions;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.PainPathEntity;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.bosses.EnhancedClanBossSystem;
import net.mcreator.iceeramen.systems.bosses.SageBossCombatRuntime;
import net.mcreator.iceeramen.systems.facilitydefense.FacilityDefenseActorControl;
import net.mcreator.iceeramen.systems.jutsu.ExplosiveTagEntities;
import net.mcreator.iceeramen.systems.missions.fight.NpcMeleeCombo;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.ai.goal.Goal;
import net.minecraft.nbt.CompoundNBT;

/**
 * Decides which Epic Fight goals Shinobi NPCs receive and tracks the
 * Epic Fight melee swings of the EMS Uchiha world boss.
 */
public final class EmsUchihaEpicFightGoalPolicy {
    /**
     * Goals are matched by their exact getClass().getName(), so a subclass of either Epic Fight
     * goal does not match these names.
     */
    static final String TARGET_CHASING_GOAL_CLASS =
            "yesman.epicfight.world.entity.ai.goal.TargetChasingGoal";
    static final String ANIMATED_ATTACK_GOAL_CLASS =
            "yesman.epicfight.world.entity.ai.goal.AnimatedAttackGoal";

    /**
     * Persistent-data keys on the boss. The two "until" keys hold world-time deadlines as longs,
     * the sequence keys hold ints, and the target key holds a UUID.
     */
    static final String EPIC_MELEE_ACTIVE_UNTIL_KEY =
            "iceeramen_ems_epic_melee_active_until";
    static final String EPIC_MELEE_SERIES_UNTIL_KEY =
            "iceeramen_ems_epic_melee_series_until";
    static final String EPIC_MELEE_SEQUENCE_KEY =
            "iceeramen_ems_epic_melee_sequence";
    static final String EPIC_MELEE_RECORDED_SEQUENCE_KEY =
            "iceeramen_ems_epic_melee_recorded_sequence";
    static final String EPIC_MELEE_TARGET_KEY =
            "iceeramen_ems_epic_melee_target";
    /**
     * Both deadlines are set this many ticks ahead at swing start. A swing whose end call never
     * arrives therefore still lapses after 60 ticks.
     */
    private static final int EPIC_MELEE_FAILSAFE_TICKS = 60;

    /**
     * Weak keys let an NPC be garbage-collected without an explicit removal. The synchronized
     * wrapper guards each individual get and put.
     */
    private static final Map<ShinobiNpcEntity.CustomEntity, Boolean> EPIC_MELEE_OWNERS =
            Collections.synchronizedMap(new WeakHashMap<>());

    private EmsUchihaEpicFightGoalPolicy() {}

    /**
     * Checks run in order: Pain paths never, sage-boss actors never, and drill instructors never
     * get chasing or attack goals. Other Shinobi NPCs fall to the template rule. Any other entity,
     * or a null goal, is allowed.
     */
    public static boolean shouldInstall(Entity original,
                                        Goal goal) {
        if (original instanceof PainPathEntity) {
            return false;
        }
        if (original instanceof ShinobiNpcEntity.CustomEntity && goal != null) {
            ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) original;
            if (SageBossCombatRuntime.owns(npc)) {
                return false;
            }
            if (ExplosiveTagEntities.isDrillInstructor(npc)
                    && (TARGET_CHASING_GOAL_CLASS.equals(goal.getClass().getName())
                    || ANIMATED_ATTACK_GOAL_CLASS.equals(goal.getClass().getName()))) {
                return false;
            }
            return shouldInstall(npc.getTemplateId(), goal.getClass().getName());
        }
        return true;
    }

    /** Remembers EMS bosses that received the Epic Fight attack goal. */
    public static void observeGoalInstallation(Entity original,
                                               Goal goal) {
        if (original instanceof ShinobiNpcEntity.CustomEntity && goal != null
                && ANIMATED_ATTACK_GOAL_CLASS.equals(goal.getClass().getName())) {
            ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) original;
            // Only the EMS boss is remembered; the attack goal on any other NPC leaves the map
            // unchanged.
            if (isEmsBoss(npc)) {
                EPIC_MELEE_OWNERS.put(npc, Boolean.TRUE);
            }
        }
    }

    /** True when the Epic Fight attack goal was installed for this EMS boss. */
    public static boolean hasEpicMeleeOwner(@Nullable ShinobiNpcEntity.CustomEntity npc) {
        // isEmsBoss runs first, so a null or non-EMS NPC returns false without touching the map.
        return isEmsBoss(npc) && Boolean.TRUE.equals(EPIC_MELEE_OWNERS.get(npc));
    }

    /**
     * Sage-boss actors, drill instructors and NPCs in their own melee combo never run
     * the Epic Fight melee goal; the EMS boss runs it only during its current series
     * or when the movement controller allows a melee action.
     */
    public static boolean canExecuteEpicMeleeGoal(@Nullable Entity original) {
        // These three exclusions apply to any entity, not only Shinobi NPCs.
        if (SageBossCombatRuntime.owns(original)) return false;
        if (ExplosiveTagEntities.isDrillInstructor(original)) return false;
        if (NpcMeleeCombo.ownsMelee(original)) return false;
        if (!(original instanceof ShinobiNpcEntity.CustomEntity)) return true;
        ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) original;
        // For the EMS boss, an active series counts only if it targets the boss's current attack
        // target; otherwise the movement controller decides.
        return !isEmsBoss(npc)
                || isEpicMeleeSeriesActive(npc, npc.func_70638_az())
                || EmsUchihaTacticalMovementController.canStartMeleeAction(npc);
    }

    /**
     * Sage-boss actors get the answer from two of their own state flags. Other Shinobi NPCs are
     * suppressed only for the EMS template while its phase gate is active, and non-Shinobi
     * entities never are.
     */
    public static boolean shouldSuppressEpicMeleeCollider(@Nullable Entity original) {
        if (SageBossCombatRuntime.owns(original)) {
            return original.func_184218_aH() || ((ShinobiNpcEntity.CustomEntity) original).func_175446_cd();
        }
        if (!(original instanceof ShinobiNpcEntity.CustomEntity)) return false;
        ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) original;
        return suppressesEpicMeleeDuringPhaseGate(
                npc.getTemplateId(), EnhancedClanBossSystem.isEmsPhaseGateActive(npc));
    }

    /**
     * Other entities may always swing. The EMS boss may swing only at its current
     * attack target, while its series is active or the movement controller allows melee.
     */
    public static boolean canBeginEpicMeleeSwing(@Nullable Entity original,
                                                 @Nullable LivingEntity target) {
        if (!(original instanceof ShinobiNpcEntity.CustomEntity)) return true;
        ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) original;
        if (!isEmsBoss(npc)) return true;
        // Hitting a bystander or passing a null target always returns false for the EMS boss, even
        // during an active series.
        return target != null
                && target == npc.func_70638_az()
                && (isEpicMeleeSeriesActive(npc, target)
                || EmsUchihaTacticalMovementController.canStartMeleeAction(npc));
    }

    /** Starts a new swing sequence with a failsafe deadline for the committed target. */
    public static void recordEpicMeleeSwingStarted(@Nullable Entity original,
                                                   @Nullable LivingEntity target) {
        if (!(original instanceof ShinobiNpcEntity.CustomEntity) || target == null) {
            return;
        }
        ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) original;
        // A world is required because the deadlines are computed from its current time.
        if (!isEmsBoss(npc) || target != npc.func_70638_az() || npc.field_70170_p == null) return;
        CompoundNBT data = npc.getPersistentData();
        // An absent key reads as 0, so the first swing gets sequence 1. This differs from any
        // recorded value, which lets the new swing claim its hit slot.
        int sequence = nextSequence(data.func_74762_e(EPIC_MELEE_SEQUENCE_KEY));
        data.func_74768_a(EPIC_MELEE_SEQUENCE_KEY, sequence);
        long failsafe = safeAdd(npc.field_70170_p.func_82737_E(), EPIC_MELEE_FAILSAFE_TICKS);
        data.func_74772_a(EPIC_MELEE_ACTIVE_UNTIL_KEY, failsafe);
        // Both deadlines get the same value at start. The series can later be ended separately
        // through endEpicMeleeSeries.
        data.func_74772_a(EPIC_MELEE_SERIES_UNTIL_KEY, failsafe);
        data.func_186854_a(EPIC_MELEE_TARGET_KEY, target.func_110124_au());
        EnhancedClanBossSystem.onMeleeCommitment(npc, target);
    }

    /**
     * Records only the first damaging contact of the current swing sequence, so
     * several hits of one swing count once.
     */
    public static void recordEpicMeleeHit(@Nullable Entity original,
                                          @Nullable Entity contacted,
                                          boolean dealtDamage) {
        if (!dealtDamage || !(original instanceof ShinobiNpcEntity.CustomEntity)
                || !(contacted instanceof LivingEntity)) {
            return;
        }
        ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) original;
        // This call also removes the swing deadline, and possibly the target, once it has lapsed,
        // so a late hit after 60 ticks is ignored.
        if (!isEpicMeleeActionActive(npc)) return;
        CompoundNBT data = npc.getPersistentData();
        int sequence = data.func_74762_e(EPIC_MELEE_SEQUENCE_KEY);
        // For example, sequence 5 with recorded 4 credits the hit and records 5. A second contact
        // in the same swing then sees 5 equal to 5 and returns.
        if (!recordsOnlyFirstSuccessfulContact(sequence,
                data.func_74762_e(EPIC_MELEE_RECORDED_SEQUENCE_KEY), dealtDamage)) {
            return;
        }
        // Credit the committed target while it is still alive and recorded,
        // otherwise the entity that was actually hit.
        LivingEntity committedTarget = npc.func_70638_az();
        if (committedTarget == null || !committedTarget.func_70089_S()
                || !data.func_186855_b(EPIC_MELEE_TARGET_KEY)
                || !committedTarget.func_110124_au()
                        .equals(data.func_186857_a(EPIC_MELEE_TARGET_KEY))) {
            committedTarget = (LivingEntity) contacted;
        }
        // The sequence is stored before the notifications, so any re-entrant hit reported during
        // them is already rejected.
        data.func_74768_a(EPIC_MELEE_RECORDED_SEQUENCE_KEY, sequence);
        ShinobiNpcCombatBrain.recordSuccessfulMelee(npc);
        EnhancedClanBossSystem.onOffensiveAction(npc, committedTarget);
        FacilityDefenseActorControl.onOffensiveAction(npc, committedTarget);
    }

    /** Ends the current swing; the target is forgotten once the series has lapsed too. */
    public static void endEpicMeleeSwing(@Nullable Entity original) {
        if (!(original instanceof ShinobiNpcEntity.CustomEntity)) return;
        ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) original;
        if (!isEmsBoss(npc)) return;
        CompoundNBT data = npc.getPersistentData();
        data.func_82580_o(EPIC_MELEE_ACTIVE_UNTIL_KEY);
        if (!isDeadlineActive(data, EPIC_MELEE_SERIES_UNTIL_KEY,
                npc.field_70170_p == null ? Long.MAX_VALUE : npc.field_70170_p.func_82737_E())) {
            data.func_82580_o(EPIC_MELEE_TARGET_KEY);
        }
    }

    /** Ends the series; the target is forgotten unless a swing is still running. */
    public static void endEpicMeleeSeries(@Nullable Entity original) {
        if (!(original instanceof ShinobiNpcEntity.CustomEntity)) return;
        ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) original;
        if (!isEmsBoss(npc)) return;
        CompoundNBT data = npc.getPersistentData();
        data.func_82580_o(EPIC_MELEE_SERIES_UNTIL_KEY);
        if (!isDeadlineActive(data, EPIC_MELEE_ACTIVE_UNTIL_KEY,
                npc.field_70170_p == null ? Long.MAX_VALUE : npc.field_70170_p.func_82737_E())) {
            data.func_82580_o(EPIC_MELEE_TARGET_KEY);
        }
    }

    /** True while the current swing's deadline has not passed. */
    public static boolean isEpicMeleeActionActive(@Nullable ShinobiNpcEntity.CustomEntity npc) {
        // A missing deadline key reads as 0, which is never after the current time, so the boss is
        // inactive until a swing starts.
        if (!isEmsBoss(npc) || npc.field_70170_p == null) return false;
        CompoundNBT data = npc.getPersistentData();
        long until = data.func_74763_f(EPIC_MELEE_ACTIVE_UNTIL_KEY);
        // A deadline equal to the current time already counts as lapsed. Reading here also clears
        // stale swing state as a side effect.
        if (until <= npc.field_70170_p.func_82737_E()) {
            data.func_82580_o(EPIC_MELEE_ACTIVE_UNTIL_KEY);
            if (!isDeadlineActive(data, EPIC_MELEE_SERIES_UNTIL_KEY,
                    npc.field_70170_p.func_82737_E())) {
                data.func_82580_o(EPIC_MELEE_TARGET_KEY);
            }
            return false;
        }
        return true;
    }

    /**
     * This works on any NPC without a template check. The sequence counters and the owner map are
     * left untouched, so numbering continues after a reset.
     */
    public static void reset(ShinobiNpcEntity.CustomEntity npc) {
        if (npc == null) {
            return;
        }
        CompoundNBT data = npc.getPersistentData();
        data.func_82580_o(EPIC_MELEE_ACTIVE_UNTIL_KEY);
        data.func_82580_o(EPIC_MELEE_SERIES_UNTIL_KEY);
        data.func_82580_o(EPIC_MELEE_TARGET_KEY);
    }

    /** The EMS world boss never receives Epic Fight's target-chasing goal. */
    static boolean shouldInstall(String templateId, String goalClassName) {
        // This blocks only the EMS boss and chasing-goal pair. A null template id compares unequal
        // and is allowed.
        return !"ems_uchiha_world_boss".equals(templateId)
                || !TARGET_CHASING_GOAL_CLASS.equals(goalClassName);
    }

    /** Only a new Epic Fight sequence with real damage may claim the hit slot. */
    static boolean recordsOnlyFirstSuccessfulContact(int sequence, int recordedSequence,
                                                     boolean dealtDamage) {
        // A sequence of 0 means no swing has ever started, so a hit then is never recorded.
        return dealtDamage && sequence > 0 && recordedSequence != sequence;
    }

    /** A Susanoo shell is owned when its parent is the combat owner. */
    public static boolean isOwnedSusanooShell(@Nullable UUID combatOwnerId,
                                              @Nullable UUID shellParentId) {
        // A null owner gives false, and so does a null parent when the owner is set.
        return combatOwnerId != null && combatOwnerId.equals(shellParentId);
    }

    /** The EMS world boss suppresses its Epic Fight melee collider during a phase gate. */
    static boolean suppressesEpicMeleeDuringPhaseGate(@Nullable String templateId,
                                                      boolean phaseGateActive) {
        return phaseGateActive && "ems_uchiha_world_boss".equals(templateId);
    }

    private static boolean isEmsBoss(@Nullable ShinobiNpcEntity.CustomEntity npc) {
        return npc != null && "ems_uchiha_world_boss".equals(npc.getTemplateId());
    }

    private static int nextSequence(int current) {
        // The counter wraps from Integer.MAX_VALUE back to 1, never producing 0 or a negative
        // value that would fail the sequence > 0 test.
        return current >= Integer.MAX_VALUE ? 1 : current + 1;
    }

    private static long safeAdd(long value, int amount) {
        // Saturates instead of overflowing; for example, Long.MAX_VALUE - 10 plus 60 yields
        // Long.MAX_VALUE.
        return value > Long.MAX_VALUE - amount ? Long.MAX_VALUE : value + amount;
    }

    private static boolean isEpicMeleeSeriesActive(ShinobiNpcEntity.CustomEntity npc,
                                                   @Nullable LivingEntity target) {
        if (!isEmsBoss(npc) || npc.field_70170_p == null || target == null
                || target != npc.func_70638_az()) {
            return false;
        }
        CompoundNBT data = npc.getPersistentData();
        if (!isDeadlineActive(data, EPIC_MELEE_SERIES_UNTIL_KEY,
                npc.field_70170_p.func_82737_E())
                || !data.func_186855_b(EPIC_MELEE_TARGET_KEY)
                || !target.func_110124_au().equals(
                data.func_186857_a(EPIC_MELEE_TARGET_KEY))) {
            // Any mismatch, such as a changed attack target or a lapsed deadline, cancels the
            // series. The stored target UUID stays until a later end or expiry removes it.
            data.func_82580_o(EPIC_MELEE_SERIES_UNTIL_KEY);
            return false;
        }
        return true;
    }

    private static boolean isDeadlineActive(CompoundNBT data, String key, long now) {
        // The comparison is strict, so a deadline equal to now is inactive.
        return data != null && data.func_74763_f(key) > now;
    }
}
