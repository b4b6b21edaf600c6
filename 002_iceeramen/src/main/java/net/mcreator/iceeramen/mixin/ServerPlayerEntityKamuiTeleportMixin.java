/*
 * Cancels ServerPlayerEntity.teleport whenever KamuiSpace refuses the destination world and
 * coordinates. Unlike the network-handler Kamui guard, no relative flags are involved, so x, y and
 * z reach KamuiSpace unchanged.
 */
package net.mcreator.iceeramen.mixin;

import net.mcreator.iceeramen.systems.jutsu.KamuiSpace;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.world.server.ServerWorld;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerPlayerEntity.class)
public abstract class ServerPlayerEntityKamuiTeleportMixin {
	@Inject(method = "teleport(Lnet/minecraft/world/server/ServerWorld;DDDFF)V", at = @At("HEAD"), cancellable = true)
	private void iceeramen$guardKamuiWorldTeleport(ServerWorld destinationWorld, double x, double y, double z,
			float yaw, float pitch, CallbackInfo callback) {
		if (!KamuiSpace.isTeleportAllowed((ServerPlayerEntity) (Object) this, destinationWorld, x, y, z)) {
			callback.cancel();
		}
	}
}
