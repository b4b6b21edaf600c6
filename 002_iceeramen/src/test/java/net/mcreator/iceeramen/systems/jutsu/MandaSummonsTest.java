package net.mcreator.iceeramen.systems.jutsu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.minecraft.block.Blocks;
import net.minecraft.util.math.BlockPos;

class MandaSummonsTest {
	@Test
	void snakeSageSummonsMandaOnSolidGroundAndARecastDismissesItOntoItsCooldown() throws Exception {
		TestCaster caster = TestCaster.join("iceeramen:snake_sage_mode_unlock", "iceeramen:sage_manda_summon_unlock",
				"iceeramen:summoning_contract_manda");
		BlockPos feet = caster.func_233580_cy_();
		for (int x = -16; x <= 16; x++)
			for (int z = -16; z <= 16; z++)
				caster.field_70170_p.func_180501_a(feet.func_177982_a(x, -1, z), Blocks.field_150348_b.func_176223_P(), 3);
		caster.func_230245_c_(true);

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
		caster.tick(5);
		assertEquals(age + 5, body.field_70173_aa);

		caster.cast("sage_manda_summon");
		assertFalse(body.func_70089_S());
		assertTrue(JutsuCombatService.remainingCooldown(caster, "sage_manda_summon") > 0);
		caster.leave();
	}
}
