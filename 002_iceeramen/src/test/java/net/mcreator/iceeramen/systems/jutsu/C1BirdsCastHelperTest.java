package net.mcreator.iceeramen.systems.jutsu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.missions.NpcJutsuRegistry;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.minecraft.entity.Entity;
import net.minecraft.world.server.ServerWorld;

/** Deidara's loadout casts the clay birds at the player through the NPC jutsu registry. */
class C1BirdsCastHelperTest {
	private TestCaster player;

	@AfterEach
	void casterLeaves() {
		player.leave();
	}

	@Test
	void deidaraThrowsClayBirdsAtThePlayerAndNeverAtHimself() throws Exception {
		player = TestCaster.join();
		ServerWorld world = player.func_71121_q();
		ShinobiNpcEntity.CustomEntity deidara = ShinobiNpcEntity.createForTemplate(world, "deidara_boss");
		deidara.func_70012_b(player.func_226277_ct_() + 12, player.func_226278_cu_(), player.func_226281_cx_(), 90, 0);
		assertTrue(world.func_217376_c(deidara));
		double chakra = JutsuCombatService.getRawChakra(player, "test");

		assertTrue(NpcJutsuRegistry.get("clay_release_c1_birds").cast(world, deidara, player));
		assertEquals(1, player.live(C1BirdsProjectiles.C1_BIRDS).size());
		assertEquals(chakra, JutsuCombatService.getRawChakra(player, "test"), 1.0E-6);
		assertFalse(C1BirdsCastHelper.castNpc(deidara, deidara));
		assertEquals(1, player.live(C1BirdsProjectiles.C1_BIRDS).size());
		deidara.func_70106_y();
		player.live(C1BirdsProjectiles.C1_BIRDS).forEach(Entity::func_70106_y);
	}
}
