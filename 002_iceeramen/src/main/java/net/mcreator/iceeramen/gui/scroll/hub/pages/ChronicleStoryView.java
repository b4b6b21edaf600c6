/*
 * Draws the client-side Story tab and the Open Stories tab of the scroll hub from a synced story
 * compound, and turns clicks into story actions sent through ChronicleNetwork. render lays out
 * four zones: the live mission, orders or idle summary; the next saga beat; village records; and
 * on the right the selected entry's card above the ledger. renderOffers lists open stories in
 * foldable category groups beside the same card. Each frame re-reads the snapshot, so an instance
 * keeps only UI state between frames: the selected pick key, the selected offer, folded
 * categories, and pending difficulty picks shown until the server agrees or PICK_PENDING_MS runs
 * out. Starting or stopping a story goes through a ScrollModal confirmation, then asks the hub to
 * refresh soon.
 */
package net.mcreator.iceeramen.gui.scroll.hub.pages;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.ToIntFunction;

import net.mcreator.iceeramen.gui.scroll.ScrollDraw;
import net.mcreator.iceeramen.gui.scroll.ScrollIcons;
import net.mcreator.iceeramen.gui.scroll.ScrollKit;
import net.mcreator.iceeramen.gui.scroll.ScrollModal;
import net.mcreator.iceeramen.gui.scroll.ScrollPalette;
import net.mcreator.iceeramen.gui.scroll.ScrollText;
import net.mcreator.iceeramen.gui.scroll.ScrollUi;
import net.mcreator.iceeramen.gui.scroll.ScrollWidgets;
import net.mcreator.iceeramen.gui.scroll.hub.HubData;
import net.mcreator.iceeramen.gui.scroll.hub.HubSection;
import net.mcreator.iceeramen.gui.scroll.hub.ScrollHubScreen;
import net.mcreator.iceeramen.systems.progression.IceeMenuClientState;
import net.mcreator.iceeramen.systems.progression.TrackerTimerDisplay;
import net.mcreator.iceeramen.systems.story.chronicle.ChronicleNetwork;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.player.ClientPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.util.math.MathHelper;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Every widget registers its hit region and reads its click or hover in the same pass that draws
 * it, so the render methods both draw and handle input.
 */
@OnlyIn(Dist.CLIENT)
final class ChronicleStoryView {
	/**
	 * Pixel sizes shared by render and renderOffers: left column width, column gap, and heights of
	 * the now panel, next panel and card. The right column is w - 442 wide.
	 */
	static final int LEFT_W = 432;
	static final int GAP = 10;
	static final int NOW_H = 146;
	static final int NEXT_H = 48;
	static final int CARD_H = 194;

	/**
	 * GOLD_INK serves FAIR labels, duty chips, titles, the busy notice and the seal count;
	 * PERSIMMON serves HARD labels.
	 */
	private static final int GOLD_INK = 0xFF8A6516;
	private static final int PERSIMMON = 0xFFB5481C;

	// Arrow texture suffixes for the eight compass directions, clockwise from north.
	private static final String[] DIRECTIONS = {
			"north", "north_east", "east", "south_east",
			"south", "south_west", "west", "north_west"
	};

	/**
	 * Key of the picked Story-tab entry as built by picks ("active", "order", "saga" or "record:"
	 * plus village); empty when nothing can be picked.
	 */
	private String selected = "";

	// How long a pick is shown before the server's value has to confirm it.
	private static final long PICK_PENDING_MS = 4_000;
	// Minimum time between two accepted picks.
	private static final long PICK_SPACING_MS = 600;

	/** The tracked things at hand: the active mission first, then an order, the saga beat and records. */
	static List<String> picks(CompoundNBT c) {
		// Order matters: selection() falls back to the first key when the stored one is gone, so
		// the active mission is preferred, then orders.
		List<String> out = new ArrayList<>();
		if (c.func_150297_b("active", 10)) out.add("active");
		if (c.func_150297_b("order", 10)) out.add("order");
		// The saga beat is left out while its state is ORDER, the same rule next() uses to decide
		// whether its panel can be picked.
		if (c.func_150297_b("saga", 10) && !"ORDER".equals(c.func_74775_l("saga").func_74779_i("state")))
			out.add("saga");
		ListNBT records = c.func_150295_c("records", 10);
		// The key carries only the village, so two records of one village share a key and entry()
		// resolves it to the first of them.
		for (int i = 0; i < records.size(); i++) out.add("record:" + records.func_150305_b(i).func_74779_i("village"));
		return out;
	}

	/** The chosen entry from the synced snapshot, so the open card refreshes itself. */
	static CompoundNBT entry(CompoundNBT c, String key) {
		// No key gives no entry, which card() shows as the "Pick a story" prompt.
		if (key == null || key.isEmpty()) return null;
		// Linear scan of the records list; a record gone from the snapshot yields null and the
		// card drops back to its prompt.
		if (key.startsWith("record:")) {
			String village = key.substring("record:".length());
			ListNBT records = c.func_150295_c("records", 10);
			for (int i = 0; i < records.size(); i++)
				if (village.equals(records.func_150305_b(i).func_74779_i("village"))) return records.func_150305_b(i);
			return null;
		}
		// Offer keys come from renderOffers and confirmBegin; picks never builds them.
		if (key.startsWith("offer:")) {
			String mission = key.substring("offer:".length());
			ListNBT offers = c.func_150295_c("offers", 10);
			for (int i = 0; i < offers.size(); i++)
				if (mission.equals(offers.func_150305_b(i).func_74779_i("mission"))) return offers.func_150305_b(i);
			return null;
		}
		// Plain keys such as "active", "order" or "saga" name a compound child of the chronicle;
		// an absent one gives null rather than an empty compound.
		return c.func_150297_b(key, 10) ? c.func_74775_l(key) : null;
	}

	/**
	 * Run once per render before drawing, so when a pick disappears (for example the active
	 * mission ends) the selection moves to the first remaining pick, or to empty.
	 */
	private String selection(CompoundNBT c) {
		List<String> picks = picks(c);
		if (!picks.contains(selected)) selected = picks.isEmpty() ? "" : picks.get(0);
		return selected;
	}

	/** Whether new orders are waiting. */
	static boolean hasOrder(CompoundNBT story) {
		// Takes the whole story compound and looks inside its chronicle child, unlike the helpers
		// above that take the chronicle directly.
		return story.func_74775_l("chronicle").func_150297_b("order", 10);
	}

	/**
	 * Null, empty or whitespace-only input gives the fallback; anything else comes back untrimmed.
	 */
	private static String safe(String s, String fallback) {
		return s == null || s.trim().isEmpty() ? fallback : s;
	}

	/** Lower-cases a value and capitalises its first letter. */
	static String capital(String value) {
		// The root locale keeps case mapping independent of the player's language; "LEGEND"
		// becomes "Legend", and null becomes an empty string.
		String lower = value == null ? "" : value.toLowerCase(Locale.ROOT);
		return lower.isEmpty() ? lower : Character.toUpperCase(lower.charAt(0)) + lower.substring(1);
	}

	/** The village's icon texture; Waterfall has none. */
	static String villageIcon(String village) {
		// Callers skip the icon on null; any other village id is lower-cased into the file name.
		if (village == null || village.isEmpty() || "WATERFALL".equals(village)) return null;
		return "iceeramen:textures/gui/village_icons/" + village.toLowerCase(Locale.ROOT) + ".png";
	}

	// Ink for each difficulty label.
	static int labelColor(String label) {
		// Also colours fight tags and power figures in card(); any label not listed, including
		// null, gets the muted brown.
		switch (label == null ? "" : label) {
			case "EASY": return 0xFF3E7B4A;
			case "FAIR": return GOLD_INK;
			case "HARD": return PERSIMMON;
			case "DEADLY": return 0xFFA82E24;
			default: return 0xFF6E5B42;
		}
	}

	/**
	 * Line shown beside the label chip on the card; unknown labels give an empty string.
	 */
	static String labelMeaning(String label) {
		switch (label == null ? "" : label) {
			case "EASY": return "You're well ahead";
			case "FAIR": return "The designed fight";
			case "HARD": return "Expect to fight for it";
			case "DEADLY": return "Consider growing stronger first";
			default: return "";
		}
	}

	// The Story tab: now, next and records on the left; the card and ledger on the right.

	void render(ScrollUi ui, ScrollHubScreen hub, CompoundNBT story, int x, int y, int w, int h) {
		// Left column stacks now at y, next at y + 154 and records from y + 210, each zone
		// separated by 8 px.
		CompoundNBT c = story.func_74775_l("chronicle");
		CompoundNBT tracker = story.func_74775_l("tracker");
		String sel = selection(c);
		// The right column begins past the left column and gap and takes the rest of w.
		int rx = x + LEFT_W + GAP;
		int rw = w - LEFT_W - GAP;

		// sel was fixed before drawing, so a click handled by select() during this frame shows its
		// highlight on the next render.
		now(ui, hub, story, c, tracker, sel, x, y, LEFT_W, NOW_H);

		int ny = y + NOW_H + 8;
		next(ui, c, sel, x, ny, LEFT_W, NEXT_H);

		int ry = ny + NEXT_H + 8;
		// Records take whatever height remains below the fixed panels, h - 210.
		records(ui, hub, c, sel, x, ry, LEFT_W, y + h - ry);

		// The right column: the selected story's card, then the ledger.
		card(ui, hub, c, entry(c, sel), rx, y, rw, CARD_H);
		// The ledger fills the right column from 8 px below the card to the bottom.
		int ly = y + CARD_H + 8;
		ledger(ui, c, rx, ly, rw, y + h - ly);
	}

	/** Registers a card as selectable and reports whether the mouse is over it. */
	private boolean select(ScrollUi ui, String key, int x, int y, int w, int h) {
		// The region id is built from the key, so each pickable panel has its own hit area; a
		// click only stores the key for the next frame.
		boolean hover = ui.region("st.pick." + key, x, y, w, h);
		if (ui.clicked("st.pick." + key)) selected = key;
		return hover;
	}

	// Zone 1: what is live now.

	private void now(ScrollUi ui, ScrollHubScreen hub, CompoundNBT story, CompoundNBT c,
			CompoundNBT tracker, String sel, int x, int y, int w, int h) {
		// Only one of three panels is drawn: an active mission outranks waiting orders, and idle
		// covers every other case.
		if (c.func_150297_b("active", 10)) {
			active(ui, hub, c.func_74775_l("active"), tracker, "active".equals(sel), x, y, w, h);
		} else if (c.func_150297_b("order", 10)) {
			order(ui, hub, c.func_74775_l("order"), tracker, "order".equals(sel), x, y, w, h);
		} else {
			idle(ui, story, c, x, y, w, h);
		}
	}

	private void active(ScrollUi ui, ScrollHubScreen hub, CompoundNBT a, CompoundNBT tracker,
			boolean selected, int x, int y, int w, int h) {
		// ABANDON opens a confirmation rather than acting at once; the whole panel is also the
		// "active" pick.
		MatrixStack ms = ui.ms;
		boolean record = a.func_74767_n("record");
		boolean memory = a.func_74767_n("memory");
		// Memory wins when both flags are set, and a mission with neither uses the Missions
		// accent.
		int accent = memory ? HubSection.BLOODLINE.accent : record ? HubSection.VILLAGE.accent : HubSection.MISSIONS.accent;
		boolean hover = select(ui, "active", x, y, w, h);
		ScrollKit.washi(ms, x, y, w, h);
		ScrollDraw.frame(ms, x, y, w, h, 2, 0xFF3A2E22);
		ScrollDraw.fill(ms, x + 2, y + 2, 4, h - 4, accent);
		if (selected || hover)
			ScrollDraw.frame(ms, x + 3, y + 3, w - 6, h - 6, 1, selected ? 0xFFD4A83A : ScrollPalette.PAPER_LINE);

		int tx = x + 16;
		int tw = w - 30;
		int cy = y + 10;
		// chip returns its width, so cx is where the stage text may start, 6 px past the chip.
		int cx = tx + ScrollKit.chip(ms, tx, cy, memory ? "MEMORY" : record ? "VILLAGE RECORD" : "ON A MISSION", accent) + 6;
		// The tracker only describes this mission when its mission id matches.
		boolean live = a.func_74779_i("mission").equals(tracker.func_74779_i("chronicle_mission"));
		// The step label exists only when both numbers are positive; step 2 of 5 reads "STEP 2 OF
		// 5".
		int steps = a.func_74762_e("step_count");
		String step = a.func_74762_e("step_number") > 0 && steps > 0
				? "STEP " + a.func_74762_e("step_number") + " OF " + steps
				: "";
		int abandonW = 62;
		if (ScrollWidgets.button(ui, "st.now.abandon", tx + tw - abandonW, cy - 4, abandonW, 16,
				ScrollWidgets.QUIET, "ABANDON", 8))
			confirmAbandon(hub, a);
		if (ui.hovered("st.now.abandon"))
			ui.tooltip("Leave this mission",
					"Stops the mission and clears its tracker. You keep everything earned before it; its progress resets.");
		// Reserves the step text, the button and an 8 px gap at the right of the header; the stage
		// gets what is left between cx and that reserve.
		int stepW = ScrollText.width(ScrollText.Face.BODY, step) + abandonW + 8;
		ScrollText.drawRight(ms, ScrollText.Face.BODY, step, tx + tw - abandonW - 8, cy + 2, 0xFF6E5B42);
		ScrollText.drawFit(ms, ScrollText.Face.BODY, ScrollText.upper(a.func_74779_i("stage")), cx, cy + 2,
				(tx + tw) - stepW - 8 - cx, 0xFF6E5B42);

		// title and paragraph return the y below what they drew, so summary and objective stack
		// under a title of either height.
		int ty = title(ms, a.func_74779_i("title"), tx, cy + 16, tw);
		ty = paragraph(ui, "st.now.sum", a.func_74779_i("title"), a.func_74779_i("summary"), tx, ty + 4, tw, 2, 0xFF4A3B2A);

		// The mission's own objective wins; the tracker's description is used only while the
		// tracker follows this mission.
		String objective = safe(a.func_74779_i("objective"), live ? tracker.func_74779_i("description") : "");
		int oy = ty + 6;
		ScrollText.draw(ms, ScrollText.Face.BODY, "NOW", tx, oy, 0xFFA82E24);
		int ox = tx + ScrollText.width(ScrollText.Face.BODY, "NOW") + 8;
		paragraph(ui, "st.now.obj", "Objective", objective, ox, oy, (tx + tw) - ox, 2, 0xFF2A2118);

		// The progress row is anchored 40 px above the bottom, however tall the text above turned
		// out.
		int py = y + h - 40;
		if (live) {
			// Target is floored at 1 so the division never hits zero, and progress is clamped into
			// 0..target: 7 of 5 gives a full bar, and so does 3 of 0.
			int target = Math.max(1, tracker.func_74762_e("target"));
			float p = (float) Math.max(0, Math.min(target, tracker.func_74762_e("progress"))) / target;
			ScrollKit.bar(ms, tx, py + 1, 150, 8, p, accent, 0);
			ScrollText.drawFit(ms, ScrollText.Face.BODY,
					TrackerTimerDisplay.text(tracker, tracker.func_74779_i("progress_text")), tx + 158, py + 1, tw - 158, 0xFF4A3B2A);
			// The waypoint row sits 16 px under the bar.
			waypoint(ui, tracker, tx, py + 16, tw, accent);
		} else {
			ScrollText.drawFit(ms, ScrollText.Face.BODY, "Your HUD tracker follows this mission.", tx, py + 1, tw, 0xFF6E5B42);
		}
	}

	private void order(ScrollUi ui, ScrollHubScreen hub, CompoundNBT o, CompoundNBT tracker, boolean selected,
			int x, int y, int w, int h) {
		// Orders panel: ACCEPT confirms through a modal, and the panel itself is the "order" pick.
		MatrixStack ms = ui.ms;
		boolean hover = select(ui, "order", x, y, w, h);
		ScrollKit.document(ms, x, y, w, h);
		ScrollDraw.fill(ms, x + 1, y + 7, 4, h - 8, 0xFFA82E24);
		if (selected || hover)
			ScrollDraw.frame(ms, x + 2, y + 7, w - 4, h - 9, 1, selected ? 0xFFD4A83A : ScrollPalette.PAPER_LINE);

		int tx = x + 16;
		int tw = w - 30;
		int cy = y + 14;
		int cx = tx + ScrollKit.chip(ms, tx, cy, "NEW ORDERS", 0xFFA82E24) + 6;
		int sw = 62;
		if (ScrollWidgets.button(ui, "st.order.accept", tx + tw - sw, cy - 4, sw, 16,
				HubSection.MISSIONS.buttonStyle(), "ACCEPT", 8))
			confirmAccept(hub, o);
		if (ui.hovered("st.order.accept"))
			ui.tooltip("Accept these orders", "Starts the mission now. Its tracker shows where to go.");
		ScrollText.drawFit(ms, ScrollText.Face.BODY, ScrollText.upper(o.func_74779_i("stage")), cx, cy + 2,
				(tx + tw - sw - 8) - cx, 0xFF6E5B42);

		// The title is narrowed so it stays clear of the ACCEPT button beside it.
		int ty = title(ms, o.func_74779_i("title"), tx, cy + 16, tw - sw - 6);
		String text = o.func_74779_i("text");
		// The orders text sits on a lit slip.
		int qy = ty + 4;
		// Slip height follows the wrapped text clamped to 1..3 lines, matching paragraph's limit
		// of 3: three lines give 36 px, empty text still gets 16 px.
		int lines = Math.max(1, Math.min(3, ScrollText.wrap(ScrollText.Face.BODY, text, tw - 14).size()));
		int qh = lines * 10 + 6;
		ScrollDraw.fill(ms, tx, qy, tw, qh, ScrollPalette.withAlpha(ScrollPalette.PAPER_LIT, 192));
		ScrollDraw.fill(ms, tx, qy, 2, qh, ScrollPalette.withAlpha(0xFFA82E24, 176));
		paragraph(ui, "st.order.text", "Orders", text, tx + 8, qy + 4, tw - 14, 3, 0xFF2A2118);

		// ry moves 11 px only when a report line was drawn, so otherwise the waypoint sits right
		// under the slip.
		int ry = qy + qh + 5;
		String report = o.func_74779_i("report");
		if (!report.isEmpty()) {
			ScrollText.draw(ms, ScrollText.Face.BODY, "REPORT", tx, ry, 0xFFA82E24);
			int rx = tx + ScrollText.width(ScrollText.Face.BODY, "REPORT") + 8;
			paragraph(ui, "st.order.report", "Where to report", report, rx, ry, (tx + tw) - rx, 1, 0xFF2A2118);
			ry += 11;
		}

		// Orders match the tracker's chronicle_order, not chronicle_mission as active missions do.
		boolean live = o.func_74779_i("mission").equals(tracker.func_74779_i("chronicle_order"));
		// With navigation off the row is skipped entirely, so waypoint's no-waypoint line never
		// appears on an orders panel.
		if (live && tracker.func_74767_n("navigation_active")) {
			waypoint(ui, tracker, tx, ry + 1, tw, 0xFFA82E24);
		}
		// The courier flag only changes the wording of the foot line.
		String how = o.func_74767_n("courier")
				? "ACCEPT here or from your village's courier, or go there: arriving starts the mission."
				: "ACCEPT here, or go to the place: arriving there starts the mission.";
		// One line, fixed 14 px above the panel's bottom.
		paragraph(ui, "st.order.how", "How orders start", how, tx, y + h - 14, tw, 1, 0xFF6E5B42);
	}

	/**
	 * A squadmate sync replaces the whole panel; otherwise up to three bullets summarise what can
	 * be done, since the exam bullet needs fewer than three before it.
	 */
	private void idle(ScrollUi ui, CompoundNBT story, CompoundNBT c, int x, int y, int w, int h) {
		MatrixStack ms = ui.ms;
		ScrollKit.washi(ms, x, y, w, h);
		ScrollDraw.frame(ms, x, y, w, h, 2, 0xFF3A2E22);
		ScrollDraw.fill(ms, x + 2, y + 2, 4, h - 4, ScrollPalette.withAlpha(HubSection.MISSIONS.accent, 128));

		int tx = x + 16;
		int tw = w - 30;

		// A non-empty sync compound means the player is in another player's story; that case
		// returns before any bullet is drawn.
		CompoundNBT sync = c.func_74775_l("sync");
		if (!sync.isEmpty()) {
			// You are in a squadmate's story.
			ScrollKit.chip(ms, tx, y + 10, "HELPING " + ScrollText.upper(sync.func_74779_i("owner")), HubSection.VILLAGE.accent);
			title(ms, "Helping a squadmate", tx, y + 26, tw);
			paragraph(ui, "st.sync", "Synced", safe(sync.func_74779_i("line"), "Synced")
					+ ". You fight at " + sync.func_74779_i("owner") + "'s strength in their story. Modes like Susanoo or Sage Mode still work, at reduced strength.",
					tx, y + 56, tw, 3, 0xFF4A3B2A);
			return;
		}

		ScrollKit.chip(ms, tx, y + 10, "BETWEEN MISSIONS", 0xFF6E5B42);
		title(ms, "No story mission in progress", tx, y + 26, tw);

		// Bullets stack from y + 60, each adding 6 px below its text; lines counts them for the
		// exam rule below.
		int ly = y + 60;
		int lines = 0;
		CompoundNBT saga = c.func_74775_l("saga");
		if (!saga.isEmpty()) {
			String ordered = dutyOrderLine(saga);
			// Any state other than DUTIES reads as orders on their way; the duty order line is
			// inserted only when the story names specific duties.
			String sagaLine = "DUTIES".equals(saga.func_74779_i("state"))
					? "Do Duties: " + saga.func_74779_i("duty_ranks") + " rank village missions from the Missions board. "
							+ (ordered.isEmpty() ? "" : ordered + ". ") + "Your next orders come once you have done enough."
					: "Your next orders are on their way: a courier finds you near your village.";
			ly = bullet(ui, "st.idle.saga", ScrollIcons.set("sec_missions"), "Your saga", sagaLine, tx, ly, tw) + 6;
			lines++;
		}
		// Number picks the wording: 1 gives "1 Village Record is open", 3 gives "3 Village Records
		// are open".
		int records = c.func_150295_c("records", 10).size();
		if (records > 0) {
			String recordLine = c.func_74767_n("storyteller")
					? records + " Village Record" + (records == 1 ? " is" : "s are") + " open: press HEAR below, or talk to the Wandering Storyteller at your village hub."
					: records + " Village Record" + (records == 1 ? " is" : "s are") + " open: press HEAR below.";
			ly = bullet(ui, "st.idle.records", ScrollIcons.set("sec_village"), "Village Records", recordLine, tx, ly, tw) + 6;
			lines++;
		}
		// Adds offers_more, stories counted but not sent as rows, so the number matches the total
		// on the Open Stories tab.
		int offers = c.func_150295_c("offers", 10).size() + c.func_74762_e("offers_more");
		if (offers > 0) {
			ly = bullet(ui, "st.idle.offers", ScrollIcons.set("sec_missions"), "Open stories",
					offers + (offers == 1 ? " story" : " stories")
							+ " can begin now: side stories, Legend Chronicles, clan chapters and power chains under OPEN STORIES above.",
					tx, ly, tw) + 6;
			lines++;
		}
		// True when any of the three exam compounds lacks a true complete flag; a missing compound
		// reads as not complete.
		boolean examsLeft = !story.func_74775_l("genin_exam").func_74767_n("complete")
				|| !story.func_74775_l("chunin_exam").func_74767_n("complete")
				|| !story.func_74775_l("jonin_trial").func_74767_n("complete");
		// A ready exam step may still be the third bullet, while the general reminder fits only
		// when at most one other bullet is shown.
		if (StoryPage.legacyAction(story) && lines < 3) {
			ly = bullet(ui, "st.idle.exams", ScrollIcons.set("rank_genin"), "Rank exams",
					"A rank exam step is ready: open RANK EXAMS above.", tx, ly, tw) + 6;
			lines++;
		} else if (examsLeft && lines < 2) {
			ly = bullet(ui, "st.idle.exams", ScrollIcons.set("rank_genin"), "Rank exams",
					"The Genin exam, Chunin Exams and Jonin Trials are under RANK EXAMS above.", tx, ly, tw) + 6;
			lines++;
		}
		// Drawn where the first bullet would have gone when no bullet was drawn.
		if (lines == 0) {
			paragraph(ui, "st.idle.none", "Story", "Nothing in the story waits on you right now.", tx, ly, tw, 1, 0xFF6E5B42);
		}
	}

	/** An icon beside a wrapped paragraph; returns the y below the text. */
	private int bullet(ScrollUi ui, String id, String icon, String title, String text, int x, int y, int w) {
		// The 14 px icon sits 3 px above the text line; the text is indented 20 px and capped at
		// two lines.
		ScrollIcons.draw(ui.ms, ui.canvas, icon, x, y - 3, 14);
		return paragraph(ui, id, title, text, x + 20, y, w - 20, 2, 0xFF4A3B2A);
	}

	// Shared pieces.

	private static int title(MatrixStack ms, String title, int x, int y, int w) {
		// Blank titles become "Untitled"; at full size the next y is the title face's cap height
		// plus 2.
		String t = safe(title, "Untitled");
		if (ScrollText.width(ScrollText.Face.TITLE, t) <= w) {
			ScrollText.draw(ms, ScrollText.Face.TITLE, t, x, y, 0xFF2A2118);
			return y + ScrollText.Face.TITLE.cap + 2;
		}
		// Too wide for the title face: drawn smaller in the label face, 4 px lower and fitted to
		// w, with 8 px below.
		ScrollText.drawFit(ms, ScrollText.Face.LABEL, t, x, y + 4, w, 0xFF2A2118);
		return y + ScrollText.Face.LABEL.cap + 8;
	}

	/** Wraps a line and tooltips any overflow; returns the y after what was drawn. */
	private int paragraph(ScrollUi ui, String id, String title, String text, int x, int y, int w, int maxLines, int color) {
		// Null or empty text draws nothing and returns y unchanged, so callers chain it without
		// checks.
		if (text == null || text.isEmpty()) return y;
		List<String> lines = ScrollText.wrap(ScrollText.Face.BODY, text, w);
		int n = Math.min(lines.size(), maxLines);
		for (int i = 0; i < n; i++) {
			String line = lines.get(i);
			// The last shown line takes the start of the next one, fitted to the width.
			if (i == n - 1 && lines.size() > n)
				line = ScrollText.fitQuiet(ScrollText.Face.BODY, line + " " + lines.get(i + 1), w);
			ScrollText.draw(ui.ms, ScrollText.Face.BODY, line, x, y + i * 10, color);
		}
		// The hover region and full-text tooltip exist only when lines were cut.
		if (lines.size() > n && ui.region(id, x, y, w, n * 10)) ui.tooltip(title, text);
		return y + n * 10;
	}

	/** Distance and direction to the tracker's waypoint. */
	private void waypoint(ScrollUi ui, CompoundNBT tracker, int x, int y, int w, int accent) {
		// Reads the waypoint from the tracker and the player's live position each frame, so
		// distance and arrow follow the player.
		MatrixStack ms = ui.ms;
		if (!tracker.func_74767_n("navigation_active")) {
			ScrollText.drawFit(ms, ScrollText.Face.BODY,
					"No waypoint while this step plays out.", x, y + 4, w, 0xFF6E5B42);
			return;
		}
		// The client player can be null; then only the label and a north arrow are drawn.
		ClientPlayerEntity player = Minecraft.func_71410_x().field_71439_g;
		String label = safe(tracker.func_74779_i("navigation_label"), "Destination");
		int ink = 0xFF2A2118;
		// A missing dimension counts as the overworld, compared with the player's current
		// dimension id as a string.
		String dimension = safe(tracker.func_74779_i("navigation_dimension"), "minecraft:overworld");
		String text;
		String marker;
		if (player == null) {
			text = label;
			marker = "scroll_arrow_north";
		} else if (!dimension.equals(player.field_70170_p.func_234923_W_().func_240901_a_().toString())) {
			text = label + " \u00b7 in the overworld";
			marker = "scroll_arrow_north";
		} else {
			// dx and dz run from the player to the target.
			double dx = tracker.func_74769_h("navigation_x") - player.func_226277_ct_();
			double dz = tracker.func_74769_h("navigation_z") - player.func_226281_cx_();
			// Horizontal distance is measured to the edge of the target radius, floored at 0: dx
			// 30 and dz 40 give 50, radius 10 leaves 40.
			double horizontal = Math.max(0.0, Math.sqrt(dx * dx + dz * dz)
					- Math.max(0.0, tracker.func_74769_h("navigation_radius")));
			// Block rows are compared after flooring: player y 64.7 and target y 70 give 64 and
			// 70, a gap of 6; tolerance 2 leaves 4.
			double vertical = Math.max(0.0, Math.abs(
					Math.floor(player.func_226278_cu_()) - Math.floor(tracker.func_74769_h("navigation_y")))
					- Math.max(0.0, tracker.func_74769_h("navigation_vertical_tolerance")));
			// Combined and rounded up: sqrt(1600 + 16) is about 40.2, shown as 41 m.
			int distance = (int) Math.ceil(Math.sqrt(horizontal * horizontal + vertical * vertical));
			// Zero is reached only inside both the radius and the vertical tolerance, since any
			// leftover fraction rounds up to 1.
			if (distance <= 0) {
				text = label + " \u00b7 you are there";
				marker = "scroll_arrived";
				ink = 0xFF3E7B4A;
			} else {
				// atan2(-dx, dz) gives a bearing in the same degrees as the player's yaw, so
				// subtracting the yaw leaves the turn from the player's facing.
				double targetYaw = Math.toDegrees(Math.atan2(-dx, dz));
				// The wrapped turn is rounded to the nearest 45° and wrapped into 0..7, so index 0
				// (north) means straight ahead. Yaw 0 and a target due +x give -90, -90 / 45 = -2,
				// floorMod gives 6, the west arrow.
				int dir = Math.floorMod(
						(int) Math.round(MathHelper.func_76138_g(targetYaw - player.field_70177_z) / 45.0), 8);
				text = label + " \u00b7 " + HubData.fmt(distance) + " m";
				// HubData.fmt formats the whole-metre distance.
				marker = "scroll_arrow_" + DIRECTIONS[dir];
			}
		}
		// An 18 px medallion holds the 14 px marker inset by 2 px.
		ScrollKit.medallion(ms, x, y, 18, accent, ScrollPalette.PAPER_LIT);
		ScrollIcons.draw(ms, ui.canvas, "iceeramen:textures/gui/navigation_hud/" + marker + ".png",
				x + 2, y + 2, 14, 0xFF4A3B2A);
		int tx = x + 24;
		// The text is fitted after the 24 px icon column; the tooltip repeats it unclipped.
		String shown = ScrollText.fitQuiet(ScrollText.Face.LABEL, ScrollText.upper(text), w - 24);
		ScrollText.draw(ms, ScrollText.Face.LABEL, shown, tx, y + 4, ink);
		if (ui.region("st.waypoint", x, y, w, 18))
			ui.tooltip("Waypoint",
					text + ". The travel strip on your HUD points the way until you arrive.");
	}

	// Zone 2: the next beat of the saga.

	private void next(ScrollUi ui, CompoundNBT c, String sel, int x, int y, int w, int h) {
		// Saga beat panel, with a status chip that depends on the saga's state.
		MatrixStack ms = ui.ms;
		CompoundNBT saga = c.func_74775_l("saga");
		// pickable mirrors the rule in picks(), so a selected saga panel is always one that could
		// be picked.
		boolean pickable = !saga.isEmpty() && !"ORDER".equals(saga.func_74779_i("state"));
		boolean selected = pickable && "saga".equals(sel);
		// select() is not called at all when the panel can't be picked, so no pick region is
		// registered for it.
		boolean hover = pickable && select(ui, "saga", x, y, w, h);
		if (selected) ScrollKit.cardSelected(ms, x, y, w, h, HubSection.MISSIONS.accent);
		else {
			ScrollKit.card(ms, x, y, w, h);
			if (hover) ScrollDraw.frame(ms, x + 1, y + 1, w - 2, h - 2, 1, ScrollPalette.PAPER_LIT);
		}
		int tx = x + 10;
		ScrollText.draw(ms, ScrollText.Face.BODY, "NEXT IN YOUR SAGA", tx, y + 8, 0xFFA82E24);
		// Without a saga, the saga_note or a default line replaces chip, title and detail.
		if (saga.isEmpty()) {
			paragraph(ui, "st.saga.note", "Your saga", safe(c.func_74779_i("saga_note"), "Your saga waits for its next chapter."),
					tx, y + 22, w - 20, 2, 0xFF4A3B2A);
			return;
		}
		String state = saga.func_74779_i("state");
		// busy only changes the ready chip's wording.
		boolean busy = c.func_150297_b("active", 10);
		boolean dashed = false;
		String chip;
		int chipColor;
		String detail;
		// FIRST and any unlisted state share the green ready chip and differ only in the detail
		// line.
		switch (state) {
			case "ORDER":
				chip = "ORDERS WAITING";
				chipColor = 0xFFA82E24;
				detail = "Your orders above are this chapter.";
				break;
			case "DUTIES":
				chip = "MORE DUTIES NEEDED";
				chipColor = GOLD_INK;
				dashed = true;
				// The number of duties done is shown; the number needed is not.
				int done = saga.func_74762_e("duties");
				String ordered = dutyOrderLine(saga);
				detail = ordered.isEmpty()
						? saga.func_74779_i("duty_ranks") + " rank Duties count \u00b7 " + done + " done since your last story mission"
						: ordered + " \u00b7 " + done + " done";
				break;
			case "FIRST":
				chip = busy ? "READY AFTER THIS MISSION" : "READY \u00B7 ORDERS SOON";
				chipColor = 0xFF3E7B4A;
				detail = "The first chapter of its act needs no Duties.";
				break;
			default:
				chip = busy ? "READY AFTER THIS MISSION" : "READY \u00B7 ORDERS SOON";
				chipColor = 0xFF3E7B4A;
				detail = "You have done enough Duties: your orders come next.";
				break;
		}
		// The chip is measured first and right-aligned 10 px from the edge so the stage text can
		// stop 8 px before it.
		int cw = ScrollKit.chipWidth(chip);
		int chx = x + w - 10 - cw;
		if (dashed) ScrollKit.dashedChip(ms, chx, y + 6, chip, chipColor);
		else ScrollKit.chip(ms, chx, y + 6, chip, chipColor);
		// The stage takes the room left between the heading and the chip.
		int sx = tx + ScrollText.width(ScrollText.Face.BODY, "NEXT IN YOUR SAGA") + 8;
		ScrollText.drawFit(ms, ScrollText.Face.BODY, ScrollText.upper(saga.func_74779_i("stage")),
				sx, y + 8, (chx - 8) - sx, 0xFF6E5B42);
		ScrollText.drawFit(ms, ScrollText.Face.LABEL, saga.func_74779_i("title"), tx, y + 20, w - 20, 0xFF2A2118);
		ScrollText.drawFit(ms, ScrollText.Face.BODY, detail, tx, y + 36, w - 20, 0xFF6E5B42);

		// Hover is read through the pick region's id, so the Duties tooltip covers the whole
		// panel.
		if ("DUTIES".equals(state) && ui.hovered("st.pick.saga")) {
			String ordered = dutyOrderLine(saga);
			ui.tooltip("Duties",
					(ordered.isEmpty() ? "" : ordered + ", marked on your Missions board. ")
							+ saga.func_74779_i("duty_ranks")
							+ " rank village missions from the Missions board count toward your next orders. How many is a secret: when you have done enough, your orders arrive.",
					ScrollIcons.set("sec_missions"));
		}
	}

	/** What the story has actually asked for, when it has asked at all. */
	static String dutyOrderLine(CompoundNBT saga) {
		// Orders without a title are skipped and the theme comes from the first titled order.
		// Titled orders "Escort" (rank C) and "Patrol" (no rank) with theme "Harbour" give "Story
		// order (Harbour): Escort (C) or Patrol"; with no titled order the result is empty.
		ListNBT orders = saga.func_150295_c("duty_orders", 10);
		if (orders.isEmpty()) return "";
		List<String> titles = new ArrayList<>();
		String theme = "";
		for (int i = 0; i < orders.size(); i++) {
			CompoundNBT order = orders.func_150305_b(i);
			if (!order.func_74779_i("title").isEmpty()) {
				titles.add(order.func_74779_i("title")
						+ (order.func_74779_i("rank").isEmpty() ? "" : " (" + order.func_74779_i("rank") + ")"));
				if (theme.isEmpty()) theme = order.func_74779_i("theme");
			}
		}
		if (titles.isEmpty()) return "";
		return (theme.isEmpty() ? "Story order: " : "Story order (" + theme + "): ") + String.join(" or ", titles);
	}

	// Zone 3: village records.

	private void records(ScrollUi ui, ScrollHubScreen hub, CompoundNBT c, String sel, int x, int y, int w, int h) {
		// Records grid in two columns under the header, with a one-line footer about banked
		// duties.
		MatrixStack ms = ui.ms;
		ScrollKit.card(ms, x, y, w, h);
		int tx = x + 10;
		ScrollText.draw(ms, ScrollText.Face.BODY, "VILLAGE RECORDS", tx, y + 8, 0xFFA82E24);

		boolean storyteller = c.func_74767_n("storyteller");
		ListNBT records = c.func_150295_c("records", 10);
		// Rows stop above the footer line.
		int footY = y + h - 14;
		int cols = 2;
		int gap = 8;
		// With the left column's 432 px each cell is (432 - 20 - 8) / 2 = 202 px wide.
		int cw = (w - 20 - gap) / cols;
		int rh = 24;
		// 24 px rows fit between y + 22 and 2 px above the footer, at least one: a 100 px zone
		// gives (100 - 38) / 24 = 2 rows, so at most 4 records show.
		int rows = Math.max(1, ((footY - 2) - (y + 22)) / rh);
		int shown = Math.min(records.size(), rows * cols);

		String who = "PRESS HEAR, OR TALK TO THE WANDERING STORYTELLER AT YOUR VILLAGE HUB";
		// Hidden records are counted into the header: 6 records with 4 shown add "+2 MORE".
		if (records.size() > shown) who = "+" + (records.size() - shown) + " MORE \u00b7 " + who;
		int hx = tx + ScrollText.width(ScrollText.Face.BODY, "VILLAGE RECORDS") + 8;
		// The header is fitted right of the title; its tooltip appears only when fitting cut it.
		String whoShown = ScrollText.fitQuiet(ScrollText.Face.BODY, who, (x + w - 10) - hx);
		ScrollText.drawRight(ms, ScrollText.Face.BODY, whoShown, x + w - 10, y + 8, 0xFF6E5B42);
		if (!whoShown.equals(who) && ui.region("st.rec.who", hx, y + 6, (x + w - 10) - hx, 11))
			ui.tooltip("Village Records",
					"Press HEAR on a Record to play it now, or talk to the Wandering Storyteller at your village hub.");

		// With no records the note always gets the fixed explanation appended, up to three lines.
		if (records.isEmpty()) {
			String note = safe(c.func_74779_i("records_note"), "No Village Record is open right now.");
			paragraph(ui, "st.rec.note", "Village Records", note
					+ " Play every other village's Prologue and Act I as Memories, in that village's headband. "
					+ "Records give XP and titles, never rank.", tx, y + 24, w - 20, 3, 0xFF4A3B2A);
		} else {
			for (int i = 0; i < shown; i++) {
				CompoundNBT r = records.func_150305_b(i);
				// Cells fill left to right, then down: index 3 lands in column 1, row 1.
				int rx = tx + (i % cols) * (cw + gap);
				int ry = y + 22 + (i / cols) * rh;
				String key = "record:" + r.func_74779_i("village");
				boolean on = key.equals(sel);
				// Each record is a pick keyed by its village; the cell is 2 px shorter than the
				// row pitch to leave a gap.
				boolean hover = select(ui, key, rx, ry, cw, rh - 2);
				if (on) ScrollKit.cardSelected(ms, rx, ry, cw, rh - 2, HubSection.VILLAGE.accent);
				else if (hover) ScrollDraw.fill(ms, rx, ry, cw, rh - 2, ScrollPalette.withAlpha(ScrollPalette.PAPER_LIT, 160));
				String icon = villageIcon(r.func_74779_i("village"));
				int ix = rx + 3;
				if (icon != null) ScrollIcons.draw(ms, ui.canvas, icon, ix, ry + 3, 16);
				int lx = ix + 20;
				// The label stops where the HEAR button starts.
				int hearW = 38;
				int hearX = rx + cw - 2 - hearW;
				String hearId = "st.rec.hear." + i;
				// During an active mission the button is quiet and the && !busy(c) guard ignores
				// its click, so confirmHear never opens.
				if (ScrollWidgets.button(ui, hearId, hearX, ry + 3, hearW, 16,
						busy(c) ? ScrollWidgets.QUIET : HubSection.VILLAGE.buttonStyle(), "HEAR",
						(busy(c) ? 2 : 0) | 8) && !busy(c))
					confirmHear(hub, r);
				if (busy(c) && ui.hovered(hearId))
					ui.tooltip("One story at a time", "Finish or abandon your current story mission first.");
				// The two text lines end 4 px before the HEAR button.
				int lw = (hearX - 4) - lx;
				ScrollText.drawFit(ms, ScrollText.Face.BODY,
						ScrollText.upper(r.func_74779_i("name") + " \u00b7 " + r.func_74779_i("act")),
						lx, ry + 2, lw, on ? HubSection.VILLAGE.accent : 0xFF6E5B42);
				String title = r.func_74779_i("title");
				ScrollText.draw(ms, ScrollText.Face.BODY,
						ScrollText.fitQuiet(ScrollText.Face.BODY, title, lw), lx, ry + 12, 0xFF2A2118);
				// The row tooltip is held back while HEAR is hovered; a blank summary falls back
				// to the stage.
				if (hover && !ui.hovered(hearId)) ui.tooltip(title, safe(r.func_74779_i("summary"), r.func_74779_i("stage")));
			}
		}
		// The banked count is mentioned only when positive.
		int banked = c.func_74762_e("records_duties");
		String foot = "Each Act I Record needs one finished Duty first"
				+ (banked > 0 ? " (" + banked + " banked)" : "") + ".";
		paragraph(ui, "st.rec.foot", "Village Records", foot, tx, footY, w - 20, 1, 0xFF6E5B42);
	}

	// Zone 4: the selected story's card

	private void card(ScrollUi ui, ScrollHubScreen hub, CompoundNBT c, CompoundNBT entry, int x, int y, int w, int h) {
		// Shows whichever entry it is given, a Story-tab pick or the selected offer; it stops
		// early for no entry and for an entry without a card.
		MatrixStack ms = ui.ms;
		ScrollKit.washi(ms, x, y, w, h);
		ScrollDraw.frame(ms, x, y, w, h, 1, 0xFF3A2E22);
		ScrollDraw.fill(ms, x + 1, y + 1, w - 2, 3, HubSection.MISSIONS.accent);

		int tx = x + 10;
		int tw = w - 20;
		ScrollText.draw(ms, ScrollText.Face.BODY, "MISSION CARD", tx, y + 10, 0xFFA82E24);
		if (entry == null) {
			paragraph(ui, "st.card.none", "Mission card", "Pick a story on the left to see how hard it is for you.", tx, y + 30, tw, 3, 0xFF6E5B42);
			return;
		}
		// A missing card reads as an empty compound, which skips the mode keys and shows the "no
		// mission card" line.
		CompoundNBT card = entry.func_74775_l("card");

		// Mode keys share the header row at y + 6, right-aligned beside the MISSION CARD heading.
		if (!card.isEmpty()) modeKeys(ui, hub, c, card, tx, y + 6, tw);
		ScrollText.drawFit(ms, ScrollText.Face.LABEL, entry.func_74779_i("title"), tx, y + 24, tw, 0xFF2A2118);
		ScrollText.drawFit(ms, ScrollText.Face.BODY, ScrollText.upper(entry.func_74779_i("stage")), tx, y + 39, tw, 0xFF6E5B42);
		if (card.isEmpty()) {
			paragraph(ui, "st.card.empty", "Mission card", "No mission card for this story yet.", tx, y + 56, tw, 2, 0xFF6E5B42);
			return;
		}

		// Recommended and your power side by side.
		int by = y + 52;
		// Two equal 38 px boxes with a 6 px gap, matching the hover regions below.
		int bw = (tw - 6) / 2;
		// The chronicle's power compound only feeds the breakdown tooltip; the figure in the box
		// comes from the card.
		CompoundNBT power = c.func_74775_l("power");
		powerBox(ms, tx, by, bw, "RECOMMENDED", card.func_74762_e("recommended"), 0xFF2A2118);
		String label = card.func_74779_i("label");
		// Your power takes the difficulty label's colour; with no label it stays dark.
		powerBox(ms, tx + bw + 6, by, bw, "YOUR POWER", card.func_74762_e("power"),
				label.isEmpty() ? 0xFF2A2118 : labelColor(label));
		if (ui.region("st.card.power", tx + bw + 6, by, bw, 38))
			ui.tooltip("Your power " + card.func_74762_e("power"), powerBreakdown(card, power));
		if (ui.region("st.card.rec", tx, by, bw, 38)) {
			// The Challenge Rating wording needs both the combat flag and at least one fight row.
			String recText = card.func_74767_n("combat") && !card.func_150295_c("fights", 10).isEmpty()
					? "The Challenge Rating of this mission's hardest fight. Fights partly follow your power, so you can always try."
					: "Where this mission sits on the story's power curve.";
			// recommended_base is the figure before Legend scaling.
			int base = card.func_74764_b("recommended_base")
					? card.func_74762_e("recommended_base") : card.func_74762_e("recommended");
			// Without recommended_base the base equals recommended and the Legend sentence is left
			// out.
			if (base != card.func_74762_e("recommended"))
				recText += " Legend raises it from " + base + ": enemies have 30% more HP and damage.";
			ui.tooltip("Recommended power", recText);
		}

		// How hard, and what you will face.
		int ly = by + 44;
		// A card with no label is shown as having no fights, with a paper NO FIGHTS chip.
		if (!label.isEmpty()) {
			int lw = ScrollKit.chip(ms, tx, ly, ScrollText.upper(card.func_74779_i("label_name")), labelColor(label));
			ScrollText.drawFit(ms, ScrollText.Face.BODY, labelMeaning(label), tx + lw + 6, ly + 2, tw - lw - 6, 0xFF4A3B2A);
		} else {
			int lw = ScrollKit.paperChip(ms, tx, ly, "NO FIGHTS", 0xFFB89B6A, 0xFF6E5B42);
			ScrollText.drawFit(ms, ScrollText.Face.BODY, "This story has no scripted fight.", tx + lw + 6, ly + 2, tw - lw - 6, 0xFF4A3B2A);
		}
		// Notes are joined by middots into a paragraph of at most two lines; enemy power is listed
		// only with a label.
		List<String> notes = new ArrayList<>();
		if (!label.isEmpty()) notes.add("Enemy power " + card.func_74762_e("enemy_power"));
		int team = card.func_74762_e("team");
		if (team > 1) notes.add("Team of " + team);
		if (card.func_74767_n("helpers_synced")) notes.add("Helpers will be synced");
		if (card.func_74767_n("wall")) notes.add("A wall: it never scales down");
		if (card.func_74762_e("elite") > 0) notes.add("Elite tier " + card.func_74762_e("elite"));

		int ny = ly + 16;
		String hint = card.func_74779_i("hint");
		// Fight rows stop above the hint and the default-mode row.
		int footY = y + h - 17;
		// bottom is the last y fight rows may reach: 4 px above the mode-default row, 22 px higher
		// again when a hint is shown.
		int bottom = footY - 4 - (hint.isEmpty() ? 0 : 22);
		if (!notes.isEmpty()) ny = paragraph(ui, "st.card.notes", "Notes", String.join(" \u00b7 ", notes), tx, ny, tw, 2, 0xFF4A3B2A) + 4;

		ListNBT fights = card.func_150295_c("fights", 10);
		// The section needs room for its heading and a row; otherwise it is left out entirely.
		if (!fights.isEmpty() && ny + 20 <= bottom) {
			ScrollKit.dashedRule(ms, tx, ny, tw);
			ScrollText.draw(ms, ScrollText.Face.BODY, fights.size() == 1 ? "THE FIGHT" : "THE FIGHTS", tx, ny + 5, 0xFF6E5B42);
			int i = 0;
			// Rows are 10 px; a row is drawn while it ends by bottom.
			for (int fy = ny + 17; i < fights.size() && fy + 9 <= bottom; fy += 10, i++) {
				// When the following row would not fit and fights remain after this one, this slot
				// shows "+N more": 4 fights with room for two rows draw the first fight, then "+3
				// more".
				if (i < fights.size() - 1 && fy + 19 > bottom) {
					ScrollText.draw(ms, ScrollText.Face.BODY, "+" + (fights.size() - i) + " more", tx, fy, 0xFF6E5B42);
					break;
				}
				CompoundNBT f = fights.func_150305_b(i);
				String tag = f.func_74779_i("label");
				int tagW = ScrollText.width(ScrollText.Face.BODY, tag);
				String cr = "CR " + f.func_74762_e("cr") + (f.func_74767_n("wall") ? " · WALL" : "");
				int crW = ScrollText.width(ScrollText.Face.BODY, cr);
				ScrollText.drawRight(ms, ScrollText.Face.BODY, tag, tx + tw, fy, labelColor(tag));
				ScrollText.drawRight(ms, ScrollText.Face.BODY, cr, (tx + tw) - tagW - 8, fy, 0xFF6E5B42);
				// A nameless fight shows its character id through JutsuData.words; the name gets
				// the width the tag and CR leave.
				String name = safe(f.func_74779_i("name"), JutsuData.words(f.func_74779_i("character")));
				ScrollText.drawFit(ms, ScrollText.Face.BODY, name,
						tx, fy, tw - tagW - crW - 20, 0xFF2A2118);
			}
		}
		// The hint fills the 22 px reserved above the foot row.
		if (!hint.isEmpty()) paragraph(ui, "st.card.hint", "Deadly", hint, tx, footY - 22, tw, 2, 0xFFA82E24);

		// The default-mode checkbox sits at the foot of the card.
		modeDefault(ui, hub, c, card, tx, footY, tw);
	}

	// --- Difficulty -------------------------------------------------------
	//
	// A pick is shown as made until the server's snapshot agrees, for at most
	// PICK_PENDING_MS.

	private String pendingMission = "";
	/**
	 * Pending mode pick: the mission it was for, the chosen key (empty when none), and when it was
	 * sent.
	 */
	private String pendingMode = "";
	private long pendingAt;
	/**
	 * Pending pick for new missions' mode and when it was sent; empty means none.
	 */
	private String pendingDefault = "";
	private long pendingDefaultAt;
	/**
	 * Time of the last accepted pick, shared by mode and default picks; starting at 0 lets the
	 * first pick through.
	 */
	private long lastPickAt;

	/**
	 * LEGEND picked at t = 0 while the server still reports the other mode shows LEGEND until the
	 * server agrees or 4000 ms pass, then the stored value.
	 */
	private String shownMode(String mission, String server) {
		String stored = StoryModePicker.normal(server);
		if (!pendingMode.isEmpty() && pendingMission.equals(mission)) {
			// The pending pick is cleared only when its own mission's card is drawn; other cards
			// show their stored value meanwhile.
			if (!stored.equals(pendingMode)
					&& System.currentTimeMillis() - pendingAt <= PICK_PENDING_MS) return pendingMode;
			pendingMode = ""; // confirmed or timed out: show the server's value
		}
		return stored;
	}

	// Same as shownMode, for the mode used by new missions.
	private String shownDefault(String server) {
		String stored = StoryModePicker.normal(server);
		// pendingDefault is not tied to a mission, so any card drawing the checkbox can confirm or
		// expire it.
		if (!pendingDefault.isEmpty()) {
			if (!stored.equals(pendingDefault)
					&& System.currentTimeMillis() - pendingDefaultAt <= PICK_PENDING_MS)
				return pendingDefault;
			pendingDefault = "";
		}
		return stored;
	}

	/** Drops a pick that comes within PICK_SPACING_MS of the last accepted one. */
	private boolean pickReady() {
		// Picks at 1000 ms and 1400 ms: the second, 400 ms later, is dropped and leaves lastPickAt
		// alone; one at 1700 ms passes.
		long now = System.currentTimeMillis();
		if (now - lastPickAt < PICK_SPACING_MS) return false;
		lastPickAt = now;
		return true;
	}

	private void modeKeys(ScrollUi ui, ScrollHubScreen hub, CompoundNBT c, CompoundNBT card, int tx, int y, int tw) {
		// The shown mode includes a pending pick, so the highlight moves at once on click.
		String mission = card.func_74779_i("mission");
		String current = shownMode(mission, card.func_74779_i("mode"));
		ToIntFunction<String> body = s -> ScrollText.width(ScrollText.Face.BODY, s);
		// Buttons go left to right from kx, set from the right text edge minus
		// StoryModePicker.rowWidth, each advanced by its width plus 3 px.
		int kx = (tx + tw) - StoryModePicker.rowWidth(body);
		// A card without a mission id still shows the keys but can't change them; the tooltip says
		// so.
		boolean usable = !mission.isEmpty();
		for (String key : StoryModePicker.KEYS) {
			int kw = StoryModePicker.keyWidth(key, body);
			boolean on = key.equals(current);
			boolean legend = "LEGEND".equals(key);
			String id = "st.card.mode." + key.toLowerCase(Locale.ROOT);
			// The current key is highlighted, LEGEND in the seal style and others in gold; the
			// rest stay quiet.
			ScrollWidgets.Style style = !on ? ScrollWidgets.QUIET
					: legend ? ScrollWidgets.SEAL : ScrollWidgets.GOLD_BTN;
			// Clicking the key already shown does nothing; pickMode runs only for another key on a
			// usable card.
			if (ScrollWidgets.button(ui, id, kx, y, kw, 14, style, key, 8 | (usable ? 0 : 2))
					&& !on && usable) pickMode(hub, card, mission, key);
			if (ui.hovered(id)) ui.tooltip(capital(key) + " mode" + (on ? " (this story)" : ""),
					modeTooltip(c, card, key, on, usable));
			kx += kw + 3;
		}
	}

	/**
	 * Sentences in a fixed order: what the mode does, the reward note, then either the unusable
	 * note alone or the story's status, seal line, seal warning and squadmate note.
	 */
	static String modeTooltip(CompoundNBT c, CompoundNBT card, String key, boolean on, boolean usable) {
		StringBuilder b = new StringBuilder();
		if ("LEGEND".equals(key))
			b.append("Enemies have 30% more health and damage, every phase from the start and elite tier +1. "
					+ "Clear a story with every fight in Legend for its Legend seal (a little Ryo, once).");
		else b.append("The fight as designed. The default for every story.");
		b.append(" First-clear XP and Ryo are the same in both modes.");
		if (!usable) return b.append(" This card can't change its mode.").toString();
		// mode_own tells whether the shown mode was picked for this story or follows the default.
		if (on) b.append(card.func_74767_n("mode_own")
				? " Picked for this story." : " This story follows your mode for new missions.");
		else b.append(" Click to play this story in ").append(capital(key))
				.append(". It applies from the next fight that starts.");
		String seal = card.func_74779_i("seal_line");
		if (!seal.isEmpty()) b.append(' ').append(seal);
		// Warns only on the non-LEGEND key while seal_risk is set, the same case in which pickMode
		// asks for confirmation.
		if (!on && !"LEGEND".equals(key) && card.func_74767_n("seal_risk"))
			b.append(" Switching now ends this run's Legend seal.");
		CompoundNBT sync = c.func_74775_l("sync");
		if (!sync.isEmpty()) b.append(" While you help ").append(safe(sync.func_74779_i("owner"), "a squadmate"))
				.append(", their fights use their mode.");
		return b.toString();
	}

	private void pickMode(ScrollHubScreen hub, CompoundNBT card, String mission, String key) {
		// send does the whole pick: throttle, network action "mode." plus the key, pending state,
		// toast and refresh.
		Runnable send = () -> {
			// The throttle is checked when send runs, so a modal confirmed later is judged at that
			// moment.
			if (!pickReady()) return;
			ChronicleNetwork.sendStoryAction("mode." + key.toLowerCase(Locale.ROOT), mission);
			pendingMission = mission;
			pendingMode = key;
			pendingAt = System.currentTimeMillis();
			hub.toast(ScrollIcons.set("sec_missions"), capital(key) + " mode: from the next fight.");
			hub.refreshSoon();
		};
		// Leaving Legend on a run with seal_risk goes through a modal whose Switch button runs
		// send; every other pick runs it directly.
		if (!"LEGEND".equals(key) && card.func_74767_n("seal_risk")) {
			ScrollModal modal = new ScrollModal(ScrollIcons.set("act_notice"), "Leave Legend mode?", null, "Switch", send);
			modal.note("This run has had Legend fights. Switching to " + capital(key)
					+ " now means it can't earn the Legend seal.");
			hub.openModal(modal);
		} else send.run();
	}

	private void modeDefault(ScrollUi ui, ScrollHubScreen hub, CompoundNBT c, CompoundNBT card, int tx, int y, int tw) {
		MatrixStack ms = ui.ms;
		// Checkbox that makes the shown mode the default for new missions.
		String mission = card.func_74779_i("mission");
		// Nothing is drawn for an empty card or one without a mission id.
		if (card.isEmpty() || mission.isEmpty()) return;

		String shown = shownMode(mission, card.func_74779_i("mode"));
		String def = shownDefault(c.func_74779_i("mode_default"));
		// Both sides include their pending picks, so the tick follows a fresh choice before the
		// server confirms it.
		boolean on = shown.equals(def);
		String label = on ? "Used for new missions" : "Use for new missions";
		int lw = ScrollText.width(ScrollText.Face.BODY, label);
		// 13 px is the 9 px box plus the 4 px gap before the label.
		int hitW = 13 + lw; // the box, the gap, then the words
		boolean hover = ui.region("st.card.mode.default", tx, y - 1, hitW, 12);
		// A drawn box, ticked when this mode is already the default.
		int box = 9;
		// A faint green fill when ticked, lit paper otherwise.
		ScrollDraw.fill(ms, tx, y + 1, box, box, on ? ScrollPalette.withAlpha(0xFF3E7B4A, 64) : ScrollPalette.PAPER_LIT);
		ScrollDraw.frame(ms, tx, y + 1, box, box, 1, on ? 0xFF3E7B4A : hover ? 0xFF2A2118 : 0xFF6E5B42);
		if (on) {
			// Five 1 px columns, each 2 px tall, form the tick: down from x + 2 to x + 3, then up
			// to x + 6.
			ScrollDraw.fill(ms, tx + 2, y + 5, 1, 2, 0xFF3E7B4A);
			ScrollDraw.fill(ms, tx + 3, y + 6, 1, 2, 0xFF3E7B4A);
			ScrollDraw.fill(ms, tx + 4, y + 5, 1, 2, 0xFF3E7B4A);
			ScrollDraw.fill(ms, tx + 5, y + 4, 1, 2, 0xFF3E7B4A);
			ScrollDraw.fill(ms, tx + 6, y + 3, 1, 2, 0xFF3E7B4A);
		}
		ScrollText.draw(ms, ScrollText.Face.BODY, label, tx + box + 4, y + 2,
				on ? 0xFF6E5B42 : hover ? 0xFF2A2118 : 0xFF4A3B2A);
		// StoryModePicker.defaultNote for the shown default is right-aligned on the same row.
		ScrollText.drawRight(ms, ScrollText.Face.BODY, StoryModePicker.defaultNote(def), tx + tw, y + 2, 0xFF6E5B42);
		if (hover) ui.tooltip(on ? "Used for new missions" : "Use for new missions",
				on
						? capital(shown) + " is your mode for new missions: every story without its own pick plays in it, including ones you begin later. Pick the other mode above, then tick this to use that one instead."
						: "Make " + capital(shown) + " your mode for new missions: every story without its own pick plays in it, including ones you begin later. Now: "
								+ capital(def) + ". Stories with their own pick keep it.");
		// Only an unticked box reacts, and only when the throttle allows; a ticked box unticks
		// itself once the other mode is chosen above.
		if (!on && ui.clicked("st.card.mode.default") && pickReady()) {
			ChronicleNetwork.sendStoryAction("mode_default." + shown.toLowerCase(Locale.ROOT), mission);
			pendingDefault = shown;
			pendingDefaultAt = System.currentTimeMillis();
			hub.toast(ScrollIcons.set("sec_missions"), "New missions: " + capital(shown) + " mode.");
			hub.refreshSoon();
		}
	}

	private void powerBox(MatrixStack ms, int x, int y, int w, String label, int value, int ink) {
		// Negative values are shown as 0; the label is centred at the top and the value below it
		// in the title face.
		ScrollKit.well(ms, x, y, w, 38);
		ScrollText.drawCentered(ms, ScrollText.Face.BODY, label, x + w / 2, y + 5, 0xFF6E5B42);
		ScrollText.drawCentered(ms, ScrollText.Face.TITLE, String.valueOf(Math.max(0, value)), x + w / 2, y + 15, ink);
	}

	/**
	 * What your power is made of, in words: level plus the kit bonus, and the
	 * kit's named parts.
	 */
	static String powerBreakdown(CompoundNBT card, CompoundNBT power) {
		// Level 20, kit bonus 15 and kit cap 30 start "Level 20 + kit 15 (the kit counts up to
		// 30)"; the cap note appears only for a positive cap.
		StringBuilder b = new StringBuilder();
		b.append("Level ").append(card.func_74762_e("level")).append(" + kit ")
				.append(card.func_74762_e("kit_bonus"));
		if (power.func_74762_e("kit_cap") > 0)
			b.append(" (the kit counts up to ").append(power.func_74762_e("kit_cap")).append(")");

		CompoundNBT parts = power.func_74775_l("parts");
		List<String> named = new ArrayList<>();
		// Each part becomes its worded key plus value; sorting the finished strings keeps the
		// order fixed whatever order the keys come in.
		for (String key : parts.func_150296_c())
			named.add(JutsuData.words(key) + " " + parts.func_74762_e(key));
		if (!named.isEmpty()) {
			Collections.sort(named);
			b.append(". Kit: ").append(String.join(", ", named));
		}
		return b.append(". Your power is your level plus the powers you own.").toString();
	}

	// The open story whose card is shown on the right.
	private String offerSelected = "";

	// Categories the player has folded away.
	private final Set<String> offerFolded = new HashSet<>();

	/**
	 * Parallel arrays: OFFER_CATEGORY_NAMES[k] names OFFER_CATEGORIES[k], and this order is the
	 * display order on the Open Stories tab.
	 */
	static final String[] OFFER_CATEGORIES = {"clan", "kg", "power", "side", "chronicle"};
	static final String[] OFFER_CATEGORY_NAMES = {
			"CLAN CHAPTERS", "KEKKEI GENKAI CHAPTERS", "POWER CHAINS", "SIDE STORIES", "LEGEND CHRONICLES"
	};

	static String offerCategory(CompoundNBT offer) {
		// A sent category wins even if it is not in OFFER_CATEGORIES; renderOffers files such
		// offers under the last group.
		String category = offer.func_74779_i("category");
		if (!category.isEmpty()) return category;
		// No category sent: derive it from the kind.
		String kind = offer.func_74779_i("kind");
		// CLAN splits on the mission id prefix "kg_"; any kind other than CLAN, POWER or SIDE,
		// empty included, becomes chronicle.
		if ("CLAN".equals(kind)) return offer.func_74779_i("mission").startsWith("kg_") ? "kg" : "clan";
		return "POWER".equals(kind) ? "power" : "SIDE".equals(kind) ? "side" : "chronicle";
	}

	/**
	 * Unknown or null categories fall to gold ink, as chronicle does.
	 */
	static int offerAccent(String category) {
		switch (category == null ? "" : category) {
			case "clan": return HubSection.BLOODLINE.accent;
			case "kg": return HubSection.JUTSU.accent;
			case "power": return 0xFFA82E24;
			case "side": return HubSection.MISSIONS.accent;
			default: return GOLD_INK;
		}
	}

	/** The group, then the arc when it differs, in capitals. */
	static String offerHeading(CompoundNBT offer) {
		// The arc is added only when present and different from the group, so a matching arc shows
		// the group once.
		String group = offer.func_74779_i("group");
		String arc = offer.func_74779_i("arc_name");
		return ScrollText.upper(!arc.isEmpty() && !arc.equals(group) ? group + " \u00b7 " + arc : group);
	}

	/** The heading for the begin prompt: the group, then the arc when it differs. */
	static String titleCase(CompoundNBT offer) {
		// Same text as offerHeading without ScrollText.upper; confirmBegin drops the subheading
		// when it is empty.
		String group = offer.func_74779_i("group");
		String arc = offer.func_74779_i("arc_name");
		return !arc.isEmpty() && !arc.equals(group) ? group + " \u00b7 " + arc : group;
	}

	/**
	 * Every story open to begin, grouped by category, with the selected one's
	 * card on the right.
	 */
	void renderOffers(ScrollUi ui, ScrollHubScreen hub, CompoundNBT story, int x, int y, int w, int h) {
		// Left card lists open stories in foldable groups inside a scroll area; the right column
		// holds the shared card and a fixed help card.
		MatrixStack ms = ui.ms;
		CompoundNBT c = story.func_74775_l("chronicle");
		ListNBT offers = c.func_150295_c("offers", 10);
		int more = c.func_74762_e("offers_more");
		// busy disables every BEGIN button and adds a one-line notice above the list.
		boolean busy = c.func_150297_b("active", 10);

		// A story can leave the list while it's selected; fall back to the first.
		if (entry(c, "offer:" + offerSelected) == null)
			offerSelected = offers.isEmpty() ? "" : offers.func_150305_b(0).func_74779_i("mission");

		// With the 10 px gap, the card column lines up with the Story tab's.
		int lw = LEFT_W;
		ScrollKit.card(ms, x, y, lw, h);
		int tx = x + 10;
		int tw = lw - 20;
		ScrollText.draw(ms, ScrollText.Face.BODY, "OPEN STORIES", tx, y + 8, 0xFFA82E24);
		// The count includes stories not sent as rows.
		int total = offers.size() + more;
		// No count text at all when nothing can begin.
		String count = total == 0 ? "" : total + " CAN BEGIN NOW";
		ScrollText.drawRight(ms, ScrollText.Face.BODY, count, tx + tw, y + 8, 0xFF6E5B42);

		int listY = y + 22;
		if (busy) {
			String on = c.func_74775_l("active").func_74779_i("title");
			paragraph(ui, "st.offer.busy", "One at a time",
					"You are on " + safe(on, "a story mission") + ". Finish it first: one story mission plays at a time.",
					tx, listY, tw, 1, GOLD_INK);
			listY += 14;
		}

		if (offers.isEmpty()) {
			paragraph(ui, "st.offer.none", "Open stories",
					"No story is waiting to begin right now. Side stories and Legend Chronicles open as your story "
							+ "goes on, clan chapters once your own Prologue is done, and power chains once you hold their key.",
					tx, listY + 2, tw, 4, 0xFF4A3B2A);
		} else {
			// Rows are 50 px with a 4 px gap and bands 18 px; the list runs to 6 px above the
			// card's bottom.
			int rowH = 50;
			int gap = 4;
			int headH = 18;
			int listH = (y + h - 6) - listY;

			// One list of offer indices per category, in OFFER_CATEGORIES order; the indices also
			// keep each row's ids stable.
			List<List<Integer>> groups = new ArrayList<>();
			for (int k = 0; k < OFFER_CATEGORIES.length; k++) groups.add(new ArrayList<>());
			for (int i = 0; i < offers.size(); i++) {
				String category = offerCategory(offers.func_150305_b(i));
				int k = Arrays.asList(OFFER_CATEGORIES).indexOf(category);
				// indexOf gives -1 for a category outside the array, and those offers join the
				// last group.
				groups.get(k < 0 ? OFFER_CATEGORIES.length - 1 : k).add(Integer.valueOf(i));
			}
			// Total scroll height: 3 clan offers unfolded, 1 side offer folded and more > 0 give
			// 14 + (18 + 3 × 54) + 18 = 212 px.
			int content = more > 0 ? 14 : 0;
			for (int k = 0; k < groups.size(); k++)
				if (!groups.get(k).isEmpty())
					content += headH + (offerFolded.contains(OFFER_CATEGORIES[k]) ? 0 : groups.get(k).size() * (rowH + gap));

			// beginScroll returns the current offset for this content height and is paired with
			// endScroll below.
			int off = ScrollWidgets.beginScroll(ui, "st.offers", tx, listY, tw + 4, listH, content);
			// Rows are 8 px narrower when the content is taller than the view.
			int rw = content > listH ? tw - 8 : tw;
			// ry walks the whole list shifted by the offset; bands and rows outside the view are
			// not drawn, but ry still advances so later rows keep their place.
			int ry = listY - off;
			for (int k = 0; k < groups.size(); k++) {
				List<Integer> group = groups.get(k);
				if (group.isEmpty()) continue;
				String category = OFFER_CATEGORIES[k];
				boolean folded = offerFolded.contains(category);
				if (ry + headH >= listY && ry <= listY + listH)
					offerHeader(ui, category, OFFER_CATEGORY_NAMES[k], group.size(), folded, tx, ry, rw, headH);
				ry += headH;
				// A folded group adds only its band, matching the content sum above.
				if (folded) continue;
				for (int i : group) {
					if (ry + rowH >= listY && ry <= listY + listH)
						offerRow(ui, hub, offers.func_150305_b(i), i, busy, tx, ry, rw, rowH);
					ry += rowH + gap;
				}
			}
			// The "+N more" line follows the last band or row inside the scroll area.
			if (more > 0)
				ScrollText.draw(ms, ScrollText.Face.BODY,
						"+" + more + " more: finish an open story to see the next ones", tx, ry + 2, 0xFF6E5B42);
			ScrollWidgets.endScroll(ui, "st.offers");
		}

		// The right column: the selected story's card and how open stories work.
		int rx = x + lw + 10;
		// Same column split as render, so the card lands in the same place on both tabs.
		int rw = w - lw - 10;
		// The card follows offerSelected, which the fallback above keeps pointing at an offer
		// still in the list.
		card(ui, hub, c, entry(c, "offer:" + offerSelected), rx, y, rw, CARD_H);
		int hy = y + CARD_H + 8;
		int hh = (y + h) - hy;
		ScrollKit.card(ms, rx, hy, rw, hh);
		ScrollText.draw(ms, ScrollText.Face.BODY, "HOW THEY WORK", rx + 10, hy + 8, 0xFFA82E24);
		int by = hy + 22;
		by = bullet(ui, "st.offer.how1", ScrollIcons.set("sec_missions"), "One at a time",
				"Begin one when you are free: one story mission plays at a time.",
				rx + 10, by, rw - 20) + 4;
		by = bullet(ui, "st.offer.how2", ScrollIcons.set("order_reward"), "Rewards",
				"First-clear rewards are paid once.", rx + 10, by, rw - 20) + 4;
		bullet(ui, "st.offer.how3", ScrollIcons.set("act_notice"), "Orders",
				"Your saga's next orders wait while you play one.", rx + 10, by, rw - 20);
	}

	/** A category band; clicking it folds or unfolds its stories. */
	private void offerHeader(ScrollUi ui, String category, String name, int count, boolean folded, int x, int y, int w, int h) {
		// Band for one category; a click toggles whether its rows are shown.
		MatrixStack ms = ui.ms;
		String id = "st.offer.cat." + category;
		boolean hover = ui.region(id, x, y, w, h - 2);
		// remove returns false when the category was not folded, so the click adds it; otherwise
		// the remove alone unfolds it. folded was read before this call, so the change shows next
		// frame.
		if (ui.clicked(id) && !offerFolded.remove(category)) offerFolded.add(category);
		int accent = offerAccent(category);
		ScrollDraw.fill(ms, x, y + 1, w, h - 4, ScrollPalette.withAlpha(accent, hover ? 64 : 36));
		ScrollDraw.fill(ms, x, y + h - 3, w, 1, ScrollPalette.withAlpha(accent, 176));
		String mark = folded ? "+" : "-";
		ScrollText.draw(ms, ScrollText.Face.BODY, mark, x + 4, y + 4, accent);
		// The name is placed after a "+"-wide slot in both states, so it stays put when the mark
		// changes.
		int nx = x + 6 + ScrollText.width(ScrollText.Face.BODY, "+") + 4;
		String countText = String.valueOf(count);
		ScrollText.drawRight(ms, ScrollText.Face.BODY, countText, x + w - 4, y + 4, 0xFF6E5B42);
		// The name is fitted between the mark and the right-aligned count with 8 px to spare.
		ScrollText.drawFit(ms, ScrollText.Face.BODY, name, nx, y + 4,
				(x + w - 12 - ScrollText.width(ScrollText.Face.BODY, countText)) - nx, accent);
		if (hover)
			ui.tooltip(ScrollText.upper(name), folded ? "Click to show these stories." : "Click to fold these stories away.");
	}

	/** Selecting shows the story's card; BEGIN commits. */
	private void offerRow(ScrollUi ui, ScrollHubScreen hub, CompoundNBT o, int index, boolean busy, int x, int y, int w, int h) {
		MatrixStack ms = ui.ms;
		// The row's index in the offers list makes its region and button ids unique.
		String mission = o.func_74779_i("mission");
		int accent = offerAccent(offerCategory(o));
		boolean on = mission.equals(offerSelected);
		boolean hover = ui.region("st.offer.pick." + index, x, y, w, h);
		// Clicking the row only selects it; the card on the right follows next frame.
		if (ui.clicked("st.offer.pick." + index)) offerSelected = mission;
		// The accent rides the left edge in every state.
		if (on) ScrollKit.cardSelected(ms, x, y, w, h, accent);
		else {
			ScrollDraw.fill(ms, x, y, w, h, ScrollPalette.withAlpha(ScrollPalette.PAPER_LIT, hover ? 208 : 144));
			ScrollDraw.frame(ms, x, y, w, h, 1, ScrollPalette.PAPER_LINE);
		}
		// The 3 px accent stripe is drawn over the background in both states.
		ScrollDraw.fill(ms, x + 1, y + 1, 3, h - 2, accent);

		int bw = 72;
		// BEGIN is 72 px wide, 8 px in from the right; the text columns stop 8 px before it.
		int bx = x + w - 8 - bw;
		int tx = x + 10;
		int tw = (bx - 8) - tx;
		ScrollText.drawFit(ms, ScrollText.Face.BODY, offerHeading(o), tx, y + 5, tw, on ? accent : 0xFF6E5B42);
		ScrollText.drawFit(ms, ScrollText.Face.LABEL, o.func_74779_i("title"), tx, y + 16, tw, 0xFF2A2118);
		String summary = o.func_74779_i("summary");
		// The summary is cut to one line; the row's tooltip below shows it whole.
		ScrollText.draw(ms, ScrollText.Face.BODY, ScrollText.fitQuiet(ScrollText.Face.BODY, summary, tw), tx, y + 34, 0xFF4A3B2A);
		// The summary is clipped to the column; hovering the row shows it whole.
		if (hover && !ui.hovered("st.offer.begin." + index))
			ui.tooltip(o.func_74779_i("title"), safe(summary, o.func_74779_i("stage")));

		// Recommended power and the difficulty label.
		CompoundNBT card = o.func_74775_l("card");
		// Shows "REC" with the recommended power, plus the label in its colour when there is one.
		if (!card.isEmpty()) {
			String label = card.func_74779_i("label");
			String line = "REC " + card.func_74762_e("recommended")
					+ (label.isEmpty() ? "" : " \u00b7 " + label);
			ScrollText.drawRight(ms, ScrollText.Face.BODY, line, bx + bw, y + 34,
					label.isEmpty() ? 0xFF6E5B42 : labelColor(label));
		}

		// When busy the button is quiet and its click ignored; a real click also selects the row
		// before the confirmation opens.
		if (ScrollWidgets.button(ui, "st.offer.begin." + index, bx, y + 7, bw, 20,
				busy ? ScrollWidgets.QUIET : HubSection.MISSIONS.buttonStyle(),
				"BEGIN", (busy ? 2 : 0) | 8) && !busy) {
			offerSelected = mission;
			confirmBegin(hub, o);
		}
		if (busy && ui.hovered("st.offer.begin." + index))
			ui.tooltip("One story at a time", "Finish or abandon your current story mission first. This story waits here until you are free.");
	}

	private void confirmAbandon(ScrollHubScreen hub, CompoundNBT a) {
		// The mission id is captured when the prompt opens; confirming sends "abandon" for it and
		// asks for a refresh.
		String mission = a.func_74779_i("mission");
		ScrollModal modal = new ScrollModal(ScrollIcons.set("act_notice"),
				"Abandon " + safe(a.func_74779_i("title"), "this mission") + "?", null, "Abandon", () -> {
					ChronicleNetwork.sendStoryAction("abandon", mission);
					hub.refreshSoon();
				});
		modal.note("The mission stops and its tracker clears. Rewards you already earned stay; this mission's progress "
				+ "resets, and you can play it again later.");
		hub.openModal(modal);
	}

	/**
	 * Same active-mission test that picks and now use.
	 */
	private static boolean busy(CompoundNBT c) {
		return c.func_150297_b("active", 10);
	}

	private void confirmHear(ScrollHubScreen hub, CompoundNBT r) {
		// Subheaded with the record's name and act; power rows appear only when the record has a
		// card.
		String mission = r.func_74779_i("mission");
		ScrollModal modal = new ScrollModal(ScrollIcons.set("sec_village"),
				"Hear " + safe(r.func_74779_i("title"), "this Record") + "?",
				ScrollText.upper(r.func_74779_i("name") + " \u00b7 " + r.func_74779_i("act")),
				"Hear", () -> {
					ChronicleNetwork.sendStoryAction("hear_record", mission);
					hub.refreshSoon();
				});
		CompoundNBT card = r.func_74775_l("card");
		if (!card.isEmpty()) {
			modal.row("Recommended power", String.valueOf(card.func_74762_e("recommended")));
			String label = card.func_74779_i("label_name");
			// Your power carries the label name when there is one.
			modal.row("Your power", card.func_74762_e("power") + (label.isEmpty() ? "" : " \u00b7 " + label));
		}
		modal.note("You play it as a Memory in that village's headband. "
				+ "Records give XP and titles, never rank. An Act I Record uses one finished Duty.");
		hub.openModal(modal);
	}

	private void confirmAccept(ScrollHubScreen hub, CompoundNBT o) {
		// Subheaded with the order's stage; confirming sends "accept_order" for the captured
		// mission.
		String mission = o.func_74779_i("mission");
		ScrollModal modal = new ScrollModal(ScrollIcons.set("sec_missions"),
				"Accept " + safe(o.func_74779_i("title"), "these orders") + "?",
				ScrollText.upper(o.func_74779_i("stage")), "Accept", () -> {
					ChronicleNetwork.sendStoryAction("accept_order", mission);
					hub.refreshSoon();
				});
		CompoundNBT card = o.func_74775_l("card");
		if (!card.isEmpty()) {
			modal.row("Recommended power", String.valueOf(card.func_74762_e("recommended")));
			String label = card.func_74779_i("label_name");
			modal.row("Your power", card.func_74762_e("power") + (label.isEmpty() ? "" : " \u00b7 " + label));
		}
		modal.note("The mission starts now and your tracker shows where to go.");
		hub.openModal(modal);
	}

	private void confirmBegin(ScrollHubScreen hub, CompoundNBT o) {
		// The modal may stay open while snapshots change, so its confirm action checks again
		// before sending.
		String mission = o.func_74779_i("mission");
		String heading = titleCase(o);
		ScrollModal modal = new ScrollModal(ScrollIcons.set("sec_missions"),
				"Begin " + safe(o.func_74779_i("title"), "this story") + "?",
				heading.isEmpty() ? null : heading, "Begin", () -> {
					// Re-check the latest snapshot: the story may have closed
					// while the prompt was open.
					if (entry(IceeMenuClientState.getStory().func_74775_l("chronicle"), "offer:" + mission) == null) {
						hub.toast(ScrollIcons.set("act_notice"), "That story isn't open any more.");
						return;
					}
					// Reached only when the offer is still in the latest snapshot read at confirm
					// time, not the one that opened the prompt.
					ChronicleNetwork.sendStoryAction("begin", mission);
					hub.refreshSoon();
				});
		CompoundNBT card = o.func_74775_l("card");
		if (!card.isEmpty()) {
			modal.row("Recommended power", String.valueOf(card.func_74762_e("recommended")));
			String label = card.func_74779_i("label_name");
			modal.row("Your power", card.func_74762_e("power") + (label.isEmpty() ? "" : " \u00b7 " + label));
		}
		modal.note("One story mission plays at a time, and your saga's next orders wait until you finish this one.");
		hub.openModal(modal);
	}

	// The Chronicle ledger: completed count, titles and per-arc progress.
	private void ledger(ScrollUi ui, CompoundNBT c, int x, int y, int w, int h) {
		// A count line, one row of title chips, then a scrolling list of arcs with progress pips.
		MatrixStack ms = ui.ms;
		ScrollKit.card(ms, x, y, w, h);
		int tx = x + 10;
		int tw = w - 20;
		ScrollText.draw(ms, ScrollText.Face.BODY, "CHRONICLE LEDGER", tx, y + 8, 0xFFA82E24);
		int done = c.func_74762_e("completed");
		int seals = c.func_74762_e("seals");
		// With seals the line reads like "12 DONE · 1 LEGEND SEAL"; without, "1 MISSION DONE" or
		// "12 MISSIONS DONE".
		String doneLine = seals > 0
				? done + " DONE \u00b7 " + seals + (seals == 1 ? " LEGEND SEAL" : " LEGEND SEALS")
				: done + (done == 1 ? " MISSION" : " MISSIONS") + " DONE";
		ScrollText.drawRight(ms, ScrollText.Face.BODY, doneLine, tx + tw, y + 8,
				seals > 0 ? GOLD_INK : 0xFF6E5B42);
		int doneW = ScrollText.width(ScrollText.Face.BODY, doneLine);
		// The seal tooltip region covers only the right-aligned text, measured back from the right
		// edge.
		if (seals > 0 && ui.region("st.ledger.seals", (tx + tw) - doneW, y + 6, doneW, 11))
			ui.tooltip("Legend seals", seals + (seals == 1 ? " mission" : " missions")
					+ " cleared with every fight in Legend mode. Each seal pays a little Ryo once and counts for your collection.");

		// A list of strings.
		ListNBT titles = c.func_150295_c("titles", 8);
		// Title chips on one line; what doesn't fit is counted as "+N".
		int ty = y + 21;
		if (!titles.isEmpty()) {
			int cx = tx;
			for (int i = 0; i < titles.size(); i++) {
				String t = ScrollText.upper(titles.func_150307_f(i));
				int cw = ScrollKit.chipWidth(t);
				// Before any chip but the last, 26 px stay free for the "+N" marker; a chip that
				// would cross that line is counted with all after it. The last chip may use the
				// full width.
				if (cx + cw > tx + tw - (i < titles.size() - 1 ? 26 : 0)) {
					ScrollText.draw(ms, ScrollText.Face.BODY, "+" + (titles.size() - i), cx, ty + 2, 0xFF6E5B42);
					break;
				}
				ScrollKit.chip(ms, cx, ty, t, GOLD_INK);
				cx += cw + 4;
			}
		} else {
			ScrollText.drawFit(ms, ScrollText.Face.BODY, "Titles: finish a village's Records to earn one.", tx, ty + 2, tw, 0xFF6E5B42);
		}

		// The arc list scrolls.
		ListNBT arcs = c.func_150295_c("arcs", 10);
		// arcs_more counts arcs not sent, shown as a line after the list.
		int more = c.func_74762_e("arcs_more");
		int listY = ty + 16;
		int listH = (y + h - 6) - listY;
		int rowH = 22;
		// 22 px per arc plus 12 for the "more" line: 5 arcs with more > 0 give 122 px.
		int content = arcs.size() * rowH + (more > 0 ? 12 : 0);
		int off = ScrollWidgets.beginScroll(ui, "st.arcs", tx, listY, tw + 4, listH, content);
		// 8 px narrower when the list must scroll.
		int rw = content > listH ? tw - 8 : tw;
		for (int i = 0; i < arcs.size(); i++) {
			CompoundNBT a = arcs.func_150305_b(i);
			int ry = listY + i * rowH - off;
			// Rows entirely outside the view are skipped; a partly visible row is drawn whole.
			if (ry + rowH < listY || ry > listY + listH) continue;
			boolean now = a.func_74767_n("now");
			int total = Math.max(0, a.func_74762_e("total"));
			// total is floored at 0 and done clamped into 0..total; complete needs at least one
			// entry.
			int got = Math.max(0, Math.min(total, a.func_74762_e("done")));
			boolean complete = total > 0 && got == total;
			String count = got + " / " + total;
			int countW = ScrollText.width(ScrollText.Face.BODY, count);
			// pips returns the width it used, so the group text stops 8 px before it.
			int pipsW = pips(ms, tx + rw, ry + 2, got, total, now ? HubSection.MISSIONS.accent : 0xFF3E7B4A);
			ScrollText.drawFit(ms, ScrollText.Face.BODY, ScrollText.upper(a.func_74779_i("group")),
					tx, ry + 1, rw - pipsW - 8, now ? HubSection.MISSIONS.accent : 0xFF6E5B42);
			ScrollText.drawRight(ms, ScrollText.Face.BODY, count, tx + rw, ry + 11, complete ? 0xFF3E7B4A : 0xFF4A3B2A);
			String name = a.func_74779_i("name");
			ScrollText.draw(ms, ScrollText.Face.BODY, ScrollText.fitQuiet(ScrollText.Face.BODY, name, rw - countW - 8),
					tx, ry + 11, now ? 0xFF2A2118 : 0xFF4A3B2A);
			// A finished arc is underlined.
			if (complete)
				ScrollDraw.fill(ms, tx, ry + 19, Math.min(rw - countW - 8, ScrollText.width(ScrollText.Face.BODY, name)), 1,
						ScrollPalette.withAlpha(0xFF3E7B4A, 144));
			// Tooltip only when there are seals to show or the name was cut.
			int arcSeals = a.func_74762_e("seals");
			// The region starts no higher than the list top, so a row scrolled partly above the
			// list can't catch the mouse there.
			if (ui.region("st.arc." + i, tx, Math.max(listY, ry), rw, rowH)
					&& (arcSeals > 0 || ScrollText.width(ScrollText.Face.BODY, name) > rw - countW - 8))
				ui.tooltip(name, a.func_74779_i("group") + " \u00b7 " + count + " done"
						+ (arcSeals > 0 ? " \u00b7 " + arcSeals + (arcSeals == 1 ? " Legend seal" : " Legend seals") : ""));
		}
		// Placed right after the last arc in scrolled coordinates.
		if (more > 0)
			ScrollText.draw(ms, ScrollText.Face.BODY, "+" + more + " more stories you haven't started",
					tx, listY + arcs.size() * rowH - off + 1, 0xFF6E5B42);
		ScrollWidgets.endScroll(ui, "st.arcs");
	}

	private static int pips(MatrixStack ms, int rightX, int y, int done, int total, int fill) {
		// Up to twelve pips; past that, a bar.
		if (total <= 0) return 0;
		// More than 12: a 48 px bar filled to done / total.
		if (total > 12) {
			int w = 48;
			ScrollKit.bar(ms, rightX - w, y, w, 6, (float) done / total, fill, 0);
			return w;
		}
		int pw = 4;
		int gap = 1;
		// 4 px pips with 1 px gaps take total × 5 - 1 px, right-aligned to rightX: 5 pips take 24
		// px, 12 take 59 px.
		int w = total * (pw + gap) - gap;
		int x = rightX - w;
		for (int i = 0; i < total; i++) {
			int px = x + i * (pw + gap);
			// Done pips are filled with a lighter top line; the rest are empty framed slots.
			if (i < done) {
				ScrollDraw.fill(ms, px, y, pw, 6, fill);
				ScrollDraw.hline(ms, px, y, pw, ScrollPalette.lighten(fill, 0.35F));
			} else {
				ScrollDraw.fill(ms, px, y, pw, 6, ScrollPalette.PAPER_TRACK);
				ScrollDraw.frame(ms, px, y, pw, 6, 1, 0xFFB89B6A);
			}
		}
		return w;
	}
}
