/*
 * Runs arenaMatch inside a dedicated start and checks both its printed messages and the string it
 * returns. The method queues the player twice and Kiba once, then asks for fast travel. It reports
 * whether the two are opponents, followed by both block positions. The test expects true and two
 * positions at y 84 and z 5875, with x values 58 apart: -4242 and -4184.
 */
package net.mcreator.iceeramen.systems.missions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.client.ClientLaunch;
import net.mcreator.iceeramen.systems.integration.DedicatedStart;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.minecraft.entity.player.ServerPlayerEntity;

class ShinobiPvpArenaTest {
	/** The player and Kiba queue for the arena, the player twice, and are matched in its first arena, where fast travel is shut. */
	static String arenaMatch() throws Exception {
		ServerPlayerEntity player = DedicatedStart.player();
		ServerPlayerEntity kiba = DedicatedStart.login("Kiba", 0, 64, 0);
		IceeramenMod.PACKET_HANDLER.receiveFromClient(player, new IceeMenuNetwork.PvpArenaQueueC2SPacket(true));
		// The repeat request from the same player is answered with the already-queued message.
		IceeramenMod.PACKET_HANDLER.receiveFromClient(player, new IceeMenuNetwork.PvpArenaQueueC2SPacket(true));
		IceeramenMod.PACKET_HANDLER.receiveFromClient(kiba, new IceeMenuNetwork.PvpArenaQueueC2SPacket(true));
		// This is sent once both are matched, so the fast travel request to Leaf gets the blocked
		// message.
		IceeramenMod.PACKET_HANDLER.receiveFromClient(player, new IceeMenuNetwork.FastTravelC2SPacket("Leaf"));
		return ShinobiPvpArenaSystem.areOpponents(player, kiba) + " " + player.func_233580_cy_() + " " + kiba.func_233580_cy_();
	}

	@Test
	void twoQueuedPlayersAreMatchedInAnArena() throws Exception {
		ClientLaunch start = DedicatedStart.run(ShinobiPvpArenaTest.class, "arenaMatch");
		DedicatedStart.assertPrinted(start, "[to Player] Joined the PvP arena queue.", "[to Player] You are already queued for a PvP arena.",
				"[to Player] Fast travel is blocked during PvP arena matches.");
		assertEquals("true BlockPos{x=-4242, y=84, z=5875} BlockPos{x=-4184, y=84, z=5875}", start.result);
	}
}
