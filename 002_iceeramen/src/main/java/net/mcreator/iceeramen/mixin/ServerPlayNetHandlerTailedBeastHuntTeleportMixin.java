/*
 * Holds a player's movement packets and server-side relocations to the rules of
 * TailedBeastHuntArena. A movement packet becomes a displacement from the current position. If
 * restrictMovement changes that displacement at all, the player is sent back to the current
 * position and the packet is dropped. setPlayerLocation calls are resolved to absolute coordinates
 * and cancelled when isTeleportAllowed refuses them, and each call that returns normally is then
 * passed to recordEntry.
 */
package net.mcreator.iceeramen.mixin;

import java.util.Set;

import net.mcreator.iceeramen.systems.tailedbeasthunt.TailedBeastHuntArena;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.play.ServerPlayNetHandler;
import net.minecraft.network.play.client.CPlayerPacket;
import net.minecraft.network.play.server.SPlayerPositionLookPacket;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerPlayNetHandler.class)
public abstract class ServerPlayNetHandlerTailedBeastHuntTeleportMixin {
	@Shadow
	public ServerPlayerEntity field_147369_b;
	@Shadow
	private Vector3d field_184362_y;

	@Inject(method = "processPlayer", at = @At(
			value = "INVOKE",
			target = "Lnet/minecraft/network/PacketThreadUtil;checkThreadAndEnqueue(Lnet/minecraft/network/IPacket;Lnet/minecraft/network/INetHandler;Lnet/minecraft/world/server/ServerWorld;)V",
			shift = At.Shift.AFTER), cancellable = true)
	private void iceeramen$guardHuntMovementPacket(CPlayerPacket packet, CallbackInfo callback) {
		if (this.field_147369_b == null || this.field_184362_y != null) {
			return;
		}
		Vector3d current = this.field_147369_b.func_213303_ch();
		// The current position is passed as the argument for each read. The requested vector is
		// the read value minus the current one; for example, x read as 105 with current x 100
		// gives a displacement of 5.
		double x = packet.func_186997_a(current.field_72450_a);
		double y = packet.func_186996_b(current.field_72448_b);
		double z = packet.func_187000_c(current.field_72449_c);
		float yaw = packet.func_186999_a(this.field_147369_b.field_70177_z);
		float pitch = packet.func_186998_b(this.field_147369_b.field_70125_A);
		// Non-finite values skip the arena check and leave the packet to the normal handler.
		if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
				|| !Float.isFinite(yaw) || !Float.isFinite(pitch)) {
			return;
		}
		Vector3d requested = new Vector3d(x - current.field_72450_a, y - current.field_72448_b,
				z - current.field_72449_c);
		Vector3d allowed = TailedBeastHuntArena.restrictMovement(this.field_147369_b, requested);
		// Any func_72436_e result above 1.0E-12 between allowed and requested counts as a
		// restriction. The trimmed vector itself is never applied; instead, the player is placed
		// at the current position with the packet's angles.
		if (allowed.func_72436_e(requested) > 1.0E-12D) {
			this.field_147369_b.field_71135_a.func_147364_a(current.field_72450_a, current.field_72448_b,
					current.field_72449_c, yaw, pitch);
			callback.cancel();
		}
	}

	@Inject(method = "setPlayerLocation(DDDFFLjava/util/Set;)V", at = @At("HEAD"), cancellable = true)
	private void iceeramen$guardHuntTeleport(double x, double y, double z, float yaw, float pitch,
			Set<SPlayerPositionLookPacket.Flags> relativeArguments, CallbackInfo callback) {
		if (this.field_147369_b == null || !(this.field_147369_b.field_70170_p instanceof ServerWorld)) {
			return;
		}
		// Resolved as in the Kamui guard: a flagged axis adds the player's current coordinate.
		double targetX = x + (relativeArguments.contains(SPlayerPositionLookPacket.Flags.X)
				? this.field_147369_b.func_226277_ct_() : 0.0D);
		double targetY = y + (relativeArguments.contains(SPlayerPositionLookPacket.Flags.Y)
				? this.field_147369_b.func_226278_cu_() : 0.0D);
		double targetZ = z + (relativeArguments.contains(SPlayerPositionLookPacket.Flags.Z)
				? this.field_147369_b.func_226281_cx_() : 0.0D);
		if (!TailedBeastHuntArena.isTeleportAllowed(this.field_147369_b,
				(ServerWorld) this.field_147369_b.field_70170_p, targetX, targetY, targetZ)) {
			callback.cancel();
		}
	}

	/**
	 * Runs only when setPlayerLocation reaches its return, so a move cancelled at HEAD is not
	 * recorded.
	 */
	@Inject(method = "setPlayerLocation(DDDFFLjava/util/Set;)V", at = @At("RETURN"))
	private void iceeramen$recordHuntTeleport(double x, double y, double z, float yaw, float pitch,
			Set<SPlayerPositionLookPacket.Flags> relativeArguments, CallbackInfo callback) {
		TailedBeastHuntArena.recordEntry(this.field_147369_b);
	}
}
