/*
 * Draws a client-side tutorial prompt over the game HUD and lets the player acknowledge the last
 * stage with a key. Each post-overlay event passes through render, which checks
 * ShinobiTutorialClientState and the open screen before handing the stage string to renderPrompt.
 * renderPrompt sizes and places a centred modal, takes its title, body and footer from stage-keyed
 * lookups, and paints it with drawTutorialModal, which wraps the body through wrap. Separately,
 * onKeyInput sends a "final_ack" action to the server while the stage is FINAL_LORE.
 */
package net.mcreator.iceeramen.gui.shinobi;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.lwjgl.glfw.GLFW;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.systems.progression.ShinobiTutorialClientState;
import net.mcreator.iceeramen.systems.progression.ShinobiTutorialNetwork;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.AbstractGui;
import net.minecraft.client.gui.screen.ChatScreen;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.client.util.InputMappings;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Its static methods are registered on the Forge event bus only on the client, so the class is
 * never instantiated.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(value = Dist.CLIENT, modid = "iceeramen")
public final class ShinobiTutorialOverlay {
	private ShinobiTutorialOverlay() {
	}

	@SubscribeEvent
	public static void render(RenderGameOverlayEvent.Post event) {
		// Filtering on ALL makes the prompt draw once per frame instead of once per HUD element.
		if (event.getType() != RenderGameOverlayEvent.ElementType.ALL || !ShinobiTutorialClientState.isActive())
			return;
		Minecraft minecraft = Minecraft.func_71410_x();
		// A missing player means no world is loaded. The chat screen is let through so the prompt
		// stays visible while typing, but any other open screen hides it.
		if (minecraft == null || minecraft.field_71439_g == null || minecraft.field_71462_r != null && !(minecraft.field_71462_r instanceof ChatScreen))
			return;
		String stage = ShinobiTutorialClientState.getStage();
		// The overlay draws nothing for these stages.
		if ("HUB_TABS".equals(stage) || "DNA_ROLL".equals(stage) || "ASSIGN_FIRST_JUTSU".equals(stage)
				|| "CLOSE_HUB".equals(stage))
			return;
		renderPrompt(event.getMatrixStack(), minecraft, stage);
	}

	@SubscribeEvent
	public static void onKeyInput(InputEvent.KeyInputEvent event) {
		// Only the initial press counts, so key repeat and release never send extra
		// acknowledgements.
		if (event.getAction() != GLFW.GLFW_PRESS || !ShinobiTutorialClientState.isStage("FINAL_LORE"))
			return;
		if (event.getKey() == GLFW.GLFW_KEY_ENTER || event.getKey() == GLFW.GLFW_KEY_KP_ENTER
				|| event.getKey() == GLFW.GLFW_KEY_SPACE)
			IceeramenMod.PACKET_HANDLER.sendToServer(new ShinobiTutorialNetwork.TutorialActionC2SPacket("final_ack", ""));
	}

	private static void renderPrompt(MatrixStack ms, Minecraft minecraft, String stage) {
		// These are the scaled window dimensions, so layout numbers are in GUI units rather than
		// pixels.
		int screenWidth = minecraft.func_228018_at_().func_198107_o();
		int screenHeight = minecraft.func_228018_at_().func_198087_p();
		// The mission stage leaves the world undimmed so the fight stays visible. Every other
		// stage darkens the whole screen at alpha 138.
		if (!"TUTORIAL_MISSION".equals(stage))
			ShinobiUi.drawDimOverlay(ms, 0, 0, screenWidth, screenHeight, 138);
		// Width is clamped to 280..410 after a 16-unit margin each side: a 320-wide screen gives
		// 288, a 500-wide screen gives 410.
		int maxW = Math.min(410, Math.max(280, screenWidth - 32));
		boolean finalLore = "FINAL_LORE".equals(stage);
		int h = finalLore ? 172 : 112;
		int x = (screenWidth - maxW) / 2;
		// Other stages centre on the upper quarter but never sit above 18: a 240-high screen gives
		// 60 - 56 = 4, so 18 is used.
		int y = "TUTORIAL_MISSION".equals(stage) ? 22 : Math.max(18, screenHeight / 4 - h / 2);
		int accent = finalLore ? 0xFFE8C100 : 0xFF38B6FF;
		String title = title(stage);
		String body = body(minecraft, stage);
		String footer = footer(minecraft, stage);
		drawTutorialModal(ms, x, y, maxW, h, title, body, footer, accent, finalLore ? 6 : 5);
	}

	private static String title(String stage) {
		if ("WAIT_VILLAGE".equals(stage))
			return "Village Assignment";
		if ("PRESS_E".equals(stage))
			return "Open Shinobi Hub";
		if ("PRESS_B".equals(stage))
			return "Combat Mode";
		if ("CHAKRA_JUMP".equals(stage))
			return "Chakra Jump";
		if ("SUBSTITUTION".equals(stage))
			return "Substitution Jutsu";
		if ("TUTORIAL_MISSION".equals(stage))
			return "Training Mission";
		if ("CLAN_ROLL".equals(stage))
			return "Clan Assignment";
		if ("FINAL_LORE".equals(stage))
			return "IceeRamen Evolution";
		return "Tutorial";
	}

	private static String body(Minecraft minecraft, String stage) {
		if ("WAIT_VILLAGE".equals(stage))
			return "Choose your village to begin your shinobi path.";
		if ("PRESS_E".equals(stage))
			return "Press " + keyName(minecraft.field_71474_y.field_151445_Q) + " to open your Shinobi Hub.";
		if ("PRESS_B".equals(stage))
			return "Press " + combatKeyName()
					+ " to enable combat mode. Your number keys will use combat slots while it is active.";
		if ("CHAKRA_JUMP".equals(stage))
			return "Jump, release " + keyName(minecraft.field_71474_y.field_74314_A)
					+ " in midair, then press it again to Chakra Jump. It spends 15 chakra, follows your movement keys, "
					+ "and rises higher when you look up.";
		if ("SUBSTITUTION".equals(stage))
			return "Look toward clear space and press " + substitutionKeyName()
					+ " to use Substitution Jutsu. It teleports you away and leaves a log behind.";
		if ("TUTORIAL_MISSION".equals(stage)) {
			// The retry flags come from the synced tutorial state and pick between two respawn
			// messages.
			if (ShinobiTutorialClientState.getBoolean("mission_retry_pending"))
				return ShinobiTutorialClientState.getBoolean("mission_retry_requires_village")
						? "You fell during training. Return to the tutorial area and the sparring shinobi will respawn when there is safe space nearby."
						: "You fell during training. The sparring shinobi will respawn as soon as there is safe space nearby.";
			return "Defeat the tutorial sparring shinobi. Missions in the world scale to your level and reward progression.";
		}
		if ("CLAN_ROLL".equals(stage))
			return "Your clan is being assigned. This tutorial roll can only happen once.";
		if ("FINAL_LORE".equals(stage))
			return "VILLAGE TRAVEL: use /warp [villagename] any time to return to your village. You can also press M to open the map, then right-click any village to teleport to a random nearby location.";
		return "";
	}

	private static String footer(Minecraft minecraft, String stage) {
		if ("FINAL_LORE".equals(stage))
			return "Press Enter to continue";
		if ("TUTORIAL_MISSION".equals(stage) && ShinobiTutorialClientState.getBoolean("mission_retry_pending"))
			return "Training rematch pending";
		if ("CHAKRA_JUMP".equals(stage))
			return "Release Jump, then press it again midair";
		if ("SUBSTITUTION".equals(stage))
			return "Press X while aiming at open space";
		return "";
	}

	private static void drawTutorialModal(MatrixStack ms, int x, int y, int w, int h, String title, String body,
										  String footer, int accent, int maxBodyLines) {
		// The pulsing value becomes the alpha of the inner border, so only that outline breathes
		// while the outer one stays opaque.
		int pulse = ShinobiUi.pulseAlpha(0x5c, 0xaa);
		ShinobiUi.drawGlowBorder(ms, x - 2, y - 2, w + 4, h + 4, accent, 5);
		ShinobiUi.drawGradient(ms, x, y, w, h, 0xfa050a11, 0xf40d1824);
		AbstractGui.func_238467_a_(ms, x + 2, y + 2, x + w - 2, y + 26, 0x99141f2c);
		// Masking with 0x00ffffff drops the accent's alpha so it can be replaced with fully opaque
		// or the pulse value.
		ShinobiUi.drawBorder(ms, x, y, w, h, 0xff000000 | (accent & 0x00ffffff));
		ShinobiUi.drawBorder(ms, x + 2, y + 2, w - 4, h - 4, (pulse << 24) | (accent & 0x00ffffff));
		// highlight bar sweeping across the header every 1.8 seconds
		int beamW = Math.max(42, w / 4);
		// The beam travels w - beamW - 16 units every 1800 ms. At w = 410, beamW = 102 and travel
		// is 292, so at 900 ms beamX is x + 8 + 146. The max(1, ...) keeps the span positive on
		// very narrow panels.
		int beamX = x + 8 + (int) (Math.max(1, w - beamW - 16) * (System.currentTimeMillis() % 1800L) / 1800L);
		AbstractGui.func_238467_a_(ms, beamX, y + 3, Math.min(x + w - 8, beamX + beamW), y + 5,
				0x66000000 | (accent & 0x00ffffff));
		ShinobiUi.drawCenteredFitted(ms, "TUTORIAL", x + w / 2, y + 9, w - 28, 0.68F, 0.48F, accent);
		ShinobiUi.drawCenteredFitted(ms, title, x + w / 2, y + 29, w - 32, 0.76F, 0.52F, 0xfff3e2b7);
		List<String> lines = wrap(body, w - 36, maxBodyLines);
		// Body lines start 54 below the panel top and step 13 apart. The line count is capped by
		// maxBodyLines, which is 6 for the taller final panel.
		int yy = y + 54;
		for (String line : lines) {
			ShinobiUi.drawCenteredFitted(ms, line, x + w / 2, yy, w - 36, 0.62F, 0.42F, 0xffececec);
			yy += 13;
		}
		if (footer != null && !footer.isEmpty())
			ShinobiUi.drawCenteredFitted(ms, footer, x + w / 2, y + h - 21, w - 28, 0.62F, 0.44F, 0xFFE8C100);
	}

	private static String keyName(KeyBinding binding) {
		// A missing binding falls back to the letter E.
		if (binding == null)
			return "E";
		return binding.getKey().func_237520_d_().getString().toUpperCase(Locale.ROOT);
	}

	private static String combatKeyName() {
		return InputMappings.Type.KEYSYM.func_197944_a(GLFW.GLFW_KEY_B).func_237520_d_().getString()
				.toUpperCase(Locale.ROOT);
	}

	private static String substitutionKeyName() {
		return InputMappings.Type.KEYSYM.func_197944_a(GLFW.GLFW_KEY_X).func_237520_d_().getString()
				.toUpperCase(Locale.ROOT);
	}

	/**
	 * Wraps greedily at scale 0.62. Each line takes the longest prefix that fits and breaks at its
	 * last space. Text beyond maxLines is silently dropped.
	 */
	private static List<String> wrap(String text, int maxWidth, int maxLines) {
		List<String> lines = new ArrayList<>();
		String remaining = text == null ? "" : text.trim();
		while (!remaining.isEmpty() && lines.size() < maxLines) {
			if (IceeFont.width(remaining, 0.62F) <= maxWidth) {
				lines.add(remaining);
				break;
			}
			int split = 0;
			// split records the index of the latest space before the overflowing character, so
			// substring(0, split) ends just before that space.
			for (int i = 1; i <= remaining.length(); i++) {
				if (remaining.charAt(i - 1) == ' ')
					split = i - 1;
				if (IceeFont.width(remaining.substring(0, i), 0.62F) > maxWidth) {
					// If there is no usable space, the line is hard-broken before the overflowing
					// character. max(1, ...) guarantees at least one character is consumed, so the
					// loop always advances even when a single character is wider than maxWidth.
					if (split <= 0)
						split = Math.max(1, i - 1);
					lines.add(remaining.substring(0, split).trim());
					remaining = remaining.substring(split).trim();
					break;
				}
			}
		}
		// Empty or null text still yields one blank line.
		if (lines.isEmpty())
			lines.add("");
		return lines;
	}
}
