/*
 * Client-only screen for the first Chunin exam stage. It hands ten three-option questions and a
 * countdown to the ExamPaperScreen base. Answers go straight to the server, with no grading done
 * here. The result is read back from the synced story data once the server has updated the exam
 * stage.
 */
package net.mcreator.iceeramen.gui.shinobi;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.gui.scroll.exam.ExamPaperScreen;
import net.mcreator.iceeramen.systems.progression.IceeMenuClientState;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.minecraft.client.gui.screen.Screen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class ChuninWrittenTestScreen extends ExamPaperScreen {

	/**
	 * Each entry is a prompt followed by three option labels. The array is passed to the base
	 * screen unchanged, so the order here is the order shown.
	 */
	private static final Question[] QUESTIONS = {
			new Question("An impossible question appears. The real test is to...",
					"Guess fast", "Gather intel", "Argue"),
			new Question("If one teammate fails the written exam, the squad...",
					"Continues", "Fails together", "Votes"),
			new Question("The safest way to handle unknown answers is to...",
					"Cheat openly", "Observe quietly", "Ask loudly"),
			new Question("In the Forest, the winning priority is...",
					"Fight all", "Survive + proof", "Ignore proof"),
			new Question("A Heaven Scroll by itself is...",
					"Enough", "Half the pair", "Boss drop"),
			new Question("Which action fails a stealth exam?",
					"Getting caught", "Reading tells", "Reflections"),
			new Question("A shinobi should spend chakra...",
					"On cooldown", "With purpose", "Never"),
			new Question("Fire and Earth combined create...",
					"Lava Release", "Boil Release", "Ice Release"),
			new Question("When ambushed in the Forest, first...",
					"Tunnel vision", "Regroup", "Drop proof"),
			new Question("The final question asks if you continue. You should...",
					"Quit", "Continue", "Wait forever")
	};

	public ChuninWrittenTestScreen(Screen previous, int initialSeconds) {
		// The timer is clamped to at least one second, so a zero or negative value becomes 1.
		super(previous, "CHUNIN EXAMS \u00B7 FIRST TEST", "Chunin Written Test",
				"Answer all ten pressure questions before time runs out.",
				QUESTIONS, Math.max(1, initialSeconds));
	}

	@Override
	protected void submitAnswers(int[] answers) {
		// The answer indices are sent exactly as the base screen supplies them. Pass or fail is
		// decided on the server.
		IceeramenMod.PACKET_HANDLER.sendToServer(
				new IceeMenuNetwork.SubmitChuninWrittenTestC2SPacket(answers));
	}

	@Override
	protected int grade() {
		// Progression is the server's call; the screen just reflects
		// the resulting stage. WRITTEN_COOLDOWN means the packet has
		// landed and it was a fail.
		String stage = IceeMenuClientState.getStory()
				.func_74775_l("chunin_exam").func_74779_i("stage");
		// The compound and stage lookups fall back to empty values when a tag is missing. A
		// literal equals check is null-safe, so an absent or unknown stage returns 0, which means
		// no result yet.
		if ("WRITTEN_COOLDOWN".equals(stage))
			return -1;
		if ("FOREST_READY".equals(stage))
			return 1;
		return 0;
	}

	@Override
	protected String passLine() {
		return "Written test passed. The Forest of Death is ready when you are.";
	}

	@Override
	protected String failLine() {
		return "Written test failed. Try again in 5 minutes.";
	}
}
