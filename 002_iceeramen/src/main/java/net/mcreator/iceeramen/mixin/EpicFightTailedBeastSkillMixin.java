/*
 * Epic Fight's skill container refuses to execute for any player that TailedBeastMeleeSystem
 * reports as owning its combat.
 */
package net.mcreator.iceeramen.mixin;

import net.mcreator.iceeramen.systems.jutsu.TailedBeastMeleeSystem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import yesman.epicfight.world.capabilities.entitypatch.player.PlayerPatch;

/** Blocks Epic Fight skill execution while the tailed beast melee system owns the player's combat. */
@Mixin(targets = "yesman.epicfight.skill.SkillContainer", remap = false)
public abstract class EpicFightTailedBeastSkillMixin {
    @Inject(method = "canExecute", at = @At("HEAD"), cancellable = true)
    private void iceeramen$ownBeastCombat(PlayerPatch<?> patch, CallbackInfoReturnable<Boolean> ci) {
        // Setting the return value at HEAD makes canExecute report false without running its own
        // checks; a null patch falls through to those checks.
        if (patch != null && TailedBeastMeleeSystem.ownsCombat(patch.getOriginal())) ci.setReturnValue(false);
    }
}
