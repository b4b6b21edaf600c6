/*
 * Targets an Epic Fight class with remap = false, so its names are used as written and not passed
 * through Minecraft's mappings. Non-null animations go through addLivingAnimation unchanged.
 */
package net.mcreator.iceeramen.mixin.client;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import yesman.epicfight.api.animation.LivingMotion;
import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.api.client.animation.ClientAnimator;

/**
 * Skips registering a living animation when the animation is null.
 */
@Mixin(value = ClientAnimator.class, remap = false)
public abstract class EpicFightClientAnimatorSafetyMixin {

    /**
     * require = 1 makes Mixin raise an error at load time if this injection point is not found,
     * rather than skipping it silently.
     */
    @Inject(
            method = "addLivingAnimation(Lyesman/epicfight/api/animation/LivingMotion;Lyesman/epicfight/api/animation/types/StaticAnimation;)V",
            at = @At("HEAD"),
            cancellable = true,
            require = 1
    )
    private void iceeramen$skipMissingLivingAnimation(LivingMotion livingMotion, StaticAnimation animation, CallbackInfo callback) {
        if (animation == null) {
            callback.cancel();
        }
    }
}
