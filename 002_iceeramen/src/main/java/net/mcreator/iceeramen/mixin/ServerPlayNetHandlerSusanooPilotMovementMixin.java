/*
 * Hooks processPlayer right after its thread check for a player whose Susanoo pilot proxy passes
 * isValidLink. Only yaw and pitch are taken from the packet, the player's own position is kept,
 * and SusanooPilotLifecycle.anchorPilot then runs before the rest of processPlayer is skipped.
 * Packets failing the numeric checks, players without a valid link, and a handler whose
 * field_184362_y is set all go through the normal path.
 */
package net.mcreator.iceeramen.mixin;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.SusanooPilotEntity;
import net.mcreator.iceeramen.systems.jutsu.SusanooPilotLifecycle;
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
public abstract class ServerPlayNetHandlerSusanooPilotMovementMixin {
	@Shadow
	public ServerPlayerEntity field_147369_b;
	@Shadow
	@Nullable
	private Vector3d field_184362_y;
	@Shadow
	private boolean field_184344_B;
	@Shadow
	private int field_147365_f;

	@Inject(method = "processPlayer", at = @At(
			value = "INVOKE",
			target = "Lnet/minecraft/network/PacketThreadUtil;checkThreadAndEnqueue(Lnet/minecraft/network/IPacket;Lnet/minecraft/network/INetHandler;Lnet/minecraft/world/server/ServerWorld;)V",
			shift = At.Shift.AFTER), cancellable = true)
	private void iceeramen$consumeSusanooCockpitPosition(CPlayerPacket packet, CallbackInfo callback) {
		// A non-null field_184362_y makes this hook step aside entirely.
		if (this.field_147369_b == null || packet == null || this.field_184362_y != null) {
			return;
		}
		if (isInvalidMovementPacket(packet)) {
			return;
		}

		// The proxy may be whatever findLinkedProxy returns, so validity is decided only by
		// isValidLink, never by this method.
		SusanooPilotEntity proxy = SusanooPilotLifecycle.findLinkedProxy(this.field_147369_b);
		if (!SusanooPilotLifecycle.isValidLink(this.field_147369_b, proxy)) {
			return;
		}

		// The angles are read with the player's current angles as the argument, and the position
		// passed to func_70080_a is the player's own, so packet coordinates are never applied.
		float yaw = packet.func_186999_a(this.field_147369_b.field_70177_z);
		float pitch = packet.func_186998_b(this.field_147369_b.field_70125_A);
		this.field_147369_b.func_70080_a(this.field_147369_b.func_226277_ct_(), this.field_147369_b.func_226278_cu_(),
				this.field_147369_b.func_226281_cx_(), yaw, pitch);
		this.field_147369_b.func_70034_d(yaw);
		// anchorPilot runs after the rotation calls, so anything it sets on the player comes last.
		SusanooPilotLifecycle.anchorPilot(this.field_147369_b, proxy);
		this.field_147369_b.func_71121_q().func_72863_F().func_217221_a(this.field_147369_b);
		((ServerPlayNetHandler) (Object) this).func_184342_d();
		// Reset here because cancel() skips the remainder of processPlayer.
		this.field_184344_B = false;
		this.field_147365_f = 0;
		callback.cancel();
	}

	/**
	 * Each value is read with 0 as the argument. Any NaN or infinite value, or any coordinate
	 * whose magnitude exceeds 3.0E7, marks the packet invalid.
	 */
	private static boolean isInvalidMovementPacket(CPlayerPacket packet) {
		double x = packet.func_186997_a(0);
		double y = packet.func_186996_b(0);
		double z = packet.func_187000_c(0);
		float yaw = packet.func_186999_a(0);
		float pitch = packet.func_186998_b(0);
		return !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
				|| !Float.isFinite(yaw) || !Float.isFinite(pitch)
				|| Math.abs(x) > 3.0E7D || Math.abs(y) > 3.0E7D || Math.abs(z) > 3.0E7D;
	}
}
