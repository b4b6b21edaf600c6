/*
 * Draws the hub's mission board page each frame from the missions NBT snapshot in
 * IceeMenuClientState. The top panel shows the current mission; a tabbed, scrollable contract list
 * fills the space below it. render calls current first, which returns its panel height, then gives
 * board whatever height is left. Buttons send C2S packets through the hub and then ask it to
 * refresh soon. Reroll, turn-in and abandon open a confirmation modal first. The selected tab key
 * lives in the rank field across frames, and the reroll helpers are package-visible so other pages
 * can reuse them.
 */
package net.mcreator.iceeramen.gui.scroll.hub.pages;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.mcreator.iceeramen.gui.scroll.ScrollDraw;
import net.mcreator.iceeramen.gui.scroll.ScrollIcons;
import net.mcreator.iceeramen.gui.scroll.ScrollKit;
import net.mcreator.iceeramen.gui.scroll.ScrollModal;
import net.mcreator.iceeramen.gui.scroll.ScrollPalette;
import net.mcreator.iceeramen.gui.scroll.ScrollText;
import net.mcreator.iceeramen.gui.scroll.ScrollTheme;
import net.mcreator.iceeramen.gui.scroll.ScrollUi;
import net.mcreator.iceeramen.gui.scroll.ScrollWidgets;
import net.mcreator.iceeramen.gui.scroll.hub.HubPage;
import net.mcreator.iceeramen.gui.scroll.hub.HubSection;
import net.mcreator.iceeramen.gui.scroll.hub.ScrollHubScreen;
import net.mcreator.iceeramen.systems.missions.ShinobiMissionDefinition;
import net.mcreator.iceeramen.systems.missions.ShinobiMissionRegistry;
import net.mcreator.iceeramen.systems.progression.IceeMenuClientState;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;

public final class BoardPage implements HubPage {
	/**
	 * One tab of the contract list. The key matches selection and builds widget ids, the detail
	 * text is drawn beside the tabs, and rows holds the offer compounds drawn as contract cards.
	 */
	private static final class Tab {
		final String key;
		final String label;
		final String detail;
		final boolean locked;
		final List<CompoundNBT> rows = new ArrayList<>();

		Tab(String key, String label, String detail, boolean locked) {
			this.key = key;
			this.label = label;
			this.detail = detail;
			this.locked = locked;
		}
	}

	/**
	 * Last turn-in request id issued. It is static, so ids keep rising across page instances, and
	 * it is only touched inside the synchronized nextTurnInRequestId.
	 */
	private static long nextTurnInRequest;
	/**
	 * Key of the selected tab, empty until board picks a default; if it stops matching any tab,
	 * board picks a default again.
	 */
	private String rank = "";

	@Override
	public String id() {
		return "board";
	}

	@Override
	public String label() {
		return "Board";
	}

	@Override
	public String tip() {
		return "One contract at a time";
	}

	/**
	 * Returns a strictly increasing id: the larger of the current millis and the previous id plus
	 * one. Two calls within millisecond 1000 give 1000 then 1001; if the clock then reads 990, the
	 * next id is 1002.
	 */
	private static synchronized long nextTurnInRequestId() {
		long now = Math.max(1L, System.currentTimeMillis());
		nextTurnInRequest = Math.max(now, nextTurnInRequest + 1L);
		return nextTurnInRequest;
	}

	/**
	 * Falls back only when the string is null or whitespace; otherwise the original string is
	 * returned untrimmed.
	 */
	private static String safe(String s, String fb) {
		return s == null || s.trim().isEmpty() ? fb : s;
	}

	/** Hourly-reroll countdown: the snapshot carries the remaining time, and the
	 *  time passed since the snapshot was taken is subtracted locally. */
	private static int rerollSeconds(CompoundNBT missions, boolean arena) {
		// Negative cooldowns from the snapshot clamp to zero.
		int seconds = Math.max(0, missions.func_74762_e("reroll_cooldown_seconds"));
		long at = IceeMenuClientState.getMissionRerollSnapshotUpdatedMs(arena);
		// Whole seconds elapsed are subtracted: a snapshot of 120 seconds taken 45.9 seconds ago
		// gives 120 - 45 = 75. With no snapshot time the raw value is returned; the result never
		// drops below zero.
		return seconds > 0 && at > 0
				? Math.max(0, seconds - (int) ((System.currentTimeMillis() - at) / 1_000L))
				: seconds;
	}

	/** The reroll-button hover text (countdown / accept a mission first /
	 *  ready); empty when the village system is off outside the arena. */
	static String rerollStatus(CompoundNBT missions, boolean arena) {
		if (!arena && !missions.func_74767_n("village_system"))
			return "";
		String kind = arena ? "Arena" : "Village";
		int left = rerollSeconds(missions, arena);
		if (left > 0)
			return kind + " reroll ready in " + StoryPage.clock(left)
					+ " · one reroll per hour";
		// Once the countdown is over, the server's can_reroll flag decides; its lock text is
		// preferred over the generic hint.
		if (!missions.func_74767_n("can_reroll"))
			return safe(missions.func_74779_i("reroll_lock_text"),
					"Accept a mission to use your hourly " + kind.toLowerCase(Locale.ROOT) + " reroll.");
		return kind + " reroll ready · one per hour · it replaces this mission and"
				+ " resets its progress";
	}

	/** Shared button for a village or arena current-mission slot; it only
	 *  accepts clicks while a reroll is available. */
	static void rerollButton(ScrollUi ui, ScrollHubScreen hub, String id, CompoundNBT missions,
			boolean arena, String missionId, int x, int y, int w) {
		int left = rerollSeconds(missions, arena);
		// Enabled only when the server allows it, the local countdown has reached zero, a mission
		// id is present, and, outside the arena, the village system is on.
		boolean ok = missions.func_74767_n("can_reroll") && left == 0 && !missionId.isEmpty()
				&& (arena || missions.func_74767_n("village_system"));
		String label = left > 0 ? "REROLL IN " + StoryPage.clock(left) : "REROLL";
		// The trailing && ok keeps a click on the disabled button from opening the modal.
		if (ScrollWidgets.iconButton(ui, id, x, y, w, 20, ScrollWidgets.GOLD_BTN,
				ScrollIcons.set("act_reroll"), label, (ok ? 0 : 2) | 8) && ok) {
			hub.openModal(new ScrollModal(ScrollIcons.set("act_reroll"),
					"Reroll this mission?",
					"You get a different " + (arena ? "arena" : "village") + " mission.",
					"Reroll", () -> {
						// The packet carries the arena flag and mission id captured when the
						// button was drawn.
						hub.send(new IceeMenuNetwork.RerollMissionC2SPacket(arena, missionId));
						hub.refreshSoon();
					}).gold().note("Its progress is lost. You can reroll once per hour."));
		}
	}

	@Override
	public void render(ScrollUi ui, ScrollHubScreen hub, int x, int y, int w, int h) {
		// The snapshot is read once per frame and shared by both halves, so they agree with each
		// other.
		CompoundNBT missions = IceeMenuClientState.getMissions();
		int ch = current(ui, hub, missions, x, y, w);
		// The board starts 8 pixels below the panel's returned height.
		int by = y + ch + 8;
		board(ui, hub, missions, x, by, w, (y + h) - by);
	}

	private int current(ScrollUi ui, ScrollHubScreen hub, CompoundNBT missions, int x, int y, int w) {
		MatrixStack ms = ui.ms;
		CompoundNBT active = missions.func_74775_l("active_mission");
		boolean procurement = active.func_74767_n("procurement");
		// Panel height is 46 with no active mission, 92 normally, and 120 for procurement, which
		// needs the extra requirement-chip row.
		int h = active.isEmpty() ? 46 : (procurement ? 120 : 92);
		ScrollKit.washi(ms, x, y, w, h);
		ScrollDraw.frame(ms, x, y, w, h, 2, 0xFF3A2E22);
		ScrollDraw.fill(ms, x + 2, y + 2, 4, h - 4, HubSection.MISSIONS.accent);
		if (active.isEmpty()) {
			boolean solo = missions.func_74767_n("single_player_missions");
			ScrollText.draw(ms, ScrollText.Face.LABEL, solo ? "No active solo mission" : "No active village mission", x + 14, y + 8, 0xFF4A3B2A);
			// A board lock takes priority over the solo and village hints.
			String hint = missions.func_74767_n("board_locked") ? "The board below is locked for now; it says why."
					: solo ? "Choose a contract below. No coordinator is required."
					: "Choose a contract below from your village's current rotation.";
			ScrollText.drawFit(ms, ScrollText.Face.BODY, hint, x + 14, y + 26, w - 28, 0xFF6E5B42);
			return h;
		}
		String id = active.func_74779_i("id");
		int bw = 104;
		// Action buttons form a 104-pixel column inset 12 pixels from the right edge; text widths
		// stop short of it.
		int bx = x + w - 12 - bw;
		ScrollText.draw(ms, ScrollText.Face.BODY, "CURRENT MISSION", x + 14, y + 8, 0xFFA82E24);
		ScrollText.drawFit(ms, ScrollText.Face.LABEL, active.func_74779_i("title"), x + 14, y + 20, bx - x - 24, 0xFF2A2118);
		int ty = ScrollText.drawWrapped(ms, ScrollText.Face.BODY, active.func_74779_i("description"), x + 14, y + 36,
				bx - x - 24, 10, 2, 0xFF4A3B2A);
		// The objective index is zero-based in the snapshot and shown one-based; with index 0 and
		// a missing count this reads "OBJECTIVE 1 / 1".
		String obj = "OBJECTIVE " + (active.func_74762_e("objective_index") + 1) + " / " + Math.max(1, active.func_74762_e("objective_count"));
		if (!procurement) {
			ScrollText.draw(ms, ScrollText.Face.BODY, obj + " · " + active.func_74779_i("progress_text"), x + 14, ty + 2, HubSection.MISSIONS.accent);
			ScrollText.drawFit(ms, ScrollText.Face.BODY, active.func_74779_i("village") + " · " + active.func_74779_i("category") + " · " + active.func_74779_i("scope") + " · village points " + active.func_74763_f("village_points") + " on success", x + 14, y + h - 14, bx - x - 24, 0xFF6E5B42);
		} else {
			ListNBT reqs = active.func_150295_c("item_requirements", 10);
			int ix = x + 14, iy = ty + 2;
			// Only the first three requirements get chips; each chip's returned width plus 6
			// advances ix.
			for (int i = 0; i < reqs.size() && i < 3; i++) {
				CompoundNBT r = reqs.func_150305_b(i);
				boolean sat = r.func_74767_n("satisfied");
				String t = r.func_74779_i("display") + " " + r.func_74762_e("owned") + " / " + r.func_74762_e("required");
				// Satisfied requirements get a solid green chip, unsatisfied ones a dashed chip.
				ix += (sat ? ScrollKit.chip(ms, ix, iy, t, 0xFF3E7B4A) : ScrollKit.dashedChip(ms, ix, iy, t)) + 6;
			}
			ScrollText.drawFit(ms, ScrollText.Face.BODY, active.func_74779_i("turn_in_reason"), x + 14, iy + 16, bx - x - 24,
					active.func_74767_n("turn_in_available") ? 0xFF3E7B4A : 0xFF8A6516);
			ScrollText.drawFit(ms, ScrollText.Face.BODY, "Reward: " + active.func_74779_i("reward") + " · " + active.func_74779_i("village") + " · " + active.func_74779_i("scope"), x + 14, y + h - 14, bx - x - 24, 0xFF6E4F10);
		}
		// ay stacks the action buttons 24 pixels apart, and a slot collapses when its button is
		// not shown.
		int ay = y + 8;
		String tracked = missions.func_74779_i("tracked_mission_id");
		// TRACK appears only when this mission is not the tracked one.
		if (!id.equals(tracked)) {
			if (ScrollWidgets.button(ui, "bd.track", bx, ay, bw, 20, HubSection.MISSIONS.buttonStyle(), "TRACK", 8)) {
				hub.send(new IceeMenuNetwork.TrackMissionC2SPacket(id));
				hub.refreshSoon();
			}
			ay += 24;
		}
		if (procurement) {
			String inst = active.func_74779_i("instance_id");
			// Turn-in needs both the server's availability flag and a non-empty instance id.
			boolean can = active.func_74767_n("turn_in_available") && !inst.isEmpty();
			if (ScrollWidgets.button(ui, "bd.turnin", bx, ay, bw, 20, ScrollWidgets.LEAF_BTN, "TURN IN", (can ? 0 : 2) | 8) && can) {
				ScrollModal m = new ScrollModal(ScrollIcons.set("act_seal"), "Turn in the items?", "These items are consumed.", "Turn in", () -> {
					// The snapshot may have refreshed while the modal was open, so the live data
					// is checked again: it must still allow turn-in for the same instance.
					CompoundNBT live = IceeMenuClientState.getMissions().func_74775_l("active_mission");
					if (!live.func_74767_n("turn_in_available") || !inst.equals(live.func_74779_i("instance_id"))) {
						hub.toast(ScrollIcons.set("act_notice"), "The mission changed. Check it again before turning in.");
						return;
					}

					UUID parsed;
					// The instance id must parse as a UUID; if it doesn't, nothing is sent and no
					// toast is shown.
					try {
						parsed = UUID.fromString(inst);
					} catch (IllegalArgumentException e) {
						return;
					}

					// Each confirmed turn-in gets a fresh increasing request id.
					hub.send(new IceeMenuNetwork.VillageMissionTurnInC2SPacket(parsed, nextTurnInRequestId()));
					hub.refreshSoon();
				});
				// The modal lists every requirement, not just the three shown as chips.
				ListNBT reqs = active.func_150295_c("item_requirements", 10);
				for (int i = 0; i < reqs.size(); i++)
					m.row(reqs.func_150305_b(i).func_74779_i("display"), String.valueOf(reqs.func_150305_b(i).func_74762_e("required")));
				String note = active.func_74779_i("turn_in_confirmation");
				if (!note.isEmpty())
					m.note(note);
				hub.openModal(m);
			}
			ay += 24;
		}
		// The current-mission panel always uses the village reroll path (arena false).
		rerollButton(ui, hub, "bd.reroll", missions, false, id, bx, ay, bw);
		ay += 24;
		if (ScrollWidgets.iconButton(ui, "bd.abandon", bx, ay, bw, 20, ScrollWidgets.QUIET, ScrollIcons.set("act_abandon"), "ABANDON", 8)) {
			hub.openModal(new ScrollModal(ScrollIcons.set("act_abandon"), "Abandon " + active.func_74779_i("title") + "?",
					"The mission ends and its progress is lost.", "Abandon", () -> {
						hub.send(new IceeMenuNetwork.AbandonMissionC2SPacket(id));
						hub.refreshSoon();
					}));
		}
		// The tooltip id matches the one given to rerollButton, so hovering that button shows the
		// status text.
		String status = rerollStatus(missions, false);
		if (!status.isEmpty() && ui.hovered("bd.reroll"))
			ui.tooltip("Reroll", status, ScrollIcons.set("act_reroll"));
		return h;
	}

	/** The tab set, in order: daily when present, then the rank sections
	 *  from the snapshot, or a single CONTRACTS tab built from the
	 *  registry's non-daily rows when no sections were sent. Locked
	 *  sections stay as tabs with their lock text. */
	private static List<Tab> tabs(CompoundNBT missions) {
		// Tabs are returned in display order, and board's tab strip follows it.
		List<Tab> out = new ArrayList<>();
		CompoundNBT daily = missions.func_74775_l("daily");
		// The daily tab appears only when the daily compound carries an id.
		if (!daily.isEmpty() && !daily.func_74779_i("id").isEmpty()) {
			Tab t = new Tab("daily", "DAILY",
					missions.func_74767_n("daily_completed_today") ? "Done today" : "Refreshes once per day", false);
			t.rows.add(daily);
			out.add(t);
		}

		ListNBT sections = missions.func_150295_c("rank_sections", 10);
		for (int i = 0; i < sections.size(); i++) {
			CompoundNBT s = sections.func_150305_b(i);
			boolean locked = s.func_74767_n("locked");
			ListNBT offers = s.func_150295_c("offers", 10);
			// Keys are positional, rank0, rank1 and so on, so a kept selection follows the index.
			// Labels fall back from title to rank. Open sections show a count, such as "1
			// contract" or "3 contracts".
			Tab t = new Tab("rank" + i,
					safe(s.func_74779_i("title"), s.func_74779_i("rank")).toUpperCase(Locale.ROOT),
					locked ? safe(s.func_74779_i("lockText"), "Locked")
							: offers.size() + (offers.size() == 1 ? " contract" : " contracts"),
					locked);
			for (int o = 0; o < offers.size(); o++)
				t.rows.add(offers.func_150305_b(o));
			out.add(t);
		}

		// Used only when the snapshot sent no sections.
		if (sections.isEmpty()) {
			Tab t = new Tab("all", "CONTRACTS", "", false);
			for (ShinobiMissionDefinition m : ShinobiMissionRegistry.all()) {
				CompoundNBT e = missions.func_74775_l(m.getId());
				// Daily entries are skipped here since the daily compound has its own tab.
				if (!e.isEmpty() && !e.func_74767_n("daily"))
					t.rows.add(e);
			}
			out.add(t);
		}
		return out;
	}

	private void board(ScrollUi ui, ScrollHubScreen hub, CompoundNBT missions, int x, int y, int w, int h) {
		MatrixStack ms = ui.ms;

		int count = missions.func_74762_e("xp_boost_count");
		int boostLeft = Math.max(0, missions.func_74762_e("xp_boost_remaining_seconds"));
		long at = IceeMenuClientState.getLastUpdatedMs();

		// Same local countdown as the reroll timer, measured from the snapshot's overall
		// last-update time.
		if (boostLeft > 0 && at > 0) {
			boostLeft = Math.max(0, boostLeft - (int) ((System.currentTimeMillis() - at) / 1_000L));
		}

		// A running boost with spares left reads EXTEND, and one without shows its remaining time.
		// With no boost running the label reads USE or NO 2× XP BOOST. The spare count is
		// appended, for example "USE 2× XP · 3".
		String xl = boostLeft > 0 ? (count > 0 ? "EXTEND 2× XP" : "2× XP " + clock(boostLeft)) : (count > 0 ? "USE 2× XP" : "NO 2× XP BOOST");
		if (count > 0)
			xl += " · " + count;

		int xw = ScrollText.width(ScrollText.Face.BODY, xl) + 30;
		// The button is right-aligned and sends the activation only when at least one boost is
		// owned.
		if (ScrollWidgets.iconButton(ui, "bd.xp", x + w - xw, y, xw, 20, count > 0 ? ScrollWidgets.LEAF_BTN : ScrollWidgets.QUIET, ScrollIcons.set("shop_xp"), xl, (count > 0 ? 0 : 2) | 8) && count > 0) {
			hub.send(new IceeMenuNetwork.ActivateXpBoostC2SPacket());
			hub.refreshSoon();
		}

		// When locked, the tabs and list are replaced by an explanation card; the XP button above
		// stays usable.
		if (missions.func_74767_n("board_locked")) {
			int ly = y + 26;
			ScrollKit.card(ms, x, ly, w, h - 26);
			ScrollIcons.draw(ms, ui.canvas, ScrollIcons.set("act_lock"), x + 14, ly + 14, 32);
			ScrollText.draw(ms, ScrollText.Face.LABEL, "The mission board is locked", x + 56, ly + 16, 0xFF2A2118);
			ScrollText.drawWrapped(ms, ScrollText.Face.BODY, safe(missions.func_74779_i("board_lock_text"), "Join a village to receive village contracts.") + " Your current mission, the arena and village standings stay open.", x + 56, ly + 32, w - 70, 10, 4, 0xFF4A3B2A);
			return;
		}

		List<Tab> tabs = tabs(missions);
		Tab sel = null;

		// Keys are unique ("daily", "rank"+index, "all"), so at most one tab matches.
		for (Tab t : tabs)
			if (t.key.equals(rank)) {
				sel = t;
			}
		// Runs on first use or after the stored key stops matching, for example when sections
		// shrink.
		if (sel == null && !tabs.isEmpty()) {
			// Default to the first open non-daily tab, otherwise the first tab.
			sel = tabs.get(0);
			for (Tab t : tabs)
				if (!t.locked && !t.key.equals("daily")) {
					sel = t;
					break;
				}

			rank = sel.key;
		}

		int tx = x;
		for (Tab t : tabs) {
			int tw = ScrollText.width(ScrollText.Face.BODY, t.label) + 16;
			boolean on = t == sel;
			// Clicking a tab resets the list scroll; sel was already chosen for this frame, so the
			// new tab draws from the next frame.
			if (ScrollWidgets.button(ui, "bd.rank." + t.key, tx, y, tw, 20, on ? HubSection.MISSIONS.buttonStyle() : ScrollWidgets.QUIET, t.label, (on ? 1 : 0) | 8)) {
				rank = t.key;
				ScrollWidgets.resetScroll(ui, "bd.list");
			}

			if (t.locked)
				ScrollIcons.draw(ms, ui.canvas, ScrollIcons.set("act_lock"), tx + tw - 9, y - 4, 11);
			// Tabs are laid out left to right with a 4-pixel gap.
			tx += tw + 4;
		}

		if (sel == null)
			return;

		// The detail text is drawn only if there is room between the last tab and the XP button.
		if (!sel.detail.isEmpty() && tx + 10 < x + w - xw - 10) {
			ScrollText.drawFit(ms, ScrollText.Face.BODY, sel.detail, tx + 6, y + 6, x + w - xw - tx - 16,
					sel.locked ? 0xFF8C2019 : 0xFF6E5B42);
		}

		int ly = y + 26;
		int lh = (y + h) - ly;
		int rowH = 58;
		// Each row takes 58 pixels plus a 6-pixel gap, so five rows give 320 pixels of scroll
		// content.
		int content = sel.rows.size() * (rowH + 6);
		int off = ScrollWidgets.beginScroll(ui, "bd.list", x, ly, w, lh, content);
		String tracked = missions.func_74779_i("tracked_mission_id");

		for (int i = 0; i < sel.rows.size(); i++) {
			// Rows shift up by the scroll offset, and rows entirely outside the viewport are
			// skipped; cards are drawn 12 pixels narrower than the list.
			int ry = (ly + i * (rowH + 6)) - off;
			if (ry + rowH < ly || ry > ly + lh)
				continue;
			row(ui, hub, sel.rows.get(i), sel.locked, tracked, x, ry, w - 12, rowH);
		}

		// A locked empty tab repeats its lock text instead of the generic message.
		if (sel.rows.isEmpty())
			ScrollText.drawCentered(ms, ScrollText.Face.BODY,
					sel.locked ? sel.detail : "No contracts in this rank right now.", x + w / 2, ly + 30, 0xFF6E5B42);
		ScrollWidgets.endScroll(ui, "bd.list");
	}

	/** Seconds as a countdown label. */
	private static String clock(int seconds) {
		return StoryPage.clock(seconds);
	}

	private void row(ScrollUi ui, ScrollHubScreen hub, CompoundNBT entry, boolean sectionLocked, String tracked, int x, int y, int w, int h) {
		MatrixStack ms = ui.ms;
		String id = entry.func_74779_i("id");
		boolean active = entry.func_74767_n("active"), ready = entry.func_74767_n("completeReady"), completed = entry.func_74767_n("completed");
		// A locked section marks every one of its rows locked, whatever the row's own flag says.
		boolean levelLocked = sectionLocked || entry.func_74767_n("levelLocked");
		boolean isTracked = id.equals(tracked);
		// Accent precedence is completed, then ready, then active, then locked, then neutral.
		int accent = completed ? 0xFF3E7B4A : ready ? 0xFFA87B1C : active ? HubSection.MISSIONS.accent : levelLocked ? 0xFF8C2019 : 0xFF6E5B42;
		if (active)
			ScrollKit.cardSelected(ms, x, y, w, h, accent);
		else
			ScrollKit.card(ms, x, y, w, h);

		// Tier seal on the left edge: dark ring, tier-tinted field.
		String tier = safe(entry.func_74779_i("tier"), "?");
		// safe() guarantees a non-blank tier, so substring(0, 1) always has a character to take.
		String letter = tier.substring(0, 1).toUpperCase(Locale.ROOT);
		// A 30-pixel dark octagon with a 28-pixel one inset by a pixel forms the ring.
		ScrollKit.octagon(ms, x + 8, y + 10, 30, 7, 0xFF2A2118);
		int tierFill = levelLocked ? ScrollPalette.PAPER_DEEP : HubSection.MISSIONS.light;
		ScrollKit.octagon(ms, x + 9, y + 11, 28, 6, tierFill);
		ScrollText.drawCentered(ms, ScrollText.Face.LABEL, letter, x + 23, y + 20, ScrollTheme.textOver(tierFill, 0xFF2A2118));
		int bw = 78;
		int bx = x + w - 10 - bw;
		// The action slot sits 28 pixels above the card's bottom edge.
		int by = y + (h - 28);
		// The action slot: a completion chip, FINALIZING, TRACK or IN PROGRESS
		// for the active mission, a lock chip, or ACCEPT.
		if (completed) {
			// dailyLocked switches the label to DONE TODAY; completion chips are right-aligned in
			// the slot, as are the other chips.
			ScrollKit.chip(ms, bx + bw - ScrollKit.chipWidth(entry.func_74767_n("dailyLocked") ? "DONE TODAY" : "COMPLETE"), by + 5,
					entry.func_74767_n("dailyLocked") ? "DONE TODAY" : "COMPLETE", 0xFF3E7B4A);
		} else if (ready) {
			ScrollKit.dashedChip(ms, bx + bw - ScrollKit.chipWidth("FINALIZING"), by + 5, "FINALIZING", 0xFF3E7B4A);
		} else if (active) {
			if (!isTracked) {
				if (ScrollWidgets.button(ui, "bd.t." + id, bx, by, bw, 20, HubSection.MISSIONS.buttonStyle(), "TRACK", 8)) {
					hub.send(new IceeMenuNetwork.TrackMissionC2SPacket(id));
					hub.refreshSoon();
				}
			} else
				ScrollKit.chip(ms, bx + bw - ScrollKit.chipWidth("IN PROGRESS"), by + 5, "IN PROGRESS", HubSection.MISSIONS.accent);
		} else if (levelLocked) {
			ScrollKit.dashedChip(ms, bx + bw - ScrollKit.chipWidth("LOCKED"), by + 5, "LOCKED", 0xFF8C2019);
		} else if (entry.func_74767_n("activeSlotLocked")) {
			ScrollKit.dashedChip(ms, bx + bw - ScrollKit.chipWidth("ONE AT A TIME"), by + 5, "ONE AT A TIME");
		} else if (ScrollWidgets.button(ui, "bd.s." + id, bx, by, bw, 20, HubSection.MISSIONS.buttonStyle(), "ACCEPT", 8)) {
			hub.send(new IceeMenuNetwork.StartMissionC2SPacket(id));
			hub.refreshSoon();
		}

		int tx = x + 46;
		int tw = bx - tx - 10;
		ScrollText.drawFit(ms, ScrollText.Face.LABEL, entry.func_74779_i("title"), tx, y + 6, tw,
				isTracked ? HubSection.MISSIONS.accent : 0xFF2A2118);

		// One plain meta line: tier · levels · kind · daily.
		String kind = entry.func_74767_n("pvp") ? "PvP" : entry.func_74767_n("procurement") ? "Procurement" : "PvE";
		String meta = (tier + " · " + entry.func_74779_i("levelRange") + " · " + kind + (entry.func_74767_n("daily") ? " · Daily" : ""))
				.toUpperCase(Locale.ROOT);
		// The meta line is fitted to a third of the card width and right-aligned against the card
		// edge.
		ScrollText.drawRight(ms, ScrollText.Face.BODY, ScrollText.fit(ScrollText.Face.BODY, meta, w / 3), x + w - 10, y + 8, 0xFF6E5B42);
		ScrollText.drawFit(ms, ScrollText.Face.BODY, entry.func_74779_i("description"), tx, y + 21, (x + w - 10) - tx, 0xFF4A3B2A);
		// Locked rows show the server's lock text; otherwise progress is shown, with the target
		// floored to 1.
		String status = levelLocked ? entry.func_74779_i("levelLockText")
				: "Progress " + entry.func_74762_e("progress") + " / " + Math.max(1, entry.func_74762_e("target"));
		// Status gets half the text width, leaving the rest of the line clear.
		ScrollText.drawFit(ms, ScrollText.Face.BODY, status, tx, y + 33, tw / 2, levelLocked ? 0xFF8C2019 : 0xFF4A3B2A);
		ScrollText.drawFit(ms, ScrollText.Face.BODY, "Reward: " + entry.func_74779_i("reward"), tx, y + 45, tw, 0xFF6E4F10);
	}
}
