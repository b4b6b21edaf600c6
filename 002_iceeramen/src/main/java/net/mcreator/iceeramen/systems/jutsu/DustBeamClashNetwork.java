/*
 * Registers and builds the two Dust Beam Clash packets: the client sends one input character, and
 * the server sends one player the clash state to show. Both packets check their contents in the
 * constructor, so a bad value fails when the packet is built to send and again when it is decoded.
 * Decode also rejects leftover bytes. Each handler passes its work to the main thread through
 * enqueueWork, and the sync handler runs the client state update only on the client dist.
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
import net.minecraftforge.fml.network.NetworkDirection;
import net.minecraftforge.fml.network.NetworkEvent;
import net.minecraftforge.fml.network.PacketDistributor;

@IceeramenModElements.ModElement.Tag
public class DustBeamClashNetwork extends IceeramenModElements.ModElement {
	public DustBeamClashNetwork(IceeramenModElements instance) {
		// The element's number goes to the base element. The input packet is registered for
		// client-to-server travel and the sync packet for server-to-client travel, each with its
		// own encode, decode and handle methods.
		super(instance, 10006);
		this.elements.addNetworkMessage(DustBeamClashInputC2SPacket.class,
				DustBeamClashInputC2SPacket::encode, DustBeamClashInputC2SPacket::decode,
				DustBeamClashInputC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
		this.elements.addNetworkMessage(DustBeamClashSyncS2CPacket.class,
				DustBeamClashSyncS2CPacket::encode, DustBeamClashSyncS2CPacket::decode,
				DustBeamClashSyncS2CPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
	}

	/**
	 * Sends an active sync to this one player only. A null player or any null vector throws before
	 * a packet is built.
	 */
	public static void sendSync(ServerPlayerEntity player, int sessionId, char prompt,
			int ownScoreUnits, int opponentScoreUnits, int remainingTicks,
			Vector3d collisionPoint, Vector3d originA, Vector3d originB,
			int beamProfileA, int beamProfileB, boolean resolving, boolean force) {
		requirePlayer(player, "Dust Beam Clash sync");
		requireVector(collisionPoint, "Dust Beam Clash sync collision point");
		requireVector(originA, "Dust Beam Clash sync origin A");
		requireVector(originB, "Dust Beam Clash sync origin B");
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player),
				new DustBeamClashSyncS2CPacket(true, sessionId, prompt, ownScoreUnits,
						opponentScoreUnits, remainingTicks, collisionPoint, originA,
						originB, beamProfileA, beamProfileB, resolving, force));
	}

	/**
	 * Ends the clash on the client by sending a sync with active set to false. The prompt, scores
	 * and ticks are zero, and the fixed vectors and the default beam profile on both sides still
	 * pass the constructor checks. Force is set.
	 */
	public static void sendClose(ServerPlayerEntity player, int sessionId) {
		requirePlayer(player, "Dust Beam Clash close");
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player),
				new DustBeamClashSyncS2CPacket(false, sessionId, '\0', 0, 0, 0,
						Vector3d.field_186680_a, Vector3d.field_186680_a,
						Vector3d.field_186680_a,
						KekkeiJutsuEntities.DustBeamEntity.BeamProfile.DUST_CYLINDER
								.getNetworkId(),
						KekkeiJutsuEntities.DustBeamEntity.BeamProfile.DUST_CYLINDER
								.getNetworkId(),
						false, true));
	}

	private static ServerPlayerEntity requirePlayer(ServerPlayerEntity player, String source) {
		if (player == null) {
			throw new IllegalArgumentException(source + " requires a server player recipient.");
		}
		return player;
	}

	private static Vector3d requireVector(Vector3d vector, String source) {
		if (vector == null) {
			throw new IllegalArgumentException(source + " requires a vector.");
		}
		return vector;
	}

	public static class DustBeamClashInputC2SPacket {
		/**
		 * The constructor passes the character to the service's input check, so the same rule
		 * guards packets built locally and packets decoded from the wire.
		 */
		private final char input;

		public DustBeamClashInputC2SPacket(char input) {
			this.input = DustBeamClashService.requireValidInput(input,
					"Dust Beam Clash input packet");
		}

		public static void encode(DustBeamClashInputC2SPacket message, PacketBuffer buffer) {
			StrictPacketValidator.requirePayload(message, "Dust Beam Clash input packet");
			buffer.func_150787_b(message.input);
		}

		/**
		 * The int read from the buffer is cast to char before the check, so only its low 16 bits
		 * reach the input rule. Any bytes left after it make decode fail.
		 */
		public static DustBeamClashInputC2SPacket decode(PacketBuffer buffer) {
			DustBeamClashInputC2SPacket packet =
					new DustBeamClashInputC2SPacket((char) buffer.func_150792_a());
			StrictPacketValidator.requireNoTrailingBytes(
					buffer, "Dust Beam Clash input packet");
			return packet;
		}

		public static void handle(DustBeamClashInputC2SPacket message,
				Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			StrictPacketValidator.requirePayload(message, "Dust Beam Clash input packet");
			// The sender is looked up inside the queued task, so a missing sender throws there on
			// the main thread. The packet is already marked handled by then.
			context.enqueueWork(() -> DustBeamClashService.handleInput(
					requireSender(context), message.input));
			context.setPacketHandled(true);
		}

		private static ServerPlayerEntity requireSender(NetworkEvent.Context context) {
			if (context == null || context.getSender() == null) {
				throw new IllegalStateException(
						"Dust Beam Clash input packet requires a server player sender.");
			}
			return context.getSender();
		}
	}

	/**
	 * Holds one clash snapshot for one client; active false means close. The three vectors and two
	 * beam profile ids are checked on construction, and the other fields are stored as given.
	 */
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
				private final int beamProfileA;
				private final int beamProfileB;
		private final boolean resolving;
		private final boolean force;

		public DustBeamClashSyncS2CPacket(boolean active, int sessionId, char prompt,
				int ownScoreUnits, int opponentScoreUnits, int remainingTicks,
				Vector3d collisionPoint, Vector3d originA, Vector3d originB,
				int beamProfileA, int beamProfileB, boolean resolving, boolean force) {
			this.active = active;
			this.sessionId = sessionId;
			this.prompt = prompt;
			this.ownScoreUnits = ownScoreUnits;
			this.opponentScoreUnits = opponentScoreUnits;
			this.remainingTicks = remainingTicks;
			this.collisionPoint = requireVector(collisionPoint,
					"Dust Beam Clash sync collision point");
			this.originA = requireVector(originA, "Dust Beam Clash sync origin A");
			this.originB = requireVector(originB, "Dust Beam Clash sync origin B");
			this.beamProfileA = requireBeamProfile(beamProfileA,
					"Dust Beam Clash sync profile A");
			this.beamProfileB = requireBeamProfile(beamProfileB,
					"Dust Beam Clash sync profile B");
			this.resolving = resolving;
			this.force = force;
		}

		public static void encode(DustBeamClashSyncS2CPacket message,
				PacketBuffer buffer) {
			StrictPacketValidator.requirePayload(message, "Dust Beam Clash sync packet");
			// Write order is the contract with decode: active, then session, prompt, both scores
			// and ticks, nine doubles for the three vectors, the two profile ids, then resolving
			// and force. Changing one side alone breaks every sync.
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
			buffer.func_150787_b(message.beamProfileA);
			buffer.func_150787_b(message.beamProfileB);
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
			Vector3d collisionPoint = new Vector3d(
					buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
			Vector3d originA = new Vector3d(
					buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
			Vector3d originB = new Vector3d(
					buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
					int beamProfileA = buffer.func_150792_a();
					int beamProfileB = buffer.func_150792_a();
			boolean resolving = buffer.readBoolean();
			boolean force = buffer.readBoolean();
			// The constructor runs first, so a bad vector or profile id fails before the
			// trailing-byte check.
			DustBeamClashSyncS2CPacket packet = new DustBeamClashSyncS2CPacket(active,
					sessionId, prompt, ownScoreUnits, opponentScoreUnits,
					remainingTicks, collisionPoint, originA, originB,
							beamProfileA, beamProfileB,
					resolving, force);
			StrictPacketValidator.requireNoTrailingBytes(
					buffer, "Dust Beam Clash sync packet");
			return packet;
		}

		public static void handle(DustBeamClashSyncS2CPacket message,
				Supplier<NetworkEvent.Context> contextSupplier) {
			StrictPacketValidator.requirePayload(
					message, "Dust Beam Clash sync packet");
			NetworkEvent.Context context = contextSupplier.get();
			// Fields are copied into locals so the queued lambda captures plain values. The inner
			// supplier runs only on the client dist.
			boolean active = message.active;
			int sessionId = message.sessionId;
			char prompt = message.prompt;
			int ownScoreUnits = message.ownScoreUnits;
			int opponentScoreUnits = message.opponentScoreUnits;
			int remainingTicks = message.remainingTicks;
			Vector3d collisionPoint = message.collisionPoint;
			Vector3d originA = message.originA;
			Vector3d originB = message.originB;
			int beamProfileA = message.beamProfileA;
			int beamProfileB = message.beamProfileB;
			boolean resolving = message.resolving;
			boolean force = message.force;
			context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
					() -> () -> DustBeamClashClientState.acceptSync(active, sessionId,
							prompt, ownScoreUnits, opponentScoreUnits, remainingTicks,
									collisionPoint, originA, originB,
											beamProfileA, beamProfileB,
									resolving, force)));
			context.setPacketHandled(true);
		}

		/**
		 * Looks the id up as a beam profile and stores the id that profile reports.
		 */
		private static int requireBeamProfile(int profileId, String source) {
			return KekkeiJutsuEntities.DustBeamEntity.BeamProfile
					.fromNetworkId(profileId, source).getNetworkId();
		}
	}
}
