package net.mcreator.iceeramen.systems.exams;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.LaunchedMod;
import net.mcreator.iceeramen.systems.facilities.StandInTerrain;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.potion.EffectInstance;
import net.minecraft.potion.Effects;
import net.minecraft.util.Hand;
import net.minecraft.world.server.ServerWorld;

class LoreChuninEventSavedDataTest {
	/** Opens the item's sheet (a right click) and sends the answers from it, as the client's sheet does. */
	private static void answer(ServerPlayerEntity player, Item item, LoreChuninExamNetwork.Action action, int... answers) {
		player.func_184611_a(Hand.MAIN_HAND, new ItemStack(item));
		item.func_77659_a(player.field_70170_p, player, Hand.MAIN_HAND);
		List<LoreChuninExamNetwork.SnapshotS2CPacket> sheets = StandInTerrain.sent(player, LoreChuninExamNetwork.SnapshotS2CPacket.class);
		UUID session = sheets.get(sheets.size() - 1).getPayload().func_186857_a("SessionId");
		IceeramenMod.PACKET_HANDLER.receiveFromClient(player, new LoreChuninExamNetwork.ActionC2SPacket(session, 1, action, answers));
	}

	@Test
	void anExamRunsFromItsSavedKeyToTheHostedEventOfItsPassers() throws Exception {
		String refused = LaunchedMod.run("loreexam start");
		assertTrue(refused.contains("No complete Exam Key has been saved."), refused);
		ServerPlayerEntity operator = LaunchedMod.launcher().getPlayer();
		int[] key = {0, 1, 2, 0, 1, 2, 0, 1, 2, 0};
		answer(operator, LoreChuninExamContent.EXAM_KEY, LoreChuninExamNetwork.Action.SAVE_KEY, key);
		assertTrue(LaunchedMod.run("loreexam start").contains("Started lore Chunin exam"));
		ServerWorld world = (ServerWorld) operator.field_70170_p;
		ServerPlayerEntity passer = StandInTerrain.secondPlayer(world, "Examinee1", 0, 64, 0);
		ServerPlayerEntity failer = StandInTerrain.secondPlayer(world, "Examinee2", 0, 64, 0);
		try {
			answer(passer, LoreChuninExamContent.LORE_CHUNIN_EXAM_SCROLL, LoreChuninExamNetwork.Action.SUBMIT, key);
			answer(failer, LoreChuninExamContent.LORE_CHUNIN_EXAM_SCROLL, LoreChuninExamNetwork.Action.SUBMIT, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1);
			assertTrue(passer.func_184614_ca().func_190926_b(), "the turned-in scroll is taken");
			String ended = LaunchedMod.run("loreexam end");
			assertTrue(ended.contains("2 submission(s), 1 passer(s)."), ended);
			String status = LaunchedMod.run("loreexam status");
			assertTrue(status.contains("Chunin event") && status.contains("TEAM_SELECTION"), status);
		} finally {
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
			fighter.addPotionEffect(new EffectInstance(Effects.field_76421_d, 400, 1));
			fighter.func_184811_cZ().func_185145_a(LoreChuninExamContent.EXAM_KEY, 200);
			CompoundNBT paused = LoreChuninExamCombatReset.capturePause(fighter);
			// While away the slowness and the cooldown ran out and blindness came.
			fighter.func_195061_cb();
			fighter.func_184811_cZ().func_185145_a(LoreChuninExamContent.EXAM_KEY, 0);
			fighter.addPotionEffect(new EffectInstance(Effects.field_76440_q, 100, 0));
			LoreChuninExamCombatReset.restorePause(fighter, paused);
			assertEquals(1, fighter.func_70660_b(Effects.field_76421_d).func_76458_c());
			assertNull(fighter.func_70660_b(Effects.field_76440_q));
			assertTrue(fighter.func_184811_cZ().func_185141_a(LoreChuninExamContent.EXAM_KEY));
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
		LoreChuninEventSavedData.Match back = LoreChuninEventSavedData.Match.read(match.write());
		assertEquals(a, back.a);
		assertEquals(b, back.b);
		match.winner = UUID.randomUUID();
		assertThrows(IllegalArgumentException.class, () -> LoreChuninEventSavedData.Match.read(match.write()));
	}
}
