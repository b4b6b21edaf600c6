/*
 * Tests the lore Chunin written exam and the hosted event that follows it on one launched server.
 * Both are driven with operator commands and with the same action packets the client screens send.
 * The helpers open an item's sheet and answer against its session id, act on the event's newest
 * snapshot by id and revision, walk players one point per tick, and tick until the event status
 * shows a given text. Tests that add players log them out in finally blocks, and the exam tests
 * also cancel the exam there.
 */
package net.mcreator.iceeramen.systems.exams;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.LaunchedMod;
import net.mcreator.iceeramen.systems.economy.BossDropEconomyService;
import net.mcreator.iceeramen.systems.facilities.StandInTerrain;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.minecraft.block.Blocks;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.potion.EffectInstance;
import net.minecraft.potion.Effects;
import net.minecraft.util.ActionResultType;
import net.minecraft.util.DamageSource;
import net.minecraft.util.Hand;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;

// By name: the written exam's test, whose first start finds no Exam Key saved, runs before the hosted event's walk saves one.
@TestMethodOrder(MethodOrderer.MethodName.class)
class LoreChuninEventSavedDataTest {
	/**
	 * This is the answer list saved as the Exam Key and submitted by passers: ten answers, each 0,
	 * 1 or 2.
	 */
	private static final int[] KEY = {0, 1, 2, 0, 1, 2, 0, 1, 2, 0};
	/** Floors (x, top y, z, radius): staging, the tower's entrance, the tournament lobby and the two duel spots. */
	private static final int[][] FLOORS = {{925, 48, 4515, 14}, {925, 50, 4207, 8}, {-4968, 108, 5864, 13},
			{-5001, 87, 5812, 8}, {-4935, 87, 5812, 8}};

	/** Opens the item's sheet (a right click) and sends the answers from it, as the client's sheet does. */
	private static void answer(ServerPlayerEntity player, Item item, LoreChuninExamNetwork.Action action, int... answers) {
		// The item goes into the main hand first so that the right click has a stack to act on.
		player.func_184611_a(Hand.MAIN_HAND, new ItemStack(item));
		item.func_77659_a(player.field_70170_p, player, Hand.MAIN_HAND);
		// Only the last sheet snapshot sent to the player is read, so sheets opened by earlier
		// clicks are ignored.
		List<LoreChuninExamNetwork.SnapshotS2CPacket> sheets = StandInTerrain.sent(player, LoreChuninExamNetwork.SnapshotS2CPacket.class);
		UUID session = sheets.get(sheets.size() - 1).getPayload().func_186857_a("SessionId");
		IceeramenMod.PACKET_HANDLER.receiveFromClient(player, new LoreChuninExamNetwork.ActionC2SPacket(session, 1, action, answers));
	}

	@Test
	void anExamRunsFromItsSavedKeyToTheHostedEventOfItsPassers() throws Exception {
		// No key has been saved yet in this run, so the start must be refused.
		String refused = LaunchedMod.run("loreexam start");
		assertTrue(refused.contains("No complete Exam Key has been saved."), refused);
		ServerPlayerEntity operator = LaunchedMod.launcher().getPlayer();
		// Saving KEY through the Exam Key sheet is what lets the second start succeed.
		answer(operator, LoreChuninExamContent.EXAM_KEY, LoreChuninExamNetwork.Action.SAVE_KEY, KEY);
		assertTrue(LaunchedMod.run("loreexam start").contains("Started lore Chunin exam"));
		ServerWorld world = (ServerWorld) operator.field_70170_p;
		ServerPlayerEntity passer = StandInTerrain.secondPlayer(world, "Examinee1", 0, 64, 0);
		ServerPlayerEntity failer = StandInTerrain.secondPlayer(world, "Examinee2", 0, 64, 0);
		try {
			answer(passer, LoreChuninExamContent.LORE_CHUNIN_EXAM_SCROLL, LoreChuninExamNetwork.Action.SUBMIT, KEY);
			// All ones agree with KEY in only three of its ten places, at indices 1, 4 and 7, and
			// the end result counts this examinee as a failure.
			answer(failer, LoreChuninExamContent.LORE_CHUNIN_EXAM_SCROLL, LoreChuninExamNetwork.Action.SUBMIT, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1);
			assertTrue(passer.func_184614_ca().func_190926_b(), "the turned-in scroll is taken");
			// Ending the exam scores both submissions. With one passer, the status must then show
			// the Chunin event waiting at TEAM_SELECTION.
			String ended = LaunchedMod.run("loreexam end");
			assertTrue(ended.contains("2 submission(s), 1 passer(s)."), ended);
			String status = LaunchedMod.run("loreexam status");
			assertTrue(status.contains("Chunin event") && status.contains("TEAM_SELECTION"), status);
		} finally {
			// The cancel runs even when an assertion fails, so no exam or event is left running
			// for the tests that follow.
			LaunchedMod.run("loreexam cancel");
			StandInTerrain.logout(passer);
			StandInTerrain.logout(failer);
		}
	}

	@Test
	void aPausedFightResumesWithTheEffectsAndItemCooldownsEachFighterHadAndOnlyForThatFighter() throws Exception {
		ServerWorld world = (ServerWorld) LaunchedMod.launcher().getPlayer().field_70170_p;
		ServerPlayerEntity fighter = StandInTerrain.secondPlayer(world, "Fighter1", 0, 64, 0);
		ServerPlayerEntity other = StandInTerrain.secondPlayer(world, "Fighter2", 0, 64, 0);
		try {
			// The first effect at amplifier 1 for 400 ticks and a 200-tick cooldown on the Exam
			// Key are what the pause must capture.
			fighter.addPotionEffect(new EffectInstance(Effects.field_76421_d, 400, 1));
			fighter.func_184811_cZ().func_185145_a(LoreChuninExamContent.EXAM_KEY, 200);
			CompoundNBT paused = LoreChuninExamCombatReset.capturePause(fighter);
			// While away the slowness and the cooldown ran out and blindness came.
			fighter.func_195061_cb();
			fighter.func_184811_cZ().func_185145_a(LoreChuninExamContent.EXAM_KEY, 0);
			fighter.addPotionEffect(new EffectInstance(Effects.field_76440_q, 100, 0));
			// The restore must bring back the captured effect at amplifier 1, remove the effect
			// added since, and put the cooldown back.
			LoreChuninExamCombatReset.restorePause(fighter, paused);
			assertEquals(1, fighter.func_70660_b(Effects.field_76421_d).func_76458_c());
			assertNull(fighter.func_70660_b(Effects.field_76440_q));
			assertTrue(fighter.func_184811_cZ().func_185141_a(LoreChuninExamContent.EXAM_KEY));
			// The capture belongs to fighter, so restoring it onto the other player must throw
			// IllegalArgumentException.
			assertThrows(IllegalArgumentException.class, () -> LoreChuninExamCombatReset.restorePause(other, paused));
		} finally {
			StandInTerrain.logout(fighter);
			StandInTerrain.logout(other);
		}
	}

	@Test
	void aMatchKeepsItsSidesAndRefusesAWinnerFromOutside() {
		UUID a = UUID.randomUUID(), b = UUID.randomUUID();
		LoreChuninEventSavedData.Match match = new LoreChuninEventSavedData.Match(UUID.randomUUID(), 2, a, b);
		// Writing the match and reading it back must keep a and b on their own sides, not swapped.
		LoreChuninEventSavedData.Match back = LoreChuninEventSavedData.Match.read(match.write());
		assertEquals(a, back.a);
		assertEquals(b, back.b);
		// A winner who is neither a nor b makes the read throw, so a saved match cannot name an
		// outsider as its winner.
		match.winner = UUID.randomUUID();
		assertThrows(IllegalArgumentException.class, () -> LoreChuninEventSavedData.Match.read(match.write()));
	}

	/** The floors of the event's sites and six grass clearings in the Forest of Death, 100 blocks around the tower. */
	private static void sites(ServerWorld world, boolean laid) {
		// With laid true, the site floors use one block and the clearings another; with laid
		// false, every area is rewritten with a single block. The cleanup makes that second call.
		for (int[] f : FLOORS)
			StandInTerrain.floor(world, laid ? Blocks.field_150348_b : Blocks.field_150350_a, f[0], f[1], f[2], f[3]);
		for (int i = 0; i < 6; i++)
			StandInTerrain.floor(world, laid ? Blocks.field_196658_i : Blocks.field_150350_a,
					(int) (925 + 100 * Math.cos(i * Math.PI / 3)), 60, (int) (4247 + 100 * Math.sin(i * Math.PI / 3)), 12);
	}

	/** Logs the player in or out as the server does (Forge's login or logout posted). */
	private static ServerPlayerEntity login(ServerWorld world, String name) {
		// The player is created first and the Forge login event is posted afterwards, so the login
		// handlers see a player that already exists.
		ServerPlayerEntity player = StandInTerrain.secondPlayer(world, name, 0, 64, 0);
		MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
		return player;
	}

	private static void logout(ServerPlayerEntity player) {
		// The logout event is posted before StandInTerrain.logout takes the player away.
		MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
		StandInTerrain.logout(player);
	}

	/** Sends the action against the event's last snapshot, as the client's event screen does. */
	private static void act(ServerPlayerEntity player, LoreChuninEventNetwork.Action action, int team) {
		List<LoreChuninEventNetwork.SnapshotS2CPacket> shown = StandInTerrain.sent(player, LoreChuninEventNetwork.SnapshotS2CPacket.class);
		// The event id and revision come from the newest event snapshot sent to this player, so
		// the action matches what the screen last showed.
		CompoundNBT last = shown.get(shown.size() - 1).getPayload();
		IceeramenMod.PACKET_HANDLER.receiveFromClient(player,
				new LoreChuninEventNetwork.ActionC2SPacket(last.func_186857_a("EventId"), last.func_74762_e("Revision"), action, team));
	}

	/** Moves the player a point a tick, as its client's moves do. */
	private static void walk(ServerPlayerEntity player, double... xyz) throws Exception {
		// xyz holds whole x, y, z triples; each triple sets one position, followed by one tick.
		for (int i = 0; i < xyz.length; i += 3) {
			player.func_70107_b(xyz[i], xyz[i + 1], xyz[i + 2]);
			StandInTerrain.tick(1);
		}
	}

	/** Walks up to a scroll lying in the forest and right-clicks it. */
	private static ActionResultType pickUp(ServerPlayerEntity player, boolean heaven) throws Exception {
		// Takes the first living scroll of the wanted kind inside x 700 to 1150, z 4000 to 4500,
		// and moves the player one block further along x from it before the right click.
		LoreChuninScrollEntity scroll = player.field_70170_p.func_225316_b(LoreChuninScrollEntity.class,
				new AxisAlignedBB(700, 0, 4000, 1150, 256, 4500), s -> s.func_70089_S() && s.isHeaven() == heaven).get(0);
		walk(player, scroll.func_226277_ct_() + 1, scroll.func_226278_cu_(), scroll.func_226281_cx_());
		return scroll.func_184230_a(player, Hand.MAIN_HAND);
	}

	/** Lets the server tick until the event's status holds the text. */
	private static String until(String text) throws Exception {
		// The status is polled once per tick for up to 30000 ticks. The fail call throws with the
		// last status, and its generic return satisfies the String result.
		for (int tick = 0; tick < 30000; tick++) {
			String status = LoreChuninEventService.status(LaunchedMod.launcher().getServer());
			if (status.contains(text))
				return status;
			StandInTerrain.tick(1);
		}
		return fail(LoreChuninEventService.status(LaunchedMod.launcher().getServer()));
	}

	@Test
	void theHostedEventTakesItsPassersThroughTheForestAndTournamentToItsResults() throws Exception {
		ServerPlayerEntity operator = LaunchedMod.launcher().getPlayer();
		ServerWorld world = (ServerWorld) operator.field_70170_p;
		answer(operator, LoreChuninExamContent.EXAM_KEY, LoreChuninExamNetwork.Action.SAVE_KEY, KEY);
		LaunchedMod.run("loreexam start");
		sites(world, true);
		List<ServerPlayerEntity> genin = new ArrayList<>();
		try {
			// Each of four players logs in through the Forge event and submits KEY, so all four
			// pass.
			for (int i = 1; i <= 4; i++) {
				genin.add(login(world, "Hopeful" + i));
				answer(genin.get(i - 1), LoreChuninExamContent.LORE_CHUNIN_EXAM_SCROLL, LoreChuninExamNetwork.Action.SUBMIT, KEY);
			}
			assertTrue(LaunchedMod.run("loreexam end").contains("4 submission(s), 4 passer(s)."));
			// Admitted: each is taken to staging and the player file, read back, holds that spot.
			for (ServerPlayerEntity p : genin)
				assertTrue(p.func_213303_ch().func_72436_e(LoreChuninEventService.STAGING) < 400, p.func_213303_ch().toString());
			// i / 2 puts players 0 and 1 on team 0 and players 2 and 3 on team 1, which gives the
			// "2 teams" the countdown must report.
			for (int i = 0; i < 4; i++)
				act(genin.get(i), LoreChuninEventNetwork.Action.CONFIRM_TEAM, i / 2);
			assertTrue(until(": DEPLOY_COUNTDOWN").contains("2 teams"));
			// The forest phase must start without reporting a save failure, and every player must
			// then stand inside the forest.
			String forest = until(": FOD_ACTIVE");
			assertFalse(forest.contains("could not be saved"), forest);
			for (ServerPlayerEntity p : genin)
				assertTrue(LoreChuninEventGeometry.insideForest(p.func_226277_ct_(), p.func_226281_cx_()));

			// The first team takes both scrolls and walks in through the tower's entrance.
			assertEquals(ActionResultType.SUCCESS, pickUp(genin.get(0), true));
			assertEquals(ActionResultType.SUCCESS, pickUp(genin.get(1), false));
			for (ServerPlayerEntity p : genin.subList(0, 2))
				walk(p, 925.5, 50, 4205, 925.5, 50, 4208);
			// The second holds one scroll: walking in, it is sent back to where it stood.
			assertEquals(ActionResultType.SUCCESS, pickUp(genin.get(2), true));
			walk(genin.get(2), 925.5, 50, 4205, 925.5, 50, 4208);
			// Holding only one scroll, player 2 must end up back on the near side of the
			// entrance's z, not at 4208.
			assertTrue(genin.get(2).func_226281_cx_() < LoreChuninEventGeometry.ENTRANCE_Z, genin.get(2).func_213303_ch().toString());

			// Only team 0 passed. After 20 more ticks, team 1's players must be back within 20
			// blocks of staging.
			assertTrue(until(": TOWER_GRACE").contains("1 team(s) passed."));
			StandInTerrain.tick(20);
			for (ServerPlayerEntity p : genin.subList(2, 4))
				assertTrue(p.func_213303_ch().func_72436_e(LoreChuninEventService.STAGING) < 400, "out, back at staging");

			until("READY (attempt 1)");
			// Both team 0 players send the ready action, with -1 as its team argument.
			act(genin.get(0), LoreChuninEventNetwork.Action.READY, -1);
			act(genin.get(1), LoreChuninEventNetwork.Action.READY, -1);
			until("ACTIVE (attempt 1)");
			// A fighter hit to 12 health logs out: the fight pauses; back in, it resumes where and as that fighter was.
			ServerPlayerEntity fighter = genin.get(0);
			// Health is set to 12 and the position is noted so that the resume can be checked
			// against both.
			fighter.func_70606_j(12F);
			Vector3d spot = fighter.func_213303_ch();
			logout(fighter);
			assertTrue(until("SUSPENDED").contains("Fight paused for reconnect grace."));
			// Logging in under the same name gives a new player entity, so it replaces player 0 in
			// the list and in fighter.
			genin.set(0, fighter = login(world, "Hopeful1"));
			assertTrue(until("ACTIVE (attempt 1)").contains("Fight resumed."));
			// A squared distance under 1 means the fighter is back within one block of where it
			// logged out.
			assertTrue(fighter.func_213303_ch().func_72436_e(spot) < 1, fighter.func_213303_ch().toString());
			assertEquals(12F, fighter.func_110143_aJ(), 0.001F);

			long[] ryo = {BossDropEconomyService.getRyo(fighter), BossDropEconomyService.getRyo(genin.get(1))};
			// A death of player 1 credited to player 0 ends the final. Balances taken just before
			// must then rise by 30000 for the winner and 10000 for the loser.
			MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(genin.get(1), DamageSource.func_76365_a(fighter)));
			assertTrue(until(": COMPLETE").contains("Hopeful1 wins the Chunin tournament!"));
			// Rank and Ryo are read only after 20 more ticks.
			StandInTerrain.tick(20);
			assertEquals(ShinobiBuildSystem.LoreRank.CHUNIN, ShinobiBuildSystem.getLoreRank(fighter));
			assertEquals(ryo[0] + 30000, BossDropEconomyService.getRyo(fighter));
			assertEquals(ryo[1] + 10000, BossDropEconomyService.getRyo(genin.get(1)));
		} finally {
			// The cleanup runs even on failure: cancel the event, tick, log out all four players
			// through the Forge event, then rewrite the site floors.
			LaunchedMod.run("loreexam cancel");
			StandInTerrain.tick(20);
			genin.forEach(LoreChuninEventSavedDataTest::logout);
			sites(world, false);
		}
	}
}
