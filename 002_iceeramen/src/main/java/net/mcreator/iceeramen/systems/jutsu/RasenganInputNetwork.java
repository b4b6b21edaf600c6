/*
 * Registers a client-to-server packet that carries an input sequence number and routes it on the
 * server thread to either a held Rasenshuriken or an armed Rasengan. Before either action runs,
 * acceptInputSequence compares the number with the last one accepted for that player's UUID, kept
 * in a shared static map, so repeated or older packets are dropped. clearInputSequence removes a
 * player's entry, so their next valid number is accepted.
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
import net.minecraft.util.text.StringTextComponent;
import net.minecraftforge.fml.network.NetworkDirection;
import net.minecraftforge.fml.network.NetworkEvent;

@IceeramenModElements.ModElement.Tag
public class RasenganInputNetwork extends IceeramenModElements.ModElement {

	/**
	 * Valid sequences run from 1 to this value inclusive, and comparisons wrap at it.
	 */
	public static final int MAX_INPUT_SEQUENCE = 1_000_000_000;

	private static final String CLIENT_HANDLER = "net.mcreator.iceeramen.client.input.RasenganClientInputHandler";
	/**
	 * Last accepted sequence per player UUID; a missing entry means any valid sequence is
	 * accepted.
	 */
	private static final Map<UUID, Integer> LAST_INPUT_SEQUENCES = new HashMap<>();

	public RasenganInputNetwork(IceeramenModElements elements) {
		super(elements, 10021);
		elements.addNetworkMessage(150, RasenganM1C2SPacket.class, RasenganM1C2SPacket::encode, RasenganM1C2SPacket::decode,
			RasenganM1C2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
	}

	@Override
	public void initElements() {
		ClientOnlyExecutor.run(CLIENT_HANDLER, "register");
	}

public static final class RasenganM1C2SPacket {
	private final int inputSequence;

	public RasenganM1C2SPacket(int inputSequence) {
		// Validating here makes decode throw on an out-of-range number before any handler sees it.
		this.inputSequence = requireInputSequence(inputSequence);
	}

	public static void encode(RasenganM1C2SPacket message, PacketBuffer buffer) {
		StrictPacketValidator.requirePayload(message, "Rasengan input packet");
		buffer.func_150787_b(message.inputSequence);
	}

	public static RasenganM1C2SPacket decode(PacketBuffer buffer) {
		// Reads a variable-length int, and any leftover bytes after it make the packet invalid.
		RasenganM1C2SPacket packet = new RasenganM1C2SPacket(buffer.func_150792_a());
		StrictPacketValidator.requireNoTrailingBytes(buffer, "Rasengan input packet");
		return packet;
	}

	public static void handle(RasenganM1C2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
		StrictPacketValidator.requirePayload(message, "Rasengan input packet");
		NetworkEvent.Context context = contextSupplier.get();
		ServerPlayerEntity sender = context.getSender();
		context.enqueueWork(() -> {
			if (sender == null || sender.field_70170_p == null || sender.field_70170_p.field_72995_K || sender.field_70128_L
					|| !sender.func_70089_S() || !LoreChuninEventService.canAct(sender)) {
				return;
			}

			RasenshurikenController wind = RasenshurikenController.findHeld(sender);
			if (wind != null) {
				// The sequence is accepted before firing, so a failed fire still uses up that
				// number; a blocked reason is shown only when fire fails in phase 2.
				if (acceptInputSequence(sender, message.inputSequence) && !wind.fire(sender) && wind.phase() == 2) {
					String reason = RasenshurikenController.throwBlockedReason(sender);
					if (reason != null)
						sender.func_146105_b(new StringTextComponent(reason), true);
				}
				return;
			}

			UzumakiJutsuEntities.RasenganEntity rasengan = UzumakiJutsuCastHelper.getActiveRasengan(sender);
			// The sequence is checked last, so clicks while the Rasengan is missing or unarmed
			// leave the stored number unchanged.
			if (rasengan != null && rasengan.isArmed() && acceptInputSequence(sender, message.inputSequence))
				rasengan.queueTrackedPlayerLungeRetry(sender);
		});
		context.setPacketHandled(true);
	}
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
	// A sequence equal to or behind the stored one is rejected without updating the map.
	if (previous != null && !isNewerSequence(previous, checked))
		return false;
	LAST_INPUT_SEQUENCES.put(player.func_110124_au(), checked);
	return true;
}

// Sequences wrap around at MAX_INPUT_SEQUENCE; a candidate is newer if it lies at most half the range ahead.
static boolean isNewerSequence(int previous, int candidate) {
	if (candidate == previous)
		return false;
	// Example: with previous 999,999,990 and candidate 5, the distance is 1,000,000,000 -
	// 999,999,990 + 5 = 15, so the candidate is newer. With previous 10 and candidate 5, the
	// distance is 999,999,995, which exceeds half the range, so it is stale.
	int forwardDistance = candidate > previous ? candidate - previous : MAX_INPUT_SEQUENCE - previous + candidate;
	return forwardDistance <= MAX_INPUT_SEQUENCE / 2;
}

private static int requireInputSequence(int sequence) {
	// Zero and negative values are rejected, as is anything above the maximum.
	if (sequence <= 0 || sequence > MAX_INPUT_SEQUENCE)
		throw new IllegalArgumentException("Rasengan input sequence is out of bounds: " + sequence);
	return sequence;
}

}
