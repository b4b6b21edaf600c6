/*
 * Runs after PlayerRenderer.setModelVisibilities and turns off six parts of the player model by
 * setting field_78806_j to false on each. Because the hook sits at RETURN, these values override
 * whatever setModelVisibilities assigned to the same parts in that call.
 */
package net.mcreator.iceeramen.mixin.client;

import net.mcreator.iceeramen.client.render.mode.TenseiganChakraVisualState;
import net.mcreator.iceeramen.client.render.tsukuyomi.TsukuyomiPinnedPlayerRenderPolicy;
import net.mcreator.iceeramen.systems.progression.TenseiganAppearanceSettings;
import net.minecraft.client.entity.player.AbstractClientPlayerEntity;
import net.minecraft.client.renderer.entity.PlayerRenderer;
import net.minecraft.client.renderer.entity.model.PlayerModel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PlayerRenderer.class)
public abstract class PlayerRendererTenseiganLayerMixin {
	/**
	 * Any failed check exits without changes, so a player pinned by
	 * TsukuyomiPinnedPlayerRenderPolicy keeps vanilla visibility even in the chakra form.
	 */
	@Inject(method = "setModelVisibilities(Lnet/minecraft/client/entity/player/AbstractClientPlayerEntity;)V", at = @At("RETURN"))
	private void iceeramen$hideOuterSkinLayers(AbstractClientPlayerEntity player, CallbackInfo ci) {
		// Hide the outer skin layers while the Tenseigan chakra form is shown without cosmetics.
		if (!TenseiganChakraVisualState.shouldRender(player) || TenseiganAppearanceSettings.showCosmetics(player)
				|| TsukuyomiPinnedPlayerRenderPolicy.isPinnedPlayer(player))
			return;
		// func_217764_d on this renderer supplies the model whose parts are switched off.
		PlayerModel<AbstractClientPlayerEntity> model = ((PlayerRenderer) (Object) this).func_217764_d();
		model.field_178720_f.field_78806_j = false;
		model.field_178730_v.field_78806_j = false;
		model.field_178732_b.field_78806_j = false;
		model.field_178734_a.field_78806_j = false;
		model.field_178731_d.field_78806_j = false;
		model.field_178733_c.field_78806_j = false;
	}
}
