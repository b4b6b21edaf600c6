/*
 * Routes the animated attack goal's start check, each behavior dispatch, and the end of each tick
 * through EmsUchihaEpicFightGoalPolicy. Every query uses the mob patch's original entity. A swing
 * is recorded only after a behavior actually executes, and the series end is reported from the
 * combat behaviors' state after the goal's tick.
 */
package net.mcreator.iceeramen.mixin;

import net.mcreator.iceeramen.systems.missions.EmsUchihaEpicFightGoalPolicy;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import yesman.epicfight.world.capabilities.entitypatch.MobPatch;
import yesman.epicfight.world.entity.ai.goal.AnimatedAttackGoal;
import yesman.epicfight.world.entity.ai.goal.CombatBehaviors;

/**
 * Gates Epic Fight's animated attack goal through
 * {@link EmsUchihaEpicFightGoalPolicy}.
 *
 * <p>The goal only starts when the policy allows it, each behavior dispatch is
 * only executed when a swing may begin, and the melee series is released once
 * the goal's combat behaviors have no activated move left.</p>
 */
@Mixin(value = AnimatedAttackGoal.class, remap = false)
public abstract class EpicFightEmsAnimatedAttackGoalMixin {

    /**
     * Shadowed so the hooks can reach the mob entity behind the patch.
     */
    @Shadow @Final
    protected MobPatch<?> mobpatch;

    /**
     * Shadowed so the tick-end hook can ask whether any move is still activated.
     */
    @Shadow @Final
    protected CombatBehaviors<?> combatBehaviors;

    /**
     * Both method names are listed so one of them matches at runtime; require of 1 makes a missing
     * match fail the mixin.
     */
    @Inject(
            method = {
                    "shouldExecute()Z",
                    "func_75250_a()Z"
            },
            at = @At("HEAD"),
            cancellable = true,
            require = 1,
            remap = false)
    private void iceeramen$gateEmsMeleeAction(CallbackInfoReturnable<Boolean> cir) {
        if (!EmsUchihaEpicFightGoalPolicy.canExecuteEpicMeleeGoal(mobpatch.getOriginal())) {
            // Setting a return value cancels the original check. When the policy allows the goal,
            // the original shouldExecute still runs and can still refuse.
            cir.setReturnValue(false);
        }
    }

    /**
     * Both execute call sites in tick are replaced; require and allow of 2 demand exactly two
     * matches.
     */
    @Redirect(
            method = {
                    "tick()V",
                    "func_75246_d()V"
            },
            at = @At(value = "INVOKE",
                    target = "Lyesman/epicfight/world/entity/ai/goal/CombatBehaviors$Behavior;execute("
                            + "Lyesman/epicfight/world/capabilities/entitypatch/MobPatch;)V"),
            require = 2,
            allow = 2,
            remap = false)
    private void iceeramen$beginOneEmsMeleeSwing(CombatBehaviors.Behavior behavior,
                                                 MobPatch<?> patch) {
        if (!EmsUchihaEpicFightGoalPolicy.canBeginEpicMeleeSwing(
                patch.getOriginal(), patch.getTarget())) {
            // A refused swing skips the behavior entirely, and no swing is recorded.
            return;
        }
        behavior.execute(patch);
        // Recorded only after execute returns, so the policy sees swings that actually began.
        EmsUchihaEpicFightGoalPolicy.recordEpicMeleeSwingStarted(
                patch.getOriginal(), patch.getTarget());
    }

    @Inject(
            method = {
                    "tick()V",
                    "func_75246_d()V"
            },
            at = @At("TAIL"),
            require = 1,
            remap = false)
    private void iceeramen$releaseConsumedEmsMeleeSeries(CallbackInfo ci) {
        // Checked at the end of every tick, so endEpicMeleeSeries may be called on many
        // consecutive ticks while no move is activated.
        if (!combatBehaviors.hasActivatedMove()) {
            EmsUchihaEpicFightGoalPolicy.endEpicMeleeSeries(mobpatch.getOriginal());
        }
    }
}
