/*
 * Exercises the two lava release casts. Quicklime from slot 2 must cost its registry cost after
 * getEffectiveMoveChakraCost, start a cooldown and fly. Scorching stream rock from slot 3 fires
 * one rock per press, and a tier 1 channel fires six rocks and then ends. A tier III rock, stored
 * as the Jutsu Forge stores it, must give the direct-hit fatigue amplifier to a boss NPC and a
 * second player, but not to a bandit it kills. The last test checks which radius belongs to which
 * impact type.
 */
package net.mcreator.iceeramen.systems.jutsu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.facilities.StandInTerrain;
import net.mcreator.iceeramen.systems.jutsuforge.KekkeiJutsuUpgradeData;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementRegistry;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.potion.EffectInstance;
import net.minecraft.potion.Effects;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;

class LavaJutsuCastTest {
	private static final String QUICKLIME = "lava_release_quicklime_congealing";
	private static final String ROCK = "lava_release_scorching_stream_rock";

	private TestCaster player;

	@AfterEach
	void casterLeaves() {
		// The radius test never joins a caster, so player is null for it and leave must be
		// skipped.
		if (player != null)
			player.leave();
	}

	@Test
	void quicklimeFromItsSlotKeySpendsChakraStartsItsCooldownAndTheProjectileFlies() throws Exception {
		player = TestCaster.join();
		double before = JutsuCombatService.getRawChakra(player, "test");
		player.press(2, QUICKLIME, 0);
		// The cost comes from the registry entry for QUICKLIME, then goes through the same
		// effective-cost call, so the expected drop matches the exact figure.
		double cost = JutsuCombatService.getEffectiveMoveChakraCost(player,
				JutsuRequirementRegistry.get(QUICKLIME).getChakraCost());
		assertEquals(before - cost, JutsuCombatService.getRawChakra(player, "test"), 1.0E-6);
		assertTrue(JutsuCombatService.remainingCooldown(player, QUICKLIME) > 0);
		List<Entity> projectiles = player.live(LavaJutsuEntities.QUICKLIME_PROJECTILE);
		assertEquals(1, projectiles.size());
		Vector3d start = projectiles.get(0).func_213303_ch();
		// Three ticks are enough for the projectile's position to change from its spawn point.
		player.tick(3);
		assertNotEquals(start, projectiles.get(0).func_213303_ch());
	}

	@Test
	void scorchingStreamRockFiresOnPressAndATierOneChannelFiresSixRocksFourTicksApart() throws Exception {
		player = TestCaster.join();
		player.press(3, "lava_release_scorching_stream_rock", 0);
		assertEquals(1, player.live(LavaJutsuEntities.SCORCHING_STREAM_ROCK).size());

		// The channel is built and configured directly instead of through a press, so its own
		// firing can be counted on its own.
		LavaJutsuEntities.ScorchingStreamRockChannelEntity channel = new LavaJutsuEntities.ScorchingStreamRockChannelEntity(
				LavaJutsuEntities.SCORCHING_STREAM_ROCK_CHANNEL, player.field_70170_p);
		channel.configure(player, 3, "lava_release_scorching_stream_rock", 1);
		player.field_70170_p.func_217376_c(channel);
		assertTrue(channel.fireInitialRock());
		player.tick(20);
		// With six rocks four ticks apart, the first comes from fireInitialRock and five more
		// follow within the 20 ticks. RocksFired, read from the channel's written NBT, is then 6
		// and the channel is no longer alive.
		assertEquals(6, channel.func_189511_e(new CompoundNBT()).func_74762_e("RocksFired"));
		assertFalse(channel.func_70089_S());
	}

	/** Fires the rock (waiting out its cooldown first) and lets the 10-tick stun of a direct hit run out; the target's Mining Fatigue then. */
	private EffectInstance fatigueAfterRockHits(LivingEntity target) {
		// The wait moves in 20-tick steps, so the press may come up to 19 ticks after the cooldown
		// ends. That is harmless, because only the effect after the hit is read.
		while (JutsuCombatService.remainingCooldown(player, ROCK) > 0)
			player.tick(20);
		player.press(3, ROCK, 0);
		// Twelve ticks cover the 10-tick stun plus 2 more, with each target 6 blocks ahead.
		player.tick(12);
		return target.func_70660_b(Effects.field_76419_f);
	}

	@Test
	void aTierThreeScorchingStreamRockTiresTheMobForItsTicksAndTheSecondPlayerItHitsButNotAMobItKills() throws Exception {
		player = TestCaster.join();
		player.floor(true);
		// Tier III, as the Jutsu Forge stores it.
		CompoundNBT tiers = new CompoundNBT();
		tiers.func_74768_a(ROCK, 3);
		CompoundNBT upgrades = new CompoundNBT();
		upgrades.func_74768_a(KekkeiJutsuUpgradeData.SCHEMA_VERSION_KEY, KekkeiJutsuUpgradeData.SCHEMA_VERSION);
		upgrades.func_218657_a(KekkeiJutsuUpgradeData.TIERS_KEY, tiers);
		ShinobiBuildSystem.getData(player).func_218657_a(KekkeiJutsuUpgradeData.DATA_KEY, upgrades);

		// story_orochimaru serves as a target that lives through the tier III hit and keeps its
		// fatigue, unlike the bandit below.
		ShinobiNpcEntity.CustomEntity boss = player.npcAhead("story_orochimaru", 6.0D);
		EffectInstance fatigue = fatigueAfterRockHits(boss);
		// The amplifier itself is checked, not only whether the effect is present.
		assertEquals(LavaJutsuEntities.SCORCHING_STREAM_ROCK_DIRECT_FATIGUE_AMPLIFIER, fatigue.func_76458_c());
		// Pressed again while it cools down, it fires nothing.
		player.press(3, ROCK, 0);
		assertEquals(List.of(), player.live(LavaJutsuEntities.SCORCHING_STREAM_ROCK));
		// The rest of its 80 ticks runs out, and the fatigue with it.
		player.tick(fatigue.func_76459_b());
		assertNull(boss.func_70660_b(Effects.field_76419_f));
		boss.func_70106_y();

		// The second player stands 6 blocks along the third axis from the caster. The finally
		// block logs it out even if the assertion fails.
		ServerPlayerEntity other = StandInTerrain.secondPlayer((ServerWorld) player.field_70170_p, "RockTarget",
				player.func_226277_ct_(), player.func_226278_cu_(), player.func_226281_cx_() + 6.0D);
		try {
			assertEquals(LavaJutsuEntities.SCORCHING_STREAM_ROCK_DIRECT_FATIGUE_AMPLIFIER, fatigueAfterRockHits(other).func_76458_c());
		} finally {
			StandInTerrain.logout(other);
		}

		// The 35 of a tier III direct hit kills a bandit, which then gets no debuff.
		ShinobiNpcEntity.CustomEntity bandit = player.npcAhead("bandit", 6.0D);
		assertNull(fatigueAfterRockHits(bandit));
		assertFalse(bandit.func_70089_S());
	}

	@Test
	void onlyTheRadiiAServerSendsPassTheImpactCheck() {
		// Radius 12 belongs to the explosion type and 18 to ground eruption. Swapping them fails,
		// and radius 5 with type 2 fails too.
		assertTrue(LavaJutsuEntities.isScorchingStreamRockImpactRadius(12.0F, LavaJutsuEntities.IMPACT_TYPE_EXPLOSION));
		assertTrue(LavaJutsuEntities.isScorchingStreamRockImpactRadius(18.0F, LavaJutsuEntities.IMPACT_TYPE_GROUND_ERUPTION));
		assertFalse(LavaJutsuEntities.isScorchingStreamRockImpactRadius(18.0F, LavaJutsuEntities.IMPACT_TYPE_EXPLOSION));
		assertFalse(LavaJutsuEntities.isScorchingStreamRockImpactRadius(12.0F, LavaJutsuEntities.IMPACT_TYPE_GROUND_ERUPTION));
		assertFalse(LavaJutsuEntities.isScorchingStreamRockImpactRadius(5.0F, 2));
	}
}
