package net.mcreator.iceeramen.systems.weapons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.mojang.authlib.GameProfile;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.LaunchedMod;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.mcreator.iceeramen.systems.progression.StatusController;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.World;

class WeaponStatusServiceTest {
	@Test
	void aLightningBladeHitSlowsAndDecaysOnlyInCombatMode() throws Exception {
		ServerPlayerEntity player = LaunchedMod.launcher().getPlayer();
		MinecraftServer server = LaunchedMod.launcher().getServer();
		ServerPlayerEntity target = new ServerPlayerEntity(server, server.func_71218_a(World.field_234918_g_),
				new GameProfile(UUID.randomUUID(), "Target"));
		if (ShinobiBuildSystem.isCombatMode(player))
			IceeramenMod.PACKET_HANDLER.receiveFromClient(player, new IceeMenuNetwork.ToggleCombatModeC2SPacket());
		WeaponStatusService.applyLightningBladeHit(target, player);
		assertFalse(StatusController.isActive(target, "movement_slow"));
		IceeramenMod.PACKET_HANDLER.receiveFromClient(player, new IceeMenuNetwork.ToggleCombatModeC2SPacket());
		assertTrue(ShinobiBuildSystem.isCombatMode(player));
		float health = target.func_110143_aJ();
		WeaponStatusService.applyLightningBladeHit(target, player);
		assertTrue(StatusController.isActive(target, "movement_slow"));
		assertTrue(StatusController.isActive(target, "decay"));
		assertTrue(target.func_110143_aJ() < health);
		IceeramenMod.PACKET_HANDLER.receiveFromClient(player, new IceeMenuNetwork.ToggleCombatModeC2SPacket());
		assertEquals(false, ShinobiBuildSystem.isCombatMode(player));
	}
}
