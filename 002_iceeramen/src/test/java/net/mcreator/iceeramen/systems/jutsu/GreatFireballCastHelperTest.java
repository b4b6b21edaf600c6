/*
 * Runs the great fireball through its slot key from start to end. The projectile type must be
 * registered under iceeramen:projectile_great_fireball. One press must cost exactly the effective
 * chakra cost and start the cooldown. The single fireball must move once its charge time is over
 * and be gone after its life time. A second press while the cooldown runs must spend nothing and
 * launch nothing.
 */
package net.mcreator.iceeramen.systems.jutsu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.minecraft.entity.Entity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.registries.ForgeRegistries;

class GreatFireballCastHelperTest {
	private static final String FIREBALL = GreatFireballCastHelper.REQUIREMENT_ID;

	private TestCaster player;

	@AfterEach
	void casterLeaves() {
		player.leave();
	}

	@Test
	void fireballFromItsSlotKeyIsPaidForChargesFliesAndBurnsOut() throws Exception {
		player = TestCaster.join();
		assertSame(GreatFireballProjectiles.GREAT_FIREBALL,
				ForgeRegistries.ENTITIES.getValue(new ResourceLocation("iceeramen", "projectile_great_fireball")));
		double before = JutsuCombatService.getRawChakra(player, "test");
		player.press(1, FIREBALL, 1);
		// The expected drop is the base CHAKRA_COST passed through getEffectiveMoveChakraCost, so
		// the exact effective figure must match to within 1.0E-6.
		assertEquals(before - JutsuCombatService.getEffectiveMoveChakraCost(player, GreatFireballCastHelper.CHAKRA_COST),
				JutsuCombatService.getRawChakra(player, "test"), 1.0E-6);
		assertTrue(JutsuCombatService.remainingCooldown(player, FIREBALL) > 0);
		List<Entity> fireballs = player.live(GreatFireballProjectiles.GREAT_FIREBALL);
		assertEquals(1, fireballs.size());
		// The position is taken while the fireball is still charging. After CHARGE_TICKS plus 4
		// ticks it must differ, which shows the release.
		Vector3d charged = fireballs.get(0).func_213303_ch();
		player.tick(GreatFireballCastHelper.CHARGE_TICKS + 4);
		assertNotEquals(charged, fireballs.get(0).func_213303_ch());
		// MAX_LIFE_TICKS plus 4 more ticks must leave no live fireball of this type.
		player.tick(GreatFireballCastHelper.MAX_LIFE_TICKS + 4);
		assertTrue(player.live(GreatFireballProjectiles.GREAT_FIREBALL).isEmpty());

		// Pressed again while the cooldown runs: nothing is spent or launched.
		double after = JutsuCombatService.getRawChakra(player, "test");
		player.press(1, FIREBALL, 1);
		assertEquals(after, JutsuCombatService.getRawChakra(player, "test"), 1.0E-6);
		assertTrue(player.live(GreatFireballProjectiles.GREAT_FIREBALL).isEmpty());
	}
}
