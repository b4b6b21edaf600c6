package net.mcreator.iceeramen.systems.villagemissions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.LaunchedMod;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;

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

	/** A data pack with a malformed mission file beside the shipped ones, reloaded, then reloaded without it. */
	@Test
	void contentReloadReadsTheDataPacksAgainAndValidateReportsTheirErrors() throws Exception {
		LaunchedMod.launcher();
		String reloaded = LaunchedMod.withDataPack("data/iceeramen/village_missions/missions/broken.json", "[]",
				() -> LaunchedMod.run("missionadmin content reload") + LaunchedMod.run("missionadmin content validate"));
		assertTrue(reloaded.contains("Reloading!") && reloaded.contains("Resource reload requested"), reloaded);
		assertTrue(reloaded.contains("390 loaded") && reloaded.contains("1 validation errors"), reloaded);
		assertTrue(reloaded.contains("iceeramen:broken: "), reloaded);
		LaunchedMod.run("missionadmin content reload");
		String validate = LaunchedMod.run("missionadmin content validate");
		assertTrue(validate.contains("390 loaded") && validate.contains("0 validation errors"), validate);
	}

	@Test
	void theBoardShowsEveryRankSectionWithItsLevelAndStoryRankGate() throws Exception {
		ListNBT sections = VillageMissionEngine.createMenuSnapshot(LaunchedMod.launcher().getPlayer()).func_150295_c("rank_sections", 10);
		CompoundNBT d = sections.func_150305_b(0), c = sections.func_150305_b(1);
		assertEquals("D", d.func_74779_i("rank"));
		assertFalse(d.func_74767_n("locked"));
		assertEquals(10, c.func_74762_e("requiredLevel"));
		assertEquals("Requires Genin rank and level 10", c.func_74779_i("lockText"));
	}

	@Test
	void aContractOfAnotherVillageIsNotAccepted() throws Exception {
		String start = LaunchedMod.run("missionadmin mission start @s iceeramen:leaf_0");
		assertTrue(start.contains("This contract belongs to Leaf."), start);
		String unknown = LaunchedMod.run("missionadmin mission start @s iceeramen:nosuch");
		assertTrue(unknown.contains("That village mission is not available."), unknown);
	}
}
