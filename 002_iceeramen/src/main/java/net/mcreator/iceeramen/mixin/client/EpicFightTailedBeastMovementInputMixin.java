/*
 * Cancels Epic Fight's moveInputEvent handler before any of it runs when the tailed beast form
 * state says it owns the event's player's combat. The input event then keeps the movement values
 * set by other code.
 */
package net.mcreator.iceeramen.mixin.client;

import net.mcreator.iceeramen.client.render.mode.TailedBeastFormClientState;
import net.minecraftforge.client.event.InputUpdateEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips Epic Fight's movement input handler while the tailed beast form owns the player's combat.
 */
@Mixin(targets = "yesman.epicfight.client.events.engine.ControllEngine$Events", remap = false)
public abstract class EpicFightTailedBeastMovementInputMixin {
    /**
     * The target is a static method, so the handler is static too and receives the same event
     * argument.
     */
    @Inject(method = "moveInputEvent", at = @At("HEAD"), cancellable = true, remap = false)
    private static void iceeramen$keepBeastMovementInput(InputUpdateEvent event, CallbackInfo callback) {
        if (TailedBeastFormClientState.ownsCombat(event.getPlayer())) {
            callback.cancel();
        }
    }
}
