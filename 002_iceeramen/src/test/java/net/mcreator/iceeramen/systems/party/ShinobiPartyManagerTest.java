/*
 * Tests the party manager from the server side. It covers invites sent by the iceparty command and
 * accepted through the client's party packet, a founder leaving and creating a new party, how sync
 * and refusal messages reach the action bar, and village PvP protection on a dedicated start. The
 * first two tests add a Kiba player to the launched server's player list and remove it in finally.
 * The second also calls leaveParty for both players. villageProtection runs inside the dedicated
 * start and returns whether each of two posted attack events was cancelled.
 */
package net.mcreator.iceeramen.systems.party;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.mojang.authlib.GameProfile;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.LaunchedMod;
import net.mcreator.iceeramen.client.ClientLaunch;
import net.mcreator.iceeramen.systems.integration.DedicatedStart;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork.PartyActionC2SPacket;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.DamageSource;
import net.minecraft.world.World;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;

class ShinobiPartyManagerTest {
	@Test
	void anInvitedPlayerJoinsOnceAndTheLeaderCannotInviteThemself() throws Exception {
		ServerPlayerEntity leader = LaunchedMod.launcher().getPlayer();
		MinecraftServer server = LaunchedMod.launcher().getServer();
		// Kiba's UUID is derived from OfflinePlayer:Kiba, the scheme the game uses for
		// offline-mode players, so it is the same on every run.
		ServerPlayerEntity kiba = new ServerPlayerEntity(server, server.func_71218_a(World.field_234918_g_),
				new GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:Kiba".getBytes(StandardCharsets.UTF_8)), "Kiba"));
		server.func_184103_al().addPlayer(kiba);
		try {
			assertTrue(LaunchedMod.run("iceparty invite Kiba").contains("Invite sent to Kiba."));
			// The accept names the inviter by the leader's UUID in string form.
			IceeramenMod.PACKET_HANDLER.receiveFromClient(kiba,
					new PartyActionC2SPacket(PartyActionC2SPacket.Action.ACCEPT, leader.func_110124_au().toString()));
			assertTrue(ShinobiPartyManager.areInSameParty(leader, kiba));
			// A second accept of the used invite fails, so the join happens only once.
			assertFalse(ShinobiPartyManager.acceptInvite(kiba, leader.func_110124_au()).success);
			assertTrue(LaunchedMod.run("iceparty invite Player").contains("You can't invite yourself."));
			String disbanded = LaunchedMod.run("iceparty disband");
			// Splitting on the notice with limit -1 and subtracting one counts its occurrences, so
			// exactly one disband notice may reach the player.
			assertEquals(1, disbanded.split("\\[to Player\\] Party disbanded\\.", -1).length - 1, disbanded);
			assertFalse(ShinobiPartyManager.areInSameParty(leader, kiba));
		} finally {
			server.func_184103_al().removePlayer(kiba);
		}
	}

	/** The founder leaves the party to Kiba and founds a new one, which leaves Kiba's party standing. */
	@Test
	void aFounderWhoLeftFoundsANewPartyAndTheOldOneKeepsItsMembers() throws Exception {
		ServerPlayerEntity leader = LaunchedMod.launcher().getPlayer();
		MinecraftServer server = LaunchedMod.launcher().getServer();
		ServerPlayerEntity kiba = new ServerPlayerEntity(server, server.func_71218_a(World.field_234918_g_),
				new GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:Kiba".getBytes(StandardCharsets.UTF_8)), "Kiba"));
		server.func_184103_al().addPlayer(kiba);
		try {
			assertTrue(LaunchedMod.run("iceparty invite Kiba").contains("Invite sent to Kiba."));
			IceeramenMod.PACKET_HANDLER.receiveFromClient(kiba,
					new PartyActionC2SPacket(PartyActionC2SPacket.Action.ACCEPT, leader.func_110124_au().toString()));
			// After the player leaves, Kiba's snapshot reports Kiba as leader. The create that
			// follows gives the player a separate party.
			LaunchedMod.run("iceparty leave");
			assertTrue(LaunchedMod.run("iceparty create").contains("Party created."));
			assertFalse(ShinobiPartyManager.areInSameParty(leader, kiba));
			assertTrue(ShinobiPartyManager.createSnapshot(kiba).func_74767_n("isLeader"));
		} finally {
			// Both players leave in finally, so the parties built here do not carry into other
			// tests.
			ShinobiPartyManager.leaveParty(leader);
			ShinobiPartyManager.leaveParty(kiba);
			server.func_184103_al().removePlayer(kiba);
		}
	}

	/** The status of a sync and the reason a screen action is refused reach the player once, on the action bar. */
	@Test
	void aPartyStatusReachesThePlayerOnTheActionBar() throws Exception {
		ServerPlayerEntity player = LaunchedMod.launcher().getPlayer();
		String synced = LaunchedMod.run("iceparty sync");
		// The same split count requires exactly one Party synced line, and that line must be the
		// action-bar form.
		assertEquals(1, synced.split("Party synced\\.", -1).length - 1, synced);
		assertTrue(synced.contains("[to Player, action bar] Party synced."), synced);
		int before = LaunchedMod.output().length();
		IceeramenMod.PACKET_HANDLER.receiveFromClient(player,
				new PartyActionC2SPacket(PartyActionC2SPacket.Action.ACCEPT, UUID.randomUUID().toString()));
		String refused = LaunchedMod.output().substring(before);
		assertTrue(refused.contains("[to Player, action bar] No valid invite found.") && !refused.contains("[to Player] "), refused);
	}

	/** With its village PvP protection on, the player's hit on Kiba, of Leaf as the player is, is held back; on Gaara, of Sand, it is not. */
	static String villageProtection() throws Exception {
		ServerPlayerEntity player = DedicatedStart.player();
		ServerPlayerEntity kiba = DedicatedStart.login("Kiba", 0, 64, 0);
		ServerPlayerEntity gaara = DedicatedStart.login("Gaara", 0, 64, 0);
		DedicatedStart.ticks(41);
		DedicatedStart.choose(player, "Leaf");
		DedicatedStart.choose(kiba, "Leaf");
		DedicatedStart.choose(gaara, "Sand");
		// The protection is enabled for the attacker only, with an empty argument.
		IceeramenMod.PACKET_HANDLER.receiveFromClient(player, new PartyActionC2SPacket(PartyActionC2SPacket.Action.ENABLE_VILLAGE_PVP_PROTECTION, ""));
		// Each hit is a 4-point attack by the player, posted straight to the event bus. The
		// handlers' verdict is read back from isCanceled.
		LivingAttackEvent onKiba = new LivingAttackEvent(kiba, DamageSource.func_76365_a(player), 4.0F);
		MinecraftForge.EVENT_BUS.post(onKiba);
		LivingAttackEvent onGaara = new LivingAttackEvent(gaara, DamageSource.func_76365_a(player), 4.0F);
		MinecraftForge.EVENT_BUS.post(onGaara);
		return onKiba.isCanceled() + " " + onGaara.isCanceled();
	}

	@Test
	void villagePvpProtectionHoldsBackHitsOnlyOnTheSameVillage() throws Exception {
		ClientLaunch start = DedicatedStart.run(ShinobiPartyManagerTest.class, "villageProtection");
		DedicatedStart.assertPrinted(start, "[to Player, action bar] Village PvP Protection enabled.",
				"[to Player, action bar] Village PvP Protection blocks hostile actions against Leaf shinobi.");
		// The result reads true for Kiba, who is of Leaf, and false for Gaara, who is of Sand.
		assertEquals("true false", start.result);
	}
}
