/*
 * Shows a match countdown card on the HUD from snapshots passed to sync and redrawn on every
 * full-overlay render event. sync validates each snapshot and stores the remaining ticks, the
 * labels and the wall-clock time of the sync in static fields. render reads those fields and
 * derives the ticks left from the time since the last sync, counting 50 ms per tick. When the
 * count reaches zero it turns the overlay off. The card is drawn in fixed design coordinates
 * through ShinobiFixedGuiTransform, and its top edge is aligned with the chat panel.
 */
package net.mcreator.iceeramen.gui.shinobi;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.mcreator.iceeramen.client.chat.IceeramenChatGui;
import net.minecraft.client.Minecraft;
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

	/**
	 * Fallback top edge, used only when getAlignedCardY has no client or no transform.
	 */
	public static final int CARD_Y = 4;
	public static final int CARD_H = 35;
	public static final int NEXT_TOP_CENTER_LANE_Y = 74;
	/**
	 * Applied after trimming, so surrounding whitespace does not count toward the limit.
	 */
	private static final int LABEL_MAX_LENGTH = 64;

	private static int remainingTicks;
	/**
	 * Set only by an active sync; a clear leaves it unchanged, because getDisplayTicks reads it
	 * only while active.
	 */
	private static long lastSyncMs;
	private static String arenaName = "";
	private static String opponentName = "";
	private static boolean active;

	private PvpArenaMatchOverlay() {
	}

	// A clear snapshot must carry zero ticks and empty labels; an active snapshot needs positive
	// ticks and both labels.
	public static void sync(int ticks, String arena, String opponent, boolean clear) {
		// A clear snapshot resets all state. Every check runs before any field is written, so a
		// rejected call leaves the previous state intact.
		if (clear) {
			if (ticks != 0)
				throw new IllegalArgumentException("PvP arena timer clear state must have zero ticks: " + ticks + ".");
			requireEmptyLabel("PvP arena timer clear arena name", arena);
			requireEmptyLabel("PvP arena timer clear opponent name", opponent);
			active = false;
			remainingTicks = 0;
			arenaName = "";
			opponentName = "";
			return;
		}
		// Active snapshots are also fully validated before assignment, so a bad tick count or
		// label throws without touching the current card.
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
		// Draws once per frame on the ALL post-pass at LOWEST priority, and only while a match is
		// active.
		if (event.getType() != RenderGameOverlayEvent.ElementType.ALL || !active)
			return;
		Minecraft minecraft = Minecraft.func_71410_x();
		if (minecraft == null || minecraft.field_71439_g == null)
			return;
		int displayTicks = getDisplayTicks();
		// Lets the card expire locally when no further sync arrives, without needing a clear
		// snapshot.
		if (displayTicks <= 0) {
			active = false;
			return;
		}
		MatrixStack ms = event.getMatrixStack();
		// The push/pop pair keeps the fixed-GUI transform from leaking into later overlay
		// handlers.
		ms.func_227860_a_();
		ShinobiFixedGuiTransform transform = ShinobiFixedGuiTransform.of(minecraft);
		transform.apply(ms);
		renderFixed(ms, minecraft, transform, minecraft.field_71466_p, displayTicks);
		ms.func_227865_b_();
	}

	private static int getDisplayTicks() {
		if (!active)
			return 0;
		// Converts wall-clock time to 20-per-second ticks and clamps negative gaps to zero. For
		// example, 600 ticks synced 1000 ms ago gives 20 elapsed ticks, so 580 are shown.
		long elapsedTicks = Math.max(0L, (System.currentTimeMillis() - lastSyncMs) / 50L);
		if (elapsedTicks > remainingTicks + 80L)
			return 0;
		// Once elapsed time passes the synced count, the result is 0 from either return, and
		// render then deactivates the card.
		return (int) Math.max(0L, remainingTicks - elapsedTicks);
	}

	private static void renderFixed(MatrixStack ms, Minecraft minecraft, ShinobiFixedGuiTransform transform,
			FontRenderer font, int ticks) {
		// Rounds up, so a single remaining tick still shows 0:01. For example, 580 ticks gives 29
		// seconds, which is inside the 30-second warning range.
		int seconds = (int) Math.ceil(ticks / 20.0D);
		String time = format(seconds), label = "PvP Arena";
		if (!arenaName.isEmpty()) {
			label += " - " + arenaName;
		}
		String opponent = opponentName.isEmpty() ? "" : "vs " + opponentName;
		// Horizontal centre of the card in the transform's design coordinates.
		int centerX = 512;
		int y = getAlignedCardY(minecraft, transform);
		// The width is at least 150. Otherwise it fits the widest of the label, the opponent line
		// and twice the time width, plus 34 units of padding.
		int width = Math.max(150, Math.max(font.func_78256_a(label), Math.max(font.func_78256_a(opponent), font.func_78256_a(time) * 2)) + 34);
		int x = centerX - width / 2;
		// At 30 seconds or less, both the card sprite and the time colour switch to the warning
		// style.
		String sprite = seconds <= 30 ? "pvp_match_status/timer_card_warning.png" : "pvp_match_status/timer_card.png";
		ShinobiUi.drawNineSliceSprite(ms, sprite, x, y, width, CARD_H, 150, 35, 4);
		ShinobiUi.drawString(ms, label, x + 10, y + 6, 0xFFE8C100);
		ShinobiUi.drawRight(ms, time, x + width - 10, y + 6, seconds <= 30 ? 0xFFE86800 : 0xFFF3E2B7);
		if (!opponent.isEmpty()) {
			ShinobiUi.drawString(ms, opponent, x + 10, y + 21, 0xFF9AA3AA);
		}
	}

	// Aligns the card with the top of the chat panel, converted into fixed design space.
	private static int getAlignedCardY(Minecraft minecraft, ShinobiFixedGuiTransform transform) {
		if (minecraft == null || transform == null)
			return CARD_Y;
		// Converts the chat panel's GUI y into design space and rounds it to whole units.
		return (int) Math.round(transform.designY(IceeramenChatGui.getChatPanelTopGui(minecraft)));
	}

	private static String format(int seconds) {
		int safe = Math.max(0, seconds);
		// Pads the seconds to two digits. For example, 125 gives "2:05", and negative input shows
		// 0:00.
		return (safe / 60) + ":" + ((safe % 60) < 10 ? "0" : "") + (safe % 60);
	}

	private static String requireLabel(String source, String value) {
		// Rejects null and whitespace-only text. A 64-character name with padding spaces around it
		// passes, because the trimmed text is what gets checked.
		if (value == null || value.trim().isEmpty())
			throw new IllegalArgumentException(source + " requires text.");
		String trimmed = value.trim();
		if (trimmed.length() > LABEL_MAX_LENGTH)
			throw new IllegalArgumentException(source + " exceeds " + LABEL_MAX_LENGTH + " characters.");
		return trimmed;
	}

	private static void requireEmptyLabel(String source, String value) {
		// A clear snapshot needs exactly the empty string; null or whitespace is rejected.
		if (value == null)
			throw new IllegalArgumentException(source + " requires an empty string.");
		if (!value.isEmpty())
			throw new IllegalArgumentException(source + " must be empty for clear state.");
	}
}
