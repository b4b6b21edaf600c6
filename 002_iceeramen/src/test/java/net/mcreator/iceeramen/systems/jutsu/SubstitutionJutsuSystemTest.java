/*
 * The substitution key packet is sent twice, one tick each. The first moves the caster exactly
 * SubstitutionJutsuSystem.RANGE along z, spends chakra and leaves one log within 48 blocks. The
 * second, during the cooldown, leaves the position unchanged, and its last message must start with
 * the ready-in text.
 */
package net.mcreator.iceeramen.systems.jutsu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.keybind.SubstitutionJutsuInputNetwork;

class SubstitutionJutsuSystemTest {
	@Test
	void theKeyLeavesALogBehindAndMovesTheCasterItsRangeAheadThenWaitsOutItsCooldown() throws Exception {
		TestCaster caster = TestCaster.join();
		try {
			caster.floor(true);
			double z = caster.func_226281_cx_(), chakra = caster.chakra();
			IceeramenMod.PACKET_HANDLER.receiveFromClient(caster, new SubstitutionJutsuInputNetwork.KeyBindingPressedMessage(1, 0));
			caster.tick(1);
			// The move is asserted along +z, the same direction npcAhead uses for ahead.
			assertEquals(z + SubstitutionJutsuSystem.RANGE, caster.func_226281_cx_(), 1e-6);
			assertTrue(caster.chakra() < chakra);
			assertEquals(1, caster.near(SubstitutionJutsuSystem.SubstitutionLogEntity.class).size());
			IceeramenMod.PACKET_HANDLER.receiveFromClient(caster, new SubstitutionJutsuInputNetwork.KeyBindingPressedMessage(1, 0));
			caster.tick(1);
			assertEquals(z + SubstitutionJutsuSystem.RANGE, caster.func_226281_cx_(), 1e-6);
			assertTrue(caster.messages.get(caster.messages.size() - 1).startsWith("Substitution ready in"), caster.messages.toString());
		} finally {
			caster.leave();
		}
	}
}
