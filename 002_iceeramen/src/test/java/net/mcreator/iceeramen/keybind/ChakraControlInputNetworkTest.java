/*
 * Checks the chakra-control key message and the checks it makes on its input. A second player's
 * messages go straight into the mod's packet handler, and each one flips that player's chakra
 * control, so two messages bring it back to where it started. Construction rejects a type other
 * than 1 and a negative value with IllegalArgumentException. Decoding rejects a buffer with a byte
 * left over after its two ints with IllegalStateException.
 */
package net.mcreator.iceeramen.keybind;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import io.netty.buffer.Unpooled;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.LaunchedMod;
import net.mcreator.iceeramen.systems.facilities.StandInTerrain;
import net.mcreator.iceeramen.systems.movement.ChakraWaterWalkSystem;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.PacketBuffer;
import net.minecraft.world.server.ServerWorld;

class ChakraControlInputNetworkTest {
	@Test
	void theKeyMessageTogglesTheSendersChakraControl() throws Exception {
		ServerPlayerEntity walker = StandInTerrain.secondPlayer((ServerWorld) LaunchedMod.launcher().getPlayer().field_70170_p,
				"Walker", 3200, 64, 0);
		// The finally block logs the player out even when an assertion fails.
		try {
			boolean before = ChakraWaterWalkSystem.isChakraControlActive(walker);
			IceeramenMod.PACKET_HANDLER.receiveFromClient(walker, new ChakraControlInputNetwork.KeyBindingPressedMessage(1, 120));
			assertEquals(!before, ChakraWaterWalkSystem.isChakraControlActive(walker));
			// A second message, this time with value 0, flips the state again instead of leaving
			// it, which returns it to the starting state.
			IceeramenMod.PACKET_HANDLER.receiveFromClient(walker, new ChakraControlInputNetwork.KeyBindingPressedMessage(1, 0));
			assertEquals(before, ChakraWaterWalkSystem.isChakraControlActive(walker));
		} finally {
			StandInTerrain.logout(walker);
		}
	}

	@Test
	void aMessageOfAnotherTypeOrWithTrailingBytesIsRefused() {
		assertThrows(IllegalArgumentException.class, () -> new ChakraControlInputNetwork.KeyBindingPressedMessage(2, 0));
		assertThrows(IllegalArgumentException.class, () -> new ChakraControlInputNetwork.KeyBindingPressedMessage(1, -5));
		// A well-formed message here is two ints. The extra byte written after them must make
		// decoding fail rather than being ignored.
		PacketBuffer buffer = new PacketBuffer(Unpooled.buffer());
		buffer.writeInt(1);
		buffer.writeInt(40);
		buffer.writeByte(0);
		assertThrows(IllegalStateException.class, () -> new ChakraControlInputNetwork.KeyBindingPressedMessage(buffer));
	}
}
