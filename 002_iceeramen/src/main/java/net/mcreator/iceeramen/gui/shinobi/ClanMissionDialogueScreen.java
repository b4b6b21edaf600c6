/*
 * Shows one clan mission dialogue, page by page, with a typewriter reveal that is timed from when
 * the page opened. Moving exactly one page forward reports the new page to the server. On the
 * final page, each defined choice becomes a button. Picking one sends the choice once and returns
 * to the previous screen. Escape or back returns there without sending anything.
 */
package net.mcreator.iceeramen.gui.shinobi;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.mcreator.iceeramen.gui.scroll.ChoiceLayout;
import net.mcreator.iceeramen.gui.scroll.ScrollDraw;
import net.mcreator.iceeramen.gui.scroll.ScrollKit;
import net.mcreator.iceeramen.gui.scroll.ScrollPalette;
import net.mcreator.iceeramen.gui.scroll.ScrollScreen;
import net.mcreator.iceeramen.gui.scroll.ScrollText;
import net.mcreator.iceeramen.gui.scroll.ScrollUi;
import net.mcreator.iceeramen.gui.scroll.ScrollWidgets;
import net.mcreator.iceeramen.systems.progression.ClanMissionDialogueRegistry;
import net.mcreator.iceeramen.systems.progression.ClanMissionNetwork;
import net.minecraft.client.gui.screen.Screen;
import net.minecraft.util.text.TranslationTextComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class ClanMissionDialogueScreen extends ScrollScreen {
	/**
	 * At 60 characters per second, 500 ms after a page opens the first 30 characters are visible.
	 */
	private static final int PANEL_WIDTH = 720, PANEL_HEIGHT = 250, CHARS_PER_SECOND = 60;
	private final Screen previous;
	private final UUID sessionId;
	private final ClanMissionDialogueRegistry.DialogueDefinition definition;
	private int pageIndex;
	/**
	 * Set at construction so the first page starts revealing when the screen is built.
	 * `navigateTo` resets it for each later page.
	 */
	private long pageAt = System.currentTimeMillis();
	/**
	 * `pageShown` latches the full text for the current page. `choiceSubmitted` blocks a second
	 * send. `closing` makes `closeWithoutChoice` act once even if it is re-entered through the
	 * close callback.
	 */
	private boolean pageShown, choiceSubmitted, closing;

	public ClanMissionDialogueScreen(Screen previous, UUID sessionId,
			ClanMissionDialogueRegistry.DialogueDefinition definition) {
		super(new TranslationTextComponent("dialogue.iceeramen.title"));
		if (sessionId == null || definition == null)
			throw new IllegalArgumentException("Clan mission dialogue screen requires a session and definition.");
		this.previous = previous; this.sessionId = sessionId; this.definition = definition;
	}

	public boolean isSession(UUID candidate) { return sessionId.equals(candidate); }
	/**
	 * The screen does not pause the game, and closing it by any route goes through
	 * `closeWithoutChoice`.
	 */
	@Override public boolean func_231177_au__() { return false; }
	@Override public void func_231164_f_() { closeWithoutChoice(); }
	@Override protected void onBack() { closeWithoutChoice(); }

	private int panelX() { return 120; }

	private int panelY() { return 256; }

	@Override
	protected void renderCanvas(ScrollUi ui) {
		MatrixStack ms = ui.ms;
		int x = panelX(), y = panelY(), w = PANEL_WIDTH, h = PANEL_HEIGHT;
		ClanMissionDialogueRegistry.DialoguePage page = definition.getPage(pageIndex);
		ScrollKit.roller(ms, x - 10, y - 16 + 4, w + 20);
		ScrollKit.roller(ms, x - 10, y + h - 4, w + 20);
		ScrollDraw.fill(ms, x + 3, y + 3, w, h, 0x40281408);
		ScrollKit.scrollBody(ms, x, y, w, h);

		int bx = x + 22, by = y + 18;
		ScrollKit.well(ms, bx, by, DialogueBust.WELL_W, DialogueBust.WELL_H);
		DialogueBust.draw(ui, bx, by, page.getPortraitTexture(), page.getOutfit());
		String speaker = new TranslationTextComponent(page.getSpeakerTranslationKey()).getString();
		int pw = DialogueBust.WELL_W;
		ScrollDraw.fill(ms, bx, by + DialogueBust.WELL_H + 6, pw, 22, 0xFFA82E24);
		ScrollDraw.frame(ms, bx, by + DialogueBust.WELL_H + 6, pw, 22, 2, 0xFF4E100C);
		ScrollDraw.hline(ms, bx + 2, by + DialogueBust.WELL_H + 8, pw - 4, 0xFFD2473A);
		ScrollText.drawCentered(ms, ScrollText.Face.LABEL, ScrollText.fit(ScrollText.Face.LABEL, speaker, pw - 10),
				bx + pw / 2, by + DialogueBust.WELL_H + 12, 0xFFFBF3E4);

		int tx = x + 172, tw = w - 172 - 24;
		String pageLabel = new TranslationTextComponent("dialogue.iceeramen.page",
				pageIndex + 1, definition.getPageCount()).getString();
		ScrollText.drawRight(ms, ScrollText.Face.BODY, pageLabel.toUpperCase(Locale.ROOT),
				x + w - 24, y + 22, 0xFF6E5B42);
		ScrollText.drawFit(ms, ScrollText.Face.TITLE, speaker, tx, y + 18, tw - 80, 0xFF2A2118);
		ScrollDraw.hline(ms, tx, y + 44, tw, ScrollPalette.PAPER_LINE);

		String body = new TranslationTextComponent(page.getBodyTranslationKey()).getString();
		// Example: 2000 ms after the page opened, 2000 × 60 / 1000 = 120 characters are shown,
		// capped at the body length. Reaching the full length latches `pageShown`, so later frames
		// skip the timing.
		int shown = pageShown ? body.length()
				: (int)Math.min(body.length(), (System.currentTimeMillis() - pageAt) * CHARS_PER_SECOND / 1000L);
		if (shown >= body.length())
			pageShown = true;
		List<String> lines = ScrollText.wrap(ScrollText.Face.BODY, body, tw);
		ChoiceLayout choices = choiceLayout(x, y, w, h);
		int textBottom = choices == null ? y + h - 50 : Math.min(y + h - 50, choices.top - 6);
		// With no choices, textBottom is y + 200, so (200 − 54) / 12 gives 12 lines. `left` is the
		// count of revealed characters still to draw. Each wrapped line also uses up one extra
		// character for the break, so the cut follows body positions when wrapping drops a
		// separator.
		int maxLines = (textBottom - y - 54) / 12, left = shown, ly = y + 54;
		for (int i = 0; i < lines.size() && i < maxLines && left > 0; i++) {
			String line = lines.get(i), part = left >= line.length() ? line : line.substring(0, left);
			ScrollText.draw(ms, ScrollText.Face.BODY, part, tx, ly, 0xFF2A2118);
			left -= line.length() + 1;
			ly += 12;
		}
		// Clicking the text area skips the reveal and shows the whole page.
		ui.region("dlg.text", tx, y + 48, tw, Math.max(12, textBottom - 2 - (y + 48)));
		if (ui.clicked("dlg.text"))
			pageShown = true;

		ScrollText.drawWrapped(ms, ScrollText.Face.BODY,
				new TranslationTextComponent("dialogue.iceeramen.close_hint").getString(),
				x + 22, y + h - 30, 140, 10, 2, 0xFF6E5B42);
		buttons(ui, x, y, w, h, choices);
	}

	private ChoiceLayout choiceLayout(int x, int y, int w, int h) {
		// Choice buttons exist only on the final page, and only when that page defines at least
		// one choice.
		if (!definition.isFinalPage(pageIndex))
			return null;
		List<ClanMissionDialogueRegistry.DialogueChoice> choices = definition.getChoicesForPage(pageIndex);
		if (choices.isEmpty())
			return null;
		List<String> labels = new ArrayList<>();
		for (ClanMissionDialogueRegistry.DialogueChoice choice : choices)
			labels.add(new TranslationTextComponent(choice.getLabelTranslationKey()).getString());
		int right = x + w - 24;
		// Rows are right-aligned to the panel's inner edge with their bottom at y + h − 12. The
		// row width depends on whether a back button shares the row.
		return ChoiceLayout.of(labels, right - ChoiceLayout.dialogueRowWidth(pageIndex > 0), right, y + h - 12,
				s -> ScrollText.width(ScrollText.Face.BODY, s));
	}

	private void buttons(ScrollUi ui, int x, int y, int w, int h, ChoiceLayout layout) {
		int by = y + h - 36;
		// Back appears only from the second page onward.
		if (pageIndex > 0 && ScrollWidgets.button(ui, "dlg.back", x + 172, by, 90, 24, ScrollWidgets.QUIET,
				new TranslationTextComponent("dialogue.iceeramen.back").getString(), 0))
			navigateTo(pageIndex - 1);
		if (!definition.isFinalPage(pageIndex)) {
			if (ScrollWidgets.button(ui, "dlg.next", x + w - 24 - 110, by, 110, 24, ScrollWidgets.SEAL,
					new TranslationTextComponent("dialogue.iceeramen.next").getString(), 0)) {
				// The first press of Next finishes the reveal. Only a press on an already complete
				// page moves forward.
				if (!pageShown)
					pageShown = true;
				else
					navigateTo(pageIndex + 1);
			}
			return;
		}
		List<ClanMissionDialogueRegistry.DialogueChoice> choices = definition.getChoicesForPage(pageIndex);
		// The loop is bounded by both the choice list and the layout tags. A null layout draws no
		// buttons.
		for (int index = 0; index < choices.size() && layout != null && index < layout.tags.size(); index++) {
			ClanMissionDialogueRegistry.DialogueChoice choice = choices.get(index);
			ChoiceLayout.Tag tag = layout.tags.get(index);
			boolean notYet = "not_yet".equals(choice.getId());
			// The "not_yet" choice uses the quiet style. Once a choice has been sent, every button
			// is drawn with state 2.
			if (ScrollWidgets.linesButton(ui, "dlg.choice." + choice.getId(),
					tag.x, tag.y, tag.w, tag.h,
					notYet ? ScrollWidgets.QUIET : ScrollWidgets.SEAL, tag.lines, choiceSubmitted ? 2 : 0))
				submitChoice(choice.getId());
		}
	}

	private void navigateTo(int requestedPage) {
		// The request is clamped to a valid page. Example: with 3 pages, a request for 5 becomes
		// 2. A request that resolves to the current page does nothing. Only a step forward of
		// exactly one notifies the server, and going back is never reported.
		int clampedPage = Math.max(0, Math.min(definition.getPageCount() - 1, requestedPage));
		if (clampedPage == pageIndex)
			return;
		if (clampedPage == pageIndex + 1)
			ClanMissionNetwork.sendDialoguePageAdvance(sessionId, clampedPage);
		pageIndex = clampedPage;
		pageAt = System.currentTimeMillis();
		pageShown = false;
	}

	private void submitChoice(String choiceId) {
		// One choice per screen. An id the definition does not know is ignored.
		if (choiceSubmitted || !definition.hasChoice(choiceId))
			return;
		choiceSubmitted = true;
		ClanMissionNetwork.sendDialogueChoice(sessionId, choiceId, pageIndex);
		closeWithoutChoice();
	}

	private void closeWithoutChoice() {
		// The client reference is null before the screen is initialised. In that case the call
		// does nothing and leaves `closing` unset.
		if (field_230706_i_ != null && !closing) {
			closing = true;
			field_230706_i_.func_147108_a(previous);
		}
	}
}
