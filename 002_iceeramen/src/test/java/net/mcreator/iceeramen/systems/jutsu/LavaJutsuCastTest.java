package net.mcreator.iceeramen.systems.jutsu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementRegistry;
import net.minecraft.entity.Entity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.math.vector.Vector3d;

class LavaJutsuCastTest {
	private static final String QUICKLIME = "lava_release_quicklime_congealing";

	private TestCaster player;

	@AfterEach
	void casterLeaves() {
		if (player != null)
			player.leave();
	}

	@Test
	void quicklimeFromItsSlotKeySpendsChakraStartsItsCooldownAndTheProjectileFlies() throws Exception {
		player = TestCaster.join();
		double before = JutsuCombatService.getRawChakra(player, "test");
		player.press(2, QUICKLIME, 0);
		double cost = JutsuCombatService.getEffectiveMoveChakraCost(player,
				JutsuRequirementRegistry.get(QUICKLIME).getChakraCost());
		assertEquals(before - cost, JutsuCombatService.getRawChakra(player, "test"), 1.0E-6);
		assertTrue(JutsuCombatService.remainingCooldown(player, QUICKLIME) > 0);
		List<Entity> projectiles = player.live(LavaJutsuEntities.QUICKLIME_PROJECTILE);
		assertEquals(1, projectiles.size());
		Vector3d start = projectiles.get(0).func_213303_ch();
		player.tick(3);
		assertNotEquals(start, projectiles.get(0).func_213303_ch());
	}

	@Test
	void scorchingStreamRockFiresOnPressAndATierOneChannelFiresSixRocksFourTicksApart() throws Exception {
		player = TestCaster.join();
		player.press(3, "lava_release_scorching_stream_rock", 0);
		assertEquals(1, player.live(LavaJutsuEntities.SCORCHING_STREAM_ROCK).size());

		LavaJutsuEntities.ScorchingStreamRockChannelEntity channel = new LavaJutsuEntities.ScorchingStreamRockChannelEntity(
				LavaJutsuEntities.SCORCHING_STREAM_ROCK_CHANNEL, player.field_70170_p);
		channel.configure(player, 3, "lava_release_scorching_stream_rock", 1);
		player.field_70170_p.func_217376_c(channel);
		assertTrue(channel.fireInitialRock());
		player.tick(20);
		assertEquals(6, channel.func_189511_e(new CompoundNBT()).func_74762_e("RocksFired"));
		assertFalse(channel.func_70089_S());
	}

	@Test
	void onlyTheRadiiAServerSendsPassTheImpactCheck() {
		assertTrue(LavaJutsuEntities.isScorchingStreamRockImpactRadius(12.0F, LavaJutsuEntities.IMPACT_TYPE_EXPLOSION));
		assertTrue(LavaJutsuEntities.isScorchingStreamRockImpactRadius(18.0F, LavaJutsuEntities.IMPACT_TYPE_GROUND_ERUPTION));
		assertFalse(LavaJutsuEntities.isScorchingStreamRockImpactRadius(18.0F, LavaJutsuEntities.IMPACT_TYPE_EXPLOSION));
		assertFalse(LavaJutsuEntities.isScorchingStreamRockImpactRadius(12.0F, LavaJutsuEntities.IMPACT_TYPE_GROUND_ERUPTION));
		assertFalse(LavaJutsuEntities.isScorchingStreamRockImpactRadius(5.0F, 2));
	}
}
