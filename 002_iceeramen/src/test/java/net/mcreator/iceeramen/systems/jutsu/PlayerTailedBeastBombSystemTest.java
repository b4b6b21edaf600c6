/*
 * The player tailed beast bomb is driven by form input packets, after the tb grant and 20 hours of
 * shukaku mastery. In stage one a bomb input leaves no charge. One form-up input and then a bomb
 * input start a charge. The bomb entity is absent after 79 ticks and present after the 80th, at
 * the stage two socket offset.
 */
package net.mcreator.iceeramen.systems.jutsu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.LaunchedMod;
import net.mcreator.iceeramen.systems.progression.TailedBeastMasterySystem;
import net.minecraft.util.math.vector.Vector3d;

class PlayerTailedBeastBombSystemTest {
	/**
	 * The active state is fetched on every call, so each packet carries the activation tick and
	 * visual seed of the mode current at that moment.
	 */
	private static void input(TestCaster caster, int sequence, int action) {
		TailedBeastModeSystem.ActiveState mode = TailedBeastModeSystem.getActiveState(caster);
		IceeramenMod.PACKET_HANDLER.receiveFromClient(caster,
				new TailedBeastFormNetwork.Input(mode.getActivationGameTick(), mode.getVisualSeed(), sequence, action));
	}

	@Test
	void aStageTwoBombChargesFourSecondsAndLeavesFromTheStagesSocketOnItsCooldown() throws Exception {
		TestCaster caster = TestCaster.join();
		try {
			LaunchedMod.run("grant tb 1 " + caster.func_200200_C_().getString());
			TailedBeastMasterySystem.addProgress(caster, "shukaku", 20L * TailedBeastMasterySystem.HOUR_TICKS);
			caster.cast("tailed_beast_stage_1");
			// Stage one has no bomb.
			input(caster, 1, 3);
			assertEquals(0, PlayerTailedBeastBombSystem.remaining(caster));
			caster.tick(20);
			input(caster, 2, 1);
			input(caster, 3, 3);
			assertTrue(PlayerTailedBeastBombSystem.remaining(caster) > 0);

			// 79 ticks with no bomb followed by one more tick that releases it pins the charge at
			// exactly 80 ticks.
			caster.tick(79);
			assertTrue(caster.near(PlayerTailedBeastBombEntity.class).isEmpty());
			caster.tick(1);
			// bomb_sockets.json: stage_two_tailed_beast release_offset [0, 1.6, 1.4], facing south (yaw 0).
			Vector3d offset = caster.near(PlayerTailedBeastBombEntity.class).get(0).func_213303_ch().func_178788_d(caster.func_213303_ch());
			assertEquals(0.0D, offset.field_72450_a, 1.0E-6D);
			assertEquals(1.6D, offset.field_72448_b, 1.0E-6D);
			assertEquals(1.4D, offset.field_72449_c, 1.0E-6D);
		} finally {
			caster.leave();
		}
	}
}
