/*
 * Tests the chronicle story-mission system through its commands and the offer action, reading
 * every result from command output text. The cases are an offered mission that begins, runs its
 * step and unlocks the next; a set-piece entity that appears and is later removed by story upkeep;
 * story-mode switching and a refused dutyjoin; the announced English title; and a hostage hook
 * from an arc written inline into a data pack. All tests share one launched server, so any test
 * that adds a player or a data pack undoes it in finally with a logout or a reload.
 */
package net.mcreator.iceeramen.systems.story.chronicle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.LaunchedMod;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.facilities.StandInTerrain;
import net.mcreator.iceeramen.systems.story.setpieces.StorySetPieceEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.DamageSource;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.world.server.ServerWorld;

class ChronicleCommandsTest {
	@Test
	void anOfferedStoryMissionBeginsRunsItsStepsAndOpensTheNext() throws Exception {
		String list = LaunchedMod.run("chronicle list");
		// The list line gives the arc id, its kind, village and act in brackets, then its missions
		// in order; the later steps rely on drill_focus coming after drill_stance.
		assertTrue(list.contains("academy_drills [SIDE LEAF P]: drill_stance, drill_focus, drill_lanterns, drill_paper"), list);
		ServerPlayerEntity player = LaunchedMod.launcher().getPlayer();
		// Output is one growing buffer, so the substring past its earlier length holds only what
		// the begin action printed.
		int before = LaunchedMod.output().length();
		// The story tab's begin action, as the client's ChronicleStoryActionC2SPacket hands it on.
		ChronicleOffers.onAction(player, ChronicleOffers.BEGIN, "drill_stance");
		String begun = LaunchedMod.output().substring(before);
		assertTrue(begun.contains("Story: Stance Drill"), begun);
		String active = LaunchedMod.run("chronicle status");
		assertTrue(active.contains("active drill_stance / hold"), active);
		// After 40 ticks the hold step is over, so status must count one completed mission and
		// offer drill_focus next.
		StandInTerrain.tick(40);
		String done = LaunchedMod.run("chronicle status");
		assertTrue(done.contains("completed 1"), done);
		assertTrue(done.contains("can start: drill_focus"), done);
		String again = LaunchedMod.run("chronicle offers");
		assertTrue(again.contains("can begin drill_focus"), again);
	}

	@Test
	void aSetPieceStepLightsItsPieceAtTheSiteUntilTheStoryReachesItsUntilStep() throws Exception {
		ServerWorld world = (ServerWorld) LaunchedMod.launcher().getPlayer().field_70170_p;
		ServerPlayerEntity player = StandInTerrain.secondPlayer(world, "Lanterns", 8.5, 64, 8.5);
		// The box runs from -8 to 24 in x and z and from 48 to 96 in y, around the player at 8.5,
		// 8.5.
		AxisAlignedBB yard = new AxisAlignedBB(-8, 48, -8, 24, 96, 24);
		try {
			LaunchedMod.run("chronicle forcestart drill_lanterns Lanterns");
			StandInTerrain.tick(5);
			// Five ticks after the forced start, the set-piece step has placed exactly one piece
			// inside the box.
			assertEquals(1, world.func_217357_a(StorySetPieceEntity.class, yard).size());
			// Past the watch step: the story's upkeep (every 40 ticks) takes the piece away at its until step.
			StandInTerrain.tick(75);
			String status = LaunchedMod.run("chronicle status Lanterns");
			assertTrue(status.contains("active drill_lanterns / done"), status);
			assertEquals(0, world.func_217357_a(StorySetPieceEntity.class, yard).size());
		} finally {
			StandInTerrain.logout(player);
		}
	}

	@Test
	void storyModeSwitchesAndADutyOfAPlayerWithoutAContractIsRefused() throws Exception {
		String legend = LaunchedMod.run("storymode legend");
		assertTrue(legend.contains("Story missions you start now play in Legend mode."), legend);
		String shinobi = LaunchedMod.run("storymode shinobi");
		assertTrue(shinobi.contains("Story missions you start now play in Shinobi mode."), shinobi);
		// Player holds no contract, so dutyjoin answers that the contract is gone.
		String join = LaunchedMod.run("dutyjoin Player");
		assertTrue(join.contains("That contract is gone."), join);
	}

	@Test
	void theWrittenDrillIsAnnouncedByItsEnglishTitle() throws Exception {
		String started = LaunchedMod.run("chronicle forcestart drill_paper Player");
		// The abandon comes before the assertion, so the launcher's player is left with no active
		// story even when the check fails.
		LaunchedMod.run("chronicle abandon");
		assertTrue(started.contains("Story: Written Drill"), started);
	}

	/** Kidnappers that despawn (or whose chunk unloads) free no hostage; killing them does. */
	@Test
	void aHostageCellIsFreedOnlyByKillingItsKidnappers() throws Exception {
		ServerWorld world = (ServerWorld) LaunchedMod.launcher().getPlayer().field_70170_p;
		StandInTerrain.floor(world, 8, 64, 8, 10);
		ServerPlayerEntity player = StandInTerrain.secondPlayer(world, "Rescuer", 8.5, 64, 8.5);
		AxisAlignedBB yard = new AxisAlignedBB(-8, 48, -8, 24, 96, 24);
		// The arc has one SIDE mission with a single HOOK step, hostage_cells, that asks for one
		// cell at academy_yard with 2 enemies and a named hostage, both made from the same NPC
		// template.
		String arc = "{\"schema\":1,\"arc\":\"hostage_drills\",\"kind\":\"SIDE\",\"village\":\"LEAF\",\"act\":\"P\",\"missions\":["
				+ "{\"id\":\"drill_hostages\",\"steps\":[{\"id\":\"cells\",\"type\":\"HOOK\",\"hook\":\"hostage_cells\",\"params\":"
				+ "{\"template\":\"story_exam_genin_sound\",\"cells\":[{\"at\":\"academy_yard\",\"enemies\":2}],"
				+ "\"hostage\":{\"template\":\"story_exam_genin_sound\",\"name\":\"hostage\"}}}]}]}";
		try {
			// The arc exists only for this test; the reload in finally reads the data packs again
			// without it.
			LaunchedMod.withDataPack("data/iceeramen/chronicle/arcs/hostage_drills.json", arc, () -> LaunchedMod.run("reload"));
			LaunchedMod.run("chronicle forcestart drill_hostages Rescuer");
			StandInTerrain.tick(10);
			// These kidnappers are removed, not killed, so the step must stay on cells.
			for (ShinobiNpcEntity.CustomEntity kidnapper : kidnappers(world, yard))
				kidnapper.func_70106_y();
			StandInTerrain.tick(10);
			String vanished = LaunchedMod.run("chronicle status Rescuer");
			assertTrue(vanished.contains("active drill_hostages / cells"), vanished);
			// Sixty ticks later the hook has put the guards back, so exactly 2 are found again.
			StandInTerrain.tick(60);
			List<ShinobiNpcEntity.CustomEntity> again = kidnappers(world, yard);
			assertEquals(2, again.size());
			for (ShinobiNpcEntity.CustomEntity kidnapper : again)
				kidnapper.func_70097_a(DamageSource.func_76365_a(player), 100000f);
			StandInTerrain.tick(40);
			String freed = LaunchedMod.run("chronicle status Rescuer");
			assertTrue(freed.contains("completed 1"), freed);
		} finally {
			StandInTerrain.logout(player);
			LaunchedMod.run("reload");
		}
	}

	private static List<ShinobiNpcEntity.CustomEntity> kidnappers(ServerWorld world, AxisAlignedBB yard) {
		// Collects the CustomEntity NPCs inside the box, leaving out any for which func_190530_aW
		// holds.
		return world.func_175647_a(ShinobiNpcEntity.CustomEntity.class, yard, npc -> !npc.func_190530_aW());
	}
}
