/*
 * Runs the tailed-beast admin commands through LaunchedMod.run on one launched server and checks
 * their text replies. Beast 5 is granted to a second logged-in player and then revoked, and the
 * revoke is repeated. The test also checks the activity report and the hunt cooldown reset for a
 * single village.
 */
package net.mcreator.iceeramen.command;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.LaunchedMod;
import net.mcreator.iceeramen.systems.facilities.StandInTerrain;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.world.server.ServerWorld;

class TailedBeastHuntAdminCommandTest {
	@Test
	void aRevokedBeastIsSavedAndItsHolderReportedAsFormer() throws Exception {
		ServerWorld world = (ServerWorld) LaunchedMod.launcher().getPlayer().field_70170_p;
		// A second player is logged in so the commands can resolve a real profile. The finally
		// block logs it out, so later cases on the same server do not see it.
		ServerPlayerEntity kisame = StandInTerrain.secondPlayer(world, "Kisame", 0, 64, 0);
		try {
			LaunchedMod.run("grant tb 5 Kisame");
			// One revoke line names two players. The reply must carry a line for each: the unknown
			// profile is refused, and the known holder is still revoked.
			String revoked = LaunchedMod.run("revoke tb 5 Kisame, Nobody");
			assertTrue(revoked.contains("Nobody: unknown player profile.") && revoked.contains("Revoked kokuo from Kisame."), revoked);
			assertTrue(LaunchedMod.run("revoke tb 5 Kisame").contains("Kisame does not hold kokuo."));
			assertTrue(LaunchedMod.run("tbhuntactivity Kisame").contains("Kisame [Kokuo] former holder"));
		} finally {
			StandInTerrain.logout(kisame);
		}
	}

	@Test
	void aVillageResetNarrowsToOneClockAndAnUnknownVillageIsRefused() throws Exception {
		assertTrue(LaunchedMod.run("tbhuntcooldown reset Leaf declare").contains("Leaf ANBU declaration cooldown reset"));
		assertTrue(LaunchedMod.run("tbhuntcooldown reset Nowhere").contains("Unknown village. Use one of: Leaf, Sand, Stone, Cloud, Mist, Rain."));
	}
}
