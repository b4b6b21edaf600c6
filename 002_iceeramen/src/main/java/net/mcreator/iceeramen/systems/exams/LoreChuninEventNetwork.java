/*
 * Carries the hosted Chunin event between client and server in two directions. Clients send one of
 * four team or drop actions, tagged with an event id and revision, which the server passes on its
 * main thread to the event service. The server sends each player an NBT snapshot, which runs only
 * on the client and goes to the client bootstrap. Both decoders reject leftover bytes, and
 * constructors re-check every field, so a malformed packet fails while decoding.
 */
package net.mcreator.iceeramen.systems.exams;

import java.util.UUID;
import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.client.exams.LoreChuninEventClientBootstrap;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.PacketBuffer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.network.NetworkDirection;
import net.minecraftforge.fml.network.NetworkEvent;
import net.minecraftforge.fml.network.PacketDistributor;

@IceeramenModElements.ModElement.Tag
public final class LoreChuninEventNetwork extends IceeramenModElements.ModElement {
	public LoreChuninEventNetwork(IceeramenModElements elements) {
		// Registers both messages under ids 172 and 173; encode and decode must stay paired, since
		// each reads fields back in the exact order they were written.
		super(elements, 12_273);
		elements.addNetworkMessage(172, ActionC2SPacket.class, ActionC2SPacket::encode, ActionC2SPacket::decode,
				ActionC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
		elements.addNetworkMessage(173, SnapshotS2CPacket.class, SnapshotS2CPacket::encode, SnapshotS2CPacket::decode,
				SnapshotS2CPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
	}

	public enum Action {
		CONFIRM_TEAM, READY, DROP_HEAVEN, DROP_EARTH
	}

	public static final class ActionC2SPacket {
		private final UUID eventId;
		private final int revision;
		private final Action action;
		private final int teamId;

		/**
		 * Only CONFIRM_TEAM carries a team, limited to 0 to 65535; every other action must pass
		 * -1, and revision may not be negative.
		 */
		ActionC2SPacket(UUID eventId, int revision, Action action, int teamId) {
			if (eventId == null || revision < 0 || action == null
					|| (action == Action.CONFIRM_TEAM ? teamId < 0 || teamId > 0xFFFF : teamId != -1))
				throw new IllegalArgumentException("Invalid hosted Chunin event action.");
			this.eventId = eventId;
			this.revision = revision;
			this.action = action;
			this.teamId = teamId;
		}

		/**
		 * The action travels as its enum ordinal in one byte, so reordering or inserting Action
		 * constants changes what existing ordinals mean on the other side.
		 */
		static void encode(ActionC2SPacket message, PacketBuffer buffer) {
			buffer.func_179252_a(message.eventId);
			buffer.func_150787_b(message.revision);
			buffer.writeByte(message.action.ordinal());
			buffer.func_150787_b(message.teamId);
		}

		static ActionC2SPacket decode(PacketBuffer buffer) {
			UUID eventId = buffer.func_179253_g();
			int revision = buffer.func_150792_a();
			int ordinal = buffer.readUnsignedByte();
			int teamId = buffer.func_150792_a();
			// The trailing-byte check runs before the ordinal check, and the constructor then
			// re-validates revision and team id, so any inconsistent combination throws here.
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Hosted Chunin event action");
			if (ordinal >= Action.values().length)
				throw new IllegalArgumentException("Unknown hosted Chunin event action.");
			return new ActionC2SPacket(eventId, revision, Action.values()[ordinal], teamId);
		}

		UUID getEventId() {
			return eventId;
		}

		int getRevision() {
			return revision;
		}

		Action getAction() {
			return action;
		}

		int getTeamId() {
			return teamId;
		}

		/**
		 * Packets without a sending player are dropped, but still marked handled. The action goes
		 * on as its enum name, with the work queued for the server thread rather than run on the
		 * network thread.
		 */
		private static void handle(ActionC2SPacket message, Supplier<NetworkEvent.Context> supplier) {
			NetworkEvent.Context context = supplier.get();
			ServerPlayerEntity player = context.getSender();
			if (player != null) {
				context.enqueueWork(() -> LoreChuninEventService.handleAction(player, message.eventId, message.revision,
						message.action.name(), message.teamId));
			}
			context.setPacketHandled(true);
		}
	}

	public static final class SnapshotS2CPacket {
		private final CompoundNBT payload;

		SnapshotS2CPacket(CompoundNBT payload) {
			if (payload == null)
				throw new IllegalArgumentException("Missing hosted Chunin event snapshot.");
			// Stores a copy, so later edits to the caller's tag do not change what gets encoded.
			this.payload = payload.func_74737_b();
		}

		static void encode(SnapshotS2CPacket message, PacketBuffer buffer) {
			buffer.func_150786_a(message.payload);
		}

		static SnapshotS2CPacket decode(PacketBuffer buffer) {
			CompoundNBT payload = buffer.func_150793_b();
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Hosted Chunin event snapshot");
			return new SnapshotS2CPacket(payload);
		}

		CompoundNBT getPayload() {
			return payload.func_74737_b();
		}

		/**
		 * The client hand-off runs only on the client side and receives yet another copy of the
		 * stored payload.
		 */
		private static void handle(SnapshotS2CPacket message, Supplier<NetworkEvent.Context> supplier) {
			NetworkEvent.Context context = supplier.get();
			context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
					() -> () -> LoreChuninEventClientBootstrap.handleSnapshot(message.payload.func_74737_b())));
			context.setPacketHandled(true);
		}
	}

	/**
	 * Null player or snapshot makes this a silent no-op; the snapshot goes to that one player
	 * only.
	 */
	public static void sendSnapshot(ServerPlayerEntity player, CompoundNBT snapshot) {
		if (player == null || snapshot == null)
			return;
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player), new SnapshotS2CPacket(snapshot));
	}

	/**
	 * Only null arguments are skipped here; a negative revision or a team id that does not match
	 * the action still throws from the packet constructor.
	 */
	public static void sendAction(UUID eventId, int revision, Action action, int teamId) {
		if (eventId == null || action == null)
			return;
		IceeramenMod.PACKET_HANDLER.sendToServer(new ActionC2SPacket(eventId, revision, action, teamId));
	}
}
