/*
 * Registers a server-to-client message that tells one player's client to freeze movement for a
 * number of ticks. sendLock and sendClear build that message and address it to a single
 * ServerPlayerEntity. On the client, handle passes the tick count and gravity flag to
 * DemonicIceMirrorsClientLockState.acceptLock on the main thread. A count of zero, as sendClear
 * sends, makes acceptLock clear the lock instead.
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
public class DemonicIceMirrorsControlNetwork extends IceeramenModElements.ModElement {

	public DemonicIceMirrorsControlNetwork(IceeramenModElements elements) {
		super(elements, 10008);
		this.elements.addNetworkMessage(
			DemonicIceMirrorsLockS2CPacket.class,
			DemonicIceMirrorsLockS2CPacket::encode,
			DemonicIceMirrorsLockS2CPacket::decode,
			DemonicIceMirrorsLockS2CPacket::handle
		);
	}

	/**
	 * A null player throws here. Negative ticks throw IllegalArgumentException from the packet
	 * constructor before anything is sent.
	 */
	public static void sendLock(ServerPlayerEntity player, int ticks, boolean restoreNoGravity) {
		if (player == null) {
			throw new IllegalArgumentException("Demonic Ice Mirrors lock sync requires a server player recipient.");
		}
		IceeramenMod.PACKET_HANDLER.send(
			PacketDistributor.PLAYER.with(() -> player),
			new DemonicIceMirrorsLockS2CPacket(ticks, restoreNoGravity)
		);
	}

	public static void sendClear(ServerPlayerEntity player) {
		// acceptLock ignores restoreNoGravity when ticks are zero, so false is only filler here.
		sendLock(player, 0, false);
	}

	public static class DemonicIceMirrorsLockS2CPacket {

		private final int lockTicks;
		private final boolean restoreNoGravity;

		public DemonicIceMirrorsLockS2CPacket(int lockTicks, boolean restoreNoGravity) {
			// The check runs in the constructor, so both sending and decode reject a negative
			// count.
			this.lockTicks = requireNonNegativeTicks(lockTicks);
			this.restoreNoGravity = restoreNoGravity;
		}

		public static void encode(DemonicIceMirrorsLockS2CPacket message, PacketBuffer buffer) {
			StrictPacketValidator.requirePayload(message, "Demonic Ice Mirrors lock sync packet");
			// func_150787_b and func_150792_a must stay a matching pair, in this order: ticks
			// first, then the boolean.
			buffer.func_150787_b(message.lockTicks);
			buffer.writeBoolean(message.restoreNoGravity);
		}

		public static DemonicIceMirrorsLockS2CPacket decode(PacketBuffer buffer) {
			DemonicIceMirrorsLockS2CPacket packet = new DemonicIceMirrorsLockS2CPacket(
				buffer.func_150792_a(),
				buffer.readBoolean()
			);
			// Runs after both fields are read, so a packet with extra bytes fails decode and is
			// never handled.
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Demonic Ice Mirrors lock sync packet");
			return packet;
		}

		public static void handle(DemonicIceMirrorsLockS2CPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			StrictPacketValidator.requirePayload(message, "Demonic Ice Mirrors lock sync packet");
			NetworkEvent.Context context = contextSupplier.get();
			int ticks = message.lockTicks;
			boolean restoreNoGravity = message.restoreNoGravity;
			// enqueueWork defers the update to the main thread. DistExecutor runs it only on the
			// client dist, so the client-only lock class is never touched on a dedicated server.
			context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
				DemonicIceMirrorsClientLockState.acceptLock(ticks, restoreNoGravity)));
			// The packet is marked handled on either dist, even where the enqueued work does
			// nothing.
			context.setPacketHandled(true);
		}

		private static int requireNonNegativeTicks(int ticks) {
			if (ticks < 0) {
				throw new IllegalArgumentException("Demonic Ice Mirrors lock ticks cannot be negative: " + ticks);
			}
			return ticks;
		}
	}
}
