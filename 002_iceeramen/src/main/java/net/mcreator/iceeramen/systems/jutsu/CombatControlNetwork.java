/*
 * Registers a server-to-client packet that carries a player's rooted and silenced tick counts plus
 * per-slot seal timers, and sends that packet to one player. sendStatus builds the packet from the
 * given counts and from the seal timers that UzumakiChainsJinchurikiSystem reports for that
 * player. On the client, decode rebuilds and rechecks the packet, and handle queues the values
 * into CombatControlClientState on the main thread.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.PacketBuffer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.network.NetworkDirection;
import net.minecraftforge.fml.network.NetworkEvent;
import net.minecraftforge.fml.network.PacketDistributor;

@IceeramenModElements.ModElement.Tag
public class CombatControlNetwork extends IceeramenModElements.ModElement {
    /**
     * Registering in the constructor binds encode, decode and handle to the packet class for
     * play-to-client traffic, so handle expects to run on the receiving client.
     */
    public CombatControlNetwork(IceeramenModElements elements) {
        super(elements, 10002);
        elements.addNetworkMessage(
            CombatControlStatusS2CPacket.class,
            CombatControlStatusS2CPacket::encode,
            CombatControlStatusS2CPacket::decode,
            CombatControlStatusS2CPacket::handle,
            NetworkDirection.PLAY_TO_CLIENT
        );
    }

    /**
     * A null recipient throws instead of being skipped, because PacketDistributor.PLAYER needs a
     * concrete target; negative counts throw in the packet constructor, before anything is sent.
     */
    public static void sendStatus(ServerPlayerEntity player, int rootedTicks, int silencedTicks) {
        if (player == null) {
            throw new IllegalArgumentException("Combat control status sync requires a server player recipient.");
        }
        IceeramenMod.PACKET_HANDLER.send(
            PacketDistributor.PLAYER.with(() -> player),
            new CombatControlStatusS2CPacket(
                rootedTicks,
                silencedTicks,
                UzumakiChainsJinchurikiSystem.remaining(player)
            )
        );
    }

    /**
     * Only root and silence are zeroed; seal timers are still read from
     * UzumakiChainsJinchurikiSystem, so active seals are still sent after a clear.
     */
    public static void sendClear(ServerPlayerEntity player) {
        sendStatus(player, 0, 0);
    }

    public static class CombatControlStatusS2CPacket {
        private final int rootedTicks;
        private final int silencedTicks;
        /**
         * Checked through UzumakiChainsSlotSeals.validateRemaining; getSealedSlotTicks hands out a
         * clone, so callers cannot change the packet's own array.
         */
        private final int[] sealedSlotTicks;

        /**
         * Defaults to six zeroed seal slots, the same count that decode reads.
         */
        public CombatControlStatusS2CPacket(int rootedTicks, int silencedTicks) {
            this(rootedTicks, silencedTicks, new int[6]);
        }

        public CombatControlStatusS2CPacket(int rootedTicks, int silencedTicks, int[] sealedSlotTicks) {
            this.rootedTicks = requireNonNegativeTicks("rooted", rootedTicks);
            this.silencedTicks = requireNonNegativeTicks("silenced", silencedTicks);
            this.sealedSlotTicks = UzumakiChainsSlotSeals.validateRemaining(sealedSlotTicks);
        }

        public int[] getSealedSlotTicks() {
            return sealedSlotTicks.clone();
        }

        /**
         * Writes rooted, then silenced, then every seal entry in order with one buffer call;
         * decode reads back exactly 2 + 6 = 8 values, so the array must hold six entries for the
         * stream to line up.
         */
        public static void encode(CombatControlStatusS2CPacket message, PacketBuffer buffer) {
            StrictPacketValidator.requirePayload(
                message,
                "Combat control status sync packet"
            );
            buffer.func_150787_b(message.rootedTicks);
            buffer.func_150787_b(message.silencedTicks);
            for (int ticks : message.sealedSlotTicks) {
                buffer.func_150787_b(ticks);
            }
        }

        public static CombatControlStatusS2CPacket decode(PacketBuffer buffer) {
            int rooted = buffer.func_150792_a();
            int silenced = buffer.func_150792_a();
            int[] seals = new int[6];
            for (int i = 0; i < seals.length; i++) {
                seals[i] = buffer.func_150792_a();
            }
            // Building the packet first reruns the non-negative and seal checks on the received
            // values, so a bad value throws before the trailing-byte check runs.
            CombatControlStatusS2CPacket packet =
                new CombatControlStatusS2CPacket(rooted, silenced, seals);
            // Bytes left over after the eight values mean the sender wrote a different layout, and
            // the packet is rejected.
            StrictPacketValidator.requireNoTrailingBytes(
                buffer,
                "Combat control status sync packet"
            );
            return packet;
        }

        public static void handle(
            CombatControlStatusS2CPacket message,
            Supplier<NetworkEvent.Context> contextSupplier
        ) {
            StrictPacketValidator.requirePayload(
                message,
                "Combat control status sync packet"
            );
            NetworkEvent.Context context = contextSupplier.get();
            // The counts are read now, but the state update runs later on the client's main thread
            // through enqueueWork, and DistExecutor runs the client-state calls only on the client
            // side.
            int rooted = message.rootedTicks;
            int silenced = message.silencedTicks;
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> {
                    CombatControlClientState.acceptStatus(rooted, silenced);
                    CombatControlClientState.acceptSlotSeals(message.sealedSlotTicks);
                }
            ));
            // Marked handled at once, even though the work is only queued.
            context.setPacketHandled(true);
        }

        /**
         * Returns the value unchanged so it can be assigned inline; zero is accepted, which is
         * what sendClear sends.
         */
        private static int requireNonNegativeTicks(String label, int ticks) {
            if (ticks < 0) {
                throw new IllegalArgumentException(
                    "Combat control " + label + " ticks cannot be negative: " + ticks
                );
            }
            return ticks;
        }
    }
}
