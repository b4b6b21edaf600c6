/*
 * Two checks cover Susanoo. In the first, only stages one and two are owned. Without the Mangekyo
 * cast, the press is refused with a message. After itachi_ms, each press raises the stage by one
 * at a chakra cost, and the press after stage two turns Susanoo off. In the second, an Itachi-type
 * caster raised to stage three presses weapon slot 2 twice. The first press equips the Totsuka
 * blade and the second leaves nothing equipped.
 */
package net.mcreator.iceeramen.systems.jutsu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.systems.progression.ShinobiUnlockService;
import net.mcreator.iceeramen.systems.progression.SusanooType;
import net.mcreator.iceeramen.systems.progression.UchihaSusanooProgression;

class SusanooModeSystemTest {
	@Test
	void eachPressRaisesSusanooToTheNextOwnedStageAndPastTheLastItEnds() throws Exception {
		TestCaster caster = TestCaster.join(UchihaSusanooProgression.AWAKENED_UNLOCK);
		try {
			// join runs unlockall, which would own every stage, so stages three to five are
			// revoked here to make stage two the last owned one.
			for (String unlock : new String[] {UchihaSusanooProgression.STAGE_THREE_UNLOCK,
					UchihaSusanooProgression.STAGE_FOUR_UNLOCK, UchihaSusanooProgression.STAGE_FIVE_UNLOCK})
				ShinobiUnlockService.revokeUnlock(caster, unlock);
			ShinobiUnlockService.grantUnlock(caster, UchihaSusanooProgression.STAGE_ONE_UNLOCK);
			ShinobiUnlockService.grantUnlock(caster, UchihaSusanooProgression.STAGE_TWO_UNLOCK);
			double chakra = caster.chakra();
			caster.cast(SusanooModeSystem.REQUIREMENT_ID);
			assertTrue(caster.messages.contains("Activate your Mangekyo Sharingan first."), caster.messages.toString());
			assertFalse(SusanooModeSystem.isActive(caster));

			caster.cast("itachi_ms");
			caster.cast(SusanooModeSystem.REQUIREMENT_ID);
			assertTrue(SusanooModeSystem.isActiveStage(caster, 1));
			assertTrue(caster.chakra() < chakra);
			caster.cast(SusanooModeSystem.REQUIREMENT_ID);
			assertTrue(SusanooModeSystem.isActiveStage(caster, 2));
			caster.cast(SusanooModeSystem.REQUIREMENT_ID);
			assertFalse(SusanooModeSystem.isActive(caster));
		} finally {
			caster.leave();
		}
	}

	@Test
	void atStageThreeItachisStageThreeWeaponSlotTogglesTheTotsukaBlade() throws Exception {
		TestCaster caster = TestCaster.join(UchihaSusanooProgression.AWAKENED_UNLOCK, UchihaSusanooProgression.STAGE_ONE_UNLOCK,
				UchihaSusanooProgression.STAGE_TWO_UNLOCK, UchihaSusanooProgression.STAGE_THREE_UNLOCK);
		try {
			UchihaSusanooProgression.rerollTypeFromCommand(caster, SusanooType.ITACHI);
			caster.cast("itachi_ms");
			for (int stage = 1; stage <= 3; stage++)
				caster.cast(SusanooModeSystem.REQUIREMENT_ID);
			// press binds and taps slot 2 with no wait of its own, unlike cast, so these 30 ticks
			// let the lockout of the third press run out.
			caster.tick(30);
			caster.press(2, "susanoo_weapon_stage_3", 0);
			assertEquals(SusanooWeaponDefinition.Kind.TOTSUKA_BLADE, SusanooWeaponActionSystem.getEquippedDefinition(caster).getKind());
			caster.press(2, "susanoo_weapon_stage_3", 0);
			assertNull(SusanooWeaponActionSystem.getEquippedDefinition(caster));
		} finally {
			caster.leave();
		}
	}
}
