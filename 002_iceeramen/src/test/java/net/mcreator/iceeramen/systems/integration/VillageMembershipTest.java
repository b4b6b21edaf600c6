package net.mcreator.iceeramen.systems.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.client.ClientLaunch;
import net.mcreator.iceeramen.client.render.village.VillageIndicatorClientState;
import net.mcreator.iceeramen.gui.scroll.ScreenClicks;
import net.mcreator.iceeramen.gui.scroll.firstjoin.VillagePickScreen;
import net.mcreator.iceeramen.systems.facilities.StandInTerrain;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.ShinobiTutorialSystem;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.math.BlockPos;

/** Village membership on the dedicated start: chosen on the screen the mod opens after login, and what it opens. */
class VillageMembershipTest {
	private static VillagePickScreen pickScreen() {
		return (VillagePickScreen) Minecraft.func_71410_x().field_71462_r;
	}

	/**
	 * The picker opens 40 ticks after login; Rain, closed on its map, sent anyway is refused; Leaf picked and confirmed is
	 * joined. A second choice, from the picker the stale token brings back, is refused.
	 */
	static String pick() throws Exception {
		for (int tick = 0; tick < 41; tick++)
			ScreenClicks.frame();
		IceeramenMod.PACKET_HANDLER.sendToServer(new VillageSelectionNetwork.ChooseVillageC2SPacket("Rain", pickScreen().token()));
		ScreenClicks.frames(300);
		ScreenClicks.click("vp.row.Leaf");
		ScreenClicks.click("vp.join");
		ScreenClicks.frames(300);
		ScreenClicks.click("modal.confirm");
		for (int tick = 0; tick < 5; tick++)
			ScreenClicks.frame();
		String joined = VillageIndicatorClientState.resolve(Minecraft.func_71410_x().field_71439_g) + " "
				+ DedicatedStart.player().func_233580_cy_().equals(new BlockPos(-916, 43, -358));
		IceeramenMod.PACKET_HANDLER.sendToServer(new VillageSelectionNetwork.ChooseVillageC2SPacket("Sand", pickScreen().token()));
		ScreenClicks.frame();
		IceeramenMod.PACKET_HANDLER.sendToServer(new VillageSelectionNetwork.ChooseVillageC2SPacket("Sand", pickScreen().token()));
		for (int tick = 0; tick < 5; tick++)
			ScreenClicks.frame();
		ClientLaunch.command("mission village");
		// The refusal as the picker shows it.
		Field status = VillagePickScreen.class.getDeclaredField("status");
		status.setAccessible(true);
		return joined + " " + status.get(pickScreen());
	}

	@Test
	void aNewPlayerJoinsTheVillagePickedOnTheScreenOpenedAfterLogin() throws Exception {
		ClientLaunch start = DedicatedStart.runWithClient(VillageMembershipTest.class, "pick", "skiptutorial Player");
		DedicatedStart.assertPrinted(start, "[network to Player] OpenVillageSelectionS2CPacket", "[to Player] That village is not available.",
				"[to Player] Leaf standing: 0 (Newcomer)");
		assertEquals("LEAF true Village membership could not be assigned. Contact staff if this continues.", start.result);
	}

	/** A Leaf member travels to the Sand village, onto the one patch of ground in its landing ring; Kiba, of no village, cannot. */
	static String fastTravel() throws Exception {
		ServerPlayerEntity player = DedicatedStart.player();
		ServerPlayerEntity kiba = DedicatedStart.login("Kiba", 0, 64, 0);
		DedicatedStart.ticks(41);
		DedicatedStart.choose(player, "Leaf");
		// The ring is 150 to 450 blocks around the Sand warp (-2630, 37, 140); this ground is 150 blocks east of it.
		StandInTerrain.floor(player.field_70170_p, -2480, 64, 140, 1);
		IceeramenMod.PACKET_HANDLER.receiveFromClient(player, new IceeMenuNetwork.FastTravelC2SPacket("Sand"));
		String landed = player.func_233580_cy_().toString();
		IceeramenMod.PACKET_HANDLER.receiveFromClient(player, new IceeMenuNetwork.FastTravelC2SPacket("Leaf"));
		IceeramenMod.PACKET_HANDLER.receiveFromClient(kiba, new IceeMenuNetwork.FastTravelC2SPacket("Konoha"));
		IceeramenMod.PACKET_HANDLER.receiveFromClient(kiba, new IceeMenuNetwork.FastTravelC2SPacket("Sand"));
		return landed;
	}

	@Test
	void aVillageMemberFastTravelsToAnotherVillage() throws Exception {
		ClientLaunch start = DedicatedStart.run(VillageMembershipTest.class, "fastTravel", "skiptutorial Player");
		DedicatedStart.assertPrinted(start, "[to Player] Fast traveled near the Sand village.", "[to Player] Fast travel cooldown: 5m 00s remaining.",
				"[to Kiba] That village is not available for fast travel.", "[to Kiba] Fast travel requires a village assignment.");
		assertEquals("BlockPos{x=-2480, y=64, z=140}", start.result);
	}

	/**
	 * The tutorial waits on the village: the player, its tutorial not done, is sent to the tutorial area once it picks
	 * Leaf, and the tutorial moves on; Kiba, of no village, still waits.
	 */
	static String tutorialVillageStep() throws Exception {
		ServerPlayerEntity player = DedicatedStart.player();
		ServerPlayerEntity kiba = DedicatedStart.login("Kiba", 0, 64, 0);
		DedicatedStart.ticks(41);
		boolean waited = ShinobiTutorialSystem.isStage(player, ShinobiTutorialSystem.STAGE_WAIT_VILLAGE);
		DedicatedStart.choose(player, "Leaf");
		// The tutorial looks at its stage once a second.
		DedicatedStart.ticks(20);
		return waited + " " + player.func_233580_cy_() + " " + ShinobiTutorialSystem.isStage(player, ShinobiTutorialSystem.STAGE_PRESS_E) + " "
				+ ShinobiTutorialSystem.isStage(kiba, ShinobiTutorialSystem.STAGE_WAIT_VILLAGE);
	}

	@Test
	void theTutorialGoesOnOnceThePlayerHasAVillage() throws Exception {
		ClientLaunch start = DedicatedStart.run(VillageMembershipTest.class, "tutorialVillageStep");
		DedicatedStart.assertPrinted(start, "[to Player] Village assigned. Complete the tutorial to travel to the Leaf village.");
		assertEquals("true BlockPos{x=-5362, y=47, z=5643} true true", start.result);
	}
}
