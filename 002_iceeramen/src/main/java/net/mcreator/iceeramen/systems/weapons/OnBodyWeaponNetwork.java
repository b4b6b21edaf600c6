/*
 * Sends a player's on-body weapon snapshot from the server to clients as one packet type.
 * broadcast targets the owner and every client tracking them, while sendTo targets one viewer;
 * both check each player with requirePlayer first. SnapshotS2CPacket checks its ids and copies the
 * list through OnBodyWeaponSnapshot.copyOf. It writes entity id, UUID, count and stacks, and
 * decode reads them back in that order. On the client, handle queues delivery to the client-state
 * class named by CLIENT_STATE.
 */
package net.mcreator.iceeramen.systems.weapons;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.util.ClientOnlyExecutor;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.network.PacketBuffer;
import net.minecraftforge.fml.network.NetworkDirection;
import net.minecraftforge.fml.network.NetworkEvent;
import net.minecraftforge.fml.network.PacketDistributor;

@IceeramenModElements.ModElement.Tag
public final class OnBodyWeaponNetwork extends IceeramenModElements.ModElement {
    /**
     * Held as a class-name string for ClientOnlyExecutor, so this class has no direct reference to
     * the client-state type.
     */
    private static final String CLIENT_STATE =
            "net.mcreator.iceeramen.client.render.mode.OnBodyWeaponClientState";

    public OnBodyWeaponNetwork(IceeramenModElements elements) {
        super(elements, 10041);
        elements.addNetworkMessage(152, SnapshotS2CPacket.class, SnapshotS2CPacket::encode,
                SnapshotS2CPacket::decode, SnapshotS2CPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
    }

    public static void broadcast(ServerPlayerEntity player, List<ItemStack> snapshot) {
        requirePlayer(player, "On-body weapon owner");
        // The packet carries both the entity id and the UUID, and its constructor throws on a
        // non-positive id or a null or zero UUID, so requirePlayer runs first.
        SnapshotS2CPacket packet = new SnapshotS2CPacket(player.func_145782_y(), player.func_110124_au(), snapshot);
        IceeramenMod.PACKET_HANDLER.send(
                PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player), packet);
    }

    public static void sendTo(ServerPlayerEntity viewer, ServerPlayerEntity player,
                               List<ItemStack> snapshot) {
        requirePlayer(viewer, "On-body weapon viewer");
        requirePlayer(player, "On-body weapon owner");
        SnapshotS2CPacket packet = new SnapshotS2CPacket(player.func_145782_y(), player.func_110124_au(), snapshot);
        IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> viewer), packet);
    }

    private static void requirePlayer(ServerPlayerEntity player, String label) {
        // Throws for a null player, one with no world, one whose world is client-side, or a
        // non-positive entity id, so nothing is sent for such a player.
        if (player == null || player.field_70170_p == null || player.field_70170_p.field_72995_K
                || player.func_145782_y() <= 0) {
            throw new IllegalArgumentException(label + " must be a tracked server player.");
        }
    }

    public static final class SnapshotS2CPacket {
        private final int entityId;
        private final UUID playerId;
        private final List<ItemStack> snapshot;

        public SnapshotS2CPacket(int entityId, UUID playerId, List<ItemStack> snapshot) {
            if (entityId <= 0) {
                throw new IllegalArgumentException(
                        "On-body weapon packet entity id must be positive: " + entityId + ".");
            }
            if (playerId == null || isZero(playerId)) {
                throw new IllegalArgumentException("On-body weapon packet requires a nonzero player UUID.");
            }
            this.entityId = entityId;
            this.playerId = playerId;
            // copyOf throws for a null list, more than MAX_ITEMS entries, or any empty,
            // unregistered or virtual-companion stack. It stores copies, so later changes to the
            // caller's stacks don't reach the packet.
            this.snapshot = OnBodyWeaponSnapshot.copyOf(snapshot);
        }

        public static void encode(SnapshotS2CPacket message, PacketBuffer buffer) {
            StrictPacketValidator.requirePayload(message, "On-body weapon snapshot packet");
            buffer.func_150787_b(message.entityId);
            buffer.func_179252_a(message.playerId);
            // The count goes before the stacks so decode knows how many to read.
            buffer.func_150787_b(message.snapshot.size());
            for (ItemStack stack : message.snapshot) {
                buffer.func_150788_a(stack);
            }
        }

        public static SnapshotS2CPacket decode(PacketBuffer buffer) {
            int entityId = buffer.func_150792_a();
            UUID playerId = buffer.func_179253_g();
            // The count is bounded before the list is sized, so a count of, say, 1000 throws here
            // instead of reading 1000 stacks.
            int count = requireCount(buffer.func_150792_a());
            List<ItemStack> snapshot = new ArrayList<>(count);
            for (int index = 0; index < count; index++) snapshot.add(buffer.func_150791_c());
            // Building the packet reruns the constructor checks on the decoded data. After that
            // the buffer must be fully read, so bytes after the last stack make decode throw.
            SnapshotS2CPacket packet = new SnapshotS2CPacket(entityId, playerId, snapshot);
            StrictPacketValidator.requireNoTrailingBytes(buffer, "On-body weapon snapshot packet");
            return packet;
        }

        public static void handle(SnapshotS2CPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
            StrictPacketValidator.requirePayload(message, "On-body weapon snapshot packet");
            NetworkEvent.Context context = contextSupplier.get();
            // enqueueWork runs delivery on the main thread rather than the network thread. The
            // method name accept and its parameter types int, UUID and List go along with the
            // three field values.
            context.enqueueWork(() -> ClientOnlyExecutor.run(
                    CLIENT_STATE,
                    "accept",
                    new Class<?>[]{int.class, UUID.class, List.class},
                    message.entityId,
                    message.playerId,
                    message.snapshot));
            context.setPacketHandled(true);
        }

        private static int requireCount(int count) {
            // Accepts 0 through MAX_ITEMS inclusive; a count of 0 is how the empty list sent on
            // stop-tracking arrives.
            if (count < 0 || count > OnBodyWeaponSnapshot.MAX_ITEMS) {
                throw new IllegalArgumentException(
                        "On-body weapon packet item count must be between 0 and "
                                + OnBodyWeaponSnapshot.MAX_ITEMS + ": " + count + ".");
            }
            return count;
        }

        private static boolean isZero(UUID value) {
            return value.getMostSignificantBits() == 0L && value.getLeastSignificantBits() == 0L;
        }
    }
}
