/*
 * Draws an in-game tutorial card on the HUD for the current stage of the client-side shinobi
 * tutorial, and turns a key press in the final stage into an acknowledgement packet to the server.
 * The render handler first checks that the tutorial is active and that no screen other than chat
 * is open. It then builds a title, body, footer and key list from the stage string and hands them
 * to TutorialWorldCard.render. Both handlers read the shared ShinobiTutorialClientState. The
 * warp_village value in that state decides whether the last stage ends by typing a /warp command
 * or by pressing Enter or Space.
 */
package net.mcreator.iceeramen.gui.shinobi;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.Locale;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.gui.scroll.tutorial.TutorialWorldCard;
import net.mcreator.iceeramen.systems.progression.ShinobiTutorialClientState;
import net.mcreator.iceeramen.systems.progression.ShinobiTutorialNetwork;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screen.ChatScreen;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.client.util.InputMappings;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(value = Dist.CLIENT, modid = "iceeramen")
public final class ShinobiTutorialOverlay {
	private ShinobiTutorialOverlay() {}

	@SubscribeEvent
	public static void render(RenderGameOverlayEvent.Post event) {
		// The Post event with type ALL fires once per frame after the whole HUD, so the card is
		// drawn once and on top of it; every other element type returns here.
		if (event.getType() != RenderGameOverlayEvent.ElementType.ALL || !ShinobiTutorialClientState.isActive())
			return;
		Minecraft minecraft = Minecraft.func_71410_x();
		// Without a client instance or its field_71439_g there is nothing to draw the card for.
		if (minecraft == null || minecraft.field_71439_g == null)
			return;
		// Chat may stay open so the prompt stays readable while the player types a /warp command;
		// any other open screen hides the card.
		if (minecraft.field_71462_r != null && !(minecraft.field_71462_r instanceof ChatScreen))
			return;
		String stage = ShinobiTutorialClientState.getStage();
		// These stages are shown inside the hub screen instead of the overlay
		if ("HUB_TABS".equals(stage) || "DNA_ROLL".equals(stage) || "ASSIGN_FIRST_JUTSU".equals(stage)
				|| "CLOSE_HUB".equals(stage))
			return;
		renderPrompt(event.getMatrixStack(), minecraft, stage);
	}

	@SubscribeEvent
	public static void onKeyInput(InputEvent.KeyInputEvent event) {
		// Only key presses count, not repeats or releases, and only during FINAL_LORE with no
		// screen or chat open.
		if (event.getAction() != GLFW.GLFW_PRESS || !ShinobiTutorialClientState.isStage("FINAL_LORE")
				|| Minecraft.func_71410_x().field_71462_r != null)
			return;
		// Enter, keypad Enter and Space all acknowledge. When a warp village is set, no packet is
		// sent, because that stage ends through the /warp command instead, as the footer says.
		if (event.getKey() == GLFW.GLFW_KEY_ENTER || event.getKey() == GLFW.GLFW_KEY_KP_ENTER
				|| event.getKey() == GLFW.GLFW_KEY_SPACE) {
			if (warpVillage().isEmpty())
				IceeramenMod.PACKET_HANDLER
						.sendToServer(new ShinobiTutorialNetwork.TutorialActionC2SPacket("final_ack", ""));
		}
	}

	private static void renderPrompt(MatrixStack ms, Minecraft minecraft, String stage) {
		TutorialWorldCard.render(ms, minecraft, stage, title(stage), body(minecraft, stage), footer(minecraft, stage),
				keys(minecraft, stage));
	}

	/**
	 * Returns the labels the card shows as keys; an empty array means none are shown. For
	 * CHAKRA_JUMP with a jump binding named SPACE, the result is {"SPACE", "SPACE"}, one entry per
	 * press of the double jump. FINAL_LORE shows ENTER only when no warp village is set, which is
	 * the same condition onKeyInput checks.
	 */
	private static String[] keys(Minecraft minecraft, String stage) {
		if ("PRESS_E".equals(stage))
			return new String[] {keyName(minecraft.field_71474_y.field_151445_Q)};
		if ("VANILLA_INVENTORY".equals(stage))
			return new String[] {keyName(minecraft.field_71474_y.field_228046_af_), keyName(minecraft.field_71474_y.field_151445_Q)};
		if ("PRESS_B".equals(stage))
			return new String[] {combatKeyName()};
		if ("CHAKRA_JUMP".equals(stage)) {
			String jump = keyName(minecraft.field_71474_y.field_74314_A);
			return new String[] {jump, jump};
		}
		if ("SUBSTITUTION".equals(stage))
			return new String[] {substitutionKeyName()};
		if ("FINAL_LORE".equals(stage))
			return warpVillage().isEmpty() ? new String[] {"ENTER"} : new String[0];
		return new String[0];
	}

	/**
	 * Unknown stages fall back to the generic title "Tutorial". FINAL_LORE picks one of two titles
	 * from the single-player promo flag.
	 */
	private static String title(String stage) {
		if ("WAIT_VILLAGE".equals(stage))
			return "Village Assignment";
		if ("PRESS_E".equals(stage))
			return "Open Shinobi Hub";
		if ("VANILLA_INVENTORY".equals(stage))
			return "Vanilla Inventory";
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
			return finalLoreTitle(ShinobiTutorialClientState.usesSinglePlayerFinalPromo());
		return "Tutorial";
	}

	/**
	 * Unknown stages give an empty body. Key names in the text come from the player's current
	 * bindings, so a rebound key shows up here. The combat and substitution keys are read from
	 * fixed key codes instead.
	 */
	private static String body(Minecraft minecraft, String stage) {
		if ("WAIT_VILLAGE".equals(stage))
			return "Choose your village to begin your shinobi path.";
		if ("PRESS_E".equals(stage))
			return "Press " + keyName(minecraft.field_71474_y.field_151445_Q) + " to open your Shinobi Hub.";
		if ("VANILLA_INVENTORY".equals(stage))
			return "Hold " + keyName(minecraft.field_71474_y.field_228046_af_) + " and press "
					+ keyName(minecraft.field_71474_y.field_151445_Q)
					+ " to open your normal Minecraft inventory and crafting grid. "
					+ keyName(minecraft.field_71474_y.field_151445_Q) + " on its own opens the Shinobi Hub.";
		if ("PRESS_B".equals(stage))
			return "Press " + combatKeyName()
					+ " to enable combat mode. Your number keys will use combat slots while it is active.";
		if ("CHAKRA_JUMP".equals(stage))
			return "Jump, release " + keyName(minecraft.field_71474_y.field_74314_A)
					+ " in midair, then press it again to Chakra Jump. It spends 15 chakra, follows your movement keys, and rises higher when you look up.";
		if ("SUBSTITUTION".equals(stage))
			return "Look toward clear space and press " + substitutionKeyName()
					+ " to use Substitution Jutsu. It teleports you away and leaves a log behind.";
		if ("TUTORIAL_MISSION".equals(stage)) {
			// A pending retry replaces the normal mission text. The second flag only chooses
			// whether the player must first go back to the tutorial area.
			if (ShinobiTutorialClientState.getBoolean("mission_retry_pending")) {
				return ShinobiTutorialClientState.getBoolean("mission_retry_requires_village")
						? "You fell during training. Return to the tutorial area and the sparring shinobi will respawn when there is safe space nearby."
						: "You fell during training. The sparring shinobi will respawn as soon as there is safe space nearby.";
			}
			return "Defeat the tutorial sparring shinobi. Missions in the world scale to your level and reward progression.";
		}
		if ("CLAN_ROLL".equals(stage))
			return "Your clan is being assigned. This tutorial roll can only happen once.";
		if ("FINAL_LORE".equals(stage))
			return finalLoreBody(ShinobiTutorialClientState.usesSinglePlayerFinalPromo());
		return "";
	}

	static String finalLoreTitle(boolean singlePlayerPromo) {
		return singlePlayerPromo ? "Join IceeRamen Online" : "IceeRamen Evolution";
	}

	static String finalLoreBody(boolean singlePlayerPromo) {
		if (singlePlayerPromo) {
			return "We host a server using this mod with thousands of players, player Kages, active villages, and live events. Join us at chat.example/ninjaserver.";
		}
		// With the promo off, the text depends on the warp village. For example, a value of "leaf"
		// yields "type /warp leaf now ...", while an empty value yields the generic /warp
		// [villagename] hint.
		String village = warpVillage();
		if (!village.isEmpty()) {
			return "VILLAGE TRAVEL: type /warp " + village
					+ " now to travel to your village and finish the tutorial. You can use it any time to return home. You can also press M to open the map, then right-click any village to teleport to a random nearby location.";
		}
		return "VILLAGE TRAVEL: use /warp [villagename] any time to return to your village. You can also press M to open the map, then right-click any village to teleport to a random nearby location.";
	}

	static String warpVillage() {
		// A null result becomes the empty string, which every caller here treats as no village
		// assigned.
		String village = ShinobiTutorialClientState.getSnapshotCopy().func_74779_i("warp_village");
		return village == null ? "" : village;
	}

	/**
	 * The footer follows the order of the checks: FINAL_LORE first, then a pending mission retry,
	 * then fixed hints. Every other stage gets an empty footer.
	 */
	private static String footer(Minecraft minecraft, String stage) {
		if ("FINAL_LORE".equals(stage)) {
			String village = warpVillage();
			return village.isEmpty() ? "Press Enter to continue" : "Type /warp " + village + " to finish";
		}
		if ("TUTORIAL_MISSION".equals(stage) && ShinobiTutorialClientState.getBoolean("mission_retry_pending"))
			return "Training rematch pending";
		if ("CHAKRA_JUMP".equals(stage))
			return "Release Jump, then press it again midair";
		if ("VANILLA_INVENTORY".equals(stage))
			return "Crouch + " + keyName(minecraft.field_71474_y.field_151445_Q) + " any time for your items";
		if ("SUBSTITUTION".equals(stage))
			return "Press X while aiming at open space";
		return "";
	}

	/**
	 * A null binding falls back to the label "E". Otherwise the bound key's display text is
	 * upper-cased with Locale.ROOT, so the label does not change with the system language, as it
	 * could under a Turkish locale.
	 */
	private static String keyName(KeyBinding binding) {
		if (binding == null)
			return "E";
		return binding.getKey().func_237520_d_().getString().toUpperCase(Locale.ROOT);
	}

	private static String combatKeyName() {
		// Always uses the physical B key and ignores any rebinding; InputMappings supplies the
		// displayed label for that key code.
		InputMappings.Input input = InputMappings.Type.KEYSYM.func_197944_a(GLFW.GLFW_KEY_B);
		return input.func_237520_d_().getString().toUpperCase(Locale.ROOT);
	}

	private static String substitutionKeyName() {
		// Like combatKeyName, but for the fixed X key used by the substitution prompt.
		InputMappings.Input input = InputMappings.Type.KEYSYM.func_197944_a(GLFW.GLFW_KEY_X);
		return input.func_237520_d_().getString().toUpperCase(Locale.ROOT);
	}
}
