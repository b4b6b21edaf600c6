/*
 * Tests village missions through commands, the board snapshot and the menu packets. On the
 * launched server it checks the empty board and leaderboard, content validation and reload with a
 * broken data pack, the rank gates, a refused cross-village contract, and the live-event
 * lifecycle. The static methods run on a dedicated start. Each returns a short result string that
 * its test splits or compares, while the printed lines are checked with assertPrinted. They cover
 * taking, completing and abandoning contracts, joining a party contract with dutyjoin, and
 * registering for a live event.
 */
package net.mcreator.iceeramen.systems.villagemissions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.LaunchedMod;
import net.mcreator.iceeramen.client.ClientLaunch;
import net.mcreator.iceeramen.systems.integration.DedicatedStart;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.world.server.ServerWorld;

class VillageMissionCommandsTest {
	@Test
	void boardCommandsAnswerForAPlayerWithoutAMission() throws Exception {
		String active = LaunchedMod.run("mission active");
		assertTrue(active.contains("No active village mission."), active);
		String board = LaunchedMod.run("mission leaderboard");
		// With no missions done yet, each of the six villages shows 0 points.
		for (String village : new String[] {"Cloud", "Leaf", "Mist", "Rain", "Sand", "Stone"})
			assertTrue(board.contains(village + " - 0 points"), board);
	}

	@Test
	void theShippedCatalogLoadsWholeAndItsCoordinatesCanBeWalked() throws Exception {
		String validate = LaunchedMod.run("missionadmin content validate");
		assertTrue(validate.contains("Village mission content: 391 loaded"), validate);
		assertTrue(validate.contains("0 validation errors; coordinates catalog="), validate);
		assertTrue(validate.contains("baseline=300, procurement=90"), validate);
		String test = LaunchedMod.run("missiontest start");
		// 301 missions give 602 points, which is two points per mission.
		assertTrue(test.contains("Coordinate test started: 301 missions and 602 points."), test);
	}

	/** A data pack with a malformed mission file beside the shipped ones, reloaded, then reloaded without it. */
	@Test
	void contentReloadReadsTheDataPacksAgainAndValidateReportsTheirErrors() throws Exception {
		// The launched server is started before the data pack is put in place.
		LaunchedMod.launcher();
		// An empty JSON array is not a valid mission, so the count stays at 391 and one error is
		// reported under iceeramen:broken.
		String reloaded = LaunchedMod.withDataPack("data/iceeramen/village_missions/missions/broken.json", "[]",
				() -> LaunchedMod.run("missionadmin content reload") + LaunchedMod.run("missionadmin content validate"));
		assertTrue(reloaded.contains("Reloading!") && reloaded.contains("Resource reload requested"), reloaded);
		assertTrue(reloaded.contains("391 loaded") && reloaded.contains("1 validation errors"), reloaded);
		assertTrue(reloaded.contains("iceeramen:broken: "), reloaded);
		// The first reload ran while the pack was still present; this one runs without it, so the
		// errors drop back to 0.
		LaunchedMod.run("missionadmin content reload");
		String validate = LaunchedMod.run("missionadmin content validate");
		assertTrue(validate.contains("391 loaded") && validate.contains("0 validation errors"), validate);
	}

	@Test
	void theBoardShowsEveryRankSectionWithItsLevelAndStoryRankGate() throws Exception {
		ListNBT sections = VillageMissionEngine.createMenuSnapshot(LaunchedMod.launcher().getPlayer()).func_150295_c("rank_sections", 10);
		// Index 0 is the D rank and index 1 is the C rank, which is gated by level 10 and Genin
		// rank.
		CompoundNBT d = sections.func_150305_b(0), c = sections.func_150305_b(1);
		assertEquals("D", d.func_74779_i("rank"));
		assertFalse(d.func_74767_n("locked"));
		assertEquals(10, c.func_74762_e("requiredLevel"));
		assertEquals("Requires Genin rank and level 10", c.func_74779_i("lockText"));
	}

	@Test
	void aContractOfAnotherVillageIsNotAccepted() throws Exception {
		// Start is refused because leaf_0 belongs to Leaf; nosuch does not exist, so it gets the
		// not-available message.
		String start = LaunchedMod.run("missionadmin mission start @s iceeramen:leaf_0");
		assertTrue(start.contains("This contract belongs to Leaf."), start);
		String unknown = LaunchedMod.run("missionadmin mission start @s iceeramen:nosuch");
		assertTrue(unknown.contains("That village mission is not available."), unknown);
	}

	@Test
	void theShippedLiveEventIsScheduledStartedAndCancelledAndAPatrolIsNoEvent() throws Exception {
		assertTrue(LaunchedMod.run("missionadmin event schedule iceeramen:village_festival 60").contains("Scheduled iceeramen:village_festival."));
		assertTrue(LaunchedMod.run("mission events").contains("Village Festival Patrol | REGISTRATION | registrations 0"));
		// Started with fewer than two registered players, the event is called off.
		LaunchedMod.run("missionadmin event start iceeramen:village_festival");
		assertTrue(LaunchedMod.run("mission events").contains("Village Festival Patrol | CANCELLED | registrations 0"));
		LaunchedMod.run("missionadmin event cancel iceeramen:village_festival");
		assertTrue(LaunchedMod.run("mission events").contains("No live events are scheduled."));
		// leaf_0 is a mission rather than a live event, so it cannot be scheduled.
		assertTrue(LaunchedMod.run("missionadmin event schedule iceeramen:leaf_0 60").contains("Unable to schedule iceeramen:leaf_0."));
	}

	/** The first D-rank contract on the player's board, as the board screen lists it. */
	private static String firstOffer(ServerPlayerEntity player) {
		// Section 0 is the D rank; the first offer's id is what the board's start button sends.
		return VillageMissionEngine.createMenuSnapshot(player).func_150295_c("rank_sections", 10).func_150305_b(0)
				.func_150295_c("offers", 10).func_150305_b(0).func_74779_i("id");
	}

	/** A Leaf member takes a contract from the board, then completes one and abandons the next; the cycle's end clears the board's points. */
	static String boardContracts() throws Exception {
		ServerPlayerEntity player = DedicatedStart.player();
		DedicatedStart.ticks(41);
		DedicatedStart.choose(player, "Leaf");
		String contract = firstOffer(player);
		IceeramenMod.PACKET_HANDLER.receiveFromClient(player, new IceeMenuNetwork.StartMissionC2SPacket(contract));
		// A second start while a contract is active is refused with the finish-or-abandon message.
		ClientLaunch.command("missionadmin mission start @s iceeramen:leaf_1");
		ClientLaunch.command("missionadmin mission track @s " + contract);
		// Completing the contract gives Leaf 8 standing and 4 leaderboard points, as the test
		// checks.
		ClientLaunch.command("missionadmin mission complete @s " + contract);
		ClientLaunch.command("mission village");
		ClientLaunch.command("mission leaderboard");
		IceeramenMod.PACKET_HANDLER.receiveFromClient(player, new IceeMenuNetwork.StartMissionC2SPacket(firstOffer(player)));
		// The command's return value is kept and appended to the result; the test expects 1.
		int abandoned = ClientLaunch.command("mission abandon");
		ClientLaunch.command("mission active");
		ClientLaunch.command("missionadmin cycle end");
		ClientLaunch.command("mission leaderboard");
		// The result is "<contract id> <abandon result>", which the test splits on the space.
		return contract + " " + abandoned;
	}

	@Test
	void aVillageMemberTakesCompletesAndAbandonsContractsOnTheDedicatedStart() throws Exception {
		ClientLaunch start = DedicatedStart.run(VillageMissionCommandsTest.class, "boardContracts", "skiptutorial Player");
		String contract = start.result.split(" ")[0];
		DedicatedStart.assertPrinted(start, "Mission accepted: Leaf D ",
				"Finish or abandon your active village mission first.", "Tracked mission " + contract + " for 1 player(s).",
				"Completed mission " + contract + " for 1 player(s).", "Leaf standing: 8 (Newcomer)", "1. Leaf - 4 points (1 completions)",
				"Mission abandoned: Leaf D ", "No active village mission.");
		assertTrue(start.result.endsWith(" 1"), start.result);
		// Only output after the cycle message is checked, so the earlier 4-point leaderboard
		// cannot satisfy the 0-point check.
		String nextCycle = start.output.substring(start.output.indexOf("Village mission cycle advanced."));
		assertTrue(nextCycle.contains("1. Leaf - 0 points (0 completions)"), nextCycle);
	}

	/** Kiba, of Leaf and of the player's party, joins the party contract the player accepted, by the command its offer runs. */
	static String partyContract() throws Exception {
		ServerPlayerEntity player = DedicatedStart.player();
		ServerPlayerEntity kiba = DedicatedStart.login("Kiba", 0, 64, 0);
		ClientLaunch.command("skiptutorial Kiba");
		DedicatedStart.ticks(41);
		DedicatedStart.choose(player, "Leaf");
		DedicatedStart.choose(kiba, "Leaf");
		ClientLaunch.command("iceparty invite Kiba");
		// Kiba accepts the invite by packet, naming the inviting player by UUID string.
		IceeramenMod.PACKET_HANDLER.receiveFromClient(kiba,
				new IceeMenuNetwork.PartyActionC2SPacket(IceeMenuNetwork.PartyActionC2SPacket.Action.ACCEPT, player.func_110124_au().toString()));
		ClientLaunch.command("missionadmin mission start @s iceeramen:leaf_9");
		// dutyjoin takes the contract's instance id, read here from the player's active mission.
		String contract = VillageMissionSavedData.get((ServerWorld) player.field_70170_p).getActive(player.func_110124_au()).instanceId.toString();
		// Three joins: the first succeeds (1), the repeat finds Kiba already on the contract (0),
		// and the mission id leaf_9 is not an instance id, so that contract is gone (0), which
		// gives "1 0 0".
		return DedicatedStart.command(kiba, "dutyjoin " + contract) + " " + DedicatedStart.command(kiba, "dutyjoin " + contract) + " "
				+ DedicatedStart.command(kiba, "dutyjoin leaf_9");
	}

	@Test
	void aPartyMemberOfTheVillageJoinsItsContractWithDutyjoin() throws Exception {
		ClientLaunch start = DedicatedStart.run(VillageMissionCommandsTest.class, "partyContract", "skiptutorial Player");
		DedicatedStart.assertPrinted(start, "[to Kiba] Player accepted a party contract: Leaf D Party Patrol. [Join]",
				"[to Kiba] You joined Player's party contract: Leaf D Party Patrol.", "[to Player] Kiba joined your contract.",
				"[to Kiba] You're already on this contract.", "[to Kiba] That contract is gone.");
		assertEquals("1 0 0", start.result);
	}

	/** The player, of Leaf, registers for the scheduled festival; Kiba, of no village yet, cannot. */
	static String liveEvent() throws Exception {
		// Kiba never chooses a village, which is why its registration must be refused.
		ServerPlayerEntity kiba = DedicatedStart.login("Kiba", 0, 64, 0);
		DedicatedStart.ticks(41);
		DedicatedStart.choose(DedicatedStart.player(), "Leaf");
		ClientLaunch.command("missionadmin event schedule iceeramen:village_festival 600");
		ClientLaunch.command("mission event register iceeramen:village_festival");
		DedicatedStart.command(kiba, "mission event register iceeramen:village_festival");
		ClientLaunch.command("mission events");
		return "";
	}

	@Test
	void aVillageMemberRegistersForALiveEvent() throws Exception {
		// Only the player's registration counts, so the event lists 1 registration.
		DedicatedStart.assertPrinted(DedicatedStart.run(VillageMissionCommandsTest.class, "liveEvent", "skiptutorial Player"),
				"[to Player] Scheduled iceeramen:village_festival.", "[to Player] Registered for live event: iceeramen:village_festival",
				"[to Kiba] A village assignment is required for live events.",
				"[to Player] Village Festival Patrol | REGISTRATION | registrations 1");
	}
}
