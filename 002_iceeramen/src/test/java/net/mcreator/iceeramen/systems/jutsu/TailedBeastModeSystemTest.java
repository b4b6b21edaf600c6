package net.mcreator.iceeramen.systems.jutsu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.LaunchedMod;
import net.mcreator.iceeramen.systems.progression.TailedBeastMasterySystem;

class TailedBeastModeSystemTest {
	@Test
	void aGrantedBeastsHigherFormsWaitForMasteryItsCloakTurnsOnForItsChakraAndTheNextPressEndsIt() throws Exception {
		TestCaster caster = TestCaster.join();
		try {
			LaunchedMod.run("grant tb 9 " + caster.func_146103_bH().getName());
			caster.cast("tailed_beast_stage_2");
			assertTrue(caster.messages.contains("This form requires more Tailed Beast mastery."), caster.messages.toString());
			double chakra = caster.chakra();
			caster.cast("tailed_beast_stage_1");
			assertTrue(TailedBeastModeSystem.isActive(caster) && caster.chakra() < chakra, caster.messages.toString());
			caster.cast("tailed_beast_stage_1");
			assertFalse(TailedBeastModeSystem.isActive(caster));
		} finally {
			caster.leave();
		}
	}

	@Test
	void aMasteredBeastStepsUpToItsFullFormAndTheFullBodyStandsInTheWorld() throws Exception {
		TestCaster caster = TestCaster.join();
		try {
			LaunchedMod.run("grant tb 9 " + caster.func_146103_bH().getName());
			TailedBeastMasterySystem.grantMaximumForDeveloper(caster);
			caster.cast("tailed_beast_stage_1");
			TailedBeastModeSystem.ActiveState mode = TailedBeastModeSystem.getActiveState(caster);
			for (int sequence = 1; sequence <= 9; sequence++) {
				caster.tick(10);
				assertTrue(TailedBeastModeSystem.acceptFormInput(caster, mode.getActivationGameTick(),
						mode.getVisualSeed(), sequence, 1), caster.messages.toString());
			}
			assertEquals(4, TailedBeastModeSystem.getActiveState(caster).getStage());
			caster.tick(1);
			assertNotNull(FullTailedBeastBodySystem.body(caster));
		} finally {
			caster.leave();
		}
	}
}
