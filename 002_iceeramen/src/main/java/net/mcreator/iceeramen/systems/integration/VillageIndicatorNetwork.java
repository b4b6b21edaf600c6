package net.mcreator.iceeramen.systems.integration;

import java.util.UUID;
import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.util.ClientOnlyExecutor;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.PacketBuffer;
import net.minecraftforge.fml.network.NetworkDirection;
import net.minecraftforge.fml.network.NetworkEvent;
import net.minecraftforge.fml.network.PacketDistributor;

/**
 * Registers and sends the server-to-client village indicator packet. The
 * payload carries only the player's entity id, UUID and a numeric village
 * code; the client state is updated reflectively on the client only.
 */
@IceeramenModElements.ModElement.Tag
public final class VillageIndicatorNetwork extends IceeramenModElements.ModElement {
    private static final String CLIENT_STATE =
            "net.mcreator.iceeramen.client.render.village.VillageIndicatorClientState";

    /**
     * Registers the village indicator S2C packet.
     *
     * @param elements active generator element registry
     */
    public VillageIndicatorNetwork(IceeramenModElements elements) {
        super(elements, 10042);
        this.elements.addNetworkMessage(164, VillageIndicatorS2CPacket.class,
                VillageIndicatorS2CPacket::encode,
                VillageIndicatorS2CPacket::decode,
                VillageIndicatorS2CPacket::handle,
                NetworkDirection.PLAY_TO_CLIENT);
    }

    /**
     * Sends the player's indicator state to the player and everyone tracking them.
     *
     * @param player the live server player whose state changed
     * @param projection the projection to send; must not be null
     */
    public static void broadcast(ServerPlayerEntity player, VillageIndicatorProjection projection) {
        // A null projection is rejected by the packet constructor with IllegalArgumentException.
        ServerPlayerEntity tracked = requirePlayer(player, "Village indicator owner");
        VillageIndicatorS2CPacket message = new VillageIndicatorS2CPacket(
                tracked.func_145782_y(), tracked.func_110124_au(), projection);
        // TRACKING_ENTITY_AND_SELF also delivers the packet to the player themself.
        IceeramenMod.PACKET_HANDLER.send(
                PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> tracked), message);
    }

    /**
     * Sends a player's indicator state to one explicit recipient.
     *
     * @param viewer the server player receiving the packet
     * @param player the live server player whose decoration is synchronized
     * @param projection the projection to send; must not be null
     */
    public static void sendTo(
            ServerPlayerEntity viewer,
            ServerPlayerEntity player,
            VillageIndicatorProjection projection) {
        ServerPlayerEntity safeViewer = requirePlayer(viewer, "Village indicator viewer");
        ServerPlayerEntity tracked = requirePlayer(player, "Village indicator owner");
        VillageIndicatorS2CPacket message = new VillageIndicatorS2CPacket(
                tracked.func_145782_y(), tracked.func_110124_au(), projection);
        IceeramenMod.PACKET_HANDLER.send(
                PacketDistributor.PLAYER.with(() -> safeViewer), message);
    }

    private static ServerPlayerEntity requirePlayer(ServerPlayerEntity player, String label) {
        // Mirrors the packet constructor's rules so the error names the role, owner or viewer,
        // before a packet is built.
        if (player == null || player.field_70170_p == null || player.field_70170_p.field_72995_K
                || player.func_145782_y() <= 0) {
            throw new IllegalArgumentException(label + " must be a tracked server player.");
        }
        UUID id = player.func_110124_au();
        if (id == null || isZero(id)) {
            throw new IllegalArgumentException(label + " must have a nonzero UUID.");
        }
        return player;
    }

    /**
     * Wire layout: entity id as a var-int, player UUID, village code as an
     * unsigned byte.
     */
    public static final class VillageIndicatorS2CPacket {
        private final int entityId;
        private final UUID playerId;
        private final VillageIndicatorProjection projection;

        /**
         * Creates one fully explicit state packet.
         *
         * @param entityId the positive entity id of the player
         * @param playerId the nonzero UUID of the indicator's owner
         * @param projection the current decoration state
         */
        public VillageIndicatorS2CPacket(
                int entityId, UUID playerId, VillageIndicatorProjection projection) {
            if (entityId <= 0) {
                throw new IllegalArgumentException(
                        "Village indicator packet entity id must be positive: " + entityId + ".");
            }
            if (playerId == null || isZero(playerId)) {
                throw new IllegalArgumentException(
                        "Village indicator packet requires a nonzero player UUID.");
            }
            if (projection == null) {
                throw new IllegalArgumentException(
                        "Village indicator packet requires a projection.");
            }
            this.entityId = entityId;
            this.playerId = playerId;
            this.projection = projection;
        }

        /**
         * Writes the packet's fields.
         *
         * @param message the packet to encode; must not be null
         * @param buffer the buffer to write to
         */
        public static void encode(VillageIndicatorS2CPacket message, PacketBuffer buffer) {
            StrictPacketValidator.requirePayload(message, "Village indicator packet");
            buffer.func_150787_b(message.entityId);
            buffer.func_179252_a(message.playerId);
            // writeByte keeps the low eight bits; codes 0 through 5 fit, and decode reads them
            // back unsigned.
            buffer.writeByte(message.projection.getWireCode());
        }

        /**
         * Reads and validates one packet, rejecting unknown codes and trailing bytes.
         *
         * @param buffer the reader containing exactly one packet payload
         * @return the validated packet
         */
        public static VillageIndicatorS2CPacket decode(PacketBuffer buffer) {
            // Read order must mirror encode: var-int entity id, UUID, then one unsigned byte.
            int entityId = buffer.func_150792_a();
            UUID playerId = buffer.func_179253_g();
            VillageIndicatorProjection projection =
                    VillageIndicatorProjection.fromWireCode(buffer.readUnsignedByte());
            // The constructor re-runs the sending-side checks, so a nonpositive id or zero UUID
            // from the wire throws here.
            VillageIndicatorS2CPacket message =
                    new VillageIndicatorS2CPacket(entityId, playerId, projection);
            // Checked after all fields are read. A field added to encode must also be read above,
            // or every packet fails this check.
            StrictPacketValidator.requireNoTrailingBytes(
                    buffer, "Village indicator packet");
            return message;
        }

        /**
         * Queues the validated state for the client-side indicator state.
         *
         * @param message the validated packet; must not be null
         * @param contextSupplier the network context
         */
        public static void handle(
                VillageIndicatorS2CPacket message,
                Supplier<NetworkEvent.Context> contextSupplier) {
            StrictPacketValidator.requirePayload(message, "Village indicator packet");
            if (contextSupplier == null) {
                throw new IllegalArgumentException(
                        "Village indicator packet requires a network context.");
            }
            NetworkEvent.Context context = contextSupplier.get();
            if (context == null) {
                throw new IllegalArgumentException(
                        "Village indicator packet requires a network context.");
            }
            // Rejects delivery in any direction other than server to client.
            if (context.getDirection() != NetworkDirection.PLAY_TO_CLIENT) {
                throw new IllegalStateException(
                        "Village indicator packet is S2C-only.");
            }
            // The work runs later from the queue. The target class is named by string and called
            // reflectively on the client only, and these parameter types must match accept
            // exactly.
            context.enqueueWork(() -> ClientOnlyExecutor.run(
                    CLIENT_STATE,
                    "accept",
                    new Class<?>[] {int.class, UUID.class,
                            VillageIndicatorProjection.class},
                    message.entityId,
                    message.playerId,
                    message.projection));
            // Marked handled at once, before the queued work runs.
            context.setPacketHandled(true);
        }
    }

    /**
     * Zero only when both 64-bit halves are zero.
     */
    private static boolean isZero(UUID id) {
        return id.getMostSignificantBits() == 0L && id.getLeastSignificantBits() == 0L;
    }
}
