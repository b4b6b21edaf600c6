/*
 * Checks three weapon effects on a running server. A lightning blade hit slows, decays and damages
 * only while the attacker's combat mode is on, which is flipped by sending the toggle packet as if
 * from the client. A shadow sword use starts its cooldown, and its later swap must not replace an
 * item the player has moved into the hand. A temporary Atomic Sword taken back at login must still
 * give the Shadow Sword to a player who left and came back under the same name. Extra players are
 * made through StandInTerrain and logged out in finally blocks.
 */
package net.mcreator.iceeramen.systems.weapons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.mojang.authlib.GameProfile;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.LaunchedMod;
import net.mcreator.iceeramen.systems.facilities.StandInTerrain;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiProfile;
import net.mcreator.iceeramen.systems.progression.StatusController;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.Items;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.Hand;
import net.minecraft.util.ResourceLocation;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.registries.ForgeRegistries;

class WeaponStatusServiceTest {
	@Test
	void aLightningBladeHitSlowsAndDecaysOnlyInCombatMode() throws Exception {
		ServerPlayerEntity player = LaunchedMod.launcher().getPlayer();
		MinecraftServer server = LaunchedMod.launcher().getServer();
		// A fresh player with a random id, built but never spawned; the hit is applied to it
		// directly.
		ServerPlayerEntity target = new ServerPlayerEntity(server, server.func_71218_a(World.field_234918_g_),
				new GameProfile(UUID.randomUUID(), "Target"));
		// The packet only flips the mode, so it is sent once when the mode is on, so that the test
		// starts with it off.
		if (ShinobiBuildSystem.isCombatMode(player))
			IceeramenMod.PACKET_HANDLER.receiveFromClient(player, new IceeMenuNetwork.ToggleCombatModeC2SPacket());
		// With combat mode off, the hit must not apply movement_slow.
		WeaponStatusService.applyLightningBladeHit(target, player);
		assertFalse(StatusController.isActive(target, "movement_slow"));
		IceeramenMod.PACKET_HANDLER.receiveFromClient(player, new IceeMenuNetwork.ToggleCombatModeC2SPacket());
		assertTrue(ShinobiBuildSystem.isCombatMode(player));
		// Health is read after combat mode is on and just before the hit, so the drop below comes
		// only from this hit.
		float health = target.func_110143_aJ();
		WeaponStatusService.applyLightningBladeHit(target, player);
		assertTrue(StatusController.isActive(target, "movement_slow"));
		assertTrue(StatusController.isActive(target, "decay"));
		assertTrue(target.func_110143_aJ() < health);
		// A third toggle turns the shared launcher player's mode back off, as the next assertion
		// checks.
		IceeramenMod.PACKET_HANDLER.receiveFromClient(player, new IceeMenuNetwork.ToggleCombatModeC2SPacket());
		assertEquals(false, ShinobiBuildSystem.isCombatMode(player));
	}

	@Test
	void theShadowSwordsSwapLeavesAnotherItemTakenIntoTheHand() throws Exception {
		ServerWorld world = (ServerWorld) LaunchedMod.launcher().getPlayer().field_70170_p;
		Item shadowSword = ForgeRegistries.ITEMS.getValue(new ResourceLocation("iceeramen", "shadow_sword"));
		Item atomicSword = ForgeRegistries.ITEMS.getValue(new ResourceLocation("iceeramen", "atomic_sword"));
		ServerPlayerEntity player = StandInTerrain.secondPlayer(world, "Shade", 2000.5, 64, 0.5);
		try {
			// 5000 chakra before use; the cooldown check below shows that the use went through.
			ShinobiProfile.setCurrentChakra(player, 5000.0D, "test");
			player.func_184611_a(Hand.MAIN_HAND, new ItemStack(shadowSword));
			shadowSword.func_77659_a(world, player, Hand.MAIN_HAND);
			assertTrue(player.func_184811_cZ().func_185141_a(shadowSword));
			// Before the swap, 5 ticks later, the player takes wheat from the next slot into the hand.
			player.field_71071_by.func_70299_a(1, new ItemStack(Items.field_151015_O));
			// Selecting slot 1 puts the wheat in the hand before the swap is due.
			player.field_71071_by.field_70461_c = 1;
			// Ten ticks run past the swap, which falls five ticks after use.
			StandInTerrain.tick(10);
			// The wheat stays in the hand, the Shadow Sword stays in slot 0 and no Atomic Sword is
			// made.
			assertEquals(Items.field_151015_O, player.func_184614_ca().func_77973_b());
			assertEquals(1, player.field_71071_by.func_213901_a(shadowSword));
			assertEquals(0, player.field_71071_by.func_213901_a(atomicSword));
		} finally {
			StandInTerrain.logout(player);
		}
	}

	@Test
	void aShadowSwordTakenBackAtLoginReachesAPlayerWhoLeftAndCameBack() throws Exception {
		ServerWorld world = (ServerWorld) LaunchedMod.launcher().getPlayer().field_70170_p;
		Item atomicSword = ForgeRegistries.ITEMS.getValue(new ResourceLocation("iceeramen", "atomic_sword"));
		Item shadowSword = ForgeRegistries.ITEMS.getValue(new ResourceLocation("iceeramen", "shadow_sword"));
		// Logged in with the temporary Atomic Sword: it is taken back and the Shadow Sword is due two ticks later,
		// but the player leaves at once.
		ServerPlayerEntity first = StandInTerrain.secondPlayer(world, "Returner", 0.5, 64, 0.5);
		first.field_71071_by.func_70441_a(new ItemStack(atomicSword));
		MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(first));
		// The login handler removes the Atomic Sword at once; only the Shadow Sword is left
		// pending.
		assertEquals(0, first.field_71071_by.func_213901_a(atomicSword));
		StandInTerrain.logout(first);
		// Five ticks pass while the player is away, past the two-tick delay of the Shadow Sword.
		StandInTerrain.tick(5);
		ServerPlayerEntity back = StandInTerrain.secondPlayer(world, "Returner", 0.5, 64, 0.5);
		try {
			MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(back));
			// One tick after the second login the pending Shadow Sword must have reached the new
			// player entity.
			StandInTerrain.tick(1);
			assertEquals(1, back.field_71071_by.func_213901_a(shadowSword));
		} finally {
			StandInTerrain.logout(back);
		}
	}
}
