/*
 * Sits the Chunin written test as a fresh level-15 Genin and reads back the exam stage. sit
 * creates a second player, forces its story rank, and sends start, submit and then start again. It
 * logs the player out in finally. The test compares the stage reached after a right paper and
 * after a wrong one.
 */
package net.mcreator.iceeramen.systems.story;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.LaunchedMod;
import net.mcreator.iceeramen.systems.facilities.StandInTerrain;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.world.server.ServerWorld;

class ChuninExamStorySystemTest {
	/** A Genin of level 15 sits the written test (the exam card's start and submit, as the client sends them); answers its stage. */
	private static String sit(String name, int... answers) throws Exception {
		ServerWorld world = (ServerWorld) LaunchedMod.launcher().getPlayer().field_70170_p;
		ServerPlayerEntity player = StandInTerrain.secondPlayer(world, name, 0, 64, 0);
		try {
			LaunchedMod.run("setlevel 15 " + name);
			// The story compound is read, changed and written back under story, so the GENIN rank
			// lands in the build data before the exam starts.
			CompoundNBT build = ShinobiBuildSystem.getData(player), story = build.func_74775_l("story");
			story.func_74778_a("story_rank", "GENIN");
			build.func_218657_a("story", story);
			IceeramenMod.PACKET_HANDLER.receiveFromClient(player, new IceeMenuNetwork.StartChuninWrittenTestC2SPacket());
			IceeramenMod.PACKET_HANDLER.receiveFromClient(player, new IceeMenuNetwork.SubmitChuninWrittenTestC2SPacket(answers));
			// A failed paper may not be sat again at once.
			IceeramenMod.PACKET_HANDLER.receiveFromClient(player, new IceeMenuNetwork.StartChuninWrittenTestC2SPacket());
			// The stage is read after the second start, so a wrong paper must still show the
			// cooldown rather than a restarted test.
			return ChuninExamStorySystem.createSnapshot(player).func_74779_i("stage");
		} finally {
			StandInTerrain.logout(player);
		}
	}

	@Test
	void aRightPaperOpensTheForestOfDeathAndAWrongOneTheCooldown() throws Exception {
		// The two papers differ only in answers six and eight, which are 0 in the passing paper
		// and 1 in the failing one.
		assertEquals(ChuninExamStorySystem.STAGE_FOREST_READY, sit("Genin1", 1, 1, 1, 1, 1, 0, 1, 0, 1, 1));
		assertEquals(ChuninExamStorySystem.STAGE_WRITTEN_COOLDOWN, sit("Genin2", 1, 1, 1, 1, 1, 1, 1, 1, 1, 1));
	}
}
