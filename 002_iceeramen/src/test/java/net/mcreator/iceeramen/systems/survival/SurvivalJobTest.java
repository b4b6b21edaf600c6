/*
 * Posts Forge fall and hurt events straight onto the event bus to test the survival system's
 * handlers. A 30-block fall must come back cancelled with its distance set to zero. A hurt event
 * on a second player, caused by the first, must mark both attacker and victim as in combat. The
 * rival is logged out in finally.
 */
package net.mcreator.iceeramen.systems.survival;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.LaunchedMod;
import net.mcreator.iceeramen.systems.facilities.StandInTerrain;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.DamageSource;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

class SurvivalJobTest {
	@Test
	void fallsAreHarmlessAndAPvpHitTagsBothPlayersInCombat() throws Exception {
		ServerPlayerEntity player = LaunchedMod.launcher().getPlayer();
		ServerWorld world = (ServerWorld) player.field_70170_p;
		LivingFallEvent fall = new LivingFallEvent(player, 30.0F, 1.0F);
		MinecraftForge.EVENT_BUS.post(fall);
		assertTrue(fall.isCanceled());
		assertEquals(0.0F, fall.getDistance());
		// The rival stands at x 10.5, and the player is moved to 12.5, two blocks away, before the
		// hit.
		ServerPlayerEntity rival = StandInTerrain.secondPlayer(world, "Sparring", 10.5, 64, 0.5);
		try {
			player.func_70107_b(12.5, 64, 0.5);
			// The rival starts out of combat, so the later true can only come from the hurt event.
			assertFalse(IceeRamenSurvivalSystem.isInCombat(rival));
			MinecraftForge.EVENT_BUS.post(new LivingHurtEvent(rival, DamageSource.func_76365_a(player), 3.0F));
			assertTrue(IceeRamenSurvivalSystem.isInCombat(player));
			assertTrue(IceeRamenSurvivalSystem.isInCombat(rival));
		} finally {
			StandInTerrain.logout(rival);
		}
	}
}
