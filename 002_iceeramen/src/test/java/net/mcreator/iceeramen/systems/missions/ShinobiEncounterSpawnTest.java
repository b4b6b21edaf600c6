package net.mcreator.iceeramen.systems.missions;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.LaunchedMod;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiTutorialSystem;
import net.minecraft.block.Blocks;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.math.BlockPos;

class ShinobiEncounterSpawnTest {
	/** The player stands on a stone floor (the stand-in world has no terrain) with the tutorial in the given state. */
	private static void standOnFloor(boolean tutorialDone) throws Exception {
		ServerPlayerEntity player = LaunchedMod.launcher().getPlayer();
		for (int x = -12; x <= 12; x++)
			for (int z = -12; z <= 12; z++)
				player.field_70170_p.func_180501_a(new BlockPos(x, 63, z), Blocks.field_150348_b.func_176223_P(), 3);
		player.func_70107_b(0.5, 64, 0.5);
		ShinobiTutorialSystem.isActive(player);
		ShinobiBuildSystem.getData(player).func_74775_l("tutorial").func_74757_a("completed", tutorialDone);
	}

	@Test
	void commandSpawnsAnEncounterOnTheGroundAheadAndRefusesAnUnknownTemplate() throws Exception {
		standOnFloor(true);
		String spawned = LaunchedMod.run("iceshinobi spawn bandit 5");
		assertTrue(spawned.contains("Spawned 1 Bandit encounter(s)."), spawned);
		String unknown = LaunchedMod.run("iceshinobi spawn nosuch");
		assertTrue(unknown.contains("Unknown shinobi template: nosuch"), unknown);
	}

	@Test
	void aPlayerStillInTheTutorialGetsNoOtherEncounter() throws Exception {
		standOnFloor(false);
		String spawned = LaunchedMod.run("iceshinobi spawn bandit");
		assertTrue(spawned.contains("Spawned 0 Bandit encounter(s)."), spawned);
	}
}
