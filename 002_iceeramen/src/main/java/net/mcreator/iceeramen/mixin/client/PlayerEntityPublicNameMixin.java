/*
 * Replaces the name returned by PlayerEntity.getName with the shared alias from
 * AnbuIdentityService when the condition below holds; otherwise the name getName computed is
 * returned unchanged.
 */
package net.mcreator.iceeramen.mixin.client;

import net.mcreator.iceeramen.systems.identity.AnbuIdentityService;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.util.text.ITextComponent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PlayerEntity.class)
public abstract class PlayerEntityPublicNameMixin {
	@Inject(method = "getName", at = @At("RETURN"), cancellable = true)
	private void iceeramen$maskPublicName(CallbackInfoReturnable<ITextComponent> callback) {
		PlayerEntity player = (PlayerEntity) (Object) this;
		// Both checks must pass: when player.field_70170_p.field_72995_K is false, the real name
		// is kept even for a masked player.
		if (player.field_70170_p.field_72995_K && AnbuIdentityService.isMasked(player)) {
			callback.setReturnValue(AnbuIdentityService.aliasComponent());
		}
	}
}
