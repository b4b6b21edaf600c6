/*
 * Surrounds Epic Fight's hurtCollidingEntities with begin and end calls to
 * LegendaryWeaponKillTracker, passing the attacking entity and the hand of the attack phase, so
 * the tracker's state covers the damage dealt in that phase. Both hooks use the same guard (a
 * living original entity and a non-null phase), so when the call returns normally every begin is
 * paired with an end for the same entity and hand. require = 1 makes each injection fail loudly if
 * its target method is not found.
 */
package net.mcreator.iceeramen.mixin;

import net.mcreator.iceeramen.systems.weapons.LegendaryWeaponKillTracker;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import yesman.epicfight.api.animation.types.AttackAnimation;
import yesman.epicfight.api.animation.types.EntityState;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

@Mixin(value = AttackAnimation.class, remap = false)
public abstract class EpicFightLegendaryWeaponPhaseMixin {
    @Inject(method = "hurtCollidingEntities(Lyesman/epicfight/world/capabilities/entitypatch/LivingEntityPatch;FFLyesman/epicfight/api/animation/types/EntityState;Lyesman/epicfight/api/animation/types/EntityState;Lyesman/epicfight/api/animation/types/AttackAnimation$Phase;)V", at = @At("HEAD"), require = 1)
    private void iceeramen$beginLegendaryWeaponPhase(LivingEntityPatch<?> entityPatch, float previousElapsedTime,
            float elapsedTime, EntityState previousState, EntityState currentState,
            AttackAnimation.Phase phase, CallbackInfo callback) {
        // A null patch or a non-living original skips tracking for this call.
        Entity original = entityPatch == null ? null : entityPatch.getOriginal();
        if (original instanceof LivingEntity && phase != null) {
            LegendaryWeaponKillTracker.beginEpicFightPhase((LivingEntity) original, phase.getHand());
        }
    }

    /**
     * Runs at the normal return of the same method, closing the phase opened by the head hook.
     */
    @Inject(method = "hurtCollidingEntities(Lyesman/epicfight/world/capabilities/entitypatch/LivingEntityPatch;FFLyesman/epicfight/api/animation/types/EntityState;Lyesman/epicfight/api/animation/types/EntityState;Lyesman/epicfight/api/animation/types/AttackAnimation$Phase;)V", at = @At("RETURN"), require = 1)
    private void iceeramen$endLegendaryWeaponPhase(LivingEntityPatch<?> entityPatch, float previousElapsedTime,
            float elapsedTime, EntityState previousState, EntityState currentState,
            AttackAnimation.Phase phase, CallbackInfo callback) {
        Entity original = entityPatch == null ? null : entityPatch.getOriginal();
        if (original instanceof LivingEntity && phase != null) {
            LegendaryWeaponKillTracker.endEpicFightPhase((LivingEntity) original, phase.getHand());
        }
    }
}
