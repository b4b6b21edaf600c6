/*
 * Carries lava impact camera shakes from the server to the client. The two public send methods
 * only delegate to JutsuCameraShake, while sendShakePacket sends one LavaImpactShakeS2CPacket to a
 * single player through the mod's packet handler. The packet validates its values in its
 * constructor, so bad values throw both when a packet is built for sending and when one is
 * decoded. On the client, handle passes the values to LavaJutsuClientEffects on the main thread.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.PacketBuffer;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.network.NetworkEvent;
import net.minecraftforge.fml.network.PacketDistributor;

/** Lava-compatible entry points plus its isolated, strictly decoded S2C packet. */
@IceeramenModElements.ModElement.Tag
public class LavaJutsuImpactNetwork extends IceeramenModElements.ModElement {
    public LavaJutsuImpactNetwork(IceeramenModElements elements) {
        super(elements, 10007);
        // The packet's encode, decode and handle functions are registered in this constructor
        // through the mod element system.
        elements.addNetworkMessage(LavaImpactShakeS2CPacket.class, LavaImpactShakeS2CPacket::encode,
                LavaImpactShakeS2CPacket::decode, LavaImpactShakeS2CPacket::handle);
    }

    public static void sendImpactShake(World world, Vector3d center, double radius, float baseStrength,
            int durationTicks, int seed) {
        JutsuCameraShake.send(world, center, radius, baseStrength, durationTicks, seed);
    }

    public static void sendImpactShakeTo(ServerPlayerEntity player, Vector3d center, double radius,
            float baseStrength, int durationTicks, int seed) {
        // A null player is ignored rather than sent to.
        if (player != null) {
            JutsuCameraShake.sendTo(player.field_70170_p, player, center, radius, baseStrength, durationTicks, seed);
        }
    }

    static void sendShakePacket(ServerPlayerEntity player, int durationTicks, float strength, int seed) {
        IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player),
                new LavaImpactShakeS2CPacket(durationTicks, strength, seed));
    }

    /** Validates duration and strength before queueing client-only shake state. */
    public static class LavaImpactShakeS2CPacket {
        private final int durationTicks;
        private final float strength;
        private final int seed;

        public LavaImpactShakeS2CPacket(int durationTicks, float strength, int seed) {
            this.durationTicks = requireDurationTicks(durationTicks);
            this.strength = requireStrength(strength);
            this.seed = seed;
        }

        public static void encode(LavaImpactShakeS2CPacket message, PacketBuffer buffer) {
            StrictPacketValidator.requirePayload(message, "Lava impact shake packet");
            // The write order here (duration, strength, seed) must match the read order in decode.
            buffer.func_150787_b(message.durationTicks);
            buffer.writeFloat(message.strength);
            buffer.writeInt(message.seed);
        }

        public static LavaImpactShakeS2CPacket decode(PacketBuffer buffer) {
            // Decoding goes through the validating constructor, so a duration outside 1–40 or a
            // strength outside (0, 2] throws IllegalArgumentException instead of reaching the
            // client effects.
            LavaImpactShakeS2CPacket packet = new LavaImpactShakeS2CPacket(buffer.func_150792_a(),
                    buffer.readFloat(), buffer.readInt());
            // Leftover bytes after the three fields make StrictPacketValidator reject the packet.
            StrictPacketValidator.requireNoTrailingBytes(buffer, "Lava impact shake packet");
            return packet;
        }

        public static void handle(LavaImpactShakeS2CPacket message,
                Supplier<NetworkEvent.Context> contextSupplier) {
            StrictPacketValidator.requirePayload(message, "Lava impact shake packet");
            NetworkEvent.Context context = contextSupplier.get();
            int duration = message.durationTicks;
            float strength = message.strength;
            int seed = message.seed;
            // The values are copied into locals, then the work is queued onto the main thread and
            // runs only on the client dist. Cancellation packets are built through the same
            // constructor, so they must also pass the same range checks.
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                if (JutsuCameraShake.isCancellationSignal(duration, strength)) {
                    LavaJutsuClientEffects.cancelImpactShake(seed);
                } else {
                    LavaJutsuClientEffects.acceptImpactShake(duration, strength, seed);
                }
            }));
            context.setPacketHandled(true);
        }

        private static int requireDurationTicks(int durationTicks) {
            // Example: 1 and 40 are accepted; 0 and 41 throw.
            if (durationTicks < 1 || durationTicks > 40) {
                throw new IllegalArgumentException(
                        "Camera shake duration must be 1-40 ticks: " + durationTicks);
            }
            return durationTicks;
        }

        private static float requireStrength(float strength) {
            // Example: 2.0 passes; 0.0, NaN and 2.01 throw.
            if (!Float.isFinite(strength) || strength <= 0.0F || strength > 2.0F) {
                throw new IllegalArgumentException(
                        "Camera shake strength must be finite and within 0-2.0: " + strength);
            }
            return strength;
        }
    }
}
