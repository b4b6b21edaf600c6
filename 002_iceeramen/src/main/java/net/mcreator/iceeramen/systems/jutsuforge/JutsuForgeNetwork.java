/*
 * Registers three play messages on the mod's packet handler: two the client sends to open the
 * forge and to act on it, and one the server sends back with an NBT snapshot. The client send
 * helpers check the same rules the server decoder enforces and quietly drop requests that break
 * them. The decoders throw on leftover bytes or out-of-range fields. Server handlers pass decoded
 * packets to JutsuForgeService through enqueueWork, and the snapshot handler gives a copied
 * payload to the client bootstrap only on the client side.
 */
package net.mcreator.iceeramen.systems.jutsuforge;

import java.util.Locale;
import java.util.UUID;
import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.client.jutsuforge.JutsuForgeClientBootstrap;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.PacketBuffer;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.network.NetworkDirection;
import net.minecraftforge.fml.network.NetworkEvent;
import net.minecraftforge.fml.network.PacketDistributor;

/**
 * Network module for the Jutsu Forge packets.
 * Client-to-server packets are validated on decode and rejected when malformed.
 */
@IceeramenModElements.ModElement.Tag
public final class JutsuForgeNetwork extends IceeramenModElements.ModElement {
    /**
     * Nonces must be in 1..MAX_REQUEST_NONCE. Both sendAction and the action decoder check this.
     */
    public static final int MAX_REQUEST_NONCE = 1_000_000_000;
    /**
     * This one limit caps both the string read on decode and the accepted length in
     * cleanRequirementId.
     */
    public static final int MAX_REQUIREMENT_ID_LENGTH = 64;

    public JutsuForgeNetwork(IceeramenModElements elements) {
        super(elements, 12265);
        // Each message is registered with its encoder, decoder, handler and the one direction it
        // may travel.
        elements.addNetworkMessage(136, OpenC2SPacket.class, OpenC2SPacket::encode,
                OpenC2SPacket::decode, OpenC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
        elements.addNetworkMessage(137, ActionC2SPacket.class, ActionC2SPacket::encode,
                ActionC2SPacket::decode, ActionC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
        elements.addNetworkMessage(138, SnapshotS2CPacket.class, SnapshotS2CPacket::encode,
                SnapshotS2CPacket::decode, SnapshotS2CPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
    }

    public enum Action {
        UPGRADE("upgrade"),
        REFRESH("refresh"),
        CLOSE("close");

        private final String id;

        Action(String id) {
            this.id = id;
        }

        public String getId() {
            return this.id;
        }

        /**
         * The match is trimmed and case-insensitive, so "  Upgrade " gives UPGRADE. Null or
         * unknown text gives null rather than an exception.
         */
        public static Action parse(String value) {
            String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
            for (Action action : values()) {
                if (action.id.equals(normalized)) {
                    return action;
                }
            }
            return null;
        }
    }

    public static void sendOpen(BlockPos rootPos) {
        if (rootPos == null) {
            return;
        }
        IceeramenMod.PACKET_HANDLER.sendToServer(new OpenC2SPacket(rootPos.func_218275_a()));
    }

    public static void sendAction(BlockPos rootPos, UUID sessionId, long revision, int nonce,
                                  Action action, String requirementId, int expectedTier) {
        // The id is cleaned before the checks. Any mistake, such as an UPGRADE whose id cleans to
        // "" or a tier of 6, drops the request without sending.
        String cleanRequirementId = cleanRequirementId(requirementId);
        // UPGRADE must name a requirement. REFRESH and CLOSE must not.
        boolean actionShapeIsValid = action == Action.UPGRADE
                ? !cleanRequirementId.isEmpty()
                : cleanRequirementId.isEmpty();
        if (rootPos == null || sessionId == null || revision < 0L
                || nonce <= 0 || nonce > MAX_REQUEST_NONCE
                || action == null || expectedTier < 0
                || expectedTier > 5 || !actionShapeIsValid) {
            return;
        }
        IceeramenMod.PACKET_HANDLER.sendToServer(new ActionC2SPacket(
                rootPos.func_218275_a(), sessionId, revision, nonce, action,
                cleanRequirementId, expectedTier));
    }

    public static void sendSnapshot(ServerPlayerEntity player, CompoundNBT payload, boolean openScreen) {
        if (player == null || payload == null) {
            return;
        }
        IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player),
                new SnapshotS2CPacket(payload, openScreen));
    }

    /**
     * Trims and lowercases, then keeps the result only if it is at most 64 characters of
     * [a-z0-9_]. For example, " Fire_Style " gives "fire_style", while "fire-style" gives "". Null
     * and blank input also give "".
     */
    static String cleanRequirementId(String value) {
        String cleaned = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        if (cleaned.length() > MAX_REQUIREMENT_ID_LENGTH || (!cleaned.isEmpty() && !cleaned.matches("[a-z0-9_]+"))) {
            return "";
        }
        return cleaned;
    }

    public static final class OpenC2SPacket {
        private final long rootPos;

        private OpenC2SPacket(long rootPos) {
            this.rootPos = rootPos;
        }

        private static void encode(OpenC2SPacket message, PacketBuffer buffer) {
            buffer.writeLong(message.rootPos);
        }

        static OpenC2SPacket decode(PacketBuffer buffer) {
            OpenC2SPacket packet = new OpenC2SPacket(buffer.readLong());
            // Throws if any bytes are left after the long, so a packet of the wrong size is
            // rejected.
            StrictPacketValidator.requireNoTrailingBytes(buffer, "Jutsu Forge open packet");
            return packet;
        }

        private static void handle(OpenC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            ServerPlayerEntity player = context.getSender();
            // A null sender means there is no player to act for, so nothing is queued, but the
            // packet is still marked handled.
            if (player != null) {
                // enqueueWork moves the service call off the network thread onto the server's main
                // thread.
                context.enqueueWork(() -> JutsuForgeService.open(player, BlockPos.func_218283_e(message.rootPos)));
            }
            context.setPacketHandled(true);
        }
    }

    public static final class ActionC2SPacket {
        private final long rootPos;
        private final UUID sessionId;
        private final long revision;
        private final int nonce;
        private final Action action;
        private final String requirementId;
        private final int expectedTier;

        private ActionC2SPacket(long rootPos, UUID sessionId, long revision, int nonce,
                                Action action, String requirementId, int expectedTier) {
            this.rootPos = rootPos;
            this.sessionId = sessionId;
            this.revision = revision;
            this.nonce = nonce;
            this.action = action;
            this.requirementId = requirementId;
            this.expectedTier = expectedTier;
        }

        private static void encode(ActionC2SPacket message, PacketBuffer buffer) {
            buffer.writeLong(message.rootPos);
            buffer.func_179252_a(message.sessionId);
            buffer.writeLong(message.revision);
            buffer.func_150787_b(message.nonce);
            // The action is sent as its ordinal in one byte, so the order of the enum constants is
            // part of the wire format. The decoder bounds-checks it against values().
            buffer.writeByte(message.action.ordinal());
            buffer.func_180714_a(message.requirementId);
            buffer.writeByte(message.expectedTier);
        }

        static ActionC2SPacket decode(PacketBuffer buffer) {
            long rootPos = buffer.readLong();
            UUID sessionId = buffer.func_179253_g();
            long revision = buffer.readLong();
            int nonce = buffer.func_150792_a();
            // Unsigned byte reads give 0..255, so only the upper limits on action and tier can
            // actually fail.
            int actionOrdinal = buffer.readUnsignedByte();
            // The read is capped at MAX_REQUIREMENT_ID_LENGTH characters.
            String requirementId = buffer.func_150789_c(MAX_REQUIREMENT_ID_LENGTH);
            int expectedTier = buffer.readUnsignedByte();
            StrictPacketValidator.requireNoTrailingBytes(buffer, "Jutsu Forge action packet");

            // The id must already be in canonical form: "Fire_Style" fails because cleaning
            // lowercases it, and "fire-style" fails because it cleans to "". An empty id passes
            // this check.
            if (revision < 0L || nonce <= 0 || nonce > MAX_REQUEST_NONCE
                    || actionOrdinal < 0 || actionOrdinal >= Action.values().length
                    || expectedTier < 0 || expectedTier > 5
                    || !requirementId.equals(cleanRequirementId(requirementId))) {
                throw new IllegalArgumentException("Invalid Jutsu Forge action payload.");
            }
            Action action = Action.values()[actionOrdinal];
            // Both sides of the == must agree: true only for UPGRADE with a non-empty id, or for
            // any other action with an empty id.
            boolean actionShapeValid = (action == Action.UPGRADE) == !requirementId.isEmpty();
            if (!actionShapeValid) {
                throw new IllegalArgumentException("Invalid Jutsu Forge action target.");
            }

            return new ActionC2SPacket(rootPos, sessionId, revision, nonce,
                    action, requirementId, expectedTier);
        }

        private static void handle(ActionC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            ServerPlayerEntity player = context.getSender();
            if (player != null) {
                context.enqueueWork(() -> JutsuForgeService.handleAction(player,
                        BlockPos.func_218283_e(message.rootPos), message.sessionId, message.revision,
                        message.nonce, message.action, message.requirementId, message.expectedTier));
            }
            context.setPacketHandled(true);
        }
    }

    public static final class SnapshotS2CPacket {
        private final CompoundNBT payload;
        private final boolean openScreen;

        private SnapshotS2CPacket(CompoundNBT payload, boolean openScreen) {
            if (payload == null) {
                throw new IllegalArgumentException("Jutsu Forge snapshot payload is required.");
            }
            // The payload is copied here, so later changes to the caller's compound do not reach a
            // packet that is already queued.
            this.payload = payload.func_74737_b();
            this.openScreen = openScreen;
        }

        private static void encode(SnapshotS2CPacket message, PacketBuffer buffer) {
            // Encode writes the flag first and then the compound, and decode must read them in the
            // same order.
            buffer.writeBoolean(message.openScreen);
            buffer.func_150786_a(message.payload);
        }

        static SnapshotS2CPacket decode(PacketBuffer buffer) {
            boolean openScreen = buffer.readBoolean();
            CompoundNBT payload = buffer.func_150793_b();
            StrictPacketValidator.requireNoTrailingBytes(buffer, "Jutsu Forge snapshot packet");
            // A missing compound is replaced with an empty one, because the constructor rejects
            // null.
            return new SnapshotS2CPacket(payload == null ? new CompoundNBT() : payload, openScreen);
        }

        private static void handle(SnapshotS2CPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            // DistExecutor runs the bootstrap only on the client. Each run gets its own copy of
            // the payload, so the client code cannot change the packet's compound.
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> JutsuForgeClientBootstrap.handleSnapshot(
                            message.payload.func_74737_b(), message.openScreen)));
            context.setPacketHandled(true);
        }
    }
}
