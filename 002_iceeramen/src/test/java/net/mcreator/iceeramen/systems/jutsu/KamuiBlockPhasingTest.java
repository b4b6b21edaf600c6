/*
 * Checks Kamui intangibility against solid blocks. Cast without the eye, it answers
 * EYE_REQUIRED_MESSAGE and does not start phasing; after uchiha_obito_mangekyo, it does. The test
 * then builds a three-block stone pillar three blocks along the first axis, moves the caster into
 * it, drives one steer call with jump held, and ticks until phasing ends. It expects the caster
 * back at exactly the position recorded when phasing began.
 */
package net.mcreator.iceeramen.systems.jutsu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.minecraft.block.Blocks;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.vector.Vector3d;

class KamuiBlockPhasingTest {
	private static final String INTANGIBILITY = KamuiIntangibilityCastHelper.REQUIREMENT_ID;

	@Test
	void kamuiCarriesTheCasterUpThroughAPillarAndBringsItBackToWherePhasingBeganIfItEndsInside() throws Exception {
		TestCaster caster = TestCaster.join();
		try {
			caster.floor(true);
			caster.cast(INTANGIBILITY);
			assertTrue(caster.messages.contains(KamuiIntangibilityCastHelper.EYE_REQUIRED_MESSAGE), caster.messages.toString());
			assertFalse(KamuiBlockPhasing.isBlockPhasing(caster));

			// The eye is cast first because, as the refusal above shows, intangibility needs it.
			caster.cast("uchiha_obito_mangekyo");
			caster.cast(INTANGIBILITY);
			assertTrue(KamuiBlockPhasing.isBlockPhasing(caster));
			// The position is taken right after phasing starts and before the move into the
			// pillar, so it is the point the caster must return to.
			Vector3d mark = caster.func_213303_ch();
			BlockPos pillar = new BlockPos(mark.field_72450_a + 3, mark.field_72448_b, mark.field_72449_c);
			// The loop fills heights 0, 1 and 2 above the pillar base.
			for (int y = 0; y < 3; y++)
				caster.field_70170_p.func_180501_a(pillar.func_177981_b(y), Blocks.field_150348_b.func_176223_P(), 3);
			caster.func_70107_b(pillar.func_177958_n() + 0.5D, pillar.func_177956_o(), pillar.func_177952_p() + 0.5D);
			caster.func_230245_c_(false);
			// Holding jump inside the pillar, as the movement hook steers each tick: it rises, standing in the stone.
			KamuiBlockPhasing.steer(caster, true);
			assertEquals(KamuiBlockPhasing.VERTICAL_SPEED, caster.func_213322_ci().field_72448_b, 1.0E-9);
			assertTrue(caster.func_233570_aj_());

			// Ticking stops after 400 ticks, so a phase that never ends fails on the position
			// check instead of looping forever.
			for (int tick = 0; tick < 400 && KamuiBlockPhasing.isBlockPhasing(caster); tick++)
				caster.tick(1);
			assertEquals(mark, caster.func_213303_ch());
		} finally {
			caster.leave();
		}
	}
}
