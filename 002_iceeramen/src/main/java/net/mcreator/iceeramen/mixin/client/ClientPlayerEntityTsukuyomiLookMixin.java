/*
 * Stops the local client player's view from turning while a Tsukuyomi victim session targets them.
 * The head of Entity.rotateTowards is hooked. When the session id matches the player, it reapplies
 * the session's locked yaw through TsukuyomiFacingLock and cancels the rotation, so that turn's
 * yaw and pitch deltas are dropped.
 */
package net.mcreator.iceeramen.mixin.client;

import net.mcreator.iceeramen.client.jutsu.TsukuyomiClientState;
import net.mcreator.iceeramen.systems.jutsu.TsukuyomiFacingLock;
import net.minecraft.client.entity.player.ClientPlayerEntity;
import net.minecraft.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Entity.class)
public abstract class ClientPlayerEntityTsukuyomiLookMixin {
	@Inject(method = "rotateTowards(DD)V", at = @At("HEAD"), cancellable = true)
	private void iceeramen$lockTsukuyomiVictimLook(double yawDelta, double pitchDelta, CallbackInfo callback) {
		Entity entity = (Entity) (Object) this;
		// Entity is the mixin target, so every entity's rotation passes through this hook; only
		// ClientPlayerEntity instances go further.
		if (!(entity instanceof ClientPlayerEntity))
			return;
		ClientPlayerEntity player = (ClientPlayerEntity) entity;
		TsukuyomiClientState.VictimSession victim = TsukuyomiClientState.getLocalVictim();
		// A null session means no victim lock is active, and the vanilla rotation runs unchanged.
		if (victim != null && victim.getTargetId() == player.func_145782_y()) {
			TsukuyomiFacingLock.apply(player, victim.getFacingYaw());
			callback.cancel();
		}
	}
}
