/*
 * Turns Asura mode on with the Rinnegan active, fires the bazooka arm once, then casts the mode id
 * again, which ends the mode and starts its cooldown. The @AfterEach makes the caster leave even
 * when an assertion fails.
 */
package net.mcreator.iceeramen.systems.jutsu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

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
	void asuraModeTurnsOnAndOffAndTheBazookaArmFiresAnAsuraShell() throws Exception {
		player = TestCaster.join();
		player.cast("rinnegan");
		player.cast("rinnegan_asura_mode");
		assertTrue(AsuraPathJutsu.isActive(player));
		player.tick(30);
		double before = JutsuCombatService.getRawChakra(player, "test");
		// A 20-tick hold on slot 3 is expected to cost chakra, start the arm's cooldown and leave
		// exactly one shell live.
		player.press(3, BAZOOKA, 20);
		assertTrue(JutsuCombatService.getRawChakra(player, "test") < before);
		assertTrue(JutsuCombatService.remainingCooldown(player, BAZOOKA) > 0);
		assertEquals(1, player.live(AsuraEntities.PROJECTILE).size());
		// The shell is removed so it cannot act during the rest of the test.
		player.live(AsuraEntities.PROJECTILE).forEach(Entity::func_70106_y);

		player.cast("rinnegan_asura_mode");
		assertFalse(AsuraPathJutsu.isActive(player));
		assertTrue(JutsuCombatService.remainingCooldown(player, "rinnegan_asura_mode") > 0);
	}
}
