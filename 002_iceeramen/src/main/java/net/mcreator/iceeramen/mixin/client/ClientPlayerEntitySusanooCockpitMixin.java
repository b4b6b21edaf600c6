/*
 * Cancels setPlayerOffsetMotion(DD)V for the local player while
 * SusanooPilotClientView.isLocalCockpit is true, so the offset motion this method would apply is
 * dropped.
 */
package net.mcreator.iceeramen.mixin.client;

import net.mcreator.iceeramen.client.render.mode.SusanooPilotClientView;
import net.minecraft.client.entity.player.ClientPlayerEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientPlayerEntity.class)
public abstract class ClientPlayerEntitySusanooCockpitMixin {
    @Inject(method = "setPlayerOffsetMotion(DD)V", at = @At("HEAD"), cancellable = true)
    private void iceeramen$suppressCockpitBlockEscapeImpulse(double x, double z, CallbackInfo callback) {
        // The check runs on each call, so vanilla behaviour returns as soon as isLocalCockpit
        // becomes false.
        if (SusanooPilotClientView.isLocalCockpit((ClientPlayerEntity) (Object) this)) {
            callback.cancel();
        }
    }
}
