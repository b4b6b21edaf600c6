/*
 * Drives the Jonin trial through the same client packets the trial card sends, and checks the
 * snapshot the story system builds for the player after each step. A fresh player sends start and
 * stays ineligible in the LOCKED stage. Once the player is level 25 with a stored story rank of
 * CHUNIN, start and search open the investigation. A search only raises clue_index when the player
 * stands on the first clue's spot. The extra player is logged out in finally, so the shared
 * launched server keeps no leftover player for later tests.
 */
package net.mcreator.iceeramen.systems.story;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.LaunchedMod;
import net.mcreator.iceeramen.systems.facilities.StandInTerrain;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.world.server.ServerWorld;

class JoninTrialStorySystemTest {
	@Test
	void aLevel25ChuninStartsTheTrialAndFindsItsCluesOneByOne() throws Exception {
		ServerWorld world = (ServerWorld) LaunchedMod.launcher().getPlayer().field_70170_p;
		ServerPlayerEntity player = StandInTerrain.secondPlayer(world, "Trialist", 0, 64, 0);
		try {
			// The trial card's buttons, as the client sends them.
			IceeramenMod.PACKET_HANDLER.receiveFromClient(player, new IceeMenuNetwork.StartJoninInvestigationC2SPacket());
			// Start was sent before the player qualified, so the snapshot must still refuse the
			// trial.
			CompoundNBT closed = JoninTrialStorySystem.createSnapshot(player);
			assertFalse(closed.func_74767_n("eligible"));
			assertEquals("LOCKED", closed.func_74779_i("stage"));
			LaunchedMod.run("setlevel 25 Trialist");
			// The story compound is changed and then put back into the build data, so the CHUNIN
			// rank is stored even if the read handed back a copy.
			CompoundNBT build = ShinobiBuildSystem.getData(player), story = build.func_74775_l("story");
			story.func_74778_a("story_rank", "CHUNIN");
			build.func_218657_a("story", story);
			IceeramenMod.PACKET_HANDLER.receiveFromClient(player, new IceeMenuNetwork.StartJoninInvestigationC2SPacket());
			// This first search runs at the spawn point, far from any clue, so clue_index must
			// stay 0.
			IceeramenMod.PACKET_HANDLER.receiveFromClient(player, new IceeMenuNetwork.SearchJoninInvestigationC2SPacket());
			CompoundNBT started = JoninTrialStorySystem.createSnapshot(player);
			assertEquals("INVESTIGATION_ACTIVE", started.func_74779_i("stage"));
			assertEquals(0, started.func_74762_e("clue_index"), "nothing found away from the first clue");
			// The first clue lies at the burnt camp.
			player.func_70107_b(-592, 48, -1267);
			IceeramenMod.PACKET_HANDLER.receiveFromClient(player, new IceeMenuNetwork.SearchJoninInvestigationC2SPacket());
			assertEquals(1, JoninTrialStorySystem.createSnapshot(player).func_74762_e("clue_index"));
		} finally {
			StandInTerrain.logout(player);
		}
	}
}
