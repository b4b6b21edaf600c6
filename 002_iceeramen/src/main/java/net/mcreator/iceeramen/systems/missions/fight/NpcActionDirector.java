package net.mcreator.iceeramen.systems.missions.fight;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.jutsu.AkamaruPupEntity;
import net.mcreator.iceeramen.systems.jutsu.CombatControlStatusSystem;
import net.mcreator.iceeramen.systems.jutsu.DokiConductor;
import net.mcreator.iceeramen.systems.jutsu.FangOverFangDrill;
import net.mcreator.iceeramen.systems.jutsu.StoryKitMoves;
import net.mcreator.iceeramen.systems.missions.NpcJutsuDefinition;
import net.mcreator.iceeramen.systems.movement.NpcPathingStandard;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;

/**
 * Shapes the decisions of NPCs attached to a fight: forced moves and rule
 * weights, telegraphed wind-ups (root / aim / interruptible), and scripted
 * combos. For detached NPCs {@link #tickPre} falls through to the standard
 * pathing and gap closer. State lives in a weak map keyed by entity.
 */
public final class NpcActionDirector {

    /** Damage taken during a wind-up, as a share of max health, that breaks a STAGGER telegraph. */
    public static final double STAGGER_DAMAGE_RATIO = 0.08D;

    /** Minimum ticks between two staggers. */
    public static final int STAGGER_LOCKOUT_TICKS = 100;

    /** Punish window, in ticks. */
    public static final int PUNISH_WINDOW_TICKS = 20;

    /** After a wind-up ends, a forced move applies within this many ticks or is dropped. */
    private static final int ARMED_TICKS = 10;

    /** Give up on a combo step after waiting this long for its move to become usable. */
    private static final int COMBO_STALL_TICKS = 30;

    private static final int HIT_MEMORY_TICKS = 12;

    /** Per-NPC director state. */
    static final class State {
        /** Move id currently winding up. */
        @Nullable String windupMove;
        @Nullable NpcFightSpec.TelegraphSpec telegraph;
        long windupStart;
        /** windup tick at or past which the cast fires. */
        long windupEnd;
        /** Damage eaten during this windup — STAGGER only counts past a share of max HP. */
        float windupDamage;
        @Nullable Vector3d lockedAim;
        /** Move id that just survived telegraphing and has to cast next (or get dropped). */
        @Nullable String armedMove;
        long armedUntil;
        long lastStagger = -10000L;

        @Nullable String combo;
        int comboStep;
        int comboRepeats;
        /** Tick since which the current step has been waiting for its move to become usable. */
        long comboWaitingSince = -1L;
        /** The previous step's cast — step gates measure "since then" from here. */
        long lastComboCast;
        /**
         * Starts far in the past so no hit counts before one has landed.
         */
        long lastHit = -10000L;
        final Map<String, Long> comboReadyAt = new HashMap<>();

        long decisionTick = -1L;
        boolean[] firedRules = new boolean[0];
        @Nullable NpcTargetSnapshot snapshot;
    }

    /**
     * Weak keys let an NPC's state go once nothing else refers to the entity.
     */
    private static final Map<ShinobiNpcEntity.CustomEntity, State> STATES = new WeakHashMap<>();

    private NpcActionDirector() {
    }

    private static State state(ShinobiNpcEntity.CustomEntity npc) {
        State s = STATES.get(npc);
        if (s == null) {
            s = new State();
            STATES.put(npc, s);
        }
        return s;
    }

    /**
     * Tick-start shaping. True = skip the rest of the tick: a story kit,
     * pathing or the gap closer owns it, or a wind-up is in progress.
     */
    public static boolean tickPre(ShinobiNpcEntity.CustomEntity npc, @Nullable LivingEntity target) {
        // Detached NPCs never read or create director state.
        if (!NpcFightRuntime.isAttached(npc)) {
            return NpcPathingStandard.tick(npc, target) || NpcGapCloser.tickStandard(npc, target);
        }
        // Story kits that own the NPC's tick take precedence over everything else.
        if (FangOverFangDrill.ownsTick(npc)) return true;
        if (AkamaruPupEntity.holdsOwner(npc)) return true;
        if (StoryKitMoves.ownsTick(npc)) return true;
        if (NpcPathingStandard.tick(npc, target)) return true;
        if (NpcGapCloser.tick(npc, target)) return true;

        State s = STATES.get(npc);
        if (s == null || s.windupMove == null) return false;
        long now = npc.field_70170_p.func_82737_E();
        NpcFightSpec.TelegraphSpec telegraph = s.telegraph;
        // Losing the target or being silenced drops the wind-up with no cooldown penalty, unlike
        // interrupt, and hands the tick back.
        if (target == null || !target.func_70089_S() || CombatControlStatusSystem.isJutsuSilenced(npc)) {
            cancelWindup(npc, s, "lost");
            return false;
        }
        boolean rooted = CombatControlStatusSystem.isMovementRooted(npc);
        // windupMove and telegraph are always set and cleared together, so telegraph is non-null
        // here.
        if (rooted && telegraph.interrupt != NpcFightSpec.Interrupt.NONE) {
            // Being rooted breaks an interruptible wind-up instead of letting
            // the move fire through the lock.
            interrupt(npc, s, now);
            return true;
        }
        if (!telegraph.mobile) {
            npc.func_70661_as().func_75499_g();
            Vector3d drift = npc.func_213322_ci();
            // Only downward motion is kept, so a rooted wind-up still falls but neither drifts nor
            // rises.
            npc.func_213317_d(new Vector3d(0.0D, Math.min(0.0D, drift.field_72448_b), 0.0D));
        }
        Vector3d aim = s.lockedAim != null ? s.lockedAim : target.func_213303_ch();
        // Looks at the aim point raised by the target's eye height.
        npc.func_70671_ap().func_75650_a(aim.field_72450_a, aim.field_72448_b + target.func_70047_e(),
                aim.field_72449_c, 30.0F, 30.0F);
        faceTowards(npc, aim);

        if (telegraph.lockAim && s.lockedAim == null
                && now >= s.windupEnd - Math.max(2L, (s.windupEnd - s.windupStart) / 4L)) {
            s.lockedAim = target.func_213303_ch();
        }
        if (now >= s.windupEnd) {
            s.armedMove = s.windupMove;
            s.armedUntil = now + ARMED_TICKS;
            s.windupMove = null;
            s.telegraph = null;
            // Returning false lets the cast run this tick; beginWindup then sees the armed move
            // and clears it instead of opening a second wind-up.
            return false; // the cast picks it up this same tick
        }
        return true;
    }

    /**
     * Weight multiplier for a candidate move. 0.0 excludes it (disallowed by
     * the move policy, or a clone / story copy using anything but melee);
     * otherwise the runtime weight times the spec's weight param and, on a
     * decision tick, the fired rules' multiplier. Without an encounter only
     * the engage grace filter applies.
     */
    public static double weightMultiplier(ShinobiNpcEntity.CustomEntity npc, NpcJutsuDefinition definition) {
        NpcFightRuntime.Encounter encounter = NpcFightRuntime.encounter(npc);
        // A null definition gets 1.0 whether or not there is an encounter.
        if (definition == null) return 1.0D;
        if (encounter == null) {
            // During engage grace only allowed moves count.
            return NpcEngageGrace.covers(npc) && !NpcFightMovePolicy.isAllowed(definition.getId()) ? 0.0D : 1.0D;
        }
        if (!NpcFightMovePolicy.isAllowed(definition.getId())) return 0.0D;
        // A clone only uses melee.
        if (NpcFightClones.isClone(npc) && !"melee".equals(definition.getId())) return 0.0D;
        // Story copies only use melee as well.
        if (NpcFightStoryCopies.isCopy(npc)
                && !"melee".equals(definition.getId())) return 0.0D;

        double weight = NpcFightRuntime.weight(npc, definition);
        weight *= Math.max(0.0D, encounter.spec.moveParam(definition.getId(), "weight", 1.0D));
        State s = STATES.get(npc);
        // The rules' multiplier applies only on the tick prepareDecision ran, so older fired flags
        // are ignored.
        if (s != null && s.decisionTick == npc.field_70170_p.func_82737_E() && !encounter.spec.rules.isEmpty()) {
            weight *= NpcMoveRuleEngine.weight(encounter.spec.rules, s.firedRules, definition.getId());
        }
        return weight;
    }

    /**
     * Once per pick tick: build the target snapshot, fire the rule predicates,
     * and emit rule barks. Idempotent within a tick.
     */
    public static void prepareDecision(ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
        NpcFightRuntime.Encounter encounter = NpcFightRuntime.encounter(npc);
        if (encounter == null || target == null) return;
        State s = state(npc);
        long now = npc.field_70170_p.func_82737_E();
        // A second call in the same tick keeps the first snapshot and fired rules.
        if (s.decisionTick == now) return;
        s.decisionTick = now;
        s.snapshot = NpcTargetSnapshot.of(npc, target);
        s.firedRules = NpcMoveRuleEngine.fire(encounter.spec.rules, s.snapshot, npc.func_70681_au());
        String bark = NpcMoveRuleEngine.bark(encounter.spec.rules, s.firedRules);
        if (bark != null) NpcBarkService.bark(encounter, bark, false);
    }

    /**
     * A move the NPC is committed to, or null for the normal weighted roll:
     * the just-survived armed move, else the open combo's current step, else
     * a newly started combo's first step, else a rule-preferred move.
     */
    @Nullable
    public static NpcJutsuDefinition forcedPick(ShinobiNpcEntity.CustomEntity npc, LivingEntity target,
                                                List<NpcJutsuDefinition> usable) {
        NpcFightRuntime.Encounter encounter = NpcFightRuntime.encounter(npc);
        if (encounter == null || usable == null || usable.isEmpty()) return null;
        State s = state(npc);
        long now = npc.field_70170_p.func_82737_E();

        if (s.armedMove != null) {
            NpcJutsuDefinition armed = find(usable, s.armedMove);
            // An armed move that is not usable right now stays armed until armedUntil passes; it
            // is only cleared after the window.
            if (armed != null && now <= s.armedUntil) return armed;
            if (now > s.armedUntil) s.armedMove = null;
        }

        prepareDecision(npc, target);

        if (s.combo != null) {
            NpcJutsuDefinition step = currentComboMove(npc, encounter, s, usable, now);
            // A waiting step leaves combo set, so no new combo starts and the rule-preferred move
            // is tried. If the combo ended inside currentComboMove, a new one can start this same
            // tick.
            if (step != null) return step;
        }
        // Start a combo only when none is running.
        if (s.combo == null) {
            String ruleCombo = NpcMoveRuleEngine.combo(encounter.spec.rules, s.firedRules);
            NpcFightSpec.ComboSpec next = ruleCombo != null ? encounter.spec.combos.get(ruleCombo)
                    : rollCombo(npc, encounter, s, now);
            if (next != null && startCombo(npc, s, next, now)) {
                // A first step that cannot cast yet falls through to the preferred move while the
                // combo stays open.
                NpcJutsuDefinition first = currentComboMove(npc, encounter, s, usable, now);
                if (first != null) return first;
            }
        }
        String preferred = NpcMoveRuleEngine.preferred(encounter.spec.rules, s.firedRules);
        return preferred != null ? find(usable, preferred) : null;
    }

    /**
     * Before a chosen move casts: open its wind-up. True consumes the cast —
     * the move charges and fires later. Moves without a telegraph cast right
     * away, and so does the armed move once its wind-up has finished.
     */
    public static boolean beginWindup(ShinobiNpcEntity.CustomEntity npc, LivingEntity target, NpcJutsuDefinition definition) {
        NpcFightRuntime.Encounter encounter = NpcFightRuntime.encounter(npc);
        if (encounter == null || definition == null || target == null) return false;
        State s = state(npc);
        long now = npc.field_70170_p.func_82737_E();

        if (definition.getId().equals(s.armedMove) && now <= s.armedUntil) {
            s.armedMove = null;
            return false;
        }
        NpcFightSpec.TelegraphSpec telegraph = telegraph(encounter, definition.getId());
        if (telegraph == null || telegraph.windup <= 0) return false;

        // Scaled ticks, never below 1. A windup of 20 at scale 0.75 gives 15; a scale small enough
        // to round to 0 still gives 1.
        int ticks = Math.max(1, (int) Math.round(telegraph.windup * encounter.scaling.windupScale));
        s.windupMove = definition.getId();
        s.telegraph = telegraph;
        s.windupStart = now;
        s.windupEnd = now + ticks;
        s.windupDamage = 0.0F;
        s.lockedAim = null;
        return true;
    }

    /**
     * A cast went off: report it, then advance the open combo or close it out.
     * A repeating step clears the move's cooldown and shortens the cast
     * cooldown to the step gap before the next repeat.
     */
    public static void onCastSucceeded(ShinobiNpcEntity.CustomEntity npc, LivingEntity target, NpcJutsuDefinition definition) {
        NpcFightRuntime.Encounter encounter = NpcFightRuntime.encounter(npc);
        if (encounter == null || definition == null) return;
        NpcFightRuntime.onMemberCast(npc, target, definition.getId());
        DokiConductor.onBossCast(npc, definition.getId());
        State s = state(npc);
        long now = npc.field_70170_p.func_82737_E();
        if (s.combo == null) return;
        NpcFightSpec.ComboSpec combo = encounter.spec.combos.get(s.combo);
        // A step index past the end, or a combo id no longer in the spec, closes the combo.
        if (combo == null || s.comboStep >= combo.steps.size()) {
            endCombo(s, combo, now);
            return;
        }
        NpcFightSpec.StepSpec step = combo.steps.get(s.comboStep);
        // A cast of any other move leaves the combo where it is.
        if (step.move == null || !step.move.equals(definition.getId())) return;
        s.lastComboCast = now;
        s.comboWaitingSince = -1L;
        // A repeat of 0 or 1 advances after one cast.
        if (++s.comboRepeats < step.repeat) {
            npc.setJutsuCooldown(definition.getId(), 0);
            // min only shortens an existing cast cooldown, never lengthens it.
            npc.setCastCooldown(Math.min(npc.getCastCooldown(), step.gap));
            return;
        }
        s.comboRepeats = 0;
        s.comboStep++;
        // Move-less steps are consumed now: their waits add to the next cast
        // delay and their barks fire.
        int tailWait = 4;
        while (s.comboStep < combo.steps.size()) {
            NpcFightSpec.StepSpec next = combo.steps.get(s.comboStep);
            if (next.move != null) break;
            if (next.wait > 0) tailWait += next.wait;
            if (next.bark != null) NpcBarkService.bark(encounter, next.bark, true);
            s.comboStep++;
        }
        if (s.comboStep >= combo.steps.size()) {
            endCombo(s, combo, now);
        } else {
            // Delay the next step by the accumulated waits.
            npc.setCastCooldown(Math.min(npc.getCastCooldown(), tailWait));
        }
    }

    /** A cast failed: the open combo ends. */
    public static void onCastFailed(ShinobiNpcEntity.CustomEntity npc, NpcJutsuDefinition definition) {
        State s = STATES.get(npc);
        if (s == null || s.combo == null) return;
        // Only attached NPCs close the combo here; a detached NPC's combo is left as it is.
        if (NpcFightRuntime.isAttached(npc)) {
            NpcFightRuntime.Encounter encounter = NpcFightRuntime.encounter(npc);
            endCombo(s, encounter == null ? null : encounter.spec.combos.get(s.combo), npc.field_70170_p.func_82737_E());
        }
    }

    // ---- Hook entry points -------------------------------------------------

    /** Damage taken: counts toward the wind-up's stagger threshold and may interrupt it. */
    static void onDamaged(ShinobiNpcEntity.CustomEntity npc, float amount) {
        State s = STATES.get(npc);
        if (s == null || s.windupMove == null || s.telegraph == null) return;
        long now = npc.field_70170_p.func_82737_E();
        s.windupDamage += Math.max(0.0F, amount);
        NpcFightSpec.Interrupt rule = s.telegraph.interrupt;
        // STAGGER compares the damage summed over this wind-up, reset in beginWindup. With 50 max
        // health the threshold is 4.0.
        boolean staggered = (rule == NpcFightSpec.Interrupt.ANY_HIT && amount > 0.0F)
                || (rule == NpcFightSpec.Interrupt.STAGGER
                && s.windupDamage >= npc.func_110138_aP() * STAGGER_DAMAGE_RATIO);
        // Within STAGGER_LOCKOUT_TICKS of the last stagger, damage still adds up but does not
        // interrupt. The -10000 start lets the first stagger through.
        if (staggered && now - s.lastStagger >= STAGGER_LOCKOUT_TICKS) interrupt(npc, s, now);
    }

    /** The NPC landed a hit; combo step gates read this stamp. */
    static void onLandedHit(ShinobiNpcEntity.CustomEntity npc) {
        // Only attached NPCs get state created from a hit.
        if (NpcFightRuntime.isAttached(npc)) state(npc).lastHit = npc.field_70170_p.func_82737_E();
    }

    /** Drops the wind-up, the armed move and the open combo. */
    public static void cancel(ShinobiNpcEntity.CustomEntity npc) {
        State s = STATES.get(npc);
        if (s == null) return;
        s.windupMove = null;
        s.telegraph = null;
        s.armedMove = null;
        s.combo = null;
    }

    /**
     * Null-safe; a null NPC is never winding up.
     */
    public static boolean isWindingUp(@Nullable ShinobiNpcEntity.CustomEntity npc) {
        State s = npc == null ? null : STATES.get(npc);
        return s != null && s.windupMove != null;
    }

    // ---- Combos, telegraphs, rules -----------------------------------------

    @Nullable
    static NpcFightSpec.TelegraphSpec telegraph(NpcFightRuntime.Encounter encounter, String moveId) {
        return encounter.spec.telegraphs.get(moveId);
    }

    private static void interrupt(ShinobiNpcEntity.CustomEntity npc, State s, long now) {
        // Break the wind-up and the open combo, and put the move and the cast on cooldown.
        String move = s.windupMove;
        s.lastStagger = now;
        s.windupMove = null;
        s.telegraph = null;
        s.combo = null;
        if (move != null) {
            int current = npc.getJutsuCooldown(move);
            // max keeps a longer cooldown already running: the move gets at least 40 ticks and
            // casting at least 20.
            npc.setJutsuCooldown(move, Math.max(current, 40));
        }
        npc.setCastCooldown(Math.max(npc.getCastCooldown(), 20));
    }

    private static void cancelWindup(ShinobiNpcEntity.CustomEntity npc, State s, String reason) {
        s.windupMove = null;
        s.telegraph = null;
    }

    private static void faceTowards(ShinobiNpcEntity.CustomEntity npc, Vector3d aim) {
        double dx = aim.field_72450_a - npc.func_226277_ct_();
        double dz = aim.field_72449_c - npc.func_226281_cx_();
        // atan2 in degrees minus 90 fits the game's yaw. A target straight along +z gives 90 - 90
        // = 0. All three yaw fields are set so body and head agree.
        float yaw = (float) (MathHelper.func_181159_b(dz, dx) * (180.0D / Math.PI)) - 90.0F;
        npc.field_70177_z = yaw;
        npc.field_70759_as = yaw;
        npc.field_70761_aq = yaw;
    }

    /** The open combo's current step move, or null while it waits for the move or once the combo ends. */
    @Nullable
    private static NpcJutsuDefinition currentComboMove(ShinobiNpcEntity.CustomEntity npc, NpcFightRuntime.Encounter encounter,
                                                       State s, List<NpcJutsuDefinition> usable, long now) {
        NpcFightSpec.ComboSpec combo = encounter.spec.combos.get(s.combo);
        if (combo == null || s.comboStep >= combo.steps.size()) {
            endCombo(s, combo, now);
            return null;
        }
        NpcFightSpec.StepSpec step = combo.steps.get(s.comboStep);
        // A gate failing at a step boundary just closes the combo. A repeating
        // step never re-tests its gate.
        if (step.onlyIf != null && s.comboStep > 0 && s.comboRepeats == 0) {
            // A hit counts for the previous step only if it landed no earlier than one tick before
            // that step's cast and at most 48 ticks ago. With a cast at 100, a hit at 99 passes
            // until tick 147 and fails from 148 on.
            boolean hit = s.lastHit >= s.lastComboCast - 1L && now - s.lastHit <= 48L;
            boolean pass;
            switch (step.onlyIf) {
                case PREV_HIT:
                    pass = hit;
                    break;
                case PREV_MISSED:
                    pass = !hit;
                    break;
                default:
                    // Any other gate passes only if the last snapshot shows the target guarding.
                    pass = s.snapshot != null && s.snapshot.guarding;
                    break;
            }
            if (!pass) {
                endCombo(s, combo, now);
                return null;
            }
        }
        NpcJutsuDefinition move = step.move == null ? null : find(usable, step.move);
        if (move != null) return move;
        // Move not usable right now: wait, but give up after COMBO_STALL_TICKS.
        if (s.comboWaitingSince < 0L) s.comboWaitingSince = now;
        if (now - s.comboWaitingSince > COMBO_STALL_TICKS) endCombo(s, combo, now);
        return null;
    }

    /** Roll one combo that qualifies (range, cooldown, weight roll) — null for none this decision. */
    @Nullable
    private static NpcFightSpec.ComboSpec rollCombo(ShinobiNpcEntity.CustomEntity npc, NpcFightRuntime.Encounter encounter,
                                                    State s, long now) {
        if (encounter.spec.combos.isEmpty() || s.snapshot == null) return null;
        for (NpcFightSpec.ComboSpec combo : encounter.spec.combos.values()) {
            // weight 0 = only a rule starts it.
            if (combo.weight <= 0) continue;
            Long readyAt = s.comboReadyAt.get(combo.id);
            if (readyAt != null && now < readyAt) continue;
            if (s.snapshot.distance < combo.rangeMin || s.snapshot.distance > combo.rangeMax) continue;
            // Chance per decision is weight × 0.08: weight 5 gives 40%, and 12.5 or more always
            // passes. The first combo that qualifies wins.
            if (!(npc.func_70681_au().nextDouble() < combo.weight * 0.08)) continue;
            return combo;
        }
        return null;
    }

    private static boolean startCombo(ShinobiNpcEntity.CustomEntity npc, State s, NpcFightSpec.ComboSpec combo, long now) {
        Long readyAt = s.comboReadyAt.get(combo.id);
        // Also blocks combos started by a rule while they are on cooldown.
        if (readyAt != null && now < readyAt) return false;
        s.combo = combo.id;
        s.comboStep = 0;
        s.comboRepeats = 0;
        s.comboWaitingSince = now;
        s.lastComboCast = now;
        return true;
    }

    private static void endCombo(State s, @Nullable NpcFightSpec.ComboSpec combo, long now) {
        // The cooldown counts from the end. Ending with a null spec sets none.
        if (combo != null) s.comboReadyAt.put(combo.id, now + combo.cooldown);
        s.combo = null;
        s.comboStep = 0;
        s.comboRepeats = 0;
        s.comboWaitingSince = -1L;
    }

    @Nullable
    private static NpcJutsuDefinition find(List<NpcJutsuDefinition> usable, String id) {
        for (NpcJutsuDefinition d : usable) {
            if (d.getId().equals(id)) return d;
        }
        return null;
    }
}
