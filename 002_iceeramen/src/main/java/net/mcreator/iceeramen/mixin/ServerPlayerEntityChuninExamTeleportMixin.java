/*
 * Checks ServerPlayerEntity.teleport against LoreChuninEventService before it runs. A change of
 * world also needs isDimensionTravelAllowed, and every destination needs isTeleportAllowed.
 * Passing teleports are recorded with recordExternalTeleport before the move happens; refused ones
 * are cancelled and never recorded.
 */
package net.mcreator.iceeramen.mixin;

import net.mcreator.iceeramen.systems.exams.LoreChuninEventService;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.world.server.ServerWorld;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerPlayerEntity.class)
public abstract class ServerPlayerEntityChuninExamTeleportMixin {
	@Inject(method = "teleport(Lnet/minecraft/world/server/ServerWorld;DDDFF)V", at = @At("HEAD"), cancellable = true)
	private void iceeramen$guardExamWorldTeleport(ServerWorld destinationWorld, double x, double y, double z,
			float yaw, float pitch, CallbackInfo callback) {
		ServerPlayerEntity player = (ServerPlayerEntity) (Object) this;
		// Worlds are compared by reference, so only a different world instance triggers the
		// dimension check.
		if ((destinationWorld != player.field_70170_p
				&& !LoreChuninEventService.isDimensionTravelAllowed(player))
				|| !LoreChuninEventService.isTeleportAllowed(player, x, y, z)) {
			callback.cancel();
			return;
		}
		LoreChuninEventService.recordExternalTeleport(player, x, y, z);
	}
}
