/*
 * Carries Air Palm input and stance state over the network: the client sends a numbered fire
 * request, and the server sends back how many shots and ticks the stance has left. On the server,
 * a fire request is acted on only when the player can act, holds the Air Palm stance and sends a
 * sequence number newer than the last one accepted for them. Accepted numbers live in one static
 * map keyed by player UUID, which `clearInputSequence` resets. Stance packets reach the client
 * through `ClientOnlyExecutor`, which calls `accept(int, int)` on the client handler class named
 * by its string.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.systems.exams.LoreChuninEventService;
import net.mcreator.iceeramen.util.ClientOnlyExecutor;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.PacketBuffer;
import net.minecraftforge.fml.network.NetworkDirection;
import net.minecraftforge.fml.network.NetworkEvent;
import net.minecraftforge.fml.network.PacketDistributor;

/**
 * Client-to-server and server-to-client packets for the Air Palm. The client may only ask to fire;
 * the server checks the stance and the input sequence before firing.
 */
@IceeramenModElements.ModElement.Tag
public class HyugaAirPalmInputNetwork extends IceeramenModElements.ModElement {

	public HyugaAirPalmInputNetwork(IceeramenModElements instance) {
		super(instance, 10011);
		// Registers each packet's encode, decode and handle functions together with the one
		// direction it may travel in.
		instance.addNetworkMessage(AirPalmM1C2SPacket.class, AirPalmM1C2SPacket::encode, AirPalmM1C2SPacket::decode,
				AirPalmM1C2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
		instance.addNetworkMessage(AirPalmStanceS2CPacket.class, AirPalmStanceS2CPacket::encode, AirPalmStanceS2CPacket::decode,
				AirPalmStanceS2CPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
	}

	public static final int MAX_INPUT_SEQUENCE = 1_000_000_000;

	public static class AirPalmM1C2SPacket {
		private final int inputSequence;

		public AirPalmM1C2SPacket(int inputSequence) {
			// A bad sequence number throws here, so it fails both when a packet is built for
			// sending and when one is decoded.
			this.inputSequence = requireInputSequence(inputSequence);
		}

		public static void encode(AirPalmM1C2SPacket message, PacketBuffer buffer) {
			StrictPacketValidator.requirePayload(message, "Air Palm input packet");
			buffer.func_150787_b(message.inputSequence);
		}

		public static AirPalmM1C2SPacket decode(PacketBuffer buffer) {
			// Decoding runs the checked constructor, and then any bytes left over are rejected, so
			// a malformed payload never reaches `handle`.
			AirPalmM1C2SPacket packet = new AirPalmM1C2SPacket(buffer.func_150792_a());
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Air Palm input packet");
			return packet;
		}

		public static void handle(AirPalmM1C2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			StrictPacketValidator.requirePayload(message, "Air Palm input packet");
			NetworkEvent.Context context = contextSupplier.get();
			// The sender is read before queuing. It is checked for null inside the queued task,
			// which returns quietly if there is no sender.
			ServerPlayerEntity player = context.getSender();
			context.enqueueWork(() -> {
				if (player == null || !LoreChuninEventService.canAct(player))
					return;
				// `&&` short-circuits, so a request sent without the stance does not consume its
				// sequence number, and a later valid request can still use it.
				if (HyugaJutsuCastHelper.hasAirPalmStance(player)
						&& acceptInputSequence(player, message.inputSequence))
					HyugaJutsuCastHelper.tryFireAirPalmStance(player);
			});
			context.setPacketHandled(true);
		}
	}

	public static class AirPalmStanceS2CPacket {
		private final int shotsRemaining;
		private final int ticksRemaining;

		public AirPalmStanceS2CPacket(int shotsRemaining, int ticksRemaining) {
			this.shotsRemaining = requireNonNegative("Air Palm stance shots remaining", shotsRemaining);
			this.ticksRemaining = requireNonNegative("Air Palm stance ticks remaining", ticksRemaining);
			// Construction also runs on decode, so an inconsistent pair such as shots=2, ticks=0
			// throws on both sides.
			requireConsistentStance(this.shotsRemaining, this.ticksRemaining);
		}

		public static void encode(AirPalmStanceS2CPacket message, PacketBuffer buffer) {
			StrictPacketValidator.requirePayload(message, "Air Palm stance sync packet");
			buffer.func_150787_b(message.shotsRemaining);
			buffer.func_150787_b(message.ticksRemaining);
		}

		public static AirPalmStanceS2CPacket decode(PacketBuffer buffer) {
			AirPalmStanceS2CPacket packet = new AirPalmStanceS2CPacket(buffer.func_150792_a(), buffer.func_150792_a());
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Air Palm stance sync packet");
			return packet;
		}

		public static void handle(AirPalmStanceS2CPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			StrictPacketValidator.requirePayload(message, "Air Palm stance sync packet");
			NetworkEvent.Context context = contextSupplier.get();
			// The fields are copied into locals so the queued task captures plain ints.
			int shots = message.shotsRemaining;
			int ticks = message.ticksRemaining;
			// Dedicated servers must never load the client input handler.
			context.enqueueWork(() -> ClientOnlyExecutor.run(CLIENT_HANDLER, "accept",
					new Class[] { int.class, int.class }, shots, ticks));
			context.setPacketHandled(true);
		}

		private static int requireNonNegative(String label, int value) {
			if (value < 0)
				throw new IllegalArgumentException(label + " cannot be negative: " + value);
			return value;
		}

		private static void requireConsistentStance(int shotsRemaining, int ticksRemaining) {
			// 0/0 is the one allowed clear state. Otherwise both values must be positive.
			if (shotsRemaining == 0 && ticksRemaining == 0)
				return;
			if (shotsRemaining > 0 && ticksRemaining > 0)
				return;
			throw new IllegalArgumentException("Air Palm stance sync must be 0/0 clear or positive shots/ticks: shots="
					+ shotsRemaining + ", ticks=" + ticksRemaining);
		}
	}

	private static final String CLIENT_HANDLER = "net.mcreator.iceeramen.client.input.HyugaAirPalmClientInputHandler";
	/**
	 * Shared static state, read and written only from queued work and `clearInputSequence`. An
	 * entry stays until it is cleared.
	 */
	private static final Map<UUID, Integer> LAST_INPUT_SEQUENCES = new HashMap<>();

	@Override
	public void initElements() {
		// Registers the client input handler; does nothing on a dedicated server.
		ClientOnlyExecutor.run(CLIENT_HANDLER, "register");
	}

	/** Sends the authoritative stance state to one player. */
	public static void syncStance(ServerPlayerEntity player, int shotsRemaining, int ticksRemaining) {
		if (player == null)
			throw new IllegalArgumentException("Cannot sync Air Palm stance to a null player.");
		// The packet constructor validates the counts, so an invalid pair throws before anything
		// is sent.
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player),
				new AirPalmStanceS2CPacket(shotsRemaining, ticksRemaining));
	}

	/** Forgets the last accepted input sequence for the player. */
	public static void clearInputSequence(ServerPlayerEntity player) {
		if (player != null)
			LAST_INPUT_SEQUENCES.remove(player.func_110124_au());
	}

	/**
	 * Rejects stale or replayed client input-sequence numbers. A reset is accepted only for a
	 * value at the wrap boundary.
	 */
	static boolean acceptInputSequence(ServerPlayerEntity player, int sequence) {
		if (player == null)
			return false;
		int checked = requireInputSequence(sequence);
		Integer previous = LAST_INPUT_SEQUENCES.get(player.func_110124_au());
		// A player with no stored entry has their first number accepted. An equal or lower number
		// counts as a replay and is rejected without updating the map.
		if (previous != null && !isNewerSequence(previous, checked))
			return false;
		LAST_INPUT_SEQUENCES.put(player.func_110124_au(), checked);
		return true;
	}

	private static boolean isNewerSequence(int previous, int candidate) {
		// Wrap rule: if previous is 999,999,500 (above 1,000,000,000 − 1024) then a candidate of 5
		// is accepted as a restart. If previous is 500,000, then 5 is rejected.
		return candidate > previous || previous > MAX_INPUT_SEQUENCE - 1024 && candidate < 1024;
	}

	private static int requireInputSequence(int sequence) {
		// The valid range runs from 1 to `MAX_INPUT_SEQUENCE` inclusive, so zero and negative
		// numbers always throw.
		if (sequence <= 0 || sequence > MAX_INPUT_SEQUENCE)
			throw new IllegalArgumentException("Air Palm input sequence is out of bounds: " + sequence);
		return sequence;
	}

}
