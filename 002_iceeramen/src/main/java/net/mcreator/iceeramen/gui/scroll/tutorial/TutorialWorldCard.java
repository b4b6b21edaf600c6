package net.mcreator.iceeramen.gui.scroll.tutorial;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.List;

import net.mcreator.iceeramen.gui.scroll.ScrollCanvas;
import net.mcreator.iceeramen.gui.scroll.ScrollDraw;
import net.mcreator.iceeramen.gui.scroll.ScrollKit;
import net.mcreator.iceeramen.gui.scroll.ScrollText;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * In-world tutorial scroll card: a title with a step counter, wrapped body text, and an
 * optional row of keycaps with a footer line.
 */
@OnlyIn(Dist.CLIENT)
public final class TutorialWorldCard {

	private static final int STEP_BLUE = 0xFF2B6CA8;
	private static final int LORE_GOLD = 0xFFC9980E;

	/** The tutorial checklist, in order — the card's "Step N of M" counts over these. */
	private static final String[] STEPS = {
			"WAIT_VILLAGE", "NATURE", "PRESS_E", "HUB_TABS", "ASSIGN_FIRST_JUTSU",
			"CLOSE_HUB", "VANILLA_INVENTORY", "PRESS_B", "CHAKRA_JUMP", "SUBSTITUTION",
			"TUTORIAL_MISSION", "CLAN_ROLL", "FINAL_LORE"
	};

	private TutorialWorldCard() {
	}

	/** 1-based position of a tutorial stage in the checklist (DNA_ROLL folds into the hub-tabs step); 0 if absent. */
	static int stepOf(String stage) {
		// DNA_ROLL reuses step 4 so it adds no step, and the total stays STEPS.length (13).
		if ("DNA_ROLL".equals(stage))
			return 4;
		for (int i = 0; i < STEPS.length; i++)
			if (STEPS[i].equals(stage))
				return i + 1;
		return 0;
	}

	public static void render(MatrixStack ms, Minecraft mc, String stage, String title, String body, String footer,
			String[] keys) {
		boolean lore = "FINAL_LORE".equals(stage);
		boolean mission = "TUTORIAL_MISSION".equals(stage);
		int sw = mc.func_228018_at_().func_198107_o(), sh = mc.func_228018_at_().func_198087_p();
		RenderSystem.enableBlend();
		// Dim the screen behind the card, except during the mission stage.
		if (!mission) {
			ScrollDraw.fill(ms, 0, 0, sw, sh, 0x521E140A);
		}
		ScrollCanvas canvas = ScrollCanvas.of(mc);
		// This push must stay paired with the pop at the end, because canvas.apply changes the
		// pose for everything drawn between them.
		ms.func_227860_a_();
		canvas.apply(ms);
		int w = lore ? 420 : 360;
		// Coordinates are on the 960-wide canvas, so a 360-wide card starts at (960 - 360) / 2 =
		// 300.
		int x = (960 - w) / 2;
		// The mission card sits at the very top; the lore card sits lower.
		int y = mission ? 10 : lore ? 90 : 22;
		int accent = lore ? LORE_GOLD : STEP_BLUE;
		int tw = w - 24;
		List<String> lines = ScrollText.wrap(ScrollText.Face.BODY, body, tw);
		// keys and footer must be non-null; an empty array and "" mean no footer row.
		boolean foot = keys.length > 0 || !footer.isEmpty();
		// 29 header + 10 per body line + 18 footer row + 8 bottom pad. For example, 3 lines with a
		// footer give 29 + 30 + 18 + 8 = 85.
		int h = 29 + lines.size() * 10 + (foot ? 18 : 0) + 8;
		ScrollDraw.fill(ms, x + 4, y + 4, w, h, 0x591E0F06);
		ScrollKit.washi(ms, x, y, w, h);
		ScrollDraw.frame(ms, x, y, w, h, 2, 0xFF3A2E22);
		ScrollDraw.fill(ms, x + 2, y + 2, w - 4, 4, accent);
		int ty = y + 13;
		int step = stepOf(stage);
		String count = step > 0 ? "STEP " + step + " OF " + STEPS.length : "";
		// The counter's width plus 8 is taken off the title's fit width so the title never runs
		// under the right-aligned counter.
		int cw = count.isEmpty() ? 0 : ScrollText.width(ScrollText.Face.BODY, count) + 8;
		ScrollText.drawFit(ms, ScrollText.Face.LABEL, title, x + 12, ty, tw - cw, 0xFF2A2118);
		if (!count.isEmpty())
			ScrollText.drawRight(ms, ScrollText.Face.BODY, count, x + w - 12, ty + 2, 0xFF6E5B42);
		int by = ty + 16;
		for (String line : lines) {
			ScrollText.draw(ms, ScrollText.Face.BODY, line, x + 12, by, 0xFF4A3B2A);
			by += 10;
		}
		if (foot) {
			int fy = by + 4;
			int kx = x + 12;
			for (int i = 0; i < keys.length; i++)
				kx += ScrollKit.keycap(ms, kx, fy, keys[i]) + 4;
			if (!footer.isEmpty())
				ScrollText.drawFit(ms, ScrollText.Face.BODY, footer, kx + (keys.length > 0 ? 4 : 0), fy + 2,
						x + w - 12 - kx, darker(accent));
		}
		ms.func_227865_b_();
	}

	/** Scales each RGB channel to three quarters, with full alpha. */
	private static int darker(int argb) {
		// For example, LORE_GOLD 0xFFC9980E becomes 0xFF96720A (201→150, 152→114, 14→10). Integer
		// division rounds down.
		int r = ((argb >> 16) & 0xFF) * 3 / 4, g = ((argb >> 8) & 0xFF) * 3 / 4, b = (argb & 0xFF) * 3 / 4;
		return 0xFF000000 | (r << 16) | (g << 8) | b;
	}
}
