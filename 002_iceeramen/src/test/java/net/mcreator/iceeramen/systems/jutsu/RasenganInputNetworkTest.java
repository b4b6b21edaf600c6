/*
 * A held rasenshuriken is checked against M1 packets. An M1 with sequence 1 at 30 ticks leaves it
 * held. At 70 ticks, with phase 2, repeating sequence 1 still leaves it held with no cooldown.
 * Sequence 2 starts the cooldown. 40 ticks later nothing is held and the bandit 8 blocks ahead
 * fails its func_70089_S check.
 */
package net.mcreator.iceeramen.systems.jutsu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;

class RasenganInputNetworkTest {
	private static final String RASENSHURIKEN = "naruto_uzumaki_rasenshuriken";

	private static void m1(TestCaster caster, int sequence) {
		IceeramenMod.PACKET_HANDLER.receiveFromClient(caster, new RasenganInputNetwork.RasenganM1C2SPacket(sequence));
	}

	@Test
	void anM1ThrowsTheRasenshurikenOnlyOnceFormedAndOnlyWithANewSequence() throws Exception {
		TestCaster caster = TestCaster.join();
		try {
			caster.floor(true);
			ShinobiNpcEntity.CustomEntity bandit = caster.npcAhead("bandit", 8.0D);
			caster.cast(RASENSHURIKEN);
			// cast already waited 30 ticks before its tap, so the first M1 arrives 30 ticks after
			// the cast began forming.
			caster.tick(30);
			m1(caster, 1);
			assertNotNull(RasenshurikenController.findHeld(caster));

			caster.tick(40);
			assertEquals(2, RasenshurikenController.findHeld(caster).phase());
			m1(caster, 1);
			assertNotNull(RasenshurikenController.findHeld(caster));
			assertEquals(0, JutsuCombatService.remainingCooldown(caster, RASENSHURIKEN));
			m1(caster, 2);
			assertTrue(JutsuCombatService.remainingCooldown(caster, RASENSHURIKEN) > 0);
			caster.tick(40);
			assertNull(RasenshurikenController.findHeld(caster));
			assertFalse(bandit.func_70089_S());
		} finally {
			caster.leave();
		}
	}
}
