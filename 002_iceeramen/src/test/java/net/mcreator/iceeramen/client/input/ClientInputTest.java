package net.mcreator.iceeramen.client.input;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.client.ClientLaunch;
import net.mcreator.iceeramen.systems.progression.IceeMenuClientState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screen.ChatScreen;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.common.MinecraftForge;

/** Key presses on the client reach the server as the mod's messages, and its answers come back into client state. */
class ClientInputTest {
	private static final int PRESS = 1;
	private static final int KEY_B = 66;
	private static final int KEY_C = 67;

	/** A key pressed, then a server tick that handles what it sent. */
	private static void press(int key) {
		MinecraftForge.EVENT_BUS.post(new InputEvent.KeyInputEvent(key, 0, PRESS, 0));
		ClientLaunch.tick();
	}

	static Object combatBarToggledTwice() {
		press(KEY_B);
		boolean first = IceeMenuClientState.isCombatModeActive();
		press(KEY_B);
		return first + "," + IceeMenuClientState.isCombatModeActive();
	}

	static Object profileKeyScreen() {
		press(KEY_C);
		return Minecraft.func_71410_x().field_71462_r.getClass().getSimpleName();
	}

	static Object combatBarPressedOverChat() {
		Minecraft.func_71410_x().func_147108_a(new ChatScreen(""));
		press(KEY_B);
		return IceeMenuClientState.isCombatModeActive() + "," + Minecraft.func_71410_x().field_71462_r.getClass().getSimpleName();
	}

	@Test
	void combatBarKeyTurnsCombatModeOnAndOffThroughTheServer() throws Exception {
		ClientLaunch client = ClientLaunch.run(ClientInputTest.class, "combatBarToggledTwice");
		assertEquals("true,false", client.result);
		assertEquals(2, client.output.split("\\] CombatModeStateS2CPacket").length - 1, client.output);
	}

	@Test
	void profileKeyOpensTheHub() throws Exception {
		assertEquals("ScrollHubScreen", ClientLaunch.run(ClientInputTest.class, "profileKeyScreen").result);
	}

	@Test
	void keysWaitWhileAScreenIsOpen() throws Exception {
		ClientLaunch client = ClientLaunch.run(ClientInputTest.class, "combatBarPressedOverChat");
		assertEquals("false,ChatScreen", client.result);
	}
}
