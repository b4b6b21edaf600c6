package net.mcreator.iceeramen.systems.weapons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.LaunchedMod;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.item.KunaiItem;
import net.mcreator.iceeramen.item.NuibariItem;
import net.mcreator.iceeramen.item.WaningCrescent2Item;
import net.mcreator.iceeramen.systems.facilities.StandInTerrain;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.Hand;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.EntityRayTraceResult;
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

	/** A Nuibari tether lodged in an NPC and loaded again after a restart, where the NPC's old entity id now names another NPC, pulls the NPC it was lodged in on the second use. */
	@Test
	void aTetherLoadedAfterARestartPullsTheTargetItWasLodgedInAndNotTheEntityNowHoldingItsOldId() throws Exception {
		ServerWorld world = (ServerWorld) LaunchedMod.launcher().getPlayer().field_70170_p;
		ServerPlayerEntity suigetsu = StandInTerrain.secondPlayer(world, "Suigetsu", 0.5, 64, 6600.5);
		ShinobiNpcEntity.CustomEntity target = ShinobiNpcEntity.createForTemplate(world, "bandit");
		target.func_70107_b(4.5, 64, 6600.5);
		world.func_217376_c(target);
		ShinobiNpcEntity.CustomEntity other = ShinobiNpcEntity.createForTemplate(world, "bandit");
		try {
			suigetsu.func_184611_a(Hand.MAIN_HAND, new ItemStack(NuibariItem.block));
			NuibariItem.block.func_77659_a(world, suigetsu, Hand.MAIN_HAND);
			WeaponAbilityProjectiles.NuibariRangeProjectile tether = world.func_217357_a(WeaponAbilityProjectiles.NuibariRangeProjectile.class,
					new AxisAlignedBB(-10, 54, 6590, 10, 74, 6610)).get(0);
			tether.func_213868_a(new EntityRayTraceResult(target));
			// The restart: the tether is saved and taken out, the NPC comes back under a new id and another NPC takes its old one.
			CompoundNBT saved = tether.func_189511_e(new CompoundNBT());
			world.removeEntity(tether);
			world.removeEntity(target);
			int oldId = target.func_145782_y();
			target.func_145769_d(other.func_145782_y());
			other.func_145769_d(oldId);
			other.func_70107_b(-4.5, 64, 6600.5);
			world.func_217376_c(other);
			world.func_217376_c(target);
			WeaponAbilityProjectiles.NuibariRangeProjectile loaded = new WeaponAbilityProjectiles.NuibariRangeProjectile(WeaponAbilityProjectiles.NUIBARI_RANGE, world);
			loaded.func_70020_e(saved);
			world.func_217376_c(loaded);
			StandInTerrain.tick(1);
			assertTrue(loaded.func_70089_S());
			NuibariItem.block.func_77659_a(world, suigetsu, Hand.MAIN_HAND);
			assertTrue(target.func_110143_aJ() < target.func_110138_aP());
			assertEquals(other.func_110138_aP(), other.func_110143_aJ());
		} finally {
			target.func_70106_y();
			other.func_70106_y();
			StandInTerrain.logout(suigetsu);
		}
	}
}
