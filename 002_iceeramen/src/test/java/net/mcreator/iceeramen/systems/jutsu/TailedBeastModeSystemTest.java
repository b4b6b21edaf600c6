/*
 * The tailed beast mode cast and its form network are checked. With nine tails granted and no
 * mastery, stage two is refused with the mastery message. Stage one turns the mode on at a chakra
 * cost, and casting it again turns it off. With one beast at full mastery, three form inputs 20
 * ticks apart raise it to stage four. A melee input then sets the visual action, and a plain
 * attack event is cancelled.
 */
package net.mcreator.iceeramen.systems.jutsu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.LaunchedMod;
import net.mcreator.iceeramen.systems.progression.TailedBeastMasterySystem;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.AttackEntityEvent;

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
	void theFullBeastStandsInTheWorldItsMeleePressStartsItsSwingAndAPlainPunchIsHeldBack() throws Exception {
		TestCaster caster = TestCaster.join();
		try {
			LaunchedMod.run("grant tb 1 " + caster.func_146103_bH().getName());
			TailedBeastMasterySystem.addProgress(caster, "shukaku", TailedBeastMasterySystem.MAX_TICKS);
			caster.cast("tailed_beast_stage_1");
			// Three form-up presses, 20 ticks apart: stages 2, 3 and the full beast.
			for (int sequence = 1; sequence <= 3; sequence++) {
				caster.tick(20);
				input(caster, sequence, 1);
			}
			assertEquals(4, TailedBeastModeSystem.getActiveState(caster).getStage());
			// The full body is asserted only after a further 20 ticks, not on reaching stage four.
			caster.tick(20);
			assertNotNull(FullTailedBeastBodySystem.body(caster));
			// Input action 4 must show up as action 3 in the visual details.
			input(caster, 4, 4);
			assertEquals(3, TailedBeastModeSystem.visualDetails(caster).func_74762_e("action"));
			// EVENT_BUS.post returns true when the event is cancelled, which is the held-back
			// punch.
			assertTrue(MinecraftForge.EVENT_BUS.post(new AttackEntityEvent(caster, caster.npcAhead("bandit", 3.0D))));
		} finally {
			caster.leave();
		}
	}

	/**
	 * The state is read again on every call, so the packet carries the current activation tick and
	 * visual seed.
	 */
	private static void input(TestCaster caster, int sequence, int action) {
		TailedBeastModeSystem.ActiveState mode = TailedBeastModeSystem.getActiveState(caster);
		IceeramenMod.PACKET_HANDLER.receiveFromClient(caster,
				new TailedBeastFormNetwork.Input(mode.getActivationGameTick(), mode.getVisualSeed(), sequence, action));
	}
}
