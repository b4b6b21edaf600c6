/*
 * Carries the shinobi tutorial's two network messages: a client-to-server action packet and a
 * server-to-client snapshot sync. The element's constructor registers both on the mod's shared
 * handler. An action names one of four fixed ids plus a payload that only the hub tab action may
 * fill, with one of seven tab names. The same checks run when the packet is built, encoded and
 * decoded, and decoding also rejects leftover bytes. On the server a valid action is passed to
 * ShinobiTutorialSystem on the main thread, while sendSync goes the other way, sending one player
 * a snapshot that the client stores through ShinobiTutorialClientState.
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
import net.minecraftforge.fml.network.NetworkDirection;
import net.minecraftforge.fml.network.NetworkEvent;
import net.minecraftforge.fml.network.PacketDistributor;

@IceeramenModElements.ModElement.Tag
public class ShinobiTutorialNetwork extends IceeramenModElements.ModElement {
    /**
     * The four action ids below are the only ones requireAction accepts; any other string, even
     * from a well-formed buffer, makes the packet throw.
     */
    private static final String ACTION_HUB_TAB = "hub_tab";
    private static final String ACTION_HUB_CLOSED = "hub_closed";
    private static final String ACTION_FINAL_ACK = "final_ack";
    private static final String ACTION_VANILLA_INVENTORY = "vanilla_inventory";
    /**
     * Each cap is passed both to the write and to the read of its string, so the encoder and
     * decoder share one limit: 64 for the action, 128 for the payload.
     */
    private static final int ACTION_PACKET_MAX_LENGTH = 64;
    private static final int ACTION_PAYLOAD_PACKET_MAX_LENGTH = 128;

    public ShinobiTutorialNetwork(IceeramenModElements instance) {
        super(instance, 10004);
        // Both packet types are registered in the constructor, so they are added to the shared
        // handler whenever this element is created; the PLAY_TO_SERVER and PLAY_TO_CLIENT
        // directions fix which side each one may travel to.
        this.elements.addNetworkMessage(
                TutorialActionC2SPacket.class,
                TutorialActionC2SPacket::encode,
                TutorialActionC2SPacket::decode,
                TutorialActionC2SPacket::handle,
                NetworkDirection.PLAY_TO_SERVER);
        this.elements.addNetworkMessage(
                TutorialSyncS2CPacket.class,
                TutorialSyncS2CPacket::encode,
                TutorialSyncS2CPacket::decode,
                TutorialSyncS2CPacket::handle,
                NetworkDirection.PLAY_TO_CLIENT);
    }

    /**
     * Builds a fresh snapshot of the player's tutorial state and sends it only to that player; a
     * null player throws rather than being skipped.
     */
    public static void sendSync(ServerPlayerEntity player) {
        if (player == null) {
            throw new IllegalArgumentException("Shinobi tutorial sync requires a server player.");
        }
        IceeramenMod.PACKET_HANDLER.send(
                PacketDistributor.PLAYER.with(() -> player),
                new TutorialSyncS2CPacket(ShinobiTutorialSystem.createSnapshot(player)));
    }

    public static class TutorialActionC2SPacket {
        private final String action;
        private final String payload;

        /**
         * Every instance passes the action and payload checks, including those built from a
         * buffer, so an invalid packet fails as it is created. Example: ("hub_tab", "stats") is
         * accepted, while ("hub_closed", "stats") and ("hub_tab", "") both throw.
         */
        public TutorialActionC2SPacket(String action, String payload) {
            this.action = requireAction(action);
            this.payload = requireActionPayload(this.action, payload);
        }

        public TutorialActionC2SPacket(PacketBuffer buffer) {
            // Java evaluates these arguments left to right, so the action string is read first and
            // readPayload, which checks that nothing is left over, runs only after both strings
            // are consumed.
            this(readAction(buffer), readPayload(buffer));
        }

        public static void encode(TutorialActionC2SPacket message, PacketBuffer buffer) {
            if (message == null) {
                throw new IllegalArgumentException("Tutorial action packet requires a payload.");
            }
            // The action is written before the payload, the order in which the buffer constructor
            // reads them back.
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
            // The sender lookup and the action run inside the queued task on the main thread, so a
            // missing sender throws there and not on the network thread.
            context.enqueueWork(() -> {
                ServerPlayerEntity player = requireSender(context, "Tutorial action");
                ShinobiTutorialSystem.handleAction(player, message.action, message.payload);
            });
            // The packet is marked handled at once, before the queued work has run.
            context.setPacketHandled(true);
        }

        private static String requireAction(String action) {
            if (action == null || action.isEmpty()) {
                throw new IllegalArgumentException("Tutorial action packet requires an action id.");
            }
            if (ACTION_HUB_TAB.equals(action)
                    || ACTION_HUB_CLOSED.equals(action)
                    || ACTION_FINAL_ACK.equals(action)
                    || ACTION_VANILLA_INVENTORY.equals(action)) {
                return action;
            }
            throw new IllegalArgumentException("Unknown tutorial action packet id: " + action);
        }

        /**
         * Only hub_tab carries a payload, and it must be one of the tab names in isHubTabPayload;
         * every other action must send an empty string. A null payload is rejected for all
         * actions.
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
         * Reads one compound from the buffer; a null result or any bytes left after it throws, so
         * a malformed sync never produces a packet.
         */
        public TutorialSyncS2CPacket(PacketBuffer buffer) {
            CompoundNBT decodedSnapshot = buffer.func_150793_b();
            if (decodedSnapshot == null) {
                throw new IllegalStateException("Decoded shinobi tutorial sync packet is missing its payload.");
            }
            this.snapshot = decodedSnapshot;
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
            // The value captured by the queued task is taken here, on the network thread, and is
            // what the client handler later receives.
            CompoundNBT copy = message.snapshot.func_74737_b();
            context.enqueueWork(() -> {
                // The nested supplier only reaches ClientHandler when running on the client dist,
                // so the client-only class is not loaded on a dedicated server.
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientHandler.accept(copy));
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Throws for a null context or a context without a sender, so callers always get a non-null
     * player.
     */
    private static ServerPlayerEntity requireSender(NetworkEvent.Context context, String packetName) {
        if (context == null || context.getSender() == null) {
            throw new IllegalStateException(packetName + " requires a server player sender.");
        }
        return context.getSender();
    }

    /**
     * Any unread byte after a full decode means the wire layout did not match; for example, three
     * extra bytes give "... contains 3 unexpected trailing byte(s)."
     */
    private static void requireNoTrailingBytes(PacketBuffer buffer, String packetName) {
        int trailingBytes = buffer.readableBytes();
        if (trailingBytes != 0) {
            throw new IllegalStateException(packetName + " contains " + trailingBytes + " unexpected trailing byte(s).");
        }
    }

    /**
     * Client-only holder, so the snapshot hand-off to ShinobiTutorialClientState is reached only
     * through the DistExecutor call above.
     */
    @OnlyIn(Dist.CLIENT)
    private static final class ClientHandler {
        private static void accept(CompoundNBT snapshot) {
            ShinobiTutorialClientState.acceptSnapshot(snapshot);
        }
    }
}
