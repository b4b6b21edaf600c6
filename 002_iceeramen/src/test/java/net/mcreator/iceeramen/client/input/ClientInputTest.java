package net.mcreator.iceeramen.client.input;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.client.ClientLaunch;
import net.mcreator.iceeramen.gui.scroll.ScreenClicks;
import net.mcreator.iceeramen.systems.facilities.StandInTerrain;
import net.mcreator.iceeramen.systems.jutsu.FangOverFangDrill;
import net.mcreator.iceeramen.systems.jutsu.IceJutsuEntities;
import net.mcreator.iceeramen.systems.jutsu.InuzukaClanJutsu;
import net.mcreator.iceeramen.systems.jutsu.SubstitutionJutsuSystem;
import net.mcreator.iceeramen.systems.progression.IceeMenuClientState;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screen.ChatScreen;
import net.minecraft.entity.player.ServerPlayerEntity;

/** Key presses on the client reach the server as the mod's messages, and its answers come back into client state. */
class ClientInputTest {
	private static final int KEY_C = 67;
	private static final int KEY_B = 66;
	/** The key of combat slot 1. */
	private static final int KEY_1 = 49;
	/** The Substitution key. */
	private static final int KEY_X = 88;

	static Object profileKeyScreen() {
		ScreenClicks.press(KEY_C);
		return Minecraft.func_71410_x().field_71462_r.getClass().getSimpleName() + "," + IceeMenuClientState.hasSnapshot();
	}

	/** The living Shattering Ice Spear channels and the ice patches they laid, as "channels/patches". */
	private static String iceSpear(ServerPlayerEntity player) {
		long channels = player.func_71121_q().getEntities().filter(entity -> entity instanceof IceJutsuEntities.IceSpikeChannelEntity && entity.func_70089_S()).count();
		long patches = player.func_71121_q().getEntities().filter(entity -> entity instanceof IceJutsuEntities.IceSpikePatchEntity).count();
		return channels + "/" + patches;
	}

	/** Slot 1's key held for 30 ticks: the ice spear then; let go, the channel a few ticks later. */
	private static String slotKeyHeld(ServerPlayerEntity player) {
		ScreenClicks.hold(KEY_1);
		for (int tick = 0; tick < 30; tick++)
			ScreenClicks.frame();
		String held = iceSpear(player);
		ScreenClicks.release(KEY_1);
		for (int tick = 0; tick < 5; tick++)
			ScreenClicks.frame();
		return held + " " + iceSpear(player);
	}

	/**
	 * On a floor, Shattering Ice Spear (a channel that lasts while its key is held) goes on slot 1, as the hub's jutsu
	 * page sends it; its key is held before combat mode (the vanilla hotbar key then), and in it.
	 */
	static Object slotKeyHeldOutOfAndInCombat() {
		ServerPlayerEntity player = ClientLaunch.launcher().getPlayer();
		StandInTerrain.floor(player.field_70170_p, 0, 64, 0, 20);
		player.func_70107_b(0.5, 64, 0.5);
		Minecraft.func_71410_x().field_71439_g.func_70107_b(0.5, 64, 0.5);
		IceeramenMod.PACKET_HANDLER.sendToServer(new IceeMenuNetwork.AssignCombatSlotC2SPacket(1, "ice_shattering_ice_spear"));
		String outOfCombat = slotKeyHeld(player);
		ScreenClicks.press(KEY_B);
		return outOfCombat + " " + slotKeyHeld(player);
	}

	/**
	 * On a floor in combat mode, Fang Over Fang goes on slot 1 and its key is tapped: the drill runs and lands, its
	 * impact and landing bursts reach the client; whether it was cast (its cooldown runs) and is over.
	 */
	static Object fangOverFangLands() {
		ServerPlayerEntity player = ClientLaunch.launcher().getPlayer();
		StandInTerrain.floor(player.field_70170_p, 0, 64, 0, 24);
		player.func_70107_b(0.5, 64, 0.5);
		Minecraft.func_71410_x().field_71439_g.func_70107_b(0.5, 64, 0.5);
		ScreenClicks.press(KEY_B);
		IceeramenMod.PACKET_HANDLER.sendToServer(new IceeMenuNetwork.AssignCombatSlotC2SPacket(1, InuzukaClanJutsu.FANG_REQUIREMENT_ID));
		ScreenClicks.press(KEY_1);
		for (int tick = 0; tick < 100; tick++)
			ScreenClicks.frame();
		return (JutsuCombatService.remainingCooldown(player, InuzukaClanJutsu.FANG_REQUIREMENT_ID) > 0) + " " + FangOverFangDrill.isDrilling(player);
	}

	private static long substitutionLogs(ServerPlayerEntity player) {
		return player.func_71121_q().getEntities().filter(entity -> entity instanceof SubstitutionJutsuSystem.SubstitutionLogEntity).count();
	}

	/**
	 * On a floor, the Substitution key is pressed while the chat is open and let go once it is closed, then tapped in
	 * the world: the logs the casts left after each, as "after the let-go after the tap".
	 */
	static Object substitutionKeyLetGoAfterAScreen() {
		ServerPlayerEntity player = ClientLaunch.launcher().getPlayer();
		StandInTerrain.floor(player.field_70170_p, 0, 64, 0, 40);
		player.func_70107_b(0.5, 64, 0.5);
		Minecraft.func_71410_x().field_71439_g.func_70107_b(0.5, 64, 0.5);
		Minecraft.func_71410_x().func_147108_a(new ChatScreen(""));
		ScreenClicks.frame();
		ScreenClicks.hold(KEY_X);
		Minecraft.func_71410_x().func_147108_a(null);
		ScreenClicks.frame();
		ScreenClicks.release(KEY_X);
		for (int tick = 0; tick < 5; tick++)
			ScreenClicks.frame();
		long afterLetGo = substitutionLogs(player);
		ScreenClicks.press(KEY_X);
		for (int tick = 0; tick < 5; tick++)
			ScreenClicks.frame();
		return afterLetGo + " " + substitutionLogs(player);
	}

	@Test
	void profileKeyOpensTheHubWithTheServersSnapshot() throws Exception {
		assertEquals("ScrollHubScreen,true", ClientLaunch.run(ClientInputTest.class, "profileKeyScreen", "skiptutorial Player", "", "").result);
	}

	@Test
	void aSlotKeyHeldInCombatModeCastsOnceAndKeepsItsChannelUntilLetGo() throws Exception {
		assertEquals("0/0 0/0 1/1 0/1", ClientLaunch.run(ClientInputTest.class, "slotKeyHeldOutOfAndInCombat", "skiptutorial Player", "unlockall Player", "").result);
	}

	@Test
	void aDrillsBurstsReachTheClientWithoutAFault() throws Exception {
		ClientLaunch start = ClientLaunch.run(ClientInputTest.class, "fangOverFangLands", "skiptutorial Player", "unlockall Player", "");
		assertEquals("true false", start.result);
		assertFalse(start.output.contains("[error]"), start.output);
	}

	@Test
	void aSubstitutionKeyLetGoWithoutItsPressSeenCastsNothingAndATapCasts() throws Exception {
		ClientLaunch start = ClientLaunch.run(ClientInputTest.class, "substitutionKeyLetGoAfterAScreen", "skiptutorial Player", "");
		assertEquals("0 1", start.result);
		assertFalse(start.output.contains("[error]"), start.output);
	}
}
