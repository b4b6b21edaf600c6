/*
 * Renders a ten-question sheet with four choices per question, used either to take the exam or to
 * set its answer key, depending on the snapshot's mode. The constructor rejects null and grading
 * snapshots and keeps the snapshot's answer array. Each render pass first draws the numbered
 * question rows, then the A to D choice discs, whose clicks write into that array through select.
 * Submitting is enabled only when all ten entries hold a value from 0 to 3 and nothing has been
 * sent. It sends a copy of the answers with the session id and key flag, then closes the screen.
 */
package net.mcreator.iceeramen.gui.shinobi;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.Locale;
import java.util.UUID;

import net.mcreator.iceeramen.client.exams.LoreChuninExamClientSnapshot;
import net.mcreator.iceeramen.gui.scroll.ScrollDraw;
import net.mcreator.iceeramen.gui.scroll.ScrollKit;
import net.mcreator.iceeramen.gui.scroll.ScrollPalette;
import net.mcreator.iceeramen.gui.scroll.ScrollScreen;
import net.mcreator.iceeramen.gui.scroll.ScrollText;
import net.mcreator.iceeramen.gui.scroll.ScrollTheme;
import net.mcreator.iceeramen.gui.scroll.ScrollUi;
import net.mcreator.iceeramen.gui.scroll.ScrollWidgets;
import net.mcreator.iceeramen.systems.exams.LoreChuninExamNetwork;
import net.minecraft.util.text.StringTextComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Single-page answer sheet for exam takers and key editors. */
@OnlyIn(Dist.CLIENT)
public final class LoreChuninExamAnswerSheetScreen extends ScrollScreen {
	/**
	 * Scroll body origin and size in canvas pixels; the rollers, shadow and all inner layout are
	 * offsets from these values.
	 */
	private static final int X = 120, Y = 30, W = 720, H = 480;
	/**
	 * The array length of four bounds valid answer indices, so an entry counts as an answer only
	 * when it is 0 to 3.
	 */
	private static final String[] ANSWER_LABELS = {"A", "B", "C", "D"};

	private final UUID sessionId;
	private final String examId;
	private final boolean keyMode;
	private final int[] answers;
	/**
	 * Set only by submit and never cleared; once set, it blocks selection, the hover highlight and
	 * a second submit.
	 */
	private boolean sent;

	public LoreChuninExamAnswerSheetScreen(LoreChuninExamClientSnapshot snapshot) {
		super(new StringTextComponent(title(snapshot)));
		// title(snapshot) has already run in the super call before this check, which is why title
		// handles null itself.
		if (snapshot == null || snapshot.getMode()== LoreChuninExamClientSnapshot.Mode.GRADING)
			throw new IllegalArgumentException("Lore Chunin answer sheet requires an answer snapshot.");
		this.sessionId = snapshot.getSessionId();
		this.examId = snapshot.getExamId();
		this.keyMode = snapshot.getMode()== LoreChuninExamClientSnapshot.Mode.ANSWER_KEY;
		// Selections are written straight into this array; a negative entry means the question is
		// unanswered.
		this.answers = snapshot.getAnswers();
	}

	@Override
	public boolean func_231177_au__() {
		return false;
	}

	public UUID getSessionId() {
		return sessionId;
	}

	@Override
	protected void renderCanvas(ScrollUi u) {
		MatrixStack ms = u.ms;
		ScrollKit.roller(ms, X - 10, Y - 12, W + 20);
		ScrollKit.roller(ms, X - 10, Y + H - 4, W + 20);
		ScrollDraw.fill(ms, X + 3, Y + 3, W, H, 0x40281408);
		ScrollKit.scrollBody(ms, X, Y, W, H);

		// Content is inset 28 px on each side, so ix = 148, iw = 664 and ty = 48.
		int ix = X + 28, iw = W - 56, ty = Y + 18;
		ScrollText.draw(ms, ScrollText.Face.LABEL,
				keyMode ? "CHUNIN EXAMS \u00b7 ANSWER KEY" : "CHUNIN EXAMS \u00b7 ANSWER SHEET",
				ix, ty, keyMode ? 0xFF9C7420 : 0xFFA82E24);
		ScrollText.draw(ms, ScrollText.Face.TITLE, keyMode ? "Lore Chunin Exam Key" : "Lore Chunin Exam",
				ix, ty + 13, 0xFF2A2118);
		ScrollText.drawFit(ms, ScrollText.Face.BODY,
				keyMode ? "Choose the correct answer for every numbered question." : "Choose one answer for every numbered question, then turn it in.",
				ix, ty + 40, iw - 120, 0xFF4A3B2A);
		// The width is measured on "PROCTOR" even in key mode, so both stamp labels start at the
		// same x.
		int stampW = ScrollText.width(ScrollText.Face.LABEL, "PROCTOR") + 10;
		ScrollKit.stamp(ms, ix + iw - stampW, ty + 2, keyMode ? "HOST" : "PROCTOR", 0xFF7A1C16);
		ScrollText.drawRight(ms, ScrollText.Face.BODY, sheetIdentity(), ix + iw, ty + 26, 0xFF6E5B42);

		// With ty = 48, cardY = 104, and the card ends 46 px above the scroll bottom: 30 + 480 -
		// 46 - 104 = 360.
		int cardY = ty + 56, cardH = Y + H - 46 - cardY;
		ScrollKit.washi(ms, ix, cardY, iw, cardH);
		ScrollDraw.frame(ms, ix, cardY, iw, cardH, 1, ScrollPalette.PAPER_LINE);
		// Two columns of five rows: cw = (664 - 40) / 2 = 312 and rowH = (360 - 16) / 5 = 68 after
		// integer division.
		int cw = (iw - 40) / 2, rowH = (cardH - 16) / 5;
		for (int q = 0; q < 10; q++) {
			// Questions 0 to 4 fill the left column; questions 5 to 9 go in the right column,
			// shifted by cw + 16.
			int ccx = ix + 12 + (q < 5 ? 0 : cw + 16);
			int cy = cardY + 8 + (q % 5) * rowH;
			// Any non-negative entry marks the row as done, which turns its number disc and label
			// green.
			boolean done = answers[q] >= 0;
			ScrollDraw.disc(ms, ccx + 12, cy + rowH / 2, 11, done ? 0xFF3E7B4A : 0xFF2A2118);
			ScrollText.drawCentered(ms, ScrollText.Face.LABEL, String.valueOf(q + 1), ccx + 12,
					cy + rowH / 2 - 5, 0xFFFBF3E4);
			ScrollText.draw(ms, ScrollText.Face.BODY, "QUESTION " + (q + 1), ccx + 30, cy + rowH / 2 - 3,
					done ? 0xFF3E7B4A : 0xFF6E5B42);
			ScrollDraw.hline(ms, ccx, cy + rowH - 2, cw, ScrollPalette.withAlpha(0xFF6E8CB0, 96));
		}
		// A second pass over the same row geometry draws the four choice discs for each question
		// and handles their clicks.
		for (int q = 0; q < 10; q++) {
			int ccx = ix + 12 + (q < 5 ? 0 : cw + 16);
			int cy = cardY + 8 + (q % 5) * rowH;
			for (int answer = 0; answer < ANSWER_LABELS.length; answer++) {
				boolean hit = answers[q] == answer;
				// Choices sit 34 px apart at the right of the column; for the left column, bx runs
				// from 336 to 438.
				int bx = ccx + cw - 136 + answer * 34, by = cy + rowH / 2;
				// The id is unique per question and choice; for example, "lcs.q3.2" is choice C of
				// question 4.
				String id = "lcs.q" + q + "." + answer;
				// The hit area is a 26 by 26 square centred on the 12 px radius disc.
				boolean hot = u.region(id, bx - 13, by - 13, 26, 26);
				ScrollDraw.disc(ms, bx, by, 12, hit ? ScrollTheme.brush() : (hot && !sent ? ScrollPalette.PAPER_LIT : ScrollPalette.PAPER));
				ScrollDraw.ring(ms, bx, by, 12, 2, hit ? ScrollTheme.brush() : 0xFF6E5B42);
				ScrollText.drawCentered(ms, ScrollText.Face.LABEL, ANSWER_LABELS[answer], bx,
						by - 5, hit ? ScrollTheme.brushText() : 0xFF2A2118);
				// A click replaces any earlier choice for that question.
				if (u.clicked(id)) select(q, answer);
			}
		}

		int fy = Y + H - 38;
		if (ScrollWidgets.button(u, "lcs.close", ix, fy, 100, 24,
				ScrollWidgets.QUIET, "CLOSE", 0)) func_231175_as__();
		// The counter turns green only at 10 of 10 and is red otherwise.
		ScrollText.drawCentered(ms, ScrollText.Face.LABEL, answeredCount() + " / 10 ANSWERED", ix + iw / 2,
				fy + 7, allAnswered() ? 0xFF3E7B4A : 0xFF7A1C16);
		boolean can = !sent && allAnswered();
		String label = keyMode ? "Save Key" : "Turn In";
		if (ScrollWidgets.button(u, "lcs.submit", ix + iw - 140, fy, 140, 24,
				keyMode ? ScrollWidgets.GOLD_BTN : ScrollWidgets.SEAL,
				label.toUpperCase(Locale.ROOT), can ? 0 : 2)) submit();
		if (sent) ScrollText.drawCentered(ms, ScrollText.Face.BODY, "Request sent. Waiting for the server...",
				ix + iw / 2, fy - 12, 0xFF6E5B42);
	}

	private void select(int question, int answer) {
		// Drops changes after sending and any question or answer index outside the array or the
		// four labels.
		if (sent || question < 0 || question >= answers.length || answer < 0 || answer >= ANSWER_LABELS.length) return;
		answers[question] = answer;
	}

	private void submit() {
		if (sent || !allAnswered()) return;
		sent = true;
		// The clone means the network call gets its own array, separate from the one this screen
		// keeps editing.
		LoreChuninExamNetwork.sendAnswers(sessionId, keyMode, answers.clone());
		func_231175_as__();
	}

	@Override public void func_231175_as__() {
		// The CLOSE button and a successful submit both leave the screen through this path.
		if (field_230706_i_ != null) field_230706_i_.func_147108_a(null);
		else func_231164_f_();
	}

	private boolean allAnswered() {
		return answeredCount() == 10;
	}
	private int answeredCount() {
		int answered = 0;
		// Only entries from 0 to 3 are counted, so both negative and too-large values count as
		// unanswered.
		for (int answer : answers) if (answer >= 0 && answer < ANSWER_LABELS.length) answered++;
		return answered;
	}
	private String sheetIdentity() {
		// Takers see the exam id; in key mode, an empty examId shows the new-configuration label.
		if (!keyMode) return "EXAM " + examId;
		return examId.isEmpty() ? "NEW ANSWER KEY CONFIGURATION" : "KEY CONFIGURATION " + examId;
	}
	/**
	 * Static because it runs in the constructor's super call before any field is set; a null
	 * snapshot gets the plain exam title.
	 */
	private static String title(LoreChuninExamClientSnapshot snapshot) {
		return snapshot != null && snapshot.getMode()== LoreChuninExamClientSnapshot.Mode.ANSWER_KEY
				? "Lore Chunin Exam Key" : "Lore Chunin Exam";
	}
}
