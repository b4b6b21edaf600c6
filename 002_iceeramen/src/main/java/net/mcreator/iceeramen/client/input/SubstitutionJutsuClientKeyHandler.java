/*
 * Registers a key binding once and times how long it is held. A press (action 1) records the time
 * in milliseconds. The matching release (action 0) sends a KeyBindingPressedMessage with 1 and the
 * held duration, then clears the timer. Key events are handled only while field_71462_r is null,
 * and other action values are ignored.
 */
package net.mcreator.iceeramen.client.input;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.keybind.SubstitutionJutsuInputNetwork;
import net.minecraft.client.Minecraft;
import net.minecraft.client.settings.KeyBinding;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.ClientRegistry;

@OnlyIn(Dist.CLIENT)
public final class SubstitutionJutsuClientKeyHandler {
	private static final SubstitutionJutsuClientKeyHandler INSTANCE = new SubstitutionJutsuClientKeyHandler();

	private KeyBinding keys;
	/**
	 * 0 means no press is recorded. A release without a recorded press sends nothing.
	 */
	private long lastpress = 0;
	private boolean registered;

	private SubstitutionJutsuClientKeyHandler() {
	}

	public static void register() {
		INSTANCE.registerInternal();
	}

	private void registerInternal() {
		if (registered)
			return;
		// The binding is created and registered once, before the listener goes on the event bus,
		// so onKeyInput never sees keys set without a registered binding.
		keys = new KeyBinding("key.iceeramen.substitution_jutsu_activate", 88, "key.categories.misc");
		ClientRegistry.registerKeyBinding(keys);
		MinecraftForge.EVENT_BUS.register(this);
		registered = true;
	}

	@SubscribeEvent
	public void onKeyInput(InputEvent.KeyInputEvent event) {
		Minecraft minecraft = Minecraft.func_71410_x();
		// Compares the raw key code of the event with the code of the currently bound key, so
		// rebinding takes effect without re-registering.
		if (minecraft.field_71462_r == null && keys != null && event.getKey() == keys.getKey().func_197937_c()) {
			if (event.getAction() == 1) {
				lastpress = System.currentTimeMillis();
			} else if (event.getAction() == 0 && lastpress != 0) {
				// Held time in milliseconds, cast to int. For example, a release 350 ms after the
				// press sends 350.
				int dt = (int) (System.currentTimeMillis() - lastpress);
				IceeramenMod.PACKET_HANDLER.sendToServer(new SubstitutionJutsuInputNetwork.KeyBindingPressedMessage(1, dt));
				lastpress = 0;
			}
		}
	}
}
