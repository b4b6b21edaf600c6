package net.mcreator.iceeramen.gui.scroll.dungeon;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Random;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.client.ClientLaunch;
import net.mcreator.iceeramen.gui.scroll.ScreenClicks;
import net.mcreator.iceeramen.systems.dungeons.run.DungeonNetwork;
import net.mcreator.iceeramen.systems.dungeons.run.DungeonRewardTable;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.ServerPlayerEntity;

class DungeonRewardScreenTest {
	/** A game tick (the client's opens the next reward waiting); then the reward the open screen shows, if it shows one. */
	private static String tickAndShown() {
		ScreenClicks.frame();
		Object screen = Minecraft.func_71410_x().field_71462_r;
		return screen instanceof DungeonRewardScreen ? ((DungeonRewardScreen) screen).reward().token + ":"
				+ ((DungeonRewardScreen) screen).reward().drawCount() : "no reward";
	}

	/** Two vault rewards (a hard run's two draws, a normal run's one) and one without its run token, sent by the server. */
	static String twoVaults() {
		ServerPlayerEntity player = ClientLaunch.launcher().getPlayer();
		DungeonNetwork.sendReward(player, DungeonRewardTable.toWire("run-1", "tayuya",
				DungeonRewardTable.roll(new Random(1), DungeonNetwork.Difficulty.HARD)));
		DungeonNetwork.sendReward(player, DungeonRewardTable.toWire("", "tayuya", DungeonRewardTable.roll(new Random(2))));
		DungeonNetwork.sendReward(player, DungeonRewardTable.toWire("run-2", "tayuya", DungeonRewardTable.roll(new Random(3))));
		String first = tickAndShown();
		Minecraft.func_71410_x().field_71462_r.func_231175_as__();
		String second = tickAndShown();
		Minecraft.func_71410_x().field_71462_r.func_231175_as__();
		return first + " " + second + " " + tickAndShown();
	}

	@Test
	void eachVaultRewardTheServerSendsOpensItsScreenInTurn() throws Exception {
		assertEquals("run-1:2 run-2:1 no reward", ClientLaunch.run(DungeonRewardScreenTest.class, "twoVaults", "skiptutorial Player", "", "").result);
	}
}
