/*
 * Before ServerPlayerEntity.teleport runs, hands the destination world, coordinates and angles to
 * SusanooPilotLifecycle.prepareForSameWorldPlayerTeleport. The injection is not cancellable, so
 * this hook never stops the teleport. The call is made for every destination, including another
 * world, because no world check is done here.
 */
package net.mcreator.iceeramen.mixin;

import net.mcreator.iceeramen.systems.jutsu.SusanooPilotLifecycle;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.world.server.ServerWorld;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerPlayerEntity.class)
public abstract class ServerPlayerEntitySusanooTeleportMixin {
	@Inject(method = "teleport(Lnet/minecraft/world/server/ServerWorld;DDDFF)V", at = @At("HEAD"))
	private void iceeramen$moveControlledBodyForTeleport(ServerWorld destinationWorld, double x, double y,
			double z, float yaw, float pitch, CallbackInfo callback) {
		SusanooPilotLifecycle.prepareForSameWorldPlayerTeleport((ServerPlayerEntity) (Object) this,
				destinationWorld, x, y, z, yaw, pitch);
	}
}
