package net.mcreator.iceeramen.systems.movement;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.LaunchedMod;
import net.minecraft.entity.player.ServerPlayerEntity;

class ChakraJumpJobTest {
	@Test
	void jumpRequestPushesThePlayerThenCoolsDown() throws Exception {
		ServerPlayerEntity player = LaunchedMod.launcher().getPlayer();
		int mark = LaunchedMod.output().length();
		System.out.println("BEFORE " + player.func_213322_ci() + " onground " + player.func_233570_aj_() + " mode " + player.field_71134_c.func_73081_b());
		IceeramenMod.PACKET_HANDLER.receiveFromClient(player, new ChakraJumpSystem.ChakraJumpRequestC2SPacket(1.0F, 0.5F));
		System.out.println("AFTER " + player.func_213322_ci());
		IceeramenMod.PACKET_HANDLER.receiveFromClient(player, new ChakraJumpSystem.ChakraJumpRequestC2SPacket(1.0F, 0.0F));
		System.out.println("OUT " + LaunchedMod.output().substring(mark));
	}
}
