/*
 * Drives the wood golem summon through a joined TestCaster. A cast without the contract is refused
 * with a message and spawns nothing. After the contract's unlock is granted and Hashirama sage
 * mode is cast, the same cast spawns one golem and charges at least the effective move cost. That
 * golem stays alive while ticked, and casting again dismisses it.
 */
package net.mcreator.iceeramen.systems.jutsu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.ShinobiUnlockService;
import net.mcreator.iceeramen.systems.progression.SummoningContractCatalog;

class WoodGolemSummonsTest {
	@Test
	void inHashiramaSageModeTheContractSummonsAGolemThatTicksUntilTheRecastDismissesIt() throws Exception {
		TestCaster caster = TestCaster.join();
		try {
			caster.floor(true);
			caster.cast(WoodGolemRules.ID);
			assertTrue(caster.messages.contains("Summoning: Wood Golem requires Wood Golem Summoning Contract."), caster.messages.toString());
			assertTrue(caster.near(WoodGolemEntity.class).isEmpty());

			ShinobiUnlockService.grantUnlock(caster, SummoningContractCatalog.require("wood_golem").unlock);
			caster.cast("sage_hashirama");
			double chakra = caster.chakra();
			caster.cast(WoodGolemRules.ID);
			List<WoodGolemEntity> golems = caster.near(WoodGolemEntity.class);
			assertEquals(1, golems.size());
			// Chakra must drop by at least this caster's effective cost for WoodGolemRules.COST.
			// The 1e-9 slack covers floating-point rounding in the subtraction.
			assertTrue(caster.chakra() <= chakra - JutsuCombatService.getEffectiveMoveChakraCost(caster, WoodGolemRules.COST) + 1e-9);
			caster.tick(10);
			assertTrue(golems.get(0).func_70089_S() && golems.get(0).field_70173_aa >= 10);
			caster.cast(WoodGolemRules.ID);
			// The recast is not checked straight away; the search for nearby golems runs only
			// after forty more ticks.
			caster.tick(40);
			assertTrue(caster.near(WoodGolemEntity.class).isEmpty());
		} finally {
			caster.leave();
		}
	}
}
