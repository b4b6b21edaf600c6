/*
 * Checks that clan reroll level credits open a roll batch by themselves only in a local
 * single-player world. In an ownerless world they just add to the credit count. With the player
 * alone and set as server owner, a player tick turns them into a pending auto batch of two, which
 * the player then claims. The owner and the other players are restored in finally.
 */
package net.mcreator.iceeramen.systems.singleplayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.LaunchedMod;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.ShinobiDnaService;
import net.mcreator.iceeramen.systems.progression.ShinobiRollService;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

class SinglePlayerClanRerollAutoOpenServiceTest {
	@Test
	void levelCreditsOpenThemselvesOnlyInTheOwnersLocalWorld() throws Exception {
		ServerPlayerEntity player = LaunchedMod.launcher().getPlayer();
		MinecraftServer server = LaunchedMod.launcher().getServer();
		LaunchedMod.run("skiptutorial @s");
		int credits = ShinobiDnaService.getClanRollCredits(player);
		// Nobody owns the stand-in's world, so it is not a local single-player one: credits just add up.
		SinglePlayerClanRerollAutoOpenService.grantLevelCredits(player, 2);
		assertEquals(credits + 2, ShinobiDnaService.getClanRollCredits(player));
		assertFalse(LocalSinglePlayerPolicy.isEnabledFor(player));

		// The owner alone on the server: a local single-player world.
		List<ServerPlayerEntity> others = server.func_184103_al().func_181057_v();
		// others keeps every player except this one, so they can be removed now and added back in
		// finally.
		others.remove(player);
		others.forEach(server.func_184103_al()::removePlayer);
		server.setServerOwner(player.func_146103_bH());
		try {
			assertTrue(LocalSinglePlayerPolicy.isEnabledFor(player));
			SinglePlayerClanRerollAutoOpenService.grantLevelCredits(player, 2);
			// The auto-open is driven by the END player tick event; the tick counter is set to 40
			// before it is posted.
			player.field_70173_aa = 40;
			MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
			assertTrue(ShinobiRollService.hasPendingSinglePlayerAutoClanBatch(player));
			CompoundNBT batch = ShinobiDnaService.getData(player).func_74775_l("pending_clan_batch");
			assertEquals(2, batch.func_150295_c("results", 10).size());
			for (int i = 0; i < 2; i++)
				IceeramenMod.PACKET_HANDLER.receiveFromClient(player,
						new IceeMenuNetwork.ClaimClanBatchCardC2SPacket(batch.func_74779_i("id"), i));
			// The second two credits went into the auto batch, so after claiming, the count is
			// still credits + 2 from the first grant.
			assertEquals(credits + 2, ShinobiDnaService.getClanRollCredits(player));
		} finally {
			server.setServerOwner(null);
			others.forEach(server.func_184103_al()::addPlayer);
		}
	}
}
