/*
 * At the head of every handler tick, clears two shadowed handler fields while KamuiBlockPhasing
 * reports the player as phasing, so the rest of the tick starts with them reset.
 */
package net.mcreator.iceeramen.mixin;

import net.mcreator.iceeramen.systems.jutsu.KamuiBlockPhasing;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.play.ServerPlayNetHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerPlayNetHandler.class)
public abstract class ServerPlayNetHandlerKamuiBlockPhasingMixin {
	@Shadow
	public ServerPlayerEntity field_147369_b;
	@Shadow
	private boolean field_184344_B;
	@Shadow
	private int field_147365_f;

	@Inject(method = "tick", at = @At("HEAD"))
	private void iceeramen$allowKamuiBlockPhasing(CallbackInfo callback) {
		if (this.field_147369_b != null && KamuiBlockPhasing.isBlockPhasing(this.field_147369_b)) {
			// The same pair is reset together by the bomb-lock tick hook and the Susanoo cockpit
			// hook.
			this.field_184344_B = false;
			this.field_147365_f = 0;
		}
	}
}
