/*
 * Shows a PvP arena countdown card whose state is pushed in through sync and drawn each frame by a
 * handler that EventBusSubscriber registers. Between syncs the remaining time is extrapolated from
 * the wall clock at 50 ms per tick, and render turns the card off once it reaches zero. The card's
 * top is aligned with the chat panel top, converted into design coordinates.
 */
package net.mcreator.iceeramen.gui.shinobi;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.mcreator.iceeramen.client.chat.IceeramenChatGui;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.AbstractGui;
import net.minecraft.client.gui.FontRenderer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(Dist.CLIENT)
public final class PvpArenaMatchOverlay {
	public static final int CARD_Y = 4;
	public static final int CARD_H = 35;
	public static final int NEXT_TOP_CENTER_LANE_Y = 74;
	private static final int LABEL_MAX_LENGTH = 64;
	private static int remainingTicks;
	private static long lastSyncMs;
	private static String arenaName = "";
	private static String opponentName = "";
	private static boolean active;

	private PvpArenaMatchOverlay() {
	}

	/**
	 * A clear call must carry zero ticks and exactly empty labels; clearing leaves lastSyncMs
	 * untouched, since nothing reads it while inactive.
	 */
	public static void sync(int ticks, String arena, String opponent, boolean clear) {
		if (clear) {
			if (ticks != 0)
				throw new IllegalArgumentException(
						"PvP arena timer clear state must have zero ticks: " + ticks + ".");
			requireEmptyLabel("PvP arena timer clear arena name", arena);
			requireEmptyLabel("PvP arena timer clear opponent name", opponent);
			active = false;
			remainingTicks = 0;
			arenaName = "";
			opponentName = "";
			return;
		}
		// Every check runs before any field is set, so a rejected call leaves the earlier state
		// intact.
		if (ticks <= 0)
			throw new IllegalArgumentException("PvP arena timer active state requires positive ticks: " + ticks + ".");
		String checkedArena = requireLabel("PvP arena timer arena name", arena);
		String checkedOpponent = requireLabel("PvP arena timer opponent name", opponent);
		active = true;
		remainingTicks = ticks;
		arenaName = checkedArena;
		opponentName = checkedOpponent;
		lastSyncMs = System.currentTimeMillis();
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void render(RenderGameOverlayEvent.Post event) {
		if (event.getType() != RenderGameOverlayEvent.ElementType.ALL || !active)
			return;
		Minecraft mc = Minecraft.func_71410_x();
		if (mc == null || mc.field_71439_g == null)
			return;
		int displayTicks = getDisplayTicks();
		// The render thread turns the card off itself once the extrapolated time runs out, so no
		// clear sync is needed.
		if (displayTicks <= 0) {
			active = false;
			return;
		}

		MatrixStack ms = event.getMatrixStack();
		ms.func_227860_a_();
		ShinobiFixedGuiTransform transform = ShinobiFixedGuiTransform.of(mc);
		transform.apply(ms);
		renderFixed(ms, mc, transform, mc.field_71466_p, displayTicks);
		ms.func_227865_b_();
	}

	private static int getDisplayTicks() {
		if (!active)
			return 0;
		// Example: 600 ticks synced and 10 s elapsed give 200 elapsed ticks, so 400 are shown.
		long elapsedTicks = Math.max(0L, (System.currentTimeMillis() - lastSyncMs) / 50L);
		if (elapsedTicks > remainingTicks + 80L)
			return 0;
		return (int) Math.max(0L, remainingTicks - elapsedTicks);
	}

	private static void renderFixed(MatrixStack ms, Minecraft mc, ShinobiFixedGuiTransform transform,
			FontRenderer fr, int ticks) {
		// Rounding up shows a single remaining tick as 0:01, and 30 seconds or less switches the
		// border and time to the warning color.
		int seconds = (int) Math.ceil(ticks / 20.0D);
		String time = format(seconds);
		String label = "PvP Arena";
		if (!arenaName.isEmpty())
			label += " - " + arenaName;
		String opponent = opponentName.isEmpty() ? "" : "vs " + opponentName;
		int centerX = 512;
		int y = getAlignedCardY(mc, transform);
		// The width is the widest of the label, the opponent line and twice the time width, plus
		// 34 padding, but never under 150.
		int width = Math.max(150, Math.max(fr.func_78256_a(label),
				Math.max(fr.func_78256_a(opponent), fr.func_78256_a(time) * 2)) + 34);
		int x = centerX - width / 2;
		AbstractGui.func_238467_a_(ms, x, y, x + width, y + CARD_H, -670824177);
		ShinobiUi.drawBorder(ms, x, y, width, CARD_H, seconds <= 30 ? -1546240 : -13060353);
		ShinobiUi.drawString(ms, label, x + 10, y + 6, -1523456);
		ShinobiUi.drawRight(ms, time, x + width - 10, y + 6, seconds <= 30 ? -1546240
				: -793929);
		if (!opponent.isEmpty())
			ShinobiUi.drawString(ms, opponent, x + 10, y + 21, -6642774);
	}

	private static int getAlignedCardY(Minecraft mc, ShinobiFixedGuiTransform transform) {
		if (mc == null || transform == null)
			return CARD_Y;
		// The chat panel top in GUI coordinates is mapped back into design space; CARD_Y is used
		// only when an argument is null.
		int chatTopY = (int) Math
				.round(transform.designY(IceeramenChatGui.getChatPanelTopGui(mc)));
		return chatTopY;
	}

	private static String format(int seconds) {
		int safe = Math.max(0, seconds);
		return (safe / 60) + ":" + (safe % 60 < 10 ? "0" : "") + (safe % 60);
	}

	private static String requireLabel(String source, String value) {
		// Null or whitespace-only text is rejected, and the 64-character limit applies after
		// trimming.
		if (value == null || value.trim().isEmpty())
			throw new IllegalArgumentException(source + " requires text.");
		String trimmed = value.trim();
		if (trimmed.length() > LABEL_MAX_LENGTH)
			throw new IllegalArgumentException(source + " exceeds " + LABEL_MAX_LENGTH + " characters.");
		return trimmed;
	}

	private static void requireEmptyLabel(String source, String value) {
		// Requires an exact empty string; null and whitespace are both rejected.
		if (value == null)
			throw new IllegalArgumentException(source + " requires an empty string.");
		if (!value.isEmpty())
			throw new IllegalArgumentException(source + " must be empty for clear state.");
	}
}
