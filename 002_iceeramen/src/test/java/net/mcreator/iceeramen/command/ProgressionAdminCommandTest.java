package net.mcreator.iceeramen.command;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.LaunchedMod;
import net.mcreator.iceeramen.systems.facilities.StandInTerrain;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.world.server.ServerWorld;

class ProgressionAdminCommandTest {
	@Test
	void creditsAddUpForAnOnlinePlayerAndColorsAreSetForEveryTarget() throws Exception {
		ServerWorld world = (ServerWorld) LaunchedMod.launcher().getPlayer().field_70170_p;
		ServerPlayerEntity iruka = StandInTerrain.secondPlayer(world, "Iruka", 0, 64, 0);
		try {
			LaunchedMod.run("xpboost grant Iruka 2");
			assertTrue(LaunchedMod.run("xpboost grant Iruka 3").contains("Granted 3 2x XP boost credit(s) to Iruka (now 5)."));
			assertTrue(LaunchedMod.run("legendary sword reroll grant Nobody 1").contains("Player not found or not online: Nobody."));
			assertTrue(LaunchedMod.run("chakracolor set @a red").contains("Set persistent chakra color to Red for 2 player(s)."));
			assertTrue(LaunchedMod.run("chakracolor set Iruka blue").contains("Unknown chakra color 'blue'."));
		} finally {
			StandInTerrain.logout(iruka);
		}
	}

	@Test
	void aTestRewardIsCreatedDurablyOnceThenReplayed() throws Exception {
		ServerWorld world = (ServerWorld) LaunchedMod.launcher().getPlayer().field_70170_p;
		ServerPlayerEntity izumo = StandInTerrain.secondPlayer(world, "Izumo", 0, 64, 0);
		try {
			String key = "commands.iceeramen.engagement_rewards.";
			assertTrue(LaunchedMod.run("iceprogression rewards grant all 9 Izumo").contains(key + "grant_summary[all, 9, 7, 0, 1]"));
			assertTrue(LaunchedMod.run("iceprogression rewards grant Daily_Login 9 Izumo").contains(key + "grant_summary[daily_login, 9, 0, 1, 1]"));
			assertTrue(LaunchedMod.run("iceprogression rewards grant nosuch 9 Izumo").contains(key + "unknown_milestone[nosuch]"));
		} finally {
			StandInTerrain.logout(izumo);
		}
	}
}
