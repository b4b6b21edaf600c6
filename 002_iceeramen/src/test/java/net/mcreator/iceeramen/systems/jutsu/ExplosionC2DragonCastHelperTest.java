package net.mcreator.iceeramen.systems.jutsu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;

class ExplosionC2DragonCastHelperTest {
	@AfterEach
	void casterLeaves() throws Exception {
		CastSlotKeys.logOut();
	}

	@Test
	void clayDragonFromTheSlotKeyRisesOnItsShippedRig() throws Exception {
		ServerPlayerEntity player = CastSlotKeys.readyPlayer();
		CastSlotKeys.live(ExplosionC2Entities.DRAGON).forEach(Entity::func_70106_y);
		double before = JutsuCombatService.getRawChakra(player, "test");
		CastSlotKeys.press(4, "explosion_c2_dragon", 1);
		assertTrue(JutsuCombatService.getRawChakra(player, "test") < before);
		assertTrue(JutsuCombatService.remainingCooldown(player, "explosion_c2_dragon") > 0);
		List<Entity> dragons = CastSlotKeys.live(ExplosionC2Entities.DRAGON);
		assertEquals(1, dragons.size());
		CastSlotKeys.tick(40);
		assertTrue(dragons.get(0).func_70089_S() && dragons.get(0).field_70173_aa >= 40);
		assertTrue(ExplosionC2DragonRig.model().length > 0);
		dragons.get(0).func_70106_y();
	}
}
