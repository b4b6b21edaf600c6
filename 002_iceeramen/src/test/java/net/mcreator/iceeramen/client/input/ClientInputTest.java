package net.mcreator.iceeramen.client.input;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.client.ClientLaunch;
import net.mcreator.iceeramen.systems.progression.IceeMenuClientState;
import net.minecraft.client.Minecraft;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.common.MinecraftForge;

/** Key presses on the client reach the server as the mod's messages, and its answers come back into client state. */
class ClientInputTest {
	private static final int PRESS = 1;
	private static final int KEY_C = 67;

	/** A key pressed, then a server tick that handles what it sent. */
	private static void press(int key) {
		MinecraftForge.EVENT_BUS.post(new InputEvent.KeyInputEvent(key, 0, PRESS, 0));
		ClientLaunch.tick();
	}

	static Object profileKeyScreen() {
		press(KEY_C);
		return Minecraft.func_71410_x().field_71462_r.getClass().getSimpleName() + "," + IceeMenuClientState.hasSnapshot();
	}

	@Test
	void profileKeyOpensTheHubWithTheServersSnapshot() throws Exception {
		assertEquals("ScrollHubScreen,true", ClientLaunch.run(ClientInputTest.class, "profileKeyScreen").result);
	}
}
