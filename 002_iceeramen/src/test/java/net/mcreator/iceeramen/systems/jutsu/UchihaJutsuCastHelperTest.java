/*
 * Three Uchiha casts are checked end to end, plus one range formula. Crow clone is refused at no
 * cost without a Sharingan. After itachi_ms it spends chakra, starts its cooldown and spawns a
 * clone that lives through 5 ticks. Shackling stakes charge exactly their effective cost and bind
 * a bandit 6 blocks ahead. Tsukuyomi, aimed at the floor, traps and hurts a bandit 5 blocks ahead.
 */
package net.mcreator.iceeramen.systems.jutsu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.entity.CrowCloneEntity;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;

class UchihaJutsuCastHelperTest {
	@Test
	void crowCloneWaitsForTheSharinganThenComesOutAndTicks() throws Exception {
		TestCaster caster = TestCaster.join();
		try {
			double chakra = caster.chakra();
			caster.cast("itachi_crow_clone");
			assertTrue(caster.messages.contains("Activate your Sharingan or Itachi Mangekyo Sharingan first."), caster.messages.toString());
			assertEquals(chakra, caster.chakra(), 1e-9);

			caster.cast("itachi_ms");
			caster.cast("itachi_crow_clone");
			assertTrue(caster.chakra() < chakra);
			assertTrue(JutsuCombatService.remainingCooldown(caster, "itachi_crow_clone") > 0);
			CrowCloneEntity clone = caster.near(CrowCloneEntity.class).get(0);
			caster.tick(5);
			assertTrue(clone.func_70089_S() && clone.field_70173_aa >= 5);
		} finally {
			caster.leave();
		}
	}

	@Test
	void shacklingStakesBindTheTargetInSight() throws Exception {
		TestCaster caster = TestCaster.join();
		try {
			ShinobiNpcEntity.CustomEntity target = caster.npcAhead("bandit", 6.0D);
			// itachi_ms is cast before chakra is read, so only the stakes' own cost enters the
			// comparison.
			caster.cast("itachi_ms");
			double chakra = caster.chakra();
			caster.cast("itachi_shackling_stakes");
			assertEquals(chakra - JutsuCombatService.getEffectiveMoveChakraCost(caster, UchihaJutsuCastHelper.SHACKLING_STAKES_COST),
					caster.chakra(), 1e-9);
			assertTrue(ShacklingStakesStatusSystem.isActive(target), caster.messages.toString());
		} finally {
			caster.leave();
		}
	}

	@Test
	void tsukuyomiOnTheGroundLookedAtTrapsTheBanditInItsFieldAndHurtsIt() throws Exception {
		TestCaster caster = TestCaster.join();
		try {
			caster.floor(true);
			ShinobiNpcEntity.CustomEntity target = caster.npcAhead("bandit", 5.0D);
			caster.cast("eternal_mangekyo_sharingan");
			caster.field_70125_A = 30.0F;
			double chakra = caster.chakra();
			caster.cast("itachi_tsukuyomi");
			assertTrue(caster.chakra() < chakra && JutsuCombatService.remainingCooldown(caster, "itachi_tsukuyomi") > 0, caster.messages.toString());
			float health = target.func_110143_aJ();
			// Waiting the emergence ticks plus one damage interval lets at least one damage pulse
			// land before health is compared.
			caster.tick(TsukuyomiFieldSystem.EMERGENCE_TICKS + TsukuyomiFieldSystem.DAMAGE_INTERVAL_TICKS);
			assertTrue(TsukuyomiFieldSystem.isTrapped(target));
			assertTrue(target.func_110143_aJ() < health);
		} finally {
			caster.leave();
		}
	}

	@Test
	void shacklingStakesReachGrowsWithGenjutsuBetweenItsBounds() {
		// The four points give 20 for stat 0 and 22 for stat 30, while -40 and 90 land on the
		// bounds 18 and 24 rather than beyond them.
		assertEquals(18.0D, UchihaJutsuCastHelper.getShacklingStakesRangeForStat(-40.0D), 1e-9);
		assertEquals(20.0D, UchihaJutsuCastHelper.getShacklingStakesRangeForStat(0.0D), 1e-9);
		assertEquals(22.0D, UchihaJutsuCastHelper.getShacklingStakesRangeForStat(30.0D), 1e-9);
		assertEquals(24.0D, UchihaJutsuCastHelper.getShacklingStakesRangeForStat(90.0D), 1e-9);
	}
}
