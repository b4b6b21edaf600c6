/*
 * Sends the chakra jump request packet for the launched player with motion zeroed and yaw and
 * pitch at 0. It checks the resulting lift and push, then sends a second request at once, which
 * the cooldown refuses without touching motion.
 */
package net.mcreator.iceeramen.systems.movement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.LaunchedMod;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.math.vector.Vector3d;

class ChakraJumpJobTest {
	@Test
	void anAirborneJumpRequestPushesThePlayerThenCoolsDown() throws Exception {
		ServerPlayerEntity player = LaunchedMod.launcher().getPlayer();
		player.func_213293_j(0.0D, 0.0D, 0.0D);
		player.field_70177_z = 0.0F;
		player.field_70125_A = 0.0F;
		// Output length is marked first, so only messages from this test are searched for the
		// cooldown text.
		int mark = LaunchedMod.output().length();
		// The expected push reads these as forward 1.0 and strafe 0.5. The forward input gives the
		// larger z part, and the strafe input gives a smaller positive x part.
		IceeramenMod.PACKET_HANDLER.receiveFromClient(player, new ChakraJumpSystem.ChakraJumpRequestC2SPacket(1.0F, 0.5F));
		Vector3d motion = player.func_213322_ci();
		// Lifted 0.62, pushed forward (south at yaw 0) and to the side of the strafe input.
		assertEquals(0.62D, motion.field_72448_b, 1.0E-6);
		assertTrue(motion.field_72449_c > 0.0D && motion.field_72450_a > 0.0D && motion.field_72449_c > motion.field_72450_a, motion.toString());
		IceeramenMod.PACKET_HANDLER.receiveFromClient(player, new ChakraJumpSystem.ChakraJumpRequestC2SPacket(1.0F, 0.0F));
		// A request inside the cooldown leaves motion exactly as the first jump set it.
		assertEquals(motion, player.func_213322_ci());
		assertTrue(LaunchedMod.output().substring(mark).contains("Chakra Jump ready in 3s."));
	}
}
