/*
 * Runs shinobilaunch commands and checks their text. A prestige dry run reports one player and
 * that nothing was changed. The rank command switches the story rank authority to CHRONICLE and
 * back to LEGACY, naming Player as the one who set it.
 */
package net.mcreator.iceeramen.systems.progression;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.LaunchedMod;

class ShinobiLaunchCommandsTest {
	@Test
	void aDryRunChangesNothingAndTheRankAuthoritySwitches() throws Exception {
		String dryRun = LaunchedMod.run("shinobilaunch prestige dryrun @s");
		assertTrue(dryRun.contains("(nothing was changed)"), dryRun);
		assertTrue(dryRun.contains("1 player(s)"), dryRun);
		assertTrue(LaunchedMod.run("shinobilaunch rank chronicle").contains("story rank authority CHRONICLE (set by Player)"));
		assertTrue(LaunchedMod.run("shinobilaunch rank legacy").contains("story rank authority LEGACY (set by Player)"));
	}
}
