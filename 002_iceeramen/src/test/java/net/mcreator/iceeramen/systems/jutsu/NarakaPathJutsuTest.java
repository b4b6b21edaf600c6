/*
 * The King of Hell cast is checked first with nothing under the caster: it answers with the ground
 * message and spawns nothing. Once the stone floor is down, it spawns a king that
 * NarakaPathJutsu.hasKing reports. A recast starts the cooldown, and after 100 more ticks both the
 * king and the hasKing result are gone.
 */
package net.mcreator.iceeramen.systems.jutsu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.systems.progression.JutsuCombatService;

class NarakaPathJutsuTest {
	private static final String INTERROGATE = "rinnegan_king_of_hell_interrogate";

	@Test
	void theKingOfHellRisesOnlyOnGroundTicksAndARecastDismissesItOntoItsCooldown() throws Exception {
		TestCaster caster = TestCaster.join();
		try {
			caster.cast("rinnegan");
			caster.cast(INTERROGATE);
			assertTrue(caster.messages.contains("King of Hell needs clear ground or open water. Aim at either surface when airborne."));
			assertTrue(caster.near(KingOfHellEntity.class).isEmpty());

			// floor lays a 49 by 49 stone square one block below the caster's feet and sets the
			// caster on it.
			caster.floor(true);
			caster.cast(INTERROGATE);
			KingOfHellEntity king = caster.near(KingOfHellEntity.class).get(0);
			assertTrue(NarakaPathJutsu.hasKing(caster));
			int age = king.field_70173_aa;
			caster.tick(5);
			assertEquals(age + 5, king.field_70173_aa);

			caster.cast(INTERROGATE);
			assertTrue(JutsuCombatService.remainingCooldown(caster, INTERROGATE) > 0);
			caster.tick(100);
			assertFalse(king.func_70089_S());
			assertFalse(NarakaPathJutsu.hasKing(caster));
		} finally {
			caster.leave();
		}
	}
}
