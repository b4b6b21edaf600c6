package net.mcreator.iceeramen.client.exams;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.client.ClientLaunch;
import net.mcreator.iceeramen.gui.scroll.ScreenClicks;
import net.mcreator.iceeramen.systems.exams.LoreChuninExamContent;
import net.mcreator.iceeramen.systems.exams.LoreChuninExamSavedData;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.Hand;

/** The exam items' client side: the server's snapshot opens the sheet, whose answers go back to the server. */
class LoreChuninExamClientTest {
	/** The item used in the main hand as the server handles the client's use, then a frame; the screen open after. */
	private static String use(Item item) throws InterruptedException {
		ServerPlayerEntity player = ClientLaunch.launcher().getPlayer();
		player.func_184611_a(Hand.MAIN_HAND, new ItemStack(item));
		item.func_77659_a(player.field_70170_p, player, Hand.MAIN_HAND);
		ScreenClicks.frames(300);
		Object screen = Minecraft.func_71410_x().field_71462_r;
		return screen == null ? "none" : screen.getClass().getSimpleName();
	}

	/** The key sheet refuses to save nine answers, saves all ten; the scroll finds no exam running. */
	static String answerKeySaved() throws InterruptedException {
		StringBuilder out = new StringBuilder(use(LoreChuninExamContent.EXAM_KEY));
		for (int question = 0; question < 9; question++)
			ScreenClicks.click("lcs.q" + question + "." + question % 4);
		ScreenClicks.click("lcs.submit");
		out.append(' ').append(Minecraft.func_71410_x().field_71462_r.getClass().getSimpleName());
		ScreenClicks.click("lcs.q9.3");
		ScreenClicks.click("lcs.submit");
		ScreenClicks.frame();
		LoreChuninExamSavedData.KeyConfiguration key = LoreChuninExamSavedData.get(ClientLaunch.launcher().getPlayer().func_71121_q()).latestKey();
		out.append(' ').append(key == null ? null : Arrays.toString(key.getAnswers()));
		return out.append(' ').append(use(LoreChuninExamContent.LORE_CHUNIN_EXAM_SCROLL)).toString();
	}

	@Test
	void theExamKeySheetSavesTheTenAnswersPickedAndTheScrollNeedsARunningExam() throws Exception {
		ClientLaunch client = ClientLaunch.run(LoreChuninExamClientTest.class, "answerKeySaved", "skiptutorial Player", "", "");
		assertEquals("LoreChuninExamAnswerSheetScreen LoreChuninExamAnswerSheetScreen [0, 1, 2, 3, 0, 1, 2, 3, 0, 3] none", client.result, client.output);
		assertTrue(client.output.contains("Saved lore Chunin Exam Key v1") && client.output.contains("No lore Chunin exam is currently active."), client.output);
	}
}
