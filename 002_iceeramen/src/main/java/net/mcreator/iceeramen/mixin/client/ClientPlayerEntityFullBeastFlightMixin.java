/*
 * Takes over sendPlayerAbilities for a player whose flight FullTailedBeastFlightSystem owns.
 * Instead of running the vanilla body, it sets field_75100_b on field_71075_bZ from the client
 * tailed-beast state's flying flag and cancels the call.
 */
package net.mcreator.iceeramen.mixin.client;

import net.mcreator.iceeramen.client.render.mode.TailedBeastFormClientState;
import net.mcreator.iceeramen.systems.jutsu.FullTailedBeastFlightSystem;
import net.minecraft.client.entity.player.ClientPlayerEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientPlayerEntity.class)
public abstract class ClientPlayerEntityFullBeastFlightMixin {
	@Inject(method = "sendPlayerAbilities", at = @At("HEAD"), cancellable = true)
	private void iceeramen$useChomeiFlightBinding(CallbackInfo callback) {
		ClientPlayerEntity player = (ClientPlayerEntity) (Object) this;
		// Vanilla runs unchanged when the system does not own flight, or when func_184812_l_ or
		// func_175149_v is true.
		if (!FullTailedBeastFlightSystem.ownsFlight(player) || player.func_184812_l_() || player.func_175149_v())
			return;

		TailedBeastFormClientState.State state = TailedBeastFormClientState.get(player);
		// A null state counts as not flying.
		player.field_71075_bZ.field_75100_b = state != null && state.flying;
		callback.cancel();
	}
}
