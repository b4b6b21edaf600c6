/*
 * One caster goes through three states of the Manda summon. Before sage_snake is cast, the summon
 * is refused at no cost. After it, one summon appears, owned by the caster's UUID. A recast makes
 * the body fail its func_70089_S check and starts the cooldown. The stone floor is laid before any
 * cast.
 */
package net.mcreator.iceeramen.systems.jutsu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.systems.progression.JutsuCombatService;

class MandaSummonsTest {
	@Test
	void snakeSageSummonsMandaOnSolidGroundAndARecastDismissesItOntoItsCooldown() throws Exception {
		TestCaster caster = TestCaster.join("iceeramen:snake_sage_mode_unlock", "iceeramen:sage_manda_summon_unlock",
				"iceeramen:summoning_contract_manda");
		try {
			caster.floor(true);

			// Without Snake Sage mode the summon is refused and costs nothing.
			double before = caster.chakra();
			caster.cast("sage_manda_summon");
			assertTrue(caster.near(MandaEntity.class).isEmpty());
			assertEquals(before, caster.chakra(), 1.0E-6);

			caster.cast("sage_snake");
			caster.cast("sage_manda_summon");
			List<MandaEntity> summoned = caster.near(MandaEntity.class);
			assertEquals(1, summoned.size());
			MandaEntity body = summoned.get(0);
			assertEquals(caster.func_110124_au(), body.getOwnerUUID());
			int age = body.field_70173_aa;
			// Over 5 server ticks the body's field_70173_aa must rise by exactly 5.
			caster.tick(5);
			assertEquals(age + 5, body.field_70173_aa);

			caster.cast("sage_manda_summon");
			assertFalse(body.func_70089_S());
			assertTrue(JutsuCombatService.remainingCooldown(caster, "sage_manda_summon") > 0);
		} finally {
			caster.leave();
		}
	}
}
