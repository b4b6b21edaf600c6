/*
 * Swaps the first-person renderer's call that poses the animator's model for a call to
 * EpicFightRasenshurikenPose.sampleFirstPerson with the same animator and partial tick. From this
 * call site, the animator's own setPoseToModel is no longer invoked directly, so any model posing
 * now depends on that helper.
 */
package net.mcreator.iceeramen.mixin.client;

import net.mcreator.iceeramen.client.render.mode.EpicFightRasenshurikenPose;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

import yesman.epicfight.api.client.animation.ClientAnimator;

@Mixin(targets = "yesman.epicfight.client.renderer.FirstPersonRenderer", remap = false)
public abstract class EpicFightRasenshurikenFirstPersonMixin {
    @Redirect(method = "render(Lnet/minecraft/client/entity/player/ClientPlayerEntity;Lyesman/epicfight/client/world/capabilites/entitypatch/player/LocalPlayerPatch;Lnet/minecraft/client/renderer/entity/LivingRenderer;Lnet/minecraft/client/renderer/IRenderTypeBuffer;Lcom/mojang/blaze3d/matrix/MatrixStack;IF)V", at = @At(value = "INVOKE", target = "Lyesman/epicfight/api/client/animation/ClientAnimator;setPoseToModel(F)V"), require = 1)
    private void iceeramen$frameCastingArm(ClientAnimator animator, float partial) {
        EpicFightRasenshurikenPose.sampleFirstPerson(animator, partial);
    }
}
