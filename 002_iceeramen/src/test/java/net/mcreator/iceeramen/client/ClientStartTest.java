package net.mcreator.iceeramen.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.systems.progression.IceeMenuClientState;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.common.MinecraftForge;

class ClientStartTest {
	static Object toggle() {
		boolean before = IceeMenuClientState.isCombatModeActive();
		MinecraftForge.EVENT_BUS.post(new InputEvent.KeyInputEvent(66, 0, 1, 0));
		boolean after = IceeMenuClientState.isCombatModeActive();
		MinecraftForge.EVENT_BUS.post(new InputEvent.KeyInputEvent(66, 0, 1, 0));
		return before + "," + after + "," + IceeMenuClientState.isCombatModeActive();
	}

	@Test
	void explore() throws Exception {
		String out = ClientLaunch.run(ClientStartTest.class, List.of(), "toggle");
		System.out.println(out.substring(Math.max(0, out.length() - 3000)));
		assertTrue(out.contains("Ready"));
	}
}
