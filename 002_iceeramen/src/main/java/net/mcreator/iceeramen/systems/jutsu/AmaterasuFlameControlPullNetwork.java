/*
 * Sends one player a packet describing a flame controller's pull: its id, UUID, start tick,
 * position, formation and the player's clamped resistance. sendPull builds the packet from server
 * state, and the packet constructor enforces every field range. As a result, bad values throw both
 * when sending and when decoding. On the client, decode reads fields in encode's order and handle
 * queues a call into a client handler class named by string.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.UUID;
import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.util.ClientOnlyExecutor;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.PacketBuffer;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.fml.network.NetworkDirection;
import net.minecraftforge.fml.network.NetworkEvent;
import net.minecraftforge.fml.network.PacketDistributor;

@IceeramenModElements.ModElement.Tag
public final class AmaterasuFlameControlPullNetwork extends IceeramenModElements.ModElement {
    private static final String PACKET_NAME = "Amaterasu flame control pull packet";

    /**
     * Registers the packet's encode, decode and handle under message index 166 for
     * server-to-client delivery only.
     */
    public AmaterasuFlameControlPullNetwork(IceeramenModElements elements) {
        super(elements, 10045);
        this.elements.addNetworkMessage(
                166,
                PullS2CPacket.class,
                PullS2CPacket::encode,
                PullS2CPacket::decode,
                PullS2CPacket::handle,
                NetworkDirection.PLAY_TO_CLIENT);
    }

    /**
     * Throws unless player and controller share the same server-side world. intensity becomes the
     * formation field, so it must lie in (0, 1]; startTick must be non-negative and the controller
     * id positive, or the constructor throws.
     */
    public static void sendPull(ServerPlayerEntity player, AmaterasuFlameControlSystem.AmaterasuFlameControlEntity controller,
            long startTick, double intensity) {
        if (player == null || controller == null || player.field_70170_p == null || player.field_70170_p.field_72995_K
                || player.field_70170_p != controller.field_70170_p) {
            throw new IllegalArgumentException("Amaterasu pull requires a server player and controller in the same world.");
        }

        // Clamped so it always passes the constructor's 0-to-1 resistance check.
        double resistance = MathHelper.func_151237_a(
                player.func_233637_b_(Attributes.field_233820_c_), 0.0D, 1.0D);
        PullS2CPacket packet = new PullS2CPacket(controller.func_145782_y(), controller.func_110124_au(), startTick,
                controller.func_213303_ch(), intensity, resistance);
        IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }

    public static final class PullS2CPacket {
        private final int controllerId;
        private final UUID controllerUuid;
        private final long serverTick;
        private final Vector3d center;
        private final double formation;
        private final double resistance;

        /**
         * Single validation point for both sending and decoding: a malformed incoming packet
         * throws here before any handler runs. Formation must be in (0, 1] and resistance in [0,
         * 1].
         */
        public PullS2CPacket(int controllerId, UUID controllerUuid, long serverTick, Vector3d center,
                double formation, double resistance) {
            if (controllerId <= 0 || controllerUuid == null || serverTick < 0L || center == null
                    || !Double.isFinite(center.field_72450_a) || !Double.isFinite(center.field_72448_b)
                    || !Double.isFinite(center.field_72449_c) || !Double.isFinite(formation) || formation <= 0.0D
                    || formation > 1.0D || !Double.isFinite(resistance) || resistance < 0.0D
                    || resistance > 1.0D) {
                throw new IllegalArgumentException("Invalid Amaterasu flame control pull packet.");
            }
            this.controllerId = controllerId;
            this.controllerUuid = controllerUuid;
            this.serverTick = serverTick;
            this.center = center;
            this.formation = formation;
            this.resistance = resistance;
        }

        public int getControllerId() {
            return this.controllerId;
        }

        public UUID getControllerUuid() {
            return this.controllerUuid;
        }

        public long getServerTick() {
            return this.serverTick;
        }

        public Vector3d getCenter() {
            return this.center;
        }

        public double getFormation() {
            return this.formation;
        }

        public double getResistance() {
            return this.resistance;
        }

        /**
         * Writes the id, UUID, tick, x, y, z, formation and resistance in that order; decode must
         * read in exactly the same order.
         */
        public static void encode(PullS2CPacket message, PacketBuffer buffer) {
            StrictPacketValidator.requirePayload(message, PACKET_NAME);
            StrictPacketValidator.requirePayload(buffer, PACKET_NAME + " buffer");
            buffer.func_150787_b(message.controllerId);
            buffer.func_179252_a(message.controllerUuid);
            buffer.func_179254_b(message.serverTick);
            buffer.writeDouble(message.center.field_72450_a);
            buffer.writeDouble(message.center.field_72448_b);
            buffer.writeDouble(message.center.field_72449_c);
            buffer.writeDouble(message.formation);
            buffer.writeDouble(message.resistance);
        }

        /**
         * Java evaluates constructor arguments left to right, so reads follow encode's order. The
         * trailing-byte check runs after construction, so extra payload is rejected as well.
         */
        public static PullS2CPacket decode(PacketBuffer buffer) {
            StrictPacketValidator.requirePayload(buffer, PACKET_NAME + " buffer");
            PullS2CPacket packet = new PullS2CPacket(
                    buffer.func_150792_a(),
                    buffer.func_179253_g(),
                    buffer.func_179260_f(),
                    new Vector3d(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
                    buffer.readDouble(),
                    buffer.readDouble());
            StrictPacketValidator.requireNoTrailingBytes(buffer, PACKET_NAME);
            return packet;
        }

        /**
         * The handler call is queued through enqueueWork instead of running inside this method.
         * The packet is marked handled immediately, before that queued work runs.
         */
        public static void handle(PullS2CPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
            StrictPacketValidator.requirePayload(message, PACKET_NAME);
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> ClientOnlyExecutor.run(
                    "net.mcreator.iceeramen.client.network.AmaterasuFlameControlPullClientHandler",
                    "accept",
                    new Class<?>[]{PullS2CPacket.class},
                    message));
            context.setPacketHandled(true);
        }
    }
}
