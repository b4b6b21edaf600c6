/*
 * Changes a player's rendering whenever AsuraPathJutsu.isActive reports true for that player. The
 * texture is swapped, and both first-person arms are drawn by AsuraPlayerLayer instead of
 * PlayerRenderer. Every hook runs at the head of its target, so the check happens before any
 * vanilla work.
 */
package net.mcreator.iceeramen.mixin.client;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.mcreator.iceeramen.client.render.asura.AsuraPlayerLayer;
import net.mcreator.iceeramen.systems.jutsu.AsuraPathJutsu;
import net.minecraft.client.entity.player.AbstractClientPlayerEntity;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.entity.PlayerRenderer;
import net.minecraft.util.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PlayerRenderer.class)
public abstract class PlayerRendererAsuraMixin {
	@Inject(method = "getEntityTexture(Lnet/minecraft/client/entity/player/AbstractClientPlayerEntity;)Lnet/minecraft/util/ResourceLocation;", at = @At("HEAD"),
			cancellable = true)
	private void asuraSkin(AbstractClientPlayerEntity player, CallbackInfoReturnable<ResourceLocation> cir) {
		if (AsuraPathJutsu.isActive(player)) {
			// Setting the return value in a cancellable HEAD injection skips getEntityTexture's
			// own skin lookup.
			cir.setReturnValue(AsuraPlayerLayer.CLEAR_SKIN);
		}
	}

	@Inject(method = "renderRightArm", at = @At("HEAD"), cancellable = true)
	private void asuraRight(MatrixStack stack, IRenderTypeBuffer buffers, int light, AbstractClientPlayerEntity player, CallbackInfo ci) {
		if (AsuraPathJutsu.isActive(player)) {
			// The true flag selects the right arm, and cancel keeps the vanilla right arm from
			// being drawn as well.
			AsuraPlayerLayer.firstPerson(stack, buffers, light, player, true);
			ci.cancel();
		}
	}

	@Inject(method = "renderLeftArm", at = @At("HEAD"), cancellable = true)
	private void asuraLeft(MatrixStack stack, IRenderTypeBuffer buffers, int light, AbstractClientPlayerEntity player, CallbackInfo ci) {
		if (AsuraPathJutsu.isActive(player)) {
			// Same as the right arm but with false; while Asura is active, this cancel also keeps
			// renderLeftArm's return hooks from running.
			AsuraPlayerLayer.firstPerson(stack, buffers, light, player, false);
			ci.cancel();
		}
	}
}
