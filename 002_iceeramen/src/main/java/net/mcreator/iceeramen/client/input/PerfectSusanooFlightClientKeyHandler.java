/*
 * Registers a flight key (default V) once and turns its held state into a one-shot toggle pulse
 * that fires only on the press edge. A press counts only while a player and world exist, no screen
 * is open, the window is active and the player has a linked Susanoo proxy.
 * consumeFlightTogglePressed and observeBlockedInputState share one TogglePulseState, so calling
 * either one updates the same previous-down flag.
 */
package net.mcreator.iceeramen.client.input;

import net.mcreator.iceeramen.client.render.mode.SusanooPilotClientView;
import net.minecraft.client.Minecraft;
import net.minecraft.client.settings.KeyBinding;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.client.registry.ClientRegistry;
import org.lwjgl.glfw.GLFW;

@OnlyIn(Dist.CLIENT)
public final class PerfectSusanooFlightClientKeyHandler {
	private static final PerfectSusanooFlightClientKeyHandler INSTANCE = new PerfectSusanooFlightClientKeyHandler();

	private KeyBinding flightKey;
	private boolean registered;

	private final TogglePulseState togglePulse = new TogglePulseState();

	private PerfectSusanooFlightClientKeyHandler() {
	}

	public static void register() {
		INSTANCE.registerInternal();
	}

	public static boolean isFlightKeyDown() {
		// Returns false until register has created the binding.
		return INSTANCE.flightKey != null && INSTANCE.flightKey.func_151470_d();
	}

	public static boolean consumeFlightTogglePressed() {
		Minecraft minecraft = Minecraft.func_71410_x();
		boolean down = INSTANCE.flightKey != null && INSTANCE.flightKey.func_151470_d();
		boolean focused = minecraft != null && minecraft.field_71439_g != null && minecraft.field_71441_e != null && minecraft.field_71462_r == null && minecraft.func_195544_aj()
				&& SusanooPilotClientView.linkedProxy(minecraft.field_71439_g) != null;
		// If the key is held across two calls while focused, the first call returns true and the
		// second returns false, because previousDown is already true.
		return INSTANCE.togglePulse.update(focused, down);
	}

	public static void observeBlockedInputState() {
		Minecraft minecraft = Minecraft.func_71410_x();
		boolean down = INSTANCE.flightKey != null && INSTANCE.flightKey.func_151470_d();
		boolean focused = minecraft != null && minecraft.field_71439_g != null && minecraft.field_71441_e != null && minecraft.field_71462_r == null && minecraft.func_195544_aj() && SusanooPilotClientView.linkedProxy(minecraft.field_71439_g) != null;
		// When focused, nothing is done here, so the next consume call still sees the edge; when
		// not focused, the held state is recorded without firing.
		if (!focused) {
			INSTANCE.togglePulse.update(false, down);
		}
	}

	private void registerInternal() {
		// Guards against registering the same binding twice with the client registry.
		if (this.registered) {
			return;
		}

		this.flightKey = new KeyBinding("key.iceeramen.perfect_susanoo_flight", GLFW.GLFW_KEY_V, "key.categories.misc");
		ClientRegistry.registerKeyBinding(this.flightKey);
		this.registered = true;
	}

	static final class TogglePulseState {
		private boolean previousDown;

		boolean update(boolean focused, boolean down) {
			boolean pressed = focused && down && !this.previousDown;
			// Stored even when unfocused, so a key pressed while a screen is open will not fire
			// after the screen closes until it is released and pressed again.
			this.previousDown = down;
			return pressed;
		}
	}
}
