package net.mcreator.iceeramen.systems.governance;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.client.ClientLaunch;
import net.mcreator.iceeramen.gui.scroll.ScreenClicks;
import net.mcreator.iceeramen.systems.integration.DedicatedStart;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.ServerPlayerEntity;

/** The village's leadership on the dedicated start: its panel, and leaving the village as a rogue. */
class VillageLeadershipTest {
	private static String screen() {
		Object screen = Minecraft.func_71410_x().field_71462_r;
		return screen == null ? "none" : screen.getClass().getSimpleName();
	}

	/** The leadership key (K) opens no panel for a player of no village, and the panel once the player is made Hokage. */
	static String leadershipKey() throws Exception {
		ScreenClicks.press(75);
		ScreenClicks.frame();
		String refused = screen();
		ClientLaunch.command("missionadmin kage set @s Leaf");
		// The panel answers a player once a second.
		for (int tick = 0; tick < 20; tick++)
			ScreenClicks.frame();
		ScreenClicks.press(75);
		ScreenClicks.frame();
		return refused + " " + screen();
	}

	@Test
	void theLeadershipKeyOpensThePanelForTheVillageKage() throws Exception {
		assertEquals("none LeadershipScreen", DedicatedStart.runWithClient(VillageLeadershipTest.class, "leadershipKey").result);
	}

	/** A Leaf member who joined just now must wait to go rogue; with the wait cleared and the Ryo to pay, it leaves Leaf. */
	static String goRogue() throws Exception {
		ServerPlayerEntity player = DedicatedStart.player();
		DedicatedStart.ticks(41);
		DedicatedStart.choose(player, "Leaf");
		VillageLeadershipNetwork.ActionC2SPacket rogue = new VillageLeadershipNetwork.ActionC2SPacket(VillageLeadershipService.Action.GO_ROGUE, player.func_110124_au());
		IceeramenMod.PACKET_HANDLER.receiveFromClient(player, rogue);
		ClientLaunch.command("missionadmin rogue reset @s");
		ClientLaunch.command("add ryo 5000 Player");
		DedicatedStart.ticks(5);
		IceeramenMod.PACKET_HANDLER.receiveFromClient(player, rogue);
		DedicatedStart.ticks(5);
		ClientLaunch.command("mission village");
		ClientLaunch.command("missionadmin rogue info @s");
		return "";
	}

	@Test
	void aVillageMemberGoesRogueOnceTheJoinWaitIsOver() throws Exception {
		DedicatedStart.assertPrinted(DedicatedStart.run(VillageLeadershipTest.class, "goRogue", "skiptutorial Player"),
				"[to Player] You joined your village recently. You can go rogue in 13d 23h.",
				"[to Player] You went rogue from Leaf. Choose a new village.", "[to Player]  standing: 0 ()",
				"[to Player] Player: betrayals 1, next price 10000 Ryo");
	}
}
