/*
 * Carries a Chakra Control key press to the server and flips chakra control through
 * ChakraWaterWalkSystem for whoever sent it. KeyBindingPressedMessage is registered once in the
 * constructor as two big-endian ints, type then pressedms. Reading rejects any type other than 1,
 * any negative duration and any leftover bytes. The handler queues pressAction on the main thread,
 * and pressAction repeats those checks and requires a sending player. The client side is wired up
 * separately in initElements, by naming the handler class as a string.
 */
package net.mcreator.iceeramen.keybind;

import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.systems.movement.ChakraWaterWalkSystem;
import net.mcreator.iceeramen.util.ClientOnlyExecutor;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.PacketBuffer;
import net.minecraftforge.fml.network.NetworkEvent;

@IceeramenModElements.ModElement.Tag
public class ChakraControlInputNetwork extends IceeramenModElements.ModElement {
	private static final String CLIENT_HANDLER = "net.mcreator.iceeramen.client.input.ChakraControlClientKeyHandler";

	public ChakraControlInputNetwork(IceeramenModElements instance) {
		super(instance, 2299);
		elements.addNetworkMessage(KeyBindingPressedMessage.class, KeyBindingPressedMessage::buffer, KeyBindingPressedMessage::new,
				KeyBindingPressedMessage::handler);
	}

	@Override
	public void initElements() {
		ClientOnlyExecutor.run(CLIENT_HANDLER, "register");
	}

	/**
	 * The sender is null when the message was not sent by a server player, and this method refuses
	 * that case with an IllegalStateException instead of toggling.
	 */
	private static void pressAction(ServerPlayerEntity player, int type, int pressedms) {
		if (player == null) {
			throw new IllegalStateException("Chakra Control keybind packet has no server player sender.");
		}

		requireKeybindType(type);
		requirePressDuration(pressedms);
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
			throw new IllegalArgumentException("Chakra Control keybind packet duration cannot be negative: " + pressedms);
		}

		return pressedms;
	}

	/**
	 * This runs after both ints are read, so any byte past the first 8 fails the decode. For
	 * example, 10 bytes leave 2 and produce "contains 2 unexpected trailing byte(s)".
	 */
	private static void requireNoTrailingBytes(PacketBuffer buffer, String packetName) {
		int trailingBytes = buffer.readableBytes();
		if (trailingBytes != 0) {
			throw new IllegalStateException(packetName + " contains " + trailingBytes + " unexpected trailing byte(s).");
		}
	}

	public static class KeyBindingPressedMessage {
		int type, pressedms;

		public KeyBindingPressedMessage(int type, int pressedms) {
			this.type = requireKeybindType(type);
			this.pressedms = requirePressDuration(pressedms);
		}

		public KeyBindingPressedMessage(PacketBuffer buffer) {
			this.type = requireKeybindType(buffer.readInt());
			this.pressedms = requirePressDuration(buffer.readInt());
			requireNoTrailingBytes(buffer, "Chakra Control keybind packet");
		}

		/**
		 * A null message is rejected before either int is written, so no partial payload reaches
		 * the buffer.
		 */
		public static void buffer(KeyBindingPressedMessage message, PacketBuffer buffer) {
			if (message == null) {
				throw new IllegalArgumentException("Chakra Control keybind packet requires a payload.");
			}

			buffer.writeInt(message.type);
			buffer.writeInt(message.pressedms);
		}

		public static void handler(KeyBindingPressedMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			// The toggle is deferred with enqueueWork rather than run directly in the handler, and
			// the packet is flagged handled immediately after queuing.
			context.enqueueWork(() -> pressAction(context.getSender(), message.type, message.pressedms));
			context.setPacketHandled(true);
		}
	}
}
