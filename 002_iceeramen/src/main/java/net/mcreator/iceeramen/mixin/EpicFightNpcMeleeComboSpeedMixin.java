package net.mcreator.iceeramen.mixin;

import net.mcreator.iceeramen.systems.missions.fight.NpcMeleeCombo;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import yesman.epicfight.api.animation.types.AttackAnimation;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/**
 * Lets NPC melee combos override the play speed of an Epic Fight attack animation. A positive
 * speed from the combo replaces the stock value; otherwise Epic Fight computes it as usual.
 */
@Mixin(value = AttackAnimation.class, remap = false)
public abstract class EpicFightNpcMeleeComboSpeedMixin {

  /**
   * Runs at HEAD so a combo speed skips the stock computation. With require = 1, the mixin fails
   * at load if this signature no longer matches.
   */
  @Inject(method = "getPlaySpeed(Lyesman/epicfight/world/capabilities/entitypatch/LivingEntityPatch;)F", at = @At("HEAD"), cancellable = true, require = 1,
      remap = false)
  private void iceeramen$npcWeaponComboSpeed(final LivingEntityPatch<?> entityPatch, final CallbackInfoReturnable<Float> callback) {
    // A null patch leaves Epic Fight's own calculation in place.
    if (entityPatch == null)
      return;
    final float speed = NpcMeleeCombo.epicFightPlaySpeed(entityPatch.getOriginal(), this);
    // Zero or negative means no override, so 0 keeps the stock speed.
    if (speed > 0.0F)
      callback.setReturnValue(speed);
  }
}
