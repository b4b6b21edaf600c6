/*
 * Cancels updateAutoJump on the client player while KamuiBlockPhasing.isBlockPhasing reports that
 * the player is phasing; otherwise the vanilla method runs.
 */
package net.mcreator.iceeramen.mixin.client;

import net.mcreator.iceeramen.systems.jutsu.KamuiBlockPhasing;
import net.minecraft.client.entity.player.ClientPlayerEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientPlayerEntity.class)
public abstract class ClientPlayerEntityKamuiBlockPhasingMixin {
	/**
	 * require = 1 makes the mixin fail at load if updateAutoJump(FF)V cannot be matched, instead
	 * of silently skipping.
	 */
	@Inject(method = "updateAutoJump(FF)V", at = @At("HEAD"), cancellable = true, require = 1)
	private void iceeramen$noAutoJumpWhileBlockPhasing(float forward, float strafe, CallbackInfo callback) {
		if (KamuiBlockPhasing.isBlockPhasing((ClientPlayerEntity) (Object) this))
			callback.cancel();
	}
}
