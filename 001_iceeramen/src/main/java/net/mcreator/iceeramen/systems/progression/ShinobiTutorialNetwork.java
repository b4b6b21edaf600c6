/*
 * Carries the shinobi tutorial between client and server: TutorialActionC2SPacket reports a hub
 * tab switch, a hub close or a final acknowledgement to ShinobiTutorialSystem.handleAction, and
 * TutorialSyncS2CPacket sends a snapshot from ShinobiTutorialSystem.createSnapshot to one player,
 * where ClientHandler passes it to ShinobiTutorialClientState. Both packet types are registered
 * with their encode, decode and handle methods when this element is constructed. Action packets
 * are validated when built, when encoded and when decoded. A message with an unknown action, an
 * unknown tab or an unexpected payload is therefore never built or written. Both decoders reject
 * any bytes left over after their fields.
 */
package net.mcreator.iceeramen.systems.progression;

import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.IceeramenModElements;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.PacketBuffer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.network.NetworkEvent;
import net.minecraftforge.fml.network.PacketDistributor;

@IceeramenModElements.ModElement.Tag
public class ShinobiTutorialNetwork extends IceeramenModElements.ModElement {

    /**
     * These are the only three action ids requireAction accepts. Any other id makes construction,
     * encoding or decoding throw.
     */
    private static final String ACTION_HUB_TAB = "hub_tab";
    private static final String ACTION_HUB_CLOSED = "hub_closed";
    private static final String ACTION_FINAL_ACK = "final_ack";
    /**
     * Each bound is passed both when a field is written and when it is read back, so encode and
     * decode must keep using the same constant for each field.
     */
    private static final int ACTION_PACKET_MAX_LENGTH = 64;
    private static final int ACTION_PAYLOAD_PACKET_MAX_LENGTH = 128;

    public ShinobiTutorialNetwork(IceeramenModElements instance) {
        super(instance, 10004);
        // Registers the client-to-server action packet first and then the server-to-client sync
        // packet, each with its encode, decode and handle methods.
        this.elements.addNetworkMessage(
                ShinobiTutorialNetwork.TutorialActionC2SPacket.class,
                ShinobiTutorialNetwork.TutorialActionC2SPacket::encode,
                ShinobiTutorialNetwork.TutorialActionC2SPacket::decode,
                ShinobiTutorialNetwork.TutorialActionC2SPacket::handle);
        this.elements.addNetworkMessage(
                ShinobiTutorialNetwork.TutorialSyncS2CPacket.class,
                ShinobiTutorialNetwork.TutorialSyncS2CPacket::encode,
                ShinobiTutorialNetwork.TutorialSyncS2CPacket::decode,
                ShinobiTutorialNetwork.TutorialSyncS2CPacket::handle);
    }

    /**
     * Builds a fresh snapshot at call time and sends it only to this player. A null player throws
     * IllegalArgumentException before anything reaches the distributor.
     */
    public static void sendSync(ServerPlayerEntity player) {
        if (player == null) {
            throw new IllegalArgumentException("Shinobi tutorial sync requires a server player.");
        }
        IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player),
                new TutorialSyncS2CPacket(ShinobiTutorialSystem.createSnapshot(player)));
    }

    /**
     * Immutable client-to-server message for one tutorial action. For hub_tab the payload holds a
     * tab id, and for the other two actions it must be empty.
     */
    public static class TutorialActionC2SPacket {

        private final String action;
        private final String payload;

        public TutorialActionC2SPacket(String action, String payload) {
            this.action = requireAction(action);
            this.payload = requireActionPayload(this.action, payload);
        }

        /**
         * Java evaluates readAction before readPayload, which matches the order encode writes the
         * fields. readPayload also runs the trailing-bytes check, so it must stay the last read.
         * The delegated constructor then validates both strings: hub_tab with payload stats
         * decodes, while final_ack with payload stats throws.
         */
        public TutorialActionC2SPacket(PacketBuffer buffer) {
            this(readAction(buffer), readPayload(buffer));
        }

        public static void encode(TutorialActionC2SPacket message, PacketBuffer buffer) {
            if (message == null) {
                throw new IllegalArgumentException("Tutorial action packet requires a payload.");
            }
            // Both fields are validated again here, so an invalid message throws before any of its
            // bytes are written.
            buffer.func_211400_a(requireAction(message.action), ACTION_PACKET_MAX_LENGTH);
            buffer.func_211400_a(requireActionPayload(message.action, message.payload), ACTION_PAYLOAD_PACKET_MAX_LENGTH);
        }

        public static TutorialActionC2SPacket decode(PacketBuffer buffer) {
            return new TutorialActionC2SPacket(buffer);
        }

        public static void handle(TutorialActionC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
            if (message == null) {
                throw new IllegalArgumentException("Tutorial action packet requires a payload.");
            }
            NetworkEvent.Context context = contextSupplier.get();
            // The sender lookup and handleAction run inside the queued work, not on the network
            // thread. If no sender is attached, the IllegalStateException is thrown from that
            // queued task.
            context.enqueueWork(() -> {
                ServerPlayerEntity player = requireSender(context, "Tutorial action");
                ShinobiTutorialSystem.handleAction(player, message.action, message.payload);
            });
            context.setPacketHandled(true);
        }

        private static String requireAction(String action) {
            if (action == null || action.isEmpty()) {
                throw new IllegalArgumentException("Tutorial action packet requires an action id.");
            }
            if (!ACTION_HUB_TAB.equals(action)
                    && !ACTION_HUB_CLOSED.equals(action)
                    && !ACTION_FINAL_ACK.equals(action)) {
                throw new IllegalArgumentException("Unknown tutorial action packet id: " + action);
            }
            return action;
        }

        /**
         * Which payload is allowed depends on the action, which is already validated. hub_tab
         * needs one of the seven ids in isHubTabPayload, hub_closed and final_ack need the empty
         * string, and null is rejected for every action.
         */
        private static String requireActionPayload(String action, String payload) {
            if (payload == null) {
                throw new IllegalArgumentException("Tutorial action packet requires a payload string.");
            }
            if (ACTION_HUB_TAB.equals(action)) {
                if (!isHubTabPayload(payload)) {
                    throw new IllegalArgumentException("Unknown tutorial hub tab payload: " + payload);
                }
                return payload;
            }
            if (!payload.isEmpty()) {
                throw new IllegalArgumentException("Tutorial action " + action + " must not include a payload.");
            }
            return payload;
        }

        private static String readAction(PacketBuffer buffer) {
            return buffer.func_150789_c(ACTION_PACKET_MAX_LENGTH);
        }

        private static String readPayload(PacketBuffer buffer) {
            String payload = buffer.func_150789_c(ACTION_PAYLOAD_PACKET_MAX_LENGTH);
            requireNoTrailingBytes(buffer, "Tutorial action packet");
            return payload;
        }

        /**
         * Matching is exact and case-sensitive, so Stats, or stats with surrounding spaces, is
         * rejected.
         */
        private static boolean isHubTabPayload(String payload) {
            return "overview".equals(payload)
                    || "stats".equals(payload)
                    || "jutsu".equals(payload)
                    || "progression".equals(payload)
                    || "dna".equals(payload)
                    || "missions".equals(payload)
                    || "party".equals(payload);
        }
    }

    public static class TutorialSyncS2CPacket {

        private final CompoundNBT snapshot;

        public TutorialSyncS2CPacket(CompoundNBT snapshot) {
            if (snapshot == null) {
                throw new IllegalArgumentException("Shinobi tutorial sync packet requires a payload.");
            }
            this.snapshot = snapshot;
        }

        /**
         * A null tag read from the buffer throws IllegalStateException, and afterwards the buffer
         * must be fully consumed.
         */
        public TutorialSyncS2CPacket(PacketBuffer buffer) {
            CompoundNBT decoded = buffer.func_150793_b();
            if (decoded == null) {
                throw new IllegalStateException("Decoded shinobi tutorial sync packet is missing its payload.");
            }
            this.snapshot = decoded;
            requireNoTrailingBytes(buffer, "Shinobi tutorial sync packet");
        }

        public static void encode(TutorialSyncS2CPacket message, PacketBuffer buffer) {
            if (message == null) {
                throw new IllegalArgumentException("Shinobi tutorial sync packet requires a payload.");
            }
            buffer.func_150786_a(message.snapshot);
        }

        public static TutorialSyncS2CPacket decode(PacketBuffer buffer) {
            return new TutorialSyncS2CPacket(buffer);
        }

        public static void handle(TutorialSyncS2CPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
            if (message == null) {
                throw new IllegalArgumentException("Shinobi tutorial sync packet requires a payload.");
            }
            NetworkEvent.Context context = contextSupplier.get();
            CompoundNBT snapshotCopy = message.snapshot.func_74737_b();
            // DistExecutor runs the nested supplier only on the client dist, so the client-only
            // ClientHandler is reached only there. On any other dist the queued task does nothing.
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientHandler.accept(snapshotCopy)));
            context.setPacketHandled(true);
        }
    }

    @OnlyIn(Dist.CLIENT)
    private static final class ClientHandler {

        private static void accept(CompoundNBT snapshot) {
            ShinobiTutorialClientState.acceptSnapshot(snapshot);
        }
    }

    /**
     * Shared by the handlers of client-sent packets. A null context, or a context with no sending
     * player, is treated as an error.
     */
    private static ServerPlayerEntity requireSender(NetworkEvent.Context context, String packetName) {
        if (context == null || context.getSender() == null) {
            throw new IllegalStateException(packetName + " requires a server player sender.");
        }
        return context.getSender();
    }

    /**
     * Called after the last field is read. If any bytes are still readable, for example 3,
     * decoding throws and the message gives that count.
     */
    private static void requireNoTrailingBytes(PacketBuffer buffer, String packetName) {
        int trailingBytes = buffer.readableBytes();
        if (trailingBytes != 0) {
            throw new IllegalStateException(packetName + " contains " + trailingBytes + " unexpected trailing byte(s).");
        }
    }
}
