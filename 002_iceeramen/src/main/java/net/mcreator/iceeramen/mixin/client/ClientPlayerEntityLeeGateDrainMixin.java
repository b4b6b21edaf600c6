/*
 * Intercepts setPlayerSPHealth on the client. When LeeGateDrainClientState.consume accepts the new
 * value, the health is applied with func_70606_j and the rest of the vanilla body is cancelled.
 */
package net.mcreator.iceeramen.mixin.client;

import net.mcreator.iceeramen.client.movement.LeeGateDrainClientState;
import net.minecraft.client.entity.player.ClientPlayerEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientPlayerEntity.class)
public abstract class ClientPlayerEntityLeeGateDrainMixin {
    @Inject(method = "setPlayerSPHealth", at = @At("HEAD"), cancellable = true)
    private void iceeramen$silentGateDrain(float health, CallbackInfo ci) {
        ClientPlayerEntity self = (ClientPlayerEntity) (Object) this;
        // consume is asked on every health update, and a false result lets the vanilla handling
        // run unchanged.
        if (LeeGateDrainClientState.consume(self, health)) {
            self.func_70606_j(health);
            ci.cancel();
        }
    }
}
