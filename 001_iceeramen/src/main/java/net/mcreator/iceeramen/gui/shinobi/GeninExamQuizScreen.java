/*
 * Shows a five-question multiple-choice quiz laid out in a fixed 1024 by 512 design space and
 * sends the chosen answers to the server. The answers array is the only mutable state. Each option
 * button writes its index into it and then rebuilds every button, so the check markers, button
 * colours and whether Submit is enabled all come from that array. Drawing and mouse handling
 * convert screen coordinates through the same fixed transform, so the drawn prompts and the
 * clickable buttons line up. Close, or a Submit with every question answered, returns to the
 * screen that opened the quiz.
 */
package net.mcreator.iceeramen.gui.shinobi;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.minecraft.client.gui.screen.Screen;
import net.minecraft.util.text.StringTextComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class GeninExamQuizScreen extends Screen {
	/**
	 * Every question has exactly three options, and rebuildButtons splits the row width into
	 * three, so a fourth option would run past the panel edge.
	 */
	private static final Question[] QUESTIONS = new Question[]{new Question("Which stat increases overall health?", new String[]{"Agility", "Fortitude", "Genjutsu"}), new Question("What rank comes after Genin?", new String[]{"Jonin", "Chunin", "Academy Student"}), new Question("Which natures combine for Lava Release?", new String[]{"Fire + Earth", "Water + Wind", "Lightning + Water"}), new Question("What resource is spent to cast jutsu?", new String[]{"Stamina", "Chakra", "CC"}), new Question("Where do story exams and story items appear?", new String[]{"Party tab", "Store tab", "Story tab"})};
	private final Screen previous;
	/**
	 * Holds one slot per entry in QUESTIONS, in the same order: the chosen option index, or -1
	 * while that question is unanswered.
	 */
	private final int[] answers = new int[]{-1, -1, -1, -1, -1};

	public GeninExamQuizScreen(Screen previous) {
		super(new StringTextComponent("Genin Exam Quiz"));
		this.previous = previous;
	}

	@Override
	protected void func_231160_c_() {
		rebuildButtons();
	}

	@Override
	public boolean func_231177_au__() {
		return false;
	}

	@Override
	public void func_230430_a_(MatrixStack ms, int mouseX, int mouseY, float partialTicks) {
		ShinobiFixedGuiTransform transform = fixedTransform();
		// The mouse position is mapped into design coordinates before it goes to the superclass
		// draw call, so the buttons get the pointer in the same space they were placed in.
		int designMouseX = (int) Math.round((double) transform.designX((double) mouseX));
		int designMouseY = (int) Math.round((double) transform.designY((double) mouseY));
		func_230446_a_(ms);
		func_238467_a_(ms, 0, 0, field_230708_k_, field_230709_l_, -939524096);
		// Everything between this push and the pop at the end is drawn under the fixed transform.
		// The dimming fill above stays in raw screen space so it covers the whole window.
		ms.func_227860_a_();
		transform.apply(ms);
		int x = panelX();
		int y = panelY();
		int w = panelW();
		int h = panelH();
		ShinobiUi.drawPanel(ms, x, y, w, h, -1523456);
		ShinobiUi.drawString(ms, "GENIN EXAM", x + 18, y + 16, -1523456);
		ShinobiUi.drawRightFitted(ms, "Academy Knowledge", x + w - 18, y + 16, Math.max(120, w / 2), 0.62F, 0.44F, -13060353);
		ShinobiUi.drawFittedString(ms, "Answer all five basics to begin the token hunt.", x + 18, y + 34, w - 36, 0.62F, 0.44F, -6642774);
		int rowY = y + 58;

		for (int i = 0; i < QUESTIONS.length; ++i) {
			Question question = QUESTIONS[i];
			int color = this.answers[i] >= 0 ? -13321656 : -793929;
			// Prompts start at y + 58 and sit 39 units apart, each 14 units above its option row,
			// which starts at y + 72 with the same step.
			ShinobiUi.drawFittedString(ms, (i + 1) + ". " + question.prompt, x + 18, rowY + i * 39, w - 36, 0.62F, 0.44F, color);
		}

		super.func_230430_a_(ms, designMouseX, designMouseY, partialTicks);
		ms.func_227865_b_();
	}

	@Override
	public boolean func_231044_a_(double mouseX, double mouseY, int button) {
		ShinobiFixedGuiTransform transform = fixedTransform();
		// Clicks go through the same transform as drawing, so hit tests match where the buttons
		// appear.
		return super.func_231044_a_((double) transform.designX(mouseX), (double) transform.designY(mouseY), button);
	}

	@Override
	public boolean func_231048_c_(double mouseX, double mouseY, int button) {
		ShinobiFixedGuiTransform transform = fixedTransform();
		return super.func_231048_c_((double) transform.designX(mouseX), (double) transform.designY(mouseY), button);
	}

	private void rebuildButtons() {
		// Rebuilding starts from empty lists. Without these clears, every answer click would add
		// another full set of buttons on top of the old ones.
		this.field_230710_m_.clear();
		this.field_230705_e_.clear();
		int x = panelX();
		int y = panelY();
		int w = panelW();
		int optionGap = 8;
		// With the 630-wide panel this is max(82, (630 - 36 - 16) / 3) = 192, so the options start
		// at x + 18, x + 218 and x + 418.
		int optionW = Math.max(82, (w - 36 - optionGap * 2) / 3);
		int rowY = y + 72;

		for (int questionIndex = 0; questionIndex < QUESTIONS.length; ++questionIndex) {
			Question question = QUESTIONS[questionIndex];

			for (int optionIndex = 0; optionIndex < question.options.length; ++optionIndex) {
				// Copies of the loop counters, because the click lambda can only capture
				// effectively final locals.
				int q = questionIndex;
				int option = optionIndex;
				String label = (this.answers[q] == option ? "[x] " : "[ ] ") + question.options[option];
				ShinobiButton button = new ShinobiButton(x + 18 + optionIndex * (optionW + optionGap), rowY + questionIndex * 39, optionW, 18, new StringTextComponent(label), b -> {
					this.answers[q] = option;
					// Rebuilding refreshes the [x] marker, the highlight colour and the enabled
					// state of Submit.
					this.rebuildButtons();
				}, this.answers[q] == option ? -1523456 : -13060353);
				this.func_230480_a_(button);
			}
		}

		// Works out to y + 272, which leaves 32 units below the last question row for Close and
		// Submit.
		int buttonY = y + panelH() - 32;
		ShinobiButton close = new ShinobiButton(x + 18, buttonY, 88, 20, new StringTextComponent("Close"), b -> this.closeToPrevious(), -1546240);
		this.func_230480_a_(close);
		ShinobiButton submit = new ShinobiButton(x + w - 126, buttonY, 108, 20, new StringTextComponent("Submit"), b -> this.submit(), -13321656);
		submit.field_230693_o_ = this.allAnswered();
		this.func_230480_a_(submit);
	}

	private void submit() {
		// Repeats the check, so a packet is never sent while any slot is still -1.
		if (!this.allAnswered()) {
			return;
		} else {
			// Sends the whole answer array, in question order; this screen does no grading.
			IceeramenMod.PACKET_HANDLER.sendToServer(new IceeMenuNetwork.SubmitGeninQuizC2SPacket(this.answers));
			this.closeToPrevious();
		}
	}

	private void closeToPrevious() {
		if (this.field_230706_i_ != null) {
			this.field_230706_i_.func_147108_a(this.previous);
		}
	}

	private boolean allAnswered() {
		for (int answer : this.answers) {
			if (answer < 0) {
				return false;
			}
		}

		return true;
	}

	private int panelW() {
		return 630;
	}

	private int panelH() {
		return 304;
	}

	private int panelX() {
		// Centres the panel in the design space: (1024 - 630) / 2 = 197 across, and panelY gives
		// (512 - 304) / 2 = 104 down.
		return (1024 - this.panelW()) / 2;
	}

	private int panelY() {
		return (512 - this.panelH()) / 2;
	}

	private ShinobiFixedGuiTransform fixedTransform() {
		return ShinobiFixedGuiTransform.of(this.field_230706_i_);
	}

	private static final class Question {
		private final String prompt;
		private final String[] options;

		private Question(String prompt, String[] options) {
			this.prompt = prompt;
			this.options = options;
		}
	}
}
