/*
 * Checks that clan mission retry and skip on @a count neither of the two online players, and that
 * skip names the mission those players must have completed. The second player is logged out in
 * finally even if an assertion fails.
 */
package net.mcreator.iceeramen.command;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.LaunchedMod;
import net.mcreator.iceeramen.systems.facilities.StandInTerrain;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.world.server.ServerWorld;

class ClanMissionAdminCommandTest {
	@Test
	void aRetryOrSkipCountsOnlyThePlayersOnThePath() throws Exception {
		ServerWorld world = (ServerWorld) LaunchedMod.launcher().getPlayer().field_70170_p;
		ServerPlayerEntity shisui = StandInTerrain.secondPlayer(world, "Shisui", 0, 64, 0);
		try {
			assertTrue(LaunchedMod.run("iceclanmission retry @a severing_bonds").contains("Reset the Severing Bonds attempt/cooldown for 0/2 player(s)."));
			String skip = LaunchedMod.run("iceclanmission skip @a shisui_wait");
			assertTrue(skip.contains("for 0/2 player(s).") && skip.contains("Skipped players must have completed Shadows Within the ANBU"), skip);
		} finally {
			StandInTerrain.logout(shisui);
		}
	}
}
