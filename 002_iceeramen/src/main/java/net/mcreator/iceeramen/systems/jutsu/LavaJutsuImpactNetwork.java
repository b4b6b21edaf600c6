/*
 * Registers a server-to-client camera-shake packet and provides send helpers for lava impacts. The
 * two public senders hand off to JutsuCameraShake, while sendShakePacket builds the packet for a
 * single player. On the client, the handler either cancels a shake or starts one, keyed by seed,
 * in LavaJutsuClientEffects.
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
import net.minecraftforge.fml.network.NetworkDirection;
import net.minecraftforge.fml.network.NetworkEvent;
import net.minecraftforge.fml.network.PacketDistributor;

@IceeramenModElements.ModElement.Tag
public class LavaJutsuImpactNetwork extends IceeramenModElements.ModElement {
	public LavaJutsuImpactNetwork(IceeramenModElements instance) {
		super(instance, 10007);
		// Encode, decode and handle are registered together for play-to-client only, so the wire
		// layout lives entirely in the two static methods below.
		elements.addNetworkMessage(LavaImpactShakeS2CPacket.class, LavaImpactShakeS2CPacket::encode,
				LavaImpactShakeS2CPacket::decode, LavaImpactShakeS2CPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
	}

	public static void sendImpactShake(World world, Vector3d position, double radius, float strength, int durationTicks, int seed) {
		JutsuCameraShake.send(world, position, radius, strength, durationTicks, seed);
	}

	public static void sendImpactShakeTo(ServerPlayerEntity player, Vector3d position, double radius, float strength, int durationTicks, int seed) {
		// A null player gets nothing, and the shake is sent through the player's own world.
		if (player != null) {
			JutsuCameraShake.sendTo(player.field_70170_p, player, position, radius, strength, durationTicks, seed);
		}
	}

	static void sendShakePacket(ServerPlayerEntity player, int durationTicks, float strength, int seed) {
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player),
				new LavaImpactShakeS2CPacket(durationTicks, strength, seed));
	}

	public static class LavaImpactShakeS2CPacket {
		private final int durationTicks;

		private final float strength;
		private final int seed;

		public LavaImpactShakeS2CPacket(int durationTicks, float strength, int seed) {
			// The sender and decode both go through this constructor, so out-of-range values throw
			// on either side.
			this.durationTicks = requireDurationTicks(durationTicks);

			this.strength = requireStrength(strength);
			this.seed = seed;
		}

		public static void encode(LavaImpactShakeS2CPacket message, PacketBuffer buffer) {
			StrictPacketValidator.requirePayload(message, "Lava impact shake packet");
			// Duration is written as a var-int, then strength, then seed, and decode must read
			// them in exactly this order.
			buffer.func_150787_b(message.durationTicks);

			buffer.writeFloat(message.strength);
			buffer.writeInt(message.seed);
		}

		public static LavaImpactShakeS2CPacket decode(PacketBuffer buffer) {
			LavaImpactShakeS2CPacket message = new LavaImpactShakeS2CPacket(
					buffer.func_150792_a(),

					buffer.readFloat(), buffer.readInt());
			// Any bytes left after the seed make decoding fail instead of being silently ignored.
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Lava impact shake packet");
			return message;
		}

		public static void handle(LavaImpactShakeS2CPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			StrictPacketValidator.requirePayload(message, "Lava impact shake packet");
			NetworkEvent.Context context = contextSupplier.get();

			// The fields are copied into locals before the work is queued. The queued body runs
			// only on the client dist.
			int duration = message.durationTicks;
			float strength = message.strength;
			int seed = message.seed;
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
			// The range is 1 to 40 inclusive, so 0 or 41 throws.
			if (durationTicks < 1 || durationTicks > 40) {
				throw new IllegalArgumentException("Camera shake duration must be 1-40 ticks: " + durationTicks);
			}
			return durationTicks;
		}

		private static float requireStrength(float strength) {
			// Strength must be finite, above 0 and at most 2.0, so NaN, 0 and 2.5 all throw.
			if (!Float.isFinite(strength) || strength <= 0.0F || strength > 2.0F) {
				throw new IllegalArgumentException("Camera shake strength must be finite and within 0-2.0: " + strength);
			}
			return strength;
		}

	}
}
