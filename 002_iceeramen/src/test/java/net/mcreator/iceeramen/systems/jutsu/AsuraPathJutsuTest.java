package net.mcreator.iceeramen.systems.jutsu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.systems.progression.DojutsuStateSystem;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.minecraft.entity.Entity;

class AsuraPathJutsuTest {
	private static final String BAZOOKA = "rinnegan_bazooka_arm";

	private TestCaster player;

	@AfterEach
	void casterLeaves() {
		player.leave();
	}

	@Test
	void bazookaArmNeedsTheRinneganThenFiresAnAsuraShell() throws Exception {
		player = TestCaster.join();
		double before = JutsuCombatService.getRawChakra(player, "test");
		player.press(3, BAZOOKA, 1);
		assertEquals(before, JutsuCombatService.getRawChakra(player, "test"), 1.0E-6);
		assertTrue(player.live(AsuraEntities.PROJECTILE).isEmpty());

		player.press(8, "rinnegan", 1);
		player.tick(40);
		assertTrue(DojutsuStateSystem.isRinneganActive(player));
		before = JutsuCombatService.getRawChakra(player, "test");
		player.press(3, BAZOOKA, 20);
		assertTrue(JutsuCombatService.getRawChakra(player, "test") < before);
		assertTrue(JutsuCombatService.remainingCooldown(player, BAZOOKA) > 0);
		assertEquals(1, player.live(AsuraEntities.PROJECTILE).size());
		player.press(8, "rinnegan", 1);
		player.live(AsuraEntities.PROJECTILE).forEach(Entity::func_70106_y);
	}
}
