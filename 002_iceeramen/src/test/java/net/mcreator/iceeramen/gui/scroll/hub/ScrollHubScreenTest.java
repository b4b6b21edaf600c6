/*
 * Drives the hub screen from the client the way a player would and checks what the server's build
 * system records. sealStats presses the key, waits frames for the screen to settle, then spends
 * every build point the player has on strength plus one more on agility before sealing and
 * confirming. The test runs it through ClientLaunch after the setup commands and expects "true 3 3
 * 0 0": hub open, three points, strength three, agility zero, none left.
 */
package net.mcreator.iceeramen.gui.scroll.hub;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.client.ClientLaunch;
import net.mcreator.iceeramen.gui.scroll.ScreenClicks;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.ServerPlayerEntity;

class ScrollHubScreenTest {
	/** E opens the hub; on its Stats page the player spends points (one more than it has) and seals them. */
	static String sealStats() throws Exception {
		Minecraft mc = Minecraft.func_71410_x();
		ServerPlayerEntity player = ClientLaunch.launcher().getPlayer();
		ScreenClicks.press(69);
		String opened = String.valueOf(mc.field_71462_r instanceof ScrollHubScreen);
		ScreenClicks.frames(1200);
		ScreenClicks.click("tab.stats");
		double points = ShinobiBuildSystem.getBuildPoints(player);
		// points is a double, so with 3.0 the loop clicks strength exactly three times.
		for (int i = 0; i < points; i++)
			ScreenClicks.click("stat.plus.strength");
		// This click is one past what the player owns; the expected agility of 0 shows it is not
		// applied.
		ScreenClicks.click("stat.plus.agility");
		ScreenClicks.click("stats.seal");
		ScreenClicks.frames(600);
		ScreenClicks.click("modal.confirm");
		ScreenClicks.frames(100);
		// The int casts drop the fractional part, so 3.0 is printed as 3.
		return opened + " " + (int) points + " " + (int) ShinobiBuildSystem.getStat(player, "strength") + " "
				+ (int) ShinobiBuildSystem.getStat(player, "agility") + " " + (int) ShinobiBuildSystem.getBuildPoints(player);
	}

	@Test
	void theInventoryKeyOpensTheHubWhoseStatsPageSealsOnlyThePointsThePlayerHas() throws Exception {
		assertEquals("true 3 3 0 0", ClientLaunch.run(ScrollHubScreenTest.class, "sealStats", "skiptutorial Player", "", "", "setlevel 3 Player").result);
	}
}
