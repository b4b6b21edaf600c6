/*
 * Registers one server-to-client message that carries rooted and silenced durations in ticks, and
 * offers helpers that send it to a single player. The packet constructor rejects negative values,
 * so both sendStatus and decode fail on negative input. encode writes rooted then silenced, and
 * decode reads them back in the same order and rejects leftover bytes. On receipt, the handler
 * queues work on the main thread that, only on the client dist, passes both values to
 * CombatControlClientState.acceptStatus.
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
import net.minecraftforge.fml.network.NetworkEvent;
import net.minecraftforge.fml.network.PacketDistributor;

@IceeramenModElements.ModElement.Tag
public class CombatControlNetwork extends IceeramenModElements.ModElement {
	public CombatControlNetwork(IceeramenModElements elements) {
		super(elements, 10002);
		// The encode, decode and handle references must agree on field order, since the payload
		// has no field markers.
		this.elements.addNetworkMessage(CombatControlStatusS2CPacket.class, CombatControlStatusS2CPacket::encode, CombatControlStatusS2CPacket::decode, CombatControlStatusS2CPacket::handle);
	}

	/**
	 * A null player throws instead of being skipped, and negative ticks throw from the packet
	 * constructor before anything is sent.
	 */
	public static void sendStatus(ServerPlayerEntity player, int rootedTicks, int silencedTicks) {
		if (player == null) {
			throw new IllegalArgumentException("Combat control status sync requires a server player recipient.");
		}
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player), new CombatControlStatusS2CPacket(rootedTicks, silencedTicks));
	}

	/**
	 * Zero for both makes acceptStatus set both deadlines to 0, which lifts root and silence at
	 * once.
	 */
	public static void sendClear(ServerPlayerEntity player) {
		sendStatus(player, 0, 0);
	}

	public static class CombatControlStatusS2CPacket {
		private final int rootedTicks;
		private final int silencedTicks;

		public CombatControlStatusS2CPacket(int rootedTicks, int silencedTicks) {
			this.rootedTicks = requireNonNegativeTicks("rooted", rootedTicks);
			this.silencedTicks = requireNonNegativeTicks("silenced", silencedTicks);
		}

		public static void encode(CombatControlStatusS2CPacket message, PacketBuffer buffer) {
			StrictPacketValidator.requirePayload(message, "Combat control status sync packet");
			buffer.func_150787_b(message.rootedTicks);
			buffer.func_150787_b(message.silencedTicks);
		}

		public static CombatControlStatusS2CPacket decode(PacketBuffer buffer) {
			// Java evaluates constructor arguments left to right, so the first value read becomes
			// rooted and the second silenced, matching encode.
			CombatControlStatusS2CPacket packet = new CombatControlStatusS2CPacket(buffer.func_150792_a(), buffer.func_150792_a());
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Combat control status sync packet");
			return packet;
		}

		public static void handle(CombatControlStatusS2CPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			StrictPacketValidator.requirePayload(message, "Combat control status sync packet");
			NetworkEvent.Context context = contextSupplier.get();
			// Copied into locals so the queued lambda captures plain ints.
			int rooted = message.rootedTicks;
			int silenced = message.silencedTicks;
			context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> CombatControlClientState.acceptStatus(rooted, silenced)));
			// Marked handled at once; the state change runs later, when the queued work executes.
			context.setPacketHandled(true);
		}

		private static int requireNonNegativeTicks(String label, int ticks) {
			if (ticks < 0) {
				throw new IllegalArgumentException("Combat control " + label + " ticks cannot be negative: " + ticks);
			}
			return ticks;
		}
	}
}
