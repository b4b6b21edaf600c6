/*
 * Registers the leadership screen's three network messages and the village rogue server config
 * when this mod element is constructed. A client sends OpenC2SPacket, which has no payload, to
 * request the screen, or ActionC2SPacket, which carries an action and a target UUID; each handler
 * queues work that passes the packet's sender to VillageLeadershipService. The server replies
 * through send, which wraps an NBT snapshot in SnapshotS2CPacket for a single player, and on
 * arrival the client hands it to a handler reached through ClientOnlyExecutor by class name. Every
 * decoder rejects trailing bytes, so each payload must match its encoder exactly.
 */
package net.mcreator.iceeramen.systems.governance;

import java.util.UUID;
import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.util.ClientOnlyExecutor;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.PacketBuffer;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.network.NetworkDirection;
import net.minecraftforge.fml.network.NetworkEvent;
import net.minecraftforge.fml.network.PacketDistributor;

/** Network messages for the village leadership screen. */
@IceeramenModElements.ModElement.Tag
public final class VillageLeadershipNetwork extends IceeramenModElements.ModElement {
	/**
	 * Class name handed to ClientOnlyExecutor for both the register call and snapshot delivery.
	 */
	private static final String CLIENT = "net.mcreator.iceeramen.client.network.VillageLeadershipClientHandler";

	public VillageLeadershipNetwork(IceeramenModElements elements) {
		super(elements, 10190);
		// Registered in the constructor alongside the messages, so it happens once, when this
		// element is built.
		ModLoadingContext.get().registerConfig(ModConfig.Type.SERVER, VillageRogueConfig.SPEC, "iceeramen-village-rogue.toml");
		// Open and Action travel only client to server; Snapshot travels only server to client.
		elements.addNetworkMessage(178, OpenC2SPacket.class, OpenC2SPacket::encode, OpenC2SPacket::decode,
				OpenC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
		elements.addNetworkMessage(179, ActionC2SPacket.class, ActionC2SPacket::encode, ActionC2SPacket::decode,
				ActionC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
		elements.addNetworkMessage(180, SnapshotS2CPacket.class, SnapshotS2CPacket::encode,
				SnapshotS2CPacket::decode, SnapshotS2CPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
	}

	@Override
	public void initElements() {
		// Invokes the client handler's register method through ClientOnlyExecutor during element
		// initialization.
		ClientOnlyExecutor.run(CLIENT, "register");
	}

	/**
	 * Addresses only the given player; open is passed unchanged to the client handler's snapshot
	 * method.
	 */
	public static void send(ServerPlayerEntity player, CompoundNBT snapshot, boolean open) {
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player),
				new SnapshotS2CPacket(snapshot, open));
	}

	public static final class OpenC2SPacket {
		/**
		 * Writes no bytes; the validator call only checks the message, so decode expects an empty
		 * buffer.
		 */
		public static void encode(OpenC2SPacket message, PacketBuffer buffer) {
			StrictPacketValidator.requirePayload(message, "Leadership open");
		}

		public static OpenC2SPacket decode(PacketBuffer buffer) {
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Leadership open");
			return new OpenC2SPacket();
		}

		public static void handle(OpenC2SPacket message, Supplier<NetworkEvent.Context> supplier) {
			NetworkEvent.Context context = supplier.get();
			// The sender is read inside the queued task, and the service always receives true for
			// this request.
			context.enqueueWork(() -> VillageLeadershipService.open(context.getSender(), true));
			context.setPacketHandled(true);
		}
	}

	public static final class ActionC2SPacket {
		private final VillageLeadershipService.Action action;
		private final UUID target;

		public ActionC2SPacket(VillageLeadershipService.Action action, UUID target) {
			// Both fields are required, so a decoded message always carries an action and a
			// target.
			if (action == null || target == null)
				throw new IllegalArgumentException("Leadership action and target are required.");
			this.action = action;
			this.target = target;
		}

		public static void encode(ActionC2SPacket message, PacketBuffer buffer) {
			// The action travels by ordinal, so reordering VillageLeadershipService.Action changes
			// the wire format for both sides.
			buffer.func_150787_b(message.action.ordinal());
			buffer.func_179252_a(message.target);
		}

		public static ActionC2SPacket decode(PacketBuffer buffer) {
			int ordinal = buffer.func_150792_a();
			// Range-checks the ordinal before indexing values(), turning a bad value into
			// IllegalArgumentException instead of an array index error.
			if (ordinal < 0 || ordinal >= VillageLeadershipService.Action.values().length)
				throw new IllegalArgumentException("Unknown leadership action.");
			ActionC2SPacket message = new ActionC2SPacket(VillageLeadershipService.Action.values()[ordinal],
					buffer.func_179253_g());
			// Checked after the UUID is read, so any bytes past the target fail the packet.
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Leadership action");
			return message;
		}

		public static void handle(ActionC2SPacket message, Supplier<NetworkEvent.Context> supplier) {
			NetworkEvent.Context context = supplier.get();
			context.enqueueWork(() -> VillageLeadershipService.action(context.getSender(), message.action,
					message.target));
			context.setPacketHandled(true);
		}
	}

	public static final class SnapshotS2CPacket {
		private final CompoundNBT snapshot;
		private final boolean open;

		public SnapshotS2CPacket(CompoundNBT snapshot, boolean open) {
			this.snapshot = snapshot.func_74737_b();
			this.open = open;
		}

		public static void encode(SnapshotS2CPacket message, PacketBuffer buffer) {
			// Boolean first, then the tag; decode reads them back in the same order.
			buffer.writeBoolean(message.open);
			buffer.func_150786_a(message.snapshot);
		}

		public static SnapshotS2CPacket decode(PacketBuffer buffer) {
			boolean open = buffer.readBoolean();
			CompoundNBT tag = buffer.func_150793_b();
			// A null tag read from the buffer is rejected rather than passed on to the client
			// handler.
			if (tag == null)
				throw new IllegalArgumentException("Missing leadership snapshot.");
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Leadership snapshot");
			return new SnapshotS2CPacket(tag, open);
		}

		public static void handle(SnapshotS2CPacket message, Supplier<NetworkEvent.Context> supplier) {
			NetworkEvent.Context context = supplier.get();
			context.enqueueWork(() -> ClientOnlyExecutor.run(CLIENT, "snapshot",
					new Class[] { CompoundNBT.class, boolean.class }, message.snapshot, message.open));
			context.setPacketHandled(true);
		}
	}
}
