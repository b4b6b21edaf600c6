package net.mcreator.iceeramen.systems.jutsu;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.LaunchedMod;
import net.mcreator.iceeramen.systems.facilities.StandInTerrain;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.potion.EffectInstance;
import net.minecraft.potion.Effects;

class CombatControlBurstTest {
	@Test
	void theUnstoppableBurstClearsTheSlownessOfThePlayerWhoStartsItAndIsNotStartedTwice() throws Exception {
		ServerPlayerEntity player = LaunchedMod.launcher().getPlayer();
		try {
			player.addPotionEffect(new EffectInstance(Effects.field_76421_d, 200, 1));
			String started = LaunchedMod.run("test unstoppable");
			assertTrue(started.contains("Triggered the real 5-second Unstoppable burst."), started);
			assertNull(player.func_70660_b(Effects.field_76421_d));
			String again = LaunchedMod.run("test unstoppable");
			assertTrue(again.contains("Unstoppable is already active"), again);
		} finally {
			// The burst and its cooldown run out, leaving the shared player as it was.
			StandInTerrain.tick(CombatControlBurstSystem.UNSTOPPABLE_DURATION_TICKS + CombatControlBurstSystem.COOLDOWN_TICKS);
		}
	}
}
