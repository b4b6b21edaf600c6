/*
 * Receives a Substitution key press on the server, attempts the cast through
 * SubstitutionJutsuSystem and, only when the cast succeeds, informs ShinobiTutorialSystem. The
 * message format and validation are the same as the other keybind packets: two ints, type fixed at
 * 1, non-negative duration, no trailing bytes. Validation happens both while decoding and again in
 * pressAction. pressAction additionally insists on a server-side player world before casting.
 * initElements hands the client key handler's class name to ClientOnlyExecutor to register input.
 */
package net.mcreator.iceeramen.keybind;

import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.systems.jutsu.SubstitutionJutsuSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiTutorialSystem;
import net.mcreator.iceeramen.util.ClientOnlyExecutor;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.PacketBuffer;
import net.minecraftforge.fml.network.NetworkEvent;

@IceeramenModElements.ModElement.Tag
public class SubstitutionJutsuInputNetwork extends IceeramenModElements.ModElement {
	private static final String CLIENT_HANDLER = "net.mcreator.iceeramen.client.input.SubstitutionJutsuClientKeyHandler";

	public SubstitutionJutsuInputNetwork(IceeramenModElements instance) {
		super(instance, 2305);
		elements.addNetworkMessage(KeyBindingPressedMessage.class, KeyBindingPressedMessage::buffer, KeyBindingPressedMessage::new,
				KeyBindingPressedMessage::handler);
	}

	@Override
	public void initElements() {
		ClientOnlyExecutor.run(CLIENT_HANDLER, "register");
	}

	private static void pressAction(ServerPlayerEntity player, int type, int pressedms) {
		if (player == null) {
			throw new IllegalStateException("Substitution keybind packet has no server player sender.");
		}

		requireKeybindType(type);
		requirePressDuration(pressedms);
		// Beyond the sender check, the player's field_70170_p must be present and its
		// field_72995_K flag clear. Otherwise the press is refused with the
		// must-be-handled-on-the-server message.
		if (player.field_70170_p == null || player.field_70170_p.field_72995_K) {
			throw new IllegalStateException("Substitution keybind packet must be handled on the server.");
		}

		// onSubstitutionPerformed is reached only when tryCast returns true, so a refused cast
		// leaves the tutorial untouched.
		if (SubstitutionJutsuSystem.tryCast(player)) {
			ShinobiTutorialSystem.onSubstitutionPerformed(player);
		}
	}

	/**
	 * This returns its argument so the constructors can validate and assign in one expression. 1
	 * is the only accepted value: 2, for example, throws "Unknown Substitution keybind packet
	 * type: 2".
	 */
	private static int requireKeybindType(int type) {
		if (type != 1) {
			throw new IllegalArgumentException("Unknown Substitution keybind packet type: " + type);
		}

		return type;
	}

	private static int requirePressDuration(int pressedms) {
		if (pressedms < 0) {
			throw new IllegalArgumentException("Substitution keybind packet duration cannot be negative: " + pressedms);
		}

		return pressedms;
	}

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
			// The cast and tutorial update run later on the queued work, and the packet is already
			// marked handled by then.
			NetworkEvent.Context context = contextSupplier.get();
			context.enqueueWork(() -> pressAction(context.getSender(), message.type, message.pressedms));
			context.setPacketHandled(true);
		}
	}
}
