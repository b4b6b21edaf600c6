/*
 * Vetoes setPlayerLocation on the network handler when KamuiSpace rejects the destination in the
 * player's current server world. Relative flags are resolved first, so KamuiSpace is always given
 * absolute coordinates.
 */
package net.mcreator.iceeramen.mixin;

import java.util.Set;

import net.mcreator.iceeramen.systems.jutsu.KamuiSpace;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.play.ServerPlayNetHandler;
import net.minecraft.network.play.server.SPlayerPositionLookPacket;
import net.minecraft.world.server.ServerWorld;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerPlayNetHandler.class)
public abstract class ServerPlayNetHandlerKamuiTeleportMixin {
	@Shadow
	public ServerPlayerEntity field_147369_b;

	@Inject(method = "setPlayerLocation(DDDFFLjava/util/Set;)V", at = @At("HEAD"), cancellable = true)
	private void iceeramen$guardKamuiTeleport(double x, double y, double z, float yaw, float pitch,
			Set<SPlayerPositionLookPacket.Flags> relativeArguments, CallbackInfo callback) {
		// With no player, or a player outside a ServerWorld, no check is made and the move
		// proceeds as requested.
		if (this.field_147369_b == null || !(this.field_147369_b.field_70170_p instanceof ServerWorld)) {
			return;
		}
		// A flagged axis is an offset from the player's current coordinate. For example, y 2 with
		// Flags.Y set and the player at 64 gives targetY 66, while an unflagged y of 2 stays 2.
		double targetX = x + (relativeArguments.contains(SPlayerPositionLookPacket.Flags.X) ? this.field_147369_b.func_226277_ct_() : 0);
		double targetY = y + (relativeArguments.contains(SPlayerPositionLookPacket.Flags.Y) ? this.field_147369_b.func_226278_cu_() : 0);
		double targetZ = z + (relativeArguments.contains(SPlayerPositionLookPacket.Flags.Z) ? this.field_147369_b.func_226281_cx_() : 0);
		if (!KamuiSpace.isTeleportAllowed(this.field_147369_b, (ServerWorld) this.field_147369_b.field_70170_p, targetX, targetY, targetZ)) {
			// Cancelling at HEAD drops the whole move, including yaw and pitch.
			callback.cancel();
		}
	}
}
