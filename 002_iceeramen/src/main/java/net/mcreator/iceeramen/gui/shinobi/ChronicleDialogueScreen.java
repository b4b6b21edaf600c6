/*
 * Shows a dialogue packet on a client scroll panel, one page at a time, and sends exactly one
 * reply for the session through ChronicleNetwork.sendReply. renderCanvas redraws every frame: it
 * reveals the page body like a typewriter, lays out the choices on the last page and passes clicks
 * to buttons. The buttons either change page or call reply. A "-" reply closes the screen at once;
 * any other reply starts a timer that the tick method checks before returning to the previous
 * screen. continueWith loads another packet into the same screen and clears all page and reply
 * state, so the pending close is cancelled.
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
import net.mcreator.iceeramen.systems.story.chronicle.ChronicleNetwork;
import net.mcreator.iceeramen.systems.story.chronicle.ChronicleSpeakers;
import net.minecraft.client.gui.screen.Screen;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.util.text.TranslationTextComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class ChronicleDialogueScreen extends ScrollScreen {
	private static final int PANEL_WIDTH = 720;
	private static final int PANEL_HEIGHT = 250;
	private static final int CHARS_PER_SECOND = 60;
	/**
	 * After a reply other than "-", the screen stays open this long so a follow-up packet can
	 * arrive through continueWith before the tick closes the screen.
	 */
	private static final long FOLLOW_UP_WAIT_MS = 1000L;
	private final Screen previous;
	private ChronicleNetwork.ChronicleDialogueS2CPacket dialogue;
	/**
	 * The page index points into dialogue.pages. pageAt marks when the current page started its
	 * reveal.
	 */
	private int pageIndex;
	private long pageAt = System.currentTimeMillis();
	private boolean pageShown;
	/**
	 * This flag makes sure reply sends at most once per packet. The closing flag stops a second
	 * screen switch, and an answeredAt of 0 means no close is pending.
	 */
	private boolean replied;
	private boolean closing;
	private long answeredAt;

	public ChronicleDialogueScreen(Screen previous, ChronicleNetwork.ChronicleDialogueS2CPacket dialogue) {
		super(new StringTextComponent(dialogue.title));
		this.previous = previous;
		this.dialogue = dialogue;
	}

	public boolean isSession(UUID candidate) {
		return this.dialogue.sessionId.equals(candidate);
	}

	/**
	 * The reply flags must be reset here as well. Otherwise a reply to the new packet would skip
	 * sending and only close the screen.
	 */
	public void continueWith(ChronicleNetwork.ChronicleDialogueS2CPacket next) {
		this.dialogue = next;
		this.pageIndex = 0;
		this.pageAt = System.currentTimeMillis();
		this.pageShown = false;
		this.replied = false;
		this.closing = false;
		this.answeredAt = 0L;
	}

	@Override
	public void func_231023_e_() {
		super.func_231023_e_();
		// This check only runs while answeredAt is set, which means after a reply other than "-".
		if (this.answeredAt > 0L && System.currentTimeMillis() - this.answeredAt > FOLLOW_UP_WAIT_MS)
			this.close();
	}

	@Override
	public boolean func_231177_au__() {
		return false;
	}

	@Override
	public void func_231164_f_() {
		// Sends "-" only if nothing has been sent yet, then closes the screen either way.
		this.reply("-");
	}

	@Override
	protected void onBack() {
		this.reply("-");
	}

	private int panelX() {
		return 120;
	}

	private int panelY() {
		return 256;
	}

	private boolean isFinalPage() {
		// Uses >= rather than ==, so a single-page dialogue is already on its final page at index
		// 0.
		return this.pageIndex >= this.dialogue.pages.size() - 1;
	}

	@Override
	protected void renderCanvas(ScrollUi ui) {
		MatrixStack ms = ui.ms;
		int x = this.panelX();
		int y = this.panelY();
		int w = PANEL_WIDTH;
		int h = PANEL_HEIGHT;
		ChronicleNetwork.Page page = this.dialogue.pages.get(this.pageIndex);
		ScrollKit.roller(ms, x - 10, y - 16 + 4, w + 20);
		ScrollKit.roller(ms, x - 10, y + h - 4, w + 20);
		ScrollDraw.fill(ms, x + 3, y + 3, w, h, 0x40281408);
		ScrollKit.scrollBody(ms, x, y, w, h);
		// The "player" portrait shows the local player's own name and skin instead of the speaker
		// name from the packet.
		boolean self = "player".equals(page.portrait);
		String speaker = self && this.field_230706_i_ != null && this.field_230706_i_.field_71439_g != null
					   ? this.field_230706_i_.field_71439_g.func_200200_C_().getString()
					   : page.speaker;
		int bx = x + 22;
		int by = y + 18;
		ResourceLocation portrait = this.portrait(page.portrait);
		// A portrait well pushes the text column right. Take the 720-wide panel: with a portrait
		// the text starts at x+172 and is 524 wide; without one it starts at x+24 and is 672 wide.
		int tx = portrait == null ? x + 24 : x + 172;
		int tw = portrait == null ? w - 48 : w - 172 - 24;
		if (portrait != null) {
			ScrollKit.well(ms, bx, by, 132, 160);
			DialogueBust.draw(ui, bx, by, portrait, ChronicleSpeakers.outfitOf(page.portrait));
			int pw = 132;
			ScrollDraw.fill(ms, bx, by + 166, pw, 22, 0xFFA82E24);
			ScrollDraw.frame(ms, bx, by + 166, pw, 22, 2, 0xFF4E100C);
			ScrollDraw.hline(ms, bx + 2, by + 168, pw - 4, 0xFFD2473A);
			ScrollText.drawCentered(ms, ScrollText.Face.LABEL,
					ScrollText.fit(ScrollText.Face.LABEL, speaker, pw - 10),
					bx + pw / 2, by + 172, 0xFFFBF3E4);
		}
		String pageLabel = new TranslationTextComponent("dialogue.iceeramen.page", this.pageIndex + 1,
				this.dialogue.pages.size()).getString();
		ScrollText.drawRight(ms, ScrollText.Face.BODY, pageLabel.toUpperCase(Locale.ROOT), x + w - 24, y + 22,
				0xFF6E5B42);
		ScrollText.drawFit(ms, ScrollText.Face.TITLE, speaker, tx, y + 18, tw - 80, 0xFF2A2118);
		ScrollDraw.hline(ms, tx, y + 44, tw, ScrollPalette.PAPER_LINE);
		String body = page.body;
		// Typewriter reveal of the page body until it is fully shown.
		int shown = this.pageShown ? body.length()
					: (int) Math.min(body.length(), (System.currentTimeMillis() - this.pageAt) * CHARS_PER_SECOND / 1000L);
		if (shown >= body.length())
			this.pageShown = true;
		List<String> lines = ScrollText.wrap(ScrollText.Face.BODY, body, tw);
		ChoiceLayout choices = this.choiceLayout(x, y, w, h);
		// Choices on the last page take space from the bottom of the text area.
		int textBottom = choices == null ? y + h - 50 : Math.min(y + h - 50, choices.top - 6);
		// Body lines are 12 px apart. With no choices there are (250 − 50 − 54) / 12 = 12 lines,
		// and anything beyond that is not drawn.
		int maxLines = (textBottom - y - 54) / 12;
		int left = shown;
		int ly = y + 54;
		for (int i = 0; i < lines.size() && i < maxLines && left > 0; i++) {
			String line = lines.get(i);
			String part = left >= line.length() ? line : line.substring(0, left);
			ScrollText.draw(ms, ScrollText.Face.BODY, part, tx, ly, 0xFF2A2118);
			// Takes off one extra character per line, counting each break between wrapped lines as
			// one character of the body.
			left -= line.length() + 1;
			ly += 12;
		}
		ui.region("dlg.text", tx, y + 48, tw, Math.max(12, textBottom - 2 - (y + 48)));
		// Clicking the text shows the whole page at once.
		if (ui.clicked("dlg.text"))
			this.pageShown = true;
		ScrollText.drawWrapped(ms, ScrollText.Face.BODY, new TranslationTextComponent("dialogue.iceeramen.close_hint").getString(),
				x + 22, y + h - 30, 140, 10, 2, 0xFF6E5B42);
		this.buttons(ui, x, y, w, h, choices);
	}

	private ChoiceLayout choiceLayout(int x, int y, int w, int h) {
		if (this.isFinalPage() && !this.dialogue.choices.isEmpty()) {
			List<String> labels = new ArrayList<>();
			for (ChronicleNetwork.Choice choice : this.dialogue.choices)
				labels.add(choice.label);
			int right = x + w - 24;
			// The choice rows are anchored to the right edge. Their width depends on whether the
			// Back button is taking up space on the left.
			return ChoiceLayout.of(labels, right - ChoiceLayout.dialogueRowWidth(this.pageIndex > 0), right, y + h - 12,
					text -> ScrollText.width(ScrollText.Face.BODY, text));
		}
		return null;
	}

	private void buttons(ScrollUi ui, int x, int y, int w, int h, ChoiceLayout layout) {
		int by = y + h - 36;
		if (this.pageIndex > 0 && ScrollWidgets.button(ui, "dlg.back", x + 172, by, 90, 24, ScrollWidgets.QUIET,
				new TranslationTextComponent("dialogue.iceeramen.back").getString(), 0)) {
			this.navigateTo(this.pageIndex - 1);
		}
		if (!this.isFinalPage()) {
			if (ScrollWidgets.button(ui, "dlg.next", x + w - 24 - 110, by, 110, 24, ScrollWidgets.SEAL,
					new TranslationTextComponent("dialogue.iceeramen.next").getString(), 0)) {
				// The first press finishes the reveal, and a second press turns the page.
				if (!this.pageShown)
					this.pageShown = true;
				else
					this.navigateTo(this.pageIndex + 1);
			}
			return;
		}
		List<ChronicleNetwork.Choice> choices = this.dialogue.choices;
		if (choices.isEmpty()) {
			if (ScrollWidgets.button(ui, "dlg.done", x + w - 24 - 110, by, 110, 24, ScrollWidgets.SEAL,
					new TranslationTextComponent("chronicle.dialogue.done").getString(), this.replied ? 2 : 0)) {
				if (!this.pageShown)
					this.pageShown = true;
				else
					this.reply("+");
			}
			return;
		}
		// The loop stops at the shorter of the two lists: choices and layout tags.
		for (int index = 0; index < choices.size() && layout != null && index < layout.tags.size(); index++) {
			ChronicleNetwork.Choice choice = choices.get(index);
			ChoiceLayout.Tag tag = layout.tags.get(index);
			if (ScrollWidgets.linesButton(ui, "dlg.choice." + choice.id, tag.x, tag.y, tag.w, tag.h,
					ScrollWidgets.SEAL, tag.lines, this.replied ? 2 : 0))
				this.reply(choice.id);
		}
	}

	private void navigateTo(int requestedPage) {
		// Targets outside the page list are clamped. Moving to the page already shown changes
		// nothing, so its reveal does not restart.
		int clampedPage = Math.max(0, Math.min(this.dialogue.pages.size() - 1, requestedPage));
		if (clampedPage == this.pageIndex)
			return;
		this.pageIndex = clampedPage;
		this.pageAt = System.currentTimeMillis();
		this.pageShown = false;
	}

	/**
	 * For example, a first "+" reply is sent and starts the follow-up wait. Any later call, such
	 * as "-" from Back, finds replied already set and closes without sending.
	 */
	private void reply(String choice) {
		if (!this.replied) {
			this.replied = true;
			ChronicleNetwork.sendReply(this.dialogue.sessionId, choice, this.pageIndex);
			if (!"-".equals(choice)) {
				this.answeredAt = System.currentTimeMillis();
				return;
			}
		}
		this.close();
	}

	private void close() {
		// Does nothing without a client, and does nothing again after the first close until
		// continueWith clears the closing flag.
		if (this.field_230706_i_ == null || this.closing)
			return;
		this.closing = true;
		this.answeredAt = 0L;
		this.field_230706_i_.func_147108_a(this.previous);
	}

	private ResourceLocation portrait(String portrait) {
		if (portrait == null || portrait.isEmpty())
			return null;
		if ("player".equals(portrait))
			return this.field_230706_i_ != null && this.field_230706_i_.field_71439_g != null
					 ? this.field_230706_i_.field_71439_g.func_110306_p()
					 : null;
		// Every portrait other than "player" gets its texture from the skin that ChronicleSpeakers
		// gives for that name.
		return ResourceLocation.func_208304_a(ChronicleSpeakers.skinOf(portrait));
	}
}
