package net.mcreator.iceeramen.systems.jutsu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementRegistry;

class WindReleaseCastHelperTest {
	@Test
	void vacuumWaveSpendsChakraStartsItsCooldownAndFlies() throws Exception {
		TestCaster caster = TestCaster.join();
		try {
			double cost = JutsuCombatService.getEffectiveMoveChakraCost(caster,
					JutsuRequirementRegistry.get("wind_release_vacuum_wave").getChakraCost());
			double chakra = caster.chakra();
			caster.cast("wind_release_vacuum_wave");
			assertEquals(chakra - cost, caster.chakra(), 1e-9);
			assertTrue(JutsuCombatService.remainingCooldown(caster, "wind_release_vacuum_wave") > 0);
			List<VacuumWaveProjectiles.VacuumWaveProjectile> waves = caster.near(VacuumWaveProjectiles.VacuumWaveProjectile.class);
			assertEquals(1, waves.size());
			assertTrue(waves.get(0).func_213322_ci().field_72449_c > 1.0D, "launched ahead");
			int age = waves.get(0).field_70173_aa;
			caster.tick(5);
			assertEquals(age + 5, waves.get(0).field_70173_aa);
		} finally {
			caster.leave();
		}
	}
}
