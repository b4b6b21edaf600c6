package net.mcreator.iceeramen.gui.scroll.dungeon;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.Locale;

import net.mcreator.iceeramen.client.dungeon.DungeonClientState;
import net.mcreator.iceeramen.gui.scroll.ScrollDraw;
import net.mcreator.iceeramen.gui.scroll.ScrollPalette;
import net.mcreator.iceeramen.gui.scroll.ScrollText;
import net.mcreator.iceeramen.gui.scroll.ScrollTheme;
import net.mcreator.iceeramen.gui.scroll.hud.ScrollHud;
import net.minecraft.nbt.CompoundNBT;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The dungeon room HUD card: the big number is the count of enemies left,
 * and it pulses when it drops. Drawn as a paper card with a wave accent.
 */
@OnlyIn(Dist.CLIENT)
public final class DungeonWaveHud {
	public static final int HEIGHT = 60;
	private static final int PAD = 12;
	/** Scale of the card's text lines. */
	private static final float TEXT_SCALE = 1.2F;
	/** Width kept free for the number beside the text lines. */
	private static final int NUMBER_W = 70;

	/** Animation model: tracks kills for the pulse and fades out the room-clear card. */
	public static final class Model {
		public static final long CLEAR_SHOW_MS = 4000L;
		public static final long CLEAR_FADE_MS = 1000L;
		public static final long PULSE_MS = 450L;

		private String room = "";
		/**
		 * -1 means no room is anchored yet.
		 */
		private int lastCount = -1;
		/**
		 * Half of MIN_VALUE lets now - pulseAt stay free of overflow. Before any kill that age is
		 * huge, so pulse() returns 0.
		 */
		private long pulseAt = Long.MIN_VALUE / 2;
		private String clearedRoom = "";
		private long clearedAt;

		public boolean visible;
		public float alpha;

		public void update(boolean inRun, DungeonView.Encounter e, long now) {
			// Hidden by default on every call. Only the branches below turn the card on.
			visible = false;
			alpha = 0F;
			// Leaving the run drops all tracking, so the next run starts fresh.
			if (!inRun) {
				room = "";
				clearedRoom = "";
				lastCount = -1;
				return;
			}
			if (e == null || !e.active()) return;
			if (e.cleared()) {
				// This runs once per cleared room. The final pulse fires only when that room was
				// being tracked with enemies still left. A room that is already clear on arrival
				// does not pulse.
				if (!clearedRoom.equals(e.roomName)) {
					clearedRoom = e.roomName;
					clearedAt = now;
					if (room.equals(e.roomName) && lastCount > 0) pulseAt = now;
					lastCount = 0;
				}
				long age = now - clearedAt;
				// Shown for 5000 ms in total. At age 4500 the alpha is 0.5.
				if (age >= CLEAR_SHOW_MS + CLEAR_FADE_MS) return;
				visible = true;
				alpha = age <= CLEAR_SHOW_MS ? 1F
						: 1F - (age - CLEAR_SHOW_MS) / (float) CLEAR_FADE_MS;
				return;
			}
			if (!room.equals(e.roomName)) {
				// A fresh room: re-anchor the count without pulsing.
				room = e.roomName;
				lastCount = e.enemiesLeft;
			} else if (e.enemiesLeft < lastCount) {
				pulseAt = now; // a kill: pulse the number
			}
			lastCount = e.enemiesLeft;
			visible = true;
			alpha = 1F;
		}

		/** 1 at the kill, decaying to 0: drives the scale bump and the stroke under the number. */
		public float pulse(long now) {
			long age = now - pulseAt;
			if (age < 0 || age >= PULSE_MS) return 0F;
			float t = 1F - age / (float) PULSE_MS;
			// Quadratic ease-out: at 225 ms t is 0.5, so the pulse is 0.25.
			return t * t;
		}
	}

	private static final Model MODEL = new Model();
	private static DungeonView.Encounter current = new DungeonView.Encounter();
	private static int seenRevision = -1;
	private static long receivedAt;
	private static boolean inRun;

	private DungeonWaveHud() {}

	/** @return false when nothing should be drawn. */
	public static boolean visible(long now) {
		int revision = DungeonClientState.revision();
		// Parses only on a new revision. The empty party tag and zero elapsed time are enough,
		// since only the encounter is read.
		if (revision != seenRevision) {
			seenRevision = revision;
			receivedAt = now;
			CompoundNBT state = DungeonClientState.state();
			DungeonView view = DungeonView.parse(state,
					new CompoundNBT(), 0L);
			current = view.inRun ? view.encounter : new DungeonView.Encounter();
			inRun = view.inRun;
		}
		MODEL.update(inRun, current, now);
		return MODEL.visible;
	}

	/** Draws at row y; `now` in local ms drives the pulse and the hint countdown. */
	public static int render(MatrixStack ms, int x, int y, int w, long now) {
		// The hint is aged from when this revision was first seen.
		return draw(ms, x, y, w, current, MODEL.alpha, MODEL.pulse(now), now - receivedAt);
	}

	/** The card itself, drawn from its inputs only; returns its height. */
	static int draw(MatrixStack ms, int x, int y, int w, DungeonView.Encounter e,
			float alpha, float pulse, long sinceSnapshotMs) {
		boolean clear = e.cleared();
		boolean boss = "boss".equals(e.kind);
		int accent = clear ? 0xFF3E7B4A
				: boss ? 0xFFA82E24 : 0xFFB5481C;
		ScrollHud.card(ms, x, y, w, HEIGHT, accent, alpha);
		// The height stays the same even when faded, so the layout below does not shift.
		if (alpha < 0.06F) return HEIGHT; // nearly invisible: card only

		int textW = w - PAD * 2;
		String head = clear ? "ROOM CLEAR" : e.waveText().toUpperCase(Locale.ROOT);
		text(ms, ScrollText.Face.BODY, head, x + PAD, y + 7,
				fade(ScrollHud.deep(accent), alpha));
		textRight(ms, ScrollText.Face.BODY,
				clear ? "SEAL OPEN" : "ENEMIES LEFT", x + w - PAD, y + 7,
				fade(0xFF6E5B42, alpha));
		// Text gets the width left after the number, in unscaled units. For w=200: 176-70=106,
		// which is 88 units.
		text(ms, ScrollText.Face.LABEL,
				ScrollText.fitQuiet(ScrollText.Face.LABEL, e.roomName, units(textW - NUMBER_W)),
				x + PAD, y + 20, fade(0xFF2A2118, alpha));
		// The hint's {s} placeholder counts down on the local clock since the snapshot.
		String hint = e.hintText(sinceSnapshotMs);
		text(ms, ScrollText.Face.BODY,
				ScrollText.fitQuiet(ScrollText.Face.BODY, hint, units(textW - NUMBER_W)),
				x + PAD, y + 37, fade(clear ? 0xFF3E7B4A
						: "trigger".equals(e.phase) ? 0xFF9C7420
						: 0xFF4A3B2A, alpha));

		// The number: centered on its own width at the right edge, scaled around
		// its center so the pulse grows it in place.
		String count = Integer.toString(clear ? 0 : e.enemiesLeft);
		int numW = ScrollText.width(ScrollText.Face.TITLE, count);
		int right = x + w - PAD;
		int top = y + 20;
		// Grows to 1.3x at the moment of the kill.
		float scale = 1.0F + 0.3F * pulse;
		int color = clear ? 0xFF3E7B4A
				: pulse > 0.05F ? 0xFFA82E24 : 0xFF2A2118;
		if (pulse > 0.05F) { // a stroke that widens under the number
			// numW 20 at pulse 0.5 gives a 13 px stroke, centred under the number.
			int tickW = Math.round((numW + 6) * pulse);
			ScrollDraw.fill(ms, right - numW / 2 - tickW / 2, top + 24, tickW, 2,
					fade(ScrollTheme.line(0xFFA82E24), alpha));
		}
		// Each push must pair with the pop below, or the transform leaks into later draws.
		ms.func_227860_a_();
		ms.func_227861_a_(right - numW / 2.0F, top + 10.0F, 0);
		ms.func_227862_a_(scale, scale, 1F);
		ScrollText.draw(ms, ScrollText.Face.TITLE, count, -Math.round(numW / 2.0F), -10, fade(color, alpha));
		ms.func_227865_b_();

		// Wave pips along the bottom; none once the room is clear.
		if (e.waveCount > 1 || clear) {
			int n = clear ? 0 : e.waveCount;
			int px = x + PAD;
			int py = y + HEIGHT - 9;
			for (int i = 0; i < n; i++) {
				// Waves are 1-based. Earlier pips take the accent. The current pip is darker gold
				// during "fight" and pale gold otherwise.
				int fill = i < e.wave - 1 ? accent
						: i == e.wave - 1
								? ("fight".equals(e.phase) ? 0xFFD4A83A : 0xFFF2D27A)
								: ScrollPalette.PAPER_TRACK;
				ScrollDraw.fill(ms, px, py, 16, 4, fade(fill, alpha));
				ScrollDraw.frame(ms, px - 1, py - 1, 18, 6, 1,
						fade(ScrollTheme.line(0xFF3A2E22), alpha * 0.6F));
				// A 16 px pip plus a 5 px gap.
				px += 21;
			}
		}
		return HEIGHT;
	}

	/** Converts a card width into text units at TEXT_SCALE. */
	private static int units(int cardUnits) {
		// Flooring keeps the scaled text inside the card width.
		return (int) Math.floor(cardUnits / TEXT_SCALE);
	}

	/** Draws text at TEXT_SCALE; null or empty text draws nothing. */
	private static void text(MatrixStack ms, ScrollText.Face face, String text, int x, int y, int color) {
		if (text == null || text.isEmpty()) return;
		ms.func_227860_a_();
		ms.func_227861_a_(x, y, 0);
		ms.func_227862_a_(TEXT_SCALE, TEXT_SCALE, 1F);
		ScrollText.draw(ms, face, text, 0, 0, color);
		ms.func_227865_b_();
	}

	/** Right-aligns the scaled text at rightX. */
	private static void textRight(MatrixStack ms, ScrollText.Face face, String text, int rightX, int y, int color) {
		text(ms, face, text, rightX - Math.round(ScrollText.width(face, text) * TEXT_SCALE), y, color);
	}

	/** Fades via the alpha byte only, clamped to 8..253. */
	static int fade(int argb, float alpha) {
		// Near-full alpha returns the colour unchanged, including an alpha byte outside 8..253.
		if (alpha >= 0.999F) return argb;
		// Scales the existing alpha: 0xFF at 0.5 gives 128.
		int a = Math.max(8, Math.min(253, Math.round((argb >>> 24) * alpha)));
		return (a << 24) | (argb & 0xFFFFFF);
	}
}
