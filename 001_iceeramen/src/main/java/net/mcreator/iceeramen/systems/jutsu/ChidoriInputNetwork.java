/*
 * Receives a client-to-server input message carrying a sequence number and, on the server, routes
 * it to whichever Chidori-family technique the sending player holds. The constructor registers the
 * packet, and initElements has ClientOnlyExecutor run the client handler's register step. On
 * receipt, handle queues work that checks the sender, requires a held technique and a newer
 * sequence, then calls dispatchHeldTechniqueInput. LAST_INPUT_SEQUENCES keeps the last accepted
 * sequence per player UUID, and ChidoriJutsuCastHelper clears it through clearInputSequence on
 * logout.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.util.ClientOnlyExecutor;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.PacketBuffer;
import net.minecraftforge.fml.network.NetworkDirection;
import net.minecraftforge.fml.network.NetworkEvent;

@IceeramenModElements.ModElement.Tag
public class ChidoriInputNetwork extends IceeramenModElements.ModElement {
	/**
	 * Valid sequences run from 1 to this value inclusive, enforced by requireInputSequence both
	 * when a packet is built and when one is accepted.
	 */
	public static final int MAX_INPUT_SEQUENCE = 1_000_000_000;
	private static final String CLIENT_HANDLER = "net.mcreator.iceeramen.client.input.ChidoriClientInputHandler";
	/**
	 * A plain HashMap keyed by player UUID, written only from the queued work in handle and
	 * removed from by clearInputSequence.
	 */
	private static final Map<UUID, Integer> LAST_INPUT_SEQUENCES = new HashMap<>();

	public ChidoriInputNetwork(IceeramenModElements instance) {
		super(instance, 10014);
		// Registers the message under index 98 for the server-bound direction only.
		elements.addNetworkMessage(98, ChidoriM1C2SPacket.class, ChidoriM1C2SPacket::encode, ChidoriM1C2SPacket::decode,
				ChidoriM1C2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
	}

	@Override
	public void initElements() {
		ClientOnlyExecutor.run(CLIENT_HANDLER, "register");
	}

	public static class ChidoriM1C2SPacket {
		private final int inputSequence;

		public ChidoriM1C2SPacket(int inputSequence) {
			// Validation in the constructor makes decode throw on a zero, negative or over-limit
			// value as well.
			this.inputSequence = requireInputSequence(inputSequence);
		}

		public static void encode(ChidoriM1C2SPacket message, PacketBuffer buffer) {
			StrictPacketValidator.requirePayload(message, "Chidori input packet");
			buffer.func_150787_b(message.inputSequence);
		}

		public static ChidoriM1C2SPacket decode(PacketBuffer buffer) {
			ChidoriM1C2SPacket packet = new ChidoriM1C2SPacket(buffer.func_150792_a());
			// Runs after construction, so an out-of-range value throws before any trailing bytes
			// are checked.
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Chidori input packet");
			return packet;
		}

		public static void handle(ChidoriM1C2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			StrictPacketValidator.requirePayload(message, "Chidori input packet");
			NetworkEvent.Context context = contextSupplier.get();
			ServerPlayerEntity sender = context.getSender();
			// The sender is read before queuing, and the queued work checks it again for null, its
			// world and its state.
			context.enqueueWork(() -> {
				if (sender == null || sender.field_70170_p == null || sender.field_70170_p.field_72995_K
						|| sender.field_70128_L || !sender.func_70089_S()) {
					return;
				}
				// The technique check runs first, so a packet sent while nothing is held does not
				// advance the stored sequence.
				if (!hasActiveHeldTechnique(sender) || !acceptInputSequence(sender, message.inputSequence))
					return;
				dispatchHeldTechniqueInput(sender);
			});
			// Set right away, even when the queued work later returns early.
			context.setPacketHandled(true);
		}
	}

	static boolean hasActiveHeldTechnique(ServerPlayerEntity player) {
		return player != null && (ChidoriSpearJutsuCastHelper.hasActiveSpear(player)
				|| ChidoriCurrentJutsuCastHelper.hasActiveCurrent(player)
				|| ChidoriJutsuCastHelper.hasActiveChidori(player));
	}

	/** Client input only releases the exact active technique currently held. */
	static boolean dispatchHeldTechniqueInput(ServerPlayerEntity player) {
		if (player == null)
			return false;
		// Spear is preferred over Current and Current over plain Chidori; the final call runs even
		// with no Chidori, and tryLaunch then returns false.
		if (ChidoriSpearJutsuCastHelper.hasActiveSpear(player))
			return ChidoriSpearJutsuCastHelper.tryRelease(player);
		if (ChidoriCurrentJutsuCastHelper.hasActiveCurrent(player))
			return ChidoriCurrentJutsuCastHelper.tryRelease(player);
		return ChidoriJutsuCastHelper.tryLaunch(player);
	}

	public static void clearInputSequence(ServerPlayerEntity player) {
		if (player != null)
			LAST_INPUT_SEQUENCES.remove(player.func_110124_au());
	}

	static boolean acceptInputSequence(ServerPlayerEntity player, int sequence) {
		if (player == null)
			return false;
		int checked = requireInputSequence(sequence);
		Integer previous = LAST_INPUT_SEQUENCES.get(player.func_110124_au());
		// A player's first packet is accepted at any valid value; with previous 500, a candidate
		// of 500 is rejected and 501 is accepted.
		if (previous != null && !isNewerSequence(previous, checked))
			return false;
		LAST_INPUT_SEQUENCES.put(player.func_110124_au(), checked);
		return true;
	}

	/**
	 * Rejects packet replays while accepting cyclic wrap-around from
	 * MAX_INPUT_SEQUENCE back to a small positive value.
	 */
	static boolean isNewerSequence(int previous, int candidate) {
		// && binds tighter than ||: with previous 999,999,500 (above the 999,998,976 threshold) a
		// candidate of 3 counts as newer, but with previous 999,000,000 it does not.
		return candidate > previous || previous > MAX_INPUT_SEQUENCE - 1024 && candidate < 1024;
	}

	private static int requireInputSequence(int sequence) {
		if (sequence <= 0 || sequence > MAX_INPUT_SEQUENCE)
			throw new IllegalArgumentException(
					"Chidori input sequence is out of bounds: " + sequence);
		return sequence;
	}
}
