/*
 * Keeps a client-side copy of control statuses sent from the server, turning each duration into an
 * expiry on a private counter that advances once per client tick. While rooted, movement input is
 * cleared on every input update and again at tick end, together with motion and several movement
 * fields of the local player. All timers reset whenever there is no world or player, and sealed
 * slot expiries are stored for lookup by slot number.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.Arrays;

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
public final class CombatControlClientState {

/**
 * Every expiry below is an absolute value of this counter.
 */
private static int clientTicks;
private static int rootedUntilClientTick;
private static int silencedUntilClientTick;
private static final long[] sealedSlotExpiry = new long[6];

private CombatControlClientState() {
}

/**
 * Durations are relative to the current counter, so rooted 40 at clientTicks 100 expires at 140. A
 * value of 0 or less clears the status.
 */
public static void acceptStatus(int rootedTicks, int silencedTicks) {
	rootedUntilClientTick = rootedTicks <= 0 ? 0 : clientTicks + rootedTicks;
	silencedUntilClientTick = silencedTicks <= 0 ? 0 : clientTicks + silencedTicks;
}

public static boolean isRooted() { return rootedUntilClientTick > clientTicks; }

public static boolean isSilenced() { return silencedUntilClientTick > clientTicks; }

/**
 * Only as many slots as the validated array holds are overwritten, with values widened to long.
 */
public static void acceptSlotSeals(int[] ticks) {
	int[] validated = UzumakiChainsSlotSeals.validateRemaining(ticks);
	for (int i = 0; i < validated.length; i++) {
		sealedSlotExpiry[i] = clientTicks + (long) validated[i];
	}
}

/**
 * Slots are 1-based, and an out-of-range slot gives 0.
 */
public static int getSealedSlotRemainingTicks(int slot) {
	return slot < 1 || slot > sealedSlotExpiry.length
			? 0 : (int) Math.max(0L, sealedSlotExpiry[slot - 1] - clientTicks);
}

@SubscribeEvent
public static void onInputUpdate(InputUpdateEvent event) {
	if (isRooted() && event.getMovementInput() != null) {
		clearMovementInput(event.getMovementInput());
	}
}

@SubscribeEvent
public static void onClientTick(TickEvent.ClientTickEvent event) {
	// Acting only in the END phase advances the counter once per tick.
	if (event.phase != TickEvent.Phase.END) {
		return;
	}

	clientTicks++;
	Minecraft minecraft = Minecraft.func_71410_x();
	// Without a world or player, every status is cleared so none carries over.
	if (minecraft.field_71441_e == null || minecraft.field_71439_g == null) {
		rootedUntilClientTick = 0;
		silencedUntilClientTick = 0;
		Arrays.fill(sealedSlotExpiry, 0L);
		return;
	}
	if (!isRooted()) {
		return;
	}

	ClientPlayerEntity player = minecraft.field_71439_g;
	if (player.field_71158_b != null) {
		clearMovementInput(player.field_71158_b);
	}
	player.func_213317_d(Vector3d.field_186680_a);
	player.field_191988_bg = 0.0F;
	player.field_70702_br = 0.0F;
	player.field_70701_bs = 0.0F;
	player.field_70721_aZ = 0.0F;
	player.field_184618_aE = 0.0F;
	player.field_71109_bG = 0.0F;
	player.field_71107_bF = 0.0F;
	player.field_70140_Q = player.field_70141_P;
	player.field_82151_R = player.field_70141_P;
}

private static void clearMovementInput(MovementInput input) {
	input.field_187255_c = false;
	input.field_187256_d = false;
	input.field_187257_e = false;
	input.field_187258_f = false;
	input.field_78901_c = false;
	input.field_228350_h_ = false;
	input.field_192832_b = 0.0F;
	input.field_78902_a = 0.0F;
}
}
