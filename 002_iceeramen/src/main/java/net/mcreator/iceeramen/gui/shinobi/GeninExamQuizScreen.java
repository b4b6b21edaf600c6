/*
 * Shows the Genin exam's five multiple-choice questions on the shared exam-paper screen and sends
 * the chosen answers to the server instead of scoring them locally. The outcome shown afterwards
 * comes from grade(), which reads the "genin_exam" stage from the client's synced story data, so a
 * result only appears once the server has updated that stage.
 */
package net.mcreator.iceeramen.gui.shinobi;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.gui.scroll.exam.ExamPaperScreen;
import net.mcreator.iceeramen.systems.progression.IceeMenuClientState;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.minecraft.client.gui.screen.Screen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Paper exam screen for the Genin exam quiz. */
@OnlyIn(Dist.CLIENT)
public class GeninExamQuizScreen extends ExamPaperScreen {
	/**
	 * The question order here is the order of the answers array sent by submitAnswers, so
	 * reordering questions or options changes what the server receives.
	 */
	private static final Question[] QUESTIONS = {new Question("Which stat increases overall health?", "Agility", "Fortitude",
			"Genjutsu"), new Question("What rank comes after Genin?", "Jonin", "Chunin", "Academy Student"),
			new Question("Which natures combine for Lava Release?", "Fire + Earth", "Water + Wind", "Lightning + Water"),
			new Question("What resource is spent to cast jutsu?", "Stamina", "Chakra", "CC"),
			new Question("Where do story exams and story items appear?", "Party tab", "Store tab", "Story tab")};

	public GeninExamQuizScreen(Screen previous) {
		super(previous, "GENIN EXAM · ACADEMY KNOWLEDGE", "Genin Exam Quiz",
				"Answer all five basics to begin the token hunt.", QUESTIONS, 0);
	}

	@Override protected void submitAnswers(int[] answers) {
		IceeramenMod.PACKET_HANDLER.sendToServer(new IceeMenuNetwork.SubmitGeninQuizC2SPacket(answers));
	}

	/**
	 * Maps the synced stage to a grade: "QUIZ_COOLDOWN" gives -1, "TOKEN_HUNT" gives 1, and any
	 * other value, including a missing one, gives 0.
	 */
	@Override protected int grade() {
		String stage = IceeMenuClientState.getStory().func_74775_l("genin_exam").func_74779_i("stage");
		return "QUIZ_COOLDOWN".equals(stage) ? -1 : "TOKEN_HUNT".equals(stage) ? 1 : 0;
	}

	@Override protected String passLine() { return "Quiz passed. Hunt D-rank shinobi for the three story tokens."; }
	@Override protected String failLine() { return "Quiz failed. Review the basics and try again in 5 minutes."; }
}
