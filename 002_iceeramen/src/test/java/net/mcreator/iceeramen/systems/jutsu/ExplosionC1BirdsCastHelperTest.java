package net.mcreator.iceeramen.systems.jutsu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;

class ExplosionC1BirdsCastHelperTest {
	@AfterEach
	void casterLeaves() throws Exception {
		CastSlotKeys.logOut();
	}

	@Test
	void clayBirdsFromTheSlotKeyFlyUntilTheirFuseEnds() throws Exception {
		ServerPlayerEntity player = CastSlotKeys.readyPlayer();
		double before = JutsuCombatService.getRawChakra(player, "test");
		CastSlotKeys.press(2, "explosion_c1_birds", 1);
		assertTrue(JutsuCombatService.getRawChakra(player, "test") < before);
		assertTrue(JutsuCombatService.remainingCooldown(player, "explosion_c1_birds") > 0);
		List<Entity> birds = CastSlotKeys.live(ExplosionC1Entities.BIRD);
		assertEquals(6, birds.size());
		CastSlotKeys.tick(20);
		for (Entity bird : birds)
			assertTrue(bird.func_70089_S() && bird.field_70173_aa >= 20);
		// The fuse ends every bird at age 120.
		CastSlotKeys.tick(110);
		assertTrue(CastSlotKeys.live(ExplosionC1Entities.BIRD).isEmpty());
	}
}
