/*
 * Tests Kage clan access in two settings. The first is the kageclan admin command on the launched
 * server, where a granted override makes a clan effective until it is revoked. The second is a
 * village Kage assignment on a dedicated start, where the clan comes from a LuckPerms group that
 * kageclan revoke does not remove. villageKage runs inside that start and records the effective
 * clans after each step in one space-separated string. The test compares that string whole.
 */
package net.mcreator.iceeramen.systems.kage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EnumSet;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.LaunchedMod;
import net.mcreator.iceeramen.client.ClientLaunch;
import net.mcreator.iceeramen.systems.integration.DedicatedStart;
import net.minecraft.entity.player.ServerPlayerEntity;

class KageClanCommandTest {
	@Test
	void aGrantedKageClanIsEffectiveUntilItsOverrideIsRevoked() throws Exception {
		ServerPlayerEntity player = LaunchedMod.launcher().getPlayer();
		assertTrue(LaunchedMod.run("kageclan grant Player raikage").contains("Granted Raikage progression to Player."));
		// The set must be exactly RAIKAGE, so no other clan may already be effective for this
		// player.
		assertEquals(EnumSet.of(KageClanId.RAIKAGE), KageClanAccessService.getEffectiveClans(player));
		// The unknown clan is refused by name. The refresh that follows keeps the earlier grant,
		// as the hasAccess check shows.
		assertTrue(LaunchedMod.run("kageclan grant Player nothing").contains("Unknown Kage clan: nothing"));
		assertTrue(LaunchedMod.run("kageclan refresh Player").contains("Refreshed Kage clan access for Player."));
		assertTrue(KageClanAccessService.hasAccess(player, KageClanId.RAIKAGE));
		LaunchedMod.run("kageclan revoke Player");
		assertTrue(KageClanAccessService.getEffectiveClans(player).isEmpty());
	}

	/**
	 * A Leaf member made Hokage holds the Hokage clan through LuckPerms, which kageclan cannot revoke; revoking the Kage
	 * group, or clearing every Kage group after a second assignment, takes the clan away.
	 */
	static String villageKage() throws Exception {
		ServerPlayerEntity player = DedicatedStart.player();
		DedicatedStart.ticks(41);
		DedicatedStart.choose(player, "Leaf");
		ClientLaunch.command("missionadmin kage set @s Leaf");
		String clans = KageClanAccessService.getEffectiveClans(player).toString();
		// A snapshot is appended after each later step. The kageclan revoke and the unknown title
		// nosuch both leave HOKAGE. Revoking hokage empties the set, setting Sand gives KAZEKAGE,
		// and the clear empties it again.
		ClientLaunch.command("kageclan revoke Player hokage");
		ClientLaunch.command("missionadmin kage revoke @s nosuch");
		clans += " " + KageClanAccessService.getEffectiveClans(player);
		ClientLaunch.command("missionadmin kage revoke @s hokage");
		clans += " " + KageClanAccessService.getEffectiveClans(player);
		ClientLaunch.command("missionadmin kage set @s Sand");
		clans += " " + KageClanAccessService.getEffectiveClans(player);
		ClientLaunch.command("missionadmin kage clear @s");
		return clans + " " + KageClanAccessService.getEffectiveClans(player);
	}

	@Test
	void aVillageKageAssignedOnTheDedicatedStartHoldsTheKageClan() throws Exception {
		// Runs villageKage by name inside the dedicated start, passing skiptutorial Player as an
		// extra argument.
		ClientLaunch start = DedicatedStart.run(KageClanCommandTest.class, "villageKage", "skiptutorial Player");
		DedicatedStart.assertPrinted(start, "[to Player] Player: Assigned LuckPerms Kage group hokage.",
				"[to Player] Player still has Hokage authority through LuckPerms. Use /missionadmin kage revoke Player hokage.",
				"[to Player] Unknown Kage title or village: nosuch.", "[to Player] Player: Removed direct LuckPerms Kage group hokage;",
				"[to Player] Player: Removed all direct LuckPerms Kage groups.");
		// There are five sets, one per snapshot: after set Leaf, after each of the two revokes
		// that cannot remove it, after revoke hokage, after set Sand and after clear.
		assertEquals("[HOKAGE] [HOKAGE] [] [KAZEKAGE] []", start.result);
	}
}
