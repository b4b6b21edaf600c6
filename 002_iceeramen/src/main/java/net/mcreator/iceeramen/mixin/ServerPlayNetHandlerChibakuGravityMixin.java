/*
 * At the start of each connection tick, clears the shadowed floating flag and counter for a player
 * who is gravity-suspended by Chibaku Tensei, before the rest of the vanilla tick reads them.
 */
package net.mcreator.iceeramen.mixin;

import net.mcreator.iceeramen.systems.jutsu.ChibakuTenseiSystem;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.play.ServerPlayNetHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerPlayNetHandler.class)
public abstract class ServerPlayNetHandlerChibakuGravityMixin {
	@Shadow public ServerPlayerEntity field_147369_b;
	@Shadow private boolean field_184344_B;
	@Shadow private int field_147365_f;

	@Inject(method = "tick", at = @At("HEAD"))
	private void iceeramen$allowChibakuSuspension(CallbackInfo ci) {
		// Reset the floating state so a suspended player is not treated as flying
		if (this.field_147369_b != null && ChibakuTenseiSystem.isGravitySuspended(this.field_147369_b)) {
			this.field_184344_B = false;
			// The counter is zeroed too, so once suspension ends it counts again from nothing.
			this.field_147365_f = 0;
		}
	}
}
