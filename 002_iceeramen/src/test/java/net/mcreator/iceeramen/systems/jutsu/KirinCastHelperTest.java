/*
 * Follows Kirin from cast to strike. After the cast the cooldown stays at 0, and one Kirin dragon
 * hovers after 100 ticks. An M1 packet sent with level aim gets the hint text. A second one, sent
 * after field_70125_A is set to 60, calls the dragon down. After that no dragon is left nearby and
 * the cooldown has started.
 */
package net.mcreator.iceeramen.systems.jutsu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;

class KirinCastHelperTest {
	private static final String KIRIN = "sasuke_uchiha_kirin";

	@Test
	void kirinWaitsAboveUntilAnM1AimedAtTheGroundCallsItDownThenItsCooldownStarts() throws Exception {
		TestCaster caster = TestCaster.join();
		try {
			caster.floor(true);
			caster.cast(KIRIN);
			// At this point the cooldown must still be zero, because it is held until Kirin comes
			// down.
			assertEquals(0, JutsuCombatService.remainingCooldown(caster, KIRIN));
			caster.tick(100);
			assertEquals(1, caster.near(KirinProjectiles.KirinDragonProjectile.class).size());

			// Looking level there is no ground within reach: the M1 is answered with the hint.
			IceeramenMod.PACKET_HANDLER.receiveFromClient(caster, new KirinInputNetwork.KirinM1C2SPacket(1));
			assertTrue(caster.messages.contains("Aim at the ground within 34 blocks to call Kirin down."));
			caster.field_70125_A = 60.0F;
			IceeramenMod.PACKET_HANDLER.receiveFromClient(caster, new KirinInputNetwork.KirinM1C2SPacket(2));
			// A further 100 ticks give the called-down dragon time to land and leave.
			caster.tick(100);
			assertTrue(caster.near(KirinProjectiles.KirinDragonProjectile.class).isEmpty());
			assertTrue(JutsuCombatService.remainingCooldown(caster, KIRIN) > 0);
		} finally {
			caster.leave();
		}
	}
}
