/*
 * Walks one player through a dungeon run for tayuya. A queue attempt is refused while the tutorial
 * is unfinished; then come queue, ready, entry at the arrival marker, a stage cleared by command,
 * and leaving. The act helper calls the run service directly with the first difficulty and returns
 * only the text printed during that call. After leaving, the instance must be gone, the player
 * must be back where it queued, and its return record must be cleared.
 */
package net.mcreator.iceeramen.systems.dungeons.run;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.LaunchedMod;
import net.mcreator.iceeramen.systems.facilities.StandInTerrain;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiTutorialSystem;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.math.vector.Vector3d;

class DungeonRunTest {
	/** The dungeon card's actions, as the client's DungeonActionC2SPacket hands them on; answers what the player was told. */
	private static String act(ServerPlayerEntity player, DungeonNetwork.Action action) {
		int before = LaunchedMod.output().length();
		DungeonRunService.handleAction(player, action, "tayuya", DungeonNetwork.Difficulty.values()[0]);
		return LaunchedMod.output().substring(before);
	}

	@Test
	void aQueuedPartyEntersAtTheArrivalClearsTheHallAndIsBroughtBackWhenItLeaves() throws Exception {
		ServerPlayerEntity player = LaunchedMod.launcher().getPlayer();
		StandInTerrain.tick(5);
		String status = LaunchedMod.run("icedungeon status");
		assertTrue(status.contains("tayuya (Hollow of the Demon Flute): READY, v1, arrival 3, 101, 3"), status);
		// A player still in the tutorial counts as being in an exam.
		ShinobiTutorialSystem.isActive(player);
		CompoundNBT tutorial = ShinobiBuildSystem.getData(player).func_74775_l("tutorial");
		// The stored tutorial flag is saved, so the test's last line can put the player's data
		// back as it found it.
		boolean wasDone = tutorial.func_74767_n("completed");
		// The position at queue time is what the return must restore, and it is compared exactly.
		Vector3d start = player.func_213303_ch();
		tutorial.func_74757_a("completed", false);
		assertTrue(act(player, DungeonNetwork.Action.QUEUE).contains("You are busy: In an exam."));
		tutorial.func_74757_a("completed", true);
		act(player, DungeonNetwork.Action.QUEUE);
		act(player, DungeonNetwork.Action.READY);
		int before = LaunchedMod.output().length();
		// Entry does not happen in the ready call itself; the ticks give the ready party time to
		// be moved in.
		StandInTerrain.tick(100);
		String entered = LaunchedMod.output().substring(before);
		assertTrue(entered.contains("You enter Hollow of the Demon Flute (Normal)."), entered);
		// Status lists the arrival as 3, 101, 3; the player must stand at x 3.5, that block's
		// centre, and at y 101.
		assertTrue(player.func_226277_ct_() == 3.5 && player.func_226278_cu_() == 101.0, "at the arrival marker");
		String cleared = LaunchedMod.run("icedungeon run clear hall");
		assertTrue(cleared.contains("Cleared stage 1 (hall)."), cleared);
		assertTrue(act(player, DungeonNetwork.Action.LEAVE).contains("You left the dungeon run."));
		// These ticks let the empty instance be torn down and the return be applied before status
		// is read.
		StandInTerrain.tick(40);
		String after = LaunchedMod.run("icedungeon run status");
		assertTrue(after.contains("Dungeon runs: 0 instance(s)"), after);
		// The member who left is brought back to where the party queued.
		assertEquals(start, player.func_213303_ch());
		assertNull(DungeonReturnRecord.read(player));
		tutorial.func_74757_a("completed", wasDone);
	}

	@Test
	void anUnknownDungeonIsRefused() throws Exception {
		String build = LaunchedMod.run("icedungeon build nosuch");
		assertTrue(build.contains("Unknown dungeon nosuch."), build);
	}
}
