/*
 * While TailedBeastModeSystem reports bomb movement as locked, processPlayer is cut short after
 * its thread check. The player is held at TailedBeastBombMovement's anchor, taking only yaw and
 * pitch from the packet. A separate tick hook clears the same two handler fields during the lock,
 * so both paths keep field_184344_B false and field_147365_f at 0 while locked.
 */
package net.mcreator.iceeramen.mixin;

import net.mcreator.iceeramen.systems.jutsu.TailedBeastBombMovement;
import net.mcreator.iceeramen.systems.jutsu.TailedBeastModeSystem;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.play.ServerPlayNetHandler;
import net.minecraft.network.play.client.CPlayerPacket;
import net.minecraft.util.math.vector.Vector3d;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerPlayNetHandler.class)
public abstract class ServerPlayNetHandlerTailedBeastBombMovementMixin {
	@Shadow
	public ServerPlayerEntity field_147369_b;
	@Shadow
	private Vector3d field_184362_y;
	@Shadow
	private boolean field_184344_B;
	@Shadow
	private int field_147365_f;

	@Inject(method = "processPlayer", at = @At(
			value = "INVOKE",
			target = "Lnet/minecraft/network/PacketThreadUtil;checkThreadAndEnqueue(Lnet/minecraft/network/IPacket;Lnet/minecraft/network/INetHandler;Lnet/minecraft/world/server/ServerWorld;)V",
			shift = At.Shift.AFTER), cancellable = true)
	private void iceeramen$aimDuringBomb(CPlayerPacket packet, CallbackInfo callback) {
		if (this.field_147369_b == null || this.field_184362_y != null
				|| !TailedBeastModeSystem.isBombMovementLocked(this.field_147369_b)) {
			return;
		}
		// These coordinates are only validated, never applied. A packet with any non-finite value,
		// or a coordinate magnitude above 3.0E7, is left to the normal handler rather than
		// anchored.
		double x = packet.func_186997_a(0.0);
		double y = packet.func_186996_b(0.0);
		double z = packet.func_187000_c(0.0);
		float yaw = packet.func_186999_a(this.field_147369_b.field_70177_z);
		float pitch = packet.func_186998_b(this.field_147369_b.field_70125_A);
		if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
				|| !Float.isFinite(yaw) || !Float.isFinite(pitch)
				|| Math.abs(x) > 3.0E7D || Math.abs(y) > 3.0E7D || Math.abs(z) > 3.0E7D) {
			return;
		}

		Vector3d anchor = TailedBeastBombMovement.anchor(this.field_147369_b);
		// Position comes from the anchor, not the packet, so movement input cannot shift the
		// player during the lock.
		this.field_147369_b.func_70080_a(anchor.field_72450_a, anchor.field_72448_b, anchor.field_72449_c,
				yaw, pitch);
		this.field_147369_b.func_70034_d(yaw);
		// Reapplied on every accepted packet, so nothing set on the player between packets carries
		// over while the lock holds.
		this.field_147369_b.func_213317_d(Vector3d.field_186680_a);
		this.field_147369_b.field_70143_R = 0.0F;
		this.field_147369_b.func_71121_q().func_72863_F().func_217221_a(this.field_147369_b);
		((ServerPlayNetHandler) (Object) this).func_184342_d();
		this.field_184344_B = false;
		this.field_147365_f = 0;
		// Cancelling skips the rest of processPlayer, which is why the handler fields above are
		// reset here directly.
		callback.cancel();
	}

	@Inject(method = "tick", at = @At("HEAD"))
	private void iceeramen$allowBombSuspension(CallbackInfo callback) {
		if (this.field_147369_b != null && TailedBeastModeSystem.isBombMovementLocked(this.field_147369_b)) {
			this.field_184344_B = false;
			this.field_147365_f = 0;
		}
	}
}
