/*
 * Summons the bird through the Rinnegan and mounts it by interacting with it. It then feeds thirty
 * mount-input packets, one per tick, and checks that the bird switches to its egg-bomb action and
 * that an egg entity is live.
 */
package net.mcreator.iceeramen.systems.jutsu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.IceeramenMod;
import net.minecraft.util.ActionResultType;
import net.minecraft.util.Hand;

class AnimalPathSummonsTest {
	@Test
	void theOwnerRidesTheDrillBeakedBirdAndItsMountInputTakesOffAndDropsEggBombs() throws Exception {
		TestCaster caster = TestCaster.join();
		try {
			caster.floor(true);
			caster.cast("rinnegan");
			caster.cast(AnimalKind.BIRD.id);
			caster.tick(40);
			// The 40 ticks let the summon appear; the first summon entity found near the caster is
			// taken as the bird.
			AnimalSummonEntity bird = caster.near(AnimalSummonEntity.class).get(0);
			assertEquals(ActionResultType.SUCCESS, bird.func_184230_a(caster, Hand.MAIN_HAND));
			assertSame(bird, caster.func_184187_bx());
			// Jump (4) to take off, then the left button (1), one input a tick as the client sends them.
			for (int i = 1; i <= 30; i++) {
				// Sequence numbers run from 1 to 30; the button value is 4 for the first ten
				// inputs and 1 after them, with all four float axes at zero.
				IceeramenMod.PACKET_HANDLER.receiveFromClient(caster, new AnimalInputNetwork.Input(bird.func_145782_y(), i, i <= 10 ? 4 : 1, 0.0F, 0.0F, 0.0F, 0.0F));
				caster.tick(1);
			}
			assertEquals("egg_bombs", bird.action());
			assertFalse(caster.live(AnimalEntities.EGG).isEmpty());
		} finally {
			caster.leave();
		}
	}
}
