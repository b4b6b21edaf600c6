/*
 * After Epic Fight builds the model matrix for a living entity patch, that returned matrix is
 * scaled evenly on all three axes by the actor scale when the patched entity is a
 * ShinobiNpcEntity.CustomEntity; every other entity keeps Epic Fight's matrix unchanged.
 */
package net.mcreator.iceeramen.mixin;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.minecraft.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/** Applies a story actor's scale to the model matrix Epic Fight returns for it. */
@Mixin(value = LivingEntityPatch.class, remap = false)
public abstract class EpicFightNpcActorScaleMixin {

  @Inject(method = "getModelMatrix(F)Lyesman/epicfight/api/utils/math/OpenMatrix4f;", at = @At("RETURN"), cancellable = true, remap = false)
  private void iceeramen$scaleStoryActor(final float partialTicks, final CallbackInfoReturnable<OpenMatrix4f> callback) {
    final Entity original = ((LivingEntityPatch<?>) (Object) this).getOriginal();
    if (!(original instanceof ShinobiNpcEntity.CustomEntity))
      return;

    final float scale = ((ShinobiNpcEntity.CustomEntity) original).getActorScale();
    final OpenMatrix4f matrix = callback.getReturnValue();
    // A scale of exactly 1.0 would change nothing, so the matrix is left as Epic Fight returned
    // it, as is a null result; a scale of 1.5, for example, enlarges the model by half on every
    // axis.
    if (scale == 1.0F || matrix == null)
      return;

    callback.setReturnValue(matrix.scale(scale, scale, scale));
  }
}
