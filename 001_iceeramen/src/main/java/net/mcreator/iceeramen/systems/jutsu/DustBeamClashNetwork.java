/*
 * Registers the two network messages of the beam clash and gives the server a way to send them.
 * The client sends a one-char input, which is checked in the constructor and then handed to
 * DustBeamClashService.handleInput on the main thread. The server sends sync messages to a single
 * player: sendSync for a running session and sendClose to end one. On the client, each sync
 * message is passed to DustBeamClashClientState.acceptSync. For each message, encode and decode
 * must read and write the fields in the same order.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.PacketBuffer;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.network.NetworkEvent;
import net.minecraftforge.fml.network.PacketDistributor;

@IceeramenModElements.ModElement.Tag
public class DustBeamClashNetwork extends IceeramenModElements.ModElement {

	public DustBeamClashNetwork(IceeramenModElements elements) {
		super(elements, 10006);
		elements.addNetworkMessage(DustBeamClashInputC2SPacket.class, DustBeamClashInputC2SPacket::encode, DustBeamClashInputC2SPacket::decode,
				DustBeamClashInputC2SPacket::handle);
		elements.addNetworkMessage(DustBeamClashSyncS2CPacket.class, DustBeamClashSyncS2CPacket::encode, DustBeamClashSyncS2CPacket::decode,
				DustBeamClashSyncS2CPacket::handle);
	}

	/**
	 * Checks the recipient and all three vectors before anything is sent, so a null throws
	 * IllegalArgumentException and nothing goes out. The packet it builds always has active set to
	 * true.
	 */
	public static void sendSync(ServerPlayerEntity player, int sessionId, char prompt, int ownScoreUnits, int opponentScoreUnits, int remainingTicks,
			Vector3d collisionPoint, Vector3d originA, Vector3d originB, boolean resolving, boolean force) {
		requirePlayer(player, "Dust Beam Clash sync");
		requireVector(collisionPoint, "Dust Beam Clash sync collision point");
		requireVector(originA, "Dust Beam Clash sync origin A");
		requireVector(originB, "Dust Beam Clash sync origin B");
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player),
				new DustBeamClashSyncS2CPacket(true, sessionId, prompt, ownScoreUnits, opponentScoreUnits, remainingTicks, collisionPoint, originA,
						originB, resolving, force));
	}

	/**
	 * Sends an inactive packet with zeroed numbers and force set to true. The vectors are filled
	 * with Vector3d.field_186680_a because the sync constructor rejects null vectors.
	 */
	public static void sendClose(ServerPlayerEntity player, int sessionId) {
		requirePlayer(player, "Dust Beam Clash close");
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player),
				new DustBeamClashSyncS2CPacket(false, sessionId, (char) 0, 0, 0, 0, Vector3d.field_186680_a, Vector3d.field_186680_a, Vector3d.field_186680_a, false, true));
	}

	/**
	 * Throws with the caller's source text in the message. It returns the argument so callers can
	 * use it inline.
	 */
	private static ServerPlayerEntity requirePlayer(ServerPlayerEntity player, String source) {
		if (player == null)
			throw new IllegalArgumentException(source + " requires a server player recipient.");
		return player;
	}

	private static Vector3d requireVector(Vector3d vector, String source) {
		if (vector == null)
			throw new IllegalArgumentException(source + " requires a vector.");
		return vector;
	}

	public static class DustBeamClashInputC2SPacket {
		private final char input;

		public DustBeamClashInputC2SPacket(char input) {
			// The check runs in the constructor, so both packets built on the client and packets
			// decoded on the server pass through requireValidInput. A bad char on the wire throws
			// during decode, before handle is reached.
			this.input = DustBeamClashService.requireValidInput(input, "Dust Beam Clash input packet");
		}

		public static void encode(DustBeamClashInputC2SPacket message, PacketBuffer buffer) {
			StrictPacketValidator.requirePayload(message, "Dust Beam Clash input packet");
			// The char is written with func_150787_b, and decode casts the value read back to
			// char. Only values in the char range survive the round trip.
			buffer.func_150787_b(message.input);
		}

		public static DustBeamClashInputC2SPacket decode(PacketBuffer buffer) {
			DustBeamClashInputC2SPacket packet = new DustBeamClashInputC2SPacket((char) buffer.func_150792_a());
			// This runs after the single value is read, so any extra bytes in the payload cause
			// the packet to be rejected.
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Dust Beam Clash input packet");
			return packet;
		}

		public static void handle(DustBeamClashInputC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			StrictPacketValidator.requirePayload(message, "Dust Beam Clash input packet");
			// The sender is looked up inside the queued work, so a missing sender throws
			// IllegalStateException on the main thread rather than in the network handler.
			context.enqueueWork(() -> DustBeamClashService.handleInput(requireSender(context), message.input));
			context.setPacketHandled(true);
		}

		private static ServerPlayerEntity requireSender(NetworkEvent.Context context) {
			if (context == null || context.getSender() == null)
				throw new IllegalStateException("Dust Beam Clash input packet requires a server player sender.");
			return context.getSender();
		}
	}

	public static class DustBeamClashSyncS2CPacket {
		private final boolean active;
		private final int sessionId;
		private final char prompt;
		private final int ownScoreUnits;
		private final int opponentScoreUnits;
		private final int remainingTicks;
		private final Vector3d collisionPoint;
		private final Vector3d originA;
		private final Vector3d originB;
		private final boolean resolving;
		private final boolean force;

		public DustBeamClashSyncS2CPacket(boolean active, int sessionId, char prompt, int ownScoreUnits, int opponentScoreUnits, int remainingTicks,
				Vector3d collisionPoint, Vector3d originA, Vector3d originB, boolean resolving, boolean force) {
			this.active = active;
			this.sessionId = sessionId;
			this.prompt = prompt;
			this.ownScoreUnits = ownScoreUnits;
			this.opponentScoreUnits = opponentScoreUnits;
			this.remainingTicks = remainingTicks;
			// The null checks only matter for direct callers, because decode always builds all
			// three vectors.
			this.collisionPoint = requireVector(collisionPoint, "Dust Beam Clash sync collision point");
			this.originA = requireVector(originA, "Dust Beam Clash sync origin A");
			this.originB = requireVector(originB, "Dust Beam Clash sync origin B");
			this.resolving = resolving;
			this.force = force;
		}

		/**
		 * The order on the wire is: active; sessionId, prompt, both scores and remainingTicks
		 * through func_150787_b; nine doubles giving x, y and z for the collision point, origin A
		 * and origin B; then resolving and force. Decode must read them in exactly this order.
		 */
		public static void encode(DustBeamClashSyncS2CPacket message, PacketBuffer buffer) {
			StrictPacketValidator.requirePayload(message, "Dust Beam Clash sync packet");
			buffer.writeBoolean(message.active);
			buffer.func_150787_b(message.sessionId);
			buffer.func_150787_b(message.prompt);
			buffer.func_150787_b(message.ownScoreUnits);
			buffer.func_150787_b(message.opponentScoreUnits);
			buffer.func_150787_b(message.remainingTicks);
			buffer.writeDouble(message.collisionPoint.field_72450_a);
			buffer.writeDouble(message.collisionPoint.field_72448_b);
			buffer.writeDouble(message.collisionPoint.field_72449_c);
			buffer.writeDouble(message.originA.field_72450_a);
			buffer.writeDouble(message.originA.field_72448_b);
			buffer.writeDouble(message.originA.field_72449_c);
			buffer.writeDouble(message.originB.field_72450_a);
			buffer.writeDouble(message.originB.field_72448_b);
			buffer.writeDouble(message.originB.field_72449_c);
			buffer.writeBoolean(message.resolving);
			buffer.writeBoolean(message.force);
		}

		public static DustBeamClashSyncS2CPacket decode(PacketBuffer buffer) {
			boolean active = buffer.readBoolean();
			int sessionId = buffer.func_150792_a();
			char prompt = (char) buffer.func_150792_a();
			int ownScoreUnits = buffer.func_150792_a();
			int opponentScoreUnits = buffer.func_150792_a();
			int remainingTicks = buffer.func_150792_a();
			Vector3d collisionPoint = new Vector3d(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
			Vector3d originA = new Vector3d(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
			Vector3d originB = new Vector3d(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
			boolean resolving = buffer.readBoolean();
			boolean force = buffer.readBoolean();
			DustBeamClashSyncS2CPacket packet = new DustBeamClashSyncS2CPacket(active, sessionId, prompt, ownScoreUnits, opponentScoreUnits,
					remainingTicks, collisionPoint, originA, originB, resolving, force);
			// The check runs after every field has been read, so a payload longer than the layout
			// above is rejected instead of being silently ignored.
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Dust Beam Clash sync packet");
			return packet;
		}

		public static void handle(DustBeamClashSyncS2CPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			StrictPacketValidator.requirePayload(message, "Dust Beam Clash sync packet");
			NetworkEvent.Context context = contextSupplier.get();
			// All values are copied into locals before the work is queued, so the lambda captures
			// plain values and not the message object.
			final boolean active = message.active;
			final int sessionId = message.sessionId;
			final char prompt = message.prompt;
			final int ownScoreUnits = message.ownScoreUnits;
			final int opponentScoreUnits = message.opponentScoreUnits;
			final int remainingTicks = message.remainingTicks;
			final Vector3d collisionPoint = message.collisionPoint;
			final Vector3d originA = message.originA;
			final Vector3d originB = message.originB;
			final boolean resolving = message.resolving;
			final boolean force = message.force;
			// DistExecutor runs the nested supplier only on the client dist, so
			// DustBeamClashClientState is only touched there.
			context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> DustBeamClashClientState.acceptSync(active, sessionId,
					prompt, ownScoreUnits, opponentScoreUnits, remainingTicks, collisionPoint, originA, originB, resolving, force)));
			context.setPacketHandled(true);
		}
	}
}
