package net.mcreator.iceeramen.systems.weapons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.LaunchedMod;
import net.mcreator.iceeramen.item.KunaiItem;
import net.mcreator.iceeramen.item.WaningCrescent2Item;
import net.mcreator.iceeramen.systems.facilities.StandInTerrain;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.util.Hand;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.world.server.ServerWorld;

class WeaponProjectileServiceTest {
	/** A right click held with the kunai in hand, as the host starts it: refused (false) while the item cools down. */
	private static boolean throwHeld(ServerPlayerEntity player) {
		ItemStack held = player.func_184614_ca();
		if (player.func_184811_cZ().func_185141_a(held.func_77973_b()))
			return false;
		KunaiItem.block.func_77659_a(player.field_70170_p, player, Hand.MAIN_HAND);
		KunaiItem.block.onUsingTick(held, player, 72000);
		return true;
	}

	/** A survival player throws the kunai it holds, which is its own last ammo; the kunai is then on cooldown for 10 ticks, which the host checks before it starts the next throw. */
	@Test
	void theHeldKunaiIsThrownAndTheNextThrowWaitsForTheCooldown() throws Exception {
		ServerWorld world = (ServerWorld) LaunchedMod.launcher().getPlayer().field_70170_p;
		ServerPlayerEntity tenten = StandInTerrain.secondPlayer(world, "Tenten", 0.5, 64, 6000.5);
		try {
			// Strength 10 passes the thrown-weapon gate (kenjutsu 5 on the build scale).
			LaunchedMod.run("setstat strength 10 Tenten");
			tenten.field_71071_by.func_70441_a(new ItemStack(KunaiItem.block));
			tenten.field_71071_by.func_70441_a(new ItemStack(KunaiItem.block));
			ItemStack held = tenten.func_184614_ca();
			assertTrue(throwHeld(tenten));
			assertTrue(held.func_190926_b());
			assertEquals(1, tenten.field_71071_by.func_213901_a(KunaiItem.block));
			assertEquals(1, world.func_217357_a(ThrownWeaponProjectiles.ThrownWeaponProjectile.class,
					new AxisAlignedBB(-10, 54, 5990, 10, 74, 6010)).size());
			// The second kunai is refused through the 10 ticks of the cooldown and thrown after them.
			tenten.field_71071_by.field_70461_c = 1;
			StandInTerrain.tick(9);
			assertFalse(throwHeld(tenten));
			StandInTerrain.tick(1);
			assertTrue(throwHeld(tenten));
			assertEquals(0, tenten.field_71071_by.func_213901_a(KunaiItem.block));
		} finally {
			StandInTerrain.logout(tenten);
		}
	}

	/** The second waning crescent, released, fires its own shot and queues the two follow-up crescents, the last 30 ticks after the cast. */
	@Test
	void theSecondWaningCrescentFiresItsShotAndBothFollowUpCrescents() throws Exception {
		ServerWorld world = (ServerWorld) LaunchedMod.launcher().getPlayer().field_70170_p;
		ServerPlayerEntity tsuki = StandInTerrain.secondPlayer(world, "Tsuki", 0.5, 64, 6200.5);
		try {
			double max = ShinobiBuildSystem.getMaxChakra(tsuki);
			JutsuCombatService.setRawChakra(tsuki, max, max, "test");
			ItemStack crescent = new ItemStack(WaningCrescent2Item.block);
			tsuki.func_184611_a(Hand.MAIN_HAND, crescent);
			WaningCrescent2Item.block.func_77615_a(crescent, world, tsuki, 72000);
			StandInTerrain.tick(31);
			assertEquals(3, world.func_217357_a(MoonWeaponProjectiles.MoonProjectile.class,
					new AxisAlignedBB(-200, -100, 6000, 200, 264, 6400)).size());
		} finally {
			StandInTerrain.logout(tsuki);
		}
	}
}
