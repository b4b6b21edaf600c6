/*
 * Guards and records ServerPlayerEntity teleports to a given world and coordinates. The head hook
 * asks TailedBeastHuntArena whether the move is allowed and cancels the teleport if it is not. A
 * head cancel returns before the body runs, so the return hook sees only teleports that went
 * ahead. It reports each of those to recordEntry, whatever world was the target.
 */
package net.mcreator.iceeramen.mixin;

import net.mcreator.iceeramen.systems.tailedbeasthunt.TailedBeastHuntArena;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.world.server.ServerWorld;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerPlayerEntity.class)
public abstract class ServerPlayerEntityTailedBeastHuntTeleportMixin {

    /**
     * Runs before any vanilla teleport code, so a refusal leaves the player where they stood.
     */
    @Inject(method = "teleport(Lnet/minecraft/world/server/ServerWorld;DDDFF)V", at = @At("HEAD"), cancellable = true)
    private void iceeramen$guardHuntWorldTeleport(ServerWorld targetWorld, double x, double y, double z, float yaw, float pitch, CallbackInfo ci) {
        ServerPlayerEntity player = (ServerPlayerEntity) (Object) this;
        if (!TailedBeastHuntArena.isTeleportAllowed(player, targetWorld, x, y, z)) {
            ci.cancel();
        }
    }

    @Inject(method = "teleport(Lnet/minecraft/world/server/ServerWorld;DDDFF)V", at = @At("RETURN"))
    private void iceeramen$recordHuntWorldTeleport(ServerWorld targetWorld, double x, double y, double z, float yaw, float pitch, CallbackInfo ci) {
        ServerPlayerEntity player = (ServerPlayerEntity) (Object) this;
        TailedBeastHuntArena.recordEntry(player);
    }
}
