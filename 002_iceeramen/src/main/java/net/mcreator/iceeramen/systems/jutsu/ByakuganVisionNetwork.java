/*
 * Carries Byakugan vision target data from the server to one player's client, either as a snapshot
 * of target records or as a clear message. The constructor registers ByakuganVisionS2CPacket's
 * encode, decode and handle methods as a server-to-client message. sendSnapshot and sendClear
 * build the packet, and its constructor copies and checks the record list. decode reads the fields
 * in the order encode wrote them and turns any malformed payload into an inactive, empty packet.
 * handle queues the result for ByakuganVisionClientState.acceptSnapshot on the client.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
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
public class ByakuganVisionNetwork extends IceeramenModElements.ModElement {
	/**
	 * Caps the list size on both sides: copyRecords rejects larger lists when a packet is built,
	 * and requireRecordCount rejects a larger wire count before any record is read, so decode
	 * loops at most 64 times.
	 */
	private static final int MAX_RECORDS = 64;

	public ByakuganVisionNetwork(IceeramenModElements instance) {
		super(instance, 10004);
		instance.addNetworkMessage(ByakuganVisionS2CPacket.class, ByakuganVisionS2CPacket::encode, ByakuganVisionS2CPacket::decode,
				ByakuganVisionS2CPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
	}

	/**
	 * Throws on a null receiver instead of skipping. The records pass through the packet
	 * constructor, so a null list, a null entry or more than 64 entries throws here before
	 * anything is sent.
	 */
	public static void sendSnapshot(ServerPlayerEntity receiver, List<TargetRecord> records) {
		if (receiver == null)
			throw new IllegalArgumentException("Byakugan vision snapshot requires a server player recipient.");
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> receiver),
				new ByakuganVisionS2CPacket(true, records));
	}

	/**
	 * The client gets active=false with an empty list, which goes through the same acceptSnapshot
	 * call as a snapshot.
	 */
	public static void sendClear(ServerPlayerEntity receiver) {
		if (receiver == null)
			throw new IllegalArgumentException("Byakugan vision clear requires a server player recipient.");
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> receiver),
				new ByakuganVisionS2CPacket(false, Collections.emptyList()));
	}

	/**
	 * The constructor checks every numeric field, so a record rebuilt by decode is held to the
	 * same ranges as one built on the server; for example threatScore 1.2F or currentChakra NaN
	 * throws IllegalArgumentException.
	 */
	public static final class TargetRecord {
		private final int entityId;
		private final boolean hasChakra;
		private final float currentChakra;
		private final float maxChakra;
		private final boolean lineOfSight;
		private final float threatScore;
		private final int level;

		public TargetRecord(int entityId, boolean hasChakra, float currentChakra, float maxChakra, boolean lineOfSight, float threatScore,
				int level) {
			this.entityId = requireNonNegative("Byakugan vision target entity id", entityId);
			this.hasChakra = hasChakra;
			this.currentChakra = requireNonNegativeFinite("Byakugan vision current chakra", currentChakra);
			this.maxChakra = requireNonNegativeFinite("Byakugan vision max chakra", maxChakra);
			this.lineOfSight = lineOfSight;
			this.threatScore = requireUnitInterval("Byakugan vision threat score", threatScore);
			this.level = requireNonNegative("Byakugan vision target level", level);
		}

		public int getEntityId() {
			return entityId;
		}

		public boolean hasChakra() {
			return hasChakra;
		}

		public float getCurrentChakra() {
			return currentChakra;
		}

		public float getMaxChakra() {
			return maxChakra;
		}

		public boolean hasLineOfSight() {
			return lineOfSight;
		}

		public float getThreatScore() {
			return threatScore;
		}

		public int getLevel() {
			return level;
		}
	}

	public static class ByakuganVisionS2CPacket {
		private final boolean active;
		private final List<TargetRecord> records;

		public ByakuganVisionS2CPacket(boolean active, List<TargetRecord> records) {
			this.active = active;
			// Copying into a new list means that later changes to the caller's list do not change
			// what encode writes.
			this.records = copyRecords(records);
		}

		public static void encode(ByakuganVisionS2CPacket message, PacketBuffer buffer) {
			StrictPacketValidator.requirePayload(message, "Byakugan vision sync packet");
			buffer.writeBoolean(message.active);
			// The count goes before the records so that decode knows how many to read. Each record
			// then writes seven fields in exactly the order decode reads them back.
			buffer.func_150787_b(message.records.size());
			for (TargetRecord record : message.records) {
				buffer.func_150787_b(record.getEntityId());
				buffer.writeBoolean(record.hasChakra());
				buffer.writeFloat(record.getCurrentChakra());
				buffer.writeFloat(record.getMaxChakra());
				buffer.writeBoolean(record.hasLineOfSight());
				buffer.writeFloat(record.getThreatScore());
				buffer.func_150787_b(record.getLevel());
			}
		}

		public static ByakuganVisionS2CPacket decode(PacketBuffer buffer) {
			try {
				boolean active = buffer.readBoolean();
				// The count is checked before the loop, so a count of -1 or 65 fails without
				// reading any record.
				int count = requireRecordCount(buffer.func_150792_a());
				List<TargetRecord> records = new ArrayList<>();
				for (int index = 0; index < count; index++) {
					int entityId = buffer.func_150792_a();
					boolean hasChakra = buffer.readBoolean();
					float current = buffer.readFloat();
					float max = buffer.readFloat();
					boolean lineOfSight = buffer.readBoolean();
					float threatScore = buffer.readFloat();
					int level = buffer.func_150792_a();
					// Building through the TargetRecord constructor reruns its range checks on
					// wire data, and any failure falls into the catch below.
					records.add(new TargetRecord(entityId, hasChakra, current, max, lineOfSight, threatScore, level));
				}
				// Bytes left over after the last record also count as a malformed payload.
				StrictPacketValidator.requireNoTrailingBytes(buffer, "Byakugan vision sync packet");
				return new ByakuganVisionS2CPacket(active, records);
			} catch (RuntimeException ignored) {
				discardReadableBytes(buffer);
				return new ByakuganVisionS2CPacket(false, Collections.emptyList());
			}
		}

		public static void handle(ByakuganVisionS2CPacket message, Supplier<NetworkEvent.Context> supplier) {
			StrictPacketValidator.requirePayload(message, "Byakugan vision sync packet");
			NetworkEvent.Context context = supplier.get();
			final boolean active = message.active;
			final List<TargetRecord> records = message.records;
			// The fields are copied into locals so the lambda captures them. enqueueWork defers
			// the call, and DistExecutor runs acceptSnapshot only on the client dist.
			context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ByakuganVisionClientState.acceptSnapshot(active, records)));
			context.setPacketHandled(true);
		}

		/**
		 * An empty list is accepted. A list of 64 entries passes and 65 throws, and any null
		 * element throws.
		 */
		private static List<TargetRecord> copyRecords(List<TargetRecord> records) {
			if (records == null)
				throw new IllegalArgumentException("Byakugan vision sync requires target records.");
			if (records.size() > MAX_RECORDS)
				throw new IllegalArgumentException("Byakugan vision sync record count exceeds " + MAX_RECORDS + ": " + records.size());
			List<TargetRecord> copy = new ArrayList<>(records.size());
			for (TargetRecord record : records) {
				if (record == null)
					throw new IllegalArgumentException("Byakugan vision sync contains a null target record.");
				copy.add(record);
			}
			return copy;
		}

		/**
		 * Both bounds are inclusive: 0 and 64 pass, while -1 and 65 throw.
		 */
		private static int requireRecordCount(int count) {
			if (count < 0 || count > MAX_RECORDS)
				throw new IllegalArgumentException("Byakugan vision sync record count must be between 0 and " + MAX_RECORDS + ": " + count);
			return count;
		}
	}

	/**
	 * Draining every readable byte after a failure leaves the buffer fully consumed.
	 */
	private static void discardReadableBytes(PacketBuffer buffer) {
		if (buffer != null && buffer.readableBytes() > 0)
			buffer.skipBytes(buffer.readableBytes());
	}

	private static int requireNonNegative(String label, int value) {
		if (value < 0)
			throw new IllegalArgumentException(label + " cannot be negative: " + value);
		return value;
	}

	/**
	 * The explicit NaN test is needed because NaN < 0.0F is false and would otherwise pass.
	 */
	private static float requireNonNegativeFinite(String label, float value) {
		if (Float.isNaN(value) || Float.isInfinite(value) || value < 0.0F)
			throw new IllegalArgumentException(label + " must be finite and nonnegative: " + value);
		return value;
	}

	/**
	 * For example, 0.0 and 1.0 pass, while 1.0001 or NaN throws.
	 */
	private static float requireUnitInterval(String label, float value) {
		if (Float.isNaN(value) || Float.isInfinite(value) || value < 0.0F || value > 1.0F)
			throw new IllegalArgumentException(label + " must be between 0 and 1: " + value);
		return value;
	}
}
