package net.mcreator.iceeramen.systems.villagemissions;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.LaunchedMod;

class VillageMissionCommandsTest {
	@Test
	void boardCommandsAnswerForAPlayerWithoutAMission() throws Exception {
		String active = LaunchedMod.run("mission active");
		assertTrue(active.contains("No active village mission."), active);
		String board = LaunchedMod.run("mission leaderboard");
		for (String village : new String[] {"Cloud", "Leaf", "Mist", "Rain", "Sand", "Stone"})
			assertTrue(board.contains(village + " - 0 points"), board);
	}

	@Test
	void theShippedCatalogLoadsWholeAndItsCoordinatesCanBeWalked() throws Exception {
		String validate = LaunchedMod.run("missionadmin content validate");
		assertTrue(validate.contains("Village mission content: 390 loaded"), validate);
		assertTrue(validate.contains("0 validation errors; coordinates catalog="), validate);
		assertTrue(validate.contains("baseline=300, procurement=90"), validate);
		String test = LaunchedMod.run("missiontest start");
		assertTrue(test.contains("Coordinate test started: 300 missions and 600 points."), test);
	}

	@Test
	void aContractOfAnotherVillageIsNotAccepted() throws Exception {
		String start = LaunchedMod.run("missionadmin mission start @s iceeramen:leaf_0");
		assertTrue(start.contains("This contract belongs to Leaf."), start);
		String unknown = LaunchedMod.run("missionadmin mission start @s iceeramen:nosuch");
		assertTrue(unknown.contains("That village mission is not available."), unknown);
	}
}
