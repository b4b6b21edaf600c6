/*
 * Rewrites the outgoing chat component for a player flagged as masked, after Forge's server chat
 * hook has built it, so listeners see the public identity the identity service substitutes.
 */
package net.mcreator.iceeramen.mixin;

import net.mcreator.iceeramen.systems.identity.AnbuIdentityService;
import net.minecraft.network.play.ServerPlayNetHandler;
import net.minecraft.util.text.ITextComponent;
import net.minecraftforge.common.ForgeHooks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ForgeHooks.class, remap = false)
public abstract class ForgeHooksAnbuChatMixin {
    @Inject(method = "onServerChatEvent(Lnet/minecraft/network/play/ServerPlayNetHandler;Ljava/lang/String;Lnet/minecraft/util/text/ITextComponent;)Lnet/minecraft/util/text/ITextComponent;",
            at = @At("RETURN"), cancellable = true, remap = false)
    private static void iceeramen$finalizeMaskedChatIdentity(ServerPlayNetHandler connection,
                                                             String rawMessage,
                                                             ITextComponent originalComponent,
                                                             CallbackInfoReturnable<ITextComponent> callback) {
        ITextComponent outgoing = callback.getReturnValue();
        // A null result, a missing connection or an unmasked player leaves the component exactly
        // as Forge produced it.
        if (outgoing == null || connection == null || !AnbuIdentityService.isMasked(connection.field_147369_b)) {
            return;
        }
        // The service receives the built component, the player's profile name to be replaced and
        // the raw typed text.
        callback.setReturnValue(AnbuIdentityService.replacePublicIdentity(
                outgoing,
                connection.field_147369_b.func_146103_bH().getName(),
                rawMessage));
    }
}
