/*
 * Draws the Story tab of the scroll hub: a row of view tabs with an identity line, then one of
 * four views below it. Three of those views are handled by ChronicleStoryView and
 * StoryWardrobeView; the rank-exam view is drawn here. All data comes from the story compound in
 * IceeMenuClientState, with the nested genin_exam, chunin_exam and jonin_trial compounds read
 * fresh on every frame. The exam view stacks a rank-journey card over an exam card and a steps
 * column. The exam card's single action button sends a packet through the hub and then asks the
 * hub to refresh, so the next synced story compound drives the following frame.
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
import net.mcreator.iceeramen.gui.scroll.hub.HubBadges;
import net.mcreator.iceeramen.gui.scroll.hub.HubPage;
import net.mcreator.iceeramen.gui.scroll.hub.HubSection;
import net.mcreator.iceeramen.gui.scroll.hub.ScrollHubScreen;
import net.mcreator.iceeramen.gui.scroll.roll.StorySealClient;
import net.mcreator.iceeramen.gui.shinobi.ChuninWrittenTestScreen;
import net.mcreator.iceeramen.gui.shinobi.GeninExamQuizScreen;
import net.mcreator.iceeramen.systems.progression.IceeMenuClientState;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundNBT;

/**
 * Story hub page: switches between the chronicle, open stories, rank exams
 * and wardrobe views, and renders the rank-exam view itself.
 */
public final class StoryPage implements HubPage {
	/**
	 * View indices match both the tab order in viewSwitch and the button index i, so a clicked
	 * tab's index is stored directly into view.
	 */
	static final int VIEW_CHRONICLE = 0;
	static final int VIEW_OFFERS = 1;
	static final int VIEW_EXAMS = 2;
	static final int VIEW_WARDROBE = 3;

	/**
	 * Static, so the chosen tab is shared by every StoryPage instance and is kept when a new page
	 * object is built.
	 */
	private static int view = VIEW_CHRONICLE;
	/**
	 * Both sub-views are per-instance and only ever receive the story compound and layout
	 * rectangle from render.
	 */
	private final ChronicleStoryView chronicle = new ChronicleStoryView();
	private final StoryWardrobeView wardrobe = new StoryWardrobeView();

	@Override
	public String id() {
		return "story";
	}

	@Override
	public String label() {
		return "Story";
	}

	@Override
	public String tip() {
		// The footer tip follows the current static view; any value other than the three named
		// views falls through to the chronicle tip.
		return view == VIEW_EXAMS ? "Tracked steps show on your HUD"
				: view == VIEW_OFFERS ? "Begin a story when you are free"
				: view == VIEW_WARDROBE ? "Hover an outfit to see what it gives"
				: "Click a story to see its mission card";
	}

	@Override
	public int badge() {
		// The compound is re-read on each call rather than cached, so the badge follows the latest
		// synced state.
		CompoundNBT story = IceeMenuClientState.getStory();
		// 1 while an exam step or a chronicle order can be acted on
		return legacyAction(story) || ChronicleStoryView.hasOrder(story) ? 1 : 0;
	}

	/** true while a rank-exam step is ready for you to do something with */
	static boolean legacyAction(CompoundNBT story) {
		// Missing sub-compounds come back from CompoundNBT as empty compounds, and missing
		// booleans as false, so a state that has not synced yet yields false here rather than
		// failing.
		CompoundNBT genin = story.func_74775_l("genin_exam");
		CompoundNBT chunin = story.func_74775_l("chunin_exam");
		CompoundNBT jonin = story.func_74775_l("jonin_trial");
		// Only the flags listed here count as actionable; status-only flags such as travel or
		// active states do not light the badge.
		return genin.func_74767_n("can_start_quiz") || genin.func_74767_n("can_turn_in")
				|| genin.func_74767_n("can_start_iruka")
				|| chunin.func_74767_n("can_start_written") || chunin.func_74767_n("can_start_forest")
				|| chunin.func_74767_n("can_complete_forest") || chunin.func_74767_n("can_start_finals_boss")
				|| jonin.func_74767_n("can_start_investigation") || jonin.func_74767_n("can_start_rescue")
				|| jonin.func_74767_n("can_start_elite") || jonin.func_74767_n("can_turn_in_elite")
				|| jonin.func_74767_n("can_start_leadership") || jonin.func_74767_n("can_report_kage");
	}

	private static String safe(String value, String fallback) {
		// Whitespace-only text is treated like null, so a label of spaces still shows the
		// fallback.
		return value == null || value.trim().isEmpty() ? fallback : value;
	}

	/** formats seconds as "Xm YYs" */
	static String clock(int total) {
		// Negative input is clamped to zero first. For example, 65 gives "1m 05s", and -3 gives
		// "0m 00s"; seconds under ten get a leading zero, minutes do not.
		int s = Math.max(0, total);
		return (s / 60) + "m " + ((s % 60) < 10 ? "0" : "") + (s % 60) + "s";
	}

	/**
	 * Returns a live estimate of a server-sent seconds counter, so timers keep ticking between
	 * syncs without new packets.
	 */
	static int countdown(CompoundNBT source, String key) {
		// A null source or an absent key means no timer, which callers treat as zero.
		if (source == null || !source.func_74764_b(key)) {
			return 0;
		}
		int base = Math.max(0, source.func_74762_e(key));
		// If no sync time is known, or the value is already zero, the stored value is returned
		// unchanged.
		long timestamp = IceeMenuClientState.getLastUpdatedMs();
		// Example: base 90 with the last sync 25,400 ms ago gives 90 minus 25 (integer division
		// truncates) equals 65; after 90 seconds or more the result clamps at 0.
		if (base <= 0 || timestamp <= 0L) {
			return base;
		}
		// subtract the time passed since the last state sync
		return Math.max(0, base - (int) ((System.currentTimeMillis() - timestamp) / 1000L));
	}

	/**
	 * Shortens the finals opponent label to one name for the button and guidance text. "Sasuke
	 * Uchiha" becomes "Sasuke", any label containing Neji or Hyuga becomes "Neji", and anything
	 * else, including null, becomes "Finals".
	 */
	private static String shortFinals(String label) {
		String value = label == null ? "" : label.trim();
		// The prefix checks run before the contains check, so a label starting with Naruto or
		// Sasuke wins even if it also mentions Neji.
		if (value.startsWith("Naruto")) {
			return "Naruto";
		}
		if (value.startsWith("Sasuke")) {
			return "Sasuke";
		}
		return value.contains("Neji") || value.contains("Hyuga") ? "Neji" : "Finals";
	}

	/**
	 * the single action the current exam step offers; without a runnable it is
	 * shown as a chip instead of a button.
	 */
	private static final class Action {
		/**
		 * Shown in upper case on the button or chip by examCard.
		 */
		final String label;
		/**
		 * Null makes this a display-only chip; the lambda is run at most once per click, inside
		 * the render pass.
		 */
		final Runnable run;
		/** 0 = ladder action, 1 = turn-in (leaf), 2 = wait (info chip), 3 = locked (chip) */
		final int tone;

		Action(String label, Runnable run, int tone) {
			this.label = label;
			this.run = run;
			this.tone = tone;
		}

		boolean live() {
			return run != null;
		}
	}

	/**
	 * Picks the one action for the furthest exam reached. Genin complete leads to the Chunin
	 * branch, and Chunin complete leads to the Jonin branch. Within a branch the checks run in
	 * priority order and the first match wins. For example, a Jonin state with both
	 * can_start_rescue and rescue_travel set shows "Start rescue". Returns null when no check
	 * matches, and examCard then draws no action.
	 */
	private Action action(ScrollHubScreen hub, CompoundNBT genin, CompoundNBT chunin, CompoundNBT jonin) {
		// Captured by the lambdas that switch screens, so screen changes happen when the button is
		// clicked, not while the action is being built.
		Minecraft mc = Minecraft.func_71410_x();
		if (genin.func_74767_n("complete")) {
			if (chunin.func_74767_n("complete")) {
				// Stage is read once so both the investigation status check and the final locked
				// check use the same string.
				String stage = jonin.func_74779_i("stage");
				if (jonin.func_74767_n("can_start_investigation")) {
					return new Action("Start trial", () -> send(hub,
							new IceeMenuNetwork.StartJoninInvestigationC2SPacket()), 0);
				}
				// Clue search and talking to the injured share one packet; the server-sent label
				// names the step, with "Search" as fallback.
				if (jonin.func_74767_n("can_search_clue") || jonin.func_74767_n("can_talk_injured")) {
					return new Action(safe(jonin.func_74779_i("investigation_action_label"), "Search"), () -> send(hub,
							new IceeMenuNetwork.SearchJoninInvestigationC2SPacket()), 1);
				}
				// While investigating with nothing clickable, a tone-0 chip is shown instead of
				// falling through to later stages.
				if ("INVESTIGATION_ACTIVE".equals(stage) || "INVESTIGATION_REPORT_READY".equals(stage)) {
					return new Action("Following the clues", null, 0);
				}
				if (jonin.func_74767_n("can_start_rescue")) {
					return new Action("Start rescue", () -> send(hub,
							new IceeMenuNetwork.StartJoninRescueC2SPacket()), 0);
				}
				if (jonin.func_74767_n("rescue_travel")) {
					return new Action(jonin.func_74767_n("rescue_regrouping") ? "Regrouping" : "Traveling", null, 2);
				}
				if (jonin.func_74767_n("rescue_active")) {
					return new Action("Rescuing", null, 2);
				}
				if (jonin.func_74767_n("can_start_elite")) {
					return new Action("Start the hunt", () -> send(hub,
							new IceeMenuNetwork.StartJoninEliteHuntC2SPacket()), 0);
				}
				if (jonin.func_74767_n("can_turn_in_elite")) {
					return new Action("Turn in", () -> send(hub,
							new IceeMenuNetwork.CompleteJoninEliteHuntC2SPacket()), 1);
				}
				if (jonin.func_74767_n("elite_hunt")) {
					return new Action("Hunting", null, 2);
				}
				if (jonin.func_74767_n("can_start_leadership")) {
					// Sends the start packet first, then closes the hub so the player is back in
					// the world for the escort.
					return new Action("Start leading", () -> {
						send(hub, new IceeMenuNetwork.StartJoninLeadershipTrialC2SPacket());
						mc.func_147108_a(null);
					}, 0);
				}
				if (jonin.func_74767_n("leadership_travel") || jonin.func_74767_n("leadership_active")) {
					return new Action("Squad active", null, 2);
				}
				if (jonin.func_74767_n("can_report_kage")) {
					return new Action("Report to the Kage", () -> send(hub,
							new IceeMenuNetwork.ReportJoninLeadershipC2SPacket()), 1);
				}
				if (jonin.func_74767_n("complete")) {
					return new Action("Jonin", null, 1);
				}
				// With no flag set and a stage other than LOCKED, null is returned and the card
				// shows no action.
				return "LOCKED".equals(stage) ? new Action("Opens at level "
						+ jonin.func_74762_e("required_level"), null, 3) : null;
			}
			// This stage shadows nothing outside its branch; each rank branch declares its own
			// stage and returns before the next.
			String stage = chunin.func_74779_i("stage");
			// The written-test screen opens at a full 60 seconds right after the start packet is
			// sent.
			if (chunin.func_74767_n("can_start_written")) {
				return new Action("Start written test", () -> {
					send(hub, new IceeMenuNetwork.StartChuninWrittenTestC2SPacket());
					mc.func_147108_a(new ChuninWrittenTestScreen(hub, 60));
				}, 0);
			}
			// Resuming reuses the synced remaining time, clamped to at least 1 so the screen never
			// opens with zero seconds.
			if (chunin.func_74767_n("can_resume_written")) {
				return new Action("Resume test", () -> mc.func_147108_a(new ChuninWrittenTestScreen(hub,
						Math.max(1, countdown(chunin, "written_remaining_seconds")))), 0);
			}
			// The retry text is built once per frame, so the shown countdown updates as the page
			// redraws.
			if ("WRITTEN_COOLDOWN".equals(stage)) {
				return new Action("Retry in " + clock(countdown(chunin, "cooldown_remaining_seconds")), null, 2);
			}
			if (chunin.func_74767_n("can_start_forest")) {
				return new Action("Start the forest", () -> send(hub,
						new IceeMenuNetwork.StartForestOfDeathC2SPacket()), 0);
			}
			if (chunin.func_74767_n("can_complete_forest")) {
				return new Action("Complete", () -> send(hub,
						new IceeMenuNetwork.CompleteForestOfDeathC2SPacket()), 1);
			}
			if (chunin.func_74767_n("forest_travel")) {
				return new Action("Traveling", null, 2);
			}
			if (chunin.func_74767_n("forest_active")) {
				return new Action("In the forest", null, 2);
			}
			if (chunin.func_74767_n("can_start_finals_boss")) {
				// Index is clamped at 0 and captured as a final local so the lambda sends the
				// index seen when the action was built.
				int bossIndex = Math.max(0, chunin.func_74762_e("finals_boss_index"));
				// Sends the boss start packet, then closes the hub for the fight.
				return new Action("Fight " + shortFinals(chunin.func_74779_i("finals_boss_label")), () -> {
					send(hub, new IceeMenuNetwork.StartChuninFinalBossC2SPacket(bossIndex));
					mc.func_147108_a(null);
				}, 0);
			}
			if (chunin.func_74767_n("finals_active")) {
				return new Action("In the fight", null, 2);
			}
			if (chunin.func_74767_n("complete")) {
				return new Action("Chunin", null, 1);
			}
			return "LOCKED".equals(stage) ? new Action("Opens at level "
					+ chunin.func_74762_e("required_level"), null, 3) : null;
		}
		// Genin branch, reached only while the Genin exam is not complete.
		String stage = genin.func_74779_i("stage");
		// The quiz opens its own screen directly with no packet here; that screen receives the
		// hub.
		if (genin.func_74767_n("can_start_quiz")) {
			return new Action("Start the quiz", () -> mc.func_147108_a(new GeninExamQuizScreen(hub)), 0);
		}
		if ("QUIZ_COOLDOWN".equals(stage)) {
			return new Action("Retry in " + clock(countdown(genin, "cooldown_remaining_seconds")), null, 2);
		}
		// In TOKEN_HUNT a chip prompts collection until can_turn_in is set, then a leaf-tone
		// turn-in button replaces it.
		if ("TOKEN_HUNT".equals(stage)) {
			return genin.func_74767_n("can_turn_in")
					? new Action("Turn in tokens", () -> send(hub,
					new IceeMenuNetwork.TurnInGeninTokensC2SPacket()), 1)
					: new Action("Collect the tokens", null, 3);
		}
		// Like the other fight starts, this sends the packet and then closes the hub.
		if (genin.func_74767_n("can_start_iruka")) {
			return new Action("Fight Iruka", () -> {
				send(hub, new IceeMenuNetwork.StartIrukaFightC2SPacket());
				mc.func_147108_a(null);
			}, 0);
		}
		if (genin.func_74767_n("iruka_active")) {
			return new Action("In the fight", null, 2);
		}
		return "LOCKED".equals(stage) ? new Action("Opens at level "
				+ genin.func_74762_e("required_level"), null, 3) : null;
	}

	/**
	 * Every packet action goes through here so the hub both sends it and schedules a refresh of
	 * the synced state.
	 */
	private void send(ScrollHubScreen hub, Object packet) {
		hub.send(packet);
		hub.refreshSoon();
	}

	@Override
	public void render(ScrollUi ui, ScrollHubScreen hub, int x, int y, int w, int h) {
		// One story compound is fetched per frame and passed down, so the tabs and the view below
		// read the same snapshot.
		CompoundNBT story = IceeMenuClientState.getStory();
		// The tab row is drawn first, and its buttons may change view during this frame; the
		// branch below then already draws the newly chosen view.
		viewSwitch(ui, story, x, y, w);
		// 28 px is reserved for the 20 px tab row plus spacing; every view gets the remaining
		// height.
		final int top = 28;
		if (view == VIEW_EXAMS) {
			exams(ui, hub, story, x, y + top, w, h - top);
		} else if (view == VIEW_OFFERS) {
			chronicle.renderOffers(ui, hub, story, x, y + top, w, h - top);
		} else if (view == VIEW_WARDROBE) {
			wardrobe.render(ui, hub, story, x, y + top, w, h - top);
		} else {
			chronicle.render(ui, hub, story, x, y + top, w, h - top);
		}
	}

	private void viewSwitch(ScrollUi ui, CompoundNBT story, int x, int y, int w) {
		MatrixStack ms = ui.ms;
		// Count of open stories is the synced offers list (compound entries, NBT type 10) plus a
		// separate offers_more count, so stories beyond the list still show in the tab label.
		int offers = story.func_74775_l("chronicle").func_150295_c("offers", 10).size()
				+ story.func_74775_l("chronicle").func_74762_e("offers_more");
		// Story Seal credits both label the wardrobe tab and serve as its badge count.
		int wardrobeCredits = StorySealClient.totalCredits();
		String[] labels = {"CHRONICLE", offers > 0 ? "OPEN STORIES \u00b7 " + offers : "OPEN STORIES",
				"RANK EXAMS", wardrobeCredits > 0 ? "WARDROBE \u00b7 " + wardrobeCredits : "WARDROBE"};
		// Tabs are laid out left to right, each as wide as its label plus 22 px padding, with 8 px
		// between tabs.
		int bx = x;
		for (int i = 0; i < labels.length; i++) {
			boolean on = i == view;
			int bw = ScrollText.width(ScrollText.Face.BODY, labels[i]) + 22;
			// The widget id includes the index, so hover and tooltip lookups below use the same
			// "st.view.i" key.
			if (ScrollWidgets.button(ui, "st.view." + i, bx, y, bw, 20,
					on ? HubSection.MISSIONS.buttonStyle() : ScrollWidgets.QUIET, labels[i],
					(on ? 1 : 0) | 8)) {
				// Assigning the static field switches the view for every instance and for later
				// frames.
				StoryPage.view = i;
			}
			// Per-tab badge count: exams use legacyAction, the wardrobe uses seal credits, the
			// chronicle uses hasOrder, and open stories always count 0.
			int count = i == VIEW_EXAMS
					? (legacyAction(story) ? 1 : 0)
					: (i == VIEW_WARDROBE ? wardrobeCredits
					: ((i == VIEW_CHRONICLE && ChronicleStoryView.hasOrder(story)) ? 1 : 0));
			// HubBadges is told whether the tab is open, and the "!" badge is drawn only on tabs
			// that are not active.
			boolean newBadge = HubBadges.shown("story.view." + i, count, on) > 0;
			if (newBadge && !on) {
				ScrollKit.badge(ms, bx + bw + 4, y - 4, "!", ui.now);
			}
			if (i == VIEW_EXAMS && ui.hovered("st.view." + i)) {
				ui.tooltip("Rank exams", "The Genin exam, Chunin Exams and Jonin Trials."
						+ " They stay open until the story's own rank chapters replace them on this server.");
			}
			if (i == VIEW_WARDROBE && ui.hovered("st.view." + i)) {
				ui.tooltip("Wardrobe", "The story outfits each arc can give, your Story Seals,"
						+ " and Replay Arc.");
			}
			if (i == VIEW_OFFERS && ui.hovered("st.view." + i)) {
				ui.tooltip("Open stories", "Side stories, Legend Chronicles, clan chapters and power"
						+ " chains you can begin now.");
			}
			bx += bw + 8;
		}
		// identity line: village sigil · rank · completions
		CompoundNBT chronicle = story.func_74775_l("chronicle");
		// An empty village string shows "NO VILLAGE"; otherwise the village is passed through
		// capital and upper-cased.
		String village = chronicle.func_74779_i("village");
		int done = chronicle.func_74762_e("completed");
		// Example: a village, rank label "Genin" and 1 completion give "<VILLAGE> · GENIN · 1
		// STORY DONE"; any other count uses STORIES.
		String identity = (village.isEmpty() ? "NO VILLAGE" : ChronicleStoryView.capital(village).toUpperCase(Locale.ROOT))
				+ " \u00b7 " + safe(story.func_74779_i("story_rank_label"), "Academy Student").toUpperCase(Locale.ROOT)
				+ " \u00b7 " + done + (done == 1 ? " STORY" : " STORIES") + " DONE";
		// The text width is measured so the village sigil can sit just left of the right-aligned
		// text.
		int tw = ScrollText.width(ScrollText.Face.BODY, identity);
		ScrollText.drawRight(ms, ScrollText.Face.BODY, identity, x + w, y + 7, -9544894);
		String sigil = ChronicleStoryView.villageIcon(village);
		// The sigil is drawn only when villageIcon returns one; it sits 20 px left of the text
		// start, leaving 4 px beside the 16 px icon.
		if (sigil != null) {
			ScrollIcons.draw(ms, ui.canvas, sigil, x + w - tw - 20, y + 2, 16);
		}
	}

	// ---------- rank exams ----------

	private void exams(ScrollUi ui, ScrollHubScreen hub, CompoundNBT story, int x, int y, int w, int h) {
		// Absent sub-compounds read as empty, so an unsynced player falls to the Genin branch with
		// every flag false.
		CompoundNBT genin = story.func_74775_l("genin_exam");
		CompoundNBT chunin = story.func_74775_l("chunin_exam");
		CompoundNBT jonin = story.func_74775_l("jonin_trial");
		// Focus picks the exam to show: Jonin once Chunin is complete, Chunin once Genin is
		// complete, otherwise Genin; at most one flag is true.
		boolean joninFocus = chunin.func_74767_n("complete");
		boolean chuninFocus = genin.func_74767_n("complete") && !joninFocus;

		journey(ui, x, y, w, genin, chunin, jonin);
		// The exam card and steps start 92 px down: the 84 px journey card plus an 8 px gap.
		int cy = y + 92;
		// The steps column is fixed at 214 px on the right; the exam card takes the rest minus a
		// 10 px gap.
		int sw = 214;
		examCard(ui, hub, x, cy, w - sw - 10, y + h - cy, genin, chunin, jonin, chuninFocus, joninFocus);
		steps(ui, x + w - sw, cy, sw, y + h - cy, genin, chunin, jonin, chuninFocus, joninFocus);
	}

	/**
	 * Draws the four-rank progress track: medallions on a line, the line filled up to the current
	 * rank, and a name and note under each.
	 */
	private void journey(ScrollUi ui, int x, int y, int w, CompoundNBT genin, CompoundNBT chunin, CompoundNBT jonin) {
		MatrixStack ms = ui.ms;
		ScrollKit.card(ms, x, y, w, 84);
		String[][] ranks = {{"Academy Student", "rank_academy"}, {"Genin", "rank_genin"},
				{"Chunin", "rank_chunin"}, {"Jonin", "rank_jonin"}};
		// The fourth entry is always false, since there is no rank past Jonin to complete.
		boolean[] done = {genin.func_74767_n("complete"), chunin.func_74767_n("complete"),
				jonin.func_74767_n("complete"), false};
		// current is the first rank not yet completed, or 3 when all three exams are done.
		int current = !done[0] ? 0 : (!done[1] ? 1 : (!done[2] ? 2 : 3));
		// Each note shows the passed text once done. A rank that is current and unlocked shows its
		// synced stage label. Anything else shows the required level; the Genin note shows its
		// stage label whenever it is not LOCKED.
		String[] notes = {
				done[0] ? "GRADUATED" : ("LOCKED".equals(genin.func_74779_i("stage"))
						? "EXAM AT LV " + genin.func_74762_e("required_level")
						: safe(genin.func_74779_i("stage_label"), "Genin exam").toUpperCase(Locale.ROOT)),
				done[1] ? "EXAM PASSED" : (current == 1 && !"LOCKED".equals(chunin.func_74779_i("stage"))
						? safe(chunin.func_74779_i("stage_label"), "Chunin exams").toUpperCase(Locale.ROOT)
						: "EXAM AT LV " + chunin.func_74762_e("required_level")),
				done[2] ? "TRIALS PASSED" : (current == 2 && !"LOCKED".equals(jonin.func_74779_i("stage"))
						? safe(jonin.func_74779_i("stage_label"), "Jonin trials").toUpperCase(Locale.ROOT)
						: "TRIALS AT LV " + jonin.func_74762_e("required_level")),
				done[2] ? "YOUR RANK" : "THE GOAL"};
		// Four equal columns; the track runs from the centre of the first column to the centre of
		// the last.
		int colW = w / 4;
		int lineY = y + 26;
		int x0 = x + colW / 2;
		int x1 = x + colW * 3 + colW / 2;
		ScrollDraw.fill(ms, x0, lineY - 1, x1 - x0, 2, ScrollPalette.withAlpha(-14016232, 80));
		// Fill length is current/3 of the track. For example, with w 400, colW is 100 and the span
		// is 300, so current 2 fills 200 px.
		int reach = x0 + (x1 - x0) * Math.min(3, current) / 3;
		ScrollDraw.fill(ms, x0, lineY - 2, reach - x0, 4, -12682422);
		for (int i = 0; i < 4; i++) {
			int cx = x + colW * i + colW / 2;
			// Ranks up to and including the current one are drawn as reached.
			boolean reached = i <= current;
			// The accent highlight goes on the current rank, except on the last column, which is
			// lit only when the Jonin trials are done.
			boolean isNow = (i == current && i < 3) || (i == 3 && done[2]);
			ScrollKit.medallion(ms, cx - 18, lineY - 18, 36,
					isNow ? HubSection.MISSIONS.accent : -14016232,
					reached ? ScrollPalette.PAPER_LIT : ScrollPalette.PAPER_DEEP);
			String sprite = ScrollIcons.set(ranks[i][1]);
			if (reached) {
				ScrollIcons.draw(ms, ui.canvas, sprite, cx - 14, lineY - 14, 28);
			} else {
				// unearned ranks read as sealed: their own glyph filled in faded ink
				ScrollIcons.silhouette(ms, sprite, cx - 14, lineY - 14, 28,
						ScrollPalette.withAlpha(-14016232, 80));
			}
			ScrollText.drawCentered(ms, ScrollText.Face.LABEL, ranks[i][0], cx, lineY + 24,
					reached ? -14016232 : -9544894);
			// Notes are fitted to the column width less 12 px, so long stage labels are shortened
			// rather than overlapping the next column.
			ScrollText.drawCentered(ms, ScrollText.Face.BODY,
					ScrollText.fit(ScrollText.Face.BODY, notes[i], colW - 12), cx, lineY + 40,
					isNow ? HubSection.MISSIONS.accent : -9544894);
		}
	}

	/**
	 * Draws the focused exam's card: captions, status, guidance, an optional row of story items,
	 * and a footer with the action and reward.
	 */
	private void examCard(ScrollUi ui, ScrollHubScreen hub, int x, int y, int w, int h,
						  CompoundNBT genin, CompoundNBT chunin, CompoundNBT jonin,
						  boolean chuninFocus, boolean joninFocus) {
		MatrixStack ms = ui.ms;
		// Same focus rule as exams: the Jonin compound under jonin focus, the Chunin compound
		// under chunin focus, otherwise Genin.
		CompoundNBT exam = joninFocus ? jonin : (chuninFocus ? chunin : genin);
		// A missing stage is treated as LOCKED, which gives no item ids and the locked text.
		String stage = safe(exam.func_74779_i("stage"), "LOCKED");
		ScrollKit.washi(ms, x, y, w, h);
		ScrollDraw.frame(ms, x, y, w, h, 2, -12964318);
		// corner caption: which exam is in focus
		ScrollText.draw(ms, ScrollText.Face.BODY,
				joninFocus ? "JONIN TRIALS" : (chuninFocus ? "CHUNIN EXAMS" : "GENIN EXAM"),
				x + 12, y + 10, -5755356);
		ScrollText.drawRight(ms, ScrollText.Face.BODY,
				safe(exam.func_74779_i("stage_label"), "Locked").toUpperCase(Locale.ROOT), x + w - 12, y + 10,
				-11912406);
		String title = joninFocus ? "Jonin Trials" : (chuninFocus ? "Chunin Exams" : "Final Exam");
		ScrollText.draw(ms, ScrollText.Face.LABEL, title, x + 12, y + 24, -14016232);
		// Each wrapped block returns its bottom y, so status, guidance and items stack downward
		// from there; the status is capped at 2 lines and the guidance at 4.
		int ty = ScrollText.drawWrapped(ms, ScrollText.Face.BODY, safe(exam.func_74779_i("status"), ""), x + 12, y + 40, w - 24,
				10, 2, -11912406) + 4;
		ty = ScrollText.drawWrapped(ms, ScrollText.Face.BODY,
				narrative(genin, chunin, jonin, chuninFocus, joninFocus), x + 12, ty, w - 24, 10, 4,
				-14016232) + 6;

		// story items (Genin tokens / Chunin proofs / Jonin combat proof)
		String[] ids = itemIds(stage, chuninFocus, joninFocus);
		// No items are shown outside the item-collecting stages, because itemIds then returns an
		// empty array.
		if (ids.length > 0) {
			// Genin keeps its items under "tokens"; the other exams use "items". Each id is looked
			// up inside that compound.
			CompoundNBT items = joninFocus ? jonin.func_74775_l("items")
					: (chuninFocus ? chunin.func_74775_l("items") : genin.func_74775_l("tokens"));
			boolean ready = joninFocus ? jonin.func_74767_n("all_elite_items_ready")
					: (chuninFocus ? chunin.func_74767_n("all_items_ready") : genin.func_74767_n("all_tokens_ready"));
			// The ready caption reads "READY TO COMPLETE" only for Chunin; Jonin and Genin read
			// "READY TO TURN IN".
			String caption = ready ? (chuninFocus ? "READY TO COMPLETE" : "READY TO TURN IN")
					: (joninFocus ? "VIRTUAL ITEMS CAP AT ONE"
					: (chuninFocus ? "PVP DROP CHANCES ARE DOUBLED" : "TOKENS CAP AT ONE EACH"));
			ScrollText.draw(ms, ScrollText.Face.BODY, "STORY ITEMS", x + 12, ty, -9544894);
			ScrollText.drawRight(ms, ScrollText.Face.BODY, caption, x + w - 12, ty,
					ready ? -12682422 : -9544894);
			ty += 12;
			// One column per item; cw splits the inner width minus 6 px gaps. For example, w 400
			// with 3 items gives (376 - 12) / 3 = 121 px.
			int cols = ids.length;
			int cw = (w - 24 - (cols - 1) * 6) / cols;
			for (int i = 0; i < ids.length; i++) {
				CompoundNBT it = items.func_74775_l(ids[i]);
				boolean owned = it.func_74767_n("owned");
				int ix = x + 12 + i * (cw + 6);
				ScrollDraw.fill(ms, ix, ty, cw, 48, owned ? ScrollTheme.pick(-1642535, -13682138) : ScrollPalette.PAPER_LIT);
				ScrollDraw.frame(ms, ix, ty, cw, 48, 1, owned ? -12682422 : ScrollPalette.PAPER_LINE);
				String icon = ScrollIcons.set(itemIcon(ids[i]));
				if (owned) {
					ScrollIcons.draw(ms, ui.canvas, icon, ix + (cw - 22) / 2, ty + 3, 22);
				} else {
					// unearned items read as sealed: their own glyph filled in faded ink
					ScrollIcons.silhouette(ms, icon, ix + (cw - 22) / 2, ty + 3, 22,
							ScrollPalette.withAlpha(-14016232, 72));
				}
				// When no synced label exists, the item id is passed through JutsuData.words to
				// make the label.
				String label = safe(it.func_74779_i("label"), JutsuData.words(ids[i]));
				ScrollText.drawCentered(ms, ScrollText.Face.BODY, ScrollText.fit(ScrollText.Face.BODY, label, cw - 6),
						ix + cw / 2, ty + 27, -14016232);
				ScrollText.drawCentered(ms, ScrollText.Face.BODY, owned ? "1 / 1" : "0 / 1",
						ix + cw / 2, ty + 37, owned ? -12682422 : -9544894);
				// The region is always registered, but the tooltip appears only when the label was
				// too wide and had to be fitted.
				if (ui.region("st.item." + ids[i], ix, ty, cw, 48) && ScrollText.width(ScrollText.Face.BODY, label) > cw - 6) {
					ui.tooltip(label, owned ? "Owned." : "Missing.", icon);
				}
			}
		}

		// one action (or a quiet chip) plus the final reward line
		int by = y + h - 30;
		// by is the top of the 30 px footer; the rule sits just above it.
		ScrollKit.rule(ms, x + 12, by - 6, w - 24);
		// The action is rebuilt each frame from the current compounds, so it changes as soon as a
		// new state syncs.
		Action action = action(hub, genin, chunin, jonin);
		int aw = 0;
		// aw stays 0 with no action, so the reward text can use the full footer width.
		if (action != null) {
			String label = ScrollText.upper(action.label);
			// Buttons are at least 110 px wide, and right-aligned to the card's inner edge.
			aw = Math.max(110, ScrollText.width(ScrollText.Face.LABEL, label) + 24);
			int ax = x + w - 12 - aw;
			if (action.live()) {
				// Turn-in actions (tone 1) use the leaf button style; every other live tone uses
				// the missions style.
				ScrollWidgets.Style style = action.tone == 1
						? ScrollWidgets.LEAF_BTN : HubSection.MISSIONS.buttonStyle();
				// The runnable fires during render on the frame the button reports a click.
				if (ScrollWidgets.button(ui, "st.action", ax, by, aw, 22, style, label,
						0)) {
					action.run.run();
				}
			} else {
				// an action without a runnable shows as a dashed chip
				int col = action.tone == 1 ? -12682422
						: (action.tone == 2 ? -7707370 : -9544894);
				// Chip colour: tone 1 and tone 2 each have their own colour, and any other tone
				// shares one muted colour; the chip width replaces aw so the reward text stops
				// short of it.
				int cw = ScrollKit.chipWidth(label);
				ScrollKit.dashedChip(ms, x + w - 12 - cw, by + 6, label, col);
				aw = cw;
			}
		}
		ScrollIcons.draw(ms, ui.canvas, ScrollIcons.set("order_reward"), x + 12, by + 3, 16);
		// The reward text fits between the 16 px icon and the action, with 56 px of margins and
		// icon space taken off.
		ScrollText.drawFit(ms, ScrollText.Face.BODY, reward(chunin, jonin, chuninFocus, joninFocus),
				x + 32, by + 7, w - 56 - aw, -9548016);
	}

	/**
	 * Returns the item ids to show for the focused exam's stage, or an empty array outside item
	 * stages.
	 */
	private static String[] itemIds(String stage, boolean chuninFocus, boolean joninFocus) {
		if (joninFocus) {
			if ("ELITE_HUNT".equals(stage) || "ELITE_TURN_IN_READY".equals(stage)) {
				return new String[]{"jonin_combat_proof", "forbidden_scroll_fragment", "rare_jutsu_scroll"};
			}
			if ("LEADERSHIP_REPORT_READY".equals(stage)) {
				return new String[]{"leadership_token", "sensei_qualification_mark"};
			}
			return new String[0];
		}
		if (chuninFocus) {
			// Chunin items appear only during forest travel and forest activity, not once the
			// forest is complete.
			if (!"FOREST_TRAVEL".equals(stage) && !"FOREST_ACTIVE".equals(stage)) {
				return new String[0];
			}
			return new String[]{"heaven_scroll", "earth_scroll", "forest_beast_fang",
					"poison_antidote_sample", "chunin_proof_token"};
		}
		// Genin shows its three tokens only during TOKEN_HUNT.
		return "TOKEN_HUNT".equals(stage) ? new String[]{"academy_token", "chakra_control_token",
				"substitution_token"} : new String[0];
	}

	/**
	 * Four forest items have their own sprite; every other id, including the Genin tokens and the
	 * Jonin items, uses the generic token sprite.
	 */
	private static String itemIcon(String id) {
		switch (id) {
			case "heaven_scroll":
				return "scroll_heaven";
			case "earth_scroll":
				return "scroll_earth";
			case "forest_beast_fang":
				return "item_fang";
			case "poison_antidote_sample":
				return "item_antidote";
			default:
				return "item_token";
		}
	}

	/**
	 * Fixed reward text per exam, except the Chunin finals reward, which comes from the synced
	 * state.
	 */
	private static String reward(CompoundNBT chunin, CompoundNBT jonin, boolean chuninFocus, boolean joninFocus) {
		if (joninFocus) {
			return "Reward: Jonin rank + your Genin squad";
		}
		if (chuninFocus) {
			// Before the Chunin exam is complete and before any FINALS_ stage, the forest reward
			// is shown; after that, the synced finals reward, with a fixed fallback.
			return !chunin.func_74767_n("complete") && !chunin.func_74779_i("stage").startsWith("FINALS_")
					? "Forest reward: 1500 XP + 1 Unidentified DNA"
					: "Finals reward: " + safe(chunin.func_74779_i("finals_reward"), "2500 XP + 2 Unidentified DNA");
		}
		return "Reward: 500 XP + 1 Unidentified DNA";
	}

	/** the guidance text for the focused exam's current stage */
	private static String narrative(CompoundNBT genin, CompoundNBT chunin, CompoundNBT jonin,
									 boolean chuninFocus, boolean joninFocus) {
		// The Jonin guidance is keyed purely on the stage string; an unknown stage gives the
		// syncing message.
		if (joninFocus) {
			// A missing stage falls back to LOCKED, so an unsynced compound asks for the required
			// level, which reads 0 when absent.
			String jstage = safe(jonin.func_74779_i("stage"), "LOCKED");
			switch (jstage) {
				case "LOCKED":
					return "Congratulations on becoming a Chunin. Reach level " + jonin.func_74762_e("required_level")
							+ " before the Jonin Trials can begin.";
				case "INVESTIGATION_READY":
					return "A Leaf patrol vanished after reporting missing-nin activity outside the village. "
							+ "Your first Jonin trial is to determine whether this was a raid, an abduction, or bait.";
				case "INVESTIGATION_ACTIVE":
					return "Follow the evidence from the destroyed camp toward the mountains. Reaching each clue records it automatically."
							+ " Current lead: " + safe(jonin.func_74779_i("current_clue_label"), "Unknown Clue") + ".";
				case "INVESTIGATION_REPORT_READY":
					return "The evidence points to a hidden cave in the mountain. Reach the injured Leaf shinobi inside; "
							+ "his report should reveal where the captives were taken.";
				case "RESCUE_READY":
					return "The missing patrol was taken alive. Start the rescue route, then reach the marked village. "
							+ "The extraction begins automatically when you arrive.";
				case "RESCUE_TRAVEL":
					// Within RESCUE_TRAVEL the regrouping flag picks between the restart countdown
					// and the travel text.
					return jonin.func_74767_n("rescue_regrouping")
							? "Rescue failed. Regrouping before the extraction restarts in "
							+ jonin.func_74762_e("rescue_restart_seconds") + "s."
							: "Travel to the captured comrades. If the rescue fails while you are there, the extraction restarts automatically at the village.";
				case "RESCUE_ACTIVE":
					return "Defeat the guards. Comrades alive: " + jonin.func_74762_e("rescue_alive")
							+ ". If fewer than two survive, the rescue fails.";
				case "RESCUE_RETURN":
					return "Escort the comrades back to the injured shinobi's cave while tracker enemies pursue you.";
				case "ELITE_READY":
					return "Track the Missing-Nin captain in the Grass village. Multiple players can fight him, "
							+ "but each needs 10% damage for drop credit.";
				case "ELITE_HUNT":
				case "ELITE_TURN_IN_READY":
					return "Farm the captain for the three combat proof drops. Jonin Combat Proof is guaranteed; "
							+ "the scroll drops are rarer.";
				case "LEADERSHIP_READY":
					return "Start the leadership trial. Three temporary trainees will follow your commands on the way to the port town.";
				case "LEADERSHIP_TRAVEL":
					return "Lead your trainees toward the port town. Use G to cycle squad commands: Follow, Attack, Retreat.";
				case "LEADERSHIP_AMBUSH_ACTIVE":
					return "Ambush active. Defeat " + jonin.func_74762_e("ambush_target_kills")
							+ " attackers and keep at least two trainees alive. Current kills: "
							+ jonin.func_74762_e("ambush_kills") + ".";
				case "LEADERSHIP_REPORT_READY":
					return "You protected your team and survived the ambush. Report to your Kage to receive Jonin rank.";
				case "COMPLETE":
					return "Congratulations on becoming a Jonin. Your Genin squad waits in Village › Squad.";
				default:
					return "Jonin Trial state is syncing.";
			}
		}
		// The Chunin guidance checks named stages first, then falls back to flags for the finals
		// and completion, whose stage strings are not matched here.
		if (chuninFocus) {
			String stage = safe(chunin.func_74779_i("stage"), "LOCKED");
			if ("LOCKED".equals(stage)) {
				return "Congrats on becoming a Genin! Now reach level " + chunin.func_74762_e("required_level")
						+ " by completing other missions before attempting the Chunin Exams.";
			}
			if ("WRITTEN_READY".equals(stage)) {
				return "Start the 60-second written test. Trick questions reward calm observation over obvious answers.";
			}
			if ("WRITTEN_ACTIVE".equals(stage)) {
				return "Written test active. Answer all ten questions before the timer expires. Remaining: "
						+ clock(countdown(chunin, "written_remaining_seconds")) + ".";
			}
			if ("WRITTEN_COOLDOWN".equals(stage)) {
				return "Written test retry is locked for " + clock(countdown(chunin, "cooldown_remaining_seconds")) + ".";
			}
			if ("FOREST_READY".equals(stage)) {
				return "Press Start the forest when you are ready. The HUD will point you to the Forest of Death.";
			}
			if ("FOREST_TRAVEL".equals(stage)) {
				return "Travel to the Forest of Death. Once inside the exam area, Forest teams begin spawning.";
			}
			if ("FOREST_ACTIVE".equals(stage)) {
				return "Collect all five Forest proof items from kills inside the Forest. NPCs use base chances; PvP kills have double drop chances.";
			}
			if ("FOREST_COMPLETE".equals(stage)) {
				return "Forest of Death complete. The Chunin Finals are ready.";
			}
			// Finals text comes from flags: a startable match shows the short opponent name, and
			// an active one shows the full label.
			if (chunin.func_74767_n("can_start_finals_boss")) {
				return "Press Fight " + shortFinals(chunin.func_74779_i("finals_boss_label"))
						+ " when you are ready. If you die, this match can be started again.";
			}
			if (chunin.func_74767_n("finals_active")) {
				return "Defeat " + safe(chunin.func_74779_i("finals_boss_label"), "your opponent")
						+ ". Only you can damage, stun, or control this boss.";
			}
			if (chunin.func_74767_n("complete")) {
				return "Congratulations on becoming a Chunin. More story progression will continue from here.";
			}
			return "Chunin Exam state is syncing.";
		}
		// The Genin guidance uses the same LOCKED fallback and the same syncing default for
		// unknown stages.
		String stage = safe(genin.func_74779_i("stage"), "LOCKED");
		switch (stage) {
			case "LOCKED":
				return "Reach level " + genin.func_74762_e("required_level") + " to unlock the academy quiz.";
			case "QUIZ_READY":
				return "Pass the academy quiz to start earning story tokens from D-rank shinobi.";
			case "QUIZ_COOLDOWN":
				return "Quiz retry is locked for " + clock(countdown(genin, "cooldown_remaining_seconds")) + ".";
			case "TOKEN_HUNT":
				return "Collect all three virtual story tokens, then turn them in to unlock Iruka Sensei.";
			case "IRUKA_READY":
				return "Press Fight Iruka when you are ready. If you die, this fight can be started again.";
			case "IRUKA_ACTIVE":
				return "Defeat Iruka Sensei. Other IceeRamen encounter spawns for you are blocked during this attempt.";
			case "COMPLETE":
				return "Congrats on becoming a Genin! Now reach level 15 by completing other missions before attempting the Chunin Exams.";
			default:
				return "Story progression is syncing.";
		}
	}

	/**
	 * Lists the focused exam's steps in order, marking them done, current or upcoming, with a
	 * timer chip at the bottom when one is running.
	 */
	private void steps(ScrollUi ui, int x, int y, int w, int h,
					   CompoundNBT genin, CompoundNBT chunin, CompoundNBT jonin,
					   boolean chuninFocus, boolean joninFocus) {
		MatrixStack ms = ui.ms;
		ScrollKit.card(ms, x, y, w, h);
		CompoundNBT exam = joninFocus ? jonin : (chuninFocus ? chunin : genin);
		// The stage, with a LOCKED fallback, is matched by prefix against each step key below.
		String stage = safe(exam.func_74779_i("stage"), "LOCKED");
		boolean complete = exam.func_74767_n("complete");
		// Each row is a stage prefix, a title and a one-line hint; Jonin has four steps, and
		// Chunin and Genin have three each.
		String[][] steps = joninFocus
				? new String[][]{{"INVESTIGATION", "Investigation", "Find out what took the patrol."},
				{"RESCUE", "Rescue", "Free the captives and bring them back."},
				{"ELITE", "Elite hunt", "Bring back the captain's proofs."},
				{"LEADERSHIP", "Leadership", "Lead three trainees through an ambush."}}
				: (chuninFocus ? new String[][]{{"WRITTEN", "Written test", "Ten questions in 60 seconds."},
				{"FOREST", "Forest of Death", "Collect the five forest proofs."},
				{"FINALS", "Finals", "Win your finals match."}}
				: new String[][]{{"QUIZ", "Academy quiz", "Pass the academy quiz."},
				{"TOKEN", "Story tokens", "Collect three tokens from D-rank shinobi."},
				{"IRUKA", "Iruka Sensei", "Defeat Iruka Sensei."}});
		ScrollText.draw(ms, ScrollText.Face.BODY,
				(joninFocus ? "JONIN TRIAL" : (chuninFocus ? "CHUNIN EXAM" : "GENIN EXAM")) + " STEPS",
				x + 10, y + 10, -9544894);
		// now ends as the last step whose prefix starts the stage, for example 1 for
		// "RESCUE_TRAVEL", or -1 for stages such as LOCKED or COMPLETE.
		int now = -1;
		for (int i = 0; i < steps.length; i++) {
			if (stage.startsWith(steps[i][0])) {
				now = i;
			}
		}
		int sy = y + 26;
		for (int i = 0; i < steps.length; i++) {
			// A completed exam marks every step done; otherwise steps before now are done, and
			// with now at -1 nothing is done or current.
			boolean done = complete || now > i;
			boolean current = !complete && now == i;
			int dot = done ? -12682422
					: (current ? HubSection.MISSIONS.accent : -4678806);
			ScrollKit.octagon(ms, x + 10, sy, 16, 4, dot);
			ScrollText.drawCentered(ms, ScrollText.Face.BODY, done ? "\u2713" : String.valueOf(i + 1),
					x + 18, sy + 4, (done || current) ? -265244 : ScrollPalette.PAPER_LIT);
			ScrollText.draw(ms, ScrollText.Face.LABEL, steps[i][1], x + 32, sy + 1,
					(done || current) ? -14016232 : -9544894);
			// Each hint wraps to at most 2 lines, and the next step starts 8 px below the hint's
			// returned bottom.
			int ny = ScrollText.drawWrapped(ms, ScrollText.Face.BODY, steps[i][2], x + 32, sy + 16, w - 42,
					10, 2, -11912406);
			sy = ny + 8;
			// Dashed dividers go only between steps, not after the last one.
			if (i < steps.length - 1) {
				ScrollKit.dashedRule(ms, x + 10, sy - 4, w - 20);
			}
		}
		// Jonin has no cooldown timer here, and written-test time is read only under Chunin focus;
		// absent keys read as 0 through countdown.
		int cd = joninFocus ? 0 : countdown(exam, "cooldown_remaining_seconds");
		int written = chuninFocus ? countdown(chunin, "written_remaining_seconds") : 0;
		if (cd > 0 || written > 0) {
			// When both timers are positive, the retry cooldown is shown rather than the
			// written-test time.
			String timer = cd > 0 ? "RETRY IN " + clock(cd) : "TEST " + clock(written) + " LEFT";
			ScrollKit.chip(ms, x + 10, y + h - 22, timer, -7707370);
		}
	}
}
