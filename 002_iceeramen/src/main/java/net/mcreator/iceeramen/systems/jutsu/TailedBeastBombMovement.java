/*
 * Keeps a server player fixed at a stored position while the Tailed Beast Bomb movement lock
 * lasts. lock saves the player's current coordinates in persistent data and stops their motion.
 * enforce, when called while the lock is reported active, pulls the player back to that anchor and
 * clears motion, sprinting and fall distance. Once the lock ends, enforce removes the stored
 * anchor.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.EnumSet;

import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.play.server.SPlayerPositionLookPacket;
import net.minecraft.util.math.vector.Vector3d;

/** Holds the caster at a stored anchor position while the Tailed Beast Bomb movement lock is active. */
public final class TailedBeastBombMovement {
	private static final String KEY = "iceeramen_tailed_beast_bomb_anchor";

	private TailedBeastBombMovement() {}

	public static void lock(ServerPlayerEntity player) {
		CompoundNBT anchor = new CompoundNBT();
		anchor.func_74780_a("x", player.func_226277_ct_());
		anchor.func_74780_a("y", player.func_226278_cu_());
		anchor.func_74780_a("z", player.func_226281_cx_());
		player.getPersistentData().func_218657_a(KEY, anchor);
		player.func_213317_d(Vector3d.field_186680_a);
		player.func_70031_b(false);
		// Sending the player's own position syncs the client to the anchor at once.
		teleport(player, player.func_213303_ch());
	}

	public static Vector3d anchor(ServerPlayerEntity player) {
		// Tag type 10 is a compound; without a stored anchor the current position is used, so
		// enforce then has nothing to correct.
		if (!player.getPersistentData().func_150297_b(KEY, 10)) return player.func_213303_ch();
		CompoundNBT n = player.getPersistentData().func_74775_l(KEY);
		return new Vector3d(n.func_74769_h("x"), n.func_74769_h("y"), n.func_74769_h("z"));
	}

	public static void enforce(ServerPlayerEntity player) {
		if (!TailedBeastModeSystem.isBombMovementLocked(player)) {
			clear(player);
			return;
		}
		Vector3d position = anchor(player);
		// Teleports only when the player is more than 1e-5 blocks from the anchor (1e-10 squared),
		// which avoids resending the position every tick.
		if (player.func_213303_ch().func_72436_e(position) > 1.0E-10D) {
			teleport(player, position);
		}
		player.func_213317_d(Vector3d.field_186680_a);
		player.func_70031_b(false);
		// Resetting fall distance keeps the held position from building up fall damage.
		player.field_70143_R = 0.0F;
	}

	private static void teleport(ServerPlayerEntity player, Vector3d position) {
		// With both rotation flags marked relative, the client receives a zero rotation change, so
		// only its position is corrected and its view is not snapped.
		player.field_71135_a.func_175089_a(position.field_72450_a, position.field_72448_b, position.field_72449_c,
				player.field_70177_z, player.field_70125_A, EnumSet.of(
						SPlayerPositionLookPacket.Flags.X_ROT,
						SPlayerPositionLookPacket.Flags.Y_ROT));
	}

	public static void clear(ServerPlayerEntity player) {
		player.getPersistentData().func_82580_o(KEY);
	}
}
