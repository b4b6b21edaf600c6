/*
 * Draws a client-only scroll screen for one Chunin exam event from a server snapshot, and each
 * frame shows the ready prompt, the team picker or the event overview, chosen by the snapshot's
 * flags. Newer snapshots arrive through acceptSnapshot, which clears the pending flag and drops a
 * team choice or ready memory that no longer applies. Button presses go through confirm, ready or
 * drop into send, which sets pending and sends the action with the event id and snapshot revision
 * through LoreChuninEventNetwork. While pending is set, the picker and the drop buttons stay
 * locked until the next accepted snapshot. The picker and the overview share one team grid.
 */
package net.mcreator.iceeramen.gui.shinobi;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import net.mcreator.iceeramen.client.exams.LoreChuninEventClientSnapshot;
import net.mcreator.iceeramen.client.exams.LoreChuninEventClientState;
import net.mcreator.iceeramen.gui.scroll.ScrollDraw;
import net.mcreator.iceeramen.gui.scroll.ScrollIcons;
import net.mcreator.iceeramen.gui.scroll.ScrollKit;
import net.mcreator.iceeramen.gui.scroll.ScrollModal;
import net.mcreator.iceeramen.gui.scroll.ScrollPalette;
import net.mcreator.iceeramen.gui.scroll.ScrollScreen;
import net.mcreator.iceeramen.gui.scroll.ScrollText;
import net.mcreator.iceeramen.gui.scroll.ScrollUi;
import net.mcreator.iceeramen.gui.scroll.ScrollWidgets;
import net.mcreator.iceeramen.systems.exams.LoreChuninEventNetwork;
import net.minecraft.util.text.StringTextComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * One exam, three states: team selection, the event overview (team, scroll pair, team list and
 * bracket), and the ready prompt. The team choice is confirmed through a {@link ScrollModal}.
 */
@OnlyIn(Dist.CLIENT)
public final class LoreChuninEventScreen extends ScrollScreen {

	/**
	 * Replaced only by acceptSnapshot, and only with a newer or equal revision of the same event.
	 */
	private LoreChuninEventClientSnapshot snapshot;
	/**
	 * Fixed from the first snapshot, so wasPrompt still reports how the screen was opened after
	 * later snapshots change the flags.
	 */
	private final boolean prompt;

	/**
	 * Team id picked in the grid but not yet confirmed; -1 means none, and acceptSnapshot resets
	 * it when the team is gone or full.
	 */
	private int selectedTeam = -1;
	private boolean showBracket;
	/**
	 * Set by send and cleared only by acceptSnapshot; it locks team clicks, the confirm and drop
	 * buttons, and replaces the notice line.
	 */
	private boolean pending;
	/**
	 * The readyIdentity of the last ready window answered, plus the snapshot revision at that
	 * moment; acceptSnapshot compares both to decide when the button may be pressed again.
	 */
	private String sentReady = "";
	private int sentReadyRevision;

	public LoreChuninEventScreen(LoreChuninEventClientSnapshot snapshot) {
		super(new StringTextComponent("Chunin Exams"));
		this.snapshot = snapshot;
		this.prompt = snapshot.selectionRequired || snapshot.readyRequired;
	}

	public UUID getEventId() {
		return snapshot.eventId;
	}

	public boolean wasPrompt() {
		return prompt;
	}

	/** Installs a newer snapshot of the same event; stale or foreign snapshots are ignored. */
	public void acceptSnapshot(LoreChuninEventClientSnapshot next) {
		// Rejects snapshots from another event or with a lower revision; an equal revision is
		// still installed. For example, at revision 5 a snapshot with revision 4 is ignored and
		// one with revision 5 replaces it.
		if (!this.snapshot.eventId.equals(next.eventId) || next.revision < this.snapshot.revision)
			return;
		this.snapshot = next;
		this.pending = false;
		// Clears the ready memory only when the server still asks for the same window in a
		// strictly newer revision. If ready was sent at revision 7, a revision 7 snapshot keeps
		// the button locked, while revision 8 with the same identity unlocks it.
		if (next.readyRequired && sentReady.equals(next.readyIdentity()) && next.revision > sentReadyRevision)
			sentReady = "";
		// Keeps the picked team only if the new snapshot still lists it with room left.
		LoreChuninEventClientSnapshot.Team selected = next.findTeam(selectedTeam);
		if (selected == null || !selected.hasRoom())
			selectedTeam = -1;
	}

	@Override
	public boolean func_231177_au__() {
		// Always false, whatever the snapshot holds.
		return false;
	}

	@Override
	public boolean func_231178_ax__() {
		// True only when no team selection is required.
		return !snapshot.selectionRequired;
	}

	@Override
	public void func_231175_as__() {
		// Ignored while a team must be chosen, so the picker cannot be left this way; otherwise it
		// dismisses the ready prompt before calling func_147108_a(null) on field_230706_i_.
		if (snapshot.selectionRequired)
			return;
		LoreChuninEventClientState.dismissReady();
		if (field_230706_i_ != null)
			field_230706_i_.func_147108_a(null);
	}

	@Override
	public void func_231164_f_() {
		// Also dismisses the ready prompt on this path unless selection is still required, then
		// hands over to the superclass.
		if (!snapshot.selectionRequired)
			LoreChuninEventClientState.dismissReady();
		super.func_231164_f_();
	}

	/**
	 * Canvas frame of the scroll body; content is inset 26 px on each side, so the usable width is
	 * 880 - 52 = 828.
	 */
	private static final int X = 40;
	private static final int Y = 26;
	private static final int W = 880;
	private static final int H = 488;

	@Override
	protected void renderCanvas(ScrollUi ui) {
		MatrixStack ms = ui.ms;
		// Rollers sit above and below the body and reach 10 px past it on each side.
		ScrollKit.roller(ms, X - 10, Y - 12, W + 20);
		ScrollKit.roller(ms, X - 10, Y + H - 4, W + 20);

		// Translucent shadow offset by 3 px, drawn first so the body covers most of it.
		ScrollDraw.fill(ms, X + 3, Y + 3, W, H, 0x40281408);
		ScrollKit.scrollBody(ms, X, Y, W, H);
		int x = X + 26;
		int w = W - 52;

		// Header
		int y = Y + 18;
		String heading = snapshot.selectionRequired ? "Choose your exam team"
				: snapshot.readyRequired ? "Your next match" : "Chunin Exams";
		ScrollText.draw(ms, ScrollText.Face.LABEL, "CHUNIN EXAMS \u00b7 LIVE EVENT", x, y, 0xFFA82E24);
		ScrollText.draw(ms, ScrollText.Face.TITLE, heading, x, y + 13, 0xFF2A2118);
		String phase = phaseLabel(snapshot.phase) + " \u00b7 " + time(LoreChuninEventClientState.remainingSeconds());
		// Right-aligned by subtracting the chip's own width from the content's right edge.
		ScrollKit.chip(ms, x + w - ScrollKit.chipWidth(phase), y + 4, phase, 0xFF2A2118);
		if (!snapshot.selectionRequired) {
			if (ScrollWidgets.button(ui, "lce.close", x + w - 70, y + 22, 70, 20,
					ScrollWidgets.QUIET, "CLOSE", 8))
				func_231175_as__();
		}

		// The content area runs from 50 px below the header to 44 px above the bottom, which keeps
		// room for the notice: (26 + 488 - 44) - (26 + 18 + 50) = 376 px tall.
		int cy = y + 50;
		int ch = (Y + H - 44) - cy;
		// When both flags are set, the ready prompt wins over the picker.
		if (snapshot.readyRequired)
			ready(ui, x, cy, w, ch);
		else if (snapshot.selectionRequired)
			pick(ui, x, cy, w, ch);
		else
			overview(ui, x, cy, w, ch);

		// The local pending message takes the place of the server notice; an empty notice draws
		// nothing.
		String notice = pending ? "Request sent. Waiting for server confirmation." : snapshot.notice;
		if (!notice.isEmpty())
			ScrollText.drawCentered(ms, ScrollText.Face.BODY,
					ScrollText.fit(ScrollText.Face.BODY, notice, w), x + w / 2, Y + H - 30, 0xFF7A1C16);
	}

	// Selection

	private void pick(ScrollUi ui, int x, int y, int w, int h) {
		MatrixStack ms = ui.ms;
		ScrollText.drawFit(ms, ScrollText.Face.BODY,
				"Select any open team, then confirm. Your choice is final. Unassigned players join automatically at the deadline.",
				x, y, w, 0xFF4A3B2A);

		int gy = y + 16;
		// The grid leaves 16 px for the instruction line and 36 px for the confirm button.
		int gh = h - 16 - 36;
		teamGrid(ui, x, gy, w, gh, true);

		LoreChuninEventClientSnapshot.Team team = snapshot.findTeam(selectedTeam);
		String label = team == null ? "CHOOSE A TEAM FIRST" : "CONFIRM TEAM " + (selectedTeam + 1);
		// The modal only calls confirm when accepted, so confirm checks the team and pending again
		// at that later moment.
		if (ScrollWidgets.button(ui, "lce.confirm", x + w - 260, y + h - 28, 260, 26,
				ScrollWidgets.SEAL, label, team == null || pending ? 2 : 0)) {
			int id = selectedTeam;
			openModal(new ScrollModal(ScrollIcons.set("act_seal"),
					"Join Team " + (id + 1) + "?",
					"Your team choice is final for this exam.",
					"Join the team", this::confirm));
		}
	}

	/** The shared team grid used by both selection and the overview panel. */
	private void teamGrid(ScrollUi ui, int x, int y, int w, int h, boolean choosing) {
		MatrixStack ms = ui.ms;
		List<LoreChuninEventClientSnapshot.Team> teams = snapshot.teams;
		int cols = 3;
		// Three columns with 10 px gaps and 8 px held back; with w = 828 each card is (828 - 20 -
		// 8) / 3 = 266 px wide. Seven teams need (7 + 2) / 3 = 3 rows, so the scroll content is 3
		// * 102 = 306 px.
		int cw = (w - (cols - 1) * 10 - 8) / cols;
		int chh = 92;
		int rows = (teams.size() + cols - 1) / cols;
		int off = ScrollWidgets.beginScroll(ui, "lce.teams", x, y, w, h, rows * (chh + 10));

		for (int i = 0; i < teams.size(); i++) {
			LoreChuninEventClientSnapshot.Team t = teams.get(i);
			int tx = x + (i % cols) * (cw + 10);
			int ty = y + (i / cols) * (chh + 10) - off;
			// Your own team's green outline and plate take precedence over the red of a merely
			// picked team.
			boolean mine = t.id == snapshot.teamId;
			boolean picked = t.id == selectedTeam;
			ui.region("lce.team." + t.id, tx, ty, cw, chh);
			if (picked || mine)
				ScrollKit.cardSelected(ms, tx, ty, cw, chh, mine ? 0xFF3E7B4A : 0xFFA82E24);
			else
				ScrollKit.card(ms, tx, ty, cw, chh);

			// Rank plate
			int bc = mine ? 0xFF3E7B4A : picked ? 0xFFA82E24 : 0xFF2A2118;
			ScrollDraw.fill(ms, tx + 8, ty, 28, 32, bc);
			ScrollDraw.fill(ms, tx + 8, ty + 32, 14, 6, bc);
			ScrollDraw.fill(ms, tx + 22, ty + 32, 14, 6, bc);
			ScrollText.drawCentered(ms, ScrollText.Face.LABEL, String.valueOf(t.id + 1), tx + 22, ty + 12,
					0xFFFBF3E4);

			ScrollText.draw(ms, ScrollText.Face.LABEL, "TEAM " + (t.id + 1), tx + 44, ty + 8, 0xFF2A2118);
			// Capacity is always shown as three, matching the three name lines drawn below.
			String cap = t.members.size() + "/" + 3 + (t.hasRoom() ? "" : " \u00b7 FULL")
					+ (mine ? " \u00b7 YOURS" : "");
			ScrollText.draw(ms, ScrollText.Face.BODY, cap, tx + 44, ty + 22,
					t.hasRoom() ? 0xFF6E5B42 : 0xFF7A1C16);

			for (int m = 0; m < 3; m++) {
				String name = m < t.members.size() ? t.members.get(m) : "Open slot";
				ScrollText.drawFit(ms, ScrollText.Face.BODY, name, tx + 12, ty + 44 + m * 14, cw - 24,
						m < t.members.size() ? 0xFF2A2118 : 0xFF6E5B42);
			}

			// The click is checked after the card is drawn, and only in picker mode, for a team
			// with room and while nothing is pending.
			if (choosing && ui.clicked("lce.team." + t.id) && t.hasRoom() && !pending)
				selectedTeam = t.id;
		}
		ScrollWidgets.endScroll(ui, "lce.teams");
	}

	// Ready prompt

	private void ready(ScrollUi ui, int x, int y, int w, int h) {
		MatrixStack ms = ui.ms;
		int cx = x + w / 2;
		ScrollKit.washi(ms, x + 60, y + 10, w - 120, h - 60);
		ScrollDraw.frame(ms, x + 60, y + 10, w - 120, h - 60, 2, 0xFF3A2E22);

		ScrollText.drawCentered(ms, ScrollText.Face.TITLE, "YOU", cx - 160, y + 70, 0xFF2A2118);
		ScrollText.drawCentered(ms, ScrollText.Face.TITLE,
				ScrollText.fit(ScrollText.Face.TITLE, snapshot.opponent, 260), cx + 160, y + 70, 0xFF2A2118);
		ScrollIcons.draw(ms, ui.canvas, ScrollIcons.set("act_versus"), cx - 28, y + 50, 56);

		// Previous-attempt marks.
		for (int i = 0; i < 3; i++) {
			boolean used = i < snapshot.attempt;
			ScrollDraw.fill(ms, cx - 40 + i * 30, y + 128, 20, 8, used ? 0xFFA82E24 : ScrollPalette.PAPER_DEEP);
			ScrollDraw.frame(ms, cx - 40 + i * 30, y + 128, 20, 8, 1, 0xFF3A2E22);
		}
		ScrollText.drawCentered(ms, ScrollText.Face.LABEL, "ATTEMPT " + snapshot.attempt + " OF 3", cx, y + 142,
				0xFF6E5B42);

		// True once this exact ready window was answered, which locks the button and changes the
		// message.
		boolean sent = sentReady.equals(snapshot.readyIdentity());
		ScrollText.drawCentered(ms, ScrollText.Face.BODY,
				sent ? "Ready request sent. Waiting for the server."
						: "Confirm that you are ready before this window ends.",
				cx, y + 162, 0xFF4A3B2A);
		ScrollText.drawCentered(ms, ScrollText.Face.BODY,
				"After three missed windows, unready players are disqualified.", cx, y + 176,
				0xFF7A1C16);

		if (ScrollWidgets.button(ui, "lce.ready", cx - 160, y + h - 40, 320, 30,
				ScrollWidgets.LEAF_BTN, "READY FOR THIS MATCH", sent ? 2 : 0))
			ready();
	}

	// Event overview

	private void overview(ScrollUi ui, int x, int y, int w, int h) {
		MatrixStack ms = ui.ms;
		int lw = 230;
		// Left: team + scrolls.
		ScrollKit.card(ms, x, y, lw, h);
		ScrollText.draw(ms, ScrollText.Face.LABEL, "YOUR TEAM", x + 10, y + 8, 0xFF6E5B42);
		ScrollText.draw(ms, ScrollText.Face.TITLE, snapshot.teamId < 0 ? "Unassigned" : "Team " + (snapshot.teamId + 1),
				x + 10, y + 22, 0xFF2A2118);
		// Member names start 54 px below the card top and step down 12 px each.
		LoreChuninEventClientSnapshot.Team mine = snapshot.findTeam(snapshot.teamId);
		int my = y + 54;
		if (mine != null)
			for (String m : mine.members) {
				ScrollText.drawFit(ms, ScrollText.Face.BODY, m, x + 12, my, lw - 24, 0xFF2A2118);
				my += 12;
			}

		int sy = y + 104;
		ScrollText.draw(ms, ScrollText.Face.LABEL, "THE SCROLL PAIR", x + 10, sy, 0xFF6E5B42);
		scroll(ms, ui, x + 14, sy + 16, "scroll_heaven", "HEAVEN", snapshot.heaven);
		scroll(ms, ui, x + 120, sy + 16, "scroll_earth", "EARTH", snapshot.earth);

		int db = sy + 100;
		// Each drop button works only while that scroll is carried, the server allows actions and
		// nothing is pending.
		if (ScrollWidgets.button(ui, "lce.heaven", x + 10, db, lw - 20, 22, ScrollWidgets.GOLD_BTN,
				"DROP HEAVEN", snapshot.heaven && snapshot.canAct && !pending ? 0 : 2))
			drop(LoreChuninEventNetwork.Action.DROP_HEAVEN);
		if (ScrollWidgets.button(ui, "lce.earth", x + 10, db + 28, lw - 20, 22, ScrollWidgets.LEAF_BTN,
				"DROP EARTH", snapshot.earth && snapshot.canAct && !pending ? 0 : 2))
			drop(LoreChuninEventNetwork.Action.DROP_EARTH);

		// Right: bracket / team list.
		int rx = x + lw + 12;
		int rw = w - lw - 12;
		// The active tab is drawn with INKED and the other with QUIET.
		if (ScrollWidgets.button(ui, "lce.view.teams", rx, y, 90, 20,
				showBracket ? ScrollWidgets.QUIET : INKED, "TEAMS", 8))
			showBracket = false;
		if (ScrollWidgets.button(ui, "lce.view.bracket", rx + 96, y, 90, 20,
				showBracket ? INKED : ScrollWidgets.QUIET, "BRACKET", 8))
			showBracket = true;
		if (showBracket)
			bracket(ui, rx, y + 28, rw, h - 28);
		else
			teamGrid(ui, rx, y + 28, rw, h - 28, false);
	}

	private static final ScrollWidgets.Style INKED = new ScrollWidgets.Style(
			0xFF4A3B2A, 0xFF2A2118, 0xFF16110C,
			0xFF0E0A06, 0xFFFBF3E4);

	/**
	 * Carried scrolls draw the full icon; missing ones draw a faint silhouette at alpha 64.
	 */
	private void scroll(MatrixStack ms, ScrollUi ui, int x, int y, String icon, String name, boolean carried) {
		ScrollKit.well(ms, x, y, 92, 78);
		if (carried)
			ScrollIcons.draw(ms, ui.canvas, ScrollIcons.set(icon), x + 22, y + 6, 48);
		else
			ScrollIcons.silhouette(ms, ScrollIcons.set(icon), x + 22, y + 6, 48,
					ScrollPalette.withAlpha(0xFF2A2118, 64));
		ScrollText.drawCentered(ms, ScrollText.Face.LABEL, name, x + 46, y + 56,
				carried ? 0xFF2A2118 : 0xFF6E5B42);
		ScrollText.drawCentered(ms, ScrollText.Face.BODY, carried ? "CARRIED" : "MISSING", x + 46, y + 68,
				carried ? 0xFF3E7B4A : 0xFF7A1C16);
	}

	private void bracket(ScrollUi ui, int x, int y, int w, int h) {
		MatrixStack ms = ui.ms;
		List<LoreChuninEventClientSnapshot.BracketMatch> matches = snapshot.matches;
		// With no structured matches, the plain pairing strings are listed instead, and if those
		// are empty too a waiting message is shown.
		if (matches.isEmpty()) {
			// Without match data, fall back to the plain pairing list.
			if (snapshot.bracket.isEmpty()) {
				ScrollText.drawCentered(ms, ScrollText.Face.BODY, "The bracket will appear after the Forest of Death.",
						x + w / 2, y + 40, 0xFF6E5B42);
				return;
			}
			int off = ScrollWidgets.beginScroll(ui, "lce.bracket", x, y, w, h, snapshot.bracket.size() * 24);
			for (int i = 0; i < snapshot.bracket.size(); i++) {
				ScrollKit.well(ms, x, y + i * 24 - off, w - 8, 20);
				ScrollText.drawFit(ms, ScrollText.Face.BODY, snapshot.bracket.get(i), x + 8, y + i * 24 - off + 6, w - 24,
						0xFF2A2118);
			}
			ScrollWidgets.endScroll(ui, "lce.bracket");
			return;
		}

		// Group by round, render columns of cards with simple connector lines.
		Map<Integer, List<LoreChuninEventClientSnapshot.BracketMatch>> rounds =
				new TreeMap<>((a, b) -> b - a); // highest capacity first = earliest round
		for (LoreChuninEventClientSnapshot.BracketMatch m : matches)
			rounds.computeIfAbsent(m.round, k -> new ArrayList<>()).add(m);
		int cols = rounds.size();
		// Each column is capped at 200 px; with w = 586 and three rounds it gets (586 - 8 - 48) /
		// 3 = 176 px.
		int colW = Math.min(200, (w - 8 - (cols - 1) * 24) / Math.max(1, cols));
		int cardH = 30;
		// One shared vertical spine, so even the largest round scrolls as a whole.
		// Match centres feed the connector lines between rounds.
		int first = rounds.values().iterator().next().size();
		int slot = cardH + 10;
		int total = Math.max(h, first * slot);
		int off = ScrollWidgets.beginScroll(ui, "lce.bracket", x, y, w, h, total);

		int c = 0;
		int[] prevCenters = null;
		for (Map.Entry<Integer, List<LoreChuninEventClientSnapshot.BracketMatch>> e : rounds.entrySet()) {
			List<LoreChuninEventClientSnapshot.BracketMatch> list = e.getValue();
			int cx = x + c * (colW + 24);
			ScrollText.draw(ms, ScrollText.Face.BODY, roundName(e.getKey()), cx, y - off, 0xFF6E5B42);
			int[] centers = new int[list.size()];
			// Each round splits the same total height evenly, so with total 320 the first round of
			// eight gets 40 px per match and the next round of four gets 80, putting each card
			// midway between its two feeders.
			int span = total / Math.max(1, list.size());
			for (int i = 0; i < list.size(); i++) {
				LoreChuninEventClientSnapshot.BracketMatch m = list.get(i);
				// The 12 px offset keeps cards below the round name drawn at the top of the
				// column.
				int my = y + 12 + i * span + (span - cardH) / 2 - off;
				centers[i] = my + cardH / 2;
				matchCard(ms, cx, my, colW, cardH, m);
				if (prevCenters != null) {
					int px = cx - 24;
					// Two feeders per match, as single-elimination pairs them.
					for (int k = i * 2; k < Math.min(prevCenters.length, i * 2 + 2); k++) {
						ScrollDraw.hline(ms, px, prevCenters[k], 12, 0xFF6E5B42);
						ScrollDraw.vline(ms, px + 12, Math.min(prevCenters[k], centers[i]),
								Math.abs(prevCenters[k] - centers[i]) + 1, 0xFF6E5B42);
					}
					ScrollDraw.hline(ms, px + 12, centers[i], 12, 0xFF6E5B42);
				}
			}
			prevCenters = centers;
			c++;
		}
		ScrollWidgets.endScroll(ui, "lce.bracket");
	}

	private void matchCard(MatrixStack ms, int x, int y, int w, int h,
			LoreChuninEventClientSnapshot.BracketMatch m) {
		// A match counts as decided once it has a winner, and the winner "A" or "B" picks which
		// plate is filled.
		boolean done = !m.winner.isEmpty();
		ScrollKit.card(ms, x, y, w, h);
		int half = h / 2;
		plate(ms, x + 2, y + 2, w - 4, half - 2, m.a, "A".equals(m.winner), done);
		plate(ms, x + 2, y + half, w - 4, half - 2, m.b, "B".equals(m.winner), done);
		// Decided matches show their outcome and others their state, with underscores turned into
		// spaces.
		String state = done ? m.outcome : m.state;
		if (!state.isEmpty())
			ScrollText.drawRight(ms, ScrollText.Face.BODY,
					state.replace('_', ' '), x + w - 4, y + 4, 0xFF6E5B42);
	}

	private void plate(MatrixStack ms, int x, int y, int w, int h, String name, boolean won, boolean done) {
		if (won)
			ScrollDraw.fill(ms, x, y, w, h, 0xFF2A2118);
		// The name width leaves 60 px free for the state text drawn at the card's right edge.
		ScrollText.drawFit(ms, ScrollText.Face.BODY, name, x + 4, y + (h - 7) / 2, w - 60,
				won ? 0xFFFBF3E4
						: done ? 0xFF6E5B42 : 0xFF2A2118);
	}

	private static String roundName(int capacity) {
		// The round key is read as a capacity; 2, 4 and 8 get names, other positive values become
		// "ROUND OF n" and zero or less becomes "MATCHES".
		return capacity == 2 ? "FINAL" : capacity == 4 ? "SEMIFINALS" : capacity == 8 ? "QUARTERFINALS"
				: capacity > 0 ? "ROUND OF " + capacity : "MATCHES";
	}

	// Actions

	private void confirm() {
		LoreChuninEventClientSnapshot.Team team = snapshot.findTeam(selectedTeam);
		// Checked again here because the snapshot or pending flag may have changed while the modal
		// was open.
		if (pending || !snapshot.selectionRequired || team == null || !team.hasRoom())
			return;
		send(LoreChuninEventNetwork.Action.CONFIRM_TEAM, selectedTeam);
	}

	private void ready() {
		// Remember which ready window was answered so the button stays disabled until a newer one arrives.
		if (!snapshot.readyRequired || sentReady.equals(snapshot.readyIdentity()))
			return;
		sentReady = snapshot.readyIdentity();
		sentReadyRevision = snapshot.revision;
		send(LoreChuninEventNetwork.Action.READY, -1);
	}

	private void drop(LoreChuninEventNetwork.Action action) {
		// Same conditions as the drop buttons, checked again in case they were pressed before the
		// frame caught up.
		if (!snapshot.canAct || pending)
			return;
		send(action, -1);
	}

	private void send(LoreChuninEventNetwork.Action action, int teamId) {
		// Set before sending so no second action can go out until a snapshot arrives; the current
		// revision travels with the request.
		pending = true;
		LoreChuninEventNetwork.sendAction(snapshot.eventId, snapshot.revision, action, teamId);
	}

	public static String time(int seconds) {
		// Minutes and zero-padded seconds; 125 becomes "2:05". Locale.ROOT keeps the digits the
		// same in every locale.
		return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
	}

	public static String phaseLabel(String phase) {
		if ("TEAM_SELECTION".equals(phase))
			return "TEAM SELECTION";
		if ("DEPLOY_COUNTDOWN".equals(phase))
			return "FOREST DEPLOYMENT";
		if ("FOD_PREPARATION".equals(phase))
			return "FOREST STARTS IN";
		if ("FOD_ACTIVE".equals(phase))
			return "FOREST OF DEATH";
		if ("TOWER_GRACE".equals(phase))
			return "TOWER GRACE PERIOD";
		// Unknown phases are shown as-is, with underscores turned into spaces.
		return phase.replace('_', ' ');
	}
}
