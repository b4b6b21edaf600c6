/*
 * Four points of Epic Fight's attack animation hand their decision to EpicFightSusanooPilotCompat,
 * passing the patch and this animation. The swing sound and the hit collision are skipped only
 * when the compat says so. The play speed is replaced only when the compat returns a non-null
 * value. The end hook runs before Epic Fight's own end logic.
 */
package net.mcreator.iceeramen.mixin;

import net.mcreator.iceeramen.compat.epicfight.EpicFightSusanooPilotCompat;
import net.minecraft.util.SoundEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import yesman.epicfight.api.animation.types.AttackAnimation;
import yesman.epicfight.api.animation.types.EntityState;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/**
 * Lets the Susanoo pilot compatibility layer suppress the original swing sound and collider of an
 * attack, override its play speed and react when a mirrored pilot action ends.
 */
@Mixin(value = AttackAnimation.class, remap = false, priority = 2000)
public abstract class EpicFightSusanooPilotCollisionMixin {

  @Redirect(method = "tick(Lyesman/epicfight/world/capabilities/entitypatch/LivingEntityPatch;)V", at = @At(value = "INVOKE", target = "Lyesman/epicfight/world/capabilities/entitypatch/LivingEntityPatch;playSound(Lnet/minecraft/util/SoundEvent;FF)V"))
  private void iceeramen$suppressOriginalPilotSwingSound(final LivingEntityPatch<?> entityPatch, final SoundEvent sound, final float volume,
      final float pitch) {
    // When the sound is not suppressed, the same sound, volume and pitch are played through the
    // patch, so the tick behaves as if there were no redirect.
    if (!EpicFightSusanooPilotCompat.shouldSuppressOriginalPilotSwingSound(entityPatch, (AttackAnimation) (Object) this)) {
      entityPatch.playSound(sound, volume, pitch);
    }
  }

  @Inject(method = "getPlaySpeed(Lyesman/epicfight/world/capabilities/entitypatch/LivingEntityPatch;)F", at = @At("HEAD"), cancellable = true)
  private void iceeramen$usePilotAttackSpeed(final LivingEntityPatch<?> entityPatch, final CallbackInfoReturnable<Float> callback) {
    final Float speed = EpicFightSusanooPilotCompat.getMirroredProxyAttackPlaySpeed(entityPatch, (AttackAnimation) (Object) this);
    // A null speed means the compat has no override, so Epic Fight's own speed calculation runs.
    if (speed != null)
      callback.setReturnValue(speed);
  }

  @Inject(method = "hurtCollidingEntities(Lyesman/epicfight/world/capabilities/entitypatch/LivingEntityPatch;FFLyesman/epicfight/api/animation/types/EntityState;Lyesman/epicfight/api/animation/types/EntityState;Lyesman/epicfight/api/animation/types/AttackAnimation$Phase;)V", at = @At("HEAD"), cancellable = true)
  private void iceeramen$suppressPilotsOriginalCollider(final LivingEntityPatch<?> entityPatch, final float prevElapsedTime, final float elapsedTime,
      final EntityState previousState, final EntityState currentState, final AttackAnimation.Phase phase, final CallbackInfo callback) {
    // Cancelling at HEAD skips the whole collision pass for this call, so the animation hurts
    // nothing over that elapsed-time span.
    if (EpicFightSusanooPilotCompat.shouldSuppressOriginalCollision(entityPatch, (AttackAnimation) (Object) this))
      callback.cancel();
  }

  @Inject(method = "end(Lyesman/epicfight/world/capabilities/entitypatch/LivingEntityPatch;Z)V", at = @At("HEAD"))
  private void iceeramen$finishMirroredPilotAction(final LivingEntityPatch<?> entityPatch, final boolean completed, final CallbackInfo callback) {
    // This hook does not cancel, so Epic Fight's end still runs afterwards. The completed flag is
    // not passed on, so interrupted and finished actions are reported the same way.
    EpicFightSusanooPilotCompat.onMirroredActionEnded(entityPatch, (AttackAnimation) (Object) this);
  }
}
