/*
 * Freezes the local player on the client while a Demonic Ice Mirrors lock lasts. acceptLock stores
 * an end tick measured in this class's own tick counter. Each client tick end and each input
 * update then blanks movement while that end tick lies ahead. During the lock no-gravity is forced
 * on. When the lock ends, the gravity value sent with the first lock of the chain is put back
 * through func_189654_d. If the world or player is missing, all lock state is dropped.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.player.ClientPlayerEntity;
import net.minecraft.util.MovementInput;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.InputUpdateEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
public final class DemonicIceMirrorsClientLockState {

	/**
	 * Counts only END phases of client ticks; lockedUntilClientTick is an absolute value in this
	 * count.
	 */
	private static int clientTicks;
	private static int lockedUntilClientTick;
	/**
	 * Marks whether previousNoGravity holds a value that must be restored.
	 */
	private static boolean storedNoGravity;
	private static boolean previousNoGravity;

	private DemonicIceMirrorsClientLockState() {
	}

	public static void acceptLock(int lockTicks, boolean restoreNoGravity) {
		if (lockTicks <= 0) {
			clearLock();
			return;
		}
		// Only the first lock of a chain remembers the gravity state to restore.
		if (!storedNoGravity) {
			previousNoGravity = restoreNoGravity;
			storedNoGravity = true;
		}
		// Locks only extend, never shorten. At clientTicks 100 with an end of 130, a 20-tick lock
		// keeps 130 and a 40-tick lock moves it to 140.
		lockedUntilClientTick = Math.max(lockedUntilClientTick, clientTicks + lockTicks);
	}

	@SubscribeEvent
	public static void onInputUpdate(InputUpdateEvent event) {
		if (isLocked() && event.getMovementInput() != null) {
			// Input is also blanked here, between ticks, so no movement key takes effect while
			// locked.
			clearMovementInput(event.getMovementInput());
		}
	}

	@SubscribeEvent
	public static void onClientTick(TickEvent.ClientTickEvent event) {
		// Filtering to END makes each tick advance clientTicks once.
		if (event.phase != TickEvent.Phase.END) {
			return;
		}
		clientTicks++;
		Minecraft minecraft = Minecraft.func_71410_x();
		ClientPlayerEntity player = minecraft.field_71439_g;
		if (minecraft.field_71441_e == null || player == null) {
			// Leaving the world drops the lock without restoring gravity, since there is no player
			// to restore it on.
			clearLocalState();
			return;
		}
		if (!isLocked()) {
			// Runs every unlocked tick. After the first restore, storedNoGravity is false, so
			// later calls only clear state that is already cleared.
			restoreNoGravity(player);
			return;
		}

		if (player.field_71158_b != null) {
			clearMovementInput(player.field_71158_b);
		}
		// The player hovers in place: no-gravity is forced on, motion becomes
		// Vector3d.field_186680_a, and the movement and animation floats are zeroed.
		player.func_189654_d(true);
		player.func_213317_d(Vector3d.field_186680_a);
		player.field_191988_bg = 0.0f;
		player.field_70702_br = 0.0f;
		player.field_70701_bs = 0.0f;
		player.field_70721_aZ = 0.0f;
		player.field_184618_aE = 0.0f;
		player.field_71109_bG = 0.0f;
		player.field_71107_bF = 0.0f;
		player.field_70140_Q = player.field_70141_P;
		player.field_82151_R = player.field_70141_P;
	}

	private static boolean isLocked() {
		// Strict comparison: a 20-tick lock taken at clientTicks 100 has an end of 120. It is
		// still locked when the count reaches 119 and releases at 120.
		return lockedUntilClientTick > clientTicks;
	}

	private static void clearLock() {
		lockedUntilClientTick = 0;
		Minecraft minecraft = Minecraft.func_71410_x();
		if (minecraft.field_71439_g != null) {
			// With a player present, the stored gravity is put back; otherwise only the counters
			// are reset.
			restoreNoGravity(minecraft.field_71439_g);
		} else {
			clearLocalState();
		}
	}

	private static void restoreNoGravity(ClientPlayerEntity player) {
		// Gravity is changed only when a lock stored a value, so a clear with no prior lock leaves
		// the player's flag alone.
		if (storedNoGravity) {
			player.func_189654_d(previousNoGravity);
		}
		clearLocalState();
	}

	private static void clearLocalState() {
		lockedUntilClientTick = 0;
		storedNoGravity = false;
		previousNoGravity = false;
	}

	private static void clearMovementInput(MovementInput input) {
		// Both movement axes and every boolean of the input are reset, so no key state survives
		// the update.
		input.field_192832_b = 0.0f;
		input.field_78902_a = 0.0f;
		input.field_187255_c = false;
		input.field_187256_d = false;
		input.field_187257_e = false;
		input.field_187258_f = false;
		input.field_78901_c = false;
		input.field_228350_h_ = false;
	}
}
