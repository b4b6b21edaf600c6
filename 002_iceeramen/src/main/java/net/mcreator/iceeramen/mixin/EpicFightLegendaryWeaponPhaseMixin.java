/*
 * Brackets every Epic Fight hurtCollidingEntities pass with begin and end calls to
 * LegendaryWeaponKillTracker, keyed by the combat owner and the phase's hand. Any kill that
 * happens during target damage can then be tied to the weapon in that hand. The begin call is
 * injected at the method's head and the end call at its return. Both resolve the owner through
 * SusanooPilotCombatOwnership in the same way, so the pair always refers to the same entity and
 * hand.
 */
package net.mcreator.iceeramen.mixin;

import net.mcreator.iceeramen.systems.jutsu.SusanooPilotCombatOwnership;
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
public abstract class EpicFightLegendaryWeaponPhaseMixin
{
    /**
     * Runs before any collided entity is hurt, so the tracker knows about the phase before damage
     * is dealt.
     */
    @Inject(method =
            "hurtCollidingEntities(Lyesman/epicfight/world/capabilities/entitypatch/LivingEntityPatch;"
                    + "FFLyesman/epicfight/api/animation/types/EntityState;"
                    + "Lyesman/epicfight/api/animation/types/EntityState;"
                    + "Lyesman/epicfight/api/animation/types/AttackAnimation$Phase;)V",
            at = @At("HEAD"), require = 1)
    private void iceeramen$beginLegendaryWeaponPhase(LivingEntityPatch<?> entitypatch,
            float previousElapsedTime, float elapsedTime, EntityState previousState,
            EntityState currentState, AttackAnimation.Phase phase, CallbackInfo callback)
    {
        // A missing patch gives a null original, and the instanceof check below then skips
        // tracking.
        Entity original = entitypatch == null ? null : entitypatch.getOriginal();
        if (original instanceof LivingEntity && phase != null)
        {
            // A Susanoo pilot's kills are credited to the pilot, not to the Susanoo body that
            // swung.
            LivingEntity combatOwner = SusanooPilotCombatOwnership.resolveCombatOwner((LivingEntity) original);
            LegendaryWeaponKillTracker.beginEpicFightPhase(
                    combatOwner, phase.getHand());
        }
    }

    /**
     * Injected at RETURN so it runs after all targets of this pass have been damaged. It closes
     * the phase opened at the head.
     */
    @Inject(method =
            "hurtCollidingEntities(Lyesman/epicfight/world/capabilities/entitypatch/LivingEntityPatch;"
                    + "FFLyesman/epicfight/api/animation/types/EntityState;"
                    + "Lyesman/epicfight/api/animation/types/EntityState;"
                    + "Lyesman/epicfight/api/animation/types/AttackAnimation$Phase;)V",
            at = @At("RETURN"), require = 1)
    private void iceeramen$endLegendaryWeaponPhase(LivingEntityPatch<?> entitypatch,
            float previousElapsedTime, float elapsedTime, EntityState previousState,
            EntityState currentState, AttackAnimation.Phase phase, CallbackInfo callback)
    {
        // Repeats the checks from the begin call exactly, so an end is only issued where a begin
        // could have been issued.
        Entity original = entitypatch == null ? null : entitypatch.getOriginal();
        if (original instanceof LivingEntity && phase != null)
        {
            LivingEntity combatOwner = SusanooPilotCombatOwnership.resolveCombatOwner((LivingEntity) original);
            LegendaryWeaponKillTracker.endEpicFightPhase(
                    combatOwner, phase.getHand());
        }
    }
}
