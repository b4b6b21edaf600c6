/*
 * Posts Forge attack and hurt events between the launched player and a second player. An attack
 * where one player stands inside the protected spawn cylinder is cancelled and locks fast travel
 * for neither. A hurt event away from spawn goes through and locks fast travel for both for 600
 * ticks. The rival is logged out in finally.
 */
package net.mcreator.iceeramen.systems.protection;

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
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

class ProtectionJobTest {
	@Test
	void pvpIsRefusedAroundSpawnAndElsewhereLocksFastTravelForBoth() throws Exception {
		ServerPlayerEntity player = LaunchedMod.launcher().getPlayer();
		ServerWorld world = (ServerWorld) player.field_70170_p;
		// The protected spawn is a 100-block cylinder around -5571, 5774; one player inside is enough.
		ServerPlayerEntity rival = StandInTerrain.secondPlayer(world, "Rival", -5571.5, 64, 5774.5);
		try {
			// The attacker stands 129 blocks along x from the rival, outside the 100-block radius,
			// so the rival alone being inside is what gets the attack refused.
			player.func_70107_b(-5700.5, 64, 5774.5);
			LivingAttackEvent nearSpawn = new LivingAttackEvent(rival, DamageSource.func_76365_a(player), 4.0F);
			MinecraftForge.EVENT_BUS.post(nearSpawn);
			assertTrue(nearSpawn.isCanceled());
			assertEquals(0L, PlayerPvpCombatTracker.getFastTravelLockRemainingTicks(rival));
			// Both players move near 0, 0, far from the protected cylinder and two blocks apart.
			rival.func_70107_b(0.5, 64, 0.5);
			player.func_70107_b(2.5, 64, 0.5);
			LivingHurtEvent away = new LivingHurtEvent(rival, DamageSource.func_76365_a(player), 4.0F);
			MinecraftForge.EVENT_BUS.post(away);
			assertFalse(away.isCanceled());
			// Each side holds the full 600-tick lock, because no tick has run since the hurt
			// event.
			assertEquals(600L, PlayerPvpCombatTracker.getFastTravelLockRemainingTicks(rival));
			assertEquals(600L, PlayerPvpCombatTracker.getFastTravelLockRemainingTicks(player));
		} finally {
			StandInTerrain.logout(rival);
		}
	}
}
