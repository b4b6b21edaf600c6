package net.mcreator.iceeramen.systems.jutsu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.systems.progression.DojutsuStateSystem;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;

class AsuraPathJutsuTest {
	private static final String BAZOOKA = "rinnegan_bazooka_arm";

	@AfterEach
	void casterLeaves() throws Exception {
		CastSlotKeys.logOut();
	}

	@Test
	void bazookaArmNeedsTheRinneganThenFiresAnAsuraShell() throws Exception {
		ServerPlayerEntity player = CastSlotKeys.readyPlayer();
		CastSlotKeys.live(AsuraEntities.PROJECTILE).forEach(Entity::func_70106_y);
		if (DojutsuStateSystem.isRinneganActive(player))
			CastSlotKeys.press(8, "rinnegan", 1);
		double before = JutsuCombatService.getRawChakra(player, "test");
		CastSlotKeys.press(3, BAZOOKA, 1);
		assertEquals(before, JutsuCombatService.getRawChakra(player, "test"), 1.0E-6);
		assertTrue(CastSlotKeys.live(AsuraEntities.PROJECTILE).isEmpty());

		CastSlotKeys.press(8, "rinnegan", 1);
		CastSlotKeys.tick(40);
		assertTrue(DojutsuStateSystem.isRinneganActive(player));
		before = JutsuCombatService.getRawChakra(player, "test");
		CastSlotKeys.press(3, BAZOOKA, 20);
		assertTrue(JutsuCombatService.getRawChakra(player, "test") < before);
		assertTrue(JutsuCombatService.remainingCooldown(player, BAZOOKA) > 0);
		assertEquals(1, CastSlotKeys.live(AsuraEntities.PROJECTILE).size());
		CastSlotKeys.press(8, "rinnegan", 1);
		CastSlotKeys.live(AsuraEntities.PROJECTILE).forEach(Entity::func_70106_y);
	}
}
