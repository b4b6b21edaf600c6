/*
 * Exercises the Unstoppable burst on the launched server. It is started by the test command on the
 * shared player, fires by itself once a player's movement speed stays at zero for the control
 * threshold, and keeps its cooldown through a Chunin Exams pause. The first test ticks out the
 * burst and its cooldown in finally. The others log in a second player at its own distant z and
 * log it out in finally, so no burst state carries into the next test.
 */
package net.mcreator.iceeramen.systems.jutsu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.LaunchedMod;
import net.mcreator.iceeramen.systems.facilities.StandInTerrain;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.potion.EffectInstance;
import net.minecraft.potion.Effects;
import net.minecraft.world.server.ServerWorld;

class CombatControlBurstTest {
	@Test
	void theUnstoppableBurstClearsTheSlownessOfThePlayerWhoStartsItAndIsNotStartedTwice() throws Exception {
		ServerPlayerEntity player = LaunchedMod.launcher().getPlayer();
		try {
			// Slowness at amplifier 1 for 200 ticks gives the burst an effect to clear.
			player.addPotionEffect(new EffectInstance(Effects.field_76421_d, 200, 1));
			String started = LaunchedMod.run("test unstoppable");
			assertTrue(started.contains("Triggered the real 5-second Unstoppable burst."), started);
			assertNull(player.func_70660_b(Effects.field_76421_d));
			// A second start while the first burst still runs is refused with this message.
			String again = LaunchedMod.run("test unstoppable");
			assertTrue(again.contains("Unstoppable is already active"), again);
		} finally {
			// The burst and its cooldown run out, leaving the shared player as it was.
			StandInTerrain.tick(CombatControlBurstSystem.UNSTOPPABLE_DURATION_TICKS + CombatControlBurstSystem.COOLDOWN_TICKS);
		}
	}

	/** Slowness VII (amplifier 6) takes a player's movement speed to 0, which the burst counts as hard control; Slowness I does not. */
	@Test
	void slownessSevenStopsThePlayerAndTheBurstFiresAfterTheHoldButSlownessOneDoesNot() throws Exception {
		ServerWorld world = (ServerWorld) LaunchedMod.launcher().getPlayer().field_70170_p;
		ServerPlayerEntity player = StandInTerrain.secondPlayer(world, "Slowed", 0.5, 64, 7000.5);
		try {
			player.addPotionEffect(new EffectInstance(Effects.field_76421_d, 200, 0));
			StandInTerrain.tick(CombatControlBurstSystem.CONTROL_THRESHOLD_TICKS + 2);
			assertNotNull(player.func_70660_b(Effects.field_76421_d));
			assertFalse(CombatControlBurstSystem.isUnstoppable(player));

			// Adding the effect again at amplifier 6 replaces the weaker one, since the game keeps
			// the higher amplifier.
			player.addPotionEffect(new EffectInstance(Effects.field_76421_d, 200, 6));
			assertEquals(0.0, player.func_233637_b_(Attributes.field_233821_d_));
			// One tick past the threshold at zero speed fires the burst, which removes the
			// slowness and brings speed back above 0.
			StandInTerrain.tick(CombatControlBurstSystem.CONTROL_THRESHOLD_TICKS + 1);
			assertTrue(CombatControlBurstSystem.isUnstoppable(player));
			assertNull(player.func_70660_b(Effects.field_76421_d));
			assertTrue(player.func_233637_b_(Attributes.field_233821_d_) > 0.0);
		} finally {
			StandInTerrain.logout(player);
		}
	}

	/** A Chunin Exams pause taken as the burst starts keeps its whole cooldown: the window, then 200 ticks more. */
	@Test
	void anExamPauseAsTheBurstStartsKeepsItsCooldownAfterTheWindowOnResume() throws Exception {
		ServerWorld world = (ServerWorld) LaunchedMod.launcher().getPlayer().field_70170_p;
		ServerPlayerEntity player = StandInTerrain.secondPlayer(world, "Paused", 0.5, 64, 7100.5);
		try {
			player.addPotionEffect(new EffectInstance(Effects.field_76421_d, 200, 6));
			StandInTerrain.tick(CombatControlBurstSystem.CONTROL_THRESHOLD_TICKS + 1);
			assertTrue(CombatControlBurstSystem.isUnstoppable(player));

			// Capture and restore back to back model a pause taken just as the burst starts.
			CombatControlBurstSystem.restoreForExamPause(player, CombatControlBurstSystem.captureForExamPause(player));
			// After the full window plus one tick the burst has ended, yet its cooldown is still
			// running.
			StandInTerrain.tick(CombatControlBurstSystem.UNSTOPPABLE_DURATION_TICKS + 1);
			assertFalse(CombatControlBurstSystem.isUnstoppable(player));
			assertTrue(CombatControlBurstSystem.isOnIntrinsicCooldown(player));
		} finally {
			StandInTerrain.logout(player);
		}
	}
}
