/*
 * Sits the paper step of drill_paper twice, once with the right answer and once with a wrong one.
 * The test reads the question the hook writes into a view compound and answers with the packet the
 * exam sheet sends. Options come shuffled, so the right one is found by its text, Shuriken. A
 * wrong answer uses another index. After 60 ticks, chronicle status shows whether the mission was
 * completed.
 */
package net.mcreator.iceeramen.systems.story.chronicle.hooks;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.LaunchedMod;
import net.mcreator.iceeramen.systems.facilities.StandInTerrain;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.world.server.ServerWorld;

class WrittenTestHookTest {
	/** The candidate sits the paper step of the academy drills: picks the option given (or another) and hands it in, as the exam sheet sends it. */
	private static String sit(String name, boolean right) throws Exception {
		ServerWorld world = (ServerWorld) LaunchedMod.launcher().getPlayer().field_70170_p;
		ServerPlayerEntity player = StandInTerrain.secondPlayer(world, name, 0, 64, 0);
		try {
			LaunchedMod.run("chronicle forcestart drill_paper " + name);
			StandInTerrain.tick(3);
			CompoundNBT view = new CompoundNBT();
			WrittenTestHook.decorate(view, player);
			// The leaf bank's academy question; its options come shuffled.
			ListNBT options = view.func_74775_l(WrittenTestHook.VIEW).func_150295_c("questions", 10).func_150305_b(0).func_150295_c("o", 8);
			int shuriken = 0;
			while (!"Shuriken".equals(options.func_150307_f(shuriken)))
				shuriken++;
			// (shuriken + 1) % 3 stays in the range 0 to 2 and always differs from shuriken; for
			// example, Shuriken at 2 gives 0.
			IceeramenMod.PACKET_HANDLER.receiveFromClient(player, new IceeMenuNetwork.SubmitChuninWrittenTestC2SPacket(new int[] {right ? shuriken : (shuriken + 1) % 3}));
			StandInTerrain.tick(60);
			return LaunchedMod.run("chronicle status " + name);
		} finally {
			StandInTerrain.logout(player);
		}
	}

	@Test
	void aRightPaperFinishesTheStepAndAWrongOneIsFailed() throws Exception {
		assertTrue(sit("Candidate1", true).contains("completed 1"));
		String failed = sit("Candidate2", false);
		// The paper has one question and a pass mark of 1, so one wrong answer scores 0 and fails.
		assertTrue(failed.contains("completed 0") && failed.contains("Score 0 of 1 (1 to pass). Failed."), failed);
	}
}
