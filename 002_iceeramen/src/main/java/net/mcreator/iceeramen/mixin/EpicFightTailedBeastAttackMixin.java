/*
 * Epic Fight's attack animation tick is cancelled at its start for any entity that
 * TailedBeastMeleeSystem reports as owning its combat, so Epic Fight's attack timing does not
 * advance for that entity.
 */
package net.mcreator.iceeramen.mixin;

import net.mcreator.iceeramen.systems.jutsu.TailedBeastMeleeSystem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import yesman.epicfight.api.animation.types.AttackAnimation;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/** Skips Epic Fight's attack animation tick while the tailed beast melee system owns the entity's combat. */
@Mixin(value = AttackAnimation.class, remap = false)
public abstract class EpicFightTailedBeastAttackMixin {
    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void iceeramen$stopOtherAttackClock(LivingEntityPatch<?> patch, CallbackInfo ci) {
        // A null patch is ignored, and the tick runs as usual.
        if (patch != null && TailedBeastMeleeSystem.ownsCombat(patch.getOriginal())) ci.cancel();
    }
}
