/*
 * Receives the client's Chidori input as a numbered packet and, on the server, routes it to
 * whichever held lightning technique the sender has active. The constructor registers the packet
 * type for client-to-server play, and initElements asks ClientOnlyExecutor to run the named client
 * handler's register method. Decoding rejects out-of-range sequences and trailing bytes. On the
 * server thread the sender must pass state checks, must have an active spear, current or Chidori,
 * and must send a sequence newer than the last one accepted for that UUID before dispatch. A
 * shared static map keeps those last sequences until clearInputSequence drops a player's entry.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.systems.exams.LoreChuninEventService;
import net.mcreator.iceeramen.util.ClientOnlyExecutor;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.PacketBuffer;
import net.minecraftforge.fml.network.NetworkDirection;
import net.minecraftforge.fml.network.NetworkEvent;

@IceeramenModElements.ModElement.Tag
public class ChidoriInputNetwork extends IceeramenModElements.ModElement {

	/**
	 * Upper bound for input sequences; requireInputSequence accepts 1 through this value
	 * inclusive.
	 */
	public static final int MAX_INPUT_SEQUENCE = 1_000_000_000;
	private static final String CLIENT_HANDLER = "net.mcreator.iceeramen.client.input.ChidoriClientInputHandler";
	/**
	 * Last accepted sequence per player UUID, shared by every packet; it is read and written from
	 * the enqueued server work and from clearInputSequence.
	 */
	private static final Map<UUID, Integer> LAST_INPUT_SEQUENCES = new HashMap<>();

	public ChidoriInputNetwork(IceeramenModElements elements) {
		super(elements, 10014);
		// Registers the packet as message 98 with its encode, decode and handle methods, only for
		// the client-to-server direction.
		this.elements.addNetworkMessage(98, ChidoriM1C2SPacket.class, ChidoriM1C2SPacket::encode, ChidoriM1C2SPacket::decode,
				ChidoriM1C2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
	}

	@Override
	public void initElements() {
		ClientOnlyExecutor.run(CLIENT_HANDLER, "register");
	}

	public static class ChidoriM1C2SPacket {

		private final int inputSequence;

		public ChidoriM1C2SPacket(int inputSequence) {
			// Validating here means decode throws on an out-of-range value, so handle never sees
			// one.
			this.inputSequence = requireInputSequence(inputSequence);
		}

		public static void encode(ChidoriM1C2SPacket packet, PacketBuffer buffer) {
			StrictPacketValidator.requirePayload(packet, "Chidori input packet");
			buffer.func_150787_b(packet.inputSequence);
		}

		public static ChidoriM1C2SPacket decode(PacketBuffer buffer) {
			ChidoriM1C2SPacket packet = new ChidoriM1C2SPacket(buffer.func_150792_a());
			// The check runs after the sequence is read, so a payload with extra data after it
			// fails to decode.
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Chidori input packet");
			return packet;
		}

		public static void handle(ChidoriM1C2SPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
			StrictPacketValidator.requirePayload(packet, "Chidori input packet");
			NetworkEvent.Context context = contextSupplier.get();
			ServerPlayerEntity player = context.getSender();
			// The sender is taken from the context now, and the checks and dispatch run later on
			// the server's main thread.
			context.enqueueWork(() -> {
				if (player == null || player.field_70170_p == null || player.field_70170_p.field_72995_K
						|| player.field_70128_L || !player.func_70089_S() || !LoreChuninEventService.canAct(player)) {
					return;
				}
				// The held-technique check comes first, so a packet sent with nothing held is
				// dropped without recording its sequence.
				if (ChidoriInputNetwork.hasActiveHeldTechnique(player)
						&& ChidoriInputNetwork.acceptInputSequence(player, packet.inputSequence)) {
					ChidoriInputNetwork.dispatchHeldTechniqueInput(player);
				}
			});
			context.setPacketHandled(true);
		}

	}

	static boolean hasActiveHeldTechnique(ServerPlayerEntity player) {
		return player != null && (ChidoriSpearJutsuCastHelper.hasActiveSpear(player)
				|| ChidoriCurrentJutsuCastHelper.hasActiveCurrent(player)
				|| ChidoriJutsuCastHelper.hasActiveChidori(player));
	}

	/**
	 * Spear release takes priority, then current release, otherwise a Chidori launch; the helper's
	 * result is returned.
	 */
	static boolean dispatchHeldTechniqueInput(ServerPlayerEntity player) {
		if (player == null) {
			return false;
		}
		if (ChidoriSpearJutsuCastHelper.hasActiveSpear(player)) {
			return ChidoriSpearJutsuCastHelper.tryRelease(player);
		}
		if (ChidoriCurrentJutsuCastHelper.hasActiveCurrent(player)) {
			return ChidoriCurrentJutsuCastHelper.tryRelease(player);
		}
		return ChidoriJutsuCastHelper.tryLaunch(player);
	}

	public static void clearInputSequence(ServerPlayerEntity player) {
		if (player != null) {
			LAST_INPUT_SEQUENCES.remove(player.func_110124_au());
		}
	}

	/**
	 * The first in-range packet for a player is always accepted; after that, previous 5 with
	 * candidate 5 is rejected as a duplicate, while candidate 6 is stored and accepted.
	 */
	static boolean acceptInputSequence(ServerPlayerEntity player, int inputSequence) {
		if (player == null) {
			return false;
		}
		int checkedSequence = requireInputSequence(inputSequence);
		Integer previous = LAST_INPUT_SEQUENCES.get(player.func_110124_au());
		if (previous != null && !isNewerSequence(previous, checkedSequence)) {
			return false;
		}
		LAST_INPUT_SEQUENCES.put(player.func_110124_au(), checkedSequence);
		return true;
	}

	// A small sequence after one near the upper bound counts as a wrap-around, not a replay.
	static boolean isNewerSequence(int previous, int candidate) {
		return candidate > previous || previous > 999_998_976 && candidate < 1024;
	}

	private static int requireInputSequence(int inputSequence) {
		// Zero and negative values are rejected as well as values above MAX_INPUT_SEQUENCE.
		if (inputSequence <= 0 || inputSequence > MAX_INPUT_SEQUENCE) {
			throw new IllegalArgumentException("Chidori input sequence is out of bounds: " + inputSequence);
		}
		return inputSequence;
	}

}
