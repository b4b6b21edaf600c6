/*
 * Intercepts the pose that ClientAnimator.setPoseToModel fetches for the current partial tick. The
 * original pose is still computed, then passed through the Rasenshuriken layer and then the story
 * NPC layer, both keyed on the animator's owner. Because of this order, the story NPC layer
 * receives the output of the Rasenshuriken layer, not the raw pose.
 */
package net.mcreator.iceeramen.mixin.client;

import net.mcreator.iceeramen.client.render.jutsu.EpicFightStoryNpcPose;
import net.mcreator.iceeramen.client.render.mode.EpicFightRasenshurikenPose;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

import yesman.epicfight.api.animation.Pose;
import yesman.epicfight.api.client.animation.ClientAnimator;

@Mixin(value = ClientAnimator.class, remap = false)
public abstract class EpicFightRasenshurikenPoseMixin {
    @Redirect(method = "setPoseToModel(F)V", at = @At(value = "INVOKE", target = "Lyesman/epicfight/api/client/animation/ClientAnimator;getPose(F)Lyesman/epicfight/api/animation/Pose;"), require = 1)
    private Pose iceeramen$rasenshurikenArm(ClientAnimator animator, float partial) {
        return EpicFightStoryNpcPose.apply(animator.getOwner(), EpicFightRasenshurikenPose.apply(animator.getOwner(), animator.getPose(partial), partial), partial);
    }
}
