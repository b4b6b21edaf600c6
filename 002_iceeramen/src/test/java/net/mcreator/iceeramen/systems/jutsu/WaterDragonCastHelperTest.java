/*
 * The water dragon cast is checked with and without enough chakra. With full chakra it charges the
 * effective combat bar cost and starts the cooldown. It spawns as many projectiles as the caster's
 * effective upgrade tier gives, the first still charging. That projectile is released by 60 ticks
 * and no longer passes func_70089_S by 140. With chakra set to 10, nothing spawns and no cooldown
 * starts.
 */
package net.mcreator.iceeramen.systems.jutsu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.systems.jutsuforge.NatureJutsuUpgradeEffects;
import net.mcreator.iceeramen.systems.jutsuforge.NatureJutsuUpgradeService;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;

class WaterDragonCastHelperTest {
	private static final String ID = WaterDragonCastHelper.REQUIREMENT_ID;

	@Test
	void waterDragonSpendsItsChakraStartsItsCooldownAndItsVolleyTicks() throws Exception {
		TestCaster caster = TestCaster.join();
		try {
			double chakra = caster.chakra();
			caster.cast(ID);
			assertEquals(chakra - JutsuCombatService.getEffectiveMoveChakraCost(caster, WaterDragonCastHelper.COMBAT_BAR_CHAKRA_COST),
					caster.chakra(), 1e-9);
			assertTrue(JutsuCombatService.remainingCooldown(caster, ID) > 0);
			// The expected count is derived from the caster's effective tier, so the assertion
			// holds at whatever tier the caster has.
			int volley = NatureJutsuUpgradeEffects.waterDragonCount(NatureJutsuUpgradeService.getEffectiveTier(caster, ID));
			List<WaterDragonProjectiles.WaterDragonProjectile> dragons = caster.near(WaterDragonProjectiles.WaterDragonProjectile.class);
			assertEquals(volley, dragons.size());
			assertTrue(dragons.get(0).isCharging());
			caster.tick(60);
			assertTrue(dragons.get(0).isReleased() && dragons.get(0).func_70089_S(), "released after its charge");
			caster.tick(80);
			assertFalse(dragons.get(0).func_70089_S(), "gone at the end of its flight");
		} finally {
			caster.leave();
		}
	}

	@Test
	void withoutTheChakraNothingSpawnsAndNoCooldownStarts() throws Exception {
		TestCaster caster = TestCaster.join();
		try {
			// Chakra is set to 10 before the cast, and the assertions rely on that being below the
			// cast's cost.
			JutsuCombatService.setRawChakra(caster, 10.0D, 10.0D, "test");
			caster.cast(ID);
			assertEquals(0, JutsuCombatService.remainingCooldown(caster, ID));
			assertTrue(caster.near(WaterDragonProjectiles.WaterDragonProjectile.class).isEmpty());
		} finally {
			caster.leave();
		}
	}
}
