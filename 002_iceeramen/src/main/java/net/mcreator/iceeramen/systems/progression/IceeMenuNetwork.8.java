package net.mcreator.iceeramen.systems.progression;

import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.systems.missions.ArenaPvpMissionSystem;
import net.mcreator.iceeramen.systems.missions.ShinobiMissionEngine;
import net.mcreator.iceeramen.systems.missions.ShinobiPvpArenaSystem;
import net.mcreator.iceeramen.systems.squad.SquadHudSyncState;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionEngine;
import net.mcreator.iceeramen.util.ClientOnlyExecutor;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.PacketBuffer;
import net.minecraft.util.text.StringTextComponent;
import net.minecraftforge.fml.network.NetworkEvent;

@IceeramenModElements.ModElement.Tag
public class IceeMenuNetwork extends IceeramenModElements.ModElement {
    public static class ClaimMissionC2SPacket {
        private final String missionId;

        public ClaimMissionC2SPacket(String missionId) {
            this.missionId = requirePacketId("claim mission", missionId);
        }

        public ClaimMissionC2SPacket(PacketBuffer buffer) {
            // The 128-character limit must match the limit used in encode. The id then passes the
            // same check as the constructor that takes a String.
            missionId = requirePacketId("claim mission", buffer.func_150789_c(128));
        }

        public static void encode(ClaimMissionC2SPacket message, PacketBuffer buffer) {
            buffer.func_211400_a(message.missionId, 128);
        }

        public static ClaimMissionC2SPacket decode(PacketBuffer buffer) {
            ClaimMissionC2SPacket packet = new ClaimMissionC2SPacket(buffer);
            // Any bytes left after the declared fields make decoding fail, so a packet built for a
            // different layout is not partly accepted.
            requireNoTrailingBytes(buffer, "Claim mission packet");
            return packet;
        }

        public static void handle(ClaimMissionC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            // The sender is resolved inside the queued task, so both the lookup and the mission
            // change run together on the server's main thread.
            context.enqueueWork(() -> {
                ServerPlayerEntity player = requireSender(context, "Claim mission");
                ShinobiMissionEngine.complete(player, message.missionId, false);
            });
            context.setPacketHandled(true);
        }
    }

    public static class AbandonMissionC2SPacket {
        private final String missionId;

        public AbandonMissionC2SPacket(String missionId) {
            this.missionId = requirePacketId("abandon mission", missionId);
        }

        public AbandonMissionC2SPacket(PacketBuffer buffer) {
            missionId = requirePacketId("abandon mission", buffer.func_150789_c(128));
        }

        public static void encode(AbandonMissionC2SPacket message, PacketBuffer buffer) {
            buffer.func_211400_a(message.missionId, 128);
        }

        public static AbandonMissionC2SPacket decode(PacketBuffer buffer) {
            AbandonMissionC2SPacket packet = new AbandonMissionC2SPacket(buffer);
            requireNoTrailingBytes(buffer, "Abandon mission packet");
            return packet;
        }

        public static void handle(AbandonMissionC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(
                    () -> ShinobiMissionEngine.abandon(requireSender(context, "Abandon mission"), message.missionId));
            context.setPacketHandled(true);
        }
    }

    public static class RerollMissionC2SPacket {
        private final boolean arena;
        private final String missionId;

        public RerollMissionC2SPacket(boolean arena, String missionId) {
            this.arena = arena;
            this.missionId = requirePacketId("reroll mission", missionId);
        }

        /**
         * This packet has no buffer constructor, so decode reads the fields itself, in the same
         * order as here: the kind byte first, then the id.
         */
        public static void encode(RerollMissionC2SPacket message, PacketBuffer buffer) {
            buffer.writeBoolean(message.arena);
            buffer.func_211400_a(message.missionId, 128);
        }

        public static RerollMissionC2SPacket decode(PacketBuffer buffer) {
            // This reads a raw byte instead of a boolean so that any value other than 0 or 1 is
            // rejected. writeBoolean in encode only ever produces 0 or 1.
            int kind = buffer.readUnsignedByte();
            if (kind > 1)
                throw new IllegalStateException("Reroll mission packet has an invalid mission kind.");
            RerollMissionC2SPacket packet = new RerollMissionC2SPacket(kind == 1, buffer.func_150789_c(128));
            requireNoTrailingBytes(buffer, "Reroll mission packet");
            return packet;
        }

        public static void handle(RerollMissionC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                // A null player means the sender was not admitted, and nothing is changed or sent.
                ServerPlayerEntity player = admitProgressionSender(context, "Reroll mission");
                if (player == null)
                    return;
                // Only the arena path reports its result text to the player. Both paths then push
                // a fresh snapshot, whatever the outcome.
                if (message.arena) {
                    ArenaPvpMissionSystem.ActionResult result =
                            ArenaPvpMissionSystem.reroll(player, message.missionId);
                    player.func_146105_b(new StringTextComponent(result.message), false);
                } else {
                    VillageMissionEngine.reroll(player, message.missionId);
                }
                sendSnapshot(player, false);
            });
            context.setPacketHandled(true);
        }
    }

    public static class TrackMissionC2SPacket {
        private final String missionId;

        public TrackMissionC2SPacket(String missionId) {
            // This uses the optional-id check rather than the required one used by the claim and
            // abandon packets.
            this.missionId = requireOptionalPacketId("track mission", missionId);
        }

        public TrackMissionC2SPacket(PacketBuffer buffer) {
            missionId = requireOptionalPacketId("track mission", buffer.func_150789_c(128));
        }

        public static void encode(TrackMissionC2SPacket message, PacketBuffer buffer) {
            buffer.func_211400_a(message.missionId, 128);
        }

        public static TrackMissionC2SPacket decode(PacketBuffer buffer) {
            TrackMissionC2SPacket packet = new TrackMissionC2SPacket(buffer);
            requireNoTrailingBytes(buffer, "Track mission packet");
            return packet;
        }

        public static void handle(TrackMissionC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayerEntity player = requireSender(context, "Track mission");
                ShinobiMissionEngine.track(player, message.missionId);
            });
            context.setPacketHandled(true);
        }
    }

    public static class ActivateXpBoostC2SPacket {
        /**
         * This packet has no payload. decode still rejects any byte after the empty body.
         */
        public ActivateXpBoostC2SPacket() {}

        public ActivateXpBoostC2SPacket(PacketBuffer buffer) {}

        public static void encode(ActivateXpBoostC2SPacket message, PacketBuffer buffer) {}

        public static ActivateXpBoostC2SPacket decode(PacketBuffer buffer) {
            ActivateXpBoostC2SPacket packet = new ActivateXpBoostC2SPacket(buffer);
            requireNoTrailingBytes(buffer, "Activate XP boost packet");
            return packet;
        }

        public static void handle(ActivateXpBoostC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayerEntity player = admitProgressionSender(context, "Activate XP boost");
                if (player != null) {
                    XpBoostService.activate(player);
                    sendSnapshot(player, false);
                }
            });
            context.setPacketHandled(true);
        }
    }

    public static class ClaimRewardStashC2SPacket {
        public ClaimRewardStashC2SPacket() {}

        public ClaimRewardStashC2SPacket(PacketBuffer buffer) {}

        public static void encode(ClaimRewardStashC2SPacket message, PacketBuffer buffer) {}

        public static ClaimRewardStashC2SPacket decode(PacketBuffer buffer) {
            ClaimRewardStashC2SPacket packet = new ClaimRewardStashC2SPacket(buffer);
            requireNoTrailingBytes(buffer, "Claim reward stash packet");
            return packet;
        }

        public static void handle(ClaimRewardStashC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayerEntity player = admitProgressionSender(context, "Claim reward stash");
                if (player != null) {
                    RewardStash.claim(player);
                    sendSnapshot(player, false);
                }
            });
            context.setPacketHandled(true);
        }
    }

    public static class PvpArenaQueueC2SPacket {
        private final boolean join;

        public PvpArenaQueueC2SPacket(boolean join) {
            this.join = join;
        }

        public PvpArenaQueueC2SPacket(PacketBuffer buffer) {
            join = buffer.readBoolean();
        }

        public static void encode(PvpArenaQueueC2SPacket message, PacketBuffer buffer) {
            buffer.writeBoolean(message.join);
        }

        public static PvpArenaQueueC2SPacket decode(PacketBuffer buffer) {
            PvpArenaQueueC2SPacket packet = new PvpArenaQueueC2SPacket(buffer);
            requireNoTrailingBytes(buffer, "PvP arena queue packet");
            return packet;
        }

        public static void handle(PvpArenaQueueC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayerEntity player = requireSender(context, "PvP arena queue");
                boolean changed = message.join ? ShinobiPvpArenaSystem.joinQueue(player)
                        : ShinobiPvpArenaSystem.leaveQueue(player);
                // State is sent back only when joining or leaving actually changed the queue.
                if (changed)
                    sendPvpArenaState(player);
            });
            context.setPacketHandled(true);
        }
    }

    public static class SquadHudStateS2CPacket {
        /**
         * Flags byte layout: bit 0 selects leadership mode (clear means permanent), and bit 1
         * marks the HUD active. Any other bit is rejected by requireSquadHudFlags.
         */
        private static final int FLAG_LEADERSHIP = 0b01;
        private static final int FLAG_ACTIVE = 0b10;
        private static final int KNOWN_FLAGS = FLAG_LEADERSHIP | FLAG_ACTIVE;

        private final SquadHudSyncState state;

        public SquadHudStateS2CPacket(SquadHudSyncState state) {
            if (state == null) {
                throw new IllegalArgumentException("Squad HUD state packet requires a payload.");
            }
            this.state = state;
        }

        private SquadHudStateS2CPacket(int flags, PacketBuffer buffer) {
            SquadHudSyncState.Mode mode = (flags & FLAG_LEADERSHIP) != 0 ? SquadHudSyncState.Mode.LEADERSHIP
                    : SquadHudSyncState.Mode.PERMANENT;
            boolean active = (flags & FLAG_ACTIVE) != 0;
            SquadHudSyncState.Command command = SquadHudSyncState.Command.fromNetworkId(buffer.readUnsignedByte());
            int rosterCount = buffer.readUnsignedByte();
            int aliveCount = buffer.readUnsignedByte();
            int requiredAliveCount = buffer.readUnsignedByte();
            // Leadership mode carries a roster count on the wire, but it must be exactly 3.
            // Permanent mode must send 0 as the required alive count because only leadership uses
            // it.
            if (mode == SquadHudSyncState.Mode.LEADERSHIP && rosterCount != 3) {
                throw new IllegalArgumentException(
                        "Leadership squad HUD must declare exactly three roster slots.");
            }
            if (mode == SquadHudSyncState.Mode.PERMANENT && requiredAliveCount != 0) {
                throw new IllegalArgumentException(
                        "Permanent squad HUD cannot declare a leadership survival count.");
            }
            // The decoder always reads exactly three slots for both modes, so encode must write
            // exactly three, or the remaining bytes will misalign every later field.
            SquadHudSyncState.Slot[] slots =
                    new SquadHudSyncState.Slot[3];
            for (int index = 0; index < slots.length; index++) {
                SquadHudSyncState.Status status =
                        SquadHudSyncState.Status.fromNetworkId(buffer.readUnsignedByte());
                float health = buffer.readFloat();
                float maxHealth = buffer.readFloat();
                // Leadership slots fall back to the TRAINEE label, entity id -1 and tier color 0.
                // Encode skips these three fields when the leadership flag is set.
                if (mode == SquadHudSyncState.Mode.LEADERSHIP) {
                    // Leadership slots carry no label, entity id or tier color on the wire
                    slots[index] = SquadHudSyncState.Slot.of(status,
                            SquadHudSyncState.LabelCategory.TRAINEE, -1,
                            health, maxHealth, 0);
                } else {
                    SquadHudSyncState.LabelCategory label = SquadHudSyncState.LabelCategory
                            .fromNetworkId(buffer.readUnsignedByte());
                    int entityId = decodeOptionalEntityId(buffer.func_150792_a());
                    int tierColor = buffer.readInt();
                    slots[index] = SquadHudSyncState.Slot.of(status, label, entityId, health, maxHealth,
                            tierColor);
                }
            }
            state = mode == SquadHudSyncState.Mode.LEADERSHIP
                    ? SquadHudSyncState.leadership(active, command, aliveCount, requiredAliveCount, slots)
                    : SquadHudSyncState.permanent(active, command, rosterCount, aliveCount, slots);
        }

        public SquadHudStateS2CPacket(PacketBuffer buffer) {
            // The flags byte is checked before any other field is read, so a packet with unknown
            // bits fails before the mode-dependent layout is parsed.
            this(requireSquadHudFlags(buffer.readUnsignedByte()), buffer);
        }

        public static void encode(SquadHudStateS2CPacket message, PacketBuffer buffer) {
            // Validation happens here as well as in the constructor, so a null message fails
            // before any byte is written.
            if (message == null || message.state == null) {
                throw new IllegalArgumentException("Squad HUD state packet requires a payload.");
            }
            SquadHudSyncState state = message.state;
            boolean leadership = state.getMode() == SquadHudSyncState.Mode.LEADERSHIP;
            int flags = (leadership ? FLAG_LEADERSHIP : 0) | (state.isActive() ? FLAG_ACTIVE : 0);
            buffer.writeByte(flags);
            buffer.writeByte(state.getCommand().getNetworkId());
            buffer.writeByte(state.getRosterCount());
            buffer.writeByte(state.getAliveCount());
            buffer.writeByte(state.getRequiredAliveCount());
            for (SquadHudSyncState.Slot slot : state.getSlots()) {
                buffer.writeByte(slot.getStatus().getNetworkId());
                buffer.writeFloat(slot.getHealth());
                buffer.writeFloat(slot.getMaxHealth());
                // This must stay in step with the decoder's mode branch. Label, entity id and tier
                // color are written only for permanent mode.
                if (!leadership) {
                    buffer.writeByte(slot.getLabelCategory().getNetworkId());
                    buffer.func_150787_b(encodeOptionalEntityId(slot.getEntityId()));
                    buffer.writeInt(slot.getTierColor());
                }
            }
        }

        public static SquadHudStateS2CPacket decode(PacketBuffer buffer) {
            SquadHudStateS2CPacket packet = new SquadHudStateS2CPacket(buffer);
            requireNoTrailingBytes(buffer, "Squad HUD state packet");
            return packet;
        }

        public static void handle(SquadHudStateS2CPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
            if (message == null || message.state == null) {
                throw new IllegalArgumentException("Squad HUD state packet requires a payload.");
            }
            // The snapshot is built before the work is queued, so the client task receives only a
            // CompoundNBT. The client handler is named as a string, so this class has no
            // compile-time reference to client code.
            CompoundNBT snapshot = message.state.toSnapshot();
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> ClientOnlyExecutor.run(
                    "net.mcreator.iceeramen.client.network.IceeMenuClientPacketHandler",
                    "handleSquadHudHealth", new Class[] {CompoundNBT.class}, snapshot));
            context.setPacketHandled(true);
        }

        public CompoundNBT toSnapshot() {
            return state.toSnapshot();
        }

        SquadHudSyncState getState() {
            return state;
        }

        private static int requireSquadHudFlags(int flags) {
            // Example: 0b100 has a bit outside KNOWN_FLAGS and throws. 0b11 passes.
            if ((flags & ~KNOWN_FLAGS) != 0) {
                throw new IllegalArgumentException(
                        "Squad HUD state packet contains unknown flags: " + flags + ".");
            }
            return flags;
        }

        // Shifts the id by one so that -1 (no entity) fits an unsigned VarInt
        private static int encodeOptionalEntityId(int entityId) {
            // Integer.MAX_VALUE is rejected because adding one would overflow to a negative value.
            // Ids below -1 have no encoding. Examples: -1 becomes 0, 0 becomes 1, and 41 becomes
            // 42.
            if (entityId < -1 || entityId == Integer.MAX_VALUE) {
                throw new IllegalArgumentException(
                        "Squad HUD entity id is outside the compact packet range: " + entityId + ".");
            }
            return entityId + 1;
        }

        private static int decodeOptionalEntityId(int encoded) {
            // A five-byte VarInt can decode to a negative int. Such a value cannot come from
            // encodeOptionalEntityId, so it is refused rather than turned into an id below -1.
            if (encoded < 0) {
                throw new IllegalArgumentException(
                        "Squad HUD encoded entity id cannot be negative.");
            }
            return encoded - 1;
        }
    }

    public static class PvpArenaStateS2CPacket {
        /**
         * Flags byte layout: bit 0 enabled, bit 1 queued, bit 2 in match. All other bits are
         * rejected by requirePvpArenaFlags.
         */
        private static final int FLAG_ENABLED = 0b0000_0001;
        private static final int FLAG_QUEUED = 0b0000_0010;
        private static final int FLAG_IN_MATCH = 0b0000_0100;
        private static final int KNOWN_FLAGS = FLAG_ENABLED | FLAG_QUEUED | FLAG_IN_MATCH;
        private static final String DISABLED_TEXT =
                "PvP arena is only available on the multiplayer server.";

        private final boolean enabled, queued, inMatch;
        private final int arenaCount;
        private final int activeMatches;
        private final int queueSize, queuePosition, matchSeconds, remainingSeconds;
        private final String arenaName, opponentName;

        public PvpArenaStateS2CPacket(boolean enabled, boolean queued, boolean inMatch, int arenaCount,
                int activeMatches, int queueSize, int queuePosition, int matchSeconds,
                int remainingSeconds, String arenaName, String opponentName) {
            this.enabled = enabled;
            this.queued = queued;
            this.inMatch = inMatch;
            this.arenaCount = requireNonNegativePacketInt("PvP arena count", arenaCount);
            this.activeMatches =
                    requireNonNegativePacketInt("PvP arena active match count", activeMatches);
            this.queueSize = requireNonNegativePacketInt("PvP arena queue size", queueSize);
            this.queuePosition =
                    requireNonNegativePacketInt("PvP arena queue position", queuePosition);
            // The match duration must be positive even when the player is idle. A zero sent for an
            // idle player fails decoding.
            this.matchSeconds =
                    requirePositivePacketInt("PvP arena match duration", matchSeconds);
            this.remainingSeconds =
                    requireNonNegativePacketInt("PvP arena remaining duration", remainingSeconds);
            if (this.activeMatches > this.arenaCount) {
                throw new IllegalArgumentException(
                        "PvP arena active match count cannot exceed arena count.");
            }
            if (this.queuePosition > this.queueSize) {
                throw new IllegalArgumentException(
                        "PvP arena queue position cannot exceed queue size.");
            }
            // Being queued and having a position greater than 0 must agree, so queue positions
            // start at 1 and 0 means not queued.
            if (this.queued != (this.queuePosition > 0)) {
                throw new IllegalArgumentException(
                        "PvP arena queued state must agree with queue position.");
            }
            if (this.queued && this.inMatch) {
                throw new IllegalArgumentException(
                        "PvP arena player cannot be queued and in a match simultaneously.");
            }
            if (this.inMatch && this.activeMatches == 0) {
                throw new IllegalArgumentException(
                        "PvP arena match state requires an active match.");
            }
            // A remaining duration is allowed only during a match. An idle player must send 0.
            if (!this.inMatch && this.remainingSeconds != 0) {
                throw new IllegalArgumentException(
                        "PvP arena idle state cannot include a remaining duration.");
            }
            // When disabled, the player can be neither queued nor in a match, but the counts and
            // queue size may still be non-zero.
            if (!this.enabled && (this.queued || this.inMatch || this.queuePosition != 0)) {
                throw new IllegalArgumentException(
                        "Locked PvP arena state cannot mark the player queued or in a match.");
            }
            // With no arenas the queue size must be 0, although a non-zero arena count with an
            // empty queue is allowed.
            if (this.arenaCount == 0 && this.queueSize != 0) {
                throw new IllegalArgumentException(
                        "Unavailable PvP arenas cannot expose a queue.");
            }
            if (this.inMatch) {
                this.arenaName =
                        requirePacketText("PvP arena name", arenaName, 64);
                this.opponentName =
                        requirePacketText("PvP arena opponent name", opponentName,
                                64);
            } else {
                // Idle labels must be null or blank and are stored as "". This keeps toSnapshot
                // free of nulls and keeps encode, which skips the names when idle, consistent.
                if ((arenaName != null && !arenaName.trim().isEmpty())
                        || (opponentName != null && !opponentName.trim().isEmpty())) {
                    throw new IllegalArgumentException(
                            "PvP arena idle state cannot include arena or opponent labels.");
                }
                this.arenaName = "";
                this.opponentName = "";
            }
        }

        /**
         * Java evaluates constructor arguments left to right, so the six VarInts are read in the
         * same order encode writes them. The two names are read only when the in-match flag is
         * set, which matches the conditional write in encode. Reordering these arguments changes
         * the wire format.
         */
        private PvpArenaStateS2CPacket(int flags, PacketBuffer buffer) {
            this((flags & FLAG_ENABLED) != 0, (flags & FLAG_QUEUED) != 0,
                    (flags & FLAG_IN_MATCH) != 0, buffer.func_150792_a(), buffer.func_150792_a(),
                    buffer.func_150792_a(), buffer.func_150792_a(), buffer.func_150792_a(),
                    buffer.func_150792_a(),
                    (flags & FLAG_IN_MATCH) != 0
                            ? buffer.func_150789_c(64) : "",
                    (flags & FLAG_IN_MATCH) != 0
                            ? buffer.func_150789_c(64) : "");
        }

        public PvpArenaStateS2CPacket(PacketBuffer buffer) {
            this(requirePvpArenaFlags(buffer.readUnsignedByte()), buffer);
        }

        public static void encode(PvpArenaStateS2CPacket message, PacketBuffer buffer) {
            if (message == null)
                throw new IllegalArgumentException("PvP arena state packet requires a payload.");
            int flags = (message.enabled ? FLAG_ENABLED : 0) | (message.queued ? FLAG_QUEUED : 0)
                    | (message.inMatch ? FLAG_IN_MATCH : 0);
            buffer.writeByte(flags);
            buffer.func_150787_b(message.arenaCount);
            buffer.func_150787_b(message.activeMatches);
            buffer.func_150787_b(message.queueSize);
            buffer.func_150787_b(message.queuePosition);
            buffer.func_150787_b(message.matchSeconds);
            buffer.func_150787_b(message.remainingSeconds);
            if (message.inMatch) {
                buffer.func_211400_a(message.arenaName, 64);
                buffer.func_211400_a(message.opponentName, 64);
            }
        }

        public static PvpArenaStateS2CPacket decode(PacketBuffer buffer) {
            PvpArenaStateS2CPacket packet = new PvpArenaStateS2CPacket(buffer);
            requireNoTrailingBytes(buffer, "PvP arena state packet");
            return packet;
        }

        public static void handle(PvpArenaStateS2CPacket message,
                Supplier<NetworkEvent.Context> contextSupplier) {
            if (message == null)
                throw new IllegalArgumentException("PvP arena state packet requires a payload.");
            CompoundNBT state = message.toSnapshot();
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> ClientOnlyExecutor.run(
                    "net.mcreator.iceeramen.client.network.IceeMenuClientPacketHandler",
                    "handlePvpArenaState", new Class[] {CompoundNBT.class}, state));
            context.setPacketHandled(true);
        }

        CompoundNBT toSnapshot() {
            CompoundNBT state = new CompoundNBT();
            state.func_74768_a("arena_count", arenaCount);
            state.func_74768_a("active_matches", activeMatches);
            // Example: 4 arenas with 1 active match gives 3 available. The constructor already
            // guarantees active matches never exceed the arena count.
            state.func_74768_a("available_arenas", Math.max(0, arenaCount - activeMatches));
            state.func_74768_a("queue_size", queueSize);
            state.func_74768_a("match_seconds", matchSeconds);
            state.func_74757_a("queued", queued);
            state.func_74757_a("queue_locked", !enabled);
            // When disabled, a count of zero arenas shows DISABLED_TEXT. Any other count shows the
            // return-from-match text. When enabled, the text is empty.
            state.func_74778_a("queue_lock_text",
                    enabled ? "" : (arenaCount == 0 ? DISABLED_TEXT
                            : "Returning you from the previous arena match."));
            state.func_74768_a("queue_position", queuePosition);
            state.func_74757_a("in_match", inMatch);
            state.func_74778_a("arena", arenaName);
            state.func_74778_a("opponent", opponentName);
            state.func_74768_a("remaining_seconds", remainingSeconds);
            return state;
        }

        private static int requirePvpArenaFlags(int flags) {
            if ((flags & ~KNOWN_FLAGS) != 0) {
                throw new IllegalArgumentException(
                        "PvP arena state packet contains unknown flags: " + flags + ".");
            }
            return flags;
        }
    }

}
