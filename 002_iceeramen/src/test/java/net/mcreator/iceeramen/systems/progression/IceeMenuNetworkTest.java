/*
 * Checks two edges of the menu packet layer. An open request decoded with an extra byte left over
 * must throw. Damage feedback is queued for the player only when its display type id is known,
 * which the test observes through the handler's kept list for that player.
 */
package net.mcreator.iceeramen.systems.progression;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.LaunchedMod;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.PacketBuffer;

import io.netty.buffer.Unpooled;

class IceeMenuNetworkTest {
	@Test
	void aRequestWithTrailingBytesIsRefusedOnDecode() {
		PacketBuffer buffer = new PacketBuffer(Unpooled.buffer());
		IceeMenuNetwork.IceeMenuOpenRequestC2SPacket.encode(new IceeMenuNetwork.IceeMenuOpenRequestC2SPacket(true), buffer);
		// One byte past what encode wrote; decode must notice it rather than ignore it.
		buffer.writeByte(1);
		assertThrows(RuntimeException.class, () -> IceeMenuNetwork.IceeMenuOpenRequestC2SPacket.decode(buffer));
	}

	@Test
	void damageFeedbackGoesOutOnlyWithAKnownDisplayType() throws Exception {
		ServerPlayerEntity player = LaunchedMod.launcher().getPlayer();
		// The list size before sending is the index the new feedback packet must take.
		int before = IceeramenMod.PACKET_HANDLER.keptFor(player).size();
		IceeMenuNetwork.sendDamageFeedback(player, 7, 3.5F, ShinobiDamageDisplayType.JUTSU.toId());
		assertTrue(IceeramenMod.PACKET_HANDLER.keptFor(player).get(before) instanceof IceeMenuNetwork.DamageFeedbackS2CPacket);
		// Display id 3 is refused with an exception instead of being queued.
		assertThrows(IllegalArgumentException.class, () -> IceeMenuNetwork.sendDamageFeedback(player, 7, 3.5F, 3));
	}
}
