/*
 * Registers two server-to-client messages and provides the server-side helpers that send them. The
 * lock message carries a tick count and a flag to DemonicIceMirrorsClientLockState.acceptLock. The
 * containment message carries a mirror's entity id, UUID, center and captured flag to
 * DemonicIceMirrorsClientContainment.accept. Both messages decode through their constructors, so
 * invalid values throw, and both reject buffers that have bytes left over.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.UUID;
import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.PacketBuffer;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.network.NetworkDirection;
import net.minecraftforge.fml.network.NetworkEvent;
import net.minecraftforge.fml.network.PacketDistributor;

@IceeramenModElements.ModElement.Tag
public class DemonicIceMirrorsControlNetwork extends IceeramenModElements.ModElement {
	public DemonicIceMirrorsControlNetwork(IceeramenModElements elements) {
		super(elements, 10008);

		this.elements.addNetworkMessage(DemonicIceMirrorsLockS2CPacket.class,
				DemonicIceMirrorsLockS2CPacket::encode, DemonicIceMirrorsLockS2CPacket::decode,
				DemonicIceMirrorsLockS2CPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
		this.elements.addNetworkMessage(168, ContainmentPacket.class, ContainmentPacket::encode,
				ContainmentPacket::decode, ContainmentPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
	}

	/**
	 * Sends only to the given player, and a null player throws before anything is sent.
	 */
	public static void sendLock(ServerPlayerEntity player, int ticks, boolean restoreNoGravity) {
		if (player == null) {
			throw new IllegalArgumentException(
					"Demonic Ice Mirrors lock sync requires a server player recipient.");
		}
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player),
				new DemonicIceMirrorsLockS2CPacket(ticks, restoreNoGravity));
	}

	/**
	 * Sends a zero-tick lock with no gravity restore.
	 */
	public static void sendClear(ServerPlayerEntity player) {
		sendLock(player, 0, false);
	}

	public static void sendContainment(ServerPlayerEntity player,
			IceJutsuEntities.DemonicIceMirrorsEntity mirror, boolean captured) {
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player),
				new ContainmentPacket(mirror.func_145782_y(), mirror.func_110124_au(),
						mirror.getMirrorCenterVec(), captured));
	}

	public static final class ContainmentPacket {
		final int entityId;
		final UUID uuid;
		final Vector3d center;
		final boolean captured;

		/**
		 * Rejects a negative id, a null UUID or center, and non-finite coordinates, both when
		 * building a packet to send and when decoding one.
		 */
		ContainmentPacket(int entityId, UUID uuid, Vector3d center, boolean captured) {
			if (entityId < 0 || uuid == null || center == null || !Double.isFinite(center.field_72450_a)
					|| !Double.isFinite(center.field_72448_b) || !Double.isFinite(center.field_72449_c)) {
				throw new IllegalArgumentException("Invalid mirror containment sync.");
			}
			this.entityId = entityId;
			this.uuid = uuid;
			this.center = center;
			this.captured = captured;
		}

		/**
		 * The field order here must match decode: varint id, UUID, three doubles, then a boolean.
		 */
		static void encode(ContainmentPacket message, PacketBuffer buffer) {
			buffer.func_150787_b(message.entityId);
			buffer.func_179252_a(message.uuid);
			buffer.writeDouble(message.center.field_72450_a);
			buffer.writeDouble(message.center.field_72448_b);
			buffer.writeDouble(message.center.field_72449_c);
			buffer.writeBoolean(message.captured);
		}

		static ContainmentPacket decode(PacketBuffer buffer) {
			// Java evaluates these constructor arguments left to right, which keeps the read order
			// equal to the write order in encode.
			ContainmentPacket packet = new ContainmentPacket(buffer.func_150792_a(), buffer.func_179253_g(),
					new Vector3d(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
					buffer.readBoolean());
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Mirror containment sync");
			return packet;
		}

		static void handle(ContainmentPacket packet, Supplier<NetworkEvent.Context> supplier) {
			NetworkEvent.Context context = supplier.get();
			// The work is queued for the main thread and runs only on the client distribution. The
			// packet is marked handled immediately, not after the queued work runs.
			context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
					() -> () -> DemonicIceMirrorsClientContainment.accept(packet)));
			context.setPacketHandled(true);
		}
	}

	public static class DemonicIceMirrorsLockS2CPacket {
		private final int lockTicks;
		private final boolean restoreNoGravity;

		public DemonicIceMirrorsLockS2CPacket(int lockTicks, boolean restoreNoGravity) {
			this.lockTicks = requireNonNegativeTicks(lockTicks);
			this.restoreNoGravity = restoreNoGravity;
		}

		public static void encode(DemonicIceMirrorsLockS2CPacket message, PacketBuffer buffer) {
			StrictPacketValidator.requirePayload(message, "Demonic Ice Mirrors lock sync packet");
			buffer.func_150787_b(message.lockTicks);
			buffer.writeBoolean(message.restoreNoGravity);
		}

		public static DemonicIceMirrorsLockS2CPacket decode(PacketBuffer buffer) {
			DemonicIceMirrorsLockS2CPacket packet = new DemonicIceMirrorsLockS2CPacket(buffer.func_150792_a(),
					buffer.readBoolean());
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Demonic Ice Mirrors lock sync packet");
			return packet;
		}

		public static void handle(DemonicIceMirrorsLockS2CPacket message,
				Supplier<NetworkEvent.Context> contextSupplier) {
			StrictPacketValidator.requirePayload(message, "Demonic Ice Mirrors lock sync packet");
			NetworkEvent.Context context = contextSupplier.get();
			int ticks = message.lockTicks;
			boolean restoreNoGravity = message.restoreNoGravity;

			context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
					() -> () -> DemonicIceMirrorsClientLockState.acceptLock(ticks, restoreNoGravity)));
			context.setPacketHandled(true);
		}

		/**
		 * A negative varint read from the wire also throws here, because decode builds the packet
		 * through the constructor.
		 */
		private static int requireNonNegativeTicks(int ticks) {
			if (ticks < 0) {
				throw new IllegalArgumentException("Demonic Ice Mirrors lock ticks cannot be negative: " + ticks);
			}
			return ticks;
		}
	}
}
