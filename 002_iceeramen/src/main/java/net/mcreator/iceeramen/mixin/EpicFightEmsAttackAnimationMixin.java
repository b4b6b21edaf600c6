/*
 * Lets EmsUchihaEpicFightGoalPolicy veto and observe the attack animation's hit pass, always
 * querying the attacker's original entity. The whole collider pass can be cancelled at its start.
 * Each tryHarm is checked on both sides, and every attackEntityFrom outcome is reported whether or
 * not it was accepted. The end hook releases the swing after the animation's own end logic.
 */
package net.mcreator.iceeramen.mixin;

import net.mcreator.iceeramen.systems.missions.EmsUchihaEpicFightGoalPolicy;
import net.minecraft.entity.Entity;
import net.minecraft.util.DamageSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import yesman.epicfight.api.animation.types.AttackAnimation;
import yesman.epicfight.api.utils.AttackResult;
import yesman.epicfight.api.animation.types.EntityState;
import yesman.epicfight.api.utils.ExtendedDamageSource;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/**
 * Refuses Emissary melee hit registration while the policy asks for the
 * attack collider to be suppressed.
 *
 * <p>The collider pass is cancelled up front, each harm attempt is checked
 * before and after {@code tryHarm}, every hit is reported with whether it was
 * accepted, and the swing is released when the animation ends.</p>
 */
@Mixin(value = AttackAnimation.class, remap = false)
public abstract class EpicFightEmsAttackAnimationMixin {

    @Inject(
            method = "hurtCollidingEntities("
                    + "Lyesman/epicfight/world/capabilities/entitypatch/LivingEntityPatch;"
                    + "FFLyesman/epicfight/api/animation/types/EntityState;"
                    + "Lyesman/epicfight/api/animation/types/EntityState;"
                    + "Lyesman/epicfight/api/animation/types/AttackAnimation$Phase;)V",
            at = @At("HEAD"), cancellable = true, require = 1)
    private void iceeramen$suppressResidualEmsPhaseGateCollider(
            LivingEntityPatch<?> attackerPatch,
            float previousElapsedTime,
            float elapsedTime,
            EntityState previousState,
            EntityState currentState,
            AttackAnimation.Phase phase,
            CallbackInfo ci) {
        // Without a patch there is no entity to query, so the collider pass runs unmodified.
        if (attackerPatch == null) {
            return;
        }
        Entity original = attackerPatch.getOriginal();
        if (EmsUchihaEpicFightGoalPolicy.shouldSuppressEpicMeleeCollider(original)) {
            // Cancelling at HEAD skips the entire collider pass for this animation update, so no
            // target in it can be hit.
            ci.cancel();
        }
    }

    /**
     * Matches the single tryHarm call in hurtCollidingEntities.
     */
    @Redirect(
            method = "hurtCollidingEntities("
                    + "Lyesman/epicfight/world/capabilities/entitypatch/LivingEntityPatch;"
                    + "FFLyesman/epicfight/api/animation/types/EntityState;"
                    + "Lyesman/epicfight/api/animation/types/EntityState;"
                    + "Lyesman/epicfight/api/animation/types/AttackAnimation$Phase;)V",
            at = @At(value = "INVOKE",
                    target = "Lyesman/epicfight/world/capabilities/entitypatch/LivingEntityPatch;"
                            + "tryHarm(Lnet/minecraft/entity/Entity;"
                            + "Lyesman/epicfight/api/utils/ExtendedDamageSource;F)"
                            + "Lyesman/epicfight/api/utils/AttackResult;"),
            require = 1, allow = 1)
    private AttackResult iceeramen$guardEmsPhaseGateAfterTryHarm(
            LivingEntityPatch<?> attackerPatch,
            Entity target,
            ExtendedDamageSource source,
            float amount) {
        if (EmsUchihaEpicFightGoalPolicy.shouldSuppressEpicMeleeCollider(
                attackerPatch.getOriginal())) {
            // Returns a FAILED result with zero damage without calling tryHarm at all.
            return new AttackResult(AttackResult.ResultType.FAILED, 0.0F);
        }
        AttackResult result = attackerPatch.tryHarm(target, source, amount);
        // Checked again after tryHarm returns. If suppression is now active, its result is
        // replaced with FAILED, though any effects tryHarm already had remain.
        if (EmsUchihaEpicFightGoalPolicy.shouldSuppressEpicMeleeCollider(
                attackerPatch.getOriginal())) {
            return new AttackResult(AttackResult.ResultType.FAILED, 0.0F);
        }
        // With no suppression on either side, tryHarm's own result is returned unchanged.
        return result;
    }

    /**
     * Matches the single attackEntityFrom call; remap is enabled on the target because it is a
     * game method.
     */
    @Redirect(
            method = "hurtCollidingEntities("
                    + "Lyesman/epicfight/world/capabilities/entitypatch/LivingEntityPatch;"
                    + "FFLyesman/epicfight/api/animation/types/EntityState;"
                    + "Lyesman/epicfight/api/animation/types/EntityState;"
                    + "Lyesman/epicfight/api/animation/types/AttackAnimation$Phase;)V",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/entity/Entity;"
                            + "attackEntityFrom(Lnet/minecraft/util/DamageSource;F)Z",
                    remap = true),
            require = 1, allow = 1)
    private boolean iceeramen$recordAcceptedEmsMeleeHit(
            Entity target,
            DamageSource source,
            float amount,
            LivingEntityPatch<?> attackerPatch,
            float previousElapsedTime,
            float elapsedTime,
            EntityState previousState,
            EntityState currentState,
            AttackAnimation.Phase phase) {
        // Performs the original damage call with the unchanged source and amount.
        boolean accepted = target.func_70097_a(source, amount);
        // Reported for both accepted and rejected hits, letting the policy distinguish the two.
        EmsUchihaEpicFightGoalPolicy.recordEpicMeleeHit(
                attackerPatch.getOriginal(), target, accepted);
        return accepted;
    }

    /**
     * TAIL of end runs whether or not the animation completed, so interrupted swings are released
     * too.
     */
    @Inject(
            method = "end(Lyesman/epicfight/world/capabilities/entitypatch/LivingEntityPatch;Z)V",
            at = @At("TAIL"), require = 1)
    private void iceeramen$releaseEmsMeleeAction(LivingEntityPatch<?> entityPatch,
                                                 boolean completed,
                                                 CallbackInfo ci) {
        EmsUchihaEpicFightGoalPolicy.endEpicMeleeSwing(entityPatch.getOriginal());
    }
}
