/*
 * Carries a client-to-server tap on channel 99 whose only payload is a positive int sequence, and
 * the client handler is registered through ClientOnlyExecutor. Decoding rejects out-of-range
 * values and trailing bytes. On the server, handle queues work that drops the tap unless the
 * sender passes every liveness and canAct check, then launches only when Kirin is active and the
 * sequence is newer than the one stored for that player's UUID.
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

/**
 * Channel 99 carrying the client-to-server Kirin M1 tap. The client sends only a
 * sequence number; the server checks the sender's state before launching.
 */
@IceeramenModElements.ModElement.Tag
public class KirinInputNetwork extends IceeramenModElements.ModElement {
    private static final String CLIENT_HANDLER = "net.mcreator.iceeramen.client.input.KirinClientInputHandler";
    public static final int MAX_INPUT_SEQUENCE = 1_000_000_000;
    /**
     * Shared by all players and keyed by UUID; entries stay until clearInputSequence removes them.
     */
    private static final Map<UUID, Integer> LAST_INPUT_SEQUENCES = new HashMap<>();

    public KirinInputNetwork(IceeramenModElements elements) {
        super(elements, 10015);
        this.elements.addNetworkMessage(99, KirinM1C2SPacket.class, KirinM1C2SPacket::encode, KirinM1C2SPacket::decode, KirinM1C2SPacket::handle,
                NetworkDirection.PLAY_TO_SERVER);
    }

    @Override
    public void initElements() {
        ClientOnlyExecutor.run(CLIENT_HANDLER, "register");
    }

    public static class KirinM1C2SPacket {
        private final int inputSequence;

        public KirinM1C2SPacket(int inputSequence) {
            // Validating here makes decode throw for zero, negative or above-cap values before any
            // handling runs.
            this.inputSequence = requireInputSequence(inputSequence);
        }

        public static void encode(KirinM1C2SPacket message, PacketBuffer buffer) {
            StrictPacketValidator.requirePayload(message, "Kirin input packet");
            buffer.func_150787_b(message.inputSequence);
        }

        public static KirinM1C2SPacket decode(PacketBuffer buffer) {
            KirinM1C2SPacket packet = new KirinM1C2SPacket(buffer.func_150792_a());
            // A buffer holding anything beyond the one sequence value fails to decode instead of
            // being partly read.
            StrictPacketValidator.requireNoTrailingBytes(buffer, "Kirin input packet");
            return packet;
        }

        public static void handle(KirinM1C2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
            StrictPacketValidator.requirePayload(message, "Kirin input packet");
            NetworkEvent.Context context = contextSupplier.get();
            ServerPlayerEntity sender = context.getSender();
            // The sender is captured before queuing, and all checks run inside the queued work,
            // not on the receiving thread.
            context.enqueueWork(() -> {
                if (sender == null || sender.field_70170_p == null || sender.field_70170_p.field_72995_K || sender.field_70128_L || !sender.func_70089_S() || !LoreChuninEventService.canAct(sender)) {
                    return;
                }
                // Short-circuit order matters: without active Kirin the sequence is never stored,
                // so a later tap reusing it can still be accepted.
                if (KirinCastHelper.hasActiveKirin(sender) && acceptInputSequence(sender, message.inputSequence)) {
                    KirinCastHelper.tryLaunchPlayer(sender);
                }
            });
            // Marked handled at once, whether or not the queued work ends up launching.
            context.setPacketHandled(true);
        }
    }

    /**
     * Forgets the last accepted input sequence for this player.
     */
    public static void clearInputSequence(ServerPlayerEntity player) {
        if (player != null) {
            LAST_INPUT_SEQUENCES.remove(player.func_110124_au());
        }
    }

    /** Accepts only sequences newer than the player's last one, so repeats are ignored. */
    static boolean acceptInputSequence(ServerPlayerEntity player, int sequence) {
        if (player == null) {
            return false;
        }
        int checked = requireInputSequence(sequence);
        Integer previous = LAST_INPUT_SEQUENCES.get(player.func_110124_au());
        // The first tap for a player is accepted since nothing is stored; with 5 stored, a repeat
        // of 5 or an older 4 is rejected.
        if (previous != null && !isNewerSequence(previous, checked)) {
            return false;
        }
        LAST_INPUT_SEQUENCES.put(player.func_110124_au(), checked);
        return true;
    }

    /**
     * A candidate is newer if it is larger, or if the previous value is near the cap
     * and the candidate has wrapped around to a small value.
     */
    static boolean isNewerSequence(int previous, int candidate) {
        // && binds tighter than ||. Example: previous 999,999,500 exceeds 999,998,976, so
        // candidate 3 counts as newer; candidate 999,999,400 does not.
        return candidate > previous || previous > MAX_INPUT_SEQUENCE - 1_024 && candidate < 1_024;
    }

    private static int requireInputSequence(int sequence) {
        // Valid range is 1 to MAX_INPUT_SEQUENCE inclusive.
        if (sequence <= 0 || sequence > MAX_INPUT_SEQUENCE) {
            throw new IllegalArgumentException("Kirin input sequence is out of bounds: " + sequence);
        }
        return sequence;
    }
}
