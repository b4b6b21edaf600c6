/*
 * Presses the C1 birds jutsu from slot 2 and follows its six birds: chakra is spent and the
 * cooldown starts, every bird is alive and at least 20 ticks old after 20 ticks, and none remain
 * after 130 ticks in all.
 */
package net.mcreator.iceeramen.systems.jutsu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.minecraft.entity.Entity;

class ExplosionC1BirdsCastHelperTest {
	private TestCaster player;

	@AfterEach
	void casterLeaves() {
		player.leave();
	}

	@Test
	void clayBirdsFromTheSlotKeyFlyUntilTheirFuseEnds() throws Exception {
		player = TestCaster.join();
		double before = JutsuCombatService.getRawChakra(player, "test");
		// A one-tick press on slot 2 is enough to cast.
		player.press(2, "explosion_c1_birds", 1);
		assertTrue(JutsuCombatService.getRawChakra(player, "test") < before);
		assertTrue(JutsuCombatService.remainingCooldown(player, "explosion_c1_birds") > 0);
		List<Entity> birds = player.live(ExplosionC1Entities.BIRD);
		assertEquals(6, birds.size());
		player.tick(20);
		for (Entity bird : birds)
			assertTrue(bird.func_70089_S() && bird.field_70173_aa >= 20);
		// The fuse ends every bird at age 120.
		player.tick(110);
		// 20 plus 110 makes 130 ticks since the cast, ten past the fuse, so no bird is left.
		assertTrue(player.live(ExplosionC1Entities.BIRD).isEmpty());
	}
}
