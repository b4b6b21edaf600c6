/*
 * Holds client-side root and silence timers as absolute deadlines on a private tick counter that
 * advances once at each client tick end. acceptStatus turns server durations into deadlines, and
 * isRooted and isSilenced compare them against the counter. While rooted, every input update
 * clears the movement input, and every tick end clears the player's stored input and resets
 * several player fields. Leaving the world resets both timers.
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
public final class CombatControlClientState {
	/**
	 * Incremented only in onClientTick, so deadlines are measured in completed client ticks.
	 */
	private static int clientTicks;
	/**
	 * Zero means no root; any deadline not greater than clientTicks counts as expired.
	 */
	private static int rootedUntilClientTick;
	private static int silencedUntilClientTick;

	private CombatControlClientState() {
	}

	/**
	 * Example: at clientTicks 100, acceptStatus(40, 0) sets the rooted deadline to 140 and clears
	 * silence, so isRooted holds through tick 139. Each call replaces both deadlines rather than
	 * extending them.
	 */
	public static void acceptStatus(int rootedTicks, int silencedTicks) {
		rootedUntilClientTick = rootedTicks <= 0 ? 0 : clientTicks + rootedTicks;
		silencedUntilClientTick = silencedTicks <= 0 ? 0 : clientTicks + silencedTicks;
	}

	public static boolean isRooted() {
		return rootedUntilClientTick > clientTicks;
	}

	public static boolean isSilenced() {
		return silencedUntilClientTick > clientTicks;
	}

	@SubscribeEvent
	public static void onInputUpdate(InputUpdateEvent event) {
		if (isRooted() && event.getMovementInput() != null) {
			clearMovementInput(event.getMovementInput());
		}
	}

	@SubscribeEvent
	public static void onClientTick(TickEvent.ClientTickEvent event) {
		// Counting only the END phase keeps the counter at one step per tick instead of two.
		if (event.phase != TickEvent.Phase.END) {
			return;
		}

		clientTicks++;
		Minecraft minecraft = Minecraft.func_71410_x();
		// With no world or player, both deadlines are cleared so a root does not carry into the
		// next session.
		if (minecraft.field_71441_e == null || minecraft.field_71439_g == null) {
			rootedUntilClientTick = 0;
			silencedUntilClientTick = 0;
			return;
		}

		if (!isRooted()) {
			return;
		}

		// Clears the player's stored input on the tick path as well as in onInputUpdate.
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

	/**
	 * Resets two floats and six booleans on the given input; both callers check it is non-null
	 * first.
	 */
	private static void clearMovementInput(MovementInput input) {
		input.field_192832_b = 0.0F;
		input.field_78902_a = 0.0F;
		input.field_187255_c = false;
		input.field_187256_d = false;
		input.field_187257_e = false;
		input.field_187258_f = false;
		input.field_78901_c = false;
		input.field_228350_h_ = false;
	}
}
