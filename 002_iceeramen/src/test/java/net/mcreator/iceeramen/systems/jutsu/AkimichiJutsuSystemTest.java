/*
 * Drives Multi-Size through its slot key and then casts Human Boulder, on a caster that joins
 * first and always leaves in finally.
 */
package net.mcreator.iceeramen.systems.jutsu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.systems.progression.JutsuCombatService;

class AkimichiJutsuSystemTest {
	private static final String MULTI_SIZE = AkimichiJutsuSystem.MULTI_SIZE_REQUIREMENT_ID;

	@Test
	void multiSizeGrowsAStageASecondHeldEndsOnTheNextPressAndHumanBoulderNeedsASprint() throws Exception {
		TestCaster caster = TestCaster.join();
		try {
			double chakra = caster.chakra();
			// The test expects stage 2 and a lower chakra after this 45-tick hold on slot 7.
			caster.press(7, MULTI_SIZE, 45);
			assertEquals(2, AkimichiJutsuSystem.getMultiSizeStage(caster));
			assertTrue(caster.chakra() < chakra);
			caster.tick(30);
			// A zero-length press on the same slot ends the jutsu and starts its cooldown.
			caster.press(7, MULTI_SIZE, 0);
			assertFalse(AkimichiJutsuSystem.isMultiSizeActive(caster));
			assertTrue(JutsuCombatService.remainingCooldown(caster, MULTI_SIZE) > 0);

			// func_70031_b(true) sets the caster sprinting, which Human Boulder needs; the
			// caster's messages are printed if the cast fails.
			caster.func_70031_b(true);
			caster.cast(AkimichiJutsuSystem.HUMAN_BOULDER_REQUIREMENT_ID);
			assertTrue(AkimichiJutsuSystem.isHumanBoulderActive(caster), caster.messages.toString());
		} finally {
			caster.leave();
		}
	}
}
