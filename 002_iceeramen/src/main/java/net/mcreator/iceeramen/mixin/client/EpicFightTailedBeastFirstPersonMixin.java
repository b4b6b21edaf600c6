/*
 * Cancels Epic Fight's first-person renderer at its start whenever the tailed beast form renderer
 * reports that it replaces the local player. In that case none of Epic Fight's first-person body
 * drawing runs for that frame.
 */
package net.mcreator.iceeramen.mixin.client;

import net.mcreator.iceeramen.client.render.mode.TailedBeastFormRenderer;
import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips Epic Fight's first-person body render while the tailed beast form replaces the local player.
 */
@Mixin(targets = "yesman.epicfight.client.renderer.FirstPersonRenderer", remap = false)
public abstract class EpicFightTailedBeastFirstPersonMixin {
    @Inject(method = "render("
            + "Lnet/minecraft/client/entity/player/ClientPlayerEntity;"
            + "Lyesman/epicfight/client/world/capabilites/entitypatch/player/LocalPlayerPatch;"
            + "Lnet/minecraft/client/renderer/entity/LivingRenderer;"
            + "Lnet/minecraft/client/renderer/IRenderTypeBuffer;"
            + "Lcom/mojang/blaze3d/matrix/MatrixStack;IF)V",
            at = @At("HEAD"), cancellable = true, require = 1)
    private void iceeramen$suppressHumanBody(CallbackInfo callback) {
        // The check always uses the game's current local player, not the player passed to render.
        // When replaces returns false, Epic Fight renders as usual.
        if (TailedBeastFormRenderer.replaces(Minecraft.func_71410_x().field_71439_g)) {
            callback.cancel();
        }
    }
}
