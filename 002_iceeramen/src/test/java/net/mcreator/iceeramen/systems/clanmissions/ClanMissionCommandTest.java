/*
 * Drives a second player, Sasuke1, along the Sasuke clan mission path using commands and the same
 * action packets the client sends; the launcher's player, Player, gets none of the grants.
 * Commands aimed at @a report results as counts out of two players, so each check covers both
 * Sasuke1's success and Player's refusal. Once the Sound base is reached, ticks must bring at
 * least three Severing Bonds actors. After Sasuke1 logs out, further ticks must clear them.
 */
package net.mcreator.iceeramen.systems.clanmissions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.LaunchedMod;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.facilities.StandInTerrain;
import net.mcreator.iceeramen.systems.progression.ClanMissionNetwork;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.world.server.ServerWorld;

class ClanMissionCommandTest {
	@Test
	void aPlayerOnTheSasukePathTakesItsMissionsToTeam7sAssaultWhileAPlayerOffItIsRefused() throws Exception {
		ServerWorld world = (ServerWorld) LaunchedMod.launcher().getPlayer().field_70170_p;
		ServerPlayerEntity sasuke = StandInTerrain.secondPlayer(world, "Sasuke1", 0, 64, 0);
		// Actors are counted inside a box that reaches 64 blocks in every direction from the
		// Severing Bonds position.
		AxisAlignedBB sound = new AxisAlignedBB(ClanMissionSystem.SEVERING_BONDS_POS).func_72314_b(64, 64, 64);
		try {
			// Grants the clan and completes both Uchiha jutsu trees for Sasuke1 alone, leaving
			// Player off the path.
			for (String grant : new String[] {"grant clan uchiha_sasuke", "jutsutree uchiha complete", "jutsutree uchiha_sasuke complete"})
				LaunchedMod.run(grant + " Sasuke1");
			// The clan mission card's path choice and accept, as the client sends them.
			IceeramenMod.PACKET_HANDLER.receiveFromClient(sasuke, new ClanMissionNetwork.ClanMissionActionC2SPacket(3, "iceeramen:sasuke_uchiha"));
			IceeramenMod.PACKET_HANDLER.receiveFromClient(sasuke, new ClanMissionNetwork.ClanMissionActionC2SPacket(0, "iceeramen:sasuke_orochimaru_invitation"));
			assertEquals("iceeramen:sasuke_orochimaru_invitation", ClanMissionSystem.createSnapshot(sasuke).func_74775_l("tracker").func_74779_i("id"));
			// Only Sasuke1 is on the path, so the skip reaches one of the two players, giving 1/2.
			assertTrue(LaunchedMod.run("iceclanmission skip @a orochimaru_wait").contains("Made Orochimaru's invitation ready for 1/2 player(s)."));
			String done = LaunchedMod.run("iceclanmission complete @a orochimaru_invitation");
			// One completion succeeds, for Sasuke1, while Player's is refused, and both facts
			// appear in the same reply.
			assertTrue(done.contains("Completed Orochimaru's Invitation for 1/2 player(s).") && done.contains("Could not complete Orochimaru's Invitation for Player:"), done);
			// Run a second time, the completion is refused for both players, since Sasuke1's
			// mission is already done.
			String again = LaunchedMod.run("iceclanmission complete @a orochimaru_invitation");
			assertTrue(again.contains("Could not complete Orochimaru's Invitation for Player, Sasuke1:"), again);

			// With the Chidori mastered, Severing Bonds is tracked: at the Sound base Team 7 attacks.
			LaunchedMod.run("iceclanmission complete Sasuke1 chidori_current_mastery");
			// The floor is laid around x -950, z -2015 so that Sasuke1, placed on it, stands at
			// the Sound base for the 40 ticks that follow.
			StandInTerrain.floor(world, -950, 65, -2015, 24);
			sasuke.func_70107_b(-945.5, 65, -2015.5);
			StandInTerrain.tick(40);
			assertTrue(world.func_175647_a(ShinobiNpcEntity.CustomEntity.class, sound, ClanMissionSystem::isSeveringBondsActor).size() >= 3);
		} finally {
			// Logout sits in finally so the second player leaves even when an assertion fails.
			StandInTerrain.logout(sasuke);
		}
		// An attempt whose owner left is reset and its actors cleared.
		StandInTerrain.tick(40);
		assertEquals(0, world.func_175647_a(ShinobiNpcEntity.CustomEntity.class, sound, ClanMissionSystem::isSeveringBondsActor).size());
	}
}
