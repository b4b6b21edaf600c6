/*
 * Defines a client-to-server keybind packet holding two ints, a type and a press duration, plus a
 * server handler that checks the packet and then does nothing else. The constructor registers the
 * message with its encoder, decoding constructor and handler in the PLAY_TO_SERVER direction.
 * initElements hands a client key handler's class name to ClientOnlyExecutor. Both construction
 * paths run the same checks, and the handler repeats them on the queued work before discarding the
 * input, so a bad packet throws instead of reaching the empty body.
 */
package net.mcreator.iceeramen.keybind;

import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.util.ClientOnlyExecutor;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.PacketBuffer;
import net.minecraftforge.fml.network.NetworkDirection;
import net.minecraftforge.fml.network.NetworkEvent;

@IceeramenModElements.ModElement.Tag
public class BodyFlickerInputNetwork extends IceeramenModElements.ModElement {
	/**
	 * Kept as a string so this class holds no compile-time reference to the handler class.
	 * ClientOnlyExecutor.run receives it together with the method name "register".
	 */
	private static final String CLIENT_HANDLER =
			"net.mcreator.iceeramen.client.input.PerfectSusanooFlightClientKeyHandler";

	public BodyFlickerInputNetwork(IceeramenModElements instance) {
		super(instance, 2310);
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

		/**
		 * Reads the two ints in the order buffer writes them, then requires the buffer to be
		 * empty. For example, a payload with 4 extra bytes fails with "contains 4 unexpected
		 * trailing byte(s)."
		 */
		public KeyBindingPressedMessage(PacketBuffer buffer) {
			this.type = requireKeybindType(buffer.readInt());
			this.pressedms = requirePressDuration(buffer.readInt());
			requireNoTrailingBytes(buffer, "Retired Body Flicker keybind packet");
		}

		public static void buffer(KeyBindingPressedMessage message, PacketBuffer buffer) {
			if (message == null) {
				throw new IllegalArgumentException(
						"Retired Body Flicker keybind packet requires a payload.");
			}
			buffer.writeInt(message.type);
			buffer.writeInt(message.pressedms);
		}

		public static void handler(KeyBindingPressedMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			// enqueueWork defers the checks to the work queue, so context.getSender() is read
			// there. The packet is marked handled at once, even if those checks later throw.
			context.enqueueWork(() -> consumeRetiredInput(context.getSender(), message.type, message.pressedms));
			context.setPacketHandled(true);
		}
	}

	// The keybind no longer triggers anything; the packet is only validated and discarded.
	private static void consumeRetiredInput(ServerPlayerEntity player, int type, int pressedms) {
		if (player == null) {
			throw new IllegalStateException("Retired Body Flicker keybind packet has no server player sender.");
		}
		requireKeybindType(type);
		requirePressDuration(pressedms);
	}

	private static int requireKeybindType(int type) {
		if (type != 1)
			throw new IllegalArgumentException(
					"Unknown retired Body Flicker keybind packet type: " + type);
		return type;
	}

	private static int requirePressDuration(int pressedms) {
		if (pressedms < 0)
			throw new IllegalArgumentException(
					"Retired Body Flicker keybind packet duration cannot be negative: " + pressedms);
		return pressedms;
	}

	private static void requireNoTrailingBytes(PacketBuffer buffer, String packetName) {
		int trailingBytes = buffer.readableBytes();
		if (trailingBytes != 0)
			throw new IllegalStateException(packetName + " contains " + trailingBytes
					+ " unexpected trailing byte(s).");
	}
}
