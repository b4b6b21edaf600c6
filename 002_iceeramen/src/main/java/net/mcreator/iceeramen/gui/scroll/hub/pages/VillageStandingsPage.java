/*
 * Renders the village hub page from the mission data held in the client state, redrawn in full on
 * every render call with no state kept between calls. The left half shows the player's own village
 * and standing, the cycle countdown and this cycle's leaderboard rows. The right half is split
 * into a fixed-height live-events card and a service-record card that fills the remaining height.
 * An event's register button sends a StartMissionC2SPacket to the hub and then asks it to refresh
 * soon.
 */
package net.mcreator.iceeramen.gui.scroll.hub.pages;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.Locale;

import net.mcreator.iceeramen.gui.scroll.ScrollDraw;
import net.mcreator.iceeramen.gui.scroll.ScrollIcons;
import net.mcreator.iceeramen.gui.scroll.ScrollKit;
import net.mcreator.iceeramen.gui.scroll.ScrollPalette;
import net.mcreator.iceeramen.gui.scroll.ScrollText;
import net.mcreator.iceeramen.gui.scroll.ScrollTheme;
import net.mcreator.iceeramen.gui.scroll.ScrollUi;
import net.mcreator.iceeramen.gui.scroll.ScrollWidgets;
import net.mcreator.iceeramen.gui.scroll.hub.HubPage;
import net.mcreator.iceeramen.gui.scroll.hub.HubSection;
import net.mcreator.iceeramen.gui.scroll.hub.ScrollHubScreen;
import net.mcreator.iceeramen.systems.progression.IceeMenuClientState;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;

/** Village standings page: this cycle's leaderboard as painted rows with a crest per village,
 *  the live events and the service record with every village. */
public final class VillageStandingsPage implements HubPage {

	/**
	 * Fixed order of the service-record grid; each name is also the key under
	 * service_record.Villages and the crest texture name.
	 */
	private static final String[] VILLAGES = {"LEAF", "SAND", "STONE", "CLOUD", "MIST", "RAIN"};

	@Override public String id() { return "village"; }
	@Override public String label() { return "Village"; }
	@Override public String tip() { return "Standings reset each cycle"; }

	/**
	 * Lowercases the name into a texture path, e.g. "LEAF" gives ".../village_icons/leaf.png";
	 * null or empty gives null so callers skip the crest.
	 */
	private static String icon(String village) {
		return village == null || village.isEmpty() ? null
				: "iceeramen:textures/gui/village_icons/" + village.toLowerCase(Locale.ROOT) + ".png";
	}

	/**
	 * Capitalises only the first letter, e.g. "CLOUD" gives "Cloud"; empty stays empty, and null
	 * throws because isEmpty is called on it.
	 */
	private static String title(String village) {
		return village.isEmpty() ? "" : village.substring(0, 1).toUpperCase(Locale.ROOT) + village.substring(1).toLowerCase(Locale.ROOT);
	}

	/**
	 * Splits the width with a 10px gap, e.g. w = 400 gives lw = 195, the right column at x + 205
	 * and rw = 195.
	 */
	@Override
	public void render(ScrollUi ui, ScrollHubScreen hub, int x, int y, int w, int h) {
		MatrixStack ms = ui.ms;
		CompoundNBT data = IceeMenuClientState.getMissions();
		String mine = data.func_74779_i("player_village");
		int lw = (w - 10) / 2;
		ScrollKit.washi(ms, x, y, lw, h);
		ScrollDraw.frame(ms, x, y, lw, h, 2, -12964318);
		if (icon(mine) != null) ScrollIcons.draw(ms, ui.canvas, icon(mine), x + 10, y + 10, 32);
		ScrollText.draw(ms, ScrollText.Face.LABEL, mine.isEmpty() ? "No village" : title(mine) + " service", x + 50, y + 11, -14016232);
		ScrollText.draw(ms, ScrollText.Face.BODY, "STANDING " + data.func_74762_e("standing") + " · "
				+ (data.func_74779_i("standing_tier").isEmpty() ? "Newcomer" : data.func_74779_i("standing_tier")).toUpperCase(Locale.ROOT), x + 50, y + 27, HubSection.MISSIONS.accent);
		// Clamped at zero so a cycle that has passed reads "0h 0m"; e.g. 5,400,000 ms left gives
		// "1h 30m".
		long remaining = Math.max(0, data.func_74763_f("cycle_end") - System.currentTimeMillis());
		// A cycle_end of zero or less is treated as no running cycle.
		ScrollText.draw(ms, ScrollText.Face.BODY, data.func_74763_f("cycle_end") <= 0 ? "No village cycle is running."
				: "Cycle ends in " + remaining / 3600000 + "h " + (remaining / 60000) % 60 + "m", x + 10, y + 50, -11912406);
		ScrollKit.rule(ms, x + 10, y + 64, lw - 20);
		ScrollText.draw(ms, ScrollText.Face.BODY, "THIS CYCLE", x + 10, y + 70, -9544894);
		// LEADERBOARD - one row per village: place, crest, name, score and completions
		ListNBT rows = data.func_74775_l("leaderboard").func_150295_c("rows", 10);
		// Rows start 84px below the top and step 24px each.
		int ry = y + 84;
		for (int i = 0; i < rows.size(); i++) {
			CompoundNBT row = rows.func_150305_b(i);
			// The player's own village is matched case-insensitively and gets a highlight band and
			// darker text.
			String v = row.func_74779_i("village"); boolean me = v.equalsIgnoreCase(mine);
			if (me) ScrollDraw.fill(ms, x + 6, ry - 3, lw - 12, 22, ScrollPalette.withAlpha(HubSection.MISSIONS.light, ScrollTheme.pick(0xB0, 0x40)));
			ScrollText.draw(ms, ScrollText.Face.LABEL, String.valueOf(row.func_74762_e("place")), x + 12, ry + 1, me ? -14016232 : -11912406);
			if (icon(v) != null) ScrollIcons.draw(ms, ui.canvas, icon(v), x + 28, ry - 1, 16);
			ScrollText.draw(ms, ScrollText.Face.BODY, title(v), x + 50, ry + 3, me ? -14016232 : -11912406);
			ScrollText.drawRight(ms, ScrollText.Face.BODY, row.func_74763_f("score") + " PTS · " + row.func_74762_e("completions") + " MISSIONS", x + lw - 12, ry + 3, -9544894);
			ry += 24;
		}
		// With no rows, ry is still y + 84, so the message sits where the first row would.
		if (rows.isEmpty()) ScrollText.draw(ms, ScrollText.Face.BODY, "No standings this cycle yet.", x + 10, ry, -9544894);

		int rx = x + lw + 10, rw = w - lw - 10;
		// LIVE EVENTS - top right
		int eh = 150;
		ScrollKit.card(ms, rx, y, rw, eh);
		ScrollText.draw(ms, ScrollText.Face.LABEL, "Live events", rx + 10, y + 8, -14016232);
		ListNBT events = data.func_74775_l("events").func_150295_c("rows", 10);
		if (events.isEmpty()) ScrollText.drawWrapped(ms, ScrollText.Face.BODY, "No event is scheduled. Server staff open live events as the village lore advances.", rx + 10, y + 26, rw - 20, 10, 4, -9544894);
		int ey = y + 26;
		for (int i = 0; i < events.size() && ey + 52 <= y + eh; i++, ey += 58) {
			CompoundNBT ev = events.func_150305_b(i);
			// Only the exact state REGISTRATION makes an event open for sign-up.
			String id = ev.func_74779_i("id"); boolean open = "REGISTRATION".equals(ev.func_74779_i("state"));
			ScrollKit.well(ms, rx + 8, ey, rw - 16, 52);
			int bw = 82;
			// The widget id is built from the event id, and the click is acted on only when the
			// event is open; closed events show their state with underscores as spaces.
			if (ScrollWidgets.button(ui, "vs.reg." + id, rx + rw - 16 - bw, ey + 15, bw, 20, HubSection.MISSIONS.buttonStyle(),
					open ? "REGISTER" : ev.func_74779_i("state").replace('_', ' '), (open ? 0 : 2) | 8) && open) {
				hub.send(new IceeMenuNetwork.StartMissionC2SPacket(id));
				// The refresh is requested so the registration count and state come back updated.
				hub.refreshSoon();
			}
			ScrollText.drawFit(ms, ScrollText.Face.LABEL, ev.func_74779_i("title"), rx + 16, ey + 9, rw - 40 - bw, -14016232);
			ScrollText.draw(ms, ScrollText.Face.BODY, ev.func_74779_i("state").replace('_', ' ') + " · " + ev.func_74762_e("registrations") + " REGISTERED", rx + 16, ey + 30, -9544894);
		}
		// SERVICE RECORD - bottom right, crest + standing and completions per village
		int sy = y + eh + 10, sh = y + h - sy;
		ScrollKit.card(ms, rx, sy, rw, sh);
		ScrollText.draw(ms, ScrollText.Face.LABEL, "Service record", rx + 10, sy + 8, -14016232);
		ScrollText.drawRight(ms, ScrollText.Face.BODY, "WITH EVERY VILLAGE", rx + rw - 10, sy + 10, -9544894);
		CompoundNBT rec = data.func_74775_l("service_record").func_74775_l("Villages");
		// Two columns of 36px rows; e.g. vi = 3 lands in column 1, row 1, at cx = rx + 10 + cw and
		// cy = sy + 26 + 36.
		int cols = 2, cw = (rw - 20) / cols;
		for (int vi = 0; vi < VILLAGES.length; vi++) {
			String v = VILLAGES[vi];
			CompoundNBT row = rec.func_74775_l(v);
			int cx = rx + 10 + (vi % cols) * cw, cy = sy + 26 + (vi / cols) * 36;
			boolean me = v.equalsIgnoreCase(mine);
			ScrollIcons.draw(ms, ui.canvas, icon(v), cx, cy, 22);
			ScrollText.draw(ms, ScrollText.Face.BODY, title(v), cx + 28, cy + 1, me ? HubSection.MISSIONS.accent : -14016232);
			// The record uses the capitalised keys Standing and Completed, unlike the lowercase
			// leaderboard keys.
			ScrollText.draw(ms, ScrollText.Face.BODY, "STANDING " + row.func_74762_e("Standing") + " · DONE " + row.func_74762_e("Completed"), cx + 28, cy + 12, -9544894);
		}
	}
}
