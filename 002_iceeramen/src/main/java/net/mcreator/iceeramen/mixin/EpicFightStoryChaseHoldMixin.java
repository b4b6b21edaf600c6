/*
 * While TayuyaHideAndPlay reports that it owns a mob's movement, Epic Fight's target-chasing goal
 * skips its tick, so the goal cannot steer the mob against the story code; chasing picks up again
 * on the first tick where that check is false.
 */
package net.mcreator.iceeramen.mixin;

import net.mcreator.iceeramen.systems.jutsu.TayuyaHideAndPlay;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import yesman.epicfight.world.capabilities.entitypatch.MobPatch;

/** Pauses Epic Fight's target chasing while story code owns the actor's movement. */
@Mixin(targets = "yesman.epicfight.world.entity.ai.goal.TargetChasingGoal", remap = false)
public abstract class EpicFightStoryChaseHoldMixin {

  @Shadow(remap = false)
  @Final
  protected MobPatch<?> mobpatch;

  /**
   * Both method names are listed so that either one can match the goal's tick.
   */
  @Inject(method = { "tick()V", "func_75246_d()V" }, at = @At("HEAD"), cancellable = true, require = 1, remap = false)
  private void iceeramen$holdForStoryMovement(final CallbackInfo callback) {
    if (mobpatch != null && TayuyaHideAndPlay.ownsMovement(mobpatch.getOriginal())) {
      callback.cancel();
    }
  }
}
