/*
 * Sends a Substitution key press from client to server, where the sender attempts the jutsu and
 * tutorial progress is recorded only on success. The type must be 1 and the press duration
 * non-negative. These are checked when a message is built and when it is decoded, where leftover
 * bytes are also rejected, and again in pressAction. The handler queues pressAction on the network
 * context's work queue and marks the packet handled. pressAction then rejects a null sender, and a
 * player whose field_70170_p is null or has field_72995_K set, before calling
 * SubstitutionJutsuSystem.tryCast.
 */
package net.mcreator.iceeramen.keybind;

import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.systems.jutsu.SubstitutionJutsuSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiTutorialSystem;
import net.mcreator.iceeramen.util.ClientOnlyExecutor;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.PacketBuffer;
import net.minecraftforge.fml.network.NetworkDirection;
import net.minecraftforge.fml.network.NetworkEvent;

@IceeramenModElements.ModElement.Tag
public class SubstitutionJutsuInputNetwork extends IceeramenModElements.ModElement {
	private static final String CLIENT_HANDLER =
			"net.mcreator.iceeramen.client.input.SubstitutionJutsuClientKeyHandler";

	public SubstitutionJutsuInputNetwork(IceeramenModElements instance) {
		super(instance, 2305);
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
			// After the two 4-byte ints, a nonzero readableBytes count means the payload had a
			// different layout. Decoding then fails rather than dropping the extra data.
			requireNoTrailingBytes(buffer, "Substitution keybind packet");
		}

		public static void buffer(KeyBindingPressedMessage message, PacketBuffer buffer) {
			if (message == null) {
				throw new IllegalArgumentException("Substitution keybind packet requires a payload.");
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
			throw new IllegalStateException("Substitution keybind packet has no server player sender.");
		}
		requireKeybindType(type);
		requirePressDuration(pressedms);
		// Runs after the type and duration checks, so a malformed packet reports its payload error
		// first.
		if (player.field_70170_p == null || player.field_70170_p.field_72995_K) {
			throw new IllegalStateException("Substitution keybind packet must be handled on the server.");
		}
		// onSubstitutionPerformed runs only when tryCast returns true, so a failed cast leaves
		// tutorial progress unchanged.
		if (SubstitutionJutsuSystem.tryCast(player)) {
			ShinobiTutorialSystem.onSubstitutionPerformed(player);
		}
	}

	private static int requireKeybindType(int type) {
		if (type != 1) {
			throw new IllegalArgumentException("Unknown Substitution keybind packet type: " + type);
		}
		return type;
	}

	private static int requirePressDuration(int pressedms) {
		if (pressedms < 0) {
			throw new IllegalArgumentException(
					"Substitution keybind packet duration cannot be negative: " + pressedms);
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
