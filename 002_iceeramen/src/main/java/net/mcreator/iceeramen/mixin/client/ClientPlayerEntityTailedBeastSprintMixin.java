/*
 * Lets a player in tailed-beast combat form sprint in any direction rather than only forward. Both
 * hooks depend on iceeramen$directionalSprint, which holds only when the form owns combat, bomb
 * movement is not locked, and func_70090_H and func_203007_ba are both false. When it does not
 * hold, both hooks defer to vanilla.
 */
package net.mcreator.iceeramen.mixin.client;

import net.mcreator.iceeramen.client.input.TailedBeastFormClientInput;
import net.mcreator.iceeramen.client.render.mode.TailedBeastFormClientState;
import net.minecraft.client.entity.player.ClientPlayerEntity;
import net.minecraft.util.MovementInput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ClientPlayerEntity.class)
public abstract class ClientPlayerEntityTailedBeastSprintMixin {
	private boolean iceeramen$directionalSprint() {
		ClientPlayerEntity player = (ClientPlayerEntity) (Object) this;
		return TailedBeastFormClientState.ownsCombat(player)
				&& !TailedBeastFormClientInput.isBombMovementLocked()
				&& !player.func_70090_H() && !player.func_203007_ba();
	}

	@Inject(method = "isUsingSwimmingAnimation()Z", at = @At("HEAD"), cancellable = true)
	private void iceeramen$startDirectionalSprint(CallbackInfoReturnable<Boolean> callback) {
		if (!iceeramen$directionalSprint())
			return;
		MovementInput input = ((ClientPlayerEntity) (Object) this).field_71158_b;
		// The larger of the two input magnitudes must reach 0.8. For example, -0.9 on
		// field_78902_a with nothing on field_192832_b returns true, while 0.5 on both returns
		// false.
		callback.setReturnValue(Math.max(Math.abs(input.field_192832_b), Math.abs(input.field_78902_a)) >= 0.8F);
	}

	@Redirect(method = "livingTick()V", at = @At(value = "INVOKE", target = "Lnet/minecraft/util/MovementInput;isMovingForward()Z"))
	private boolean iceeramen$keepDirectionalSprint(MovementInput input) {
		// Replaces the isMovingForward check inside livingTick. In the form, input above 1.0E-5 on
		// either axis counts, so sideways or backward input passes; otherwise func_223135_b
		// decides as before.
		return iceeramen$directionalSprint()
				? Math.abs(input.field_192832_b) > 1.0E-5F || Math.abs(input.field_78902_a) > 1.0E-5F
				: input.func_223135_b();
	}
}
