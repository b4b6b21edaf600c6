/*
 * Applies Chunin exam movement limits on the server. Each movement packet is turned into a
 * requested displacement and passed to LoreChuninEventService. If the service trims it, the player
 * is snapped back to the current position and the packet is dropped. Each server teleport is first
 * resolved to an absolute destination and checked. A disallowed teleport is cancelled; an allowed
 * one is recorded with that destination.
 */
package net.mcreator.iceeramen.mixin;

import java.util.Set;

import net.mcreator.iceeramen.systems.exams.LoreChuninEventService;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.play.ServerPlayNetHandler;
import net.minecraft.network.play.client.CPlayerPacket;
import net.minecraft.network.play.server.SPlayerPositionLookPacket;
import net.minecraft.util.math.vector.Vector3d;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerPlayNetHandler.class)
public abstract class ServerPlayNetHandlerChuninExamTeleportMixin {
	@Shadow public ServerPlayerEntity field_147369_b;
	@Shadow private Vector3d field_184362_y;

	@Inject(method = "processPlayer",
			at = @At(value = "INVOKE",
					target = "Lnet/minecraft/network/PacketThreadUtil;checkThreadAndEnqueue(Lnet/minecraft/network/IPacket;Lnet/minecraft/network/INetHandler;Lnet/minecraft/world/server/ServerWorld;)V",
					shift = At.Shift.AFTER),
			cancellable = true)
	private void iceeramen$guardExamMovementPacket(final CPlayerPacket packet, final CallbackInfo callback) {
		// Skip while a server-side teleport is still awaiting confirmation
		if (this.field_147369_b == null || this.field_184362_y != null)
			return;

		// The packet getters return the given default when the packet carries no position or
		// rotation, so rotation-only packets give a zero displacement.
		final Vector3d current = this.field_147369_b.func_213303_ch();
		final double x = packet.func_186997_a(current.field_72450_a);
		final double y = packet.func_186996_b(current.field_72448_b);
		final double z = packet.func_187000_c(current.field_72449_c);
		final float yaw = packet.func_186999_a(this.field_147369_b.field_70177_z);
		final float pitch = packet.func_186998_b(this.field_147369_b.field_70125_A);
		// Non-finite values are left to the vanilla handler instead of being passed to the
		// service.
		if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
				|| !Float.isFinite(yaw) || !Float.isFinite(pitch))
			return;

		final Vector3d requested = new Vector3d(x - current.field_72450_a,
				y - current.field_72448_b, z - current.field_72449_c);
		final Vector3d allowed = LoreChuninEventService.restrictMovement(this.field_147369_b, requested);
		// Any change larger than 1e-12 squared, about 0.000001 blocks, counts as a restriction.
		// Partial movement is never applied, and the player is held in place.
		if (allowed.func_72436_e(requested) > 1.0E-12) {
			this.field_147369_b.field_71135_a.func_147364_a(current.field_72450_a, current.field_72448_b,
					current.field_72449_c, yaw, pitch);
			callback.cancel();
		}
	}

	@Inject(method = "setPlayerLocation(DDDFFLjava/util/Set;)V",
			at = @At("HEAD"),
			cancellable = true)
	private void iceeramen$guardExamTeleport(final double x, final double y, final double z,
			final float yaw, final float pitch, final Set<SPlayerPositionLookPacket.Flags> relative,
			final CallbackInfo callback) {
		if (this.field_147369_b == null)
			return;

		// Relative flags add the player's current coordinate: y = 2 with the Y flag at height 64
		// resolves to 66.
		final double destinationX = x + (relative.contains(SPlayerPositionLookPacket.Flags.X)
				? this.field_147369_b.func_226277_ct_() : 0.0D);
		final double destinationY = y + (relative.contains(SPlayerPositionLookPacket.Flags.Y)
				? this.field_147369_b.func_226278_cu_() : 0.0D);
		final double destinationZ = z + (relative.contains(SPlayerPositionLookPacket.Flags.Z)
				? this.field_147369_b.func_226281_cx_() : 0.0D);
		if (!LoreChuninEventService.isTeleportAllowed(this.field_147369_b,
				destinationX, destinationY, destinationZ)) {
			// A disallowed teleport is dropped entirely, so the player keeps the current position.
			callback.cancel();
		} else {
			// Only teleports that pass the check are recorded, always with the resolved absolute
			// destination.
			LoreChuninEventService.recordExternalTeleport(this.field_147369_b,
					destinationX, destinationY, destinationZ);
		}
	}
}
