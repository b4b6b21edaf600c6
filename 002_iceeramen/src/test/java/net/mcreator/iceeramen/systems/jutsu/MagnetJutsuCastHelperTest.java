/*
 * With no NPC ahead, the black iron cast must leave chakra and cooldown unchanged. Once a bandit
 * stands 8 blocks ahead, the same cast must charge exactly the effective move cost and start the
 * cooldown. It must also spawn a black iron entity whose living target is that bandit.
 */
package net.mcreator.iceeramen.systems.jutsu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;

class MagnetJutsuCastHelperTest {
	private static final String ID = MagnetJutsuCastHelper.BLACK_IRON_REQUIREMENT_ID;

	@Test
	void blackIronLocksOntoTheTargetInSightAndWithNoneInSightCostsNothing() throws Exception {
		TestCaster caster = TestCaster.join();
		try {
			double chakra = caster.chakra();
			caster.cast(ID);
			// cast ticks 30 first, so an earlier cast's input lockout cannot explain the unchanged
			// chakra, since nothing stands ahead yet.
			assertEquals(chakra, caster.chakra(), 1e-9);
			assertEquals(0, JutsuCombatService.remainingCooldown(caster, ID));

			ShinobiNpcEntity.CustomEntity target = caster.npcAhead("bandit", 8.0D);
			caster.cast(ID);
			assertEquals(chakra - JutsuCombatService.getEffectiveMoveChakraCost(caster, MagnetJutsuCastHelper.BLACK_IRON_CHAKRA_COST),
					caster.chakra(), 1e-9);
			assertTrue(JutsuCombatService.remainingCooldown(caster, ID) > 0);
			assertSame(target, caster.near(MagnetJutsuEntities.BlackIronEntity.class).get(0).getTargetLiving());
		} finally {
			caster.leave();
		}
	}
}
