/*
 * Defines the exam's two network messages: a client-to-server action carrying a session id, nonce,
 * action and answers, and a server-to-client NBT snapshot tagged with a screen mode and session
 * id. On the client, a per-session counter in CLIENT_NONCES supplies an increasing nonce for each
 * action. Sending a submit or key save removes that counter, while navigation keeps it. Received
 * actions are queued onto the server thread and passed to LoreChuninExamService.handleAction.
 * Snapshots are copied, stamped with Mode and SessionId and handed to the client bootstrap.
 */
package net.mcreator.iceeramen.systems.exams;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.client.exams.LoreChuninExamClientBootstrap;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.PacketBuffer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.network.NetworkDirection;
import net.minecraftforge.fml.network.NetworkEvent;
import net.minecraftforge.fml.network.PacketDistributor;

@IceeramenModElements.ModElement.Tag
public final class LoreChuninExamNetwork extends IceeramenModElements.ModElement {
    /**
     * Highest nonce allowed; once a session's counter reaches it, no further actions are sent for
     * that session.
     */
    private static final int MAX_NONCE = 1_000_000_000;
    /**
     * A plain HashMap, so every access goes through a synchronized block on the map.
     */
    private static final Map<UUID, Integer> CLIENT_NONCES = new HashMap<>();

    public LoreChuninExamNetwork(IceeramenModElements elements) {
        super(elements, 12272);
        elements.addNetworkMessage(160, ActionC2SPacket.class, ActionC2SPacket::encode,
                ActionC2SPacket::decode, ActionC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
        elements.addNetworkMessage(161, SnapshotS2CPacket.class, SnapshotS2CPacket::encode,
                SnapshotS2CPacket::decode, SnapshotS2CPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
    }

    public enum ScreenKind {
        /**
         * The serialized name is what travels in the Mode field; ANSWER_SHEET is sent as
         * PARTICIPANT.
         */
        ANSWER_SHEET("PARTICIPANT"), ANSWER_KEY("ANSWER_KEY"), GRADING("GRADING");

        private final String serializedName;

        ScreenKind(String serializedName) {
            this.serializedName = serializedName;
        }

        public String getSerializedName() {
            return serializedName;
        }

        public static ScreenKind parse(String value) {
            // Input is trimmed and upper-cased, so " grading " parses to GRADING; null or an
            // unknown name gives null.
            String normalized = value == null ? "" : value.trim().toUpperCase(Locale.ROOT);
            for (ScreenKind kind : values())
                if (kind.serializedName.equals(normalized))
                    return kind;
            return null;
        }
    }

    public enum Action {
        /**
         * Actions that require answers must carry a valid answer set; the others must carry an
         * empty array.
         */
        SUBMIT(true), SAVE_KEY(true), OLDER_RESULT(false), NEWER_RESULT(false);

        private final boolean requiresAnswers;

        Action(boolean requiresAnswers) {
            this.requiresAnswers = requiresAnswers;
        }

        public boolean requiresAnswers() {
            return requiresAnswers;
        }
    }

    public static void sendSnapshot(ServerPlayerEntity player, ScreenKind kind,
                                     UUID sessionId, CompoundNBT payload) {
        // Any missing argument makes this a silent no-op.
        if (player == null || kind == null || sessionId == null || payload == null)
            return;
        // The caller's payload is copied, so adding Mode and SessionId does not modify it.
        CompoundNBT envelope = payload.func_74737_b();
        envelope.func_74778_a("Mode", kind.getSerializedName());
        envelope.func_186854_a("SessionId", sessionId);
        IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player),
                new SnapshotS2CPacket(envelope));
    }

    public static void beginClientSession(UUID sessionId) {
        if (sessionId == null)
            return;
        synchronized (CLIENT_NONCES) {
            // An existing counter is kept rather than reset, so a repeated call cannot reuse
            // nonces already sent.
            if (!CLIENT_NONCES.containsKey(sessionId))
                CLIENT_NONCES.put(sessionId, 0);
        }
    }

    public static void sendAnswers(UUID sessionId, boolean keyMode, int[] answers) {
        // Invalid answers are dropped before a nonce is taken.
        if (sessionId == null || !LoreChuninExamSavedData.isValidAnswers(answers))
            return;
        int nonce = nextClientNonce(sessionId);
        if (nonce <= 0)
            return;
        IceeramenMod.PACKET_HANDLER.sendToServer(new ActionC2SPacket(sessionId, nonce,
                keyMode ? Action.SAVE_KEY : Action.SUBMIT, answers));
        // The counter is dropped after a submit or save; a later action on the same session starts
        // again from 1. For example: begin gives 0, two navigations send 1 and 2, and a submit
        // sends 3 then removes the counter.
        synchronized (CLIENT_NONCES) {
            CLIENT_NONCES.remove(sessionId);
        }
    }

    public static void navigate(UUID sessionId, boolean older) {
        if (sessionId == null)
            return;
        int nonce = nextClientNonce(sessionId);
        if (nonce <= 0)
            return;
        IceeramenMod.PACKET_HANDLER.sendToServer(new ActionC2SPacket(sessionId, nonce,
                older ? Action.OLDER_RESULT : Action.NEWER_RESULT, new int[0]));
    }

    /**
     * Creates the counter at 0 if it is absent, then returns the previous value plus one, or -1 at
     * the cap; callers send nothing for a non-positive result.
     */
    private static int nextClientNonce(UUID sessionId) {
        synchronized (CLIENT_NONCES) {
            Integer previous = CLIENT_NONCES.get(sessionId);
            if (previous == null) {
                previous = 0;
                CLIENT_NONCES.put(sessionId, previous);
            }
            if (previous >= MAX_NONCE)
                return -1;
            int next = previous + 1;
            CLIENT_NONCES.put(sessionId, next);
            return next;
        }
    }

    public static final class ActionC2SPacket {
        private final UUID sessionId;
        private final int nonce;
        private final Action action;
        private final int[] answers;

        ActionC2SPacket(UUID sessionId, int nonce, Action action, int[] answers) {
            // The same checks run for locally built packets and for decoded ones, because decode
            // goes through this constructor.
            if (sessionId == null || nonce <= 0 || nonce > MAX_NONCE || action == null)
                throw new IllegalArgumentException("Lore exam action identity is invalid.");
            // The answers are cloned so later changes to the caller's array cannot alter the
            // packet.
            int[] safeAnswers = answers == null ? new int[0] : answers.clone();
            if (action.requiresAnswers() ? !LoreChuninExamSavedData.isValidAnswers(safeAnswers)
                    : safeAnswers.length != 0)
                throw new IllegalArgumentException("Lore exam action answer payload is invalid.");
            this.sessionId = sessionId;
            this.nonce = nonce;
            this.action = action;
            this.answers = safeAnswers;
        }

        /**
         * Wire order is UUID, varint nonce, action ordinal byte, answer count byte, then one byte
         * per answer; decode must read the same order.
         */
        static void encode(ActionC2SPacket message, PacketBuffer buffer) {
            buffer.func_179252_a(message.sessionId);
            buffer.func_150787_b(message.nonce);
            buffer.writeByte(message.action.ordinal());
            buffer.writeByte(message.answers.length);
            for (int answer : message.answers)
                buffer.writeByte(answer);
        }

        static ActionC2SPacket decode(PacketBuffer buffer) {
            UUID sessionId = buffer.func_179253_g();
            int nonce = buffer.func_150792_a();
            int actionOrdinal = buffer.readUnsignedByte();
            int answerCount = buffer.readUnsignedByte();
            // The header is checked before the array is allocated, so at most 10 answers are ever
            // read.
            if (actionOrdinal < 0 || actionOrdinal >= Action.values().length
                    || answerCount > 10)
                throw new IllegalArgumentException("Lore exam action header is invalid.");
            int[] answers = new int[answerCount];
            for (int index = 0; index < answerCount; index++)
                answers[index] = buffer.readUnsignedByte();
            // Extra bytes after the answers cause the packet to be rejected.
            StrictPacketValidator.requireNoTrailingBytes(buffer,
                    "Lore Chunin exam action packet");
            // The action travels by ordinal, so reordering the Action constants changes the
            // meaning of every sent packet.
            return new ActionC2SPacket(sessionId, nonce, Action.values()[actionOrdinal], answers);
        }

        UUID getSessionId() {
            return sessionId;
        }

        int getNonce() {
            return nonce;
        }

        Action getAction() {
            return action;
        }

        /**
         * A copy is returned so callers cannot change the stored answers.
         */
        int[] getAnswers() {
            return answers.clone();
        }

        private static void handle(ActionC2SPacket message,
                                   Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            ServerPlayerEntity sender = context.getSender();
            // Packets with no sending player are marked handled without doing anything; otherwise
            // the work runs on the server thread with its own copy of the answers.
            if (sender != null)
                context.enqueueWork(() -> LoreChuninExamService.handleAction(sender,
                        message.sessionId, message.nonce, message.action,
                        message.answers.clone()));
            context.setPacketHandled(true);
        }
    }

    public static final class SnapshotS2CPacket {
        private final CompoundNBT payload;

        SnapshotS2CPacket(CompoundNBT payload) {
            if (payload == null)
                throw new IllegalArgumentException("Lore exam snapshot payload is required.");
            // The packet keeps its own copy of the payload.
            this.payload = payload.func_74737_b();
        }

        static void encode(SnapshotS2CPacket message, PacketBuffer buffer) {
            buffer.func_150786_a(message.payload);
        }

        static SnapshotS2CPacket decode(PacketBuffer buffer) {
            CompoundNBT payload = buffer.func_150793_b();
            StrictPacketValidator.requireNoTrailingBytes(buffer,
                    "Lore Chunin exam snapshot packet");
            // A null compound is rejected after the trailing-byte check, so neither condition
            // passes.
            if (payload == null)
                throw new IllegalArgumentException("Lore exam snapshot payload is missing.");
            return new SnapshotS2CPacket(payload);
        }

        CompoundNBT getPayload() {
            return payload.func_74737_b();
        }

        private static void handle(SnapshotS2CPacket message,
                                   Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            // The client handler runs on the client thread with a fresh copy of the payload;
            // DistExecutor keeps the client bootstrap from being invoked on a dedicated server.
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> LoreChuninExamClientBootstrap.handleSnapshot(
                            message.payload.func_74737_b(), true)));
            context.setPacketHandled(true);
        }
    }
}
