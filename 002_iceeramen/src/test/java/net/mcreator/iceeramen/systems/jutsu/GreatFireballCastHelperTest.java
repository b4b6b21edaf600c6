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
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.registries.ForgeRegistries;

class GreatFireballCastHelperTest {
	private static final String FIREBALL = GreatFireballCastHelper.REQUIREMENT_ID;

	@AfterEach
	void casterLeaves() throws Exception {
		CastSlotKeys.logOut();
	}

	@Test
	void fireballFromItsSlotKeyIsPaidForChargesFliesAndBurnsOut() throws Exception {
		ServerPlayerEntity player = CastSlotKeys.readyPlayer();
		assertSame(GreatFireballProjectiles.GREAT_FIREBALL,
				ForgeRegistries.ENTITIES.getValue(new ResourceLocation("iceeramen", "projectile_great_fireball")));
		CastSlotKeys.live(GreatFireballProjectiles.GREAT_FIREBALL).forEach(Entity::func_70106_y);
		double before = JutsuCombatService.getRawChakra(player, "test");
		CastSlotKeys.press(1, FIREBALL, 1);
		assertEquals(before - JutsuCombatService.getEffectiveMoveChakraCost(player, GreatFireballCastHelper.CHAKRA_COST),
				JutsuCombatService.getRawChakra(player, "test"), 1.0E-6);
		assertTrue(JutsuCombatService.remainingCooldown(player, FIREBALL) > 0);
		List<Entity> fireballs = CastSlotKeys.live(GreatFireballProjectiles.GREAT_FIREBALL);
		assertEquals(1, fireballs.size());
		Vector3d charged = fireballs.get(0).func_213303_ch();
		CastSlotKeys.tick(GreatFireballCastHelper.CHARGE_TICKS + 4);
		assertNotEquals(charged, fireballs.get(0).func_213303_ch());
		CastSlotKeys.tick(GreatFireballCastHelper.MAX_LIFE_TICKS + 4);
		assertTrue(CastSlotKeys.live(GreatFireballProjectiles.GREAT_FIREBALL).isEmpty());

		// Pressed again while the cooldown runs: nothing is spent or launched.
		double after = JutsuCombatService.getRawChakra(player, "test");
		CastSlotKeys.press(1, FIREBALL, 1);
		assertEquals(after, JutsuCombatService.getRawChakra(player, "test"), 1.0E-6);
		assertTrue(CastSlotKeys.live(GreatFireballProjectiles.GREAT_FIREBALL).isEmpty());
	}
}
