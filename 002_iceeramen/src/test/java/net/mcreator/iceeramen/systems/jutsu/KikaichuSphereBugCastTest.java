/*
 * Tests the kikaichu bug in three places. An NPC spawned 10 blocks from the launcher's player
 * fires exactly one bug at that player and refuses to fire at itself. applyEntityImpact drains 25
 * raw chakra only when its flag says the hit landed. A dissolving kikaichu swarm written to NBT
 * and read into a fresh entity must still finish within KIKAICHU_SWARM_DISSOLVE_TICKS plus 2
 * ticks. The bugs helper counts across the whole world, so the first test compares against a count
 * taken before firing rather than assuming zero.
 */
package net.mcreator.iceeramen.systems.jutsu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.LaunchedMod;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.missions.NpcProjectileJutsuLaunchers;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.minecraft.entity.Entity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.world.server.ServerWorld;

class KikaichuSphereBugCastTest {
	/**
	 * The helper filters every entity the world yields by type. Entities of other types, and bugs
	 * that fail func_70089_S, are not counted.
	 */
	private static int bugs(ServerWorld world) {
		int count = 0;
		for (Entity entity : world.func_241136_z_())
			if (entity.func_200600_R() == KikaichuSphereProjectiles.KIKAICHU_SPHERE_BUG && entity.func_70089_S())
				count++;
		return count;
	}

	@Test
	void anNpcFiresOneBugAtItsTargetAndCannotTargetItself() throws Exception {
		ServerPlayerEntity player = LaunchedMod.launcher().getPlayer();
		ServerWorld world = player.func_71121_q();
		ShinobiNpcEntity.CustomEntity npc = new ShinobiNpcEntity.CustomEntity(ShinobiNpcEntity.entity, world);
		npc.func_70107_b(player.func_226277_ct_() + 10.0D, player.func_226278_cu_(), player.func_226281_cx_());
		world.func_217376_c(npc);
		int before = bugs(world);

		assertTrue(NpcProjectileJutsuLaunchers.kikaichuSphereBug(npc, player));
		assertEquals(before + 1, bugs(world));
		// Checking the count again at before + 1 shows that the refused self-target call spawned
		// nothing, not only that it returned false.
		assertFalse(NpcProjectileJutsuLaunchers.kikaichuSphereBug(npc, npc));
		assertEquals(before + 1, bugs(world));
		npc.func_70106_y();
	}

	@Test
	void onlyABugWhoseHitLandedEatsThePlayersChakra() throws Exception {
		ServerPlayerEntity player = LaunchedMod.launcher().getPlayer();
		// The refill gives a known starting value, so the exact drop of 25 can be read off.
		JutsuCombatService.refillPlayerRawChakra(player, "test");
		double full = JutsuCombatService.getRawChakra(player, "test");
		KikaichuSphereBugCastHelper.applyEntityImpact(player, false);
		assertEquals(full, JutsuCombatService.getRawChakra(player, "test"), 1.0E-6);
		KikaichuSphereBugCastHelper.applyEntityImpact(player, true);
		assertEquals(full - 25.0D, JutsuCombatService.getRawChakra(player, "test"), 1.0E-6);
	}

	@Test
	void aSwarmSavedWhileDissolvingEndsItsDissolveOnceLoadedAgain() throws Exception {
		TestCaster caster = TestCaster.join();
		try {
			// After 2 ticks, the swarm pressed from slot 1 with 40 must already report
			// isDissolving; that state is what gets saved.
			caster.press(1, AburameJutsuCastHelper.KIKAICHU_SWARM_REQUIREMENT_ID, 40);
			caster.tick(2);
			AburameJutsuEntities.KikaichuSwarmEntity swarm =
					(AburameJutsuEntities.KikaichuSwarmEntity) caster.live(AburameJutsuEntities.KIKAICHU_SWARM).get(0);
			assertTrue(swarm.isDissolving());
			// The tag is written before the original is discarded. One tick passes before the copy
			// is added.
			CompoundNBT saved = swarm.func_189511_e(new CompoundNBT());
			swarm.func_70106_y();
			caster.tick(1);

			// Loaded again (after a restart or a chunk reload) its age starts over.
			AburameJutsuEntities.KikaichuSwarmEntity loaded =
					new AburameJutsuEntities.KikaichuSwarmEntity(AburameJutsuEntities.KIKAICHU_SWARM, caster.func_71121_q());
			loaded.func_70020_e(saved);
			caster.func_71121_q().func_217376_c(loaded);
			// This wait can only pass if the loaded copy keeps its dissolving state and finishes
			// the dissolve from its restarted age.
			caster.tick(AburameJutsuEntities.KIKAICHU_SWARM_DISSOLVE_TICKS + 2);
			assertFalse(loaded.func_70089_S());
		} finally {
			caster.leave();
		}
	}
}
