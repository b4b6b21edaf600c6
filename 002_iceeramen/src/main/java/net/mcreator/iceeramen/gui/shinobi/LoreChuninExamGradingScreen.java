/*
 * Shows one completed exam at a time from a server-provided grading snapshot: its start and end
 * times, submission count and a scrollable list of passing players with scores out of 10. The
 * navigation buttons only send a request with the session id and direction. The screen changes
 * only when acceptSnapshot later receives a grading snapshot for the same session. The index
 * counts from 0 as the newest exam, so NEWER is enabled above index 0 and OLDER below total - 1.
 * When the total is zero, only the empty message and the close button are drawn.
 */
package net.mcreator.iceeramen.gui.shinobi;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.mcreator.iceeramen.client.exams.LoreChuninExamClientSnapshot;
import net.mcreator.iceeramen.gui.scroll.ScrollDraw;
import net.mcreator.iceeramen.gui.scroll.ScrollKit;
import net.mcreator.iceeramen.gui.scroll.ScrollPalette;
import net.mcreator.iceeramen.gui.scroll.ScrollScreen;
import net.mcreator.iceeramen.gui.scroll.ScrollText;
import net.mcreator.iceeramen.gui.scroll.ScrollUi;
import net.mcreator.iceeramen.gui.scroll.ScrollWidgets;
import net.mcreator.iceeramen.systems.exams.LoreChuninExamNetwork;
import net.minecraft.util.text.StringTextComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Read-only grading ledger with paginated, newest-to-oldest navigation. */
@OnlyIn(Dist.CLIENT)
public final class LoreChuninExamGradingScreen extends ScrollScreen {
	private static final int X = 140, Y = 30, W = 680, H = 480;
	/**
	 * Formats times in the client's system default zone with the zone name appended; the ROOT
	 * locale keeps the output independent of the user's locale.
	 */
	private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter
			.ofPattern("uuuu-MM-dd HH:mm:ss z", Locale.ROOT).withZone(ZoneId.systemDefault());

	/**
	 * Not final because acceptSnapshot replaces it; the constructor and acceptSnapshot both pass
	 * it through requireGrading, so it is always a grading snapshot.
	 */
	private LoreChuninExamClientSnapshot snapshot;

	public LoreChuninExamGradingScreen(LoreChuninExamClientSnapshot snapshot) {
		super(new StringTextComponent("Lore Chunin Exam Grading"));
		requireGrading(snapshot);
		this.snapshot = snapshot;
	}

	@Override
	public boolean func_231177_au__() {
		return false;
	}

	public UUID getSessionId() {
		return snapshot.getSessionId();
	}

	/** Replaces the shown snapshot; snapshots for other sessions are ignored. */
	public void acceptSnapshot(LoreChuninExamClientSnapshot authoritative) {
		requireGrading(authoritative);
		// A non-grading or null snapshot has already thrown above; a grading snapshot for another
		// session is silently ignored.
		if (!snapshot.getSessionId().equals(authoritative.getSessionId())) return;
		// Reset the passer list scroll only when a different exam is shown
		boolean changedExam = !snapshot.getExamId().equals(authoritative.getExamId())
				|| snapshot.getIndex() != authoritative.getIndex();
		snapshot = authoritative;
		// Clears the stored scroll state so a different exam starts at the top of its list; a
		// refresh of the same exam keeps its scroll position.
		if (changedExam) ui.forget("lcg.passers");
	}

	@Override
	protected void renderCanvas(ScrollUi u) {
		MatrixStack ms = u.ms;
		ScrollKit.roller(ms, X - 10, Y - 12, W + 20);
		ScrollKit.roller(ms, X - 10, Y + H - 4, W + 20);
		ScrollDraw.fill(ms, X + 3, Y + 3, W, H, 0x40281408);
		ScrollKit.scrollBody(ms, X, Y, W, H);

		int ix = X + 28, iw = W - 56, ty = Y + 18;
		ScrollText.draw(ms, ScrollText.Face.LABEL, "CHUNIN EXAMS \u00b7 GRADING LEDGER", ix, ty, 0xFF9C7420);
		ScrollText.draw(ms, ScrollText.Face.TITLE, "Lore Chunin Exam Grading", ix, ty + 13, 0xFF2A2118);

		int fy = Y + H - 38;
		if (ScrollWidgets.button(u, "lcg.close", ix + iw / 2 - 50, fy, 100, 24,
				ScrollWidgets.QUIET, "CLOSE", 0)) func_231175_as__();
		if (snapshot.getTotal() == 0) {
			ScrollText.drawCentered(ms, ScrollText.Face.BODY,
					"No completed lore Chunin exams are available.", ix + iw / 2, Y + 232, 0xFF6E5B42);
			return;
		}

		// The index is shown 1-based: index 0 of 3 reads "1 OF 3".
		ScrollText.drawRight(ms, ScrollText.Face.BODY,
				"EXAM " + snapshot.getExamId() + " \u00b7 " + (snapshot.getIndex() + 1) + " OF " + snapshot.getTotal(),
				ix + iw, ty + 4, 0xFF6E5B42);
		int cardY = ty + 42;
		ScrollKit.card(ms, ix, cardY, iw, 56);
		field(ms, ix + 14, cardY + 10, "STARTED", formatTime(snapshot.getStartedAt()));
		field(ms, ix + 14, cardY + 32, "ENDED", formatTime(snapshot.getEndedAt()));
		field(ms, ix + iw / 2 + 20, cardY + 10, "SUBMISSIONS", Integer.toString(snapshot.getSubmissionCount()));
		field(ms, ix + iw / 2 + 20, cardY + 32, "PASSED", Integer.toString(snapshot.getPassers().size()));

		int listHeaderY = cardY + 66;
		ScrollText.draw(ms, ScrollText.Face.LABEL, "PASSING SHINOBI", ix, listHeaderY, 0xFF2A2118);
		ScrollText.drawRight(ms, ScrollText.Face.LABEL, snapshot.getPassers().size() + " PASSED",
				ix + iw, listHeaderY, 0xFF3E7B4A);
		// With fy = 472, listHeaderY = 156, boxY = 172 and boxH = 472 - 10 - 172 = 290.
		int boxY = listHeaderY + 16, boxH = fy - 10 - boxY;
		ScrollKit.washi(ms, ix, boxY, iw, boxH);
		ScrollDraw.frame(ms, ix, boxY, iw, boxH, 1, ScrollPalette.PAPER_LINE);
		List<LoreChuninExamClientSnapshot.Passer> passers = snapshot.getPassers();
		if (passers.isEmpty()) {
			ScrollText.drawCentered(ms, ScrollText.Face.BODY, "No players passed this exam.",
					ix + iw / 2, boxY + boxH / 2 - 4, 0xFF6E5B42);
		} else {
			int rowH = 22;
			// The content height is 22 px per passer; the returned offset is subtracted from each
			// row's y as the list scrolls.
			int off = ScrollWidgets.beginScroll(u, "lcg.passers", ix + 4, boxY + 4, iw - 8, boxH - 8, passers.size() * rowH);
			for (int i = 0; i < passers.size(); i++) {
				LoreChuninExamClientSnapshot.Passer passer = passers.get(i);
				int ry = boxY + 4 + i * rowH - off;
				// Even-indexed rows get a faint stripe so alternate rows can be told apart.
				if ((i & 1) == 0) ScrollDraw.fill(ms, ix + 6, ry, iw - 20, rowH - 2, 0x14000000);
				ScrollText.draw(ms, ScrollText.Face.LABEL, Integer.toString(i + 1), ix + 14, ry + 6, 0xFF9C7420);
				ScrollText.drawFit(ms, ScrollText.Face.LABEL, passer.getPlayerName(), ix + 50, ry + 6, iw - 180, 0xFF2A2118);
				ScrollText.drawRight(ms, ScrollText.Face.LABEL, passer.getScore() + " / 10", ix + iw - 24, ry + 6, 0xFF3E7B4A);
			}
			ScrollWidgets.endScroll(u, "lcg.passers");
		}

		boolean newer = snapshot.getIndex() > 0;
		boolean older = snapshot.getIndex() < snapshot.getTotal() - 1;
		if (ScrollWidgets.button(u, "lcg.newer", ix, fy, 130, 24,
				ScrollWidgets.QUIET, "NEWER EXAM", newer ? 0 : 2)) navigate(false);
		if (ScrollWidgets.button(u, "lcg.older", ix + iw - 130, fy, 130, 24,
				ScrollWidgets.QUIET, "OLDER EXAM", older ? 0 : 2)) navigate(true);
	}

	private void field(MatrixStack ms, int x, int y, String label, String value) {
		ScrollText.draw(ms, ScrollText.Face.BODY, label, x, y + 2, 0xFF6E5B42);
		ScrollText.draw(ms, ScrollText.Face.LABEL, value, x + 90, y, 0xFF2A2118);
	}

	private void navigate(boolean older) {
		LoreChuninExamNetwork.navigate(snapshot.getSessionId(), older);
	}

	@Override public void func_231175_as__() {
		if (field_230706_i_ != null) field_230706_i_.func_147108_a(null);
		else func_231164_f_();
	}

	/**
	 * Any runtime exception from formatting yields "Unknown" instead of breaking the render.
	 */
	private static String formatTime(long epochMillis) {
		try {
			return DATE_FORMAT.format(Instant.ofEpochMilli(epochMillis));
		} catch (RuntimeException ignored) {
			return "Unknown";
		}
	}

	/**
	 * Shared by the constructor and acceptSnapshot so the shown snapshot is never null or in a
	 * non-grading mode.
	 */
	private static void requireGrading(LoreChuninExamClientSnapshot snapshot) {
		if (snapshot == null || snapshot.getMode()!= LoreChuninExamClientSnapshot.Mode.GRADING)
			throw new IllegalArgumentException("Lore Chunin grading screen requires a grading snapshot.");
	}
}
