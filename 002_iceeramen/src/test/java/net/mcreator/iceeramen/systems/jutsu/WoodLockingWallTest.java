package net.mcreator.iceeramen.systems.jutsu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.minecraft.entity.Entity;
import net.minecraft.world.Explosion;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.world.ExplosionEvent;

class WoodLockingWallTest {
	/** Those a size-4 blast set off by the exploder still hits, of the caster alone, once the host's Detonate event has run. */
	private static List<Entity> hitByBlastOf(TestCaster caster, Entity exploder) {
		List<Entity> hit = new ArrayList<>(List.of(caster));
		Explosion explosion = new Explosion(caster.field_70170_p, exploder, null, null, exploder.func_226277_ct_(),
				exploder.func_226278_cu_(), exploder.func_226281_cx_(), 4.0F, false, Explosion.Mode.NONE);
		MinecraftForge.EVENT_BUS.post(new ExplosionEvent.Detonate(caster.field_70170_p, explosion, new ArrayList<>(), hit));
		return hit;
	}

	@Test
	void theBuiltWallSetsThoseInsideOnItsFloorHoldsThemAndKeepsAnOutsideBlastOffItsCaster() throws Exception {
		TestCaster caster = TestCaster.join();
		try {
			caster.floor(true);
			ShinobiNpcEntity.CustomEntity inside = caster.npcAhead("bandit", 2.0D);
			// Short of the wall's chakra, the press builds nothing and costs nothing.
			double max = ShinobiBuildSystem.getMaxChakra(caster);
			caster.tick(30);
			JutsuCombatService.setRawChakra(caster, 10.0D, max, "test");
			caster.tap("wood_locking_wall");
			assertEquals(List.of(), caster.near(YamatoWoodLockingWallEntities.WoodLockingWallEntity.class));
			assertEquals(10.0D, caster.chakra(), 1.0E-9);
			JutsuCombatService.setRawChakra(caster, max, max, "test");
			caster.cast("wood_locking_wall");
			YamatoWoodLockingWallEntities.WoodLockingWallEntity wall =
					caster.near(YamatoWoodLockingWallEntities.WoodLockingWallEntity.class).get(0);
			assertFalse(inside.func_233570_aj_());
			caster.tick(YamatoWoodLockingWallEntities.WOOD_LOCKING_WALL_BUILD_TICKS + 5);
			assertTrue(wall.func_70089_S() && wall.isAuthorizedInsideOccupant(inside));
			// Lifted onto the wooden floor, on the ground there.
			assertEquals(caster.func_226278_cu_(), inside.func_226278_cu_());
			assertTrue(inside.func_233570_aj_());

			assertEquals(List.of(), hitByBlastOf(caster, caster.npcAhead("bandit", 7.0D)));
			// A blast inside the wall still hits the caster.
			assertEquals(List.of(caster), hitByBlastOf(caster, inside));
		} finally {
			caster.leave();
		}
	}
}
