/*
 * Carries a Chakra Control key press from client to server, where it toggles the sender's chakra
 * control through ChakraWaterWalkSystem. The message holds a type, which must be 1, and a press
 * duration in milliseconds, which must be at least 0. The sending constructor, the decoding
 * constructor and pressAction all apply these checks, and decoding also rejects trailing bytes.
 * The handler queues pressAction with the sender and marks the packet handled, and pressAction
 * throws on a null sender before any toggle. Construction registers the message for
 * PLAY_TO_SERVER, and initElements passes the client key handler's class name to
 * ClientOnlyExecutor.
 */
package net.mcreator.iceeramen.keybind;

import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.systems.movement.ChakraWaterWalkSystem;
import net.mcreator.iceeramen.util.ClientOnlyExecutor;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.PacketBuffer;
import net.minecraftforge.fml.network.NetworkDirection;
import net.minecraftforge.fml.network.NetworkEvent;

@IceeramenModElements.ModElement.Tag
public class ChakraControlInputNetwork extends IceeramenModElements.ModElement {
	private static final String CLIENT_HANDLER =
			"net.mcreator.iceeramen.client.input.ChakraControlClientKeyHandler";

	public ChakraControlInputNetwork(IceeramenModElements instance) {
		super(instance, 2299);
		elements.addNetworkMessage(KeyBindingPressedMessage.class, KeyBindingPressedMessage::buffer,
				KeyBindingPressedMessage::new, KeyBindingPressedMessage::handler, NetworkDirection.PLAY_TO_SERVER);
	}

	@Override
	public void initElements() {
		ClientOnlyExecutor.run(CLIENT_HANDLER, "register");
	}

	public static class KeyBindingPressedMessage {
		int type;
		int pressedms;

		public KeyBindingPressedMessage(int type, int pressedms) {
			this.type = requireKeybindType(type);
			this.pressedms = requirePressDuration(pressedms);
		}

		public KeyBindingPressedMessage(PacketBuffer buffer) {
			this.type = requireKeybindType(buffer.readInt());
			this.pressedms = requirePressDuration(buffer.readInt());
			// Two readInt calls consume 8 bytes. Anything left over, such as a third int, throws
			// instead of being ignored.
			requireNoTrailingBytes(buffer, "Chakra Control keybind packet");
		}

		public static void buffer(KeyBindingPressedMessage message, PacketBuffer buffer) {
			if (message == null) {
				throw new IllegalArgumentException("Chakra Control keybind packet requires a payload.");
			}
			buffer.writeInt(message.type);
			buffer.writeInt(message.pressedms);
		}

		public static void handler(KeyBindingPressedMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			context.enqueueWork(() -> pressAction(context.getSender(), message.type, message.pressedms));
			context.setPacketHandled(true);
		}
	}

	private static void pressAction(ServerPlayerEntity player, int type, int pressedms) {
		if (player == null) {
			throw new IllegalStateException("Chakra Control keybind packet has no server player sender.");
		}
		requireKeybindType(type);
		requirePressDuration(pressedms);
		// pressedms only has to be non-negative; its value never reaches toggleChakraControl, so a
		// 0 ms press and a 5000 ms press act the same.
		ChakraWaterWalkSystem.toggleChakraControl(player);
	}

	private static int requireKeybindType(int type) {
		if (type != 1) {
			throw new IllegalArgumentException("Unknown Chakra Control keybind packet type: " + type);
		}
		return type;
	}

	private static int requirePressDuration(int pressedms) {
		if (pressedms < 0) {
			throw new IllegalArgumentException(
					"Chakra Control keybind packet duration cannot be negative: " + pressedms);
		}
		return pressedms;
	}

	private static void requireNoTrailingBytes(PacketBuffer buffer, String packetName) {
		int trailingBytes = buffer.readableBytes();
		if (trailingBytes != 0) {
			throw new IllegalStateException(packetName + " contains " + trailingBytes
					+ " unexpected trailing byte(s).");
		}
	}
}
