/*
 * Carries Byakugan target records from the server to one client player and passes them to
 * ByakuganVisionClientState. TargetRecord's constructor enforces value ranges. sendSnapshot and
 * sendClear build a packet whose constructor copies the list and caps it at MAX_RECORDS. decode
 * must read fields in exactly the order encode writes them, and it rebuilds every record through
 * the checked constructor, so a malformed or out-of-range payload becomes an inactive, empty
 * packet. handle queues the result for the client side.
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
import net.minecraftforge.fml.network.NetworkEvent;
import net.minecraftforge.fml.network.PacketDistributor;

@IceeramenModElements.ModElement.Tag
public class ByakuganVisionNetwork extends IceeramenModElements.ModElement {
	/**
	 * Bound checked both when a packet is built (copyRecords) and when a received count is read
	 * (requireRecordCount).
	 */
	private static final int MAX_RECORDS = 64;

	public ByakuganVisionNetwork(IceeramenModElements instance) {
		super(instance, 10004);
		this.elements.addNetworkMessage(ByakuganVisionS2CPacket.class, ByakuganVisionS2CPacket::encode, ByakuganVisionS2CPacket::decode,
				ByakuganVisionS2CPacket::handle);
	}

	/**
	 * A null player throws here. A null list, more than 64 records or a null record throws from
	 * the packet constructor, so nothing is sent in those cases.
	 */
	public static void sendSnapshot(ServerPlayerEntity player, List<TargetRecord> targetRecords) {
		if (player == null) {
			throw new IllegalArgumentException("Byakugan vision snapshot requires a server player recipient.");
		}
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player),
				new ByakuganVisionS2CPacket(true, targetRecords));
	}

	/**
	 * active=false with no records makes the client drop its flag and every target.
	 */
	public static void sendClear(ServerPlayerEntity player) {
		if (player == null) {
			throw new IllegalArgumentException("Byakugan vision clear requires a server player recipient.");
		}
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player),
				new ByakuganVisionS2CPacket(false, Collections.emptyList()));
	}

	public static final class TargetRecord {
		private final int entityId;
		private final boolean hasChakra;
		private final float currentChakra;
		private final float maxChakra;
		private final boolean lineOfSight;
		private final float threatScore;
		private final int level;

		/**
		 * Checks run in field order and throw IllegalArgumentException at the first bad value,
		 * e.g. threatScore 1.2 or a NaN currentChakra.
		 */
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
			this.records = copyRecords(records);
		}

		/**
		 * Write order is active, count, then for each record: id, hasChakra, current, max,
		 * lineOfSight, threat, level. Ids, levels and the count go through func_150787_b and are
		 * read back with func_150792_a.
		 */
		public static void encode(ByakuganVisionS2CPacket message, PacketBuffer buffer) {
			StrictPacketValidator.requirePayload(message, "Byakugan vision sync packet");
			buffer.writeBoolean(message.active);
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
				// The count is checked before the loop, so a negative or oversized value such as
				// 65 reaches the catch without reading any record.
				int count = requireRecordCount(buffer.func_150792_a());
				List<TargetRecord> records = new ArrayList<>();
				for (int i = 0; i < count; i++) {
					int entityId = buffer.func_150792_a();
					boolean hasChakra = buffer.readBoolean();
					float currentChakra = buffer.readFloat();
					float maxChakra = buffer.readFloat();
					boolean lineOfSight = buffer.readBoolean();
					float threatScore = buffer.readFloat();
					int level = buffer.func_150792_a();
					// Going through the TargetRecord constructor reapplies its range checks to
					// received data; a bad field throws into the catch.
					records.add(new TargetRecord(entityId, hasChakra, currentChakra, maxChakra, lineOfSight, threatScore, level));
				}
				// Bytes left after the last record also count as malformed.
				StrictPacketValidator.requireNoTrailingBytes(buffer, "Byakugan vision sync packet");
				return new ByakuganVisionS2CPacket(active, records);
			} catch (RuntimeException e) {
				// Malformed payloads are consumed and treated as a clear
				discardReadableBytes(buffer);
				return new ByakuganVisionS2CPacket(false, Collections.emptyList());
			}
		}

		/**
		 * enqueueWork defers the update to the main thread, and DistExecutor runs acceptSnapshot
		 * only on the client dist.
		 */
		public static void handle(ByakuganVisionS2CPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			StrictPacketValidator.requirePayload(message, "Byakugan vision sync packet");
			NetworkEvent.Context context = contextSupplier.get();
			boolean active = message.active;
			List<TargetRecord> records = message.records;
			context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
					() -> () -> ByakuganVisionClientState.acceptSnapshot(active, records)));
			context.setPacketHandled(true);
		}

		/**
		 * Copies into a new list, so later changes to the caller's list do not reach the packet.
		 * The records themselves are shared, and their fields are final.
		 */
		private static List<TargetRecord> copyRecords(List<TargetRecord> records) {
			if (records == null) {
				throw new IllegalArgumentException("Byakugan vision sync requires target records.");
			}
			if (records.size() > MAX_RECORDS) {
				throw new IllegalArgumentException("Byakugan vision sync record count exceeds " + MAX_RECORDS + ": " + records.size());
			}
			List<TargetRecord> copy = new ArrayList<>(records.size());
			for (TargetRecord record : records) {
				if (record == null) {
					throw new IllegalArgumentException("Byakugan vision sync contains a null target record.");
				}
				copy.add(record);
			}
			return copy;
		}

		private static int requireRecordCount(int count) {
			if (count < 0 || count > MAX_RECORDS) {
				throw new IllegalArgumentException(
						"Byakugan vision sync record count must be between 0 and " + MAX_RECORDS + ": " + count);
			}
			return count;
		}
	}

	/**
	 * Leaves the buffer fully read after a failed decode; a null or already empty buffer is left
	 * untouched.
	 */
	private static void discardReadableBytes(PacketBuffer buffer) {
		if (buffer != null && buffer.readableBytes() > 0) {
			buffer.skipBytes(buffer.readableBytes());
		}
	}

	private static int requireNonNegative(String label, int value) {
		if (value < 0) {
			throw new IllegalArgumentException(label + " cannot be negative: " + value);
		}
		return value;
	}

	/**
	 * NaN needs its own test because NaN < 0 is false and would pass; positive infinity would pass
	 * the sign test as well.
	 */
	private static float requireNonNegativeFinite(String label, float value) {
		if (Float.isNaN(value) || Float.isInfinite(value) || value < 0.0F) {
			throw new IllegalArgumentException(label + " must be finite and nonnegative: " + value);
		}
		return value;
	}

	/**
	 * Bounds are inclusive: 1.0 passes, 1.0001 throws.
	 */
	private static float requireUnitInterval(String label, float value) {
		if (Float.isNaN(value) || Float.isInfinite(value) || value < 0.0F || value > 1.0F) {
			throw new IllegalArgumentException(label + " must be between 0 and 1: " + value);
		}
		return value;
	}
}
