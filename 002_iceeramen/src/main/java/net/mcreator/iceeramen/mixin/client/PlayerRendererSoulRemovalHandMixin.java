/*
 * After PlayerRenderer.renderLeftArm finishes, passes the player, this renderer and the same
 * matrix stack and buffers to SoulRemovalRenderer.captureVanillaLeftArm.
 */
package net.mcreator.iceeramen.mixin.client;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.mcreator.iceeramen.entity.renderer.SoulRemovalRenderer;
import net.minecraft.client.entity.player.AbstractClientPlayerEntity;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.entity.PlayerRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PlayerRenderer.class)
public abstract class PlayerRendererSoulRemovalHandMixin {
	@Inject(method = "renderLeftArm", at = @At("RETURN"))
	private void iceeramen$captureSoulLeftPalm(MatrixStack stack, IRenderTypeBuffer buffers, int light, AbstractClientPlayerEntity player, CallbackInfo callback) {
		// Runs only when renderLeftArm reaches its return; a head hook that cancels the call, such
		// as the Asura one, skips it.
		SoulRemovalRenderer.captureVanillaLeftArm(player, (PlayerRenderer) (Object) this, stack, buffers);
	}
}
