/*
 * Crouching and looking down at pitch 60, two casts (the second at yaw 90) must lay two seal
 * markers. Standing, after a move 10 blocks along x and z, one cast must bring the caster back
 * west of the start with z within a block of it, leaving one marker. A further cast must end in a
 * seal.lockout message.
 */
package net.mcreator.iceeramen.systems.jutsu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TeleportationSealCastHelperTest {
	@Test
	void crouchingPressesSealTheGroundLookedAtAndAStandingPressTeleportsToTheNewestSeal() throws Exception {
		TestCaster caster = TestCaster.join();
		try {
			caster.floor(true);
			caster.func_226284_e_(true);
			caster.field_70125_A = 60.0F;
			caster.cast(TeleportationSealCastHelper.REQUIREMENT_ID);
			caster.field_70177_z = 90.0F;
			caster.cast(TeleportationSealCastHelper.REQUIREMENT_ID);
			assertEquals(2, caster.near(TeleportationSealMarkerEntity.class).size(), caster.messages.toString());

			double x = caster.func_226277_ct_(), z = caster.func_226281_cx_();
			caster.func_226284_e_(false);
			caster.func_70107_b(x + 10.0D, 64.0D, z + 10.0D);
			caster.cast(TeleportationSealCastHelper.REQUIREMENT_ID);
			// The caster lands west of the start and close to it on z, which matches the second
			// seal laid at yaw 90.
			assertTrue(caster.func_226277_ct_() < x && Math.abs(caster.func_226281_cx_() - z) < 1.0D, "at the seal west of the start");
			assertEquals(1, caster.near(TeleportationSealMarkerEntity.class).size());
			caster.cast(TeleportationSealCastHelper.REQUIREMENT_ID);
			assertTrue(caster.messages.get(caster.messages.size() - 1).contains("seal.lockout"), caster.messages.toString());
		} finally {
			caster.leave();
		}
	}
}
