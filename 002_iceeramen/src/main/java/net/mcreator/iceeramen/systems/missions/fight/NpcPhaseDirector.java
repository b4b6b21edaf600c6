package net.mcreator.iceeramen.systems.missions.fight;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.bosses.EmsUchihaAttackPolicy;
import net.mcreator.iceeramen.systems.bosses.EnhancedClanBossSystem;
import net.mcreator.iceeramen.systems.facilitydefense.FacilityDefenseActorControl;
import net.mcreator.iceeramen.systems.jutsu.NpcSageSummonOwner;
import net.mcreator.iceeramen.systems.missions.NpcCombatPhase;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplate;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.DamageSource;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.util.text.TextFormatting;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Drives combat phases of attached story actors: health-ratio phase synchronization,
 * transition gating, a bounded invulnerability window, and death cancellation that advances
 * to the next phase instead of killing the actor.
 *
 * <p><b>Activation threshold.</b> A phase activates once health is at or below its ratio
 * boundary. A single hit may drop health at most to the next unfired boundary.
 *
 * <p><b>Death interception.</b> While a next phase still exists, a death event is cancelled,
 * health is pinned at that phase's boundary (at least 1) and the phase is entered. Out-of-world
 * damage bypasses the script. In the final phase death proceeds normally.
 *
 * <p>A reduce-to floor supplied by the fight runtime takes precedence over phase handling:
 * damage and death are stopped at the floor and its consequence runs.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class NpcPhaseDirector {

    /** Persisted attachment flag. Its presence is the single attached predicate. */
    public static final String ATTACHED_KEY = "iceeramen_phase_director";
    /** Transition gate: no re-synchronization while the current world time is before this. */
    static final String GATE_KEY = ATTACHED_KEY + "_gate";
    /** Invulnerability deadline in game ticks. */
    static final String INVULNERABLE_KEY = ATTACHED_KEY + "_invulnerable_until";

    /** Minimum ticks between phase transitions. */
    public static final int TRANSITION_GATE_TICKS = 20;
    /** Cast cooldown and gate length applied on a transition. */
    public static final int TRANSITION_RECOVERY_TICKS = 20;
    /** Upper bound for any invulnerability window. */
    public static final int MAX_INVULNERABLE_TICKS = 60;

    /** Notified after a phase has been entered. */
    public interface PhaseListener {
        /**
         * Runs inside transition after the new phase is applied and the bar is updated;
         * previousPhase is the clamped number the actor was in.
         */
        void onPhaseEntered(ShinobiNpcEntity.CustomEntity npc, int previousPhase, NpcCombatPhase phase);
    }

    /**
     * Copy-on-write so a listener may add or remove listeners while transition iterates, without a
     * ConcurrentModificationException.
     */
    private static final List<PhaseListener> LISTENERS = new CopyOnWriteArrayList<>();

    private NpcPhaseDirector() {}

    public static void addListener(PhaseListener listener) {
        // Null and duplicate registrations are ignored, so each listener is called at most once
        // per transition.
        if (listener != null && !LISTENERS.contains(listener)) LISTENERS.add(listener);
    }

    public static void removeListener(PhaseListener listener) {
        LISTENERS.remove(listener);
    }

    /**
     * Server-side actors with a template that are not owned by another combat system:
     * persistent bosses, reward-suppressed and EMS actors (unless they are story EMS),
     * facility defenders, and summon-owned bosses are excluded.
     */
    public static boolean canAttach(@Nullable ShinobiNpcEntity.CustomEntity npc) {
        // Client-side copies never attach. The reward-suppression and EMS exclusions both give way
        // for story EMS actors, so a story EMS actor passes both checks.
        return npc != null
                && npc.field_70170_p != null
                && !npc.field_70170_p.field_72995_K
                && npc.getTemplate() != null
                && !EnhancedClanBossSystem.isPersistentBossActor(npc)
                && (!EnhancedClanBossSystem.suppressesGenericNpcRewards(npc) || isStoryEms(npc))
                && !FacilityDefenseActorControl.isDefender(npc)
                && !NpcSageSummonOwner.isBoss(npc)
                && (!EmsUchihaAttackPolicy.isEmsTemplate(npc.getTemplateId()) || isStoryEms(npc));
    }

    /**
     * EMS-template actors spawned as a {@code story_fight} encounter and not part of the
     * persistent boss system.
     */
    public static boolean isStoryEms(@Nullable ShinobiNpcEntity.CustomEntity npc) {
        return npc != null && EmsUchihaAttackPolicy.isEmsTemplate(npc.getTemplateId())
                && "story_fight".equals(npc.getEncounterType())
                && !EnhancedClanBossSystem.isPersistentBossActor(npc);
    }

    /**
     * Returns false and leaves the actor's data untouched when canAttach refuses.
     */
    public static boolean attach(ShinobiNpcEntity.CustomEntity npc) {
        if (!canAttach(npc)) return false;
        CompoundNBT data = npc.getPersistentData();
        data.func_74757_a(ATTACHED_KEY, true);
        // Gate and invulnerability values from an earlier attachment are cleared so the new
        // attachment starts ungated and vulnerable.
        data.func_82580_o(GATE_KEY);
        data.func_82580_o(INVULNERABLE_KEY);
        return true;
    }

    public static boolean isAttached(@Nullable ShinobiNpcEntity.CustomEntity npc) {
        return npc != null && npc.getPersistentData().func_74767_n(ATTACHED_KEY);
    }

    /** Clears all director state. Idempotent and null-safe. */
    public static void detach(ShinobiNpcEntity.CustomEntity npc) {
        if (npc == null) return;
        CompoundNBT data = npc.getPersistentData();
        data.func_82580_o(ATTACHED_KEY);
        data.func_82580_o(GATE_KEY);
        data.func_82580_o(INVULNERABLE_KEY);
    }

    /**
     * Resolves the active phase: the runtime's scripted phase if any, otherwise the actor's
     * synchronized phase number when it is in range, otherwise phase 1.
     */
    public static NpcCombatPhase resolveSyncedPhase(ShinobiNpcEntity.CustomEntity npc, ShinobiNpcTemplate template) {
        NpcCombatPhase scripted = NpcFightRuntime.scriptedPhase(npc);
        if (scripted != null) return scripted;
        int number = npc == null ? 1 : npc.getCombatPhaseNumber();
        // A synchronized number outside 1..size falls back to phase 1, not to the nearest valid
        // phase. The template must be non-null.
        if (number >= 1 && number <= template.getCombatPhases().size()) {
            return template.getCombatPhase(number);
        }
        return template.getCombatPhase(1);
    }

    /** Server tick: re-synchronize the phase from the health ratio and refresh the bar. */
    public static void tick(ShinobiNpcEntity.CustomEntity npc) {
        // Dead, client-side and unattached actors are skipped entirely, including the bar refresh.
        if (npc == null || !(npc.field_70170_p instanceof ServerWorld) || !npc.func_70089_S() || !isAttached(npc)) return;
        if (NpcFightRuntime.isOrphan(npc)) {
            // The owning fight is gone: close the bar and remove the actor.
            NpcEncounterBossBars.close(npc);
            npc.func_70106_y();
            return;
        }
        ShinobiNpcTemplate template = npc.getTemplate();
        if (template == null) return;
        List<NpcCombatPhase> phases = phaseList(npc, template);
        int count = phases.size();
        // With a single phase there is nothing to synchronize; only the bar is refreshed.
        if (count > 1) {
            int current = MathHelper.func_76125_a(npc.getCombatPhaseNumber(), 1, count);
            // Max health is floored at 1 so the ratio never divides by zero.
            float max = Math.max(1f, npc.func_110138_aP());
            int implied = NpcPhaseMath.impliedPhase(activations(phases), (double) npc.func_110143_aJ() / max);
            // Forward only, one step at a time: a 3-phase actor dropping from full health to 10%
            // moves 1 to 2 now and 2 to 3 on a later tick, after the gate expires.
            int next = NpcPhaseMath.nextPhase(current, implied, count);
            long time = npc.field_70170_p.func_82737_E();
            // Inclusive comparison: the transition may run on the exact tick the gate ends.
            if (next > current && time >= npc.getPersistentData().func_74763_f(GATE_KEY)) {
                transition(npc, phases, next);
            }
        }
        NpcEncounterBossBars.tick(npc);
    }

    /** Grants bounded invulnerability for the given tick window (clamped, never shortened). */
    public static void grantInvulnerability(ShinobiNpcEntity.CustomEntity npc, int ticks) {
        if (npc == null || npc.field_70170_p == null || ticks <= 0) return;
        // The window is capped at 60 ticks: at world time 1000 a 200-tick grant sets the deadline
        // to 1060.
        long until = npc.field_70170_p.func_82737_E() + Math.min(MAX_INVULNERABLE_TICKS, ticks);
        CompoundNBT data = npc.getPersistentData();
        // Only ever extends the deadline; a shorter grant never cuts an existing window.
        if (data.func_74763_f(INVULNERABLE_KEY) < until) data.func_74772_a(INVULNERABLE_KEY, until);
    }

    public static boolean isInvulnerable(@Nullable ShinobiNpcEntity.CustomEntity npc) {
        // Strict comparison: a deadline of 1060 covers ticks up to 1059.
        return npc != null && npc.field_70170_p != null
                && npc.getPersistentData().func_74763_f(INVULNERABLE_KEY) > npc.field_70170_p.func_82737_E();
    }

    /**
     * Jumps directly to the given phase, ignoring the transition gate. A target equal to the
     * current phase is a no-op.
     */
    public static void forceTransition(ShinobiNpcEntity.CustomEntity npc, int phaseNumber) {
        ShinobiNpcTemplate template = npc == null ? null : npc.getTemplate();
        if (template == null || !(npc.field_70170_p instanceof ServerWorld)) return;
        List<NpcCombatPhase> phases = phaseList(npc, template);
        // Out-of-range phase numbers are clamped to 1..count inside transition.
        transition(npc, phases, phaseNumber);
    }

    static List<NpcCombatPhase> phaseList(ShinobiNpcEntity.CustomEntity npc, ShinobiNpcTemplate template) {
        // The runtime's scripted list, when present, replaces the template's phases for the sync,
        // clamp and death paths alike.
        List<NpcCombatPhase> scripted = NpcFightRuntime.phases(npc);
        return scripted != null ? scripted : template.getCombatPhases();
    }

    static double[] activations(List<NpcCombatPhase> phases) {
        double[] result = new double[phases.size()];
        for (int index = 0; index < result.length; index++) {
            // Index i holds phase i+1's ratio. NpcPhaseMath rejects an empty array, so an empty
            // phase list throws there.
            result[index] = phases.get(index).getActivationHealthRatio();
        }
        return result;
    }

    private static void transition(ShinobiNpcEntity.CustomEntity npc,
                                   List<NpcCombatPhase> phases, int phaseNumber) {
        int count = phases.size();
        int previous = MathHelper.func_76125_a(npc.getCombatPhaseNumber(), 1, count);
        int target = MathHelper.func_76125_a(phaseNumber, 1, count);
        if (target == previous) return; // already in this phase

        NpcCombatPhase phase = phases.get(target - 1);
        // Captured before the interrupts below so it can be restored after them; restored only
        // while still alive.
        LivingEntity retainedTarget = npc.func_70638_az();
        // Drop the old phase's held actions and movement before applying the new phase,
        // then restore the current target.
        EnhancedClanBossSystem.interruptHeldActionsForScriptedPhase(npc);
        NpcActionDirector.cancel(npc);
        npc.applyCombatPhaseVisual(phase);
        // max keeps any longer cooldown that is already running.
        npc.setCastCooldown(Math.max(npc.getCastCooldown(), TRANSITION_RECOVERY_TICKS));
        npc.func_70661_as().func_75499_g();
        npc.func_213317_d(Vector3d.field_186680_a);
        if (retainedTarget != null && retainedTarget.func_70089_S()) npc.func_70624_b(retainedTarget);
        // Re-arms the tick gate from now; onDeath and forceTransition reach transition without
        // checking the gate.
        npc.getPersistentData().func_74772_a(GATE_KEY,
                npc.field_70170_p.func_82737_E() + TRANSITION_RECOVERY_TICKS);
        telegraphTransition(npc, phase);
        NpcEncounterBossBars.onPhaseChanged(npc);
        for (PhaseListener listener : LISTENERS) listener.onPhaseEntered(npc, previous, phase);
    }

    private static void telegraphTransition(ShinobiNpcEntity.CustomEntity npc, NpcCombatPhase phase) {
        // Only players the bar reports as viewers receive the announcement.
        List<ServerPlayerEntity> viewers = NpcEncounterBossBars.viewers(npc);
        StringTextComponent message = new StringTextComponent(
                npc.getNpcDisplayName() + " enters " + phase.getDisplayName() + "!");
        message.func_240701_a_(new TextFormatting[]{TextFormatting.RED, TextFormatting.BOLD});
        for (ServerPlayerEntity viewer : viewers) viewer.func_146105_b(message, false);
    }

    /** Out-of-world damage is never intercepted by the phase script. */
    private static boolean bypassesScript(DamageSource source) {
        return source == DamageSource.field_76380_i;
    }

    /**
     * HIGH priority so the attack is cancelled before normal-priority handlers see it;
     * out-of-world damage still goes through.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onAttack(LivingAttackEvent event) {
        if (!(event.getEntityLiving() instanceof ShinobiNpcEntity.CustomEntity)
                || event.getEntityLiving().field_70170_p.field_72995_K) return;
        ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) event.getEntityLiving();
        if (!isAttached(npc) || !isInvulnerable(npc)) return;
        if (bypassesScript(event.getSource())) return;
        event.setCanceled(true);
    }

    /**
     * LOWEST priority so the clamp and floor act on the amount after other handlers have adjusted
     * it.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamage(LivingDamageEvent event) {
        if (!(event.getEntityLiving() instanceof ShinobiNpcEntity.CustomEntity)
                || event.getEntityLiving().field_70170_p.field_72995_K) return;
        ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) event.getEntityLiving();
        if (!isAttached(npc) || bypassesScript(event.getSource())) return;
        // Repeated here for damage that reaches this stage without its attack event having been
        // cancelled.
        if (isInvulnerable(npc)) {
            event.setCanceled(true);
            return;
        }
        ShinobiNpcTemplate template = npc.getTemplate();
        if (template == null) return;
        List<NpcCombatPhase> phases = phaseList(npc, template);

        // Keep a single hit from dropping health past the next unfired phase boundary.
        float amount = event.getAmount();
        if (phases.size() >= 2) {
            // The phase clamp needs at least 2 phases; the floor below then caps the already
            // clamped amount.
            amount = NpcPhaseMath.clampFinalDamage(npc.func_110143_aJ(), npc.func_110138_aP(), amount,
                    npc.getCombatPhaseNumber(), activations(phases));
        }

        // A reduce-to floor caps the hit so health lands on the floor, and fires the
        // floor's consequence when it is reached.
        double floor = NpcFightRuntime.reduceToFloor(npc);
        if (floor > 0.0) {
            float boundary = NpcPhaseMath.boundaryHealth(npc.func_110138_aP(), floor);
            float allowed = Math.max(0f, npc.func_110143_aJ() - boundary);
            // A hit that exactly reaches the floor also fires the consequence. With health already
            // at or below the floor, allowed is 0 and every hit fires it again. Example: max 200
            // and floor 0.25 give a boundary just under 50, so at 80 health a 40 hit becomes about
            // 30.
            if (amount >= allowed) {
                amount = allowed;
                NpcFightRuntime.onReduceToReached(npc);
            }
            event.setAmount(amount);
            return;
        }

        event.setAmount(amount);
    }

    /**
     * HIGHEST so the death is cancelled before lower-priority death handlers act on it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntityLiving() instanceof ShinobiNpcEntity.CustomEntity)
                || event.getEntityLiving().field_70170_p.field_72995_K) return;
        ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) event.getEntityLiving();
        if (!isAttached(npc) || bypassesScript(event.getSource())) return;
        ShinobiNpcTemplate template = npc.getTemplate();
        if (template == null) return;

        // With a reduce-to floor active, death is cancelled, health is pinned at the floor
        // (at least 1) and the floor's consequence runs.
        double floor = NpcFightRuntime.reduceToFloor(npc);
        if (floor > 0.0) {
            event.setCanceled(true);
            // At least 1 so the cancelled death never leaves the actor at zero health.
            npc.func_70606_j(Math.max(1f, NpcPhaseMath.boundaryHealth(npc.func_110138_aP(), floor)));
            NpcFightRuntime.onReduceToReached(npc);
            return;
        }

        List<NpcCombatPhase> phases = phaseList(npc, template);
        int count = phases.size();
        int current = MathHelper.func_76125_a(npc.getCombatPhaseNumber(), 1, count);
        if (!NpcPhaseMath.hasUnfiredPhase(current, count)) return; // final phase: death proceeds

        event.setCanceled(true);
        // Pin health at the next phase's boundary and enter that phase instead of dying.
        npc.func_70606_j(NpcPhaseMath.deathCancelHealth(npc.func_110138_aP(), current, activations(phases)));
        // Skips the tick gate: each cancelled death advances exactly one phase, and transition
        // re-arms the gate.
        transition(npc, phases, current + 1);
    }
}
