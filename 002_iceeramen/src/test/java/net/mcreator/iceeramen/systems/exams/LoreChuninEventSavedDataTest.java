package net.mcreator.iceeramen.systems.exams;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.LaunchedMod;

class LoreChuninEventSavedDataTest {
	@Test
	void examCommandsRefuseToStartWithoutAnExamKey() throws Exception {
		String start = LaunchedMod.run("loreexam start");
		assertTrue(start.contains("No complete Exam Key has been saved."), start);
		String status = LaunchedMod.run("loreexam status");
		assertTrue(status.contains("No lore Chunin exam is active."), status);
	}

	@Test
	void aMatchKeepsItsSidesAndRefusesAWinnerFromOutside() {
		UUID a = UUID.randomUUID(), b = UUID.randomUUID();
		LoreChuninEventSavedData.Match match = new LoreChuninEventSavedData.Match(UUID.randomUUID(), 2, a, b);
		LoreChuninEventSavedData.Match back = LoreChuninEventSavedData.Match.read(match.write());
		assertEquals(a, back.a);
		assertEquals(b, back.b);
		match.winner = UUID.randomUUID();
		assertThrows(IllegalArgumentException.class, () -> LoreChuninEventSavedData.Match.read(match.write()));
	}
}
