package net.mcreator.iceeramen.systems.clanmissions;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.LaunchedMod;

class ClanMissionCommandTest {
	@Test
	void aClanMissionOffThePlayersPathCannotBeCompleted() throws Exception {
		String done = LaunchedMod.run("iceclanmission complete @s chidori_training");
		assertTrue(done.contains("Could not complete Kakashi's Chidori Training for Player"), done);
	}
}
