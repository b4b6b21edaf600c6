/*
 * Checks that iceprops list names the three mission props in order, and that placing an unknown
 * prop is refused with its name quoted.
 */
package net.mcreator.iceeramen.command;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.LaunchedMod;

class MissionPropAdminCommandTest {
	@Test
	void listNamesEveryPropAndAnUnknownPropIsRefused() throws Exception {
		String list = LaunchedMod.run("iceprops list");
		assertTrue(list.contains("Mission props: checkpoint_board, relay_device, explosive_tag"), list);
		String unknown = LaunchedMod.run("iceprops place nothing 0 64 0");
		assertTrue(unknown.contains("Unknown mission prop 'nothing'"), unknown);
	}
}
