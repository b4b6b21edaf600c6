/*
 * Checks shinobi admin commands on target lists. Each resolved online player is processed once and
 * unknown names are reported. An offline player with saved ForgeData is edited in its file, while
 * online-only actions skip it. Resource operations validate the resource name and whole numbers,
 * and an add is held at zero.
 */
package net.mcreator.iceeramen.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.LaunchedMod;
import net.mcreator.iceeramen.systems.facilities.StandInTerrain;
import net.mcreator.iceeramen.systems.persistence.ServerTargetedPersistence;
import net.mcreator.iceeramen.systems.progression.AdminOfflineProgressionData;
import net.mcreator.iceeramen.systems.progression.ProgressionSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.world.server.ServerWorld;

class ShinobiAdminCommandsTest {
	@Test
	void aTargetListAppliesToEachOnlinePlayerOnceAndReportsTheRest() throws Exception {
		ServerWorld world = (ServerWorld) LaunchedMod.launcher().getPlayer().field_70170_p;
		ServerPlayerEntity lee = StandInTerrain.secondPlayer(world, "Lee", 0, 64, 0);
		ServerPlayerEntity rock = StandInTerrain.secondPlayer(world, "Rock", 0, 64, 0);
		try {
			// "Lee" and "lee" resolve to one player, and Nobody is unresolved, so two distinct
			// targets remain: "Processed 2/2".
			String out = LaunchedMod.run("setlevel 30 Lee, Nobody, Rock,lee");
			assertTrue(out.contains("Nobody: unknown player profile.") && out.contains("Processed 2/2 resolved target(s)."), out);
			assertEquals(30, ProgressionSystem.getLevel(lee));
			assertEquals(30, ProgressionSystem.getLevel(rock));
			assertTrue(LaunchedMod.run("setstat nosuch 10 Lee").contains("Unknown stat."));
		} finally {
			StandInTerrain.logout(lee);
			StandInTerrain.logout(rock);
		}
	}

	@Test
	void anOfflinePlayerIsEditedInItsSavedFileAndOnlineOnlyActionsSkipIt() throws Exception {
		ServerWorld world = (ServerWorld) LaunchedMod.launcher().getPlayer().field_70170_p;
		ServerPlayerEntity gai = StandInTerrain.secondPlayer(world, "Gai", 0, 64, 0);
		StandInTerrain.logout(StandInTerrain.secondPlayer(world, "Tenten", 0, 64, 0));
		// Gai's persistent data is touched before saving, and the offline edit below succeeds.
		// Tenten, logged out without savePlayer, is reported as having no player data.
		gai.getPersistentData();
		ServerTargetedPersistence.savePlayer(gai);
		StandInTerrain.logout(gai);
		String out = LaunchedMod.run("addlevel 7 Gai, Tenten");
		assertTrue(out.contains("Tenten: no existing player data was found.") && out.contains("Processed 1/1"), out);
		// The file's ForgeData level reads 8 after adding 7, so the saved level was 1.
		assertEquals(8, AdminOfflineProgressionData.getLevel(CompressedStreamTools.func_244263_a(
				ServerTargetedPersistence.playerDataFile(world.func_73046_m(), gai.func_110124_au())).func_74775_l("ForgeData")));
		out = LaunchedMod.run("unlockall Gai");
		assertTrue(out.contains("Gai: this operation requires an online player.") && out.contains("Processed 0/1"), out);
	}

	@Test
	void resourcesAreCheckedByOperationAndAnAddNeverGoesBelowZero() throws Exception {
		ServerWorld world = (ServerWorld) LaunchedMod.launcher().getPlayer().field_70170_p;
		ServerPlayerEntity neji = StandInTerrain.secondPlayer(world, "Neji", 0, 64, 0);
		try {
			LaunchedMod.run("set sp 7 Neji");
			// Adding -20 to 7 would give -13; the build points are held at 0 instead.
			LaunchedMod.run("add sp -20 Neji");
			assertEquals(0.0D, ShinobiBuildSystem.getBuildPoints(neji));
			// xp cannot be set and nosuch is no resource; both give the same message.
			for (String wrong : Arrays.asList("set xp 5 Neji", "add nosuch 1 Neji"))
				assertTrue(LaunchedMod.run(wrong).contains("Unknown resource for this operation."), wrong);
			// A fractional amount for sp is refused.
			assertTrue(LaunchedMod.run("add sp 1.5 Neji").contains("That resource requires a whole-number amount."));
		} finally {
			StandInTerrain.logout(neji);
		}
	}
}
