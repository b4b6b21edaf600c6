package net.mcreator.iceeramen.mixin;

import net.mcreator.iceeramen.systems.missions.EmsUchihaEpicFightGoalPolicy;
import net.minecraft.entity.Entity;
import net.minecraft.entity.ai.goal.Goal;
import net.minecraft.entity.ai.goal.GoalSelector;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/**
 * Gates the goals that Epic Fight's custom mob patch registers in
 * {@code initAI}.
 *
 * <p>Each goal is first reported to {@link EmsUchihaEpicFightGoalPolicy} and
 * is only added to the selector when the policy allows it.</p>
 */
@Mixin(targets = "yesman.epicfight.world.capabilities.entitypatch.CustomMobPatch", remap = false)
public abstract class EpicFightEmsTacticalGoalMixin {

    /**
     * initAI adds exactly two goals, and require and allow at 2 route both through here.
     */
    @Redirect(
            method = "initAI()V",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/entity/ai/goal/GoalSelector;"
                            + "addGoal(ILnet/minecraft/entity/ai/goal/Goal;)V",
                    remap = true),
            require = 2, allow = 2)
    private void iceeramen$retainEmsTacticalNavigation(GoalSelector selector,
                                                       int priority,
                                                       Goal goal) {
        // The cast holds because the mixin is applied to CustomMobPatch, a LivingEntityPatch.
        Entity original = ((LivingEntityPatch<?>) (Object) this).getOriginal();
        // Every goal is reported, including ones then refused, so the policy sees every
        // installation attempt.
        EmsUchihaEpicFightGoalPolicy.observeGoalInstallation(original, goal);
        // A refused goal is never added; an allowed one keeps its original priority.
        if (EmsUchihaEpicFightGoalPolicy.shouldInstall(original, goal)) {
            selector.func_75776_a(priority, goal);
        }
    }
}
