/*
 * Forces PlayerEntity.canEat to return true whenever FullHungerFoodUsePolicy allows eating at full
 * hunger for this player. Otherwise vanilla decides using ignoreHunger and the food level.
 */
package net.mcreator.iceeramen.mixin;

import net.mcreator.iceeramen.systems.survival.FullHungerFoodUsePolicy;
import net.minecraft.entity.player.PlayerEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PlayerEntity.class)
public abstract class PlayerFoodUseMixin {
	@Inject(method = "canEat", at = @At("HEAD"), cancellable = true)
	private void iceeramen$allowFoodWhileHungerIsDisabled(
			boolean ignoreHunger, CallbackInfoReturnable<Boolean> result) {
		PlayerEntity player = (PlayerEntity)(Object)this;
		// Only ever forces true; a false answer from the policy leaves vanilla's check in charge.
		if (FullHungerFoodUsePolicy.shouldAllowFoodAtFullHunger(player)) result.setReturnValue(true);
	}
}
