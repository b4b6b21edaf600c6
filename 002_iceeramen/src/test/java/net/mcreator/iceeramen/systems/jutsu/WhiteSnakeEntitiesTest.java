/*
 * Tests the white snake jutsu in two ways. The first is an admin command that spawns, counts and
 * disperses a debug scene of snakes in the launched player's server world. The second is the NPC
 * cast path, which sends one pack per caster at a target within reach. The command test reads the
 * command's reply text and then looks up the scene through WhiteSnakeEntities. That is why the
 * spawn has to run before the scene lookup and before the end command.
 */
package net.mcreator.iceeramen.systems.jutsu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.LaunchedMod;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.minecraft.world.server.ServerWorld;

class WhiteSnakeEntitiesTest {
	@Test
	void iceshinobiSnakesSpawnsADebugSceneOfTheShippedRigThatTicksUntilEndDispersesIt() throws Exception {
		ServerWorld world = LaunchedMod.launcher().getPlayer().func_71121_q();
		String spawned = LaunchedMod.run("iceshinobi snakes spawn 3 2.0 10");
		// The shipped placeholder rig loads: no "(asset missing: ...)" before the last sentence.
		assertTrue(spawned.contains("Spawned 3 white snake(s) at scale 2.0, level 10. Creative"), spawned);
		// The scene lookup has to find exactly the three snakes that the spawn command asked for.
		List<WhiteSnakeEntity> snakes = WhiteSnakeEntities.sceneSnakes(world, WhiteSnakeEntities.DEBUG_SCENE);
		assertEquals(3, snakes.size());
		// This makes one run of the server loop with a condition that always answers true. After
		// it, field_70173_aa of the first snake must read 1, matching the test's claim that the
		// scene ticks.
		LaunchedMod.launcher().getServer().func_71217_p(() -> true);
		assertEquals(1, snakes.get(0).field_70173_aa);
		String ended = LaunchedMod.run("iceshinobi snakes end");
		assertTrue(ended.contains("Dispersed 3 white snake(s)."), ended);
		// 17 is one past the command's bound of 16, so the argument parser refuses it with its own
		// message.
		String tooMany = LaunchedMod.run("iceshinobi snakes spawn 17");
		assertTrue(tooMany.contains("Integer must not be more than 16, found 17"), tooMany);
	}

	@Test
	void anNpcSendsOnePackAtATargetInReach() throws Exception {
		TestCaster target = TestCaster.join();
		try {
			ShinobiNpcEntity.CustomEntity orochimaru = target.npcAhead("story_orochimaru", 8.0D);
			assertTrue(WhiteSnakeEntities.castNpc(orochimaru, target));
			int pack = WhiteSnakeEntities.countOwnedBy(orochimaru);
			assertTrue(pack > 1, "pack of " + pack);
			// A second cast is refused while the first pack is out. endOwnedBy then returns how
			// many snakes it removed, which must equal the pack counted before.
			assertFalse(WhiteSnakeEntities.castNpc(orochimaru, target), "one pack per caster");
			assertEquals(pack, WhiteSnakeEntities.endOwnedBy(orochimaru));

			// This is the same template placed 25 blocks ahead instead of 8, and canCastNpc alone
			// must reject it.
			ShinobiNpcEntity.CustomEntity far = target.npcAhead("story_orochimaru", 25.0D);
			assertFalse(WhiteSnakeEntities.canCastNpc(far, target), "out of reach");
		} finally {
			target.leave();
		}
	}
}
