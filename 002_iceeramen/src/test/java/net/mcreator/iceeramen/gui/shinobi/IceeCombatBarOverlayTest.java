package net.mcreator.iceeramen.gui.shinobi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.mcreator.iceeramen.client.ClientLaunch;
import net.mcreator.iceeramen.gui.scroll.ScreenClicks;
import net.mcreator.iceeramen.gui.scroll.hub.HubRouter;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.util.DamageSource;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.common.MinecraftForge;

class IceeCombatBarOverlayTest {
	/** Whether the overlay hides the vanilla hearts this frame (the battle HUD stands in their place). */
	private static boolean heartsHidden(Minecraft mc) {
		RenderGameOverlayEvent parent = new RenderGameOverlayEvent(new MatrixStack(), 0f, mc.func_228018_at_());
		RenderGameOverlayEvent.Pre hearts = new RenderGameOverlayEvent.Pre(new MatrixStack(), parent, RenderGameOverlayEvent.ElementType.HEALTH);
		MinecraftForge.EVENT_BUS.post(hearts);
		return hearts.isCanceled();
	}

	/** B toggles combat mode through the server; the battle HUD's layout is the shipped one, drawn a while; B does nothing behind a screen. */
	static String toggleCombat() throws Exception {
		Minecraft mc = Minecraft.func_71410_x();
		StringBuilder out = new StringBuilder();
		ScreenClicks.press(66);
		ScreenClicks.frames(500);
		BattleHudLayout layout = BattleHudLayout.get(mc);
		out.append(ShinobiBuildSystem.isCombatMode(ClientLaunch.launcher().getPlayer())).append(' ').append(heartsHidden(mc))
				.append(' ').append(layout.slots.size()).append(' ').append(layout.sprite(layout.bars.chakra.fill).width);
		ScreenClicks.press(66);
		// The battle HUD slides away before the vanilla one returns.
		out.append(' ').append(ShinobiBuildSystem.isCombatMode(ClientLaunch.launcher().getPlayer())).append(' ').append(heartsHidden(mc));
		ScreenClicks.frames(800);
		out.append(' ').append(heartsHidden(mc));
		mc.func_147108_a(HubRouter.hub());
		ScreenClicks.press(66);
		return out.append(' ').append(ShinobiBuildSystem.isCombatMode(ClientLaunch.launcher().getPlayer())).toString();
	}

	/** The health and max health of the server player, then those of the client player (which the battle HUD draws), after a hit and after setstat fortitude. */
	static String healthAfterHitAndFortitude() throws Exception {
		PlayerEntity server = ClientLaunch.launcher().getPlayer(), local = Minecraft.func_71410_x().field_71439_g;
		ScreenClicks.press(66);
		server.func_70097_a(DamageSource.field_76377_j, 7.0F);
		ScreenClicks.frame();
		String hit = server.func_110143_aJ() + "/" + server.func_110138_aP() + " " + local.func_110143_aJ() + "/" + local.func_110138_aP();
		ClientLaunch.command("setstat fortitude 15 Player");
		ScreenClicks.frame();
		return hit + " " + server.func_110143_aJ() + "/" + server.func_110138_aP() + " " + local.func_110143_aJ() + "/" + local.func_110138_aP();
	}

	@Test
	void theBattleHudsHealthFollowsTheServerPlayersHealthAndMaxHealth() throws Exception {
		ClientLaunch start = ClientLaunch.run(IceeCombatBarOverlayTest.class, "healthAfterHitAndFortitude", "skiptutorial Player", "", "");
		String[] shown = start.result.split(" ");
		assertEquals(shown[0], shown[1], start.result);
		assertEquals(shown[2], shown[3], start.result);
		assertNotEquals(shown[0], shown[2], start.result);
		assertFalse(start.output.contains("[error]"), start.output);
	}

	@Test
	void theCombatKeyBringsTheBattleHudInPlaceOfTheVanillaOneOnlyInTheWorld() throws Exception {
		ClientLaunch start = ClientLaunch.run(IceeCombatBarOverlayTest.class, "toggleCombat", "skiptutorial Player", "", "");
		assertEquals("true true 8 400 false true false false", start.result);
		// The frames drew the battle HUD (its stencil through OpenGL) and the hub without a fault.
		assertFalse(start.output.contains("[error]"), start.output);
	}
}
