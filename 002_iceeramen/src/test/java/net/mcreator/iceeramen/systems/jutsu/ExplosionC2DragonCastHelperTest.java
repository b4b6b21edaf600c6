/*
 * Presses explosion_c2_dragon from slot key 4 through a joined TestCaster and requires a chakra
 * drop, a running cooldown, exactly one DRAGON entity that is still there after 40 ticks, and a
 * non-empty dragon rig model. The test creates the caster, and the AfterEach hook makes it leave.
 */
package net.mcreator.iceeramen.systems.jutsu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.minecraft.entity.Entity;

class ExplosionC2DragonCastHelperTest {
	private TestCaster player;

	@AfterEach
	void casterLeaves() {
		player.leave();
	}

	@Test
	void clayDragonFromTheSlotKeyRisesOnItsShippedRig() throws Exception {
		player = TestCaster.join();
		double before = JutsuCombatService.getRawChakra(player, "test");
		player.press(4, "explosion_c2_dragon", 1);
		// Only a drop is asserted here, not the exact effective cost that the fireball test
		// checks.
		assertTrue(JutsuCombatService.getRawChakra(player, "test") < before);
		assertTrue(JutsuCombatService.remainingCooldown(player, "explosion_c2_dragon") > 0);
		List<Entity> dragons = player.live(ExplosionC2Entities.DRAGON);
		assertEquals(1, dragons.size());
		// Forty ticks let the dragon run its own ticking before the two checks below.
		player.tick(40);
		assertTrue(dragons.get(0).func_70089_S() && dragons.get(0).field_70173_aa >= 40);
		assertTrue(ExplosionC2DragonRig.model().length > 0);
		dragons.get(0).func_70106_y();
	}
}
