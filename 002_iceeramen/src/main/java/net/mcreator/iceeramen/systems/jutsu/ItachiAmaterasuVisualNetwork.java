/*
 * Carries the server's Amaterasu fire visuals to clients as three message types, one per cast: a
 * focus point, surface patches (sent either as one added patch or as a full snapshot), and a
 * clear. The constructor registers each type's encoder, decoder and handler for the
 * server-to-client direction. The static senders check the owner, then either send to nearby
 * players or target one viewer. Focus updates and single patch adds use a distance-based target
 * point. Snapshots and clears use a scan of the world's players against several anchor positions.
 * Each packet's constructor checks its ids, so the same checks run when building to send and when
 * decoding, and handlers queue the work for the client-state class, which is named only by a
 * string.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.systems.dungeons.run.isolation.DungeonIsolation;
import net.mcreator.iceeramen.util.ClientOnlyExecutor;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.PacketBuffer;
import net.minecraft.util.Direction;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.fml.network.NetworkDirection;
import net.minecraftforge.fml.network.NetworkEvent;
import net.minecraftforge.fml.network.PacketDistributor;

/**
 * Module element that registers the three visual packets and, at init, asks the client-state class
 * to register itself; all sending goes through its static methods.
 */
@IceeramenModElements.ModElement.Tag
public final class ItachiAmaterasuVisualNetwork extends IceeramenModElements.ModElement {
    /**
     * Enforced both when a patch packet is built and when its count is decoded: a 193-patch
     * snapshot throws before encoding, and a decoded count of 193 throws before any patch is read.
     */
    public static final int MAX_PATCHES_PER_CAST = 192;
    /**
     * Upper bound for SurfacePatchVisual remaining ticks; the accepted range is 1 to 400, so 0 or
     * 401 throws in the constructor on either side of the wire.
     */
    public static final int MAX_PATCH_REMAINING_TICKS = 400;
    /**
     * Radius of the NEAR target point used by focus updates and single patch adds.
     */
    public static final double VISUAL_RADIUS = 64.0D;
    /**
     * Wider radius used by snapshots and clears, so a player 80 units from an anchor still
     * receives a clear even though a focus update at 64 would not reach them.
     */
    private static final double CLEAR_RADIUS = 96.0D;
    /**
     * Passed to ClientOnlyExecutor as a string rather than a class reference, so this class never
     * links the client-state class directly.
     */
    private static final String CLIENT_STATE =
            "net.mcreator.iceeramen.client.jutsu.ItachiAmaterasuVisualClientState";

    /**
     * Registers encode/decode/handle triples for all three packets, each as PLAY_TO_CLIENT;
     * requireClientDirection in each handler rejects anything arriving the other way.
     */
    public ItachiAmaterasuVisualNetwork(IceeramenModElements elements) {
        super(elements, 10017);
        elements.addNetworkMessage(103, FocusS2CPacket.class, FocusS2CPacket::encode,
                FocusS2CPacket::decode, FocusS2CPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
        elements.addNetworkMessage(104, PatchS2CPacket.class, PatchS2CPacket::encode,
                PatchS2CPacket::decode, PatchS2CPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
        elements.addNetworkMessage(105, ClearS2CPacket.class, ClearS2CPacket::encode,
                ClearS2CPacket::decode, ClearS2CPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
    }

    @Override
    public void initElements() {
        // Delegates by class and method name, the same pattern the packet handlers use for
        // acceptFocus, acceptPatch and acceptClear.
        ClientOnlyExecutor.run(CLIENT_STATE, "register");
    }

    /**
     * Broadcasts to players within VISUAL_RADIUS of the focus position in the owner's dimension;
     * the owner is checked first, and the packet constructor then rejects a non-positive castId or
     * a non-finite position.
     */
    public static void sendFocus(LivingEntity owner, int castId, Vector3d position, boolean visible) {
        owner = requireServerOwner(owner);
        FocusS2CPacket packet = new FocusS2CPacket(castId, owner.func_145782_y(), position, visible);
        IceeramenMod.PACKET_HANDLER.send(PacketDistributor.NEAR.with(PacketDistributor.TargetPoint.p(
                        position.field_72450_a, position.field_72448_b, position.field_72449_c, VISUAL_RADIUS,
                        owner.field_70170_p.func_234923_W_())),
                packet);
    }

    /**
     * Targets a single player, for example one who starts tracking an ongoing cast; requireViewer
     * throws unless the player and owner are valid and share one world.
     */
    public static void sendFocusTo(ServerPlayerEntity player, LivingEntity owner, int castId,
                                   Vector3d position, boolean visible) {
        requireViewer(player, owner);
        IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player),
                new FocusS2CPacket(castId, owner.func_145782_y(), position, visible));
    }

    /**
     * Centres the NEAR target on the patch's own position, not the owner's, so a patch far from
     * the caster still reaches players near that patch.
     */
    public static void sendPatch(LivingEntity owner, int castId, SurfacePatchVisual patch) {
        owner = requireServerOwner(owner);
        patch = requirePatch(patch);
        // A non-snapshot packet, which the PatchS2CPacket constructor requires to hold exactly one
        // patch.
        PatchS2CPacket packet = PatchS2CPacket.add(castId, owner.func_145782_y(), patch);
        Vector3d position = patch.getPosition();
        IceeramenMod.PACKET_HANDLER.send(PacketDistributor.NEAR.with(PacketDistributor.TargetPoint.p(
                        position.field_72450_a, position.field_72448_b, position.field_72449_c, VISUAL_RADIUS,
                        owner.field_70170_p.func_234923_W_())),
                packet);
    }

    public static void sendPatchTo(ServerPlayerEntity player, LivingEntity owner, int castId,
                                   SurfacePatchVisual patch) {
        requireViewer(player, owner);
        patch = requirePatch(patch);
        IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player),
                PatchS2CPacket.add(castId, owner.func_145782_y(), patch));
    }

    /**
     * Convenience overload: the SurfacePatchVisual constructor runs first, so an invalid face,
     * position or tick count throws before the owner is checked.
     */
    public static void sendPatch(LivingEntity owner, int castId, int patchId, Vector3d position,
                                 Direction face, int remainingTicks, long seed) {
        sendPatch(owner, castId, new SurfacePatchVisual(patchId, position, face,
                remainingTicks, seed));
    }

    /**
     * Uses the owner's current position as the only fallback anchor, so an empty snapshot still
     * reaches players around the caster.
     */
    public static void sendPatchSnapshot(LivingEntity owner, int castId,
                                         Collection<SurfacePatchVisual> patches) {
        owner = requireServerOwner(owner);
        sendPatchSnapshot((ServerWorld)owner.field_70170_p, owner.func_145782_y(), castId, patches,
                Collections.singletonList(owner.func_213303_ch()));
    }

    /**
     * Players receive the snapshot if they are within CLEAR_RADIUS of any patch or fallback
     * anchor. With no patches and null fallbackAnchors the anchor list is empty and nothing is
     * sent.
     */
    public static void sendPatchSnapshot(ServerWorld world, int ownerId, int castId,
                                         Collection<SurfacePatchVisual> patches,
                                         Collection<Vector3d> fallbackAnchors) {
        // Building the packet first means count and duplicate-id checks throw before any anchor
        // work, and the loop below iterates the packet's validated copy rather than the caller's
        // collection.
        PatchS2CPacket packet = PatchS2CPacket.snapshot(castId, ownerId, patches);
        List<Vector3d> anchors = new ArrayList<>();
        for (SurfacePatchVisual patch : packet.getPatches())
            anchors.add(patch.getPosition());
        if (fallbackAnchors != null)
            anchors.addAll(fallbackAnchors);
        sendToNearby(world, anchors, CLEAR_RADIUS, packet);
    }

    public static void sendPatchSnapshotTo(ServerPlayerEntity player, LivingEntity owner,
                                           int castId, Collection<SurfacePatchVisual> patches) {
        requireViewer(player, owner);
        IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player),
                PatchS2CPacket.snapshot(castId, owner.func_145782_y(), patches));
    }

    /**
     * Sends focus before patches to the same player, so the client receives the focus packet of a
     * cast before its patch snapshot.
     */
    public static void sendTrackingSnapshotTo(ServerPlayerEntity player, LivingEntity owner,
                                              int castId, Vector3d focus, boolean focusVisible,
                                              Collection<SurfacePatchVisual> patches) {
        sendFocusTo(player, owner, castId, focus, focusVisible);
        sendPatchSnapshotTo(player, owner, castId, patches);
    }

    /**
     * Sends the clear to players within CLEAR_RADIUS of the owner's current position.
     */
    public static void sendClear(LivingEntity owner, int castId) {
        owner = requireServerOwner(owner);
        sendClear((ServerWorld)owner.field_70170_p, owner.func_145782_y(), castId,
                Collections.singletonList(owner.func_213303_ch()));
    }

    /**
     * Needs only a world and ids, not the owner entity; ownerId and castId are checked by the
     * ClearS2CPacket constructor, and null or empty anchors result in nothing being sent.
     */
    public static void sendClear(ServerWorld world, int ownerId, int castId,
                                 Collection<Vector3d> fallbackAnchors) {
        sendToNearby(world, fallbackAnchors, CLEAR_RADIUS,
                new ClearS2CPacket(castId, ownerId));
    }

    public static void sendClearTo(ServerPlayerEntity player, LivingEntity owner, int castId) {
        requireViewer(player, owner);
        IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player),
                new ClearS2CPacket(castId, owner.func_145782_y()));
    }

    /**
     * Rejects a null owner, an owner whose field_70170_p is not a ServerWorld, or one whose
     * func_145782_y() is not positive; that value is what the packets carry as ownerId.
     */
    private static LivingEntity requireServerOwner(LivingEntity owner) {
        if (owner == null || !(owner.field_70170_p instanceof ServerWorld) || owner.func_145782_y() <= 0)
            throw new IllegalArgumentException(
                    "Itachi Amaterasu visuals require a tracked server-side owner.");
        return owner;
    }

    /**
     * Returns silently on a null world, anchors or packet, or a non-positive or non-finite radius.
     * The anchors are all checked before any send, so one non-finite anchor throws and no player
     * receives the packet.
     */
    private static void sendToNearby(ServerWorld world, Collection<Vector3d> anchors, double radius,
                                     Object packet) {
        if (world == null || anchors == null || anchors.isEmpty() || packet == null
                || !Double.isFinite(radius) || radius <= 0.0D)
            return;
        List<Vector3d> finiteAnchors = new ArrayList<>(anchors.size());
        for (Vector3d anchor : anchors)
            finiteAnchors.add(requireFinitePosition(anchor,
                    "Itachi Amaterasu observer anchor"));
        // Compared against radius times radius; for CLEAR_RADIUS that is 96 * 96 = 9216.
        double radiusSq = radius * radius;
        // The loop stops at the first anchor that qualifies, so a player near several patches
        // still receives one copy.
        for (ServerPlayerEntity player : world.func_217369_A()) {
            Vector3d position = player.func_213303_ch();
            boolean observed = false;
            for (Vector3d anchor : finiteAnchors) {
                // An anchor counts only if it is within range and DungeonIsolation.canReceive
                // allows it for this player; a player refused for anchor A can still be reached
                // through a nearer anchor B.
                if (position.func_72436_e(anchor) <= radiusSq
                        && DungeonIsolation.canReceive(player, anchor)) {
                    observed = true;
                    break;
                }
            }
            if (observed)
                IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player),
                        packet);
        }
    }

    /**
     * Checks the owner first, then rejects a null player, one with no world, one whose world flag
     * field_72995_K is set, or one with a non-positive func_145782_y(). Finally the two world
     * references must be the same object.
     */
    private static void requireViewer(ServerPlayerEntity player, LivingEntity owner) {
        requireServerOwner(owner);
        if (player == null || player.field_70170_p == null || player.field_70170_p.field_72995_K
                || player.func_145782_y() <= 0)
            throw new IllegalArgumentException(
                    "Itachi Amaterasu visual snapshots require a tracked server viewer.");
        if (player.field_70170_p != owner.field_70170_p)
            throw new IllegalArgumentException(
                    "Itachi Amaterasu visual viewer and owner must share a world.");
    }

    /**
     * Zero is rejected as well as negatives, so cast ids start at 1.
     */
    private static int requireCastId(int castId) {
        if (castId <= 0)
            throw new IllegalArgumentException(
                    "Itachi Amaterasu cast id must be positive: " + castId);
        return castId;
    }

    /**
     * Same rule as cast ids; it matches the positive-id check requireServerOwner applies to the
     * owner entity.
     */
    private static int requireOwnerId(int ownerId) {
        if (ownerId <= 0)
            throw new IllegalArgumentException(
                    "Itachi Amaterasu owner id must be positive: " + ownerId);
        return ownerId;
    }

    /**
     * Unlike cast and owner ids, a patch id of 0 is accepted; only negatives throw.
     */
    private static int requirePatchId(int patchId) {
        if (patchId < 0)
            throw new IllegalArgumentException(
                    "Itachi Amaterasu patch id cannot be negative: " + patchId);
        return patchId;
    }

    private static int requireRemainingTicks(int ticks) {
        if (ticks < 1 || ticks > MAX_PATCH_REMAINING_TICKS)
            throw new IllegalArgumentException(
                    "Itachi Amaterasu patch remaining ticks must be 1-"
                            + MAX_PATCH_REMAINING_TICKS + ": " + ticks);
        return ticks;
    }

    /**
     * Each of the three coordinates must be neither NaN nor infinite; the label only shapes the
     * exception message.
     */
    private static Vector3d requireFinitePosition(Vector3d position, String label) {
        if (position == null || !isFinite(position.field_72450_a) || !isFinite(position.field_72448_b)
                || !isFinite(position.field_72449_c))
            throw new IllegalArgumentException(label + " must be a finite position.");
        return position;
    }

    private static Direction requireFace(Direction face) {
        if (face == null)
            throw new IllegalArgumentException("Itachi Amaterasu patch requires a block face.");
        return face;
    }

    private static SurfacePatchVisual requirePatch(SurfacePatchVisual patch) {
        if (patch == null)
            throw new IllegalArgumentException("Itachi Amaterasu patch cannot be null.");
        return patch;
    }

    /**
     * Fetches the context once and throws if it is missing or was not delivered PLAY_TO_CLIENT, so
     * a handler never queues client work for a packet arriving the wrong way.
     */
    private static NetworkEvent.Context requireClientDirection(
            Supplier<NetworkEvent.Context> contextSupplier, String label) {
        if (contextSupplier == null)
            throw new IllegalStateException(
                    label + " requires a network context supplier.");
        NetworkEvent.Context context = contextSupplier.get();
        if (context == null || context.getDirection() != NetworkDirection.PLAY_TO_CLIENT)
            throw new IllegalStateException(
                    label + " arrived on the wrong network direction.");
        return context;
    }

    /**
     * Same result as Double.isFinite, which sendToNearby uses for the radius.
     */
    private static boolean isFinite(double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }

    /**
     * Holds one burning surface patch. Its constructor validates every field except the seed, and
     * decode builds through that constructor, so received patches pass the same checks.
     */
    public static final class SurfacePatchVisual {
        private final int patchId;
        private final Vector3d position;
        private final Direction face;
        private final int remainingTicks;
        private final long seed;

        public SurfacePatchVisual(int patchId, Vector3d position, Direction face,
                                  int remainingTicks, long seed) {
            this.patchId = requirePatchId(patchId);
            this.position = requireFinitePosition(position,
                    "Itachi Amaterasu patch position");
            this.face = requireFace(face);
            this.remainingTicks = requireRemainingTicks(remainingTicks);
            this.seed = seed;
        }

        public int getPatchId() { return patchId; }
        public Vector3d getPosition() { return position; }
        public Direction getFace() { return face; }
        public int getRemainingTicks() { return remainingTicks; }
        public long getSeed() { return seed; }

        /**
         * The field order here must match decode exactly: id, three doubles, face byte, ticks,
         * seed.
         */
        private static void encode(SurfacePatchVisual message, PacketBuffer buffer) {
            buffer.func_150787_b(message.patchId);
            buffer.writeDouble(message.position.field_72450_a);
            buffer.writeDouble(message.position.field_72448_b);
            buffer.writeDouble(message.position.field_72449_c);
            // The face goes out as a single byte index, which decode range-checks before turning
            // it back into a Direction.
            buffer.writeByte(message.face.func_176745_a());
            buffer.func_150787_b(message.remainingTicks);
            buffer.writeLong(message.seed);
        }

        /**
         * The tick count and id read here are still checked by the constructor, so a decoded tick
         * value of 0 throws.
         */
        private static SurfacePatchVisual decode(PacketBuffer buffer) {
            int id = buffer.func_150792_a();
            Vector3d position = new Vector3d(
                    buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
            // Rejects an index beyond the Direction count before func_82600_a is called, so an
            // unexpected byte throws instead of being mapped to a face.
            int faceIndex = buffer.readUnsignedByte();
            if (faceIndex < 0 || faceIndex >= Direction.values().length)
                throw new IllegalArgumentException(
                        "Itachi Amaterasu patch face index is invalid: " + faceIndex);
            return new SurfacePatchVisual(id, position,
                    Direction.func_82600_a(faceIndex), buffer.func_150792_a(), buffer.readLong());
        }
    }

    /**
     * Tells clients where a cast's focus is and whether it should be shown; position and ids are
     * validated in the constructor.
     */
    public static final class FocusS2CPacket {
        private final int castId;
        private final int ownerId;
        private final Vector3d position;
        private final boolean visible;

        public FocusS2CPacket(int castId, int ownerId, Vector3d position, boolean visible) {
            this.castId = requireCastId(castId);
            this.ownerId = requireOwnerId(ownerId);
            this.position = requireFinitePosition(position,
                    "Itachi Amaterasu focus");
            this.visible = visible;
        }

        public int getCastId() { return castId; }
        public int getOwnerId() { return ownerId; }
        public Vector3d getPosition() { return position; }
        /**
         * Returns the visible flag that was sent.
         */
        public boolean isActive() { return visible; }

        /**
         * Checks the message with requirePayload before writing anything to the buffer.
         */
        public static void encode(FocusS2CPacket message, PacketBuffer buffer) {
            StrictPacketValidator.requirePayload(message,
                    "Itachi Amaterasu focus packet");
            buffer.func_150787_b(message.castId);
            buffer.func_150787_b(message.ownerId);
            buffer.writeDouble(message.position.field_72450_a);
            buffer.writeDouble(message.position.field_72448_b);
            buffer.writeDouble(message.position.field_72449_c);
            buffer.writeBoolean(message.visible);
        }

        /**
         * The constructor checks ids and position, then the trailing-byte check rejects any bytes
         * left after the boolean.
         */
        public static FocusS2CPacket decode(PacketBuffer buffer) {
            FocusS2CPacket message = new FocusS2CPacket(buffer.func_150792_a(), buffer.func_150792_a(),
                    new Vector3d(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
                    buffer.readBoolean());
            StrictPacketValidator.requireNoTrailingBytes(buffer,
                    "Itachi Amaterasu focus packet");
            return message;
        }

        /**
         * Validates the message and its direction, queues the client-state call with enqueueWork
         * rather than running it on the network thread, and marks the packet handled.
         */
        public static void handle(FocusS2CPacket message,
                                  Supplier<NetworkEvent.Context> contextSupplier) {
            StrictPacketValidator.requirePayload(message,
                    "Itachi Amaterasu focus packet");
            NetworkEvent.Context context = requireClientDirection(contextSupplier,
                    "Itachi Amaterasu focus packet");
            context.enqueueWork(() -> ClientOnlyExecutor.run(CLIENT_STATE, "acceptFocus",
                    new Class[] { FocusS2CPacket.class }, message));
            context.setPacketHandled(true);
        }
    }

    /**
     * Carries either one added patch or the complete patch set of a cast; the snapshot flag tells
     * the two forms apart on the client.
     */
    public static final class PatchS2CPacket {
        private final int castId;
        private final int ownerId;
        private final boolean snapshot;
        private final List<SurfacePatchVisual> patches;

        private PatchS2CPacket(int castId, int ownerId, boolean snapshot,
                               Collection<SurfacePatchVisual> patches) {
            this.castId = requireCastId(castId);
            this.ownerId = requireOwnerId(ownerId);
            this.snapshot = snapshot;
            if (patches == null)
                throw new IllegalArgumentException(
                        "Itachi Amaterasu patch packet requires a patch collection.");
            // A non-snapshot packet must hold exactly one patch; a snapshot may hold 0 to 192. A
            // two-patch add throws here.
            if (patches.size() > MAX_PATCHES_PER_CAST || (!snapshot && patches.size() != 1))
                throw new IllegalArgumentException(
                        "Itachi Amaterasu patch packet contains an invalid patch count: "
                                + patches.size());
            List<SurfacePatchVisual> copy = new ArrayList<>(patches.size());
            // Patch ids must be unique within a packet: ids 3, 5, 3 throw on reaching the second
            // 3.
            Set<Integer> ids = new HashSet<>();
            for (SurfacePatchVisual patch : patches) {
                patch = requirePatch(patch);
                if (!ids.add(patch.getPatchId()))
                    throw new IllegalArgumentException(
                            "Itachi Amaterasu patch packet repeats patch id: "
                                    + patch.getPatchId());
                copy.add(patch);
            }
            // An unmodifiable view of a private copy, so changes to the caller's collection after
            // construction do not reach the packet.
            this.patches = Collections.unmodifiableList(copy);
        }

        public static PatchS2CPacket add(int castId, int ownerId, SurfacePatchVisual patch) {
            return new PatchS2CPacket(castId, ownerId, false, Collections.singletonList(patch));
        }

        public static PatchS2CPacket snapshot(int castId, int ownerId,
                                              Collection<SurfacePatchVisual> patches) {
            return new PatchS2CPacket(castId, ownerId, true, patches);
        }

        public int getCastId() { return castId; }
        public int getOwnerId() { return ownerId; }
        public boolean isSnapshot() { return snapshot; }
        public List<SurfacePatchVisual> getPatches() { return patches; }

        public static void encode(PatchS2CPacket message, PacketBuffer buffer) {
            StrictPacketValidator.requirePayload(message,
                    "Itachi Amaterasu patch packet");
            buffer.func_150787_b(message.castId);
            buffer.func_150787_b(message.ownerId);
            buffer.writeBoolean(message.snapshot);
            // The count is written before the patches so decode can check it before reading any
            // patch data.
            buffer.func_150787_b(message.patches.size());
            for (SurfacePatchVisual patch : message.patches)
                SurfacePatchVisual.encode(patch, buffer);
        }

        public static PatchS2CPacket decode(PacketBuffer buffer) {
            int castId = buffer.func_150792_a();
            int ownerId = buffer.func_150792_a();
            boolean snapshot = buffer.readBoolean();
            // The count is checked before the list is allocated, so a decoded count of one million
            // throws without allocating.
            int count = buffer.func_150792_a();
            if (count < 0 || count > MAX_PATCHES_PER_CAST || (!snapshot && count != 1))
                throw new IllegalArgumentException(
                        "Itachi Amaterasu patch packet count is invalid: " + count);
            List<SurfacePatchVisual> patches = new ArrayList<>(count);
            for (int index = 0; index < count; index++)
                patches.add(SurfacePatchVisual.decode(buffer));
            // Rebuilding through the constructor reruns the null and duplicate-id checks on
            // decoded patches.
            PatchS2CPacket message = new PatchS2CPacket(castId, ownerId, snapshot, patches);
            StrictPacketValidator.requireNoTrailingBytes(buffer,
                    "Itachi Amaterasu patch packet");
            return message;
        }

        public static void handle(PatchS2CPacket message,
                                  Supplier<NetworkEvent.Context> contextSupplier) {
            StrictPacketValidator.requirePayload(message,
                    "Itachi Amaterasu patch packet");
            NetworkEvent.Context context = requireClientDirection(contextSupplier,
                    "Itachi Amaterasu patch packet");
            context.enqueueWork(() -> ClientOnlyExecutor.run(CLIENT_STATE, "acceptPatch",
                    new Class[] { PatchS2CPacket.class }, message));
            context.setPacketHandled(true);
        }
    }

    /**
     * Tells clients to drop the visuals of one cast by one owner; it carries no position.
     */
    public static final class ClearS2CPacket {
        private final int castId;
        private final int ownerId;

        public ClearS2CPacket(int castId, int ownerId) {
            this.castId = requireCastId(castId);
            this.ownerId = requireOwnerId(ownerId);
        }

        public int getCastId() { return castId; }
        public int getOwnerId() { return ownerId; }

        public static void encode(ClearS2CPacket message, PacketBuffer buffer) {
            StrictPacketValidator.requirePayload(message,
                    "Itachi Amaterasu clear packet");
            buffer.func_150787_b(message.castId);
            buffer.func_150787_b(message.ownerId);
        }

        public static ClearS2CPacket decode(PacketBuffer buffer) {
            // The two ids are read in the order encode writes them, and the constructor rejects
            // non-positive values before the trailing-byte check.
            ClearS2CPacket message = new ClearS2CPacket(buffer.func_150792_a(), buffer.func_150792_a());
            StrictPacketValidator.requireNoTrailingBytes(buffer,
                    "Itachi Amaterasu clear packet");
            return message;
        }

        /**
         * Follows the same validate, check direction, queue, mark handled sequence as the other
         * two handlers.
         */
        public static void handle(ClearS2CPacket message,
                                  Supplier<NetworkEvent.Context> contextSupplier) {
            StrictPacketValidator.requirePayload(message,
                    "Itachi Amaterasu clear packet");
            NetworkEvent.Context context = requireClientDirection(contextSupplier,
                    "Itachi Amaterasu clear packet");
            context.enqueueWork(() -> ClientOnlyExecutor.run(CLIENT_STATE, "acceptClear",
                    new Class[] { ClearS2CPacket.class }, message));
            context.setPacketHandled(true);
        }
    }
}
