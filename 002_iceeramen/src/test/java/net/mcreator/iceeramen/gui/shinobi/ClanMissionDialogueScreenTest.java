package net.mcreator.iceeramen.gui.shinobi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.UUID;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.client.ClientLaunch;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.gui.scroll.ScreenClicks;
import net.mcreator.iceeramen.systems.facilities.StandInTerrain;
import net.mcreator.iceeramen.systems.progression.ClanMissionDialogueRegistry;
import net.mcreator.iceeramen.systems.progression.ClanMissionNetwork;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.ServerPlayerEntity;

/** Story dialogues of the clan paths: Orochimaru's invitation, drawn with his bust, answered or closed; Hiruzen's briefing, drawn with his outfitted bust. */
class ClanMissionDialogueScreenTest {
	/**
	 * On a floor, the player on the Sasuke path takes Orochimaru's invitation (the path and accept clicks of the clan
	 * mission card, as it sends them); once it is ready his contact comes and the dialogue opens. It is drawn a while,
	 * then answered (or closed): the screen then, and whether the contact is still there.
	 */
	private static String invitation(boolean answered) throws Exception {
		ServerPlayerEntity player = ClientLaunch.launcher().getPlayer();
		Minecraft mc = Minecraft.func_71410_x();
		StandInTerrain.floor(player.field_70170_p, 0, 64, 0, 20);
		player.func_70107_b(0.5, 64, 0.5);
		mc.field_71439_g.func_70107_b(0.5, 64, 0.5);
		IceeramenMod.PACKET_HANDLER.sendToServer(new ClanMissionNetwork.ClanMissionActionC2SPacket(3, "iceeramen:sasuke_uchiha"));
		IceeramenMod.PACKET_HANDLER.sendToServer(new ClanMissionNetwork.ClanMissionActionC2SPacket(0, "iceeramen:sasuke_orochimaru_invitation"));
		ScreenClicks.frame();
		ClientLaunch.command("iceclanmission skip Player orochimaru_wait");
		for (int tick = 0; tick < 40 && mc.field_71462_r == null; tick++)
			ScreenClicks.frame();
		String opened = mc.field_71462_r == null ? "none" : mc.field_71462_r.getClass().getSimpleName();
		ScreenClicks.frames(500);
		if (answered)
			ScreenClicks.click("dlg.choice.continue");
		else
			mc.field_71462_r.func_231175_as__();
		ScreenClicks.frame();
		return opened + " " + mc.field_71462_r + " "
				+ player.func_71121_q().func_217357_a(ShinobiNpcEntity.CustomEntity.class, player.func_174813_aQ().func_186662_g(32)).size();
	}

	/** The invitation answered; then Hiruzen's briefing on the Itachi path, his bust dressed in the Hokage's outfit, as the server opens it, drawn a while. */
	static String answered() throws Exception {
		String invitation = invitation(true);
		ClanMissionNetwork.openDialogue(ClientLaunch.launcher().getPlayer(), UUID.randomUUID(), ClanMissionDialogueRegistry.ITACHI_HOKAGE_BRIEFING);
		ScreenClicks.frames(300);
		return invitation + " " + Minecraft.func_71410_x().field_71462_r.getClass().getSimpleName();
	}

	static String closed() throws Exception {
		return invitation(false);
	}

	@Test
	void theInvitationOpensDrawnWithItsBustAndItsAnswerSendsThePlayerOn() throws Exception {
		String[] sasukePath = {"skiptutorial Player", "grant clan uchiha_sasuke Player", "jutsutree uchiha complete Player",
				"jutsutree uchiha_sasuke complete Player"};
		ClientLaunch start = ClientLaunch.run(ClanMissionDialogueScreenTest.class, "answered", sasukePath);
		assertEquals("ClanMissionDialogueScreen null 0 ClanMissionDialogueScreen", start.result);
		assertFalse(start.output.contains("[error]"), start.output);
		// Closed without an answer, the invitation waits: Orochimaru's contact stays.
		assertEquals("ClanMissionDialogueScreen null 1", ClientLaunch.run(ClanMissionDialogueScreenTest.class, "closed", sasukePath).result);
	}
}
