/*
 * Carries Air Palm stance traffic in both directions. The client sends a numbered M1 packet. The
 * server drops it unless the sender holds the stance and the number is newer than the last one
 * accepted for that player; if both hold, one stance shot fires. The server pushes remaining shots
 * and ticks to a single client, which passes them to a client-only handler loaded by name. Both
 * packet types check their values in the constructor, so building and decoding reject bad data the
 * same way.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.util.ClientOnlyExecutor;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.PacketBuffer;
import net.minecraftforge.fml.network.NetworkEvent;
import net.minecraftforge.fml.network.PacketDistributor;

/**
 * Air Palm stance networking: client M1 input and server stance sync.
 */
@IceeramenModElements.ModElement.Tag
public class HyugaAirPalmInputNetwork extends IceeramenModElements.ModElement {
    /**
     * Valid input numbers run from 1 up to and including this value.
     */
    public static final int MAX_INPUT_SEQUENCE = 1_000_000_000;
    /**
     * Named only as a string and invoked through ClientOnlyExecutor, so this class has no
     * compile-time link to the handler.
     */
    private static final String CLIENT_HANDLER =
            "net.mcreator.iceeramen.client.input"
                    + ".HyugaAirPalmClientInputHandler";
    /**
     * Holds the last accepted input number for each player UUID. An entry stays until
     * clearInputSequence removes it. handle reads and writes it inside work queued from the packet
     * context.
     */
    private static final Map<UUID, Integer> LAST_INPUT_SEQUENCES =
            new HashMap<>();

    /**
     * Registers both packet types with their encode, decode and handle functions.
     */
    public HyugaAirPalmInputNetwork(IceeramenModElements elements) {
        super(elements, 10_011);
        elements.addNetworkMessage(AirPalmM1C2SPacket.class,
                AirPalmM1C2SPacket::encode, AirPalmM1C2SPacket::decode,
                AirPalmM1C2SPacket::handle);
        elements.addNetworkMessage(AirPalmStanceS2CPacket.class,
                AirPalmStanceS2CPacket::encode,
                AirPalmStanceS2CPacket::decode,
                AirPalmStanceS2CPacket::handle);
    }

    @Override
    public void initElements() {
        // Calls the client handler's register method through ClientOnlyExecutor.
        ClientOnlyExecutor.run(CLIENT_HANDLER, "register");
    }

    /**
     * Throws on a null player. The packet constructor also throws unless shots and ticks are both
     * zero or both positive, so an inconsistent stance is never sent.
     */
    public static void syncStance(ServerPlayerEntity player,
            int shotsRemaining, int ticksRemaining) {
        if (player == null)
            throw new IllegalArgumentException(
                    "Cannot sync Air Palm stance to a null player.");
        IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(
                        () -> player),
                new AirPalmStanceS2CPacket(shotsRemaining, ticksRemaining));
    }

    public static class AirPalmM1C2SPacket {
        private final int inputSequence;

        public AirPalmM1C2SPacket(int inputSequence) {
            // Out-of-range numbers throw here. That covers both building the packet on the client
            // and decoding it on the server.
            this.inputSequence = requireInputSequence(inputSequence);
        }

        public static void encode(AirPalmM1C2SPacket message, PacketBuffer buffer) {
            StrictPacketValidator.requirePayload(message, "Air Palm input packet");
            // The number is written as a VarInt, so small sequence numbers take fewer bytes.
            buffer.func_150787_b(message.inputSequence);
        }

        public static AirPalmM1C2SPacket decode(PacketBuffer buffer) {
            AirPalmM1C2SPacket packet = new AirPalmM1C2SPacket(
                    buffer.func_150792_a());
            // Decoding fails if any bytes are left after the number.
            StrictPacketValidator.requireNoTrailingBytes(buffer,
                    "Air Palm input packet");
            return packet;
        }

        public static void handle(AirPalmM1C2SPacket message,
                Supplier<NetworkEvent.Context> contextSupplier) {
            StrictPacketValidator.requirePayload(message, "Air Palm input packet");
            NetworkEvent.Context context = contextSupplier.get();
            // The sender is read before the work is queued. A null sender is ignored inside the
            // queued work.
            ServerPlayerEntity sender = context.getSender();
            context.enqueueWork(() -> {
                if (sender == null)
                    return;
                // The stance check runs first, so a packet that arrives without an active stance
                // does not advance the stored number.
                if (HyugaJutsuCastHelper.hasAirPalmStance(sender)
                        && acceptInputSequence(sender,
                                message.inputSequence)) {
                    HyugaJutsuCastHelper.tryFireAirPalmStance(sender);
                }
            });
            context.setPacketHandled(true);
        }
    }

    public static class AirPalmStanceS2CPacket {
        private final int shotsRemaining;
        private final int ticksRemaining;

        public AirPalmStanceS2CPacket(int shotsRemaining, int ticksRemaining) {
            this.shotsRemaining = requireNonNegative(
                    "Air Palm stance shots remaining", shotsRemaining);
            this.ticksRemaining = requireNonNegative(
                    "Air Palm stance ticks remaining", ticksRemaining);
            requireConsistentStance(this.shotsRemaining, this.ticksRemaining);
        }

        public static void encode(AirPalmStanceS2CPacket message,
                PacketBuffer buffer) {
            StrictPacketValidator.requirePayload(message,
                    "Air Palm stance sync packet");
            buffer.func_150787_b(message.shotsRemaining);
            buffer.func_150787_b(message.ticksRemaining);
        }

        public static AirPalmStanceS2CPacket decode(PacketBuffer buffer) {
            AirPalmStanceS2CPacket packet = new AirPalmStanceS2CPacket(
                    buffer.func_150792_a(), buffer.func_150792_a());
            StrictPacketValidator.requireNoTrailingBytes(buffer,
                    "Air Palm stance sync packet");
            return packet;
        }

        public static void handle(AirPalmStanceS2CPacket message,
                Supplier<NetworkEvent.Context> contextSupplier) {
            StrictPacketValidator.requirePayload(message,
                    "Air Palm stance sync packet");
            NetworkEvent.Context context = contextSupplier.get();
            int shots = message.shotsRemaining;
            int ticks = message.ticksRemaining;
            // Shots and ticks are copied into locals, then passed to the client handler's
            // accept(int, int) inside the queued work.
            context.enqueueWork(() -> ClientOnlyExecutor.run(
                    CLIENT_HANDLER, "accept",
                    new Class<?>[] { int.class, int.class }, shots, ticks));
            context.setPacketHandled(true);
        }

        private static int requireNonNegative(String label, int value) {
            if (value < 0)
                throw new IllegalArgumentException(
                        label + " cannot be negative: " + value);
            return value;
        }

        /**
         * Both values must be zero together (a clear) or positive together. For example, 3 shots
         * with 40 ticks, or 0 with 0, pass. 0 shots with 40 ticks, or 3 shots with 0 ticks, throw.
         */
        private static void requireConsistentStance(int shotsRemaining,
                int ticksRemaining) {
            if ((shotsRemaining == 0 && ticksRemaining == 0)
                    || (shotsRemaining > 0 && ticksRemaining > 0))
                return;
            throw new IllegalArgumentException(
                    "Air Palm stance sync must be 0/0 clear or positive shots/ticks: shots="
                            + shotsRemaining + ", ticks=" + ticksRemaining);
        }
    }

    /**
     * Null players are ignored. Removing the entry lets the next number from this player be
     * accepted whatever its value.
     */
    public static void clearInputSequence(ServerPlayerEntity player) {
        if (player != null)
            LAST_INPUT_SEQUENCES.remove(player.func_110124_au());
    }

    /**
     * Returns false for a null player, or for a number that is repeated or older than the stored
     * one. Otherwise it stores the number and returns true. Out-of-range numbers throw rather than
     * return false.
     */
    static boolean acceptInputSequence(ServerPlayerEntity player,
            int sequence) {
        if (player == null)
            return false;
        int checked = requireInputSequence(sequence);
        Integer previous = LAST_INPUT_SEQUENCES.get(player.func_110124_au());
        if (previous != null && !isNewerSequence(previous, checked)) {
            return false;
        }
        LAST_INPUT_SEQUENCES.put(player.func_110124_au(), checked);
        return true;
    }

    /**
     * A strictly larger number counts as newer. A wrap-around window applies too: if the previous
     * number is within 1,024 of the maximum, a new number below 1,024 also counts. Example:
     * previous 999,999,500 with candidate 5 is accepted, since 999,999,500 > 999,998,976, while
     * previous 10 with candidate 10 is rejected.
     */
    private static boolean isNewerSequence(int previous, int candidate) {
        return candidate > previous
                || (previous > MAX_INPUT_SEQUENCE - 1_024
                        && candidate < 1_024);
    }

    private static int requireInputSequence(int sequence) {
        if (sequence <= 0 || sequence > MAX_INPUT_SEQUENCE)
            throw new IllegalArgumentException(
                    "Air Palm input sequence is out of bounds: " + sequence);
        return sequence;
    }
}
