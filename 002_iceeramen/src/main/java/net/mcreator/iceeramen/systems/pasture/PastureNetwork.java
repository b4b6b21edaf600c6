/*
 * Defines the pasture wire protocol: two client-to-server requests (an interaction with a pasture
 * root, and a facility management action) and three server-to-client NBT messages (snapshot,
 * notice, session). The static send helpers check their arguments and skip the send when a check
 * fails. The decoders re-check the same bounds and throw on bad input, so malformed requests never
 * reach PastureService. Server-bound handlers queue work for the sending player. Client-bound
 * handlers queue a call into PastureClientBootstrap that runs only on the client. Enum values
 * travel as their ordinal byte, so both sides must share the same constant order.
 */
package net.mcreator.iceeramen.systems.pasture;

import java.util.Locale;
import java.util.UUID;
import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.client.pasture.PastureClientBootstrap;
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

/** Registers the pasture network packets. */
@IceeramenModElements.ModElement.Tag
public final class PastureNetwork extends IceeramenModElements.ModElement {

    public static final String OVERWORLD_DIMENSION_ID = "minecraft:overworld";
    /**
     * Valid sequences run from 1 to this bound inclusive. Both sendInteraction and the interaction
     * decoder enforce it.
     */
    public static final int MAX_INTERACTION_SEQUENCE = 1_000_000_000;
    /**
     * Valid nonces run from 1 to this bound. sendAction, putActionResult and the action decoder
     * each enforce it.
     */
    public static final int MAX_MANAGEMENT_REQUEST_NONCE = 1_000_000_000;
    /**
     * Serves both as the write limit in ActionC2SPacket.encode and as the read limit in decode, so
     * the two sides agree on the argument size.
     */
    public static final int MAX_ACTION_ARGUMENT_LENGTH = 64;
    /**
     * These NBT keys are where putActionResult stores an action result. The same keys appear
     * whether the result rides inside a snapshot or a standalone notice.
     */
    public static final String ACTION_PASTURE_ID_KEY = "action_pasture_id";
    public static final String ACTION_FACILITY_ID_KEY = "action_facility_id";
    public static final String ACTION_MANAGEMENT_SESSION_KEY = "action_management_session";
    public static final String ACTION_REQUEST_NONCE_KEY = "action_request_nonce";
    public static final String ACTION_ID_KEY = "action_id";
    public static final String ACTION_RESULT_KEY = "action_result";
    public static final String ACTION_ACCEPTED_AMOUNT_KEY = "action_accepted_amount";
    public static final String ACTION_MESSAGE_KEY = "action_message";
    public static final String ACTION_MANAGEMENT_REVISION_KEY = "action_management_revision";
    public static final String ACTION_SESSION_TERMINAL_KEY = "action_session_terminal";

    /**
     * Each call binds a message id to a packet class, its codec and its handler. The direction
     * fixes which side may receive it: ids 122 and 123 go to the server, and 124 to 126 go to the
     * client.
     */
    public PastureNetwork(IceeramenModElements elements) {
        super(elements, 12251);
        elements.addNetworkMessage(122, InteractionC2SPacket.class, InteractionC2SPacket::encode, InteractionC2SPacket::decode,
                InteractionC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
        elements.addNetworkMessage(123, ActionC2SPacket.class, ActionC2SPacket::encode, ActionC2SPacket::decode,
                ActionC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
        elements.addNetworkMessage(124, SnapshotS2CPacket.class, SnapshotS2CPacket::encode, SnapshotS2CPacket::decode,
                SnapshotS2CPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
        elements.addNetworkMessage(125, NoticeS2CPacket.class, NoticeS2CPacket::encode, NoticeS2CPacket::decode,
                NoticeS2CPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
        elements.addNetworkMessage(126, SessionS2CPacket.class, SessionS2CPacket::encode, SessionS2CPacket::decode,
                SessionS2CPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
    }

    /**
     * Invalid input is dropped silently, not thrown. For example, a sequence of 0 or 1_000_000_001
     * sends nothing.
     */
    public static void sendInteraction(UUID pastureId, BlockPos root, InteractionAction action, int sequence) {
        if (pastureId == null || root == null || action == null || sequence <= 0
                || sequence > MAX_INTERACTION_SEQUENCE) {
            return;
        }
        // The root travels as a long. The server handler turns it back into a BlockPos with
        // BlockPos.func_218283_e.
        InteractionC2SPacket packet = new InteractionC2SPacket(pastureId, root.func_218275_a(), action, sequence);
        IceeramenMod.PACKET_HANDLER.sendToServer(packet);
    }

    /**
     * This overload passes an empty argument. Whether an empty argument suits the chosen action is
     * decided by PastureWireValidation.
     */
    public static void sendAction(
            UUID pastureId,
            long rootPos,
            String dimensionId,
            UUID managementSessionId,
            long snapshotRevision,
            int requestNonce,
            String actionId) {
        sendAction(pastureId, rootPos, dimensionId, managementSessionId, snapshotRevision, requestNonce, actionId, "");
    }

    public static void sendAction(
            UUID pastureId,
            long rootPos,
            String dimensionId,
            UUID managementSessionId,
            long snapshotRevision,
            int requestNonce,
            String actionId,
            String actionArgument) {
        // Yields null for an unknown or null id.
        FacilityAction action = FacilityAction.parse(actionId);
        String argument;
        // The argument is validated before the null checks. Any IllegalArgumentException cancels
        // the send quietly instead of reaching the caller.
        try {
            argument = PastureWireValidation.requireActionArgument(action, actionArgument);
        } catch (IllegalArgumentException ex) {
            return;
        }
        // rootPos is not range-checked. A snapshotRevision of 0 is allowed, but the nonce must
        // fall between 1 and MAX_MANAGEMENT_REQUEST_NONCE.
        if (pastureId == null || dimensionId == null || managementSessionId == null
                || snapshotRevision < 0L || requestNonce <= 0 || requestNonce > MAX_MANAGEMENT_REQUEST_NONCE
                || action == null) {
            return;
        }
        ActionC2SPacket packet = new ActionC2SPacket(
                pastureId, rootPos, dimensionId, managementSessionId, snapshotRevision, requestNonce,
                action, argument);
        IceeramenMod.PACKET_HANDLER.sendToServer(packet);
    }

    /** Validates the argument for the facility action named by {@code actionId}. */
    public static String requireActionArgument(String actionId, String actionArgument) {
        // An unrecognized actionId reaches the validator as a null action.
        return PastureWireValidation.requireActionArgument(FacilityAction.parse(actionId), actionArgument);
    }

    /**
     * A null player or payload makes this a no-op. The packet constructor still validates the
     * payload as a SNAPSHOT and can throw.
     */
    public static void sendSnapshot(ServerPlayerEntity player, CompoundNBT payload, boolean openScreen) {
        if (player == null || payload == null) {
            return;
        }
        // PacketDistributor.PLAYER delivers the packet to this one player only.
        IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player),
                new SnapshotS2CPacket(payload, openScreen));
    }

    public static void sendNotice(ServerPlayerEntity player, CompoundNBT payload) {
        if (player == null || payload == null) {
            return;
        }
        IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player), new NoticeS2CPacket(payload));
    }

    public static void sendSession(ServerPlayerEntity player, CompoundNBT payload) {
        if (player == null || payload == null) {
            return;
        }
        IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player), new SessionS2CPacket(payload));
    }

    /**
     * Writes the result keys into the caller's snapshot, so that compound is modified, and then
     * sends it with openScreen false. Unlike sendSnapshot, a null snapshot throws here, because
     * putActionResult rejects a null payload before anything is sent.
     */
    public static void sendActionResult(
            ServerPlayerEntity player,
            CompoundNBT snapshot,
            UUID pastureId,
            UUID managementSessionId,
            int requestNonce,
            FacilityAction action,
            ActionResultStatus result,
            long acceptedAmount,
            String message,
            long managementRevision,
            boolean sessionTerminal) {
        putActionResult(snapshot, pastureId, managementSessionId, requestNonce, action, result,
                acceptedAmount, message, managementRevision, sessionTerminal);
        sendSnapshot(player, snapshot, false);
    }

    /** Sends an action result as a standalone notice instead of inside a snapshot. */
    public static void sendStandaloneActionResult(
            ServerPlayerEntity player,
            UUID pastureId,
            UUID managementSessionId,
            int requestNonce,
            FacilityAction action,
            ActionResultStatus result,
            long acceptedAmount,
            String message,
            long managementRevision,
            boolean sessionTerminal) {
        // A fresh compound is used, so the notice carries only the action-result keys.
        CompoundNBT notice = new CompoundNBT();
        putActionResult(notice, pastureId, managementSessionId, requestNonce, action, result,
                acceptedAmount, message, managementRevision, sessionTerminal);
        sendNotice(player, notice);
    }

    /**
     * Invalid values throw IllegalArgumentException instead of being skipped, so neither send path
     * emits a partial result. An acceptedAmount or managementRevision of 0 is allowed, but a
     * negative value is not.
     */
    private static void putActionResult(
            CompoundNBT payload,
            UUID pastureId,
            UUID managementSessionId,
            int requestNonce,
            FacilityAction action,
            ActionResultStatus result,
            long acceptedAmount,
            String message,
            long managementRevision,
            boolean sessionTerminal) {
        if (payload == null || pastureId == null || managementSessionId == null || requestNonce <= 0
                || requestNonce > MAX_MANAGEMENT_REQUEST_NONCE || action == null || result == null
                || acceptedAmount < 0L || managementRevision < 0L) {
            throw new IllegalArgumentException("Invalid pasture action result.");
        }
        payload.func_186854_a(ACTION_PASTURE_ID_KEY, pastureId);
        // The facility-id key holds the same pastureId as the pasture-id key.
        payload.func_186854_a(ACTION_FACILITY_ID_KEY, pastureId);
        payload.func_186854_a(ACTION_MANAGEMENT_SESSION_KEY, managementSessionId);
        payload.func_74768_a(ACTION_REQUEST_NONCE_KEY, requestNonce);
        payload.func_74778_a(ACTION_ID_KEY, action.id);
        payload.func_74778_a(ACTION_RESULT_KEY, result.id);
        payload.func_74772_a(ACTION_ACCEPTED_AMOUNT_KEY, acceptedAmount);
        // The message is stored only after cleanMessage has run on it.
        payload.func_74778_a(ACTION_MESSAGE_KEY, cleanMessage(message));
        payload.func_74772_a(ACTION_MANAGEMENT_REVISION_KEY, managementRevision);
        payload.func_74757_a(ACTION_SESSION_TERMINAL_KEY, sessionTerminal);
    }

    /**
     * Null becomes an empty string. The text is trimmed, ISO control characters are dropped, and
     * at most 256 characters are kept. For example, "  hi\n there " trims to "hi\n there", and
     * removing the newline gives "hi there".
     */
    private static String cleanMessage(String message) {
        String trimmed = message == null ? "" : message.trim();
        StringBuilder clean = new StringBuilder();
        // The 256 cap counts kept characters, not scanned ones. Control characters therefore do
        // not use up the budget.
        for (int i = 0; i < trimmed.length() && clean.length() < 256; i++) {
            char c = trimmed.charAt(i);
            if (!Character.isISOControl(c)) {
                clean.append(c);
            }
        }
        return clean.toString();
    }

    /**
     * Sent as ordinal bytes. Reordering or inserting constants changes what each byte means on the
     * wire.
     */
    public enum InteractionAction { START, KEEPALIVE, RELEASE, CANCEL, CREATIVE_REMOVE }

    /**
     * Each constant has two forms. The ordinal is used in the action packet, and the lowercase id
     * is used in action-result NBT and by parse.
     */
    public enum FacilityAction {
        COLLECT("collect"), UPGRADE("upgrade"), DEPOSIT_ONE("deposit_one"),
        UPGRADE_GUARDS("upgrade_guards"), HIRE_BOSS("hire_boss"), DEPOSIT_ALL("deposit_all"),
        WITHDRAW("withdraw"),
        SELECT_COW("select_cow"), SELECT_SHEEP("select_sheep"),
        CLOSE("close"), ASSIGN_VILLAGE("assign_village"), UNASSIGN_VILLAGE("unassign_village");

        public final String id;

        FacilityAction(String id) { this.id = id; }

        /**
         * Trims and lowercases with Locale.ROOT before comparing ids, so " COLLECT " yields
         * COLLECT. Null, empty or unknown values return null.
         */
        public static FacilityAction parse(String value) {
            String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
            for (FacilityAction action : values()) {
                if (action.id.equals(normalized)) {
                    return action;
                }
            }
            return null;
        }
    }

    /**
     * The id of each constant is what putActionResult stores under ACTION_RESULT_KEY.
     */
    public enum ActionResultStatus {
        SUCCESS("success"), REJECTED("rejected"), NO_OP("no_op");

        public final String id;

        ActionResultStatus(String id) { this.id = id; }

        /**
         * Uses the same normalization as FacilityAction.parse, and returns null when nothing
         * matches.
         */
        public static ActionResultStatus parse(String value) {
            String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
            for (ActionResultStatus result : values()) {
                if (result.id.equals(normalized)) {
                    return result;
                }
            }
            return null;
        }
    }

    public static final class InteractionC2SPacket {
        final UUID pastureId;
        final long rootPos;
        final InteractionAction action;
        final int sequence;

        private InteractionC2SPacket(UUID pastureId, long rootPos, InteractionAction action, int sequence) {
            this.pastureId = pastureId;
            this.rootPos = rootPos;
            this.action = action;
            this.sequence = sequence;
        }

        /**
         * The write order must match decode exactly: UUID, long root, action byte, then sequence.
         */
        private static void encode(InteractionC2SPacket message, PacketBuffer buffer) {
            buffer.func_179252_a(message.pastureId);
            buffer.writeLong(message.rootPos);
            buffer.writeByte(message.action.ordinal());
            buffer.func_150787_b(message.sequence);
        }

        private static InteractionC2SPacket decode(PacketBuffer buffer) {
            UUID pastureId = buffer.func_179253_g();
            long rootPos = buffer.readLong();
            // An unsigned byte reads as 0 to 255. The index is range-checked against the enum
            // below before it is used.
            int actionIndex = buffer.readUnsignedByte();
            int sequence = buffer.func_150792_a();
            // Leftover bytes make the packet invalid even when every field decoded cleanly.
            StrictPacketValidator.requireNoTrailingBytes(buffer, "Pasture interaction packet");
            // With five InteractionAction constants, any index from 5 to 255 is rejected, as is a
            // sequence outside 1 to MAX_INTERACTION_SEQUENCE.
            if (actionIndex >= InteractionAction.values().length || sequence <= 0
                    || sequence > MAX_INTERACTION_SEQUENCE) {
                throw new IllegalArgumentException("Invalid pasture interaction packet.");
            }
            return new InteractionC2SPacket(pastureId, rootPos, InteractionAction.values()[actionIndex], sequence);
        }

        /**
         * When there is no sending player, the work is skipped but the packet is still marked
         * handled.
         */
        private static void handle(InteractionC2SPacket message, Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context c = context.get();
            ServerPlayerEntity player = c.getSender();
            if (player != null) {
                // The service call is deferred through enqueueWork rather than run inside the
                // network handler.
                c.enqueueWork(() -> PastureService.handleInteraction(
                        player, message.pastureId, BlockPos.func_218283_e(message.rootPos),
                        message.action, message.sequence));
            }
            c.setPacketHandled(true);
        }
    }

    public static final class ActionC2SPacket {
        final UUID pastureId;
        final long rootPos;
        final String dimensionId;
        final UUID managementSession;
        final long snapshotRevision;
        final int requestNonce;
        final FacilityAction action;
        final String actionArgument;

        private ActionC2SPacket(
                UUID pastureId, long rootPos, String dimensionId, UUID managementSession,
                long snapshotRevision, int requestNonce, FacilityAction action, String actionArgument) {
            this.pastureId = pastureId;
            this.rootPos = rootPos;
            this.dimensionId = dimensionId;
            this.managementSession = managementSession;
            this.snapshotRevision = snapshotRevision;
            this.requestNonce = requestNonce;
            this.action = action;
            this.actionArgument = actionArgument;
        }

        /**
         * The argument is re-validated here, so encoding an action with a bad argument throws
         * instead of writing bytes.
         */
        private static void encode(ActionC2SPacket message, PacketBuffer buffer) {
            buffer.func_179252_a(message.pastureId);
            buffer.writeLong(message.rootPos);
            buffer.func_180714_a(message.dimensionId);
            buffer.func_179252_a(message.managementSession);
            buffer.writeLong(message.snapshotRevision);
            buffer.func_150787_b(message.requestNonce);
            buffer.writeByte(message.action.ordinal());
            buffer.func_211400_a(
                    PastureWireValidation.requireActionArgument(message.action, message.actionArgument),
                    MAX_ACTION_ARGUMENT_LENGTH);
        }

        private static ActionC2SPacket decode(PacketBuffer buffer) {
            UUID pastureId = buffer.func_179253_g();
            long rootPos = buffer.readLong();
            // The dimension id is read with a 64 bound and then checked against a namespaced-id
            // pattern.
            String dimensionId = buffer.func_150789_c(64);
            UUID managementSession = buffer.func_179253_g();
            long snapshotRevision = buffer.readLong();
            int requestNonce = buffer.func_150792_a();
            int actionIndex = buffer.readUnsignedByte();
            String actionArgument = buffer.func_150789_c(MAX_ACTION_ARGUMENT_LENGTH);
            StrictPacketValidator.requireNoTrailingBytes(buffer, "Pasture action packet");
            // For example, "minecraft:overworld" matches, but "Minecraft:Overworld" fails because
            // uppercase letters are not allowed. Neither UUID is checked here.
            if (!dimensionId.matches("[a-z0-9_.-]+:[a-z0-9_./-]+") || snapshotRevision < 0L
                    || requestNonce <= 0 || requestNonce > MAX_MANAGEMENT_REQUEST_NONCE
                    || actionIndex >= FacilityAction.values().length) {
                throw new IllegalArgumentException("Invalid pasture action packet.");
            }
            FacilityAction action = FacilityAction.values()[actionIndex];
            // The argument is re-checked against the decoded action, and the validated value
            // replaces the raw string.
            actionArgument = PastureWireValidation.requireActionArgument(action, actionArgument);
            return new ActionC2SPacket(
                    pastureId, rootPos, dimensionId, managementSession, snapshotRevision,
                    requestNonce, action, actionArgument);
        }

        private static void handle(ActionC2SPacket message, Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context c = context.get();
            ServerPlayerEntity player = c.getSender();
            if (player != null) {
                // Every decoded field is forwarded, including the dimension, session, revision and
                // nonce. PastureService receives the full request context.
                c.enqueueWork(() -> PastureService.handleAction(
                        player, message.pastureId, BlockPos.func_218283_e(message.rootPos), message.dimensionId,
                        message.managementSession, message.snapshotRevision, message.requestNonce,
                        message.action, message.actionArgument));
            }
            c.setPacketHandled(true);
        }
    }

    public static final class SnapshotS2CPacket {
        final CompoundNBT payload;
        final boolean openScreen;

        /**
         * Every instance is validated as a SNAPSHOT. Because decode also builds through this
         * constructor, the check runs both before sending and after receiving.
         */
        private SnapshotS2CPacket(CompoundNBT payload, boolean openScreen) {
            this.payload = PastureWireValidation.validate(payload,
                    PastureWireValidation.Kind.SNAPSHOT, "Pasture snapshot");
            this.openScreen = openScreen;
        }

        private static void encode(SnapshotS2CPacket message, PacketBuffer buffer) {
            // The boolean comes before the compound, and decode reads them in the same order.
            buffer.writeBoolean(message.openScreen);
            buffer.func_150786_a(message.payload);
        }

        private static SnapshotS2CPacket decode(PacketBuffer buffer) {
            boolean openScreen = buffer.readBoolean();
            CompoundNBT payload = buffer.func_150793_b();
            StrictPacketValidator.requireNoTrailingBytes(buffer, "Pasture snapshot packet");
            return new SnapshotS2CPacket(payload, openScreen);
        }

        private static void handle(SnapshotS2CPacket message, Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context c = context.get();
            // DistExecutor runs the client bootstrap only on the client side. A dedicated server
            // never touches PastureClientBootstrap.
            c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> PastureClientBootstrap.handleSnapshot(message.payload.func_74737_b(),
                            message.openScreen)));
            c.setPacketHandled(true);
        }
    }

    public static final class NoticeS2CPacket {
        final CompoundNBT payload;

        private NoticeS2CPacket(CompoundNBT payload) {
            // Validated as a NOTICE both when it is built for sending and when decode rebuilds it.
            this.payload = PastureWireValidation.validate(payload,
                    PastureWireValidation.Kind.NOTICE, "Pasture notice");
        }

        private static void encode(NoticeS2CPacket message, PacketBuffer buffer) {
            buffer.func_150786_a(message.payload);
        }

        private static NoticeS2CPacket decode(PacketBuffer buffer) {
            CompoundNBT payload = buffer.func_150793_b();
            StrictPacketValidator.requireNoTrailingBytes(buffer, "Pasture notice packet");
            return new NoticeS2CPacket(payload);
        }

        private static void handle(NoticeS2CPacket message, Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context c = context.get();
            c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> PastureClientBootstrap.handleNotice(message.payload.func_74737_b())));
            c.setPacketHandled(true);
        }
    }

    public static final class SessionS2CPacket {
        final CompoundNBT payload;

        private SessionS2CPacket(CompoundNBT payload) {
            // Validated as a SESSION on both the sending and the receiving side.
            this.payload = PastureWireValidation.validate(payload,
                    PastureWireValidation.Kind.SESSION, "Pasture session");
        }

        private static void encode(SessionS2CPacket message, PacketBuffer buffer) {
            buffer.func_150786_a(message.payload);
        }

        private static SessionS2CPacket decode(PacketBuffer buffer) {
            CompoundNBT payload = buffer.func_150793_b();
            StrictPacketValidator.requireNoTrailingBytes(buffer, "Pasture session packet");
            return new SessionS2CPacket(payload);
        }

        private static void handle(SessionS2CPacket message, Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context c = context.get();
            c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> PastureClientBootstrap.handleSession(message.payload.func_74737_b())));
            c.setPacketHandled(true);
        }
    }
}
