package net.mcreator.iceeramen.systems.kage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EnumSet;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.LaunchedMod;
import net.minecraft.entity.player.ServerPlayerEntity;

class KageClanCommandTest {
	@Test
	void aGrantedKageClanIsEffectiveUntilItsOverrideIsRevoked() throws Exception {
		ServerPlayerEntity player = LaunchedMod.launcher().getPlayer();
		assertTrue(LaunchedMod.run("kageclan grant Player raikage").contains("Granted Raikage progression to Player."));
		assertEquals(EnumSet.of(KageClanId.RAIKAGE), KageClanAccessService.getEffectiveClans(player));
		assertTrue(LaunchedMod.run("kageclan grant Player nothing").contains("Unknown Kage clan: nothing"));
		assertTrue(LaunchedMod.run("kageclan refresh Player").contains("Refreshed Kage clan access for Player."));
		assertTrue(KageClanAccessService.hasAccess(player, KageClanId.RAIKAGE));
		LaunchedMod.run("kageclan revoke Player");
		assertTrue(KageClanAccessService.getEffectiveClans(player).isEmpty());
	}
}
