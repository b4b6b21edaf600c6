/*
 * Cancels two vanilla camera steps at their start, the hurt tilt and view bobbing, while the local
 * player is an active Tsukuyomi victim. The camera stays steady without changing the player's
 * settings.
 */
package net.mcreator.iceeramen.mixin.client;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.mcreator.iceeramen.client.jutsu.TsukuyomiClientState;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Suppresses the hurt camera tilt and view bobbing while the local player is a Tsukuyomi victim.
 */
@Mixin(GameRenderer.class)
public abstract class GameRendererTsukuyomiCameraEffectsMixin {
    /**
     * Cancelling at HEAD skips the whole tilt transform. The matrix stack is left as it was.
     */
    @Inject(method = "hurtCameraEffect", at = @At("HEAD"), cancellable = true)
    private void iceeramen$disableTsukuyomiHurtTilt(MatrixStack stack, float partialTicks,
            CallbackInfo callback) {
        if (TsukuyomiClientState.isLocalVictimActive()) {
            callback.cancel();
        }
    }

    /**
     * The same victim check gates bobbing, so both effects come back together once the state ends.
     */
    @Inject(method = "applyBobbing", at = @At("HEAD"), cancellable = true)
    private void iceeramen$disableTsukuyomiViewBobbing(MatrixStack stack, float partialTicks,
            CallbackInfo callback) {
        if (TsukuyomiClientState.isLocalVictimActive()) {
            callback.cancel();
        }
    }
}
